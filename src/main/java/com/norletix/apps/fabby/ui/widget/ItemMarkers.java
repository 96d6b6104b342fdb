/*
 * Holds only an empty nested Marker interface, which declares no methods.
 */
package com.norletix.apps.fabby.ui.widget;

public interface ItemMarkers {

  interface Marker {
  }

}
