/*
 * Collects everything one bokeh run needs into a single mutable object that is passed to
 * DCBokeh_Native.process or processJpegData. Callers fill it through plain setters: two Bitmaps,
 * byte buffers for the main, sub, depth and extra inputs and for the output, the size and stride
 * of each image, and tuning integers. Nothing is checked or copied, so the caller must keep the
 * sizes consistent with the buffers. release() frees only the Bitmaps.
 */
package com.taltato.common.refocus;

import android.graphics.Bitmap;

public class BokehJniModel {
    /**
     * Once set, both Bitmaps belong to this model. release() recycles them, so callers must not
     * keep drawing with them after that.
     */
    private Bitmap inputBitmap;
    private Bitmap outputBitmap;
    /**
     * The byte buffers are held by reference. A write through the array a caller passed in, or
     * through a getter's result, is seen by the model, and the reverse also holds. release()
     * leaves these buffers untouched.
     */
    private byte[] inputMain;
    private byte[] inputSub;
    private byte[] inputDepth;
    private byte[] inputExtra;
    /**
     * output starts as null, and nothing in this class allocates or fills it.
     */
    private byte[] output;
    private int mainWidth;
    private int mainHeight;
    /**
     * Stride is stored apart from width, so it can describe rows that carry padding. No check ties
     * width, height, stride and array length together.
     */
    private int mainStride;
    private int subWidth;
    private int subHeight;
    private int subStride;
    /**
     * The depth map has its own dimensions, and nothing requires them to match the main or sub
     * image.
     */
    private int depthWidth;
    private int depthHeight;
    private int depthPitch;
    /**
     * Every int field is 0 until it is set, so an unset focus point reads as (0, 0).
     */
    private int focusX;
    private int focusY;
    private int blurLevel;
    private int mainIso;
    private int subIso;
    private int orientation;
    private int processWay;

    public Bitmap getInputBitmap() {
        return inputBitmap;
    }

    public void setInputBitmap(Bitmap inputBitmap) {
        this.inputBitmap = inputBitmap;
    }

    public Bitmap getOutputBitmap() {
        return outputBitmap;
    }

    public void setOutputBitmap(Bitmap outputBitmap) {
        this.outputBitmap = outputBitmap;
    }

    public byte[] getInputMain() {
        return inputMain;
    }

    public void setInputMain(byte[] inputMain) {
        this.inputMain = inputMain;
    }

    public byte[] getInputSub() {
        return inputSub;
    }

    public void setInputSub(byte[] inputSub) {
        this.inputSub = inputSub;
    }

    public byte[] getInputDepth() {
        return inputDepth;
    }

    public void setInputDepth(byte[] inputDepth) {
        this.inputDepth = inputDepth;
    }

    public byte[] getInputExtra() {
        return inputExtra;
    }

    public void setInputExtra(byte[] extra) {
        this.inputExtra = extra;
    }

    public byte[] getOutput() {
        return output;
    }

    public void setOutput(byte[] output) {
        this.output = output;
    }

    public int getMainWidth() {
        return mainWidth;
    }

    public void setMainWidth(int mainWidth) {
        this.mainWidth = mainWidth;
    }

    public int getMainHeight() {
        return mainHeight;
    }

    public void setMainHeight(int mainHeight) {
        this.mainHeight = mainHeight;
    }

    public int getMainStride() {
        return mainStride;
    }

    public void setMainStride(int mainStride) {
        this.mainStride = mainStride;
    }

    public int getSubWidth() {
        return subWidth;
    }

    public void setSubWidth(int subWidth) {
        this.subWidth = subWidth;
    }

    public int getSubHeight() {
        return subHeight;
    }

    public void setSubHeight(int subHeight) {
        this.subHeight = subHeight;
    }

    public int getSubStride() {
        return subStride;
    }

    public void setSubStride(int subStride) {
        this.subStride = subStride;
    }

    public int getDepthWidth() {
        return depthWidth;
    }

    public void setDepthWidth(int depthWidth) {
        this.depthWidth = depthWidth;
    }

    public int getDepthHeight() {
        return depthHeight;
    }

    public void setDepthHeight(int depthHeight) {
        this.depthHeight = depthHeight;
    }

    public int getDepthPitch() {
        return depthPitch;
    }

    public void setDepthPitch(int depthPitch) {
        this.depthPitch = depthPitch;
    }

    public int getFocusX() {
        return focusX;
    }

    public void setFocusX(int focusX) {
        this.focusX = focusX;
    }

    public int getFocusY() {
        return focusY;
    }

    public void setFocusY(int focusY) {
        this.focusY = focusY;
    }

    public int getBlurLevel() {
        return blurLevel;
    }

    public void setBlurLevel(int blurLevel) {
        this.blurLevel = blurLevel;
    }

    public int getMainIso() {
        return mainIso;
    }

    public void setMainIso(int mainIso) {
        this.mainIso = mainIso;
    }

    public int getSubIso() {
        return subIso;
    }

    public void setSubIso(int subIso) {
        this.subIso = subIso;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getProcessWay() {
        return processWay;
    }

    public void setProcessWay(int processWay) {
        this.processWay = processWay;
    }

    /**
     * Recycles each non-null Bitmap and then nulls its field, so a second call does nothing and
     * both Bitmap getters return null. The byte arrays and int fields keep their values, so the
     * model is not fully reset for reuse.
     */
    public void release() {
        if (inputBitmap != null) {
            inputBitmap.recycle();
            inputBitmap = null;
        }

        if (outputBitmap != null) {
            outputBitmap.recycle();
            outputBitmap = null;
        }
    }

    @Override
    public String toString() {
        // Leaves out every byte array, so a log shows the sizes and settings but no buffer
        // contents. The Bitmaps print through their own toString.
        return "BokehJniModel{" +
                ", inputBitmap=" + inputBitmap +
                ", outputBitmap=" + outputBitmap +
                ", mainWidth=" + mainWidth +
                ", mainHeight=" + mainHeight +
                ", mainStride=" + mainStride +
                ", subWidth=" + subWidth +
                ", subHeight=" + subHeight +
                ", subStride=" + subStride +
                ", depthWidth=" + depthWidth +
                ", depthHeight=" + depthHeight +
                ", depthPitch=" + depthPitch +
                ", focusX=" + focusX +
                ", focusY=" + focusY +
                ", blurLevel=" + blurLevel +
                ", mainIso=" + mainIso +
                ", subIso=" + subIso +
                ", orientation=" + orientation +
                ", processWay=" + processWay +
                '}';
    }
}
