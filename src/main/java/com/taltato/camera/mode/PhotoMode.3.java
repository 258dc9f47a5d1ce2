package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import com.taltato.algolib.scenedetection.SceneDetectionUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.mode.motion.MotionManager;
import com.taltato.camera.mode.motioncapture.MotionCaptureHelper;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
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
 * Photo capture mode. It sets up the preview, analysis, YUV, JPEG and RAW capture streams, split
 * per physical camera when the logical camera has any, and keeps its scene-detection,
 * high-picture-size and HD flags in step with preference changes.
 */
public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {
    private final boolean isRawSuperResolution;
    private Size mPreviewSize;
    private Size mAnalysisSize;
    private final TexturePreview mTexturePreview;
    private final YuvPreview mYuvPreview;

    private volatile boolean mIsStillInPhotoMode;

    private boolean mHighPicSzOn;
    private boolean mIsHighDefinitionOn;
    private boolean mAsdOn;
    private boolean mMaskDetectionOn;

    private int mPreviewWidth;
    private int mPreviewHeight;
    private boolean mHasClearAsdResult = true;
    private boolean mHasClearDocResult = true;
    private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false);
    /**
     * Stays -1 until the first filter change. After that it holds the elapsedRealtime of the most
     * recent filter change.
     */
    private volatile long mPreviewChangedTimeStamp = -1L;

    private int mNightCheckDetectScene;
    private int previousSceneType;
    private volatile PreviewHandler mPreviewHandler;

    protected YuvImageCapture mMainYuvImageCapture;
    protected YuvImageCapture mSubYuvImageCapture;

    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;

    private NightModeHelper mSuperNightHelper;
    private RawHDRHelper mRawHDRHelper;

    protected final RawImageCapture mMainRawImageCapture;
    protected final RawImageCapture mSubRawImageCapture;
    private boolean isRecreateSessionP3 = false;

    private MotionManager mMotionManager;
    private MotionCaptureHelper mMotionCaptureHelper;
    private RawSuperResolutionHelper mRawSuperResolutionHelper;
    private SRModeHelper mSrModeHelper;
    private String[] mPhysicalIds;

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(), "camera_scene", 2);
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(), "ntcamera_opened", 1);
        boolean isFrontCamera = isFrontCam();
        mHighPicSzOn = !isFrontCamera && "on".equals(mModuleRequester.getPreferenceValueForKey("pref_camera_high_picture_size_key"));
        mIsHighDefinitionOn = (isFrontCamera) && "on".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_high_definition_key"));
        LogUtil.i("PhotoMode", "onFirstPreviewFrameArrived: hd=" + mIsHighDefinitionOn + ", frontCam=" + isFrontCamera);
        if (mMotionManager != null) {
            mMotionManager.onFirstPreviewArrived();
        } else {
            LogUtil.e("PhotoMode", "onFirstPreviewFrameArrived: MotionManager == null");
        }
        if (mModuleReference != null) {
            mModuleReference.getModuleOutput().postMessageToUi(10430, mAnalysisSize, 0, 0);
        }
        // The RawHDRHelper teardown is queued on the post-processing center rather than run on the
        // caller's thread.
        CapturePostProcessingCenter.getInstance().post(() -> {
            if (mRawHDRHelper != null) {
                mRawHDRHelper.uninit();
            }
        });
        LogUtil.i("PhotoMode", "onFirstPreviewFrameArrived: highPicSize=" + mHighPicSzOn + ",ASD=" + mAsdOn + ",hdPortrait=" + mIsHighDefinitionOn + ",maskDetect" + mMaskDetectionOn);
        // Clears the flag set when an ultra HDR change forced a session rebuild, now that the
        // rebuilt session shows frames.
        isRecreateSessionP3 = false;
    }

    @Override
    public int getSessionType() {
        super.getSessionType();
        int sessionType;
        boolean b = !isFrontCam();
        if (b
                && "on".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_high_picture_size_key"))) {
            sessionType = 36868;
        } else {
            if (!ProductConfig.isSupportSuperNightSeamlessSwitch && null != mSuperNightHelper && mSuperNightHelper.isSuperNightOn()) {
                return 36880;
            }
            sessionType = 36874;
        }
        return sessionType;
    }

    @Override
    public void onPreviewStarted() {
        // Document detection needs both the TEXT scene selection and product support.
        mDocDetectionOn.set(AsdHelper.AsdSceneType.TEXT.getTypeName().equals(getAsdSelectValue()) && ProductConfig.isSupportDetectDoc);
    }

    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        LogUtil.i("PhotoMode", "onSharedPreferenceChanged:" + key + ", " + value);
        if ("pref_camera_module_key".equals(key)) {
            mIsStillInPhotoMode = "photo".equals(value);
        } else if ("pref_camera_picturesize_key".equals(key)) {
            // Zeroing the cached preview dimensions marks them stale after a picture size change.
            mPreviewWidth = 0;
            mPreviewHeight = 0;
        } else if ("pref_camera_asd_key".equals(key)) {
            if ("off".equals(value)) {
                // Turning scene detection off clears both on-screen results, forgets the last
                // scene and resets the selection to AUTO.
                mOutputInterface.postMessageToUi(10301, true, 0, 0);
                mHasClearAsdResult = true;
                mOutputInterface.postMessageToUi(10300, null, 0, 0);
                mHasClearDocResult = true;
                previousSceneType = -1;
                mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_asd_select_result_key", AsdHelper.AsdSceneType.AUTO.getTypeName());
            }
        } else if ("pref_asd_select_result_key".equals(key)) {
            mDocDetectionOn.set(!AsdHelper.AsdSceneType.TEXT.getTypeName().equals(value) || !ProductConfig.isSupportDetectDoc ? false : true);
        } else if ("pref_high_definition_key".equals(key)) {
            mIsHighDefinitionOn = !"on".equals(value) || !isFrontCam() ? false : true;
        } else if ("pref_camera_asd_threshold".equals(key)) {
            // Integer.parseInt throws NumberFormatException if the stored value is not numeric.
            SceneDetectionUtil.setThreshold(Integer.parseInt(value));
        } else if ("pref_camera_high_picture_size_key".equals(key)) {
            mHighPicSzOn = !isFrontCam() && "on".equals(value);
            mModuleReference.getSettingProxy().handlePictureChangedForParamChanged(!mHighPicSzOn);
            // With SAT the high picture size switches the camera id instead of recreating the session
            if (ProductConfig.isSupportSAT && !Utils.isFrontCamera(mModuleRequester.getCameraId())) {
                if (mHighPicSzOn) {
                    // Above 0.6x zoom the first back camera is used; at or below it, the
                    // wide-angle camera.
                    if (getZoomRatio() > 0.6) {
                        mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_camera_id_key", String.valueOf(Utils.getFirstBackCameraId()));
                    } else {
                        mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_camera_id_key", String.valueOf(Utils.getWideAngleCameraId()));
                    }
                } else {
                    mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_camera_id_key", String.valueOf(Utils.getSatCameraId()));
                }
            } else {
                mModuleRequester.recreateSession();
            }
        } else if ("pref_filter_key".equals(key)) {
            // Records when the preview look last changed. Picking a real filter (id > 0) while
            // document detection is on posts the same clear message as turning scene detection
            // off.
            mPreviewChangedTimeStamp = SystemClock.elapsedRealtime();
            if (mModuleRequester.getFilterId() > 0 && mDocDetectionOn.get()) {
                mOutputInterface.postMessageToUi(10301, true, 0, 0);
            }
        }
        else if ("pref_ultra_hdr".equals(key)
                && !isFrontCam()
                && NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1
                && NTCameraConfigCenter.ULTRA_HDR_SWITCH == 1) {
            // The session is rebuilt only for the rear camera when both the P3 display and the
            // ultra HDR switch are enabled. The flag is cleared again on the next first frame.
            mModuleRequester.recreateSession();
            isRecreateSessionP3 = true;
            LogUtil.d("PhotoMode", "onSharedPreferenceChanged, P3 display = " + value);
        }
        // Helpers see every key, including ones already handled above, after this class has
        // updated its own state.
        if (null != mSuperNightHelper) mSuperNightHelper.onSharedPreferenceChanged(key, value);
        if (null != mMotionManager) {
            mMotionManager.onSharedPreferenceChanged(key, value);
        }

        if (null != mPreviewHandler) {
            // Forward the changed preference to the preview handler
            mPreviewHandler.obtainMessage(3, SettingKeys.getIndexByKey(key), 0, value).sendToTarget();
        }
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size previewSize, Size pictureSize, CaptureRequest.Builder previewRequestBuilder) {
        boolean b = isFrontCam();
        LogUtil.i("PhotoMode", "configOutputStream: " + previewSize + ", front=" + b);
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        CameraCharacteristics characteristics = mModuleReference.getSettingProxy().getCameraCharacteristics();
        int[] ois = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        if (ois != null && ois.length == 1) {
            int isOis = ois[0];
        }
        if (mMotionManager != null) {
            mMotionManager.releaseMotionCaptureTask();
        }
        mPreviewSize = previewSize;
        mHighPicSzOn = !b && "on".equals(getPreferenceValueForKey("pref_camera_high_picture_size_key"));
        if (!isFrontCam() || !ProductConfig.isSupportFrontCamUseQCFASizeDefault) {
            boolean highPicSzOn = mHighPicSzOn;
        }
        // The analysis stream targets half the preview size. For example, a 1920x1080 preview asks
        // for the supported YUV size nearest 960x540 and falls back to the full preview size if
        // none matches.
        Size previewSize2 = new Size(previewSize.getWidth() / 2, previewSize.getHeight() / 2);
        mAnalysisSize = SettingUtils.getOptimalAnalysisSize(mModuleReference.getSettingProxy().getSettingCharacteristics().getSupportPictureSizes(ImageFormat.YUV_420_888), previewSize2).orElse(previewSize);
        // Rear camera, or front camera without beauty: a reduced-size YUV analysis stream plus a
        // full-size texture preview. Front camera with beauty: a single YUV preview at full
        // preview size.
        if (!b || !ProductConfig.isPhotoSupportBeautyFront) {
            releaseImageWriter();
            mYuvPreview.configOutputStream(outputConfigurations, surfaceTexture, mAnalysisSize, previewRequestBuilder);
            mTexturePreview.configOutputStream(outputConfigurations, surfaceTexture, previewSize, previewRequestBuilder);
        } else {
            mYuvPreview.configOutputStream(outputConfigurations, surfaceTexture, mPreviewSize, previewRequestBuilder);
        }
        mPhysicalIds = SettingCharacteristics.getPhysicIds(characteristics, mModuleReference.getSettingProxy().getCameraId());
        LogUtil.i("PhotoMode", "mPhysicalIdsaaa: " + Arrays.toString(mPhysicalIds));
        if (mPhysicalIds.length > 0) {
            mMainYuvImageCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize, previewRequestBuilder, mPhysicalIds[0]);
            mSubYuvImageCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize, previewRequestBuilder, mPhysicalIds[1]);
            // On MTK, JPEG goes through the logical stream only, so the sub JPEG capture is
            // released.
            if (ProductConfig.isMTK) {
                mMainJpegImageCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize, previewRequestBuilder);
                mSubJpegImageCapture.release();
            } else {
                mMainJpegImageCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize, previewRequestBuilder, mPhysicalIds[0]);
                mSubJpegImageCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize, previewRequestBuilder, mPhysicalIds[1]);
            }
        } else {
            mMainYuvImageCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize, previewRequestBuilder);
            mMainJpegImageCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize, previewRequestBuilder);
            mSubYuvImageCapture.release();
            mSubJpegImageCapture.release();
        }
        // RAW is split per physical camera only when at least two physical ids exist.
        if (mPhysicalIds.length > 1) {
            mMainRawImageCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize, previewRequestBuilder, mPhysicalIds[0]);
            mSubRawImageCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize, previewRequestBuilder, mPhysicalIds[1]);
        } else {
            mMainRawImageCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize, previewRequestBuilder);
            mSubRawImageCapture.release();
        }
        if (mRawSuperResolutionHelper != null) {
            mRawSuperResolutionHelper.configOutputStream(surfaceTexture, previewSize, pictureSize, previewRequestBuilder, outputConfigurations, mMainRawImageCapture);
        }

        if (mSrModeHelper != null) {
            mSrModeHelper.configOutputStream(surfaceTexture, previewSize, pictureSize, previewRequestBuilder, outputConfigurations);
        }
        if (mSuperNightHelper != null) {
            mSuperNightHelper.configOutputStream(surfaceTexture, previewSize, pictureSize, previewRequestBuilder, outputConfigurations);
        }

        // Night scene detection restarts from zero with each stream configuration.
        mNightCheckDetectScene = 0;
        if (mMotionCaptureHelper != null) {
            mMotionCaptureHelper.configOutputStream(surfaceTexture, previewSize, pictureSize, previewRequestBuilder, outputConfigurations);
        }
        // The AE fps range depends on both the mode and the camera id.
        Range<Integer> previewFpsRange = mModuleReference.getSettingProxy().getSettingCharacteristics().getAeTargetFpsRange(mModeId, mModuleRequester.getCameraId());
        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, previewFpsRange);

        float focalDistance = 0.0f;
        SizeF physicalSize = null;
        float[] focalLengths = new float[0];
        if (characteristics != null) {
            focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        }
        focalDistance = ProductConfig.mapFocalToZoomRatio(mModuleReference.getSettingProxy().getZoomValue(), mModuleRequester.getCameraId(), getModeId(), mModuleReference.getSettingProxy().getMacroSfeStatus(), physicalSize, focalLengths);
        // The MTK multi-cam feature mode is forced to 0 unless the widget flag is set and the
        // mapped zoom is below 1.0.
        if (ProductConfig.isMTK && mPhysicalIds.length > 1 && (!mModuleReference.getSettingProxy().getWidgetFlag() || !(focalDistance < 1.0f))) {
            SettingCharacteristics.trySet(previewRequestBuilder, SettingCharacteristics.MTK_MULTI_CAM_FEATURE_MODE, 0);
        }
        // Tuning hints for P3 preview and capture
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            if (!ProductConfig.isSupportFoodAndFlowerNewTuningTag) {
                // Without the new food and flower tuning tag, both tuning hints mark the request
                // for P3 custom tuning.
                SettingCharacteristics.trySet(previewRequestBuilder, SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING,
                        new int[]{0, 1});
                SettingCharacteristics.trySet(previewRequestBuilder, SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING,
                        2);
            }
            LogUtil.d("PhotoMode", "configOutputStream, SUPPORT P3 Preview & Capture");
        }
        // Algorithms tied to the previous stream layout are released before the new outputs are
        // returned.
        AlgoPostTask.releaseAllAlgo("configOutputStream");
        return outputConfigurations;
    }

    @Override
    public InputConfiguration configInputStream(Size picSize, Size previewSize, CaptureRequest.Builder previewRequestBuilder) {
        InputConfiguration inputConfiguration = null;
        if (mSuperNightHelper != null) {
            inputConfiguration = mSuperNightHelper.configInputStream(mMainRawImageCapture, picSize, previewSize, previewRequestBuilder);
        }
        if (inputConfiguration != null) return inputConfiguration;
        // Front camera, high picture size or offline support defer to RAW super resolution when it
        // is enabled, otherwise to the base class. All other cases reprocess YUV at preview size.
        if (isFrontCam() || ("on".equals(getPreferenceValueForKey("pref_camera_high_picture_size_key")) || ProductConfig.isSupportOffline)) {
            if (isRawSuperResolution && isSuperResolutionOn()) {
                return mRawSuperResolutionHelper.configInputStream(picSize, previewSize, previewRequestBuilder);
            }
            return super.configInputStream(picSize, previewSize, previewRequestBuilder);
        } else {
            return new InputConfiguration(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888);
        }
    }


}
