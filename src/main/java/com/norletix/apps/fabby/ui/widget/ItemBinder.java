package com.norletix.apps.fabby.ui.widget;

/**
 * View holders implement this so the adapter can push item data into them.
 */
public interface ItemBinder<I> {

  void bind(I data);
}
