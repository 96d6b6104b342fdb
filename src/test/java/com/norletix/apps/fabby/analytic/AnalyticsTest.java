/*
 * Tests the analytics tracker through the log lines that Robolectric captures. The Firebase and
 * Google Analytics outputs are read back by tag from ShadowLog, so each assertion matches a logged
 * message text. AppTestRunner clears the tracker's event store between tests, so stored parameters
 * are rebuilt in each test.
 */
package com.norletix.apps.fabby.analytic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norletix.apps.fabby.AppTestRunner;
import com.norletix.apps.fabby.model.PreviewSize;
import com.norletix.apps.fabby.ui.PhotoActivity;
import com.norletix.apps.fabby.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(AppTestRunner.class)
public class AnalyticsTest {
    /**
     * JUnit makes a new instance for each test, so this is always the current test's Application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static List<String> logged(String tag) {
        // Keeps only the message texts, in logging order.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void aScreenLogsItsViewAndItsExitWithADurationAndGoogleAnalyticsGetsTheScreen() throws Exception {
        // a screen seen and left before Firebase is set up is only not logged there
        ReflectionHelpers.setField(AnalyticsTracker.getInstance(), "firebaseAnalytics", null);
        AnalyticsTracker.getInstance().events.trackScreenView("import");
        AnalyticsTracker.getInstance().events.trackScreenExit("import");

        // Pausing and stopping after setup makes the screen leave, which the test expects to log
        // an exit event with a duration.
        Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop();
        List<String> events = logged("FirebaseAnalytics");
        assertTrue(events.contains("screen_enter_menu"));
        // The pattern accepts any decimal duration, such as duration=1.5, in Bundle's printed
        // form.
        assertTrue(events.stream().anyMatch(e -> e.matches("screen_exit_menu Bundle\\[\\{duration=\\d+\\.\\d+}]")));

        Robolectric.buildActivity(PhotoActivity.class).setup();
        // In a logged hit, &cd= carries the screen name and &t=screenview the hit type.
        assertTrue(logged("GoogleAnalytics").stream().anyMatch(hit -> hit.contains("&cd=photo") && hit.contains("&t=screenview")));
    }

    @Test
    public void uniqueEventsAreSentOnceAndSharesCarryTheStoredEffectTabAndCamera() throws Exception {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.onResume(Robolectric.buildActivity(SettingsActivity.class).get());
        HashMap<String, String> params = new HashMap<>();
        params.put("tab_name", "colors-once");
        // The repeated call with the same name and parameters must not log again: exactly one line
        // carries colors-once.
        tracker.track("effects_list_moved", params, EnumSet.of(AnalyticsTracker.Target.ALL), true);
        tracker.track("effects_list_moved", params, EnumSet.of(AnalyticsTracker.Target.ALL), true);
        assertEquals(1, logged("FirebaseAnalytics").stream().filter(e -> e.contains("colors-once")).count());

        // The setters below fill the stored parameters that the share event then carries.
        AnalyticsTracker.Events.EventParams store = tracker.events.getStore(app);
        store.setCaptureSource(AnalyticsTracker.ContentSource.CAMERA);
        store.setCaptureFormat(AnalyticsTracker.MediaType.PHOTO);
        store.setCameraPosition(AnalyticsTracker.CameraPosition.FRONT);
        // setEffectIndex returns the store, so the name can be chained onto it.
        store.setEffectIndex(2).setEffectName("sepia");
        store.setTabName("colors");
        tracker.events.trackShare(AnalyticsTracker.ShareChannel.SAVE, "undef", store);
        List<String> events = logged("FirebaseAnalytics");
        // The expected name joins the action, format, source and camera position: save, photo, cam
        // and front from SAVE, PHOTO, CAMERA and FRONT.
        assertTrue(events.stream().anyMatch(e -> e.startsWith("save_photo_cam_front") && e.contains("effect_name=sepia") && e.contains("tabName=colors")));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("shr_save") && e.contains("export_action=save")));
        // the stored values survive the process
        assertEquals("sepia", app.getSharedPreferences("analytics", 0).getString("effectName", null));
        assertEquals("FRONT", app.getSharedPreferences("analytics", 0).getString("cameraPosition", null));
    }

    @Test
    public void theTechnicalReportSpellsOutArrays() {
        AppInfo.getInstance().put("cameraAvailableSizes", new PreviewSize[]{new PreviewSize(1024, 768), new PreviewSize(640, 480)});
        assertTrue(AppInfo.getInstance().toString().contains("cameraAvailableSizes = [1024x768, 640x480]\n"));
    }
}
