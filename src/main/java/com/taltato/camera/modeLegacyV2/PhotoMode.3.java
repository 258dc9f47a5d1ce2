package com.taltato.camera.modeLegacyV2;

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
import com.taltato.algolib.scenedetection.SceneDetectionUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.modeLegacyV2.motion.MotionManager;
import com.taltato.camera.modeLegacyV2.motioncapture.MotionCaptureHelper;
import com.taltato.cameracore.context.module.usecaseV2.JpegImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
import com.taltato.common.preference.SettingKeys;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {

    protected YuvImageCapture mMainYuvImageCapture;
    protected YuvImageCapture mSubYuvImageCapture;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;
    protected final RawImageCapture mMainRawImageCapture;
    protected final RawImageCapture mSubRawImageCapture;
    private boolean mHighPicSzOn;
    private boolean mIsHighDefinitionOn;
    private boolean mAsdOn;
    private boolean mMaskDetectionOn;
    private MotionCaptureHelper mMotionCaptureHelper;
    private RawSuperResolutionHelper mRawSuperResolutionHelper;
    private boolean mDocDetectionOn = false;
    private String[] mPhysicalIds;
    private NightModeHelper mSuperNightHelper;
    private final TexturePreview mTexturePreview;
    private final YuvPreview mYuvPreview;
    private SRModeHelper mSrModeHelper;
    private volatile PreviewHandler mPreviewHandler;
    private volatile long mPreviewChangedTimeStamp = -1L;
    private MotionManager mMotionManager;
    private int mNightCheckDetectScene;
    private Integer mCurrentNightScene;
    private boolean mIsStillInPhotoMode;
    private final boolean isRawSuperResolution;
    private Size mPreviewSize;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private RawHDRHelper mRawHDRHelper;
    private Size mAnalysisSize;

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(),
                "camera_scene", 2);
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(),
                "ntcamera_opened", 1);
        boolean isFrontCamera = isFrontCam();
        // High picture size applies only to the back camera, and high definition only to the
        // front.
        mHighPicSzOn = !isFrontCamera && "on".equals(mModuleRequester
                .getPreferenceValueForKey("pref_camera_high_picture_size_key"));
        mIsHighDefinitionOn = isFrontCamera && "on".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_high_definition_key"));
        LogUtil.i("PhotoMode", "onFirstPreviewFrameArrived: hd=" + mIsHighDefinitionOn + ", frontCam=" + isFrontCamera);
        if (mMotionManager != null) {
            mMotionManager.onFirstPreviewArrived();
        } else {
            LogUtil.e("PhotoMode", "onFirstPreviewFrameArrived: MotionManager == null", new Throwable());
        }
        if (mModuleReference != null) {
            mModuleReference.getModuleOutput().postMessageToUi(10430, mAnalysisSize, 0, 0);
        }
        // RawHDR teardown runs on the post-processing thread, not on the preview callback thread.
        CapturePostProcessingCenter.getInstance().post(() -> {
            if (mRawHDRHelper != null) {
                mRawHDRHelper.uninit();
            }
        });
        LogUtil.i("PhotoMode", "onFirstPreviewFrameArrived: " + "highPicSize=" + mHighPicSzOn + ",ASD=" + mAsdOn + ","
                + "hdPortrait=" + mIsHighDefinitionOn + ",maskDetect" + mMaskDetectionOn);
    }

    @Override
    public int getSessionType() {
        super.getSessionType();

        // Priority: back-camera high picture size first, then super night when seamless switching
        // is unsupported, then the default type.
        if (!isFrontCam() && "on".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_high_picture_size_key"))) {
            return 36868;
        } else if (!ProductConfig.isSupportSuperNightSeamlessSwitch && mSuperNightHelper.isSuperNightOn()) {
            return 36880;
        } else {
            return 36874;
        }
    }

    @Override
    public void onPreviewStarted() {
        // Document detection follows the ASD selection when preview starts and is kept in sync on
        // preference changes.
        mDocDetectionOn = AsdHelper.AsdSceneType.TEXT.getTypeName().equals(getAsdSelectValue());
    }

    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        LogUtil.i("PhotoMode", "onSharedPreferenceChanged:" + key + ", " + value);
        if ("pref_camera_module_key".equals(key)) {
            mIsStillInPhotoMode = "photo".equals(value);
        } else if ("pref_camera_picturesize_key".equals(key)) {
            // The cached preview dimensions are reset to 0 whenever the picture size changes.
            mPreviewWidth = 0;
            mPreviewHeight = 0;
        } else if ("pref_asd_select_result_key".equals(key)) {
            mDocDetectionOn = AsdHelper.AsdSceneType.TEXT.getTypeName().equals(value);
        } else if ("pref_high_definition_key".equals(key)) {
            mIsHighDefinitionOn = "on".equals(value) && isFrontCam();
        } else if ("pref_camera_asd_threshold".equals(key)) {
            // A value that is not an integer makes parseInt throw here, before the helpers below
            // are notified.
            SceneDetectionUtil.setThreshold(Integer.parseInt(value));
        } else if ("pref_camera_high_picture_size_key".equals(key)) {
            mHighPicSzOn = !isFrontCam()
                    && "on".equals(value);
            // Receives the inverse of the new flag.
            mModuleReference.getSettingProxy().handlePictureChangedForParamChanged(!mHighPicSzOn);

            // On SAT back cameras, switching high picture size changes the camera id preference
            // instead of rebuilding the session: zoom above 0.6 picks the first back camera, at or
            // below it the wide-angle one, and turning it off returns to the SAT camera.
            if (ProductConfig.isSupportSAT && !Utils.isFrontCamera(mModuleRequester.getCameraId())) {
                if (mHighPicSzOn) {
                    if (getZoomRatio() > 0.6){
                        mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_camera_id_key", String.valueOf(Utils.getFirstBackCameraId()));
                    }else {
                        mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_camera_id_key", String.valueOf(Utils.getWideAngleCameraId()));
                    }
                } else {
                    mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_camera_id_key", String.valueOf(Utils.getSatCameraId()));
                }
            } else {
                mModuleRequester.recreateSession();
            }
        } else if ("pref_filter_key".equals(key)) {
            // Uses elapsedRealtime, so the timestamp is monotonic and unaffected by wall-clock
            // changes.
            mPreviewChangedTimeStamp = SystemClock.elapsedRealtime();
        }

        // Helpers get the change after this mode has handled it; null checks let this run before
        // they are created.
        if (mSuperNightHelper != null) {
            mSuperNightHelper.onSharedPreferenceChanged(key, value);
        }

        if (mMotionManager != null) {
            mMotionManager.onSharedPreferenceChanged(key, value);
        }

        if (mPreviewHandler != null) {
            mPreviewHandler.obtainMessage(3, SettingKeys.getIndexByKey(key), 0, value).sendToTarget();
        }
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surface, Size previewSize,
                                                        Size pictureSize, CaptureRequest.Builder builder) {
        boolean isFrontCamera = isFrontCam();
        LogUtil.i("PhotoMode", "configOutputStream: " + previewSize + ", front=" + isFrontCamera);
        List<OutputConfiguration> outputStreams = new ArrayList<>();
        CameraCharacteristics cameraCharacteristics = mModuleReference.getSettingProxy().getCameraCharacteristics();
        int[] availableOpticalModes = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        // The stabilization mode is taken only when the lens reports exactly one mode; with none
        // or several it is OFF.
        int oisMode = availableOpticalModes != null && availableOpticalModes.length == 1 ? availableOpticalModes[0] : CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF;
        if (mMotionManager != null){
            mMotionManager.releaseMotionCaptureTask();
        }
        mPreviewSize = previewSize;
        // Re-read on every stream configuration so it matches the session being built; the front
        // camera never enables high picture size.
        mHighPicSzOn = !isFrontCamera && "on".equals(getPreferenceValueForKey("pref_camera_high_picture_size_key"));
        if (!isFrontCam() || !ProductConfig.isSupportFrontCamUseQCFASizeDefault) {
            boolean highPicSzOn = mHighPicSzOn;
        }
        // analysis stream runs at half the preview size
        Size analysisSize = new Size(previewSize.getWidth() / 2, previewSize.getHeight() / 2);

        // Picks a supported YUV_420_888 size close to half the preview, e.g. 1920x1080 targets
        // 960x540 (odd sides round down). If none fits, the full preview size is used.
        mAnalysisSize = (Size) SettingUtils.getOptimalAnalysisSize(mModuleReference.getSettingProxy()
                .getSettingCharacteristics().getSupportPictureSizes(ImageFormat.YUV_420_888), analysisSize).orElse(previewSize);
        // Front beauty uses a single YUV preview stream at full preview size. Otherwise the YUV
        // stream runs at the analysis size and the texture stream carries the full-size preview.
        if (isFrontCamera && ProductConfig.isPhotoSupportBeautyFront) {
            mYuvPreview.configOutputStream(outputStreams, surface, mPreviewSize, builder);
        } else {
            releaseImageWriter();
            mYuvPreview.configOutputStream(outputStreams, surface, mAnalysisSize, builder);
            mTexturePreview.configOutputStream(outputStreams, surface, previewSize, builder);
        }

        // 判断是否存在物理摄像头
        Set<String> physicalCameraIds = cameraCharacteristics.getPhysicalCameraIds();
        if (physicalCameraIds.size() > 0) {
            String[] mClonePhysicalIds = new String[physicalCameraIds.size()];
            physicalCameraIds.toArray(mClonePhysicalIds);
            mPhysicalIds = mClonePhysicalIds;
            mMainYuvImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder, mPhysicalIds[0]);
            mMainJpegImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder, mPhysicalIds[0]);
            mSubYuvImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder, mPhysicalIds[1]);
            mSubJpegImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder, mPhysicalIds[1]);
        } else {
            // Logical-only camera: an empty id array makes the raw check below take the unbound
            // path, and the sub captures are released so they add no streams.
            mPhysicalIds = new String[0];
            mMainYuvImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder);
            mMainJpegImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder);
            mSubYuvImageCapture.release();
            mSubJpegImageCapture.release();
        }
        // Raw streams are split across physical cameras only when at least two ids exist;
        // otherwise one unbound main raw stream is used.
        if (mPhysicalIds.length > 1) {
            mMainRawImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder, mPhysicalIds[0]);
            mSubRawImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder, mPhysicalIds[1]);
        } else {
            mMainRawImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder);
            mSubRawImageCapture.release();
        }
        // Only one super-resolution helper configures streams, chosen by the flag fixed at
        // construction.
        if (isRawSuperResolution) {
            mRawSuperResolutionHelper.configOutputStream(surface, previewSize, pictureSize, builder, outputStreams, mMainRawImageCapture);
        } else {
            mSrModeHelper.configOutputStream(surface, previewSize, pictureSize, builder, outputStreams);
        }
        mSuperNightHelper.configOutputStream(surface, previewSize, pictureSize, builder, outputStreams);
        // Night scene tracking starts from zero each time the streams are reconfigured.
        mNightCheckDetectScene = 0;
        mCurrentNightScene = 0;
        mMotionCaptureHelper.configOutputStream(surface, previewSize, pictureSize, builder, outputStreams);
        Range<Integer> fpsRange = mModuleReference.getSettingProxy().getSettingCharacteristics().getAeTargetFpsRange(mModeId, mModuleRequester.getCameraId());
        // A failure to set the frame rate range is only logged; the configured streams are still
        // returned.
        try {
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
        } catch (Exception e) {
            LogUtil.e("PhotoMode", "exception info: " + e.getMessage());
        }
        return outputStreams;
    }

    @Override
    public InputConfiguration configInputStream(Size capacitySize, Size outputSize,
                                                CaptureRequest.Builder builder) {
        // Super night gets the first say on the reprocess input; when it returns a configuration,
        // it is used as is and none of the checks below run.
        InputConfiguration inputConfiguration = mSuperNightHelper.configInputStream(mMainRawImageCapture,
                capacitySize, outputSize, builder);
        if (inputConfiguration != null) {
            return inputConfiguration;
        }

        // Front camera, high picture size on, or offline reprocessing support: raw super
        // resolution supplies the input only when it is both built in and switched on; otherwise
        // the base class decides.
        if (isFrontCam() || "on".equals(getPreferenceValueForKey("pref_camera_high_picture_size_key"))
                || ProductConfig.isSupportQCOMOffline) {
            if (isRawSuperResolution && isSuperResolutionOn()) {
                return mRawSuperResolutionHelper.configInputStream(capacitySize, outputSize, builder);
            } else {
                return super.configInputStream(capacitySize, outputSize, builder);
            }
        } else {
            // Otherwise the input is a YUV_420_888 stream the size of the output, e.g. a 4000x3000
            // output gives a 4000x3000 YUV input.
            return new InputConfiguration(outputSize.getWidth(), outputSize.getHeight(),
                    ImageFormat.YUV_420_888);
        }
    }
}
