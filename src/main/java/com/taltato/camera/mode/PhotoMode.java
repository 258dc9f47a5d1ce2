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
import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.rawhdr.RawSTHDRUtil;
import com.taltato.algolib.scenedetection.SceneDetectionUtil;
import com.taltato.algolib.superresolution.SuperResolutionUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.filter.Effects;
import com.taltato.camera.mode.QrCode.QrCodeDetectionManager;
import com.taltato.camera.mode.motion.MotionManager;
import com.taltato.camera.mode.motioncapture.MotionCaptureHelper;
import com.taltato.camera.mode.strater.LsdInterface;
import com.taltato.camera.mode.usecase.CombinationImageCapture;
import com.taltato.camera.mode.usecase.MMFRawImageCapture;
import com.taltato.camera.pipeline.AlgoPolicy.PolicyScene;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.camera.pipeline.boost.CpuScheduler;
import com.taltato.camera.pipeline.node.BaseAlgoNode;
import com.taltato.camera.pipeline.node.BeautyNode;
import com.taltato.camera.pipeline.node.DistortionCorrectionNode;
import com.taltato.camera.pipeline.node.FilterNode;
import com.taltato.camera.pipeline.node.HALJpegEncodeNode;
import com.taltato.camera.pipeline.node.Hdr5Node;
import com.taltato.camera.pipeline.node.IAlgoNode.AlgoName;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.camera.pipeline.node.NightNode;
import com.taltato.camera.pipeline.node.NoteDetectNode;
import com.taltato.camera.pipeline.node.PortraitRepairNode;
import com.taltato.camera.pipeline.node.RawDeepDenoiseNode;
import com.taltato.camera.pipeline.node.RemovePurpleEdgeNode;
import com.taltato.camera.pipeline.node.ReprocessNode;
import com.taltato.camera.pipeline.node.STRawHdrNode;
import com.taltato.camera.pipeline.node.SuperResolutionNode;
import com.taltato.camera.pipeline.node.UltraHdrNode;
import com.taltato.camera.pipeline.node.UpscaleNode;
import com.taltato.camera.pipeline.node.WaterMarkNode;
import com.taltato.camera.pipeline.node.YuvHdrNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.camera.ui.uicontext.MutualExclusionSwitchUtil;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.Hdr5EvData;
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
import com.taltato.common.setting.SettingCharacteristics.NightSceneMode;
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

/**
 * Registered as the audio focus listener while a quick video records; focus changes are only
 * logged.
 */
public class PhotoMode extends AbstractModeImpl
        implements AudioManager.OnAudioFocusChangeListener{
    private static final String TAG = "PhotoMode";
    /**
     * Name of a system property. The constructor reads the same name into
     * SUPPORT_FORCE_DETECT_DOC, which makes the frame analysis report scene 12 whenever its
     * scene-detection branch runs.
     */
    private static final String FORCE_OPEN_DOC_DETECT_PROP = "com.taltato.camera.algo.doc";
    /**
     * Frame count of the HDR motion burst in takeMotionPicture, read once when the class loads,
     * default 2. Only the last frame of the burst gets the low motion EV, so with 2 frames the EV
     * list is [0, low].
     */
    private static final int MOTION_IMAGE_NUM =
            android.os.SystemProperties.getInt("com.taltato.camera.motioncapture.imagenum", 2);
    /**
     * When this property is true, isMotionCaptureScene returns true at any lux, flicker or speed,
     * though only after its setting, zoom and disable checks have passed.
     */
    private static final boolean FORCE_MOTION_CAPTURE =
            android.os.SystemProperties.getBoolean("com.taltato.camera.motioncapture.forcemotion", false);
    /**
     * When true, isMotionCaptureScene returns false once its setting and zoom checks pass, so
     * neither motion branch of onShutterButtonClick is ever taken.
     */
    private static final boolean DISABLE_MOTION_CAPTURE =
            android.os.SystemProperties.getBoolean("com.taltato.camera.motioncapture.disable", false);

    /**
     * When true, takeMotionPicture always builds the multi-frame burst and adds the YuvHdr node,
     * even when HDR was not detected or YuvHdr is restricted for the shot.
     */
    private static final boolean FORCE_MOTION_HDR =
            android.os.SystemProperties.getBoolean("com.taltato.camera.motioncapture.forcehdr", false);
    /**
     * Static, yet every constructor call reassigns it from the document-detection property; the
     * frame analysis reads it only on its scene-detection branch.
     */
    private static boolean SUPPORT_FORCE_DETECT_DOC;
    private static boolean SUPPORT_FORCE_DETECT_HDR;

        private static final int SCAN_BYTE_WIDTH = 256;
    private static final int SCAN_BYTE_HEIGHT = 256;



    /**
     * Message codes handled by DecodeHandler. DECODE_PREVIEW runs scanPreviewData on the decode
     * thread, and QUIT tears down that thread and the scanner controller.
     */
    private static final int DECODE_PREVIEW = 10001;
    private static final int QUIT = 10002;

    /**
     * Thread behind mDecodeHandler. init creates it only when null, and the QUIT handler sets it
     * to null, so the next init starts a fresh thread.
     */
    private HandlerThread mHandlerThread;
    private DecodeHandler mDecodeHandler;
    /**
     * Serialises every documentScan call on mDSController, because scanPreviewData runs on the
     * decode thread while scanDocument can be called from another thread.
     */
    private final Object sDocScanLock = new Object();
    /**
     * Counts analysed preview frames. Document detection runs only when the count is a multiple of
     * 3, for example on frames 3, 6 and 9.
     */
    private int frameCount = 0;
    /**
     * Lazily allocated 256 x 256 scaled preview copy for scanPreviewData: 256 * 256 * 2 = 131072
     * bytes, reused across scans.
     */
    private byte[] mScanPreviewBuffer;
    public static final int DETECTION_FREQUENCY = 5;
    /**
     * True while the last scene-detection result was TEXT. onCameraIdWillChange and onZoomChanged
     * use it to clear the text result when the new lens or zoom cannot keep it.
     */
    private boolean mAsdResultText = false;
    /**
     * False while a scene result is on screen, so the clearing post (10301 with true) is sent once
     * when detection pauses rather than on every frame.
     */
    private boolean mHasClearAsdResult = true;
    /**
     * Same role as mHasClearAsdResult, for the document corners: a single 10300 post with null
     * clears them when document detection stops.
     */
    private boolean mHasClearDocResult = true;
    /**
     * Corners of the last document found in the preview, in preview pixels (mPreviewWidth x
     * mPreviewHeight), or null when none was found. scanDocument maps these onto a still image
     * when scanning the still itself finds nothing.
     */
    private Point[] mScanResult;
    /**
     * Document scanner created by init and destroyed on the decode thread by QUIT; scanPreviewData
     * returns early once it is null.
     */
    private FmuiDSController mDSController;

    /**
     * Encoder timestamp of the last processed quick-video frame. onMovieEncodeCompleted keeps the
     * file only when it is above zero, and then resets it to -1.
     */
    private long mDuration;
    /**
     * Last duration text sent to the UI. The encoder callback posts only when the formatted text
     * changes, so many frames within one second cost a single UI post.
     */
    private String mDurationStr;

    /**
     * Latest preview capture result, written by the preview CaptureCallback before any other
     * check. Frame analysis, debug text and every shutter path read it, and onShutterButtonClick
     * refuses to shoot while it is null.
     */
    protected TotalCaptureResult mPreviewResult;
    /**
     * Latest preview result that carried a non-empty Y histogram, kept only when HDR bit 2 is
     * enabled. takeRawHdrPicture needs it, and the RawHdr path is skipped while it is null.
     */
    protected TotalCaptureResult mHistPreviewResult;
    /**
     * Latest preview result whose first CCM value was present and not NaN; takeMotionPicture reads
     * its CCM for the RawDeepDenoise node.
     */
    protected TotalCaptureResult mCCMPreviewResult;

    /**
     * Created on the preview thread when QR scanning is supported, and torn down there on RELEASE
     * or when the QR setting row changes.
     */
    private QrCodeDetectionManager mQrCodeDetectionManager;
    /**
     * Atomic because preference, zoom and UI-message callbacks write it while the frame listener
     * and document detection read it. When it is true, the shutter takes the note-detect path.
     */
    private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false);
    /**
     * Elapsed realtime of the last EV or filter change, -1 until one happens.
     * isModePreCaptureReady waits 1000 ms after it for motion photos, and onPreCapture clears the
     * motion cache when a shot follows within 50 ms of it.
     */
    private volatile long mPreviewChangedTimeStamp = -1L;
    /**
     * Whether HDR detection on the last analysed frame was positive. The preview callback uses it
     * for night and motion decisions, and isHdrDetected uses it at the shutter.
     */
    private boolean hdrDetectResult = false;
    /**
     * Chooses between RawSuperResolutionHelper and SRModeHelper in the constructor, and between
     * their input streams in configInputStream.
     */
    private final boolean isRawSuperResolution = ProductConfig.isSupportRawSuperResolution;
    private final boolean isSupportRawSuperResolutionSensorZoom = ProductConfig.isSupportRawSuperResolutionSensorZoom;

    /**
     * Cleared on close and whenever the module preference is not "photo". Preview-request updates
     * from callbacks are skipped while it is false, so a mode that is leaving does not push
     * requests.
     */
    private volatile boolean mIsStillInPhotoMode = true;

    /**
     * Scene id last posted to the UI, with -1 meaning none. Frame analysis posts only when the new
     * result differs, so setting it back to -1 forces the next result to be posted again.
     */
    private int previousSceneType = -1;
    /**
     * Night scene ordinal decided by the preview callback, NONE during continuous shot, recording
     * or motion photo. configOutputStream resets it to 0, and the shutter paths treat any value
     * above 0 as night.
     */
    private int mNightCheckDetectScene = 0;
    /**
     * 0 means no preview frame is skipped for detection. optimizeCapturePerformance sets it to 3
     * while night post-processing runs, so every third analysed frame is skipped.
     */
    private int mPreviewFrameDetectInterval = 0;

    /**
     * Session ids of night captures whose frames are collected but whose post-processing has not
     * finished. It is copy-on-write because task listeners add and remove ids from other threads.
     */
    private final Set<String> mCaptureSessions = new CopyOnWriteArraySet<>();
    /**
     * Reused output of the preview note engine; detectPreviewData reads its four corners after
     * each call.
     */
    private NoteDetectUtil.ArcSoftNoteEngineQuadPackage mNoteDetecPreviewPoint = new NoteDetectUtil.ArcSoftNoteEngineQuadPackage();
    /**
     * Temporary video target set by QuickVideoHandler on start. The encoder listener deletes the
     * Uri when nothing usable was written, and then clears both fields.
     */
    private Uri mVideoUri;
    private ParcelFileDescriptor mVideoFD;
    /**
     * Set when the ultra HDR preference recreates the session, and cleared on the first preview
     * frame afterwards.
     */
    private boolean isRecreateSessionP3 = false;

    // Scans preview data for a document and stops the document-detection thread, releasing the
    // scanner controller
    private final class DecodeHandler extends Handler {
        /**
         * Becomes false on QUIT and is never set back to true, so messages that arrive after
         * teardown are ignored and the frame listener stops looking for pending decodes.
         */
        private boolean isRunnable = true;
        DecodeHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the decode thread; every message is dropped once isRunnable is false.
         */
        @Override
        public void handleMessage(Message message) {
            if(!isRunnable) return;
            super.handleMessage(message);
            switch (message.what) {
              case DECODE_PREVIEW:
                scanPreviewData();
              break;
              case QUIT:
                // The flag is cleared first so no later message reaches the controller, then the
                // looper is told to quit, and only then is the scanner destroyed. Any exception is
                // logged and skips the rest of the teardown.
                try{
                    isRunnable = false;
                    mHandlerThread.getLooper().quit();
                    mHandlerThread = null;
                    mDSController.destroy();
                    mDSController = null;
                }catch (Exception e){
                    LogUtil.e(TAG, "DecodeHandlerThread quit failed");
                }
              break;
            }
        }
    }

    /**
     * Texture encoder for the quick video. QuickVideoHandler creates it on start and sets it to
     * null on the render thread after stopRecording.
     */
    private TextureMovieEncoder mMovieEncoder;
    /**
     * True from startQuickVideoRecording until stopQuickVideoRecording. While it is true the
     * shutter takes a video snapshot, and HDR, live photo and LLS are off.
     */
    private volatile boolean mRecording;
    /**
     * Whether preview scene detection runs. It is computed on the preview thread in INIT and on
     * updates of the ASD or color-mode rows.
     */
    private boolean mAsdOn;
    /**
     * Tuning scene code sent with capture hints: 5 for FLOWER, 4 for GOURMET and 0 otherwise.
     * Frame analysis updates it only when isSupportFoodAndFlowerNewTuningTag is set.
     */
    private int   mAsdSceneType;
    /**
     * Static copy of the shutter-sound setting, taken when quick video starts;
     * stopQuickVideoRecording sets the preference back to "on" when this was true.
     */
    private static boolean mShutterSoundOn = true;
    /**
     * Front beauty level from the portrait-beauty preference. A value above 0 on the front camera
     * adds the Beauty node to the capture chains.
     */
    private int mBeautyLevel = 0;

    /**
     * Guards creation, closing and queuing of mImageWriter, which happen on the preview thread, in
     * configOutputStream and in the frame listener.
     */
    public static final Object mImageWriterLock = new Object();
    /**
     * Present only on the front-beauty preview path, after INIT_IMAGE_WRITER. While it is set,
     * each preview frame is beauty-processed and queued into it instead of being released.
     */
    private volatile ImageWriterReference mImageWriter;
    private volatile PreviewHandler mPreviewHandler;
    /**
     * Size of the last analysed preview frame. It is also the coordinate space of mScanResult, and
     * it is zeroed on a picture-size change, in init and on release.
     */
    private int mPreviewWidth;

    private int mPreviewHeight;
    /**
     * High picture size on a back camera. It enables upscaling, turns off super resolution and
     * distortion correction, and blocks continuous shot.
     */
    private boolean mHighPicSzOn ;
    /**
     * Refreshed at every shutter press from the ultra HDR preference and config switch; read by
     * needUltraHdr and by the raw HDR and night encoder choice.
     */
    private boolean mUltraHdrOn ;
    /**
     * Last value written into the preview NT_SR_ENABLE tag; onZoomChanged rewrites the tag only
     * when super resolution turns on or off.
     */
    private boolean mSrOn ;
    /**
     * Front camera with the high-definition preference on; it gates the PortraitRepair node.
     */
    private boolean mIsHighDefinitionOn;
    /**
     * Front camera with mask detection enabled; set on the preview thread.
     */
    private boolean mMaskDetectionOn;
    /**
     * Mask state last sent in NT_MASK_DETECTED_KEY. configPreview copies it into new preview
     * requests, and pause or a camera change clear it.
     */
    private boolean mMaskDetected;
    /**
     * True only after the delayed start message has started the encoder, so a stop that arrives
     * earlier just drops the pending start.
     */
    private boolean mShortVideoRealRecording;

    /**
     * Preview size given to configOutputStream; quick video takes its encoder size from it.
     */
    private Size mPreviewSize;
    /**
     * YUV analysis stream size: the supported YUV size closest to half the preview, or the preview
     * size when none fits. It is posted to the UI on the first frame.
     */
    private Size mAnalysisSize;
    /**
     * Lazily allocated 256 x 256 ARGB buffer (65536 ints) that scanPreviewData hands to the
     * scanner.
     */
    private int[] mRgbData;
    private YuvImage mAnalysisBuffer;
    /**
     * True between the preview handler's INIT and RELEASE; frame analysis is skipped while it is
     * false.
     */
    private boolean mPreviewInit;

    /**
     * Built anew for each HDR5 shot; isCapturing counts it as busy while it captures.
     */
    private CombinationImageCapture mCombinationImageCapture;

    /**
     * True from the start of a live-photo capture until its motion data arrives. While it is true,
     * orientation updates to MotionManager are held back and thumbnails use MotionManager's
     * rotation.
     */
    private boolean mIsMotionCaptureAction;

    private final TexturePreview mTexturePreview;
    private final YuvPreview mYuvPreview;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;

    /**
     * Analyses preview YUV frames delivered through the handler given in configPreview. Frames
     * that may not be analysed are passed on or released. The rest drive QR, rater, night and
     * scene, tuning tag, HDR, raw HDR, document and mask detection, and each frame finally goes to
     * the front-beauty ImageWriter or is released. The whole callback holds this listener's
     * monitor.
     */
    private final YuvPreview.OnImageAvailableListener mPreviewYuvListener = new YuvPreview.OnImageAvailableListener() {

        // Outputs of SceneDetectionUtil for the top three candidates, shown only in the debug
        // text.
        private int[] sceneType = new int[3];
        private int[] sceneRating = new int[3];

        // Frames skipped since the last mask detection. After the first frame, detection runs when
        // the count has reached 5, which is once every 6 frames.
        private int maskCount = 0;
        // Consecutive frames without a mask while a mask is marked; three in a row clear the mask
        // key.
        private int maskOffCount = 0;
        // True until the first mask-detection frame, which runs at once but does not set
        // mMaskDetected.
        private boolean mMaskDetectionInit = true;

        private int asdCount = 0;
        // Counts frames that passed the readiness gate. The AF lens upload waits for 60 of them,
        // and the skip interval is taken modulo this count.
        private int mPreviewFrameCount = 0;

        @Override
        public void onImageAvailable(ImageReaderReference reference) {
            synchronized (this) {
                // Only the newest image matters; with none ready, the callback does nothing.
                ImageReaderReference.ImageReference imageRef = reference.acquireLatestImage();
                if (imageRef == null) {
                    return;
                }

                // The base class is told about every frame, including frames that are not
                // analysed.
                onFrameAvailable();

                // Not ready, pausing, unfocused or in continuous shot: no analysis. While the
                // camera is open and not pausing, the frame still goes to the ImageWriter so the
                // front-beauty preview keeps moving; otherwise it is closed here.
                if (!mPreviewInit || !isOpened() || prePause || !mWindowFocused || mIsContinuousShooting) {
                    if (!prePause && isOpened() && mImageWriter != null) {
                        enqueueImageWriter(imageRef);
                    } else {
                        imageRef.close();
                    }
                    return;
                }
                // Recording or pause: any scene or document result on screen is cleared once and
                // the scene is reset to AUTO, so it is posted afresh when analysis resumes.
                boolean isCaptuerFrame = isContinuousShotOrRecording() || mIsPause;
                boolean isCapturing = isCapturing();

                if (isCaptuerFrame) {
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

                // only every mPreviewFrameDetectInterval-th frame is skipped from detection
                int frameIndex = ++mPreviewFrameCount;
                // Example: with an interval of 3, frames 3, 6 and 9 are skipped; with an interval
                // of 0, only capturing skips. The non-short-circuit | evaluates both sides.
                boolean skipDetectFrame = isCapturing | (mPreviewFrameDetectInterval != 0 && frameIndex % mPreviewFrameDetectInterval == 0);

                // After 60 counted frames, and when an upload is due, the AF lens status from the
                // preview result is recorded and the upload timestamp refreshed.
                if (ProductConfig.isSupportAfLensStatusTracking
                        && AfLensDataUploadUtils.isNeedUpload() && mPreviewFrameCount >= 60) {
                    int afLensStatus = SettingCharacteristics.getAFLensStatus(mPreviewResult);
                    AfLensDataUploadUtils.updateAfLensDataUploadTimeStamp();
                    NTCameraDataTracking.getInstance().trackingData("af_lens_status", afLensStatus);
                }

                if (!isCaptuerFrame && !skipDetectFrame) {
                    TotalCaptureResult previewResult = mPreviewResult;
                    // QR detection runs only with a preview result whose lux index is below
                    // sQrcodeDetectThreshold.
                    if (isSupportQrScanning() && mQrCodeDetectionManager != null && previewResult != null
                            && SettingCharacteristics.getLuxIndex(previewResult) < ProductConfig.sQrcodeDetectThreshold) {
                        mQrCodeDetectionManager.process(imageRef);
                    }

                    // Maps display orientation to analysis orientation. Front: 0 to 270, 90 to
                    // 180, 180 to 90, 270 to 0. Back: add 90, so 270 becomes 0. Front values
                    // outside these four are left as they are.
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
                            default:
                                break;
                        }
                    } else {
                        displayOrientation = (displayOrientation + 90) % 360;
                    }

                    // The size is refreshed on every analysed frame, which keeps document
                    // coordinates in step with the stream.
                    mPreviewWidth = imageRef.getWidth();
                    mPreviewHeight = imageRef.getHeight();
                    ByteBuffer mYBuffer = imageRef.getPlanes()[0].getBuffer();
                    ByteBuffer mUBuffer = imageRef.getPlanes()[1].getBuffer();
                    ByteBuffer mVBuffer = imageRef.getPlanes()[2].getBuffer();
                    // Only the U plane's row stride is passed on; the detectors take it as the
                    // stride for both chroma planes.
                    int mPreviewYRowStride = imageRef.getPlanes()[0].getRowStride();
                    int mPreviewURowStride = imageRef.getPlanes()[1].getRowStride();

                    if (ProductConfig.isSupportRaterDetect) {
                        LsdInterface.getInstance().detProcess(isFrontCam(), imageRef, displayOrientation, mPreviewResult, mScoreUpdateListener);
                    }

                    // -1 stands for no preview result; these three values feed only HDR detection.
                    float mLuxIndex = -1;
                    float mAdrcGain = -1;
                    float mIR = -1;
                    if (previewResult != null) {
                        mLuxIndex = SettingCharacteristics.getLuxIndex(previewResult);
                        mAdrcGain = SettingCharacteristics.getAdrcGain(previewResult);
                        mIR = SettingCharacteristics.getIR(previewResult);
                    }
                    // On a camera with several physical ids, the recommended master id from the
                    // preview result replaces the logical id, so the night and HDR checks use the
                    // streaming lens.
                    int currentCameraId = mModuleRequester.getCameraId();
                    String[] physicalIds = mPhysicalIds;
                    if (physicalIds != null && physicalIds.length > 1 && previewResult != null) {
                        currentCameraId = SettingCharacteristics.getRecommendMasterCameraId(previewResult);
                    }
                    boolean needUpdatePreview = false;
                    String asdResult = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_asd_select_result_key");
                    // Starts at the previous scene, so when the ASD selection is not AUTO nothing
                    // below changes it, and only the tuning tag and HDR detection use it.
                    int sceneResult = previousSceneType;

                    if (AsdHelper.AsdSceneType.AUTO.getTypeName().equals(asdResult)) {
                        // Night wins over scene detection, but only outside live photo and when
                        // bokeh night is allowed.
                        boolean nightDetected = !isLivePhotoOn()
                                && SettingCharacteristics.isNightSceneDetected(previewResult, currentCameraId, mModeId)
                                && MutualExclusionSwitchUtil.canTakeBokehNight();
                        if (nightDetected) {
                            sceneResult = AsdHelper.AsdSceneType.NIGHT.getId();
                            String defaultColorMode = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_color_mode_key");
                            // With a color mode selected, and night being a color-mode scene, the
                            // color-mode preference is forced to "10004".
                            if (!"-1".equals(defaultColorMode)
                                    && AsdHelper.AsdSceneType.isColorModeScene(sceneResult)) {
                                mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_color_mode_key", "10004");
                            }
                            mHasClearAsdResult = false;
                        } else if (mAsdOn) {
                            // Scene detection proper, reached only when mAsdOn was set on the
                            // preview thread.
                            boolean hasFaces = false;
                            boolean isB2dHigh = false;
                            float[] aeCalcInfo = null;
                            if (previewResult != null) {
                                aeCalcInfo = SettingCharacteristics.tryGet(previewResult,
                                        SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
                                if (aeCalcInfo != null) {
                                    // Faces, and the AE calc info element at index 11 being above
                                    // 5000, are passed as hints; both stay false without that
                                    // info.
                                    hasFaces = previewResult.get(CaptureResult.STATISTICS_FACES).length > 0;
                                    isB2dHigh = aeCalcInfo[11] > 5000;
                                }
                            }
                            sceneResult = SceneDetectionUtil.getPreviewSceneResult(mYBuffer, mUBuffer, mVBuffer,
                                    mPreviewWidth, mPreviewHeight, mPreviewYRowStride, mPreviewURowStride,
                                    displayOrientation, sceneType, sceneRating, hasFaces, isB2dHigh);
                            if (SUPPORT_FORCE_DETECT_DOC) {
                                sceneResult = 12;
                            }
                            String colorModeId = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_color_mode_key");
                            // A selected color mode follows the scene: a color-mode scene id s
                            // becomes the string of s + 10000, so 4 gives "10004"; any other scene
                            // gives "10000".
                            if (!"-1".equals(colorModeId)) {
                                if (AsdHelper.AsdSceneType.isColorModeScene(sceneResult)) {
                                    mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_color_mode_key",
                                            String.valueOf((sceneResult + 10000)));
                                } else {
                                    mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_color_mode_key", "10000");
                                }
                            }

                            if (mDebugMode) {
                                String debugInfo = String.format(Locale.ENGLISH, "type=[%3d,%3d,%3d] rate=[%4d,%4d,%4d] asdResult=%d B2D=%f",
                                        sceneType[0], sceneType[1], sceneType[2], sceneRating[0], sceneRating[1],
                                        sceneRating[2], sceneResult, aeCalcInfo != null ? aeCalcInfo[11] : 0f);
                                mOutputInterface.postMessageToUi(10310, debugInfo, 0, 0);
                            }
                            // Night found by the scene detector becomes AUTO, because night is
                            // reported only through the earlier night check.
                            if (sceneResult == AsdHelper.AsdSceneType.NIGHT.getId()) {
                                sceneResult = AsdHelper.AsdSceneType.AUTO.getId();
                            }
                            // no text detection with a filter, or below 1x zoom when the ultra wide does not support it
                            if (sceneResult == AsdHelper.AsdSceneType.TEXT.getId() && (mModuleRequester.getFilterId() > 0
                                    || !ProductConfig.isSupportDetectDocUW && getZoomRatio() < 1.0f)) {
                                sceneResult = -1;
                            }

                            // Recorded after the TEXT filter above, so a TEXT result dropped for a
                            // filter or sub-1x zoom leaves it false.
                            mAsdResultText = sceneResult == AsdHelper.AsdSceneType.TEXT.getId();
                        } else {
                            // Neither night nor scene detection: a color mode above 10000 drops
                            // back to "10000", and a result on screen or a night result is cleared
                            // to -1.
                            if (mModuleRequester.getColorModeId() > Integer.parseInt("10000")) {
                                mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_color_mode_key", "10000");
                            }
                            if (!mHasClearAsdResult || sceneResult == AsdHelper.AsdSceneType.NIGHT.getId()) {
                                sceneResult = -1;
                            }
                        }
                        // UI and request changes happen only when the scene changes. Entering
                        // FLOWER sets the FLOWERS scene mode and leaving it sets NONE; both need a
                        // preview update.
                        if (previousSceneType != sceneResult) {
                            if (sceneResult == AsdHelper.AsdSceneType.FLOWER.getId()) {
                                LogUtil.d("PhotoMode", "onImageAvailable: NT_SCENE_MODE_REQ=FLOWERS");
                                mModuleRequester.set(SettingCharacteristics.NT_SCENE_MODE_REQ, SettingCharacteristics.NTSceneMode.FLOWERS.ordinal(), false);
                                needUpdatePreview = true;
                            } else if (previousSceneType == AsdHelper.AsdSceneType.FLOWER.getId()) {
                                LogUtil.d("PhotoMode", "onImageAvailable: NT_SCENE_MODE_REQ=NONE");
                                mModuleRequester.set(SettingCharacteristics.NT_SCENE_MODE_REQ, SettingCharacteristics.NTSceneMode.NONE.ordinal(), false);
                                needUpdatePreview = true;
                            }
                            // Night is always posted. Otherwise, when ASD is off in settings, a
                            // clearing post is sent and the state reset; in every other case the
                            // new scene is posted. mHasClearAsdResult becomes true only when the
                            // posted scene is -1.
                            if (sceneResult == AsdHelper.AsdSceneType.NIGHT.getId()) {
                                LogUtil.d("PhotoMode", "SCENE IS NIGHT");
                                mOutputInterface.postMessageToUi(10301, false, sceneResult, 0);
                                previousSceneType = sceneResult;
                                mHasClearAsdResult = (sceneResult == -1);
                            } else if ("off".equals(getAsdValue()) && ProductConfig.isSupportSettingAsd) {
                                LogUtil.d("PhotoMode", "SCENE DETECTION TURN OFF");
                                mOutputInterface.postMessageToUi(10301, true, 0, 0);
                                previousSceneType = -1;
                                mHasClearAsdResult = true;
                                sceneResult = -1;
                            } else {
                                LogUtil.d("PhotoMode", "SCENE DETECTION TURN ON asdResult=" + sceneResult);
                                mOutputInterface.postMessageToUi(10301, false, sceneResult, 0);
                                previousSceneType = sceneResult;
                                mHasClearAsdResult = (sceneResult == -1);
                            }
                        }
                    }

                    AsdHelper.AsdSceneType sceneTypeEnum = AsdHelper.AsdSceneType.convertSceneType(sceneResult);
                    // Streams a tuning hint for the scene: {0, 5} for flower, {0, 4} for food and
                    // {0, 0} otherwise, written only on the isMTK branch. mAsdSceneType is kept
                    // for later captures either way.
                    if (ProductConfig.isSupportFoodAndFlowerNewTuningTag) {
                        if (sceneTypeEnum == AsdHelper.AsdSceneType.FLOWER) {
                            mAsdSceneType = 5; //flower
                            if (ProductConfig.isMTK) {
                                mModuleRequester.set(SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING, new int[]{0, mAsdSceneType}, true);
                            }
                        } else if (sceneTypeEnum == AsdHelper.AsdSceneType.GOURMET) {
                            mAsdSceneType = 4; //food
                            if (ProductConfig.isMTK) {
                                mModuleRequester.set(SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING, new int[]{0, mAsdSceneType}, true);
                            }
                        } else {
                            mAsdSceneType = 0; //auto
                            if (ProductConfig.isMTK) {
                                mModuleRequester.set(SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING, new int[]{0, mAsdSceneType}, true);
                            }
                        }
                    }

                    if (mDebugMode) {
                        mOutputInterface.postMessageToUi(10337, sceneTypeEnum.getTypeName(), 0, 0);
                    }
                    // The AE calc info element at index 10 is passed as the viewfinder HDR value
                    // only when NT_HDRD_SWITCH is 1; otherwise -1 is passed.
                    float[] aePackage = SettingCharacteristics.tryGet(mPreviewResult,
                            SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
                    int isHdrViewFinder = -1;
                    if (NTCameraConfigCenter.NT_HDRD_SWITCH == 1) {
                        if (aePackage != null) {
                            isHdrViewFinder = (int) aePackage[10];
                        }
                    }

                    // The boolean argument is true at night, at zoom 2.1 or above, with a filter,
                    // or with motion photo on.
                    int hdrDetectionResult = mHdrDetectionHelper.checkHdrDetectionResult(mYBuffer, mUBuffer, mVBuffer,
                            mPreviewWidth, mPreviewHeight, mPreviewYRowStride, mPreviewURowStride,
                            displayOrientation, mLuxIndex, mAdrcGain, mIR, currentCameraId,
                            sceneResult == AsdHelper.AsdSceneType.NIGHT.getId() || getZoomRatio() >= 2.1
                                    || mModuleRequester.getFilterId() > 0
                                    || (mMotionManager != null && mMotionManager.isMotionPhotoOn()),
                            isHdrViewFinder);
                    PhotoMode.this.hdrDetectResult = hdrDetectionResult > 0;
                    mHdrDetectionHelper.handleHdrResult(mModuleReference.getSettingProxy(), hdrDetectionResult);

                    // With HDR bit 3 enabled outside isMTK, when HDR is detected and the preview
                    // result reports raw HDR enabled (1), raw HDR is switched off in the repeating
                    // request. A missing tag is only logged.
                    if (previewResult != null && ProductConfig.sSupportHdrAlgoBitMasker.isEnable(3) && !ProductConfig.isMTK) {
                        try {
                            Integer rawHdrResult = previewResult.get(SettingCharacteristics.NT_RAW_HDR_ENABLE_RESULT);
                            boolean value = rawHdrResult != null && rawHdrResult == 1;
                            if (PhotoMode.this.hdrDetectResult && value) {
                                mModuleRequester.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0, true);
                            }
                        } catch (Exception e) {
                            LogUtil.e("PhotoMode", "NT_RAW_HDR_ENABLE_RESULT, Exception e = ", e);
                        }
                    }

                    frameCount++;

                    // With document detection on and no filter, every third frame is scanned
                    // unless a DECODE_PREVIEW message is already waiting on a running decode
                    // handler, and the result is marked as on screen.
                    if (mDocDetectionOn.get()) {
                        if (mModuleRequester.getFilterId() <= 0) {
                            // Document detection is queued only when no DECODE_PREVIEW message is pending,
                            // so at most one decode waits at a time.
                            if (mDecodeHandler != null && mDecodeHandler.isRunnable
                                    && !mDecodeHandler.hasMessages(DECODE_PREVIEW)
                                    && frameCount % 3 == 0) {
                                detectPreviewData(mYBuffer, mUBuffer, mVBuffer, mPreviewWidth, mPreviewHeight,
                                        mPreviewYRowStride, mPreviewURowStride);
                            }
                            mHasClearDocResult = false;
                        } else {
                            // A filter stops document detection: any pending decode is dropped and
                            // the corners are cleared.
                            mDecodeHandler.removeMessages(DECODE_PREVIEW);
                            mOutputInterface.postMessageToUi(10300, null, 0, 0);
                        }
                    } else if (!mHasClearDocResult) {
                        // Detection is off but corners are still on screen, so they are cleared
                        // once.
                        mDecodeHandler.removeMessages(DECODE_PREVIEW);
                        mOutputInterface.postMessageToUi(10300, null, 0, 0);
                        mHasClearDocResult = true;
                    }

                    // Mask detection, front camera only. The key is set on the first positive
                    // result after a negative, and cleared after three negatives in a row.
                    if (isFrontCam() && mMaskDetectionOn) {
                        if (!mMaskDetectionInit && maskCount < 5) {
                            maskCount++;
                        } else {
                            boolean maskDetected = MaskDetectionUtil.detect(
                                    mYBuffer, mUBuffer, mVBuffer,
                                    mPreviewWidth, mPreviewHeight, mPreviewYRowStride, mPreviewURowStride, displayOrientation);
                            if (mMaskDetected && !maskDetected) {
                                maskOffCount++;
                            } else if (maskDetected) {
                                maskOffCount = 0;
                            }
                            if (mMaskDetected != maskDetected && maskDetected) {
                                mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 0x01, false);
                                LogUtil.i("PhotoMode", "onImageAvailable: NT_MASK_DETECTED_KEY true");
                                // The very first detection frame sends the key but leaves
                                // mMaskDetected false, so the next positive sends it again.
                                if (!mMaskDetectionInit) {
                                    mMaskDetected = true;
                                }
                                needUpdatePreview = true;
                            } else if (maskOffCount >= 3) {
                                mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 0x00, false);
                                LogUtil.i("PhotoMode", "onImageAvailable: NT_MASK_DETECTED_KEY false");
                                maskOffCount = 0;
                                mMaskDetected = false;
                                needUpdatePreview = true;
                            }
                            maskCount = 0;
                        }
                        mMaskDetectionInit = false;
                    } else {
                        // The camera or setting no longer allows mask detection, so a marked mask
                        // is cleared once.
                        if (mMaskDetected) {
                            mMaskDetected = false;
                            LogUtil.i("PhotoMode", "MaskDetection force clear result");
                            mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 0x00, false);
                            maskCount = 0;
                            needUpdatePreview = true;
                        }
                    }

                    // All request changes made above go out with one preview update.
                    if (needUpdatePreview) {
                        mModuleRequester.updatePreview(false);
                    }
                } else {
                    // Frames that skip analysis clear the QR result, so a stale code is not kept.
                    if (mQrCodeDetectionManager != null) {
                        mQrCodeDetectionManager.clearResult();
                    }
                }

                // With the front-beauty writer present, the frame is beauty-processed in place and
                // queued into it; otherwise the reference is released.
                if (mImageWriter != null) {
                    Image.Plane plane0 = imageRef.getPlanes()[0];
                    Image.Plane plane1 = imageRef.getPlanes()[1];
                    Image.Plane plane2 = imageRef.getPlanes()[2];
                    BeautyShotUtil.ProcessPreview(plane0.getBuffer(), plane1.getBuffer(), plane2.getBuffer(), null, false,
                            imageRef.getWidth(), imageRef.getHeight(), plane2.getRowStride(),
                            plane1.getRowStride(), plane1.getPixelStride(), getCaptureOrientation());
                    enqueueImageWriter(imageRef);
                } else {
                    imageRef.decrement();
                }
            }
        }
    };

    protected YuvImageCapture mMainYuvImageCapture, mSubYuvImageCapture;

    /**
     * Runs preview HDR detection and keeps the exposure percentages that shutter paths, debug text
     * and tracking read.
     */
    protected HdrDetectionHelper mHdrDetectionHelper;

    /**
     * One RAW capture per physical camera; the sub one is released when the camera has a single
     * physical id.
     */
    protected final RawImageCapture mMainRawImageCapture, mSubRawImageCapture;
    private RawHDRHelper mRawHDRHelper;
    private RawSuperResolutionHelper mRawSuperResolutionHelper;
    private SRModeHelper mSrModeHelper;
    private NightModeHelper mSuperNightHelper;

    /**
     * Main-looper handler that starts and stops the quick video, with a delay for the start.
     */
    private final QuickVideoHandler mVideoHandler;
    /**
     * Last task handed to a capture; onCameraError cancels it when its images are not all
     * collected.
     */
    private AlgoPostTask mAlgoPostTask;

    /**
     * Physical camera ids of the current logical camera, filled in configOutputStream. More than
     * one id turns on the main/sub capture choice.
     */
    private String[] mPhysicalIds;
    private FmuiCropDSController mCropDSController;

    /**
     * True when quick video switched the flash from "on" to "torch", so the stop can put "on"
     * back.
     */
    private boolean mFlashValueOverrideInQuickRecord = false;
    /**
     * True while a continuous JPEG shot runs; frame analysis stops and isCapturing reports busy.
     */
    private boolean mIsContinuousShooting = false;
    /**
     * Returned by isModeAllowPreviewPhoto. It is cleared at each shutter press and by JPEG or
     * motion-photo storage, and set when a thumbnail completes or a video snapshot is collected.
     */
    private boolean mShot2SeeAllowPreview = false;

    /**
     * True while the UI reports a SAT zoom in progress; captures are refused meanwhile.
     */
    private boolean mSatZooming = false;
    /**
     * Set when SAT zooming ends, so isSatZooming keeps refusing captures until the preview zoom
     * reaches the target.
     */
    private boolean mNeedCheckZoomRatio = false;

    /**
     * Encoder callbacks for the quick video: progress updates the time shown on screen, and
     * completion keeps or deletes the file.
     */
    TextureMovieEncoder.TextureMovieEncoderListener mEncoderListener = new TextureMovieEncoder.TextureMovieEncoderListener() {
        @Override
        public void onMovieEncoderStarted() {
            LogUtil.i("PhotoMode", "onMovieEncoderStarted: ");
        }

        @Override
        public void onMovieEncoderProcessed(long timestamp) {
            if (LogUtil.isLoggable(2)) {
                LogUtil.v("PhotoMode", "onMovieEncoderProcessed: " + timestamp);
            }
            mDuration = timestamp;
            // Example: timestamps 1200 and 1800 ms format to the same text, so only the first one
            // reaches the UI.
            String timeStr = Util.millisecondToTimeString(timestamp, false);
            if (!timeStr.equals(mDurationStr)) {
                mDurationStr = timeStr;
                mModuleRequester.postToUiThread(() -> mModuleReference.getModuleOutput().onVideoTimeUpdated(timeStr));
            }
        }

        @Override
        public void onMovieEncodeCompleted(VideoEncoderCore encoderCore, Bitmap bitmap) {
            LogUtil.i("PhotoMode", "onMovieEncodeCompleted, mShortVideoRecordDuration = " + mDuration);
            // The file is kept only when the duration is above zero and the container reports a
            // video track with a frame count above zero; then it is added to storage. The
            // descriptor is closed in every case, a Uri that is not kept is deleted, and all
            // fields are reset for the next recording.
            boolean completed = false;
            if (mDuration > 0) {
                FileDescriptor fileDescriptor = encoderCore.getFd();
                if (fileDescriptor != null) {
                    MediaMetadataRetriever retriever = null;
                    try {
                        retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(fileDescriptor);
                        String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                        Log.i("PhotoMode", "onMovieEncodeCompleted: hasVideo=" + hasVideo);
                        if ("yes".equals(hasVideo)) {
                            String fc = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
                            Log.i("PhotoMode", "onMovieEncodeCompleted: fc=" + fc);
                            if (fc != null && Integer.parseInt(fc) > 0) {
                                addVideoToStorage(mVideoUri, 2, "");
                                completed = true;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e("PhotoMode", "onMovieEncodeCompleted: ", e);
                    } finally {
                        if (retriever != null) {
                            try {
                                retriever.release();
                            } catch (Exception releaseException) {
                                LogUtil.e("PhotoMode", "onMovieEncodeCompleted: ", releaseException);
                            }
                        }
                    }
                }
            }

            if (mVideoFD != null) {
                try {
                    mVideoFD.close();
                } catch (IOException ioException) {
                    LogUtil.e("PhotoMode", "onMovieEncodeCompleted: ", ioException);
                }
            }

            if (!completed && mVideoUri != null) {
                ContentResolver cr = mModuleReference.getAppContext().getContentResolver();
                if (cr != null) {
                    try {
                        int status = cr.delete(mVideoUri, null, null);
                        LogUtil.i("PhotoMode", "cleanTempFile for no video frames saved: ret" + status);
                    } catch (Exception e) {
                        LogUtil.e("PhotoMode", "cleanTempFile: ", e);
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
     * A score of exactly 1.0 posts 10502. The score text is posted only in debug mode with
     * detector debugging enabled.
     */
    private final LsdInterface.ScoreUpdateListener mScoreUpdateListener = score -> {
        if (score == 1.0f) {
            mOutputInterface.postMessageToUi(10502, null, 0, 0);
        }
        if (mDebugMode && LsdInterface.DET_DEBUG_ENABLED) {
            String tagDebugInfo = String.format(Locale.ENGLISH, "raterScore:%.2f", score);
            mModuleReference.getModuleOutput().postMessageToUi(10503, tagDebugInfo, 0, 0);
        }
    };
    private MotionCaptureHelper mMotionCaptureHelper;
    private MotionManager mMotionManager;

    /**
     * Builds all use cases up front: format 35 is ImageFormat.YUV_420_888 and 32 is
     * ImageFormat.RAW_SENSOR. Helpers exist only when ProductConfig supports them. For raw HDR,
     * bit 2 picks RawHDRSTHelper before bit 1 picks RawHDRHelper; super resolution uses the raw
     * helper or SRModeHelper depending on isRawSuperResolution.
     */
    public PhotoMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mMotionManager = new MotionManager(mModuleReference);
        mTexturePreview = new TexturePreview(mModuleReference, mModuleRequester);
        mYuvPreview = new YuvPreview(mModuleReference, mModuleRequester, 35, 5);
        mMainYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester, 35, AlgoPolicy.MAX_YUV_BUFFER, ProductConfig.isMTK);
        mSubYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester, 35, AlgoPolicy.MAX_YUV_BUFFER, ProductConfig.isMTK);
        mMainJpegImageCapture = new JpegImageCapture(mModuleReference, mModuleRequester, 2);
        mSubJpegImageCapture = new JpegImageCapture(mModuleReference, mModuleRequester, 2);
        mHdrDetectionHelper = new HdrDetectionHelper(moduleReference, moduleRequester);
        if (ProductConfig.isSupportSuperNight) {
            mSuperNightHelper = new NightModeHelper(moduleReference, moduleRequester, mOutputInterface, this);
        }
        if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(2)) {
            mRawHDRHelper = new RawHDRSTHelper(moduleReference, moduleRequester, mOutputInterface, this);
        } else if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(1)) {
            mRawHDRHelper = new RawHDRHelper(moduleReference, moduleRequester, mOutputInterface, this);
        }
        SUPPORT_FORCE_DETECT_DOC = SystemProperties.getBoolean("com.taltato.camera.algo.doc", false);
        mMainRawImageCapture = new MMFRawImageCapture(mModuleReference, mModuleRequester, 32, AlgoPolicy.MAX_RAW_BUFFER, ProductConfig.isMTK);
        mSubRawImageCapture = new MMFRawImageCapture(mModuleReference, mModuleRequester, 32, AlgoPolicy.MAX_RAW_BUFFER, ProductConfig.isMTK);
        if (ProductConfig.isSupportMotionCapture) {
            mMotionCaptureHelper = new MotionCaptureHelper(moduleReference, moduleRequester, mOutputInterface, this);
        }
        mVideoHandler = new QuickVideoHandler(this, Looper.getMainLooper());
        if (ProductConfig.isSupportSuperResolution) {
            if (isRawSuperResolution) {
                mRawSuperResolutionHelper = new RawSuperResolutionHelper(moduleReference, moduleRequester, mOutputInterface, this);
            } else {
                mSrModeHelper = new SRModeHelper(moduleReference, moduleRequester, this);
            }
        }
    }

    /**
     * Runs once per preview start. It sets the power-scene settings, re-reads the
     * high-picture-size and front high-definition switches, tells MotionManager, posts the
     * analysis size, and uninitialises the raw HDR helper on the post-processing thread.
     */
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
        CapturePostProcessingCenter.getInstance().post(() -> {
            if (mRawHDRHelper != null) {
                mRawHDRHelper.uninit();
            }
        });
        LogUtil.i("PhotoMode", "onFirstPreviewFrameArrived: highPicSize=" + mHighPicSzOn + ",ASD=" + mAsdOn + ",hdPortrait=" + mIsHighDefinitionOn + ",maskDetect" + mMaskDetectionOn);
        isRecreateSessionP3 = false;
    }

    /**
     * Returns 36868 for a back camera with high picture size, 36880 when super night is on without
     * seamless-switch support, and 36874 otherwise. The base call's result is not used.
     */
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

    /**
     * Document detection follows the ASD selection: it is on only when TEXT is selected and the
     * product supports it.
     */
    @Override
    public void onPreviewStarted() {
        mDocDetectionOn.set(AsdHelper.AsdSceneType.TEXT.getTypeName().equals(getAsdSelectValue()) && ProductConfig.isSupportDetectDoc);
    }

    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        LogUtil.i("PhotoMode", "onSharedPreferenceChanged:" + key + ", " + value);
        // Leaving photo mode clears mIsStillInPhotoMode, which stops callbacks from pushing
        // preview requests.
        if ("pref_camera_module_key".equals(key)) {
            mIsStillInPhotoMode = "photo".equals(value);
        } else if ("pref_camera_picturesize_key".equals(key)) {
            // A new picture size zeroes the preview size until the next analysed frame refreshes
            // it.
            mPreviewWidth = 0;
            mPreviewHeight = 0;
        } else if ("pref_camera_asd_key".equals(key)) {
            // Turning ASD off clears both scene and document results at once and sets the
            // selection back to AUTO.
            if ("off".equals(value)) {
                mOutputInterface.postMessageToUi(10301, true, 0, 0);
                mHasClearAsdResult = true;
                mOutputInterface.postMessageToUi(10300, null, 0, 0);
                mHasClearDocResult = true;
                previousSceneType = -1;
                mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_asd_select_result_key", AsdHelper.AsdSceneType.AUTO.getTypeName());
            }
        } else if ("pref_asd_select_result_key".equals(key)) {
            // Same as TEXT being selected while isSupportDetectDoc holds.
            mDocDetectionOn.set(!AsdHelper.AsdSceneType.TEXT.getTypeName().equals(value) || !ProductConfig.isSupportDetectDoc ? false : true);
        } else if ("pref_high_definition_key".equals(key)) {
            mIsHighDefinitionOn = !"on".equals(value) || !isFrontCam() ? false : true;
        } else if ("pref_camera_asd_threshold".equals(key)) {
            SceneDetectionUtil.setThreshold(Integer.parseInt(value));
        } else if ("pref_camera_high_picture_size_key".equals(key)) {
            // Example with SAT on a back camera: turning high picture size on at zoom 0.8 selects
            // the first back camera, and at 0.5 the wide-angle one; turning it off returns to the
            // SAT camera id. Without SAT the session is recreated instead.
            mHighPicSzOn = !isFrontCam() && "on".equals(value);
            mModuleReference.getSettingProxy().handlePictureChangedForParamChanged(!mHighPicSzOn);
            // With SAT the high picture size switches the camera id instead of recreating the session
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
            // The timestamp delays motion-photo capture. A filter clears a scene on screen while
            // document detection is on.
            mPreviewChangedTimeStamp = SystemClock.elapsedRealtime();
            if (mModuleRequester.getFilterId() > 0 && mDocDetectionOn.get()) {
                mOutputInterface.postMessageToUi(10301, true, 0, 0);
            }
        }
        else if ("pref_ultra_hdr".equals(key)
                && !isFrontCam()
                && NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1
                && NTCameraConfigCenter.ULTRA_HDR_SWITCH == 1) {
            // Ultra HDR on a back camera with P3 display and the ultra HDR switch needs a new
            // session; the flag is cleared on the next first frame.
            mModuleRequester.recreateSession();
            isRecreateSessionP3 = true;
            LogUtil.d("PhotoMode", "onSharedPreferenceChanged, P3 display = " + value);
        }
        // Every key is also forwarded to the night helper and to MotionManager.
        if (null != mSuperNightHelper) mSuperNightHelper.onSharedPreferenceChanged(key, value);
        if (null != mMotionManager) {
            mMotionManager.onSharedPreferenceChanged(key, value);
        }

        if (null != mPreviewHandler) {
            // Forward the changed preference to the preview handler
            mPreviewHandler.obtainMessage(PreviewHandler.UPDATE, SettingKeys.getIndexByKey(key), 0, value).sendToTarget();
        }
    }

    /**
     * Builds the stream list in a fixed order: preview streams, YUV and JPEG captures, RAW
     * captures, then helper streams. A back camera, or a front camera without front beauty, gets a
     * YUV analysis stream at mAnalysisSize plus the texture preview; front beauty gets only a
     * full-size YUV stream whose frames reach the screen through the ImageWriter.
     */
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
            // Any motion-capture task tied to the old streams is released before reconfiguring.
            mMotionManager.releaseMotionCaptureTask();
        }
        mPreviewSize = previewSize;
        mHighPicSzOn = !b && "on".equals(getPreferenceValueForKey("pref_camera_high_picture_size_key"));
        if (!isFrontCam() || !ProductConfig.isSupportFrontCamUseQCFASizeDefault) {
            boolean highPicSzOn = mHighPicSzOn;
        }
        // Example: a 1920x1080 preview aims at 960x540; the closest supported YUV size is used, or
        // the preview size when none fits.
        Size previewSize2 = new Size(previewSize.getWidth() / 2, previewSize.getHeight() / 2);
        mAnalysisSize = SettingUtils.getOptimalAnalysisSize(mModuleReference.getSettingProxy().getSettingCharacteristics().getSupportPictureSizes(ImageFormat.YUV_420_888), previewSize2).orElse(previewSize);
        if (!b || !ProductConfig.isPhotoSupportBeautyFront) {
            // The front-beauty writer is dropped, because this path draws preview from the texture
            // stream.
            releaseImageWriter();
            mYuvPreview.configOutputStream(outputConfigurations, surfaceTexture, mAnalysisSize, previewRequestBuilder);
            mTexturePreview.configOutputStream(outputConfigurations, surfaceTexture, previewSize, previewRequestBuilder);
        } else {
            mYuvPreview.configOutputStream(outputConfigurations, surfaceTexture, mPreviewSize, previewRequestBuilder);
        }
        mPhysicalIds = SettingCharacteristics.getPhysicIds(characteristics, mModuleReference.getSettingProxy().getCameraId());
        LogUtil.i("PhotoMode", "mPhysicalIdsaaa: " + Arrays.toString(mPhysicalIds));
        // With two or more physical ids, main and sub captures bind to the first two ids; on isMTK
        // only one JPEG stream is added and the sub one is released. With one id the sub use cases
        // are released.
        if (mPhysicalIds.length > 1) {
            mMainYuvImageCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize, previewRequestBuilder, mPhysicalIds[0]);
            mSubYuvImageCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize, previewRequestBuilder, mPhysicalIds[1]);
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
        if (mPhysicalIds.length > 1) {
            // RAW streams follow the same main/sub split.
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

        // A new stream setup starts with no night scene until the preview callback decides again.
        mNightCheckDetectScene = 0;
        if (mMotionCaptureHelper != null) {
            mMotionCaptureHelper.configOutputStream(surfaceTexture, previewSize, pictureSize, previewRequestBuilder, outputConfigurations);
        }
        // AE target FPS range for this mode and camera, written into the preview request.
        Range<Integer> previewFpsRange = mModuleReference.getSettingProxy().getSettingCharacteristics().getAeTargetFpsRange(mModeId, mModuleRequester.getCameraId());
        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, previewFpsRange);

        float focalDistance = 0.0f;
        SizeF physicalSize = null;
        float[] focalLengths = new float[0];
        if (characteristics != null) {
            focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        }
        // Maps the current zoom to a focal value. On isMTK with several physical ids, the
        // multi-cam feature mode is set to 0 unless the widget flag is set and this value is below
        // 1.
        focalDistance = ProductConfig.mapFocalToZoomRatio(mModuleReference.getSettingProxy().getZoomValue(), mModuleRequester.getCameraId(), getModeId(), mModuleReference.getSettingProxy().getMacroSfeStatus(), physicalSize, focalLengths);
        if (ProductConfig.isMTK && mPhysicalIds.length > 1 && (!mModuleReference.getSettingProxy().getWidgetFlag() || !(focalDistance < 1.0f))) {
            SettingCharacteristics.trySet(previewRequestBuilder, SettingCharacteristics.MTK_MULTI_CAM_FEATURE_MODE, 0);
        }
        // Tuning hints for P3 preview and capture
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            if (!ProductConfig.isSupportFoodAndFlowerNewTuningTag) {
                SettingCharacteristics.trySet(previewRequestBuilder, SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING,
                        new int[]{0, 1});
                SettingCharacteristics.trySet(previewRequestBuilder, SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING,
                        2);
            }
            LogUtil.d("PhotoMode", "configOutputStream, SUPPORT P3 Preview & Capture");
        }
        // Post-processing algorithms are released, as their buffers belong to the old stream
        // setup.
        AlgoPostTask.releaseAllAlgo("configOutputStream");
        return outputConfigurations;
    }

    /**
     * Decides the reprocess input. The night helper wins if it returns one. A front camera, high
     * picture size or offline support use raw super resolution when it is on, or else the base
     * class. Otherwise a YUV_420_888 input at preview size is returned.
     */
    @Override
    public InputConfiguration configInputStream(Size picSize, Size previewSize, CaptureRequest.Builder previewRequestBuilder) {
        InputConfiguration inputConfiguration = null;
        if (mSuperNightHelper != null) {
            inputConfiguration = mSuperNightHelper.configInputStream(mMainRawImageCapture, picSize, previewSize, previewRequestBuilder);
        }
        if (inputConfiguration != null) return inputConfiguration;
        if (isFrontCam() || ("on".equals(getPreferenceValueForKey("pref_camera_high_picture_size_key")) || ProductConfig.isSupportOffline)) {
            if (isRawSuperResolution && isSuperResolutionOn()) {
                return mRawSuperResolutionHelper.configInputStream(picSize, previewSize, previewRequestBuilder);
            }
            return super.configInputStream(picSize, previewSize, previewRequestBuilder);
        } else {
            return new InputConfiguration(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888);
        }
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> conf, SurfaceTexture st) {
        // Per-frame preview result handler. It stores the result, decides the night scene, tracks
        // CCM and histogram results, and reports brightness. It then drives the motion, night, raw
        // HDR, motion-detect and in-sensor-zoom requests, and pushes one preview update at the end
        // when anything changed.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            // Motion values last written into the preview request; a change in enable or level
            // triggers a new write.
            private int mMotionEnable;
            private double mMotionSpeed;
            private int mMotionSpeedLevel;
            // Screen-flash state last seen and when it changed; brightness is reported only after
            // 500 ms without a change.
            private boolean mScreenFlashing = false;
            private long mScreenFlashingChangeTimestamp = -1;
            private int lastMotionEnableMetaValue = -1;
            private boolean mCurrentMotionDetectDisable = true;// true表示当前运动检测是禁止的
            private boolean mInSensorZoomStatus = false; // 默认当前为未开启直出状态
            private boolean mUseIsoUpperThreshold = true; // 默认使用开启条件上阈值
            // Night scene last written into the preview request; -1 forces the first write.
            private int mLastNightScene = -1;

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                           TotalCaptureResult result) {
                // Stored before the capturing check, so shutter paths read the newest result even
                // while a capture runs.
                mPreviewResult = result;
                // In debug mode with tuning-based HDR5 EV, AE calc info indexes 18 and 17 are
                // shown, the same pair takeYuvHdr5Picture uses.
                if (mDebugMode && NTCameraConfigCenter.CALC_HDR5_EV_BY_TUNING == 1) {
                    float[] infos = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO,null,false);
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
                // Starts as the session's logical id, and is replaced by the recommended master id
                // on multi-physical cameras before the motion and debug checks.
                int cameraId = Integer.parseInt(session.getDevice().getId());

                boolean contShotOrRec = isContinuousShotOrRecording();
                // Motion photo on, like continuous shot or recording, turns off this callback's
                // night and motion detection.
                boolean isMotionCaptureOpen = (mMotionManager != null) && mMotionManager.isMotionPhotoOn();

                // Night detection uses the HDR state and exposure percentages from frame analysis,
                // so the frame listener and this callback feed each other.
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
                // Sampled once, so every branch below sees the same super-resolution state.
                final boolean isSuperResolutionOn = isSuperResolutionOn();

                // 但是需要确保该数据是确实存在的，避免出现数据的空值被应用
                if (ccmValues != null && ccmValues.length > 0 && !ccmValues[0].isNaN()) {
                    mCCMPreviewResult = result;
                }
                // 获取直方图，若存在数据，保存当前result
                if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(2)) {
                    int[] yhists = SettingCharacteristics.getYHist(result);
                    if (yhists != null && yhists.length > 0) {
                        mHistPreviewResult = result;
                    } else {
                        LogUtil.e("PhotoMode", "onCaptureCompleted: yHits == null");
                    }
                }

                // Any change of screen-flash state restarts the 500 ms quiet period.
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

                // A negative recommended master id keeps the session id.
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
                        // Example with enable 1: a speed above
                        // MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD writes enable, level and night
                        // NONE, while a speed at or below it, or a continuous shot, writes zeros.
                        // Either way a preview update is requested.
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
                        // Old motion values are zeroed once when motion detection stops applying.
                        mModuleRequester.set(SettingCharacteristics.NT_MOTION_ENABLE, 0, false);
                        mModuleRequester.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, 0, false);
                        mMotionEnable = 0;
                        mMotionSpeed = 0;
                        mMotionSpeedLevel = 0;
                    }

                    // On isMTK the motion values are still read, but only for the debug text.
                    if (ProductConfig.isMTK) {
                        enable = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_ENABLE, 0).intValue();
                        speed = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED, 0.0);
                        level = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED_LEVEL, 0).intValue();
                    } else {
                        speed = 0;
                        enable = 0;
                        level = 0;
                    }

                    // A preview result that still reports a tuning frame count or index means
                    // capture tuning keys linger, so both requests are set back to 0.
                    Integer tuningFrameCount = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_RESULT,0 );
                    Integer tuningFrameIndex = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_RESULT, 0);
                    if(tuningFrameCount != 0 || tuningFrameIndex != 0){
                        mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, 0, false);
                        mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, 0, false);
                        needUpdatePreview = true;
                    } else {
                        needUpdatePreview = false;
                    }
                    isMotionTriggered = false;
                }

                // Without super resolution, a new night scene is written only when no motion was
                // triggered and no capture runs. A motion trigger forces the night request to NONE
                // when it was not NONE already.
                if (!isSuperResolutionOn) {
                    if(!isMotionTriggered && (mNightCheckDetectScene != mLastNightScene) && !isCapturing()){
                        mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, mNightCheckDetectScene, false);
                        mLastNightScene = mNightCheckDetectScene;
                        needUpdatePreview = true;
                    }else if(isMotionTriggered && (mLastNightScene != SettingCharacteristics.NightSceneMode.NONE.ordinal())){
                        mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal(), false);
                        mLastNightScene = SettingCharacteristics.NightSceneMode.NONE.ordinal();
                        needUpdatePreview = true;
                    }
                } else {
                    // With super resolution on, night is forced to NONE outside captures. When HDR
                    // bit 1 is on outside isMTK, raw HDR is switched off if the result reports it
                    // enabled.
                    if (mNightCheckDetectScene != SettingCharacteristics.NightSceneMode.NONE.ordinal() && !isCapturing()) {
                        mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal(), false);
                        mLastNightScene = SettingCharacteristics.NightSceneMode.NONE.ordinal();
                        needUpdatePreview = true;
                    }
                    if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(1) && (! ProductConfig.isMTK)) {
                        Integer rawHdrEnable = result.get(SettingCharacteristics.NT_RAW_HDR_ENABLE_RESULT);
                        boolean isSRRawHdrEnable = rawHdrEnable != null && rawHdrEnable == 1;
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

                    // Motion-detect control is sent only when the wanted state changes. Night,
                    // HDR, or a lux index outside the daytime-lower to night-upper range turns it
                    // off.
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
                // ISO hysteresis. With a range of [400, 800], ISO 700 enables in-sensor zoom; ISO
                // 900 disables it and switches to the lower bound, so it stays off until ISO falls
                // to 400 or below.
                Range<Integer> isoRange = getInSensorZoomIsoThreshold();
                boolean inSensorZoomAvailable = false;
                if (iso <= (mUseIsoUpperThreshold ? isoRange.getUpper() : isoRange.getLower())) {
                    inSensorZoomAvailable = true;
                    mUseIsoUpperThreshold = true;
                }
                if (iso > isoRange.getUpper()) {
                    inSensorZoomAvailable = false;
                    mUseIsoUpperThreshold = false;
                }
                // In-sensor zoom needs a positive sInSensorZoomRatio, a zoom of 2x or more and an
                // ISO allowed by the hysteresis. The key is written only on a change.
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
                    // The debug text also reads AE calc info indexes 3 to 10 when that info is
                    // present.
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

        // After each preview draw, the drawn texture goes to the quick-video encoder while it
        // records, and to MotionManager for motion photos.
        setPreviewDrawListener(new DrawFrameListener() {
            @Override
            public BasicTexture preDrawFrame(GLCanvas canvas, SurfaceTexture st, ExtTexture inputTexture) {
                return DrawFrameListener.super.preDrawFrame(canvas, st, inputTexture);
            }

            @Override
            public void afterDrawFrame(GLCanvas canvas, SurfaceTexture surfaceTexture, ExtTexture inputTexture, BasicTexture target, int x, int y, int width, int height) {
                if (mMovieEncoder != null && mMovieEncoder.isRecording()) {
                    mMovieEncoder.frameAvailable(target.getId(), surfaceTexture.getTimestamp(), target.getTarget());
                }
                if (mMotionManager != null) {
                    mMotionManager.afterDrawFrame(target);
                }
            }
        });

        // Preview YUV frames are delivered to mPreviewYuvListener, with mPreviewHandler as the
        // handler.
        mYuvPreview.configPreviewEx(builder, mPreviewYuvListener, mPreviewHandler);
        if (isFrontCam() && ProductConfig.isPhotoSupportBeautyFront) {
            // 4: 由PreviewHandler配置前摄预览纹理
            mPreviewHandler.obtainMessage(PreviewHandler.INIT_IMAGE_WRITER, st).sendToTarget();
        } else {
            mTexturePreview.configPreview(session, builder, conf, st);
        }

        if (mSuperNightHelper != null) {
            mSuperNightHelper.configPreview(session, builder, conf, st);
        }

        if (mRawSuperResolutionHelper != null) {
            mRawSuperResolutionHelper.configPreview(session, builder, conf, st);
        }

        // Writes the preview super-resolution tag and remembers what was written.
        if (ProductConfig.isSupportSuperResolution) {
            mSrOn = configPreviewSrTag(builder);
        }

        // A new preview configuration forces the next scene result to be posted.
        previousSceneType = -1;

        // Carries the current mask state into the new preview request; a device without the key
        // only logs.
        try {
            builder.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, mMaskDetected ? (byte) 1 : (byte) 0);
        } catch (IllegalArgumentException e) {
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

        // Queues INIT on the preview thread, which sets up the detectors and then sets
        // mPreviewInit.
        if (mPreviewHandler != null) {
            // 1: 通知PreviewHandler会话已配置
            mPreviewHandler.sendEmptyMessage(PreviewHandler.INIT);
        }
    }

    /**
     * Refuses while any capture runs or a SAT zoom settles, while the RDD dump waits on a
     * non-empty queue, while a motion photo cannot yet be taken, or while AlgoPostTask accepts no
     * picture; after that the base class decides.
     */
    @Override
    public boolean isCaptureAccessible() {
        if (isCapturing() || isSatZooming()) {
            return false;
        }
        {
            if (ProductConfig.sDisableShot2shotForRddDumpOpen
                    && RawDeepDenoiseNode.isDumpOpen()
                    && !AlgoPostTask.isQueueEmpty()) {
                LogUtil.i("PhotoMode", "return for RDD dump open disable parallel capture");
                return false;
            }
            if ((mMotionManager != null && mMotionManager.isMotionPhotoOn()
                    && !mMotionManager.isCurrentCanTakeMotionPhoto())) {
                return false;
            }
        }

        if (!AlgoPostTask.isPictureAccepted()) return false;

        return super.isCaptureAccessible();
    }

    @Override
    public void onPreCapture() {
        Log.i("PhotoMode", "onPreCapture: ");
        boolean isVirtualCamera = mPhysicalIds != null && mPhysicalIds.length > 1;
        mModuleRequester.getCameraId();
        if (isVirtualCamera) {
            SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult);
        }
        if (mMotionCaptureHelper != null) {
            mMotionCaptureHelper.onPreCapture();
        }
        if (null != mMotionManager && mMotionManager.isMotionPhotoOn()) {
            // A preview change (EV or filter) in the last 50 ms makes cached motion frames stale.
            if (Math.abs(SystemClock.elapsedRealtime() - mPreviewChangedTimeStamp) < 50) {
                mMotionManager.clearPreCaptureCache();
            }
        }
        super.onPreCapture();
    }

    /**
     * Picks which physical camera and which capture use cases serve this shot. On a multi-physical
     * camera the recommended master id decides, or the current id when it is negative. A
     * wide-angle master uses the sub RAW and YUV, any other master the main ones, and the unused
     * side's free buffers are discarded. isMTK always uses the main JPEG.
     */
    private CaptureHolder initCaptureHolder() {
        CaptureHolder captureHolder = new CaptureHolder();
        captureHolder.setPreviewResult(mPreviewResult);
        LogUtil.d("PhotoMode", "initCaptureHolder mPhysicalIds:" + Arrays.toString(mPhysicalIds));
        boolean isVirtualCamera = mPhysicalIds != null && mPhysicalIds.length > 1;
        YuvImageCapture yuv;
        RawImageCapture raw;
        JpegImageCapture jpeg;
        int physicalId;
        if (isVirtualCamera) {
            int masterCameraId = SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult);
            LogUtil.d("PhotoMode", "initCaptureHolder masterCameraId:" + masterCameraId);
            if (masterCameraId < 0) {
                // master camera id is unavailable, use the current camera id
                masterCameraId = mModuleReference.getSettingProxy().getCameraId();
            }

            boolean isMain = !Utils.isWideAngleCam(masterCameraId);
            raw = isMain ? mMainRawImageCapture : mSubRawImageCapture;
            yuv = isMain ? mMainYuvImageCapture : mSubYuvImageCapture;
            jpeg = ProductConfig.isMTK || isMain ? mMainJpegImageCapture : mSubJpegImageCapture;
            if (isMain) {
                mSubRawImageCapture.discardFreeBuffers();
                mSubYuvImageCapture.discardFreeBuffers();
            } else {
                mMainRawImageCapture.discardFreeBuffers();
                mMainYuvImageCapture.discardFreeBuffers();
            }
            physicalId = masterCameraId;
        } else {
            physicalId = mModuleReference.getSettingProxy().getCameraId();

            raw = mMainRawImageCapture;
            yuv = mMainYuvImageCapture;
            jpeg = mMainJpegImageCapture;
        }

        if (mDebugMode) {
            // Debug mode tags the description with the camera's unique key when the result carries
            // one.
            int unique = SettingCharacteristics.tryGet(mPreviewResult,
                    SettingCharacteristics.NT_CAMERA_UNIQUE_KEY, -1, true);
            if (unique != -1) {
                captureHolder.getDescBuilder().append("Ukey" + unique + "_");
            }
        }
        LogUtil.d("PhotoMode", "initCaptureHolder physicalId:" + physicalId);

        captureHolder.setRawImageCapture(raw)
                .setYuvImageCapture(yuv)
                .setJpegImageCapture(jpeg)
                .setPhysicalId(physicalId);
        return captureHolder;
    }

    @Override
    public boolean onShutterButtonClick() {
        // Refuses when the camera is closed, a capture runs or the mode is pausing.
        if (!isOpened() || isCapturing() || prePause) {
            return false;
        }

        final CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        if (builder == null) {
            return false;
        }
        // Capture-only keys left by an earlier shot are cleared first.
        SettingCharacteristics.resetCaptureKeys(builder);
        mShot2SeeAllowPreview = false;
        TotalCaptureResult preview = mPreviewResult;
        // Every path below reads the preview result, so no shot is taken before the first result
        // arrives.
        if (preview == null) {
            LogUtil.i("PhotoMode", "onShutterButtonClick: skipped for histPreviewResult==null");
            return false;
        }
        // Boosts CPU scheduling for 500 under the name "shutter_click".
        CpuScheduler.executeSched("shutter_click", 500);
        DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();
        MakerNote makerNote = new MakerNote();
        // Common maker-note fields come from the preview result; the holder keeps the note for
        // encoding.
        CapturePostProcessingCenter.addCommonMakerNote(preview, makerNote);
        CaptureHolder captureHolder = initCaptureHolder();
        captureHolder.setMakerNote(makerNote);
        captureHolder.setWaterMarkOnOrFilter(mModuleReference.getSettingProxy().getWaterMarkStatus() > 0
                || getFilterWithColorMode() > 0);
        // Carries orientation, mirror, zoom, sizes, scene type, location and the holder to the
        // post-processing task; capture paths read the holder and the sensor rect back from it.
        extraBuilder.setCameraId(captureHolder.getPhysicalId())
                .setMirror(isFrontCam() && isMirror())
                .setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio())
                .setCaptureOri(getCaptureOrientation())
                .setDisplayOri(getDisplayOrientation())
                .setPreviewSize(mPreviewSize)
                .setAsdType(mAsdSceneType)
                .setCameraType(captureHolder.getPhysicalId())
                .setLocation(mModuleReference.getSettingProxy().getCurLocation())
                .setCaptureHolder(captureHolder);
        // Asks for the chosen physical camera as master for this request.
        SettingCharacteristics.trySet(builder,SettingCharacteristics.MTK_MASTER_ID_REQUEST,
                captureHolder.getPhysicalId());
        CameraCharacteristics characteristics;
        characteristics = mModuleReference.getSettingProxy()
                .getCameraCharacteristics(captureHolder.getPhysicalId());
        // Sensor geometry of the chosen physical camera goes with the shot; super resolution
        // builds its crop region from the rect.
        Rect rect = characteristics.get(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF physicalSize = characteristics.get(
                CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        extraBuilder.setSensorRect(rect);
        extraBuilder.setSensorPhysicSize(physicalSize);
        // Ultra HDR needs the preference on and the config switch at 1.
        mUltraHdrOn = ("on".equals(mModuleRequester.getPreferenceValueForKey("pref_ultra_hdr"))
                && NTCameraConfigCenter.ULTRA_HDR_SWITCH == 1);
        // In-sensor zoom as reported by the preview result; it rules out the motion, night and MMF
        // offline paths.
        boolean isInsensorZoom = 1 == SettingCharacteristics.tryGet(preview, SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0);
        boolean isHdrD = isHdrDetected();
        // The third argument, which the plain branch fills from isHdrEnable, is false for
        // recording, live photo and super resolution. Live photo always asks for MFNR. Night at
        // LLHDR or above with detected HDR passes HDR as a separate fifth argument instead.
        if (mRecording) {
            applyCaptureKeys(builder, preview, false, isMFNREnable());
        } else if (isLivePhotoOn()) {
            applyCaptureKeys(builder, preview, false, true);
        } else if (isSuperResolutionOn()) {
            applyCaptureKeys(builder, preview, false, false);
        } else {
            if (!mHdrDetectionHelper.getSupportForceDetectHdr()
                    && !ProductConfig.isSupportSuperNightLite
                    && mNightCheckDetectScene >= SettingCharacteristics.NightSceneMode.LLHDR.ordinal()
                    && isHdrD) {
                applyCaptureKeys(builder, preview, false, isMFNREnable(), isHdrD);//night and hdr not all on
            } else {
                applyCaptureKeys(builder, preview, isHdrEnable(), isMFNREnable());
            }
        }
        String captureInfo = "physicalId:" + captureHolder.getPhysicalId() + ";flash mode:" + getFlashValue();
        // P3 support marks the shot as P3 and, without the food-and-flower tuning tag, sets custom
        // tuning hint 2.
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            if (!ProductConfig.isSupportFoodAndFlowerNewTuningTag) {
                SettingCharacteristics.trySet(builder,
                        SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING,
                        2);// p3
            }
            captureHolder.setColorSpaceP3(true);
        }
        //埋点内容
        int evValue = mModuleReference.getFeatureManager().getEvValue();
        // Builds the "photo_info" tracking record before the capture path is chosen.
        CapturePhotoInfo capturePhotoInfo = new CapturePhotoInfo();
        capturePhotoInfo.setPhotoMode(getModeId());
        capturePhotoInfo.setExposure_adjust(evValue == 0 ? 0 : 1);
        capturePhotoInfo.setExposure_new(evValue);
        capturePhotoInfo.setTimer(capturePhotoInfo.convertTimerValue(getPreferenceValueForKey("pref_camera_self_timer_key")));
        capturePhotoInfo.setColor_mode(!"-1".equals(getPreferenceValueForKey("pref_color_mode_key")) ? 1 : 0);
        capturePhotoInfo.setFilter(Effects.EffectNameString[mModuleRequester.getFilterId()]);
        String ratio = SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize());
        capturePhotoInfo.setRatio(capturePhotoInfo.convertRatio(ratio));
        capturePhotoInfo.setMotion(isLivePhotoOn() ? 1 : 0);
        capturePhotoInfo.setCamera_id(getPhysicalCameraId(preview));
        capturePhotoInfo.setZoom_ratio(Utils.floatValueConvert(getZoomRatio()));
        capturePhotoInfo.setImage_quality(mHighPicSzOn ? 1 : 0);
        capturePhotoInfo.setFlash(CapturePhotoInfo.convertFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key")));
        capturePhotoInfo.setRetouching(BeautyUtil.getBeautyType(mBeautyLevel));
        capturePhotoInfo.setBokeh("0");
        String hdrMode = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key");
        // HDR tracking value: "force" gives 3, "off" gives 0, otherwise 2 when HDR is detected and
        // 1 when it is not.
        if ("force".equals(hdrMode)) {
            capturePhotoInfo.setHdr(3);//1 manual, 2 trigger，3 force
        } else if (hdrMode.equalsIgnoreCase("off")) {
            capturePhotoInfo.setHdr(0);
        } else {
            capturePhotoInfo.setHdr(hdrDetectResult ? 2 : 1);
        }
        String nightMode = getPreferenceValueForKey("pref_photo_night_key");
        // Night tracking value: 2 when the setting is off, 1 when a night scene is detected, else
        // 0.
        if (nightMode.equalsIgnoreCase("off")) {
            capturePhotoInfo.setNightmode(2);
        } else {
            if (mNightCheckDetectScene > 0) {
                capturePhotoInfo.setNightmode(1);
            } else {
                capturePhotoInfo.setNightmode(0);
            }
        }
        NTCameraDataTracking.getInstance().trackingData("photo_info", capturePhotoInfo.toString());
        // Special modes win before any policy check: recording first, then document detection,
        // then live photo.
        if (mRecording) {
            return takeVideoSnapshot(builder, extraBuilder);
        } else if (mDocDetectionOn.get()) {
            return takeNoteDetectPicture(builder, extraBuilder);
        } else if (isLivePhotoOn()) {
            return takeLivePhoto(builder, extraBuilder);
        }
        try {
            // A remosaic request set by the capture keys takes the JPEG path directly; a device
            // without the key only logs.
            if (Optional.ofNullable(builder.get(SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY)).orElse(0) > 0) {
                return takeRemosaicPicture(extraBuilder.build(), builder);
            }
        } catch (IllegalArgumentException e) {
            LogUtil.i("PhotoMode", "get NT_REMOSAIC_CAPTURE_KEY error,", e);
        }
        // From here on, each policy check returns 2 to take its path, 0 to refuse the shot with
        // false, or another value to fall through to the next candidate.
        boolean sceneMotionCapture = ProductConfig.isSupportMotionCapture && isMotionCaptureScene(preview);
        // CHECK MOTION CAPTURE.
        if (!isInsensorZoom && ProductConfig.isSupportMotionCapturePrior && sceneMotionCapture) {
            List<IAlgoNode.AlgoName> algoList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.Motion);
            captureHolder.setRestrictList(algoList);
            // Motion capture is tried before HDR when motion has priority.
            int policyRes = AlgoPolicy.PolicyScene.Motion.isPolicyAllowed(algoList);
            if (policyRes == 2) {
                return takeMotionPicture(builder, extraBuilder);
            } else if (policyRes == 0) {
                return false;
            }
        }
        boolean supportRawHdr = isHdrD;
        // The histogram result is read once, so the policy check and the capture use the same one.
        TotalCaptureResult histPreview = mHistPreviewResult;
        //CHECK HDR POLICY.
        if (supportRawHdr) {
            // HDR picks one algorithm by bit: raw HDR (bit 3 with raw support, needing a histogram
            // result), then YUV HDR5 (bit 8), then YUV HDR (bit 4).
            if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(3) && ProductConfig.isPhotoSupportRawHdr) {
                if (histPreview != null) {
                    List<IAlgoNode.AlgoName> algoList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.RawHdr);
                    captureHolder.setRestrictList(algoList);
                    int policyRes = AlgoPolicy.PolicyScene.RawHdr.isPolicyAllowed(algoList);
                    if (policyRes == 2) {
                        LogUtil.i("PhotoMode", "takeRawHdrPicture NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING = " + builder.build().get(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING));
                        return takeRawHdrPicture(builder, extraBuilder, histPreview);
                    } else if (policyRes == 0) {
                        return false;
                    }
                } else {
                    LogUtil.e("PhotoMode", "onShutterButtonClick: doRawHDR but hist == null");
                }
            } else if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(8)) {
                List<IAlgoNode.AlgoName> algoList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.YuvHdr5);
                captureHolder.setRestrictList(algoList);
                int policyRes = AlgoPolicy.PolicyScene.YuvHdr5.isPolicyAllowed(algoList);
                if (policyRes == 2) {
                    return takeYuvHdr5Picture(builder, extraBuilder);
                } else if (policyRes == 0) {
                    return false;
                }
            } else if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(4)) {
                List<IAlgoNode.AlgoName> algoList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.YuvHdr);
                captureHolder.setRestrictList(algoList);
                int policyRes = AlgoPolicy.PolicyScene.YuvHdr.isPolicyAllowed(algoList);
                if (policyRes == 2) {
                    return takeYuvHdrPicture(builder, extraBuilder);
                } else if (policyRes == 0) {
                    return false;
                }
            }
        }
        //HDR ALREADY TRIGGER, CAN'T FOLLOW, HDR MODE CAN'T USE MOTION CAPTURE.
        if (!isInsensorZoom && !ProductConfig.isSupportMotionCapturePrior && sceneMotionCapture) {
            // Motion capture after HDR when motion has no priority, so an HDR shot already taken
            // comes first.
            List<IAlgoNode.AlgoName> algoList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.Motion);
            captureHolder.setRestrictList(algoList);
            int policyRes = AlgoPolicy.PolicyScene.Motion.isPolicyAllowed(algoList);
            if (policyRes == 2) {
                return takeMotionPicture(builder, extraBuilder);
            } else if (policyRes == 0) {
                return false;
            }
        }
        int ev = mModuleReference.getFeatureManager().getEvValue();
        boolean sceneNight = mNightCheckDetectScene > 0;

        // Night capture needs EV 0 on a back camera; the front camera takes it at any EV.
        if (!isInsensorZoom && ProductConfig.isSupportSuperNight && sceneNight && (ev == 0 || isFrontCam())) {
            List<IAlgoNode.AlgoName> algoList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.PhotoNight);
            captureHolder.setRestrictList(algoList);
            int policyRes = AlgoPolicy.PolicyScene.PhotoNight.isPolicyAllowed(algoList);
            if (policyRes == 2) {
                return takeNightPicture(builder, extraBuilder);
            } else if (policyRes == 0) {
                return false;
            }
        } else {
            capturePhotoInfo.setNightmode(0);
        }
        if (isSuperResolutionOn()) {
            List<IAlgoNode.AlgoName> algoList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.SuperResolution);
            captureHolder.setRestrictList(algoList);
            int policyRes = AlgoPolicy.PolicyScene.SuperResolution.isPolicyAllowed(algoList);
            if (policyRes == 2) {
                return takeSuperResolutionPicture(builder, extraBuilder);
            } else if (policyRes == 0) {
                return false;
            }
        }
        // A false from takeMMFOffline (no frames planned) falls through to normal capture, unlike
        // a policy refusal.
        if (!isInsensorZoom && ProductConfig.isSupportMMFOffline) {
            List<IAlgoNode.AlgoName> algoList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.MMFOffline);
            captureHolder.setRestrictList(algoList);
            int policyRes = AlgoPolicy.PolicyScene.MMFOffline.isPolicyAllowed(algoList);
            if (policyRes == 2) {
                if (takeMMFOffline(builder, extraBuilder)) {
                    return true;
                }
            } else if (policyRes == 0) {
                return false;
            }
        }
        return takeNormalPicture(builder, extraBuilder);
    }

    /**
     * Single-frame YUV capture with HAL or software JPEG encoding. It is the last fallback and
     * still needs the PhotoNormal policy to return 2.
     */
    private boolean takeNormalPicture(CaptureRequest.Builder builder, DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeNormalPicture");
        if (PolicyScene.PhotoNormal.isPolicyAllowed(null) != 2) {
            return false;
        }
        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(1);
        algoPostTask.setExtra(extraBuilder.build());
        CaptureHolder holder = algoPostTask.getExtra().getCaptureHolder();

        // A system property can force noise reduction on.
        boolean forceEnableMFNR =
                SystemProperties.getBoolean("com.taltato.camera" +
                        ".photo.normal.force.mfnr",
                        false);
        SettingCharacteristics.setNoiseReduction(builder, forceEnableMFNR);
        // Example: lux index 400 is above 380, so tuning hint 33 is used, ZSL is disabled and the
        // thumbnail is built from collected frames; at 200, hint 0 with ZSL and an immediate
        // thumbnail.
        if (SettingCharacteristics.getLuxIndex(mPreviewResult)
                > 380.0F) {
            SettingCharacteristics.trySetHintForCustomTuning(builder,
                    SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 33, mAsdSceneType);
            SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
            holder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
        } else {
            holder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
            SettingCharacteristics.trySetHintForCustomTuning(builder,
                    SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 0, mAsdSceneType);
            SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, true);
        }

        // set capture algorithm flags to limit unwanted algorithm
        holder.setRestrictList(AlgoPolicy.getAlgoSceneRestrict(PolicyScene.PhotoNormal));

        CaptureDataTrackingInfo info = getCommonCaptureDataTrackingInfo();

        // Node order is fixed: purple-edge removal (back camera), distortion correction (wide
        // angle), beauty (front), portrait repair, upscale, filter, watermark, then one encoder.
        // Restricted nodes are skipped.
        if (ProductConfig.sSupportedRemovePurpleEdge && !isFrontCam()) {
            if (!holder.isRestrict(AlgoName.RemovePurpleEdge)) {
                algoPostTask.addNodeParameter(AlgoName.RemovePurpleEdge, new RemovePurpleEdgeNode.NodeInput()
                        .setAiEnable(false));
                info.addAlgorithm(AlgoName.RemovePurpleEdge.name());
            }
        }

        if (isDistortionCorrectionOn(holder.getPhysicalId())) {
            if (!holder.isRestrict(AlgoName.DistortionCorrection)) {
                algoPostTask.addNodeParameter(AlgoName.DistortionCorrection, new DistortionCorrectionNode.NodeInput());
                info.addAlgorithm(AlgoName.DistortionCorrection.name());
            }
        }

        if (isFrontCam() && mBeautyLevel > 0) {
            int[] levels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            algoPostTask.addNodeParameter(AlgoName.Beauty, new BeautyNode.NodeInput().setBeautyLevel(levels));
            info.addAlgorithm(AlgoName.Beauty.name());
        }

        if (mIsHighDefinitionOn && ProductConfig.isSupportPortraitRepair &&
                !holder.isRestrict(AlgoName.PortraitRepair) && MutualExclusionSwitchUtil.canUseFrt()) {
            algoPostTask.addNodeParameter(AlgoName.PortraitRepair,
                    new PortraitRepairNode.NodeInput().setModeImpl(this.mDebugMode ? this : null));
            info.addAlgorithm(AlgoName.PortraitRepair.name());
        }

        // Upscale runs as a node only when software encoding or ultra HDR follows; otherwise
        // HALJpegEncode receives the upscale size as its output size. Example: high picture size
        // with a watermark gives Upscale then JpegEncode.
        boolean withResize = needUpscale(holder.getYuvImageCapture().getPictureSize());
        int colorMode = getFilterWithColorMode();
        // A filter, color mode or watermark changes pixels and needs software JpegEncode;
        // otherwise the HAL encoder is used.
        boolean useJpegEnc = colorMode > 0 || mModuleRequester.getWaterMarkStatus() > 0;
        if (withResize && (useJpegEnc || needUltraHdr())) {
            algoPostTask.addNodeParameter(AlgoName.Upscale, new UpscaleNode.NodeInput().setRWImageOutputSize(holder.getYuvImageCapture().getUpScaleSize().getWidth(), holder.getYuvImageCapture().getUpScaleSize().getHeight()));
            info.addAlgorithm(AlgoName.Upscale.name());
        }

        if (colorMode > 0) {
            algoPostTask.addNodeParameter(AlgoName.Filter,
                    new FilterNode.NodeInput().setFilterId(colorMode));
            info.addAlgorithm(AlgoName.Filter.name());
        }
        int watermarkStatus = mModuleReference.getSettingProxy().getWaterMarkStatus();
        if (watermarkStatus > 0) {
            algoPostTask.addNodeParameter(AlgoName.WaterMark,
                    new WaterMarkNode.NodeInput().setWaterMarkStatus(watermarkStatus));
            info.addAlgorithm(AlgoName.WaterMark.name());
        }

        if (useJpegEnc) {
            algoPostTask.addNodeParameter(AlgoName.JpegEncode, new JpegEncodeNode.NodeInput()
                    .setNeedUltraHdr(needUltraHdr()));
            info.addAlgorithm(AlgoName.JpegEncode.name());
        } else {
            algoPostTask.addNodeParameter(AlgoName.HALJpegEncode,
                    new HALJpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr())
                            .setRWImageOutputSize(holder.getYuvImageCapture().getUpScaleSize().getWidth(), holder.getYuvImageCapture().getUpScaleSize().getHeight()));
            info.addAlgorithm(AlgoName.HALJpegEncode.name());
        }
        // Fills this session's storage entry with the final JPEG and closes the task output.
        algoPostTask.setCompletedListener((output -> {
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + output);
            updatePhotoToStorage(holder.getSessionId(), output.getResultJpegData());
            output.close();
        }));

        mModuleReference.getCameraDataTracking().trackingData("capture_info", info.toString());
        // set ISP tuning size image to request
        holder.getYuvImageCapture().configCaptureRequestBuilderWithTuningImage(builder);

        List<CaptureRequest> requests = new ArrayList<>();
        requests.add(builder.build());
        return takeYuvImageCapture(requests, algoPostTask, ProductConfig.isMTK);
    }

    private boolean needUpscale(Size size) {
        return mHighPicSzOn || (isFrontCam() && ProductConfig.isSupportFrontCaptureDownScale(size.getWidth(), size.getHeight()));
    }

    private boolean needUltraHdr() {
        return (ProductConfig.isSupportUltraHDR || mUltraHdrOn) && ProductConfig.isSupportFullScreensP3 && !isFrontCam();
    }

    /**
     * Multi-frame RAW capture, reprocessed offline (mode 6) to YUV, followed by the normal node
     * chain. OfflinePostProc plans the burst from preview ISO, exposure and camera: element 10 is
     * used as the frame count, element 11 as the tuning index, and elements from 12 onwards as
     * each frame's index.
     */
    private boolean takeMMFOffline(CaptureRequest.Builder builder, DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeMMFOffline");
        CaptureHolder holder = extraBuilder.build().getCaptureHolder();
        holder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);

        if (mDebugMode) {
            holder.getDescBuilder().append("MFNR");
            holder.getDescBuilder().append(getCommonDebugDesc());
        }
        int isoIndex = SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_SENSITIVITY, 0, true);
        long shutterSpeed = SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_EXPOSURE_TIME, 0L, true);

        long[] params = OfflinePostProc.buildMMFParams(isoIndex, shutterSpeed, holder.getPhysicalId(), false);
        OfflineHandler handler = new OfflineHandler();
        handler.initialize(ImageFormat.RAW_SENSOR, holder.getRawImageCapture().getPictureSize().getWidth(),
                holder.getRawImageCapture().getPictureSize().getHeight(), ImageFormat.YUV_420_888,
                holder.getYuvImageCapture().getPictureSize().getWidth(),
                holder.getYuvImageCapture().getPictureSize().getHeight(), 6, params);

        LogUtil.i("PhotoMode", "onShutterButtonClick params[10]: " + params[10] + " offlineHandler:" + handler);
        final int total = (int) params[10];

        // No planned frames: the handler is released, and false lets onShutterButtonClick fall
        // back to normal capture.
        if (total < 1) {
            handler.release();
            return false;
        }
        CaptureDataTrackingInfo info = getCommonCaptureDataTrackingInfo();
        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(total);
        // With multi-tuning every frame carries a tuning image, so the task expects one per frame.
        if (ProductConfig.isOfflineSupportMultiTuning) {
            algoPostTask.setTuningCount(total);
        }
        algoPostTask.setExtra(extraBuilder.build());
        algoPostTask.setOfflineHandler(handler);

        algoPostTask.addNodeParameter(AlgoName.Reprocess,
                new ReprocessNode.NodeInput()
                        .setRWImageOutputType(RWImageProvider.Type.YUV)
                        .setOfflineMode(6)
                        .setRWImageOutputSize(holder.getYuvImageCapture().getPictureSize().getWidth(),
                                holder.getYuvImageCapture().getPictureSize().getHeight()));
        info.addAlgorithm(AlgoName.Reprocess.name());
        if (ProductConfig.sSupportedRemovePurpleEdge && !isFrontCam()) {
            if (!holder.isRestrict(AlgoName.RemovePurpleEdge)) {
                algoPostTask.addNodeParameter(AlgoName.RemovePurpleEdge, new RemovePurpleEdgeNode.NodeInput()
                        .setAiEnable(false));
                info.addAlgorithm(AlgoName.RemovePurpleEdge.name());
            }
        }

        if (isDistortionCorrectionOn(holder.getPhysicalId())) {
            if (!holder.isRestrict(AlgoName.DistortionCorrection)) {
                algoPostTask.addNodeParameter(AlgoName.DistortionCorrection, new DistortionCorrectionNode.NodeInput());
                info.addAlgorithm(AlgoName.DistortionCorrection.name());
            }
        }

        if (isFrontCam() && mBeautyLevel > 0) {
            int[] levels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            algoPostTask.addNodeParameter(AlgoName.Beauty, new BeautyNode.NodeInput().setBeautyLevel(levels));
            info.addAlgorithm(AlgoName.Beauty.name());
        }

        if (mIsHighDefinitionOn && ProductConfig.isSupportPortraitRepair &&
                !holder.isRestrict(AlgoName.PortraitRepair) && MutualExclusionSwitchUtil.canUseFrt()) {
            algoPostTask.addNodeParameter(AlgoName.PortraitRepair,
                    new PortraitRepairNode.NodeInput().setModeImpl(this.mDebugMode ? this : null));
            info.addAlgorithm(AlgoName.PortraitRepair.name());
        }

        boolean withResize = needUpscale(holder.getYuvImageCapture().getPictureSize());
        int colorMode = getFilterWithColorMode();
        boolean useJpegEnc = colorMode > 0 || mModuleRequester.getWaterMarkStatus() > 0;
        if (withResize && (useJpegEnc || needUltraHdr())) {
            algoPostTask.addNodeParameter(AlgoName.Upscale, new UpscaleNode.NodeInput().setRWImageOutputSize(holder.getYuvImageCapture().getUpScaleSize().getWidth(), holder.getYuvImageCapture().getUpScaleSize().getHeight()));
            info.addAlgorithm(AlgoName.Upscale.name());
        }

        if (colorMode > 0) {
            algoPostTask.addNodeParameter(AlgoName.Filter,
                    new FilterNode.NodeInput().setFilterId(colorMode));
            info.addAlgorithm(AlgoName.Filter.name());
        }
        int watermarkStatus = mModuleReference.getSettingProxy().getWaterMarkStatus();
        if (watermarkStatus > 0) {
            algoPostTask.addNodeParameter(AlgoName.WaterMark,
                    new WaterMarkNode.NodeInput().setWaterMarkStatus(watermarkStatus));
            info.addAlgorithm(AlgoName.WaterMark.name());
        }

        if (useJpegEnc) {
            algoPostTask.addNodeParameter(AlgoName.JpegEncode, new JpegEncodeNode.NodeInput()
                    .setNeedUltraHdr(needUltraHdr()));

            info.addAlgorithm(AlgoName.JpegEncode.name());
        } else {
            algoPostTask.addNodeParameter(AlgoName.HALJpegEncode,
                    new HALJpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr())
                            .setRWImageOutputSize(holder.getYuvImageCapture().getUpScaleSize().getWidth(), holder.getYuvImageCapture().getUpScaleSize().getHeight()));
            info.addAlgorithm(AlgoName.HALJpegEncode.name());
        }

        algoPostTask.setCompletedListener((output -> {
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + output);
            updatePhotoToStorage(holder.getSessionId(), output.getResultJpegData());
            output.close();
        }));

        mModuleReference.getCameraDataTracking().trackingData("capture_info", info.toString());

        List<CaptureRequest> requests = new ArrayList<>();
        // set ISP tuning size image to request
        holder.getRawImageCapture().configCaptureRequestBuilderWithTuningImage(builder);
        // Above lux index 380 the bright-scene hint 33 is used, ZSL is disabled and the thumbnail
        // is built from collected frames.
        if (SettingCharacteristics.getLuxIndex(mPreviewResult)
                > 380.0F) {
            SettingCharacteristics.trySetHintForCustomTuning(builder,
                    SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 33, mAsdSceneType);
            SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
            holder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);

        }
        builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, 1);
        builder.set(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0);
        // Example: a plan of 3 frames gives three requests with frame indexes from elements 12, 13
        // and 14. Without multi-tuning only the first keeps the tuning target, and the burst size
        // is 1.
        for (int i = 0; i < total; i++) {
            if (i != 0 && !ProductConfig.isOfflineSupportMultiTuning) {
                // delete ISP tuning size image from request for after 1st frame
                builder.removeTarget(holder.getRawImageCapture().getTuningImageSurface());
            }
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, total);
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, (int) params[12 + i]);
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX,
                    params[11]);

            requests.add(builder.build());
        }
        return takeRawImageCapture(requests, algoPostTask, 0, true,
                ProductConfig.isOfflineSupportMultiTuning ? total : 1);
    }

    /**
     * Still capture during quick video: one YUV frame from the preview builder, no thumbnail,
     * purple-edge AI off, no restriction checks, and the JPEG marked as a snapshot.
     */
    private boolean takeVideoSnapshot(CaptureRequest.Builder previewRequestBuilder,
            DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeVideoSnapshot");
        CaptureHolder h = extraBuilder.build().getCaptureHolder();
        boolean upScale = needUpscale(h.getYuvImageCapture().getPictureSize());
        h.setThumbnailStrategy(ThumbnailStrategy.NONE);

        CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();
        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(1);
        algoPostTask.setExtra(extraBuilder.build());
        // Once the frame is collected, the photo may be shown as preview.
        algoPostTask.setCollectCompletedListener((r) -> mShot2SeeAllowPreview = true);

        if (ProductConfig.sSupportedRemovePurpleEdge && !isFrontCam()) {
            // 视频拍照默认关闭
            boolean removePurpleEdgeEnable = false;
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.RemovePurpleEdge, new RemovePurpleEdgeNode.NodeInput()
                    .setAiEnable(removePurpleEdgeEnable));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.RemovePurpleEdge.name());
        }

        if (isDistortionCorrectionOn(algoPostTask.getExtra().getCaptureHolder().getPhysicalId())) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.DistortionCorrection,
                    new DistortionCorrectionNode.NodeInput());
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.DistortionCorrection.name());
        }

        if (isFrontCam() && mBeautyLevel > 0) {
            int[] level = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Beauty,
                    new BeautyNode.NodeInput().setBeautyLevel(level));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Beauty.name());
        }

        // 已开启HD并且支持Frt时，才能开启人像修复
        if (mIsHighDefinitionOn && ProductConfig.isSupportPortraitRepair
                && MutualExclusionSwitchUtil.canUseFrt()) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.PortraitRepair, new PortraitRepairNode.NodeInput()
                    .setModeImpl(mDebugMode ? this : null));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.PortraitRepair.name());
        }

        boolean needJpegEncode = getFilterWithColorMode() > 0 || mModuleRequester.getWaterMarkStatus() > 0;
        if (upScale && needJpegEncode) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Upscale, new UpscaleNode.NodeInput()
                    .setRWImageOutputSize(h.getYuvImageCapture().getUpScaleSize().getWidth(),
                            h.getYuvImageCapture().getUpScaleSize().getHeight()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Upscale.name());
        }

        if (getFilterWithColorMode() > 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Filter, new FilterNode.NodeInput()
                    .setFilterId(getFilterWithColorMode()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Filter.name());
        }

        if (mModuleRequester.getWaterMarkStatus() > 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.WaterMark,
                    new WaterMarkNode.NodeInput().setWaterMarkStatus(mModuleRequester.getWaterMarkStatus()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.WaterMark.name());
        }

        if (needJpegEncode) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());
        } else {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.HALJpegEncode, new HALJpegEncodeNode.NodeInput()
                    .setRWImageOutputSize(h.getYuvImageCapture().getUpScaleSize().getWidth(),
                            h.getYuvImageCapture().getUpScaleSize().getHeight()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.HALJpegEncode.name());
        }
        algoPostTask.setCompletedListener(r -> {
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + r);
            JpegData jpegData = r.getResultJpegData();
            jpegData.setUltraHdrOrSnapShut(true);
            updatePhotoToStorage(algoPostTask.getExtra().getCaptureHolder().getSessionId(), jpegData);
            r.close();
        });
        mModuleReference.getCameraDataTracking().trackingData("capture_info", trackingInfo.toString());
        return takeYuvImageCapture(previewRequestBuilder, algoPostTask, true);
    }

    /**
     * Direct JPEG capture from the JPEG use case, with no post-processing nodes and no thumbnail.
     */
    private boolean takeDocSnapshot(DataCollector.Extra extra, CaptureRequest.Builder previewRequestBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeDocSnapshot");
        extra.getCaptureHolder().setThumbnailStrategy(ThumbnailStrategy.NONE);
        mModuleReference.getCameraDataTracking().trackingData("capture_info",
                getCommonCaptureDataTrackingInfo().toString());
        return takeJpegImageCapture(extra.getCaptureHolder(), previewRequestBuilder, "");
    }


    /**
     * Remosaic capture goes straight to the JPEG use case, with no post-processing nodes and no
     * thumbnail.
     */
    private boolean takeRemosaicPicture(DataCollector.Extra extra, CaptureRequest.Builder
            previewRequestBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeRemosaicPicture");
        extra.getCaptureHolder().setThumbnailStrategy(ThumbnailStrategy.NONE);
        mModuleReference.getCameraDataTracking().trackingData("capture_info",
                getCommonCaptureDataTrackingInfo().toString());
        return takeJpegImageCapture(extra.getCaptureHolder(), previewRequestBuilder, "");
    }

    /**
     * Burst of YUV frames at zoom 1 with AE and AWB locked, merged by the SuperResolution node,
     * reprocessed (mode 2) and encoded. The burst length comes from preview ISO, and the thumbnail
     * listener is registered before the burst starts.
     */
    private boolean takeSuperResolutionPicture(CaptureRequest.Builder previewRequestBuilder
            , DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeSuperResolutionPicture");
        int inStandardBurstCount = SuperResolutionUtil.getSRImageNum(
                SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_SENSITIVITY, 0));
        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(inStandardBurstCount);
        algoPostTask.setExtra(extraBuilder.build());
        CaptureHolder captureHolder = algoPostTask.getExtra().getCaptureHolder();
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        if (mDebugMode) {
            captureHolder.getDescBuilder().append("SR").append(getCommonDebugDesc());
        }
        // In-sensor zoom state comes from the preview result stored in the holder.
        boolean inSensorZoomStatus = 1 == SettingCharacteristics.tryGet(captureHolder.getPreviewResult(),
                SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0);
        LogUtil.d("PhotoMode", "inSensorZoomStatus:  " + inSensorZoomStatus);

        CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();

        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.SuperResolution, new SuperResolutionNode.NodeInput()
                .setInSensorZoom(inSensorZoomStatus)
                .setRWImageOutputType(RWImageProvider.Type.YUV)
                .setInputParamMap(getSuperResolutionReprocessMap()));
        trackingInfo.addAlgorithm(IAlgoNode.AlgoName.SuperResolution.name());

        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Reprocess, new ReprocessNode.NodeInput()
                .setOfflineMode(2)
                .setRWImageOutputType(RWImageProvider.Type.YUV));
        trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Reprocess.name());

        if (ProductConfig.sSupportedRemovePurpleEdge && !isFrontCam()
                && !captureHolder.isRestrict(IAlgoNode.AlgoName.RemovePurpleEdge)) {
            // 超分拍照默认关闭
            boolean removePurpleEdgeEnable = false;
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.RemovePurpleEdge, new RemovePurpleEdgeNode.NodeInput()
                    .setAiEnable(removePurpleEdgeEnable)
                    .setSrEnable(true));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.RemovePurpleEdge.name());
        }

        if (getFilterWithColorMode() > 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Filter, new FilterNode.NodeInput()
                    .setFilterId(getFilterWithColorMode()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Filter.name());
        }

        if (mModuleRequester.getWaterMarkStatus() > 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.WaterMark,
                    new WaterMarkNode.NodeInput().setWaterMarkStatus(mModuleRequester.getWaterMarkStatus()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.WaterMark.name());
        }
        boolean needJpegEncode = getFilterWithColorMode() > 0 || mModuleRequester.getWaterMarkStatus() > 0;
        if (needJpegEncode) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.JpegEncode,
                    new JpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());
        } else {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.HALJpegEncode,
                    new HALJpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.HALJpegEncode.name());
        }

        algoPostTask.setCompletedListener(r -> {
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + r);
            updatePhotoToStorage(captureHolder.getSessionId(), r.getResultJpegData());
            r.close();
        });

        mModuleReference.getCameraDataTracking().trackingData("capture_info",
                trackingInfo.toString());

        // The crop region is built from the full sensor rect at ratio 1.
        List<CaptureRequest> requestList = buildSRBurstCaptureRequest(captureHolder.getYuvImageCapture(),
                algoPostTask.getExtraBuilder().build().getSensorRect(), previewRequestBuilder, inSensorZoomStatus,
                inStandardBurstCount);

        // Results go into the task. A sequence end or abort hides the capture tips, and a failed
        // update marks the holder and deletes the pending photo.
        CaptureCallback captureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session,
                    CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i("PhotoMode", "onCaptureCompleted: yuvImageCapture, zsl"
                        + result.get(CaptureResult.CONTROL_ENABLE_ZSL)
                        + ",sid=" + captureHolder.getSessionId());
                algoPostTask.addTotalCaptureResult(result);
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId,
                    long frameNumber) {
                LogUtil.i("PhotoMode", "onCaptureSequenceCompleted: seqid=" + sequenceId
                        + ",sid=" + captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i("PhotoMode", "onCaptureSequenceAborted: : seqid=" + sequenceId
                        + ",sid=" + captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                captureHolder.setCaptureFailed(true);
                deletePhotoFromStorage(captureHolder.getSessionId());
                LogUtil.i("PhotoMode", "updateCaptureFailed: +++++++++++");
            }
        };

        // Main and tuning images go into separate task queues; a null image is only logged.
        ImageCapture.OnImageAvailableListener onImageAvailableListener = (imageReaderReference, imageIndex) -> {
            ImageReaderReference.ImageReference imageReference = imageReaderReference.acquireNextImage();
            if (imageReference != null) {
                algoPostTask.addImage(new ImageBuffer(imageReference));
            } else {
                LogUtil.d("PhotoMode", "warning return image is null");
            }
        };

        ImageCapture.OnImageAvailableListener tuningListener = (imageReaderReference, imageIndex) -> {
            ImageReaderReference.ImageReference imageReference = imageReaderReference.acquireNextImage();
            if (imageReference != null) {
                algoPostTask.addTuningImage(new ImageBuffer(imageReference));
            } else {
                LogUtil.d("PhotoMode", "warning return image is null");
            }
        };

        // Registered on the module handler so the next preview frame becomes the quick thumbnail.
        OneShotPreviewFrameListener listener = getOneShotPreviewFrameListener(captureHolder);
        mModuleReference.getModuleOutput().addOneShotPreviewFrameListener(listener,
                listener.getScale(), listener.isFlipHorizontal(),
                listener.getRotation(), listener.getLabel(),
                mModuleReference.getHandler());
        return captureHolder.getYuvImageCapture().captureBurstEx(requestList, captureCallback,
                onImageAvailableListener, null,
                mModuleReference.getHandler(), false,
                0, tuningListener);
    }

    /**
     * Multi-exposure RAW HDR. RawSTHDRUtil decides the frame count and per-frame exposures from
     * the given preview result, the STRawHdr node merges the RAW frames, Reprocess (mode 1) turns
     * the result into YUV, and the usual nodes follow.
     */
    private boolean takeRawHdrPicture(CaptureRequest.Builder builder,
                                      DataCollector.ExtraBuilder extraBuilder,
                                      TotalCaptureResult preResult) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeRawHdrPicture");
        int recommendMasterId = mModuleRequester.getCameraId();
        // Multi-physical cameras take the recommended master from the histogram result for gain
        // and lens checks.
        boolean isMtk30TuningPort = mPhysicalIds != null && mPhysicalIds.length > 1;
        if (isMtk30TuningPort) {
            recommendMasterId = SettingCharacteristics.getRecommendMasterCameraId(preResult);
        }
        CaptureHolder holder = extraBuilder.build().getCaptureHolder();
        holder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        // The front camera needs the sensor pixel mode that fits the RAW reader's size and format.
        if (isFrontCam()) {
            int pixelMode = mModuleReference.getSettingProxy().getPixelMode(new Size(
                            holder.getRawImageCapture().getImageReader().getWidth(),
                            holder.getRawImageCapture().getImageReader().getHeight()),
                    holder.getRawImageCapture().getImageReader().getImageFormat());
            builder.set(CaptureRequest.SENSOR_PIXEL_MODE, pixelMode);
        }
        holder.getRawImageCapture().configCaptureRequestBuilderWithTuningImage(builder);
        CameraCharacteristics c = mModuleReference.getSettingProxy().
                getCameraCharacteristics(holder.getPhysicalId());

        final int expoGain = SettingCharacteristics.tryGet(
                preResult, CaptureResult.SENSOR_SENSITIVITY, 0, true);
        final long expoTime = SettingCharacteristics.tryGet(
                preResult, CaptureResult.SENSOR_EXPOSURE_TIME, 0L, true);
        float fLux = SettingCharacteristics.getLuxIndex(preResult);

        float fCurGain = expoGain;
        int fCtColor = (int) VendorTagUtil.getWbColorTemperatureValue(preResult);

        int[] yHits = SettingCharacteristics.getYHist(preResult);

        if (mDebugMode) {
            holder.getDescBuilder().append("HDR");
            holder.getDescBuilder().append(getCommonDebugDesc());
        }

        int[] pnCaptureExpoNums = new int[1];
        float fSensorGain = SettingCharacteristics.getSensorGain(preResult, recommendMasterId);
        float fIspGain = SettingCharacteristics.getIspGain(preResult);
        float fAdrcGain = SettingCharacteristics.getAdrcGain(preResult);
        float fDarkBoostGain = SettingCharacteristics.getDarkBoostGain(preResult);
        Face[] faces = preResult.get(CaptureResult.STATISTICS_FACES);
        boolean hasPerson = faces != null && faces.length > 0;
        LogUtil.i("PhotoMode", "takeRawHdrPicture: Preview Hits is " + (yHits == null));
        // Writes the planned frame count into the one-slot array.
        RawSTHDRUtil.getSTNUM(fAdrcGain, expoGain, expoTime, fLux, fCurGain, expoTime, fCtColor,
                fDarkBoostGain, 1.0f, yHits, isFrontCam(),
                Utils.isFirstBackCamera(recommendMasterId), pnCaptureExpoNums, (int) fSensorGain,
                (int) fIspGain, hasPerson, 0);

        LogUtil.d("PhotoMode", "onShutterButtonClick: getSTExposuresInfo------------, " +
                "outFrameNum = " + Arrays.toString(pnCaptureExpoNums)
                + "  yHits = " + (yHits == null ? "null" : yHits.length)
                + "  ispGain = " + fIspGain
                + "  adrcGain = " + fAdrcGain
                + "  sensorGain = " + fSensorGain
                + "  darkBoostGain = " + fDarkBoostGain
                + "   expoGain = " + expoGain
                + " isFrontCam = " + isFrontCam()
                + "   isFirstBackCamera = " + Utils.isFirstBackCamera(recommendMasterId));

        // With a count below 1 there is nothing to capture, so false is returned before any array
        // is built.
        if (pnCaptureExpoNums[0] < 1) {
            return false;
        }
        long[] expoTimeArray = new long[pnCaptureExpoNums[0]];
        int[] expoGainArray = new int[pnCaptureExpoNums[0]];
        long[] truncExpoTimeArray = new long[pnCaptureExpoNums[0]];
        int[] truncExpoGainArray = new int[pnCaptureExpoNums[0]];
        int[] expoCompensArray = new int[pnCaptureExpoNums[0]];
        int[] expoDownscalesArray = new int[pnCaptureExpoNums[0]];
        // Starts at 1.0; getSTExposuresInfo overwrites it with the dark-area gain passed to the
        // node.
        float[] darkAreaGainArray = {1.0f};
        RawSTHDRUtil.getSTExposuresInfo(pnCaptureExpoNums[0], expoTimeArray, expoGainArray,
                truncExpoTimeArray, truncExpoGainArray, expoCompensArray, expoDownscalesArray,
                darkAreaGainArray);
        LogUtil.d("PhotoMode", "onShutterButtonClick: takeRawHdrPicture, "
                + "exposureTimes = " + Arrays.toString(expoTimeArray)
                + "  exposureGains = " + Arrays.toString(expoGainArray)
                + "  truncExpoTimes = " + Arrays.toString(truncExpoTimeArray)
                + "  truncExpoGains = " + Arrays.toString(truncExpoGainArray)
                + "  expoCompens = " + Arrays.toString(expoCompensArray)
                + "  expoDownscales = " + Arrays.toString(expoDownscalesArray)
                + "  yHits = " + (yHits == null ? "null" : yHits.length)
                + "  darkAreaGain = " + darkAreaGainArray[0]);
        List<CaptureRequest> captureRequestList = new ArrayList<>();
        // Scene mode off, hint 21, lens-shading map on, AWB locked and no ZSL, plus the frame
        // count and lux index for tuning.
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        SettingCharacteristics.trySetHintForCustomTuning(builder,
                SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                21, mAsdSceneType);
        builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE,
                CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_AWB_LOCK, true);
        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        SettingCharacteristics.trySet(builder,
                SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, pnCaptureExpoNums[0]);
        SettingCharacteristics.trySet(builder,
                SettingCharacteristics.NOTHING_AE_THIRD_LUX_INDEX_REQUEST, (int) fLux);
        // One request per planned exposure, and only the first keeps the tuning image. On isMTK
        // each request carries its own exposure time and gain pair and its frame index.
        for (int i = 0; i < pnCaptureExpoNums[0]; i++) {
            if (i != 0) {
                builder.removeTarget(holder.getRawImageCapture().getTuningImageSurface());
            }

            if (ProductConfig.isMTK) {
                long[] expgainReqValue = {expoTimeArray[i], expoGainArray[i]};
                builder.set(SettingCharacteristics.NOTHING_EXPOTIME_ISO_REQUEST, expgainReqValue);
                SettingCharacteristics.trySet(builder,
                        SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, i);
            }
            captureRequestList.add(builder.build());
        }
        CaptureDataTrackingInfo captureDataTrackingInfo = getCommonCaptureDataTrackingInfo();

        AlgoPostTask task = AlgoPostTask.Factory.createAlgoPostTask(captureRequestList.size());
        task.setExtra(extraBuilder.build());
        // raw hdr
        task.addNodeParameter(IAlgoNode.AlgoName.STRawHdr, new STRawHdrNode.NodeInput()
                .setExpoCompens(expoCompensArray)
                .setExpoDownscales(expoDownscalesArray)
                .setExposureGains(expoGainArray)
                .setExposureTimes(expoTimeArray)
                .setDarkAreaGain(darkAreaGainArray[0])
                .setOutFrameNum(pnCaptureExpoNums)
                .setCameraCharacteristics(c)
                .setPreviewResult(preResult)
                .setRWImageOutputType(RWImageProvider.Type.RAW));
        captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.STRawHdr.name());
        task.addNodeParameter(IAlgoNode.AlgoName.Reprocess, new ReprocessNode.NodeInput()
                .setOfflineMode(1)
                .setRWImageOutputType(RWImageProvider.Type.YUV)
                .setRWImageOutputSize(holder.getRawImageCapture().getPictureSize().getWidth(),
                        holder.getRawImageCapture().getPictureSize().getHeight()));
        captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Reprocess.name());

        // remove purple edge
        if (ProductConfig.sSupportedRemovePurpleEdge && !isFrontCam() &&
                !holder.isRestrict(IAlgoNode.AlgoName.RemovePurpleEdge)) {
            task.addNodeParameter(IAlgoNode.AlgoName.RemovePurpleEdge, new RemovePurpleEdgeNode.NodeInput()
                    .setAiEnable(false));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.RemovePurpleEdge.name());
        }
        // DistortionCorrection
        if (isDistortionCorrectionOn(holder.getPhysicalId()) &&
                !holder.isRestrict(IAlgoNode.AlgoName.DistortionCorrection)) {
            task.addNodeParameter(IAlgoNode.AlgoName.DistortionCorrection,
                    new DistortionCorrectionNode.NodeInput());
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.DistortionCorrection.name());
        }

        if (isFrontCam() && mBeautyLevel > 0) {
            int[] temp = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            task.addNodeParameter(IAlgoNode.AlgoName.Beauty, new BeautyNode.NodeInput()
                    .setBeautyLevel(temp));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Beauty.name());
        }

        if (mIsHighDefinitionOn && ProductConfig.isSupportPortraitRepair &&
                !holder.isRestrict(IAlgoNode.AlgoName.PortraitRepair) &&
                MutualExclusionSwitchUtil.canUseFrt()) {
            task.addNodeParameter(IAlgoNode.AlgoName.PortraitRepair, new PortraitRepairNode.NodeInput()
                    .setModeImpl(mDebugMode ? this : null));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.PortraitRepair.name());
        }

        // Upscale is added whenever needUpscale holds, whichever encoder follows.
        if (needUpscale(holder.getYuvImageCapture().getPictureSize())) {
            task.addNodeParameter(IAlgoNode.AlgoName.Upscale,
                    new UpscaleNode.NodeInput().setRWImageOutputSize(
                            holder.getYuvImageCapture().getUpScaleSize().getWidth(),
                            holder.getYuvImageCapture().getUpScaleSize().getHeight()));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Upscale.name());
        }
        boolean softwareEncode = false;
        int filterId = getFilterWithColorMode();
        if (filterId > 0) {
            task.addNodeParameter(IAlgoNode.AlgoName.Filter, new FilterNode.NodeInput()
                    .setFilterId(filterId));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Filter.name());
            softwareEncode = true;
        }

        int waterMarkStatus = mModuleReference.getSettingProxy().getWaterMarkStatus();
        if (waterMarkStatus > 0) {
            task.addNodeParameter(IAlgoNode.AlgoName.WaterMark, new WaterMarkNode.NodeInput()
                    .setWaterMarkStatus(waterMarkStatus));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.WaterMark.name());
            softwareEncode = true;
        }

        // Ultra HDR replaces the encoder node when it is on, with no filter, on a back camera and
        // not restricted. Otherwise a filter or watermark chooses JpegEncode, and anything else
        // HALJpegEncode.
        final boolean ultraHdrOn = ProductConfig.isSupportUltraHDR || mUltraHdrOn;
        final boolean doUltraHdr = ultraHdrOn && filterId <= 0 && !isFrontCam() &&
                !holder.isRestrict(IAlgoNode.AlgoName.UltraHdr);
        if (doUltraHdr) {
            LogUtil.i("PhotoMode", "takeRawHdrPicture: ultraHdrOn=" + ultraHdrOn);
            task.addNodeParameter(IAlgoNode.AlgoName.UltraHdr, new UltraHdrNode.NodeInput());
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.UltraHdr.name());
        } else if (softwareEncode) {
            task.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput()
                    .setNeedUltraHdr(needUltraHdr()));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());
        } else {
            task.addNodeParameter(IAlgoNode.AlgoName.HALJpegEncode, new HALJpegEncodeNode
                    .NodeInput().setNeedUltraHdr(needUltraHdr()));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.HALJpegEncode.name());
        }

        // The snapshot flag on the JPEG carries whether ultra HDR ran.
        task.setCompletedListener(input -> {
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + input);
            String sessionId = holder.getSessionId();
            StoragePacket storagePacket = mStorageMap.get(sessionId);
            JpegData jpegData = input.getResultJpegData();
            jpegData.setUltraHdrOrSnapShut(doUltraHdr);
            updatePhotoToStorage(sessionId, jpegData);
            input.close();
        });
        mModuleReference.getCameraDataTracking().trackingData(
                "capture_info", captureDataTrackingInfo.toString());
        return takeRawImageCapture(captureRequestList, task, 0,
                true, 1);
    }

    /**
     * Document capture: one YUV frame, NoteDetect with status 1, then JpegEncode. The result is
     * added as a new photo rather than filling a session entry.
     */
    private boolean takeNoteDetectPicture(CaptureRequest.Builder builder,
                                          DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeNoteDetectPicture");
        CaptureHolder holder = extraBuilder.build().getCaptureHolder();
        holder.setThumbnailStrategy(ThumbnailStrategy.NONE);
        CaptureDataTrackingInfo captureDataTrackingInfo = getCommonCaptureDataTrackingInfo();
        AlgoPostTask task = AlgoPostTask.Factory.createAlgoPostTask(1, false);
        task.setExtra(extraBuilder.build());
        task.addNodeParameter(IAlgoNode.AlgoName.NoteDetect, new NoteDetectNode.NodeInput()
                .setNoteDetectStatus(1));
        captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.NoteDetect.name());
        task.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
        captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());
        task.setCompletedListener(input -> {
            LogUtil.e("PhotoMode",
                    "takeNoteDetectPicture onPostAlgoCompleted getResultJpegData:" + input);
            LogUtil.e("PhotoMode",
                    "takeNoteDetectPicture onPostAlgoCompleted getResultJpegData:" + input.getResultJpegData());
            addPhotoToStorage(input.getResultJpegData());
            input.close();
        });
        mModuleReference.getCameraDataTracking()
                .trackingData("doc_corrective_capture",
                        captureDataTrackingInfo.toString());
        return takeYuvImageCapture(builder, task, false);
    }


    /**
     * Runs the note engine on the preview planes and posts the four corners to the UI as 10300.
     */
    private void detectPreviewData(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer,
                                   int width, int height, int yStride, int uvStride) {
        if (!mDocDetectionOn.get()) {
            LogUtil.d("PhotoMode", "detectPreviewData mDocDetectionOn = false ");
            return;
        }

        NoteDetectUtil.detectVerticesVideoNoteEngine(yBuffer, uBuffer, vBuffer, width, height,
                yStride, uvStride, false, mNoteDetecPreviewPoint);

        // Corners in the order top-left, bottom-left, bottom-right, top-right.
        Point[] scanPoints = new Point[4];
        scanPoints[0] = new Point(mNoteDetecPreviewPoint.ptTopLeftX,
                mNoteDetecPreviewPoint.ptTopLeftY);
        scanPoints[1] = new Point(mNoteDetecPreviewPoint.ptBottomLeftX,
                mNoteDetecPreviewPoint.ptBottomLeftY);
        scanPoints[2] = new Point(mNoteDetecPreviewPoint.ptBottomRightX,
                mNoteDetecPreviewPoint.ptBottomRightY);
        scanPoints[3] = new Point(mNoteDetecPreviewPoint.ptTopRightX,
                mNoteDetecPreviewPoint.ptTopRightY);

        boolean found = hasFoundDocument(scanPoints, mPreviewWidth, mPreviewHeight, false);
        if (LogUtil.isLoggable(2)) {
            LogUtil.i("PhotoMode", "scanPreviewData: found = " + found);
        }

        if (found) {
            mScanResult = scanPoints;
        } else {
            mScanResult = null;
        }

        // Example: corners (10,20), (10,400), (300,400), (300,20) give
        // "10x20,10x400,300x400,300x20" with arg 1; nothing found gives an empty string with arg
        // 0.
        StringBuilder pointsScreen = new StringBuilder();
        if (mScanResult != null) {
            for (int i = 0; i < 4; i++) {
                pointsScreen.append(scanPoints[i].x).append("x").append(scanPoints[i].y);
                if (i < 3) {
                    pointsScreen.append(",");
                }
            }
        }
        if (mDocDetectionOn.get()) {
            mOutputInterface.postMessageToUi(10300, pointsScreen.toString(),
                    found ? 1 : 0, 0);
        } else {
            mOutputInterface.postMessageToUi(10300, null, 0, 0);
        }
    }

    /**
     * HDR5 burst through CombinationImageCapture: N RAW frames for MFNR, one RAW frame at negative
     * EV and one YUV frame, N + 2 requests in all, merged by the Hdr5 node. N is element 10 of the
     * offline plan; 0x20 and 0x23 are RAW_SENSOR and YUV_420_888.
     */
    private boolean takeYuvHdr5Picture(CaptureRequest.Builder captureRequestBuilder,
                                       DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeYuvHdr5Picture");
        CaptureHolder captureHolderBase = extraBuilder.build().getCaptureHolder();
        captureHolderBase.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        mCombinationImageCapture = new CombinationImageCapture(mModuleReference,
                mModuleRequester, captureHolderBase.getRawImageCapture().getImageReaderRef(),
                captureHolderBase.getYuvImageCapture().getImageReaderRef(),captureHolderBase.getRawImageCapture().getTuningImageReaderRef(), true);

        if (mDebugMode) {
            captureHolderBase.getDescBuilder().append("HDR5");
            captureHolderBase.getDescBuilder().append(this.getCommonDebugDesc());
        }

        mCombinationImageCapture.configCaptureRequestBuilderWithTuningImage(captureRequestBuilder);
        OfflineHandler offlineHandler = new OfflineHandler();
        int iso = SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_SENSITIVITY, 0, true);
        long exposureTime = SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_EXPOSURE_TIME, 0L, true);

        long[] result = OfflinePostProc.buildMMFParams(iso, exposureTime,captureHolderBase.getPhysicalId(), false);

        offlineHandler.initialize(0x20,captureHolderBase.getRawImageCapture().getPictureSize().getWidth()
                ,captureHolderBase.getRawImageCapture().getPictureSize().getHeight()
                ,0x23,captureHolderBase.getYuvImageCapture().getPictureSize().getWidth(),captureHolderBase.getYuvImageCapture().getPictureSize().getHeight(),
                0x6, result);
        LogUtil.i("PhotoMode", "configureMfnrRequest params" +
                " result: " + Arrays.toString(result) +
                " offlineHandler:" + offlineHandler);
        int MfnrCount = (int)result[10];

        if (MfnrCount < 1) {
            offlineHandler.release();
            return false;
        }
        Hdr5EvData evData = null;
        // With CALC_HDR5_EV_BY_TUNING on, the EV pair comes from AE calc info indexes 18 and 17.
        // Missing or short info leaves it null, and the fixed EVs below are used.
        if (NTCameraConfigCenter.CALC_HDR5_EV_BY_TUNING == 1) {
            float[] customCalcInfo = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
            if (customCalcInfo == null || customCalcInfo.length < 19) {
                evData = null;
            } else {
                evData = new Hdr5EvData(customCalcInfo[18], customCalcInfo[17]);
            }
            LogUtil.d("PhotoMode", "takeYuvHdr5Picture hdr5EvData " + evData);
        }
        LogUtil.d("PhotoMode", "takeYuvHdr5Picture configureMfnrRequest invoke E");
        SettingCharacteristics.trySetHintForCustomTuning(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 0x24, mAsdSceneType);
        SettingCharacteristics.setNoiseReduction(captureRequestBuilder, false);

        List<CaptureRequest> requestList = new ArrayList<>();
        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_SCENE_MODE, 0);
        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_AE_LOCK, false);
        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, 1);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0);
        boolean inSensorZoomStatus = (1 == SettingCharacteristics.tryGet(captureHolderBase.getPreviewResult(), SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0));
        LogUtil.d("PhotoMode", "inSensorZoomStatus:  " + inSensorZoomStatus);
        if (inSensorZoomStatus) {
            SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, 1);
        }

        // The MFNR frames go to the RAW and tuning surfaces only.
        captureRequestBuilder.removeTarget(mCombinationImageCapture.getYuvImageSurface());
        captureRequestBuilder.addTarget(mCombinationImageCapture.getRawImageSurface());
        captureRequestBuilder.addTarget(mCombinationImageCapture.getTuningImageSurface());

        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);

        // Example: N = 4 gives four RAW requests; without multi-tuning only the first carries a
        // tuning image.
        for (int index = 0; index < MfnrCount; index++) {
            if ((index != 0) && !ProductConfig.isOfflineSupportMultiTuning) {
                captureRequestBuilder.removeTarget(mCombinationImageCapture.getTuningImageSurface());
            }
            captureRequestBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, (int)result[10]);
            captureRequestBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, (int)result[index + 12]);
            captureRequestBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, result[11]);
            requestList.add(captureRequestBuilder.build());
        }

        // MFNR-only keys are cleared so the two EV frames below do not carry them.
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, null);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, null);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, null);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX,  null);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, null);
        LogUtil.d("PhotoMode", "takeYuvHdr5Picture configureMfnrRequest invoke X");


        Rational step = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        LogUtil.i("PhotoMode", "takeYuvHdr5Picture: step=" + step);

        // Without multi-tuning the tuning surface was dropped after frame 0, so it is added back
        // for the negative-EV frame.
        if(!ProductConfig.isOfflineSupportMultiTuning) {
            captureRequestBuilder.addTarget(mCombinationImageCapture.getTuningImageSurface());
        }

        //first
        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_AE_LOCK, true);
        SettingCharacteristics.trySetHintForCustomTuning(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 0x25, mAsdSceneType);
        int evCompensation;
        if (evData == null) {
            Face[] faces = SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.STATISTICS_FACES, null);
            if ((SettingCharacteristics.getLuxIndex(mPreviewResult) > 250 && faces != null && faces.length > 0) || isFrontCam()) {
                //bright scene and human exist
                evCompensation = -4;
            } else {
                evCompensation = -3;
            }
            // A fixed EV is turned into compensation steps. Example: a step of 1/6 gives -3 * 6 =
            // -18, or -24 when a bright scene has faces or on the front camera.
            evCompensation = evCompensation *(step.getDenominator()/step.getNumerator());
        } else {
            evCompensation = (int)evData.mNegativeEvIndex;
        }
        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evCompensation);
        requestList.add(captureRequestBuilder.build());

        //second
        captureRequestBuilder.addTarget(mCombinationImageCapture.getYuvImageSurface());
        // The last frame is YUV only. Without tuning EVs, the back camera gets +1 EV (6 steps at
        // 1/6) with hint 0x26, and the front camera -2 EV with hint 0x25.
        captureRequestBuilder.removeTarget(mCombinationImageCapture.getRawImageSurface());
        captureRequestBuilder.removeTarget(mCombinationImageCapture.getTuningImageSurface());
        if (isFrontCam()) {
            SettingCharacteristics.trySetHintForCustomTuning(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                    0x25, mAsdSceneType);
        } else {
            SettingCharacteristics.trySetHintForCustomTuning(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                    0x26, mAsdSceneType);
        }

        if (evData != null) {
            evCompensation = isFrontCam() ? (int)(evData.mNegativeEvIndex / 2.0f) : (int)evData.mPositiveEvIndex;
        } else {
            evCompensation = isFrontCam() ?  -2 : 1;
            evCompensation = evCompensation * step.getDenominator() / step.getNumerator();
        }
        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evCompensation);
        requestList.add(captureRequestBuilder.build());

        CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();
        AlgoPostTask postTask = AlgoPostTask.Factory.createAlgoPostTask(requestList.size());
        postTask.setOfflineHandler(offlineHandler);
        // Tuning count N + 1 with multi-tuning, otherwise 2 (frame 0 and the negative-EV frame),
        // matching the surfaces set above.
        postTask.setTuningCount(ProductConfig.isOfflineSupportMultiTuning ? MfnrCount + 1 : 2);

        postTask.setExtra(extraBuilder.build());
        postTask.addNodeParameter(IAlgoNode.AlgoName.Hdr5, new Hdr5Node.NodeInput()
                .setInSensorZoom(inSensorZoomStatus)
                .setMfnrCount(MfnrCount)
                .setEvStep(step)
                .setAsdType(mAsdSceneType)
                .setRWImageOutputSize(captureHolderBase.getYuvImageCapture().getPictureSize().getWidth(), captureHolderBase.getYuvImageCapture().getPictureSize().getHeight())
        );
        trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Hdr5.name());
        if (ProductConfig.sSupportedRemovePurpleEdge && !isFrontCam() && !captureHolderBase.isRestrict(IAlgoNode.AlgoName.RemovePurpleEdge)) {
            postTask.addNodeParameter(IAlgoNode.AlgoName.RemovePurpleEdge, new RemovePurpleEdgeNode.NodeInput()
                    .setAiEnable(false));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.RemovePurpleEdge.name());
        }
        if (isDistortionCorrectionOn(captureHolderBase.getPhysicalId()) && !captureHolderBase.isRestrict(IAlgoNode.AlgoName.DistortionCorrection)) {
            postTask.addNodeParameter(IAlgoNode.AlgoName.DistortionCorrection, new DistortionCorrectionNode.NodeInput());
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.DistortionCorrection.name());
        }
        if (isFrontCam() && mBeautyLevel > 0) {
            int[] beautyLevel = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            postTask.addNodeParameter(IAlgoNode.AlgoName.Beauty, new BeautyNode.NodeInput()
                    .setBeautyLevel(beautyLevel));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Beauty.name());
        }
        if (mIsHighDefinitionOn && ProductConfig.isSupportPortraitRepair && !captureHolderBase.isRestrict(IAlgoNode.AlgoName.PortraitRepair) && MutualExclusionSwitchUtil.canUseFrt()) {
            postTask.addNodeParameter(IAlgoNode.AlgoName.PortraitRepair,
                    new PortraitRepairNode.NodeInput().setModeImpl(mDebugMode ? this : null));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.PortraitRepair.name());
        }

        final int colorNum = getFilterWithColorMode();
        final int waterMarkStatus= mModuleReference.getSettingProxy().getWaterMarkStatus();
        final boolean needJpgNode = (colorNum > 0 || waterMarkStatus > 0);
        if (needUpscale(captureHolderBase.getYuvImageCapture().getPictureSize())
                && (needJpgNode || needUltraHdr())) {
            postTask.addNodeParameter(IAlgoNode.AlgoName.Upscale, new UpscaleNode.NodeInput()
                    .setRWImageOutputSize(captureHolderBase.getYuvImageCapture().getUpScaleSize().getWidth(),
                            captureHolderBase.getYuvImageCapture().getUpScaleSize().getHeight())
            );
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Upscale.name());
        }

        if (colorNum > 0) {
            postTask.addNodeParameter(IAlgoNode.AlgoName.Filter, new FilterNode.NodeInput().setFilterId(colorNum));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Filter.name());
        }
         if (waterMarkStatus > 0) {
            postTask.addNodeParameter(IAlgoNode.AlgoName.WaterMark, new WaterMarkNode.NodeInput()
                    .setWaterMarkStatus(waterMarkStatus) );
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.WaterMark.name());
        }

        if (needJpgNode) {
            postTask.addNodeParameter(IAlgoNode.AlgoName.JpegEncode,
                    new JpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());
        } else {
            postTask.addNodeParameter(IAlgoNode.AlgoName.HALJpegEncode, new HALJpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr())
                    .setRWImageOutputSize(captureHolderBase.getYuvImageCapture().getUpScaleSize().getWidth(),
                            captureHolderBase.getYuvImageCapture().getUpScaleSize().getHeight()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.HALJpegEncode.name());
        }

        postTask.setCompletedListener(output -> {
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + output);
            updatePhotoToStorage(captureHolderBase.getSessionId(), output.getResultJpegData());
            output.close();
        });

        CameraCaptureSession.CaptureCallback sessionCaptureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                final int ev = SettingCharacteristics.tryGet(result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
                LogUtil.d("PhotoMode", "EV:" +ev);
                postTask.addTotalCaptureResult(result);
            }
        };


        // RAW and YUV frames both go into the same image queue, in arrival order.
        ImageCapture.OnImageAvailableListener rawImageListener = (ref, index) -> {
            LogUtil.i("PhotoMode", "Image raw onImageAvailable: ");
            ImageReaderReference.ImageReference reference = ref.acquireNextImage();
            if (reference != null ) {
                postTask.addImage(new ImageBuffer(reference));
            }
        };

        ImageCapture.OnImageAvailableListener yuvImageListener = (ref, index) -> {
            LogUtil.i("PhotoMode", "Image yuv onImageAvailable: ");
            ImageReaderReference.ImageReference reference = ref.acquireNextImage();
            if (reference != null) {
                postTask.addImage(new ImageBuffer(reference));
            }
        };

        ImageCapture.OnImageAvailableListener tuningImageAvailableListener = (ref, index) -> {
            LogUtil.i("PhotoMode", "tuning Image onImageAvailable: ");
            ImageReaderReference.ImageReference reference = ref.acquireNextImage();
            if (reference != null) {
                postTask.addTuningImage(new ImageBuffer(reference));
            }
        };

        OneShotPreviewFrameListener previewFrameListener = getOneShotPreviewFrameListener(captureHolderBase);
        return mCombinationImageCapture.captureBurstEx(requestList, sessionCaptureCallback,
                rawImageListener, yuvImageListener, tuningImageAvailableListener,
                previewFrameListener, mModuleReference.getHandler(), false, 0);
    }

    /**
     * Two-frame YUV HDR: frame 0 at 0 EV with noise reduction and the tuning image, frame 1 at -24
     * compensation steps without either. The YuvHdr node gets the same EV list and keeps a copy of
     * the 0 EV frame.
     */
    private boolean takeYuvHdrPicture(CaptureRequest.Builder afBuilder, DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeYuvHdrPicture");
        CaptureHolder captureHolder = extraBuilder.build().getCaptureHolder();
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        captureHolder.getYuvImageCapture().configCaptureRequestBuilderWithTuningImage(afBuilder);
        mModuleReference.getSettingProxy().getCameraCharacteristics(captureHolder.getPhysicalId());

        if (mDebugMode) {
            captureHolder.getDescBuilder().append("HDR");
            captureHolder.getDescBuilder().append(getCommonDebugDesc());
        }
        SettingCharacteristics.trySetHintForCustomTuning(afBuilder,
                SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                35, mAsdSceneType);

        //This means it need 2 frame image.
        List<CaptureRequest> captureRequestList = new ArrayList<>();

        //===========================image 0 start==================================
        //prepare capture Metadata
        //1. set mode to auto and lock AE.
        afBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        SettingCharacteristics.trySet(afBuilder, CaptureRequest.CONTROL_AE_LOCK, true);

        //2. disable ZSL
        SettingCharacteristics.trySet(afBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);

        //3. get capture Builder for zeroEv image
        SettingCharacteristics.setNoiseReduction(afBuilder, true);
        afBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        captureRequestList.add(afBuilder.build());

        //===========================image 0 end==================================

        //===========================image 1 start==================================
        //  this image is minus
        //get capture Builder for minus EV image
        SettingCharacteristics.setNoiseReduction(afBuilder, false);
        // -24 is in compensation steps; with a step of 1/6 it is -4 EV.
        afBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -24);
        afBuilder.removeTarget(captureHolder.getYuvImageCapture().getTuningImageSurface());

        captureRequestList.add(afBuilder.build());
        //===========================image 1 end==================================
        //prepare capture Metadata end
        
        CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();

        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(captureRequestList.size());
        algoPostTask.setExtra(extraBuilder.build());
        trackingInfo.addAlgorithm(AlgoName.YuvHdr.name());

        List<Integer> evParam = new ArrayList<>();
        evParam.add(0);
        evParam.add(-24);
        algoPostTask.addNodeParameter(AlgoName.YuvHdr, new YuvHdrNode.NodeInput()
                .setEvList(evParam)
                .setNeedCopyEv0(true)
                .setRWImageOutputType(RWImageProvider.Type.YUV));

        if (ProductConfig.sSupportedRemovePurpleEdge && !isFrontCam()) {
            if (!captureHolder.isRestrict(AlgoName.RemovePurpleEdge)) {
                algoPostTask.addNodeParameter(AlgoName.RemovePurpleEdge, new RemovePurpleEdgeNode.NodeInput()
                        .setAiEnable(false));
                trackingInfo.addAlgorithm(AlgoName.RemovePurpleEdge.name());
            }
        }

        if (isDistortionCorrectionOn(captureHolder.getPhysicalId())) {
            if (!captureHolder.isRestrict(AlgoName.DistortionCorrection)) {
                algoPostTask.addNodeParameter(AlgoName.DistortionCorrection, new DistortionCorrectionNode.NodeInput());
                trackingInfo.addAlgorithm(AlgoName.DistortionCorrection.name());
            }
        }

        if (isFrontCam() && mBeautyLevel > 0) {
            int[] levels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            algoPostTask.addNodeParameter(AlgoName.Beauty, new BeautyNode.NodeInput().setBeautyLevel(levels));
            trackingInfo.addAlgorithm(AlgoName.Beauty.name());
        }

        if (mIsHighDefinitionOn) {
            if (ProductConfig.isSupportPortraitRepair &&
                    !captureHolder.isRestrict(AlgoName.PortraitRepair)
                    && MutualExclusionSwitchUtil.canUseFrt()) {
                algoPostTask.addNodeParameter(AlgoName.PortraitRepair, new PortraitRepairNode.NodeInput().setModeImpl(mDebugMode?this:null));
                trackingInfo.addAlgorithm(AlgoName.PortraitRepair.name());
            }
        }

        int filterId = getFilterWithColorMode();
        int waterMarkStatus = mModuleReference.getSettingProxy().getWaterMarkStatus();
        boolean needJpegEncode = filterId > 0 || waterMarkStatus > 0;
        if (needUpscale(captureHolder.getYuvImageCapture().getPictureSize())) {
            if (needJpegEncode || needUltraHdr()) {
                algoPostTask.addNodeParameter(AlgoName.Upscale, new UpscaleNode.NodeInput().setRWImageOutputSize(
                        captureHolder.getYuvImageCapture().getUpScaleSize().getWidth(),
                        captureHolder.getYuvImageCapture().getUpScaleSize().getHeight()));
                trackingInfo.addAlgorithm(AlgoName.Upscale.name());
            }
        }

        if (filterId > 0) {
            algoPostTask.addNodeParameter(AlgoName.Filter, new FilterNode.NodeInput().setFilterId(filterId));
            trackingInfo.addAlgorithm(AlgoName.Filter.name());
        }
        if (waterMarkStatus > 0) {
            algoPostTask.addNodeParameter(AlgoName.WaterMark, new WaterMarkNode.NodeInput().setWaterMarkStatus(waterMarkStatus));
            trackingInfo.addAlgorithm(AlgoName.WaterMark.name());
        }

        if (needJpegEncode) {
            algoPostTask.addNodeParameter(AlgoName.JpegEncode, new JpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr()));
            trackingInfo.addAlgorithm(AlgoName.JpegEncode.name());
        } else {
            //using halJpeg
            algoPostTask.addNodeParameter(AlgoName.HALJpegEncode, new HALJpegEncodeNode
                    .NodeInput()
                    .setNeedUltraHdr(needUltraHdr())
                    .setRWImageOutputSize(
                            captureHolder.getYuvImageCapture().getUpScaleSize().getWidth(),
                            captureHolder.getYuvImageCapture().getUpScaleSize().getHeight()));
            trackingInfo.addAlgorithm(AlgoName.HALJpegEncode.name());
        }
        algoPostTask.setCompletedListener(algoResultInfo -> {
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + algoResultInfo);
            updatePhotoToStorage(captureHolder.getSessionId(), algoResultInfo.getResultJpegData());
            algoResultInfo.close();
        });
        mModuleReference.getCameraDataTracking().trackingData("capture_info", trackingInfo.toString());
        return takeYuvImageCapture(captureRequestList, algoPostTask, true);
    }

    /**
     * Multi-frame night capture. The EV list comes from the night scene and lens, every frame goes
     * to RAW, the Night node merges them, Reprocess (mode 1) turns the result into YUV, and the
     * usual nodes follow.
     */
    private boolean takeNightPicture(CaptureRequest.Builder afBuilder, DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeNightPicture");
        CaptureHolder captureHolder = extraBuilder.build().getCaptureHolder();
        String cameraInfo = "cameraId:" + mModuleReference.getSettingProxy().getCameraId()
                + ";flashmode:" + mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key");

        float[] evList = NightModeHelper.getEvArray(mNightCheckDetectScene, isFrontCam());
        int frameRate = NightModeHelper.SHUTTER_DELAY;
        // The thumbnail waits SHUTTER_DELAY * (night frame count + 1); for example a delay of 100
        // with 6 frames gives 700.
        int needTimeShow = frameRate * (AlgoPolicy.getNightNum() + 1);

        captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
        captureHolder.setThumbnailParam(needTimeShow);
        onNightPreCapture(mPreviewResult, mNightCheckDetectScene, evList.length, captureHolder);

        captureHolder.getRawImageCapture().configCaptureRequestBuilderWithTuningImage(afBuilder);
        int hintForCustomTuning;
        // needDelay holds for night ordinals up to SUPERNIGHT_LITE, except SUPERNIGHT_LITE itself
        // when it shows an animation. Then the shutter sound type is 0; otherwise it is 1 and
        // 10303 is posted when all frames are collected.
        boolean needDelay = mNightCheckDetectScene <= NightSceneMode.SUPERNIGHT_LITE.ordinal()
                && (mNightCheckDetectScene != NightSceneMode.SUPERNIGHT_LITE.ordinal() || !ProductConfig.isSuperNightLiteShowAnim);
        int shutterSoundDir = needDelay ? 0 : 1;

        if (mDebugMode) {
            captureHolder.getDescBuilder().append("SN");
            captureHolder.getDescBuilder().append(getCommonDebugDesc());
        }

        extraBuilder.setRawFormat(RawFormat.getRawFormatByCameraId(captureHolder.getPhysicalId()));

        SettingCharacteristics.trySet(afBuilder, CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        SettingCharacteristics.trySet(afBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        SettingCharacteristics.trySet(afBuilder, CaptureRequest.CONTROL_AWB_LOCK, true);

        SettingCharacteristics.trySet(afBuilder, SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, evList.length);
        //add for night three ae
        float lxindex = SettingCharacteristics.getLuxIndex(mPreviewResult);
        SettingCharacteristics.trySet(afBuilder, SettingCharacteristics.NOTHING_AE_THIRD_LUX_INDEX_REQUEST, (int)lxindex);

        //Binder algorithm for Custom tuning
        if (mNightCheckDetectScene == NightSceneMode.SUPERNIGHT.ordinal()) {
            // Tuning hint 23 for SUPERNIGHT, 27 for DARKVISION and 24 for any other night scene.
            hintForCustomTuning = 23;
        } else if (mNightCheckDetectScene == NightSceneMode.DARKVISION.ordinal()) {
            hintForCustomTuning = 27;
        } else {
            hintForCustomTuning = 24;
        }
        SettingCharacteristics.trySetHintForCustomTuning(afBuilder,
                SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                hintForCustomTuning, mAsdSceneType);

        List<CaptureRequest> captureRequestList = new ArrayList<>();
        //============================== image0 -n start =========================================
        for (int i = 0; i <= evList.length - 1; i++) {
            if (i != 0) {
                //only the first frame outputs the tuning image
                afBuilder.removeTarget(captureHolder.getRawImageCapture().getTuningImageSurface());
            }
            Rational rational = getCameraCharacteristics().get(android.hardware.camera2.CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            // Example: EV -2.0 with a step of 1/6 is -12 steps. Any non-zero EV locks AE, and the
            // lock stays set on the builder for the frames after it.
            int evStep = (int) (evList[i] * rational.getDenominator() / rational.getNumerator());
            if (evStep != 0) {
                SettingCharacteristics.trySet(afBuilder, CaptureRequest.CONTROL_AE_LOCK, true);
                LogUtil.d("PhotoMode", "takeNightPicture: ev = " + evStep + "   lock ae");
            }

            LogUtil.i("PhotoMode", "takeNightPicture: step=" + rational + ", value" + evStep);
            afBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evStep);
            SettingCharacteristics.trySet(afBuilder, SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, i);

            CaptureRequest request = afBuilder.build();
            captureRequestList.add(request);
        }//for
        //============================== image0 -n end =========================================

        AlgoPostTask postTask = AlgoPostTask.Factory.createAlgoPostTask(evList.length);
        postTask.setExtra(extraBuilder.build());

        int finalShutterSoundDir = shutterSoundDir;
        // Once all frames are collected the preview slowdown starts; the completed listener below
        // ends it.
        postTask.setCollectCompletedListener((callbackData) -> {
            optimizeCapturePerformance(captureHolder.getSessionId(), true);
            if (finalShutterSoundDir == 1) {
                int sceneDelay = captureHolder.getThumbnailStrategy() == ThumbnailStrategy.COLLECTED ?
                        captureHolder.getThumbnailParam() : 0;
                mOutputInterface.postMessageToUi(10303, null, 0, sceneDelay);
            }
        });

        CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();
        postTask.addNodeParameter(AlgoName.Night, new NightNode.NodeInput().setNightSense(mNightCheckDetectScene)
                .setEvList(evList)
                .setRWImageOutputType(RWImageProvider.Type.RAW));
        trackingInfo.addAlgorithm(AlgoName.Night.name());

        BaseAlgoNode.BasicInput input = new ReprocessNode.NodeInput().setOfflineMode(1)
                .setRWImageOutputType(RWImageProvider.Type.YUV);
        // With high picture size the reprocess output size is left to the node.
        if (!mHighPicSzOn) {
            input.setRWImageOutputSize(
                    captureHolder.getRawImageCapture().getPictureSize().getWidth(),
                    captureHolder.getRawImageCapture().getPictureSize().getHeight());
        }

        postTask.addNodeParameter(AlgoName.Reprocess, input);
        trackingInfo.addAlgorithm(AlgoName.Reprocess.name());

        if (isDistortionCorrectionOn(captureHolder.getPhysicalId())) {
            if (!captureHolder.isRestrict(AlgoName.DistortionCorrection)) {
                postTask.addNodeParameter(AlgoName.DistortionCorrection, new DistortionCorrectionNode.NodeInput());
                trackingInfo.addAlgorithm(AlgoName.DistortionCorrection.name());
            }
        }

        if (isFrontCam() && mBeautyLevel > 0) {
            int[] levels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            postTask.addNodeParameter(AlgoName.Beauty, new BeautyNode.NodeInput().setBeautyLevel(levels));
            trackingInfo.addAlgorithm(AlgoName.Beauty.name());
        }

        if (mIsHighDefinitionOn) {
            if (ProductConfig.isSupportPortraitRepair &&
                    !captureHolder.isRestrict(AlgoName.PortraitRepair)
                    && MutualExclusionSwitchUtil.canUseFrt()) {
                postTask.addNodeParameter(AlgoName.PortraitRepair, new PortraitRepairNode.NodeInput().setModeImpl(mDebugMode ? this : null));
                trackingInfo.addAlgorithm(AlgoName.PortraitRepair.name());
            }
        }

        if (needUpscale(captureHolder.getYuvImageCapture().getPictureSize())) {
            postTask.addNodeParameter(AlgoName.Upscale, new UpscaleNode.NodeInput().setRWImageOutputSize(
                    captureHolder.getYuvImageCapture().getUpScaleSize().getWidth(),
                    captureHolder.getYuvImageCapture().getUpScaleSize().getHeight()));
            trackingInfo.addAlgorithm(AlgoName.Upscale.name());
        }

        int filterId = getFilterWithColorMode();
        if (filterId > 0) {
            postTask.addNodeParameter(AlgoName.Filter, new FilterNode.NodeInput().setFilterId(filterId));
            trackingInfo.addAlgorithm(AlgoName.Filter.name());
        }
        int waterMarkStatus = mModuleReference.getSettingProxy().getWaterMarkStatus();
        if (waterMarkStatus > 0) {
            postTask.addNodeParameter(AlgoName.WaterMark, new WaterMarkNode.NodeInput().setWaterMarkStatus(waterMarkStatus));
            trackingInfo.addAlgorithm(AlgoName.WaterMark.name());
        }

        boolean needJpegEncode = filterId > 0 || waterMarkStatus > 0;
        // Ultra HDR replaces the encoder when it is on, with no filter, on a back camera and not
        // restricted.
        boolean enableUltraHdr = ProductConfig.isSupportUltraHDR || mUltraHdrOn;
        boolean needUltraHdr = enableUltraHdr && filterId <= 0 && !isFrontCam() && !captureHolder.isRestrict(AlgoName.UltraHdr);
        if (needUltraHdr) {
            LogUtil.i("PhotoMode", "takeNightPicture: ultraHdrOn=" + mUltraHdrOn);
            postTask.addNodeParameter(AlgoName.UltraHdr, new UltraHdrNode.NodeInput());
            trackingInfo.addAlgorithm(AlgoName.UltraHdr.name());
        } else {
            if (needJpegEncode) {
                postTask.addNodeParameter(AlgoName.JpegEncode, new JpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr()));
                trackingInfo.addAlgorithm(AlgoName.JpegEncode.name());
            } else {
                //using halJpeg
                postTask.addNodeParameter(AlgoName.HALJpegEncode, new HALJpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr()));
                trackingInfo.addAlgorithm(AlgoName.HALJpegEncode.name());
            }
        }

        postTask.setCompletedListener(algoResultInfo -> {
            optimizeCapturePerformance(captureHolder.getSessionId(), false);
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + algoResultInfo);
            String sessionId = captureHolder.getSessionId();
            StoragePacket storagePacket = mStorageMap.get(sessionId);
            JpegData resultJpegData = algoResultInfo.getResultJpegData();
            resultJpegData.setUltraHdrOrSnapShut(needUltraHdr);
            updatePhotoToStorage(sessionId, resultJpegData);
            algoResultInfo.close();
        });
        mModuleReference.getCameraDataTracking().trackingData("capture_info", trackingInfo.toString());

        return takeRawImageCapture(captureRequestList, postTask, shutterSoundDir, true, 1);
    }

    /**
     * Slows preview analysis while night captures post-process. A start adds the session and
     * always applies a skip interval of 3 with AE FPS 5 to 20. An end removes the session and
     * applies interval 0 with FPS 5 to 30, but only when no session is left. Request errors are
     * logged.
     */
    private void optimizeCapturePerformance(String sessionId, boolean start) {
        LogUtil.d("PhotoMode", "start " + start + ",mCaptureSessions:" + mCaptureSessions);
        if (start) {
            mCaptureSessions.add(sessionId);
        } else {
            mCaptureSessions.remove(sessionId);
        }

        // Example: sessions A and B start and A ends; B remains, so nothing changes. When B ends
        // the set is empty and the normal rates return.
        if (!mCaptureSessions.isEmpty() && !start) {
            LogUtil.d("PhotoMode", " returned mCaptureSessions:" + mCaptureSessions);
            return;
        }

        mPreviewFrameDetectInterval = start ? 3 : 0;

        try {
            if (mIsStillInPhotoMode) {
                mModuleReference.getPreviewRequestBuilder().set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        new Range<>(5, start ? 20 : 30));
                mModuleRequester.updatePreview(true);
            }
        } catch (Exception e) {
            LogUtil.w("PhotoMode", "optimizeCapturePerformance  warning:" + e);
        }
    }

    
    /**
     * Motion capture: RAW frames carrying the preview's motion values with hint 25, optionally as
     * an HDR burst, then optional RawDeepDenoise, Reprocess to YUV, optional YuvHdr and the usual
     * nodes.
     */
    private boolean takeMotionPicture(CaptureRequest.Builder captureRequestBuilder, DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeMotionPicture");

        CaptureHolder captureHolder = extraBuilder.build().getCaptureHolder();
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        extraBuilder.setRawFormat(RawFormat.getMorphoRawFormatByCameraId(captureHolder.getPhysicalId()));

        captureHolder.getRawImageCapture().configCaptureRequestBuilderWithTuningImage(captureRequestBuilder);

        String motionCaptureDesc = applyMotionCapture(captureRequestBuilder);
        if (mDebugMode) {
            captureHolder.getDescBuilder().append(motionCaptureDesc);
        }

        SettingCharacteristics.setNoiseReduction(captureRequestBuilder, false);

        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_SCENE_MODE,CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        SettingCharacteristics.trySetHintForCustomTuning(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                25, mAsdSceneType);

        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);

        ArrayList<CaptureRequest> captureRequests = new ArrayList<>();
        List<Integer> list = new ArrayList<>();
        // HDR burst of MOTION_IMAGE_NUM frames where only the last takes the low EV, so 3 frames
        // give [0, 0, low], and the thumbnail comes from one fixed image. Otherwise a single
        // request is sent.
        if ((ProductConfig.isSupportMotionHDRCapture && isHdrDetected()) || FORCE_MOTION_HDR) {
            captureHolder.setThumbnailStrategy(ThumbnailStrategy.FIXED_IMAGES);
            captureHolder.setThumbnailParam(1);
            for (int i = 0; i < MOTION_IMAGE_NUM; i++) {
                if (i == MOTION_IMAGE_NUM - 1) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_EV_LOW_VALUE);
                    list.add(NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_EV_LOW_VALUE);
                } else {
                    list.add(0);
                }
                if (i != 0) {
                    //The first RAW does not delete TuningRawImageCapture
                    captureRequestBuilder.removeTarget(captureHolder.getRawImageCapture().getTuningImageSurface());
                }
                captureRequests.add(captureRequestBuilder.build());
            }
        } else {
            captureRequests.add(captureRequestBuilder.build());
        }
        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(captureRequests.size());
        algoPostTask.setExtra(extraBuilder.build());

        // Once frames are collected on isMTK, the preview motion keys are zeroed while the mode is
        // still photo.
        algoPostTask.setCollectCompletedListener(captureData -> {
            if(mIsStillInPhotoMode && ProductConfig.isMTK) {
                mModuleRequester.set(SettingCharacteristics.NT_MOTION_ENABLE,0,false);
                mModuleRequester.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL,0,false);
                mModuleRequester.set(SettingCharacteristics.NT_MOTION_SPEED,0.0D,false);
                mModuleRequester.updatePreview(true);
            }
        });

        CaptureDataTrackingInfo commonCaptureTrackingInfo = getCommonCaptureDataTrackingInfo();
        // RawDeepDenoise needs the lens-shading map size and the CCM from the last valid preview
        // result.
        if (!ProductConfig.isSupportSkippedRDDProcess) {
            Size lsSize = getCameraCharacteristics()
                    .get(new CameraCharacteristics.Key<>("android.lens.info.shadingMapSize", Size.class));
            Rational[] ccm = SettingCharacteristics.getCCM(mCCMPreviewResult);
            RawDeepDenoiseNode.NodeInput rawDeepDenoiseNodeInput = (RawDeepDenoiseNode.NodeInput) new RawDeepDenoiseNode.NodeInput()
                    .setLSChannelSize(lsSize)
                    .setCCM(ccm)
                    .setRWImageOutputType(RWImageProvider.Type.RAW);
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.RawDeepDenoise, rawDeepDenoiseNodeInput);
            commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.RawDeepDenoise.name());
        }

        // Reprocess emits one YUV image per captured frame, so YuvHdr can merge them.
        ReprocessNode.NodeInput reprocessNodeInput = (ReprocessNode.NodeInput) new ReprocessNode.NodeInput()
                .setOfflineMode(1)
                .setRWImageOutputNumber(captureRequests.size())
                .setRWImageOutputType(RWImageProvider.Type.YUV)
                .setRWImageOutputSize(captureHolder.getRawImageCapture().getPictureSize().getWidth(), captureHolder.getRawImageCapture().getPictureSize().getHeight());
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Reprocess, reprocessNodeInput);
        commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Reprocess.name());

        if ((ProductConfig.isSupportMotionHDRCapture && isHdrDetected()
                && !captureHolder.isRestrict(IAlgoNode.AlgoName.YuvHdr)) || FORCE_MOTION_HDR) {
            YuvHdrNode.NodeInput YuvHdrInput = (YuvHdrNode.NodeInput) new YuvHdrNode.NodeInput()
                    .setEvList(list)
                    .setNeedCopyEv0(true)
                    .setRWImageOutputType(RWImageProvider.Type.YUV);
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.YuvHdr, YuvHdrInput);
            commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.YuvHdr.name());
        }

        if (ProductConfig.sSupportedRemovePurpleEdge
                && !isFrontCam()
                && !captureHolder.isRestrict(IAlgoNode.AlgoName.RemovePurpleEdge)) {
            RemovePurpleEdgeNode.NodeInput removePurpleEdgeNodeInput = new RemovePurpleEdgeNode.NodeInput()
                    .setAiEnable(false);
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.RemovePurpleEdge, removePurpleEdgeNodeInput);
            commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.RemovePurpleEdge.name());
        }
        int filterId = getFilterWithColorMode();
        int finalWaterMarkStatus = mModuleReference.getSettingProxy().getWaterMarkStatus();
        boolean needJpegEncode = filterId > 0 || finalWaterMarkStatus > 0;
        if (needUpscale(captureHolder.getYuvImageCapture().getPictureSize())
                && (needJpegEncode || needUltraHdr())) {
            UpscaleNode.NodeInput upscaleNodeInput = (UpscaleNode.NodeInput) new UpscaleNode.NodeInput()
                    .setRWImageOutputSize(captureHolder.getYuvImageCapture().getUpScaleSize().getWidth(),
                            captureHolder.getYuvImageCapture().getUpScaleSize().getHeight());
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Upscale, upscaleNodeInput);
            commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Upscale.name());
        }
        if (filterId > 0) {
            FilterNode.NodeInput filterNodeInput = new FilterNode.NodeInput()
                    .setFilterId(filterId);
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Filter, filterNodeInput);
            commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Filter.name());
        }
        if (finalWaterMarkStatus > 0) {
            WaterMarkNode.NodeInput waterMarkInput = new WaterMarkNode.NodeInput()
                    .setWaterMarkStatus(finalWaterMarkStatus);
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.WaterMark, waterMarkInput);
            commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.WaterMark.name());
        }
        if (needJpegEncode) {
            JpegEncodeNode.NodeInput jpegEncodeInput = new JpegEncodeNode.NodeInput()
                    .setNeedUltraHdr(needUltraHdr());
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, jpegEncodeInput);
            commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());
        } else {
            HALJpegEncodeNode.NodeInput halJpegEncodeInput = (HALJpegEncodeNode.NodeInput) new HALJpegEncodeNode.NodeInput()
                    .setNeedUltraHdr(needUltraHdr())
                    .setRWImageOutputSize(captureHolder.getYuvImageCapture().getUpScaleSize().getWidth(),
                            captureHolder.getYuvImageCapture().getUpScaleSize().getHeight());
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.HALJpegEncode, halJpegEncodeInput);
            commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.HALJpegEncode.name());
        }

        algoPostTask.setCompletedListener(data -> {
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + data);
            updatePhotoToStorage(captureHolder.getSessionId(), data.getResultJpegData());
            data.close();
        });
        mModuleReference.getCameraDataTracking().trackingData(
                "capture_info",
                commonCaptureTrackingInfo.toString());

        return takeRawImageCapture(captureRequests, algoPostTask, 0, true, 1);
    }

    /**
     * Builds debug text such as
     * "_luxindex_120.00_previewAdrcGain_1.50_B2D_0.00_AI_-1_BV_0_DR_0_OE_0". B2D needs 12
     * calc-info values and BV, DR and OE need 10; otherwise they read 0.
     */
    private String getCommonDebugDesc() {
        mHdrDetectionHelper.getExpPercent();
        mHdrDetectionHelper.getConVal();
        final float previewAdrcGain = SettingCharacteristics.getAdrcGain(mPreviewResult);
        final float luxIndex = SettingCharacteristics.getLuxIndex(mPreviewResult);
        SettingCharacteristics.getIR(mPreviewResult);
        SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED, 0.0D).doubleValue();
        final float[] ALGO_CUSTOM_CALC_INFO = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);

        String debugStr = String.format(Locale.ENGLISH, "_luxindex_%.2f" +
                        "_previewAdrcGain_%.2f" +
                        "_B2D_%.2f" +
                        "_AI_%d" +
                        "_BV_%s" +
                        "_DR_%s" +
                        "_OE_%s"
                , luxIndex
                , previewAdrcGain
                , (ALGO_CUSTOM_CALC_INFO != null && ALGO_CUSTOM_CALC_INFO.length >= 12) ? ALGO_CUSTOM_CALC_INFO[11] : 0f
                , previousSceneType
                , (ALGO_CUSTOM_CALC_INFO != null && ALGO_CUSTOM_CALC_INFO.length >= 10) ? String.format("%03d", (int) ALGO_CUSTOM_CALC_INFO[3]) : "0"
                , (ALGO_CUSTOM_CALC_INFO != null && ALGO_CUSTOM_CALC_INFO.length >= 10) ? String.format("%05d", (int) ALGO_CUSTOM_CALC_INFO[4]) : "0"
                , (ALGO_CUSTOM_CALC_INFO != null && ALGO_CUSTOM_CALC_INFO.length >= 10) ? String.format("%05d", (int) ALGO_CUSTOM_CALC_INFO[9]) : "0"
        );
        return debugStr;
    }

    /**
     * Copies preview motion enable, speed and level into the capture request with ZSL and scene
     * mode off, and returns a description with lux, motion values and HDR detection's exposure
     * percentages.
     */
    private String applyMotionCapture(CaptureRequest.Builder captureRequestBuilder) {
        LogUtil.d("PhotoMode", "applyMotionCapture E");
        int motionEnable = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_ENABLE, 0).intValue();
        double motionSpeed = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED, 0.0D).doubleValue();
        int motionSpeedLevel = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED_LEVEL, 0).intValue();
        float luxIndex = SettingCharacteristics.getLuxIndex(mPreviewResult);
        float[] expPercent = mHdrDetectionHelper.getExpPercent();
        float[] conVal = mHdrDetectionHelper.getConVal();

        // Carry the preview's motion detection over to the capture request
        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.NT_MOTION_ENABLE, motionEnable);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.NT_MOTION_SPEED, motionSpeed);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.NT_MOTION_SPEED_LEVEL, motionSpeedLevel);
        captureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, 0);

        String desc = String.format(Locale.ENGLISH,
                "MOTION_lux_%.2f_motion_%d_speed_%.2f_level_%d_hdrCon_%f_llhdrCon_%f_overexposedPixels_%f_UnderexposedPixels_%f",
                luxIndex, motionEnable, motionSpeed, motionSpeedLevel,
                conVal[0], conVal[1], expPercent[0], expPercent[1]);
        LogUtil.d("PhotoMode", "applyMotionCapture X desc:" + desc);
        return desc;
    }

    /**
     * Extra keys for the super-resolution reprocess. On isQCOM the preview crop region is doubled
     * in each coordinate, so (100,50,2100,1550) becomes (200,100,4200,3100), with NR mode 1, zoom
     * 1 and no ZSL. On isMTK single YUV NR is requested, and one product id adds a fixed 4096x3072
     * crop.
     */
    private Map<Object, Object> getSuperResolutionReprocessMap() {
        Map<Object, Object> map = new HashMap<>();
        if (ProductConfig.isQCOM) {
            Rect cropRegion = mPreviewResult.get(CaptureResult.SCALER_CROP_REGION);
            if (cropRegion != null) {
                cropRegion.left *= 2;
                cropRegion.top *= 2;
                cropRegion.right *= 2;
                cropRegion.bottom *= 2;
                map.put(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }
            map.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, mModuleRequester.getCameraId());
            map.put(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
            map.put(CaptureRequest.NOISE_REDUCTION_MODE, 1);
            map.put(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0F);
            map.put(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        }
        if (ProductConfig.isMTK) {
            map.put(SettingCharacteristics.MTK_CONTROL_CAPTURE_SINGLE_YUV_NR, 1);
            if (ProductConfig.isProductOf(ProductConfig.ProductName.P23114)) {
                map.put(CaptureRequest.SCALER_CROP_REGION, new Rect(0, 0, 4096, 3072));
            }
        }
        return map;
    }

    private int getFilterWithColorMode() {
        // Example: filter 0 with color mode 10004 gives 10004; filter 3 gives 3 whatever the color
        // mode; a color mode of -1 means none is selected.
        int filterId = mModuleRequester.getFilterId();
        // Without a filter, fall back to the color mode when one is selected
        return filterId == 0 && ProductConfig.isSupportColorMode && mModuleRequester.getColorModeId() != -1
                ? mModuleRequester.getColorModeId() : filterId;
    }

    /**
     * HDR is used when detected or forced, but never while recording or with a non-zero EV.
     */
    private boolean isHdrDetected() {
        int evValue = mModuleReference.getFeatureManager().getEvValue();
        boolean forceHdr = "force".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key"));
        return (hdrDetectResult || forceHdr) && !mRecording && evValue == 0;
    }

    /**
     * Same rule as isHdr: HDR setting active, no live photo, not recording, EV 0.
     */
    private boolean isHdrEnable() {
        int evValue = mModuleReference.getFeatureManager().getEvValue();
        return mModuleReference.getSettingProxy().isHdrActive() && !mRecording && !isLivePhotoOn() && evValue == 0;
    }

    /**
     * Only wide-angle lenses, without high picture size, with product support and the setting on.
     */
    private boolean isDistortionCorrectionOn(int cameraId) {
        return Utils.isWideAngleCam(cameraId) && !mHighPicSzOn && isSupportDistortionCorrection()
                && "on".equals(getPreferenceValueForKey("pref_distortion_correction"));
    }

    /**
     * Decides whether the scene calls for motion capture. The motion setting must be on, the zoom
     * below 2x and capture not disabled. Then, within each lux range, it needs no flicker, motion
     * enabled and a speed at or above that range's threshold. Outside both ranges only the force
     * property returns true.
     */
    private boolean isMotionCaptureScene(TotalCaptureResult result) {
        boolean motionDetectionOn = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_motion_detection_key"));
        if (!motionDetectionOn) {
            LogUtil.i("PhotoMode", "isMotionCaptureScene: motion detection disabled");
            return false;
        }
        if (getZoomRatio() >= 2.0F) {
            LogUtil.i("PhotoMode", "isMotionCaptureScene: motion not support when zoom>=2x");
            return false;
        }
        if (DISABLE_MOTION_CAPTURE) {
            return false;
        }
        byte flicker = SettingCharacteristics.tryGet(result, SettingCharacteristics.NT_MOTION_FLICKER,
                Byte.valueOf((byte) 0), true).byteValue();
        int motionEnable = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_ENABLE, 0,
                true).intValue();
        double motionSpeed = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_SPEED,
                0.0D, true).doubleValue();
        // A mismatch between enable and speed is only logged.
        if ((motionEnable == 0 && motionSpeed != 0.0) || (motionEnable != 0 && motionSpeed == 0.0)) {
            LogUtil.w("PhotoMode",
                    "warning, motionEnable & motionSpeed does not match :" + motionEnable + ", " + motionSpeed);
        }
        float luxIndex = SettingCharacteristics.getLuxIndex(result);
        boolean forceMotionCapture = FORCE_MOTION_CAPTURE;
        LogUtil.i("PhotoMode",
                "isMotionCaptureScene: luxIndex\uff1a" + luxIndex + ", motionEnable:" + motionEnable + ", flicker:"
                + (int) flicker + ", motionSpeed:" + motionSpeed + ", forMotionCapture: " + forceMotionCapture);
        LogUtil.d("PhotoMode",
                "motion parameters :" + NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_EV_LOW_VALUE + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD);
        // Night range uses the night speed threshold
        if (luxIndex >= NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD
                && luxIndex <= NTCameraConfigCenter.MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD) {
            return forceMotionCapture || (flicker == 0 && motionEnable == 1
                    && motionSpeed >= NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD);
        }
        // Daytime range uses the daytime speed threshold
        if (luxIndex >= NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD
                && luxIndex < NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD) {
            return forceMotionCapture || (flicker == 0 && motionEnable == 1
                    && motionSpeed >= NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD);
        }
        return forceMotionCapture;
    }
    /**
     * Live photo: waits for MotionManager's pre-capture, takes its orientation, uses ZSL, adds the
     * preview surface on back cameras, and captures one YUV frame encoded by HAL, or by software
     * JPEG with a filter. The JPEG then joins the motion record.
     */
    private boolean takeLivePhoto(CaptureRequest.Builder builder, DataCollector.ExtraBuilder extraDataBuilder) {
        LogUtil.d(TAG, "onShutterButtonClick, takeLivePhoto");
        if (!mMotionManager.isPreCaptureReady()) {
            return false;
        }
        if (mMotionManager != null) {
            extraDataBuilder.setCaptureOri(mMotionManager.getCaptureOri());
        }
        CaptureHolder captureHolder = extraDataBuilder.build().getCaptureHolder();
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        captureHolder.getMakerNote().put("PROC", "MP");
        captureHolder.getMakerNote().put("MODE", "PHOTO");
        captureHolder.getDescBuilder().append("motion-photo");
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
        if (!isFrontCam()) {
            builder.addTarget(mTexturePreview.getSurface());
        }
        SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, null);
        int remosaicMode = SettingCharacteristics.tryGet(builder, SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY, 0, false);
        if (remosaicMode > 0) {
            SettingCharacteristics.setNoiseReduction(builder, true);
        }
        mIsMotionCaptureAction = false;
        // The pending motion photo must be accepted before any capture is sent.
        if (!(mIsMotionCaptureAction = mMotionManager.onPendingTakeMotionPhoto())) {
            return false;
        }
        // When data arrives with no motion record queued, the motion action ends and orientation
        // updates resume with the current display orientation.
        MotionPhotoRecord.MotionListener listener = (dataArrivedWithNoMotionRecord) -> {
            LogUtil.i(TAG, "onMotionPhotoDataReady, mIsMotionCaptureAction = "
                    + mIsMotionCaptureAction + ", isQueueClear = " + dataArrivedWithNoMotionRecord);
            if (dataArrivedWithNoMotionRecord && mIsMotionCaptureAction && mModuleReference != null) {
                mModuleReference.getFeatureManager().onMotionActionEnd();
                mIsMotionCaptureAction = false;
                if (mMotionManager != null && mModuleReference != null) {
                    mMotionManager.onOrientationChanged(mModuleReference.getSettingProxy().getDisplayOrientation());
                }
            }
        };
        MotionPhotoRecord motionPhotoRecord = mMotionManager.onCaptureStart(listener);
        mMotionManager.onMotionActionStart();
        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(1, getFilterWithColorMode() <= 0);
        algoPostTask.setExtra(extraDataBuilder.build());
        CaptureDataTrackingInfo info = getCommonCaptureDataTrackingInfo();
        if (isFrontCam() && mBeautyLevel > 0) {
            final int[] values = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Beauty, new BeautyNode.NodeInput()
                    .setBeautyLevel(values));
            info.addAlgorithm(IAlgoNode.AlgoName.Beauty.name());
        }
        if (getFilterWithColorMode() > 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Filter, new FilterNode.NodeInput()
                    .setFilterId(getFilterWithColorMode()));
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
            info.addAlgorithm(IAlgoNode.AlgoName.Filter.name());
            info.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());
        } else {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.HALJpegEncode, new HALJpegEncodeNode.NodeInput());
            info.addAlgorithm(IAlgoNode.AlgoName.HALJpegEncode.name());
        }
        algoPostTask.setCompletedListener(output -> {
            LogUtil.e(TAG, "onPostAlgoCompleted " + output);
            motionPhotoRecord.setPhotoData(output.getResultJpegData());
            handleMotionPhotoJpegReady(captureHolder.getSessionId(), motionPhotoRecord);
            output.close();
        });
        mModuleReference.getCameraDataTracking().trackingData("capture_info", info.toString());
        return takeYuvImageCapture(builder, algoPostTask, true, motionPhotoRecord);
    }

    /**
     * Thumbnail from the next preview frame, rotated by the display orientation, or by
     * MotionManager's during a motion action, with a flag that is true for a front camera without
     * mirroring. Completion stores the preview and allows it to be shown.
     */
    private OneShotPreviewFrameListener getOneShotPreviewFrameListener(CaptureHolder captureHolder) {
        int rotation = getDisplayOrientation();
        if (mIsMotionCaptureAction && mMotionManager != null) {
            rotation = mMotionManager.getDisplayOri();
        }
        return ThumbnailUpdateManager.getInstance().getOneShotPreviewFrameListener(captureHolder,
                rotation, isFrontCam() && !isMirror(),
                getWaterMarkStatus(), new ThumbnailUpdateManager.UpdateThumbListener() {
                    @Override
                    public void onComplete(CaptureHolder captureHolder) {
                        addPreviewToStorage(captureHolder);
                        mShot2SeeAllowPreview = true;
                    }
                }
        );
    }

    /**
     * A live-photo JPEG may arrive before a storage entry exists, so one is created. P3 is
     * switched off for it, MotionManager attaches the motion data, and the photo is stored.
     */
    private void handleMotionPhotoJpegReady(String sessionId, MotionPhotoRecord motionPhotoRecord) {
        StoragePacket storagePacket = mStorageMap.get(sessionId);
        if (storagePacket == null) {
            storagePacket = createPhotoStoragePacket();
            mStorageMap.put(sessionId, storagePacket);
            LogUtil.i(TAG, "onShutterButtonClick: mStorageMap.put=" + mStorageMap);
        }
        storagePacket.sSupportP3 = false;
        mMotionManager.onCaptureDataArrivedWithLivePhoto(storagePacket, motionPhotoRecord);
        updatePhotoToStorage(sessionId, motionPhotoRecord.getPhotoData());
        mShot2SeeAllowPreview = false;
    }

    /**
     * The base tuning targets are added, then burstSize copies are built, with only the first
     * keeping the tuning surface.
     */
    private List<CaptureRequest> buildSRBurstCaptureRequest(ImageCapture imageCapture, Rect sensorRect, CaptureRequest.Builder builder, boolean sEnableSensorZoom, int burstSize) {
        imageCapture.configCaptureRequestBuilderWithTuningImage(builder);
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        SettingCharacteristics.trySetHintForCustomTuning(builder,
                SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 22, mAsdSceneType);
        if (sEnableSensorZoom) {
            SettingCharacteristics.trySet(builder, SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, 1);
        }
        List<CaptureRequest> requestList = new ArrayList<>();
        Rect cropRegion = mModuleRequester.convertZoomRationToCropRegion(sensorRect, 1f);
        builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, 1f);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                SettingCharacteristics.NightSceneMode.NONE.ordinal());
        for (int i = 0; i < burstSize; i++) {
            if (i != 0) {
                builder.removeTarget(imageCapture.getTuningImageSurface());
            }
            CaptureRequest request = builder.build();
            requestList.add(request);
        }
        return requestList;
    }
    /**
     * Sends a RAW burst for the given task. A failure cancels the task, and with shutter type 1 a
     * successful cancel posts 10303 and marks the capture failed. On isMTK the preview exposure
     * and ISO request is reset to {0, 0} at the end of the sequence.
     */
    private boolean takeRawImageCapture(List<CaptureRequest> requestList, AlgoPostTask task,
                                        int shutterType, boolean tuning, int burstSize) {
        LogUtil.d(TAG, "onShutterButtonClick, takeRawImageCapture(" + task.getImageCount() + ")");
        CaptureHolder captureHolder = task.getExtra().getCaptureHolder();
        CaptureCallback rawCaptureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: " +
                        "rawCaptureCallback"
                        + ", zsl" + result.get(CaptureResult.CONTROL_ENABLE_ZSL)
                        + ",sid="+captureHolder.getSessionId());
                task.addTotalCaptureResult(result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: rawCaptureCallback,sid="+captureHolder.getSessionId());
                boolean cancelTask = task.cancel();
                if (shutterType == 1 && cancelTask) {
                    mOutputInterface.postMessageToUi(10303, null, 0, 0);
                    captureHolder.setCaptureFailed(true);
                }
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i(TAG, "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid="+captureHolder.getSessionId());
                if (ProductConfig.isMTK) {
                    mModuleRequester.set(SettingCharacteristics.NOTHING_EXPOTIME_ISO_REQUEST, new long[]{0L, 0L}, true);
                }
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i(TAG, "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid="+captureHolder.getSessionId());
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

        ImageCapture.OnImageAvailableListener yuvImageAvailableListener = (imageReader, index) -> {
            ImageReaderReference.ImageReference image = imageReader.acquireNextImage();
            if (image != null) {
                task.addImage(new ImageBuffer(image));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        };

        // Tuning images are collected only when the caller asked for them.
        ImageCapture.OnImageAvailableListener tuningImageAvailableListener = tuning ? (tuningImageReader, i) -> {
            ImageReaderReference.ImageReference reference = tuningImageReader.acquireNextImage();
            if (reference != null) {
                task.addTuningImage(new ImageBuffer(reference));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        } : null;
        // Remembered so onCameraError can cancel it.
        mAlgoPostTask = task;
        OneShotPreviewFrameListener oneShotPreviewFrameListener = getOneShotPreviewFrameListener(captureHolder);
        // The request list must hold at least one request.
        LogUtil.i(TAG, "NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING = "
                + requestList.get(0).get(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING));
        return captureHolder.getRawImageCapture().captureBurstEx(requestList, rawCaptureCallback,
                yuvImageAvailableListener, oneShotPreviewFrameListener,
                burstSize, mModuleReference.getHandler(), false, shutterType, tuningImageAvailableListener);
    }

    private boolean takeYuvImageCapture(CaptureRequest.Builder builder, AlgoPostTask algoPostTask, boolean tuning) {
        return takeYuvImageCapture(builder, algoPostTask, tuning, null);
    }

    /**
     * Adds the tuning or plain targets and builds one request per image the task expects. Example:
     * a task of 1 gives one request carrying the tuning image.
     */
    private boolean takeYuvImageCapture(CaptureRequest.Builder builder, AlgoPostTask algoPostTask, boolean tuning, MotionPhotoRecord motionPhotoRecord) {
        CaptureHolder captureHolder = algoPostTask.getExtra().getCaptureHolder();
        if (tuning) {
            captureHolder.getYuvImageCapture().configCaptureRequestBuilderWithTuningImage(builder);
        } else {
            captureHolder.getYuvImageCapture().configCaptureRequestBuilder(builder);
        }

        List<CaptureRequest> requestList = new ArrayList<>();
        int imageCount = algoPostTask.getImageCount();
        for (int i = 0; i < imageCount; i++) {
            if (tuning && i != 0) {
                builder.removeTarget(captureHolder.getYuvImageCapture().getTuningImageSurface());
            }
            requestList.add(builder.build());
        }
        mAlgoPostTask = algoPostTask;
        return takeYuvImageCapture(requestList, algoPostTask, tuning, motionPhotoRecord);
    }

    private boolean takeYuvImageCapture(List<CaptureRequest> requestList, AlgoPostTask algoPostTask, boolean tuning) {
        return takeYuvImageCapture(requestList, algoPostTask, tuning, null);
    }

    private boolean takeYuvImageCapture(List<CaptureRequest> requestList, AlgoPostTask algoPostTask, boolean tuning,
                                        MotionPhotoRecord motionPhotoRecord) {
        CaptureHolder captureHolder = algoPostTask.getExtra().getCaptureHolder();
        LogUtil.d(TAG, "onShutterButtonClick, takeYuvImageCapture");
        CaptureCallback yuvCaptureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: yuvImageCapture"
                        + ", zsl" + result.get(CaptureResult.CONTROL_ENABLE_ZSL)
                        + ",sid="+captureHolder.getSessionId());
                // Each finished frame re-arms the pending motion photo, and a failure reports the
                // record to MotionManager.
                if (mIsMotionCaptureAction && mMotionManager != null) {
                    mMotionManager.onPendingTakeMotionPhoto();
                }
                algoPostTask.addTotalCaptureResult(result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: yuvImageCapture,sid="+captureHolder.getSessionId());
                if (mIsMotionCaptureAction && mMotionManager != null) {
                    mMotionManager.onMotionActionFail(motionPhotoRecord);
                }
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i(TAG, "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid="+captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i(TAG, "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid="+captureHolder.getSessionId());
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

        ImageCapture.OnImageAvailableListener onImageAvailableListener = (imageReader, index) -> {
            ImageReaderReference.ImageReference image = imageReader.acquireNextImage();
            if (image != null) {
                algoPostTask.addImage(new ImageBuffer(image));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        };

        ImageCapture.OnImageAvailableListener tuningImageAvailableListener = tuning ? (tuningImageReader, i) -> {
            ImageReaderReference.ImageReference reference = tuningImageReader.acquireNextImage();
            if (reference != null) {
                algoPostTask.addTuningImage(new ImageBuffer(reference));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        } : null;
        mAlgoPostTask = algoPostTask;
        OneShotPreviewFrameListener oneShotPreviewFrameListener = getOneShotPreviewFrameListener(captureHolder);
        return captureHolder.getYuvImageCapture().captureBurstEx(requestList, yuvCaptureCallback,
                onImageAvailableListener, oneShotPreviewFrameListener,
                mModuleReference.getHandler(), false, 0, tuningImageAvailableListener);
    }

    /**
     * Direct JPEG capture: one image is copied to a byte array and closed, and on collection the
     * maker note is finished. A shot with a thumbnail strategy is added as a new photo with EXIF;
     * one without updates its session entry, marked as a snapshot while recording.
     */
    private boolean takeJpegImageCapture(CaptureHolder captureHolder, CaptureRequest.Builder builder,
                                         String procStr) {
        LogUtil.d(TAG, "onShutterButtonClick, takeJpegImageCapture, proc: " + procStr
                + ", mDocDetectionOn:" + mDocDetectionOn);
        DataCollector dataCollector = new DataCollector(1, 1, false, null);
        captureHolder.getJpegImageCapture().configCaptureRequestBuilder(builder);
        CaptureCallback jpegCaptureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: mJpegImageCapture, zsl=" + result.get(CaptureResult.CONTROL_ENABLE_ZSL));
                dataCollector.addTotalCaptureResult(result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: mJpegImageCapture");
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i(TAG, "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid="+captureHolder.getSessionId()+",fn="+frameNumber);
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i(TAG, "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid="+captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                captureHolder.setCaptureFailed(true);
                deletePhotoFromStorage(captureHolder.getSessionId());
                dataCollector.clearRef();
                LogUtil.i(TAG, "updateCaptureFailed: -------------");
            }
        };

        ImageCapture.OnImageAvailableListener imageAvailableListener =
                (ImageReaderReference imageReaderReference, int width) -> {
                    LogUtil.i(TAG, "onImageAvailable: ");
                    ImageReaderReference.ImageReference imageReference = imageReaderReference.acquireLatestImage();
                    if (imageReference == null) {
                        return;
                    }
                    ByteBuffer byteBuffer = imageReference.getPlanes()[0].getBuffer();
                    // The second listener argument serves as the byte count when positive;
                    // otherwise the whole remaining buffer is copied.
                    int length = width <= 0 ? byteBuffer.remaining() : width;
                    byte[] bytes = new byte[length];
                    byteBuffer.get(bytes);
                    ImageBuffer image = new ImageBuffer(imageReference);
                    image.setBytes(bytes);
                    dataCollector.addImage(image);
                    imageReference.close();
                };

        dataCollector.setCollectCompletedListener(data -> {
            captureHolder.getMakerNote().put("MODE", "PHOTO");
            captureHolder.getMakerNote().put("PROC", procStr);
            TotalCaptureResult captureResult = data.getTotalCaptureResult().get(0);
            CapturePostProcessingCenter.addCommonMakerNote(captureResult, captureHolder.getMakerNote());
            ImageBuffer target = data.getImageBuffer().get(0);
            JpegData jpegData = new JpegData(target.getBytes(), System.currentTimeMillis(),
                    target.getWidth(), target.getHeight());
            if (captureHolder.getThumbnailStrategy() != ThumbnailStrategy.NONE) {
                addPhotoAndExifToStorage(jpegData, captureResult,
                        0, captureHolder.getMakerNote().build());
                mShot2SeeAllowPreview = false;
            } else {
                if (mRecording) {
                    jpegData.setUltraHdrOrSnapShut(true);
                }
                updatePhotoToStorage(captureHolder.getSessionId(), jpegData);
            }
        });
        List<CaptureRequest> requestList = new ArrayList<>();
        requestList.add(builder.build());
        OneShotPreviewFrameListener oneShotPreviewFrameListener = getOneShotPreviewFrameListener(captureHolder);
        return captureHolder.getJpegImageCapture().captureEx(builder.build(), jpegCaptureCallback, imageAvailableListener,
                oneShotPreviewFrameListener, mModuleReference.getHandler());
    }

    /**
     * Tracking fields shared by all capture paths; ISO, CCT, IR, lux and faces are filled only
     * when a preview result exists.
     */
    private CaptureDataTrackingInfo getCommonCaptureDataTrackingInfo() {
        CaptureDataTrackingInfo info = new CaptureDataTrackingInfo();
        info.setCameraId(mModuleReference.getSettingProxy().getCameraId());
        info.setModeId(mModeId);
        info.setFilterId(mModuleRequester.getFilterId());
        info.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        info.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        info.setWaterMarkStatus(getWaterMarkStatus());
        info.setBeautyLevel(mBeautyLevel);
        info.setBokehLevel(-1);
        if (mPreviewResult != null) {
            float cct = VendorTagUtil.getWbColorTemperatureValue(mPreviewResult);
            int iso = mPreviewResult.get(CaptureResult.SENSOR_SENSITIVITY);
            info.setCct(cct);
            info.setIso(iso);
            info.setIr(SettingCharacteristics.getIR(mPreviewResult));
            info.setLuxIndex(SettingCharacteristics.getLuxIndex(mPreviewResult));
            Face[] faces = mPreviewResult.get(CaptureResult.STATISTICS_FACES);
            if (faces != null) {
                info.setFaceNum(faces.length);
            }
        }
        info.setHdrStatus(isHdr() ? 1 : 0);
        info.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        info.setOverExp(mHdrDetectionHelper.getExpPercent()[0]);
        info.setUnderExp(mHdrDetectionHelper.getExpPercent()[1]);
        info.setIs50Mp(mHighPicSzOn ? 1 : 0);
        info.setIsLivePhoto(isLivePhotoOn() ? 1 : 0);
        return info;
    }

    /**
     * decide use low light shot.
     */
    public boolean isLLS() {
        return !isLivePhotoOn() && !mRecording && !isFrontCam() &&
                SettingCharacteristics.isLLSEnable(mPreviewResult, mModuleRequester.getCameraId(), mModeId)
                && mNightCheckDetectScene >= 18; // night scene index
    }

    /**
     * decide whether MFNR is enabled: off while super resolution is on, unless recording.
     */
    public boolean isMFNREnable() {
        return !isSuperResolutionOn() || mRecording;
    }

    /**
     * decide use Live Photo
     * @return Live Photo is true
     */
    public boolean isLivePhotoOn() {
        return mMotionManager != null && mMotionManager.isMotionPhotoOn() && !mRecording;
    }

    /**
     * Same rule as isHdrEnable; used for tracking.
     */
    public boolean isHdr() {
        return mModuleReference.getSettingProxy().isHdrActive() && !isLivePhotoOn() && !mRecording &&
                mModuleReference.getFeatureManager().getEvValue() == 0;
    }

    private boolean isContinuousShotOrRecording() {
        return mRecording || mIsContinuousShooting;
    }

    /**
     * Sets the SR tag on a request; a device without the tag only logs.
     */
    private void applySRCaptureRequest(CaptureRequest.Builder builder, int isSrEnable) {
        try {
            builder.set(SettingCharacteristics.NT_SR_ENABLE, isSrEnable);
        } catch (IllegalArgumentException e) {
            LogUtil.e("PhotoMode", "onShutterButtonClick: NT_SR_ENABLE tag not exist");
        }
    }

    /**
     * LLHDR burst: a base request at the current EV, with ZSL only when that EV is 0, then three
     * more at EV offsets from LowLightHdrUtil (the UW table when postSetIdKey is 2). Each of the
     * three has no ZSL, no noise reduction and the LLHDR night mode. Example: a table value of -2
     * with a step of 1/6 and current EV 0 gives -12.
     */
    private List<CaptureRequest> buildLLHDRBurstCaptureRequest(CaptureRequest.Builder builder, CaptureResult previewResult, int postSetIdKey) {
        ArrayList<CaptureRequest> requestList = new ArrayList<>();
        int evIndex = builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, (evIndex == 0));
        LogUtil.d("PhotoMode", "MFNR Touch ev value :" + evIndex);
        LogUtil.d("PhotoMode", "LLHDRDebug ZSL Enable :" + builder.get(CaptureRequest.CONTROL_ENABLE_ZSL));

        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
        // request at the current ev value first
        MMFRawImageCapture.BuilderList(builder, previewResult, requestList);

        for (int i = 0; i < 3; i++) {
            Rational evStep = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            int evs = (postSetIdKey == 2 ?  LowLightHdrUtil.ev_array_text_uw[i] :  LowLightHdrUtil.ev_array_text[i]);
            int ev = evs * evStep.getDenominator() / evStep.getNumerator() + evIndex;
            LogUtil.i("PhotoMode", "LLHDR " + "applyRealParameters: " + ", value" + ev);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                    SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
            SettingCharacteristics.setNoiseReduction(builder, false);
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
            MMFRawImageCapture.BuilderList(builder, previewResult, requestList);
        }
        return requestList;
    }


    // super resolution
    private boolean isSuperResolutionOn() {
        // Example: a back camera at 2.0x without high picture size gives true; 1.9x, or a front
        // camera, gives false.
        return ProductConfig.isSupportSuperResolution
                && !isFrontCam() && getZoomRatio() >= 2.0f && !mHighPicSzOn;
    }

    /**
     * Each of these getters reads one preference from the setting proxy on every call, so it
     * reflects the latest value.
     */
    protected String getHDRValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_hdr_d_key");
    }

    protected String getAsdValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_camera_asd_key");
    }

    protected String getFlashValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_camera_flashmode_key");
    }

    protected String getMotionPhotoValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_live_photo_key");
    }

    protected String getAsdSelectValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_asd_select_result_key");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // init creates the worker threads and scanners that later callbacks need.
        previousSceneType = -1;
        init();

    }

    @Override
    public void onClose(Bundle extra) {
        // Leaving the mode stops preview-request pushes and releases all post-processing
        // algorithms.
        super.onClose(extra);
        mIsStillInPhotoMode = false;
        AlgoPostTask.releaseAllAlgo("close");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears document corners on screen and turns the high-picture-size restriction off.
        mOutputInterface.postMessageToUi(10300, null, 0, 0);

        mModuleReference.getSettingProxy().checkPhotoRestriction(
                "pref_camera_high_picture_size_key", "off");

        if (mVideoHandler.hasMessages(QuickVideoHandler.MSG_QUICK_VIDEO_START)) {
            mVideoHandler.removeMessages(QuickVideoHandler.MSG_QUICK_VIDEO_START);
        }

        // Without sync release, teardown happens here. QUIT ends the decode thread on that thread,
        // and the preview thread gets RELEASE before quitSafely, so RELEASE still runs before the
        // join returns.
        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            synchronized (this) {
                mModuleReference.getImageWriterManager().closeReprocessPreviewWriter();

                if (mDecodeHandler != null) {
                    mDecodeHandler.sendEmptyMessage(QUIT);
                    mDecodeHandler = null;
                }

                if (mPreviewHandler != null) {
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

        // Helpers and use cases are then released.
        if (mMotionManager != null) {
            mMotionManager.release();
            LogUtil.i("PhotoMode","onDestroy: MotionManager = null");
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

    /**
     * With sync-release support, pending preview messages are dropped before RELEASE. The threads
     * quit and are joined only when the camera is no longer open; while it is open they are kept.
     */
    @Override
    public void onCameraSyncRelease() {
        super.onCameraSyncRelease();
        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            return;
        }
        synchronized (this) {
            mModuleReference.getImageWriterManager().closeReprocessPreviewWriter();

            if (mDecodeHandler != null && !mOpened) {
                mDecodeHandler.sendEmptyMessage(QUIT);
                mDecodeHandler = null;
            }

            if (mPreviewHandler != null) {
                mPreviewHandler.removeCallbacksAndMessages(null);
                mPreviewHandler.sendEmptyMessage(PreviewHandler.RELEASE);
                if (!mOpened) {
                    LogUtil.d("PhotoMode", "quite preview handler");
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
     * Creates or reuses the document decode thread, the two scanner controllers and the preview
     * thread. Reusing the decode thread removes any pending QUIT, so an earlier teardown does not
     * kill it.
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
            HandlerThread previewThread = new HandlerThread("PreviewThread");
            previewThread.start();
            mPreviewHandler = new PreviewHandler(previewThread.getLooper());
        }
        mPreviewWidth = 0;
        mPreviewHeight = 0;
        hdrDetectResult = false;

    }

    /**
     * Scales the analysis frame to 256 x 256, converts it to ARGB, scans it under the shared lock
     * and posts the corners as 10300. It returns early once the scanner or the buffer is gone.
     */
    private void scanPreviewData() {
        if (mAnalysisBuffer == null || mDSController == null) {
            LogUtil.i("PhotoMode", "documentMode has release");
            return;
        }
        boolean performance = Log.isLoggable("PhotoMode", Log.DEBUG);
        if (performance) {
            LogUtil.i("PhotoMode", "start scan");
        }
        if (mScanPreviewBuffer == null) {
            mScanPreviewBuffer = new byte[256 * 256 * 2];
        }
        if (mRgbData == null) {
            mRgbData = new int[256 * 256];
        }
        YuvUtil.scaleNV21Data(mAnalysisBuffer.getYuvData(), mAnalysisBuffer.getWidth(), mAnalysisBuffer.getHeight(),
                mScanPreviewBuffer, 256, 256);
        com.taltato.camera.ui.utils.Utils.I420toARGB(mScanPreviewBuffer, 256, 256, mRgbData);

        Point[] documentResult;
        synchronized (sDocScanLock) {
            documentResult = mDSController.documentScan(mRgbData, 256, 256, mPreviewWidth, mPreviewHeight);
        }
        if (documentResult != null) {
            boolean found = hasFoundDocument(documentResult, mPreviewWidth, mPreviewHeight, performance);

            if (LogUtil.isLoggable(2)) {
                LogUtil.v("PhotoMode", "scanPreviewData: found = " + found);
            }


            if (found) {
                mScanResult = documentResult;
            } else {
                mScanResult = null;
            }

            StringBuilder pointStr = new StringBuilder();
            if (mScanResult != null) {
                Point[] result = documentResult;
                for (int i = 0; i < result.length; i++) {
                    pointStr.append(result[i].x).append("x").append(result[i].y);
                    if (i < result.length -1) {
                        pointStr.append(",");
                    }
                }
            }
            if (mDocDetectionOn.get()) {
                mOutputInterface.postMessageToUi(10300,
                        pointStr.toString() , found ? 1 : 0, 0);
            } else {
                mOutputInterface.postMessageToUi(10300, null, 0, 0);
            }

        } else {
            LogUtil.i("PhotoMode", "scan bitmap failed");
            mOutputInterface.postMessageToUi(10300, null, 0, 0);
        }

    }

    /**
     * Scans a still bitmap. When that scan finds nothing, it maps the last preview corners onto
     * the bitmap, or returns null when there are none. rotation must be 0, 90, 180 or 270 for the
     * mapping to fill the array.
     */
    public Point[] scanDocument(Bitmap bitmap, int rotation) {
        Point[] scanResult;
        synchronized (sDocScanLock) {
            scanResult = mDSController.documentScan(bitmap);
        }
        if (scanResult == null || !hasFoundDocument(scanResult, bitmap.getWidth(), bitmap.getHeight(), true)) {
            if (mScanResult != null) {
                scanResult = new Point[mScanResult.length];

                // Get window size of bitmap, expressed as x and y
                Point windowSize = new Point(bitmap.getWidth(), bitmap.getHeight());

                // Preview width and height swap for 90 and 270. Example: a 3000x4000 bitmap at
                // rotation 90 with a 1440x1080 preview gives ratios 3000/1080 and 4000/1440.
                float ratioWidth = windowSize.x / (float) ((rotation == 0 || rotation == 180) ? mPreviewWidth : mPreviewHeight);
                float ratioHeight = windowSize.y / (float) ((rotation == 0 || rotation == 180) ? mPreviewHeight : mPreviewWidth);

                for (int i = 0; i < mScanResult.length; i++) {
                    if (rotation == 0) {
                        scanResult[i] = new Point((int) (mScanResult[i].x * ratioWidth), (int) (mScanResult[i].y * ratioHeight));
                    } else if (rotation == 90) {
                        // At 90, each corner takes the preview corner one place back in order,
                        // with x from the mirrored y and y from x; 180 and 270 also shift the
                        // output slot by two.
                        int index = (i + 3) % 4;

                        scanResult[i] = new Point((int) (bitmap.getWidth() - mScanResult[index].y * ratioWidth),
                                (int) (mScanResult[index].x * ratioHeight));
                    } else if (rotation == 180) {
                        scanResult[(i + 2) % 4] = new Point((int) (bitmap.getWidth() - mScanResult[i].x * ratioWidth), (int) (bitmap.getHeight() - mScanResult[i].y * ratioHeight));
                    } else if (rotation == 270) {
                        int index = (i + 3) % 4;
                        scanResult[(i + 2) % 4] =
                                new Point((int) (mScanResult[index].y * ratioWidth), (int) (bitmap.getHeight() - mScanResult[index].x * ratioHeight));
                    }
                }
            } else {
                scanResult = null;
            }
        }
        return scanResult;
    }

    public Bitmap cropDocumentBitmap(Bitmap bitmap, Point[] p) {
        return mCropDSController.documentCrop(bitmap, p);
    }

    /**
     * A point sitting exactly on a frame corner (x 0 or width, and y 0 or height) does not count;
     * any other point means a document. Example: (0,0), (0,h), (w,h), (w,0) gives false. verbose
     * keeps looping only for logging.
     */
    private boolean hasFoundDocument(Point[] result, int width, int height, boolean verbose) {
        boolean found = false;
        Point[] scanResult = result;
        for (Point point : scanResult) {
            if (LogUtil.isLoggable(2)) {
                LogUtil.v("PhotoMode", "scan finish, result is " + point);
            }
            // a point on the bitmap's corners means no document edge there
            if ((point.x == 0 || point.x == width) && (point.y == 0 || point.y == height)) {
                continue;
            }
            found = true;
            if (!verbose) {
                break;
            }
        }
        return found;
    }
    /**
     * Decodes the JPEG, rotates it upright by its EXIF orientation, crops it to the document when
     * one is found, and re-encodes it at quality 100.
     */
    private byte[] saveDocDetectionImage(JpegData jpegData) {
        byte[] data = jpegData.getBytes();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        int rotation = Util.getJpegExifOrientation(data);
        if (rotation != 0) {
            bitmap = BitmapUtils.rotateBitmap(bitmap, rotation, true);
        }
        Point[] scanResult = scanDocument(bitmap, rotation);
        if (scanResult != null) {
            bitmap = cropDocumentBitmap(bitmap, scanResult);
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        data = byteArrayOutputStream.toByteArray();

        return data;
    }
    /**
     * Any old writer is closed first. The new one takes up to 5 images, and the Surface wrapper is
     * released once the writer is built.
     */
    private void initImageWriter(SurfaceTexture texture) {
        synchronized (mImageWriterLock) {
            if (mImageWriter != null) {
                mImageWriter.close();
            }
            Surface writerSurface = new Surface(texture);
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
     * The null check is repeated under the lock, as configOutputStream or the preview thread can
     * close the writer between the two checks. A frame that cannot be queued is released here
     * exactly once.
     */
    private boolean enqueueImageWriter(ImageReaderReference.ImageReference image) {
        boolean res = false;
        if (mImageWriter != null) {
            synchronized (mImageWriterLock) {
                if (mImageWriter != null) {
                    mImageWriter.queueInputImage(image);
                    res = true;
                }
            }
        }
        if (!res) {
            // should release only once
            image.decrement();
        }
        return res;
    }

    /**
     * Returns false while capturing or blocked as in isCaptureAccessible, but requires every task
     * to be collected instead of asking whether a picture is accepted.
     */
    private boolean isCapturingStatus() {
        if (isCapturing()) {
            return false;
        }
        if (ProductConfig.sDisableShot2shotForRddDumpOpen && RawDeepDenoiseNode.isDumpOpen() && !AlgoPostTask.isQueueEmpty()) {
            LogUtil.i("PhotoMode", "return for RDD dump open disable parallel capture");
            return false;
        } else if (mMotionManager != null) {
            if (mMotionManager.isMotionPhotoOn()) {
                if (!mMotionManager.isCurrentCanTakeMotionPhoto()) {
                    return false;
                }
            }
        }
        if (!AlgoPostTask.Factory.isAllTaskCollected()) {
            return false;
        }
        return super.isCaptureAccessible();
    }

    @Override
    public boolean isUserActionAccessible() {
        return isCapturingStatus();
    }

    /**
     * Busy when the base class, any RAW, JPEG or YUV use case, continuous shot, or any helper
     * reports capturing.
     */
    @Override
    public boolean isCapturing() {
        return super.isCapturing() ||
                mMainRawImageCapture.isCapturing() || mSubRawImageCapture.isCapturing()||
                mMainJpegImageCapture.isCapturing() || mSubJpegImageCapture.isCapturing() ||
                mMainYuvImageCapture.isCapturing() || mSubYuvImageCapture.isCapturing() ||
                mIsContinuousShooting ||
                (mSuperNightHelper != null && mSuperNightHelper.isCapturing()) ||
                (mSrModeHelper!=null&&mSrModeHelper.isCapturing())||
                (mRawSuperResolutionHelper!=null&&mRawSuperResolutionHelper.isCapturing())||
                (mMotionCaptureHelper!=null&&mMotionCaptureHelper.isCapturing())||
                (mRawHDRHelper!=null&&mRawHDRHelper.isCapturing())||
                (mCombinationImageCapture!=null&&mCombinationImageCapture.isCapturing());

    }

    /**
     * Also full while the night helper's post-processing is full.
     */
    @Override
    protected boolean isPostProcessingFull() {
        return super.isPostProcessingFull()
                || (mSuperNightHelper != null && mSuperNightHelper.isPostProcessingFull());
    }

    /**
     * QR scanning needs product support, a back camera and the QR preference on.
     */
    protected boolean isSupportQrScanning() {
        return ProductConfig.isSupportQRScanning && !mFrontCam &&
                "on".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_qrcode_key"));
    }

    private boolean isSupportDistortionCorrection() {
        return ProductConfig.isSupportDistortionCorrection;
    }

    /**
     * True only on a front camera with an EV above 0.
     */
    private boolean isFrontHdrTouchEv(CaptureRequest.Builder builder) {
        return mModuleReference.getFeatureManager().getEvValue() > 0 && isFrontCam();
    }

    /**
     * Flash set to "torch", "on" or "led", or motion photo on, rules it out.
     */
    private boolean isSupportMotionCapture() {
        String flashValue = getFlashValue();
        boolean flashOff = !flashValue.equals("torch") && !flashValue.equals("on") && !flashValue.equals("led");
        boolean motionPhotoOn = mMotionManager != null && mMotionManager.isMotionPhotoOn();
        LogUtil.d("PhotoMode", "isSupportMotionCapture : " + flashOff + "," + motionPhotoOn);
        return flashOff && !motionPhotoOn;
    }

    /**
     * The tag is written only on isQCOM; elsewhere, or when the key is missing, false is returned
     * and recorded.
     */
    private boolean configPreviewSrTag(CaptureRequest.Builder previewRequestBuilder) {
        boolean isOn = isSuperResolutionOn();
        try {
            if (previewRequestBuilder != null && ProductConfig.isQCOM) {
                previewRequestBuilder.set(SettingCharacteristics.NT_SR_ENABLE, isOn ? 1 : 0);
                LogUtil.i("PhotoMode", "configPreviewSrTag: " + isOn);
                return isOn;
            }
        } catch (IllegalArgumentException e) {
            LogUtil.w("PhotoMode", "configPreviewSrTag: ", e);
        }
        return false;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        // During a motion action the orientation stays frozen until the motion data arrives.
        if (mMotionManager != null && !mIsMotionCaptureAction) {
            mMotionManager.onOrientationChanged(orientation);
        }
    }

    @Override
    public void onPause() {
        LogUtil.i("PhotoMode", "onPause: ");
        super.onPause();
        // Pausing stops quick video, clears the mask flag, notifies helpers and resets the scene.
        stopQuickVideoRecording();
        mMaskDetected = false;
        if (mSuperNightHelper != null) {
            mSuperNightHelper.onPause();
        }
        if (mMotionCaptureHelper!= null) {
            mMotionCaptureHelper.onPause();
        }
        previousSceneType = -1;
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(),
                "camera_scene",0);
    }

    @Override
    public void onCameraIdWillChange(int cameraId) {
        // The policy learns the new camera before the base class switches.
        AlgoPolicy.setCurrentCameraId(cameraId);
        super.onCameraIdWillChange(cameraId);
        if (mModuleReference == null) {
            return;
        }
        CameraPreference asdPreference = mModuleReference.getSettingProxy()
                .getCameraPreference("pref_asd_select_result_key");
        if (asdPreference == null) {
            LogUtil.w("PhotoMode", "onCameraIdWillChange: CameraPreference KEY_ASD_SELECT_KEY null");
            return;
        }
        String value = asdPreference.getValue();
        if (AsdHelper.AsdSceneType.NIGHT.getTypeName().equals(value)) {
            return;
        }
        mAsdOn = false;
        // A night selection survives. Otherwise scene detection is marked off, and on a front
        // camera, or a wide-angle camera with a TEXT selection or result, the scene is cleared and
        // high picture size turned off.
        if (isFrontCam() || (Utils.isWideAngleCam(cameraId)
                && (AsdHelper.AsdSceneType.TEXT.getTypeName().equals(value) || mAsdResultText))) {
            mOutputInterface.postMessageToUi(10301, true, -1, 0);
            asdPreference.resetValue();
            mModuleReference.getSettingProxy().checkPhotoRestriction("pref_camera_high_picture_size_key", "off");
        }
        mAsdResultText = false;
    }

    @Override
    public void onCameraIdChanged(int cameraId) {
        super.onCameraIdChanged(cameraId);
        // A pending quick-video start is dropped on a camera change.
        if (mVideoHandler.hasMessages(QuickVideoHandler.MSG_QUICK_VIDEO_START)) {
            mVideoHandler.removeMessages(QuickVideoHandler.MSG_QUICK_VIDEO_START);
        }
        mMaskDetected = false;
    }

    @Override
    public boolean isModePreCaptureReady() {
        boolean motionPhotoOn = !mRecording && mMotionManager != null && mMotionManager.isMotionPhotoOn();
        if (motionPhotoOn) {
            // Example: EV changed at 10000 ms and it is now 10400 ms; 400 is under 1000, so
            // capture is not ready.
            long elapsed = SystemClock.elapsedRealtime() - mPreviewChangedTimeStamp;
            boolean ready = Math.abs(elapsed) >= 1000L;
            LogUtil.d("PhotoMode", "isModePreCaptureReady: " + elapsed);
            return ready;
        }
        return true;
    }

    @Override
    public void onEvChange(int evValue, int minValue, int maxValue) {
        super.onEvChange(evValue, minValue, maxValue);
        // EV changes restart the motion-photo wait checked by isModePreCaptureReady.
        mPreviewChangedTimeStamp = SystemClock.elapsedRealtime();
    }

    @Override
    public void onZoomChanged(float zoomRatio) {
        super.onZoomChanged(zoomRatio);
        // While recording, the audio zoom follows the camera zoom.
        if (mRecording) {
            AudioFocusManager.setAudioZoom(zoomRatio,isFrontCam());
        }
        CaptureRequest.Builder builder = mModuleReference.getPreviewRequestBuilder();
        // The preview super-resolution tag is rewritten only when the state flips.
        if (builder != null && mSrOn != isSuperResolutionOn()) {
            mSrOn = configPreviewSrTag(builder);
        }
        // Below 1x without ultra-wide document support, a text result or document detection is
        // cleared and the ASD selection reset.
        if(zoomRatio < 1 && !ProductConfig.isSupportDetectDocUW){
            boolean isChange = false;
            if (mAsdResultText) {
                isChange = true;
                mAsdResultText = false;
            }
            if (mDocDetectionOn.get()) {
                mDocDetectionOn.set(false);
                mModuleReference.getSettingProxy().getCameraPreference("pref_asd_select_result_key").
                        resetValue();
                isChange = true;
            }
            if (isChange) {
                mOutputInterface.postMessageToUi(10301, true, -1, 0);
                mOutputInterface.postMessageToUi(10300, null, 0, 0);
                mHasClearAsdResult = true;
                previousSceneType = -1;
            }
        }
        mHdrDetectionHelper.onZoomChanged(zoomRatio);
    }

    /**
     * A long press starts quick video and returns true, unless long-press continuous shot is set.
     * Continuous shot is refused with 10320 under a filter, document detection, high picture size
     * or a color mode. Otherwise the result of startContinuousShot is returned.
     */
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

        if (!mModuleReference.getSettingProxy().isLongPressContinuousShot()) {
            startQuickVideoRecording();
            return true;
        } else {
            if(mModuleRequester.isFilterOn() || mDocDetectionOn.get() ||
                    mHighPicSzOn || mModuleRequester.getColorModeId() != -1){
                mModuleReference.getModuleOutput().postMessageToUi(10320, null, 0, 0);
            } else {
                // Main JPEG on isMTK or at zoom 1x and above, sub below 1x.
                JpegImageCapture jpegImageCapture = (ProductConfig.isMTK||getZoomRatio() >= 1.0f) ?
                         mMainJpegImageCapture : mSubJpegImageCapture;
                return jpegImageCapture.startContinuousShot(new JpegImageCapture.ContinuousShotCallback() {
                    private long mShotId = 0;
                    @Override
                    public void onContinuousShotStarted() {
                        LogUtil.i("PhotoMode", "onContinuousShotStarted: ");
                        mIsContinuousShooting = true;
                        mModuleReference.getSettingProxy()
                                .handleFlashStateChanged(201, false);
                        mShotId = System.currentTimeMillis();
                        mModuleReference.getModuleOutput().onContinuousShotStarted();
                        playSound(3);
                    }

                    @Override
                    public void onContinuousShotStopped() {
                        LogUtil.i("PhotoMode", "onContinuousShotStopped: ");
                        mIsContinuousShooting = false;
                        mModuleReference.getModuleOutput().onContinuousShotStopped();
                        playSound(3);
                    }

                    @Override
                    public void onContinuousShotDataReceived(JpegData jpegData, int index) {
                        // Index 1 is flagged as the first image of the burst.
                        addPhotoToStorage(jpegData, index, mShotId, "", (index == 1));
                    }

                    @Override
                    public Surface getPreviewSurface() {
                        return mTexturePreview.getSurface();
                    }
                });
            }
        }
        return false;
    }

    /**
     * Starts preview-side recording at once and the encoder 500 ms later through the handler.
     * Flash "on" becomes "torch" for the recording and is remembered; audio focus is taken and
     * audio zoom set.
     */
    private synchronized void startQuickVideoRecording() {
        Log.i("PhotoMode", "startQuickVideoRecording: ");
        if (!mRecording) {
            mRecording = true;
            // Any pending MSG_QUICK_VIDEO_START message is removed first, so only one delayed message is queued.
            mVideoHandler.removeMessages(QuickVideoHandler.MSG_QUICK_VIDEO_START);
            mModuleReference.getModuleOutput().onFbVideoStared(-1, 30.0);
            playSound(1);
            mModuleReference.getSettingProxy().getCameraPreference("pref_asd_select_result_key").resetValue();
            mVideoHandler.sendEmptyMessageDelayed(QuickVideoHandler.MSG_QUICK_VIDEO_START, QuickVideoHandler.MSG_QUICK_VIDEO_RECORD_DELAY);
            mModuleRequester.set(SettingCharacteristics.NT_FASTVIDEO_RECORD, 1, false);
            mModuleRequester.updatePreview(false);
            mShutterSoundOn = "on".equals(((ListPreference) mModuleReference.getSettingProxy().getCameraPreference("pref_shutter_sound_key")).getValue());
            if (TextUtils.equals("on", getFlashValue())) {
                ((ListPreference)mModuleReference.getSettingProxy()
                        .getCameraPreference("pref_camera_flashmode_key")).setValue("torch");
                mFlashValueOverrideInQuickRecord = true;
            }
            AudioFocusManager.getAudioFocus(mModuleReference.getAppContext(),this,mVideoHandler);
            AudioFocusManager.setAudioZoom(getZoomRatio(),isFrontCam());
        }
    }

    /**
     * Cancelling ends whatever the long press started: quick video, or the main or sub continuous
     * shot.
     */
    @Override
    public synchronized void onLongPressShutterButtonCanceled() {
        LogUtil.i("PhotoMode", "onLongPressShutterButtonCanceled" + mRecording);
        if (mRecording) {
            stopQuickVideoRecording();
        } else if (mMainJpegImageCapture.isPhotoLongCapturing()){
            mMainJpegImageCapture.stopContinuousShot();
        } else if (mSubJpegImageCapture.isPhotoLongCapturing()) {
            mSubJpegImageCapture.stopContinuousShot();
        }
    }

    /**
     * Acts only while recording: sends STOP, clears the fast-video key, restores the shutter sound
     * and flash "on", resets audio zoom and releases focus. mRecording is cleared last.
     */
    private synchronized void stopQuickVideoRecording() {
        if (mRecording) {
            mVideoHandler.removeMessages(QuickVideoHandler.MSG_QUICK_VIDEO_START);
            mModuleReference.getModuleOutput().onFbVideoStopped();
            mVideoHandler.sendEmptyMessage(QuickVideoHandler.MSG_QUICK_VIDEO_STOP);
            mModuleRequester.set(SettingCharacteristics.NT_FASTVIDEO_RECORD, 0, false);
            mModuleRequester.updatePreview(false);
            ListPreference shutterSound = (ListPreference) mModuleReference.getSettingProxy().getCameraPreference("pref_shutter_sound_key");
            if (mShutterSoundOn) shutterSound.setValue("on");
            if(mFlashValueOverrideInQuickRecord) {
                ListPreference settingsPref = (ListPreference) mModuleReference.getSettingProxy().getCameraPreference("pref_camera_flashmode_key");
                settingsPref.setValue("on");
                settingsPref.setOverrideValue(null);
                mFlashValueOverrideInQuickRecord = false;
            }
            AudioFocusManager.setAudioZoom(1.0f,isFrontCam());
            AudioFocusManager.releaseAudioFocus();
            mRecording = false;
        }
    }

    /**
     * Converts ARGB pixels to NV21 (Y plane followed by interleaved V/U samples).
     */
    static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        // Chroma starts after the Y plane: for 4x2 pixels the Y plane is 8 bytes and the VU pairs
        // start at 8.
        int uvIndex = width * height;
        int yIndex = 0;
        int index = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = argb[index];
                int r = (pixel & 0xff0000) >> 16;
                int g = (pixel & 0xff00) >> 8;
                int b = pixel & 0xff;
                // Integer studio-range conversion: white 0xFFFFFF gives Y 235 with U = V = 128,
                // and black gives Y 16.
                int y = ((r * 66 + g * 129 + b * 25 + 128) >> 8) + 16;
                int u = ((r * -38 - g * 74 + b * 112 + 128) >> 8) + 128;
                int v = ((r * 112 - g * 94 - b * 18 + 128) >> 8) + 128;
                yuv420sp[yIndex++] = (byte) (y < 0 ? 0 : Math.min(y, 255));
                // One VU pair per 2x2 block, written on even rows; for even widths, index parity
                // equals column parity.
                if (row % 2 == 0 && index % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte) (v < 0 ? 0 : Math.min(v, 255));
                    yuv420sp[uvIndex++] = (byte) (u < 0 ? 0 : Math.min(u, 255));
                }
                index++;
            }
        }
    }

    /**
     * Copies the Y plane and the interleaved chroma plane of a YUV image into a QR packet,
     * reusing the given packet when its size still matches.
     */
    public static QrCodeDetectionManager.QrPacket yuvImageToQrPacket(Image image,
            QrCodeDetectionManager.QrPacket packet) {
        Image.Plane[] planes = image.getPlanes();
        planes[0].getBuffer().remaining();
        int yRowStride = planes[0].getRowStride();
        int uvRowStride = planes[1].getRowStride();
        planes[1].getBuffer().remaining();
        int width = image.getWidth();
        int height = image.getHeight();
        // Example: row strides of 1920 with height 1080 give a capacity of 2073600 + 2073600 =
        // 4147200 bytes.
        int ySize = yRowStride * height;
        int capacity = uvRowStride * height + ySize;
        // The packet is reused only when capacity, width and height all match.
        if (packet == null || packet.getCapacity() != capacity || packet.getWidth() != width
                || packet.getHeight() != height) {
            packet = new QrCodeDetectionManager.QrPacket(capacity, width, height);
            LogUtil.d("PhotoMode", "[yuvImageToQrPacket]: create new qr packet: " + packet);
        }
        ((Buffer) packet.yuvBuffer).clear();
        packet.yuvBuffer.put(image.getPlanes()[0].getBuffer());
        ((Buffer) packet.yuvBuffer).position(ySize);
        // Chroma is copied from plane 2 starting right after the Y region; the position is reset
        // to 0 for the reader.
        packet.yuvBuffer.put(image.getPlanes()[2].getBuffer());
        ((Buffer) packet.yuvBuffer).position(0);
        return packet;
    }

    /**
     * Eight identical requests with NR mode 1, no platform MFNR, no ZSL and motion off.
     */
    private List<CaptureRequest> buildMotionRpsBurstCaptureRequest(CaptureRequest.Builder builder) {
        List<CaptureRequest> requests = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, 1);
            SettingCharacteristics.setPlatformMfnrRequest(builder, false);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            builder.set(SettingCharacteristics.NT_MOTION_ENABLE, 0);
            requests.add(builder.build());
        }
        return requests;
    }

    @Override
    public void handleUiMessage(int msgId, int arg, Object obj) {
        // 10501 carries the SAT zoom state. Its end starts the zoom-ratio check in isSatZooming,
        // and the state is also written to the preview request.
        if (msgId == 10501) {
            LogUtil.d("PhotoMode", "satZooming:" + arg);
            boolean satZooming = arg == 1;
            mSatZooming = satZooming;
            if (!satZooming) {
                mNeedCheckZoomRatio = true;
            }
            mModuleRequester.set(SettingCharacteristics.NT_SAT_ZOOM_ENABLE, (byte) (satZooming ? 1 : 0), true);
        } else if (msgId == 10504) {
            LogUtil.i("PhotoMode", "cmd ui shut down  mRecording: " + mRecording);
            if (mRecording) {
                stopQuickVideoRecording();
            }
        } else if (msgId == 10507) {
            // 10507 resets the scene and turns document detection off.
            LogUtil.d("PhotoMode", "handleUiMessage: CMD_SETTING_RESTORE");
            previousSceneType = -1;
            if (mDocDetectionOn.get()) {
                mDocDetectionOn.set(false);
            }
        }
    }

    @Override
    public boolean isModeAllowPreviewPhoto() {
        Log.i("PhotoMode","isModeAllowPreviewPhoto: "+mShot2SeeAllowPreview);
        return mShot2SeeAllowPreview;
    }

    private static final float ZOOM_RATIO_THRESHOLD = 0.03f;

    /**
     * Example: target 2.0 and preview 1.98 differ by 0.02, within 0.03, so zooming is over. With
     * no result or a larger gap it still counts as zooming.
     */
    private boolean isSatZooming() {
        if (mSatZooming) {
            LogUtil.i(TAG, "isSatZooming");
            return true;
        }

        // Still zooming until the preview reaches the target zoom ratio
        if (mNeedCheckZoomRatio) {
            if (mPreviewResult != null) {
                final Float previewZoom = mPreviewResult.get(CaptureResult.CONTROL_ZOOM_RATIO);
                float targetZoom = getZoomRatio();
                LogUtil.i(TAG, "isSatZooming: previewZoom=" + previewZoom + ",targetZoom=" + targetZoom);
                if (previewZoom != null && Math.abs(targetZoom - previewZoom) <= ZOOM_RATIO_THRESHOLD) {
                    mNeedCheckZoomRatio = false;
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Returns the first JPEG size, after QCFA filtering, whose aspect lies within 0.03 of 1.3333;
     * an empty list makes subList throw.
     */
    private Size getDownScaleSize() {
        Size[] picSizes =
                mModuleReference.getSettingProxy().getSettingCharacteristics()
                        .getSupportPictureSizes(
                                ImageFormat.JPEG);
        Size qcfaSize =
                mModuleReference.getSettingProxy().getSettingCharacteristics().getQCFASize();

        if (qcfaSize != null) {
            picSizes = SettingUtils.filterQCFASizes(picSizes, qcfaSize);
        }

        List<Size> list = new ArrayList();
        for (Size s : picSizes) {
            double mp = s.getWidth() / (double) s.getHeight();
            if (Math.abs(1.3333 - mp) <= 0.03f) {
                list.add(s);
            }
        }

        list = list.subList(0, 1);
        Collections.reverse(list);

        return list.get(0);
    }

    /**
     * Example: 4000x3000 is 1.3333 and qualifies when supported; 1920x1080, at 1.78, does not.
     */
    private boolean isRemosaicDownScale(int width, int height) {
        return ProductConfig.isSupportFrontCaptureDownScale && Math.abs(1.3333 - width / (double) height) <= 0.03f;
    }

    /**
     * Main-looper handler that holds the mode only through a WeakReference, so a delayed start
     * does not keep a destroyed mode alive and is ignored once the mode is gone.
     */
    static final class QuickVideoHandler extends Handler {
        public static final int MSG_QUICK_VIDEO_START = 10010;
        public static final int MSG_QUICK_VIDEO_STOP = 10011;
        /**
         * Delay in milliseconds between the long press and the encoder start.
         */
        public static final int MSG_QUICK_VIDEO_RECORD_DELAY = 500;
        private final WeakReference<PhotoMode> weakReference;
        public QuickVideoHandler(PhotoMode mode, Looper looper) {
            super(looper);
            weakReference = new WeakReference<>(mode);
        }

        @Override
        public void handleMessage(Message message) {
            PhotoMode mode = weakReference.get();
            if (null == mode) {
                return;
            }

            if(message.what == MSG_QUICK_VIDEO_START) {
                try {
                    // The encoder is created on the first start. The video goes to a temporary Uri
                    // whose descriptor must open, or the start is abandoned.
                    if (mode.mMovieEncoder == null) {
                        mode.mMovieEncoder = new TextureMovieEncoder(mode.mModuleReference.getAppContext(), mode.mEncoderListener);
                    }
                    int cameraId = mode.mModuleReference.getSettingProxy().getCameraId();

                    int width = mode.mPreviewSize.getWidth();
                    int height = mode.mPreviewSize.getHeight();
                    int bitRate = SubModeUtil.getVideoBitrate(width, height, cameraId);
                    StorageManagerInterface storageManager = mode.mModuleReference.getStorageProxy();

                    String fileMimeType = Utils.getFileMimeType(2);
                    Uri uri = storageManager.generateVideoTempUri(fileMimeType, storageManager.isSdcardMounted());
                    ParcelFileDescriptor pfd = storageManager.getPFDFromUri(uri);
                    if (null == pfd) {
                        return;
                    }

                    FileDescriptor fileDescriptor = pfd.getFileDescriptor();

                    mode.mVideoFD = pfd;
                    mode.mVideoUri = uri;

                    int rotation = mode.mModuleReference.getSettingProxy().getDisplayOrientation();
                    boolean mirror = mode.isMirror();
                    // A front camera without mirroring swaps 90 and 270.
                    if (mode.isFrontCam() && !mirror) {
                        if (90 == rotation) {
                            rotation = 270;
                        } else if (270 == rotation) {
                            rotation = 90;
                        }
                    }

                    Location curLocation = mode.mModuleReference.getSettingProxy().getCurLocation();
                    boolean isFrontCam = mode.isFrontCam();
                    int finalRotation = rotation;

                    // startRecording runs on the render thread, where EGL14.eglGetCurrentContext
                    // gives the context for the encoder.
                    mode.mModuleRequester.postToRenderThread(() -> {
                        LogUtil.i(TAG, "handle MSG_QUICK_VIDEO_START: " + mode.mMovieEncoder);
                        EncoderConfig config = new EncoderConfig(
                                null, fileDescriptor, height, width, bitRate, isFrontCam,
                                mirror, EGL14.eglGetCurrentContext(), finalRotation, curLocation);
                        mode.mMovieEncoder.startRecording(config);
                    });
                    // Marked as started as soon as the start is posted, so a later STOP is posted
                    // to the render thread after it.
                    mode.mShortVideoRealRecording = true;
                } catch (NullPointerException ignored) {

                }
            } else if(message.what == MSG_QUICK_VIDEO_STOP) {
                // A STOP before any real start only drops the pending start.
                if(!mode.mShortVideoRealRecording) {
                    removeMessages(MSG_QUICK_VIDEO_START);
                    return;
                }
                mode.mModuleRequester.postToRenderThread(() -> {
                    mode.mMovieEncoder.stopRecording();
                    mode.mMovieEncoder = null;
                });
                mode.mShortVideoRealRecording = false;
            }
        }
    }

    /**
     * Runs preview setup on the preview thread. INIT sets up the QR, scene, mask, HDR, beauty and
     * note detectors; RELEASE tears them down; UPDATE applies a changed setting row;
     * INIT_IMAGE_WRITER builds the front-beauty writer.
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
                        mQrCodeDetectionManager = new QrCodeDetectionManager(
                                mModuleReference, mModuleRequester);
                        mQrCodeDetectionManager.init();
                    }
                    boolean frontCam = isFrontCam();
                    // Scene detection needs ASD on, a back camera, document or color-mode support,
                    // and settings ASD support.
                    mAsdOn = "on".equals(getAsdValue()) && !frontCam
                            && (ProductConfig.isSupportDetectDoc || (ProductConfig.isSupportColorMode
                            && mModuleRequester.getColorModeId() != -1))
                            && ProductConfig.isSupportSettingAsd;

                    if (mAsdOn) {
                        SceneDetectionUtil.initSceneDetection();
                        SceneDetectionUtil
                                .setThreshold(Integer.parseInt(getPreferenceValueForKey(
                                        "pref_camera_asd_threshold")));
                    } else {
                        SceneDetectionUtil.release();
                    }

                    // 初始化口罩检测工具
                    mMaskDetectionOn = frontCam && "on".equals(
                                    getPreferenceValueForKey(
                                            "pref_camera_mask_detection"))
                                    && ProductConfig.isSupportMaskDetection;
                    if (mMaskDetectionOn) {
                        MaskDetectionUtil.init(true);
                    } else {
                        MaskDetectionUtil.unInit();
                    }

                    mHdrDetectionHelper.init();

                    // Front beauty loads its level from the preference; a null preference leaves
                    // the level unchanged.
                    if (frontCam && ProductConfig.isPhotoSupportBeautyFront) {
                        BeautyShotUtil.Init();
                        String level = getPreferenceValueForKey("pref_portrait_beauty_key");
                        if (level != null) {
                            mBeautyLevel = Integer.parseInt(level);
                            BeautyShotUtil.InitParams(0, mBeautyLevel, 0,
                                    0, 0, isFrontCam());
                        }
                    }

                    if (ProductConfig.isSupportDetectDoc){
                        int ret = NoteDetectUtil.createNoteEngine();
                        LogUtil.i(TAG, "init createNoteEngine ret: " + ret);
                    }

                    // Set last, so frame analysis starts only after every detector is ready.
                    mPreviewInit = true;
                    break;
                // mPreviewInit is cleared first, so frame analysis stops before the detectors are
                // released.
                case RELEASE:
                    mPreviewInit = false;
                    SceneDetectionUtil.release();
                    MaskDetectionUtil.unInit();
                    mHdrDetectionHelper.uninit();
                    mYuvPreview.release();
                    releaseImageWriter();
                    if (mQrCodeDetectionManager != null) {
                        mQrCodeDetectionManager.unInit();
                    }
                    if (ProductConfig.isSupportDetectDoc){
                        int ret = NoteDetectUtil.destroyNoteEngine();
                        LogUtil.i(TAG, "onDestroy destroyNoteEngine ret: "+ ret);
                    }
                    break;
                case UPDATE:
                    // A null value is ignored for every row.
                    String value = (String)msg.obj;
                    if (value == null) {
                        break;
                    }
                    // arg1 is the setting row index
                    if (msg.arg1 == SettingKeys.ROW_SETTING_ASD ||
                            msg.arg1 == SettingKeys.ROW_SETTING_COLOR_MODE) {
                        // Only the ASD row resets the previous scene type; both rows recompute whether
                        // scene detection is on.
                        if (msg.arg1 == SettingKeys.ROW_SETTING_ASD) {
                            previousSceneType = -1;
                        }
                        mAsdOn = "on".equals(getAsdValue())
                                && !isFrontCam()
                                && (ProductConfig.isSupportDetectDoc || (ProductConfig.isSupportColorMode
                                && mModuleRequester.getColorModeId() != -1))
                                && ProductConfig.isSupportSettingAsd;
                        if (mAsdOn) {
                            SceneDetectionUtil.initSceneDetection();
                            SceneDetectionUtil.setThreshold(Integer.parseInt(
                                    getPreferenceValueForKey("pref_camera_asd_threshold")));
                        } else {
                            // ASD off with a selection other than AUTO or NIGHT: the UI is cleared
                            // and the selection reset.
                            String old = getAsdSelectValue();
                            if (!(AsdHelper.AsdSceneType.AUTO.getTypeName().equals(old)
                                    || AsdHelper.AsdSceneType.NIGHT.getTypeName().equals(old))) {
                                mOutputInterface.postMessageToUi(10301, true,
                                        -1,0);
                                mModuleReference.getSettingProxy().getCameraPreference("pref_asd_select_result_key").resetValue();
                            }
                            SceneDetectionUtil.release();
                        }
                    } else if (msg.arg1 == SettingKeys.ROW_SETTING_MASK_DETECTION) {
                        mMaskDetectionOn = isFrontCam() && "on".equals(value);
                        if (mMaskDetectionOn) {
                            MaskDetectionUtil.init(true);
                        } else {
                            MaskDetectionUtil.unInit();
                        }
                    } else if (msg.arg1 == SettingKeys.ROW_SETTING_ASD_RESULT) {
                        previousSceneType = -1;
                    } else if (msg.arg1 == SettingKeys.ROW_SETTING_CAMERA_ID) {
                        // A switch to a back camera drops the front-beauty writer.
                        if (!Utils.isFrontCamera(Integer.parseInt(value))) {
                            LogUtil.i(TAG, "handleMessage: ROW_SETTING_CAMERA_ID");
                            releaseImageWriter();
                        }
                    } else if (msg.arg1 == SettingKeys.ROW_SETTING_PORTRAIT_BEAUTY) {
                        mBeautyLevel = Integer.parseInt(value);
                        BeautyShotUtil.InitParams(0, mBeautyLevel, 0,
                                0, 0, isFrontCam());
                    }

                    // The HDR helper sees every row's change under its key name.
                    if (mHdrDetectionHelper != null) {
                        mHdrDetectionHelper.onSharedPreferenceChanged(SettingKeys.getKeyByIndex(msg.arg1), value);
                    }
                    if (msg.arg1 == SettingKeys.ROW_SETTING_QRCODE) {

                        // The QR code row toggles the QR manager. If QR scanning is supported and no
                        // manager exists, one is created. Otherwise any existing manager is
                        // uninitialised and cleared.
                        if (isSupportQrScanning() && mQrCodeDetectionManager == null) {
                            mQrCodeDetectionManager = new QrCodeDetectionManager(
                                    mModuleReference, mModuleRequester);
                            mQrCodeDetectionManager.init();
                        } else if (mQrCodeDetectionManager != null) {
                            mQrCodeDetectionManager.unInit();
                            mQrCodeDetectionManager = null;
                        }
                    }
                    break;
                case INIT_IMAGE_WRITER:
                    LogUtil.i(TAG, "handleMessage: INIT_IMAGE_WRITER");
                    SurfaceTexture surfaceTexture = (SurfaceTexture) msg.obj;
                    initImageWriter(surfaceTexture);
                    break;
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        LogUtil.i(TAG, "onAudioFocusChange: " + focusChange);
    }

    /**
     * Mode switching also waits for outstanding MMF offline captures to reach zero.
     */
    @Override
    public boolean isChangeModeAccessible() {
        return super.isChangeModeAccessible() && MMFRawImageCapture.getMMFOfflineCount() == 0;
    }

    /**
     * A camera error cancels the last task only when it has not collected all its images.
     */
    @Override
    public void onCameraError() {
        super.onCameraError();
        if (mAlgoPostTask != null
                && !mAlgoPostTask.isStatusAfter(AlgoPostTask.Status.COLLECTED)) {
            mAlgoPostTask.cancel();
        }
    }

    @Override
    public boolean isSupportBurstCapture() {
        return true;
    }
}
