package com.taltato.common;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Pixel data held in one of three forms: a byte array, plane ByteBuffers with row strides, or an
 * Image or ImageReference that close() releases. Only the fields a constructor fills are non-null.
 */
public class ImageBuffer {
    private static final String TAG = "ImageBuffer";
    /**
     * width
     */
    private int width;

    /**
     * height
     */
    private int height;

    /**
     * format
     */
    private int format;

    /**
     * the ByteBuffer of every plane
     */
    private ByteBuffer[] mByteBuffers;

    private byte[] mBytes;

    /**
     * rowStride of every plane
     */
    private int[] rowStride;

    /**
     * timestamp
     */
    private long timestamp;

    /**
     * rotation apply to preview/capture image
     */
    private int rotation;

    /**
     * mirror image
     */
    private boolean mirror;

    private boolean skip = false;

    private float scale = 1.0f;

    private boolean colorSpaceP3;

    private Image image = null;

    private ImageReaderReference.ImageReference imageRef;

    /**
     * construct an empty imageBuffer
     *
     * @param format - format
     * @param width  width
     * @param height height
     */
    public ImageBuffer(int format, int width, int height) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    /**
     * construct, used for return blank imageBuffer with colorSpace
     *
     * @param format       - format
     * @param width        - width
     * @param height       - height
     * @param colorSpaceP3 - colorSpace
     */
    public ImageBuffer(int format, int width, int height, boolean colorSpaceP3) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.colorSpaceP3 = colorSpaceP3;
    }

    /**
     * construct from raw bytes
     *
     * @param format    - format
     * @param width     - width
     * @param height    - height
     * @param bytes     - the bytes of every plane
     * @param timestamp - timestamp
     */
    public ImageBuffer(int format, int width, int height, byte[] bytes, long timestamp) {
        // Row strides stay null here, so readers of getRowStride must handle null.
        this.width = width;
        this.height = height;
        this.format = format;
        this.mBytes = bytes;
        this.timestamp = timestamp;
    }

    /**
     * construct from raw bytes with row strides
     *
     * @param format    - format
     * @param width     - width
     * @param height    - height
     * @param bytes     - the bytes of every plane
     * @param rowStride - rowStride of every plane
     * @param timestamp - timestamp
     */
    public ImageBuffer(int format, int width, int height, byte[] bytes, int[] rowStride, long timestamp) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.mBytes = bytes;
        this.rowStride = rowStride;
        this.timestamp = timestamp;
    }

    /**
     * construct from plane buffers
     *
     * @param format       - format
     * @param width        - width
     * @param height       - height
     * @param mByteBuffers - the ByteBuffer of every plane
     * @param rowStride    - rowStride of every plane
     * @param timestamp    - timestamp
     */
    public ImageBuffer(int format, int width, int height, ByteBuffer[] mByteBuffers, int[] rowStride, long timestamp) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.mByteBuffers = mByteBuffers;
        this.rowStride = rowStride;
        this.timestamp = timestamp;
    }

    /**
     * when deferred, plane data is not read until retrieve() is called
     */
    public ImageBuffer(Image image, boolean defered) {
        width = image.getWidth();
        height = image.getHeight();
        this.image = image;
        timestamp = image.getTimestamp();
        format = image.getFormat();
        // Only this constructor sets skip. While it is true, getByteBuffers and getRowStride
        // return null until retrieve() runs.
        skip = defered;

        if (skip) return;

        Image.Plane[] planes = image.getPlanes();
        int numplanes = planes.length;
        rowStride = new int[numplanes];
        mByteBuffers = new ByteBuffer[numplanes];
        for (int i = 0; i < numplanes; ++i) {
            Image.Plane plane = planes[i];
            rowStride[i] = plane.getRowStride();
            mByteBuffers[i] = plane.getBuffer();
        }
    }

    public ImageBuffer(Image image) {
        this(image, false);
    }

    /**
     * Takes over one existing reference of imageRef without adding one. close() gives it back
     * through decrement().
     */
    public ImageBuffer(ImageReaderReference.ImageReference imageRef) {
        width = imageRef.getWidth();
        height = imageRef.getHeight();
        this.imageRef = imageRef;
        timestamp = imageRef.getTimestamp();
        format = imageRef.getFormat();

        Image.Plane[] planes = imageRef.getPlanes();
        int numplanes = planes.length;
        rowStride = new int[numplanes];
        mByteBuffers = new ByteBuffer[numplanes];
        for (int i = 0; i < numplanes; ++i) {
            Image.Plane plane = planes[i];
            rowStride[i] = plane.getRowStride();
            mByteBuffers[i] = plane.getBuffer();
        }
    }

    /**
     * Does nothing unless the buffer was built deferred from an Image and close() has not run yet.
     * Each call reads the planes again and replaces both arrays.
     */
    public void retrieve() {
        if (!skip) return;

        if (image == null) return;

        Image.Plane[] planes = image.getPlanes();
        int numplanes = planes.length;
        rowStride = new int[numplanes];
        mByteBuffers = new ByteBuffer[numplanes];
        for (int i = 0; i < numplanes; ++i) {
            Image.Plane plane = planes[i];
            rowStride[i] = plane.getRowStride();
            mByteBuffers[i] = plane.getBuffer();
        }
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public ByteBuffer[] getByteBuffers() {
        return mByteBuffers;
    }

    public void setByteBuffers(ByteBuffer[] byteBuffers) {
        this.mByteBuffers = byteBuffers;
    }

    public int[] getRowStride() {
        return rowStride;
    }

    public void setRowStride(int[] rowStride) {
        this.rowStride = rowStride;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    public void setBytes(byte[] bytes) {
        this.mBytes = bytes;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Each source is released once and then cleared, so a second call does nothing. Plane
     * ByteBuffers taken from the image should not be read afterwards.
     */
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
        if (imageRef != null) {
            imageRef.decrement();
            imageRef = null;
        }
    }

    /**
     * Returns null after close(), or when the buffer was built without an Image.
     */
    public Image getImage() {
        return image != null ? image : null;
    }

    public ImageReaderReference.ImageReference getImageRef() {
        return imageRef != null ? imageRef : null;
    }

    /**
     * Set only by the four-argument constructor, with no setter; every other form reports false.
     */
    public boolean isColorSpaceP3() {
        return colorSpaceP3;
    }
}
