/*
 * Sets up a camera2 session for macro shooting with a texture preview, a smaller YUV analysis
 * stream, YUV, JPEG and RAW capture outputs, and a raw super-resolution helper. Analysis frames
 * drive HDR and night-scene detection, using the last preview result that
 * onPreviewCaptureCompleted cached. Those results feed analytics and the super-resolution capture.
 * A shutter press takes the super-resolution path when the SFE status read in configOutputStream
 * is 0 and the helper exists; otherwise it takes a direct JPEG capture when no filter or watermark
 * is on, or a YUV capture that is filtered and then compressed or handed to post-processing.
 * configOutputStream must run before configPreview and getSessionType, and the detection helpers
 * exist only after the first preview frame.
 */
package com.taltato.camera.mode;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.filter.Effects;
import com.taltato.camera.filter.FilterUtil;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.analytics.CapturePhotoInfo;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.VendorTagUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class MacroMode extends AbstractModeImpl {
    private static final String TAG = "MacroMode";
    /**
     * True when the last analysis frame's HDR detection score was above zero; read by the shutter
     * path for analytics and passed to super-resolution capture.
     */
    private boolean mHdrDetectResult;
    protected HdrDetectionHelper mHdrDetectionHelper;
    /**
     * Night-scene result from NightModeHelper; any value above zero counts as a night scene when
     * photo info is built.
     */
    private int mNightScene;
    private int mPreviewHeight;
    private int mPreviewWidth;
    /**
     * Read from the setting proxy in configOutputStream; 0 turns on the super-resolution preview
     * and capture path, and 1 selects the other session type in getSessionType.
     */
    private int mSfeStatus;
    protected NightModeHelper mSuperNightHelper;
    /**
     * Latest preview result whose first QC_CCM_RATIONAL entry is a number; stays null until one
     * arrives, and while null the analysis listener skips detection and capture analytics omit
     * sensor values.
     */
    private TotalCaptureResult mPreviewResult = null;
    /**
     * Set when a preview-derived thumbnail is stored before the real JPEG, and cleared once both
     * the JPEG and its capture result are in; OR'ed into isModeAllowPreviewPhoto.
     */
    private boolean mShot2SeeAllowPreview = false;
    /**
     * Receives analysis-stream frames on the thread from getPreviewHandler, so detection work
     * stays off the module handler.
     */
    private final YuvPreview.OnImageAvailableListener mPreviewYuvListener = new YuvPreview.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReaderReference imageReaderReference) {
            // Inside the anonymous class, this is the listener instance, so the lock serializes
            // listener calls only and is not the MacroMode monitor used elsewhere.
            synchronized (this) {
                // Takes the newest queued frame and skips older ones; when nothing is pending it
                // returns before any decrement, since no reference was acquired.
                ImageReaderReference.ImageReference imageReferenceAcquireLatestImage = imageReaderReference.acquireLatestImage();
                if (imageReferenceAcquireLatestImage == null) {
                    return;
                }
                MacroMode.this.onFrameAvailable();
                // These fields hold the analysis stream size, which is usually half the preview
                // size, not the texture preview size.
                MacroMode.this.mPreviewWidth = imageReferenceAcquireLatestImage.getWidth();
                MacroMode.this.mPreviewHeight = imageReferenceAcquireLatestImage.getHeight();
                // The three plane buffers and the first two row strides go straight to the HDR
                // detector, which receives no pixel stride.
                ByteBuffer buffer = imageReferenceAcquireLatestImage.getPlanes()[0].getBuffer();
                ByteBuffer buffer2 = imageReferenceAcquireLatestImage.getPlanes()[1].getBuffer();
                ByteBuffer buffer3 = imageReferenceAcquireLatestImage.getPlanes()[2].getBuffer();
                int rowStride = imageReferenceAcquireLatestImage.getPlanes()[0].getRowStride();
                int rowStride2 = imageReferenceAcquireLatestImage.getPlanes()[1].getRowStride();
                // Adds a quarter turn to the display orientation and wraps the result into 0 to
                // 359, so 270 becomes 0 and 90 becomes 180.
                int displayOrientation = (MacroMode.this.getDisplayOrientation() + 90) % 360;
                if (MacroMode.this.mPreviewResult != null) {
                    float luxIndex = SettingCharacteristics.getLuxIndex(MacroMode.this.mPreviewResult);
                    float adrcGain = SettingCharacteristics.getAdrcGain(MacroMode.this.mPreviewResult);
                    float ir = SettingCharacteristics.getIR(MacroMode.this.mPreviewResult);
                    int superMacroCameraId = Utils.getSuperMacroCameraId();
                    // Run HDR and night scene detection on the analysis frame
                    if (MacroMode.this.mHdrDetectionHelper != null && MacroMode.this.mSuperNightHelper != null) {
                        float[] aeCustomCalcInfo = SettingCharacteristics.tryGet(MacroMode.this.mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
                        // Element 10 of the vendor AE array is used only when the remote switch
                        // equals 1 and the array exists; for example, with the switch at 0 the
                        // detector gets -1.
                        int aeCalcInfo = NTCameraConfigCenter.NT_HDRD_SWITCH == 1 && aeCustomCalcInfo != null ? (int) aeCustomCalcInfo[10] : -1;
                        MacroMode.this.mHdrDetectResult = MacroMode.this.mHdrDetectionHelper.checkHdrDetectionResult(buffer, buffer2, buffer3, MacroMode.this.mPreviewWidth, MacroMode.this.mPreviewHeight, rowStride, rowStride2, displayOrientation, luxIndex, adrcGain, ir, superMacroCameraId, false, aeCalcInfo) > 0;
                        MacroMode macroMode = MacroMode.this;
                        // Night detection takes the HDR result and exposure percentages just
                        // computed, so it has to run after the HDR check.
                        macroMode.mNightScene = macroMode.mSuperNightHelper.checkNightSceneMode(superMacroCameraId, MacroMode.this.mPreviewResult, MacroMode.this.mHdrDetectResult, MacroMode.this.mHdrDetectionHelper.getExpPercent());
                    }
                }
                // Released only after detection, because the detector reads the plane buffers
                // directly.
                imageReferenceAcquireLatestImage.decrement();
            }
        }
    };
    /**
     * Field initializers run after the superclass constructor returns, so these use cases see
     * whatever module reference and requester it stored.
     */
    private final TexturePreview mTexturePreview = new TexturePreview(this.mModuleReference, this.mModuleRequester);
    /**
     * Built in the constructor rather than inline; it is the analysis stream whose frames feed
     * mPreviewYuvListener.
     */
    private final YuvPreview mYuvPreview;
    private final YuvImageCapture mYuvImageCapture = new YuvImageCapture(this.mModuleReference, this.mModuleRequester, 35, 2);
    private final JpegImageCapture mJpegImageCapture = new JpegImageCapture(this.mModuleReference, this.mModuleRequester, 2);
    private RawImageCapture mRawImageCapture = new RawImageCapture(this.mModuleReference, this.mModuleRequester, 32, 45);
    /**
     * Set to null in onDestroy; every later use is guarded by a null check.
     */
    private RawSuperResolutionHelper mRawSuperResolutionHelper;
    /**
     * Created lazily by getPreviewHandler under the MacroMode monitor, and its looper is quit in
     * onDestroy.
     */
    private Handler mPreviewHandler = null;

    public MacroMode(int modeId, IModuleReference moduleReference, IModuleRequester iModuleRequester) {
        super(modeId, moduleReference, iModuleRequester);
        this.mRawSuperResolutionHelper = new RawSuperResolutionHelper(moduleReference, iModuleRequester, this.mOutputInterface, this);
        this.mYuvPreview = new YuvPreview(this.mModuleReference, this.mModuleRequester, 35, 5);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size previewSize, Size pictureSize, CaptureRequest.Builder captureRequestBuilder) {
        // Outputs are added in a fixed order (texture, YUV, JPEG, RAW, then anything the
        // super-resolution helper adds, then analysis), and the list is returned in that order.
        ArrayList<OutputConfiguration> arrayList = new ArrayList<>();
        this.mTexturePreview.configOutputStream(arrayList, surfaceTexture, previewSize, captureRequestBuilder);
        this.mYuvImageCapture.configOutputStream(arrayList, surfaceTexture, pictureSize, captureRequestBuilder);
        this.mJpegImageCapture.configOutputStream(arrayList, surfaceTexture, pictureSize, captureRequestBuilder);
        this.mRawImageCapture.configOutputStream(arrayList, surfaceTexture, pictureSize, captureRequestBuilder);
        // SFE status is captured here once per session setup and copied into the macro-specific
        // setting, so configPreview and the shutter path use this value.
        this.mSfeStatus = this.mModuleReference.getSettingProxy().getSfeStatus();
        this.mModuleReference.getSettingProxy().setMacroSfeStatus(this.mSfeStatus);
        // The helper receives the shared list and the RAW capture use case, so it can add its own
        // outputs or reuse the RAW one.
        this.mRawSuperResolutionHelper.configOutputStream(surfaceTexture, previewSize, pictureSize, captureRequestBuilder, arrayList, this.mRawImageCapture);
        // Analysis target is half the preview in each dimension, e.g. 1920x1080 gives 960x540,
        // matched against supported sizes for the same format the analysis stream uses.
        Size ratioSize = new Size(previewSize.getWidth() / 2, previewSize.getHeight() / 2);
        Optional<Size> optimalAnalysisSize = SettingUtils.getOptimalAnalysisSize(this.mModuleReference.getSettingProxy().getSettingCharacteristics().getSupportPictureSizes(35), ratioSize);
        // Falls back to the full preview size when no suitable analysis size is found.
        this.mYuvPreview.configOutputStream(arrayList, surfaceTexture, optimalAnalysisSize.orElse(previewSize), captureRequestBuilder);
        // The AE frame-rate range is looked up per mode and camera id and written into the shared
        // request builder.
        Range<Integer> targetFpsRange = this.mModuleReference.getSettingProxy().getSettingCharacteristics().getAeTargetFpsRange(this.mModeId, this.mModuleRequester.getCameraId());
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, targetFpsRange);
        return arrayList;
    }

    /**
     * Starts one handler thread on first use; synchronized so two concurrent first calls cannot
     * start two threads, and after onDestroy clears it, a later call starts a new one.
     */
    private synchronized Handler getPreviewHandler() {
        if (this.mPreviewHandler == null) {
            HandlerThread handlerThread = new HandlerThread("MarcoPreviewHandler");
            handlerThread.start();
            this.mPreviewHandler = new Handler(handlerThread.getLooper());
        }
        return this.mPreviewHandler;
    }

    @Override
    public void configPreview(CameraCaptureSession cameraCaptureSession, CaptureRequest.Builder captureRequestBuilder, List<OutputConfiguration> list, SurfaceTexture surfaceTexture) {
        this.mTexturePreview.configPreview(cameraCaptureSession, captureRequestBuilder, list, surfaceTexture);
        // Registers the analysis listener on the dedicated handler thread created by
        // getPreviewHandler.
        this.mYuvPreview.configPreviewEx(captureRequestBuilder, this.mPreviewYuvListener, getPreviewHandler());
        // Only when SFE status is 0 does the preview also get super-resolution setup and the
        // SR-enable vendor key set to 1 on the same builder.
        if (this.mSfeStatus == 0) {
            this.mRawSuperResolutionHelper.configPreview(cameraCaptureSession, captureRequestBuilder, list, surfaceTexture);
            captureRequestBuilder.set(SettingCharacteristics.NT_SR_ENABLE, 1);
        }
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        // Null checks make repeated first-frame callbacks reuse the existing helpers; before this
        // runs, the analysis listener skips detection, and onShutterButtonClick reads exposure
        // percentages from mHdrDetectionHelper without a null check.
        if (this.mHdrDetectionHelper == null) {
            this.mHdrDetectionHelper = new HdrDetectionHelper(this.mModuleReference, this.mModuleRequester);
            this.mHdrDetectionHelper.init();
        }
        if (this.mSuperNightHelper == null) {
            this.mSuperNightHelper = new NightModeHelper(this.mModuleReference, this.mModuleRequester, this.mOutputInterface, this);
        }
        // Super-resolution init is posted to the post-processing center and sized from the RAW
        // reader; uninit before init resets any earlier state for the current size.
        CapturePostProcessingCenter.getInstance().post(new Runnable() {
            @Override
            public void run() {
                int width = MacroMode.this.mRawImageCapture.getImageReader().getWidth();
                int height = MacroMode.this.mRawImageCapture.getImageReader().getHeight();
                // Checked inside the task because onDestroy may have cleared the helper before the
                // task runs.
                if (MacroMode.this.mRawSuperResolutionHelper != null) {
                    MacroMode.this.mRawSuperResolutionHelper.uninit();
                    MacroMode.this.mRawSuperResolutionHelper.init(width, height);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Use cases and helpers are released after the base teardown, then the preview thread is
        // stopped.
        super.onDestroy();
        this.mTexturePreview.release();
        RawSuperResolutionHelper rawSuperResolutionHelper = this.mRawSuperResolutionHelper;
        if (rawSuperResolutionHelper != null) {
            rawSuperResolutionHelper.release();
            this.mRawSuperResolutionHelper = null;
        }
        this.mYuvImageCapture.release();
        this.mJpegImageCapture.release();
        HdrDetectionHelper hdrDetectionHelper = this.mHdrDetectionHelper;
        if (hdrDetectionHelper != null) {
            hdrDetectionHelper.uninit();
        }
        YuvPreview yuvPreview = this.mYuvPreview;
        if (yuvPreview != null) {
            yuvPreview.release();
        }
        // Uses the same monitor as getPreviewHandler; quitSafely lets already queued analysis
        // messages finish before the looper stops.
        synchronized (this) {
            if (this.mPreviewHandler != null) {
                this.mPreviewHandler.getLooper().quitSafely();
                this.mPreviewHandler = null;
            }
        }
        RawSuperResolutionHelper rawSuperResolutionHelper2 = this.mRawSuperResolutionHelper;
        if (rawSuperResolutionHelper2 != null) {
            rawSuperResolutionHelper2.release();
        }
    }

    /**
     * Turns on multi-frame noise reduction for the super macro physical camera, using the vendor
     * key that matches the platform, and turns off ZSL on the request.
     */
    private void configMFNR(final CaptureRequest.Builder captureRequestBuilder) {
        try {
            String physicalCameraId = String.valueOf(Utils.getSuperMacroCameraId());
            captureRequestBuilder.setPhysicalCameraKey(CaptureRequest.NOISE_REDUCTION_MODE, 2, physicalCameraId);
            if (ProductConfig.isQCOM) {
                captureRequestBuilder.setPhysicalCameraKey(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 1, physicalCameraId);
            } else if (ProductConfig.isMTK) {
                captureRequestBuilder.setPhysicalCameraKey(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 255, physicalCameraId);
            }
            SettingCharacteristics.setPlatformMfnrRequest(captureRequestBuilder, true);
            captureRequestBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "capture can`t find vendor tag: ");
        }
    }

    @Override
    public boolean onShutterButtonClick() {
        // Refuses a new shot while the camera is closed or any capture path or helper reports it
        // is busy.
        if (!isOpened() || isCapturing()) {
            return false;
        }
        final CaptureRequest.Builder builderCreateCaptureRequestBuilder = createCaptureRequestBuilder(getCameraDevice());
        if (builderCreateCaptureRequestBuilder == null) {
            return false;
        }
        // Snapshot of the cached preview result, so later preview updates cannot change what this
        // shot reports or passes on.
        TotalCaptureResult totalCaptureResult = this.mPreviewResult;
        this.mTexturePreview.configCaptureRequestBuilder(builderCreateCaptureRequestBuilder);
        int filterId = this.mModuleRequester.getFilterId();
        int waterMarkStatus = getWaterMarkStatus();
        // JPEG capture needs both filter id and watermark status at or below zero; e.g. filter 0
        // and watermark 0 take the JPEG path, while filter 3 takes the YUV path.
        boolean useJpegCapture = filterId <= 0 && waterMarkStatus <= 0;
        String sessionId = UUID.randomUUID().toString();
        // A 1x2 array: slot [0][0] holds the real JPEG and slot [0][1] the thumbnail JPEG built
        // from the preview shot; the outer array lets the callbacks write into it.
        final JpegData[][] jpegDataArr = (JpegData[][]) Array.newInstance(JpegData.class, 1, 2);
        final Bitmap[] bitmapArr = new Bitmap[1];
        int displayOrientation = getDisplayOrientation();
        SizeF sizeF = this.mModuleReference.getSettingProxy().getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        LogUtil.i(TAG, "onShutterButtonClick: mSfeStatus = " + this.mSfeStatus);
        int evValue = this.mModuleReference.getFeatureManager().getEvValue();
        CapturePhotoInfo capturePhotoInfo2 = new CapturePhotoInfo();
        capturePhotoInfo2.setPhotoMode(getModeId());
        // The exposure-adjust flag is 1 whenever the EV value is non-zero, and the raw EV is
        // logged alongside it.
        capturePhotoInfo2.setExposure_adjust(evValue == 0 ? 0 : 1);
        capturePhotoInfo2.setExposure_new(evValue);
        capturePhotoInfo2.setTimer(capturePhotoInfo2.convertTimerValue(getPreferenceValueForKey("pref_camera_self_timer_key")));
        capturePhotoInfo2.setColor_mode(0);
        // The effect name is looked up by filter id, so the id has to be a valid index into
        // EffectNameString.
        capturePhotoInfo2.setFilter(Effects.EffectNameString[this.mModuleRequester.getFilterId()]);
        capturePhotoInfo2.setRatio(capturePhotoInfo2.convertRatio(SettingCharacteristics.calculateRatio(this.mModuleReference.getSettingProxy().getPreviewSize())));
        capturePhotoInfo2.setMotion(0);
        capturePhotoInfo2.setCamera_id(getPhysicalCameraId(totalCaptureResult));
        capturePhotoInfo2.setZoom_ratio(Utils.floatValueConvert(getZoomRatio()));
        capturePhotoInfo2.setImage_quality(0);
        capturePhotoInfo2.setFlash(CapturePhotoInfo.convertFlashMode(this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key")));
        String preferenceValueFromKey = this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key");
        // HDR analytics value: force maps to 3, off to 0, otherwise 2 when detection fired and 1
        // when it did not.
        if ("force".equals(preferenceValueFromKey)) {
            capturePhotoInfo2.setHdr(3);
        } else if (preferenceValueFromKey.equalsIgnoreCase("off")) {
            capturePhotoInfo2.setHdr(0);
        } else {
            capturePhotoInfo2.setHdr(this.mHdrDetectResult ? 2 : 1);
        }
        // Night analytics value: preference off maps to 2, a detected night scene to 1, otherwise
        // 0.
        if (getPreferenceValueForKey("pref_photo_night_key").equalsIgnoreCase("off")) {
            capturePhotoInfo2.setNightmode(2);
        } else if (this.mNightScene > 0) {
            capturePhotoInfo2.setNightmode(1);
        } else {
            capturePhotoInfo2.setNightmode(0);
        }
        NTCameraDataTracking.getInstance().trackingData("photo_info", capturePhotoInfo2.toString());
        // The super-resolution path returns here, after photo_info is tracked but before
        // capture_info is built, so capture_info is not sent for it.
        if (this.mSfeStatus == 0 && this.mRawSuperResolutionHelper != null) {
            float zoomRatio = getZoomRatio();
            int cameraId = this.mModuleReference.getSettingProxy().getCameraId();
            return this.mRawSuperResolutionHelper.onShutterButtonClick(totalCaptureResult, cameraId, builderCreateCaptureRequestBuilder, this.mNightScene, this.mHdrDetectResult, this.mTexturePreview, zoomRatio, this.mHdrDetectionHelper.getExpPercent(), -1);
        }
        // Delivers one preview frame per shot; it becomes a bitmap thumbnail and a quality-90 JPEG
        // in slot [0][1].
        PreviewShotCallback previewShotCallback = new PreviewShotCallback(displayOrientation, 1.0F, false, WaterMarkManager.isWaterMarkLabel(waterMarkStatus)) {
            @Override
            public void onOneShotPreviewFrameData(ByteBuffer byteBuffer, int width, int height) {
                if (byteBuffer != null) {
                    bitmapArr[0] = AbstractModeImpl.createThumbFromByteBuffer(byteBuffer, width, height);
                    jpegDataArr[0][1] = BitmapUtils.compressJpeg(bitmapArr[0], 90, 0);
                    // Show the preview thumbnail only if the real JPEG has not arrived yet
                    if (jpegDataArr[0][0] == null) {
                        // run() is called directly, so storing happens synchronously on the thread
                        // that delivers the preview frame, not on another thread.
                        new Runnable() {
                            @Override
                            public void run() {
                                MacroMode.this.addPhotoToStorage(sessionId, jpegDataArr[0], null, "", -1, filterId, bitmapArr[0]);
                                MacroMode.this.mShot2SeeAllowPreview = true;
                            }
                        }.run();
                    }
                }
            }
        };
        CaptureDataTrackingInfo captureDataTrackingInfo2 = new CaptureDataTrackingInfo();
        captureDataTrackingInfo2.setModeId(getModeId());
        captureDataTrackingInfo2.setCameraId(this.mModuleRequester.getCameraId());
        captureDataTrackingInfo2.setFilterId(filterId);
        captureDataTrackingInfo2.setZoomRatio(this.mModuleReference.getFeatureManager().getZoomRatio());
        captureDataTrackingInfo2.setFlashMode(this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        captureDataTrackingInfo2.setWaterMarkStatus(getWaterMarkStatus());
        // Face count, colour temperature, ISO and IR are recorded only when a cached preview
        // result exists.
        if (totalCaptureResult != null) {
            Face[] faceArr = totalCaptureResult.get(CaptureResult.STATISTICS_FACES);
            if (faceArr != null) {
                captureDataTrackingInfo2.setFaceNum(faceArr.length);
            }
            float wbColorTemperatureValue = VendorTagUtil.getWbColorTemperatureValue(totalCaptureResult);
            int iso = totalCaptureResult.get(CaptureResult.SENSOR_SENSITIVITY).intValue();
            captureDataTrackingInfo2.setCct(wbColorTemperatureValue);
            captureDataTrackingInfo2.setIso(iso);
            captureDataTrackingInfo2.setIr(SettingCharacteristics.getIR(totalCaptureResult));
        }
        captureDataTrackingInfo2.setHdrStatus(this.mHdrDetectResult ? 1 : 0);
        captureDataTrackingInfo2.setPreviewRatio(SettingCharacteristics.calculateRatio(this.mModuleReference.getSettingProxy().getPreviewSize()));
        // Index 0 of the exposure percentages is recorded as over-exposure and index 1 as
        // under-exposure.
        captureDataTrackingInfo2.setOverExp(this.mHdrDetectionHelper.getExpPercent()[0]);
        captureDataTrackingInfo2.setUnderExp(this.mHdrDetectionHelper.getExpPercent()[1]);
        if (totalCaptureResult != null) {
            captureDataTrackingInfo2.setLuxIndex(SettingCharacteristics.getLuxIndex(totalCaptureResult));
        }
        this.mModuleReference.getCameraDataTracking().trackingData("capture_info", captureDataTrackingInfo2.toString());
        if (useJpegCapture) {
            this.mJpegImageCapture.configCaptureRequestBuilder(builderCreateCaptureRequestBuilder);
            configMFNR(builderCreateCaptureRequestBuilder);
            // One-element holder so the capture callback can publish its result to the image
            // listener.
            final TotalCaptureResult[] totalCaptureResultArr = new TotalCaptureResult[1];
            CameraCaptureSession.CaptureCallback jpegCaptureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult2) {
                    totalCaptureResultArr[0] = totalCaptureResult2;
                    // The photo is stored by whichever of the result callback or the image
                    // listener runs second, since each checks whether the other has already
                    // arrived.
                    if (jpegDataArr[0][0] != null) {
                        MacroMode.this.addPhotoToStorage(sessionId, jpegDataArr[0], null, "", 0, filterId, null);
                        MacroMode.this.mShot2SeeAllowPreview = false;
                    }
                }
            };
            return this.mJpegImageCapture.capture(builderCreateCaptureRequestBuilder.build(), jpegCaptureCallback, new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    LogUtil.i(MacroMode.TAG, "onImageAvailable: mJpegImageCapture");
                    // Bytes are copied out before close() so the image returns to the reader while
                    // the copy is kept for storage.
                    Image imageAcquireLatestImage = imageReader.acquireLatestImage();
                    ByteBuffer buffer = imageAcquireLatestImage.getPlanes()[0].getBuffer();
                    byte[] bArr = new byte[buffer.remaining()];
                    buffer.get(bArr);
                    int width = imageAcquireLatestImage.getWidth();
                    int height = imageAcquireLatestImage.getHeight();
                    imageAcquireLatestImage.close();
                    JpegData[][] jpegDataArr2 = jpegDataArr;
                    // This path stamps the JPEG with wall-clock milliseconds, while the YUV path
                    // uses the sensor timestamp in microseconds.
                    jpegDataArr2[0][0] = new JpegData(bArr, System.currentTimeMillis(), width, height);
                    if (totalCaptureResultArr[0] != null) {
                        MacroMode.this.addPhotoToStorage(sessionId, jpegDataArr[0], null, "", 0, filterId, null);
                        MacroMode.this.mShot2SeeAllowPreview = false;
                    }
                }
            }, previewShotCallback, this.mModuleReference.getHandler());
        }
        LogUtil.w(TAG, "onShutterButtonClick: use YuvCapture");
        this.mYuvImageCapture.configCaptureRequestBuilder(builderCreateCaptureRequestBuilder);
        configMFNR(builderCreateCaptureRequestBuilder);
        // Mirroring applies only to a front camera with mirroring enabled.
        boolean mirror = isFrontCam() && isMirror();
        final int captureOrientation = getCaptureOrientation();
        final TotalCaptureResult[] totalCaptureResultArr = new TotalCaptureResult[1];
        final JpegData[] jpegDataArr2 = new JpegData[1];
        // The post-processing task is fed only when a watermark is on; it is posted once both the
        // image and the capture result have been added.
        final PostProcessTask postProcessTask2 = new PostProcessTask(this.mModuleReference, sessionId, captureOrientation, mirror, filterId, 1, 1);
        postProcessTask2.setCaptureOrientation(captureOrientation);
        postProcessTask2.setLocation(this.mModuleReference.getSettingProxy().getCurLocation());
        postProcessTask2.setPostProcessCallback(new CapturePostProcessingCenter.PostProcessCallback() {
            @Override
            public void onEnd(PostProcessTask postProcessTask3) {
                MacroMode.this.updatePhotoToStorage(postProcessTask3);
            }
        });
        // Without a watermark, this callback and the image listener each call
        // addPhotoAndExifToStorage with what the other has stored so far, which may still be null.
        CameraCaptureSession.CaptureCallback yuvCaptureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult2) {
                LogUtil.i(MacroMode.TAG, "onCaptureCompleted: mYuvImageCapture");
                totalCaptureResultArr[0] = totalCaptureResult2;
                // Watermark status is read again at callback time rather than taken from the value
                // captured at shutter press.
                if (MacroMode.this.getWaterMarkStatus() > 0) {
                    postProcessTask2.addCaptureResults(totalCaptureResult2);
                    if (postProcessTask2.isDataReady()) {
                        CapturePostProcessingCenter.getInstance().postTask(postProcessTask2);
                        return;
                    }
                    return;
                }
                MacroMode.this.addPhotoAndExifToStorage(jpegDataArr2[0], totalCaptureResultArr[0], filterId);
            }
        };
        ImageReader.OnImageAvailableListener yuvImageAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                // Returns without work when the reader has no image.
                Image imageAcquireLatestImage = imageReader.acquireLatestImage();
                if (imageAcquireLatestImage == null) {
                    return;
                }
                long timestamp = imageAcquireLatestImage.getTimestamp();
                // Sensor nanoseconds become microseconds for JpegData, e.g. 1,234,567,000 ns gives
                // 1,234,567.
                long timestampMicros = timestamp / 1000L;
                // Rotation and mirroring are applied during conversion, so later filtering and
                // encoding work on an upright frame.
                YuvImage yuvImageConvImageToYuvImage = YuvUtils.convImageToYuvImage(-1, imageAcquireLatestImage, captureOrientation, mirror);
                if (filterId > 0) {
                    // The filter writes back into the same YUV array it reads from.
                    FilterUtil.applyFilter(yuvImageConvImageToYuvImage.getYuvData(), yuvImageConvImageToYuvImage.getYuvData(), filterId, yuvImageConvImageToYuvImage.getWidth(), yuvImageConvImageToYuvImage.getHeight());
                }
                // The camera image is closed once converted, because everything after this uses
                // the YuvImage copy.
                imageAcquireLatestImage.close();
                if (MacroMode.this.getWaterMarkStatus() > 0) {
                    postProcessTask2.setSensorPhysicalSize(sizeF);
                    postProcessTask2.setWaterMarkStatus(waterMarkStatus);
                    postProcessTask2.addImage(new ImageBuffer(yuvImageConvImageToYuvImage.getYuvFormat(), yuvImageConvImageToYuvImage.getWidth(), yuvImageConvImageToYuvImage.getHeight(), yuvImageConvImageToYuvImage.getYuvData(), timestamp));
                    // The YUV-to-JPEG step is added so post-processing encodes the watermarked
                    // frame.
                    postProcessTask2.addTask(CapturePostProcessingCenter.YUV2JPEG);
                    if (postProcessTask2.isDataReady()) {
                        CapturePostProcessingCenter.getInstance().postTask(postProcessTask2);
                        return;
                    }
                    return;
                }
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int width = yuvImageConvImageToYuvImage.getWidth();
                int height = yuvImageConvImageToYuvImage.getHeight();
                // The whole frame is compressed at quality 95.
                yuvImageConvImageToYuvImage.compressToJpeg(new Rect(0, 0, width, height), 95, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                jpegDataArr2[0] = new JpegData(byteArray, timestampMicros, width, height);
                MacroMode.this.addPhotoAndExifToStorage(jpegDataArr2[0], totalCaptureResultArr[0], filterId);
            }
        };
        return this.mYuvImageCapture.capture(builderCreateCaptureRequestBuilder.build(), yuvCaptureCallback, yuvImageAvailableListener, previewShotCallback, this.mModuleReference.getHandler());
    }

    @Override
    public boolean onLongPressShutterButton() {
        // When long-press burst is turned off, the press is accepted with true and nothing starts.
        if (this.mModuleReference.getSettingProxy().isLongPressContinuousShot()) {
            // Burst is refused while a filter is on; the UI is sent a message and false is
            // returned.
            if (this.mModuleRequester.isFilterOn()) {
                this.mModuleReference.getModuleOutput().postMessageToUi(10320, null, 0, 0);
                return false;
            }
            return this.mJpegImageCapture.startContinuousShot(new JpegImageCapture.ContinuousShotCallback() {
                private long mShotId;

                @Override
                public void onContinuousShotStarted() {
                    MacroMode.this.mModuleReference.getSettingProxy().handleFlashStateChanged(201, false);
                    // Wall-clock time at start serves as the id that groups every frame of this
                    // burst.
                    this.mShotId = System.currentTimeMillis();
                    MacroMode.this.mModuleReference.getModuleOutput().onContinuousShotStarted();
                    MacroMode.this.playSound(3);
                }

                @Override
                public void onContinuousShotStopped() {
                    MacroMode.this.mModuleReference.getModuleOutput().onContinuousShotStopped();
                    MacroMode.this.playSound(3);
                }

                @Override
                public void onContinuousShotDataReceived(JpegData jpegData, int current) {
                    // The last argument is true only for the first frame of the burst.
                    MacroMode.this.addPhotoToStorage(jpegData, current, this.mShotId, "", current == 1);
                    MacroMode.this.mModuleReference.getModuleOutput().updateContinuousShotNum(String.valueOf(current));
                }

                @Override
                public Surface getPreviewSurface() {
                    return MacroMode.this.mTexturePreview.getSurface();
                }
            });
        }
        return true;
    }

    @Override
    public synchronized void onLongPressShutterButtonCanceled() {
        if (this.mJpegImageCapture.isPhotoLongCapturing()) {
            this.mJpegImageCapture.stopContinuousShot();
        }
    }

    @Override
    public void onPreviewCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult) {
        super.onPreviewCaptureCompleted(cameraCaptureSession, captureRequest, totalCaptureResult);
        // Only results whose first colour-correction rational is present and not NaN replace the
        // cache; others leave the previous result in place.
        Rational[] rationalArr = totalCaptureResult.get(SettingCharacteristics.QC_CCM_RATIONAL);
        if (rationalArr != null && rationalArr.length > 0 && !rationalArr[0].isNaN()) {
            this.mPreviewResult = totalCaptureResult;
        }
    }

    @Override
    public boolean isCapturing() {
        // Busy if the base mode, either capture use case, or the super-resolution helper is
        // mid-capture; onShutterButtonClick uses this to block new shots.
        if (super.isCapturing() || this.mJpegImageCapture.isCapturing() || this.mYuvImageCapture.isCapturing()) {
            return true;
        }
        RawSuperResolutionHelper rawSuperResolutionHelper = this.mRawSuperResolutionHelper;
        return rawSuperResolutionHelper != null && rawSuperResolutionHelper.isCapturing();
    }

    @Override
    public int getSessionType() {
        LogUtil.i(TAG, "getSessionType: mSfeStatus = " + this.mSfeStatus);
        // Only SFE status 1 selects the first session type; 0, or any other value, selects the
        // second, and the status is whatever configOutputStream last read.
        if (this.mSfeStatus == 1) {
            return 36881;
        }
        return 36871;
    }

    @Override
    public boolean isModeAllowPreviewPhoto() {
        // Preview-photo display is also allowed while a preview-derived thumbnail stands in for a
        // JPEG that has not arrived yet.
        return super.isModeAllowPreviewPhoto() || this.mShot2SeeAllowPreview;
    }

    @Override
    public boolean isSupportBurstCapture() {
        // Always true, matching the long-press continuous shot that onLongPressShutterButton
        // offers.
        return true;
    }
}
