package com.taltato.common.utils.config;

import com.taltato.common.utils.FeatureConfigParser;

/**
 * Device feature config values, registered into FeatureConfigParser.sConfigMap when the class is loaded.
 */
public class ConfigMapAsteroids {
    /**
     * Flare front lens calibration
     */
    private static final String FRONT_LENS_FLARE_CALIBRATION = "0.2";

    static {
        // This static block runs once, when ConfigMapAsteroids is first initialized, so none of
        // these keys is in FeatureConfigParser.sConfigMap before that. A put on a key that is
        // already present replaces the old value, so keep each key here only once. If another
        // class writes the same key, whichever class is initialized last wins. Every value is
        // stored as text, so "10" and "true" stay strings until a reader parses them. This entry
        // is the only one that takes its value from a named constant, and "0.2" is the only
        // fractional value of this kind.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_FRONT_DEFAULT_CROP_RATIO", FRONT_LENS_FLARE_CALIBRATION);
        // Supernight specifices
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_NIGHT", "true");
        // Distortion correction
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_DISTORTION_CORRECTION", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_DEFAULT_SUPPORT_SAT", "true");
        // Stabilization for front camera
        FeatureConfigParser.sConfigMap.put("FEATURE_MEDIA_VIDEO_STABILIZATION_SUPPORTED_FRONT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_RESOLUTION", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_RESOLUTION_RAW", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_BAYER_PATTERN_FRONT", "RGGB");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_BAYER_PATTERN_REAR", "RGGB");
        // Unlike the "RGGB" entries above, these pattern entries are numeric text. The two kinds
        // of key do not take the same value format.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_MORPHO_BAYER_PATTERN_FRONT", "72");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_MORPHO_BAYER_PATTERN_REAR", "72");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_MOTION_CAPTURE", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_RESOLUTION_INSENSORZOOM", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_CAMERA_ZOOM", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_TIME_LAPSE", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_VIDEO_STABILIZATION_ALWAYS_ON", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_NIGHT_VIDEO_FRONT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_SHDR_FRONT", "true");
        // The maximum zoom is whole-number text. A fractional value would need a reader that
        // accepts decimals.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_MAX_ZOOM", "10");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_NIGHT_SEAMLESS_SWITCH", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_PORTRAIT_REPAIR", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_PORTRAIT_THRESHOLD", "400");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_PORTRAIT", "true");
        // The 30fps mode is given a lower limit of 24, while the 60fps limit on the next line
        // equals its own rate, 60.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_30FPS_LOWER_LIMIT", "24");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_60FPS_LOWER_LIMIT", "60");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_PHOTO_BEAUTY_FRONT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPER_EIS_SUPPORTED", "true");
        // Turbonight
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_TURBONIGHT", "false");
        // Set support sat mode
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_4K_60FPS_SAT_SUPPORT", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_FRONT_CAPTURE_DOWNSCALE", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_FRONT_DEHAZE", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_BOKEH_2X", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_QCOM_OFFLINE_MMF", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_LOCAL_HDR", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_MEDIA_CAMERA_SUPER_MACRO_MODE_SUPPORTED", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_QR_SCANNING_THRESHOLD", "500");
        // Set minimum AE FPS
        FeatureConfigParser.sConfigMap.put("FEATURE_AE_FPS", "5");
        // Support 4k SlowMotion
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SLOW_MOTION_4K_SUPPORT", "false");
        // Front camera Supernight detect threshold
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_DETECT_SUPER_NIGHT_THRESHOLD", "370");
        // Front Single Bokeh Super Night detecting threshold
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_SINGLEBOKEH_DETECT_SUPER_NIGHT_THRESHOLD", "370");
        // Main camera Supernight detect threshold
        FeatureConfigParser.sConfigMap.put("FEATURE_REAR_DETECT_SUPER_NIGHT_THRESHOLD", "300");
        // Main Single Bokeh Super Night detecting threshold
        FeatureConfigParser.sConfigMap.put("FEATURE_REAR_BOKEH_DETECT_SUPER_NIGHT_THRESHOLD", "300");
        // Main camera dark vision detect threshold
        FeatureConfigParser.sConfigMap.put("FEATURE_REAR_DETECT_DARK_VISION_THRESHOLD", "445");
        // Front camera night detect threshold
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_DETECT_NIGHT_THRESHOLD", "370");
        // Main camera night detect threshold
        FeatureConfigParser.sConfigMap.put("FEATURE_REAR_DETECT_NIGHT_THRESHOLD", "300");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SKIPPED_RDD_PROCESS", "false");
        // Set max slow motion fps
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SLOW_MOTION_MAX_FPS", "120");
        // Plain 4K 60fps is off here, matching FEATURE_CAMERA_4K_60FPS_SAT_SUPPORT, which is also
        // "false".
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_4K_60FPS_SUPPORT", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_NEED_FIXED_BLACKLEVEL_UNDER_NIGHT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_WB_TEMP_MAX_VALUE", "100");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_REMOVE_PURPLE_EDGE", "false");
        // Video SAT is off while FEATURE_CAMERA_DEFAULT_SUPPORT_SAT is "true". The two keys are
        // set independently.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPPORT_SAT", "false");
        // Front camera supports Remosaic
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_FORNT_REMOSAIC_SUPPORTED", "false");
        // Portrait zoom compensation
        FeatureConfigParser.sConfigMap.put("PORTRAIT_ZOOM_COMPENSATION_VALUE", "0");
        FeatureConfigParser.sConfigMap.put("FEATURE_HAL_COUNTDOWN_GLYPH", "true");
        // This stays "false", in line with FEATURE_CAMERA_VIDEO_SUPPORT_SAT being off.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_SAT_ONLY_1080P30FPS_SUPPORT", "false");
        // countdown led
        FeatureConfigParser.sConfigMap.put("FEATURE_COUNTDOWN_LED", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_RATER_DETECT", "false");
        // Support black-white mode
        FeatureConfigParser.sConfigMap.put("FEATURE_BLACK_WHITE_SUPPORT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_NEED_SEND_PLACE_HORIZONTAL", "true");
        // motion ev low value
        FeatureConfigParser.sConfigMap.put("FEATURE_MOTION_EV_LOW_VALUE", "-24");
        // Daytime scenario motion detect threshold
        FeatureConfigParser.sConfigMap.put("FEATURE_MOTION_DAYTIME_THRESHOLD", "30");
        // Night scenario motion detect threshold
        FeatureConfigParser.sConfigMap.put("FEATURE_MOTION_NIGHT_THRESHOLD", "30");
        // Motion detect lux index low threshold
        FeatureConfigParser.sConfigMap.put("FEATURE_MOTION_DETECT_LUX_INDEX_LOW_THRESHOLD", "170");
        // Motion detect lux index middle threshold
        FeatureConfigParser.sConfigMap.put("FEATURE_MOTION_DETECT_LUX_INDEX_MIDDLE_THRESHOLD", "300");
        // Motion detect lux index high threshold
        FeatureConfigParser.sConfigMap.put("FEATURE_MOTION_DETECT_LUX_INDEX_HIGH_THRESHOLD", "320");
        // face detection period
        FeatureConfigParser.sConfigMap.put("FACE_DETECTION_PERIOD", "20");
        //SUPEREIS and 60fps
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPEREIS_60FPS_SUPPORT", "false");
        // ASD setting
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SETTING_ASD", "true");
        // face mask detection
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_FACE_MASK_DETECTION", "false");
        // Set 1080p bitrate to 17M
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_1080P_BITRATE", "17000000");
        // Set 4K bitrate to 50M
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_4K_BITRATE", "50000000");
        // Set 4K Time Laps bit rate to 120M
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_TIME_LAPS_4K_BITRATE", "120000000");
        //set 1080P Time Laps bit rate 50m
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_TIME_LAPS_1080P_BITRATE", "50000000");

        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_BRIGHTNESS_CONTROL", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_RED_LIGHT", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_DOUBLE_LIGHT_SENSOR", "false");
        // Set the High threshold of HDR judge for indoor
        FeatureConfigParser.sConfigMap.put("FEATURE_HDR_CONF_HIGH_THRESHOLD", "10");
        FeatureConfigParser.sConfigMap.put("FEATURE_RAWHDR_CONF_HIGH_THRESHOLD", "10");
        // The BETWEEN_1X2 variant is 95, far above the plain value of 10 on the line before, so
        // the two are not interchangeable.
        FeatureConfigParser.sConfigMap.put("FEATURE_RAWHDR_CONF_HIGH_THRESHOLD_BETWEEN_1X2", "95");
        // Set the High threshold of HDR judge for outdoor, which should be bigger than the threshold above
        FeatureConfigParser.sConfigMap.put("FEATURE_HDR_CONF_HIGH_OUTDOOR_THRESHOLD", "15");
        FeatureConfigParser.sConfigMap.put("FEATURE_LLHDR_CONF_HIGH_THRESHOLD", "10");
        FeatureConfigParser.sConfigMap.put("FEATURE_LLHDR_RAW_CONF_HIGH_THRESHOLD", "10");
        FeatureConfigParser.sConfigMap.put("FEATURE_LLHDR_RAW_CONF_HIGH_THRESHOLD_BETWEEN_1X2", "95");
        // Set the low threshold of HDR judge for indoor
        FeatureConfigParser.sConfigMap.put("FEATURE_HDR_CONF_LOW_THRESHOLD", "5");
        FeatureConfigParser.sConfigMap.put("FEATURE_LL_RAWHDR_CONF_LOW_THRESHOLD", "5");
        // For the BETWEEN_1X2 pair, the low threshold (90) stays below the matching high threshold
        // (95), just as the plain low of 5 stays below the high of 10.
        FeatureConfigParser.sConfigMap.put("FEATURE_LL_RAWHDR_CONF_LOW_BETWEEN_1X2_THRESHOLD", "90");
        // Set the low threshold of RawHDR judge for indoor
        FeatureConfigParser.sConfigMap.put("FEATURE_RAWHDR_CONF_LOW_THRESHOLD", "5");
        FeatureConfigParser.sConfigMap.put("FEATURE_RAWHDR_CONF_LOW_THRESHOLD_BETWEEN_1X2", "90");
        // Set the low threshold of HDR judge for outdoor, which should be bigger than the threshold above
        FeatureConfigParser.sConfigMap.put("FEATURE_HDR_CONF_LOW_OUTDOOR_THRESHOLD", "10");
        // The LLHDR low threshold of 5 is below the LLHDR high threshold of 10 set above. Keep low
        // below high for each pair.
        FeatureConfigParser.sConfigMap.put("FEATURE_LLHDR_CONF_LOW_THRESHOLD", "5");
        // Set the threshold of HDR over exp judge
        FeatureConfigParser.sConfigMap.put("FEATURE_HDR_OVER_EXP_THRESHOLD", "240");
        // Set the threshold of HDR under exp judge
        FeatureConfigParser.sConfigMap.put("FEATURE_HDR_UNDER_EXP_THRESHOLD", "30");
        // Set the High threshold of front HDR judge for indoor
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_HDR_CONF_HIGH_THRESHOLD", "60");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_RAWHDR_CONF_HIGH_THRESHOLD", "10");
        // Set the High threshold of front HDR judge for outdoor
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_HDR_CONF_HIGH_OUTDOOR_THRESHOLD", "15");
        // The front LLHDR high is 60, equal to the front HDR high and well above the front RAW
        // variants at 10. The front low values at 40 stay below it.
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_LLHDR_CONF_HIGH_THRESHOLD", "60");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_LLHDR_RAW_CONF_HIGH_THRESHOLD", "10");
        // Set the low threshold of front HDR judge for indoor
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_HDR_CONF_LOW_THRESHOLD", "40");
        // Set the low threshold of front RawHDR judge for indoor
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_RAWHDR_CONF_LOW_THRESHOLD", "5");
        // Set the low threshold of front HDR judge for outdoor
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_HDR_CONF_LOW_OUTDOOR_THRESHOLD", "10");
        // Front low thresholds: 40 for LLHDR against 60 for high, and 5 for the RAW variant on the
        // next line against 10 for high.
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_LLHDR_CONF_LOW_THRESHOLD", "40");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_LL_RAWHDR_CONF_LOW_THRESHOLD", "5");
        // Set the threshold of HDR over exp judge
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_HDR_OVER_EXP_THRESHOLD", "240");
        // Set the threshold of HDR under exp judge
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_HDR_UNDER_EXP_THRESHOLD", "30");
        // Single bokeh night EV minus values
        FeatureConfigParser.sConfigMap.put("FEATURE_SINGLE_BOKEH_NIGHT_EV_MINUS_VALUE", "-2");
        // The MINUS_PLUS value is twice the MINUS value: -4 = 2 × -2.
        FeatureConfigParser.sConfigMap.put("FEATURE_SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS_VALUE", "-4");
        // Dual bokeh night EV minus values
        FeatureConfigParser.sConfigMap.put("FEATURE_DUAL_BOKEH_NIGHT_EV_MINUS_VALUE", "-2");
        // Same pairing as single bokeh: -4 = 2 × -2.
        FeatureConfigParser.sConfigMap.put("FEATURE_DUAL_BOKEH_NIGHT_EV_MINUS_PLUS_VALUE", "-4");
        // Supernight EV minus values
        FeatureConfigParser.sConfigMap.put("FEATURE_SUPERNIGHT_EV_MINUS_VALUE", "-3");
        // The Supernight pair keeps the same ratio: -6 = 2 × -3. The front pair below uses
        // identical numbers.
        FeatureConfigParser.sConfigMap.put("FEATURE_SUPERNIGHT_EV_MINUS_PLUS_VALUE", "-6");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_SUPERNIGHT_EV_MINUS_VALUE", "-3");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_SUPERNIGHT_EV_MINUS_PLUS_VALUE", "-6");
        // Motion capture prior
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_MOTION_CAPTURE_PRIOR", "false");
        // Lower fps limit for 4K 30FPS video
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_4K_30FPS_LOWER_LIMIT", "24");
        // Flags in this map are not encoded the same way. Some use "1" while others use "true", so
        // a value must be written in the form its key already uses.
        FeatureConfigParser.sConfigMap.put("FEATURE_SCREEN_DISPLAY_P3", "1");
        FeatureConfigParser.sConfigMap.put("FEATURE_FULL_SCREENS_P3", "true");
        // This is a plain word rather than a number or boolean. It is matched as text, so case and
        // spelling matter.
        FeatureConfigParser.sConfigMap.put("FEATURE_LOWER_PREVIEW_FPS_NTC_TYPE", "shell_max");
        FeatureConfigParser.sConfigMap.put("FEATURE_LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT", "1");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPPORT_WIDE_LENS", "true");
        // This value is "2", not "true", even though the key reads like an on/off flag.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SINGLE_BOKEH", "2");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_HDRV5", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_DETECT_DOC_UW", "false");
        // whether support document scan
        FeatureConfigParser.sConfigMap.put("FEATURE_SUPPORT_CAMERA_DETECT_DOC", "true");
        // front picture size align filter
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_PICTURE_SIZE_ALIGN_FILTER", "32");
        // Flash LED support
        FeatureConfigParser.sConfigMap.put("FEATURE_FLASH_SUPPORT_LED", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_SUPPLEMENTARY_LIGHT_LEAKAGE", "true");
        // The value is a name string, not a flag, and is stored exactly as written.
        FeatureConfigParser.sConfigMap.put("FEATURE_OFFLINE_LIB_NAME", "offlineproc_jni");
        // whether support panoramaV2
        FeatureConfigParser.sConfigMap.put("FEATURE_SUPPORT_PANORAMA_V2", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_REDUCE_BOKEH_IMAGE_DEGREE", "180");
        // String.valueOf(12) stores the text "12", the same as writing the literal would. As a
        // mask, 12 is binary 1100, so bits 2 and 3 are set and bits 0 and 1 are clear.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPPORT_HDR_BIT_MASK",
                String.valueOf(12));
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPEREIS_ZOOM_SUPPORT", "false");
        // video night capture threshold
        FeatureConfigParser.sConfigMap.put("FEATURE_VIDEO_DETECT_NIGHT_THRESHOLD", "380");
        // video front night capture threshold
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_VIDEO_DETECT_NIGHT_THRESHOLD", "355");
        // offline multi tuning
        FeatureConfigParser.sConfigMap.put("FEATURE_OFFLINE_SUPPORT_MULTI_TUNING", "true");
        // AE custom info
        FeatureConfigParser.sConfigMap.put("FEATURE_AE_CUSTOM_CALC_INFO", "true");
        // AE custom HDR info
        FeatureConfigParser.sConfigMap.put("FEATURE_AE_CUSTOM_CALC_HDR_INFO", "1");
        FeatureConfigParser.sConfigMap.put("FEATURE_REDUCE_BOKEH_LEVEL", "3");
        // Need set min fps
        FeatureConfigParser.sConfigMap.put("FEATURE_PHOTO_MODE_NEED_SET_MIN_FPS", "true");
        // In-sensor zoom ratio
        FeatureConfigParser.sConfigMap.put("FEATURE_INSENSORZOOM_RATIO", "2");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_ALL_ASPECT_RATIO_SUPPORT_UPSCALE", "true");
        // "12" here is numeric text, the same digits as the HDR bit mask below, but a separate
        // key.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_PHOTO_THERMAL_POLICY", "12");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_THRESHOLD", "false");
        // The two front entries, 24 and 29, match FEATURE_FOCALLENGTH_FRONT_DEFAULT_THRESHOLD
        // ("29mm") and the time-lapse value ("24mm").
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_FRONT_THRESHOLD", "24x29");
        // The list uses 'x' as its separator and holds four entries (26, 35, 50, 85). Each single
        // back default below, such as "35mm" or "26mm", is one of these entries with "mm" added.
        // Keep the defaults inside the list if you edit it.
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_BACK_THRESHOLD", "26x35x50x85");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_BACK_DEFAULT_THRESHOLD", "35mm");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_FRONT_DEFAULT_THRESHOLD", "29mm");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_FRONT_VIDEO_TIMELAPSE_THRESHOLD",
                "24mm");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_BACK_HIGHQUALITY_PANO_THRESHOLD", "26mm");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_BACK_VIDEO_ACTIONMODE_THRESHOLD",
                "26mm");
        // Expert mode ev values
        FeatureConfigParser.sConfigMap.put("FEATURE_EXPERT_EV_VALUE_THRESHOLD",
                "-3EV:-2EV:-1EV:0EV:+1EV:+2EV:+3EV");
        FeatureConfigParser.sConfigMap.put("FEATURE_COLOR_MODE", "true");
        // These two back values fit the 26 entry in FEATURE_FOCALLENGTH_BACK_THRESHOLD: 4.74 ×
        // 43.27 / 8.0 ≈ 25.6, where 43.27 is the full-frame diagonal. If one of the pair changes,
        // that match no longer holds.
        FeatureConfigParser.sConfigMap.put("FEATURE_BACK_FOCALLENGTH_VALUE_THRESHOLD", "4.74");
        FeatureConfigParser.sConfigMap.put(
                "FEATURE_BACK_SENSOR_DIAGONAL_LENGTH_THRESHOLD", "8.0");
        // These two front values fit the 24 entry in FEATURE_FOCALLENGTH_FRONT_THRESHOLD in the
        // same way: 3.26 × 43.27 / 5.76 ≈ 24.5.
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_FOCALLENGTH_VALUE_THRESHOLD", "3.26");
        FeatureConfigParser.sConfigMap.put(
                "FEATURE_FRONT_SENSOR_DIAGONAL_LENGTH_THRESHOLD", "5.76");
        FeatureConfigParser.sConfigMap.put("FEATURE_REMOVE_G_DEPTH", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_ALGO_PREINITIALIZER", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_ENABLE_MUTUAL_EXCLUSION", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_RATER_DETECT_PERIOD", "4");
        FeatureConfigParser.sConfigMap.put("FEATURE_FLASH_LUX_FRONT_THRESHOLD", "430");
        // Default to support New FoodAndFlower tuning tag
        FeatureConfigParser.sConfigMap.put("FEATURE_SUPPORT_FOODANDFLOWER_NEWTUNINGTAG", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_NIGHT_SHUTTER_DELAY", "300");
        // Calculate HDR5 EV by tuning
        FeatureConfigParser.sConfigMap.put("FEATURE_HDR5_CAL_EV_BY_TUNING", "1");
        FeatureConfigParser.sConfigMap.put("FEATURE_CHANGE_BACK_CAMERA_CAPTURE_SIZE", "false");
        // This key mixes upper and lower case. String keys match only by exact equals, so a lookup
        // has to use this exact spelling.
        FeatureConfigParser.sConfigMap.put("FEATURE_NCF_CaptureModeEnable", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_NCF", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_LSD_DET_VERSION", "2");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_DUAL_BOKEH_VERSION", "2");
        FeatureConfigParser.sConfigMap.put("FEATURE_SUPPORT_BOKEH_ZOOM_2X_TELE",
                "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_MEDIA_CAMERA_NIGHTSHOT_SUPPORTED",
                "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_SUPPORT_TELEVIEWHELPER",
                "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_BURST_CAPTURE_IMPL_TYPE",
                "1");
    }
}
