/*
 * Helpers that act for the Android system in Robolectric tests. startNext turns a recorded
 * activity intent into a set-up activity, and waitFor alternates idling the main looper with short
 * sleeps so background threads can progress. watchCrashes installs a default handler that
 * AppTestRunner removes after each test, and visibleTexts and screenshot read what a started
 * activity shows.
 */
package com.norletix.apps.fabby;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Plays the system's part for tests and the start command: starts recorded intents, takes screenshots. */
public final class Screens {
    /** Starts the activity that the app asked the system to start last. */
    public static ActivityController<? extends Activity> startNext(Application app) throws ClassNotFoundException {
        // Takes the intent the shadow yields and removes it from the record, so each recorded
        // start is used once.
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        // Fails the test when no activity start was recorded.
        if (next == null) {
            throw new AssertionError("no activity was started");
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible; idling the main looper then
        // runs the work those callbacks posted.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Installs another app that takes shared pictures. */
    public static void installShareTarget(Application app) {
        android.content.pm.ResolveInfo chat = new android.content.pm.ResolveInfo();
        chat.activityInfo = new android.content.pm.ActivityInfo();
        chat.activityInfo.packageName = "org.example.chat";
        chat.activityInfo.name = "org.example.chat.ShareActivity";
        // Any ACTION_SEND intent of type image/jpeg now resolves to this activity, so a share from
        // the app finds a target.
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), chat);
    }

    /** Lets the main looper and the app's background work run until the condition holds. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each round advances the main looper by 20 ms of its clock and sleeps 5 ms of real time
        // so other threads can run; 500 rounds give about 2.5 seconds of sleeping.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        // One last check after the loop, so a condition met during the final sleep still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Collects what would crash the app on a phone: exceptions that no thread catches. */
    public static List<Throwable> watchCrashes() {
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Replaces any earlier default handler; the copy-on-write list lets the test iterate while
        // other threads add to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        return crashes;
    }

    /** The texts of the visible text views on screen. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is INVISIBLE or GONE hides its whole subtree, so its children are skipped
        // too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; order is depth-first, each view before its children, children
        // in index order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Each side is at least 1 because createBitmap rejects zero sizes, as on a window that was
        // never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // Draws the decor view and all its children at their current layout.
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
