/*
 * Collects one camera's static capabilities and turns them into setting choices, and also holds
 * the vendor metadata keys and the static helpers that read or write them on capture requests and
 * results. init(cameraId) loads the characteristics from the CameraDeviceInfoManager singleton,
 * clears the cached size lists and session keys, and picks up optional session keys by name. The
 * size and fps getters then fill those caches lazily from the stream configuration map, and
 * getSupportedValues maps a preference key to the set of strings the device can honor. The static
 * helpers branch on ProductConfig.isQCOM and ProductConfig.isMTK to choose which key to use, and
 * fall back to a default when a key is absent or throws. A system property read during init is
 * kept in a static field that can force the result of the night-scene checks.
 */
package com.taltato.common.setting;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SparseArray;

import com.taltato.common.R;
import com.taltato.common.preference.SprdSettingKeys;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.FeatureConfig;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Instances come from the package-private constructor, and init must run before most instance
 * getters, because they dereference mCameraCharacteristics and mConfigurationMap without a null
 * check. Only getCameraCharacteristics, configImageEffectMode and getKeyZslMode fall back to
 * fetching characteristics for mCameraId when init has not run.
 */
public class SettingCharacteristics {

    private static final String TAG = "SettingCharacteristics";

    /**
     * Session key name matched in init. When the device lists it, configImageEffectMode writes the
     * chosen mode under it as a one-element int array.
     */
    private static final String COM_NOTHING_IMAGE_EFFECT_ONLOAD_MODE_KEY =
            "com.taltato.imageeffect.onload.mode";
    /**
     * System property name. init reads it with a default of 0 into sForcedNightScene, and a
     * positive value there overrides what the night detectors would report.
     */
    private static final String FORCED_NIGHT_SCENE = "com.taltato.camera.night.sceneDetected.forced";

    public static final int[] FACE_FORCE_FACE_3A_OFF = { 0 };
    public static final int[] FACE_FORCE_FACE_3A_ON = { 1 };
    public static final String FACE_DETECTION_FORCE_FACE_3A =
            "com.mediatek.facefeature.forceface3a";
    /**
     * The same name string is used to build the MTK_ENABLE_SHDR request key further down.
     */
    public static final String MTK_HDR_MODE = "com.mediatek.hdrfeature.hdrMode";

    //iso
    public static final String MTK_MANUAL_ISO_KEY = "com.mediatek.3afeature.aeIsoSpeed";

    //night
    public static final float MTK_CONTROL_NIGHT_DEFAULT_LUXINDEX = 1f;

    //pref_camera_flashmode_key for flashmode
    public static final String FLASH_MODE_LED = "led";
    /**
     * Together with FLASH_MODE_LED above, these are the flash strings getSupportedValues may
     * offer. It adds on, off and torch, and adds led only when ProductConfig.isFlashSupportLed is
     * set. It never adds auto.
     */
    public static final String FLASH_MODE_TORCH = "torch";
    public static final String FLASH_MODE_ON = "on";
    public static final String FLASH_MODE_OFF = "off";
    public static final String FLASH_MODE_AUTO = "auto";

    //pref_camera_wb_mode_key for white_balance
    public static final String WHITE_BALANCE_INCANDESCENT = "incandescent";
    public static final String WHITE_BALANCE_DAYLIGHT = "daylight";
    public static final String WHITE_BALANCE_AUTO = "auto";

    // pref_camera_scenemode_key for scene mode
    public static final String SCENE_MODE_SPORTS = "sports";
    public static final String SCENE_MODE_SNOW = "snow";
    public static final String SCENE_MODE_NIGHT = "night";
    /**
     * getSupportedSceneMode adds this to every non-null set it returns, even when the device's own
     * scene-mode list does not convert to it.
     */
    public static final String SCENE_MODE_AUTO = "auto";
    public static final String SCENE_MODE_HDR = "hdr";

    /**
     * Same name as the standard exposure compensation request key, kept as a plain string for
     * lookups by name.
     */
    public static final String EXPOSURE_COMPENSATION = "android.control.aeExposureCompensation";

    public static final String DIP_HIGH = "high";
    public static final String DIP_LOW = "low";
    public static final String DIP_MEDIUM = "middle";

    /**
     * Mode numbers for the image effect onload mode. configImageEffectMode writes the chosen one
     * as the only element of an int array.
     */
    public static final int IMAGE_EFFECT_NONE = -1;
    public static final int IMAGE_EFFECT_CAPTURE = 0;
    public static final int IMAGE_EFFECT_VIDEO = 1;
    public static final int IMAGE_EFFECT_BOKEH = 2;

    public static final String CUSTOM_AUTO_BEST_EFFECT_PARAMS = "com.taltato.control.chromatix.params.mode";
    public static final String NOTHING_CONTROL_PHOTO_RATATION = "com.taltato.imageeffect.phone.rotation";
    public static final String NOTHING_OCCLUDE_DETECT_RESULT = "com.taltato.occlude.detect.result";

    public static final String NOTHING_ASD_EFFECT_SCENEMODE = "com.taltato.asd.effect.control.scene.mode";
    public static final String NOTHING_ASD_EFFECT_SATURATION = "com.taltato.effect.control.saturation.mode";
    public static final String NOTHING_ASD_EFFECT_BRIGHTNESS = "com.taltato.effect.control.Brightness.mode";
    public static final String NOTHING_ASD_EFFECT_CONTRAST = "com.taltato.effect.control.contrasts.mode";
    public static final String NOTHING_ASD_EFFECT_HUE = "com.taltato.effect.control.hue.mode";

    /**
     * The JPEG flip name also appears as a literal in sFlipKey and sStaticFlipKey, and the video
     * rotation name is shared by a request key and a static key below.
     */
    public static final String CUSTOM_CAPTURE_JPEG_FLIP_MODE = "com.taltato.available.jpeg.flip";
    public static final String CUSTOM_VIDEO_FLIP_ROTATION = "com.taltato.available.video.rotation";
    public static final String MTK_CONTROL_CAPTURE_JPEG_FLIP_MODE = "com.mediatek.control.capture.flipmode";

    /**
     * Request key for a video flip mode, taking a single Integer.
     */
    public static final CaptureRequest.Key<Integer> MTK_VIDEO_FLIP = new CaptureRequest.Key<>(
            "com.taltato.camera.video.flipmode", Integer.class);

    /**
     * sFlipKey and sStaticFlipKey use the same name string. One is a capture-request key carrying
     * int[], the other a static characteristics key read as one Integer, so the type depends on
     * which metadata you query.
     */
    public static CaptureRequest.Key<int[]> sFlipKey = new CaptureRequest.Key<>(
            "com.taltato.available.jpeg.flip", int[].class);

    /**
     * Request key built from MTK_CONTROL_CAPTURE_JPEG_FLIP_MODE and carrying an int array.
     */
    public static CaptureRequest.Key<int[]> sMTKFlipKey = new CaptureRequest.Key<>(
            MTK_CONTROL_CAPTURE_JPEG_FLIP_MODE, int[].class);
    /**
     * The request key carries int[], while sStaticVideoRotationKey under the same name is read
     * from characteristics as an Integer.
     */
    public static CaptureRequest.Key<int[]> sVideoRotationKey = new CaptureRequest.Key<>(
        CUSTOM_VIDEO_FLIP_ROTATION, int[].class);
    public static CameraCharacteristics.Key<Integer> sStaticFlipKey = new CameraCharacteristics.Key<>(
        "com.taltato.available.jpeg.flip", Integer.class);

    public static CameraCharacteristics.Key<Integer> sStaticVideoRotationKey = new CameraCharacteristics.Key<>(
    CUSTOM_VIDEO_FLIP_ROTATION, Integer.class);
    /**
     * Static range keys read as int arrays. Their names match QCOM_SATURATION_RANGE and
     * QCOM_SHARPNESS_RANGE.
     */
    public static CameraCharacteristics.Key<int[]> sSaturationRange = new CameraCharacteristics.Key<>(
            "org.codeaurora.qcamera3.saturation.range", int[].class);
    public static CameraCharacteristics.Key<int[]> sSharpnessRange = new CameraCharacteristics.Key<>(
            "org.codeaurora.qcamera3.sharpness.range", int[].class);
    /**
     * These three wildcard-typed request keys, plus the standard EV compensation key, make up the
     * list getAsdEffectParamKey returns whenever ProductConfig.isMTK is not set.
     */
    public static CaptureRequest.Key<?> sQcSaturationKey = new CaptureRequest.Key<>(
            "org.codeaurora.qcamera3.saturation.use_saturation", Integer.class);
    public static CaptureRequest.Key<?> sQcContrastKey = new CaptureRequest.Key<>(
            "org.codeaurora.qcamera3.contrast.level", Integer.class);
    public static CaptureRequest.Key<?> sQcSharpnessKey = new CaptureRequest.Key<>(
            "org.codeaurora.qcamera3.sharpness.strength", Integer.class);
    /**
     * Same name as ORG_AE_BRACKET_KEY, which resetCaptureKeys sets to 0 on builds without
     * ProductConfig.isMTK.
     */
    public static CaptureRequest.Key<Byte> sQcAeBracketModeKey = new CaptureRequest.Key<>(
            "org.codeaurora.qcamera3.ae_bracket.mode", Byte.class);
    /**
     * setPlatformMfnrRequest writes 1 or 0 here when ProductConfig.isQCOM is set.
     */
    public static final CaptureRequest.Key<Byte> QC_CUSTOM_NOISE_REDUCTION = new CaptureRequest.Key<>(
            "org.quic.camera.CustomNoiseReduction.CustomNoiseReduction", byte.class);
    public static CaptureRequest.Key<Byte> sLowerPreviewFpsKey = new CaptureRequest.Key<>(
            "com.taltato.camera.video.downPreviewFps", byte.class);
    /**
     * A result key read as a Float under a statistics lux name.
     */
    public static final CaptureResult.Key<Float> sQCBVKey = new CaptureResult.Key<>(
            "com.qti.chi.statsaec.AecLux", Float.class);

    public static CaptureRequest.Key<Integer> sQcExposureMetering = new CaptureRequest.Key<>(
            "org.codeaurora.qcamera3.exposure_metering.exposure_metering_mode", Integer.class
    );

    /**
     * Request keys taking a single Integer each.
     */
    public static final CaptureRequest.Key<Integer>  NT_YUV_HDR_CAPTURE =
            new CaptureRequest.Key<>("com.taltato.camera.yuvhdr.enable",Integer.class);
    public static final CaptureRequest.Key<Integer> MTK_STREAMING_FEATURE_HFPS_MODE =
            new CaptureRequest.Key<>("com.mediatek.streamingfeature.hfpsMode", Integer.class);
    public static final CaptureRequest.Key<Integer> NT_CONTROL_MOTION_DETECT = new CaptureRequest.Key<>("com.taltato.node.motion.app.control",Integer.class);

    /**
     * One-byte values shaped for the byte[] key that getKeyZslMode returns.
     */
    public static final byte[] ZSL_MODE = new byte[]{1};
    public static final byte[] NON_ZSL_MODE = new byte[]{0};

    /**
     * init compares each available session key name against this string. When it matches, the key
     * is kept in mKeyZslMode, and isZslSupport turns true.
     */
    private static final String ZSL_KEY_MODE_REQUEST = "com.mediatek.control.capture.zsl.mode";
    /**
     * When the device lists this session key, configQuickPreview writes QUICK_PREVIEW_KEY_VALUE to
     * it.
     */
    private static final String QUICK_PREVIEW_KEY = "com.mediatek.configure.setting.initrequest";
    private static final int[] QUICK_PREVIEW_KEY_VALUE = new int[]{1};

    /**
     * Plain name strings that mirror several key objects in this class, for code that looks keys
     * up by name.
     */
    public static final String QCOM_CONTRAST = "org.codeaurora.qcamera3.contrast.level";
    public static final String QCOM_SATURATION = "org.codeaurora.qcamera3.saturation.use_saturation";
    public static final String QCOM_SATURATION_RANGE = "org.codeaurora.qcamera3.saturation.range";
    public static final String QCOM_SHARPNESS = "org.codeaurora.qcamera3.sharpness.strength";
    public static final String QCOM_SHARPNESS_RANGE = "org.codeaurora.qcamera3.sharpness.range";
    public static final String QC_SMILE_DEGREE = "org.codeaurora.qcamera3.stats.smile_degree";
    public static final String QCOM_AE_BRACKET_MODE = "org.codeaurora.qcamera3.ae_bracket.mode";
    public static final String QCOM_AE_BRACKET_EXPOSURE_VALUES = "org.codeaurora.qcamera3.ae_bracket.exposure_values";
    /**
     * The result key and the request key share one name, so the same float array can be read back
     * from a result or written to a request.
     */
    public static final CaptureResult.Key<float[]> STATISTICS_LENS_SHADING_MAP =
            new CaptureResult.Key<>("android.statistics.lensShadingMap", float[].class);
    public static final CaptureRequest.Key<float[]> STATISTICS_LENS_SHADING_MAP_REQUEST =
            new CaptureRequest.Key<>("android.statistics.lensShadingMap", float[].class);

    /**
     * Read by getSupportJpegPictureSize when ProductConfig.isQCOM is set and the camera is not a
     * back logical camera. It is a flat list of width and height pairs that are appended as extra
     * JPEG sizes.
     */
    private static CameraCharacteristics.Key<int[]> QC_SCALE_DIMENSION =
            new CameraCharacteristics.Key<>("org.quic.camera.scaleDimension.scale",
                    int[].class);

    /**
     * A one-element array holding 1, built for the int[] key above.
     */
    public static final CaptureRequest.Key<int[]> MTK_ABF_REQUEST_MODE_KEY_NAME =
            new CaptureRequest.Key<>("com.mediatek.abffeature.abfMode",
                    int[].class);
    public static final int[] MTK_ABF_REQUEST_MODE_KEY_VALUE =
            new int[]{1};

    public static final CaptureRequest.Key<float[]> QC_AEC_SENSITIVITY_REQUEST =
            new CaptureRequest.Key<>("org.quic.camera2.statsconfigs.AECStartUpSensitivity", float[].class);
    public static final CaptureRequest.Key<Float> QC_AEC_LUX_INDEX_REQUEST =
            new CaptureRequest.Key<>("org.quic.camera2.statsconfigs.AECLuxIndex", Float.class);
    /**
     * The request key and the result key share a name, so a long array written on a request can be
     * checked on the matching result.
     */
    public static final CaptureRequest.Key<long[]> NOTHING_EXPOTIME_ISO_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.rawdata.rawhdr.exposure.compensation", long[].class);
    public static final CaptureResult.Key<long[]> NOTHING_EXPOTIME_ISO_RESULT =
            new CaptureResult.Key<>("com.taltato.camera.rawdata.rawhdr.exposure.compensation", long[].class);
    /**
     * The downscaler name is requested as int[] but read back from results as one Integer.
     */
    public static final CaptureRequest.Key<int[]> NOTHING_EXPOTIME_DOWNSCALER_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.rawdata.rawhdr.exposure.downscaler", int[].class);
    public static final CaptureResult.Key<Integer> NOTHING_EXPOTIME_DOWNSCALER_RESULT =
            new CaptureResult.Key<>("com.taltato.camera.rawdata.rawhdr.exposure.downscaler", Integer.class);
    public static final CaptureRequest.Key<Integer> NOTHING_EXPOTIME_RAWHDR_EV_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.rawdata.rawhdr.exposure.ev", Integer.class);
    public static final CaptureRequest.Key<Integer> NOTHING_FRT_ENABLE_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.frt.enable", Integer.class);
    public static final CaptureRequest.Key<Integer> NOTHING_WATERMARK_ENABLE_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.watermark.enable", Integer.class);
    public static final CaptureRequest.Key<Integer> NOTHING_FILTER_ENABLE_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.filter.enable", Integer.class);
    public static final CaptureRequest.Key<Integer> NOTHING_FILTER_MODE_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.filter.mode", Integer.class);
    public static final CaptureRequest.Key<Integer> NOTHING_PORTRAIT_ENABLE_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.portrait.enable", Integer.class);
    public static final CaptureRequest.Key<byte[]> NOTHING_PORTRAIT_PARAMS_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.portrait.params", byte[].class);
    public static final CaptureRequest.Key<Integer> NOTHING_BEAUTY_ENABLE_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.beauty.enable", Integer.class);
    public static final CaptureRequest.Key<byte[]> NOTHING_BEAUTY_PARAMS_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.beauty.params", byte[].class);
    public static final CaptureRequest.Key<Integer> NOTHING_DEPURPLE_ENABLE_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.dePurple.enable", Integer.class);
    public static final CaptureRequest.Key<Integer> NOTHING_LDC_ENABLE_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.ldc.enable", Integer.class);
    public static final CaptureRequest.Key<Float> NOTHING_EXPOTIME_DARK_GAIN_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.rawdata.rawhdr.exposure.darkgain", Float.class);
    /**
     * Frame count and frame index hints appear both as request and result keys under identical
     * names, each typed as int.
     */
    public static final CaptureRequest.Key<Integer> NOTHING_TUNING_FRAMECOUNT_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.hint.cap.frame.count", int.class);
    public static final CaptureResult.Key<Integer> NOTHING_TUNING_FRAMECOUNT_RESULT =
            new CaptureResult.Key<>("com.taltato.camera.hint.cap.frame.count", int.class);
    public static final CaptureRequest.Key<Integer> NOTHING_TUNING_FRAMEINDEX_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.hint.cap.frame.index", int.class);
    public static final CaptureResult.Key<Integer> NOTHING_TUNING_FRAMEINDEX_RESULT =
            new CaptureResult.Key<>("com.taltato.camera.hint.cap.frame.index", int.class);
    public static final CaptureRequest.Key<Integer> NOTHING_AE_THIRD_LUX_INDEX_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.ae.third.lux.index", int.class);



    /**
     * getAECsensitivity reads this key on builds with ProductConfig.isQCOM, and returns null on
     * other builds.
     */
    public static final CaptureResult.Key<float[]> QC_AEC_SENSITIVITY_RESULT =
            new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AECSensitivity", float[].class);
    /**
     * getDarkBoostGain reads this key with ProductConfig.isQCOM and the next one with
     * ProductConfig.isMTK, defaulting to 1.
     */
    public static final CaptureResult.Key<Float> QC_AEC_DARK_BOOSTGAIN_RESULT =
            new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AECCompenDarkBoostGain", Float.class);
    public static final CaptureResult.Key<Float> NT_DARK_BOOSTGAIN_RESULT =
            new CaptureResult.Key<>("com.taltato.camera.ae.darkboostgain", Float.class);
    /**
     * getLuxIndex reads this Float key with ProductConfig.isQCOM, and the Integer key below with
     * ProductConfig.isMTK.
     */
    public static final CaptureResult.Key<Float> QC_AEC_LUX_INDEX_RESULT =
            new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AECLuxIndex", Float.class);
    public static final CaptureResult.Key<Integer> MTK_AEC_LUX_INDEX_RESULT =
            new CaptureResult.Key<>("com.taltato.camera.ae.reallv", Integer.class);

    /**
     * Same name as MTK_AEC_LUX_INDEX_RESULT, so the value can also be written on a request.
     */
    public static final CaptureRequest.Key<Integer> MTK_AEC_LUX_INDEX_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.ae.reallv", Integer.class);
    public static final CaptureResult.Key<Integer> MTK_AEC_EVCOMP_LUX_INDEX_RESULT =
            new CaptureResult.Key<>("com.taltato.camera.ae.custom.evcomp.luxindex", Integer.class);


    /**
     * The getAWB*Gain helpers read these gains: the three QC keys on builds with
     * ProductConfig.isQCOM, the three MTK keys on builds with ProductConfig.isMTK.
     */
    public static final CaptureResult.Key<Float> QC_AWB_RGAIN =
            new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AWBFrameControlRGain", float.class);
    public static final CaptureResult.Key<Float> QC_AWB_GGAIN =
            new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AWBFrameControlGGain", float.class);
    public static final CaptureResult.Key<Float> QC_AWB_BGAIN =
            new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AWBFrameControlBGain", float.class);
    public static final CaptureResult.Key<Float> MTK_AWB_RGAIN =
            new CaptureResult.Key<>("com.taltato.camera.awb.RGain", Float.class);
    public static final CaptureResult.Key<Float> MTK_AWB_GGAIN =
            new CaptureResult.Key<>("com.taltato.camera.awb.GGain", Float.class);
    public static final CaptureResult.Key<Float> MTK_AWB_BGAIN =
            new CaptureResult.Key<>("com.taltato.camera.awb.BGain", Float.class);
    /**
     * Uses the standard color-correction transform name. getCCM reads it with a null default.
     */
    public static final CaptureResult.Key<Rational[]> QC_CCM_RATIONAL =
            new CaptureResult.Key<>("android.colorCorrection.transform", Rational[].class);
    /**
     * Raw bytes that getGTM unpacks into 64 little-endian 64-bit values.
     */
    public static final CaptureResult.Key<byte[]> QC_GTM =
            new CaptureResult.Key<>("org.quic.camera.ifegtminfo.IFEGTMInfo", byte[].class);
    /**
     * Gamma request and result share a name. getGAMMA returns the result bytes as they are.
     */
    public static final CaptureRequest.Key<byte[]> QC_GAMMA_REQUEST =
            new CaptureRequest.Key<>("org.quic.camera.hdrplusmeta.IPEGammaCurve", byte[].class);
    public static final CaptureResult.Key<byte[]> QC_GAMMA_RESULT =
            new CaptureResult.Key<>("org.quic.camera.hdrplusmeta.IPEGammaCurve", byte[].class);

    /**
     * resetCaptureKeys writes 0 to NT_MOTION_ENABLE and 0.0 to NT_MOTION_SPEED. The matching
     * result keys below are read by getMotionEnable, getMotionSpeed, getMotionSpeedLevel and
     * getMotionExposureTime.
     */
    public static final CaptureRequest.Key<Integer> NT_MOTION_ENABLE =
            new CaptureRequest.Key<>("com.taltato.node.motion.enable", Integer.class);
    public static final CaptureRequest.Key<Double> NT_MOTION_EXPOSURETIIME =
            new CaptureRequest.Key<>("com.taltato.node.motion.exposuretime", Double.class);
    public static final CaptureRequest.Key<Integer> NT_MOTION_SPEED_LEVEL =
            new CaptureRequest.Key<>("com.taltato.node.motion.speedLevel", Integer.class);
    public static final CaptureRequest.Key<Double> NT_MOTION_SPEED =
            new CaptureRequest.Key<>("com.taltato.node.motion.speed", Double.class);

    public static final CaptureResult.Key<Double> MOTION_EXPOSURETIME =
            new CaptureResult.Key<>("com.taltato.node.motion.exposuretime", Double.class);
    public static final CaptureResult.Key<Double> MOTION_SPEED =
            new CaptureResult.Key<>("com.taltato.node.motion.speed", Double.class);
    public static final CaptureResult.Key<Integer> MOTION_ENABLE =
            new CaptureResult.Key<>("com.taltato.node.motion.enable", Integer.class);
    public static final CaptureResult.Key<Integer> MOTION_SPEED_LEVEL =
            new CaptureResult.Key<>("com.taltato.node.motion.speedLevel", Integer.class);

    /**
     * getYHist reads the result key on builds with ProductConfig.isMTK. The request key shares its
     * name.
     */
    public static final CaptureResult.Key<int[]> RAWDATA_HIST_Y_LE =
            new CaptureResult.Key<>("com.taltato.camera.rawdata.hist.y.le", int[].class);
    public static final CaptureRequest.Key<int[]> RAWDATA_HIST_Y_LE_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.rawdata.hist.y.le", int[].class);

    public static final CaptureRequest.Key<Byte> QC_ENABLE_HVX_SHDR_MODE =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.sessionParameters.enableHVXSHDRMode", Byte.class);

    public static final CaptureRequest.Key<Integer> QC_ENABLE_SHDR =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.sessionParameters.EnableSHDR", Integer.class);
    /**
     * Built from the same name string as MTK_HDR_MODE.
     */
    public static final CaptureRequest.Key<Integer> MTK_ENABLE_SHDR =
            new CaptureRequest.Key<>("com.mediatek.hdrfeature.hdrMode", Integer.class);

    public static final CaptureRequest.Key<Integer> QC_ENABLE_MFHDR =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.sessionParameters.EnableMFHDR", Integer.class);
    /**
     * Uses the same name string as QC_ENABLE_MFHDR, so both constants address one request entry.
     */
    public static final CaptureRequest.Key<Integer> MTK_ENABLE_MFHDR =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.sessionParameters.EnableMFHDR", Integer.class);

    public static final CaptureRequest.Key<Byte> QC_EIS_MODE =
            new CaptureRequest.Key<>("org.quic.camera.eis3enable.EISV3Enable", byte.class);
    public static final CaptureRequest.Key<Byte> NT_NIGHT_VIDEO_ENABLE =
            new CaptureRequest.Key<>("com.taltato.nightvideo.enable", Byte.class);
    public static final CaptureRequest.Key<Byte> QC_SUPER_EIS_ENABLE =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.sessionParameters.EnableSuperEis", Byte.class);
    public static final CaptureRequest.Key<Integer> NT_SUPER_EIS_ENABLE =
            new CaptureRequest.Key<>("com.taltato.camera.eis.supereismode", Integer.class);
    public static final CaptureRequest.Key<Integer> QCOM_IN_SENSOR_ZOOM_CAPTURE_KEY =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.sessionParameters.EnableInsensorZoom",
                    Integer.class);
    /**
     * Request keys for the end of a recording, one taking a byte and one an Integer.
     */
    public static final CaptureRequest.Key<Byte> recording_end_stream =
            new CaptureRequest.Key<>(
                    "org.quic.camera.recording.endOfStream",
                    byte.class);
    public static final CaptureRequest.Key<Integer> NT_STOP_RECORDING =
            new CaptureRequest.Key<>("com.taltato.camera.video.stoprecording", Integer.class);
    /**
     * Static key under a quadra CFA name, typed int[].
     */
    private static final CameraCharacteristics.Key<int[]> NT_AVAILABLE_QCFA_SIZE =
            new CameraCharacteristics.Key<>(
                    "nothing.quadra_cfa.availableStreamConfigurations",
                    int[].class);
    /**
     * Read by fetchSupportRemosaicSizesByNtTag as a flat array of groups of four ints: format,
     * width, height, and a scaled flag.
     */
    private static final CameraCharacteristics.Key<int[]> NT_AVAILABLE_STREAM_SIZE =
            new CameraCharacteristics.Key<>(
                    "nothing.scaler.availableStreamConfigurations",
                    int[].class);
    /**
     * isQCFASensor and getQCFASize read the flag byte. getQCFASize then takes the first two ints
     * of the dimension key as width and height.
     */
    public static final CameraCharacteristics.Key<int[]> QC_QCFA_DIMENSION =
            new CameraCharacteristics.Key<>("org.codeaurora.qcamera3.quadra_cfa.qcfa_dimension",
                    int[].class);
    /**
     * getIspSizeForRaw and getIspSizeForYuv turn the first two ints of these keys into a Size.
     */
    public static final CameraCharacteristics.Key<int[]> MTK_ISP_META_SIZE_FOR_RAW =
            new CameraCharacteristics.Key<>("com.mediatek.control.capture.ispMetaSizeForRaw",
                    int[].class);
    public static final CameraCharacteristics.Key<int[]> MTK_ISP_META_SIZE_FOR_YUV =
            new CameraCharacteristics.Key<>("com.mediatek.control.capture.ispMetaSizeForYuv",
                    int[].class);
    public static final CameraCharacteristics.Key<Byte> QC_IS_QCFA_SENSOR =
            new CameraCharacteristics.Key<>("org.codeaurora.qcamera3.quadra_cfa.is_qcfa_sensor",
                    Byte.class);

    public static final CaptureRequest.Key<Integer> NT_PANORAMA_NIGHT_ENABLE =
            new CaptureRequest.Key<>("com.taltato.camera.panoramaNight.enable", Integer.class);
    public static final CaptureResult.Key<Integer> NT_REMOSAIC_STATUS =
            new CaptureResult.Key<>("com.taltato.camera.remosaic.status", Integer.class);
    public static final CaptureRequest.Key<Integer> MTK_ISP_META_ENABLE_CAPTURE_KEY =
            new CaptureRequest.Key<>("com.mediatek.control.capture.ispMetaEnable", Integer.class);
    public static final CaptureRequest.Key<Byte> MTK_ISP_META_CAPTURE_REQUEST_KEY =
            new CaptureRequest.Key<>("com.mediatek.control.capture.ispTuningRequest", Byte.class);

    /**
     * resetCaptureKeys sets the remosaic request to 0.
     */
    public static final CaptureRequest.Key<Integer> NT_REMOSAIC_CAPTURE_KEY
            =new CaptureRequest.Key<>("com.taltato.camera.remosaic.enable", Integer.class);
    /**
     * The night checks read NT_IN_SENSOR_ZOOM_ENABLE_KEY from results when
     * ProductConfig.sInSensorZoomRatio is positive. A value of 1 makes them report no night scene.
     * resetCaptureKeys writes 0 to the request key of the same name.
     */
    public static final CaptureResult.Key<Integer> NT_IN_SENSOR_ZOOM_STATUS =
            new CaptureResult.Key<>("com.taltato.camera.insensorzoom.status", Integer.class);
    public static final CaptureResult.Key<Integer> NT_IN_SENSOR_ZOOM_ENABLE_KEY
            =new CaptureResult.Key<>("com.taltato.camera.insensorzoom.enable", Integer.class);
    public static final CaptureRequest.Key<Integer> NT_IN_SENSOR_ZOOM_CAPTURE_KEY=
            new CaptureRequest.Key<>("com.taltato.camera.insensorzoom.enable", Integer.class);

    public static final CaptureResult.Key<Integer> NT_MACROSFE_STATUS_KEY=
            new CaptureResult.Key<>("com.taltato.camera.macrosfe.status", Integer.class);
    /**
     * getDetectedNtScene reads NT_NIGHT_SCENE_DETECTED_KEY, and getNtSceneMode reads
     * NT_NIGHT_SCENE_MODE_RESULT_KEY. resetCaptureKeys writes NightSceneMode.NONE's ordinal to the
     * request key.
     */
    public static final CaptureResult.Key<Integer> NT_NIGHT_SCENE_DETECTED_KEY =
            new CaptureResult.Key<>("com.taltato.camera.night.sceneDetected", Integer.class);
    public static final CaptureRequest.Key<Integer> NT_NIGHT_SCENE_MODE_REQUEST_KEY =
            new CaptureRequest.Key<>("com.taltato.camera.night.mode", Integer.class);
    public static final CaptureRequest.Key<Integer> MTK_CAPTURE_PROCESSRAW_ENABLE_REQUEST_KEY =
            new CaptureRequest.Key<>("com.mediatek.control.capture.processRaw.enable", Integer.class);

    public static final CaptureResult.Key<Integer> NT_NIGHT_SCENE_MODE_RESULT_KEY =
            new CaptureResult.Key<>("com.taltato.camera.night.mode", Integer.class);
    /**
     * NT_NIGHT_OFFLINE_REQUEST_KEY and NT_QCOM_OFFLINE_PHYSICAL_CAMERAID are built from the same
     * name, so setting either one writes the same request entry.
     */
    public static final CaptureRequest.Key<Integer> NT_NIGHT_OFFLINE_REQUEST_KEY =
            new CaptureRequest.Key<>("single.snapshot.logicalcameraid", Integer.class);
    public static final CaptureRequest.Key<Integer> NT_QCOM_OFFLINE_PHYSICAL_CAMERAID =
            new CaptureRequest.Key<>("single.snapshot.logicalcameraid", Integer.class);
    public static final CaptureRequest.Key<Float> NT_NIGHT_OFFLINE_BRIGHT_LEVEL =
            new CaptureRequest.Key<>("single.snapshot.brightlevel", Float.class);
    /**
     * resetCaptureKeys clears NT_SR_ENABLE with trySet, so a device without this key does not
     * abort the rest of the reset.
     */
    public static final CaptureRequest.Key<Integer> NT_SR_ENABLE =
            new CaptureRequest.Key<>("com.taltato.camera.sr.enable", Integer.class);

    public static final CaptureRequest.Key<Rect[]> FACE_RECTANLES =
            new CaptureRequest.Key<>("android.statistics.faceRectangles", Rect[].class);
    public static final CaptureResult.Key<Integer> NT_SR_ENABLE_RESULT =
            new CaptureResult.Key<>("com.taltato.camera.sr.enable", Integer.class);
    public static final CaptureRequest.Key<Byte> NT_SR_ENABLE_CAPTURE_FAIL =
            new CaptureRequest.Key<>("com.taltato.camera.IdealRawReprocess", byte.class);
    public static final CaptureRequest.Key<Float> NT_SR_ZOOM_RATIO =
            new CaptureRequest.Key<>("com.taltato.camera.sr.zoomRatio", Float.class);


    /**
     * Same name as sQcAeBracketModeKey. resetCaptureKeys writes 0 here only when
     * ProductConfig.isMTK is not set.
     */
    public static CaptureRequest.Key<Byte> ORG_AE_BRACKET_KEY =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.ae_bracket.mode",
                    byte.class);

    public static final CaptureRequest.Key<Integer> NT_RAW_HDR_ENABLE =
            new CaptureRequest.Key<>("com.taltato.camera.rawhdr.enable", Integer.class);
    public static final CaptureResult.Key<Integer> NT_RAW_HDR_ENABLE_RESULT =
            new CaptureResult.Key<>("com.taltato.camera.rawhdr.enable", Integer.class);

    public static final CaptureRequest.Key<Integer> NT_RAW_MMF_ENABLE =
            new CaptureRequest.Key<>("com.taltato.camera.offlineMMF.enable", Integer.class);
    public static final CaptureResult.Key<Float> NT_RAW_MMF_SHARPNESS_RESULT =
            new CaptureResult.Key<>("com.taltato.camera.offlineMMF.sharpness", Float.class);
    public static final CaptureResult.Key<Integer> NT_RAW_MMF_NUM_RESULT =
            new CaptureResult.Key<>("com.taltato.camera.offlineMMF.totalnum", Integer.class);
    public static final CaptureRequest.Key<Integer> NT_SEQUENCE_ID =
            new CaptureRequest.Key<>("com.taltato.camera.sequenceId", Integer.class);
    public static final CaptureRequest.Key<Integer> NT_TOTAL_NUM =
            new CaptureRequest.Key<>("com.taltato.camera.totalnum", Integer.class);
    /**
     * A flat table read in getSupportedValues for the video fps preference, in rows of 8 ints. The
     * first four ints of a row are width, height, video fps and preview fps.
     */
    public static final CameraCharacteristics.Key<int[]> QC_VIDEO_CONFIG =
            new CameraCharacteristics.Key<>("org.quic.camera2.VideoConfigurations.info.VideoConfigurationsTable",
                    int[].class);

    /**
     * isLLSEnable(CaptureResult) reports true only when this value is above 0.
     */
    public static final CaptureResult.Key<Integer> QC_IS_LLS_NEEDED =
            new CaptureResult.Key<>("com.qti.stats_control.is_lls_needed", int.class);

    public static final CaptureRequest.Key<Byte> NT_MASK_DETECTED_KEY=
            new CaptureRequest.Key<>("com.taltato.camera.mask.detected",byte.class);
    public static final CaptureRequest.Key<Integer> NT_BOKEH_MFNR_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.portrait.mfnr.for.sub.enable", Integer.class);

    public static final CaptureRequest.Key<Integer> QC_3A_SYNC =
            new CaptureRequest.Key<>("org.quic.camera2.statsconfigs.MultiCamera3ASyncType", Integer.class);
    public static final CaptureRequest.Key<Byte> NT_LIVE_SHOT =
            new CaptureRequest.Key<>("com.taltato.camera.liveshot.enable", byte.class);

    /**
     * getAdrcGain reads QC_ADRC_GAIN with ProductConfig.isQCOM and NT_ADRC_GAIN with
     * ProductConfig.isMTK, defaulting to 1.
     */
    public static final CaptureResult.Key<Float> QC_ADRC_GAIN =
            new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AECCompenADRCGain", float.class);
    public static final CaptureResult.Key<Float> NT_ADRC_GAIN =
            new CaptureResult.Key<>("com.taltato.camera.ae.drcgain", Float.class);

    public static final CaptureRequest.Key<Float> NT_ADRC_GAIN_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.ae.drcgain", Float.class);

    public static final CaptureRequest.Key<Byte> NT_LED_ENABLE =
            new CaptureRequest.Key<>("com.taltato.camera.glyphlight.enable", byte.class);

    /**
     * getTotalGain returns element 1 of this array when it has at least two entries.
     */
    public static final CaptureResult.Key<float[]> QC_AEC_LINEAR_GAIN =
            new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AECLinearGain", float[].class);

    /**
     * getIspGain divides this integer by 4096, so a raw 8192 becomes 2.0.
     */
    public static final CaptureResult.Key<Integer> MTK_ISP_GAIN =
            new CaptureResult.Key<>("com.mediatek.3afeature.aeIspGain", Integer.class);
    public static final CaptureRequest.Key<Integer> MTK_ISP_GAIN_REQUEST =
            new CaptureRequest.Key<>("com.mediatek.3afeature.aeIspGain", Integer.class);
    /**
     * getRecommendMasterCameraId takes byte 4 of this blob as the master camera id.
     */
    public static final CaptureResult.Key<byte[]> QC_OPTICAL_ZOOM_META =
            new CaptureResult.Key<>("com.qti.chi.multicameraoutputmetadata.OutputMetadataOpticalZoom",
                    byte[].class);

    /**
     * getRecommendMasterCameraId reads this on builds with ProductConfig.isMTK, with a default of
     * 0.
     */
    public static final CaptureResult.Key<Integer> MTK_MASTER_ID =
            new CaptureResult.Key<>("com.mediatek.multicamfeature.multiCamMasterId", Integer.class);

    public static final CaptureRequest.Key<Integer> MTK_MASTER_ID_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.sat.capture.masterId", Integer.class);
    public static final CaptureResult.Key<Integer> NT_AUTO_MACRO_STATUS = new CaptureResult.Key<>("com.taltato.camera.automacro.status", Integer.class);
    public static final CaptureRequest.Key<Byte> NT_AUTO_MACRO_ENABLE = new CaptureRequest.Key<>("com.taltato.camera.automacro.enable", byte.class);
    public static final CaptureRequest.Key<Byte> NT_SAT_ZOOM_ENABLE = new CaptureRequest.Key<>("com.taltato.camera.SatZoom.enable", byte.class);


    /**
     * getAISceneMode reads the result key with 0 as the default. The request key shares its name.
     */
    public static final CaptureRequest.Key<Integer> NT_SCENE_MODE_REQ =
            new CaptureRequest.Key<>("com.taltato.camera.scene.mode", int.class);
    public static final CaptureResult.Key<Integer> NT_SCENE_MODE_RET =
            new CaptureResult.Key<>("com.taltato.camera.scene.mode", int.class);

    /**
     * getIR and getFlicker read these Float results with 0 as the default.
     */
    public static final CaptureResult.Key<Float> NT_IR_RET =
            new CaptureResult.Key<>("com.taltato.camera.IRdata.data", float.class);

    public static final CaptureResult.Key<Float> NT_FLICKER_RET =
            new CaptureResult.Key<>("com.taltato.camera.flicker.data", float.class);
    public static final CaptureRequest.Key<byte[]> NT_TMC_DATA_REQUEST =
            new CaptureRequest.Key<>("com.taltato.camera.tmc.data",
                    byte[].class);

    public static final CaptureResult.Key<byte[]> NT_TMC_DATA_RESULT =
            new CaptureResult.Key<>("com.taltato.camera.tmc.data",
                    byte[].class);
    public static final CaptureResult.Key<Integer> NT_CAMERA_UNIQUE_KEY =
            new CaptureResult.Key<>("com.taltato.camera.unique.key",
                    Integer.class);
    public static final CaptureRequest.Key<Integer> QTI_CHI_ENABLE_ADRC_PATH_REQUEST =
            new CaptureRequest.Key<>("com.qti.chi.enableadrcpath.enableADRCPath", Integer.class);

    public static final CaptureResult.Key<Integer> QTI_CHI_ENABLE_ADRC_PATH_RESULT =
            new CaptureResult.Key<>("com.qti.chi.enableadrcpath.enableADRCPath", Integer.class);
    public static final CaptureRequest.Key<Integer> NT_FASTVIDEO_RECORD =
            new CaptureRequest.Key<>(
                    "com.taltato.camera.fastvideo.enable", Integer.class);

    public static final int STREAM_CONFIG_MODE_BACK_VIDEO = 34950;
    public static final int STREAM_CONFIG_MODE_VIDEO_SUPER_NIGHT = 34964;

    //bokeh
    public static final int STREAM_CONFIG_MODE_BOKEH = 36864;
    public static final int STREAM_CONFIG_MODE_PANORAMA = 36865;
    //expert
    public static final int STREAM_CONFIG_MODE_EXPERT = 36869;
    public static final int STREAM_CONFIG_MODE_BOKEH_FRONT = 36870;
    public static final int STREAM_CONFIG_MODE_MACRO = 36871;
    public static final int STREAM_CONFIG_MODE_NORMAL_VIDEO = 36872;
    public static final int STREAM_CONFIG_MODE_SFE_MACRO = 36881;

    public static final int STREAM_CONFIG_MODE_NORMAL_PHOTO = 36874;
    public static final int STREAM_CONFIG_MODE_SUPER_NIGHT = 36880;
    public static final int STREAM_CONFIG_MODE_SRGB = 36875;

    public static final int STREAM_CONFIG_MODE_VENDOR_START = 32768;
    public static final int STREAM_CONFIG_MODE_QCFA_MFNR = 36868;
    public static final int STREAM_CONFIG_MODE_FOVC = 61456;
    public static final int STREAM_CONFIG_MODE_ZZHDR = 61442;
    public static final int STREAM_CONFIG_MODE_QTIEIS_REALTIME = 61444;
    public static final int STREAM_CONFIG_MODE_MTK_VIDEO_NIGHT = 61447;
    public static final int STREAM_CONFIG_MODE_QTIEIS_LOOKAHEAD = 61448;
    public static final int STREAM_CONFIG_MODE_MTK_TIMELAPSE = 61449;
    public static final int STREAM_CONFIG_MODE_FS2 = 61504;
     public static final int STREAM_CONFIG_SSM = 61568;

    public static final CaptureRequest.Key<Integer> MTK_MULTI_CAM_FEATURE_MODE =
            new CaptureRequest.Key<>("com.mediatek.multicamfeature.multiCamFeatureMode",
                    Integer.class);

    public static final CaptureRequest.Key<Integer> MTK_CONTROL_CAPTURE_PACKED_RAW_ENABLE =
            new CaptureRequest.Key<>("com.mediatek.control.capture.packedRaw.enable",
                    Integer.class);
    public static final CaptureRequest.Key<Integer> MTK_CONTROL_CAPTURE_PACKED_RAW_SUPPORT =
            new CaptureRequest.Key<>("com.mediatek.control.capture.packedRaw.support",
                    Integer.class);
    public static final CaptureRequest.Key<Integer> MTK_CONTROL_CAPTURE_SINGLE_YUV_NR =
            new CaptureRequest.Key<>("com.mediatek.control.capture.singleYuvNr",
                    Integer.class);
    public static final CaptureResult.Key<Integer> MTK_CONTROL_RESULT_SINGLE_YUV_NR =
            new CaptureResult.Key<>("com.mediatek.control.capture.singleYuvNr",
                    Integer.class);
    public static final CaptureRequest.Key<Integer> MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT =
            new CaptureRequest.Key<>("com.mediatek.control.capture.hintForIspFrameCount",
                    Integer.class);
    public static final CaptureRequest.Key<Integer> MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX =
            new CaptureRequest.Key<>("com.mediatek.control.capture.hintForIspFrameIndex",
                    Integer.class);
    public static final CaptureRequest.Key<Long> MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX =
            new CaptureRequest.Key<>("com.mediatek.control.capture.hintForIspFrameTuningIndex",
                    Long.class);
    public static final CaptureRequest.Key<Integer> MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING =
            new CaptureRequest.Key<>("com.mediatek.control.capture.hintForIspTuning",
                    Integer.class);
        public static final CaptureRequest.Key<Integer> NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING =
            new CaptureRequest.Key<>("com.taltato.camera.hint.for.custom.tuning",
                    Integer.class);
    public static final CaptureRequest.Key<int[]> MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING =
            new CaptureRequest.Key<>("com.mediatek.control.capture.hintForCustomTuning",
                    int[].class);
    public static final CaptureResult.Key<Integer> MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_RESULT =
            new CaptureResult.Key<>("com.mediatek.control.capture.hintForCustomTuning",
                    Integer.class);
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING_MFNR = 1;
    /**
     * trySetHintForCustomTuning puts DEFAULT_NONE into any slot the caller leaves empty. The
     * numbered values after it are ints shaped for the first slot of that two-element array.
     */
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_DEFAULT_NONE = 0;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_RAWHDR = 21;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_SUPERRESOLUTION = 22;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_RAW_SN = 23;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_RAW_SN_LITE = 24;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_MOTION_CAPTURE = 25;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_PANORAMA = 26;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_DARKVISION = 27;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_BOKEH_ZOMM = 28;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_ASD_FOOD = 29;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_ASD_FLOWER = 30;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_LLHDR = 31;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_GLYPH = 32;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_LLS = 33;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_YUVHDR = 35;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_YUVHDR5_NE = 36;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_YUVHDR5_SE = 37;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_YUVHDR5_LE = 38;
    public static final int MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_NT_YUVHDR5_SE2NE = 39;
    // MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING
    public static final CaptureRequest.Key<int[]> MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING =
            new CaptureRequest.Key<>("com.mediatek.control.streaming.hintForCustomTuning",
                    int[].class);
    /**
     * A one-element int array shaped for the streaming custom tuning key above.
     */
    public static final int[] MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING_VIDEO_NIGHT = new int[]{34};

    //BURSTFPS
    public static final CaptureRequest.Key<Byte> QCOM_BURST_FPS =
            new CaptureRequest.Key<>("org.quic.camera.BurstFPS.burstfps", byte.class);
    public static final CaptureResult.Key<Byte> NT_MOTION_FLICKER =
            new CaptureResult.Key<>("com.taltato.camera.flicker.detect", byte.class);

    /**
     * getSensorGain divides this value by 1024 when ProductConfig.isMTK is set, so 2048 becomes
     * 2.0.
     */
    public static final CaptureResult.Key<Integer> MTK_SENSOR_GAIN =
            new CaptureResult.Key<>("com.mediatek.3afeature.aeSensorGain", Integer.class);
    /**
     * setPlatformMfnrRequest writes 0xFF to enable and 0x00 to disable on builds with
     * ProductConfig.isMTK.
     */
    public static final CaptureRequest.Key<Integer> MTK_MFNR_REQUEST_MODE_KEY =
            new CaptureRequest.Key<>("com.mediatek.mfnrfeature.mfbmode",
                    Integer.class);
    public static final CaptureRequest.Key<Integer> NOTHING_CAMERA_HORIZONTAL_STATE_KEY =
            new CaptureRequest.Key<>("com.taltato.camera.horizontal.state",
                    Integer.class);
    /**
     * getAFLensStatus reads this result and returns 0 when it is missing.
     */
    public static final CaptureResult.Key<Integer> NOTHING_AF_MOTOR_STATE =
            new CaptureResult.Key<>("com.taltato.camera.af.lens.check.result",
                    Integer.class);

    public static final CaptureResult.Key<Integer> MTK_MFNR_FEATURE_BSS_GOLDEN_INDEX =
            new CaptureResult.Key<>("com.mediatek.mfnrfeature.goldenindex",
                    Integer.class);

    public static final CaptureRequest.Key<Integer> MTK_FACED_ETECTION_PERIOD_KEY =
            new CaptureRequest.Key<>("com.mediatek.facefeature.facedetectionperiod",
                    Integer.class);
    /**
     * Result keys typed Integer and int[] under custom request-number and brightness names.
     */
    public static final CaptureResult.Key<Integer> NOTHING_CAPTURE_REQUEST_NO =
            new CaptureResult.Key<>("com.taltato.camera.unique.requestno",
                    Integer.class);

    public static final CaptureResult.Key<int[]> NOTHING_AE_3RD_BRIGHTNESS =
            new CaptureResult.Key<>("com.taltato.camera.ae.custom.3rd.brightness.thd",
                    int[].class);

    public static final CaptureResult.Key<int[]> NOTHING_CAPTURE_TONE_GTM_CURVE_RESULT =
            new CaptureResult.Key<>("com.taltato.camera.ae.tone.gtm.curve",
                    int[].class);


    public static final CaptureResult.Key<int[]> MTK_3A_FEATURE_ADRCGAIN =
            new CaptureResult.Key<>("com.mediatek.3afeature.adrcGain", int[].class);

    public static final CaptureRequest.Key<int[]> MTK_3A_FEATURE_ADRCGAIN_REQUEST =
            new CaptureRequest.Key<>("com.mediatek.3afeature.adrcGain", int[].class);

    public static final CaptureResult.Key<float[]> NOTHING_AE_CUSTOM_CALC_INFO =
            new CaptureResult.Key<>("com.taltato.camera.ae.custom.calc.info", float[].class);
    public static final CaptureResult.Key<Float> NOTHING_DYNAMIC_PEV_INDEX =
            new CaptureResult.Key<>("com.taltato.camera.Dynamic.pEV_Index", Float.class);
    public static final CaptureResult.Key<Float> NOTHING_DYNAMIC_NEV_INDEX =
            new CaptureResult.Key<>("com.taltato.camera.Dynamic.nEV_Index", Float.class);
    public static final CaptureResult.Key<Float> NOTHING_DYNAMIC_IS_HDR =
            new CaptureResult.Key<>("com.taltato.camera.Dynamic.IsHDR", Float.class);
    public static final CaptureRequest.Key<Float> NOTHING_TELEFIX_ZOOM_RATIO =
            new CaptureRequest.Key<>("com.taltato.camera.teleFixZoom.ratio", Float.class);

    /**
     * The size caches stay null until their getter first fills them. resetParamItemSupportStatus
     * sets them back to null on each init, so a camera switch does not reuse sizes from the
     * previous camera.
     */
    private Size[] mSupportJpegPictureSize;
    private Size[] mSupportYUY2PictureSize;
    private Size[] mSupportThumbnailSize;
    private Size[] mSupportPreviewSize;
    private Size[] mSupportYUV420_888Size;
    private Size[] mSupportRemosaicJpegSize;
    private Size[] mSupportRemosaicYuvSize;
    private float mCropViewPortRatio;
    /**
     * getAeTargetFpsRange(int, int) caches its pick here. getAeTargetFpsRange(int) overwrites the
     * field on each call, so a later cached call returns whatever that overload stored last.
     */
    private Range<Integer> mAeTargetFpsRange;
    /**
     * Filled by the deprecated getVideoAeTargetFpsRange() only when
     * ProductConfig.isSupportConfigVideoFpsLimit is set.
     */
    private Range<Integer> mVideoLimitAeTargetFpsRange;
	/**
	 * Parsed video fps limits: camera id mapped to (target fps mapped to range). Parsed once and
	 * never cleared by init, so it survives camera switches.
	 */
	SparseArray<SparseArray<Range<Integer>>> mVideoFpsFromConfig;

    /**
     * Session keys found in init. Each stays null when the device does not list it, and the code
     * that uses it checks for that.
     */
    private CaptureRequest.Key<byte[]> mKeyZslMode;
    private CaptureRequest.Key<int[]> mQuickPreviewKey = null;
    private CaptureRequest.Key<int[]> mKeyImaegEffectOnloadMode;

    /**
     * ASD effect keys set by initAsdEffectParamKey. Once a key is non-null it is never replaced,
     * and init does not clear it.
     */
    private CaptureRequest.Key<?> mSaturationKey;
    private CaptureRequest.Key<?> mContrastKey;
    private CaptureRequest.Key<?> mHueKey;
    private CaptureRequest.Key<?> mBrightnessKey;
    private CaptureRequest.Key<?> mScenemodeKey;
    private Size[] mSupportRawPictureSize;

    /**
     * mCameraCharacteristics and mConfigurationMap both come from init. mSensorOrientation is read
     * from the same characteristics at that time.
     */
    private CameraCharacteristics mCameraCharacteristics;
    private StreamConfigurationMap mConfigurationMap;
    private CameraManager mCameraManager;
    /**
     * Resolved lazily by name in setIsoRequestValue and getIsoRequestValue. It stays null, and is
     * looked up again on the next call, when the lookup finds nothing.
     */
    private CaptureRequest.Key<int[]> mIsoRequestKey;
    /**
     * Hands the CameraManager and context to the CameraDeviceInfoManager singleton, which later
     * serves characteristics for each camera id. The BeginTrace and endTrace calls bracket that
     * setup for timing.
     */
    SettingCharacteristics(Context context) {
        mContext = context;
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraPerformanceTestFile.BeginTrace("setting.CameraDeviceInfoManager.init");
        CameraDeviceInfoManager.getInstance().init(mCameraManager, mContext);
        CameraPerformanceTestFile.endTrace("setting.CameraDeviceInfoManager.init");
    }

    private Context mContext;
    /**
     * Stays 0 until setLaunchCameraId or init changes it. The lazy characteristic lookups and the
     * camera-specific decisions use this id.
     */
    private int mCameraId = 0;

    private int mSensorOrientation;
    /**
     * Static, so every instance and all static night helpers share the most recent value read by
     * init.
     */
    private static int sForcedNightScene = 0;

    /**
     * The ordinals are the integers exchanged with the night-scene keys and compared with >=, for
     * example >= SUPERNIGHT (3) also covers DARKVISION, TURBONIGHT and PANONIGHT. Reordering the
     * constants would change those comparisons.
     */
    public enum NightSceneMode {
        NONE,
        LLHDR,
        SUPERNIGHT_LITE,
        SUPERNIGHT,
        DARKVISION,
        TURBONIGHT,
        PANONIGHT
    }
    public enum NTSceneMode {
        NONE,
        FLOWERS
    }

    public interface MultiCamera3ASyncType {
        int MultiCamera3ASyncDisabled = 0;
        int MultiCamera3ASyncQTI = 1;
        int MultiCamera3ASyncSingleTon = 2;
    }

    /**
     * Puts a builder back to plain capture. It writes night mode NONE, clears AE bracketing when
     * ProductConfig.isMTK is not set, turns off remosaic, SR, motion and in-sensor zoom, and
     * restores fast noise reduction. The body shares one try, so if a plain builder.set throws,
     * every later step, including the noise-reduction reset, is skipped. The trySet calls catch
     * their own failures and do not break the chain.
     */
    public static void resetCaptureKeys(CaptureRequest.Builder builder) {
        try {
            builder.set(NT_NIGHT_SCENE_MODE_REQUEST_KEY, NightSceneMode.NONE.ordinal());
            if (!ProductConfig.isMTK){
                builder.set(ORG_AE_BRACKET_KEY, (byte)0);
            }
            builder.set(NT_REMOSAIC_CAPTURE_KEY,0);
            trySet(builder,NT_SR_ENABLE, 0);
            builder.set(NT_MOTION_ENABLE, 0);
            builder.set(NT_MOTION_SPEED, 0d);

            trySet(builder, NT_IN_SENSOR_ZOOM_CAPTURE_KEY, 0);
            // Photo noise reduction goes back to fast.
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
        } catch (Exception e) {
            LogUtil.e(TAG, "RESET TAG NOT FIND", e);
        }
    }

    /**
     * Sets the standard noise-reduction mode to high quality or fast. It then mirrors the same
     * on/off state into the platform multi-frame key through setPlatformMfnrRequest, so both
     * always agree for one call.
     */
    public static void setNoiseReduction(CaptureRequest.Builder builder, boolean isOn) {
        builder.set(
                CaptureRequest.NOISE_REDUCTION_MODE,
                isOn ? CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY : CaptureRequest.NOISE_REDUCTION_MODE_FAST
        );
        setPlatformMfnrRequest(builder, isOn);
    }

    /**
     * Changes only the id used by the lazy lookups. The cached characteristics, sizes and keys
     * stay those of the last init.
     */
    public void setLaunchCameraId(int id) {
        mCameraId = id;
    }

    /**
     * Must run whenever the camera changes. It replaces the characteristics, clears cached sizes
     * and keys, reloads the stream map and sensor orientation, and rescans session keys. The
     * clearing has to come before the rescan, otherwise a key found only on the old camera would
     * stay set.
     */
    public void init(int cameraId) {
        mCameraId = cameraId;
        mCameraCharacteristics = CameraDeviceInfoManager.
                getInstance().
                getCameraCharacteristics(cameraId);

        resetParamItemSupportStatus();

        CameraPerformanceTestFile.BeginTrace("setting.SCALER_STREAM_CONFIGURATION_MAP");
        mConfigurationMap = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        mSensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        // Matches each available session key by name and keeps the ZSL, quick preview and
        // image-effect keys. When the list is null or a name is absent, the field stays null from
        // the reset above.
        List<CaptureRequest.Key<?>> keyList  = mCameraCharacteristics.getAvailableSessionKeys();
        String keyName;
        if (keyList != null) {
            for (CaptureRequest.Key<?> key :keyList) {
                keyName = key.getName();
                switch (keyName) {
                    case ZSL_KEY_MODE_REQUEST:
                        mKeyZslMode = (CaptureRequest.Key<byte[]>) key;
                        break;
                    case QUICK_PREVIEW_KEY:
                        mQuickPreviewKey = (CaptureRequest.Key<int[]>) key;
                        break;
                    case COM_NOTHING_IMAGE_EFFECT_ONLOAD_MODE_KEY:
                        mKeyImaegEffectOnloadMode = (CaptureRequest.Key<int[]>) key;
                        break;
                }
                if (LogUtil.sEnableLog){
                    LogUtil.d(TAG,"session key name = "+keyName);
                }
            }
        }
        // Refreshed on every init, so a changed property takes effect at the next camera switch.
        sForcedNightScene = SystemProperties.getInt(FORCED_NIGHT_SCENE, 0);
        CameraPerformanceTestFile.endTrace("setting.SCALER_STREAM_CONFIGURATION_MAP");
    }

    /**
     * Clears the size caches, fps caches, session keys and the ISO key. The parsed video fps
     * config and the ASD effect keys are not cleared.
     */
    private void resetParamItemSupportStatus() {
        mSupportJpegPictureSize = null;
        mSupportYUY2PictureSize = null;
        mSupportThumbnailSize = null;
        mSupportPreviewSize = null;
        mSupportYUV420_888Size = null;
        mSupportRemosaicJpegSize = null;
        mSupportRemosaicYuvSize = null;

        mAeTargetFpsRange = null;
        mVideoLimitAeTargetFpsRange = null;

        mKeyZslMode = null;
        mKeyImaegEffectOnloadMode = null;

        mQuickPreviewKey = null;
        mIsoRequestKey = null;
        mSupportRawPictureSize = null;
    }

    /**
     * Falls back to fetching characteristics for mCameraId when init has not stored any. The
     * fetched object is kept for later calls.
     */
    public CameraCharacteristics getCameraCharacteristics() {
        if (mCameraCharacteristics == null
        ) {
            mCameraCharacteristics = CameraDeviceInfoManager.
                    getInstance().
                    getCameraCharacteristics(mCameraId);
            LogUtil.d(TAG,"[getCameraCharacteristics], value is null, re-fetch, camera id = "+ mCameraId);
        }
        return mCameraCharacteristics;
    }

    /**
     * Returns characteristics for any camera id straight from the singleton, without touching this
     * instance's state.
     */
    public CameraCharacteristics getCameraCharacteristics(int cameraId) {
       return  CameraDeviceInfoManager.getInstance().getCameraCharacteristics(cameraId);
    }

    CameraManager getCameraManager() {
        return mCameraManager;
    }

    /**
     * Without characteristics, because init has not run, the key is looked up by name from the
     * characteristics of mCameraId. If the key is still null, nothing is written and only a debug
     * line is logged.
     */
    void configImageEffectMode (CaptureRequest.Builder requestBuilder, int mode) {
        if (mCameraCharacteristics == null) {
            mKeyImaegEffectOnloadMode = (CaptureRequest.Key<int[]>)  Utils.getAvailableSessionKeys(
                    CameraDeviceInfoManager.getInstance().getCameraCharacteristics(mCameraId),
                    COM_NOTHING_IMAGE_EFFECT_ONLOAD_MODE_KEY);
            LogUtil.d(TAG,"[configImageEffectMode], mCameraCharacteristics = null");
        }
        if (mKeyImaegEffectOnloadMode != null) {
            requestBuilder.set(mKeyImaegEffectOnloadMode, new int[]{mode});
        } else {
            LogUtil.d(TAG,"[configImageEffectMode], mKeyImaegEffectOnloadMode = null.");
        }
    }

    /**
     * True only when init found the ZSL session key for the current camera.
     */
    boolean isZslSupport() {
        return mKeyZslMode != null;
    }

    /**
     * Like configImageEffectMode, this resolves the key directly when init has not run. It returns
     * null when the device does not list the key.
     */
    CaptureRequest.Key<byte[]> getKeyZslMode() {
        if (mCameraCharacteristics == null) {
            mKeyZslMode = (CaptureRequest.Key<byte[]>) Utils.getAvailableSessionKeys(
                    CameraDeviceInfoManager.getInstance().getCameraCharacteristics(mCameraId),
                    ZSL_KEY_MODE_REQUEST);
            LogUtil.d(TAG,"[getKeyZslMode], mCameraCharacteristics = null");
        }
        return mKeyZslMode;
    }

    /**
     * Writes the fixed value 1 through trySet, so a device that rejects the key leaves the builder
     * unchanged.
     */
    void configQuickPreview(CaptureRequest.Builder requestBuilder) {
        LogUtil.d(TAG,"[configQuickPreview], mQuickPreviewKey = "+mQuickPreviewKey);
        if (null != mQuickPreviewKey) {
            trySet(requestBuilder, mQuickPreviewKey, QUICK_PREVIEW_KEY_VALUE);
        }
    }

    /**
     * Output sizes for SurfaceTexture, fetched once per init and then served from the cache.
     */
    Size[] getSupportPreviewSizes() {
        if (null == mSupportPreviewSize) {
            mSupportPreviewSize = mConfigurationMap.getOutputSizes(SurfaceTexture.class);
            if (LogUtil.sEnableLog) {
                LogUtil.d(TAG, "support preview size:" + Arrays.toString(mSupportPreviewSize));
            }
        }
        return mSupportPreviewSize;
    }

    /**
     * Thumbnail sizes come from the characteristics rather than the stream map, and are cached the
     * same way.
     */
    Size[] getSupportThumbnailSize() {
        if (null == mSupportThumbnailSize) {
            mSupportThumbnailSize = mCameraCharacteristics.get(
                    CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES);
            LogUtil.d(TAG,"support thumbnail size: " + Arrays.toString(mSupportThumbnailSize));
        }
        return mSupportThumbnailSize;
    }

    /**
     * Dispatches by format to the matching cached getter. FLEX_RGBA_8888, FLEX_RGB_888, NV21 and
     * any unlisted format throw CameraSettingException instead of returning null. RAW10 uses
     * getSupportRawPictureSize.
     */
    public Size[] getSupportPictureSizes(int format) {
        Size[] size;

        switch (format) {
            case ImageFormat.JPEG:
                size = getSupportJpegPictureSize();
                break;
            case ImageFormat.YUV_420_888:
                size = getSupportYuv420888Size();
                break;
            case ImageFormat.FLEX_RGBA_8888:
            case ImageFormat.FLEX_RGB_888:
            case ImageFormat.NV21:
                throw new CameraSettingException("un impl");
            case ImageFormat.RAW10:
                size = getSupportRawPictureSize();
                break;
            case ImageFormat.YUY2:
                size = getSupportYUY2PictureSize();
                break;
            default:
                throw new CameraSettingException("un impl");
        }

        return size;
    }

    /**
     * Only when ProductConfig.isQCOM is set and the sensor flag equals 1. It builds a Size from
     * the first two ints of QC_QCFA_DIMENSION, for example {8000, 6000} gives 8000x6000. In every
     * other case it returns null.
     */
    public Size getQCFASize() {
        try {
            if (!ProductConfig.isQCOM) return null;
            Byte isQCFASensor = get(QC_IS_QCFA_SENSOR);
            if (isQCFASensor != null && isQCFASensor == (byte) 1) {
                int[] qcfaDimension = get(QC_QCFA_DIMENSION);
                return qcfaDimension != null ? new Size(qcfaDimension[0], qcfaDimension[1]) : null;
            }
        } catch (IllegalArgumentException e) {
            LogUtil.i(TAG, "getQCFASize: ", e);
        }
        return null;
    }

    /**
     * Not cached, so each call asks the stream map for MediaRecorder sizes again.
     */
    Size[] getSupportVideoSizes() {
        return mConfigurationMap
                .getOutputSizes(MediaRecorder.class);
    }

    /**
     * Sorts the map's input sizes by area, smallest first, and returns the last one. It returns
     * null when there are no input sizes for that format.
     */
    Size findMaxInputSize(int format) {
        Size[] inputSize = mConfigurationMap.getInputSizes(format);
        if (inputSize == null || inputSize.length == 0) {
            return null;
        }
        Arrays.sort(inputSize, new Utils.CompareSizesByArea());
        return inputSize[inputSize.length - 1];
    }

    /**
     * For YUV_420_888 it prefers a size matching the requested aspect ratio. For other formats it
     * returns the largest input size by area.
     */
    Size findMaxInputSize(int format, double ratio) {
        if (format == ImageFormat.YUV_420_888) {
            return get_Yuv420888_InputSize(ratio);
        }

        return getInputSize(format);
    }

    /**
     * Returns the first input size, in map order, whose width/height is within 0.03 of
     * aspectRatio. With a target of 4/3, a 4000x3000 size at 1.3333 matches, while 4000x2250 at
     * 1.7778 does not. With no match it falls back to the largest size by area.
     */
    private Size get_Yuv420888_InputSize(double aspectRatio) {
        Size[] inputSize = mConfigurationMap.getInputSizes(ImageFormat.YUV_420_888);
        if (inputSize == null || inputSize.length == 0) {
            return null;
        }

        // find yuv input size which has the requested ratio
        for (Size s : inputSize) {
            double currentRatio = (double) s.getWidth() / s.getHeight();
            if (Math.abs(currentRatio - aspectRatio) <= 0.03f) {
                return s;
            }
        }

        Arrays.sort(inputSize, new Utils.CompareSizesByArea());
        return inputSize[inputSize.length - 1];
    }

    private Size getInputSize(int format) {
        Size[] inputSize = mConfigurationMap.getInputSizes(format);
        if (inputSize == null || inputSize.length == 0) {
            return null;
        }

        if (LogUtil.sEnableLog) {
            LogUtil.d(TAG, "input sizes = " + Arrays.toString(inputSize));
        }

        Arrays.sort(inputSize, new Utils.CompareSizesByArea());
        return inputSize[inputSize.length - 1];
    }

    /**
     * The cache makes only the first call after init decide the result. Later calls return
     * mAeTargetFpsRange whatever mode or cameraId they pass, unless getAeTargetFpsRange(int) has
     * replaced it in between.
     */
    public Range<Integer> getAeTargetFpsRange(int mode, int cameraId) {
        if (mAeTargetFpsRange == null) {
            Range<Integer>[] aeAvailableTargetFpsRanges = mCameraCharacteristics
                    .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            LogUtil.d(TAG,"aeAvailableTargetFpsRanges" + Arrays.toString(aeAvailableTargetFpsRanges));
            if (aeAvailableTargetFpsRanges != null) {
                // The comparator ranks by span first, then by upper bound, so max picks the widest
                // range and a higher upper wins among equal spans. Given [15,30], [7,30] and
                // [30,30], the spans are 15, 23 and 0, and [7,30] is chosen.
                Comparator<Range<Integer>> comparator = new Comparator<Range<Integer>>() {
                    @Override
                    public int compare(Range<Integer> range1, Range<Integer> range2) {
                        // 先同时比较上下限的差值，用于定上下限的间距
                        int range1Margin = range1.getUpper() - range1.getLower();
                        int range2Margin = range2.getUpper() - range2.getLower();

                        if (range2Margin < range1Margin) {
                            return range1Margin - range2Margin;
                        } else if (range2Margin == range1Margin) {
                            // 再比较上限，用于选取高帧的范围
                            return range1.getUpper() - range2.getUpper();
                        } else {
                            return -1;
                        }
                    }
                };

                mAeTargetFpsRange = Arrays.stream(aeAvailableTargetFpsRanges)
                        .max(comparator).orElseGet(null);

                // For mode 0 on a SAT camera, or when ProductConfig.isPhotoModeNeedSetMinFps is
                // set, the lower bound is raised to ProductConfig.AE_FPS_MIN through intersect. If
                // that minimum were 10, [7,30] would become [10,30].
                if (mode == 0 && (Utils.isSatCamera(cameraId) || ProductConfig.isPhotoModeNeedSetMinFps)) {
                    mAeTargetFpsRange = mAeTargetFpsRange.intersect(ProductConfig.AE_FPS_MIN, mAeTargetFpsRange.getUpper());
                    LogUtil.d(TAG,"Photo mode set lower fps set "+ProductConfig.AE_FPS_MIN);
                }
                LogUtil.i(TAG,"Maximum difference range: " + mAeTargetFpsRange);
            }
        }

        return mAeTargetFpsRange;


    }

    /**
     * Recomputes on every call, ranking only by span, and stores the result in the shared
     * mAeTargetFpsRange that the cached overload returns. For mode 10 the upper bound is capped at
     * 24 through intersect, so [7,30] becomes [7,24].
     */
    public Range<Integer> getAeTargetFpsRange(int mode) {
        Range<Integer>[] aeAvailableTargetFpsRanges = mCameraCharacteristics
                .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        LogUtil.d(TAG,"aeAvailableTargetFpsRanges" + Arrays.toString(aeAvailableTargetFpsRanges));
        if (aeAvailableTargetFpsRanges != null) {
            Comparator<Range<Integer>> comparator = Comparator.comparing(s -> (s.getUpper() - s.getLower()));
            mAeTargetFpsRange = Arrays.stream(aeAvailableTargetFpsRanges)
                    .max(comparator).orElseGet(null);


            if (mode == 10) {
                mAeTargetFpsRange = mAeTargetFpsRange.intersect(
                        mAeTargetFpsRange.getLower(),
                        24
                );
            }


            LogUtil.d(TAG,"Maximum difference range new: " + mAeTargetFpsRange);
        }

        return mAeTargetFpsRange;
    }

    /**
     * Returns the raw list from characteristics, which can be null, with no caching or filtering.
     */
    Range<Integer>[] getAeAvailableTargetFpsRange() {
        Range<Integer>[] aeAvailableTargetFpsRanges = mCameraCharacteristics
                .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

        return aeAvailableTargetFpsRanges;
    }

    /**
     * Builds [lower, fps] when a configured lower limit exists for this camera and fps, and some
     * device range reaches exactly fps with a lower bound at or below it. With config "0,24,30" on
     * camera 0 and a device range [15,30], fps 30 gives [24,30]. Without config the lower limit
     * equals fps, so the result is always [fps,fps].
     */
    public Range<Integer> getVideoAeTargetFpsRange(int fps) {
        LogUtil.i(TAG, "getVideoAeTargetFpsRange: fps=" + fps);
        SparseArray<SparseArray<Range<Integer>>> fpsFromConfig = getVideoLimitedFpsRangeFromCustomConfig();
        SparseArray<Range<Integer>> limitedFpsRange = fpsFromConfig == null ? null
                : fpsFromConfig.get(mCameraId);
        int lowerLimit = fps;
        if (limitedFpsRange != null) {
            Range<Integer> limit = limitedFpsRange.get(fps);
            if (limit != null) lowerLimit = limit.getLower();
        }
        final int chosenLowerLimit = lowerLimit;
        Range<Integer>[] aeAvailableTargetFpsRanges = mCameraCharacteristics
                .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        Range<Integer> newRange = Arrays.stream(aeAvailableTargetFpsRanges)
                .anyMatch(r -> r.getUpper() == fps && r.getLower() <= chosenLowerLimit)
                ? new Range<>(chosenLowerLimit, fps) : new Range<>(fps, fps);
        LogUtil.w(TAG, "getVideoAeTargetFpsRange: " + newRange);
        return newRange;
    }

    /**
     * Parses ProductConfig.sVideoFpsLimitation once, as items separated by semicolons in the form
     * cameraId,lower,fps. For example "0,24,30;1,15,30" maps camera 0 to {30: [24,30]}. Items
     * without exactly three fields are skipped, and a non-numeric field throws
     * NumberFormatException. A null config is not cached, so it is checked again on each call.
     */
    private SparseArray<SparseArray<Range<Integer>>> getVideoLimitedFpsRangeFromCustomConfig() {
        if (mVideoFpsFromConfig == null && ProductConfig.sVideoFpsLimitation != null) {
            String[] cfgArray = ProductConfig.sVideoFpsLimitation.split(";");
            SparseArray<SparseArray<Range<Integer>>> result = new SparseArray<>();
            for (String item : cfgArray) {
                item = item.trim();
                String[] config = item.split(",");
                if (config.length == 3) {
                    int cameraId = Integer.parseInt(config[0]);
                    Integer lowerLimit = Integer.parseInt(config[1]);
                    Integer fps = Integer.parseInt(config[2]);
                    Range<Integer> range = new Range<>(lowerLimit, fps);
                    SparseArray<Range<Integer>> limitedFpsRangeArray = result.get(cameraId);
                    if (limitedFpsRangeArray == null) {
                        limitedFpsRangeArray = new SparseArray<>();
                        result.put(cameraId, limitedFpsRangeArray);
                    }
                    limitedFpsRangeArray.put(fps, range);
                }
            }
            mVideoFpsFromConfig = result;
            LogUtil.i(TAG, "getVideoLimitedFpsRangeFromCustomConfig: " + mVideoFpsFromConfig);
        }
        return mVideoFpsFromConfig;
    }

    /**
     * Without ProductConfig.isSupportConfigVideoFpsLimit it returns the cached photo-style range
     * from getAeTargetFpsRange(5, mCameraId). Otherwise it limits that range with four numbers
     * from FEATURE_VIDEO_FPS_LIMIT: back lower, back upper, front lower, front upper.
     */
    @Deprecated
    Range<Integer> getVideoAeTargetFpsRange() {
        if (!ProductConfig.isSupportConfigVideoFpsLimit) {
            return getAeTargetFpsRange(5, mCameraId);
        } else {
            if (null == mVideoLimitAeTargetFpsRange) {
                Range<Integer>[] aeAvailableTargetFpsRanges = mCameraCharacteristics
                        .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                if (null == aeAvailableTargetFpsRanges) {
                    return null;
                }
 // The default "30,-1,25,-1" has -1 slots, which mean keep the device bound. A config with fewer
 // than four fields returns null, and is not cached, so it is read again on the next call.
 String[] videoFpsLimitConfig = FeatureConfig.getFinalConfigString
                        (
                                "FEATURE_VIDEO_FPS_LIMIT", "30,-1,25,-1").
                        split(",");

                if (videoFpsLimitConfig.length < 4) {
                    return null;
                }

                Integer lowerLimit;
                Integer upperLimit;
                if (Utils.isBackCamera(mCameraId)) {
                    lowerLimit = Integer.parseInt(videoFpsLimitConfig[0]);
                    upperLimit = Integer.parseInt(videoFpsLimitConfig[1]);
                } else {
                    lowerLimit = Integer.parseInt(videoFpsLimitConfig[2]);
                    upperLimit = Integer.parseInt(videoFpsLimitConfig[3]);
                }

                LogUtil.d(TAG, "getVideoAeTargetFpsRange, lowerLimit = " + lowerLimit +
                        ", upperLimit = " + upperLimit);

                // The range in use is the cached widest device range, because mode 5 never
                // triggers the mode 0 minimum.
                Range<Integer> rangeForPhoto = getAeTargetFpsRange(5, mCameraId);

                // Traced with the default config and a device range of [7,30]: the back camera
                // gets lower 30 and upper 30, giving [30,30], and the front camera gets [25,30]. A
                // configured pair that is inverted or falls outside the device range, such as 60
                // and 30, falls back to the device range unchanged.
                if (lowerLimit == -1) {
                    lowerLimit = rangeForPhoto.getLower();
                }
                if (upperLimit == -1) {
                    upperLimit = rangeForPhoto.getUpper();
                }
                if ((lowerLimit <= upperLimit)
                        && (lowerLimit >= rangeForPhoto.getLower())
                        && (upperLimit <= rangeForPhoto.getUpper())) {
                    mVideoLimitAeTargetFpsRange = new Range<Integer>(lowerLimit, upperLimit);
                } else {
                    mVideoLimitAeTargetFpsRange = rangeForPhoto;
                }

                LogUtil.d(TAG, "getVideoAeTargetFpsRange, mCameraId = " + mCameraId +
                        ", mVideoLimitAeTargetFpsRange = " + mVideoLimitAeTargetFpsRange);
            }

            return mVideoLimitAeTargetFpsRange;
        }
    }

    /**
     * Passes straight through to the stream map. It throws IllegalArgumentException for a size
     * that has no high-speed configuration, which the slow-motion branch of getSupportedValues
     * catches.
     */
    Range<Integer>[] getHighSpeedVideoFpsRangesFor(Size size) {
        return mConfigurationMap.getHighSpeedVideoFpsRangesFor(size);
    }

    public Size[] getHighSpeedVideoSizes() {
        return mConfigurationMap.getHighSpeedVideoSizes();
    }

    float getCropViewPortRatio() {
        return mCropViewPortRatio;
    }

    /**
     * Maps a preference key to the string values this camera supports. A null return means the
     * preference is not supported, which is different from an empty set. Antibanding and
     * white-balance fill modes instead of the set, and the shared step at the end converts them.
     */
    Set<String> getSupportedValues(String key) {
        Set<String> supportedValues = null;
        int[] modes = null;

        switch (key) {
            case "pref_camera_antibanding_key":
                modes = (int[]) get(
                        CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
                break;
            case "pref_camera_exposure_key":
                Range<Integer> range = get(
                        CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                supportedValues = getSupportedExposureCompensation(range);
                break;
            // Uses the post-RAW sensitivity boost range whenever it is not contained in the sensor
            // sensitivity range. With ISO [100,3200] and boost [100,6400], the boost range is
            // chosen. A missing sensitivity range makes the chosen range null, which yields an
            // empty set.
            case "pref_camera_iso_key":
                Range<Integer> rawRange = get(
                        CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE);
                Range<Integer> isoRange = get(
                        CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                Range<Integer> validRange;
                if (null == isoRange) {
                    validRange = null;
                } else if (null != rawRange && !isoRange.contains(rawRange)) {
                    validRange = rawRange;
                } else {
                    validRange = isoRange;
                }
                LogUtil.i(TAG, "getSupportedIsoValues: raw = " + rawRange
                        + ", iso = " + isoRange + ", chosen=" + validRange);
                supportedValues = getSupportedIsoValues(validRange);
                break;
            // Offers off and on only when the device reports a positive maximum face count, and
            // returns null otherwise.
            case "pref_face_detect_key":
                int faceCount = get(
                        CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
                LogUtil.d(TAG,"faceCount:" + faceCount);
                if (faceCount > 0) {
                    supportedValues = new HashSet<String>();
                    supportedValues.add("off");
                    supportedValues.add("on");
                } else {
                    supportedValues = null;
                }
                break;
            // Offers off and on only when the scene-mode list contains the value 18, and returns
            // null otherwise.
            case "pref_hdr_d_key":
                int[] sceneModes = get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
                if (null != sceneModes) {
                    for (int mode : sceneModes) {
                        if (mode == 18) {
                            supportedValues = new HashSet<String>();
                            supportedValues.add("off");
                            supportedValues.add("on");
                            break;
                        }
                    }
                }
                break;

            case "pref_camera_flashmode_key":
                Boolean flashInfoAvailable = get(
                        CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // For any product whose name contains the literal on this line, flash availability
                // is forced true, whatever the device reports.
                if(FeatureConfig.getProductName().contains("v720")){
                    flashInfoAvailable = true;

                }
                if (flashInfoAvailable != null && flashInfoAvailable.booleanValue()) {
                    supportedValues = new HashSet<String>();
                    supportedValues.add(FLASH_MODE_ON);
                    supportedValues.add(FLASH_MODE_OFF);
                    supportedValues.add(FLASH_MODE_TORCH);
                    if (ProductConfig.isFlashSupportLed) {
                        supportedValues.add(FLASH_MODE_LED);
                    }
                } else {
                    supportedValues = null;
                }

                break;

            case "pref_camera_wb_mode_key":
                modes = (int[]) get(
                        CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
                break;
            case "pref_camera_scenemode_key":
                int[] availableSceneModes = get(
                        CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
                supportedValues = getSupportedSceneMode(availableSceneModes);
                break;

            // On ProductConfig.isSPRD builds the shutter preference is reported as unsupported.
            // Everywhere else the exposure-time range filters the entries from resources.
            case "pref_camera_shutterspeed_key":
                if (!ProductConfig.isSPRD) {
                    Range<Long> range1 =  get(
                            CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                    supportedValues = getShutterSpeedSupportedList(range1);
                } else {
                    supportedValues = null;
                }
                break;
            // Offers only fixed high-speed rates at 1920x1080 that do not exceed
            // ProductConfig.SLOW_MOTION_MAX_FPS. [120,120] would give "120", while [30,120] is
            // skipped. The set stays empty, not null, when no size configuration exists.
            case "pref_slow_motion_fps_key":
                supportedValues = new HashSet<String>();
                try {
                    Size fixedSize = new Size(1920, 1080);
                    Range<Integer>[] ranges = getHighSpeedVideoFpsRangesFor(fixedSize);
                    for (Range<Integer> fpsRange : ranges) {
                        if (!Objects.equals(fpsRange.getLower(), fpsRange.getUpper())) {
                            continue;
                        }
                        if (fpsRange.getUpper() > ProductConfig.SLOW_MOTION_MAX_FPS) {
                            continue;
                        }
                        supportedValues.add(String.valueOf(fpsRange.getUpper()));
                    }
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG, "getSupportedValues: tag not find QC_VIDEO_CONFIG");
                }
                LogUtil.i(TAG, "getSupportedValues: " + supportedValues);
                break;
            // Always offers 30. Only back cameras on builds with ProductConfig.isQCOM can add 60,
            // which requires a row in the video configuration table with video fps and preview fps
            // both 60 and an area of at least 2073600. A 3840x2160 row at 60/60 qualifies, because
            // its area is 8294400.
            case "pref_video_fps_key":
                supportedValues = new HashSet<String>();
                supportedValues.add("30");
                if (!Utils.isBackCamera(mCameraId))
                    break;
                try {
                    if (ProductConfig.isQCOM) {
                        int[] videoConfigs = get(QC_VIDEO_CONFIG);
                        for (int i = 0; null != videoConfigs && i < videoConfigs.length / 8; i++) {
                            int count = i * 8;
                            int width = videoConfigs[count++];
                            int height = videoConfigs[count++];
                            int videoFps = videoConfigs[count++];
                            int previewFps = videoConfigs[count++];
                            if (previewFps == 60
                                    && videoFps == 60
                                    && height * width >= 2073600) {
                                supportedValues.add("60");
                                break;
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG, "getSupportedValues: tag not find QC_VIDEO_CONFIG");
                }
                break;
            // Offers on and off only when isRawFileSupported passes all its checks. Otherwise the
            // raw file preference is unsupported and null is returned.
            case "pref_raw_file_key":
                if (!isRawFileSupported()) {
                    supportedValues = null;
                } else {
                    supportedValues = new HashSet<String>();
                    supportedValues.add("on");
                    supportedValues.add("off");
                }
                break;
            case "pref_manual_focus_key":
                supportedValues = getManualFocusDistance();
                break;
            default:
                supportedValues = null;
                LogUtil.d(TAG,"no case " + key);
                break;
        }

        // Only the antibanding and white-balance branches set modes. The conversion replaces
        // supportedValues with the strings SettingConvertor produces for those mode numbers.
        if (modes != null) {
            String[] entryValues = SettingConvertor.convertModeEnumToString(key,  modes);
            supportedValues = new HashSet<String>(Arrays.asList(entryValues));
        }

        return supportedValues;

    }

    /**
     * Concatenates the standard YUV_420_888 sizes with the high-resolution list. With 10 standard
     * and 2 high-resolution sizes the cache holds 12, standard first. When the high-resolution
     * list is null or empty, the standard array itself is cached.
     */
    private Size[] getSupportYuv420888Size() {
        if (null == mSupportYUV420_888Size) {
            Size[] under48M = mConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888);
            Size[] above48M = mConfigurationMap.getHighResolutionOutputSizes(ImageFormat.YUV_420_888);
            if (null != above48M && above48M.length > 0) {
                mSupportYUV420_888Size = new Size[under48M.length + above48M.length];
                System.arraycopy(under48M, 0, mSupportYUV420_888Size, 0, under48M.length);
                System.arraycopy(above48M, 0, mSupportYUV420_888Size, under48M.length, above48M.length);
            } else {
                mSupportYUV420_888Size = under48M;
            }
            if (LogUtil.sEnableLog){
                LogUtil.d(TAG,"support yuv_420_888 size: " + Arrays.toString(mSupportYUV420_888Size));
            }
        }
        return mSupportYUV420_888Size;
    }

    /**
     * YUY2 output sizes, fetched once per init.
     */
    private Size[] getSupportYUY2PictureSize() {
        if (mSupportYUY2PictureSize == null) {
            mSupportYUY2PictureSize = mConfigurationMap.getOutputSizes(ImageFormat.YUY2);
            if (LogUtil.sEnableLog){
                LogUtil.d(TAG,"support yuy2 size: " + Arrays.toString(mSupportYUY2PictureSize));
            }
        }
        return mSupportYUY2PictureSize;
    }

    /**
     * Sorts the cached RAW10 array in place, smallest area first, so later
     * getSupportPictureSizes(RAW10) calls see that order. It returns null when there is no RAW10
     * size.
     */
    Size getMaxRawPictureSize() {
        Size[] rawSizes = getSupportRawPictureSize();
        if (rawSizes == null || rawSizes.length == 0) {
            return null;
        }
        Arrays.sort(rawSizes, new Utils.CompareSizesByArea());
        return rawSizes[rawSizes.length - 1];
    }

    /**
     * RAW10 output sizes, fetched once per init.
     */
    private Size[] getSupportRawPictureSize() {
        if (mSupportRawPictureSize == null) {
            mSupportRawPictureSize = mConfigurationMap.getOutputSizes(ImageFormat.RAW10);
            if (LogUtil.sEnableLog) {
                LogUtil.d(TAG, "[getSupportRawPictureSize]: support raw size: " + Arrays.toString(mSupportRawPictureSize));
            }
        }
        return mSupportRawPictureSize;
    }

    /**
     * Builds the JPEG list once per init. The order is: standard sizes, high-resolution sizes,
     * interpolation extras, then remosaic sizes. With 20 standard, 1 high-resolution, 2 extras and
     * 1 remosaic size, the cache holds 24 in that order.
     */
    private Size[] getSupportJpegPictureSize() {
        if (null != mSupportJpegPictureSize) return mSupportJpegPictureSize;
        // A logical dual-lens camera on a ProductConfig.isSPRD build gets a single fixed 4000x3000
        // size, and that is cached like any other result.
        if (ProductConfig.isSPRD && SprdSettingKeys.isLogicDualLens(mCameraId)) {
            mSupportJpegPictureSize = new Size[1];
            mSupportJpegPictureSize[0] = new Size(4000, 3000);
            return mSupportJpegPictureSize;
        }
        final Size[] under48M = mConfigurationMap.getOutputSizes(ImageFormat.JPEG);
        Size[] above48M = mConfigurationMap.getHighResolutionOutputSizes(ImageFormat.JPEG);
        Size[] quadraJpeg = this.getSupportRemosaicJpegSizes();
        Size[] extraSizes = null;
        int extraSizeCount = 0;
        LogUtil.d(TAG, "[getSupportJpegPictureSize], supportInterpolationSize = " + ProductConfig.isSupportInterpolationSize);
        if (ProductConfig.isSupportInterpolationSize) {
            if (!ProductConfig.isQCOM) {
                // Without ProductConfig.isQCOM, the interpolation config is found by scanning the
                // characteristic keys for a matching name, because no typed key constant exists
                // for it here.
                List<CameraCharacteristics.Key<?>> keys = mCameraCharacteristics.getKeys();
                CameraCharacteristics.Key<?> interpolaCfgKey = null;
                Iterator<CameraCharacteristics.Key<?>> iterator = keys.iterator();

                while (iterator.hasNext()) {
                    CameraCharacteristics.Key<?> candidateKey = iterator.next();
                    if (candidateKey.getName().equals("com.taltato.private.metadata.availableStreamInterpolaCfg")) {
                        interpolaCfgKey = candidateKey;
                        LogUtil.i(TAG, "availableStreamInterpolaCfg exist!");
                        break;
                    }
                }

                if (interpolaCfgKey != null) {
                    int[] cfg = (int[]) mCameraCharacteristics.get(interpolaCfgKey);
                    // Entries come in groups of four, and only groups whose first int is 33 are
                    // kept, as width and height. The array is sized for every group but filled
                    // from the front. With formats 33, 35 and 33, it has 3 slots, of which 2 are
                    // filled, and only those 2 are copied later. An array whose length is not a
                    // multiple of 4 is ignored.
                    if (cfg != null && cfg.length % 4 == 0) {
                        extraSizes = new Size[cfg.length / 4];
                        for (int i = 0; i < cfg.length / 4; ++i) {
                            if (cfg[i * 4] == 33) {
                                extraSizes[extraSizeCount] = new Size(cfg[i * 4 + 1], cfg[i * 4 + 2]);
                                ++extraSizeCount;
                            }
                        }
                    }
                }
            } else if (!Utils.isBackLogicCamera(mCameraId)) {

                // When ProductConfig.isQCOM is set and the camera is not a back logical camera,
                // extras come in width and height pairs. {4000,3000,3264,2448} gives two sizes,
                // and an odd trailing int is dropped by the integer division.
                int[] insertSizes = null;

                try {
                    insertSizes = mCameraCharacteristics.get(QC_SCALE_DIMENSION);
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG, "getSupportJpegPictureSize: InterpolationSize", e);
                }

                if (insertSizes != null) {
                    extraSizes = new Size[insertSizes.length / 2];
                    for (int i = 0; i < insertSizes.length / 2; i++) {
                        ++extraSizeCount;
                        extraSizes[i] = new Size(insertSizes[i * 2], insertSizes[i * 2 + 1]);
                    }
                }

            }
        }
        // Totals every addition. When nothing was added, the standard array is cached as it is,
        // without copying.
        int c = under48M.length + extraSizeCount;
        if (null != above48M) {
            c += above48M.length;
        }
        if (null != quadraJpeg) {
            c += quadraJpeg.length;
        }
        if (c == under48M.length) {
            mSupportJpegPictureSize = under48M;
        } else {
            mSupportJpegPictureSize = new Size[c];
            int currentIndex = 0;
            System.arraycopy(under48M, 0, mSupportJpegPictureSize, currentIndex, under48M.length);
            currentIndex += under48M.length;
            if (null != above48M && above48M.length > 0) {
                System.arraycopy(above48M, 0, mSupportJpegPictureSize, currentIndex, above48M.length);
                currentIndex += above48M.length;
            }
            if (extraSizeCount > 0) {
                System.arraycopy(extraSizes, 0, mSupportJpegPictureSize, currentIndex, extraSizeCount);
                currentIndex += extraSizeCount;
            }
            if (null != quadraJpeg && quadraJpeg.length > 0) {
                System.arraycopy(quadraJpeg, 0, mSupportJpegPictureSize, currentIndex, quadraJpeg.length);
                currentIndex += quadraJpeg.length;
            }
        }
        if (LogUtil.sEnableLog) {
            LogUtil.d(TAG, "support jpeg size: " + Arrays.toString(mSupportJpegPictureSize));
        }

        return mSupportJpegPictureSize;
    }

    /**
     * Triggers one fetch that fills both the JPEG and the YUV remosaic caches. A missing tag
     * leaves both null, so the fetch is tried again on each call.
     */
    private Size[] getSupportRemosaicJpegSizes() {
        if (null == mSupportRemosaicJpegSize) {
            fetchSupportRemosaicSizesByNtTag();// to get remosaic size via NT_AVAILABLE_STREAM_SIZE
        }

        return mSupportRemosaicJpegSize;
    }

    private Size[] getSupportRemosaicYuvSizes() {
        if (null == mSupportRemosaicYuvSize) {
            fetchSupportRemosaicSizesByNtTag(); // to get remosaic size via NT_AVAILABLE_STREAM_SIZE
        }
        return mSupportRemosaicYuvSize;
    }

    /**
     * Keeps only sizes larger than the sensor's active array in at least one dimension, and only
     * those whose scaled flag is 0. With an active array of 4000x3000, a JPEG entry of 8000x6000
     * with flag 0 is kept, while 4000x3000 itself is skipped. When nothing qualifies the caches
     * get zero-length arrays, so the fetch is not repeated.
     */
    private void fetchSupportRemosaicSizesByNtTag() {
        try {
            int[] availableSizes = mCameraCharacteristics.get(NT_AVAILABLE_STREAM_SIZE);
            Rect rect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            int sensorMaxAreaWidth = rect.width();
            int sensorMaxAreaHight = rect.height();

            if (LogUtil.isLoggable(Log.DEBUG)) {
                LogUtil.d(TAG, "fetchSupportRemosaicSizesByNtTag: " + Arrays.toString(availableSizes));
            }
            List<Size> mpJpegSizeList = new ArrayList();
            List<Size> mpYuvSizeList = new ArrayList();

            if (null != availableSizes) {
                // The loop steps by four ints: format, width, height and scaled flag.
                for (int index = 0; index < availableSizes.length; index += 4) {
                    int format = availableSizes[index];
                    int width = availableSizes[index + 1];
                    int height = availableSizes[index + 2];
                    if (width <= sensorMaxAreaWidth && height <= sensorMaxAreaHight ) {
                        continue;
                    }
                    int scaled = availableSizes[index + 3];
                    if (scaled != 0) {
                        continue;
                    }

                    // 33 is the HAL blob format used for JPEG streams
                    if (format == 33) {
                        mpJpegSizeList.add(new Size(width, height));
                    } else if (format == ImageFormat.YUV_420_888) {
                        mpYuvSizeList.add(new Size(width, height));
                    }
                }
            }

            Size[] mpJpegSizes = new Size[mpJpegSizeList.size()];
            Size[] mpYuvSizes = new Size[mpYuvSizeList.size()];


            if (mpJpegSizeList.size() > 0) {
                mpJpegSizeList.toArray(mpJpegSizes);
            }

            if (mpYuvSizeList.size() > 0) {
                mpYuvSizeList.toArray(mpYuvSizes);
            }

            mSupportRemosaicJpegSize = mpJpegSizes;
            mSupportRemosaicYuvSize = mpYuvSizes;
            if (LogUtil.isLoggable(Log.DEBUG)) {
                LogUtil.d(TAG, "fetchSupportRemosaicSizes: " + Arrays.toString(mpJpegSizes));
            }

        } catch (IllegalArgumentException e) {
            // Reached when the device does not define the stream-size key. Both remosaic caches
            // stay null in that case.
            LogUtil.w(TAG, "getSupportRemosaic: NT_AVAILABLE_REMOSAIC_SIZE not found");
        }
    }

    private void fetchSupportRemosaicSizesByQcTag() {
        try {
            int[] availableSizes = mCameraCharacteristics.get(QC_QCFA_DIMENSION);
            List<Size> mpJpegSizeList = new ArrayList();
            List<Size> mpYuvSizeList = new ArrayList();

            for (int index = 0; index < availableSizes.length; index += 2) {
                int width = availableSizes[index];
                int height = availableSizes[index + 1];

                mpJpegSizeList.add(new Size(width, height));
                mpYuvSizeList.add(new Size(width, height));
            }

            Size[] mpJpegSizes = new Size[mpJpegSizeList.size()];
            Size[] mpYuvSizes = new Size[mpYuvSizeList.size()];

            if (mpJpegSizeList.size() > 0) {
                mpJpegSizeList.toArray(mpJpegSizes);
            }

            if (mpYuvSizeList.size() > 0) {
                mpYuvSizeList.toArray(mpYuvSizes);
            }

            mSupportRemosaicJpegSize = mpJpegSizes;
            mSupportRemosaicYuvSize = mpYuvSizes;
            LogUtil.i(TAG, "fetchSupportRemosaicSizesByQcTag: " + Arrays.toString(mpJpegSizes));

        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "fetchSupportRemosaicSizesByQcTag: QC_AVAILABLE_REMOSAIC_SIZE not found");
        }
    }

    /**
     * Returns the strings "0" through "100", 101 steps, when the lens reports a non-zero minimum
     * focus distance. A null or zero distance, which camera2 uses for fixed-focus lenses, gives an
     * empty set rather than null.
     */
    private Set<String> getManualFocusDistance() {

        Float minimumFocusDistance = get(
                CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

        boolean isSupported = (minimumFocusDistance == null) || minimumFocusDistance == 0 ? false
                : true;

        if (!isSupported)
            return new HashSet<String>();

        Set<String> reVal = new HashSet<String>();
        //we expand control of focus distance to 100 step.
        for (int i = 0; i <= 100; i++) {
            reVal.add(String.valueOf(i));
        }
        return reVal;
    }

    /**
     * Returns an empty set, not null, when the range is missing or does not fit the entries in
     * resources. Otherwise it returns "0" plus every entry inside [min,max]. With entries
     * "10","100","1000" and a device range of [50,500], the checks pass, because 50 is not above
     * 1000 and 500 is not below 10, and the result is {"0","100"}.
     */
    private Set<String> getShutterSpeedSupportedList(Range<Long> rangeValue) {
        Set<String> supportValue = new HashSet<String>();
        if (null == rangeValue) {
            return supportValue;
        }

        long min = rangeValue.getLower();
        long max = rangeValue.getUpper();
        LogUtil.d(TAG, "[getShutterSpeedSupportedList]+ shutter speed range ("
                + min + ", " + max + ")");

        final String[] values = mContext.getResources().getStringArray(
                R.array.pref_camera_shutterspeed_entryvalues);
        // The checks compare the device minimum with the last entry and the device maximum with
        // the first entry, so whether the list is rejected depends on the order of the resource
        // array.
        long smallest = Long.parseLong(values[values.length-1]);
        long level = Long.parseLong(values[0]);
        if (min > smallest || max < level) {
            LogUtil.e(TAG,"platform  shutter speed support value can't match app's config. Pls confirm that it is correct");
            return supportValue;
        }
        supportValue.add("0");
        long value;

        for (String string : values) {
            value = Long.parseLong(string);
            if (value >= min && value <= max) {
                supportValue.add(string);
            }
        }
        return supportValue;
    }

    /**
     * Writes the ISO as a one-element int array under the key named MTK_MANUAL_ISO_KEY. On a
     * device without that key the call does nothing.
     */
    public void setIsoRequestValue(CaptureRequest.Builder requestBuilder, int iso) {
        if (mIsoRequestKey == null) {
            mIsoRequestKey = Utils.getRequestKey(mCameraCharacteristics,
                    MTK_MANUAL_ISO_KEY);
        }

        if (mIsoRequestKey != null) {
            requestBuilder.set(mIsoRequestKey, new int[]{iso});
        }
    }

    /**
     * Writes the platform multi-frame noise-reduction switch: a byte 1 or 0 with
     * ProductConfig.isQCOM, or 0xFF or 0x00 with ProductConfig.isMTK. Other platforms get nothing,
     * and trySet swallows rejected keys.
     */
    public static void setPlatformMfnrRequest(CaptureRequest.Builder builder, boolean mfnrEnable) {
        if (ProductConfig.isQCOM) {
            trySet(builder, QC_CUSTOM_NOISE_REDUCTION, mfnrEnable ? (byte) 1 : (byte) 0);
        } else if (ProductConfig.isMTK) {
            trySet(builder, MTK_MFNR_REQUEST_MODE_KEY, mfnrEnable ? 0xFF : 0x00);
        }
    }

    /**
     * Returns the array currently in the builder under the manual ISO key, or null when the device
     * has no such key.
     */
    public int[] getIsoRequestValue(CaptureRequest.Builder requestBuilder) {
        if (mIsoRequestKey == null) {
            mIsoRequestKey = Utils.getRequestKey(mCameraCharacteristics,
                    MTK_MANUAL_ISO_KEY);
        }

        if (mIsoRequestKey != null) {
            return requestBuilder.get(mIsoRequestKey);
        }

        return null;
    }

    // Values for ISO settings are defined in arrays.xml.
    private Set<String> getSupportedIsoValues(Range<Integer> isoRange) {
        // Always includes "auto" when a range exists. Each numeric entry from resources is kept if
        // it lies within 10 of the range. With ISO [100,3200], the entries 100, 3200 and 3205
        // pass, while 50 and 6400 do not. Non-numeric entries are skipped, and a null range yields
        // an empty set.
        Set<String> supportedList = new HashSet<String>();
        if (isoRange != null) {
            int minIso = isoRange.getLower();
            int maxIso = isoRange.getUpper();
            supportedList.add("auto");
            CharSequence[] isoEntries = mContext.getResources().getTextArray(
                    R.array.pref_camera_iso_entries);
            for (int i = 0; i < isoEntries.length; i++) {
                String iso = isoEntries[i].toString();
                try {
                    int value = Integer.parseInt(iso);
                    if (minIso - 10 <= value && value <= maxIso + 10) {
                        supportedList.add(iso);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            LogUtil.d(TAG,"minIso:" + minIso + ", maxIso:" + maxIso);
        }
        return supportedList;
    }

    /**
     * Lists every integer step from the lower to the upper compensation index. A range of [-12,12]
     * yields 25 strings, from "-12" to "12".
     */
    private Set<String> getSupportedExposureCompensation(Range<Integer> range) {

        int minExposureCompensation = range.getLower();
        int maxExposureCompensation = range.getUpper();

        LogUtil.d(TAG, "[getSupportedExposureCompensation]: minExposureCompensation:" + minExposureCompensation
                + ", maxExposureCompensation:" + maxExposureCompensation);

        Set<String> supportedValues = new HashSet<String>();

        for (int i = minExposureCompensation; i <= maxExposureCompensation; i++) {
            supportedValues.add(String.valueOf(i));
        }

        LogUtil.d(TAG, "[getSupportedExposureCompensation]: supportedValues:" + supportedValues);

        return supportedValues;

    }

    /**
     * Returns null when the device reports no scene modes, or reports exactly the single value 0.
     * Otherwise it returns the converted strings, with auto added if the conversion did not
     * already produce it.
     */
    private Set<String> getSupportedSceneMode(int[] modes) {
        Set<String> supportedListSet = null;
        if (modes != null && (modes.length != 1 || modes[0] != 0)) {
            supportedListSet = new HashSet<String>(modes.length);
            String[] entryValues = SettingConvertor.convertModeEnumToString(
                    "pref_camera_scenemode_key", modes);
            Collections.addAll(supportedListSet, entryValues);

            if (!supportedListSet.contains(SCENE_MODE_AUTO)) {
                supportedListSet.add(SCENE_MODE_AUTO);
            }
        }
        return supportedListSet;
    }

    /**
     * Never returns null: a device without the capabilities entry gets an empty list, which makes
     * isRawFileSupported fail its first check.
     */
    private List<Integer> getAvailableCapabilities() {
        int[] capabilities = (int[]) get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities == null) {
            LogUtil.i(TAG, "The camera " + mCameraId + " available capabilities is null");
            return new ArrayList<Integer>();
        }

        List<Integer> list = new ArrayList<Integer>(capabilities.length);
        for (int mode : capabilities) {
            list.add(mode);
        }

        LogUtil.i(TAG,"The camera " + mCameraId + " available capabilities are:" + list);
        return list;
    }

    /**
     * Requires three things in order: the RAW capability, a RAW_SENSOR size list, and an active
     * array size that equals one of those raw sizes. Note that this checks RAW_SENSOR, not the
     * RAW10 list used by getSupportPictureSizes.
     */
    private boolean isRawFileSupported(){
        if (!getAvailableCapabilities().contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW)) {
            LogUtil.e(TAG,"RAW capability do not support in camera " + mCameraId);
            return false;
        }

        Size[] rawSizes = mConfigurationMap.getOutputSizes(ImageFormat.RAW_SENSOR);
        if (rawSizes == null) {
            LogUtil.e(TAG,"No capture sizes available for raw format");
            return false;
        }
        LogUtil.d(TAG,"raw supported size:" + Arrays.toString(rawSizes));

        Rect activeArraySize = get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (activeArraySize == null) {
            LogUtil.e(TAG,"Active array is null");
            return false;
        }
        LogUtil.d(TAG,"Active array is:" + activeArraySize);

        // The active array size has to be one of the RAW output sizes.
        boolean activeArraySizeFound = false;
        Size activeArrayDimensions = new Size(activeArraySize.width(), activeArraySize.height());
        for (Size s : rawSizes) {
            if (s.getWidth() == activeArrayDimensions.getWidth() &&
                    s.getHeight() == activeArrayDimensions.getHeight()) {
                activeArraySizeFound = true;
                break;
            }
        }

        if (!activeArraySizeFound) {
            LogUtil.e(TAG,
                    "Available sizes for RAW format do not include active array size");
            return false;
        }

        return true;
    }

    /**
     * Returns null both when the key is absent and when the device does not define it. Callers
     * that unbox the result need the key to be present.
     */
    public <T> T get(CameraCharacteristics.Key<T> key) {
        T reVal = null;
        try {
            reVal = mCameraCharacteristics.get(key);
            if (reVal == null) {
                LogUtil.e(TAG,key.getName() + "was null");
            }
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG,key.getName() + " was not supported by this device");
        }
        return reVal;
    }

    /**
     * Returns the value of a result key, or defaultValue when the value is null or the read
     * throws, with logging off. Callers that assign to a primitive rely on a non-null default.
     */
    public static <T> T tryGet(CaptureResult captureResult,
                               CaptureResult.Key<T> key,
                               T defaultValue
    ) {
        return tryGet(captureResult, key, defaultValue, false);
    }

    public static <T> T tryGet(CaptureRequest captureRequest,
                                CaptureRequest.Key<T> key,
                                T defaultValue
    ) {
        return tryGet(captureRequest, key, defaultValue, false);
    }

    /**
     * Optional.ofNullable turns a null read into defaultValue. The catch covers keys the platform
     * rejects, and also a null captureRequest, so any failure yields defaultValue.
     */
    public static <T> T tryGet(CaptureRequest captureRequest,
                                CaptureRequest.Key<T> key,
                                T defaultValue,
                                boolean enableLog
    ) {
        T reValue = null;
        try {
            reValue = (T) Optional.ofNullable(captureRequest.get(key))
                    .orElseGet(
                            () -> {
                                if (enableLog) {
                                    LogUtil.d(TAG,
                                            "Get " + key.getName()
                                                    + " get null, return default value " + defaultValue
                                    );
                                }
                                return defaultValue;
                            }
                    );
            if (enableLog) {
                LogUtil.d(TAG, "Get " + key.getName() + " = " + reValue);
            }
        } catch (Exception e) {
            reValue = defaultValue;
            if (enableLog) {
                LogUtil.d(TAG, "Get " + key.getName() + " failed: return default value : " + defaultValue, e);
            }
        }
        return reValue;
    }


    /**
     * Same contract for capture results. A null captureResult raises an exception inside the try,
     * which is caught, so helpers such as getAdrcGain get their default rather than a crash.
     */
    public static <T> T tryGet(CaptureResult captureResult,
                                CaptureResult.Key<T> key,
                                T defaultValue,
                                boolean enableLog
    ) {
        T reValue = null;
        try {
            reValue = (T) Optional.ofNullable(captureResult.get(key))
                    .orElseGet(
                            () -> {
                                if (enableLog) {
                                    LogUtil.d(TAG,
                                            "Get " + key.getName()
                                                    + " get null, return default value " + defaultValue
                                                    );
                                }
                                return defaultValue;
                            }
                    );
            if (enableLog) {
                LogUtil.d(TAG, "Get " + key.getName() + " = " + reValue);
            }
        } catch (Exception e) {
            reValue = defaultValue;
            if (enableLog) {
                LogUtil.d(TAG, "Get " + key.getName() + " failed: return default value : " + defaultValue, e);
            }
        }
        return reValue;
    }

    /**
     * Same contract for a builder, which reads the value currently set on the request being built.
     */
    public static <T> T tryGet(CaptureRequest.Builder requestBuilder,
                                CaptureRequest.Key<T> key,
                                T defaultValue,
                                boolean enableLog
    ) {
        T reValue = null;
        try {
            reValue = (T) Optional.ofNullable(requestBuilder.get(key))
                    .orElseGet(
                            () -> {
                                if (enableLog) {
                                    LogUtil.d(TAG,
                                            "Get " + key.getName()
                                                    + " get null, return default value " + defaultValue
                                    );
                                }
                                return defaultValue;
                            }
                    );
            if (enableLog) {
                LogUtil.d(TAG, "Get " + key.getName() + " = " + reValue);
            }
        } catch (Exception e) {
            reValue = defaultValue;
            if (enableLog) {
                LogUtil.d(TAG, "Get " + key.getName() + " failed: return default value : " + defaultValue, e);
            }
        }
        return reValue;
    }


    /**
     * Attempts the write and logs at debug level on any exception, such as a vendor key the device
     * does not define. The builder is left as it was for that key.
     */
    public static <T> void trySet(CaptureRequest.Builder captureRequestBuilder,
                                   CaptureRequest.Key<T> key,
                                   T value
    ) {
        try {
            captureRequestBuilder.set(key, value);
        } catch (Exception e) {
            LogUtil.d(TAG, "set " + key.getName() + " failed");
        }
    }
    /**
     * Always packs two ints, putting DEFAULT_NONE into missing slots: null gives [0,0], a single
     * value 29 gives [29,0], and two or more values use the first two. When
     * ProductConfig.isSupportFoodAndFlowerNewTuningTag is off, only the first int is written, as
     * [29].
     */
    public static void trySetHintForCustomTuning(CaptureRequest.Builder captureRequestBuilder ,
                                                 CaptureRequest.Key<int[]> key ,
                                                 int ... value){
        int [] pamameter = new int[2];
        if (value==null){
            pamameter[0]  = MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_DEFAULT_NONE;
            pamameter[1] = MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_DEFAULT_NONE;
        }else if (value.length==1){
            pamameter[0] = value[0];
            pamameter[1]= MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_DEFAULT_NONE;
        }else {
            pamameter[0] = value[0];
            pamameter[1] = value[1];
        }
        LogUtil.d(TAG, "trySetHintForCustomTuning " + Arrays.toString(pamameter));
        if (ProductConfig.isSupportFoodAndFlowerNewTuningTag) {
            trySet(captureRequestBuilder, key, pamameter);
        } else {
            trySet(captureRequestBuilder, key, new int[]{pamameter[0]});
        }
    }


    /**
     * Fills each ASD key only when it is still null, so the first non-null key offered wins and
     * later calls cannot replace it.
     */
    void initAsdEffectParamKey(CaptureRequest.Key<?> saturationKey,
                               CaptureRequest.Key<?> contrastKey,
                               CaptureRequest.Key<?> hueKey,
                               CaptureRequest.Key<?> brightKey,
                               CaptureRequest.Key<?> scenemodeKey) {
        if (mSaturationKey == null){
            mSaturationKey = saturationKey;
        }
        if (mContrastKey == null){
            mContrastKey = contrastKey;
        }
        if (mHueKey == null){
            mHueKey = hueKey;
        }
        if (mBrightnessKey == null){
            mBrightnessKey = brightKey;
        }
        if (mScenemodeKey == null){
            mScenemodeKey = scenemodeKey;
        }
    }

    /**
     * With ProductConfig.isMTK, all four effect keys must have been set through
     * initAsdEffectParamKey. Otherwise it returns null. The scene mode key is added only with
     * ProductConfig.isSupportLocalASD. Other builds always get the fixed saturation, contrast,
     * sharpness and EV compensation keys, in that order.
     */
    List<CaptureRequest.Key<?>> getAsdEffectParamKey() {
        ArrayList<CaptureRequest.Key<?>> list = new ArrayList<>();
        if (ProductConfig.isMTK) {
            if (mSaturationKey != null && mContrastKey != null
                    && mHueKey != null && mBrightnessKey != null ) {
                list.add(mSaturationKey);
                list.add(mContrastKey);
                list.add(mHueKey);
                list.add(mBrightnessKey);
                if (ProductConfig.isSupportLocalASD && mScenemodeKey != null) {
                    list.add(mScenemodeKey);
                }
            } else {
                LogUtil.w(TAG, "no asd effect param key in builder");
                return null;
            }
        } else {
            list.add(sQcSaturationKey);
            list.add(sQcContrastKey);
            list.add(sQcSharpnessKey);
            list.add(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        }

        return list;
    }
    /**
     * Read during init, so it belongs to the last camera passed to init.
     */
    public int getSensorOrientation() {
        return mSensorOrientation;
    }

    /**
     * A linear estimate: R grows and B falls with the input, while both G channels stay at 1. An
     * input of 50 gives R of about 1.6767 and B of about 2.3029.
     */
    public static RggbChannelVector computeTemperature(int colorTemperature) {
        // 根据色温估算RGB Gain
        float temperature = colorTemperature;
        float R = 0.635f + temperature * 0.0208333f;
        float G = 1.0f;
        float B = 3.742039367f + temperature * -0.02878290143f;

        return new RggbChannelVector(R, G, G, B);
    }

    /**
     * Only JPEG and YUV_420_888 are accepted. Any other format throws RuntimeException. Both paths
     * share the single remosaic fetch.
     */
    public Size[] getSupportRemosaicPictureSizes(int format) {
        switch (format) {
            case ImageFormat.JPEG:
                return getSupportRemosaicJpegSizes();
            case ImageFormat.YUV_420_888:
                return getSupportRemosaicYuvSizes();
            default:
                throw new RuntimeException("Only JPEG, YUV_420_888 supported");
        }
    }

    /**
     * True only when ProductConfig.isQCOM is set and the sensor flag reads exactly 1. A missing
     * key gives false.
     */
    public boolean isQCFASensor() {
        try {
            if (!ProductConfig.isQCOM) return false;
            Byte isQCFASensor = get(QC_IS_QCFA_SENSOR);
            return isQCFASensor != null && (isQCFASensor == (byte) 1);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "QC_IS_QCFA_SENSOR: not exist");
        }
        return false;
    }

    /**
     * Returns 1 when the result is null, when neither platform flag is set, or when the key is
     * missing. On builds with ProductConfig.isMTK, the integer lux reading is widened to float.
     */
    public static float getLuxIndex(CaptureResult captureResult) {
        float luxIndex = 1f;
        if (captureResult != null) {
            if (ProductConfig.isQCOM) {
                luxIndex = tryGet(captureResult, QC_AEC_LUX_INDEX_RESULT, 1f);
            } else if (ProductConfig.isMTK) {
                luxIndex = tryGet(captureResult, MTK_AEC_LUX_INDEX_RESULT, 1).floatValue();
            }
        }
        return luxIndex;
    }

    /**
     * Builds a Size from the first two ints, or returns null when the key is absent or shorter
     * than two.
     */
    public static Size getIspSizeForYuv(CameraCharacteristics cameraCharacteristics) {
        int[] ispSize = cameraCharacteristics.get(MTK_ISP_META_SIZE_FOR_YUV);
        Size size = null;
        if (ispSize != null && ispSize.length >= 2) {
            size = new Size(ispSize[0],ispSize[1]);
        }
        return size;
    }

    public static Size getIspSizeForRaw(CameraCharacteristics cameraCharacteristics) {
        int[] ispSize = cameraCharacteristics.get(MTK_ISP_META_SIZE_FOR_RAW);
        Size size = null;
        if (ispSize != null && ispSize.length >= 2) {
            size = new Size(ispSize[0],ispSize[1]);
        }
        return size;
    }

    /**
     * Returns -1 for a null result or when neither platform flag is set, but 1 when the key is
     * merely missing on a known platform.
     */
    public static float getAWBRGain(CaptureResult captureResult) {
        float rGain = -1f;
        if (captureResult != null) {
            if (ProductConfig.isQCOM) {
                rGain = tryGet(captureResult,QC_AWB_RGAIN,1f);
            } else if (ProductConfig.isMTK) {
                rGain = tryGet(captureResult,MTK_AWB_RGAIN,1f);
            }
        }
        return rGain;
    }

    /**
     * Unlike the R and B gains, this defaults to 1 in every case.
     */
    public static float getAWBGGain(CaptureResult captureResult) {
        float gGain = 1f;
        if (captureResult != null) {
            if (ProductConfig.isQCOM) {
                gGain = tryGet(captureResult,QC_AWB_GGAIN, 1f);
            } else if (ProductConfig.isMTK) {
                gGain = tryGet(captureResult,MTK_AWB_GGAIN, 1f);
            }
        }
        return gGain;
    }

    /**
     * Same rules as getAWBRGain, and also returns -1 when one of the listed exceptions escapes.
     */
    public static float getAWBBGain(CaptureResult captureResult) {
        float bGain = -1f;
        try {
            if (captureResult != null) {
                if (ProductConfig.isQCOM) {
                    bGain = tryGet(captureResult, QC_AWB_BGAIN, 1f);
                } else if (ProductConfig.isMTK) {
                    bGain = tryGet(captureResult, MTK_AWB_BGAIN, 1f);
                }
            }
        } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException e) {
            LogUtil.e(TAG,"getAWBBGain fail",e);
        }
        return bGain;
    }

    /**
     * No null check is needed here, because tryGet catches the failed read on a null result and
     * returns 1.
     */
    public static float getAdrcGain(CaptureResult captureResult) {
        float adrcGain = 1f;
        if (ProductConfig.isQCOM) {
            adrcGain = tryGet(captureResult, QC_ADRC_GAIN, 1f);
        } else if (ProductConfig.isMTK) {
            adrcGain = tryGet(captureResult, NT_ADRC_GAIN, 1f);
        }
        return adrcGain;
    }

    /**
     * True for any detected scene at SUPERNIGHT or above, which also covers DARKVISION, TURBONIGHT
     * and PANONIGHT. LLHDR and SUPERNIGHT_LITE do not count.
     */
    public static boolean isLLSEnable(CaptureResult result, int cameraId, int mode) {
        if (getDetectedNtScene(result, cameraId, mode) >= NightSceneMode.SUPERNIGHT.ordinal()) {
            return true;
        }
        return false;
    }

    /**
     * True only when the result carries a positive value. A null result or a missing key yields
     * false.
     */
    public static boolean isLLSEnable(CaptureResult result) {
        int llsNeeded = 0;
        if (result != null) {
            try {
                Integer tmp = result.get(QC_IS_LLS_NEEDED);
                if (tmp != null) {
                    llsNeeded = tmp;
                }
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "onShutterButtonClick: NT_SR_ENABLE tag not exist");
            }
        }
        return llsNeeded > 0;
    }

    /**
     * With ProductConfig.isMTK, any non-zero EV compensation on the result replaces the measured
     * value with the fixed MTK_CONTROL_NIGHT_DEFAULT_LUXINDEX. A result with compensation +2
     * therefore reports 1. All other cases use getLuxIndex.
     */
    public static float getNightLuxIndex(CaptureResult result) {
        if (ProductConfig.isMTK) {
            Integer aecCompensation = tryGet(result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            if (aecCompensation != 0) {
                return MTK_CONTROL_NIGHT_DEFAULT_LUXINDEX;
            }
        }
        return getLuxIndex(result);
    }

    /**
     * A forced property of at least SUPERNIGHT (3) answers true before any result is read. A
     * smaller forced value still reaches getDetectedNtScene on builds without ProductConfig.isMTK,
     * where a forced 2 meets SUPERNIGHT_LITE and also answers true.
     */
    public static boolean isNightSceneDetected(CaptureResult result, int cameraId, int mode) {
        if(sForcedNightScene >= NightSceneMode.SUPERNIGHT.ordinal()) {
            return true;
        }
        if (result == null) {
            return false;
        }

        // While in-sensor zoom reports enabled, night detection is suppressed entirely.
        if (ProductConfig.sInSensorZoomRatio > 0) {
            int insensorZoomEnable = tryGet(
                    result,
                    NT_IN_SENSOR_ZOOM_ENABLE_KEY,
                    0
            );
            if (insensorZoomEnable == 1) {
                return false;
            }
        }
        // On builds with ProductConfig.isMTK, a SAT camera is judged as its reported master
        // camera, and a master id of -1 means not night. Front, ultra-wide and first back cameras
        // each compare the lux index against their own threshold. Any other camera answers false.
        if (ProductConfig.isMTK) {
            // 合成摄像头由主摄控制
            if (Utils.isSatCamera(cameraId)) {
                if ((cameraId = SettingCharacteristics.getRecommendMasterCameraId(result)) == -1) {
                    return false;
                }
            }
            float luxIndex = getNightLuxIndex(result);

            if (Utils.isFrontCamera(cameraId)) {
                if (luxIndex > NTCameraConfigCenter.FRONT_NIGHT_DETECT_THRESHOLD) {
                    return true;
                }
                return false;
            } else if (Utils.isWideAngleCam(cameraId)) {
                if (luxIndex > NTCameraConfigCenter.UW_NIGHT_DETECT_THRESHOLD) {
                    return true;
                }
                return false;
            } else if (Utils.isFirstBackCamera(cameraId)) {
                if (luxIndex > NTCameraConfigCenter.REAR_NIGHT_DETECT_THRESHOLD) {
                    return true;
                }
                return false;
            }
        } else {
            // other platforms rely on the detected night scene
            if (SettingCharacteristics.getDetectedNtScene(result, cameraId, mode)
                    >= NightSceneMode.SUPERNIGHT_LITE.ordinal()) {
                // Builds without ProductConfig.isMTK defer to the detected scene, so anything from
                // SUPERNIGHT_LITE upward counts as night.
                return true;
            }
        }
        return false;
    }

    /**
     * A positive forced value wins outright. Otherwise the detected key is read, and NONE's
     * ordinal is returned when it is missing or the result is null.
     */
    public static int getDetectedNtScene(CaptureResult result) {
        if (sForcedNightScene > 0) {
            return sForcedNightScene;
        }
        Integer mNightSceneMode = null;
        if (result != null) {
            try {
                mNightSceneMode = result.get(NT_NIGHT_SCENE_DETECTED_KEY);
            } catch (IllegalArgumentException|IllegalStateException e) {
                LogUtil.w(TAG, "getNightSceneMode: NT_NIGHT_SCENE_MODE not found", e);
            }
        }

        return mNightSceneMode == null ? NightSceneMode.NONE.ordinal() : mNightSceneMode;
    }

    /**
     * Mode 10 switches the rear super-night threshold, and mode 9 switches the front one. With
     * ProductConfig.isQCOM the device's own detection is returned. With ProductConfig.isMTK the
     * lux index is graded against thresholds. Other builds always get NONE.
     */
    public static int getDetectedNtScene(CaptureResult result, int cameraId, int mode) {
        if (sForcedNightScene > 0) {
            return sForcedNightScene;
        }
        int rearSuperNightDetectThreshold = NTCameraConfigCenter.REAR_SUPER_NIGHT_DETECT_THRESHOLD;
        int frontSuperNightDetectThreshold = NTCameraConfigCenter.FRONT_SUPER_NIGHT_DETECT_THRESHOLD;
        if (mode == 10) {
            rearSuperNightDetectThreshold = NTCameraConfigCenter.REAR_BOKEH_SUPER_NIGHT_DETECT_THRESHOLD;
        }
        if (mode == 9) {
            frontSuperNightDetectThreshold = NTCameraConfigCenter.FRONT_SINGLEBOKEH_SUPER_NIGHT_DETECT_THRESHOLD;
        }

        LogUtil.v(TAG,"getDetectedNtScene, rearSuperNightDetectThreshold = "
                + rearSuperNightDetectThreshold + "   frontSuperNightDetectThreshold = "
                +frontSuperNightDetectThreshold);
        if (result == null) {
            return NightSceneMode.NONE.ordinal();
        }

        if (ProductConfig.sInSensorZoomRatio > 0) {
            int insensorZoomEnable = tryGet(
                    result,
                    NT_IN_SENSOR_ZOOM_ENABLE_KEY,
                    0
            );
            if (insensorZoomEnable == 1) {
                return NightSceneMode.NONE.ordinal();
            }
        }
        if (ProductConfig.isQCOM) {
            return tryGet(result, NT_NIGHT_SCENE_DETECTED_KEY,
                    NightSceneMode.NONE.ordinal());
        } else if (ProductConfig.isMTK) {
            // 合成摄像头由主摄控制
            if (Utils.isSatCamera(cameraId)) {
                if ((cameraId = SettingCharacteristics.getRecommendMasterCameraId(result)) == -1) {
                    return NightSceneMode.NONE.ordinal();
                }
            }
            // For the ultra-wide and first back cameras, DARKVISION is tested before SUPERNIGHT,
            // so a lux index above both thresholds yields DARKVISION (4). A front camera can only
            // reach SUPERNIGHT or NONE.
            float luxIndex = getNightLuxIndex(result);

            if (Utils.isFrontCamera(cameraId)) {
                if (luxIndex > frontSuperNightDetectThreshold) {
                    return NightSceneMode.SUPERNIGHT.ordinal();
                }
                return NightSceneMode.NONE.ordinal();
            } else if (Utils.isWideAngleCam(cameraId)) {
                if (luxIndex > NTCameraConfigCenter.UW_DARK_VISION_DETECT_THRESHOLD) {
                    return NightSceneMode.DARKVISION.ordinal();
                }
                if (luxIndex > NTCameraConfigCenter.UW_SUPER_NIGHT_DETECT_THRESHOLD) {
                    return NightSceneMode.SUPERNIGHT.ordinal();
                }
                return NightSceneMode.NONE.ordinal();
            } else if (Utils.isFirstBackCamera(cameraId)) {
                if (luxIndex > NTCameraConfigCenter.REAR_DARK_VISION_DETECT_THRESHOLD) {
                    return NightSceneMode.DARKVISION.ordinal();
                }
                if (luxIndex > rearSuperNightDetectThreshold) {
                    return NightSceneMode.SUPERNIGHT.ordinal();
                }
                return NightSceneMode.NONE.ordinal();
            }
        }
        return NightSceneMode.NONE.ordinal();
    }



    /**
     * Same forced-value override as getDetectedNtScene. It reads the night mode result rather than
     * the detection key.
     */
    public static int getNtSceneMode(CaptureResult result) {
        if (sForcedNightScene > 0) {
            return sForcedNightScene;
        }
        Integer mNightSceneMode = null;
        if (result != null) {
            try {
                mNightSceneMode = result.get(NT_NIGHT_SCENE_MODE_RESULT_KEY);
            } catch (IllegalArgumentException|IllegalStateException e) {
                LogUtil.w(TAG, "getNightSceneMode: NT_NIGHT_SCENE_MODE not found", e);
            }
        }

        return mNightSceneMode == null ? NightSceneMode.NONE.ordinal() : mNightSceneMode;
    }
    /**
     * Returns 0 when the result is null or the scene key is missing or rejected.
     */
    public static int getAISceneMode (CaptureResult captureResult) {
        Integer mNightSceneMode = null;
        if (captureResult != null) {
            try {
                mNightSceneMode = captureResult.get(NT_SCENE_MODE_RET);
            } catch (IllegalArgumentException|IllegalStateException e) {
                LogUtil.w(TAG, "getNightSceneMode: NT_NIGHT_SCENE_MODE not found");
            }
        }

        return mNightSceneMode == null ?  0 : mNightSceneMode;
    }
    /**
     * Returns 0 when the result is null or the lens check key is missing or rejected.
     */
    public static int getAFLensStatus(CaptureResult captureResult) {
        Integer lensResult = null;
        if (captureResult != null) {
            try {
                lensResult = captureResult.get(NOTHING_AF_MOTOR_STATE);
            } catch (IllegalArgumentException|IllegalStateException e) {
                LogUtil.w(TAG, "getAFLensStatus: NOTHING_AF_MOTOR_STATE not found");
            }
        }

        return lensResult == null ?  0 : lensResult;
    }

    /**
     * Uses the logical camera's own physical ids when there are more than one. Otherwise a SAT
     * camera takes the comma-separated ProductConfig.SAT_PHYSIC_IDS, so "2,3" gives {"2","3"}.
     * Anything else gets an empty array.
     */
    public static String[] getPhysicIds(CameraCharacteristics cameraCharacteristics, int curCameraId) {
        String[] physicIds = new String[0];
        Set<String> physicalCameraIds = cameraCharacteristics.getPhysicalCameraIds();

        if(physicalCameraIds.size() > 1) {
            LogUtil.d(TAG, "physicalCameraIds: " + physicalCameraIds.toArray());
            physicIds = new String[physicalCameraIds.size()];
            physicalCameraIds.toArray(physicIds);
        } else if(Utils.isSatCamera(curCameraId)) {
            LogUtil.d(TAG, "ProductConfig.SAT_PHYSIC_IDS: " + ProductConfig.SAT_PHYSIC_IDS);
            physicIds = ProductConfig.SAT_PHYSIC_IDS.split(",");
        }

        return physicIds;
    }



    /**
     * Only builds with ProductConfig.isQCOM read a value, taking element 1 of the linear gain
     * array. Everything else, including a short or missing array, gives 1.0.
     */
    public static float getTotalGain(CaptureResult captureResult) {
        if (captureResult != null) {
            if (ProductConfig.isQCOM) {
                float[] linearGains = tryGet(captureResult, QC_AEC_LINEAR_GAIN, null);
                if (linearGains != null && linearGains.length >= 2) {
                    return linearGains[1];
                }
            }
        }
        return 1.0f;
    }

    /**
     * A missing key reads as 4096, so the gain is 1.0. Builds without ProductConfig.isMTK always
     * get 1.0.
     */
    public static float getIspGain(CaptureResult captureResult) {
        if (ProductConfig.isMTK) {
            return tryGet(captureResult, MTK_ISP_GAIN, 4096).floatValue() / 4096;
        }
        return 1.0f;
    }

    /**
     * Returns the raw sensitivity array with ProductConfig.isQCOM, and null otherwise or when the
     * key is missing.
     */
    public static float[] getAECsensitivity(CaptureResult captureResult) {
        if (ProductConfig.isQCOM) {
            return tryGet(captureResult, QC_AEC_SENSITIVITY_RESULT, null);
        }
        return null;
    }

    /**
     * Each platform reads its own key, with 1 as the default for a missing key and for other
     * builds.
     */
    public static float getDarkBoostGain(CaptureResult captureResult) {
        if (ProductConfig.isQCOM) {
            return tryGet(captureResult, QC_AEC_DARK_BOOSTGAIN_RESULT, 1f);
        } else if (ProductConfig.isMTK) {
            return tryGet(captureResult, NT_DARK_BOOSTGAIN_RESULT, 1f);
        }
        return 1.0f;
    }

    public static Rational[] getCCM(CaptureResult captureResult) {
        return tryGet(captureResult, QC_CCM_RATIONAL, null);
    }


    /**
     * Decodes 512 bytes into 64 longs, eight bytes each, least significant byte first. A null
     * result or a missing key returns an all-zero array of 64 entries, not null.
     */
    public static long[] getGTM(CaptureResult captureResult) {
        long[] yHistium = new long[64];
        if (captureResult != null) {
            try {
                // 获取yGtmInfo
                byte[] array = captureResult.get(QC_GTM);
                Log.i(TAG, "getGTM: yGtmInfo = " + (null != array));
                if (null != array) {
                    byte[] buf = new byte[8];
                    int index = 0;
                    for (int i = 0; i < 8 * 64; ) {
                        // 每 8 byte 转换为 1 个 64bit 数值
                        buf[0] = array[i++];
                        buf[1] = array[i++];
                        buf[2] = array[i++];
                        buf[3] = array[i++];
                        buf[4] = array[i++];
                        buf[5] = array[i++];
                        buf[6] = array[i++];
                        buf[7] = array[i++];
                        long yRatioLong = bytes2int64(buf);
                        Log.i(TAG, "getGTM: yRatioLong = " + yRatioLong);
                        yHistium[index++] = yRatioLong;
                    }
                    Log.i(TAG, "getGTM: yGtmInfo = " + Arrays.toString(array));
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                LogUtil.w(TAG, "getGTM: ERROR", e);
            }
        }
        // byte[] 转换为 long[]
        return yHistium;
    }
    /**
     * Reads eight bytes as a little-endian long: {1,2,0,0,0,0,0,0} gives 0x0201, which is 513. The
     * mask keeps each byte unsigned before shifting. Any length other than eight returns 0.
     */
    private static long bytes2int64(byte[] b) {
        if (b.length != 8) {
            return 0;
        }
        long l = 0;
        // little-endian
        for (int i = 0; i < b.length; i++) {

            l |= (long) (b[i] & 0xFF) << (8 * i);
        }
        return l;
    }
    /**
     * Returns the gamma bytes as they are, or null when the key is missing.
     */
    public static byte[] getGAMMA(CaptureResult captureResult) {
        return tryGet(captureResult, QC_GAMMA_RESULT, null);
    }




    /**
     * With ProductConfig.isQCOM, the ISO reading is divided by 100 and scaled by the per-camera
     * factor, chosen for front, ultra-wide or main. ISO 800 with a factor of 2 gives 16.0. With
     * ProductConfig.isMTK, the gain is divided by 1024, so 2048 becomes 2.0.
     */
    public static float getSensorGain(CaptureResult captureResult,int cameraId) {
        if (ProductConfig.isQCOM) {
            int iso100GainFactor;
            if (Utils.isFrontCamera(cameraId)) {
                iso100GainFactor = ProductConfig.ISO100_GAIN_FACTOR_FRONT;
            } else if (Utils.isWideAngleCam(cameraId)) {
                iso100GainFactor = ProductConfig.ISO100_GAIN_FACTOR_UW;
            } else {
                iso100GainFactor = ProductConfig.ISO100_GAIN_FACTOR_MAIN;
            }
            return tryGet(
                    captureResult,
                    CaptureResult.SENSOR_SENSITIVITY,
                    iso100GainFactor
                            * -100
            ) / 100f * iso100GainFactor;
        } else if (ProductConfig.isMTK) {
            return tryGet(captureResult, MTK_SENSOR_GAIN, 1024) / 1024f;
        }
        return 1.0f;
    }

    /**
     * The motion helpers read their result keys with 0 as the default, so a missing key reads as
     * motion off with zero speed and time.
     */
    public static int getMotionEnable(CaptureResult captureResult){
        return tryGet(captureResult,MOTION_ENABLE,0);
    }
    public static double getMotionSpeed(CaptureResult captureResult){
        return tryGet(captureResult,MOTION_SPEED,0d);
    }
    public static int getMotionSpeedLevel(CaptureResult captureResult){
        return tryGet(captureResult,MOTION_SPEED_LEVEL,0);
    }
    public static double getMotionExposureTime(CaptureResult captureResult){
        return tryGet(captureResult,MOTION_EXPOSURETIME,0d);
    }


    /**
     * With ProductConfig.isQCOM, the id is byte 4 of the optical zoom blob, and -1 when the blob
     * is missing. With ProductConfig.isMTK, a missing key gives 0 rather than -1, so the SAT night
     * checks go on with camera 0 in that case.
     */
    public static int getRecommendMasterCameraId(CaptureResult captureResult) {
        int masterCameraid = -1;
        if (captureResult != null) {
            if (ProductConfig.isQCOM) {
                byte[] opticalZoomMeta = tryGet(captureResult, QC_OPTICAL_ZOOM_META, null);
                if (opticalZoomMeta != null) {
                    masterCameraid = opticalZoomMeta[4];
                }
            } else if (ProductConfig.isMTK) {
                masterCameraid = tryGet(captureResult, MTK_MASTER_ID, 0);
            }
        }
        return masterCameraid;
    }

    public static float getIR(CaptureResult captureResult){
        float  IR = 0;
        IR = tryGet(captureResult,NT_IR_RET,0f);
        return IR;
    }
    /**
     * A missing value or one of the caught exceptions gives 0.
     */
    public static float getFlicker(CaptureResult captureResult) {
        float flicker = 0;
        Float aFloat = 0f;
        try {
            aFloat = captureResult.get(NT_FLICKER_RET);
        } catch (IllegalStateException | UnsupportedOperationException | IllegalArgumentException e) {
            LogUtil.e(TAG, "onCaptureCompleted: ", e);
        }
        flicker = aFloat == null ?0f:aFloat.floatValue();
        return flicker;
    }





    /**
     * Active array of the current camera, through get, so it is null when the key is missing.
     */
    public Rect getSensorRect() {
        return get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    /**
     * Queries the CameraManager directly instead of the cached singleton, and returns null when
     * access to the camera fails.
     */
    public Rect getSensorRect(String cameraId) {
        try {
            return mCameraManager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        } catch (CameraAccessException e) {
            LogUtil.e(SettingCharacteristics.TAG, "getSensorRect: ", e);
        }
        return null;

    }

    /**
     * Matches the width/height ratio within 0.03 of 4:3, 16:9 and 1:1, in that order. 4000x3000
     * gives "4_3", 1920x1080 gives "16_9", 3000x3000 gives "1_1", and 2400x1080, at 2.22, gives
     * "full".
     */
    public static String calculateRatio(Size size) {
        double aspectRatio = size.getWidth() /
                (size.getHeight() * 1.0f);
        double threshold = 0.03f;
        if (Math.abs(1.3333 - aspectRatio) <= threshold) {
            return "4_3";
        } else if (Math.abs(1.7778 - aspectRatio) <= threshold) {
            return "16_9";
        } else if (Math.abs(1.0 - aspectRatio) <= threshold) {
            return "1_1";
        }
        return "full";
    }

    /**
     * Only builds with ProductConfig.isMTK return the histogram. All others, a null result and a
     * missing key give null.
     */
    public static int[] getYHist(CaptureResult captureResult) {
        try {
            if (captureResult != null && ProductConfig.isMTK) {
                return tryGet(captureResult, RAWDATA_HIST_Y_LE, null);
            }
        } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException e) {
            LogUtil.e(TAG,"getLuxIndex fail",e);
        }
        return null;
    }

    /**
     * True when the result reports at least one detected face.
     */
    static public boolean hasFace(CaptureResult captureResult){
        if(captureResult != null) {
            Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
            if (faces != null && faces.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks an exposure in units of 0.01 ms from lux index bands. Without LLS, 475 gives 160, and
     * with isSuperAE, 487 gives 250 while 475 stays at 160. With LLS the table runs from 80 to
     * 150, so 500 gives 130. The bands are half-open, so 455 falls into the next band up.
     */
    public static int getLLSExpTime(float luxIndex, boolean isLLS, boolean isSuperAE) {
        int llsEXP; //0.01ms
        if (!isLLS) {
            if (luxIndex < 435){
                llsEXP = 70;//0.7ms
            }else if(luxIndex <455){
                llsEXP = 100;//1.00ms
            }else if(luxIndex <470){
                llsEXP = 130 ;//1.3ms
            }else{
                llsEXP = 160;//1.6ms
                if (isSuperAE){
                    if (luxIndex < 480){

                    }else if(luxIndex < 485){
                        llsEXP = 200;//2ms
                    }else if(luxIndex < 490){
                        llsEXP = 250;//2.5ms
                    }else{
                        llsEXP = 300;//3ms
                    }
                }
            }
        } else {
            if (luxIndex <455){
                llsEXP = 80;
            }else if(luxIndex <470){
                llsEXP = 90;
            }else if(luxIndex <495){
                llsEXP = 120;
            }else if(luxIndex <510){
                llsEXP = 130;
            }else if(luxIndex <525){
                llsEXP = 140;
            }else{
                llsEXP = 150;
            }
        }

        return llsEXP;
    }

}
