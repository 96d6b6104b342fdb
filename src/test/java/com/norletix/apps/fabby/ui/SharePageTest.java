/*
 * Robolectric tests that drive EffectsActivity to its share page and check saving, sharing through
 * a chooser, and when the rate dialog appears. Every test starts from openSharePage, which
 * processes a picture, builds the activity and clicks through to the page with the save button.
 * The tests read shared state back instead of mocking it: the share counter and rating flag in the
 * "pref-app-config" preferences, the Pictures/Fabby folder, and analytics events, which the
 * FirebaseAnalytics stub writes to the log where contentEvent finds them.
 */
package com.norletix.apps.fabby.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norletix.apps.fabby.AppTestRunner;
import com.norletix.apps.fabby.Engine;
import com.norletix.apps.fabby.Pictures;
import com.norletix.apps.fabby.Screens;
import com.norletix.apps.fabby.events.BusManager;
import com.norletix.apps.fabby.events.impl.ShareDoneEvent;
import com.fabby.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class SharePageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in a field so a test can move the activity through pause, stop, restart and resume
     * after openSharePage returns.
     */
    private ActivityController<EffectsActivity> controller;

    /**
     * Each wait blocks until the view exists, so the click on nextImageView and later clicks on
     * saveButton never land before that screen is inflated.
     */
    private EffectsActivity openSharePage() throws Exception {
        Engine.process(app, Pictures.halves(40, 30));
        controller = Robolectric.buildActivity(EffectsActivity.class).setup();
        EffectsActivity activity = controller.get();
        Screens.waitFor(() -> activity.findViewById(R.id.effects) != null);
        activity.findViewById(R.id.nextImageView).performClick();
        Screens.waitFor(() -> activity.findViewById(R.id.saveButton) != null);
        return activity;
    }

    /**
     * Defaults to 0 when the key is absent, so a fresh run reads 0 and one save reads 1.
     */
    private static int shares(Context context) {
        return context.getSharedPreferences("pref-app-config", Context.MODE_PRIVATE).getInt("pref-shares-count", 0);
    }

    /**
     * The FirebaseAnalytics stub logs "name bundle", so matching on the name plus a space avoids
     * hitting a longer event name with the same prefix; "" stands for no event, so callers can use
     * contains or isEmpty without a null check.
     */
    private static String contentEvent(String name) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith(name + " ")).findFirst().orElse("");
    }

    @Test
    public void saveWritesAJpegToTheGalleryAndShowsTheToast() throws Exception {
        EffectsActivity activity = openSharePage();
        activity.findViewById(R.id.saveButton).performClick();
        Screens.waitFor(() -> ShadowToast.getLatestToast() != null);
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("Saved to the gallery", text.getText().toString());
        // listFiles on the Fabby folder under the public Pictures directory must hold exactly one
        // .jpg after a single save.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Fabby").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertEquals(1, shares(activity));
        assertTrue(contentEvent("content_save").contains("effect_name=mono"));
    }

    @Test
    public void shareStartsAChooserWithoutThisAppAndTheRateDialogFollowsOnReturn() throws Exception {
        Screens.installShareTarget(app);

        EffectsActivity activity = openSharePage();
        assertFalse(activity.findViewById(R.id.facebookShareButton).isEnabled());
        activity.findViewById(R.id.otherShareButton).performClick();
        // A one-element array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        Screens.waitFor(() -> (started[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent target = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.chat", target.getComponent().getPackageName());
        assertNotNull(target.getParcelableExtra(Intent.EXTRA_STREAM));
        // None of the chooser's initial intents may point at this app's own package.
        for (Parcelable other : started[0].getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            assertFalse(app.getPackageName().equals(((Intent) other).getComponent().getPackageName()));
        }

        assertTrue(contentEvent("content_share").contains("tabName=colors"));

        // Cycling the activity through stop and restart is treated as coming back from the
        // chooser, after which the rate dialog is expected.
        controller.pause().stop().restart().resume();
        Screens.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("rate-dialog") != null);

        // a share whose gallery copy fails shares nothing and leaves the page usable
        ShadowLog.clear();
        // Deleting the folder and putting a plain file at its path makes the gallery copy for the
        // next share fail.
        File blocked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Fabby");
        org.apache.commons.io.FileUtils.deleteDirectory(blocked);
        blocked.createNewFile();
        List<Throwable> crashes = Screens.watchCrashes();
        controller.pause().stop().restart().resume();
        activity.findViewById(R.id.otherShareButton).performClick();
        // ShadowLog was cleared above, so only the new share's event can end this wait, not the
        // one logged by the first share.
        Screens.waitFor(() -> !contentEvent("content_share").isEmpty());
        // An empty crash list and no started activity show that the failed share neither crashed
        // nor opened a chooser.
        assertEquals(new ArrayList<Throwable>(), crashes);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        // Once the blocking file is gone, a save must show its toast again, proving the page still
        // works.
        blocked.delete();
        activity.findViewById(R.id.saveButton).performClick();
        Screens.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void rateDialogComesAfterTheFirstThirdAndFifthShareAndItsStarsLeadToStoreOrMail() throws Exception {
        EffectsActivity activity = openSharePage();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // The count is written straight into preferences before each ShareDoneEvent; the dialog
        // must show for 1, 3 and 5 and stay hidden for 2, 4 and 6.
        for (int count = 1; count <= 6; count++) {
            app.getSharedPreferences("pref-app-config", Context.MODE_PRIVATE).edit().putInt("pref-shares-count", count).commit();
            BusManager.instance.post(new ShareDoneEvent());
            Screens.waitFor(() -> true);
            DialogFragment dialog = (DialogFragment) fragments.findFragmentByTag("rate-dialog");
            assertEquals("share " + count, count % 2 == 1, dialog != null);
            if (dialog != null) {
                // Cancelling and waiting for the fragment to go leaves no dialog behind that the
                // next round could mistake for a new one.
                dialog.getView().findViewById(R.id.cancelButton).performClick();
                Screens.waitFor(() -> fragments.findFragmentByTag("rate-dialog") == null);
            }
        }

        app.getSharedPreferences("pref-app-config", Context.MODE_PRIVATE).edit().putInt("pref-shares-count", 5).commit();
        BusManager.instance.post(new ShareDoneEvent());
        Screens.waitFor(() -> fragments.findFragmentByTag("rate-dialog") != null);
        View dialog = fragments.findFragmentByTag("rate-dialog").getView();
        ((RatingBar) dialog.findViewById(R.id.rateRatingBar)).setRating(3);
        Button positive = dialog.findViewById(R.id.dialogPositiveButton);
        assertEquals("Leave a review", positive.getText().toString());
        positive.performClick();
        Intent mail = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // clear() removes every other key, so only the count of 1 is left from the earlier steps
        // when the dialog is shown again.
        app.getSharedPreferences("pref-app-config", Context.MODE_PRIVATE).edit().clear().putInt("pref-shares-count", 1).commit();
        BusManager.instance.post(new ShareDoneEvent());
        Screens.waitFor(() -> fragments.findFragmentByTag("rate-dialog") != null);
        View again = fragments.findFragmentByTag("rate-dialog").getView();
        ((RatingBar) again.findViewById(R.id.rateRatingBar)).setRating(5);
        ((Button) again.findViewById(R.id.dialogPositiveButton)).performClick();
        // Five stars opens a market URI and stores pref-user-rated-or-reviewed as true.
        Intent store = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("market", store.getData().getScheme());
        assertTrue(app.getSharedPreferences("pref-app-config", Context.MODE_PRIVATE).getBoolean("pref-user-rated-or-reviewed", false));

        // once rated, no more dialogs
        Screens.waitFor(() -> fragments.findFragmentByTag("rate-dialog") == null);
        // The count is still 1, which would show the dialog, so its absence here shows the rated
        // flag wins over the count rule.
        BusManager.instance.post(new ShareDoneEvent());
        Screens.waitFor(() -> true);
        assertNull(fragments.findFragmentByTag("rate-dialog"));
    }
}
