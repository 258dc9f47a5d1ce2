/*
 * Supplies the focal-length labels a camera shortcut can offer for each submode and lens, read
 * from a table built once when the class loads. The static block fills ZOOM_CONFIG_MAP, keyed
 * first by submode and then by lens, and getZoomOptions only reads it. Video with the hdr or
 * actionG flag is redirected to its own table entry before the lookup. Any submode or lens missing
 * from the table yields an empty list, not null.
 */
package com.taltato.common.shortcutwidget.config.zoomconfig;

import com.taltato.common.shortcutwidget.config.CameraConfig;
import com.taltato.common.shortcutwidget.config.ZoomConfigStrategy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PongZoomConfigStrategy implements ZoomConfigStrategy {

    /**
     * Maps each submode key to a lens map and then to an ordered option list. It is written only
     * during class initialization. getZoomOptions hands out the stored list instances themselves,
     * so a set on a returned list would change what every later call returns.
     */
    private static final Map<String, Map<String, List<String>>> ZOOM_CONFIG_MAP = new HashMap<>();

    /**
     * These are submode keys that give video its hdr and actionG tables. They must stay declared
     * above the static block, because static initializers run in text order and initConfig would
     * otherwise register both tables under a null key.
     */
    public static String CAMERA_SUBMODE_VIDEO_HDR = "501";
    public static String CAMERA_SUBMODE_VIDEO_ACTIONG = "502";

    static {
        initConfig();
    }

    /**
     * Builds one lens map per submode, each with a front and a back entry, then registers all ten
     * under their submode keys. An empty front list returns the same result as a missing lens key,
     * since getZoomOptions yields an empty list for both.
     */
    private static void initConfig() {
        Map<String, List<String>> photoZoom = new HashMap<>();
        photoZoom.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(
                CameraConfig.FRONT_REAL_DEFAULT_FOCAL, CameraConfig.FRONT_PHOTO_DEFAULT_FOCAL
        ));
        // The back photo list runs from the wide entry through 85mm, and Arrays.asList keeps that
        // order for callers.
        photoZoom.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.WIDE_LEN_FOCAL_LENGTH_35MM_FILM, CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1,
                "35mm", CameraConfig.FOCAL_LENGTH_50MM,
                CameraConfig.FOCAL_LENGTH_85MM
        ));

        Map<String, List<String>> videoZoom = new HashMap<>();
        videoZoom.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(
                CameraConfig.FRONT_REAL_DEFAULT_FOCAL
        ));
        videoZoom.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.WIDE_LEN_FOCAL_LENGTH_35MM_FILM, CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1,
                "35mm", CameraConfig.FOCAL_LENGTH_50MM,
                CameraConfig.FOCAL_LENGTH_85MM
        ));

        Map<String, List<String>> hdrZoom = new HashMap<>();
        hdrZoom.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(
                CameraConfig.FRONT_REAL_DEFAULT_FOCAL
        ));
        // The HDR back list keeps only X1, "35mm" and 50mm, dropping the wide and 85mm entries
        // that plain video offers.
        hdrZoom.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1, "35mm",
                CameraConfig.FOCAL_LENGTH_50MM
        ));

        Map<String, List<String>> actionGZoom = new HashMap<>();
        actionGZoom.put(CameraConfig.CAMERA_LENS_FRONT, Arrays.asList(
                CameraConfig.FRONT_REAL_DEFAULT_FOCAL
        ));
        actionGZoom.put(CameraConfig.CAMERA_LENS_BACK, Arrays.asList(
                CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1, "35mm",
                CameraConfig.FOCAL_LENGTH_50MM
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
        // Macro offers a single back entry and nothing on the front lens.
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
        // Only the video submode is redirected. hdr is tested first, so when both flags are true
        // the HDR table wins. For example, (VIDEO, BACK, false, true) switches to
        // CAMERA_SUBMODE_VIDEO_ACTIONG and returns X1, "35mm" and 50mm. A null submode throws at
        // equals. In video, a null hdr throws on unboxing, and a null actionG throws only when hdr
        // is false.
        if (submode.equals(CameraConfig.CAMERA_SUBMODE_VIDEO)) {
            if (hdr) {
                submode = CAMERA_SUBMODE_VIDEO_HDR;
            } else if (actionG) {
                submode = CAMERA_SUBMODE_VIDEO_ACTIONG;
            }
        }
        Map<String, List<String>> subModeConfig = ZOOM_CONFIG_MAP.get(submode);
        if (subModeConfig != null) {
            // A known submode with an unrecognised lens falls back to an empty list, just as an
            // unknown submode does below.
            return subModeConfig.getOrDefault(lens, Collections.emptyList());
        } else {
            return Collections.emptyList();
        }
    }
}
