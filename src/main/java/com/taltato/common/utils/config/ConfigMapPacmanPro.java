/*
 * Registers a fixed set of camera feature settings into the shared static map held by
 * FeatureConfigParser, with every key a feature name and every value a string. All writes happen
 * in one static initializer, so they run once, when the JVM initializes this class, and not
 * before. Code that reads the map must make sure this class has been initialized first, for
 * example through Class.forName or a static reference, or these entries will be absent. Readers
 * get text back and have to parse booleans, integers, decimals and delimited lists themselves.
 */
package com.taltato.common.utils.config;

import com.taltato.common.utils.FeatureConfigParser;

/**
 * Holds no instance state and exposes no methods; its only effect is the static initializer
 * writing into FeatureConfigParser.sConfigMap, so initializing the class is what performs the
 * registration.
 */
public class ConfigMapPacmanPro {
    /**
     * Kept as a named constant so the front default crop ratio is stored as the decimal text
     * "0.19"; a reader parsing it with Float.parseFloat or Double.parseDouble gets 0.19.
     */
    private static final String FRONT_LENS_FLARE_CALIBRATION = "0.19";
    static {
        // Entries are written in source order with put, so under ordinary Map semantics, if a key
        // were written twice here or by another initializer, the later put would decide the value
        // left in the map.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_FRONT_DEFAULT_CROP_RATIO", ConfigMapPacmanPro.FRONT_LENS_FLARE_CALIBRATION);
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_NIGHT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_DISTORTION_CORRECTION", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_DEFAULT_SUPPORT_SAT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_MEDIA_VIDEO_STABILIZATION_SUPPORTED_FRONT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_RESOLUTION", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_RESOLUTION_RAW", "false");
        // The three sensor pattern codes differ per camera: FRONT and REAR share one order while
        // UW uses another, so code choosing by camera must not reuse the REAR entry for UW.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_BAYER_PATTERN_FRONT", "GBRG");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_BAYER_PATTERN_REAR", "GBRG");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_BAYER_PATTERN_UW", "GRBG");
        // These numeric companions follow the same split as the letter codes above, FRONT and REAR
        // equal and UW different; they are stored as text and must be parsed as integers by the
        // reader.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_MORPHO_BAYER_PATTERN_FRONT", "74");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_MORPHO_BAYER_PATTERN_REAR", "74");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_MORPHO_BAYER_PATTERN_UW", "73");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_MOTION_CAPTURE", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_RESOLUTION_INSENSORZOOM", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_CAMERA_ZOOM", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_TIME_LAPSE", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_VIDEO_STABILIZATION_ALWAYS_ON", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_NIGHT_VIDEO_UW", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_NIGHT_VIDEO_FRONT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_SHDR_FRONT", "true");
        // Numeric limits such as this maximum zoom are stored as strings; Integer.parseInt gives
        // 10, and an unparsable value would throw NumberFormatException in the reader, not here.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_MAX_ZOOM", "10");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_NIGHT_SEAMLESS_SWITCH", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_PORTRAIT_REPAIR", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_PORTRAIT_THRESHOLD", "400");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_PORTRAIT", "true");
        // Lower frame-rate limits vary by mode: 24 for the 30 fps entry, 60 for the 60 fps entry
        // and, further down, 30 for the 4K 30 fps entry, so only the 30 fps limit sits below its
        // nominal rate.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_30FPS_LOWER_LIMIT", "24");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_60FPS_LOWER_LIMIT", "60");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_PHOTO_BEAUTY_FRONT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPER_EIS_SUPPORTED", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_TURBONIGHT", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_4K_60FPS_SAT_SUPPORT", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_FRONT_CAPTURE_DOWNSCALE", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_FRONT_DEHAZE", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_BOKEH_2X", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_QCOM_OFFLINE_MMF", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_LOCAL_HDR", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_MEDIA_CAMERA_SUPER_MACRO_MODE_SUPPORTED", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_QR_SCANNING_THRESHOLD", "500");
        FeatureConfigParser.sConfigMap.put("FEATURE_AE_FPS","5");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SLOW_MOTION_4K_SUPPORT", "false");
        // The night thresholds group by camera: FRONT entries use 390, REAR and UW entries use
        // 340, and the two DARK_VISION entries use a higher 475; sibling entries share a value, so
        // retuning one camera usually means editing several keys.
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_DETECT_SUPER_NIGHT_THRESHOLD", "390");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_SINGLEBOKEH_DETECT_SUPER_NIGHT_THRESHOLD", "390");
        FeatureConfigParser.sConfigMap.put("FEATURE_REAR_DETECT_SUPER_NIGHT_THRESHOLD", "340");
        FeatureConfigParser.sConfigMap.put("FEATURE_REAR_BOKEH_DETECT_SUPER_NIGHT_THRESHOLD", "340");
        FeatureConfigParser.sConfigMap.put("FEATURE_REAR_DETECT_DARK_VISION_THRESHOLD", "475");
        FeatureConfigParser.sConfigMap.put("FEATURE_UW_DETECT_SUPER_NIGHT_THRESHOLD", "340");
        FeatureConfigParser.sConfigMap.put("FEATURE_UW_DETECT_DARK_VISION_THRESHOLD", "475");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_DETECT_NIGHT_THRESHOLD", "390");
        FeatureConfigParser.sConfigMap.put("FEATURE_REAR_DETECT_NIGHT_THRESHOLD", "340");
        FeatureConfigParser.sConfigMap.put("FEATURE_UW_DETECT_NIGHT_THRESHOLD", "340");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SKIPPED_RDD_PROCESS", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SLOW_MOTION_MAX_FPS", "120");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_4K_60FPS_SUPPORT", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_NEED_FIXED_BLACKLEVEL_UNDER_NIGHT","true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_WB_TEMP_MAX_VALUE", "100");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_REMOVE_PURPLE_EDGE", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPPORT_SAT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_FORNT_REMOSAIC_SUPPORTED", "false");
        FeatureConfigParser.sConfigMap.put("PORTRAIT_ZOOM_COMPENSATION_VALUE", "0");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_DETECT_DOC_UW", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_HAL_COUNTDOWN_GLYPH", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPEREIS_ONLY_UW_SUPPORT","true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPEREIS_ZOOM_SUPPORT", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_SAT_ONLY_1080P30FPS_SUPPORT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_COUNTDOWN_LED", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_RATER_DETECT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_BLACK_WHITE_SUPPORT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_NEED_SEND_PLACE_HORIZONTAL", "true");
        // Negative numbers keep their sign in the string, so "-24" parses to -24 with
        // Integer.parseInt.
        FeatureConfigParser.sConfigMap.put("FEATURE_MOTION_EV_LOW_VALUE", "-24");
        FeatureConfigParser.sConfigMap.put("FEATURE_MOTION_DAYTIME_THRESHOLD", "30");
        FeatureConfigParser.sConfigMap.put("FEATURE_MOTION_NIGHT_THRESHOLD", "30");
        // The three lux index thresholds ascend, 170, 300, 320; keep that order when retuning so
        // LOW stays at or below MIDDLE and MIDDLE at or below HIGH.
        FeatureConfigParser.sConfigMap.put("FEATURE_MOTION_DETECT_LUX_INDEX_LOW_THRESHOLD", "170");
        FeatureConfigParser.sConfigMap.put("FEATURE_MOTION_DETECT_LUX_INDEX_MIDDLE_THRESHOLD", "300");
        FeatureConfigParser.sConfigMap.put("FEATURE_MOTION_DETECT_LUX_INDEX_HIGH_THRESHOLD", "320");
        FeatureConfigParser.sConfigMap.put("FACE_DETECTION_PERIOD", "20");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPEREIS_60FPS_SUPPORT", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SETTING_ASD", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_FACE_MASK_DETECTION", "false");
        // Bitrates are built with String.valueOf on int literals, so the stored text is plain
        // decimal digits, "17000000" here; all four fit in an int, the largest being 120000000,
        // well under Integer.MAX_VALUE of 2147483647.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_1080P_BITRATE", String.valueOf(17000000));
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_4K_BITRATE", String.valueOf(50000000));
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_TIME_LAPS_4K_BITRATE", String.valueOf(120000000));
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_TIME_LAPS_1080P_BITRATE", String.valueOf(50000000));
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_BRIGHTNESS_CONTROL", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_RED_LIGHT", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_DOUBLE_LIGHT_SENSOR", "false");
        // Each HDR confidence family has a HIGH and a LOW entry with HIGH above LOW: 10 over 5 for
        // the plain, RAW and LLHDR thresholds, 95 over 90 for the BETWEEN_1X2 variants, and 15
        // over 10 for the outdoor pair.
        FeatureConfigParser.sConfigMap.put("FEATURE_HDR_CONF_HIGH_THRESHOLD", "10");
        FeatureConfigParser.sConfigMap.put("FEATURE_RAWHDR_CONF_HIGH_THRESHOLD", "10");
        FeatureConfigParser.sConfigMap.put("FEATURE_RAWHDR_CONF_HIGH_THRESHOLD_BETWEEN_1X2", "95");
        FeatureConfigParser.sConfigMap.put("FEATURE_HDR_CONF_HIGH_OUTDOOR_THRESHOLD", "15");
        FeatureConfigParser.sConfigMap.put("FEATURE_LLHDR_CONF_HIGH_THRESHOLD", "10");
        FeatureConfigParser.sConfigMap.put("FEATURE_LLHDR_RAW_CONF_HIGH_THRESHOLD", "10");
        FeatureConfigParser.sConfigMap.put("FEATURE_LLHDR_RAW_CONF_HIGH_THRESHOLD_BETWEEN_1X2", "95");
        FeatureConfigParser.sConfigMap.put("FEATURE_HDR_CONF_LOW_THRESHOLD", "5");
        FeatureConfigParser.sConfigMap.put("FEATURE_LL_RAWHDR_CONF_LOW_THRESHOLD", "5");
        FeatureConfigParser.sConfigMap.put("FEATURE_LL_RAWHDR_CONF_LOW_BETWEEN_1X2_THRESHOLD", "90");

        FeatureConfigParser.sConfigMap.put("FEATURE_RAWHDR_CONF_LOW_THRESHOLD", "5");
        FeatureConfigParser.sConfigMap.put("FEATURE_RAWHDR_CONF_LOW_THRESHOLD_BETWEEN_1X2", "90");

        FeatureConfigParser.sConfigMap.put("FEATURE_HDR_CONF_LOW_OUTDOOR_THRESHOLD", "10");
        FeatureConfigParser.sConfigMap.put("FEATURE_LLHDR_CONF_LOW_THRESHOLD", "5");
        // The over- and under-exposure thresholds, 240 and 30, are repeated with the same values
        // in the FRONT group below under separate keys, so changing one group leaves the other
        // untouched.
        FeatureConfigParser.sConfigMap.put("FEATURE_HDR_OVER_EXP_THRESHOLD", "240");
        FeatureConfigParser.sConfigMap.put("FEATURE_HDR_UNDER_EXP_THRESHOLD", "30");

        //Front Hdr thresholds
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_HDR_CONF_HIGH_THRESHOLD", "60");
        // The FRONT group repeats the rear key names with a FRONT_ prefix; its plain and LLHDR
        // confidence pairs are higher, 60 over 40, while the RAW pairs keep 10 over 5, and it has
        // no BETWEEN_1X2 entries.
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_RAWHDR_CONF_HIGH_THRESHOLD", "10");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_HDR_CONF_HIGH_OUTDOOR_THRESHOLD", "15");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_LLHDR_CONF_HIGH_THRESHOLD", "60");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_LLHDR_RAW_CONF_HIGH_THRESHOLD", "10");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_HDR_CONF_LOW_THRESHOLD", "40");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_RAWHDR_CONF_LOW_THRESHOLD", "5");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_HDR_CONF_LOW_OUTDOOR_THRESHOLD", "10");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_LLHDR_CONF_LOW_THRESHOLD", "40");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_LL_RAWHDR_CONF_LOW_THRESHOLD", "5");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_HDR_OVER_EXP_THRESHOLD", "240");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_HDR_UNDER_EXP_THRESHOLD", "30");

        // Each EV_MINUS_PLUS value is exactly twice its EV_MINUS partner: -2 and -4 for both bokeh
        // variants, -3 and -6 for the super night entries, front included.
        FeatureConfigParser.sConfigMap.put("FEATURE_SINGLE_BOKEH_NIGHT_EV_MINUS_VALUE","-2");
        FeatureConfigParser.sConfigMap.put("FEATURE_SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS_VALUE","-4");

        FeatureConfigParser.sConfigMap.put("FEATURE_DUAL_BOKEH_NIGHT_EV_MINUS_VALUE","-2");
        FeatureConfigParser.sConfigMap.put("FEATURE_DUAL_BOKEH_NIGHT_EV_MINUS_PLUS_VALUE","-4");

        FeatureConfigParser.sConfigMap.put("FEATURE_SUPERNIGHT_EV_MINUS_VALUE","-3");
        FeatureConfigParser.sConfigMap.put("FEATURE_SUPERNIGHT_EV_MINUS_PLUS_VALUE","-6");

        //Ev minus values for front super night
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_SUPERNIGHT_EV_MINUS_VALUE","-3");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_SUPERNIGHT_EV_MINUS_PLUS_VALUE","-6");
        //Support MotionCapture prior
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_MOTION_CAPTURE_PRIOR", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_4K_30FPS_LOWER_LIMIT", "30");
        // Some switches use "1" rather than "true", and Boolean.parseBoolean("1") returns false,
        // so these must be read as numbers or compared to "1".
        FeatureConfigParser.sConfigMap.put("FEATURE_SCREEN_DISPLAY_P3","1");
        // Not every value is numeric or boolean: this one is a plain token, so readers compare it
        // as text.
        FeatureConfigParser.sConfigMap.put("FEATURE_LOWER_PREVIEW_FPS_NTC_TYPE","shell_max");
        FeatureConfigParser.sConfigMap.put("FEATURE_LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT","1");
        //Let the app switch motion detection
        FeatureConfigParser.sConfigMap.put("FEATURE_SUPPORT_CONTROL_MOTION_DETECT_BY_APP","true");
        //Support superNight lite show animation
        FeatureConfigParser.sConfigMap.put("FEATURE_SUPER_NIGHT_LITE_SHOW_ANIM","true");
        // Another "1" switch, to be read the same way as the numeric switches above rather than as
        // a boolean.
        FeatureConfigParser.sConfigMap.put("FEATURE_SUPPORT_TOPAPP_CPU_LIMIT","1");
        FeatureConfigParser.sConfigMap.put("FEATURE_AF_LENS_STATUS_TRACKING","true");
        //Video Detect Night Thresholds
        FeatureConfigParser.sConfigMap.put("FEATURE_VIDEO_DETECT_NIGHT_THRESHOLD", "400");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_VIDEO_DETECT_NIGHT_THRESHOLD", "400");

        //Logical Bokeh level settings
        FeatureConfigParser.sConfigMap.put("FEATURE_REDUCE_BOKEH_LEVEL","3");

        //Bit mask of supported HDR types
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPPORT_HDR_BIT_MASK",String.valueOf((1 << 1) | (1 << 2)));

        // The HDR bit mask just above evaluates to (1 << 1) | (1 << 2) = 2 | 4 = 6 and is stored
        // as "6", so bits 1 and 2 are set and bit 0 is clear; the night shutter delay here is 300,
        // with no unit stored beside it.
        FeatureConfigParser.sConfigMap.put("FEATURE_NIGHT_SHUTTER_DELAY","300");

        FeatureConfigParser.sConfigMap.put("FEATURE_OFFLINE_SUPPORT_MULTI_TUNING","true");
        FeatureConfigParser.sConfigMap.put("FEATURE_ALGO_POLICY_VERSION_1","true");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_THRESHOLD", "true");
        // List values use 'x' as a separator: the FRONT list "24x29" has two entries and the BACK
        // list "14x24x35x50x85" five, while the default entries below carry an "mm" suffix, so
        // "35mm" and "29mm" match list entries 35 and 29 only once the suffix is handled.
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_FRONT_THRESHOLD", "24x29");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_BACK_THRESHOLD", "14x24x35x50x85");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_BACK_DEFAULT_THRESHOLD", "35mm");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_FRONT_DEFAULT_THRESHOLD", "29mm");
        // These per-mode entries name single focal lengths that also appear in the lists above: 24
        // in both FRONT and BACK, and 14 in BACK.
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_FRONT_VIDEO_TIMELAPSE_THRESHOLD", "24mm");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_BACK_HIGHQUALITY_PANO_THRESHOLD", "24mm");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_BACK_VIDEO_ACTIONMODE_THRESHOLD", "14mm");
        //Expert Ev settings
        FeatureConfigParser.sConfigMap.put("FEATURE_EXPERT_EV_VALUE_THRESHOLD", "-4EV:-3EV:-2EV:-1EV:0EV:+1EV:+2EV:+3EV:+4EV");
        // The expert EV entry above holds nine colon-separated steps from -4EV through +4EV, each
        // signed except 0EV; this entry is again a "1" numeric switch.
        FeatureConfigParser.sConfigMap.put("FEATURE_AE_CUSTOM_CALC_HDR_INFO","1");
        // Focal length and sensor diagonal values are decimals, e.g. "5.56" and "10.2" for BACK,
        // so they need floating-point parsing; each of BACK, SUPERWIDE and FRONT has one such
        // pair.
        FeatureConfigParser.sConfigMap.put("FEATURE_BACK_FOCALLENGTH_VALUE_THRESHOLD","5.56");
        FeatureConfigParser.sConfigMap.put("FEATURE_BACK_SENSOR_DIAGONAL_LENGTH_THRESHOLD","10.2");
        FeatureConfigParser.sConfigMap.put("FEATURE_SUPERWIDE_BACK_FOCALLENGTH_VALUE_THRESHOLD","2.15");
        FeatureConfigParser.sConfigMap.put("FEATURE_SUPERWIDE_SENSOR_DIAGONAL_LENGTH_THRESHOLD","6.53");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_FOCALLENGTH_VALUE_THRESHOLD","3.26");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_SENSOR_DIAGONAL_LENGTH_THRESHOLD","5.76");
        FeatureConfigParser.sConfigMap.put("FEATURE_COLOR_MODE", "true");
        // Period, threshold and level entries in this tail are integers in text form, e.g. "4"
        // here and "6" and "64" for the single bokeh shine keys below.
        FeatureConfigParser.sConfigMap.put("FEATURE_RATER_DETECT_PERIOD","4");
        //flash lux thesholds
        FeatureConfigParser.sConfigMap.put("FEATURE_FLASH_LUX_FRONT_THRESHOLD", "430");
        //enable or disable ncf
        FeatureConfigParser.sConfigMap.put("FEATURE_NCF", "true");
        // Boolean flags throughout use the lower-case literals "true" and "false", which
        // Boolean.parseBoolean reads as expected.
        FeatureConfigParser.sConfigMap.put("FEATURE_ENABLE_MUTUAL_EXCLUSION","true");
        //Support front camera upscale for all aspect ratios
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_ALL_ASPECT_RATIO_SUPPORT_UPSCALE", "true");
        //Enabling Front camera upscale size selection logic
        FeatureConfigParser.sConfigMap.put("FEATURE_PICK_FRONT_UPSCALE_SIZE_DURING_CONFIG_OUTPUT_STREAM", "true");
        //Bokeh shine settings
        FeatureConfigParser.sConfigMap.put("FEATURE_SINGLE_BOKEH_VALUE_SHINE_THRESHOLD","6");
        // Threshold 6 and level 64 for single bokeh shine are separate keys read independently.
        FeatureConfigParser.sConfigMap.put("FEATURE_SINGLE_BOKEH_VALUE_SHINE_LEVEL","64");
        // No entry in this block reads another apart from the crop ratio constant, so new settings
        // can be added anywhere in the initializer without changing any other value.
        FeatureConfigParser.sConfigMap.put("FEATURE_CHANGE_BACK_CAMERA_CAPTURE_SIZE", "true");
        //Camera Lsd Det Ver config
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_LSD_DET_VERSION", "1");
    }

}
