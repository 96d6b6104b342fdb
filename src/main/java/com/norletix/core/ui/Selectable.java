/*
 * Lets tabs and effects expose one read-write selection flag.
 */
package com.norletix.core.ui;

public interface Selectable {
    boolean isSelected();

    void setSelected(boolean selected);
}
