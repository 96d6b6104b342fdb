/*
 * Holds a tab's id, display name and selection flag; selectTab forwards a tab string to native
 * code and discards the returned status.
 */
package com.norletix.core.ui;

/**
 * Represents the tabs that categorize effects.
 */
public class Tab implements Selectable {
    private String id;
    private String name;
    private boolean selected;

    public static void selectTab(String tab) {
        Tab.nativeSelectTab(tab);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        // Only the Java flag changes here; reaching native code needs the separate static
        // selectTab call.
        this.selected = selected;
    }

    private static native int nativeSelectTab(String tab);
}
