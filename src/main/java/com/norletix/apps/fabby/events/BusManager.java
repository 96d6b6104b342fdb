package com.norletix.apps.fabby.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Callers share the one bus held by instance; posting, registering and unregistering all go to
 * that bus.
 */
public final class BusManager {

    private EventBus eventBus = new EventBus();

    public final static BusManager instance = new BusManager();

    public final void post(BusEvent event) {
        eventBus.post(event);
    }

    // Subscribes each @Subscribe method of the subscriber; a class without one throws.
    public final void register(Subscriber subscriber) {
        eventBus.register(subscriber);
    }

    public final void unregister(Subscriber subscriber) {
        eventBus.unregister(subscriber);
    }

}
