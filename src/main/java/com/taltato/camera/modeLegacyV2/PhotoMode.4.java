package com.taltato.camera.modeLegacyV2;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.Rational;
import com.taltato.camera.modeLegacyV2.motion.MotionManager;
import com.taltato.camera.modeLegacyV2.motioncapture.MotionCaptureHelper;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
import com.taltato.common.glcontext.TextureRecoder.TextureMovieEncoder;
import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.glcontext.glrender.DrawFrameListener;
import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.util.List;
import java.util.Locale;

/**
 * Photo mode. Each preview result drives in-sensor zoom, night scene, motion detection and
 * SR-related raw HDR requests.
 */
public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {

    private final boolean isSupportRawSuperResolutionSensorZoom;
    private final boolean isRawSuperResolution;

    private String[] mPhysicalIds;

    private RawSuperResolutionHelper mRawSuperResolutionHelper;
    private SRModeHelper mSrModeHelper;
    private MotionCaptureHelper mMotionCaptureHelper;
    private NightModeHelper mSuperNightHelper;
    private final TexturePreview mTexturePreview;
    protected HdrDetectionHelper mHdrDetectionHelper;
    private final YuvPreview mYuvPreview;
    private final YuvPreview.OnImageAvailableListener mPreviewYuvListener;
    private volatile PreviewHandler mPreviewHandler;

    protected TotalCaptureResult mPreviewResult;
    protected TotalCaptureResult mCCMPreviewResult;
    private boolean mSrOn;
    private boolean mMaskDetected;

    private TextureMovieEncoder mMovieEncoder;

    private boolean mIsContinuousShooting = false;
    private MotionManager mMotionManager;
    private volatile long mPreviewChangedTimeStamp = -1;
    private Integer mCurrentNightScene;
    private int mNightCheckDetectScene;
    private int previousSceneType;
    private boolean hdrDetectResult = false;
    private boolean mIsStillInPhotoMode;

    @Override
    public void configPreview(CameraCaptureSession currentSession, CaptureRequest.Builder builder, List<OutputConfiguration> outputConfigs, SurfaceTexture texture) {
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            private boolean mScreenFlashing = false;
            private long mScreenFlashingChangeTimestamp = -1;
            private int lastMotionEnableMetaValue = -1;
            private int mMotionEnable;
            private double mMotionSpeed;
            private int mMotionSpeedLevel;

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                // The result is stored before the capturing check, so onPreCapture always sees the
                // latest frame, including frames that arrive during a capture.
                mPreviewResult = result;
                boolean isModuleCapturing = isCapturing();
                // No request keys change while a capture is running, so the capture's request
                // stays as it was when it started.
                if (isModuleCapturing) {
                    return;
                }

                boolean doRequestRequest = false;
                Rational[] ccmDetectRational = result.get(SettingCharacteristics.QC_CCM_RATIONAL);
                Integer camStatus = null;
                // The -1 default means that if only the status key can be read, any status counts
                // as a change and is pushed to the capture key.
                Integer camEnable = -1;
                try {
                    camStatus = result.get(SettingCharacteristics.NT_IN_SENSOR_ZOOM_STATUS);
                    camEnable = result.get(SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY);
                } catch (IllegalArgumentException e) {
                    LogUtil.e("PhotoMode", "onCaptureCompleted: ", e);
                }
                // The device id is parsed as an integer, so a non-numeric id throws
                // NumberFormatException.
                int cameraId = Integer.parseInt(session.getDevice().getId());
                boolean isContinuousShot = isContinuousShotOrRecording();
                boolean isMotionCaptureOn = (mMotionManager != null) && mMotionManager.isMotionPhotoOn();
                if (isContinuousShot || isMotionCaptureOn) {
                    // Night scene detection is bypassed during continuous shots, recording or
                    // motion photo.
                    mNightCheckDetectScene = SettingCharacteristics.NightSceneMode.NONE.ordinal();
                } else {
                    mNightCheckDetectScene = mSuperNightHelper.checkNightSceneMode(cameraId, result, hdrDetectResult, mHdrDetectionHelper.getExpPercent());
                }
                boolean isSwitchMotionMode = false;
                boolean isMotionSwitchedOn = false;
                boolean isSwitchSROn = false;
                boolean isSwitchInSensorZoom = false;
                boolean isSrOnForNtRaw = isSuperResolutionOn();
                if (camStatus != null && !camStatus.equals(camEnable) && (isSupportRawSuperResolutionSensorZoom && !mRawSuperResolutionHelper.isCapturing())) {
                    isSwitchInSensorZoom = true;

                    mModuleRequester.set(SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, camStatus, false);

                    LogUtil.i("PhotoMode", "onCaptureCompleted: set NT_IN_SENSOR_ZOOM_CAPTURE_KEY = " + camStatus + "   inSensorZoomEnable = " + camEnable);

                    if (mRawSuperResolutionHelper != null) {
                        mRawSuperResolutionHelper.setInSensorZoomStatus(camStatus);
                    }
                }
                // Only results whose first CCM value is a number replace mCCMPreviewResult, so it
                // keeps the last valid one.
                if (ccmDetectRational.length > 0 && !ccmDetectRational[0].isNaN()) {
                    mCCMPreviewResult = result;
                }
                boolean isFlashing = mModuleRequester.isScreenFlashing();
                if (mScreenFlashing != isFlashing) {
                    mScreenFlashingChangeTimestamp = SystemClock.elapsedRealtime();
                    mScreenFlashing = isFlashing;
                }
                float luxIndex = SettingCharacteristics.getLuxIndex(mPreviewResult);
                // The brightness decision is skipped while the screen flashes and for 500 ms after
                // it turns on or off, so the flash's own light is not measured. The first
                // timestamp is -1, so early frames pass the check.
                if (!isFlashing && Math.abs(SystemClock.elapsedRealtime() - mScreenFlashingChangeTimestamp) > 500) {
                    boolean needFlash = luxIndex >= sFlashLuxFrontThreshold;
                    mModuleReference.getSettingProxy().onBrightValueChanged(needFlash);
                }
                // On a logical camera with several physical ids, the recommended master replaces
                // the logical id. A negative value means no recommendation.
                if (mPhysicalIds != null && mPhysicalIds.length > 1) {
                    int masterId = SettingCharacteristics.getRecommendMasterCameraId(result);
                    if (masterId >= 0) {
                        cameraId = masterId;
                    }
                }
                float cameraZoomRatio = getZoomRatio();
                // Motion photo is treated as unsupported on the wide-angle camera and above 4.04x
                // zoom.
                boolean isCameraNotSupportMotionPhoto = Utils.isWideAngleCam(cameraId) ||
                        cameraZoomRatio > 4.04f;
                double motionSpeed = 0;
                int motionSpeedLevel = 0;
                int motionEnable = 0;

                // The reset runs only once, while the cached state is nonzero. It does not set
                // isSwitchMotionMode, so it alone never triggers updatePreview.
                if (isContinuousShot || isMotionCaptureOn || isCameraNotSupportMotionPhoto) {
                    if (mMotionEnable != motionEnable || mMotionSpeedLevel != motionSpeedLevel) {
                        mModuleRequester.set(SettingCharacteristics.NT_MOTION_ENABLE, 0, false);
                        mModuleRequester.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, 0, false);
                        mMotionEnable = 0;
                        mMotionSpeed = 0;
                        mMotionSpeedLevel = 0;
                    }
                } else {
                    try {
                        // A null enable or level value throws when unboxed. The catch then leaves
                        // that value and any later ones at 0, which reads as motion off.
                        if (result.get(SettingCharacteristics.MOTION_EXPOSURETIME) != null) {
                            motionEnable = result.get(SettingCharacteristics.MOTION_ENABLE);
                        }
                        if (result.get(SettingCharacteristics.MOTION_SPEED) != null) {
                            motionSpeed = result.get(SettingCharacteristics.MOTION_SPEED);
                        }
                        if (result.get(SettingCharacteristics.MOTION_SPEED_LEVEL) != null) {
                            motionSpeedLevel = result.get(SettingCharacteristics.MOTION_SPEED_LEVEL);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    //if motion status changes && motion detection setting is on, do updatePreview(true)
                    if ((mMotionEnable != motionEnable || mMotionSpeedLevel != motionSpeedLevel)
                            && "on".equals(mModuleRequester.getPreferenceValueForKey("pref_motion_detection_key"))) {
                        int minMotionSpeedForUpdatingRequest = MotionCaptureHelper.MOTION_THERSHOLD;
                        // Motion is enabled only with speed above MOTION_THERSHOLD, enable == 1
                        // and no continuous shooting. Enabling also clears the night scene
                        // request, and any other case forces motion off.
                        if (!mIsContinuousShooting && motionSpeed > minMotionSpeedForUpdatingRequest && motionEnable == 1) {
                            isMotionSwitchedOn = true;
                            mModuleRequester.set(SettingCharacteristics.NT_MOTION_ENABLE, motionEnable, false);

                            mModuleRequester.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, motionSpeedLevel, false);
                            mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal(), false);

                            mMotionEnable = motionEnable;
                            mMotionSpeed = motionSpeed;
                            mMotionSpeedLevel = motionSpeedLevel;
                        } else {
                            mModuleRequester.set(SettingCharacteristics.NT_MOTION_ENABLE, 0, false);
                            mModuleRequester.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, 0, false);
                            mMotionEnable = 0;
                            mMotionSpeed = 0;
                            mMotionSpeedLevel = 0;
                        }
                        isSwitchMotionMode = true;
                    }
                }

                mCurrentNightScene = SettingCharacteristics.getNtSceneMode(result);
                // Without SR, the detected night scene is requested unless motion was switched on
                // in this frame, in which case NONE is requested. With SR on, the night scene is
                // forced to NONE and raw HDR is turned off on every frame that reports it on.
                if (!isSrOnForNtRaw) {
                    if (!isMotionSwitchedOn && mCurrentNightScene != mNightCheckDetectScene && !isCapturing()) {
                        isSwitchSROn = true;
                        mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, mNightCheckDetectScene, false);
                    } else if (isMotionSwitchedOn && mCurrentNightScene != mNightCheckDetectScene) {
                        isSwitchSROn = true;
                        mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal(), false);
                    }
                } else {
                    if (mCurrentNightScene != SettingCharacteristics.NightSceneMode.NONE.ordinal() && !isCapturing()) {
                        isSwitchSROn = true;
                        mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal(), false);
                    }
                    Integer rawHdrEnableState = result.get(SettingCharacteristics.NT_RAW_HDR_ENABLE_RESULT);
                    boolean isHdrOnForNtRaw = rawHdrEnableState != null && rawHdrEnableState == 1;
                    if (isHdrOnForNtRaw) {
                        isSwitchSROn = true;
                        mModuleRequester.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0, false);
                    }
                }
                if (mDebugMode) {
                    float totalGain = SettingCharacteristics.getTotalGain(result);
                    float sensorGain = SettingCharacteristics.getSensorGain(result, cameraId);
                    long sensorExposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    String strformat = String.format(Locale.ENGLISH, "motion detect: speed: %.3f, speed_leve:%d, motion_enable:%d,tGain:%.2f,sGain:%.2f,sensorExp:%d", motionSpeed, motionSpeedLevel, motionEnable, totalGain, sensorGain, sensorExposureTime);
                    mOutputInterface.postMessageToUi(10441, strformat, 0, 0);
                }
                // All changes from this frame lead to at most one updatePreview(true), and none
                // once the mode is no longer active.
                doRequestRequest = isSwitchSROn || isSwitchMotionMode || isSwitchInSensorZoom;
                if (doRequestRequest && mIsStillInPhotoMode) {
                    mModuleRequester.updatePreview(true);
                }
            }
        });

        setPreviewDrawListener(new DrawFrameListener() {

            @Override
            public BasicTexture preDrawFrame(GLCanvas canvas, SurfaceTexture surfaceTexture, ExtTexture oesTexture) {
                return DrawFrameListener.super.preDrawFrame(canvas, surfaceTexture, oesTexture);
            }

            @Override
            public void afterDrawFrame(GLCanvas canvas, SurfaceTexture surfaceTexture, ExtTexture oesTexture, BasicTexture canvasTexture, int x, int y, int width, int height) {
                // Each drawn frame goes to the encoder with the surface texture timestamp while
                // recording.
                if (mMovieEncoder != null && mMovieEncoder.isRecording()) {
                    mMovieEncoder.frameAvailable(canvasTexture.getId(), surfaceTexture.getTimestamp(), canvasTexture.getTarget());
                }
                if (mMotionManager != null) {
                    mMotionManager.afterDrawFrame(canvasTexture);
                }
            }
        });
        mYuvPreview.configPreviewEx(builder, mPreviewYuvListener, mPreviewHandler);
        if (isFrontCam() && ProductConfig.isPhotoSupportBeautyFront) {
            // front beauty preview is configured on the preview handler thread
            mPreviewHandler.obtainMessage(4, texture).sendToTarget();
        } else {
            mTexturePreview.configPreview(currentSession, builder, outputConfigs, texture);
        }
        mSuperNightHelper.configPreview(currentSession, builder, outputConfigs, texture);
        // Exactly one SR helper configures the preview, chosen by isRawSuperResolution.
        if (!isRawSuperResolution) {
            mSrModeHelper.configPreview(currentSession, builder, outputConfigs, texture);
        } else {
            mRawSuperResolutionHelper.configPreview(currentSession, builder, outputConfigs, texture);
        }
        mSrOn = configPreviewSrTag(builder);
        previousSceneType = -1;
        try {
            // The mask flag is sent as byte 1 or 0. A missing vendor key is logged and preview
            // setup continues.
            builder.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, mMaskDetected ? (byte) 0x1 : (byte) 0x0);
        } catch (IllegalArgumentException e) {
            LogUtil.w("PhotoMode", "configPreview: ", e);
        }
    }

    @Override
    public void onSessionConfigured(boolean success) {
        super.onSessionConfigured(success);
        mMotionCaptureHelper.onSessionConfigured(success);
        // The handler may not exist yet, so the message is only sent when it does.
        if (mPreviewHandler != null) {
            mPreviewHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public boolean isCaptureAccessible() {
        // Capture is refused during a capture, or when motion photo is on but the current state
        // cannot take one.
        if (isCapturing()) {
            return false;
        }
        if (mMotionManager != null && mMotionManager.isMotionPhotoOn() && !mMotionManager.isCurrentCanTakeMotionPhoto()) {
            return false;
        }
        return super.isCaptureAccessible();
    }

    @Override
    public void onPreCapture() {
        Log.i("PhotoMode", "onPreCapture: ");

        // A local copy keeps the length check and the lookup on the same array.
        String[] physicalIds = mPhysicalIds;
        boolean isLogicalPatternCamera = (physicalIds != null && physicalIds.length > 1);

        int cameraId = mModuleRequester.getCameraId();
        if(isLogicalPatternCamera) {
            cameraId = SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult);
        }

        mMotionCaptureHelper.onPreCapture();

        // Frames cached within 1 s of a preview change are dropped. Since the timestamp starts at
        // -1, no clear happens before the first change.
        if (mMotionManager != null && mMotionManager.isMotionPhotoOn()
                && Math.abs(SystemClock.elapsedRealtime() - mPreviewChangedTimeStamp) < 1000L) {
            mMotionManager.clearPreCaptureCache();
        }

        super.onPreCapture();
    }

}
