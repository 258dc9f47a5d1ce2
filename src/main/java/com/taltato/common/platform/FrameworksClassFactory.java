/*
 * Picks a CamcorderProfile for a camera and quality level. On QCOM builds it asks the platform
 * CamcorderProfile API directly; otherwise it hands the work to ProductConfig, which is the only
 * path that receives the capture sizes.
 */
package com.taltato.common.platform;

import android.media.CamcorderProfile;
import android.util.Size;

import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

public class FrameworksClassFactory {

    private static final String TAG = "FrameworksClassFactory";
    private static final boolean LOG = true;

    public static CamcorderProfile getCamcorderProfile(int cameraId, int quality, Size[] captureSizes) {
        CamcorderProfile camcorderProfile;
        if (ProductConfig.isQCOM) {
            try {
                // The camera id from Utils.getSatCameraId is queried with the id-less
                // CamcorderProfile.get, which the platform resolves to the first back-facing
                // camera.
                if (cameraId == Utils.getSatCameraId()) {
                    camcorderProfile = CamcorderProfile.get(quality);
                } else {
                    camcorderProfile = CamcorderProfile.get(cameraId, quality);
                }
            } catch (Exception e) {
                if (LOG) {
                    LogUtil.d(TAG, "cameraId:" + cameraId + ", quality:" + quality + ", e = " + e);
                }
                return null;
            }
        } else {
            camcorderProfile = ProductConfig.getProfileFromCamcorderProfileEx(cameraId, quality, captureSizes);
        }
        return camcorderProfile;
    }
}
