/*
 * Runs a camera mode with user-set shutter speed, ISO, focus and white balance, and turns each
 * shutter press into one still capture. onOpen and onPreviewStarted load the stored settings, and
 * onSharedPreferenceChanged keeps them current. Each preview result is stored, drives the MFNR
 * flag, and is sent to the UI as ISO, exposure, focus and colour-temperature strings. On a shutter
 * press, the latest preview result and settings are copied, and the request goes down one of two
 * paths: a direct JPEG path or a YUV path that hands frames to the post-processing center. A RAW
 * DNG can be saved alongside either path. onOpen must run first because it sets the setting proxy
 * and status responder that onClose later clears.
 */
package com.taltato.camera.mode;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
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
import com.taltato.camera.ui.uicontext.CameraUiContextCommand;
import com.taltato.camera.ui.utils.LongRational;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.feature.StatusMonitor;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.analytics.CapturePhotoInfo;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.RawData;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.VendorTagUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class CameraManualMode extends AbstractModeImpl {
    private static final String TAG = "CameraManualMode";

    /**
     * Passed to each of the JPEG, YUV and RAW capture use cases as their image count.
     */
    private static final int MAX_CAPTURE_COUNT = 2;

    private static final int MS_TO_NS = 1000000;

    /**
     * Preview exposures shorter than this many nanoseconds (about 71.4 ms) let mIsConfigMFNR
     * become true.
     */
    private static final long MFNR_SHUTTER_MAX = 71_428_571L;
    private static final int MFNR_ISO_THRESHOLD = 0;

    /**
     * Set true once a delayed MFNR thumbnail has been stored, and reset by each shutter press and
     * by the JPEG listener. It is ORed into isModeAllowPreviewPhoto.
     */
    private boolean mShot2SeeAllowPreview;
    /**
     * Set on every shutter press when the shutter speed exceeds 1000 ms. Read by the capture
     * callbacks and by onClose to decide whether to post the long-exposure UI messages.
     */
    private boolean longExpTime;
    private boolean mIsManualFocusMode;
    /**
     * Refreshed from every preview result, and copied at shutter time as one of the conditions for
     * MFNR.
     */
    private boolean mIsConfigMFNR = false;

    /**
     * Holds the shutter preference as nanoseconds, since shutter-press code divides it by
     * 1,000,000 to get milliseconds.
     */
    private long mShutterSpeedValue = 0;

    /**
     * Never null, because onOpen and onPreviewStarted fall back to 1.0. It is the divisor in the
     * focus-percentage calculation.
     */
    private float mMinFocusDistance;

    /**
     * Holds either "auto" or a numeric string. The capture listeners turn a numeric value into an
     * ISO override.
     */
    private String mIsoValue = "auto";

    private final TexturePreview mTexturePreview;
    private final JpegImageCapture mJpegImageCapture;
    private final YuvImageCapture mYuvImageCapture;
    private final RawImageCapture mRawImageCapture;

    private SettingContextOutInterface mSettingProxy;
    private StatusMonitor mStatusMonitor;
    private StatusMonitor.StatusResponder mManualResponder;
    /**
     * Holds the latest preview result. A shutter press reads it for exposure, night scene, faces,
     * ISO and lux, and it is null until the first preview frame completes.
     */
    private TotalCaptureResult mPreviewResult;

    public CameraManualMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(mModuleReference, mModuleRequester);
        mJpegImageCapture = new JpegImageCapture(mModuleReference, mModuleRequester, MAX_CAPTURE_COUNT);
        mYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester,
                ImageFormat.YUV_420_888, MAX_CAPTURE_COUNT);
        // All four use cases are built here but get their streams and surfaces only later, in
        // configOutputStream.
        mRawImageCapture = new RawImageCapture(moduleReference, moduleRequester, ImageFormat.RAW_SENSOR, MAX_CAPTURE_COUNT);
    }

    @Override
    public void onOpen(Bundle savedInstanceState) {
        super.onOpen(savedInstanceState);
        LogUtil.d(TAG, "[openMode]: ");
        // These three references are cleared in onClose, so every method that uses them relies on
        // onOpen having run first.
        mSettingProxy = mModuleReference.getSettingProxy();
        mStatusMonitor = mModuleReference.getFeatureManager().getStatusMonitorSingleton();
        mManualResponder = mStatusMonitor.getStatusResponder("manual_mode");

        // Long.parseLong throws NumberFormatException if the stored preference is not numeric.
        mShutterSpeedValue = Long.parseLong(mSettingProxy.getPreferenceValueFromKey("pref_camera_shutterspeed_key"));
        LogUtil.d(TAG, "[openMode]: mShutterSpeedValue = " + mShutterSpeedValue);

        mIsoValue = mSettingProxy.getPreferenceValueFromKey("pref_camera_iso_key");
        LogUtil.d(TAG, "[openMode]: mIsoValue = " + mIsoValue);

        CameraCharacteristics characteristics = mSettingProxy.getCameraCharacteristics();
        Float minFD =  characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

        // A null characteristic is replaced by 1.0, but a reported 0.0 is kept. With a divisor of
        // 0, the percent in onPreviewCaptureCompleted becomes Integer.MIN_VALUE (or 0 for NaN),
        // which clamps to 0 and is sent as "0.00".
        if (minFD == null) {
            LogUtil.w(TAG, "getMinDistance fail, min distance is 0!");
            minFD = 1.0f;
        }
        mMinFocusDistance = minFD;
    }


    @Override
    public void onPreviewStarted() {
        super.onPreviewStarted();
        // Reads the shutter, ISO and focus-distance values again, so state that changed while
        // preview was stopped is picked up before capture.
        mShutterSpeedValue = Long.parseLong(mSettingProxy.getPreferenceValueFromKey("pref_camera_shutterspeed_key"));
        LogUtil.d(TAG, "[onPreviewStarted]: mShutterSpeedValue = " + mShutterSpeedValue);

        mIsoValue = mSettingProxy.getPreferenceValueFromKey("pref_camera_iso_key");
        LogUtil.d(TAG, "[onPreviewStarted]: mIsoValue = " + mIsoValue);

        CameraCharacteristics characteristics = mSettingProxy.getCameraCharacteristics();
        Float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        LogUtil.d(TAG, "[onPreviewStarted]: minFocusDistance=" + minFocusDistance);
        boolean isSupportManualFocusOfCurrentId = false;
        // Manual focus counts as supported only when the lens reports a positive minimum focus
        // distance. A missing value or 0.0 (fixed focus) leaves it false.
        if (minFocusDistance != null && minFocusDistance > 0.0f) {
            isSupportManualFocusOfCurrentId = true;
        }
        LogUtil.d(TAG, "[onPreviewStarted]: isSupportManualFocusOfCurrentId=" + isSupportManualFocusOfCurrentId);

        if (minFocusDistance == null) {
            LogUtil.w(TAG, "[onPreviewStarted]," + "getMinDistance fail, min distance is 0!");
            minFocusDistance = 1.0f;
        }
        mMinFocusDistance = minFocusDistance;

        LogUtil.d(TAG, "[onPreviewStarted]:111 isSupportManualFocusOfCurrentId=" + isSupportManualFocusOfCurrentId);

        LogUtil.d(TAG, "[onPreviewStarted]:222 isSupportManualFocusOfCurrentId=" + isSupportManualFocusOfCurrentId);
        boolean isManualFocusMode = false;
        // Manual focus mode is on only when the lens supports it and the focus preference is not
        // "-1". For example, support true with preference "-1" gives false, and support false
        // gives false whatever the preference.
        if (isSupportManualFocusOfCurrentId) {
            final boolean manualFocusAuto = isManualFocusAuto();
            LogUtil.d(TAG, "[onPreviewStarted]: manualFocusAuto=" + manualFocusAuto);
            isManualFocusMode = !manualFocusAuto && isSupportManualFocusOfCurrentId;
        }
        LogUtil.d(TAG, "[onPreviewStarted]: isSupportManualFocusOfCurrentId="
                + isSupportManualFocusOfCurrentId + ", isManualFocusMode=" + isManualFocusMode);

        if (mIsManualFocusMode != isManualFocusMode) {
            mIsManualFocusMode = isManualFocusMode;
        }
        // Sent on every preview start even when the value is unchanged, unlike
        // onSharedPreferenceChanged, which sends it only on a change.
        mManualResponder.statusChanged("manual_focus",
                String.valueOf(isManualFocusMode));
    }

    @Override
    public void onClose(Bundle savedInstanceState) {
        super.onClose(savedInstanceState);
        LogUtil.d(TAG, "[closeMode]: ");
        // Must run before mManualResponder is set to null below.
        mManualResponder.statusChanged("manual_mode_close",
                String.valueOf(true));

        mTexturePreview.release();
        // If a long exposure is still in flight, the UI gets the same -1 message that
        // onCaptureFailed sends, so its long-exposure state is ended.
        if (longExpTime && (mJpegImageCapture.isCapturing() || mYuvImageCapture.isCapturing())) {
            mOutputInterface.postMessageToUi(
                    10299,
                    null, -1, 0);
        }
        mJpegImageCapture.release();
        mYuvImageCapture.release();
        mRawImageCapture.release();
        // After these assignments, any later call that uses the proxy or responder would throw
        // until onOpen runs again.
        mManualResponder = null;
        mStatusMonitor = null;
        mSettingProxy = null;
    }

    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        switch (key) {
            case "pref_camera_shutterspeed_key":
                // A non-numeric shutter value throws here. A shutter press reads the field only
                // when it starts, so a change during a capture does not affect the capture in
                // progress.
                mShutterSpeedValue = Long.parseLong(value);
                LogUtil.d(TAG, "[onSharedPreferenceChanged]: [KEY_SHUTTER_SPEED]: mShutterSpeedValue=" + mShutterSpeedValue);
                break;
            case "pref_manual_focus_key":
                // A focus value of "-1" means auto, so any other string turns manual focus mode
                // on. The status is published and the field updated only when the mode actually
                // flips.
                final boolean isManualFocusMode = !isManualFocusAuto(value);
                if (mIsManualFocusMode != isManualFocusMode) {
                    mManualResponder.statusChanged("manual_focus",
                            String.valueOf(isManualFocusMode));
                    mIsManualFocusMode = isManualFocusMode;
                    LogUtil.d(TAG, "[onSharedPreferenceChanged]: [KEY_MANUAL_FOCUS]: isManualFocusMode=" + isManualFocusMode);
                }
                break;
            case "pref_camera_iso_key":
                mIsoValue = value;
                LogUtil.d(TAG, "[onSharedPreferenceChanged]: [KEY_ISO]: mIsoValue=" + mIsoValue);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPreviewCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        super.onPreviewCaptureCompleted(session, request, result);
        // Stored for the next shutter press, which copies it so later frames cannot change a
        // capture already under way.
        mPreviewResult = result;
        Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
        // update data to uicontext
        if (iso != null && mOutputInterface != null) {
            mOutputInterface.postMessageToUi(10308, iso.toString(),
                    1, 0);
        }
        Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        // MFNR is allowed only when the reported exposure is below MFNR_SHUTTER_MAX. For example,
        // 33,333,333 ns gives true, while 100,000,000 ns or a missing value gives false.
        if (exposureTime != null && exposureTime < MFNR_SHUTTER_MAX) {
            mIsConfigMFNR = true;
        } else {
            mIsConfigMFNR = false;
        }
        if (exposureTime != null && mOutputInterface != null) {
            String value;
            // Exposures of one second or more are sent as decimal seconds, for example
            // 2,500,000,000 ns becomes "2.5". Shorter ones become the fraction 1 over the integer
            // quotient, for example 8,000,000 ns gives 1,000,000,000 / 8,000,000 = 125, so a
            // LongRational of 1 and 125.
            if (exposureTime >= 1000000000L) {
                final float seconds = exposureTime / 1000000000f;
                value = String.valueOf(seconds);
            } else {
                final long denominator = 1_000_000_000L / exposureTime;
                value = new LongRational(1L, denominator).toString();
            }
            mOutputInterface.postMessageToUi(10306, value,
                    1, 0);
        }

        Float focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
        if (focusDistance != null && mOutputInterface != null) {
            // Turns the focus distance into the 0 to 1 scale the UI uses: 0 at the nearest focus
            // and 1 at infinity, rounded down to a multiple of 0.04. For example, focus 2.5 with
            // minimum 10 gives (1 - 0.25) * 100 = 75, clamped to 75, then 75 / 4 * 4 = 72, sent as
            // "0.72". Focus 0 (infinity) gives "1.00".
            int percent = (int) ((1f - focusDistance / mMinFocusDistance) * 100);
            percent = Math.max(0, percent);
            percent = Math.min(100, percent);
            percent = percent / 4 * 4;
            String focus = String.format(Locale.ENGLISH, "%.2f", percent / 100f);
            mOutputInterface.postMessageToUi(10305, focus,
                    1, 0);
        }

        // A temperature of 0 is reported to the UI as "auto". Any other value is sent as its
        // integer string.
        int colorTemp = (int) VendorTagUtil.getWbColorTemperatureValue(result);
        if (mOutputInterface != null) {
            String value = (colorTemp == 0) ? "auto" : String.valueOf(colorTemp);
            mOutputInterface.postMessageToUi(10307, value,
                    1, 0);
        }
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize, Size recordSize, CaptureRequest.Builder builder) {
        final List<OutputConfiguration> configurations = new ArrayList<>();
        // The preview stream uses previewSize, while all three capture streams share recordSize.
        // All four append to the same configuration list, which is returned for session creation.
        mTexturePreview.configOutputStream(configurations, texture, previewSize, builder);
        mJpegImageCapture.configOutputStream(configurations, texture, recordSize, builder);
        mYuvImageCapture.configOutputStream(configurations, texture, recordSize, builder);
        mRawImageCapture.configOutputStream(configurations, texture, recordSize, builder);

        SettingContextOutInterface settingContextOutInterface = mModuleReference.getSettingProxy();
        SettingCharacteristics settingCharacteristics = settingContextOutInterface.getSettingCharacteristics();
        // The frame-rate range depends on both this mode id and the current camera id.
        Range<Integer> targetFpsRange = settingCharacteristics.getAeTargetFpsRange(
                mModeId, mModuleRequester.getCameraId());
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, targetFpsRange);
        // On MTK builds the MFNR request mode is set to 0xFF here. onShutterButtonClick later sets
        // it per shot, based on the shutter speed.
        if (ProductConfig.isMTK) {
            builder.set(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0xFF);
            if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
                if (!ProductConfig.isSupportFoodAndFlowerNewTuningTag) {
                    builder.set(SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING,
                            new int[]{0, 1});
                    builder.set(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2);
                }
                LogUtil.d("CameraManualMode", "configOutputStream, SUPPORT P3 Preview & Capture");
            }
        }
        return configurations;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> configs, SurfaceTexture surfaceTexture) {
        mTexturePreview.configPreview(session, builder, configs, surfaceTexture);
        // Integer.parseInt throws on a non-numeric preference. A positive value is multiplied by
        // 100, so a stored 50 requests 5000.
        final int colorTemp = Integer.parseInt(getPreferenceValueForKey("pref_camera_wb_temp_key"));
        if (colorTemp > 0) {
            VendorTagUtil.setWbColorTemperatureValue(builder, colorTemp * 100);
        } else {
            //disable mwb
            VendorTagUtil.setMWBDisableMode(builder);
        }
        if (ProductConfig.isMTK) {
            builder.set(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0xFF);
        }
    }

    @Override
    public boolean isSupportBurstCapture() {
        // Posts a UI message every time it is asked, then always reports that burst capture is not
        // supported.
        mModuleReference.getModuleOutput().postMessageToUi(10320,
                null, 0, 0);
        return false;
    }

    @Override
    public boolean isCaptureAccessible() {
        // Blocks new shots while the post-processing center already holds two or more manual
        // captures. Only when below that count does the base class decide.
        if (CapturePostProcessingCenter.getInstance().getManualCaptureNum() >= 2) {
            LogUtil.i(TAG, "Return for reach max images！");
            return false;
        }
        return super.isCaptureAccessible();
    }

    @Override
    public boolean onShutterButtonClick() {
        boolean capture = false;
        // Returns false without doing anything while the mode is closed or any capture use case is
        // still busy. See isCapturing.
        if (!isOpened() || isCapturing()) {
            return capture;
        }

        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());

        if (builder == null)
            return capture;

        // Cleared at the start of each shot, so an earlier MFNR thumbnail does not keep
        // preview-photo access open.
        mShot2SeeAllowPreview = false;

        // These values are copied once so that the callbacks below use the state from this click,
        // even if preview frames or preference changes update the fields meanwhile.
        final TotalCaptureResult previewResult = mPreviewResult;
        final long shutterSpeed = mShutterSpeedValue;
        final String isoCapture = mIsoValue;
        boolean isConfigMFNR = mIsConfigMFNR;
        // Converts nanoseconds to whole milliseconds and treats anything over 1000 ms as a long
        // exposure. For example, 2,000,000,000 ns gives 2000, so true, while exactly 1,000,000,000
        // ns gives 1000, so false.
        longExpTime = shutterSpeed / 1_000_000 > 1_000;
        if (longExpTime) {
            mOutputInterface.postMessageToUi(10299,
                    CameraUiContextCommand.CaptureKind.EXPERT, (int) (shutterSpeed / 1_000_000), 0);
        }

        mTexturePreview.configCaptureRequestBuilder(builder);
        String sessionId = UUID.randomUUID().toString();
        boolean useMfnr = false;
        String strShutter = getPreferenceValueForKey("pref_camera_shutterspeed_key");
        // MFNR is used only if the preview exposure was short enough, this is not a long exposure,
        // and the stored shutter preference string is exactly "0".
        if (isConfigMFNR && !longExpTime && "0".equals(strShutter)) {
            useMfnr = true;
        }
        if (previewResult != null) {
            applyCaptureKeys(builder, previewResult, useMfnr);
        }

        boolean needZsl = false;
        // Read after applyCaptureKeys, so it reflects the noise-reduction mode that call left on
        // the builder. High quality switches the shot to ZSL.
        final Integer nr = builder.get(CaptureRequest.NOISE_REDUCTION_MODE);
        if (nr != null && CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY == nr) {
            needZsl = true;
        }
        int nightMode = SettingCharacteristics.NightSceneMode.NONE.ordinal();
        if (previewResult != null) {
            nightMode = SettingCharacteristics.getDetectedNtScene(previewResult, mModuleRequester.getCameraId(), mModeId);
        }
        final boolean needSuperNight = nightMode == SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal();
        final boolean needDarkVision = nightMode == SettingCharacteristics.NightSceneMode.DARKVISION.ordinal();
        final boolean need3NR = nightMode == SettingCharacteristics.NightSceneMode.LLHDR.ordinal();
        LogUtil.i(TAG, "onShutterButtonClick: " + nightMode);
        // The factor is 7 for dark vision, 6 for super night, 5 for LLHDR, 3 for ZSL, and 1
        // otherwise. The same priority order picks the processing delay: 200, 100, 100, 50 or 0
        // ms.
        final int expNumDetectNight = needDarkVision ? 7 :
                (needSuperNight ? 6 : (need3NR ? 5 : (needZsl ? 3 : 1)));
        final int processDelay = needDarkVision ? 200 : (needSuperNight || need3NR ? 100 : (needZsl ? 50 : 0));

        int expTime = -1;
        if (previewResult != null) {
            final Long exp = previewResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            if (exp != null) {
                // The preview exposure in milliseconds is scaled by the factor. For example,
                // 33,000,000 ns gives 33 ms, times 3 for ZSL gives 99.
                expTime = (int) (exp / 1_000_000);
                expTime *= expNumDetectNight;
            }
            LogUtil.d(TAG, "onShutterButtonClick: expTime=" + expTime);
        }
        // With MFNR, the quick-thumbnail delay is the scaled exposure plus the processing delay,
        // for example 99 + 50 = 149 ms. Without MFNR it is -1, and the thumbnail runnable is not
        // created.
        final int quickThumbDelay = useMfnr ? expTime + processDelay : -1;
        LogUtil.i(TAG, "onShutterButtonClick:quickThumbDelay=" + quickThumbDelay);

        final int displayOrientation = getDisplayOrientation();
        final int rotation = getCaptureOrientation();
        final boolean mirror = isMirror();
        final boolean isFront = isFrontCam();
        // Index 0 holds the final JPEG and index 1 the quick-thumbnail JPEG. One-element arrays
        // act as mutable holders shared by this method and its callbacks.
        final JpegData[] datas = new JpegData[2];
        final Bitmap[] quickThumb = new Bitmap[1];
        // ZSL defaults to off here. The ZSL and lux checks in the chosen branch then set it on or
        // off again.
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        final int filterId = mModuleRequester.getFilterId();
        float zoomRatio = getZoomRatio();
        final int waterMarkStatus = getWaterMarkStatus();
        boolean isWaterMark = waterMarkStatus > 0;
        // The direct JPEG path is taken only when no watermark is requested and
        // isSuperResolutionOn is false. Otherwise the YUV post-processing path is used.
        final boolean isJpeg = !isWaterMark && !isSuperResolutionOn();
        final boolean useRAW = isRawOn();
        final RawData[] rawData = new RawData[1];
        final CameraCharacteristics cameraCharacteristics = mSettingProxy.getCameraCharacteristics();
        final TotalCaptureResult[] totalCaptureResults = new TotalCaptureResult[1];
        SizeF sensorSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        // Shutter speed in whole milliseconds. Above 60 ms, MTK builds send MFNR request mode 0
        // instead of 0xFF, and the bright-scene tuning hint below is skipped.
        int shutterDegree = (int) (shutterSpeed / (1000000));
        LogUtil.i(TAG, "onShutterButtonClick:shutterSpeed=" + shutterDegree);
        boolean isSupportMtk3DNR = NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1;

        if (ProductConfig.isMTK) {
            if (shutterDegree > 60) {
                builder.set(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0);
            } else {
                builder.set(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0xFF);
            }
            if (isSupportMtk3DNR) {
                if (!ProductConfig.isSupportFoodAndFlowerNewTuningTag) {
                    builder.set(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2);
                }
                // builder.build() is called here only to read the tuning-hint value back for the
                // log.
                LogUtil.i(TAG, "onShutterButtonClick, NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING = " + builder.build().get(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING));
            }
        }

        if (useRAW) {
            applyPixelModeCaptureKeys(builder, mRawImageCapture, String.valueOf(mModuleRequester.getCameraId()));
            // Stores the RAW frame and attempts a DNG save with whatever capture result is
            // present. If the RAW image arrives before onCaptureCompleted, totalCaptureResults[0]
            // is still null at this point. The completion callbacks attempt the save again with
            // the result.
            mRawImageCapture.configCaptureRequestBuilder(builder, new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        rawData[0] = SubModeUtil.getRawData(image, null);
                        image.close();
                    }
                    addRawDNGPhotoToStorage(rawData[0], cameraCharacteristics, totalCaptureResults[0]);
                }
            }, mModuleReference.getHandler());
        }
        // Tracking
        CapturePhotoInfo capturePhotoInfo = new CapturePhotoInfo();
        // Records the photo_info event. Exposure adjustment, color mode, motion and image quality
        // are fixed at 0, and the filter is fixed at "-1".
        capturePhotoInfo.setPhotoMode(getModeId());
        capturePhotoInfo.setExposure_adjust(0);
        capturePhotoInfo.setTimer(capturePhotoInfo.convertTimerValue(getPreferenceValueForKey("pref_camera_self_timer_key")));
        capturePhotoInfo.setColor_mode(0);
        capturePhotoInfo.setFilter("-1");
        capturePhotoInfo.setRatio(capturePhotoInfo.convertRatio(SettingCharacteristics.calculateRatio(
                mModuleReference.getSettingProxy().getPreviewSize())));
        capturePhotoInfo.setMotion(0);
        capturePhotoInfo.setCamera_id(getPhysicalCameraId(previewResult));
        capturePhotoInfo.setZoom_ratio(Utils.floatValueConvert(getZoomRatio()));
        capturePhotoInfo.setImage_quality(0);
        capturePhotoInfo.setFlash(CapturePhotoInfo.convertFlashMode(mModuleReference.getSettingProxy()
                .getPreferenceValueFromKey("pref_camera_flashmode_key")));
        capturePhotoInfo.setRaw(useRAW ? 1 : 0);
        NTCameraDataTracking.getInstance().trackingData(
                "photo_info", capturePhotoInfo.toString());

        CaptureDataTrackingInfo captureDataTrackingInfo = new CaptureDataTrackingInfo();
        captureDataTrackingInfo.setModeId(getModeId());
        captureDataTrackingInfo.setCameraId(mModuleRequester.getCameraId());
        captureDataTrackingInfo.setFilterId(filterId);
        captureDataTrackingInfo.setZoomRatio(zoomRatio);
        captureDataTrackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        captureDataTrackingInfo.setWaterMarkStatus(getWaterMarkStatus());

        // Without a preview result, the face count is not set on the tracking info.
        Face[] faces = previewResult != null ? previewResult.get(CaptureResult.STATISTICS_FACES) : null;
        if (faces != null) {
            captureDataTrackingInfo.setFaceNum(faces.length);
        }

        if (useRAW) {
            captureDataTrackingInfo.setIsManualRawFormat(1);
        } else {
            captureDataTrackingInfo.setIsManualRawFormat(0);
        }

        // ISO
        if (previewResult != null) {
            int iso = previewResult.get(CaptureResult.SENSOR_SENSITIVITY);
            float colorTemp = VendorTagUtil.getWbColorTemperatureValue(previewResult);
            captureDataTrackingInfo.setCct(colorTemp);
            captureDataTrackingInfo.setIso(iso);
            captureDataTrackingInfo.setIr(SettingCharacteristics.getIR(previewResult));
        }
        captureDataTrackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(
                mModuleReference.getSettingProxy().getPreviewSize()));
        captureDataTrackingInfo.setLuxIndex(SettingCharacteristics.getLuxIndex(previewResult));
        mModuleReference.getCameraDataTracking().trackingData("capture_info", captureDataTrackingInfo.toString());

        if (isJpeg) {
            applyPixelModeCaptureKeys(builder, mJpegImageCapture, String.valueOf(mModuleRequester.getCameraId()));
            // The same array as totalCaptureResults, so the JPEG completion callback also fills
            // the result that the RAW listener reads.
            final TotalCaptureResult[] results = totalCaptureResults;
            final PreviewShotCallback previewShotCallback;
            if (useMfnr) {
                previewShotCallback = new PreviewShotCallback(displayOrientation, 1f, isFront && !mirror, false) {
                    @Override
                    public void onOneShotPreviewFrameData(ByteBuffer data, int width, int height) {
                        // Turns the preview frame into a thumbnail bitmap and a JPEG at quality
                        // 90. If the final JPEG has not arrived, a delayed store is scheduled. The
                        // runnable checks datas[0] again because the real JPEG, or the failure
                        // placeholder, may arrive during the delay and must not be overwritten by
                        // the thumbnail.
                        if (data != null) {
                            quickThumb[0] = createThumbFromByteBuffer(data, width, height, 1f, 0, isSupportMtk3DNR);
                            datas[1] = BitmapUtils.compressJpeg(quickThumb[0], 90, 0);
                            if (datas[0] == null) {
                                Runnable runnable = () -> {
                                    if (datas[0] == null) {
                                        addPhotoToStorage(sessionId, datas, null, "", -1, filterId, quickThumb[0]);
                                        mShot2SeeAllowPreview = true;
                                    }
                                };
                                if (quickThumbDelay > -1) {
                                    CameraManualMode.this.mModuleReference.getHandler().postDelayed(runnable, quickThumbDelay);
                                } else runnable.run();
                            }
                        }
                    }
                };
            } else {
                previewShotCallback = null;
            }
            mJpegImageCapture.configCaptureRequestBuilder(builder);
            // ZSL adds the preview surface as an extra output for this request, besides the JPEG
            // target.
            if (needZsl) {
                builder.addTarget(mTexturePreview.getSurface());
                SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, true);
            } else {
                SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
            }
            // On MTK, shots of 60 ms or less in scenes with a lux index over 380 get tuning hint
            // 33 and ZSL forced off. Because this runs after the ZSL block, it overrides that
            // block's setting, but the preview target stays attached.
            if (shutterDegree <= 60 && SettingCharacteristics.getLuxIndex(mPreviewResult) > 380 && ProductConfig.isMTK) {
                SettingCharacteristics.trySetHintForCustomTuning(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 33);
                SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
            }
            CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    LogUtil.i(TAG, "onCaptureCompleted: ");
                    // A 0 argument ends the long-exposure UI state on success. onCaptureFailed
                    // sends -1 for the same message.
                    if (longExpTime) {
                        mOutputInterface.postMessageToUi(10299, null, 0, 0);
                    }
                    results[0] = result;
                    if (useRAW) {
                        addRawDNGPhotoToStorage(rawData[0], cameraCharacteristics, result);
                    }
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    if (longExpTime) {
                        mOutputInterface.postMessageToUi(
                                10299, null, -1, 0);
                    }
                }
            };
            ImageReader.OnImageAvailableListener listener = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    LogUtil.i(TAG,"onImageAvailable: ");
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        // The compressed bytes are copied out of plane 0 before image.close(),
                        // because the buffer is no longer valid once the image is closed.
                        ByteBuffer jpegBuffer = image.getPlanes()[0].getBuffer();
                        byte[] pixels = new byte[jpegBuffer.remaining()];
                        int width =  image.getWidth();
                        int height = image.getHeight();

                        jpegBuffer.get(pixels);
                        image.close();
                        datas[0] = new JpegData(pixels, System.currentTimeMillis(),width, height);
                        // A numeric manual ISO is attached to the JPEG as an override. "auto"
                        // skips it, and a non-numeric string is only logged.
                        if(isoCapture != null && !"auto".equals(isoCapture)){
                            try {
                                int iso = Integer.parseInt(isoCapture);
                                datas[0].setOverrideIso(iso);
                            }catch (NumberFormatException e) {
                                LogUtil.e(TAG,"onImageAvailable: parseInt",e);
                            }
                        }
                        addPhotoToStorage(sessionId, datas, null, "", -1, filterId, quickThumb[0]);
                    } else {
                        // The placeholder makes datas[0] non-null, so a pending quick-thumbnail
                        // runnable will not store the thumbnail after a failed acquire.
                        datas[0] = new JpegData(null, -1, -1);
                    }
                    mShot2SeeAllowPreview = false;
                }
            };
            // The last argument is true exactly when MFNR is off.
            return mJpegImageCapture.capture(builder.build(), callback, listener, previewShotCallback,
                    mModuleReference.getHandler(), !useMfnr);
        } else {
            LogUtil.i(TAG,"onShutterButtonClick: use YuvCapture");
            applyPixelModeCaptureKeys(builder, mYuvImageCapture, String.valueOf(mModuleRequester.getCameraId()));
            // Collects YUV frames, capture results and, with MFNR, preview frames for this
            // session. The task is posted to the post-processing center once isDataReady reports
            // true.
            final PostProcessTask postProcessTask = new PostProcessTask(mModuleReference, sessionId, rotation, mirror, filterId);
            postProcessTask.setManualCaptureTask(true);
            final PreviewShotCallback previewShotCallback;
            if (useMfnr) {
                previewShotCallback = new PreviewShotCallback(displayOrientation, 1f, isFront && !mirror,
                        WaterMarkManager.isWaterMarkLabel(waterMarkStatus)) {
                    @Override
                    public void onOneShotPreviewFrameData(ByteBuffer data, int width, int height) {
                        if (data != null) {
                            // Each delivered preview frame becomes an ImageBuffer added to the
                            // task as its preview image. Frames with null data are ignored.
                            final ImageBuffer imageBuffer = new ImageBuffer(42, width, height, isSupportMtk3DNR);
                            imageBuffer.setByteBuffers(new ByteBuffer[]{data});
                            postProcessTask.addPreviewImage(imageBuffer);
                        }
                    }
                };
                // The SHOT2SEE sub-task is queued only when MFNR preview frames will be delivered. The YUV2JPEG sub-task
                // below is queued for every YUV shot.
                postProcessTask.addTask(CapturePostProcessingCenter.SHOT2SEE);
            } else {
                previewShotCallback = null;
            }
            postProcessTask.setSensorPhysicalSize(sensorSize);
            postProcessTask.setZoomRatio(zoomRatio);
            if (isWaterMark) {
                postProcessTask.setWaterMarkStatus(waterMarkStatus);
            }
            // YUV2JPEG is added after any SHOT2SEE, so SHOT2SEE comes first in the sub-task list
            // when MFNR is on.
            postProcessTask.addTask(CapturePostProcessingCenter.YUV2JPEG);
            postProcessTask.setLocation(mModuleReference.getSettingProxy().getCurLocation());
            postProcessTask.setPostProcessCallback(new CapturePostProcessingCenter.PostProcessCallback() {
                @Override
                public void onStart(PostProcessTask task) {
                    LogUtil.i(TAG, "onStart: sid=" + task.getSessionId());
                }

                @Override
                public void onProgress(PostProcessTask task, int i, int t) {
                    // i is an index into the task's sub-task list, used to look up which sub-task
                    // reported progress.
                    Integer tid = task.getSubTasks().get(i);
                    LogUtil.i(TAG, "onProgress: i=" + i + ",t=" + t + ",tid=" + tid + ", sid=" + task.getSessionId());
                    // An early preview is stored only when the SHOT2SEE sub-task reports progress with a
                    // thumbnail. SHOT2SEE is added only on the MFNR path.
                    if (tid == CapturePostProcessingCenter.SHOT2SEE && task.getThumb() != null) {
                        addPreviewToStorage(task);
                    }
                }

                @Override
                public void onEnd(PostProcessTask task) {
                    LogUtil.i(TAG, "onEnd: sid=" + task.getSessionId());
                    // Once the final photo has been written, every image buffer is closed and the
                    // list emptied so the task keeps no frames.
                    updatePhotoToStorage(task);
                    final List<ImageBuffer> images = task.getImages();
                    images.forEach(ImageBuffer::close);
                    images.clear();
                }
            });
            mYuvImageCapture.configCaptureRequestBuilder(builder);
            if (needZsl) {
                builder.addTarget(mTexturePreview.getSurface());
                SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, true);
            } else {
                SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
            }
            if (shutterDegree <= 60 && SettingCharacteristics.getLuxIndex(mPreviewResult) > 380 && ProductConfig.isMTK) {
                SettingCharacteristics.trySetHintForCustomTuning(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 33);
                SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
            }
            CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    LogUtil.i(TAG,"onCaptureCompleted: ");
                    if (longExpTime) {
                        mOutputInterface.postMessageToUi(10299, null, 0, 0);
                    }
                    // Both this callback and the image listener check isDataReady and can post the
                    // task, since either the result or the image may arrive last.
                    totalCaptureResults[0] = result;
                    postProcessTask.addCaptureResults(result);
                    // The ISO override is applied only for a non-empty, non-"auto" numeric string.
                    // A parse failure is logged and the shot continues without the override.
                    if (!"auto".equals(isoCapture) && isoCapture != null && !"".equals(isoCapture)) {
                        try {
                            int iso = Integer.parseInt(isoCapture);
                            postProcessTask.setOverrideIso(iso);
                        }catch (NumberFormatException e) {
                            LogUtil.e(TAG,"onCaptureCompleted: parseInt",e);
                        }
                    }
                    // The shutter override is skipped when the stored preference is null, empty or
                    // "0", the same "0" that allows MFNR.
                    if (strShutter != null && !"0".equals(strShutter) && !"".equals(strShutter)) {
                        try {
                            long shutterSpeedCapture = Long.parseLong(strShutter);
                            postProcessTask.setOverrideShutterSpeed(shutterSpeedCapture);
                        }catch (NumberFormatException e) {
                            LogUtil.e(TAG,"onCaptureCompleted: parseLong",e);
                        }
                    }
                    if (postProcessTask.isDataReady()) {
                        CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                    }
                    if (useRAW) {
                        addRawDNGPhotoToStorage(rawData[0], cameraCharacteristics, totalCaptureResults[0]);
                    }
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    if (longExpTime) {
                        mOutputInterface.postMessageToUi(
                                10299, null, -1, 0);
                    }
                }
            };
            // Every exception from acquiring or queueing the frame is caught and logged, so one
            // bad frame does not escape to the handler thread.
            final ImageCapture.OnImageAvailableListener listener = (reader, sequence) -> {
                try {
                    ImageReaderReference.ImageReference image = reader.acquireLatestImage();
                    if (image != null) {
                        // Carries the rotation and mirror values captured at click time, which the
                        // post-processing step reads from the buffer.
                        final ImageBuffer imageBuffer = new ImageBuffer(image);
                        imageBuffer.setRotation(rotation);
                        imageBuffer.setMirror(mirror);
                        postProcessTask.addImage(imageBuffer);
                    }
                    if (postProcessTask.isDataReady()) {
                        CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                    }
                    if (useRAW) {
                        addRawDNGPhotoToStorage(rawData[0], cameraCharacteristics, totalCaptureResults[0]);
                    }
                } catch (Exception e) {
                    LogUtil.w(TAG, "e = ", e);
                }
            };
            // As on the JPEG path, the final argument is true exactly when MFNR is off.
            return mYuvImageCapture.captureEx(builder.build(), callback, listener,
                    previewShotCallback, mModuleReference.getHandler(), !useMfnr);
        }
    }

    private boolean isRawOn() {
        // RAW capture is on only when the preference string is exactly "on".
        return "on".equals(getPreferenceValueForKey("pref_pro_raw_key"));
    }

    private boolean isManualFocusAuto() {
        final String value = mSettingProxy.getPreferenceValueFromKey("pref_manual_focus_key");
        LogUtil.d(TAG, "[onPreviewStarted]: value=" + value);
        return isManualFocusAuto(value);
    }
    private boolean isManualFocusAuto(String value) {
        // "-1" is the only value treated as auto focus. Any other string, including null, counts
        // as manual.
        return "-1".equals(value);
    }


    @Override
    public boolean isCapturing() {
        // The RAW use case is not checked, so a pending RAW frame alone does not block a new shot.
        return super.isCapturing() || mJpegImageCapture.isCapturing() || mYuvImageCapture.isCapturing();
    }

    @Override
    public boolean isModeAllowPreviewPhoto() {
        // Lets the early MFNR thumbnail be viewed even when the base class disallows preview
        // photos.
        return super.isModeAllowPreviewPhoto() || mShot2SeeAllowPreview;
    }

    private boolean isSuperResolutionOn() {
        return false;
    }

    @Override
    public int getSessionType() {
        // vendor-defined session type
        return 36869;
    }

}
