package com.norletix.core.ui;

/**
 * Represents an {@link Effect} with a slider whose value can be changed dynamically.
 */
public final class SliderEffect extends Effect {
    private double sliderValue;

    public final double getSliderValue() {
        return sliderValue;
    }

    public final void setSliderValue(double sliderValue) {
        // The value is stored before the native call and kept even if that call fails.
        this.sliderValue = sliderValue;
        Effect.changeEffectSlider(this.getTab(), this.getName(), sliderValue);
    }
}
