/*
 * Started service that runs engine work on one background thread. initialize queues a job that
 * builds the CoreEngine. enqueueFrame and processFrame queue jobs that can load a picture from a
 * URI and then process a frame. Each job runs inside ProcessTask, which reports 0 on success or 1
 * on any exception to the job's ResultReceiver, when one was given.
 */
package com.norletix.apps.fabby.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.util.Pair;

import com.norletix.apps.fabby.util.BitmapDecoder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CoreService extends Service {

    static final String TAG = CoreService.class.getSimpleName();

    private final static String ACTION_INITIALIZE = "ACTION_INITIALIZE";
    private final static String ACTION_PROCESS_FRAME = "ACTION_PROCESS_FRAME";

    private static final String EXTRA_IMAGE_URI = "extra.image_uri";
    private static final String EXTRA_RECEIVER = "extra.receiver";
    private static final String EXTRA_FROM_GALLERY = "extra.is_gallery_image";

    /**
     * Shared by every initialize request; initEngine itself does nothing once the engine exists.
     */
    private Callable<Integer> initTask = new Callable<Integer>() {
        @Override
        public Integer call() {
            CoreEngine.initEngine();
            return 0;
        }
    };

    ExecutorService executor;

    public CoreService() {
        // A single worker runs jobs in arrival order, so a frame queued after an initialize job
        // finds the engine already built.
        executor = Executors.newSingleThreadExecutor();
    }

    public static void initialize(Context context) {
        Intent initIntent = new Intent(ACTION_INITIALIZE);
        initIntent.setClass(context, CoreService.class);
        context.startService(initIntent);
    }

    @Override
    public void onDestroy() {
        // Queued jobs still run; the worker thread ends after them.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_INITIALIZE.equals(intent.getAction())) {
                // No receiver is given, so an init job reports nothing back.
                executor.execute(new ProcessTask(initTask, null));
            } else if (ACTION_PROCESS_FRAME.equals(intent.getAction())) {
                ResultReceiver receiver = (ResultReceiver) intent.getExtras().get(EXTRA_RECEIVER);
                executor.execute(new ProcessTask(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        if (intent.hasExtra(EXTRA_IMAGE_URI)) {
                            Uri imageUri = (Uri) intent.getExtras().get(EXTRA_IMAGE_URI);
                            Pair<Bitmap, Integer> data = BitmapDecoder.loadCroppedBitmap(getApplicationContext(), imageUri);
                            // No picture could be read: the receiver gets the failure code.
                            if (data.first == null) {
                                throw new IllegalArgumentException("No image at " + imageUri);
                            }
                            CoreEngine.loadBitmap(data.first, data.second.intValue());
                        }
                        // With no image URI, the frame already loaded in the engine is processed
                        // again.
                        CoreEngine.processFrame();
                        return 0;
                    }
                }, receiver));
            }
        }
        // Whatever Service's default start mode is decides whether the system restarts the service
        // after it is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reprocesses the current frame without loading a new image.
     */
    public static void processFrame(Context context, ResultReceiver receiver) {
        enqueueFrame(context, receiver, null, false);
    }

    /**
     * The receiver and flags travel in the intent. The URI extra is added only when one is given,
     * and the job checks for it with hasExtra.
     */
    public static void enqueueFrame(Context context, ResultReceiver receiver, Uri imageUri, boolean isGallery) {
        Intent frameIntent = new Intent(ACTION_PROCESS_FRAME);
        frameIntent.setClass(context, CoreService.class);
        frameIntent.putExtra(EXTRA_RECEIVER, receiver);
        frameIntent.putExtra(EXTRA_FROM_GALLERY, isGallery);
        if (imageUri != null) {
            frameIntent.putExtra(EXTRA_IMAGE_URI, imageUri);
        }
        context.startService(frameIntent);
    }

    public final class ProcessTask implements Runnable {

        final Callable<Integer> task;
        final ResultReceiver receiver;

        public ProcessTask(Callable<Integer> task, ResultReceiver receiver) {
            this.task = task;
            this.receiver = receiver;
        }

        /**
         * Any exception from the task, including the one thrown when a picture cannot be decoded,
         * turns into result code 1.
         */
        @Override
        public void run() {
            int result = 0;
            try {
                task.call();
            } catch (Exception e) {
                result = 1;
            }
            if (receiver != null) {
                receiver.send(result, null);
            }
        }
    }
}
