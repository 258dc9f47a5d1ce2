package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import com.taltato.algolib.scenedetection.SceneDetectionUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.mode.motion.MotionManager;
import com.taltato.camera.mode.motioncapture.MotionCaptureHelper;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.cameracore.context.module.usecase.DownstreamYuvPreview;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
import com.taltato.common.glcontext.TextureRecoder.TextureMovieEncoder;
import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.glcontext.glrender.DrawFrameListener;
import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.preference.SettingKeys;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Photo mode that sets up the preview, analysis and capture streams for each session and passes
 * setting changes on to its helpers (super night, motion, super resolution, preview handler).
 */
public class NcfPhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {

    /**
     * ASD
     */
    private boolean mAsdOn;
    /**
     * Set back to true whenever ASD is switched off, together with the UI message that clears the
     * shown result.
     */
    private boolean mHasClearAsdResult = true;
    private boolean mHasClearDocResult = true;
    /**
     * True only when the selected ASD result is TEXT and the product supports document detection.
     * It is recomputed in onPreviewStarted and whenever the ASD selection changes.
     */
    private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false);
    /**
     * Half the preview size, snapped to a supported YUV size, or the full preview size if none
     * fits. Example: a 1920x1080 preview asks for 960x540.
     */
    private Size mAnalysisSize;
    /***********************ASD End*/

    private boolean mHighPicSzOn;

    /**
     * Mask Detection
     */
    private boolean mMaskDetectionOn;
    private boolean mMaskDetected;

    /**
     * Super Resolution
     */
    private boolean mSrOn;
    private final boolean isRawSuperResolution;
    /***********************Super Resolution End*/

    private boolean mIsHighDefinitionOn;

    /**
     * True only while the module preference value is exactly "photo".
     */
    private volatile boolean mIsStillInPhotoMode;
    /**
     * Stays -1 until the filter first changes; after that it holds elapsedRealtime in
     * milliseconds.
     */
    private volatile long mPreviewChangedTimeStamp = -1;

    /**
     * 记录上一次识别的场景类型
     *
     */
    private int previousSceneType;


    /**
     * Reset to 0 each time the output streams are configured.
     */
    protected int mNightCheckDetectScene = 0x00;

    private String[] mPhysicalIds;
    /**
     * Set when an Ultra HDR toggle recreates the session, and cleared on the first preview frame
     * of the next session.
     */
    private boolean isRecreateSessionP3 = false;

    private TextureMovieEncoder mMovieEncoder;

    private volatile PreviewHandler mPreviewHandler;
    private Size mPreviewSize;
    private int mPreviewWidth;
    private int mPreviewHeight;

    /**
     * Camera frame data callbacks.
     */
    private final YuvPreview.OnImageAvailableListener mPreviewYuvListener;

    protected CameraCaptureSession.CaptureCallback mPreviewCallback;

    private MotionManager mMotionManager;

    private final TexturePreview mTexturePreview;
    private final YuvPreview mYuvPreview;

    private final DownstreamYuvPreview mTeleViewHelperPreview;

    protected YuvImageCapture mMainYuvImageCapture;
    protected YuvImageCapture mSubYuvImageCapture;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;
    protected NightModeHelper mSuperNightHelper;
    private RawHDRHelper mRawHDRHelper;

    protected final RawImageCapture mMainRawImageCapture;
    protected final RawImageCapture mSubRawImageCapture;
    private MotionCaptureHelper mMotionCaptureHelper;

    private RawSuperResolutionHelper mRawSuperResolutionHelper;

    private SRModeHelper mSrModeHelper;

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(), "camera_scene", 2);
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(), "ntcamera_opened", 1);
        // High picture size only ever applies to the rear camera. configOutputStream recomputes it
        // the same way.
        mHighPicSzOn = !isFrontCam()
                       && "on".equals(mModuleRequester.getPreferenceValueForKey("pref_camera_high_picture_size_key"));

        mIsHighDefinitionOn = isFrontCam() && "on". equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_high_definition_key"));
        LogUtil.i("NcfPhotoMode", "onFirstPreviewFrameArrived: hd=" + mIsHighDefinitionOn + ", frontCam=" + isFrontCam());

        if (null != mMotionManager) {
            mMotionManager.onFirstPreviewArrived();
        } else {
            LogUtil.e("NcfPhotoMode", "onFirstPreviewFrameArrived: MotionManager == null");
        }

        if(mModuleReference!=null){
            mModuleReference.getModuleOutput().postMessageToUi(10430, this.mAnalysisSize, 0, 0);
        }

        // Runs on the post-processing center instead of the calling thread. The helper is read
        // when the task runs, so if it is null by then the task does nothing.
        CapturePostProcessingCenter.getInstance().post(() -> {
            if (null != mRawHDRHelper) {
                mRawHDRHelper.uninit();
            }
        });
        LogUtil.i("NcfPhotoMode", "onFirstPreviewFrameArrived: highPicSize=" + mHighPicSzOn
                + ",ASD=" + mAsdOn + ",hdPortrait=" + mIsHighDefinitionOn
                + ",maskDetect" + mMaskDetectionOn);

        isRecreateSessionP3 = false;
    }

    @Override
    public int getSessionType() {
        super.getSessionType();
        int sessionType;
        // High picture size on the rear camera takes precedence over super night when the session
        // type is chosen.
        if (!isFrontCam()
                && "on".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_high_picture_size_key"))) {
            sessionType = 36868;
        } else {
            // Without seamless switching, super night runs in its own session type
            if (!ProductConfig.isSupportSuperNightSeamlessSwitch) {
                if (mSuperNightHelper != null && mSuperNightHelper.isSuperNightOn()) {
                    return 36880;
                }
            }
            sessionType = 36874;
        }
        return sessionType;
    }

    @Override
    public void onPreviewStarted() {
        mDocDetectionOn.set(AsdHelper.AsdSceneType.TEXT.getTypeName().equals(getAsdSelectValue()) && ProductConfig.isSupportDetectDoc);
    }

    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        LogUtil.i("NcfPhotoMode", "onSharedPreferenceChanged:" + key + ", " + value);

        if ("pref_camera_module_key".equals(key)) {
            mIsStillInPhotoMode = "photo".equals(value);
        } else if ("pref_camera_picturesize_key".equals(key)) {
            mPreviewWidth = 0;
            mPreviewHeight = 0;
        } else if ("pref_camera_asd_key".equals(key)) { // ASD
            // Only "off" is handled here. Turning ASD on needs no work in this method.
            if ("off".equals(value)) {

                mOutputInterface.postMessageToUi(10301, true, 0, 0);

                mHasClearAsdResult = true;
                mOutputInterface.postMessageToUi(10300, null, 0, 0);

                mHasClearDocResult = true;
                // -1 means no scene has been identified yet. configPreview uses the same value.
                previousSceneType = -1;

                // Puts the selection back to AUTO so that TEXT (document detection) is no longer
                // selected.
                mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_asd_select_result_key", AsdHelper.AsdSceneType.AUTO.getTypeName());
            }
        } else if ("pref_asd_select_result_key".equals(key)) { // Document Detect
            mDocDetectionOn.set(AsdHelper.AsdSceneType.TEXT.getTypeName().equals(value) && ProductConfig.isSupportDetectDoc);
        } else if ("pref_high_definition_key".equals(key)) {
            mIsHighDefinitionOn = "on".equals(value) && isFrontCam();
        } else if ("pref_camera_asd_threshold".equals(key)) {
            // Integer.parseInt throws NumberFormatException for a null or non-numeric value, and
            // nothing here catches it.
            SceneDetectionUtil.setThreshold(Integer.parseInt(value));
        } else if ("pref_camera_high_picture_size_key".equals(key)) {
            mHighPicSzOn = !isFrontCam() && "on".equals(value);
            mModuleReference.getSettingProxy().handlePictureChangedForParamChanged(!mHighPicSzOn);
            //高像素开关切换时，切换到对应的后置摄像头
            if (ProductConfig.isSupportSAT && !Utils.isFrontCamera(mModuleRequester.getCameraId())) {
                if (mHighPicSzOn) {
                    if (getZoomRatio() > 0.6) {
                        mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_camera_id_key", String.valueOf(Utils.getFirstBackCameraId()));
                    } else {
                        mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_camera_id_key", String.valueOf(Utils.getWideAngleCameraId()));
                    }
                } else {
                    mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_camera_id_key", String.valueOf(Utils.getSatCameraId()));
                }
            } else {
                // Without SAT, or on the front camera, the session is rebuilt so the new picture
                // size takes effect.
                mModuleRequester.recreateSession();
            }
        } else if ("pref_filter_key".equals(key)) {
            mPreviewChangedTimeStamp = SystemClock.elapsedRealtime();
            // A real filter (id above 0) used while document detection is on posts the same UI
            // message as switching ASD off.
            if (mModuleRequester.getFilterId() > 0 && mDocDetectionOn.get()) {
                mOutputInterface.postMessageToUi(10301, true, 0, 0);
            }
        } else if ("pref_ultra_hdr".equals(key)) {
            // Rear camera only, and only when both the P3 display flag and the Ultra HDR switch
            // are set to 1.
            if (!isFrontCam() && NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1 && NTCameraConfigCenter.ULTRA_HDR_SWITCH == 1) {
                // Support Preview & Capture UltraHdr P3 display
                mModuleRequester.recreateSession();
                isRecreateSessionP3 = true;
                LogUtil.d("NcfPhotoMode", "onSharedPreferenceChanged, P3 display = " + value);
            }
        }

        // The helpers see every key after this mode has handled it. The preview handler receives
        // the key as an index from SettingKeys.
        if (null != mSuperNightHelper) {
            mSuperNightHelper.onSharedPreferenceChanged(key, value);
        }
        if (null != mMotionManager){
            mMotionManager.onSharedPreferenceChanged(key, value);
        }

        if (null != mPreviewHandler) {
            mPreviewHandler.obtainMessage(3, SettingKeys.getIndexByKey(key), 0, value).sendToTarget();
        }
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture,
                                                        Size previewSize, Size captureSize,
                                                        CaptureRequest.Builder builder) {
        boolean isFrontCam = isFrontCam();

        LogUtil.i("NcfPhotoMode", "configOutputStream: " + previewSize + ", front=" + isFrontCam);
        List<OutputConfiguration> configurations = new ArrayList<>();

        CameraCharacteristics characteristics = mModuleReference.getSettingProxy().getCameraCharacteristics();

        int[] opticalStabilizationModes = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        int oisMode = CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_OFF;
        if (opticalStabilizationModes != null && opticalStabilizationModes.length == 1) {
            oisMode = opticalStabilizationModes[0];
        }

        // The motion capture task is released before streams are reconfigured.
        if (null != mMotionManager) {
            mMotionManager.releaseMotionCaptureTask();
        }
        mPreviewSize = previewSize;
        mHighPicSzOn = !isFrontCam
                       && "on".equals(getPreferenceValueForKey("pref_camera_high_picture_size_key"));

        if (isFrontCam() && ProductConfig.isSupportFrontCamUseQCFASizeDefault) {

        } else {

        }

        /**
         * 后置1/2  前置1/2
         */
        Size halfPreviewSize = new Size(previewSize.getWidth() / 2, previewSize.getHeight() / 2);
        // Integer division drops odd pixels: a 1081-pixel height asks for 540.
        mAnalysisSize = SettingUtils.getOptimalAnalysisSize(mModuleReference.getSettingProxy().getSettingCharacteristics().getSupportPictureSizes(ImageFormat.YUV_420_888), halfPreviewSize).orElse(previewSize);

        // For the front camera with beauty, the only preview stream is YUV at full preview size.
        // Otherwise, YUV runs at the analysis size next to a full-size texture preview.
        if (isFrontCam && ProductConfig.isPhotoSupportBeautyFront) {
            mYuvPreview.configOutputStream(configurations, surfaceTexture, mPreviewSize, builder);
        } else {
            releaseImageWriter();
            mYuvPreview.configOutputStream(configurations, surfaceTexture, mAnalysisSize, builder);

            mTexturePreview.configOutputStream(configurations, surfaceTexture, previewSize, builder);
        }

        mPhysicalIds = SettingCharacteristics.getPhysicIds(characteristics, mModuleReference.getSettingProxy().getCameraId());
        LogUtil.i("NcfPhotoMode", "mPhysicalIds: " + Arrays.toString(mPhysicalIds));

        // Main capture outputs bind to the first physical id and sub outputs to the second. On MTK
        // only the main JPEG output is configured and the sub output is released.
        if (mPhysicalIds.length > 0) {
            mMainYuvImageCapture.configOutputStream(configurations, surfaceTexture,
                                                    captureSize, builder, mPhysicalIds[0]);
            mSubYuvImageCapture.configOutputStream(configurations, surfaceTexture,
                                                   captureSize, builder, mPhysicalIds[1]);
            if (ProductConfig.isMTK) {
                mMainJpegImageCapture.configOutputStream(configurations, surfaceTexture, captureSize, builder);
                mSubJpegImageCapture.release();
            } else {
                mMainJpegImageCapture.configOutputStream(configurations, surfaceTexture, captureSize, builder, mPhysicalIds[0]);
                mSubJpegImageCapture.configOutputStream(configurations, surfaceTexture, captureSize, builder, mPhysicalIds[1]);
            }
        } else {
            mMainYuvImageCapture.configOutputStream(configurations, surfaceTexture,
                                                    captureSize, builder);
            mMainJpegImageCapture.configOutputStream(configurations, surfaceTexture, captureSize, builder);
            mSubYuvImageCapture.release();
            mSubJpegImageCapture.release();
        }

        // RAW outputs are split across physical cameras only when there are at least two ids.
        if (mPhysicalIds.length > 1) {
            mMainRawImageCapture.configOutputStream(configurations, surfaceTexture, captureSize, builder, mPhysicalIds[0]);
            mSubRawImageCapture.configOutputStream(configurations, surfaceTexture, captureSize, builder, mPhysicalIds[1]);
        } else {
            mMainRawImageCapture.configOutputStream(configurations, surfaceTexture, captureSize, builder);
            mSubRawImageCapture.release();
        }

        if (null != mRawSuperResolutionHelper) {
            mRawSuperResolutionHelper.configOutputStream(surfaceTexture, previewSize, captureSize, builder, configurations, mMainRawImageCapture);
        }

        if (null != mSrModeHelper) {
            mSrModeHelper.configOutputStream(surfaceTexture, previewSize, captureSize, builder, configurations);
        }

        if (null != mSuperNightHelper) {
            mSuperNightHelper.configOutputStream(surfaceTexture, previewSize, captureSize, builder, configurations);
        }
        mNightCheckDetectScene = 0;

        if (null != mMotionCaptureHelper) {
            mMotionCaptureHelper.configOutputStream(surfaceTexture, previewSize, captureSize, builder, configurations);
        }

        // The AE target fps range is looked up per mode and camera id.
        Range<Integer> fpsRange = mModuleReference.getSettingProxy().getSettingCharacteristics().getAeTargetFpsRange(mModeId, mModuleRequester.getCameraId());
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);

        float focalLength[] = new float[0];
        SizeF sensorSize = null;
        if (characteristics != null) {
            focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        }
        float zoomRatio = ProductConfig.mapFocalToZoomRatio(mModuleReference.getSettingProxy().getZoomValue(), mModuleRequester.getCameraId(), getModeId(),
                mModuleReference.getSettingProxy().getMacroSfeStatus(), sensorSize, focalLength);

        if (ProductConfig.isMTK) {
            if (mPhysicalIds.length > 1) {
                // If the widget flag is set and the zoom is below 1.0, the multi-cam feature mode
                // is left unset. Otherwise it is set to 0.
                if (mModuleReference.getSettingProxy().getWidgetFlag() && zoomRatio < 1.0f) {

                } else {
                    SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_MULTI_CAM_FEATURE_MODE, 0);
                }
            }
        }

        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            // Preview & Capture
            SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING, new int[]{0, 1});
            SettingCharacteristics.trySet(builder, SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2);

            LogUtil.d("NcfPhotoMode", "configOutputStream, SUPPORT P3 Preview & Capture");
        }

        // All post-processing algorithms are released once for each stream configuration.
        AlgoPostTask.releaseAllAlgo("configOutputStream");

        if(ProductConfig.isSupportTeleViewHelper && !isFrontCam()){
            mTeleViewHelperPreview.configOutputStream(configurations, surfaceTexture, mPreviewSize, builder);
        }

        return configurations;
    }

    @Override
    public InputConfiguration configInputStream(Size captureSize, Size previewSize,
                                                CaptureRequest.Builder builder) {

        InputConfiguration superNightInputConfiguration = null;
        if (null != mSuperNightHelper) {
            superNightInputConfiguration = mSuperNightHelper.configInputStream(mMainRawImageCapture, captureSize, previewSize, builder);
        }
        // A non-null super night input configuration takes precedence over every other input
        // setup.
        if (null != superNightInputConfiguration) {
            return superNightInputConfiguration;
        }

        // Rear camera, high picture size off and no offline support: reprocessing input is YUV at
        // preview size. In every other case, RAW super resolution is used when it is on, otherwise
        // the base class input.
        if (!isFrontCam()
            && !"on".equals(getPreferenceValueForKey("pref_camera_high_picture_size_key"))
            && !ProductConfig.isSupportOffline) {
            return new InputConfiguration(previewSize.getWidth(),
                                          previewSize.getHeight(),
                                          ImageFormat.YUV_420_888);
        } else {
            if (isRawSuperResolution && isSuperResolutionOn()) {
                return mRawSuperResolutionHelper.configInputStream(captureSize, previewSize, builder);

            }
            return super.configInputStream(captureSize, previewSize, builder);
        }
    }

    @Override
    public void onTeleHelperViewSurfaceTextureAvailable(SurfaceTexture surfaceTexture) {
        mTeleViewHelperPreview.setDownstream(surfaceTexture);
    }

    @Override
    public void configPreview(CameraCaptureSession currentSession, CaptureRequest.Builder builder, List<OutputConfiguration> outputConfigurations, SurfaceTexture surfaceTexture) {
        /**
         * 设置预览请求的结果回调
         */
        setPreviewCaptureCallback(mPreviewCallback);

        setPreviewDrawListener(new DrawFrameListener() {
            @Override
            public BasicTexture preDrawFrame(GLCanvas canvas, SurfaceTexture surfaceTexture, ExtTexture tempTexture) {

                return DrawFrameListener.super.preDrawFrame(canvas, surfaceTexture, tempTexture);
            }

            @Override
            public void afterDrawFrame(GLCanvas canvas, SurfaceTexture surfaceTexture, ExtTexture extTexture, BasicTexture lastTexture, int surfaceWidth, int surfaceHeight, int previewWidth, int previewHeight) {

                // Each drawn frame goes to the recorder using the surface texture timestamp, but
                // only while the recorder is recording.
                if (null != mMovieEncoder && mMovieEncoder.isRecording()) {
                    mMovieEncoder.frameAvailable(lastTexture.getId(),
                                                 surfaceTexture.getTimestamp(),
                                                 lastTexture.getTarget());
                }

                if (null != mMotionManager) {
                    mMotionManager.afterDrawFrame(lastTexture);
                }
            }
        });

        // YUV preview frames are delivered through mPreviewHandler.
        mYuvPreview.configPreviewEx(builder, mPreviewYuvListener, mPreviewHandler);

        // With front beauty on, the preview handler takes over the surface texture instead of the
        // texture preview.
        if (isFrontCam() && ProductConfig.isPhotoSupportBeautyFront) {
            mPreviewHandler.obtainMessage(4, surfaceTexture).sendToTarget();
        } else {
            mTexturePreview.configPreview(currentSession, builder, outputConfigurations, surfaceTexture);
        }
        if (null != mSuperNightHelper) {
            mSuperNightHelper.configPreview(currentSession, builder, outputConfigurations, surfaceTexture);
        }
        if (null != mRawSuperResolutionHelper) {
            mRawSuperResolutionHelper.configPreview(currentSession, builder, outputConfigurations, surfaceTexture);
        }

        if (ProductConfig.isSupportSuperResolution) {
            // mSrOn is updated only when the product supports super resolution; otherwise it keeps
            // its last value.
            mSrOn = configPreviewSrTag(builder);
        }

        /**
         * 初始化一个未知场景
         */
        previousSceneType = -1;

        try{
            // The vendor key may not exist on a device. The resulting IllegalArgumentException is
            // swallowed and only logged at verbose level.
            builder.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, mMaskDetected ? (byte) 1 : (byte)0);
        } catch (IllegalArgumentException e){
            if(LogUtil.isLoggable(Log.VERBOSE)){
                LogUtil.w("NcfPhotoMode", "configPreview: NT_MASK_DETECTED_KEY not found", e);
            }
        }

        if(ProductConfig.isSupportTeleViewHelper && !isFrontCam()){
            // The tele view helper applies to the rear camera only and takes the current zoom
            // ratio.
            mTeleViewHelperPreview.setPreviewRequest(getZoomRatio(), mPreviewHandler);
        }
    }

    @Override
    public void onSessionConfigured(boolean partialFailure) {
        super.onSessionConfigured(partialFailure);
        if (null != mMotionCaptureHelper) {
            mMotionCaptureHelper.onSessionConfigured(partialFailure);
        }
        if (null != mPreviewHandler) {
            // The preview handler is signalled after the base class and the motion capture helper
            // have handled session configuration.
            mPreviewHandler.sendEmptyMessage(1);
        }
    }

}
