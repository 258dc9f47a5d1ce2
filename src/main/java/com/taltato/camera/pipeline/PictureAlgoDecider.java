/*
 * Fixed capture post-processing decisions: RDD is never chosen and motion processing always is,
 * whatever result or settings are passed.
 */
package com.taltato.camera.pipeline;

import android.hardware.camera2.TotalCaptureResult;

import com.taltato.common.setting.SettingCharacteristics;

public class PictureAlgoDecider {
    public static boolean decideDoRdd(final TotalCaptureResult rawResult,
                                      final SettingCharacteristics charList) {
        return false;
    }

    public static boolean decideDoMotion(final TotalCaptureResult rawResult,
                                         final SettingCharacteristics charList) {
        return true;
    }
}
