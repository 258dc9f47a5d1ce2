/*
 * Builds, once at class initialization, a two-level table from camera submode to lens to
 * exposure-compensation labels. getEVOptions reads only the manual submode's back-lens entry: nine
 * labels from -4EV to +4EV in 1EV steps.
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
public class PacmanEVConfigStrategy implements EvConfigStrategy {
    /**
     * Filled only inside the static initializer, so it is complete before any instance exists.
     */
    private static final Map<String, Map<String, List<String>>> EV_CONFIG_MAP = new HashMap<>();

    static {
        initConfig();
    }

    private static void initConfig() {

        // 专业模式
        Map<String, List<String>> manualConfig = new HashMap<>();
        manualConfig.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        manualConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                "-4EV", "-3EV", "-2EV", "-1EV",
                "0EV", "+1EV", "+2EV", "+3EV", "+4EV"
        ));


        // 添加配置到主映射表（使用常量）
        EV_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_MANUAL, manualConfig);
    }

    @Override
    public List<String> getEVOptions() {
        // The keys are fixed, so every call returns the same stored, fixed-size list. Absent
        // entries give an empty list rather than null.
        Map<String, List<String>> flashConfigMap = EV_CONFIG_MAP.get(CameraConfig.CAMERA_SUBMODE_MANUAL);
        if (flashConfigMap != null) {
            List<String> flashOptions = flashConfigMap.get(CameraConfig.CAMERA_LENS_BACK);
            return flashOptions != null ? flashOptions : Collections.emptyList();
        }
        return Collections.emptyList();
    }


}
