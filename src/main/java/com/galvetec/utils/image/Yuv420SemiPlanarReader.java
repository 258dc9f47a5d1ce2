/*
 * Packs an image into width*height*3/2 bytes: the Y rows, then a chroma block read row by row from
 * plane 1, completed by the final byte of plane 2. Each chroma row copies width bytes from plane
 * 1, and the last row copies width-1. The single byte from plane 2 then fills the last slot. Y row
 * padding is skipped as in the planar reader. All plane buffers are cleared before returning.
 */
package com.galvetec.utils.image;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Y extra non zero, V extra non zero -> ByteArray converter.<br>
 * <br>
 */
public class Yuv420SemiPlanarReader implements IImage2BytesConverter {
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
        // Padded case for 640x480: 239 rows of 640 bytes = 152960, then 639 from the last row,
        // plus 1 byte from plane 2, gives 153600 = 640*480/2.
        if (WIDTH < uRowStride) {
            int y = 0;
            for (; y < HEIGHT / 2 - 1; y++) {
                uPlane.position(y * uRowStride);
                uPlane.get(bytes, bytesIndex, WIDTH);
                bytesIndex += WIDTH;
            }
            uPlane.position(y * uRowStride);
            uPlane.get(bytes, bytesIndex, WIDTH - 1);
            length = WIDTH - 1;
        } else {
            // Unpadded case copies everything left in plane 1 as the chroma block.
            length = uPlane.remaining();
            uPlane.get(bytes, bytesIndex, length);
        }
        bytesIndex += length;
        // Last chroma byte is taken from the other plane
        vPlane.position(vPlane.remaining() - 1);
        vPlane.get(bytes, bytesIndex, 1);

        yPlane.clear();
        uPlane.clear();
        vPlane.clear();

        return bytes;
    }

}
