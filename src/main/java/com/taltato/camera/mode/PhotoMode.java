package com.taltato.camera.mode;
import android.graphics.Point;
import android.graphics.YuvImage;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Size;
import com.syberix.media.documentscannersdk.FmuiCropDSController;
import com.syberix.media.documentscannersdk.FmuiDSController;
import com.taltato.algolib.notedetect.NoteDetectUtil;
import com.taltato.camera.mode.QrCode.QrCodeDetectionManager;
import com.taltato.camera.mode.motion.MotionManager;
import com.taltato.camera.mode.motioncapture.MotionCaptureHelper;
import com.taltato.camera.mode.strater.LsdInterface;
import com.taltato.camera.mode.usecase.CombinationImageCapture;
import com.taltato.camera.pipeline.AlgoPostTask;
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

public class PhotoMode extends AbstractModeImpl
        implements AudioManager.OnAudioFocusChangeListener{
    private static final String TAG = "PhotoMode";
    private static final String FORCE_OPEN_DOC_DETECT_PROP = "com.taltato.camera.algo.doc";
    /**
     * These system properties are read once when the class loads. A change takes effect only after
     * the process restarts. The defaults are 2 images, and false for the three switches.
     */
    private static final int MOTION_IMAGE_NUM =
            android.os.SystemProperties.getInt("com.taltato.camera.motioncapture.imagenum", 2);
    private static final boolean FORCE_MOTION_CAPTURE =
            android.os.SystemProperties.getBoolean("com.taltato.camera.motioncapture.forcemotion", false);
    private static final boolean DISABLE_MOTION_CAPTURE =
            android.os.SystemProperties.getBoolean("com.taltato.camera.motioncapture.disable", false);

    private static final boolean FORCE_MOTION_HDR =
            android.os.SystemProperties.getBoolean("com.taltato.camera.motioncapture.forcehdr", false);
    /**
     * These flags are static and not final, so one value is shared by every PhotoMode instance.
     * They are false until assigned.
     */
    private static boolean SUPPORT_FORCE_DETECT_DOC;
    private static boolean SUPPORT_FORCE_DETECT_HDR;

        private static final int SCAN_BYTE_WIDTH = 256;
    private static final int SCAN_BYTE_HEIGHT = 256;



    private static final int DECODE_PREVIEW = 10001;
    private static final int QUIT = 10002;

    private HandlerThread mHandlerThread;
    private DecodeHandler mDecodeHandler;
    /**
     * This lock belongs to the instance despite its s prefix. It guards nothing shared with other
     * PhotoMode objects.
     */
    private final Object sDocScanLock = new Object();
    private int frameCount = 0;
    private byte[] mScanPreviewBuffer;
    public static final int DETECTION_FREQUENCY = 5;

    private boolean mAsdResultText = false;
    private boolean mHasClearAsdResult = true;
    private boolean mHasClearDocResult = true;
    private Point[] mScanResult;
    private FmuiDSController mDSController;

    private long mDuration;
    private String mDurationStr;

    protected TotalCaptureResult mPreviewResult;
    protected TotalCaptureResult mHistPreviewResult;
    protected TotalCaptureResult mCCMPreviewResult;

    private QrCodeDetectionManager mQrCodeDetectionManager;
    /**
     * This is atomic so that threads can switch document detection on or off without extra
     * locking.
     */
    private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false);
    /**
     * This stays -1 until a real timestamp is stored.
     */
    private volatile long mPreviewChangedTimeStamp = -1L;
    private boolean hdrDetectResult = false;
    private final boolean isRawSuperResolution;
    private final boolean isSupportRawSuperResolutionSensorZoom;

    private volatile boolean mIsStillInPhotoMode = false;
    private int previousSceneType;
    private int mNightCheckDetectScene;
    private int mPreviewFrameDetectInterval;
    private final Set<String> mCaptureSessions;
    private NoteDetectUtil.ArcSoftNoteEngineQuadPackage mNoteDetecPreviewPoint;
    private Uri mVideoUri;
    private ParcelFileDescriptor mVideoFD;
    private boolean isRecreateSessionP3 = false;

    // Stops the document-detection thread and releases the scanner controller
    private final class DecodeHandler extends Handler {
        private boolean isRunnable = true;
        DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Once QUIT has run, every later message is dropped here, so nothing reaches the quit
            // loop or the destroyed scanner controller.
            if(!isRunnable) return;
            super.handleMessage(message);
            switch (message.what) {
              case QUIT:
                try{
                    // This is cleared before any cleanup call, so the handler stays inert even if
                    // a step below throws and only the log line is written.
                    isRunnable = false;
                    // quit() drops any messages still queued. The controller is destroyed only
                    // after the loop has stopped.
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

    private TextureMovieEncoder mMovieEncoder;
    private volatile boolean mRecording;
    private boolean mAsdOn;
    private int   mAsdSceneType;
    /**
     * This is static, so the shutter-sound setting carries over between instances. It starts on.
     */
    private static boolean mShutterSoundOn = true;
    private int mBeautyLevel = 0;

    /**
     * This lock is public and static, so it is one monitor for all instances and any outside
     * class. Hold it around access to mImageWriter.
     */
    public static final Object mImageWriterLock = new Object();
    /**
     * These fields are volatile so that a write on one thread is seen by the others. Read them
     * once into a local before use, because they can change between reads.
     */
    private volatile ImageWriterReference mImageWriter;
    private volatile PreviewHandler mPreviewHandler;
    private int mPreviewWidth;

    private int mPreviewHeight;
    private boolean mHighPicSzOn ;
    private boolean mUltraHdrOn ;
    private boolean mSrOn ;
    private boolean mIsHighDefinitionOn;
    private boolean mMaskDetectionOn;
    private boolean mMaskDetected;
    private boolean mShortVideoRealRecording;

    private Size mPreviewSize;
    private Size mAnalysisSize;
    private int[] mRgbData;
    private YuvImage mAnalysisBuffer;
    private boolean mPreviewInit;

    private CombinationImageCapture mCombinationImageCapture;

    private boolean mIsMotionCaptureAction;

    private final TexturePreview mTexturePreview;
    private final YuvPreview mYuvPreview;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;


    private final YuvPreview.OnImageAvailableListener mPreviewYuvListener;

    protected YuvImageCapture mMainYuvImageCapture, mSubYuvImageCapture;

    protected HdrDetectionHelper mHdrDetectionHelper;

    protected final RawImageCapture mMainRawImageCapture, mSubRawImageCapture;
    private RawHDRHelper mRawHDRHelper;
    private RawSuperResolutionHelper mRawSuperResolutionHelper;
    private SRModeHelper mSrModeHelper;
    private NightModeHelper mSuperNightHelper;

    private final QuickVideoHandler mVideoHandler;
    private AlgoPostTask mAlgoPostTask;

    private String[] mPhysicalIds;
    private FmuiCropDSController mCropDSController;

    private boolean mFlashValueOverrideInQuickRecord = false;
    private boolean mIsContinuousShooting = false;
    private boolean mShot2SeeAllowPreview = false;
    private boolean mSatZooming = false;
    private boolean mNeedCheckZoomRatio = false;
    TextureMovieEncoder.TextureMovieEncoderListener mEncoderListener;

    private final LsdInterface.ScoreUpdateListener mScoreUpdateListener;
    private MotionCaptureHelper mMotionCaptureHelper;
    private MotionManager mMotionManager;
}
