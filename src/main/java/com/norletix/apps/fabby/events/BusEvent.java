package com.norletix.apps.fabby.events;

/** Base event object to track different types of events */
public interface BusEvent {
}
