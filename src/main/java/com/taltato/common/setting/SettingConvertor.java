/*
 * Maps camera preference strings to camera2 control enum ints and back for three preference keys.
 * The static block fills two tables per key through put, string to enum and enum to string, so
 * both directions come from one list of pairs. The lookup methods fetch the key's table and throw
 * IllegalArgumentException for any other key. Unknown strings fall back to the key's "auto" entry,
 * while unknown enums come back as null or are dropped.
 */
package com.taltato.common.setting;

import android.hardware.camera2.CameraMetadata;

import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between the preference values of white balance, anti-banding and scene mode and the
 * camera2 enum values of CONTROL_AWB_MODE, CONTROL_AE_ANTIBANDING_MODE and CONTROL_SCENE_MODE.
 */
public class SettingConvertor {
    private static final String TAG = "SettingConvertor";
    /**
     * These three keys are the only ones with tables; a key spelled any other way makes table
     * throw.
     */
    private static final String KEY_WB = "pref_camera_wb_mode_key";
    private static final String KEY_ANTIBANDING = "pref_camera_antibanding_key";
    private static final String KEY_SCENE = "pref_camera_scenemode_key";

    /**
     * Key to (preference value to enum) tables, filled once in the static block and only read
     * afterward.
     */
    private static final Map<String, Map<String, Integer>> TO_ENUM = new HashMap<>();
    /**
     * Reverse tables; no enum is listed twice under one key, so each enum maps back to the value
     * it came from.
     */
    private static final Map<String, Map<Integer, String>> TO_STRING = new HashMap<>();

    static {
        put(KEY_WB, "off", CameraMetadata.CONTROL_AWB_MODE_OFF);
        put(KEY_WB, "auto", CameraMetadata.CONTROL_AWB_MODE_AUTO);
        put(KEY_WB, "incandescent", CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT);
        put(KEY_WB, "fluorescent", CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT);
        put(KEY_WB, "warm-fluorescent", CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT);
        put(KEY_WB, "daylight", CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT);
        put(KEY_WB, "cloudy-daylight", CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT);
        put(KEY_WB, "twilight", CameraMetadata.CONTROL_AWB_MODE_TWILIGHT);
        put(KEY_WB, "shade", CameraMetadata.CONTROL_AWB_MODE_SHADE);

        put(KEY_ANTIBANDING, "off", CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_OFF);
        put(KEY_ANTIBANDING, "50hz", CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ);
        put(KEY_ANTIBANDING, "60hz", CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_60HZ);
        put(KEY_ANTIBANDING, "auto", CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO);

        // scene mode DISABLED is the preference's "auto"
        put(KEY_SCENE, "auto", CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
        put(KEY_SCENE, "face-priority", CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY);
        put(KEY_SCENE, "action", CameraMetadata.CONTROL_SCENE_MODE_ACTION);
        put(KEY_SCENE, "portrait", CameraMetadata.CONTROL_SCENE_MODE_PORTRAIT);
        put(KEY_SCENE, "landscape", CameraMetadata.CONTROL_SCENE_MODE_LANDSCAPE);
        put(KEY_SCENE, "night", CameraMetadata.CONTROL_SCENE_MODE_NIGHT);
        put(KEY_SCENE, "night-portrait", CameraMetadata.CONTROL_SCENE_MODE_NIGHT_PORTRAIT);
        put(KEY_SCENE, "theatre", CameraMetadata.CONTROL_SCENE_MODE_THEATRE);
        put(KEY_SCENE, "beach", CameraMetadata.CONTROL_SCENE_MODE_BEACH);
        put(KEY_SCENE, "snow", CameraMetadata.CONTROL_SCENE_MODE_SNOW);
        put(KEY_SCENE, "sunset", CameraMetadata.CONTROL_SCENE_MODE_SUNSET);
        put(KEY_SCENE, "steadyphoto", CameraMetadata.CONTROL_SCENE_MODE_STEADYPHOTO);
        put(KEY_SCENE, "fireworks", CameraMetadata.CONTROL_SCENE_MODE_FIREWORKS);
        put(KEY_SCENE, "sports", CameraMetadata.CONTROL_SCENE_MODE_SPORTS);
        put(KEY_SCENE, "party", CameraMetadata.CONTROL_SCENE_MODE_PARTY);
        put(KEY_SCENE, "candlelight", CameraMetadata.CONTROL_SCENE_MODE_CANDLELIGHT);
        put(KEY_SCENE, "barcode", CameraMetadata.CONTROL_SCENE_MODE_BARCODE);
        put(KEY_SCENE, "hdr", CameraMetadata.CONTROL_SCENE_MODE_HDR);
    }

    /**
     * Writes the pair both ways; a repeated value or mode would overwrite the earlier entry in the
     * matching table, putting the two directions out of step.
     */
    private static void put(String key, String value, int mode) {
        TO_ENUM.computeIfAbsent(key, k -> new HashMap<>()).put(value, mode);
        TO_STRING.computeIfAbsent(key, k -> new HashMap<>()).put(mode, value);
    }

    /**
     * Generic over both table types so every lookup shares the unknown-key check.
     */
    private static <K, V> Map<K, V> table(Map<String, Map<K, V>> tables, String key) {
        Map<K, V> table = tables.get(key);
        if (table == null) {
            throw new IllegalArgumentException("no conversion for " + key);
        }
        return table;
    }

    /** The preference value of {@code mode}, null when the mode has none. */
    public static String convertModeEnumToString(String key, int mode) {
        // An unlisted mode gives null.
        return table(TO_STRING, key).get(mode);
    }

    /** The preference values of {@code modes}; modes without a value are left out. */
    public static String[] convertModeEnumToString(String key, int[] modes) {
        Map<Integer, String> table = table(TO_STRING, key);
        // Order follows modes, and unmatched entries are skipped, so the array can be shorter than
        // modes or empty.
        List<String> values = new ArrayList<>(modes.length);
        for (int mode : modes) {
            String value = table.get(mode);
            if (value != null) {
                values.add(value);
            }
        }
        return values.toArray(new String[0]);
    }

    /** The camera2 enum of {@code value}; an unknown value gives the key's "auto" mode. */
    public static int convertStringToEnum(String key, String value) {
        Map<String, Integer> table = table(TO_ENUM, key);
        // A null value also misses, since the tables hold no null key, and it takes the same
        // fallback.
        Integer mode = table.get(value);
        if (mode == null) {
            LogUtil.w(TAG, "unknown " + key + " value " + value + ", using auto");
            // Each of the three keys has an "auto" entry, so the fallback is always found; for
            // scene mode it is CONTROL_SCENE_MODE_DISABLED.
            mode = table.get("auto");
        }
        return mode;
    }
}
