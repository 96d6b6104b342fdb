package com.norletix.core.ui;

/**
 * Represents an {@link Effect} with an image background that can be changed dynamically.
 */
public final class CustomBackgroundEffect extends Effect {
    /**
     * Relies on the tab and name already being set, since they identify the effect natively.
     */
    public final void setCustomBackgroundPath(String imagePath) {
        Effect.setEffectCustomBackground(this.getTab(), this.getName(), imagePath);
    }
}
