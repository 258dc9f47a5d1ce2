/*
 * Plain data holder that adds video-specific brightness state to BrightnessConfig. It keeps the
 * brightness now in use, the brightness before the change, whether the change is in effect, and
 * the brightness control mode held before it. Setters store values without checks.
 */
package com.taltato.camera.thermal;

//this class is for record the video brightness data, include brightness value(now means currentBrigThness and the value before effectiveness;
public class VideoBrightnessConfig extends BrightnessConfig {
    private float currentBrightness;
    private float originalBrightness;
    private boolean effectStatus;
    /**
     * Kept as a raw int; nothing here checks it against any set of modes.
     */
    private int originalBrightnessControlMode;

    public float getCurrentBrightness() {
        return currentBrightness;
    }

    public void setCurrentBrightness(float currentBrightness) {
        this.currentBrightness = currentBrightness;
    }

    public float getOriginalBrightness() {
        return originalBrightness;
    }

    public void setOriginalBrightness(float originalBrightness) {
        this.originalBrightness = originalBrightness;
    }

    public boolean isEffectStatus() {
        return effectStatus;
    }

    public void setEffectStatus(boolean effectStatus) {
        this.effectStatus = effectStatus;
    }

    public int getOriginalBrightnessControlMode() {
        return originalBrightnessControlMode;
    }

    public void setOriginalBrightnessControlMode(int originalBrightnessControlMode) {
        this.originalBrightnessControlMode = originalBrightnessControlMode;
    }

    /**
     * Combines the base-class fields with the ones here for logging, under the label
     * VideoPowerConfig.
     */
    @Override
    public String toString() {
        return "VideoPowerConfig: id: " + getId() +
                ", targetBrightnessValue: " + getTargetBrightnessValue() +
                ", brightnessOperationRatio: " + getBrightnessOperationRatio() +
                ", isEffectByTemperature: " + getIsEffectByTemperature() +
                ", effectStatus: " + isEffectStatus() +
                ", currentBrightness: " + getCurrentBrightness() +
                ", originalBrightness:" + getOriginalBrightness() +
                ", recoverTemperature: " + getRecoveryTemperature();
    }
}
