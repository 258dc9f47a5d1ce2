/*
 * Runs a night camera mode. It streams a texture preview and a smaller YUV analysis stream, and it
 * sets up YUV, JPEG and RAW capture outputs for each physical camera. A NightModeHelper handles
 * the night shot, the reprocess input stream and the post-processing limits. A background
 * "PreviewThread" handler sets up and tears down mask detection. The YUV listener runs detection
 * on front-camera frames and pushes the result into a capture request key. The preview capture
 * callback keeps the latest TotalCaptureResult, and the shutter path uses it to choose the master
 * camera. The calls must come in this order: onCreate starts the handler thread,
 * configOutputStream fills the physical ID array that onShutterButtonClick reads,
 * onFirstPreviewFrameArrived sends INIT, and onDestroy sends RELEASE and quits the looper.
 */
package com.taltato.camera.modeLegacyV2;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;

import com.taltato.algolib.maskdetection.MaskDetectionUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.JpegImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
import com.taltato.common.preference.SettingKeys;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NightLiteMode extends AbstractModeImpl {
    private static final String TAG = "NightLiteMode";

    /**
     * Number of frames skipped between detection runs. maskCount counts 0 to 4 on five frames and
     * runs detection on the sixth, so with 5 a detection happens every sixth analysis frame.
     */
    public static final int DETECTION_FREQUENCY = 5;

    /**
     * Receives mOutputInterface and this mode. It runs the actual night capture, and its capturing
     * and post-processing state feed into isCapturing and isPostProcessingFull.
     */
    private final NightModeHelper mSuperNightHelper;
    private final YuvPreview mYuvPreview;

    /**
     * Main streams are bound to the first physical camera ID and sub streams to the second, but
     * only when more than one physical ID exists. Otherwise only the main streams are configured,
     * on the logical camera.
     */
    private final YuvImageCapture mMainYuvImageCapture;
    private final YuvImageCapture mSubYuvImageCapture;
    private final RawImageCapture mMainRawImageCapture;
    private final RawImageCapture mSubRawImageCapture;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;

    private final TexturePreview mTexturePreview;

    /**
     * Set true by INIT and false by RELEASE on the preview thread. The YUV listener drops every
     * frame while it is false.
     */
    private boolean mPreviewInit;
    /**
     * Size of the last analysed YUV frame. It is reset to zero on a picture-size change, in init
     * and in onDestroy.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Written on every completed preview frame by the preview callback and read on the shutter
     * path, so a capture uses the most recent preview metadata.
     */
    private TotalCaptureResult mPreviewResult;
    /**
     * True only for the front camera with the mask-detection preference set to "on". It is
     * recomputed on INIT and on UPDATE messages.
     */
    private boolean mMaskDetectionOn;
    /**
     * Last mask value sent in NT_MASK_DETECTED_KEY. configPreview replays it into a new preview
     * request, and a pause or camera switch clears it.
     */
    private boolean mMaskDetected;
    /**
     * Chosen in configOutputStream and posted to the UI on the first preview frame. It is null
     * before the first configuration.
     */
    private Size mAnalysisSize;
    private PreviewHandler mPreviewHandler;

    /**
     * Reset to false on every shutter click and returned by isModeAllowPreviewPhoto.
     */
    private boolean mShot2SeeAllowPreview = false;

    /**
     * An empty array when the logical camera reports one physical ID or none. Otherwise it holds
     * every ID in set iteration order, and only indexes 0 and 1 are used.
     */
    private String[] mPhysicalIds;

    public NightLiteMode(
            int mCameraId,
            IModuleReference moduleReference,
            IModuleRequester moduleRequester
    ) {
        super(mCameraId, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(mModuleReference, mModuleRequester);
        mYuvPreview = new YuvPreview(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 5);

        mMainYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 12);
        mSubYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 12);

        mMainJpegImageCapture = new JpegImageCapture(mModuleReference, mModuleRequester, 2);
        mSubJpegImageCapture = new JpegImageCapture(mModuleReference, mModuleRequester, 2);

        mSuperNightHelper = new NightModeHelper(moduleReference, moduleRequester, mOutputInterface, this);
        mMainRawImageCapture = new RawImageCapture(mModuleReference, mModuleRequester, ImageFormat.RAW_SENSOR, 24);
        mSubRawImageCapture = new RawImageCapture(mModuleReference, mModuleRequester, ImageFormat.RAW_SENSOR, 24);
    }

    @Override
    public int getSessionType() {
        return 0x900A; // 36874
    }

    @Override
    public boolean isSupportBurstCapture() {
        return false;
    }

    @Override
    public boolean onLongPressShutterButton() {
        return true;
    }

    @Override
    protected boolean isPostProcessingFull() {
        // Post-processing counts as full if either the base class or the night helper reports
        // full.
        return super.isPostProcessingFull() || mSuperNightHelper.isPostProcessingFull();
    }

    @Override
    public void onCameraIdChanged(int newCameraId) {
        super.onCameraIdChanged(newCameraId);
        // A mask result belongs to the previous camera, so it is cleared and the next
        // configPreview sends 0.
        mMaskDetected = false;
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        if (mModuleReference != null) {
            // Sends the analysis size chosen during stream configuration to the UI.
            mModuleReference.getModuleOutput().postMessageToUi(10430, mAnalysisSize, 0, 0);
        }
        if (mPreviewHandler != null) {
            // INIT is handled on the preview thread. It reads the mask preference and then sets
            // mPreviewInit, so no frame is analysed before the first preview frame has arrived.
            mPreviewHandler.sendEmptyMessage(PreviewHandler.INIT);
        }
    }

    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        LogUtil.i(TAG, "onSharedPreferenceChanged:" + key + ", " + value);
        // A new picture size makes the stored analysis frame size stale.
        if ("pref_camera_picturesize_key".equals(key)) {
            mPreviewWidth = 0;
            mPreviewHeight = 0;
        }
        if (mSuperNightHelper != null) {
            mSuperNightHelper.onSharedPreferenceChanged(key, value);
        }
        if (mPreviewHandler != null) {
            // Sent to the preview thread with the setting's index in arg1 and the raw value in
            // obj. The handler acts only on the mask-detection row.
            mPreviewHandler.obtainMessage(PreviewHandler.UPDATE, SettingKeys.getIndexByKey(key), 0, value).sendToTarget();
        }
    }

    @NonNull
    @Override
    public List<OutputConfiguration> configOutputStream(
            @NonNull SurfaceTexture previewSurface,
            @NonNull Size captureSize, @NonNull Size previewSize,
            @NonNull CaptureRequest.Builder builder
    ) {
        LogUtil.i(TAG, "configOutputStream: " + captureSize);
        List<OutputConfiguration> configurations = new ArrayList<>();

        CameraCharacteristics characteristics = mModuleReference.getSettingProxy().getCameraCharacteristics();
        int[] availableStabilization = characteristics.get(
                CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        if (availableStabilization != null && availableStabilization.length == 1) {
            int opticalStabilizationMode = availableStabilization[0];
        }
        mTexturePreview.configOutputStream(configurations, previewSurface, captureSize, builder);

        // Halves each side and asks for the closest supported YUV size. For example, a 4000x3000
        // capture asks for about 2000x1500, and the full capture size is used if nothing fits.
        Size halfSizeHalfRatio = new Size(captureSize.getWidth() / 2, captureSize.getHeight() / 2);
        mAnalysisSize = SettingUtils.getOptimalAnalysisSize(
                mModuleReference.getSettingProxy().getSettingCharacteristics().getSupportPictureSizes(ImageFormat.YUV_420_888),
                halfSizeHalfRatio
                ).orElse(captureSize);
        mYuvPreview.configOutputStream(configurations, previewSurface, mAnalysisSize, builder);

        Set<String> physicalCameraIds = characteristics.getPhysicalCameraIds();
        // Each physical camera gets its own YUV and JPEG output. Without physical IDs, only the
        // main streams are configured on the logical camera; a single ID counts as none.
        if (physicalCameraIds.size() > 1) {
            // Copies the set into the array. Which camera becomes "main" depends on the set's
            // iteration order.
            mPhysicalIds = new String[physicalCameraIds.size()];
            physicalCameraIds.toArray(mPhysicalIds);
            mMainYuvImageCapture.configOutputStream(configurations, previewSurface, previewSize, builder, mPhysicalIds[0]);
            mMainJpegImageCapture.configOutputStream(configurations, previewSurface, previewSize, builder, mPhysicalIds[0]);
            mSubYuvImageCapture.configOutputStream(configurations, previewSurface, previewSize, builder, mPhysicalIds[1]);
            mSubJpegImageCapture.configOutputStream(configurations, previewSurface, previewSize, builder, mPhysicalIds[1]);
        } else {
            mPhysicalIds = new String[0];
            mMainYuvImageCapture.configOutputStream(configurations, previewSurface, previewSize, builder);
            mMainJpegImageCapture.configOutputStream(configurations, previewSurface, previewSize, builder);
        }
        // Uses the same condition as the branch above, so the RAW streams follow the same main/sub
        // split as YUV and JPEG.
        if (mPhysicalIds.length > 1) {
            mMainRawImageCapture.configOutputStream(configurations, previewSurface, previewSize, builder, mPhysicalIds[0]);
            mSubRawImageCapture.configOutputStream(configurations, previewSurface, previewSize, builder, mPhysicalIds[1]);
        } else {
            mMainRawImageCapture.configOutputStream(configurations, previewSurface, previewSize, builder);
        }

        // The helper appends its own outputs after every stream this mode configured.
        mSuperNightHelper.configOutputStream(previewSurface, captureSize, previewSize, builder, configurations);

        return configurations;
    }

    @Override
    public InputConfiguration configInputStream(
            @NonNull Size previewSize,
            Size captureSize,
            CaptureRequest.Builder builder
    ) {
        // The helper's input configuration takes priority. Without it, a YUV reprocess input at
        // the full capture size is used when QCOM offline processing is unsupported, and the base
        // class decides otherwise.
        InputConfiguration inputStream = mSuperNightHelper.configInputStream(mMainRawImageCapture, previewSize, captureSize, builder);
        if (inputStream != null) {
            return inputStream;
        }
        if (!ProductConfig.isSupportQCOMOffline) {
            return new InputConfiguration(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.YUV_420_888);
        }
        return super.configInputStream(previewSize, captureSize, builder);
    }

    @Override
    public void configPreview(
            @NonNull CameraCaptureSession cameraCaptureSession,
            @NonNull CaptureRequest.Builder previewBuilder,
            @NonNull List<OutputConfiguration> outputConfigurations,
            @NonNull SurfaceTexture surfaceTexture
    ) {
        // Reports scene brightness only while the screen flash is off and more than 500 ms after
        // its last on/off change. For example, if the flash stops at t=1000, a frame at t=1300 is
        // ignored and one at t=1600 reports. The initial -1 timestamp lets the first frames pass
        // at once.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            private boolean mScreenFlashing = false;
            private long mScreenFlashingChangeTimestamp = -1;

            @Override
            public void onCaptureCompleted(
                    @NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result
            ) {
                mPreviewResult = result;
                boolean screenFlashing = mModuleRequester.isScreenFlashing();
                if (mScreenFlashing != screenFlashing) {
                    mScreenFlashingChangeTimestamp = SystemClock.elapsedRealtime();
                    mScreenFlashing = screenFlashing;
                }
                if (!screenFlashing) {
                    long now = SystemClock.elapsedRealtime();
                    float lux = SettingCharacteristics.getLuxIndex(mPreviewResult);
                    if (Math.abs(now - mScreenFlashingChangeTimestamp) > 500) {
                        // Passes true when the frame's lux index reaches the base-class front
                        // flash threshold.
                        mModuleReference.getSettingProxy().onBrightValueChanged(lux >= sFlashLuxFrontThreshold);
                    }
                }
            }
        });
        mTexturePreview.configPreview(cameraCaptureSession, previewBuilder, outputConfigurations, surfaceTexture);
        // Connects the analysis stream to mPreviewYuvListener and passes the preview thread's
        // handler along with it.
        mYuvPreview.configPreview(previewBuilder, mPreviewYuvListener, mPreviewHandler);
        mSuperNightHelper.configPreview(cameraCaptureSession, previewBuilder, outputConfigurations, surfaceTexture);
        // Vendor keys may be unknown on a device. In that case set throws
        // IllegalArgumentException, which is logged, and preview setup continues.
        try {
            previewBuilder.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, mMaskDetected ? (byte) 1 : (byte) 0);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "configPreview: ", e);
        }
        try {
            // Tells the HAL that this preview runs in the SUPERNIGHT_LITE night scene mode.
            previewBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal());
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "configPreview: ", e);
        }
    }

    @Override
    public void onSessionConfigured(boolean isConfigurationSuccess) {
        super.onSessionConfigured(isConfigurationSuccess);
    }

    @Override
    public boolean onShutterButtonClick() {
        // Refuses the shot while the camera is closed or while any stream or the helper is still
        // capturing.
        if (!isOpened() || isCapturing()) {
            return false;
        }

        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        if (builder == null) {
            return false;
        }
        mShot2SeeAllowPreview = false;
        int captureId = mModuleReference.getSettingProxy().getCameraId();
        TotalCaptureResult result = mPreviewResult;

        float zoomRatio = getZoomRatio();
        // True only when configOutputStream found more than one physical camera ID.
        boolean withPhysicalCamera = mPhysicalIds.length > 0;

        if (withPhysicalCamera) {
            // Uses the master camera recommended in the last preview result. A negative value
            // means no recommendation, so the code falls back to the current setting's camera ID.
            captureId = SettingCharacteristics.getRecommendMasterCameraId(result);
            if (captureId < 0) {
                captureId = mModuleReference.getSettingProxy().getCameraId();
            }
        }

        // A zoom ratio of 1 or more picks the main streams and anything below 1 picks the sub
        // streams. The sub streams are configured only when at least two physical IDs exist.
        RawImageCapture imageCapture = zoomRatio >= 1 ? mMainRawImageCapture : mSubRawImageCapture;
        YuvImageCapture captureWrapper = zoomRatio >= 1 ? mMainYuvImageCapture : mSubYuvImageCapture;

        // The helper builds and submits the night capture using the chosen streams, the preview
        // metadata and the SUPERNIGHT_LITE scene ordinal.
        mSuperNightHelper.onShutterButtonClick(
                result, imageCapture, captureWrapper,
                builder, captureId, SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal(), -1
        );
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mOutputInterface.postMessageToUi(10300, null, 0, 0);
        mModuleReference.getSettingProxy().checkPhotoRestriction("pref_camera_high_picture_size_key", "off");
        synchronized (this) {
            mModuleReference.getImageWriterManager().closeReprocessPreviewWriter();
            if (mPreviewHandler != null) {
                // RELEASE is queued before quitSafely, so the preview thread still runs it and
                // tears down mask detection and the YUV preview before its looper stops.
                mPreviewHandler.sendEmptyMessage(PreviewHandler.RELEASE);
                mPreviewHandler.getLooper().quitSafely();
            }
            mPreviewWidth = 0;
            mPreviewHeight = 0;
        }
        if (mSuperNightHelper != null) {
            mSuperNightHelper.release();
        }
        if (mMainRawImageCapture != null) {
            mMainRawImageCapture.release();
        }
        if (mSubRawImageCapture != null) {
            mSubRawImageCapture.release();
        }

        if (ProductConfig.isSupportLLHDR) {
            CapturePostProcessingCenter.getInstance().unloadAsync(13);
        }

        // Unlike the Raw and Sub YUV captures, these streams are released without a null check
        // because they are final and always built in the constructor.
        mTexturePreview.release();
        mMainYuvImageCapture.release();
        if (mSubYuvImageCapture != null) {
            mSubYuvImageCapture.release();
        }
        mMainJpegImageCapture.release();
        mSubJpegImageCapture.release();
    }

    private void init() {
        LogUtil.i(TAG, "init");
        // Reuses an existing preview thread instead of starting a second one.
        if (mPreviewHandler == null) {
            HandlerThread handlerThread = new HandlerThread("PreviewThread");
            handlerThread.start();
            mPreviewHandler = new PreviewHandler(handlerThread.getLooper());
        }
        mPreviewWidth = 0;
        mPreviewHeight = 0;
    }

    @Override
    public boolean isCapturing() {
        // Includes every capture stream and the helper, so both the shutter and the YUV listener
        // treat a busy stream as an ongoing capture.
        return super.isCapturing()
                || mMainJpegImageCapture.isCapturing()
                || mSubJpegImageCapture.isCapturing()
                || mMainYuvImageCapture.isCapturing()
                || mSubYuvImageCapture.isCapturing()
                || (mSuperNightHelper != null && mSuperNightHelper.isCapturing());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the mask flag so a resumed preview starts without a stale result.
        mMaskDetected = false;
        if (mSuperNightHelper != null) {
            mSuperNightHelper.onPause();
        }
    }

    @SuppressLint("HandlerLeak")
    class PreviewHandler extends Handler {
        public static final int INIT = 1;
        public static final int RELEASE = 2;
        public static final int UPDATE = 3;

        public PreviewHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case INIT: {
                    // Detection is enabled only on the front camera with the preference "on".
                    // Every other case un-initialises the detector.
                    mMaskDetectionOn = isFrontCam() && "on".equals(getPreferenceValueForKey("pref_camera_mask_detection"));
                    if (mMaskDetectionOn) {
                        MaskDetectionUtil.init(true);
                    } else {
                        MaskDetectionUtil.unInit();
                    }
                    mPreviewInit = true;
                    break;
                }
                case RELEASE: {
                    mPreviewInit = false;
                    MaskDetectionUtil.unInit();
                    // The YUV preview stream is released on this thread as part of teardown.
                    mYuvPreview.release();
                    break;
                }
                case UPDATE: {
                    String value = (String) msg.obj;
                    // arg1 carries the SettingKeys index from onSharedPreferenceChanged. A null
                    // value or any other setting is ignored.
                    if (value != null && msg.arg1 == SettingKeys.ROW_SETTING_MASK_DETECTION) {
                        mMaskDetectionOn = isFrontCam() && "on".equals(value);
                        if (mMaskDetectionOn) {
                            MaskDetectionUtil.init(true);
                        } else {
                            MaskDetectionUtil.unInit();
                        }
                    }
                    break;
                }
                default: break;
            }
        }
    }

    /**
     * The counters below live as long as the mode and persist between frames. The synchronized
     * block in onImageAvailable locks this listener object, not the mode.
     */
    private final ImageReader.OnImageAvailableListener mPreviewYuvListener = new ImageReader.OnImageAvailableListener() {

        int maskCount = 0;
        int maskOffCount = 0;
        boolean isFirstFrameFaceDetect = true;

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            synchronized (this) {
                // Takes only the newest frame and drops older queued ones. It returns null when no
                // frame is ready.
                Image image = imageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                // The base class is notified of every frame before any filtering.
                onFrameAvailable();
                // Each skipped frame is closed so the reader's limited buffers are freed for new
                // frames.
                if (!mPreviewInit || !isOpened()) {
                    image.close();
                    return;
                }
                boolean suspended = mIsPause || isCapturing();
                if (suspended) {
                    image.close();
                    return;
                }
                boolean maskDetected = false;
                TotalCaptureResult result = mPreviewResult;
                int orientation = getDisplayOrientation();
                // Front camera mapping: 90 becomes 180, 180 becomes 90, 270 becomes 0 and 0
                // becomes 270, while other values pass through unchanged. The back camera adds 90
                // modulo 360, so 270 becomes 0.
                if (isFrontCam()) {
                    switch (orientation % 360) {
                        case 90:
                            orientation = 180;
                            break;
                        case 180:
                            orientation = 90;
                            break;
                        case 270:
                            orientation = 0;
                            break;
                        case 0:
                            orientation = 270;
                            break;
                        default:
                    }
                } else {
                    orientation += 90;
                    orientation = orientation % 360;
                }
                mPreviewWidth = image.getWidth();
                mPreviewHeight = image.getHeight();

                // Planes 0, 1 and 2 go to the detector as Y, U and V. Only the Y and plane-1 row
                // strides are passed along.
                ByteBuffer byteBufferY = image.getPlanes()[0].getBuffer();
                ByteBuffer byteBufferUV = image.getPlanes()[1].getBuffer();
                ByteBuffer byteBufferV = image.getPlanes()[2].getBuffer();
                int strideY = image.getPlanes()[0].getRowStride();
                int strideUV = image.getPlanes()[1].getRowStride();
                if (isFrontCam() && mMaskDetectionOn) {
                    // The very first analysed frame is detected at once and its result is sent
                    // whatever it is. The flag is set false here and nowhere else, so this happens
                    // once per mode instance.
                    if (isFirstFrameFaceDetect) {
                        maskDetected = MaskDetectionUtil.detect(byteBufferY, byteBufferUV, byteBufferV, mPreviewWidth, mPreviewHeight, strideY, strideUV, orientation);
                        mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, maskDetected ? (byte) 1 : (byte) 0, true);
                        mMaskDetected = maskDetected;
                        isFirstFrameFaceDetect = false;
                    }
                    // Uses hysteresis on the detection result. A newly found mask is reported at
                    // once. Clearing it takes three detection runs without a mask while the flag
                    // is set, and any positive run resets that count. At six frames per run,
                    // clearing takes at least 18 analysis frames.
                    if (maskCount >= DETECTION_FREQUENCY) {
                        maskDetected = MaskDetectionUtil.detect(byteBufferY, byteBufferUV, byteBufferV, mPreviewWidth, mPreviewHeight, strideY, strideUV, orientation);
                        if (mMaskDetected && !maskDetected) {
                            maskOffCount++;
                        } else if (maskDetected) {
                            maskOffCount = 0;
                        }
                        if (mMaskDetected != maskDetected && maskDetected) {
                            mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 1, true);
                            LogUtil.i(TAG, "onImageAvailable: NT_MASK_DETECTED_KEY true");
                            mMaskDetected = true;
                        } else if (maskOffCount >= 3) {
                            mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 0, true);
                            LogUtil.i(TAG, "onImageAvailable: NT_MASK_DETECTED_KEY false");
                            mMaskDetected = false;
                            maskOffCount = 0;
                        }
                        maskCount = 0;
                    } else {
                        maskCount++;
                    }
                } else {
                    // When detection is off or the back camera is active, an earlier positive
                    // result is cleared once and the frame counter restarts.
                    if (mMaskDetected) {
                        mMaskDetected = false;
                        LogUtil.i(TAG, "MaskDetection force clear result");
                        mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 0, true);
                        maskCount = 0;
                    }
                }
                image.close();
            }
        }
    };

    @Override
    public boolean isModeAllowPreviewPhoto() {
        Log.i(TAG, "isModeAllowPreviewPhoto: " + mShot2SeeAllowPreview);
        return mShot2SeeAllowPreview;
    }
}
