/*
 * Picks a night scene for each preview frame and, on shutter, captures a burst of raw frames at
 * exposure offsets, merges them in native libraries and turns the result into a stored photo.
 * Preference and session setup come first (configOutputStream, configInputStream, configPreview).
 * checkNightSceneMode then keeps the latest preview result for onPreCapture's duration estimate.
 * onShutterButtonClick fills one PostProcessTask from capture callbacks and posts it to
 * CapturePostProcessingCenter, whose run calls ProcessData. When the offline flag
 * (ProductConfig.isSupportQCOMOffline) is off, ProcessData continues through reprocess and
 * onCaptureFinish. The volatile mNightShooting flag and the static mPostProcessCount counter gate
 * new shots through isCapturing.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.Image;
import android.media.ImageWriter;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseLongArray;

import com.bravimex.utils.exif.MakerNote;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.darkvision.DarkVisionUtil;
import com.taltato.algolib.distortioncorrection.DistortionCorrectionUtil;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.supernight.SuperNightUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.camera.ui.uicontext.CameraUiContextCommand;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.module.usecaseV2.ImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.VendorTagUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class NightModeHelper {

    private final static String TAG = "NightModeHelper";
    /**
     * Base time added to the duration estimate in onPreCapture, in the same milliseconds as the
     * per-frame exposure; it is 100 with the offline flag and 3800 without it.
     */
    public static final int DV_DURATION = (ProductConfig.isSupportQCOMOffline)?100:3800;
    /**
     * Base duration for back-camera night scenes other than DARKVISION, used the same way as
     * DV_DURATION.
     */
    private static final int SN_DURATION = (ProductConfig.isSupportQCOMOffline)?100:3800;
    /**
     * Base duration for the front camera; it is chosen for every scene when the mode reports a
     * front camera.
     */
    private static final int SPN_DURATION = (ProductConfig.isSupportQCOMOffline)?100:1700;

    /**
     * System property read once in the constructor; when true and the night switch is on,
     * checkNightSceneMode returns DARKVISION whatever was detected.
     */
    private static final String FORCE_DARK_VISION = "com.taltato.camera.algo.dark";

    public static final float MIN_FACE_RATIO = 0.1f;

    private final IModuleReference mModuleReference;
    private final IModuleRequester mModuleRequester;
    private final IModuleCallback mOutputInterface;
    public static final float LUX_NIGHT_ALGO_THRESHOLD_MAIN = 300; // for main camera
    public static final float LUX_UPPER_THRESHOLD_FRONT = 450; // for front camera
    /**
     * Lower lux-index bound for the indoor low-light fallback in checkIfLowLightIndoor; a lux
     * index at or above 260 passes.
     */
    public static final int HDR_INDOOR_LUX_LOWER_THRESHOLD_MAIN = 260; // for main camera
    public static final int HDR_INDOOR_LUX_UPPER_THRESHOLD_MAIN = 320; // for main camera
    /**
     * Compared with hdrParamArray[1] in checkIfLowLightIndoor; values of 0.2 and above pass.
     */
    public static final float HDR_INDOOR_UNDER_EXP_THRESHOLD_MAIN = 0.2f; // for main camera
    /**
     * Written from the preference in configOutputStream and onSharedPreferenceChanged and read on
     * the preview path, so it is volatile; it also decides whether a reprocess input stream and
     * ImageWriter are created.
     */
    private volatile boolean mSuperNightOn;
    /**
     * True from the start of a non-turbo burst until the data is posted (offline flag) or until
     * the reprocess output, failure or abort; callbacks drop images while it is false, and
     * isCapturing rejects new shots while it is true.
     */
    private volatile boolean mNightShooting = false;
    /**
     * Stays null unless ProductConfig.isSupportTurboNight is set; every use checks for null.
     */
    private TurboNightHelper mTurboNightHelper = null;
    /**
     * Serves two limits: how many preview frames a drop to NONE is held back in
     * checkNightSceneMode, and how many offline post-processing tasks may be in flight before
     * isCapturing reports busy.
     */
    public static final int NIGHT_POST_PROCESS_LMT = 3;

    private boolean mForceNight; // getPreferenceValueForKey("pref_force_night_capture_key")
    private volatile boolean mDetectOn = true;  // getPreferenceValueForKey("pref_night_detection_key")
    /**
     * Scene returned by the previous checkNightSceneMode call; configOutputStream resets it to
     * NONE so debouncing starts fresh for each configuration.
     */
    private int mLastNtSceneMode;
    /**
     * Latest preview result from checkNightSceneMode; onPreCapture reads lux and exposure from it
     * and does nothing while it is null.
     */
    private TotalCaptureResult mPreviewResult;
    /**
     * Number of consecutive frames for which a change to NONE has been held back; any frame that
     * keeps or changes the scene otherwise resets it to 0.
     */
    private int mQuitCount;

    private final AbstractModeImpl mModeImpl;
    /**
     * Cached at construction, so a later change to the system property needs a new helper.
     */
    private final boolean mForceDarkVision;

    /**
     * Keeps the module interfaces for later calls and creates the TurboNight delegate only when
     * the product supports it.
     */
    public NightModeHelper(IModuleReference moduleReference, IModuleRequester moduleRequester, IModuleCallback outputInterface, AbstractModeImpl mode){
        mModuleReference = moduleReference;
        mModuleRequester = moduleRequester;
        mOutputInterface = outputInterface;
        mModeImpl = mode;
        mForceDarkVision = SystemProperties.getBoolean(FORCE_DARK_VISION, false);
        if (ProductConfig.isSupportTurboNight) {
            mTurboNightHelper = new TurboNightHelper(moduleReference, moduleRequester, outputInterface, mode);
        }
    }

    /**
     * Adds no outputs; it only reads the night switch and resets the debounce state before a new
     * session, so it must run before configInputStream and checkNightSceneMode use that state.
     */
    public void configOutputStream(SurfaceTexture previewSurfaceTexture, Size previewSize,
                                   Size pictureSize, CaptureRequest.Builder builder,
                                   List<OutputConfiguration> configurations) {
        String superNight = mModuleRequester.getPreferenceValueForKey("pref_photo_night_key");
        mSuperNightOn = "on".equals(superNight);
        mLastNtSceneMode = SettingCharacteristics.NightSceneMode.NONE.ordinal();
        mQuitCount = 0;
    }

    /**
     * Writer into the session's reprocess input surface; it carries the merged raw back into the
     * camera for YUV output. It is created only without the offline flag and with the night switch
     * on.
     */
    private ImageWriter mRawImageWriter;

    /**
     * Returns an input configuration for the raw format only when the night switch is on, the
     * offline flag is off, and the stream map lists the raw format among its input formats; in
     * every other case it returns null, so no input stream is added.
     */
    public InputConfiguration configInputStream(RawImageCapture rawImageCapture, Size previewSize,
                                                Size pictureSize, CaptureRequest.Builder builder) {
        if (mSuperNightOn && !ProductConfig.isSupportQCOMOffline) {
            CameraCharacteristics cc = getCameraCharacteristics();
            StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The first size the map reports for the raw format is used for the input stream; the
            // map must list at least one.
            Size[] size = map.getOutputSizes(rawImageCapture.getFormat());
            int format = rawImageCapture.getFormat();
            if (Arrays.stream(map.getInputFormats()).anyMatch(temp -> {
                if (temp == format) {
                    return true;
                } else {
                    return false;
                }
            })) {
                return new InputConfiguration(size[0].getWidth() ,size[0].getHeight() , format);
            }
        }
        return null;
    }

    /**
     * Recreates the raw ImageWriter for the new session and reloads the detection and force
     * preferences for the coming preview frames.
     */
    public void configPreview(CameraCaptureSession captureSession, CaptureRequest.Builder builder,
                              List<OutputConfiguration> configurations, SurfaceTexture surfaceTexture) {
        // An earlier writer is bound to an earlier session's input surface, so it is closed before
        // a new one may be made.
        if (mRawImageWriter != null) {
            mRawImageWriter.close();
        }
        if (!ProductConfig.isSupportQCOMOffline && mSuperNightOn) {
            // Holds up to three queued input images on the new session's input surface.
            mRawImageWriter = ImageWriter.newInstance(captureSession.getInputSurface(), 3);
        }
        String pref = mModuleRequester.getPreferenceValueForKey("pref_night_detection_key");
        // onSharedPreferenceChanged sets mDetectOn from the preference alone, without the
        // TurboNight or SuperNight check made here.
        mDetectOn = "on".equals(pref) && (ProductConfig.isSupportTurboNight || ProductConfig.isSupportSuperNight);
        pref = mModuleRequester.getPreferenceValueForKey("pref_force_night_capture_key");
        mForceNight = "on".equals(pref);
        // Preview requests carry 0 in the night-scene key; applyRealParameters later sets the
        // chosen scene on the burst builder.
        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, 0);
    }

    /**
     * Updates cached switches from preference changes; a picture size or camera change releases
     * the offline resources instead.
     */
    public void onSharedPreferenceChanged(String key, String value) {
        if ("pref_photo_night_key".equals(key)) {
            mSuperNightOn = "on".equals(value);
        } else if ("pref_camera_picturesize_key".equals(key)
                || "pref_camera_id_key".equals(key)) {
            // The release is queued on CapturePostProcessingCenter rather than run on the caller's
            // thread.
            CapturePostProcessingCenter.getInstance().post(()->{
                Log.i(TAG, "releaseOfflineResources: reason " + key);
                OfflinePostProc.releaseResources();
            });
        } else if ("pref_night_detection_key".equals(key)) {
            mDetectOn = "on".equals(value);
        } else if ("pref_force_night_capture_key".equals(key)) {
            mForceNight = "on".equals(value);
        }
    }
    public boolean isSuperNightOn() {
        return mSuperNightOn;
    }

    /**
     * Called for each preview result and synchronized so the debounce fields change atomically.
     * With detection on and the night switch on, the detected scene is promoted to the strongest
     * supported one; with the switch off, only SUPERNIGHT_LITE or NONE can come out. A switch from
     * a night scene to NONE is held back for up to NIGHT_POST_PROCESS_LMT frames so the scene does
     * not flicker.
     */
    public synchronized int checkNightSceneMode(int cameraId,
                                                TotalCaptureResult result,
                                                boolean isNoFlashing,
                                                float[] hdrParamArray) {
        mPreviewResult = result;
        int nightScene;
        boolean nightSwitchOn = mSuperNightOn;
        if (mDetectOn) {
            nightScene = SettingCharacteristics.getDetectedNtScene(result);
            if (nightSwitchOn) {
                // DARKVISION is kept as detected; the test only keeps it out of the promotion
                // below.
                if (nightScene == SettingCharacteristics.NightSceneMode.DARKVISION.ordinal()) {
                    nightScene = SettingCharacteristics.NightSceneMode.DARKVISION.ordinal();
                } else if (nightScene >= SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal()) {
                    nightScene = ProductConfig.isSupportTurboNight? SettingCharacteristics.NightSceneMode.TURBONIGHT.ordinal(): SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal();
                } else if (mForceNight) {
                    nightScene = ProductConfig.isSupportTurboNight? SettingCharacteristics.NightSceneMode.TURBONIGHT.ordinal(): SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal();
                }
                // Applied after the promotion, so the forced DARKVISION wins over every detected
                // or forced scene.
                if (mForceDarkVision) {
                    nightScene = SettingCharacteristics.NightSceneMode.DARKVISION.ordinal();
                }
                // When nothing was detected, a no-flash, first-back-camera frame that passes the
                // lux and under-exposure checks still gets the night scene.
                if (nightScene == SettingCharacteristics.NightSceneMode.NONE.ordinal()
                        && checkIfLowLightIndoor(cameraId, isNoFlashing, hdrParamArray,
                        SettingCharacteristics.getLuxIndex(result))) {
                    nightScene = ProductConfig.isSupportTurboNight? SettingCharacteristics.NightSceneMode.TURBONIGHT.ordinal(): SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal();
                }
            } else {
                // For a multi-camera id the recommended master camera from the result is used, and
                // -1 from either source falls back to cameraId; the id is passed to
                // checkSuperNightLite.
                int masterCameaId = Utils.isSatCamera(cameraId)? SettingCharacteristics.getRecommendMasterCameraId(result): -1;
                if (masterCameaId < 0) {
                    masterCameaId = cameraId;
                }
                // checkSuperNightLite looks only at the product flag and whether the detected
                // scene is above SUPERNIGHT_LITE, so higher scenes become SUPERNIGHT_LITE and the
                // rest become NONE.
                if (checkSuperNightLite(nightScene, isNoFlashing, hdrParamArray,
                        SettingCharacteristics.getLuxIndex(result), masterCameaId)) {
                    nightScene = SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal();
                } else {
                    nightScene = SettingCharacteristics.NightSceneMode.NONE.ordinal();
                }
            }
        } else {
            nightScene = SettingCharacteristics.NightSceneMode.NONE.ordinal();
        }
        // Example with mLastNtSceneMode SUPERNIGHT and four NONE frames in a row: frames one to
        // three return SUPERNIGHT with mQuitCount 1, 2, 3; on frame four 3 is not below 3, so NONE
        // is accepted and the count resets. A change between two night scenes takes effect at
        // once.
        if (mLastNtSceneMode != nightScene) {
            if (mLastNtSceneMode != SettingCharacteristics.NightSceneMode.NONE.ordinal()
                    && nightScene == SettingCharacteristics.NightSceneMode.NONE.ordinal()
                        && mQuitCount < NIGHT_POST_PROCESS_LMT) {
                mQuitCount++;
                LogUtil.d(TAG, "checkNightSceneMode: skip NtSceneMode change count=" + mQuitCount);
                nightScene = mLastNtSceneMode;
            } else {
               mQuitCount = 0;
            }
            mLastNtSceneMode = nightScene;
        } else {
            mQuitCount = 0;
        }
        LogUtil.d(TAG, "checkNightSceneMode: " + nightScene + ", sn=" + nightSwitchOn);
        return nightScene;
    }

    /**
     * Needs all four conditions; hdrParamArray must hold at least two entries, since index 1 is
     * read when the earlier checks pass.
     */
    private boolean checkIfLowLightIndoor(int cameraId, boolean isNoFlashing, float[] hdrParamArray, float luxindex) {
        return isNoFlashing
                && Utils.isFirstBackCamera(cameraId)
                && luxindex >= HDR_INDOOR_LUX_LOWER_THRESHOLD_MAIN
                && hdrParamArray[1] >= HDR_INDOOR_UNDER_EXP_THRESHOLD_MAIN;
    }

    /**
     * Returns true only when lite is supported and the scene is above SUPERNIGHT_LITE; the
     * flashing, HDR, lux and camera arguments do not change the result.
     */
    private boolean checkSuperNightLite(int nightScene, boolean isNoFlashing, float[] hdrParamArray,
                                        float luxindex, int cameraId) {
        return ProductConfig.isSupportSuperNightLite && nightScene > SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal();
    }

    private boolean checkIfLowLightHDR(int nightScene, boolean isNoFlashing) {
        return isNoFlashing
                && nightScene >= SettingCharacteristics.NightSceneMode.LLHDR.ordinal();
    }

    /**
     * Estimates how long the burst will take and sends it to the UI, but only for scenes above
     * SUPERNIGHT_LITE once a preview result exists. The estimate is a base duration plus the frame
     * count times a per-frame exposure in milliseconds. The scene is returned unchanged.
     */
    public int onPreCapture(int nightScene, int cameraId) {
        LogUtil.d(TAG, "onPreCapture: nightScene=" + nightScene + ", id=" + cameraId);
        if (nightScene > SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal()
                && mPreviewResult != null) {
            boolean isFrontCamera = Utils.isFrontCamera(cameraId);
            int length;
            if (ProductConfig.isSupportTurboNight) {
                // With TurboNight the frame count is the camera's under-exposure EV table length
                // plus 4; otherwise it is the length of the scene's EV array.
                length = (isFrontCamera ? TurboNightHelper.EV_ARRAY_UNDER_EXP_FRONT.length : TurboNightHelper.EV_ARRAY_UNDER_EXP_BACK.length) + 4;
            } else {
                length = getEvArray(nightScene).length;
            }
            float lux = SettingCharacteristics.getLuxIndex(mPreviewResult);
            boolean isFrontCam = mModeImpl.isFrontCam();
            boolean isLLSEnable = SettingCharacteristics.isLLSEnable(mPreviewResult);
            // The front camera always takes SPN_DURATION; the back camera takes DV_DURATION for
            // DARKVISION and SN_DURATION for any other scene.
            int ExpTime = isFrontCam ? SPN_DURATION :
                    (nightScene == SettingCharacteristics.NightSceneMode.DARKVISION.ordinal() ? DV_DURATION : SN_DURATION);
            int llsExpTime;
            if (isLLSEnable) {
                // This first value survives only when the lux is below the first table key and the
                // preview result has no exposure time; every other table case below overwrites it.
                llsExpTime = SettingCharacteristics.getLLSExpTime(lux, Utils.isWideAngleCam(cameraId), true);
                // Table per camera: front, ultra-wide or main, keyed by lux index and holding
                // exposure times that are divided by 1000000 below to give milliseconds.
                SparseLongArray innerTable = isFrontCamera?
                        LLSTable.frontLLSTable : (Utils.isWideAngleCam(cameraId)? LLSTable.uwLLSTable : LLSTable.mainLLSTable);
                int low = 0;
                int high = 0;
                // SparseLongArray keys are ascending, so the loop finds low as the last key below
                // lux (or equal to it) and high as the first key at or above lux. Example with
                // keys 100, 200, 300: lux 250 gives low 200, high 300; lux 200 gives 200 and 200;
                // lux 50 gives low 0, high 100.
                for(int i = 0, s = innerTable.size(); i < s; i++) {
                    int key = innerTable.keyAt(i);
                    if (lux > key) {
                        low = key;
                        continue;
                    }
                    high = key;
                    if (lux >= key) {
                        low = key;
                    }
                    break;
                }
                // Lux above the last table key uses the last key's value.
                if (high == 0) {
                    high = low;
                }
                // A lux below the first key leaves low at 0, and the preview frame's own exposure
                // time is used when present.
                if (low == 0) {
                    Long time = mPreviewResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    if (time != null) {
                        llsExpTime = (int)(time / 1000000);
                    }
                } else if (low == high) {
                    llsExpTime = (int)(innerTable.get(low) / 1000000);
                } else {
                    int y0 = (int) innerTable.get(low) / 1000000;
                    int y1 = (int) innerTable.get(high) / 1000000;
                    LogUtil.d(TAG, "onPreCapture: x0,x1=" + low + "," + high + ", y0,y1=" +y0 + "," + y1);
                    // linear interpolation between (low, y0) and (high, y1)
                    int x0 = (int)lux - low;
                    llsExpTime = y0 + (y1 * x0- y0 * x0 )/(high - low);
                }
            } else {
                // Without LLS the preview exposure in milliseconds is used, or 20 when the result
                // has no exposure time.
                Long time = mPreviewResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                llsExpTime = (time == null)? 20: (int)(time / 1000000);
            }
            // Example: front camera without the offline flag, 6 frames at 100 ms each give 1700 +
            // 600 = 2300.
            ExpTime += length * llsExpTime;
            LogUtil.d(TAG, "onPreCapture: exp=" + llsExpTime + ",luxIndex=" +lux+ ", duration=" + ExpTime + ",lls="+isLLSEnable);
            // The estimate reaches the UI only when LLS is enabled; otherwise it is only logged.
            if (isLLSEnable) {
                mOutputInterface.postMessageToUi(10303,
                        CameraUiContextCommand.CaptureKind.NIGHT,
                        ExpTime, 0);
            }
        }
        return nightScene;
    }

    /**
     * Short form for a plain night shot: enhancement on, no beauty, not 50 MP, no maker note,
     * description or other-session task, and no dark-vision detail.
     */
    public boolean onShutterButtonClick(CaptureResult result,
                                        RawImageCapture rawImage,
                                        YuvImageCapture yuv,
                                        CaptureRequest.Builder builder,
                                        int cameraId,
                                        int nightScene, int aiSceneInfo) {
        return onShutterButtonClick(result, rawImage, yuv, builder, cameraId, nightScene, true,
                0, false, null, null, null, aiSceneInfo, false);
    }

    /**
     * Starts a night burst and returns true when it is handed to the raw capture, or false when it
     * is skipped. TurboNight shots go to TurboNightHelper. Otherwise one PostProcessTask gathers
     * the burst images and results from both capture callbacks, and a list of post-processing
     * subtasks is added from the settings before the burst is sent.
     */
    public boolean onShutterButtonClick(CaptureResult originResult,
                                        RawImageCapture rawImage,
                                        YuvImageCapture yuv,
                                        CaptureRequest.Builder builder,
                                        int cameraId,
                                        int nightScene,
                                        boolean isEnhance,
                                        int beautyGrade, boolean is50mp, MakerNote makerNote, StringBuilder desc,
                                        PostProcessTask otherSessionTask,
                                        int aiSceneInfo, boolean darkVisionSceneInDetail) {
        // Skips while a burst or too many offline tasks are in flight, or while the mode is not
        // open; nothing is captured in that case.
        if (isCapturing() || !mModeImpl.isOpened()) {
            LogUtil.i(TAG, "onShutterButtonClick: skipped for mode is capturing or not opened");
            return false;
        }
        LogUtil.i(TAG, "onShutterButtonClick: nightScene=" + nightScene);
        // A NONE scene starts no burst, and false is returned.
        if (nightScene == SettingCharacteristics.NightSceneMode.NONE.ordinal()) {
           return false;
        }
        // Scenes above SUPERNIGHT_LITE count as long shots; the offline path then sends a UI
        // message when the data is complete.
        boolean showWaiting = nightScene > SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal();
        CameraCaptureSession captureSession = mModuleReference.getCameraCaptureSession();
        SettingContextOutInterface settings = mModuleReference.getSettingProxy();
        // The EV array length sets the burst size; ProcessData later reads the same array again,
        // so the scene must not change between the two.
        float[] evArray = getEvArray(nightScene);
            boolean isFrontCamera = mModeImpl.isFrontCam();
            // A fresh random id per shot keys the PostProcessTask.
            String sessionId = UUID.randomUUID().toString();
            int cameraFilterId = mModuleRequester.getFilterId();
            Size pictureSize = yuv.getPictureSize();
            int picWidth = pictureSize.getWidth();
            int picHeight = pictureSize.getHeight();
            int jpegOrientation = settings.getCaptureOrientation();
            int displayOrientation = settings.getDisplayOrientation();
            boolean isMirror = isFrontCamera && settings.isMirror();
            // Save location to exif
            Location loc = mModuleReference.getSettingProxy().getCurLocation();
            // isNoFlashing holds whatever isScreenFlashing returns and is passed on to ProcessData
            // and the enhancement checks.
            boolean isNoFlashing = mModuleRequester.isScreenFlashing();
            // Called for its UI duration message; the returned scene is not used.
            onPreCapture(nightScene, cameraId);
            // The turbo path returns before mNightShooting is set, so this helper's flag stays
            // false and TurboNightHelper.isCapturing tracks that shot instead.
            if (mTurboNightHelper != null && (nightScene == SettingCharacteristics.NightSceneMode.TURBONIGHT.ordinal() || otherSessionTask != null)) {
                return mTurboNightHelper.onShutterButtonClick((TotalCaptureResult) originResult, builder, rawImage, yuv, cameraId,
                        isEnhance, beautyGrade, is50mp, picWidth, picHeight, otherSessionTask, aiSceneInfo, darkVisionSceneInDetail);
            }
            // Set before the callbacks exist, because the image listener closes every image that
            // arrives while the flag is false.
            mNightShooting = true;
            // A one-element array lets the anonymous post-process callback store the thumbnail it
            // receives.
            Bitmap[] quickThumb = new Bitmap[1];

            // The raw capture sets up its own output target on the shared builder before the burst
            // requests are built from it.
            rawImage.configCaptureRequestBuilder(builder);
            // One task per shot collects every raw image and capture result of the burst together
            // with the shot's orientation and filter.
            PostProcessTask postProcessTask = new PostProcessTask(mModuleReference, sessionId, jpegOrientation, false, cameraFilterId, evArray.length, evArray.length);
            boolean debugMode = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_debug_setting_key"));
            postProcessTask.setDebugMode(debugMode);
            if (makerNote != null) {
                postProcessTask.getMakerNote().put(makerNote);
            }
            if (desc != null) {
                postProcessTask.addDesc(desc);
            }
            CameraCharacteristics cc = mModuleReference.getSettingProxy().getCameraCharacteristics(cameraId);
            Rect sensorRect = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            SizeF pysicalSize = cc.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            postProcessTask.setSensorRect(sensorRect);
            postProcessTask.setLocation(loc);
            // Pairs with the isThumbnailReadyUpdate checks that use FIXED_IMAGE_NUM in both
            // capture callbacks.
            postProcessTask.setFixedImageForThumbnailUpdate(4);
            Handler handler = mModuleReference.getHandler();
            int waterMark = mModuleRequester.getWaterMarkStatus();
            try {
                // Scene mode off, ZSL off and AWB locked make every burst frame use the same white
                // balance; an IllegalArgumentException is logged and the shot goes on with the
                // builder as it is.
                builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
                builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
            }catch (IllegalArgumentException e) {
                LogUtil.w(TAG, "onShutterButtonClick: ", e);
            }
            // Only the offline path takes a one-shot preview frame, wrapped as a preview image on
            // the task; elsewhere the callback is null.
            PreviewShotCallback callback = ProductConfig.isSupportQCOMOffline?
                    new PreviewShotCallback(displayOrientation, 1.f, isFrontCamera && !isMirror, WaterMarkManager.isWaterMarkLabel(waterMark)) {
                        @Override
                        public void onOneShotPreviewFrameData(ByteBuffer data, int w, int h) {
                            if (data != null) {
                                ImageBuffer imageBuffer = new ImageBuffer(42, w, h);
                                imageBuffer.setByteBuffers(new ByteBuffer[]{data});
                                postProcessTask.addPreviewImage(imageBuffer);
                            }
                        }
                    } : null;
            if (ProductConfig.isSupportQCOMOffline) {
                postProcessTask.addTask(5);
            }
            // Results are stored even after the flag drops, but thumbnail and posting run only
            // while shooting. Results and images come in either order, so both this callback and
            // the image listener test isDataReady and post the task when the set is complete.
            CameraCaptureSession.CaptureCallback realCaptureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    postProcessTask.addCaptureResults(result);
                    if (!mNightShooting) return;
                    if (postProcessTask.isThumbnailReadyUpdate(PostProcessTask.THUMBNAIL_UPDATE_MODE.FIXED_IMAGE_NUM)
                            && !postProcessTask.fastThumbnail) {
                        CapturePostProcessingCenter.getInstance().postTaskForThumbnail(postProcessTask);
                    }
                    if (postProcessTask.isDataReady()) {
                        // In the offline path the counter goes up when the task is posted and
                        // mNightShooting clears at once, so a new shot can start while the merge
                        // runs; run decrements the counter afterwards.
                        if (ProductConfig.isSupportQCOMOffline) {
                            int coutn = mPostProcessCount.incrementAndGet();
                            if (showWaiting) {
                                mOutputInterface.postMessageToUi(10303,
                                        null, 0, 0);
                            }
                            LogUtil.i(TAG, "onCaptureCompleted: ProcessData+++=" + coutn);
                            mNightShooting = false;
                        }
                        CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                    }
                }

                // A failed frame ends the shot: the task is never posted, so its images are closed
                // here, and only once, guarded by the flag.
                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    // The task is never posted, so the images it already holds are closed here.
                    if (mNightShooting) {
                        mNightShooting = false;
                        postProcessTask.getImages().forEach(ImageBuffer::close);
                    }
                }
            };
            // Takes the next image from the raw reader; an image that arrives after the shot ended
            // is closed at once so its buffer goes back to the reader.
            ImageCapture.OnImageAvailableListener listener = (reference, isAlgo) -> {
                ImageReaderReference.ImageReference image = reference.acquireNextImage();
                LogUtil.i(TAG, "onImageAvailable:" + image);
                if (image != null) {
                    if (!mNightShooting) {
                        image.close();
                        return;
                    }
                    if (postProcessTask.isThumbnailReadyUpdate(PostProcessTask.THUMBNAIL_UPDATE_MODE.FIXED_IMAGE_NUM)
                            && !postProcessTask.fastThumbnail) {
                        CapturePostProcessingCenter.getInstance().postTaskForThumbnail(postProcessTask);
                    }
                    postProcessTask.addImage(new ImageBuffer(image));
                    if (postProcessTask.isDataReady()) {
                        if (ProductConfig.isSupportQCOMOffline) {
                            int coutn = mPostProcessCount.incrementAndGet();
                            if (showWaiting) {
                                mOutputInterface.postMessageToUi(10303,
                                        null, 0, 0);
                            }
                            LogUtil.i(TAG, "onImageAvailable: ProcessData+++=" + coutn);
                            mNightShooting = false;
                        }
                        CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                    }
                }
            };
            postProcessTask.addTask(2);
            // Callbacks the post-processing center invokes for this task: progress stores
            // thumbnails or debug JPEGs, run does the merge, and onEnd closes what images remain.
            CapturePostProcessingCenter.PostProcessCallback callbackA = new CapturePostProcessingCenter.PostProcessCallback() {
                @Override
                public void onStart(PostProcessTask task) {
                    LogUtil.i(TAG, "onStart: " + task.getSessionId());
                }

                @Override
                public void onProgress(PostProcessTask task, int index, int count) {
                    // Subtask 5 yields a thumbnail that is stored as a preview when present; any
                    // other subtask may leave a debug JPEG, which is stored with that subtask's
                    // description.
                    Integer subtask = task.getSubTasks().get(index);
                    LogUtil.i(TAG, "onProgress: index=" + index + ",total=" + count + ",task=" + subtask);
                    if (subtask == 5) {
                        quickThumb[0] = task.getThumb();
                        if (quickThumb[0] != null) {
                            mModeImpl.addPreviewToStorage(task);
                        }
                    } else {
                        JpegData data = task.removeDebugJpeg(subtask);
                        if (data != null) {
                            mModeImpl.addPhotoToStorage(data, CapturePostProcessingCenter.getDescBySubTask(subtask),
                                    false);
                        }
                    }
                }

                // Runs the merge on the post-processing center; the finally block lowers the
                // offline counter even when ProcessData throws, balancing the increment made when
                // the task was posted.
                @Override
                public void run() {
                    try {
                        ProcessData(yuv, nightScene, cameraId, picWidth, picHeight, jpegOrientation, isMirror, displayOrientation,
                                captureSession, postProcessTask, isNoFlashing);
                    } finally {
                        if (ProductConfig.isSupportQCOMOffline) {
                            int coutn = mPostProcessCount.get();
                            LogUtil.i(TAG, "onCaptureCompleted: ProcessData---=" + mPostProcessCount.decrementAndGet());
                        }
                    }
                }

                // Closes every image the task still holds, whether the merge ran to the end or
                // returned early; the offline path then updates the stored photo.
                @Override
                public void onEnd(PostProcessTask task) {
                    task.getImages().forEach(ImageBuffer::close);
                    LogUtil.i(TAG, "onEnd: " + task.getSessionId());
                    if (ProductConfig.isSupportQCOMOffline) {
                        mModeImpl.updatePhotoToStorage(task);
                    }
                }
            };
            postProcessTask.setPostProcessCallback(callbackA);

            // A positive beauty grade adds the beauty subtask with a copy of the shared level
            // table, so later changes to that table do not reach this task.
            if (beautyGrade > 0){
                postProcessTask.addTask(23);
                postProcessTask.setBeautyLevels(Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length));
            }
            boolean superNightPortalight = false;
            boolean needFrt = false;
            // At most one enhancement is chosen, in order: super portrait when its lux threshold
            // is exceeded without screen flash, else portrait repair, else face restoration.
            if (isEnhance) {
                float luxIndex = SettingCharacteristics.getLuxIndex(originResult);
                if(ProductConfig.isSupportSuperPortrait
                    && luxIndex > ProductConfig.sSuperPortraitThreshold
                    && !isNoFlashing
                ){
                    postProcessTask.addTask(7);
                    superNightPortalight = true;
                }else if(ProductConfig.isSupportPortraitRepair) {
                    postProcessTask.addTask(22);
                }else if(ProductConfig.isSupportFaceRestoration){
                    String hairValue = mModuleRequester.getPreferenceValueForKey("pref_camera_frt_hair");
                    String faceValue = mModuleRequester.getPreferenceValueForKey("pref_camera_frt_face");
                    postProcessTask.addTask(19);
                    // Both face-restoration preferences must hold integer strings;
                    // Integer.parseInt throws NumberFormatException otherwise.
                    int faceLevel = Integer.parseInt(faceValue);
                    int hairLevel = Integer.parseInt(hairValue);
                    postProcessTask.setFrtParam(faceLevel,hairLevel);
                    needFrt = true;
                }
            }
            boolean needPdc = false;
            // Distortion correction applies only to the wide-angle camera, and its calibration is
            // loaded before the subtask is queued.
            if (Utils.isWideAngleCam(cameraId) && ProductConfig.isSupportDistortionCorrection) {
                String detection = mModuleRequester.getPreferenceValueForKey("pref_distortion_correction");
                if ("on".equals(detection)) {
                    DistortionCorrectionUtil.loadCalibration(mModuleReference.getAppContext());
                    postProcessTask.addTask(16);
                    needPdc = true;
                }
            }
            Log.i(TAG, "onShutterButtonClick: wm"+ waterMark);
            // The physical sensor size goes to the task only together with the watermark subtask.
            if (waterMark > 0) {
                postProcessTask.setSensorPhysicalSize(pysicalSize);
                postProcessTask.setWaterMarkStatus(waterMark);
                postProcessTask.addTask(8);
            }
            Size upscalesize = yuv.getUpScaleSize();
            postProcessTask.setCameraType(cameraId);
            // The upscale subtask runs for 50 MP shots or front pictures the product marks for
            // downscale, with the target size taken from the YUV capture.
            if(is50mp || (isFrontCamera && ProductConfig.isSupportFrontCaptureDownScale(pictureSize.getWidth(), pictureSize.getHeight()))) {
                postProcessTask.addTask(10);
                postProcessTask.setUpScaleWidth(upscalesize.getWidth());
                postProcessTask.setUpScaleHeight(upscalesize.getHeight());
            }
            if (ProductConfig.isSupportQCOMOffline) {
                postProcessTask.addTask(9);
            }

            // Collects shot metadata for tracking; the reference values come from originResult,
            // the result passed in by the caller.
            CaptureDataTrackingInfo info = new CaptureDataTrackingInfo();
            info.setModeId(mModeImpl.getModeId());
            info.setCameraId(cameraId);
            info.setFilterId(cameraFilterId);
            info.setBeautyLevel(beautyGrade);
            info.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
            info.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
            info.setWaterMarkStatus(waterMark);
            float cct = VendorTagUtil.getWbColorTemperatureValue(originResult);
            // SENSOR_SENSITIVITY is unboxed into an int, so originResult must contain it.
            int iso = originResult.get(CaptureResult.SENSOR_SENSITIVITY);
            info.setCct(cct);
            info.setIso(iso);
            info.setIr(SettingCharacteristics.getIR(originResult));
            info.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
            info.setLuxIndex(SettingCharacteristics.getLuxIndex(originResult));
            info.setAiSceneInfo(aiSceneInfo);
            Face[] faces = originResult.get(CaptureResult.STATISTICS_FACES);
            if (faces != null) {
                info.setFaceNum(faces.length);
            }
            info.setIs50Mp(is50mp?1:0);
            info.addAlgorithm("SN");
            if (needPdc) {
                info.addAlgorithm("PDC");
            }
            if (needFrt) {
                info.addAlgorithm("FRT");
            }
            if (superNightPortalight) {
                info.addAlgorithm("SuperPortrait");
            }
        // Every non-turbo shot is tagged SN, and DARKVISION shots also get the DarkVision tag.
        if (nightScene == SettingCharacteristics.NightSceneMode.DARKVISION.ordinal()) {
            info.addAlgorithm("DarkVision");
        }
            mModuleReference.getCameraDataTracking().trackingData("capture_info", info.toString());

        // One request per EV entry. The shutter type is silent (1) above SUPERNIGHT_LITE, the same
        // test as showWaiting.
        return rawImage.captureBurstEx(applyRealParameters(builder, nightScene, evArray.length, true, evArray),
                realCaptureCallback, listener, callback, handler, true, nightScene > SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal() ? 1 : 0);
    }

    /**
     * Maps a Bayer order name to the RAW10 16-bit format constant; any other name, null included,
     * throws a RuntimeException.
     */
    public static int bayerPatternToRawFormat(String pattern) {
        if ("RGGB".equals(pattern)) {
            return RawFormat.ASVL_PAF_RAW10_RGGB_16B;
        } else if ("GBRG".equals(pattern)) {
            return RawFormat.ASVL_PAF_RAW10_GBRG_16B;
        } else if ("BGGR".equals(pattern)) {
            return RawFormat.ASVL_PAF_RAW10_BGGR_16B;
        } else if ("GRBG".equals(pattern)) {
            return RawFormat.ASVL_PAF_RAW10_GRBG_16B;
        } else {
            throw new RuntimeException("unsupported pattern=" + pattern);
        }
    }

    /**
     * Merges the burst in a native library and produces the output image. The handle from the init
     * call must be uninitialized on each exit after the merge step. The merged raw then goes
     * either to offline processing, whose YUV output is appended to the task, or through the
     * ImageWriter into a reprocess request.
     */
    private void ProcessData(YuvImageCapture yuv, int nightScene, int cameraId, int picWidth, int picHeight, int jpegOrientation,
                             boolean isMirror, int displayOrient, CameraCaptureSession captureSession, PostProcessTask task, boolean isNoFlashing) {
        LogUtil.d(TAG, "start process data");
        // stage is the burst length; it must match the number of images and results in the task,
        // since both lists are indexed from stage - 1 down to 0.
        int stage = getEvArray(nightScene).length;
        boolean isFrontCamera = Utils.isFrontCamera(cameraId);
        boolean isUwCamera = Utils.isWideAngleCam(cameraId);
        boolean darkVision = nightScene == SettingCharacteristics.NightSceneMode.DARKVISION.ordinal();
            int rawFormat = 0;
            // The Bayer order is the configured front pattern for the front camera, GBRG for the
            // ultra-wide and BGGR for the main camera.
            if(isFrontCamera) {
                rawFormat = bayerPatternToRawFormat(ProductConfig.sSensorBayerPatternFront);
            }else {
                if(isUwCamera) {
                    rawFormat = bayerPatternToRawFormat("GBRG");
                }else{
                    rawFormat = bayerPatternToRawFormat("BGGR");
                }
            }
            long superNightHandle = 0;

            Rect sensorRect = task.getSensorRect();
            List<CaptureResult> resultList = task.getCaptureResults();
            List<ImageBuffer> dataList = task.getImages();
            // The first result and image of the burst serve as the reference frame: zero-bias
            // frames borrow its exposure, and its size sets the native buffers, the crop region
            // and the reprocess request.
            CaptureResult captureResult = resultList.get(0);
            ImageBuffer rawData = dataList.get(0);
            // Example: display orientation 90 gives 180, and 270 gives 360, which wraps to 0.
            int rotation = displayOrient + 90;
            if (rotation == 360) {
                rotation = 0;
            }
            // One native context per shot: DarkVision for that scene, the front SuperNight variant
            // for the front camera, or the back SuperNight one.
            if (darkVision) {
                superNightHandle = DarkVisionUtil.nativeInit(true, isUwCamera, rawData.getWidth(), rawData.getHeight());
            } else if(isFrontCamera) {
                superNightHandle = SuperNightUtil.nativeInitFront(rawData.getWidth(), rawData.getHeight());
            } else {
                superNightHandle = SuperNightUtil.nativeInit(true, isUwCamera, rawData.getWidth(), rawData.getHeight());
            }
            // Frames are fed in reverse, and i is the feed position: with stage 3, i = 0, 1, 2
            // reads list entries 2, 1, 0, so the reference frame is fed last and the merge runs in
            // that same iteration.
            for (int i = 0; i < stage; ++i) {
                int index = stage - 1 - i;
                ImageBuffer data = dataList.get(index);
                CaptureResult result = resultList.get(index);
                // A missing frame stops the loop, and the merge step at i == stage - 1 is then
                // never reached.
                if (result == null || data == null) {
                    LogUtil.w(TAG, "captureResult or rawData is null");
                    break;
                }
                int RawParam_ExpBias = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);

                float RawParam_totalGain;
                float totalGain = SettingCharacteristics.getTotalGain(result);
                float shutter = (float) result.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1e6f;
                float sensorGain = SettingCharacteristics.getSensorGain(result, cameraId);
                // Frames with zero compensation take shutter, total gain and sensor gain from the
                // reference frame rather than their own result.
                if (RawParam_ExpBias == 0) {
                    shutter = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1e6f;
                    RawParam_totalGain = SettingCharacteristics.getTotalGain(captureResult);
                    sensorGain = SettingCharacteristics.getSensorGain(captureResult, cameraId);
                } else {
                    // Example: reference total gain 12.8 and shutter 50 ms give 10 after the
                    // ratio; a frame with gain 8 and shutter 100 ms has 800 > 500, so it takes
                    // gain 10 and 50 ms.
                    if (isUwCamera && RawParam_ExpBias == -12) {
                        float mainTotalGain = SettingCharacteristics.getTotalGain(captureResult);
                        float mainShutter = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1e6f;
                        LogUtil.i(TAG, "ProcessData:origin totalGain=" + totalGain + "shutter=" + shutter +",ev0TotalGain=" + mainTotalGain +",ev0Shutter=" + mainShutter);
                        // uw shutter/gain is about 1.28 times that of main, so the ev0 total gain is scaled by a hardcoded ratio
                        float ratio = 1.28f;
                        float adjustedMainTotalGain = mainTotalGain / ratio;
                        if (totalGain * shutter > adjustedMainTotalGain * mainShutter) {
                            RawParam_totalGain = adjustedMainTotalGain;
                            shutter = mainShutter;
                            LogUtil.i(TAG, "ProcessData:corrected totalGain=" + adjustedMainTotalGain +"shutter=" + shutter);
                        } else {
                            RawParam_totalGain = totalGain;
                        }
                    } else {
                        RawParam_totalGain = totalGain;
                    }
                }
                LogUtil.i(TAG, "ProcessData: totalGain=" + RawParam_totalGain + ", shutter=" + shutter +", ev=" + RawParam_ExpBias);
                int resultOrientation = result.get(CaptureResult.JPEG_ORIENTATION);
                List<int[]> faceList = Utils.convertFaceRectToIntArrList(result.get(CaptureResult.STATISTICS_FACES), sensorRect,
                        data.getWidth(), data.getHeight(), -1.0f);
                int[][] faceRectInput = new int[faceList.size()][4];
                faceList.toArray(faceRectInput);
                int faceCount = faceList.size();
                // 1023 is the largest RAW10 value, matching the formats from
                // bayerPatternToRawFormat; black level starts at 64 in all four channels.
                int whitelevel = 1023;
                LogUtil.i(TAG, "ProcessData: brightLevel=" + whitelevel);
                float[] blacklevel = {64.0f, 64.0f, 64.0f, 64.0f};
                LogUtil.i(TAG, "ProcessData: blacklevel=" + Arrays.toString(blacklevel));
                // AWB red, green and blue gains come from vendor tags and are unboxed into the
                // array, so every frame result must carry them.
                float[] awbGain = {result.get(new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AWBFrameControlRGain", float.class)),
                        result.get(new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AWBFrameControlGGain", float.class)),
                        result.get(new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AWBFrameControlBGain", float.class))};
                // Common gain is total gain over sensor gain; example: total 8.0 and sensor 4.0
                // give 2.0.
                float RawParam_commonGain = RawParam_totalGain / sensorGain;
                float RawParam_lux = SettingCharacteristics.getLuxIndex(result);
                long RawParam_sensorExposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                float RawParam_rv = SettingCharacteristics.getAdrcGain(result);
                int RawParam_ls = result.get(CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE);
                int rowCount = result.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP).getRowCount();
                int columnCount = result.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP).getColumnCount();
                // Example: total gain 4.0 and ADRC gain 1.5 give 600, truncated to int.
                int RawParam_drcTotalGain = (int) (RawParam_totalGain * RawParam_rv * 100f);
                // The shading map is flattened row by row, with one array per channel: red, even
                // green, odd green, blue. With 3 rows and 4 columns each array has 12 entries, and
                // row r, column c sits at r * 4 + c.
                float[][] LSCtable = new float[4][rowCount * columnCount];
                LogUtil.i(TAG, "ProcessData: rxc=" + columnCount + "x" + rowCount + ", gc="+ result.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP).getGainFactorCount());
                int count = 0;
                for (int rIndex = 0; rIndex < rowCount; ++rIndex) {
                    for (int cIndex = 0; cIndex < columnCount; ++cIndex) {
                        RggbChannelVector rggbC = result.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP).getGainFactorVector(cIndex, rIndex);
                        LSCtable[0][count] = rggbC.getRed();
                        LSCtable[1][count] = rggbC.getGreenEven();
                        LSCtable[2][count] = rggbC.getGreenOdd();
                        LSCtable[3][count] = rggbC.getBlue();
                        count++;
                    }
                }
                // A failed DarkVision add is only logged; the loop still feeds the remaining
                // frames and runs the merge.
                if (darkVision) {
                    LogUtil.d(TAG, "DarkVisionUtil.setInputImage ++");
                    boolean isWorking = DarkVisionUtil.nativeAddInputImage(superNightHandle, data.getByteBuffers()[0], data.getWidth(), data.getHeight(),
                            data.getRowStride()[0], rawFormat, i, stage, true, isUwCamera,
                            RawParam_ExpBias, (float) whitelevel, blacklevel, awbGain,
                            shutter, sensorGain, RawParam_drcTotalGain, RawParam_commonGain,
                            RawParam_totalGain, RawParam_lux, RawParam_sensorExposureTime, RawParam_rv, RawParam_ls, rowCount * columnCount,
                            LSCtable, faceRectInput, faceCount, resultOrientation, null);
                    LogUtil.d(TAG, "DarkVisionUtil.setInputImage --");
                    if (!isWorking) {
                        LogUtil.e(TAG, "ProcessData: set darkVision inputImage failed!");
                    }
                } else {
                    LogUtil.d(TAG, "SuperNightUtil.nativeAddInputImage ++");
                    if(isFrontCamera) {
                            // 前置超夜叠帧时候 为了提高信噪比 会用ev0帧的光照值做判断 去设置不同的BL
                            int blackLevel = 64;
                            float ev0LuxIndex = SettingCharacteristics.getLuxIndex(captureResult);
                            // With screen flash the black level stays 64; otherwise it follows the
                            // reference frame's lux index: up to 350 gives 64, between 350 and 400
                            // gives 65, and 400 or more gives 66, so 380 gives 65.
                            if (isNoFlashing) {
                            blackLevel = 64;
                            setBlackLevel(blacklevel, blackLevel);
                            } else {
                                if (ev0LuxIndex <= 350) {
                                    blackLevel = 64;
                                    setBlackLevel(blacklevel, blackLevel);
                                } else if (ev0LuxIndex > 350 && ev0LuxIndex < 400) {
                                    blackLevel = 65;
                                    setBlackLevel(blacklevel, blackLevel);
                                } else if (ev0LuxIndex >= 400) {
                                    blackLevel = 66;
                                        setBlackLevel(blacklevel, blackLevel);
                                    }
                                }
                            LogUtil.i(TAG, "SuperNightUtil.setInputImage blackLevel = "+ Arrays.toString(blacklevel) +
                                    "  screenFlashing = "+ isNoFlashing +
                                    "   ev0luxIndex = " +ev0LuxIndex);
                            SuperNightUtil.nativeAddInputImageFront(superNightHandle, data.getByteBuffers()[0], data.getWidth(), data.getHeight(),
                                    data.getRowStride()[0], rawFormat, i, stage, RawParam_ExpBias,
                                    (float) whitelevel, blacklevel, awbGain,
                                    shutter, sensorGain, RawParam_drcTotalGain, RawParam_commonGain,
                                    RawParam_totalGain, RawParam_lux, RawParam_sensorExposureTime, RawParam_rv, RawParam_ls, rowCount * columnCount,
                                    LSCtable, faceRectInput, faceCount, resultOrientation, rotation, null);
                            } else {
                                SuperNightUtil.nativeAddInputImage(superNightHandle, data.getByteBuffers()[0], data.getWidth(), data.getHeight(),
                                        data.getRowStride()[0], rawFormat, i, stage, true, isUwCamera,
                                        RawParam_ExpBias, (float) whitelevel, blacklevel, awbGain,
                                        shutter, sensorGain, RawParam_drcTotalGain, RawParam_commonGain,
                                        RawParam_totalGain, RawParam_lux, RawParam_sensorExposureTime, RawParam_rv, RawParam_ls, rowCount * columnCount,
                                        LSCtable, faceRectInput, faceCount, resultOrientation, rotation, null);
                            }
                        LogUtil.d(TAG, "SuperNightUtil.nativeAddInputImage --");
                }
                // The last iteration holds the reference frame and runs the merge once every frame
                // has been fed.
                if (i == stage - 1) {
                    task.getMakerNote().put("ID", String.valueOf(cameraId));
                    int rawImageWidth = data.getWidth();
                    int rawImageHeight = data.getHeight();
                    LogUtil.i(TAG, "ProcessData: in wxh=" + rawImageWidth + "x" +rawImageHeight);
                    // An offline raw buffer of the input size receives the merged output; when
                    // none is available the native context is released and the shot ends with no
                    // photo.
                    Image rawInImage = OfflinePostProc.dequeueRawInputImage(rawImageWidth, rawImageHeight);
                    if (rawInImage == null) {
                        LogUtil.e(TAG, "dequeueInputImage offline rawImage failed");
                        if (darkVision) {
                            DarkVisionUtil.nativeUnInit(superNightHandle);
                        } else if (superNightHandle != 0) {
                            if (isFrontCamera) {
                                SuperNightUtil.nativeUninitFront(superNightHandle);
                            } else {
                                SuperNightUtil.nativeUninit(superNightHandle);
                            }
                        }
                        return;
                    }
                    ByteBuffer offlineRawBuffer = rawInImage.getPlanes()[0].getBuffer();
                    int []imgXY = new int[4];
                    int rowStride  = (int)data.getRowStride()[0];
                    // The DarkVision merge result is only logged, and the context is released
                    // right after it.
                    if (darkVision) {
                        task.getMakerNote().put("PROC", "DV");
                        LogUtil.d(TAG, "DarkVisionUtil.processDarkVision ++");
                        LogUtil.d(TAG, "DarkVisionUtil.processDarkVision --" +DarkVisionUtil.nativeProcessImage(superNightHandle,
                                isUwCamera, data.getWidth(), data.getHeight(),
                                rowStride, rawFormat, stage, true,
                                faceRectInput, faceCount, resultOrientation, rotation, offlineRawBuffer, imgXY));
                        LogUtil.d(TAG, "DarkVisionUtil.nativeUnInit ++");
                        LogUtil.d(TAG, "DarkVisionUtil.nativeUnInit --" + DarkVisionUtil.nativeUnInit(superNightHandle));
                    } else {
                        task.getMakerNote().put("PROC",isFrontCamera?"SPN":"SN");
                        // The Lite label overwrites the SN or SPN label set just before it.
                        if (nightScene == SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal()) {
                            task.getMakerNote().put("PROC", "Lite");
                        }
                        LogUtil.d(TAG, "SuperNightUtil.nativeProcessImage ++");
                        LogUtil.i(TAG, "SuperNightUtil.nativeProcessImageFront blackLevel = "+ Arrays.toString(blacklevel));
                        boolean isProcess = false;
                        if(isFrontCamera) {
                            isProcess = SuperNightUtil.nativeProcessImageFront(superNightHandle,
                                    data.getWidth(), data.getHeight(), rowStride, rawFormat, stage,
                                    faceRectInput, faceCount, resultOrientation, rotation, offlineRawBuffer, imgXY, "", null, null, null, -1,-1,-1);
                        } else {
                            isProcess = SuperNightUtil.nativeProcessImage(superNightHandle, isUwCamera,
                                    data.getWidth(), data.getHeight(), rowStride, rawFormat, stage, true,
                                    faceRectInput, faceCount, resultOrientation, rotation, offlineRawBuffer, imgXY, "", null, null, null, -1,-1,-1);
                        }
                        LogUtil.d(TAG, "SuperNightUtil.nativeProcessImage --" + isProcess);
                        // When the merge fails, the reference frame alone is corrected in place
                        // and its bytes are copied into the offline raw buffer; put copies the
                        // remaining bytes of the source and advances both positions.
                        if (!isProcess) {
                            LogUtil.d(TAG, "SuperNightUtil.nativeCorrectImage ++");
                            if(isFrontCamera) {
                                isProcess = SuperNightUtil.nativeCorrectImageFront(superNightHandle, data.getByteBuffers()[0], data.getWidth(),
                                        data.getHeight(), rowStride, rawFormat, RawParam_ExpBias, whitelevel, blacklevel, awbGain,
                                        shutter, sensorGain, RawParam_commonGain, RawParam_totalGain,
                                        RawParam_lux, RawParam_sensorExposureTime, RawParam_rv, RawParam_ls, rowCount * columnCount,
                                        LSCtable);
                            } else {
                                isProcess = SuperNightUtil.nativeCorrectImage(superNightHandle, data.getByteBuffers()[0], data.getWidth(),
                                        data.getHeight(), rowStride, rawFormat, true, RawParam_ExpBias, whitelevel, blacklevel, awbGain,
                                        shutter, sensorGain, RawParam_commonGain, RawParam_totalGain,
                                        RawParam_lux, RawParam_sensorExposureTime, RawParam_rv, RawParam_ls, rowCount * columnCount,
                                        LSCtable);
                            }
                            LogUtil.d(TAG, "SuperNightUtil.nativeCorrectImage --" + isProcess);
                            offlineRawBuffer.put(data.getByteBuffers()[0]);
                        }
                        LogUtil.d(TAG, "SuperNightUtil.nativeUninit ++, handle = " + superNightHandle);
                        // The context is released only for a non-zero handle; the result is kept
                        // only for the log.
                        if(superNightHandle != 0){
                            if(isFrontCamera) {
                                isProcess = SuperNightUtil.nativeUninitFront(superNightHandle);
                            }else {
                                isProcess = SuperNightUtil.nativeUninit(superNightHandle);
                            }
                        }
                        LogUtil.d(TAG, "SuperNightUtil.nativeUninit --" + isProcess);
                    }
                    // After the merge the burst images are closed and both lists emptied, so the
                    // task keeps only what the offline path adds below.
                    dataList.forEach(ImageBuffer::close);
                    dataList.clear();
                    resultList.clear();

                    // The native call returns the output crop as left, top, right, bottom.
                    // Rect.intersect narrows it to the request's crop region when the two overlap
                    // and leaves it unchanged when they do not.
                    int[] outRect = new int[4];
                    outRect[0] = imgXY[0];
                    outRect[1] = imgXY[1];
                    outRect[2] = imgXY[2];
                    outRect[3] = imgXY[3];
                    Rect outCropRegion = new Rect(outRect[0], outRect[1], outRect[2], outRect[3]);
                    Rect zoomRegion = captureResult.getRequest().get(CaptureRequest.SCALER_CROP_REGION);
                    Float zoomRation = captureResult.getRequest().get(CaptureRequest.CONTROL_ZOOM_RATIO);
                    LogUtil.i(TAG, "reprocess: algo outCropRegion=" + outCropRegion);
                    if (zoomRegion != null) {
                        LogUtil.i(TAG, "reprocess: zoom outCropRegion=" + zoomRegion);
                        outCropRegion.intersect(zoomRegion);
                    }
                    LogUtil.i(TAG, "ProcessData: in wxh=" + rawImageWidth + "x" +rawImageHeight + ",out wxh=" + picWidth + "x" + picHeight);
                    LogUtil.i(TAG, "reprocess: final outCropRegion=" + outCropRegion);
                    // Offline path: the merged raw and the crop go to OfflinePostProc with the
                    // scene and camera id, and the YUV output is appended to the task with the
                    // reference result so later subtasks can encode it.
                    if (ProductConfig.isSupportQCOMOffline) {
                        Image outImage = null;
                        try {
                            Log.i(TAG, "ProcessData: out wxh=" + picWidth + "x" + picHeight + ",stride=" + rowStride);
                            outImage = OfflinePostProc.dequeueYuvInputImage(picWidth,  picHeight);
                            // Each crop coordinate is doubled before it is passed on; example:
                            // (10, 20, 2000, 1500) becomes (20, 40, 4000, 3000).
                            outCropRegion.left *= 2;
                            outCropRegion.top *= 2;
                            outCropRegion.right *= 2;
                            outCropRegion.bottom *= 2;
                            Map params = new HashMap<>();
                            params.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, nightScene);
                            params.put(SettingCharacteristics.NT_NIGHT_OFFLINE_REQUEST_KEY, cameraId);
                            params.put(CaptureRequest.SCALER_CROP_REGION, outCropRegion);
                            LogUtil.d(TAG, "doProcessOffline+++");
                            // On failure both images are closed and the shot ends here; on success
                            // only the raw input is closed, because the output now belongs to the
                            // task.
                            if (!OfflinePostProc.doProcessOffline(rawInImage, outImage, (TotalCaptureResult) captureResult, 1, params)) {
                                LogUtil.e(TAG, "superNight doProcessOffline failed");
                                rawInImage.close();
                                if (outImage != null) {
                                    outImage.close();
                                }
                                return;
                            }
                            rawInImage.close();
                            ImageBuffer finalImg = new ImageBuffer(outImage);
                            finalImg.setRotation(jpegOrientation);
                            finalImg.setMirror(isMirror);
                            task.addImage(finalImg);
                            task.addCaptureResults(captureResult);
                            LogUtil.d(TAG, "doProcessOffline---");
                        }catch (Exception e) {
                            LogUtil.e(TAG, "doProcessOffline failed", e);
                            rawInImage.close();
                            if (outImage != null) {
                                outImage.close();
                            }
                        }
                    } else {
                        // Reprocess path: the merged raw is copied into an image from the
                        // ImageWriter, and that image then goes to the camera as a reprocess
                        // input.
                        ReprocessData reprocessData = new ReprocessData();
                        try {
                            reprocessData.result = (TotalCaptureResult) captureResult;
                            reprocessData.image = mRawImageWriter.dequeueInputImage();
                            ByteBuffer buffer = reprocessData.image.getPlanes()[0].getBuffer();
                            buffer.clear();
                            int dataWidth = reprocessData.image.getWidth();
                            int dataHeight = reprocessData.image.getHeight();
                            int imageRowStride = reprocessData.image.getPlanes()[0].getRowStride();
                            int pixelStride = reprocessData.image.getPlanes()[0].getPixelStride();
                            // The source rows are packed at width*pixelStride bytes; the
                            // destination rows are padded to their row stride. Example: width
                            // 4000, pixelStride 2 and row stride 8064 give 8000 data bytes plus 64
                            // padding bytes per row. offlineRawBuffer is read through a duplicate
                            // view, so its own position is left as is.
                            ByteBuffer rawSrc = offlineRawBuffer.duplicate();
                            byte[] padding = new byte[imageRowStride - dataWidth * pixelStride];
                            LogUtil.d(TAG, "reprocessData: getWidth=" + dataWidth + ", rowStride=" + imageRowStride + ", pixelStride=" + pixelStride);
                            // Example: width 4000 and pixel stride 2 make row 2 read source bytes
                            // 16000 to 24000; each put is followed by the padding so the next row
                            // starts at a row-stride boundary.
                            for (int row = 0; row < dataHeight; row++) {
                                rawSrc.limit(dataWidth * pixelStride * row + dataWidth * pixelStride);
                                rawSrc.position(dataWidth * pixelStride * row);
                                buffer.put(rawSrc);
                                buffer.put(padding);
                            }
                            LogUtil.d(TAG, "start reprocess");
                            reprocess(yuv, reprocessData, captureSession, outCropRegion);
                            LogUtil.d(TAG, "end reprocess");
                        } catch (Exception e) {
                            // A failed copy or reprocess setup closes the writer image, and if the
                            // shot is still active the flag is cleared and the UI told; the raw
                            // input is closed in finally on every path.
                            LogUtil.w(TAG, "mInputImgWriter dequeueInputImage error: " + e);
                            if (reprocessData.image != null) {
                                reprocessData.image.close();
                            }
                            if (mNightShooting) {
                                mNightShooting = false;
                                mOutputInterface.postMessageToUi(10303, null, -1, 0);
                                return;
                            }
                        } finally {
                            rawInImage.close();
                        }
                    }
                }
            }
    }

    /**
     * Writes the same level into all four Bayer channels in place.
     */
    private void setBlackLevel(float[] blacklevel, float i) {
        blacklevel[0] = i;
        blacklevel[1] = i;
        blacklevel[2] = i;
        blacklevel[3] = i;
    }

    /**
     * Sends the processed raw as a reprocess request built from the EV0 result. If the session
     * changed since the burst, the shot is dropped. The YUV output becomes a JPEG in
     * onCaptureFinish; the UI message and flag reset happen on output or on failure.
     */
    private void reprocess(YuvImageCapture yuv, ReprocessData data, CameraCaptureSession session, Rect outRegion) {
        CameraCaptureSession captureSession = mModuleReference.getCameraCaptureSession();
        // With no current session the input image is closed and the shot ends through
        // abortReprocess.
        if (captureSession == null) {
            abortReprocess(data);
            return;
        }
        if (session != captureSession) {
            LogUtil.w(TAG, "The size or front-and-rear camera id switching leads to different sessions");
            abortReprocess(data);
            return;
        }
        CameraDevice cameraDevice = captureSession.getDevice();
        Handler handler = mModuleReference.getHandler();
        try {
            // The reprocess request is built from the reference frame's result, so it carries that
            // frame's capture settings.
            CaptureRequest.Builder reprocessBuilder = cameraDevice.
                    createReprocessCaptureRequest(data.result);
            // The YUV output of the reprocess request is encoded and stored, after which the UI is
            // told and the shot ends.
            ImageCapture.OnImageAvailableListener listener = (reference, isAlgo) -> {
                onCaptureFinish(reference, data.result);
                mOutputInterface.postMessageToUi(10303,
                        null, -1, 0);
                mNightShooting = false;
            };
            yuv.configCaptureRequestBuilder(reprocessBuilder);
            reprocessBuilder.set(CaptureRequest.SCALER_CROP_REGION, outRegion);

            // ImageWriter closes the queued image and takes ownership of it; the image must be
            // queued before the request that consumes it is submitted.
            mRawImageWriter.queueInputImage(data.image);
            CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    LogUtil.d(TAG, "onCaptureCompleted");
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    LogUtil.e(TAG, "capture reprocess request fail, request = " + request + ", failure = " + failure.getReason());
                    mOutputInterface.postMessageToUi(10303,
                            null, -1, 0);
                    mNightShooting = false;
                }
            };

            yuv.captureEx(reprocessBuilder.build(), callback, listener, null, handler);
        } catch (Exception e) {
            LogUtil.w(TAG, "reprocess error: ", e);
            abortReprocess(data);
        }
    }

    /**
     * Closes the writer image, then clears the flag and tells the UI only if the shot was still
     * active, so a shot already ended is not reported twice.
     */
    private void abortReprocess(ReprocessData data) {
        data.image.close();
        if (mNightShooting) {
            mNightShooting = false;
            mOutputInterface.postMessageToUi(10303, null, -1, 0);
        }
    }

    /**
     * True once three or more offline tasks are in flight; the counter moves only in the offline
     * path.
     */
    public boolean isPostProcessingFull() {
        return mPostProcessCount.get() >= NIGHT_POST_PROCESS_LMT;
    }

    /**
     * Pairs the input image for the ImageWriter with the reference result used to build the
     * reprocess request.
     */
    public static class ReprocessData {
        Image image;
        TotalCaptureResult result;

        public boolean isReady() {
            return image != null & result != null;
        }
    }

    /**
     * Static, so every NightModeHelper shares it: it goes up when an offline task is posted and
     * down after that task's run finishes.
     */
    public static final AtomicInteger mPostProcessCount = new AtomicInteger();

    /**
     * Builds one request per EV entry from the shared builder, so every request keeps the
     * builder's other settings and the scene key set once here. Each EV in stops becomes
     * compensation steps: ev * denominator / numerator, truncated toward zero. Example: step 1/6
     * and ev -2 give -12; step 1/3 and ev 1.5 give 4. paramArray must hold at least stage entries.
     */
    private List<CaptureRequest> applyRealParameters(CaptureRequest.Builder builder, int sceneMode,
                                                     int stage, boolean pre, float[] paramArray) {
        LogUtil.i(TAG, "applyRealParameters: NT_NIGHT_SCENE_MODE_REQUEST_KEY="+sceneMode);
        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, sceneMode);
        List<CaptureRequest> requests = new ArrayList<>();
        for (int i = 0; i <= stage - 1; ++i) {
            // The compensation step comes from the characteristics of the current camera, not from
            // the cameraId passed to onShutterButtonClick.
            Rational step = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            Rational value = new Rational((int) (paramArray[i] * (step.getDenominator()) / step.getNumerator()), 1);
            LogUtil.i(TAG,"applyRealParameters: step="+step+", value"+value.getNumerator());
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value.getNumerator());
            requests.add(builder.build());
        }
        return requests;
    }

    /**
     * DARKVISION uses the DarkVision array and SUPERNIGHT the full SuperNight array; every other
     * scene, TURBONIGHT and SUPERNIGHT_LITE included, gets the lite array.
     */
    public static float[] getEvArray(int nightScene) {
        return nightScene == SettingCharacteristics.NightSceneMode.DARKVISION.ordinal()? DarkVisionUtil.EV_ARRAY:
                (nightScene == SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal() ? SuperNightUtil.EV_ARRAY
                        : SuperNightUtil.EV_ARRAY_LITE);
    }

    public CameraCharacteristics getCameraCharacteristics() {
        return mModuleReference.getSettingProxy().getCameraCharacteristics();
    }

    /**
     * Closes the reprocess writer and queues the offline resource release on the post-processing
     * center.
     */
    public void release() {
        if (mRawImageWriter != null) {
            mRawImageWriter.close();
            mRawImageWriter = null;
        }
        CapturePostProcessingCenter.getInstance().post(()->{
            Log.i(TAG, "releaseOfflineResources: reason destroy");
            OfflinePostProc.releaseResources();
        });
    }

    /**
     * Busy when this helper is shooting, when offline tasks reached the limit, or when the
     * TurboNight delegate reports a capture.
     */
    public boolean isCapturing() {
        return !(!mNightShooting && mPostProcessCount.get() < NIGHT_POST_PROCESS_LMT
                && (mTurboNightHelper == null || !mTurboNightHelper.isCapturing()));
    }

    /**
     * Ends the current shot, so images and results still arriving are dropped, and clears the UI
     * state.
     */
    public void onPause() {
        mNightShooting = false;
        mOutputInterface.postMessageToUi(10303, null, -1, 0);
    }

    /**
     * Takes the newest reprocess output, converts it to NV21 with the current orientation and
     * mirroring, and encodes it as a JPEG at quality 95. The photo is stored with the reference
     * result's EXIF; mModeImpl must be a PhotoMode for the cast to succeed.
     */
    private void onCaptureFinish(ImageReaderReference imageReaderReference, TotalCaptureResult result) {
        if (imageReaderReference != null) {
            ImageReaderReference.ImageReference image = imageReaderReference.acquireLatestImage();
            if (image == null) {
                return;
            }
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            long timestamp = image.getTimestamp();
            byte[] nv21Data;
            int orientation = mModeImpl.getCaptureOrientation();
            boolean isMirror = mModeImpl.isFrontCam() && mModuleReference.getSettingProxy().isMirror();
            nv21Data = YuvUtils.getByteFromNV21Image(image.get(), orientation, isMirror);
            image.close();
            // NV21 output from a quarter-turn rotation has swapped sides; example: a 4000x3000
            // image at 90 degrees becomes 3000x4000.
            if (orientation == 90 || orientation == 270) {
                int tmp = imageWidth;
                imageWidth = imageHeight;
                imageHeight = tmp;
            }
            YuvImage output = new YuvImage(nv21Data, ImageFormat.NV21, imageWidth, imageHeight, null);
            int waterMark = mModuleRequester.getWaterMarkStatus();
            // The watermark is drawn on the YuvImage before compression, so it is part of the
            // stored JPEG.
            if (waterMark > 0) {
                WaterMarkManager.addWaterMark(output);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            output.compressToJpeg(new Rect(0, 0, imageWidth, imageHeight), 95, baos);
            byte[] jpegData = baos.toByteArray();
            JpegData data = new JpegData(jpegData, timestamp, imageWidth, imageHeight);
            ((PhotoMode)mModeImpl).addPhotoAndExifToStorage(data, result, mModuleRequester.getFilterId());
        }
    }
}
