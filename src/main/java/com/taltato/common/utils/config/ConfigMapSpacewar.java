/*
 * Registers another device's feature values in the same FeatureConfigParser.sConfigMap from a
 * static initializer. It shares keys with ConfigMapPong, such as the crop ratio, max zoom and HDR
 * bit mask, but sets different values for them.
 */
package com.taltato.common.utils.config;

import com.taltato.common.utils.FeatureConfigParser;

public class ConfigMapSpacewar {
    /**
     * Used only for the front default crop ratio key.
     */
    private static final String FRONT_LENS_FLARE_CALIBRATION = "0.11628";

    static {
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_FRONT_DEFAULT_CROP_RATIO",FRONT_LENS_FLARE_CALIBRATION);
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_ISO100_GAI_FACTOR_MAIN", "1");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_PRESHOT2SEE", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_MAX_ZOOM","20");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_30FPS_LOWER_LIMIT", "24");
        FeatureConfigParser.sConfigMap.put("FEATURE_MEDIA_CAMERA_NIGHTSHOT_SUPPORTED", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_QCOM_OFFLINE_MMF", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_FACE_MASK_DETECTION", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SINGLE_BOKEH", "0");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_PORTRAIT", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_DISTORTION_CORRECTION", "false");
        // Evaluates as (1<<2)|(1<<4) = 4|16 = 20, so bits 2 and 4 are set and "20" is stored,
        // against 5 in ConfigMapPong.
        int value = 1 << 2 | 1 << 4;
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPPORT_HDR_BIT_MASK",String.valueOf(value));

    }
}
