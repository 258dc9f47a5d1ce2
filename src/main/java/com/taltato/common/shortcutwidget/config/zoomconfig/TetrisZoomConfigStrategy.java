/*
 * Provides the same per-submode, per-lens focal-length lookup as the Pong strategy, using its own
 * table built once at class load and read by getZoomOptions. In every submode except macro, its
 * back-lens lists start at the base X1 entry and none of them holds the wide entry. Video with
 * actionG offers only that X1 entry on the back lens.
 */
package com.taltato.common.shortcutwidget.config.zoomconfig;

import com.taltato.common.shortcutwidget.config.CameraConfig;
import com.taltato.common.shortcutwidget.config.ZoomConfigStrategy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TetrisZoomConfigStrategy implements ZoomConfigStrategy {

    /**
     * Maps submode to lens to option list. It is filled only by the static block, and
     * getZoomOptions returns the stored lists directly, so callers share these instances.
     */
    private static final Map<String, Map<String, List<String>>> ZOOM_CONFIG_MAP = new HashMap<>();

    /**
     * These must stay above the static block, because static fields initialize in text order and
     * initConfig reads them to key the hdr and actionG tables.
     */
    public static String CAMERA_SUBMODE_VIDEO_HDR = "501";
    public static String CAMERA_SUBMODE_VIDEO_ACTIONG = "502";

    static {
        initConfig();
    }

    /**
     * Registers ten submode tables, each holding front and back lists. Front entries may be empty
     * lists, which callers cannot tell apart from a missing lens.
     */
    private static void initConfig() {
        Map<String, List<String>> photoZoom = new HashMap<>();
        photoZoom.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(
                CameraConfig.FRONT_REAL_DEFAULT_FOCAL, CameraConfig.FRONT_PHOTO_DEFAULT_FOCAL
        ));
        // The back photo list has four entries, from X1 to 85mm.
        photoZoom.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1, "35mm",
                CameraConfig.FOCAL_LENGTH_50MM, CameraConfig.FOCAL_LENGTH_85MM
        ));

        Map<String, List<String>> videoZoom = new HashMap<>();
        videoZoom.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(
                CameraConfig.FRONT_REAL_DEFAULT_FOCAL
        ));
        videoZoom.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1, "35mm",
                CameraConfig.FOCAL_LENGTH_50MM, CameraConfig.FOCAL_LENGTH_85MM
        ));

        Map<String, List<String>> hdrZoom = new HashMap<>();
        hdrZoom.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(
                CameraConfig.FRONT_REAL_DEFAULT_FOCAL
        ));
        // HDR video trims 85mm from the plain video back list, leaving X1, "35mm" and 50mm.
        hdrZoom.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1, "35mm",
                CameraConfig.FOCAL_LENGTH_50MM
        ));

        Map<String, List<String>> actionGZoom = new HashMap<>();
        actionGZoom.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(
                CameraConfig.FRONT_REAL_DEFAULT_FOCAL
        ));
        // actionG video narrows the back lens to the single X1 entry.
        actionGZoom.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1
        ));

        Map<String, List<String>> manualZoom = new HashMap<>();
        manualZoom.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        manualZoom.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1, "35mm",
                CameraConfig.FOCAL_LENGTH_50MM, CameraConfig.FOCAL_LENGTH_85MM
        ));

        Map<String, List<String>> panoZoom = new HashMap<>();
        panoZoom.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        panoZoom.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1
        ));

        Map<String, List<String>> timelapseZoom = new HashMap<>();
        timelapseZoom.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(
                CameraConfig.FRONT_REAL_DEFAULT_FOCAL
        ));
        timelapseZoom.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1, "35mm",
                CameraConfig.FOCAL_LENGTH_50MM, CameraConfig.FOCAL_LENGTH_85MM
        ));

        Map<String, List<String>> portraitZoom = new HashMap<>();
        portraitZoom.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(
                CameraConfig.FRONT_PHOTO_DEFAULT_FOCAL
        ));
        portraitZoom.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1, "35mm",
                CameraConfig.FOCAL_LENGTH_50MM
        ));

        Map<String, List<String>> slowMotionZoom = new HashMap<>();
        slowMotionZoom.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        slowMotionZoom.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1, "35mm",
                CameraConfig.FOCAL_LENGTH_50MM
        ));

        Map<String, List<String>> macroZoom = new HashMap<>();
        macroZoom.put(CameraConfig.CAMERA_LENS_FRONT, Collections.emptyList());
        macroZoom.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.MACRO_FOCAL_LENGTH_35MM_FILM
        ));

        ZOOM_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_PHOTO, photoZoom);
        ZOOM_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_VIDEO, videoZoom);
        ZOOM_CONFIG_MAP.put(CAMERA_SUBMODE_VIDEO_HDR, hdrZoom);
        ZOOM_CONFIG_MAP.put(CAMERA_SUBMODE_VIDEO_ACTIONG, actionGZoom);
        ZOOM_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_MANUAL, manualZoom);
        ZOOM_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_PANO, panoZoom);
        ZOOM_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_TIMELAPSE, timelapseZoom);
        ZOOM_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_PORTRAIT, portraitZoom);
        ZOOM_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_SLOW_MOTION, slowMotionZoom);
        ZOOM_CONFIG_MAP.put(CameraConfig.CAMERA_SUBMODE_MACRO, macroZoom);
    }

    @Override
    public List<String> getZoomOptions(String submode, String lens, Boolean hdr, Boolean actionG) {
        // hdr takes precedence over actionG when both are true. Flags are read only for the video
        // submode, and unboxing a null flag there throws. For example, (VIDEO, FRONT, true, false)
        // uses the hdr table and returns just FRONT_REAL_DEFAULT_FOCAL.
        if (submode.equals(CameraConfig.CAMERA_SUBMODE_VIDEO)) {
            if (hdr) {
                submode = CAMERA_SUBMODE_VIDEO_HDR;
            } else if (actionG) {
                submode = CAMERA_SUBMODE_VIDEO_ACTIONG;
            }
        }
        Map<String, List<String>> subModeConfig = ZOOM_CONFIG_MAP.get(submode);
        if (subModeConfig != null) {
            // An unknown lens returns an empty list through getOrDefault, and an unknown submode
            // returns one through the else branch.
            return subModeConfig.getOrDefault(lens, Collections.emptyList());
        } else {
            return Collections.emptyList();
        }
    }

}
