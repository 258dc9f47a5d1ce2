package com.taltato.camera.mode;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Range;
import android.util.Rational;
import com.taltato.camera.mode.motion.MotionManager;
import com.taltato.camera.mode.motioncapture.MotionCaptureHelper;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.node.RawDeepDenoiseNode;
import com.taltato.camera.ui.uicontext.MutualExclusionSwitchUtil;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
import com.taltato.common.Hdr5EvData;
import com.taltato.common.glcontext.TextureRecoder.TextureMovieEncoder;
import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.glcontext.glrender.DrawFrameListener;
import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.util.List;
import java.util.Locale;

public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {

    private RawSuperResolutionHelper mRawSuperResolutionHelper;
    private MotionCaptureHelper mMotionCaptureHelper;

    // 是否处于连拍状态
    private boolean mIsContinuousShooting = false;

    protected HdrDetectionHelper mHdrDetectionHelper;
    private boolean hdrDetectResult = false;
    private boolean mMaskDetected;

    private int previousSceneType;
    private volatile boolean mIsStillInPhotoMode;
    private int mNightCheckDetectScene;
    private final TexturePreview mTexturePreview;
    private final YuvPreview mYuvPreview;
    private final YuvPreview.OnImageAvailableListener mPreviewYuvListener;

    private NightModeHelper mSuperNightHelper;

    // 最近一次CCM有效的预览结果
    protected TotalCaptureResult mCCMPreviewResult;
    // 最近一次带有Y直方图的预览结果
    protected TotalCaptureResult mHistPreviewResult;
    // latest preview result
    protected TotalCaptureResult mPreviewResult;

    private volatile PreviewHandler mPreviewHandler;
    private TextureMovieEncoder mMovieEncoder;
    private MotionManager mMotionManager;
    private String[] mPhysicalIds;
    private boolean mSrOn;

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> conf, SurfaceTexture st) {
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            // These fields live in the callback object, so every configPreview starts over with
            // motion values at 0, the motion detect flag at true and the in-sensor zoom flag at
            // false.
            private int mMotionEnable;
            private double mMotionSpeed;
            private int mMotionSpeedLevel;
            private boolean mScreenFlashing = false;
            private long mScreenFlashingChangeTimestamp = -1;
            private int lastMotionEnableMetaValue = -1;
            private boolean mCurrentMotionDetectDisable = true;// true表示当前运动检测是禁止的
            private boolean mInSensorZoomStatus = false; // 默认当前为未开启直出状态
            private boolean mUseIsoUpperThreshold = true; // 默认使用开启条件上阈值

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                           TotalCaptureResult result) {
                // Stored before the capturing check, so the latest result is kept even for frames
                // that skip detection.
                mPreviewResult = result;
                if (mDebugMode && NTCameraConfigCenter.CALC_HDR5_EV_BY_TUNING == 1) {
                    float[] infos = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO,null,false);
                    // At least 19 entries are required because index 18 is read.
                    if (infos != null && infos.length >= 19) {
                        float infosource0 = infos[18];
                        float infosource1 = infos[17];
                        Hdr5EvData data = new Hdr5EvData(infosource0, infosource1);
                        mModuleReference.getModuleOutput().postMessageToUi(10509, data, 0, 0);
                    }
                }

                // 拍照中不检测
                if (isCapturing()) return;

                // 获取当前ccm值
                Rational[] ccmValues = result.get(SettingCharacteristics.QC_CCM_RATIONAL);
                // The camera id must be a decimal string; any other id throws
                // NumberFormatException here.
                int cameraId = Integer.parseInt(session.getDevice().getId());

                boolean contShotOrRec = isContinuousShotOrRecording();
                boolean isMotionCaptureOpen = (mMotionManager != null) && mMotionManager.isMotionPhotoOn();

                // Night detection uses the HDR result and exposure percent from earlier frames;
                // continuous shooting, recording or motion capture force NONE instead.
                if (!contShotOrRec && !isMotionCaptureOpen && (mSuperNightHelper != null) &&
                        MutualExclusionSwitchUtil.canTakeBokehNight()) {
                    // 超级夜景算法场景识别
                    mNightCheckDetectScene = mSuperNightHelper.
                            checkNightSceneMode(cameraId, result, hdrDetectResult,
                                    mHdrDetectionHelper.getExpPercent());
                } else {
                    // 连拍下，需要解除此时场景，避免设为夜景场景，重复触发夜景拍摄
                    mNightCheckDetectScene = SettingCharacteristics.NightSceneMode.NONE.ordinal();
                }
                final boolean isSuperResolutionOn = isSuperResolutionOn();

                // 但是需要确保该数据是确实存在的，避免出现数据的空值被应用
                if (ccmValues.length > 0 && !ccmValues[0].isNaN()) {
                    mCCMPreviewResult = result;
                }
                // 获取直方图，若存在数据，保存当前result
                if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(2)) {
                    int[] yhists = SettingCharacteristics.getYHist(result);
                    // An empty histogram does not replace the last stored histogram result.
                    if (yhists != null && yhists.length > 0) {
                        mHistPreviewResult = result;
                    } else {
                        LogUtil.e("PhotoMode", "onCaptureCompleted: yHits == null");
                    }
                }

                boolean isScreenFlashing = mModuleRequester.isScreenFlashing();
                if (mScreenFlashing != isScreenFlashing) {
                    mScreenFlashingChangeTimestamp = SystemClock.elapsedRealtime();
                    mScreenFlashing = isScreenFlashing;
                }

                float luxIndex = SettingCharacteristics.getLuxIndex(mPreviewResult);
                // 屏幕闪光灯不亮，且满足稳定条件
                if (!isScreenFlashing && Math.abs(SystemClock.elapsedRealtime() - mScreenFlashingChangeTimestamp) > 500) {
                    // 亮度检测结果
                    boolean isBright = luxIndex >= AbstractModeImpl.sFlashLuxFrontThreshold;
                    // 通知亮度检测结果
                    mModuleReference.getSettingProxy().onBrightValueChanged(isBright);
                }

                // With more than one physical camera, a non-negative recommended master id
                // replaces the session id for the wide-angle check and the sensor gain below.
                if (mPhysicalIds != null && mPhysicalIds.length > 1) {
                    int detectCameraId = SettingCharacteristics.getRecommendMasterCameraId(result);
                    if (detectCameraId >= 0) cameraId = detectCameraId;
                }

                int enable;
                double speed;
                int level;
                // 是否检测到运动并已下发运动参数
                boolean isMotionTriggered;
                // 是否需要刷新预览请求
                boolean needUpdatePreview;
                // 连拍/录像、Motion Photo、广角镜头或非高通平台时不做动作检测
                if (!contShotOrRec && !isMotionCaptureOpen && !Utils.isWideAngleCam(cameraId) && ProductConfig.isQCOM) {
                    SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_EXPOSURETIME, 0.0);
                    enable = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_ENABLE, 0).intValue();
                    speed = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED, 0.0);
                    level = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED_LEVEL, 0).intValue();
                    // Update if motion params has changed and motion detection is turned on.
                    if ((mMotionEnable != enable || mMotionSpeedLevel != level) && "on".equals(mModuleRequester.getPreferenceValueForKey("pref_motion_detection_key"))) {
                        // Resets on continuous shooting, enable other than 1, or speed not above
                        // the threshold; a NaN speed also counts as not above it.
                        if (mIsContinuousShooting || !(speed > NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD) || enable != 1) {
                            // Otherwise reset currently recorded params.
                            mModuleRequester.set(SettingCharacteristics.NT_MOTION_ENABLE, 0, false);
                            mModuleRequester.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, 0, false);

                            mMotionEnable = 0;
                            mMotionSpeed = 0;
                            mMotionSpeedLevel = 0;
                            isMotionTriggered = false;
                        } else {
                            mModuleRequester.set(SettingCharacteristics.NT_MOTION_ENABLE, enable, false);
                            mModuleRequester.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, level, false);
                            // A triggered motion request also clears the night scene request, so
                            // the two are not sent together.
                            mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal(), false);

                            mMotionEnable = enable;
                            mMotionSpeed = speed;
                            mMotionSpeedLevel = level;
                            isMotionTriggered = true;
                        }
                        needUpdatePreview = true;
                    } else {
                        isMotionTriggered = false;
                        needUpdatePreview = false;
                    }
                } else {
                    // 消除残留的动作检测选项
                    if (0 != mMotionEnable || 0 != mMotionSpeedLevel) {
                        mModuleRequester.set(SettingCharacteristics.NT_MOTION_ENABLE, 0, false);
                        mModuleRequester.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, 0, false);
                        mMotionEnable = 0;
                        mMotionSpeed = 0;
                        mMotionSpeedLevel = 0;
                    }

                    if (ProductConfig.isMTK) {
                        enable = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_ENABLE, 0).intValue();
                        speed = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED, 0.0);
                        level = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED_LEVEL, 0).intValue();
                    } else {
                        speed = 0;
                        enable = 0;
                        level = 0;
                    }

                    Integer tuningFrameCount = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_RESULT,0 );
                    Integer tuningFrameIndex = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_RESULT, 0);
                    // Tuning frame count and index are written back as 0 whenever the result still
                    // reports either one as non-zero.
                    if(tuningFrameCount != 0 || tuningFrameIndex != 0){
                        mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, 0, false);
                        mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, 0, false);
                        needUpdatePreview = true;
                    } else {
                        needUpdatePreview = false;
                    }
                    isMotionTriggered = false;
                }

                if (!isSuperResolutionOn) {
                    if(!isMotionTriggered && (mNightCheckDetectScene != mNightCheckDetectScene) && !isCapturing()){
                        mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, mNightCheckDetectScene, false);
                        needUpdatePreview = true;
                    }else if(isMotionTriggered && (mNightCheckDetectScene != mNightCheckDetectScene)){
                        mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal(), false);
                        needUpdatePreview = true;
                    }
                } else {
                    // With super resolution on, any detected night scene is replaced by NONE.
                    if (mNightCheckDetectScene != SettingCharacteristics.NightSceneMode.NONE.ordinal() && !isCapturing()) {
                        mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal(), false);
                        needUpdatePreview = true;
                    }
                    if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(1) && (! ProductConfig.isMTK)) {
                        Integer rawHdrEnable = result.get(SettingCharacteristics.NT_RAW_HDR_ENABLE_RESULT);
                        boolean isSRRawHdrEnable = rawHdrEnable != null && rawHdrEnable == 1;
                        // Raw HDR is switched off under super resolution each time the result
                        // reports it as on.
                        if (isSRRawHdrEnable) {
                            mModuleRequester.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0, false);
                            needUpdatePreview = true;
                        }
                    }
                }

                // 支持Motion Capture且能由应用控制算法打开/关闭运动检测
                if (ProductConfig.isSupportMotionCapture && ProductConfig.isSupportAppControlMotionDetect) {
                    // 处于夜场景、HDR场景或亮度超出范围时，需要关闭Motion检测
                    boolean shouldDisableMotion = mNightCheckDetectScene > 0 ||
                            hdrDetectResult ||
                            (luxIndex < NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD) ||
                            (luxIndex > NTCameraConfigCenter.MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD);

                    // Sent only on a change. The flag starts at true, so nothing is sent while
                    // detection stays disabled, and the first frame that allows detection sends 1.
                    if (shouldDisableMotion != mCurrentMotionDetectDisable) {
                        int controlEnable = shouldDisableMotion ? 0 : 1;
                        LogUtil.i("PhotoMode", "need " + (shouldDisableMotion ? "disable" : "enable") + " Motion Detect " +
                                " nightScene:" + (mNightCheckDetectScene > 0) +
                                " hdrDetectResult:" + hdrDetectResult +
                                " currentLuxIndex:" + luxIndex +
                                " enableLuxRange:[" + NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD +
                                "," + NTCameraConfigCenter.MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD + "]");
                        mModuleRequester.set(SettingCharacteristics.NT_CONTROL_MOTION_DETECT, controlEnable, false);
                        mCurrentMotionDetectDisable = shouldDisableMotion;
                        needUpdatePreview = true;
                    }
                }
                // in-sensor zoom capture
                int iso = SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_SENSITIVITY,0);
                Range<Integer> isoRange = getInSensorZoomIsoThreshold();
                boolean inSensorZoomAvailable = false;
                // ISO gate with hysteresis: while open, the upper bound applies; after ISO has
                // gone above the upper bound, the lower bound must be reached before it reopens.
                // With a range of 800..1600: ISO 1200 opens; 1700 closes; 1200 stays closed; 800
                // reopens.
                if (iso <= (mUseIsoUpperThreshold ? isoRange.getUpper() : isoRange.getLower())) {
                    inSensorZoomAvailable = true;
                    mUseIsoUpperThreshold = true;
                }
                // Above the upper bound it is always closed, whichever threshold was in use, and
                // the lower bound then governs the next reopening.
                if (iso > isoRange.getUpper()) {
                    inSensorZoomAvailable = false;
                    mUseIsoUpperThreshold = false;
                }
                // Needs a configured in-sensor zoom ratio above 0 and a zoom of at least 2x,
                // besides the ISO gate.
                boolean shouldOpen = ProductConfig.sInSensorZoomRatio > 0.0f &&
                        (getZoomRatio() >= 2.0f) &&
                        inSensorZoomAvailable;
                if (shouldOpen != mInSensorZoomStatus) {
                    mModuleRequester.set(SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, shouldOpen ? 1 : 0, false);
                    mInSensorZoomStatus = shouldOpen;
                    needUpdatePreview = true;
                }

                // 显示相关tuning信息
                if (mDebugMode) {
                    float tGain = SettingCharacteristics.getTotalGain(mPreviewResult);
                    float sGain = SettingCharacteristics.getSensorGain(mPreviewResult, cameraId);
                    long sensorExp = mPreviewResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    float[] info = SettingCharacteristics.tryGet(
                            mPreviewResult,SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO,
                            null,
                            false
                    );
                    if(info != null) {
                        String content = String.format(Locale.ENGLISH,
                                "motion detect: "+
                                        "speed: %.3f, speed_leve:%d, motion_enable:%d,"+
                                        "tGain:%.2f,sGain:%.2f,sensorExp:%d\n"+
                                        "CustomHDRD: "+
                                        "aelvreal:%.2f, dyrange:%.2f, ratio:%.2f, B2M:%.2f, M2D:%.2f, "+
                                        "MidRatio:%.2f, oeRatio:%.2f, "+
                                        "hdrDetect:%.2f",

                                speed, level, enable,
                                tGain, sGain,sensorExp,
                                info[3],info[4],info[5],info[6],info[7],
                                info[8],info[9],
                                info[10]
                        );
                        mOutputInterface.postMessageToUi(10441, content, 0, 0);
                    }
                    else {
                        String content = String.format(Locale.ENGLISH,
                                "motion detect: "+
                                        "speed: %.3f, speed_leve:%d, motion_enable:%d,"+
                                        "tGain:%.2f,sGain:%.2f,sensorExp:%d\n",
                                speed, level, enable, tGain, sGain,sensorExp
                        );
                        mOutputInterface.postMessageToUi(10441, content, 0, 0);
                    }
                }

                // 参数有变化时刷新预览
                if (needUpdatePreview && mIsStillInPhotoMode) {
                    mModuleRequester.updatePreview(true);
                }
            }
        });

        setPreviewDrawListener(new DrawFrameListener() {
            @Override
            public BasicTexture preDrawFrame(GLCanvas canvas, SurfaceTexture st, ExtTexture inputTexture) {
                return DrawFrameListener.super.preDrawFrame(canvas, st, inputTexture);
            }

            @Override
            public void afterDrawFrame(GLCanvas canvas, SurfaceTexture surfaceTexture, ExtTexture inputTexture, BasicTexture target, int x, int y, int width, int height) {
                // Frames go to the encoder only while it records, stamped with the surface texture
                // time.
                if (mMovieEncoder != null && mMovieEncoder.isRecording()) {
                    mMovieEncoder.frameAvailable(target.getId(), surfaceTexture.getTimestamp(), target.getTarget());
                }
                if (mMotionManager != null) {
                    mMotionManager.afterDrawFrame(target);
                }
            }
        });

        mYuvPreview.configPreviewEx(builder, mPreviewYuvListener, mPreviewHandler);
        // For front beauty the texture is configured on the handler thread; otherwise it is
        // configured directly here.
        if (isFrontCam() && ProductConfig.isPhotoSupportBeautyFront) {
            // 4: 由PreviewHandler配置前摄预览纹理
            mPreviewHandler.obtainMessage(4, st).sendToTarget();
        } else {
            mTexturePreview.configPreview(session, builder, conf, st);
        }

        if (mSuperNightHelper != null) {
            mSuperNightHelper.configPreview(session, builder, conf, st);
        }

        if (mRawSuperResolutionHelper != null) {
            mRawSuperResolutionHelper.configPreview(session, builder, conf, st);
        }

        if (ProductConfig.isSupportSuperResolution) {
            // The returned flag is only updated on devices that support super resolution.
            mSrOn = configPreviewSrTag(builder);
        }

        previousSceneType = -1;

        // The vendor key may not exist on a device; the set then throws and preview setup goes on
        // without it.
        try {
            builder.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, mMaskDetected ? (byte) 1 : (byte) 0);
        } catch (IllegalArgumentException e) {
            // The missing key is only logged when level 2 is loggable.
            if (LogUtil.isLoggable(2)) {
                LogUtil.w("PhotoMode", "configPreview: NT_MASK_DETECTED_KEY not found", e);
            }
        }
    }

    @Override
    public void onSessionConfigured(boolean shouldFreeze) {
        super.onSessionConfigured(shouldFreeze);
        if (mMotionCaptureHelper != null) {
            mMotionCaptureHelper.onSessionConfigured(shouldFreeze);
        }

        // The handler may not exist yet; the message is skipped then.
        if (mPreviewHandler != null) {
            // 1: 通知PreviewHandler会话已配置
            mPreviewHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public boolean isCaptureAccessible() {
        // Capturing or SAT zooming blocks a new shot before any other check.
        if (isCapturing() || isSatZooming()) {
            return false;
        }
        {
            // With RDD dump open, a new shot waits until the algo post queue is empty, so shots do
            // not run in parallel.
            if (ProductConfig.sDisableShot2shotForRddDumpOpen
                    && RawDeepDenoiseNode.isDumpOpen()
                    && !AlgoPostTask.isQueueEmpty()) {
                LogUtil.i("PhotoMode", "return for RDD dump open disable parallel capture");
                return false;
            }
            // Motion photo on but not takeable right now blocks the shot.
            if ((mMotionManager != null && mMotionManager.isMotionPhotoOn()
                    && !mMotionManager.isCurrentCanTakeMotionPhoto())) {
                return false;
            }
        }

        // The pipeline must accept a picture before the base checks run.
        if (!AlgoPostTask.isPictureAccepted()) return false;

        return super.isCaptureAccessible();
    }
}
