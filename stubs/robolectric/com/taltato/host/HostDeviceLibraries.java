/*
 * Host stand-in: the device's library folders (/system_ext/lib64, /system/lib64) as ProductConfig probes them
 * for the offline-processing library (lib<ProductConfig.OFFLINE_LIB_NAME>.so). The host has no such folders; the
 * device's library counts as present when the host carries its stand-in, the shadow of its JNI wrapper
 * (com.taltato.algolib.offlineproc.ShadowOfflineProcServer), as the products of common/utils/config ship it.
 * The JVM property camera.lib.<library name>=absent (launcher: -Dcamera.lib.offlineproc_jni=absent) takes it away.
 * The same holds for the watermark library (libarcsoft_watermark.so, stand-in ShadowWaterMarkUtil).
 */
package com.taltato.host;

import com.taltato.common.utils.ProductConfig;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProductConfig.class)
public class HostDeviceLibraries {
    private static final String OFFLINE_STAND_IN = "com.taltato.algolib.offlineproc.ShadowOfflineProcServer";

    @Implementation
    protected static boolean isPlatformSupportOfflineLib() {
        return present(ProductConfig.OFFLINE_LIB_NAME, OFFLINE_STAND_IN);
    }

    /** The watermark library (/vendor/lib64/libarcsoft_watermark.so), whose stand-in shadows WaterMarkUtil. */
    @Implementation
    protected static boolean isSupportArcWaterMarklib() {
        return present("arcsoft_watermark", "com.taltato.algolib.watermark.ShadowWaterMarkUtil");
    }

    private static boolean present(String library, String standIn) {
        if ("absent".equals(System.getProperty("camera.lib." + library))) return false;
        try {
            Class.forName(standIn, false, HostDeviceLibraries.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
