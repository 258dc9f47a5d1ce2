/*
 * Registers one device's feature settings as string key/value pairs in the shared
 * FeatureConfigParser.sConfigMap table, all from a static initializer that the JVM runs once, when
 * it initializes this class. Every value is stored as text, so booleans, integers, millimetre
 * lengths and delimited lists must be parsed by whoever reads the map. Several keys are also
 * written by ConfigMapSpacewar with other values, so what a reader sees depends on which of these
 * classes have been initialized and in what order.
 */
package com.taltato.common.utils.config;

import com.taltato.common.utils.FeatureConfigParser;

/**
 * Declares no methods, so its entries reach the map only when the class itself gets initialized,
 * for example through Class.forName.
 */
public class ConfigMapPong {
    /**
     * Despite its name, this value is written under the front default crop ratio key, not under
     * any flare key.
     */
    private static final String FRONT_LENS_FLARE_CALIBRATION = "0.2";
    private static final String LUX_DISABLE_HDR_THRESHOLD_MAIN = "380";
    private static final String LUX_DISABLE_HDR_THRESHOLD_UW = "500";

    static {
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_FRONT_DEFAULT_CROP_RATIO",FRONT_LENS_FLARE_CALIBRATION);
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_RESOLUTION", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_DISTORTION_CORRECTION", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_DEFAULT_SUPPORT_SAT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_MEDIA_VIDEO_STABILIZATION_SUPPORTED_FRONT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_RESOLUTION_RAW", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_BAYER_PATTERN_FRONT", "RGGB");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_NIGHT_LITE", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_MOTION_CAPTURE", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_MOTION_HDR_CAPTURE", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_RESOLUTION_INSENSORZOOM", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_CAMERA_ZOOM", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_FRONT_TIME_LAPSE", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_VIDEO_STABILIZATION_ALWAYS_ON", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_NIGHT_VIDEO_FRONT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_SHDR_FRONT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_MAX_ZOOM","10");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_NIGHT_SEAMLESS_SWITCH","true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_FACIAL_RESTORATION","true");
        // The threshold is set to 400 even though the next line turns the super portrait feature
        // off.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_PORTRAIT_THRESHOLD", "400");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPER_PORTRAIT", "false");
        // Each lower limit sits below its nominal rate: 24 for 30 fps and 49 for 60 fps.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_30FPS_LOWER_LIMIT", "24");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_60FPS_LOWER_LIMIT", "49");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_PHOTO_BEAUTY_FRONT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_SUPER_EIS_SUPPORTED", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_TURBONIGHT", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_4K_60FPS_SAT_SUPPORT", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_FRONT_CAPTURE_DOWNSCALE", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_FRONT_DEHAZE", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_BOKEH_2X", "true");
        // The lux limits come from the constants above, giving 380 for main and 500 for UW.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_DISABLE_HDR_LUX_THRESHOLD_MAIN", LUX_DISABLE_HDR_THRESHOLD_MAIN);
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_DISABLE_HDR_LUX_THRESHOLD_UW",LUX_DISABLE_HDR_THRESHOLD_UW);
        FeatureConfigParser.sConfigMap.put("FEATURE_REDUCE_BOKEH_LEVEL", "1");
        // Shift binds tighter than |, so this is (1<<0)|(1<<2) = 1|4 = 5, with bits 0 and 2 set.
        int value = 1 << 0 | 1 << 2;
        // The mask is stored as decimal text, "5", so a reader must parse it back to an int before
        // testing bits.
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SUPPORT_HDR_BIT_MASK",String.valueOf(value));
        FeatureConfigParser.sConfigMap.put("FEATURE_NCF", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_LIB_DISTORTION_CORRECTION", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SENSOR_PIXEL_MODE", "false");
        FeatureConfigParser.sConfigMap.put("FEATURE_MEDIA_CAMERA_PANORAMA_NIGHT_SUPPORTED", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_ALTEK_FRINGE_REDUCTION", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_RAWHDR", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_LEGACY_SUB_MODE", "true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SWAP_UV", "true");
        // Seven exposure steps from -3EV to +3EV, separated by colons, each keeping its sign and
        // EV suffix.
        FeatureConfigParser.sConfigMap.put("FEATURE_EXPERT_EV_VALUE_THRESHOLD","-3EV:-2EV:-1EV:0EV:+1EV:+2EV:+3EV");
        FeatureConfigParser.sConfigMap.put("FEATURE_BASE_FOCAL_LENGTH_35MM_FILM_X1","23mm");
        FeatureConfigParser.sConfigMap.put("FEATURE_WIDE_LEN_FOCAL_LENGTH_35MM_FILM","14mm");
        FeatureConfigParser.sConfigMap.put("FEATURE_MACRO_FOCAL_LENGTH_35MM_FILM","28mm");
        // The back lengths are x-separated and carry no units (14, 23, 35, 50, 85), unlike the
        // single-length keys below, which end in mm.
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_BACK_THRESHOLD","14x23x35x50x85");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_FRONT_THRESHOLD","20x24");
        // Each default and per-mode length below appears in the matching list above: 35, 23 and 14
        // in the back list, 24 and 20 in the front list.
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_BACK_DEFAULT_THRESHOLD","35mm");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_FRONT_DEFAULT_THRESHOLD","24mm");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_FRONT_VIDEO_TIMELAPSE_THRESHOLD","20mm");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_BACK_HIGHQUALITY_PANO_THRESHOLD","23mm");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCALLENGTH_BACK_VIDEO_ACTIONMODE_THRESHOLD","14mm");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_VIDEO_RED_LIGHT","true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_SETTING_ASD","true");
        FeatureConfigParser.sConfigMap.put("FEATURE_CAMERA_FORCE_HDR","true");
        FeatureConfigParser.sConfigMap.put("FEATURE_BURST_CAPTURE_IMPL_TYPE","1");
        // The only key here that is not in upper-case FEATURE_ form, yet it is stored in the same
        // map as the feature flags, with 60 as text.
        FeatureConfigParser.sConfigMap.put("pref_video_fps_key","60");
        FeatureConfigParser.sConfigMap.put("FEATURE_FOCAL_LENGTH_50MM_FILM","46mm");
    }
}
