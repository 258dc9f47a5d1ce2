/*
 * Host stand-in: the device's build properties. Robolectric's device answers "robolectric" for
 * ro.product.device, which names no product of common/utils/config; before each application starts, this
 * plugin sets the product (JVM property camera.product, default Tetris) and any other Android system property
 * given as a JVM property camera.prop.<key>=<value> (for example camera.prop.com.taltato.camera.legacy.mode=true),
 * and the device's media profiles (HostCameraManager.addDeviceProfiles). A JVM property camera.feature.<KEY>=<value> adds a
 * feature switch to the product's configuration map (a product variant, e.g.
 * camera.feature.FEATURE_MEDIA_CAMERA_BEAUTYVIDEO_SUPPORTED=true, which no ConfigMap of the tree turns on).
 */
package com.taltato.host;

import java.util.Map;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowSystemProperties;

public class DevicePropertiesPlugin implements TestEnvironmentLifecyclePlugin {
    public static final String PRODUCT = "camera.product";
    public static final String PROP_PREFIX = "camera.prop.";
    public static final String FEATURE_PREFIX = "camera.feature.";

    @Override
    public void onSetupApplicationState() {
        ShadowSystemProperties.override("ro.product.device", System.getProperty(PRODUCT, "Tetris"));
        for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
            String key = String.valueOf(e.getKey());
            if (key.startsWith(PROP_PREFIX)) {
                ShadowSystemProperties.override(key.substring(PROP_PREFIX.length()), String.valueOf(e.getValue()));
            } else if (key.startsWith(FEATURE_PREFIX)) {
                com.taltato.common.utils.FeatureConfigParser.sConfigMap.put(key.substring(FEATURE_PREFIX.length()),
                        String.valueOf(e.getValue()));
            }
        }
        HostCameraManager.addDeviceProfiles();
    }
}
