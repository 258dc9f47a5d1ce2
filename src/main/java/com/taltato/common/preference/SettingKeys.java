/*
 * Holds the string keys that name camera settings, the string values some of those settings take,
 * and integer row indices for a subset of the keys. A static block registers each row index with
 * its key in a SparseArray. It then builds a HashMap running the other way, so getKeyByIndex and
 * getIndexByKey translate both ways from the same pairs. Both tables are filled once during class
 * initialization, and no method in the class changes them afterwards. needUpdatePreview returns
 * true for a fixed set of keys, and the PERSIST arrays group keys into global, local, video and
 * professional lists.
 */
package com.taltato.common.preference;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * camera preference.
 */
public class SettingKeys {
    /**
     * Lookups match on the string value, not on the constant's name. Changing a value changes
     * which getIndexByKey calls succeed and which needUpdatePreview cases match. Two constants
     * with the same value would be two case labels with the same value in the switch, which does
     * not compile.
     */
    public static final String KEY_CAMERA_MODULE = "pref_camera_module_key";
    public static final String KEY_CAMERA_ID = "pref_camera_id_key";
    public static final String KEY_VIDEO_QUALITY = "pref_video_quality_key";
    public static final String KEY_VIDEO_ENCODER = "pref_video_encoder_key";
    public static final String KEY_VIDEO_FPS = "pref_video_fps_key";
    public static final String KEY_VIDEO_BEAUTY = "pref_video_beauty_key";
    public static final String KEY_VIDEO_STABILIZATION = "pref_video_stabilization_key";
    public static final String KEY_VIDEO_SUPER_EIS = "pref_video_super_eis_key";
    public static final String KEY_VIDEO_NIGHT = "pref_video_night_key";
    public static final String KEY_VIDEO_HDR_PLUS = "pref_video_hdr_plus_key";
    public static final String KEY_VIDEO_SHDR = "pref_video_shdr_key";
    public static final String KEY_VIDEO_AUTO_MARCO = "pref_video_auto_marco_key";
    public static final String KEY_PHOTO_MFNR = "pref_photo_mfnr_key";
    public static final String KEY_GENDER_ESTIMATE = "pref_gender_estimate_key";
    public static final String KEY_HDR = "pref_hdr_d_key";
    public static final String KEY_SCENE_MODE = "pref_camera_scenemode_key";
    public static final String KEY_FLASH_MODE = "pref_camera_flashmode_key";
    public static final String KEY_WB_MODE = "pref_camera_wb_mode_key";
    public static final String KEY_ISO = "pref_camera_iso_key";
    public static final String KEY_EXPOSURE = "pref_camera_exposure_key";
    public static final String KEY_SHUTTER_SPEED = "pref_camera_shutterspeed_key";
    public static final String KEY_SATURATION = "pref_camera_saturation_key";
    public static final String KEY_RECORD_LOCATION = "pref_camera_recordlocation_key";
    /**
     * Registered in the static block under ROW_SETTING_CUSTOM_VOL_KEY (8); no row constant carries
     * the same name.
     */
    public static final String KEY_CAMERA_VOLUME_KEY = "pref_camera_volume_key";
    public static final String KEY_CAMERA_SUPER_MACRO = "pref_super_macro_key";
    public static final String KEY_ANTI_BANDING = "pref_camera_antibanding_key";
    public static final String KEY_CAMERA_GOOGLE_LENS = "pref_google_lens_key";
    /**
     * Registered under ROW_SETTING_CAMERA_SAVE_POS (19) and listed in PERSIST_GLOBAL_PREF_KEYS.
     */
    public static final String KEY_CAMERA_SAVE_POS = "pref_save_pos_key";
    public static final String KEY_CAMERA_ZSD = "pref_camera_zsd_key";
    public static final String KEY_CAMERA_MESH_LINE = "pref_camera_mesh_line_key";
    public static final String KEY_CAPTURE_MIRROR = "pref_capture_mirror_key";
    public static final String KEY_CAMERA_SHUTTER_WATERMARK = "pref_shutter_watermark_key";
    public static final String KEY_CAMERA_RAW_FILE = "pref_raw_file_key";
    public static final String KEY_CAMERA_COLOR_MODE = "pref_color_mode_key";
    /**
     * Has row 35 (ROW_SETTING_FILTER) and is one of the keys for which needUpdatePreview returns
     * true. It appears in none of the PERSIST arrays.
     */
    public static final String KEY_CAMERA_FILTER = "pref_filter_key";
    public static final String KEY_CAMERA_SHUTTER_WATERMARK_LOGO =
            "pref_shutter_watermark_logo_key";
    public static final String KEY_CAMERA_SHUTTER_WATERMARK_DATE =
            "pref_shutter_watermark_date_key";
    public static final String KEY_CAMERA_EXPOSURE_METERING = "pref_exposure_metering_key";
    /**
     * Registered under ROW_SETTING_MOTION_PHOTO (43). needUpdatePreview returns true for it, but
     * it is in no PERSIST array.
     */
    public static final String KEY_MOTION_PHOTO = "pref_live_photo_key";
    public static final String KEY_WB_TEMP = "pref_camera_wb_temp_key";
    /**
     * Unlike most keys here, this value and some later ones, such as the HDR exposure thresholds
     * and the dehaze keys, carry no "_key" suffix. Callers must use the constant rather than
     * retyping the string, or lookups will miss.
     */
    public static final String KEY_DISTORTION_CORRECTION = "pref_distortion_correction";
    public static final String KEY_HDR_OVER_EXP_THRESHOLD = "pref_camera_hdr_over_exp_threshold";
    public static final String KEY_HDR_UNDER_EXP_THRESHOLD = "pref_camera_hdr_under_exp_threshold";

    /************************************ Debug ********************************/
    public static final String KEY_DEBUG_SETTING = "pref_debug_setting_key";
    /**
     * Registered under row 89 and listed in no PERSIST array, while KEY_DEBUG_SETTING above it is
     * persisted globally.
     */
    public static final String KEY_FORCE_NIGHT_CAPTURE = "pref_force_night_capture_key";

    /************************************ Portrait ***********************************/
    public static final String KEY_PORTRAIT_LEVEL = "pref_portrait_level_key";
    /**
     * The five face-beauty keys take rows 28 to 32, but in a different order: whitening is 31 and
     * rosy is 32. All five are in PERSIST_GLOBAL_PREF_KEYS.
     */
    public static final String KEY_FB_SMOOTHSKIN = "pref_fb_smoothskin_key";
    public static final String KEY_FB_BIGEYE = "pref_fb_bigeye_key";
    public static final String KEY_FB_THINFACE = "pref_fb_thinface_key";
    public static final String KEY_FB_ROSY = "pref_fb_rosy_key";
    public static final String KEY_FB_WHITENING = "pref_fb_whitening_key";
    public static final String KEY_PORTRAIT_BEAUTY = "pref_portrait_beauty_key";
    public static final String KEY_BOKEH_LEVEL = "pref_bokeh_level_key";
    /**
     * The dual-camera pair (rows 92, 93) is in PERSIST_LOCAL_PREF_KEYS. The single-camera pair
     * below (rows 94, 95) has row indices but is listed in no PERSIST array.
     */
    public static final String KEY_DUAL_CAM_BOKEH_SHINE_THRESHOLD = "pref_dual_cam_bokeh_shine_threshold";
    public static final String KEY_DUAL_CAM_BOKEH_SHINE_LEVEL = "pref_dual_cam_bokeh_shine_level";
    public static final String KEY_SINGLE_CAM_BOKEH_SHINE_THRESHOLD = "pref_single_cam_bokeh_shine_threshold";
    public static final String KEY_SINGLE_CAM_BOKEH_SHINE_LEVEL = "pref_single_cam_bokeh_shine_level";


    /************************************ Bottom Level menu ***********************************/
    public static final String KEY_SCROLL_INDEX_MAIN_CAM = "pref_scroll_index_main_cam_key";
    /**
     * Neither scroll-index key is registered in the static block, so getIndexByKey throws for both
     * of them.
     */
    public static final String KEY_SCROLL_INDEX_WIDE_CAM = "pref_scroll_index_wide_cam_key";
    /**
     * Indexed at row 26 but absent from every PERSIST array.
     */
    public static final String KEY_PREF_RESTORE_DEFAULT = "pref_restore_default_key";

    /************************************ Assist option ***************************************/
    public static final String KEY_SCREEN_FLASH = "pref_camera_screenflash_key";
    public static final String KEY_SHUTTER_TOUCH = "pref_shutter_touch_key";
    public static final String KEY_HIGH_DEFINITION = "pref_high_definition_key";
    public static final String KEY_PRO_RAW = "pref_pro_raw_key";
    public static final String KEY_QRCODE = "pref_qrcode_key";
    /************************************ Filter Effect *****************************************/
    public static final String KEY_FRT_FACE = "pref_camera_frt_face";
    public static final String KEY_FRT_HAIR = "pref_camera_frt_hair";
    /**
     * Has no "pref_" prefix and no row index, so getIndexByKey throws for it.
     */
    public static final String KEY_RETOUCHING = "camera_retouching";
    /************************************ Recording option ***************************************/
    public static final String KEY_TIME_LAPSE_QUALITY = "pref_time_lapse_quality_key";
    public static final String KEY_VIDEO_TIME_LAPSE_FRAME_INTERVAL =
            "pref_video_time_lapse_frame_interval_key";
    /**
     * Its row is 63, separate from KEY_TIME_LAPSE_QUALITY at 65 and from ROW_SETTING_TIME_LAPSE at
     * 14, which maps to the frame-interval key instead.
     */
    public static final String KEY_SLOW_MOTION_QUALITY = "pref_slow_motion_quality_key";

    /**
     * Indexed at row 64 and listed in PERSIST_LOCAL_PREF_KEYS next to KEY_VIDEO_FPS.
     */
    public static final String KEY_SLOW_MOTION_FPS = "pref_slow_motion_fps_key";

    public static final String KEY_HOLD_SHUTTER_KEY = "pref_long_press_shutter_button_key";
    public static final String KEY_HISTOGRAM = "pref_histogram_key";
    public static final String KEY_LEVEL_METER = "pref_level_meter_key";
    public static final String KEY_CAMERA_VIDEO_RED_LIGHT = "pref_video_record_red_light_key";
    public static final String KEY_DEHAZE = "pref_dehaze";
    public static final String KEY_DEHAZE_LEVEL = "pref_dehaze_level";

    /************************************ Level1 menu ******************************************/
    public static final String KEY_PICTURE_SIZE = "pref_camera_picturesize_key";

    /**
     * The ASD effect keys and KEY_CAMERA_ASD_BEFORE_OTA have no row index, so getIndexByKey throws
     * for them. KEY_CAMERA_ASD is registered at row 38 and KEY_ASD_THRESHOLD at row 74.
     */
    public static final String KEY_ASD_EFFECT_SHARPNESS = "pref_asd_effect_sharpness_key";
    public static final String KEY_ASD_EFFECT_SATURATION = "pref_asd_effect_saturation_key";
    public static final String KEY_ASD_EFFECT_CONTRAST = "pref_asd_effect_contrast_key";
    public static final String KEY_CAMERA_ASD = "pref_camera_asd_key";
    /**
     * Registered under ROW_SETTING_ASD_RESULT (57); the constant and row names differ.
     */
    public static final String KEY_ASD_SELECT_KEY = "pref_asd_select_result_key";
    public static final String KEY_ASD_THRESHOLD = "pref_camera_asd_threshold";
    /**
     * Its string is different from KEY_CAMERA_ASD's, so the two name separate entries and are not
     * aliases.
     */
    public static final String KEY_CAMERA_ASD_BEFORE_OTA = "pref_camera_ai_scene_detect_key";
    public static final String KEY_ASD_EFFECT_AE_BRACKET = "pref_asd_effect_ae_bracket_key";
    public static final String KEY_CAMERA_SHUTTER_SOUND = "pref_shutter_sound_key";
    public static final String KEY_CAMERA_FACE_DETECT = "pref_face_detect_key";
    public static final String KEY_MANUAL_FOCUS = "pref_manual_focus_key";

    // Level2
    public static final String KEY_VIDEO_MUTE = "pref_camera_videomute_key";

    /**
     * From here on, the constants are option values rather than keys, and none of them is
     * registered in the index tables. As Strings they must be compared with equals, since ==
     * compares identity and only works reliably for interned literals.
     */
    public static final String RECORD_VIDEO = "video_recording";
    public static final String FORCE = "force";
    public static final String DISABLE = "disable-value";
    /**
     * The quality levels are held as digit strings, not ints. A numeric comparison needs
     * Integer.parseInt first, and compared as text "8" sorts after "10".
     */
    public static final String QUALITY_4K = "8";
    public static final String QUALITY_1080P = "6";
    public static final String QUALITY_720P = "5";
    /**
     * These are the standard MIME type strings for HEVC and AVC, in the form Android's MediaFormat
     * uses for video.
     */
    public static final String HEVC_ENCODE = "video/hevc";
    public static final String AVC_ENCODE = "video/avc";
    public static final String ON = "on";
    public static final String OFF = "off";
    public static final String AUTO = "auto";
    public static final String LED = "led";
    public static final String TORCH = "torch";
    /**
     * Color modes are numeric strings, with COLOR_MODE_OFF as "-1". Every value in the group is
     * distinct, so an equals test tells them apart; parse them before any range comparison.
     */
    public static final String COLOR_MODE_OFF = "-1";
    public static final String COLOR_MODE_NIGHT = "10004";
    public static final String COLOR_MODE_PORTRAIT = "10002";
    public static final String COLOR_MODE_GOURMET = "10019";
    public static final String COLOR_MODE_SUNSET = "10008";
    public static final String COLOR_MODE_FLOWER = "10028";
    public static final String COLOR_MODE_GREENERY = "10029";
    public static final String COLOR_MODE_INDOOR = "10022";
    public static final String COLOR_MODE_PET = "10030";
    public static final String COLOR_MODE_AUTO = "10000";
    public static final String COLOR_MODE_INDOOR_BACKLIGHT_WITHOUT_PORTRAIT = "10024";
    public static final String COLOR_MODE_INDOOR_ALONGLIGHT_WITHOUT_PORTRAIT = "10026";
    public static final String COLOR_MODE_INDOOR_BACKLIGHT_WITH_PORTRAIT = "10023";
    public static final String COLOR_MODE_INDOOR_ALONGLIGHT_WITH_PORTRAIT = "10025";
    public static final String COLOR_MODE_SKY = "10094";
    public static final String COLOR_MODE_OUTDOOR_BACKLIGHT_WITH_PORTRAIT = "10097";
    public static final String COLOR_MODE_OUTDOOR_BACKLIGHT_WITHOUT_PORTRAIT = "10098";

    public static final String COLOR_MODE_SKY_ALONGLIGHT_WITH_PORTRAIT = "10095";
    public static final String COLOR_MODE_SKY_ALONGLIGHT_WITHOUT_PORTRAIT = "10096";

    /**
     * Plain option values. Nothing in the class checks that a stored value belongs to any of these
     * constants.
     */
    public static final String CONTINUOUS_SHOT = "continuous_shot";
    /**
     * The VS values are the two plain strings "standard" and "super"; nothing in the class ties
     * them to a particular key.
     */
    public static final String VS_VALUE_STANDARD = "standard";
    public static final String VS_VALUE_SUPER = "super";
    /**
     * Registered under ROW_SETTING_HIGH_PICTURE_SIZE (54) and listed in PERSIST_GLOBAL_PREF_KEYS,
     * while KEY_PICTURE_SIZE is in the local list.
     */
    public static final String KEY_CAMERA_HIGH_PICTURE_SIZE = "pref_camera_high_picture_size_key";

    public static final String KEY_SHUTTER_SMILE = "pref_shutter_smile_key";
    public static final String KEY_SELF_TIMER = "pref_camera_self_timer_key";
    public static final String KEY_PIC_STRUCT = "pref_pic_struct_key";

    public static final String KEY_PICTURE_ASPECT_RATIO = "pref_camera_picture_aspect_ratio_key";

    public static final String KEY_STICKER = "pref_sticker_key";

    /**
     * Row indices are the integer keys of sSettingsArray. Each one must be unique and lie from 0
     * to sIndexCount minus one. They are not declared in numeric order, so check the whole list
     * before picking a new number.
     */
    public static final int ROW_SETTING_FLASH = 0;
    public static final int ROW_SETTING_CAMERA_ID = 1;
    public static final int ROW_SETTING_EXPOSURE = 2;
    public static final int ROW_SETTING_SCENE_MODE = 3;
    public static final int ROW_SETTING_HDR = 4;
    public static final int ROW_SETTING_WB_MODE = 5;
    public static final int ROW_SETTING_SELF_TIMER = 6;
    public static final int ROW_SETTING_ZSD = 7;
    public static final int ROW_SETTING_CUSTOM_VOL_KEY = 8;
    public static final int ROW_SETTING_GEO_TAG = 9;
    public static final int ROW_SETTING_PICTURE_SIZE = 10;
    public static final int ROW_SETTING_ISO = 11;
    public static final int ROW_SETTING_ANTI_FLICKER = 12;
    public static final int ROW_SETTING_VIDEO_MUTE = 13;
    public static final int ROW_SETTING_TIME_LAPSE = 14;
    public static final int ROW_SETTING_VIDEO_QUALITY = 15;
    /**
     * Saturation is 17 while shutter speed, declared further down, is 16. Declaration order says
     * nothing about row order.
     */
    public static final int ROW_SETTING_SATURATION = 17;

    public static final int ROW_SETTING_FACE_DETECT = 20;
    public static final int ROW_SETTING_SHUTTER_TOUCH = 21;
    public static final int ROW_SETTING_SHUTTER_SMILE = 22;
    /**
     * 18 sits among values in the twenties; the static block still stores it in key order because
     * SparseArray keeps its keys sorted.
     */
    public static final int ROW_SETTING_SHUTTER_SOUND = 18;
    public static final int ROW_SETTING_ASD = 38;
    public static final int ROW_SETTING_RAW_FILE = 34;
    public static final int ROW_SETTING_FILTER = 35;
    /**
     * Mirror is row 24, and needUpdatePreview returns true for its key, KEY_CAPTURE_MIRROR.
     */
    public static final int ROW_SETTING_MIRROR = 24;

    public static final int ROW_SETTING_CAMERA_SAVE_POS = 19;
    /**
     * The assist-line row is paired with KEY_PIC_STRUCT in the static block, not with
     * KEY_CAMERA_MESH_LINE, which has its own row 53.
     */
    public static final int ROW_SETTING_ASSIST_LINE = 23;
    public static final int ROW_SETTING_SHUTTER_SPEED = 16;

    public static final int ROW_SETTING_FB_SMOOTHSKIN = 28;
    public static final int ROW_SETTING_FB_BIGEYE = 29;
    public static final int ROW_SETTING_FB_THINFACE = 30;
    public static final int ROW_SETTING_FB_WHITENING = 31;
    public static final int ROW_SETTING_FB_ROSY = 32;
    public static final int ROW_SETTING_PORTRAIT_LEVEL = 36;
    /**
     * Bokeh level jumps to 52, away from the portrait rows near 36.
     */
    public static final int ROW_SETTING_BOKEH_LEVEL = 52;
    public static final int ROW_SETTING_MANUAL_FOCUS = 33;
    public static final int ROW_SETTING_PREF_RESTORE_DEFAULT = 26;
    public static final int ROW_SETTING_SCREEN_FLASH = 25;
    public static final int ROW_SETTING_VIDEO_EIS = 37;

    public static final int ROW_SETTING_WATERMARK_LOGO = 39;

    /**
     * The watermark date row is 82, far from the logo row at 39, though both keys are persisted
     * globally.
     */
    public static final int ROW_SETTING_WATERMARK_DATE = 82;
    public static final int ROW_SETTING_VIDEO_BEAUTY = 41;
    public static final int ROW_SETTING_ASPECT_RATIO = 42;
    public static final int ROW_SETTING_MOTION_PHOTO = 43;

    /**
     * Paired with KEY_CAMERA_MODULE in the static block.
     */
    public static final int ROW_SETTING_CAMERA_MODE = 27;

    public static final int ROW_SETTING_GENDER_ESTIMATE = 44;

    public static final int ROW_SETTING_VIDEO_NIGHT = 45;
    public static final int ROW_SETTING_STICKER = 46;
    public static final int ROW_SETTING_SUPER_MACRO = 47;
    public static final int ROW_SETTING_GOOGLE_LENS = 48;
    /**
     * The AE area row carries KEY_CAMERA_EXPOSURE_METERING.
     */
    public static final int ROW_SETTING_AE_AREA = 49;
    public static final int ROW_SETTING_VIDEO_FPS = 50;
    public static final int ROW_SETTING_VIDEO_ENCODER = 51;
    public static final int ROW_SETTING_MESH_LINE = 53;
    public static final int ROW_SETTING_HIGH_PICTURE_SIZE = 54;
    public static final int ROW_SETTING_HOLD_SHUTTER = 55;
    public static final int ROW_SETTING_WB_TEMP = 56;
    /**
     * The ASD result row carries KEY_ASD_SELECT_KEY.
     */
    public static final int ROW_SETTING_ASD_RESULT = 57;
    public static final int ROW_SETTING_AEC_SENSITIVITY = 58;
    public static final int ROW_SETTING_AEC_LUX_INDEX = 59;

    public static final int ROW_SETTING_VIDEO_SHDR = 60;
    /**
     * OIS keeps row 61, and needUpdatePreview returns true for KEY_CAMERA_OIS.
     */
    public static final int ROW_SETTING_CAMERA_OIS = 61;
    public static final int ROW_SETTING_PHOTO_MFNR = 62;
    public static final int ROW_SETTING_SLOW_MOTION_QUALITY = 63;
    public static final int ROW_SETTING_SLOW_MOTION_FPS = 64;
    public static final int ROW_SETTING_TIME_LAPSE_QUALITY = 65;
    public static final int ROW_SETTING_HIGH_DEFINITION = 66;
    public static final int ROW_SETTING_PRO_RAW = 67;
    public static final int ROW_SETTING_HISTOGRAM = 68;
    public static final int ROW_SETTING_LEVEL_METER = 69;

    public static final int ROW_SETTING_PORTRAIT_BEAUTY = 70;
    public static final int ROW_SETTING_VIDEO_HDR_PLUS = 71;
    public static final int ROW_SETTING_DEBUG = 72;
    /**
     * The HDR threshold rows are split: high at 73, low at 80, and the outdoor pair at 102 and
     * 103.
     */
    public static final int ROW_SETTING_HDR_THRESHOLD_HIGH = 73;
    public static final int ROW_SETTING_ASD_THRESHOLD = 74;
    public static final int ROW_SETTING_CAMERA_VIDEO_RED_LIGHT = 75;
    public static final int ROW_SETTING_MASK_DETECTION = 76;
    public static final int ROW_SETTING_LLHDR_THRESHOLD_HIGH = 77;
    public static final int ROW_SETTING_LLHDR_LUX = 78;
    public static final int ROW_SETTING_FLASH_LUX_FRONT = 79;
    /**
     * The low threshold rows (80, 81) come after the high ones (73, 77); nothing requires paired
     * rows to be adjacent.
     */
    public static final int ROW_SETTING_HDR_THRESHOLD_LOW = 80;
    public static final int ROW_SETTING_LLHDR_THRESHOLD_LOW = 81;

    /**
     * The over- and under-exposure threshold rows continue from 83, just after the watermark date
     * row at 82.
     */
    public static final int ROW_SETTING_HDR_OVER_EXP_THRESHOLD = 83;
    public static final int ROW_SETTING_HDR_UNDER_EXP_THRESHOLD = 84;

    public static final int ROW_SETTING_FRT_FACE = 85;
    public static final int ROW_SETTING_FRT_HAIR = 86;
    public static final int ROW_SETTING_NIGHT_DETECTION = 87;
    public static final int ROW_SETTING_MOTION_DETECTION = 88;
    public static final int ROW_SETTING_FORCE_NIGHT_CAPTURE = 89;
    public static final int ROW_SETTING_AUTO_MARCO_SELECT = 90;
    public static final int ROW_SETTING_QRCODE = 91;

    public static final int ROW_SETTING_DUAL_CAM_BOKEH_SHINE_THRESHOLD = 92;
    public static final int ROW_SETTING_DUAL_CAM_BOKEH_SHINE_LEVEL = 93;

    public static final int ROW_SETTING_SINGLE_CAM_BOKEH_SHINE_THRESHOLD = 94;
    public static final int ROW_SETTING_SINGLE_CAM_BOKEH_SHINE_LEVEL = 95;

    public static final int ROW_SETTING_VIDEO_SUPER_EIS = 96;
    public static final int ROW_SETTING_VIDEO_AUTO_MARCO = 97;
    /**
     * Row 98 carries KEY_PHOTO_NIGHT_KEY, which is declared further down beside the other keys
     * that follow the row constants.
     */
    public static final int ROW_SETTING_PHOTO_NIGHT = 98;
    public static final int ROW_SETTING_DISTORTION_CORRECTION = 99;
    public static final int ROW_SETTING_DEHAZE_LEVEL = 100;
    public static final int ROW_SETTING_DEHAZE = 101;
    public static final int ROW_SETTING_HDR_THRESHOLD_HIGH_OUTDOOR = 102;
    public static final int ROW_SETTING_HDR_THRESHOLD_LOW_OUTDOOR = 103;
    public static final int ROW_SETTING_BLACK_WHITE = 104;
    public static final int ROW_SETTING_ULTRA_HDR = 105;
    /**
     * 106 is the highest row index declared, which is why sIndexCount is 107.
     */
    public static final int ROW_SETTING_COLOR_MODE = 106;

    /**
     * Equals the highest row index plus one (106 + 1). It serves as the SparseArray's starting
     * capacity and is what getIndexCount returns. A new row above 106 should raise it so it stays
     * an upper bound.
     */
    private static final int sIndexCount = 107;
    /**
     * These keys come after the row constants, but as compile-time constants they are already
     * usable in the static block and in case labels.
     */
    public static final String KEY_AEC_SENSITIVITY = "pref_camera2_aec_sensitivity";
    public static final String KEY_AEC_LUX_INDEX = "pref_camera2_aec_lux_index";
    public static final String KEY_CAMERA_OIS = "pref_camera_ois_key";
    public static final String KEY_PHOTO_NIGHT_KEY= "pref_photo_night_key";
    public static final String KEY_MASK_DETECTION = "pref_camera_mask_detection";
    public static final String KEY_HDR_CONF_THRESHOLD_LOW = "pref_camera_hdr_conf_threshold_low";
    public static final String KEY_HDR_CONF_THRESHOLD_HIGH = "pref_camera_hdr_conf_threshold_high";
    public static final String KEY_HDR_CONF_THRESHOLD_LOW_OUTDOOR = "pref_camera_hdr_conf_threshold_low_outdoor";
    public static final String KEY_HDR_CONF_THRESHOLD_HIGH_OUTDOOR = "pref_camera_hdr_conf_threshold_high_outdoor";
    public static final String KEY_LLHDR_CONF_THRESHOLD_HIGH = "pref_camera_llhdr_conf_threshold_high";
    public static final String KEY_LLHDR_CONF_THRESHOLD_LOW = "pref_camera_llhdr_conf_threshold_low";
    public static final String KEY_LLHDR_LUX = "pref_camera_llhdr_lux";
    /**
     * The value ends in upper-case "FRONT". The exact case matters because HashMap and the switch
     * compare strings case-sensitively.
     */
    public static final String KEY_FLASH_LUX_FRONT = "pref_camera_flash_lux_FRONT";
    public static final String KEY_NIGHT_DETECTION = "pref_night_detection_key";
    public static final String KEY_MOTION_DETECTION = "pref_motion_detection_key";
    /**
     * Registered under ROW_SETTING_AUTO_MARCO_SELECT (90) and listed in PERSIST_GLOBAL_PREF_KEYS.
     */
    public static final String KEY_AUTO_MARCO_SELECT_KEY = "pref_auto_macro_select_key";

    public static final String KEY_CAMERA_BLACK_WHITE = "pref_camera_black_white_key";
    public static final String KEY_ULTRA_HDR = "pref_ultra_hdr";

    /**
     * Static initializers run in textual order, so this array exists before the static block at
     * the end appends into it. The capacity given is only a starting size, and the array grows if
     * more entries are added.
     */
    static final SparseArray<String> sSettingsArray = new SparseArray<>(sIndexCount);
    /**
     * Blank final, assigned only in the static block. It is package-private like sSettingsArray,
     * so code in the same package that changes either table without the other would break the
     * two-way lookup.
     */
    static final Map<String, Integer> sSettingsMap;

    /**
     * Listed keys are grouped as global. The array is public and final, but its elements can still
     * be reassigned by any caller, since final fixes only the reference.
     */
    public static final String[] PERSIST_GLOBAL_PREF_KEYS = {
            KEY_CAMERA_ID, KEY_CAMERA_MODULE,
            KEY_PORTRAIT_BEAUTY, KEY_FB_SMOOTHSKIN,
            KEY_FB_BIGEYE, KEY_FB_THINFACE,
            KEY_FB_ROSY, KEY_FB_WHITENING,
            KEY_GENDER_ESTIMATE, KEY_SELF_TIMER,
            KEY_PIC_STRUCT, KEY_SHUTTER_TOUCH,
            KEY_SHUTTER_SMILE, KEY_CAMERA_SHUTTER_WATERMARK_LOGO,
            KEY_CAMERA_SHUTTER_WATERMARK_DATE, KEY_CAMERA_SHUTTER_SOUND,
            KEY_RECORD_LOCATION,
            KEY_CAMERA_VOLUME_KEY,
            KEY_ANTI_BANDING,
            KEY_CAMERA_SAVE_POS,
            KEY_STICKER,
            KEY_CAMERA_RAW_FILE,
            KEY_HOLD_SHUTTER_KEY,
            KEY_HISTOGRAM, KEY_LEVEL_METER,
            KEY_DEBUG_SETTING,
            KEY_CAMERA_MESH_LINE,
            KEY_CAPTURE_MIRROR,
            KEY_ASD_THRESHOLD, KEY_PRO_RAW,
            KEY_CAMERA_HIGH_PICTURE_SIZE, KEY_VIDEO_ENCODER, KEY_HIGH_DEFINITION,
            KEY_CAMERA_VIDEO_RED_LIGHT,
            KEY_HDR, KEY_FRT_FACE, KEY_FRT_HAIR,
            KEY_NIGHT_DETECTION, KEY_MOTION_DETECTION,
            KEY_PHOTO_MFNR, KEY_AUTO_MARCO_SELECT_KEY,
            KEY_VIDEO_SUPER_EIS, KEY_QRCODE, KEY_VIDEO_SHDR,
            KEY_PHOTO_NIGHT_KEY,
            KEY_DISTORTION_CORRECTION,
            KEY_DEHAZE_LEVEL, KEY_DEHAZE,
            KEY_CAMERA_BLACK_WHITE, KEY_ULTRA_HDR
    };

    /**
     * Local group. The fields here and in the global list need not overlap;
     * KEY_CAMERA_VIDEO_RED_LIGHT appears in both lists.
     */
    public static final String[] PERSIST_LOCAL_PREF_KEYS = {
            KEY_PICTURE_SIZE,
            KEY_PORTRAIT_LEVEL, KEY_BOKEH_LEVEL,
            KEY_FLASH_MODE,
            KEY_VIDEO_QUALITY, KEY_SLOW_MOTION_QUALITY, KEY_CAMERA_ASD,
            KEY_VIDEO_STABILIZATION,
            KEY_VIDEO_NIGHT,
            KEY_SATURATION, KEY_EXPOSURE,
            KEY_ISO, KEY_SHUTTER_SPEED,
            KEY_WB_MODE, KEY_MANUAL_FOCUS,
            KEY_SCREEN_FLASH, KEY_VIDEO_TIME_LAPSE_FRAME_INTERVAL,
            KEY_CAMERA_ZSD, KEY_CAMERA_EXPOSURE_METERING, KEY_VIDEO_FPS,
            KEY_SLOW_MOTION_FPS, KEY_WB_TEMP,
            KEY_AEC_SENSITIVITY, KEY_AEC_LUX_INDEX, KEY_CAMERA_OIS,
            KEY_CAMERA_VIDEO_RED_LIGHT, KEY_MASK_DETECTION, KEY_HDR_CONF_THRESHOLD_LOW,
            KEY_HDR_CONF_THRESHOLD_HIGH, KEY_HDR_CONF_THRESHOLD_HIGH_OUTDOOR,
            KEY_HDR_CONF_THRESHOLD_LOW_OUTDOOR, KEY_LLHDR_CONF_THRESHOLD_LOW,
            KEY_LLHDR_CONF_THRESHOLD_HIGH, KEY_LLHDR_LUX, KEY_HDR_OVER_EXP_THRESHOLD,
            KEY_HDR_UNDER_EXP_THRESHOLD,
            KEY_DUAL_CAM_BOKEH_SHINE_THRESHOLD, KEY_DUAL_CAM_BOKEH_SHINE_LEVEL,
            KEY_CAMERA_COLOR_MODE
    };

    /**
     * Holds KEY_FLASH_MODE alone; the trailing comma is legal in a Java array initializer and adds
     * no element.
     */
    public static final String[] PERSIST_LOCAL_VIDEO_PREF_KEYS = {
            KEY_FLASH_MODE,
    };

    /**
     * Holds KEY_FLASH_MODE alone as well; it is a separate array object, so changing one array's
     * element leaves the other unchanged.
     */
    public static final String[] PERSIST_PROFESSIONAL_PREF_KEYS = {
            KEY_FLASH_MODE,
    };

    /**
     * Reads the SparseArray directly. An index with no entry, such as -1 or 107, returns null
     * rather than throwing, so callers must null-check. For example, 11 returns
     * "pref_camera_iso_key".
     */
    public static String getKeyByIndex(int index) {
        return sSettingsArray.get(index);
    }

    /**
     * Uses the reverse HashMap, so the result always equals the row the static block appended for
     * that key. For example, "pref_camera_iso_key" gives 11, and KEY_CAMERA_MESH_LINE gives 53.
     */
    public static int getIndexByKey(String key) {
        Integer index = sSettingsMap.get(key);
        if (index == null) {
            // A key with no row, or null, which HashMap accepts and maps to nothing, ends here
            // with a RuntimeException, for example "null not found". Unlike getKeyByIndex, this
            // method never returns a sentinel.
            throw new RuntimeException(key + " not found");
        }
        // The Integer is unboxed here, which is safe because the null case was handled above.
        return index;
    }

    /**
     * Counts the registered pairs, which can be fewer than getIndexCount because the row numbers
     * leave gaps. Loop with keyAt and valueAt up to this size rather than over 0 to getIndexCount.
     */
    public static int count() {
        return sSettingsArray.size();
    }

    public static boolean needRecreateSession(String key) {
        return false;
    }

    /**
     * Returns true only for the keys in the case list below and false for every other string,
     * including keys with no row index.
     */
    public static boolean needUpdatePreview(String key) {
        // A switch on a null String throws NullPointerException before any case is tested. Every
        // case label must be a compile-time constant, which all the KEY_ constants are.
        switch (key) {
            case KEY_MANUAL_FOCUS:
            case KEY_CAMERA_FILTER:
            case KEY_ISO:
            case KEY_EXPOSURE:
            case KEY_SHUTTER_SPEED:
            case KEY_WB_TEMP:
            case KEY_CAMERA_EXPOSURE_METERING:
            case KEY_WB_MODE:
            case KEY_VIDEO_FPS:
            case KEY_SATURATION:
            case KEY_MOTION_PHOTO:
            case KEY_HDR:
            case KEY_CAMERA_OIS:
            case KEY_FLASH_MODE:
            case KEY_CAMERA_ZSD:
            case KEY_STICKER:
            case KEY_SCREEN_FLASH:
            case KEY_QRCODE:
            case KEY_ANTI_BANDING:
            case KEY_CAPTURE_MIRROR:
                return true;
            // Every key not listed above falls through to here, so a new key needs its own case to
            // return true.
            default:
                return false;
        }
    }

    /**
     * Returns the fixed bound of 107, not the number of registered rows; see count for that.
     */
    public static int getIndexCount() {
        return sIndexCount;
    }

    static {
        // Java runs this block once, when the class is initialized. SparseArray.append adds at the
        // end only when the index is higher than every existing one; otherwise it falls back to
        // put, which keeps the keys sorted. The out-of-order calls below are therefore fine. A
        // repeated index would replace the earlier key, which then vanishes from the map as well.
        sSettingsArray.append(ROW_SETTING_FLASH, SettingKeys.KEY_FLASH_MODE);
        sSettingsArray.append(ROW_SETTING_CAMERA_ID, SettingKeys.KEY_CAMERA_ID);
        sSettingsArray.append(ROW_SETTING_EXPOSURE, SettingKeys.KEY_EXPOSURE);
        sSettingsArray.append(ROW_SETTING_SCENE_MODE, SettingKeys.KEY_SCENE_MODE);
        sSettingsArray.append(ROW_SETTING_HDR, SettingKeys.KEY_HDR);
        // Row 43 is appended before row 5. append falls back to put for it, and the entry still
        // ends up in key order.
        sSettingsArray.append(ROW_SETTING_MOTION_PHOTO, SettingKeys.KEY_MOTION_PHOTO);
        sSettingsArray.append(ROW_SETTING_WB_MODE, SettingKeys.KEY_WB_MODE);
        sSettingsArray.append(ROW_SETTING_SELF_TIMER, SettingKeys.KEY_SELF_TIMER);
        sSettingsArray.append(ROW_SETTING_ZSD, SettingKeys.KEY_CAMERA_ZSD);
        // The geo-tag row stores KEY_RECORD_LOCATION.
        sSettingsArray.append(ROW_SETTING_GEO_TAG, SettingKeys.KEY_RECORD_LOCATION);
        sSettingsArray.append(ROW_SETTING_PICTURE_SIZE, SettingKeys.KEY_PICTURE_SIZE);
        sSettingsArray.append(ROW_SETTING_ISO, SettingKeys.KEY_ISO);
        sSettingsArray.append(ROW_SETTING_ANTI_FLICKER, SettingKeys.KEY_ANTI_BANDING);
        sSettingsArray.append(ROW_SETTING_VIDEO_MUTE, SettingKeys.KEY_VIDEO_MUTE);
        // The time-lapse row stores the frame-interval key; KEY_TIME_LAPSE_QUALITY is registered
        // separately at row 65.
        sSettingsArray.append(ROW_SETTING_TIME_LAPSE, SettingKeys.KEY_VIDEO_TIME_LAPSE_FRAME_INTERVAL);
        sSettingsArray.append(ROW_SETTING_VIDEO_QUALITY, SettingKeys.KEY_VIDEO_QUALITY);
        sSettingsArray.append(ROW_SETTING_SATURATION, SettingKeys.KEY_SATURATION);
        sSettingsArray.append(ROW_SETTING_FACE_DETECT, SettingKeys.KEY_CAMERA_FACE_DETECT);
        sSettingsArray.append(ROW_SETTING_SHUTTER_TOUCH, SettingKeys.KEY_SHUTTER_TOUCH);
        sSettingsArray.append(ROW_SETTING_SHUTTER_SMILE, SettingKeys.KEY_SHUTTER_SMILE);
        sSettingsArray.append(ROW_SETTING_SHUTTER_SOUND, SettingKeys.KEY_CAMERA_SHUTTER_SOUND);
        sSettingsArray.append(ROW_SETTING_ASD, SettingKeys.KEY_CAMERA_ASD);
        sSettingsArray.append(ROW_SETTING_RAW_FILE, SettingKeys.KEY_CAMERA_RAW_FILE);
        sSettingsArray.append(ROW_SETTING_FILTER, SettingKeys.KEY_CAMERA_FILTER);
        sSettingsArray.append(ROW_SETTING_MIRROR, SettingKeys.KEY_CAPTURE_MIRROR);
        sSettingsArray.append(ROW_SETTING_CAMERA_SAVE_POS, SettingKeys.KEY_CAMERA_SAVE_POS);
        // The assist-line row stores KEY_PIC_STRUCT.
        sSettingsArray.append(ROW_SETTING_ASSIST_LINE, SettingKeys.KEY_PIC_STRUCT);
        sSettingsArray.append(ROW_SETTING_SHUTTER_SPEED, SettingKeys.KEY_SHUTTER_SPEED);
        sSettingsArray.append(ROW_SETTING_CUSTOM_VOL_KEY, SettingKeys.KEY_CAMERA_VOLUME_KEY);
        sSettingsArray.append(ROW_SETTING_FB_SMOOTHSKIN, SettingKeys.KEY_FB_SMOOTHSKIN);
        sSettingsArray.append(ROW_SETTING_FB_BIGEYE, SettingKeys.KEY_FB_BIGEYE);
        sSettingsArray.append(ROW_SETTING_FB_THINFACE, SettingKeys.KEY_FB_THINFACE);
        sSettingsArray.append(ROW_SETTING_FB_WHITENING, SettingKeys.KEY_FB_WHITENING);
        sSettingsArray.append(ROW_SETTING_FB_ROSY, SettingKeys.KEY_FB_ROSY);
        sSettingsArray.append(ROW_SETTING_PORTRAIT_LEVEL, SettingKeys.KEY_PORTRAIT_LEVEL);
        sSettingsArray.append(ROW_SETTING_BOKEH_LEVEL, SettingKeys.KEY_BOKEH_LEVEL);
        sSettingsArray.append(ROW_SETTING_MANUAL_FOCUS, SettingKeys.KEY_MANUAL_FOCUS);
        sSettingsArray.append(ROW_SETTING_PREF_RESTORE_DEFAULT, SettingKeys.KEY_PREF_RESTORE_DEFAULT);
        sSettingsArray.append(ROW_SETTING_SCREEN_FLASH, SettingKeys.KEY_SCREEN_FLASH);
        // Row 37 stores KEY_VIDEO_STABILIZATION, while KEY_VIDEO_SUPER_EIS gets its own row, 96,
        // further down.
        sSettingsArray.append(ROW_SETTING_VIDEO_EIS, SettingKeys.KEY_VIDEO_STABILIZATION);
        sSettingsArray.append(ROW_SETTING_VIDEO_NIGHT, SettingKeys.KEY_VIDEO_NIGHT);
        sSettingsArray.append(ROW_SETTING_WATERMARK_LOGO, SettingKeys.KEY_CAMERA_SHUTTER_WATERMARK_LOGO);
        // Date (82) lands between logo (39) and video beauty (41) in call order, yet ends up after
        // both in the array.
        sSettingsArray.append(ROW_SETTING_WATERMARK_DATE, SettingKeys.KEY_CAMERA_SHUTTER_WATERMARK_DATE);
        sSettingsArray.append(ROW_SETTING_VIDEO_BEAUTY, SettingKeys.KEY_VIDEO_BEAUTY);
        sSettingsArray.append(ROW_SETTING_ASPECT_RATIO, SettingKeys.KEY_PICTURE_ASPECT_RATIO);
        sSettingsArray.append(ROW_SETTING_CAMERA_MODE, SettingKeys.KEY_CAMERA_MODULE);
        sSettingsArray.append(ROW_SETTING_GENDER_ESTIMATE, SettingKeys.KEY_GENDER_ESTIMATE);
        sSettingsArray.append(ROW_SETTING_STICKER, SettingKeys.KEY_STICKER);
        sSettingsArray.append(ROW_SETTING_SUPER_MACRO, SettingKeys.KEY_CAMERA_SUPER_MACRO);
        sSettingsArray.append(ROW_SETTING_GOOGLE_LENS, SettingKeys.KEY_CAMERA_GOOGLE_LENS);
        sSettingsArray.append(ROW_SETTING_AE_AREA, SettingKeys.KEY_CAMERA_EXPOSURE_METERING);
        sSettingsArray.append(ROW_SETTING_VIDEO_FPS, SettingKeys.KEY_VIDEO_FPS);
        sSettingsArray.append(ROW_SETTING_VIDEO_ENCODER, SettingKeys.KEY_VIDEO_ENCODER);
        sSettingsArray.append(ROW_SETTING_MESH_LINE, SettingKeys.KEY_CAMERA_MESH_LINE);
        sSettingsArray.append(ROW_SETTING_HIGH_PICTURE_SIZE, SettingKeys.KEY_CAMERA_HIGH_PICTURE_SIZE);
        sSettingsArray.append(ROW_SETTING_HOLD_SHUTTER, SettingKeys.KEY_HOLD_SHUTTER_KEY);
        sSettingsArray.append(ROW_SETTING_WB_TEMP, SettingKeys.KEY_WB_TEMP);
        sSettingsArray.append(ROW_SETTING_ASD_RESULT, SettingKeys.KEY_ASD_SELECT_KEY);
        sSettingsArray.append(ROW_SETTING_AEC_SENSITIVITY, SettingKeys.KEY_AEC_SENSITIVITY);
        sSettingsArray.append(ROW_SETTING_AEC_LUX_INDEX, SettingKeys.KEY_AEC_LUX_INDEX);
        sSettingsArray.append(ROW_SETTING_VIDEO_SHDR, SettingKeys.KEY_VIDEO_SHDR);
        sSettingsArray.append(ROW_SETTING_CAMERA_OIS, SettingKeys.KEY_CAMERA_OIS);
        sSettingsArray.append(ROW_SETTING_PHOTO_MFNR, SettingKeys.KEY_PHOTO_MFNR);
        sSettingsArray.append(ROW_SETTING_SLOW_MOTION_QUALITY, SettingKeys.KEY_SLOW_MOTION_QUALITY);
        sSettingsArray.append(ROW_SETTING_SLOW_MOTION_FPS, SettingKeys.KEY_SLOW_MOTION_FPS);
        sSettingsArray.append(ROW_SETTING_TIME_LAPSE_QUALITY, SettingKeys.KEY_TIME_LAPSE_QUALITY);
        sSettingsArray.append(ROW_SETTING_HIGH_DEFINITION, SettingKeys.KEY_HIGH_DEFINITION);
        sSettingsArray.append(ROW_SETTING_PRO_RAW, SettingKeys.KEY_PRO_RAW);
        sSettingsArray.append(ROW_SETTING_HISTOGRAM, SettingKeys.KEY_HISTOGRAM);
        sSettingsArray.append(ROW_SETTING_LEVEL_METER, SettingKeys.KEY_LEVEL_METER);
        sSettingsArray.append(ROW_SETTING_PORTRAIT_BEAUTY, SettingKeys.KEY_PORTRAIT_BEAUTY);
        sSettingsArray.append(ROW_SETTING_VIDEO_HDR_PLUS, SettingKeys.KEY_VIDEO_HDR_PLUS);
        sSettingsArray.append(ROW_SETTING_CAMERA_VIDEO_RED_LIGHT, SettingKeys.KEY_CAMERA_VIDEO_RED_LIGHT);
        sSettingsArray.append(ROW_SETTING_DEBUG, SettingKeys.KEY_DEBUG_SETTING);
        // Several threshold rows here (73, 102, 103, 77, 78) are appended out of numeric order,
        // which the fallback to put handles.
        sSettingsArray.append(ROW_SETTING_HDR_THRESHOLD_HIGH, SettingKeys.KEY_HDR_CONF_THRESHOLD_HIGH);
        sSettingsArray.append(ROW_SETTING_HDR_THRESHOLD_HIGH_OUTDOOR, SettingKeys.KEY_HDR_CONF_THRESHOLD_HIGH_OUTDOOR);
        sSettingsArray.append(ROW_SETTING_HDR_THRESHOLD_LOW_OUTDOOR, SettingKeys.KEY_HDR_CONF_THRESHOLD_LOW_OUTDOOR);
        sSettingsArray.append(ROW_SETTING_LLHDR_THRESHOLD_HIGH, SettingKeys.KEY_LLHDR_CONF_THRESHOLD_HIGH);
        sSettingsArray.append(ROW_SETTING_LLHDR_LUX, SettingKeys.KEY_LLHDR_LUX);
        sSettingsArray.append(ROW_SETTING_ASD_THRESHOLD, SettingKeys.KEY_ASD_THRESHOLD);
        sSettingsArray.append(ROW_SETTING_MASK_DETECTION, SettingKeys.KEY_MASK_DETECTION);
        sSettingsArray.append(ROW_SETTING_FLASH_LUX_FRONT, SettingKeys.KEY_FLASH_LUX_FRONT);
        sSettingsArray.append(ROW_SETTING_HDR_THRESHOLD_LOW, SettingKeys.KEY_HDR_CONF_THRESHOLD_LOW);
        sSettingsArray.append(ROW_SETTING_LLHDR_THRESHOLD_LOW, SettingKeys.KEY_LLHDR_CONF_THRESHOLD_LOW);
        sSettingsArray.append(ROW_SETTING_HDR_OVER_EXP_THRESHOLD, SettingKeys.KEY_HDR_OVER_EXP_THRESHOLD);
        sSettingsArray.append(ROW_SETTING_HDR_UNDER_EXP_THRESHOLD, SettingKeys.KEY_HDR_UNDER_EXP_THRESHOLD);
        sSettingsArray.append(ROW_SETTING_FRT_FACE, SettingKeys.KEY_FRT_FACE);
        sSettingsArray.append(ROW_SETTING_FRT_HAIR, SettingKeys.KEY_FRT_HAIR);
        sSettingsArray.append(ROW_SETTING_NIGHT_DETECTION, SettingKeys.KEY_NIGHT_DETECTION);
        sSettingsArray.append(ROW_SETTING_MOTION_DETECTION, SettingKeys.KEY_MOTION_DETECTION);
        sSettingsArray.append(ROW_SETTING_FORCE_NIGHT_CAPTURE, SettingKeys.KEY_FORCE_NIGHT_CAPTURE);
        sSettingsArray.append(ROW_SETTING_AUTO_MARCO_SELECT, SettingKeys.KEY_AUTO_MARCO_SELECT_KEY);
        sSettingsArray.append(ROW_SETTING_QRCODE, SettingKeys.KEY_QRCODE);
        sSettingsArray.append(ROW_SETTING_DUAL_CAM_BOKEH_SHINE_THRESHOLD, SettingKeys.KEY_DUAL_CAM_BOKEH_SHINE_THRESHOLD);
        sSettingsArray.append(ROW_SETTING_DUAL_CAM_BOKEH_SHINE_LEVEL, SettingKeys.KEY_DUAL_CAM_BOKEH_SHINE_LEVEL);
        sSettingsArray.append(ROW_SETTING_SINGLE_CAM_BOKEH_SHINE_THRESHOLD, SettingKeys.KEY_SINGLE_CAM_BOKEH_SHINE_THRESHOLD);
        sSettingsArray.append(ROW_SETTING_SINGLE_CAM_BOKEH_SHINE_LEVEL, SettingKeys.KEY_SINGLE_CAM_BOKEH_SHINE_LEVEL);
        sSettingsArray.append(ROW_SETTING_VIDEO_SUPER_EIS, SettingKeys.KEY_VIDEO_SUPER_EIS);
        sSettingsArray.append(ROW_SETTING_VIDEO_AUTO_MARCO, SettingKeys.KEY_VIDEO_AUTO_MARCO);
        sSettingsArray.append(ROW_SETTING_PHOTO_NIGHT, SettingKeys.KEY_PHOTO_NIGHT_KEY);
        sSettingsArray.append(ROW_SETTING_DISTORTION_CORRECTION, SettingKeys.KEY_DISTORTION_CORRECTION);
        sSettingsArray.append(ROW_SETTING_DEHAZE_LEVEL, SettingKeys.KEY_DEHAZE_LEVEL);
        sSettingsArray.append(ROW_SETTING_DEHAZE, SettingKeys.KEY_DEHAZE);
        sSettingsArray.append(ROW_SETTING_BLACK_WHITE, SettingKeys.KEY_CAMERA_BLACK_WHITE);
        sSettingsArray.append(ROW_SETTING_ULTRA_HDR, SettingKeys.KEY_ULTRA_HDR);
        // Last pair. Every key that getIndexByKey can find must be appended somewhere in this
        // block, because the map is built only from what the array holds at this point.
        sSettingsArray.append(ROW_SETTING_COLOR_MODE, SettingKeys.KEY_CAMERA_COLOR_MODE);
        // reverse lookup: key -> row index
        sSettingsMap = new HashMap<>(sSettingsArray.size() * 4 / 3 + 1);
        // keyAt and valueAt walk the array in ascending index order. If two rows ever held the
        // same key string, the higher row would overwrite the lower one here, and getIndexByKey
        // would return the higher row.
        for (int i = 0; i < sSettingsArray.size(); i++) {
            // The int row is autoboxed to an Integer as the map value, and the key string becomes
            // the map key.
            sSettingsMap.put(sSettingsArray.valueAt(i), sSettingsArray.keyAt(i));
        }
    }
}
