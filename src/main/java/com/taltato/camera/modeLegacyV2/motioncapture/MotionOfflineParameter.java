/*
 * Holds the settings for an offline motion-capture processing step as a mutable bean. Each field
 * has one plain getter and setter, with no validation, defaults or derived values, so callers must
 * fill in every field they need before handing the object on. Unset numeric fields stay 0,
 * booleans stay false and object references stay null. The capture result and post-process task
 * are held by reference, so this object shares them with whoever set them.
 */
package com.taltato.camera.modeLegacyV2.motioncapture;

import android.hardware.camera2.TotalCaptureResult;

import com.taltato.camera.captureUtil.PostProcessTask;

public class MotionOfflineParameter {
    /**
     * Kept as an int rather than a boolean, and the setter does no range check, so any int passes
     * through unchanged.
     */
    private int motionEnable;
    private double motionSpeed;
    private double motionExpTime;
    private int cameraId;
    /**
     * Input and output sizes are stored independently. Nothing here checks that they are positive
     * or that the output matches the input.
     */
    private int inputWidth;
    private int inputHeight;
    private int outWidth;
    private int outHeight;
    private boolean mirror;
    private int captureOri;
    private int rotation;
    private boolean hdrDetectResult;
    /**
     * A camera2 capture result held by reference, null until setPreviewResult is called.
     */
    private TotalCaptureResult previewResult;
    private PostProcessTask postProcessTask;
    /**
     * Stored separately from motionSpeed, so setting one does not update the other.
     */
    private int motionSpeedLevel;

    public int getMotionEnable() {
        return motionEnable;
    }

    public void setMotionEnable(int motionEnable) {
        this.motionEnable = motionEnable;
    }

    public double getMotionSpeed() {
        return motionSpeed;
    }

    public void setMotionSpeed(double motionSpeed) {
        this.motionSpeed = motionSpeed;
    }

    public double getMotionExpTime() {
        return motionExpTime;
    }

    public void setMotionExpTime(double motionExpTime) {
        this.motionExpTime = motionExpTime;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getInputWidth() {
        return inputWidth;
    }

    public void setInputWidth(int inputWidth) {
        this.inputWidth = inputWidth;
    }

    public int getInputHeight() {
        return inputHeight;
    }

    public void setInputHeight(int inputHeight) {
        this.inputHeight = inputHeight;
    }

    public int getOutWidth() {
        return outWidth;
    }

    public void setOutWidth(int outWidth) {
        this.outWidth = outWidth;
    }

    public int getOutHeight() {
        return outHeight;
    }

    public void setOutHeight(int outHeight) {
        this.outHeight = outHeight;
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public int getCaptureOri() {
        return captureOri;
    }

    public void setCaptureOri(int captureOri) {
        this.captureOri = captureOri;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Uses the get prefix for a boolean, unlike isMirror, so bean-style tools see two different
     * naming patterns.
     */
    public boolean getHdrDetectResult() {
        return hdrDetectResult;
    }

    public void setHdrDetectResult(boolean hdrDetectResult) {
        this.hdrDetectResult = hdrDetectResult;
    }

    public TotalCaptureResult getPreviewResult() {
        return previewResult;
    }

    public void setPreviewResult(TotalCaptureResult previewResult) {
        this.previewResult = previewResult;
    }

    public PostProcessTask getPostProcessTask() {
        return postProcessTask;
    }

    public void setPostProcessTask(PostProcessTask postProcessTask) {
        this.postProcessTask = postProcessTask;
    }

    public int getMotionSpeedLevel() {
        return motionSpeedLevel;
    }

    public void setMotionSpeedLevel(int motionSpeedLevel) {
        this.motionSpeedLevel = motionSpeedLevel;
    }
}
