/*
 * Packs a three-plane image into one array of width*height*3/2 bytes: all Y rows, then the U
 * quarter-size plane, then the V quarter-size plane. Where a plane's row stride exceeds the row
 * width, each row is copied separately so the padding bytes are skipped. Otherwise, the whole
 * plane is copied in one call. The plane buffers are cleared at the end.
 */
package com.galvetec.utils.image;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * YUV_420_888, planar -> ByteArray converter.<br>
 * <br>
 */
public class Yuv420PlanarReader implements IImage2BytesConverter {
    @Override
    public byte[] image2bytes(Image srcImage) {
        byte[] bytes;
        final int WIDTH = srcImage.getWidth(),
                HEIGHT = srcImage.getHeight();

        ByteBuffer yPlane = srcImage.getPlanes()[0].getBuffer(),
                uPlane = srcImage.getPlanes()[1].getBuffer(),
                vPlane = srcImage.getPlanes()[2].getBuffer();

        int yRowStride = srcImage.getPlanes()[0].getRowStride(),
                uRowStride = srcImage.getPlanes()[1].getRowStride(),
                vRowStride = srcImage.getPlanes()[2].getRowStride();

        int bytesIndex = 0;
        // For 640x480: 307200 Y bytes + 76800 U + 76800 V = 460800.
        bytes = new byte[WIDTH * HEIGHT * 3 / 2];

        // Padded rows, e.g. width 640 with stride 704: row y is read from y*704 and written to
        // y*640.
        if (WIDTH < yRowStride) {
            for (int y = 0; y < HEIGHT; y++) {
                yPlane.position(y * yRowStride);
                yPlane.get(bytes, y * WIDTH, WIDTH);
            }
        } else {
            yPlane.get(bytes, 0, yPlane.remaining());
        }
        bytesIndex += WIDTH * HEIGHT;

        // Chroma rows are half the width, so padding exists when the stride exceeds width/2.
        if (WIDTH / 2 < uRowStride) {
            for (int y = 0; y < HEIGHT / 2; y++) {
                uPlane.position(y * uRowStride);
                uPlane.get(bytes, bytesIndex, WIDTH / 2);
                bytesIndex += WIDTH / 2;
            }
        } else {
            uPlane.get(bytes, bytesIndex, uPlane.remaining());
            // Advances by the full quarter-plane size, whatever was copied, so V always starts at
            // width*height*5/4.
            bytesIndex += WIDTH / 2 * (HEIGHT / 2);
        }

        if (WIDTH / 2 < vRowStride) {
            for (int y = 0; y < HEIGHT / 2; y++) {
                vPlane.position(y * vRowStride);
                vPlane.get(bytes, bytesIndex, WIDTH / 2);
                bytesIndex += WIDTH / 2;
            }
        } else {
            vPlane.get(bytes, bytesIndex, vPlane.remaining());
        }

        // clear() resets position to 0 and limit to capacity, so later readers of these buffers
        // start from the beginning.
        yPlane.clear();
        uPlane.clear();
        vPlane.clear();

        return bytes;
    }
}
