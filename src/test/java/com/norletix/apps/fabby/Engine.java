/*
 * Acts as the system's service dispatch: intents that the shadow application recorded as started
 * services are run, in order, on a CoreService built by Robolectric. One controller is kept in a
 * static field and reused while it belongs to the same Application. process enqueues a picture and
 * blocks on a ResultReceiver until the service answers.
 */
package com.norletix.apps.fabby;

import android.app.Application;
import android.content.Intent;
import android.os.ResultReceiver;

import com.norletix.apps.fabby.core.CoreService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Plays the system's part for the engine service: runs the service intents the app started. */
public final class Engine {
    private static ServiceController<CoreService> service;

    /** Hands every service intent started so far to the one running CoreService. */
    public static void runStartedServices(Application app) {
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            // A service is built when none exists or when the stored one was created for an
            // earlier test's Application, since each test gets its own Application.
            if (service == null || service.get().getApplication() != app) {
                service = Robolectric.buildService(CoreService.class, intent).create();
            }
            // Flags are always 0 and the start id always 1; create ran only once, so later intents
            // go straight to the start command.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Processes a gallery picture through the engine service, as the process screen does. */
    public static void process(Application app, android.graphics.Bitmap picture) throws InterruptedException {
        Results results = new Results();
        // Serves the picture under gallery id 21 and hands that uri to the service with the
        // Results receiver; runStartedServices then runs the service intents the enqueue started.
        CoreService.enqueueFrame(app, results, Pictures.inGallery(app, picture, 21), true);
        runStartedServices(app);
        // Only the first code is read; any code other than 0 fails the test.
        if (results.await() != 0) {
            throw new AssertionError("processing failed");
        }
    }

    /** A receiver that hands its result codes to the test thread. */
    public static final class Results extends ResultReceiver {
        /**
         * Holds at most four unread codes; add throws IllegalStateException on a fifth.
         */
        private final BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(4);

        public Results() {
            // With a null handler, results arrive on whichever thread sends them, so await does
            // not need the main looper idled.
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, android.os.Bundle resultData) {
            codes.add(resultCode);
        }

        public int await() throws InterruptedException {
            // Waits up to 20 seconds and removes the code it takes, so a later await gets the next
            // one.
            Integer code = codes.poll(20, TimeUnit.SECONDS);
            if (code == null) {
                throw new AssertionError("the engine service sent no result");
            }
            return code;
        }
    }
}
