/*
 * Fills the shared static map sConfigMap, imported from FeatureConfigParser, with 170 fixed string
 * settings for camera and media features, such as feature switches, detection thresholds, bitrates
 * and focal lengths. The work happens only in the static initializer, so the entries appear once
 * this class is initialized and not before. Every value is stored as text, so readers must parse
 * each one in the format its key uses. The formats include "true"/"false", signed integers,
 * decimals, lists joined by x or colons, and lengths with an "mm" suffix.
 */
package com.taltato.common.utils.config;

import static com.taltato.common.utils.FeatureConfigParser.sConfigMap;

public class ConfigMapTetris {
    /**
     * Its only use is as the value of FEATURE_CAMERA_FRONT_DEFAULT_CROP_RATIO, stored as the text
     * "0.2", so the reader must parse it as a decimal.
     */
    private static final String FRONT_LENS_FLARE_CALIBRATION = "0.2";

    static {
        sConfigMap.put("FEATURE_CAMERA_FRONT_DEFAULT_CROP_RATIO", FRONT_LENS_FLARE_CALIBRATION);
        sConfigMap.put("FEATURE_CAMERA_SUPER_NIGHT", "true");
        sConfigMap.put("FEATURE_CAMERA_DISTORTION_CORRECTION", "true");
        sConfigMap.put("FEATURE_CAMERA_DEFAULT_SUPPORT_SAT", "false");
        sConfigMap.put("FEATURE_MEDIA_VIDEO_STABILIZATION_SUPPORTED_FRONT", "true");
        sConfigMap.put("FEATURE_CAMERA_SUPER_RESOLUTION", "true");
        sConfigMap.put("FEATURE_CAMERA_SUPER_RESOLUTION_RAW", "false");
        // Front and rear are set two ways: as the pattern name "RGGB" here and the next line, and
        // as the number "72" under the MORPHO keys. Keep each pair consistent when changing a
        // sensor.
        sConfigMap.put("FEATURE_CAMERA_BAYER_PATTERN_FRONT", "RGGB");
        sConfigMap.put("FEATURE_CAMERA_BAYER_PATTERN_REAR", "RGGB");
        sConfigMap.put("FEATURE_CAMERA_MORPHO_BAYER_PATTERN_FRONT", "72");
        sConfigMap.put("FEATURE_CAMERA_MORPHO_BAYER_PATTERN_REAR", "72");
        sConfigMap.put("FEATURE_CAMERA_MOTION_CAPTURE", "false");
        sConfigMap.put("FEATURE_CAMERA_SUPER_RESOLUTION_INSENSORZOOM", "false");
        sConfigMap.put("FEATURE_FRONT_CAMERA_ZOOM", "true");
        sConfigMap.put("FEATURE_FRONT_TIME_LAPSE", "true");
        sConfigMap.put("FEATURE_VIDEO_STABILIZATION_ALWAYS_ON", "true");
        sConfigMap.put("FEATURE_CAMERA_NIGHT_VIDEO_FRONT", "true");
        sConfigMap.put("FEATURE_CAMERA_VIDEO_SHDR_FRONT", "true");
        // An integer in text form, so a reader using Integer.parseInt gets 10.
        sConfigMap.put("FEATURE_CAMERA_MAX_ZOOM", "10");
        sConfigMap.put("FEATURE_CAMERA_SUPER_NIGHT_SEAMLESS_SWITCH", "true");
        sConfigMap.put("FEATURE_CAMERA_PORTRAIT_REPAIR", "true");
        sConfigMap.put("FEATURE_CAMERA_SUPER_PORTRAIT_THRESHOLD", "400");
        sConfigMap.put("FEATURE_CAMERA_SUPER_PORTRAIT", "true");
        // The 30fps limit "24" sits below its target rate, while the 60fps limit on the next line
        // equals its target, "60".
        sConfigMap.put("FEATURE_CAMERA_VIDEO_30FPS_LOWER_LIMIT", "24");
        sConfigMap.put("FEATURE_CAMERA_VIDEO_60FPS_LOWER_LIMIT", "60");
        sConfigMap.put("FEATURE_CAMERA_PHOTO_BEAUTY_FRONT", "true");
        sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPER_EIS_SUPPORTED", "true");
        sConfigMap.put("FEATURE_CAMERA_TURBONIGHT", "false");
        sConfigMap.put("FEATURE_CAMERA_4K_60FPS_SAT_SUPPORT", "false");
        sConfigMap.put("FEATURE_CAMERA_FRONT_CAPTURE_DOWNSCALE", "true");
        sConfigMap.put("FEATURE_CAMERA_FRONT_DEHAZE", "true");
        sConfigMap.put("FEATURE_CAMERA_BOKEH_2X", "true");
        sConfigMap.put("FEATURE_CAMERA_QCOM_OFFLINE_MMF", "true");
        sConfigMap.put("FEATURE_LOCAL_HDR", "true");
        sConfigMap.put("FEATURE_MEDIA_CAMERA_SUPER_MACRO_MODE_SUPPORTED", "false");
        sConfigMap.put("FEATURE_QR_SCANNING_THRESHOLD", "500");
        sConfigMap.put("FEATURE_AE_FPS", "5");
        sConfigMap.put("FEATURE_CAMERA_SLOW_MOTION_4K_SUPPORT", "false");
        // Front night-detection values are 370 and rear values are 300, repeated across the plain,
        // bokeh and single-bokeh variants. Change them together to keep modes agreeing.
        sConfigMap.put("FEATURE_FRONT_DETECT_SUPER_NIGHT_THRESHOLD", "370");
        sConfigMap.put("FEATURE_FRONT_SINGLEBOKEH_DETECT_SUPER_NIGHT_THRESHOLD", "370");
        sConfigMap.put("FEATURE_REAR_DETECT_SUPER_NIGHT_THRESHOLD", "300");
        sConfigMap.put("FEATURE_REAR_BOKEH_DETECT_SUPER_NIGHT_THRESHOLD", "300");
        // Rear dark-vision detection uses 445, above the rear night threshold of 300 set in this
        // block.
        sConfigMap.put("FEATURE_REAR_DETECT_DARK_VISION_THRESHOLD", "445");
        sConfigMap.put("FEATURE_FRONT_DETECT_NIGHT_THRESHOLD", "370");
        sConfigMap.put("FEATURE_REAR_DETECT_NIGHT_THRESHOLD", "300");
        sConfigMap.put("FEATURE_CAMERA_SKIPPED_RDD_PROCESS", "false");
        sConfigMap.put("FEATURE_CAMERA_SLOW_MOTION_MAX_FPS", "120");
        sConfigMap.put("FEATURE_CAMERA_4K_60FPS_SUPPORT", "false");
        sConfigMap.put("FEATURE_CAMERA_NEED_FIXED_BLACKLEVEL_UNDER_NIGHT", "true");
        sConfigMap.put("FEATURE_CAMERA_WB_TEMP_MAX_VALUE", "100");
        sConfigMap.put("FEATURE_CAMERA_REMOVE_PURPLE_EDGE", "true");
        sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPPORT_SAT", "false");
        sConfigMap.put("FEATURE_CAMERA_FORNT_REMOSAIC_SUPPORTED", "false");
        sConfigMap.put("PORTRAIT_ZOOM_COMPENSATION_VALUE", "0");
        sConfigMap.put("FEATURE_HAL_COUNTDOWN_GLYPH", "true");
        sConfigMap.put("FEATURE_CAMERA_VIDEO_SAT_ONLY_1080P30FPS_SUPPORT", "false");
        sConfigMap.put("FEATURE_COUNTDOWN_LED", "true");
        sConfigMap.put("FEATURE_CAMERA_RATER_DETECT", "true");
        sConfigMap.put("FEATURE_BLACK_WHITE_SUPPORT", "true");
        sConfigMap.put("FEATURE_NEED_SEND_PLACE_HORIZONTAL","true");
        // A negative value, so its parser must accept a leading minus sign.
        sConfigMap.put("FEATURE_MOTION_EV_LOW_VALUE", "-24");
        sConfigMap.put("FEATURE_MOTION_DAYTIME_THRESHOLD", "30");
        sConfigMap.put("FEATURE_MOTION_NIGHT_THRESHOLD", "30");
        // The three lux-index thresholds rise in order, 170 < 300 < 320. Editing one should keep
        // that order.
        sConfigMap.put("FEATURE_MOTION_DETECT_LUX_INDEX_LOW_THRESHOLD", "170");
        sConfigMap.put("FEATURE_MOTION_DETECT_LUX_INDEX_MIDDLE_THRESHOLD", "300");
        sConfigMap.put("FEATURE_MOTION_DETECT_LUX_INDEX_HIGH_THRESHOLD", "320");
        sConfigMap.put("FACE_DETECTION_PERIOD", "20");
        sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPEREIS_60FPS_SUPPORT", "false");
        sConfigMap.put("FEATURE_CAMERA_SETTING_ASD", "true");
        sConfigMap.put("FEATURE_CAMERA_FACE_MASK_DETECTION", "false");
        // Bitrates run from 17000000 to 120000000. All fit in a 32-bit int (max 2147483647), so
        // Integer.parseInt accepts them without overflow.
        sConfigMap.put("FEATURE_CAMERA_VIDEO_1080P_BITRATE", "17000000");
        sConfigMap.put("FEATURE_CAMERA_VIDEO_4K_BITRATE", "50000000");
        sConfigMap.put("FEATURE_CAMERA_TIME_LAPS_4K_BITRATE", "120000000");
        sConfigMap.put("FEATURE_CAMERA_TIME_LAPS_1080P_BITRATE", "50000000");
        sConfigMap.put("FEATURE_CAMERA_BRIGHTNESS_CONTROL", "true");
        sConfigMap.put("FEATURE_CAMERA_VIDEO_RED_LIGHT", "false");
        sConfigMap.put("FEATURE_DOUBLE_LIGHT_SENSOR", "false");
        // HDR confidence values come in high/low pairs, and in every pair here the high value
        // exceeds the low one. Examples are 10 over 5, 95 over 90 for the BETWEEN_1X2 keys and 15
        // over 10 for outdoor. Changing one side alone can invert a pair.
        sConfigMap.put("FEATURE_HDR_CONF_HIGH_THRESHOLD", "10");
        sConfigMap.put("FEATURE_RAWHDR_CONF_HIGH_THRESHOLD", "10");
        sConfigMap.put("FEATURE_RAWHDR_CONF_HIGH_THRESHOLD_BETWEEN_1X2", "95");
        sConfigMap.put("FEATURE_HDR_CONF_HIGH_OUTDOOR_THRESHOLD", "15");
        sConfigMap.put("FEATURE_LLHDR_CONF_HIGH_THRESHOLD", "10");
        sConfigMap.put("FEATURE_LLHDR_RAW_CONF_HIGH_THRESHOLD", "10");
        sConfigMap.put("FEATURE_LLHDR_RAW_CONF_HIGH_THRESHOLD_BETWEEN_1X2", "95");
        sConfigMap.put("FEATURE_HDR_CONF_LOW_THRESHOLD", "5");
        sConfigMap.put("FEATURE_LL_RAWHDR_CONF_LOW_THRESHOLD", "5");
        sConfigMap.put("FEATURE_LL_RAWHDR_CONF_LOW_BETWEEN_1X2_THRESHOLD", "90");
        sConfigMap.put("FEATURE_RAWHDR_CONF_LOW_THRESHOLD", "5");
        sConfigMap.put("FEATURE_RAWHDR_CONF_LOW_THRESHOLD_BETWEEN_1X2", "90");
        sConfigMap.put("FEATURE_HDR_CONF_LOW_OUTDOOR_THRESHOLD", "10");
        sConfigMap.put("FEATURE_LLHDR_CONF_LOW_THRESHOLD", "5");
        // Over- and under-exposure limits, 240 and 30, are repeated for the front camera at the
        // end of this group.
        sConfigMap.put("FEATURE_HDR_OVER_EXP_THRESHOLD", "240");
        sConfigMap.put("FEATURE_HDR_UNDER_EXP_THRESHOLD", "30");
        // The front HDR and low-light HDR pairs use 60 over 40, far above the rear's 10 over 5.
        // The front RAW pairs keep the rear's 10 over 5.
        sConfigMap.put("FEATURE_FRONT_HDR_CONF_HIGH_THRESHOLD", "60");
        sConfigMap.put("FEATURE_FRONT_RAWHDR_CONF_HIGH_THRESHOLD", "10");
        sConfigMap.put("FEATURE_FRONT_HDR_CONF_HIGH_OUTDOOR_THRESHOLD", "15");
        sConfigMap.put("FEATURE_FRONT_LLHDR_CONF_HIGH_THRESHOLD", "60");
        sConfigMap.put("FEATURE_FRONT_LLHDR_RAW_CONF_HIGH_THRESHOLD", "10");
        sConfigMap.put("FEATURE_FRONT_HDR_CONF_LOW_THRESHOLD", "40");
        sConfigMap.put("FEATURE_FRONT_RAWHDR_CONF_LOW_THRESHOLD", "5");
        sConfigMap.put("FEATURE_FRONT_HDR_CONF_LOW_OUTDOOR_THRESHOLD", "10");
        sConfigMap.put("FEATURE_FRONT_LLHDR_CONF_LOW_THRESHOLD", "40");
        sConfigMap.put("FEATURE_FRONT_LL_RAWHDR_CONF_LOW_THRESHOLD", "5");
        sConfigMap.put("FEATURE_FRONT_HDR_OVER_EXP_THRESHOLD", "240");
        sConfigMap.put("FEATURE_FRONT_HDR_UNDER_EXP_THRESHOLD", "30");
        // Each MINUS_PLUS value is twice its MINUS partner: -2 and -4 for bokeh, -3 and -6 for
        // super night, rear and front alike.
        sConfigMap.put("FEATURE_SINGLE_BOKEH_NIGHT_EV_MINUS_VALUE", "-2");
        sConfigMap.put("FEATURE_SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS_VALUE", "-4");
        sConfigMap.put("FEATURE_DUAL_BOKEH_NIGHT_EV_MINUS_VALUE", "-2");
        sConfigMap.put("FEATURE_DUAL_BOKEH_NIGHT_EV_MINUS_PLUS_VALUE", "-4");
        sConfigMap.put("FEATURE_SUPERNIGHT_EV_MINUS_VALUE", "-3");
        sConfigMap.put("FEATURE_SUPERNIGHT_EV_MINUS_PLUS_VALUE", "-6");
        sConfigMap.put("FEATURE_FRONT_SUPERNIGHT_EV_MINUS_VALUE", "-3");
        sConfigMap.put("FEATURE_FRONT_SUPERNIGHT_EV_MINUS_PLUS_VALUE", "-6");
        sConfigMap.put("FEATURE_CAMERA_MOTION_CAPTURE_PRIOR", "false");
        sConfigMap.put("FEATURE_CAMERA_VIDEO_4K_30FPS_LOWER_LIMIT", "24");
        // Stored as "1" rather than "true", so this key is read as a number, unlike the boolean on
        // the next line.
        sConfigMap.put("FEATURE_SCREEN_DISPLAY_P3", "1");
        sConfigMap.put("FEATURE_FULL_SCREENS_P3", "true");
        // A plain word value, not a number or boolean. Readers compare it as text.
        sConfigMap.put("FEATURE_LOWER_PREVIEW_FPS_NTC_TYPE", "shell_max");
        sConfigMap.put("FEATURE_LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT", "1");
        sConfigMap.put("FEATURE_CAMERA_SUPPORT_WIDE_LENS", "false");
        // A number, not a boolean, so readers must not test it against "true".
        sConfigMap.put("FEATURE_CAMERA_SINGLE_BOKEH", "2");
        sConfigMap.put("FEATURE_CAMERA_HDRV5", "true");
        sConfigMap.put("FEATURE_CAMERA_DETECT_DOC_UW", "false");
        sConfigMap.put("FEATURE_SUPPORT_CAMERA_DETECT_DOC", "true");
        sConfigMap.put("FEATURE_FRONT_PICTURE_SIZE_ALIGN_FILTER", "32");
        sConfigMap.put("FEATURE_FLASH_SUPPORT_LED", "false");
        sConfigMap.put("FEATURE_FRONT_SUPPLEMENTARY_LIGHT_LEAKAGE", "true");
        sConfigMap.put("FEATURE_OFFLINE_LIB_NAME", "offlineproc_jni_aidl");
        sConfigMap.put("FEATURE_SUPPORT_PANORAMA_V2", "true");
        sConfigMap.put("FEATURE_REDUCE_BOKEH_IMAGE_DEGREE", "180");
        // String.valueOf(12) stores "12", the same text a literal would give. Read as a bit mask,
        // 12 is 8 + 4, binary 1100, so bits 2 and 3 are set.
        sConfigMap.put("FEATURE_CAMERA_SUPPORT_HDR_BIT_MASK", String.valueOf(12));
        sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPEREIS_ZOOM_SUPPORT", "false");
        sConfigMap.put("FEATURE_VIDEO_DETECT_NIGHT_THRESHOLD", "380");
        sConfigMap.put("FEATURE_FRONT_VIDEO_DETECT_NIGHT_THRESHOLD", "355");
        sConfigMap.put("FEATURE_OFFLINE_SUPPORT_MULTI_TUNING", "true");
        sConfigMap.put("FEATURE_AE_CUSTOM_CALC_INFO", "true");
        sConfigMap.put("FEATURE_AE_CUSTOM_CALC_HDR_INFO", "1");
        sConfigMap.put("FEATURE_REDUCE_BOKEH_LEVEL", "3");
        sConfigMap.put("FEATURE_PHOTO_MODE_NEED_SET_MIN_FPS", "true");
        sConfigMap.put("FEATURE_INSENSORZOOM_RATIO", "2");
        sConfigMap.put("FEATURE_FRONT_ALL_ASPECT_RATIO_SUPPORT_UPSCALE", "true");
        sConfigMap.put("FEATURE_CAMERA_PHOTO_THERMAL_POLICY", "12");
        // Holds "false" despite the list-style keys that follow, so it is read as a switch.
        sConfigMap.put("FEATURE_FOCALLENGTH_THRESHOLD", "false");
        // The lists separate values with 'x': splitting "24x29" gives 24 and 29, and the rear list
        // gives 26, 35, 50 and 85.
        sConfigMap.put("FEATURE_FOCALLENGTH_FRONT_THRESHOLD", "24x29");
        sConfigMap.put("FEATURE_FOCALLENGTH_BACK_THRESHOLD", "26x35x50x85");
        // Single values here carry an "mm" suffix that the lists above lack. Each default, 35mm
        // rear and 29mm front, appears in its camera's list.
        sConfigMap.put("FEATURE_FOCALLENGTH_BACK_DEFAULT_THRESHOLD", "35mm");
        sConfigMap.put("FEATURE_FOCALLENGTH_FRONT_DEFAULT_THRESHOLD", "29mm");
        sConfigMap.put("FEATURE_FOCALLENGTH_FRONT_VIDEO_TIMELAPSE_THRESHOLD", "24mm");
        sConfigMap.put("FEATURE_FOCALLENGTH_BACK_HIGHQUALITY_PANO_THRESHOLD", "26mm");
        sConfigMap.put("FEATURE_FOCALLENGTH_BACK_VIDEO_ACTIONMODE_THRESHOLD", "26mm");
        sConfigMap.put("FEATURE_BASE_FOCAL_LENGTH_35MM_FILM_X1", "26mm");
        // Seven colon-separated steps from -3EV to +3EV, with an explicit plus sign on positive
        // steps and none on 0EV.
        sConfigMap.put("FEATURE_EXPERT_EV_VALUE_THRESHOLD", "-3EV:-2EV:-1EV:0EV:+1EV:+2EV:+3EV");
        sConfigMap.put("FEATURE_COLOR_MODE", "true");
        // Decimal text, parsed with Double.parseDouble or Float.parseFloat: 4.74 and 8.0 for the
        // rear, 3.26 and 5.76 for the front.
        sConfigMap.put("FEATURE_BACK_FOCALLENGTH_VALUE_THRESHOLD", "4.74");
        sConfigMap.put("FEATURE_BACK_SENSOR_DIAGONAL_LENGTH_THRESHOLD", "8.0");
        sConfigMap.put("FEATURE_FRONT_FOCALLENGTH_VALUE_THRESHOLD", "3.26");
        sConfigMap.put("FEATURE_FRONT_SENSOR_DIAGONAL_LENGTH_THRESHOLD", "5.76");
        sConfigMap.put("FEATURE_REMOVE_G_DEPTH", "true");
        sConfigMap.put("FEATURE_CAMERA_ALGO_PREINITIALIZER", "true");
        sConfigMap.put("FEATURE_ENABLE_MUTUAL_EXCLUSION", "true");
        sConfigMap.put("FEATURE_RATER_DETECT_PERIOD", "4");
        sConfigMap.put("FEATURE_FLASH_LUX_FRONT_THRESHOLD", "430");
        sConfigMap.put("FEATURE_SUPPORT_FOODANDFLOWER_NEWTUNINGTAG", "true");
        sConfigMap.put("FEATURE_NIGHT_SHUTTER_DELAY", "300");
        sConfigMap.put("FEATURE_HDR5_CAL_EV_BY_TUNING", "1");
        sConfigMap.put("FEATURE_CHANGE_BACK_CAMERA_CAPTURE_SIZE", "false");
        // This key mixes upper and lower case. String keys are matched by exact text, so lookups
        // must use this same casing.
        sConfigMap.put("FEATURE_NCF_CaptureModeEnable", "false");
        sConfigMap.put("FEATURE_NCF", "true");
        sConfigMap.put("FEATURE_CAMERA_LSD_DET_VERSION", "1");
        // As the last put, this finishes the map's contents for this class. Nothing here removes
        // or changes entries later.
        sConfigMap.put("FEATURE_MEDIA_CAMERA_STORAGE_SUPPORTED", "true");
    }
}
