/*
 * Keeps two fixed tables that map setting keys to priorities, and picks one according to the
 * product flag for the linear-layout settings UI. SettingItemData uses the result as its order,
 * and keys missing from the chosen table get 0. Static initialisers fill both tables once, and
 * both are public, mutable HashMaps.
 */
package com.taltato.camera.ui.settingsui;

import com.taltato.common.utils.ProductConfig;

import java.util.HashMap;
import java.util.Map;

public final class SettingPriority {
    /**
     * Priorities used when the linear-layout settings UI is enabled. Several keys share a value:
     * 115 for the red light, encoder and video-mute keys, and 100 for long press and ultra HDR.
     * Priority alone does not separate those keys.
     */
    public static final Map<String, Integer> mSettingOrderMap = new HashMap<>();
    /**
     * Named priority values, where each name spells out its number.
     */
    public static final int SETTING_PRIORITY_TWENTY = 20;
    public static final int SETTING_PRIORITY_THIRTY = 30;
    public static final int SETTING_PRIORITY_FORTY = 40;
    public static final int SETTING_PRIORITY_FORTY_FIVE = 45;
    public static final int SETTING_PRIORITY_FORTY_EIGHT = 48;
    public static final int SETTING_PRIORITY_FIFTY = 50;
    public static final int SETTING_PRIORITY_FIFTY_FIVE = 55;
    public static final int SETTING_PRIORITY_FIFTY_SIX = 56;
    public static final int SETTING_PRIORITY_SIXTY = 60;
    public static final int SETTING_PRIORITY_SEVENTY = 70;
    public static final int SETTING_PRIORITY_SEVENTY_FIVE = 75;
    public static final int SETTING_PRIORITY_ONE_HUNDRED = 100;
    public static final int SETTING_PRIORITY_ONE_HUNDRED_NINE = 109;
    public static final int SETTING_PRIORITY_ONE_HUNDRED_TEN = 110;
    public static final int SETTING_PRIORITY_ONE_HUNDRED_FIFTEEN = 115;
    public static final int SETTING_PRIORITY_ONE_HUNDRED_TWENTY = 120;

    static {
        mSettingOrderMap.put("pref_camera_recordlocation_key", SETTING_PRIORITY_TWENTY);
        mSettingOrderMap.put("pref_shutter_sound_key", SETTING_PRIORITY_THIRTY);
        mSettingOrderMap.put("pref_capture_mirror_key", SETTING_PRIORITY_FORTY);
        mSettingOrderMap.put("pref_level_meter_key", SETTING_PRIORITY_FORTY_EIGHT);
        mSettingOrderMap.put("pref_shutter_watermark_logo_key", SETTING_PRIORITY_FIFTY);
        mSettingOrderMap.put("pref_shutter_watermark_date_key", SETTING_PRIORITY_FIFTY_FIVE);
        mSettingOrderMap.put("pref_shutter_touch_key", SETTING_PRIORITY_SIXTY);
        // Black and white gets 56, which places it between the date watermark at 55 and touch
        // shutter at 60, even though it is inserted after both.
        mSettingOrderMap.put("pref_camera_black_white_key", SETTING_PRIORITY_FIFTY_SIX);
        mSettingOrderMap.put("pref_hdr_d_key", SETTING_PRIORITY_SEVENTY);
        mSettingOrderMap.put("pref_qrcode_key", SETTING_PRIORITY_SEVENTY_FIVE);
        mSettingOrderMap.put("pref_long_press_shutter_button_key", SETTING_PRIORITY_ONE_HUNDRED);
        mSettingOrderMap.put("pref_camera_asd_key", SETTING_PRIORITY_ONE_HUNDRED_TEN);
        mSettingOrderMap.put("pref_video_record_red_light_key",
                SETTING_PRIORITY_ONE_HUNDRED_FIFTEEN);
        mSettingOrderMap.put("pref_video_encoder_key", SETTING_PRIORITY_ONE_HUNDRED_FIFTEEN);
        mSettingOrderMap.put("pref_camera_videomute_key",
                SETTING_PRIORITY_ONE_HUNDRED_FIFTEEN);
        mSettingOrderMap.put("pref_restore_default_key", SETTING_PRIORITY_ONE_HUNDRED_TWENTY);
        mSettingOrderMap.put("pref_ultra_hdr", SETTING_PRIORITY_ONE_HUNDRED);
    }

    /**
     * Priorities used when the linear-layout flag is off. This table has keys the other lacks,
     * such as smile, self timer and RAW file. Keys found only in the other table, such as HDR and
     * QR code, score 0 here.
     */
    public static final Map<String, Integer> mNormalSettingOrderMap = new HashMap<>();

    static {
        mNormalSettingOrderMap.put("pref_shutter_touch_key", SETTING_PRIORITY_TWENTY);
        mNormalSettingOrderMap.put("pref_shutter_smile_key", SETTING_PRIORITY_THIRTY);
        mNormalSettingOrderMap.put("pref_camera_self_timer_key", SETTING_PRIORITY_FORTY);
        mNormalSettingOrderMap.put("pref_shutter_sound_key", SETTING_PRIORITY_FORTY_FIVE);
        mNormalSettingOrderMap.put("pref_level_meter_key", SETTING_PRIORITY_FORTY_EIGHT);
        mNormalSettingOrderMap.put("pref_camera_recordlocation_key", SETTING_PRIORITY_FIFTY);
        mNormalSettingOrderMap.put("pref_camera_picturesize_key", SETTING_PRIORITY_SIXTY);
        mNormalSettingOrderMap.put("pref_capture_mirror_key", SETTING_PRIORITY_SEVENTY);
        mNormalSettingOrderMap.put("pref_shutter_watermark_logo_key", SETTING_PRIORITY_ONE_HUNDRED);
        mNormalSettingOrderMap.put("pref_raw_file_key", SETTING_PRIORITY_ONE_HUNDRED_NINE);
        mNormalSettingOrderMap.put("pref_save_pos_key", SETTING_PRIORITY_ONE_HUNDRED_TEN);
        mNormalSettingOrderMap.put("pref_camera_antibanding_key",
                SETTING_PRIORITY_ONE_HUNDRED_FIFTEEN);
        mNormalSettingOrderMap.put("pref_restore_default_key",
                SETTING_PRIORITY_ONE_HUNDRED_TWENTY);
    }

    /**
     * Looks the key up in the table chosen by ProductConfig.isSupportLinearLayoutSettingUI at call
     * time. For example, pref_shutter_touch_key gives 60 with the flag set and 20 without it. An
     * unknown or null key gives 0.
     */
    public static int getPriority(String key) {
        Integer index;

        if (ProductConfig.isSupportLinearLayoutSettingUI) {
            index = mSettingOrderMap.get(key);
        } else {
            index = mNormalSettingOrderMap.get(key);
        }

        return index == null ? 0 : index;
    }
}
