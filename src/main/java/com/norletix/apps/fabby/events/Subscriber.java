package com.norletix.apps.fabby.events;

/** Base interface for all objects that can intercept events from the bus. */
public interface Subscriber {
}
