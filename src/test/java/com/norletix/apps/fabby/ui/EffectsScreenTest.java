/*
 * Checks the effects screen against the engine's live state. open() processes a 40x30 two-halves
 * picture through Engine, starts EffectsActivity with the processed-result action, and waits until
 * three tabs and four effects are laid out. Clicks on tabs, effects, the slider and the custom
 * background picker are then checked in the screen's views and in the engine's result bitmap. A
 * background picked in one screen is cached to a file, and a new effects screen must read it back.
 */
package com.norletix.apps.fabby.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norletix.apps.fabby.AppTestRunner;
import com.norletix.apps.fabby.Engine;
import com.norletix.apps.fabby.Pictures;
import com.norletix.apps.fabby.Screens;
import com.norletix.apps.fabby.core.CoreEngine;
import com.norletix.apps.fabby.ui.widget.SnappingRecyclerView;
import com.norletix.apps.fabby.util.BackgroundCache;
import com.fabby.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class EffectsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private EffectsActivity open() throws Exception {
        // The engine must already hold a result, since the effects screen only shows it.
        Engine.process(app, Pictures.halves(40, 30));
        ActivityController<EffectsActivity> controller = Robolectric.buildActivity(EffectsActivity.class,
                new Intent("com.fabby.android.SHOW_PROCESSED_RESULT")).setup();
        EffectsActivity activity = controller.get();
        RecyclerView tabs = activity.findViewById(R.id.tabs);
        RecyclerView effects = activity.findViewById(R.id.effects);
        // Both lists fill asynchronously from the engine, so the tests that follow can rely on
        // three tab views and four effect views.
        Screens.waitFor(() -> tabs.getChildCount() == 3 && effects.getChildCount() == 4);
        return activity;
    }

    private static View itemWithText(RecyclerView list, String text) {
        // Only views that are laid out are searched, so an item scrolled out of the list is not
        // found, and the test then fails with the missing text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no item " + text);
    }

    @Test
    public void tabsEffectsAndSliderComeFromTheEngineAndChangeTheResult() throws Exception {
        EffectsActivity activity = open();
        RecyclerView tabs = activity.findViewById(R.id.tabs);
        RecyclerView effects = activity.findViewById(R.id.effects);
        assertEquals("Colors", ((TextView) tabs.getChildAt(0)).getText().toString());
        // The first tab is selected when the screen opens.
        assertTrue(tabs.getChildAt(0).isActivated());
        // effect icons come from the engine through Picasso
        ImageView icon = effects.getChildAt(1).findViewById(R.id.effectThumbnail);
        Screens.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
        android.graphics.Bitmap rounded = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // A transparent corner with an opaque centre shows that the icon was rounded after it
        // loaded.
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
        assertEquals(255, Color.alpha(rounded.getPixel(rounded.getWidth() / 2, rounded.getHeight() / 2)));

        int before = CoreEngine.getResultBitmap().getPixel(15, 5);
        effects.getChildAt(1).performClick(); // negative
        // Selection is shown asynchronously by the activated state of the clicked item.
        Screens.waitFor(() -> effects.getChildAt(1).isActivated());
        assertNotEquals(before, CoreEngine.getResultBitmap().getPixel(15, 5));
        // Under the negative effect, the pixel at (5, 5) must come out white.
        assertEquals(Color.WHITE, CoreEngine.getResultBitmap().getPixel(5, 5));

        itemWithText(tabs, "Blur").performClick();
        SeekBar slider = activity.findViewById(R.id.effectSlider);
        // Choosing the Blur tab swaps the effect list for the slider.
        Screens.waitFor(() -> slider.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, effects.getVisibility());
        // The blur slider opens at 250.
        assertEquals(250, slider.getProgress());
        int blurred = CoreEngine.getResultBitmap().getPixel(11, 15);
        // Moving the seek bar must re-render the result right away, with no new processing run.
        slider.setProgress(0);
        assertNotEquals(blurred, CoreEngine.getResultBitmap().getPixel(11, 15));

        // a list laid out before its adapter is set waits for one
        new SnappingRecyclerView(activity, null).layout(0, 0, 200, 40);
    }

    @Test
    public void customBackgroundIsPickedCachedAndShownThenRestored() throws Exception {
        EffectsActivity activity = open();
        itemWithText(activity.findViewById(R.id.tabs), "Custom").performClick();
        View custom = activity.findViewById(R.id.effectCustom);
        Screens.waitFor(() -> custom.getVisibility() == View.VISIBLE);

        // a picked file that cannot be read changes nothing
        List<Throwable> crashes = Screens.watchCrashes();
        custom.findViewById(R.id.effectCustomBackground).performClick();
        Intent pick = Shadows.shadowOf(activity).getNextStartedActivity();
        Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "missing.jpg"))));
        // Reading the picked file happens off the main thread, so the test waits before checking
        // for crashes.
        Thread.sleep(200);
        Screens.waitFor(() -> true);
        assertEquals(new ArrayList<Throwable>(), crashes);
        // The label stays visible, which shows that no background was taken from the unreadable
        // file.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.effectCustomBackgroundLabel).getVisibility());

        custom.findViewById(R.id.effectCustomBackground).performClick();
        pick = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Pictures.inGallery(app, Pictures.solid(10, 10, Color.BLUE), 31);
        Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ImageView preview = activity.findViewById(R.id.effectCustomBackgroundPreview);
        Screens.waitFor(() -> preview.getDrawable() != null);
        // Once a background is shown, the label is hidden, not removed from the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.effectCustomBackgroundLabel).getVisibility());

        File cached = BackgroundCache.getBackgroundFile(app);
        assertTrue(cached.exists());
        // The result mixes blue half and half with the white half of the picture, as in the engine
        // test.
        assertEquals(Color.rgb(127, 127, 255), CoreEngine.getResultBitmap().getPixel(20, 15));

        // a new effects screen restores the cached background
        activity.finish();
        // The new screen is built without the processed-result intent, and its preview can only
        // come from the cached file.
        EffectsActivity again = Robolectric.buildActivity(EffectsActivity.class).setup().get();
        ImageView restored = again.findViewById(R.id.effectCustomBackgroundPreview);
        Screens.waitFor(() -> restored.getDrawable() != null);
    }

    @Test
    public void nextOpensTheSharePageAndBackReturnsThenCloses() throws Exception {
        EffectsActivity activity = open();
        // Next replaces the effects page with the share page, which carries the save button.
        activity.findViewById(R.id.nextImageView).performClick();
        Screens.waitFor(() -> activity.findViewById(R.id.saveButton) != null);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nextImageView).getVisibility());

        activity.findViewById(R.id.backImageView).performClick();
        Screens.waitFor(() -> activity.findViewById(R.id.tabs) != null);
        // Back returns to the effects page, and the page kept under the "effects" tag is still in
        // the fragment manager.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("effects"));

        activity.onBackPressed();
        // A back press on the effects page closes the screen.
        assertTrue(activity.isFinishing());
    }
}
