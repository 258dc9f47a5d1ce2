/*
 * Holds the camera widget constants: focal lengths read from product configuration, and the
 * package and provider component of the widget. It also holds string codes for submodes, lenses,
 * flash, video and slow-motion options, plus per-mode lists of CameraConfigFragment setting keys.
 * Each list names the setting keys that apply to one submode or submode-and-lens pairing, in the
 * order written.
 */
package com.taltato.common.shortcutwidget.config;

import android.content.ComponentName;

import com.taltato.common.shortcutwidget.ui.CameraConfigFragment;
import com.taltato.common.utils.ProductConfig;

import java.util.Arrays;
import java.util.List;

public class CameraConfig {

    public static String CAMERA_WIDGET_LABEL_KEY_PREFIX = "camera_widget_label_key";

    /**
     * These focal length strings are copied from ProductConfig when the class initializes, so they
     * follow the product values. FOCAL_LENGTH_35MM is the exception and stays the fixed "35mm".
     */
    public static final String BASE_FOCAL_LENGTH_35MM_FILM_X1 = ProductConfig.baseFocalLength35mmFilmX1;
    public static final String WIDE_LEN_FOCAL_LENGTH_35MM_FILM = ProductConfig.wideLenFocalLength35mmFilm;
    public static final String MACRO_FOCAL_LENGTH_35MM_FILM = ProductConfig.macroLenFocalLength35mmFilm;
    public static final String FOCAL_LENGTH_35MM = "35mm";
    public static final String FOCAL_LENGTH_50MM = ProductConfig.lenFocalLength50mmFilm;
    public static final String FOCAL_LENGTH_85MM = ProductConfig.lenFocalLength85mmFilm;
    public static final String FRONT_PHOTO_DEFAULT_FOCAL = ProductConfig.frontFocalLenthDefaultThreshold;
    public static final String FRONT_REAL_DEFAULT_FOCAL = ProductConfig.frontFocalLenthVidTimThreshold;

    public static final String APPLICATION_ID = "com.taltato.camera";
    /**
     * Pairs APPLICATION_ID as the package with a fully qualified provider class name. The class
     * name is given on its own, so it must match the provider's actual package path, which differs
     * from the application id.
     */
    public static ComponentName CAMERA_COMPONENT = new ComponentName(APPLICATION_ID, "com.taltato.common.shortcutwidget.provider.CameraWidgetProvider");

    /**
     * Submode codes are decimal strings, so they must be compared with equals against these
     * values, e.g. "12" for macro, never the int 12.
     */
    public static String CAMERA_SUBMODE_PHOTO = "0";
    public static String CAMERA_SUBMODE_MANUAL = "2";
    public static String CAMERA_SUBMODE_PANO = "3";
    public static String CAMERA_SUBMODE_VIDEO = "5";
    public static String CAMERA_SUBMODE_TIMELAPSE = "7";
    public static String CAMERA_SUBMODE_PORTRAIT = "9";
    public static String CAMERA_SUBMODE_SLOW_MOTION = "11";
    public static String CAMERA_SUBMODE_MACRO = "12";

    /**
     * These submodes are named with words rather than number codes, e.g. "bokeh" for back
     * portrait, while CAMERA_SUBMODE_PORTRAIT is "9".
     */
    public static String CAMERA_SUBMODE_FRONT_PORTRAIT = "portrait";
    public static String CAMERA_SUBMODE_BACK_PORTRAIT = "bokeh";
    public static String CAMERA_SUBMODE_MANUAL_ENTRY = "manual";


    /**
     * The strings "1" and "2" also appear among the flash and video codes, so a value alone does
     * not show which setting it belongs to.
     */
    public static String CAMERA_LENS_FRONT = "1";
    public static String CAMERA_LENS_BACK = "2";

    /**
     * Front and back flash share "0" for off and "2" for on. "1" means auto on the front but glyph
     * on the back, and only the back has torch at "3".
     */
    public static String FRONT_FLASH_OFF = "0";
    public static String FRONT_FLASH_AUTO = "1";
    public static String FRONT_FLASH_ON= "2";

    public static String BACK_FLASH_OFF = "0";
    public static String BACK_FLASH_GLYPH = "1";
    public static String BACK_FLASH_ON = "2";
    public static String BACK_FLASH_TORCH= "3";

    /**
     * The codes do not follow resolution order: 1080p takes "0" and "1" and 4K takes "2" and "3",
     * each pair going 30 then 60.
     */
    public static String VIDEO_4K_30 = "2";
    public static String VIDEO_4K_60 = "3";
    public static String VIDEO_1080P_30 = "0";
    public static String VIDEO_1080P_60 = "1";

    public static String VIDEO_HDR_OFF = "0";
    public static String VIDEO_HDR_ON = "1";

    public static String TIMELAPSE_1080 = "0";
    public static String TIMELAPSE_4K = "1";

    /**
     * The three 1080p rates take "0" to "2" in rising order, and 4K 120 takes "3".
     */
    public static String SLOW_MOTION_1080P_120 = "0";
    public static String SLOW_MOTION_1080P_240 = "1";
    public static String SLOW_MOTION_1080P_480 = "2";
    public static String SLOW_MOTION_4K_120 = "3";

    /**
     * Arrays.asList lists have a fixed size: set works, but add or remove throws
     * UnsupportedOperationException. The final modifier fixes only the reference.
     */
    public static final List<String> PHOTO_BACK_SETTINGS = Arrays.asList(
            CameraConfigFragment.KEY_CAMERA_COLOR_MODE,
            CameraConfigFragment.KEY_CAMERA_MODE_ZOOM,
            CameraConfigFragment.KEY_CAMERA_HDR_PHOTO,
            CameraConfigFragment.KEY_CAMERA_MODE_RATIO,
            CameraConfigFragment.KEY_CAMERA_MODE_MOTION_PHOTO,
            CameraConfigFragment.KEY_CAMERA_MODE_QUALITY,
            CameraConfigFragment.KEY_CAMERA_MODE_FLASH,
            CameraConfigFragment.KEY_CAMERA_MODE_TIMER,
            CameraConfigFragment.KEY_CAMERA_MODE_FILTER,
            CameraConfigFragment.KEY_CAMERA_MODE_WATERMARK);

    /**
     * Same keys and order as PHOTO_BACK_SETTINGS, with only the color mode key left out.
     */
    public static final List<String> PHOTO_BACK_NOTSUPPORT_COLORMODE_SETTINGS = Arrays.asList(
            CameraConfigFragment.KEY_CAMERA_MODE_ZOOM,
            CameraConfigFragment.KEY_CAMERA_HDR_PHOTO,
            CameraConfigFragment.KEY_CAMERA_MODE_RATIO,
            CameraConfigFragment.KEY_CAMERA_MODE_MOTION_PHOTO,
            CameraConfigFragment.KEY_CAMERA_MODE_QUALITY,
            CameraConfigFragment.KEY_CAMERA_MODE_FLASH,
            CameraConfigFragment.KEY_CAMERA_MODE_TIMER,
            CameraConfigFragment.KEY_CAMERA_MODE_FILTER,
            CameraConfigFragment.KEY_CAMERA_MODE_WATERMARK);

    /**
     * Compared with the back photo list, this drops color mode and quality and adds retouching
     * before watermark.
     */
    public static final List<String> PHOTO_FRONT_SETTINGS = Arrays.asList(
            CameraConfigFragment.KEY_CAMERA_MODE_ZOOM,
            CameraConfigFragment.KEY_CAMERA_HDR_PHOTO,
            CameraConfigFragment.KEY_CAMERA_MODE_RATIO,
            CameraConfigFragment.KEY_CAMERA_MODE_MOTION_PHOTO,
            CameraConfigFragment.KEY_CAMERA_MODE_FLASH,
            CameraConfigFragment.KEY_CAMERA_MODE_TIMER,
            CameraConfigFragment.KEY_CAMERA_MODE_FILTER,
            CameraConfigFragment.KEY_CAMERA_MODE_RETOUCHING,
            CameraConfigFragment.KEY_CAMERA_MODE_WATERMARK);

    public static final List<String> VIDEO_BACK_SETTINGS = Arrays.asList(
            CameraConfigFragment.KEY_CAMERA_MODE_ZOOM,
            CameraConfigFragment.KEY_CAMERA_HDR_VIDEO,
            CameraConfigFragment.KEY_CAMERA_MODE_RESOLUTION_FPS,
            CameraConfigFragment.KEY_CAMERA_MODE_ACTION_MODE,
            CameraConfigFragment.KEY_CAMERA_MODE_FLASH);

    /**
     * Keeps only the first three entries of the back video list, dropping action mode and flash.
     */
    public static final List<String> VIDEO_FRONT_SETTINGS = Arrays.asList(
            CameraConfigFragment.KEY_CAMERA_MODE_ZOOM,
            CameraConfigFragment.KEY_CAMERA_HDR_VIDEO,
            CameraConfigFragment.KEY_CAMERA_MODE_RESOLUTION_FPS);

    public static final List<String> PORTRAIT_BACK_SETTINGS = Arrays.asList(
            CameraConfigFragment.KEY_CAMERA_MODE_ZOOM,
            CameraConfigFragment.KEY_CAMERA_HDR_PHOTO,
            CameraConfigFragment.KEY_CAMERA_MODE_RATIO,
            CameraConfigFragment.KEY_CAMERA_MODE_FLASH,
            CameraConfigFragment.KEY_CAMERA_MODE_TIMER,
            CameraConfigFragment.KEY_CAMERA_MODE_FILTER,
            CameraConfigFragment.KEY_CAMERA_MODE_RETOUCHING,
            CameraConfigFragment.KEY_CAMERA_MODE_BOKEH,
            CameraConfigFragment.KEY_CAMERA_MODE_WATERMARK);

    /**
     * PORTRAIT_BACK_SETTINGS without the flash key, in the same order otherwise.
     */
    public static final List<String> PORTRAIT_BACK_SETTINGS_NO_GLYPH = Arrays.asList(
            CameraConfigFragment.KEY_CAMERA_MODE_ZOOM,
            CameraConfigFragment.KEY_CAMERA_HDR_PHOTO,
            CameraConfigFragment.KEY_CAMERA_MODE_RATIO,
            CameraConfigFragment.KEY_CAMERA_MODE_TIMER,
            CameraConfigFragment.KEY_CAMERA_MODE_FILTER,
            CameraConfigFragment.KEY_CAMERA_MODE_RETOUCHING,
            CameraConfigFragment.KEY_CAMERA_MODE_BOKEH,
            CameraConfigFragment.KEY_CAMERA_MODE_WATERMARK);

    /**
     * Identical in content and order to PORTRAIT_BACK_SETTINGS.
     */
    public static final List<String> PORTRAIT_FRONT_SETTINGS = Arrays.asList(
            CameraConfigFragment.KEY_CAMERA_MODE_ZOOM,
            CameraConfigFragment.KEY_CAMERA_HDR_PHOTO,
            CameraConfigFragment.KEY_CAMERA_MODE_RATIO,
            CameraConfigFragment.KEY_CAMERA_MODE_FLASH,
            CameraConfigFragment.KEY_CAMERA_MODE_TIMER,
            CameraConfigFragment.KEY_CAMERA_MODE_FILTER,
            CameraConfigFragment.KEY_CAMERA_MODE_RETOUCHING,
            CameraConfigFragment.KEY_CAMERA_MODE_BOKEH,
            CameraConfigFragment.KEY_CAMERA_MODE_WATERMARK);

    public static final List<String> TIMELAPSE_BACK_SETTINGS = Arrays.asList(
            CameraConfigFragment.KEY_CAMERA_MODE_ZOOM,
            CameraConfigFragment.KEY_CAMERA_MODE_RESOLUTION_FPS,
            CameraConfigFragment.KEY_CAMERA_MODE_FLASH,
            CameraConfigFragment.KEY_CAMERA_MODE_SPEED);

    /**
     * TIMELAPSE_BACK_SETTINGS without the flash key.
     */
    public static final List<String> TIMELAPSE_FRONT_SETTINGS = Arrays.asList(
            CameraConfigFragment.KEY_CAMERA_MODE_ZOOM,
            CameraConfigFragment.KEY_CAMERA_MODE_RESOLUTION_FPS,
            CameraConfigFragment.KEY_CAMERA_MODE_SPEED);

    public static final List<String> PANO_SETTINGS = Arrays.asList(
            CameraConfigFragment.KEY_CAMERA_MODE_ZOOM,
            CameraConfigFragment.KEY_CAMERA_MODE_WATERMARK);

    /**
     * The only list holding the EV and RAW keys, with EV placed first.
     */
    public static final List<String> EXPERT_SETTINGS = Arrays.asList(
            CameraConfigFragment.KEY_CAMERA_MODE_EV,
            CameraConfigFragment.KEY_CAMERA_MODE_ZOOM,
            CameraConfigFragment.KEY_CAMERA_MODE_RATIO,
            CameraConfigFragment.KEY_CAMERA_MODE_FLASH,
            CameraConfigFragment.KEY_CAMERA_MODE_TIMER,
            CameraConfigFragment.KEY_CAMERA_MODE_RAW,
            CameraConfigFragment.KEY_CAMERA_MODE_WATERMARK);

    /**
     * Uses its own slow-mode resolution/fps key instead of the shared resolution/fps key that the
     * video and timelapse lists use.
     */
    public static final List<String> SLOMO_SETTINGS = Arrays.asList(
            CameraConfigFragment.KEY_CAMERA_MODE_ZOOM,
            CameraConfigFragment.KEY_CAMERA_SLOW_MODE_RESOLUTION_FPS,
            CameraConfigFragment.KEY_CAMERA_MODE_FLASH);

    /**
     * The only list without the zoom key. It also puts filter before timer, the reverse of the
     * other lists.
     */
    public static final List<String> MACRO_SETTINGS = Arrays.asList(
            CameraConfigFragment.KEY_CAMERA_MODE_RATIO,
            CameraConfigFragment.KEY_CAMERA_MODE_FLASH,
            CameraConfigFragment.KEY_CAMERA_MODE_FILTER,
            CameraConfigFragment.KEY_CAMERA_MODE_TIMER,
            CameraConfigFragment.KEY_CAMERA_MODE_WATERMARK);

    /**
     * These ints are not final and have no initializer, so they read 0 until assigned at run time.
     */
    public static int NO_PADDING;
    public static int TEXT_DOT_PADDING;
    public static int TEXT_NO_PADDING;
    public static int CARD_DEFAULT_HEIGHT;
}
