/*
 * Builds a depth block in the layout RefocusUtils parses and turns it into a Result. It then
 * attaches an original JPEG and a bokeh JPEG and asks GDepth for XMP metadata and the final photo.
 * The photo is read back in two ways: the standard XMP through XmpUtil, and the extended XMP by
 * joining the extension segments by hand. A depth map shorter than W by H bytes still parses but
 * produces no XMP.
 */
package com.taltato.common.refocus.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.taltato.common.google.android.apps.photos.api.generate.XmpUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A portrait capture's depth block is read by RefocusUtils and written into the bokeh photo as
 * depth XMP, which a gallery reads back with the original image.
 */
@RunWith(RobolectricTestRunner.class)
public class GDepthTest {
    /**
     * The map is checked at one byte per pixel, W * H = 48 bytes, and the same W and H are written
     * into the trailer.
     */
    private static final int W = 8;
    private static final int H = 6;

    /** The depth block as the HAL hands it over: the 15-int trailer, the depth map, extra info. */
    private static byte[] depthBlock(int depthBytes) {
        // The block holds 60 bytes for fifteen little-endian ints, then the map, then four extra
        // bytes. For W * H that is 60 + 48 + 4 = 112.
        ByteBuffer b = ByteBuffer.allocate(60 + depthBytes + 4).order(ByteOrder.LITTLE_ENDIAN);
        int[] info = {0, 0, depthBytes, 4, W, H, W, 4, 3, 7, 1, 20, 300, 0, 0};
        for (int v : info) {
            b.putInt(v);
        }
        for (int i = 0; i < depthBytes; i++) {
            // Bytes step by 5 so the map is not uniform. For 48 bytes the largest value is 47 * 5
            // = 235, so no value wraps.
            b.put((byte) (i * 5));
        }
        b.put(new byte[] {1, 2, 3, 4});
        return b.array();
    }

    /** A JPEG stream: SOI, a JFIF APP0, a scan, EOI. */
    private static byte[] jpeg(String payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xff);
        out.write(0xd8);
        byte[] app0 = {(byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0};
        out.write(app0, 0, app0.length);
        out.write(0xff);
        out.write(0xda);
        out.write(0);
        // The scan segment's length field is 2, which counts only the field itself, and the
        // payload follows as scan data up to EOI.
        out.write(2);
        byte[] data = payload.getBytes(StandardCharsets.US_ASCII);
        out.write(data, 0, data.length);
        out.write(0xff);
        out.write(0xd9);
        return out.toByteArray();
    }

    /** The extended XMP of a photo, joined from its extension segments. */
    private static byte[] extendedXmp(byte[] photo) {
        byte[] header = XmpUtil.XMP_EXTENSION_HEADER;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Starts past the two SOI bytes. Each step reads a marker at pos and its big-endian length
        // at pos + 2, and the loop stops at the start-of-scan marker so scan data is never read as
        // segments.
        int pos = 2;
        while (pos + 4 <= photo.length && (photo[pos + 1] & 0xff) != 0xda) {
            int length = ((photo[pos + 2] & 0xff) << 8) | (photo[pos + 3] & 0xff);
            if (Arrays.equals(Arrays.copyOfRange(photo, pos + 4, pos + 4 + header.length), header)) {
                // The data starts after the header, a 32-byte GUID and two 4-byte fields. Because
                // the length counts from pos + 2, the segment ends at pos + 2 + length.
                int start = pos + 4 + header.length + 32 + 8;
                out.write(photo, start, pos + 2 + length - start);
            }
            pos += length + 2;
        }
        return out.toByteArray();
    }

    @Test
    public void depthPhotoCarriesRangeDepthMapAndOriginal() throws Exception {
        Result result = RefocusUtils.parseDepthResult(depthBlock(W * H));
        assertNotNull(result);
        assertEquals(W * H, result.getDepthMapData().length);
        byte[] origin = jpeg("original");
        result.setOriginJpg(origin);
        result.setBokehJpg(jpeg("blurred"));

        XMPMeta[] metas = GDepth.builderGdepthXmpMete(result, 0);
        assertEquals(2, metas.length);
        byte[] photo = GDepth.makeDepthPhoto(result, metas);

        XMPMeta standard = XmpUtil.extractXMPMeta(photo);
        assertNotNull(standard);
        assertEquals("RangeLinear", standard.getPropertyString(GDepth.NS_GDEPTH, "Format"));
        assertEquals(20.0, standard.getPropertyDouble(GDepth.NS_GDEPTH, "Near"), 0.0);
        assertEquals(300.0, standard.getPropertyDouble(GDepth.NS_GDEPTH, "Far"), 0.0);
        assertEquals("image/png", standard.getPropertyString(GDepth.NS_GDEPTH, "Mime"));

        XMPMeta extended = XMPMetaFactory.parseFromBuffer(extendedXmp(photo));
        assertTrue(extended.getPropertyString(GDepth.NS_GDEPTH, "Data").length() > 0);
        assertArrayEquals(origin, Base64.decode(
                extended.getPropertyString(GDepth.NS_GIMAGE, "Data"), Base64.DEFAULT));
        // The photo itself is still the blurred JPEG, scan and all.
        String tail = new String(photo, photo.length - 9, 9, StandardCharsets.US_ASCII);
        // The last nine bytes are the seven ASCII bytes of "blurred" followed by the two EOI
        // bytes.
        assertTrue(tail.startsWith("blurred"));
    }

    @Test
    public void shortDepthMapGivesNoDepthXmp() throws Exception {
        // The map here is W * H - 10 = 38 bytes, ten short of the 48 that W and H call for.
        Result result = RefocusUtils.parseDepthResult(depthBlock(W * H - 10));
        assertNotNull(result);
        assertEquals(0, GDepth.builderGdepthXmpMete(result, 0).length);
    }
}
