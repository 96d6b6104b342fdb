/*
 * Holds the tab name, effect name and selection flag of one effect, and wraps the native calls
 * that act on an effect by tab and effect name. The static helpers forward to native methods that
 * return a status code, where zero means success; loadIcon allocates an ARGB_8888 bitmap of the
 * requested size, lets native code fill it, and returns null on a nonzero code.
 */
package com.norletix.core.ui;

import android.graphics.Bitmap;

/**
 * Represents an effect that can be selected or have its properties changed.
 */
public class Effect implements Selectable {
    private String tab;
    private String name;
    private boolean selected;

    public static void changeEffectSlider(String tab, String effect, double value) {
        if (Effect.nativeChangeSlider(tab, effect, value) != 0) {
            new StringBuilder("Failed to change slider value: ").append(tab).append(" - ").append(value);
        }
    }

    public static void selectEffect(String tab, String effect) {
        // This native call takes the effect before the tab, the reverse of the order the other
        // native methods use.
        if (Effect.nativeSelectEffect(effect, tab) != 0) {
            new StringBuilder("Failed to select effect: ").append(effect).append(" - ").append(tab);
        }
    }

    public static void setEffectCustomBackground(String tab, String effect, String imagePath) {
        // The native status is discarded, so callers get no sign of a failed background change.
        Effect.nativeSetCustomImageBackground(tab, effect, imagePath);
    }

    public static Bitmap loadIcon(String tab, String effect, int width, int height) {
        // A 64 by 64 request allocates 64 * 64 * 4 = 16384 bytes before the native call fills it.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int ret = Effect.nativeGetIcon(tab, effect, bitmap);
        return (ret == 0) ? bitmap : null;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTab() {
        return this.tab;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    static native int nativeSelectEffect(String effect, String tab);

    static native int nativeChangeSlider(String tab, String effect, double value);

    static native int nativeSetCustomImageBackground(String tab, String effect, String imagePath);

    static native int nativeGetIcon(String tab, String effect, Bitmap icon);
}
