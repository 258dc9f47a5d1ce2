package com.taltato.camera.modeLegacyV2;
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
import com.taltato.camera.modeLegacyV2.QrCode.QrCodeDetectionManager;
import com.taltato.camera.modeLegacyV2.motion.MotionManager;
import com.taltato.camera.modeLegacyV2.motioncapture.MotionCaptureHelper;
import com.taltato.cameracore.context.module.usecaseV2.JpegImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
import com.taltato.common.ImageWriterReference;
import com.taltato.common.glcontext.TextureRecoder.TextureMovieEncoder;
import com.taltato.common.utils.LogUtil;

public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Message codes for DecodeHandler; they must stay distinct from each other.
     */
    private static final int QUIT = 10002;
    private static final int DECODE_PREVIEW = 10001;
    /**
     * Volatile so a handler swapped on one thread is seen by the others without locking.
     */
    private volatile PreviewHandler mPreviewHandler;
    private DecodeHandler mDecodeHandler;
    private HandlerThread mHandlerThread;
    private volatile ImageWriterReference mImageWriter;


    /**
     * Static, so one lock is shared by every PhotoMode instance, not one per mode.
     */
    public static final Object mImageWriterLock = new Object();

    // Runs preview scans on its own thread and tears down the document scanner on QUIT
    private final class DecodeHandler extends Handler {
        private boolean isRunnable = true;

        DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once QUIT has run, every message still queued or posted later is dropped here, so
            // scanPreviewData never runs after the scanner is destroyed.
            if (!isRunnable) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case DECODE_PREVIEW:
                    scanPreviewData();
                    break;
                case QUIT:
                    // A throw at any step skips the steps after it and is only logged, so the
                    // scanner controller can be left non-null.
                    try {
                        // Cleared first so that later messages are ignored even if a teardown step
                        // below throws.
                        isRunnable = false;
                        // Quitting the looper discards pending messages, but the message being
                        // handled still runs to the end of this block.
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

    private static final String FORCE_OPEN_DOC_DETECT_PROP = "com.taltato.camera.algo.doc";

    private static boolean SUPPORT_FORCE_DETECT_HDR;
    private static boolean SUPPORT_FORCE_DETECT_DOC;
    protected TotalCaptureResult mCCMPreviewResult;
    protected TotalCaptureResult mPreviewResult;

    private final static int SCAN_BYTE_WIDTH = 256;
    private final static int SCAN_BYTE_HEIGHT = 256;
    private static boolean mShutterSoundOn = true;
    private YuvImage mAnalysisBuffer;
    private Size mAnalysisSize;
    private boolean mAsdOn;
    private int mBeautyLevel;
    private FmuiCropDSController mCropDSController;
    private FmuiDSController mDSController;
    private long mDuration;
    private String mDurationStr;
    private boolean mHighPicSzOn;
    private boolean mIsMotionCaptureAction;
    private boolean mMaskDetectionOn;
    private String[] mPhysicalIds;
    private boolean mPreviewInit;
    private Size mPreviewSize;
    private QrCodeDetectionManager mQrCodeDetectionManager;
    private volatile boolean mRecording;
    private Point[] mScanResult;
    private int[] mRgbData;
    private byte[] mScanPreviewBuffer;
    private int mPreviewWidth, mPreviewHeight;
    private boolean mShortVideoRealRecording;
    private boolean mSrOn;
    private ParcelFileDescriptor mVideoFD;
    private Uri mVideoUri;
    /**
     * Instance lock; each PhotoMode has its own, unlike mImageWriterLock.
     */
    private final Object sDocScanLock = new Object();
    private boolean mAsdResultText = false;
    private boolean mHasClearAsdResult = true;
    private boolean mHasClearDocResult = true;
    private boolean mDocDetectionOn = false;
    private boolean mFlashValueOverrideInQuickRecord = false;
    private boolean mIsContinuousShooting = false;
    private boolean mShot2SeeAllowPreview = false;
    /**
     * Stays at -1 until a preview change is recorded; volatile because it is read from other
     * threads.
     */
    private volatile long mPreviewChangedTimeStamp = -1L;
    private boolean hdrDetectResult = false;
    private final boolean isRawSuperResolution;
    private final boolean isSupportRawSuperResolutionSensorZoom;
    private boolean mIsStillInPhotoMode;
    private int previousSceneType;
    private Integer mCurrentNightScene;
    private int mNightCheckDetectScene;
    private final YuvPreview.OnImageAvailableListener mPreviewYuvListener;
    private final MotionManager.MotionListener mLivePhotoListener;
    TextureMovieEncoder.TextureMovieEncoderListener mEncoderListener;
    private MotionManager mMotionManager;
    private TextureMovieEncoder mMovieEncoder;
    private boolean mIsHighDefinitionOn;

    private final TexturePreview mTexturePreview;

    private final YuvPreview mYuvPreview;
    protected YuvImageCapture mMainYuvImageCapture;
    protected YuvImageCapture mSubYuvImageCapture;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;
    protected HdrDetectionHelper mHdrDetectionHelper;
    private NightModeHelper mSuperNightHelper;

    private boolean mMaskDetected;
    private RawSuperResolutionHelper mRawSuperResolutionHelper;
    private RawHDRHelper mRawHDRHelper;

    protected final RawImageCapture mMainRawImageCapture;
    protected final RawImageCapture mSubRawImageCapture;
    private MotionCaptureHelper mMotionCaptureHelper;
    private final QuickVideoHandler mVideoHandler;
    private SRModeHelper mSrModeHelper;

}
