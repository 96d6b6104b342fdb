/*
 * Checks the settings screen and the share screen. From settings, two buttons open WebViewActivity
 * on bundled text assets, a long press on the root layout sends the AppInfo report, and cancel
 * closes the screen. ShareActivity is built from two extras, the file path and its mime type. From
 * them it picks an image or video preview, shares the file through a chooser with a content URI,
 * offers a rating on return, and saves a copy under Pictures that is handed to the media scanner.
 * Without the extras it throws while it starts.
 */
package com.norletix.apps.fabby.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norletix.apps.fabby.AppTestRunner;
import com.norletix.apps.fabby.MediaScannerShadow;
import com.norletix.apps.fabby.Pictures;
import com.norletix.apps.fabby.Screens;
import com.norletix.apps.fabby.analytic.AppInfo;
import com.norletix.apps.fabby.ui.widget.ImagePreviewView;
import com.norletix.apps.fabby.ui.widget.VideoPreviewView;
import com.fabby.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(AppTestRunner.class)
public class SettingsAndShareScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsOpensBothTextsSharesTheReportAndCloses() throws Exception {
        // The value put here must appear in the shared report as "cameraSensor = 270".
        AppInfo.getInstance().put("cameraSensor", 270);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.acknowledgementsButton).performClick();
        // Settings only starts the next screen, so startNext builds it to inspect the URL it
        // loaded.
        WebViewActivity acknowledgements = (WebViewActivity) Screens.startNext(app).get();
        WebView web = acknowledgements.findViewById(R.id.webView);
        assertEquals("file:///android_asset/fabby-acknowledgements.txt", Shadows.shadowOf(web).getLastLoadedUrl());
        // The asset itself must exist, not only the URL the web view loaded.
        assertNotNull(app.getAssets().open("fabby-acknowledgements.txt"));
        acknowledgements.findViewById(R.id.backButton).performClick();
        assertTrue(acknowledgements.isFinishing());

        settings.findViewById(R.id.termsButton).performClick();
        WebViewActivity terms = (WebViewActivity) Screens.startNext(app).get();
        assertEquals("file:///android_asset/fabby-terms.txt", Shadows.shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        assertNotNull(app.getAssets().open("fabby-terms.txt"));

        // A long press anywhere on the root layout sends the diagnostic report as plain text.
        settings.findViewById(R.id.rootLayout).performLongClick();
        Intent report = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, report.getAction());
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("cameraSensor = 270"));

        settings.findViewById(R.id.cancelButton).performClick();
        assertTrue(settings.isFinishing());
    }

    private ActivityController<ShareActivity> share(File file, String mimeType) {
        Intent intent = new Intent(app, ShareActivity.class)
                .putExtra("extra.media_file_path", file.getAbsolutePath())
                .putExtra("extra.media_file_mime_type", mimeType);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup();
    }

    @Test
    public void shareScreenPreviewsTheFileSharesItAndAsksForARatingOnReturn() throws Exception {
        // A share target is installed first, so the share intents have an app to go to.
        Screens.installShareTarget(app);
        File picture = Pictures.toFile(Pictures.solid(30, 40, Color.RED), new File(app.getCacheDir(), "shot.jpg"));
        ActivityController<ShareActivity> controller = share(picture, "image/jpeg");
        ShareActivity activity = controller.get();
        ViewGroup preview = activity.findViewById(R.id.sharePreview);
        assertTrue(preview.getChildAt(0) instanceof ImagePreviewView);
        assertNotNull(((ImagePreviewView) preview.getChildAt(0)).getDrawable());

        activity.findViewById(R.id.otherShareButton).performClick();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, which carries the stream and the type.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The cache file is shared through a content URI under the app's authority, as
        // cache/shot.jpg.
        assertEquals("content://com.fabby.android/cache/shot.jpg", stream.toString());
        assertEquals("image/jpeg", sent.getType());
        // Leaving for the share target and coming back is what brings up the rating dialog, which
        // appears asynchronously.
        controller.pause().stop().restart().resume();
        Screens.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("rate-dialog") != null);

        activity.findViewById(R.id.saveButton).performClick();
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),
                "Fabby/shot.jpg");
        assertTrue(saved.exists());
        // The copy is saved to Pictures/Fabby under the same name, and its path must be handed to
        // the media scanner so the gallery can list it.
        assertTrue(MediaScannerShadow.scanned.contains(saved.toString()));

        activity.findViewById(R.id.buttonSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonCancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareScreenPreviewsVideoAndNeedsItsExtras() throws Exception {
        File video = new File(app.getCacheDir(), "clip.mp4");
        // createNewFile returns true only for a new file, and an empty file is enough to show the
        // video preview.
        assertTrue(video.createNewFile());
        ShareActivity activity = share(video, "video/mp4").get();
        assertTrue(((ViewGroup) activity.findViewById(R.id.sharePreview)).getChildAt(0) instanceof VideoPreviewView);

        try {
            // With no intent extras, ShareActivity throws while it starts, and the test checks the
            // message.
            Robolectric.buildActivity(ShareActivity.class).setup();
            fail("the media file and its type are required");
        } catch (IllegalStateException expected) {
            assertEquals("File to share and its mime type are required.", expected.getMessage());
        }
    }
}
