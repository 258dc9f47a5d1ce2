/*
 * Resolves several dozen camera tuning values (detection thresholds, HDR confidence limits, EV
 * offsets and feature switches) into public static fields. initializeConfig fetches a JSON array
 * from NTCameraConfigGrabber and opens one private SharedPreferences file. For each setting it
 * calls initializeConfigValue with that setting's debug property name, preference key and remote
 * key. The chosen value is a debug system property if one is set, otherwise a remote value,
 * otherwise the stored preference, otherwise the field's current value. Where needed, the result
 * is written back to preferences. The fields start from ProductConfig, so code that reads them
 * before initializeConfig runs sees product defaults.
 */
package com.taltato.common.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SystemProperties;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose instance state is limited to the write-back flag and the UltraHDR status. The
 * resolved values live in mutable public static fields that any class can read. Most settings are
 * declared as one public value field followed by three names: a system property used for
 * debugging, a key in the preference file, and a key looked up in the remote JSON array.
 */
public class NTCameraConfigCenter {
    private static final String TAG = "NTCameraConfigCenter";
    /**
     * Held volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance to threads that skip the synchronized block.
     */
    private static volatile NTCameraConfigCenter ntCameraConfigCenter;
    /**
     * Set when a resolved value must be persisted, either because a key is missing from
     * preferences or because a remote int or float replaced the value. It is shared by all keys in
     * one initializeConfig pass and reset only at the start of the pass. Once one key sets it,
     * every later key in that pass also writes its final value to preferences.
     */
    private boolean writerToSharedPreference = false;

    /**
     * Name of the preference file opened in initializeConfig; every key below is read from and
     * written back to this one file. Renaming it makes every key look missing on the next start,
     * so defaults or remote values are written afresh.
     */
    private static String PREFERENCE_CONFIG_NAME = "ntcamera_sp_config";

    // motion capture
    public static int MOTION_CAPTURE_DEFAULT_EV_LOW_VALUE = ProductConfig.sMotionEvLowValue;
    /**
     * When this property holds anything other than -1, initializeConfigValue takes it as the final
     * value and skips the preference and remote layers entirely. Nothing is written back for the
     * key in that case.
     */
    private static String MOTION_CAPTURE_DEFAULT_EV_LOW_DEBUG_NAME = "com.taltato.camera.motioncapture.evbrightnesslow";
    /**
     * Key inside the preference file; the resolved value is stored here so a later start can reuse
     * it when the remote array has no entry for the setting.
     */
    private static String MOTION_CAPTURE_DEFAULT_EV_LOW_SP_NAME = "motioncapture_evbrightnesslow";
    /**
     * Looked up in each JSON object of the remote array in turn; the first object that contains
     * this key supplies the value.
     */
    private static String MOTION_CAPTURE_DEFAULT_EV_LOW_REMOTE_KEY = "motioncapture_evbrightnesslow";

    /**
     * Declared before the daytime threshold but resolved after it in initializeConfig. Call order
     * does not change any resolved value, because each key is looked up independently; only the
     * shared write-back flag carries over from one call to the next.
     */
    public static int MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD = ProductConfig.sMotionNightSpeedThreshold;
    private static String MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD_DEBUG_NAME = "com.taltato.camera.motioncapture.night.threshold";
    private static String MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD_SP_NAME = "motioncapture_night_threshold";
    private static String MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD_REMOTE_KEY = "motioncapture_night_threshold";

    public static int MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD = ProductConfig.sMotionDaytimeSpeedThreshold;
    /**
     * The daytime and night speed thresholds are separate keys, so a remote entry for one leaves
     * the other at its stored or default value.
     */
    private static String MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD_DEBUG_NAME = "com.taltato.camera.motioncapture.daytime.threshold";
    private static String MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD_SP_NAME = "motioncapture_daytime_threshold";
    private static String MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD_REMOTE_KEY = "motioncapture_daytime_threshold";

    /**
     * The three lux-index bounds take their defaults from ProductConfig's low, middle and high
     * lux-index fields: the daytime lower bound from the low field, the daytime upper bound from
     * the middle field and the night upper bound from the high field.
     */
    public static int MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD = ProductConfig.sMotionDetectLuxIndexLowThreshold;
    private static final String MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD_DEBUG_NAME = "com.taltato.camera.motioncapture.daytime.luxindex.lower.threshold";
    private static final String MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD_SP_NAME = "motioncapture_daytime_luxindex_lower_threshold";
    private static final String MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD_REMOTE_KEY = "motioncapture_daytime_luxindex_lower_threshold";
    /**
     * Nothing here keeps the daytime lower bound below the upper bound. Each bound is resolved on
     * its own, so a remote value for one can move it past the other.
     */
    public static int MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD = ProductConfig.sMotionDetectLuxIndexMiddleThreshold;
    private static final String MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD_DEBUG_NAME = "com.taltato.camera.motioncapture.daytime.luxindex.upper.threshold";
    private static final String MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD_SP_NAME = "motioncapture_daytime_luxindex_upper_threshold";
    private static final String MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD_REMOTE_KEY = "motioncapture_daytime_luxindex_upper_threshold";
    public static int MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD = ProductConfig.sMotionDetectLuxIndexHighThreshold;
    private static final String MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD_DEBUG_NAME = "com.taltato.camera.motioncapture.night.luxindex.upper.threshold";
    private static final String MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD_SP_NAME = "motioncapture_night_luxindex_upper_threshold";
    private static final String MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD_REMOTE_KEY = "motioncapture_night_luxindex_upper_threshold";


    // 前摄夜景检测阈值
    public static int FRONT_NIGHT_DETECT_THRESHOLD = ProductConfig.sFrontNightDetectThreshold;
    /**
     * Front, rear and ultra-wide cameras each get their own night and super-night thresholds. A
     * remote entry for one camera never changes another camera's value, because every key is
     * matched by its exact name.
     */
    private static final String FRONT_NIGHT_DETECT_THRESHOLD_DEBUG_NAME = "com.taltato.camera.front.detect.nightThreshold";
    private static final String FRONT_NIGHT_DETECT_THRESHOLD_SP_NAME = "front_night_detect_threshold";
    private static final String FRONT_NIGHT_DETECT_THRESHOLD_REMOTE_KEY = "front_night_detect_threshold";

    public static int FRONT_SUPER_NIGHT_DETECT_THRESHOLD = ProductConfig.sFrontSuperNightDetectThreshold;
    private static final String FRONT_SUPER_NIGHT_DETECT_THRESHOLD_DEBUG_NAME = "com.taltato.camera.front.detect.superNightThreshold";
    private static final String FRONT_SUPER_NIGHT_DETECT_THRESHOLD_SP_NAME = "front_super_night_detect_threshold";
    private static final String FRONT_SUPER_NIGHT_DETECT_THRESHOLD_REMOTE_KEY = "front_super_night_detect_threshold";

    /**
     * Separate super-night threshold for the front camera in single-camera bokeh. Like every int
     * setting, it is read back through an (int) cast on the Number that initializeConfigValue
     * returns.
     */
    public static int FRONT_SINGLEBOKEH_SUPER_NIGHT_DETECT_THRESHOLD = ProductConfig.sFrontSingleBokehSuperNightDetectThreshold;
    private static final String FRONT_SINGLEBOKEH_SUPER_NIGHT_DETECT_THRESHOLD_DEBUG_NAME = "com.taltato.camera.front.singlebokeh.detect.superNightThreshold";
    private static final String FRONT_SINGLEBOKEH_SUPER_NIGHT_DETECT_THRESHOLD_SP_NAME = "front_singlebokeh_super_night_detect_threshold";
    private static final String FRONT_SINGLEBOKEH_SUPER_NIGHT_DETECT_THRESHOLD_REMOTE_KEY = "front_singlebokeh_super_night_detect_threshold";

    // 主摄夜景检测阈值
    public static int REAR_NIGHT_DETECT_THRESHOLD = ProductConfig.sRearNightDetectThreshold;
    /**
     * Rear-camera group: each of the four settings below follows the same three-name pattern, with
     * debug property names that share a rear.detect prefix.
     */
    private static final String REAR_NIGHT_DETECT_THRESHOLD_DEBUG_NAME = "com.taltato.camera.rear.detect.nightThreshold";
    private static final String REAR_NIGHT_DETECT_THRESHOLD_SP_NAME = "rear_night_detect_threshold";
    private static final String REAR_NIGHT_DETECT_THRESHOLD_REMOTE_KEY = "rear_night_detect_threshold";

    public static int REAR_SUPER_NIGHT_DETECT_THRESHOLD = ProductConfig.sRearSuperNightDetectThreshold;
    private static final String REAR_SUPER_NIGHT_DETECT_THRESHOLD_DEBUG_NAME = "com.taltato.camera.rear.detect.superNightThreshold";
    private static final String REAR_SUPER_NIGHT_DETECT_THRESHOLD_SP_NAME = "rear_super_night_detect_threshold";
    private static final String REAR_SUPER_NIGHT_DETECT_THRESHOLD_REMOTE_KEY = "rear_super_night_detect_threshold";

    public static int REAR_BOKEH_SUPER_NIGHT_DETECT_THRESHOLD = ProductConfig.sRearBokehSuperNightDetectThreshold;
    private static final String REAR_BOKEH_SUPER_NIGHT_DETECT_THRESHOLD_DEBUG_NAME = "com.taltato.camera.rear.bokeh.detect.superNightThreshold";
    private static final String REAR_BOKEH_SUPER_NIGHT_DETECT_THRESHOLD_SP_NAME = "rear_bokeh_super_night_detect_threshold";
    private static final String REAR_BOKEH_SUPER_NIGHT_DETECT_THRESHOLD_REMOTE_KEY = "rear_bokeh_super_night_detect_threshold";

    /**
     * The dark-vision threshold exists for the rear and ultra-wide cameras only. No front-camera
     * counterpart is declared or resolved.
     */
    public static int REAR_DARK_VISION_DETECT_THRESHOLD = ProductConfig.sRearDarkVisionDetectThreshold;
    private static final String REAR_DARK_VISION_DETECT_THRESHOLD_DEBUG_NAME = "com.taltato.camera.rear.detect.darkVisionThreshold";
    private static final String REAR_DARK_VISION_DETECT_THRESHOLD_SP_NAME = "rear_dark_vision_detect_threshold";
    private static final String REAR_DARK_VISION_DETECT_THRESHOLD_REMOTE_KEY = "rear_dark_vision_detect_threshold";


    public static int UW_NIGHT_DETECT_THRESHOLD = ProductConfig.sUwNightDetectThreshold;
    /**
     * Ultra-wide settings are resolved right after the rear ones in initializeConfig and use
     * matching key shapes with a uw prefix.
     */
    private static final String UW_NIGHT_DETECT_THRESHOLD_DEBUG_NAME = "com.taltato.camera.uw.detect.nightThreshold";
    private static final String UW_NIGHT_DETECT_THRESHOLD_SP_NAME = "uw_night_detect_threshold";
    private static final String UW_NIGHT_DETECT_THRESHOLD_REMOTE_KEY = "uw_night_detect_threshold";

    public static int UW_SUPER_NIGHT_DETECT_THRESHOLD = ProductConfig.sUwSuperNightDetectThreshold;
    private static final String UW_SUPER_NIGHT_DETECT_THRESHOLD_DEBUG_NAME = "com.taltato.camera.uw.detect.superNightThreshold";
    private static final String UW_SUPER_NIGHT_DETECT_THRESHOLD_SP_NAME = "uw_super_night_detect_threshold";
    private static final String UW_SUPER_NIGHT_DETECT_THRESHOLD_REMOTE_KEY = "uw_super_night_detect_threshold";

    public static int UW_DARK_VISION_DETECT_THRESHOLD = ProductConfig.sUwDarkVisionDetectThreshold;
    private static final String UW_DARK_VISION_DETECT_THRESHOLD_DEBUG_NAME = "com.taltato.camera.uw.detect.darkVisionThreshold";
    private static final String UW_DARK_VISION_DETECT_THRESHOLD_SP_NAME = "uw_dark_vision_detect_threshold";
    private static final String UW_DARK_VISION_DETECT_THRESHOLD_REMOTE_KEY = "uw_dark_vision_detect_threshold";

    //hdr
    public static int HDR_CONF_THRESHOLD_HIGH = ProductConfig.sHDRConfThresholdHigh;
    /**
     * For the rear HDR settings the preference keys carry a pref_camera_ prefix while the remote
     * keys do not. A value supplied by a remote entry is therefore written back under a different
     * name than the one it was looked up by.
     */
    private static final String HDR_CONF_THRESHOLD_HIGH_DEBUG_NAME = "com.taltato.camera.hdrconf.threshold.high";
    private static final String HDR_CONF_THRESHOLD_HIGH_SP_NAME = "pref_camera_hdr_conf_threshold_high";
    private static final String HDR_CONF_THRESHOLD_HIGH_REMOTE_KEY = "hdr_conf_threshold_high";

    //rawhdr
    public static int RAWHDR_CONF_THRESHOLD_HIGH = ProductConfig.sRAWHDRConfThresholdHigh;
    /**
     * Raw HDR limits are separate from the plain HDR limits above; a remote config that sets only
     * the plain high limit leaves this one at its stored or default value.
     */
    private static final String RAWHDR_CONF_THRESHOLD_HIGH_DEBUG_NAME = "com.taltato.camera.rawhdrconf.threshold.high";
    private static final String RAWHDR_CONF_THRESHOLD_HIGH_SP_NAME = "rawhdr_conf_threshold_high";
    private static final String RAWHDR_CONF_THRESHOLD_HIGH_REMOTE_KEY = "rawhdr_conf_threshold_high";

    public static int RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1_2 = ProductConfig.sRAWHDRConfThresholdHighBetween1x2;
    /**
     * The field name says 1_2 while its low-side sibling says 1X2. The property and key strings
     * for both use between1_2, so match the strings, not the field names, when setting values on a
     * device or remotely.
     */
    private static final String RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1_2_DEBUG_NAME = "com.taltato.camera.rawhdrconf.threshold.high.between1_2";
    private static final String RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1_2_SP_NAME = "rawhdr_conf_threshold_high_between1_2";
    private static final String RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1_2_REMOTE_KEY = "rawhdr_conf_threshold_high_between1_2";

    public static int HDR_CONF_THRESHOLD_HIGH_OUTDOOR = ProductConfig.sHDRConfThresholdHighOutdoor;
    /**
     * The outdoor high and low limits are independent keys from the plain high and low limits;
     * initializeConfig resolves them interleaved with the raw variants, which does not affect the
     * values.
     */
    private static final String HDR_CONF_THRESHOLD_HIGH_OUTDOOR_DEBUG_NAME = "com.taltato.camera.hdrconf.threshold.high.outdoor";
    private static final String HDR_CONF_THRESHOLD_HIGH_OUTDOOR_SP_NAME = "pref_camera_hdr_conf_threshold_high_outdoor";
    private static final String HDR_CONF_THRESHOLD_HIGH_OUTDOOR_REMOTE_KEY = "hdr_conf_threshold_high_outdoor";
    public static int HDR_CONF_THRESHOLD_LOW_OUTDOOR = ProductConfig.sHDRConfThresholdLowOutdoor;
    private static final String HDR_CONF_THRESHOLD_LOW_OUTDOOR_DEBUG_NAME = "com.taltato.camera.hdrconf.threshold.low.outdoor";
    private static final String HDR_CONF_THRESHOLD_LOW_OUTDOOR_SP_NAME = "pref_camera_hdr_conf_threshold_low_outdoor";
    private static final String HDR_CONF_THRESHOLD_LOW_OUTDOOR_REMOTE_KEY = "hdr_conf_threshold_low_outdoor";
    public static int HDR_CONF_THRESHOLD_LOW = ProductConfig.sHDRConfThresholdLow;
    private static final String HDR_CONF_THRESHOLD_LOW_DEBUG_NAME = "com.taltato.camera.hdrconf.threshold.low";
    private static final String HDR_CONF_THRESHOLD_LOW_SP_NAME = "pref_camera_hdr_conf_threshold_low";
    private static final String HDR_CONF_THRESHOLD_LOW_REMOTE_KEY = "hdr_conf_threshold_low";

    public static int RAWHDR_CONF_THRESHOLD_LOW = ProductConfig.sRAWHDRConfThresholdLow;
    private static final String RAWHDR_CONF_THRESHOLD_LOW_DEBUG_NAME = "com.taltato.camera.rawhdrconf.threshold.low";
    private static final String RAWHDR_CONF_THRESHOLD_LOW_SP_NAME = "rawhdr_conf_threshold_low";
    private static final String RAWHDR_CONF_THRESHOLD_LOW_REMOTE_KEY = "rawhdr_conf_threshold_low";

    public static int RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2 = ProductConfig.sRAWHDRConfThresholdLowBetween1x2;
    /**
     * This debug property joins low and between1_2 with an underscore, while the high counterpart
     * joins them with a dot. The property must be set under exactly this spelling to take effect.
     */
    private static final String RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2_DEBUG_NAME = "com.taltato.camera.rawhdrconf.threshold.low_between1_2";
    private static final String RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2_SP_NAME = "rawhdr_conf_threshold_low_between1_2";
    private static final String RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2_REMOTE_KEY = "rawhdr_conf_threshold_low_between1_2";

    public static int LLHDR_CONF_THRESHOLD_HIGH = ProductConfig.sLLHDRConfThresholdHigh;
    /**
     * Low-light HDR limits follow the same pattern. The plain and raw variants, and the between1_2
     * variants, are all separate keys.
     */
    private static final String LLHDR_CONF_THRESHOLD_HIGH_DEBUG_NAME = "com.taltato.camera.llhdrconf.threshold.high";
    private static final String LLHDR_CONF_THRESHOLD_HIGH_SP_NAME = "pref_camera_llhdr_conf_threshold_high";
    private static final String LLHDR_CONF_THRESHOLD_HIGH_REMOTE_KEY = "llhdr_conf_threshold_high";

    public static int LLHDR_RAWHDR_CONF_THRESHOLD_HIGH = ProductConfig.sLLHDRRAWConfThresholdHigh;
    private static final String LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_DEBUG_NAME = "com.taltato.camera.llhdr.rawhdr.conf.threshold.high";
    private static final String LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_SP_NAME = "llhdr_rawhdr_conf_threshold_high";
    private static final String LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_REMOTE_KEY = "llhdr_rawhdr_conf_threshold_high";

    public static int LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1X2 = ProductConfig.sLLHDRRAWConfThresholdHighBetween1x2;
    private static final String LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1X2_DEBUG_NAME = "com.taltato.camera.llhdr.rawhdr.conf.threshold.high_between1_2";
    private static final String LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1X2_SP_NAME = "llhdr_rawhdr_conf_threshold_high_between1_2";
    private static final String LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1X2_REMOTE_KEY = "llhdr_rawhdr_conf_threshold_high_between1_2";

    public static int LLHDR_CONF_THRESHOLD_LOW = ProductConfig.sLLHDRConfThresholdLow;
    private static final String LLHDR_CONF_THRESHOLD_LOW_DEBUG_NAME = "com.taltato.camera.llhdrconf.threshold.low";
    private static final String LLHDR_CONF_THRESHOLD_LOW_SP_NAME = "pref_camera_llhdr_conf_threshold_low";
    private static final String LLHDR_CONF_THRESHOLD_LOW_REMOTE_KEY = "llhdr_conf_threshold_low";

    public static int LLHDR_RAWHDR_CONF_THRESHOLD_LOW = ProductConfig.sLLHDRRAWConfThresholdLow;
    private static final String LLHDR_RAWHDR_CONF_THRESHOLD_LOW_DEBUG_NAME = "com.taltato.camera.llhdr.rawhdr.conf.threshold.low";
    private static final String LLHDR_RAWHDR_CONF_THRESHOLD_LOW_SP_NAME = "llhdr_rawhdr_conf_threshold_low";
    private static final String LLHDR_RAWHDR_CONF_THRESHOLD_LOW_REMOTE_KEY = "llhdr_rawhdr_conf_threshold_low";

    public static int LLHDR_RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2 = ProductConfig.sLLHDRRAWConfThresholdLowBetween1x2;
    private static final String LLHDR_RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2_DEBUG_NAME = "com.taltato.camera.llhdr.rawhdr.conf.threshold.low_between1_2";
    private static final String LLHDR_RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2_SP_NAME = "llhdr_rawhdr_conf_threshold_low_between1_2";
    private static final String LLHDR_RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2_REMOTE_KEY = "llhdr_rawhdr_conf_threshold_low_between1_2";

    public static int HDR_OVER_EXP_THRESHOLD = ProductConfig.sHDROverExpThreshold;
    /**
     * Over- and under-exposure limits for the rear camera; both are ints and go through the int
     * branch of initializeConfigValue.
     */
    private static final String HDR_OVER_EXP_THRESHOLD_DEBUG_NAME = "com.taltato.camera.hdr.overexp";
    private static final String HDR_OVER_EXP_THRESHOLD_SP_NAME = "pref_camera_hdr_over_exp_threshold";
    private static final String HDR_OVER_EXP_THRESHOLD_REMOTE_KEY = "hdr_over_exp_threshold";

    public static int HDR_UNDER_EXP_THRESHOLD = ProductConfig.sHDRUnderExpThreshold;
    private static final String HDR_UNDER_EXP_THRESHOLD_DEBUG_NAME = "com.taltato.camera.hdr.underexp";
    private static final String HDR_UNDER_EXP_THRESHOLD_SP_NAME = "pref_camera_hdr_under_exp_threshold";
    private static final String HDR_UNDER_EXP_THRESHOLD_REMOTE_KEY = "hdr_under_exp_threshold";

    //hdr
    public static int FRONT_HDR_CONF_THRESHOLD_HIGH = ProductConfig.sFrontHDRConfThresholdHigh;
    /**
     * Front-camera HDR settings mirror the rear ones, but their preference keys have no
     * pref_camera_ prefix and equal their remote keys. A value read remotely is therefore stored
     * under the same name it was looked up by.
     */
    private static final String FRONT_HDR_CONF_THRESHOLD_HIGH_DEBUG_NAME = "com.taltato.camera.front.hdrconf.threshold.high";
    private static final String FRONT_HDR_CONF_THRESHOLD_HIGH_SP_NAME = "front_hdr_conf_threshold_high";
    private static final String FRONT_HDR_CONF_THRESHOLD_HIGH_REMOTE_KEY = "front_hdr_conf_threshold_high";

    //rawhdr
    public static int FRONT_RAWHDR_CONF_THRESHOLD_HIGH = ProductConfig.sFrontRAWHDRConfThresholdHigh;
    private static final String FRONT_RAWHDR_CONF_THRESHOLD_HIGH_DEBUG_NAME = "com.taltato.camera.front.rawhdrconf.threshold.high";
    private static final String FRONT_RAWHDR_CONF_THRESHOLD_HIGH_SP_NAME = "front_rawhdr_conf_threshold_high";
    private static final String FRONT_RAWHDR_CONF_THRESHOLD_HIGH_REMOTE_KEY = "front_rawhdr_conf_threshold_high";

    public static int FRONT_HDR_CONF_THRESHOLD_HIGH_OUTDOOR = ProductConfig.sFrontHDRConfThresholdHighOutdoor;
    private static final String FRONT_HDR_CONF_THRESHOLD_HIGH_OUTDOOR_DEBUG_NAME = "com.taltato.camera.front.hdrconf.threshold.high.outdoor";
    private static final String FRONT_HDR_CONF_THRESHOLD_HIGH_OUTDOOR_SP_NAME = "front_hdr_conf_threshold_high_outdoor";
    private static final String FRONT_HDR_CONF_THRESHOLD_HIGH_OUTDOOR_REMOTE_KEY = "front_hdr_conf_threshold_high_outdoor";
    public static int FRONT_HDR_CONF_THRESHOLD_LOW_OUTDOOR = ProductConfig.sFrontHDRConfThresholdLowOutdoor;
    private static final String FRONT_HDR_CONF_THRESHOLD_LOW_OUTDOOR_DEBUG_NAME = "com.taltato.camera.front.hdrconf.threshold.low.outdoor";
    private static final String FRONT_HDR_CONF_THRESHOLD_LOW_OUTDOOR_SP_NAME = "front_hdr_conf_threshold_low_outdoor";
    private static final String FRONT_HDR_CONF_THRESHOLD_LOW_OUTDOOR_REMOTE_KEY = "front_hdr_conf_threshold_low_outdoor";
    /**
     * No between1_2 variants are declared for the front camera, so front raw HDR limits have a
     * single high and a single low value.
     */
    public static int FRONT_HDR_CONF_THRESHOLD_LOW = ProductConfig.sFrontHDRConfThresholdLow;
    private static final String FRONT_HDR_CONF_THRESHOLD_LOW_DEBUG_NAME = "com.taltato.camera.front.hdrconf.threshold.low";
    private static final String FRONT_HDR_CONF_THRESHOLD_LOW_SP_NAME = "front_hdr_conf_threshold_low";
    private static final String FRONT_HDR_CONF_THRESHOLD_LOW_REMOTE_KEY = "front_hdr_conf_threshold_low";

    public static int FRONT_RAWHDR_CONF_THRESHOLD_LOW = ProductConfig.sFrontRAWHDRConfThresholdLow;
    private static final String FRONT_RAWHDR_CONF_THRESHOLD_LOW_DEBUG_NAME = "com.taltato.camera.front.rawhdrconf.threshold.low";
    private static final String FRONT_RAWHDR_CONF_THRESHOLD_LOW_SP_NAME = "front_rawhdr_conf_threshold_low";
    private static final String FRONT_RAWHDR_CONF_THRESHOLD_LOW_REMOTE_KEY = "front_rawhdr_conf_threshold_low";

    public static int FRONT_LLHDR_CONF_THRESHOLD_HIGH = ProductConfig.sFrontLLHDRConfThresholdHigh;
    private static final String FRONT_LLHDR_CONF_THRESHOLD_HIGH_DEBUG_NAME = "com.taltato.camera.front.llhdrconf.threshold.high";
    private static final String FRONT_LLHDR_CONF_THRESHOLD_HIGH_SP_NAME = "front_llhdr_conf_threshold_high";
    private static final String FRONT_LLHDR_CONF_THRESHOLD_HIGH_REMOTE_KEY = "front_llhdr_conf_threshold_high";

    public static int FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_HIGH = ProductConfig.sFrontLLHDRRAWConfThresholdHigh;
    private static final String FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_DEBUG_NAME = "com.taltato.camera.front.llhdr.rawhdr.conf.threshold.high";
    private static final String FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_SP_NAME = "front_llhdr_rawhdr_conf_threshold_high";
    private static final String FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_REMOTE_KEY = "front_llhdr_rawhdr_conf_threshold_high";

    public static int FRONT_LLHDR_CONF_THRESHOLD_LOW = ProductConfig.sFrontLLHDRConfThresholdLow;
    private static final String FRONT_LLHDR_CONF_THRESHOLD_LOW_DEBUG_NAME = "com.taltato.camera.front.llhdrconf.threshold.low";
    private static final String FRONT_LLHDR_CONF_THRESHOLD_LOW_SP_NAME = "front_llhdr_conf_threshold_low";
    private static final String FRONT_LLHDR_CONF_THRESHOLD_LOW_REMOTE_KEY = "front_llhdr_conf_threshold_low";

    public static int FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_LOW = ProductConfig.sFrontRAWLLHDRConfThresholdLow;
    /**
     * The default here comes from ProductConfig.sFrontRAWLLHDRConfThresholdLow, whose word order
     * differs from the neighbouring sFrontLLHDRRAWConfThresholdHigh.
     */
    private static final String FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_LOW_DEBUG_NAME = "com.taltato.camera.front.llhdr.rawhdr.conf.threshold.low";
    private static final String FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_LOW_SP_NAME = "front_llhdr_rawhdr_conf_threshold_low";
    private static final String FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_LOW_REMOTE_KEY = "front_llhdr_rawhdr_conf_threshold_low";

    public static int FRONT_HDR_OVER_EXP_THRESHOLD = ProductConfig.sFrontHDROverExpThreshold;
    private static final String FRONT_HDR_OVER_EXP_THRESHOLD_DEBUG_NAME = "com.taltato.camera.front.hdr.overexp";
    private static final String FRONT_HDR_OVER_EXP_THRESHOLD_SP_NAME = "front_hdr_over_exp_threshold";
    private static final String FRONT_HDR_OVER_EXP_THRESHOLD_REMOTE_KEY = "front_hdr_over_exp_threshold";

    public static int FRONT_HDR_UNDER_EXP_THRESHOLD = ProductConfig.sFrontHDRUnderExpThreshold;
    private static final String FRONT_HDR_UNDER_EXP_THRESHOLD_DEBUG_NAME = "com.taltato.camera.front.hdr.underexp";
    private static final String FRONT_HDR_UNDER_EXP_THRESHOLD_SP_NAME = "front_hdr_under_exp_threshold";
    private static final String FRONT_HDR_UNDER_EXP_THRESHOLD_REMOTE_KEY = "front_hdr_under_exp_threshold";

//singlecam bokeh & dualcam bokeh
    public static float SINGLE_BOKEH_NIGHT_EV_MINUS = ProductConfig.sSingleCamBokehNightEvMinus;
    /**
     * EV offsets are floats and are resolved with float.class, so they are stored with putFloat
     * and read back with floatValue(). The debug property is read with SystemProperties.getInt, so
     * it can override these only with whole numbers; setting it to 2 yields 2.0.
     */
    private static final String SINGLE_BOKEH_NIGHT_EV_MINUS_DEBUG_NAME = "com.taltato.camera.singlebokeh.ev.minus";
    private static final String SINGLE_BOKEH_NIGHT_EV_MINUS_SP_NAME = "singlebokeh_night_ev_minus";
    private static final String SINGLE_BOKEH_NIGHT_EV_MINUS_REMOTE_KEY = "singlebokeh_night_ev_minus";

    public static float SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS = ProductConfig.sSingleCamBokehNightEvMinusPlus;
    private static final String SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS_DEBUG_NAME = "com.taltato.camera.singlebokeh.ev.minusplus";
    private static final String SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS_SP_NAME = "singlebokeh_night_ev_minus_plus";
    private static final String SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS_REMOTE_KEY = "singlebokeh_night_ev_minus_plus";

    public static float DUAL_BOKEH_NIGHT_EV_MINUS = ProductConfig.sDualBokehNightEvMinus;
    /**
     * Dual-camera bokeh has its own EV pair, independent of the single-camera pair above.
     */
    private static final String DUAL_BOKEH_NIGHT_EV_MINUS_DEBUG_NAME = "com.taltato.camera.dualbokeh.ev.minus";
    private static final String DUAL_BOKEH_NIGHT_EV_MINUS_SP_NAME = "dualbokeh_night_ev_minus";
    private static final String DUAL_BOKEH_NIGHT_EV_MINUS_REMOTE_KEY = "dualbokeh_night_ev_minus";

    public static float DUAL_BOKEH_NIGHT_EV_MINUS_PLUS = ProductConfig.sDualBokehNightEvMinusPlus;
    private static final String DUAL_BOKEH_NIGHT_EV_MINUS_PLUS_DEBUG_NAME = "com.taltato.camera.dualbokeh.ev.minusplus";
    private static final String DUAL_BOKEH_NIGHT_EV_MINUS_PLUS_SP_NAME = "dualbokeh_night_ev_minus_plus";
    private static final String DUAL_BOKEH_NIGHT_EV_MINUS_PLUS_REMOTE_KEY = "dualbokeh_night_ev_minus_plus";

    //supernight
    public static float SUPERNIGHT_EV_MINUS = ProductConfig.sSuperNightEvMinus;
    /**
     * Super-night EV pair for the rear camera; the front camera's pair follows with its own keys.
     */
    private static final String SUPERNIGHT_EV_MINUS_DEBUG_NAME = "com.taltato.camera.supernight.ev.minus";
    private static final String SUPERNIGHT_EV_MINUS_SP_NAME = "supernight_ev_minus";
    private static final String SUPERNIGHT_EV_MINUS_REMOTE_KEY = "supernight_ev_minus";

    public static float SUPERNIGHT_EV_MINUS_PLUS = ProductConfig.sSuperNightEvMinusPlus;
    private static final String SUPERNIGHT_EV_MINUS_PLUS_DEBUG_NAME = "com.taltato.camera.supernight.ev.minusplus";
    private static final String SUPERNIGHT_EV_MINUS_PLUS_SP_NAME = "supernight_ev_minus_plus";
    private static final String SUPERNIGHT_EV_MINUS_PLUS_REMOTE_KEY = "supernight_ev_minus_plus";

    //front supernight
    public static float FRONT_SUPERNIGHT_EV_MINUS = ProductConfig.sFrontSuperNightEvMinus;
    private static final String FRONT_SUPERNIGHT_EV_MINUS_DEBUG_NAME = "com.taltato.camera.front.supernight.ev.minus";
    private static final String FRONT_SUPERNIGHT_EV_MINUS_SP_NAME = "front_supernight_ev_minus";
    private static final String FRONT_SUPERNIGHT_EV_MINUS_REMOTE_KEY = "front_supernight_ev_minus";

    public static float FRONT_SUPERNIGHT_EV_MINUS_PLUS = ProductConfig.sFrontSuperNightEvMinusPlus;
    private static final String FRONT_SUPERNIGHT_EV_MINUS_PLUS_DEBUG_NAME = "com.taltato.camera.front.supernight.ev.minusplus";
    private static final String FRONT_SUPERNIGHT_EV_MINUS_PLUS_SP_NAME = "front_supernight_ev_minus_plus";
    private static final String FRONT_SUPERNIGHT_EV_MINUS_PLUS_REMOTE_KEY = "front_supernight_ev_minus_plus";

    // 屏幕色域
    public static int SCREEN_DISPLAY_P3_SUPPORT = ProductConfig.isSupportScreenDisplayP3;
    /**
     * Kept as an int flag. Its preference key ends in _show and differs from the remote key, so
     * the stored copy lives under a name that no remote entry matches.
     */
    private static final String SCREEN_DISPLAY_P3_SUPPORT_DEBUG_NAME = "com.taltato.camera.screen.display.p3";
    private static final String SCREEN_DISPLAY_P3_SUPPORT_SP_NAME = "screen_camera_display_p3_show";
    private static final String SCREEN_DISPLAY_P3_SUPPORT_REMOTE_KEY = "screen_camera_display_p3";

    // rater
    public static int RATER_DETECT_PERIOD = ProductConfig.sRaterDetectPeriod;
    /**
     * Detection period for the rater, resolved through the same debug, preference and remote
     * layers as the thresholds.
     */
    private static final String RATER_DETECT_PERIOD_DEBUG_NAME = "com.taltato.camera.rater.detect.period";
    private static final String RATER_DETECT_PERIOD_SP_NAME = "rater_detect_period";
    private static final String RATER_DETECT_PERIOD_REMOTE_KEY = "rater_detect_period";

    // ultraHDR switch
    public static int ULTRA_HDR_SWITCH = ProductConfig.ULTRA_HDR_SWITCH;
    /**
     * The preference key for the switch ends in _show while the remote key does not, so as with
     * the P3 flag the two names differ.
     */
    private static final String ULTRA_HDR_SWITCH_DEBUG_NAME = "com.taltato.camera.ultrahdr.switch";
    private static final String ULTRA_HDR_SWITCH_SP_NAME = "ultra_hdr_switch_show";
    private static final String ULTRA_HDR_SWITCH_REMOTE_KEY = "ultra_hdr_switch";

    // ultraHDR switch default value
    public static int ULTRA_HDR_SWITCH_DEFAULT = ProductConfig.ULTRA_HDR_SWITCH_DEFAULT;
    /**
     * Resolving this key also updates checkUltraHDRPreferenceStatus, because step 6 of
     * initializeConfigValue compares the preference key against this constant's SP name.
     */
    private static final String ULTRA_HDR_SWITCH_DEFAULT_DEBUG_NAME = "com.taltato.camera.ultrahdr.switch.default";
    private static final String ULTRA_HDR_SWITCH_DEFAULT_SP_NAME = "ultra_hdr_switch_default";
    private static final String ULTRA_HDR_SWITCH_DEFAULT_REMOTE_KEY = "ultra_hdr_switch_default";
    /**
     * Result of comparing the stored and remote UltraHDR default. A value of -1 means no remote
     * change, 1 means the remote value is 1, and 0 means the remote value differs from the stored
     * one and is not 1. It starts at -1 and keeps its last value until the UltraHDR default key is
     * resolved again without a debug override.
     */
    private int checkUltraHDRPreferenceStatus = -1;

    // lower preview fps type default
    public static int LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT = ProductConfig.LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT;
    /**
     * Unlike most settings, the preference key and the remote key are different dotted strings. A
     * remote entry must use the .remote spelling to be found.
     */
    private static final String LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT_DEBUG_NAME = "com.taltato.camera.lower.preview.fps.ntc.type.switch.default";
    private static final String LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT_SP_NAME = "lower.preview.fps.ntc.type.switch.default.sp";
    private static final String LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT_REMOTE_KEY = "lower.preview.fps.ntc.type.switch.default.remote";

    /**
     * On/off values for int switches such as NCF_SWITCH. The 1 also matches the value step 6
     * checks for when deriving the UltraHDR status.
     */
    public static final int SWITCH_ON = 1;
    public static final int SWITCH_OFF = 0;

    // topapp限核开关
    public static final String TOPAPP_CPU_LIMIT_DEFAULT_DEBUG_NAME = "camera.topapp.cpulimit";
    public static final String TOPAPP_CPU_LIMIT_DEFAULT_SP_NAME = "camera_topapp_cpu_limit";
    public static final String TOPAPP_CPU_LIMIT_DEFAULT_REMOTE_KEY = "camera_topapp_cpu_limit";
    public static int TOPAPP_CPU_LIMIT_DEFAULT = ProductConfig.isSupportTopAppCpuLimit;
    public static final String TOPAPP_CPU_LIMIT_TIME_DEFAULT_DEBUG_NAME = "camera.topapp.cpulimit.time";
    public static final String TOPAPP_CPU_LIMIT_TIME_DEFAULT_SP_NAME = "camera_topapp_cpu_limit_time";
    public static final String TOPAPP_CPU_LIMIT_TIME_DEFAULT_REMOTE_KEY = "camera_topapp_cpu_limit_time";
    /**
     * The time limit starts from the literal 2500 rather than from a ProductConfig field. That
     * literal is the result when no debug property, stored preference or remote entry supplies a
     * value.
     */
    public static int TOPAPP_CPU_LIMIT_TIME_DEFAULT = 2500;

    public static final String NT_HDRD_SWITCH_DEFAULT_DEBUG_NAME = "nothing.hdr.detect.switch";
    public static final String NT_HDRD_SWITCH_DEFAULT_SP_NAME = "nothing_hdr_detect_switch";
    public static final String NT_HDRD_SWITCH_DEFAULT_REMOTE_KEY = "nothing_hdr_detect_switch";
    /**
     * Default comes from an int field in ProductConfig and is resolved like the other switches.
     */
    public static int NT_HDRD_SWITCH = ProductConfig.isAeCustomCalcHDRSupport;

    /**
     * in-sensor zoom 的低ISO阈值
     */
    public static final String INSENSOR_ZOOM_ISO_LOW_THRESHOLD_DEBUG_NAME = "com.taltato.camera.insensorzoom.low.threshold";
    /**
     * Like the other settings, the low and high ISO thresholds are resolved independently, so
     * nothing here keeps the low value below the high one.
     */
    public static final String INSENSOR_ZOOM_ISO_LOW_THRESHOLD_SP_NAME = "nothing_insensor_zoom_iso_low_threshold";
    public static final String INSENSOR_ZOOM_ISO_LOW_THRESHOLD_REMOTE_KEY = "nothing_insensor_zoom_iso_low_threshold";
    public static int INSENSOR_ZOOM_ISO_LOW_THRESHOLD = ProductConfig.sInSensorZoomIsoLowThreshold;
    /**
     * in-sensor zoom 的高ISO阈值
     */
    public static final String INSENSOR_ZOOM_ISO_HIGH_THRESHOLD_DEBUG_NAME = "com.taltato.camera.insensorzoom.high.threshold";
    public static final String INSENSOR_ZOOM_ISO_HIGH_THRESHOLD_SP_NAME = "nothing_insensor_zoom_iso_high_threshold";
    public static final String INSENSOR_ZOOM_ISO_HIGH_THRESHOLD_REMOTE_KEY = "nothing_insensor_zoom_iso_high_threshold";
    public static int INSENSOR_ZOOM_ISO_HIGH_THRESHOLD = ProductConfig.sInSensorZoomIsoHighThreshold;
    /**
     * in-sensor zoom 触屏变倍的ISO偏移
     */
    public static final String INSENSOR_ZOOM_ISO_TOUCH_OFFSET_DEBUG_NAME = "com.taltato.camera.insensorzoom.touch.offset";
    public static final String INSENSOR_ZOOM_ISO_TOUCH_OFFSET_SP_NAME = "nothing_insensor_zoom_iso_touch_offset";
    public static final String INSENSOR_ZOOM_ISO_TOUCH_OFFSET_REMOTE_KEY = "nothing_insensor_zoom_iso_touch_offset";
    public static int INSENSOR_ZOOM_ISO_TOUCH_OFFSET = ProductConfig.sInSensorZoomIsoTouchOffset;
    /**
     * in-sensor zoom 触屏变倍的ISO下限
     */
    public static final String INSENSOR_ZOOM_ISO_TOUCH_LOW_BOUND_DEBUG_NAME = "com.taltato.camera.insensorzoom.touch.lowBound";
    public static final String INSENSOR_ZOOM_ISO_TOUCH_LOW_BOUND_SP_NAME = "nothing_insensor_zoom_iso_touch_lowBound";
    public static final String INSENSOR_ZOOM_ISO_TOUCH_LOW_BOUND_REMOTE_KEY = "nothing_insensor_zoom_iso_touch_lowBound";
    public static int INSENSOR_ZOOM_ISO_TOUCH_LOW_BOUND = ProductConfig.sInSensorZoomIsoTouchLowBound;

    /**
     * Int switch whose default comes from ProductConfig; its preference key and remote key are the
     * same string.
     */
    public static final String CALC_HDR5_EV_BY_TUNING_DEBUG_NAME = "com.taltato.camera.hdr5.ev.calcByTuning";
    public static final String CALC_HDR5_EV_BY_TUNING_SP_NAME = "nothing_calc_hdr5_ev_by_tuning";
    public static final String CALC_HDR5_EV_BY_TUNING_REMOTE_KEY = "nothing_calc_hdr5_ev_by_tuning";
    public static int CALC_HDR5_EV_BY_TUNING = ProductConfig.sCalcHdr5EvByTuning;

    public static final String NCF_SWITCH_DEFAULT_DEBUG_NAME = "com.taltato.camera.ncf";
    public static final String NCF_SWITCH_DEFAULT_SP_NAME = "ncf_switch";
    public static final String NCF_SWITCH_DEFAULT_REMOTE_KEY = "ncf_switch";
    /**
     * Derived from a boolean in ProductConfig: true becomes SWITCH_ON (1) and false becomes
     * SWITCH_OFF (0), so the int resolution path can handle it like the other switches.
     */
    public static int NCF_SWITCH = ProductConfig.isSupportNCF ? SWITCH_ON : SWITCH_OFF;

    /**
     * Private, so the only instance is the one created by getInstance.
     */
    private NTCameraConfigCenter() {
    }

    public static NTCameraConfigCenter getInstance() {
        // The first null check avoids taking the lock once the instance exists. The second check,
        // made under the lock, stops two threads that both saw null from creating two instances.
        if (ntCameraConfigCenter == null) {
            synchronized (NTCameraConfigCenter.class) {
                if (ntCameraConfigCenter == null) {
                    ntCameraConfigCenter = new NTCameraConfigCenter();
                }
            }
        }
        return ntCameraConfigCenter;
    }

    /**
     * Resolves each setting once per call and stores the results in the static fields. Each call
     * passes the field's current value as the default, so on a second call the default is the
     * value resolved by the first call, not the ProductConfig value. Values supplied by debug
     * properties are not persisted. checkUltraHDRPreferenceStatus is only meaningful after this
     * has run.
     */
    public void initializeConfig(Context context) {
        // MODE_PRIVATE limits the file to this app. The one editor is shared by all keys, so every
        // write in this pass goes through the same pending edit.
        SharedPreferences ntCameraPreference = context.getSharedPreferences(PREFERENCE_CONFIG_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ntCameraPreferenceEditor = ntCameraPreference.edit();
        // The array may be null; initializeConfigValue then skips the remote layer, and the values
        // come from debug properties, preferences or defaults.
        JSONArray remoteDataArray = NTCameraConfigGrabber.getInstance().grabConfig(context);

        // Reset before the first key so a write request left over from an earlier call does not
        // make this pass persist values for keys that do not need it.
        writerToSharedPreference = false;
        // Each assignment passes the field's own current value as the default and reads back the
        // single returned Number. For int keys the (int) cast unboxes it as an Integer. The
        // returned list holds exactly one element on every path, so get(0) is the resolved value.
        MOTION_CAPTURE_DEFAULT_EV_LOW_VALUE = (int) initializeConfigValue(MOTION_CAPTURE_DEFAULT_EV_LOW_DEBUG_NAME,
                MOTION_CAPTURE_DEFAULT_EV_LOW_VALUE, MOTION_CAPTURE_DEFAULT_EV_LOW_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, MOTION_CAPTURE_DEFAULT_EV_LOW_REMOTE_KEY, remoteDataArray, int.class).get(0);
        MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD = (int) initializeConfigValue(MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD_DEBUG_NAME,
                MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD, MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD = (int) initializeConfigValue(MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD_DEBUG_NAME,
                MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD, MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD = (int) initializeConfigValue(
                MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD_DEBUG_NAME, MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD,
                MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD_SP_NAME, ntCameraPreference, ntCameraPreferenceEditor,
                MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD = (int) initializeConfigValue(
                MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD_DEBUG_NAME, MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD,
                MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD_SP_NAME, ntCameraPreference, ntCameraPreferenceEditor,
                MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD = (int) initializeConfigValue(
                MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD_DEBUG_NAME, MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD,
                MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD_SP_NAME, ntCameraPreference, ntCameraPreferenceEditor,
                MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        // From here the calls follow the declaration groups loosely; no call depends on a value
        // resolved by an earlier one.
        FRONT_NIGHT_DETECT_THRESHOLD = (int) initializeConfigValue(FRONT_NIGHT_DETECT_THRESHOLD_DEBUG_NAME,
                FRONT_NIGHT_DETECT_THRESHOLD, FRONT_NIGHT_DETECT_THRESHOLD_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, FRONT_NIGHT_DETECT_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        FRONT_SUPER_NIGHT_DETECT_THRESHOLD = (int) initializeConfigValue(FRONT_SUPER_NIGHT_DETECT_THRESHOLD_DEBUG_NAME,
                FRONT_SUPER_NIGHT_DETECT_THRESHOLD, FRONT_SUPER_NIGHT_DETECT_THRESHOLD_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, FRONT_SUPER_NIGHT_DETECT_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        FRONT_SINGLEBOKEH_SUPER_NIGHT_DETECT_THRESHOLD = (int) initializeConfigValue(
                FRONT_SINGLEBOKEH_SUPER_NIGHT_DETECT_THRESHOLD_DEBUG_NAME, FRONT_SINGLEBOKEH_SUPER_NIGHT_DETECT_THRESHOLD,
                FRONT_SINGLEBOKEH_SUPER_NIGHT_DETECT_THRESHOLD_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, FRONT_SINGLEBOKEH_SUPER_NIGHT_DETECT_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        REAR_NIGHT_DETECT_THRESHOLD = (int) initializeConfigValue(REAR_NIGHT_DETECT_THRESHOLD_DEBUG_NAME
                , REAR_NIGHT_DETECT_THRESHOLD, REAR_NIGHT_DETECT_THRESHOLD_SP_NAME, ntCameraPreference
                , ntCameraPreferenceEditor, REAR_NIGHT_DETECT_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        REAR_SUPER_NIGHT_DETECT_THRESHOLD = (int) initializeConfigValue(REAR_SUPER_NIGHT_DETECT_THRESHOLD_DEBUG_NAME
                , REAR_SUPER_NIGHT_DETECT_THRESHOLD, REAR_SUPER_NIGHT_DETECT_THRESHOLD_SP_NAME, ntCameraPreference
                , ntCameraPreferenceEditor, REAR_SUPER_NIGHT_DETECT_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        REAR_BOKEH_SUPER_NIGHT_DETECT_THRESHOLD = (int) initializeConfigValue(REAR_BOKEH_SUPER_NIGHT_DETECT_THRESHOLD_DEBUG_NAME
                , REAR_BOKEH_SUPER_NIGHT_DETECT_THRESHOLD, REAR_BOKEH_SUPER_NIGHT_DETECT_THRESHOLD_SP_NAME, ntCameraPreference
                , ntCameraPreferenceEditor, REAR_BOKEH_SUPER_NIGHT_DETECT_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        REAR_DARK_VISION_DETECT_THRESHOLD = (int) initializeConfigValue(REAR_DARK_VISION_DETECT_THRESHOLD_DEBUG_NAME
                , REAR_DARK_VISION_DETECT_THRESHOLD, REAR_DARK_VISION_DETECT_THRESHOLD_SP_NAME, ntCameraPreference
                , ntCameraPreferenceEditor, REAR_DARK_VISION_DETECT_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        UW_NIGHT_DETECT_THRESHOLD = (int) initializeConfigValue(UW_NIGHT_DETECT_THRESHOLD_DEBUG_NAME
                , UW_NIGHT_DETECT_THRESHOLD, UW_NIGHT_DETECT_THRESHOLD_SP_NAME, ntCameraPreference
                , ntCameraPreferenceEditor, UW_NIGHT_DETECT_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        UW_SUPER_NIGHT_DETECT_THRESHOLD = (int) initializeConfigValue(UW_SUPER_NIGHT_DETECT_THRESHOLD_DEBUG_NAME
                , UW_SUPER_NIGHT_DETECT_THRESHOLD, UW_SUPER_NIGHT_DETECT_THRESHOLD_SP_NAME, ntCameraPreference
                , ntCameraPreferenceEditor, UW_SUPER_NIGHT_DETECT_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        UW_DARK_VISION_DETECT_THRESHOLD = (int) initializeConfigValue(UW_DARK_VISION_DETECT_THRESHOLD_DEBUG_NAME
                , UW_DARK_VISION_DETECT_THRESHOLD, UW_DARK_VISION_DETECT_THRESHOLD_SP_NAME, ntCameraPreference
                , ntCameraPreferenceEditor, UW_DARK_VISION_DETECT_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        // Rear HDR limits are resolved in a different order than they are declared, with outdoor
        // and raw variants interleaved. Reordering these calls changes only which later keys see
        // the write-back flag already set.
        HDR_CONF_THRESHOLD_HIGH = (int) initializeConfigValue(HDR_CONF_THRESHOLD_HIGH_DEBUG_NAME,
                HDR_CONF_THRESHOLD_HIGH,HDR_CONF_THRESHOLD_HIGH_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, HDR_CONF_THRESHOLD_HIGH_REMOTE_KEY, remoteDataArray, int.class).get(0);
        RAWHDR_CONF_THRESHOLD_HIGH = (int) initializeConfigValue(RAWHDR_CONF_THRESHOLD_HIGH_DEBUG_NAME,
                RAWHDR_CONF_THRESHOLD_HIGH, RAWHDR_CONF_THRESHOLD_HIGH_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, RAWHDR_CONF_THRESHOLD_HIGH_REMOTE_KEY, remoteDataArray, int.class).get(0);
        RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1_2 = (int) initializeConfigValue(RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1_2_DEBUG_NAME,
                RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1_2, RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1_2_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1_2_REMOTE_KEY, remoteDataArray, int.class).get(0);
        HDR_CONF_THRESHOLD_HIGH_OUTDOOR = (int) initializeConfigValue(HDR_CONF_THRESHOLD_HIGH_OUTDOOR_DEBUG_NAME,
                HDR_CONF_THRESHOLD_HIGH_OUTDOOR,HDR_CONF_THRESHOLD_HIGH_OUTDOOR_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, HDR_CONF_THRESHOLD_HIGH_OUTDOOR_REMOTE_KEY, remoteDataArray, int.class).get(0);
        HDR_CONF_THRESHOLD_LOW = (int) initializeConfigValue(HDR_CONF_THRESHOLD_LOW_DEBUG_NAME,
                HDR_CONF_THRESHOLD_LOW,HDR_CONF_THRESHOLD_LOW_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, HDR_CONF_THRESHOLD_LOW_REMOTE_KEY, remoteDataArray, int.class).get(0);
        RAWHDR_CONF_THRESHOLD_LOW = (int) initializeConfigValue(RAWHDR_CONF_THRESHOLD_LOW_DEBUG_NAME,
                RAWHDR_CONF_THRESHOLD_LOW, RAWHDR_CONF_THRESHOLD_LOW_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, RAWHDR_CONF_THRESHOLD_LOW_REMOTE_KEY, remoteDataArray, int.class).get(0);
        RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2 = (int) initializeConfigValue(RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2_DEBUG_NAME,
                RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2, RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2_REMOTE_KEY, remoteDataArray, int.class).get(0);
        HDR_CONF_THRESHOLD_LOW_OUTDOOR = (int) initializeConfigValue(HDR_CONF_THRESHOLD_LOW_OUTDOOR_DEBUG_NAME,
                HDR_CONF_THRESHOLD_LOW_OUTDOOR,HDR_CONF_THRESHOLD_LOW_OUTDOOR_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, HDR_CONF_THRESHOLD_LOW_OUTDOOR_REMOTE_KEY, remoteDataArray, int.class).get(0);
        HDR_OVER_EXP_THRESHOLD = (int) initializeConfigValue(HDR_OVER_EXP_THRESHOLD_DEBUG_NAME,
                HDR_OVER_EXP_THRESHOLD,HDR_OVER_EXP_THRESHOLD_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, HDR_OVER_EXP_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        HDR_UNDER_EXP_THRESHOLD = (int) initializeConfigValue(HDR_UNDER_EXP_THRESHOLD_DEBUG_NAME,
                HDR_UNDER_EXP_THRESHOLD,HDR_UNDER_EXP_THRESHOLD_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, HDR_UNDER_EXP_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        LLHDR_CONF_THRESHOLD_HIGH = (int) initializeConfigValue(LLHDR_CONF_THRESHOLD_HIGH_DEBUG_NAME,
                LLHDR_CONF_THRESHOLD_HIGH,LLHDR_CONF_THRESHOLD_HIGH_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,LLHDR_CONF_THRESHOLD_HIGH_REMOTE_KEY, remoteDataArray, int.class).get(0);
        LLHDR_RAWHDR_CONF_THRESHOLD_HIGH = (int) initializeConfigValue(LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_DEBUG_NAME,
                LLHDR_RAWHDR_CONF_THRESHOLD_HIGH,LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_REMOTE_KEY, remoteDataArray, int.class).get(0);
        LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1X2 = (int) initializeConfigValue(LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1X2_DEBUG_NAME,
                LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1X2,LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1X2_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1X2_REMOTE_KEY, remoteDataArray, int.class).get(0);
        LLHDR_CONF_THRESHOLD_LOW = (int) initializeConfigValue(LLHDR_CONF_THRESHOLD_LOW_DEBUG_NAME,
                LLHDR_CONF_THRESHOLD_LOW,LLHDR_CONF_THRESHOLD_LOW_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,LLHDR_CONF_THRESHOLD_LOW_REMOTE_KEY, remoteDataArray, int.class).get(0);
        LLHDR_RAWHDR_CONF_THRESHOLD_LOW = (int) initializeConfigValue(LLHDR_RAWHDR_CONF_THRESHOLD_LOW_DEBUG_NAME,
                LLHDR_RAWHDR_CONF_THRESHOLD_LOW,LLHDR_RAWHDR_CONF_THRESHOLD_LOW_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,LLHDR_RAWHDR_CONF_THRESHOLD_LOW_REMOTE_KEY, remoteDataArray, int.class).get(0);
        LLHDR_RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2 = (int) initializeConfigValue(LLHDR_RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2_DEBUG_NAME,
                LLHDR_RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2,LLHDR_RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,LLHDR_RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2_REMOTE_KEY, remoteDataArray, int.class).get(0);
        FRONT_HDR_CONF_THRESHOLD_HIGH = (int) initializeConfigValue(FRONT_HDR_CONF_THRESHOLD_HIGH_DEBUG_NAME,
                FRONT_HDR_CONF_THRESHOLD_HIGH,FRONT_HDR_CONF_THRESHOLD_HIGH_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, FRONT_HDR_CONF_THRESHOLD_HIGH_REMOTE_KEY, remoteDataArray, int.class).get(0);
        FRONT_RAWHDR_CONF_THRESHOLD_HIGH = (int) initializeConfigValue(FRONT_RAWHDR_CONF_THRESHOLD_HIGH_DEBUG_NAME,
                FRONT_RAWHDR_CONF_THRESHOLD_HIGH, FRONT_RAWHDR_CONF_THRESHOLD_HIGH_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, FRONT_RAWHDR_CONF_THRESHOLD_HIGH_REMOTE_KEY, remoteDataArray, int.class).get(0);
        FRONT_HDR_CONF_THRESHOLD_HIGH_OUTDOOR = (int) initializeConfigValue(FRONT_HDR_CONF_THRESHOLD_HIGH_OUTDOOR_DEBUG_NAME,
                FRONT_HDR_CONF_THRESHOLD_HIGH_OUTDOOR,FRONT_HDR_CONF_THRESHOLD_HIGH_OUTDOOR_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, FRONT_HDR_CONF_THRESHOLD_HIGH_OUTDOOR_REMOTE_KEY, remoteDataArray, int.class).get(0);
        FRONT_HDR_CONF_THRESHOLD_LOW = (int) initializeConfigValue(FRONT_HDR_CONF_THRESHOLD_LOW_DEBUG_NAME,
                FRONT_HDR_CONF_THRESHOLD_LOW,FRONT_HDR_CONF_THRESHOLD_LOW_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, FRONT_HDR_CONF_THRESHOLD_LOW_REMOTE_KEY, remoteDataArray, int.class).get(0);
        FRONT_RAWHDR_CONF_THRESHOLD_LOW = (int) initializeConfigValue(FRONT_RAWHDR_CONF_THRESHOLD_LOW_DEBUG_NAME,
                FRONT_RAWHDR_CONF_THRESHOLD_LOW,FRONT_RAWHDR_CONF_THRESHOLD_LOW_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, FRONT_RAWHDR_CONF_THRESHOLD_LOW_REMOTE_KEY, remoteDataArray, int.class).get(0);
        FRONT_HDR_CONF_THRESHOLD_LOW_OUTDOOR = (int) initializeConfigValue(FRONT_HDR_CONF_THRESHOLD_LOW_OUTDOOR_DEBUG_NAME,
                FRONT_HDR_CONF_THRESHOLD_LOW_OUTDOOR,FRONT_HDR_CONF_THRESHOLD_LOW_OUTDOOR_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, FRONT_HDR_CONF_THRESHOLD_LOW_OUTDOOR_REMOTE_KEY, remoteDataArray, int.class).get(0);
        FRONT_HDR_OVER_EXP_THRESHOLD = (int) initializeConfigValue(FRONT_HDR_OVER_EXP_THRESHOLD_DEBUG_NAME,
                FRONT_HDR_OVER_EXP_THRESHOLD,FRONT_HDR_OVER_EXP_THRESHOLD_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, FRONT_HDR_OVER_EXP_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        FRONT_HDR_UNDER_EXP_THRESHOLD = (int) initializeConfigValue(FRONT_HDR_UNDER_EXP_THRESHOLD_DEBUG_NAME,
                FRONT_HDR_UNDER_EXP_THRESHOLD,FRONT_HDR_UNDER_EXP_THRESHOLD_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, FRONT_HDR_UNDER_EXP_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        FRONT_LLHDR_CONF_THRESHOLD_HIGH = (int) initializeConfigValue(FRONT_LLHDR_CONF_THRESHOLD_HIGH_DEBUG_NAME,
                FRONT_LLHDR_CONF_THRESHOLD_HIGH,FRONT_LLHDR_CONF_THRESHOLD_HIGH_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,FRONT_LLHDR_CONF_THRESHOLD_HIGH_REMOTE_KEY, remoteDataArray, int.class).get(0);
        FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_HIGH = (int) initializeConfigValue(FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_DEBUG_NAME,
                FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_HIGH,FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_REMOTE_KEY, remoteDataArray, int.class).get(0);
        FRONT_LLHDR_CONF_THRESHOLD_LOW = (int) initializeConfigValue(FRONT_LLHDR_CONF_THRESHOLD_LOW_DEBUG_NAME,
                FRONT_LLHDR_CONF_THRESHOLD_LOW,FRONT_LLHDR_CONF_THRESHOLD_LOW_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,FRONT_LLHDR_CONF_THRESHOLD_LOW_REMOTE_KEY, remoteDataArray, int.class).get(0);
        FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_LOW = (int) initializeConfigValue(FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_LOW_DEBUG_NAME,
                FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_LOW,FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_LOW_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_LOW_REMOTE_KEY, remoteDataArray, int.class).get(0);
        // Float settings pass float.class and read the result with floatValue() instead of a cast.
        // The returned Number may be a Float from the default or preference, an Integer from a
        // debug property, or a Double from the remote lookup.
        SINGLE_BOKEH_NIGHT_EV_MINUS = initializeConfigValue(SINGLE_BOKEH_NIGHT_EV_MINUS_DEBUG_NAME,
                SINGLE_BOKEH_NIGHT_EV_MINUS,SINGLE_BOKEH_NIGHT_EV_MINUS_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,SINGLE_BOKEH_NIGHT_EV_MINUS_REMOTE_KEY, remoteDataArray, float.class).get(0).floatValue();
        SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS = initializeConfigValue(SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS_DEBUG_NAME,
                SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS,SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS_REMOTE_KEY, remoteDataArray, float.class).get(0).floatValue();
        DUAL_BOKEH_NIGHT_EV_MINUS = initializeConfigValue(DUAL_BOKEH_NIGHT_EV_MINUS_DEBUG_NAME,
                DUAL_BOKEH_NIGHT_EV_MINUS,DUAL_BOKEH_NIGHT_EV_MINUS_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,DUAL_BOKEH_NIGHT_EV_MINUS_REMOTE_KEY, remoteDataArray, float.class).get(0).floatValue();
        DUAL_BOKEH_NIGHT_EV_MINUS_PLUS = initializeConfigValue(DUAL_BOKEH_NIGHT_EV_MINUS_PLUS_DEBUG_NAME,
                DUAL_BOKEH_NIGHT_EV_MINUS_PLUS,DUAL_BOKEH_NIGHT_EV_MINUS_PLUS_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,DUAL_BOKEH_NIGHT_EV_MINUS_PLUS_REMOTE_KEY, remoteDataArray, float.class).get(0).floatValue();
        SUPERNIGHT_EV_MINUS = initializeConfigValue(SUPERNIGHT_EV_MINUS_DEBUG_NAME,
                SUPERNIGHT_EV_MINUS,SUPERNIGHT_EV_MINUS_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,SUPERNIGHT_EV_MINUS_REMOTE_KEY, remoteDataArray, float.class).get(0).floatValue();
        SUPERNIGHT_EV_MINUS_PLUS = initializeConfigValue(SUPERNIGHT_EV_MINUS_PLUS_DEBUG_NAME,
                SUPERNIGHT_EV_MINUS_PLUS,SUPERNIGHT_EV_MINUS_PLUS_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,SUPERNIGHT_EV_MINUS_PLUS_REMOTE_KEY, remoteDataArray, float.class).get(0).floatValue();
        FRONT_SUPERNIGHT_EV_MINUS = initializeConfigValue(FRONT_SUPERNIGHT_EV_MINUS_DEBUG_NAME,
                FRONT_SUPERNIGHT_EV_MINUS,FRONT_SUPERNIGHT_EV_MINUS_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,FRONT_SUPERNIGHT_EV_MINUS_REMOTE_KEY, remoteDataArray, float.class).get(0).floatValue();
        FRONT_SUPERNIGHT_EV_MINUS_PLUS = initializeConfigValue(FRONT_SUPERNIGHT_EV_MINUS_PLUS_DEBUG_NAME,
                FRONT_SUPERNIGHT_EV_MINUS_PLUS,FRONT_SUPERNIGHT_EV_MINUS_PLUS_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor,FRONT_SUPERNIGHT_EV_MINUS_PLUS_REMOTE_KEY, remoteDataArray, float.class).get(0).floatValue();

        // The rater period is resolved as an int, even though it sits after the float EV settings.
        RATER_DETECT_PERIOD = (int) initializeConfigValue(RATER_DETECT_PERIOD_DEBUG_NAME,
                RATER_DETECT_PERIOD, RATER_DETECT_PERIOD_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, RATER_DETECT_PERIOD_REMOTE_KEY, remoteDataArray, int.class).get(0);

        // The switch is resolved before its default value. Neither result depends on the other,
        // and only resolving the default key changes checkUltraHDRPreferenceStatus.
        ULTRA_HDR_SWITCH = (int) initializeConfigValue(ULTRA_HDR_SWITCH_DEBUG_NAME,
                ULTRA_HDR_SWITCH,ULTRA_HDR_SWITCH_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, ULTRA_HDR_SWITCH_REMOTE_KEY, remoteDataArray, int.class).get(0);

        // After this call checkUltraHDRPreferenceStatus reflects this pass, unless a debug
        // property short-circuited the key; in that case it keeps its previous value.
        ULTRA_HDR_SWITCH_DEFAULT = (int) initializeConfigValue(ULTRA_HDR_SWITCH_DEFAULT_DEBUG_NAME,
                ULTRA_HDR_SWITCH_DEFAULT,ULTRA_HDR_SWITCH_DEFAULT_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, ULTRA_HDR_SWITCH_DEFAULT_REMOTE_KEY, remoteDataArray, int.class).get(0);

        SCREEN_DISPLAY_P3_SUPPORT = (int) initializeConfigValue(SCREEN_DISPLAY_P3_SUPPORT_DEBUG_NAME,
                SCREEN_DISPLAY_P3_SUPPORT,SCREEN_DISPLAY_P3_SUPPORT_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, SCREEN_DISPLAY_P3_SUPPORT_REMOTE_KEY, remoteDataArray, int.class).get(0);
        LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT = (int) initializeConfigValue(
                LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT_DEBUG_NAME, LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT,
                LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT_REMOTE_KEY, remoteDataArray, int.class).get(0);
        TOPAPP_CPU_LIMIT_DEFAULT = (int) initializeConfigValue(TOPAPP_CPU_LIMIT_DEFAULT_DEBUG_NAME,
                TOPAPP_CPU_LIMIT_DEFAULT,TOPAPP_CPU_LIMIT_DEFAULT_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, TOPAPP_CPU_LIMIT_DEFAULT_REMOTE_KEY, remoteDataArray, int.class).get(0);
        // With no override anywhere, this resolves on the first call to the literal 2500 from the
        // field declaration.
        TOPAPP_CPU_LIMIT_TIME_DEFAULT = (int) initializeConfigValue(TOPAPP_CPU_LIMIT_TIME_DEFAULT_DEBUG_NAME,
                TOPAPP_CPU_LIMIT_TIME_DEFAULT, TOPAPP_CPU_LIMIT_TIME_DEFAULT_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, TOPAPP_CPU_LIMIT_TIME_DEFAULT_REMOTE_KEY, remoteDataArray, int.class).get(0);
        NT_HDRD_SWITCH = (int) initializeConfigValue(NT_HDRD_SWITCH_DEFAULT_DEBUG_NAME,
                NT_HDRD_SWITCH,NT_HDRD_SWITCH_DEFAULT_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, NT_HDRD_SWITCH_DEFAULT_REMOTE_KEY, remoteDataArray, int.class).get(0);
        INSENSOR_ZOOM_ISO_LOW_THRESHOLD = (int) initializeConfigValue(INSENSOR_ZOOM_ISO_LOW_THRESHOLD_DEBUG_NAME,
                INSENSOR_ZOOM_ISO_LOW_THRESHOLD, INSENSOR_ZOOM_ISO_LOW_THRESHOLD_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, INSENSOR_ZOOM_ISO_LOW_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        INSENSOR_ZOOM_ISO_HIGH_THRESHOLD = (int) initializeConfigValue(INSENSOR_ZOOM_ISO_HIGH_THRESHOLD_DEBUG_NAME,
                INSENSOR_ZOOM_ISO_HIGH_THRESHOLD, INSENSOR_ZOOM_ISO_HIGH_THRESHOLD_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, INSENSOR_ZOOM_ISO_HIGH_THRESHOLD_REMOTE_KEY, remoteDataArray, int.class).get(0);
        INSENSOR_ZOOM_ISO_TOUCH_OFFSET = (int) initializeConfigValue(INSENSOR_ZOOM_ISO_TOUCH_OFFSET_DEBUG_NAME,
                INSENSOR_ZOOM_ISO_TOUCH_OFFSET, INSENSOR_ZOOM_ISO_TOUCH_OFFSET_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, INSENSOR_ZOOM_ISO_TOUCH_OFFSET_REMOTE_KEY, remoteDataArray, int.class).get(0);
        INSENSOR_ZOOM_ISO_TOUCH_LOW_BOUND = (int) initializeConfigValue(INSENSOR_ZOOM_ISO_TOUCH_LOW_BOUND_DEBUG_NAME,
                INSENSOR_ZOOM_ISO_TOUCH_LOW_BOUND, INSENSOR_ZOOM_ISO_TOUCH_LOW_BOUND_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, INSENSOR_ZOOM_ISO_TOUCH_LOW_BOUND_REMOTE_KEY, remoteDataArray, int.class).get(0);
        CALC_HDR5_EV_BY_TUNING = (int) initializeConfigValue(CALC_HDR5_EV_BY_TUNING_DEBUG_NAME,
                CALC_HDR5_EV_BY_TUNING, CALC_HDR5_EV_BY_TUNING_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, CALC_HDR5_EV_BY_TUNING_REMOTE_KEY, remoteDataArray, int.class).get(0);
        // Last key resolved; any write request it raises is covered by the per-key apply in
        // initializeConfigValue and by the final check below.
        NCF_SWITCH = (int) initializeConfigValue(NCF_SWITCH_DEFAULT_DEBUG_NAME,
                NCF_SWITCH, NCF_SWITCH_DEFAULT_SP_NAME, ntCameraPreference,
                ntCameraPreferenceEditor, NCF_SWITCH_DEFAULT_REMOTE_KEY, remoteDataArray, int.class).get(0);
        // One summary line of resolved values, labelled by a mix of preference keys, remote keys
        // and literal names. It is written after all assignments, so it shows final values.
        LogUtil.i(TAG, "initializeConfig end :\n" +
                "motion_ev_low=" + MOTION_CAPTURE_DEFAULT_EV_LOW_VALUE + "\n" +
                "motion_daytime=" + MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD + "\n" +
                MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD_SP_NAME + "=" + MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD + "\n" +
                MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD_SP_NAME + "=" + MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD + "\n" +
                MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD_SP_NAME + "=" + MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD + "\n" +
                FRONT_NIGHT_DETECT_THRESHOLD_SP_NAME + "=" + FRONT_NIGHT_DETECT_THRESHOLD + "\n" +
                FRONT_SUPER_NIGHT_DETECT_THRESHOLD_SP_NAME + "=" + FRONT_SUPER_NIGHT_DETECT_THRESHOLD + "\n" +
                REAR_NIGHT_DETECT_THRESHOLD_SP_NAME + "=" + REAR_NIGHT_DETECT_THRESHOLD + "\n" +
                REAR_SUPER_NIGHT_DETECT_THRESHOLD_SP_NAME + "=" + REAR_SUPER_NIGHT_DETECT_THRESHOLD + "\n" +
                REAR_DARK_VISION_DETECT_THRESHOLD_SP_NAME + "=" + REAR_DARK_VISION_DETECT_THRESHOLD + "\n" +
                UW_NIGHT_DETECT_THRESHOLD_SP_NAME + "=" + UW_NIGHT_DETECT_THRESHOLD + "\n" +
                UW_SUPER_NIGHT_DETECT_THRESHOLD_SP_NAME + "=" + UW_SUPER_NIGHT_DETECT_THRESHOLD + "\n" +
                UW_DARK_VISION_DETECT_THRESHOLD_SP_NAME + "=" + UW_DARK_VISION_DETECT_THRESHOLD + "\n" +
                HDR_CONF_THRESHOLD_HIGH_REMOTE_KEY + "=" + HDR_CONF_THRESHOLD_HIGH + "\n" +
                HDR_CONF_THRESHOLD_HIGH_OUTDOOR_REMOTE_KEY + "=" + HDR_CONF_THRESHOLD_HIGH_OUTDOOR + "\n" +
                HDR_CONF_THRESHOLD_LOW_REMOTE_KEY + "=" + HDR_CONF_THRESHOLD_LOW + "\n" +
                HDR_CONF_THRESHOLD_LOW_OUTDOOR_REMOTE_KEY + "=" + HDR_CONF_THRESHOLD_LOW_OUTDOOR + "\n" +
                HDR_OVER_EXP_THRESHOLD_REMOTE_KEY + "=" + HDR_OVER_EXP_THRESHOLD + "\n" +
                HDR_UNDER_EXP_THRESHOLD_REMOTE_KEY + "=" + HDR_UNDER_EXP_THRESHOLD + "\n" +
                LLHDR_CONF_THRESHOLD_HIGH_REMOTE_KEY + "=" + LLHDR_CONF_THRESHOLD_HIGH + "\n" +
                LLHDR_CONF_THRESHOLD_LOW_REMOTE_KEY + "=" + LLHDR_CONF_THRESHOLD_LOW + "\n" +
                FRONT_HDR_CONF_THRESHOLD_HIGH_SP_NAME + "=" + FRONT_HDR_CONF_THRESHOLD_HIGH + "\n" +
                FRONT_HDR_CONF_THRESHOLD_HIGH_OUTDOOR_SP_NAME + "=" + FRONT_HDR_CONF_THRESHOLD_HIGH_OUTDOOR + "\n" +
                FRONT_HDR_CONF_THRESHOLD_LOW_SP_NAME + "=" + FRONT_HDR_CONF_THRESHOLD_LOW + "\n" +
                FRONT_HDR_CONF_THRESHOLD_LOW_OUTDOOR_SP_NAME + "=" + FRONT_HDR_CONF_THRESHOLD_LOW_OUTDOOR + "\n" +
                FRONT_HDR_OVER_EXP_THRESHOLD_SP_NAME + "=" + FRONT_HDR_OVER_EXP_THRESHOLD + "\n" +
                FRONT_HDR_UNDER_EXP_THRESHOLD_SP_NAME + "=" + FRONT_HDR_UNDER_EXP_THRESHOLD + "\n" +
                FRONT_LLHDR_CONF_THRESHOLD_HIGH_SP_NAME + "=" + FRONT_LLHDR_CONF_THRESHOLD_HIGH +"\n" +
                FRONT_LLHDR_CONF_THRESHOLD_LOW_SP_NAME + "=" + FRONT_LLHDR_CONF_THRESHOLD_LOW +"\n" +
                SINGLE_BOKEH_NIGHT_EV_MINUS_SP_NAME + "=" + SINGLE_BOKEH_NIGHT_EV_MINUS +"\n" +
                SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS_SP_NAME + "=" + SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS +"\n" +
                DUAL_BOKEH_NIGHT_EV_MINUS_SP_NAME + "=" + DUAL_BOKEH_NIGHT_EV_MINUS +"\n" +
                DUAL_BOKEH_NIGHT_EV_MINUS_PLUS_SP_NAME + "=" + DUAL_BOKEH_NIGHT_EV_MINUS_PLUS +"\n" +
                SUPERNIGHT_EV_MINUS_SP_NAME + "=" + SUPERNIGHT_EV_MINUS +"\n" +
                SUPERNIGHT_EV_MINUS_PLUS_SP_NAME + "=" + SUPERNIGHT_EV_MINUS_PLUS +"\n" +
                FRONT_SUPERNIGHT_EV_MINUS_SP_NAME + "=" + FRONT_SUPERNIGHT_EV_MINUS +"\n" +
                FRONT_SUPERNIGHT_EV_MINUS_PLUS_SP_NAME + "=" + FRONT_SUPERNIGHT_EV_MINUS_PLUS +"\n" +
                RATER_DETECT_PERIOD_SP_NAME + "=" + RATER_DETECT_PERIOD + "\n" +
                ULTRA_HDR_SWITCH_REMOTE_KEY + "=" + ULTRA_HDR_SWITCH + "\n" +
                ULTRA_HDR_SWITCH_DEFAULT_SP_NAME + "=" + ULTRA_HDR_SWITCH_DEFAULT + "\n" +
                "camera_display_p3=" + SCREEN_DISPLAY_P3_SUPPORT + "\n" +
                RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2_SP_NAME + "=" + RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2 + "\n" +
                RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1_2_SP_NAME + "=" + RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1_2 + "\n" +
                LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1X2_SP_NAME +"="+ LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1X2 + "\n" +
                LLHDR_RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2_SP_NAME +"=" + LLHDR_RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2 + "\n" +
                "lower_preview_fps_switch_default=" + LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT + "\n" +
                TOPAPP_CPU_LIMIT_DEFAULT_SP_NAME + "=" + TOPAPP_CPU_LIMIT_DEFAULT + "\n" +
                TOPAPP_CPU_LIMIT_TIME_DEFAULT_SP_NAME + "=" + TOPAPP_CPU_LIMIT_TIME_DEFAULT + "\n" +
                "NT_HDRD_SWITCH=" + NT_HDRD_SWITCH + "\n" +
                "INSENSOR_ZOOM_ISO_LOW_THRESHOLD=" + INSENSOR_ZOOM_ISO_LOW_THRESHOLD + "\n" +
                "INSENSOR_ZOOM_ISO_HIGH_THRESHOLD=" + INSENSOR_ZOOM_ISO_HIGH_THRESHOLD + "\n" +
                "INSENSOR_ZOOM_ISO_TOUCH_OFFSET=" + INSENSOR_ZOOM_ISO_TOUCH_OFFSET + "\n" +
                "INSENSOR_ZOOM_ISO_TOUCH_LOW_BOUND=" + INSENSOR_ZOOM_ISO_TOUCH_LOW_BOUND + "\n" +
                "CALC_HDR5_EV_BY_TUNING=" + CALC_HDR5_EV_BY_TUNING + "\n" +
                "NCF_SWITCH=" + NCF_SWITCH);

        // Writes were already applied per key inside initializeConfigValue. This final apply uses
        // the same editor and runs only if some key in this pass asked for a write.
        if (writerToSharedPreference) {
            ntCameraPreferenceEditor.apply();
        }
    }

    /**
     * 依次从debug属性、SP、远程配置中确定参数值，返回列表的首项为最终结果
     */
    private List<Number> initializeConfigValue(String debugKey, Number defValue, String preferenceKey,
                                               SharedPreferences preference, SharedPreferences.Editor editor,
                                               String remoteKey, JSONArray remoteDataArray, Class type) {
        // Resolved value carried through the layers. It starts at 0 but is replaced by the debug
        // value or the typed default before any layer compares against it.
        Number finaleResult = 0;
        // -1 is the marker for "not found" in the preference and remote layers, so a genuine
        // stored or remote value of -1 is treated as absent. Both start as boxed Integers, which
        // matters for the equals check in step 6.
        Number spValue = -1;
        Number remoteValue = -1;
        Number defValueResult = 0;
        // Holds exactly one element on every return path, because each layer that changes the
        // value clears the list before adding to it.
        List<Number> results = new ArrayList<>();
        // Becomes true only when the preference file holds this key as an Integer or Float other
        // than -1.
        boolean getValueFromTxt = false;
        // 1. 从debugKey中读取
        int debugValue = SystemProperties.getInt(debugKey, -1);
        // A set debug property wins outright. The method returns before reading preferences or the
        // remote array, so nothing is written back and step 6 does not run. Example: property 30
        // with default 40 returns [30].
        if (debugValue != -1) {
            finaleResult = debugValue;
            results.add(finaleResult);
            return results;
        }
        // Converts the default to the requested boxed type so that later equals checks compare
        // Float with Float or Integer with Integer. Number.equals is false across types even for
        // the same numeric value, e.g. Integer 40 against Float 40.0.
        if (type == float.class) {
            defValueResult = defValue.floatValue();
        } else if (type == int.class) {
            defValueResult = defValue.intValue();
        }
        // The default goes into the list first, so it is the answer whenever neither preferences
        // nor the remote array supplies a usable value.
        finaleResult = defValueResult;
        results.add(finaleResult);

        // 2. 从SP中读取
        if (preference != null) {
            // getAll() is checked first because getInt on a key stored as a Float throws a
            // ClassCastException. A key that is absent or stored as another type leaves
            // getValueFromTxt false.
            if (preference.getAll().get(preferenceKey) instanceof Integer) {
                spValue = preference.getInt(preferenceKey, -1);
                getValueFromTxt = (spValue.intValue() != -1);
            } else if (preference.getAll().get(preferenceKey) instanceof Float) {
                spValue = preference.getFloat(preferenceKey, -1f);
                getValueFromTxt = (spValue.floatValue() != -1f);
            }
            // Example: default 40 and stored 45 give results [45]; stored 40 leaves the list as
            // [40].
            if (getValueFromTxt) {
                if (!finaleResult.equals(spValue)) {
                    results.clear();
                    results.add(spValue);
                    finaleResult = spValue;
                }
            } else {
                // A missing or -1 preference asks for a write. On the first start the resolved
                // value, default or remote, is stored under the preference key. Example: nothing
                // stored, no remote entry, default 40, so 40 is written.
                writerToSharedPreference = true;
            }
        }

        // 3. 从远程云侧获取
        try {
            // With a null array the remote layer is skipped, and the preference or default value
            // stands.
            if (remoteDataArray != null) {
                if (type == int.class) {
                    // Returns -1 when no object in the array has the key, which leaves the current
                    // value untouched.
                    remoteValue = getRemoteIntValueByKey(remoteKey, remoteDataArray);
                    if (remoteValue.intValue() != -1) {
                        // A remote int equal to the current value changes nothing and requests no
                        // write. Example: stored 45 and remote 50 give [50], and 50 is written;
                        // remote 45 leaves [45].
                        if (remoteValue.intValue() != finaleResult.intValue()) {
                            results.clear();
                            results.add(remoteValue);
                            finaleResult = remoteValue;
                            writerToSharedPreference = true;
                        }
                    }
                } else if (type == float.class) {
                    // The returned double is boxed as a Double, so for float keys the result list
                    // may hold a Double; callers read it through floatValue().
                    remoteValue = getRemoteFloatValueByKey(remoteKey, remoteDataArray);
                    // Unlike the int branch, a remote float replaces the value and requests a
                    // write even when it equals the current one.
                    if (remoteValue.doubleValue() != -1) {
                        results.clear();
                        results.add(remoteValue);
                        finaleResult = remoteValue;
                        writerToSharedPreference = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the remote lookups is logged with the key. The value from the
            // debug, default or preference step stays in place.
            LogUtil.e(TAG, "remoteConfig has some error, key=" + remoteKey, e);
        }

        // 4. LOG打印(包括以上三层的参数获取结果和中间层次参数变更)
        LogUtil.d(TAG, "initializeConfig, key=" + preferenceKey + ", defaultValue=" + defValue
                + ", spValue=" + spValue + ", remoteValue=" + remoteValue +
                ", finaleResult:" + finaleResult
                + "   initializeConfigValue: remoteDataArray = " + (remoteDataArray != null)
                + "   type = " + type + "   results = " + results);

        // 5. 把该值同步写入到SP同样的key中
        if (writerToSharedPreference && editor != null) {
            // Writes with the type the caller requested, not the boxed type of finaleResult; a
            // Double from the remote lookup is stored via putFloat.
            if (type == int.class) {
                editor.putInt(preferenceKey, finaleResult.intValue());
            } else if (type == float.class) {
                editor.putFloat(preferenceKey, finaleResult.floatValue());
            }
            // apply updates the in-memory preferences at once and the disk asynchronously, so
            // later reads of this file in the same process already see the new value.
            editor.apply();
        }

        // 6. 对比SP值与远程值，记录UltraHDR默认值是否需要更新
        if (preferenceKey.equals(ULTRA_HDR_SWITCH_DEFAULT_SP_NAME)) {
            // Compares the raw stored value with the remote value, not the final result. Examples:
            // stored 0 and remote 1 give status 1; stored 1 and remote 1 give -1; no remote entry
            // gives -1; nothing stored (spValue -1) and remote 0 give 0.
            if (spValue.equals(remoteValue) || remoteValue.intValue() == -1) {
                checkUltraHDRPreferenceStatus = -1;
                LogUtil.d(TAG, "initializeConfigValue, Don't need update UltraHDR from remote");
            } else {
                // The cast unboxes remoteValue as an Integer, which the int lookup produces for
                // this int key. Step 5 has just stored the remote value, so the next
                // initialization finds stored and remote equal and resets the status to -1.
                checkUltraHDRPreferenceStatus = ((int) remoteValue == 1) ? 1 : 0;
                LogUtil.d(TAG, "initializeConfigValue, Change ultra hdr default value. remoteVaule = " + remoteValue + "  " + checkUltraHDRPreferenceStatus);
            }
        }

        return results;
    }

    /**
     * Reports the status computed while resolving the UltraHDR default key. It stays -1 until
     * initializeConfig has run.
     */
    public int checkUltraHDRPreferenceStatus(){
        return checkUltraHDRPreferenceStatus;
    }

    public void onRemoteIntValueUpdated(String remoteKey, int remoteValue) {
    }

    /**
     * Linear search of the remote array: the first JSON object that contains the key supplies the
     * value, and the same key in later objects is ignored. Returns -1 when no object has the key,
     * which initializeConfigValue reads as absent.
     */
    private int getRemoteIntValueByKey(String key, JSONArray remoteDataArray) {
        JSONObject jsonObject;
        int remoteValue = -1;
        for (int scenarioIndex = 0; scenarioIndex < remoteDataArray.length(); scenarioIndex++) {
            try {
                jsonObject = remoteDataArray.getJSONObject(scenarioIndex);
                if (jsonObject.has(key)) {
                    // optInt turns numbers and numeric strings into ints, truncating fractions
                    // (2.7 becomes 2), and gives 0 for values it cannot turn into a number. A
                    // malformed entry therefore reads as 0 rather than as absent.
                    remoteValue = jsonObject.optInt(key);
                    break;
                }
            } catch (JSONException e) {
                LogUtil.w(TAG, "");
            }
        }
        return remoteValue;
    }

    /**
     * Same first-match search as the int lookup, but for doubles. The result is narrowed to float
     * only when initializeConfigValue stores it or a caller reads it with floatValue().
     */
    private double getRemoteFloatValueByKey(String key, JSONArray remoteDataArray) {
        JSONObject jsonObject;
        double remoteValue = -1;
        for (int scenarioIndex = 0; scenarioIndex < remoteDataArray.length(); scenarioIndex++) {
            try {
                jsonObject = remoteDataArray.getJSONObject(scenarioIndex);
                if (jsonObject.has(key)) {
                    // optDouble accepts numbers and numeric strings and returns them as double.
                    remoteValue = jsonObject.optDouble(key);
                    break;
                }
            } catch (JSONException e) {
                LogUtil.w(TAG, "");
            }
        }
        return remoteValue;
    }

    /**
     * Same first-match search for strings; returns an empty string when no object contains the
     * key.
     */
    private String getRemoteStringValueByKey(String key, JSONArray remoteDataArray) {
        JSONObject jsonObject;
        String remoteValue = "";
        for (int scenarioIndex = 0; scenarioIndex < remoteDataArray.length(); scenarioIndex++) {
            try {
                jsonObject = remoteDataArray.getJSONObject(scenarioIndex);
                if (jsonObject.has(key)) {
                    remoteValue = jsonObject.optString(key);
                    break;
                }
            } catch (JSONException e) {
                LogUtil.w(TAG, "");
            }
        }
        return remoteValue;
    }
}
