/*
 * Reads a trailer at the end of a bokeh stream instead of the parent's leading header. It skips to
 * 52 bytes before the end, reads the original width and height, param state, orientation and bokeh
 * flag, then rewinds the stream. Fields inherited from RefocusInfo stay unfilled, since the
 * parent's readInfo is not called, and toString prints only the five trailer values.
 */
package com.taltato.common.refocus.parser;

import com.taltato.common.utils.LogUtil;

import java.io.IOException;

/**
 * for SPRD
 */

public class SprdRefocusInfo extends RefocusInfo {
    private static final String TAG = "SprdRefocusInfo";
    /**
     * Hides RefocusInfo.FIXED_DATA_LENGTH, so unqualified uses in this class mean 52, not 60.
     */
    public static final int FIXED_DATA_LENGTH = 52;

    private int originWidth;
    private int originHeight;
    private int paramState;
    private int orientation;
    private int bokehFlag;

    public SprdRefocusInfo() {
    }

    public int getOriginWidth() {
        return originWidth;
    }

    public void setOriginWidth(int originWidth) {
        this.originWidth = originWidth;
    }

    public int getOriginHeight() {
        return originHeight;
    }

    public void setOriginHeight(int originHeight) {
        this.originHeight = originHeight;
    }

    public int getParamState() {
        return paramState;
    }

    public void setParamState(int paramState) {
        this.paramState = paramState;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getBokehFlag() {
        return bokehFlag;
    }

    public void setBokehFlag(int bokehFlag) {
        this.bokehFlag = bokehFlag;
    }

    @Override
    public void readInfo(CountedDataInputStream inputStream) {
        try {
            // With 1000 bytes available the skip is 948, leaving the last 52 bytes, and the five
            // reads take the start of that tail.
            inputStream.skip(inputStream.available() - FIXED_DATA_LENGTH);
            this.originWidth = inputStream.readInt();
            this.originHeight = inputStream.readInt();
            this.paramState = inputStream.readInt();
            this.orientation = inputStream.readInt();
            this.bokehFlag = inputStream.readInt();
            // Uses reset to return to the stream's mark when marks are supported and otherwise
            // calls skipTo(0L), so the stream is not left positioned at the trailer.
            if (inputStream.markSupported()) {
                inputStream.reset();
            } else {
                inputStream.skipTo(0L);
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "sprd read info, error e: ", e);
        }
        // Logged whether or not the reads succeeded.
        LogUtil.d(TAG, "sprd read info, bokeh info: " + this);
    }

    @Override
    public String toString() {
        return "SprdRefocusInfo@{origin width: " + originWidth +
                ", origin height: " + originHeight +
                ", param state: " + paramState +
                ", orientation: " + orientation +
                ", bokeh flag: " + bokehFlag + "}";
    }

}
