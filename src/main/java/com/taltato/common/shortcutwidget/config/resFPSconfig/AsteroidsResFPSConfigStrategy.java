/*
 * Supplies the resolution and frame-rate option strings the shortcut widget can offer for each
 * capture submode and lens on one product. A static block fills a two-level map (submode key, then
 * lens key, then option list) once when the class is initialised, and every instance reads that
 * same map. getResFPSOptions first redirects the plain video submode to an HDR or action key when
 * the matching flag is set. It then does both lookups and returns an empty list when either key is
 * absent.
 */
package com.taltato.common.shortcutwidget.config.resFPSconfig;

import com.taltato.common.shortcutwidget.config.CameraConfig;
import com.taltato.common.shortcutwidget.config.ResFPSConfigStrategy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsteroidsResFPSConfigStrategy implements ResFPSConfigStrategy {

    /**
     * Outer key is a submode string and inner key a lens string; initConfig writes it during class
     * initialisation, and after that it is only read.
     */
    private static final Map<String, Map<String, List<String>>> FPS_CONFIG_MAP = new HashMap<>();

    /**
     * Extra outer keys for the HDR and action variants of video, reached only through the flag
     * redirection in getResFPSOptions; if one equalled a CameraConfig submode key, the later put
     * in initConfig would replace that entry.
     */
    public static String CAMERA_SUBMODE_VIDEO_HDR = "501";
    public static String CAMERA_SUBMODE_VIDEO_ACTIONG = "502";

    static {
        // Java initialises statics in textual order, so this must stay below the map and key
        // declarations, or initConfig would see them still null.
        initConfig();
    }

    private static void initConfig() {
        // 视频
        Map<String, List<String>> videoConfig = new HashMap<>();
        videoConfig.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(new String[]{
                CameraConfig.VIDEO_1080P_30,
                CameraConfig.VIDEO_1080P_60
        }));
        videoConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(new String[]{
                CameraConfig.VIDEO_1080P_30,
                CameraConfig.VIDEO_1080P_60,
                CameraConfig.VIDEO_4K_30,
                CameraConfig.VIDEO_4K_60
        }));

        // HDR
        Map<String, List<String>> hdrConfig = new HashMap<>();
        hdrConfig.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(new String[]{
                CameraConfig.VIDEO_1080P_30
        }));
        hdrConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(new String[]{
                CameraConfig.VIDEO_1080P_30,
                CameraConfig.VIDEO_4K_30
        }));

        // Action Video
        Map<String, List<String>> actionGConfig = new HashMap<>();
        actionGConfig.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(new String[]{
                CameraConfig.VIDEO_1080P_30
        }));
        actionGConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(new String[]{
                CameraConfig.VIDEO_1080P_30,
                CameraConfig.VIDEO_1080P_60
        }));

        // Slow Motion
        Map<String, List<String>> slowMotionConfig = new HashMap<>();
        // An explicit empty list; callers get the same empty result as for an unknown lens.
        slowMotionConfig.put(CameraConfig.CAMERA_LENS_FRONT, Collections.<String>emptyList());
        slowMotionConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(new String[]{
                CameraConfig.SLOW_MOTION_1080P_120,
                CameraConfig.SLOW_MOTION_1080P_240,
                CameraConfig.SLOW_MOTION_1080P_480,
                CameraConfig.SLOW_MOTION_4K_120
        }));

        // Time lapse
        Map<String, List<String>> timelapseConfig = new HashMap<>();
        timelapseConfig.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(new String[]{
                CameraConfig.TIMELAPSE_1080
        }));
        timelapseConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(new String[]{
                CameraConfig.TIMELAPSE_1080,
                CameraConfig.TIMELAPSE_4K
        }));

        FPS_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_VIDEO, videoConfig);
        FPS_CONFIG_MAP.put(CAMERA_SUBMODE_VIDEO_HDR, hdrConfig);
        FPS_CONFIG_MAP.put(CAMERA_SUBMODE_VIDEO_ACTIONG, actionGConfig);
        FPS_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_SLOW_MOTION, slowMotionConfig);
        FPS_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_TIMELAPSE, timelapseConfig);
    }

    @Override
    public List<String> getResFPSOptions(String submode, String lens, Boolean isHdr, Boolean isActionG) {
        // The flags only matter for plain video. HDR is tested first, so with both flags true the
        // back lens gets VIDEO_1080P_30 and VIDEO_4K_30. A null submode throws
        // NullPointerException here; isHdr is unboxed only for video, and isActionG only when
        // isHdr is false.
        if (submode.equals(CameraConfig.CAMERA_SUBMODE_VIDEO)) {
            if (isHdr) {
                submode = CAMERA_SUBMODE_VIDEO_HDR;
            } else if (isActionG) {
                submode = CAMERA_SUBMODE_VIDEO_ACTIONG;
            }
        }
        Map<String, List<String>> lenMap = FPS_CONFIG_MAP.get(submode);
        if (lenMap != null) {
            // Returns the table's own list, not a copy: add on it fails, but set would change what
            // later calls see.
            return lenMap.getOrDefault(lens, Collections.emptyList());
        }
        return Collections.emptyList();
    }
}
