/*
 * Chooses which shortcut widget settings list to show for a camera mode and lens by comparing the
 * mode string with each CAMERA_SUBMODE constant in turn, then picking the front or back list where
 * the mode has both.
 */
package com.taltato.common.shortcutwidget.config;

import com.taltato.common.utils.ProductConfig;

import java.util.Collections;
import java.util.List;

/**
 * The widget settings each camera mode offers, per lens: picks among the CameraConfig lists by
 * the widget's mode value (CameraConfig.CAMERA_SUBMODE_*) and lens value (CAMERA_LENS_FRONT or
 * CAMERA_LENS_BACK).
 */
public class CameraMode {

    public static List<String> getSettingsList(String modeValue, String lensValue) {
        // Only the exact front value counts as front; the back value, null or any other lens value
        // takes the back lists.
        boolean front = CameraConfig.CAMERA_LENS_FRONT.equals(lensValue);
        if (CameraConfig.CAMERA_SUBMODE_PHOTO.equals(modeValue)) {
            if (front) {
                // Each branch returns the CameraConfig field itself, not a copy.
                return CameraConfig.PHOTO_FRONT_SETTINGS;
            }
            // The back photo list depends on the product flag for color mode support.
            return ProductConfig.isSupportColorMode ? CameraConfig.PHOTO_BACK_SETTINGS
                    : CameraConfig.PHOTO_BACK_NOTSUPPORT_COLORMODE_SETTINGS;
        } else if (CameraConfig.CAMERA_SUBMODE_VIDEO.equals(modeValue)) {
            return front ? CameraConfig.VIDEO_FRONT_SETTINGS : CameraConfig.VIDEO_BACK_SETTINGS;
        } else if (CameraConfig.CAMERA_SUBMODE_PORTRAIT.equals(modeValue)) {
            return front ? CameraConfig.PORTRAIT_FRONT_SETTINGS : CameraConfig.PORTRAIT_BACK_SETTINGS;
        } else if (CameraConfig.CAMERA_SUBMODE_TIMELAPSE.equals(modeValue)) {
            return front ? CameraConfig.TIMELAPSE_FRONT_SETTINGS : CameraConfig.TIMELAPSE_BACK_SETTINGS;
        } else if (CameraConfig.CAMERA_SUBMODE_PANO.equals(modeValue)) {
            // Panorama, manual, slow motion and macro ignore the lens and use one list each.
            return CameraConfig.PANO_SETTINGS;
        } else if (CameraConfig.CAMERA_SUBMODE_MANUAL.equals(modeValue)) {
            return CameraConfig.EXPERT_SETTINGS;
        } else if (CameraConfig.CAMERA_SUBMODE_SLOW_MOTION.equals(modeValue)) {
            return CameraConfig.SLOMO_SETTINGS;
        } else if (CameraConfig.CAMERA_SUBMODE_MACRO.equals(modeValue)) {
            return CameraConfig.MACRO_SETTINGS;
        }
        // A null or unmatched mode gives the immutable empty list, so callers cannot add to it.
        return Collections.emptyList();
    }
}
