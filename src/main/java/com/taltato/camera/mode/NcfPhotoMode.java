package com.taltato.camera.mode;
import android.graphics.Point;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.util.Size;
import com.syberix.media.documentscannersdk.FmuiCropDSController;
import com.syberix.media.documentscannersdk.FmuiDSController;
import com.taltato.algolib.notedetect.NoteDetectUtil;
import com.taltato.camera.mode.QrCode.QrCodeDetectionManager;
import com.taltato.camera.mode.motion.MotionManager;
import com.taltato.camera.mode.motioncapture.MotionCaptureHelper;
import com.taltato.camera.mode.strater.LsdInterface;
import com.taltato.camera.mode.usecase.CombinationImageCapture;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.cameracore.context.module.usecase.DownstreamYuvPreview;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
import com.taltato.common.ImageWriterReference;
import com.taltato.common.glcontext.TextureRecoder.TextureMovieEncoder;
import com.taltato.common.utils.LogUtil;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class NcfPhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {

    private static final String FORCE_OPEN_DOC_DETECT_PROP = "com.taltato.camera.algo.doc";

    private static final String TAG = "NcfPhotoMode";
    /**
     * These properties are read once when the class loads, so a change takes effect only in a new
     * process. The image count falls back to 2 when the property is unset.
     */
    private static final int MOTION_IMAGE_NUM = SystemProperties.getInt("com.taltato.camera.motioncapture.imagenum", 2);
    private static final boolean FORCE_MOTION_CAPTURE = SystemProperties.getBoolean("com.taltato.camera.motioncapture.forcemotion", false);
    private static final boolean DISABLE_MOTION_CAPTURE = SystemProperties.getBoolean("com.taltato.camera.motioncapture.disable", false);
    private static final boolean FORCE_MOTION_HDR = SystemProperties.getBoolean("com.taltato.camera.motioncapture.forcehdr", false);

    /**
     * These fields are static, so they are shared by every instance of this mode rather than reset
     * per instance.
     */
    private static boolean mShutterSoundOn = true;
    private static boolean SUPPORT_FORCE_DETECT_HDR = false;
    private static boolean SUPPORT_FORCE_DETECT_DOC = false;

    private Uri mVideoUri;
    private ParcelFileDescriptor mVideoFD;
    private long mDuration;
    private String mDurationStr;

    /**
     * Public and static, so a single lock object is shared by all instances and by any other class
     * that synchronizes on it.
     */
    public static final Object mImageWriterLock = new Object();
    /**
     * Volatile so that a reference written on one thread is visible to other threads without
     * taking a lock.
     */
    private volatile ImageWriterReference mImageWriter;

    private int[] mRgbData;
    private static final int SCAN_BYTE_WIDTH = 256;
    private static final int SCAN_BYTE_HEIGHT = 256;
    private byte[] mScanPreviewBuffer;
    private Point[] mScanResult;
    /**
     * Message codes handled by DecodeHandler. Any other code falls through to the default case and
     * is ignored.
     */
    private static final int DECODE_PREVIEW = 10001;
    private static final int QUIT = 10002;
    public static final int DETECTION_FREQUENCY = 5;
    private int frameCount = 0;
    /**
     * One lock per instance, unlike the static mImageWriterLock.
     */
    private final Object sDocScanLock = new Object();

    private boolean mAsdResultText = false;
    private boolean mHasClearAsdResult = true;
    private boolean mIsHighDefinitionOn;
    private boolean mHasClearDocResult = true;
    private boolean mMaskDetected;
    /**
     * Atomic so the flag can be set and read from different threads without a lock.
     */
    private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false);

    private HandlerThread mHandlerThread;
    private DecodeHandler mDecodeHandler;

    private String[] mPhysicalIds;

    private boolean mFlashValueOverrideInQuickRecord = false;
    private boolean mIsContinuousShooting = false;
    private boolean mShot2SeeAllowPreview = false;

    private MotionManager mMotionManager;
    /**
     * Starts at -1. Volatile so a read on one thread sees the latest write from another.
     */
    private volatile long mPreviewChangedTimeStamp = -1L;

    private final boolean isRawSuperResolution;
    private final boolean isSupportRawSuperResolutionSensorZoom;
    private volatile boolean mIsStillInPhotoMode;
    protected int mNightCheckDetectScene;
    private boolean mNeedCheckZoomRatio;
    private int previousSceneType;

    private int mPreviewFrameDetectInterval;
    private FmuiDSController mDSController;
    private FmuiCropDSController mCropDSController;

    private NoteDetectUtil.ArcSoftNoteEngineQuadPackage mNoteDetecPreviewPoint;

    private boolean isRecreateSessionP3;
    private boolean mInSensorZoomStatus;
    private final YuvPreview.OnImageAvailableListener mPreviewYuvListener;

    private final LsdInterface.ScoreUpdateListener mScoreUpdateListener;

    private volatile PreviewHandler mPreviewHandler;

    private boolean mMaskDetectionOn;

    private YuvImage mAnalysisBuffer;
    private Size mAnalysisSize;
    private int mBeautyLevel;
    protected TotalCaptureResult mCCMPreviewResult;
    protected TotalCaptureResult mHistPreviewResult;
    protected TotalCaptureResult mPreviewResult;
    private CombinationImageCapture mCombinationImageCapture;
    private TextureMovieEncoder mMovieEncoder;
    private int mPreviewHeight;
    private boolean mPreviewInit;
    private Size mPreviewSize;
    private int mPreviewWidth;
    private QrCodeDetectionManager mQrCodeDetectionManager;
    private volatile boolean mRecording;
    private boolean mShortVideoRealRecording;
    private boolean mSatZooming;
    protected CameraCaptureSession.CaptureCallback mPreviewCallback;
    TextureMovieEncoder.TextureMovieEncoderListener mEncoderListener;
    private final TexturePreview mTexturePreview;
    private final YuvPreview mYuvPreview;
    private final DownstreamYuvPreview mTeleViewHelperPreview;
    protected YuvImageCapture mMainYuvImageCapture;
    protected YuvImageCapture mSubYuvImageCapture;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;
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
         * Only ever goes from true to false, so once QUIT is handled this handler never scans
         * again. Scanning again needs a new DecodeHandler.
         */
        private boolean isRunnable = true;

        DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Drops any message that still reaches the handler after QUIT has run.
            if (!isRunnable) {
                return;
            }
            super.handleMessage(message);
            switch (message.what) {
                case DECODE_PREVIEW:
                    scanPreviewData();
                    break;
                case QUIT:
                    // If any step throws, the remaining steps are skipped and the error is only
                    // logged. mDSController can then stay non-null.
                    try {
                        // Cleared before anything is torn down, so a message delivered after this
                        // point returns at the top without scanning.
                        isRunnable = false;
                        // Looper.quit discards pending messages, so queued DECODE_PREVIEW requests
                        // are not run against the controller destroyed below.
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

    private NcfAlgoPostTask mAlgoPostTask;
    private final QuickVideoHandler mVideoHandler;

    private boolean mAsdOn;
    private boolean mHighPicSzOn;
    private boolean mSrOn;

    private boolean mUltraHdrOn;
    private boolean hdrDetectResult = false;

    // Motion Capture
    private boolean mIsMotionCaptureAction;
}
