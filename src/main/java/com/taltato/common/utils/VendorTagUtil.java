/*
 * Writes and reads vendor-defined camera2 metadata keys on request builders and capture results.
 * Each key is built from its tag name and value type. Every setter goes through set, which turns a
 * tag the device does not know into a logged false instead of an exception, so callers can apply
 * these on any device. Manual white balance writes its mode tag before the temperature.
 */
package com.taltato.common.utils;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Qualcomm vendor tags for manual white balance, ISO/exposure priority and HDR video. A tag the
 * HAL does not publish is skipped (the platform throws IllegalArgumentException for it).
 */
public class VendorTagUtil {
    private static final String TAG = "VendorTagUtil";

    private static final CaptureRequest.Key<Integer> WB_COLOR_TEMPERATURE =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.manualWB.color_temperature", Integer.class);
    private static final CaptureRequest.Key<Integer> PARTIAL_MWB_MODE =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.manualWB.partial_mwb_mode", Integer.class);
    private static final CaptureResult.Key<Integer> WB_COLOR_TEMPERATURE_RESULT =
            new CaptureResult.Key<>("org.codeaurora.qcamera3.manualWB.color_temperature", Integer.class);
    private static final CaptureRequest.Key<Integer> SELECT_PRIORITY =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.iso_exp_priority.select_priority", Integer.class);
    private static final CaptureRequest.Key<Long> ISO_EXP_PRIORITY =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.iso_exp_priority.use_iso_exp_priority", Long.class);
    private static final CaptureRequest.Key<Integer> USE_ISO_VALUE =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.iso_exp_priority.use_iso_value", Integer.class);
    private static final CaptureRequest.Key<Byte> HDR_VIDEO_MODE =
            new CaptureRequest.Key<>("org.quic.camera2.streamconfigs.HDRVideoMode", Byte.class);

    /** partial_mwb_mode values */
    private static final int MWB_DISABLE = 0;
    private static final int MWB_CCT = 1;

    /** ISO modes of the iso_exp_priority tag; "absolute" takes the value of use_iso_value. */
    public static final Map<String, Integer> KEY_ISO_INDEX;

    static {
        Map<String, Integer> map = new HashMap<>();
        // The value is the position in this array, so "auto" maps to 0, "100" to 2 and "absolute"
        // to 8; reordering the array changes every value looked up from the map.
        String[] modes = {"auto", "deblur", "100", "200", "400", "800", "1600", "3200", "absolute"};
        for (int i = 0; i < modes.length; i++) {
            map.put(modes[i], i);
        }
        // Wrapped read-only so callers sharing this static map cannot alter it.
        KEY_ISO_INDEX = Collections.unmodifiableMap(map);
    }

    /**
     * The shared T ties the value's type to the key's, so a Byte tag cannot be given an Integer.
     * Returns whether the builder accepted the tag.
     */
    private static <T> boolean set(CaptureRequest.Builder builder, CaptureRequest.Key<T> key, T value) {
        try {
            builder.set(key, value);
            return true;
        } catch (IllegalArgumentException e) {
            LogUtil.d(TAG, "unsupported vendor tag " + key.getName());
            return false;
        }
    }

    public static void setWbColorTemperatureValue(CaptureRequest.Builder builder, int kelvin) {
        // The temperature is written only when the mode tag is accepted, so a device without the
        // manual white balance tags gets neither.
        if (set(builder, PARTIAL_MWB_MODE, MWB_CCT)) {
            set(builder, WB_COLOR_TEMPERATURE, kelvin);
        }
    }

    public static void setMWBDisableMode(CaptureRequest.Builder builder) {
        set(builder, PARTIAL_MWB_MODE, MWB_DISABLE);
    }

    /** The colour temperature the HAL reports, 0 when it reports none. */
    public static float getWbColorTemperatureValue(CaptureResult result) {
        if (result == null) {
            return 0f;
        }
        try {
            Integer value = result.get(WB_COLOR_TEMPERATURE_RESULT);
            // The unboxed Integer widens to float, e.g. 5500 becomes 5500f; a missing value and an
            // unknown tag both give 0.
            return value != null ? value : 0f;
        } catch (IllegalArgumentException e) {
            return 0f;
        }
    }

    public static boolean isHDRVideoModeSupported(CaptureRequest.Builder builder) {
        try {
            // get returns null for a known tag that has not been set, so only the exception marks
            // the tag as absent; the returned value is ignored.
            builder.get(HDR_VIDEO_MODE);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * mode is narrowed to byte to match the tag's type, so only its low eight bits are kept.
     */
    public static void setHDRVideoMode(CaptureRequest.Builder builder, int mode) {
        set(builder, HDR_VIDEO_MODE, (byte) mode);
    }

    public static void setIsoExpPrioritySelectPriority(CaptureRequest.Builder builder, int priority) {
        set(builder, SELECT_PRIORITY, priority);
    }

    public static void setIsoExpPriority(CaptureRequest.Builder builder, long value) {
        set(builder, ISO_EXP_PRIORITY, value);
    }

    public static void setUseIsoValues(CaptureRequest.Builder builder, int iso) {
        set(builder, USE_ISO_VALUE, iso);
    }
}
