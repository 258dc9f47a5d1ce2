/*
 * Exposure-compensation table built once at class initialization, keyed by submode and then by
 * lens. getEVOptions takes no arguments and always returns the manual back-lens list of nine
 * labels, -4EV through +4EV.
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
public class PacmanProEVConfigStrategy implements EvConfigStrategy {
    private static final Map<String, Map<String, List<String>>> EV_CONFIG_MAP = new HashMap<>();

    static {
        initConfig();
    }

    private static void initConfig() {

        // 专业模式
        Map<String, List<String>> manualConfig = new HashMap<>();
        // The front lens maps to an empty list, so a lookup for it offers no exposure steps.
        manualConfig.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        // -4EV/+4EV
        manualConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                "-4EV", "-3EV", "-2EV", "-1EV",
                "0EV", "+1EV", "+2EV", "+3EV", "+4EV"
        ));


        // 添加配置到主映射表（使用常量）
        EV_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_MANUAL, manualConfig);
    }

    @Override
    public List<String> getEVOptions() {
        // Falls back to an empty list when the submode or lens entry is absent, so callers never
        // receive null.
        Map<String, List<String>> flashConfigMap = EV_CONFIG_MAP.get(CameraConfig.CAMERA_SUBMODE_MANUAL);
        if (flashConfigMap != null) {
            List<String> flashOptions = flashConfigMap.get(CameraConfig.CAMERA_LENS_BACK);
            return flashOptions != null ? flashOptions : Collections.emptyList();
        }
        return Collections.emptyList();
    }

}
