/*
 * Carries no data; subscribers tell it apart by its class alone.
 */
package com.norletix.apps.fabby.events.impl;

import com.norletix.apps.fabby.events.BusEvent;

public final class ShareDoneEvent implements BusEvent {
}
