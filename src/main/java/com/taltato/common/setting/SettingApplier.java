/*
 * Turns camera setting preferences into Camera2 capture request values and into UI override
 * values, filtered by the current sub mode and by restrictions between settings. Static tables
 * built at class load give each setting index a state per sub mode (keep, disable, or reset to a
 * listed value), plus restrictions per mode and restrictions that one setting's value places on
 * others. Request building first writes matrix and stored values, recording matrix reset values in
 * a shared map, then runs each setting's rules, which force child settings and set or clear
 * preference overrides. The UI path instead layers the mode matrix, mode rules, runtime special
 * cases and setting rules into mOverrideHashMap and then pushes that map onto every preference of
 * the group. Most setting strings become request keys in setCaptureRequestBuilderValue, which also
 * records the last ISO and exposure time for the manual AE rule; the class also picks preview,
 * picture and video sizes and the camcorder profile.
 */
package com.taltato.common.setting;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.media.CamcorderProfile;
import android.util.Range;
import android.util.Size;
import android.util.SparseArray;

import com.taltato.common.platform.FrameworksClassFactory;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.DataRepository;
import com.taltato.common.preference.IconListPreference;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.preference.SettingKeys;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.preference.SprdSettingKeys;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.Util;
import com.taltato.common.utils.VendorTagUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances hold state per session (the override map, cached vendor keys, the last ISO and
 * exposure time, the current template type), while the restriction and matrix tables are static
 * and shared by every instance.
 */
public class SettingApplier {

    /**
     * Flash values offered in sub modes 5, 2, 7 and 11 through sModeRestrictions; because those
     * children are enabled, tryToBuildKeyValues turns this list into an enable list around the
     * current flash value.
     */
    static final String[] VIDEO_SUPPORT_FLASH_MODE = new String[]{"off", "torch","led"};
    /**
     * Used for sub mode 10 only when ProductConfig.isFlashSupportLed holds; otherwise that sub
     * mode gets DISABLE_FLASH_MODE.
     */
    static final String[] NIGHT_SUPPORT_FLASH_MODE = new String[]{"off", "led"};

    /**
     * Single-value flash list for sub modes 3 and 6, and for sub mode 10 without LED support,
     * leaving "off" as the only choice the UI offers.
     */
    static final String[] DISABLE_FLASH_MODE = new String[]{"off"};

    private static final String TAG = "SettingApplier";

    /**
     * Compared against limit modes and setting indices: a rule whose limit mode equals UNKNOWN
     * applies in every mode, and a key whose index equals UNKNOWN makes
     * applyPreferenceToRequestBuilder throw.
     */
    public static final int UNKNOWN = -1;

    /**
     * Converts milliseconds to nanoseconds for SENSOR_EXPOSURE_TIME; 100 * MS_TO_NS is the
     * 100,000,000 ns cap on exposure time for template 1.
     */
    private static final long MS_TO_NS = 1000000;
    /**
     * Pixel-count cap passed to SettingUtils.getOptimalSize for night-mode pictures when both
     * ProductConfig.isRunLowMemory and isSensorMax13M hold.
     */
    private static final long LOW_MEMORY_MAX_PICTURE_SIZE = 5500000L;
    /**
     * Pixel-count cap passed to SettingUtils.getOptimalSize when choosing a panorama YUV picture
     * size.
     */
    private static final long LIMITED_MAX_PANORAMA_PICTURE_SIZE = 7398144L;

    // setting disabled in the mode
    private static final int STATE_D0 = 100;
    // setting enabled, current value kept
    private static final int STATE_E0 = 200;

    // setting reset to RESET_STATE_VALUE[n]
    private static final int STATE_R0 = 300;
    private static final int STATE_R1 = 301;
    private static final int STATE_R2 = 302;
    private static final int STATE_R3 = 303;
    private static final int STATE_R4 = 304;
    private static final int STATE_R5 = 305;
    private static final int STATE_R6 = 306;
    private static final int STATE_R7 = 307;

    /**
     * Restrictions keyed by the index of the setting that triggers them: when that setting's value
     * is in the rule's values (or is not, for a reverse rule), each child setting is forced to, or
     * narrowed to, the child's own values.
     */
    public static final SparseArray<Restriction> sSettingRestrictions = new SparseArray<>();
    /**
     * Restrictions keyed by sub mode; each child limits one setting index to a value list in that
     * mode. The dynamic child for index 15 has its values rewritten at run time, so this shared
     * table changes after class load.
     */
    public static final SparseArray<Restriction> sModeRestrictions = new SparseArray<>();
    // setting index -> state per sub mode
    public static final SparseArray<int[]> MATRIX_MODE_STATE = new SparseArray<>();
    /**
     * Reset values keyed by setting index; STATE_Rn in MATRIX_MODE_STATE picks element n, so each
     * array must be long enough for every Rn used with that setting. Example: setting 0 resets to
     * "off" with R0 and to "torch" with R1.
     */
    public static SparseArray<String[]> RESET_STATE_VALUE = new SparseArray<>();

    /**
     * Vendor flip key resolved once by getQCFlipKey; it stays null when the camera's static
     * characteristics lack the flip tag.
     */
    private CaptureRequest.Key<int[]> QC_FLIP_KEY;
    /**
     * True after the first getQCFlipKey lookup, found or not, so the characteristics are read at
     * most once per instance.
     */
    private boolean mHasGetFlipKey;
    /**
     * Video rotation key and its lookup flag, cached the same way as the flip key, by
     * getQCVideoRotationKey.
     */
    private CaptureRequest.Key<int[]> QC_VIDEO_ROTATION_KEY;
    private boolean mHasGetVideoRotationkey;

    static {
        // The built setting restrictions are indexed by their trigger setting; SparseArray.append
        // falls back to an ordinary insert when a key is not larger than every existing key, so
        // the order of the built list does not matter.
        for (Restriction restriction : RestrictionBuilderFactory.getRestrictionBuilder().build()) {
            sSettingRestrictions.append(restriction.getIndex(), restriction);
        }

        // Each mode restriction is keyed by sub mode (the constructor argument, read back through
        // getIndex) and holds children keyed by setting index. Every child here is enabled, so the
        // UI offers the listed values rather than one fixed value. Sub mode 5 also carries the
        // dynamic child for setting 15, whose values getModeAndSettingRulesKeyValues fills from
        // the video qualities that mode supports.
        Restriction[] modeRestrictions = new Restriction[]{
                new Restriction(5).setType(1).setRestrictions(
                        new Restriction(0).setEnable(true).setValues(VIDEO_SUPPORT_FLASH_MODE),
                        new Restriction(15).setEnable(true)
                                .setValueType(Restriction.TYPE_VALUE_MODE_DYNAMIC)),
                new Restriction(2).setType(1).setRestrictions(
                        new Restriction(0).setEnable(true).setValues(VIDEO_SUPPORT_FLASH_MODE)),
                new Restriction(7).setType(1).setRestrictions(
                        new Restriction(0).setEnable(true).setValues(VIDEO_SUPPORT_FLASH_MODE)),
                new Restriction(11).setType(1).setRestrictions(
                        new Restriction(0).setEnable(true).setValues(VIDEO_SUPPORT_FLASH_MODE)),
                new Restriction(3).setType(1).setRestrictions(
                        new Restriction(0).setEnable(true).setValues(DISABLE_FLASH_MODE)),
                new Restriction(6).setType(1).setRestrictions(
                        new Restriction(0).setEnable(true).setValues(DISABLE_FLASH_MODE)),
                new Restriction(10).setType(1).setRestrictions(
                        new Restriction(0).setEnable(true).setValues(ProductConfig.isFlashSupportLed
                                ? NIGHT_SUPPORT_FLASH_MODE : DISABLE_FLASH_MODE)),
        };

        for (Restriction restriction : modeRestrictions) {
            sModeRestrictions.append(restriction.getIndex(), restriction);
        }

        // Row for setting 0, the flash setting read by isSupportFlash. Each row has 31 entries,
        // one for each sub mode 0 to 30, so isSupportFeature and the matrix lookups need a sub
        // mode below 31. Here sub modes 3, 6, 9 and 10 disable flash and sub modes 4 and 8 reset
        // it to "off". Rows are appended out of key order, which SparseArray handles by inserting.
        MATRIX_MODE_STATE.append(0, new int[]{
                STATE_E0, STATE_E0, STATE_E0, STATE_D0, STATE_R0,
                STATE_E0, STATE_D0, STATE_E0, STATE_R0, STATE_D0,
                STATE_D0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        MATRIX_MODE_STATE.append(1, new int[]{
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        // Setting 2 (exposure compensation, as isRequestBuilderSupportedValue reads it) is kept in
        // sub modes 2, 12 and 18 to 29; every other sub mode resets it to "0".
        MATRIX_MODE_STATE.append(2, new int[]{
                STATE_R0, STATE_R0, STATE_E0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_E0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_R0});

        // Setting 3 (scene mode): sub mode 4 uses STATE_R3, which picks "night" from the scene
        // reset list; getResetValue replaces that with "auto" under ProductConfig.isQCOM. Sub
        // modes 0, 3, 6, 12 and 30 reset it to "auto".
        MATRIX_MODE_STATE.append(3, new int[]{
                STATE_R0, STATE_E0, STATE_E0, STATE_R0, STATE_R3,
                STATE_E0, STATE_R0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_R0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_R0});

        // Setting 4 (HDR) is disabled in sub modes 2, 3, 6 and 12 and reset to "off" in sub mode
        // 17.
        MATRIX_MODE_STATE.append(4, new int[]{
                STATE_E0, STATE_E0, STATE_D0, STATE_D0, STATE_E0,
                STATE_E0, STATE_D0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_R0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        // Setting 43 (the motion photo flag written through NT_LIVE_SHOT) is kept only in sub mode
        // 0 and sub modes 18 to 30; sub modes 1 to 17 reset it to "off".
        MATRIX_MODE_STATE.append(43, new int[]{
                STATE_E0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        // Setting 5 (white balance) is kept in sub modes 2 and 17 to 29 and reset to "auto"
        // everywhere else.
        MATRIX_MODE_STATE.append(5, new int[]{
                STATE_R0, STATE_R0, STATE_E0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_R0});

        MATRIX_MODE_STATE.append(6, new int[]{
                STATE_E0, STATE_E0, STATE_E0, STATE_R0, STATE_E0,
                STATE_R0, STATE_R0, STATE_R0, STATE_E0, STATE_E0,
                STATE_E0, STATE_R0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_R0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        // Setting 7 (ZSL) is reset to "off" in sub modes 3, 5, 6, 7, 11 and 16, which is exactly
        // where isSupportZsl returns false.
        MATRIX_MODE_STATE.append(7, new int[]{
                STATE_E0, STATE_E0, STATE_E0, STATE_R0, STATE_E0,
                STATE_R0, STATE_R0, STATE_R0, STATE_E0, STATE_E0,
                STATE_E0, STATE_R0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_R0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        // Rows holding only STATE_E0 and STATE_D0, such as this one, need no RESET_STATE_VALUE
        // entry, because neither state reads the value array.
        MATRIX_MODE_STATE.append(8, new int[]{
                STATE_E0, STATE_E0, STATE_E0, STATE_D0, STATE_E0,
                STATE_E0, STATE_D0, STATE_E0, STATE_E0, STATE_E0,
                STATE_D0, STATE_E0, STATE_D0, STATE_D0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        MATRIX_MODE_STATE.append(42, new int[]{
                STATE_E0, STATE_E0, STATE_E0, STATE_D0, STATE_E0,
                STATE_D0, STATE_D0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_D0, STATE_E0, STATE_E0, STATE_E0,
                STATE_D0, STATE_D0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        MATRIX_MODE_STATE.append(10, new int[]{
                STATE_E0, STATE_E0, STATE_E0, STATE_D0, STATE_E0,
                STATE_D0, STATE_D0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_D0, STATE_D0, STATE_E0, STATE_E0,
                STATE_D0, STATE_D0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        // Setting 11 (ISO) is kept in sub modes 2 and 17 to 29 and reset to "auto" elsewhere;
        // setCaptureRequestBuilderValue turns "auto" into ISO 0.
        MATRIX_MODE_STATE.append(11, new int[]{
                STATE_R0, STATE_R0, STATE_E0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_R0});

        MATRIX_MODE_STATE.append(9, new int[]{
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        // Setting 12 (antibanding) is disabled only in sub mode 17 and kept everywhere else.
        MATRIX_MODE_STATE.append(12, new int[]{
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        // Setting 13 resets to its first value, "on", in sub modes 7 and 11, and is kept only in
        // sub modes 5, 16 and 18 to 29.
        MATRIX_MODE_STATE.append(13, new int[]{
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_E0, STATE_D0, STATE_R0, STATE_D0, STATE_D0,
                STATE_D0, STATE_R0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_E0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_D0});

        MATRIX_MODE_STATE.append(18, new int[]{
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        // Setting 15 is reset to "6" in sub mode 16 and kept only in sub modes 5 and 18 to 29; sub
        // mode 5 also narrows it through its dynamic mode restriction.
        MATRIX_MODE_STATE.append(15, new int[]{
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_E0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_R0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_D0});

        MATRIX_MODE_STATE.append(21, new int[]{
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        // Setting 22 uses STATE_R1 in sub mode 17, which picks "on" from {"off", "on"}, while most
        // lower sub modes reset it to "off".
        MATRIX_MODE_STATE.append(22, new int[]{
                STATE_E0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_E0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R1, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        // Setting 17 (saturation) is disabled in sub modes 1, 14 and 15, and reset in most others
        // below 18 to the platform default from getDefaultValueOfSaturation.
        MATRIX_MODE_STATE.append(17, new int[]{
                STATE_R0, STATE_D0, STATE_E0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_D0,
                STATE_D0, STATE_R0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_R0});

        // Setting 20 uses STATE_R1 in sub modes 1, 14 and 15, forcing "on", and STATE_R0 in sub
        // modes 3 and 6, forcing "off".
        MATRIX_MODE_STATE.append(20, new int[]{
                STATE_E0, STATE_R1, STATE_E0, STATE_R0, STATE_E0,
                STATE_E0, STATE_R0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_R1,
                STATE_R1, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        MATRIX_MODE_STATE.append(23, new int[]{
                STATE_E0, STATE_E0, STATE_E0, STATE_D0, STATE_E0,
                STATE_E0, STATE_D0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_D0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        MATRIX_MODE_STATE.append(24, new int[]{
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        // Setting 25 (screen flash) resets to "off" in sub modes 2 to 7, 11 and 16.
        MATRIX_MODE_STATE.append(25, new int[]{
                STATE_E0, STATE_E0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_E0, STATE_E0,
                STATE_E0, STATE_R0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_R0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        MATRIX_MODE_STATE.append(35, new int[]{
                STATE_E0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_E0,
                STATE_E0, STATE_R0, STATE_E0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        MATRIX_MODE_STATE.append(106, new int[]{
                STATE_E0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_E0});

        MATRIX_MODE_STATE.append(34, new int[]{
                STATE_E0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_E0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        // Setting 37 (video stabilization) is disabled in sub mode 16, kept in sub modes 5 and 18
        // to 29, and reset to "off" in the rest.
        MATRIX_MODE_STATE.append(37, new int[]{
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_E0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_D0, STATE_R0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_R0});

        MATRIX_MODE_STATE.append(45, new int[]{
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_E0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_D0, STATE_R0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_R0});

        // Setting 60 (video SHDR) is kept only in sub modes 5, 20 and 22 to 29 and disabled
        // elsewhere.
        MATRIX_MODE_STATE.append(60, new int[]{
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_E0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_E0, STATE_D0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_D0});

        // Setting 96 (super EIS) follows the same pattern as setting 60: kept in sub modes 5, 20
        // and 22 to 29.
        MATRIX_MODE_STATE.append(96, new int[]{
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_E0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_E0, STATE_D0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_D0});

        MATRIX_MODE_STATE.append(38, new int[]{
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_R0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        // Setting 16 (shutter speed) resets to "0" in sub modes 0, 1, 3 to 16 and 30, is disabled
        // in 17 and kept in 2 and 18 to 29; a reset "0" reaches the builder as an exposure time
        // only under isMTK.
        MATRIX_MODE_STATE.append(16, new int[]{
                STATE_R0, STATE_R0, STATE_E0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_R0});

        MATRIX_MODE_STATE.append(47, new int[]{
                STATE_E0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_E0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        MATRIX_MODE_STATE.append(48, new int[]{
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_D0});

        MATRIX_MODE_STATE.append(49, new int[]{
                STATE_E0, STATE_E0, STATE_E0, STATE_R0, STATE_E0,
                STATE_E0, STATE_R0, STATE_R0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        // Setting 50 (video fps) resets to "30" in sub mode 16 and is kept only in sub modes 5 and
        // 18 to 29.
        MATRIX_MODE_STATE.append(50, new int[]{
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_E0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_R0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_D0});

        MATRIX_MODE_STATE.append(51, new int[]{
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_E0, STATE_D0, STATE_E0, STATE_D0, STATE_D0,
                STATE_D0, STATE_E0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_E0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_D0});

        MATRIX_MODE_STATE.append(55, new int[]{
                STATE_E0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        MATRIX_MODE_STATE.append(54, new int[]{
                STATE_E0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_E0,
                STATE_E0, STATE_D0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        MATRIX_MODE_STATE.append(62, new int[]{
                STATE_E0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        MATRIX_MODE_STATE.append(63, new int[]{
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_E0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_D0});

        // Setting 64 (slow-motion fps) is kept only in sub modes 11 and 18 to 29.
        MATRIX_MODE_STATE.append(64, new int[]{
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_E0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_D0});

        MATRIX_MODE_STATE.append(65, new int[]{
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_E0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_D0});

        MATRIX_MODE_STATE.append(67, new int[]{
                STATE_D0, STATE_D0, STATE_E0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_D0});

        // Setting 56 resets to "-1" in sub modes 0, 1, 3 to 17 and 30, a value that makes
        // setCaptureRequestBuilderValue disable manual white balance.
        MATRIX_MODE_STATE.append(56, new int[]{
                STATE_R0, STATE_R0, STATE_E0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_R0, STATE_R0,
                STATE_R0, STATE_R0, STATE_R0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_R0});

        MATRIX_MODE_STATE.append(68, new int[]{
                STATE_D0, STATE_D0, STATE_E0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_D0});

        MATRIX_MODE_STATE.append(69, new int[]{
                STATE_E0, STATE_E0, STATE_E0, STATE_D0, STATE_E0,
                STATE_E0, STATE_D0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        MATRIX_MODE_STATE.append(66, new int[]{
                STATE_E0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_E0,
                STATE_D0, STATE_D0, STATE_D0, STATE_D0, STATE_D0,
                STATE_D0, STATE_D0, STATE_D0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0, STATE_E0, STATE_E0, STATE_E0, STATE_E0,
                STATE_E0});

        // Position n of each array is what STATE_Rn yields for that setting; flash "torch" at
        // position 1 is reachable only through R1.
        RESET_STATE_VALUE.append(0, new String[]{"off", "torch"});
        RESET_STATE_VALUE.append(25, new String[]{"off"});
        RESET_STATE_VALUE.append(1, new String[]{"0"});
        RESET_STATE_VALUE.append(2, new String[]{"0", "1"});
        // Scene values; "night" at position 3 is the one STATE_R3 selects in sub mode 4.
        RESET_STATE_VALUE.append(3, new String[]{"auto", "hdr", "sports", "night", "snow"});
        RESET_STATE_VALUE.append(5, new String[]{"auto", "daylight", "incandescent"});
        RESET_STATE_VALUE.append(4, new String[]{"off"});
        RESET_STATE_VALUE.append(43, new String[]{"off"});
        RESET_STATE_VALUE.append(6, new String[]{"0"});
        RESET_STATE_VALUE.append(7, new String[]{"off", "on"});
        RESET_STATE_VALUE.append(24, new String[]{"off"});
        RESET_STATE_VALUE.append(9, new String[]{"off"});
        RESET_STATE_VALUE.append(18, new String[]{"off"});
        RESET_STATE_VALUE.append(11, new String[]{"auto"});
        RESET_STATE_VALUE.append(12, new String[]{"off"});
        RESET_STATE_VALUE.append(13, new String[]{"on", "off"});
        RESET_STATE_VALUE.append(14, new String[]{"off"});
        RESET_STATE_VALUE.append(15, new String[]{"6"});
        // Saturation's reset value depends on the platform flags read during class initialization.
        RESET_STATE_VALUE.append(17, getDefaultValueOfSaturation());
        RESET_STATE_VALUE.append(20, new String[]{"off", "on"});
        RESET_STATE_VALUE.append(22, new String[]{"off", "on"});
        RESET_STATE_VALUE.append(38, new String[]{"off"});
        RESET_STATE_VALUE.append(21, new String[]{"off"});
        RESET_STATE_VALUE.append(35, new String[]{"0"});
        RESET_STATE_VALUE.append(34, new String[]{"off"});
        RESET_STATE_VALUE.append(37, new String[]{"off"});
        RESET_STATE_VALUE.append(45, new String[]{"off"});
        RESET_STATE_VALUE.append(60, new String[]{"off"});
        RESET_STATE_VALUE.append(82, new String[]{"off"});
        RESET_STATE_VALUE.append(39, new String[]{"off"});
        RESET_STATE_VALUE.append(41, new String[]{"off"});
        RESET_STATE_VALUE.append(16, new String[]{"0"});
        RESET_STATE_VALUE.append(49, new String[]{"1"});
        RESET_STATE_VALUE.append(50, new String[]{"30"});
        RESET_STATE_VALUE.append(54, new String[]{"off"});
        RESET_STATE_VALUE.append(53, new String[]{"off"});
        RESET_STATE_VALUE.append(56, new String[]{"-1"});
        RESET_STATE_VALUE.append(96, new String[]{"off"});
        RESET_STATE_VALUE.append(104, new String[]{"off"});
        RESET_STATE_VALUE.append(105, new String[]{"off"});
        RESET_STATE_VALUE.append(106, new String[]{"-1"});
    }

    /**
     * Source of the camera id, preferences, characteristics, mode and runtime states; nearly every
     * method reads it.
     */
    private SettingContext mSettingContext;
    /**
     * Supplies the preference groups (4 for the UI, 102 or 103 for requests) and the video
     * qualities supported by each mode.
     */
    private SettingGroupsManager mGroupManager;
    /**
     * Preference key to override string; rebuilt by applyCaptureRequestBuilderToUI and read by
     * both applyOverrideValues overloads. Keys passed to the keyed
     * applyRuleToCaptureRequestBuilder are removed from it.
     */
    private HashMap<String, String> mOverrideHashMap = new HashMap<>();
    /**
     * Looks up vendor request keys by name for a camera id; configCaptureRequest and the mirror
     * branch of setCaptureRequestBuilderValue read keys through it.
     */
    private CaptureRequestKeyUtil mCaptureRequestKeyUtil;
    private CaptureRequestKeyUtil mPreviewRequestKeyUtil;
    /**
     * Template of the apply call in progress, -1 outside one; setCaptureRequestBuilderValue reads
     * it for the ZSL configuration and the exposure cap.
     */
    private int mRequestTemplateType = -1;
    private boolean mIsContinuousShot = false;
    // sensor exposure time in ns
    private long mSensorExposureTime;
    /**
     * Last ISO written outside isSPRD, 0 for "auto"; applyManualAeRule and the isQCOM
     * shutter-speed branch read it back.
     */
    private int mIsoValue;

    /**
     * Both collaborators are stored as given and used by nearly every method, so neither may be
     * null.
     */
    SettingApplier(SettingContext context, SettingGroupsManager manager) {
        mSettingContext = context;
        mGroupManager = manager;
        mCaptureRequestKeyUtil = new CaptureRequestKeyUtil();
        mPreviewRequestKeyUtil = new CaptureRequestKeyUtil();
    }

    /**
     * Returns the live map rather than a copy, so a caller's changes show up in the next
     * applyOverrideValues.
     */
    HashMap<String, String> getOverrideHashMap() {
        return mOverrideHashMap;
    }

    /**
     * True when the flash row neither disables nor resets flash for subMode; e.g. sub mode 4 (R0)
     * gives false and sub mode 5 (E0) gives true.
     */
    boolean isSupportFlash(int subMode) {
        return isSupportFeature(0, subMode);
    }

    /**
     * Same test on the ZSL row: sub modes 3, 5, 6, 7, 11 and 16 give false.
     */
    boolean isSupportZsl(int subMode) {
        return isSupportFeature(7, subMode);
    }

    /**
     * Treats E0 and STATE_R1 to STATE_R7 as supported and only D0 and R0 as unsupported.
     * settingIndex must have a matrix row, or get returns null and the array access throws, and
     * subMode must be below 31.
     */
    boolean isSupportFeature(int settingIndex, int subMode) {
        int feature = MATRIX_MODE_STATE.get(settingIndex)[subMode];
        return feature != STATE_D0 && feature != STATE_R0;
    }

    /**
     * Sets keys for a template that no single preference drives: mirror flip, HDR flash handling,
     * JPEG quality, thumbnail and ABF for template 2; video mirror and rotation for templates 3
     * and 4 on the front camera; ASD effect keys for template 1. Vendor keys are fetched by name
     * for the current camera id, and an absent key is skipped.
     */
    @SuppressWarnings("unchecked")
    void configCaptureRequest(CaptureRequest.Builder builder, int template) {
        int cameraId = mSettingContext.getCameraId();
        HashMap<String, CaptureRequest.Key<?>> captureRequestKeys = mCaptureRequestKeyUtil.getCaptureRequestKeys(String.valueOf(cameraId), builder);
        if (template == 2) {
            if (ProductConfig.isSupportMirror && Utils.isFrontCamera(cameraId)) {
                String value = mSettingContext.getPreferenceValueFromKey("pref_capture_mirror_key");
                boolean enable = "on".equals(value);
                int flipValue = enable ? 1 : 0;
                // Under isMTK the method returns right after setting the flip, so the HDR, JPEG
                // quality, thumbnail and ABF keys below are not set for that request.
                if (ProductConfig.isMTK) {
                    SettingCharacteristics.trySet(builder, SettingCharacteristics.sMTKFlipKey, new int[]{flipValue});
                    return;
                } else {
                    CaptureRequest.Key<int[]> key = null;
                    // The key from getQCFlipKey is tried first and the named key from the request
                    // key map is the fallback; when both are absent no flip is written.
                    if (ProductConfig.isQCOM) {
                        key = getQCFlipKey();
                        if (key == null) {
                            key = (CaptureRequest.Key<int[]>) captureRequestKeys.get("com.taltato.available.jpeg.flip");
                        }
                    }
                    if (key != null) {
                        builder.set(key, new int[]{flipValue});
                    }
                }
            }
            if (ProductConfig.isSupportSettingHdr) {
                // The HDR block runs on every platform except isMTK, where it runs only for
                // hardware platform ID 99. isSPRD clears its normal HDR flag; isQCOM turns the
                // flash off for this request only when HDR D is on, HDR was detected and the flash
                // preference is "auto".
                if (!ProductConfig.isMTK || 99 == ProductConfig.HARDWARE_PLATFORM_ID) {
                    if (ProductConfig.isSPRD) {
                        SprdSettingKeys.getInstance().setCaptureRequestKeyInteger(builder, SprdSettingKeys.ANDROID_SPRD_NORMAL_HDR_ENABLED, 0);
                    } else if (ProductConfig.isQCOM) {
                        String hdrDValue = mSettingContext.getPreferenceValueFromKey("pref_hdr_d_key");
                        String flash_mode = mSettingContext.getPreferenceValueFromKey("pref_camera_flashmode_key");
                        if (!"on".equals(flash_mode)) {
                            if ("on".equals(hdrDValue) && mSettingContext.isDetectedHdr()) {
                                if ("auto".equals(flash_mode)) {
                                    // Only the request changes here; the stored flash preference
                                    // stays "auto".
                                    updateFlashMode("off", builder);
                                }
                            }
                        }
                    }
                }
            }
            // Byte.valueOf("95") yields the byte 95 that the JPEG quality key takes.
            builder.set(CaptureRequest.JPEG_QUALITY, Byte.valueOf("95"));

            // Under isSPRD neither thumbnail key is written; elsewhere the size is written only
            // when the context has one.
            if (!ProductConfig.isSPRD) {
                builder.set(CaptureRequest.JPEG_THUMBNAIL_QUALITY, Byte.valueOf("95"));
                if (mSettingContext.getThumbnailSize() != null) {
                    builder.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, mSettingContext.getThumbnailSize());
                }
            }

            if (ProductConfig.isSupportMtkABF) {
                LogUtil.i(TAG, "configCaptureRequest: isSupportMtkABF");
                builder.set(SettingCharacteristics.MTK_ABF_REQUEST_MODE_KEY_NAME, SettingCharacteristics.MTK_ABF_REQUEST_MODE_KEY_VALUE);
            }
        }

        // Video mirror for templates 3 and 4 on the front camera: isMTK writes its flip mode and
        // the display orientation through named keys; isQCOM writes the flip key and, for template
        // 3 with mirror on, the capture orientation.
        if ((template == 4 || template == 3) &&
                ProductConfig.isSupportVideoMirror && Utils.isFrontCamera(cameraId)) {
            String value = mSettingContext.getPreferenceValueFromKey("pref_capture_mirror_key");
            boolean enable = "on".equals(value);
            int flipValue = enable ? 1 : 0;
            if (ProductConfig.isMTK) {
                CaptureRequest.Key<int[]> flipKey = (CaptureRequest.Key<int[]>) captureRequestKeys.get("com.mediatek.control.capture.flipmode");
                if (flipKey != null) {
                    builder.set(flipKey, new int[]{flipValue});
                }
                CaptureRequest.Key<int[]> orientationKey = (CaptureRequest.Key<int[]>) captureRequestKeys.get("com.taltato.imageeffect.phone.rotation");
                if (orientationKey != null) {
                    builder.set(orientationKey, new int[]{mSettingContext.getDisplayOrientation()});
                }
            } else if (ProductConfig.isQCOM) {
                CaptureRequest.Key<int[]> key = getQCFlipKey();
                if (key == null) {
                    key = (CaptureRequest.Key<int[]>) captureRequestKeys.get("com.taltato.available.jpeg.flip");
                }
                if (key != null) {
                    builder.set(key, new int[]{flipValue});
                }
                // The rotation is written only for template 3 with mirroring on; otherwise the
                // rotation key keeps whatever the builder already had.
                if (template == 3 && enable) {
                    CaptureRequest.Key<int[]> rotationKey = getQCVideoRotationKey();
                    if (rotationKey != null) {
                        builder.set(rotationKey, new int[]{mSettingContext.getCaptureOrientation()});
                    }
                }
            }
        }
        // Template 1 only: all four effect keys must exist before they go to the context; the
        // scene key may be null and is passed on as is.
        if (template == 1) {
            CaptureRequest.Key saturationModeKey = captureRequestKeys.get("com.taltato.effect.control.saturation.mode");
            CaptureRequest.Key contrastsModeKey = captureRequestKeys.get("com.taltato.effect.control.contrasts.mode");
            CaptureRequest.Key hueModeKey = captureRequestKeys.get("com.taltato.effect.control.hue.mode");
            CaptureRequest.Key BrightnessKey = captureRequestKeys.get("com.taltato.effect.control.Brightness.mode");
            CaptureRequest.Key sceneModeKey = captureRequestKeys.get("com.taltato.asd.effect.control.scene.mode");
            if (saturationModeKey != null && contrastsModeKey != null && hueModeKey != null && BrightnessKey != null) {
                mSettingContext.initAsdEffectParamKey(saturationModeKey, contrastsModeKey, hueModeKey, BrightnessKey, sceneModeKey);
            } else {
                LogUtil.w(TAG, "no asd effect param key in this builder");
            }
        }
    }

    /**
     * Applies only the named preferences: their map overrides are dropped, matrix and stored
     * values are written, then each key's setting restrictions run. A null builder or key array
     * does nothing; an empty array still sets and resets mRequestTemplateType and, in manual mode,
     * reapplies the AE rule.
     */
    void applyRuleToCaptureRequestBuilder(CaptureRequest.Builder builder, int templateType, String... keys) {
        if (builder == null || keys == null) {
           return;
        }
        // setCaptureRequestBuilderValue reads this while the keys are applied; the reset at the
        // end means reads outside an apply call see -1.
        mRequestTemplateType = templateType;
        int mode = mSettingContext.getCurrentModeTag().getSubMode();
        HashMap<String, String> preferences = new HashMap<>();

        DataRepository repository = new DataRepository();
        for (String key : keys) {
            repository.addChild(mSettingContext.getCameraPreference(key));
            // With the map entry gone, a later applyOverrideValues for this key finds no override
            // until the UI path rebuilds the map.
            mOverrideHashMap.remove(key);
        }

        // Runs first so that preferences holds the matrix reset values; the rule pass below leaves
        // the override of any child key already in that map alone instead of clearing it.
        applyPreferenceToRequestBuilder(builder, repository, mode, preferences);
        for (String key : keys) {
            applySettingAndSettingRulesToBuilderAndPreferences(mode, key, builder, preferences);
        }
        // Runs after all values are written, because the ISO and shutter-speed branches update
        // mIsoValue and mSensorExposureTime, which the AE rule reads.
        if (mode == ModeIndex.MANUAL_ID) {
            applyManualAeRule(builder);
        }
        mRequestTemplateType = -1;//Reset value
    }

    /**
     * Applies every preference of the request group, 103 for video sub modes and 102 otherwise, in
     * the same order as the keyed overload but without touching mOverrideHashMap.
     */
    void applyRuleToCaptureRequestBuilder(CaptureRequest.Builder builder, int templateType) {
        mRequestTemplateType = templateType;
        int mode = mSettingContext.getCurrentModeTag().getSubMode();
        int group = CameraModeTag.isVideoMode(mode)
                ? 103
                : 102;
        DataRepository repository = mGroupManager.getDataRepository(group);
        HashMap<String, String> preferences = new HashMap<>();
        applyPreferenceToRequestBuilder(builder, repository, mode, preferences);

        for (CameraPreference preference : repository.getAll()) {
            applySettingAndSettingRulesToBuilderAndPreferences(mode,
                    preference.getKey(), builder, preferences);
        }
        if (mode == ModeIndex.MANUAL_ID) {
            applyManualAeRule(builder);
        }
        mRequestTemplateType = -1;//Reset value
    }

    /**
     * Turns auto exposure off when a manual exposure time is set, or under isMTK when a manual ISO
     * is set. Example: exposure 0 with ISO 400 keeps AE on elsewhere but turns it off under isMTK,
     * and any nonzero exposure time turns it off on every platform.
     */
    private void applyManualAeRule(CaptureRequest.Builder builder) {
        if (mSensorExposureTime == 0 && !(ProductConfig.isMTK && mIsoValue != 0)) {
            LogUtil.i(TAG, "applyManualAeRule: CONTROL_AE_MODE_ON");
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        } else {
            LogUtil.i(TAG, "applyManualAeRule: CONTROL_AE_MODE_OFF");
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        }
    }

    /**
     * Rebuilds mOverrideHashMap from scratch for preference group 4 and applies it to those
     * preferences. Layers are merged with putAll, so a later layer replaces an earlier one for the
     * same key: mode matrix and silent-mode shutter sound, then mode restrictions, special cases,
     * and finally setting restrictions.
     */
    void applyCaptureRequestBuilderToUI(CaptureRequest.Builder builder) {
        LogUtil.d(TAG, "applyCaptureRequestBuilderToUI: ");
        int mode = mSettingContext.getCurrentModeTag().getSubMode();
        DataRepository repository = mGroupManager.getDataRepository(4);
        mOverrideHashMap.clear();

        Map<String, String> keyValues = getModeMatrixKeyValues(mode,
                repository);
        // In silent mode, unless ProductConfig.isCameraSoundForced holds, shutter sound is
        // overridden to "off" and its preference made unclickable; otherwise it is made clickable
        // again. That preference must exist and be a ListPreference, since both branches cast it.
        if (mSettingContext.getApplicationContext() != null
                && Util.isInSilentMode(mSettingContext.getApplicationContext())
                && !ProductConfig.isCameraSoundForced) {
            keyValues.put("pref_shutter_sound_key", "off");
            ListPreference pref = ((ListPreference) mSettingContext.getCameraPreference("pref_shutter_sound_key"));
            pref.setClickable(false);
        } else {
            ListPreference pref = ((ListPreference) mSettingContext.getCameraPreference("pref_shutter_sound_key"));
            pref.setClickable(true);
        }
        updateOverrideHashMap(keyValues, mOverrideHashMap);

        // mode restrictions
        keyValues = getModeAndSettingRulesKeyValues(builder, repository, mode);
        updateOverrideHashMap(keyValues, mOverrideHashMap);

        // Special cases go after the mode layer so they can replace or remove its flash and mirror
        // entries, and before the setting layer, which can still replace them.
        updateSpecialOverrideValues(mode);

        // setting restrictions
        keyValues = getSettingAndSettingRulesKeyValues(mode, builder, repository, sSettingRestrictions);
        updateOverrideHashMap(keyValues, mOverrideHashMap);
        // Every preference in the group gets the finished map's entry; a key absent from the map
        // gets a null override, which clears any earlier one.
        applyOverrideValues(repository);
    }

    private void checkExclusiveRule(DataRepository repository) {
        CameraPreference pref1 = repository.get("pref_hdr_d_key");
        CameraPreference pref2 = repository.get("pref_camera_asd_key");
        boolean isHdrOn = pref1 != null && ("on".equals(pref1.getValue()));
        boolean isAsdOn = pref2 != null && ("on".equals(pref2.getValue()));
        if (isHdrOn && isAsdOn) {
            pref2.setValue("off");
        }
    }

    /**
     * Builds the UI values imposed by the current sub mode's restriction, one entry per child
     * whose setting is in repository. With entry way 1, setting 7 is also forced to its first
     * reset value, "off".
     */
    private Map<String, String> getModeAndSettingRulesKeyValues(CaptureRequest.Builder builder,
                                                                DataRepository repository, int mode) {
        Map<String, String> keyValues = new HashMap<>();
        Restriction rules = sModeRestrictions.get(mode);
        if (rules != null) {
            SparseArray<Restriction> restrictions = rules.getRestrictions();
            for (int i = 0; i < restrictions.size(); i++) {
                Restriction current = restrictions.valueAt(i);
                int settingIndex = current.getIndex();
                // Children whose setting is not in this preference group are skipped.
                CameraPreference pref = repository.get(SettingKeys.getKeyByIndex(settingIndex));
                if (pref != null) {
                    int type = current.getValueType();
                    if ((type & Restriction.TYPE_VALUE_MODE_DYNAMIC) ==
                            Restriction.TYPE_VALUE_MODE_DYNAMIC
                            && current.getIndex() == 15) {
                        // Index 15 values for sub mode 5 are refreshed from the video qualities
                        // that mode supports. The change is made on the shared static restriction,
                        // so it persists for later calls and for needRefilterByRestrictRule. With
                        // one value or none, the restriction is turned off until more values are
                        // supported, and with none no key is built.
                        List<String> values = mGroupManager.getVideoQualitySupportByMode(
                                mode);
                        current.setValues(values);
                        current.setEnable(values.size() > 1);
                        LogUtil.d(TAG, "try to build key, limited mode = " + mode
                                + ", values = " + current.getValues());
                        if (values.isEmpty()) {
                            continue;
                        }
                    }
                    tryToBuildKeyValues(settingIndex, pref, current, keyValues, builder);
                }
            }
        }
        if (mSettingContext.getEntryWay() == 1) {
            keyValues.put(SettingKeys.getKeyByIndex(7),
                    RESET_STATE_VALUE.get(7)[0]);
        }
        return keyValues;
    }

    /**
     * Reads the current value from the builder (only settings 0, 3, 4 and 12 can be read there);
     * failing that, an enabled child takes the stored value and a disabled child its first listed
     * value. Enabled children yield an enable list around that value, disabled ones the plain
     * value. Example: sub mode 3 flash is enabled with {"off"}, so the key gets an enable list of
     * just "off".
     */
    private void tryToBuildKeyValues(int settingIndex, CameraPreference pref,
                                     Restriction current, Map<String, String> keyValues,
                                     CaptureRequest.Builder builder) {
        boolean isEnable = current.getEnable();
        String value = getCaptureRequestBuilderValue(builder, settingIndex);
        if (value == null) {
            if (isEnable) {
                value = pref.getDataDepotValue();
            } else {
                List<String> valuesList = current.getValues();
                int listLength = valuesList.size();
                if (listLength < 1) {
                    LogUtil.e(TAG, "tryToBuildKeyValues: pref=" + pref + ", " + current);
                }
                value = valuesList.get(0);
            }
        }
        if (isEnable) {
            // using restriction values in enable state
            keyValues.put(SettingKeys.getKeyByIndex(settingIndex),
                    SettingUtils.buildEnableList(
                            current.getValues().toArray(new String[0]), value));
        } else {
            // using current value in disable state
            keyValues.put(SettingKeys.getKeyByIndex(settingIndex), value);
        }
    }

    /**
     * Runs one setting's restriction against the request. Nothing happens if the rule is bound to
     * another mode or camera or has no value list. A match forces each child's first value into
     * builder (when supported) and onto its preference as an override; no match clears the child's
     * override unless prefRecords already holds that child. prefRecords collects what was forced,
     * so later keys in the same call do not undo it.
     */
    private void applySettingAndSettingRulesToBuilderAndPreferences(int runMode, String key,
                                                                    CaptureRequest.Builder builder,
                                                                    Map<String, String> prefRecords) {
        int index = SettingKeys.getIndexByKey(key);
        Restriction rules = sSettingRestrictions.get(index);
        if (rules != null) {
            int limitMode = rules.getLimitMode();
            if (limitMode != UNKNOWN && limitMode != runMode) {
                return;
            }
            ArrayList<Integer> limitCameraIds = rules.getLimitCameraId();
            if (limitCameraIds != null
                    && !limitCameraIds.contains(mSettingContext.getCameraId())) {
                return;
            }
            // The builder value wins over the stored preference, so a value already forced into
            // this request is the one the rule tests.
            String value = getCaptureRequestBuilderValue(builder, rules.getIndex());
            if (value == null) {
                value = mSettingContext.getPreferenceValueFromKey(key);
            }
            if (LogUtil.sEnableLog) {
                LogUtil.d(TAG, "applySettingAndSettingRulesToBuilderAndPreferences, curValue = "
                        + value + ", key=" + key);
            }
            List<String> supportedValues = rules.getValues();
            if (supportedValues == null) {
                return;
            }

            // the restriction is triggered only when the current value matches the limited values
            boolean match = rules.isReverse()
                    ? !supportedValues.contains(value)
                    : supportedValues.contains(value);

            SparseArray<Restriction> childRules = rules.getRestrictions();
            for (int j = 0; j < childRules.size(); j++) {
                Restriction childRule = childRules.valueAt(j);
                // Both the whitelist and platform checks read the parent rule, so for a given rule
                // they skip either every child or none. A child is skipped when the platform ID
                // appears in a non-empty list.
                List<Integer> hardwareList = rules.getLimitPlatformWhiteList();
                if (hardwareList != null) {
                    if (hardwareList.size() > 0
                            && hardwareList.contains(ProductConfig.HARDWARE_PLATFORM_ID)) {
                        continue;
                    }
                }
                String limitPlatform = rules.getLimitPlatform();
                if (limitPlatform != null && (limitPlatform.equals("mtk") && !ProductConfig.isMTK
                        || limitPlatform.equals("qc") && !ProductConfig.isQCOM
                        || limitPlatform.equals("sprd") && !ProductConfig.isSPRD)) {
                    continue;
                }
                String childRuleKey = SettingKeys.getKeyByIndex(childRule.getIndex());
                // Extra triggers that can only turn match on: in VIDEO_ID the fps child fires when
                // SHDR or video night is on, or quality is "8" without is4k60Support; in
                // SLOW_MOTION_ID the fps child fires at slow-motion quality "8"; in VIDEO_ID the
                // quality child fires when video night is on. match is not reset per child, so
                // once set it also holds for the children after it.
                if (runMode == ModeIndex.VIDEO_ID
                        && "pref_video_fps_key".equals(childRuleKey)
                        && !match) {
                    boolean isShdrOn = "on".equals(
                            mSettingContext.getPreferenceValueFromKey(
                                    "pref_video_shdr_key"));
                    boolean isNightOn = "on".equals(
                            mSettingContext.getPreferenceValueFromKey(
                                    "pref_video_night_key"));
                    boolean isQualityMax = "8".equals(
                            mSettingContext.getPreferenceValueFromKey("pref_video_quality_key"));
                    match = isShdrOn || isNightOn || (isQualityMax && !ProductConfig.is4k60Support);
                    LogUtil.w(TAG, "applySettingAndSettingRulesToBuilderAndPreferences: trigger video fps limit");
                } else if (runMode == ModeIndex.SLOW_MOTION_ID
                        && "pref_slow_motion_fps_key".equals(childRuleKey)
                        && !match) {
                    match = "8".equals(
                            mSettingContext.getPreferenceValueFromKey("pref_slow_motion_quality_key"));
                    LogUtil.w(TAG, "applySettingAndSettingRulesToBuilderAndPreferences: trigger slowmo fps limit");
                } else if (runMode == ModeIndex.VIDEO_ID
                        && "pref_video_quality_key".equals(childRuleKey)
                        && !match) {
                    match = "on".equals(
                            mSettingContext.getPreferenceValueFromKey(
                                    "pref_video_night_key"));
                }

                if (match) {
                    // The first listed child value is the forced one; builder is written only when
                    // isRequestBuilderSupportedValue accepts it.
                    List<String> rawList = childRule.getValues();
                    String forceValue = rawList.get(0);
                    int childIndex = childRule.getIndex();
                    if (isRequestBuilderSupportedValue(childIndex, runMode, forceValue)) {
                        setCaptureRequestBuilderValue(builder, childIndex, forceValue);
                    }
                    CameraPreference pref = mSettingContext.getCameraPreference(childRuleKey);
                    if (pref == null) {
                        LogUtil.w(TAG, "applySettingAndSettingRulesToBuilderAndPreferences: " +
                                "preference not found " + childRuleKey);
                    } else if (!rawList.contains(pref.getValue())) {
                        if(childRule.isForceVisible() && !childRule.getEnable()) {
                            forceValue = forceValue + "forceVisible";
                        }
                        pref.setOverrideValue(forceValue);
                        if (pref instanceof ListPreference) {
                            ((ListPreference) pref).notifyStoreGroupChange();
                        }
                        prefRecords.put(childRuleKey, forceValue);
                    } else {
                        if (pref instanceof ListPreference) {
                            String overrideValue = ((ListPreference) pref).getOverrideValue();
                            if (overrideValue != null) {
                                prefRecords.put(childRuleKey, overrideValue);
                            }
                        }
                    }
                    if (LogUtil.sEnableLog) {
                        LogUtil.d(TAG, "applySettingAndSettingRulesToBuilderAndPreferences, set override, "
                                + "pref key = " + childRuleKey + " override value = " + forceValue);
                    }
                } else if (prefRecords.get(childRuleKey) == null) {
                    CameraPreference pref = mSettingContext.getCameraPreference(childRuleKey);
                    if (pref == null) {
                        LogUtil.w(TAG, "applySettingAndSettingRulesToBuilderAndPreferences: " +
                                "preference not found " + childRuleKey);
                        continue;
                    }
                    pref.setOverrideValue(null);
                    if (pref instanceof ListPreference) {
                        ((ListPreference) pref).notifyStoreGroupChange();
                    }
                }
            }
        }
    }

    /**
     * UI counterpart of the rule pass. For each setting restriction that applies to this mode and
     * camera, the trigger value is read from the builder and then the preference; on a match each
     * child setting present in repository gets an override string. Enabled children give an enable
     * list with a "forceEnable" suffix; disabled children give their first value, with
     * "forceVisible" when so marked.
     */
    private Map<String, String> getSettingAndSettingRulesKeyValues(int runMode, CaptureRequest.Builder builder,
                                                                   DataRepository repository,
                                                                   SparseArray<Restriction> rulesArray) {
        Map<String, String> keyValues = new HashMap<>();

        for (int i = 0; i < rulesArray.size(); i++) {
            Restriction rules = rulesArray.valueAt(i);
            // A rule bound to another mode, or to camera ids that do not include this one,
            // contributes nothing.
            int limitMode = rules.getLimitMode();
            ArrayList<Integer> limitCameraIds = rules.getLimitCameraId();
            if (limitMode != UNKNOWN && limitMode != runMode
                    || limitCameraIds != null && !limitCameraIds.contains(mSettingContext.getCameraId())) {
                continue;
            }
            int index = rules.getIndex();
            String value = getCaptureRequestBuilderValue(builder, index);
            if (value == null) {
                value = mSettingContext.getPreferenceValueFromKey(SettingKeys.getKeyByIndex(index));
            }
            List<String> supportedValues = rules.getValues();
            boolean match = rules.isReverse()
                    ? !supportedValues.contains(value)
                    : supportedValues.contains(value);

            if (match) {
                SparseArray<Restriction> childRules = rules.getRestrictions();
                for (int j = 0; j < childRules.size(); j++) {
                    Restriction childRule = childRules.valueAt(j);
                    // Children whose preference is not in repository contribute nothing.
                    if (repository.get(SettingKeys.getKeyByIndex(childRule.getIndex())) == null) {
                        continue;
                    }
                    List<Integer> hardwareList = childRule.getLimitPlatformWhiteList();
                    if (hardwareList != null) {
                        if (hardwareList.size() > 0
                                && hardwareList.contains(ProductConfig.HARDWARE_PLATFORM_ID)) {
                            continue;
                        }
                    }
                    String limitPlatform = childRule.getLimitPlatform();
                    if (limitPlatform != null && (limitPlatform.equals("mtk") && !ProductConfig.isMTK
                            || limitPlatform.equals("qc") && !ProductConfig.isQCOM
                            || limitPlatform.equals("sprd") && !ProductConfig.isSPRD)) {
                        continue;
                    }
                    if (childRule.getEnable()) {
                        CameraPreference pref = repository.get(SettingKeys.getKeyByIndex(
                                childRule.getIndex()));
                        if (pref == null) {
                            return keyValues;
                        }
                        String currentValue = pref.getValue();
                        // The current value is kept only if the child allows it and the rule does
                        // not ask for a reset; e.g. values {"off", "on"} with current "auto"
                        // becomes "off".
                        if (!childRule.getValues().contains(currentValue) || childRule.isForceResetValue()) {
                            currentValue = childRule.getValues().get(0);
                        }
                        keyValues.put(SettingKeys.getKeyByIndex(childRule.getIndex()),
                                SettingUtils.buildEnableList(
                                        childRule.getValues().toArray(new String[0]),
                                        currentValue)
                                        + "forceEnable");
                    } else {
                        String defaultValue = childRule.getValues().get(0);
                        if (childRule.isForceVisible()) {
                            defaultValue = defaultValue + "forceVisible";
                        }
                        keyValues.put(SettingKeys.getKeyByIndex(childRule.getIndex()), defaultValue);
                    }
                }
            } else {
                // No match on restriction 63 or 1 gives the slow-motion fps or ASD preference its
                // full supported list back; both preferences must exist and be IconListPreference,
                // since they are cast directly.
                if (63 == index) {
                    IconListPreference pref = (IconListPreference) mSettingContext.getCameraPreference(
                            "pref_slow_motion_fps_key");
                    pref.restoreSupported();
                } else if (1 == index) {
                    IconListPreference pref = (IconListPreference) mSettingContext.getCameraPreference(
                            "pref_camera_asd_key");
                    pref.restoreSupported();
                }
            }
        }
        return keyValues;
    }

    /**
     * Applies overrides that depend on runtime state rather than tables. Sticker mode forces flash
     * off; low power or high temperature forces it off too, using the "[enable-tmp]:off" form when
     * the mode supports flash. Under low power in BEAUTY_ID with
     * ProductConfig.isSupportFacePlusPlusFB, the flash entry is removed, even one put there by
     * sticker mode.
     */
    private void updateSpecialOverrideValues(int mode) {
        if (mSettingContext.isStickerMode()) {
            mOverrideHashMap.put("pref_camera_flashmode_key", "off");
        }
        if (mSettingContext.isLowPowerOrHighTemp()) {
            if (isSupportFlash(mode)) {
                mOverrideHashMap.put("pref_camera_flashmode_key", "[enable-tmp]:off");
            } else {
                mOverrideHashMap.put("pref_camera_flashmode_key", "off");
            }

            if (mode == ModeIndex.BEAUTY_ID
                    && ProductConfig.isSupportFacePlusPlusFB()) {
                mOverrideHashMap.remove("pref_camera_flashmode_key");
            }
        }
        // isSPRD bokeh forces antibanding off; video mirror support in VIDEO_ID removes any mirror
        // override so the stored value shows.
        if (ProductConfig.isSPRD && mode == ModeIndex.BOKEH_ID) {
            mOverrideHashMap.put("pref_camera_antibanding_key", "off");
        }
        if (ProductConfig.isSupportVideoMirror && mode == ModeIndex.VIDEO_ID) {
            mOverrideHashMap.remove("pref_capture_mirror_key");
        }
    }

    /**
     * Sets the current map entry on one preference, or a null override when there is none; unlike
     * the repository overload it does not notify the store group.
     */
    void applyOverrideValues(CameraPreference pref) {
        if (pref != null) {
            String override = mOverrideHashMap.get(pref.getKey());
            pref.setOverrideValue(override);
        }
    }

    /**
     * Walks the repository by index; each ListPreference is notified after its override changes.
     */
    private void applyOverrideValues(DataRepository repository) {
        int length = repository.size();
        for (int i = 0; i < length; i++) {
            CameraPreference pref = repository.get(i);
            if (pref != null) {
                String key = pref.getKey();
                String override = mOverrideHashMap.get(key);
                pref.setOverrideValue(override);
                if (pref instanceof ListPreference) {
                    ((ListPreference) pref).notifyStoreGroupChange();
                }
            }
        }
    }

    /**
     * Merges keyValues into the override map, replacing entries with the same key; null or empty
     * input leaves the map unchanged.
     */
    private void updateOverrideHashMap(Map<String, String> keyValues, HashMap<String, String> oHashMap) {
        if (LogUtil.sEnableLog) {
            LogUtil.d(TAG, "keyValues = " + keyValues);
        }
        if (keyValues != null && keyValues.size() > 0) {
            oHashMap.putAll(keyValues);
        }
    }

    /**
     * UI values from the mode matrix: "disable-value" for D0, the chosen reset value for R states,
     * and no entry for E0.
     */
    private Map<String, String> getModeMatrixKeyValues(int mode, DataRepository repository) {
        return getSettingKeyValues(MATRIX_MODE_STATE, RESET_STATE_VALUE, mode, repository);
    }

    // Forces the first value of every triggered child restriction into the request builder.
    private void applySettingAndSettingRulesToRequestBuilder(int runMode,
                                                             CaptureRequest.Builder builder,
                                                             DataRepository repository,
                                                             SparseArray<Restriction> rulesArray) {
        for (int i = 0; i < rulesArray.size(); i++) {
            Restriction rules = rulesArray.valueAt(i);
            int limitMode = rules.getLimitMode();
            ArrayList<Integer> limitCameraIds = rules.getLimitCameraId();
            if (limitMode != UNKNOWN && limitMode != runMode
                    || limitCameraIds != null
                    && !limitCameraIds.contains(mSettingContext.getCameraId())) {
                continue;
            }
            String value = getCaptureRequestBuilderValue(builder, rules.getIndex());
            List<String> supportedValues = rules.getValues();

            // the restriction is triggered only when the current value matches the limited values
            boolean match = rules.isReverse()
                    ? !supportedValues.contains(value)
                    : supportedValues.contains(value);

            if (match) {
                SparseArray<Restriction> childRules = rules.getRestrictions();
                for (int j = 0; j < childRules.size(); j++) {
                    Restriction childRule = childRules.valueAt(j);
                    int keyPref = childRule.getIndex();
                    if (!repository.contains(SettingKeys.getKeyByIndex(keyPref))) {
                        continue;
                    }
                    String limitPlatform = childRule.getLimitPlatform();
                    if (limitPlatform != null && (limitPlatform.equals("mtk") && !ProductConfig.isMTK
                            || limitPlatform.equals("qc") && !ProductConfig.isQCOM
                            || limitPlatform.equals("sprd") && !ProductConfig.isSPRD)) {
                        continue;
                    }

                    String forceValue = childRule.getValues().get(0);
                    if (isRequestBuilderSupportedValue(keyPref, runMode, forceValue)) {
                        setCaptureRequestBuilderValue(builder, keyPref, forceValue);
                    } else {
                        if (LogUtil.sEnableLog) {
                            LogUtil.w(TAG, "applyRestrictionsToParameters() not support limitedRow=" + keyPref
                                    + ", value=" + forceValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * For each preference: throws RuntimeException if its key has no setting index; otherwise the
     * value written is, in order of priority, the matrix reset value, an entry already in
     * keyValues, or the stored value, and a matrix value is also recorded in keyValues. Example:
     * flash in sub mode 4 is R0, so "off" is written whatever is stored; in sub mode 3 it is D0,
     * which yields no matrix value, so the stored value goes on to applyValueToRequestBuilder.
     */
    private void applyPreferenceToRequestBuilder(CaptureRequest.Builder builder, DataRepository repository,
                                                 int mode, Map<String, String> keyValues) {
        List<CameraPreference> prefList = repository.getAll();
        for (CameraPreference preference : prefList) {
            String key = preference.getKey();
            int settingIndex = SettingKeys.getIndexByKey(key);
            if (settingIndex == UNKNOWN) {
                throw new RuntimeException("applyPreferenceToRequestBuilder: not found " + key);
            }
            String value = preference.getDataDepotValue();
            String keyOverrideValue = keyValues.get(SettingKeys.getKeyByIndex(settingIndex));
            String stateValue = getMatrixValue(MATRIX_MODE_STATE, RESET_STATE_VALUE, mode, settingIndex);

            LogUtil.v(TAG, "applyPreferenceToRequestBuilder beforeOverride: "
                    + preference.getKey() + " value = " + value);
            if (stateValue != null) {
                keyValues.put(SettingKeys.getKeyByIndex(settingIndex), stateValue);
                // the matrix state value takes priority
                value = stateValue;
            } else if (keyOverrideValue != null) {
                value = keyOverrideValue;
            }
            if (LogUtil.sEnableLog) {
                LogUtil.v(TAG, "applyPreferenceToRequestBuilder afterOverride:" + preference.getKey()
                        + " value = " + value);
            }
            applyValueToRequestBuilder(builder, mode, settingIndex, value);
        }
    }

    /**
     * Writes value only if the platform supports it, after mapping it through the sub mode's
     * restriction; an unsupported value leaves builder untouched.
     */
    private void applyValueToRequestBuilder(CaptureRequest.Builder builder,
                                            int mode, int index, String value) {
        if (isRequestBuilderSupportedValue(index, mode, value)) {
            setCaptureRequestBuilderValue(builder, index,
                    getSettingItemSupportedValueForMode(mode, index, value));
        } else {
            if (LogUtil.sEnableLog) {
                LogUtil.d(TAG, "applyValueToRequestBuilder: " + value
                        + " is not supported by " + SettingKeys.getKeyByIndex(index));
            }
        }
    }

    /**
     * Decides support in one of two ways: settings backed by a characteristics list need value in
     * that list, while the rest depend only on product flags, camera facing or mode, whatever the
     * value. Any index without a case gets false.
     */
    private boolean isRequestBuilderSupportedValue(int index, int mode, String value) {
        int cameraId = mSettingContext.getCameraId();
        SettingCharacteristics characterUtil = mSettingContext.getSettingCharacteristics();
        boolean isSupport = false;
        // when set, support is decided by whether it contains the value
        Set<String> supportedList = null;
        switch (index) {
            case 0:
                supportedList = characterUtil.getSupportedValues("pref_camera_flashmode_key");
                break;
            case 2:
                supportedList = characterUtil.getSupportedValues("pref_camera_exposure_key");
                break;
            case 3:
                supportedList = characterUtil.getSupportedValues("pref_camera_scenemode_key");
                break;
            case 4:
                isSupport = (ProductConfig.isSupportSettingHdr);
                break;
            case 5:
                supportedList = characterUtil.getSupportedValues("pref_camera_wb_mode_key");
                break;
            case 7:
                isSupport = ProductConfig.isSupportZSL;
                break;
            case 10:
            // Settings 10, 11, 15, 17, 24 and 56 accept any value.
            case 11:
                isSupport = true;
                break;
            case 12:
                supportedList = characterUtil.getSupportedValues("pref_camera_antibanding_key");
                break;
            case 15:
            case 17:
                isSupport = true;
                break;
            case 16:
                supportedList = characterUtil.getSupportedValues("pref_camera_shutterspeed_key");
                break;
            case 24:
                isSupport = true;
                break;
            case 25:
                isSupport = (ProductConfig.isSPRD && ProductConfig.isSupportScreenFlash
                        && Utils.isFrontCamera(cameraId));
                break;
            case 33:
                supportedList = characterUtil.getSupportedValues("pref_manual_focus_key");
                break;
            case 37:
                isSupport = (!mSettingContext.isThirdParty()
                        && Utils.isCameraIdSupportEIS(cameraId));
                break;
            case 38:
                isSupport = (ProductConfig.isSupportAsdPlugin && Utils.isBackCamera(cameraId));
                break;
            case 41:
                isSupport = (ProductConfig.isSupportBeautyVideo);
                break;
            case 43:
                isSupport = (ProductConfig.isSupportMotionPhoto);
                break;
            case 45:
                isSupport = (!mSettingContext.isThirdParty()
                        && ProductConfig.isSupportVideoNight);
                break;
            case 49:
                isSupport = (ProductConfig.isSupportExposureMetering);
                break;
            case 50:
                supportedList = characterUtil.getSupportedValues("pref_video_fps_key");
                break;
            case 54:
                isSupport = (characterUtil.isQCFASensor()
                        && Utils.isBackCamera(cameraId) && !mSettingContext.isThirdParty());
                break;
            case 56:
                isSupport = true;
                break;
            case 58:
            case 59:
                isSupport = (ProductConfig.isSupportAECWarmStart);
                break;
            // Settings 60 and 71 need VIDEO_ID and a camera matching one of the enabled SHDR
            // flags: first back camera, wide-angle camera or front camera.
            case 60:
            case 71:
                isSupport = (mode == ModeIndex.VIDEO_ID && (
                        ProductConfig.isSupportVideoSHDR && Utils.isFirstBackCamera(cameraId)
                                || (ProductConfig.isSupportVideoSHDRUW && Utils.isWideAngleCam(cameraId))
                                || (ProductConfig.isSupportVideoSHDRFront && Utils.isFrontCamera(cameraId))));
                break;
            case 61:
                isSupport = (ProductConfig.isSupportCameraOIS
                        && (Utils.isSatCamera(cameraId) || Utils.isFirstBackCamera(cameraId)));
                break;
            case 64:
                supportedList = characterUtil.getSupportedValues("pref_slow_motion_fps_key");
                break;
            case 96:
                isSupport = (mode == ModeIndex.VIDEO_ID && (Utils.isFirstBackCamera(cameraId)
                        || (ProductConfig.isVideoSuperEisOnlyUwSupport && Utils.isWideAngleCam(cameraId))));
                break;
            case 104:
                isSupport = (ProductConfig.isSupportBlackWhiteFilter);
                break;
            case 105:
                isSupport = (NTCameraConfigCenter.ULTRA_HDR_SWITCH == 1);
                break;
            default:
                break;
        }
        // A characteristics list, when present, replaces the flag result; e.g. exposure "3" is
        // accepted only if the exposure list contains "3".
        if (supportedList != null) {
            isSupport = supportedList.contains(value);
        }
        if (LogUtil.sEnableLog) {
            LogUtil.v(TAG, "isParametersSupportedValue(" + index + ", " + value
                    + ") supportedList=" + supportedList + " return " + isSupport);
        }
        return isSupport;
    }

    /**
     * Returns value unchanged unless the sub mode has a restriction with a child for index; in
     * that case the child's findSupported supplies the value.
     */
    private String getSettingItemSupportedValueForMode(int limitedMode, int index, String value) {
        Restriction rules = sModeRestrictions.get(limitedMode);
        if (rules != null) {
            SparseArray<Restriction> childRules = rules.getRestrictions();
            for (int j = 0; j < childRules.size(); j++) {
                Restriction childRule = childRules.valueAt(j);
                if (childRule.getIndex() == index) {
                    // use a supported value when the requested one is not allowed in the mode
                    value = childRule.findSupported(value);
                    break;
                }
            }
            if (LogUtil.isLoggable(3)) {
                LogUtil.d(TAG, "getSettingItemSupportedValueForMode limitedMode = " + limitedMode + ", support=" + value);
            }
        }
        return value;
    }

    /**
     * Reads a setting's current value back from the builder for settings 0, 3, 4 and 12; any other
     * index, or an unset key, gives null, and callers then fall back to the stored preference.
     */
    private String getCaptureRequestBuilderValue(CaptureRequest.Builder builder, int settingIndex) {
        if (settingIndex == 0) {
            Integer aeMode = builder.get(CaptureRequest.CONTROL_AE_MODE);
            Integer flashMode = builder.get(CaptureRequest.FLASH_MODE);
            String value = mSettingContext.getPreferenceValueFromKey("pref_camera_flashmode_key");
            // A stored "led" flash preference is returned before the builder is read, since
            // setCaptureRequestBuilderValue writes "led" to the builder the same way as "off".
            if ("led".equalsIgnoreCase(value)) {
                return "led";
            }
            if (aeMode == null || flashMode == null) {
                return null;
            }
            // Reverse of updateFlashMode: AE on with torch gives "torch", always-flash gives "on",
            // auto-flash gives "auto", and flash off with AE on or off gives "off"; any other pair
            // falls through to null.
            if (aeMode.intValue() == CaptureRequest.CONTROL_AE_MODE_ON
                    && flashMode.intValue() == CaptureRequest.FLASH_MODE_TORCH) {
                return "torch";
            } else if (aeMode.intValue() == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH) {
                return "on";
            } else if (aeMode.intValue() == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH) {
                return "auto";
            } else if ((aeMode.intValue() == CaptureRequest.CONTROL_AE_MODE_ON
                    && flashMode.intValue() == CaptureRequest.FLASH_MODE_OFF)
                    || (aeMode.intValue() == CaptureRequest.CONTROL_AE_MODE_OFF
                    && flashMode.intValue() == CaptureRequest.FLASH_MODE_OFF)) {
                return "off";
            }
        } else if (settingIndex == 12) {
            Integer value = builder.get(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE);
            if (value != null) {
                return SettingConvertor.convertModeEnumToString("pref_camera_antibanding_key",
                        value.intValue());
            }
            return null;
        } else if (settingIndex == 3) {
            Integer value = builder.get(CaptureRequest.CONTROL_SCENE_MODE);
            if (value != null) {
                return SettingConvertor.convertModeEnumToString("pref_camera_scenemode_key",
                        value.intValue());
            }
            return null;
        } else if (settingIndex == 4) {
            // With isMTK and either HDR algorithm flag, HDR state lives only in the preference;
            // otherwise it is "on" exactly when the scene mode converts to "hdr".
            if (ProductConfig.isMTK && (ProductConfig.isSupportArcHDR || ProductConfig.isSupportMtkHDRAlgo)) {
                return mSettingContext.getPreferenceValueFromKey("pref_hdr_d_key");
            }
            Integer value = builder.get(CaptureRequest.CONTROL_SCENE_MODE);
            if (value != null) {
                String str = SettingConvertor.convertModeEnumToString("pref_camera_scenemode_key",
                        value.intValue());
                return "hdr".equals(str) ? "on" : "off";
            }
            return null;
        }
        return null;
    }

    /**
     * Maps a flash value to an AE mode and flash mode pair: "on" and "auto" use single flash with
     * always-flash or auto-flash AE, "off" uses AE on with flash off, and any other value, such as
     * "torch", uses AE on with the torch.
     */
    public void updateFlashMode(String runningMode, CaptureRequest.Builder builder) {
        if ("on".equals(runningMode)) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
        } else if ("auto".equals(runningMode)) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
        } else if ("off".equals(runningMode)) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
        LogUtil.d(TAG, "ROW_SETTING_FLASH, prefValue = " + runningMode);
    }

    /**
     * Writes one setting value into builder, turning the string into standard or vendor request
     * keys by setting index; an index without a branch is ignored. value must parse as a number
     * for settings 2, 11 (other than "auto"), 16, 33 and 56, and for 17 under isSPRD. Several
     * branches catch IllegalArgumentException around vendor keys and only log it.
     */
    @SuppressWarnings("unchecked")
    private void setCaptureRequestBuilderValue(CaptureRequest.Builder builder, int settingIndex, String value) {
        int id = mSettingContext.getCameraId();
        if (settingIndex == 0) {
            LogUtil.i(TAG, "setCaptureRequestBuilderValue: ROW_SETTING_FLASH=" + value);
            // Low power or high temperature replaces any requested flash value with "off".
            if (mSettingContext.isLowPowerOrHighTemp()) {
                updateFlashMode("off", builder);
            } else {
                if ("auto".equals(value)) {
                    // For "auto" on a front camera with soft-light support, the torch is lit only
                    // in low light; that path never uses auto-flash AE.
                    if (ProductConfig.isSupportSoftLight && Utils.isFrontCamera(id)) {
                        updateFlashMode((mSettingContext.isLowLight())
                                ? "torch" : "off", builder);
                    } else {
                        updateFlashMode("auto", builder);
                    }
                } else {
                    // Under isQCOM the vendor LED flag is set to 1 for "led" and to 0 for every
                    // other value that reaches here, so leaving LED mode clears it; a failure to
                    // set it is only logged.
                    try {
                        if (value.equals("led")) {
                            // the LED light runs with the flash itself off
                            value = "off";
                            if (ProductConfig.isQCOM) {
                                builder.set(SettingCharacteristics.NT_LED_ENABLE, (byte) 1);
                                LogUtil.i(TAG, "setCaptureRequestBuilderValue: NT_LED_ENABLE=1");
                            }
                        } else {
                            if (ProductConfig.isQCOM) {
                                builder.set(SettingCharacteristics.NT_LED_ENABLE, (byte) 0);
                                LogUtil.i(TAG, "setCaptureRequestBuilderValue: NT_LED_ENABLE=0");
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        LogUtil.e(TAG, "setCaptureRequestBuilderValue: NT_LED_ENABLE", e);
                    }
                    updateFlashMode(value, builder);
                }
            }
        } else if (settingIndex == 2) {
            // Exposure compensation is the parsed integer, e.g. "-2" gives -2.
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, Integer.parseInt(value));
        } else if (settingIndex == 5) {
            int key = SettingConvertor.convertStringToEnum("pref_camera_wb_mode_key", value);
            builder.set(CaptureRequest.CONTROL_AWB_MODE, key);
        } else if (settingIndex == 12) {
            int key = SettingConvertor.convertStringToEnum("pref_camera_antibanding_key", value);
            LogUtil.d(TAG, "ROW_SETTING_ANTI_FLICKER: value = " + key);
            builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, key);
        } else if (settingIndex == 7) {
            LogUtil.d(TAG, "ROW_SETTING_ZSD = " + value);
            // ZSL is configured by the context with the current template type, which is -1 when
            // this runs outside an apply call.
            boolean isOpen = "on".equals(value);
            mSettingContext.configZslCaptureRequest(builder, mRequestTemplateType, isOpen);
        } else if (settingIndex == 11) {
            LogUtil.d(TAG, "ROW_SETTING_ISO: value = " + value);
            // "auto" maps to ISO 0. isSPRD writes the ISO to a vendor key without recording it,
            // isQCOM records it and goes through setIsoValue, and every other platform writes
            // SENSOR_SENSITIVITY directly, with an extra vendor value under isMTK.
            String iso = value.equals("auto") ? "0" : value;
            int isoValue = Integer.parseInt(iso);
            if (ProductConfig.isSPRD) {
                SprdSettingKeys.getInstance().setCaptureRequestKeyInteger(builder,
                        SprdSettingKeys.CONTROL_ISO_MODE, isoValue);
            } else if (ProductConfig.isQCOM) {
                mIsoValue = isoValue;
                setIsoValue(builder, isoValue);
            } else {
                mIsoValue = isoValue;
                builder.set(CaptureRequest.SENSOR_SENSITIVITY, isoValue);
                if (ProductConfig.isMTK) {
                    mSettingContext.getSettingCharacteristics().setIsoRequestValue(builder, isoValue);
                }
            }
        } else if (settingIndex == 16) {
            LogUtil.d(TAG, "ROW_SETTING_SHUTTER_SPEED: value = " + value);
            long exposureTime = Long.parseLong(value);
            // True when the exposure time switches between zero and nonzero, the point where
            // setIsoValue changes branch; e.g. 0 to 33,000,000 ns is a change, 33,000,000 to
            // 50,000,000 is not.
            boolean isZeroChange = mSensorExposureTime == 0 && exposureTime != 0
                    || (mSensorExposureTime != 0 && exposureTime == 0);
            // The requested time is stored before any capping, so the manual AE rule and
            // setIsoValue see it rather than the capped one.
            mSensorExposureTime = exposureTime;
            // A zero time is written only under isMTK; elsewhere 0 leaves the builder's exposure
            // time as it was.
            if (ProductConfig.isMTK || exposureTime != 0) {
                // preview requests are limited to 100 ms exposure
                if (mRequestTemplateType == 1 && exposureTime > 100 * MS_TO_NS) {
                    exposureTime = mSettingContext.getCameraCharacteristics()
                            .get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getUpper();
                    if (exposureTime >= 100 * MS_TO_NS) {
                        exposureTime = 100 * MS_TO_NS;
                    }
                }
                builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
            }
            // The last ISO is reapplied under isQCOM because setIsoValue picks its keys by whether
            // an exposure time is set.
            if (ProductConfig.isQCOM && isZeroChange) {
                setIsoValue(builder, mIsoValue);
            }
        } else if (settingIndex == 17) {
            LogUtil.d(TAG, "ROW_SETTING_SATURATION: value = " + value);
            if (ProductConfig.isSPRD) {
                SprdSettingKeys.getInstance().setCaptureRequestKeyInteger(builder, SprdSettingKeys.CONTROL_SATURATION_MODE
                        , Integer.parseInt(value));
            }
        } else if (settingIndex == 4 || settingIndex == 38) {
            // Settings 4 and 38 both drive the isSPRD AI scene flag; on other platforms this
            // branch writes nothing.
            if (ProductConfig.isSPRD) {
                SprdSettingKeys.getInstance().setCaptureRequestKeyInteger(builder, SprdSettingKeys.ANDROID_SPRD_AI_SCENE_ENABLED
                        , "on".equals(value) ? 1 : 0);
                LogUtil.d(TAG, "ROW_SETTING_ASD = " + value);
            }
        } else if (settingIndex == 24) {
            // Setting 24 flips the front camera image: isMTK uses its named flip key, isQCOM the
            // cached or named flip key; without a key nothing is set.
            if (ProductConfig.isSupportMirror && Utils.isFrontCamera(id)) {
                HashMap<String, CaptureRequest.Key<?>> captureRequestKeys = mCaptureRequestKeyUtil.getCaptureRequestKeys(String.valueOf(id), builder);
                int flipValue = "on".equals(value) ? 1 : 0;
                CaptureRequest.Key<int[]> key = null;
                if (ProductConfig.isMTK) {
                    key = (CaptureRequest.Key<int[]>) captureRequestKeys.get("com.mediatek.control.capture.flipmode");
                } else if (ProductConfig.isQCOM) {
                    key = getQCFlipKey();
                    if (key == null) {
                        key = (CaptureRequest.Key<int[]>) captureRequestKeys.get("com.taltato.available.jpeg.flip");
                    }
                }
                if (key != null) {
                    builder.set(key, new int[]{flipValue});
                    LogUtil.d(TAG, "set preview builder mirror:" + flipValue);
                }
            }
        } else if (settingIndex == 25) {
            // Under isSPRD screen flash keeps FLASH_MODE off and signals only through the AE mode;
            // a value other than on, off or auto leaves the builder unchanged.
            if (ProductConfig.isSPRD) {
                if ("on".equals(value)) {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                } else if ("off".equals(value)) {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                } else if ("auto".equals(value)) {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                }
                LogUtil.d(TAG, "ROW_SETTING_SCREEN_FLASH, value = " + value);
            }
        } else if (settingIndex == 33) {
            // Negative percentages become 0, and the distance shrinks linearly from the minimum
            // focus distance: a minimum of 10.0 at 30 percent gives 7.0, and 100 percent gives
            // 0.0. A missing minimum is taken as 0, so every percentage then gives 0.0.
            int percent = Math.max(0, Integer.parseInt(value));
            Float minFocusDistance = mSettingContext.getCameraCharacteristics().get(
                    CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            if (minFocusDistance == null) {
                LogUtil.w(TAG, "[setFocusDistance] fail, min distance is 0!");
                minFocusDistance = 0.0f;
            }
            float renvalue = minFocusDistance - minFocusDistance * percent / 100f;
            LogUtil.d(TAG, "ROW_SETTING_MANUAL_FOCUS: value = " + renvalue);
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, renvalue);
        } else if (settingIndex == 43) {
            try {
                LogUtil.w(TAG, "setCaptureRequestBuilderValue: ROW_SETTING_MOTION_PHOTO " + value);
                if ("on".equals(value)) {
                    builder.set(SettingCharacteristics.NT_LIVE_SHOT, (byte) 1);
                } else {
                    builder.set(SettingCharacteristics.NT_LIVE_SHOT, (byte) 0);
                }
            } catch (IllegalArgumentException e) {
                LogUtil.w(TAG, "setCaptureRequestBuilderValue: ROW_SETTING_MOTION_PHOTO not exist");
            }
        } else if (settingIndex == 37) {
            LogUtil.d(TAG, "ROW_SETTING_VIDEO_EIS: value=" + value);
            // Only "standard" turns stabilization on; any other value turns it off.
            int stabilizationMode = "standard".equals(value)
                    ? CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
                    : CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF;
            try {
                builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, stabilizationMode);
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "set CONTROL_VIDEO_STABILIZATION_MODE: failed", e);
            }
        } else if (settingIndex == 45) {
            LogUtil.i(TAG, "ROW_SETTING_VIDEO_NIGHT: value=" + value);
            // Video night: isSPRD uses its 3DNR flag; other platforms set the vendor night flag,
            // and isMTK also sends a streaming tuning hint, 0 when off.
            boolean isOpen = "on".equals(value);
            if (ProductConfig.isSPRD) {
                SprdSettingKeys.getInstance().setCaptureRequestKeyInteger(builder, SprdSettingKeys.CONTROL_SPRD_3DNR_ENABLED,
                        isOpen ? 1 : 0);
            } else {
                try {
                    builder.set(SettingCharacteristics.NT_NIGHT_VIDEO_ENABLE, isOpen ? (byte) 1 : (byte) 0);
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG, "set NT_NIGHT_VIDEO_ENABLE: failed");
                }
                if (ProductConfig.isMTK) {
                    SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING,
                            isOpen ? SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING_VIDEO_NIGHT
                                    : new int[]{0});
                }
            }
        } else if (settingIndex == 49) {
            try {
                builder.set(SettingCharacteristics.sQcExposureMetering, Integer.parseInt(value));
            } catch (IllegalArgumentException e) {
                LogUtil.w(TAG, "setCaptureRequestBuilderValue: ROW_SETTING_AE_AREA");
            }
            // In manual mode outside isMTK, setting 49 also turns CONTROL_ENABLE_ZSL off.
            if (mSettingContext.getCurrentModeTag().getSubMode() == ModeIndex.MANUAL_ID
                    && !ProductConfig.isMTK) {
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            }
        } else if (settingIndex == 56) {
            // Positive values are multiplied by 100, e.g. "50" sets 5000; zero or negative, such
            // as the reset value "-1", disables manual white balance.
            int temperature = Integer.parseInt(value);
            if (temperature > 0) {
                VendorTagUtil.setWbColorTemperatureValue(builder, temperature * 100);
            } else {
                VendorTagUtil.setMWBDisableMode(builder);
            }
        } else if (settingIndex == 71) {
            try {
                LogUtil.i(TAG, "setCaptureRequestBuilderValue: pref_camera2_hdr_plus_key=" + value);
                // HDR video mode 3 is used only when the value is "on" and the builder reports
                // support; otherwise mode 0 is written.
                if ("on".equals(value) && VendorTagUtil.isHDRVideoModeSupported(builder)) {
                    VendorTagUtil.setHDRVideoMode(builder, 3);
                } else {
                    VendorTagUtil.setHDRVideoMode(builder, 0);
                }
            } catch (IllegalArgumentException e) {
                LogUtil.w(TAG, "configSessionKeys: hdr plus not exist");
            }
        } else if (settingIndex == 61) {
            LogUtil.d(TAG, "ROW_SETTING_CAMERA_OIS: " + value);
            int oisValue = "on".equals(value)
                    ? CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
                    : CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF;
            try {
                builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, oisValue);
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "set CONTROL_VIDEO_STABILIZATION_MODE: failed", e);
            }
        } else if (settingIndex == 104) {
            // Black and white tuning is skipped whenever either config switch equals 1.
            if (NTCameraConfigCenter.ULTRA_HDR_SWITCH != 1
                    && NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT != 1) {
                LogUtil.w(TAG, "setCaptureRequestBuilderValue: ROW_SETTING_BLACK_WHITE " + value);
                SettingCharacteristics.trySet(builder, SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING,
                        "on".equals(value) ? 1 : 0);
            }
        } else if (settingIndex == 60) {
            LogUtil.i(TAG, "setCaptureRequestBuilderValue: pref_camera2_hvx_shdr_key=" + value);
            try {
                // On the first back camera the SHDR key is used and on other cameras isQCOM uses
                // the MFHDR key; isMTK writes its SHDR key with 3 or 0 on every camera.
                // QC_EIS_MODE is then set to 0 whatever the value, and a missing key ends the
                // branch with a log.
                if ("on".equals(value)) {
                    if (Utils.isFirstBackCamera(id)) {
                        if (ProductConfig.isQCOM) {
                            builder.set(SettingCharacteristics.QC_ENABLE_SHDR, 1);
                        } else if (ProductConfig.isMTK) {
                            builder.set(SettingCharacteristics.MTK_ENABLE_SHDR, 3);
                        }
                    } else {
                        if (ProductConfig.isQCOM) {
                            builder.set(SettingCharacteristics.QC_ENABLE_MFHDR, 1);
                        } else if (ProductConfig.isMTK) {
                            builder.set(SettingCharacteristics.MTK_ENABLE_SHDR, 3);
                        }
                    }
                } else {
                    if (Utils.isFirstBackCamera(id)) {
                        if (ProductConfig.isQCOM) {
                            builder.set(SettingCharacteristics.QC_ENABLE_SHDR, 0);
                        } else if (ProductConfig.isMTK) {
                            builder.set(SettingCharacteristics.MTK_ENABLE_SHDR, 0);
                        }
                    } else {
                        if (ProductConfig.isQCOM) {
                            builder.set(SettingCharacteristics.QC_ENABLE_MFHDR, 0);
                        } else if (ProductConfig.isMTK) {
                            builder.set(SettingCharacteristics.MTK_ENABLE_SHDR, 0);
                        }
                    }
                }
                builder.set(SettingCharacteristics.QC_EIS_MODE, (byte) 0);
            } catch (IllegalArgumentException e) {
                LogUtil.w(TAG, "configSessionKeys: HvxShdr not exist");
            }
        } else if (settingIndex == 58) {
            LogUtil.i(TAG, "setCaptureRequestBuilderValue: pref_camera2_aec_sensitivity=" + value);
            // The gains come from the preference, not from value: three comma-separated floats,
            // e.g. "1.0,2.5,3.0" becomes [1.0, 2.5, 3.0]. They are sent only if none equals -1,
            // and any other count of parts sends nothing.
            String aecStartupSensitivity = mSettingContext.getPreferenceValueFromKey("pref_camera2_aec_sensitivity");
            LogUtil.i(TAG, "setCaptureRequestBuilderValue: KEY_AEC_SENSITIVITY=" + aecStartupSensitivity);
            if (aecStartupSensitivity != null) {
                String[] llatres = aecStartupSensitivity.split(",");
                if (llatres.length == 3) {
                    float lat = Float.parseFloat(llatres[0]);
                    float lim_aec_ar_ag_factorres = Float.parseFloat(llatres[1]);
                    float lim_aec_cv_ct_factorres = Float.parseFloat(llatres[2]);
                    float[] aecGains = new float[]{lat, lim_aec_ar_ag_factorres, lim_aec_cv_ct_factorres};
                    if (lat != -1 && lim_aec_ar_ag_factorres != -1 && lim_aec_cv_ct_factorres != -1) {
                        try {
                            LogUtil.i(TAG, "setCaptureRequestBuilderValue: aecGains = " + Arrays.toString(aecGains));
                            builder.set(SettingCharacteristics.QC_AEC_SENSITIVITY_REQUEST, aecGains);
                        } catch (IllegalArgumentException e) {
                            LogUtil.e(TAG, "QC_AEC_START_UP_SENSITIVITY: ", e);
                        }
                    }
                }
            }
        } else if (settingIndex == 59) {
            LogUtil.i(TAG, "setCaptureRequestBuilderValue: pref_camera2_aec_lux_index=" + value);
            // The lux index also comes from the preference and is sent unless it equals -1.
            String luxIndex = mSettingContext.getPreferenceValueFromKey("pref_camera2_aec_lux_index");
            LogUtil.i(TAG, "setCaptureRequestBuilderValue: KEY_AEC_LUX_INDEX = " + luxIndex);
            if (luxIndex != null) {
                float aecLuxIndex = Float.parseFloat(luxIndex);
                if (aecLuxIndex != -1) {
                    try {
                        LogUtil.i(TAG, "setCaptureRequestBuilderValue: luxIndex=" + aecLuxIndex);
                        builder.set(SettingCharacteristics.QC_AEC_LUX_INDEX_REQUEST, aecLuxIndex);
                    } catch (IllegalArgumentException e) {
                        LogUtil.e(TAG, "QC_AEC_FRAME_CONTROL_LUX_INDEX: ", e);
                    }
                }
            }
        } else if (settingIndex == 96) {
            LogUtil.i(TAG, "ROW_SETTING_VIDEO_SUPER_EIS: value=" + value);
            // isMTK takes an int flag and other platforms a byte flag; trySet is used for both.
            if (ProductConfig.isMTK) {
                SettingCharacteristics.trySet(builder, SettingCharacteristics.NT_SUPER_EIS_ENABLE,
                        "on".equals(value) ? 1 : 0);
            } else {
                SettingCharacteristics.trySet(builder, SettingCharacteristics.QC_SUPER_EIS_ENABLE,
                        ("on".equals(value)) ? (byte) 1 : (byte) 0);
            }
        }
    }

    private static String getMatrixValue(int[][] matrix, String[][] resetValues, int mode, int settingIndex) {
        int[] states = matrix[settingIndex];
        if (states == null) {
            return null;
        }
        return getResetValue(mode, settingIndex, states[mode], resetValues[settingIndex]);
    }

    private Map<String, String> getSettingKeyValues(int[][] matrix, String[][] resetValues, int mode,
                                                    DataRepository repository) {
        HashMap<String, String> keyValues = new HashMap<>();
        int size = repository.size();
        for (int i = 0; i < size; i++) {
            int settingIndex = SettingKeys.getIndexByKey(repository.get(i).getKey());
            int[] states = matrix[settingIndex];
            if (states != null) {
                int state = states[mode];
                putResetKeyValue(keyValues, SettingKeys.getKeyByIndex(settingIndex), resetValues[settingIndex], state);
            }
        }
        return keyValues;
    }

    /**
     * Resolves the request value of one setting in one sub mode: null when the setting has no
     * matrix row or its state is not an R state, apart from the isQCOM case in getResetValue.
     */
    private static String getMatrixValue(SparseArray<int[]> matrix, SparseArray<String[]> resetValues, int mode,
                                         int settingIndex) {
        int[] states = matrix.get(settingIndex);
        if (states == null) {
            return null;
        }
        return getResetValue(mode, settingIndex, states[mode], resetValues.get(settingIndex));
    }

    /**
     * UI form of the matrix lookup over every preference in repository; keys without a matrix row
     * produce no entry.
     */
    private Map<String, String> getSettingKeyValues(SparseArray<int[]> matrix, SparseArray<String[]> resetValues,
                                                    int mode, DataRepository repository) {
        HashMap<String, String> keyValues = new HashMap<>();
        int size = repository.size();
        for (int i = 0; i < size; i++) {
            int settingIndex = SettingKeys.getIndexByKey(repository.get(i).getKey());
            int[] states = matrix.get(settingIndex);
            if (states != null) {
                int state = states[mode];
                String[] values = resetValues.get(settingIndex);
                putResetKeyValue(keyValues, SettingKeys.getKeyByIndex(settingIndex), values, state);
            }
        }
        return keyValues;
    }

    /**
     * D0 writes the "disable-value" marker, Rn writes element n of values, and E0 or any other
     * state writes nothing; values may be null only for D0 and E0.
     */
    private void putResetKeyValue(Map<String, String> keyValues, String key, String[] values, int state) {
        switch (state) {
            case STATE_D0:
                keyValues.put(key, "disable-value");
                break;
            case STATE_R0:
                keyValues.put(key, values[0]);
                break;
            case STATE_R1:
                keyValues.put(key, values[1]);
                break;
            case STATE_R2:
                keyValues.put(key, values[2]);
                break;
            case STATE_R3:
                keyValues.put(key, values[3]);
                break;
            case STATE_R4:
                keyValues.put(key, values[4]);
                break;
            case STATE_R5:
                keyValues.put(key, values[5]);
                break;
            case STATE_R6:
                keyValues.put(key, values[6]);
                break;
            case STATE_R7:
                keyValues.put(key, values[7]);
                break;
            default:
                break;
        }
    }

    /**
     * Returns element n of values for STATE_Rn and null otherwise. Under isQCOM, setting 3 in sub
     * mode 4 returns values[0], "auto", whatever the state, which replaces the "night" that the
     * matrix's R3 would give.
     */
    private static String getResetValue(int mode, int settingIndex, int state, String[] values) {
        String value;
        switch (state) {
            case STATE_R0:
                value = values[0];
                break;
            case STATE_R1:
                value = values[1];
                break;
            case STATE_R2:
                value = values[2];
                break;
            case STATE_R3:
                value = values[3];
                break;
            case STATE_R4:
                value = values[4];
                break;
            case STATE_R5:
                value = values[5];
                break;
            case STATE_R6:
                value = values[6];
                break;
            case STATE_R7:
                value = values[7];
                break;
            default:
                value = null;
                break;
        }
        if (ProductConfig.isQCOM && settingIndex == 3 && mode == 4) {
            value = values[0];
        }
        if (LogUtil.isLoggable(2)) {
            LogUtil.v(TAG, "getMatrixValue(" + mode + ", " + settingIndex + ") return " + value);
        }
        return value;
    }

    /**
     * Single-entry saturation reset chosen by platform flag at class load: "middle" under isMTK,
     * "3" under isSPRD, "5" otherwise.
     */
    private static String[] getDefaultValueOfSaturation() {
        if (ProductConfig.isMTK) {
            return new String[]{"middle"};
        } else if (ProductConfig.isSPRD) {
            return new String[]{"3"};
        } else {
            return new String[]{"5"};
        }
    }

    /**
     * @return null if the vendor flip tag is not available.
     */
    private CaptureRequest.Key<int[]> getQCFlipKey() {
        // The first lookup's result, found or not, is kept for the life of this instance, so later
        // calls never read the characteristics again.
        if (mHasGetFlipKey) {
            return QC_FLIP_KEY;
        }

        CameraCharacteristics characteristics = mSettingContext.getCameraCharacteristics();
        Integer flipTag = null;
        try {
            flipTag = characteristics.get(SettingCharacteristics.sStaticFlipKey);
            if (flipTag == null) {
                LogUtil.w(TAG, "undefined flip tag");
            }
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "undefined flip tag, e = ", e);
        } finally {
            // Only the presence of the static tag matters; its value is not used, and the request
            // key itself comes from SettingCharacteristics.
            if (flipTag != null) {
                QC_FLIP_KEY = SettingCharacteristics.sFlipKey;
            }
        }
        mHasGetFlipKey = true;
        return QC_FLIP_KEY;
    }

    /**
     * @return null if the vendor video rotation tag is not available.
     */
    private CaptureRequest.Key<int[]> getQCVideoRotationKey() {
        // Cached like the flip key: one characteristics read per instance, with the result kept
        // even when it is null.
        if (mHasGetVideoRotationkey) {
            return QC_VIDEO_ROTATION_KEY;
        }

        CameraCharacteristics characteristics = mSettingContext.getCameraCharacteristics();
        Integer rotationTag = null;
        try {
            rotationTag = characteristics.get(SettingCharacteristics.sStaticVideoRotationKey);
            if (rotationTag == null) {
                LogUtil.w(TAG, "undefined rotation tag");
            }
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "undefined rotation tag, e = ", e);
        } finally {
            if (rotationTag != null) {
                QC_VIDEO_ROTATION_KEY = SettingCharacteristics.sVideoRotationKey;
            }
        }
        mHasGetVideoRotationkey = true;
        return QC_VIDEO_ROTATION_KEY;
    }

    /**
     * Chooses the photo preview size for aspect ratio rate, trying rules for the mode first and
     * falling back to the optimal preview size for rate.
     */
    Size applyRuleToPhotoPreviewSize(int subMode, double rate) {
        Size[] previewSizes =
                mSettingContext.getSettingCharacteristics().getSupportPreviewSizes();

        // For BEAUTY_ID with ProductConfig.isSupportFacePlusPlusFB, the preview must also be a
        // YUV_420_888 picture size; if it is not, the widest YUV size for the ratio is used
        // instead.
        if (subMode == ModeIndex.BEAUTY_ID && ProductConfig.isSupportFacePlusPlusFB()) {
            // the preview size must also be supported as a YUV picture size
            Size previewSize = SettingUtils.getOptimalPreviewSize(previewSizes, rate);
            Size[] modeSpecifiedPictureSize = mSettingContext.getSettingCharacteristics().
                    getSupportPictureSizes(ImageFormat.YUV_420_888);
            boolean supported = previewSize != null
                    && SettingUtils.isSizeSupported(previewSize.toString(), modeSpecifiedPictureSize);
            if (!supported) {
                Size expectSize = SettingUtils.getMaxWidthSize(modeSpecifiedPictureSize, (float)rate);
                LogUtil.w(TAG, "[applyRuleToPhotoPreviewSize], cur preview size" +
                        " not support on yuv_420_888, previewSize = " + previewSize + ",  reset it = " + expectSize);
                return expectSize;
            }
            return previewSize;
        }

        // isMTK bokeh caps preview height by ratio: within 0.03 of 1.7778 or 2.217 it limits to
        // 720, within 0.03 of 1.3333 to 960. E.g. rate 1.75 is 0.0278 from 1.7778 and gets the 720
        // limit, while rate 1.5 matches neither and falls through.
        if (subMode == ModeIndex.BOKEH_ID && ProductConfig.isMTK) {
            Size previewSize = null;
            if (Math.abs(1.7778 - rate) <= 0.03f
                    || Math.abs(2.217 - rate) <= 0.03f) {
                previewSize = SettingUtils.getHeightLimitSize(previewSizes, 720, (float) rate);
            } else if (Math.abs(1.3333 - rate) <= 0.03f) {
                previewSize = SettingUtils.getHeightLimitSize(previewSizes, 960, (float) rate);
            }
            LogUtil.w(TAG, "[applyRuleToPhotoPreviewSize], previewSize = " + previewSize);
            if (previewSize != null) {
                return previewSize;
            }
        }

        // One product's front camera in PHOTO_ID gets the same 720 height limit for the two wide
        // ratios; a null result falls through to the default.
        if (ProductConfig.isProductOf(ProductConfig.ProductName.P23111Pro) && subMode == ModeIndex.PHOTO_ID
                && Utils.isFrontCamera(mSettingContext.getCameraId())) {
            Size previewSize = null;
            if (Math.abs(1.7778 - rate) <= 0.03f
                    || Math.abs(2.217 - rate) <= 0.03f) {
                previewSize = SettingUtils.getHeightLimitSize(previewSizes, 720, (float) rate);
            }
            LogUtil.w(TAG, "[applyRuleToPhotoPreviewSize], previewSize = " + previewSize);
            if (previewSize != null) {
                return previewSize;
            }
        }
        return SettingUtils.getOptimalPreviewSize(previewSizes, rate);
    }

    /**
     * Picks the picture size by sub mode: panorama takes a YUV size near 4:3 within the panorama
     * pixel cap; remosaic, or photo and test modes on a non-front camera with high picture size
     * on, take a 4:3 remosaic JPEG size; every other mode parses the stored picture size, adjusted
     * for low-memory night mode and for third-party callers.
     */
    Size applyRuleToPhotoPicSize(int subMode) {
        SettingCharacteristics character = mSettingContext.getSettingCharacteristics();
        Size picSize;
        if (CameraModeTag.isPanoramaMode(subMode)) {
            Size[] sizes = character.getSupportPictureSizes(ImageFormat.YUV_420_888);
            // 1.3333334F is the 4:3 ratio as a float.
            picSize = SettingUtils.getOptimalSize(sizes,
                    1.3333334F,
                    LIMITED_MAX_PANORAMA_PICTURE_SIZE, false);
            LogUtil.i(TAG, "applyRuleToPhotoPicSize: PanoramaMode getOptimalSize size="
                    + picSize);
        } else if (subMode == ModeIndex.REMOSAIC_ID ||
                ((subMode == ModeIndex.PHOTO_ID
                        || subMode == ModeIndex.TEST_ID)
                        && !Utils.isFrontCamera(mSettingContext.getCameraId())
                        && "on".equals(mSettingContext.getPreferenceValueFromKey(
                        "pref_camera_high_picture_size_key"))
                )) {
            Size[] sizes = character.getSupportRemosaicPictureSizes(ImageFormat.JPEG);
            LogUtil.i(TAG, "applyRuleToPhotoPicSize: getSupportRemosaicPictureSizes size=" +
                    Arrays.toString(sizes));
            picSize = SettingUtils.getOptimalSize(sizes,
                    1.3333334F, -1, false);
            LogUtil.i(TAG, "applyRuleToPhotoPicSize: RemosiacMode or 50MP getOptimalSize size="
                    + picSize);
        } else {
            Size[] sizes = character.getSupportPictureSizes(ImageFormat.JPEG);
            String value = mSettingContext.getPreferenceValueFromKey("pref_camera_picturesize_key");
            // Size.parseSize expects the stored value in width-x-height form and throws on a null
            // or malformed string.
            picSize = Size.parseSize(value);
            LogUtil.i(TAG, "applyRuleToPhotoPicSize: KEY_PICTURE_SIZE=" + picSize);
            // low memory optimize
            if (subMode == ModeIndex.NIGHT_ID
                    && ProductConfig.isRunLowMemory
                    && ProductConfig.isSensorMax13M) {
                // Keeps the stored size's aspect ratio while capping the area at
                // LOW_MEMORY_MAX_PICTURE_SIZE; e.g. 4000x3000 gives a ratio of about 1.333.
                float rate = (float) picSize.getWidth() / picSize.getHeight();
                picSize = SettingUtils.getOptimalSize(sizes, rate, LOW_MEMORY_MAX_PICTURE_SIZE, false);
            } else if (mSettingContext.isThirdParty()) {
                // Third-party callers get SettingUtils.getMinPictureSize for 4:3 with a bound of
                // 2,073,600 pixels; a null result or one below that bound falls back to 640x480.
                picSize = SettingUtils.getMinPictureSize(sizes, 1.3333334F, 2073600);
                LogUtil.i(TAG, "applyRuleToPhotoPicSize: opt third party pic size=" + picSize);
                if (picSize == null) {
                    picSize = new Size(640, 480);
                } else if (picSize.getWidth() * picSize.getHeight() < 2073600) {
                    picSize = new Size(640, 480);
                }
                LogUtil.i(TAG, "applyRuleToPhotoPicSize: final third party size=" + picSize);
            }
        }
        return picSize;
    }

    /**
     * Uses the video size itself as preview when its height is at most ContextUtil.sScreenW, and
     * otherwise the optimal preview size for its ratio. E.g. 3840x2160 with a screen width of 1080
     * searches with rate 1.778, while 1280x720 is used unchanged.
     */
    Size applyRuleToVideoPreviewSize(Size videoSize, String quality) {
        Size videoPreviewSize = null;
        Size[] previewSizes =
                mSettingContext.getSettingCharacteristics().getSupportPreviewSizes();
        if (videoSize.getHeight() > ContextUtil.sScreenW) {
            float rate = (float) videoSize.getWidth() / videoSize.getHeight();
            videoPreviewSize = SettingUtils.getOptimalPreviewSize(previewSizes, rate);
        } else {
            videoPreviewSize = videoSize;
        }
        return videoPreviewSize;
    }

    /**
     * Without full-size output the snapshot size is the video size itself; with it, a JPEG size
     * matching the video ratio is chosen, limited to sizes compatible with getQCFASize on
     * non-front cameras when one is reported.
     */
    Size applyRuleToVideoPicSize(int subMode, Size videoSize) {
        Size videoPicSize = videoSize;
        if (ProductConfig.isSupportVideoFullSizeOutput) {
            SettingCharacteristics character = mSettingContext.getSettingCharacteristics();
            Size[] sizes = character.getSupportPictureSizes(ImageFormat.JPEG);
            if (!Utils.isFrontCamera(mSettingContext.getCameraId())) {
                Size expectSize = character.getQCFASize();
                if (expectSize != null) {
                    sizes = SettingUtils.filterQCFASizes(sizes, expectSize);
                }
            }
            double rate = ((double) videoSize.getWidth() / videoSize.getHeight());
            videoPicSize = SettingUtils.getOptimalVideoSnapshotPictureSize(sizes, rate);
        }
        return videoPicSize;
    }

    /**
     * Turns a quality string into a camcorder profile, stores it on the context and returns its
     * frame size. value must parse as an int: "-100" selects the profile matching the full-screen
     * preview ratio, "-101" is treated as 1080P, and any other number is used as a
     * CamcorderProfile quality. Sub mode 11 builds a high-speed profile instead, and a null
     * profile throws CameraSettingException.
     */
    Size getVideoSize(Size[] videoSizes, String value) {
        int normalProfile = Integer.parseInt(value);
        int videoWidth = 0;
        int videoHeight = 0;
        int magicProfile = Integer.parseInt("-100");
        int fakeMagicProfile = Integer.parseInt("-101");
        CamcorderProfile profile;
        CamcorderProfile hiProfile = null;
        if (mSettingContext.getCurrentSubMode() == 11) {
            int slowProfile;
            // normal quality used to limit the bit rate of the high speed profile
            int quality;
            // A configured slow-motion size sets both the normal and high-speed quality from its
            // height and later overrides the frame size; without one, the high-speed profile
            // follows the normal quality, falling back to the other of 720P and 1080P when the
            // matching one is missing.
            Size sSlowMotionSize = ProductConfig.getSlowMotionSize();
            if (sSlowMotionSize == null) {
                quality = normalProfile;
                if (CamcorderProfile.QUALITY_720P == normalProfile) {
                    if (CamcorderProfile.hasProfile(mSettingContext.getCameraId(),
                            CamcorderProfile.QUALITY_HIGH_SPEED_720P)) {
                        slowProfile = CamcorderProfile.QUALITY_HIGH_SPEED_720P;
                    } else {
                        slowProfile = CamcorderProfile.QUALITY_HIGH_SPEED_1080P;
                    }
                } else if (CamcorderProfile.QUALITY_1080P == normalProfile) {
                    if (CamcorderProfile.hasProfile(mSettingContext.getCameraId(),
                            CamcorderProfile.QUALITY_HIGH_SPEED_1080P)) {
                        slowProfile = CamcorderProfile.QUALITY_HIGH_SPEED_1080P;
                    } else {
                        slowProfile = CamcorderProfile.QUALITY_HIGH_SPEED_720P;
                    }
                } else if (CamcorderProfile.QUALITY_480P == normalProfile) {
                    slowProfile = CamcorderProfile.QUALITY_HIGH_SPEED_480P;
                } else if (CamcorderProfile.QUALITY_2160P == normalProfile) {
                    slowProfile = CamcorderProfile.QUALITY_HIGH_SPEED_2160P;
                } else {
                    // Any other normal quality falls back to high-speed 720P.
                    slowProfile = CamcorderProfile.QUALITY_HIGH_SPEED_720P;
                }
            } else {
                videoWidth = sSlowMotionSize.getWidth();
                videoHeight = sSlowMotionSize.getHeight();
                if (videoHeight == 720) {
                    quality = CamcorderProfile.QUALITY_720P;
                    slowProfile = CamcorderProfile.QUALITY_HIGH_SPEED_720P;
                } else if (videoHeight == 1080) {
                    quality = CamcorderProfile.QUALITY_1080P;
                    slowProfile = CamcorderProfile.QUALITY_HIGH_SPEED_1080P;
                } else if (videoHeight == 480) {
                    quality = CamcorderProfile.QUALITY_480P;
                    slowProfile = CamcorderProfile.QUALITY_HIGH_SPEED_480P;
                } else if (videoHeight == 2160) {
                    quality = CamcorderProfile.QUALITY_2160P;
                    slowProfile = CamcorderProfile.QUALITY_HIGH_SPEED_2160P;
                } else {
                    LogUtil.i(TAG, "getVideoSize: not support size: " + videoWidth + "x" + videoHeight + ", use default 720p");
                    quality = normalProfile;
                    slowProfile = CamcorderProfile.QUALITY_HIGH_SPEED_720P;
                }
            }
            int[] PROFILE = new int[1];
            PROFILE[0] = slowProfile;
            hiProfile = mSettingContext.findProfileForRange(mSettingContext.getCameraId(), PROFILE);
            CamcorderProfile normalProfile1 = FrameworksClassFactory.getCamcorderProfile(mSettingContext.getCameraId(),
                    quality, videoSizes);
            // The normal profile bounds the bit rate: a high-speed profile at 42,000,000 with a
            // normal one at 20,000,000 drops to 20,000,000, and without a high-speed profile the
            // normal one is used at half its rate, 10,000,000. With no normal profile the
            // high-speed one is kept unchanged.
            if (normalProfile1 != null) {
                if (hiProfile != null) {
                    if (hiProfile.videoBitRate > normalProfile1.videoBitRate) {
                        hiProfile.videoBitRate = normalProfile1.videoBitRate;
                    }
                } else {
                    LogUtil.e(TAG, "getVideoSize: no profile, use normalProfile");
                    hiProfile = normalProfile1;
                    hiProfile.videoBitRate = hiProfile.videoBitRate / 2;
                }
            }

            if (videoWidth != 0 && hiProfile != null) {
                hiProfile.videoFrameWidth = videoWidth;
                hiProfile.videoFrameHeight = videoHeight;
                LogUtil.d(TAG, "sSlowMotionSize config force slow motion profile size to " + videoWidth + "x" + videoHeight);
            }
            // The frame rate comes from the slow-motion fps preference, "120" when unset, and must
            // be an integer string.
            if (hiProfile != null) {
                String sloMotionfps = mSettingContext.getPreferenceValueFromKey("pref_slow_motion_fps_key");
                if (sloMotionfps == null) {
                    sloMotionfps = "120";
                }
                LogUtil.i(TAG, "getVideoSize: KEY_SLOW_MOTION_FPS=" + sloMotionfps);
                hiProfile.videoFrameRate = Integer.parseInt(sloMotionfps);
            }
            profile = hiProfile;
        } else {
            if (normalProfile == magicProfile) {
                profile = Utils.getMatchedProfile(videoSizes,
                        ProductConfig.getFullScreenPreviewRatio(),
                        mSettingContext.getCameraId());
            } else {
                if (normalProfile == fakeMagicProfile) {
                    normalProfile = CamcorderProfile.QUALITY_1080P;
                }
                profile = FrameworksClassFactory.getCamcorderProfile(mSettingContext.getCameraId(),
                        normalProfile, videoSizes);
            }
        }
        if (profile == null) {
            throw new CameraSettingException("profile is null, need config!");
        }
        // The context's current profile is set before the size is returned, so anything reading
        // the profile from the context sees the same choice.
        mSettingContext.setCurrentCamcorderProfile(profile);
        videoWidth = profile.videoFrameWidth;
        videoHeight = profile.videoFrameHeight;
        LogUtil.i(TAG, "getVideoSize, videoWidth = " + videoWidth + ", videoHeight = " + videoHeight + ", quality = " + normalProfile);
        return new Size(videoWidth, videoHeight);
    }

    /**
     * With no manual exposure time, ISO goes through the vendor priority keys: 0 clears the
     * priority, any other value selects absolute ISO priority with that ISO. With a manual time,
     * SENSOR_SENSITIVITY is set directly and a post-RAW boost is derived from the sensor's maximum
     * sensitivity.
     */
    private void setIsoValue(CaptureRequest.Builder builder, int isoValue) {
        if (mSensorExposureTime == 0) {
            if (isoValue == 0) {
                VendorTagUtil.setIsoExpPrioritySelectPriority(builder, 0);
                VendorTagUtil.setIsoExpPriority(builder, 0L);
            } else {
                long absoluteValue = VendorTagUtil.KEY_ISO_INDEX.get("absolute").intValue();
                VendorTagUtil.setIsoExpPrioritySelectPriority(builder, 0);
                VendorTagUtil.setIsoExpPriority(builder, absoluteValue);
                VendorTagUtil.setUseIsoValues(builder, isoValue);
            }
        } else {
            // Boost is max(iso * 100 / (2^digitalGain * 100), 100), where digitalGain is the whole
            // part of log2(ceil(max / 100)). E.g. a maximum of 10000 gives 100, digitalGain 6 and
            // divisor 6400: ISO 12800 gives 200, and ISO 1600 gives 25, which is raised to 100.
            Range<Integer> range = mSettingContext.getSettingCharacteristics().get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            int maxSensitivity = range.getUpper();
            int injectionMaxIso = (int) Math.ceil(maxSensitivity / 100.0);
            int digitalGain = (int) (Math.log(injectionMaxIso) / Math.log(2.0));
            int postValue = Math.max(isoValue * 100 / ((int) Math.pow(2.0, digitalGain) * 100), 100);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, isoValue);
            builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, postValue);
        }
    }

    public void setIsContinuousShot(boolean isContinuousShot) {
        this.mIsContinuousShot = isContinuousShot;

    }


    /**
     * Compares the value lists that sub modes fromMode and toMode allow for one setting and
     * returns true when they differ. A mode without a restriction, or without a child stored under
     * settingIndex, counts as an empty list, so two such modes give false.
     */
    public static boolean needRefilterByRestrictRule(int settingIndex, int fromMode, int toMode) {
        List<String> oldValueList = new ArrayList<>();
        List<String> newValueList = new ArrayList<>();
        SparseArray<Restriction> modesRules = sModeRestrictions;
        Restriction copyRestrict = modesRules.get(fromMode);
        if (copyRestrict != null) {
            SparseArray<Restriction> restrictions = copyRestrict.getRestrictions();
            if (restrictions != null && restrictions.size() > 0) {
                Restriction entity = restrictions.get(settingIndex);
                if (entity != null) {
                    oldValueList = entity.getValues();
                }
            }
        }

        Restriction modeRestrict = modesRules.get(toMode);
        if (modeRestrict != null) {
            SparseArray<Restriction> restrictions = modeRestrict.getRestrictions();
            if (restrictions != null && restrictions.size() > 0) {
                Restriction entity = restrictions.get(settingIndex);
                if (entity != null) {
                    newValueList = entity.getValues();
                }
            }
        }

        return !oldValueList.equals(newValueList);

    }

}
