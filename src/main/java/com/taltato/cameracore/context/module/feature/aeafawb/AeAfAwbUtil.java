/*
 * Static reads of a camera's focus and exposure capabilities from CameraCharacteristics, plus the
 * mapping of camera2 AF states onto the enum the focus UI uses. Every reader accepts null
 * characteristics and missing keys, answering false, 0 or an empty list rather than throwing.
 */
package com.taltato.cameracore.context.module.feature.aeafawb;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.util.Range;
import android.util.Rational;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the AE/AF capabilities of a camera and maps camera2 AF states.
 */
public final class AeAfAwbUtil {
    private AeAfAwbUtil() {
    }

    /** A lens that can focus: a minimum focus distance above 0 and an AF mode besides OFF. */
    public static boolean hasFocuser(CameraCharacteristics characteristics) {
        if (characteristics == null) {
            return false;
        }
        Float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        // A fixed-focus lens reports 0 or no minimum focus distance, so it has no focuser whatever
        // AF modes it lists.
        if (minFocusDistance == null || minFocusDistance <= 0f) {
            return false;
        }
        return hasModeBesidesOff(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES));
    }

    /** Auto exposure: an AE mode besides OFF. */
    public static boolean hasAEer(CameraCharacteristics characteristics) {
        return characteristics != null
                && hasModeBesidesOff(characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES));
    }

    public static int getMaxExposureCompensation(CameraCharacteristics characteristics) {
        Range<Integer> range = characteristics == null ? null
                : characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // Upper end of the compensation range in steps, not EV; for a range of [-12, 12] with a
        // step of 1/6 this gives 12, that is +2 EV.
        return range == null ? 0 : range.getUpper();
    }

    public static int getMinExposureCompensation(CameraCharacteristics characteristics) {
        Range<Integer> range = characteristics == null ? null
                : characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // Lower end in steps; with the range [-12, 12] it is -12, and 0 when the key is absent.
        return range == null ? 0 : range.getLower();
    }

    /** EV of one compensation step; 0 when the camera gives none. */
    public static float getExposureCompensationStep(CameraCharacteristics characteristics) {
        Rational step = characteristics == null ? null
                : characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // A step of 1/6 gives about 0.1667; multiplying a step count by it gives EV.
        return step == null ? 0f : step.floatValue();
    }

    public static List<Integer> getSupportedFocusModes(CameraCharacteristics characteristics) {
        List<Integer> modes = new ArrayList<>();
        int[] available = characteristics == null ? null
                : characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (available != null) {
            for (int mode : available) {
                // Modes keep the order the camera lists them in; an absent key gives an empty
                // list, never null.
                modes.add(mode);
            }
        }
        return modes;
    }

    public static AutoFocusState convertAfStateToAutoFocusState(int afState) {
        switch (afState) {
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                return AutoFocusState.AF_PASSIVE_SCAN;
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                return AutoFocusState.AF_PASSIVE_FOCUSED;
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                return AutoFocusState.AF_PASSIVE_UNFOCUSED;
            case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                return AutoFocusState.AF_ACTIVE_SCAN;
            // The two locked states end a triggered scan, so they count as active results:
            // FOCUSED_LOCKED becomes AF_ACTIVE_FOCUSED, NOT_FOCUSED_LOCKED becomes
            // AF_ACTIVE_UNFOCUSED.
            case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                return AutoFocusState.AF_ACTIVE_FOCUSED;
            case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                return AutoFocusState.AF_ACTIVE_UNFOCUSED;
            case CaptureResult.CONTROL_AF_STATE_INACTIVE:
            // Any value not listed reads as AF_INACTIVE, as INACTIVE itself does.
            default:
                return AutoFocusState.AF_INACTIVE;
        }
    }

    /** Locking or locked: passive results must not move the focus UI. */
    public static boolean isAfLockActive(AfLockState state) {
        return state == AfLockState.AF_STATE_LOCKING || state == AfLockState.AF_STATE_LOCKED;
    }

    private static boolean hasModeBesidesOff(int[] modes) {
        if (modes == null) {
            return false;
        }
        for (int mode : modes) {
            // OFF is 0 for both the AF and AE mode constants, so any other value means the camera
            // can run that loop itself; an empty array gives false.
            if (mode != 0) {
                return true;
            }
        }
        return false;
    }
}
