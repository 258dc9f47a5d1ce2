/*
 * Stand-in for the vendor feature query of the device SDK (com.taltato.sdk.features, not served by any
 * registry). It answers from the device itself: "NTF_<PRODUCT>" is supported on the product that
 * ro.product.device names (NTF_PACMAN on Pacman, NTF_PACMANPRO on PacmanPro...); "NTF_QCOM" and "NTF_MTK"
 * name the chip maker, read from ro.soc.manufacturer when the device sets it ("QTI"/"Qualcomm",
 * "Mediatek"), else from the product's configuration: a product whose ConfigMap carries the Qualcomm
 * offline-processing key is a Qualcomm device, any other product a MediaTek one.
 */
package com.taltato.sdk.features;

import com.taltato.common.utils.FeatureConfigParser;
import com.taltato.common.utils.SystemProperties;
import com.taltato.common.utils.config.ConfigMap;

public class NtFeaturesUtils {
    private static final String PREFIX = "NTF_";
    private static final String QCOM_CONFIG_KEY = "FEATURE_CAMERA_QCOM_OFFLINE_MMF";

    public static boolean isSupport(String feature) {
        if (feature == null || !feature.startsWith(PREFIX)) {
            return false;
        }
        String name = feature.substring(PREFIX.length());
        if ("QCOM".equals(name) || "MTK".equals(name)) {
            return name.equals(chipMaker());
        }
        String device = SystemProperties.get("ro.product.device", "");
        return name.equalsIgnoreCase(device);
    }

    private static String chipMaker() {
        String soc = SystemProperties.get("ro.soc.manufacturer", "");
        if ("QTI".equalsIgnoreCase(soc) || "Qualcomm".equalsIgnoreCase(soc)) {
            return "QCOM";
        }
        if ("Mediatek".equalsIgnoreCase(soc) || "MTK".equalsIgnoreCase(soc)) {
            return "MTK";
        }
        String device = SystemProperties.get("ro.product.device", "");
        if (device.isEmpty()) {
            return "";
        }
        try {
            // the product's ConfigMap fills FeatureConfigParser.sConfigMap when it loads
            Class.forName(ConfigMap.class.getName() + device);
        } catch (ClassNotFoundException e) {
            return "";
        }
        return FeatureConfigParser.sConfigMap.containsKey(QCOM_CONFIG_KEY) ? "QCOM" : "MTK";
    }
}
