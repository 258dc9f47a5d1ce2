/*
 * Holds one brightness rule: a target brightness value, an operation ratio, a default effect mode,
 * whether temperature drives the rule, and effect and recovery temperature thresholds. It exposes
 * a getter and setter for each field, plus a toString that prints all seven.
 */
package com.taltato.camera.thermal;

public class BrightnessConfig {
    //bean做数据模型
    private int id;
    private int targetBrightnessValue;
    private double brightnessOperationRatio;
    private int defaultEffectMode;
    private boolean isEffectByTemperature;
    /**
     * The two temperatures are longs, and the setters store them as given without comparing effect
     * against recovery.
     */
    private long effectTemperature;
    private long recoveryTemperature;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTargetBrightnessValue() {
        return targetBrightnessValue;
    }

    public void setTargetBrightnessValue(int targetBrightnessValue) {
        this.targetBrightnessValue =targetBrightnessValue;
    }

    public double getBrightnessOperationRatio() {
        return brightnessOperationRatio;
    }

    public void setBrightnessOperationRatio(double brightnessOperationRatio) {
        this.brightnessOperationRatio =brightnessOperationRatio;
    }

    public int getDefaultEffectMode() {
        return defaultEffectMode;
    }

    public void setDefaultEffectMode(int defaultEffectMode) {
        this.defaultEffectMode = defaultEffectMode;
    }

    public boolean getIsEffectByTemperature() {
        return isEffectByTemperature;
    }

    public void setIsEffectByTemperature(boolean isEffectByTemperature) {
        this.isEffectByTemperature =isEffectByTemperature;
    }

    public long getEffectTemperature() {
        return effectTemperature;
    }

    public void setEffectTemperature(long effectTemperature) {
        this.effectTemperature =effectTemperature;
    }

    public long getRecoveryTemperature() {
        return recoveryTemperature;
    }

    public void setRecoveryTemperature(long recoveryTemperature) {
        this.recoveryTemperature =recoveryTemperature;
    }

    @Override
    public String toString() {
        // The ratio is read from the field directly and the other fields through their getters.
        // Both give the same values because the getters return the fields unchanged.
        return "BrightnessConfig: id:" + getId()
                + ", targetBrightnessValue: " + getTargetBrightnessValue()
                + ", brightnessOperationRatio: " + brightnessOperationRatio
                + ", defaultEffectMode: " + getDefaultEffectMode()
                + ", isEffectByTemperature: " + getIsEffectByTemperature()
                + ", effectTemperature: " + getEffectTemperature()
                + ", recoveryTemperature: " + getRecoveryTemperature();
    }
}
