/*
 * Same packing as the U-first semi-planar reader with the plane roles swapped. After width*height
 * Y bytes, the chroma block is read row by row from plane 2, and the final byte comes from plane
 * 1. Chroma rows copy width bytes, except the last, which copies width-1. Y row padding is skipped
 * when the stride exceeds the width. All buffers are cleared at the end.
 */
package com.galvetec.utils.image;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Y extra non zero, V extra zero -> ByteArray converter.<br>
 * <br>
 */
public class Yvu420SemiPlanarReader implements IImage2BytesConverter {
    private static final int PIXEL_STRIDE = 2;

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

        bytes = new byte[WIDTH * HEIGHT * 3 / 2];

        if (WIDTH < yRowStride) {
            for (int y = 0; y < HEIGHT; y++) {
                yPlane.position(y * yRowStride);
                yPlane.get(bytes, y * WIDTH, WIDTH);
            }
        } else {
            yPlane.get(bytes, 0, WIDTH * HEIGHT);
        }
        bytesIndex += WIDTH * HEIGHT;

        int length;
        // Padding is judged by plane 2's stride here, because that plane supplies the chroma
        // block.
        if (WIDTH < vRowStride) {
            int y = 0;
            // Stops one row early; the last row is copied separately with width-1 bytes.
            for (; y < HEIGHT / 2 - 1; y++) {
                vPlane.position(y * vRowStride);
                vPlane.get(bytes, bytesIndex, WIDTH);
                bytesIndex += WIDTH;
            }
            vPlane.position(y * vRowStride);
            vPlane.get(bytes, bytesIndex, WIDTH - 1);
            length = WIDTH - 1;
        } else {
            // Unpadded case copies all remaining bytes of plane 2.
            length = vPlane.remaining();
            vPlane.get(bytes, bytesIndex, length);
        }
        bytesIndex += length;
        // Last chroma byte is taken from the other plane
        uPlane.position(uPlane.remaining() - 1);
        uPlane.get(bytes, bytesIndex, 1);

        yPlane.clear();
        uPlane.clear();
        vPlane.clear();

        return bytes;
    }
}
