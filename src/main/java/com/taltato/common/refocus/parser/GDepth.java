/*
 * Turns a depth capture result into XMP metadata and embeds it in a JPEG. builderGdepthXmpMete
 * encodes the depth bytes as a grey PNG and puts it, with the original JPEG, base64 into an
 * extended packet. It puts the depth format, range, focus point and blur level into a standard
 * packet that references the extended one by an MD5 hex digest. makeDepthPhoto then serializes
 * both packets and hands them, with the digest of the serialized extended packet, to
 * XmpUtil.insertXmp; failures give an empty array or null instead of an exception.
 */
package com.taltato.common.refocus.parser;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Base64;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.taltato.common.google.android.apps.photos.api.generate.XmpUtil;
import com.taltato.common.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Writes a depth photo: the bokeh JPEG carries, in XMP, the depth map (GDepth) with its range and
 * the unblurred original (GImage), so a gallery can refocus it. The standard XMP names the
 * extended XMP, which holds the two images, by the MD5 of its serialization.
 */
public final class GDepth {
    private static final String TAG = "GDepth";
    public static final String NS_GDEPTH = "http://ns.google.com/photos/1.0/depthmap/";
    public static final String NS_GIMAGE = "http://ns.google.com/photos/1.0/image/";
    public static final String NS_GFOCUS = "http://ns.google.com/photos/1.0/focus/";
    public static final String NS_XMP_NOTE = "http://ns.adobe.com/xmp/note/";
    private static final String FORMAT_RANGE_INVERSE = "RangeInverse";
    private static final String FORMAT_RANGE_LINEAR = "RangeLinear";
    private static final int FORMAT_LINEAR = 1;

    private GDepth() {
    }

    /**
     * Returns {standard, extended} XMP for the result, with the depth map turned by rotation
     * degrees; an empty array when the result has no usable depth map.
     */
    public static XMPMeta[] builderGdepthXmpMete(Result result, int rotation) {
        RefocusInfo info = result.getRefocusInfo();
        byte[] depth = result.getDepthMapData();
        // Either piece missing means no depth map can be written; the empty array then makes
        // makeDepthPhoto return null.
        if (info == null || depth == null) {
            LogUtil.w(TAG, "builderGdepthXmpMete: no depth data");
            return new XMPMeta[0];
        }
        byte[] depthPng = encodeDepthMap(depth, info.getDepthWidth(), info.getDepthHeight(),
                info.getDepthPitch0(), rotation);
        if (depthPng == null) {
            return new XMPMeta[0];
        }
        try {
            // Prefixes are registered before any property is set in these namespaces, so the
            // packets are written with the GDepth, GImage, GFocus and xmpNote prefixes.
            XMPMetaFactory.getSchemaRegistry().registerNamespace(NS_GDEPTH, "GDepth");
            XMPMetaFactory.getSchemaRegistry().registerNamespace(NS_GIMAGE, "GImage");
            XMPMetaFactory.getSchemaRegistry().registerNamespace(NS_GFOCUS, "GFocus");
            XMPMetaFactory.getSchemaRegistry().registerNamespace(NS_XMP_NOTE, "xmpNote");

            XMPMeta extended = XMPMetaFactory.create();
            // NO_WRAP keeps the base64 text free of line breaks inside the XMP value.
            extended.setProperty(NS_GDEPTH, "Data", Base64.encodeToString(depthPng, Base64.NO_WRAP));
            byte[] origin = result.getOriginJpg();
            if (origin != null) {
                extended.setProperty(NS_GIMAGE, "Data", Base64.encodeToString(origin, Base64.NO_WRAP));
            }

            XMPMeta standard = XMPMetaFactory.create();
            standard.setProperty(NS_GDEPTH, "Format",
                    info.getFormat() == FORMAT_LINEAR ? FORMAT_RANGE_LINEAR : FORMAT_RANGE_INVERSE);
            standard.setPropertyDouble(NS_GDEPTH, "Near", info.getNear());
            standard.setPropertyDouble(NS_GDEPTH, "Far", info.getFar());
            standard.setProperty(NS_GDEPTH, "Mime", "image/png");
            if (origin != null) {
                standard.setProperty(NS_GIMAGE, "Mime", "image/jpeg");
            }
            // The focus point is written as a fraction of the JPEG size, e.g. x 540 in a 1080-wide
            // JPEG gives 0.5; it is left out when either size is not positive, which would divide
            // by zero.
            if (result.getJpegWidth() > 0 && result.getJpegHeight() > 0) {
                standard.setPropertyDouble(NS_GFOCUS, "FocalPointX",
                        (double) info.getX() / result.getJpegWidth());
                standard.setPropertyDouble(NS_GFOCUS, "FocalPointY",
                        (double) info.getY() / result.getJpegHeight());
            }
            standard.setPropertyInteger(NS_GFOCUS, "BlurAtInfinity", info.getLevel());
            // makeDepthPhoto hashes its own serialization of the same packet for insertXmp, so the
            // two digests agree only when XmpUtil.serialize gives the same bytes each time.
            standard.setProperty(NS_XMP_NOTE, "HasExtendedXMP", guidOf(XmpUtil.serialize(extended)));
            return new XMPMeta[] {standard, extended};
        } catch (XMPException | NoSuchAlgorithmException e) {
            LogUtil.e(TAG, "builderGdepthXmpMete failed", e);
            return new XMPMeta[0];
        }
    }

    /** The bokeh JPEG (or the original when there is none) with the depth XMP; null on failure. */
    public static byte[] makeDepthPhoto(Result result, XMPMeta[] metas) {
        // Falls back to the original JPEG when there is no bokeh JPEG; if both are null the
        // overload returns null.
        return makeDepthPhoto(result.getBokehJpg() != null ? result.getBokehJpg() : result.getOriginJpg(), metas);
    }

    /** The given JPEG with the depth XMP (the callers that build the bokeh JPEG themselves). */
    public static byte[] makeDepthPhoto(byte[] jpeg, XMPMeta[] metas) {
        if (jpeg == null || metas == null || metas.length < 1) {
            return null;
        }
        try {
            byte[] standard = XmpUtil.serialize(metas[0]);
            // With a single packet, only the standard XMP is inserted, with no extended packet and
            // no digest.
            byte[] extended = metas.length > 1 ? XmpUtil.serialize(metas[1]) : null;
            return XmpUtil.insertXmp(jpeg, standard, extended, extended == null ? null : guidOf(extended));
        } catch (XMPException | NoSuchAlgorithmException e) {
            LogUtil.e(TAG, "makeDepthPhoto failed", e);
            return null;
        }
    }

    private static String guidOf(byte[] data) throws NoSuchAlgorithmException {
        // MD5 yields 16 bytes, formatted as 32 uppercase hex digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
        StringBuilder sb = new StringBuilder(32);
        for (byte b : md5) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** The 8-bit depth rows (pitch bytes apart) as a grey PNG; null if the data is too short. */
    private static byte[] encodeDepthMap(byte[] depth, int width, int height, int pitch, int rotation) {
        // A pitch below the width is raised to the width, treating the rows as packed.
        if (pitch < width) {
            pitch = width;
        }
        // The last row needs only width bytes, not a full pitch; e.g. width 4, height 3, pitch 6
        // needs 6*2+4 = 16 bytes.
        if (width <= 0 || height <= 0 || depth.length < pitch * (height - 1) + width) {
            LogUtil.w(TAG, "depth map " + width + "x" + height + " pitch " + pitch
                    + " does not match " + depth.length + " bytes");
            return null;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int v = depth[y * pitch + x] & 0xff;
                // Each depth byte becomes an opaque grey pixel with the byte in red, green and
                // blue, e.g. 0x80 gives 0xFF808080.
                pixels[y * width + x] = 0xff000000 | (v << 16) | (v << 8) | v;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        // Multiples of 360, including 0 and -360, skip the rotation; 90 or 270 swaps the PNG's
        // width and height.
        if (rotation % 360 != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The bitmap is recycled once compressed, since only the PNG bytes are returned.
        bitmap.recycle();
        return out.toByteArray();
    }
}
