/*
 * Runs a manual camera mode on Camera2. It keeps shutter speed, ISO and manual-focus state in step
 * with preferences, and sends each preview frame's ISO, exposure, focus position and color
 * temperature to the UI as numbered messages. A shutter press snapshots the latest preview result
 * and takes one of two paths: a JPEG path when no watermark applies, or a YUV path that feeds a
 * PostProcessTask. Either path can add a RAW stream that is saved as DNG. Callbacks share
 * single-element holder arrays, so capture results, images and thumbnails that arrive in any order
 * can still meet. onOpen reads settings, configOutputStream and configPreview build the streams,
 * onSessionConfigured re-checks focus state, and onClose releases every capture use case.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.camera.ui.uicontext.CameraUiContextCommand;
import com.taltato.camera.ui.utils.LongRational;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.feature.StatusMonitor;
import com.taltato.cameracore.context.module.usecaseV2.ImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.JpegImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.analytics.CapturePhotoInfo;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.RawData;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.VendorTagUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Manual mode built on AbstractModeImpl. It owns one preview use case and three capture use cases
 * (JPEG, YUV, RAW) that are created once and reused for every session and shot.
 */
public class CameraManualMode extends AbstractModeImpl {
    private static final String TAG = "CameraManualMode";
    /**
     * Rewritten on every preview frame: true when that frame's exposure time was below
     * MFNR_SHUTTER_MAX. It is one of the conditions for using a quick thumbnail.
     */
    private boolean mIsConfigMFNR = false;
    /**
     * Shutter preference value. onShutterButtonClick divides it by MS_TO_NS and treats the result
     * as milliseconds when deciding whether a shot is a long exposure.
     */
    private long mShutterSpeedValue = 0;
    /**
     * Set on each shutter press. The capture callbacks read it later, and so does onClose, to
     * decide whether to post the long-exposure end messages.
     */
    private boolean longExpTime;
    private String mIsoValue = "auto";
    private SettingContextOutInterface mSettingProxy;
    private StatusMonitor.StatusResponder mManualResponder;
    private StatusMonitor mStatusMonitor;
    private boolean mIsManualFocusMode;
    private static final int MFNR_ISO_THRESHOLD = 0;
    /**
     * Most recent preview result. onShutterButtonClick copies it into a local at press time, so
     * later frames cannot change the values used for that shot.
     */
    private TotalCaptureResult mPreviewResult;
    private final TexturePreview mTexturePreview;
    private final JpegImageCapture mJpegImageCapture;
    private final RawImageCapture mRawImageCapture;
    private final YuvImageCapture mYuvImageCapture;
    /**
     * Divisor when focus distance is mapped to slider progress. It falls back to 1 when the camera
     * does not report a minimum focus distance.
     */
    private float mMinFocusDistance;
    /**
     * Set to true when a quick thumbnail has been stored ahead of the full JPEG, and reset once
     * the JPEG arrives. isModeAllowPreviewPhoto ORs it in.
     */
    private boolean mShot2SeeAllowPreview;
    private static final int MS_TO_NS = 1000000;
    /**
     * Compared against CaptureResult.SENSOR_EXPOSURE_TIME, which is in nanoseconds.
     */
    private static final long MFNR_SHUTTER_MAX = 71428571L;

    /**
     * Builds the four use cases against the same module reference and requester. The RAW and YUV
     * ones are fixed to the RAW_SENSOR and YUV_420_888 image formats.
     */
    public CameraManualMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(mModuleReference, mModuleRequester);
        mJpegImageCapture = new JpegImageCapture(mModuleReference, mModuleRequester, 2);
        mYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 2);
        mRawImageCapture = new RawImageCapture(mModuleReference, mModuleRequester, ImageFormat.RAW_SENSOR, 2);
    }

    @Override
    public void onOpen(Bundle extra) {
        super.onOpen(extra);
        LogUtil.d(TAG, "[openMode]: ");

        mSettingProxy = mModuleReference.getSettingProxy();
        mStatusMonitor = mModuleReference.getFeatureManager().getStatusMonitorSingleton();
        mManualResponder = mStatusMonitor.getStatusResponder("manual_mode");
        // Long.parseLong throws if the stored shutter preference is not an integer string.
        mShutterSpeedValue = Long.parseLong(mSettingProxy.getPreferenceValueFromKey("pref_camera_shutterspeed_key"));
        LogUtil.d(TAG, "[openMode]: mShutterSpeedValue = " + mShutterSpeedValue);
        mIsoValue = mSettingProxy.getPreferenceValueFromKey("pref_camera_iso_key");
        LogUtil.d(TAG, "[openMode]: mIsoValue = " + mIsoValue);
        CameraCharacteristics characteristics = mSettingProxy.getCameraCharacteristics();
        Float distance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        // Substituting 1 keeps mMinFocusDistance usable as a divisor in onPreviewCaptureCompleted
        // when the characteristic is missing.
        if (distance == null) {
            LogUtil.w(TAG, "getMinDistance fail, min distance is 0!");
            distance = 1f;
        }
        mMinFocusDistance = distance;
    }

    @Override
    public void onSessionConfigured(boolean isLastSession) {
        super.onSessionConfigured(isLastSession);
        checkManualState();
    }

    @Override
    public void onPreviewStarted() {
        super.onPreviewStarted();
    }

    /**
     * Runs after each session is configured. It re-reads shutter and ISO preferences, works out
     * whether manual focus applies now, and always reports the result to the status responder
     * under "manual_focus", even when the result is unchanged.
     */
    private void checkManualState() {
        mShutterSpeedValue = Long.parseLong(mSettingProxy.getPreferenceValueFromKey("pref_camera_shutterspeed_key"));
        LogUtil.d(TAG, "[onPreviewStarted]: mShutterSpeedValue = " + mShutterSpeedValue);
        mIsoValue = mSettingProxy.getPreferenceValueFromKey("pref_camera_iso_key");
        LogUtil.d(TAG, "[onPreviewStarted]: mIsoValue = " + mIsoValue);

        CameraCharacteristics characteristics = mSettingProxy.getCameraCharacteristics();

        boolean isSupportManualFocus;

        Float distance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        // Only a positive minimum focus distance counts as manual-focus support; Camera2 reports 0
        // for fixed-focus lenses.
        if (distance != null && !(distance <= 0)) {
            isSupportManualFocus = true;
        } else {
            isSupportManualFocus = false;
        }

        if (distance == null) {
            LogUtil.w(TAG, "getMinDistance fail, min distance is 0!");
            distance = 1f;
        }
        mMinFocusDistance = distance;

        boolean isManualFocus;

        if (isSupportManualFocus) {
            boolean isManualFocusAuto = isManualFocusAuto();
            LogUtil.d(TAG, "[onPreviewStarted]: manualFocusAuto=" + isManualFocusAuto);
            // Manual focus is active when the focus preference is anything other than "-1", which
            // isManualFocusAuto treats as automatic.
            isManualFocus = !isManualFocusAuto && isSupportManualFocus;
        } else {
            isManualFocus = false;
        }

        LogUtil.d(TAG, "[onPreviewStarted]: isSupportManualFocusOfCurrentId=" +
                isSupportManualFocus + ", isManualFocusMode=" + isManualFocus);
        if (mIsManualFocusMode != isManualFocus) {
            mIsManualFocusMode = isManualFocus;
        }

        mManualResponder.statusChanged("manual_focus", String.valueOf(isManualFocus));
    }

    @Override
    public void onClose(Bundle extra) {
        super.onClose(extra);
        LogUtil.d(TAG, "[closeMode]: ");
        // Tells listeners of the manual_mode responder that the mode is closing, before any
        // resources are released.
        mManualResponder.statusChanged("manual_mode_close", String.valueOf(true));

        mTexturePreview.release();
        // If a long exposure is still being captured, message 10299 is sent with -1 before the use
        // cases are released. This is the same argument the capture-failed callbacks use, since
        // those callbacks may never run after release.
        if (longExpTime && (mJpegImageCapture.isCapturing() || mYuvImageCapture.isCapturing())) {
            mOutputInterface.postMessageToUi(10299, null, -1, 0);
        }
        mJpegImageCapture.release();
        mYuvImageCapture.release();
        mRawImageCapture.release();

        // These references are cleared, so onOpen must run again before any method that uses them
        // is called.
        mManualResponder = null;
        mStatusMonitor = null;
        mSettingProxy = null;
    }

    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        switch (key) {
            case "pref_camera_shutterspeed_key":
                // Keeps the cached shutter value current between sessions. It is read at the next
                // shutter press.
                mShutterSpeedValue = Long.parseLong(value);
                LogUtil.d(TAG, "[onSharedPreferenceChanged]: [KEY_SHUTTER_SPEED]: mShutterSpeedValue="
                        + mShutterSpeedValue);
                break;
            case "pref_camera_iso_key":
                mIsoValue = value;
                LogUtil.d(TAG, "[onSharedPreferenceChanged]: [KEY_ISO]: mIsoValue=" + mIsoValue);
                break;
            case "pref_manual_focus_key":
                // Despite its name, this local is true when the value is not "-1", meaning manual
                // focus is on.
                boolean isManualFocusAuto = !isManualFocusAuto(value);
                // Unlike checkManualState, this branch notifies the responder only when the
                // manual-focus state actually changes.
                if (mIsManualFocusMode != isManualFocusAuto) {
                    mManualResponder.statusChanged("manual_focus",
                            String.valueOf(isManualFocusAuto));
                    mIsManualFocusMode = isManualFocusAuto;
                    LogUtil.d(TAG, "[onSharedPreferenceChanged]: [KEY_MANUAL_FOCUS]: isManualFocusMode=" + mIsManualFocusMode);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPreviewCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        super.onPreviewCaptureCompleted(session, request, result);

        // Cached for the next shutter press; see mPreviewResult.
        mPreviewResult = result;

        Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
        if (iso != null && mOutputInterface != null) {
            mOutputInterface.postMessageToUi(10308, iso.toString(), 1, 0);
        }
        Long shutterSpeed = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        // A null exposure time, for example when the key is missing, clears the MFNR flag, which
        // disables quick thumbnails.
        if (shutterSpeed != null && shutterSpeed < MFNR_SHUTTER_MAX) {
            mIsConfigMFNR = true;
        } else {
            mIsConfigMFNR = false;
        }

        if (shutterSpeed != null && mOutputInterface != null) {
            String ss;
            // Exposures of one second or more are shown as seconds, e.g. 2_000_000_000 ns gives
            // "2.0". Shorter ones are shown as a 1/N fraction.
            if (shutterSpeed >= 1000000000) {
                ss = String.valueOf(shutterSpeed / 1e9f);
            } else {
                // N is the truncated integer quotient, e.g. 10_000_000 ns gives 1/100 and
                // 30_000_000 ns gives 1/33.
                ss = new LongRational(1, 1000000000/shutterSpeed).toString();
            }
            mOutputInterface.postMessageToUi(10306,ss , 1, 0);
        }

        Float distance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
        if (distance != null && mOutputInterface != null) {
            // map focus distance to slider progress in steps of 4
            int progress = Math.min(100,Math.max(0,(int)((1.0f - distance / mMinFocusDistance)*100)/4*4));
            Locale locale=Locale.ENGLISH;
            // Example: with mMinFocusDistance 10 and a reported distance of 3, 1 - 0.3 = 0.7 gives
            // 70. Rounding down to a multiple of 4 gives 68, so "0.68" is sent. Locale.ENGLISH
            // keeps the decimal point a period.
            String transform = (String.format(locale,"%.2f",progress/100f));
            mOutputInterface.postMessageToUi(10305,transform , 1, 0);
        }

        int cct = (int) VendorTagUtil.getWbColorTemperatureValue(result);
        if (mOutputInterface != null) {
            // A color temperature of 0 read from the vendor tag is reported as "auto".
            String number = cct==0?"auto":String.valueOf(cct);
            mOutputInterface.postMessageToUi(10307, number, 1, 0);
        }
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewTexture, Size previewSize,
                                                        Size pictureSize, CaptureRequest.Builder builder) {
        // Streams are appended in a fixed order (preview, JPEG, YUV, RAW) into one list, and that
        // list is handed back to the session setup.
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        mTexturePreview.configOutputStream(outputConfigurations, previewTexture, previewSize, builder);
        mJpegImageCapture.configOutputStream(outputConfigurations, previewTexture, pictureSize, builder);
        mYuvImageCapture.configOutputStream(outputConfigurations, previewTexture, pictureSize, builder);
        mRawImageCapture.configOutputStream(outputConfigurations, previewTexture, pictureSize, builder);
        SettingContextOutInterface settingContext = mModuleReference.getSettingProxy();
        SettingCharacteristics characteristics = settingContext.getSettingCharacteristics();
        // The AE target frame-rate range depends on this mode's id and the current camera id, and
        // is written into the shared request builder.
        Range<Integer> range = characteristics.getAeTargetFpsRange(mModeId,
                mModuleRequester.getCameraId());
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
        return outputConfigurations;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder,
                              List<OutputConfiguration> list, SurfaceTexture previewTexture) {
        mTexturePreview.configPreview(session, builder, list, previewTexture);
        // The white-balance preference holds hundreds of kelvin, so "55" becomes 5500 K. Any value
        // of 0 or less selects setMWBDisableMode instead. parseInt throws on a non-numeric
        // preference.
        String cctSet = getPreferenceValueForKey("pref_camera_wb_temp_key");
        int cct = Integer.parseInt(cctSet);
        if(cct > 0) {
            VendorTagUtil.setWbColorTemperatureValue(builder, cct * 100);
        } else {
            VendorTagUtil.setMWBDisableMode(builder);
        }
    }

    @Override
    public boolean onShutterButtonClick() {
        // Returns false without side effects when the mode is closed or any capture use case is
        // still busy, so presses cannot overlap.
        if(!isOpened() || isCapturing()){
            return false;
        }
        CameraDevice cameraDevice = getCameraDevice();
        CaptureRequest.Builder builder = createCaptureRequestBuilder(cameraDevice);
        if(builder == null){
            return false;
        }

        setShutterTimeStamp();
        mModuleReference.getCameraDataTracking().trackingData("capture", 1);

        // Cleared at the start of every shot; only the quick-thumbnail runnable of this shot can
        // set it back to true.
        mShot2SeeAllowPreview = false;

        final TotalCaptureResult captureResult = mPreviewResult;
        // Example: a shutter value of 2_000_000_000 gives uiExp 2000, which is over 1000, so
        // longExpTime is true and message 10299 carries 2000.
        final int uiExp = (int) (mShutterSpeedValue /MS_TO_NS);
        longExpTime = uiExp>1000;
        //if it is a long expo time,send the message to showing the messagedialog
        if(longExpTime){
            mOutputInterface.postMessageToUi(10299,
                    CameraUiContextCommand.CaptureKind.EXPERT, uiExp,0);
        }

        mTexturePreview.configCaptureRequestBuilder(builder);
        final String sessionId = UUID.randomUUID().toString();

        final String shutterSpeedValue = getPreferenceValueForKey("pref_camera_shutterspeed_key");
        // A quick thumbnail is used only when the last preview exposure was below
        // MFNR_SHUTTER_MAX, the shot is not a long exposure, and the shutter preference is exactly
        // "0".
        final boolean isUseQuickThumb = mIsConfigMFNR && !longExpTime && "0".equals(shutterSpeedValue);

        // applyCaptureKeys runs before NOISE_REDUCTION_MODE is read, so any value it writes into
        // the builder decides isMfnr.
        if (captureResult != null) {
            applyCaptureKeys(builder, captureResult, isUseQuickThumb);
        }

        Integer noiseReductionMode = builder.get(CaptureRequest.NOISE_REDUCTION_MODE);
        boolean isMfnr = noiseReductionMode != null && CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY == noiseReductionMode;

        // With no preview result, the night scene stays NONE and all three scene flags are false.
        int nightScene = SettingCharacteristics.NightSceneMode.NONE.ordinal();
        if (captureResult != null) {
            nightScene = SettingCharacteristics.getDetectedNtScene(captureResult);
        }
        final boolean isSuperNightScene = nightScene == SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal();
        final boolean isDarkVisionNightSence = (nightScene == SettingCharacteristics.NightSceneMode.DARKVISION.ordinal());
        final boolean isLlhdr = (nightScene == SettingCharacteristics.NightSceneMode.LLHDR.ordinal());

        LogUtil.i(TAG, "onShutterButtonClick: "+nightScene);

        // The scene checks run in priority order: dark vision, super night, LLHDR, then MFNR.
        // factor multiplies the preview exposure in milliseconds and delay is added in
        // milliseconds.
        int factor;
        int delay;
        if (isDarkVisionNightSence) {
            factor = 7;
            delay = 200;
        } else if (isSuperNightScene) {
            factor = 6;
            delay = 100;
        } else if (isLlhdr) {
            factor = 5;
            delay = 100;
        } else if (isMfnr) {
            factor = 3;
            delay = 50;
        } else {
            factor = 1;
            delay = 0;
        }

        int expTime;
        if (captureResult != null) {
            Long exposureTime = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            if (exposureTime != null) {
                // The integer-milliseconds exposure is multiplied by factor. Example: 20_000_000
                // ns with MFNR gives 20 * 3 = 60.
                expTime = (int)(exposureTime/1_000_000)*factor;
            } else {
                expTime = -1;
            }
            LogUtil.d(TAG, "onShutterButtonClick: expTime=" + expTime);
        } else {
            expTime = -1;
        }

        // Continuing that example, 60 + 50 = 110 ms of delay. When there is no exposure the result
        // is -1 + delay, which can still be 0 or more. Without a quick thumbnail the value is -1,
        // and the runnable then runs immediately.
        final int quickThumbDelay = isUseQuickThumb ? expTime + delay : -1;
        LogUtil.i(TAG, "onShutterButtonClick:quickThumbDelay=" + quickThumbDelay);

        int displayOrientation = getDisplayOrientation();
        final int filterId = mModuleRequester.getFilterId();

        int degree = getCaptureOrientation();

        final boolean isFrontCam = isFrontCam();
        final boolean isMirror = isMirror();

        // Single-element and two-element arrays act as mutable holders that the anonymous
        // callbacks can capture. outJpegs[0] holds the full JPEG and outJpegs[1] holds the
        // quick-thumbnail JPEG.
        JpegData[] outJpegs = new JpegData[2];
        Bitmap[] quickThumb = new Bitmap[1];
        // This is set on the shared builder before the path split, so zero shutter lag is off for
        // both the JPEG and YUV requests.
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        //water mark
        int waterMarkState = this.getWaterMarkStatus();
        boolean hasWaterMark = waterMarkState > 0;
        // isSuperResolutionOn always returns false, so only the watermark state chooses between
        // the JPEG and YUV paths.
        boolean isUseJpegPath = (!hasWaterMark
                && !isSuperResolutionOn());
        boolean isRawOn = isRawOn();
        // Filled by the RAW image listener and read by whichever callback saves the DNG.
        RawData[] rawBuffer = {null};
        CameraCharacteristics cameraCharacteristics =
                mSettingProxy.getCameraCharacteristics();
        TotalCaptureResult[] outResultRefForRaw = new TotalCaptureResult[1];
        SizeF sensorSize =cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        mModuleReference.getCameraDataTracking().trackingData("manualmode_capture", 1);
        // RAW output is added to the same request as the JPEG or YUV output, so one capture
        // produces both.
        if (isRawOn) {
            setupRawCapture(builder,cameraCharacteristics, outResultRefForRaw,rawBuffer);
        }

        // Analytics record of the shot's settings. Several fields are fixed constants in this
        // mode.
        CapturePhotoInfo photoInfo = new CapturePhotoInfo();
        photoInfo.setPhotoMode(getModeId());
        photoInfo.setExposure_adjust(0);
        photoInfo.setTimer(photoInfo.convertTimerValue(getPreferenceValueForKey("pref_camera_self_timer_key")));
        photoInfo.setColor_mode(0);
        photoInfo.setFilter("-1");
        photoInfo.setRatio(photoInfo.convertRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize())));
        photoInfo.setMotion(0);
        photoInfo.setCamera_id(getPhysicalCameraId(captureResult));
        photoInfo.setZoom_ratio(Utils.floatValueConvert(getZoomRatio()));
        photoInfo.setImage_quality(0);
        photoInfo.setFlash(CapturePhotoInfo.convertFlashMode(mModuleReference.getSettingProxy()
                .getPreferenceValueFromKey("pref_camera_flashmode_key")));
        photoInfo.setRaw(isRawOn ? 1 : 0);
        NTCameraDataTracking.getInstance().trackingData("photo_info", photoInfo.toString());

        // Second analytics record. Face count, CCT, ISO, IR and lux index are filled only when a
        // preview result exists.
        CaptureDataTrackingInfo captureDataTrackingInfo = new CaptureDataTrackingInfo();
        captureDataTrackingInfo.setModeId(getModeId());
        captureDataTrackingInfo.setCameraId(mModuleRequester.getCameraId());
        captureDataTrackingInfo.setFilterId(filterId);
        captureDataTrackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        captureDataTrackingInfo.setFlashMode(mModuleReference.getSettingProxy().
                getPreferenceValueFromKey("pref_camera_flashmode_key"));
        captureDataTrackingInfo.setWaterMarkStatus(getWaterMarkStatus());
        if (captureResult != null) {
            Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
            if (faces != null) {
                captureDataTrackingInfo.setFaceNum(faces.length);
            }
        }
        captureDataTrackingInfo.setIsManualRawFormat(isRawOn ? 1 : 0);
        if (captureResult != null) {
            float cctt = VendorTagUtil.getWbColorTemperatureValue(captureResult);
            int iso = captureResult.get(CaptureResult.SENSOR_SENSITIVITY);
            captureDataTrackingInfo.setCct(cctt);
            captureDataTrackingInfo.setIso(iso);
            captureDataTrackingInfo.setIr(SettingCharacteristics.getIR(captureResult));
        }
        captureDataTrackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        if (captureResult != null) {
            captureDataTrackingInfo.setLuxIndex(SettingCharacteristics.getLuxIndex(captureResult));
        }
        mModuleReference.getCameraDataTracking().trackingData("capture_info", captureDataTrackingInfo.toString());

        // JPEG path: the HAL's JPEG goes straight to storage, with an optional quick thumbnail
        // taken from a preview frame.
        if(isUseJpegPath){
            applyPixelModeCaptureKeys(builder,
                    mJpegImageCapture,
                    String.valueOf(mModuleRequester.getCameraId()));

            PreviewShotCallback previewShotCallback = null;
            if (isUseQuickThumb) {
                // The thumbnail is mirrored only for a front camera whose captures are not
                // mirrored.
                final boolean isQuickThumbMirror = isFrontCam && !isMirror;
                previewShotCallback = new PreviewShotCallback(displayOrientation, 1f, isQuickThumbMirror,false) {
                    @Override
                    public void onOneShotPreviewFrameData(ByteBuffer bfYuv, int width, int height) {
                        if (bfYuv != null) {
                            quickThumb[0] = createThumbFromByteBuffer(bfYuv, width, height);
                            outJpegs[1] = BitmapUtils.compressJpeg(quickThumb[0], 90, 0);
                            // The thumbnail is stored only if the full JPEG has not arrived. The
                            // runnable checks again after quickThumbDelay, because the JPEG may
                            // land during the wait.
                            if (outJpegs[0] == null) {
                                Runnable runnable = () -> {
                                    // Storing here with outJpegs[0] still null and allowing
                                    // preview lets the thumbnail stand in for the photo until
                                    // onImageAvailable stores the real JPEG under the same
                                    // sessionId.
                                    if (outJpegs[0] == null) {
                                        addPhotoToStorage(sessionId, outJpegs, null, "",
                                                -1, filterId, quickThumb[0]);
                                        mShot2SeeAllowPreview = true;
                                    }
                                };
                                if (quickThumbDelay > -1) {
                                    mModuleReference.getHandler().postDelayed(runnable, quickThumbDelay);
                                } else {
                                    runnable.run();
                                }
                            }
                        }
                    }
                };
            }
            mJpegImageCapture.configCaptureRequestBuilder(builder);
            CaptureRequest request = builder.build();
            // Both callbacks end the long-exposure message sequence: 0 on completion, -1 on
            // failure.
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    LogUtil.i(TAG, "onCaptureCompleted: ");
                    if(longExpTime){
                        mOutputInterface.postMessageToUi(10299,
                                null, 0,0);
                    }
                    // The result is recorded before the DNG save, because the RAW image listener
                    // may already hold the buffer and needs this result.
                    outResultRefForRaw[0] = result;
                    if(isRawOn){
                        addRawDNGPhotoToStorage(rawBuffer[0],cameraCharacteristics,outResultRefForRaw[0]);
                    }
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    if(longExpTime){
                        mOutputInterface.postMessageToUi(10299,
                                null, -1,0);
                    }
                }
            };
            ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    LogUtil.i(TAG, "onImageAvailable: ");
                    // acquireLatestImage drops any older queued images, so only the newest JPEG is
                    // kept.
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();

                        // The bytes are copied out before image.close(), because the plane buffer
                        // belongs to the Image and is invalid once it is closed.
                        byte[] data = new byte[buffer.remaining()];
                        buffer.get(data);

                        int width = image.getWidth();
                        int height = image.getHeight();
                        image.close();

                        outJpegs[0] = new JpegData(data, System.currentTimeMillis(),
                                width, height);

                        addPhotoToStorage(sessionId, outJpegs, null, "", -1, filterId, quickThumb[0]);

                    } else {
                        // A placeholder with null data still makes outJpegs[0] non-null, so a
                        // pending quick-thumbnail runnable will not store the thumbnail.
                        outJpegs[0] = new JpegData(null, -1, -1);
                    }
                    // Once the JPEG step has run, the thumbnail no longer stands in for the photo.
                    mShot2SeeAllowPreview = false;
                }
            };
            // The last argument is the inverse of isUseQuickThumb. previewShotCallback is null
            // whenever no quick thumbnail is used.
            return mJpegImageCapture.capture(request, captureCallback,
                    onImageAvailableListener, previewShotCallback,
                    mModuleReference.getHandler(), !isUseQuickThumb);
        } else {
            LogUtil.i(TAG, "onShutterButtonClick: use YuvCapture");
            applyPixelModeCaptureKeys(builder,
                    mYuvImageCapture,
                    String.valueOf(mModuleRequester.getCameraId()));

            // YUV path: the frame, its capture result and optional preview frame are collected
            // into a PostProcessTask, which is queued on CapturePostProcessingCenter once all its
            // data is ready.
            PostProcessTask postProcessTask = new PostProcessTask(
                    mModuleReference, sessionId,degree,isMirror,filterId);
            CapturePostProcessingCenter.PostProcessCallback postProcessCallback = new CapturePostProcessingCenter.PostProcessCallback() {
                @Override
                public void onStart(PostProcessTask task) {
                    LogUtil.i(TAG, "onStart: sid=" + task.getSessionId());
                }

                @Override
                public void onProgress(PostProcessTask task, int i, int t) {
                    int tid = (int) task.getSubTasks().get(i);
                    LogUtil.i(TAG, "onProgress: i=" + i + ",t=" + t + ",tid=" + tid + ", sid=" + task.getSessionId());
                    // 5: quick thumbnail task
                    if (tid == 5 && task.getThumb() != null) {
                        addPreviewToStorage(task);
                    }
                }

                @Override
                public void onEnd(PostProcessTask task) {
                    LogUtil.i(TAG, "onEnd: sid=" + task.getSessionId());
                    // The final result updates the entry that addPreviewToStorage may have
                    // created. The task's image buffers are then closed and the list cleared, so
                    // the frames are not held after the task ends.
                    updatePhotoToStorage(task);
                    List<ImageBuffer> buffers = task.getImages();
                    buffers.forEach(ImageBuffer::close);
                    buffers.clear();
                }
            };

            PreviewShotCallback previewShotCallback = null;
            if (isUseQuickThumb) {
                final boolean isQuickThumbMirror = isFrontCam && !isMirror;
                previewShotCallback = new PreviewShotCallback(displayOrientation,
                        1f, isQuickThumbMirror, WaterMarkManager.isWaterMarkLabel(waterMarkState)) {
                    @Override
                    public void onOneShotPreviewFrameData(ByteBuffer bfYuv, int width, int height) {
                        if (bfYuv != null) {
                            // The preview YUV buffer is wrapped as a single-plane ImageBuffer and
                            // added as the task's preview image.
                            ImageBuffer buffer = new ImageBuffer(42, width, height);
                            buffer.setByteBuffers(new ByteBuffer[]{bfYuv});
                            postProcessTask.addPreviewImage(buffer);
                        }
                    }
                };
                // Sub-task 5 is registered only when a preview frame will be supplied.
                postProcessTask.addTask(5);
            }
            if (hasWaterMark) {
                postProcessTask.setSensorPhysicalSize(sensorSize);
                postProcessTask.setWaterMarkStatus(waterMarkState);
                postProcessTask.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
            }
            // Sub-task 9 is added to every YUV-path task, after the optional thumbnail task.
            postProcessTask.addTask(9);
            postProcessTask.setLocation(mModuleReference.getSettingProxy().getCurLocation());
            postProcessTask.setPostProcessCallback(postProcessCallback);
            postProcessTask.setUltraHdrDisabled(true);
            mYuvImageCapture.configCaptureRequestBuilder(builder);
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    LogUtil.i(TAG, "onCaptureCompleted: ");
                    if(longExpTime){
                        mOutputInterface.postMessageToUi(10299,
                                null, 0,0);
                    }
                    outResultRefForRaw[0] = result;
                    // isDataReady is checked in both the capture callback and the image listener,
                    // because the result and the image can arrive in either order; whichever
                    // completes the data queues the task.
                    postProcessTask.addCaptureResults(result);
                    if (postProcessTask.isDataReady()) {
                        CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                    }
                    if(isRawOn){
                        // The DNG save is attempted from the capture-completed callback, the YUV
                        // image listener and the RAW image listener, so that the call made after
                        // both the RAW buffer and the capture result exist gets both.
                        addRawDNGPhotoToStorage(rawBuffer[0],cameraCharacteristics, outResultRefForRaw[0]);
                    }
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    if(longExpTime){
                        mOutputInterface.postMessageToUi(10299,
                                null, -1,0);
                    }
                }
            };

            // Each YUV frame is tagged with the shot's capture orientation and mirror flag before
            // it goes to the task.
            ImageCapture.OnImageAvailableListener imageAvailableListener =
                    (imageReaderReference, extra) -> {
                        ImageReaderReference.ImageReference reference = imageReaderReference.acquireLatestImage();
                        if (reference != null) {
                            ImageBuffer buffer = new ImageBuffer(reference);
                            buffer.setRotation(degree);
                            buffer.setMirror(isMirror);
                            postProcessTask.addImage(buffer);
                        }
                        if (postProcessTask.isDataReady()) {
                            CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                        }
                        if (isRawOn) {
                            addRawDNGPhotoToStorage(rawBuffer[0], cameraCharacteristics, outResultRefForRaw[0]);
                        }
                    };
            // The final 0 argument and the inverted quick-thumbnail flag are passed to captureEx;
            // the request is built only after all YUV keys have been set.
            return mYuvImageCapture.captureEx(builder.build(), captureCallback,
                    imageAvailableListener,
                    previewShotCallback,
                    mModuleReference.getHandler(), !isUseQuickThumb,0);
        }
    }

    /**
     * Adds the RAW stream to the shot's builder and registers a listener that converts the RAW
     * image into RawData. It must run before builder.build() on either path.
     */
    private void setupRawCapture(CaptureRequest.Builder builder, CameraCharacteristics characteristics,
                                 TotalCaptureResult[] outResultRef, RawData[] rawBuffer) {
        applyPixelModeCaptureKeys(builder,
                mRawImageCapture,
                String.valueOf(mModuleRequester.getCameraId()));
        mModuleReference.getCameraDataTracking().trackingData("manualmode_raw_capture", 1);
        mRawImageCapture.configCaptureRequestBuilder(builder, new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    // The RawData is extracted before the Image is closed, and the listener then
                    // attempts the DNG save with whatever capture result is already in
                    // outResultRef.
                    rawBuffer[0] = SubModeUtil.getRawData(image, null);
                    image.close();
                }
                addRawDNGPhotoToStorage(rawBuffer[0], characteristics, outResultRef[0]);
            }
        }, mModuleReference.getHandler());
    }

    /**
     * RAW output is on only when the preference is exactly "on".
     */
    private boolean isRawOn(){
        return "on".equals(getPreferenceValueForKey("pref_pro_raw_key")) ;
    }

    private boolean isManualFocusAuto(){
        return isManualFocusAuto(mSettingProxy.getPreferenceValueFromKey("pref_manual_focus_key"));
    }

    /**
     * "-1" marks automatic focus; any other value, including null, counts as a manual focus
     * setting.
     */
    private boolean isManualFocusAuto(String value) {
        return "-1".equals(value);
    }

    @Override
    public boolean isCapturing() {
        // The RAW use case is not included here; only the base state and the JPEG and YUV captures
        // block a new shutter press.
        return super.isCapturing() || mJpegImageCapture.isCapturing() || mYuvImageCapture.isCapturing();
    }

    @Override
    public int getSessionType() {
        return 36869;
    }

    @Override
    public boolean isModeAllowPreviewPhoto() {
        // Preview of the last photo is also allowed while a quick thumbnail is standing in for a
        // JPEG that has not yet arrived.
        return super.isModeAllowPreviewPhoto() || mShot2SeeAllowPreview;
    }

    /**
     * Always false here, which keeps the JPEG path available whenever no watermark is set.
     */
    private boolean isSuperResolutionOn() {
        return false;
    }
}
