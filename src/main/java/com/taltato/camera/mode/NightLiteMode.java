/*
 * Runs a night capture mode on camera2. It configures a texture preview, a YUV analysis stream of
 * about half the preview size, and YUV, JPEG and RAW capture streams, and hands night-specific
 * stream setup, capture and post-processing to NightModeHelper. The preview capture callback
 * stores the latest result in mPreviewResult, which drives brightness reporting and the master
 * camera choice at shutter time. A handler thread started in onCreate sets up mask detection, and
 * frames are analyzed only after its INIT message, sent on the first preview frame, sets
 * mPreviewInit. onDestroy posts RELEASE to that thread and releases the texture preview and the
 * capture use cases.
 */
package com.taltato.camera.mode;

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
import androidx.annotation.Nullable;

import com.taltato.algolib.maskdetection.MaskDetectionUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
import com.taltato.common.preference.SettingKeys;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Stream setup order matters: configOutputStream must run before configPreview and
 * onShutterButtonClick, because it fills mPhysicalIds and mAnalysisSize, which those methods read.
 */
public class NightLiteMode extends AbstractModeImpl {

    private static final String TAG = "NightLiteMode";
    /**
     * After the first front-camera frame, maskCount climbs by one per analyzed frame and detection
     * runs when it reaches 5 and is reset to 0. Frames 2 to 5 take it from 1 to 5, so frame 6 runs
     * detection, which makes one detection every sixth frame.
     */
    public static final int DETECTION_FREQUENCY = 5;
    /**
     * INIT sets this to true and RELEASE sets it to false, both on the preview handler thread.
     * While it is false, the YUV listener closes frames without analyzing them.
     */
    private boolean mPreviewInit;
    /**
     * Written on the capture callback for each completed preview request. It is read by
     * onShutterButtonClick to choose the master camera.
     */
    private TotalCaptureResult mPreviewResult;
    private final TexturePreview mTexturePreview;
    private final YuvPreview mYuvPreview;

    /**
     * Takes part in every session stage below (output and input stream setup, preview, shutter,
     * pause, release). It receives this mode and mOutputInterface.
     */
    private final NightModeHelper mSuperNightHelper;

    /**
     * The main captures are bound to physical id 0 and the sub captures to id 1 when the camera
     * exposes two or more physical ids. Otherwise only the main streams are configured.
     */
    private final YuvImageCapture mMainYuvImageCapture;
    private final YuvImageCapture mSubYuvImageCapture;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;
    private final RawImageCapture mMainRawImageCapture;
    private final RawImageCapture mSubRawImageCapture;
    /**
     * Created once by init on the "PreviewThread" looper. configPreview also passes it to the YUV
     * preview together with mPreviewYuvListener.
     */
    private PreviewHandler mPreviewHandler;
    /**
     * Holds all physical ids when there are at least two, and is empty otherwise.
     * onShutterButtonClick treats a non-empty array as a logical camera.
     */
    private String[] mPhysicalIds;
    private Size mAnalysisSize;
    /**
     * Record the size of the last analyzed frame. They are reset to 0 on a picture size change, in
     * init and in onDestroy.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;

    /**
     * Every use case is built up front, but none has a stream until configOutputStream runs. The
     * RAW captures get ProductConfig.isMTK as their last argument.
     */
    public NightLiteMode(int moduleIndex, IModuleReference moduleReference,
                         IModuleRequester moduleRequester) {
        super(moduleIndex, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(mModuleReference, mModuleRequester);
        mYuvPreview = new YuvPreview(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 5);
        mMainYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 12);
        mSubYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 12);
        mMainJpegImageCapture = new JpegImageCapture(mModuleReference, mModuleRequester, 2);
        mSubJpegImageCapture = new JpegImageCapture(mModuleReference, mModuleRequester, 2);

        mSuperNightHelper = new NightModeHelper(mModuleReference, mModuleRequester, mOutputInterface, this);

        mMainRawImageCapture = new RawImageCapture(mModuleReference, mModuleRequester, ImageFormat.RAW_SENSOR, 24, ProductConfig.isMTK);
        mSubRawImageCapture = new RawImageCapture(mModuleReference, mModuleRequester, ImageFormat.RAW_SENSOR, 24, ProductConfig.isMTK);
    }
    /**
     * The UI gets the chosen analysis size as a message. The INIT message then enables analysis on
     * the preview thread, so frames that arrive before the first preview frame are discarded by
     * the listener.
     */
    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        if (mModuleReference != null) {
            mModuleReference.getModuleOutput().postMessageToUi(10430, mAnalysisSize, 0, 0);
        }

        if (mPreviewHandler != null) {
            mPreviewHandler.sendEmptyMessage(PreviewHandler.INIT);
        }
    }

    /**
     * Each change is sent to the preview thread as an UPDATE message, with the setting index in
     * arg1 and the raw value in obj. handleMessage reacts only to index 76, and a null value is
     * ignored there.
     */
    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        LogUtil.i(TAG, "onSharedPreferenceChanged:" + key + ", " + value);
        if ("pref_camera_picturesize_key".equals(key)) {
            mPreviewWidth = 0;
            mPreviewHeight = 0;
        }
        if (mSuperNightHelper != null) {
            mSuperNightHelper.onSharedPreferenceChanged(key, value);
        }
        if (mPreviewHandler != null) {
            int settingIndex = SettingKeys.getIndexByKey(key);
            mPreviewHandler.obtainMessage(PreviewHandler.UPDATE, settingIndex, 0, value).sendToTarget();
        }
    }

    /**
     * Streams are appended to one list in this order: texture preview, YUV analysis, YUV and JPEG
     * capture, RAW capture, and last the helper's own outputs.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size previewSize,
                                      Size photoSize, @NonNull CaptureRequest.Builder builder) {
        LogUtil.i(TAG, "configOutputStream: " + previewSize);
        List<OutputConfiguration> configs = new ArrayList<>();
        CameraCharacteristics cameraCharacteristics = mModuleReference.getSettingProxy().getCameraCharacteristics();
        int[] oisModes = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        int oisMode;
        if (oisModes != null && oisModes.length == 1) {
            oisMode = oisModes[0];
        }
        mTexturePreview.configOutputStream(configs, surfaceTexture, previewSize, builder);

        // Asks for half the preview size, for example 960x540 for a 1920x1080 preview.
        // getOptimalAnalysisSize picks from the supported YUV_420_888 sizes, and an empty result
        // falls back to the full preview size.
        Size analysisSize = new Size(previewSize.getWidth() / 2, previewSize.getHeight() / 2);
        mAnalysisSize = (Size) SettingUtils.getOptimalAnalysisSize(mModuleReference.getSettingProxy()
                .getSettingCharacteristics().getSupportPictureSizes(ImageFormat.YUV_420_888), analysisSize).orElse(previewSize);
        mYuvPreview.configOutputStream(configs, surfaceTexture, mAnalysisSize, builder);
        // For a logical camera, physical id 0 backs the main streams and id 1 the sub streams, in
        // the order the id set returns them. With fewer than two ids, only the main YUV and JPEG
        // streams are configured.
        Set<String> cameraIds = cameraCharacteristics.getPhysicalCameraIds();
        if (cameraIds.size() > 1) {
            mPhysicalIds = new String[cameraIds.size()];
            cameraIds.toArray(mPhysicalIds);
            mMainYuvImageCapture.configOutputStream(configs, surfaceTexture, photoSize, builder, mPhysicalIds[0]);
            mMainJpegImageCapture.configOutputStream(configs, surfaceTexture, photoSize, builder, mPhysicalIds[0]);
            mSubYuvImageCapture.configOutputStream(configs, surfaceTexture, photoSize, builder, mPhysicalIds[1]);
            mSubJpegImageCapture.configOutputStream(configs, surfaceTexture, photoSize, builder, mPhysicalIds[1]);
        } else {
            mPhysicalIds = new String[]{};
            mMainYuvImageCapture.configOutputStream(configs, surfaceTexture, photoSize, builder);
            mMainJpegImageCapture.configOutputStream(configs, surfaceTexture, photoSize, builder);
        }
        // RAW follows the same split as YUV and JPEG: main on id 0 and sub on id 1 for logical
        // cameras, main only otherwise.
        if (mPhysicalIds.length > 1) {
            mMainRawImageCapture.configOutputStream(configs, surfaceTexture, photoSize, builder, mPhysicalIds[0]);
            mSubRawImageCapture.configOutputStream(configs, surfaceTexture, photoSize, builder, mPhysicalIds[1]);
        } else {
            mMainRawImageCapture.configOutputStream(configs, surfaceTexture, photoSize, builder);
        }


        mSuperNightHelper.configOutputStream(surfaceTexture, previewSize, photoSize, builder, configs);
        return configs;
    }

    /**
     * Priority order: the helper's input configuration, built around the main RAW capture, wins
     * when it is non-null. Next comes the superclass's when offline processing is supported.
     * Otherwise a YUV_420_888 input at the photo size is returned.
     */
    @Nullable
    @Override
    public InputConfiguration configInputStream(Size previewSize, Size photoSize, @NonNull CaptureRequest.Builder builder) {
        InputConfiguration input = mSuperNightHelper.configInputStream(mMainRawImageCapture, previewSize, photoSize, builder);
        if (input != null) {
            return input;
        }
        if ((ProductConfig.isSupportOffline)) {
            return super.configInputStream(previewSize, photoSize, builder);
        }
        return new InputConfiguration(photoSize.getWidth(), photoSize.getHeight(),
                ImageFormat.YUV_420_888);
    }

    @Override
    public void configPreview(CameraCaptureSession cameraCaptureSession, @NonNull CaptureRequest.Builder builder,
                              List<OutputConfiguration> outputs, SurfaceTexture surfaceTexture) {

        // Reports brightness only while the screen is not flashing and more than 500 ms after the
        // last change of flashing state. For example, if flashing stops at 10000 ms, a frame at
        // 10300 ms is skipped and one at 10600 ms reports. The start value of -1 lets the first
        // frames report at once.
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            private boolean mScreenFlashing = false;
            private long mScreenFlashingChangeTimestamp = -1;

            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                           @NonNull TotalCaptureResult result) {
                mPreviewResult = result;
                boolean previousFlashState = mScreenFlashing;
                mScreenFlashing = mModuleRequester.isScreenFlashing();
                if (previousFlashState != mScreenFlashing) {
                    // On flashing state changed
                    mScreenFlashingChangeTimestamp = SystemClock.elapsedRealtime();
                }
                if (!mScreenFlashing) {
                    long now = SystemClock.elapsedRealtime();
                    float currentLuxIndex = SettingCharacteristics.getLuxIndex(mPreviewResult);
                    if (Math.abs(now - mScreenFlashingChangeTimestamp) > 500) {
                        // Passes true when the frame's lux index is at or above
                        // sFlashLuxFrontThreshold.
                        mModuleReference.getSettingProxy().onBrightValueChanged(currentLuxIndex >= sFlashLuxFrontThreshold);
                    }
                }
            }
        };
        setPreviewCaptureCallback(captureCallback);
        mTexturePreview.configPreview(cameraCaptureSession, builder, outputs, surfaceTexture);
        mYuvPreview.configPreview(builder, mPreviewYuvListener, mPreviewHandler);
        mSuperNightHelper.configPreview(cameraCaptureSession, builder, outputs, surfaceTexture);
        // Each vendor key is set inside its own try, so a key the builder rejects with
        // IllegalArgumentException is only logged and the other settings still apply. The mask key
        // starts from the current mMaskDetected value.
        try {
            builder.set(SettingCharacteristics.NT_MASK_DETECTED_KEY,
                    mMaskDetected ? (byte) 1 : (byte) 0);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "configPreview: ", e);
        }
        try {
            // Requests the same SUPERNIGHT_LITE ordinal that onShutterButtonClick later passes to
            // the helper.
            builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal());
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "configPreview: ", e);
        }
    }

    @Override
    public void onSessionConfigured(boolean isFirstConfigSession) {
        super.onSessionConfigured(isFirstConfigSession);
    }

    /**
     * Reset to false on each accepted shutter press and returned by isModeAllowPreviewPhoto.
     */
    private boolean mShot2SeeAllowPreview = false;
    /**
     * Returns false without capturing when the camera is closed, a capture is running or no
     * request builder can be made. Otherwise it picks the camera id and the capture streams, then
     * hands the capture to the helper.
     */
    @Override
    public boolean onShutterButtonClick() {
        if (!isOpened() || isCapturing()) {
            return false;
        }

        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        if (builder == null) {
            return false;
        }

        mShot2SeeAllowPreview = false;

        int cameraId = mModuleReference.getSettingProxy().getCameraId();
        TotalCaptureResult preResult = mPreviewResult;
        float zoom = getZoomRatio();

        // mPhysicalIds is non-empty only when configOutputStream found two or more physical ids.
        boolean isLogic = mPhysicalIds.length > 0;

        if (isLogic) {
            // A negative recommendation from the preview result falls back to the id in the
            // settings.
            cameraId = SettingCharacteristics.getRecommendMasterCameraId(preResult);
            if (cameraId < 0) {
                cameraId = mModuleReference.getSettingProxy().getCameraId();
            }
        }
        // The zoom ratio picks the stream pair. For example, 0.6 selects the sub RAW and YUV
        // captures, while 1.0 or higher selects the main ones.
        RawImageCapture rawCapture = zoom >= 1 ? mMainRawImageCapture : mSubRawImageCapture;
        YuvImageCapture yuvImageCapture = zoom >= 1 ? mMainYuvImageCapture : mSubYuvImageCapture;

        mSuperNightHelper.onShutterButtonClick(preResult, rawCapture, yuvImageCapture, builder, cameraId, SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal(), -1);

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    /**
     * RELEASE is queued before quitSafely, so the looper still handles it, which uninitializes
     * mask detection and releases the YUV preview on the preview thread. The lock on this mode
     * covers the writer close, the handler shutdown and the size reset.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mOutputInterface.postMessageToUi(10300, null, 0, 0);
        mModuleReference.getSettingProxy().checkPhotoRestriction("pref_camera_high_picture_size_key", "off");
        synchronized (this) {
            mModuleReference.getImageWriterManager().closeReprocessPreviewWriter();
            if (mPreviewHandler != null) {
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
        // The async unload runs only when the HDR algorithm bit mask enables bit 16.
        if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(16)) {
            CapturePostProcessingCenter.getInstance().unloadAsync(13);
        }

        mTexturePreview.release();

        mMainYuvImageCapture.release();
        if (mSubYuvImageCapture != null) {
            mSubYuvImageCapture.release();
        }
        mMainJpegImageCapture.release();
        mSubJpegImageCapture.release();
    }

    /**
     * Only the first call starts a thread, because later calls reuse the existing handler. The
     * recorded preview size is always cleared.
     */
    private void init() {
        LogUtil.i(TAG, "init");
        if (mPreviewHandler == null) {
            HandlerThread thread = new HandlerThread("PreviewThread");
            thread.start();
            mPreviewHandler = new PreviewHandler(thread.getLooper());
        }
        mPreviewWidth = 0;
        mPreviewHeight = 0;
    }

    /**
     * True when the superclass, either JPEG or YUV capture, or the helper reports a capture in
     * progress. The YUV listener uses this to skip analysis during captures.
     */
    @Override
    public boolean isCapturing() {
        return super.isCapturing()
                || mMainJpegImageCapture.isCapturing() || mSubJpegImageCapture.isCapturing()
                || mMainYuvImageCapture.isCapturing() || mSubYuvImageCapture.isCapturing()
                || (mSuperNightHelper != null && mSuperNightHelper.isCapturing());
    }

    /**
     * Clears the mask flag. The listener also drops frames while mIsPause is set.
     */
    @Override
    public void onPause() {
        super.onPause();
        mMaskDetected = false;
        if (mSuperNightHelper != null) {
            mSuperNightHelper.onPause();
        }
    }

    /**
     * Switching cameras clears the mask flag. The listener then decides again from new frames.
     */
    @Override
    public void onCameraIdChanged(int cameraId) {
        super.onCameraIdChanged(cameraId);
        mMaskDetected = false;
    }

    @Override
    public boolean isModeAllowPreviewPhoto() {
        Log.i(TAG, "isModeAllowPreviewPhoto: " + mShot2SeeAllowPreview);
        return mShot2SeeAllowPreview;
    }

    @Override
    protected boolean isPostProcessingFull() {
        return super.isPostProcessingFull() || mSuperNightHelper.isPostProcessingFull();
    }

    @Override
    public int getSessionType() {
        return 36874;
    }

    @Override
    public boolean isSupportBurstCapture() {
        return false;
    }

    /**
     * Returns true without starting any capture. Burst capture is also reported as unsupported.
     */
    @Override
    public boolean onLongPressShutterButton() {
        return true;
    }

    /**
     * Runs once per preview YUV frame. maskCount, maskOffCount and isFirstFrameFaceDetect live in
     * this listener instance, so they persist across frames.
     */
    private final ImageReader.OnImageAvailableListener mPreviewYuvListener = new ImageReader.OnImageAvailableListener() {
        int maskCount = 0;
        int maskOffCount = 0;
        boolean isFirstFrameFaceDetect = true;

        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (this) {
                // acquireLatestImage drops any older queued frames, and null means no frame is
                // ready.
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                // onFrameAvailable is called before any gating, so each acquired frame is counted
                // even if it is not analyzed.
                onFrameAvailable();
                if (!mPreviewInit || !isOpened()) {
                    image.close();
                    return;
                }
                boolean paused = mIsPause;
                boolean isCapturing = isCapturing();
                if (paused || isCapturing) {
                    image.close();
                    return;
                }

                TotalCaptureResult result = mPreviewResult;
                // The front camera maps the display orientation 0 to 270, 90 to 180, 180 to 90 and
                // 270 to 0, which is (270 - d) mod 360; any other value passes through unchanged.
                // The back camera adds 90 mod 360, so 270 becomes 0.
                int desDegrees = getDisplayOrientation();
                boolean isFrontCam = isFrontCam();
                if (isFrontCam) {
                    int degrees = desDegrees % 360;
                    switch (degrees) {
                        case 0:
                            desDegrees = 270;
                            break;

                        case 90:
                            desDegrees = 180;
                            break;

                        case 180:
                            desDegrees = 90;
                            break;

                        case 270:
                            desDegrees = 0;
                            break;

                    }
                } else {
                    desDegrees = (desDegrees + 90) % 360;
                }

                mPreviewWidth = image.getWidth();
                mPreviewHeight = image.getHeight();
                // Planes 0, 1 and 2 of a YUV_420_888 image are Y, U and V. Only the Y and U row
                // strides go to the detector.
                ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
                ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
                ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
                int yStride = image.getPlanes()[0].getRowStride();
                int uStride = image.getPlanes()[1].getRowStride();

                if (isFrontCam && mMaskDetectionOn) {
                    // The very first analyzed front frame runs detection at once and always writes
                    // the result to the request, whether it is true or false.
                    if (isFirstFrameFaceDetect) {
                        boolean detect = MaskDetectionUtil.detect(yBuffer, uBuffer, vBuffer, mPreviewWidth, mPreviewHeight, yStride, uStride, desDegrees);
                        mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, detect ? (byte) 1 : (byte) 0, true);
                        mMaskDetected = detect;
                        isFirstFrameFaceDetect = false;
                    }
                    if (maskCount >= DETECTION_FREQUENCY) {
                        boolean maskDetected = MaskDetectionUtil.detect(yBuffer, uBuffer, vBuffer, mPreviewWidth, mPreviewHeight, yStride, uStride, desDegrees);
                        // Turning on takes effect after one positive detection. Turning off needs
                        // three negative detections in a row while the flag is set, which is
                        // roughly 18 frames at one detection per six frames. Any positive
                        // detection resets the off count.
                        if (mMaskDetected && !maskDetected) {
                            maskOffCount++;
                        } else if (maskDetected) {
                            maskOffCount = 0;
                        }
                        if (mMaskDetected != maskDetected && maskDetected) {
                            mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 1, true);
                            LogUtil.i(TAG, "onImageAvailable: NT_MASK_DETECTED_KEY " + true);
                            mMaskDetected = true;
                        } else if (maskOffCount >= 3) {
                            mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 0, true);
                            LogUtil.i(TAG, "onImageAvailable: NT_MASK_DETECTED_KEY " + false);
                            mMaskDetected = false;
                            maskOffCount = 0;
                        }
                        maskCount = 0;
                    } else {
                        maskCount++;
                    }
                } else {
                    // When the camera is not front-facing or detection is off, a set flag is
                    // cleared once and the request is updated to 0. The frame counter restarts.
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

    /**
     * Shared by the YUV listener, configPreview (for the initial request value), onPause and
     * onCameraIdChanged.
     */
    private boolean mMaskDetected;
    /**
     * Written on the preview handler thread and read by the YUV listener.
     */
    private boolean mMaskDetectionOn;

    class PreviewHandler extends Handler {
        public static final int INIT = 0x01;
        public static final int RELEASE = 0x02;
        public static final int UPDATE = 0x03;

        public PreviewHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case INIT:
                    // INIT requires a front camera, the mask detection preference set to "on" and
                    // product support. Otherwise the detector is uninitialized.
                    mMaskDetectionOn = isFrontCam() && "on".equals(getPreferenceValueForKey("pref_camera_mask_detection")) && ProductConfig.isSupportMaskDetection;
                    if (mMaskDetectionOn) {
                        MaskDetectionUtil.init(true);
                    } else {
                        MaskDetectionUtil.unInit();
                    }
                    // Set only after the detector is initialized or uninitialized, so the listener
                    // never analyzes frames before that step.
                    mPreviewInit = true;
                    break;
                case RELEASE:
                    mPreviewInit = false;
                    MaskDetectionUtil.unInit();
                    mYuvPreview.release();
                    break;
                case UPDATE:
                    String value = (String) msg.obj;
                    if (value == null) {
                        break;
                    }
                    switch (msg.arg1) {
                        // setting index of the mask detection preference
                        case 76:
                            // Uses the new preference value instead of reading the stored
                            // preference, so the change applies before the next INIT.
                            mMaskDetectionOn = isFrontCam() && "on".equals(value) ;
                            if (mMaskDetectionOn) {
                                MaskDetectionUtil.init(true);
                            } else {
                                MaskDetectionUtil.unInit();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }
}
