/*
 * Runs each Robolectric test and afterwards puts the app's process-wide state back: it removes the
 * default uncaught-exception handler, nulls Picasso's singleton and the engine field, drops the
 * analytics events' store and gives the bus a new EventBus. All of this works through reflection
 * on classes loaded by the test's sandbox class loader. The clearing runs before the superclass's
 * afterTest.
 */
package com.norletix.apps.fabby;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric builds a new Application for every test in one process, while the app keeps
 * process-wide singletons (Picasso, the engine front, the analytics store, the bus). Each test starts as a fresh
 * process would: those are cleared after each test, before the next Application is created.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        // a crash watch (Screens.watchCrashes) lasts for its own test only
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            // The bootstrapped method's class loader is the sandbox's, so classes loaded from it
            // are the very ones the test used, not the runner's own copies.
            resetSingletons(bootstrappedMethod.getDeclaringClass().getClassLoader());
        } catch (Exception e) {
            // Any reflection failure, such as a renamed field, fails the run instead of letting
            // state leak into the next test.
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }

    private static void resetSingletons(ClassLoader loader) throws Exception {
        // getMainLooper is called reflectively on the sandbox's Looper class; a null result means
        // no Android environment was set up, so nothing is cleared.
        if (loader.loadClass("android.os.Looper").getMethod("getMainLooper").invoke(null) == null) {
            return; // the test ended before the app ran
        }
        setStatic(loader, "com.squareup.picasso.Picasso", "singleton", null);
        setStatic(loader, "com.norletix.apps.fabby.core.CoreEngine", "engine", null);
        // The tracker instance itself is kept; only its events object's private store field is set
        // to null.
        Object tracker = loader.loadClass("com.norletix.apps.fabby.analytic.AnalyticsTracker").getMethod("getInstance").invoke(null);
        Object events = tracker.getClass().getField("events").get(tracker);
        Field store = events.getClass().getDeclaredField("store");
        store.setAccessible(true);
        store.set(events, null);
        Object bus = loader.loadClass("com.norletix.apps.fabby.events.BusManager").getField("instance").get(null);
        Field eventBus = bus.getClass().getDeclaredField("eventBus");
        eventBus.setAccessible(true);
        // The bus holder stays, but gets a new EventBus from its public no-argument constructor,
        // so subscribers and sticky events from the finished test are gone.
        eventBus.set(bus, loader.loadClass("org.greenrobot.eventbus.EventBus").getConstructor().newInstance());
    }

    private static void setStatic(ClassLoader loader, String className, String fieldName, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, not inherited ones;
        // setAccessible lets a private static field be written.
        Field field = loader.loadClass(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }
}
