/*
 * Chooses a night capture path from preview metadata, then captures a burst of raw frames at a
 * series of exposure compensations and fuses them with native night libraries. The fused raw
 * becomes the final image through one of two routes: an offline post processor, or a camera
 * reprocess request whose YUV output onCaptureFinish encodes to JPEG. configOutputStream and
 * configPreview read preferences and create the raw ImageWriter on the session's input surface.
 * checkNightSceneMode runs on preview results and keeps the latest one for onPreCapture's duration
 * estimate. onShutterButtonClick fills a PostProcessTask through its listeners and posts it to
 * CapturePostProcessingCenter once the data is ready; the task's run step calls ProcessData.
 * mNightShooting and the static mPostProcessCount together decide whether a new shot may start.
 */
package com.taltato.camera.mode;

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
import android.hardware.camera2.params.LensShadingMap;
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
import android.view.Surface;

import com.bravimex.utils.exif.MakerNote;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.darkvision.DarkVisionUtil;
import com.taltato.algolib.distortioncorrection.DistortionCorrectionUtil;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.supernight.SuperNightUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.ui.uicontext.CameraUiContextCommand;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingCharacteristics.NightSceneMode;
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

/**
 * Only mPostProcessCount is static, so only that count is shared by every instance; all other
 * state belongs to one helper and the mode that owns it.
 */
public class NightModeHelper {
    private static final String TAG = "NightModeHelper";
    /**
     * Serves both as the ImageWriter's maximum image count and as the cap on pending post-process
     * tasks. isCapturing and isPostProcessingFull report busy once mPostProcessCount reaches 3.
     */
    public static final int NIGHT_POST_PROCESS_LMT = 3;
    /**
     * Set from pref_photo_night_key in configOutputStream and onSharedPreferenceChanged. It gates
     * the reprocess input configuration, the raw writer, and the wider detection branch in
     * checkNightSceneMode.
     */
    private volatile boolean mSuperNightOn;
    /**
     * True from the start of a non-turbo burst until the data is handed off (offline) or the
     * reprocess ends or fails. While it is false, the burst listeners close incoming images at
     * once and isCapturing no longer counts this shot.
     */
    private volatile boolean mNightShooting = false;
    /**
     * Holds the scene ordinal returned for the previous preview frame, which the debounce in
     * checkNightSceneMode compares against. configOutputStream resets it to NONE.
     */
    private int mLastNtSceneMode;
    /**
     * Writes the fused raw frame into the session's input surface for reprocessing. configPreview
     * replaces it and release closes it.
     */
    private ImageWriter mRawImageWriter;
    private final IModuleReference mModuleReference;
    private final IModuleRequester mModuleRequester;
    private final IModuleCallback mOutputInterface;
    /**
     * Counts consecutive preview frames on which detection fell back to NONE while a night mode
     * was active; the old mode is kept while this stays below 3.
     */
    private int mQuitCount;

    private final AbstractModeImpl mModeImpl;
    /**
     * Non-null only on products with turbo night. When set, it handles turbo night shots and any
     * shot that passes a PostProcessTask, and its own busy state feeds isCapturing.
     */
    private TurboNightHelper mTurboNightHelper = null;
    /**
     * When false, checkNightSceneMode skips detection entirely and only the debounce can return a
     * non-NONE value.
     */
    private volatile boolean mDetectOn = true;
    /**
     * Promotes a detection below SUPERNIGHT_LITE to turbo or super night, but only inside the
     * branch taken when super night or a sub mode is on.
     */
    private boolean mForceNight;
    private static final String FORCE_DARK_VISION = "com.taltato.camera.algo.dark";
    /**
     * Read once from the system property in the constructor; when true, that same branch of
     * checkNightSceneMode always returns DARKVISION.
     */
    private final boolean mForceDarkVision;

    /**
     * Base times in milliseconds for onPreCapture's estimate (dark vision, back super night, front
     * camera); the per-frame exposure time is added on top of them.
     */
    public static final int DV_DURATION = ProductConfig.isSupportOffline? 100 : 3800;
    public static final int SN_DURATION = ProductConfig.isSupportOffline? 100 : 3800;
    public static final int SPN_DURATION = ProductConfig.isSupportOffline? 100 : 1700;

    /**
     * Incremented in onDataReady and decremented after ProcessData, both only when offline
     * post-processing is supported, so it counts fused tasks still queued or running.
     */
    public final static AtomicInteger mPostProcessCount = new AtomicInteger();
    public static int SHUTTER_DELAY = ProductConfig.sNightShutterDelay;

    public static final float MIN_FACE_RATIO = 0.1f;
    public static final float LUX_UPPER_THRESHOLD_FRONT = 450;
    public static final float LUX_NIGHT_ALGO_THRESHOLD_MAIN = 300;

    /**
     * The lower lux bound here and the under-exposure bound below are the two thresholds
     * checkIfLowLightIndoor compares against.
     */
    public static final int HDR_INDOOR_LUX_LOWER_THRESHOLD_MAIN = 260;
    public static final int HDR_INDOOR_LUX_UPPER_THRESHOLD_MAIN = 320;
    public static final float HDR_INDOOR_UNDER_EXP_THRESHOLD_MAIN = 0.2f;

    /**
     * Stores the shared references and reads the force-dark-vision property once; a turbo helper
     * is built with the same references only when the product supports turbo night.
     */
    public NightModeHelper(IModuleReference moduleReference,
                           IModuleRequester moduleRequester,
                           IModuleCallback outputInterface, AbstractModeImpl modeImpl) {
        mModuleReference = moduleReference;
        mModuleRequester = moduleRequester;
        mOutputInterface = outputInterface;
        mModeImpl = modeImpl;

        mForceDarkVision = SystemProperties.getBoolean(FORCE_DARK_VISION, false);

        if(ProductConfig.isSupportTurboNight) {
            mTurboNightHelper = new TurboNightHelper(moduleReference, moduleRequester, outputInterface, modeImpl);
        }
    }

    /**
     * Reads the super night preference and resets the scene debounce, so a new stream
     * configuration starts from NONE with no carried-over quit count. configInputStream and
     * configPreview both read the flag set here.
     */
    public void configOutputStream(SurfaceTexture surfaceTexture, Size pictureSize, Size yuvSize, CaptureRequest.Builder previewBuilder, List<OutputConfiguration> configList) {
        mSuperNightOn = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_photo_night_key"));
        mLastNtSceneMode = NightSceneMode.NONE.ordinal();
        mQuitCount = 0;
    }

    /**
     * Returns an input configuration only when super night is on, offline processing is
     * unsupported and the raw capture format appears among the device's input formats. In every
     * other case it returns null, the session gets no input surface, and configPreview then
     * creates no raw writer.
     */
    public InputConfiguration configInputStream(RawImageCapture rawImageCapture, Size videoSize, Size audioSize, CaptureRequest.Builder captureBuilder) {
        InputConfiguration inputConfig = null;
        if (mSuperNightOn && !ProductConfig.isSupportOffline) {
            CameraCharacteristics characteristics = getCameraCharacteristics();
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map.getOutputSizes(rawImageCapture.getFormat());
            int rawFormat = rawImageCapture.getFormat();
            // The format is copied into the effectively final rawFormat so the lambda can compare
            // each listed input format against it.
            if (Arrays.stream(map.getInputFormats()).anyMatch(e -> e == rawFormat)) {
                // The input stream takes the first size the map lists for the raw format, so the
                // reprocess input matches one of its output sizes.
                inputConfig = new InputConfiguration(sizes[0].getWidth(), sizes[0].getHeight(), rawFormat);
            }
        }
        return inputConfig;
    }

    /**
     * Closes the previous session's writer before anything else. A new writer is created only when
     * offline is unsupported, super night is on and the session really has an input surface. The
     * detection and force flags are also reloaded here.
     */
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> configList, SurfaceTexture previewTexture) {
        if (mRawImageWriter != null) {
            mRawImageWriter.close();
        }
        if (!ProductConfig.isSupportOffline && mSuperNightOn) {
            final Surface inputSurface = session.getInputSurface();
            if (inputSurface != null) {
                // Up to 3 input images may be dequeued at once, matching the post-process limit.
                mRawImageWriter = ImageWriter.newInstance(inputSurface, NIGHT_POST_PROCESS_LMT);
            }
        }
        // Detection needs both the user preference and product support for turbo night or super
        // night; without either, checkNightSceneMode always starts from NONE.
        mDetectOn = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_night_detection_key"))
                && (ProductConfig.isSupportTurboNight || ProductConfig.isSupportSuperNight);
        mForceNight = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_force_night_capture_key"));

        if (ProductConfig.isQCOM) {
            // On QCOM products the preview builder's vendor night scene request key is reset to 0,
            // so preview frames are not tagged with a night scene.
            SettingCharacteristics.trySet(builder, SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, 0);
        }
    }

    /**
     * Keeps the cached flags in step with preference edits. A picture size or camera id change
     * releases the offline post processor's resources through the post-processing center rather
     * than on the caller's thread.
     */
    public void onSharedPreferenceChanged(String key, String value) {
        if ("pref_photo_night_key".equals(key)) {
            mSuperNightOn = "on".equals(value);
        }else if ("pref_camera_picturesize_key".equals(key)
                || "pref_camera_id_key".equals(key)) {
            CapturePostProcessingCenter.getInstance().post(() -> {
                Log.i(TAG, "releaseOfflineResources: reason " + key);
                OfflinePostProc.releaseResources();
            });
        }else if ("pref_night_detection_key".equals(key)) {
            mDetectOn = "on".equals(value);
        }else if ("pref_force_night_capture_key".equals(key)) {
            mForceNight = "on".equals(value);
        }
    }

    public boolean isSuperNightOn() {
        return mSuperNightOn;
    }

    /**
     * The preview result most recently seen by checkNightSceneMode; onPreCapture reads it for lux
     * index, LLS state and exposure time, and returns early while it is still null.
     */
    private TotalCaptureResult mPreviewResult;

    /**
     * With detection on, reads the vendor scene and maps it. If super night is on or a sub mode is
     * active, dark vision is kept, SUPERNIGHT_LITE and above becomes TURBONIGHT (when supported)
     * or SUPERNIGHT, force night promotes lower values, the property forces dark vision, and a
     * low-light indoor check covers NONE. Otherwise only lite can result. A debounce then delays
     * any drop back to NONE.
     */
    public synchronized int checkNightSceneMode(int cameraId, TotalCaptureResult result, boolean isNight, float[] underExp) {
        mPreviewResult = result;
        boolean suptLite = mSuperNightOn;
        int ntSceneMode = NightSceneMode.NONE.ordinal();
        int currSubMode = mModuleReference.getSettingProxy().getCurrentSubMode();
        if (mDetectOn) {
            ntSceneMode = SettingCharacteristics.getDetectedNtScene(result, mModuleRequester.getCameraId(), mModeImpl.getModeId());
            if (suptLite || currSubMode != 0) {
                // Checked first so a dark vision detection keeps its own value instead of going
                // through the SUPERNIGHT_LITE comparison below.
                if (ntSceneMode == NightSceneMode.DARKVISION.ordinal()) {
                    ntSceneMode = NightSceneMode.DARKVISION.ordinal();
                } else if (ntSceneMode >= NightSceneMode.SUPERNIGHT_LITE.ordinal()) {
                    if (ProductConfig.isSupportTurboNight) {
                        ntSceneMode = NightSceneMode.TURBONIGHT.ordinal();
                    }else {
                        ntSceneMode = NightSceneMode.SUPERNIGHT.ordinal();
                    }
                } else if (mForceNight) {
                    if (ProductConfig.isSupportTurboNight) {
                        ntSceneMode = NightSceneMode.TURBONIGHT.ordinal();
                    }else {
                        ntSceneMode = NightSceneMode.SUPERNIGHT.ordinal();
                    }
                }
                // Applied after the mapping above, so the property wins over every detected value
                // in this branch, including NONE.
                if(mForceDarkVision){
                    ntSceneMode = NightSceneMode.DARKVISION.ordinal();
                }
                /* To handle lux index glitch,try hdrindoor detect */
                if (ntSceneMode == NightSceneMode.NONE.ordinal()
                        && checkIfLowLightIndoor(cameraId, isNight, underExp, SettingCharacteristics.getLuxIndex(result))) {
                    // Reached only when nothing above chose a mode and the first back camera
                    // reports night with a lux index of at least 260 and underExp[1] of at least
                    // 0.2; underExp must therefore hold at least two values.
                    if (ProductConfig.isSupportTurboNight) {
                        ntSceneMode = NightSceneMode.TURBONIGHT.ordinal();
                    }else {
                        ntSceneMode = NightSceneMode.SUPERNIGHT.ordinal();
                    }
                }
            } else if (currSubMode == 0){
                if (currSubMode == 0 && !ProductConfig.isSupportSuperNightLite) {
                    ntSceneMode = NightSceneMode.NONE.ordinal();
                }else {
                    // For a SAT camera, the master camera id recommended in the result is used
                    // when it is non-negative; otherwise the caller's cameraId is used.
                    int masterCameraId = -1;
                    if (Utils.isSatCamera(cameraId)) {
                        masterCameraId = SettingCharacteristics.getRecommendMasterCameraId(result);
                    }
                    int recommendCameraId = masterCameraId >= 0? masterCameraId : cameraId;
                    // Lite is chosen only when the product supports it and the detected ordinal is
                    // strictly above SUPERNIGHT_LITE; anything else gives NONE.
                    if (checkSuperNightLite(ntSceneMode, isNight, underExp, SettingCharacteristics.getLuxIndex(result), recommendCameraId)) {
                        ntSceneMode = NightSceneMode.SUPERNIGHT_LITE.ordinal();
                    }else {
                        ntSceneMode = NightSceneMode.NONE.ordinal();
                    }
                }
            }
        }
        // Debounce for leaving night mode. Example with last = SUPERNIGHT and three NONE
        // detections in a row: they return SUPERNIGHT with counts 1, 2 and 3. A fourth NONE resets
        // the count and is returned. Any other change, or a frame matching the last mode, resets
        // the count.
        if (mLastNtSceneMode != ntSceneMode) {
            if (mLastNtSceneMode != NightSceneMode.NONE.ordinal() && ntSceneMode == NightSceneMode.NONE.ordinal()) {
                if (mQuitCount < 3) {
                    ++mQuitCount;
                    LogUtil.i(TAG, "checkNightSceneMode: skip NtSceneMode change count=" + mQuitCount);
                    ntSceneMode = mLastNtSceneMode;
                } else {
                    mQuitCount = 0;
                }
            } else {
                mQuitCount = 0;
            }
            mLastNtSceneMode = ntSceneMode;
        } else {
            mQuitCount = 0;
        }

        if (LogUtil.isLoggable(Log.VERBOSE)) {
            LogUtil.v(TAG, "checkNightSceneMode: " + ntSceneMode + ", sn=" + suptLite);
        }
        return ntSceneMode;
    }

    /*handle lux index glitch for hdr indoor*/
    private boolean checkIfLowLightIndoor(int cameraId, boolean isNight, float[] underExp, float luxIndex) {
        // Requires night, the first back camera, a lux index of at least 260 and a second
        // under-exposure value of at least 0.2; all four must hold.
        return isNight && Utils.isFirstBackCamera(cameraId)
                && luxIndex >= HDR_INDOOR_LUX_LOWER_THRESHOLD_MAIN && underExp[1] >= HDR_INDOOR_UNDER_EXP_THRESHOLD_MAIN;
    }

    private boolean checkSuperNightLite(int ntSceneMode, boolean isNight, float[] underExp, float luxIndex, int recommendCameraId) {
        // True only when lite is supported and the detected ordinal is strictly above
        // SUPERNIGHT_LITE; the other arguments do not affect the result.
        return ProductConfig.isSupportSuperNightLite && ntSceneMode > NightSceneMode.SUPERNIGHT_LITE.ordinal();
    }

    private boolean checkIfLowLightHDR(int ntSceneMode, boolean isNight) {
        // True only for night frames whose ordinal is LLHDR or higher.
        return isNight && ntSceneMode >= NightSceneMode.LLHDR.ordinal();
    }

    public int onPreCapture(int ntSceneMode, int cameraId) {

        LogUtil.d(TAG, "onPreCapture: nightScene="+ ntSceneMode + ", id=" + cameraId);
        // The preview result is copied once, so one field read serves the whole estimate even if
        // checkNightSceneMode stores a newer result meanwhile.
        TotalCaptureResult previewResult = mPreviewResult;
        // Scenes at or below SUPERNIGHT_LITE, or no preview yet, return the input unchanged with
        // no estimate; every path returns ntSceneMode as given.
        if (ntSceneMode <= NightSceneMode.SUPERNIGHT_LITE.ordinal() || previewResult == null) return ntSceneMode;
        boolean frontCam = Utils.isFrontCamera(cameraId);
        // With turbo night, the frame count is the length of the turbo under-exposure EV array
        // plus 4; otherwise it is the length of the array that getEvArray gives for this scene.
        int evLenth = ProductConfig.isSupportTurboNight
                ? (frontCam ? TurboNightHelper.EV_ARRAY_UNDER_EXP_FRONT.length : TurboNightHelper.EV_ARRAY_UNDER_EXP_BACK.length) + 4
                : getEvArray(ntSceneMode, frontCam).length;
        SparseLongArray llsTable = null;
        float luxIndex = SettingCharacteristics.getLuxIndex(previewResult);
        boolean isFrontCamera = mModeImpl.isFrontCam();
        int defaultDuration = isFrontCamera ? SPN_DURATION : (ntSceneMode == NightSceneMode.DARKVISION.ordinal() ? DV_DURATION : SN_DURATION);
        boolean LLSEnable = SettingCharacteristics.isLLSEnable(previewResult, cameraId, mModeImpl.getModeId());
        int expTimeMs = 20;
        if (LLSEnable) {
            // This first estimate survives only if lux lies below the first table key and the
            // preview result has no exposure time; every other path below replaces it.
            expTimeMs = SettingCharacteristics.getLLSExpTime(luxIndex, Utils.isWideAngleCam(cameraId), true);
            if (frontCam) {
                llsTable = LLSTable.frontLLSTable;
            } else {
                llsTable = Utils.isWideAngleCam(cameraId) ? LLSTable.uwLLSTable : LLSTable.mainLLSTable;
            }
            // Finds the table keys around the lux index, relying on SparseLongArray keys being in
            // ascending order. Keys 100, 200, 300 with lux 250 give xl=200 and xu=300; lux 200
            // gives xl=xu=200; lux 400 runs off the end with xl=300; lux 50 breaks at once with
            // xl=0.
            int xl = 0;
            int xu = 0;
            int lenth = llsTable.size();
            int i = 0;
            for (; i < lenth; i++) {
                xu = llsTable.keyAt(i);
                if (luxIndex > xu) {
                    xl = xu;
                } else if (luxIndex < xu) {
                    break;
                } else {
                    xl = xu;
                    break;
                }
            }
            // no table key at or above the lux index: the last key's value is used
            if (i >= lenth) {
                xu = xl;
            }
            // xl stays 0 when lux is below the first key or the table is empty; the preview
            // frame's own exposure time is then used instead.
            if (xl == 0) {
                Long expTimeLong = previewResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                if (expTimeLong != null) {
                    expTimeMs = (int) (expTimeLong / 1000000);
                }
            } else if (xl == xu) {
                // Table values are nanoseconds and are divided down to milliseconds.
                long expmsLong = llsTable.get(xl);
                expTimeMs = (int) (expmsLong / 1000000);
            } else {
                int yl = (int) llsTable.get(xl) / 1000000;
                int yu = (int) llsTable.get(xu) / 1000000;
                LogUtil.d(TAG, "onPreCapture: x0,x1="+xl+","+xu+", y0,y1="+yl+","+yu);
                // Linear interpolation with integer arithmetic. Keys 200→40 ms and 300→80 ms at
                // lux 250 give (250-200)*(80-40)/(300-200)+40 = 60 ms; the fractional part of
                // luxIndex is dropped first.
                expTimeMs = ((int)luxIndex - xl) * (yu - yl) / (xu - xl) + yl;
            }
        } else {
            // Without LLS, the preview exposure time is used, falling back to 20 ms when the
            // result has none.
            Long expTimeLong = previewResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            if (expTimeLong == null) {
                expTimeMs = 20;
            } else {
                expTimeMs = (int) (expTimeLong / 1000000);
            }
        }
        // Example: a 3800 ms base with 8 frames at 60 ms gives 4280 ms.
        int duration = defaultDuration + evLenth * expTimeMs;
        LogUtil.d(TAG, "onPreCapture: exp="+expTimeMs+",luxIndex="+luxIndex+", duration="+duration+",lls="+LLSEnable);

        // The estimate goes to the UI only when LLS is enabled; otherwise it is just logged.
        if (LLSEnable) {
            mOutputInterface.postMessageToUi(10303,
                    CameraUiContextCommand.CaptureKind.NIGHT, duration, 0);
        }
        return ntSceneMode;
    }

    /**
     * Convenience overload: enhancement on, no beauty, not UHD, and no maker note, description or
     * external task, so turbo delegation happens only for a TURBONIGHT scene.
     */
    public boolean onShutterButtonClick(CaptureResult result, RawImageCapture rawImageCapture, YuvImageCapture yuvImageCapture, CaptureRequest.Builder captureBuilder,
                                        int cameraId, int nightScene, int aiSceneInfo) {
        return onShutterButtonClick(result, rawImageCapture, yuvImageCapture, captureBuilder, cameraId, nightScene, true, 0, false, null, null, null, aiSceneInfo);
    }

    public boolean onShutterButtonClick(CaptureResult result, RawImageCapture rawImageCapture, YuvImageCapture yuvImageCapture, CaptureRequest.Builder captureBuilder, int cameraId,
                                        int nightScene, boolean enhancementEnable, int beautyLevel, boolean isUhd, MakerNote makerNote, StringBuilder builder, PostProcessTask task, int aiSceneInfo) {
        // Returns false without capturing while a night shot or its post-processing is still busy,
        // or while the mode is not open. A NONE scene also returns false, so the caller can fall
        // back to a normal capture.
        if (isCapturing() || !mModeImpl.isOpened()) {
            LogUtil.i(TAG, "onShutterButtonClick: skipped for mode is capturing or not opened");
            return false;
        }

        LogUtil.i(TAG, "onShutterButtonClick: nightScene=" + nightScene);
        if (nightScene == NightSceneMode.NONE.ordinal()) {
            return false;
        }
        // Passed to captureBurstEx as 1 for any scene above SUPERNIGHT_LITE and 0 for lite.
        boolean isHighNight = nightScene > NightSceneMode.SUPERNIGHT_LITE.ordinal();
        boolean burstProcessing = true;
        String dbgInfo = "cameraId:" + mModuleReference.getSettingProxy().getCameraId() + ";flashmode:" + mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key");
        CameraCaptureSession currentCaptureSession = mModuleReference.getCameraCaptureSession();
        final SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();

        // Its length sets how many requests applyRealParameters builds and how many images and
        // results the task waits for; ProcessData calls getEvArray again with the same arguments
        // and so gets the same count.
        final float[] evArray = getEvArray(nightScene, Utils.isFrontCamera(cameraId));
        final boolean isFront = mModeImpl.isFrontCam();
        // A fresh id for every shot identifies this task in the post-processing center's logs and
        // callbacks.
        final String sessionId = UUID.randomUUID().toString();
        final int filterId = mModuleRequester.getFilterId();
        Size yuvSize = yuvImageCapture.getPictureSize();
        int output_w = yuvSize.getWidth();
        int output_h = yuvSize.getHeight();
        final int captureOrientation = settingProxy.getCaptureOrientation();
        final int displayOrientation = settingProxy.getDisplayOrientation();
        final boolean mirror = isFront && settingProxy.isMirror();
        final Location gps = mModuleReference.getSettingProxy().getCurLocation();
        final boolean screenFlash = mModuleRequester.isScreenFlashing();

        // Called only to post the duration estimate; its return value is not needed because it
        // always equals nightScene.
        onPreCapture(nightScene, cameraId);

        // Delegation happens before mNightShooting is set, so a turbo shot leaves this helper idle
        // and relies on the turbo helper's own isCapturing.
        if (mTurboNightHelper != null && (nightScene == NightSceneMode.TURBONIGHT.ordinal() || task != null)) {
            return ((TurboNightHelper) mTurboNightHelper).onShutterButtonClick((TotalCaptureResult)result, captureBuilder, rawImageCapture, yuvImageCapture, cameraId, enhancementEnable, beautyLevel, isUhd, output_w, output_h, task, aiSceneInfo);
        }

        // Set before any request is sent, because the listeners below close every image that
        // arrives while this is false.
        mNightShooting = true;
        // A one-element array lets the anonymous progress callback store the thumbnail in a
        // variable it may not reassign.
        final Bitmap[] quickThumb = new Bitmap[1];
        // Adds the tuning image output to the builder; applyRealParameters removes it after the
        // first request, so only the first burst frame produces a tuning image.
        rawImageCapture.configCaptureRequestBuilderWithTuningImage(captureBuilder);
            // The task waits for one image and one result per EV value, and isDataReady is checked
            // after each of them arrives.
            final PostProcessTask postProcessTask = new PostProcessTask(mModuleReference, sessionId, captureOrientation, false, filterId, evArray.length, evArray.length);
            postProcessTask.setDebugMode("on".equals(mModuleRequester.getPreferenceValueForKey("pref_debug_setting_key")));
            postProcessTask.setNeedTuningImage(true);
            if(makerNote != null) {
                postProcessTask.getMakerNote().put(makerNote);
            }

            if(builder != null) {
                postProcessTask.addDesc(builder);
            }

            CameraCharacteristics characteristics = mModuleReference.getSettingProxy().getCameraCharacteristics(cameraId);
            Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            SizeF physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            postProcessTask.setSensorRect(rect);
            postProcessTask.setLocation(gps);

            final Handler handler = mModuleReference.getHandler();
            final int watermarkStatus = mModuleRequester.getWaterMarkStatus();
            // If the device rejects one of these keys with IllegalArgumentException, the keys
            // after it are skipped, but the shot still goes ahead.
            try{
                captureBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
                SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
                // Locking AWB keeps white balance fixed across the burst, so frames taken at
                // different exposure compensations are fused with one colour balance.
                captureBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
                // custom tuning hint: 23 super night, 27 dark vision, 24 otherwise
                int captureMode = nightScene == NightSceneMode.SUPERNIGHT.ordinal() ? 23 :
                        (nightScene == NightSceneMode.DARKVISION.ordinal() ? 27 :
                                24);
                // The tuning hint is set through trySetHintForCustomTuning, so the vendor key it
                // uses is written only where that helper allows.
                SettingCharacteristics.trySetHintForCustomTuning(captureBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, captureMode);
            }catch (IllegalArgumentException e) {
                LogUtil.w(TAG, "onShutterButtonClick: ", e);
            }
            PreviewShotCallback previewShotCallback = null;
            // Only the offline route grabs a one-shot preview frame, wraps it as an RGBA image on
            // the task, and queues the SHOT2SEE thumbnail step.
            if (ProductConfig.isSupportOffline) {
                // A front frame that is not mirrored needs its orientation fixed for the
                // thumbnail.
                boolean fixOrientation = isFront && !mirror;
                previewShotCallback = new PreviewShotCallback(displayOrientation, 1.f, fixOrientation, WaterMarkManager.isWaterMarkLabel(watermarkStatus)) {
                    @Override
                    public void onOneShotPreviewFrameData(ByteBuffer buffer, int width, int height) {
                        if (buffer != null) {
                            ImageBuffer imageBuffer = new ImageBuffer(ImageFormat.FLEX_RGBA_8888, width, height);
                            imageBuffer.setByteBuffers(new ByteBuffer[]{buffer});
                            postProcessTask.addPreviewImage(imageBuffer);
                        }
                    }
                };
                // preview thumbnail task
                postProcessTask.addTask(CapturePostProcessingCenter.SHOT2SEE);
            }

            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    // The result is stored before the shooting check, and data readiness may be
                    // reached by any of the three listeners, depending on whether the last result,
                    // image or tuning image arrives last.
                    postProcessTask.addCaptureResults(result);
                    if (!mNightShooting) return;
                    if (postProcessTask.isDataReady()) {
                        onDataReady(postProcessTask, nightScene);
                    }
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    // After a failure, later images in this burst are closed on arrival. The task
                    // is never posted, so the images it already holds are closed here.
                    if (mNightShooting) {
                        mNightShooting = false;
                        postProcessTask.getImages().forEach(ImageBuffer::close);
                        if (postProcessTask.getTuningImage() != null) {
                            postProcessTask.getTuningImage().close();
                        }
                    }
                }
            };
            // acquireNextImage takes burst frames one by one in arrival order, which ProcessData
            // depends on when it pairs each image with the result at the same index.
            ImageCapture.OnImageAvailableListener onImageAvailableListener = (imageReaderReference, index) -> {
                ImageReaderReference.ImageReference imageRef = imageReaderReference.acquireNextImage();
                LogUtil.i(TAG, "onImageAvailable:" + imageRef);
                if (imageRef != null) {
                    // Frames that arrive after a failure, a pause or an offline hand-off are
                    // closed at once, so the reader's buffers are freed.
                    if (!mNightShooting) {
                        imageRef.close();
                        return;
                    }
                    postProcessTask.addImage(new ImageBuffer(imageRef));
                    if (postProcessTask.isDataReady()) {
                        onDataReady(postProcessTask, nightScene);
                    }
                }
            };

            // The tuning frame uses acquireLatestImage because only one tuning frame is expected
            // per shot.
            ImageCapture.OnImageAvailableListener onTuningImageAvailableListener = (imageReaderReference, index) -> {
                LogUtil.i(TAG, "tuning Image onImageAvailable: ");
                ImageReaderReference.ImageReference imageRef = imageReaderReference.acquireLatestImage();
                if (imageRef != null) {
                    if (!mNightShooting) {
                        imageRef.close();
                        return;
                    }
                    postProcessTask.setTuningImage(new ImageBuffer(imageRef));
                    if (postProcessTask.isDataReady()) {
                        onDataReady(postProcessTask, nightScene);
                    }
                }

            };

            // The CALLBACK step makes the post-processing center run this task's callback, whose
            // run method does the fusion.
            postProcessTask.addTask(CapturePostProcessingCenter.CALLBACK);
            boolean mirrord = mirror;
            postProcessTask.setPostProcessCallback(new CapturePostProcessingCenter.PostProcessCallback() {
                @Override
                public void onStart(PostProcessTask task) {
                    LogUtil.i(TAG, "onStart: " + task.getSessionId());
                }

                @Override
                public void onProgress(PostProcessTask task, int index, int total) {
                    // The progress index points into the task's sub-task list. SHOT2SEE saves the
                    // quick thumbnail and its preview; every other step stores a debug JPEG if it
                    // produced one.
                    Integer subTask = task.getSubTasks().get(index);
                    LogUtil.i(TAG, "onProgress: index=" + index + ",total=" + total+",task=" + subTask);

                    if(subTask == CapturePostProcessingCenter.SHOT2SEE){
                        quickThumb[0] = task.getThumb();
                        if (quickThumb[0] != null) {
                            mModeImpl.addPreviewToStorage(task);
                        }
                    } else {
                        JpegData jpegData = task.removeDebugJpeg(subTask);
                        if (jpegData != null) {
                            mModeImpl.addPhotoToStorage(jpegData, CapturePostProcessingCenter.getDescBySubTask(subTask), false);
                        }
                    }
                }

                // The finally block runs the decrement even if ProcessData throws. It does so only
                // for offline, matching the offline-only increment in onDataReady.
                @Override
                public void run() {
                    try {
                        ProcessData(yuvImageCapture, nightScene, cameraId, output_w, output_h, captureOrientation, mirrord, displayOrientation, currentCaptureSession, postProcessTask,
                                screenFlash);
                    } finally {
                        if (ProductConfig.isSupportOffline) {
                            int size = mPostProcessCount.get();
                            LogUtil.i(TAG, "onCaptureCompleted: ProcessData---=" + mPostProcessCount.decrementAndGet());
                        }
                    }
                }

                // By this point ProcessData has already closed and cleared the raw frames, so this
                // closes only what was added later, such as the offline YUV output, plus the
                // tuning image.
                @Override
                public void onEnd(PostProcessTask task) {
                    //close images
                    task.getImages().forEach(ImageBuffer::close);
                    if (task.getTuningImage() != null) {
                        task.getTuningImage().close();
                    }
                    LogUtil.i(TAG, "onEnd: " + task.getSessionId());
                    if (ProductConfig.isSupportOffline) {
                        mModeImpl.updatePhotoToStorage(task);
                    }
                }
            });

            PostProcessTask finalPostProcessTask = postProcessTask;
                // The task gets its own copy of the shared beauty levels array, so later edits to
                // that array do not reach this shot.
                if(beautyLevel > 0) {
                    // beauty
                    finalPostProcessTask.addTask(CapturePostProcessingCenter.PROCESS_BEAUTY);
                    finalPostProcessTask.setBeautyLevels(Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length));
                }

            boolean frt = false;
            boolean superPortrait = false;
            boolean pdc = false;

            // At most one enhancement is added. Super portrait comes first and needs a lux index
            // above the product threshold and no screen flash; then portrait repair; then face
            // restoration.
            if(enhancementEnable) {
                float lux = SettingCharacteristics.getLuxIndex(result);
                if (ProductConfig.isSupportSuperPortrait && lux > ProductConfig.sSuperPortraitThreshold && !screenFlash) {
                    finalPostProcessTask.addTask(CapturePostProcessingCenter.SUPER_PORTRAIT);
                    superPortrait = true;
                } else if (ProductConfig.isSupportPortraitRepair) {
                    finalPostProcessTask.addTask(CapturePostProcessingCenter.PROCESS_PORTRAIT_REPAIR);
                }else if (ProductConfig.isSupportFaceRestoration) {
                    String hairProg = mModuleRequester.getPreferenceValueForKey("pref_camera_frt_hair");
                    String faceProg = mModuleRequester.getPreferenceValueForKey("pref_camera_frt_face");
                    // face restoration
                    finalPostProcessTask.addTask(CapturePostProcessingCenter.FACIAL_RESTORATION);
                    // Both preferences must hold decimal integers, since Integer.parseInt throws
                    // NumberFormatException otherwise.
                    finalPostProcessTask.setFrtParam(Integer.parseInt(faceProg), Integer.parseInt(hairProg));
                    frt = true;
                }
            }
            // Distortion correction applies only to the wide-angle camera with product support and
            // the preference on; calibration is loaded before the step is queued.
            if(Utils.isWideAngleCam(cameraId) && ProductConfig.isSupportDistortionCorrection && "on".equals(mModuleRequester.getPreferenceValueForKey("pref_distortion_correction"))) {
                DistortionCorrectionUtil.loadCalibration(mModuleReference.getAppContext());
                // distortion correction
                finalPostProcessTask.addTask(CapturePostProcessingCenter.DISTORITION_CORRECTION);
                pdc = true;
            }
            Log.i(TAG, "onShutterButtonClick: wm" + watermarkStatus);
            if (watermarkStatus > 0) {
                // The watermark step also gets the sensor's physical size along with the status.
                finalPostProcessTask.setSensorPhysicalSize(physicalSize);
                finalPostProcessTask.setWaterMarkStatus(watermarkStatus);
                // watermark
                finalPostProcessTask.addTask(CapturePostProcessingCenter.WATER_MARK);
            }
            Size upSize = yuvImageCapture.getUpScaleSize();
            // Upscaling runs for UHD shots and for front shots whose YUV size the product
            // downscales; the target size comes from the YUV capture's upscale size.
            if (isUhd || (isFront && ProductConfig.isSupportFrontCaptureDownScale(yuvSize.getWidth(), yuvSize.getHeight()))) {
                // upscale
                finalPostProcessTask.addTask(CapturePostProcessingCenter.YUV2YUV);
                finalPostProcessTask.setCameraType(cameraId);
                finalPostProcessTask.setUpScaleWidth(upSize.getWidth());
                finalPostProcessTask.setUpScaleHeight(upSize.getHeight());
            }
            // Only the offline route encodes JPEG inside the task; the reprocess route encodes in
            // onCaptureFinish.
            if (ProductConfig.isSupportOffline) {
                finalPostProcessTask.addTask(CapturePostProcessingCenter.YUV2JPEG);
            }

        // Records metadata for this shot from the pre-shutter result. SN is added for every shot
        // on this path, and DarkVision is added as well for dark vision.
        CaptureDataTrackingInfo trackingInfo = new CaptureDataTrackingInfo();
        trackingInfo.setModeId(mModeImpl.getModeId());
        trackingInfo.setCameraId(cameraId);
        trackingInfo.setFilterId(filterId);
        trackingInfo.setBeautyLevel(beautyLevel);
        trackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        trackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        trackingInfo.setWaterMarkStatus(watermarkStatus);
        float cct = VendorTagUtil.getWbColorTemperatureValue(result);
        int iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
        trackingInfo.setCct(cct);
        trackingInfo.setIso(iso);
        trackingInfo.setIr(SettingCharacteristics.getIR(result));
        trackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        trackingInfo.setLuxIndex(SettingCharacteristics.getLuxIndex(result));
        trackingInfo.setAiSceneInfo(aiSceneInfo);
        Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
        if(faces != null) {
            trackingInfo.setFaceNum(faces.length);
        }
        trackingInfo.setIs50Mp(isUhd ? 1 : 0);
        trackingInfo.addAlgorithm("SN");
        if(pdc) trackingInfo.addAlgorithm("PDC");
        if(frt) trackingInfo.addAlgorithm("FRT");
        if(superPortrait) trackingInfo.addAlgorithm("SuperPortrait");
        boolean isDarkVision = nightScene == NightSceneMode.DARKVISION.ordinal();
        if(isDarkVision) trackingInfo.addAlgorithm("DarkVision");

        mModuleReference.getCameraDataTracking().trackingData("capture_info", trackingInfo.toString());

        // The requests are built just before the burst starts, and the burst call's return value
        // is this method's result.
        return rawImageCapture.captureBurstEx(applyRealParameters(captureBuilder, rawImageCapture, nightScene,
                        evArray.length, true, evArray), captureCallback, onImageAvailableListener, previewShotCallback, handler,
                burstProcessing, isHighNight ? 1 : 0, onTuningImageAvailableListener);
    }

    /**
     * Offline: counts the task, tells the UI for scenes above lite, and clears mNightShooting so a
     * new shot may begin while fusion runs in the background. Without offline the flag stays set
     * until the reprocess finishes or fails. In both cases the task is then posted.
     */
    private void onDataReady(PostProcessTask task, int nightScene) {
        if (ProductConfig.isSupportOffline) {
            int size = mPostProcessCount.incrementAndGet();
            // NightScene is only high night
            if(nightScene > NightSceneMode.SUPERNIGHT_LITE.ordinal()){
                mOutputInterface.postMessageToUi(10303,
                        null, 0, 0);
            }
            LogUtil.i(TAG, "onImageAvailable: ProcessData+++="+size);
            mNightShooting = false;
        }

        CapturePostProcessingCenter.getInstance().postTask(task);
    }

    /**
     * Runs on the post-processing center. It opens a native handle for dark vision, front super
     * night or back super night, and feeds every frame with its exposure, gains, white balance,
     * lens shading and faces. At the last frame it fuses into a dequeued raw image and releases
     * the handle, then produces the final YUV through the offline processor or a reprocess
     * request.
     */
    private void ProcessData(YuvImageCapture yuvImageCapture, int nightScene, int cameraId, int output_w,int output_h, int captureOrientation, boolean mirror, int displayOrientation, CameraCaptureSession currentCaptureSession, PostProcessTask finalPostProcessTask,
                             boolean screenFlash) {
        LogUtil.d(TAG, "start process data");
        long handle = 0;
        boolean frontCam = Utils.isFrontCamera(cameraId);
        float[] evArray = getEvArray(nightScene, frontCam);

        boolean isWideCamera = Utils.isWideAngleCam(cameraId);
        boolean isDarkVision = nightScene == NightSceneMode.DARKVISION.ordinal();
        int format = RawFormat.getRawFormatByCameraId(cameraId);


        Rect activeRect = finalPostProcessTask.getSensorRect();
        List<CaptureResult> captureResults = finalPostProcessTask.getCaptureResults();
        List<ImageBuffer> rawDataList = finalPostProcessTask.getImages();
        // Index 0 is the first burst frame. Its result supplies the reference exposure, the lux
        // index, the crop region and the metadata for the final image.
        CaptureResult ev0CaptureResult = captureResults.get(0);
        ImageBuffer ev0ImageBuffer = rawDataList.get(0);

        // Rotates the display orientation a quarter turn: 0→90, 90→180, 180→270, 270→0.
        int displayOri = (displayOrientation+90) == 360 ? 0 : (displayOrientation+90);
        if(isDarkVision) {
            handle = DarkVisionUtil.nativeInit(true, isWideCamera, ev0ImageBuffer.getWidth(), ev0ImageBuffer.getHeight());
        }else if(frontCam) {
            handle = SuperNightUtil.initFront(ev0ImageBuffer.getWidth(), ev0ImageBuffer.getHeight());
        } else{
            handle = SuperNightUtil.init(true, isWideCamera, ev0ImageBuffer.getWidth(), ev0ImageBuffer.getHeight());
        }
        // Frames are fed last-captured first. With 8 frames, i=0 feeds index 7 and i=7 feeds index
        // 0, so the final step below runs on the first captured frame.
        for (int i = 0; i < evArray.length; i++) {
            int rawReverseIndex = evArray.length - i - 1;
            ImageBuffer rawDataBuffer = rawDataList.get(rawReverseIndex);
            CaptureResult rawCaptureResult = captureResults.get(rawReverseIndex);
            // Feeding stops at the first null entry.
            if (rawCaptureResult == null || rawDataBuffer == null) {
                LogUtil.w(TAG, "captureResult or rawData is null");
                break;
            }
            // This is the compensation index that applyRealParameters set, not the EV value
            // itself.
            int evIndex = rawCaptureResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            float shutterToSet;
            float realExpTimeMs = rawCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1E06F;
            float ev0ExpTimeMs;
            float ev0RealTotalGain;
            float real_analog_gain = SettingCharacteristics.getSensorGain(rawCaptureResult, cameraId);
            float realIspGain = SettingCharacteristics.getIspGain(rawCaptureResult);
            float realTotalGain = real_analog_gain * realIspGain;
            float totalGainToSet = realTotalGain;
            // For the index-0 frame, shutter and gain come from the reference result.
            if (evIndex == 0) {
                float ev0GainZero = ev0CaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1E06F;
                real_analog_gain = SettingCharacteristics.getSensorGain(ev0CaptureResult, cameraId);
                float ispGain = SettingCharacteristics.getIspGain(ev0CaptureResult);
                shutterToSet = ev0GainZero;
                totalGainToSet = real_analog_gain * ispGain;
            }else if (isWideCamera && evIndex == -12) {
                ev0RealTotalGain = SettingCharacteristics.getTotalGain(ev0CaptureResult);
                ev0ExpTimeMs = ev0CaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1E06F;
                LogUtil.i(TAG, "ProcessData:origin totalGain=" + totalGainToSet + "shutter=" + realExpTimeMs
                        + ",ev0TotalGain=" + ev0RealTotalGain + ",ev0Shutter=" + ev0ExpTimeMs);
                float ev0ExpTotalGain = ev0RealTotalGain / 1.28f;
                float expTotalGain = realTotalGain * realExpTimeMs;
                if (expTotalGain > ev0ExpTotalGain * ev0ExpTimeMs) {
                    totalGainToSet = ev0RealTotalGain/ 1.28f;
                    shutterToSet = ev0ExpTimeMs;
                    LogUtil.i(TAG, "ProcessData:corrected totalGain=" + totalGainToSet + "shutter=" + shutterToSet);
                } else {
                    shutterToSet = realExpTimeMs;
                }
            } else {
                shutterToSet = realExpTimeMs;
            }
            LogUtil.i(TAG, "ProcessData: totalGain=" + totalGainToSet + ", shutter=" + shutterToSet + ", ev=" + evIndex);
            int jpegOri = rawCaptureResult.get(CaptureResult.JPEG_ORIENTATION);

            List<int[]> faceList = Utils.convertFaceRectToIntArrList(rawCaptureResult.get(CaptureResult.STATISTICS_FACES),
                    activeRect, rawDataBuffer.getWidth(), rawDataBuffer.getHeight(), -1.0f);
            int[][] faceRect = new int[faceList.size()][4];
            faceList.toArray(faceRect);
            int facesCnt = faceList.size();

            LogUtil.i(TAG, "ProcessData: brightLevel=" + 1023);
            // The same bright level and four-channel black level start every frame; on the front
            // camera the black level may be changed per frame below.
            float brightLevel = 1023.0F;
            float[] blacklevel = new float[]{64, 64, 64, 64};
            LogUtil.i(TAG, "ProcessData: blacklevel=" + Arrays.toString(blacklevel));
            float[] awb = new float[]{SettingCharacteristics.getAWBRGain(rawCaptureResult), SettingCharacteristics.getAWBGGain(rawCaptureResult), SettingCharacteristics.getAWBBGain(rawCaptureResult)};
            // The digital share of the gain is the total gain divided by the analog gain.
            float realDigitalGain = totalGainToSet / real_analog_gain;
            float ev0luxIndex = SettingCharacteristics.getLuxIndex(ev0CaptureResult);
            long expTime = rawCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            float adrcGain = SettingCharacteristics.getAdrcGain(rawCaptureResult);

            int lsMode = rawCaptureResult.get(CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE);

            LensShadingMap map = rawCaptureResult.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
            int rc = map.getRowCount();
            int cc = map.getColumnCount();
            int gc = rc * cc;
            float[][] lsTable = new float[4][gc];
            int rcc = map.getGainFactorCount();
            // Scaled to an integer: a total gain of 4.0 with an ADRC gain of 1.5 gives 600.
            int totalGain = (int) (totalGainToSet * adrcGain*100);
            LogUtil.i(TAG, "ProcessData: rxc=" + cc + "x" + rc + ", gc=" + rcc);

            // Flattens the lens shading map row by row into four channel arrays of rows×columns
            // entries; getGainFactorVector takes the column first, then the row.
            int idx = 0;
            for (int ri = 0; ri < rc; ri++) {
                for (int ci = 0; ci < cc; ci++) {
                    RggbChannelVector rggbChannelVector = map.getGainFactorVector(ci, ri);
                    lsTable[0][idx] = rggbChannelVector.getRed();
                    lsTable[1][idx] = rggbChannelVector.getGreenEven();
                    lsTable[2][idx] = rggbChannelVector.getGreenOdd();
                    lsTable[3][idx] = rggbChannelVector.getBlue();
                    idx++;
                }
            }

            boolean ret = false;
            if(isDarkVision) {
                LogUtil.d(TAG, "DarkVisionUtil.setInputImage ++");
                ret = DarkVisionUtil.nativeAddInputImage(handle, rawDataBuffer.getByteBuffers()[0],
                        rawDataBuffer.getWidth(), rawDataBuffer.getHeight(), rawDataBuffer.getRowStride()[0],
                        format, i, evArray.length, true, isWideCamera, evIndex, brightLevel, blacklevel,
                        awb, shutterToSet, real_analog_gain, totalGain, realDigitalGain, totalGainToSet, ev0luxIndex, expTime, adrcGain,
                        lsMode, gc, lsTable, faceRect, facesCnt, jpegOri, null);
                LogUtil.d(TAG, "DarkVisionUtil.setInputImage --");

                if (!ret) {
                    LogUtil.e(TAG, "ProcessData: set darkVision inputImage failed!");
                }
            }else {
                LogUtil.d(TAG, "SuperNightUtil.nativeAddInputImage ++");
                if (frontCam) {
                    float luxIndex = SettingCharacteristics.getLuxIndex(ev0CaptureResult);
                    // Unless the product needs a fixed black level, front frames use 64 under
                    // screen flash or at a reference lux index of 350 or less, 65 between 350 and
                    // 400, and 66 at 400 or more.
                    if (!ProductConfig.needFixedBlackLevelUnderNight) {
                        if (screenFlash) {
                            setBlackLevel(blacklevel, 64);
                        } else if (luxIndex <= 350) {
                            setBlackLevel(blacklevel, 64);
                        } else if (luxIndex > 350 && luxIndex < 400) {
                            setBlackLevel(blacklevel, 65);
                        } else if (luxIndex >= 400) {
                            setBlackLevel(blacklevel, 66);
                        }
                    }
                    LogUtil.i(TAG, "SuperNightUtil.setInputImage blackLevel = " + Arrays.toString(blacklevel) + "  screenFlashing = " + screenFlash + "   ev0luxIndex = " + luxIndex);
                    SuperNightUtil.nativeAddInputImageFront(handle, rawDataBuffer.getByteBuffers()[0], rawDataBuffer.getWidth(),
                            rawDataBuffer.getHeight(), rawDataBuffer.getRowStride()[0], format, i, evArray.length, evIndex, brightLevel, blacklevel, awb, shutterToSet, real_analog_gain, totalGain,
                            realDigitalGain, totalGainToSet, ev0luxIndex, expTime, adrcGain, lsMode, gc, lsTable, faceRect, facesCnt, jpegOri, displayOri, null);
                } else {
                    SuperNightUtil.nativeAddInputImage(handle, rawDataBuffer.getByteBuffers()[0], rawDataBuffer.getWidth(),
                            rawDataBuffer.getHeight(), rawDataBuffer.getRowStride()[0], format, i, evArray.length, true, isWideCamera, evIndex, brightLevel, blacklevel, awb, shutterToSet, real_analog_gain, totalGain,
                            realDigitalGain, totalGainToSet, ev0luxIndex, expTime, adrcGain, lsMode, gc, lsTable, faceRect, facesCnt, jpegOri, displayOri, null);
                }
                LogUtil.d(TAG, "SuperNightUtil.nativeAddInputImage --");
            }

            // Only on the last iteration, which holds the first captured frame, is the output raw
            // image dequeued and the fusion run.
            if (i == evArray.length - 1) {
                finalPostProcessTask.getMakerNote().put("ID", String.valueOf(cameraId));
                int w = rawDataBuffer.getWidth();
                int h = rawDataBuffer.getHeight();
                LogUtil.i(TAG, "ProcessData: in wxh=" + w + "x" + h);
                Image rawImage = OfflinePostProc.dequeueRawInputImage(w, h);
                if (rawImage != null) {
                        ByteBuffer buffer = rawImage.getPlanes()[0].getBuffer();
                        // The native call fills this with the output crop as left, top, right,
                        // bottom, which feeds the Rect built below.
                        int[] outputCorp = new int[4];
                        int rawStride = rawDataBuffer.getRowStride()[0];
                        if (isDarkVision) {
                            finalPostProcessTask.getMakerNote().put("PROC", "DV");
                            LogUtil.d(TAG, "DarkVisionUtil.processDarkVision ++");
                            boolean result = DarkVisionUtil.nativeProcessImage(handle, isWideCamera, rawDataBuffer.getWidth(), rawDataBuffer.getHeight(), rawStride,
                                    format, evArray.length, true, faceRect, facesCnt, jpegOri, displayOri, buffer, outputCorp);
                            LogUtil.d(TAG, "DarkVisionUtil.processDarkVision --" + result);
                            LogUtil.d(TAG, "DarkVisionUtil.nativeUnInit ++");
                            boolean closeResult = DarkVisionUtil.nativeUnInit(handle);
                            LogUtil.d(TAG, "DarkVisionUtil.nativeUnInit --" + closeResult);
                        }else {
                            // Marks the maker note with the path used; lite overwrites the SN or
                            // SPN value.
                            finalPostProcessTask.getMakerNote().put("PROC", frontCam ? "SPN" : "SN");
                            if (nightScene == NightSceneMode.SUPERNIGHT_LITE.ordinal()) {
                                finalPostProcessTask.getMakerNote().put("PROC", "Lite");
                            }
                            LogUtil.d(TAG, "SuperNightUtil.nativeProcessImage ++");
                            LogUtil.i(TAG, "SuperNightUtil.nativeProcessImageFront blackLevel = " + Arrays.toString(blacklevel));
                            boolean result = false;
                            if (frontCam) {
                                result = SuperNightUtil.nativeProcessImageFront(handle, rawDataBuffer.getWidth(), rawDataBuffer.getHeight(), rawStride,
                                        format, evArray.length, faceRect, facesCnt, jpegOri, displayOri, buffer, outputCorp, "", null, null, null, -1, -1, -1);
                            } else {
                                result = SuperNightUtil.nativeProcessImage(handle, isWideCamera, rawDataBuffer.getWidth(), rawDataBuffer.getHeight(), rawStride,
                                        format, evArray.length, true, faceRect, facesCnt, jpegOri, displayOri, buffer, outputCorp, "", null, null, null, -1, -1, -1);
                            }
                            LogUtil.d(TAG, "SuperNightUtil.nativeProcessImage --" + result);
                            // If fusion fails, the single reference frame is corrected instead and
                            // copied into the output buffer, so a single-frame raw still reaches
                            // the final image.
                            if (!result) {
                                LogUtil.d(TAG, "SuperNightUtil.nativeCorrectImage ++");
                                result = frontCam ? SuperNightUtil.nativeCorrectImageFront(handle, rawDataBuffer.getByteBuffers()[0], rawDataBuffer.getWidth(), rawDataBuffer.getHeight(), rawStride,
                                        format, evIndex, (int)brightLevel, blacklevel, awb, shutterToSet, real_analog_gain, realDigitalGain, totalGainToSet, ev0luxIndex, expTime, adrcGain, lsMode, gc, lsTable) :
                                        SuperNightUtil.nativeCorrectImage(handle, rawDataBuffer.getByteBuffers()[0], rawDataBuffer.getWidth(), rawDataBuffer.getHeight(), rawStride,
                                                format, true, evIndex, (int)brightLevel, blacklevel, awb, shutterToSet, real_analog_gain, realDigitalGain, totalGainToSet, ev0luxIndex, expTime, adrcGain, lsMode, gc, lsTable);
                                LogUtil.d(TAG, "SuperNightUtil.nativeCorrectImage --" + result);
                                buffer.put(rawDataBuffer.getByteBuffers()[0]);
                            }
                            LogUtil.d(TAG, "SuperNightUtil.nativeUninit ++, handle = " + handle);
                            // The super night handle is released only when init returned non-zero.
                            if (handle != 0) {
                                result = frontCam ? SuperNightUtil.uninitFront(handle) : SuperNightUtil.uninit(handle);
                            }
                            LogUtil.d(TAG, "SuperNightUtil.nativeUninit --" + result);
                        }
                        // The raw frames are closed and both lists emptied here, so the task's
                        // lists now hold only what is added to them later.
                        rawDataList.forEach(ImageBuffer::close);
                        rawDataList.clear();
                        captureResults.clear();
                        Rect outRegion = new Rect(outputCorp[0], outputCorp[1], outputCorp[2], outputCorp[3]);
                        Rect previewRegion = ev0CaptureResult.getRequest().get(CaptureRequest.SCALER_CROP_REGION);
                        Float zoomRatio = ev0CaptureResult.getRequest().get(CaptureRequest.CONTROL_ZOOM_RATIO);
                        LogUtil.i(TAG, "reprocess: algo outCropRegion=" + outRegion);

                        if (previewRegion != null) {
                            LogUtil.i(TAG, "reprocess: zoom outCropRegion=" + previewRegion);
                            // Rect.intersect leaves outRegion unchanged when the two rectangles do
                            // not overlap.
                            outRegion.intersect(previewRegion);
                        }
                        LogUtil.i(TAG, "ProcessData: in wxh=" + (w) + "x" + (h) + ",out wxh=" + output_w + "x" + output_h);
                        LogUtil.i(TAG, "reprocess: final outCropRegion=" + outRegion);
                        if (ProductConfig.isSupportOffline) {
                            Image yuvImage = null;
                            try {
                                Log.i(TAG, "ProcessData: out wxh=" + output_w + "x" + output_h + ",stride=" + rawStride);
                                yuvImage = OfflinePostProc.dequeueYuvInputImage(output_w, output_h);
                                // The crop is doubled before it reaches the offline processor; for
                                // example 100,50,2100,1550 becomes 200,100,4200,3100.
                                outRegion.left *= 2;
                                outRegion.top *= 2;
                                outRegion.right *= 2;
                                outRegion.bottom *= 2;
                                Map priv = new HashMap<>();
                                priv.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, nightScene);
                                priv.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, cameraId);
                                priv.put(CaptureRequest.SCALER_CROP_REGION, outRegion);
                                LogUtil.d(TAG, "doProcessOffline+++");
                                // Passes the fused raw, an empty YUV image, the first frame's
                                // tuning image and the reference result. On success, the YUV
                                // becomes the task's only image and result for the later steps and
                                // onEnd; the raw image is closed on every outcome.
                                if (OfflinePostProc.doProcessOffline(rawImage, yuvImage, (Image) finalPostProcessTask.getTuningImage().getImageRef().get(), (TotalCaptureResult) ev0CaptureResult,
                                        1, priv) != -1) {
                                    rawImage.close();
                                    ImageBuffer finalBuffer = new ImageBuffer(yuvImage);
                                    finalBuffer.setRotation(captureOrientation);
                                    finalBuffer.setMirror(mirror);
                                    finalPostProcessTask.addImage(finalBuffer);
                                    finalPostProcessTask.addCaptureResults(ev0CaptureResult);
                                    LogUtil.d(TAG, "doProcessOffline---");
                                } else {
                                    LogUtil.e(TAG, "superNight doProcessOffline failed");
                                    rawImage.close();
                                    if (yuvImage != null) {
                                        yuvImage.close();
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.e(TAG, "doProcessOffline failed",e);
                                rawImage.close();
                                if (yuvImage != null) {
                                    yuvImage.close();
                                }
                            }
                        } else {
                            // Reprocess route: the fused raw is copied into an image dequeued from
                            // the session's writer and paired with the reference result.
                            ReprocessData reprocessData = new ReprocessData();
                            try {
                                reprocessData.result = (TotalCaptureResult) ev0CaptureResult;
                                reprocessData.image = mRawImageWriter.dequeueInputImage();
                                Image image = reprocessData.image;
                                ByteBuffer buffer2 = image.getPlanes()[0].getBuffer();
                                buffer2.clear();
                                int width = image.getWidth();
                                int rawHeight = image.getHeight();
                                int rawRowStride = image.getPlanes()[0].getRowStride();
                                int rawPixelStride = image.getPlanes()[0].getPixelStride();
                                // The source's bytes per row are width times pixel stride, and the
                                // padding makes up the rest of each destination row.
                                int rawRowLength = width * rawPixelStride;
                                int rawRowPadding = rawRowStride - rawRowLength;
                                byte[] padding = new byte[rawRowPadding];
                                LogUtil.d(TAG, "reprocessData: getWidth=" + width + ", rowStride=" + rawRowStride
                                        + ", pixelStride=" + rawPixelStride);
                                // Copies row by row into the writer's image, which may have a
                                // wider row stride. Example: width 4000 at pixel stride 2 gives
                                // 8000-byte rows; a row stride of 8064 adds 64 padding bytes per
                                // row. The source must be tightly packed; it is read through a
                                // duplicate view, so its own position is left as is.
                                ByteBuffer rawSrc = buffer.duplicate();
                                for (int r = 0; r < rawHeight; r++) {
                                    rawSrc.limit(r * rawRowLength + rawRowLength);
                                    rawSrc.position(r * rawRowLength);
                                    buffer2.put(rawSrc);
                                    buffer2.put(padding);
                                }
                                LogUtil.d(TAG, "start reprocess");
                                reprocess(yuvImageCapture, reprocessData, currentCaptureSession, outRegion);
                                LogUtil.d(TAG, "end reprocess");
                            } catch (Exception e) {
                                LogUtil.w(TAG, "mInputImgWriter dequeueInputImage error: " + e);
                                if (reprocessData.image != null) {
                                    reprocessData.image.close();
                                }
                                if (mNightShooting) {
                                    mNightShooting = false;
                                    mOutputInterface.postMessageToUi(10303, null, -1, 0);
                                }
                            } finally {
                                // The fused raw is no longer needed once its bytes have been
                                // copied into the writer image, so it is closed whatever the
                                // outcome.
                                rawImage.close();
                            }
                        }

                }else {
                    LogUtil.e(TAG, "dequeueInputImage offline rawImage failed");
                    if (isDarkVision) {
                        DarkVisionUtil.nativeUnInit(handle);
                    } else if (handle != 0) {
                        if (frontCam) {
                            SuperNightUtil.uninitFront(handle);
                        } else {
                            SuperNightUtil.uninit(handle);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets all four channel black levels to the same value.
     */
    private void setBlackLevel(float[] blacklevel, float level) {
        blacklevel[0] = level;
        blacklevel[1] = level;
        blacklevel[2] = level;
        blacklevel[3] = level;
    }

    /**
     * Sends the fused raw back through the camera for ISP processing. It stops when there is no
     * session or the session differs from the one at shutter time, because a reprocess request
     * needs the same session as the result it is built from. Otherwise it builds the request from
     * the reference result, sets the crop and queues the image.
     */
    private void reprocess(YuvImageCapture cameraCaptureImpl, ReprocessData data, CameraCaptureSession currentCaptureSession, Rect cropRect) {
        CameraCaptureSession newSession = mModuleReference.getCameraCaptureSession();
        if (newSession == null) {
            abortReprocess(data);
            return;
        }

        if (currentCaptureSession != newSession) {
            LogUtil.w(TAG, "The size or front-and-rear camera id switching leads to different sessions");
            abortReprocess(data);
            return;
        }
        CameraDevice camera = newSession.getDevice();
        Handler handler = mModuleReference.getHandler();
        try {
            CaptureRequest.Builder standAloneAFRequest = camera.createReprocessCaptureRequest(data.result);
            // The YUV output is encoded by onCaptureFinish, and only then is the UI told and the
            // shot ended.
            ImageCapture.OnImageAvailableListener afImageAvailableListener = (imageReaderReference, index) -> {
                onCaptureFinish(imageReaderReference, data.result);
                mOutputInterface.postMessageToUi(10303,null, -1, 0);
                mNightShooting = false;
            };
            cameraCaptureImpl.configCaptureRequestBuilder(standAloneAFRequest);
            standAloneAFRequest.set(CaptureRequest.SCALER_CROP_REGION, cropRect);
            // The image must be queued on the writer before the reprocess request is sent, since
            // that request consumes the session's next input image.
            mRawImageWriter.queueInputImage(data.image);

            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    LogUtil.d(TAG, "onCaptureCompleted");
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    LogUtil.e(TAG, "capture reprocess request fail, request = " + request + ", failure = " + failure.getReason());
                    mOutputInterface.postMessageToUi(10303, null, -1, 0);
                    mNightShooting = false;
                }
            };
            cameraCaptureImpl.captureEx(standAloneAFRequest.build(), captureCallback, afImageAvailableListener, null, handler);
        }catch (Exception e) {
            LogUtil.w(TAG, "reprocess error: ", e);
            abortReprocess(data);
        }
    }

    /**
     * Closes the pending image, and ends the shot and tells the UI only if it was still running,
     * so the UI is not messaged twice for one shot.
     */
    private void abortReprocess(ReprocessData data) {
        data.image.close();
        if (mNightShooting) {
            mNightShooting = false;
            mOutputInterface.postMessageToUi(10303, null, -1, 0);
        }
    }

    public boolean isPostProcessingFull(){
        // True once 3 or more offline tasks are queued or running.
        return mPostProcessCount.get() >= NIGHT_POST_PROCESS_LMT;
    }

    /**
     * Tags the builder with the night scene, then builds one request per EV value. Each EV is
     * converted to a compensation index through the step: with a step of 1/6, an EV of -2 becomes
     * -12. The cast truncates toward zero. The builder keeps the last index and the scene key
     * afterwards.
     */
    private List<CaptureRequest> applyRealParameters(CaptureRequest.Builder builder, ImageCapture imageCapture,
                                                     int ntSceneMode, int evCount, boolean highPrioriyOutput, float[] evArray) {
        LogUtil.i(TAG, "applyRealParameters: NT_NIGHT_SCENE_MODE_REQUEST_KEY=" + ntSceneMode);
        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, ntSceneMode);
        List<CaptureRequest> requests = new ArrayList<>();
        for (int i = 0; i <= evCount - 1; i++) {
            if (i != 0) {
                // Removing the tuning surface from the second request onward limits the tuning
                // image to the first frame, matching the single tuning image the task expects.
                builder.removeTarget(imageCapture.getTuningImageSurface());
            }
            Rational ev = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            int evIndex = (int) (evArray[i] * ev.getDenominator() / ev.getNumerator());
            LogUtil.i(TAG, "applyRealParameters: step=" + ev + ", value" + evIndex);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evIndex);
            requests.add(builder.build());
        }
        return requests;
    }

    public static float[] getEvArray(int nightScene, boolean frontCam) {
        // DARKVISION gets the dark vision array, SUPERNIGHT gets the front or back super night
        // array, and every other ordinal gets a lite array.
        return nightScene == NightSceneMode.DARKVISION.ordinal() ? DarkVisionUtil.EV_ARRAY :
                (nightScene == NightSceneMode.SUPERNIGHT.ordinal() ?
                        (frontCam ? SuperNightUtil.EV_ARRAY_FRONT : SuperNightUtil.EV_ARRAY) :
                        (frontCam ? SuperNightUtil.EV_ARRAY_LITE_FRONT : SuperNightUtil.EV_ARRAY_LITE));
    }

    public CameraCharacteristics getCameraCharacteristics() {
        return mModuleReference.getSettingProxy().getCameraCharacteristics();
    }

    /**
     * Pairs the input image with the result that the reprocess request is created from. isReady
     * uses a non-short-circuit & on booleans, which gives the same value as &&.
     */
    public static class ReprocessData {
        Image image;
        TotalCaptureResult result;

        public boolean isReady() {
            return image != null & result != null;
        }
    }

    /**
     * Closes and clears the writer, then releases the offline resources on the post-processing
     * center.
     */
    public void release() {
        if (mRawImageWriter != null) {
            mRawImageWriter.close();
            mRawImageWriter = null;
        }
        CapturePostProcessingCenter.getInstance().post(() -> {
            Log.i(TAG, "releaseOfflineResources: reason destroy");
            OfflinePostProc.releaseResources();
        });
    }

    public boolean isCapturing() {
        // Busy while a non-turbo burst is running, while 3 or more offline tasks are pending, or
        // while the turbo helper reports capturing.
        return mNightShooting || mPostProcessCount.get() >= NIGHT_POST_PROCESS_LMT || (mTurboNightHelper != null && mTurboNightHelper.isCapturing());
    }

    public void onPause() {
        // Ends any running burst so frames still arriving are closed on arrival, and sends the UI
        // a -1 message.
        mNightShooting = false;
        mOutputInterface.postMessageToUi(10303, null, -1, 0);
    }

    // supernight needs to use the rawimg's exif to generate photo
    private void onCaptureFinish(ImageReaderReference reference, TotalCaptureResult result) {
        // Takes the reprocess output and turns it into rotated, possibly mirrored NV21, then
        // encodes a JPEG that is stored with the reprocess result's metadata; nothing is stored
        // when no image is available.
        if (reference != null) {
            ImageReaderReference.ImageReference imgRef = reference.acquireLatestImage();
            if(imgRef == null) return;
            int width = imgRef.getWidth();
            int height = imgRef.getHeight();
            long timestamp  = imgRef.getTimestamp();

            int rotation = mModeImpl.getCaptureOrientation();
            boolean mirror = (mModeImpl.isFrontCam()) && mModuleReference.getSettingProxy().isMirror();
            // The NV21 bytes are already rotated, so a 90 or 270 rotation swaps the size:
            // 4000x3000 becomes 3000x4000.
            byte[] nv21Array = YuvUtils.getByteFromNV21Image(imgRef.get(), rotation, mirror);
            imgRef.close();

            int photoWidth, photoHeight;
            if (rotation == 90 || rotation == 270) {
                photoWidth = height;
                photoHeight = width;
            } else {
                photoWidth = width;
                photoHeight = height;
            }
            YuvImage workerPhoto = new YuvImage(nv21Array, ImageFormat.NV21, photoWidth, photoHeight, null);
            int waterMarkStatus = mModuleRequester.getWaterMarkStatus();
            if (waterMarkStatus > 0) {
                WaterMarkManager.addWaterMark(workerPhoto);
            }
            ByteArrayOutputStream jpegOutStream = new ByteArrayOutputStream();
            // The whole frame is encoded at quality 95.
            workerPhoto.compressToJpeg(new Rect(0, 0, photoWidth, photoHeight), 95, jpegOutStream);
            byte[] photoBytes = jpegOutStream.toByteArray();
            // The JPEG carries the image timestamp, and the cast below requires the owning mode to
            // be a PhotoMode.
            final JpegData photoData = new JpegData(photoBytes, timestamp, photoWidth, photoHeight);
            ((PhotoMode)mModeImpl).addPhotoAndExifToStorage(photoData, result, mModuleRequester.getFilterId());
        }
    }
}
