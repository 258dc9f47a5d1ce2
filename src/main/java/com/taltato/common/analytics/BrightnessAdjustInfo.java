/*
 * Plain holder for three brightness values set and read by other code. toString joins them as
 * field-name:value pairs separated by semicolons.
 */
package com.taltato.common.analytics;

public class BrightnessAdjustInfo {
    private int brightness_if_adjust;
    private float brightness_auto;
    private float brightness_new;

    public int getBrightness_if_adjust() {
        return brightness_if_adjust;
    }

    public void setBrightness_if_adjust(int brightness_if_adjust) {
        this.brightness_if_adjust = brightness_if_adjust;
    }

    public float getBrightness_auto() {
        return brightness_auto;
    }

    public void setBrightness_auto(float brightness_auto) {
        this.brightness_auto = brightness_auto;
    }

    public float getBrightness_new() {
        return brightness_new;
    }

    public void setBrightness_new(float brightness_new) {
        this.brightness_new = brightness_new;
    }

    /**
     * For example, values 1, 0.5 and 0.8 give
     * "brightness_if_adjust:1;brightness_auto:0.5;brightness_new:0.8".
     */
    @Override
    public String toString() {
        return "brightness_if_adjust:" + brightness_if_adjust + ";" + "brightness_auto:"
                + brightness_auto + ";" + "brightness_new:" + brightness_new;
    }
}
