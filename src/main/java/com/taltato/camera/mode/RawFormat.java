/*
 * Maps a camera id to a RAW10 16-bit raw pixel-format code. It first picks that sensor's Bayer
 * pattern string from ProductConfig (front, ultra-wide or first back camera) and then turns the
 * string into one of four format constants. A second lookup returns the Morpho-prefixed
 * ProductConfig value for the same three sensors directly, without string matching. Unknown camera
 * ids or patterns throw RuntimeException.
 */
package com.taltato.camera.mode;

import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

public class RawFormat {
    private static final String TAG = "RawFormatUtil";

    /**
     * One code per Bayer colour order, returned unchanged by the pattern lookup.
     */
    public static final int ASVL_PAF_RAW10_RGGB_16B = 0xd09;
    public static final int ASVL_PAF_RAW10_GBRG_16B = 0xd0b;
    public static final int ASVL_PAF_RAW10_GRBG_16B = 0xd0a;
    public static final int ASVL_PAF_RAW10_BGGR_16B = 0xd0c;

    public static int getRawFormatByCameraId(int cameraId) {
        String pattern;
        // The checks run in this order, so an id that matches several predicates resolves to the
        // earliest branch.
        if (Utils.isFrontCamera(cameraId)) {
            pattern = ProductConfig.sSensorBayerPatternFront;
        } else if (Utils.isWideAngleCam(cameraId)) {
            pattern = ProductConfig.sSensorBayerPatternUw;
        } else if (Utils.isFirstBackCamera(cameraId)) {
            pattern = ProductConfig.sSensorBayerPatternRear;
        } else {
            throw new RuntimeException("unsupported camera id =" + cameraId);
        }
        return getRawFormatByBayerPattern(pattern);
    }

    public static int getRawFormatByBayerPattern(String pattern) {
        int rawFormat;
        // Matching is exact and case-sensitive, and the literal is the receiver, so a null pattern
        // or "rggb" reaches the exception rather than throwing NullPointerException.
        if ("RGGB".equals(pattern)) {
            rawFormat = ASVL_PAF_RAW10_RGGB_16B;
        } else if ("GBRG".equals(pattern)) {
            rawFormat = ASVL_PAF_RAW10_GBRG_16B;
        } else if ("BGGR".equals(pattern)) {
            rawFormat = ASVL_PAF_RAW10_BGGR_16B;
        } else if ("GRBG".equals(pattern)) {
            rawFormat = ASVL_PAF_RAW10_GRBG_16B;
        } else {
            throw new RuntimeException("unsupported pattern=" + pattern);
        }
        LogUtil.d(TAG, "bayerPatternToRawFormat format: " + Integer.toHexString(rawFormat));
        return rawFormat;
    }

    public static int getMorphoRawFormatByCameraId(int cameraId) {
        if (Utils.isFrontCamera(cameraId)) {
            return ProductConfig.sMorphoSensorBayerPatternFront;
        } else if (Utils.isWideAngleCam(cameraId)) {
            return ProductConfig.sMorphoSensorBayerPatternUw;
        } else if (Utils.isFirstBackCamera(cameraId)) {
            return ProductConfig.sMorphoSensorBayerPatternRear;
        } else {
            throw new RuntimeException("unsupported camera id =" + cameraId);
        }
    }
}
