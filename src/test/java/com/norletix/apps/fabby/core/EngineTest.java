/*
 * Checks the native-engine wrapper end to end: a picture is stored in the test gallery, queued
 * through CoreService, processed, and then read back from CoreEngine's static state. The engine
 * keeps its loaded picture and result between calls, so selecting an effect, moving a slider or
 * setting a background re-renders the result with no new run. The process helper fixes the order
 * every run needs: gallery entry, enqueue, run the started services, await, then check progress
 * and status. Tabs and effects are selected by string ids, and EffectsLoader reports them back
 * through a listener on the main looper.
 */
package com.norletix.apps.fabby.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.norletix.apps.fabby.AppTestRunner;
import com.norletix.apps.fabby.Engine;
import com.norletix.apps.fabby.Pictures;
import com.norletix.apps.fabby.loaders.EffectsLoader;
import com.norletix.core.ui.CustomBackgroundEffect;
import com.norletix.core.ui.Effect;
import com.norletix.core.ui.SliderEffect;
import com.norletix.core.ui.Tab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

@RunWith(AppTestRunner.class)
public class EngineTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends a gallery picture through the engine service and waits for its result. */
    private Bitmap process(Bitmap picture) throws Exception {
        Uri uri = Pictures.inGallery(app, picture, 11);
        Engine.Results results = new Engine.Results();
        CoreService.enqueueFrame(app, results, uri, true);
        // Started services run only when this call runs them, so without it await would never see
        // a result.
        Engine.runStartedServices(app);
        assertEquals(0, results.await());
        assertEquals(100, CoreEngine.getProgress());
        assertEquals(0, CoreEngine.startEngine());
        return CoreEngine.getResultBitmap();
    }

    @Test
    public void aGalleryPictureIsProcessedAndTheResultComesFromItWithTheSelectedEffect() throws Exception {
        // The 40x30 picture keeps its height of 30, and its width becomes 30 * 3 / 4 = 22.5,
        // truncated to 22.
        Bitmap result = process(Pictures.solid(40, 30, Color.rgb(200, 100, 50)));
        // cropped to 3:4 by BitmapDecoder
        assertEquals(22, result.getWidth());
        assertEquals(30, result.getHeight());
        // the first colour effect (mono) is selected when the engine starts
        assertEquals(Color.rgb(124, 124, 124), result.getPixel(5, 5));

        // No new run follows, so the result must be re-rendered from the loaded picture. Negative
        // maps each channel c to 255 - c: (200, 100, 50) becomes (55, 155, 205).
        Effect.selectEffect("colors", "negative");
        assertEquals(Color.rgb(55, 155, 205), CoreEngine.getResultBitmap().getPixel(5, 5));
    }

    @Test
    public void sliderAndCustomBackgroundChangeTheResult() throws Exception {
        process(Pictures.halves(40, 30));
        Tab.selectTab("soften");
        // The soften tab holds a single slider effect at index 0, so the cast holds.
        SliderEffect slider = (SliderEffect) CoreEngine.getEffects().get(0);
        // Pixel 11 is the middle column of the 22-wide result, where the two halves meet, so a
        // blurred value is neither pure black nor pure white.
        int edge = CoreEngine.getResultBitmap().getPixel(11, 15);
        assertNotEquals(Color.BLACK, edge);
        assertNotEquals(Color.WHITE, edge);
        // With the slider at 0 the blur is gone, and the pixel takes the plain white of the
        // picture.
        slider.setSliderValue(0);
        assertEquals(Color.WHITE, CoreEngine.getResultBitmap().getPixel(11, 15));

        Tab.selectTab("custom");
        CustomBackgroundEffect custom = (CustomBackgroundEffect) CoreEngine.getEffects().get(0);
        File background = Pictures.toFile(Pictures.solid(10, 10, Color.BLUE), new File(app.getCacheDir(), "bg.png"));
        custom.setCustomBackgroundPath(background.getAbsolutePath());
        // Each expected colour mixes blue half and half with the picture: (127, 127, 255) with
        // white at x = 20, and (0, 0, 127) with black at x = 2.
        assertEquals(Color.rgb(127, 127, 255), CoreEngine.getResultBitmap().getPixel(20, 15));
        assertEquals(Color.rgb(0, 0, 127), CoreEngine.getResultBitmap().getPixel(2, 15));
    }

    @Test
    public void selectingATabMakesTheEffectsLoaderDeliverThatTabsEffects() throws Exception {
        EffectsLoader loader = new EffectsLoader(app);
        Object[] delivered = new Object[1];
        // The listener keeps whatever data arrives, and a null slot means nothing has been
        // delivered yet.
        loader.registerListener(1, (l, data) -> delivered[0] = data);
        loader.startLoading();
        // Delivery goes through the main looper, so each pass idles it and sleeps 10 ms, for at
        // most 200 passes, about 2 s.
        for (int i = 0; i < 200 && delivered[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The tab that is selected first delivers four effects.
        assertEquals(4, ((List<?>) delivered[0]).size());

        delivered[0] = null;
        // Only a tab change happens here, so the loader must send a new list without another
        // startLoading.
        Tab.selectTab("soften");
        for (int i = 0; i < 200 && delivered[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        List<?> effects = (List<?>) delivered[0];
        assertEquals(1, effects.size());
        assertTrue(effects.get(0) instanceof SliderEffect);
        // The soften slider starts at 0.25, compared within 1e-9.
        assertEquals(0.25, ((SliderEffect) effects.get(0)).getSliderValue(), 1e-9);
    }

    @Test
    public void iconsAreFilledFromTheEffectNameAndCancelStopsARun() {
        Bitmap sepia = Effect.loadIcon("colors", "sepia", 4, 4);
        Bitmap mono = Effect.loadIcon("colors", "mono", 4, 4);
        assertNotNull(sepia);
        assertEquals(255, Color.alpha(sepia.getPixel(3, 3)));
        // Equal corner pixels mean the icon is filled with a single colour, and mono must get a
        // different colour from sepia.
        assertEquals(sepia.getPixel(0, 0), sepia.getPixel(3, 3));
        assertNotEquals(sepia.getPixel(0, 0), mono.getPixel(0, 0));

        // The picture goes straight to the engine, so no service and no progress callback are
        // involved.
        CoreEngine.loadBitmap(Pictures.halves(8, 8), 90);
        // The cancel comes before processFrame, so that frame must stop short: progress stays
        // below 100 and startEngine reports a positive value rather than the 0 seen after a full
        // run.
        CoreEngine.cancelProcessing();
        CoreEngine.processFrame();
        assertTrue(CoreEngine.getProgress() < 100);
        assertTrue(CoreEngine.startEngine() > 0);
    }
}
