/*
 * Holds the camera app's capability flags and tuning numbers as static fields, each computed once,
 * top to bottom, when the class initializes. Most values come from a system property that
 * overrides a feature-config value, which in turn overrides a literal default. Later fields read
 * earlier ones (platform flags, library probes, beauty and slow-motion flags), so moving a
 * declaration can change its result. A static block between the initializers resolves the device
 * into a ProductName. At runtime, configInfoInit probes installed gallery apps, hasProfile and
 * getProfileFromCamcorderProfileEx build and patch CamcorderProfile objects through adaptProfile,
 * and small helpers turn config strings into ratios, bit flags, sizes and zoom ratios.
 */
package com.taltato.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Size;
import android.util.SizeF;

import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.setting.Utils;
import com.taltato.sdk.features.NtFeaturesUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * All members are static, so the class serves only as a namespace. Because nearly every config
 * read sits in a static initializer, a lookup that throws surfaces as a class initialization
 * failure on first access.
 */
public class ProductConfig {
    private static final String TAG = "ProductConfig";

    public static final String NTF_QCOM = "NTF_QCOM";
    public static final String NTF_MTK = "NTF_MTK";
    /**
     * Both platform flags are read once at class load from the feature names held in the two
     * constants above and are final afterwards; ASD_PARAM, isSupportMtkABF, hasProfile,
     * getProfileFromCamcorderProfileEx and adaptProfile all branch on them.
     */
    public static final boolean isMTK = NtFeaturesUtils.isSupport(NTF_MTK);
    public static final boolean isQCOM = NtFeaturesUtils.isSupport(NTF_QCOM);;

    public static final String FEATURE_PLATFORM = "FEATURE_PLATFORM";
    public final static String QCOM_VENDOR_STRUCT = "normal";
    public static final String FEATURE_PLUGIN = "FEATURE_PLUGIN";
    public static final String DUAL_BOKEH_ALGO = "faceplus";
    public static final String KEEP_SCREEN_ON_PROPERTY = "com.taltato.camera.keepScreenOn";
    public static final String NO_GUIDE_OPTION = "noguide";
    public static final long MEMORY_12G = 12L;
    public static final long MEMORY_8G = 8L;

    public static final String RATIO_16_9_IN_STR = "16:9";
    public static final String RATIO_18_9_IN_STR = "18:9";
    public static final String RATIO_19_9_IN_STR = "19:9";
    public static final String RATIO_1_1_IN_STR = "1:1";
    public static final String RATIO_4_3_IN_STR = "4:3";

    /**
     * This is the pattern used throughout the class: SystemProperties.getBoolean returns the
     * property when it is set and otherwise its second argument, so the system property wins and
     * the feature config only supplies the fallback. Here the config lookup is given true as its
     * own default.
     */
    public static boolean sDisableShot2shotForRddDumpOpen = SystemProperties.getBoolean("com.taltato.camera.disableShot2shot.rdd.dump", getConfigWithDefault("FEATURE_DISABLE_SHOT2SHOT_RDD_DUMP", true));

    public static final String sCpuName = null;
    public static String sDeviceName;
    public static String sDeviceBrandName;
    public static String sDeviceBrand;
    /**
     * Static fields initialize in source order, so this call runs after sCpuName above has been
     * assigned; isSprdPlatform returns false whenever the CPU name is null.
     */
    public static boolean isSPRD = isSprdPlatform();;

    public static final String VIDEO_QUALITY_FINE_X = "-101";
    public static final String VIDEO_QUALITY_FULL = "-100";
    /**
     * These two strings are the defaults for the fps-limit lookups further down
     * (sVideoFpsLimitation and isSupportConfigVideoFpsLimit); nothing in this class parses their
     * contents.
     */
    public static final String VIDEO_FPS_LIMIT = "30,-1,25,-1";
    public static final String TEMPLATE_VIDEO_FPS_LIMITATION = "0,30,30;1,30,30;2,30,30";

    /**
     * Candidate values for sWatermarkStyle, whose config default 0 equals WATERMARK_TRADITIONAL.
     */
    public static final int WATERMARK_TRADITIONAL = 0;
    public static final int WATERMARK_LABEL = 1;

    /**
     * Width-to-height preview aspect ratios rounded to four decimals, for example 16/9 = 1.7778
     * and 19.5/9 = 2.1667. isSupportFrontCaptureDownScale compares against them with a 0.03
     * tolerance rather than exactly, so the rounding does not matter there.
     */
    public static final double PREVIEW_RATIO_FULL = 2.217;
    public static final double PREVIEW_RATIO_16_9 = 1.7778;
    public static final double PREVIEW_RATIO_4_3 = 1.3333;
    public static final double PREVIEW_RATIO_1_1 = 1;
    public static final double PREVIEW_RATIO_16_10 = 1.6;
    public static final double PREVIEW_RATIO_18_9 = 2.0;
    public static final double PREVIEW_RATIO_19_9 = 2.1111;
    public static final double PREVIEW_RATIO_19_5_9 = 2.1667;
    public static final double PREVIEW_RATIO_20_9 = 2.2222;
    public static final double PREVIEW_RATIO_20_5_9 = 2.2666;

    public static boolean isSensorMax13M = true;

    /**
     * Cache filled on the first call to getSlowMotionSize and read or written only inside that
     * synchronized method.
     */
    private static Size sSlowMotionSize;

    /**
     * Here the feature config value wins, and only when it is absent does the property decide. If
     * com.taltato.camera.feature.gallery is true, the fallback is the Nothing gallery package;
     * otherwise it is the pref.gallery property, which can yield null. configInfoInit treats null
     * and empty alike as no preference.
     */
    public static String sPrefGallery = getConfigWithDefault("FEATURE_CAMERA_PREF_GALLERY", SystemProperties.getBoolean("com.taltato.camera.feature.gallery", false) ? "com.taltato.gallery" : SystemProperties.get("com.taltato.camera.pref.gallery", null));
    /**
     * Gallery availability flags. They stay false until configInfoInit(Context) runs, and they are
     * plain mutable statics with no synchronization in this class.
     */
    public static boolean isMyOSGallryExist = false;
    public static boolean isGooglePhotosExist = false;
    public static boolean isGooglePhotosGoExist = false;
    public static boolean isNothingGalleryExist = false;
    public static boolean isPrefGalleryExist = false;
    public static boolean isRunLowMemory = false;
    public static boolean isSupportLaunch3rdGallery = false;

    /**
     * Device aspect flags read by getFullScreenPreviewRatio. They start false, and no method in
     * this class sets them.
     */
    public static boolean isDeviceSupport18_9 = false;
    public static boolean isDeviceSupport19_9 = false;
    public static boolean isDeviceSupport20_9 = false;
    public static boolean isDeviceSupport16_10 = false;

    /**
     * Computed from sCpuName at class load. The HARDWARE_PLATFORM_* values below are compile-time
     * constants, so getHardwarePlatformID can use them even though they are declared after this
     * line.
     */
    public static int HARDWARE_PLATFORM_ID = getHardwarePlatformID();
    public static final int HARDWARE_PLATFORM_UNKNOW = 0;
    public static final int HARDWARE_PLATFORM_MTK = 1;
    public static final int HARDWARE_PLATFORM_QC8909 = 2;
    public static final int HARDWARE_PLATFORM_QC8916 = 3;
    public static final int HARDWARE_PLATFORM_QC8917 = 4;
    public static final int HARDWARE_PLATFORM_QC8937 = 5;
    public static final int HARDWARE_PLATFORM_QC8940 = 6;
    public static final int HARDWARE_PLATFORM_QC8953 = 7;
    public static final int HARDWARE_PLATFORM_SDM450 = 8;
    public static final int HARDWARE_PLATFORM_MTK6735 = 9;
    public static final int HARDWARE_PLATFORM_MTK6580 = 10;
    public static final int HARDWARE_PLATFORM_MTK6737 = 11;
    public static final int HARDWARE_PLATFORM_MTK6739 = 12;
    public static final int HARDWARE_PLATFORM_MTK6762 = 13;
    public static final int HARDWARE_PLATFORM_MTK6765 = 14;
    public static final int HARDWARE_PLATFORM_MTK6875 = 99;
    public static final int HARDWARE_PLATFORM_MTK6886 = 100;
    public static final int HARDWARE_PLATFORM_MTK6878 = 101;
    public static final String CPU_NAME_UNKNOWN = "unknown";

    // global configs
    public static final String ASD_PARAM = isMTK ? "bluesky-5,2,2,2;food-4,2,2,2;night-4,2,2,5;flower-3,2,2,2;" +
        "fruits-4,2,2,2;plants-4,2,2,2;sunrise-4,2,2,2;meadow-4,2,2,2" :
        "bluesky-5,0,2,0;food-5,0,2,0;night-5,0,2,0;flower-5,0,2,0;" +
        "fruits-5,0,2,0;plants-5,0,2,0;sunrise-5,0,2,0;meadow-5,0,2,0";

    /**
     * Gate for the plugin-library probes further down. It shares its name with the private
     * file-probe method isPlatformSupportImageEffect() but is a separate field, and while it holds
     * false those probes are never evaluated.
     */
    public static boolean isPlatformSupportImageEffect = false;

    public static float sAfRegionFactor = 0.2f;
    public static float sAeRegionFactor = 0.2f;

    public static boolean isKeepScreenOn = SystemProperties.getBoolean("com.taltato.camera.keepScreenOn", false);

    /**
     * Switch for whether the front camera uses the QCFA size by default.
     */
    public static boolean isSupportFrontCamUseQCFASizeDefault = SystemProperties.getBoolean("com.taltato.camera.frontQCFADefault", false) ||
                                                                getConfigWithDefault("FEATURE_FRONT_CAM_USE_QCFA_SIZE_DEFAULT", true);

    /**
     * The system property overrides the feature config, which defaults to true.
     * isSupportRawSuperResolution on the next declaration reads this value, so this field must
     * stay declared above it.
     */
    public static boolean isSupportSuperResolution = SystemProperties.getBoolean("com.taltato.camera.algo.sr",
                                                     getConfigWithDefault("FEATURE_CAMERA_SUPER_RESOLUTION", true));

    /**
     * Raw super resolution needs both the plain super-resolution result and its own config;
     * because && short-circuits, the raw config is not even read when super resolution is off.
     */
    public static boolean isSupportRawSuperResolution = isSupportSuperResolution &&
                                                        getConfigWithDefault("FEATURE_CAMERA_SUPER_RESOLUTION_RAW", true);

    public static boolean isSupportRawSuperResolutionSensorZoom = getConfigWithDefault("FEATURE_CAMERA_SUPER_RESOLUTION_INSENSORZOOM", false);

    public static boolean isSupportDistortionCorrection = getConfigWithDefault("FEATURE_CAMERA_DISTORTION_CORRECTION", true);

    public static boolean isSupportLLHDR = getConfigWithDefault("FEATURE_CAMERA_LLHDR", true);

    public static boolean isSupportRAWHDR = getConfigWithDefault("FEATURE_CAMERA_RAWHDR", false);;

    public static boolean isNeedSwapUV = getConfigWithDefault("FEATURE_CAMERA_SWAP_UV", false);

    /**
     * Integer form of the property-over-config pattern. The default 0x5 has bits 0 and 2 set, and
     * the result is wrapped in a BitMasker on the next line.
     */
    private static final int supportHdrBitMask =
        SystemProperties.getInt("com.taltato.camera.algo.hdr.mask", getConfigWithDefault("FEATURE_CAMERA_SUPPORT_HDR_BIT_MASK", 0x5));
    public static final BitMasker sSupportHdrAlgoBitMasker = new BitMasker(supportHdrBitMask);

    public static boolean isSupportHDRV5 = SystemProperties.getBoolean("com.taltato.camera.algo.hdr5", getConfigWithDefault("FEATURE_CAMERA_HDRV5",false));

    public static boolean isSupportTurboNight = getConfigWithDefault("FEATURE_CAMERA_TURBONIGHT",false);
     
    public static boolean isSupportFaceRectAutoDisappear = SystemProperties.getBoolean("com.taltato.camera.face.disappear", getConfigWithDefault("FEATURE_CAMERA_FACE_RECT_AUTO_DISAPPEAR", true));

    public static int ISO100_GAIN_FACTOR_FRONT = getConfigWithDefault("FEATURE_CAMERA_ISO100_GAI_FACTOR_FRONT", 2);
    public static int ISO100_GAIN_FACTOR_UW = getConfigWithDefault("FEATURE_CAMERA_ISO100_GAI_FACTOR_UW", 2);
    public static int ISO100_GAIN_FACTOR_MAIN = getConfigWithDefault("FEATURE_CAMERA_ISO100_GAI_FACTOR_MAIN", 2);


    public static int sQrcodeDetectThreshold = SystemProperties.getInt("com.taltato.camera.algo.qrcodeThreshold", getConfigWithDefault("FEATURE_QR_SCANNING_THRESHOLD", 500));

    public static int BurstCaptureImplType = SystemProperties.getInt("com.taltato.camera.burst.capture.impl.type", getConfigWithDefault("FEATURE_BURST_CAPTURE_IMPL_TYPE", 0));


    /**
     * Scene-detection thresholds per lens and scene. Each one takes the system property first,
     * then the feature config parsed as an integer, then the literal default. A non-numeric config
     * string makes getConfigWithDefault(String,int) throw while the class is initializing.
     */
    public static int sFrontSuperNightDetectThreshold = SystemProperties.getInt("com.taltato.camera.front.detect.superNightThreshold", getConfigWithDefault("FEATURE_FRONT_DETECT_SUPER_NIGHT_THRESHOLD", 450));
    public static int sFrontSingleBokehSuperNightDetectThreshold = SystemProperties.getInt("com.taltato.camera.front.singlebokeh.detect.superNightThreshold", getConfigWithDefault("FEATURE_FRONT_SINGLEBOKEH_DETECT_SUPER_NIGHT_THRESHOLD", 450));
    public static int sRearSuperNightDetectThreshold = SystemProperties.getInt("com.taltato.camera.rear.detect.superNightThreshold", getConfigWithDefault("FEATURE_REAR_DETECT_SUPER_NIGHT_THRESHOLD", 450));
    public static int sRearBokehSuperNightDetectThreshold = SystemProperties.getInt("com.taltato.camera.rear.bokeh.detect.superNightThreshold", getConfigWithDefault("FEATURE_REAR_BOKEH_DETECT_SUPER_NIGHT_THRESHOLD", 450));
    public static int sRearDarkVisionDetectThreshold = SystemProperties.getInt("com.taltato.camera.rear.detect.darkVisionThreshold", getConfigWithDefault("FEATURE_REAR_DETECT_DARK_VISION_THRESHOLD", 500));
    public static int sUwSuperNightDetectThreshold = SystemProperties.getInt("com.taltato.camera.uw.detect.superNightThreshold", getConfigWithDefault("FEATURE_UW_DETECT_SUPER_NIGHT_THRESHOLD", 450));
    public static int sUwDarkVisionDetectThreshold = SystemProperties.getInt("com.taltato.camera.uw.detect.darkVisionThreshold", getConfigWithDefault("FEATURE_UW_DETECT_DARK_VISION_THRESHOLD", 500));
    public static int sFrontNightDetectThreshold = SystemProperties.getInt("com.taltato.camera.front.detect.nightThreshold", getConfigWithDefault("FEATURE_FRONT_DETECT_NIGHT_THRESHOLD", 300));
    public static int sRearNightDetectThreshold = SystemProperties.getInt("com.taltato.camera.rear.detect.nightThreshold", getConfigWithDefault("FEATURE_REAR_DETECT_NIGHT_THRESHOLD", 320));
    public static int sUwNightDetectThreshold = SystemProperties.getInt("com.taltato.camera.uw.detect.nightThreshold", getConfigWithDefault("FEATURE_UW_DETECT_NIGHT_THRESHOLD", 320));

    public static int sVideoNightDetectThreshold = SystemProperties.getInt("com.taltato.camera.video.detect.nightThreshold", getConfigWithDefault("FEATURE_VIDEO_DETECT_NIGHT_THRESHOLD", 0));
    public static int sFrontVideoNightDetectThreshold = SystemProperties.getInt("com.taltato.camera.front.video.detect.nightThreshold", getConfigWithDefault("FEATURE_FRONT_VIDEO_DETECT_NIGHT_THRESHOLD", 0));

    /**
     * HDR confidence thresholds are config-only, with no property override. Each value of a
     * high/low pair, such as the defaults 60 and 40 here, is read on its own, and the class
     * applies no ordering between the two.
     */
    public static int sHDRConfThresholdHigh = getConfigWithDefault("FEATURE_HDR_CONF_HIGH_THRESHOLD", 60);
    public static int sRAWHDRConfThresholdHigh = getConfigWithDefault("FEATURE_RAWHDR_CONF_HIGH_THRESHOLD", 10);
    public static int sRAWHDRConfThresholdHighBetween1x2 = getConfigWithDefault("FEATURE_RAWHDR_CONF_HIGH_THRESHOLD_BETWEEN_1X2", 10);
    public static int sHDRConfThresholdHighOutdoor = getConfigWithDefault("FEATURE_HDR_CONF_HIGH_OUTDOOR_THRESHOLD", 15);
    public static int sLLHDRConfThresholdHigh = getConfigWithDefault("FEATURE_LLHDR_CONF_HIGH_THRESHOLD", 60);
    public static int sLLHDRRAWConfThresholdHigh = getConfigWithDefault("FEATURE_LLHDR_RAW_CONF_HIGH_THRESHOLD", 10);
    public static int sLLHDRRAWConfThresholdHighBetween1x2 = getConfigWithDefault("FEATURE_LLHDR_RAW_CONF_HIGH_THRESHOLD_BETWEEN_1X2", 10);
    public static int sHDRConfThresholdLow = getConfigWithDefault("FEATURE_HDR_CONF_LOW_THRESHOLD", 40);
    public static int sRAWHDRConfThresholdLow = getConfigWithDefault("FEATURE_RAWHDR_CONF_LOW_THRESHOLD", 5);
    public static int sRAWHDRConfThresholdLowBetween1x2 = getConfigWithDefault("FEATURE_RAWHDR_CONF_LOW_THRESHOLD_BETWEEN_1X2", 5);
    public static int sHDRConfThresholdLowOutdoor = getConfigWithDefault("FEATURE_HDR_CONF_LOW_OUTDOOR_THRESHOLD", 10);
    public static int sLLHDRConfThresholdLow = getConfigWithDefault("FEATURE_LLHDR_CONF_LOW_THRESHOLD", 40);
    public static int sLLHDRRAWConfThresholdLow = getConfigWithDefault("FEATURE_LL_RAWHDR_CONF_LOW_THRESHOLD", 5);
    public static int sLLHDRRAWConfThresholdLowBetween1x2 = getConfigWithDefault("FEATURE_LL_RAWHDR_CONF_LOW_BETWEEN_1X2_THRESHOLD", 5);
    public static int sHDROverExpThreshold = getConfigWithDefault("FEATURE_HDR_OVER_EXP_THRESHOLD", 240);
    public static int sHDRUnderExpThreshold = getConfigWithDefault("FEATURE_HDR_UNDER_EXP_THRESHOLD", 30);

    public static int sFrontHDRConfThresholdHigh = getConfigWithDefault("FEATURE_FRONT_HDR_CONF_HIGH_THRESHOLD", 60);
    public static int sFrontRAWHDRConfThresholdHigh = getConfigWithDefault("FEATURE_FRONT_RAWHDR_CONF_HIGH_THRESHOLD", 10);
    public static int sFrontHDRConfThresholdHighOutdoor = getConfigWithDefault("FEATURE_FRONT_HDR_CONF_HIGH_OUTDOOR_THRESHOLD", 15);
    public static int sFrontLLHDRConfThresholdHigh = getConfigWithDefault("FEATURE_FRONT_LLHDR_CONF_HIGH_THRESHOLD", 60);
    public static int sFrontLLHDRRAWConfThresholdHigh = getConfigWithDefault("FEATURE_FRONT_LLHDR_RAW_CONF_HIGH_THRESHOLD", 10);
    public static int sFrontHDRConfThresholdLow = getConfigWithDefault("FEATURE_FRONT_HDR_CONF_LOW_THRESHOLD", 40);
    public static int sFrontRAWHDRConfThresholdLow = getConfigWithDefault("FEATURE_FRONT_RAWHDR_CONF_LOW_THRESHOLD", 5);
    public static int sFrontHDRConfThresholdLowOutdoor = getConfigWithDefault("FEATURE_FRONT_HDR_CONF_LOW_OUTDOOR_THRESHOLD", 10);
    public static int sFrontLLHDRConfThresholdLow = getConfigWithDefault("FEATURE_FRONT_LLHDR_CONF_LOW_THRESHOLD", 40);
    public static int sFrontRAWLLHDRConfThresholdLow = getConfigWithDefault("FEATURE_FRONT_LL_RAWHDR_CONF_LOW_THRESHOLD", 5);
    public static int sFrontHDROverExpThreshold = getConfigWithDefault("FEATURE_FRONT_HDR_OVER_EXP_THRESHOLD", 240);
    public static int sFrontHDRUnderExpThreshold = getConfigWithDefault("FEATURE_FRONT_HDR_UNDER_EXP_THRESHOLD", 30);

    /**
     * A float literal default selects the float overload, so a malformed config value falls back
     * to -2 instead of throwing.
     */
    public static float sSingleCamBokehNightEvMinus = getConfigWithDefault("FEATURE_SINGLE_BOKEH_NIGHT_EV_MINUS_VALUE", -2f);
    public static float sSingleCamBokehNightEvMinusPlus = getConfigWithDefault("FEATURE_SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS_VALUE", -4f);
    /**
     * The int literal -2 selects the int overload, so the config must hold a whole number such as
     * -3, which is then widened to float; a value like -2.5 throws NumberFormatException instead
     * of falling back.
     */
    public static float sDualBokehNightEvMinus = getConfigWithDefault("FEATURE_DUAL_BOKEH_NIGHT_EV_MINUS_VALUE", -2);
    public static float sDualBokehNightEvMinusPlus = getConfigWithDefault("FEATURE_DUAL_BOKEH_NIGHT_EV_MINUS_PLUS_VALUE", -4);
    /**
     * Unlike its neighbours this EV value is stored as int, so fractional steps cannot be
     * expressed here even through the config.
     */
    public static int sSuperNightEvMinus = getConfigWithDefault("FEATURE_SUPERNIGHT_EV_MINUS_VALUE", -3);
    public static float sSuperNightEvMinusPlus = getConfigWithDefault("FEATURE_SUPERNIGHT_EV_MINUS_PLUS_VALUE", -6);
    public static float sFrontSuperNightEvMinus = getConfigWithDefault("FEATURE_FRONT_SUPERNIGHT_EV_MINUS_VALUE", -3);
    public static float sFrontSuperNightEvMinusPlus = getConfigWithDefault("FEATURE_FRONT_SUPERNIGHT_EV_MINUS_PLUS_VALUE", -6);
    public static boolean isSupportRaterDetect = getConfigWithDefault("FEATURE_CAMERA_RATER_DETECT", false);

    public static boolean isSupportWideLens = getConfigWithDefault("FEATURE_CAMERA_SUPPORT_WIDE_LENS", true);

    public static boolean isSupportMotionCapture = SystemProperties.getBoolean("com.taltato.camera.algo.motion", getConfigWithDefault("FEATURE_CAMERA_MOTION_CAPTURE", false));

    public static boolean isSupportMotionCapturePrior = SystemProperties.getBoolean("com.taltato.camera.algo.motion.prior", getConfigWithDefault("FEATURE_CAMERA_MOTION_CAPTURE_PRIOR", true));

    public static boolean isSupportMotionHDRCapture = SystemProperties.getBoolean("com.taltato.camera.algo.motion.hdr", getConfigWithDefault("FEATURE_CAMERA_MOTION_HDR_CAPTURE", false));

    public static boolean isSupportPreShot2See = getConfigWithDefault("FEATURE_CAMERA_PRESHOT2SEE", true);

    public static boolean isSupportSuperNightSeamlessSwitch = getConfigWithDefault("FEATURE_CAMERA_SUPER_NIGHT_SEAMLESS_SWITCH", true);

    public static int sConfigCameraSoundForcedId = -1;

    public static boolean isSupportDehaze = getConfigWithDefault("FEATURE_CAMERA_FRONT_DEHAZE", false);

    public static boolean isSupportAppControlMotionDetect = getConfigWithDefault("FEATURE_SUPPORT_CONTROL_MOTION_DETECT_BY_APP", false);

    public static boolean isSupportSkippedRDDProcess = SystemProperties.getBoolean("com.taltato.camera.algo.skip.rdd", getConfigWithDefault("FEATURE_CAMERA_SKIPPED_RDD_PROCESS", false));

    public static final int sReduceBokehLevel = SystemProperties.getInt("com.taltato.camera.algo.reduce_bokeh_level", getConfigWithDefault("FEATURE_REDUCE_BOKEH_LEVEL", 0));

    public static final boolean isPreInitEnable = SystemProperties.getBoolean("com.taltato.camera.algo.pre.initializer", getConfigWithDefault("FEATURE_CAMERA_ALGO_PREINITIALIZER", false));

    public static boolean isColorModeGuideClearable = SystemProperties.getBoolean("com.taltato.camera.color_mode_guide.clearable", false);

    /**
     * Short-circuit && means each file probe below runs only if isPlatformSupportImageEffect is
     * true; otherwise all eight of these flags are false without touching the file system.
     * Features such as isSupportArcHDR, isSupportAutoBestShot and the face-detect flags further
     * down read these results, so these lines must stay above them.
     */
    private static boolean isPlatformSupportPanaromalib = isPlatformSupportImageEffect && isPlatformSupportPanaromalib();
    private static boolean isPlatformSupportPortraitlib = isPlatformSupportImageEffect && isPlatformSupportPortraitlib();
    private static boolean isPlatformSupportARCHdrlib = isPlatformSupportImageEffect && isPlatformSupportARCHdrlib();
    public static boolean isPlatformSupportStatusDetectLib = isPlatformSupportImageEffect && isPlatformSupportStatusDetectLib();
    private static boolean isPlatformSupportWaterMarklib = isPlatformSupportImageEffect && isPlatformSupportWaterMarklib();
    private static boolean isPlatformSupportAutoBestlib = isPlatformSupportImageEffect && isPlatformSupportAutoBestlib();
    private static boolean isPlatformSupportARCFaceDetectLib = isPlatformSupportImageEffect && isPlatformSupportARCFaceDetectLib();
    private static boolean isPlatformSupportFaceDetectPlusLib = isPlatformSupportImageEffect && isPlatformSupportFaceDetectPlusLib();

    public static boolean isCameraSoundForced = false;
    public static boolean useHalBokeh  = false;
    /**
     * isSupportFeature with a null default: an absent config gives false, and any present value
     * other than the exact string false gives true.
     */
    public static boolean isSupportNight = isSupportFeature("FEATURE_MEDIA_CAMERA_NIGHTSHOT_SUPPORTED", null);
    public static boolean isSupportNightShotFront = isSupportFeature("FEATURE_MEDIA_CAMERA_NIGHTSHOT_SUPPORTED_FRONT", null);
    /**
     * Beauty engine selector. With the default FACE_PLUS_PLUS both isSupportBeauty and
     * isSupportFacePlusPlusFB come out true, while an empty config string turns beauty off
     * altogether.
     */
    public static final String sFaceBeautyOptStr = getConfigWithDefault("FEATURE_MEDIA_CAMERA_BEAUTYSHOT_SUPPORTED", "FACE_PLUS_PLUS");
    public static boolean isSupportBeauty = sFaceBeautyOptStr != null && !"".equals(sFaceBeautyOptStr);
    public static boolean isSupportBokeh = false;
    public static boolean isSupportBokehPostProcess = getConfigWithDefault("FEATURE_CAMERA_MOTION_BOKEH_POST_PROCESS", true);
    public static boolean isSupportPortrait = getConfigWithDefault("FEATURE_MEDIA_CAMERA_PORTRAIT_SUPPORTED", true);
    public static boolean isSupportPortraitFront = getConfigWithDefault("FEATURE_MEDIA_CAMERA_PORTRAIT_SUPPORTED_FRONT", true);
    public static boolean isSupportBeautyVideo = getConfigWithDefault("FEATURE_MEDIA_CAMERA_BEAUTYVIDEO_SUPPORTED", false);
    public static boolean isSupportProfessional = getConfigWithDefault("FEATURE_MEDIA_CAMERA_PROFESSIONAL_MODE_SUPPORTED", true);
    public static boolean isSupportTimeLapseMode = getConfigWithDefault("FEATURE_MEDIA_CAMERA_TIMELAPSE_MODE_SUPPORTED", true);
    public static boolean isSupportSlowMotion = getConfigWithDefault("FEATURE_MEDIA_CAMERA_SLOWMOTION_MODE_SUPPORTED", true);
    public static boolean isSupportSuperMacro = getConfigWithDefault("FEATURE_MEDIA_CAMERA_SUPER_MACRO_MODE_SUPPORTED", true);
    /**
     * Both the config switch and the HDR plugin probe from above must be true.
     */
    public static boolean isSupportArcHDR = getConfigWithDefault("FEATURE_MEDIA_CAMERA_ARC_HDR_SUPPORTED", false) && isPlatformSupportARCHdrlib;
    public static boolean isSupportMtkHDRAlgo = getConfigWithDefault("FEATURE_MEDIA_CAMERA_MTK_HDR_ALGO_SUPPORTED", false);
    public static boolean isSupportSoftLight = getConfigWithDefault("FEATURE_MEDIA_SOFT_LIGHT", true);
    public static boolean isSupportAsdPlugin = getConfigWithDefault("FEATURE_CAMERA_ASD_DETECT", false);
    public static boolean isSupportSettingAsd = getConfigWithDefault("FEATURE_CAMERA_SETTING_ASD", true);
    public static boolean isSupportFacePlusAsd = getConfigWithDefault("FEATURE_CAMERA_FACEPLUS_ASD_DETECT", false);
    public static boolean isSupportMoreLogoInPhotos = getConfigWithDefault("FEATURE_MORE_LOGO_IN_PHOTOS", true);
    public static boolean isSupportFrontCameraDefaultFaceBeauty = getConfigWithDefault("FEATURE_FRONTCAMERA_DEFAULT_FACEBEAUTY", false);
    public static boolean isSupportFaceRestoration = getConfigWithDefault("FEATURE_CAMERA_FACIAL_RESTORATION", false);
    public static boolean isSupportPortraitRepair = getConfigWithDefault("FEATURE_CAMERA_PORTRAIT_REPAIR", false);
    public static int MAX_ZOOM = getConfigWithDefault("FEATURE_CAMERA_MAX_ZOOM", 20);
    public static int VIDEO_MAX_ZOOM = getConfigWithDefault("FEATURE_CAMERA_VIDEO_MAX_ZOOM", 10);
    public static int SLOW_MOTION_AND_NIGHT_MAX_ZOOM = getConfigWithDefault("FEATURE_CAMERA_SLOW_MOTION_AND_NIGHT_MAX_ZOOM", 2);
    public static int SLOW_MOTION_MAX_FPS = getConfigWithDefault("FEATURE_CAMERA_SLOW_MOTION_MAX_FPS", 480);
    public static int BOKEH_MAX_ZOOM = getConfigWithDefault("FEATURE_CAMERA_BOKEH_MAX_ZOOM", 2);
    public static String SAT_PHYSIC_IDS = getConfigWithDefault("FEATURE_SAT_PHYSIC_IDS", "0,2");
    public static boolean isSupportBokeh2x = getConfigWithDefault("FEATURE_CAMERA_BOKEH_2X", false);
    public static int sRaterDetectPeriod = getConfigWithDefault("FEATURE_RATER_DETECT_PERIOD", 8);
    public static int ULTRA_HDR_SWITCH = getConfigWithDefault("FEATURE_CAMERA_ULTRA_HDR_SWITCH", 1);
    public static int ULTRA_HDR_SWITCH_DEFAULT = getConfigWithDefault("FEATURE_CAMERA_ULTRA_HDR_SWITCH_DEFAULT", 1);
    public static String LOWER_PREVIEW_FPS_NTC_TYPE = getConfigWithDefault("FEATURE_LOWER_PREVIEW_FPS_NTC_TYPE", "quiet-therm-usr");
    public static String OFFLINE_LIB_NAME = getConfigWithDefault("FEATURE_OFFLINE_LIB_NAME", "offlineproc_jni");
    public static int LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT = getConfigWithDefault("FEATURE_LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT", 0);
    /**
     * Minimum AE frame rate: property first, then config, then 24.
     */
    public static int AE_FPS_MIN = SystemProperties.getInt("com.taltato.camera.ae.fps.min", getConfigWithDefault("FEATURE_AE_FPS", 24));
    public static int isSupportTopAppCpuLimit = getConfigWithDefault("FEATURE_SUPPORT_TOPAPP_CPU_LIMIT", 0);
    public static boolean isFlashSupportLed = getConfigWithDefault("FEATURE_FLASH_SUPPORT_LED", true);
    public static boolean isFrontSupplementaryLightLeakage = getConfigWithDefault("FEATURE_FRONT_SUPPLEMENTARY_LIGHT_LEAKAGE", false);
    public static boolean isSupportAfLensStatusTracking = SystemProperties.getBoolean("com.taltato.camera.af.lens.upload", getConfigWithDefault("FEATURE_AF_LENS_STATUS_TRACKING", false));

    public static String sWaterMarkFeatureStr = getConfigWithDefault("FEATURE_WATERMARK", "true");
    /**
     * Decided only by whether the watermark library file exists at a fixed vendor path when the
     * class loads.
     */
    public static boolean isSupportWaterMark = isSupportArcWaterMarklib();
    public static boolean isSupportManualFocus = getConfigWithDefault("FEATURE_MEDIA_MANUAL_FOCUS_SUPPORTED", true);
    public static boolean isSupportLongShutterSpeed = getConfigWithDefault("FEATURE_MEDIA_LONG_SHUTTER_SPEED_SUPPORTED", true);
    public static boolean isSupportISO = getConfigWithDefault("FEATURE_MEDIA_ISO", true);
    public static boolean isSupportRawFile = getConfigWithDefault("FEATURE_CAMERA_RAW_FILE", false);
    public static boolean isSupportSmileShot = getConfigWithDefault("FEATURE_MEDIA_CAMERA_SMILESHOT_SUPPORTED", false);
    public static boolean isSupportPictureStruct = getConfigWithDefault("FEATURE_PICTURE_STRUCT", false);
    public static boolean isSupportShutterSound = getConfigWithDefault("FEATURE_MEDIA_CAMERA_SHUTTER_SOUND", true);
    public static boolean isSupportVolumeKeySet = getConfigWithDefault("FEATURE_MEDIA_CAMERA_SET_VOLUME_KEY", false);
    public static boolean isSupportRestoreDefault = getConfigWithDefault("FEATURE_MEDIA_CAMERA_RESTORE_DEFAULT", true);
    public static boolean isSupportLocationSwitch = getConfigWithDefault("FEATURE_MEDIA_CAMERA_LOCATION_KEY", true);
    public static boolean isSupportAMapLocation = getConfigWithDefault("FEATURE_MEDIA_CAMERA_AMAP_LOCATION_KEY", false);
    public static boolean isSupportTouchCapture = getConfigWithDefault("FEATURE_MEDIA_TOUCH_SHUTTER_SUPPORTED", true);
    public static boolean isSupportVideoMute = getConfigWithDefault("FEATURE_VIDEO_MUTE_SUPPORTED", true);
    /**
     * The default is a non-false string, so with no config entry isSupportFeature reports true
     * whether the lookup returns the default or null.
     */
    public static boolean isSupportZSL = isSupportFeature("FEATURE_MEDIA_ZSD_SUPPORTED", "NO_UI_FEATURE_SUPPORTED");
    public static boolean isSupportAntiFliker = getConfigWithDefault("FEATURE_MEDIA_ANTI_FLICKER_SUPPORTED", true);
    public static boolean isSupportBurstCapture = getConfigWithDefault("FEATURE_MEDIA_BURST_CAPTURE_SUPPORTED", true);
    public static boolean isSupportMirror = getConfigWithDefault("FEATURE_MEDIA_CAMERA_FRONT_MIRROR_SUPPORTED", true);
    public static boolean isSupportVideoMirror = getConfigWithDefault("FEATURE_MEDIA_CAMERA_FRONT_VIDEO_MIRROR_SUPPORTED", true);
    public static String sScreenFlashFeatureStr = getConfigWithDefault("FEATURE_MEDIA_SCREEN_FLASH_SUPPORTED", "true");
    /**
     * The comparison is case-sensitive: only the exact string false disables the screen flash, so
     * FALSE or off leave it enabled.
     */
    public static boolean isSupportScreenFlash = sScreenFlashFeatureStr != null && !"false".equals(sScreenFlashFeatureStr);
    public static boolean isSupportPanoramaSwitchDirection = getConfigWithDefault("FEATURE_MEDIA_CAMERA_PANORAMA_SWITCH_DIRECTION", true);
    public static boolean isSupportBackDisplayFaceFrame = getConfigWithDefault("FEATURE_CAMERA_BACK_FACE_FRAME_DISPLAY", true);
    public static boolean isSupportGoogleFilter = getConfigWithDefault("FEATURE_CAMERA_GOOGLE_FILTER", false);
    public static boolean isSupportFilter = true;
    public static boolean isSupportSettingHdr = getConfigWithDefault("FEATURE_CAMERA_SETTING_HDR", true);
    public static boolean isSupportForceHdr = getConfigWithDefault("FEATURE_CAMERA_FORCE_HDR", false);
    public static boolean isSupportBlockedDetect = getConfigWithDefault("FEATURE_CAMERA_BLOCKED_DETECT", false);
    public static boolean isSupportMtkABF = isMTK && getConfigWithDefault("FEATURE_CAMERA_MTK_ABF_MODE_KEY", false);
    public static boolean isSuperNightLiteShowAnim = getConfigWithDefault("FEATURE_SUPER_NIGHT_LITE_SHOW_ANIM", false);
    public static final String sMotionPhotoOptStr = getConfigWithDefault("FEATURE_CAMERA_MOTION_PHOTO", "setting");
    /**
     * Unlike the screen-flash check this comparison ignores case, so FALSE disables motion photo;
     * the default value setting enables it.
     */
    public static boolean isSupportMotionPhoto = sMotionPhotoOptStr != null && !"false".equalsIgnoreCase(sMotionPhotoOptStr);
    public static boolean isSupportStorage = getConfigWithDefault("FEATURE_MEDIA_CAMERA_STORAGE_SUPPORTED", false);
    public static boolean isSupportFingerPrint = getConfigWithDefault("FEATURE_MEDIA_FINGER_PRINT_CAPTURE_SUPPORTED", true);
    public static boolean isSupportVideoStabilization = getConfigWithDefault("FEATURE_MEDIA_VIDEO_STABILIZATION_SUPPORTED", true);
    public static boolean isSupportVideoNight = getConfigWithDefault("FEATURE_MEDIA_VIDEO_3DNR_SUPPORTED", true);
    public static boolean isSupportVideoZoom = getConfigWithDefault("FEATURE_MEDIA_VIDEO_ZOOM_SUPPORTED", true);
    public static boolean isSupportVideoStabilizationFront = getConfigWithDefault("FEATURE_MEDIA_VIDEO_STABILIZATION_SUPPORTED_FRONT", false);
    public static boolean isSupportAdjustScreenBright = getConfigWithDefault("FEATURE_MEDIA_ADJUST_SCREEN_BRIGHT_SUPPORTED", true);
    public static boolean isSupportAutoBestShot = getConfigWithDefault("FEATURE_MEDIA_AUTO_BEST_SHOT", false) && isPlatformSupportAutoBestlib;
    public static boolean isSupportAutoBestInGoogleFilter = getConfigWithDefault("FEATURE_MEDIA_AUTO_BEST_SHOT_IN_FILTER", false);
    public static boolean isSupportPlatformAutoBestShot = getConfigWithDefault("FEATURE_MEDIA_PLATFORM_AUTO_BEST_SHOT", false);
    public static String sShortVideoOptionStr = getConfigWithDefault("FEATURE_MEDIA_VIDEO_SHORT_VIDEO_SUPPORTED", "false");
    /**
     * The String overload returns the non-null default when the config is absent, so calling
     * equals is safe; any value other than exactly false turns short video on.
     */
    public static boolean isSupportShortVideo = !sShortVideoOptionStr.equals("false");
    public static boolean isSupportARCFaceDetectFront = getConfigWithDefault("FEATURE_MEDIA_CAMERA_ARC_FACE_DETECT_FRONT_SUPPORTED", false) && isPlatformSupportARCFaceDetectLib;
    public static boolean isSupportARCFaceDetectBack = getConfigWithDefault("FEATURE_MEDIA_CAMERA_ARC_FACE_DETECT_BACK_SUPPORTED", false) && isPlatformSupportARCFaceDetectLib;
    public static boolean isSupportFaceDetectPlus = false;
    /**
     * Checked once at class load: any file or directory named dual_camera in the external storage
     * root turns on the dual-camera view.
     */
    public static boolean isShowDualCameraView = new File(Environment.getExternalStorageDirectory(), "dual_camera").exists();
    public static boolean isSupportVideoFullSizeOutput = getConfigWithDefault("FEATURE_MEDIA_CAMERA_VIDEO_FULL_SIZE_OUTPUT", false);
    public static boolean isSupportOdmDemoWaterMark = getConfigWithDefault("FEATURE_ODM_DEMO_WATER_MARK", false);
    public static boolean isSupportCapturePreviewThumbnail = getConfigWithDefault("FEATURE_CAPTURE_PREVIEW_THUMBNAIL", true);
    public static boolean isSupportBlurInSetting = getConfigWithDefault("FEATURE_BLUR_IN_SETTING_FRAGMENT", false);
    public static boolean isSupportLinearLayoutSettingUI = getConfigWithDefault("FEATURE_LINEAR_LAYOUT_SETTING_UI", true);
    public static boolean isSupportBottomModeItemStyleText = getConfigWithDefault("FEATURE_BOTTOM_MODE_ITEM_STYLE_TEXT", false);
    public static boolean isSupportOnlyFramingLines = getConfigWithDefault("FEATURE_ONLY_FRAMING_LINES_SUPPORTED", false);
    public static boolean isSupportExposureMetering = getConfigWithDefault("FEATURE_EXPOSURE_METERING", true);
    public static boolean isSupportBehaviorStatistics = getConfigWithDefault("FEATURE_BEHAVIOR_STATISTICS", false);
    public static boolean isSupportUILayout16_10 = getConfigWithDefault("FEATURE_UI_LAYOUT_16_10", false);
    public static boolean isSupportUILayout18_9 = getConfigWithDefault("FEATURE_UI_LAYOUT_18_9", false);
    public static boolean isSupportUILayout19_9 = getConfigWithDefault("FEATURE_UI_LAYOUT_19_9", false);
    public static boolean isSupportUILayout20_9 = getConfigWithDefault("FEATURE_UI_LAYOUT_20_9", false);
    public static boolean isSupportLayoutInDisplayCutout = getConfigWithDefault("FEATURE_LAYOUT_IN_DISPLAY_CUTOUT", true);
    public static boolean isSupportVideoQuality480P = getConfigWithDefault("FEATURE_MEDIA_CAMERA_VIDEO_QUALITY_480P", false);
    public static boolean isSupportLensSwitch = getConfigWithDefault("FEATURE_CONTROL_LENS_SWITCH", true);
    public static boolean isSupportQuota = getConfigWithDefault("FEATURE_STORAGE_QUOTA_SUPPORTED", true);
    /**
     * Reads isSupportBeauty from higher up, so beauty must already be resolved; a disabled beauty
     * engine forces this flag false whatever the config says.
     */
    public static boolean isSupportNewBeautyLib = getConfigWithDefault("FEATURE_USE_NEW_FACE_BEAUTY_LIB", true) && isSupportBeauty;
    public static String sVideoFpsLimitation = getConfigWithDefault("FEATURE_VIDEO_FPS_LIMIT_FOR_ID", TEMPLATE_VIDEO_FPS_LIMITATION);
    @Deprecated
    public static boolean isSupportConfigVideoFpsLimit = isSupportFeature("FEATURE_VIDEO_FPS_LIMIT", VIDEO_FPS_LIMIT);
    public static boolean isSupportFrontVideoFaceDetect = getConfigWithDefault("FEATURE_FRONT_VIDEO_FACE_DETECT", true);
    public static boolean isSupportGoogleLens = getConfigWithDefault("FEATURE_GOOGLE_LENS", true);
    /**
     * HDR auto needs the HDR setting to be supported as well as its own config entry.
     */
    public static boolean isSupportHdrAuto = isSupportSettingHdr && getConfigWithDefault("FEATURE_HDR_AUTO", false);

    public static boolean isSupportCountDownFlash = getConfigWithDefault("FEATURE_COUNTDOWN_FLASH", false);
    public static boolean isSupportCountDownLed = getConfigWithDefault("FEATURE_COUNTDOWN_LED", true);
    public static boolean isSupportGenderEstimate = false;
    public static int GENDER_ESTIMATE_MALE_SOFTEN = getConfigWithDefault("GENDER_ESTIMATE_MALE_SOFTEN", 20);
    public static int GENDER_ESTIMATE_FEMALE_SOFTEN = getConfigWithDefault("GENDER_ESTIMATE_FEMALE_SOFTEN", 30);
    public static int GENDER_ESTIMATE_MALE_WHITENING = getConfigWithDefault("GENDER_ESTIMATE_MALE_WHITENING", 20);
    public static int GENDER_ESTIMATE_FEMALE_WHITENING = getConfigWithDefault("GENDER_ESTIMATE_FEMALE_WHITENING", 30);
    public static int GENDER_ESTIMATE_MALE_ROSY = getConfigWithDefault("GENDER_ESTIMATE_MALE_ROSY", 10);
    public static int GENDER_ESTIMATE_FEMALE_ROSY = getConfigWithDefault("GENDER_ESTIMATE_FEMALE_ROSY", 10);
    public static boolean GENDER_DISTINGUISH_MALE_FEMALE = getConfigWithDefault("GENDER_DISTINGUISH_MALE_FEMALE", true);
    public static int SCREEN_FLASH_TIMEOUT = getConfigWithDefault("mScreenFlashTimeout", 7000);
    //-----------------------------------------------------------------------
    // product config
    public static boolean isSupportFrontCamZoom = getConfigWithDefault("FEATURE_FRONT_CAMERA_ZOOM", false);
    public static boolean isSupportFrontTimeLapse = getConfigWithDefault("FEATURE_FRONT_TIME_LAPSE", false);
    public static boolean isSupportNewZoomUI = getConfigWithDefault("FEATURE_NEW_ZOOM_UI", false);
    public static boolean isSupportZoomTip = getConfigWithDefault("FEATURE_ZOOM_TIP", true);
    public static boolean isSupportFastShot = getConfigWithDefault("FEATURE_FAST_SHOT", false);
    public static boolean isSupportScrollableBottomModeUINode = getConfigWithDefault("FEATURE_SCROLLABLE_BOTTOM_MODE_SUPPORTED", false);
    public static boolean isSupportFocusStateUI = getConfigWithDefault("FEATURE_FOCUS_STATE_UI", false);
    public static boolean isSupportThirdPartyCancelBtn = getConfigWithDefault("FEATURE_THIRD_PARTY_CANCEL_BTN", true);
    public static boolean isSupportOfflineBokeh = getConfigWithDefault("FEATURE_OFFLINE_BOKEH",false);
    public static String sQcVendorStruct = getConfigWithDefault("FEATURE_VENDOR_STRUCT", QCOM_VENDOR_STRUCT);
    public static boolean isSupportCropBokehSize = getConfigWithDefault("FEATURE_CROP_BOKEH_SIZE", false);
    public static boolean isSupportContinuousShotAt48M = getConfigWithDefault("FEATURE_CONTINUOUS_SHOT_AT_48M", false);
    public static boolean isSupportInterpolationSize = isSupportFeature("FEATURE_INTERPOLATION_SIZE", "false");
    public static boolean isSupportAsyncCameraClose = isSupportFeature("FEATURE_ASYNC_CAMERA_CLOSE", "false");
    public static boolean isSupportLocalHDR = isSupportFeature("FEATURE_LOCAL_HDR", "true");
    public static boolean isSupportLocalWater = isSupportFeature("FEATURE_LOCAL_WATER", "true");
    public static boolean isSupportLocalASD = isSupportFeature("FEATURE_LOCAL_ASD", "true");
    public static boolean isSupportLocalBokeh = isSupportFeature("FEATURE_LOCAL_BOKEH", "false");
    public static boolean isSupportLocalPanorama = isSupportFeature("FEATURE_LOCAL_PANORAMA", "true");
    public static boolean isSupportQRScanning = getConfigWithDefault("FEATURE_QR_SCANNING", true);
    public static boolean isSupportPhotoModePreviewPhoto = isSupportFeature("FEATURE_NORMAL_MODE_PREVIEW_PHOTO", "false");
    /**
     * Null unless slow motion is supported. getSlowMotionSize parses it into a Size on first use.
     * The null default can only bind to the String overload, so that is the one chosen.
     */
    public static String sSlowMotionSizeStr = isSupportSlowMotion ? getConfigWithDefault("FEATURE_SLOW_MOTION_SIZE", null) : null;
    public static boolean isSupportMediaStore = isSupportFeature("FEATURE_ENABLE_USE_MEDIASTORE", "true");
    public static boolean isSupportFilenameIncludeMode = getConfigWithDefault("FEATURE_FILENAME_INCLUDE_MODE", false);
    public static boolean isSupportReprocess = isSupportFeature("FEATURE_REPROCESS", "false");

    /**
     * Because && binds tighter than ||, panorama is on when the local panorama feature is on, or
     * when both the panorama config and the panorama plugin probe agree.
     */
    public static boolean isSupportPanorama = isSupportLocalPanorama || getConfigWithDefault("FEATURE_MEDIA_CAMERA_PANORAMA_SUPPORTED", false) && isPlatformSupportPanaromalib;
    public static boolean isSupportPanoramaNight = getConfigWithDefault("FEATURE_MEDIA_CAMERA_PANORAMA_NIGHT_SUPPORTED", false);
    /**
     * Raw config text; it may be null, which the other lookups in this class treat as no entry.
     */
    public static String skipCameraId = getConfigValue("FEATURE_SKIP_LENS_ID");
    public static boolean isSupportAECWarmStart = false;
    public static boolean isSupportVideoSHDR = true;
    public static boolean isSupportCameraOIS = true;
    public static final boolean isSupportFoodAndFlowerNewTuningTag = getConfigWithDefault("FEATURE_SUPPORT_FOODANDFLOWER_NEWTUNINGTAG", false);

    /**
     * SystemProperties.getInt returns an int that is widened into these float fields, so the
     * property must be a whole number such as 5 or 30.
     */
    public static float sResetTouchAeAfThreshold = SystemProperties.getInt("com.taltato.camera.resetaf.threshold", 5);
    public static float sResetTouchAeAfDegree = SystemProperties.getInt("com.taltato.camera.resetaf.degree", 30);

    public static boolean throwCameraError = SystemProperties.getBoolean("com.taltato.camera.throwCameraError", false);
    /**
     * This flag and the next evaluate the same expression. The library path is built from
     * OFFLINE_LIB_NAME, which is declared above, so its value is already set when the probe runs.
     */
    public static boolean isSupportQCOMOffline = SystemProperties.getBoolean("com.taltato.camera.algo.offline", true) && isPlatformSupportOfflineLib();
    public static boolean isSupportOffline = SystemProperties.getBoolean("com.taltato.camera.algo.offline", true) && isPlatformSupportOfflineLib();

    /**
     * All three must agree: the config (default true), the property (default true) and the
     * presence of the offline library file.
     */
    public static boolean isSupportMMFOffline = getConfigWithDefault("FEATURE_CAMERA_QCOM_OFFLINE_MMF", true) && SystemProperties.getBoolean("com.taltato.camera.offline.mmf", true) && isPlatformSupportOfflineLib();
    public static boolean isSupportHdr10Plus = false;

    /**
     * SAT for photo is off unless the property or config enables it, while the video variant on
     * the next line defaults to on.
     */
    public static boolean isSupportSAT = SystemProperties.getBoolean("com.taltato.camera.sat", getConfigWithDefault("FEATURE_CAMERA_DEFAULT_SUPPORT_SAT", false));
    public static boolean isVideoSupportSAT = SystemProperties.getBoolean("com.taltato.camera.video.sat", getConfigWithDefault("FEATURE_CAMERA_VIDEO_SUPPORT_SAT", true));
    public static boolean isSupportModeCameraSyncRelease = true;
    public static float sFrontCameraDefaultCropRatio = getConfigWithDefault("FEATURE_CAMERA_FRONT_DEFAULT_CROP_RATIO", 0.0f);
    public static float sFrontCameraMinCropRatio = getConfigWithDefault("FEATURE_CAMERA_FRONT_MIN_CROP_RATIO", 0.0f);
    public static boolean isSupportSuperPortrait = getConfigWithDefault("FEATURE_CAMERA_SUPER_PORTRAIT", true);

    public static String sSensorBayerPatternFront = getConfigWithDefault("FEATURE_CAMERA_BAYER_PATTERN_FRONT", "BGGR");
    public static String sSensorBayerPatternRear = getConfigWithDefault("FEATURE_CAMERA_BAYER_PATTERN_REAR", "BGGR");
    public static String sSensorBayerPatternUw = getConfigWithDefault("FEATURE_CAMERA_BAYER_PATTERN_UW", "GBRG");

    public static int sMorphoSensorBayerPatternFront = getConfigWithDefault("FEATURE_CAMERA_MORPHO_BAYER_PATTERN_FRONT", 0x48);
    public static int sMorphoSensorBayerPatternRear = getConfigWithDefault("FEATURE_CAMERA_MORPHO_BAYER_PATTERN_REAR", 0x4A);
    public static int sMorphoSensorBayerPatternUw = getConfigWithDefault("FEATURE_CAMERA_MORPHO_BAYER_PATTERN_UW", 0x49);

    public static boolean isSupportSuperNightLite = getConfigWithDefault("FEATURE_CAMERA_SUPER_NIGHT_LITE", false);

    public static boolean isSupportLDC = getConfigWithDefault("FEATURE_CAMERA_LIB_DISTORTION_CORRECTION", false);

    public static boolean isSupportSensorPixelMode = getConfigWithDefault("FEATURE_CAMERA_SENSOR_PIXEL_MODE", true);
    public static boolean isSupportSuperNight = SystemProperties.getBoolean("com.taltato.camera.algo.superNight", getConfigWithDefault("FEATURE_CAMERA_SUPER_NIGHT", true));

    public static boolean isSupportNightVideoUW = getConfigWithDefault("FEATURE_CAMERA_NIGHT_VIDEO_UW", false);

    public static boolean isVideoStabilizationAlwaysOn = getConfigWithDefault("FEATURE_VIDEO_STABILIZATION_ALWAYS_ON", false);

    public static boolean isSupportNightVideoFront = getConfigWithDefault("FEATURE_CAMERA_NIGHT_VIDEO_FRONT", false);
    public static boolean isSupportVideoSHDRFront = getConfigWithDefault("FEATURE_CAMERA_VIDEO_SHDR_FRONT", false);
    public static boolean isSupportVideoSHDRUW = getConfigWithDefault("FEATURE_CAMERA_VIDEO_SHDR_UW", false);

    public static boolean isSupportDetectDocUW = getConfigWithDefault("FEATURE_CAMERA_DETECT_DOC_UW", true);
    public static boolean isSupportDetectDoc = getConfigWithDefault("FEATURE_SUPPORT_CAMERA_DETECT_DOC", false);
    public static int sVideo30FPSLowerLimit = SystemProperties.getInt("com.taltato.camera.video.ae.fps30.lower", getConfigWithDefault("FEATURE_CAMERA_VIDEO_30FPS_LOWER_LIMIT", 29));
    /**
     * Chained default: the 4K limit uses the property, then the config, then
     * sVideo30FPSLowerLimit. With nothing set anywhere that chain ends at 29 from the line above,
     * and the night limit below chains the same way.
     */
    public static int sVideo4K30FPSLowerLimit = SystemProperties.getInt("com.taltato.camera.video.ae.4k.fps30.lower", getConfigWithDefault("FEATURE_CAMERA_VIDEO_4K_30FPS_LOWER_LIMIT", sVideo30FPSLowerLimit));
    public static int sVideo60FPSLowerLimit = SystemProperties.getInt("com.taltato.camera.video.ae.fps60.lower", getConfigWithDefault("FEATURE_CAMERA_VIDEO_60FPS_LOWER_LIMIT", 59));
    public static int sVideoNight30FPSLowerLimit = SystemProperties.getInt("com.taltato.camera.video.night.ae.fps30.lower", getConfigWithDefault("FEATURE_CAMERA_VIDEO_NIGHT_30FPS_LOWER_LIMIT",  sVideo30FPSLowerLimit));

    public static boolean isPhotoSupportBeautyFront = getConfigWithDefault("FEATURE_CAMERA_PHOTO_BEAUTY_FRONT", false);
    public static boolean sSupportedVideoSuperEis  = getConfigWithDefault("FEATURE_CAMERA_VIDEO_SUPER_EIS_SUPPORTED", false);

    /**
     * The int literal -1 picks the int overload, so a fractional config value such as 0.8 throws
     * rather than being read as a float.
     */
    public static float sSuperPortraitThreshold = getConfigWithDefault("FEATURE_CAMERA_SUPER_PORTRAIT_THRESHOLD", -1);
    public static float sPortraitZoomCompensationValue = getConfigWithDefault("PORTRAIT_ZOOM_COMPENSATION_VALUE", 0.0f);

    public static boolean sSupportedRemovePurpleEdge  = SystemProperties.getBoolean("com.taltato.camera.algo.removePurpleEdge", getConfigWithDefault("FEATURE_CAMERA_REMOVE_PURPLE_EDGE", false));

    public static boolean is4k60SupportSat = getConfigWithDefault("FEATURE_CAMERA_4K_60FPS_SAT_SUPPORT", false);

    public static boolean is4k60Support = getConfigWithDefault("FEATURE_CAMERA_4K_60FPS_SUPPORT", true);

    public static boolean needFixedBlackLevelUnderNight = getConfigWithDefault("FEATURE_CAMERA_NEED_FIXED_BLACKLEVEL_UNDER_NIGHT", false);
    public static boolean isSlowMotion4kSupport = isSupportSlowMotion && getConfigWithDefault("FEATURE_CAMERA_SLOW_MOTION_4K_SUPPORT", true);

    public static boolean isVideoSuperEisOnlyUwSupport = getConfigWithDefault("FEATURE_CAMERA_VIDEO_SUPEREIS_ONLY_UW_SUPPORT", false);

    public static boolean isVideoSuperEisZoomSupport  = getConfigWithDefault("FEATURE_CAMERA_VIDEO_SUPEREIS_ZOOM_SUPPORT", true);

    public static boolean isVideoSuperEis60FpsSupport  = getConfigWithDefault("FEATURE_CAMERA_VIDEO_SUPEREIS_60FPS_SUPPORT", true);

    public static int sVideo1080PBitrate  = getConfigWithDefault("FEATURE_CAMERA_VIDEO_1080P_BITRATE", 0);
    public static int sVideo4kBitrate  = getConfigWithDefault("FEATURE_CAMERA_VIDEO_4K_BITRATE", 0);

    public static int sTimeLapse1080PBitrate  = getConfigWithDefault("FEATURE_CAMERA_TIME_LAPS_1080P_BITRATE", 0);
    public static int sTimeLapse4KBitrate  = getConfigWithDefault("FEATURE_CAMERA_TIME_LAPS_4K_BITRATE", 0);

    public static boolean isVideoSatOnly1080p30fpsSupport = getConfigWithDefault("FEATURE_CAMERA_VIDEO_SAT_ONLY_1080P30FPS_SUPPORT", false);

    public static boolean isVideo4kUWSupport = getConfigWithDefault("FEATURE_CAMERA_VIDEO_4K_UW", true);

    public static boolean isPhotoSupportRawHdr = SystemProperties.getBoolean("com.taltato.camera.photo.rawhdr", getConfigWithDefault("FEATURE_CAMERA_PHOTO_SUPPORT_RAWHDR", true));

    public static int sWbTemperatureMaxValue = SystemProperties.getInt("com.taltato.camera.wb.temp.max", getConfigWithDefault("FEATURE_CAMERA_WB_TEMP_MAX_VALUE", 85));

    public static int sWatermarkStyle = getConfigWithDefault("FEATURE_CAMERA_WATERMARK_STYLE", 0);

    public static boolean isSupportAltekFringeReduction = SystemProperties.getBoolean("com.taltato.camera.altek.depurple", getConfigWithDefault("FEATURE_ALTEK_FRINGE_REDUCTION", false));

    public static boolean isSupportDisplayP3 = SystemProperties.getBoolean("com.taltato.camera.display.p3", true);

    public static boolean sFrontRemosaicSupport = SystemProperties.getBoolean("com.taltato.camera.front.remosaic.support", getConfigWithDefault("FEATURE_CAMERA_FORNT_REMOSAIC_SUPPORTED", true));

    public static int sDisableHdrLuxThresholdMain = getConfigWithDefault("FEATURE_CAMERA_DISABLE_HDR_LUX_THRESHOLD_MAIN", 999);
    public static int sDisableHdrLuxThresholdUW = getConfigWithDefault("FEATURE_CAMERA_DISABLE_HDR_LUX_THRESHOLD_UW", 999);

    public static int FACE_DETECTION_PERIOD = SystemProperties.getInt("com.taltato.video.fps60.face_detection_period", getConfigWithDefault("FACE_DETECTION_PERIOD", 10));

    public static boolean isSupportHalCountdownGlyph = getConfigWithDefault("FEATURE_HAL_COUNTDOWN_GLYPH", false);
    public static boolean isSupportBlackWhiteFilter = getConfigWithDefault("FEATURE_BLACK_WHITE_SUPPORT", false);

    public static boolean isNeedSendPlaceHorizontal = getConfigWithDefault("FEATURE_NEED_SEND_PLACE_HORIZONTAL", false);

    public static int sMotionEvLowValue = SystemProperties.getInt("com.taltato.camera.motioncapture.evbrightnesslow", getConfigWithDefault("FEATURE_MOTION_EV_LOW_VALUE", -24));
    public static int sMotionDaytimeSpeedThreshold = SystemProperties.getInt("com.taltato.camera.motioncapture.daytime.threshold", getConfigWithDefault("FEATURE_MOTION_DAYTIME_THRESHOLD", 15));
    public static int sMotionNightSpeedThreshold = SystemProperties.getInt("com.taltato.camera.motioncapture.night.threshold", getConfigWithDefault("FEATURE_MOTION_NIGHT_THRESHOLD", 15));
    public static int sMotionDetectLuxIndexLowThreshold = SystemProperties.getInt("com.taltato.camera.motioncapture.daytime.luxindex.lower.threshold", getConfigWithDefault("FEATURE_MOTION_DETECT_LUX_INDEX_LOW_THRESHOLD", 100));
    public static int sMotionDetectLuxIndexMiddleThreshold = SystemProperties.getInt("com.taltato.camera.motioncapture.daytime.luxindex.upper.threshold", getConfigWithDefault("FEATURE_MOTION_DETECT_LUX_INDEX_MIDDLE_THRESHOLD", 320));
    public static int sMotionDetectLuxIndexHighThreshold = SystemProperties.getInt("com.taltato.camera.motioncapture.night.luxindex.upper.threshold", getConfigWithDefault("FEATURE_MOTION_DETECT_LUX_INDEX_HIGH_THRESHOLD", 380));

    public static boolean isSupportUltraHDR = SystemProperties.getBoolean("com.taltato.camera.ultra-hdr",false);

    public static boolean isSupportCameraBrightnessConfig = SystemProperties.getBoolean("com.taltato.camera.brightness.control", getConfigWithDefault("FEATURE_CAMERA_BRIGHTNESS_CONTROL", true));
    public static String brightnessIncrementValue = SystemProperties.get("com.taltato.camera.brightness.increment.value", "0.2");
    public static boolean isSupportVideoRedLight = SystemProperties.getBoolean("com.taltato.camera.video.redlight", getConfigWithDefault("FEATURE_CAMERA_VIDEO_RED_LIGHT", false));
    public static boolean isSupportDoubleLightSensor = getConfigWithDefault("FEATURE_DOUBLE_LIGHT_SENSOR", true);

    public static boolean isSupportPowerTestDebug = SystemProperties.getBoolean("com.taltato.camera.power.display.test", false);

    public static boolean isSupportFullScreensP3 = SystemProperties.getBoolean("com.taltato.camera.full.scenes.p3", getConfigWithDefault("FEATURE_FULL_SCREENS_P3", true));
    public static boolean isSupportNCF = getConfigWithDefault("FEATURE_NCF", false);
    public static final boolean isNcfCaptureModeEnable = SystemProperties.getBoolean("com.taltato.camera.ncf.capturemode.enable", getConfigWithDefault("FEATURE_NCF_CaptureModeEnable", true));
    public static boolean openNCFSimulation = SystemProperties.getBoolean("com.taltato.camera.ncf.simulation", false);
    public static boolean dumpNcfSimulate = SystemProperties.getBoolean("com.taltato.camera.ncf.simulation.dump",false);
    public static int isSupportScreenDisplayP3 = SystemProperties.getInt("com.taltato.camera.screen.display.p3", getConfigWithDefault("FEATURE_SCREEN_DISPLAY_P3", 1));

    public static boolean isSupportPanoramaV2 = getConfigWithDefault("FEATURE_SUPPORT_PANORAMA_V2", false);

    public static boolean isAlgoPolicyVersion1 = getConfigWithDefault("FEATURE_ALGO_POLICY_VERSION_1", false);

    public static boolean isEnableMutualExclusion = getConfigWithDefault("FEATURE_ENABLE_MUTUAL_EXCLUSION", false);

    public static final boolean isOfflineSupportMultiTuning = getConfigWithDefault("FEATURE_OFFLINE_SUPPORT_MULTI_TUNING", false);

    public static final int sNightShutterDelay = SystemProperties.getInt("com.taltato.camera.night.shutter", getConfigWithDefault("FEATURE_NIGHT_SHUTTER_DELAY", 0));

    public static final boolean isPhotoModeNeedSetMinFps = getConfigWithDefault("FEATURE_PHOTO_MODE_NEED_SET_MIN_FPS", false);

    public static final boolean isFrontAllAspectRatioSupportUpscale = getConfigWithDefault("FEATURE_FRONT_ALL_ASPECT_RATIO_SUPPORT_UPSCALE", false);

    public static boolean isSupportBlurProcessingPreview = SystemProperties.getBoolean("com.taltato.camera.blur.processing", getConfigWithDefault("FEATURE_BLUR_PROCESSING_PREVIEW", false));

    /**
     * Float default, so a malformed config value falls back to 0.0 here.
     */
    public static final float sInSensorZoomRatio = getConfigWithDefault("FEATURE_INSENSORZOOM_RATIO", 0.0f);

    public static final int sInSensorZoomIsoLowThreshold = SystemProperties.getInt("com.taltato.camera.insensorzoom.low.threshold", getConfigWithDefault("FEATURE_INSENSORZOOM_ISO_LOW_THRESHOLD", 210));
    public static final int sInSensorZoomIsoHighThreshold = SystemProperties.getInt("com.taltato.camera.insensorzoom.high.threshold", getConfigWithDefault("FEATURE_INSENSORZOOM_ISO_HIGH_THRESHOLD", 560));
    public static final int sInSensorZoomIsoTouchOffset = SystemProperties.getInt("com.taltato.camera.insensorzoom.touch.offset", getConfigWithDefault("FEATURE_INSENSORZOOM_ISO_TOUCH_OFFSET", 210));
    public static final int sInSensorZoomIsoTouchLowBound = SystemProperties.getInt("com.taltato.camera.insensorzoom.touch.lowBound", getConfigWithDefault("FEATURE_INSENSORZOOM_ISO_TOUCH_LOWBOUND", 140));
    public static final int sHdr5NightLuxIndexThreshold = SystemProperties.getInt("com.taltato.camera.hdr5.night.threshold", getConfigWithDefault("FEATURE_HDR5_NIGHT_LUX_THRESHOLD", 250));
    public static final int sCameraPhotoModeThermalPolicy = getConfigWithDefault("FEATURE_CAMERA_PHOTO_THERMAL_POLICY", 10);
    public static  boolean isFrontFocalLenthThreshold = getConfigWithDefault("FEATURE_FOCALLENGTH_THRESHOLD", false);
    /**
     * Focal-length options are kept as text, with x separating entries and mm suffixes on single
     * values.
     */
    public static  String frontFocalLenthThreshold = getConfigWithDefault("FEATURE_FOCALLENGTH_FRONT_THRESHOLD", "21x25");
    public static  String backFocalLenthThreshold = getConfigWithDefault("FEATURE_FOCALLENGTH_BACK_THRESHOLD", "14x24x35x50x85");
    public static  String backFocalLenthDefaultThreshold = getConfigWithDefault("FEATURE_FOCALLENGTH_BACK_DEFAULT_THRESHOLD", "35mm");
    public static  String frontFocalLenthDefaultThreshold = getConfigWithDefault("FEATURE_FOCALLENGTH_FRONT_DEFAULT_THRESHOLD", "25mm");
    public static  String frontFocalLenthVidTimThreshold = getConfigWithDefault("FEATURE_FOCALLENGTH_FRONT_VIDEO_TIMELAPSE_THRESHOLD", "21mm");
    public static  String backFocalLenthHighQualityPanoThreshold = getConfigWithDefault("FEATURE_FOCALLENGTH_BACK_HIGHQUALITY_PANO_THRESHOLD", "24mm");
    public static  String backFocalLenthVideoActionModeThreshold = getConfigWithDefault("FEATURE_FOCALLENGTH_BACK_VIDEO_ACTIONMODE_THRESHOLD", "14mm");
    /**
     * mapFocalToZoomRatio reads only the first two characters of this value, of
     * wideLenFocalLength35mmFilm and of frontFocalLenthVidTimThreshold as a number, so each must
     * begin with two digits; the default 24mm gives 24.
     */
    public static  String baseFocalLength35mmFilmX1 = getConfigWithDefault("FEATURE_BASE_FOCAL_LENGTH_35MM_FILM_X1", "24mm");
    public static  String wideLenFocalLength35mmFilm = getConfigWithDefault("FEATURE_WIDE_LEN_FOCAL_LENGTH_35MM_FILM", "14mm");
    public static  String macroLenFocalLength35mmFilm = getConfigWithDefault("FEATURE_MACRO_FOCAL_LENGTH_35MM_FILM", "28mm");
    public static  String lenFocalLength50mmFilm = getConfigWithDefault("FEATURE_FOCAL_LENGTH_50MM_FILM", "50mm");
    public static  String lenFocalLength85mmFilm = getConfigWithDefault("FEATURE_FOCAL_LENGTH_85MM_FILM", "85mm");
    public static  String expertEVValueThreshold  = getConfigWithDefault("FEATURE_EXPERT_EV_VALUE_THRESHOLD","-4EV:-3EV:-2EV:-1EV:0EV:+1EV:+2EV:+3EV:+4EV");

    public static final boolean isSupportColorMode = SystemProperties.getBoolean("com.taltato.camera.color.mode",getConfigWithDefault("FEATURE_COLOR_MODE", false));
    public static  String backFocalValueThreshold = getConfigWithDefault("FEATURE_BACK_FOCALLENGTH_VALUE_THRESHOLD", "5.56");
    public static  String backSensorDiagonalLengthThreshold  = getConfigWithDefault("FEATURE_BACK_SENSOR_DIAGONAL_LENGTH_THRESHOLD","10.2");
    public static  String frontFocalValueThreshold  = getConfigWithDefault("FEATURE_FRONT_FOCALLENGTH_VALUE_THRESHOLD","5.56");
    public static  String frontSensorDiagonalLengthThreshold  = getConfigWithDefault("FEATURE_FRONT_SENSOR_DIAGONAL_LENGTH_THRESHOLD","10.2");

    public static  String backSuperWideFocalValueThreshold = getConfigWithDefault("FEATURE_SUPERWIDE_BACK_FOCALLENGTH_VALUE_THRESHOLD", "2.15");
    public static  String superWidebackSensorDiagonalLengthThreshold = getConfigWithDefault("FEATURE_SUPERWIDE_SENSOR_DIAGONAL_LENGTH_THRESHOLD", "6.53");
    public static  String singleBokehValueShineTreshold = getConfigWithDefault("FEATURE_SINGLE_BOKEH_VALUE_SHINE_THRESHOLD","2");
    public static  String singleBokehValueShineLevel = getConfigWithDefault("FEATURE_SINGLE_BOKEH_VALUE_SHINE_LEVEL", "24");

    public static final boolean isSupportBokehZoom2xTele = getConfigWithDefault("FEATURE_SUPPORT_BOKEH_ZOOM_2X_TELE", false);
    public static final boolean isSupportTeleViewHelper = getConfigWithDefault("FEATURE_SUPPORT_TELEVIEWHELPER", false);
    /**
     * Both tele-helper ratios use int literals, so the int overload applies and their config
     * values must be whole numbers even though the fields are float.
     */
    public static final float sTeleViewHelperVisibleZoomRatio = getConfigWithDefault("FEATURE_TELE_VIEW_HELPER_VISIBLE_ZOOM_RATIO", 15);
    public static final float sTeleViewHelperFixedZoomRatio = getConfigWithDefault("FEATURE_TELE_VIEW_HELPER_FIXED_ZOOM_RATIO", 8);
    public static int sFlashLuxFrontThreshold = SystemProperties.getInt("com.taltato.camera.front.flash.threshold", getConfigWithDefault("FEATURE_FLASH_LUX_FRONT_THRESHOLD", 380));
    public static  boolean isRemoveGDepth = getConfigWithDefault("FEATURE_REMOVE_G_DEPTH", false);

    public static  boolean isChangeBackCameraCaptureSize = getConfigWithDefault("FEATURE_CHANGE_BACK_CAMERA_CAPTURE_SIZE", false);

    public static boolean isSupportStRawHDRV1 = getConfigWithDefault("FEATURE_SUPPORT_ST_RAWHDR_V1", false);
    public static final boolean isLegacyV2SubMode = SystemProperties.getBoolean("com.taltato.camera.legacy.mode", getConfigWithDefault("FEATURE_LEGACY_SUB_MODE", false));


    // product config
    public static final ProductName sProductName;

    static {
        // Static blocks and field initializers run in source order, so sProductName is assigned
        // only here; the fields declared above this block cannot rely on it.
        final String deviceName = FeatureConfig.get("ro.product.device", false);
        LogUtil.d(TAG, "Get ro.product.device=" + deviceName);
        // Null when the device name matches no entry, after which isProductOf throws.
        sProductName = ProductName.find(deviceName);
    }

    /**
     * Maps a device code name to a product number; find matches on the code name, not on the enum
     * constant name.
     */
    public enum ProductName {
        P23114("Tetris", 23114),
        P23111("Pacman", 23111),
        P23111Pro("PacmanPro", 23113),
        P22111("Pong", 22111),
        P20111("Spacewar", 20111),
        P24111("Asteroids", 24111),
        ;

        final String mName;
        final int mNo;

        ProductName(String name, int no) {
            this.mName = name;
            this.mNo = no;
        }
        public int getNo() {
            return this.mNo;
        }

        /**
         * Linear, case-sensitive scan over values(). A null deviceName equals no entry and yields
         * null, as does any unknown name.
         */
        static ProductName find(String deviceName) {
            for (ProductName productName : values()) {
                if (productName.mName.equals(deviceName)) return productName;
            }
            return null;
        }
    }

    public static double AUTO_GENERATE_DEFAULT_RATIO = autoGenerateDefaultRatio();

    // supported preview ratio;
    public static boolean isExtraRatioSupport = getConfigWithDefault("PICTURE_SIZE_SUPPORT_EXTRA_RATIO", false);

    /**
     * With extra ratios the count is fixed at 2. Otherwise the configured total is halved with
     * integer division, so the default 2 gives 1 and a configured 5 gives 2. The 4:3 count always
     * copies this value, and the 18:9 count copies it unless extra ratios are on.
     */
    public static int DEFAULT_RATIO_16_9_NUM = isExtraRatioSupport ? 2 : (getConfigWithDefault("FEATURE_MEDIA_PICTURE_SIZE_NUM", 2) / 2);
    public static int DEFAULT_RATIO_4_3_NUM = DEFAULT_RATIO_16_9_NUM;
    public static final int DEFAULT_RATIO_18_9_NUM = isExtraRatioSupport ? 2 : DEFAULT_RATIO_16_9_NUM;

    public static boolean isSupportRatio1_1 = getConfigWithDefault("PICTURE_SIZE_SUPPORT_1_1_RATIO", true);
    public static boolean isSupportRatio19_5_9 = getConfigWithDefault("PICTURE_SIZE_SUPPORT_19_5_9_RATIO", false);
    public static boolean isSupportRatio20_9 = getConfigWithDefault("PICTURE_SIZE_SUPPORT_20_9_RATIO", false);
    public static boolean isSupportRatio20_5_9 = getConfigWithDefault("PICTURE_SIZE_SUPPORT_20_5_9_RATIO", false);

    public static boolean isSupportFrontCaptureDownScale = getConfigWithDefault("FEATURE_CAMERA_FRONT_CAPTURE_DOWNSCALE", false);

    public static boolean isSupportMaskDetection = getConfigWithDefault("FEATURE_CAMERA_FACE_MASK_DETECTION", true);

    public static int getSupportSingleBokehVersion = getConfigWithDefault("FEATURE_CAMERA_SINGLE_BOKEH", 1);

    public static final int getSupportDualBokehVersion = getConfigWithDefault("FEATURE_CAMERA_DUAL_BOKEH_VERSION", 1);

    public static int getSupportLsdDetVersion = getConfigWithDefault("FEATURE_CAMERA_LSD_DET_VERSION", 0);

    public static int sFrontPictureSizeAlignFilter = getConfigWithDefault("FEATURE_FRONT_PICTURE_SIZE_ALIGN_FILTER", 64);

    /**
     * Any version above 0 enables single-camera bokeh; a config of 0 or a negative value turns it
     * off.
     */
    public static boolean isSupportSingleBokeh = getSupportSingleBokehVersion > 0;

    public static final int BOKEH_IMAGE_DEGREE = getConfigWithDefault("FEATURE_REDUCE_BOKEH_IMAGE_DEGREE",90);

    public static final boolean isAeCustomCalcInfoSupport = getConfigWithDefault("FEATURE_AE_CUSTOM_CALC_INFO", false);

    public static final int isAeCustomCalcHDRSupport = getConfigWithDefault("FEATURE_AE_CUSTOM_CALC_HDR_INFO", 1);

    public static final int sCalcHdr5EvByTuning = SystemProperties.getInt("com.taltato.camera.hdr5.ev.calcByTuning", getConfigWithDefault("FEATURE_HDR5_CAL_EV_BY_TUNING", 0));

    public static boolean sPickFrontUpscaleSizeDuringConfigOutputStream = getConfigWithDefault("FEATURE_PICK_FRONT_UPSCALE_SIZE_DURING_CONFIG_OUTPUT_STREAM", false);

    /**
     * Bit set over the INFLATE_* flags below. They are compile-time constants, so naming one
     * before its declaration still yields 0x08. A config of 9 (0x01 | 0x08) makes both
     * isMainUIInflateAsync and isMainUIInflateOnStartingWindowFinished true.
     */
    public static int sMainUIInflateStrategy = getConfigWithDefault("FEATURE_MAIN_UI_INFLATE_STRATEGY", ProductConfig.INFLATE_ON_STARTING_WINDOW_FINISHED);

    /**
     * Each flag occupies its own bit, so strategies combine with |, and each isMainUIInflate*
     * method tests exactly one of them.
     */
    private static final int INFLATE_ASYNC = 0x01;
    private static final int INFLATE_ON_RESUME = 0x02;
    private static final int INFLATE_ON_SURFACE_ALLOCATED = 0x04;
    private static final int INFLATE_ON_STARTING_WINDOW_FINISHED = 0x08;
    private static final int INFLATE_LAZILY = 0x10;

    /**
     * Returns the code name that was matched against ro.product.device, not the enum constant
     * name.
     */
    public static String getProductName() {
        return sProductName.mName;
    }

    /**
     * Throws RuntimeException whenever the device was not recognized, even if the argument is
     * null. A null array or an empty argument list returns false, and a match is decided by enum
     * identity.
     */
    public static boolean isProductOf(ProductName... productNames) {
        if (sProductName == null) {
            throw new RuntimeException("sProductName is null");
        }
        if (productNames == null) {
            return false;
        }
        for (ProductName no : productNames) {
            if (sProductName == no) return true;
        }
        return false;
    }

    /**
     * Fills the gallery flags in two passes: first it checks the preferred gallery named by
     * sPrefGallery, then it probes separately for the packages the preference did not cover. It
     * must run before any code reads those flags, which stay false until then.
     */
    public static void configInfoInit(Context context) {
        // Null and empty both skip the preference pass entirely.
        if (sPrefGallery != null && !"".equals(sPrefGallery)) {
            if (Util.isApplicationPackageExist(context, sPrefGallery)) {
                // The app's own gallery counts only if it also resolves the REVIEW intent; an
                // installed copy that does not leaves both flags false.
                if ("com.taltato.gallery".equals(sPrefGallery)) {
                    if (isSupportReview(context, sPrefGallery)) {
                        isPrefGalleryExist = true;
                        isNothingGalleryExist = true;
                    }
                } else {
                    // Any other installed package counts as present without the REVIEW check, and
                    // the two photos packages also set their specific flags.
                    isPrefGalleryExist = true;
                    if (("com.google.android.apps.photos").equals(sPrefGallery)) {
                        isGooglePhotosExist = true;
                    } else if (("com.google.android.apps.photosgo").equals(sPrefGallery)) {
                        isGooglePhotosGoExist = true;
                    }
                }
            }
        }
        // Skipped when the preference is the photos package, so the result of the first pass
        // stands; if that preferred package is not installed, the flag stays false and no second
        // probe is made.
        if (!("com.google.android.apps.photos").equals(sPrefGallery)) {
            isGooglePhotosExist = Util.isApplicationPackageExist(context, "com.google.android.apps.photos");
        }
        // The photos go package is probed only when full photos is absent and photos go was not
        // already the preference; otherwise isGooglePhotosGoExist keeps its earlier value.
        if (!isGooglePhotosExist &&
                !("com.google.android.apps.photosgo").equals(sPrefGallery)) {
            isGooglePhotosGoExist = Util.isApplicationPackageExist(context, "com.google.android.apps.photosgo");
        }

        // When the own gallery is not the preference it is still probed, and here too it counts
        // only if it handles the REVIEW intent.
        if (!("com.taltato.gallery").equals(sPrefGallery)) {
            if (Util.isApplicationPackageExist(context, "com.taltato.gallery")) {
                isNothingGalleryExist = isSupportReview(context, "com.taltato.gallery");
            }
        }
    }

    /**
     * Builds an implicit REVIEW intent with a wildcard MIME type, restricted to the package, and
     * asks PackageManager to resolve it with MATCH_ALL. A non-null ResolveInfo means some activity
     * in that package accepts the intent.
     */
    private static boolean isSupportReview(Context context, String packageName) {
        Intent intent = new Intent("com.android.camera.action.REVIEW");
        intent.setPackage(packageName);
        intent.setType("*/*");
        PackageManager pm = context.getPackageManager();
        ResolveInfo resolve = pm.resolveActivity(intent, PackageManager.MATCH_ALL);
        boolean supportReview = (resolve != null);
        LogUtil.v(TAG, "isSupportReview: prefPackage:" + packageName + ",supportReview:" + supportReview);
        return supportReview;
    }

    /**
     * Priority is 20:9, then 19:9, then 18:9. The first two branches switch to the .5 variants
     * when the matching picture-ratio config is on; for example, a 20:9 device with
     * isSupportRatio20_5_9 returns 2.2666. Returns 0 when none of the three device flags is true,
     * which is their starting value.
     */
    public static double getFullScreenPreviewRatio() {
        if (isDeviceSupport20_9) {
            return isSupportRatio20_5_9 ? PREVIEW_RATIO_20_5_9 : PREVIEW_RATIO_20_9;
        } else if (isDeviceSupport19_9) {
            return isSupportRatio19_5_9 ? PREVIEW_RATIO_19_5_9 : PREVIEW_RATIO_19_9;
        } else if (isDeviceSupport18_9) {
            return PREVIEW_RATIO_18_9;
        } else {
            return 0;
        }
    }

    /**
     * Maps the configured default picture ratio string to a number: the default 4:3 gives 1.3333,
     * while any unlisted string such as 16:10 leaves the initial 1.0. The String overload never
     * returns null here, so the switch cannot throw.
     */
    private static double autoGenerateDefaultRatio() {
        double ratio = PREVIEW_RATIO_1_1;
        String defaultPictureRatio = getConfigWithDefault("FEATURE_MEDIA_DEFAULT_PICTURE_RATIO", RATIO_4_3_IN_STR);
        switch (defaultPictureRatio) {
            case "20.5:9":
                ratio = PREVIEW_RATIO_20_5_9;
                break;
            case "20:9":
                ratio = PREVIEW_RATIO_20_9;
                break;
            case RATIO_19_9_IN_STR:
                ratio = PREVIEW_RATIO_19_9;
                break;
            case RATIO_18_9_IN_STR:
                ratio = PREVIEW_RATIO_18_9;
                break;
            case RATIO_16_9_IN_STR:
                ratio = PREVIEW_RATIO_16_9;
                break;
            case RATIO_4_3_IN_STR:
                ratio = PREVIEW_RATIO_4_3;
                break;
            case RATIO_1_1_IN_STR:
                ratio = PREVIEW_RATIO_1_1;
                break;
        }
        return ratio;
    }

    /**
     * Classifies sCpuName by substring; the first matching chip number wins, so a name containing
     * both 8917 and 8937 is classed 8917. In the first vendor branch an unmatched name stays
     * unknown, while an MT-prefixed name always gets an id and falls back to the generic MTK id. A
     * null name gives unknown.
     */
    private static int getHardwarePlatformID() {
        String cpuName = sCpuName;
        int hardwarePlatform = HARDWARE_PLATFORM_UNKNOW;

        if (cpuName != null) {
            if (cpuName.contains("Qualcomm") || cpuName.contains("MSM")) {
                if (cpuName.contains("SDM450")) {
                    hardwarePlatform = HARDWARE_PLATFORM_SDM450;
                } else if (cpuName.contains("8917")) {
                    hardwarePlatform = HARDWARE_PLATFORM_QC8917;
                } else if (cpuName.contains("8937")) {
                    hardwarePlatform = HARDWARE_PLATFORM_QC8937;
                } else if (cpuName.contains("8909")) {
                    hardwarePlatform = HARDWARE_PLATFORM_QC8909;
                } else if (cpuName.contains("8940")) {
                    hardwarePlatform = HARDWARE_PLATFORM_QC8940;
                } else if (cpuName.contains("8953")) {
                    hardwarePlatform = HARDWARE_PLATFORM_QC8953;
                }
            } else if (cpuName.startsWith("MT")) {

                if (cpuName.contains("6580")) {
                    hardwarePlatform = HARDWARE_PLATFORM_MTK6580;
                } else if (cpuName.contains("6737")) {
                    hardwarePlatform = HARDWARE_PLATFORM_MTK6737;
                } else if (cpuName.contains("6739")) {
                    hardwarePlatform = HARDWARE_PLATFORM_MTK6739;
                } else if (cpuName.contains("6762")) {
                    hardwarePlatform = HARDWARE_PLATFORM_MTK6762;
                } else if (cpuName.contains("6765")) {
                    hardwarePlatform = HARDWARE_PLATFORM_MTK6765;
                } else if (cpuName.contains("6875")) {
                    hardwarePlatform = HARDWARE_PLATFORM_MTK6875;
                } else if (cpuName.contains("6886")) {
                    hardwarePlatform = HARDWARE_PLATFORM_MTK6886;
                } else if (cpuName.contains("6878")) {
                    hardwarePlatform = HARDWARE_PLATFORM_MTK6878;
                } else {
                    hardwarePlatform = HARDWARE_PLATFORM_MTK;
                }
            }
        }

        if (hardwarePlatform != HARDWARE_PLATFORM_UNKNOW) {
            LogUtil.e(TAG, "----getHardwarePlatformID() from CPU Name--platfromID =  " + hardwarePlatform);
            return hardwarePlatform;
        }

        return HARDWARE_PLATFORM_UNKNOW;
    }

    /**
     * Answers whether a camera id can record at a CamcorderProfile quality. 480P, and every
     * quality other than 720P, 1080P and 2160P, goes straight to CamcorderProfile.hasProfile. For
     * those three, QCOM accepts the SAT camera id unconditionally and otherwise asks the platform,
     * while other platforms build a profile via getProfileFromCamcorderProfileEx and check its
     * frame size.
     */
    public static boolean hasProfile(int id, int quality, Size[] sizes) {
        if (quality != CamcorderProfile.QUALITY_480P) {
            if (quality == CamcorderProfile.QUALITY_720P) {
                if (isQCOM) {
                    // The SAT camera id short-circuits to true without asking CamcorderProfile;
                    // every other id gets the standard check.
                    return id == Utils.getSatCameraId()
                            || CamcorderProfile.hasProfile(id, quality);
                }
                CamcorderProfile camcorderProfileEx = getProfileFromCamcorderProfileEx(id, quality, sizes);
                if (camcorderProfileEx != null && camcorderProfileEx.videoFrameHeight == 720) {
                    return true;
                }
                return false;
            } else if (quality == CamcorderProfile.QUALITY_1080P) {
                if (isQCOM) {
                    return id == Utils.getSatCameraId()
                            || CamcorderProfile.hasProfile(id, quality);
                }
                CamcorderProfile camcorderProfileEx = getProfileFromCamcorderProfileEx(id, quality, sizes);
                // 1080P is checked on a width of 1920, whereas 720P and 2160P are checked on
                // height.
                if (camcorderProfileEx != null && camcorderProfileEx.videoFrameWidth == 1920) {
                    return true;
                }
                return false;
            } else if (quality != CamcorderProfile.QUALITY_2160P) {
                return CamcorderProfile.hasProfile(id, quality);
            } else {
                if (isQCOM) {
                    return id == Utils.getSatCameraId()
                            || CamcorderProfile.hasProfile(id, quality);
                }
                CamcorderProfile camcorderProfileEx = getProfileFromCamcorderProfileEx(id, quality, sizes);
                if (camcorderProfileEx != null && camcorderProfileEx.videoFrameHeight == 2160) {
                    return true;
                }
                return false;
            }
        } else {
            return CamcorderProfile.hasProfile(id, quality);
        }
    }

    /**
     * Returns a profile patched by adaptProfile, or null. The standard CamcorderProfile.get is
     * tried first; if it throws, the exception is logged, and on non-MTK devices null is returned.
     * On MTK the code then tries, in order, a resized 480P profile for two chip ids, the vendor
     * profile class via reflection, and two direct fallbacks for quality 8.
     */
    public static CamcorderProfile getProfileFromCamcorderProfileEx(int id, int quality, Size[] sizes) {
        CamcorderProfile profile = null;
        try {
            profile = CamcorderProfile.get(id, quality);
            if (profile != null) {
                adaptProfile(profile, sizes);
                return profile;
            }
        } catch (Exception e) {
            LogUtil.i(TAG, "this profile doesn't exist in standard,quality=" + quality);
        }
        if (isMTK) {
            // Taken for camera 1 on the 6580 platform id, or for any quality except 1080P on the
            // 6737 id. These cases start from the 480P profile and rewrite its size instead of
            // consulting the vendor class.
            if ((HARDWARE_PLATFORM_ID == HARDWARE_PLATFORM_MTK6580 && id == 1)
                    || (HARDWARE_PLATFORM_ID == HARDWARE_PLATFORM_MTK6737
                    && quality != CamcorderProfile.QUALITY_1080P)) {
                profile = CamcorderProfile.get(id, CamcorderProfile.QUALITY_480P);
                if (profile != null) {
                    // maxSize becomes the widest width in sizes and is never below 640; for
                    // example, widths 640, 1280 and 1920 give 1920. sizes must be non-null on this
                    // path because the loop dereferences it.
                    int maxSize = 640;
                    for (Size size : sizes) {
                        if (size.getWidth() > maxSize) {
                            maxSize = size.getWidth();
                        }
                    }
                    if (quality == CamcorderProfile.QUALITY_720P) {
                        // 720P needs a width of at least 1280; below that the method returns null.
                        if (maxSize >= 1280) {
                            profile.quality = CamcorderProfile.QUALITY_720P;
                            profile.videoFrameWidth = 1280;
                            profile.videoFrameHeight = 720;
                        } else {
                            LogUtil.i(TAG, "QUALITY_720P not support by parameter");
                            return null;
                        }
                    } else if (quality == CamcorderProfile.QUALITY_1080P) {
                        // The 1080P rewrite applies the same 1280 width test as 720P before
                        // setting 1920x1080.
                        if (maxSize >= 1280) {
                            profile.quality = CamcorderProfile.QUALITY_1080P;
                            profile.videoFrameWidth = 1920;
                            profile.videoFrameHeight = 1080;
                        } else {
                            LogUtil.i(TAG, "QUALITY_1080P not support by parameter");
                            return null;
                        }
                    }
                    // For any other quality the 480P profile is returned with its quality and size
                    // unchanged.
                    adaptProfile(profile, sizes);
                    return profile;
                } else {
                    LogUtil.i(TAG, "QUALITY_480P not support");
                    return null;
                }
            }

            if(profile == null) {
                // Looks up the vendor profile class, a no-argument instance of it and its
                // getProfile(int,int) method through ApiHelper; only the method is null-checked
                // before it is invoked.
                Constructor constructor = ApiHelper.getConstructor("com.mediatek.camcorder.CamcorderProfileEx");
                Object camcorderProfileEx = ApiHelper.getInstance(constructor);
                Method getCamcorderProfileEx = ApiHelper.getMethod("com.mediatek.camcorder.CamcorderProfileEx", "getProfile",
                        Integer.TYPE, Integer.TYPE);
                Object field;
                // The quality is mapped to the vendor value when that field exists
                switch (quality) {
                    // Codes 4 and 5 both map to the vendor QUALITY_HIGH, and 6 maps to
                    // QUALITY_FINE. The field value goes through its string form into
                    // Integer.valueOf, and when the field is absent the original code is kept.
                    case 4:
                        field = ApiHelper.getField("com.mediatek.camcorder.CamcorderProfileEx", "QUALITY_HIGH");
                        if (field != null) {
                            quality = Integer.valueOf(field.toString());
                        }
                        break;
                    case 5:
                        field = ApiHelper.getField("com.mediatek.camcorder.CamcorderProfileEx", "QUALITY_HIGH");
                        if (field != null) {
                            quality = Integer.valueOf(field.toString());
                        }
                        break;
                    case 6:
                        field = ApiHelper.getField("com.mediatek.camcorder.CamcorderProfileEx", "QUALITY_FINE");
                        if (field != null) {
                            quality = Integer.valueOf(field.toString());
                        }
                        break;
                    default:
                        break;
                }
                if (getCamcorderProfileEx != null) {
                    // The invoke result is cast to CamcorderProfile, so the vendor method must
                    // return that type or null.
                    profile = (CamcorderProfile) ApiHelper.invokeMethod(getCamcorderProfileEx, camcorderProfileEx,
                            id, quality);
                }
            }
            // Direct fallback for camera 2 at quality 8 when 4K ultra-wide video is enabled. The
            // one-argument CamcorderProfile.get reads the first back-facing camera's profile
            // rather than one for id 2.
            if (profile == null && id == 2 && quality == 8 && isVideo4kUWSupport) {
                profile = CamcorderProfile.get(quality);
            }
            // isProductOf is evaluated before the null check, so an unrecognized device throws on
            // this path even when a profile has already been found.
            if (ProductConfig.isProductOf(ProductConfig.ProductName.P23111Pro) && (profile == null) && id == 1 && quality == 8) {
                profile = CamcorderProfile.get(quality);
            }
        }
        // Profiles from the reflection and fallback paths are patched here; the earlier returns
        // patched theirs before leaving.
        if (profile != null) {
            adaptProfile(profile, sizes);
        }
        return profile;
    }

    /**
     * Patches a profile in place. The codec is set to H264 first so that the MTK branch below can
     * override it. A 480P profile may switch to a width of 640 depending on the supplied sizes and
     * operator, and on MTK the container becomes MPEG-4, with MPEG-4 SP video on two chip ids.
     */
    private static void adaptProfile(CamcorderProfile profile, Size[] sizes) {
        if (profile == null) {
            return;
        }
        profile.videoCodec = MediaRecorder.VideoEncoder.H264;;

        if (profile.quality == CamcorderProfile.QUALITY_480P && sizes != null) {
            boolean has_720x480 = false;
            boolean has_640x480 = false;
            for (Size size : sizes) {
                LogUtil.v(TAG, "video size=" + size.getWidth() + "x" + size.getHeight());
                if (size.getWidth() == 720 && size.getHeight() == 480) {
                    has_720x480 = true;
                }

                if (size.getWidth() == 640 && size.getHeight() == 480) {
                    has_640x480 = true;
                }
            }
            // 640 wins when 640x480 exists and either an operator is configured or 720x480 is
            // missing. With both sizes and no operator, the profile keeps its width; with only
            // 640x480, it switches to 640. The height is left as the profile gave it.
            if (has_640x480 && (!TextUtils.isEmpty(FeatureConfig.getOperator()) || !has_720x480)) {
                LogUtil.i(TAG, "support 640x480!");
                profile.videoFrameWidth = 640;
            }
            if (has_720x480) {
                LogUtil.i(TAG, "support 720x480!");
            }
            if (!has_720x480 && !has_640x480) {
                LogUtil.i(TAG, "waiting for crash...nor 720x480 neither 640x480!");
            }
        }

        if (isMTK) {
            profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            // On the 6580 id only profiles 720 or more pixels high switch to MPEG-4 SP, while on
            // the 6737 id every profile does.
            if (HARDWARE_PLATFORM_ID == HARDWARE_PLATFORM_MTK6580) {
                if (profile.videoFrameHeight >= 720) {
                    profile.videoCodec = MediaRecorder.VideoEncoder.MPEG_4_SP;
                }
            } else if (HARDWARE_PLATFORM_ID == HARDWARE_PLATFORM_MTK6737) {
                profile.videoCodec = MediaRecorder.VideoEncoder.MPEG_4_SP;
            }
        }
    }
    /**
     * Any non-zero integer, including the default 1, shows the version code; a non-integer config
     * throws from the int overload.
     */
    public static boolean isShowVersionCode() {
        return getConfigWithDefault("FEATURE_DISPLAY_VERSION_CODE", 1) != 0;
    }

    /**
     * Boolean lookup delegated entirely to FeatureConfig.getFinalConfig with the given default.
     */
    private static boolean getConfigWithDefault(String config, boolean def) {
        return FeatureConfig.getFinalConfig(config, def);
    }

    /**
     * Truth rule for string-valued features: a null lookup means supported exactly when a default
     * was supplied. Otherwise anything but the exact lowercase string false counts as supported,
     * so 0, False or an empty string all enable the feature.
     */
    private static boolean isSupportFeature(String config, String def) {
        String value = FeatureConfig.getFinalConfigString(config, def);
        Boolean result = true;
        if(value == null) {
            result = def == null ? false : true;
        } else {
            result = !value.equals("false");
        }
        return result;
    }

    /**
     * Returns the default only when the lookup gives null. A value like 1.5 or an empty string
     * makes Integer.parseInt throw NumberFormatException, which is not caught here, and inside a
     * static field initializer that stops the class from initializing.
     */
    public static int getConfigWithDefault(String config, int def) {
        String value = FeatureConfig.getFinalConfigString(config);
        if(value != null) {
            return Integer.parseInt(value);
        }
        return def;
    }

    /**
     * A null lookup falls back to def; an empty string is returned unchanged and is not treated as
     * missing.
     */
    public static String getConfigWithDefault(String config, String def) {
        String value = FeatureConfig.getFinalConfigString(config);
        if(value != null) {
            return value;
        }
        return def;
    }

    /**
     * Unlike the int overload, a non-numeric value falls back to def; for example, abc returns the
     * default, while 2.5 returns 2.5.
     */
    public static float getConfigWithDefault(String config, float def) {
        String value = FeatureConfig.getFinalConfigString(config);
        if(value != null) {
            try {
                return Float.parseFloat(value);
            } catch(NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * Returns the lookup result as is, including null when the config has no entry.
     */
    public static String getConfigValue(String config) {
        return FeatureConfig.getFinalConfigString(config);
    }

    /**
     * This probe and those below only check that a library file exists at a fixed absolute path;
     * they do not load or verify the library.
     */
    private static boolean isPlatformSupportImageEffect() {
        String imageeffectFile = "/system/lib64/libimageeffect_jni.so";
        return new File(imageeffectFile).exists();
    }

    private static boolean isPlatformSupportStatusDetectLib() {
        String statusDetectFile = "/vendor/lib64/libplugin_statusdetect.so";
        return new File(statusDetectFile).exists();
    }

    private static boolean isPlatformSupportARCHdrlib() {
        String libArchHdrFile = "/vendor/lib64/libplugin_hdr.so";
        return new File(libArchHdrFile).exists();
    }

    private static boolean isPlatformSupportPanaromalib() {
        String libArcPanaromaFile = "/vendor/lib64/libplugin_panorama.so";
        return new File(libArcPanaromaFile).exists();
    }

    private static boolean isPlatformSupportPortraitlib() {
        String libArcPortraitFile = "/vendor/lib64/libplugin_picselfie.so";
        return new File(libArcPortraitFile).exists();
    }

    private static boolean isPlatformSupportWaterMarklib() {
        String libArcWaterMarkFile = "/vendor/lib64/libplugin_watermark.so";
        return new File(libArcWaterMarkFile).exists();
    }

    private static boolean isSupportArcWaterMarklib() {
        String libArcWaterMarkFile = "/vendor/lib64/libarcsoft_watermark.so";
        return new File(libArcWaterMarkFile).exists();
    }

    private static boolean isPlatformSupportAutoBestlib() {
        String libPluginAutoBestFile = "/vendor/lib64/libplugin_autobest.so";
        return new File(libPluginAutoBestFile).exists();
    }

    private static boolean isPlatformSupportImageEffectFilter() {
        String libPluginAutoBestFile = "/system/lib64/libimageeffectfilter.so";
        return new File(libPluginAutoBestFile).exists();
    }

    private static boolean isPlatformSupportARCFaceDetectLib() {
        String libARCFaceDetectFile = "/system/lib64/libplugin_facedetect.so";
        return new File(libARCFaceDetectFile).exists();
    }

    private static boolean isPlatformSupportGenderEstimateLib() {
        String libGenderEstimateFile = "/vendor/lib64/libplugin_genderestimate.so";
        return new File(libGenderEstimateFile).exists();
    }

    private static boolean isPlatformSupportFaceDetectPlusLib() {
        String libFaceDetectPlusFile = "/vendor/lib64/libplugin_facedetectplus.so";
        return new File(libFaceDetectPlusFile).exists();
    }

    /**
     * Looks in /system_ext/lib64 first and falls back to /system/lib64; with the default name the
     * file is libofflineproc_jni.so. It reads OFFLINE_LIB_NAME, so any field initializer that
     * calls it must be declared after that field.
     */
    private static boolean isPlatformSupportOfflineLib() {
        String libOfflineFile = "/system_ext/lib64/lib" + OFFLINE_LIB_NAME + ".so";
        if (!new File(libOfflineFile).exists()) {
            libOfflineFile = "/system/lib64/lib" + OFFLINE_LIB_NAME + ".so";
        }
        return new File(libOfflineFile).exists();
    }

    private static boolean isMTKPlatform() {
        // The hardware test is a lowercase substring match, so any Build.HARDWARE containing mt
        // counts; the CPU name is consulted only when it is non-null.
        return Build.HARDWARE.contains("mt") || (sCpuName != null && sCpuName.startsWith("MT"));
    }

    private static boolean isQcomPlatform() {
        // Build.HARDWARE must equal qcom exactly, unlike the substring test in isMTKPlatform; the
        // CPU name is an alternative route when it is non-null.
        boolean ret = "qcom".equals(android.os.Build.HARDWARE) || (sCpuName != null && (sCpuName.contains("Qualcomm") || sCpuName.contains("MSM")));
        LogUtil.d(TAG, "isQcomPlatform: " + ret);
        return ret;
    }

    public static boolean isSprdPlatform() {
        // A null CPU name gives false.
        return sCpuName != null && sCpuName.contains("unisoc");
    }

    public static boolean isJapanOperator() {
        String mCustomerCountry = FeatureConfig.getOperator();
        LogUtil.d(TAG, "--->>>isJapanOperator:  mCustomerCountry = " + mCustomerCountry);
        // The comparison ignores case, and a null or empty operator gives false.
        return !TextUtils.isEmpty(mCustomerCountry) && "japan".equalsIgnoreCase(mCustomerCountry);
    }

    /**
     * whether the flash ratio is off
     */
    public static boolean isFlashRatioOff() {
        // Only the exact string 1 means the flash ratio is on; null, empty or any other value
        // reports it as off.
        String flashRatio = FeatureConfig.getFlashRatio();
        return !"1".equals(flashRatio);
    }

    public static boolean isSupportFacePlusPlusFB() {
        // True with the default beauty option, because sFaceBeautyOptStr falls back to exactly
        // this string.
        return "FACE_PLUS_PLUS".equals(sFaceBeautyOptStr);
    }

    public static boolean isSupportMTKBeautyShot() {
        // Needs both the MTK platform flag and the MTK beauty option string.
        return isMTK && "MTK_BEAUTYSHOT".equals(sFaceBeautyOptStr);
    }

    public static boolean isMainUIInflateAsync() {
        // Tests bit 0x01; with the default strategy 0x08 this is false, and only
        // isMainUIInflateOnStartingWindowFinished is true.
        return (sMainUIInflateStrategy & INFLATE_ASYNC) != 0;
    }

    public static boolean isMainUIInflateOnResume() {
        return (sMainUIInflateStrategy & INFLATE_ON_RESUME) != 0;
    }

    public static boolean isMainUIInflateOnSurfaceAllocated() {
        return (sMainUIInflateStrategy & INFLATE_ON_SURFACE_ALLOCATED) != 0;
    }

    public static boolean isMainUIInflateOnStartingWindowFinished() {
        return (sMainUIInflateStrategy & INFLATE_ON_STARTING_WINDOW_FINISHED) != 0;
    }

    public static boolean isMainUIInflateLazily() {
        return (sMainUIInflateStrategy & INFLATE_LAZILY) != 0;
    }

    /**
     * Parses sSlowMotionSizeStr once and caches the result; being synchronized, concurrent first
     * calls build only one Size. Returns null when slow motion is off or the config is absent, and
     * once cached, later changes to the string are not picked up.
     */
    public static synchronized Size getSlowMotionSize() {
        if (sSlowMotionSize == null && sSlowMotionSizeStr != null) {
            // Accepts WxH or a bare height: 1920x1080 gives 1920 by 1080, 720 gives width 0 and
            // height 720, and three or more parts leave both at zero.
            String[] tokens = sSlowMotionSizeStr.split("x");
            int sizeWidth = 0, sizeHeight = 0;
            try {
                if (tokens.length == 1) {
                    sizeHeight = Integer.parseInt(tokens[0]);
                } else if (tokens.length == 2) {
                    sizeWidth = Integer.parseInt(tokens[0]);
                    sizeHeight = Integer.parseInt(tokens[1]);
                }
            } catch (NumberFormatException e) {
                // A parse error is logged and any number parsed before it is kept; for example,
                // 1280xab keeps width 1280 with height 0, and that Size is still cached.
                LogUtil.e(TAG, "getSlowMotionSize: ", e);
            }
            sSlowMotionSize = new Size(sizeWidth, sizeHeight);
        }
        return sSlowMotionSize;
    }

    /**
     * The ratio is width/height computed in double; 4000x3000 gives 1.3333, which is within 0.03
     * of 4:3. Inside the parentheses && binds tighter than ||, so 4:3 alone suffices, while 16:9,
     * 1:1 and the full-screen ratio count only with isFrontAllAspectRatioSupportUpscale. A zero
     * height gives infinity or NaN, which fails every comparison and yields false.
     */
    public static boolean isSupportFrontCaptureDownScale(int width, int height) {
        boolean flag = false;
        double targetRatio = (double) width / height;
        flag = isSupportFrontCaptureDownScale && (Math.abs(PREVIEW_RATIO_4_3 - targetRatio) <= 0.03f || isFrontAllAspectRatioSupportUpscale &&
                (Math.abs(PREVIEW_RATIO_16_9 - targetRatio) <= 0.03f || Math.abs(PREVIEW_RATIO_1_1 - targetRatio) <= 0.03f || Math.abs(PREVIEW_RATIO_FULL - targetRatio) <= 0.03f));
        return flag;
    }

    /**
     * Converts a focal-length label to a zoom ratio. Null gives 1.0, and macro mode returns early.
     * Otherwise the first two characters are parsed as millimetres and divided by the 1x base,
     * then rounded to two decimals. On a back camera with defaults, 50mm gives 50/24 = 2.0833,
     * rounded to 2.08, while 14mm is below 24 and goes to the wide-lens branch, giving 0.6.
     */
    public static float mapFocalToZoomRatio(String currentZoomValues, int cameraId, int curMode, int macroSfeStatus, SizeF sensorSize, float[] fLength) {
        LogUtil.d(TAG, "mapFocalToZoomRatio: id=" + cameraId + ",zoomValue =" + currentZoomValues +",modeId ="+curMode);
        if (currentZoomValues == null) {
            LogUtil.i(TAG, "mapFocalToZoomRatio: id=" + cameraId + ",zoomValue is null,ratio=1.0");
            return 1.0f;
        }
        float ratio = 1.0F;
        // Mode 12 is macro; status 0 means the macro SFE is off
        if (curMode == 12) {
            LogUtil.i(TAG,"is macro mode,macroSfeStatus = "+macroSfeStatus);
            return macroSfeStatus == 0 ? 2  : 1;
        }
        // Needs at least two leading digits: a shorter string throws
        // StringIndexOutOfBoundsException and non-digits throw NumberFormatException, and neither
        // is caught here.
        Float currentFocalLength = Float.valueOf(currentZoomValues.substring(0,2));
        Float minZoom = Float.valueOf(baseFocalLength35mmFilmX1.substring(0,2));
        // Front cameras take the front video/timelapse value as the 1x base, so 25mm with the
        // default 21mm gives 25/21 = 1.1905, rounded to 1.19; the wide-lens branch below applies
        // only to back cameras.
        if(!Utils.isBackCamera(cameraId)){
            minZoom = Float.valueOf(frontFocalLenthVidTimThreshold.substring(0,2));
        }
        ratio =  (float) (Math.round((currentFocalLength /minZoom ) * 100))  / 100;
        if(Utils.isBackCamera(cameraId)) {
            if (currentFocalLength < minZoom) {
                 minZoom = Float.valueOf(wideLenFocalLength35mmFilm.substring(0,2));
                 // Sub-1x back focal lengths are measured against the wide lens and scaled by 0.6;
                 // for example, 18mm gives 18/14 × 0.6 = 0.771, rounded to 0.77.
                 ratio= Math.round((currentFocalLength /minZoom ) * 0.6 * 100) / 100.0f;
            }
        }
        LogUtil.i(TAG, "mapFocalToZoomRatio: id=" + cameraId + ",ratio=" + ratio);
        return ratio;
    }

    /**
     * 4:3-only variant of isSupportFrontCaptureDownScale(int,int) that ignores
     * isFrontAllAspectRatioSupportUpscale: 4000x3000 passes when the flag is on, while 1920x1080
     * never does.
     */
    public static boolean isSupportFronCaptureDownScale(int width, int height) {
        return isSupportFrontCaptureDownScale && (Math.abs(PREVIEW_RATIO_4_3 - (double) width / height) <= 0.03f);
    }

    public static boolean isSupportLocal() {
        return false;
    }
}
