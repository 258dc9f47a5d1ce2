/*
 * Records the source JPEG and the metadata of one dual-bokeh processing job: two orientation
 * values, the JPEG dimensions, a success flag and a process id. It is a plain holder with no
 * checks, so each setter accepts any value, including a null array.
 */
package com.taltato.common.refocus.parser;

public class DualBokehProcessInfo {

    /**
     * Stored by reference, not copied, so later changes to the caller's array show through here.
     */
    private byte[] sourceJpegData;

    /**
     * The two orientations are kept apart, and this class never reconciles them.
     */
    private int orientationInDatabase;
    private int orientationInExif;

    private int jpegWidth;
    private int jpegHeight;
    /**
     * Reads false until setProcessResult is called, so a job that was never marked counts as
     * failed.
     */
    private boolean processResult = false;
    private int processId;

    public byte[] getSourceJpegData() {
        return sourceJpegData;
    }

    public void setSourceJpegData(byte[] jpegData) {
        sourceJpegData = jpegData;
    }

    public int getOrientationInDatabase() {
        return orientationInDatabase;
    }

    public void setOrientationInDatabase(int orientationInDatabase) {
        this.orientationInDatabase = orientationInDatabase;
    }

    public int getOrientationInExif() {
        return orientationInExif;
    }

    public void setOrientationInExif(int orientationInExif) {
        this.orientationInExif = orientationInExif;
    }

    public boolean getProcessResult() {
        return processResult;
    }

    public void setProcessResult(boolean result) {
        processResult = result;
    }

    public int getJpegWidth() {
        return jpegWidth;
    }

    public void setJpegWidth(int width) {
        jpegWidth = width;
    }

    public int getJpegHeight() {
        return jpegHeight;
    }

    public void setJpegHeight(int height) {
        jpegHeight = height;
    }

    public int getProcessId() {
        return processId;
    }

    public void setProcessId(int processId) {
        this.processId = processId;
    }

    @Override
    public String toString() {
        // Prints only the JPEG's length, using 0 when the array is null so it never dereferences
        // null. As a result, a null array and an empty one print the same.
        return "DualBokehProcessInfo{" +
                "sourceJpegData length = " + (sourceJpegData != null ? sourceJpegData.length : 0) +
                ", orientationInDatabase = " + orientationInDatabase +
                ", orientationInExif = " + orientationInExif +
                ", jpegWidth = " + jpegWidth +
                ", jpegHeight = " + jpegHeight +
                ", processResult = " + processResult +
                ", processId = " + processId +
                '}';
    }
}
