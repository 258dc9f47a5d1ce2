/*
 * Collects shared constants for a camera app: mode and storage-path keys, default setting values,
 * night-shot and HDR detection thresholds, 720p video widths, bokeh and beauty defaults, plugin
 * and effect names, and a list of sticker asset names. Most defaults are strings, but the main
 * back camera thresholds are ints. Two defaults are computed from ProductConfig static fields when
 * this class initializes. They keep the values read at that moment and do not follow later changes
 * to ProductConfig.
 */
package com.taltato.common.setting;

import com.taltato.common.utils.ProductConfig;

public class Constant {
    public static final String EXTRAS_CAMERA_MAIN_MODE_VIDEO = "video";
    public static final String EXTRAS_CAMERA_SUB_MODE_VIDEO_BEAUTY = "videobeauty";

    // Storage path
    public static final String STORAGE_PATH_VALUE_SD_CARD = "sdcard";
    public static final String STORAGE_PATH_VALUE_PHONE = "phone";
    public static final String STORAGE_PATH_VALUE_USB_OTG = "usbotg";

    // Default setting values
    public static final String DEFAULT_VALUE_CAMERA_ID = "0";
    public static final String OFF = "off";
    /**
     * Like most defaults here this is a string, so a caller needing the number must parse it ("6"
     * parses to 6).
     */
    public static final String DEFAULT_VALUE_VIDEO_QUALITY = "6";
    public static final String DEFAULT_VALUE_DEHAZE_LEVEL = "0";
    public static final String DEFAULT_VALUE_VIDEO_FPS = "30";
    public static final String DEFAULT_VALUE_SHUTTER_SPEED = "0";

    public static final String DEFAULT_VALUE_CAMERA_MODE = "normal";

    /**
     * Evaluated once at class load: if sFlashLuxFrontThreshold held 50, this would be "50".
     */
    public static final String DEFAULT_VALUE_FLASH_LUX_FRONT = String.valueOf(ProductConfig.sFlashLuxFrontThreshold);

    public static final int CONTINUOUS_SHOT_MAX_NUM = 10;

    /**
     * Only a ProductConfig.sReduceBokehLevel of exactly 3 gives "75". Any other value, including 0
     * or negative, gives "37".
     */
    public static final String DEFAULT_VALUE_BOKEH_LEVEL = (ProductConfig.sReduceBokehLevel == 3) ? "75":"37";

    // mianback camera thrreshold for night shot.
    public static final int DEFAULT_VALUE_LLHDR_CONF_THRESHOLD_HIGH = 60;
    public static final int DEFAULT_VALUE_LLHDR_CONF_THRESHOLD_LOW = 40;
    public static final int DEFAULT_VALUE_LLHDR_CONF_THRESHOLD_LOW_RAWHDR = 5;
    public static final int DEFAULT_VALUE_LLHDR_CONF_THRESHOLD_HIGH_RAWHDR = 10;
    public static final int DEFAULT_VALUE_LLHDR_LUX = 40;

    // uw mianback camera thrreshold for night shot.
    public static final String DEFAULT_VALUE_LLHDR_CONF_THRESHOLD_UW = "50";
    public static final String DEFAULT_VALUE_LLHDR_LUX_UW = "0";

    // front frontcamera camera thrreshold for night shot.
    public static final String DEFAULT_VALUE_LLHDR_CONF_THRESHOLD_FRONT = "50";
    public static final String DEFAULT_VALUE_LLHDR_LUX_FRONT = "0";

    // hdr threshold for mainback camera thrreshold
    public static final int DEFAULT_VALUE_HDR_CONF_THRESHOLD_HIGH = 60;
    public static final int DEFAULT_VALUE_HDR_CONF_THRESHOLD_HIGH_RAWHDR = 10;
    public static final int DEFAULT_VALUE_HDR_CONF_THRESHOLD_LOW = 40;
    public static final int DEFAULT_VALUE_HDR_CONF_THRESHOLD_LOW_RAWHDR = 5;
    public static final int DEFAULT_VALUE_HDR_CONF_THRESHOLD_HIGH_OUTDOOR = 15;
    public static final int DEFAULT_VALUE_HDR_CONF_THRESHOLD_LOW_OUTDOOR = 10;

    // uw mianback camera thrreshold for hdr shot.
    public static final String DEFAULT_VALUE_HDR_CONF_THRESHOLD_UW = "50";

    // front frontcamera camera thrreshold for hdr shot.
    public static final String DEFAULT_VALUE_HDR_CONF_THRESHOLD_FRONT = "50";
    /**
     * Over- and under-exposure limits are kept as strings "240" and "30"; over stays above under.
     */
    public static final String DEFAULT_VALUE_HDR_OVER_EXP_THRESHOLD = "240";
    public static final String DEFAULT_VALUE_HDR_UNDER_EXP_THRESHOLD = "30";

    // 720P video sizes
    public static final int VIDEO_FULL_HEIGHT = 720;
    public static final int VIDEO_FULL_18_9_WIDTH = 1440;
    public static final int VIDEO_FULL_19_9_WIDTH = 1520;
    public static final int VIDEO_FULL_20_9_WIDTH = 1600;

    // Values for single-camera bokeh
    public static final String DEFAULT_VALUE_SINGLE_BOKEH_SHINE_LEVEL = "24";
    public static final String DEFAULT_VALUE_SINGLE_BOKEH_SHINE_THRESHOLD = "2";

    // Values for dual-camera bokeh
    public static final String DEFAULT_VALUE_DUAL_BOKEH_SHINE_LEVEL = "30";
    public static final String DEFAULT_VALUE_DUAL_BOKEH_SHINE_THRESHOLD = "1";

    // Values for portrait
    public static final String DEFAULT_VALUE_PORTRAIT_LEVEL = "62";

    // Values for fb
    public static final String DEFAULT_VALUE_FB_WHITENING =  "30";
    public static final String DEFAULT_VALUE_FB_ROSY = "10";
    public static final String DEFAULT_VALUE_FB_SMOOTHSKIN = "0";
    public static final String DEFAULT_VALUE_FB_BIGEYE = "25";
    public static final String DEFAULT_VALUE_FB_THINFACE = "15";
    public static final String DEFAULT_VALUE_FB_BRIGHT = "20";
    public static final String DEFAULT_VALUE_FB_TEETH_WHITEN = "30";

    // Values for FRT
    public static final String DEFAULT_VALUE_FRT_FACE = "30";
    public static final String DEFAULT_VALUE_FRT_HAIR = "30";

    // pic_struct values
    public static final String PIC_STRUCT_VALUE_LEVEL = "level";
    public static final String PIC_STRUCT_VALUE_ENNEAHEDRAL = "enneahedral";

    public static final String PICTURE_SIZE_RATIO_4_3 = "4:3";

    // Values for plugin
    public static final String PLUGIN_NAME_HDR = "hdr";
    public static final String PLUGIN_NAME_NIGHT = "Night";
    public static final String PLUGIN_NAME_VIDEO_BEAUTY = "beautyshot";
    public static final String PLUGIN_NAME_PANORAMA = "panorama";
    public static final String PLUGIN_NAME_WATER_MARK = "watermark";
    public static final String PLUGIN_NAME_BOKEH_PREVIEW = "bokehpreview";
    public static final String PLUGIN_NAME_HDR_DETECT = "hdrdetect";
    public static final String PLUGIN_NAME_ASD_DETECT = "asddetect";
    public static final String PLUGIN_NAME_STATUS_DETECT = "statusdetect";
    public static final String PLUGIN_NAME_AUTO_BEST = "autobest";
    public static final String PLUGIN_NAME_FACEPLUS_FACE_DETECT = "facedetectplus";
    public static final String PLUGIN_NAME_HDR_CAPTURE = "hdrcapture";
    public static final String PLUGIN_NAME_BOKEH_CAPTURE = "bokehcapture";
    public static final String PLUGIN_NAME_VIDEO_720 = "Video_720";
    public static final String PLUGIN_NAME_VIDEO_VIDHANCE = "vidhance";

    // PLUGIN Effect
    public static final String PLUGIN_EFFECT_HDR = "HDR";
    public static final String PLUGIN_EFFECT_PANORAMA = "Panorama";
    public static final String PLUGIN_EFFECT_VIDEO_BEAUTY = "FaceBeauty";

    /**
     * Each marker string's value matches its constant name, so it reads the same in logs as in
     * code.
     */
    public static final String NO_UI_FEATURE_SUPPORTED = "NO_UI_FEATURE_SUPPORTED";
    public static final String UI_FEATURE_SUPPORTED = "UI_FEATURE_SUPPORTED";

    /**
     * Holds 24 asset names, and the first entry is "cancel". Order matters to any code that picks
     * a sticker by index.
     */
    public static final String[] STICKER_ASSET_NAMES = new String[]{
            "cancel", "airlineStewardess", "balloon", "bear", "bellCat",
            "blueBear", "dandelion", "dazzleLight", "deer", "diadema",
            "dog", "fluorescence", "hotWaterBear", "imperialcrown", "jamBear",
            "lanternGirl", "lolipopRabbit", "pineApple", "pinkCat", "pinkFlower",
            "rabbit", "star", "whiteFlowers", "whiteRabbit"};
}
