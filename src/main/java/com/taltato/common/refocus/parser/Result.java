/*
 * Bundles what a refocus parse produces: the RefocusInfo header plus the bokeh JPEG, original
 * JPEG, depth map and extra depth data given to the constructor. A main YUV frame, an output
 * buffer, the JPEG dimensions and a success flag are set afterwards. Every field has a plain
 * getter and setter, and arrays are stored by reference. Nothing checks that the array sizes agree
 * with the sizes recorded in the RefocusInfo.
 */
package com.taltato.common.refocus.parser;

public class Result {
    /**
     * Stays false until setSuccess(true) is called, because the constructor does not set it.
     */
    private boolean success = false;
    private RefocusInfo refocusInfo;
    private byte[] bokehJpg;
    private byte[] originJpg;
    private byte[] depthMapData;
    private byte[] exDepthInfoData;
    private int jpegWidth;
    private int jpegHeight;
    private byte[] mainYuv;
    private byte[] output;

    /**
     * Takes the arrays as given, including null, while mainYuv, output and the JPEG size stay null
     * or zero.
     */
    public Result(RefocusInfo info, byte[] bokehJpg, byte[] originJpg, byte[] depthMapData, byte[] exDepthData) {
        this.refocusInfo = info;
        this.bokehJpg = bokehJpg;
        this.originJpg = originJpg;
        this.depthMapData = depthMapData;
        this.exDepthInfoData = exDepthData;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public RefocusInfo getRefocusInfo() {
        return refocusInfo;
    }

    public void setRefocusInfo(RefocusInfo refocusInfo) {
        this.refocusInfo = refocusInfo;
    }

    public byte[] getBokehJpg() {
        return bokehJpg;
    }

    public void setMainYuv(byte[] mainYuv) {
        this.mainYuv = mainYuv;
    }

    public byte[] getMainYuv() {
        return mainYuv;
    }

    public void setBokehJpg(byte[] bokehJpg) {
        this.bokehJpg = bokehJpg;
    }

    public byte[] getOriginJpg() {
        return originJpg;
    }

    public void setOriginJpg(byte[] originJpg) {
        this.originJpg = originJpg;
    }

    public byte[] getDepthMapData() {
        return depthMapData;
    }

    public void setDepthMapData(byte[] depthMapData) {
        this.depthMapData = depthMapData;
    }

    public byte[] getExDepthInfoData() {
        return exDepthInfoData;
    }

    public void setExDepthInfoData(byte[] exDepthInfoData) {
        this.exDepthInfoData = exDepthInfoData;
    }

    public byte[] getOutput() {
        return output;
    }

    public void setOutput(byte[] output) {
        this.output = output;
    }

    public int getJpegWidth() {
        return jpegWidth;
    }

    public void setJpegWidth(int jpegWidth) {
        this.jpegWidth = jpegWidth;
    }

    public int getJpegHeight() {
        return jpegHeight;
    }

    public void setJpegHeight(int jpegHeight) {
        this.jpegHeight = jpegHeight;
    }

    @Override
    public String toString() {
        // Arrays are concatenated directly, so they print as type and identity hash rather than
        // contents or length. output is omitted, and a null refocusInfo prints as "null".
        return "Result@{" +
                "success: " + success +
                ", bokeh " + bokehJpg +
                ", originJpeg: " + originJpg +
                ", depth: " + depthMapData +
                ", exInfo: " + exDepthInfoData +
                ", jpegWidth: " + jpegWidth +
                ", jpegHeight: " + jpegHeight +
                ", mainYuv: " + mainYuv +
                ", " + refocusInfo + "}";
    }
}
