package com.taltato.camera.modeLegacyV2;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.YuvImage;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.util.Log;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.maskdetection.MaskDetectionUtil;
import com.taltato.algolib.scenedetection.SceneDetectionUtil;
import com.taltato.camera.modeLegacyV2.QrCode.QrCodeDetectionManager;
import com.taltato.camera.modeLegacyV2.motion.MotionManager;
import com.taltato.camera.modeLegacyV2.motioncapture.MotionCaptureHelper;
import com.taltato.camera.modeLegacyV2.usecase.MMFRawImageCapture;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.JpegImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.ImageWriterReference;
import com.taltato.common.glcontext.TextureRecoder.TextureMovieEncoder;
import com.taltato.common.glcontext.TextureRecoder.VideoEncoderCore;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.Util;
import com.taltato.yuvutils.YuvUtils;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Photo mode: sets up the camera helpers, preview and capture use cases, and
 * the listeners that handle preview frames, motion photo readiness and movie
 * encoding.
 */
public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {

    private final boolean isRawSuperResolution = ProductConfig.isSupportRawSuperResolution;
    private final boolean isSupportRawSuperResolutionSensorZoom = ProductConfig.isSupportRawSuperResolutionSensorZoom;

    private boolean mIsStillInPhotoMode = true;

    /**
     * Read by the preview callback. Null means frames are not forwarded for beauty output.
     */
    private volatile ImageWriterReference mImageWriter;

    private final QuickVideoHandler mVideoHandler;

    private static boolean SUPPORT_FORCE_DETECT_DOC = false;


    public PhotoMode(int id, IModuleReference moduleRef, IModuleRequester moduleRequester) {
        super(id, moduleRef, moduleRequester);
        mMotionManager = new MotionManager(mModuleReference,mLivePhotoListener);
        mTexturePreview = new TexturePreview(mModuleReference,mModuleRequester);
        mYuvPreview = new YuvPreview( mModuleReference, mModuleRequester, 35, 5);
        mMainYuvImageCapture = new YuvImageCapture(mModuleReference,mModuleRequester,35,12);
        mSubYuvImageCapture = new YuvImageCapture(mModuleReference,mModuleRequester, 35,12);
        mMainJpegImageCapture = new JpegImageCapture(mModuleReference,mModuleRequester, 2);
        mSubJpegImageCapture = new JpegImageCapture(mModuleReference,mModuleRequester, 2);

        mHdrDetectionHelper = new HdrDetectionHelper(moduleRef, moduleRequester);
        mSuperNightHelper = new NightModeHelper(moduleRef, moduleRequester, mOutputInterface,this);
        mRawHDRHelper = new RawHDRHelper(moduleRef, moduleRequester, mOutputInterface, this);

        // Overwrites the static flag on every construction, so all instances share the last value
        // read. When true, every ASD result is replaced with scene 12.
        SUPPORT_FORCE_DETECT_DOC = SystemProperties.getBoolean("com.taltato.camera.algo.doc", false);

        mMainRawImageCapture = new MMFRawImageCapture(mModuleReference,mModuleRequester,32,12);
        mSubRawImageCapture = new MMFRawImageCapture(mModuleReference,mModuleRequester, 32,12);
        mMotionCaptureHelper = new MotionCaptureHelper(moduleRef, moduleRequester,mOutputInterface,this);
        mVideoHandler = new QuickVideoHandler(this, Looper.getMainLooper());

        // Exactly one of the two super-resolution helpers is created, and the other stays null.
        if (isRawSuperResolution) {
            mRawSuperResolutionHelper = new RawSuperResolutionHelper(moduleRef, moduleRequester,mOutputInterface,this);
        } else {
            mSrModeHelper = new SRModeHelper(moduleRef,moduleRequester,this);
        }
    }

    private final YuvPreview.OnImageAvailableListener mPreviewYuvListener = new YuvPreview.OnImageAvailableListener() {

        /* 场景识别参数 */
        int[] sceneType = new int[3];
        // Filled by scene detection and only read for the debug overlay.
        int[] sceneRating = new int[3];

        /* mask识别参数 */
        int maskCount = 0;
        int maskOffCount = 0;
        boolean mMaskDetectionInit = true;
        int asdCount = 0;
        private final static int MASK_DETECTED_COUNT = 5;
        private final static int MASK_OFF_COUNT = 3;

        @Override
        public void onImageAvailable(ImageReaderReference reader) {
            // Locks the listener object, so overlapping deliveries cannot interleave updates to
            // the scene arrays and mask counters.
            synchronized (this) {
                ImageReaderReference.ImageReference imageReference = reader.acquireLatestImage();
                // A null reference means no frame was acquired, so there is nothing to release.
                if (imageReference == null) {
                    return;
                }
                onFrameAvailable();
                // Every acquired frame must end in exactly one of enqueueImageWriter, close or
                // decrement. While the preview is uninitialised or closing, frames skip analysis
                // but still reach the writer when the camera is open, not pausing and a writer
                // exists.
                if (!mPreviewInit || !isOpened() || prePause) {
                    if (!prePause && isOpened() && mImageWriter != null) {
                        enqueueImageWriter(imageReference);
                    } else {
                        imageReference.close();
                    }
                    return;
                }
                // 连拍、录像或暂停时不启动识别模块
                boolean isZooming = isContinuousShotOrRecording() || mIsPause;
                isCapturing();
                if (isZooming) {
                    // Each clear message is posted once, guarded by its flag, until detection sets
                    // the flag back to false.
                    if (!mHasClearAsdResult) {
                        mOutputInterface.postMessageToUi(10301, true, 0, 0);
                        mHasClearAsdResult = true;
                    }
                    if (!mHasClearDocResult) {
                        mOutputInterface.postMessageToUi(10300, null, 0, 0);
                        mHasClearDocResult = true;
                    }
                    // Reset to AUTO so that the first recognised scene after resuming counts as a
                    // change and is posted.
                    previousSceneType = AsdHelper.AsdSceneType.AUTO.getId();
                }

                // 连拍、录像或暂停时清除识别结果
                if (isZooming) {
                    if (mQrCodeDetectionManager != null) {
                        mQrCodeDetectionManager.clearResult();
                    }
                    if (mHdrDetectionHelper != null) {
                        mHdrDetectionHelper.clearResult();
                    }
                } else {
                    // 先进行识别，后流转
                    if (isSupportQrScanning() && mQrCodeDetectionManager != null) {
                        mQrCodeDetectionManager.process(imageReference);
                    }
                    TotalCaptureResult captureResult = mPreviewResult;
                    int displayOrientation = getDisplayOrientation();
                    boolean isFrontCam = isFrontCam();
                    // Remaps the display orientation for the detectors. Front camera: 0→270,
                    // 90→180, 180→90, 270→0. Back camera: (d + 90) % 360, so 270 becomes 0. A
                    // front value that is not a multiple of 90 after % 360 is left unchanged.
                    if (isFrontCam) {
                        switch (displayOrientation % 360) {
                            case 0:
                                displayOrientation = 270;
                                break;
                            case 90:
                                displayOrientation = 180;
                                break;
                            case 180:
                                displayOrientation = 90;
                                break;
                            case 270:
                                displayOrientation = 0;
                                break;
                        }
                    } else {
                        displayOrientation += 90;
                        displayOrientation %= 360;
                    }
                    mPreviewWidth = imageReference.getWidth();
                    mPreviewHeight = imageReference.getHeight();
                    ByteBuffer bufferY = imageReference.getPlanes()[0].getBuffer();
                    ByteBuffer bufferU = imageReference.getPlanes()[1].getBuffer();
                    ByteBuffer bufferV = imageReference.getPlanes()[2].getBuffer();
                    int rowStrideY = imageReference.getPlanes()[0].getRowStride();
                    int rowStrideUV = imageReference.getPlanes()[1].getRowStride();
                    // -1 is passed to HDR detection for each value when no capture result has
                    // arrived yet.
                    float lux_index = -1;
                    float adrc_gain = -1;
                    float ir = -1;
                    float flicker = -1;
                    if (captureResult != null) {
                        lux_index = SettingCharacteristics.getLuxIndex(captureResult);
                        adrc_gain = SettingCharacteristics.getAdrcGain(captureResult);
                        ir = SettingCharacteristics.getIR(captureResult);
                        flicker = SettingCharacteristics.getFlicker(captureResult);
                    }
                    int masterCameraId = mModuleRequester.getCameraId();
                    // The recommended master camera is read only with more than one physical id
                    // and a capture result. Otherwise the logical camera id is used.
                    if (mPhysicalIds != null && mPhysicalIds.length > 1 && captureResult != null) {
                        masterCameraId = SettingCharacteristics.getRecommendMasterCameraId(captureResult);
                    }
                    // ASD
                    boolean needTrigAe = false; // 是否需要置位AE预曝光
                    String key = mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                            "pref_asd_select_result_key");
                    int newSceneType = previousSceneType;
                    boolean isGroupSR = isSuperResolutionOn();
                    int nightSceneck = mNightCheckDetectScene;
                    if (AsdHelper.AsdSceneType.AUTO.getTypeName()
                            .equals(key)) {
                        // The night branch takes priority and skips scene detection. It sets
                        // mHasClearAsdResult false so that a later clear is posted.
                        if (mCurrentNightScene >= SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal()
                                || isGroupSR && nightSceneck > 0) { // 夜景优先级设置，夜景检测，夜景手持，组间超分
                            newSceneType = AsdHelper.AsdSceneType.NIGHT.getId();
                            if (previousSceneType != AsdHelper.AsdSceneType.NIGHT.getId()) {
                                mModuleReference.getCameraDataTracking().trackingData("night_mode_icon_show", 1);
                            }
                            mHasClearAsdResult = false;
                        } else if (mAsdOn) {
                            newSceneType = SceneDetectionUtil.getPreviewSceneResult(bufferY, bufferU, bufferV,
                                    mPreviewWidth, mPreviewHeight, rowStrideY, rowStrideUV,
                                    displayOrientation, sceneType, sceneRating);
                            if (SUPPORT_FORCE_DETECT_DOC) {
                                newSceneType = 12;
                            }
                            if (mDebugMode) {
                                String info = String.format(Locale.ENGLISH, "type=[%3d,%3d,%3d] rate=[%4d,%4d,%4d]",
                                        sceneType[0], sceneType[1], sceneType[2],
                                        sceneRating[0], sceneRating[1], sceneRating[2]);
                                mOutputInterface.postMessageToUi(10310, info, 0, 0);
                            }
                            // Night can only come from the branch above, so a NIGHT result from
                            // the detector is shown as AUTO.
                            if (newSceneType == AsdHelper.AsdSceneType.NIGHT.getId()) { // preview时夜景不识别
                                newSceneType = AsdHelper.AsdSceneType.AUTO.getId();
                            }
                            // 有滤镜时不识别文档类场景
                            if (newSceneType == AsdHelper.AsdSceneType.TEXT.getId()
                                    && mModuleRequester.getFilterId() > 0) {
                                // -1 means no scene is shown.
                                newSceneType = -1;
                            }
                            mAsdResultText = newSceneType == AsdHelper.AsdSceneType.TEXT.getId();
                        } else if (!mHasClearAsdResult) {
                            newSceneType = -1;
                        }
                        if (previousSceneType != newSceneType || previousSceneType == newSceneType && !mHasClearAsdResult &&
                                newSceneType == -1) {
                            // The FLOWERS request is sent when entering the flower scene and NONE
                            // when leaving it. Both set needTrigAe so the request takes effect at
                            // the end of the frame.
                            if (newSceneType == AsdHelper.AsdSceneType.FLOWER.getId()) {
                                LogUtil.d("PhotoMode", "onImageAvailable: NT_SCENE_MODE_REQ=FLOWERS");
                                needTrigAe = true;
                                mModuleRequester.set(SettingCharacteristics.NT_SCENE_MODE_REQ,
                                        SettingCharacteristics.NTSceneMode.FLOWERS.ordinal(), false);
                            } else if (previousSceneType == AsdHelper.AsdSceneType.FLOWER.getId()) {
                                LogUtil.d("PhotoMode", "onImageAvailable: NT_SCENE_MODE_REQ=NONE");
                                needTrigAe = true;
                                mModuleRequester.set(SettingCharacteristics.NT_SCENE_MODE_REQ,
                                        SettingCharacteristics.NTSceneMode.NONE.ordinal(), false);
                            }
                            mOutputInterface.postMessageToUi(10301,
                                    false, newSceneType, 0);
                            previousSceneType = newSceneType;
                            mHasClearAsdResult = previousSceneType == -1;
                        }
                    }
                    // 人脸检测
                    boolean hasFace = SettingCharacteristics.hasFace(captureResult);
                    // Auto HDR detection is also on when the night check reaches SUPERNIGHT, when
                    // motion photo is on, or when the first preview has not yet arrived.
                    boolean isAutoHdrDetectionOn = mNightCheckDetectScene >= SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal() ||
                            mMotionManager != null && mMotionManager.isMotionPhotoOn() ||
                            mMotionManager != null && !mMotionManager.getFirstPreviewArrived();
                    int hdrEvValue = mHdrDetectionHelper.checkHdrDetectionResult(
                            bufferY, bufferU, bufferV, mPreviewWidth, mPreviewHeight,
                            rowStrideY, rowStrideUV, displayOrientation, lux_index, adrc_gain, ir, flicker, hasFace,
                            masterCameraId, isAutoHdrDetectionOn, isGroupSR);
                    hdrDetectResult = hdrEvValue > 0;
                    mHdrDetectionHelper.handleHdrResult(mModuleReference.getSettingProxy(), hdrEvValue);
                    // Raw HDR
                    if (captureResult != null) {
                        try {
                            // A positive HDR result while the capture result reports raw HDR as 1
                            // requests raw HDR off. Any exception reading the key is logged and
                            // the frame continues.
                            Integer rawHdrEnable = captureResult.get(SettingCharacteristics.NT_RAW_HDR_ENABLE_RESULT);
                            boolean isRawHDR = rawHdrEnable != null && rawHdrEnable == 1;
                            if (hdrDetectResult && isRawHDR) {
                                mModuleRequester.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0, true);
                            }
                        } catch (Exception e) {
                            LogUtil.e("PhotoMode", "NT_RAW_HDR_ENABLE_RESULT, Exception e = ", e);
                        }
                    }
                    // DOC
                    if (mDocDetectionOn) {
                        // While a filter is applied, any pending document pass is dropped and the
                        // shown result is cleared, on every frame.
                        if (mModuleRequester.getFilterId() > 0) {
                            mDecodeHandler.removeMessages(10001);
                            mOutputInterface.postMessageToUi(10300, null, 0, 0);
                        } else {
                            // Copies the frame into mAnalysisBuffer before the frame is forwarded
                            // or released. Message 10001 is only posted when none is pending, so
                            // at most one document pass is queued and it reads the latest buffer.
                            mAnalysisBuffer = YuvUtils.convImageToYuvImage(-1,
                                    imageReference.get(), 0, false);
                            if (mDecodeHandler != null && mDecodeHandler.isRunnable &&
                                    !mDecodeHandler.hasMessages(10001)) {
                                Message.obtain(mDecodeHandler, 10001).sendToTarget();
                            }
                            mHasClearDocResult = false;
                        }
                    } else if (!mHasClearDocResult) {
                        mDecodeHandler.removeMessages(10001);
                        mOutputInterface.postMessageToUi(10300, null, 0, 0);
                        mHasClearDocResult = true;
                    }
                    // MaskDetection
                    if (isFrontCam() && mMaskDetectionOn) {
                        if (!mMaskDetectionInit && maskCount < MASK_DETECTED_COUNT) {
                            maskCount++;
                        } else {
                            boolean detected = MaskDetectionUtil.detect(bufferY, bufferU, bufferV,
                                    mPreviewWidth, mPreviewHeight, rowStrideY, rowStrideUV, displayOrientation);
                            if (mMaskDetected && !detected) {
                                // maskOffCount only grows while a mask is latched, and any
                                // positive run resets it to zero.
                                maskOffCount++;
                            } else if (detected) {
                                maskOffCount = 0;
                            }
                            if (mMaskDetected != detected && detected) {
                                mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 1, false);
                                LogUtil.i("PhotoMode", "onImageAvailable: NT_MASK_DETECTED_KEY true");
                                needTrigAe = true;
                                // On the first run the key is sent but mMaskDetected stays false,
                                // so the next positive run sends the key again and latches the
                                // flag.
                                if (!mMaskDetectionInit) {
                                    mMaskDetected = true;
                                }
                            } else if (maskOffCount >= MASK_OFF_COUNT) {
                                mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 0, false);
                                LogUtil.i("PhotoMode", "onImageAvailable: NT_MASK_DETECTED_KEY false");
                                mMaskDetected = false;
                                maskOffCount = 0;
                                needTrigAe = true;
                            }
                            maskCount = 0;
                        }
                        mMaskDetectionInit = false;
                    } else if (mMaskDetected) {
                        mMaskDetected = false;
                        needTrigAe = true;
                        LogUtil.i("PhotoMode", "MaskDetection force clear result");
                        mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 0, false);
                        maskCount = 0;
                    }
                    // The scene and mask set calls pass false. One updatePreview is issued here
                    // only if any of them changed.
                    if (needTrigAe) {
                        mModuleRequester.updatePreview(false);
                    }
                }
                // 美颜
                if (null != mImageWriter) {
                    final Image.Plane[] imagePlanes = imageReference.getPlanes();
                    final Image.Plane luma = imagePlanes[0];
                    final Image.Plane cb = imagePlanes[1];
                    final Image.Plane cr = imagePlanes[2];
                    BeautyShotUtil.ProcessPreview(
                            luma.getBuffer(),
                            cb.getBuffer(),
                            cr.getBuffer(),
                            null,
                            false,
                            imageReference.getWidth(),
                            imageReference.getHeight(),
                            cr.getRowStride(),
                            cb.getRowStride(),
                            cb.getPixelStride(),
                            getCaptureOrientation());
                    enqueueImageWriter(imageReference);
                } else {
                    imageReference.decrement();
                }
            }
        }
    };

    private final MotionManager.MotionListener mLivePhotoListener = new MotionManager.MotionListener() {
        @Override
        public void onMotionPhotoDataReady(boolean queueClear) {
            LogUtil.i("PhotoMode", "onMotionPhotoDataReady, mIsMotionCaptureAction = " + mIsMotionCaptureAction +
                    ", isQueueClear = " + queueClear);
            // Only a cleared queue during a motion capture action ends that action and restores
            // the current display orientation.
            if (queueClear && mIsMotionCaptureAction && mModuleReference != null) {
                mModuleReference.getFeatureManager().onMotionActionEnd();
                // 动作结束后恢复当前显示方向
                mIsMotionCaptureAction = false;
                if (mMotionManager != null && mModuleReference != null) {
                    mMotionManager.onOrientationChanged(mModuleReference.getSettingProxy().getDisplayOrientation());
                }
            }
        }
    };

    private MotionManager mMotionManager;

    private int mPreviewWidth;
    private int mPreviewHeight;
    private YuvImage mAnalysisBuffer;
    private DecodeHandler mDecodeHandler;

    private boolean mAsdOn;
    private boolean mDocDetectionOn = false;
    private boolean mMaskDetectionOn;

    private String[] mPhysicalIds;

    /**
     * -1 means no scene has been posted.
     */
    private int previousSceneType = -1;

    protected TotalCaptureResult mPreviewResult;

    private long mDuration;
    private String mDurationStr;
    private Uri mVideoUri;
    private ParcelFileDescriptor mVideoFD;
    private QrCodeDetectionManager mQrCodeDetectionManager;
    protected HdrDetectionHelper mHdrDetectionHelper;
    private NightModeHelper mSuperNightHelper;
    private RawHDRHelper mRawHDRHelper;
    private MotionCaptureHelper mMotionCaptureHelper;
    private RawSuperResolutionHelper mRawSuperResolutionHelper;
    private SRModeHelper mSrModeHelper;

    private Integer mCurrentNightScene = 0;
    private int mNightCheckDetectScene = 0;

    private boolean hdrDetectResult = false;
    
    private boolean mIsMotionCaptureAction;

    private boolean mHasClearAsdResult = true;
    private boolean mHasClearDocResult = true;

    private boolean mMaskDetected;
    private boolean mAsdResultText = false;
    private boolean mPreviewInit = false;

    TextureMovieEncoder.TextureMovieEncoderListener mEncoderListener =
            new TextureMovieEncoder.TextureMovieEncoderListener() {

                @Override
                public void onMovieEncoderStarted() {
                    LogUtil.i("PhotoMode", "onMovieEncoderStarted: ");
                }

                @Override
                public void onMovieEncoderProcessed(long currentTimeStamp) {
                    // The check avoids building the log string on every encoded frame.
                    if (LogUtil.isLoggable(Log.VERBOSE)) {
                        LogUtil.v("PhotoMode", "onMovieEncoderProcessed: " + currentTimeStamp);
                    }
                    mDuration = currentTimeStamp;
                    final String durationString =
                            Util.millisecondToTimeString(currentTimeStamp, false);
                    // Timestamps that format to the same text post nothing to the UI thread.
                    if (!durationString.equals(mDurationStr)) {
                        mDurationStr = durationString;
                        mModuleRequester.postToUiThread(() -> {
                            mModuleReference.getModuleOutput().onVideoTimeUpdated(durationString);
                        });
                    }
                }

                @Override
                public void onMovieEncodeCompleted(VideoEncoderCore vEc, Bitmap lastFrameBitmap) {
                    LogUtil.i("PhotoMode", "onMovieEncodeCompleted, mShortVideoRecordDuration = " + mDuration);
                    boolean isVideoValid = false;
                    // 如果有效才存入视频，否则清除临时文件
                    if (mDuration > 0) {
                        FileDescriptor refFd = null;
                        if ((refFd = vEc.getFd()) != null) {
                            try {
                                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                mmr.setDataSource(refFd);
                                String hasVideo = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                                Log.i("PhotoMode", "onMovieEncodeCompleted: hasVideo=" + hasVideo);
                                if ("yes".equals(hasVideo)) {
                                    String frameCount = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
                                    Log.i("PhotoMode", "onMovieEncodeCompleted: fc=" + frameCount);
                                    if (frameCount != null && Integer.parseInt(frameCount) > 0) {
                                        addVideoToStorage(mVideoUri, 2, "");
                                        isVideoValid = true;
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.e("PhotoMode", "onMovieEncodeCompleted: ", e);
                            }
                        }
                    }

                    // The descriptor is closed whether or not the clip was kept, before an invalid
                    // entry is deleted.
                    if (mVideoFD != null) {
                        try {
                            mVideoFD.close();
                        } catch (IOException e) {
                            LogUtil.e("PhotoMode", "onMovieEncodeCompleted: ", e);
                        }
                    }
                    // An invalid clip has its media entry deleted so no empty video remains.
                    if (!isVideoValid && mVideoUri != null) {
                        ContentResolver cr = mModuleReference.getAppContext().getContentResolver();
                        if (cr != null) {
                            try {
                                int ret = cr.delete(mVideoUri, null, null);
                                LogUtil.i("PhotoMode", "cleanTempFile for no video frames saved: ret" + ret);
                            } catch (Exception e) {
                                LogUtil.e("PhotoMode", "cleanTempFile: ", e);
                            }
                        }
                    }
                    // Resets the recording state so the next clip starts from a duration of -1.
                    mVideoFD = null;
                    mVideoUri = null;
                    mDuration = -1;
                    mDurationStr = null;
                }
            };

    private final TexturePreview mTexturePreview;
    private final YuvPreview mYuvPreview;

    protected YuvImageCapture mMainYuvImageCapture;
    protected YuvImageCapture mSubYuvImageCapture;

    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;

    protected final RawImageCapture mMainRawImageCapture;
    protected final RawImageCapture mSubRawImageCapture;

}
