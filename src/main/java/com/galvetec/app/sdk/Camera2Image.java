/*
 * Hands a camera frame straight to the matching CaptureImage constructor, given either as an
 * android.media.Image or as Y, U and V plane buffers with their row and pixel strides. The format,
 * width and height getters return inherited fields without any computing.
 */
package com.galvetec.app.sdk;

import android.media.Image;

import java.nio.ByteBuffer;

public class Camera2Image extends CaptureImage {
    public Camera2Image(Image image) {
        super(image);
    }

    public Camera2Image(ByteBuffer y_plane, ByteBuffer u_plane, ByteBuffer v_plane, int y_row_stride, int u_row_stride, int v_row_stride, int y_pixel_stride, int u_pixel_stride, int v_pixel_stride) {
        super(y_plane, u_plane, v_plane, y_row_stride, u_row_stride, v_row_stride, y_pixel_stride, u_pixel_stride, v_pixel_stride);
    }

    @Override
    public String getImageFormat() {
        return this.mImageFormat;
    }

    @Override
    public int getWidth() {
        return this.mWidth;
    }

    @Override
    public int getHeight() {
        return this.mHeight;
    }
}
