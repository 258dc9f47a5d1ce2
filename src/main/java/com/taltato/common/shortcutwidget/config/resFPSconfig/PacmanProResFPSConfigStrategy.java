/*
 * Holds this product's table of resolution and frame-rate options per submode and lens, filled
 * once by a static block and read through getResFPSOptions. The plain video submode is swapped for
 * an HDR or action key when the caller's flag is set, and the result is then taken from the nested
 * map. An empty list comes back when the submode or lens is not in the table. Here the front lens
 * offers the same three video options as the back lens, including VIDEO_4K_30.
 */
package com.taltato.common.shortcutwidget.config.resFPSconfig;

import com.taltato.common.shortcutwidget.config.CameraConfig;
import com.taltato.common.shortcutwidget.config.ResFPSConfigStrategy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PacmanProResFPSConfigStrategy implements ResFPSConfigStrategy{
    /**
     * Shared by all instances; keyed by submode, then by lens, and only read after initConfig
     * completes.
     */
    private static final Map<String, Map<String, List<String>>> FPS_CONFIG_MAP = new HashMap<>();

    /**
     * Outer keys used only after getResFPSOptions redirects the video submode; these must differ
     * from the CameraConfig submode keys, or a put in initConfig would overwrite one table with
     * another.
     */
    public static String CAMERA_SUBMODE_VIDEO_HDR = "501";
    public static String CAMERA_SUBMODE_VIDEO_ACTIONG = "502";

    static {
        // Depends on the map and the two keys above being initialised first, which Java's textual
        // static order provides.
        initConfig();
    }

    private static void initConfig() {
        // 视频
        Map<String, List<String>> videoConfig = new HashMap<>();
        videoConfig.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(new String[]{
                CameraConfig.VIDEO_1080P_30,
                CameraConfig.VIDEO_1080P_60,
                CameraConfig.VIDEO_4K_30
        }));
        videoConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(new String[]{
                CameraConfig.VIDEO_1080P_30,
                CameraConfig.VIDEO_1080P_60,
                CameraConfig.VIDEO_4K_30
        }));

        // HDR
        Map<String, List<String>> hdrConfig = new HashMap<>();
        hdrConfig.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(new String[]{
                CameraConfig.VIDEO_1080P_30
        }));
        // With HDR on, both lenses offer only VIDEO_1080P_30.
        hdrConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(new String[]{
                CameraConfig.VIDEO_1080P_30
        }));

        // Action Video
        Map<String, List<String>> actionGConfig = new HashMap<>();
        actionGConfig.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(new String[]{
                CameraConfig.VIDEO_1080P_30
        }));
        actionGConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(new String[]{
                CameraConfig.VIDEO_1080P_30
        }));

        // Slow Motion
        Map<String, List<String>> slowMotionConfig = new HashMap<>();
        // The front lens is registered with no slow-motion options, so it resolves to an empty
        // list, just as an unregistered lens would.
        slowMotionConfig.put(CameraConfig.CAMERA_LENS_FRONT, Collections.<String>emptyList());
        slowMotionConfig.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(new String[]{
                CameraConfig.SLOW_MOTION_1080P_120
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
        // Only plain video is redirected, and HDR outranks action: video, back lens, isHdr false,
        // isActionG true gives just VIDEO_1080P_30. A null submode throws NullPointerException,
        // and a null flag does so once it is unboxed.
        if (submode.equals(CameraConfig.CAMERA_SUBMODE_VIDEO)) {
            if (isHdr) {
                submode = CAMERA_SUBMODE_VIDEO_HDR;
            } else if (isActionG) {
                submode = CAMERA_SUBMODE_VIDEO_ACTIONG;
            }
        }
        Map<String, List<String>> lenMap = FPS_CONFIG_MAP.get(submode);
        if (lenMap != null) {
            // The caller receives the shared table list itself; setting an element would alter
            // later results.
            return lenMap.getOrDefault(lens, Collections.emptyList());
        }
        return Collections.emptyList();
    }
}
