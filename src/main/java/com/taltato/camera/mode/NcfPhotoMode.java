/*
 * Implements the camera's photo mode. It sets up preview, analysis and capture streams for one or
 * two physical cameras. It analyses each YUV preview frame for scene, HDR, QR, document and mask
 * detection. It sends each shutter press to one of several paths: video snapshot, document, motion
 * photo, remosaic, raw HDR, night, super resolution or multi-frame. Preview metadata arrives in
 * mPreviewCallback, which stores mPreviewResult and sends night, motion and in-sensor-zoom
 * requests back through the requester; the frame listener, registered with the PreviewThread
 * handler, reads that stored result to drive its detectors. PreviewHandler must handle INIT, sent
 * once the session is configured, before frames are analysed, because mPreviewInit gates the
 * listener; RELEASE tears the detectors down again. A long press starts either a continuous JPEG
 * burst or a short texture-encoded video whose start QuickVideoHandler delays by 500 ms.
 */
package com.taltato.camera.mode;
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
import android.os.Bundle;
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
import com.taltato.algolib.llhdrcapture.LowLightHdrUtil;
import com.taltato.algolib.maskdetection.MaskDetectionUtil;
import com.taltato.algolib.notedetect.NoteDetectUtil;
import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.algolib.scenedetection.SceneDetectionUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.filter.Effects;
import com.taltato.camera.mode.QrCode.QrCodeDetectionManager;
import com.taltato.camera.mode.motion.MotionManager;
import com.taltato.camera.mode.motioncapture.MotionCaptureHelper;
import com.taltato.camera.mode.strater.LsdInterface;
import com.taltato.camera.mode.usecase.CombinationImageCapture;
import com.taltato.camera.mode.usecase.MMFRawImageCapture;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.boost.CpuScheduler;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.captureEngine.NcfCaptureEngineFactory;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.camera.pipeline.node.NoteDetectNode;
import com.taltato.camera.pipeline.node.RawDeepDenoiseNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.camera.ui.uicontext.MutualExclusionSwitchUtil;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.DownstreamYuvPreview;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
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
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.motion.MotionPhotoRecord;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.preference.SettingKeys;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.AfLensDataUploadUtils;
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
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class NcfPhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Property key for forced document detection; the constructor reads the same key string into
     * SUPPORT_FORCE_DETECT_DOC, and when that is true the preview listener replaces every ASD
     * result with scene 12.
     */
    private static final String FORCE_OPEN_DOC_DETECT_PROP = "com.taltato.camera.algo.doc";

    private static final String TAG = "NcfPhotoMode";
    private static final int MOTION_IMAGE_NUM = SystemProperties.getInt("com.taltato.camera.motioncapture.imagenum", 2);
    /**
     * These static finals are read from system properties once, when the class is initialised, so
     * later property changes are not seen; DISABLE_MOTION_CAPTURE makes isMotionCaptureScene
     * return false and FORCE_MOTION_CAPTURE makes it return true in any lux band.
     */
    private static final boolean FORCE_MOTION_CAPTURE = SystemProperties.getBoolean("com.taltato.camera.motioncapture.forcemotion", false);
    private static final boolean DISABLE_MOTION_CAPTURE = SystemProperties.getBoolean("com.taltato.camera.motioncapture.disable", false);
    private static final boolean FORCE_MOTION_HDR = SystemProperties.getBoolean("com.taltato.camera.motioncapture.forcehdr", false);

    /**
     * Static, so it is shared by every instance: startQuickVideoRecording stores whether the
     * shutter sound preference was "on", and stopQuickVideoRecording writes "on" back only when it
     * was.
     */
    private static boolean mShutterSoundOn = true;
    private static boolean SUPPORT_FORCE_DETECT_HDR = false;
    /**
     * Reassigned from the system property on each construction, so the last constructed mode
     * decides the value for all instances.
     */
    private static boolean SUPPORT_FORCE_DETECT_DOC = false;

    /**
     * Video state for the quick recording: QuickVideoHandler fills the URI and descriptor when the
     * encoder starts, and onMovieEncodeCompleted closes the descriptor, deletes the URI if nothing
     * was stored, and resets all four fields (duration to -1).
     */
    private Uri mVideoUri;
    private ParcelFileDescriptor mVideoFD;
    private long mDuration;
    private String mDurationStr;

    /**
     * Static lock shared by every instance; initImageWriter, releaseImageWriter and
     * enqueueImageWriter take it around each use of mImageWriter, while the volatile field lets
     * enqueueImageWriter skip the lock when no writer exists.
     */
    public static final Object mImageWriterLock = new Object();
    private volatile ImageWriterReference mImageWriter;

    /**
     * Scratch buffers for scanPreviewData, allocated lazily on first scan and reused; the preview
     * frame is downscaled into mScanPreviewBuffer and converted into mRgbData, both sized for
     * 256x256.
     */
    private int[] mRgbData;
    private static final int SCAN_BYTE_WIDTH = 256;
    private static final int SCAN_BYTE_HEIGHT = 256;
    private byte[] mScanPreviewBuffer;
    /**
     * Corners of the last document found in preview; scanDocument falls back to them, mapped to
     * the bitmap's size and orientation, when scanning the captured bitmap finds nothing.
     */
    private Point[] mScanResult;
    /**
     * Message codes handled by DecodeHandler: DECODE_PREVIEW runs a scan and QUIT stops the scan
     * thread; the preview listener checks for a pending DECODE_PREVIEW before running its own
     * detection.
     */
    private static final int DECODE_PREVIEW = 10001;
    private static final int QUIT = 10002;
    public static final int DETECTION_FREQUENCY = 5;
    /**
     * Incremented once for each preview frame that reaches analysis; document detection runs only
     * when this count is a multiple of 3.
     */
    private int frameCount = 0;
    /**
     * Serialises documentScan calls on mDSController between scanPreviewData on the scan thread
     * and scanDocument on the capture post-processing path.
     */
    private final Object sDocScanLock = new Object();

    /**
     * True while the last ASD result was the TEXT scene; zoom changes below 1x and camera switches
     * read it to decide whether the scene badge must be cleared.
     */
    private boolean mAsdResultText = false;
    /**
     * These flags record that the UI has already been told to clear the ASD or document result, so
     * messages 10301 and 10300 are posted once per change rather than on every frame.
     */
    private boolean mHasClearAsdResult = true;
    private boolean mIsHighDefinitionOn;
    private boolean mHasClearDocResult = true;
    private boolean mMaskDetected;
    /**
     * Atomic because it is read on the preview thread for each frame and set from preference
     * changes, zoom changes and UI commands on other threads.
     */
    private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false);

    private HandlerThread mHandlerThread;
    private DecodeHandler mDecodeHandler;

    /**
     * Physical camera ids of the current logical camera, filled in configOutputStream; with more
     * than one entry the mode configures main and sub capture streams and asks each preview result
     * which camera is master.
     */
    private String[] mPhysicalIds;

    /**
     * Set when a quick recording switched the flash preference from "on" to "torch", so
     * stopQuickVideoRecording knows to restore "on".
     */
    private boolean mFlashValueOverrideInQuickRecord = false;
    private boolean mIsContinuousShooting = false;
    /**
     * Set to true by the one-shot preview thumbnail callback and reset at each shutter press and
     * when a photo is written; isModeAllowPreviewPhoto returns it.
     */
    private boolean mShot2SeeAllowPreview = false;

    private MotionManager mMotionManager;
    /**
     * Elapsed-realtime stamp of the last filter or EV change; -1 until the first change, which
     * makes both the 50 ms and 1000 ms motion-photo checks pass straight away.
     */
    private volatile long mPreviewChangedTimeStamp = -1L;
    private final boolean isRawSuperResolution = ProductConfig.isSupportRawSuperResolution;
    private final boolean isSupportRawSuperResolutionSensorZoom = ProductConfig.isSupportRawSuperResolutionSensorZoom;
    /**
     * False once the module preference moves away from "photo" or the mode closes; preview updates
     * from mPreviewCallback and optimizeCapturePerformance are skipped while it is false.
     */
    private volatile boolean mIsStillInPhotoMode = true;

    /**
     * Night scene value computed for each preview result by NightModeHelper (0 means no night
     * scene); the shutter path chooses the night engine when it is above 0.
     */
    protected int mNightCheckDetectScene = 0;
    private boolean mNeedCheckZoomRatio = false;
    private int previousSceneType = -1;
    /**
     * 0 means analyse every frame; optimizeCapturePerformance sets 3 while a night capture is
     * collecting, so each third preview frame skips detection.
     */
    private int mPreviewFrameDetectInterval = 0;
    private FmuiDSController mDSController;
    private FmuiCropDSController mCropDSController;

    /**
     * Reused output holder for NoteDetectUtil; detectPreviewData reads its four corner fields
     * after each call.
     */
    private NoteDetectUtil.ArcSoftNoteEngineQuadPackage mNoteDetecPreviewPoint = new NoteDetectUtil.ArcSoftNoteEngineQuadPackage();
    private boolean isRecreateSessionP3 = false;
    /**
     * Last in-sensor-zoom state requested from the HAL; isInSensorZooming blocks capture while the
     * preview result still reports a different state.
     */
    private boolean mInSensorZoomStatus = false;

    /**
     * Per-frame analysis of YUV preview. The listener gates on preview readiness, clears stale ASD
     * and document badges, then runs QR, rater, ASD, HDR, document and mask detection using the
     * latest preview metadata. Finally it either runs front beauty and queues the frame to the
     * image writer, or releases the frame.
     */
    private final YuvPreview.OnImageAvailableListener mPreviewYuvListener
            = new YuvPreview.OnImageAvailableListener() {
        // Filled by SceneDetectionUtil on each ASD run with the top three scene types and ratings;
        // they are only printed in the debug overlay.
        int[] sceneType = new int[3];
        int[] sceneRating = new int[3];
        // maskCount counts frames skipped since the last mask check; maskOffCount counts
        // consecutive checks without a mask while one is reported.
        int maskCount = 0, maskOffCount = 0;
        boolean mMaskDetectionInit = true;
        int asdCount = 0;
        int mPreviewFrameCount = 0;

        @Override
        public void onImageAvailable(ImageReaderReference imageReader) {
            // The whole frame runs under the listener's own monitor, so the counters and flags
            // above are never updated by two frames at once.
            synchronized (this) {
                ImageReaderReference.ImageReference reader = imageReader.acquireLatestImage();
                if (reader == null) {
                    return;
                }
                onFrameAvailable();
                // Until INIT has run, while the camera is closed or about to pause, or without
                // window focus, no analysis is done.
                if (!mPreviewInit || !isOpened() || prePause || !mWindowFocused) {
                    // The frame is still handed to an open image writer here so the front beauty
                    // preview keeps showing; otherwise it is closed at once so the reader does not
                    // run out of buffers.
                    if (!prePause && isOpened() && mImageWriter != null) {
                        enqueueImageWriter(reader);
                    } else {
                        reader.close();
                    }
                    return;
                }
                // Continuous shooting, recording or pause hide the scene and document badges and
                // reset the remembered scene to AUTO, so a new scene is reported again afterwards.
                boolean clearAsdAndDocResult = isContinuousShotOrRecording() || mIsPause;
                boolean isCaptureSession = isCapturing();
                if (clearAsdAndDocResult) {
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
                // every frame is counted; detection is skipped while capturing and on each interval-th frame
                int frameIndex = ++mPreviewFrameCount;
                boolean skipPreviewDetect = isCaptureSession
                        | (mPreviewFrameDetectInterval != 0
                        && frameIndex % mPreviewFrameDetectInterval == 0);
                // After 60 frames, and only when AfLensDataUploadUtils says an upload is due, the
                // AF lens status from the latest preview result is tracked; the upload timestamp
                // is updated first so later frames do not repeat it.
                if (ProductConfig.isSupportAfLensStatusTracking &&
                        AfLensDataUploadUtils.isNeedUpload() && mPreviewFrameCount >= 60) {
                    int afLensStatus = SettingCharacteristics.getAFLensStatus(mPreviewResult);
                    AfLensDataUploadUtils.updateAfLensDataUploadTimeStamp();
                    NTCameraDataTracking.getInstance().trackingData("af_lens_status",
                            afLensStatus);
                }
                // All detection below is skipped on skipped frames and while badges are cleared;
                // in that case only the QR result is cleared, in the else branch at the end.
                if (!clearAsdAndDocResult && !skipPreviewDetect) {
                    TotalCaptureResult result = mPreviewResult;
                    // QR scanning runs only when the setting is on and the preview lux index is
                    // below the configured threshold.
                    if (isSupportQrScanning() &&
                            (mQrCodeDetectionManager != null && result != null &&
                                    (SettingCharacteristics.getLuxIndex(result)
                                            < ProductConfig.sQrcodeDetectThreshold))) {
                        mQrCodeDetectionManager.process(reader);
                    }
                    // Converts display orientation into the orientation passed to the detectors.
                    // For the front camera the value is (270 - d): 0 gives 270 and 90 gives 180.
                    // For the back camera it is (d + 90) % 360: 270 gives 0. Any other value is
                    // passed through unchanged.
                    int displayOrientation = getDisplayOrientation();
                    if (isFrontCam()) {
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
                        displayOrientation = (displayOrientation + 90) % 360;
                    }
                    int orientation = displayOrientation;
                    // The preview size is refreshed from each frame; detectPreviewData,
                    // scanPreviewData and scanDocument all rely on these fields matching the
                    // analysed frame.
                    mPreviewWidth = reader.getWidth();
                    mPreviewHeight = reader.getHeight();
                    ByteBuffer yBuffer = reader.getPlanes()[0].getBuffer();
                    ByteBuffer uBuffer = reader.getPlanes()[1].getBuffer();
                    ByteBuffer vBuffer = reader.getPlanes()[2].getBuffer();
                    int yRowStride = reader.getPlanes()[0].getRowStride();
                    int uvRowStride = reader.getPlanes()[1].getRowStride();
                    // The rater detector reports through mScoreUpdateListener, which posts 10502
                    // when the score equals 1.0.
                    if (ProductConfig.isSupportRaterDetect) {
                        LsdInterface.getInstance().detProcess(isFrontCam(), reader, orientation,
                                mPreviewResult, mScoreUpdateListener);
                    }
                    // -1 marks a value that is missing because no preview result has arrived yet.
                    float luxIndex = -1.0F, adrcGain = -1.0F, ir = -1.0F;
                    if (result != null) {
                        luxIndex = SettingCharacteristics.getLuxIndex(result);
                        adrcGain = SettingCharacteristics.getAdrcGain(result);
                        ir = SettingCharacteristics.getIR(result);
                    }
                    // With more than one physical camera, the preview result's recommended master
                    // id replaces the logical id.
                    int cameraId = mModuleRequester.getCameraId();
                    if (mPhysicalIds != null && mPhysicalIds.length > 1 && result != null) {
                        cameraId = SettingCharacteristics.getRecommendMasterCameraId(result);
                    }
                    // Scene handling runs only while the user-selected ASD result is AUTO; any
                    // other selection keeps the previous scene type unchanged.
                    String asdSelectResultPref = mModuleReference
                            .getSettingProxy()
                            .getPreferenceValueFromKey("pref_asd_select_result_key");
                    int asdResult = previousSceneType;
                    boolean isSceneChanged = false;
                    if (AsdHelper.AsdSceneType.AUTO.getTypeName().equals(asdSelectResultPref)) {
                        // Night is chosen when live photo is off and night mode may run, and
                        // either the HAL detects night or super resolution is on with a positive
                        // night check. It overrides the scene detector.
                        boolean isNightScene = !isLivePhotoOn() && (SettingCharacteristics
                                .isNightSceneDetected(result, cameraId,
                                        mModeId) || isSuperResolutionOn() && mNightCheckDetectScene > 0)
                                && MutualExclusionSwitchUtil.canTakeBokehNight();
                        if (isNightScene) {
                            asdResult = AsdHelper.AsdSceneType.NIGHT.getId();
                            String colorModeValue = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_color_mode_key");
                            // When the color mode is in use ("-1" means off) and night is a
                            // color-mode scene, the color mode is set to 10004.
                            if (!"-1".equals(colorModeValue) && AsdHelper.AsdSceneType.isColorModeScene(asdResult)) {
                                mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_color_mode_key", "10004");
                            }
                            mHasClearAsdResult = false;
                        } else if (mAsdOn) {
                            boolean isFaceDetected = false;
                            boolean isOverBright = false;
                            float[] customInfo = null;
                            if (result != null) {
                                // each value keeps what was read before the first failure
                                try {
                                    customInfo = SettingCharacteristics.tryGet(result,
                                            SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
                                    isFaceDetected = result.get(CaptureResult.STATISTICS_FACES).length > 0;
                                    isOverBright = customInfo[11] > 5000.0F;
                                } catch (Exception e) {
                                }
                            }

                            // Runs the scene detector on the same three planes; the face and
                            // over-bright flags come from the preview result read just above.
                            asdResult = SceneDetectionUtil.getPreviewSceneResult(
                                    yBuffer, uBuffer, vBuffer, mPreviewWidth, mPreviewHeight,
                                    yRowStride, uvRowStride, orientation, sceneType, sceneRating,
                                    isFaceDetected,isOverBright);
                            if (SUPPORT_FORCE_DETECT_DOC) {
                                asdResult = 12;   //force select DOCUMENT scene
                            }
                            String colorModeValue = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_color_mode_key");
                            // Maps the scene onto a color mode: a color-mode scene 3 gives
                            // "10003", any other scene gives "10000"; nothing changes while the
                            // color mode is "-1".
                            if (!"-1".equals(colorModeValue)) {
                                if (AsdHelper.AsdSceneType.isColorModeScene(asdResult)) {
                                    mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_color_mode_key", String.valueOf(10000 + asdResult));
                                } else {
                                    mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_color_mode_key", "10000");
                                }
                            }
                            if (mDebugMode) {
                                String asdDebugInfo = String.format(Locale.ENGLISH, "type=[%3d,%3d,%3d] rate=[%4d,%4d,%4d] asdResult=%d B2D=%f",
                                        sceneType[0], sceneType[1], sceneType[2],
                                        sceneRating[0], sceneRating[1], sceneRating[2], asdResult, customInfo!=null ? customInfo[11]:0.0F);
                                mOutputInterface.postMessageToUi(10310, asdDebugInfo, 0, 0);
                            }
                            // A night result from the scene detector is turned into AUTO, because
                            // night is decided only by the HAL check above.
                            if (asdResult == AsdHelper.AsdSceneType.NIGHT.getId()) {
                                asdResult = AsdHelper.AsdSceneType.AUTO.getId();
                            }
                            // TEXT is dropped (-1) while a filter is active, or at zoom below 1x
                            // when document detection on ultra-wide is unsupported.
                            if (asdResult == AsdHelper.AsdSceneType.TEXT.getId()
                                    && (mModuleRequester.getFilterId() > 0 || !ProductConfig.isSupportDetectDocUW && getZoomRatio() < 1.0F)) {
                                asdResult = -1;
                            }
                            mAsdResultText = (asdResult == AsdHelper.AsdSceneType.TEXT.getId());
                        } else {
                            // With ASD off, any scene color mode above 10000 falls back to 10000,
                            // and a stale night or uncleared result becomes -1 so the badge is
                            // removed.
                            if (ProductConfig.isSupportColorMode && mModuleRequester.getColorModeId() > Integer.parseInt("10000")) {
                                mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_color_mode_key", "10000");
                            }
                            if (!mHasClearAsdResult || asdResult == AsdHelper.AsdSceneType.NIGHT.getId()) {
                                asdResult = -1;
                            }
                        }

                        // UI and request updates happen only when the scene changes from the
                        // previous frame. Entering or leaving FLOWER toggles the HAL scene mode
                        // request, and isSceneChanged makes the frame push one preview update.
                        if (previousSceneType != asdResult) {
                            int flowersId = AsdHelper.AsdSceneType.FLOWER.getId();
                            if (asdResult == flowersId) {
                                LogUtil.d("NcfPhotoMode", "onImageAvailable: NT_SCENE_MODE_REQ=FLOWERS");
                                mModuleRequester.set(SettingCharacteristics.NT_SCENE_MODE_REQ, SettingCharacteristics.NTSceneMode.FLOWERS.ordinal(), false);
                                isSceneChanged = true;
                            } else if (previousSceneType == flowersId) {
                                LogUtil.d("NcfPhotoMode", "onImageAvailable: NT_SCENE_MODE_REQ=NONE");
                                mModuleRequester.set(SettingCharacteristics.NT_SCENE_MODE_REQ, SettingCharacteristics.NTSceneMode.NONE.ordinal(), false);
                                isSceneChanged = true;
                            }
                            if (asdResult == AsdHelper.AsdSceneType.NIGHT.getId()) {
                                LogUtil.d("NcfPhotoMode", "SCENE IS NIGHT");
                                mOutputInterface.postMessageToUi(10301, false, asdResult, 0);
                                previousSceneType = asdResult;
                                // The flag is true only when the stored scene is -1, meaning no
                                // badge is shown.
                                mHasClearAsdResult = previousSceneType == -1;
                            } else if ("off".equals(getAsdValue()) && ProductConfig.isSupportSettingAsd) {
                                LogUtil.d("NcfPhotoMode", "SCENE DETECTION TURN OFF");
                                mOutputInterface.postMessageToUi(10301, true, 0, 0);
                                previousSceneType = -1;
                                mHasClearAsdResult = true;
                                asdResult = -1;
                            } else {
                                LogUtil.d("NcfPhotoMode", "SCENE DETECTION TURN ON asdResult=" + asdResult);
                                mOutputInterface.postMessageToUi(10301, false, asdResult, 0);
                                previousSceneType = asdResult;
                                mHasClearAsdResult = previousSceneType == -1;
                            }
                        }
                    }
                    if (mDebugMode) {
                        AsdHelper.AsdSceneType nowType = AsdHelper.AsdSceneType.convertSceneType(asdResult);
                        mOutputInterface.postMessageToUi(10337, nowType.getTypeName(), 0, 0);
                    }
                    // hdrd is -1 unless the remote switch is 1 and the AE info array exists, in
                    // which case it is element 10 of that array.
                    float[] customInfo = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
                    int hdrd = NTCameraConfigCenter.NT_HDRD_SWITCH == 1 && customInfo != null ? (int) (customInfo[10]) : -1;
                    // The last argument asks the helper to suppress HDR when the scene is night,
                    // zoom is at least 2.1x, a filter is on, or motion photo is on.
                    int isHdr = mHdrDetectionHelper.checkHdrDetectionResult(
                            yBuffer, uBuffer, vBuffer, mPreviewWidth, mPreviewHeight,
                            yRowStride, uvRowStride, orientation, luxIndex, adrcGain, ir,cameraId,
                            asdResult == AsdHelper.AsdSceneType.NIGHT.getId() ||
                                    getZoomRatio() >= 2.1 ||
                                    mModuleRequester.getFilterId() > 0 ||
                                    (mMotionManager != null && mMotionManager.isMotionPhotoOn()),  hdrd);
                    hdrDetectResult = isHdr > 0;
                    mHdrDetectionHelper.handleHdrResult(mModuleReference.getSettingProxy(), isHdr);
                    boolean rawHdrEnableResult = false;
                    // When HDR is detected and the HAL reports raw HDR enabled, a request sets raw
                    // HDR off; this applies only where bit 3 of the HDR mask is set and the
                    // platform is not MTK.
                    if (result != null && ProductConfig.sSupportHdrAlgoBitMasker.isEnable(3) && !ProductConfig.isMTK) {
                        try {
                            Integer value = result.get(SettingCharacteristics.NT_RAW_HDR_ENABLE_RESULT);
                            rawHdrEnableResult = value != null && value == 1;
                            if (hdrDetectResult && rawHdrEnableResult) {
                                mModuleRequester.set(SettingCharacteristics.NT_RAW_HDR_ENABLE,
                                        0, true);
                            }
                        } catch (Exception e) {
                            LogUtil.e("NcfPhotoMode", "NT_RAW_HDR_ENABLE_RESULT, Exception e = ", e);
                        }
                    }
                    frameCount ++;
                    // Document detection runs only without a filter; with a filter, any queued
                    // decode is dropped and message 10300 with null hides the document outline on
                    // every frame.
                    if (mDocDetectionOn.get()) {
                        if (mModuleRequester.getFilterId() <= 0) {
                            if (mDecodeHandler != null && mDecodeHandler.isRunnable
                                    && !mDecodeHandler.hasMessages(DECODE_PREVIEW)) {
                                // Document detection is sent on every third analysed frame
                                // (frameCount 3, 6, 9, and so on). It is sent only when no DECODE_PREVIEW
                                // message is pending, so at most one is queued. frameCount counts
                                // only frames that reach analysis.
                                if (frameCount % 3 == 0) {
                                    detectPreviewData(yBuffer, uBuffer, vBuffer, mPreviewWidth,
                                            mPreviewHeight, yRowStride, uvRowStride);
                                }
                            }
                            mHasClearDocResult = false;
                        } else {
                            mDecodeHandler.removeMessages(DECODE_PREVIEW);
                            mOutputInterface.postMessageToUi(10300, null,
                                    0, 0);
                        }
                    } else {
                        if (!mHasClearDocResult) {
                            mDecodeHandler.removeMessages(DECODE_PREVIEW);
                            mOutputInterface.postMessageToUi(10300, null, 0, 0);
                            mHasClearDocResult = true;
                        }
                    }
                    // Mask detection runs on the first frame and then after 5 skipped frames, so
                    // one frame in six. A positive result sets the HAL key at once. The key is
                    // cleared only after 3 checks in a row without a mask, about 18 frames.
                    if (isFrontCam() && mMaskDetectionOn) {

                        if (mMaskDetectionInit || maskCount >= 5) {
                            boolean result2 = MaskDetectionUtil.detect(yBuffer, uBuffer,
                                    vBuffer, mPreviewWidth, mPreviewHeight, yRowStride,
                                    uvRowStride, orientation);
                            if (mMaskDetected && !result2) {
                                maskOffCount++;
                            } else if (result2) {
                                maskOffCount = 0;
                            }
                            if (mMaskDetected != result2 && result2) {
                                mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 1, false);
                                LogUtil.i("NcfPhotoMode", "onImageAvailable: NT_MASK_DETECTED_KEY true");
                                // On the first check the key is set but mMaskDetected stays false,
                                // so a second positive check sets the key again and then records
                                // it.
                                if (!mMaskDetectionInit) mMaskDetected = true;
                                isSceneChanged = true;
                            } else if (maskOffCount >= 3) {
                                mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 0, false);
                                LogUtil.i("NcfPhotoMode", "onImageAvailable: NT_MASK_DETECTED_KEY false");
                                mMaskDetected = false;
                                maskOffCount = 0;
                                isSceneChanged = true;
                            }
                            maskCount = 0;
                        } else {
                            maskCount++;
                        }
                        mMaskDetectionInit = false;
                    } else {
                        // Mask detection turned off or camera switched: a reported mask is cleared
                        // right away so the HAL does not keep the mask setting.
                        if (mMaskDetected) {
                            mMaskDetected = false;
                            LogUtil.i("NcfPhotoMode", "MaskDetection force clear result");
                            mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 0, false);
                            maskCount = 0;
                            isSceneChanged = true;
                        }
                    }
                    // One preview update carries every request changed by this frame (flower scene
                    // or mask key).
                    if (isSceneChanged) {
                        mModuleRequester.updatePreview(false);
                    }

                } else if (mQrCodeDetectionManager != null) {
                    mQrCodeDetectionManager.clearResult();
                }
                // With an image writer (front beauty preview), the frame is beautified in place
                // with the capture orientation and queued to the writer, which takes over its
                // release. Without one, the frame's reference is dropped.
                if (mImageWriter != null) {
                    Image.Plane[] planes = reader.getPlanes();
                    Image.Plane yPlane = planes[0];
                    Image.Plane uPlane = planes[1];
                    Image.Plane vPlane = planes[2];
                    BeautyShotUtil.ProcessPreview(yPlane.getBuffer(), uPlane.getBuffer(),
                            vPlane.getBuffer(), null,
                            false,
                            reader.getWidth(), reader.getHeight(),
                            vPlane.getRowStride(), uPlane.getRowStride(),
                            uPlane.getPixelStride(), getCaptureOrientation());
                    enqueueImageWriter(reader);

                } else {
                    reader.decrement();
                }
            }
        }
    };

    /**
     * Posts 10502 only for a score of exactly 1.0; in debug builds with detector debugging on,
     * every score is also shown as text.
     */
    private final LsdInterface.ScoreUpdateListener mScoreUpdateListener = score -> {
        if (score == 1.0F) {
            mOutputInterface.postMessageToUi(10502, null, 0, 0);
        }
        if (mDebugMode && LsdInterface.DET_DEBUG_ENABLED) {
            String scoreInfo = String.format(Locale.ENGLISH, "raterScore:%.2f", score);
            mModuleReference.getModuleOutput().postMessageToUi(10503, scoreInfo, 0, 0);
        }
    };

    /**
     * Created in init() on its own PreviewThread and cleared in onDestroy or onCameraSyncRelease
     * after RELEASE has run; volatile because callers on other threads test it for null.
     */
    private volatile PreviewHandler mPreviewHandler;
    private boolean mMaskDetectionOn = false;

    private YuvImage mAnalysisBuffer;
    private Size mAnalysisSize;
    private int mBeautyLevel = 0;
    /**
     * Preview results kept for capture: mCCMPreviewResult only when the CCM matrix is valid,
     * mHistPreviewResult only when a Y histogram is present, mPreviewResult for every frame.
     */
    protected TotalCaptureResult mCCMPreviewResult;
    protected TotalCaptureResult mHistPreviewResult;
    protected TotalCaptureResult mPreviewResult;
    private CombinationImageCapture mCombinationImageCapture;
    private TextureMovieEncoder mMovieEncoder;
    private int mPreviewHeight;
    /**
     * Set true at the end of PreviewHandler INIT and false at the start of RELEASE; the frame
     * listener analyses nothing while it is false.
     */
    private boolean mPreviewInit;
    private Size mPreviewSize;
    private int mPreviewWidth;
    private QrCodeDetectionManager mQrCodeDetectionManager;
    /**
     * Volatile because the quick recording state is set on the UI path and read by the frame
     * listener, the preview callback and the shutter path.
     */
    private volatile boolean mRecording;
    private boolean mShortVideoRealRecording;
    /**
     * True while the UI reports a SAT zoom transition (command 10501); capture is refused until it
     * ends and the preview zoom has settled.
     */
    private boolean mSatZooming = false;

    /**
     * Handles each preview capture result. It keeps the result for detectors and capture, updates
     * the night scene check, and drives motion detection, the in-sensor zoom and brightness hints.
     * It pushes a single preview update when any request value changed.
     */
    protected CameraCaptureSession.CaptureCallback mPreviewCallback =
            new CameraCaptureSession.CaptureCallback() {
                // Last motion values sent to the HAL; they are compared with each new result so
                // requests change only when the state changes.
                private int mMotionEnable = 0;
                private double mMotionSpeed = 0.0d;
                private int mMotionSpeedLevel = 0;
                private boolean mScreenFlashing = false,
                        mCurrentMotionDetectDisable = true;
                private long mScreenFlashingChangeTimestamp = -1L;
                private int lastMotionEnableMetaValue = -1;
                // Night scene last requested from the HAL; starts at NONE.
                private int mLastNightCheckDetectScene = SettingCharacteristics.NightSceneMode.NONE.ordinal();

                // Current ISO threshold for in-sensor zoom; it switches between the high and low
                // configured values to give hysteresis.
                private int mInSensorZoomIsoThreshold = ProductConfig.sInSensorZoomIsoHighThreshold;

                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    // Stored before the capturing check, so shutter code always sees the newest
                    // preview metadata even while a capture runs.
                    NcfPhotoMode.this.mPreviewResult = result;

                    if (isCapturing()) {
                        return;
                    }

                    Rational[] ccmMatrixs = result.get(
                            SettingCharacteristics.QC_CCM_RATIONAL);
                    // The session device id is parsed as an integer camera id; a non-numeric id
                    // would throw here.
                    int cameraId = Integer.parseInt(session.getDevice().getId());
                    boolean isContinuousShotOrRecord = isContinuousShotOrRecording();
                    boolean isMotionPhotoOn = mMotionManager != null
                            && mMotionManager.isMotionPhotoOn();
                    // Night checking is skipped during continuous shooting, recording and motion
                    // photo, or when night mode cannot run; the scene is then NONE.
                    if (!isContinuousShotOrRecord && !isMotionPhotoOn && mSuperNightHelper != null && MutualExclusionSwitchUtil.canTakeBokehNight()) {
                        mNightCheckDetectScene = mSuperNightHelper.checkNightSceneMode(cameraId, result, hdrDetectResult, mHdrDetectionHelper.getExpPercent());
                    } else {
                        mNightCheckDetectScene = SettingCharacteristics.NightSceneMode.NONE.ordinal();
                    }

                    boolean isSuperResolutionOn = isSuperResolutionOn();

                    // Kept only when the first CCM entry is a real number, so a NaN matrix never
                    // replaces the last valid one.
                    if (ccmMatrixs != null && ccmMatrixs.length > 0
                            && !ccmMatrixs[0].isNaN()) {
                        mCCMPreviewResult = result;
                    }

                    if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(2)) {
                        int[] yHist = SettingCharacteristics.getYHist(result);
                        if (yHist != null && yHist.length > 0) {
                            mHistPreviewResult = result;
                        } else {
                            LogUtil.e("NcfPhotoMode", "onCaptureCompleted: yHits == null");
                        }
                    }

                    // Brightness hints pause while the screen flash is active and for 500 ms after
                    // it toggles. For example, if the flash stops at time t, hints resume on the
                    // first result after t + 500 ms.
                    boolean isScreenFlashing = mModuleRequester.isScreenFlashing();
                    if (mScreenFlashing != isScreenFlashing) {
                        mScreenFlashingChangeTimestamp = SystemClock.elapsedRealtime();
                        mScreenFlashing = isScreenFlashing;
                    }
                    float currentLuxIndex = SettingCharacteristics.getLuxIndex(mPreviewResult);
                    if (!isScreenFlashing
                            && Math.abs(SystemClock.elapsedRealtime() - mScreenFlashingChangeTimestamp) > 500L) {
                        boolean flashOnWhenLowAmbientLight = currentLuxIndex >= AbstractModeImpl.sFlashLuxFrontThreshold;
                        mModuleReference.getSettingProxy().onBrightValueChanged(flashOnWhenLowAmbientLight);
                    }

                    // Multi-camera results may name a different master; a negative id means none,
                    // so the logical id is kept.
                    if (null != mPhysicalIds && mPhysicalIds.length > 1) {
                        int masterId = SettingCharacteristics.getRecommendMasterCameraId(result);
                        if (masterId >= 0) {
                            cameraId = masterId;
                        }
                    }
                    boolean needUpdate = false;
                    // true only when motion detection was switched on by this frame
                    boolean motionApplied = false;
                    double motionSpeed = 0.0;
                    int motionEnable;
                    int motionSpeedLevel;
                    // Motion detection is driven from here only on QCOM, on a non-wide camera, and
                    // outside continuous shooting, recording and motion photo.
                    if (!isContinuousShotOrRecord && !isMotionPhotoOn && !Utils.isWideAngleCam(cameraId) && ProductConfig.isQCOM) {
                        double motionExposureTime = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_EXPOSURETIME, 0D);
                        motionEnable = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_ENABLE, 0);
                        motionSpeed = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_SPEED, 0D);
                        motionSpeedLevel = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_SPEED_LEVEL, 0);
                        boolean usingMotionSpeedSetting = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_motion_detection_key"));

                        // A change is acted on only when the motion detection setting is on and
                        // the HAL's enable flag or speed level differs from what was last sent.
                        boolean isMotionStatusChange = (mMotionEnable != motionEnable
                                || mMotionSpeedLevel != motionSpeedLevel) && usingMotionSpeedSetting;
                        if (isMotionStatusChange) {
                            needUpdate = true;
                            // Motion is switched off during continuous shooting, when speed is at
                            // or below the daytime threshold, or when the HAL enable flag is not
                            // 1. Otherwise the HAL values are sent and the night scene request is
                            // cleared, since the two are not applied together.
                            if (mIsContinuousShooting || motionSpeed <= NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD || motionEnable != 1) {
                                mModuleRequester.set(SettingCharacteristics.NT_MOTION_ENABLE, 0, false);
                                mModuleRequester.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, 0, false);

                                mMotionEnable = 0;
                                mMotionSpeed = 0;
                                mMotionSpeedLevel = 0;
                            } else {
                                mModuleRequester.set(SettingCharacteristics.NT_MOTION_ENABLE, motionEnable, false);
                                mModuleRequester.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, motionSpeedLevel, false);
                                mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal(), false);

                                mMotionEnable = motionEnable;
                                mMotionSpeed = motionSpeed;
                                mMotionSpeedLevel = motionSpeedLevel;
                                motionApplied = true;
                            }
                        }

                    } else {
                        // Outside that case any motion request still set is cleared once.
                        if (mMotionEnable != 0 || mMotionSpeedLevel != 0) {
                            mModuleRequester.set(SettingCharacteristics.NT_MOTION_ENABLE, 0, false);
                            mModuleRequester.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, 0, false);
                            mMotionEnable = 0;
                            mMotionSpeed = 0;
                            mMotionSpeedLevel = 0;
                        }

                        // On MTK the motion values are read only for the debug overlay; elsewhere
                        // they are zeroed.
                        if (ProductConfig.isMTK) {
                            motionEnable = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_ENABLE, 0);
                            motionSpeed = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_SPEED, 0D);
                            motionSpeedLevel = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_SPEED_LEVEL, 0);
                        } else {
                            motionEnable = 0;
                            motionSpeedLevel = 0;
                        }

                        // A non-zero tuning frame count or index in the result makes the mode
                        // reset both tuning requests to 0.
                        final Integer tuningFrameCount = SettingCharacteristics.tryGet(result, SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_RESULT, 0);
                        final Integer tuningFrameIndex = SettingCharacteristics.tryGet(result, SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_RESULT, 0);
                        if ((tuningFrameCount != 0) || (tuningFrameIndex != 0)) {
                            needUpdate = true;
                            mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, 0, false);
                            mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, 0, false);
                        }

                    }
                    // Without super resolution, a changed night scene is sent unless this frame
                    // just enabled motion or a capture is running. If motion was enabled while a
                    // night request is active, night is forced back to NONE.
                    if (!isSuperResolutionOn) {
                        if (!motionApplied && mNightCheckDetectScene != mLastNightCheckDetectScene && !isCapturing()) {
                            needUpdate = true;
                            mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, mNightCheckDetectScene, false);
                            mLastNightCheckDetectScene = mNightCheckDetectScene;
                        } else if (motionApplied && (mLastNightCheckDetectScene != SettingCharacteristics.NightSceneMode.NONE.ordinal())) {
                            needUpdate = true;
                            mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal(), false);
                            mLastNightCheckDetectScene = SettingCharacteristics.NightSceneMode.NONE.ordinal();
                        }

                    } else {
                        // With super resolution on, any night request is cleared and, where bit 1
                        // of the HDR mask is set and the platform is not MTK, raw HDR is switched
                        // off when the HAL reports it enabled.
                        if (mNightCheckDetectScene != SettingCharacteristics.NightSceneMode.NONE.ordinal() && !isCapturing()) {
                            needUpdate = true;
                            mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal(), false);
                            mLastNightCheckDetectScene = SettingCharacteristics.NightSceneMode.NONE.ordinal();
                        }
                        if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(1) && !ProductConfig.isMTK) {
                            Integer value = result.get(SettingCharacteristics.NT_RAW_HDR_ENABLE_RESULT);
                            boolean rawHdrEnableResult = value != null && value == 1;
                            if (rawHdrEnableResult) {
                                needUpdate = true;
                                mModuleRequester.set(SettingCharacteristics.NT_RAW_HDR_ENABLE,
                                        0, false);
                            }
                        }
                    }

                    // App-controlled motion detection is turned off for night scenes, for detected
                    // HDR, and when lux falls outside the range from the daytime lower to the
                    // night upper threshold; the HAL is told only when this decision changes.
                    if (ProductConfig.isSupportMotionCapture && ProductConfig.isSupportAppControlMotionDetect) {
                        boolean disableMotionDetect = mNightCheckDetectScene > 0 || hdrDetectResult ||
                                currentLuxIndex < NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD ||
                                currentLuxIndex > NTCameraConfigCenter.MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD;
                        if (disableMotionDetect != mCurrentMotionDetectDisable) {
                            needUpdate = true;
                            LogUtil.i("NcfPhotoMode", "need " + (disableMotionDetect ? "disable" : "enable") + " Motion Detect " +
                                    " nightScene:" + (mNightCheckDetectScene > 0) +
                                    " hdrDetectResult:" + hdrDetectResult +
                                    " currentLuxIndex:" + currentLuxIndex +
                                    " enableLuxRange:[" + NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD + "," + NTCameraConfigCenter.MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD + "]");
                            mModuleRequester.set(SettingCharacteristics.NT_CONTROL_MOTION_DETECT, disableMotionDetect ? 0 : 1, false);
                            mCurrentMotionDetectDisable = disableMotionDetect;
                        }
                    }

                    // ISO hysteresis example: with a high threshold H and a low threshold L, ISO
                    // above H disables in-sensor zoom and lowers the threshold to L. ISO between L
                    // and H then keeps it off. Only ISO at or below L turns it on again and
                    // restores H.
                    int isoValue = SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_SENSITIVITY, 0);

                    // ISO hysteresis: the threshold drops to the low value once ISO exceeds the high one
                    boolean keepInSensorZoomStatus = false;
                    if (isoValue <= mInSensorZoomIsoThreshold) {
                        keepInSensorZoomStatus = true;
                        mInSensorZoomIsoThreshold = ProductConfig.sInSensorZoomIsoHighThreshold;
                    }
                    if (isoValue > ProductConfig.sInSensorZoomIsoHighThreshold) {
                        keepInSensorZoomStatus = false;
                        mInSensorZoomIsoThreshold = ProductConfig.sInSensorZoomIsoLowThreshold;
                    }
                    // In-sensor zoom is requested only when the product defines a positive ratio,
                    // zoom is at least 2x, and the ISO check allows it.
                    boolean enableInSensorZoom = (ProductConfig.sInSensorZoomRatio > 0) && (getZoomRatio() >= 2.0f) && keepInSensorZoomStatus;
                    if (enableInSensorZoom != mInSensorZoomStatus) {
                        needUpdate = true;
                        mModuleRequester.set(SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, enableInSensorZoom ? 1 : 0, false);

                        mInSensorZoomStatus = enableInSensorZoom;
                    }

                    // Debug overlay; AE element indices 3 to 10 are printed only when the custom
                    // info array is present.
                    if (mDebugMode) {
                        float totalGain = SettingCharacteristics.getTotalGain(result);
                        float sensorGain = SettingCharacteristics.getSensorGain(result, cameraId);
                        long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);

                        float[] technicalData = SettingCharacteristics.tryGet(result, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
                        if(technicalData != null) {
                            String motionDetectText = String.format(Locale.ENGLISH, "motion detect: speed: %.3f, speed_leve:%d, motion_enable:%d,tGain:%.2f,sGain:%.2f,sensorExp:%d\n" +
                                            "CustomHDRD: aelvreal:%.2f, dyrange:%.2f, ratio:%.2f, B2M:%.2f, M2D:%.2f, MidRatio:%.2f, oeRatio:%.2f, hdrDetect:%.2f",
                                    motionSpeed, motionSpeedLevel, motionEnable,
                                    totalGain, sensorGain, exposureTime,
                                    technicalData[3], technicalData[4], technicalData[5], technicalData[6],
                                    technicalData[7], technicalData[8], technicalData[9], technicalData[10]);
                            mOutputInterface.postMessageToUi(10441, motionDetectText, 0, 0);
                        }else {
                            String motionDetectText = String.format(Locale.ENGLISH, "motion detect: speed: %.3f, speed_leve:%d, motion_enable:%d,tGain:%.2f,sGain:%.2f,sensorExp:%d\n",
                                    motionSpeed, motionSpeedLevel, motionEnable,
                                    totalGain, sensorGain, exposureTime);
                            mOutputInterface.postMessageToUi(10441, motionDetectText, 0, 0);
                        }
                    }

                    // One preview update per result carries every request changed above; none is
                    // pushed after the mode has left photo.
                    if (needUpdate && mIsStillInPhotoMode) {
                        mModuleRequester.updatePreview(true);
                    }

                }
            };

    /**
     * Receives progress and completion from the texture encoder used for quick recording.
     */
    TextureMovieEncoder.TextureMovieEncoderListener mEncoderListener =
            new TextureMovieEncoder.TextureMovieEncoderListener() {
                @Override
                public void onMovieEncoderStarted() {
                    LogUtil.i("NcfPhotoMode", "onMovieEncoderStarted: ");
                }

                @Override
                public void onMovieEncoderProcessed(long duration) {
                    // mDuration is always updated, but the UI is posted only when the formatted
                    // time text changes, so repeated callbacks within the same displayed value
                    // cost nothing on the UI thread.
                    if (LogUtil.isLoggable(Log.VERBOSE)) {
                        LogUtil.v("NcfPhotoMode", "onMovieEncoderProcessed: " + duration);
                    }
                    mDuration = duration;
                    String time = Util.millisecondToTimeString(duration, false);
                    if (!time.equals(mDurationStr)) {
                        mDurationStr = time;
                        mModuleRequester.postToUiThread(() -> mModuleReference.getModuleOutput()
                                .onVideoTimeUpdated(time));
                    }
                }

                @Override
                public void onMovieEncodeCompleted(VideoEncoderCore videoEncoderCore, Bitmap bitmap) {
                    LogUtil.i("NcfPhotoMode", "onMovieEncodeCompleted, mShortVideoRecordDuration = " +
                            mDuration);
                    boolean needAddVideo = false;
                    if (mDuration > 0) {
                        FileDescriptor videoFD = videoEncoderCore.getFd();
                        if (videoFD != null) {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(videoFD);
                                String hasVideo = retriever.extractMetadata(
                                        MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                                Log.i("NcfPhotoMode", "onMovieEncodeCompleted: hasVideo=" + hasVideo);
                                if ("yes".equals(hasVideo)) {
                                    String fcStr = retriever.extractMetadata(
                                            MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
                                    Log.i("NcfPhotoMode", "onMovieEncodeCompleted: fc=" + fcStr);
                                    if (fcStr != null && Integer.parseInt(fcStr) > 0) {
                                        //insert video
                                        addVideoToStorage(mVideoUri, MediaRecorder.OutputFormat.MPEG_4, "");
                                        needAddVideo = true;
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.e("NcfPhotoMode", "onMovieEncodeCompleted: ", e);
                            } finally {
                                try {
                                    retriever.release();
                                } catch (Exception e) {
                                    LogUtil.e("NcfPhotoMode", "onMovieEncodeCompleted: ", e);
                                }
                            }
                        }
                    }

                    // The descriptor is closed in every case, and all state is reset at the end so
                    // the next recording starts clean.
                    if (mVideoFD != null) {
                        try {
                            mVideoFD.close();
                        } catch (IOException e) {
                            LogUtil.e("NcfPhotoMode", "onMovieEncodeCompleted: ", e);
                        }
                    }
                    //clean temp file
                    if (!needAddVideo) {
                        if (mVideoUri != null) {
                            ContentResolver resolver = mModuleReference.getAppContext()
                                    .getContentResolver();
                            if (resolver != null) {
                                try {
                                    int ret = resolver.delete(mVideoUri, null, null);
                                    LogUtil.i("NcfPhotoMode", "cleanTempFile for no video frames saved: " +
                                            "ret" + ret);
                                } catch (Exception e) {
                                    LogUtil.e("NcfPhotoMode", "cleanTempFile: ", e);
                                }
                            }
                        }
                    }
                    mVideoFD = null;
                    mVideoUri = null;
                    mDuration = -1;
                    mDurationStr = null;
                }
            };
    /**
     * Use cases created once in the constructor; configOutputStream decides which are bound to
     * streams and which are released for the current camera.
     */
    private final TexturePreview mTexturePreview;
    private final YuvPreview mYuvPreview;
    private final DownstreamYuvPreview mTeleViewHelperPreview;
    protected YuvImageCapture mMainYuvImageCapture;
    protected YuvImageCapture mSubYuvImageCapture;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;
    /**
     * Helpers created in the constructor only when the product supports the feature; every use
     * checks them for null.
     */
    protected HdrDetectionHelper mHdrDetectionHelper;
    protected NightModeHelper mSuperNightHelper;
    private RawHDRHelper mRawHDRHelper;
    protected final RawImageCapture mMainRawImageCapture;
    protected final RawImageCapture mSubRawImageCapture;
    private MotionCaptureHelper mMotionCaptureHelper;
    private RawSuperResolutionHelper mRawSuperResolutionHelper;
    private SRModeHelper mSrModeHelper;

    /**
     * Runs document scanning on preview data and tears down the scan thread on quit.
     */
    private final class DecodeHandler extends Handler {

        /**
         * Cleared by QUIT so any message still queued after teardown returns without touching the
         * released controller.
         */
        private boolean isRunnable = true;

        DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            if (!isRunnable) {
                return;
            }
            super.handleMessage(message);
            switch (message.what) {
                case DECODE_PREVIEW:
                    scanPreviewData();
                    break;
                case QUIT:
                    // Stops the looper, then destroys the document controller; later
                    // DECODE_PREVIEW messages are ignored through isRunnable.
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

    /**
     * Last NcfAlgoPostTask started by the YUV capture path; onCameraError cancels it if its frames
     * were not all collected yet.
     */
    private NcfAlgoPostTask mAlgoPostTask;
    private final QuickVideoHandler mVideoHandler;
    /**
     * Computed by PreviewHandler on INIT and on ASD or color mode updates; cleared on camera
     * switch unless a night scene is selected.
     */
    private boolean mAsdOn = false;
    private boolean mHighPicSzOn;
    private boolean mSrOn;

    private boolean mUltraHdrOn;
    private boolean hdrDetectResult = false;

    // Motion Capture
    private boolean mIsMotionCaptureAction;

    /**
     * Session ids of night captures still collecting or processing; optimizeCapturePerformance
     * restores full preview only once this set is empty.
     */
    private final Set<String> mCaptureSessions = new CopyOnWriteArraySet<>();

    /**
     * Creates every use case and helper up front. The order in which capture use cases are created
     * does not depend on the camera, while the feature helpers exist only when ProductConfig
     * allows them. QuickVideoHandler is bound to the main looper.
     */
    public NcfPhotoMode(int modeId, IModuleReference reference, IModuleRequester requester) {
        super(modeId, reference, requester);
        mMotionManager = new MotionManager(mModuleReference);
        mTexturePreview = new TexturePreview(mModuleReference, mModuleRequester);
        mYuvPreview = new YuvPreview(mModuleReference, mModuleRequester, 35, 5);
        mTeleViewHelperPreview = new DownstreamYuvPreview(mModuleReference, mModuleRequester);
        mMainYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester, 35,
                AlgoPolicy.MAX_YUV_BUFFER, ProductConfig.isMTK);
        mSubYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester, 35,
                AlgoPolicy.MAX_YUV_BUFFER, ProductConfig.isMTK);
        mMainJpegImageCapture = new JpegImageCapture(mModuleReference, mModuleRequester, 2);
        mSubJpegImageCapture = new JpegImageCapture(mModuleReference, mModuleRequester, 2);
        mHdrDetectionHelper = new HdrDetectionHelper(reference, requester);
        if (ProductConfig.isSupportSuperNight) {
            mSuperNightHelper = new NightModeHelper(reference, requester, mOutputInterface, this);
        }
        if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(2)) {
            mRawHDRHelper = new RawHDRSTHelper(reference, requester, mOutputInterface, this);
        } else if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(1)) {
            mRawHDRHelper = new RawHDRHelper(reference, requester, mOutputInterface, this);
        }
        SUPPORT_FORCE_DETECT_DOC = SystemProperties.getBoolean("com.taltato.camera.algo.doc", false);
        mMainRawImageCapture = new MMFRawImageCapture(mModuleReference, mModuleRequester, 32,
                AlgoPolicy.MAX_RAW_BUFFER, ProductConfig.isMTK);
        mSubRawImageCapture = new MMFRawImageCapture(mModuleReference, mModuleRequester, 32,
                AlgoPolicy.MAX_RAW_BUFFER, ProductConfig.isMTK);
        if (ProductConfig.isSupportMotionCapture) {
            mMotionCaptureHelper = new MotionCaptureHelper(reference, requester, mOutputInterface, this);
        }
        mVideoHandler = new QuickVideoHandler(this, Looper.getMainLooper());
        if (ProductConfig.isSupportSuperResolution) {
            if (isRawSuperResolution) {
                mRawSuperResolutionHelper = new RawSuperResolutionHelper(reference, requester, mOutputInterface, this);
            } else {
                mSrModeHelper = new SRModeHelper(reference, requester, this);
            }
        }
    }

    /**
     * Runs once preview frames flow. It reports power scene values, reloads the high picture size
     * and high definition flags, tells the motion manager, posts the analysis size to the UI, and
     * queues raw HDR helper un-initialisation on the post-processing center.
     */
    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(), "camera_scene", 2);
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(), "ntcamera_opened", 1);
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

    /**
     * Chooses the session type: 36868 for back camera high picture size, 36880 for super night
     * without seamless switching, and 36874 otherwise.
     */
    @Override
    public int getSessionType() {
        super.getSessionType();
        int sessionType;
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

    /**
     * Document detection is on only when the ASD selection is the TEXT scene and the product
     * supports document detection.
     */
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
            // Zeroing the preview size makes document code wait for the next analysed frame to
            // supply the new size.
            mPreviewWidth = 0;
            mPreviewHeight = 0;
        } else if ("pref_camera_asd_key".equals(key)) { // ASD
            // Turning ASD off clears both badges, forgets the last scene and resets the ASD
            // selection to AUTO.
            if ("off".equals(value)) {

                mOutputInterface.postMessageToUi(10301, true, 0, 0);

                mHasClearAsdResult = true;
                mOutputInterface.postMessageToUi(10300, null, 0, 0);

                mHasClearDocResult = true;
                previousSceneType = -1;

                mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_asd_select_result_key", AsdHelper.AsdSceneType.AUTO.getTypeName());
            }
        } else if ("pref_asd_select_result_key".equals(key)) { // Document Detect
            mDocDetectionOn.set(AsdHelper.AsdSceneType.TEXT.getTypeName().equals(value) && ProductConfig.isSupportDetectDoc);
        } else if ("pref_high_definition_key".equals(key)) {
            mIsHighDefinitionOn = "on".equals(value) && isFrontCam();
        } else if ("pref_camera_asd_threshold".equals(key)) {
            SceneDetectionUtil.setThreshold(Integer.parseInt(value));
        } else if ("pref_camera_high_picture_size_key".equals(key)) {
            // With SAT on a back camera, turning high picture size on picks the first back camera
            // at zoom above 0.6x and the wide camera otherwise. Turning it off returns to the SAT
            // camera id. Other setups recreate the session instead.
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
                mModuleRequester.recreateSession();
            }
        } else if ("pref_filter_key".equals(key)) {
            // The timestamp lets motion photo drop cached frames and wait until the filter change
            // has reached the preview.
            mPreviewChangedTimeStamp = SystemClock.elapsedRealtime();
            if (mModuleRequester.getFilterId() > 0 && mDocDetectionOn.get()) {
                mOutputInterface.postMessageToUi(10301, true, 0, 0);
            }
        } else if ("pref_ultra_hdr".equals(key)) {
            // Ultra HDR on a back camera with P3 display support recreates the session so preview
            // and capture use the P3 tuning hint.
            if (!isFrontCam() && NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1 && NTCameraConfigCenter.ULTRA_HDR_SWITCH == 1) {
                // Support Preview & Capture UltraHdr P3 display
                mModuleRequester.recreateSession();
                isRecreateSessionP3 = true;
                LogUtil.d("NcfPhotoMode", "onSharedPreferenceChanged, P3 display = " + value);
            }
        }

        if (null != mSuperNightHelper) {
            mSuperNightHelper.onSharedPreferenceChanged(key, value);
        }
        if (null != mMotionManager){
            mMotionManager.onSharedPreferenceChanged(key, value);
        }

        if (null != mPreviewHandler) {
            mPreviewHandler.obtainMessage(PreviewHandler.UPDATE, SettingKeys.getIndexByKey(key), 0, value).sendToTarget();
        }
    }

    /**
     * Builds the output list for the session. It adds the YUV analysis preview and either the
     * texture preview or, for front beauty, a full-size YUV preview. It adds main and sub YUV,
     * JPEG and RAW captures bound to physical ids when there are two cameras, plus streams from
     * the feature helpers. It also sets the FPS range, platform hints, and the tele helper stream.
     */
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

        if (null != mMotionManager) {
            mMotionManager.releaseMotionCaptureTask();
        }
        // The preview size is stored for the beauty path and for quick recording, which reads its
        // width and height.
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
        // Analysis size targets half the preview; for a 4000x3000 preview the target is 2000x1500.
        // The helper picks from the supported YUV sizes, and the full preview size is used when it
        // returns nothing.
        mAnalysisSize = SettingUtils.getOptimalAnalysisSize(mModuleReference.getSettingProxy().getSettingCharacteristics().getSupportPictureSizes(ImageFormat.YUV_420_888), halfPreviewSize).orElse(previewSize);

        // Front beauty: preview frames reach the screen through the YUV stream and the image
        // writer, so no texture preview is added; otherwise any writer is released and a smaller
        // analysis stream sits alongside the texture preview.
        if (isFrontCam && ProductConfig.isPhotoSupportBeautyFront) {
            mYuvPreview.configOutputStream(configurations, surfaceTexture, mPreviewSize, builder);
        } else {
            releaseImageWriter();
            mYuvPreview.configOutputStream(configurations, surfaceTexture, mAnalysisSize, builder);

            mTexturePreview.configOutputStream(configurations, surfaceTexture, previewSize, builder);
        }

        mPhysicalIds = SettingCharacteristics.getPhysicIds(characteristics, mModuleReference.getSettingProxy().getCameraId());
        LogUtil.i("NcfPhotoMode", "mPhysicalIds: " + Arrays.toString(mPhysicalIds));

        // Two physical cameras: index 0 feeds the main captures and index 1 the sub captures. On
        // MTK only one JPEG stream is bound, without a physical id.
        if (mPhysicalIds.length > 1) {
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
        // The night scene check restarts from 0 for the new session.
        mNightCheckDetectScene = 0;

        if (null != mMotionCaptureHelper) {
            mMotionCaptureHelper.configOutputStream(surfaceTexture, previewSize, captureSize, builder, configurations);
        }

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

        // On MTK with two cameras, the multi-camera feature mode is set to 0 unless the widget
        // flag is set and zoom is below 1x.
        if (ProductConfig.isMTK) {
            if (mPhysicalIds.length > 1) {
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

        // All algorithm instances are released before the new streams are used.
        AlgoPostTask.releaseAllAlgo("configOutputStream");

        if(ProductConfig.isSupportTeleViewHelper && !isFrontCam()){
            mTeleViewHelperPreview.configOutputStream(configurations, surfaceTexture, mPreviewSize, builder);
        }

        return configurations;
    }

    /**
     * Super night's input configuration wins when it provides one. A back camera without high
     * picture size and without offline processing reprocesses YUV at preview size. Otherwise raw
     * super resolution supplies the input when on, else the parent's.
     */
    @Override
    public InputConfiguration configInputStream(Size captureSize, Size previewSize,
                                                CaptureRequest.Builder builder) {

        InputConfiguration superNightInputConfiguration = null;
        if (null != mSuperNightHelper) {
            superNightInputConfiguration = mSuperNightHelper.configInputStream(mMainRawImageCapture, captureSize, previewSize, builder);
        }
        if (null != superNightInputConfiguration) {
            return superNightInputConfiguration;
        }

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

            // Each drawn frame goes to the movie encoder while it is recording and to the motion
            // manager for motion photo buffering.
            @Override
            public void afterDrawFrame(GLCanvas canvas, SurfaceTexture surfaceTexture, ExtTexture extTexture, BasicTexture lastTexture, int surfaceWidth, int surfaceHeight, int previewWidth, int previewHeight) {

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

        mYuvPreview.configPreviewEx(builder, mPreviewYuvListener, mPreviewHandler);

        if (isFrontCam() && ProductConfig.isPhotoSupportBeautyFront) {
            mPreviewHandler.obtainMessage(PreviewHandler.INIT_IMAGE_WRITER, surfaceTexture).sendToTarget();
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
            mSrOn = configPreviewSrTag(builder);
        }

        /**
         * 初始化一个未知场景
         */
        previousSceneType = -1;

        try{
            // Carries the current mask state into the new preview request; devices without this
            // vendor key throw IllegalArgumentException, which is only logged.
            builder.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, mMaskDetected ? (byte) 1 : (byte)0);
        } catch (IllegalArgumentException e){
            if(LogUtil.isLoggable(Log.VERBOSE)){
                LogUtil.w("NcfPhotoMode", "configPreview: NT_MASK_DETECTED_KEY not found", e);
            }
        }

        if(ProductConfig.isSupportTeleViewHelper && !isFrontCam()){
            mTeleViewHelperPreview.setPreviewRequest(getZoomRatio(), mPreviewHandler);
        }
    }

    /**
     * INIT is sent only after the session is configured, which is what allows the frame listener
     * to start analysing.
     */
    @Override
    public void onSessionConfigured(boolean partialFailure) {
        super.onSessionConfigured(partialFailure);
        if (null != mMotionCaptureHelper) {
            mMotionCaptureHelper.onSessionConfigured(partialFailure);
        }
        if (null != mPreviewHandler) {
            mPreviewHandler.sendEmptyMessage(PreviewHandler.INIT);
        }
    }

    @Override
    public boolean isCaptureAccessible() {
        LogUtil.i("NcfPhotoMode","NcfDebuglog ,isCaptureAccessible :"+isCapturing()+", "+isSatZooming()+", "+!NcfAlgoPostTask.isPictureAccepted()+", "+super.isCaptureAccessible());
        if(isCapturing() || isSatZooming() || isInSensorZooming()){
            return false;
        }
        if (mMotionManager != null && mMotionManager.isMotionPhotoOn() && !mMotionManager.isCurrentCanTakeMotionPhoto()) {
            return false;
        }

        if(!NcfAlgoPostTask.isPictureAccepted()) {
            return false;
        }

        if(!AlgoPostTask.isPictureAccepted()){
            return false;
        }
        return super.isCaptureAccessible();
    }



    /**
     * True while the requested in-sensor-zoom state differs from what the latest preview result
     * reports; this applies only when the product defines a ratio and a preview result exists.
     */
    private boolean isInSensorZooming() {
        if (ProductConfig.sInSensorZoomRatio > 0 && mPreviewResult != null) {
            boolean isISZReady = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0)
                    == 1;
            if (mInSensorZoomStatus != isISZReady) {
                LogUtil.i("NcfPhotoMode", "isCaptureAccessible: skip capture for isz not ready capture=" + mInSensorZoomStatus + ", preview" + isISZReady);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPreCapture() {
        Log.i("NcfPhotoMode", "onPreCapture: ");
        boolean useDualCamera = mPhysicalIds != null && mPhysicalIds.length > 1;

        mModuleRequester.getCameraId();

        if(useDualCamera) {
            SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult);
        }

        if (mMotionCaptureHelper != null) {
            mMotionCaptureHelper.onPreCapture();
        }
        // Preview changed within the last 50 ms: drop the pre-capture cache

        if (mMotionManager != null && mMotionManager.isMotionPhotoOn()) {
            if(Math.abs(SystemClock.elapsedRealtime()-mPreviewChangedTimeStamp)<50){
                mMotionManager.clearPreCaptureCache();
            }
        }

        super.onPreCapture();
    }

    /**
     * Picks the capture use cases for this shot. With two cameras, the result's master id, or the
     * logical id when it is negative, selects main or sub RAW and YUV. JPEG is always main on MTK.
     * The unused pair's free buffers are discarded to limit memory.
     */
    protected CaptureHolder initCaptureHolder(){

        CaptureHolder holder = new CaptureHolder();
        holder.setPreviewResult(mPreviewResult);

        int physicalId;
        RawImageCapture rawImageCapture;
        YuvImageCapture yuvImageCapture;
        JpegImageCapture jpegImageCapture;

        LogUtil.d("NcfPhotoMode","initCaptureHolder mPhysicalIds:"+ Arrays.toString(mPhysicalIds));

        boolean useDualCamera = mPhysicalIds != null && mPhysicalIds.length > 1;
        if(useDualCamera) {
            int masterCameraId = SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult);
            LogUtil.d("NcfPhotoMode","initCaptureHolder masterCameraId:"+ masterCameraId);
            if(masterCameraId<0){
                //set master id as current
                masterCameraId = mModuleReference.getSettingProxy().getCameraId();
            }
            boolean isMainCamera = !Utils.isWideAngleCam(masterCameraId);

            rawImageCapture = isMainCamera ? mMainRawImageCapture :mSubRawImageCapture;
            yuvImageCapture = isMainCamera ? mMainYuvImageCapture :mSubYuvImageCapture;
            jpegImageCapture = (ProductConfig.isMTK || isMainCamera) ? mMainJpegImageCapture : mSubJpegImageCapture;
            if(isMainCamera){
               //丢弃沉疴的buffer
               mSubRawImageCapture.discardFreeBuffers();
               mSubYuvImageCapture.discardFreeBuffers();

           } else {
               mMainRawImageCapture.discardFreeBuffers();
               mMainYuvImageCapture.discardFreeBuffers();
           }
           physicalId = masterCameraId;
        } else {
            physicalId = mModuleReference.getSettingProxy().getCameraId();
            rawImageCapture = mMainRawImageCapture;
            yuvImageCapture = mMainYuvImageCapture;
            jpegImageCapture = mMainJpegImageCapture;
        }
        if(mDebugMode) {
            int cameraId = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NT_CAMERA_UNIQUE_KEY, -1, true);
            if(cameraId != -1){
                holder.getDescBuilder().append("Ukey"+cameraId+ "_");
            }
        }

        LogUtil.d("NcfPhotoMode","initCaptureHolder physicalId:"+ physicalId+", logicalCameraId:"+mModuleReference.getSettingProxy().getCameraId());

        holder.setRawImageCapture(rawImageCapture).setYuvImageCapture(yuvImageCapture)
                .setJpegImageCapture(jpegImageCapture)
                .setPhysicalId(physicalId)
                .setLogicalCameraId(mModuleReference.getSettingProxy().getCameraId());
        return  holder;
    }

    @Override
    public boolean onShutterButtonClick() {
        if (!isOpened() || isCapturing() || prePause) {
            return false;
        }
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        if (builder == null) {
            return false;
        }
        SettingCharacteristics.resetCaptureKeys(builder);
        // reset the shot-to-see preview flag for this capture
        mShot2SeeAllowPreview = false;
        // A press before the first preview result is ignored, because maker notes, capture keys
        // and the engines all need preview metadata.
        TotalCaptureResult histPreviewResult = this.mPreviewResult;
        if (histPreviewResult == null) {
            LogUtil.i("NcfPhotoMode", "onShutterButtonClick: skipped for histPreviewResult==null");
            return false;
        }
        CpuScheduler.executeSched("shutter_click", 500);
        DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();
        MakerNote makerNote = new MakerNote();
        CapturePostProcessingCenter.addCommonMakerNote(histPreviewResult, makerNote);
        // 此处使用当前的CaptureHolder还是构造新的？
        CaptureHolder captureHolder = initCaptureHolder();
        captureHolder.setMakerNote(makerNote);
        // The holder records whether a watermark or a filter or color mode applies.
        boolean waterMarkOnOrFilter = mModuleReference.getSettingProxy().getWaterMarkStatus() > 0 || getFilterWithColorMode() > 0;
        captureHolder.setWaterMarkOnOrFilter(waterMarkOnOrFilter);

        extraBuilder.setCameraId(captureHolder.getPhysicalId())
                .setMirror(isFrontCam() && isMirror())
                .setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio())
                .setCaptureOri(getCaptureOrientation())
                .setDisplayOri(getDisplayOrientation())
                .setPreviewSize(mPreviewSize)
                .setCameraType(captureHolder.getPhysicalId())
                .setLocation(mModuleReference.getSettingProxy().getCurLocation())
                .setCaptureHolder(captureHolder);

        if (ProductConfig.isMTK) {
            SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_MASTER_ID_REQUEST, captureHolder.getPhysicalId());
        }
        CameraCharacteristics cc = mModuleReference.getSettingProxy().getCameraCharacteristics(captureHolder.getPhysicalId());
        Rect sensorSize = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF physicalSensorSize = cc.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        extraBuilder.setSensorRect(sensorSize);
        extraBuilder.setSensorPhysicSize(physicalSensorSize);

        // Ultra HDR needs both the preference and the remote switch.
        mUltraHdrOn = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_ultra_hdr")) && NTCameraConfigCenter.ULTRA_HDR_SWITCH == 1;
        int isZoomOn = 1 == SettingCharacteristics.tryGet(histPreviewResult, SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0) ? 1 : 0;
        boolean isHdrDetected = isHdrDetected();
        // applyCaptureKeys variants: recording and live photo never use HDR; super resolution also
        // turns off MFNR; a night scene at LLHDR or above with detected HDR passes the detected
        // flag; otherwise HDR follows the setting.
        if (mRecording) {
            applyCaptureKeys(builder, histPreviewResult, false, isMFNREnable());
        } else if (isLivePhotoOn()) {
            applyCaptureKeys(builder, histPreviewResult, false, true);
        } else if (isSuperResolutionOn()) {
            applyCaptureKeys(builder, histPreviewResult, false, false);
        } else if (!mHdrDetectionHelper.getSupportForceDetectHdr() && !ProductConfig.isSupportSuperNightLite && mNightCheckDetectScene >= SettingCharacteristics.NightSceneMode.LLHDR.ordinal()
                && isHdrDetected) {
            applyCaptureKeys(builder, histPreviewResult, false, isMFNREnable(), isHdrDetected);
        } else {
            applyCaptureKeys(builder, histPreviewResult, isHdrEnable(), isMFNREnable());
        }
        String extraDebugInfo = "physicalId:" + captureHolder.getPhysicalId()
                + ";flash mode:" + getFlashValue();

        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            SettingCharacteristics.trySet(builder, SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2);
            captureHolder.setColorSpaceP3(true);
        }

        int evValue = mModuleReference.getFeatureManager().getEvValue();
        CapturePhotoInfo info = new CapturePhotoInfo();
        info.setPhotoMode(getModeId());
        info.setExposure_adjust(evValue == 0 ? 0 : 1);
        info.setExposure_new(evValue);
        info.setTimer(info.convertTimerValue(getPreferenceValueForKey("pref_camera_self_timer_key")));
        info.setColor_mode("-1".equals(getPreferenceValueForKey("pref_color_mode_key")) ? 0 : 1);
        info.setFilter(Effects.EffectNameString[mModuleRequester.getFilterId()]);
        info.setRatio(info.convertRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize())));
        info.setMotion(isLivePhotoOn() ? 1 : 0);
        info.setCamera_id(getPhysicalCameraId(mPreviewResult));
        info.setZoom_ratio(Utils.floatValueConvert(getZoomRatio()));
        info.setImage_quality(mHighPicSzOn ? 1 : 0);
        info.setFlash(CapturePhotoInfo.convertFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key")));
        info.setRetouching(BeautyUtil.getBeautyType(mBeautyLevel));
        info.setBokeh("0");

        // HDR analytics: "force" gives 3, "off" gives 0, otherwise 2 when detected and 1 when not.
        // Night analytics: off gives 2, otherwise 1 for a night scene and 0 without one.
        String hdrKey = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key");
        if ("force".equals(hdrKey)) {
            info.setHdr(3);
        } else if (hdrKey.equalsIgnoreCase("off")) {
            info.setHdr(0);
        } else {
            info.setHdr(hdrDetectResult ? 2 : 1);
        }

        if (getPreferenceValueForKey("pref_photo_night_key").equalsIgnoreCase("off")) {
            info.setNightmode(2);
        } else {
            info.setNightmode(mNightCheckDetectScene > 0 ? 1 : 0);
        }

        NTCameraDataTracking.getInstance().trackingData("photo_info", info.toString());

        if (mRecording) {
            return takeVideoSnapshot(builder, extraBuilder);
        } else if (mDocDetectionOn.get()) {
            return takeNoteDetectPicture(builder, extraBuilder);
        } else if (isLivePhotoOn()) {
            return takeLivePhoto(builder, extraBuilder);
        } else {
            try {
                // The remosaic key may be absent from the builder, in which case get throws
                // IllegalArgumentException and the normal path continues.
                int remosaic = Optional.ofNullable(builder.get(SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY)).orElse(0);
                if (remosaic > 0) {
                    return takeRemosaicPicture(extraBuilder.build(), builder);
                }
            } catch (IllegalArgumentException e) {
                LogUtil.i("NcfPhotoMode", "get NT_REMOSAIC_CAPTURE_KEY error,", e);
            }

            final int physicalId = Utils.getPhysicalCameraId(mPhysicalIds, mPreviewResult, mModuleReference.getSettingProxy().getCameraId());
            // Up-scaling takes output size from the YUV up-scale size; otherwise output matches
            // the RAW picture size.
            boolean upscale = needUpscale(captureHolder.getYuvImageCapture().getPictureSize());
            // init common params
            NcfCaptureCommonParameter.Builder commonParameterBuilder = new NcfCaptureCommonParameter.Builder()
                    .setPreviewCaptureResult(histPreviewResult)
                    .setPhysicalCameraId(physicalId)
                    .setBeautyLevel(isFrontCam() ? mBeautyLevel : 0)
                    .setCommonDebugDesc(getCommonDebugDesc())
                    .setHighPicSzOn(mHighPicSzOn)
                    .setHighDefinitionOn(mIsHighDefinitionOn)
                    .setCameraCharacteristics(mModuleReference.getSettingProxy().getCameraCharacteristics(physicalId))
                    .setIsFrontCam(isFrontCam())
                    .setFilterId(getFilterWithColorMode())
                    .setModeImpl(this)
                    .setDebugMode(mDebugMode)
                    .setLogicalCameraId(mModuleReference.getSettingProxy().getCameraId())
                    .setSessionType(getSessionType())
                    .setNeedUpScale(upscale)
                    .setUltraHdrOn(mUltraHdrOn)
                    .setWaterMarkStatus(getWaterMarkStatus() > 0)
                    .setIModuleRequester(mModuleRequester)
                    .setDataExtraBuilder(extraBuilder)
                    .setAlgoHandler(mModuleReference.getHandler())
                    .setCaptureBuilder(builder)
                    .setRawImageCapture(extraBuilder.build().getCaptureHolder().getRawImageCapture())
                    .setSessionId(captureHolder.getSessionId())
                    .setMirror(isMirror() ? 1 : 0);
            if (upscale) {
                commonParameterBuilder.setOutputSize(captureHolder.getYuvImageCapture().getUpScaleSize());
            } else {
                commonParameterBuilder.setOutputSize(captureHolder.getRawImageCapture().getPictureSize());
            }
            TotalCaptureResult histPreviewCaptureResult = this.mHistPreviewResult;
            // Raw HDR uses the histogram preview result when bit 3 of the HDR mask is set. Without
            // one it uses the QCOM engine on QCOM, else logs. Bit 8 uses the MTK YUV HDR engine.
            // The engines run only for cut mode 0 or 1; any other mode falls through to the night,
            // super resolution or MMF paths.
            if (isHdrDetected) {
                LogUtil.i("NcfPhotoMode", "takeRawHdrPicture");
                if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(3)) {
                    if (histPreviewCaptureResult != null) {
                        LogUtil.i("NcfPhotoMode", "takeRawHdrPicture NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING = " + builder.build().get(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING));
                        commonParameterBuilder.setPreviewCaptureResult(histPreviewCaptureResult);
                        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
                        int cutMode = CaptureFilter.getInstance().getAlgorithmCutMode();
                        if ((cutMode == 0) || (cutMode == 1)) {
                            commonParameterBuilder.setEnableCut(cutMode == 1);
                            return NcfCaptureEngineFactory.getInstance().getMtkRawHdrCaptureEngine(commonParameterBuilder.build(), null, getOneShotPreviewFrameListener(captureHolder)).processCapture();
                        }
                    } else if (ProductConfig.isQCOM) {
                        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
                        int cutMode = CaptureFilter.getInstance().getAlgorithmCutMode();
                        if ((cutMode == 0) || (cutMode == 1)) {
                            commonParameterBuilder.setEnableCut(cutMode == 1);
                            return NcfCaptureEngineFactory.getInstance().getQcomRawHdrCaptureEngine(commonParameterBuilder.build(), getOneShotPreviewFrameListener(captureHolder), mHdrDetectionHelper).processCapture();
                        }
                    } else {
                        LogUtil.e("NcfPhotoMode", "onShutterButtonClick: doRawHDR but hist == null");
                    }
                } else if(ProductConfig.sSupportHdrAlgoBitMasker.isEnable(8)) {
                    if (ProductConfig.isMTK) {
                        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
                        int cutMode = CaptureFilter.getInstance().getAlgorithmCutMode();
                        if ((cutMode == 0) || (cutMode == 1)) {
                            commonParameterBuilder.setEnableCut(cutMode == 1);
                            mCombinationImageCapture = new CombinationImageCapture(
                                    mModuleReference, mModuleRequester,
                                    captureHolder.getRawImageCapture().getImageReaderRef(),
                                    captureHolder.getYuvImageCapture().getImageReaderRef(),
                                    captureHolder.getRawImageCapture().getTuningImageReaderRef(),
                                    true);
                            return NcfCaptureEngineFactory.getInstance().getMtkYuvHdr5CaptureEngine(commonParameterBuilder.build(), mCombinationImageCapture, getOneShotPreviewFrameListener(captureHolder)).processCapture();
                        } else {
                            LogUtil.e("NcfPhotoMode", "onShutterButtonClick: yuvHdr5 skipped by algorithmCutMode " + cutMode);
                        }
                    } else {
                        LogUtil.e("NcfPhotoMode", "onShutterButtonClick: yuvHdr5 current not support QCOM platform");
                    }
                }
            }
            int evZero = mModuleReference.getFeatureManager().getEvValue();
            LogUtil.i("NcfPhotoMode", "NightScene :" + mNightCheckDetectScene);
            // Night capture requires no in-sensor zoom, a positive night scene, and zero EV (any
            // EV on the front camera).
            if (isZoomOn != 1 && ProductConfig.isSupportSuperNight && (mNightCheckDetectScene > 0) && (evZero == 0 || isFrontCam())) {
                boolean enableCutBurst = false;
                // Scenes up to SUPERNIGHT_LITE, except LITE when its animation is shown, take a
                // plain burst. Higher scenes, or LITE with animation, get the UI callback and a
                // cut burst whose animation stops at message 10303 once frames are collected.
                if (mNightCheckDetectScene <= SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal() && (mNightCheckDetectScene != SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal() || !ProductConfig.isSuperNightLiteShowAnim)) {
                    if (mNightCheckDetectScene != SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal()) {
                        info.setNightmode(0);
                    }
                } else {
                    commonParameterBuilder.setIModuleCallback(mOutputInterface);
                    enableCutBurst = true;
                }
                LogUtil.d("NcfPhotoMode", "Nightmode :" + info.getNightmode());
                captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
                // The thumbnail waits one shutter delay per queued image plus one; with 2 images
                // processing it waits 3 delays.
                captureHolder.setThumbnailParam(NightModeHelper.SHUTTER_DELAY * (NtCameraManager.getProcessingImages() + 1));
                commonParameterBuilder.setShutterType(enableCutBurst ? 1 : 0);
                commonParameterBuilder.setNightDetectScene(mNightCheckDetectScene);
                float[] evArray = NightModeHelper.getEvArray(mNightCheckDetectScene, isFrontCam());
                commonParameterBuilder.setNightEvArray(evArray);
                onNightPreCapture(mPreviewResult, mNightCheckDetectScene, evArray.length, captureHolder);
                boolean finalEnableCutBurst = enableCutBurst;
                final CaptureHolder finalChooser = captureHolder;
                return NcfCaptureEngineFactory.getInstance().getSuperNightCaptureEngine(commonParameterBuilder.build(),
                        null,
                        getOneShotPreviewFrameListener(captureHolder),
                        null,
                        null,
                        new NcfAlgoPostTask.OnPostTaskProcessListener() {
                            @Override
                            public void onPostProcessTaskCompleted(final JpegData data) {
                                LogUtil.e("NcfPhotoMode", "onPostAlgoCompleted " + data + ", sessionId :" + finalChooser.getSessionId());
                                optimizeCapturePerformance(finalChooser.getSessionId(), false);
                                updatePhotoToStorage(finalChooser.getSessionId(), data);
                            }

                            @Override
                            public void onPostProcessFailed(final String failMsg) {
                                handleProcessFail(failMsg);
                            }
                        },
                        collector -> {
                            LogUtil.i("NcfPhotoMode", "takeNcfNightCapture: data collected");
                            optimizeCapturePerformance(finalChooser.getSessionId(), true);

                            // stop the shutter animation once all night frames are collected
                            if (finalEnableCutBurst) {
                                mOutputInterface.postMessageToUi(10303, null, 0, 0);
                            }
                        }, null).processCapture();

            } else if (isSuperResolutionOn()) {
                // Super resolution uses its engine for cut mode 0 or 1 and the single-frame engine
                // otherwise.
                commonParameterBuilder.setShutterType(0);
                commonParameterBuilder.setSensorRect(sensorSize);
                captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
                int cutMode = CaptureFilter.getInstance().getAlgorithmCutMode();
                if ((cutMode == 0) || (cutMode == 1)) {
                    commonParameterBuilder.setEnableCut(cutMode == 1);
                    return NcfCaptureEngineFactory.getInstance().getSRCaptureEngine(commonParameterBuilder.build(),
                            null,
                            getOneShotPreviewFrameListener(captureHolder),
                            null,
                            null,
                            null).processCapture();
                }
                return NcfCaptureEngineFactory.getInstance().getSingleCaptureEngine(commonParameterBuilder.build(),
                        null,
                        getOneShotPreviewFrameListener(captureHolder),
                        null,
                        null).processCapture();
            } else if (isZoomOn != 1 && ProductConfig.isSupportMMFOffline) {
                captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
                float currentLux = SettingCharacteristics.getLuxIndex(mPreviewResult);
                // Above lux index 380 the request gets custom tuning hint 33 with ZSL off, and the
                // thumbnail waits for the collected frames instead of the preview frame.
                if (currentLux > 380) {
                    SettingCharacteristics.trySetHintForCustomTuning(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 33);
                    SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
                    captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
                }
                int cutMode = CaptureFilter.getInstance().getAlgorithmCutMode();
                if ((cutMode == 0) || (cutMode == 1)) {
                    commonParameterBuilder.setEnableCut(cutMode == 1);
                    return NcfCaptureEngineFactory.getInstance().getMMFCaptureEngine(commonParameterBuilder.build(),
                            null,
                            getOneShotPreviewFrameListener(captureHolder),
                            null,
                            null,
                            null).processCapture();
                }
                return NcfCaptureEngineFactory.getInstance().getSingleCaptureEngine(commonParameterBuilder.build(),
                        null,
                        getOneShotPreviewFrameListener(captureHolder),
                        null,
                        null).processCapture();
            }
        }

        return false;
    }

    /**
     * Up-scaling is needed for high picture size, or on the front camera when the product
     * downscales captures of this size.
     */
    protected boolean needUpscale(Size snapSize) {
        return mHighPicSzOn || (isFrontCam() && ProductConfig.isSupportFrontCaptureDownScale(snapSize.getWidth(), snapSize.getHeight()));
    }


    /**
     * Snapshot while recording: the MMF engine captures with no thumbnail, and the result is
     * marked as a snapshot before it replaces the session's storage entry.
     */
    private boolean takeVideoSnapshot(CaptureRequest.Builder builder, DataCollector.ExtraBuilder extraExtraBuilder) {
        LogUtil.d("NcfPhotoMode", "onShutterButtonClick, takeVideoSnapshot");
        int cameraId = mModuleReference.getSettingProxy().getCameraId();
        int physicalCameraId = Utils.getPhysicalCameraId(mPhysicalIds, mPreviewResult, cameraId);
        CaptureHolder captureHolder = extraExtraBuilder.build().getCaptureHolder();
        final Size yuvSize = captureHolder.getYuvImageCapture().getPictureSize();
        boolean upScale = needUpscale(yuvSize);
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.NONE);

        NcfCaptureCommonParameter.Builder builder1 = new NcfCaptureCommonParameter.Builder()
                .setPreviewCaptureResult(mPreviewResult)
                .setPhysicalCameraId(physicalCameraId)
                .setBeautyLevel(mBeautyLevel)
                .setCommonDebugDesc(getCommonDebugDesc())
                .setHighPicSzOn(mHighPicSzOn)
                .setHighDefinitionOn(mIsHighDefinitionOn)
                .setCameraCharacteristics(mModuleReference.getSettingProxy().getCameraCharacteristics(physicalCameraId))
                .setIsFrontCam(isFrontCam())
                .setFilterId(getFilterWithColorMode())
                .setModeImpl(this)
                .setDebugMode(mDebugMode)
                .setLogicalCameraId(cameraId)
                .setSessionType(getSessionType())
                .setUltraHdrOn(mUltraHdrOn)
                .setWaterMarkStatus(getWaterMarkStatus() > 0)
                .setIModuleRequester(mModuleRequester)
                .setDataExtraBuilder(extraExtraBuilder)
                .setAlgoHandler(mModuleReference.getHandler())
                .setCaptureBuilder(builder)
                .setRawImageCapture(extraExtraBuilder.build().getCaptureHolder().getRawImageCapture())
                .setSessionId(captureHolder.getSessionId())
                .setMirror(isMirror() ? 1 : 0);
        if (upScale) {
            builder1.setOutputSize(captureHolder.getYuvImageCapture().getUpScaleSize());
        } else {
            builder1.setOutputSize(captureHolder.getRawImageCapture().getPictureSize());
        }
        return NcfCaptureEngineFactory.getInstance().getMMFCaptureEngine(
                builder1.build(), null,
                getOneShotPreviewFrameListener(captureHolder),
                null, null,
                new NcfAlgoPostTask.OnPostTaskProcessListener() {
                    @Override
                    public void onPostProcessTaskCompleted(JpegData data) {
                        LogUtil.e("NcfPhotoMode", "onPostAlgoCompleted " + data);
                        data.setUltraHdrOrSnapShut(true);
                        updatePhotoToStorage(captureHolder.getSessionId(), data);
                    }

                    @Override
                    public void onPostProcessFailed(String msg) {
                        handleProcessFail(msg);
                    }
                }
        ).processCapture();
    }

    /**
     * Document snapshot: a single JPEG without thumbnail, which takeJpegImageCapture crops to the
     * document before storing.
     */
    private boolean takeDocSnapshot(DataCollector.Extra extra, CaptureRequest.Builder builder) {
        LogUtil.d("NcfPhotoMode", "onShutterButtonClick, takeDocSnapshot");
        extra.getCaptureHolder().setThumbnailStrategy(ThumbnailStrategy.NONE);
        mModuleReference.getCameraDataTracking().trackingData("capture_info", getCommonCaptureDataTrackingInfo().toString());
        return takeJpegImageCapture(extra.getCaptureHolder(), builder, "");
    }

    /**
     * Document capture through an algorithm task with note detection followed by JPEG encoding;
     * the encoded JPEG is stored directly and the task output is closed afterwards.
     */
    private boolean takeNoteDetectPicture(CaptureRequest.Builder builder, DataCollector.ExtraBuilder extraExtraBuilder) {
        LogUtil.d("NcfPhotoMode", "onShutterButtonClick, takeNoteDetectPicture");
        extraExtraBuilder.build().getCaptureHolder().setThumbnailStrategy(ThumbnailStrategy.NONE);
        CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();
        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(1,false);
        algoPostTask.setExtra(extraExtraBuilder.build());

        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.NoteDetect, new NoteDetectNode.NodeInput().setNoteDetectStatus(1));
        trackingInfo.addAlgorithm(IAlgoNode.AlgoName.NoteDetect.name());

        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
        trackingInfo.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());

        algoPostTask.setCompletedListener(output -> {
            LogUtil.e("NcfPhotoMode", "takeNoteDetectPicture onPostAlgoCompleted getResultJpegData:" + output);
            LogUtil.e("NcfPhotoMode", "takeNoteDetectPicture onPostAlgoCompleted getResultJpegData:" + output.getResultJpegData());
            addPhotoToStorage(output.getResultJpegData());
            output.close();
        });
        mModuleReference.getCameraDataTracking().trackingData("doc_corrective_capture", trackingInfo.toString());
        return takeYuvImageCapture(builder, algoPostTask,false);
    }

    private boolean takeYuvImageCapture(CaptureRequest.Builder builder, AlgoPostTask algoPostTask, boolean setTuning) {
        return takeYuvImageCapture(builder, algoPostTask, setTuning, null);
    }

    /**
     * Builds one request per image the task expects. With tuning, only the first request keeps the
     * tuning target: the target is removed from the builder before each later build. For 4 images,
     * request 1 has both targets and requests 2 to 4 only the YUV target.
     */
    private boolean takeYuvImageCapture(CaptureRequest.Builder builder, AlgoPostTask algoPostTask, boolean setTuning, final MotionPhotoRecord motionPhotoRecord) {
        final CaptureHolder captureHolder = algoPostTask.getExtra().getCaptureHolder();
        if (setTuning) {
            captureHolder.getYuvImageCapture().configCaptureRequestBuilderWithTuningImage(builder);
        } else {
            captureHolder.getYuvImageCapture().configCaptureRequestBuilder(builder);
        }
        List<CaptureRequest> requests = new ArrayList<>();
        for (int i = 0; i < algoPostTask.getImageCount(); i++) {
            // only the first request of the burst carries the tuning image target
            if (setTuning && i != 0) {
                builder.removeTarget(captureHolder.getYuvImageCapture().getTuningImageSurface());
            }
            requests.add(builder.build());
        }

        return takeYuvImageCapture(requests, algoPostTask, setTuning, motionPhotoRecord);
    }

    /**
     * Runs the burst and feeds the task: each capture result and image is added to it, tuning
     * images go to the tuning slot, and a failed capture marks the holder failed and removes its
     * storage entry.
     */
    private boolean takeYuvImageCapture(List<CaptureRequest> requests, AlgoPostTask algoPostTask, boolean setTuning, final MotionPhotoRecord motionPhotoRecord) {
        final CaptureHolder captureHolder = algoPostTask.getExtra().getCaptureHolder();
        LogUtil.d("NcfPhotoMode", "onShutterButtonClick, takeYuvImageCapture");

        CaptureCallback captureListener = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult totalCaptureResult) {
                LogUtil.i("NcfPhotoMode", "onCaptureCompleted: yuvImageCapture, zsl" + totalCaptureResult.get(CaptureResult.CONTROL_ENABLE_ZSL) + ",sid=" + captureHolder.getSessionId());
                if (mIsMotionCaptureAction && mMotionManager != null) {
                    mMotionManager.onPendingTakeMotionPhoto();
                }
                algoPostTask.addTotalCaptureResult(totalCaptureResult);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i("NcfPhotoMode", "onCaptureFailed: yuvImageCapture,sid=" + captureHolder.getSessionId());
                if (mIsMotionCaptureAction && mMotionManager != null) {
                    mMotionManager.onMotionActionFail(motionPhotoRecord);
                }
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i("NcfPhotoMode", "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid=" + captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i("NcfPhotoMode", "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid=" + captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                captureHolder.setCaptureFailed(true);
                deletePhotoFromStorage(captureHolder.getSessionId());
                LogUtil.i("NcfPhotoMode", "updateCaptureFailed: +++++++++++");
            }
        };

        ImageCapture.OnImageAvailableListener imageAvailableListener = (reader, sid) -> {
            ImageReaderReference.ImageReference image = reader.acquireNextImage();
            if (image != null) {
                algoPostTask.addImage(new ImageBuffer(image));
            } else {
                LogUtil.d("NcfPhotoMode", "warning return image is null");
            }

        };

        ImageCapture.OnImageAvailableListener tuningImageAvailableLister = setTuning ? (reader, sid) -> {
            ImageReaderReference.ImageReference image = reader.acquireNextImage();
            if (image != null) {
                algoPostTask.addTuningImage(new ImageBuffer(image));
            } else {
                LogUtil.d("NcfPhotoMode", "warning return image is null");
            }
        } : null;

        OneShotPreviewFrameListener oneShotPreviewFrameListener = getOneShotPreviewFrameListener(captureHolder);
        return captureHolder.getYuvImageCapture().captureBurstEx(requests, captureListener,
                imageAvailableListener, oneShotPreviewFrameListener, mModuleReference.getHandler(),
                false, 0,
                tuningImageAvailableLister
        );
    }

    /**
     * Remosaic capture uses the JPEG stream without a thumbnail; the JPEG replaces the session's
     * storage entry.
     */
    private boolean takeRemosaicPicture(DataCollector.Extra extra, CaptureRequest.Builder builder) {
        LogUtil.d("NcfPhotoMode", "onShutterButtonClick, takeRemosaicPicture");
        extra.getCaptureHolder().setThumbnailStrategy(ThumbnailStrategy.NONE);
        mModuleReference.getCameraDataTracking().trackingData("capture_info", getCommonCaptureDataTrackingInfo().toString());
        return takeJpegImageCapture(extra.getCaptureHolder(), builder, "");
    }

    /**
     * Runs the note engine synchronously on the preview thread. Corners are stored as top-left,
     * bottom-left, bottom-right, top-right. When a document is found they are sent to the UI as
     * text like "10x20,10x400,300x400,300x20" with arg1 1. Otherwise the text is empty and arg1 is
     * 0.
     */
    private void detectPreviewData(ByteBuffer bufferY, ByteBuffer bufferU, ByteBuffer bufferV,
                                   int width, int height, int strideY, int strideU) {

        if (!mDocDetectionOn.get()) {
            LogUtil.d("NcfPhotoMode","detectPreviewData mDocDetectionOn = false ");
            return;
        }
        NoteDetectUtil.detectVerticesVideoNoteEngine(bufferY, bufferU, bufferV, width, height, strideY, strideU, false,
                mNoteDetecPreviewPoint);
        Point[] points = new Point[4];
        points[0] = new Point(mNoteDetecPreviewPoint.ptTopLeftX, mNoteDetecPreviewPoint.ptTopLeftY);
        points[1] = new Point(mNoteDetecPreviewPoint.ptBottomLeftX, mNoteDetecPreviewPoint.ptBottomLeftY);
        points[2] = new Point(mNoteDetecPreviewPoint.ptBottomRightX, mNoteDetecPreviewPoint.ptBottomRightY);
        points[3] = new Point(mNoteDetecPreviewPoint.ptTopRightX, mNoteDetecPreviewPoint.ptTopRightY);

        boolean result = hasFoundDocument(points, mPreviewWidth, mPreviewHeight, false);
        if (LogUtil.isLoggable(Log.VERBOSE)) {
            LogUtil.i("NcfPhotoMode", "scanPreviewData: found = " + result);
        }
        if (result) {
            mScanResult = points;
        } else {
            mScanResult = null;
        }
        StringBuilder builder = new StringBuilder();
        if (mScanResult != null) {
            for (int i = 0; i < 4; i++) {
                builder.append(points[i].x).append("x").append(points[i].y);
                if (i < 3) {
                    builder.append(",");
                }
            }
        }
        if (mDocDetectionOn.get()) {
            mOutputInterface.postMessageToUi(10300, builder.toString(), result ? 1 : 0, 0);
        } else {
            mOutputInterface.postMessageToUi(10300, null, 0, 0);
        }
    }

    /**
     * Night capture throttle. Each collecting session is added. Removing one does nothing while
     * others remain. For example, with A and B collecting, A finishing keeps 20 fps and B
     * finishing restores 30 fps. Preview FPS is 5 to 20 while throttled, and analysis skips every
     * third frame.
     */
    protected void optimizeCapturePerformance(String sessionId, boolean enable) {
        LogUtil.d("NcfPhotoMode", "start " + enable + ",mCaptureSessions:" + mCaptureSessions);
        if (enable) {
            mCaptureSessions.add(sessionId);
        } else {
            mCaptureSessions.remove(sessionId);
        }
        if (!mCaptureSessions.isEmpty() && !enable) {
            LogUtil.d("NcfPhotoMode", " returned mCaptureSessions:" + mCaptureSessions);
            return;
        }
        mPreviewFrameDetectInterval = enable ? 3 : 0;
        try {
            if (mIsStillInPhotoMode) {
                mModuleReference.getPreviewRequestBuilder().set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        new Range<>(5, enable ? 20 : 30));
                mModuleRequester.updatePreview(true);
            }
        } catch (Exception e) {
            LogUtil.w("NcfPhotoMode", "optimizeCapturePerformance  warning:" + e);
        }

    }

    /**
     * Builds the debug suffix from the latest preview result. B2D is AE element 11 when the array
     * has more than 11 entries. BV, DR and OE are elements 3, 4 and 9, zero-padded to 3, 5 and 5
     * digits when there are at least 10 entries. For example, element 3 = 7.2 prints "007".
     */
    protected String getCommonDebugDesc() {
        int previousAi = previousSceneType;
        float[] expPercent = mHdrDetectionHelper.getExpPercent();
        float[] conVal = mHdrDetectionHelper.getConVal();
        float aeCustomAdrcGain = SettingCharacteristics.getAdrcGain(mPreviewResult);
        float luxIndex = SettingCharacteristics.getLuxIndex(mPreviewResult);
        SettingCharacteristics.getIR(mPreviewResult);

        double bug2do = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED, 0.0);

        float[] aeCustomCalcInfo = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
        return String.format(Locale.ENGLISH, "_luxindex_%.2f_previewAdrcGain_%.2f_B2D_%.2f_AI_%d_BV_%s_DR_%s_OE_%s",
                luxIndex,
                aeCustomAdrcGain,
                aeCustomCalcInfo != null && aeCustomCalcInfo.length > 11 ? aeCustomCalcInfo[11] : 0.0f,
                previousAi,
                aeCustomCalcInfo != null && aeCustomCalcInfo.length >= 10 ? String.format("%03d", (int) aeCustomCalcInfo[3]) : "0",
                aeCustomCalcInfo != null && aeCustomCalcInfo.length >= 10 ? String.format("%05d", (int) aeCustomCalcInfo[4]) : "0",
                aeCustomCalcInfo != null && aeCustomCalcInfo.length >= 10 ? String.format("%05d", (int) aeCustomCalcInfo[9]) : "0"
        );
    }

    /**
     * Copies the preview's motion metadata into the request with ZSL and scene mode off, and
     * returns a description with lux, motion values and the HDR helper's confidence and exposure
     * figures.
     */
    private String applyMotionCapture(CaptureRequest.Builder builder) {
        LogUtil.d("NcfPhotoMode", "applyMotionCapture E");
        int motionEnable = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_ENABLE, 0);
        double motionSpeed = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED, 0.0);
        int motionSpeedLevel = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED_LEVEL, 0);

        float lux = SettingCharacteristics.getLuxIndex(mPreviewResult);
        float[] expPercent = mHdrDetectionHelper.getExpPercent();
        float[] conVal = mHdrDetectionHelper.getConVal();

        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        SettingCharacteristics.trySet(builder, SettingCharacteristics.NT_MOTION_ENABLE, motionEnable);
        SettingCharacteristics.trySet(builder, SettingCharacteristics.NT_MOTION_SPEED, motionSpeed);
        SettingCharacteristics.trySet(builder, SettingCharacteristics.NT_MOTION_SPEED_LEVEL, motionSpeedLevel);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
        String desc = String.format(Locale.ENGLISH,
                "MOTION_lux_%.2f_motion_%d_speed_%.2f_level_%d_hdrCon_%f_llhdrCon_%f_overexposedPixels_%f_UnderexposedPixels_%f",
                lux,
                motionEnable,
                motionSpeed,
                motionSpeedLevel,
                conVal[0],
                conVal[1],
                expPercent[0],
                expPercent[1]
        );
        LogUtil.d("NcfPhotoMode", "applyMotionCapture X desc:" + desc);
        return desc;
    }


    /**
     * Reprocess settings for super resolution. On QCOM the preview crop region is doubled on each
     * edge, for example (100,50,1100,800) becomes (200,100,2200,1600), and zoom is reset to 1.0
     * with ZSL off. On MTK single YUV noise reduction is requested, with a fixed crop for one
     * product.
     */
    private Map<Object, Object> getSuperResolutionReprocessMap() {
        Map<Object, Object> reprocessInfo = new HashMap<>();
        if (ProductConfig.isQCOM) {
            Rect zoomRatio = mPreviewResult.get(CaptureResult.SCALER_CROP_REGION);
            if (zoomRatio != null) {
                zoomRatio.left = 2 * zoomRatio.left;
                zoomRatio.top = 2 * zoomRatio.top;
                zoomRatio.right = 2 * zoomRatio.right;
                zoomRatio.bottom = 2 * zoomRatio.bottom;
                reprocessInfo.put(CaptureRequest.SCALER_CROP_REGION, zoomRatio);
            }
            reprocessInfo.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, mModuleRequester.getCameraId());
            reprocessInfo.put(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
            reprocessInfo.put(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
            reprocessInfo.put(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0f);
            reprocessInfo.put(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        }
        if (ProductConfig.isMTK) {
            reprocessInfo.put(SettingCharacteristics.MTK_CONTROL_CAPTURE_SINGLE_YUV_NR, 1);
            if (ProductConfig.isProductOf(ProductConfig.ProductName.P23114)){
                reprocessInfo.put(CaptureRequest.SCALER_CROP_REGION, new Rect(0, 0, 4096, 3072));
            }
        }
        return reprocessInfo;
    }

    /**
     * A filter id of 0 falls back to the color mode id when color mode is supported and set; for
     * example, filter 0 with color mode 10005 returns 10005.
     */
    protected int getFilterWithColorMode() {
        int filterId = mModuleRequester.getFilterId();
        if (filterId == 0 && ProductConfig.isSupportColorMode && mModuleRequester.getColorModeId() != -1) {
            filterId = mModuleRequester.getColorModeId();
        }
        return filterId;
    }

    /**
     * HDR counts as detected when detection or the "force" setting says so, but never while
     * recording or with EV not zero.
     */
    private boolean isHdrDetected() {
        int evIdx = mModuleReference.getFeatureManager().getEvValue();
        boolean isForceOn = "force".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key"));
        return (hdrDetectResult || isForceOn) && !mRecording && evIdx == 0;
    }

    private boolean isHdrEnable() {
        int evIdx = mModuleReference.getFeatureManager().getEvValue();
        return mModuleReference.getSettingProxy().isHdrActive() && !mRecording && !isLivePhotoOn() && evIdx == 0;
    }

    private boolean isDistortionCorrectionOn(int physicalId) {
        return Utils.isWideAngleCam(physicalId) && !mHighPicSzOn && isSupportDistortionCorrection()
                && "on".equals(getPreferenceValueForKey("pref_distortion_correction"));
    }

    /**
     * Decides whether the scene is a motion scene. Motion needs the setting on, zoom below 2x and
     * the debug disable off. In the night lux band (daytime upper to night upper) it needs no
     * flicker, motion enabled and speed at the night threshold. In the day band (daytime lower up
     * to daytime upper) the same applies with the day threshold. Outside both, only the force flag
     * counts.
     */
    private boolean isMotionCaptureScene(TotalCaptureResult result) {
        //step0: Motion capture enable setting
        boolean motionDetectionOn = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_motion_detection_key"));
        if (!motionDetectionOn) {
            LogUtil.i(TAG, "isMotionCaptureScene: motion detection disabled");
            return false;
        }

        // step1: motion not support when zoom >= 2x
        if (getZoomRatio() >= 2.0f) {
            LogUtil.i(TAG, "isMotionCaptureScene: motion not support when zoom>=2x");
            return false;
        }

        //step2: Disable MotionCapture for debug
        if (DISABLE_MOTION_CAPTURE) {
            return false;
        }

        //step3: use HAL metadata to judge the motion scene
        byte flickerValue = SettingCharacteristics.tryGet(result, SettingCharacteristics.NT_MOTION_FLICKER, (byte) 0, true);
        int motionEnable = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_ENABLE, 0, true);
        double motionSpeed = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_SPEED, 0.0, true);
        // A mismatch between enable flag and speed is only logged; the checks below still use both
        // values.
        if ((motionEnable == 0 && motionSpeed != 0.0) || (motionEnable != 0 && motionSpeed == 0.0)) {
            LogUtil.w(TAG, "warning, motionEnable & motionSpeed does not match :" + motionEnable + ", " + motionSpeed);
        }

        //step4: AE check
        float luxIndex = SettingCharacteristics.getLuxIndex(result);
        LogUtil.i(TAG, "isMotionCaptureScene: luxIndex：" + luxIndex + ", motionEnable:" + motionEnable + ", flicker:" + flickerValue + ", motionSpeed:" + motionSpeed + ", forMotionCapture: " + FORCE_MOTION_CAPTURE);
        LogUtil.d(TAG, "motion parameters :" + NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_EV_LOW_VALUE + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD);
        //night mode
        if (luxIndex >= NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD && luxIndex <= NTCameraConfigCenter.MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD) {
            return FORCE_MOTION_CAPTURE || (flickerValue == 0 && motionEnable == 1 && motionSpeed >= NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD);
            //day mode
        } else if (luxIndex >= NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD && luxIndex < NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD) {
            return FORCE_MOTION_CAPTURE || (flickerValue == 0 && motionEnable == 1 && motionSpeed >= NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD);
        }
        return FORCE_MOTION_CAPTURE;
    }

    // Starts a motion photo capture; returns false when the motion capture cannot be taken
    private boolean takeLivePhoto(CaptureRequest.Builder builder, DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d(TAG, "onShutterButtonClick, takeLivePhoto");
        int physicalCameraId = Utils.getPhysicalCameraId(mPhysicalIds, mPreviewResult, mModuleReference.getSettingProxy().getCameraId());
        NcfCaptureCommonParameter.Builder commonParameterBuilder = new NcfCaptureCommonParameter.Builder().setPreviewCaptureResult(mPreviewResult).setPhysicalCameraId(physicalCameraId)
                .setBeautyLevel(mBeautyLevel).setCommonDebugDesc(getCommonDebugDesc()).setHighPicSzOn(mHighPicSzOn).setHighDefinitionOn(mIsHighDefinitionOn).setCameraCharacteristics(mModuleReference.getSettingProxy().getCameraCharacteristics(physicalCameraId)).setIsFrontCam(isFrontCam()).setModeImpl(this).setDebugMode(mDebugMode)
                .setLogicalCameraId(mModuleReference.getSettingProxy().getCameraId()).setSessionType(getSessionType()).setUltraHdrOn(false).setWaterMarkStatus(getWaterMarkStatus() > 0).setIModuleRequester(mModuleRequester).setDataExtraBuilder(extraBuilder).setAlgoHandler(mModuleReference.getHandler()).setCaptureBuilder(builder)
                .setRawImageCapture(extraBuilder.build().getCaptureHolder().getRawImageCapture()).setFilterId(getFilterWithColorMode()).setSessionId(extraBuilder.build().getCaptureHolder().getSessionId()).setMirror(isMirror() ? 1 : 0);

        // the output size follows the up-scale size when up-scaling is needed
        if (extraBuilder.build().getIsNeedUpScale()) {
            commonParameterBuilder.setOutputSize(extraBuilder.build().getCaptureHolder().getYuvImageCapture().getUpScaleSize());
        } else {
            commonParameterBuilder.setOutputSize(extraBuilder.build().getCaptureHolder().getRawImageCapture().getPictureSize());
        }
        if (mMotionManager != null) {
            extraBuilder.setCaptureOri(mMotionManager.getCaptureOri());
        }

        CaptureHolder captureHolder = extraBuilder.build().getCaptureHolder();

        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        captureHolder.getMakerNote().put("PROC", "MP");
        captureHolder.getMakerNote().put("MODE", "PHOTO");
        captureHolder.getDescBuilder().append("motion-photo");

        // Live photo asks for ZSL and clears the custom tuning hint; remosaic turns noise
        // reduction on.
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
        SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, null);

        int remosaicChoice = SettingCharacteristics.tryGet(builder, SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY, 0, false);
        if (remosaicChoice > 0) {
            SettingCharacteristics.setNoiseReduction(builder, true);
        }
        mIsMotionCaptureAction = false;
        // The manager decides whether a motion photo can start now; when it refuses, nothing is
        // captured and false is returned.
        mIsMotionCaptureAction = mMotionManager.onPendingTakeMotionPhoto();
        if (!mIsMotionCaptureAction) {
            return false;
        }
        // When the record's queue is empty, the motion action ends, and the orientation update
        // skipped during the action is applied.
        MotionPhotoRecord.MotionListener motionListener = (isQueueClear) -> {
            LogUtil.i(TAG, "onMotionPhotoDataReady, mIsMotionCaptureAction = " + mIsMotionCaptureAction + ", isQueueClear = " + isQueueClear);
            if (isQueueClear && mIsMotionCaptureAction && mModuleReference != null) {
                mModuleReference.getFeatureManager().onMotionActionEnd();
                mIsMotionCaptureAction = false;
                if (mMotionManager != null) {
                    if (null != mModuleReference) {
                        mMotionManager.onOrientationChanged(mModuleReference.getSettingProxy().getDisplayOrientation());
                    }
                }
            }
        };
        MotionPhotoRecord mRecord = mMotionManager.onCaptureStart(motionListener);
        mMotionManager.onMotionActionStart();

        NcfCaptureCommonParameter commonParameter = commonParameterBuilder.build();
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);

        float luxIndex = SettingCharacteristics.getLuxIndex(mPreviewResult);

        // Above lux index 380 the request gets tuning hint 33 with ZSL off, and the thumbnail
        // waits for the collected frames.
        if (luxIndex > 380.0f) {
            SettingCharacteristics.trySetHintForCustomTuning(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 33);
            SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
            captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
        }

        return NcfCaptureEngineFactory.getInstance().getMMFCaptureEngine(commonParameter, null, getOneShotPreviewFrameListener(captureHolder), null, null, new NcfAlgoPostTask.OnPostTaskProcessListener() {
            @Override
            public void onPostProcessTaskCompleted(JpegData jpegData) {
                LogUtil.e(TAG, "onPostAlgoCompleted " + jpegData);
                // attach the processed jpeg to the motion record
                mRecord.setPhotoData(jpegData);
                handleMotionPhotoJpegReady(captureHolder.getSessionId(), mRecord);
            }

            @Override
            public void onPostProcessFailed(String tag) {
                handleProcessFail(tag);
            }
        }).processCapture();
    }

    /**
     * Same request building as the AlgoPostTask variant, but the task is also kept in
     * mAlgoPostTask so a camera error can cancel it.
     */
    private boolean takeYuvImageCapture(CaptureRequest.Builder captureRequestBuilder, NcfAlgoPostTask algoPostTask, boolean captureTuning, MotionPhotoRecord motionPhotoRecord) {
        CaptureHolder captureHolder = algoPostTask.getExtra().getCaptureHolder();
        //yuv
        if (captureTuning) {
            captureHolder.getYuvImageCapture().configCaptureRequestBuilderWithTuningImage(captureRequestBuilder);
        } else {
            captureHolder.getYuvImageCapture().configCaptureRequestBuilder(captureRequestBuilder);
        }
        List<CaptureRequest> requestList = new ArrayList<>();
        for (int i = 0; i < algoPostTask.getImageCount(); i++) {
            // only the first request carries the tuning image target
            if(captureTuning && i != 0) {
                captureRequestBuilder.removeTarget(captureHolder.getYuvImageCapture().getTuningImageSurface());
            }
            requestList.add(captureRequestBuilder.build());
        }
        mAlgoPostTask = algoPostTask;
        return takeYuvImageCapture(requestList, algoPostTask, captureTuning, motionPhotoRecord);
    }

    private boolean takeYuvImageCapture(List<CaptureRequest> requestList, NcfAlgoPostTask algoPostTask, boolean captureTuning) {
        return takeYuvImageCapture(requestList, algoPostTask, captureTuning, null);
    }

    /**
     * Runs the burst for an NcfAlgoPostTask: results and images feed the task; failures during a
     * motion action notify the motion manager; a failed update removes the storage entry.
     */
    private boolean takeYuvImageCapture(List<CaptureRequest> requestList, NcfAlgoPostTask algoPostTask, boolean captureTuning, MotionPhotoRecord motionRecord) {
        CaptureHolder captureHolder = algoPostTask.getExtra().getCaptureHolder();
        LogUtil.d(TAG, "onShutterButtonClick, takeYuvImageCapture");
        CaptureCallback captureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: yuvImageCapture, zsl" + result.get(CaptureResult.CONTROL_ENABLE_ZSL) + ",sid=" + captureHolder.getSessionId());
                if (mIsMotionCaptureAction && mMotionManager != null) {
                    mMotionManager.onPendingTakeMotionPhoto();
                }

                algoPostTask.addTotalCaptureResult(result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: yuvImageCapture,sid=" + captureHolder.getSessionId());
                if (mIsMotionCaptureAction && mMotionManager != null) {
                    mMotionManager.onMotionActionFail(motionRecord);
                }
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i(TAG, "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid=" + captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i(TAG, "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid=" + captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                captureHolder.setCaptureFailed(true);
                deletePhotoFromStorage(captureHolder.getSessionId());
                LogUtil.i(TAG, "updateCaptureFailed: +++++++++++");
            }
        };
        ImageCapture.OnImageAvailableListener listener = (imageReaderReference, timestamp) -> {
            ImageReaderReference.ImageReference imageReference = imageReaderReference.acquireNextImage();
            if (imageReference != null) {
                algoPostTask.addImage(new ImageBuffer(imageReference));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        };
        ImageCapture.OnImageAvailableListener tuningImageAvailableListener = null;
        if (captureTuning) {
            tuningImageAvailableListener = (imageReaderReference, timestamp) -> {
                ImageReaderReference.ImageReference imageReference = imageReaderReference.acquireNextImage();
                if (imageReference != null) {
                    algoPostTask.addTuningImage(new ImageBuffer(imageReference));
                } else {
                    LogUtil.d(TAG, "warning return image is null");
                }
            };
        }

        mAlgoPostTask = algoPostTask;
        OneShotPreviewFrameListener previewFrameListener = getOneShotPreviewFrameListener(captureHolder);

        return captureHolder.getYuvImageCapture().captureBurstEx(requestList, captureCallback, listener, previewFrameListener, mModuleReference.getHandler(), false, 0, tuningImageAvailableListener);
    }

    /**
     * During a motion action the orientation recorded by the motion manager is used, so the
     * thumbnail matches the photo. The thumbnail is flipped for a front camera without mirroring.
     * When it completes, the preview image is stored and shot-to-see preview is allowed.
     */
    protected OneShotPreviewFrameListener getOneShotPreviewFrameListener(CaptureHolder captureHolder) {
        int displayOri = getDisplayOrientation();
        if (mIsMotionCaptureAction && mMotionManager != null) {
            displayOri = mMotionManager.getDisplayOri();
        }
        OneShotPreviewFrameListener previewFrameListener = ThumbnailUpdateManager.getInstance().getOneShotPreviewFrameListener(captureHolder, displayOri, isFrontCam()&& !isMirror()
                , getWaterMarkStatus() ,new ThumbnailUpdateManager.UpdateThumbListener() {
                    @Override
                    public void onComplete(CaptureHolder captureHolder) {
                        LogUtil.i(TAG, "PreviewThread :" + Thread.currentThread().getName());
                        addPreviewToStorage(captureHolder);
                        mShot2SeeAllowPreview = true;
                    }
                });
        return previewFrameListener;
    }

    /**
     * Creates the storage packet when the session has none, disables P3 for it, lets the motion
     * manager attach the video part, then stores the JPEG under the session id.
     */
    private void handleMotionPhotoJpegReady(String sessionId, MotionPhotoRecord motionRecord) {
        StoragePacket storagePacket = mStorageMap.get(sessionId);
        if (storagePacket == null) {
            storagePacket = createPhotoStoragePacket();
            mStorageMap.put(sessionId, storagePacket);
            LogUtil.i(TAG, "onShutterButtonClick: mStorageMap.put=" + mStorageMap);
        }
        storagePacket.sSupportP3 = false; // motion photo not support display p3
        mMotionManager.onCaptureDataArrivedWithLivePhoto(storagePacket, motionRecord);

        JpegData jpegData = motionRecord.getPhotoData();
        updatePhotoToStorage(sessionId, jpegData);
        mShot2SeeAllowPreview = false;
    }

    /**
     * One JPEG capture collected through a DataCollector built with counts 1 and 1. Only the first
     * result and image are used. With document detection on, the JPEG is replaced by the cropped
     * document. A thumbnail strategy other than NONE writes a new photo with EXIF; NONE updates
     * the session's existing storage entry.
     */
    private boolean takeJpegImageCapture(CaptureHolder captureHolder, CaptureRequest.Builder captureRequestBuilder, final String process) {
        LogUtil.d(TAG, "onShutterButtonClick, takeJpegImageCapture, proc: " + process + ", mDocDetectionOn:" + mDocDetectionOn);
        DataCollector collector = new DataCollector(1, 1, false, null);

        captureHolder.getJpegImageCapture().configCaptureRequestBuilder(captureRequestBuilder);

        CaptureCallback captureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: mJpegImageCapture, zsl=" + result.get(CaptureResult.CONTROL_ENABLE_ZSL));
                collector.addTotalCaptureResult(result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: mJpegImageCapture");
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i(TAG, "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid=" + captureHolder.getSessionId() + ",fn=" + frameNumber);
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i(TAG, "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid=" + captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                captureHolder.setCaptureFailed(true);
                deletePhotoFromStorage(captureHolder.getSessionId());
                collector.clearRef();
                LogUtil.i(TAG, "updateCaptureFailed: -------------");
            }
        };
        ImageCapture.OnImageAvailableListener imageAvailableListener = (imageReaderReference, timestamp) -> {
            LogUtil.i(TAG, "onImageAvailable: ");
            ImageReaderReference.ImageReference imageReference = imageReaderReference.acquireLatestImage();
            if (imageReference == null) {
                return;
            }
            byte[] bytes;
            ByteBuffer buffer = imageReference.getPlanes()[0].getBuffer();
            // A positive value is the JPEG length, so only that many bytes are copied; without it
            // the rest of the plane buffer is copied.
            if (timestamp > 0) { // timestamp carries the size of jpegImage
                bytes = new byte[timestamp]; // limit buffer size according to timestamp
            } else {
                bytes = new byte[buffer.remaining()];
            }
            buffer.get(bytes);
            ImageBuffer imageBuffer = new ImageBuffer(imageReference);
            imageBuffer.setBytes(bytes);
            collector.addImage(imageBuffer);
            imageReference.close();
        };
        collector.setCollectCompletedListener(collectedData -> {
            captureHolder.getMakerNote().put("MODE", "PHOTO");
            captureHolder.getMakerNote().put("PROC", process);

            final TotalCaptureResult totalCaptureResult = collectedData.getTotalCaptureResult().get(0);
            CapturePostProcessingCenter.addCommonMakerNote(totalCaptureResult, captureHolder.getMakerNote());

            ImageBuffer imageBuffer = collectedData.getImageBuffer().get(0);
            final JpegData jpegData = new JpegData(imageBuffer.getBytes(), System.currentTimeMillis(), imageBuffer.getWidth(), imageBuffer.getHeight());
            if (mDocDetectionOn.get()) {
                mModuleReference.getCameraDataTracking().trackingData("doc_corrective_capture", 1);
                jpegData.setBytes(saveDocDetectionImage(jpegData));
                mOutputInterface.postMessageToUi(10304, false, 0, 0);
            }
            if (captureHolder.getThumbnailStrategy() != ThumbnailStrategy.NONE) {
                addPhotoAndExifToStorage(jpegData, totalCaptureResult, 0, captureHolder.getMakerNote().build());
                mShot2SeeAllowPreview = false;
            } else {
                if (mRecording) {
                    jpegData.setUltraHdrOrSnapShut(true);
                }
                updatePhotoToStorage(captureHolder.getSessionId(), jpegData);
            }
        });

        List<CaptureRequest> captureRequests = new ArrayList<>();
        captureRequests.add(captureRequestBuilder.build());
        OneShotPreviewFrameListener previewFrameListener = getOneShotPreviewFrameListener(captureHolder);

        return captureHolder.getJpegImageCapture().captureEx(captureRequestBuilder.build(), captureCallback, imageAvailableListener, previewFrameListener, mModuleReference.getHandler());
    }

    private  void applySRCaptureRequest(CaptureRequest.Builder builder,int srMode) {
        try {
            builder.set(SettingCharacteristics.NT_SR_ENABLE, srMode);
        } catch (IllegalArgumentException e) {
            LogUtil.e("NcfPhotoMode", "onShutterButtonClick: NT_SR_ENABLE tag not exist");
        }
    }

    /**
     * LLHDR burst: the first requests use the builder's own EV, with ZSL only when compensation is
     * 0, then 3 more follow with table offsets converted to compensation steps. For a step of 1/3,
     * an offset of 2 adds 2*3/1 = 6 steps. Scene 2 uses the ultra-wide table.
     */
    private List<CaptureRequest> buildLLHDRBurstCaptureRequest(CaptureRequest.Builder builder,
                                                               CaptureResult result, int scene) {
        ArrayList<CaptureRequest> list = new ArrayList<>();
        int compensation = builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, compensation == 0);

        LogUtil.d("NcfPhotoMode",
                "MFNR Touch ev value :" + compensation);
        LogUtil.d("NcfPhotoMode", "LLHDRDebug ZSL Enable :"
                + builder.get(CaptureRequest.CONTROL_ENABLE_ZSL));
        builder.set(CaptureRequest.CONTROL_MODE,CameraMetadata.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE,
                CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
        MMFRawImageCapture.BuilderList(builder, result, list);
        for (int i = 0; i < 3; i++) {
            Rational step = getCameraCharacteristics().get(
                    CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            int value = compensation;
            if (scene == 2) {
                value += (LowLightHdrUtil.ev_array_text_uw[i] * step.getDenominator()
                        / step.getNumerator());
            } else {
                value += (LowLightHdrUtil.ev_array_text[i] * step.getDenominator()
                        / step.getNumerator());
            }
            LogUtil.i("NcfPhotoMode", "LLHDR applyRealParameters: , value" + value);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                    SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
            SettingCharacteristics.setNoiseReduction(builder, false);
            builder.set(CaptureRequest.CONTROL_MODE,CameraMetadata.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE,
                    CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
            MMFRawImageCapture.BuilderList(builder, result, list);
        }
        return list;
    }

    /**
     * Collects analytics for a capture from settings and, when present, the latest preview result
     * (CCT, ISO, IR, lux, face count).
     */
    private CaptureDataTrackingInfo getCommonCaptureDataTrackingInfo() {
        CaptureDataTrackingInfo trackingInfo = new CaptureDataTrackingInfo();
        trackingInfo.setCameraId(mModuleReference.getSettingProxy().getCameraId());
        trackingInfo.setModeId(mModeId);
        trackingInfo.setFilterId(getFilterWithColorMode());
        trackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        trackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        trackingInfo.setWaterMarkStatus(getWaterMarkStatus());
        trackingInfo.setBeautyLevel(mBeautyLevel);
        trackingInfo.setBokehLevel(-1);
        TotalCaptureResult previewResult = mPreviewResult;
        if (previewResult != null) {
            float cct = VendorTagUtil.getWbColorTemperatureValue(previewResult);
            int iso = previewResult.get(CaptureResult.SENSOR_SENSITIVITY);
            trackingInfo.setCct(cct);
            trackingInfo.setIso(iso);
            trackingInfo.setIr(SettingCharacteristics.getIR(previewResult));
            trackingInfo.setLuxIndex(SettingCharacteristics.getLuxIndex(previewResult));
            //face
            Face[] faces = previewResult.get(CaptureResult.STATISTICS_FACES);
            if (faces != null) {
                trackingInfo.setFaceNum(faces.length);
            }
        }
        trackingInfo.setHdrStatus(isHdr() ? 1 : 0);
        trackingInfo.setPreviewRatio(
                SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        trackingInfo.setOverExp(mHdrDetectionHelper.getExpPercent()[0]);
        trackingInfo.setUnderExp(mHdrDetectionHelper.getExpPercent()[1]);
        trackingInfo.setIs50Mp(mHighPicSzOn ? 1 : 0);
        trackingInfo.setIsLivePhoto(isLivePhotoOn() ? 1 : 0);
        return trackingInfo;
    }

    /**
     * LLS needs live photo and recording off, a back camera, the HAL's LLS check and a night check
     * value of at least 18.
     */
    public boolean isLLS() {
        return !isLivePhotoOn() && !mRecording
                && !isFrontCam()
                && SettingCharacteristics.isLLSEnable(mPreviewResult,
                mModuleRequester.getCameraId(), mModeId) && mNightCheckDetectScene >= 18;
    }

    /**
     * MFNR is used unless super resolution is on, but is always used while recording.
     */
    public boolean isMFNREnable() {
        return !isSuperResolutionOn() || mRecording;
    }

    public boolean isLivePhotoOn() {
        MotionManager motionManager = mMotionManager;
        return motionManager != null && motionManager.isMotionPhotoOn() && !mRecording;
    }

    public boolean isHdr() {
        return mModuleReference.getSettingProxy().isHdrActive()
                && !isLivePhotoOn()
                && !mRecording
                && mModuleReference.getFeatureManager().getEvValue() == 0;
    }

    private boolean isContinuousShotOrRecording() {
        return mRecording || mIsContinuousShooting;
    }

    /**
     * Super resolution applies on a back camera at zoom 2x or more when the product supports it
     * and high picture size is off.
     */
    private boolean isSuperResolutionOn() {
        return ProductConfig.isSupportSuperResolution
                && !isFrontCam()
                && getZoomRatio() >= 2.0f
                && !mHighPicSzOn;
    }

    protected String getHDRValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key");
    }

    protected String getAsdValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_asd_key");
    }

    protected String getFlashValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key");
    }

    protected String getMotionPhotoValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_live_photo_key");
    }

    protected String getAsdSelectValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_asd_select_result_key");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Document scanner
        previousSceneType = -1;
        init();
    }

    @Override
    public void onClose(Bundle bundle) {
        super.onClose(bundle);
        mIsStillInPhotoMode = false;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mOutputInterface.postMessageToUi(10300, null, 0,0);
        mModuleReference.getSettingProxy().checkPhotoRestriction("pref_camera_high_picture_size_key", "off");
        if (mVideoHandler.hasMessages(QuickVideoHandler.MSG_QUICK_VIDEO_START)) {
            mVideoHandler.removeMessages(QuickVideoHandler.MSG_QUICK_VIDEO_START);
        }


        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            synchronized (this) {
                mModuleReference.getImageWriterManager().closeReprocessPreviewWriter();
                if (mDecodeHandler != null) {
                    this.mDecodeHandler.sendEmptyMessage(QUIT);
                    mDecodeHandler = null;
                }
                if (mPreviewHandler != null) {
                    // RELEASE is queued before quitSafely, so it still runs before the looper
                    // stops, and join waits for the PreviewThread to end before mPreviewHandler is
                    // cleared.
                    mPreviewHandler.sendEmptyMessage(PreviewHandler.RELEASE);
                    mPreviewHandler.getLooper().quitSafely();
                    try {
                        mPreviewHandler.getLooper().getThread().join();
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
            LogUtil.i("NcfPhotoMode", "onDestroy: MotionManager = null");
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

        if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(16)) {
            // Unload to release memory resource.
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
        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            return;
        }
        synchronized (this) {
            mModuleReference.getImageWriterManager().closeReprocessPreviewWriter();
            if (mDecodeHandler != null && !mOpened) {
                this.mDecodeHandler.sendEmptyMessage(QUIT);
                mDecodeHandler = null;
            }
            if (mPreviewHandler != null) {
                mPreviewHandler.removeCallbacksAndMessages(null);
                mPreviewHandler.sendEmptyMessage(PreviewHandler.RELEASE);
                if (!mOpened) {
                    LogUtil.d("NcfPhotoMode", "quite preview handler");
                    mPreviewHandler.getLooper().quitSafely();
                    try {
                        mPreviewHandler.getLooper().getThread().join();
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

    /**
     * Creates the document scan thread and controllers and the PreviewThread only if they are
     * missing. When the scan thread already exists, a pending QUIT is removed so an earlier
     * teardown does not stop the reused thread.
     */
    private void init() {
        LogUtil.i("NcfPhotoMode", "init");
        //Document scanner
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
     * Scans the analysis buffer on the scan thread: it downscales to 256x256 into a 131072-byte
     * buffer, which exceeds the 98304 bytes a 256x256 frame needs at 1.5 bytes per pixel. It then
     * converts to ARGB, runs the controller under the scan lock, and posts the corners as text or
     * a clear message to the UI.
     */
    private void scanPreviewData() {
        YuvImage analysisBuffer = mAnalysisBuffer;
        if (analysisBuffer == null || mDSController == null) {
            LogUtil.i("NcfPhotoMode", "documentMode has release");
            return;
        }
        boolean needLog = Log.isLoggable("NcfPhotoMode", Log.DEBUG);
        if (needLog) {
            LogUtil.i("NcfPhotoMode", "start scan");
        }

        if (mScanPreviewBuffer == null) {
            mScanPreviewBuffer = new byte[131072];
        }

        if (null == mRgbData) {
            mRgbData = new int[256 * 256];
        }

        // downscale the preview frame to 256x256 before scanning
        YuvUtil.scaleNV21Data(analysisBuffer.getYuvData(), analysisBuffer.getWidth(),
                analysisBuffer.getHeight(), mScanPreviewBuffer,
                256,
                256);
        com.taltato.camera.ui.utils.Utils.I420toARGB(mScanPreviewBuffer, 256,
                256, mRgbData);

        Point[] points;
        synchronized (sDocScanLock) {
            points = mDSController.documentScan(mRgbData, 256, 256, mPreviewWidth, mPreviewHeight);
        }

        if (points != null) {
            boolean found = hasFoundDocument(points, mPreviewWidth, mPreviewHeight, needLog);
            if (LogUtil.isLoggable(Log.VERBOSE)) {
                LogUtil.v("NcfPhotoMode", "scanPreviewData: found = "+found);
            }
            if (!found) {
                mScanResult = null;
            } else {
                mScanResult = points;
            }
            StringBuilder sb = new StringBuilder();
            if (mScanResult != null) {
                for (int i = 0; i < points.length; i++) {
                    Point point = points[i];
                    sb.append(point.x).append("x").append(point.y);
                    if (i < points.length - 1) {
                        sb.append(",");
                    }
                }
            }
            if (mDocDetectionOn.get()) {
                mOutputInterface.postMessageToUi(10300, sb.toString(), found ? 1 : 0, 0);
            } else {
                mOutputInterface.postMessageToUi(10300, null, 0,0);
            }
        } else {
            LogUtil.i("NcfPhotoMode", "scan bitmap failed");
            mOutputInterface.postMessageToUi(10300, null,0, 0);
        }
    }
    /**
     * Scans the captured bitmap. When nothing is found, the last preview corners are mapped to the
     * bitmap instead. With a 3000x4000 bitmap at orientation 90 and a 640x480 preview, scaleX =
     * 3000/480 = 6.25 and scaleY = 4000/640 = 6.25, and point (x, y) becomes (3000 - 6.25y,
     * 6.25x). Returns null when neither source has corners.
     */
    public Point[] scanDocument(Bitmap bitmap, int mDisplayOrientation) {
        Point[] points;
        synchronized (sDocScanLock) {
            points = mDSController.documentScan(bitmap);
        }
        if (points == null || !hasFoundDocument(points, bitmap.getWidth(), bitmap.getHeight(), true)) {
            if (mScanResult != null) {
                // fall back to the last preview result, mapped to the bitmap's orientation and size
                points = new Point[mScanResult.length];
                Point size = new Point(bitmap.getWidth(), bitmap.getHeight());
                float scaleX = (float) size.x
                        / ((mDisplayOrientation == 0 || mDisplayOrientation == 180) ?
                        mPreviewWidth : mPreviewHeight);
                float scaleY = (float) size.y
                        / ((mDisplayOrientation == 0 || mDisplayOrientation == 180) ?
                        mPreviewHeight : mPreviewWidth);
                for (int i = 0; i < mScanResult.length; i++) {
                    if (mDisplayOrientation == 0) {
                        points[i] = new Point((int)(mScanResult[i].x * scaleX), (int)(mScanResult[i].y *
                                scaleY));
                    } else if (mDisplayOrientation == 90) {
                        int originIndex = (i + 3) % 4;
                        points[i] = new Point((int)(bitmap.getWidth()
                                - mScanResult[originIndex].y * scaleX), (int)(mScanResult[originIndex].x * scaleY));
                    } else if (mDisplayOrientation == 180) {
                        int originIndex = (i + 2) % 4;
                        points[originIndex] = new Point((int)(bitmap.getWidth()
                                - mScanResult[i].x
                                * scaleX), (int)(bitmap.getHeight() - mScanResult[i].y
                                * scaleY));
                    } else if (mDisplayOrientation == 270) {
                        int originIndex = (i + 3)%4;
                        int newIndex = (i + 2)%4;
                        points[newIndex] = new Point((int)(mScanResult[originIndex].y * scaleX),
                                (int) (bitmap.getHeight() - mScanResult[originIndex].x * scaleY));
                    }
                }
            } else {
                points = null;
            }
        }
        return points;
    }

    public Bitmap cropDocumentBitmap(Bitmap bitmap,Point[] points) {
        return mCropDSController.documentCrop(bitmap, points);
    }

    /**
     * && binds before ||, so a point counts when its x is neither 0 nor width, or its y is neither
     * 0 nor height. Corners exactly at (0,0), (0,h), (w,h) and (w,0) give false, while (5,0) gives
     * true. Without logging, the loop stops at the first counting point.
     */
    private boolean hasFoundDocument(Point[] points, int width, int height, boolean needLog) {
        boolean found = false;
        for (Point point : points) {
            if (LogUtil.isLoggable(Log.VERBOSE)) {
                LogUtil.v("NcfPhotoMode", "scan finish, result is " + point);
            }
            if (point.x != 0 && point.x != width || point.y != 0
                    && point.y != height) {
                found = true;
                if (!needLog) {
                    break;
                }
            }
        }
        return found;
    }
    /**
     * Decodes the JPEG, rotates it by its EXIF orientation, scans with that orientation, crops
     * when corners exist, and re-encodes at quality 100; the EXIF data of the original is not
     * copied into the new bytes.
     */
    private byte[] saveDocDetectionImage(JpegData data) {
        byte[] jpegByte = data.getBytes();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegByte, 0, jpegByte.length);
        int orientation = Util.getJpegExifOrientation(jpegByte);
        if (orientation != 0) {
            bitmap = BitmapUtils.rotateBitmap(bitmap, orientation, true);
        }
        Point[] points = scanDocument(bitmap, orientation);
        if (points != null) {
            bitmap = cropDocumentBitmap(bitmap, points);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG,100, stream);
        return stream.toByteArray();
    }

        @Override
        public boolean onLongPressShutterButton() {
            LogUtil.i("NcfPhotoMode", "onLongPressShutterButton" + mRecording);
            if (!isOpened()) {
                return false;
            }
            if (mRecording) {
                LogUtil.e("NcfPhotoMode", "[onLongPressShutterButton], last record not stopped!");
                return false;
            }

            if (!mModuleReference.getSettingProxy().isLongPressContinuousShot()) {
                startQuickVideoRecording();
                return true;
            }

            if (mModuleRequester.isFilterOn() || mDocDetectionOn.get() || mHighPicSzOn
                    || mModuleRequester.getColorModeId() != -1) {
                mModuleReference.getModuleOutput().postMessageToUi(10320, null, 0, 0);
                return false;
            }

            JpegImageCapture useCase = null;
            if (ProductConfig.isMTK || getZoomRatio() >= 1.0f) {
                useCase = mMainJpegImageCapture;
            } else {
                useCase = mSubJpegImageCapture;
            }
            JpegImageCapture.ContinuousShotCallback mCallback = new JpegImageCapture.ContinuousShotCallback() {
                private long mShotId;

                @Override
                public void onContinuousShotStarted() {
                    LogUtil.i("NcfPhotoMode", "onContinuousShotStarted: ");
                    mIsContinuousShooting = true;
                    mModuleReference.getSettingProxy().handleFlashStateChanged(201,
                            false);

                    // Shot id shared by all jpegs of this continuous shot.
                    mShotId = System.currentTimeMillis();
                    mModuleReference.getModuleOutput().onContinuousShotStarted();
                    playSound(3);
                }

                @Override
                public void onContinuousShotStopped() {
                    LogUtil.i("NcfPhotoMode", "onContinuousShotStopped: ");
                    mIsContinuousShooting = false;
                    mModuleReference.getModuleOutput().onContinuousShotStopped();
                    playSound(3);
                }

                @Override
                public void onContinuousShotDataReceived(JpegData jpegData, int totalPhotosCount) {
                    // Every JPEG of the burst shares mShotId, and the first one (count 1) is
                    // flagged separately when stored.
                    addPhotoToStorage(jpegData, totalPhotosCount, mShotId,
                            "", totalPhotosCount == 1);
                }

                @Override
                public Surface getPreviewSurface() {
                    return mTexturePreview.getSurface();
                }
            };

            return useCase.startContinuousShot(mCallback);
        }

        /**
         * Synchronized with stop and cancel so start and stop never interleave. It marks
         * recording, schedules the encoder start 500 ms later, requests fast video, remembers the
         * shutter sound, switches flash from on to torch, and takes audio focus with the current
         * zoom.
         */
        private synchronized void startQuickVideoRecording() {
            Log.i("NcfPhotoMode", "startQuickVideoRecording: ");

            if (mRecording) {
                return;
            }
            mRecording = true;

            // Removing MSG_QUICK_VIDEO_START first keeps at most one delayed start pending. It fires 500 ms after
            // start unless a stop or a camera id change removes it.
            mVideoHandler.removeMessages(QuickVideoHandler.MSG_QUICK_VIDEO_START);
            mModuleReference.getModuleOutput().onFbVideoStared(-1L, 30.0);
            playSound(1);
            mModuleReference.getSettingProxy()
                    .getCameraPreference("pref_asd_select_result_key").resetValue();

            mVideoHandler.sendEmptyMessageDelayed(QuickVideoHandler.MSG_QUICK_VIDEO_START, QuickVideoHandler.MSG_QUICK_VIDEO_RECORD_DELAY);

            mModuleRequester.set(SettingCharacteristics.NT_FASTVIDEO_RECORD, 1, false);
            mModuleRequester.updatePreview(false);

            // remember whether the shutter sound was on, restored when recording stops
            mShutterSoundOn = "on".equals(
                    ((ListPreference) mModuleReference.getSettingProxy().getCameraPreference(
                            "pref_shutter_sound_key")).getValue());

            // switch flash from on to torch while recording
            if (TextUtils.equals("on", getFlashValue())) {
                ((ListPreference) mModuleReference.getSettingProxy().getCameraPreference(
                        "pref_camera_flashmode_key")).setValue(
                                "torch");
                mFlashValueOverrideInQuickRecord = true;
            }

            AudioFocusManager.getAudioFocus(
                    mModuleReference.getAppContext(), this, mVideoHandler);
            AudioFocusManager.setAudioZoom(getZoomRatio(), isFrontCam());
        }

        @Override
        public synchronized void onLongPressShutterButtonCanceled() {
            LogUtil.i("NcfPhotoMode", "onLongPressShutterButtonCanceled" + mRecording);
            if (mRecording) {
                stopQuickVideoRecording();
            } else if (mMainJpegImageCapture.isPhotoLongCapturing()) {
                mMainJpegImageCapture.stopContinuousShot();
            } else if (mSubJpegImageCapture.isPhotoLongCapturing()) {
                mSubJpegImageCapture.stopContinuousShot();
            }
        }

        /**
         * Reverses startQuickVideoRecording in order: it cancels the delayed start, stops the
         * encoder through its handler, clears fast video, restores shutter sound and flash, and
         * resets audio zoom and focus. mRecording is cleared last, so isContinuousShotOrRecording
         * stays true until everything is restored.
         */
        private synchronized void stopQuickVideoRecording() {
            if (!mRecording) {
                return;
            }

            mVideoHandler.removeMessages(QuickVideoHandler.MSG_QUICK_VIDEO_START);

            mModuleReference.getModuleOutput().onFbVideoStopped();

            // MSG_QUICK_VIDEO_START is removed before MSG_QUICK_VIDEO_STOP is sent, so a pending start message is not dispatched
            // after the stop message.
            mVideoHandler.sendEmptyMessage(QuickVideoHandler.MSG_QUICK_VIDEO_STOP);

            mModuleRequester.set(SettingCharacteristics.NT_FASTVIDEO_RECORD, 0, false);
            mModuleRequester.updatePreview(false);

            final ListPreference shutterPref = ((ListPreference) mModuleReference.getSettingProxy()
                    .getCameraPreference("pref_shutter_sound_key"));
            if (mShutterSoundOn) {
                shutterPref.setValue("on");
            }

            if (mFlashValueOverrideInQuickRecord) {
                final ListPreference flashPreference = (ListPreference)
                        mModuleReference.getSettingProxy().getCameraPreference(
                                "pref_camera_flashmode_key");
                flashPreference.setValue("on");
                flashPreference.setOverrideValue(null);
                mFlashValueOverrideInQuickRecord = false;
            }

            AudioFocusManager.setAudioZoom(1.0f, isFrontCam());
            AudioFocusManager.releaseAudioFocus();
            mRecording = false;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            super.onOrientationChanged(orientation);
            // During a motion action the manager keeps its orientation; the motion listener
            // applies the current one when the action ends.
            if (mMotionManager != null && !mIsMotionCaptureAction) {
                mMotionManager.onOrientationChanged(orientation);
            }
        }

        @Override
        public boolean isCapturing() {
            boolean isCombinationImageCapturing = false;
            if (mCombinationImageCapture != null) {
                isCombinationImageCapturing = mCombinationImageCapture.isCapturing();
            }
            return super.isCapturing() ||
                    mMainRawImageCapture.isCapturing() || mSubRawImageCapture.isCapturing() ||
                    mMainJpegImageCapture.isCapturing() || mSubJpegImageCapture.isCapturing() ||
                    mMainYuvImageCapture.isCapturing() || mSubYuvImageCapture.isCapturing() ||
                    mIsContinuousShooting || isCombinationImageCapturing;
        }

        @Override
        public void onZoomChanged(float ratio) {
            super.onZoomChanged(ratio);
            if (mRecording) {
                AudioFocusManager.setAudioZoom(ratio, isFrontCam());
            }
            final CaptureRequest.Builder builder = mModuleReference.getPreviewRequestBuilder();
            if (builder != null && mSrOn != isSuperResolutionOn()) {
                mSrOn = configPreviewSrTag(builder);
            }

            // disable document result text in ultrawide camera
            if (ratio < 1.0f && !ProductConfig.isSupportDetectDocUW) {
                boolean needClearAsdResult = false;
                if (mAsdResultText) {
                    mAsdResultText = false;
                    needClearAsdResult = true;
                }
                if (mDocDetectionOn.get()) {
                    mDocDetectionOn.set(false);
                    CameraPreference asdPreference = mModuleReference.getSettingProxy()
                            .getCameraPreference("pref_asd_select_result_key");
                    asdPreference.resetValue();
                    needClearAsdResult = true;
                }
                if (needClearAsdResult) {
                    mOutputInterface.postMessageToUi(10301
                            , Boolean.valueOf(true), -1, 0);
                    mOutputInterface.postMessageToUi(10300
                            , null, 0, 0);
                    mHasClearAsdResult = true; // to clear asd scene result
                    previousSceneType = -1;
                }
            }
            mHdrDetectionHelper.onZoomChanged(ratio);
            // update preview parameter if necessary when zoom changed
            if (ProductConfig.isSupportTeleViewHelper && !isFrontCam()) {
                mTeleViewHelperPreview.setPreviewRequest(ratio, mPreviewHandler);
            }
        }

        /**
         * Only QCOM sets the vendor tag and returns the new state; every other platform, or a
         * missing tag, returns false.
         */
        private boolean configPreviewSrTag(CaptureRequest.Builder builder) {
            boolean superResolutionOn = isSuperResolutionOn();
            if (builder != null) {
                try {
                    // the super resolution tag is only set on qcom
                    if (ProductConfig.isQCOM) {
                        builder.set(SettingCharacteristics.NT_SR_ENABLE, superResolutionOn ? 1 : 0);
                        LogUtil.i("NcfPhotoMode", "configPreviewSrTag: " + superResolutionOn);
                        return superResolutionOn;
                    }
                } catch (IllegalArgumentException e) {
                    LogUtil.w("NcfPhotoMode", "configPreviewSrTag: ", e);
                }
            }
            return false;
        }

        protected boolean isSupportQrScanning() {
            return ProductConfig.isSupportQRScanning && !mFrontCam
                    && "on".equals(mModuleReference.getSettingProxy()
                    .getPreferenceValueFromKey("pref_qrcode_key"));
        }

        @Override
        public void onPause() {
            LogUtil.i("NcfPhotoMode", "onPause: ");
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
        public void onCameraIdWillChange(final int aNewCameraId) {
            super.onCameraIdWillChange(aNewCameraId);
            if (mModuleReference == null) {
                return;
            }
            // keep a night scene selection; otherwise reset the asd selection when
            // switching to the front camera, or to the wide angle camera while text is detected
            CameraPreference pref = mModuleReference.getSettingProxy()
                    .getCameraPreference("pref_asd_select_result_key");
            if (pref == null) {
                LogUtil.w("NcfPhotoMode", "onCameraIdWillChange: CameraPreference KEY_ASD_SELECT_KEY null");
                return;
            }
            String asdName = pref.getValue();
            if (AsdHelper.AsdSceneType.NIGHT.getTypeName().equals(asdName)) {
                return;
            }
            mAsdOn = false;
            if (isFrontCam()
                    || (Utils.isWideAngleCam(aNewCameraId) && (AsdHelper.AsdSceneType.TEXT.getTypeName()
                    .equals(asdName) || mAsdResultText))) {
                mOutputInterface.postMessageToUi(10301, true, -1, 0);
                pref.resetValue();
                mModuleReference.getSettingProxy().checkPhotoRestriction(
                        "pref_camera_high_picture_size_key", "off");
            }
            mAsdResultText = false;
        }

        @Override
        public void onCameraIdChanged(int newCameraId) {
            // A camera switch drops a mask result so the new camera starts without the mask key.
            super.onCameraIdChanged(newCameraId);
            // A camera switch drops the pending MSG_QUICK_VIDEO_START from quick recording.
            if (mVideoHandler.hasMessages(QuickVideoHandler.MSG_QUICK_VIDEO_START)) {
                mVideoHandler.removeMessages(QuickVideoHandler.MSG_QUICK_VIDEO_START);
            }
            mMaskDetected = false;
        }

        @Override
        public boolean isModeAllowPreviewPhoto() {
            Log.i("NcfPhotoMode", "isModeAllowPreviewPhoto: " + mShot2SeeAllowPreview);
            return mShot2SeeAllowPreview;
        }

        /**
         * Replaces any writer with one that draws into the preview surface texture with 5 buffers;
         * the local Surface is released after the writer is created.
         */
        private void initImageWriter(SurfaceTexture capturedExposureSurfaceTexture) {
            synchronized (mImageWriterLock) {
                if (mImageWriter != null) {
                    mImageWriter.close();
                }
                Surface writerSurface = new Surface(capturedExposureSurfaceTexture);
                mImageWriter = ImageWriterReference.newInstance(writerSurface, 5);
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
         * Checks the volatile writer without the lock first, then again under it, since
         * releaseImageWriter may clear it in between. When no writer takes the frame, the
         * reference is decremented and false is returned.
         */
        private boolean enqueueImageWriter(
                ImageReaderReference.ImageReference imageReference) {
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
            boolean needCheckMotion = false;
            if (!mRecording && mMotionManager != null && mMotionManager.isMotionPhotoOn()) {
                needCheckMotion = true;
            }
            if (needCheckMotion) {
                long lastPreviewTimeStamp = SystemClock.elapsedRealtime() - mPreviewChangedTimeStamp;
                long threshold = 1000;
                boolean isTimeout = Math.abs(lastPreviewTimeStamp) >= threshold;
                LogUtil.d("NcfPhotoMode", "isModePreCaptureReady: " + lastPreviewTimeStamp);
                return isTimeout;
            }
            return true;
        }

        @Override
        public void onEvChange(int step, int ev, int evFlag) {
            super.onEvChange(step, ev, evFlag);
            mPreviewChangedTimeStamp = SystemClock.elapsedRealtime();
        }


        /**
         * Returns true only when no capture is running, the raw denoise dump rule allows parallel
         * shots, motion photo can shoot, every NcfAlgoPostTask has collected its frames, and the
         * parent allows capture.
         */
        private boolean isCapturingStatus() {
            if (isCapturing()) {
                return false;
            }

            if (ProductConfig.sDisableShot2shotForRddDumpOpen && RawDeepDenoiseNode.isDumpOpen()
                && !AlgoPostTask.isQueueEmpty()
               ) {
                LogUtil.i("NcfPhotoMode", "return for RDD dump open disable parallel capture");
                return false;
            }

            if (mMotionManager != null && mMotionManager.isMotionPhotoOn()
                    && !mMotionManager.isCurrentCanTakeMotionPhoto()) {
                return false;
            }

            // for queue control.
            if (!NcfAlgoPostTask.Factory.isAllTaskCollected()) {
                return false;
            }

            return super.isCaptureAccessible();
        }

        @Override
        public boolean isUserActionAccessible() {
            return isCapturingStatus();
        }

        private boolean isSupportDistortionCorrection() {
            return ProductConfig.isSupportDistortionCorrection;
        }

        @Override
        protected boolean isPostProcessingFull() {
            // Full when the parent says so, or otherwise when the night helper reports its queue
            // full.
            if (!super.isPostProcessingFull()) {
                return mSuperNightHelper != null
                            && mSuperNightHelper.isPostProcessingFull() ? true : false;
            }
            return true;
        }

        private boolean isFrontHdrTouchEv(CaptureRequest.Builder builder) {
            boolean frontHdrTouchEv = mModuleReference.getFeatureManager().getEvValue() > 0
                    && isFrontCam();
            return frontHdrTouchEv;
        }

        /**
         * Motion capture is possible only with flash not "torch", "on" or "led" and motion photo
         * not already on.
         */
        private boolean isSupportMotionCapture() {
            String flashValueStatus = getFlashValue();
            boolean canTakeMotionPhoto = !(flashValueStatus.equals("torch")
                  || flashValueStatus.equals("on")
                  || flashValueStatus.equals("led"));
            boolean isMotionOn = mMotionManager != null && mMotionManager.isMotionPhotoOn();
            LogUtil.d("NcfPhotoMode", "isSupportMotionCapture : " + canTakeMotionPhoto + ","
                    + isMotionOn);
            return canTakeMotionPhoto && !isMotionOn;
        }

        /**
        * Converts an ARGB image to YUV420 NV21
        *
        * @param yuv420sp
        * The output NV21 image
        * @param argb
        * The ARGB input image
        * @param width
        * The width of the image
        * @param height
        * The height of the image
        */
        static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
            final int frameSize = width * height;

            int yIndex = 0;
            int uvIndex = frameSize;
            int index = 0;
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int r = (argb[index] & 0xff0000) >> 16;
                    int g = (argb[index] & 0xff00) >> 8;
                    int b = (argb[index] & 0xff) >> 0;
                    // rgb to yuv
                    int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    // clip y
                    yuv420sp[yIndex++] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255 : y));
                    // interleaved v and u for every second pixel of every second row
                    if (j % 2 == 0 && index % 2 == 0) {
                        yuv420sp[uvIndex++] = (byte) ((v < 0) ? 0 : ((v > 255) ? 255 : v));
                        yuv420sp[uvIndex++] = (byte) ((u < 0) ? 0 : ((u > 255) ? 255 : u));
                    }
                    index++;
                }
            }
        }

        /**
         * Copies the Y plane and then the V plane, starting at rowStride*height, into one buffer.
         * The buffer is sized rowStride*height + uvRowStride*height: with strides of 1920 and a
         * height of 1080 that is 4147200 bytes. The given packet is reused only when capacity,
         * width and height all match, and the position is reset to 0 for the reader.
         */
        public static QrCodeDetectionManager.QrPacket yuvImageToQrPacket(
                Image img, QrCodeDetectionManager.QrPacket reuse) {

            Image.Plane[] planes = img.getPlanes();
            planes[0].getBuffer().remaining();

            int rowStride = planes[0].getRowStride();
            int uvRowStride = planes[1].getRowStride();

            planes[1].getBuffer().remaining();

            int width = img.getWidth();
            int height = img.getHeight();

            int targetBufferSize = rowStride * height + uvRowStride * height;

            if (reuse == null
                    || reuse.getCapacity() != targetBufferSize
                    || reuse.getWidth() != width
                    || reuse.getHeight() != height) {
                reuse = new QrCodeDetectionManager.QrPacket(targetBufferSize, width, height);
                LogUtil.d("NcfPhotoMode", "[yuvImageToQrPacket]: create new qr packet: " + reuse);
            }

            ((Buffer) reuse.yuvBuffer).clear();
            reuse.yuvBuffer.put(img.getPlanes()[0].getBuffer());

            ((Buffer) reuse.yuvBuffer).position(rowStride * height);
            reuse.yuvBuffer.put(img.getPlanes()[2].getBuffer());

            ((Buffer) reuse.yuvBuffer).position(0);

            return reuse;
        }

        /**
         * Eight identical requests with fast noise reduction, no platform MFNR, no ZSL and motion
         * off; the builder is changed in place and keeps these settings afterwards.
         */
        private List<CaptureRequest> buildMotionRpsBurstCaptureRequest(
                CaptureRequest.Builder builder) {
            List<CaptureRequest> captureRequestList = new ArrayList<>();
            // 8 burst requests with fast noise reduction, mfnr, zsl and motion disabled
            for (int i = 0; i < 8/*numFrameExpected*/; ++i) {
                builder.set(CaptureRequest.NOISE_REDUCTION_MODE,
                        CaptureRequest.NOISE_REDUCTION_MODE_FAST);
                SettingCharacteristics.setPlatformMfnrRequest(builder, false);
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL,
                        false);
                builder.set(SettingCharacteristics.NT_MOTION_ENABLE,
                        0);
                captureRequestList.add(builder.build());
            }
            return captureRequestList;
        }

        @Override
        public void handleUiMessage(int cmd, final int arg1, final Object arg2) {
            switch (cmd) {
                case 10501:
                    LogUtil.d("NcfPhotoMode", "satZooming:" + arg1);
                    mSatZooming = (arg1 == 1);
                    if (!mSatZooming) {
                        mNeedCheckZoomRatio = true;
                    }
                    mModuleRequester.set(SettingCharacteristics.NT_SAT_ZOOM_ENABLE,
                            (byte) (mSatZooming ? 1 : 0), true);
                    break;
                case 10504:
                    LogUtil.i("NcfPhotoMode", "cmd ui shut down  mRecording: " + mRecording);
                    if (mRecording) {
                        stopQuickVideoRecording();
                    }
                    break;
                case 10507:
                    LogUtil.d("NcfPhotoMode", "handleUiMessage: CMD_SETTING_RESTORE");
                    previousSceneType = -1;
                    if (mDocDetectionOn.get()) {
                        mDocDetectionOn.set(false);
                    }
                    break;
                default:
                    break;
            }
        }



    /**
     * After a SAT zoom, capture waits until the preview zoom is within 0.03 of the target. A
     * target of 2.0 with preview 1.98 differs by 0.02 and clears the check, while 1.95 keeps
     * blocking; a missing result or zoom value also blocks.
     */
    private boolean isSatZooming() {
        if(mSatZooming) {
            LogUtil.i(TAG, "isSatZooming");
            return true;
        }
        if(mNeedCheckZoomRatio) {
            TotalCaptureResult rst = mPreviewResult;
            if (rst != null) {
                Float previewZoom = rst.get(CaptureResult.CONTROL_ZOOM_RATIO);
                float targetZoom = getZoomRatio();
                LogUtil.i(TAG, "isSatZooming: previewZoom=" + previewZoom + ",targetZoom=" + targetZoom);
                if (null != previewZoom &&
                        Math.abs(targetZoom - previewZoom) <= 0.03F) {
                    mNeedCheckZoomRatio = false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }


    /**
     * Keeps only sizes within 0.03 of 4:3, for example 4000x3000 but not 4000x2250, and returns
     * the first kept size; at least one size must match, since subList(0, 1) needs an element.
     */
    private Size getDownScaleSize() {
        Size[] sizes = mModuleReference.getSettingProxy().getSettingCharacteristics().
                getSupportPictureSizes(ImageFormat.JPEG);
        Size qcfaSize = mModuleReference.getSettingProxy().getSettingCharacteristics().getQCFASize();
        if (qcfaSize != null) {
            sizes = SettingUtils.filterQCFASizes(sizes, qcfaSize);
        }
        List<Size> supportRatioList = new ArrayList<>();
        int length = sizes.length;
        for (int i = 0; i < length; i++) {
            Size size = sizes[i];
            double dif = Math.abs(1.3333
                    - (double) size.getWidth() / (double) size.getHeight());
            if (dif <= 0.03F) {
                supportRatioList.add(size);
            }
        }
        supportRatioList = supportRatioList.subList(0, 1);
        Collections.reverse(supportRatioList);
        return supportRatioList.get(0);
    }

    /**
     * True only when the product downscales front captures and width/height is within 0.03 of
     * 1.3333, as for 4000x3000.
     */
    private boolean isRemosaicDownScale(int width, int height) {
        if (!ProductConfig.isSupportFrontCaptureDownScale) {
            return false;
        }
        double dif = Math.abs(1.3333 - (double) width / (double) height);
        if (dif <= 0.03F) {
            return true;
        }
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        LogUtil.i(TAG, "onAudioFocusChange: " + focusChange);
    }



    @Override
    public boolean isChangeModeAccessible() {
        return super.isChangeModeAccessible() && MMFRawImageCapture
                        .getMMFOfflineCount() == 0;
    }

    @Override
    public void onCameraError() {
        super.onCameraError();
        if (mAlgoPostTask != null && !mAlgoPostTask.isStatusAfter(NcfAlgoPostTask.Status.COLLECTED)){
            mAlgoPostTask.cancel();
        }
    }

    @Override
    public boolean isSupportBurstCapture() {
        return true;
    }

    /**
     * Runs on the main looper and holds the mode weakly, so a queued message after the mode is
     * gone does nothing.
     */
    static final class QuickVideoHandler extends Handler {
        public static final int MSG_QUICK_VIDEO_START = 10010;
        public static final int MSG_QUICK_VIDEO_STOP = 10011;
        public static final int MSG_QUICK_VIDEO_RECORD_DELAY = 500;

        private final WeakReference<NcfPhotoMode> weakReference;

        public QuickVideoHandler(NcfPhotoMode ncfPhotoMode, Looper looper) {
            super(looper);
            weakReference = new WeakReference<>(ncfPhotoMode);
        }

        @Override
        public void handleMessage(Message msg) {
            NcfPhotoMode ncfPhotoMode = weakReference.get();
            if (ncfPhotoMode == null) {
                return;
            }

            // Start builds the encoder lazily, opens a temporary video URI, and rotates by 180 for
            // an unmirrored front camera (90 becomes 270 and 270 becomes 90). Recording starts on
            // the render thread so the encoder shares that thread's current EGL context. A missing
            // descriptor or a NullPointerException abandons the start.
            if (msg.what == MSG_QUICK_VIDEO_START) {
                try {
                    if (null == ncfPhotoMode.mMovieEncoder) {
                        ncfPhotoMode.mMovieEncoder = new TextureMovieEncoder(
                                ncfPhotoMode.mModuleReference.getAppContext(), ncfPhotoMode.mEncoderListener);
                    }

                    int mCameraId = ncfPhotoMode.mModuleReference.getSettingProxy().getCameraId();
                    int width =  ncfPhotoMode.mPreviewSize.getWidth();
                    int height = ncfPhotoMode.mPreviewSize.getHeight();
                    int bitrate = SubModeUtil.getVideoBitrate(width, height, mCameraId);

                    StorageManagerInterface storage = ncfPhotoMode.mModuleReference.getStorageProxy();
                    Uri uri = storage.generateVideoTempUri(Utils.getFileMimeType(2), storage.isSdcardMounted());
                    ParcelFileDescriptor pfd = storage.getPFDFromUri(uri);
                    if (pfd == null) {
                        return;
                    }
                    FileDescriptor fileDescriptor = pfd.getFileDescriptor();
                    ncfPhotoMode.mVideoFD = pfd;
                    ncfPhotoMode.mVideoUri = uri;
                    int orientation = ncfPhotoMode.mModuleReference.getSettingProxy().getDisplayOrientation();
                    boolean isMirror = ncfPhotoMode.isMirror();
                    if (ncfPhotoMode.isFrontCam() && !isMirror) { // selfie needs rotation
                        if (90 == orientation) {
                            orientation += 180;
                        } else if (270 == orientation) {
                            orientation -= 180;
                        }
                    }

                    Location location = ncfPhotoMode.mModuleReference.getSettingProxy().getCurLocation();
                    boolean isFrontCamera = ncfPhotoMode.isFrontCam();
                    int finalOrientation = orientation;
                    ncfPhotoMode.mModuleRequester.postToRenderThread(()->{
                        LogUtil.i(TAG, "handle MSG_QUICK_VIDEO_START: " + ncfPhotoMode.mMovieEncoder);
                        EncoderConfig config = new EncoderConfig(null, fileDescriptor, height,
                                width, bitrate, isFrontCamera, isMirror,
                                EGL14.eglGetCurrentContext(), finalOrientation, location);
                        ncfPhotoMode.mMovieEncoder.startRecording(config);
                    });
                    ncfPhotoMode.mShortVideoRealRecording = true;
                    return;
                } catch (NullPointerException e) {
                    return;
                }
            }

            // When the start never ran, stop only removes the pending start; otherwise the encoder
            // is stopped and dropped on the render thread, which triggers onMovieEncodeCompleted.
            if (msg.what == MSG_QUICK_VIDEO_STOP) {
                if (!ncfPhotoMode.mShortVideoRealRecording) {
                    removeMessages(MSG_QUICK_VIDEO_START);
                    return;
                }
                ncfPhotoMode.mModuleRequester.postToRenderThread(()-> {
                    ncfPhotoMode.mMovieEncoder.stopRecording();
                    ncfPhotoMode.mMovieEncoder = null;
                });
                ncfPhotoMode.mShortVideoRealRecording = false;
            }
        }
    }

    /**
     * Runs on the PreviewThread and owns detector setup: INIT enables analysis once the session is
     * configured, RELEASE disables it and frees detectors, UPDATE applies preference changes, and
     * INIT_IMAGE_WRITER creates the beauty writer.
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
                    if (isSupportQrScanning() && mQrCodeDetectionManager == null) {
                        QrCodeDetectionManager qrCodeDetectionManager = new QrCodeDetectionManager(mModuleReference, mModuleRequester);
                        qrCodeDetectionManager.init();
                        mQrCodeDetectionManager = qrCodeDetectionManager;
                    }
                    boolean isfrontCam = isFrontCam();
                    // ASD is on only for a back camera with the setting on and ASD settings
                    // supported, when document detection or a set color mode needs it.
                    mAsdOn = "on".equals(getAsdValue()) &&
                            !isfrontCam && (ProductConfig.isSupportDetectDoc
                            || (ProductConfig.isSupportColorMode
                            && -1 != mModuleRequester.getColorModeId()))
                            && ProductConfig.isSupportSettingAsd;
                    if (mAsdOn) {
                        SceneDetectionUtil.initSceneDetection();
                        SceneDetectionUtil.setThreshold(Integer.parseInt(getPreferenceValueForKey("pref_camera_asd_threshold")));
                    } else {
                        SceneDetectionUtil.release();
                    }
                    mMaskDetectionOn = isfrontCam && "on".equals(getPreferenceValueForKey("pref_camera_mask_detection")) && ProductConfig.isSupportMaskDetection;
                    if (mMaskDetectionOn) {
                        MaskDetectionUtil.init(true);
                    } else {
                        MaskDetectionUtil.unInit();
                    }
                    mHdrDetectionHelper.init();
                    if(isfrontCam){
                        if (ProductConfig.isPhotoSupportBeautyFront){
                            BeautyShotUtil.Init();
                            String beauty = getPreferenceValueForKey("pref_portrait_beauty_key");
                            if(beauty != null){
                                mBeautyLevel = Integer.parseInt(beauty);
                                BeautyShotUtil.InitParams(0, mBeautyLevel, 0,0,0,isFrontCam());
                            }
                        }
                    }
                    if (ProductConfig.isSupportDetectDoc) {
                        LogUtil.i(TAG, "init createNoteEngine ret: " + NoteDetectUtil.createNoteEngine());
                    }
                    // Set last, so the frame listener never analyses before every detector above
                    // is ready.
                    mPreviewInit = true;
                    break;
                case RELEASE:
                    // Cleared first, so frames arriving during teardown go down the early-exit
                    // path.
                    mPreviewInit = false;
                    SceneDetectionUtil.release();
                    MaskDetectionUtil.unInit();
                    mHdrDetectionHelper.uninit();
                    mYuvPreview.release();
                    mTeleViewHelperPreview.release();
                    releaseImageWriter();
                    if (mQrCodeDetectionManager != null) {
                        mQrCodeDetectionManager.unInit();
                    }

                    if (ProductConfig.isSupportDetectDoc) {
                        LogUtil.i(TAG, "onDestroy destroyNoteEngine ret: " + NoteDetectUtil.destroyNoteEngine());
                    }
                    break;
                case UPDATE:
                    String sharedPreferenceValue = (String) msg.obj;
                    if (sharedPreferenceValue != null) {
                        // The color mode and ASD rows both recompute ASD, and the ASD row also resets the last scene
                        // type.
                        if (msg.arg1 == SettingKeys.ROW_SETTING_COLOR_MODE
                              || msg.arg1 == SettingKeys.ROW_SETTING_ASD
                        ) {
                            // Turning ASD off resets a selection other than AUTO or NIGHT and
                            // hides the badge.
                            if (msg.arg1 == SettingKeys.ROW_SETTING_ASD) {
                                previousSceneType = -1;
                            }

                            mAsdOn = "on".equals(getAsdValue()) &&
                                  !isFrontCam() && (ProductConfig.isSupportDetectDoc
                                  || (ProductConfig.isSupportColorMode
                                  && -1 != mModuleRequester.getColorModeId()))
                                  && ProductConfig.isSupportSettingAsd;

                            if (mAsdOn) {
                                SceneDetectionUtil.initSceneDetection();
                                SceneDetectionUtil.setThreshold(Integer.parseInt(getPreferenceValueForKey("pref_camera_asd_threshold")));
                            } else {
                                // ASD is off: reset any selected scene other than auto or night.
                                String preAsdSelectValue = getAsdSelectValue();
                                if (!AsdHelper.AsdSceneType.AUTO.getTypeName().equals(preAsdSelectValue)
                                        && !AsdHelper.AsdSceneType.NIGHT.getTypeName().equals(preAsdSelectValue)){
                                    mOutputInterface.postMessageToUi(10301,
                                            true, -1, 0);

                                    mModuleReference.getSettingProxy()
                                            .getCameraPreference("pref_asd_select_result_key").resetValue();
                                }
                                SceneDetectionUtil.release();
                            }
                        }
                        if(msg.arg1 == SettingKeys.ROW_SETTING_MASK_DETECTION) {
                            mMaskDetectionOn = isFrontCam() && "on".equals(sharedPreferenceValue);
                            if(mMaskDetectionOn) {
                                MaskDetectionUtil.init(true);
                            } else {
                                MaskDetectionUtil.unInit();
                            }
                        } else if(msg.arg1 == SettingKeys.ROW_SETTING_ASD_RESULT) {
                            previousSceneType = -1;
                        } else if (msg.arg1 == SettingKeys.ROW_SETTING_CAMERA_ID) {
                            if (!Utils.isFrontCamera(Integer.parseInt(sharedPreferenceValue))) {
                                LogUtil.i(TAG, "handleMessage: " + "ROW_SETTING_CAMERA_ID");
                                releaseImageWriter();
                            }
                        }
                        else if(msg.arg1 == SettingKeys.ROW_SETTING_PORTRAIT_BEAUTY) {
                            mBeautyLevel = Integer.parseInt(sharedPreferenceValue);
                            BeautyShotUtil.InitParams(0,mBeautyLevel,0,0,0,isFrontCam());
                        }

                        if (mHdrDetectionHelper != null) {
                            mHdrDetectionHelper.onSharedPreferenceChanged(SettingKeys.getKeyByIndex(msg.arg1), sharedPreferenceValue);
                        }
                        // Switching QR on creates the manager once; switching it off, or any case
                        // where scanning is not supported, tears it down.
                        if (msg.arg1 == SettingKeys.ROW_SETTING_QRCODE) {
                            if (isSupportQrScanning() && mQrCodeDetectionManager == null) {
                                QrCodeDetectionManager qrCodeDetectionManager = new QrCodeDetectionManager(mModuleReference, mModuleRequester);
                                qrCodeDetectionManager.init();
                                mQrCodeDetectionManager = qrCodeDetectionManager;
                            } else {
                                if (mQrCodeDetectionManager != null) {
                                    mQrCodeDetectionManager.unInit();
                                    mQrCodeDetectionManager = null;
                                }
                            }
                        }
                    }
                    break;
                case INIT_IMAGE_WRITER:
                    LogUtil.i(TAG, "handleMessage: INIT_IMAGE_WRITER");
                    SurfaceTexture surfaceTexture = (SurfaceTexture)msg.obj;
                    initImageWriter(surfaceTexture);
                    break;
            }
        }
    }
}
