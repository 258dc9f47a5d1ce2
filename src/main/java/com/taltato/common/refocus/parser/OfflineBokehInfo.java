/*
 * Holds the inputs for an offline bokeh pass in one mutable object: main and sub YUV frames, two
 * calibration blobs and an extra info blob as byte arrays, plus frame sizes, strides, a focus
 * point, blur level, per-camera ISO and capture orientation. Callers fill it through the setters
 * and read it back through the getters. Nothing is validated, fields stay null or zero until set,
 * and arrays are not copied, so they are shared with whoever passed them in. toString summarizes
 * the arrays by length rather than content.
 */
package com.taltato.common.refocus.parser;

public class OfflineBokehInfo {
    /**
     * Array fields hold the caller's own arrays, so later changes made through either reference
     * are visible to both.
     */
    private byte[] mainYuvData;
    private byte[] subYuvData;
    private byte[] otpCaliData;
    private byte[] goldenCaliData;
    private byte[] extInfo;

    /**
     * Each frame's width and height are kept separately from its stride, and the class never
     * checks the stride against the width.
     */
    private int mainYuvWidth;
    private int mainYuvHeight;
    private int subYuvWidth;
    private int subYuvHeight;
    private int mainStride;
    private int subStride;
    /**
     * Focus coordinates are stored as plain ints, and nothing here checks them against either
     * frame's size.
     */
    private int focusX;
    private int focusY;
    private int blurLevel;
    private int mainIso;
    private int subIso;
    private int captureOrientation;

    public byte[] getMainYuvData() {
        return mainYuvData;
    }

    /**
     * Stores the reference as given, including null, and makes no copy.
     */
    public void setMainYuvData(byte[] mainYuvData) {
        this.mainYuvData = mainYuvData;
    }

    public byte[] getSubYuvData() {
        return subYuvData;
    }

    public void setSubYuvData(byte[] subYuvData) {
        this.subYuvData = subYuvData;
    }

    public byte[] getOtpCaliData() {
        return otpCaliData;
    }

    public void setOtpCaliData(byte[] otpCaliData) {
        this.otpCaliData = otpCaliData;
    }

    public byte[] getGoldenCaliData() {
        return goldenCaliData;
    }

    public void setGoldenCaliData(byte[] goldenCaliData) {
        this.goldenCaliData = goldenCaliData;
    }

    public byte[] getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(byte[] extInfo) {
        this.extInfo = extInfo;
    }

    /**
     * Each int getter returns 0 until its setter has been called, since the fields have no
     * initializers.
     */
    public int getMainYuvWidth() {
        return mainYuvWidth;
    }

    public void setMainYuvWidth(int mainYuvWidth) {
        this.mainYuvWidth = mainYuvWidth;
    }

    public int getMainYuvHeight() {
        return mainYuvHeight;
    }

    public void setMainYuvHeight(int mainYuvHeight) {
        this.mainYuvHeight = mainYuvHeight;
    }

    public int getSubYuvWidth() {
        return subYuvWidth;
    }

    public void setSubYuvWidth(int subYuvWidth) {
        this.subYuvWidth = subYuvWidth;
    }

    public int getSubYuvHeight() {
        return subYuvHeight;
    }

    public void setSubYuvHeight(int subYuvHeight) {
        this.subYuvHeight = subYuvHeight;
    }

    public int getMainStride() {
        return mainStride;
    }

    public void setMainStride(int mainStride) {
        this.mainStride = mainStride;
    }

    public int getSubStride() {
        return subStride;
    }

    public void setSubStride(int subStride) {
        this.subStride = subStride;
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

    public int getCaptureOrientation() {
        return captureOrientation;
    }

    public void setCaptureOrientation(int captureOrientation) {
        this.captureOrientation = captureOrientation;
    }

    /**
     * Needs mainYuvData, subYuvData and extInfo to be non-null, because it reads their lengths;
     * the two calibration arrays are left out of the text entirely.
     */
    @Override
    public String toString() {
        return "OfflineBokehInfo{" +
                "mainYuvData length= " + this.mainYuvData.length +
                ", subYuvData length = " + this.subYuvData.length +
                ", extInfo lenght = " + this.extInfo.length +
                ", mainYuvWidth = " + this.mainYuvWidth +
                ", mainYuvHeight = " + this.mainYuvHeight +
                ", mainStride = " + this.mainStride +
                ", subYuvWidth = " + this.subYuvWidth +
                ", subYuvHeight = " + this.subYuvHeight +
                ", subStride = " + this.subStride +
                ", focusX = " + this.focusX +
                ", focusY = " + this.focusY +
                ", blurLevel = " + this.blurLevel +
                ", mainIso = " + this.mainIso +
                ", subIso = " + this.subIso +
                ", captureOrientation = " + this.captureOrientation + '}';
    }
}
