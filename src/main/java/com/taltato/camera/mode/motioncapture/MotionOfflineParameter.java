/*
 * Mutable holder of capture settings. Each private field has a getter and a setter that store or
 * return it as given, with no validation or synchronization, and unset fields keep the Java
 * defaults of 0, 0.0, false or null.
 */
package com.taltato.camera.mode.motioncapture;

import android.hardware.camera2.TotalCaptureResult;

import com.taltato.camera.captureUtil.PostProcessTask;

public class MotionOfflineParameter {
    /**
     * Held as an int rather than a boolean; this class gives no meaning to particular values.
     */
    private int motionEnable;
    private double motionSpeed;
    private double motionExpTime;
    private int cameraId;
    private int inputWidth;
    private int inputHeight;
    private int outWidth;
    private int outHeight;
    private boolean mirror;
    private int captureOri;
    private int rotation;
    /**
     * Keeps a camera2 TotalCaptureResult reference; the setter stores the object itself.
     */
    private TotalCaptureResult previewResult;
    private boolean hdrDetectResult;
    /**
     * Holds the task reference as given; nothing in this class runs or checks it.
     */
    private PostProcessTask postProcessTask;
    /**
     * Stored separately from motionSpeed, so setting either one leaves the other unchanged.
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
     * This boolean getter uses the get prefix, unlike isMirror, which matters to callers and
     * reflection-based tools that look for getHdrDetectResult.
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
