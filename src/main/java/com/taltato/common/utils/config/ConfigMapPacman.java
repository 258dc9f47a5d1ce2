/*
 * Loads one fixed set of camera and media feature settings into sConfigMap, the static table
 * statically imported from FeatureConfigParser. All of the work is in the class's static
 * initializer, so the entries are written once, when the JVM initializes this class, and are
 * absent from the table before that. Every value is stored as a String, whether it encodes a
 * boolean, an integer, a decimal, a bit mask, a delimited list or text with a unit suffix, so each
 * reader must parse its own key. Keys are plain string literals with no shared constants, so
 * lookups elsewhere must spell them exactly as written here.
 */
package com.taltato.common.utils.config;

import static com.taltato.common.utils.FeatureConfigParser.sConfigMap;

/**
 * Has no methods and no public fields, so its only effect is the side effect of its static block
 * on the imported table.
 */
public class ConfigMapPacman {
    /**
     * Supplies the value for FEATURE_CAMERA_FRONT_DEFAULT_CROP_RATIO and is used nowhere else in
     * the class. Changing it changes only that one entry, and it is a decimal string, so it needs
     * a floating-point parse.
     */
    private static final String FRONT_LENS_FLARE_CALIBRATION = "0.2";

    static {
        sConfigMap.put("FEATURE_CAMERA_FRONT_DEFAULT_CROP_RATIO", FRONT_LENS_FLARE_CALIBRATION);
        // Boolean flags in this block are the lowercase literals "true" or "false", which
        // Boolean.parseBoolean reads as expected.
        sConfigMap.put("FEATURE_CAMERA_SUPER_NIGHT", "true");
        sConfigMap.put("FEATURE_CAMERA_DISTORTION_CORRECTION", "true");
        sConfigMap.put("FEATURE_CAMERA_DEFAULT_SUPPORT_SAT", "true");
        sConfigMap.put("FEATURE_MEDIA_VIDEO_STABILIZATION_SUPPORTED_FRONT", "true");
        sConfigMap.put("FEATURE_CAMERA_SUPER_RESOLUTION", "true");
        sConfigMap.put("FEATURE_CAMERA_SUPER_RESOLUTION_RAW", "false");

        // Gives one four-letter pattern per lens, keyed front, rear and UW, each a different order
        // of the letters R, G, G and B.
        sConfigMap.put("FEATURE_CAMERA_BAYER_PATTERN_FRONT", "RGGB");
        sConfigMap.put("FEATURE_CAMERA_BAYER_PATTERN_REAR", "GBRG");
        sConfigMap.put("FEATURE_CAMERA_BAYER_PATTERN_UW", "GRBG");

        // Numeric companion entries for the same three lenses, in the same front, rear, UW order
        // as the pattern keys above. Nothing in this file ties a code to a pattern, so each value
        // is stored exactly as given.
        sConfigMap.put("FEATURE_CAMERA_MORPHO_BAYER_PATTERN_FRONT", "72");
        sConfigMap.put("FEATURE_CAMERA_MORPHO_BAYER_PATTERN_REAR", "74");
        sConfigMap.put("FEATURE_CAMERA_MORPHO_BAYER_PATTERN_UW", "73");

        sConfigMap.put("FEATURE_CAMERA_MOTION_CAPTURE", "true");
        sConfigMap.put("FEATURE_CAMERA_SUPER_RESOLUTION_INSENSORZOOM", "false");
        sConfigMap.put("FEATURE_FRONT_CAMERA_ZOOM", "true");
        sConfigMap.put("FEATURE_FRONT_TIME_LAPSE", "true");
        sConfigMap.put("FEATURE_VIDEO_STABILIZATION_ALWAYS_ON", "true");
        sConfigMap.put("FEATURE_CAMERA_NIGHT_VIDEO_UW", "false");
        sConfigMap.put("FEATURE_CAMERA_NIGHT_VIDEO_FRONT", "false");
        sConfigMap.put("FEATURE_CAMERA_VIDEO_SHDR_FRONT", "true");
        // An integer stored as text, so a reader needs Integer.parseInt or similar, which throws
        // NumberFormatException if the value is ever edited to something that is not an integer.
        sConfigMap.put("FEATURE_CAMERA_MAX_ZOOM", "10");
        sConfigMap.put("FEATURE_CAMERA_SUPER_NIGHT_SEAMLESS_SWITCH", "true");
        sConfigMap.put("FEATURE_CAMERA_PORTRAIT_REPAIR", "true");
        sConfigMap.put("FEATURE_CAMERA_SUPER_PORTRAIT_THRESHOLD", "400");
        sConfigMap.put("FEATURE_CAMERA_SUPER_PORTRAIT", "true");
        // Frame-rate floors per mode: 24 for the 30fps key and 60 for the 60fps key. The 4K 30fps
        // key further down uses 30.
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
        // Front keys use 310, rear and UW use 340, rear bokeh uses 330, and the two dark vision
        // keys use 475. The plain NIGHT keys below repeat the SUPER_NIGHT value for each lens:
        // 310, 340 and 340.
        sConfigMap.put("FEATURE_FRONT_DETECT_SUPER_NIGHT_THRESHOLD", "310");
        sConfigMap.put("FEATURE_FRONT_SINGLEBOKEH_DETECT_SUPER_NIGHT_THRESHOLD", "310");
        sConfigMap.put("FEATURE_REAR_DETECT_SUPER_NIGHT_THRESHOLD", "340");
        sConfigMap.put("FEATURE_REAR_BOKEH_DETECT_SUPER_NIGHT_THRESHOLD", "330");
        sConfigMap.put("FEATURE_REAR_DETECT_DARK_VISION_THRESHOLD", "475");
        sConfigMap.put("FEATURE_UW_DETECT_SUPER_NIGHT_THRESHOLD", "340");
        sConfigMap.put("FEATURE_UW_DETECT_DARK_VISION_THRESHOLD", "475");
        sConfigMap.put("FEATURE_FRONT_DETECT_NIGHT_THRESHOLD", "310");
        sConfigMap.put("FEATURE_REAR_DETECT_NIGHT_THRESHOLD", "340");
        sConfigMap.put("FEATURE_UW_DETECT_NIGHT_THRESHOLD", "340");
        sConfigMap.put("FEATURE_CAMERA_SKIPPED_RDD_PROCESS", "false");
        sConfigMap.put("FEATURE_CAMERA_SLOW_MOTION_MAX_FPS", "120");
        sConfigMap.put("FEATURE_CAMERA_4K_60FPS_SUPPORT","false");
        sConfigMap.put("FEATURE_CAMERA_NEED_FIXED_BLACKLEVEL_UNDER_NIGHT", "true");
        sConfigMap.put("FEATURE_CAMERA_WB_TEMP_MAX_VALUE", "100");
        sConfigMap.put("FEATURE_CAMERA_REMOVE_PURPLE_EDGE", "true");
        sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPPORT_SAT", "true");
        // Key spelled FORNT, and lookups must use that same spelling to find it.
        sConfigMap.put("FEATURE_CAMERA_FORNT_REMOSAIC_SUPPORTED", "false");
        // Zero is stored as the numeric string "0", not as an empty value.
        sConfigMap.put("PORTRAIT_ZOOM_COMPENSATION_VALUE","0");
        sConfigMap.put("FEATURE_CAMERA_DETECT_DOC_UW", "false");
        sConfigMap.put("FEATURE_HAL_COUNTDOWN_GLYPH", "true");

        sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPEREIS_ONLY_UW_SUPPORT", "true");
        sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPEREIS_ZOOM_SUPPORT","false");
        sConfigMap.put("FEATURE_CAMERA_VIDEO_SAT_ONLY_1080P30FPS_SUPPORT","true");

        sConfigMap.put("FEATURE_COUNTDOWN_LED", "true");
        sConfigMap.put("FEATURE_CAMERA_RATER_DETECT", "true");
        sConfigMap.put("FEATURE_BLACK_WHITE_SUPPORT", "true");
        sConfigMap.put("FEATURE_NEED_SEND_PLACE_HORIZONTAL", "true");

        // A signed value: Integer.parseInt("-24") gives -24, so the minus sign must stay part of
        // the string.
        sConfigMap.put("FEATURE_MOTION_EV_LOW_VALUE", "-24");
        sConfigMap.put("FEATURE_MOTION_DAYTIME_THRESHOLD","30");
        sConfigMap.put("FEATURE_MOTION_NIGHT_THRESHOLD","30");
        // The three lux index thresholds rise from low to high, 170, 300 and 320, while both
        // motion thresholds above them hold 30.
        sConfigMap.put("FEATURE_MOTION_DETECT_LUX_INDEX_LOW_THRESHOLD","170");
        sConfigMap.put("FEATURE_MOTION_DETECT_LUX_INDEX_MIDDLE_THRESHOLD","300");
        sConfigMap.put("FEATURE_MOTION_DETECT_LUX_INDEX_HIGH_THRESHOLD","320");

        sConfigMap.put("FACE_DETECTION_PERIOD", "20");
        sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPEREIS_60FPS_SUPPORT","false");


        sConfigMap.put("FEATURE_CAMERA_SETTING_ASD", "false");
        sConfigMap.put("FEATURE_CAMERA_FACE_MASK_DETECTION", "false");
        // Each bitrate is a whole number in a single string. The largest, 120000000 for 4K time
        // lapse, still fits in a Java int, whose maximum is 2147483647.
        sConfigMap.put("FEATURE_CAMERA_VIDEO_1080P_BITRATE","17000000");
        sConfigMap.put("FEATURE_CAMERA_VIDEO_4K_BITRATE","50000000");
        sConfigMap.put("FEATURE_CAMERA_TIME_LAPS_4K_BITRATE","120000000");
        sConfigMap.put("FEATURE_CAMERA_TIME_LAPS_1080P_BITRATE","50000000");
        sConfigMap.put("FEATURE_CAMERA_BRIGHTNESS_CONTROL","true");
        sConfigMap.put("FEATURE_CAMERA_VIDEO_RED_LIGHT","false");
        sConfigMap.put("FEATURE_DOUBLE_LIGHT_SENSOR","false");

        // In this group each HIGH confidence threshold is above its LOW counterpart: 10 over 5 for
        // the plain, RAW and low-light pairs, 15 over 10 for the outdoor pair, and 95 over 90 for
        // the BETWEEN_1X2 pairs.
        sConfigMap.put("FEATURE_HDR_CONF_HIGH_THRESHOLD","10");
        sConfigMap.put("FEATURE_RAWHDR_CONF_HIGH_THRESHOLD","10");
        sConfigMap.put("FEATURE_RAWHDR_CONF_HIGH_THRESHOLD_BETWEEN_1X2", "95");
        sConfigMap.put("FEATURE_HDR_CONF_HIGH_OUTDOOR_THRESHOLD","15");
        sConfigMap.put("FEATURE_LLHDR_CONF_HIGH_THRESHOLD","10");
        sConfigMap.put("FEATURE_LLHDR_RAW_CONF_HIGH_THRESHOLD","10");
        sConfigMap.put("FEATURE_LLHDR_RAW_CONF_HIGH_THRESHOLD_BETWEEN_1X2","95");
        sConfigMap.put("FEATURE_HDR_CONF_LOW_THRESHOLD", "5");
        sConfigMap.put("FEATURE_LL_RAWHDR_CONF_LOW_THRESHOLD", "5");
        sConfigMap.put("FEATURE_LL_RAWHDR_CONF_LOW_BETWEEN_1X2_THRESHOLD","90");
        sConfigMap.put("FEATURE_RAWHDR_CONF_LOW_THRESHOLD","5");
        sConfigMap.put("FEATURE_RAWHDR_CONF_LOW_THRESHOLD_BETWEEN_1X2","90");
        sConfigMap.put("FEATURE_HDR_CONF_LOW_OUTDOOR_THRESHOLD","10");
        sConfigMap.put("FEATURE_LLHDR_CONF_LOW_THRESHOLD", "5");
        // The over and under exposure bounds, 240 and 30, repeat unchanged in the front group
        // below.
        sConfigMap.put("FEATURE_HDR_OVER_EXP_THRESHOLD","240");
        sConfigMap.put("FEATURE_HDR_UNDER_EXP_THRESHOLD","30");

        // Mirrors the keys above with a FRONT_ prefix and no BETWEEN_1X2 keys. The plain and
        // low-light HDR pairs use 60 over 40 instead of 10 over 5, while the RAW and outdoor pairs
        // keep the values above.
        sConfigMap.put("FEATURE_FRONT_HDR_CONF_HIGH_THRESHOLD","60");
        sConfigMap.put("FEATURE_FRONT_RAWHDR_CONF_HIGH_THRESHOLD","10");
        sConfigMap.put("FEATURE_FRONT_HDR_CONF_HIGH_OUTDOOR_THRESHOLD","15");
        sConfigMap.put("FEATURE_FRONT_LLHDR_CONF_HIGH_THRESHOLD","60");
        sConfigMap.put("FEATURE_FRONT_LLHDR_RAW_CONF_HIGH_THRESHOLD","10");
        sConfigMap.put("FEATURE_FRONT_HDR_CONF_LOW_THRESHOLD", "40");
        sConfigMap.put("FEATURE_FRONT_RAWHDR_CONF_LOW_THRESHOLD", "5");
        sConfigMap.put("FEATURE_FRONT_HDR_CONF_LOW_OUTDOOR_THRESHOLD","10");
        sConfigMap.put("FEATURE_FRONT_LLHDR_CONF_LOW_THRESHOLD", "40");
        sConfigMap.put("FEATURE_FRONT_LL_RAWHDR_CONF_LOW_THRESHOLD","5");
        sConfigMap.put("FEATURE_FRONT_HDR_OVER_EXP_THRESHOLD","240");
        sConfigMap.put("FEATURE_FRONT_HDR_UNDER_EXP_THRESHOLD","30");

        // In each pair the MINUS_PLUS value is twice the MINUS value: -2 with -4 for single and
        // dual bokeh, and -3 with -6 for rear and front super night.
        sConfigMap.put("FEATURE_SINGLE_BOKEH_NIGHT_EV_MINUS_VALUE","-2");
        sConfigMap.put("FEATURE_SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS_VALUE","-4");
        sConfigMap.put("FEATURE_DUAL_BOKEH_NIGHT_EV_MINUS_VALUE","-2");
        sConfigMap.put("FEATURE_DUAL_BOKEH_NIGHT_EV_MINUS_PLUS_VALUE","-4");
        sConfigMap.put("FEATURE_SUPERNIGHT_EV_MINUS_VALUE","-3");
        sConfigMap.put("FEATURE_SUPERNIGHT_EV_MINUS_PLUS_VALUE","-6");
        sConfigMap.put("FEATURE_FRONT_SUPERNIGHT_EV_MINUS_VALUE","-3");
        sConfigMap.put("FEATURE_FRONT_SUPERNIGHT_EV_MINUS_PLUS_VALUE","-6");

        sConfigMap.put("FEATURE_CAMERA_MOTION_CAPTURE_PRIOR","false");
        sConfigMap.put("FEATURE_CAMERA_VIDEO_4K_30FPS_LOWER_LIMIT","30");
        // This key, FEATURE_LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT,
        // FEATURE_SUPPORT_TOPAPP_CPU_LIMIT and FEATURE_AE_CUSTOM_CALC_HDR_INFO hold "1" rather
        // than "true". Boolean.parseBoolean("1") returns false, so these must be read as numbers.
        sConfigMap.put("FEATURE_SCREEN_DISPLAY_P3","1");

        // A plain text token stored verbatim, neither a number nor a boolean.
        sConfigMap.put("FEATURE_LOWER_PREVIEW_FPS_NTC_TYPE", "shell_max");
        sConfigMap.put("FEATURE_LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT", "1");

        sConfigMap.put("FEATURE_SUPPORT_CONTROL_MOTION_DETECT_BY_APP", "true");
        sConfigMap.put("FEATURE_SUPER_NIGHT_LITE_SHOW_ANIM", "true");

        sConfigMap.put("FEATURE_SUPPORT_TOPAPP_CPU_LIMIT", "1");

        sConfigMap.put("FEATURE_AF_LENS_STATUS_TRACKING", "true");
        sConfigMap.put("FEATURE_NCF", "true");
        sConfigMap.put("FEATURE_VIDEO_DETECT_NIGHT_THRESHOLD", "400");
        sConfigMap.put("FEATURE_FRONT_VIDEO_DETECT_NIGHT_THRESHOLD", "400");

        sConfigMap.put("FEATURE_REDUCE_BOKEH_LEVEL", "3");
        // String.valueOf(0x6) yields the decimal string "6", so a reader gets 6 from
        // Integer.parseInt and can test bits. 6 is binary 110: bits 1 and 2 are set and bit 0 is
        // clear.
        sConfigMap.put("FEATURE_CAMERA_SUPPORT_HDR_BIT_MASK",String.valueOf(0x6));
        sConfigMap.put("FEATURE_NIGHT_SHUTTER_DELAY", "300");
        sConfigMap.put("FEATURE_OFFLINE_SUPPORT_MULTI_TUNING","true");
        sConfigMap.put("FEATURE_AE_CUSTOM_CALC_HDR_INFO", "1");
        sConfigMap.put("FEATURE_ALGO_POLICY_VERSION_1", "true");


        // Although it sits with the focal-length lists, this key holds a boolean string.
        sConfigMap.put("FEATURE_FOCALLENGTH_THRESHOLD", "false");
        // Values are separated by the letter x: the front list has two values, 21 and 25, and the
        // back list has five, 14 through 85. Splitting on "x" yields bare numbers with no unit.
        sConfigMap.put("FEATURE_FOCALLENGTH_FRONT_THRESHOLD", "21x25");
        sConfigMap.put("FEATURE_FOCALLENGTH_BACK_THRESHOLD", "14x24x35x50x85");
        // Defaults carry an "mm" suffix that the lists lack, so "35mm" must lose its suffix before
        // it can match 35 from the back list. Each default in this group (35, 25, 21, 24 and 14)
        // appears in the list for its side.
        sConfigMap.put("FEATURE_FOCALLENGTH_BACK_DEFAULT_THRESHOLD", "35mm");
        sConfigMap.put("FEATURE_FOCALLENGTH_FRONT_DEFAULT_THRESHOLD", "25mm");
        sConfigMap.put("FEATURE_FOCALLENGTH_FRONT_VIDEO_TIMELAPSE_THRESHOLD", "21mm");
        sConfigMap.put("FEATURE_FOCALLENGTH_BACK_HIGHQUALITY_PANO_THRESHOLD", "24mm");
        sConfigMap.put("FEATURE_FOCALLENGTH_BACK_VIDEO_ACTIONMODE_THRESHOLD", "14mm");

        // Nine colon-separated steps from -4EV to +4EV, one EV apart, with 0EV in the middle and
        // an explicit plus sign on positive steps. Splitting on ":" gives the labels in ascending
        // order.
        sConfigMap.put("FEATURE_EXPERT_EV_VALUE_THRESHOLD", "-4EV:-3EV:-2EV:-1EV:0EV:+1EV:+2EV:+3EV:+4EV");

        // Decimal values that need a floating-point parse. Each lens pairs a focal length with a
        // sensor diagonal: back 5.56 with 10.2, superwide 2.15 with 6.53, and front 3.61 with
        // 7.48.
        sConfigMap.put("FEATURE_BACK_FOCALLENGTH_VALUE_THRESHOLD","5.56");
        sConfigMap.put("FEATURE_BACK_SENSOR_DIAGONAL_LENGTH_THRESHOLD","10.2");
        sConfigMap.put("FEATURE_SUPERWIDE_BACK_FOCALLENGTH_VALUE_THRESHOLD","2.15");
        sConfigMap.put("FEATURE_SUPERWIDE_SENSOR_DIAGONAL_LENGTH_THRESHOLD","6.53");
        sConfigMap.put("FEATURE_FRONT_FOCALLENGTH_VALUE_THRESHOLD","3.61");
        sConfigMap.put("FEATURE_FRONT_SENSOR_DIAGONAL_LENGTH_THRESHOLD","7.48");
        sConfigMap.put("FEATURE_RATER_DETECT_PERIOD","4");

        sConfigMap.put("FEATURE_CHANGE_BACK_CAMERA_CAPTURE_SIZE","true");
        sConfigMap.put("FEATURE_SUPPORT_ST_RAWHDR_V1","true");
        // The last entry the block writes; the class adds nothing to the table after this.
        sConfigMap.put("FEATURE_CAMERA_LSD_DET_VERSION", "1");
    }
}
