/*
 * Copies a three-plane YUV 4:2:0 Image into one byte array and drops any row padding. The array
 * holds the full Y plane, followed by U and V samples interleaved in pairs with U first. Its
 * length is width*height*3/2, so 640x480 gives 307200 Y bytes plus 153600 chroma bytes, 460800 in
 * all.
 */
package com.galvetec.util;

import android.media.Image;

import com.galvetec.utils.image.IImage2BytesConverter;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ConvertFromYuv420Planar implements IImage2BytesConverter {
    @Override
    public byte[] image2bytes(Image in) {
        int width = in.getWidth();
        int height = in.getHeight();

        ByteBuffer yBuffer = in.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = in.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = in.getPlanes()[2].getBuffer();

        int ystride = in.getPlanes()[0].getRowStride();
        int ustride = in.getPlanes()[1].getRowStride();
        int vstride = in.getPlanes()[2].getRowStride();

        int ripLength = yBuffer.remaining();

        byte[] out = new byte[width * height * 3 / 2];

        int pos = 0;
        // A row stride wider than the width means padded rows, so each row is copied from its own
        // start; otherwise the plane is copied in one read.
        if (width < ystride) {
            for (int i = 0; i < height; i++) {
                int yOffset = i * ystride;
                ((Buffer) yBuffer).position(yOffset);
                yBuffer.get(out, i * width, width);
            }
            pos += width * height;
        }
        else {
            yBuffer.get(out, 0, ripLength);
            pos += width * height;
        }

        // interleave U and V after the Y plane
        int ustride2 = width / 2;
        int vstride2 = width / 2;
        for (int i = 0; i < height / 2; i++) {
            // Chroma rows are only repositioned when padded past width/2; unpadded planes are
            // simply read on in sequence.
            if (ustride2 < ustride) {
                int uOffset = i * ustride;
                ((Buffer) uBuffer).position(uOffset);
            }
            if (vstride2 < vstride) {
                int vOffset = i * vstride;
                ((Buffer) vBuffer).position(vOffset);
            }
            // Single-byte reads fit planes whose pixel stride is 1.
            for (int j = 0; j < width / 2; j++) {
                out[pos]   = uBuffer.get();
                out[pos+1] = vBuffer.get();
                pos += 2;
            }
        }

        ((Buffer) yBuffer).clear();
        ((Buffer) uBuffer).clear();
        ((Buffer) vBuffer).clear();

        // The buffers were cleared just before, resetting position and limit so later readers of
        // the planes start at zero.
        return out;
    }

}
