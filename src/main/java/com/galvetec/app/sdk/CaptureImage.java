/*
 * Gathers three planes, their strides and a format string for a YUV frame, either from a camera
 * Image that it keeps until close, or from caller-given buffers. With raw buffers, width and
 * height are derived from the luma plane alone. Subclasses supply getImageFormat, getWidth and
 * getHeight. Only the sensor timestamp comes from the Image; sensitivity, exposure time and
 * rolling-shutter skew stay 0 until set.
 */
package com.galvetec.app.sdk;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * A YUV 4:2:0 frame handed to the panorama engine: three planes with their row and pixel strides,
 * taken from a camera Image or given directly, plus the capture metadata of the frame.
 * A pixel stride of 2 in the chroma planes means interleaved chroma, 1 planar chroma.
 */
public abstract class CaptureImage {
    protected String mImageFormat;
    protected int mWidth;
    protected int mHeight;

    private Image mImage;
    private final ByteBuffer[] mPlanes;
    private final int[] mRowStride;
    private final int[] mPixelStride;

    private int mSensitivity;
    private long mExposureTime;
    private long mRollingShutterSkew;
    private long mSensorTimeStamp;

    public CaptureImage(Image image) {
        mImage = image;
        Image.Plane[] planes = image.getPlanes();
        mPlanes = new ByteBuffer[3];
        mRowStride = new int[3];
        mPixelStride = new int[3];
        // Copies at most three planes. If the Image has fewer, the missing entries stay null and
        // their strides 0.
        for (int i = 0; i < 3 && i < planes.length; i++) {
            mPlanes[i] = planes[i].getBuffer();
            mRowStride[i] = planes[i].getRowStride();
            mPixelStride[i] = planes[i].getPixelStride();
        }
        mWidth = image.getWidth();
        mHeight = image.getHeight();
        // This Image timestamp can later be replaced through setSensorTimeStamp.
        mSensorTimeStamp = image.getTimestamp();
        // Any format other than YUV_420_888 or NV21 leaves mImageFormat null, although the planes
        // are still copied.
        mImageFormat = image.getFormat() == ImageFormat.YUV_420_888 || image.getFormat() == ImageFormat.NV21
                ? formatOf(mPlanes[1], mPlanes[2], mPixelStride[1]) : null;
    }

    public CaptureImage(ByteBuffer y_plane, ByteBuffer u_plane, ByteBuffer v_plane,
                        int y_row_stride, int u_row_stride, int v_row_stride,
                        int y_pixel_stride, int u_pixel_stride, int v_pixel_stride) {
        mPlanes = new ByteBuffer[]{y_plane, u_plane, v_plane};
        mRowStride = new int[]{y_row_stride, u_row_stride, v_row_stride};
        mPixelStride = new int[]{y_pixel_stride, u_pixel_stride, v_pixel_stride};
        // Width comes from the luma row stride, so row padding counts as width. For example, row
        // stride 1088 with pixel stride 1 gives 1088. Math.max keeps a pixel stride of 0 from
        // dividing by zero.
        mWidth = y_row_stride / Math.max(1, y_pixel_stride);
        // Height is the ceiling of capacity over row stride, so a short last row still counts. For
        // example, capacity 2088950 with stride 1088 gives 1920. A row stride of 0 or less gives
        // 0.
        mHeight = y_row_stride > 0 ? (y_plane.capacity() + y_row_stride - 1) / y_row_stride : 0;
        mImageFormat = formatOf(u_plane, v_plane, u_pixel_stride);
    }

    /** Camera frames with interleaved chroma come V first (NV21 memory order). */
    private static String formatOf(ByteBuffer u, ByteBuffer v, int uPixelStride) {
        // Only the U pixel stride decides the format. 2 gives YVU420_SEMIPLANAR, and any other
        // value, 0 included, gives YUV420_PLANAR.
        return uPixelStride == 2 ? "YVU420_SEMIPLANAR" : "YUV420_PLANAR";
    }

    public abstract String getImageFormat();

    public abstract int getWidth();

    public abstract int getHeight();

    public ByteBuffer[] getByteBuffer() {
        return mPlanes;
    }

    public int[] getRowStride() {
        return mRowStride;
    }

    public int[] getPixelStride() {
        return mPixelStride;
    }

    public Image image() {
        return mImage;
    }

    /**
     * Frames built from raw buffers have no Image, so this does nothing for them. A second call is
     * harmless because the field is cleared.
     */
    public void close() {
        if (mImage != null) {
            mImage.close();
            mImage = null;
        }
    }

    public void setSensitivity(int sensitivity) {
        mSensitivity = sensitivity;
    }

    public int getSensitivity() {
        return mSensitivity;
    }

    public void setExposureTime(long exposureTime) {
        mExposureTime = exposureTime;
    }

    public long getExposureTime() {
        return mExposureTime;
    }

    public void setRollingShutterSkew(long rollingShutterSkew) {
        mRollingShutterSkew = rollingShutterSkew;
    }

    public long getRollingShutterSkew() {
        return mRollingShutterSkew;
    }

    public void setSensorTimeStamp(long sensorTimeStamp) {
        mSensorTimeStamp = sensorTimeStamp;
    }

    public long getSensorTimeStamp() {
        return mSensorTimeStamp;
    }
}
