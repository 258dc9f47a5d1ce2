/*
 * Exposure-compensation table built once in the static initializer, keyed by submode and then by
 * lens. getEVOptions always returns the manual back-lens entry: seven labels from -3EV to +3EV.
 * The factory also hands out this strategy for any unrecognized product name.
 */
package com.taltato.common.shortcutwidget.config.evconfig;

import com.taltato.common.shortcutwidget.config.CameraConfig;
import com.taltato.common.shortcutwidget.config.EvConfigStrategy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 曝光补偿配置策略
 */
public class PongEVConfigStrategy implements EvConfigStrategy {
    private static final Map<String, Map<String, List<String>>> EV_CONFIG_MAP = new HashMap<>();

    static {
        initConfig();
    }

    private static void initConfig() {

        // 专业模式
        Map<String, List<String>> manualConfig = new HashMap<>();
        manualConfig.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        // -3EV/+3EV
        manualConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                "-3EV", "-2EV", "-1EV",
                "0EV", "+1EV", "+2EV", "+3EV"
        ));

        // 添加配置到主映射表（使用常量）
        EV_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_MANUAL, manualConfig);
    }

    @Override
    public List<String> getEVOptions() {
        // Returns the stored list itself, which Arrays.asList makes fixed in size. A missing
        // submode or lens entry yields an empty list instead of null.
        Map<String, List<String>> flashConfigMap = EV_CONFIG_MAP.get(CameraConfig.CAMERA_SUBMODE_MANUAL);
        if (flashConfigMap != null) {
            List<String> flashOptions = flashConfigMap.get(CameraConfig.CAMERA_LENS_BACK);
            return flashOptions != null ? flashOptions : Collections.emptyList();
        }
        return Collections.emptyList();
    }


}
