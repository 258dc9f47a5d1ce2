/*
 * Runs a macro photo mode on the camera2 pipeline, with HDR and night-scene detection on preview
 * frames. configOutputStream registers the preview, YUV, JPEG, RAW and analysis streams and reads
 * mSfeStatus. configPreview and getSessionType both depend on mSfeStatus, so configOutputStream
 * must run before them. A YUV analysis listener, running on a lazily created handler thread, feeds
 * each preview frame and the latest stored preview result into the HDR and night helpers. Those
 * helpers are created on the first preview frame. onShutterButtonClick reads the detection results
 * and either hands off to the raw super-resolution helper or captures one JPEG or YUV frame,
 * saving it once both the image and its capture result have arrived.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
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
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.JpegImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.analytics.CapturePhotoInfo;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.VendorTagUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Owns one instance of each capture use case for the life of the mode, plus the detection state
 * shared between the analysis thread and the shutter path.
 */
public class MacroMode extends AbstractModeImpl {
    private static final String TAG = "MacroMode";

    private final TexturePreview mTexturePreview;
    private final YuvImageCapture mYuvImageCapture;
    private final JpegImageCapture mJpegImageCapture;
    private final YuvPreview mYuvPreview;
    /**
     * Not final, unlike the other use cases, and handed to the raw super-resolution helper during
     * stream configuration.
     */
    private  RawImageCapture mRawImageCapture;
    /**
     * Set to true when the preview-frame thumbnail is saved before the full JPEG exists, and back
     * to false when the full JPEG is saved; isModeAllowPreviewPhoto ORs it in.
     */
    private boolean mShot2SeeAllowPreview = false;
    /**
     * Holds only preview results whose first colour-correction entry is present and not NaN; read
     * by frame analysis and as the snapshot used for each capture.
     */
    private TotalCaptureResult mPreviewResult;
    /**
     * Read from settings in configOutputStream. The value 0 turns on the raw super-resolution
     * preview and capture path, and the value 1 selects the other session type.
     */
    private int mSfeStatus;
    /**
     * Size of the most recent analysis frame; overwritten on every frame the listener acquires.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Both helpers stay null until the first preview frame arrives, so frame analysis is skipped
     * before then.
     */
    protected HdrDetectionHelper mHdrDetectionHelper;
    protected NightModeHelper mSuperNightHelper;
    /**
     * Last detection outputs from the analysis thread; the shutter path reads whatever values were
     * written most recently.
     */
    private boolean mHdrDetectResult;
    private int mNightScene;
    private RawSuperResolutionHelper mRawSuperResolutionHelper;

    /**
     * Builds every use case up front. mOutputInterface comes from the superclass and is passed to
     * the raw super-resolution helper together with this mode.
     */
    public MacroMode(int id, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(id, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(mModuleReference, mModuleRequester);
        mYuvImageCapture = new YuvImageCapture(
                mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 2
        );
        mJpegImageCapture = new JpegImageCapture(mModuleReference, mModuleRequester, 2);
        mRawImageCapture = new RawImageCapture(mModuleReference, mModuleRequester, ImageFormat.RAW_SENSOR, 45);
        mRawSuperResolutionHelper = new RawSuperResolutionHelper(moduleReference,moduleRequester,mOutputInterface,this);
        mYuvPreview = new YuvPreview(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 5);
    }

    /**
     * Each use case appends its own OutputConfiguration to the shared list, in the order shown,
     * and may edit the preview request builder. The list is returned for session creation.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture drawSurfaceTexture,
                                                        Size previewSize, Size pictureSize,
                                                        CaptureRequest.Builder previewRequestBuilder) {
        List<OutputConfiguration> configurations = new ArrayList<>();
        mTexturePreview.configOutputStream(
                configurations, drawSurfaceTexture, previewSize, previewRequestBuilder);
        mYuvImageCapture.configOutputStream(
                configurations, drawSurfaceTexture, pictureSize, previewRequestBuilder);
        mJpegImageCapture.configOutputStream(configurations, drawSurfaceTexture, pictureSize, previewRequestBuilder);
        mRawImageCapture.configOutputStream(configurations, drawSurfaceTexture , pictureSize , previewRequestBuilder);
        // Copies the global SFE status into the macro-specific setting. configPreview,
        // onShutterButtonClick and getSessionType rely on this value being set here first.
        mSfeStatus = mModuleReference.getSettingProxy().getSfeStatus();
        mModuleReference.getSettingProxy().setMacroSfeStatus(mSfeStatus);
        mRawSuperResolutionHelper.configOutputStream(drawSurfaceTexture,
                previewSize ,pictureSize, previewRequestBuilder,configurations,mRawImageCapture);
        // The analysis stream targets half the preview size. For example, a 1920x1080 preview asks
        // for about 960x540.
        android.util.Size previewYuvSize = new android.util.Size(
                previewSize.getWidth() / 2, previewSize.getHeight() / 2
        );
        // Picks a supported YUV size near the half-size target. If the Optional is empty, it falls
        // back to the full preview size.
        android.util.Size yuv1 = SettingUtils.getOptimalAnalysisSize(
                mModuleReference.getSettingProxy().getSettingCharacteristics().getSupportPictureSizes(ImageFormat.YUV_420_888),
                previewYuvSize).orElse(previewSize);
        mYuvPreview.configOutputStream(configurations, drawSurfaceTexture, yuv1, previewRequestBuilder);

        // The AE target FPS range is looked up per mode and camera id, then written into the
        // preview request.
        Range<Integer> fps = mModuleReference.getSettingProxy().getSettingCharacteristics().getAeTargetFpsRange(mModeId, mModuleRequester.getCameraId());
        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps);
        return configurations;
    }

    private Handler mPreviewHandler;
    /**
     * The handler thread is created lazily and reused for all YUV preview callbacks until destroy.
     * The method is synchronized so that two callers cannot start two threads.
     */
    private synchronized Handler getPreviewHandler(){
        if (mPreviewHandler == null) {
            HandlerThread thread = new HandlerThread("MarcoPreviewHandler");
            thread.start();
            mPreviewHandler = new Handler(thread.getLooper());
        }
        return mPreviewHandler;
    }

    /**
     * Runs on the preview handler thread. acquireLatestImage skips any backlog, so detection
     * always sees the newest frame. When no image is available the listener returns with nothing
     * to release.
     */
    private final YuvPreview.OnImageAvailableListener mPreviewYuvListener =
            new YuvPreview.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReaderReference reference) {

            synchronized(this){
                ImageReaderReference.ImageReference image = reference.acquireLatestImage();
                if (image == null) {
                    return;
                }
                onFrameAvailable();
                mPreviewWidth = image.getWidth();
                mPreviewHeight = image.getHeight();
                // Planes 0, 1 and 2 of a YUV_420_888 image are Y, U and V. Only the Y and U row
                // strides are passed on.
                ByteBuffer yByteBuffer = image.getPlanes()[0].getBuffer();
                ByteBuffer uByteBuffer = image.getPlanes()[1].getBuffer();
                ByteBuffer vByteBuffer = image.getPlanes()[2].getBuffer();
                int yRowStride = image.getPlanes()[0].getRowStride();
                int uRowStride = image.getPlanes()[1].getRowStride();

                // Shifts the display orientation by a quarter turn. For example, 270 gives (270 +
                // 90) % 360 = 0.
                int orientation = (getDisplayOrientation() + 90) % 360;
                // Detection needs a stored preview result for the lux, ADRC, IR and flicker
                // readings, and both lazily created helpers.
                if (mPreviewResult != null) {
                    float luxindex = SettingCharacteristics.getLuxIndex(mPreviewResult);
                    float adrc = SettingCharacteristics.getAdrcGain(mPreviewResult);
                    float ir = SettingCharacteristics.getIR(mPreviewResult);
                    float brightness = SettingCharacteristics.getFlicker(mPreviewResult);
                    // Detection uses the super macro camera id rather than the session's camera
                    // id.
                    int mCameraId = Utils.getSuperMacroCameraId();
                    if (mHdrDetectionHelper != null && mSuperNightHelper != null) {
                        int hdrResult =
                                mHdrDetectionHelper.checkHdrDetectionResult(
                                        yByteBuffer, uByteBuffer, vByteBuffer,
                                        mPreviewWidth, mPreviewHeight,
                                        yRowStride, uRowStride, orientation,
                                        luxindex, adrc, ir, brightness, false , mCameraId,false,true);
                        // Any positive detector output counts as an HDR scene. The night check
                        // then uses that flag and the detector's exposure percentages.
                        mHdrDetectResult = hdrResult > 0;
                        mNightScene = mSuperNightHelper.checkNightSceneMode(
                                mCameraId, mPreviewResult, mHdrDetectResult,
                                mHdrDetectionHelper.getExpPercent());
                    }
                }
                // Releases this listener's reference on the frame. It is reached on every path
                // that acquired an image.
                image.decrement();
            }
        }
    };

    /**
     * Adds the analysis listener to every preview. When mSfeStatus is 0, it also sets up the raw
     * super-resolution preview and sets the NT_SR_ENABLE vendor key to 1 on preview requests.
     */
    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder previewRequestBuilder, List<OutputConfiguration> configurations, SurfaceTexture drawSurfaceTexture) {
        mTexturePreview.configPreview(session, previewRequestBuilder, configurations, drawSurfaceTexture);
        mYuvPreview.configPreviewEx(previewRequestBuilder, mPreviewYuvListener, getPreviewHandler());
        if (mSfeStatus == 0) {
            mRawSuperResolutionHelper.configPreview(session,previewRequestBuilder,configurations,drawSurfaceTexture);
            previewRequestBuilder.set(SettingCharacteristics.NT_SR_ENABLE,1);
        }
    }


    /**
     * The null checks create the HDR and night helpers only once, even if this callback fires
     * again. The raw helper is re-initialised each time on the post-processing thread, using the
     * RAW reader's dimensions.
     */
    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        if (mHdrDetectionHelper == null) {
            mHdrDetectionHelper = new HdrDetectionHelper(mModuleReference, mModuleRequester);
            mHdrDetectionHelper.init();
        }
        if (mSuperNightHelper == null) {
            mSuperNightHelper = new NightModeHelper(mModuleReference, mModuleRequester, mOutputInterface, this);
        }
        CapturePostProcessingCenter.getInstance().post(() -> {
            int width = mRawImageCapture.getImageReader().getWidth();
            int height = mRawImageCapture.getImageReader().getHeight();
            // The field is read when the posted task runs, not when it is posted. If onDestroy has
            // nulled the helper by then, the task does nothing.
            if (mRawSuperResolutionHelper != null) {
                // uninit comes before init, so a repeated first-frame callback does not initialise
                // the helper twice.
                mRawSuperResolutionHelper.uninit();
                mRawSuperResolutionHelper.init(width, height);
            }
        });
    }

    /**
     * Releases the use cases and helpers, then stops the analysis thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mTexturePreview.release();
        if (mRawSuperResolutionHelper != null) {
            mRawSuperResolutionHelper.release();
            mRawSuperResolutionHelper = null;
        }
        mYuvImageCapture.release();
        mJpegImageCapture.release();
        if (mHdrDetectionHelper != null) {
            mHdrDetectionHelper.uninit();
        }
        if (mYuvPreview != null) {
            mYuvPreview.release();
        }
        // Locks the same monitor as the synchronized getPreviewHandler, so a thread cannot be
        // created and stopped at the same time. quitSafely lets queued messages finish, and
        // clearing the field lets a later call start a fresh thread.
        synchronized (this) {
            if (mPreviewHandler != null) {
                mPreviewHandler.getLooper().quitSafely();
                mPreviewHandler = null;
            }
        }
        if (mRawSuperResolutionHelper !=null){
            mRawSuperResolutionHelper.release();
        }
    }

    /**
     * Requests high-quality noise reduction (mode value 2) and sets the vendor noise-reduction tag
     * on the super macro physical camera and on the logical request. Also turns off ZSL, so the
     * shot is not taken from the zero-shutter-lag buffer.
     */
    private void configMFNR(CaptureRequest.Builder builder) {
        try {
            String physicalId = String.valueOf(Utils.getSuperMacroCameraId());
            builder.setPhysicalCameraKey(
                    CaptureRequest.NOISE_REDUCTION_MODE, 2, physicalId);
            builder.setPhysicalCameraKey(
                    SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 1, physicalId);
            builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 1);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        }catch (IllegalArgumentException e){
            LogUtil.w(TAG, "capture can`t find vendor tag: " + SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION);
        }
    }

    /**
     * Returns false without capturing when the camera is not open, a capture is already in flight,
     * or no request builder can be made. Otherwise it returns the result of the chosen capture
     * path.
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
        setShutterTimeStamp();
        mModuleReference.getCameraDataTracking().trackingData(
                "capture", 1);
        mModuleReference.getCameraDataTracking().trackingData(
                "macro_capture", 1);

        // Snapshots the stored preview result, so later preview callbacks cannot change the values
        // used for this shot.
        TotalCaptureResult lastPreviewResult = mPreviewResult;
        mTexturePreview.configCaptureRequestBuilder(builder);

        int filterId = mModuleRequester.getFilterId();
        int waterMarkFlag = getWaterMarkStatus();
        // The JPEG stream is used only when neither a watermark nor a filter is active. For
        // example, filterId 3 with no watermark selects the YUV path, where the filter is applied
        // to raw pixels.
        boolean saveJpeg = true;
        if (waterMarkFlag > 0 || filterId > 0) {
            saveJpeg = false;
        }
        String sessionId = UUID.randomUUID().toString();
        // Slot 0 receives the full-resolution JPEG and slot 1 the thumbnail JPEG from the preview
        // frame. Arrays let the anonymous callbacks write to them.
        final JpegData[][] jpegData = new JpegData[1][2];
        final Bitmap[] quickThumb = new Bitmap[1];
        int orientation = getDisplayOrientation();
        SizeF sensorSize = mModuleReference.getSettingProxy().getCameraCharacteristics()
                .get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

        LogUtil.i(TAG, "onShutterButtonClick: mSfeStatus = " + mSfeStatus);

        int exValue  = mModuleReference.getFeatureManager().getEvValue();
        CapturePhotoInfo capturePhotoInfo = new CapturePhotoInfo();
        capturePhotoInfo.setPhotoMode(getModeId());
        // exposure_adjust is 1 whenever the EV value is nonzero. For example, EV -2 gives 1 and EV
        // 0 gives 0.
        capturePhotoInfo.setExposure_adjust(exValue == 0 ? 0 : 1);
        capturePhotoInfo.setExposure_new(exValue);
        capturePhotoInfo.setTimer(capturePhotoInfo.convertTimerValue(getPreferenceValueForKey(
                "pref_camera_self_timer_key")));
        capturePhotoInfo.setColor_mode(0);
        // The filter name is looked up by filterId as an index into the effect-name table.
        capturePhotoInfo.setFilter(Effects.EffectNameString[mModuleRequester.getFilterId()]);
        capturePhotoInfo.setRatio(capturePhotoInfo.convertRatio(
                SettingCharacteristics.calculateRatio(
                        mModuleReference.getSettingProxy().getPreviewSize())));
        capturePhotoInfo.setMotion(0);
        capturePhotoInfo.setCamera_id(getPhysicalCameraId(lastPreviewResult));
        capturePhotoInfo.setZoom_ratio(Utils.floatValueConvert(getZoomRatio()));
        capturePhotoInfo.setImage_quality(0);
        capturePhotoInfo.setFlash(CapturePhotoInfo.convertFlashMode(
                mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                        "pref_camera_flashmode_key")));
        // Maps the HDR preference to a tracking code: "force" gives 3, "off" gives 0, and the
        // automatic case gives 2 if HDR was detected, otherwise 1.
        String hdrFlag = mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_hdr_d_key");
        if("force".equals(hdrFlag)){//手动开启
            capturePhotoInfo.setHdr(3);
        }else  if(hdrFlag.equalsIgnoreCase("off")){//手动关闭
            capturePhotoInfo.setHdr(0);
        }else{//智能
            capturePhotoInfo.setHdr(mHdrDetectResult?2:1);
        }

        // Night codes: the preference "off" gives 2; otherwise a positive night-scene result gives
        // 1 and anything else gives 0.
        if(getPreferenceValueForKey("pref_photo_night_key")
                .equalsIgnoreCase("off")){//手动关闭
            capturePhotoInfo.setNightmode(2);
        }else if(mNightScene > 0){ // 智能开
            capturePhotoInfo.setNightmode(1);
        }else{//智能关
            capturePhotoInfo.setNightmode(0);
        }
        NTCameraDataTracking.getInstance().trackingData(
                "photo_info", capturePhotoInfo.toString());

        // With SFE status 0, the whole capture goes to the raw super-resolution helper. It
        // receives the preview snapshot, the detection results, the zoom and the Ultra HDR
        // preference, and its return value is returned from here.
        if (mSfeStatus == 0 && mRawSuperResolutionHelper!=null) {
            float zoom = getZoomRatio();
            int cameraId = mModuleReference.getSettingProxy().getCameraId();
            boolean useUltraHdr = "on".equals(mModuleRequester.getPreferenceValueForKey(
                    "pref_ultra_hdr"));
            return mRawSuperResolutionHelper.onShutterButtonClick(
                    lastPreviewResult, cameraId, builder, mNightScene, mHdrDetectResult, mTexturePreview, zoom,
                    mHdrDetectionHelper.getExpPercent(), -1, useUltraHdr);
        } else {
            // Receives one preview frame to use as a quick thumbnail, compressed to JPEG at
            // quality 90 into slot 1. If the full JPEG has not arrived yet, the photo is saved
            // right away with the thumbnail, and the preview-photo flag is set.
            PreviewShotCallback callback = new PreviewShotCallback(orientation, 1,
                    false, WaterMarkManager.isWaterMarkLabel(waterMarkFlag)) {
                @Override
                public void onOneShotPreviewFrameData(ByteBuffer previewFrameData, int width, int height) {
                    if (previewFrameData == null) {
                        return;
                    }
                    quickThumb[0] = createThumbFromByteBuffer(previewFrameData, width, height);
                    jpegData[0][1] = BitmapUtils.compressJpeg(quickThumb[0], 90, 0);
                    if (jpegData[0][0] == null) {
                        // save when jpeg is null
                        ((Runnable) () -> {
                            addPhotoToStorage(sessionId, jpegData[0], null, "", -1, filterId,
                                    quickThumb[0]);
                            mShot2SeeAllowPreview = true;
                        }).run();
                    }
                }
            };

            // Builds the capture analytics record. Face count, colour temperature, ISO, IR and lux
            // are filled in only when a preview snapshot exists.
            CaptureDataTrackingInfo trackingData = new CaptureDataTrackingInfo();
            trackingData.setModeId(getModeId());
            trackingData.setCameraId(mModuleRequester.getCameraId());
            trackingData.setFilterId(filterId);
            trackingData.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
            trackingData.setFlashMode(mModuleReference.getSettingProxy()
                    .getPreferenceValueFromKey("pref_camera_flashmode_key"));
            trackingData.setWaterMarkStatus(getWaterMarkStatus());
            if (lastPreviewResult != null) {
                Face[] faces = lastPreviewResult.get(CaptureResult.STATISTICS_FACES);
                if (faces != null) {
                    trackingData.setFaceNum(faces.length);
                }
                float mKelvin = VendorTagUtil.getWbColorTemperatureValue(lastPreviewResult);
                int iso = lastPreviewResult.get(CaptureResult.SENSOR_SENSITIVITY);
                trackingData.setCct(mKelvin);
                trackingData.setIso(iso);
                trackingData.setIr(SettingCharacteristics.getIR(lastPreviewResult));
            }
            trackingData.setHdrStatus(mHdrDetectResult ? 1 : 0);
            trackingData.setPreviewRatio(
                    SettingCharacteristics.calculateRatio(
                            mModuleReference.getSettingProxy().getPreviewSize()));
            // Index 0 of the exposure-percentage array is reported as over-exposure and index 1 as
            // under-exposure.
            trackingData.setOverExp(mHdrDetectionHelper.getExpPercent()[0]);
            trackingData.setUnderExp(mHdrDetectionHelper.getExpPercent()[1]);
            if (lastPreviewResult != null) {
                trackingData.setLuxIndex(SettingCharacteristics.getLuxIndex(lastPreviewResult));
            }

            mModuleReference.getCameraDataTracking().trackingData(
                    "capture_info", trackingData.toString());

            // JPEG path: adds the JPEG target and noise-reduction settings to the builder. The
            // result callback and the image callback each check whether the other has already
            // delivered, so whichever arrives second saves the photo. For example, image first,
            // then result: the image stores slot 0, and the result callback sees slot 0 set and
            // saves.
            if (saveJpeg) {
                mJpegImageCapture.configCaptureRequestBuilder(builder);
                configMFNR(builder);
                final TotalCaptureResult[] totalCaptureResult = new TotalCaptureResult[1];
                CameraCaptureSession.CaptureCallback captureCallback =
                        new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted(
                                    CameraCaptureSession session,
                                    CaptureRequest request,
                                    TotalCaptureResult result) {
                                totalCaptureResult[0] = result;
                                if (jpegData[0][0] != null) {
                                    addPhotoToStorage(sessionId, jpegData[0], null, "", 0, filterId,
                                            null);
                                    mShot2SeeAllowPreview = false;
                                }
                            }
                        };

                ImageReader.OnImageAvailableListener imageAvailableListener =
                        new ImageReader.OnImageAvailableListener() {
                            @Override
                            public void onImageAvailable(ImageReader reader) {
                                LogUtil.i(TAG, "onImageAvailable: mJpegImageCapture");
                                // The bytes are copied out before close, because an Image's plane
                                // buffers cannot be used after it is closed.
                                Image img = reader.acquireLatestImage();
                                ByteBuffer buffer = img.getPlanes()[0].getBuffer();
                                byte[] data = new byte[buffer.remaining()];
                                buffer.get(data);
                                int width = img.getWidth();
                                int height = img.getHeight();
                                img.close();
                                // The JPEG is stamped with the wall-clock time at arrival, not the
                                // sensor timestamp.
                                jpegData[0][0] = new JpegData(data,
                                        System.currentTimeMillis(), width, height);
                                if (totalCaptureResult[0] != null) {
                                    addPhotoToStorage(sessionId, jpegData[0], null, "", 0, filterId,
                                            null);
                                    mShot2SeeAllowPreview = false;
                                }
                            }
                        };
                CaptureRequest request = builder.build();
                return mJpegImageCapture.capture(request, captureCallback, imageAvailableListener,
                        callback, mModuleReference.getHandler());
            } else {
                // YUV path, used when a filter or watermark is active. Mirroring applies only to
                // the front camera with mirroring on. The post-process task gathers the image and
                // result when a watermark is needed.
                LogUtil.w(TAG, "onShutterButtonClick: use YuvCapture");
                mYuvImageCapture.configCaptureRequestBuilder(builder);
                configMFNR(builder);
                boolean mirror = isFrontCam() && isMirror();
                int captureOrientation = getCaptureOrientation();
                TotalCaptureResult[] lastCaptureResult = new TotalCaptureResult[1];
                final JpegData[] yuvData = new JpegData[1];
                PostProcessTask postProcessTask = new PostProcessTask(mModuleReference, sessionId,
                        captureOrientation ,mirror ,filterId ,1,1);
                postProcessTask.setCaptureOrientation(captureOrientation);
                postProcessTask.setLocation(mModuleReference.getSettingProxy().getCurLocation());
                postProcessTask.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
                postProcessTask.setPostProcessCallback(new CapturePostProcessingCenter.PostProcessCallback() {
                    @Override
                    public void onEnd(PostProcessTask task) {
                        updatePhotoToStorage(task);
                    }
                });

                // Stores the capture result. With a watermark, it adds the result to the task and
                // posts the task once isDataReady reports that all parts are present. Otherwise it
                // hands the stored YUV-derived JPEG and this result to addPhotoAndExifToStorage.
                CameraCaptureSession.CaptureCallback captureCallback =
                        new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted(
                                    CameraCaptureSession session,
                                    CaptureRequest request,
                                    TotalCaptureResult result) {
                                LogUtil.i(TAG, "onCaptureCompleted: mYuvImageCapture");
                                lastCaptureResult[0] = result;
                                if (getWaterMarkStatus() > 0) {
                                    postProcessTask.addCaptureResults(result);
                                    if (postProcessTask.isDataReady()) {
                                        CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                                    }
                                } else {
                                    addPhotoAndExifToStorage(yuvData[0], lastCaptureResult[0],
                                            filterId);
                                }
                            }
                        };

                // Converts the frame into a YuvImage with the capture orientation and mirroring
                // applied. When filterId is positive, the filter is run in place, using the same
                // array as source and destination. The frame is closed only after conversion.
                ImageReader.OnImageAvailableListener imageAvailableListener =
                        new ImageReader.OnImageAvailableListener() {
                            @Override
                            public void onImageAvailable(ImageReader reader) {
                                Image img = reader.acquireLatestImage();
                                if (img == null) return;
                                long timeStamp = img.getTimestamp();
                                // Image timestamps are in nanoseconds, so dividing by 1000 gives
                                // microseconds. For example, 5,000,000,000 ns becomes 5,000,000.
                                long display = timeStamp / 1000;
                                YuvImage imageYUV =
                                        YuvUtils.convImageToYuvImage(-1,img, captureOrientation, mirror);
                                if (filterId > 0) {
                                    FilterUtil.applyFilter(imageYUV.getYuvData(),
                                            imageYUV.getYuvData(), filterId,
                                            imageYUV.getWidth(), imageYUV.getHeight());
                                }
                                img.close();
                                // Both callbacks check isDataReady, so the task is posted by
                                // whichever one supplies the last missing piece.
                                if (getWaterMarkStatus() > 0) {
                                    postProcessTask.setSensorPhysicalSize(sensorSize);
                                    postProcessTask.setWaterMarkStatus(waterMarkFlag);
                                    ImageBuffer imageBuffer = new ImageBuffer(imageYUV.getYuvFormat(),
                                            imageYUV.getWidth(), imageYUV.getHeight(), imageYUV.getYuvData(), timeStamp);
                                    postProcessTask.addImage(imageBuffer);
                                    postProcessTask.addTask(9);
                                    if (postProcessTask.isDataReady()) {
                                        CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                                    }
                                } else {
                                    // No watermark: the rotated, filtered YUV frame is encoded as
                                    // a JPEG at quality 95.
                                    ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                                    int width = imageYUV.getWidth();
                                    int height = imageYUV.getHeight();
                                    Rect rect = new Rect(0, 0, width, height);
                                    // Compress the whole YUV frame into a JPEG.
                                    imageYUV.compressToJpeg(rect, 95, outstr);
                                    byte[] data = outstr.toByteArray();
                                    yuvData[0] = new JpegData(data, display, width, height);
                                    addPhotoAndExifToStorage(yuvData[0], lastCaptureResult[0], filterId);
                                }
                            }
                        };
                CaptureRequest request = builder.build();
                return mYuvImageCapture.capture(
                        request, captureCallback, imageAvailableListener, callback,
                        mModuleReference.getHandler());
            }
        }
    }
    /**
     * Acts only when long-press continuous shooting is enabled in settings; otherwise it returns
     * true and does nothing. With a filter on, it posts a UI message and returns false instead of
     * starting a burst.
     */
    @Override
    public boolean onLongPressShutterButton() {
        if (mModuleReference.getSettingProxy().isLongPressContinuousShot()) {
            if (mModuleRequester.isFilterOn()) {
                mModuleReference.getModuleOutput().postMessageToUi(
                        10320, null, 0, 0);
                return false;
            } else {
                return mJpegImageCapture.startContinuousShot(new JpegImageCapture.ContinuousShotCallback() {
                    // Set when the burst starts and passed with every frame, so all frames of one
                    // burst share the same id.
                    private long mShotId;
                    @Override
                    public void onContinuousShotStarted() {
                        mModuleReference.getSettingProxy().handleFlashStateChanged(201, false);
                        mShotId = System.currentTimeMillis();
                        mModuleReference.getModuleOutput().onContinuousShotStarted();
                        playSound(3);
                    }

                    @Override
                    public void onContinuousShotStopped() {
                        mModuleReference.getModuleOutput().onContinuousShotStopped();
                        playSound(3);
                    }

                    @Override
                    public void onContinuousShotDataReceived(
                            JpegData jpegData, int i) {
                        // The last argument marks the first frame of the burst, where the index is
                        // 1.
                        addPhotoToStorage(jpegData, i, mShotId, "", i==1);
                    }

                    @Override
                    public Surface getPreviewSurface() {
                        return mTexturePreview.getSurface();
                    }
                });
            }
        }

        return true;
    }

    /**
     * Stops the burst only if one is running, so a cancel without a running burst does nothing.
     */
    @Override
    public synchronized void onLongPressShutterButtonCanceled() {
        if (mJpegImageCapture.isPhotoLongCapturing()) {
            mJpegImageCapture.stopContinuousShot();
        }
    }

    /**
     * Keeps a result only when its colour-correction matrix exists and its first entry is a
     * number. Results without one leave the previous mPreviewResult in place.
     */
    @Override
    public void onPreviewCaptureCompleted(
            CameraCaptureSession session, CaptureRequest request,
            TotalCaptureResult result) {
        super.onPreviewCaptureCompleted(session, request, result);
        Rational[] ccms = result.get(SettingCharacteristics.QC_CCM_RATIONAL);
        if (ccms != null && ccms.length > 0 && !ccms[0].isNaN()) {
            mPreviewResult = result;
        }
    }

    /**
     * A capture counts as in flight if the superclass, the JPEG capture, the YUV capture or the
     * raw super-resolution helper reports one. onShutterButtonClick uses this to refuse
     * overlapping shots.
     */
    @Override
    public boolean isCapturing() {
        if (super.isCapturing()) return true;
        if (mJpegImageCapture.isCapturing() || mYuvImageCapture.isCapturing()) return true;
        if (mRawSuperResolutionHelper != null && mRawSuperResolutionHelper.isCapturing()) return true;
        return false;
    }

    /**
     * Depends on mSfeStatus from configOutputStream. Status 1 selects 36881, and every other
     * value, including 0, selects 36871.
     */
    @Override
    public int getSessionType() {
        LogUtil.i(TAG, "getSessionType: mSfeStatus = " + mSfeStatus);
        if (mSfeStatus == 1) {
            return 36881;
        }
        return 36871;
    }

    /**
     * Allows the preview photo when the superclass allows it, or while a quick-thumbnail save is
     * waiting for its full JPEG.
     */
    @Override
    public boolean isModeAllowPreviewPhoto() {
        return super.isModeAllowPreviewPhoto() || mShot2SeeAllowPreview;
    }

    @Override
    public boolean isSupportBurstCapture() {
        return true;
    }
}
