package com.taltato.camera.modeLegacyV2;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.location.Location;
import android.media.AudioManager;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.EGL14;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import com.bravimex.utils.exif.MakerNote;
import com.syberix.media.documentscannersdk.FmuiCropDSController;
import com.syberix.media.documentscannersdk.FmuiDSController;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.distortioncorrection.DistortionCorrectionUtil;
import com.taltato.algolib.llhdrcapture.LowLightHdrUtil;
import com.taltato.algolib.maskdetection.MaskDetectionUtil;
import com.taltato.algolib.scenedetection.SceneDetectionUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.filter.Effects;
import com.taltato.camera.filter.FilterUtil;
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.camera.modeLegacyV2.QrCode.QrCodeDetectionManager;
import com.taltato.camera.modeLegacyV2.motion.MotionManager;
import com.taltato.camera.modeLegacyV2.motioncapture.MotionCaptureHelper;
import com.taltato.camera.modeLegacyV2.usecase.MMFRawImageCapture;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.ImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.JpegImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.ImageWriterReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.analytics.CapturePhotoInfo;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.glcontext.TextureRecoder.EncoderConfig;
import com.taltato.common.glcontext.TextureRecoder.TextureMovieEncoder;
import com.taltato.common.glcontext.TextureRecoder.VideoEncoderCore;
import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.glcontext.glrender.CaptureCallback;
import com.taltato.common.glcontext.glrender.DrawFrameListener;
import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.preference.SettingKeys;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.AudioFocusManager;
import com.taltato.common.utils.BeautyUtil;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.Util;
import com.taltato.common.utils.VendorTagUtil;
import com.taltato.media.camera.yuv.YuvUtil;
import com.taltato.yuvutils.YuvUtils;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Photo mode: sets up the camera helpers, preview and capture use cases, and
 * the listeners that handle preview frames, motion photo readiness and movie
 * encoding.
 * <p>
 * Photo mode. Each preview result drives in-sensor zoom, night scene, motion detection and
 * SR-related raw HDR requests.
 */
public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Message code that makes DecodeHandler quit its own looper and destroy the document scanner
     * controller; it is sent from onDestroy and from onCameraSyncRelease.
     */
    private static final int QUIT = 10002;

    /**
     * Message code that makes DecodeHandler run scanPreviewData on the most recent
     * mAnalysisBuffer. The analysis listener posts it only when none is already queued, so scans
     * never pile up behind a slow scanner.
     */
    private static final int DECODE_PREVIEW = 10001;

    /**
     * Handler on the "PreviewThread" created in init. It takes INIT, RELEASE, UPDATE and
     * INIT_IMAGE_WRITER, and it is also the handler passed to configPreviewEx together with the
     * analysis listener. It is volatile so that the null written by the release paths is visible
     * to other threads.
     */
    private volatile PreviewHandler mPreviewHandler;

    /**
     * Handler for document scanning on its own thread. It is created together with mHandlerThread
     * in init and set to null right after QUIT is sent to it.
     */
    private DecodeHandler mDecodeHandler;

    /**
     * Thread behind mDecodeHandler. init creates it only when it is null, and the QUIT branch
     * quits its looper and clears the field on that same thread.
     */
    private HandlerThread mHandlerThread;

    /**
     * Writer that sends front-camera analysis frames, after beauty processing, back into the
     * preview SurfaceTexture. It is created by initImageWriter and closed by releaseImageWriter,
     * and it is only replaced or closed while mImageWriterLock is held.
     */
    private volatile ImageWriterReference mImageWriter;

    /**
     * Lock for creating, closing and queueing into mImageWriter. It is static, so every PhotoMode
     * instance shares the same lock.
     */
    public static final Object mImageWriterLock = new Object();


    // Runs preview scans on its own thread and tears down the document scanner on QUIT
    private final class DecodeHandler extends Handler {
        /**
         * Cleared by QUIT. From then on handleMessage ignores any further message, and the
         * analysis listener stops posting DECODE_PREVIEW because it checks this flag first.
         */
        private boolean isRunnable = true;

        DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!isRunnable) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case DECODE_PREVIEW:
                    scanPreviewData();
                    break;
                case QUIT:
                    // QUIT runs on the scan thread itself, so no scanPreviewData is running here
                    // while the controller is destroyed. Later calls to scanPreviewData and
                    // scanDocument see the null controller and return early.
                    try {
                        isRunnable = false;
                        mHandlerThread.getLooper().quit();
                        mHandlerThread = null;
                        mDSController.destroy();
                        mDSController = null;
                    } catch (Exception e) {
                        LogUtil.e(TAG, "DecodeHandlerThread quit failed");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static final int DETECTION_FREQUENCY = 5;

    private static final String TAG = "PhotoMode";

    /**
     * Name of the property that forces document scene detection. The constructor reads the same
     * property name written out as a literal into SUPPORT_FORCE_DETECT_DOC.
     */
    private static final String FORCE_OPEN_DOC_DETECT_PROP = "com.taltato.camera.algo.doc";

    private static boolean SUPPORT_FORCE_DETECT_HDR;

    /**
     * When true, every scene-detection pass in the analysis listener replaces its result with
     * scene id 12. The constructor sets it from the system property, and because the field is
     * static the value read last applies to all instances.
     */
    private static boolean SUPPORT_FORCE_DETECT_DOC = false;

    /**
     * Most recent preview result whose first color-correction rational exists and is not NaN. The
     * shutter path passes this, rather than mPreviewResult, to the motion capture, night, raw SR
     * and raw HDR helpers.
     */
    protected TotalCaptureResult mCCMPreviewResult;

    /**
     * Latest preview TotalCaptureResult. The preview callback writes it for every completed frame,
     * even during a capture, because the assignment comes before the isCapturing return. The
     * analysis listener, onPreCapture and onShutterButtonClick read it.
     */
    protected TotalCaptureResult mPreviewResult;

    /**
     * Width of the downscaled document-scan frame. scanPreviewData writes 256 directly for both
     * width and height.
     */
    private final static int SCAN_BYTE_WIDTH = 256;

    private final static int SCAN_BYTE_HEIGHT = 256;

    /**
     * Shutter-sound setting captured when quick recording starts. stopQuickVideoRecording writes
     * "on" back only when this is true. It is static, so all instances share it.
     */
    private static boolean mShutterSoundOn = true;

    /**
     * Copy of the latest analysis frame as a YuvImage. The analysis listener writes it on the
     * preview thread and scanPreviewData reads it on the document thread.
     */
    private YuvImage mAnalysisBuffer;

    /**
     * Analysis stream size chosen in configOutputStream; onFirstPreviewFrameArrived posts it to
     * the UI.
     */
    private Size mAnalysisSize;

    /**
     * Whether automatic scene detection runs on analysis frames. The preview thread sets it from
     * the ASD preference and forces it off for the front camera and for high picture size;
     * onCameraIdWillChange also clears it.
     */
    private boolean mAsdOn;

    /**
     * Front beauty level parsed from the portrait beauty preference on the preview thread. The
     * shutter path uses it only for the front camera and uses 0 otherwise.
     */
    private int mBeautyLevel;

    /**
     * Document crop controller, created once in init and used by cropDocumentBitmap.
     */
    private FmuiCropDSController mCropDSController;

    /**
     * Document scan controller, created in init and destroyed and nulled by QUIT. documentScan
     * calls on it are made while holding sDocScanLock.
     */
    private FmuiDSController mDSController;

    /**
     * Encoder time in milliseconds for the current quick video. At completion, a value of 0 or
     * less means the file is not kept; it is reset to -1 after each completion.
     */
    private long mDuration;

    /**
     * Last duration text posted to the UI, so an unchanged string is not posted again.
     */
    private String mDurationStr;

    /**
     * True when the high picture size preference is "on" and the camera is not front-facing. It is
     * recomputed on the first frame, on a preference change and in configOutputStream. It turns
     * off SR and ASD, blocks continuous shooting and moves captures to the high-size tracking and
     * upscale path.
     */
    private boolean mHighPicSzOn;

    /**
     * Set when a shutter press started a motion-photo action. While it is true, orientation
     * changes are not forwarded to MotionManager; mLivePhotoListener clears it once the motion
     * queue drains.
     */
    private boolean mIsMotionCaptureAction;

    /**
     * Mask detection switch, true only for the front camera with its preference on. It is set on
     * the preview thread.
     */
    private boolean mMaskDetectionOn;

    /**
     * Physical camera ids from the last configOutputStream, or an empty array when the logical
     * camera reports fewer than two. More than one id enables the main/sub capture split and the
     * master-camera lookups from preview results.
     */
    private String[] mPhysicalIds;

    /**
     * Set by INIT and cleared by RELEASE on the preview thread. While it is false, analysis frames
     * skip every detector and are only forwarded to the writer or closed.
     */
    private boolean mPreviewInit = false;

    /**
     * Preview size from the last configOutputStream. The quick-video start message uses it for
     * encoder dimensions and bitrate.
     */
    private Size mPreviewSize;

    private QrCodeDetectionManager mQrCodeDetectionManager;

    /**
     * Quick-video recording flag, set and cleared by the synchronized start and stop methods.
     * While it is set, analysis detection pauses and shutter presses skip SR, live photo, HDR and
     * night modes.
     */
    private volatile boolean mRecording;

    /**
     * Corners of the last preview document scan that passed hasFoundDocument, in analysis-frame
     * coordinates, or null. scanDocument maps them onto a captured bitmap when scanning that
     * bitmap finds nothing.
     */
    private Point[] mScanResult;

    /**
     * ARGB buffer of 256*256 ints for the scanner, allocated on the first scan and then reused.
     */
    private int[] mRgbData;

    /**
     * Downscaled scan frame of 256*256*2 bytes, allocated once and reused by every scan.
     */
    private byte[] mScanPreviewBuffer;

    /**
     * Size of the latest analysis frame, which is also the coordinate space of scan results. init,
     * a picture size change and the release paths reset it to 0, and the next processed frame sets
     * it again.
     */
    private int mPreviewWidth, mPreviewHeight;

    /**
     * True once the start message has posted the encoder start to the render thread. A stop
     * message that finds it false only removes a pending start.
     */
    private boolean mShortVideoRealRecording;

    /**
     * SR tag value last written to the preview request. onZoomChanged rewrites the tag only when
     * isSuperResolutionOn no longer matches it.
     */
    private boolean mSrOn;

    /**
     * Descriptor of the quick-video temp file. onMovieEncodeCompleted closes it and clears it.
     */
    private ParcelFileDescriptor mVideoFD;

    /**
     * Content URI of the quick-video temp file. It is deleted when the recording has no valid
     * video, then cleared.
     */
    private Uri mVideoUri;

    /**
     * Serialises documentScan between the preview scan on the decode thread and scanDocument on
     * the capture path, and guards the null check of mDSController made just before each scan.
     */
    private final Object sDocScanLock = new Object();

    /**
     * True when the last scene result was the text scene. onCameraIdWillChange uses it to reset
     * the ASD selection when the camera changes to a wide-angle camera.
     */
    private boolean mAsdResultText = false;

    /**
     * Whether the scene shown on the UI has already been cleared, so the clear message is posted
     * once rather than every frame.
     */
    private boolean mHasClearAsdResult = true;

    /**
     * Same guard for the document outline: the clear message is posted once when detection stops
     * or pauses.
     */
    private boolean mHasClearDocResult = true;

    /**
     * True when the ASD selection is the text scene. It turns on preview document scanning and
     * sends shutter presses to the JPEG crop path.
     */
    private boolean mDocDetectionOn = false;

    /**
     * Set when quick recording changed flash "on" to torch, so that stopQuickVideoRecording writes
     * "on" back and clears the override.
     */
    private boolean mFlashValueOverrideInQuickRecord = false;

    /**
     * True between the continuous-shot start and stop callbacks. isCapturing treats it as
     * capturing, and analysis detection pauses while it is set.
     */
    private boolean mIsContinuousShooting = false;

    /**
     * Value returned by isModeAllowPreviewPhoto. It becomes true when a quick thumbnail or preview
     * entry is stored before the final image, and false when the final image is stored, a capture
     * fails or post-processing is posted.
     */
    private boolean mShot2SeeAllowPreview = false;

    /**
     * elapsedRealtime of the last filter or EV change, starting at -1. isModePreCaptureReady makes
     * motion photo wait 2000 ms after it, and onPreCapture drops the motion pre-capture cache when
     * it is less than 1000 ms old.
     */
    private volatile long mPreviewChangedTimeStamp = -1L;

    /**
     * True when the latest analysis frame's HDR check returned an EV value above 0. The preview
     * callback, the shutter HDR and night decisions, and the tracking data read it.
     */
    private boolean hdrDetectResult = false;

    /**
     * Product flag cached at construction. It picks RawSuperResolutionHelper over SRModeHelper for
     * the whole life of this mode, so only one of those two fields is ever set.
     */
    private final boolean isRawSuperResolution = ProductConfig.isSupportRawSuperResolution;

    private final boolean isSupportRawSuperResolutionSensorZoom = ProductConfig.isSupportRawSuperResolutionSensorZoom;

    /**
     * Tracks whether the module preference is still "photo". The preview callback calls
     * updatePreview only while this is true.
     */
    private boolean mIsStillInPhotoMode = true;

    /**
     * Last scene id posted to the UI, or -1 for none. It is reset to -1 on create, pause,
     * configPreview and ASD updates so that the next result is posted again.
     */
    private int previousSceneType = -1;

    /**
     * Night scene mode that the latest preview result reports as active.
     */
    private Integer mCurrentNightScene = 0;

    /**
     * Night scene mode the night helper wants for the latest preview result, or NONE during
     * continuous shot, recording or motion photo. The preview callback requests it whenever it
     * differs from mCurrentNightScene.
     */
    private int mNightCheckDetectScene = 0;

    /**
     * Listener for the YUV analysis stream. Each frame it acquires ends one of three ways: it is
     * queued to mImageWriter, closed, or has its reference decremented.
     */
    private final YuvPreview.OnImageAvailableListener mPreviewYuvListener = new YuvPreview.OnImageAvailableListener() {

        /* 场景识别参数 */
        int[] sceneType = new int[3];
        // Both arrays are filled in place by getPreviewSceneResult and are used only to build the
        // debug text, which prints three types and three ratings.
        int[] sceneRating = new int[3];

        /* mask识别参数 */
        int maskCount = 0;
        // Counts detection passes in a row that found no mask while mMaskDetected is set. Reaching
        // MASK_OFF_COUNT clears the mask key.
        int maskOffCount = 0;
        // True until the first mask pass. That pass runs detection at once and does not store
        // mMaskDetected, so the next detecting pass sets the key again.
        boolean mMaskDetectionInit = true;
        int asdCount = 0;
        // Frames skipped between mask detections. After the first pass, maskCount counts 1 to 5 on
        // five frames and the sixth frame runs detection and resets it, so detection runs on one
        // frame in six.
        private final static int MASK_DETECTED_COUNT = 5;
        private final static int MASK_OFF_COUNT = 3;

        @Override
        public void onImageAvailable(ImageReaderReference reader) {
            // Frames are handled one at a time because the listener object itself is the lock.
            synchronized (this) {
                // acquireLatestImage drops older queued frames, so detection always looks at the
                // newest one; null means no frame was waiting.
                ImageReaderReference.ImageReference imageReference = reader.acquireLatestImage();
                if (imageReference == null) {
                    return;
                }
                onFrameAvailable();
                // Before INIT, when the camera is closed, or while pausing, no detection runs. The
                // frame still goes to the writer when one exists and the camera is open and not
                // pausing; otherwise it is closed.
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
                // isZooming here means continuous shot, recording or pause. In that state any
                // shown scene or outline is cleared once, using the two flags, and
                // previousSceneType falls back to AUTO.
                if (isZooming) {
                    if (!mHasClearAsdResult) {
                        mOutputInterface.postMessageToUi(10301, true, 0, 0);
                        mHasClearAsdResult = true;
                    }
                    if (!mHasClearDocResult) {
                        mOutputInterface.postMessageToUi(10300, null, 0, 0);
                        mHasClearDocResult = true;
                    }
                    previousSceneType = AsdHelper.AsdSceneType.AUTO.getId();
                }

                // 连拍、录像或暂停时清除识别结果
                if (isZooming) {
                    // Paused frames also clear the QR and HDR detector results, so stale results
                    // are not shown when detection resumes.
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
                    // The shared result is read once so that every detector on this frame uses the
                    // same metadata, even if the capture callback replaces it meanwhile.
                    TotalCaptureResult captureResult = mPreviewResult;
                    int displayOrientation = getDisplayOrientation();
                    boolean isFrontCam = isFrontCam();
                    // Converts display orientation into the detector orientation. Front camera: 0
                    // becomes 270, 90 becomes 180, 180 becomes 90 and 270 becomes 0 (270 minus the
                    // value); any other value stays unchanged. Rear camera: add 90 modulo 360, so
                    // 270 becomes 0 and 90 becomes 180.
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
                    // Planes 0, 1 and 2 are passed as Y, U and V. Only plane 1's row stride is
                    // read, and it is passed as the stride of both chroma planes.
                    ByteBuffer bufferY = imageReference.getPlanes()[0].getBuffer();
                    ByteBuffer bufferU = imageReference.getPlanes()[1].getBuffer();
                    ByteBuffer bufferV = imageReference.getPlanes()[2].getBuffer();
                    int rowStrideY = imageReference.getPlanes()[0].getRowStride();
                    int rowStrideUV = imageReference.getPlanes()[1].getRowStride();
                    // -1 marks each statistic as unavailable when no preview result has arrived
                    // yet.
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
                    // For a multi-physical camera, the master id recommended by the preview result
                    // replaces the logical id that is passed to the HDR check.
                    if (mPhysicalIds != null && mPhysicalIds.length > 1 && captureResult != null) {
                        masterCameraId = SettingCharacteristics.getRecommendMasterCameraId(captureResult);
                    }
                    // ASD
                    boolean needTrigAe = false; // 是否需要置位AE预曝光
                    // Scene results are computed and posted only while the ASD selection is AUTO;
                    // any other selection leaves previousSceneType untouched.
                    String key = mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                            "pref_asd_select_result_key");
                    // newSceneType starts as the previous value, so a frame where no branch
                    // decides anything posts nothing.
                    int newSceneType = previousSceneType;
                    boolean isGroupSR = isSuperResolutionOn();
                    int nightSceneck = mNightCheckDetectScene;
                    if (AsdHelper.AsdSceneType.AUTO.getTypeName()
                            .equals(key)) {
                        // Night takes priority over the detector: a current night scene at or
                        // above SUPERNIGHT_LITE, or SR on with a night check above 0, gives NIGHT.
                        // The night-icon tracking event fires only when the scene changes into
                        // NIGHT.
                        if (mCurrentNightScene >= SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal()
                                || isGroupSR && nightSceneck > 0) { // 夜景优先级设置，夜景检测，夜景手持，组间超分
                            newSceneType = AsdHelper.AsdSceneType.NIGHT.getId();
                            if (previousSceneType != AsdHelper.AsdSceneType.NIGHT.getId()) {
                                mModuleReference.getCameraDataTracking().trackingData("night_mode_icon_show", 1);
                            }
                            mHasClearAsdResult = false;
                        } else if (mAsdOn) {
                            // The detector runs only with ASD on. NIGHT from the detector becomes
                            // AUTO, TEXT becomes -1 while a filter is active, and mAsdResultText
                            // records whether the final value is TEXT.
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
                            if (newSceneType == AsdHelper.AsdSceneType.NIGHT.getId()) { // preview时夜景不识别
                                newSceneType = AsdHelper.AsdSceneType.AUTO.getId();
                            }
                            // 有滤镜时不识别文档类场景
                            if (newSceneType == AsdHelper.AsdSceneType.TEXT.getId()
                                    && mModuleRequester.getFilterId() > 0) {
                                newSceneType = -1;
                            }
                            mAsdResultText = newSceneType == AsdHelper.AsdSceneType.TEXT.getId();
                        } else if (!mHasClearAsdResult) {
                            newSceneType = -1;
                        }
                        // Posts when the scene changed, or when -1 repeats while something is
                        // still shown. Example: previous 5 and new 5 posts nothing; previous -1
                        // and new -1 with mHasClearAsdResult false posts the clear.
                        if (previousSceneType != newSceneType || previousSceneType == newSceneType && !mHasClearAsdResult &&
                                newSceneType == -1) {
                            // Entering the FLOWER scene sets the scene-mode request to FLOWERS,
                            // and leaving it sets NONE. Either change sets needTrigAe so the
                            // preview request is rebuilt once at the end of this frame.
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
                            // After a post, the result counts as cleared only if the posted value
                            // was -1.
                            mHasClearAsdResult = previousSceneType == -1;
                        }
                    }
                    // 人脸检测
                    boolean hasFace = SettingCharacteristics.hasFace(captureResult);
                    // Auto HDR detection is forced on when the night check is at least SUPERNIGHT,
                    // when motion photo is on, or while the motion manager reports that the first
                    // preview frame has not arrived.
                    boolean isAutoHdrDetectionOn = mNightCheckDetectScene >= SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal() ||
                            mMotionManager != null && mMotionManager.isMotionPhotoOn() ||
                            mMotionManager != null && !mMotionManager.getFirstPreviewArrived();
                    // The helper returns an EV value, and above 0 counts as an HDR scene. The flag
                    // is kept for the preview callback and the shutter, and the value goes back to
                    // the helper to apply to the settings.
                    int hdrEvValue = mHdrDetectionHelper.checkHdrDetectionResult(
                            bufferY, bufferU, bufferV, mPreviewWidth, mPreviewHeight,
                            rowStrideY, rowStrideUV, displayOrientation, lux_index, adrc_gain, ir, flicker, hasFace,
                            masterCameraId, isAutoHdrDetectionOn, isGroupSR);
                    hdrDetectResult = hdrEvValue > 0;
                    mHdrDetectionHelper.handleHdrResult(mModuleReference.getSettingProxy(), hdrEvValue);
                    // Raw HDR
                    if (captureResult != null) {
                        try {
                            // If detection says HDR while the preview result reports raw HDR
                            // enabled, raw HDR is requested off, with true as the last argument
                            // unlike the other set calls here. Errors reading the vendor key are
                            // logged and the frame goes on.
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
                        // While a filter is active, queued scans are removed and the outline is
                        // cleared on every frame.
                        if (mModuleRequester.getFilterId() > 0) {
                            mDecodeHandler.removeMessages(DECODE_PREVIEW);
                            mOutputInterface.postMessageToUi(10300, null, 0, 0);
                        } else {
                            // Copies the frame into mAnalysisBuffer before the frame is forwarded
                            // or released. DECODE_PREVIEW is only posted when none is pending, so
                            // at most one document pass is queued and it reads the latest buffer.
                            mAnalysisBuffer = YuvUtils.convImageToYuvImage(-1,
                                    imageReference.get(), 0, false);
                            if (mDecodeHandler != null && mDecodeHandler.isRunnable &&
                                    !mDecodeHandler.hasMessages(DECODE_PREVIEW)) {
                                Message.obtain(mDecodeHandler, DECODE_PREVIEW).sendToTarget();
                            }
                            // Marks that an outline may be shown, so turning document detection
                            // off later posts one clear.
                            mHasClearDocResult = false;
                        }
                    } else if (!mHasClearDocResult) {
                        // Document detection has just been turned off: queued scans are dropped
                        // and one clear is posted.
                        mDecodeHandler.removeMessages(DECODE_PREVIEW);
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
                            // Misses are counted only while a mask is flagged, and any hit resets
                            // the count. Example, on detecting passes: hit sets the key to 1; then
                            // miss, miss, miss brings maskOffCount to 3, which sets the key to 0.
                            if (mMaskDetected && !detected) {
                                maskOffCount++;
                            } else if (detected) {
                                maskOffCount = 0;
                            }
                            // A detection while no mask is flagged sets the key to 1 and
                            // retriggers AE. On the very first pass mMaskDetected is not stored,
                            // so the next detecting pass sets the key again.
                            if (mMaskDetected != detected && detected) {
                                mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 1, false);
                                LogUtil.i("PhotoMode", "onImageAvailable: NT_MASK_DETECTED_KEY true");
                                needTrigAe = true;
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
                            // Any detecting pass restarts the five-frame skip.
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
                    // Every key change from this frame is applied in one preview update, passing
                    // false, whereas the preview capture callback passes true.
                    if (needTrigAe) {
                        mModuleRequester.updatePreview(false);
                    }
                }
                // 美颜
                if (null != mImageWriter) {
                    // With a writer present, the frame's planes are beautified in place with the
                    // capture orientation and then queued to the writer. Without a writer, only
                    // its reference is decremented.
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

    /**
     * Ends a motion action only when the queue reports clear and this mode started the action. It
     * then re-applies the current display orientation, which onOrientationChanged withheld during
     * the action.
     */
    private final MotionManager.MotionListener mLivePhotoListener = new MotionManager.MotionListener() {
        @Override
        public void onMotionPhotoDataReady(boolean queueClear) {
            LogUtil.i("PhotoMode", "onMotionPhotoDataReady, mIsMotionCaptureAction = " + mIsMotionCaptureAction +
                    ", isQueueClear = " + queueClear);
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

    /**
     * Listener for the quick-video encoder. It keeps the duration text on the UI current, and on
     * completion it keeps the file or deletes it.
     */
    TextureMovieEncoder.TextureMovieEncoderListener mEncoderListener =
            new TextureMovieEncoder.TextureMovieEncoderListener() {

                @Override
                public void onMovieEncoderStarted() {
                    LogUtil.i("PhotoMode", "onMovieEncoderStarted: ");
                }

                @Override
                public void onMovieEncoderProcessed(long currentTimeStamp) {
                    if (LogUtil.isLoggable(Log.VERBOSE)) {
                        LogUtil.v("PhotoMode", "onMovieEncoderProcessed: " + currentTimeStamp);
                    }
                    // The duration is stored on every callback, but the UI is updated on the UI
                    // thread only when the formatted string differs from the last one posted.
                    mDuration = currentTimeStamp;
                    final String durationString =
                            Util.millisecondToTimeString(currentTimeStamp, false);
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
                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            try {
                                mmr.setDataSource(refFd);
                                String hasVideo = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                                Log.i("PhotoMode", "onMovieEncodeCompleted: hasVideo=" + hasVideo);
                                if ("yes".equals(hasVideo)) {
                                    String frameCount = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
                                    Log.i("PhotoMode", "onMovieEncodeCompleted: fc=" + frameCount);
                                    // The frame count must parse as a positive integer; a
                                    // non-numeric value throws, is caught above, and leaves the
                                    // file not kept.
                                    if (frameCount != null && Integer.parseInt(frameCount) > 0) {
                                        addVideoToStorage(mVideoUri, 2, "");
                                        isVideoValid = true;
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.e("PhotoMode", "onMovieEncodeCompleted: ", e);
                            } finally {
                                // release has its own try, so a failure there cannot skip the
                                // descriptor close and the cleanup below.
                                try {
                                    mmr.release();
                                } catch (Exception e) {
                                    LogUtil.e("PhotoMode", "onMovieEncodeCompleted: ", e);
                                }
                            }
                        }
                    }

                    if (mVideoFD != null) {
                        try {
                            mVideoFD.close();
                        } catch (IOException e) {
                            LogUtil.e("PhotoMode", "onMovieEncodeCompleted: ", e);
                        }
                    }
                    if (!isVideoValid && mVideoUri != null) {
                        // Deleting through the content resolver removes the temp entry created by
                        // generateVideoTempUri; a failure is only logged.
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
                    // Reset even after a failed delete, so the next recording starts from clean
                    // fields.
                    mVideoFD = null;
                    mVideoUri = null;
                    mDuration = -1;
                    mDurationStr = null;
                }
            };

    /**
     * Motion photo manager, built in the constructor with mLivePhotoListener. Most call sites
     * still check it for null.
     */
    private MotionManager mMotionManager;

    /**
     * Created lazily by the quick-video start message and set to null on the render thread after
     * stopRecording. afterDrawFrame feeds it frames while it reports recording.
     */
    private TextureMovieEncoder mMovieEncoder;

    /**
     * Front-camera high definition switch. On the shutter path it becomes fUseHighPicSize, which
     * selects portrait repair or face restoration and disables the simple JPEG path.
     */
    private boolean mIsHighDefinitionOn;

    /**
     * Texture preview stream that carries the display for the rear camera, and also the
     * continuous-shot preview surface.
     */
    private final TexturePreview mTexturePreview;

    /**
     * YUV stream that runs detection at analysis size. With front beauty it runs at full preview
     * size and feeds the writer that draws the display.
     */
    private final YuvPreview mYuvPreview;

    /**
     * YUV capture for the first physical id, or for the only camera. The shutter path also reads
     * its upscale size.
     */
    protected YuvImageCapture mMainYuvImageCapture;

    /**
     * YUV capture for the second physical id; it is released when the camera has fewer than two
     * physical ids.
     */
    protected YuvImageCapture mSubYuvImageCapture;

    /**
     * JPEG capture for the first physical id or the only camera; long press at 1.0x zoom or more
     * shoots continuously with it.
     */
    private final JpegImageCapture mMainJpegImageCapture;

    private final JpegImageCapture mSubJpegImageCapture;

    /**
     * HDR detection state, shared by the analysis thread (detection), the preview callback
     * (exposure percentages for the night check) and the shutter (EV arrays and bursts).
     */
    protected HdrDetectionHelper mHdrDetectionHelper;

    /**
     * Night helper: it picks the wanted night mode per preview result, may take over shutter
     * presses, adds streams, supplies input configuration and affects the session type.
     */
    private NightModeHelper mSuperNightHelper;

    private boolean mMaskDetected;

    /**
     * Set only when isRawSuperResolution is true; configOutputStream, configPreview and the SR
     * shutter branch then go through it.
     */
    private RawSuperResolutionHelper mRawSuperResolutionHelper;

    private RawHDRHelper mRawHDRHelper;

    /**
     * RAW captures are built as MMFRawImageCapture, which also serves as the YUV and JPEG capture
     * for MMF requests in the shutter path.
     */
    protected final RawImageCapture mMainRawImageCapture;

    protected final RawImageCapture mSubRawImageCapture;

    private MotionCaptureHelper mMotionCaptureHelper;

    private final QuickVideoHandler mVideoHandler;

    private SRModeHelper mSrModeHelper;



    /**
     * Creates every use case and helper up front. Exactly one of mRawSuperResolutionHelper and
     * mSrModeHelper is set, chosen by the cached product flag. The numeric arguments to the use
     * cases are passed through as they stand.
     */
    public PhotoMode(int id, IModuleReference moduleRef, IModuleRequester moduleRequester) {
        super(id, moduleRef, moduleRequester);
        mMotionManager = new MotionManager(mModuleReference,mLivePhotoListener);
        mTexturePreview = new TexturePreview(mModuleReference,mModuleRequester);
        mYuvPreview = new YuvPreview( mModuleReference, mModuleRequester, 35, 5);
        mMainYuvImageCapture = new YuvImageCapture(mModuleReference,mModuleRequester,ImageFormat.YUV_420_888,12);
        mSubYuvImageCapture = new YuvImageCapture(mModuleReference,mModuleRequester, ImageFormat.YUV_420_888,12);
        mMainJpegImageCapture = new JpegImageCapture(mModuleReference,mModuleRequester, 2);
        mSubJpegImageCapture = new JpegImageCapture(mModuleReference,mModuleRequester, 2);

        mHdrDetectionHelper = new HdrDetectionHelper(moduleRef, moduleRequester);
        mSuperNightHelper = new NightModeHelper(moduleRef, moduleRequester, mOutputInterface,this);
        mRawHDRHelper = new RawHDRHelper(moduleRef, moduleRequester, mOutputInterface, this);

        // Read again on every construction and stored in a static field, so all instances see the
        // most recently read value.
        SUPPORT_FORCE_DETECT_DOC = SystemProperties.getBoolean("com.taltato.camera.algo.doc", false);

        mMainRawImageCapture = new MMFRawImageCapture(mModuleReference,mModuleRequester,ImageFormat.RAW_SENSOR,12);
        mSubRawImageCapture = new MMFRawImageCapture(mModuleReference,mModuleRequester, ImageFormat.RAW_SENSOR,12);
        mMotionCaptureHelper = new MotionCaptureHelper(moduleRef, moduleRequester,mOutputInterface,this);
        // The quick-video handler runs on the main looper and holds this mode only weakly.
        mVideoHandler = new QuickVideoHandler(this, Looper.getMainLooper());

        if (isRawSuperResolution) {
            mRawSuperResolutionHelper = new RawSuperResolutionHelper(moduleRef, moduleRequester,mOutputInterface,this);
        } else {
            mSrModeHelper = new SRModeHelper(moduleRef,moduleRequester,this);
        }
    }


    /**
     * Sets two power-scene values, recomputes high picture size and front HD from preferences,
     * tells MotionManager the first frame arrived, posts the analysis size to the UI, and
     * uninitialises the raw HDR helper on the post-processing center.
     */
    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(),
                "camera_scene", 2);
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(),
                "ntcamera_opened", 1);
        boolean isFrontCamera = isFrontCam();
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
        // The null check runs inside the posted task, when it executes, which matters because
        // onDestroy sets mRawHDRHelper to null.
        CapturePostProcessingCenter.getInstance().post(() -> {
            if (mRawHDRHelper != null) {
                mRawHDRHelper.uninit();
            }
        });
        LogUtil.i("PhotoMode", "onFirstPreviewFrameArrived: " + "highPicSize=" + mHighPicSzOn + ",ASD=" + mAsdOn + ","
                + "hdPortrait=" + mIsHighDefinitionOn + ",maskDetect" + mMaskDetectionOn);
    }


    /**
     * Returns one of three session type codes, checked in order: a rear camera with high picture
     * size first, then super night when seamless switching is unsupported, else the default. The
     * base method is called but its return value is not used.
     */
    @Override
    public int getSessionType() {
        super.getSessionType();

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
        // Re-reads the ASD selection each time preview starts, so document detection follows the
        // stored preference.
        mDocDetectionOn = AsdHelper.AsdSceneType.TEXT.getTypeName().equals(getAsdSelectValue());
    }


    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        LogUtil.i("PhotoMode", "onSharedPreferenceChanged:" + key + ", " + value);
        if ("pref_camera_module_key".equals(key)) {
            mIsStillInPhotoMode = "photo".equals(value);
        } else if ("pref_camera_picturesize_key".equals(key)) {
            // A picture size change zeroes the stored frame size; the next processed analysis
            // frame sets it again.
            mPreviewWidth = 0;
            mPreviewHeight = 0;
        } else if ("pref_asd_select_result_key".equals(key)) {
            mDocDetectionOn = AsdHelper.AsdSceneType.TEXT.getTypeName().equals(value);
        } else if ("pref_high_definition_key".equals(key)) {
            mIsHighDefinitionOn = "on".equals(value) && isFrontCam();
        } else if ("pref_camera_asd_threshold".equals(key)) {
            // parseInt throws on a threshold value that is not a number.
            SceneDetectionUtil.setThreshold(Integer.parseInt(value));
        } else if ("pref_camera_high_picture_size_key".equals(key)) {
            // High picture size needs different streams. With SAT support on a rear camera the
            // camera id changes: first back camera above 0.6x zoom, wide-angle at 0.6x or below,
            // and the SAT id when it is turned off. Otherwise the session is recreated.
            mHighPicSzOn = !isFrontCam()
                    && "on".equals(value);
            mModuleReference.getSettingProxy().handlePictureChangedForParamChanged(!mHighPicSzOn);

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
            // A filter change stamps the time that isModePreCaptureReady and onPreCapture compare
            // against.
            mPreviewChangedTimeStamp = SystemClock.elapsedRealtime();
        }

        if (mSuperNightHelper != null) {
            mSuperNightHelper.onSharedPreferenceChanged(key, value);
        }

        if (mMotionManager != null) {
            mMotionManager.onSharedPreferenceChanged(key, value);
        }

        if (mPreviewHandler != null) {
            // UPDATE carries the setting index in arg1 and the raw value in obj; unknown keys
            // still get posted.
            mPreviewHandler.obtainMessage(PreviewHandler.UPDATE, SettingKeys.getIndexByKey(key), 0, value).sendToTarget();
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
        // An OIS mode is taken only when exactly one mode is advertised; otherwise it is OFF.
        int oisMode = availableOpticalModes != null && availableOpticalModes.length == 1 ? availableOpticalModes[0] : CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF;
        if (mMotionManager != null){
            mMotionManager.releaseMotionCaptureTask();
        }
        mPreviewSize = previewSize;
        mHighPicSzOn = !isFrontCamera && "on".equals(getPreferenceValueForKey("pref_camera_high_picture_size_key"));
        if (!isFrontCam() || !ProductConfig.isSupportFrontCamUseQCFASizeDefault) {
            boolean highPicSzOn = mHighPicSzOn;
        }
        // analysis stream runs at half the preview size
        Size analysisSize = new Size(previewSize.getWidth() / 2, previewSize.getHeight() / 2);

        // The closest supported YUV size to half the preview is used, or the full preview size
        // when none is found. Example: a 1920x1080 preview asks for about 960x540.
        mAnalysisSize = SettingUtils.getOptimalAnalysisSize(mModuleReference.getSettingProxy()
                .getSettingCharacteristics().getSupportPictureSizes(ImageFormat.YUV_420_888), analysisSize).orElse(previewSize);
        // Front beauty uses the YUV stream at full preview size, and its frames reach the screen
        // through mImageWriter. Otherwise the writer is released, YUV runs at analysis size, and
        // the texture preview carries the display.
        if (isFrontCamera && ProductConfig.isPhotoSupportBeautyFront) {
            mYuvPreview.configOutputStream(outputStreams, surface, mPreviewSize, builder);
        } else {
            releaseImageWriter();
            mYuvPreview.configOutputStream(outputStreams, surface, mAnalysisSize, builder);
            mTexturePreview.configOutputStream(outputStreams, surface, previewSize, builder);
        }

        // 判断是否存在物理摄像头
        Set<String> physicalCameraIds = cameraCharacteristics.getPhysicalCameraIds();
        // With more than one physical id, the main YUV and JPEG captures bind to the first id and
        // the sub captures to the second; the ids are copied into a new array.
        if (physicalCameraIds.size() > 1) {
            String[] mClonePhysicalIds = new String[physicalCameraIds.size()];
            physicalCameraIds.toArray(mClonePhysicalIds);
            mPhysicalIds = mClonePhysicalIds;
            mMainYuvImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder, mPhysicalIds[0]);
            mMainJpegImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder, mPhysicalIds[0]);
            mSubYuvImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder, mPhysicalIds[1]);
            mSubJpegImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder, mPhysicalIds[1]);
        } else {
            // Logical-only camera, or one with a single physical id: an empty id array makes the raw
            // check below take the unbound path, and the sub captures are released so they add no
            // streams.
            mPhysicalIds = new String[0];
            mMainYuvImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder);
            mMainJpegImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder);
            mSubYuvImageCapture.release();
            mSubJpegImageCapture.release();
        }
        // RAW captures follow the same split; without physical ids, only the main RAW capture gets
        // a stream.
        if (mPhysicalIds.length > 1) {
            mMainRawImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder, mPhysicalIds[0]);
            mSubRawImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder, mPhysicalIds[1]);
        } else {
            mMainRawImageCapture.configOutputStream(outputStreams, surface, pictureSize, builder);
            mSubRawImageCapture.release();
        }
        // Only the SR helper that the constructor created is configured; the other field is null.
        if (isRawSuperResolution) {
            mRawSuperResolutionHelper.configOutputStream(surface, previewSize, pictureSize, builder, outputStreams, mMainRawImageCapture);
        } else {
            mSrModeHelper.configOutputStream(surface, previewSize, pictureSize, builder, outputStreams);
        }
        mSuperNightHelper.configOutputStream(surface, previewSize, pictureSize, builder, outputStreams);
        // Night state is reset so that the first preview result of the new session decides it from
        // scratch.
        mNightCheckDetectScene = 0;
        mCurrentNightScene = 0;
        mMotionCaptureHelper.configOutputStream(surface, previewSize, pictureSize, builder, outputStreams);
        Range<Integer> fpsRange = mModuleReference.getSettingProxy().getSettingCharacteristics().getAeTargetFpsRange(mModeId, mModuleRequester.getCameraId());
        // A builder that rejects the FPS range only logs; the streams are still returned.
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
        // The night helper decides first, and a non-null input configuration from it ends the
        // method.
        InputConfiguration inputConfiguration = mSuperNightHelper.configInputStream(mMainRawImageCapture,
                capacitySize, outputSize, builder);
        if (inputConfiguration != null) {
            return inputConfiguration;
        }

        // Front camera, high picture size or offline support: SR raw input when raw SR is on,
        // otherwise the base configuration. Every other case reprocesses YUV_420_888 at the output
        // size.
        if (isFrontCam() || "on".equals(getPreferenceValueForKey("pref_camera_high_picture_size_key"))
                || ProductConfig.isSupportQCOMOffline) {
            if (isRawSuperResolution && isSuperResolutionOn()) {
                return mRawSuperResolutionHelper.configInputStream(capacitySize, outputSize, builder);
            } else {
                return super.configInputStream(capacitySize, outputSize, builder);
            }
        } else {
            return new InputConfiguration(outputSize.getWidth(), outputSize.getHeight(),
                    ImageFormat.YUV_420_888);
        }
    }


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
                mPreviewResult = result;
                boolean isModuleCapturing = isCapturing();
                // During a capture only mPreviewResult is refreshed, so request keys do not change
                // mid-capture.
                if (isModuleCapturing) {
                    return;
                }

                boolean doRequestRequest = false;
                Rational[] ccmDetectRational = result.get(SettingCharacteristics.QC_CCM_RATIONAL);
                Integer camStatus = null;
                Integer camEnable = -1;
                try {
                    // Vendor keys missing from the result throw IllegalArgumentException;
                    // camStatus then stays null and in-sensor zoom handling is skipped.
                    camStatus = result.get(SettingCharacteristics.NT_IN_SENSOR_ZOOM_STATUS);
                    camEnable = result.get(SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY);
                } catch (IllegalArgumentException e) {
                    LogUtil.e("PhotoMode", "onCaptureCompleted: ", e);
                }
                // The device id is parsed as an integer for the night check and for the camera
                // tests further down.
                int cameraId = Integer.parseInt(session.getDevice().getId());
                boolean isContinuousShot = isContinuousShotOrRecording();
                boolean isMotionCaptureOn = (mMotionManager != null) && mMotionManager.isMotionPhotoOn();
                if (isContinuousShot || isMotionCaptureOn) {
                    mNightCheckDetectScene = SettingCharacteristics.NightSceneMode.NONE.ordinal();
                } else {
                    mNightCheckDetectScene = mSuperNightHelper.checkNightSceneMode(cameraId, result, hdrDetectResult, mHdrDetectionHelper.getExpPercent());
                }
                boolean isSwitchMotionMode = false;
                boolean isMotionSwitchedOn = false;
                boolean isSwitchSROn = false;
                boolean isSwitchInSensorZoom = false;
                boolean isSrOnForNtRaw = isSuperResolutionOn();
                // In-sensor zoom changes when the reported status differs from the enable value,
                // the product supports it, and the raw SR helper is not capturing. The status goes
                // into the capture key and to the raw SR helper.
                if (camStatus != null && !camStatus.equals(camEnable) && (isSupportRawSuperResolutionSensorZoom && !mRawSuperResolutionHelper.isCapturing())) {
                    isSwitchInSensorZoom = true;

                    mModuleRequester.set(SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, camStatus, false);

                    LogUtil.i("PhotoMode", "onCaptureCompleted: set NT_IN_SENSOR_ZOOM_CAPTURE_KEY = " + camStatus + "   inSensorZoomEnable = " + camEnable);

                    if (mRawSuperResolutionHelper != null) {
                        mRawSuperResolutionHelper.setInSensorZoomStatus(camStatus);
                    }
                }
                if (ccmDetectRational != null && ccmDetectRational.length > 0 && !ccmDetectRational[0].isNaN()) {
                    mCCMPreviewResult = result;
                }
                // A screen-flash change stamps the time. Brightness-based flash need is
                // re-evaluated only while not flashing and at least 500 ms after the last change;
                // example: flash stops at t, and evaluation resumes after t+500.
                boolean isFlashing = mModuleRequester.isScreenFlashing();
                if (mScreenFlashing != isFlashing) {
                    mScreenFlashingChangeTimestamp = SystemClock.elapsedRealtime();
                    mScreenFlashing = isFlashing;
                }
                float luxIndex = SettingCharacteristics.getLuxIndex(mPreviewResult);
                if (!isFlashing && Math.abs(SystemClock.elapsedRealtime() - mScreenFlashingChangeTimestamp) > 500) {
                    boolean needFlash = luxIndex >= sFlashLuxFrontThreshold;
                    mModuleReference.getSettingProxy().onBrightValueChanged(needFlash);
                }
                if (mPhysicalIds != null && mPhysicalIds.length > 1) {
                    // For multi-physical cameras, a master id of 0 or more replaces the device id
                    // used for the wide-angle test.
                    int masterId = SettingCharacteristics.getRecommendMasterCameraId(result);
                    if (masterId >= 0) {
                        cameraId = masterId;
                    }
                }
                float cameraZoomRatio = getZoomRatio();
                // Motion detection is unsupported on the wide-angle camera or above 4.04x zoom.
                boolean isCameraNotSupportMotionPhoto = Utils.isWideAngleCam(cameraId) ||
                        cameraZoomRatio > 4.04f;
                double motionSpeed = 0;
                int motionSpeedLevel = 0;
                int motionEnable = 0;

                if (isContinuousShot || isMotionCaptureOn || isCameraNotSupportMotionPhoto) {
                    // When motion must be off, the keys are written only if they were on, so they
                    // are not rewritten every frame.
                    if (mMotionEnable != motionEnable || mMotionSpeedLevel != motionSpeedLevel) {
                        mModuleRequester.set(SettingCharacteristics.NT_MOTION_ENABLE, 0, false);
                        mModuleRequester.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, 0, false);
                        mMotionEnable = 0;
                        mMotionSpeed = 0;
                        mMotionSpeedLevel = 0;
                    }
                } else {
                    try {
                        // Each motion value is read only when its key is present, and
                        // MOTION_ENABLE only when the exposure time is present; any exception is
                        // printed and the defaults of 0 remain.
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
                        // Motion turns on only above MOTION_THERSHOLD, with enable 1 and no
                        // continuous shooting, and that also requests night mode NONE. Otherwise
                        // both motion keys go to 0. Either way isSwitchMotionMode triggers a
                        // preview update.
                        int minMotionSpeedForUpdatingRequest = MotionCaptureHelper.MOTION_THERSHOLD;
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

                // Current night mode is read from this result before the comparison below.
                mCurrentNightScene = SettingCharacteristics.getNtSceneMode(result);
                // Without SR, the wanted night mode is requested when it differs, outside
                // captures; if motion just switched on, NONE is requested instead. With SR on,
                // night mode is forced to NONE and raw HDR turned off while it is reported on.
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
                // One updatePreview(true) covers every switch from this frame, and none is sent
                // once the module preference has left photo.
                doRequestRequest = isSwitchSROn || isSwitchMotionMode || isSwitchInSensorZoom;
                if (doRequestRequest && mIsStillInPhotoMode) {
                    mModuleRequester.updatePreview(true);
                }
            }
        });

        // After each drawn frame, the canvas texture goes to the movie encoder while it records,
        // with the SurfaceTexture timestamp, and to MotionManager for motion photo frames.
        setPreviewDrawListener(new DrawFrameListener() {

            @Override
            public BasicTexture preDrawFrame(GLCanvas canvas, SurfaceTexture surfaceTexture, ExtTexture oesTexture) {
                return DrawFrameListener.super.preDrawFrame(canvas, surfaceTexture, oesTexture);
            }

            @Override
            public void afterDrawFrame(GLCanvas canvas, SurfaceTexture surfaceTexture, ExtTexture oesTexture, BasicTexture canvasTexture, int x, int y, int width, int height) {
                if (mMovieEncoder != null && mMovieEncoder.isRecording()) {
                    mMovieEncoder.frameAvailable(canvasTexture.getId(), surfaceTexture.getTimestamp(), canvasTexture.getTarget());
                }
                if (mMotionManager != null) {
                    mMotionManager.afterDrawFrame(canvasTexture);
                }
            }
        });
        // The analysis listener is registered with mPreviewHandler, so frames are delivered on the
        // PreviewThread.
        mYuvPreview.configPreviewEx(builder, mPreviewYuvListener, mPreviewHandler);
        if (isFrontCam() && ProductConfig.isPhotoSupportBeautyFront) {
            // front beauty preview is configured on the preview handler thread
            mPreviewHandler.obtainMessage(PreviewHandler.INIT_IMAGE_WRITER, texture).sendToTarget();
        } else {
            // Rear camera, or front without beauty: the texture preview carries the display.
            mTexturePreview.configPreview(currentSession, builder, outputConfigs, texture);
        }
        mSuperNightHelper.configPreview(currentSession, builder, outputConfigs, texture);
        if (!isRawSuperResolution) {
            mSrModeHelper.configPreview(currentSession, builder, outputConfigs, texture);
        } else {
            mRawSuperResolutionHelper.configPreview(currentSession, builder, outputConfigs, texture);
        }
        // Stores the SR state actually written; false when the key is unsupported.
        mSrOn = configPreviewSrTag(builder);
        previousSceneType = -1;
        try {
            // Re-applies the mask key from mMaskDetected on the new builder, so the flag survives
            // a session rebuild.
            builder.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, mMaskDetected ? (byte) 0x1 : (byte) 0x0);
        } catch (IllegalArgumentException e) {
            LogUtil.w("PhotoMode", "configPreview: ", e);
        }
    }


    @Override
    public void onSessionConfigured(boolean success) {
        super.onSessionConfigured(success);
        mMotionCaptureHelper.onSessionConfigured(success);
        if (mPreviewHandler != null) {
            mPreviewHandler.sendEmptyMessage(PreviewHandler.INIT);
        }
    }


    @Override
    public boolean isCaptureAccessible() {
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

        String[] physicalIds = mPhysicalIds;
        boolean isLogicalPatternCamera = (physicalIds != null && physicalIds.length > 1);

        int cameraId = mModuleRequester.getCameraId();
        if(isLogicalPatternCamera) {
            cameraId = SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult);
        }

        mMotionCaptureHelper.onPreCapture();

        if (mMotionManager != null && mMotionManager.isMotionPhotoOn()
                && Math.abs(SystemClock.elapsedRealtime() - mPreviewChangedTimeStamp) < 1000L) {
            mMotionManager.clearPreCaptureCache();
        }

        super.onPreCapture();
    }


    /*
     * The shutter-press path:
     * choosing the capture pipeline, building the capture request and starting
     * the burst or single-shot capture. Members declared elsewhere in this class and used here:
     *   private void handleMotionPhotoJpegReady(int i, MakerNote note, StringBuilder builder, String s, JpegData[] datas, CaptureResult result, Bitmap bitmap, String s1)
     *   private void checkIfHideCaptureTips(boolean[] zs)
     *   private void applySRCaptureRequest(CaptureRequest.Builder builder, int i)
     *   private StringBuilder getDebugDesc(CaptureRequest.Builder builder, StringBuilder builder1, boolean z)
     *   private List<CaptureRequest> buildLLHDRBurstCaptureRequest(CaptureRequest.Builder builder, CaptureResult result, int i)
     *   private boolean isSuperResolutionOn()
     *   protected String getFlashValue()
     *   private byte[] saveDocDetectionImage(JpegData data)
     *   public boolean isCapturing()
     *   private boolean isSupportDistortionCorrection()
     *   private boolean isFrontHdrTouchEv(CaptureRequest.Builder builder)
     */
    @Override
    public boolean onShutterButtonClick() {
        // Refuses a press when closed, already capturing or pausing, and returns false so the
        // caller knows nothing started.
        if (!isOpened() || isCapturing() || prePause) {
            return false;
        }

        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());

        if (builder == null) {
            return false;
        }
        // Capture keys are reset on the new builder before this press sets its own.
        SettingCharacteristics.resetCaptureKeys(builder);
        PostProcessTask.setUltraHdrOn("on".equals(mModuleRequester.getPreferenceValueForKey("pref_ultra_hdr")));
        mShot2SeeAllowPreview = false;

        final TotalCaptureResult previewResult = mPreviewResult;
        // A press before the first preview result is refused because every branch reads metadata
        // from that result.
        if (previewResult == null) {
            LogUtil.i("PhotoMode", "onShutterButtonClick: skipped for previewResult==null");
            return false;
        }

        setShutterTimeStamp();
        final TotalCaptureResult ccmPreviewResult = mCCMPreviewResult;
        // Fields are copied into final locals because the anonymous callbacks and lambdas below
        // can only capture effectively final locals; the copies hold the values at press time.
        final boolean fIsRecording = mRecording;
        final boolean frontCam = isFrontCam();
        final boolean fIsMirror = frontCam && isMirror();
        final int displayOrientation = getDisplayOrientation();
        int orientation = getCaptureOrientation();
        final boolean isMultiCam = mPhysicalIds != null && mPhysicalIds.length > 1;
        int cameraId = mModuleReference.getSettingProxy().getCameraId();

        final int previousEv = mModuleReference.getFeatureManager().getEvValue();

        RawImageCapture mRawImageCapture;
        ImageCapture mYuvImageCapture;
        ImageCapture mJpegImageCapture;
        // For multi-camera, the master id from the preview result picks the main (not wide-angle)
        // or sub use cases, and the free buffers of the other pair are discarded.
        if (isMultiCam) {
            int masterCameraId = SettingCharacteristics.getRecommendMasterCameraId(previewResult);
            if (masterCameraId >= 0) {
                cameraId = masterCameraId;
            }
            boolean isMainCameraType = !Utils.isWideAngleCam(cameraId);
            mRawImageCapture = isMainCameraType ? mMainRawImageCapture : mSubRawImageCapture;
            mYuvImageCapture = isMainCameraType ? mMainYuvImageCapture : mSubYuvImageCapture;
            mJpegImageCapture = isMainCameraType ? mMainJpegImageCapture : mSubJpegImageCapture;

            // discard free buffers for good
            if (isMainCameraType) {
                mSubRawImageCapture.discardFreeBuffers();
                mSubYuvImageCapture.discardFreeBuffers();
            } else {
                mMainRawImageCapture.discardFreeBuffers();
                mMainYuvImageCapture.discardFreeBuffers();
            }
        } else {
            mRawImageCapture = mMainRawImageCapture;
            mYuvImageCapture = mMainYuvImageCapture;
            mJpegImageCapture = mMainJpegImageCapture;
        }

        final YuvImageCapture mProductionYuvImageCapture = (YuvImageCapture) mYuvImageCapture;

        // This previewSize is the YUV capture's upscale size, later used as the upscale target; it
        // is not the preview stream size.
        final Size previewSize = mProductionYuvImageCapture.getUpScaleSize();

        CameraCharacteristics cameraCharacteristics = mModuleReference.getSettingProxy().getCameraCharacteristics(cameraId);
        Rect sensorRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF sensorPhysicalSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        boolean isUWCamera = Utils.isWideAngleCam(cameraId);
        final boolean[] showSteadyToast = new boolean[1];

        boolean isHdrOn = mModuleReference.getSettingProxy().isHdrActive();
        final boolean fIsDocDetection = mDocDetectionOn;

        int filterId = mModuleRequester.getFilterId();

        // SR cannot work while recording
        final boolean superResolutionOn = isSuperResolutionOn() && fIsRecording == false;

        final boolean fUseHighPicSize = mIsHighDefinitionOn;
        // Live photo needs motion photo on and no recording.
        final boolean livePhotoOn = !fIsRecording && mMotionManager != null && mMotionManager.isMotionPhotoOn();

        final boolean useSR = superResolutionOn;

        // Enable hdr only when hdr is active, live photo is off, not recording and ev is untouched
        boolean enableHdr = isHdrOn && !livePhotoOn && !fIsRecording && previousEv == 0;

        // 需要AI hdr 检测
        final boolean fbHDRDetection = hdrDetectResult && !fIsRecording && previousEv == 0;

        final float[] expPercent = mHdrDetectionHelper.getExpPercent();
        // Only the first two exposure percentages are passed on to the raw SR, raw HDR and HDR
        // burst code.
        float[] twoPercent = new float[]{expPercent[0], expPercent[1]};

        final float irRatio = SettingCharacteristics.getIR(mPreviewResult);

        final boolean useHighPicSize = mHighPicSzOn;

        // Beauty applies to front captures only. portraitParams is a copy, so later changes to the
        // shared levels array do not alter this shot.
        int beautyLevel = frontCam ? mBeautyLevel : 0;
        int[] portraitParams = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);

        final MakerNote makerNote = new MakerNote();
        // Recording forces night mode NONE for this shot.
        final int nightSceneMode = fIsRecording ? SettingCharacteristics.NightSceneMode.NONE.ordinal() : mCurrentNightScene;
        // Live photo and document captures never get a watermark.
        final int waterMarkStatus = (livePhotoOn || fIsDocDetection) ? 0 : getWaterMarkStatus();

        final boolean isUltraHdr = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_ultra_hdr")) && (!isUWCamera);

        builder.set(SettingCharacteristics.QCOM_BURST_FPS, (byte) 0);
        StringBuilder desc = new StringBuilder();

        int detectedNightScene = SettingCharacteristics.NightSceneMode.NONE.ordinal();
        if (previewResult != null) {
            detectedNightScene = SettingCharacteristics.getDetectedNtScene(previewResult);
        }
        // Distortion correction is added only for wide-angle shots without high picture size, when
        // the product supports it and its preference is on.
        boolean needDocCorrection = isUWCamera && !useHighPicSize &&
                isSupportDistortionCorrection() && "on".equals(getPreferenceValueForKey("pref_distortion_correction"));
        mHdrDetectionHelper.addStatusToMakerNote(makerNote);
        if (livePhotoOn) {
            desc.append("motion-photo");
        } else {
            if (mDebugMode) {
                mHdrDetectionHelper.addStatusToDesc(desc);
            }
        }
        LogUtil.d("PhotoMode", "onShutterButtonClick: sr:" + superResolutionOn + ",hp:" + useHighPicSize + ",lp:" + livePhotoOn + ",hdr:" + enableHdr +
                " ,motion capture enable:" + ProductConfig.isSupportMotionCapture + ", nt:" + detectedNightScene + ",dc:" + needDocCorrection);

        float previewZoomRatio = getZoomRatio();

        // The analytics record is built from press-time state before any capture branch is chosen,
        // so helper takeovers are tracked too.
        CapturePhotoInfo capturePhotoInfo = new CapturePhotoInfo();

        int photoMode = getModeId();

        capturePhotoInfo.setPhotoMode(photoMode);
        capturePhotoInfo.setExposure_adjust(previousEv == 0 ? 0 : 1);
        capturePhotoInfo.setExposure_new(previousEv);
        capturePhotoInfo.setTimer(capturePhotoInfo.convertTimerValue(getPreferenceValueForKey("pref_camera_self_timer_key")));
        capturePhotoInfo.setColor_mode(0);
        capturePhotoInfo.setFilter(Effects.EffectNameString[mModuleRequester.getFilterId()]);

        if (mModuleReference.getSettingProxy().getPreviewSize() != null) {
            capturePhotoInfo.setRatio(capturePhotoInfo.convertRatio(
                    SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize())));
        }
        capturePhotoInfo.setMotion(livePhotoOn ? 1 : 0);
        capturePhotoInfo.setCamera_id(getPhysicalCameraId(previewResult));
        capturePhotoInfo.setZoom_ratio(Utils.floatValueConvert(getZoomRatio()));
        capturePhotoInfo.setImage_quality(useHighPicSize ? 1 : 0);
        capturePhotoInfo.setFlash(CapturePhotoInfo.convertFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key")));
        capturePhotoInfo.setRetouching(BeautyUtil.getBeautyType(mBeautyLevel));
        capturePhotoInfo.setBokeh("0");
        String hdrMode = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key");
        // HDR tracking: 3 when forced, 0 when off, otherwise 2 if the scene was detected as HDR,
        // else 1.
        if ("force".equals(hdrMode)) {
            capturePhotoInfo.setHdr(3);
        } else if (hdrMode.equalsIgnoreCase("off")) {
            capturePhotoInfo.setHdr(0);
        } else {
            capturePhotoInfo.setHdr(hdrDetectResult ? 2 : 1);
        }

        // Night tracking: 2 when off, 1 when the night check is above 0, else 0.
        if (getPreferenceValueForKey("pref_photo_night_key").equalsIgnoreCase("off")) {
            capturePhotoInfo.setNightmode(2);
        } else {
            if (mNightCheckDetectScene > 0) {
                capturePhotoInfo.setNightmode(1);
            } else {
                capturePhotoInfo.setNightmode(0);
            }
        }

        NTCameraDataTracking.getInstance().trackingData("photo_info", capturePhotoInfo.toString());

        // Unless HDR detection is forced, the motion capture helper and then the night helper may
        // take over the press, and either returning true ends it here. Live photo, recording and
        // zoom above 4.04x skip both.
        if (!mHdrDetectionHelper.getSupportForceDetectHdr()) {
            if (!livePhotoOn && !fIsRecording && previewZoomRatio <= 4.04f) {
                if (ProductConfig.isSupportMotionCapture) {
                    if (mMotionCaptureHelper.onShutterButtonClick(mRawImageCapture, mProductionYuvImageCapture, builder, ccmPreviewResult, mDebugMode,
                            hdrDetectResult, makerNote, desc, isUWCamera, useHighPicSize, expPercent, previousSceneType, previewZoomRatio)) {
                        return true;
                    }
                }

                if (mSuperNightHelper.onShutterButtonClick(ccmPreviewResult, mRawImageCapture, mProductionYuvImageCapture, builder, cameraId,
                        nightSceneMode, fUseHighPicSize, beautyLevel, useHighPicSize, makerNote, desc, null, previousSceneType, isUltraHdr)) {
                    return true;
                }
            }
        }

        // The session id ties together the quick thumbnail, the final image and the storage
        // entries of this press.
        final String sessionId = UUID.randomUUID().toString();
        // jpegData[0] holds the final image and jpegData[1] the quick preview JPEG. Callbacks
        // arrive in any order and each checks the other's slot.
        final JpegData[] jpegData = new JpegData[2];

        final String[] jpegMakerNote = new String[1];

        final Bitmap[] ccmPreviewThumb = new Bitmap[1];
        if (isUWCamera) {
            mModuleReference.getCameraDataTracking().trackingData("uw_capture", 1);
        }
        mModuleReference.getCameraDataTracking().trackingData("capture", 1);
        if (useHighPicSize) {
            mModuleReference.getCameraDataTracking().trackingData("high_quality_capture", 1);
        }

        LogUtil.d("PhotoMode", "hdr=" + fbHDRDetection + ",livePhoto=" + livePhotoOn);

        // Live photo and recording apply keys without HDR. SR applies keys with false in the last
        // position. Night with HDR detection passes the detection flag as an extra argument.
        // Everything else passes enableHdr.
        if (livePhotoOn || fIsRecording) {
            mModuleReference.getCameraDataTracking().trackingData(isFrontCam()
                            ? "front_live_photo_capture" : "back_live_photo_capture"
                    , 1);
            applyCaptureKeys(builder, previewResult, false, !useSR);
        } else if (useSR) {
            applyCaptureKeys(builder, previewResult, false, false);
        } else if (!mHdrDetectionHelper.getSupportForceDetectHdr() && !ProductConfig.isSupportSuperNightLite && detectedNightScene >= SettingCharacteristics.NightSceneMode.LLHDR.ordinal()
                && fbHDRDetection) {
            applyCaptureKeys(builder, previewResult, false, !useSR, fbHDRDetection);
        } else {
            applyCaptureKeys(builder, previewResult, enableHdr, !useSR);
        }

        if (getZoomRatio() >= 2.0f) {// 后置ZOOM拍照次数
            mModuleReference.getCameraDataTracking().trackingData("back_zoom_capture", 1);
        }

        String captureFlash = ("physicalId:" + cameraId + ";flash mode:" + getFlashValue());
        mModuleReference.getCameraDataTracking().trackingData("flash_capture_mode", captureFlash);

        if (mDebugMode) {
            getDebugDesc(builder, desc, enableHdr);
        }

        Integer mfnr = builder.get(CaptureRequest.NOISE_REDUCTION_MODE);
        // frameAlign is true when the builder asks for high-quality noise reduction.
        boolean frameAlign = mfnr != null && CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY == mfnr;
        boolean useHdr = enableHdr && ProductConfig.isSupportLocalHDR;

        Integer t = builder.get(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY);
        // LLHDR applies only when supported and the builder's night request is already LLHDR after
        // applyCaptureKeys.
        boolean useLowLightHdr = ProductConfig.isSupportLLHDR && t != null && t == SettingCharacteristics.NightSceneMode.LLHDR.ordinal();
        final float exposureIndex = SettingCharacteristics.getLuxIndex(previewResult);
        // A low-light shot needs the rear camera, no live photo or recording, LLS enabled in the
        // preview result, and a detected night scene of 18 or more.
        final boolean lowLightShot = !livePhotoOn && !fIsRecording && !frontCam && SettingCharacteristics.isLLSEnable(previewResult) && detectedNightScene >= 18;
        // Frames: 7 for low-light, 5 for LLHDR, 3 for frame alignment or HDR, else 1. Delay =
        // exposure time * frames + 100 ms for low-light (50 otherwise). Example: 120 ms and 7
        // frames gives 940 ms; not low-light gives 0*1+50 = 50.
        final int frameCount = lowLightShot ? 7 : useLowLightHdr ? 5 : frameAlign || enableHdr ? 3 : 1;
        final int lowLightExposureFactor = lowLightShot ? 100 : 50;
        final int llsExpTime = previewResult != null && lowLightShot ? SettingCharacteristics.getLLSExpTime(exposureIndex, isUWCamera, false) : 0;
        final int quickThumbDelay = llsExpTime * frameCount + lowLightExposureFactor;
        LogUtil.i("PhotoMode", "onShutterButtonClick: expTime=" + llsExpTime + ", frames=" + frameCount + ", quickThumbDelay=" + quickThumbDelay
                + ",lls=" + lowLightShot);

        // While isLongExposureOrEvSupport stays true and this is not a document capture, the JPEG
        // path at the end is taken. LLHDR, distortion correction, HDR, HD, beauty or a filter
        // force the YUV path.
        final boolean simpleProcess = !isUltraHdr && waterMarkStatus <= 0 && !useSR && !fUseHighPicSize;
        boolean isLongExposureOrEvSupport = simpleProcess;
        boolean isUseEv = false;

        if (useLowLightHdr || needDocCorrection || useHdr || fUseHighPicSize || beautyLevel > 0) {
            isLongExposureOrEvSupport = false;
        }
        // For HDR or LLHDR without HD, the front touch-EV case (positive EV on front) re-enables
        // the JPEG path. isUseEv is set whenever this branch runs, and it later forces AUTO
        // control mode.
        if (!isLongExposureOrEvSupport && !fUseHighPicSize && (useHdr || useLowLightHdr)) {
            isLongExposureOrEvSupport = isFrontHdrTouchEv(builder);
            isUseEv = true;
        }
        if (filterId > 0) {
            isLongExposureOrEvSupport = false;
        }
        // useMmfSetting true means a single built request; false lets
        // MMFRawImageCapture.BuilderList expand the builder into a list.
        boolean useMmfSetting = livePhotoOn || fIsRecording || fIsDocDetection;
        // With offline support, no high size, a camera id other than 1, and no live photo,
        // recording or document: an MMF request makes the RAW capture serve as both YUV and JPEG
        // capture; otherwise single-request mode is used.
        if (ProductConfig.isSupportMMFOffline && !useHighPicSize && 1 != cameraId && !useMmfSetting) {
            if (MMFRawImageCapture.isMMFRequest(builder, previewResult)) {
                mYuvImageCapture = mRawImageCapture;
                mJpegImageCapture = mYuvImageCapture;
            } else {
                useMmfSetting = true;
            }
        }
        // YUV path: live photo first, then SR, then the post-processing pipeline for everything
        // else.
        if (!isLongExposureOrEvSupport && !fIsDocDetection) {
            if (livePhotoOn) {
                applySRCaptureRequest(builder, 0);
                LogUtil.d("PhotoMode", "onShutterButtonClick: use YuvCapture livePhoto on");
                mYuvImageCapture.configCaptureRequestBuilder(builder);
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);

                if (isUseEv) {
                    builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                    builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
                }
                mIsMotionCaptureAction = false;
                // The assignment in the condition stores whether the pending motion photo can be
                // taken; only then does the capture and action start.
                if (mIsMotionCaptureAction = mMotionManager.onPendingTakeMotionPhoto()) {
                    mMotionManager.onCaptureStart();
                    mMotionManager.onMotionActionStart();
                }
                final CaptureResult[] captureResult = new CaptureResult[1];
                final boolean[] captureFailed = new boolean[1];
                boolean needMirror = frontCam && !fIsMirror;
                // Turns the one-shot preview frame into a thumbnail and a JPEG at quality 90. They
                // are stored as an early entry only if the final image has not arrived and the
                // capture has not failed; low-light shots delay this by quickThumbDelay.
                PreviewShotCallback mCaptureCallback = new PreviewShotCallback(displayOrientation, 1.0f, needMirror, WaterMarkManager.isWaterMarkLabel(waterMarkStatus)) {
                    @Override
                    public void onOneShotPreviewFrameData(ByteBuffer byteBuffer, int width, int height) {
                        if (byteBuffer != null) {
                            Runnable finishCallback = () -> {
                                ccmPreviewThumb[0] = createThumbFromByteBuffer(byteBuffer, width, height);
                                jpegData[1] = BitmapUtils.compressJpeg(ccmPreviewThumb[0], 90, 0);
                                if (jpegData[0] == null && !captureFailed[0]) {
                                    addPhotoToStorage(sessionId, jpegData, null, desc.toString(), -1, filterId, ccmPreviewThumb[0]);
                                    mShot2SeeAllowPreview = true;
                                }
                            };

                            if (lowLightShot && quickThumbDelay > -1) {
                                CapturePostProcessingCenter.getInstance().postTaskForThumbnail(finishCallback, quickThumbDelay);
                            } else {
                                CapturePostProcessingCenter.getInstance().postTaskForThumbnail(finishCallback, 0);
                            }

                        }
                    }
                };

                // Whichever of the result callback and the image listener runs second finishes the
                // motion photo, because each calls handleMotionPhotoJpegReady only when the
                // other's data is present.
                CaptureCallback mImageCallback = new CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        LogUtil.i("PhotoMode", "onCaptureCompleted: yuvImageCapture, zsl" + result.get(CaptureResult.CONTROL_ENABLE_ZSL) + ",sid=" + sessionId);
                        captureResult[0] = result;

                        makerNote.put("MODE", "PHOTO");
                        makerNote.put("PROC", "MP");

                        CapturePostProcessingCenter.addCommonMakerNote(result, makerNote);

                        jpegMakerNote[0] = makerNote.build();

                        LogUtil.i("PhotoMode", "onCaptureCompleted: " + jpegMakerNote[0]);
                        if (jpegData[0] != null) {
                            handleMotionPhotoJpegReady(filterId, makerNote, desc, sessionId, jpegData, captureResult[0], ccmPreviewThumb[0], jpegMakerNote[0]);
                        }
                    }

                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                        LogUtil.i("PhotoMode", "onCaptureFailed: yuvImageCapture" + ",sid=" + sessionId);
                        // A failed frame tells MotionManager the action failed, but only when this
                        // press started one.
                        if (mIsMotionCaptureAction && mMotionManager != null) {
                            mMotionManager.onMotionActionFail();
                        }
                    }

                    @Override
                    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                        LogUtil.i("PhotoMode", "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid=" + sessionId);
                        checkIfHideCaptureTips(showSteadyToast);
                    }

                    @Override
                    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                        LogUtil.i("PhotoMode", "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid=" + sessionId);
                        checkIfHideCaptureTips(showSteadyToast);
                    }

                    // A late failure marks captureFailed so that a pending quick thumbnail is not
                    // stored, and removes the session's storage entry.
                    @Override
                    public void updateCaptureFailed() {
                        super.updateCaptureFailed();
                        captureFailed[0] = true;
                        deletePhotoFromStorage(sessionId);
                        LogUtil.i("PhotoMode", "updateCaptureFailed: +++++++++++");
                    }
                };

                // Converts the frame to a rotated and mirrored YuvImage, applies beauty and filter
                // in place, compresses it at quality 95, copies the bytes into a new array, and
                // stores them as the final image.
                ImageCapture.OnImageAvailableListener onImageAvailableListener = (ref, maxFileSize) -> {
                    LogUtil.i("PhotoMode", "onImageAvailable: ");
                    ImageReaderReference.ImageReference reference = ref.acquireLatestImage();
                    if (reference == null) {
                        return;
                    }

                    YuvImage yuvImage = YuvUtils.convImageToYuvImage(-1, reference.get(), orientation, fIsMirror);
                    reference.close();
                    if (beautyLevel > 0) {
                        BeautyShotUtil.ProcessPictureWithLevels(yuvImage.getYuvData(), yuvImage.getWidth(), yuvImage.getHeight(), 0, isFrontCam(), portraitParams);
                    }
                    if (filterId > 0) {
                        byte[] data = yuvImage.getYuvData();
                        FilterUtil.applyFilter(data, data, filterId, yuvImage.getWidth(), yuvImage.getHeight());
                    }

                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 95, os);
                    ByteBuffer rotateByteBuffer = ByteBuffer.wrap(os.toByteArray());
                    byte[] rotateData = new byte[rotateByteBuffer.remaining()];
                    rotateByteBuffer.get(rotateData);
                    jpegData[0] = new JpegData(rotateData, System.currentTimeMillis(), yuvImage.getWidth(), yuvImage.getHeight());
                    CaptureResult result = captureResult[0];
                    if (result != null) {
                        handleMotionPhotoJpegReady(filterId, makerNote, desc, sessionId, jpegData, result, ccmPreviewThumb[0], jpegMakerNote[0]);
                    }
                };
                // When the capture size is not served by the maximum-resolution pixel mode, a
                // preview surface is added as an extra target: the YUV surface on the front
                // camera, the texture surface on a rear camera that is not wide-angle.
                Size imageFormat = new Size(mYuvImageCapture.getImageReader().getWidth(), mYuvImageCapture.getImageReader().getHeight());
                if (!mModuleReference.getSettingProxy().isSupportPixelModeMaximumResolution(imageFormat,
                        mYuvImageCapture.getImageReader().getImageFormat())) {
                    if (isFrontCam()) {
                        builder.addTarget(mYuvPreview.getImageReader().getSurface());
                    } else {
                        if (!isUWCamera) {
                            builder.addTarget(mTexturePreview.getSurface());
                        }
                    }
                }
                applyPixelModeCaptureKeys(builder, mYuvImageCapture, String.valueOf(cameraId));
                final CaptureDataTrackingInfo mCaptureDataTrackingInfo = new CaptureDataTrackingInfo();
                mCaptureDataTrackingInfo.setModeId(getModeId());
                mCaptureDataTrackingInfo.setCameraId(cameraId);
                mCaptureDataTrackingInfo.setFilterId(filterId);
                mCaptureDataTrackingInfo.setBeautyLevel(beautyLevel);
                mCaptureDataTrackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
                mCaptureDataTrackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
                mCaptureDataTrackingInfo.setWaterMarkStatus(getWaterMarkStatus());
                Face[] faces = previewResult.get(CaptureResult.STATISTICS_FACES);
                if (faces != null) {
                    mCaptureDataTrackingInfo.setFaceNum(faces.length);
                }
                mCaptureDataTrackingInfo.setIs50Mp(useHighPicSize ? 1 : 0);
                float colorTemperature = VendorTagUtil.getWbColorTemperatureValue(previewResult);
                int iso = previewResult.get(CaptureResult.SENSOR_SENSITIVITY);
                // This branch serves live photo only, so the flag is always 1 here.
                mCaptureDataTrackingInfo.setIsLivePhoto(1);
                mCaptureDataTrackingInfo.setCct(colorTemperature);
                mCaptureDataTrackingInfo.setIso(iso);
                mCaptureDataTrackingInfo.setIr(SettingCharacteristics.getIR(previewResult));
                mCaptureDataTrackingInfo.setHdrStatus(enableHdr ? 1 : 0);
                mCaptureDataTrackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
                mCaptureDataTrackingInfo.setOverExp(mHdrDetectionHelper.getExpPercent()[0]);
                mCaptureDataTrackingInfo.setUnderExp(mHdrDetectionHelper.getExpPercent()[1]);
                mCaptureDataTrackingInfo.setLuxIndex(exposureIndex);
                mCaptureDataTrackingInfo.setAiSceneInfo(previousSceneType);
                mModuleReference.getCameraDataTracking().trackingData("capture_info", mCaptureDataTrackingInfo.toString());

                // A single request, or the MMF-expanded list, goes out as one burst with the
                // live-photo callbacks.
                List<CaptureRequest> mCaptureRequests = new ArrayList<>();
                if (useMmfSetting) {
                    mCaptureRequests.add(builder.build());
                } else {
                    MMFRawImageCapture.BuilderList(builder, previewResult, mCaptureRequests);
                }

                return mYuvImageCapture.captureBurstMMF(mCaptureRequests, mImageCallback, onImageAvailableListener, mCaptureCallback,
                        ImageFormat.YUV_420_888, mModuleReference.getHandler());
            }
            //Only supportYuvCapture

            LogUtil.d("PhotoMode", "onShutterButtonClick: srOn = " + superResolutionOn);
            // SR on: the raw SR helper takes the press with the first back camera id when raw SR
            // is built in; otherwise SRModeHelper shoots with the YUV capture.
            if (superResolutionOn) {
                if (isRawSuperResolution) {
                    //Sr type config
                    LogUtil.d("PhotoMode", "onShutterButtonClick: use SR RawCapture");
                    int nightSceneDetectType = mNightCheckDetectScene;
                    return mRawSuperResolutionHelper.onShutterButtonClick(ccmPreviewResult, Utils.getFirstBackCameraId(), builder, nightSceneDetectType,
                            hdrDetectResult && !fIsRecording, mTexturePreview, previewZoomRatio, twoPercent, previousSceneType, isUltraHdr);
                } else {
                    LogUtil.d("PhotoMode", "onShutterButtonClick: use SR YuvCapture");
                    //Sr type config
                    mYuvImageCapture.configCaptureRequestBuilder(builder);
                    return mSrModeHelper.onShutterButtonClick(mYuvImageCapture, previewResult, builder);
                }
            }

            final PostProcessTask postProcessTask;
            // Low-light shows tips and sets showSteadyToast; checkIfHideCaptureTips hides them
            // when the sequence completes or aborts.
            if (lowLightShot) {
                // show steady toast
                showSteadyToast[0] = true;
                mOutputInterface.postMessageToUi(10335, null, 1, 0);
                mOutputInterface.postMessageToUi(10304, true, 0, 0);
            }
            // preTask carries only the quick preview image when the pre shot-to-see path is used;
            // postProcessTask carries the captured frames through the main pipeline.
            PostProcessTask preTask = new PostProcessTask(mModuleReference, sessionId, orientation, fIsMirror, filterId, 0, 0);
            preTask.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());

            LogUtil.d("PhotoMode", "onShutterButtonClick: shot2SeeTask = " + preTask);
            // LLHDR uses capture type 13 and loads that algorithm asynchronously. HDR uses 17
            // unless raw HDR is supported, in which case RawHDRHelper takes the press with a
            // freshly reset builder.
            if (useLowLightHdr) {
                postProcessTask = new PostProcessTask(mModuleReference, sessionId, orientation, fIsMirror, filterId, 4,
                        4);
                CapturePostProcessingCenter.getInstance().loadAsync(13);
                postProcessTask.setCaptureType(13);
            } else if (useHdr) {
                double motionSpeed = SettingCharacteristics.getMotionSpeed(previewResult);
                LogUtil.d("PhotoMode", "HDRApp capture MotionSpeed = " + motionSpeed);
                if (ProductConfig.isSupportRAWHDR) {
                    final float exposureIndex1 = SettingCharacteristics.getLuxIndex(ccmPreviewResult);
                    // Raw HDR EVs come from the CCM preview result's lux index, the two exposure
                    // percentages and the IR ratio.
                    int[] evs = HdrDetectionHelper.getHdrEvArrayFront(exposureIndex1, twoPercent, irRatio);
                    final CaptureRequest.Builder builderHdr = createCaptureRequestBuilder(getCameraDevice());
                    SettingCharacteristics.resetCaptureKeys(builderHdr);
                    return mRawHDRHelper.onShutterButtonClick(ccmPreviewResult, builderHdr, cameraId, mRawImageCapture, evs, fUseHighPicSize,
                            beautyLevel, useHighPicSize, null, mMainYuvImageCapture.getUpScaleSize(), motionSpeed, irRatio, twoPercent, previousSceneType, isUltraHdr);
                } else {
                    postProcessTask = new PostProcessTask(mModuleReference, sessionId, orientation, fIsMirror, filterId, 3,
                            3);
                    postProcessTask.setCaptureType(17);
                }
            } else {
                postProcessTask = new PostProcessTask(mModuleReference, sessionId, orientation, fIsMirror, filterId);
            }
            LogUtil.d("PhotoMode", "onShutterButtonClick: use YuvCapture");
            mYuvImageCapture.configCaptureRequestBuilder(builder);
            postProcessTask.setDebugMode(mDebugMode);
            postProcessTask.addDesc(desc);
            postProcessTask.getMakerNote().put(makerNote);
            postProcessTask.setSensorRect(sensorRect);
            postProcessTask.setCameraType(cameraId);
            postProcessTask.setCaptureOrientation(getCaptureOrientation());
            Size pictureSize = mYuvImageCapture.getPictureSize();
            postProcessTask.setCaptureSize(pictureSize.getWidth(), pictureSize.getHeight());
            postProcessTask.setLocation(mModuleReference.getSettingProxy().getCurLocation());
            postProcessTask.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
            // When preTask finishes sub-task 5, its thumbnail is copied into postProcessTask and
            // stored as a preview, if the final packet does not exist yet and the capture has not
            // failed.
            preTask.setPostProcessCallback(new CapturePostProcessingCenter.PostProcessCallback() {
                @Override
                public void onProgress(PostProcessTask task, int i, int t) {
                    Integer tid = task.getSubTasks().get(i);
                    if (tid == 5) {
                        Bitmap b = task.getThumb();
                        postProcessTask.setThumb(b, task.getThumbJpeg());
                        if (b != null && postProcessTask.getPacket() == null && !postProcessTask.isCaptureFailed()) {
                            LogUtil.i("PhotoMode", "onProgress: shot2SeeTask pres2c, sid=" + postProcessTask.getSessionId());
                            addPreviewToStorage(postProcessTask);
                            mShot2SeeAllowPreview = true;
                        }
                    }
                }
            });
            postProcessTask.setPostProcessCallback(new CapturePostProcessingCenter.PostProcessCallback() {
                @Override
                public void onStart(PostProcessTask postProcessTask) {
                    LogUtil.i("PhotoMode", "onStart: sid=" + postProcessTask.getSessionId());
                }

                @Override
                public void onProgress(PostProcessTask postProcessTask, int i, int t) {
                    Integer tid = postProcessTask.getSubTasks().get(i);
                    LogUtil.i("PhotoMode", "onProgress: i=" + i + ",t=" + t + ",tid=" + tid + ", sid=" + postProcessTask.getSessionId());
                    if (tid == 5) {
                        if (postProcessTask.getThumb() != null) {
                            addPreviewToStorage(postProcessTask);
                        }
                    } else {
                        JpegData data = postProcessTask.removeDebugJpeg(tid);
                        if (data != null) {
                            String desc = CapturePostProcessingCenter.getDescBySubTask(tid);
                            addPhotoToStorage(data, desc, false);
                        }
                    }
                }

                @Override
                public void onEnd(PostProcessTask postProcessTask) {
                    LogUtil.i("PhotoMode", "onEnd: sid=" + postProcessTask.getSessionId());
                    updatePhotoToStorage(postProcessTask);

                    // release resources
                    List<ImageBuffer> buffers = postProcessTask.getImages();
                    buffers.forEach(ImageBuffer::close);
                    buffers.clear();
                }
            });
            // as2c: without pre shot-to-see, or for low-light, HDR or LLHDR, the main task runs
            // thumbnail sub-task 5; otherwise preTask runs it from the preview frame.
            boolean as2c = !ProductConfig.isSupportPreShot2See || lowLightShot || useHdr || useLowLightHdr;
            LogUtil.i("PhotoMode", "onShutterButtonClick: as2c=" + as2c);
            if (as2c) {
                postProcessTask.addTask(5);
            } else {
                preTask.addTask(5);
            }
            if (useLowLightHdr) {
                postProcessTask.addTask(13);
            } else if (useHdr) {
                postProcessTask.addTask(17);
            }
            // Sub-tasks are queued in this order; 9 is always added last.
            if (beautyLevel > 0) {
                postProcessTask.addTask(23);
                postProcessTask.setBeautyLevels(portraitParams);
            }
            boolean portraitMode = false, faceRestroe = false;
            // HD front shots add portrait repair (22) or, failing that, face restoration (19). The
            // hair and face levels are parsed as integers.
            if (fUseHighPicSize) {
                if (ProductConfig.isSupportPortraitRepair) {
                    portraitMode = true;
                    postProcessTask.addTask(22);
                } else if (ProductConfig.isSupportFaceRestoration) {
                    faceRestroe = true;
                    String mFaceHairLevel = getPreferenceValueForKey("pref_camera_frt_hair");
                    String mFaceFrtLevel = getPreferenceValueForKey("pref_camera_frt_face");
                    postProcessTask.addTask(19);
                    postProcessTask.setFrtParam(Integer.parseInt(mFaceFrtLevel), Integer.parseInt(mFaceHairLevel));
                }
            }

            boolean doCorrection = false;
            if (needDocCorrection) {
                doCorrection = true;
                DistortionCorrectionUtil.loadCalibration(mModuleReference.getAppContext());
                postProcessTask.addTask(16);
            }

            postProcessTask.setSensorPhysicalSize(sensorPhysicalSize);
            postProcessTask.setWaterMarkStatus(waterMarkStatus);
            // High picture size, or a front picture size that needs downscaling, adds sub-task 10
            // with the YUV capture's upscale size.
            if (useHighPicSize || (isFrontCam() && ProductConfig.isSupportFrontCaptureDownScale(pictureSize.getWidth(),
                    pictureSize.getHeight()))) {
                postProcessTask.addTask(10);
                postProcessTask.setCameraType(cameraId);
                postProcessTask.setUpScaleWidth(previewSize.getWidth());
                postProcessTask.setUpScaleHeight(previewSize.getHeight());
            }
            postProcessTask.addTask(9);
            boolean needMirror = frontCam && !fIsMirror;
            final boolean fAs2c = as2c;
            // The preview frame goes into postProcessTask when as2c; otherwise it goes into
            // preTask, which is posted for the thumbnail at once.
            PreviewShotCallback previewShotCallback = new PreviewShotCallback(displayOrientation, 1.0f, needMirror, WaterMarkManager.isWaterMarkLabel(waterMarkStatus)) {
                @Override
                public void onOneShotPreviewFrameData(ByteBuffer byteBuffer, int width, int height) {
                    if (byteBuffer != null) {
                        ImageBuffer ib = new ImageBuffer(42, width, height);
                        ib.setByteBuffers(new ByteBuffer[]{byteBuffer});
                        LogUtil.i("PhotoMode", "onOneShotPreviewFrameData: as2c=" + fAs2c);
                        if (fAs2c) {
                            postProcessTask.addPreviewImage(ib);
                        } else {
                            preTask.addPreviewImage(ib);
                            CapturePostProcessingCenter.getInstance().postTaskForThumbnail(preTask);
                        }
                    }
                }
            };

            CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    LogUtil.i("PhotoMode", "onCaptureFailed: srOn=" + useSR + ",sid=" + postProcessTask.getSessionId());
                    mShot2SeeAllowPreview = false;
                    postProcessTask.setCaptureFailed(true);
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    LogUtil.i("PhotoMode", "onCaptureCompleted: srOn=" + useSR + ",sid=" + postProcessTask.getSessionId());
                    // This result callback and the image listener both check isDataReady after
                    // adding their part, and the check that finds the data complete posts the
                    // task.
                    postProcessTask.addCaptureResults(result);

                    Integer isoValue = result.get(CaptureResult.SENSOR_SENSITIVITY);
                    LogUtil.d("PhotoMode", "iso value: " + isoValue.intValue());
                    Integer evValue = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                    LogUtil.d("PhotoMode", "ev value:" + evValue);
                    Integer mfnrEnable = result.get(CaptureResult.NOISE_REDUCTION_MODE);
                    LogUtil.d("PhotoMode", "mfnr enable status:" + mfnrEnable);

                    if (postProcessTask.isDataReady()) {
                        LogUtil.d("PhotoMode", "ready in onCaptureCompleted");
                        CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                        mShot2SeeAllowPreview = false;
                    }
                }

                @Override
                public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                    LogUtil.i("PhotoMode", "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid=" + sessionId);
                    checkIfHideCaptureTips(showSteadyToast);
                }

                @Override
                public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                    LogUtil.i("PhotoMode", "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid=" + sessionId);
                    checkIfHideCaptureTips(showSteadyToast);
                }
            };

            ImageCapture.OnImageAvailableListener onImageAvailableListener = (ref, maxFileSize) -> {
                // HDR and LLHDR bursts take images in order with acquireNextImage so every
                // exposure is kept; single shots take the latest.
                ImageReaderReference.ImageReference reference = (useHdr || useLowLightHdr) ? ref.acquireNextImage() : ref.acquireLatestImage();
                if (reference != null) {
                    ImageBuffer image = new ImageBuffer(reference);
                    image.setRotation(orientation);
                    image.setMirror(fIsMirror);
                    postProcessTask.addImage(image);
                    if (postProcessTask.isDataReady()) {
                        LogUtil.d("PhotoMode", "ready in imageAvailable");
                        CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                        mShot2SeeAllowPreview = false;
                    }
                } else {
                    LogUtil.d("PhotoMode", "warning return image is null");
                }
            };
            try {
                // Motion is disabled in this request; a builder without the key only logs.
                builder.set(SettingCharacteristics.NT_MOTION_ENABLE, 0);
            } catch (IllegalArgumentException e) {
                LogUtil.w("PhotoMode", "onShutterButtonClick: ", e);
            }
            final CaptureDataTrackingInfo mCaptureDataTrackingInfo = new CaptureDataTrackingInfo();
            mCaptureDataTrackingInfo.setModeId(getModeId());
            mCaptureDataTrackingInfo.setCameraId(mModuleRequester.getCameraId());
            mCaptureDataTrackingInfo.setFilterId(filterId);
            mCaptureDataTrackingInfo.setBeautyLevel(beautyLevel);
            mCaptureDataTrackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
            mCaptureDataTrackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
            mCaptureDataTrackingInfo.setWaterMarkStatus(waterMarkStatus);
            Face[] faces = previewResult.get(CaptureResult.STATISTICS_FACES);
            if (faces != null) {
                mCaptureDataTrackingInfo.setFaceNum(faces.length);
            }
            mCaptureDataTrackingInfo.setIs50Mp(useHighPicSize ? 1 : 0);
            if (useLowLightHdr) {
                mCaptureDataTrackingInfo.addAlgorithm("LLHDR");
            } else if (enableHdr) {
                mCaptureDataTrackingInfo.addAlgorithm("YUVHDR");
            }
            if (doCorrection) {
                mCaptureDataTrackingInfo.addAlgorithm("PDC");
            }

            if (faceRestroe) {
                mCaptureDataTrackingInfo.addAlgorithm("FRT");
            }

            if (portraitMode) {
                mCaptureDataTrackingInfo.addAlgorithm("SuperPortrait");
            }
            float colorTemperature = VendorTagUtil.getWbColorTemperatureValue(previewResult);
            int iso = previewResult.get(CaptureResult.SENSOR_SENSITIVITY);
            mCaptureDataTrackingInfo.setCct(colorTemperature);
            mCaptureDataTrackingInfo.setIso(iso);
            mCaptureDataTrackingInfo.setIr(SettingCharacteristics.getIR(previewResult));
            mCaptureDataTrackingInfo.setHdrStatus(enableHdr ? 1 : 0);
            mCaptureDataTrackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
            mCaptureDataTrackingInfo.setOverExp(mHdrDetectionHelper.getExpPercent()[0]);
            mCaptureDataTrackingInfo.setUnderExp(mHdrDetectionHelper.getExpPercent()[1]);
            mCaptureDataTrackingInfo.setLuxIndex(exposureIndex);
            mCaptureDataTrackingInfo.setAiSceneInfo(previousSceneType);
            mModuleReference.getCameraDataTracking().trackingData("capture_info", mCaptureDataTrackingInfo.toString());

            applyPixelModeCaptureKeys(builder, mYuvImageCapture, String.valueOf(cameraId));

            // LLHDR sends a base request plus three EV requests; HDR uses HdrDetectionHelper's
            // burst; otherwise a single request or the MMF list is sent.
            if (useLowLightHdr) {
                mModuleReference.getCameraDataTracking().trackingData("llhdr_capture", 1);
                return mYuvImageCapture.captureBurstMMF(buildLLHDRBurstCaptureRequest(builder, previewResult, postProcessTask.getCameraType()), mCaptureCallback, onImageAvailableListener, previewShotCallback, ImageFormat.YUV_420_888, mModuleReference.getHandler());
            } else if (useHdr) {
                mModuleReference.getCameraDataTracking().trackingData("hdr_capture", 1);
                return mYuvImageCapture.captureBurstMMF(HdrDetectionHelper.buildHDRBurstCaptureRequest(builder, postProcessTask.getCameraType(), previewResult, twoPercent, irRatio), mCaptureCallback, onImageAvailableListener, previewShotCallback, ImageFormat.YUV_420_888, mModuleReference.getHandler());
            } else {
                List<CaptureRequest> mCaptureRequests = new ArrayList<>();
                if (useMmfSetting) {
                    mCaptureRequests.add(builder.build());
                } else {
                    MMFRawImageCapture.BuilderList(builder, previewResult, mCaptureRequests);
                }
                return mYuvImageCapture.captureBurstMMF(mCaptureRequests, mCaptureCallback,
                        onImageAvailableListener, previewShotCallback,
                        ImageFormat.YUV_420_888, mModuleReference.getHandler());
            }
        }
        //Only supportJpegCapture.
        applySRCaptureRequest(builder, 0);
        // A document capture without a filter posts 10304 with true; the image listener posts
        // false after cropping.
        if (fIsDocDetection && filterId <= 0) {
            mOutputInterface.postMessageToUi(10304, true, 0, 0);
        }
        LogUtil.d("PhotoMode", "onShutterButtonClick: use JpegCapture");
        mJpegImageCapture.configCaptureRequestBuilder(builder);
        if (isUseEv) {
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
        }

        // Reset before the live-photo check so a previous action does not carry over.
        mIsMotionCaptureAction = false;

        // Document and third-party captures do not start a motion photo action.
        if (!fIsDocDetection && livePhotoOn && !isThirdParty()) {
            if (mIsMotionCaptureAction = mMotionManager.onPendingTakeMotionPhoto()) {
                mMotionManager.onCaptureStart();
                mMotionManager.onMotionActionStart();
            }
        }
        final CaptureResult[] captureResult = new CaptureResult[1];
        final boolean[] captureFailed = new boolean[1];
        PreviewShotCallback previewShotCallback = null;
        // Document captures get no quick preview callback, so null is passed.
        if (!fIsDocDetection) {
            if (lowLightShot) {
                // show steady toast
                showSteadyToast[0] = true;
                mOutputInterface.postMessageToUi(10335, null, 1, 0);
                mOutputInterface.postMessageToUi(10304, true, 0, 0);
            }

            boolean needMirror = frontCam && !fIsMirror;

            previewShotCallback = new PreviewShotCallback(displayOrientation, 1.0f, needMirror, WaterMarkManager.isWaterMarkLabel(waterMarkStatus)) {
                private long ts = System.currentTimeMillis();

                @Override
                public void onOneShotPreviewFrameData(ByteBuffer byteBuffer, int width, int height) {
                    LogUtil.i("PhotoMode", "onOneShotPreviewFrameData: ");
                    if (byteBuffer != null) {

                        Runnable finishCallback = () -> {
                            ccmPreviewThumb[0] = createThumbFromByteBuffer(byteBuffer, width, height);
                            jpegData[1] = BitmapUtils.compressJpeg(ccmPreviewThumb[0], 90, 0);
                            if (jpegData[0] == null && !captureFailed[0]) {
                                addPhotoToStorage(sessionId, jpegData, null, desc.toString(), -1, filterId, ccmPreviewThumb[0]);
                                mShot2SeeAllowPreview = true;
                            }
                        };

                        if (lowLightShot && quickThumbDelay > -1) {
                            CapturePostProcessingCenter.getInstance().postTaskForThumbnail(finishCallback, quickThumbDelay);
                        } else {
                            CapturePostProcessingCenter.getInstance().postTaskForThumbnail(finishCallback, 0);
                        }

                    }
                }
            };
        }
        final boolean fLiveOn = livePhotoOn, fIsDetectDoc = fIsDocDetection, fHdr = enableHdr;
        CaptureCallback callback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i("PhotoMode", "onCaptureCompleted: mJpegImageCapture, zsl=" + result.get(CaptureResult.CONTROL_ENABLE_ZSL));
                captureResult[0] = result;

                makerNote.put("MODE", "PHOTO");
                // PROC marker: DOC for document, then MP for live photo, then HDR, else MFNR.
                makerNote.put("PROC", fIsDetectDoc ? "DOC" :
                        (fLiveOn ?
                                "MP" : (fHdr ? "HDR" : "MFNR")));

                CapturePostProcessingCenter.addCommonMakerNote(result, makerNote);

                jpegMakerNote[0] = makerNote.build();

                LogUtil.i("PhotoMode", "onCaptureCompleted: " + jpegMakerNote[0]);
                // If the image arrived first, the final photo is stored from here.
                if (jpegData[0] != null) {
                    addPhotoToStorage(sessionId, jpegData, null, desc.toString(), -1, filterId, ccmPreviewThumb[0], jpegMakerNote[0]);
                    mShot2SeeAllowPreview = false;
                }
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i("PhotoMode", "onCaptureFailed: mJpegImageCapture");
                if (mIsMotionCaptureAction && mMotionManager != null) {
                    mMotionManager.onMotionActionFail();
                }
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i("PhotoMode", "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid=" + sessionId + ",fn=" + frameNumber);
                checkIfHideCaptureTips(showSteadyToast);
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i("PhotoMode", "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid=" + sessionId);
                checkIfHideCaptureTips(showSteadyToast);
            }

            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                captureFailed[0] = true;
                deletePhotoFromStorage(sessionId);
                LogUtil.i("PhotoMode", "updateCaptureFailed: -------------");
            }
        };
        boolean recording = fIsRecording;
        ImageCapture.OnImageAvailableListener onImageAvailableListener = (ref, maxFileSize) -> {
            LogUtil.i("PhotoMode", "onImageAvailable: ");
            // Copies plane 0, the JPEG bytes, into an array of maxFileSize when that is positive,
            // else of the remaining size, and closes the image before any processing.
            ImageReaderReference.ImageReference image = ref.acquireLatestImage();
            if (image == null) {
                return;
            }
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] data = new byte[maxFileSize <= 0 ? buffer.remaining() : maxFileSize];
            buffer.get(data);
            int width = image.getWidth(), height = image.getHeight();
            image.close();
            JpegData j = new JpegData(data, System.currentTimeMillis(), width, height);
            // Document without filter: crop and re-encode. Live photo: get or create the session's
            // storage packet and hand the JPEG to MotionManager. Otherwise store the bytes as they
            // are.
            if (fIsDocDetection && filterId <= 0) {
                mModuleReference.getCameraDataTracking().trackingData("doc_corrective_capture", 1);
                data = saveDocDetectionImage(j);
                j.setBytes(data);
                jpegData[0] = j;
                mOutputInterface.postMessageToUi(10304, false, 0, 0);
            } else if (livePhotoOn) {
                StoragePacket packet = mStorageMap.get(sessionId);
                if (packet == null) {
                    packet = createPhotoStoragePacket();
                    mStorageMap.put(sessionId, packet);
                    LogUtil.i("PhotoMode", "onShutterButtonClick: mStorageMap.put" + mStorageMap);
                }
                mMotionManager.onCaptureDataArrivedWithLivePhoto(packet, j, filterId);
                jpegData[0] = j;
            } else {
                jpegData[0] = j;
            }
            // Shots taken during recording are flagged through setUltraHdrOrSnapShut.
            if (recording) {
                jpegData[0].setUltraHdrOrSnapShut(true);
            }
            // The photo is stored only once the result has arrived; otherwise the result callback
            // stores it.
            if (captureResult[0] != null) {
                addPhotoToStorage(sessionId, jpegData, null, desc.toString(), -1, filterId, ccmPreviewThumb[0], jpegMakerNote[0]);
                mShot2SeeAllowPreview = false;
            }
        };
        // Extra preview target for live photo only, with the same rule as on the YUV path.
        if (livePhotoOn) {
            Size imageFormat = new Size(mJpegImageCapture.getImageReader().getWidth(), mJpegImageCapture.getImageReader().getHeight());
            if (!mModuleReference.getSettingProxy().isSupportPixelModeMaximumResolution(imageFormat,
                    mJpegImageCapture.getImageReader().getImageFormat())) {
                if (isFrontCam()) {
                    builder.addTarget(mYuvPreview.getImageReader().getSurface());
                } else {
                    if (!isUWCamera) {
                        builder.addTarget(mTexturePreview.getSurface());
                    }
                }
            }
        }
        applyPixelModeCaptureKeys(builder, mJpegImageCapture, String.valueOf(cameraId));

        final CaptureDataTrackingInfo mCaptureDataTrackingInfo = new CaptureDataTrackingInfo();
        mCaptureDataTrackingInfo.setModeId(getModeId());
        mCaptureDataTrackingInfo.setCameraId(cameraId);
        mCaptureDataTrackingInfo.setFilterId(filterId);
        mCaptureDataTrackingInfo.setBeautyLevel(beautyLevel);
        mCaptureDataTrackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        mCaptureDataTrackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        mCaptureDataTrackingInfo.setWaterMarkStatus(getWaterMarkStatus());
        Face[] faces = previewResult.get(CaptureResult.STATISTICS_FACES);
        if (faces != null) {
            mCaptureDataTrackingInfo.setFaceNum(faces.length);
        }
        mCaptureDataTrackingInfo.setIs50Mp(useHighPicSize ? 1 : 0);
        float colorTemperature = VendorTagUtil.getWbColorTemperatureValue(previewResult);
        int iso = previewResult.get(CaptureResult.SENSOR_SENSITIVITY);
        mCaptureDataTrackingInfo.setIsLivePhoto(livePhotoOn ? 1 : 0);
        mCaptureDataTrackingInfo.setCct(colorTemperature);
        mCaptureDataTrackingInfo.setIso(iso);
        mCaptureDataTrackingInfo.setIr(SettingCharacteristics.getIR(previewResult));
        mCaptureDataTrackingInfo.setHdrStatus(enableHdr ? 1 : 0);
        mCaptureDataTrackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        mCaptureDataTrackingInfo.setOverExp(mHdrDetectionHelper.getExpPercent()[0]);
        mCaptureDataTrackingInfo.setUnderExp(mHdrDetectionHelper.getExpPercent()[1]);
        mCaptureDataTrackingInfo.setLuxIndex(exposureIndex);
        mCaptureDataTrackingInfo.setAiSceneInfo(previousSceneType);
        mModuleReference.getCameraDataTracking().trackingData("capture_info", mCaptureDataTrackingInfo.toString());

        // 256 equals ImageFormat.JPEG and goes in the position where the YUV paths pass an image
        // format.
        int useGrid = 256;
        List<CaptureRequest> mCaptureRequests = new ArrayList<>();
        if (useMmfSetting) {
            mCaptureRequests.add(builder.build());
        } else {
            MMFRawImageCapture.BuilderList(builder, previewResult, mCaptureRequests);
        }
        return mJpegImageCapture.captureBurstMMF(mCaptureRequests, callback,
                onImageAvailableListener, previewShotCallback,
                useGrid, mModuleReference.getHandler());
    }


    private void handleMotionPhotoJpegReady(int quality, MakerNote makerNote, StringBuilder debugDesc,
                                            String cameraId, JpegData[] jpegs, CaptureResult result, Bitmap previewThumbnail, String debugMsg) {
        JpegData jpegData = jpegs[0];
        jpegData.addExifMessage(System.currentTimeMillis(), 0, false,
                mModuleReference.getSettingProxy().getCurLocation(), result, makerNote.build());

        StoragePacket packet = mStorageMap.get(cameraId);
        if (packet == null) {
            packet = createPhotoStoragePacket();
            mStorageMap.put(cameraId, packet);
            LogUtil.i("PhotoMode", "onShutterButtonClick: mStorageMap.put=" + mStorageMap);
        }
        packet.sSupportP3 = false;
        mMotionManager.onCaptureDataArrivedWithLivePhoto(packet, jpegData, quality);
        addPhotoToStorage(cameraId, jpegs, null, debugDesc.toString(), -1, quality, previewThumbnail, debugMsg);
        mShot2SeeAllowPreview = false;
    }


    private boolean isContinuousShotOrRecording() {
        // Either a quick recording or a continuous shot.
        return mRecording || mIsContinuousShooting;
    }


    private void checkIfHideCaptureTips(boolean[] isHDRMode) {
        // Hides the tips shown for a low-light shot and clears the flag, so a completion followed
        // by an abort does not post twice.
        if (isHDRMode[0]) {
            mOutputInterface.postMessageToUi(10335, null, 0, 0);
            mOutputInterface.postMessageToUi(10304, false, 0, 0);
            isHDRMode[0] = false;
        }
    }


    /**
     * Writes the int into the SR tag as given; a builder without the key only logs.
     */
    private void applySRCaptureRequest(CaptureRequest.Builder builder, int isZoom) {
        try {
            builder.set(SettingCharacteristics.NT_SR_ENABLE, isZoom);
        } catch (IllegalArgumentException e) {
            LogUtil.e("PhotoMode", "onShutterButtonClick: NT_SR_ENABLE tag not exist");
        }
    }


    private StringBuilder getDebugDesc(CaptureRequest.Builder builder, StringBuilder debugDesc, boolean isMfnrEnable) {
        // Appends one label after an underscore (added whenever the text is not empty): Remosaic
        // if requested, else HDR for isMfnrEnable or an LLHDR night request, else MFNR for
        // high-quality noise reduction.
        Integer sceneMode = builder.get(CaptureRequest.CONTROL_SCENE_MODE);
        Integer noiseMode = builder.get(CaptureRequest.NOISE_REDUCTION_MODE);
        Integer isRemosaic = builder.get(SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY);
        Integer nightSceneKey = builder.get(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY);
        if (debugDesc.length() > 0) {
            debugDesc.append("_");
        }
        if (isRemosaic != null && isRemosaic == 1) {
            debugDesc.append("Remosaic");
        } else if (isMfnrEnable || (nightSceneKey != null
                && nightSceneKey == SettingCharacteristics.NightSceneMode.LLHDR.ordinal())) {
            debugDesc.append("HDR");
        } else if (noiseMode != null && noiseMode == CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY) {
            debugDesc.append("MFNR");
        }
        return debugDesc;
    }


    // One base request followed by one request per LLHDR exposure step
    private List<CaptureRequest> buildLLHDRBurstCaptureRequest(CaptureRequest.Builder builder,
                                                               CaptureResult result,
                                                               int lowerEV) {
        List<CaptureRequest> listRequests = new ArrayList<>();
        // ZSL stays on for the base request only when EV compensation is 0, so a touch EV takes a
        // fresh frame.
        int evCompensate = builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, evCompensate == 0);
        LogUtil.d("PhotoMode", "MFNR Touch ev value :" + evCompensate);
        LogUtil.d("PhotoMode", "LLHDRDebug ZSL Enable :" + builder.get(CaptureRequest.CONTROL_ENABLE_ZSL));
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        MMFRawImageCapture.BuilderList(builder, result, listRequests);
        // Each of three steps turns a table EV into compensation steps: EV * denominator /
        // numerator (integer division) added to evCompensate. Example: step 1/3 and table EV -2
        // gives -6. lowerEV 2 selects ev_array_text_uw. The base requests come before the three EV
        // requests in the list.
        for (int i = 0; i < 3; ++i) {
            Rational rational = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            int value = (lowerEV == 2)? evCompensate + LowLightHdrUtil.ev_array_text_uw[i] * rational.getDenominator() / rational.getNumerator():
                    evCompensate + LowLightHdrUtil.ev_array_text[i] * rational.getDenominator()  / rational.getNumerator();
            LogUtil.i("PhotoMode", "LLHDR applyRealParameters: , value" + value);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
            builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
            MMFRawImageCapture.BuilderList(builder, result, listRequests);
        }
        return listRequests;
    }


    private boolean isSuperResolutionOn() {
        // SR needs product support, the rear camera, zoom of 2.0x or more, and high picture size
        // off. Example: 1.9x gives false and 2.0x gives true.
        return ProductConfig.isSupportSuperResolution
                && !isFrontCam() && getZoomRatio() >= 2.0f && !mHighPicSzOn;
    }


    protected String getHDRValue() {
        return this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key");
    }


    protected String getAsdValue() {
        return this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_asd_key");
    }


    protected String getFlashValue() {
        return this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key");
    }


    protected String getMotionPhotoValue() {
        return this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_live_photo_key");
    }


    protected String getAsdSelectValue() {
        return this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_asd_select_result_key");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        previousSceneType = -1;// no scene type received yet
        // init creates only what is missing; when the document thread already exists, it removes a
        // pending QUIT instead.
        init();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mOutputInterface.postMessageToUi(10300, null, 0, 0);
        mModuleReference.getSettingProxy().checkPhotoRestriction("pref_camera_high_picture_size_key", "off");

        if (mVideoHandler.hasMessages(10010)) {
            mVideoHandler.removeMessages(10010);
        }

        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            synchronized (this) {
                mModuleReference.getImageWriterManager().closeReprocessPreviewWriter();
                if (mDecodeHandler != null) {
                    // QUIT is processed on the document thread, which destroys the scanner there;
                    // the field is dropped at once.
                    mDecodeHandler.sendEmptyMessage(QUIT);
                    mDecodeHandler = null;
                }
                if (mPreviewHandler != null) {
                    final PreviewHandler handler = mPreviewHandler;
                    // RELEASE is queued before quitSafely so it is still delivered. quitSafely
                    // only discards messages due later.
                    handler.sendEmptyMessage(PreviewHandler.RELEASE);
                    handler.getLooper().quitSafely();
                    try {
                        // join waits until RELEASE has run and the preview thread has exited, so
                        // detectors and the writer are torn down before the fields are cleared.
                        handler.getLooper().getThread().join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mPreviewWidth = 0;
                mPreviewHeight = 0;
                mPreviewHandler = null;
            }
        }
        if (mMotionManager != null) {
            mMotionManager.release();
            LogUtil.i("PhotoMode", "onDestroy: MotionManager = null");
        }

        if (mSuperNightHelper != null) {
            mSuperNightHelper.release();
        }
        if (mRawHDRHelper != null) {
            mRawHDRHelper.release();
            mRawHDRHelper = null;
        }
        if (mMainRawImageCapture != null) {
            mMainRawImageCapture.release();
        }
        if (mSubRawImageCapture != null) {
            mSubRawImageCapture.release();
        }

        if (mSrModeHelper != null) {
            mSrModeHelper.release();
        }

        if (ProductConfig.isSupportLLHDR) {
            CapturePostProcessingCenter.getInstance().unloadAsync(13);
        }

        if (mRawSuperResolutionHelper != null) {
            mRawSuperResolutionHelper.release();
        }
        if (mMotionCaptureHelper != null) {
            mMotionCaptureHelper.release();
        }
        mTexturePreview.release();

        if (mMainYuvImageCapture != null) {
            mMainYuvImageCapture.release();
        }
        if (mSubYuvImageCapture != null) {
            mSubYuvImageCapture.release();
        }

        mMainJpegImageCapture.release();
        mSubJpegImageCapture.release();
    }


    @Override
    public void onCameraSyncRelease() {
        super.onCameraSyncRelease();
        if (ProductConfig.isSupportModeCameraSyncRelease) {
            synchronized (this) {
                mModuleReference.getImageWriterManager().closeReprocessPreviewWriter();
                if (mDecodeHandler != null && !mOpened) {
                    mDecodeHandler.sendEmptyMessage(QUIT);
                    mDecodeHandler = null;
                }
                if (mPreviewHandler != null) {
                    PreviewHandler handler = mPreviewHandler;
                    // Pending preview work is dropped first, so RELEASE is the only thing left
                    // to run.
                    handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessage(PreviewHandler.RELEASE);
                    // While the camera is still open, the preview thread is kept alive and only
                    // receives RELEASE.
                    if (!mOpened) {
                        LogUtil.d("PhotoMode", "quite preview handler");
                        handler.getLooper().quitSafely();
                        try {
                            handler.getLooper().getThread().join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mPreviewHandler = null;
                        mPreviewWidth = 0;
                        mPreviewHeight = 0;
                    }
                }
            }
        }
    }

    /**
     * Creates the document thread and handler, the scan and crop controllers, and the preview
     * thread, each only when missing, then resets frame size and HDR detection state.
     */
    private void init() {
        LogUtil.i("PhotoMode", "init");
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("document bitmap thread");
            mHandlerThread.start();
            mDecodeHandler = new DecodeHandler(mHandlerThread.getLooper());
        } else {
            mDecodeHandler.removeMessages(QUIT);
        }
        if (mDSController == null) {
            mDSController = new FmuiDSController();
            mDSController.initDSController(mModuleReference.getActivity());
        }
        if (mCropDSController == null) {
            mCropDSController = new FmuiCropDSController();
            mCropDSController.initController();
        }
        if (mPreviewHandler == null) {
            HandlerThread thread = new HandlerThread("PreviewThread");
            thread.start();
            mPreviewHandler = new PreviewHandler(thread.getLooper());
        }
        mPreviewWidth = 0;
        mPreviewHeight = 0;
        hdrDetectResult = false;
    }


    /**
     * Runs on the document thread. It downscales the latest analysis frame to 256x256, converts it
     * to ARGB, and scans it under sDocScanLock with the analysis frame size, the coordinate space
     * in which hasFoundDocument and scanDocument treat the corners.
     */
    private void scanPreviewData() {
        if (mAnalysisBuffer == null || mDSController == null) {
            LogUtil.i("PhotoMode", "documentMode has release");
            return;
        }
        final boolean loggable = Log.isLoggable("PhotoMode", Log.DEBUG);
        if (loggable) {
            LogUtil.i("PhotoMode", "start scan");
        }

        if (mScanPreviewBuffer == null) {
            mScanPreviewBuffer = new byte[256 * 256 * 2];
        }
        if (mRgbData == null) {
            mRgbData = new int[256 * 256];
        }

        // Downscale the preview frame to 256x256 before running the document scanner
        YuvUtil.scaleNV21Data(mAnalysisBuffer.getYuvData(), mAnalysisBuffer.getWidth(), mAnalysisBuffer.getHeight(),
                mScanPreviewBuffer, 256, 256);
        com.taltato.camera.ui.utils.Utils.I420toARGB(mScanPreviewBuffer, 256, 256, mRgbData);

        Point[] points = null;
        synchronized (sDocScanLock) {
            if (mDSController != null) {
                points = mDSController.documentScan(mRgbData, 256, 256, mPreviewWidth, mPreviewHeight);
            }
        }
        // When found, the corners are posted as "XxY" pairs joined by commas with arg 1, e.g.
        // "12x40,300x38,310x500,8x490". A scan that finds nothing posts an empty string with 0,
        // and detection turned off posts a clear.
        if (points != null) {
            boolean found = hasFoundDocument(points, mPreviewWidth, mPreviewHeight, loggable);
            if (LogUtil.isLoggable(2)) LogUtil.v("PhotoMode", "scanPreviewData: found = " + found);
            mScanResult = found ? points : null;
            StringBuilder sb = new StringBuilder();
            if (mScanResult != null) {
                for (int i = 0; i < points.length; i++) {
                    sb.append(points[i].x).append("x").append(points[i].y);
                    if (i < points.length - 1) {
                        sb.append(",");
                    }
                }
            }
            if (mDocDetectionOn) {
                mOutputInterface.postMessageToUi(10300, sb.toString(), found ? 1 : 0, 0);
            } else {
                mOutputInterface.postMessageToUi(10300, null, 0, 0);
            }
        } else {
            LogUtil.i("PhotoMode", "scan bitmap failed");
            mOutputInterface.postMessageToUi(10300, null, 0, 0);
        }
    }


    /**
     * Scans the captured bitmap first. If that finds nothing, it maps the last preview corners
     * into the bitmap; it returns null when neither gives a result.
     */
    public Point[] scanDocument(Bitmap bitmap, int rotation) {
        Point[] scanResult;
        synchronized (sDocScanLock) {
            scanResult = mDSController != null ? mDSController.documentScan(bitmap) : null;
        }
        boolean result = scanResult != null && hasFoundDocument(scanResult,
                bitmap.getWidth(), bitmap.getHeight(), true);
        // Fall back to the preview scan result, mapped onto the rotated bitmap
        if (!result && mScanResult != null) {
            scanResult = new Point[mScanResult.length];
            Point targetImage = new Point(bitmap.getWidth(), bitmap.getHeight());
            // Scales preview corners to the bitmap, swapping preview width and height for 90 and
            // 270. Example: rotation 0, bitmap 4000x3000, preview 1000x750: scale 4 on both axes,
            // so (100,50) becomes (400,200).
            float varX = ((float)targetImage.x) /
                    (rotation != 0 && rotation != 180 ? mPreviewHeight : mPreviewWidth);
            float varY = ((float)targetImage.y) /
                    (rotation != 0 && rotation != 180 ? mPreviewWidth : mPreviewHeight);
            for (int i = 0; i < mScanResult.length; i++) {
                if (rotation == 0) {
                    scanResult[i] = new Point((int) (mScanResult[i].x * varX),
                            (int) (mScanResult[i].y * varY));
                } else if (rotation == 90) {
                    // Rotation 90 reads corner (i+3)%4 and mirrors its y against the width.
                    // Rotation 180 writes corner i to (i+2)%4 mirrored on both axes. Rotation 270
                    // reads (i+3)%4 and writes to (i+2)%4. The modulo indexing assumes four
                    // corners.
                    int orderRef = (i + 3) % 4;
                    scanResult[i] = new Point((int) (bitmap.getWidth() - mScanResult[orderRef].y * varX),
                            (int) (mScanResult[orderRef].x * varY));
                } else if (rotation == 180) {
                    int orderRef = (i + 2) % 4;
                    scanResult[orderRef] = new Point((int) (bitmap.getWidth() - mScanResult[i].x * varX),
                            (int) (bitmap.getHeight() - mScanResult[i].y * varY));
                } else if (rotation == 270) {
                    int orderRef = (i + 3) % 4;
                    int destRef = (i + 2) % 4;
                    scanResult[destRef] = new Point((int) (mScanResult[orderRef].y * varX),
                            (int) (bitmap.getHeight() - mScanResult[orderRef].x *varY));
                }
            }
        } else if (!result) {
            scanResult = null;
        }
        return scanResult;
    }


    public Bitmap cropDocumentBitmap(Bitmap bitmap, Point[] scanResult) {
        return mCropDSController.documentCrop(bitmap, scanResult);
    }


    /**
     * A point counts as found unless it lies exactly on an image corner, that is x in {0, width}
     * and y in {0, height}. Example: (0,0) and (w,h) do not count, (0,50) does. With onlyFindOne
     * false the loop stops at the first hit; the result is the same either way.
     */
    private boolean hasFoundDocument(Point[] array, int imageWidth, int imageHeight,
                                     boolean onlyFindOne){
        boolean hasFound = false;
        for (Point point : array) {
            if (LogUtil.isLoggable(Log.VERBOSE)) {
                LogUtil.v("PhotoMode", "scan finish, result is " + point);
            }
            if((point.x != 0 && point.x != imageWidth) || (point.y != 0 && point.y != imageHeight)){
                hasFound = true;
                if (!onlyFindOne) {
                    break;
                }
            }
        }
        return hasFound;
    }


    private byte[] saveDocDetectionImage(JpegData data) {
        // Decodes the JPEG, rotates it upright by its EXIF degree, scans with that degree, crops
        // when corners exist, and re-encodes at quality 100.
        byte[] imagedata = data.getBytes();
        Bitmap bitmap = BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length);
        int degree = Util.getJpegExifOrientation(imagedata);
        if(degree != 0) {
            bitmap = BitmapUtils.rotateBitmap(bitmap, degree, true);
        }
        Point[] point = scanDocument(bitmap, degree);
        if(point != null) {
            bitmap = cropDocumentBitmap(bitmap, point);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }


    @Override
    public boolean onLongPressShutterButton() {
        LogUtil.i("PhotoMode", "onLongPressShutterButton" + mRecording);
        if (!isOpened()) {
            return false;
        }
        if (mRecording) {
            LogUtil.e("PhotoMode", "[onLongPressShutterButton], last record not stopped!");
            return false;
        }
        // judge whether can continuous shooting or not
        if (mModuleReference.getSettingProxy().isLongPressContinuousShot()) {
            if (!mModuleRequester.isFilterOn() && !mDocDetectionOn && !mHighPicSzOn) {
                // Zoom of 1.0x or more shoots continuously with the main JPEG capture, below 1.0x
                // with the sub capture.
                final JpegImageCapture capture = getZoomRatio() >= 1.0f ? mMainJpegImageCapture :
                        mSubJpegImageCapture;
                return capture.startContinuousShot(new JpegImageCapture.ContinuousShotCallback() {
                    private long mShotId;

                    @Override
                    public void onContinuousShotStarted() {
                        LogUtil.i("PhotoMode", "onContinuousShotStarted: ");
                        // While the flag is set, isCapturing reports true and analysis detection
                        // pauses. The shot id groups the burst in storage.
                        mIsContinuousShooting = true;
                        mModuleReference.getSettingProxy().handleFlashStateChanged(201, false);
                        mShotId = System.currentTimeMillis();
                        mModuleReference.getModuleOutput().onContinuousShotStarted();
                        PhotoMode.this.playSound(3);
                    }

                    @Override
                    public void onContinuousShotStopped() {
                        LogUtil.i("PhotoMode", "onContinuousShotStopped: ");
                        mIsContinuousShooting = false;
                        mModuleReference.getModuleOutput().onContinuousShotStopped();
                        PhotoMode.this.playSound(3);
                    }

                    @Override
                    public void onContinuousShotDataReceived(JpegData data, int orderNo) {
                        // The first image of the burst (orderNo 1) is flagged through the last
                        // argument.
                        addPhotoToStorage(data, orderNo, mShotId, "",
                                orderNo == 1);
                    }

                    @Override
                    public Surface getPreviewSurface() {
                        return mTexturePreview.getSurface();
                    }
                });
            } else {
                mModuleReference.getModuleOutput().postMessageToUi(
                        10320, null, 0, 0);
                return false;
            }
        }
        startQuickVideoRecording();
        return true;
    }


    private synchronized void startQuickVideoRecording() {
        // Synchronized with stop and cancel, so the recording flag and the preferences change
        // together. It marks recording, notifies the UI, plays a sound, resets the ASD selection,
        // sets the fast-video key and takes audio focus.
        Log.i("PhotoMode", "startQuickVideoRecording: ");
        if (!mRecording) {
            mRecording = true;
            if (mVideoHandler.hasMessages(10010)) {
                mVideoHandler.removeMessages(10010);
            }
            mModuleReference.getModuleOutput().onFbVideoStared(-1L, 30.0);
            playSound(1);
            CameraPreference cameraPreference = mModuleReference.getSettingProxy()
                    .getCameraPreference("pref_asd_select_result_key");
            cameraPreference.resetValue();
            // The encoder start is delayed 500 ms. A release before then only removes the start
            // message, since the stop handler finds mShortVideoRealRecording false.
            mVideoHandler.sendEmptyMessageDelayed(10010, 500L);
            mModuleRequester.set(SettingCharacteristics.NT_FASTVIDEO_RECORD, 1, false);
            mModuleRequester.updatePreview(false);
            CharSequence currentValue = ((ListPreference) mModuleReference.getSettingProxy()
                    .getCameraPreference("pref_shutter_sound_key")).getValue();
            // Records the shutter-sound preference so that stop restores "on" when it was on.
            mShutterSoundOn = "on".equals(currentValue) ? true : false;
            // Flash "on" becomes torch for the recording, and the flag makes stop undo it.
            if (TextUtils.equals("on", getFlashValue())) {
                ((ListPreference) mModuleReference.getSettingProxy()
                        .getCameraPreference("pref_camera_flashmode_key"))
                        .setValue("torch");
                mFlashValueOverrideInQuickRecord = true;
            }
            AudioFocusManager.getAudioFocus(
                    mModuleReference.getAppContext(), this, mVideoHandler);
            AudioFocusManager.setAudioZoom(getZoomRatio(), isFrontCam());
        }
    }


    @Override
    public synchronized void onLongPressShutterButtonCanceled() {
        LogUtil.i("PhotoMode", "onLongPressShutterButtonCanceled" + mRecording);
        if (mRecording) {
            stopQuickVideoRecording();
        } else if (mMainJpegImageCapture.isPhotoLongCapturing()) {
            mMainJpegImageCapture.stopContinuousShot();
        } else if (mSubJpegImageCapture.isPhotoLongCapturing()) {
            mSubJpegImageCapture.stopContinuousShot();
        }
    }


    private synchronized void stopQuickVideoRecording() {
        // Cancels a pending start, posts stop, clears the fast-video key, restores shutter sound
        // and flash, resets audio zoom to 1x and releases focus.
        if (mRecording) {
            if (mVideoHandler.hasMessages(10010)) {
                mVideoHandler.removeMessages(10010);
            }
            mModuleReference.getModuleOutput().onFbVideoStopped();
            mVideoHandler.sendEmptyMessage(10011);
            // stop quick recording by set it to 0
            mModuleRequester.set(SettingCharacteristics.NT_FASTVIDEO_RECORD, 0, false);
            mModuleRequester.updatePreview(false);
            // recover shutter sound.
            ListPreference pref = (ListPreference) mModuleReference.getSettingProxy()
                    .getCameraPreference("pref_shutter_sound_key");
            // When the sound was off at start, nothing is written back.
            if (mShutterSoundOn) {
                pref.setValue("on");
            }
            //For recover override value of quick recording disable.
            if (mFlashValueOverrideInQuickRecord) {
                ListPreference flashPref = (ListPreference) mModuleReference.getSettingProxy()
                        .getCameraPreference("pref_camera_flashmode_key");
                flashPref.setValue("on");
                flashPref.setOverrideValue(null);
                mFlashValueOverrideInQuickRecord = false;
            }
            AudioFocusManager.setAudioZoom(1f, isFrontCam());
            AudioFocusManager.releaseAudioFocus();
            mRecording = false;
        }
    }


    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        // Withheld during a motion action; mLivePhotoListener re-applies the orientation when the
        // action ends.
        if (mMotionManager != null && !mIsMotionCaptureAction) {
            mMotionManager.onOrientationChanged(orientation);
        }
    }


    @Override
    public boolean isCapturing() {
        if (super.isCapturing() || mMainRawImageCapture.isCapturing()
                || mSubRawImageCapture.isCapturing() || mMainJpegImageCapture.isCapturing()
                || mSubJpegImageCapture.isCapturing() || mMainYuvImageCapture.isCapturing()
                || mSubYuvImageCapture.isCapturing() || mIsContinuousShooting) {
            return true;
        }
        if (mSuperNightHelper != null && mSuperNightHelper.isCapturing()) {
            return true;
        }
        if (mSrModeHelper != null && mSrModeHelper.isCapturing()) {
            return true;
        }
        if (mRawSuperResolutionHelper != null && mRawSuperResolutionHelper.isCapturing()) {
            return true;
        }
        if (mMotionCaptureHelper != null && mMotionCaptureHelper.isCapturing()) {
            return true;
        }
        if (mRawHDRHelper != null && mRawHDRHelper.isCapturing()) {
            return true;
        }
        return false;
    }


    @Override
    public void onZoomChanged(float zoomRatio) {
        // Updates audio zoom while recording, rewrites the SR tag on the live preview builder when
        // SR crosses its thresholds, and tells the HDR helper about the zoom.
        super.onZoomChanged(zoomRatio);
        if (mRecording) {
            AudioFocusManager.setAudioZoom(zoomRatio, isFrontCam());
        }
        CaptureRequest.Builder builder = mModuleReference.getPreviewRequestBuilder();
        if (builder != null) {
            if (mSrOn != isSuperResolutionOn()) {
                mSrOn = configPreviewSrTag(builder);
            }
        }
        mHdrDetectionHelper.onZoomChanged(zoomRatio);
    }


    private boolean configPreviewSrTag(CaptureRequest.Builder builder) {
        // Returns the state it wrote, or false when the builder is null or rejects the key, so
        // mSrOn may be false while SR is otherwise on.
        final boolean isSrOn = isSuperResolutionOn();
        try {
            if (null != builder) {
                builder.set(SettingCharacteristics.NT_SR_ENABLE, isSrOn ? 1 : 0);
                LogUtil.i("PhotoMode", "configPreviewSrTag: " + isSrOn);
                return isSrOn;
            }
        } catch (IllegalArgumentException ex) {
            LogUtil.w("PhotoMode", "configPreviewSrTag: ", ex);
        }
        return false;
    }


    protected boolean isSupportQrScanning() {
        // QR scanning needs product support, the rear camera and its preference on.
        return ProductConfig.isSupportQRScanning
                && !mFrontCam
                && "on".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_qrcode_key"));
    }


    @Override
    public void onPause() {
        LogUtil.i("PhotoMode", "onPause: ");
        super.onPause();
        stopQuickVideoRecording();
        mMaskDetected = false;
        if (mSuperNightHelper != null) {
            mSuperNightHelper.onPause();
        }
        if (mMotionCaptureHelper != null) {
            mMotionCaptureHelper.onPause();
        }
        previousSceneType = -1;
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(),
                "camera_scene", 0);
    }


    @Override
    public void onCameraIdWillChange(int cameraId) {
        super.onCameraIdWillChange(cameraId);
        if (mModuleReference == null) {
            return;
        }
        CameraPreference p = mModuleReference.getSettingProxy()
                .getCameraPreference("pref_asd_select_result_key");
        if (p == null) {
            LogUtil.w("PhotoMode", "onCameraIdWillChange: CameraPreference KEY_ASD_SELECT_KEY null");
            return;
        }
        String current = p.getValue();
        if (AsdHelper.AsdSceneType.NIGHT.getTypeName().equals(current)) {
            return;
        }
        mAsdOn = false;
        String textTypeName = AsdHelper.AsdSceneType.TEXT.getTypeName();

        if (isFrontCam() || (Utils.isWideAngleCam(cameraId) && (textTypeName.equals(current) || mAsdResultText))) {
            mOutputInterface.postMessageToUi(10301, true, -1, 0);
            p.resetValue();
            mModuleReference.getSettingProxy().checkPhotoRestriction("pref_camera_high_picture_size_key",
                    "off");
        }
        mAsdResultText = false;
    }


    @Override
    public void onCameraIdChanged(int cameraId) {
        super.onCameraIdChanged(cameraId);
        if (mVideoHandler.hasMessages(10010)) {
            mVideoHandler.removeMessages(10010);
        }
        mMaskDetected = false;
    }


    @Override
    public boolean isModeAllowPreviewPhoto() {
        Log.i("PhotoMode", "isModeAllowPreviewPhoto: " + mShot2SeeAllowPreview);
        return mShot2SeeAllowPreview;
    }


    private void initImageWriter(SurfaceTexture surface) {
        // Closes any previous writer and creates one targeting the preview SurfaceTexture, all
        // under the writer lock.
        synchronized (mImageWriterLock) {
            if (mImageWriter != null) {
                mImageWriter.close();
            }
            //We have 5 Active buffer.
            Surface writerSurface = new Surface(surface);
            mImageWriter = ImageWriterReference.newInstance(writerSurface, 5);
            // The local Surface wrapper is released once the writer has been created from it.
            writerSurface.release();
        }
    }


    private void releaseImageWriter() {
        synchronized (mImageWriterLock) {
            if (mImageWriter != null) {
                mImageWriter.close();
                mImageWriter = null;
            }
        }
    }


    /**
     * The unlocked check skips the lock when there is no writer; the check is repeated under the
     * lock because release may null it in between. Returns true when queued; otherwise it
     * decrements the frame's reference and returns false.
     */
    private boolean enqueueImageWriter(ImageReaderReference.ImageReference imageReference) {
        if (mImageWriter != null) {
            synchronized (mImageWriterLock) {
                if (mImageWriter != null) {
                    mImageWriter.queueInputImage(imageReference);
                    return true;
                }
            }
        }
        imageReference.decrement();
        return false;
    }


    @Override
    public boolean isModePreCaptureReady() {
        // Motion photo waits 2000 ms after the last filter or EV change. The initial stamp of -1
        // is far in the past, so it passes; example: a change at 10000 ms and a press at 11500 ms
        // is not ready.
        boolean isMotionCapture = !mRecording && mMotionManager != null && mMotionManager.isMotionPhotoOn();
        boolean ready = !isMotionCapture ||
                Math.abs(SystemClock.elapsedRealtime() - mPreviewChangedTimeStamp) >= 2000;
        return ready;
    }


    @Override
    public void onEvChange(int evvalue, int evmin, int evmax) {
        super.onEvChange(evvalue, evmin, evmax);
        // Stamps the EV change time for the motion photo readiness checks.
        mPreviewChangedTimeStamp = SystemClock.elapsedRealtime();
    }


    @Override
    public boolean isUserActionAccessible() {
        boolean sync = super.isUserActionAccessible();
        // Blocks user actions while a motion photo is being captured.
        return sync && (mMotionManager == null || !mMotionManager.isMotionPhotoOn() || !mMotionManager.isMotionCapturing());
    }


    private boolean isSupportDistortionCorrection() {
        return ProductConfig.isSupportDistortionCorrection;
    }


    @Override
    protected boolean isPostProcessingFull() {
        // Full when either the base queue or the night helper's queue is full.
        return super.isPostProcessingFull() || mSuperNightHelper.isPostProcessingFull();
    }


    private boolean isFrontHdrTouchEv(CaptureRequest.Builder builder) {
        // The builder argument is ignored; only a positive EV on the front camera counts.
        return mModuleReference.getFeatureManager().getEvValue() > 0 && isFrontCam();
    }


    private boolean isSupportMotionCapture() {
        // Flash must be none of torch, on or led, and motion photo must be off.
        String flash = getFlashValue();
        boolean isFlashOff = !flash.equals("torch") && !flash.equals("on") && !flash.equals("led");
        boolean isMotionPhotoOn = mMotionManager != null && mMotionManager.isMotionPhotoOn();
        LogUtil.d("PhotoMode", "isSupportMotionCapture : " + isFlashOff + "," + isMotionPhotoOn);
        return isFlashOff && !isMotionPhotoOn;
    }


    /**
     * Converts ARGB to NV21: full Y plane, then V,U pairs for each even row and even pixel index,
     * using BT.601 integer coefficients with clamping. Example: white gives Y = 235 and U = V =
     * 128. The array must hold width*height*3/2 bytes.
     */
    static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        final int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        int R, G, B, Y, U, V;
        int index = 0;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;

                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;


                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                }

                index++;
            }
        }
    }


    public static QrCodeDetectionManager.QrPacket yuvImageToQrPacket(Image image,
                                                                     QrCodeDetectionManager.QrPacket recyclePacket) {
        Image.Plane[] planes = image.getPlanes();
        final int width = image.getWidth();
        final int height = image.getHeight();
        int ySize = planes[0].getBuffer().remaining();
        int rowStrideY = planes[0].getRowStride();
        int rowStrideUV = planes[1].getRowStride();
        int uSize = planes[1].getBuffer().remaining();
        int bufferSize = rowStrideY * height + rowStrideUV * height;
        QrCodeDetectionManager.QrPacket qrPacket = recyclePacket;
        if (qrPacket == null || qrPacket.getCapacity() != bufferSize ||
                qrPacket.getWidth() != width || qrPacket.getHeight() != height) {
            qrPacket = new QrCodeDetectionManager.QrPacket(bufferSize, width, height);
            LogUtil.d("PhotoMode", "[yuvImageToQrPacket]: create new qr packet: " + qrPacket);
        }
        qrPacket.yuvBuffer.clear();
        // 4 2 0, y and uv
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        qrPacket.yuvBuffer.put(yBuffer);
        qrPacket.yuvBuffer.position(rowStrideY * height);
        ByteBuffer vuBuffer = image.getPlanes()[2].getBuffer();
        qrPacket.yuvBuffer.put(vuBuffer);
        qrPacket.yuvBuffer.position(0);
        return qrPacket;
    }


    private List<CaptureRequest> buildMotionRpsBurstCaptureRequest(CaptureRequest.Builder builder) {
        // Eight identical requests with fast noise reduction, custom noise reduction 0, ZSL off
        // and motion off.
        List<CaptureRequest> list = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
            builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            builder.set(SettingCharacteristics.NT_MOTION_ENABLE, 0);
            list.add(builder.build());
        }
        return list;
    }


    private Size getDownScaleSize() {
        // Takes JPEG sizes (filtered by the QCFA size when one exists), keeps those within 0.03 of
        // 1.3333 (4:3), and returns the first of them; reversing a one-element list leaves it
        // unchanged. Example: 4000x3000 is kept, 4000x2250 is dropped. It expects at least one 4:3
        // size.
        Size[] sizes = mModuleReference.getSettingProxy().getSettingCharacteristics().getSupportPictureSizes(ImageFormat.JPEG);
        Size qcfaSize = mModuleReference.getSettingProxy().getSettingCharacteristics().getQCFASize();
        if (qcfaSize != null) {
            sizes = SettingUtils.filterQCFASizes(sizes, qcfaSize);
        }
        final double ratio = 1.3333;
        List<Size> pictureSizes = new ArrayList<>();
        for (Size size : sizes) {
            double aspectRatio = (double) size.getWidth() / size.getHeight();
            if (Math.abs(ratio - aspectRatio) <= 0.03f) {
                pictureSizes.add(size);
            }
        }
        int len = 1;
        pictureSizes = pictureSizes.subList(0, len);
        Collections.reverse(pictureSizes);
        return pictureSizes.get(0);
    }


    @Override
    public void handleUiMessage(int what, int cmd, Object extra) {
        // Message 10501 sets the SAT zoom key to 1 when cmd is 1 and to 0 otherwise, passing true
        // as the last argument.
        if (what == 10501) {
            LogUtil.d("PhotoMode", "ttt arg:" + cmd);
            mModuleRequester.set(SettingCharacteristics.NT_SAT_ZOOM_ENABLE, (byte) (cmd == 1 ? 1 : 0), true);
        }
    }


    @Override
    public boolean isSupportBurstCapture() {
        return true;
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        LogUtil.i("PhotoMode", "onAudioFocusChange: " + focusChange);
    }


    /**
     * Main-looper handler for quick video. START creates the encoder if needed, opens a temp MP4,
     * computes orientation and starts encoding on the render thread. STOP stops encoding there, or
     * only drops a pending START if encoding never started.
     */
    final static class QuickVideoHandler extends Handler {
        public final static int MSG_QUICK_VIDEO_START = 10010;
        public final static int MSG_QUICK_VIDEO_RECORD_DELAY = 500;
        public final static int MSG_QUICK_VIDEO_STOP = 10011;
        private final WeakReference<PhotoMode> weakReference;

        public QuickVideoHandler(PhotoMode owner, Looper looper) {
            super(looper);
            // Holds the mode weakly; messages that arrive after it has been collected are ignored.
            weakReference = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            PhotoMode photoMode = weakReference.get();
            if (null == photoMode)
                return;
            if (msg.what == MSG_QUICK_VIDEO_START) {
                try {
                    final PhotoMode self = photoMode;
                    if (self.mMovieEncoder == null)
                        self.mMovieEncoder = new TextureMovieEncoder(self.mModuleReference.getAppContext(), self.mEncoderListener);
                    int cameraId = self.mModuleReference.getSettingProxy().getCameraId();
                    int width = self.mPreviewSize.getWidth();
                    int height = self.mPreviewSize.getHeight();
                    int bitRate = SubModeUtil.getVideoBitrate(width, height, cameraId);
                    StorageManagerInterface storageProxy = self.mModuleReference.getStorageProxy();
                    Uri videoUri = storageProxy.generateVideoTempUri(Utils.getFileMimeType(MediaRecorder.OutputFormat.MPEG_4),
                            storageProxy.isSdcardMounted());
                    ParcelFileDescriptor videoPFD = storageProxy.getPFDFromUri(videoUri);
                    // Without a descriptor nothing starts, and mShortVideoRealRecording stays
                    // false.
                    if (null == videoPFD) {
                        return;
                    }
                    FileDescriptor fd = videoPFD.getFileDescriptor();
                    self.mVideoFD = videoPFD;
                    self.mVideoUri = videoUri;
                    int orientation = self.mModuleReference.getSettingProxy().getDisplayOrientation();
                    boolean isMirror = self.isMirror();
                    boolean isFrontCam = self.isFrontCam();
                    // Front camera without mirroring turns 90 into 270 and 270 into 90; 0 and 180
                    // stay the same.
                    if (isFrontCam && !isMirror) {
                        if (90 == orientation)
                            orientation += 180;
                        else if (270 == orientation)
                            orientation -= 180;
                    }
                    Location location = self.mModuleReference.getSettingProxy().getCurLocation();
                    final int recordOrientation = orientation;

                    // OpenGL ES specific !
                    self.mModuleRequester.postToRenderThread(() -> {
                        LogUtil.i("PhotoMode", "handle MSG_QUICK_VIDEO_START: " + self.mMovieEncoder);
                        EncoderConfig config = new EncoderConfig(null, fd, height, width, bitRate, isFrontCam, isMirror
                                , EGL14.eglGetCurrentContext(), recordOrientation, location);
                        self.mMovieEncoder.startRecording(config);
                    });
                    self.mShortVideoRealRecording = true;
                } catch (NullPointerException e) {

                }
            } else if (msg.what == MSG_QUICK_VIDEO_STOP) {
                final PhotoMode self = photoMode;
                if (!self.mShortVideoRealRecording) {
                    this.removeMessages(MSG_QUICK_VIDEO_START);
                    return;
                }
                // The encoder is stopped and dropped on the render thread, the same thread that
                // started it.
                self.mModuleRequester.postToRenderThread(() -> {
                    self.mMovieEncoder.stopRecording();
                    self.mMovieEncoder = null;
                });
                self.mShortVideoRealRecording = false;
            }
        }
    }


    /**
     * Preview-thread handler. It initialises, updates and releases the detectors, the QR manager
     * and the writer on the thread that is registered with the analysis listener.
     */
    class PreviewHandler extends Handler {
        public static final int INIT = 1;
        public static final int RELEASE = 2;
        public static final int UPDATE = 3;
        public static final int INIT_IMAGE_WRITER = 4;

        public PreviewHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT:
                    // Creates the QR manager once if supported, sets ASD and mask detection with
                    // their libraries, initialises HDR detection and front beauty, and finally
                    // sets mPreviewInit so that frames start detection.
                    if (isSupportQrScanning() && null == mQrCodeDetectionManager) {
                        QrCodeDetectionManager qrCodeDetectionManager = new QrCodeDetectionManager(mModuleReference, mModuleRequester);
                        qrCodeDetectionManager.init();
                        mQrCodeDetectionManager = qrCodeDetectionManager;
                    }
                    boolean isFrontCamera = isFrontCam();

                    mAsdOn = "on".equals(getAsdValue()) && !isFrontCamera && !mHighPicSzOn;
                    if (mAsdOn) {
                        SceneDetectionUtil.initSceneDetection();
                        // parseInt throws on a threshold value that is not a number.
                        int threshold = Integer.parseInt(getPreferenceValueForKey("pref_camera_asd_threshold"));
                        SceneDetectionUtil.setThreshold(threshold);
                    } else {
                        SceneDetectionUtil.release();
                    }

                    mMaskDetectionOn = isFrontCamera && "on".equals(getPreferenceValueForKey("pref_camera_mask_detection"));
                    if (mMaskDetectionOn) {
                        MaskDetectionUtil.init(true);
                    } else {
                        MaskDetectionUtil.unInit();
                    }

                    mHdrDetectionHelper.init();
                    if (isFrontCamera && ProductConfig.isPhotoSupportBeautyFront) {
                        BeautyShotUtil.Init();
                        String beautyValue = getPreferenceValueForKey("pref_portrait_beauty_key");
                        if (null != beautyValue) {
                            mBeautyLevel = Integer.parseInt(beautyValue);
                            BeautyShotUtil.InitParams(0, mBeautyLevel, 0, 0, 0, isFrontCam());
                        }
                    }
                    mPreviewInit = true;
                    break;
                case RELEASE:
                    // mPreviewInit is cleared first, then the detectors, the YUV preview, the
                    // writer and the QR manager are released.
                    mPreviewInit = false;
                    SceneDetectionUtil.release();
                    MaskDetectionUtil.unInit();
                    mHdrDetectionHelper.uninit();

                    mYuvPreview.release();
                    releaseImageWriter();
                    if (mQrCodeDetectionManager != null) {
                        mQrCodeDetectionManager.unInit();
                    }
                    break;
                case UPDATE:
                    // arg1 is the setting index posted by onSharedPreferenceChanged; a null value
                    // is ignored.
                    String newValue = (String) msg.obj;
                    if (newValue != null) {
                        if (msg.arg1 == SettingKeys.ROW_SETTING_ASD) {
                            previousSceneType = -1;
                            mAsdOn = "on".equals(newValue) && !isFrontCam() && !mHighPicSzOn;
                            if (mAsdOn) {
                                SceneDetectionUtil.initSceneDetection();
                            } else {
                                // Turning ASD off clears a shown scene and resets the selection,
                                // unless the selection is AUTO or NIGHT.
                                String sceneValue = getAsdSelectValue();
                                if (!AsdHelper.AsdSceneType.AUTO.getTypeName().equals(sceneValue)
                                        && !AsdHelper.AsdSceneType.NIGHT.getTypeName().equals(sceneValue)) {
                                    mOutputInterface.postMessageToUi(10301, true, -1, 0);
                                    // update asd result key
                                    mModuleReference.getSettingProxy().getCameraPreference("pref_asd_select_result_key").resetValue();
                                }

                                SceneDetectionUtil.release();
                            }
                        } else if (msg.arg1 == SettingKeys.ROW_SETTING_MASK_DETECTION) {
                            mMaskDetectionOn = isFrontCam() && "on".equals(newValue);
                            if (mMaskDetectionOn) {
                                MaskDetectionUtil.init(true);
                            } else {
                                MaskDetectionUtil.unInit();
                            }
                        } else if (msg.arg1 == SettingKeys.ROW_SETTING_ASD_RESULT) {
                            previousSceneType = -1;
                        } else if (msg.arg1 == SettingKeys.ROW_SETTING_CAMERA_ID) {
                            // Switching to a rear camera releases the writer, since only front
                            // beauty uses it.
                            int cameraId = Integer.parseInt(newValue);
                            if (!Utils.isFrontCamera(cameraId)) {
                                LogUtil.i("PhotoMode", "handleMessage: ROW_SETTING_CAMERA_ID");
                                releaseImageWriter();
                            }
                        } else if (msg.arg1 == SettingKeys.ROW_SETTING_PORTRAIT_BEAUTY) {
                            mBeautyLevel = Integer.parseInt(newValue);
                            BeautyShotUtil.InitParams(0, mBeautyLevel, 0, 0, 0, isFrontCam());
                        }
                        if (mHdrDetectionHelper != null) {
                            // Every non-null update is also forwarded to the HDR helper under its
                            // key name.
                            mHdrDetectionHelper.onSharedPreferenceChanged(SettingKeys.getKeyByIndex(msg.arg1), newValue);
                        }

                        // Toggling the QR preference: when scanning is supported and no manager
                        // exists, one is created; in any other case an existing manager is
                        // uninitialised and dropped.
                        if (msg.arg1 == SettingKeys.ROW_SETTING_QRCODE) {
                            if (isSupportQrScanning() && null == mQrCodeDetectionManager) {
                                QrCodeDetectionManager qrCodeDetectionManager = new QrCodeDetectionManager(mModuleReference, mModuleRequester);
                                qrCodeDetectionManager.init();
                                mQrCodeDetectionManager = qrCodeDetectionManager;
                            } else if (mQrCodeDetectionManager != null) {
                                mQrCodeDetectionManager.unInit();
                                mQrCodeDetectionManager = null;
                            }
                        }
                    }
                    break;
                case INIT_IMAGE_WRITER:
                    LogUtil.i("PhotoMode", "handleMessage: INIT_IMAGE_WRITER");
                    // The writer is created on the preview thread, from the SurfaceTexture that
                    // configPreview passed.
                    SurfaceTexture st = (SurfaceTexture) msg.obj;
                    initImageWriter(st);
                default:
                    break;
            }
        }
    }
}
