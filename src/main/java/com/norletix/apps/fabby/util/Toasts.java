/*
 * Final class with no members, so it has no behavior.
 */
package com.norletix.apps.fabby.util;

public final class Toasts {
}
