/*
 * Declares four consecutive int constants, one for each Bayer order listed below, visible only
 * inside this package.
 */
package com.taltato.camera.modeLegacyV2;

/**
 * RAW10格式的拜耳排列:
 * RGGB:红绿绿蓝
 * GRBG:绿红蓝绿
 * GBRG:绿蓝红绿
 * BGGR:蓝绿绿红
 */
interface RawFormat {
    int ASVL_PAF_RAW10_RGGB_16B = 3337;
    int ASVL_PAF_RAW10_GRBG_16B = 3338;
    int ASVL_PAF_RAW10_GBRG_16B = 3339;
    int ASVL_PAF_RAW10_BGGR_16B = 3340;
}
