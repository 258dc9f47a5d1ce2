/*
 * Turns a YUV 4:2:0 Image, whose U plane buffer carries interleaved chroma, into a
 * width*height*3/2 byte array. The array holds the unpadded Y rows, then the interleaved U/V rows,
 * then one last byte from the V plane.
 */
package com.galvetec.util;

import android.media.Image;

import com.galvetec.utils.image.IImage2BytesConverter;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class EffectConvertFromYuv420SemiPlanar implements IImage2BytesConverter {

    private static final int PIXEL_STRIDE = 2;

    @Override
    public byte[] image2bytes(Image in) {
        int width = in.getWidth();
        int height = in.getHeight();

        ByteBuffer yBuffer = in.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = in.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = in.getPlanes()[2].getBuffer();

        int yrowStride = in.getPlanes()[0].getRowStride();
        int uvrowStride = in.getPlanes()[1].getRowStride();

        byte[] out = new byte[width * height * 3 / 2];

        int offset = 0;
        // Padded Y rows are gathered row by row; without padding the plane is taken in one
        // width*height read.
        if (width < yrowStride) {
            for (int line = 0; line < height; line++) {
                int position = line * yrowStride;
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
        if (width < uvrowStride) {
            // Rows 0 to height/2-2 are copied at full width; the final row stops at width-1 bytes
            // since the interleaved buffer ends before its last V sample. For 1920x1080 that is
            // 539 rows of 1920 plus 1919 bytes, 1036799 in all.
            for (int line = 0; line < height / 2 - 1; line++) {
                int position = line * uvrowStride;
                ((Buffer) uBuffer).position(position);
                uBuffer.get(out, offset, width);
                offset += width;
            }
            readlen = width - 1;
            ((Buffer) uBuffer).position((height / 2 - 1) * uvrowStride);
            uBuffer.get(out, offset, readlen);
        }
        else {
            // Without padding, the rest of the U plane buffer is copied as it stands.
            readlen = uBuffer.remaining();
            uBuffer.get(out, offset, readlen);
        }

        offset += readlen;

        // the interleaved U plane lacks the final V byte; take it from the V plane
        ((Buffer) vBuffer).position(vBuffer.remaining() - 1);
        // Reads the V plane's last byte, at index remaining()-1 while vBuffer is still unread,
        // into the slot after the copied chroma.
        vBuffer.get(out, offset, 1);

        ((Buffer) yBuffer).clear();
        ((Buffer) uBuffer).clear();
        ((Buffer) vBuffer).clear();

        return out;
    }
}
