/*
 * Static front end over a single RenderEngine. init must run first: it stores the context and
 * starts CoreService, whose worker thread builds the engine. Any later call also creates the
 * engine lazily if it is still missing. Frames come in as bitmaps or camera images, and
 * submitCameraFrame stores the rotated size that getResultBitmap later uses to allocate its
 * output. resumeEngine and pauseEngine start and stop a background thread that ticks the native
 * engine.
 */
package com.norletix.apps.fabby.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.net.Uri;
import android.view.Surface;

import com.norletix.apps.fabby.analytic.AppInfo;
import com.norletix.core.JniBridge;
import com.norletix.core.RenderEngine;
import com.norletix.core.io.ImageConverter;
import com.norletix.core.ui.Effect;
import com.norletix.core.ui.Tab;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

public class CoreEngine {

    private final static String TAG = CoreEngine.class.getSimpleName();

    /**
     * Volatile, so the null check in the double-checked initEngine sees a fully published engine.
     */
    private static volatile RenderEngine engine;
    /**
     * Reused between calls while the engine's width and height stay the same.
     */
    private static Bitmap resultBitmap;

    private static TickLoop tickLoop;
    private static WeakReference<Context> contextRef;

    public static final Uri tabsUri = RenderEngine.TABS_URI;
    public static final Uri effectsUri = RenderEngine.EFFECTS_URI;

    private static final Object engineLock = new Object();

    /**
     * Double-checked locking: the outer check avoids the lock once the engine exists, and the
     * inner check stops a second thread from initializing again. contextRef must already be set by
     * init; a context that has since been collected throws.
     */
    static void initEngine() {
        if (engine == null) {
            synchronized (engineLock) {
                if (engine == null) {
                    Context context = contextRef.get();
                    if (context == null) {
                        throw new RuntimeException("Could't initialize with null context");
                    }
                    File internalFiles = context.getFilesDir();
                    String permanentStoragePath =
                            (new File(internalFiles, "resources")).getAbsolutePath();
                    String assetsPath = "resources";

                    JniBridge bridge = JniBridge.get();
                    bridge.appContext = new WeakReference<>(context);
                    // Bundled resources are addressed with the assets:// scheme
                    bridge.bundlePath = !assetsPath.startsWith("assets://")
                            ? "assets://" + assetsPath : assetsPath;
                    bridge.permanentStoragePath = permanentStoragePath;

                    RenderEngine renderEngine = RenderEngine.get();
                    renderEngine.context = new WeakReference<>(context);
                    renderEngine.nativeInitEngine();
                    // Published only after nativeInitEngine returns, so other threads never see an
                    // engine that is not yet initialized.
                    engine = renderEngine;
                }
            }
        }
    }

    /**
     * Only a weak reference is kept, and engine creation happens asynchronously on the service's
     * worker thread.
     */
    public static void init(Context context) {
        contextRef = new WeakReference<>(context);
        CoreService.initialize(context);
    }

    /**
     * Submits with mode 1, the same value the three-argument overload would receive explicitly.
     */
    public static void loadBitmap(Bitmap bitmap, int rotation) {
        engine().submitFrame(bitmap, rotation, 1);
    }

    public static void loadBitmap(Bitmap bitmap, int rotation, int mode) {
        engine().submitFrame(bitmap, rotation, mode);
    }

    /**
     * The description is stored in AppInfo before the format check, so even a rejected frame is
     * recorded. Only YUV_420_888 images are accepted.
     */
    public static void submitCameraFrame(Image image, int rotation, int cameraFacing) {
        StringBuilder description = new StringBuilder();
        description.append(image.getWidth())
                .append(" x ")
                .append(image.getHeight())
                .append(", ")
                .append(rotation)
                .append(" ")
                .append(cameraFacing);
        AppInfo.getInstance().put("cameraLastImage: ", description);
        RenderEngine renderEngine = engine();
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("YUV_420_888 image format is expected");
        }
        byte[] bytes = ImageConverter.toNv21(image);
        // The NV21 bytes are copied into a direct buffer. The put moves the position to the end,
        // so the rewind that follows resets it to 0 before the buffer is handed over.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        ((Buffer) buffer).rewind();
        int width = image.getWidth();
        int height = image.getHeight();
        // Native code gets the unrotated sensor dimensions. The swapped values are stored only on
        // the Java side.
        renderEngine.nativeSetYuvFrame(width, height, buffer, rotation, cameraFacing);
        // A rotated frame swaps its dimensions
        if (rotation == 90 || rotation == 270) {
            width = image.getHeight();
            height = image.getWidth();
        }
        // A 640 x 480 image at rotation 90 is stored as 480 x 640, giving an aspectRatio of 640 /
        // 480 = 1.33.
        renderEngine.aspectRatio = (float) height / width;
        renderEngine.width = width;
        renderEngine.height = height;
        renderEngine.ensureBitmap(width, height);
    }

    public static void setSurface(Surface surface) {
        engine().nativeSetSurface(surface);
    }

    public static List<Tab> getTabs() {
        return engine().tabs;
    }

    public static List<Effect> getEffects() {
        return engine().effects;
    }

    public static float getAspectRatio() {
        return engine().aspectRatio;
    }

    /**
     * When the engine's size changes, the old bitmap is recycled and replaced. Callers get the
     * same instance each time, and the next call overwrites it.
     */
    public static Bitmap getResultBitmap() {
        int width = engine().width;
        int height = engine().height;
        if (resultBitmap == null || (resultBitmap.getWidth() != width || resultBitmap.getHeight() != height)) {
            if (resultBitmap != null) {
                resultBitmap.recycle();
            }
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        engine().nativeCopyResult(resultBitmap);
        return resultBitmap;
    }

    public static void processFrame() {
        engine().nativeProcessFrame(null);
    }

    public static void releaseSurface() {
        engine().nativeReleaseSurface();
    }

    public static int startEngine() {
        return engine().nativeStartEngine();
    }

    public static void stopEngine() {
        engine().nativeStopEngine();
    }

    /**
     * The flag is cleared before the thread starts; a true value would make the new loop exit at
     * once.
     */
    public static void resumeEngine() {
        engine().nativeResumeEngine();
        tickLoop().running = false;
        new Thread(tickLoop()).start();
    }

    /**
     * Setting the flag makes the tick thread leave its loop after its current sleep.
     */
    public static void pauseEngine() {
        tickLoop().running = true;
        engine().nativePauseEngine();
    }

    public static int getProgress() {
        return engine().nativeGetProgress();
    }

    public static void cancelProcessing() {
        engine().nativeCancelProcessFrame();
    }

    public static boolean isCpuMode() {
        return !engine().nativeIsGpuEnabled();
    }

    /**
     * Every public method goes through here, so the first call made before the service's init job
     * finishes builds the engine on the caller's thread.
     */
    private static RenderEngine engine() {
        if (engine == null) {
            initEngine();
        }
        return engine;
    }

    private static TickLoop tickLoop() {
        if (tickLoop == null) tickLoop = new TickLoop();
        return tickLoop;
    }

    public static final class TickLoop implements Runnable {

        // Set to true to stop ticking; volatile, so a tick thread sees the change.
        volatile boolean running = false;

        @Override
        public void run() {
            // Keeps ticking the native engine until pauseEngine sets running to true.
            while(!running) {
                CoreEngine.engine().nativeTickEngine();
                try {
                    // An interrupt only prints the stack trace; the loop carries on until the flag
                    // changes.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
