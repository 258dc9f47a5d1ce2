/*
 * Declares a long list of string keys and gives static access to two sources of settings: Android
 * system properties, read through SystemProperties, and a FeatureConfigParser that answers lookups
 * by key. The property readers (get, getBoolean, getProductModel, getOperator, getFlashRatio,
 * getSystemWaterMarkValue) work at any time and keep no state. Every parser-backed method
 * dereferences the static mFeatureConfigParser, which only init(Context) creates. The usual order
 * is therefore getInstance().init(context) first and the parser methods afterwards; calling them
 * before that throws a NullPointerException. No method here reads the key constants; callers pass
 * them to getFinalConfig or getFinalConfigString.
 */
package com.taltato.common.utils;

import android.content.Context;
import android.os.SystemProperties;

import java.util.Locale;

public class FeatureConfig {
    /**
     * Singleton slot, filled on the first getInstance call. It is only needed to reach
     * init(Context), since every other method is static.
     */
    private static FeatureConfig mInstance;
    /**
     * Log tag, used only by getOperator.
     */
    private static final String TAG = "FeatureConfig";
    /**
     * Shared parser behind all the getFinal*, customer and device methods. It is static, so one
     * parser serves the whole process once init has run, whichever instance's init created it.
     */
    private static FeatureConfigParser mFeatureConfigParser;
    /**
     * Each key below is a compile-time constant string, and for most of them the value repeats the
     * constant's name. Because javac inlines such constants into the classes that use them,
     * changing a value here takes effect in a caller only after that caller is recompiled. Lookups
     * match the string, not the Java name, so a rename that keeps the string leaves lookups
     * working, but editing the string changes which entry is found.
     */
    public static final String FEATURE_BASE_FOCAL_LENGTH_35MM_FILM_X1 =
            "FEATURE_BASE_FOCAL_LENGTH_35MM_FILM_X1";
    public static final String FEATURE_DISPLAY_VERSION_CODE =
            "FEATURE_DISPLAY_VERSION_CODE";
    /**
     * FEATURE_VIDEO_FPS_LIMIT and FEATURE_VIDEO_FPS_LIMIT_FOR_ID are separate keys with separate
     * strings, so a value stored under one is never returned for the other.
     */
    public static final String FEATURE_VIDEO_FPS_LIMIT =
            "FEATURE_VIDEO_FPS_LIMIT";
    public static final String FEATURE_VIDEO_FPS_LIMIT_FOR_ID =
            "FEATURE_VIDEO_FPS_LIMIT_FOR_ID";
    public static final String FEATURE_CHANGE_BACK_CAMERA_CAPTURE_SIZE =
            "FEATURE_CHANGE_BACK_CAMERA_CAPTURE_SIZE";
    public static final String FEATURE_PICK_FRONT_UPSCALE_SIZE_DURING_CONFIG_OUTPUT_STREAM =
            "FEATURE_PICK_FRONT_UPSCALE_SIZE_DURING_CONFIG_OUTPUT_STREAM";
    public static final String FEATURE_FRONT_ALL_ASPECT_RATIO_SUPPORT_UPSCALE =
            "FEATURE_FRONT_ALL_ASPECT_RATIO_SUPPORT_UPSCALE";
    public static final String FEATURE_CAMERA_LSD_DET_VERSION =
            "FEATURE_CAMERA_LSD_DET_VERSION";
    /**
     * Most keys from here on carry a FEATURE_MEDIA_ or FEATURE_MEDIA_CAMERA_ prefix, and the
     * prefix is part of the lookup string. Dropping it from a value would point the key at a
     * different entry.
     */
    public static final String FEATURE_MEDIA_CAMERA_STORAGE_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_STORAGE_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_AMAP_LOCATION_KEY =
            "FEATURE_MEDIA_CAMERA_AMAP_LOCATION_KEY";
    public static final String FEATURE_USE_NEW_FACE_BEAUTY_LIB =
            "FEATURE_USE_NEW_FACE_BEAUTY_LIB";
    public static final String FEATURE_MEDIA_CAMERA_LOCATION_KEY =
            "FEATURE_MEDIA_CAMERA_LOCATION_KEY";
    public static final String FEATURE_VIDEO_MUTE_SUPPORTED =
            "FEATURE_VIDEO_MUTE_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_SET_VOLUME_KEY =
            "FEATURE_MEDIA_CAMERA_SET_VOLUME_KEY";
    public static final String FEATURE_MEDIA_CAMERA_RESTORE_DEFAULT =
            "FEATURE_MEDIA_CAMERA_RESTORE_DEFAULT";
    public static final String FEATURE_MEDIA_VIDEO_3DNR_SUPPORTED =
            "FEATURE_MEDIA_VIDEO_3DNR_SUPPORTED";
    public static final String FEATURE_MEDIA_ANTI_FLICKER_SUPPORTED =
            "FEATURE_MEDIA_ANTI_FLICKER_SUPPORTED";
    /**
     * FEATURE_MEDIA_VIDEO_STABILIZATION_SUPPORTED_FRONT and
     * FEATURE_MEDIA_VIDEO_STABILIZATION_SUPPORTED are two distinct lookup strings. The _FRONT
     * suffix here, like the later _FRONT and _BACK suffixes, makes a separate entry rather than a
     * modifier on the plain key.
     */
    public static final String FEATURE_MEDIA_VIDEO_STABILIZATION_SUPPORTED_FRONT =
            "FEATURE_MEDIA_VIDEO_STABILIZATION_SUPPORTED_FRONT";
    public static final String FEATURE_MEDIA_CAMERA_VIDEO_FULL_SIZE_OUTPUT =
            "FEATURE_MEDIA_CAMERA_VIDEO_FULL_SIZE_OUTPUT";
    public static final String FEATURE_MEDIA_VIDEO_STABILIZATION_SUPPORTED =
            "FEATURE_MEDIA_VIDEO_STABILIZATION_SUPPORTED";
    public static final String FEATURE_MEDIA_VIDEO_SHORT_VIDEO_SUPPORTED =
            "FEATURE_MEDIA_VIDEO_SHORT_VIDEO_SUPPORTED";
    public static final String FEATURE_MEDIA_VIDEO_ZOOM_SUPPORTED =
            "FEATURE_MEDIA_VIDEO_ZOOM_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_RAKUTEN_IMAGE_SEARCH_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_RAKUTEN_IMAGE_SEARCH_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_SLOWMOTION_MODE_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_SLOWMOTION_MODE_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_TIMELAPSE_MODE_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_TIMELAPSE_MODE_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_TIMELAPSE_TOP_MODE =
            "FEATURE_MEDIA_CAMERA_TIMELAPSE_TOP_MODE";
    public static final String FEATURE_MEDIA_CAMERA_PROFESSIONAL_MODE_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_PROFESSIONAL_MODE_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_PANORAMA_SWITCH_DIRECTION =
            "FEATURE_MEDIA_CAMERA_PANORAMA_SWITCH_DIRECTION";
    public static final String FEATURE_MEDIA_CAMERA_PANORAMA_NIGHT_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_PANORAMA_NIGHT_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_PANORAMA_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_PANORAMA_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_FACE_DETECT_PLUS_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_FACE_DETECT_PLUS_SUPPORTED";
    /**
     * The ARC face-detect keys come as a front and a back pair with distinct strings, and each is
     * looked up on its own.
     */
    public static final String FEATURE_MEDIA_CAMERA_ARC_FACE_DETECT_FRONT_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_ARC_FACE_DETECT_FRONT_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_ARC_FACE_DETECT_BACK_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_ARC_FACE_DETECT_BACK_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_VIDEO_QUALITY_480P =
            "FEATURE_MEDIA_CAMERA_VIDEO_QUALITY_480P";
    public static final String FEATURE_MEDIA_CAMERA_BEAUTYVIDEO_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_BEAUTYVIDEO_SUPPORTED";
    /**
     * The _FRONT variants of nightshot and portrait are declared here, ahead of their plain
     * counterparts further down. Declaration order has no effect, because each constant is
     * independent.
     */
    public static final String FEATURE_MEDIA_CAMERA_NIGHTSHOT_SUPPORTED_FRONT =
            "FEATURE_MEDIA_CAMERA_NIGHTSHOT_SUPPORTED_FRONT";
    public static final String FEATURE_MEDIA_CAMERA_PORTRAIT_SUPPORTED_FRONT =
            "FEATURE_MEDIA_CAMERA_PORTRAIT_SUPPORTED_FRONT";
    public static final String FEATURE_MEDIA_CAMERA_FRONT_MIRROR_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_FRONT_MIRROR_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_FRONT_VIDEO_MIRROR_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_FRONT_VIDEO_MIRROR_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_GENDER_ESTIMATE_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_GENDER_ESTIMATE_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_SHUTTER_SOUND =
            "FEATURE_MEDIA_CAMERA_SHUTTER_SOUND";
    public static final String FEATURE_MEDIA_CAMERA_NIGHTSHOT_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_NIGHTSHOT_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_PORTRAIT_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_PORTRAIT_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_MTK_HDR_ALGO_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_MTK_HDR_ALGO_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_ARC_HDR_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_ARC_HDR_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_ROLL =
            "FEATURE_MEDIA_CAMERA_ROLL";
    public static final String FEATURE_MEDIA_CAMERA_DUAL_BOKEH_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_DUAL_BOKEH_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_SMILESHOT_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_SMILESHOT_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_BEAUTYSHOT_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_BEAUTYSHOT_SUPPORTED";
    public static final String FEATURE_MEDIA_CAMERA_SUPER_MACRO_MODE_SUPPORTED =
            "FEATURE_MEDIA_CAMERA_SUPER_MACRO_MODE_SUPPORTED";

    /**
     * A second run of FEATURE_MEDIA_ keys begins here. It follows the same pattern, with each
     * value equal to its name.
     */
    public static final String FEATURE_MEDIA_FINGER_PRINT_CAPTURE_SUPPORTED =
            "FEATURE_MEDIA_FINGER_PRINT_CAPTURE_SUPPORTED";
    public static final String FEATURE_MEDIA_TOUCH_SHUTTER_SUPPORTED =
            "FEATURE_MEDIA_TOUCH_SHUTTER_SUPPORTED";
    public static final String FEATURE_MEDIA_SCREEN_FLASH_SUPPORTED =
            "FEATURE_MEDIA_SCREEN_FLASH_SUPPORTED";
    public static final String FEATURE_MEDIA_BURST_CAPTURE_SUPPORTED =
            "FEATURE_MEDIA_BURST_CAPTURE_SUPPORTED";
    public static final String FEATURE_MEDIA_LONG_SHUTTER_SPEED_SUPPORTED =
            "FEATURE_MEDIA_LONG_SHUTTER_SPEED_SUPPORTED";
    public static final String FEATURE_MEDIA_ADJUST_SCREEN_BRIGHT_SUPPORTED =
            "FEATURE_MEDIA_ADJUST_SCREEN_BRIGHT_SUPPORTED";
    public static final String FEATURE_MEDIA_ZSD_SUPPORTED =
            "FEATURE_MEDIA_ZSD_SUPPORTED";
    public static final String FEATURE_MEDIA_MANUAL_FOCUS_SUPPORTED =
            "FEATURE_MEDIA_MANUAL_FOCUS_SUPPORTED";
    /**
     * These four ratio keys, and PICTURE_SIZE_SUPPORT_EXTRA_RATIO below, have no FEATURE_ prefix
     * in either name or value. A lookup must use them exactly as written.
     */
    public static final String PICTURE_SIZE_SUPPORT_1_1_RATIO =
            "PICTURE_SIZE_SUPPORT_1_1_RATIO";
    public static final String PICTURE_SIZE_SUPPORT_20_5_9_RATIO =
            "PICTURE_SIZE_SUPPORT_20_5_9_RATIO";
    public static final String PICTURE_SIZE_SUPPORT_20_9_RATIO =
            "PICTURE_SIZE_SUPPORT_20_9_RATIO";
    public static final String PICTURE_SIZE_SUPPORT_19_5_9_RATIO =
            "PICTURE_SIZE_SUPPORT_19_5_9_RATIO";
    /**
     * FEATURE_MEDIA_DEFAULT_PICTURE_RATIO is a separate key from the PICTURE_SIZE_SUPPORT_* group
     * above; the two groups share no lookup string.
     */
    public static final String FEATURE_MEDIA_DEFAULT_PICTURE_RATIO =
            "FEATURE_MEDIA_DEFAULT_PICTURE_RATIO";
    public static final String FEATURE_MEDIA_AUTO_BEST_SHOT =
            "FEATURE_MEDIA_AUTO_BEST_SHOT";
    public static final String FEATURE_OFFLINE_SUPPORT_MULTI_TUNING =
            "FEATURE_OFFLINE_SUPPORT_MULTI_TUNING";
    public static final String FEATURE_MEDIA_AUTO_BEST_SHOT_IN_FILTER =
            "FEATURE_MEDIA_AUTO_BEST_SHOT_IN_FILTER";
    public static final String FEATURE_QR_SCANNING =
            "FEATURE_QR_SCANNING";
    /**
     * FEATURE_QR_SCANNING_THRESHOLD is its own key, distinct from FEATURE_QR_SCANNING just above.
     */
    public static final String FEATURE_QR_SCANNING_THRESHOLD =
            "FEATURE_QR_SCANNING_THRESHOLD";
    public static final String FEATURE_OFFLINE_BOKEH =
            "FEATURE_OFFLINE_BOKEH";
    public static final String FEATURE_SLOW_MOTION_SIZE =
            "FEATURE_SLOW_MOTION_SIZE";
    public static final String FEATURE_ONLY_FRAMING_LINES_SUPPORTED =
            "FEATURE_ONLY_FRAMING_LINES_SUPPORTED";
    public static final String FEATURE_MEDIA_LIMIT_PICTURE_SIZE_5M_THIRD =
            "FEATURE_MEDIA_LIMIT_PICTURE_SIZE_5M_THIRD";
    public static final String FEATURE_MEDIA_SOFT_LIGHT =
            "FEATURE_MEDIA_SOFT_LIGHT";
    public static final String FEATURE_MEDIA_PLATFORM_AUTO_BEST_SHOT =
            "FEATURE_MEDIA_PLATFORM_AUTO_BEST_SHOT";
    public static final String FEATURE_MEDIA_ISO =
            "FEATURE_MEDIA_ISO";
    public static final String FEATURE_STORAGE_QUOTA_SUPPORTED =
            "FEATURE_STORAGE_QUOTA_SUPPORTED";
    public static final String FEATURE_LAYOUT_IN_DISPLAY_CUTOUT =
            "FEATURE_LAYOUT_IN_DISPLAY_CUTOUT";
    /**
     * The four FEATURE_UI_LAYOUT_* keys differ only in their numeric suffix, which is kept
     * verbatim in each value.
     */
    public static final String FEATURE_UI_LAYOUT_18_9 =
            "FEATURE_UI_LAYOUT_18_9";
    public static final String FEATURE_UI_LAYOUT_16_10 =
            "FEATURE_UI_LAYOUT_16_10";
    public static final String FEATURE_UI_LAYOUT_19_9 =
            "FEATURE_UI_LAYOUT_19_9";
    public static final String FEATURE_UI_LAYOUT_20_9 =
            "FEATURE_UI_LAYOUT_20_9";
    public static final String PICTURE_SIZE_SUPPORT_EXTRA_RATIO =
            "PICTURE_SIZE_SUPPORT_EXTRA_RATIO";
    public static final String FEATURE_ODM_DEMO_WATER_MARK =
            "FEATURE_ODM_DEMO_WATER_MARK";
    public static final String FEATURE_DUAL_CAMERA =
            "FEATURE_DUAL_CAMERA";
    public static final String FEATURE_DOUBLE_LIGHT_SENSOR =
            "FEATURE_DOUBLE_LIGHT_SENSOR";
    public static final String FEATURE_CONTROL_LENS_SWITCH =
            "FEATURE_CONTROL_LENS_SWITCH";
    public static final String FEATURE_CLOSE_LENS_SWITCH =
            "FEATURE_CLOSE_LENS_SWITCH";
    public static final String FEATURE_SKIP_LENS_ID =
            "FEATURE_SKIP_LENS_ID";
    public static final String FEATURE_SCROLLABLE_BOTTOM_MODE_SUPPORTED =
            "FEATURE_SCROLLABLE_BOTTOM_MODE_SUPPORTED";
    public static final String FEATURE_HIDE_FULL_SIZE_ON_BEAUTY_PORTRAIT_MODE =
            "FEATURE_HIDE_FULL_SIZE_ON_BEAUTY_PORTRAIT_MODE";
    public static final String FEATURE_SUPPORT_PANORAMA_V2 =
            "FEATURE_SUPPORT_PANORAMA_V2";
    public static final String FEATURE_BURST_CAPTURE_IMPL_TYPE =
            "FEATURE_BURST_CAPTURE_IMPL_TYPE";
    public static final String FEATURE_GOOGLE_LENS =
            "FEATURE_GOOGLE_LENS";
    /**
     * The focal-length and sensor-diagonal thresholds come in front and back pairs. Each of the
     * four has its own string, so setting one side never affects the other.
     */
    public static final String FEATURE_FRONT_FOCALLENGTH_VALUE_THRESHOLD =
            "FEATURE_FRONT_FOCALLENGTH_VALUE_THRESHOLD";
    public static final String FEATURE_FRONT_SENSOR_DIAGONAL_LENGTH_THRESHOLD =
            "FEATURE_FRONT_SENSOR_DIAGONAL_LENGTH_THRESHOLD";
    public static final String FEATURE_BACK_FOCALLENGTH_VALUE_THRESHOLD =
            "FEATURE_BACK_FOCALLENGTH_VALUE_THRESHOLD";
    public static final String FEATURE_BACK_SENSOR_DIAGONAL_LENGTH_THRESHOLD =
            "FEATURE_BACK_SENSOR_DIAGONAL_LENGTH_THRESHOLD";
    /**
     * Bayer pattern keys come in MORPHO_ and plain forms for three sensor groups, FRONT, UW and
     * REAR, giving six distinct lookup strings.
     */
    public static final String FEATURE_CAMERA_MORPHO_BAYER_PATTERN_FRONT =
            "FEATURE_CAMERA_MORPHO_BAYER_PATTERN_FRONT";
    public static final String FEATURE_CAMERA_BAYER_PATTERN_FRONT =
            "FEATURE_CAMERA_BAYER_PATTERN_FRONT";
    public static final String FEATURE_CAMERA_MORPHO_BAYER_PATTERN_UW =
            "FEATURE_CAMERA_MORPHO_BAYER_PATTERN_UW";
    public static final String FEATURE_CAMERA_BAYER_PATTERN_UW =
            "FEATURE_CAMERA_BAYER_PATTERN_UW";
    public static final String FEATURE_CAMERA_MORPHO_BAYER_PATTERN_REAR =
            "FEATURE_CAMERA_MORPHO_BAYER_PATTERN_REAR";
    public static final String FEATURE_CAMERA_BAYER_PATTERN_REAR =
            "FEATURE_CAMERA_BAYER_PATTERN_REAR";
    /**
     * FEATURE_ENABLE_USE_MEDIASTORE and FEATURE_ENABLE_MUTUAL_EXCLUSION each begin with
     * FEATURE_ENABLE_ but are unrelated keys.
     */
    public static final String FEATURE_ENABLE_USE_MEDIASTORE =
            "FEATURE_ENABLE_USE_MEDIASTORE";
    public static final String FEATURE_ENABLE_MUTUAL_EXCLUSION =
            "FEATURE_ENABLE_MUTUAL_EXCLUSION";
    public static final String FEATURE_PHOTO_MODE_NEED_SET_MIN_FPS =
            "FEATURE_PHOTO_MODE_NEED_SET_MIN_FPS";
    public static final String FEATURE_REDUCE_BOKEH_IMAGE_DEGREE =
            "FEATURE_REDUCE_BOKEH_IMAGE_DEGREE";
    /**
     * FEATURE_WIDE_LEN_FOCAL_LENGTH_35MM_FILM is distinct from
     * FEATURE_BASE_FOCAL_LENGTH_35MM_FILM_X1 at the top of the list and from
     * FEATURE_MACRO_FOCAL_LENGTH_35MM_FILM further down.
     */
    public static final String FEATURE_WIDE_LEN_FOCAL_LENGTH_35MM_FILM =
            "FEATURE_WIDE_LEN_FOCAL_LENGTH_35MM_FILM";
    /**
     * The modifier order "final static" here and below means the same in Java as "static final".
     * These two keys are compile-time constants like the rest.
     */
    public final static String FEATURE_SCREEN_DISPLAY_P3 =
            "FEATURE_SCREEN_DISPLAY_P3";
    public final static String FEATURE_FULL_SCREENS_P3 =
            "FEATURE_FULL_SCREENS_P3";
    public static final String FEATURE_FRONTCAMERA_DEFAULT_FACEBEAUTY =
            "FEATURE_FRONTCAMERA_DEFAULT_FACEBEAUTY";
    public static final String FEATURE_THERMAL_CONTROL =
            "FEATURE_THERMAL_CONTROL";
    public static final String FEATURE_PREFERRED_FILTERS =
            "FEATURE_PREFERRED_FILTERS";
    /**
     * Unlike most keys, this value does not repeat the constant's name: the lookup string is the
     * lower-case "pref_video_fps_key". Code that searches by the name
     * FEATURE_CAMERA_VIDEO_FPS_DEFAULT will not find that text in configuration data.
     */
    public static final String FEATURE_CAMERA_VIDEO_FPS_DEFAULT =
            "pref_video_fps_key";
    /**
     * The back and front default focal-length thresholds are two separate keys. They are also
     * distinct from the non-default FEATURE_FOCALLENGTH_*_THRESHOLD keys declared near the end.
     */
    public static final String FEATURE_FOCALLENGTH_BACK_DEFAULT_THRESHOLD =
            "FEATURE_FOCALLENGTH_BACK_DEFAULT_THRESHOLD";
    public static final String FEATURE_FOCALLENGTH_FRONT_DEFAULT_THRESHOLD =
            "FEATURE_FOCALLENGTH_FRONT_DEFAULT_THRESHOLD";
    public static final String FEATURE_CAMERA_WATERMARK_STYLE =
            "FEATURE_CAMERA_WATERMARK_STYLE";
    /**
     * The GENDER_ keys have no FEATURE_ prefix. Apart from GENDER_DISTINGUISH_MALE_FEMALE, they
     * come in male and female pairs for three names (ROSY, WHITENING, SOFTEN), and each of the six
     * has its own lookup string.
     */
    public static final String GENDER_DISTINGUISH_MALE_FEMALE =
            "GENDER_DISTINGUISH_MALE_FEMALE";
    public static final String GENDER_ESTIMATE_MALE_ROSY =
            "GENDER_ESTIMATE_MALE_ROSY";
    public static final String GENDER_ESTIMATE_FEMALE_ROSY =
            "GENDER_ESTIMATE_FEMALE_ROSY";
    public static final String GENDER_ESTIMATE_MALE_WHITENING =
            "GENDER_ESTIMATE_MALE_WHITENING";
    public static final String GENDER_ESTIMATE_FEMALE_WHITENING =
            "GENDER_ESTIMATE_FEMALE_WHITENING";
    public static final String GENDER_ESTIMATE_MALE_SOFTEN =
            "GENDER_ESTIMATE_MALE_SOFTEN";
    public static final String GENDER_ESTIMATE_FEMALE_SOFTEN =
            "GENDER_ESTIMATE_FEMALE_SOFTEN";
    public static final String FEATURE_FILTER_PREVIEW_SCROLL_TYPE =
            "FEATURE_FILTER_PREVIEW_SCROLL_TYPE";
    public static final String FEATURE_BOTTOM_MODE_ITEM_STYLE_TEXT =
            "FEATURE_BOTTOM_MODE_ITEM_STYLE_TEXT";
    public static final String FEATURE_REPROCESS =
            "FEATURE_REPROCESS";
    public static final String FEATURE_BEHAVIOR_STATISTICS =
            "FEATURE_BEHAVIOR_STATISTICS";

    /**
     * A further block of keys starts after the blank line, declared in the same style with value
     * equal to name.
     */
    public static final String FEATURE_CAMERA_SETTING_ASD =
            "FEATURE_CAMERA_SETTING_ASD";
    public static final String FEATURE_VIDEO_STABILIZATION_ALWAYS_ON =
            "FEATURE_VIDEO_STABILIZATION_ALWAYS_ON";
    public static final String FEATURE_CONTINUOUS_SHOT_AT_48M =
            "FEATURE_CONTINUOUS_SHOT_AT_48M";
    public static final String FEATURE_PICTURE_STRUCT =
            "FEATURE_PICTURE_STRUCT";
    public static final String FEATURE_CONTINUOUS_MODE_CHANGING =
            "FEATURE_CONTINUOUS_MODE_CHANGING";
    public static final String FEATURE_CAMERA_SENSOR_PIXEL_MODE =
            "FEATURE_CAMERA_SENSOR_PIXEL_MODE";
    /**
     * FEATURE_NCF is separate from the mixed-case FEATURE_NCF_CaptureModeEnable below; neither
     * string is a lookup for the other.
     */
    public static final String FEATURE_NCF =
            "FEATURE_NCF";
    public static final String FEATURE_COUNTDOWN_FLASH =
            "FEATURE_COUNTDOWN_FLASH";
    public static final String FEATURE_COUNTDOWN_LED =
            "FEATURE_COUNTDOWN_LED";
    public static final String FEATURE_ZOOM_TIP =
            "FEATURE_ZOOM_TIP";
    public static final String FEATURE_INTERPOLATION_SIZE =
            "FEATURE_INTERPOLATION_SIZE";
    /**
     * The 50MM and 85MM focal-length keys are each separate entries, as is the MACRO 35MM key that
     * follows.
     */
    public static final String FEATURE_FOCAL_LENGTH_50MM_FILM =
            "FEATURE_FOCAL_LENGTH_50MM_FILM";
    public static final String FEATURE_FOCAL_LENGTH_85MM_FILM =
            "FEATURE_FOCAL_LENGTH_85MM_FILM";
    public static final String FEATURE_MACRO_FOCAL_LENGTH_35MM_FILM =
            "FEATURE_MACRO_FOCAL_LENGTH_35MM_FILM";
    public static final String FEATURE_FAST_SHOT =
            "FEATURE_FAST_SHOT";
    public static final String FEATURE_ALTEK_FRINGE_REDUCTION =
            "FEATURE_ALTEK_FRINGE_REDUCTION";
    public static final String FEATURE_BLUR_IN_SETTING_FRAGMENT =
            "FEATURE_BLUR_IN_SETTING_FRAGMENT";
    public static final String FEATURE_BLUR_PROCESSING_PREVIEW =
            "FEATURE_BLUR_PROCESSING_PREVIEW";
    public static final String FEATURE_DUAL_BOKEH_ALGO =
            "FEATURE_DUAL_BOKEH_ALGO";
    public static final String FEATURE_WATERMARK =
            "FEATURE_WATERMARK";
    /**
     * FEATURE_SUPPORT_TELEVIEWHELPER and the two FEATURE_TELE_VIEW_HELPER_*_ZOOM_RATIO keys are
     * spelled differently (TELEVIEWHELPER as one word versus TELE_VIEW_HELPER), and each value
     * keeps its own spelling.
     */
    public static final String FEATURE_SUPPORT_TELEVIEWHELPER =
            "FEATURE_SUPPORT_TELEVIEWHELPER";
    public static final String FEATURE_TELE_VIEW_HELPER_FIXED_ZOOM_RATIO =
            "FEATURE_TELE_VIEW_HELPER_FIXED_ZOOM_RATIO";
    public static final String FEATURE_TELE_VIEW_HELPER_VISIBLE_ZOOM_RATIO =
            "FEATURE_TELE_VIEW_HELPER_VISIBLE_ZOOM_RATIO";
    public static final String FEATURE_LEGACY_SUB_MODE =
            "FEATURE_LEGACY_SUB_MODE";
    public static final String FEATURE_FILENAME_INCLUDE_MODE =
            "FEATURE_FILENAME_INCLUDE_MODE";
    public static final String FEATURE_NORMAL_MODE_PREVIEW_PHOTO =
            "FEATURE_NORMAL_MODE_PREVIEW_PHOTO";
    public static final String FEATURE_BLACK_WHITE_SUPPORT =
            "FEATURE_BLACK_WHITE_SUPPORT";
    public static final String FEATURE_COLOR_MODE =
            "FEATURE_COLOR_MODE";
    public static final String FEATURE_NEED_SEND_PLACE_HORIZONTAL =
            "FEATURE_NEED_SEND_PLACE_HORIZONTAL";
    /**
     * FEATURE_UW_DETECT_DARK_VISION_THRESHOLD appears here. The other UW and REAR detect
     * thresholds are declared much further down, and each is an independent key.
     */
    public static final String FEATURE_UW_DETECT_DARK_VISION_THRESHOLD =
            "FEATURE_UW_DETECT_DARK_VISION_THRESHOLD";
    public static final String FEATURE_CAMERA_MAX_ZOOM =
            "FEATURE_CAMERA_MAX_ZOOM";
    public static final String FEATURE_SAT_PHYSIC_IDS =
            "FEATURE_SAT_PHYSIC_IDS";
    public static final String FEATURE_NEW_ZOOM_UI =
            "FEATURE_NEW_ZOOM_UI";
    public static final String FEATURE_NIGHT_SHUTTER_DELAY =
            "FEATURE_NIGHT_SHUTTER_DELAY";
    public static final String FEATURE_SDCARD_PERMISSION_SHOW_ONLY_SWITCH_SDCARD =
            "FEATURE_SDCARD_PERMISSION_SHOW_ONLY_SWITCH_SDCARD";
    public static final String FEATURE_CAMERA_SHOW_TIPS =
            "FEATURE_CAMERA_SHOW_TIPS";
    public static final String FEATURE_CAMERA_BRIGHTNESS_CONTROL =
            "FEATURE_CAMERA_BRIGHTNESS_CONTROL";
    public static final String FEATURE_CAMERA_NEED_FIXED_BLACKLEVEL_UNDER_NIGHT =
            "FEATURE_CAMERA_NEED_FIXED_BLACKLEVEL_UNDER_NIGHT";
    public static final String FEATURE_CAMERA_DEFAULT_BRIGHTNESS =
            "FEATURE_CAMERA_DEFAULT_BRIGHTNESS";
    public static final String FEATURE_CAMERA_DEFAULT_SUPPORT_SAT =
            "FEATURE_CAMERA_DEFAULT_SUPPORT_SAT";
    public static final String FEATURE_LOW_MEMORY_LIMIT =
            "FEATURE_LOW_MEMORY_LIMIT";
    /**
     * The LOW, MIDDLE and HIGH lux-index thresholds are three separate keys. Nothing in this class
     * relates their values or checks that they are in order.
     */
    public static final String FEATURE_MOTION_DETECT_LUX_INDEX_LOW_THRESHOLD =
            "FEATURE_MOTION_DETECT_LUX_INDEX_LOW_THRESHOLD";
    public static final String FEATURE_MOTION_DETECT_LUX_INDEX_MIDDLE_THRESHOLD =
            "FEATURE_MOTION_DETECT_LUX_INDEX_MIDDLE_THRESHOLD";
    public static final String FEATURE_MOTION_DETECT_LUX_INDEX_HIGH_THRESHOLD =
            "FEATURE_MOTION_DETECT_LUX_INDEX_HIGH_THRESHOLD";
    public static final String FEATURE_REDUCE_BOKEH_LEVEL =
            "FEATURE_REDUCE_BOKEH_LEVEL";
    /**
     * FEATURE_CAMERA_RAWHDR and FEATURE_CAMERA_RAW_FILE are distinct keys.
     * FEATURE_CAMERA_PHOTO_SUPPORT_RAWHDR and FEATURE_SUPPORT_ST_RAWHDR_V1, declared later, are
     * distinct again.
     */
    public static final String FEATURE_CAMERA_RAWHDR =
            "FEATURE_CAMERA_RAWHDR";
    public static final String FEATURE_CAMERA_RAW_FILE =
            "FEATURE_CAMERA_RAW_FILE";
    public static final String FEATURE_CAMERA_FORNT_REMOSAIC_SUPPORTED =
            "FEATURE_CAMERA_FORNT_REMOSAIC_SUPPORTED";
    public static final String FEATURE_NIGHTSHOT_SCENE_MODE =
            "FEATURE_NIGHTSHOT_SCENE_MODE";
    public static final String FEATURE_CAMERA_FACIAL_RESTORATION =
            "FEATURE_CAMERA_FACIAL_RESTORATION";
    public static final String FEATURE_PREVIEW_PORTRAIT =
            "FEATURE_PREVIEW_PORTRAIT";
    public static final String FEATURE_CAMERA_SUPPORT_WIDE_LENS =
            "FEATURE_CAMERA_SUPPORT_WIDE_LENS";
    public static final String FEATURE_SUPPORT_CONTROL_MOTION_DETECT_BY_APP =
            "FEATURE_SUPPORT_CONTROL_MOTION_DETECT_BY_APP";
    public static final String FEATURE_CAMERA_PORTRAIT_REPAIR =
            "FEATURE_CAMERA_PORTRAIT_REPAIR";
    public static final String FEATURE_CAMERA_MOTION_BOKEH_POST_PROCESS =
            "FEATURE_CAMERA_MOTION_BOKEH_POST_PROCESS";
    public static final String FEATURE_FOCUS_STATE_UI =
            "FEATURE_FOCUS_STATE_UI";
    public static final String FEATURE_CAMERA_SWAP_UV =
            "FEATURE_CAMERA_SWAP_UV";
    public static final String FEATURE_CAMERA_FRONT_MIN_CROP_RATIO =
            "FEATURE_CAMERA_FRONT_MIN_CROP_RATIO";
    public static final String FEATURE_CAMERA_REMOVE_PURPLE_EDGE =
            "FEATURE_CAMERA_REMOVE_PURPLE_EDGE";
    /**
     * This is the only value here in mixed case, and it is kept exactly as written, so a lookup
     * must pass the same casing.
     */
    public static final String FEATURE_NCF_CaptureModeEnable =
            "FEATURE_NCF_CaptureModeEnable";
    public static final String FEATURE_EXPOSURE_METERING =
            "FEATURE_EXPOSURE_METERING";
    public static final String FEATURE_OFFLINE_LIB_NAME =
            "FEATURE_OFFLINE_LIB_NAME";
    public static final String FEATURE_CAMERA_GOOGLE_FILTER =
            "FEATURE_CAMERA_GOOGLE_FILTER";
    public static final String FEATURE_CAMERA_BACK_FACE_FRAME_DISPLAY =
            "FEATURE_CAMERA_BACK_FACE_FRAME_DISPLAY";
    public static final String FEATURE_DISABLE_SHOT2SHOT_RDD_DUMP =
            "FEATURE_DISABLE_SHOT2SHOT_RDD_DUMP";
    public static final String FEATURE_REMOVE_G_DEPTH =
            "FEATURE_REMOVE_G_DEPTH";
    public static final String FEATURE_HAL_COUNTDOWN_GLYPH =
            "FEATURE_HAL_COUNTDOWN_GLYPH";
    /**
     * FEATURE_EXPERT_EV_VALUE_THRESHOLD stands alone and is distinct from the EV_MINUS keys
     * further down.
     */
    public static final String FEATURE_EXPERT_EV_VALUE_THRESHOLD =
            "FEATURE_EXPERT_EV_VALUE_THRESHOLD";
    public static final String FEATURE_FRONT_TIME_LAPSE =
            "FEATURE_FRONT_TIME_LAPSE";
    /**
     * A large family of HDR confidence thresholds begins here: LLHDR, LL_RAWHDR, RAWHDR and HDR,
     * each with HIGH and LOW variants. Many also have a FRONT_ form, a BETWEEN_1X2 form or an
     * OUTDOOR form. Every combination is its own string, so a maintainer adding a variant must add
     * a new constant rather than reuse one.
     */
    public static final String FEATURE_LLHDR_CONF_HIGH_THRESHOLD =
            "FEATURE_LLHDR_CONF_HIGH_THRESHOLD";
    public static final String FEATURE_LL_RAWHDR_CONF_LOW_THRESHOLD =
            "FEATURE_LL_RAWHDR_CONF_LOW_THRESHOLD";
    public static final String FEATURE_RAWHDR_CONF_HIGH_THRESHOLD =
            "FEATURE_RAWHDR_CONF_HIGH_THRESHOLD";
    /**
     * BETWEEN_1X2 appears in different positions in different names, for example
     * ..._THRESHOLD_BETWEEN_1X2 here and ..._LOW_BETWEEN_1X2_THRESHOLD below. Each value keeps the
     * exact order of its own name.
     */
    public static final String FEATURE_RAWHDR_CONF_HIGH_THRESHOLD_BETWEEN_1X2 =
            "FEATURE_RAWHDR_CONF_HIGH_THRESHOLD_BETWEEN_1X2";
    public static final String FEATURE_RAWHDR_CONF_LOW_THRESHOLD =
            "FEATURE_RAWHDR_CONF_LOW_THRESHOLD";
    public static final String FEATURE_LLHDR_CONF_LOW_THRESHOLD =
            "FEATURE_LLHDR_CONF_LOW_THRESHOLD";
    public static final String FEATURE_LLHDR_RAW_CONF_HIGH_THRESHOLD =
            "FEATURE_LLHDR_RAW_CONF_HIGH_THRESHOLD";
    public static final String FEATURE_LLHDR_RAW_CONF_HIGH_THRESHOLD_BETWEEN_1X2 =
            "FEATURE_LLHDR_RAW_CONF_HIGH_THRESHOLD_BETWEEN_1X2";
    public static final String FEATURE_LL_RAWHDR_CONF_LOW_BETWEEN_1X2_THRESHOLD =
            "FEATURE_LL_RAWHDR_CONF_LOW_BETWEEN_1X2_THRESHOLD";
    public static final String FEATURE_FRONT_LL_RAWHDR_CONF_LOW_THRESHOLD =
            "FEATURE_FRONT_LL_RAWHDR_CONF_LOW_THRESHOLD";
    public static final String FEATURE_FRONT_LLHDR_CONF_HIGH_THRESHOLD =
            "FEATURE_FRONT_LLHDR_CONF_HIGH_THRESHOLD";
    public static final String FEATURE_FRONT_LLHDR_RAW_CONF_HIGH_THRESHOLD =
            "FEATURE_FRONT_LLHDR_RAW_CONF_HIGH_THRESHOLD";
    public static final String FEATURE_FRONT_RAWHDR_CONF_HIGH_THRESHOLD =
            "FEATURE_FRONT_RAWHDR_CONF_HIGH_THRESHOLD";
    public static final String FEATURE_FRONT_RAWHDR_CONF_LOW_THRESHOLD =
            "FEATURE_FRONT_RAWHDR_CONF_LOW_THRESHOLD";
    /**
     * The FRONT_HDR_UNDER_EXP and OVER_EXP thresholds pair with the non-front
     * FEATURE_HDR_UNDER_EXP_THRESHOLD and FEATURE_HDR_OVER_EXP_THRESHOLD a few lines below.
     */
    public static final String FEATURE_FRONT_HDR_UNDER_EXP_THRESHOLD =
            "FEATURE_FRONT_HDR_UNDER_EXP_THRESHOLD";
    public static final String FEATURE_FRONT_HDR_OVER_EXP_THRESHOLD =
            "FEATURE_FRONT_HDR_OVER_EXP_THRESHOLD";
    public static final String FEATURE_FRONT_HDR_CONF_HIGH_THRESHOLD =
            "FEATURE_FRONT_HDR_CONF_HIGH_THRESHOLD";
    public static final String FEATURE_FRONT_HDR_CONF_LOW_THRESHOLD =
            "FEATURE_FRONT_HDR_CONF_LOW_THRESHOLD";
    public static final String FEATURE_HDR_UNDER_EXP_THRESHOLD =
            "FEATURE_HDR_UNDER_EXP_THRESHOLD";
    public static final String FEATURE_HDR_OVER_EXP_THRESHOLD =
            "FEATURE_HDR_OVER_EXP_THRESHOLD";
    public static final String FEATURE_HDR_CONF_HIGH_THRESHOLD =
            "FEATURE_HDR_CONF_HIGH_THRESHOLD";
    /**
     * The OUTDOOR variants appear for HDR, FRONT_HDR and RAWHDR, and here for FRONT_RAWHDR, each
     * as a separate key.
     */
    public static final String FEATURE_HDR_CONF_HIGH_OUTDOOR_THRESHOLD =
            "FEATURE_HDR_CONF_HIGH_OUTDOOR_THRESHOLD";
    public static final String FEATURE_HDR_CONF_LOW_OUTDOOR_THRESHOLD =
            "FEATURE_HDR_CONF_LOW_OUTDOOR_THRESHOLD";
    public static final String FEATURE_FRONT_HDR_CONF_HIGH_OUTDOOR_THRESHOLD =
            "FEATURE_FRONT_HDR_CONF_HIGH_OUTDOOR_THRESHOLD";
    public static final String FEATURE_FRONT_HDR_CONF_LOW_OUTDOOR_THRESHOLD =
            "FEATURE_FRONT_HDR_CONF_LOW_OUTDOOR_THRESHOLD";
    public static final String FEATURE_HDR_CONF_LOW_THRESHOLD =
            "FEATURE_HDR_CONF_LOW_THRESHOLD";
    public static final String FEATURE_RAWHDR_CONF_LOW_OUTDOOR_THRESHOLD =
            "FEATURE_RAWHDR_CONF_LOW_OUTDOOR_THRESHOLD";
    /**
     * FEATURE_CAMERA_VIDEO_SUPPORT_SAT is separate from FEATURE_CAMERA_DEFAULT_SUPPORT_SAT
     * declared above.
     */
    public static final String FEATURE_CAMERA_VIDEO_SUPPORT_SAT =
            "FEATURE_CAMERA_VIDEO_SUPPORT_SAT";
    public static final String FEATURE_CAMERA_ALGO_PREINITIALIZER =
            "FEATURE_CAMERA_ALGO_PREINITIALIZER";
    public static final String FEATURE_FLASH_SUPPORT_LED =
            "FEATURE_FLASH_SUPPORT_LED";
    public static final String FEATURE_FRONT_PICTURE_SIZE_ALIGN_FILTER =
            "FEATURE_FRONT_PICTURE_SIZE_ALIGN_FILTER";
    public static final String FEATURE_CAMERA_FRONT_DEFAULT_CROP_RATIO =
            "FEATURE_CAMERA_FRONT_DEFAULT_CROP_RATIO";
    public static final String FEATURE_CAMERA_ASD_DETECT =
            "FEATURE_CAMERA_ASD_DETECT";
    public static final String FEATURE_CAMERA_BLOCKED_DETECT =
            "FEATURE_CAMERA_BLOCKED_DETECT";
    /**
     * FEATURE_CAMERA_WB_TEMP_MAX_VALUE is a single key, with no matching minimum key in this list.
     */
    public static final String FEATURE_CAMERA_WB_TEMP_MAX_VALUE =
            "FEATURE_CAMERA_WB_TEMP_MAX_VALUE";
    /**
     * The three motion keys (EV low value, night threshold, daytime threshold) are independent
     * entries.
     */
    public static final String FEATURE_MOTION_EV_LOW_VALUE =
            "FEATURE_MOTION_EV_LOW_VALUE";
    public static final String FEATURE_MOTION_NIGHT_THRESHOLD =
            "FEATURE_MOTION_NIGHT_THRESHOLD";
    public static final String FEATURE_MOTION_DAYTIME_THRESHOLD =
            "FEATURE_MOTION_DAYTIME_THRESHOLD";
    public static final String FEATURE_CAMERA_HDRV5 =
            "FEATURE_CAMERA_HDRV5";
    /**
     * The RATER_DETECT period and threshold keys go with the FEATURE_CAMERA_RATER_DETECT switch
     * two lines below, but all three are looked up separately.
     */
    public static final String FEATURE_RATER_DETECT_PERIOD =
            "FEATURE_RATER_DETECT_PERIOD";
    public static final String FEATURE_RATER_DETECT_THRESHOLD =
            "FEATURE_RATER_DETECT_THRESHOLD";
    public static final String FEATURE_CAMERA_RATER_DETECT =
            "FEATURE_CAMERA_RATER_DETECT";
    public static final String FEATURE_CAMERA_PREF_GALLERY =
            "FEATURE_CAMERA_PREF_GALLERY";
    public static final String FEATURE_CAMERA_DUAL_BOKEH_VERSION =
            "FEATURE_CAMERA_DUAL_BOKEH_VERSION";
    public static final String FEATURE_CAMERA_PHOTO_BEAUTY_FRONT =
            "FEATURE_CAMERA_PHOTO_BEAUTY_FRONT";
    public static final String FEATURE_CAMERA_FRONT_DEHAZE =
            "FEATURE_CAMERA_FRONT_DEHAZE";
    public static final String FEATURE_CAMERA_SUPPORT_HDR_BIT_MASK =
            "FEATURE_CAMERA_SUPPORT_HDR_BIT_MASK";
    public static final String FEATURE_CAMERA_LLHDR =
            "FEATURE_CAMERA_LLHDR";
    /**
     * The ULTRA_HDR switch and its _DEFAULT counterpart are two keys: one string for the switch
     * and one for its default.
     */
    public static final String FEATURE_CAMERA_ULTRA_HDR_SWITCH =
            "FEATURE_CAMERA_ULTRA_HDR_SWITCH";
    public static final String FEATURE_CAMERA_ULTRA_HDR_SWITCH_DEFAULT =
            "FEATURE_CAMERA_ULTRA_HDR_SWITCH_DEFAULT";
    public static final String FEATURE_CAMERA_PHOTO_SUPPORT_RAWHDR =
            "FEATURE_CAMERA_PHOTO_SUPPORT_RAWHDR";
    public static final String FEATURE_CAMERA_NIGHT_VIDEO_FRONT =
            "FEATURE_CAMERA_NIGHT_VIDEO_FRONT";
    /**
     * The slow-motion keys cover a maximum FPS and a 4K flag. Both are distinct from
     * FEATURE_SLOW_MOTION_SIZE above and from FEATURE_CAMERA_SLOW_MOTION_AND_NIGHT_MAX_ZOOM below.
     */
    public static final String FEATURE_CAMERA_SLOW_MOTION_MAX_FPS =
            "FEATURE_CAMERA_SLOW_MOTION_MAX_FPS";
    public static final String FEATURE_CAMERA_SLOW_MOTION_4K_SUPPORT =
            "FEATURE_CAMERA_SLOW_MOTION_4K_SUPPORT";
    /**
     * The four FPS lower-limit keys (60FPS, 30FPS, NIGHT_30FPS and 4K_30FPS) are independent.
     * Nothing here enforces any ordering between their values.
     */
    public static final String FEATURE_CAMERA_VIDEO_60FPS_LOWER_LIMIT =
            "FEATURE_CAMERA_VIDEO_60FPS_LOWER_LIMIT";
    public static final String FEATURE_CAMERA_VIDEO_30FPS_LOWER_LIMIT =
            "FEATURE_CAMERA_VIDEO_30FPS_LOWER_LIMIT";
    public static final String FEATURE_CAMERA_VIDEO_NIGHT_30FPS_LOWER_LIMIT =
            "FEATURE_CAMERA_VIDEO_NIGHT_30FPS_LOWER_LIMIT";
    public static final String FEATURE_CAMERA_VIDEO_4K_30FPS_LOWER_LIMIT =
            "FEATURE_CAMERA_VIDEO_4K_30FPS_LOWER_LIMIT";
    /**
     * The SUPEREIS keys, written without an underscore, are separate from
     * FEATURE_CAMERA_VIDEO_SUPER_EIS_SUPPORTED, written with one, a few lines below. Each value
     * keeps its own spelling.
     */
    public static final String FEATURE_CAMERA_VIDEO_SUPEREIS_60FPS_SUPPORT =
            "FEATURE_CAMERA_VIDEO_SUPEREIS_60FPS_SUPPORT";
    public static final String FEATURE_CAMERA_VIDEO_SUPEREIS_ONLY_UW_SUPPORT =
            "FEATURE_CAMERA_VIDEO_SUPEREIS_ONLY_UW_SUPPORT";
    public static final String FEATURE_CAMERA_VIDEO_SUPEREIS_ZOOM_SUPPORT =
            "FEATURE_CAMERA_VIDEO_SUPEREIS_ZOOM_SUPPORT";
    public static final String FEATURE_CAMERA_VIDEO_SAT_ONLY_1080P30FPS_SUPPORT =
            "FEATURE_CAMERA_VIDEO_SAT_ONLY_1080P30FPS_SUPPORT";
    public static final String FEATURE_CAMERA_VIDEO_SHDR_UW =
            "FEATURE_CAMERA_VIDEO_SHDR_UW";
    public static final String FEATURE_CAMERA_VIDEO_SHDR_FRONT =
            "FEATURE_CAMERA_VIDEO_SHDR_FRONT";
    public static final String FEATURE_CAMERA_4K_60FPS_SAT_SUPPORT =
            "FEATURE_CAMERA_4K_60FPS_SAT_SUPPORT";
    /**
     * The constant's name has a lower-case "4k" but its value uses "4K". Lookups use the value
     * "FEATURE_CAMERA_VIDEO_4K_BITRATE", so the name's casing has no effect on matching.
     */
    public static final String FEATURE_CAMERA_VIDEO_4k_BITRATE =
            "FEATURE_CAMERA_VIDEO_4K_BITRATE";
    /**
     * The bitrate keys come as VIDEO and TIME_LAPS pairs for 4K and 1080P, giving four separate
     * lookup strings.
     */
    public static final String FEATURE_CAMERA_TIME_LAPS_4K_BITRATE =
            "FEATURE_CAMERA_TIME_LAPS_4K_BITRATE";
    public static final String FEATURE_CAMERA_VIDEO_1080P_BITRATE =
            "FEATURE_CAMERA_VIDEO_1080P_BITRATE";
    public static final String FEATURE_CAMERA_TIME_LAPS_1080P_BITRATE =
            "FEATURE_CAMERA_TIME_LAPS_1080P_BITRATE";
    public static final String FEATURE_CAMERA_VIDEO_4K_UW =
            "FEATURE_CAMERA_VIDEO_4K_UW";
    public static final String FEATURE_CAMERA_NIGHT_VIDEO_UW =
            "FEATURE_CAMERA_NIGHT_VIDEO_UW";
    public static final String FEATURE_CAMERA_VIDEO_SUPER_EIS_SUPPORTED =
            "FEATURE_CAMERA_VIDEO_SUPER_EIS_SUPPORTED";
    public static final String FEATURE_CAMERA_VIDEO_RED_LIGHT =
            "FEATURE_CAMERA_VIDEO_RED_LIGHT";
    public static final String FEATURE_CAMERA_FILTER =
            "FEATURE_CAMERA_FILTER";
    public static final String FEATURE_CAMERA_MTK_ABF_MODE_KEY =
            "FEATURE_CAMERA_MTK_ABF_MODE_KEY";
    public static final String FEATURE_CAMERA_MOTION_HDR_CAPTURE =
            "FEATURE_CAMERA_MOTION_HDR_CAPTURE";
    public static final String FEATURE_FRONT_VIDEO_FACE_DETECT =
            "FEATURE_FRONT_VIDEO_FACE_DETECT";
    public static final String FEATURE_ASD_PARAM_REQUEST =
            "FEATURE_ASD_PARAM_REQUEST";
    public static final String FEATURE_CAMERA_DISTORTION_CORRECTION =
            "FEATURE_CAMERA_DISTORTION_CORRECTION";
    public static final String FEATURE_CAMERA_LIB_DISTORTION_CORRECTION =
            "FEATURE_CAMERA_LIB_DISTORTION_CORRECTION";
    public static final String FEATURE_CAMERA_FORCE_HDR =
            "FEATURE_CAMERA_FORCE_HDR";
    /**
     * The four INSENSORZOOM ISO keys (touch offset, touch lower bound, low and high threshold) are
     * independent. FEATURE_INSENSORZOOM_RATIO is declared separately below.
     */
    public static final String FEATURE_INSENSORZOOM_ISO_TOUCH_OFFSET =
            "FEATURE_INSENSORZOOM_ISO_TOUCH_OFFSET";
    public static final String FEATURE_INSENSORZOOM_ISO_TOUCH_LOWBOUND =
            "FEATURE_INSENSORZOOM_ISO_TOUCH_LOWBOUND";
    public static final String FEATURE_INSENSORZOOM_ISO_LOW_THRESHOLD =
            "FEATURE_INSENSORZOOM_ISO_LOW_THRESHOLD";
    public static final String FEATURE_INSENSORZOOM_ISO_HIGH_THRESHOLD =
            "FEATURE_INSENSORZOOM_ISO_HIGH_THRESHOLD";
    /**
     * The three FEATURE_LOCAL_ keys here, along with FEATURE_LOCAL_ASD and FEATURE_LOCAL_BOKEH
     * near the end, are separate entries that share only a prefix.
     */
    public static final String FEATURE_LOCAL_WATER =
            "FEATURE_LOCAL_WATER";
    public static final String FEATURE_LOCAL_PANORAMA =
            "FEATURE_LOCAL_PANORAMA";
    public static final String FEATURE_LOCAL_HDR =
            "FEATURE_LOCAL_HDR";
    public static final String FEATURE_INSENSORZOOM_RATIO =
            "FEATURE_INSENSORZOOM_RATIO";
    public static final String FEATURE_CAMERA_BOKEH_MAX_ZOOM =
            "FEATURE_CAMERA_BOKEH_MAX_ZOOM";
    public static final String FEATURE_CAMERA_MOTION_PHOTO =
            "FEATURE_CAMERA_MOTION_PHOTO";
    public static final String FEATURE_CAMERA_PHOTO_THERMAL_POLICY =
            "FEATURE_CAMERA_PHOTO_THERMAL_POLICY";
    public static final String FEATURE_CAMERA_MOTION_CAPTURE =
            "FEATURE_CAMERA_MOTION_CAPTURE";
    public static final String FEATURE_FLASH_LUX_FRONT_THRESHOLD =
            "FEATURE_FLASH_LUX_FRONT_THRESHOLD";
    /**
     * The SUPER_RESOLUTION key has RAW and INSENSORZOOM variants, each with its own lookup string.
     */
    public static final String FEATURE_CAMERA_SUPER_RESOLUTION =
            "FEATURE_CAMERA_SUPER_RESOLUTION";
    public static final String FEATURE_CAMERA_SUPER_RESOLUTION_RAW =
            "FEATURE_CAMERA_SUPER_RESOLUTION_RAW";
    public static final String FEATURE_CAMERA_SUPER_RESOLUTION_INSENSORZOOM =
            "FEATURE_CAMERA_SUPER_RESOLUTION_INSENSORZOOM";
    public static final String FEATURE_CAMERA_MOTION_CAPTURE_PRIOR =
            "FEATURE_CAMERA_MOTION_CAPTURE_PRIOR";
    /**
     * The constant's name reads FEATURE_CAMERAE_BOKEH_2X, but its value is
     * "FEATURE_CAMERA_BOKEH_2X". Callers refer to it by the constant, while configuration data
     * must use the value's spelling.
     */
    public static final String FEATURE_CAMERAE_BOKEH_2X =
            "FEATURE_CAMERA_BOKEH_2X";
    public static final String FEATURE_CAMERA_VIDEO_MAX_ZOOM =
            "FEATURE_CAMERA_VIDEO_MAX_ZOOM";
    public static final String FEATURE_FRONT_CAMERA_ZOOM =
            "FEATURE_FRONT_CAMERA_ZOOM";
    /**
     * The SUPER_NIGHT key has LITE and SEAMLESS_SWITCH variants, and
     * FEATURE_SUPER_NIGHT_LITE_SHOW_ANIM drops the CAMERA_ part. All four are distinct strings.
     */
    public static final String FEATURE_CAMERA_SUPER_NIGHT =
            "FEATURE_CAMERA_SUPER_NIGHT";
    public static final String FEATURE_CAMERA_SUPER_NIGHT_LITE =
            "FEATURE_CAMERA_SUPER_NIGHT_LITE";
    public static final String FEATURE_SUPER_NIGHT_LITE_SHOW_ANIM =
            "FEATURE_SUPER_NIGHT_LITE_SHOW_ANIM";
    public static final String FEATURE_CAMERA_SUPER_NIGHT_SEAMLESS_SWITCH =
            "FEATURE_CAMERA_SUPER_NIGHT_SEAMLESS_SWITCH";
    public static final String FEATURE_CAMERA_SUPER_PORTRAIT =
            "FEATURE_CAMERA_SUPER_PORTRAIT";
    public static final String FEATURE_CAMERA_SUPER_PORTRAIT_THRESHOLD =
            "FEATURE_CAMERA_SUPER_PORTRAIT_THRESHOLD";
    public static final String FEATURE_CAMERA_TURBONIGHT =
            "FEATURE_CAMERA_TURBONIGHT";
    public static final String FEATURE_HDR5_CAL_EV_BY_TUNING =
            "FEATURE_HDR5_CAL_EV_BY_TUNING";
    public static final String FEATURE_VENDOR_STRUCT =
            "FEATURE_VENDOR_STRUCT";
    public static final String FEATURE_ENABLE_LOG_EXTRA_MSG =
            "FEATURE_ENABLE_LOG_EXTRA_MSG";
    public static final String FEATURE_SUPPORT_ST_RAWHDR_V1 =
            "FEATURE_SUPPORT_ST_RAWHDR_V1";
    public static final String FEATURE_HDR5_NIGHT_LUX_THRESHOLD =
            "FEATURE_HDR5_NIGHT_LUX_THRESHOLD";
    /**
     * The NTC_TYPE key and its _SWITCH_DEFAULT counterpart are two entries, the same pattern as
     * the ULTRA_HDR pair above.
     */
    public static final String FEATURE_LOWER_PREVIEW_FPS_NTC_TYPE =
            "FEATURE_LOWER_PREVIEW_FPS_NTC_TYPE";
    public static final String FEATURE_LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT =
            "FEATURE_LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT";
    public static final String FEATURE_CAMERA_FACE_MASK_DETECTION =
            "FEATURE_CAMERA_FACE_MASK_DETECTION";
    public static final String FEATURE_CAMERA_4K_60FPS_SUPPORT =
            "FEATURE_CAMERA_4K_60FPS_SUPPORT";
    public static final String FEATURE_CROP_BOKEH_SIZE =
            "FEATURE_CROP_BOKEH_SIZE";
    public static final String FEATURE_CAMERA_FACEPLUS_ASD_DETECT =
            "FEATURE_CAMERA_FACEPLUS_ASD_DETECT";
    public static final String FEATURE_CAMERA_FACE_RECT_AUTO_DISAPPEAR =
            "FEATURE_CAMERA_FACE_RECT_AUTO_DISAPPEAR";
    public static final String FEATURE_FRONT_CAM_USE_QCFA_SIZE_DEFAULT =
            "FEATURE_FRONT_CAM_USE_QCFA_SIZE_DEFAULT";
    /**
     * The dual-bokeh night EV keys come as MINUS and MINUS_PLUS values. The SINGLE_BOKEH,
     * SUPERNIGHT and FRONT_SUPERNIGHT forms further down follow the same pairing.
     */
    public static final String FEATURE_DUAL_BOKEH_NIGHT_EV_MINUS_VALUE =
            "FEATURE_DUAL_BOKEH_NIGHT_EV_MINUS_VALUE";
    public static final String FEATURE_DUAL_BOKEH_NIGHT_EV_MINUS_PLUS_VALUE =
            "FEATURE_DUAL_BOKEH_NIGHT_EV_MINUS_PLUS_VALUE";

    /**
     * A final block of keys follows, from here to the end of the list.
     */
    public static final String FEATURE_SUPPORT_TOPAPP_CPU_LIMIT =
            "FEATURE_SUPPORT_TOPAPP_CPU_LIMIT";
    public static final String FEATURE_SUPPORT_BOKEH_ZOOM_2X_TELE =
            "FEATURE_SUPPORT_BOKEH_ZOOM_2X_TELE";
    public static final String FEATURE_FRONT_SUPPLEMENTARY_LIGHT_LEAKAGE =
            "FEATURE_FRONT_SUPPLEMENTARY_LIGHT_LEAKAGE";
    public static final String FACE_DETECTION_PERIOD =
            "FACE_DETECTION_PERIOD";
    public static final String FEATURE_AE_CUSTOM_CALC_HDR_INFO =
            "FEATURE_AE_CUSTOM_CALC_HDR_INFO";
    public static final String FEATURE_AE_CUSTOM_CALC_INFO =
            "FEATURE_AE_CUSTOM_CALC_INFO";
    /**
     * The value "FEATURE_AE_FPS" omits the _MIN that ends the constant's name. Configuration data
     * must use the shorter string to match this key.
     */
    public static final String FEATURE_AE_FPS_MIN =
            "FEATURE_AE_FPS";
    public static final String FEATURE_AF_LENS_STATUS_TRACKING =
            "FEATURE_AF_LENS_STATUS_TRACKING";
    public static final String FEATURE_ALGO_POLICY_VERSION_1 =
            "FEATURE_ALGO_POLICY_VERSION_1";
    public static final String FEATURE_CAMERA_DETECT_DOC_UW =
            "FEATURE_CAMERA_DETECT_DOC_UW";
    public static final String FEATURE_CAMERA_DISABLE_HDR_LUX_THRESHOLD_MAIN =
            "FEATURE_CAMERA_DISABLE_HDR_LUX_THRESHOLD_MAIN";
    public static final String FEATURE_CAMERA_DISABLE_HDR_LUX_THRESHOLD_UW =
            "FEATURE_CAMERA_DISABLE_HDR_LUX_THRESHOLD_UW";
    public static final String FEATURE_CAMERA_FRONT_CAPTURE_DOWNSCALE =
            "FEATURE_CAMERA_FRONT_CAPTURE_DOWNSCALE";
    /**
     * The three ISO100 gain-factor values spell "GAI_FACTOR" where the constant names spell
     * "GAIN_FACTOR". Matching uses the value spelling, so the names cannot be used as search text
     * in configuration data.
     */
    public static final String FEATURE_CAMERA_ISO100_GAIN_FACTOR_FRONT =
            "FEATURE_CAMERA_ISO100_GAI_FACTOR_FRONT";
    public static final String FEATURE_CAMERA_ISO100_GAIN_FACTOR_MAIN =
            "FEATURE_CAMERA_ISO100_GAI_FACTOR_MAIN";
    public static final String FEATURE_CAMERA_ISO100_GAIN_FACTOR_UW =
            "FEATURE_CAMERA_ISO100_GAI_FACTOR_UW";
    public static final String FEATURE_CAMERA_PRESHOT2SEE =
            "FEATURE_CAMERA_PRESHOT2SEE";
    public static final String FEATURE_CAMERA_QCOM_OFFLINE_MMF =
            "FEATURE_CAMERA_QCOM_OFFLINE_MMF";
    public static final String FEATURE_CAMERA_SETTING_HDR =
            "FEATURE_CAMERA_SETTING_HDR";
    public static final String FEATURE_CAMERA_SINGLE_BOKEH =
            "FEATURE_CAMERA_SINGLE_BOKEH";
    public static final String FEATURE_CAMERA_SKIPPED_RDD_PROCESS =
            "FEATURE_CAMERA_SKIPPED_RDD_PROCESS";
    public static final String FEATURE_CAMERA_SLOW_MOTION_AND_NIGHT_MAX_ZOOM =
            "FEATURE_CAMERA_SLOW_MOTION_AND_NIGHT_MAX_ZOOM";
    public static final String FEATURE_CAPTURE_PREVIEW_THUMBNAIL =
            "FEATURE_CAPTURE_PREVIEW_THUMBNAIL";
    /**
     * The FOCALLENGTH_BACK and FOCALLENGTH_FRONT threshold keys here, including the mode-specific
     * PANO, ACTIONMODE and TIMELAPSE ones, are separate from both the *_DEFAULT_THRESHOLD keys and
     * the *_FOCALLENGTH_VALUE_THRESHOLD keys above.
     */
    public static final String FEATURE_FOCALLENGTH_BACK_HIGHQUALITY_PANO_THRESHOLD =
            "FEATURE_FOCALLENGTH_BACK_HIGHQUALITY_PANO_THRESHOLD";
    public static final String FEATURE_FOCALLENGTH_BACK_THRESHOLD =
            "FEATURE_FOCALLENGTH_BACK_THRESHOLD";
    public static final String FEATURE_FOCALLENGTH_BACK_VIDEO_ACTIONMODE_THRESHOLD =
            "FEATURE_FOCALLENGTH_BACK_VIDEO_ACTIONMODE_THRESHOLD";
    public static final String FEATURE_FOCALLENGTH_FRONT_THRESHOLD =
            "FEATURE_FOCALLENGTH_FRONT_THRESHOLD";
    public static final String FEATURE_FOCALLENGTH_FRONT_VIDEO_TIMELAPSE_THRESHOLD =
            "FEATURE_FOCALLENGTH_FRONT_VIDEO_TIMELAPSE_THRESHOLD";
    public static final String FEATURE_FOCALLENGTH_THRESHOLD =
            "FEATURE_FOCALLENGTH_THRESHOLD";
    /**
     * The night-detection thresholds are split by FRONT, REAR, UW and VIDEO, with NIGHT,
     * SUPER_NIGHT and DARK_VISION levels. Each combination is its own key.
     */
    public static final String FEATURE_FRONT_DETECT_NIGHT_THRESHOLD =
            "FEATURE_FRONT_DETECT_NIGHT_THRESHOLD";
    public static final String FEATURE_FRONT_DETECT_SUPER_NIGHT_THRESHOLD =
            "FEATURE_FRONT_DETECT_SUPER_NIGHT_THRESHOLD";
    public static final String FEATURE_FRONT_LLHDR_CONF_LOW_THRESHOLD =
            "FEATURE_FRONT_LLHDR_CONF_LOW_THRESHOLD";
    public static final String FEATURE_FRONT_RAWHDR_CONF_LOW_OUTDOOR_THRESHOLD =
            "FEATURE_FRONT_RAWHDR_CONF_LOW_OUTDOOR_THRESHOLD";
    public static final String FEATURE_FRONT_SINGLEBOKEH_DETECT_SUPER_NIGHT_THRESHOLD =
            "FEATURE_FRONT_SINGLEBOKEH_DETECT_SUPER_NIGHT_THRESHOLD";
    public static final String FEATURE_FRONT_SUPERNIGHT_EV_MINUS_PLUS_VALUE =
            "FEATURE_FRONT_SUPERNIGHT_EV_MINUS_PLUS_VALUE";
    public static final String FEATURE_FRONT_SUPERNIGHT_EV_MINUS_VALUE =
            "FEATURE_FRONT_SUPERNIGHT_EV_MINUS_VALUE";
    public static final String FEATURE_FRONT_VIDEO_DETECT_NIGHT_THRESHOLD =
            "FEATURE_FRONT_VIDEO_DETECT_NIGHT_THRESHOLD";
    public static final String FEATURE_HDR_AUTO =
            "FEATURE_HDR_AUTO";
    public static final String FEATURE_LINEAR_LAYOUT_SETTING_UI =
            "FEATURE_LINEAR_LAYOUT_SETTING_UI";
    public static final String FEATURE_LOCAL_ASD =
            "FEATURE_LOCAL_ASD";
    public static final String FEATURE_LOCAL_BOKEH =
            "FEATURE_LOCAL_BOKEH";
    public static final String FEATURE_MAIN_UI_INFLATE_STRATEGY =
            "FEATURE_MAIN_UI_INFLATE_STRATEGY";
    public static final String FEATURE_MEDIA_BURST_PHOTO =
            "FEATURE_MEDIA_BURST_PHOTO";
    public static final String FEATURE_MEDIA_PICTURE_SIZE_NUM =
            "FEATURE_MEDIA_PICTURE_SIZE_NUM";
    public static final String FEATURE_MOBILE_PHONE_U_MODLE =
            "FEATURE_MOBILE_PHONE_U_MODLE";
    public static final String FEATURE_MORE_LOGO_IN_PHOTOS =
            "FEATURE_MORE_LOGO_IN_PHOTOS";
    public static final String FEATURE_RAWHDR_CONF_LOW_THRESHOLD_BETWEEN_1X2 =
            "FEATURE_RAWHDR_CONF_LOW_THRESHOLD_BETWEEN_1X2";
    public static final String FEATURE_REAR_BOKEH_DETECT_SUPER_NIGHT_THRESHOLD =
            "FEATURE_REAR_BOKEH_DETECT_SUPER_NIGHT_THRESHOLD";
    public static final String FEATURE_REAR_DETECT_DARK_VISION_THRESHOLD =
            "FEATURE_REAR_DETECT_DARK_VISION_THRESHOLD";
    public static final String FEATURE_REAR_DETECT_NIGHT_THRESHOLD =
            "FEATURE_REAR_DETECT_NIGHT_THRESHOLD";
    public static final String FEATURE_REAR_DETECT_SUPER_NIGHT_THRESHOLD =
            "FEATURE_REAR_DETECT_SUPER_NIGHT_THRESHOLD";
    public static final String FEATURE_SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS_VALUE =
            "FEATURE_SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS_VALUE";
    public static final String FEATURE_SINGLE_BOKEH_NIGHT_EV_MINUS_VALUE =
            "FEATURE_SINGLE_BOKEH_NIGHT_EV_MINUS_VALUE";
    public static final String FEATURE_SINGLE_BOKEH_VALUE_SHINE_LEVEL =
            "FEATURE_SINGLE_BOKEH_VALUE_SHINE_LEVEL";
    public static final String FEATURE_SINGLE_BOKEH_VALUE_SHINE_THRESHOLD =
            "FEATURE_SINGLE_BOKEH_VALUE_SHINE_THRESHOLD";
    public static final String FEATURE_SUPERNIGHT_EV_MINUS_PLUS_VALUE =
            "FEATURE_SUPERNIGHT_EV_MINUS_PLUS_VALUE";
    public static final String FEATURE_SUPERNIGHT_EV_MINUS_VALUE =
            "FEATURE_SUPERNIGHT_EV_MINUS_VALUE";
    public static final String FEATURE_SUPERWIDE_BACK_FOCALLENGTH_VALUE_THRESHOLD =
            "FEATURE_SUPERWIDE_BACK_FOCALLENGTH_VALUE_THRESHOLD";
    public static final String FEATURE_SUPERWIDE_SENSOR_DIAGONAL_LENGTH_THRESHOLD =
            "FEATURE_SUPERWIDE_SENSOR_DIAGONAL_LENGTH_THRESHOLD";
    public static final String FEATURE_SUPPORT_CAMERA_DETECT_DOC =
            "FEATURE_SUPPORT_CAMERA_DETECT_DOC";
    public static final String FEATURE_SUPPORT_FOODANDFLOWER_NEWTUNINGTAG =
            "FEATURE_SUPPORT_FOODANDFLOWER_NEWTUNINGTAG";
    public static final String FEATURE_THIRD_PARTY_CANCEL_BTN =
            "FEATURE_THIRD_PARTY_CANCEL_BTN";
    public static final String FEATURE_UW_DETECT_NIGHT_THRESHOLD =
            "FEATURE_UW_DETECT_NIGHT_THRESHOLD";
    public static final String FEATURE_UW_DETECT_SUPER_NIGHT_THRESHOLD =
            "FEATURE_UW_DETECT_SUPER_NIGHT_THRESHOLD";
    public static final String FEATURE_VIDEO_DETECT_NIGHT_THRESHOLD =
            "FEATURE_VIDEO_DETECT_NIGHT_THRESHOLD";
    /**
     * The last few keys have no FEATURE_ prefix in either name or value.
     */
    public static final String PORTRAIT_ZOOM_COMPENSATION_VALUE =
            "PORTRAIT_ZOOM_COMPENSATION_VALUE";
    public static final String SCREEN_FLASH_BRIGHTNESS_VALUE_ON_CAPTURING =
            "SCREEN_FLASH_BRIGHTNESS_VALUE_ON_CAPTURING";
    /**
     * The lookup string here is the camel-case "mScreenFlashTimeout", not the constant's name, so
     * it must be matched exactly as written.
     */
    public static final String SCREEN_FLASH_TIMEOUT =
            "mScreenFlashTimeout";
    public static final String SMILE_FACE_DETECT_MIN_SCORE =
            "SMILE_FACE_DETECT_MIN_SCORE";
    /**
     * Package-private, unlike the other keys. Only classes in com.taltato.common.utils can refer
     * to it.
     */
    static final String THIRD_PART_FEATURE_SWITCHER =
            "THIRD_PART_FEATURE_SWITCHER";

    /**
     * Creates the only instance on the first call and returns that same object on later calls. The
     * constructor is private, so this is the only way to get an instance, which is needed for
     * init(Context).
     */
    public static FeatureConfig getInstance() {
        if (mInstance == null) {
            mInstance = new FeatureConfig();
        }
        return mInstance;
    }

    private FeatureConfig() {
    }

    /**
     * Reads a system property and upper-cases it with Locale.ENGLISH, so the result does not
     * depend on the device language. An empty string is returned only when SystemProperties gives
     * back null. Example: with upperCase true, a property "abc" comes back as "ABC".
     */
    public static String get(String key, boolean upperCase) {
        String value = SystemProperties.get(key);
        if (value != null) {
            return upperCase ? value.toUpperCase(Locale.ENGLISH) : value;
        }
        return "";
    }

    /**
     * Returns the raw property value unchanged, with no upper-casing.
     */
    public static String get(String key) {
        return get(key, false);
    }

    // Returns the property upper-cased, or the default unchanged if there is no value.
    public static String get(String key, String defaultValue) {
        // SystemProperties substitutes defaultValue when the key has no value, so the default then
        // goes through toUpperCase as well. Example: an unset key with default "on" returns "ON".
        // Unlike get(key, boolean), this uses the device's default locale for upper-casing.
        String value = SystemProperties.get(key, defaultValue);
        return value != null ? value.toUpperCase() : defaultValue;
    }

    /**
     * Falls back to false when SystemProperties finds no boolean value for the key.
     */
    public static boolean getBoolean(String key) {
        return SystemProperties.getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return SystemProperties.getBoolean(key, defaultValue);
    }

    /**
     * Builds the parser only on the first call. Later calls, even with a different Context, keep
     * the first parser. This is an instance method, yet it fills a static field that the static
     * getters below depend on.
     */
    public void init(Context context) {
        if (mFeatureConfigParser == null) {
            mFeatureConfigParser = new FeatureConfigParser(context);
        }
    }

    /**
     * Delegates to the parser's getFinalProductBrand, so init must have run first or this throws a
     * NullPointerException.
     */
    public static String getCustomerBrand() {
        return mFeatureConfigParser.getFinalProductBrand();
    }

    /**
     * Delegates to the parser, so it needs init to have run first.
     */
    public static String getCustomerCountry() {
        return mFeatureConfigParser.getCustomerCountry();
    }

    /**
     * Delegates to the parser, so it needs init to have run first.
     */
    public static String getProductName() {
        return mFeatureConfigParser.getProductName();
    }

    /**
     * Delegates to the parser, so it needs init to have run first.
     */
    public static String getDeviceName() {
        return mFeatureConfigParser.getDeviceName();
    }

    /**
     * Delegates to the parser, so it needs init to have run first.
     */
    public static String getDeviceBrand() {
        return mFeatureConfigParser.getDeviceBrand();
    }

    /**
     * Reads the property directly rather than through the parser, so it works before init, and the
     * value is not upper-cased.
     */
    public static String getProductModel() {
        return get("ro.product.model");
    }

    public static String getOperator() {
        // Reads the property as is and logs the value it got at debug level before returning it.
        String operator = get("ro.nothing.operator");
        LogUtil.d(TAG, "getOperator: " + operator);
        return operator;
    }

    /**
     * Package-private, so only code in this package can call it. Returns the raw property string,
     * which is empty when the property comes back null.
     */
    static String getFlashRatio() {
        return get("vendor.flash_ratio");
    }

    public static boolean getSystemWaterMarkValue() {
        // Returns true only when the property equals "1", ignoring case. Example: "1" gives true,
        // while "true", "0" or an unset property give false.
        return "1".equalsIgnoreCase(get("persist.sys.camera.watermark"));
    }

    /**
     * Delegates to the parser with the caller's default; needs init to have run first.
     */
    public static boolean getFinalConfig(String key, boolean defaultValue) {
        return mFeatureConfigParser.getFinalConfig(key, defaultValue);
    }

    /**
     * Returns whatever the parser returns, including null. The overloads below replace a null with
     * a default.
     */
    public static String getFinalConfigString(String key) {
        return mFeatureConfigParser.getFinalConfigString(key);
    }

    public static String getFinalConfigString(String key, String defaultValue) {
        // Only null falls back to defaultValue; an empty string from the parser is returned as it
        // is. Example: parser null with default "x" gives "x".
        String finalConfigString = mFeatureConfigParser.getFinalConfigString(key);
        return finalConfigString != null ? finalConfigString : defaultValue;
    }

    public static String getFinalConfigString(String key, int defaultValue) {
        String finalConfigString = mFeatureConfigParser.getFinalConfigString(key);
        // Converts the int default only on the fallback path. Example: a parser null with default
        // 5 returns "5", while a parser value "8" returns "8".
        return finalConfigString == null ? String.valueOf(defaultValue) : finalConfigString;
    }
}
