package com.taltato.camera.mode;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import com.adobe.xmp.XMPMeta;
import com.bravimex.utils.exif.MakerNote;
import com.arcsoft.imagepp.ArcSoftGDepthData;
import com.arcsoft.imagepp.ArcSoftInput;
import com.arcsoft.imagepp.ArcSoftPPEngine;
import com.arcsoft.imagepp.CaptureMode;
import com.arcsoft.imagepp.FaceInfo;
import com.arcsoft.imagepp.ICapturePPEngine;
import com.arcsoft.imagepp.IPreviewPPEngine;
import com.arcsoft.imagepp.MASVLOffscreen;
import com.arcsoft.imagepp.Param;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.singlecambokeh.ISingleCamBokeh;
import com.taltato.camera.R;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.filter.Effects;
import com.taltato.camera.mode.usecase.DualPortraitSaver;
import com.taltato.camera.mode.usecase.MainRawSubYuvImageCapture;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.PreviewFpsStabilizer;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.camera.pipeline.boost.CpuScheduler;
import com.taltato.camera.pipeline.node.BaseAlgoNode;
import com.taltato.camera.pipeline.node.BeautyNode;
import com.taltato.camera.pipeline.node.BokehNode;
import com.taltato.camera.pipeline.node.BokehPrepareNode;
import com.taltato.camera.pipeline.node.DummyOutput;
import com.taltato.camera.pipeline.node.FilterNode;
import com.taltato.camera.pipeline.node.HALJpegEncodeNode;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.camera.pipeline.node.NightNode;
import com.taltato.camera.pipeline.node.ReprocessNode;
import com.taltato.camera.pipeline.node.SingleCamBokehNode;
import com.taltato.camera.pipeline.node.WaterMarkNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.camera.ui.uicontext.MutualExclusionSwitchUtil;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.DualYuvPreview;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.ImageWriterReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.analytics.CapturePhotoInfo;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.glcontext.glrender.CaptureCallback;
import com.taltato.common.glcontext.glrender.DrawFrameListener;
import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.glcontext.glrender.VideoFrame;
import com.taltato.common.glcontext.glrender.YuvConverter;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.process.PluginConfigParser;
import com.taltato.common.process.PluginDepot;
import com.taltato.common.refocus.BokehPhotoAttribute;
import com.taltato.common.refocus.parser.GDepth;
import com.taltato.common.refocus.parser.RefocusInfo;
import com.taltato.common.refocus.parser.Result;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.Utils;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.BeautyUtil;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.Util;
import com.taltato.common.utils.VendorTagUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every constructor call rewrites the static SUPPORT_* switches from system properties, so the
 * most recently built instance decides the draw, dump and timing behaviour that all code in this
 * class sees. Preview display takes one of three routes: SUPPORT_DUAL_HAL_DRAW uses a plain
 * texture preview, SUPPORT_DUAL_YUV_DRAW draws the raw master and sub frames in GL, and otherwise
 * frame pairs pass through the preview engine before they reach the ImageWriter.
 */
public class BokehMode extends AbstractModeImpl {
    private static final String TAG = "BokehMode";
    /**
     * Vendor characteristic that getCalibrationData reads only to log its length and first byte. A
     * missing key is caught there and has no further effect.
     */
    private static final CameraCharacteristics.Key<byte[]> QC_DUAL_MODULE_INFO = new CameraCharacteristics.Key<byte[]>("org.quic.camera.fuse.number", byte[].class);
    /**
     * Calibration blob from the camera characteristics. getCalibrationData tries it first and
     * falls back to CALIBRATION_PATH only when this key yields null.
     */
    private static final CameraCharacteristics.Key<byte[]> NT_DUAL_CALI_DATA = new CameraCharacteristics.Key<byte[]>("com.taltato.camera.dualCal.data", byte[].class);
    private static final String CALIBRATION_PATH = "/vendor/etc/camera/bokeh_caldata_uw.bin";
    /**
     * EV offsets for the night burst. takeNightCapture sends one capture request per entry, so the
     * array length, six here, fixes the number of night frames. Each value becomes compensation
     * steps by multiplying by the AE step's denominator and dividing by its numerator.
     */
    public static float[] DUAL_BOKEH_NIGHT_EV_ARRAY = {0.0f, 0.0f, 0.0f, 0.0f, NTCameraConfigCenter.DUAL_BOKEH_NIGHT_EV_MINUS, NTCameraConfigCenter.DUAL_BOKEH_NIGHT_EV_MINUS_PLUS};
    public static final int MAX_FACE = 10;
    private static final String DUAL_PREVIEW_YUV_DUMP_PROP = "com.taltato.camera.dualbokeh.preview.dump";
    private static final boolean DUAL_ARC_PREVIEW_PROP = SystemProperties.getBoolean("com.taltato.camera.arc.preview.dump", false);
    private static final String DUAL_CAPTURE_YUV_DUMP_PROP = "com.taltato.camera.dualbokeh.capture.dump";
    private static final boolean DUAL_ARC_CAPTURE_PROP = SystemProperties.getBoolean("com.taltato.camera.arc.capture.dump", false);
    private static final String DUAL_HAL_DRAW_PROP = "com.taltato.camera.hal.draw";
    private static final String DUAL_YUV_DRAW_PROP = "com.taltato.camera.yuv.draw";
    private static final String DUAL_YUV_SAVE_PROP = "com.taltato.camera.yuv.save";
    private static final String DUAL_BOKEH_PREVIEW_PERFORMANCE_PROP = "com.taltato.camera.performance.dualbokeh.preview";
    private static final String DUAL_BOKEH_CAPTURE_PERFORMANCE_PROP = "com.taltato.camera.performance.dualbokeh.capture";
    /**
     * Format of one face section in the preview metadata dump: the face index twice, the four rect
     * edges, then the face angle id.
     */
    private static final String DUAL_FACE_INFO = "[%d_face_%d]\nleft=%d\ntop=%d\nright=%d\nbottom=%d\norient=%d\n";
    /**
     * Header of the preview metadata dump, with twelve integer slots filled from the Param built
     * for the preview engine. Face sections built from DUAL_FACE_INFO are appended after it.
     */
    private static final String DUAL_METADATA_INFO = "[0]\nptFocus_x=%d\nptFocus_y=%d\ni32ImgDegree=%d\nCameraRoll=%d\ni32BlurIntensity=%d\ni32ShineThres=%d\ni32ShineLevel=%d\ni32MainWidth_CropNoScale=%d\ni32MainHeight_CropNoScale=%d\ni32AuxWidth_CropNoScale=%d\ni32AuxHeight_CropNoScale=%d\nfaceNum=%d\n";
    private static final int DUAL_HDR_DETECTION_NUMBER = 10;
    private static final int DUAL_DIS_PROCESS_THRESHOLD = 92;
    private static final int NORMAL_DUAL_PROCESS_IMAGE_NUMBER = 2;
    private static final int NORMAL_DUAL_PROCESS_META_NUMBER = 1;
    private static final int HDR_DUAL_PROCESS_IMAGE_NUMBER = 6;
    private static final int HDR_DUAL_PROCESS_META_NUMBER = 3;
    private static boolean SUPPORT_DUAL_HAL_DRAW = false;
    private static boolean SUPPORT_DUAL_YUV_DRAW = false;
    private static boolean SUPPORT_DUAL_YUV_SAVE = false;
    private static boolean SUPPORT_DUAL_PREVIEW_YUV_DUMP = false;
    private static boolean SUPPORT_DUAL_CAPTURE_YUV_DUMP = false;
    private static boolean SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT = false;
    private static boolean SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT = false;
    private static boolean SUPPORT_OVERLAY_FILTER_BEHIND_PORTRAIT = true;
    /**
     * Preference bokeh level after convertBokehLevel. mBokehLevel equals it unless
     * reduceBokehLevel is 3; in that case mBokehLevel is recomputed from it and mFaceHeight for
     * every preview pair.
     */
    private int beginBokehLevel;
    /**
     * Largest-face size ratio from Utils.calculateMaxFaceRatio. It is refreshed per preview pair
     * only when reduceBokehLevel is 3 and stays 0 otherwise.
     */
    private float mFaceHeight = 0.0f;
    /**
     * Writer onto the preview texture. configPreview creates it once when neither draw switch is
     * set, enqueuePreview feeds it, and DUAL_RELEASE closes it and sets it to null.
     */
    private ImageWriterReference mImageWriter;
    private final TexturePreview mTexturePreview;
    private final DualYuvPreview mDualYuvPreview;
    private final HdrDetectionHelper mHdrDetectionHelper;
    /**
     * Each queue holds at most five frames, and a frame refused by a full queue is decremented at
     * once. Every reference held in a queue must end up either handed on by DUAL_DISPLAY or
     * decremented by the drain in onSessionConfigured or DUAL_RELEASE.
     */
    private final LinkedBlockingQueue<ImageReaderReference.ImageReference> mPreviewMasterImageQueue = new LinkedBlockingQueue<>(5);
    private final LinkedBlockingQueue<ImageReaderReference.ImageReference> mPreviewSlaveImageQueue = new LinkedBlockingQueue<>(5);
    private IPreviewPPEngine mPreviewPP;
    private BokehDisHandler mBokehDisplayHandler;
    /**
     * Handlers of the MasterPreview and SlavePreview threads. configPreview passes them to
     * configPreviewEx together with the main and sub listeners, so both threads call the
     * synchronized processPreviewImage.
     */
    private Handler mMainPreviewHandler;
    private Handler mSubPreviewHandler;
    /**
     * Active array rect, cached on first use by processPreviewAlgorithm for the face-ratio
     * calculation.
     */
    private Rect sensorRect;
    /**
     * Product setting. The values 1 and 2 select a remapping table in convertBokehLevel, 3 makes
     * the applied level depend on face size, and any other value leaves preference levels as they
     * are.
     */
    private int reduceBokehLevel = ProductConfig.sReduceBokehLevel;
    /**
     * Cleared when the module preference changes away from bokeh and in onClose. Once it is false,
     * onPreviewCaptureCompleted and optimizeCapturePerformance no longer update the preview
     * request. Being volatile, a change made on one thread is seen by callbacks on another.
     */
    private volatile boolean mIsStillInBokehMode = true;
    private MainRawSubYuvImageCapture mMainRawSubYuvImageCapture;
    private YuvImageCapture mYuvImageCapture;
    private ByteBuffer mTmpBuffer;
    /**
     * Hysteresis state for the ISO test in onPreviewCaptureCompleted. True means the range's upper
     * bound is the pass limit; false means ISO must fall to the lower bound before it passes
     * again.
     */
    private boolean mUseIsoUpperThreshold = true;
    /**
     * Whether in-sensor zoom capture is currently requested. onPause resets it, and each preview
     * result recomputes it.
     */
    private boolean mInSensorZoomStatus = false;
    /**
     * Latest preview result, read by the capture paths, the HDR check and the preview algorithm.
     * It is null until the first preview result arrives.
     */
    private TotalCaptureResult mPreviewResult;
    /**
     * Frames shown by the YUV draw listener. Each field owns one reference, and every swap, read
     * and release of them happens under synchronized on this instance.
     */
    private ImageReaderReference.ImageReference mMasterImage;
    private ImageReaderReference.ImageReference mSlaveImage;
    /**
     * Gate for preview processing. It is set at the end of onSessionConfigured and cleared when
     * the picture size preference changes; while it is false, processPreviewImage drops frames and
     * the YUV draw listener only clears the canvas.
     */
    private boolean mSessionConfigCompleted;
    /**
     * Starts at 1.0. DUAL_INITIAL replaces it with the lens minimum focus distance, or with 1.0
     * again when the lens reports none, and onPreviewCaptureCompleted divides the current focus
     * distance by it.
     */
    private float mMinFocusDistance = 1.0f;
    /**
     * Width of the latest scaler crop region. processPreviewAlgorithm divides the preview frame
     * width by it to map face coordinates into frame pixels.
     */
    private int mSensorWidth;
    /**
     * Focus position as a percentage of the way towards minimum focus, truncated to a multiple of
     * 4; see onPreviewCaptureCompleted for a worked value.
     */
    private float mCurFocusDistance;
    /**
     * Last preview HDR detection outcome from processHDRAlgorithm. It feeds the HDR decision in
     * takeBokehPicture and the HDR field of the photo tracking record.
     */
    private boolean mDetectedHdr;
    /**
     * Largest detected face in active-array coordinates, or all -1 when the result has no faces,
     * which gives it zero width and height. The beauty checks and the preview focus point test for
     * that zero size.
     */
    private Rect mMaxFace = new Rect();
    /**
     * True only after the preview engine's init returned 0 in DUAL_INITIAL. Each
     * onSessionConfigured clears it until the re-init message runs; while it is false and no draw
     * switch is set, processPreviewImage sends master frames straight to the writer.
     */
    private boolean mAlgoEngineInitialized;
    private boolean mHdrOn;
    private boolean mHdrForce;
    private int mBeautyLevel;
    /**
     * Shine threshold and level come from preferences and go both into the preview Param and into
     * the capture Bokeh and single-cam bokeh nodes.
     */
    private int mShineThreshold;
    private int mShineLevel;
    private int mBokehLevel;
    /**
     * Dual calibration blob, loaded once by getCalibrationData and passed to the preview engine
     * and to both capture engines at init.
     */
    private byte[] mCalibrationData;
    /**
     * Reported by isModeAllowPreviewPhoto. Every shutter press clears it, and the thumbnail
     * listener of that capture sets it again.
     */
    private boolean mShot2SeeAllowPreview;
    /**
     * Starts true, becomes false when createCapturePP builds an engine, and becomes true again in
     * DUAL_RELEASE. Capture engines therefore survive between shots and are destroyed only after a
     * release request, with no task pending.
     */
    private final AtomicBoolean isNeedReleasePPEngine = new AtomicBoolean(true);
    /**
     * Bokeh and night captures in flight. The count is incremented before submission and
     * decremented on completion, cancellation or failed submission; at zero, fps compensation is
     * switched off and the preview Param sets depthOn back to 1.
     */
    private final AtomicInteger mPendingTaskNumber = new AtomicInteger(0);
    /**
     * Session ids of running night captures. optimizeCapturePerformance restores the normal
     * preview frame rate only when this set becomes empty.
     */
    private final Set<String> mCaptureSessions = new CopyOnWriteArraySet<>();
    /**
     * Takes processed master frames before display and keeps the latest one for thumbnails. Its
     * listener forwards the frames it releases to enqueuePreview and decrements the ones it drops.
     */
    private final PreviewFpsStabilizer<ImageReaderReference.ImageReference> mPreviewFpsStabilizer = new PreviewFpsStabilizer<>();
    /**
     * Capture engines cached per kind, HDR and normal, by createCapturePP and destroyed together
     * by releaseCapturePP.
     */
    ICapturePPEngine ppEngineHDR;
    ICapturePPEngine ppEngineNormal;
    /**
     * A null image means nothing is ready and is ignored. Any exception from processing is logged
     * and swallowed, so it never propagates into the reader callback.
     */
    private final YuvPreview.OnImageAvailableListener mMainPreviewYuvListener = imageReader -> {
        try {
            ImageReaderReference.ImageReference image = imageReader.acquireLatestImage();
            if (image == null) {
                return;
            }
            processPreviewImage(image, true);
        } catch (Exception e) {
            LogUtil.w(TAG, "processPreviewImage: Main", e);
        }
    };
    /**
     * Same as the main listener, but it marks frames as sub. processPreviewImage queues sub frames
     * only on the engine or draw path and otherwise decrements them.
     */
    private final YuvPreview.OnImageAvailableListener mSubPreviewYuvListener = imageReader -> {
        try {
            ImageReaderReference.ImageReference image = imageReader.acquireLatestImage();
            if (image == null) {
                return;
            }
            processPreviewImage(image, false);
        } catch (Exception e) {
            LogUtil.w(TAG, "processPreviewImage: Sub", e);
        }
    };
    /**
     * Aperture labels from resources, indexed by calculatePortraitUiLevel for the tracking record.
     */
    private String[] mBokehApertureData;

    public BokehMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        this.mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        this.mDualYuvPreview = new DualYuvPreview(moduleReference, moduleRequester, 35, 10);
        // The logged bokeh and beauty levels are still the field defaults of 0 here;
        // onSessionConfigured reads the real values.
        LogUtil.i(TAG, "the init bokeh level:" + this.mBokehLevel + ", and beauty level:" + this.mBeautyLevel);
        this.mHdrDetectionHelper = new HdrDetectionHelper(moduleReference, moduleRequester);
        SUPPORT_DUAL_HAL_DRAW = SystemProperties.getBoolean(DUAL_HAL_DRAW_PROP, false);
        SUPPORT_DUAL_YUV_DRAW = SystemProperties.getBoolean(DUAL_YUV_DRAW_PROP, false);
        SUPPORT_DUAL_YUV_SAVE = SystemProperties.getBoolean(DUAL_YUV_SAVE_PROP, false);
        SUPPORT_DUAL_PREVIEW_YUV_DUMP = SystemProperties.getBoolean(DUAL_PREVIEW_YUV_DUMP_PROP, false);
        SUPPORT_DUAL_CAPTURE_YUV_DUMP = SystemProperties.getBoolean(DUAL_CAPTURE_YUV_DUMP_PROP, false);
        SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT = SystemProperties.getBoolean(DUAL_BOKEH_PREVIEW_PERFORMANCE_PROP, false);
        SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT = SystemProperties.getBoolean(DUAL_BOKEH_CAPTURE_PERFORMANCE_PROP, false);
        // The stabilizer owns the frames passed to enqueuePreviewFrame. The frames it emits go to
        // the ImageWriter through enqueuePreview, and the frames it discards must be decremented
        // here.
        this.mPreviewFpsStabilizer.setOnPreviewUpdateListener(new PreviewFpsStabilizer.OnPreviewUpdateListener<ImageReaderReference.ImageReference>() {
            @Override
            public void onFrameUpdate(ImageReaderReference.ImageReference image) {
                BokehMode.this.enqueuePreview(image);
            }

            @Override
            public void onFrameRemoved(ImageReaderReference.ImageReference image) {
                image.decrement();
            }
        });
        // Resource array that sets the range of indices calculatePortraitUiLevel can produce.
        this.mBokehApertureData = mModuleReference.getAppContext().getResources().getStringArray(R.array.bokeh_aperture_entries);
    }

    @Override
    public void onZoomIndicatorClick(float newZoomRatio) {
        super.onZoomIndicatorClick(newZoomRatio);
        this.mModuleRequester.recreateSession();
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewTexture, Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        MainRawSubYuvImageCapture oldCapture = this.mMainRawSubYuvImageCapture;
        if (oldCapture != null) {
            CapturePostProcessingCenter.getInstance().post(oldCapture::release);
        }
        MainRawSubYuvImageCapture capture = new MainRawSubYuvImageCapture(mModuleReference, mModuleRequester, AlgoPolicy.MAX_YUV_BUFFER, ProductConfig.isMTK);
        capture.setConfiguredPhysicalCameraIds(getPhyIdByZoomIndicator());
        capture.configOutputStream(outputConfigurations, previewTexture, pictureSize, builder);
        this.mMainRawSubYuvImageCapture = capture;
        if (SUPPORT_DUAL_HAL_DRAW) {
            this.mTexturePreview.configOutputStream(outputConfigurations, previewTexture, previewSize, builder);
        } else {
            this.mDualYuvPreview.setConfiguredPhysicalCameraIds(getPhyIdByZoomIndicator());
            this.mDualYuvPreview.configOutputStream(outputConfigurations, previewTexture, previewSize, builder);
        }
        // With 2x tele support the request zoom ratio follows the indicator, and both in-sensor
        // zoom capture keys are 1 only when the indicator is exactly 2.0.
        if (ProductConfig.isSupportBokehZoom2xTele) {
            SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ZOOM_RATIO, getZoomIndicatorRatio());
            SettingCharacteristics.trySet(builder, SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, getZoomIndicatorRatio() == 2.0f ? 1 : 0);
            SettingCharacteristics.trySet(builder, SettingCharacteristics.QCOM_IN_SENSOR_ZOOM_CAPTURE_KEY, getZoomIndicatorRatio() == 2.0f ? 1 : 0);
        }
        // Caps the storage save queue at ten for this mode; onDestroy sets it back to -1.
        mModuleReference.getStorageProxy().setSaveQueueLimit(10);
        builder.set(CaptureRequest.CONTROL_EXTENDED_SCENE_MODE, 1);
        // The vendor 3A sync key may be unknown on a device, in which case the builder throws
        // IllegalArgumentException; it is logged so configuration still completes.
        try {
            if (ProductConfig.isQCOM) {
                builder.set(SettingCharacteristics.QC_3A_SYNC, 1);
            }
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "configOutputStream: QC_3A_SYNC not support", e);
        }
        // The session uses the AE target fps range that the settings characteristics give for this
        // mode id.
        Range<Integer> curAeTargetFps = mModuleReference.getSettingProxy().getSettingCharacteristics().getAeTargetFpsRange(mModeId);
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, curAeTargetFps);
        if (ProductConfig.isMTK) {
            builder.set(SettingCharacteristics.MTK_MULTI_CAM_FEATURE_MODE, 1);
        }
        // With P3 display support the custom tuning hints are set here unless the newer
        // food-and-flower tuning tag handling is enabled. Failures from unknown keys are printed
        // and ignored.
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            try {
                if (!ProductConfig.isSupportFoodAndFlowerNewTuningTag) {
                    builder.set(SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING, new int[]{0, 1});
                    builder.set(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.d(TAG, "configOutputStream, SUPPORT P3 Preview & Capture");
        }
        return outputConfigurations;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> outputs, SurfaceTexture previewTexture) {
        if (SUPPORT_DUAL_HAL_DRAW) {
            this.mTexturePreview.configPreview(session, builder, outputs, previewTexture);
        } else {
            this.mDualYuvPreview.configPreviewEx(builder, this.mMainPreviewYuvListener, this.mMainPreviewHandler, this.mSubPreviewYuvListener, this.mSubPreviewHandler);
        }
        // The writer is needed only when processed frames are written back to the preview texture,
        // and it is created once. The temporary Surface is released after the writer is built, and
        // the writer stays until DUAL_RELEASE closes it.
        if (!SUPPORT_DUAL_YUV_DRAW && !SUPPORT_DUAL_HAL_DRAW && this.mImageWriter == null) {
            Surface writerSurface = new Surface(previewTexture);
            this.mImageWriter = ImageWriterReference.newInstance(writerSurface, 4);
            writerSurface.release();
        }
    }

    @Override
    public void onPreviewCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        super.onPreviewCaptureCompleted(session, request, result);
        this.mPreviewResult = result;
        Rect sensorSize = result.get(CaptureResult.SCALER_CROP_REGION);
        if (sensorSize != null) {
            this.mSensorWidth = sensorSize.width();
        }
        Float curFocusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
        if (curFocusDistance != null) {
            // Example: a minimum distance of 10 and a current distance of 3 give (1 - 0.3) * 100,
            // about 70, which truncates to 69; then 69 / 4 * 4 in integer math gives 68.
            this.mCurFocusDistance = (int) ((1.0f - curFocusDistance / this.mMinFocusDistance) * 100.0f) / 4 * 4;
        }
        Face[] cameraFaces = result.get(CaptureResult.STATISTICS_FACES);
        // Keeps the face with the largest bounds area. An empty or missing face list resets
        // mMaxFace to all -1.
        if (cameraFaces != null) {
            int maxSize = 0;
            for (Face cameraFace : cameraFaces) {
                Rect tempRect = cameraFace.getBounds();
                int tempSize = tempRect.width() * tempRect.height();
                if (maxSize < tempSize) {
                    this.mMaxFace.set(tempRect);
                    maxSize = tempSize;
                }
            }
            if (cameraFaces.length == 0) {
                this.mMaxFace.set(-1, -1, -1, -1);
            }
        } else {
            this.mMaxFace.set(-1, -1, -1, -1);
        }
        // ISO hysteresis. With a range of 800 to 1600 and the flag true, ISO 1500 passes and ISO
        // 1700 clears the flag. After that, ISO must drop to 800 or less to pass again; ISO 1200
        // fails and the flag stays false.
        int mIso = SettingCharacteristics.tryGet(this.mPreviewResult, CaptureResult.SENSOR_SENSITIVITY, 0).intValue();
        Range<Integer> mIsoRange = getInSensorZoomIsoThreshold();
        boolean preIso = false;
        if (mIso <= (this.mUseIsoUpperThreshold ? mIsoRange.getUpper() : mIsoRange.getLower()).intValue()) {
            this.mUseIsoUpperThreshold = true;
            preIso = true;
        }
        if (mIso > mIsoRange.getUpper().intValue()) {
            this.mUseIsoUpperThreshold = false;
            preIso = false;
        }
        // In-sensor zoom is wanted only when the product defines an in-sensor zoom ratio, the zoom
        // is at least 2x, and the ISO test passed.
        boolean curTeleStatus = ProductConfig.sInSensorZoomRatio > 0.0f && getZoomRatio() >= 2.0f && preIso;
        boolean needReConfig = false;
        if (curTeleStatus != this.mInSensorZoomStatus) {
            LogUtil.d(TAG, "update inSensorZoomStatus to: " + curTeleStatus);
            // A change is written to the repeating request without an immediate refresh; the
            // single refresh below covers it.
            this.mModuleRequester.set(SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, curTeleStatus ? 1 : 0, false);
            this.mInSensorZoomStatus = curTeleStatus;
            needReConfig = true;
        }
        // A nonzero tuning frame count or index in a preview result means those request keys are
        // still set on the repeating request, so both are set back to 0.
        int streamingFrameCount = SettingCharacteristics.tryGet(result, SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_RESULT, 0).intValue();
        int streamingFrameIndex = SettingCharacteristics.tryGet(result, SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_RESULT, 0).intValue();
        if (!(streamingFrameCount == 0 && streamingFrameIndex == 0)) {
            this.mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, 0, false);
            this.mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, 0, false);
            needReConfig = true;
        }
        // Refreshes the repeating request once for both kinds of change, and never after the mode
        // has been left.
        if (this.mIsStillInBokehMode && needReConfig) {
            this.mModuleRequester.updatePreview(true);
        }
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        boolean zoomStatus = 1 == SettingCharacteristics.tryGet(this.mPreviewResult, SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0).intValue();
        if (this.mInSensorZoomStatus != zoomStatus) {
            LogUtil.d(TAG, "need reConfig izoom tag, mInSensorZoomStatus:" + this.mInSensorZoomStatus);
            this.mModuleRequester.set(SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, this.mInSensorZoomStatus ? 1 : 0, true);
        }
    }

    @Override
    public CaptureRequest.Builder createPreviewRequestBuilder(CameraDevice camera) throws CameraAccessException {
        if (SUPPORT_DUAL_HAL_DRAW) {
            return super.createPreviewRequestBuilder(camera);
        }
        this.mDualYuvPreview.setConfiguredPhysicalCameraIds(getPhyIdByZoomIndicator());
        return this.mDualYuvPreview.createPreviewRequestBuilder(camera);
    }

    @Override
    public void onSessionConfigured(boolean configResult) {
        super.onSessionConfigured(configResult);
        LogUtil.i(TAG, "onSessionConfigured");
        this.beginBokehLevel = convertBokehLevel(Integer.parseInt(getPreferenceValueForKey("pref_bokeh_level_key")));
        if (this.reduceBokehLevel == 3) {
            this.mBokehLevel = Utils.convertBokehLevelByFace(this.beginBokehLevel, this.mFaceHeight);
        } else {
            this.mBokehLevel = this.beginBokehLevel;
        }
        this.mBeautyLevel = Integer.parseInt(getPreferenceValueForKey("pref_fb_smoothskin_key"));
        this.mShineThreshold = Integer.parseInt(getPreferenceValueForKey("pref_dual_cam_bokeh_shine_threshold"));
        this.mShineLevel = Integer.parseInt(getPreferenceValueForKey("pref_dual_cam_bokeh_shine_level"));
        this.mBokehDisplayHandler.post(() -> {
            ImageReaderReference.ImageReference queued;
            while ((queued = this.mPreviewMasterImageQueue.poll()) != null) {
                queued.decrement();
            }
            while ((queued = this.mPreviewSlaveImageQueue.poll()) != null) {
                queued.decrement();
            }
        });
        // Marks the preview engine unusable until DUAL_INITIAL re-initialises it, so frames
        // arriving meanwhile skip the engine.
        this.mAlgoEngineInitialized = false;
        // Only the engine path uses the preview engine, so DUAL_INITIAL is not sent in either draw
        // mode.
        if (!SUPPORT_DUAL_HAL_DRAW && !SUPPORT_DUAL_YUV_DRAW) {
            this.mBokehDisplayHandler.sendEmptyMessage(BokehDisHandler.DUAL_INITIAL);
        }
        // In YUV draw mode the GL converter is reset and a draw listener shows the current master
        // and sub frames, each in a quarter of the viewport: master at the origin, sub offset by
        // half the width and half the height.
        if (SUPPORT_DUAL_YUV_DRAW && !this.mIsPause) {
            YuvConverter.getInstance().Release();
            // Texture transform: move the origin to the centre, flip vertically, rotate by 90
            // degrees, then move back, so the frame is rotated and mirrored about (0.5, 0.5).
            final float[] transform = new float[16];
            Matrix.setIdentityM(transform, 0);
            Matrix.translateM(transform, 0, 0.5f, 0.5f, 0.0f);
            Matrix.scaleM(transform, 0, 1.0f, -1.0f, 1.0f);
            Matrix.rotateM(transform, 0, 90.0f, 0.0f, 0.0f, 1.0f);
            Matrix.translateM(transform, 0, -0.5f, -0.5f, 0.0f);
            setPreviewDrawListener(new DrawFrameListener() {
                @Override
                public void afterDrawFrame(GLCanvas canvas, SurfaceTexture surfaceTexture, ExtTexture externalTextureEntity, BasicTexture basicTexture, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
                    // The canvas is cleared first, so the preview stays blank until the session is
                    // configured.
                    canvas.clearBuffer();
                    if (!BokehMode.this.mSessionConfigCompleted) {
                        return;
                    }
                    // Same lock that processPreviewAlgorithm and DUAL_RELEASE take when they swap
                    // or release these images, so a frame is not decremented while it is being
                    // drawn.
                    synchronized (BokehMode.this) {
                        try {
                            if (BokehMode.this.mMasterImage != null) {
                                VideoFrame videoFrame = new VideoFrame(BokehMode.this.mMasterImage.get(), transform);
                                YuvConverter.getInstance().drawYuv(canvas, videoFrame, viewportX, viewportY, viewportWidth / 2, viewportHeight / 2);
                            }
                            if (BokehMode.this.mSlaveImage != null) {
                                VideoFrame videoFrame2 = new VideoFrame(BokehMode.this.mSlaveImage.get(), transform);
                                YuvConverter.getInstance().drawYuv(canvas, videoFrame2, viewportX + (viewportWidth / 2), viewportY + (viewportHeight / 2), viewportWidth / 2, viewportHeight / 2);
                            }
                        } catch (Exception e) {
                            LogUtil.i(TAG, "error:" + e);
                        }
                    }
                }
            });
        }
        // Set last, after the levels are loaded and the engine rebuild is requested;
        // processPreviewImage drops frames until this point.
        this.mSessionConfigCompleted = true;
    }

    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        if (!this.mOpened) {
            LogUtil.i(TAG, "onSharedPreferenceChanged skipped for mode is opened = " + this.mOpened);
            return;
        }
        LogUtil.i(TAG, "onSharedPreferenceChanged " + key + " = " + value);
        if ("pref_camera_module_key".equals(key)) {
            // Leaving the bokeh module stops this mode from sending further preview request
            // updates.
            this.mIsStillInBokehMode = "bokeh".equals(value);
        } else if ("pref_bokeh_level_key".equalsIgnoreCase(key)) {
            this.beginBokehLevel = convertBokehLevel(Integer.parseInt(value));
            if (this.reduceBokehLevel == 3) {
                this.mBokehLevel = Utils.convertBokehLevelByFace(this.beginBokehLevel, this.mFaceHeight);
            } else {
                this.mBokehLevel = this.beginBokehLevel;
            }
        } else if ("pref_camera_picturesize_key".equalsIgnoreCase(key)) {
            // A picture size change stops preview processing until the session is configured
            // again.
            this.mSessionConfigCompleted = false;
        } else if ("pref_fb_smoothskin_key".equalsIgnoreCase(key)) {
            this.mBeautyLevel = Integer.parseInt(value);
            // Beauty parameters are re-initialised at once with the new level.
            BeautyShotUtil.InitParams(0, this.mBeautyLevel, 0, 0, 0, isFrontCam());
        } else if ("pref_dual_cam_bokeh_shine_level".equalsIgnoreCase(key)) {
            this.mShineLevel = Integer.parseInt(value);
        } else if ("pref_dual_cam_bokeh_shine_threshold".equalsIgnoreCase(key)) {
            this.mShineThreshold = Integer.parseInt(value);
        }
        this.mHdrDetectionHelper.onSharedPreferenceChanged(key, value);
    }

    @Override
    public boolean isCapturing() {
        return super.isCapturing() || (this.mMainRawSubYuvImageCapture != null && this.mMainRawSubYuvImageCapture.isCapturing());
    }

    @Override
    public boolean isCaptureAccessible() {
        if (this.mInSensorZoomStatus && this.mPreviewResult.get(SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY) == null) {
            LogUtil.i(TAG, "return for inSensorZoom not take effect");
            return false;
        }
        return super.isCaptureAccessible() && AlgoPostTask.isPictureAccepted();
    }

    @Override
    public boolean isUserActionAccessible() {
        return super.isCaptureAccessible() && AlgoPostTask.Factory.isAllTaskCollected();
    }

    @Override
    public void onCameraIdWillChange(int newCameraId) {
        AlgoPolicy.setCurrentCameraId(newCameraId);
    }

    @Override
    public boolean isSupportBurstCapture() {
        mModuleReference.getModuleOutput().postMessageToUi(10320, null, 0, 0);
        return false;
    }

    @Override
    public boolean onShutterButtonClick() {
        if (isOpened() && !isCapturing()) {
            // A null builder or a missing dual capture object ends the press before any tracking
            // is done.
            CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
            if (builder == null) {
                return false;
            }
            if (ProductConfig.isMTK) {
                builder.set(SettingCharacteristics.MTK_MULTI_CAM_FEATURE_MODE, 1);
            }
            if (this.mMainRawSubYuvImageCapture == null) {
                return false;
            }
            // This scene value only feeds the night flag of the tracking record; the night
            // decision below reads the scene again.
            int detectedNtScene = SettingCharacteristics.getDetectedNtScene(this.mPreviewResult, Utils.getFirstBackCameraId(), this.mModeId);
            CpuScheduler.executeSched("shutter_click", 500);
            // Preview photo viewing stays disallowed until this shot's thumbnail listener sets the
            // flag again.
            this.mShot2SeeAllowPreview = false;
            int evValue = mModuleReference.getFeatureManager().getEvValue();
            CapturePhotoInfo capturePhotoInfo = new CapturePhotoInfo();
            capturePhotoInfo.setPhotoMode(getModeId());
            // Exposure adjust is 1 for any nonzero EV, and the raw EV value is recorded beside it.
            capturePhotoInfo.setExposure_adjust(evValue == 0 ? 0 : 1);
            capturePhotoInfo.setExposure_new(evValue);
            capturePhotoInfo.setTimer(capturePhotoInfo.convertTimerValue(getPreferenceValueForKey("pref_camera_self_timer_key")));
            capturePhotoInfo.setColor_mode(0);
            capturePhotoInfo.setFilter(Effects.EffectNameString[this.mModuleRequester.getFilterId()]);
            capturePhotoInfo.setRatio(capturePhotoInfo.convertRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize())));
            capturePhotoInfo.setMotion(0);
            capturePhotoInfo.setCamera_id(getPhysicalCameraId(this.mPreviewResult));
            capturePhotoInfo.setZoom_ratio(Utils.floatValueConvert(getZoomRatio()));
            capturePhotoInfo.setImage_quality(0);
            capturePhotoInfo.setFlash(CapturePhotoInfo.convertFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key")));
            capturePhotoInfo.setRetouching(BeautyUtil.getBeautyType(this.mBeautyLevel));
            capturePhotoInfo.setBokeh(calculatePortraitUiLevel());
            if (detectedNtScene > 0) {
                capturePhotoInfo.setNightmode(1);
            } else {
                capturePhotoInfo.setNightmode(0);
            }
            // HDR tracking: force gives 3, off gives 0, and any other setting gives 2 when HDR was
            // detected in preview or 1 when it was not.
            String hdrMode = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key");
            if ("force".equals(hdrMode)) {
                capturePhotoInfo.setHdr(3);
            } else if (hdrMode.equalsIgnoreCase("off")) {
                capturePhotoInfo.setHdr(0);
            } else {
                capturePhotoInfo.setHdr(this.mDetectedHdr ? 2 : 1);
            }
            NTCameraDataTracking.getInstance().trackingData("photo_info", capturePhotoInfo.toString());
            if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
                if (!ProductConfig.isSupportFoodAndFlowerNewTuningTag) {
                    builder.set(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2);
                }
                LogUtil.i(TAG, "onShutterButtonClick, INIT NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING = "
                        + SettingCharacteristics.tryGet(builder.build(), SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 0));
            }
            // Night capture is tried only with a scene at or above super night, in-sensor zoom not
            // active in the latest result, and the mutual-exclusion switch allowing bokeh night.
            boolean zoomStatus = 1 == SettingCharacteristics.tryGet(this.mPreviewResult, SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0).intValue();
            LogUtil.d(TAG, "inSensorZoomStatus:" + zoomStatus);
            if (SettingCharacteristics.getDetectedNtScene(this.mPreviewResult, Utils.getFirstBackCameraId(), this.mModeId)
                    >= SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal() && !zoomStatus
                    && MutualExclusionSwitchUtil.canTakeBokehNight()) {
                List<IAlgoNode.AlgoName> nightRestrictList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.BokehNight);
                int nightPolicyAllowed = AlgoPolicy.PolicyScene.BokehNight.isPolicyAllowed(nightRestrictList);
                if (nightPolicyAllowed == 2) {
                    if (takeNightCapture(builder)) {
                        return true;
                    }
                } else if (nightPolicyAllowed == 0) {
                    return false;
                }
            }
            // The restrict list is passed on so takeBokehPicture can drop HDR when YuvHdr is
            // restricted and hand the list to the Bokeh node.
            List<IAlgoNode.AlgoName> restrictList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.Bokeh);
            int policyAllowed = AlgoPolicy.PolicyScene.Bokeh.isPolicyAllowed(restrictList);
            if (policyAllowed == 2) {
                if (takeBokehPicture(builder, restrictList)) {
                    return true;
                }
            } else if (policyAllowed == 0) {
                return false;
            }
            // Also reached when bokeh capture could not start, for example because no capture
            // engine could be created.
            return takeNormalPicture(builder);
        }
        return false;
    }

    /**
     * Captures one ZSL YUV frame and runs it through optional beauty, filter and watermark nodes,
     * always ending in the app JPEG encoder; the JPEG is stored under the holder's session id.
     */
    private boolean takeNormalPictureNoAlgo(CaptureRequest.Builder mNormalCaptureRequestBuilder) {
        LogUtil.d(TAG, "onShutterButtonClick, takeNormalPicture");
        DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();
        final CaptureHolder captureHolder = new CaptureHolder();
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        captureHolder.setYuvImageCapture(this.mYuvImageCapture);
        SettingCharacteristics.trySet(mNormalCaptureRequestBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, true);
        extraBuilder.setCameraId(Utils.getFirstBackCameraId()).setMirror(isFrontCam() && isMirror()).setCaptureOri(getCaptureOrientation()).setDisplayOri(getDisplayOrientation()).setLocation(mModuleReference.getSettingProxy().getCurLocation()).setCaptureHolder(captureHolder).setRawFormat(RawFormat.getRawFormatByCameraId(Utils.getFirstBackCameraId()));
        CameraCharacteristics characteristics = mModuleReference.getSettingProxy().getCameraCharacteristics(Utils.getFirstBackCameraId());
        Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF sensorPhysicSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        extraBuilder.setSensorRect(sensorRect);
        extraBuilder.setSensorPhysicSize(sensorPhysicSize);
        // The post task expects one image.
        final AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(1, false);
        algoPostTask.setExtra(extraBuilder.build());
        SettingCharacteristics.trySet(mNormalCaptureRequestBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, true);
        // Beauty runs only with a nonzero level and a detected face; with no face mMaxFace is all
        // -1, so its height is 0.
        if (this.mBeautyLevel > 0 && this.mMaxFace.height() != 0) {
            final int[] levels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Beauty, new BeautyNode.NodeInput().setBeautyLevel(levels));
        }
        if (this.mModuleRequester.getFilterId() > 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Filter, new FilterNode.NodeInput().setFilterId(this.mModuleRequester.getFilterId()));
        }
        if (this.mModuleRequester.getWaterMarkStatus() > 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.WaterMark, new WaterMarkNode.NodeInput().setWaterMarkStatus(this.mModuleRequester.getWaterMarkStatus()));
        }
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
        // The output is closed after storage has taken its JPEG data.
        algoPostTask.setCompletedListener(algoOutput -> {
            LogUtil.e(TAG, "onPostAlgoCompleted " + algoOutput);
            updatePhotoToStorage(captureHolder.getSessionId(), algoOutput.getResultJpegData());
            algoOutput.close();
        });
        // The YUV capture adds its own targets to the request before the request is built.
        captureHolder.getYuvImageCapture().configCaptureRequestBuilder(mNormalCaptureRequestBuilder);
        List<CaptureRequest> captureRequests = new ArrayList<>();
        captureRequests.add(mNormalCaptureRequestBuilder.build());
        LogUtil.d(TAG, "onShutterButtonClick, takeYuvImageCapture");
        // Each completed result goes to the task. onCaptureFailed only logs; updateCaptureFailed
        // marks the holder failed and deletes the stored photo for this session id.
        CaptureCallback captureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: yuvImageCapture, zsl" + result.get(CaptureResult.CONTROL_ENABLE_ZSL) + ",sid=" + captureHolder.getSessionId());
                algoPostTask.addTotalCaptureResult(result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: yuvImageCapture,sid=" + captureHolder.getSessionId());
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i(TAG, "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid=" + captureHolder.getSessionId());
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i(TAG, "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid=" + captureHolder.getSessionId());
            }

            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                captureHolder.setCaptureFailed(true);
                BokehMode.this.deletePhotoFromStorage(captureHolder.getSessionId());
                LogUtil.i(TAG, "updateCaptureFailed: +++++++++++");
            }
        };
        // Each arriving YUV frame is wrapped and handed to the post task; a null frame is only
        // logged.
        ImageCapture.OnImageAvailableListener imageAvailableListener = (imageReader, type) -> {
            ImageReaderReference.ImageReference yuvImage = imageReader.acquireNextImage();
            if (yuvImage != null) {
                algoPostTask.addImage(new ImageBuffer(yuvImage));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        };
        return captureHolder.getYuvImageCapture().captureBurstEx(captureRequests, captureCallback, imageAvailableListener, null, mModuleReference.getHandler(), false, 0, null);
    }

    /**
     * Captures one main frame, without the sub camera, through Reprocess, optional filter and
     * watermark, and a JPEG encoder. It returns false at once unless the BokehNormal policy
     * answers 2.
     */
    private boolean takeNormalPicture(CaptureRequest.Builder mNormalCaptureRequestBuilder) {
        LogUtil.d(TAG, "takeNormalPicture invoke");
        if (AlgoPolicy.PolicyScene.BokehNormal.isPolicyAllowed(null) != 2) {
            return false;
        }
        DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();
        final CaptureHolder captureHolder = new CaptureHolder();
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            captureHolder.setColorSpaceP3(true);
        }
        // Noise reduction is turned off in the capture request.
        SettingCharacteristics.setNoiseReduction(mNormalCaptureRequestBuilder, false);
        // In-sensor zoom is requested for the capture only when the latest preview result shows it
        // enabled.
        boolean zoomStatus = 1 == SettingCharacteristics.tryGet(this.mPreviewResult, SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0).intValue();
        if (zoomStatus) {
            SettingCharacteristics.trySet(mNormalCaptureRequestBuilder, SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, 1);
        }
        // Above lux index 380 the request gets custom tuning hint 33 and the thumbnail waits for
        // collection; at or below 380 the thumbnail is made at once.
        float lux = SettingCharacteristics.getLuxIndex(this.mPreviewResult);
        if (lux > 380.0f) {
            SettingCharacteristics.trySetHintForCustomTuning(mNormalCaptureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 33);
            SettingCharacteristics.trySet(mNormalCaptureRequestBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
            captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
        } else {
            captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
            SettingCharacteristics.trySet(mNormalCaptureRequestBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, true);
        }
        extraBuilder.setCameraId(Utils.getFirstBackCameraId()).setMirror(isFrontCam() && isMirror()).setCaptureOri(getCaptureOrientation()).setDisplayOri(getDisplayOrientation()).setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio()).setLocation(mModuleReference.getSettingProxy().getCurLocation()).setCaptureHolder(captureHolder).setRawFormat(RawFormat.getRawFormatByCameraId(Utils.getFirstBackCameraId()));
        CameraCharacteristics characteristics = mModuleReference.getSettingProxy().getCameraCharacteristics(Utils.getFirstBackCameraId());
        Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF sensorPhysicSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        extraBuilder.setSensorRect(sensorRect);
        extraBuilder.setSensorPhysicSize(sensorPhysicSize);
        final AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(1);
        algoPostTask.setExtra(extraBuilder.build());
        CaptureDataTrackingInfo captureDataTrackingInfo = getCommonCaptureDataTrackingInfo();
        // Reprocess takes the main frame and its tuning image and outputs YUV at the capture's
        // picture size; its in-sensor zoom flag follows the latest preview result.
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Reprocess, new ReprocessNode.NodeInput().setInSensorZoom(zoomStatus).setOfflineMode(1).setRWImageOutputType(RWImageProvider.Type.YUV).setRWImageOutputSize(this.mMainRawSubYuvImageCapture.getPictureSize().getWidth(), this.mMainRawSubYuvImageCapture.getPictureSize().getHeight()));
        captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Reprocess.name());
        final int filterId = this.mModuleRequester.getFilterId();
        if (filterId > 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Filter, new FilterNode.NodeInput().setFilterId(filterId));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Filter.name());
        }
        if (this.mModuleRequester.getWaterMarkStatus() > 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.WaterMark, new WaterMarkNode.NodeInput().setWaterMarkStatus(this.mModuleRequester.getWaterMarkStatus()));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.WaterMark.name());
        }
        // When a filter or watermark changes the pixels the app encoder is used; otherwise the HAL
        // encoder encodes the reprocessed frame.
        if (filterId > 0 || this.mModuleRequester.getWaterMarkStatus() > 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());
        } else {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.HALJpegEncode, new HALJpegEncodeNode.NodeInput());
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.HALJpegEncode.name());
        }
        algoPostTask.setCompletedListener(algoOutput -> {
            LogUtil.e(TAG, "onPostAlgoCompleted " + algoOutput);
            updatePhotoToStorage(captureHolder.getSessionId(), algoOutput.getResultJpegData());
            algoOutput.close();
        });
        mModuleReference.getCameraDataTracking().trackingData("capture_info", captureDataTrackingInfo.toString());
        mNormalCaptureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, 0);
        // Adds the capture targets, including the tuning image, then removes the sub reader so
        // only main data and tuning arrive.
        this.mMainRawSubYuvImageCapture.configCaptureRequestBuilderWithTuningImage(mNormalCaptureRequestBuilder);
        mNormalCaptureRequestBuilder.removeTarget(this.mMainRawSubYuvImageCapture.getSubImageReader().getSurface());
        SettingCharacteristics.trySet(mNormalCaptureRequestBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, true);
        List<CaptureRequest> captureRequests = new ArrayList<>();
        captureRequests.add(mNormalCaptureRequestBuilder.build());
        ImageCapture.OnImageAvailableListener tuningImageListener = (imageReader, type) -> {
            LogUtil.i(TAG, "tuning Image onImageAvailable: ");
            ImageReaderReference.ImageReference image = imageReader.acquireNextImage();
            if (image != null) {
                LogUtil.i(TAG, "bufferIndex++");
                algoPostTask.addTuningImage(new ImageBuffer(image));
            }
        };
        // The thumbnail comes from the latest preview frame kept by the stabilizer, rotated by 90
        // degrees, and posting it re-enables preview photo viewing.
        final ThumbnailUpdateManager.UpdateThumbListener listener = thumbHolder -> {
            addPreviewToStorage(thumbHolder);
            this.mShot2SeeAllowPreview = true;
        };
        final int orientation = mModuleReference.getSettingProxy().getDisplayOrientation();
        ThumbnailUpdateManager.getInstance().postRunnableForThumbnail(() -> {
            Bitmap bitmap = this.mPreviewFpsStabilizer.getThumbnailFromLatestFrame(filterId, orientation, captureHolder.isColorSpaceP3());
            if (bitmap != null) {
                Bitmap rotateBitmap = BitmapUtils.rotateBitmap(bitmap, 90, true);
                ThumbnailUpdateManager.getInstance().postTaskForThumbnail(captureHolder, rotateBitmap, listener);
            }
        });
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                super.onCaptureStarted(session, request, timestamp, frameNumber);
            }

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                algoPostTask.addTotalCaptureResult(result);
            }
        };
        ImageCapture.OnImageAvailableListener imageAvailableListener = (imageReader, type) -> {
            ImageReaderReference.ImageReference yuvImage = imageReader.acquireNextImage();
            if (yuvImage != null) {
                LogUtil.i(TAG, "bufferIndex++");
                algoPostTask.addImage(new ImageBuffer(yuvImage));
            }
        };
        // Main images, tuning images and results all feed the same post task; no sub listener or
        // preview-frame listener is given.
        return this.mMainRawSubYuvImageCapture.captureBurstEx(captureRequests, captureCallback, imageAvailableListener, null, tuningImageListener, null, mModuleReference.getHandler(), false, 0);
    }

    /**
     * Asks OfflinePostProc for frame parameters from the preview ISO, the exposure time and the
     * session id, which must parse as a long. The code reads params[10] as the frame count,
     * params[11] as the tuning index and params[12 + i] as frame i's index. A count below 1
     * releases the handler and adds no request.
     */
    private void configureMfnrRequest(String sessionId, CaptureRequest.Builder builder, OfflineHandler offlineHandler, List<CaptureRequest> captures) {
        LogUtil.d(TAG, "configureMfnrRequest invoke");
        long[] params = OfflinePostProc.buildMMFParams(((Integer) SettingCharacteristics.tryGet(this.mPreviewResult, CaptureResult.SENSOR_SENSITIVITY, 0, true)).intValue(), ((Long) SettingCharacteristics.tryGet(this.mPreviewResult, CaptureResult.SENSOR_EXPOSURE_TIME, 0L, true)).longValue(), Long.parseLong(sessionId), false);
        // When ProductConfig.isMTK is set, the offline handler is first initialised with the
        // master capture size and the master size.
        if (ProductConfig.isMTK) {
            offlineHandler.initialize(32, this.mMainRawSubYuvImageCapture.getMasterCaptureSize().getWidth(), this.mMainRawSubYuvImageCapture.getMasterCaptureSize().getHeight(), 35, this.mMainRawSubYuvImageCapture.getMasterSize().getWidth(), this.mMainRawSubYuvImageCapture.getMasterSize().getHeight(), 6, params);
            LogUtil.i(TAG, "configureMfnrRequest params result: " + Arrays.toString(params) + " offlineHandler:" + offlineHandler);
        }
        if (params[10] < 1) {
            offlineHandler.release();
            return;
        }
        // Frames go to the sub, tuning and main readers, and the same builder is rebuilt once per
        // frame.
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
        SettingCharacteristics.setNoiseReduction(builder, false);
        int mfnrFrameCount = (int) params[10];
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mModuleReference.getFeatureManager().getEvValue());
        builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, 1);
        builder.set(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0);
        builder.addTarget(this.mMainRawSubYuvImageCapture.getSubImageReader().getSurface());
        builder.addTarget(this.mMainRawSubYuvImageCapture.getTuningImageSurface());
        builder.addTarget(this.mMainRawSubYuvImageCapture.getImageReader().getSurface());
        // Frame 0 is tagged masterResult and keeps the tuning target; later frames drop it unless
        // multi-tuning is supported, and carry no tag. Example: a count of 3 builds three requests
        // whose frame indices are params[12], params[13] and params[14].
        for (int i = 0; i < mfnrFrameCount; i++) {
            if (i != 0) {
                if (!ProductConfig.isOfflineSupportMultiTuning) {
                    builder.removeTarget(this.mMainRawSubYuvImageCapture.getTuningImageSurface());
                }
                builder.setTag(null);
            } else {
                builder.setTag("masterResult");
            }
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, (int) params[10]);
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, (int) params[i + 12]);
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, params[11]);
            captures.add(builder.build());
        }
        // The frame hint keys are set to null before the caller builds further requests, such as
        // the HDR frames, from this builder; the targets added above stay in place.
        builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, null);
        builder.set(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, null);
        builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, null);
        builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, null);
        builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, null);
        LogUtil.d(TAG, "configureMfnrRequest invoke X");
    }

    /**
     * Builds the dual-camera bokeh burst: one frame or an MFNR set from configureMfnrRequest, plus
     * two darker frames when HDR is on. Collected images go through Reprocess or BokehPrepareNode
     * and then the Bokeh node with the chosen capture engine. It returns false when the dual
     * capture object or the engine is missing or submission fails.
     */
    private boolean takeBokehPicture(CaptureRequest.Builder mBokehCaptureRequestBuilder, List<IAlgoNode.AlgoName> restrictList) {
        LogUtil.d(TAG, "takeBokehPicture invoke");
        if (this.mMainRawSubYuvImageCapture == null) {
            return false;
        }
        // The saver gathers the sensor size, watermark, filter, beauty levels and later the master
        // result and timestamp that the depth photo needs.
        final DualPortraitSaver dualSaver = new DualPortraitSaver();
        dualSaver.setFilterId(this.mModuleRequester.getFilterId());
        int waterStatus = this.mModuleRequester.getWaterMarkStatus();
        CameraCharacteristics characteristics = mModuleReference.getSettingProxy().getCameraCharacteristics();
        dualSaver.setSensorPhysicalSize(characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE));
        dualSaver.setWatermark(waterStatus);
        dualSaver.setBeautyLevel(this.mBeautyLevel);
        dualSaver.setBeautyLevels(Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length));
        // One-slot holder so the completion callback can replace the JPEG with the depth photo.
        final JpegData[] result = new JpegData[2];
        this.mMainRawSubYuvImageCapture.configCaptureRequestBuilderWithTuningImage(mBokehCaptureRequestBuilder);
        // At exactly 2x zoom the request carries custom tuning hint 28.
        if (getZoomRatio() == 2.0f) {
            SettingCharacteristics.trySetHintForCustomTuning(mBokehCaptureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 28);
        }
        // In-sensor zoom is requested for the capture only when the latest preview result shows it
        // enabled.
        boolean zoomStatus = 1 == SettingCharacteristics.tryGet(this.mPreviewResult, SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0).intValue();
        if (zoomStatus) {
            SettingCharacteristics.trySet(mBokehCaptureRequestBuilder, SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, 1);
        }
        AlgoPolicy.PolicyType policyType = AlgoPolicy.getGlobalPolicyType();
        boolean isHdrForce = "force".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key"));
        // HDR is allowed when YuvHdr is not restricted, and under policy version 1 it also needs
        // the Full policy type.
        boolean allowHdr = AlgoPolicy.sPolicyVersion == 1
                ? policyType == AlgoPolicy.PolicyType.Full && !restrictList.contains(IAlgoNode.AlgoName.YuvHdr)
                : !restrictList.contains(IAlgoNode.AlgoName.YuvHdr);
        // HDR is used when it was detected in preview or is forced, checkHdrEnable allows it for
        // the current EV and filter, and policy allows it.
        final boolean hdrOn = (this.mDetectedHdr || isHdrForce) && checkHdrEnable() && allowHdr;
        LogUtil.i(TAG, "onShutterButtonClick: policyType=" + policyType + ", hdr:" + hdrOn);
        List<CaptureRequest> captureRequests = new ArrayList<>();
        final CaptureHolder captureHolder = new CaptureHolder();
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            captureHolder.setColorSpaceP3(true);
        }
        // Reads back the custom tuning hint, defaulting to {-1, -1}. When its first value is 33
        // every image is collected for the thumbnail; otherwise ZSL is enabled and the thumbnail
        // is immediate.
        int[] customTuningHint = (int[]) SettingCharacteristics.tryGet(mBokehCaptureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, new int[]{-1, -1}, true);
        if (customTuningHint[0] != 33) {
            mBokehCaptureRequestBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
            captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        } else {
            captureHolder.setThumbnailStrategy(ThumbnailStrategy.ALL_IMAGES);
        }
        OfflineHandler offlineHandler;
        int mfnrCount;
        int tuningCount = 1;
        // Under policy version 1 below Full, one frame tagged masterResult targets the sub, main
        // and, when ProductConfig.isMTK is set, tuning readers, with no offline handler.
        if (AlgoPolicy.sPolicyVersion == 1 && policyType != AlgoPolicy.PolicyType.Full) {
            mBokehCaptureRequestBuilder.setTag("masterResult");
            mBokehCaptureRequestBuilder.addTarget(this.mMainRawSubYuvImageCapture.getSubImageReader().getSurface());
            if (ProductConfig.isMTK) {
                mBokehCaptureRequestBuilder.addTarget(this.mMainRawSubYuvImageCapture.getTuningImageSurface());
            }
            mBokehCaptureRequestBuilder.addTarget(this.mMainRawSubYuvImageCapture.getImageReader().getSurface());
            captureRequests.add(mBokehCaptureRequestBuilder.build());
            offlineHandler = null;
            mfnrCount = 0;
        } else {
            // Other cases ask for an MFNR set, and the number of requests it added becomes
            // mfnrCount.
            offlineHandler = new OfflineHandler();
            configureMfnrRequest(this.mMainRawSubYuvImageCapture.getId(), mBokehCaptureRequestBuilder, offlineHandler, captureRequests);
            mfnrCount = captureRequests.size();
            LogUtil.d(TAG, "mfnrCount:" + mfnrCount);
            // With no MFNR frames the single-frame request is used instead, built exactly as in
            // the branch above.
            if (mfnrCount <= 0) {
                LogUtil.e(TAG, "mfnrCount:" + mfnrCount + " error");
                mBokehCaptureRequestBuilder.setTag("masterResult");
                mBokehCaptureRequestBuilder.addTarget(this.mMainRawSubYuvImageCapture.getSubImageReader().getSurface());
                if (ProductConfig.isMTK) {
                    mBokehCaptureRequestBuilder.addTarget(this.mMainRawSubYuvImageCapture.getTuningImageSurface());
                }
                mBokehCaptureRequestBuilder.addTarget(this.mMainRawSubYuvImageCapture.getImageReader().getSurface());
                captureRequests.add(mBokehCaptureRequestBuilder.build());
                mfnrCount = 0;
                tuningCount = 1;
            } else {
                // Example: four MFNR frames with HDR give six requests; tuningCount is 4 + 2 = 6
                // with multi-tuning support, or 1 + 2 = 3 without.
                tuningCount = ProductConfig.isOfflineSupportMultiTuning ? mfnrCount : 1;
                if (hdrOn) {
                    // HDR frames drop the sub target, turn ZSL off, lock AE and use compensation
                    // -24 and then -9 steps, adding two darker exposures after the MFNR set.
                    mBokehCaptureRequestBuilder.removeTarget(this.mMainRawSubYuvImageCapture.getSubImageReader().getSurface());
                    if (ProductConfig.isMTK) {
                        mBokehCaptureRequestBuilder.addTarget(this.mMainRawSubYuvImageCapture.getTuningImageSurface());
                    }
                    mBokehCaptureRequestBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
                    mBokehCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                    mBokehCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -24);
                    captureRequests.add(mBokehCaptureRequestBuilder.build());
                    mBokehCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -9);
                    captureRequests.add(mBokehCaptureRequestBuilder.build());
                    tuningCount += 2;
                }
            }
        }
        // EV, lux, gain and lls are gathered here for logging; lls also triggers the UI messages
        // below.
        int evValue = mModuleReference.getFeatureManager().getEvValue();
        Rational step = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        float ev = (float) (evValue * step.getNumerator()) / step.getDenominator();
        // A local copy, so all values below come from the same preview result.
        TotalCaptureResult previewResult = this.mPreviewResult;
        float lux = SettingCharacteristics.getLuxIndex(previewResult);
        float intensity = SettingCharacteristics.getAdrcGain(previewResult);
        boolean lls = SettingCharacteristics.isLLSEnable(previewResult, this.mModuleRequester.getCameraId(), this.mModeId);
        Rect sensorRect = mModuleReference.getSettingProxy().getSettingCharacteristics().getSensorRect();
        LogUtil.i(TAG, "onShutterButtonClick: hdr=" + hdrOn + ", lls=" + lls + ", lux=" + lux + ",ev = " + Math.abs(ev) + ",adrcGain = " + intensity);
        // A null engine ends the bokeh attempt before any counter or fps state has changed.
        ICapturePPEngine ppEngine = createCapturePP(hdrOn);
        LogUtil.i(TAG, "createCapturePP ppEngine:" + ppEngine + " hdr:" + hdrOn);
        if (ppEngine == null) {
            return false;
        }
        // Stays on until the pending task count returns to zero in a completion, cancel or
        // failed-submission path.
        this.mPreviewFpsStabilizer.setFpsCompensationEnable(true);
        if (lls) {
            this.mOutputInterface.postMessageToUi(10335, null, 1, 0);
            this.mOutputInterface.postMessageToUi(10304, true, 0, 0);
        }
        DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();
        extraBuilder.setCameraId(Utils.getFirstBackCameraId()).setMirror(isFrontCam() && isMirror()).setCaptureOri(getCaptureOrientation()).setDisplayOri(getDisplayOrientation()).setLocation(mModuleReference.getSettingProxy().getCurLocation()).setCaptureHolder(captureHolder).setSensorRect(sensorRect).setCameraType(0).setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio()).setRawFormat(RawFormat.getRawFormatByCameraId(Utils.getFirstBackCameraId()));
        extraBuilder.setSensorPhysicSize(characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE));
        final int filterId = this.mModuleRequester.getFilterId();
        // The image count equals the number of requests, and the MFNR count passed on is never
        // below 1.
        final AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(captureRequests.size(), Math.max(mfnrCount, 1), true);
        algoPostTask.setExtra(extraBuilder.build());
        // The offline handler is null for single-frame captures.
        algoPostTask.setOfflineHandler(offlineHandler);
        algoPostTask.setTuningCount(tuningCount);
        // A single frame is turned into YUV by Reprocess and the sub images go to the Bokeh node.
        // With MFNR frames, BokehPrepareNode takes them with the MFNR count and master size,
        // outputs three images with HDR or one without, and receives the sub images itself.
        if (mfnrCount == 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Reprocess, new ReprocessNode.NodeInput().setInSensorZoom(zoomStatus).setOfflineMode(1).setRWImageOutputType(RWImageProvider.Type.YUV).setRWImageOutputSize(this.mMainRawSubYuvImageCapture.getPictureSize().getWidth(), this.mMainRawSubYuvImageCapture.getPictureSize().getHeight()));
        } else {
            final BokehPrepareNode.NodeInput prepareInput = new BokehPrepareNode.NodeInput();
            prepareInput.setMfnrCount(mfnrCount).setMasterSize(this.mMainRawSubYuvImageCapture.getMasterSize()).setInSensorZoom(zoomStatus).setRWImageOutputNumber(hdrOn ? 3 : 1).setRWImageOutputSize(this.mMainRawSubYuvImageCapture.getMasterSize().getWidth(), this.mMainRawSubYuvImageCapture.getMasterSize().getHeight());
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.BokehPrepareNode, prepareInput);
            algoPostTask.setCollectCompletedListener(collectorOutput -> prepareInput.addSlaverImageBuffer(collectorOutput.getSlaverImageBuffer()));
        }
        // The Bokeh node gets the engine, levels, sizes, HDR flag and restrict list; the mode
        // itself is passed only in debug mode.
        final BokehNode.NodeInput finalInput = new BokehNode.NodeInput().setBeautyLevel(this.mBeautyLevel).setBeautyLevels(dualSaver.getBeautyLevels()).setBokehLevel(getBokehLevel()).setBeginBokehLevel(this.beginBokehLevel).setWatermark(getWaterMarkStatus()).setFilterId(filterId).setHdr(hdrOn).setRestrictList(restrictList).setMasterSize(this.mMainRawSubYuvImageCapture.getMasterSize()).setSlaverSize(this.mMainRawSubYuvImageCapture.getSlaveSize()).setModeImpl(this.mDebugMode ? this : null).setShineThreshold(this.mShineThreshold).setShineLevel(this.mShineLevel).setCapturePP(ppEngine);
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Bokeh, finalInput);
        if (mfnrCount == 0) {
            algoPostTask.setCollectCompletedListener(collectorOutput -> finalInput.addSlaverImageBuffer(collectorOutput.getSlaverImageBuffer()));
        }
        // Every end of the task decrements the pending count before calling releaseCapturePP,
        // whose release needs a count of zero, and switches fps compensation off when the count
        // has reached zero.
        algoPostTask.setCompletedListener(new AlgoPostTask.OnPostTaskProcessListener() {
            @Override
            public void onPostProcessTaskCompleted(BaseAlgoNode.BasicOutput algoOutput) {
                // A DummyOutput carries a finished JPEG that is stored as it is.
                if (algoOutput instanceof DummyOutput) {
                    BokehMode.this.updatePhotoToStorage(captureHolder.getSessionId(), algoOutput.getResultJpegData());
                    algoOutput.close();
                    int dummySum = BokehMode.this.mPendingTaskNumber.decrementAndGet();
                    LogUtil.d(TAG, "bokeh_task:" + dummySum);
                    BokehMode.this.releaseCapturePP();
                    if (dummySum <= 0) {
                        BokehMode.this.mPreviewFpsStabilizer.setFpsCompensationEnable(false);
                    }
                    return;
                }
                BokehNode.BokehResult bokehResult = ((BokehNode.NodeOutput) algoOutput).getDepthData();
                int taskSum = BokehMode.this.mPendingTaskNumber.decrementAndGet();
                LogUtil.d(TAG, "bokeh_task:" + taskSum);
                result[0] = bokehResult.mBokehJpegData;
                // With depth data, a BokehEngineParam is stored on the saver, and unless
                // ProductConfig.isRemoveGDepth is set the JPEG is replaced by the depth photo from
                // addDualPhotoToStorage.
                if (bokehResult.mArcSoftGDepthData != null) {
                    BokehEngineParam bokehEngineParam = new BokehEngineParam(null, bokehResult.mArcSoftGDepthData, bokehResult.param, new Point(bokehResult.pointX, bokehResult.pointY), bokehResult.timeStamp, hdrOn, bokehResult.mBokehJpegData.getBytes(), bokehResult.mOriginJpegData.getBytes());
                    dualSaver.setSourceWidth(result[0].getWidth());
                    dualSaver.setSourceHeight(result[0].getHeight());
                    dualSaver.setBokehParam(bokehEngineParam);
                    if (!ProductConfig.isRemoveGDepth) {
                        result[0] = BokehMode.this.addDualPhotoToStorage(dualSaver, captureHolder.getMakerNote());
                    }
                }
                BokehMode.this.updatePhotoToStorage(captureHolder.getSessionId(), result[0]);
                algoOutput.close();
                BokehMode.this.releaseCapturePP();
                if (taskSum <= 0) {
                    BokehMode.this.mPreviewFpsStabilizer.setFpsCompensationEnable(false);
                }
            }

            @Override
            public void onPostProcessCanceled() {
                int taskSum = BokehMode.this.mPendingTaskNumber.decrementAndGet();
                LogUtil.d(TAG, "bokeh_task:" + taskSum);
                BokehMode.this.releaseCapturePP();
                if (taskSum <= 0) {
                    BokehMode.this.mPreviewFpsStabilizer.setFpsCompensationEnable(false);
                }
            }
        });
        // The thumbnail timestamp becomes the saver's timestamp, which addDualPhotoToStorage uses
        // as the photo date.
        final ThumbnailUpdateManager.UpdateThumbListener listener = thumbHolder -> {
            addPreviewToStorage(thumbHolder);
            dualSaver.setTimeStamp(thumbHolder.getTimeStamp());
            this.mShot2SeeAllowPreview = true;
        };
        // One-element array so the callbacks can set it; it limits the thumbnail request to one
        // per capture. Without HDR the thumbnail is requested before submission; with HDR it waits
        // for the first onCaptureStarted.
        final boolean[] isThumbnailCollect = {false};
        final int displayOrientation = mModuleReference.getSettingProxy().getDisplayOrientation();
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result2) {
                super.onCaptureCompleted(session, request, result2);
                LogUtil.d(TAG, "EV:" + SettingCharacteristics.tryGet(result2, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, 0).intValue());
                // Results of requests tagged slaver stay out of the task; the masterResult result
                // also goes to the saver for EXIF.
                if (!"slaver".equals(request.getTag())) {
                    algoPostTask.addTotalCaptureResult(result2);
                }
                if ("masterResult".equals(request.getTag())) {
                    dualSaver.setTotalCaptureResult(result2);
                }
            }

            @Override
            public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                super.onCaptureStarted(session, request, timestamp, frameNumber);
                LogUtil.d(TAG, "onCaptureStarted:");
                if (hdrOn && !isThumbnailCollect[0]) {
                    isThumbnailCollect[0] = true;
                    ThumbnailUpdateManager.getInstance().postRunnableForThumbnail(() -> {
                        Bitmap bitmap = BokehMode.this.mPreviewFpsStabilizer.getThumbnailFromLatestFrame(filterId, displayOrientation, captureHolder.isColorSpaceP3());
                        if (bitmap != null) {
                            Bitmap rotateBitmap = BitmapUtils.rotateBitmap(bitmap, 90, true);
                            ThumbnailUpdateManager.getInstance().postTaskForThumbnail(captureHolder, rotateBitmap, listener);
                        }
                    });
                }
            }

            // Losing any buffer or any frame cancels the whole post task.
            @Override
            public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
                LogUtil.i(TAG, "onCaptureBufferLost, frameNumber = " + frameNumber);
                algoPostTask.cancel();
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.e(TAG, "onCaptureFailed failure reason = " + failure.getReason());
                algoPostTask.cancel();
            }
        };
        // Tuning images feed the task's tuning list; a null image is only logged.
        ImageCapture.OnImageAvailableListener tuningImageListener = (imageReader, type) -> {
            ImageReaderReference.ImageReference yuvImage = imageReader.acquireNextImage();
            LogUtil.i(TAG, "onImageAvailable: tuningImageListener");
            if (yuvImage != null) {
                algoPostTask.addTuningImage(new ImageBuffer(yuvImage));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        };
        if (!hdrOn) {
            isThumbnailCollect[0] = true;
            ThumbnailUpdateManager.getInstance().postRunnableForThumbnail(() -> {
                Bitmap bitmap = this.mPreviewFpsStabilizer.getThumbnailFromLatestFrame(filterId, displayOrientation, captureHolder.isColorSpaceP3());
                if (bitmap != null) {
                    Bitmap rotateBitmap = BitmapUtils.rotateBitmap(bitmap, 90, true);
                    ThumbnailUpdateManager.getInstance().postTaskForThumbnail(captureHolder, rotateBitmap, listener);
                }
            });
        }
        // Main images feed the task's image list, and sub images feed its slaver list.
        ImageCapture.OnImageAvailableListener mainImageListener = (imageReader, type) -> {
            LogUtil.i(TAG, "onImageAvailable: mainImageListener");
            ImageReaderReference.ImageReference yuvImage = imageReader.acquireNextImage();
            if (yuvImage == null) {
                return;
            }
            algoPostTask.addImage(new ImageBuffer(yuvImage));
        };
        ImageCapture.OnImageAvailableListener subImageListener = (imageReader, type) -> {
            LogUtil.i(TAG, "onImageAvailable: subImageListener");
            ImageReaderReference.ImageReference yuvImage = imageReader.acquireNextImage();
            if (yuvImage == null) {
                return;
            }
            LogUtil.d(TAG, "subYuv timeStamp:" + yuvImage.getTimestamp() + " format:" + yuvImage.getFormat() + " Size: " + yuvImage.getWidth() + " * " + yuvImage.getHeight());
            algoPostTask.addSlaverImage(new ImageBuffer(yuvImage));
        };
        // Tracking records the HDR status and adds YUVHDR to the algorithm list when HDR is on.
        CaptureDataTrackingInfo algoTrackingInfo = getCommonCaptureDataTrackingInfo();
        algoTrackingInfo.setHdrStatus(hdrOn ? 1 : 0);
        if (hdrOn) {
            algoTrackingInfo.addAlgorithm("YUVHDR");
        }
        mModuleReference.getCameraDataTracking().trackingData("capture_info", algoTrackingInfo.toString());
        // Counted before submission, so every callback of this capture finds the task counted; a
        // failed submission undoes the count, the engine release check and the fps compensation.
        LogUtil.d(TAG, "bokeh_task:" + this.mPendingTaskNumber.incrementAndGet());
        boolean submitted = this.mMainRawSubYuvImageCapture.captureBurstEx(captureRequests, captureCallback, mainImageListener, subImageListener, tuningImageListener, null, mModuleReference.getHandler());
        if (!submitted) {
            int taskSum = this.mPendingTaskNumber.decrementAndGet();
            LogUtil.d(TAG, "bokeh_task:" + taskSum);
            releaseCapturePP();
            if (taskSum <= 0) {
                this.mPreviewFpsStabilizer.setFpsCompensationEnable(false);
            }
        }
        return submitted;
    }

    /**
     * Common tracking fields. Values from the preview result are added only when a result exists,
     * and indices 0 and 1 of the HDR helper's exposure percentages are recorded as over- and
     * under-exposure.
     */
    private CaptureDataTrackingInfo getCommonCaptureDataTrackingInfo() {
        CaptureDataTrackingInfo algoTrackingInfo = new CaptureDataTrackingInfo();
        algoTrackingInfo.setModeId(getModeId());
        algoTrackingInfo.setCameraId(this.mModuleRequester.getCameraId());
        algoTrackingInfo.setFilterId(this.mModuleRequester.getFilterId());
        algoTrackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        algoTrackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        algoTrackingInfo.setWaterMarkStatus(getWaterMarkStatus());
        algoTrackingInfo.setBeautyLevel(this.mBeautyLevel);
        algoTrackingInfo.setBokehLevel(this.mBokehLevel);
        TotalCaptureResult result = this.mPreviewResult;
        if (result != null) {
            float cct = VendorTagUtil.getWbColorTemperatureValue(result);
            int iso = result.get(CaptureResult.SENSOR_SENSITIVITY).intValue();
            algoTrackingInfo.setCct(cct);
            algoTrackingInfo.setIso(iso);
            algoTrackingInfo.setIr(SettingCharacteristics.getIR(result));
            algoTrackingInfo.setLuxIndex(SettingCharacteristics.getLuxIndex(result));
            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            if (faces != null) {
                algoTrackingInfo.setFaceNum(faces.length);
            }
        }
        algoTrackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        algoTrackingInfo.setOverExp(this.mHdrDetectionHelper.getExpPercent()[0]);
        algoTrackingInfo.setUnderExp(this.mHdrDetectionHelper.getExpPercent()[1]);
        return algoTrackingInfo;
    }

    /**
     * Night captures lower the preview AE fps range to 5-20 at start, and it returns to 5-24 only
     * when the last active session ends. Example: starting A and B keeps 5-20, ending A only logs,
     * and ending B restores 5-24. Nothing is sent once the mode has been left, and errors are
     * logged.
     */
    private void optimizeCapturePerformance(String sessionId, boolean start) {
        LogUtil.d(TAG, "start " + start + ",mCaptureSessions:" + this.mCaptureSessions);
        if (start) {
            this.mCaptureSessions.add(sessionId);
        } else {
            this.mCaptureSessions.remove(sessionId);
        }
        if (this.mCaptureSessions.isEmpty() || start) {
            try {
                if (this.mIsStillInBokehMode) {
                    CaptureRequest.Builder builder = mModuleReference.getPreviewRequestBuilder();
                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(5, start ? 20 : 24));
                    this.mModuleRequester.updatePreview(true);
                    return;
                }
                return;
            } catch (Exception e) {
                LogUtil.w(TAG, "optimizeCapturePerformance  warning:" + e);
                return;
            }
        }
        LogUtil.d(TAG, " returned mCaptureSessions:" + this.mCaptureSessions);
    }

    /**
     * Builds the super-night burst on the main camera only: one request per
     * DUAL_BOKEH_NIGHT_EV_ARRAY entry, through Night, Reprocess, optional beauty, single-cam
     * bokeh, filter and watermark, and a JPEG encoder. The preview frame rate is lowered for its
     * duration, and the pending count covers it just as it covers a bokeh task.
     */
    private boolean takeNightCapture(CaptureRequest.Builder mNightCaptureRequestBuilder) {
        LogUtil.d(TAG, "takeNightCapture invoke");
        DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();
        final CaptureHolder captureHolder = new CaptureHolder();
        captureHolder.setPhysicalId(0);
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            captureHolder.setColorSpaceP3(true);
        }
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
        extraBuilder.setCameraId(Utils.getFirstBackCameraId()).setMirror(isFrontCam() && isMirror()).setCaptureOri(getCaptureOrientation()).setDisplayOri(getDisplayOrientation()).setLocation(mModuleReference.getSettingProxy().getCurLocation()).setCaptureHolder(captureHolder).setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio()).setRawFormat(RawFormat.getRawFormatByCameraId(Utils.getFirstBackCameraId()));
        CameraCharacteristics characteristics = mModuleReference.getSettingProxy().getCameraCharacteristics(Utils.getFirstBackCameraId());
        Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF sensorPhysicSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        extraBuilder.setSensorRect(sensorRect);
        extraBuilder.setSensorPhysicSize(sensorPhysicSize);
        optimizeCapturePerformance(captureHolder.getSessionId(), true);
        // Example: with an AE step of 1/6, an offset of -2 EV becomes -2 * 6 / 1 = -12
        // compensation steps.
        Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        int nightEvCount = DUAL_BOKEH_NIGHT_EV_ARRAY.length;
        final int[] nightEvList = new int[nightEvCount];
        for (int i = 0; i < DUAL_BOKEH_NIGHT_EV_ARRAY.length; i++) {
            nightEvList[i] = (int) (DUAL_BOKEH_NIGHT_EV_ARRAY[i] * step.getDenominator() / step.getNumerator());
        }
        // This frame count, AlgoPolicy.getNightNum() plus one, only sizes totalTime, the shutter
        // delay times that count, which is kept as the COLLECTED thumbnail parameter; the request
        // count comes from the EV array.
        int nightFrameCount = AlgoPolicy.getNightNum() + 1;
        final int totalTime = NightModeHelper.SHUTTER_DELAY * nightFrameCount;
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
        captureHolder.setThumbnailParam(totalTime);
        // Night pre-capture handling runs with the super-night scene, the EV count and the holder
        // before the post task is built.
        onNightPreCapture(this.mPreviewResult, SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal(), nightEvCount, captureHolder);
        final AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(nightEvCount);
        algoPostTask.setExtra(extraBuilder.build());
        CaptureDataTrackingInfo algoTrackingInfo = getCommonCaptureDataTrackingInfo();
        // The Night node gets the EV list and RAW input, and Reprocess then turns its output into
        // YUV at the picture size.
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Night, new NightNode.NodeInput().setNightSense(SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal()).setEvList(nightEvList).setRWImageOutputType(RWImageProvider.Type.RAW));
        algoTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Night.name());
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Reprocess, new ReprocessNode.NodeInput().setOfflineMode(1).setRWImageOutputType(RWImageProvider.Type.YUV).setRWImageOutputSize(this.mMainRawSubYuvImageCapture.getPictureSize().getWidth(), this.mMainRawSubYuvImageCapture.getPictureSize().getHeight()));
        algoTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Reprocess.name());
        // Beauty runs only with a nonzero level and a detected face, the same test as in the plain
        // YUV path.
        if (this.mBeautyLevel > 0 && this.mMaxFace.height() != 0) {
            final int[] levels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Beauty, new BeautyNode.NodeInput().setBeautyLevel(levels));
            algoTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Beauty.name());
        }
        // Single-cam bokeh runs only with a nonzero bokeh level on products that support it, and
        // the library is given the level first.
        if (this.mBokehLevel > 0 && ProductConfig.isSupportSingleBokeh) {
            ISingleCamBokeh.getInstance().setParam(this.mBokehLevel);
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.SingleCamBokeh, new SingleCamBokehNode.NodeInput().setPortraitLevel(this.mBokehLevel).setShineThreshold(this.mShineThreshold).setShineLevel(this.mShineLevel));
            algoTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.SingleCamBokeh.name());
        }
        if (this.mModuleRequester.getFilterId() > 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Filter, new FilterNode.NodeInput().setFilterId(this.mModuleRequester.getFilterId()));
            algoTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Filter.name());
        }
        if (this.mModuleRequester.getWaterMarkStatus() > 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.WaterMark, new WaterMarkNode.NodeInput().setWaterMarkStatus(this.mModuleRequester.getWaterMarkStatus()));
            algoTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.WaterMark.name());
        }
        // With a filter or watermark the app encoder is used; otherwise the HAL encoder is used.
        if ((this.mModuleRequester.getFilterId() > 0) || (this.mModuleRequester.getWaterMarkStatus() > 0)) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
            algoTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());
        } else {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.HALJpegEncode, new HALJpegEncodeNode.NodeInput());
            algoTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.HALJpegEncode.name());
        }
        algoPostTask.setCompletedListener(new AlgoPostTask.OnPostTaskProcessListener() {
            @Override
            public void onPostProcessTaskCompleted(BaseAlgoNode.BasicOutput algoOutput) {
                LogUtil.e(TAG, "onPostAlgoCompleted " + algoOutput);
                // Ending the session first lets the preview frame rate recover once no night
                // capture is left.
                BokehMode.this.optimizeCapturePerformance(captureHolder.getSessionId(), false);
                BokehMode.this.updatePhotoToStorage(captureHolder.getSessionId(), algoOutput.getResultJpegData());
                algoOutput.close();
                int taskSum = BokehMode.this.mPendingTaskNumber.decrementAndGet();
                LogUtil.d(TAG, "bokeh_task:" + taskSum);
                if (taskSum <= 0) {
                    BokehMode.this.mPreviewFpsStabilizer.setFpsCompensationEnable(false);
                }
            }

            @Override
            public void onPostProcessCanceled() {
                BokehMode.this.optimizeCapturePerformance(captureHolder.getSessionId(), false);
                int taskSum = BokehMode.this.mPendingTaskNumber.decrementAndGet();
                LogUtil.d(TAG, "bokeh_task:" + taskSum);
                if (taskSum <= 0) {
                    BokehMode.this.mPreviewFpsStabilizer.setFpsCompensationEnable(false);
                }
            }
        });
        // When all frames are collected the UI gets the thumbnail parameter, or 0 if the strategy
        // is not COLLECTED.
        algoPostTask.setCollectCompletedListener(collector -> {
            int params = captureHolder.getThumbnailStrategy() == ThumbnailStrategy.COLLECTED ? captureHolder.getThumbnailParam() : 0;
            this.mOutputInterface.postMessageToUi(10303, null, 0, params);
        });
        mModuleReference.getCameraDataTracking().trackingData("capture_info", algoTrackingInfo.toString());
        // Night frames lock AWB, carry tuning hint 23, the frame count and the preview lux index,
        // leave out the sub camera, disable ZSL and turn the lens shading map on.
        mNightCaptureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, 0);
        mNightCaptureRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        SettingCharacteristics.trySetHintForCustomTuning(mNightCaptureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 23);
        SettingCharacteristics.trySet(mNightCaptureRequestBuilder, SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, nightEvCount);
        float lux = SettingCharacteristics.getLuxIndex(this.mPreviewResult);
        SettingCharacteristics.trySet(mNightCaptureRequestBuilder, SettingCharacteristics.NOTHING_AE_THIRD_LUX_INDEX_REQUEST, (int) lux);
        this.mMainRawSubYuvImageCapture.configCaptureRequestBuilderWithTuningImage(mNightCaptureRequestBuilder);
        mNightCaptureRequestBuilder.removeTarget(this.mMainRawSubYuvImageCapture.getSubImageReader().getSurface());
        SettingCharacteristics.trySet(mNightCaptureRequestBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        mNightCaptureRequestBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, 1);
        List<CaptureRequest> captureRequests = new ArrayList<>();
        // Only the first frame targets the tuning surface, and each frame gets its own
        // compensation value and frame index.
        for (int frameIndex = 0; frameIndex < nightEvCount; frameIndex++) {
            if (frameIndex != 0) {
                mNightCaptureRequestBuilder.removeTarget(this.mMainRawSubYuvImageCapture.getTuningImageSurface());
            }
            int value = nightEvList[frameIndex];
            LogUtil.i(TAG, "applyRealParameters: step=" + step + ", value" + value);
            mNightCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
            SettingCharacteristics.trySet(mNightCaptureRequestBuilder, SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, frameIndex);
            captureRequests.add(mNightCaptureRequestBuilder.build());
        }
        ImageCapture.OnImageAvailableListener tuningImageListener = (imageReader, type) -> {
            LogUtil.i(TAG, "tuning Image onImageAvailable: ");
            ImageReaderReference.ImageReference image = imageReader.acquireNextImage();
            if (image != null) {
                LogUtil.i(TAG, "bufferIndex++");
                algoPostTask.addTuningImage(new ImageBuffer(image));
            }
        };
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                algoPostTask.addTotalCaptureResult(result);
            }

            // If cancel succeeds, the same UI message as on collection is posted with 0 and the
            // holder is marked failed.
            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: rawCaptureCallback,sid=" + captureHolder.getSessionId());
                if (algoPostTask.cancel()) {
                    BokehMode.this.mOutputInterface.postMessageToUi(10303, null, 0, 0);
                    captureHolder.setCaptureFailed(true);
                }
            }
        };
        // RAW frames from the main reader feed the task's image list.
        ImageCapture.OnImageAvailableListener dataListener = (imageReader, type) -> {
            ImageReaderReference.ImageReference rawImage = imageReader.acquireNextImage();
            if (rawImage != null) {
                LogUtil.i(TAG, "bufferIndex++");
                algoPostTask.addImage(new ImageBuffer(rawImage));
            }
        };
        // The thumbnail comes from a one-shot preview frame, and its listener re-enables preview
        // photo viewing.
        OneShotPreviewFrameListener scrollListener = ThumbnailUpdateManager.getInstance().getOneShotPreviewFrameListener(captureHolder, getDisplayOrientation(), isFrontCam() && !isMirror(), getWaterMarkStatus(), thumbHolder -> {
            addPreviewToStorage(thumbHolder);
            this.mShot2SeeAllowPreview = true;
        });
        // Counted and fps compensation enabled before submission, so completion callbacks find
        // both in place.
        LogUtil.d(TAG, "pending_task:" + this.mPendingTaskNumber.incrementAndGet());
        this.mPreviewFpsStabilizer.setFpsCompensationEnable(true);
        // A failed submission undoes the frame-rate change and the pending count.
        boolean submitted = this.mMainRawSubYuvImageCapture.captureBurstEx(captureRequests, captureCallback, dataListener, null, tuningImageListener, scrollListener, mModuleReference.getHandler(), false, 1);
        if (!submitted) {
            optimizeCapturePerformance(captureHolder.getSessionId(), false);
            int taskSum = this.mPendingTaskNumber.decrementAndGet();
            LogUtil.d(TAG, "bokeh_task:" + taskSum);
            if (taskSum <= 0) {
                this.mPreviewFpsStabilizer.setFpsCompensationEnable(false);
            }
        }
        return submitted;
    }

    /**
     * Creates each thread only when its handler is missing; the display thread runs at priority
     * -5, above the default of 0.
     */
    private void initHandler() {
        if (this.mMainPreviewHandler == null) {
            HandlerThread previewThread1 = new HandlerThread("MasterPreview");
            previewThread1.start();
            this.mMainPreviewHandler = new Handler(previewThread1.getLooper());
        }
        if (this.mSubPreviewHandler == null) {
            HandlerThread previewThread2 = new HandlerThread("SlavePreview");
            previewThread2.start();
            this.mSubPreviewHandler = new Handler(previewThread2.getLooper());
        }
        if (this.mBokehDisplayHandler == null) {
            HandlerThread displayThread = new HandlerThread("BokehDisplay", -5);
            displayThread.start();
            this.mBokehDisplayHandler = new BokehDisHandler(displayThread.getLooper(), this);
        }
    }

    /**
     * Called from DUAL_RELEASE on the display thread itself. quitSafely lets that message finish,
     * so the teardown below still runs; the thread ends afterwards, which lets the join in
     * onDestroy or onCameraSyncRelease return.
     */
    private void unInitHandler() {
        Handler handler = this.mMainPreviewHandler;
        if (handler != null) {
            handler.getLooper().quitSafely();
        }
        Handler handler2 = this.mSubPreviewHandler;
        if (handler2 != null) {
            handler2.getLooper().quitSafely();
        }
        BokehDisHandler bokehDisHandler = this.mBokehDisplayHandler;
        if (bokehDisHandler != null) {
            bokehDisHandler.getLooper().quitSafely();
        }
        // After the loopers are told to quit, the stabilizer, the preview engine, the beauty
        // library and the HDR helper are released in turn.
        this.mPreviewFpsStabilizer.release();
        LogUtil.i(TAG, "end unInitHandler");
        if (this.mPreviewPP != null) {
            this.mPreviewPP.destroy();
            this.mPreviewPP = null;
        }
        BeautyShotUtil.unInit();
        this.mHdrDetectionHelper.uninit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initHandler();
        // Power scene 4 is set while the mode exists; onDestroy sets it back to 0.
        SettingUtils.setCameraPowerScene(this.mModuleReference.getAppContext().getContentResolver(), "camera_scene", 4);
    }

    @Override
    public void onPause() {
        this.mInSensorZoomStatus = false;
        super.onPause();
    }

    @Override
    public void onClose(Bundle bundle) {
        super.onClose(bundle);
        this.mIsStillInBokehMode = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mModuleReference.getStorageProxy().setSaveQueueLimit(-1);
        if (!ProductConfig.isSupportModeCameraSyncRelease && this.mBokehDisplayHandler != null) {
            this.mBokehDisplayHandler.removeCallbacksAndMessages(null);
            this.mBokehDisplayHandler.sendEmptyMessage(BokehDisHandler.DUAL_RELEASE);
            Thread thread = this.mBokehDisplayHandler.getLooper().getThread();
            if (thread != null) {
                try {
                    LogUtil.i(TAG, "thread join enter");
                    thread.join();
                    LogUtil.i(TAG, "thread join exit");
                } catch (InterruptedException e) {
                    Log.w(TAG, "onDestroy: ", e);
                }
            }
        }
        MainRawSubYuvImageCapture capture = this.mMainRawSubYuvImageCapture;
        if (capture != null) {
            CapturePostProcessingCenter.getInstance().post(capture::release);
        }
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(), "camera_scene", 0);
    }

    @Override
    public void onCameraSyncRelease() {
        super.onCameraSyncRelease();
        if (ProductConfig.isSupportModeCameraSyncRelease && this.mBokehDisplayHandler != null) {
            this.mBokehDisplayHandler.removeCallbacksAndMessages(null);
            this.mBokehDisplayHandler.sendEmptyMessage(BokehDisHandler.DUAL_RELEASE);
            Thread mBokehHandlerThread = this.mBokehDisplayHandler.getLooper().getThread();
            if (mBokehHandlerThread != null) {
                try {
                    LogUtil.i(TAG, "thread join enter");
                    mBokehHandlerThread.join();
                    LogUtil.i(TAG, "thread join exit");
                } catch (InterruptedException e) {
                    Log.w(TAG, "onDestroy: ", e);
                }
            }
        }
    }

    @Override
    public int getSessionType() {
        if (SUPPORT_DUAL_HAL_DRAW) {
            return super.getSessionType();
        }
        return 36864;
    }

    /**
     * Runs on both preview threads under the instance lock. Frames are dropped before session
     * setup or during pre-pause. With the engine ready or a draw switch on, and the window
     * focused, frames join their queue and DUAL_DISPLAY is sent once both queues hold a frame;
     * otherwise master frames go straight to the writer and sub frames are dropped.
     */
    private synchronized void processPreviewImage(ImageReaderReference.ImageReference image, boolean isFirst) {
        if (this.prePause || !this.mSessionConfigCompleted) {
            LogUtil.d(TAG, "processPreviewImage failed, it's prePause");
            image.decrement();
        } else if ((this.mAlgoEngineInitialized || SUPPORT_DUAL_HAL_DRAW || SUPPORT_DUAL_YUV_DRAW) && this.mWindowFocused) {
            if (isFirst ? !this.mPreviewMasterImageQueue.offer(image) : !this.mPreviewSlaveImageQueue.offer(image)) {
                image.decrement();
            }
            // Example: two masters arrive before any sub; the first sub then triggers
            // DUAL_DISPLAY, which pairs it with the older master.
            if (this.mPreviewMasterImageQueue.size() > 0 && this.mPreviewSlaveImageQueue.size() > 0) {
                this.mBokehDisplayHandler.sendEmptyMessage(BokehDisHandler.DUAL_DISPLAY);
            }
        } else if (isFirst) {
            enqueuePreview(image);
        } else {
            image.decrement();
        }
    }

    /**
     * Crop sizes for the engine, chosen per product. The first product group uses the picture size
     * for both main and aux. The second divides the master capture size by the zoom ratio, so
     * 4000x3000 at 2x gives 2000x1500, and uses the sub size for aux. Any other product throws.
     */
    public Param.BokehParam createBokehParam() {
        if (ProductConfig.isProductOf(ProductConfig.ProductName.P23111, ProductConfig.ProductName.P23111Pro)) {
            return Param.BokehParam.builder().mainWidthCropNoScale(this.mMainRawSubYuvImageCapture.getPictureSize().getWidth()).mainHeightCropNoScale(this.mMainRawSubYuvImageCapture.getPictureSize().getHeight()).auxWidthCropNoScale(this.mMainRawSubYuvImageCapture.getPictureSize().getWidth()).auxHeightCropNoScale(this.mMainRawSubYuvImageCapture.getPictureSize().getHeight()).imageDegree(ProductConfig.BOKEH_IMAGE_DEGREE).build();
        }
        if (ProductConfig.isProductOf(ProductConfig.ProductName.P23114, ProductConfig.ProductName.P24111)) {
            Size masterSize = this.mMainRawSubYuvImageCapture.getMasterCaptureSize();
            Size slaverSize = this.mMainRawSubYuvImageCapture.getSlaveSize();
            float ratio = getZoomRatio();
            return Param.BokehParam.builder().mainWidthCropNoScale((int) (masterSize.getWidth() / ratio)).mainHeightCropNoScale((int) (masterSize.getHeight() / ratio)).auxWidthCropNoScale(slaverSize.getWidth()).auxHeightCropNoScale(slaverSize.getHeight()).imageDegree(ProductConfig.BOKEH_IMAGE_DEGREE).build();
        }
        throw new RuntimeException("Must configure for " + ProductConfig.sDeviceName);
    }

    /**
     * Runs on the display thread with a master and a sub frame it now owns. Every path either
     * passes master to the stabilizer or decrements it, and decrements sub unless it is kept for
     * YUV drawing.
     */
    private void processPreviewAlgorithm(ImageReaderReference.ImageReference master, ImageReaderReference.ImageReference slave) {
        // Face-dependent level: the face ratio is recomputed from the latest result, and the level
        // is derived again from the preference level.
        if (this.reduceBokehLevel == 3) {
            TotalCaptureResult totalCaptureResult = this.mPreviewResult;
            if (totalCaptureResult != null) {
                if (this.sensorRect == null) {
                    this.sensorRect = mModuleReference.getSettingProxy().getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                }
                Rect rect = this.sensorRect;
                this.mFaceHeight = Utils.calculateMaxFaceRatio(totalCaptureResult.get(CaptureResult.STATISTICS_FACES), rect);
            }
            this.mBokehLevel = Utils.convertBokehLevelByFace(this.beginBokehLevel, this.mFaceHeight);
        }
        int beautyLevel = this.mBeautyLevel;
        int bokehLevel = this.mBokehLevel;
        // YUV draw mode keeps the newest pair for the GL listener, releases the pair it replaces
        // and skips all processing.
        if (SUPPORT_DUAL_YUV_DRAW) {
            mModuleReference.getModuleOutput().notifyFrameAvailable();
            synchronized (this) {
                ImageReaderReference.ImageReference oldMaster = this.mMasterImage;
                if (oldMaster != null) {
                    oldMaster.decrement();
                }
                ImageReaderReference.ImageReference oldSlave = this.mSlaveImage;
                if (oldSlave != null) {
                    oldSlave.decrement();
                }
                this.mMasterImage = master;
                this.mSlaveImage = slave;
                return;
            }
        }
        long bokehTime;
        long beautyTime;
        long hdrTime;
        if (this.mAlgoEngineInitialized) {
            long hdrStartTime = SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT ? System.currentTimeMillis() : 0L;
            processHDRAlgorithm(master);
            if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
                hdrTime = System.currentTimeMillis() - hdrStartTime;
                LogUtil.i(TAG, "Performance_JNIDualBokeh_HDRPreProcTime:" + hdrTime);
            } else {
                hdrTime = 0L;
            }
            // A missing capture object or unknown sizes drop the pair, since the engine crop sizes
            // depend on them.
            MainRawSubYuvImageCapture capture = this.mMainRawSubYuvImageCapture;
            if (capture == null) {
                master.decrement();
                slave.decrement();
                return;
            }
            Size masterSize = capture.getMasterSize();
            Size slaveSize = capture.getSlaveSize();
            if (masterSize == null || slaveSize == null) {
                master.decrement();
                slave.decrement();
                return;
            }
            // Frames whose aspect ratio differs from the master size by more than 0.05 are
            // dropped; for example, a 4:3 size (1.33) and a 16:9 frame (1.78) differ by 0.44.
            if (Math.abs((float) masterSize.getWidth() / masterSize.getHeight() - (float) master.getWidth() / master.getHeight()) > 0.05f) {
                master.decrement();
                slave.decrement();
                return;
            }
            // The engine reads planes 0 and 2, using plane 0's row stride.
            ByteBuffer[] masterBuffer = {master.getPlanes()[0].getBuffer(), master.getPlanes()[2].getBuffer()};
            ByteBuffer[] slaveBuffer = {slave.getPlanes()[0].getBuffer(), slave.getPlanes()[2].getBuffer()};
            MASVLOffscreen masterOffscreen = MASVLOffscreen.create(masterBuffer, master.getWidth(), master.getHeight(), master.getPlanes()[0].getRowStride(), 2050);
            MASVLOffscreen slaveOffscreen = MASVLOffscreen.create(slaveBuffer, slave.getWidth(), slave.getHeight(), slave.getPlanes()[0].getRowStride(), 2050);
            // Scale from crop-region to frame pixels: a 1440-wide frame over a 5760-wide crop
            // gives 0.25, so a face centred at x 2000 maps to 500.
            float scale = (float) masterOffscreen.getWidth() / this.mSensorWidth;
            Rect activeRect = mModuleReference.getSettingProxy().getSettingCharacteristics().getSensorRect();
            MeteringRectangle[] afTouchRegion = SettingCharacteristics.tryGet(this.mPreviewResult, CaptureResult.CONTROL_AF_REGIONS, null);
            int pointX;
            int pointY;
            // A touch AF region wider and taller than one pixel sets the focus point; otherwise
            // the largest face centre is used, or -1 when there is no face.
            if (afTouchRegion != null && afTouchRegion.length > 0 && afTouchRegion[0].getWidth() > 1 && afTouchRegion[0].getHeight() > 1) {
                Rect afRect = Utils.convertTouchAfRect(afTouchRegion[0].getRect(), activeRect, master.getWidth(), master.getHeight());
                pointX = afRect.centerX();
                pointY = afRect.centerY();
                LogUtil.i(TAG, "use touch focus pointX:" + pointX + ", pointY:" + pointY);
            } else {
                pointX = (int) (this.mMaxFace.width() == 0 ? -1.0f : this.mMaxFace.centerX() * scale);
                pointY = (int) (this.mMaxFace.height() != 0 ? this.mMaxFace.centerY() * scale : -1.0f);
            }
            // The face rect is scaled by the same factor into frame pixels.
            Rect faceRect = new Rect(this.mMaxFace);
            faceRect.left = (int) (faceRect.left * scale);
            faceRect.top = (int) (faceRect.top * scale);
            faceRect.right = (int) (faceRect.right * scale);
            faceRect.bottom = (int) (faceRect.bottom * scale);
            int orientation = this.mModuleRequester.getCaptureOrientation();
            FaceInfo.FaceAngle faceAngle;
            int cameraRoll;
            // Capture orientation picks the face angle and a roll code: 90 gives roll 0, 180 gives
            // 3, 270 gives 2, and anything else gives 1.
            switch (orientation % 360) {
                case 90:
                    faceAngle = FaceInfo.FaceAngle.Foc90;
                    cameraRoll = 0;
                    break;
                case 180:
                    faceAngle = FaceInfo.FaceAngle.Foc180;
                    cameraRoll = 3;
                    break;
                case 270:
                    faceAngle = FaceInfo.FaceAngle.Foc270;
                    cameraRoll = 2;
                    break;
                default:
                    faceAngle = FaceInfo.FaceAngle.Foc0;
                    cameraRoll = 1;
                    break;
            }
            ArcSoftInput masterInput = ArcSoftInput.builder().addImage(masterOffscreen).build();
            ArcSoftInput slaveInput = ArcSoftInput.builder().addImage(slaveOffscreen).build();
            Param param = Param.builder()
                    .refocusParam(Param.RefocusParam.builder().shineThres(getShineThreshold())
                            .shineLevel(getShineLevel()).blurLevel(getBokehLevel()).build()).focus(new Point(pointX, pointY))
                    .bokehParam(createBokehParam()).depthOn(this.mPendingTaskNumber.get() > 0 ? 0 : 1)
                    .face(new FaceInfo(faceRect, faceAngle)).build();
            String timeStamp = "";
            // Debug dump of both input frames as NV21, plus a metadata text file, into the app
            // cache under one shared timestamp.
            if (SUPPORT_DUAL_PREVIEW_YUV_DUMP) {
                timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date(System.currentTimeMillis()));
                int width = master.getWidth();
                int height = master.getHeight();
                byte[] cacheBuffer = new byte[width * height * 3 / 2];
                SubModeUtil.imageToNV21(master.get(), cacheBuffer);
                String dirPath = mModuleReference.getActivity().getCacheDir().getAbsolutePath() + "/yuv/dual_preview";
                saveData(cacheBuffer, dirPath, "IMG_" + timeStamp + "_0_" + width + "x" + height + ".nv21");
                int slaveWidth = slave.getWidth();
                int slaveHeight = slave.getHeight();
                byte[] cacheBuffer2 = new byte[slaveWidth * slaveHeight * 3 / 2];
                SubModeUtil.imageToNV21(slave.get(), cacheBuffer2);
                saveData(cacheBuffer2, dirPath, "IMG_" + timeStamp + "_1_" + slaveWidth + "x" + slaveHeight + ".nv21");
                // faceNum is 1 when a face exists and 0 otherwise.
                String metaData = String.format(DUAL_METADATA_INFO,
                        param.getFocus().x, param.getFocus().y,
                        param.getBokehParam().imageDegree(), cameraRoll,
                        param.getRefocusParam().getblurLevel(),
                        param.getRefocusParam().getshineThres(),
                        param.getRefocusParam().getshineLevel(),
                        param.getBokehParam().getMainWidthCropNoScale(),
                        param.getBokehParam().getMainHeightCropNoScale(),
                        param.getBokehParam().getAuxWidthCropNoScale(),
                        param.getBokehParam().getAuxHeightCropNoScale(),
                        this.mMaxFace.width() == 0 ? 0 : 1,
                        param.getFaces()[0].getRect().left,
                        param.getFaces()[0].getRect().top,
                        param.getFaces()[0].getRect().right,
                        param.getFaces()[0].getRect().bottom, faceAngle.id);
                String fullMetaData;
                // Each face in the Param gets its own section; with no faces, a section with -1
                // edges and angle 1 is written.
                if (param.getFaces().length > 0) {
                    StringBuilder metaDataBuilder = new StringBuilder(metaData);
                    for (int i = 0; i < param.getFaces().length; i++) {
                        FaceInfo info = param.getFaces()[i];
                        metaDataBuilder.append(String.format(Locale.ENGLISH, DUAL_FACE_INFO, i, i,
                                info.getRect().left, info.getRect().top, info.getRect().right, info.getRect().bottom,
                                info.getAngle().id));
                    }
                    fullMetaData = metaDataBuilder.toString();
                } else {
                    fullMetaData = metaData + String.format(Locale.ENGLISH, DUAL_FACE_INFO, 0, 0, -1, -1, -1, -1, 1);
                }
                saveTextData(fullMetaData, dirPath, "IMG_" + timeStamp + "_0_" + master.getWidth() + "x" + master.getHeight() + "_metadata.txt");
            }
            long bokehStartTime = SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT ? System.currentTimeMillis() : 0L;
            // The preview engine runs only with a bokeh level above 0 and an engine present, and
            // the optional dump reads master again after processing.
            if (bokehLevel > 0) {
                IPreviewPPEngine previewPP = this.mPreviewPP;
                if (previewPP != null) {
                    previewPP.process(masterInput, slaveInput, param);
                }
                if (SUPPORT_DUAL_PREVIEW_YUV_DUMP) {
                    int width = master.getWidth();
                    int height = master.getHeight();
                    byte[] resultBuffer = new byte[width * height * 3 / 2];
                    SubModeUtil.imageToNV21(master.get(), resultBuffer);
                    saveData(resultBuffer, mModuleReference.getActivity().getCacheDir().getAbsolutePath() + "/yuv/dual_preview",
                            "IMG_" + timeStamp + "_res_" + width + "x" + height + ".nv21");
                }
            }
            if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
                bokehTime = System.currentTimeMillis() - bokehStartTime;
                LogUtil.i(TAG, "Performance_JNIDualBokehPreProcTime:" + bokehTime);
            } else {
                bokehTime = 0L;
            }
            // Beauty works on the master offscreen buffers, passing buffer 1 for both chroma
            // arguments.
            if (beautyLevel > 0) {
                long beautyStartTime = SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT ? System.currentTimeMillis() : 0L;
                BeautyShotUtil.ProcessPreview(masterOffscreen.getBuffers()[0], masterOffscreen.getBuffers()[1],
                        masterOffscreen.getBuffers()[1], null, false, master.getWidth(), master.getHeight(),
                        master.getPlanes()[0].getRowStride(), master.getPlanes()[1].getRowStride(),
                        master.getPlanes()[1].getPixelStride(), orientation);
                if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
                    beautyTime = System.currentTimeMillis() - beautyStartTime;
                    LogUtil.i(TAG, "Performance_JNIDualBokeh_BeautyPreProcTime:" + beautyTime);
                } else {
                    beautyTime = 0L;
                }
            } else {
                beautyTime = 0L;
            }
        } else {
            bokehTime = 0L;
            hdrTime = 0L;
            beautyTime = 0L;
        }
        // Master goes to the stabilizer, which owns it from now on; sub has no further use.
        onFrameAvailable();
        this.mPreviewFpsStabilizer.enqueuePreviewFrame(master);
        if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
            LogUtil.i(TAG, "Performance_JNIDualBokeh_Total_PreProcTime:" + (hdrTime + beautyTime + bokehTime));
        }
        slave.decrement();
    }

    private int getShineThreshold() {
        return this.mShineThreshold;
    }

    private int getShineLevel() {
        return this.mShineLevel;
    }

    private int getBokehLevel() {
        return this.mBokehLevel;
    }

    /**
     * Queues the frame on the writer. Without a writer, during pre-pause, or on any error, the
     * reference is decremented instead.
     */
    private void enqueuePreview(ImageReaderReference.ImageReference image) {
        try {
            if (this.mImageWriter != null && !this.prePause) {
                this.mImageWriter.queueInputImage(image);
            } else {
                image.decrement();
            }
        } catch (Exception e) {
            image.decrement();
            LogUtil.w(TAG, "gotoDisplayPreview warning :", e);
        }
    }

    /**
     * Runs HDR detection on the master preview frame before the engine and stores the outcome in
     * mDetectedHdr.
     */
    private void processHDRAlgorithm(ImageReaderReference.ImageReference image) {
        int displayOrientation = getDisplayOrientation();
        // front camera output is mirrored, so the orientation is mapped back
        if (isFrontCam()) {
            // Mapping: 0 to 270, 90 to 180, 180 to 90 and 270 to 0; the back camera adds 90
            // without wrapping, so 270 becomes 360.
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
            displayOrientation += 90;
        }
        TotalCaptureResult previewResult = this.mPreviewResult;
        float luxIndex;
        float adrcGain;
        // Lux index and gain are -1 before any preview result.
        if (previewResult != null) {
            luxIndex = SettingCharacteristics.getLuxIndex(previewResult);
            adrcGain = SettingCharacteristics.getAdrcGain(previewResult);
        } else {
            luxIndex = -1.0f;
            adrcGain = -1.0f;
        }
        int cameraId = this.mModuleRequester.getCameraId();
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
        float[] aeCalcInfo = SettingCharacteristics.tryGet(this.mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
        // The AE info value at index 10 is passed only when the HDR switch config is 1; otherwise
        // -1 is passed.
        int hdrSwitchValue = NTCameraConfigCenter.NT_HDRD_SWITCH == 1 && aeCalcInfo != null ? (int) aeCalcInfo[10] : -1;
        int hdrResult = this.mHdrDetectionHelper.checkHdrDetectionResult(yBuffer, uBuffer, vBuffer,
                image.getWidth(), image.getHeight(), image.getPlanes()[0].getRowStride(),
                image.getPlanes()[1].getRowStride(), displayOrientation, luxIndex, adrcGain, -1.0f, cameraId,
                !checkHdrEnable(), hdrSwitchValue);
        // Detection still runs, told that HDR is disabled, but a disabled state forces the result
        // to 0 before it is handled.
        if (!checkHdrEnable()) {
            hdrResult = 0;
        }
        this.mHdrDetectionHelper.handleHdrResult(mModuleReference.getSettingProxy(), hdrResult);
        this.mDetectedHdr = hdrResult > 0;
    }

    /**
     * HDR is allowed only when the EV is below half a stop in magnitude and no filter is set.
     * Example with a 1/6 step: EV index 2 gives 0.33 and allows it, while index 3 gives 0.5 and
     * does not.
     */
    private boolean checkHdrEnable() {
        boolean enable = false;
        try {
            int evValue = mModuleReference.getFeatureManager().getEvValue();
            Rational step = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            if (Math.abs((float) (evValue * step.getNumerator()) / step.getDenominator()) < 0.5
                    && this.mModuleRequester.getFilterId() <= 0) {
                enable = true;
            }
        } catch (Exception e) {
            // treated as hdr disabled
        }
        return enable;
    }

    /**
     * Destroys both cached engines only when a release was requested and no capture task is
     * pending; otherwise it only logs, leaving the engines for the next shot.
     */
    private void releaseCapturePP() {
        if (this.isNeedReleasePPEngine.get() && this.mPendingTaskNumber.get() == 0) {
            LogUtil.e(TAG, "releaseCapturePP ppEngineHRD: " + this.ppEngineHDR + ",ppEngineNormal:" + this.ppEngineNormal);
            LogUtil.d(TAG, "releaseCapturePP");
            ICapturePPEngine normalEngine = this.ppEngineNormal;
            if (normalEngine != null) {
                normalEngine.destroy();
                this.ppEngineNormal = null;
            }
            ICapturePPEngine hdrEngine = this.ppEngineHDR;
            if (hdrEngine != null) {
                hdrEngine.destroy();
                this.ppEngineHDR = null;
            }
        } else {
            LogUtil.d(TAG, "Abort release, isNeedReleasePPEngine:" + this.isNeedReleasePPEngine.get() + ",mPendingBokehTaskNumber:" + this.mPendingTaskNumber.get());
        }
    }

    /**
     * Reuses the cached engine of the requested kind; otherwise creates one, loads calibration
     * data and initialises it. A nonzero init result destroys the engine and returns null, while a
     * new engine clears the release request. Exceptions are logged, and the engine found or
     * created so far is returned.
     */
    private ICapturePPEngine createCapturePP(boolean hdr) {
        ICapturePPEngine engine = null;
        try {
            if (hdr) {
                engine = this.ppEngineHDR;
            } else {
                engine = this.ppEngineNormal;
            }
            if (engine == null) {
                engine = ArcSoftPPEngine.createCapturePP(hdr ? CaptureMode.Hdr : CaptureMode.Default);
                getCalibrationData();
                if (engine.init(this.mCalibrationData) != 0L) {
                    engine.destroy();
                    return null;
                }
                if (hdr) {
                    this.ppEngineHDR = engine;
                } else {
                    this.ppEngineNormal = engine;
                }
                this.isNeedReleasePPEngine.set(false);
            }
            LogUtil.e(TAG, "createCapturePP: " + engine + " hdr:" + hdr);
        } catch (Exception e) {
            LogUtil.e(TAG, "processCaptureImage: ", e);
        }
        return engine;
    }

    /**
     * Builds the depth photo. The date is the thumbnail timestamp when one is set, else the
     * current time; it returns null if the attribute could not be built.
     */
    private JpegData addDualPhotoToStorage(DualPortraitSaver saver, MakerNote makerNote) {
        StoragePacket photoStoragePacket = mModuleReference.getStorageProxy().getPhotoStoragePacket();
        BokehEngineParam bokehParam = (BokehEngineParam) saver.getBokehParam();
        LogUtil.i(TAG, "E");
        long timeStamp = saver.getTimeStamp();
        photoStoragePacket.mDate = timeStamp > 0L ? saver.getTimeStamp() : System.currentTimeMillis();
        SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        photoStoragePacket.mLocation = settingProxy.getCurLocation();
        photoStoragePacket.isSecure = settingProxy.isSecureCamera();
        // The refocus description and the bokeh JPEG are the packet's main content, and the custom
        // attribute carries the depth data.
        photoStoragePacket.mDescription = "refocus";
        photoStoragePacket.mJpegData = bokehParam.jpegBokehData;
        int sourceWidth = saver.getSourceWidth();
        photoStoragePacket.mWidth = sourceWidth;
        int sourceHeight = saver.getSourceHeight();
        photoStoragePacket.mHeight = sourceHeight;
        photoStoragePacket.mFilterId = saver.getFilterId();
        photoStoragePacket.mMakerNote = makerNote;
        BokehPhotoAttribute attribute = buildBokehPacket(saver, bokehParam, sourceWidth, sourceHeight);
        if (attribute == null) {
            LogUtil.w(TAG, "addDualDualPhotoToStorage warning CustomAttribute is null, cancel current dual save");
            return null;
        }
        photoStoragePacket.mCustomAttribute = attribute;
        LogUtil.i(TAG, "addImage");
        long startTime = SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT ? System.currentTimeMillis() : 0L;
        JpegData jpegData = doGoogleXmpJpeg(photoStoragePacket, saver.getSensorPhysicalSize(), saver.getWatermark(), sourceWidth, sourceHeight);
        if (SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT) {
            LogUtil.i(TAG, "Performance_JNIDualBokeh_XmpJpeg_CapProcTime:" + (System.currentTimeMillis() - startTime));
        }
        return jpegData;
    }

    /**
     * Fills the refocus info with the focus point, the depth map size and format, the depth range
     * 0 to 255 and the current bokeh level; a failure part way is logged, and the attribute is
     * returned as far as it was filled.
     */
    private BokehPhotoAttribute buildBokehPacket(DualPortraitSaver saver, BokehEngineParam bokehParam, int jpegWidth, int jpegHeight) {
        BokehPhotoAttribute attribute = null;
        try {
            attribute = new BokehPhotoAttribute();
            // mDualBokehData is a one-byte array; the depth data travels in mResult instead.
            attribute.mDualBokehData = new byte[]{0};
            attribute.mTotalCaptureResult = saver.getTotalCaptureResult();
            attribute.mProcessType = 1;
            attribute.bokehParam = bokehParam;
            RefocusInfo info = new RefocusInfo();
            info.setX(bokehParam.point.x);
            info.setY(bokehParam.point.y);
            info.setAlgoType(1);
            info.setDepthWidth(bokehParam.depth.getOffscreen().getWidth());
            info.setDepthHeight(bokehParam.depth.getOffscreen().getHeight());
            // The depth row pitch is set to the depth map width.
            info.setDepthPitch0(bokehParam.depth.getOffscreen().getWidth());
            info.setFormat(bokehParam.depth.getOffscreen().getFormat());
            info.setNear(0);
            info.setFar(255);
            info.setLevel(this.mBokehLevel);
            info.setMime(1);
            attribute.mResult = new Result(info, null, null, bokehParam.depth.getGDepthData(), bokehParam.depth.getExtraInfoData());
            attribute.mResult.setJpegWidth(jpegWidth);
            attribute.mResult.setJpegHeight(jpegHeight);
            attribute.mDualBokehOrientation = saver.getCaptureOrientation();
        } catch (Exception e) {
            LogUtil.w(TAG, "buildBokehPacket warning:" + e.toString());
        }
        return attribute;
    }

    /**
     * Builds XMP depth metadata from the result with the bokeh and original JPEGs, writes EXIF
     * into the bokeh JPEG, then merges both into one depth photo, which also becomes packet.mData.
     * If building the metadata fails, null metadata is passed on.
     */
    private JpegData doGoogleXmpJpeg(StoragePacket packet, SizeF sensorPhysicalSize, int watermark, int width, int height) {
        CameraPerformanceTestFile.BeginTrace("dual step 3. xmpBuildTask");
        BokehPhotoAttribute customAttribute = (BokehPhotoAttribute) packet.mCustomAttribute;
        Result result = customAttribute.mResult;
        BokehEngineParam bokehParam = (BokehEngineParam) customAttribute.bokehParam;
        int dualBokehOrientation = customAttribute.mDualBokehOrientation;
        XMPMeta[] metas;
        try {
            result.setBokehJpg(bokehParam.jpegBokehData);
            result.setOriginJpg(bokehParam.jpegOriginData);
            metas = GDepth.builderGdepthXmpMete(result, dualBokehOrientation);
        } catch (Exception e) {
            LogUtil.w(TAG, "build error:", e);
            metas = null;
        }
        CameraPerformanceTestFile.endTrace("dual step 3. xmpBuildTask");
        CameraPerformanceTestFile.BeginTrace("dual step 4. createDualJpeg");
        byte[] dualJpeg = createDualJpeg(packet, bokehParam, sensorPhysicalSize, watermark);
        CameraPerformanceTestFile.endTrace("dual step 4. createDualJpeg");
        CameraPerformanceTestFile.BeginTrace("dual step 5 final. createGoogleDualJpeg");
        byte[] depthPhoto = GDepth.makeDepthPhoto(dualJpeg, metas);
        CameraPerformanceTestFile.endTrace("dual step 5 final. createGoogleDualJpeg");
        packet.mData = depthPhoto;
        return new JpegData(depthPhoto, width, height);
    }

    /**
     * Writes EXIF, the refocus_ok tag, location, capture result and maker note into the bokeh
     * JPEG; on any failure the original JPEG is returned instead.
     */
    private byte[] createDualJpeg(StoragePacket packet, BokehEngineParam param, SizeF sensorPhysicalSize, int watermark) {
        BokehPhotoAttribute customAttribute = (BokehPhotoAttribute) packet.mCustomAttribute;
        try {
            MakerNote makerNote = packet.mMakerNote;
            return JpegData.addExifMessage(param.jpegBokehData, packet.mDate, 0, false, "refocus_ok", packet.mLocation,
                    customAttribute.mTotalCaptureResult, makerNote.build());
        } catch (Exception e) {
            LogUtil.w(TAG, "createBokehJpeg error:" + e.toString());
            return customAttribute.mResult.getOriginJpg();
        }
    }

    /**
     * Converts an image to NV21 and then to JPEG. A 4000x3000 image needs a 4000 * 3000 * 3 / 2 =
     * 18,000,000-byte buffer, and the nanosecond timestamp is divided by 1000.
     */
    private JpegData getYuvPhoto(Image image, int orientation, int requestedWidth, int requestedHeight) {
        int width = image.getWidth();
        int height = image.getHeight();
        long timeStamp = image.getTimestamp() / 1000L;
        byte[] nv21 = new byte[width * height * 3 / 2];
        SubModeUtil.imageToNV21(image, nv21);
        return convertYuvToJpeg(nv21, width, height, orientation, timeStamp);
    }

    /**
     * EXIF gets the current time, the given orientation and the location.
     */
    private JpegData convertYuvToJpeg(byte[] nv21, int width, int height, int orientation, long timeStamp) {
        byte[] jpeg = SubModeUtil.nv21ToJpeg(nv21, width, height);
        JpegData jpegData = new JpegData(jpeg, timeStamp, width, height);
        jpegData.addExifMessage(System.currentTimeMillis(), orientation, getLocation(), null);
        return jpegData;
    }

    /**
     * MFNR is on only when the caller enables it and the preference is on. With a result, the
     * night scene key is set to LLHDR or NONE; noise reduction follows mfnrOn, and above lux index
     * 380 tuning hint 33 is added. Unknown vendor keys are logged.
     */
    private void configMFNR(boolean isNight, CaptureRequest.Builder builder, CaptureResult result, String sessionId, boolean enable) {
        boolean mfnrOn = enable && "on".equals(getPreferenceValueForKey("pref_photo_mfnr_key"));
        try {
            if (mfnrOn && result != null) {
                if (isNight) {
                    builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
                } else {
                    builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
                }
            }
            if (ProductConfig.isMTK) {
                SettingCharacteristics.trySet(builder, SettingCharacteristics.NT_BOKEH_MFNR_REQUEST, mfnrOn ? 1 : 0);
            }
            LogUtil.i(TAG, "configMFNR: ++++++++ " + mfnrOn);
            SettingCharacteristics.setNoiseReduction(builder, mfnrOn);
            if (mfnrOn && SettingCharacteristics.getLuxIndex(result) > 380.0f) {
                SettingCharacteristics.trySetHintForCustomTuning(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 33);
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "capture can`t find vendor tag: ", e);
        }
    }

    @Override
    public boolean isModeAllowPreviewPhoto() {
        LogUtil.d(TAG, "isModeAllowPreviewPhoto: " + this.mShot2SeeAllowPreview);
        return this.mShot2SeeAllowPreview;
    }

    /**
     * Loads once, trying the characteristic key first and then the calibration file when the key
     * gave nothing.
     */
    private void getCalibrationData() {
        if (this.mCalibrationData == null) {
            CameraCharacteristics characteristics = mModuleReference.getSettingProxy().getCameraCharacteristics();
            try {
                this.mCalibrationData = characteristics.get(NT_DUAL_CALI_DATA);
                LogUtil.i(TAG, "HAL cali_data:" + this.mCalibrationData.length);
            } catch (Exception e) {
                LogUtil.i(TAG, "configOutputStream: ", e);
            }
            try {
                byte[] moduleInfo = characteristics.get(QC_DUAL_MODULE_INFO);
                LogUtil.i(TAG, "module info length:" + moduleInfo.length + ", info[0]:" + (int) moduleInfo[0]);
            } catch (Exception e) {
                // module info is only logged
            }
        }
        if (this.mCalibrationData == null) {
            FileInputStream stream = null;
            try {
                File file = new File(CALIBRATION_PATH);
                // The buffer is sized from the file length before the file is opened.
                this.mCalibrationData = new byte[(int) file.length()];
                stream = new FileInputStream(file);
                LogUtil.i(TAG, "read calibrationData length:" + stream.read(this.mCalibrationData));
            } catch (IOException e) {
                LogUtil.e(TAG, "e:" + e.toString());
            } finally {
                Util.closeSilently(stream);
            }
        }
    }

    /**
     * Compresses the whole frame at quality 95 and returns null if compression fails.
     */
    private static byte[] nv21ToJpeg(byte[] nv21, int width, int height, int[] strides) {
        YuvImage image = new YuvImage(nv21, 17, width, height, strides);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (!image.compressToJpeg(new Rect(0, 0, width, height), 95, stream)) {
            Util.closeSilently(stream);
            LogUtil.e(TAG, "compress to jpeg fail... ");
            return null;
        }
        byte[] jpeg = stream.toByteArray();
        Util.closeSilently(stream);
        return jpeg;
    }

    /**
     * Same as the other overload, but takes the frame bounds from the YuvImage.
     */
    private static byte[] nv21ToJpeg(YuvImage image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (!image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 95, stream)) {
            Util.closeSilently(stream);
            LogUtil.e(TAG, "compress to jpeg fail... ");
            return null;
        }
        byte[] jpeg = stream.toByteArray();
        Util.closeSilently(stream);
        return jpeg;
    }

    /**
     * Writes the bytes to dir/fileName, creating the directory and replacing any existing file. A
     * null array or a directory that cannot be created writes nothing, and I/O errors are printed.
     */
    private static void saveData(byte[] data, String dirPath, String fileName) {
        if (data == null) {
            return;
        }
        File dir = new File(dirPath);
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        File file = new File(dir, fileName);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            stream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends the text with a newline, so repeated calls with one name grow the same file; the
     * stream is closed even on error.
     */
    public static void saveTextData(String text, String dirPath, String fileName) {
        if (text == null) {
            return;
        }
        File dir = new File(dirPath);
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        File file = new File(dir, fileName);
        try (PrintStream stream = new PrintStream(new FileOutputStream(file, true))) {
            stream.println(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: with reduce level 1, 37 becomes 25, 25 becomes 12, 12 becomes 8 and 50 stays 50;
     * with level 2, 50 becomes 37, 37 becomes 18, 25 becomes 12 and 12 becomes 8. Other levels,
     * and other reduce settings, pass through unchanged.
     */
    private int convertBokehLevel(int level) {
        int reduceLevel = this.reduceBokehLevel;
        if (reduceLevel == 1) {
            if (level == 37) {
                level = 25;
            } else if (level == 25) {
                level = 12;
            } else if (level == 12) {
                level = 8;
            }
        } else if (reduceLevel == 2) {
            if (level == 50) {
                level = 37;
            } else if (level == 37) {
                level = 18;
            } else if (level == 25) {
                level = 12;
            } else if (level == 12) {
                level = 8;
            }
        }
        LogUtil.d(TAG, "convertBokehLevel: " + level);
        return level;
    }

    /**
     * Maps the preference level to an aperture label, with the highest level at the first entry.
     * Example with 11 entries: level 50 gives round(0.5 * 10) = 5, level 100 gives 0, and level 0
     * gives 10.
     */
    private String calculatePortraitUiLevel() {
        int index = Math.round((1.0f - Integer.parseInt(getPreferenceValueForKey("pref_bokeh_level_key")) / 100.0f)
                * (this.mBokehApertureData.length - 1));
        return this.mBokehApertureData[index];
    }

    /**
     * Carries what the completion callback has from the Bokeh node into storage: depth data,
     * engine Param, focus point, timestamp, HDR flag and both JPEGs. The outer class reads the
     * fields directly.
     */
    private static class BokehEngineParam {
        private final ArcSoftGDepthData depth;
        private final Param param;
        private final Point point;
        private final String timeStamp;
        private final boolean hdr;
        private final byte[] jpegBokehData;
        private final byte[] jpegOriginData;

        BokehEngineParam(MASVLOffscreen offscreen, ArcSoftGDepthData depth, Param param, Point point, String timeStamp, boolean hdr, byte[] jpegBokehData, byte[] jpegOriginData) {
            this.depth = depth;
            this.param = param;
            this.point = point;
            this.timeStamp = timeStamp;
            this.hdr = hdr;
            this.jpegBokehData = jpegBokehData;
            this.jpegOriginData = jpegOriginData;
        }
    }

    /**
     * Runs on the BokehDisplay thread and holds the mode weakly; once the mode is collected, every
     * message does nothing.
     */
    private class BokehDisHandler extends Handler {
        private static final int DUAL_DISPLAY = 1;
        private static final int DUAL_INITIAL = 0;
        private static final int DUAL_RELEASE = 2;
        private final WeakReference<BokehMode> mDualMode;

        public BokehDisHandler(Looper looper, BokehMode model) {
            super(looper);
            this.mDualMode = new WeakReference<>(model);
        }

        @Override
        public void handleMessage(Message msg) {
            BokehMode model = this.mDualMode.get();
            if (model == null) {
                LogUtil.i(TAG, "pTHis is null");
                return;
            }
            int what = msg.what;
            // Rebuilds the preview side: destroys any old preview engine, sets up beauty, reads
            // the minimum focus distance and HDR setting, then creates the engine for the
            // configured bokeh version and initialises it with calibration data. An unknown
            // version throws.
            if (what == DUAL_INITIAL) {
                if (model.mPreviewPP != null) {
                    model.mPreviewPP.destroy();
                    model.mPreviewPP = null;
                }
                BeautyShotUtil.Init();
                Float minFocusDistance = model.mModuleReference.getSettingProxy().getCameraCharacteristics().get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                if (minFocusDistance == null) {
                    LogUtil.w(TAG, "getMinDistance fail, min distance is 0!");
                    minFocusDistance = 1.0f;
                }
                model.mMinFocusDistance = minFocusDistance;
                String hdrMode = model.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key");
                model.mHdrOn = "on".equals(hdrMode);
                model.mHdrForce = "force".equals(hdrMode);
                // HDR detection is initialised only when the HDR setting is on or force.
                if (model.mHdrOn || model.mHdrForce) {
                    LogUtil.i(TAG, "HdrDetectionUtil init");
                    BokehMode.this.mHdrDetectionHelper.init();
                }
                // Local tuning supplies every beauty parameter; otherwise the preference level is
                // set with the other parameters at 0.
                if (PluginConfigParser.isLocalTuning) {
                    PluginDepot.BeautyShotParameter param = PluginConfigParser.getInstance().getBeautyShotParam(model.mModuleRequester.getCameraId());
                    BeautyShotUtil.InitParams(param.skinBrighten, param.skinSoften, param.eyeEnlargement, param.faceShrink, param.lipBeauty, param.deBlemish, param.dePouch, param.noseHighlight, BokehMode.this.isFrontCam());
                } else {
                    BeautyShotUtil.InitParams(0, model.mBeautyLevel, 0, 0, 0, BokehMode.this.isFrontCam());
                }
                if (model.mPreviewPP == null) {
                    if (ProductConfig.getSupportDualBokehVersion == 1) {
                        ArcSoftPPEngine.init(model.mModuleReference.getAppContext());
                        // The preview and capture dump properties choose which engine dumps, and
                        // logging, are switched on.
                        if (BokehMode.DUAL_ARC_PREVIEW_PROP && BokehMode.DUAL_ARC_CAPTURE_PROP) {
                            ArcSoftPPEngine.openLog();
                            ArcSoftPPEngine.dump(true, true, true);
                        } else if (BokehMode.DUAL_ARC_PREVIEW_PROP) {
                            ArcSoftPPEngine.openLog();
                            ArcSoftPPEngine.dump(true, true, false);
                        } else if (BokehMode.DUAL_ARC_CAPTURE_PROP) {
                            ArcSoftPPEngine.openLog();
                            ArcSoftPPEngine.dump(true, false, true);
                        } else {
                            ArcSoftPPEngine.dump(false, false, false);
                        }
                        model.mPreviewPP = ArcSoftPPEngine.createPreviewPP();
                    } else if (ProductConfig.getSupportDualBokehVersion == 2) {
                        model.mPreviewPP = new DualPreviewJni();
                    } else {
                        throw new RuntimeException("Unknow DualBokehVersion :" + ProductConfig.getSupportDualBokehVersion);
                    }
                    model.getCalibrationData();
                    long ret;
                    if (BokehMode.this.mPreviewPP != null) {
                        ret = model.mPreviewPP.init(model.mCalibrationData);
                    } else {
                        ret = -1L;
                    }
                    LogUtil.i(TAG, "preview init result code: " + ret);
                    // Frames reach the engine only if init returned 0.
                    model.mAlgoEngineInitialized = ret == 0L;
                }
            } else if (what == DUAL_DISPLAY) {
                // Pairs are peeked, processed and then polled, so the frames still count against
                // the queue limits while they are processed. processPreviewAlgorithm takes over
                // the references, so the polled items are not decremented again; an empty queue
                // leaves the message with nothing to do.
                ImageReaderReference.ImageReference master = model.mPreviewMasterImageQueue.peek();
                ImageReaderReference.ImageReference slave = model.mPreviewSlaveImageQueue.peek();
                if (master != null && slave != null) {
                    model.processPreviewAlgorithm(master, slave);
                    model.mPreviewMasterImageQueue.poll();
                    model.mPreviewSlaveImageQueue.poll();
                }
            } else if (what == DUAL_RELEASE) {
                try {
                    LogUtil.i(TAG, "start to release write image");
                    synchronized (model) {
                        if (model.mMasterImage != null) {
                            model.mMasterImage.decrement();
                        }
                        model.mMasterImage = null;
                        if (model.mSlaveImage != null) {
                            model.mSlaveImage.decrement();
                            model.mSlaveImage = null;
                        }
                    }
                    while (true) {
                        ImageReaderReference.ImageReference imageReference = model.mPreviewMasterImageQueue.poll();
                        if (imageReference == null) {
                            break;
                        }
                        imageReference.decrement();
                    }
                    while (true) {
                        ImageReaderReference.ImageReference imageReference2 = model.mPreviewSlaveImageQueue.poll();
                        if (imageReference2 == null) {
                            break;
                        }
                        imageReference2.decrement();
                    }
                    model.mDualYuvPreview.release();
                    if (model.mImageWriter != null) {
                        model.mImageWriter.close();
                        model.mImageWriter = null;
                    }
                    LogUtil.i(TAG, "end to release write image");
                } catch (Exception e) {
                    LogUtil.w(TAG, "closeMode warning:" + e.toString());
                }
                YuvConverter.getInstance().Release();
                LogUtil.i(TAG, "end to close preview images");
                // Requests capture engine release, which happens now only if no task is pending,
                // then quits the three threads.
                BokehMode.this.isNeedReleasePPEngine.set(true);
                BokehMode.this.releaseCapturePP();
                model.unInitHandler();
            }
        }
    }
}
