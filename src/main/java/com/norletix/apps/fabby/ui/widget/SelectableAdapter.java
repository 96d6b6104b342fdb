/*
 * Backs a RecyclerView with a public list of Selectable items and binds each row by passing its
 * item to the holder's bind. Selection state lives in the items themselves. getSelectedIndex
 * reports the first selected item, and setSelectedPosition selects one position, clears the others
 * and notifies each row that changed.
 */
package com.norletix.apps.fabby.ui.widget;

import android.support.v7.widget.RecyclerView;

import com.norletix.core.ui.Selectable;

import java.util.List;

public abstract class SelectableAdapter<
        I extends Selectable, VH extends RecyclerView.ViewHolder & ItemBinder>
    extends RecyclerView.Adapter<VH> implements SelectionProvider {

  public List<I> items;

  @Override
  public final int getItemCount() {
    return items == null ? 0 : items.size();
  }

  @Override
  public final void onBindViewHolder(VH holder, int position) {
    ItemBinder<I> binder = holder;
    binder.bind(getItem(position));
  }

  @Override
  public final int getSelectedIndex() {
    if (items != null) {
      int size = items.size();
      for (int i = 0; i < size; i++) {
        if (items.get(i).isSelected()) {
          return i;
        }
      }
    }
    return -1;
  }

  public final I getItem(int position) {
    return items == null ? null : items.get(position);
  }

  public final void setSelectedPosition(int position) {
    if (items != null) {
      for (int i = 0; i < items.size(); i++) {
        I item = items.get(i);
        // Clears every other selected item. A position outside 0..size-1 clears all items and
        // selects none, and the target row is notified even if it was already selected.
        if (item.isSelected() && i != position) {
          item.setSelected(false);
          notifyItemChanged(i);
        } else if (i == position) {
          item.setSelected(true);
          notifyItemChanged(i);
        }
      }
    }
  }
}
