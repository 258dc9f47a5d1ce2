/*
 * Holds lists of flash option constants for each submode and lens, built once in the static
 * initializer and then only read. getFlashOptions does a two-level lookup, submode first and lens
 * second, and returns the stored list or an empty one. Eight submodes are registered, and the
 * table matches the Pacman flash strategy entry for entry.
 */
package com.taltato.common.shortcutwidget.config.flashconfig;

import com.taltato.common.shortcutwidget.config.CameraConfig;
import com.taltato.common.shortcutwidget.config.FlashConfigStrategy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 闪光灯配置策略
 */
public class AsteroidsFlashConfigStrategy implements FlashConfigStrategy {
    /**
     * The outer key is a submode constant and the inner key a lens constant. HashMap permits a
     * null key, so a null argument simply finds nothing.
     */
    private static final Map<String, Map<String, List<String>>> CONFIG_MAP = new HashMap<>();

    static {
        initConfig();
    }

    private static void initConfig() {

        // 拍照模式
        Map<String, List<String>> photoConfig = new HashMap<>();
        // In photo mode the front lens offers three options: off, auto and on.
        photoConfig.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(
                CameraConfig.FRONT_FLASH_OFF, CameraConfig.FRONT_FLASH_AUTO, CameraConfig.FRONT_FLASH_ON
        ));
        // In photo mode the back lens offers four options, the most of any submode along with
        // macro. Callers receive the options in this list order.
        photoConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BACK_FLASH_OFF, CameraConfig.BACK_FLASH_GLYPH, CameraConfig.BACK_FLASH_ON, CameraConfig.BACK_FLASH_TORCH
        ));

        // 视频模式
        Map<String, List<String>> videoConfig = new HashMap<>();
        // An empty list marks a lens with no flash choices. The lookup gives the same empty result
        // when the key is missing.
        videoConfig.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        videoConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BACK_FLASH_OFF, CameraConfig.BACK_FLASH_GLYPH, CameraConfig.BACK_FLASH_TORCH
        ));

        // 人工模式
        Map<String, List<String>> manualConfig = new HashMap<>();
        manualConfig.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        manualConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BACK_FLASH_OFF, CameraConfig.BACK_FLASH_GLYPH, CameraConfig.BACK_FLASH_TORCH
        ));

        // 全景模式
        Map<String, List<String>> panoConfig = new HashMap<>();
        panoConfig.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        // Panorama has no flash options on either lens.
        panoConfig.put(CameraConfig.CAMERA_LENS_BACK, Collections.emptyList());

        // 延时摄影模式
        Map<String, List<String>> timelapseConfig = new HashMap<>();
        timelapseConfig.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        timelapseConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BACK_FLASH_OFF, CameraConfig.BACK_FLASH_GLYPH, CameraConfig.BACK_FLASH_TORCH
        ));

        // 人像模式
        Map<String, List<String>> portraitConfig = new HashMap<>();
        portraitConfig.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(
                CameraConfig.FRONT_FLASH_OFF, CameraConfig.FRONT_FLASH_AUTO, CameraConfig.FRONT_FLASH_ON
        ));
        // Portrait's back lens offers only off and glyph, with no on or torch.
        portraitConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BACK_FLASH_OFF, CameraConfig.BACK_FLASH_GLYPH
        ));

        // 慢动作模式
        Map<String, List<String>> slowMotionConfig = new HashMap<>();
        slowMotionConfig.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        slowMotionConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BACK_FLASH_OFF, CameraConfig.BACK_FLASH_GLYPH, CameraConfig.BACK_FLASH_TORCH
        ));

        // 微距模式
        Map<String, List<String>> macroConfig = new HashMap<>();
        macroConfig.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        // Macro matches photo's back-lens list but has no front-lens options.
        macroConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BACK_FLASH_OFF, CameraConfig.BACK_FLASH_GLYPH, CameraConfig.BACK_FLASH_ON, CameraConfig.BACK_FLASH_TORCH
        ));

        // 添加配置到主映射表（使用常量）
        CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_PHOTO, photoConfig);
        CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_VIDEO, videoConfig);
        CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_MANUAL, manualConfig);
        CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_PANO, panoConfig);
        CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_TIMELAPSE, timelapseConfig);
        CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_PORTRAIT, portraitConfig);
        CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_SLOW_MOTION, slowMotionConfig);
        // Any submode not registered here makes getFlashOptions return an empty list for both
        // lenses.
        CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_MACRO, macroConfig);
    }

    @Override
    public List<String> getFlashOptions(String submode, String facing) {
        // Example: (photo, back) gives off, glyph, on, torch, and (video, front) gives an empty
        // list. An unknown submode or lens also gives an empty list, never null. The stored list
        // is returned as is, so repeated calls share one instance.
        Map<String, List<String>> flashConfigMap = CONFIG_MAP.get(submode);
        if (flashConfigMap != null) {
            List<String> flashOptions = flashConfigMap.get(facing);
            return flashOptions != null ? flashOptions : Collections.emptyList();
        }
        return Collections.emptyList();
    }


}
