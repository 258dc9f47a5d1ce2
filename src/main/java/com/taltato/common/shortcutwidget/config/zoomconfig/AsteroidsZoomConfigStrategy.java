/*
 * Answers which zoom options may be offered for a given camera submode and lens, using a two-level
 * table built once when the class loads. The outer map is keyed by submode and the inner map by
 * lens, and each value is the ordered list of option strings for that pair. Video with HDR or
 * action-G switched on has its own pseudo-submode entry, and getZoomOptions rewrites the video
 * submode to that key before the lookup. An unknown submode or lens yields an empty list, never
 * null.
 */
package com.taltato.common.shortcutwidget.config.zoomconfig;

import com.taltato.common.shortcutwidget.config.CameraConfig;
import com.taltato.common.shortcutwidget.config.ZoomConfigStrategy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsteroidsZoomConfigStrategy implements ZoomConfigStrategy {

    /**
     * Submode key, then lens key, then option list. Only initConfig writes it, during class
     * initialization, and after that it is only read.
     */
    private static final Map<String, Map<String, List<String>>> ZOOM_CONFIG_MAP = new HashMap<>();
    /**
     * Pseudo-submode keys for the HDR and action-G video variants. They appear only as keys in
     * ZOOM_CONFIG_MAP and are reached only through the rewrite in getZoomOptions.
     */
    public static String CAMERA_SUBMODE_VIDEO_HDR = "501";
    public static String CAMERA_SUBMODE_VIDEO_ACTIONG = "502";

    static {
        // Static initializers run in textual order. The map and both variant keys are declared
        // above so that initConfig sees them already set, not a null map or null keys.
        initConfig();
    }

    private static void initConfig() {
        // Init photo
        Map<String, List<String>> photoMap = new HashMap<>();
        photoMap.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(CameraConfig.FRONT_REAL_DEFAULT_FOCAL, CameraConfig.FRONT_PHOTO_DEFAULT_FOCAL));
        photoMap.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(CameraConfig.WIDE_LEN_FOCAL_LENGTH_35MM_FILM, CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1, "35mm", CameraConfig.FOCAL_LENGTH_50MM, CameraConfig.FOCAL_LENGTH_85MM));

        // Init video
        Map<String, List<String>> videoMap = new HashMap<>();
        videoMap.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(CameraConfig.FRONT_REAL_DEFAULT_FOCAL));
        videoMap.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(CameraConfig.WIDE_LEN_FOCAL_LENGTH_35MM_FILM, CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1, "35mm", CameraConfig.FOCAL_LENGTH_50MM, CameraConfig.FOCAL_LENGTH_85MM));

        // Init video-hdr
        Map<String, List<String>> hdrMap = new HashMap<>();
        hdrMap.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(CameraConfig.FRONT_REAL_DEFAULT_FOCAL));
        hdrMap.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1, "35mm", CameraConfig.FOCAL_LENGTH_50MM));

        // Init video-actiong
        Map<String, List<String>> actionGMap = new HashMap<>();
        actionGMap.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(CameraConfig.FRONT_REAL_DEFAULT_FOCAL));
        actionGMap.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1, "35mm", CameraConfig.FOCAL_LENGTH_50MM));

        // Init manual
        Map<String, List<String>> manualMap = new HashMap<>();
        // An explicit empty list gives the same result as a missing lens key. The front lens in
        // manual mode gets no zoom options.
        manualMap.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        manualMap.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1, "35mm", CameraConfig.FOCAL_LENGTH_50MM, CameraConfig.FOCAL_LENGTH_85MM));

        // Init pano
        Map<String, List<String>> panoMap = new HashMap<>();
        panoMap.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        panoMap.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1));

        // Init timelapse
        Map<String, List<String>> timelapseMap = new HashMap<>();
        timelapseMap.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(CameraConfig.FRONT_REAL_DEFAULT_FOCAL));
        timelapseMap.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1, "35mm", CameraConfig.FOCAL_LENGTH_50MM, CameraConfig.FOCAL_LENGTH_85MM));

        // Init portrait
        Map<String, List<String>> portraitMap = new HashMap<>();
        portraitMap.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(CameraConfig.FRONT_PHOTO_DEFAULT_FOCAL));
        portraitMap.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1, "35mm", CameraConfig.FOCAL_LENGTH_50MM));

        // Init slowmotion
        Map<String, List<String>> slowMotionMap = new HashMap<>();
        slowMotionMap.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        slowMotionMap.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1, "35mm", CameraConfig.FOCAL_LENGTH_50MM));

        // Init macro
        Map<String, List<String>> macroMap = new HashMap<>();
        macroMap.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        macroMap.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(CameraConfig.MACRO_FOCAL_LENGTH_35MM_FILM));

        ZOOM_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_PHOTO, photoMap);
        ZOOM_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_VIDEO, videoMap);
        ZOOM_CONFIG_MAP.put(CAMERA_SUBMODE_VIDEO_HDR, hdrMap);
        ZOOM_CONFIG_MAP.put(CAMERA_SUBMODE_VIDEO_ACTIONG, actionGMap);
        ZOOM_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_MANUAL, manualMap);
        ZOOM_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_PANO, panoMap);
        ZOOM_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_TIMELAPSE, timelapseMap);
        ZOOM_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_PORTRAIT, portraitMap);
        ZOOM_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_SLOW_MOTION, slowMotionMap);
        ZOOM_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_MACRO, macroMap);
    }

    @Override
    public List<String> getZoomOptions(String submode, String lens, Boolean videoHDR, Boolean videoActionG) {
        // submode must be non-null. The flags are unboxed only for video, and videoActionG only
        // when videoHDR is false. HDR wins when both are true, and for other submodes neither flag
        // is read.
        if (submode.equals(CameraConfig.CAMERA_SUBMODE_VIDEO)) {
            if (videoHDR) {
                submode = CAMERA_SUBMODE_VIDEO_HDR;
            } else if (videoActionG) {
                submode = CAMERA_SUBMODE_VIDEO_ACTIONG;
            }
        }
        // Example: (video, back, true, true) becomes key 501 and returns the three-entry HDR back
        // list. (photo, back, true, false) keeps the photo key and returns the five-entry photo
        // list.
        Map<String, List<String>> subModeList = ZOOM_CONFIG_MAP.get(submode);
        if (subModeList != null) {
            // This returns the list instance held in the table, not a copy, so callers should only
            // read it. set would change it for every later call, and add or remove throw.
            return subModeList.getOrDefault(lens, Collections.emptyList());
        }
        return Collections.emptyList();
    }

}
