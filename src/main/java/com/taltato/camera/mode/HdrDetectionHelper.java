/*
 * Decides for each preview frame whether HDR capture should be offered, and builds the burst
 * capture requests that HDR capture uses. The caller passes each frame's buffers, lux index, IR
 * value and camera id to checkHdrDetectionResult. That method gates detection on the preferences
 * and a night lux threshold, pushes confidence thresholds into HdrDetectionUtil, runs detection or
 * takes a given result, and smooths the result with frame counters before posting changes to the
 * UI. handleHdrResult then forwards a positive or negative result to the setting proxy on the main
 * looper. Results reach the UI only between init and uninit or a camera switch, since mInit gates
 * posting.
 */
package com.taltato.camera.mode;

import static android.hardware.camera2.CameraMetadata.CONTROL_MODE_AUTO;
import static android.hardware.camera2.CameraMetadata.CONTROL_SCENE_MODE_DISABLED;
import static android.hardware.camera2.CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION;
import static android.hardware.camera2.CaptureRequest.CONTROL_AWB_LOCK;
import static android.hardware.camera2.CaptureRequest.CONTROL_ENABLE_ZSL;
import static com.taltato.common.setting.SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY;
import static com.taltato.common.setting.SettingCharacteristics.NT_RAW_HDR_ENABLE;
import static com.taltato.common.setting.SettingCharacteristics.NT_SEQUENCE_ID;
import static com.taltato.common.setting.SettingCharacteristics.NT_TOTAL_NUM;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.util.Rational;

import com.bravimex.utils.exif.MakerNote;
import com.taltato.algolib.hdrcapture.HdrCaptureUtil;
import com.taltato.algolib.hdrdetection.HdrDetectionUtil;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.mode.usecase.MMFRawImageCapture;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.HdrDetectDebugResult;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingCharacteristics.NightSceneMode;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * One instance holds the detection state for one module. SUPPORT_FORCE_DETECT_HDR and DEBUG_MODE
 * are static, so they are shared by every instance and rewritten by whichever instance last ran
 * initParams or saw the debug preference.
 */
public class HdrDetectionHelper {
    private static final String TAG = "HdrDetectionHelper";
    /**
     * Front-camera lux index bands for getHdrEvArrayFront: below 160 both exposure percents
     * decide, 160 to 280 inclusive also consults the IR value, and above 280 only the over-exposed
     * percent counts.
     */
    public static final int HDR_DAY_LUX_THRESHOLD_FRONT = 160;
    public static final int HDR_NIGHT_LUX_THRESHOLD_FRONT = 280;
    /**
     * In the 160 to 280 band, an IR value at or above this makes getHdrEvArrayFront pick the
     * under-exposure table whatever the percents are.
     */
    public static final float IR_OUT_DOOR_THRESHOLD = 10.f;
    /**
     * Front EV brackets in stops, each starting with 0 so the first frame keeps the current
     * exposure; getHdrEvArrayFront turns them into compensation steps. The UNDER table darkens
     * least (down to -3) and the OVER table most (down to -4).
     */
    private static final float[] EV_ARRAY_NORMAL_EXP_FRONT = new float[]{0, -2, -3.5f};
    private static final float[] EV_ARRAY_UNDER_EXP_FRONT = new float[]{0, -1.5f, -3};
    private static final float[] EV_ARRAY_OVER_EXP_FRONT = new float[]{0, -2, -4};
    /**
     * Hysteresis limits for checkHdrDetectionResult: a result of 1 is held back while mHdrCount is
     * 0 to 5, so it first passes on the seventh such frame, and a reported HDR state is kept until
     * more than 30 frames in a row come back 0 or -1.
     */
    private static final int DETECT_HDR_COUNT = 5;
    private static final int DETECT_NONE_HDR_COUNT = 30;
    /**
     * Read in initParams; when the property is true, every frame that passes the gate reports 1
     * without running detection.
     */
    private static final String FORCE_OPEN_HDR_DETECT_PROP = "com.taltato.camera.algo.hdr";
    private static boolean SUPPORT_FORCE_DETECT_HDR = false;
    private static boolean DEBUG_MODE = false;
    private final IModuleRequester mModuleRequester;
    /**
     * Volatile because the runnable posted to the main looper in handleHdrResult reads it; while
     * false, checkHdrDetectionResult neither posts to the UI nor updates mResult.
     */
    private volatile boolean mInit;
    /**
     * Outcome of the last frame's gate (night lux threshold, preference, flash); it also selects
     * what addStatusToMakerNote and addStatusToDesc write.
     */
    private volatile boolean mHdrdEnable;
    private boolean mHdrOn;
    private boolean mHdrForce;
    /**
     * Counts frames reporting 1 while no HDR is reported; it is not reset between such frames,
     * only when HDR is dropped after the non-HDR run or when the gate is off, so scattered HDR
     * frames also add up.
     */
    private int mHdrCount;
    private boolean mFrontCam;
    private boolean mFlashOn;
    /**
     * Length of the current run of frames whose result is 0 or -1; any 1 or 2 sets it back to 0.
     */
    private int mNoneHdrCount;
    private boolean mHighPicSzOn;
    /**
     * Set by initParams and onZoomChanged; the 1.09 and 2.09 bounds choose which threshold set
     * applies.
     */
    private float mZoomRatio;
    /**
     * Two-element arrays passed to processDetection on every detected frame; the maker note prints
     * conVal as HDR and LLHDR confidence, and expPercent holds the over [0] and under [1]
     * fractions that getHdrEvArrayFront compares against 0.15 and 0.2.
     */
    private float[] conVal;
    private float[] expPercent;
    /**
     * Value last reported to the UI, and the state the hysteresis compares against; -1 means
     * nothing has been reported.
     */
    private volatile int mResult;
    /**
     * Runs the proxy update from handleHdrResult; a camera switch removes everything still pending
     * on it.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Outdoor state under which the confidence pair was last pushed, so that pair is pushed only
     * when this state changes. Setting it to false forces a push on the next outdoor frame.
     */
    private boolean mOutdoorBack = false;
    private final IModuleReference mModuleReference;
    /**
     * Back-camera outdoor limits: lux index at or below 100 on the main lens or 190 on the ultra
     * wide, together with IR at or above 10.
     */
    private static final int OUTDOOR_LUX_THRESHOLD_MAIN = 100;
    private static final int OUTDOOR_LUX_THRESHOLD_UW = 190;
    private static final int OUTDOOR_IR_THRESHOLD_BACK = 10;
    /**
     * Example: expPercent {0.12, 0.3} becomes "oexp_0.12_uexp_0.30".
     */
    public static final String FORMAT_HDRD_EXP_DESC = "oexp_%.2f_uexp_%.2f";
    private static int sLLHdrLuxIndexThreshold = 0;

    /**
     * The two arrays are allocated here so the getters and the maker note never see null before
     * the first detection; flags and zoom keep default values until init runs initParams.
     */
    public HdrDetectionHelper(IModuleReference moduleReference, IModuleRequester moduleRequester) {
        conVal = new float[2];
        expPercent = new float[2];
        mResult = -1;
        mModuleReference = moduleReference;
        mModuleRequester = moduleRequester;
    }

    /**
     * @param ytptr       yuv y buffer
     * @param cbptr       yuv cb buffer
     * @param mmfRawptr   mmf raw buffer
     * @param width       yuv size width
     * @param height      yuv size height
     * @param stride      yuv stride
     * @param scanline    yuv scanline
     * @param frameNumber frame number
     * @param lux         lux index of current frame
     * @param adrcGain    adrc gain value of current frame
     * @param irValue     IR value of current frame
     * @param cameraId    cameraId of current use
     * @param disable     hdr detection drop un click take picture
     * @param hdrResult   detection result already available, -1 to run the detection here
     * @return hdr result of detection
     * <b>-1 don't detect</b>
     * <b>0 normal</b>
     * <b>1 hdr</b>
     * <b>2 llhdr</b>
     */
    public int checkHdrDetectionResult(ByteBuffer ytptr, ByteBuffer cbptr, ByteBuffer mmfRawptr, int width,
                                       int height, int stride, int scanline, int frameNumber, float lux, float adrcGain, float irValue, int cameraId, boolean disable, int hdrResult) {
        // A lux index of -1 returns before any counter, threshold or UI change.
        if (lux == -1) {
            return -1;
        }
        int result = -1;
        //for debug
        int noHdrLuxThreshold;
        // A negative config threshold turns off the night gate, leaving only preferences and flash
        // to decide.
        boolean isBackCamera = Utils.isBackCamera(cameraId);
        boolean isWideAngle = Utils.isWideAngleCam(cameraId);
        if (isBackCamera) {
            if (isWideAngle) {
                noHdrLuxThreshold = NTCameraConfigCenter.UW_NIGHT_DETECT_THRESHOLD;
            } else {
                noHdrLuxThreshold = NTCameraConfigCenter.REAR_NIGHT_DETECT_THRESHOLD;
            }
        } else {
            noHdrLuxThreshold = NTCameraConfigCenter.FRONT_NIGHT_DETECT_THRESHOLD;
        }
        // Example: with a threshold of 300, a lux index of 320 turns detection off for this frame,
        // and the else branch below clears both counters.
        mHdrdEnable = !(noHdrLuxThreshold >= 0 && lux > noHdrLuxThreshold) && enableDetect();
        // Normal zoom needs the back camera, sub mode 0 and a zoom of at most 2.09; the same bound
        // picks the raw-HDR thresholds in resetThreshold.
        boolean isNormalZoom = isBackCamera && mModuleReference.getSettingProxy().getCurrentSubMode() == 0 && mZoomRatio <= 2.09;
        if (mHdrdEnable) {
            // Outdoor applies only to the back camera. It needs a lux index at or below the lens
            // limit (190 ultra wide, 100 main), an IR value of at least 10, and a zoom in the
            // normal-zoom range, the only range with outdoor thresholds below.
            boolean outdoor = isBackCamera && (isWideAngle ? lux <= OUTDOOR_LUX_THRESHOLD_UW && irValue >= OUTDOOR_IR_THRESHOLD_BACK && isNormalZoom
                    : lux <= OUTDOOR_LUX_THRESHOLD_MAIN && irValue >= OUTDOOR_IR_THRESHOLD_BACK && isNormalZoom);
            // The pair is pushed only when the outdoor state flips, not on every frame. After
            // mOutdoorBack is reset to false, an indoor frame pushes nothing and the first outdoor
            // frame pushes the outdoor pair.
            if (mOutdoorBack != outdoor) {
                if (isNormalZoom) {
                    // In normal zoom, an outdoor frame gets the outdoor pair and an indoor frame
                    // gets the raw-HDR pair, whose back-camera set depends on zoom at most 1.09.
                    // Config values are percents: 65 becomes 0.65.
                    HdrDetectionUtil.setHDRThresholdHigh((outdoor ? (mFrontCam ? NTCameraConfigCenter.FRONT_HDR_CONF_THRESHOLD_HIGH_OUTDOOR
                            : NTCameraConfigCenter.HDR_CONF_THRESHOLD_HIGH_OUTDOOR)
                            : (mFrontCam ? NTCameraConfigCenter.FRONT_RAWHDR_CONF_THRESHOLD_HIGH
                            : mZoomRatio <= 1.09 ? NTCameraConfigCenter.RAWHDR_CONF_THRESHOLD_HIGH
                            : NTCameraConfigCenter.RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1_2))
                                    / 100.0f);
                    HdrDetectionUtil.setHDRThresholdLow((outdoor ? (mFrontCam ? NTCameraConfigCenter.FRONT_HDR_CONF_THRESHOLD_LOW_OUTDOOR
                            : NTCameraConfigCenter.HDR_CONF_THRESHOLD_LOW_OUTDOOR)
                            : (mFrontCam ? NTCameraConfigCenter.FRONT_RAWHDR_CONF_THRESHOLD_LOW
                            : mZoomRatio <= 1.09 ? NTCameraConfigCenter.RAWHDR_CONF_THRESHOLD_LOW
                            : NTCameraConfigCenter.RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2))
                                    / 100.0f);
                } else {
                    // Because outdoor requires normal zoom, this branch runs only when the state
                    // flips back from outdoor, and it restores the plain HDR pair.
                    HdrDetectionUtil.setHDRThresholdHigh((mFrontCam ? NTCameraConfigCenter.FRONT_HDR_CONF_THRESHOLD_HIGH
                            : NTCameraConfigCenter.HDR_CONF_THRESHOLD_HIGH) / 100.0f);
                    HdrDetectionUtil.setHDRThresholdLow((mFrontCam ? NTCameraConfigCenter.FRONT_HDR_CONF_THRESHOLD_LOW
                            : NTCameraConfigCenter.HDR_CONF_THRESHOLD_LOW) / 100.0f);
                }
                mOutdoorBack = outdoor;
            }
            // Forcing reports 1 on every enabled frame and leaves both counters untouched.
            if (SUPPORT_FORCE_DETECT_HDR || mHdrForce) {
                result = 1;
            } else {
                if (hdrResult == -1) {// no scene detection result
                    // conVal and expPercent are handed over here, and the debug view, maker note
                    // and EV selection read them back later.
                    result = HdrDetectionUtil.processDetection(ytptr, cbptr, mmfRawptr, width, height, stride, scanline, frameNumber, conVal, expPercent);
                } else {
                    result = hdrResult;
                }
                //consecutive detection
                if (result != 0 && result != -1) {
                    // A 1 or 2 ends the current run of non-HDR frames.
                    mNoneHdrCount = 0;
                } else {
                    mNoneHdrCount++;
                }
                // Once HDR is reported, that exact value is repeated, even if detection moves
                // between 1 and 2, until mNoneHdrCount exceeds 30. On the 31st non-HDR frame in a
                // row the new result goes through and mHdrCount starts again from 0.
                if (mResult == 2 || mResult == 1) {// if hdr
                    if (mNoneHdrCount <= DETECT_NONE_HDR_COUNT) {
                        result = mResult;
                    } else {
                        mHdrCount = 0;
                    }
                } else if (result == 1) {
                    if (mHdrCount <= DETECT_HDR_COUNT) {
                        LogUtil.d(TAG, "checkHdrDetectionResult: HdrCount = " + mHdrCount + "   " + result + "   " + mResult);
                        result = mResult;
                    }
                    mHdrCount++;
                }
            }
        } else {
            // With the gate off, both counters restart so the smoothing begins fresh once
            // detection is enabled again.
            mHdrCount = 0;
            mNoneHdrCount = 0;
            result = -1;
        }
        if (DEBUG_MODE) {
            // add lux info to the debug view
            String format = String.format(Locale.ENGLISH, "noHdrLux:%d,lux:%.2f,adrcGain:%.2f,ir:%.2f,outdoor:%d",
                    noHdrLuxThreshold, lux, adrcGain, irValue, mOutdoorBack ? 1 : 0);
            // The debug view gets the thresholds and frame statistics, plus the confidences and
            // exposure fractions with this frame's result.
            mModuleReference.getModuleOutput().postMessageToUi(10309, format, 0, 0);
            mModuleReference.getModuleOutput().postMessageToUi(10442, new HdrDetectDebugResult(conVal[0], conVal[1], expPercent[0], expPercent[1], result), 0, 0);

        }
        if (LogUtil.isLoggable(2)) {
            LogUtil.v(TAG, "checkHdrDetectionResult: result=" + result + ", mResult=" + mResult + ",disableUI" + disable);
        }
        // Before init, the smoothed result is returned without touching mResult, so the hold-back
        // on 1 keeps returning the initial -1.
        if (mInit) {
            // disable clears a shown HDR indication once and makes the frame report -1, while the
            // counters updated above keep advancing.
            if (disable) {
                if (mResult > 0) {
                    mModuleReference.getModuleOutput().postMessageToUi(10302, null, 0, 0);
                    mResult = -1;
                }
                return -1;
            }
            // The message goes out only on a change, with 1 for HDR or LLHDR and 0 otherwise, so a
            // change from 0 to -1 also posts 0.
            if (mResult != result) {
                mModuleReference.getModuleOutput().postMessageToUi(10302, null, result > 0 ? 1 : 0, 0);
                mResult = result;
            }
        }
        return result;
    }


    /**
     * Flash on blocks detection even when HDR is forced.
     */
    private boolean enableDetect() {
        return (mHdrForce || mHdrOn) && !mFlashOn;
    }

    /**
     * Results above 0 (HDR and LLHDR) both count as active.
     */
    public void handleHdrResult(SettingContextOutInterface settingProxy, int result) {
        final boolean res = result > 0;// hdr or llhdr
        if (LogUtil.isLoggable(2)) {
            LogUtil.v(TAG, "handleHdrResult: " + res + "  settingProxy.isHdrActive() = " + settingProxy.isHdrActive() + "  mInit = " + mInit);
        }
        // Nothing is posted when the proxy already matches. The runnable checks mInit again
        // because uninit or a camera switch can run before the main looper reaches it.
        if (settingProxy.isHdrActive() != res && mInit) {
            mMainHandler.post(() -> {
                if (mInit)
                    settingProxy.handleFlashStateChanged(201, res);
            });
        }
    }

    public void init() {
        // Runs first so mFrontCam, the preferences and the zoom are current before
        // HdrDetectionUtil.init and resetThreshold read them.
        initParams();
        if (mHdrOn || mHdrForce) {
            HdrDetectionUtil.init(mFrontCam);
            mModuleRequester.getCameraId();
            // Forced, so the thresholds are set even when the sub mode is not 0.
            resetThreshold(true);
            // With the property set, the UI and the proxy show HDR right away rather than waiting
            // for a frame.
            if (SUPPORT_FORCE_DETECT_HDR) {
                mModuleReference.getModuleOutput().postMessageToUi(10302, null, 1, 0);
                mModuleReference.getSettingProxy().handleFlashStateChanged(201, true);
            }
        }
        // Set last, so frames arriving during setup do not post to the UI; it is also set when
        // detection is off.
        mInit = true;
    }

    private void resetThreshold(boolean force) {
        // Zoom changes in sub modes other than 0 leave the current thresholds alone; init passes
        // force to skip this check.
        if (!force && mModuleReference.getSettingProxy().getCurrentSubMode() != 0) {
            LogUtil.i(TAG, "resetThreshold: don't need resetThreshold");
            return;
        }
        int hdrConfThresholdHigh = mFrontCam ? NTCameraConfigCenter.FRONT_HDR_CONF_THRESHOLD_HIGH
                : NTCameraConfigCenter.HDR_CONF_THRESHOLD_HIGH;
        int llHdrConfThresholdHigh = mFrontCam ? NTCameraConfigCenter.FRONT_LLHDR_CONF_THRESHOLD_HIGH
                : NTCameraConfigCenter.LLHDR_CONF_THRESHOLD_HIGH;
        int hdrConfThresholdLow = mFrontCam ? NTCameraConfigCenter.FRONT_HDR_CONF_THRESHOLD_LOW
                : NTCameraConfigCenter.HDR_CONF_THRESHOLD_LOW;
        int llHdrConfThresholdLow = mFrontCam ? NTCameraConfigCenter.FRONT_LLHDR_CONF_THRESHOLD_LOW
                : NTCameraConfigCenter.LLHDR_CONF_THRESHOLD_LOW;
        int hdrOverExpThreshold = mFrontCam ? NTCameraConfigCenter.FRONT_HDR_OVER_EXP_THRESHOLD
                : NTCameraConfigCenter.HDR_OVER_EXP_THRESHOLD;
        int hdrUnderExpThreshold = mFrontCam ? NTCameraConfigCenter.FRONT_HDR_UNDER_EXP_THRESHOLD
                : NTCameraConfigCenter.HDR_UNDER_EXP_THRESHOLD;
        // Unlike isNormalZoom, this check does not test for the back camera; the front camera
        // takes its raw-HDR set at any zoom up to 2.09. Example: a back camera at zoom 1.5 takes
        // the BETWEEN_1_2 and BETWEEN_1X2 values.
        if (mModuleReference.getSettingProxy().getCurrentSubMode() == 0 && mZoomRatio <= 2.09) {
            hdrConfThresholdLow = mFrontCam ? NTCameraConfigCenter.FRONT_RAWHDR_CONF_THRESHOLD_LOW
                    : mZoomRatio <= 1.09 ? NTCameraConfigCenter.RAWHDR_CONF_THRESHOLD_LOW
                    : NTCameraConfigCenter.RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2;
            hdrConfThresholdHigh = mFrontCam ? NTCameraConfigCenter.FRONT_RAWHDR_CONF_THRESHOLD_HIGH
                    : mZoomRatio <= 1.09 ? NTCameraConfigCenter.RAWHDR_CONF_THRESHOLD_HIGH
                    : NTCameraConfigCenter.RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1_2;
            llHdrConfThresholdLow = mFrontCam ? NTCameraConfigCenter.FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_LOW
                    : mZoomRatio <= 1.09 ? NTCameraConfigCenter.LLHDR_RAWHDR_CONF_THRESHOLD_LOW
                    : NTCameraConfigCenter.LLHDR_RAWHDR_CONF_THRESHOLD_LOW_BETWEEN_1X2;
            llHdrConfThresholdHigh = mFrontCam ? NTCameraConfigCenter.FRONT_LLHDR_RAWHDR_CONF_THRESHOLD_HIGH
                    : mZoomRatio <= 1.09 ? NTCameraConfigCenter.LLHDR_RAWHDR_CONF_THRESHOLD_HIGH
                    : NTCameraConfigCenter.LLHDR_RAWHDR_CONF_THRESHOLD_HIGH_BETWEEN_1X2;
        }
        // Confidence values are percents scaled to fractions, while the exposure thresholds are
        // passed unscaled. mOutdoorBack is not touched, so the outdoor pair is pushed again only
        // on the next outdoor flip.
        HdrDetectionUtil.setHDRThresholdLow(hdrConfThresholdLow / 100.0f);
        HdrDetectionUtil.setHDRThresholdHigh(hdrConfThresholdHigh / 100.0f);
        HdrDetectionUtil.setLLHDRThresholdLow(llHdrConfThresholdLow / 100.0f);
        HdrDetectionUtil.setLLHDRThresholdHigh(llHdrConfThresholdHigh / 100.0f);
        HdrDetectionUtil.setOverExpThreshold(hdrOverExpThreshold);
        HdrDetectionUtil.setUnderExpThreshold(hdrUnderExpThreshold);
        LogUtil.d(TAG, "HdrDetect init parameter:"
                + "\n" + "hdrConfThresholdHigh:" + hdrConfThresholdHigh
                + "\n" + "hdrConfThresholdLow:" + hdrConfThresholdLow
                + "\n" + "hdrOverExpThreshold:" + hdrOverExpThreshold
                + "\n" + "hdrUnderExpThresholdL:" + hdrUnderExpThreshold
                + "\n" + "llHdrConfThresholdHigh:" + llHdrConfThresholdHigh
                + "\n" + "llHdrConfThresholdLow:" + llHdrConfThresholdLow
                + "\n" + "mZoomRatio = " + mZoomRatio
        );
    }

    public void uninit() {
        // Cleared first so a runnable still pending from handleHdrResult skips its proxy call.
        mInit = false;
        mResult = -1;
        mModuleReference.getModuleOutput().postMessageToUi(10302, null, 0, 0);
        HdrDetectionUtil.unInit();
    }

    private boolean isSuperResolutionOn() {
        return !mFrontCam && !mHighPicSzOn && mZoomRatio >= 2;
    }

    public void onZoomChanged(float zoomRatio) {
        mZoomRatio = zoomRatio;
        // Not forced, so outside sub mode 0 a zoom change keeps the previous thresholds.
        resetThreshold(false);
    }

    public void onSharedPreferenceChanged(String key, String value) {
        LogUtil.i(TAG, "onSharedPreferenceChanged: key=" + key + ", value=" + value);
        switch (key) {
            case "pref_hdr_d_key":
                // Any value other than "on" or "force" turns detection off. init re-reads the
                // stored preference through initParams, which overwrites the two flags just set.
                boolean hdrOn = "on".equals(value);
                boolean forceHdr = "force".equals(value);
                mHdrOn = hdrOn;
                mHdrForce = forceHdr;
                if (hdrOn || forceHdr) {
                    init();
                    HdrDetectionUtil.init(mFrontCam);
                } else {
                    uninit();
                }
                break;
            case "pref_camera_flashmode_key":
                mFlashOn = "on".equals(value);
                break;
            // Integer.parseInt throws NumberFormatException on a value that is not an integer.
            // Clearing mOutdoorBack lets the next outdoor frame push its own pair over this value.
            case "pref_camera_hdr_conf_threshold_high":
                mOutdoorBack = false;
                HdrDetectionUtil.setHDRThresholdHigh(Integer.parseInt(value) / 100.0f);
                break;
            case "pref_camera_hdr_conf_threshold_high_outdoor":
                // The outdoor keys only clear the flag, so the next outdoor frame pushes its pair
                // again from NTCameraConfigCenter.
                mOutdoorBack = false;
                break;
            case "pref_camera_hdr_conf_threshold_low":
                mOutdoorBack = false;
                HdrDetectionUtil.setHDRThresholdLow(Integer.parseInt(value) / 100.0f);
                break;
            case "pref_camera_hdr_conf_threshold_low_outdoor":
                mOutdoorBack = false;
                break;
            case "pref_camera_hdr_over_exp_threshold":
                HdrDetectionUtil.setOverExpThreshold(Integer.parseInt(value));
                break;
            case "pref_camera_hdr_under_exp_threshold":
                HdrDetectionUtil.setUnderExpThreshold(Integer.parseInt(value));
                break;
            case "pref_camera_llhdr_conf_threshold_high":
                HdrDetectionUtil.setLLHDRThresholdHigh(Integer.parseInt(value) / 100.0f);
                break;
            case "pref_camera_llhdr_conf_threshold_low":
                HdrDetectionUtil.setLLHDRThresholdLow(Integer.parseInt(value) / 100.0f);
                break;
            case "pref_camera_id_key":
            case "pref_camera_module_key":
                // A camera or module switch stops UI posting and drops pending proxy updates;
                // detection resumes only after init runs again.
                mInit = false;
                mMainHandler.removeCallbacksAndMessages(null);
                break;
            case "pref_camera_high_picture_size_key":
                // Ignored on the front camera.
                mHighPicSzOn = !mFrontCam && "on".equals(value);
                break;
            case "pref_debug_setting_key":
                DEBUG_MODE = "on".equals(value);
                break;
        }
    }

    private void initParams() {
        // Resetting mOutdoorBack makes the first outdoor frame after init push its pair over the
        // values set by resetThreshold.
        mResult = -1;
        mOutdoorBack = false;
        mModuleReference.getModuleOutput().postMessageToUi(10302, null, 0, 0);
        mFrontCam = mModuleRequester.isFrontCam();
        String hdrSetting = mModuleRequester.getPreferenceValueForKey("pref_hdr_d_key");
        mHdrOn = "on".equals(hdrSetting);
        mHdrForce = "force".equals(hdrSetting);
        mFlashOn = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_camera_flashmode_key"));
        mHighPicSzOn = !mFrontCam && "on".equals(mModuleRequester.getPreferenceValueForKey("pref_camera_high_picture_size_key"));
        // Static, so this value applies to every instance.
        SUPPORT_FORCE_DETECT_HDR = SystemProperties.getBoolean(FORCE_OPEN_HDR_DETECT_PROP, false);
        DEBUG_MODE = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_debug_setting_key"));
        mZoomRatio = mModuleReference.getFeatureManager().getZoomRatio();
    }

    public boolean getSupportForceDetectHdr() {
        return SUPPORT_FORCE_DETECT_HDR;
    }

    public float[] getExpPercent() {
        // These are the same arrays passed to processDetection, so holders of the reference see
        // the values from later frames.
        return expPercent;
    }

    public float[] getConVal() {
        return conVal;
    }

    public int getResult() {
        return mResult;
    }

    public boolean isHdrdEnable() {
        return mHdrdEnable;
    }

    /**
     * Both lines use the key "HDRD"; the values come from the most recent detection.
     */
    public void addStatusToMakerNote(MakerNote mn) {
        if (mHdrdEnable) {
            float[] cv = conVal;
            float[] exp = expPercent;
            if (cv != null) {
                mn.put("HDRD", String.format(Locale.ENGLISH, "CONF:(HDR:%.2f,LLHDR:%.2f)", cv[0], cv[1]));
            }
            if (exp != null) {
                mn.put("HDRD", String.format(Locale.ENGLISH, "EXP:(OVER:%.2f,UNDER:%.2f)", exp[0], exp[1]));
            }
        } else {
            mn.put("HDRD", "disabled");
        }
    }

    public void addStatusToDesc(StringBuilder sb) {
        if (mHdrdEnable) {
            float[] exp = expPercent;
            if (exp != null) {
                sb.append(String.format(Locale.ENGLISH, FORMAT_HDRD_EXP_DESC, exp[0], exp[1]));
            }
        }
    }

    /**
     * Picks one front EV table from the lux index band and the exposure fractions, then converts
     * it to compensation steps. expPercent needs at least two entries and evStep a nonzero
     * numerator.
     */
    public static int[] getHdrEvArrayFront(float lux, float[] expPercent, float irValue, Rational evStep) {
        float[] evArray;
        final float overExp = expPercent[0];
        final float underExp = expPercent[1];
        if (lux < HDR_DAY_LUX_THRESHOLD_FRONT) {
            // The under test comes first: overExp 0.17 with underExp 0.2 takes the UNDER table
            // even though overExp is at least 0.15.
            if (overExp < 0.2 && underExp >= 0.15) {
                evArray = EV_ARRAY_UNDER_EXP_FRONT;
            } else if (overExp >= 0.15 && underExp <= 0.02) {
                evArray = EV_ARRAY_OVER_EXP_FRONT;
            } else {
                evArray = EV_ARRAY_NORMAL_EXP_FRONT;
            }
        } else if (lux >= HDR_DAY_LUX_THRESHOLD_FRONT && lux <= HDR_NIGHT_LUX_THRESHOLD_FRONT) {
            // Indoors (IR below 10), the UNDER table is used unless at least 20% is over-exposed;
            // outdoors it is always used.
            if (irValue < IR_OUT_DOOR_THRESHOLD) {
                if (overExp < 0.2) {
                    evArray = EV_ARRAY_UNDER_EXP_FRONT;
                } else {
                    evArray = EV_ARRAY_NORMAL_EXP_FRONT;
                }
            } else {
                evArray = EV_ARRAY_UNDER_EXP_FRONT;
            }
        } else if (overExp <= 0.15) {
            evArray = EV_ARRAY_UNDER_EXP_FRONT;
        } else {
            evArray = EV_ARRAY_NORMAL_EXP_FRONT;
        }
        int[] ev = new int[evArray.length];
        for (int i = 0; i < evArray.length; i++) {
            // Each stop value is divided by the step size; with evStep 1/6, -3.5 becomes -21, and
            // with 1/3, -10.5 truncates toward zero to -10.
            ev[i] = (int) (evArray[i] * evStep.getDenominator() / evStep.getNumerator());
        }
        return ev;
    }

    /**
     * Builds seven requests on the caller's builder: four tagged raw frames at the user EV, then
     * two shorter exposures and one more at the user EV. The builder keeps the last settings (AWB
     * lock and raw flag) after return.
     */
    public static List<CaptureRequest> buildRawHDRBurstCaptureRequest(CaptureRequest.Builder previewCaptureRequestBuilder, int cameraId, CaptureResult result,
                                                                      int[] ev, int userEvIndex, PostProcessTask task, double globalThreshold, float irValue, IModuleReference moduleRef) {
        List<CaptureRequest> captureRequestArrayList = new ArrayList<>();
        float adrcGain = SettingCharacteristics.getAdrcGain(result);
        float luxIndex = SettingCharacteristics.getLuxIndex(result);
        Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
        LogUtil.i(TAG, "buildHDRBurstCaptureRequest: cam=" + cameraId + ",lux=" + luxIndex + ",adrc=" + adrcGain + ",exp=" + Arrays.toString(ev) + "   " +
                "touchEvValue = " + userEvIndex);
        // sequence of frames at the user EV, each tagged with its index
        for (int i = 0; i < 4; i++) {
            // build() copies the builder's current settings, so each request keeps what was set
            // before it even though the loop keeps changing the builder.
            previewCaptureRequestBuilder.set(CONTROL_AE_EXPOSURE_COMPENSATION, userEvIndex);
            moduleRef.getSettingProxy().configZslCaptureRequest(previewCaptureRequestBuilder, 2, false);
            SettingCharacteristics.setNoiseReduction(previewCaptureRequestBuilder, false);
            previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CONTROL_MODE_AUTO);
            previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CONTROL_SCENE_MODE_DISABLED);
            // If setting a vendor key throws, the error is logged and the frame is still added
            // without it.
            try {
                previewCaptureRequestBuilder.set(NT_RAW_HDR_ENABLE, 1);
                previewCaptureRequestBuilder.set(NT_SEQUENCE_ID, i + 1);
                previewCaptureRequestBuilder.set(NT_TOTAL_NUM, 4);
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "buildHDRBurstCaptureRequest: ", e);
            }
            captureRequestArrayList.add(previewCaptureRequestBuilder.build());
        }
        try {
            // Tags are cleared so the three bracketed frames that follow are not counted as part
            // of the tagged sequence.
            previewCaptureRequestBuilder.set(NT_SEQUENCE_ID, 0);
            previewCaptureRequestBuilder.set(NT_TOTAL_NUM, 0);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "buildHDRBurstCaptureRequest: ", e);
        }
        // Default short offsets in compensation steps; only camera id 1 replaces them.
        int evShort = -6;
        int evShort2 = -3;
        LogUtil.i(TAG, "buildRawHDRBurstCaptureRequest: evShortValue = " + evShort + "   " + "evShort2Value = " + evShort2);
        // Camera id 1 takes ev[2] and ev[1], so ev needs at least three entries there.
        if (cameraId == 1) {
            evShort = ev[2];
            evShort2 = ev[1];
        }
        task.getMakerNote().put("RAWHDR:", String.format(Locale.ENGLISH, "[RAWHDR:LUX_INDEX:%.2f,TOUCHEV:%d,EVSHOT1:%d,EVSHOT2:%d]", luxIndex, userEvIndex, evShort, evShort2));


        for (int i = 0; i < 3; i++) {
            // Example: userEvIndex 1 with the defaults gives -5, -2 and 1.
            int finalEvIndex = i == 0 ? (userEvIndex + evShort) : i == 1 ? (userEvIndex + evShort2) : userEvIndex;
            previewCaptureRequestBuilder.set(CONTROL_AE_EXPOSURE_COMPENSATION, finalEvIndex);
            // AWB stays locked for all three bracketed frames, so their colour matches across the
            // exposures.
            previewCaptureRequestBuilder.set(CONTROL_AWB_LOCK, true);
            moduleRef.getSettingProxy().configZslCaptureRequest(previewCaptureRequestBuilder, 2,
                    false);
            SettingCharacteristics.setNoiseReduction(previewCaptureRequestBuilder, false);
            previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CONTROL_MODE_AUTO);
            previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CONTROL_SCENE_MODE_DISABLED);
            try {
                previewCaptureRequestBuilder.set(NT_RAW_HDR_ENABLE, 1);
            } catch (Exception e) {
                LogUtil.e(TAG, "buildRawHDRBurstCaptureRequest: ", e);
            }
            captureRequestArrayList.add(previewCaptureRequestBuilder.build());
        }
        return captureRequestArrayList;
    }

    public static List<CaptureRequest> buildHDRBurstCaptureRequest(CaptureRequest.Builder previewCaptureRequestBuilder, int cameraId, CaptureResult result, float[] expPercent,
                                                                   float irValue, Rational evStep) {
        List<CaptureRequest> captureRequestArrayList = new ArrayList<>();
        // Unboxing throws NullPointerException if the builder has no compensation value set.
        int curEv = previewCaptureRequestBuilder.get(CONTROL_AE_EXPOSURE_COMPENSATION);
        float adrcGain = SettingCharacteristics.getAdrcGain(result);
        float luxIndex = SettingCharacteristics.getLuxIndex(result);
        Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
        LogUtil.i(TAG, "buildHDRBurstCaptureRequest: cam=" + cameraId + ",lux=" + luxIndex + ",adrc=" + adrcGain + ",exp=" + Arrays.toString(expPercent));
        if (cameraId == 1) {
            // This array always has three entries starting with 0, so the first frame uses the
            // current EV.
            int[] evArr = getHdrEvArrayFront(luxIndex, expPercent, irValue, evStep); // calculate hdr ev values for the front camera
            LogUtil.i(TAG, "buildHDRBurstCaptureRequest: evArr=" + Arrays.toString(evArr));
            for (int i = 0; i < evArr.length; i++) {
                if (i == 0) {
                    // Only the first frame uses ZSL and noise reduction; the bracketed frames turn
                    // both off.
                    previewCaptureRequestBuilder.set(CONTROL_ENABLE_ZSL, true);
                    SettingCharacteristics.setNoiseReduction(previewCaptureRequestBuilder, true);
                } else {
                    previewCaptureRequestBuilder.set(CONTROL_ENABLE_ZSL, false);
                    // no noise reduction on the bracketed frames
                    SettingCharacteristics.setNoiseReduction(previewCaptureRequestBuilder, false);
                    previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CONTROL_MODE_AUTO);
                }
                previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CONTROL_SCENE_MODE_DISABLED);
                previewCaptureRequestBuilder.set(CONTROL_AE_EXPOSURE_COMPENSATION, evArr[i] + curEv);
                try {
                    previewCaptureRequestBuilder.set(NT_NIGHT_SCENE_MODE_REQUEST_KEY, NightSceneMode.LLHDR.ordinal());
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG, "buildHDRBurstCaptureRequest: ", e);
                }
                // Receives the builder and the list for each frame; in this method the list is
                // filled only through this call.
                MMFRawImageCapture.BuilderList(previewCaptureRequestBuilder, result, captureRequestArrayList);
            }
        } else {
            // Example: with curEv 1 and evShort -8, frame 1 asks for -7; frame 0 keeps curEv
            // because its compensation is not changed.
            int evShort = HdrCaptureUtil.getHdrEvShortValue(cameraId, adrcGain, faces.length > 0, false, 0, luxIndex, irValue);
            int evLong = HdrCaptureUtil.getHdrEvLongValue(cameraId, luxIndex, adrcGain);
            // Order is current EV, then the short offset, then the long offset, each relative to
            // curEv.
            for (int i = 0; i < 3; i++) {
                if (i == 0) {
                    previewCaptureRequestBuilder.set(CONTROL_ENABLE_ZSL, true);
                    SettingCharacteristics.setNoiseReduction(previewCaptureRequestBuilder, true);
                } else {
                    if (i == 1) {
                        previewCaptureRequestBuilder.set(CONTROL_AE_EXPOSURE_COMPENSATION, evShort + curEv);
                    } else {
                        previewCaptureRequestBuilder.set(CONTROL_AE_EXPOSURE_COMPENSATION, evLong + curEv);
                    }
                    previewCaptureRequestBuilder.set(CONTROL_ENABLE_ZSL, false);
                    // no noise reduction on the bracketed frames
                    SettingCharacteristics.setNoiseReduction(previewCaptureRequestBuilder, false);
                    previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CONTROL_MODE_AUTO);
                    previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CONTROL_SCENE_MODE_DISABLED);
                }
                previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CONTROL_SCENE_MODE_DISABLED);
                try {
                    previewCaptureRequestBuilder.set(NT_NIGHT_SCENE_MODE_REQUEST_KEY, NightSceneMode.LLHDR.ordinal());
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG, "buildHDRBurstCaptureRequest: ", e);
                }
                MMFRawImageCapture.BuilderList(previewCaptureRequestBuilder, result, captureRequestArrayList);
            }
        }
        return captureRequestArrayList;
    }
}
