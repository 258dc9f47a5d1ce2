/*
 * Decides frame by frame whether the current scene needs HDR and builds the burst capture requests
 * used for an HDR shot. checkHdrDetectionResult disables detection on bright back-camera scenes,
 * when flash is on or when the HDR preference is off. Otherwise it runs HdrDetectionUtil, keeps a
 * positive result for a while and posts changes of the shown state to the UI; handleHdrResult
 * forwards the result to settings on the main thread. init and initParams read preferences and
 * load the detector thresholds, onSharedPreferenceChanged and onZoomChanged keep them current, and
 * uninit and clearResult reset the shared mResult and mInit state. The static builders turn a
 * capture result into lists of CaptureRequest with per-frame exposure compensation offsets.
 */
package com.taltato.camera.modeLegacyV2;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;

import com.bravimex.utils.exif.MakerNote;
import com.taltato.algolib.hdrcapture.HdrCaptureUtilV2;
import com.taltato.algolib.hdrdetection.HdrDetectionUtil;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.modeLegacyV2.usecase.MMFRawImageCapture;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.HdrDetectDebugResult;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class HdrDetectionHelper {
    private static final String TAG = "HdrDetectionHelper";
    /**
     * Front-camera bracket sequences: each entry is added to the builder's current exposure
     * compensation for one frame, so {0, -12, -21} yields one frame at the base value and two
     * darker ones.
     */
    private static final int[] EV_ARRAY_NORMAL_EXP_FRONT = new int[]{0, -12, -21};
    private static final int[] EV_ARRAY_UNDER_EXP_FRONT = new int[]{0, -9, -18};
    private static final int[] EV_ARRAY_OVER_EXP_FRONT = new int[]{0, -12, -24};
    /**
     * Static and set from a system property in initParams; while true, every enabled frame reports
     * 1 without running detection.
     */
    private static boolean SUPPORT_FORCE_DETECT_HDR = false;
    /**
     * Static, so a change made by one instance applies to every instance.
     */
    private static boolean DEBUG_MODE = false;
    private static int sLLHdrLuxIndexThreshold;
    /**
     * A positive result is held until more than this many consecutive frames come back as 0 or -1.
     */
    private static final int DETECT_NONE_HDR_COUNT = 30;
    private final IModuleReference mModuleReference;
    private final IModuleRequester mModuleRequester;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last result pushed to the UI: -1 means cleared or disabled, 0 means no HDR, and 1 or 2 mean
     * HDR; getResult exposes it.
     */
    private volatile int mResult = -1;
    /**
     * Counts consecutive frames with detection disabled; it is reset to 0 by any enabled frame and
     * by clearResult.
     */
    private int mHdrCount;
    /**
     * Consecutive non-HDR frames, compared with DETECT_NONE_HDR_COUNT for the hold; any positive
     * raw result resets it to 0.
     */
    private int mNoneHdrCount;
    /**
     * Gates UI updates in checkHdrDetectionResult and the runnables posted to mMainHandler; it is
     * true only between init and uninit or a camera or module switch.
     */
    private volatile boolean mInit;
    private boolean mFrontCam;
    private boolean mHdrOn;
    private boolean mHdrForce;
    private boolean mFlashOn;
    private boolean mHighPicSzOn;
    private float mZoomRatio;
    /**
     * Set on every checkHdrDetectionResult call and read by the maker-note and description
     * writers.
     */
    private volatile boolean mHdrdEnable;
    /**
     * Passed to processDetection on each enabled frame; index 0 is reported as the HDR confidence
     * and index 1 as the LLHDR confidence.
     */
    private float[] conVal = new float[2];
    /**
     * Passed to processDetection alongside conVal; index 0 is reported as the over-exposed share
     * and index 1 as the under-exposed share.
     */
    private float[] expPercent = new float[2];

    /**
     * adjust Hdr_threshold of hdrd alg for outdoor scene
     **/
    public final static int LUX_DISABLE_HDR_THRESHOLD_MAIN = 380;
    /**
     * On back cameras, detection is disabled when lux exceeds these limits; front cameras have no
     * lux limit.
     */
    public final static int LUX_DISABLE_HDR_THRESHOLD_UW = 500;
    /**
     * Back-camera lux at or below these values selects the outdoor confidence thresholds in
     * checkHdrDetectionResult.
     */
    private final static int OUTDOOR_LUX_THRESHOLD_MAIN = 100;
    private final static int OUTDOOR_LUX_THRESHOLD_UW = 190;
    private final static int OUTDOOR_IR_THRESHOLD_BACK = 10;
    /**
     * Records which threshold pair was last chosen; the preferences are reread only when the
     * outdoor state flips.
     */
    private boolean mOutdoorBack = false;
    private static final String FORCE_OPEN_HDR_DETECT_PROP = "com.taltato.camera.algo.hdr";
    /**
     * Produces text such as "oexp_0.12_uexp_0.30" in addStatusToDesc.
     */
    public static final String FORMAT_HDRD_EXP_DESC = "oexp_%.2f_uexp_%.2f";

    public HdrDetectionHelper(IModuleReference moduleReference, IModuleRequester moduleRequester) {
        mModuleReference = moduleReference;
        mModuleRequester = moduleRequester;
    }

    /**
     * Front-camera lux bands used by getHdrEvArrayFront: below 160, from 160 to 280 inclusive, and
     * above 280.
     */
    public static final int HDR_DAY_LUX_THRESHOLD_FRONT = 160;
    public static final int HDR_NIGHT_LUX_THRESHOLD_FRONT = 280;
    public static final float IR_OUT_DOOR_THRESHOLD = 10;

    /**
     * check HDR detection result
     *
     * @param rawBuffer r y raw buffer
     * @param adrcGain  adrc gain
     * @return detection result, -1 when detection is disabled
     */
    public int checkHdrDetectionResult(ByteBuffer rawBuffer, ByteBuffer y, ByteBuffer uv, int w, int h, int rw, int uvs, int uvp, float lux, float adrcGain,
                                       float irValue, float flickerValue, boolean saturate,
                                       int activeCam, boolean hdrMode, boolean disableOutDoor) {
        // Example: the back wide-angle camera at lux 600 gets limit 500, so disableHDRD is true
        // and the frame returns -1; the front camera keeps -1, so lux never disables it.
        boolean isBackCamera = Utils.isBackCamera(activeCam);
        boolean isUWCam = Utils.isWideAngleCam(activeCam);
        int disableHdrLux = -1;
        if (isBackCamera) {
            if (isUWCam) {
                disableHdrLux = LUX_DISABLE_HDR_THRESHOLD_UW;
            } else {
                disableHdrLux = LUX_DISABLE_HDR_THRESHOLD_MAIN;
            }
        }
        boolean disableHDRD = disableHdrLux >= 0 && lux > disableHdrLux;
        // Detection also needs HDR set to on or force and flash off, as checked in enableDetect.
        mHdrdEnable = !disableHDRD && enableDetect();
        int result;
        // In this state resetThreshold has already loaded the fixed 5/10 thresholds, so an outdoor
        // flip must not overwrite them.
        boolean hasZoom = isBackCamera && (mModuleReference.getSettingProxy().getCurrentSubMode() == 0 && (mZoomRatio < 2.0));
        if (mHdrdEnable) {
            boolean currentOut = false;

            // disableOutDoor forces the indoor pair; only back cameras can be classed outdoor.
            if (!disableOutDoor && isBackCamera && (isUWCam ? lux <= OUTDOOR_LUX_THRESHOLD_UW : lux <= OUTDOOR_LUX_THRESHOLD_MAIN)) {
                currentOut = true;
            }

            // Preferences are parsed only on a flip. The stored integers are percentages, so "60"
            // becomes 0.6, and a non-numeric value makes parseInt throw NumberFormatException.
            if (mOutdoorBack != currentOut) {
                //处于两种模式其中一种 不修改阈值
                if (!hasZoom) {
                    HdrDetectionUtil.setHDRThresholdHigh(Integer
                            .parseInt(mModuleRequester.getPreferenceValueForKey(currentOut ? "pref_camera_hdr_conf_threshold_high_outdoor"
                                    : "pref_camera_hdr_conf_threshold_high")) / 100f);

                    HdrDetectionUtil.setHDRThresholdLow(Integer.parseInt(mModuleRequester
                            .getPreferenceValueForKey(currentOut ? "pref_camera_hdr_conf_threshold_low_outdoor"
                                    : "pref_camera_hdr_conf_threshold_low")) / 100f);

                }
                // Updated even when hasZoom skipped the reload, so the next flip is measured
                // against the state actually observed.
                mOutdoorBack = currentOut;
            }

            if (SUPPORT_FORCE_DETECT_HDR || mHdrForce) {
                result = 1;
            } else {
                // An outdoor frame with saturate set reports 1 without calling the detector, so
                // conVal and expPercent keep their values from the previous frame.
                result = mOutdoorBack && saturate ? 1 :
                        HdrDetectionUtil.processDetection(rawBuffer, y, uv, w, h, rw, uvs, uvp,
                                conVal, expPercent);
                if (result == 0 || result == -1) {
                    mNoneHdrCount++;
                } else {
                    mNoneHdrCount = 0;
                }
                // keep the previous HDR result until enough non-HDR frames were seen
                if ((mResult == 2 || mResult == 1)
                        && mNoneHdrCount <= DETECT_NONE_HDR_COUNT) {
                    // Example: after mResult becomes 1, the next 30 frames returning 0 or -1 still
                    // report 1, and the 31st returns its raw value. A hdrMode call that resets
                    // mResult to -1 ends the hold early.
                    result = mResult;
                }
            }
            mHdrCount = 0;
        } else {
            // mNoneHdrCount is left untouched, so a hold carries on across disabled frames.
            result = -1;
            mHdrCount++;
        }
        if (DEBUG_MODE) {
            // Debug-only overlay data: message 10309 carries the text line and message 10442 the
            // raw confidences, exposure shares and result.
            String msg = String.format(Locale.ENGLISH, "noHdrLux:%d,lux:%.2f,adrcGain:%.2f,ir:%.2f,flkr:%.2f,outdoor:%d", disableHdrLux,
                    lux, adrcGain, irValue, flickerValue, mOutdoorBack ? 1 : 0);
            mModuleReference.getModuleOutput().postMessageToUi(10309, msg, 0, 0);
            mModuleReference.getModuleOutput().postMessageToUi(10442, new HdrDetectDebugResult(conVal[0], conVal[1], expPercent[0], expPercent[1], result), 0, 0);
        }
        if (LogUtil.isLoggable(2)) {
            LogUtil.v(TAG, "checkHdrDetectionResult: result=" + result + ", mResult=" + mResult
                    + ",disableUI" + hdrMode + ",face" + saturate + ",disableOut=" + disableOutDoor
                    + ",out=" + mOutdoorBack);
        }
        //更新UI
        if (mInit) {
            // When hdrMode is true, a shown positive state is cleared once by posting message
            // 10302 with 0 and setting mResult to -1, but the computed result is still returned.
            if (hdrMode) {
                if (mResult > 0) {
                    mModuleReference.getModuleOutput().postMessageToUi(10302, null, 0, 0);
                    mResult = -1;
                }
            } else if (mResult != result) {
                mModuleReference.getModuleOutput()
                        .postMessageToUi(10302, null, result > 0 ? 1 : 0, 0);
                mResult = result;
            }
        }

        return result;
    }

    private boolean enableDetect() {
        return (mHdrForce || mHdrOn) && !mFlashOn;
    }

    /**
     * Acts only when the settings state differs from result > 0 and the helper is initialised. The
     * change is posted to the main thread, and mInit is checked again there because uninit or a
     * camera switch may run before the runnable does.
     */
    public void handleHdrResult(final SettingContextOutInterface settingProxy, int result) {
        boolean isHdr = result > 0;
        if (settingProxy.isHdrActive() != isHdr && mInit) {
            LogUtil.d(TAG, "handleHdrResult: " + isHdr);
            final boolean isHdrFinal = isHdr;
            final SettingContextOutInterface settingProxyF = settingProxy;
            mMainHandler.post(() -> {
                if (mInit) {
                    settingProxyF.handleFlashStateChanged(201, isHdrFinal);
                }
            });
        }
    }

    /**
     * initParams must run first because it sets mHdrOn, mHdrForce and mFrontCam, which decide
     * whether the detector is set up here. mInit is set true even when HDR is off, which enables
     * the UI updates in checkHdrDetectionResult.
     */
    public void init() {
        initParams();

        if (mHdrOn || mHdrForce) {
            HdrDetectionUtil.init(mFrontCam);
            mModuleRequester.getCameraId();
            // Passing true bypasses the front-camera and sub-mode guard, so thresholds are always
            // loaded on init.
            resetThreshold(true);
            String hdrOverExpThreshold = mModuleRequester.getPreferenceValueForKey("pref_camera_hdr_over_exp_threshold");
            String hdrUnderExpThreshold = mModuleRequester.getPreferenceValueForKey("pref_camera_hdr_under_exp_threshold");
            // Exposure thresholds are passed as plain integers, unlike the confidence thresholds,
            // which are divided by 100.
            HdrDetectionUtil.setOverExpThreshold(Integer.parseInt(hdrOverExpThreshold));
            HdrDetectionUtil.setUnderExpThreshold(Integer.parseInt(hdrUnderExpThreshold));

            // With the force property set, the UI and settings are switched to HDR on straight
            // away, before any frame is analysed.
            if (SUPPORT_FORCE_DETECT_HDR) {
                mModuleReference.getModuleOutput().postMessageToUi(10302, null, 1, 0);
                mModuleReference.getSettingProxy().handleFlashStateChanged(201, true);
            }
        }

        mInit = true;
    }


    /**
     * Calls with init false return early for the front camera or a non-zero sub-mode, so only zoom
     * changes on back sub-mode 0 reload the thresholds.
     */
    private void resetThreshold(boolean init) {
        if (!init && (mFrontCam || mModuleReference.getSettingProxy().getCurrentSubMode() != 0)) {
            LogUtil.i(TAG, "resetThreshold: don't need resetThreshold");
            return;
        }
        LogUtil.d(TAG, "resetThreshold, zoomRatio = " + mZoomRatio + "  init = " + init);
        String hdrConfThresholdLow = mModuleRequester.getPreferenceValueForKey("pref_camera_hdr_conf_threshold_low");
        String hdrConfThresholdHigh = mModuleRequester.getPreferenceValueForKey(("pref_camera_hdr_conf_threshold_high"));
        String llHdrConfThresholdLow = mModuleRequester.getPreferenceValueForKey(("pref_camera_llhdr_conf_threshold_low"));
        String llHdrConfThresholdHigh = mModuleRequester.getPreferenceValueForKey(("pref_camera_llhdr_conf_threshold_high"));
        // Back camera, sub-mode 0, zoom below 2: the preference values are replaced by 5 and 10,
        // which become thresholds 0.05 and 0.10.
        if (!mFrontCam && mModuleReference.getSettingProxy().getCurrentSubMode() == 0 && mZoomRatio < 2.0) {
            //初始化 重置阈值为了效果显示
            hdrConfThresholdLow = String.valueOf(5);
            hdrConfThresholdHigh = String.valueOf(10);

            llHdrConfThresholdLow = String.valueOf(5);
            llHdrConfThresholdHigh = String.valueOf(10);
            LogUtil.d(TAG, "resetThreshold, init reset : hdrConfThresholdHigh = " + hdrConfThresholdHigh + "  llHdrConfThresholdHigh = " + llHdrConfThresholdHigh
                    + "  hdrConfThresholdLow = " + hdrConfThresholdLow + "   llHdrConfThresholdLow = " + llHdrConfThresholdLow);

        }

        HdrDetectionUtil.setHDRThresholdLow(Integer.parseInt(hdrConfThresholdLow) / 100f);
        HdrDetectionUtil.setHDRThresholdHigh(Integer.parseInt(hdrConfThresholdHigh) / 100f);

        HdrDetectionUtil.setLLHDRThresholdLow(Integer.parseInt(llHdrConfThresholdLow) / 100f);
        HdrDetectionUtil.setLLHDRThresholdHigh(Integer.parseInt(llHdrConfThresholdHigh) / 100f);
    }

    /**
     * mInit is cleared first so pending main-thread runnables and later frames stop touching the
     * UI or settings, then the UI is shown HDR off and the detector is released.
     */
    public void uninit() {
        mInit = false;
        mResult = -1;
        mModuleReference.getModuleOutput().postMessageToUi(10302, null, 0, 0);
        HdrDetectionUtil.unInit();
    }

    private boolean isSuperResolutionOn() {
        return !mFrontCam && !mHighPicSzOn && (mZoomRatio >= 2.0);
    }


    /**
     * Example on back sub-mode 0: zooming from 1.0 to 2.5 reloads the preference thresholds, and
     * returning to 1.0 loads the fixed 5/10 pair again.
     */
    public void onZoomChanged(float ratio) {
        mZoomRatio = ratio;
        resetThreshold(false);
    }

    public void onSharedPreferenceChanged(String key, String value) {
        LogUtil.i(TAG, "onSharedPreferenceChanged: key=" + key + ", value=" + value);
        switch (key) {
            // A camera or module switch stops UI updates and drops pending posts; nothing here
            // calls init again.
            case "pref_camera_module_key":
            case "pref_camera_id_key":
                mInit = false;
                mMainHandler.removeCallbacksAndMessages(null);
                break;
            // Only "on" and "force" start detection; any other value, including null, calls
            // uninit.
            case "pref_hdr_d_key":
                boolean hdrActive = "on".equals(value);
                boolean hdrForce = "force".equals(value);
                mHdrOn = hdrActive;
                mHdrForce = hdrForce;
                if (hdrActive || hdrForce) {
                    init();
                    HdrDetectionUtil.init(mFrontCam);
                } else {
                    uninit();
                }
                break;
            case "pref_camera_flashmode_key":
                mFlashOn = "on".equals(value);
                break;
            case "pref_camera_hdr_conf_threshold_low":
                // Clearing the flag means the next frame classed outdoor reloads the outdoor pair,
                // while an indoor frame keeps the value set here.
                mOutdoorBack = false;
                HdrDetectionUtil.setHDRThresholdLow(Integer.parseInt(value) / 100f);
                break;
            case "pref_camera_hdr_conf_threshold_high":
                mOutdoorBack = false;
                HdrDetectionUtil.setHDRThresholdHigh(Integer.parseInt(value) / 100f);
                break;
            // These values are read in checkHdrDetectionResult only when the outdoor state flips,
            // so clearing the flag lets the next outdoor frame load them.
            case "pref_camera_hdr_conf_threshold_high_outdoor":
            case "pref_camera_hdr_conf_threshold_low_outdoor":
                mOutdoorBack = false;
                break;
            case "pref_camera_llhdr_conf_threshold_low":
                HdrDetectionUtil.setLLHDRThresholdLow(Integer.parseInt(value) / 100f);
                break;
            case "pref_camera_llhdr_conf_threshold_high":
                HdrDetectionUtil.setLLHDRThresholdHigh(Integer.parseInt(value) / 100f);
                break;
            case "pref_camera_high_picture_size_key":
                // High picture size never counts on the front camera.
                mHighPicSzOn = !mFrontCam && "on".equals(value);
                break;
            case "pref_debug_setting_key":
                DEBUG_MODE = "on".equals(value);
                break;
            case "pref_camera_hdr_over_exp_threshold":
                HdrDetectionUtil.setOverExpThreshold(Integer.parseInt(value));
                break;
            case "pref_camera_hdr_under_exp_threshold":
                HdrDetectionUtil.setUnderExpThreshold(Integer.parseInt(value));
                break;
        }
    }

    /**
     * Clears the shown result and outdoor flag, posts HDR off to the UI, then refreshes every
     * cached preference, the force property and the zoom ratio.
     */
    private void initParams() {
        mResult = -1;
        mOutdoorBack = false;
        mModuleReference.getModuleOutput().postMessageToUi(10302, null, 0, 0);
        mFrontCam = mModuleRequester.isFrontCam();
        String hdrActive = mModuleRequester.getPreferenceValueForKey("pref_hdr_d_key");
        mHdrOn = "on".equals(hdrActive);
        mHdrForce = "force".equals(hdrActive);

        mFlashOn = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_camera_flashmode_key"));
        mHighPicSzOn = !mFrontCam && "on".equals(mModuleRequester.getPreferenceValueForKey("pref_camera_high_picture_size_key"));

        SUPPORT_FORCE_DETECT_HDR = SystemProperties.getBoolean(FORCE_OPEN_HDR_DETECT_PROP, false);
        DEBUG_MODE = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_debug_setting_key"));
        mZoomRatio = mModuleReference.getFeatureManager().getZoomRatio();
    }

    public boolean getSupportForceDetectHdr() {
        return SUPPORT_FORCE_DETECT_HDR;
    }

    /**
     * Returns the live array, so callers see values written by later detection runs.
     */
    public float[] getExpPercent() {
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
     * When detection is enabled, confidence and exposure entries are both written under the key
     * "HDRD"; otherwise the value "disabled" is written.
     */
    public void addStatusToMakerNote(MakerNote makerNote) {
        if (mHdrdEnable) {
            float[] conVal = this.conVal;
            float[] expPercent = this.expPercent;
            if (conVal != null) {
                makerNote.put("HDRD", String.format(Locale.ENGLISH, "CONF:(HDR:%.2f,LLHDR:%.2f)", conVal[0], conVal[1]));
            }

            if (expPercent != null) {
                makerNote.put("HDRD", String.format(Locale.ENGLISH, "EXP:(OVER:%.2f,UNDER:%.2f)", expPercent[0], expPercent[1]));
            }
        } else {
            makerNote.put("HDRD", "disabled");
        }
    }

    /**
     * Appends nothing when detection is disabled.
     */
    public void addStatusToDesc(StringBuilder sb) {
        if (mHdrdEnable) {
            float [] expPercent = this.expPercent;
            if (expPercent != null ) {
                sb.append(String.format(Locale.ENGLISH, FORMAT_HDRD_EXP_DESC, expPercent[0], expPercent[1]));
            }
        }
    }

    /**
     * 获取前摄的包围曝光序列
     */
    public static int[] getHdrEvArrayFront(float lux, float[] expRatio, float irValue) {
        // Example: lux 100, over 0.10, under 0.20 gives {0,-9,-18}. Lux 200 with IR below 10 and
        // over 0.30 gives {0,-12,-21}. Lux 300 with over 0.10 gives {0,-9,-18}.
        int[] evArray;
        float overExp = expRatio[0];
        float underExp = expRatio[1];
        // Below 160 lux, a frame that is mostly dark picks the under sequence and a mostly bright
        // one picks the deeper over sequence; the conditions overlap when over is between 0.15 and
        // 0.20, and the earlier test wins.
        if (lux < HDR_DAY_LUX_THRESHOLD_FRONT) {
            if (overExp < 0.20 && underExp >= 0.15) {
                evArray = EV_ARRAY_UNDER_EXP_FRONT;
            } else if (overExp >= 0.15 && underExp <= 0.02) {
                evArray = EV_ARRAY_OVER_EXP_FRONT;
            } else {
                evArray = EV_ARRAY_NORMAL_EXP_FRONT;
            }
        } else if (lux >= HDR_DAY_LUX_THRESHOLD_FRONT &&
                lux <= HDR_NIGHT_LUX_THRESHOLD_FRONT) {
            // In the middle band, IR at or above 10 always selects the under sequence.
            if (irValue < IR_OUT_DOOR_THRESHOLD) {
                if (overExp < 0.20) {
                    evArray = EV_ARRAY_UNDER_EXP_FRONT;
                } else {
                    evArray = EV_ARRAY_NORMAL_EXP_FRONT;
                }
            } else {
                evArray = EV_ARRAY_UNDER_EXP_FRONT;
            }
        } else {
            if (overExp <= 0.15) {
                evArray = EV_ARRAY_UNDER_EXP_FRONT;
            } else {
                evArray = EV_ARRAY_NORMAL_EXP_FRONT;
            }
        }

        return evArray;
    }

    public static List<CaptureRequest> buildRawHDRBurstCaptureRequest(CaptureRequest.Builder builder, int cameraId,
                                                                      CaptureResult result, int[] captureEvs, int touchEvValue,
                                                                      PostProcessTask task, double areaRation, float zoomRatio) {
        // Builds seven requests, four ZSL RAW frames followed by three output frames. The one
        // builder is changed on every step, so its final settings remain on the caller's builder.
        List<CaptureRequest> requests = new ArrayList<>();
        float gain = SettingCharacteristics.getAdrcGain(result);
        float luxIndex = SettingCharacteristics.getLuxIndex(result);
        Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
        LogUtil.i(TAG, "buildHDRBurstCaptureRequest: cam=" + cameraId
                + ",lux=" + luxIndex + ",adrc=" + gain + ",exp=" + Arrays.toString(captureEvs) + "   touchEvValue = " + touchEvValue);
        //连拍帧数设置：拍下RAW帧数
        for (int i = 0; i < 4; i++) {
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, touchEvValue);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
            builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            // noise
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
            // custom noise
            builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
            // set raw hdr enable
            builder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 1);
            try {
                builder.set(SettingCharacteristics.NT_SEQUENCE_ID, i + 1);
                builder.set(SettingCharacteristics.NT_TOTAL_NUM, 4);
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "buildHDRBurstCaptureRequest: ", e);
            }
            requests.add(builder.build());
        }
        // off raw hdr
        try {
            // The sequence tags are zeroed so the output frames built next carry no RAW sequence.
            builder.set(SettingCharacteristics.NT_SEQUENCE_ID, 0);
            builder.set(SettingCharacteristics.NT_TOTAL_NUM, 0);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "buildHDRBurstCaptureRequest: ", e);
        }
        //当前欠曝光的EV值
        int evShortValue = HdrCaptureUtilV2.getHdrEvShortValue(cameraId, gain,
                faces.length > 0, true, areaRation, luxIndex, zoomRatio);
        // Java integer division truncates toward zero: -12 gives -6, and -7 gives -3.
        int evShort2Value = evShortValue / 2;
        LogUtil.i(TAG, "buildRawHDRBurstCaptureRequest: evShortValue = " + evShortValue
                + "   evShort2Value = " + evShort2Value);
        // On camera 1 both values come from captureEvs, which therefore needs at least three
        // entries.
        if (cameraId == 1) {
            evShortValue = captureEvs[2];
            evShort2Value = captureEvs[1];
        }
        task.getMakerNote().put("RAWHDR:", String.format(Locale.ENGLISH,
                "[RAWHDR:LUX_INDEX:%.2f,TOUCHEV:%d,EVSHOT1:%d,EVSHOT2:%d]", luxIndex, touchEvValue, evShortValue, evShort2Value));
        //连拍帧数设置：最终output的JPEG帧
        for (int i = 0; i < 3; i++) {
            // Example: touchEv 2 and evShort -12 give compensations -10, -4 and 2. ZSL is off and
            // AWB is locked for these frames.
            if (i == 0) {
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, touchEvValue + evShortValue);
            } else if (i == 1) {
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, touchEvValue + evShort2Value);
            } else {
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, touchEvValue);
            }
            builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            // noise
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
            // custom noise
            builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
            // set raw hdr enable
            builder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 1);
            requests.add(builder.build());

        }

        return requests;
    }

    public static List<CaptureRequest> buildHDRBurstCaptureRequest(CaptureRequest.Builder builder, int cameraId,
                                                                   CaptureResult result, float[] captureEvs, float zoomRatio) {
        ArrayList<CaptureRequest> requests = new ArrayList<>();
        // The compensation already on the builder is the base that every frame offset is added to.
        int oldExp = builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        float gain = SettingCharacteristics.getAdrcGain(result);
        float luxIndex = SettingCharacteristics.getLuxIndex(result);
        Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
        LogUtil.i(TAG, "buildHDRBurstCaptureRequest: cam=" + cameraId
                + ",lux=" + luxIndex + ",adrc=" + gain + ",exp=" + Arrays.toString(captureEvs));
        // Camera 1 builds one frame per entry of the chosen bracket sequence. Only the first frame
        // uses ZSL and high-quality noise reduction.
        if (cameraId == 1) {
            int[] evArr = getHdrEvArrayFront(luxIndex, captureEvs, zoomRatio);
            LogUtil.i(TAG, "buildHDRBurstCaptureRequest: evArr=" + Arrays.toString(evArr));
            for (int i = 0; i < evArr.length; i++) {
                if (i == 0) {
                    builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
                    builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
                    builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 1);
                } else {
                    builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
                    builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
                    builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
                    builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                }
                builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, oldExp + evArr[i]);
                try {
                    builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG, "buildHDRBurstCaptureRequest: ", e);
                }
                // This method never adds to requests itself; requests is filled only through
                // MMFRawImageCapture.BuilderList.
                MMFRawImageCapture.BuilderList(builder, result, requests);
            }
        } else {
            // Other cameras take three frames: frame 0 keeps the builder's compensation, frame 1
            // adds the short offset and frame 2 adds the long offset, which stays on the builder
            // afterwards.
            int evShortValue = HdrCaptureUtilV2.getHdrEvShortValue(cameraId, gain,
                    faces.length > 0, false, 0f, luxIndex, zoomRatio);
            int evLongValue = HdrCaptureUtilV2.getHdrEvLongValue(cameraId, luxIndex, gain);
            //连拍帧数设置
            for (int i = 0; i < 3; i++) {
                if (i == 0) {
                    builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
                    builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
                    builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 1);
                } else {
                    if (i == 1) {
                        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, oldExp + evShortValue);
                    } else {
                        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, oldExp + evLongValue);
                    }
                    builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
                    builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
                    builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
                    builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                    builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
                }
                builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
                try {
                    builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG, "buildHDRBurstCaptureRequest: ", e);
                }
                MMFRawImageCapture.BuilderList(builder, result, requests);
            }
        }
        return requests;
    }

    /**
     * Shows HDR off, resets the stored result and posts a settings change to HDR off, which runs
     * only if the helper is still initialised. mNoneHdrCount is not reset.
     */
    public void clearResult() {
        mModuleReference.getModuleOutput().postMessageToUi(10302, null, 0, 0);
        mResult = -1;
        mHdrCount = 0;
        SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        mMainHandler.post(() -> {
            if (mInit) {
                settingProxy.handleFlashStateChanged(201, false);
            }
        });
    }
}
