/*
 * Keeps the header values that describe stored refocus data: section sizes, depth map geometry, a
 * focus point, level, format, near and far values, mime and algorithm type. readInfo fills these
 * from a CountedDataInputStream as fifteen consecutive ints in declaration order. It then marks
 * the info as processed in HAL when bokehSize is positive. The remaining methods are plain
 * accessors and a toString used for logging.
 */
package com.taltato.common.refocus.parser;

import com.taltato.common.utils.LogUtil;

import java.io.IOException;

public class RefocusInfo {
    private static final String TAG = "RefocusInfo";
    /**
     * Matches the fifteen ints that readInfo consumes, at four bytes each.
     */
    public static final int FIXED_DATA_LENGTH = 60;// fixed length 60 bytes

    /**
     * Named values for algoType; readInfo stores whatever int it reads without comparing it to
     * these.
     */
    public static final int BOKEH_ALGO_ARCSOFT = 0;
    public static final int BOKEH_ALGO_FACE_PLUS = 1;

    private int bokehSize;
    private int originJpegSize;
    private int depthSize;
    private int exDepthInfoSize;
    private int depthWidth;
    private int depthHeight;
    private int depthPitch0;
    private int x;
    private int y;
    private int level;
    private int format;
    private int near;
    private int far;
    private int mime;
    /**
     * Starts false, and readInfo only ever sets it to true, never clearing it.
     */
    private boolean isProcessInHal = false;
    private int algoType;

    public RefocusInfo() {

    }

    public int getBokehSize() {
        return bokehSize;
    }

    public void setBokehSize(int bokehSize) {
        this.bokehSize = bokehSize;
    }

    /**
     * Package-private, unlike the other getters, so only classes in this package can read the
     * original JPEG size.
     */
    int getOriginJpegSize() {
        return originJpegSize;
    }

    public void setOriginJpegSize(int originJpegSize) {
        this.originJpegSize = originJpegSize;
    }

    public int getDepthSize() {
        return depthSize;
    }

    public void setDepthSize(int depthSize) {
        this.depthSize = depthSize;
    }

    public int getExDepthInfoSize() {
        return exDepthInfoSize;
    }

    public void setExDepthInfoSize(int exDepthInfoSize) {
        this.exDepthInfoSize = exDepthInfoSize;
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

    public int getDepthPitch0() {
        return depthPitch0;
    }

    public void setDepthPitch0(int depthPitch0) {
        this.depthPitch0 = depthPitch0;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public int getNear() {
        return near;
    }

    public void setNear(int near) {
        this.near = near;
    }

    public int getFar() {
        return far;
    }

    public void setFar(int far) {
        this.far = far;
    }

    public int getMime() {
        return mime;
    }

    public void setMime(int mime) {
        this.mime = mime;
    }

    public boolean isProcessInHal() {
        return isProcessInHal;
    }

    public void setProcessInHal(boolean processInHal) {
        isProcessInHal = processInHal;
    }

    public int getAlgoType() {
        return algoType;
    }

    public void setAlgoType(int algoType) {
        this.algoType = algoType;
    }

    /**
     * read raw bokeh info
     *
     * @param inputStream input stream
     */
    public void readInfo(CountedDataInputStream inputStream) {
        // The read order is the on-stream layout, so moving or adding a read shifts every later
        // field. If a read throws, the fields already read keep their new values and the rest keep
        // what they held before, which is zero on a fresh object.
        try {
            this.bokehSize = inputStream.readInt();
            this.originJpegSize = inputStream.readInt();
            this.depthSize = inputStream.readInt();
            this.exDepthInfoSize = inputStream.readInt();
            this.depthWidth = inputStream.readInt();
            this.depthHeight = inputStream.readInt();
            this.depthPitch0 = inputStream.readInt();
            this.x = inputStream.readInt();
            this.y = inputStream.readInt();
            this.level = inputStream.readInt();
            this.format = inputStream.readInt();
            this.near = inputStream.readInt();
            this.far = inputStream.readInt();
            this.mime = inputStream.readInt();
            this.algoType = inputStream.readInt();

            // With a bokehSize of 0 or less the flag is left as it was, so a reused object that
            // was already true stays true.
            if (bokehSize > 0) {
                setProcessInHal(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "read info, error e: ", e);
        }
        // Runs after a failure too, so the log shows the partly filled state.
        LogUtil.d(TAG, "read info, bokeh info: " + this);
    }

    /**
     * Prints every field except isProcessInHal.
     */
    @Override
    public String toString() {
        return "RefocusInfo{" +
                "bokehSize = " + this.bokehSize +
                ", originJpegSize = " + this.originJpegSize +
                ", depthSize = " + this.depthSize +
                ", exDepthInfoSize = " + this.exDepthInfoSize +
                ", depthWidth = " + this.depthWidth +
                ", depthHeight = " + this.depthHeight +
                ", depthPitch0 = " + this.depthPitch0 +
                ", x = " + this.x +
                ", y = " + this.y +
                ", level = " + this.level +
                ", format = " + this.format +
                ", near = " + this.near +
                ", far = " + this.far +
                ", mime = " + this.mime +
                ", algoType = " + this.algoType + '}';
    }
}
