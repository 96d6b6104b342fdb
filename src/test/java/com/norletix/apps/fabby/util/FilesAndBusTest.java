package com.norletix.apps.fabby.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Color;

import com.norletix.apps.fabby.AppTestRunner;
import com.norletix.apps.fabby.Pictures;
import com.norletix.apps.fabby.events.BusManager;
import com.norletix.apps.fabby.events.Subscriber;
import com.norletix.core.JniBridge;

import org.greenrobot.eventbus.EventBusException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class FilesAndBusTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void backgroundCacheKeepsExactlyOneFile() throws Exception {
        // Copying a second picture deletes the first, so the cache folder holds only the second
        // file, and that file is what getBackgroundFile returns.
        File first = BackgroundCache.copyToCache(app, Pictures.inGallery(app, Pictures.solid(4, 4, Color.RED), 41));
        File second = BackgroundCache.copyToCache(app, Pictures.inGallery(app, Pictures.solid(4, 4, Color.BLUE), 42));
        assertFalse(first.exists());
        assertArrayEquals(new File[]{second}, second.getParentFile().listFiles());
        assertEquals(second, BackgroundCache.getBackgroundFile(app));
    }

    @Test
    public void jniBridgeCopiesListsCreatesAndDeletesDirectoriesAndReadsAssets() throws Exception {
        JniBridge bridge = JniBridge.get();
        // appContext is filled with a weak reference to the application before any asset, file or
        // string call on the shared bridge.
        bridge.appContext = new java.lang.ref.WeakReference<>(app);
        File root = new File(app.getFilesDir(), "bridge");
        String copy = new File(root, "copy").getPath();
        // Copying the resources asset tree gives one folder per tab: colors, custom and soften.
        assertTrue(bridge.copyDirectory("assets://resources", copy));
        String[] tabs = bridge.listDirectoryFiles(copy);
        // Sorted so the check does not depend on the order in which the listing returns names.
        Arrays.sort(tabs);
        assertArrayEquals(new String[]{"colors", "custom", "soften"}, tabs);
        assertTrue(bridge.checkIfFileExists("assets://resources/soften/slider.fx"));
        assertFalse(bridge.checkIfFileExists("assets://resources/none.fx"));

        String again = new File(root, "again").getPath();
        assertTrue(bridge.copyDirectory(copy, again));
        assertTrue(new File(again, "colors/sepia.fx").exists());
        assertTrue(bridge.createDirectory(new File(root, "made/deep").getPath()));
        assertTrue(new File(root, "made/deep").isDirectory());
        assertTrue(bridge.deleteDirectory(again));
        assertFalse(new File(again).exists());
        // Deleting a directory that is already gone still returns true.
        assertTrue(bridge.deleteDirectory(again));
        try {
            bridge.createDirectory("assets://resources/new");
            fail("assets are read-only");
        } catch (IllegalArgumentException expected) {
        }
        // A known key like "soften" maps to "Blur", while an unknown key comes back unchanged.
        assertEquals("Blur", bridge.getLocalizedString("soften"));
        assertEquals("unknown words", bridge.getLocalizedString("unknown words"));
    }

    @Test
    public void aSubscriberWithoutHandlersCannotRegister() {
        try {
            // EventBus throws EventBusException when asked to register an object with no
            // @Subscribe methods, and BusManager lets it through.
            BusManager.instance.register(new Subscriber() { });
            fail("EventBus refuses a subscriber without @Subscribe methods");
        } catch (EventBusException expected) {
        }
    }
}
