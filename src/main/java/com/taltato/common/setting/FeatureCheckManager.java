/*
 * Checks after camera setup whether YUV reprocessing can be used, and switches the process-wide
 * ProductConfig flag off when it cannot. Each result is logged under the name of the check that
 * produced it.
 */
package com.taltato.common.setting;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.util.Size;

import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

public class FeatureCheckManager {
    private static final String TAG = "FeatureDependManager";

    /* 1. feature check info */
    private static void printFeatureSuccess() {
        // The frame at index 3 is logged as the check's name, which relies on this helper being
        // called directly from that check method.
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        LogUtil.d(TAG, traceElements[3].getMethodName() + " is Success");
    }

    private static void printFeatureFail(String reason) {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        LogUtil.w(TAG, traceElements[3].getMethodName() + " is fail, reason:" + reason);
    }

    /* 2. Beginning of functionality check */
    public static void FeatureDependCheck(SettingContextOutInterface settingContextOutInterface, CameraDevice cameraDevice,
                                          CameraCaptureSession session) {
    }

    public static void FeatureDependCheck(SettingContextOutInterface settingContextOutInterface, CameraDevice cameraDevice) {
        /* 2.1 reprocess feature dependent*/
        reprocessDependCheck(settingContextOutInterface);
    }

    /**
     * Needs a YUV_420_888 input size equal to the picture size. For example, a maximum input of
     * 4000x3000 passes only with a picture size of 4000x3000.
     */
    private static void reprocessDependCheck(SettingContextOutInterface settingContextOutInterface) {
        if (!ProductConfig.isSupportReprocess) return;
        //check if support reprocess YUV_REPROCESSING
        Size reprocesSize = settingContextOutInterface.findMaxInputSize(ImageFormat.YUV_420_888);
        if (reprocesSize == null) {
            printFeatureFail("There is no input size");
            // The flag is static, so once cleared later calls return at the first line for the
            // rest of the process.
            ProductConfig.isSupportReprocess = false;
            return;
        }
        //the picture size must match the max input size
        if (!settingContextOutInterface.getPictureSize().equals(reprocesSize)) {
            printFeatureFail("no input size :" + settingContextOutInterface.getPictureSize().toString());
            ProductConfig.isSupportReprocess = false;
            return;
        }
        printFeatureSuccess();
    }
}
