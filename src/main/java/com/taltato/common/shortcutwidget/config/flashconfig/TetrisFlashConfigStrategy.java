/*
 * Gives the flash options for a camera submode and lens from a fixed table filled once at class
 * load. CONFIG_MAP is built by initConfig, keyed by submode and then lens, and getFlashOptions
 * only looks values up in it. Absent keys yield an empty list. BACK_FLASH_GLYPH appears nowhere in
 * this table.
 */
package com.taltato.common.shortcutwidget.config.flashconfig;

import com.taltato.common.shortcutwidget.config.CameraConfig;
import com.taltato.common.shortcutwidget.config.FlashConfigStrategy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TetrisFlashConfigStrategy implements FlashConfigStrategy {
    /**
     * Holds submode to lens to option list, with each list in the order written. It is written
     * only during class initialization, before any caller can reach getFlashOptions, and only read
     * afterwards.
     */
    private static final Map<String, Map<String, List<String>>> CONFIG_MAP = new HashMap<>();

    static {
        initConfig();
    }

    /**
     * Every submode gets entries for both lenses, with empty lists where a lens has no flash
     * choices. Lists are fixed-size (Arrays.asList) or immutable (Collections.emptyList), so
     * callers cannot grow or shrink them.
     */
    private static void initConfig() {
        //拍照模式
        Map<String, List<String>> photoConfig = new HashMap<>();
        photoConfig.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(
                CameraConfig.FRONT_FLASH_OFF,
                CameraConfig.FRONT_FLASH_AUTO,
                CameraConfig.FRONT_FLASH_ON
        ));
        // Photo is the only submode giving the back lens three options, including BACK_FLASH_ON.
        photoConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BACK_FLASH_OFF,
                CameraConfig.BACK_FLASH_ON,
                CameraConfig.BACK_FLASH_TORCH
        ));

        //录像模式
        Map<String, List<String>> videoConfig = new HashMap<>();
        videoConfig.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        // Video, manual, timelapse, slow motion and macro give the back lens just off and torch.
        videoConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BACK_FLASH_OFF,
                CameraConfig.BACK_FLASH_TORCH
        ));

        //手动模式
        Map<String, List<String>> manualConfig = new HashMap<>();
        manualConfig.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        manualConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BACK_FLASH_OFF,
                CameraConfig.BACK_FLASH_TORCH
        ));

        //全景模式
        Map<String, List<String>> panoConfig = new HashMap<>();
        panoConfig.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        panoConfig.put(CameraConfig.CAMERA_LENS_BACK, Collections.emptyList());

        //延时模式
        Map<String, List<String>> timelapseConfig = new HashMap<>();
        timelapseConfig.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        timelapseConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BACK_FLASH_OFF,
                CameraConfig.BACK_FLASH_TORCH
        ));

        //人像模式
        Map<String, List<String>> portraitConfig = new HashMap<>();
        portraitConfig.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(
                CameraConfig.FRONT_FLASH_OFF,
                CameraConfig.FRONT_FLASH_AUTO,
                CameraConfig.FRONT_FLASH_ON
        ));
        // Portrait offers the front lens three options but the back lens none, so only panorama
        // and portrait have an empty back-lens list.
        portraitConfig.put(CameraConfig.CAMERA_LENS_BACK, Collections.emptyList());

        //慢动作模式
        Map<String, List<String>> slowMotionConfig = new HashMap<>();
        slowMotionConfig.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        slowMotionConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BACK_FLASH_OFF,
                CameraConfig.BACK_FLASH_TORCH
        ));

        //微距模式
        Map<String, List<String>> macroConfig = new HashMap<>();
        macroConfig.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        macroConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BACK_FLASH_OFF,
                CameraConfig.BACK_FLASH_TORCH
        ));

        // A submode not registered here is unknown to getFlashOptions and gets an empty list for
        // every lens.
        CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_PHOTO, photoConfig);
        CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_VIDEO, videoConfig);
        CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_MANUAL, manualConfig);
        CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_PANO, panoConfig);
        CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_TIMELAPSE, timelapseConfig);
        CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_PORTRAIT, portraitConfig);
        CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_SLOW_MOTION, slowMotionConfig);
        CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_MACRO, macroConfig);
    }

    @Override
    public List<String> getFlashOptions(String submode, String lens) {
        // For example, (CAMERA_SUBMODE_PORTRAIT, CAMERA_LENS_FRONT) finds portraitConfig and
        // returns off, auto and on, while (CAMERA_SUBMODE_PORTRAIT, CAMERA_LENS_BACK) returns an
        // empty list.
        Map<String, List<String>> submodeConfig = CONFIG_MAP.get(submode);
        // A null or unrecognized submode gives null from get, because no null key is stored, and
        // falls through to the empty list.
        if (submodeConfig != null) {
            // An unrecognized or null lens gets the empty default, so the result is never null.
            return submodeConfig.getOrDefault(lens, Collections.emptyList());
        }
        return Collections.emptyList();
    }
}
