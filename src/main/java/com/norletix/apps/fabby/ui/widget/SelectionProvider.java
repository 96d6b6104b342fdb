/*
 * Reports a selected item's index; SnappingRecyclerView uses it to pick its starting item.
 */
package com.norletix.apps.fabby.ui.widget;

interface SelectionProvider {

  int getSelectedIndex();
}
