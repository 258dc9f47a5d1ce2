/*
 * Stand-in for MediaTek's camcorder profile extension (com.mediatek.camcorder, part of the vendor
 * framework, not served by any registry). Its vendor qualities map onto the platform's: QUALITY_HIGH is
 * the highest profile, QUALITY_FINE the 1080p one; getProfile answers the platform's CamcorderProfile.
 */
package com.mediatek.camcorder;

import android.media.CamcorderProfile;

public class CamcorderProfileEx {
    public static final int QUALITY_HIGH = CamcorderProfile.QUALITY_HIGH;
    public static final int QUALITY_FINE = CamcorderProfile.QUALITY_1080P;

    public CamcorderProfileEx() {
    }

    public CamcorderProfile getProfile(int cameraId, int quality) {
        return CamcorderProfile.hasProfile(cameraId, quality) ? CamcorderProfile.get(cameraId, quality) : null;
    }
}
