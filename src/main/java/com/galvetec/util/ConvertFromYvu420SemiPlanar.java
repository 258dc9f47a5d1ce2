/*
 * Copies a semi-planar image with V first into a width*height*3/2 byte array in an NV21-style
 * layout. The array holds the Y plane without row padding, then the interleaved V and U rows read
 * from the V plane buffer, then a single closing byte from the U plane.
 */
package com.galvetec.util;

import android.media.Image;

import com.galvetec.utils.image.IImage2BytesConverter;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ConvertFromYvu420SemiPlanar implements IImage2BytesConverter {

    private static final int PIXEL_STRIDE = 2;

    @Override
    public byte[] image2bytes(Image in) {
        int width = in.getWidth();
        int height = in.getHeight();

        ByteBuffer yBuffer = in.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = in.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = in.getPlanes()[2].getBuffer();

        int ystride = in.getPlanes()[0].getRowStride();
        int vstride = in.getPlanes()[2].getRowStride();

        byte[] out = new byte[width * height * 3 / 2];

        int offset = 0;
        // When ystride exceeds width, each row is copied from line*ystride to skip padding;
        // otherwise width*height bytes are read at once.
        if (width < ystride) {
            for (int line = 0; line < height; line++) {

                int position = line * ystride;
                ((Buffer) yBuffer).position(position);
                yBuffer.get(out, line * width, width);
            }
            offset += width * height;
        }
        else {
            int readlen = width * height;
            yBuffer.get(out, 0, readlen);
            offset += readlen;
        }

        int readlen = 0;
        // Padding is judged from the V plane's row stride because chroma comes from that buffer.
        // Rows before the last copy width bytes and the last copies width-1, so 640x480 yields
        // 239*640 + 639 = 153599 bytes before the closing U byte.
        if (width < vstride) {
            for (int line = 0; line < height / 2 - 1; line++) {
                int position = line * vstride;
                ((Buffer) vBuffer).position(position);
                vBuffer.get(out, offset, width);
                offset += width;
            }
            ((Buffer) vBuffer).position((height / 2 - 1) * vstride);
            readlen = width - 1;
            vBuffer.get(out, offset, readlen);
        }
        else {
            readlen = vBuffer.remaining();
            vBuffer.get(out, offset, readlen);
        }

        offset += readlen;

        // the interleaved V plane lacks the final U byte; take it from the U plane
        ((Buffer) uBuffer).position(uBuffer.remaining() - 1);
        // The U plane's last byte completes the final V/U pair.
        uBuffer.get(out, offset, 1);

        ((Buffer) yBuffer).clear();
        ((Buffer) uBuffer).clear();
        ((Buffer) vBuffer).clear();

        return out;
    }

}
