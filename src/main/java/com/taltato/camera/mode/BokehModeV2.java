/*
 * Runs a dual-camera bokeh photo mode. It streams paired main and sub YUV preview frames and feeds
 * a dual YUV still-capture output; depending on static debug flags, preview is drawn by a
 * TexturePreview, by raw side-by-side YUV drawing, or by a software pipeline. In the software
 * pipeline, frames from the two cameras arrive on their own handler threads and are paired through
 * two bounded queues. A dedicated display thread then runs HDR detection, optional beauty and the
 * preview depth engine before passing the main frame through an FPS stabilizer to an ImageWriter.
 * A shutter press submits a burst whose images and results feed an AlgoPostTask with a Bokeh node,
 * and any returned depth data is wrapped with GDepth XMP and EXIF into a refocusable JPEG.
 */
package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.OutputConfiguration;
import android.opengl.Matrix;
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
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.PreviewFpsStabilizer;
import com.taltato.camera.pipeline.boost.CpuScheduler;
import com.taltato.camera.pipeline.node.BaseAlgoNode;
import com.taltato.camera.pipeline.node.BokehNode;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.submode.util.DualPortraitSaver;
import com.taltato.cameracore.context.module.usecase.DualYuvImageCapture;
import com.taltato.cameracore.context.module.usecase.DualYuvPreview;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.ImageWriterReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.glcontext.glrender.DrawFrameListener;
import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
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
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.Util;
import com.taltato.common.utils.VendorTagUtil;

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
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lifecycle order the code relies on: onCreate starts the handler threads; each session then runs
 * configOutputStream, createPreviewRequestBuilder, configPreview and onSessionConfigured; teardown
 * goes through onDestroy or onCameraSyncRelease, which post DUAL_RELEASE to the display thread and
 * join it.
 */
public class BokehModeV2 extends AbstractModeImpl {

    private static final String TAG = "BokehModeV2";

    /**
     * Debug system-property keys. Their boolean values are copied into the SUPPORT_* statics each
     * time an instance is constructed, so a changed property takes effect at the next instance.
     */
    private static final String DUAL_HAL_DRAW_PROP = "com.taltato.camera.hal.draw";
    private static final String DUAL_YUV_DRAW_PROP = "com.taltato.camera.yuv.draw";
    private static final String DUAL_PREVIEW_YUV_DUMP_PROP = "com.taltato.camera.dualbokeh.preview.dump";
    private static final String DUAL_BOKEH_PREVIEW_PERFORMANCE_PROP =
            "com.taltato.camera.performance.dualbokeh.preview";
    private static final String DUAL_BOKEH_CAPTURE_PERFORMANCE_PROP =
            "com.taltato.camera.performance.dualbokeh.capture";
    /**
     * Vendor characteristic keys read in getCalibrationData. Only the dual calibration blob is
     * kept; the module info array is read just to log its length and first byte.
     */
    private static final CameraCharacteristics.Key<byte[]>
            QC_DUAL_MODULE_INFO = new CameraCharacteristics.Key<>("org.quic.camera.fuse.number", byte[].class);
    private static final CameraCharacteristics.Key<byte[]> NT_DUAL_CALI_DATA = new CameraCharacteristics.Key<>("com.taltato.camera.dualCal.data", byte[].class);
    /**
     * Static, so the most recently constructed instance decides them for every instance. HAL_DRAW
     * hands preview to TexturePreview. YUV_DRAW skips the depth engine and draws the latest raw
     * main and sub frames as two half-size tiles.
     */
    private static boolean SUPPORT_DUAL_HAL_DRAW = false;
    private static boolean SUPPORT_DUAL_YUV_DRAW = false;
    private static boolean SUPPORT_DUAL_PREVIEW_YUV_DUMP = false;
    private static boolean SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT = false;
    private static boolean SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT = false;

    /**
     * Read once at class load, unlike the SUPPORT_* flags. In DUAL_INITIAL they choose which
     * engine log and dump switches are turned on.
     */
    private static final boolean DUAL_ARC_PREVIEW_PROP = SystemProperties.getBoolean("com.taltato.camera.arc.preview.dump", false);
    private static final boolean DUAL_ARC_CAPTURE_PROP = SystemProperties.getBoolean("com.taltato.camera.arc.capture.dump", false);

    /**
     * Fallback calibration file. It is read only when the calibration characteristic yields no
     * array.
     */
    private static final String CALIBRATION_PATH = "/vendor/etc/camera/bokeh_caldata_uw.bin";
    /**
     * Text template for the metadata file written next to preview dumps. processPreviewAlgorithm
     * fills its integer fields in order with String.format.
     */
    private static final String DUAL_METADATA_INFO = "[0]\n" +
            "ptFocus_x=%d\n" +
            "ptFocus_y=%d\n" +
            "i32ImgDegree=%d\n" +
            "CameraRoll=%d\n" +
            "i32BlurIntensity=%d\n" +
            "i32ShineThres=%d\n" +
            "i32ShineLevel=%d\n" +
            "i32MainWidth_CropNoScale=%d\n" +
            "i32MainHeight_CropNoScale=%d\n" +
            "i32AuxWidth_CropNoScale=%d\n" +
            "i32AuxHeight_CropNoScale=%d\n" +
            "faceNum=%d\n";

    /**
     * Only one of these two preview use cases is configured and driven, chosen by
     * SUPPORT_DUAL_HAL_DRAW at each call site.
     */
    private final TexturePreview mTexturePreview;
    private final DualYuvPreview mDualYuvPreview;

    private final HdrDetectionHelper mHdrDetectionHelper;

    /**
     * Written on the display thread in DUAL_INITIAL from the pref_hdr_d_key preference. It only
     * decides whether HdrDetectionHelper.init runs.
     */
    private boolean mHdrOn;
    /**
     * Stored after convertBokehLevel. A value of 0 makes preview skip the depth engine and skip
     * the beautified copy buffer.
     */
    private int mBokehLevel;
    private int mBeautyLevel;
    private int mShineThreshold;
    private int mShineLevel;
    private DualYuvImageCapture mDualYuvCapture;
    /**
     * Direct buffer reused across preview frames to hold the beautified Y+chroma copy. It is
     * replaced only when a frame needs more bytes than its capacity, so it never shrinks.
     */
    private ByteBuffer mTmpBuffer;

    /**
     * Loaded lazily by getCalibrationData and shared by both preview and capture engine init. Once
     * it is non-null it is never reloaded.
     */
    private byte[] mCalibrationData;
    /**
     * Three handler threads are created in initHandler: main and sub preview callbacks run on the
     * first two, and every algorithm step and release runs serially on the display handler.
     */
    private Handler mMainPreviewHandler;
    private Handler mSubPreviewHandler;
    private BokehDisHandler mBokehDisplayHandler;
    /**
     * Created, destroyed and used only on the display thread, in DUAL_INITIAL, DUAL_DISPLAY and
     * unInitHandler via DUAL_RELEASE.
     */
    private IPreviewPPEngine mPreviewPP;
    /**
     * Cleared on each session configuration and set by DUAL_INITIAL only when the preview engine's
     * init returns 0. While it is false, and neither draw flag is set, main frames bypass the
     * pairing queues.
     */
    private boolean mAlgoEngineInitialized;

    /**
     * Latest pair kept for the YUV_DRAW path. Each field owns one reference, decremented when
     * replaced or released. All access is under this object's monitor so the GL draw never reads
     * an image being released.
     */
    private ImageReaderReference.ImageReference mMasterImage;
    private ImageReaderReference.ImageReference mSlaveImage;
    /**
     * Created once in configPreview for the pure software path. It feeds processed main frames to
     * the preview SurfaceTexture and is closed in DUAL_RELEASE.
     */
    private ImageWriterReference mImageWriter;

    /**
     * Set as the last step of onSessionConfigured and cleared when the picture size preference
     * changes. Preview frames that arrive while it is false are released unprocessed.
     */
    private boolean mSessionConfigCompleted;
    /**
     * Crop-region width from the latest preview result. It is the denominator that scales face
     * coordinates into preview-image pixels.
     */
    private int mSensorWidth;
    /**
     * Largest face of the latest preview result, or the sentinel (-1,-1,-1,-1) when there is none.
     * The sentinel has zero width and height, which processPreviewAlgorithm turns into focus
     * (-1,-1).
     */
    private Rect mMaxFace = new Rect();
    /**
     * Each queue holds at most 5 frames; when offer fails because a queue is full, the frame's
     * reference is released at once. Pairs are formed purely by arrival order in the two queues.
     */
    private final LinkedBlockingQueue<ImageReaderReference.ImageReference> mPreviewMasterImageQueue = new LinkedBlockingQueue<>(5);
    private final LinkedBlockingQueue<ImageReaderReference.ImageReference> mPreviewSlaveImageQueue = new LinkedBlockingQueue<>(5);
    /**
     * Overwritten by every completed capture result, so after a burst it holds the last frame's
     * result. That result supplies the EXIF of the refocus JPEG.
     */
    TotalCaptureResult mTotalCaptureResult;
    /**
     * Becomes false once pref_camera_module_key switches away from "bokeh". While false, preview
     * request updates from this mode are skipped.
     */
    private boolean mIsStillInBokehMode = true;
    /**
     * Written by processHDRAlgorithm on the display thread and read at shutter time as the first
     * HDR condition.
     */
    private boolean mDetectedHdr;
    /**
     * Latest preview result, read for lux, ADRC gain, faces, ISO and custom AE info by both
     * preview and capture code.
     */
    private TotalCaptureResult mPreviewResult;

    /**
     * Processed main frames pass through here before the writer. Frames it emits go to
     * enqueuePreview, and frames it discards have their reference released.
     */
    private final PreviewFpsStabilizer<ImageReaderReference.ImageReference> mPreviewFpsStabilizer = new PreviewFpsStabilizer<>();
    /**
     * Starts true, turns false when a capture engine is created, and is set true again only by
     * DUAL_RELEASE. Cached capture engines are therefore kept between shots and destroyed only
     * after release.
     */
    private final AtomicBoolean isNeedReleasePPEngine = new AtomicBoolean(true);
    /**
     * Count of bokeh tasks in flight. It is incremented before the burst is submitted and
     * decremented on completion, cancellation or a failed submit. While it is above zero, preview
     * asks the engine for depthOn 0.
     */
    private final AtomicInteger mPendingTaskNumber = new AtomicInteger(0);
    /**
     * Token set read by optimizeCapturePerformance to decide when the preview frame-rate cap can
     * be lifted.
     */
    private final Set<String> mCaptureSessions = new CopyOnWriteArraySet<>();
    /**
     * Cleared at each shutter press and set once the one-shot preview thumbnail has been stored.
     * isModeAllowPreviewPhoto reports it.
     */
    private boolean mShot2SeeAllowPreview;

    /**
     * acquireLatestImage drops older pending frames so preview keeps up. Exceptions are logged
     * here so one bad frame does not end the callback.
     */
    private final YuvPreview.OnImageAvailableListener mMainPreviewYuvListener = reader -> {
        ImageReaderReference.ImageReference image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            processPreviewImage(image, true);
        } catch (Exception e) {
            LogUtil.w(TAG, "processPreviewImage: Main", e);
        }
    };
    private final YuvPreview.OnImageAvailableListener mSubPreviewYuvListener = reader -> {
        ImageReaderReference.ImageReference image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            processPreviewImage(image, false);
        } catch (Exception e) {
            LogUtil.w(TAG, "processPreviewImage: Sub", e);
        }
    };

    /**
     * Reads the debug flags fresh for this instance and wires the stabilizer. The logged levels
     * are still 0 here because onSessionConfigured fills them later.
     */
    public BokehModeV2(int modeId,
                       IModuleReference moduleReference,
                       IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mDualYuvPreview = new DualYuvPreview(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 30);
        LogUtil.i(TAG, "the init bokeh level:" + mBokehLevel + ", and beauty level:" + mBeautyLevel);
        mHdrDetectionHelper = new HdrDetectionHelper(moduleReference, moduleRequester);

        SUPPORT_DUAL_HAL_DRAW = SystemProperties.getBoolean(DUAL_HAL_DRAW_PROP, false);
        SUPPORT_DUAL_YUV_DRAW = SystemProperties.getBoolean(DUAL_YUV_DRAW_PROP, false);
        SUPPORT_DUAL_PREVIEW_YUV_DUMP = SystemProperties.getBoolean(DUAL_PREVIEW_YUV_DUMP_PROP, false);
        SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT = SystemProperties.getBoolean(DUAL_BOKEH_PREVIEW_PERFORMANCE_PROP, false);
        SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT = SystemProperties.getBoolean(DUAL_BOKEH_CAPTURE_PERFORMANCE_PROP, false);

        mPreviewFpsStabilizer.setOnPreviewUpdateListener(new PreviewFpsStabilizer.OnPreviewUpdateListener<ImageReaderReference.ImageReference>() {
            @Override
            public void onFrameUpdate(ImageReaderReference.ImageReference val) {
                enqueuePreview(val);
            }

            @Override
            public void onFrameRemoved(ImageReaderReference.ImageReference val) {
                val.decrement();
            }
        });
    }

    /**
     * Builds the output list: preview outputs first, then the dual YUV capture outputs. A capture
     * use case from an earlier session is released on the CapturePostProcessingCenter thread
     * rather than inline, and the new one replaces it only after its outputs are configured.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture st, Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
        List<OutputConfiguration> objects = new ArrayList<>();

        if (null != mDualYuvCapture) {
            CapturePostProcessingCenter.getInstance().post(mDualYuvCapture::release);
        }
        DualYuvImageCapture dualYuvCapture = new DualYuvImageCapture(
                mModuleReference,
                mModuleRequester,
                ImageFormat.YUV_420_888,
                AlgoPolicy.MAX_YUV_BUFFER,
                true);
        if (SUPPORT_DUAL_HAL_DRAW) {
            mTexturePreview.configOutputStream(objects, st, previewSize, builder);
        } else {
            mDualYuvPreview.configOutputStream(objects, st, previewSize, builder);
        }
        dualYuvCapture.configOutputStream(objects, st, pictureSize, builder);
        mDualYuvCapture = dualYuvCapture;

        // Caps the save queue at 10 entries while this mode is active; onDestroy resets it to -1.
        mModuleReference.getStorageProxy().setSaveQueueLimit(10);
        builder.set(CaptureRequest.CONTROL_EXTENDED_SCENE_MODE,
                CaptureRequest.CONTROL_EXTENDED_SCENE_MODE_BOKEH_STILL_CAPTURE);

        // The vendor 3A-sync key can be absent; setting it then throws IllegalArgumentException,
        // which is logged so configuration continues.
        try {
            if (ProductConfig.isQCOM) {
                builder.set(SettingCharacteristics.QC_3A_SYNC, 1);
            }
        } catch (IllegalArgumentException t) {
            LogUtil.e(TAG, "configOutputStream: QC_3A_SYNC not support", t);
        }

        // The AE target FPS range comes from per-mode setting characteristics.
        // optimizeCapturePerformance later overrides it on the live preview builder.
        Range<Integer> previewFpsRange = mModuleReference.getSettingProxy()
                .getSettingCharacteristics().getAeTargetFpsRange(mModeId);
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, previewFpsRange);

        if (ProductConfig.isMTK) {
            builder.set(SettingCharacteristics.MTK_MULTI_CAM_FEATURE_MODE, 1);
        }
        return objects;
    }

    /**
     * In the software path, main and sub preview frames are delivered on the two preview handlers,
     * so initHandler must have run in onCreate first. The writer is made only when both draw flags
     * are off, and only once. The temporary Surface over the SurfaceTexture is released right
     * after the writer is built from it.
     */
    @Override
    public void configPreview(CameraCaptureSession session,
                              CaptureRequest.Builder builder,
                              List<OutputConfiguration> configurations,
                              SurfaceTexture st) {
        if (SUPPORT_DUAL_HAL_DRAW) {
            mTexturePreview.configPreview(session, builder, configurations, st);
        } else {
            mDualYuvPreview.configPreviewEx(builder, mMainPreviewYuvListener, mMainPreviewHandler, mSubPreviewYuvListener, mSubPreviewHandler);
        }
        if (!SUPPORT_DUAL_YUV_DRAW && !SUPPORT_DUAL_HAL_DRAW && mImageWriter == null) {
            Surface surface = new Surface(st);
            mImageWriter = ImageWriterReference.newInstance(surface, 4);
            surface.release();
        }
    }

    /**
     * Keeps the latest result and derives the crop width and the largest face. Faces are compared
     * with a strict less-than, so a tie keeps the earlier face. For example, with a 100x100 face
     * (area 10000) followed by a 120x80 face (area 9600), the first face wins.
     */
    @Override
    public void onPreviewCaptureCompleted(CameraCaptureSession session,
                                          CaptureRequest request,
                                          TotalCaptureResult result) {
        super.onPreviewCaptureCompleted(session, request, result);
        mPreviewResult = result;
        Rect sensorRect = result.get(CaptureResult.SCALER_CROP_REGION);
        if (sensorRect != null) {
            mSensorWidth = sensorRect.width();
        }
        Float dis = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
        Face[] facesinfo = result.get(CaptureResult.STATISTICS_FACES);
        if (facesinfo != null) {
            int tmpfaceArea = 0;
            for (Face faceinfo : facesinfo) {
                Rect rect = faceinfo.getBounds();
                int area = rect.width() * rect.height();
                if (tmpfaceArea < area) {
                    mMaxFace.set(rect);
                    tmpfaceArea = area;
                }
            }
            if (facesinfo.length == 0) {
                mMaxFace.set(-1, -1, -1, -1);
            }
        } else {
            mMaxFace.set(-1, -1, -1, -1);
        }

        // When the result reports a nonzero tuning frame count or index, both request keys are
        // reset to 0 without an immediate update. The preview is then refreshed only while the
        // mode is still bokeh, so the reset reaches the HAL.
        Integer frameCount = SettingCharacteristics.tryGet(result, SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_RESULT, 0);
        Integer frameIndex = SettingCharacteristics.tryGet(result, SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_RESULT, 0);
        if (frameCount != 0 || frameIndex != 0) {
            mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, 0, false);
            mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, 0, false);
            if (mIsStillInBokehMode) {
                mModuleRequester.updatePreview(true);
            }
        }

    }

    /**
     * In the software path, the physical cameras chosen by the zoom indicator are bound before the
     * dual preview builder is created, so both streams come from those cameras.
     */
    @Override
    public CaptureRequest.Builder createPreviewRequestBuilder(CameraDevice device) throws CameraAccessException {
        if (SUPPORT_DUAL_HAL_DRAW) {
            return super.createPreviewRequestBuilder(device);
        }
        mDualYuvPreview.setConfiguredPhysicalCameraIds(getPhyIdByZoomIndicator());
        return mDualYuvPreview.createPreviewRequestBuilder(device);
    }

    @Override
    public void onSessionConfigured(boolean isSuccess) {
        super.onSessionConfigured(isSuccess);
        LogUtil.i(TAG, "onSessionConfigured");
        // Preference values are parsed with Integer.parseInt, so a non-numeric stored value throws
        // out of this callback before any later step runs.
        mBokehLevel = convertBokehLevel(Integer.parseInt(getPreferenceValueForKey("pref_bokeh_level_key")));
        mBeautyLevel = Integer.parseInt(getPreferenceValueForKey("pref_fb_smoothskin_key"));
        mShineThreshold = Integer.parseInt(getPreferenceValueForKey("pref_dual_cam_bokeh_shine_threshold"));
        mShineLevel = Integer.parseInt(getPreferenceValueForKey("pref_dual_cam_bokeh_shine_level"));
        // Queued frames are drained and released on the display thread, so no reference is lost
        // and none is released while that thread still processes it.
        mBokehDisplayHandler.post(() -> {
            ImageReaderReference.ImageReference imageReference;
            while ((imageReference = mPreviewMasterImageQueue.poll()) != null) {
                imageReference.decrement();
            }
            while ((imageReference = mPreviewSlaveImageQueue.poll()) != null) {
                imageReference.decrement();
            }
        });
        // Cleared here on the caller's thread and set again by DUAL_INITIAL. Because the display
        // handler runs messages serially, the queue drain posted above runs before the engine is
        // rebuilt.
        mAlgoEngineInitialized = false;
        if (!SUPPORT_DUAL_HAL_DRAW && !SUPPORT_DUAL_YUV_DRAW) {
            // Until DUAL_INITIAL has run on the display thread, main frames go
            // straight to the writer.
            mBokehDisplayHandler.sendEmptyMessage(BokehDisHandler.DUAL_INITIAL);
        }
        // Used only when not paused. The existing converter is released first. The matrix flips
        // and rotates texture coordinates by 90 degrees about the centre (0.5, 0.5), applying the
        // same transform to both camera tiles.
        if (SUPPORT_DUAL_YUV_DRAW && !mIsPause) {
            YuvConverter.getInstance().Release();
            final float[] matrix = new float[16];
            Matrix.setIdentityM(matrix, 0);
            Matrix.translateM(matrix, 0, 0.5f, 0.5f, 0.0f);
            Matrix.scaleM(matrix, 0, 1.0f, -1.0f, 1.0f);
            Matrix.rotateM(matrix, 0, 90, 0.0f, 0.0f, 1.0f);
            Matrix.translateM(matrix, 0, -0.5f, -0.5f, 0.0f);
            setPreviewDrawListener(new DrawFrameListener() {
                @Override
                public void afterDrawFrame(GLCanvas canvas, SurfaceTexture surfaceTexture, ExtTexture inputSurfaceTexture, BasicTexture inputBufferTexture, int offsetX, int offsetY, int width, int height) {
                    canvas.clearBuffer();
                    // The canvas is cleared before this check, so an incomplete session shows a
                    // blank frame rather than a stale one.
                    if (!mSessionConfigCompleted) {
                        return;
                    }
                    // Same monitor as processPreviewImage and the image swap in
                    // processPreviewAlgorithm. A frame cannot be decremented while it is being
                    // drawn. The main tile goes at (offsetX, offsetY) and the sub tile at (offsetX
                    // + width/2, offsetY + height/2), each at half size.
                    synchronized (BokehModeV2.this) {
                        try {
                            if (mMasterImage != null) {
                                VideoFrame videoFrame = new VideoFrame(mMasterImage.get(), matrix);
                                YuvConverter.getInstance().drawYuv(canvas, videoFrame, offsetX, offsetY, width / 2, height / 2);
                            }
                            if (mSlaveImage != null) {
                                VideoFrame videoFrame = new VideoFrame(mSlaveImage.get(), matrix);
                                YuvConverter.getInstance().drawYuv(canvas, videoFrame, offsetX + width / 2, offsetY + height / 2, width / 2, height / 2);
                            }
                        } catch (Exception e) {
                            LogUtil.i(TAG, "error:" + e);
                        }
                    }
                }
            });
        }
        // Set last so that processPreviewImage keeps dropping frames until the drain and
        // DUAL_INITIAL have been queued.
        mSessionConfigCompleted = true;
    }

    /**
     * super is always notified, but this mode's fields change only while it is open. A
     * picture-size change clears mSessionConfigCompleted, so preview frames are dropped until the
     * next session is configured. A beauty change re-initialises BeautyShotUtil immediately. The
     * HDR helper receives every key that gets past the open check.
     */
    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        if (!mOpened) {
            LogUtil.i(TAG, "onSharedPreferenceChanged skipped for mode is opened = " + mOpened);
            return;
        }
        LogUtil.i(TAG, "onSharedPreferenceChanged " + key + " = " + value);
        if ("pref_camera_module_key".equals(key)) {
            mIsStillInBokehMode = "bokeh".equals(value);
        } else if ("pref_bokeh_level_key".equalsIgnoreCase(key)) {
            mBokehLevel = convertBokehLevel(Integer.parseInt(value));
        } else if ("pref_camera_picturesize_key".equalsIgnoreCase(key)) {
            mSessionConfigCompleted = false;
        } else if ("pref_fb_smoothskin_key".equalsIgnoreCase(key)) {
            mBeautyLevel = Integer.parseInt(value);
            BeautyShotUtil.InitParams(0, mBeautyLevel, 0, 0, 0, isFrontCam());
        } else if ("pref_dual_cam_bokeh_shine_level".equalsIgnoreCase(key)) {
            mShineLevel = Integer.parseInt(value);
        } else if ("pref_dual_cam_bokeh_shine_threshold".equalsIgnoreCase(key)) {
            mShineThreshold = Integer.parseInt(value);
        }
        mHdrDetectionHelper.onSharedPreferenceChanged(key, value);
    }

    /**
     * Reads the capture field into a local once, so a concurrent configOutputStream swap cannot
     * make the null check and the call see different objects.
     */
    @Override
    public boolean isCapturing() {
        boolean result = false;
        DualYuvImageCapture dualYuvImageCapture = mDualYuvCapture;
        if (super.isCapturing() || (dualYuvImageCapture != null && dualYuvImageCapture.isCapturing())) {
            result = true;
        }
        return result;
    }

    /**
     * Capture also needs the post-processing pipeline to accept another picture.
     */
    @Override
    public boolean isCaptureAccessible() {
        return super.isCaptureAccessible() && AlgoPostTask.isPictureAccepted();
    }

    /**
     * Built from super.isCaptureAccessible rather than super.isUserActionAccessible, plus the
     * condition that every AlgoPostTask has collected its inputs.
     */
    @Override
    public boolean isUserActionAccessible() {
        return super.isCaptureAccessible() && AlgoPostTask.Factory.isAllTaskCollected();
    }

    /**
     * Does nothing while closed or while a capture is running. The CPU boost is requested before
     * the burst is built. mShot2SeeAllowPreview is cleared so the preview photo is not shown until
     * this shot's thumbnail is stored.
     */
    @Override
    public boolean onShutterButtonClick() {
        if (isOpened() && !isCapturing()) {
            CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
            if (ProductConfig.isMTK) {
                builder.set(SettingCharacteristics.MTK_MULTI_CAM_FEATURE_MODE, 1);
            }
            DualYuvImageCapture dualYuvCapture = mDualYuvCapture;
            if (null == dualYuvCapture) {
                return false;
            }
            CpuScheduler.executeSched("shutter_click", 500);
            mShot2SeeAllowPreview = false;
            return takeBokehPicture(builder, AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.Bokeh));
        }
        return false;
    }

    /**
     * Builds a one- or three-request burst, prepares a cached capture engine and an AlgoPostTask
     * with a Bokeh node, and routes main, sub and tuning images plus capture results into that
     * task. It returns whether the burst was submitted; on failure it undoes the pending-task
     * count itself.
     */
    private boolean takeBokehPicture(CaptureRequest.Builder builder, List<IAlgoNode.AlgoName> algoNames) {
        LogUtil.d(TAG, "takeBokehPicture invoke");
        DualYuvImageCapture dualYuvCapture = mDualYuvCapture;
        if (dualYuvCapture == null) {
            return false;
        }
        DualPortraitSaver saver = new DualPortraitSaver();
        saver.setFilterId(mModuleRequester.getFilterId());
        int waterMarkStatus = mModuleRequester.getWaterMarkStatus();
        CameraCharacteristics cameraCharacteristics = mModuleReference.getSettingProxy().getCameraCharacteristics();
        saver.setSensorPhysicalSize(cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE));
        saver.setWatermark(waterMarkStatus);
        // 当前使用的美颜等级
        saver.setBeautyLevel(mBeautyLevel);
        saver.setBeautyLevels(Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length));

        List<CaptureRequest> burstRequest = new ArrayList<>();
        // A one-element use: an array so the anonymous completion listener can replace the stored
        // JPEG with the refocus JPEG.
        final JpegData[] jpegDataList = new JpegData[2];

        dualYuvCapture.configCaptureRequestBuilderWithTuningImage(builder);
        float zoom = getZoomRatio();
        // An exact float comparison: the custom tuning hint 28 is set only when the zoom ratio is
        // exactly 2.0.
        if (zoom == 2.0f) {
            SettingCharacteristics.trySetHintForCustomTuning(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                    28);
        }

        int evValue = mModuleReference.getFeatureManager().getEvValue();
        Rational step = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // Converts EV steps to stops. The int product evValue * numerator is formed first, then
        // divided as a float: with evValue 3 and step 1/6, the result is 3*1/6.0 = 0.5.
        float evCompensationInEv = evValue * step.getNumerator() / (float) step.getDenominator();

        TotalCaptureResult temp = mPreviewResult;
        float lux = SettingCharacteristics.getLuxIndex(temp);
        float adrcGain = SettingCharacteristics.getAdrcGain(temp);
        // HDR capture needs three things: HDR was detected on the last processed preview frame,
        // checkHdrEnable passes (|EV| < 0.5 and no filter), and the policy restrict list does not
        // contain YuvHdr.
        boolean hdrOn = mDetectedHdr && checkHdrEnable() && !algoNames.contains(IAlgoNode.AlgoName.YuvHdr);

        boolean lls = SettingCharacteristics.isLLSEnable(temp, mModuleRequester.getCameraId(), mModeId);
        Rect sensorRect = mModuleReference.getSettingProxy()
                .getSettingCharacteristics().getSensorRect();
        AlgoPolicy.PolicyType policyType = AlgoPolicy.getGlobalPolicyType();
        LogUtil.i(TAG, "onShutterButtonClick: hdr=" + hdrOn + ", lls=" + lls + ", lux=" + lux + ",ev = " + Math.abs(evCompensationInEv) + ",adrcGain = " + adrcGain);
        LogUtil.i(TAG, "onShutterButtonClick: policyType=" + policyType);
        int captureType = 1;
        CaptureHolder captureHolder = new CaptureHolder();
        // The HDR path under the Full policy builds three requests from one mutable builder,
        // snapshotting it after each change: first EV 0 with all outputs and MFNR allowed, then EV
        // -24 with MFNR disallowed and the sub and tuning outputs removed, then EV -9 (built at
        // the shared add below) still without them. captureType 3 matches these three requests,
        // while the other branch yields a single request with captureType 1.
        if (hdrOn && policyType == AlgoPolicy.PolicyType.Full) {
            configMFNR(true, builder, temp, dualYuvCapture.getId(), true);
            builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            captureType = 3;
            // The hint is read back after configMFNR. configMFNR writes 33 only when MFNR is
            // enabled and the lux index exceeds 380; in that case the thumbnail waits for all
            // images, otherwise it is produced immediately.
            int[] hint = SettingCharacteristics.tryGet(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, new int[]{-1, -1}, true);
            if (hint[0] != 33) {
                captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
            } else {
                captureHolder.setThumbnailStrategy(ThumbnailStrategy.ALL_IMAGES);
            }
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            burstRequest.add(builder.build());
            configMFNR(true, builder, temp, dualYuvCapture.getId(), false);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -24);
            builder.removeTarget(dualYuvCapture.getSubImageReader().getSurface());
            builder.removeTarget(dualYuvCapture.getTuningImageSurface());
            burstRequest.add(builder.build());
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -9);
        } else {
            // MFNR is allowed here only under the Full policy. ZSL is switched on only when
            // configMFNR did not set hint 33.
            configMFNR(false, builder, temp, dualYuvCapture.getId(), policyType == AlgoPolicy.PolicyType.Full);
            int[] hint = SettingCharacteristics.tryGet(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, new int[]{-1, -1}, true);
            if (hint[0] != 33) {
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
                captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
            } else {
                captureHolder.setThumbnailStrategy(ThumbnailStrategy.ALL_IMAGES);
            }
        }

        // When low-light capture applies, two UI messages are posted before the burst is
        // submitted.
        if (lls) {
            mOutputInterface.postMessageToUi(10335, null, 1, 0);
            mOutputInterface.postMessageToUi(10304, true, 0, 0);
        }

        // The final request is added for both branches. In the HDR branch it carries EV -9;
        // otherwise it is the only request.
        burstRequest.add(builder.build());

        // Reuses or creates the engine for this HDR flag. A null return, after an init failure, is
        // still passed to the node as is.
        ICapturePPEngine ppEngine = createCapturePP(hdrOn);

        // 创建yuv拍照后处理数据设置器
        LogUtil.i(TAG, "createCapturePP ppEngine:" + ppEngine + " hdr:" + hdrOn);

        DataCollector.ExtraBuilder extra = new DataCollector.ExtraBuilder();
        // The extra always uses the first back camera id for both the camera and raw-format
        // lookups. Mirroring applies only to a mirrored front camera.
        extra.setCameraId(Utils.getFirstBackCameraId())
                .setMirror(isFrontCam() && isMirror())
                .setCaptureOri(getCaptureOrientation())
                .setDisplayOri(getDisplayOrientation())
                .setLocation(mModuleReference.getSettingProxy().getCurLocation())
                .setCaptureHolder(captureHolder)
                .setSensorRect(sensorRect)
                .setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio())
                .setRawFormat(RawFormat.getRawFormatByCameraId(Utils.getFirstBackCameraId()));
        extra.setSensorPhysicSize(cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE));
        final int filterId = mModuleRequester.getFilterId();

        // 后处理算法层
        final AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(captureType, 1, true);
        // The BokehNode input takes the levels, shine settings and engine at submit time. The mode
        // itself is attached only in debug mode.
        algoPostTask.setExtra(extra.build());
        BokehNode.NodeInput nodeInput = new BokehNode.NodeInput()
                .setBeautyLevel(this.mBeautyLevel)
                .setBeautyLevels(saver.getBeautyLevels())
                .setBokehLevel(getBokehLevel())
                .setWatermark(getWaterMarkStatus())
                .setFilterId(filterId)
                .setHdr(hdrOn)
                .setRestrictList(algoNames)
                .setModeImpl(mDebugMode ? this : null)
                .setShineThreshold(mShineThreshold)
                .setShineLevel(mShineLevel)
                .setCapturePP(ppEngine);
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Bokeh, nodeInput);

        // Once all inputs are collected, the sub-camera buffer gathered by the collector is handed
        // to the Bokeh node.
        algoPostTask.setCollectCompletedListener(collector -> nodeInput.addSlaverImageBuffer(collector.getSlaverImageBuffer()));

        // Completion decrements the pending count first. When depth data is present, the refocus
        // JPEG is built and stored; without it, the node's plain bokeh JPEG is stored.
        // addDualPhotoToStorage returns null when the refocus attribute cannot be built, and that
        // null is what gets passed to updatePhotoToStorage. Releasing the engine afterwards only
        // happens once DUAL_RELEASE has allowed it and no task is pending.
        AlgoPostTask.OnPostTaskProcessListener listener = new AlgoPostTask.OnPostTaskProcessListener() {

            @Override
            public void onPostProcessTaskCompleted(BaseAlgoNode.BasicOutput output) {
                final BokehNode.BokehResult bokehResult = ((BokehNode.NodeOutput) output).getDepthData();

                LogUtil.d(TAG, "bokeh_task:" + mPendingTaskNumber.decrementAndGet());
                MakerNote makerNote = new MakerNote();
                jpegDataList[0] = bokehResult.mBokehJpegData;
                if (null != bokehResult.mArcSoftGDepthData) {
                    BokehEngineParam bokehParam = new BokehEngineParam(null,
                            bokehResult.mArcSoftGDepthData,
                            bokehResult.param,
                            new Point(bokehResult.pointX, bokehResult.pointY),
                            bokehResult.timeStamp,
                            hdrOn,
                            bokehResult.mBokehJpegData.getBytes());
                    saver.setSourceWidth(jpegDataList[0].getWidth());
                    saver.setSourceHeight(jpegDataList[0].getHeight());
                    saver.setBokehParam(bokehParam);
                    jpegDataList[0] = addDualPhotoToStorage(saver, mTotalCaptureResult, makerNote);
                }

                updatePhotoToStorage(captureHolder.getSessionId(), jpegDataList[0]);
                output.close();
                releaseCapturePP();
            }

            @Override
            public void onPostProcessCanceled() {
                LogUtil.d(TAG, "bokeh_task:" + mPendingTaskNumber.decrementAndGet());
                releaseCapturePP();
            }
        };
        algoPostTask.setCompletedListener(listener);

        // Each completed result overwrites mTotalCaptureResult and is added to the task. A lost
        // buffer or a failed frame cancels the whole task, not just that frame.
        CameraCaptureSession.CaptureCallback repeatingCaptureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                mTotalCaptureResult = result;
                algoPostTask.addTotalCaptureResult(result);
            }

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
        // Each listener wraps its image in an ImageBuffer and routes it by role: tuning, main or
        // sub. A null image is skipped, which leaves the task waiting without that input.
        ImageCapture.OnImageAvailableListener tuningImageListener = (imageCapture, index) -> {
            ImageReaderReference.ImageReference image = imageCapture.acquireNextImage();
            LogUtil.i(TAG, "onImageAvailable: tuningImageListener");
            if (image != null) {
                algoPostTask.addTuningImage(new ImageBuffer(image));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        };
        ImageCapture.OnImageAvailableListener imageAvailableListener = (imageCapture, index) -> {
            LogUtil.i(TAG, "onImageAvailable: mainImageListener");
            ImageReaderReference.ImageReference image = imageCapture.acquireNextImage();
            if (image == null) {
                return;
            }
            algoPostTask.addImage(new ImageBuffer(image));
        };
        ImageCapture.OnImageAvailableListener subImageAvailableListener = (imageCapture, index) -> {
            LogUtil.i(TAG, "onImageAvailable: subImageListener");
            ImageReaderReference.ImageReference image = imageCapture.acquireNextImage();
            if (image == null) {
                return;
            }
            algoPostTask.addSlaverImage(new ImageBuffer(image));
        };

        CaptureDataTrackingInfo info = getCommonCaptureDataTrackingInfo();
        info.setHdrStatus(hdrOn ? 1 : 0);
        if (hdrOn) {
            info.addAlgorithm("YUVHDR");
        }
        mModuleReference.getCameraDataTracking().trackingData("capture_info", info.toString());
        // The count is raised before submission so preview switches to depthOn 0 during capture.
        // If submit fails, it is lowered again and the engine release is retried.
        LogUtil.d(TAG, "bokeh_task:" + mPendingTaskNumber.incrementAndGet());
        boolean submitted = dualYuvCapture.captureBurstEx(burstRequest, repeatingCaptureCallback,
                imageAvailableListener,
                subImageAvailableListener,
                tuningImageListener,
                ThumbnailUpdateManager.getInstance().getOneShotPreviewFrameListener(captureHolder, getDisplayOrientation(), isFrontCam() && !isMirror(), getWaterMarkStatus(), holder -> {
                    addPreviewToStorage(holder);
                    mShot2SeeAllowPreview = true;
                }), this.mModuleReference.getHandler());
        if (!submitted) {
            LogUtil.d(TAG, "bokeh_task:" + mPendingTaskNumber.decrementAndGet());
            releaseCapturePP();
        }
        return submitted;
    }

    /**
     * Gathers analytics for one capture from current settings and the latest preview result. The
     * exposure percentages are taken from helper indices 0 (over) and 1 (under). Face count is set
     * only when the result carries a face array.
     */
    private CaptureDataTrackingInfo getCommonCaptureDataTrackingInfo() {
        CaptureDataTrackingInfo info = new CaptureDataTrackingInfo();
        info.setModeId(getModeId());
        info.setCameraId(mModuleRequester.getCameraId());
        info.setFilterId(mModuleRequester.getFilterId());
        info.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        info.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        info.setWaterMarkStatus(getWaterMarkStatus());
        info.setBeautyLevel(mBeautyLevel);
        info.setBokehLevel(mBokehLevel);
        TotalCaptureResult result = mPreviewResult;
        if (result != null) {
            float cct = VendorTagUtil.getWbColorTemperatureValue(result);
            int iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
            info.setCct(cct);
            info.setIso(iso);
            info.setIr(SettingCharacteristics.getIR(result));
            info.setLuxIndex(SettingCharacteristics.getLuxIndex(result));
            Face[] facesInfo = result.get(CaptureResult.STATISTICS_FACES);
            if (facesInfo != null) {
                info.setFaceNum(facesInfo.length);
            }
        }
        info.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        info.setOverExp(mHdrDetectionHelper.getExpPercent()[0]);
        info.setUnderExp(mHdrDetectionHelper.getExpPercent()[1]);
        return info;
    }

    /**
     * Reference-counts capture tokens. Enable adds a token and caps the preview at (5,20). Disable
     * removes a token and restores (5,24) only once the set is empty. Example: enable A, enable B,
     * disable A leaves B, so it returns early; disable B then restores 24.
     */
    private void optimizeCapturePerformance(String token, boolean enable) {
        LogUtil.d(TAG, "start " + enable + ",mCaptureSessions:" + mCaptureSessions);
        if (enable) {
            mCaptureSessions.add(token);
        } else {
            mCaptureSessions.remove(token);
        }
        if (!mCaptureSessions.isEmpty() && !enable) {
            LogUtil.d(TAG, " returned mCaptureSessions:" + mCaptureSessions);
            return;
        }
        try {
            if (mIsStillInBokehMode) {
                mModuleReference.getPreviewRequestBuilder().set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(5, enable ? 20 : 24));
                mModuleRequester.updatePreview(true);
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "optimizeCapturePerformance  warning:" + e);
        }
    }

    /**
     * Idempotent, so each thread is started at most once per instance. The display thread runs at
     * priority -5, more favourable than the default 0, because it carries the per-frame algorithm
     * work.
     */
    private void initHandler() {
        if (mMainPreviewHandler == null) {
            HandlerThread thread = new HandlerThread("MasterPreview");
            thread.start();
            mMainPreviewHandler = new Handler(thread.getLooper());
        }

        if (mSubPreviewHandler == null) {
            HandlerThread thread = new HandlerThread("SlavePreview");
            thread.start();
            mSubPreviewHandler = new Handler(thread.getLooper());
        }

        if (mBokehDisplayHandler == null) {
            HandlerThread thread = new HandlerThread("BokehDisplay", -5);
            thread.start();
            mBokehDisplayHandler = new BokehDisHandler(thread.getLooper(), this);
        }
    }

    /**
     * Runs on the display thread as the last step of DUAL_RELEASE. quitSafely lets that looper
     * finish the current message and then end the thread, which is what onDestroy and
     * onCameraSyncRelease join on. The preview engine, stabilizer, beauty library and HDR helper
     * are torn down here on that same thread.
     */
    private void unInitHandler() {
        if (mMainPreviewHandler != null) {
            mMainPreviewHandler.getLooper().quitSafely();
        }

        if (mSubPreviewHandler != null) {
            mSubPreviewHandler.getLooper().quitSafely();
        }

        if (mBokehDisplayHandler != null) {
            mBokehDisplayHandler.getLooper().quitSafely();
        }
        LogUtil.i(TAG, "end unInitHandler");
        if (mPreviewPP != null) {
            mPreviewPP.destroy();
            mPreviewPP = null;
        }
        mPreviewFpsStabilizer.release();
        BeautyShotUtil.unInit();

        mHdrDetectionHelper.uninit();
    }

    /**
     * Handlers must exist before any session callback, because configPreview and
     * onSessionConfigured post to them. The power scene set here is reset to 0 in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initHandler();
        SettingUtils.setCameraPowerScene(this.mModuleReference.getAppContext().getContentResolver(), "camera_scene", 4);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Unless the product uses sync release, pending display messages are cleared, DUAL_RELEASE is
     * queued, and the caller blocks joining the display thread until unInitHandler has quit its
     * looper. The capture use case is released asynchronously afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mModuleReference.getStorageProxy().setSaveQueueLimit(-1);//清除限制
        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            if (mBokehDisplayHandler != null) {
                mBokehDisplayHandler.removeCallbacksAndMessages(null);
                mBokehDisplayHandler.sendEmptyMessage(BokehDisHandler.DUAL_RELEASE);
                Thread t = mBokehDisplayHandler.getLooper().getThread();
                if (t != null) {
                    try {
                        LogUtil.i(TAG, "thread join enter");
                        t.join();
                        LogUtil.i(TAG, "thread join exit");
                    } catch (InterruptedException e) {
                        Log.w(TAG, "onDestroy: ", e);
                    }
                }
            }
        }

        if (null != mDualYuvCapture) {
            CapturePostProcessingCenter.getInstance().post(mDualYuvCapture::release);
        }
        SettingUtils.setCameraPowerScene(this.mModuleReference.getAppContext().getContentResolver(), "camera_scene", 0);
    }

    /**
     * The same release-and-join sequence as onDestroy, but used only when
     * ProductConfig.isSupportModeCameraSyncRelease is set. Exactly one of the two paths runs it.
     */
    @Override
    public void onCameraSyncRelease() {
        super.onCameraSyncRelease();
        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            return;
        }
        if (mBokehDisplayHandler != null) {
            mBokehDisplayHandler.removeCallbacksAndMessages(null);
            mBokehDisplayHandler.sendEmptyMessage(BokehDisHandler.DUAL_RELEASE);
            Thread t = mBokehDisplayHandler.getLooper().getThread();
            if (t != null) {
                try {
                    LogUtil.i(TAG, "thread join enter");
                    t.join();
                    LogUtil.i(TAG, "thread join exit");
                } catch (InterruptedException e) {
                    Log.w(TAG, "onDestroy: ", e);
                }
            }
        }
    }

    /**
     * The HAL-draw path keeps the default session type; every other path uses the fixed value
     * 36864.
     */
    @Override
    public int getSessionType() {
        if (SUPPORT_DUAL_HAL_DRAW) {
            return super.getSessionType();
        } else {
            return 36864;
        }
    }

    /**
     * Synchronized on this object, which it shares with the YUV draw and swap code. It takes
     * ownership of one reference and either queues it, forwards it or releases it.
     */
    private synchronized void processPreviewImage(ImageReaderReference.ImageReference image, boolean master) {
        // Frames are released while pausing or before the session is fully configured, so no stale
        // frame reaches the engine.
        if (prePause || !mSessionConfigCompleted) {
            LogUtil.d(TAG, "processPreviewImage failed, it's prePause");
            image.decrement();
            return;
        }

        // && binds tighter than ||. The bypass fires when the engine is not initialised in the
        // pure software path, or whenever the window lacks focus. Main frames then go straight to
        // the writer unprocessed and sub frames are released.
        if (!mAlgoEngineInitialized && !SUPPORT_DUAL_HAL_DRAW && !SUPPORT_DUAL_YUV_DRAW || !mWindowFocused) {
            if (master) {
                enqueuePreview(image);
            } else {
                image.decrement();
            }
            return;
        }
        // A full queue rejects the frame, and its reference is released here so the reader's
        // buffers are not exhausted.
        boolean enQueued = master ? mPreviewMasterImageQueue.offer(image) : mPreviewSlaveImageQueue.offer(image);
        if (!enQueued) image.decrement();

        // One message can be sent per arriving frame. The handler re-checks both queues, so extra
        // messages find one queue empty and do nothing.
        if (mPreviewMasterImageQueue.size() > 0 && mPreviewSlaveImageQueue.size() > 0) {
            mBokehDisplayHandler.sendEmptyMessage(BokehDisHandler.DUAL_DISPLAY);
        }
    }

    /**
     * Runs on the display thread and owns one reference of each image. Every path either releases
     * both or, at the end, passes the main frame to the stabilizer and releases the sub frame.
     * Algorithm work runs only when the engine is initialised; otherwise the main frame is shown
     * as captured.
     */
    private void processPreviewAlgorithm(ImageReaderReference.ImageReference masterImage,
                                         ImageReaderReference.ImageReference slaveImage) {
        int beautyLevel = mBeautyLevel;
        int bokehLevel = mBokehLevel;
        // YUV draw path: the previous pair is released and the new pair kept for afterDrawFrame
        // under the shared monitor. Draw-frame notification happens before the swap.
        if (SUPPORT_DUAL_YUV_DRAW) {
            mModuleReference.getModuleOutput().notifyFrameAvailable();
            synchronized (BokehModeV2.this) {
                if (mMasterImage != null) {
                    mMasterImage.decrement();
                }
                if (mSlaveImage != null) {
                    mSlaveImage.decrement();
                }
                mMasterImage = masterImage;
                mSlaveImage = slaveImage;
            }
            return;
        }
        long hdrTime = 0;
        long bokehTime = 0;
        long beautyTime = 0;
        if (mAlgoEngineInitialized) {
            long currentTimeMillis = SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT ? System.currentTimeMillis() : 0;
            // HDR detection runs on the untouched main frame, before beauty or bokeh modify it.
            processHDRAlgorithm(masterImage);
            if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
                hdrTime = System.currentTimeMillis() - currentTimeMillis;
                LogUtil.i(TAG, "Performance_JNIDualBokeh_HDRPreProcTime:" + hdrTime);
            }

            // Each early return releases both references, so frames that arrive during capture
            // reconfiguration are simply dropped.
            DualYuvImageCapture capture = mDualYuvCapture;
            if (capture == null) {
                masterImage.decrement();
                slaveImage.decrement();
                return;
            }
            Size mainSize = capture.getMasterSize();
            Size slaveSize = capture.getSlaveSize();
            if (mainSize == null || slaveSize == null) {
                masterImage.decrement();
                slaveImage.decrement();
                return;
            }
            // Drops pairs whose main-frame aspect ratio differs from the configured master size by
            // more than 0.05. For example, a 4:3 config (1.333) against a 16:9 frame (1.778)
            // differs by 0.444, so the pair is skipped.
            if (Math.abs((float) mainSize.getWidth() / (float) mainSize.getHeight() - (float) masterImage.getWidth() / (float) masterImage.getHeight()) > 0.05f) {
                masterImage.decrement();
                slaveImage.decrement();
                return;
            }

            // Each offscreen is given the Y plane and plane 2 as its two buffers, both described
            // with the Y plane's row stride.
            ByteBuffer[] mainBuffer = {masterImage.getPlanes()[0].getBuffer(), masterImage.getPlanes()[2].getBuffer()};
            ByteBuffer[] slaveBuffer = {slaveImage.getPlanes()[0].getBuffer(), slaveImage.getPlanes()[2].getBuffer()};
            MASVLOffscreen mainOffscreen = MASVLOffscreen.create(mainBuffer, masterImage.getWidth(), masterImage.getHeight(), masterImage.getPlanes()[0].getRowStride(), 0x802);
            MASVLOffscreen slaveOffscreen = MASVLOffscreen.create(slaveBuffer, slaveImage.getWidth(), slaveImage.getHeight(), slaveImage.getPlanes()[0].getRowStride(), 0x802);
            // Maps crop-region coordinates to preview pixels. With a 1440-wide frame and a
            // 4000-wide crop region, scale is 0.36, so a face centred at x=2000 gives focus_x=720.
            float scale = mainOffscreen.getWidth() / (float) mSensorWidth;
            int focus_x = (int) (mMaxFace.width() == 0 ? -1f : mMaxFace.centerX() * scale);
            int focus_y = (int) (mMaxFace.height() == 0 ? -1f : mMaxFace.centerY() * scale);
            Rect facePoint = new Rect(mMaxFace);
            facePoint.left = (int) (facePoint.left * scale);
            facePoint.top = (int) (facePoint.top * scale);
            facePoint.right = (int) (facePoint.right * scale);
            facePoint.bottom = (int) (facePoint.bottom * scale);
            int captureOrientation = mModuleRequester.getCaptureOrientation();
            FaceInfo.FaceAngle faceAngle = FaceInfo.FaceAngle.Foc0;
            int deviceState = 1;
            // Capture orientation selects the face angle and a device-state code: 90 gives
            // Foc90/0, 180 gives Foc180/3, 270 gives Foc270/2, and 0 or any other value keeps
            // Foc0/1. The device state is used only in the dump metadata.
            int deviceOrientation = captureOrientation % 360;
            switch (deviceOrientation) {
                case 90:
                    faceAngle = FaceInfo.FaceAngle.Foc90;
                    deviceState = 0;
                    break;
                case 180:
                    faceAngle = FaceInfo.FaceAngle.Foc180;
                    deviceState = 3;
                    break;
                case 270:
                    faceAngle = FaceInfo.FaceAngle.Foc270;
                    deviceState = 2;
                    break;
                case 0:
                default:
                    break;
            }
            ArcSoftInput inputMain = ArcSoftInput.builder().addImage(mainOffscreen).build();
            ArcSoftInput inputSlave = ArcSoftInput.builder().addImage(slaveOffscreen).build();
            // All four crop sizes come from the capture picture size. depthOn is 0 while a capture
            // task is pending and 1 otherwise.
            Param param = Param.builder()
                    .refocusParam(Param.RefocusParam.builder().shineThres(getShineThreshold()).shineLevel(getShineLevel()).blurLevel(getBokehLevel()).build())
                    .focus(new Point(focus_x, focus_y))
                    .bokehParam(Param.BokehParam.builder()
                            .mainWidthCropNoScale(mDualYuvCapture.getPictureSize().getWidth())
                            .mainHeightCropNoScale(mDualYuvCapture.getPictureSize().getHeight())
                            .auxWidthCropNoScale(mDualYuvCapture.getPictureSize().getWidth())
                            .auxHeightCropNoScale(mDualYuvCapture.getPictureSize().getHeight())
                            .imageDegree(ProductConfig.BOKEH_IMAGE_DEGREE)
                            .build())
                    .depthOn(mPendingTaskNumber.get() > 0 ? 0 : 1)
                    .face(new FaceInfo(facePoint, faceAngle)).build();

            // Dumps the raw main and sub frames as NV21, plus a metadata text file, under the
            // cache directory, named by a shared millisecond timestamp. Metadata files are opened
            // in append mode.
            String dstString = "";
            if (SUPPORT_DUAL_PREVIEW_YUV_DUMP) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                dstString = sdf.format(new Date(System.currentTimeMillis()));
                int imageWidth = masterImage.getWidth();
                int imageHeight = masterImage.getHeight();
                byte[] yuvBuffer = new byte[imageWidth * imageHeight * 3 / 2];
                SubModeUtil.imageToNV21(masterImage.get(), yuvBuffer);
                final String dumpPath = mModuleReference.getActivity().getCacheDir().getAbsolutePath() + "/yuv/dual_preview";
                saveData(yuvBuffer, dumpPath, "IMG_" + dstString + "_0_" + imageWidth + "x" + imageHeight + ".nv21");
                imageWidth = slaveImage.getWidth();
                imageHeight = slaveImage.getHeight();
                yuvBuffer = new byte[imageWidth * imageHeight * 3 / 2];
                SubModeUtil.imageToNV21(slaveImage.get(), yuvBuffer);
                saveData(yuvBuffer, dumpPath, "IMG_" + dstString + "_1_" + imageWidth + "x" + imageHeight + ".nv21");
                saveTextData(String.format(DUAL_METADATA_INFO, param.getFocus().x, param.getFocus().y, param.getBokehParam().imageDegree(), deviceState, param.getRefocusParam().getblurLevel(), param.getRefocusParam().getshineThres(), param.getRefocusParam().getshineLevel(), param.getBokehParam().getMainWidthCropNoScale(), param.getBokehParam().getMainHeightCropNoScale(), param.getBokehParam().getAuxWidthCropNoScale(), param.getBokehParam().getAuxHeightCropNoScale(), mMaxFace.width() == 0 ? 0 : 1, param.getFaces()[0].getRect().left, param.getFaces()[0].getRect().top, param.getFaces()[0].getRect().right, param.getFaces()[0].getRect().bottom, faceAngle.id), dumpPath, "IMG_" + dstString + "_0_" + masterImage.getWidth() + "x" + masterImage.getHeight() + "_metadata.txt");
            }
            // The copy buffer is sized from row stride rather than width. With stride 1472 and
            // height 1080, ySize is 1,589,760 and the buffer needs 2,384,640 bytes. The beautified
            // output goes to the copy only when bokeh is on; otherwise null is passed.
            ByteBuffer beautyY = null, beautyUV = null;
            if (beautyLevel > 0) {
                long beautyStart = SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT ? System.currentTimeMillis() : 0;
                int ySize = masterImage.getPlanes()[0].getRowStride() * masterImage.getHeight();
                int beautySize = ySize * 3 / 2;
                if (mTmpBuffer == null || mTmpBuffer.capacity() < beautySize) {
                    mTmpBuffer = ByteBuffer.allocateDirect(beautySize);
                }

                mTmpBuffer.rewind();
                BeautyShotUtil.ProcessPreview(masterImage.getPlanes()[0].getBuffer(), masterImage.getPlanes()[1].getBuffer(), masterImage.getPlanes()[2].getBuffer(),
                        bokehLevel > 0 ? mTmpBuffer : null, false, masterImage.getWidth(), masterImage.getHeight(),
                        masterImage.getPlanes()[0].getRowStride(), masterImage.getPlanes()[1].getRowStride(), masterImage.getPlanes()[1].getPixelStride(), captureOrientation);

                // bokeh reads the beautified copy; its result goes back into the original planes
                if (bokehLevel > 0) {
                    // slice() starts at the current position, so setting position 0 and then ySize
                    // splits the copy into a Y view [0, ySize) and a chroma view of ySize/2 bytes.
                    // The engine inputs take these views, and beautyY and beautyUV are then
                    // repointed at the master's planes 0 and 2 as the destination.
                    beautyY = mTmpBuffer;
                    beautyUV = mTmpBuffer;
                    beautyY.position(0);
                    beautyY = mTmpBuffer.slice();
                    beautyY.limit(ySize);
                    beautyUV.position(ySize);
                    beautyUV = mTmpBuffer.slice();
                    beautyUV.limit(ySize / 2);
                    mainBuffer[0] = beautyY;
                    mainBuffer[1] = beautyUV;
                    beautyY = masterImage.getPlanes()[0].getBuffer();
                    beautyUV = masterImage.getPlanes()[2].getBuffer();
                } else {
                    beautyY = null;
                    beautyUV = null;
                }
                if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
                    beautyTime = System.currentTimeMillis() - beautyStart;
                    LogUtil.i(TAG, "Performance_JNIDualBokeh_BeautyPreProcTime:" + beautyTime);
                }
            }
            long bokehStart = SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT ? System.currentTimeMillis() : 0;
            // With a bokeh level of 0 the engine is not called, so the frame keeps only the beauty
            // result. The four-argument process call is used only when beauty produced destination
            // planes.
            if (bokehLevel > 0) {
                if (null != mPreviewPP) {
                    if (beautyY != null && beautyUV != null) {
                        mPreviewPP.process(inputMain, inputSlave, param, beautyY, beautyUV);
                    } else {
                        mPreviewPP.process(inputMain, inputSlave, param);
                    }
                }

                if (SUPPORT_DUAL_PREVIEW_YUV_DUMP) {
                    int imageWidth = masterImage.getWidth();
                    int imageHeight = masterImage.getHeight();
                    byte[] yuvBuffer = new byte[imageWidth * imageHeight * 3 / 2];
                    SubModeUtil.imageToNV21(masterImage.get(), yuvBuffer);
                    saveData(yuvBuffer, mModuleReference.getActivity().getCacheDir().getAbsolutePath() + "/yuv/dual_preview", "IMG_" + dstString + "_res_" + imageWidth + "x" + imageHeight + ".nv21");
                }
            }
            if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
                bokehTime = System.currentTimeMillis() - bokehStart;
                LogUtil.i(TAG, "Performance_JNIDualBokehPreProcTime:" + bokehTime);
            }
        }
        // The main reference passes to the stabilizer, which either queues it to the writer or
        // releases it. The sub reference ends here.
        onFrameAvailable();
        mPreviewFpsStabilizer.enqueuePreviewFrame(masterImage);
        if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
            LogUtil.i(TAG, "Performance_JNIDualBokeh_Total_PreProcTime:" + (hdrTime + beautyTime + bokehTime));
        }
        slaveImage.decrement();
    }

    private int getShineThreshold() {
        return mShineThreshold;
    }

    private int getShineLevel() {
        return mShineLevel;
    }

    private int getBokehLevel() {
        return mBokehLevel;
    }

    /**
     * Takes ownership of one reference. Without a writer, while pausing, or when queueing throws,
     * the reference is released here.
     */
    private void enqueuePreview(ImageReaderReference.ImageReference image) {
        try {
            if (null != mImageWriter && !prePause) {
                mImageWriter.queueInputImage(image);
            } else {
                image.decrement();
            }
        } catch (Exception e) {
            image.decrement();
            LogUtil.w(TAG, "gotoDisplayPreview warning :", e);
        }
    }

    /**
     * Adjusts the display orientation before detection. On the front camera, 0, 90, 180 and 270
     * map to 270, 180, 90 and 0, and any other value passes unchanged. On the back camera, 90 is
     * added without wrapping, so 270 becomes 360. The ISO argument stays -1 and lux and gain stay
     * -1 without a preview result.
     */
    private void processHDRAlgorithm(final ImageReaderReference.ImageReference image) {
        int ori = getDisplayOrientation();
        ori = isFrontCam() ? (ori % 360 == 0 ? 270 : (ori % 360 == 90 ? 180 : (ori % 360 == 180 ? 90 : (ori % 360 == 270 ? 0 : ori)))) : ori + 90;
        float lux = -1, adrcGain = -1, iso = -1;
        int aeConverage = -1;
        TotalCaptureResult temp = mPreviewResult;
        if (temp != null) {
            lux = SettingCharacteristics.getLuxIndex(temp);
            adrcGain = SettingCharacteristics.getAdrcGain(temp);
        }
        int ctId = mModuleRequester.getCameraId();
        final ByteBuffer pData0 = image.getPlanes()[0].getBuffer();
        final ByteBuffer pData1 = image.getPlanes()[1].getBuffer();
        final ByteBuffer pData2 = image.getPlanes()[2].getBuffer();

        // The AE coverage value is taken from index 10 of the custom AE info only when the remote
        // HDR switch equals 1; otherwise it stays -1.
        float[] res = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, (float[]) null, false);
        if (NTCameraConfigCenter.NT_HDRD_SWITCH == 1 && res != null) {
            aeConverage = (int) res[10];
        }

        int hdrResult = mHdrDetectionHelper.checkHdrDetectionResult(pData0, pData1, pData2, image.getWidth(), image.getHeight(), image.getPlanes()[0].getRowStride(),
                image.getPlanes()[1].getRowStride(), ori, lux, adrcGain, iso, ctId, !checkHdrEnable(), aeConverage);
        // The result is forced to 0 when HDR is not enabled, so mDetectedHdr turns false and the
        // helper is told no HDR was detected.
        hdrResult = checkHdrEnable() ? hdrResult : 0;
        mHdrDetectionHelper.handleHdrResult(mModuleReference.getSettingProxy(), hdrResult);
        mDetectedHdr = hdrResult > 0;
    }

    /**
     * HDR is allowed only when the absolute EV compensation is under 0.5 stops and no filter is
     * active. With a 1/6 step, evValue ±2 gives 0.333 and is allowed, while ±3 gives 0.5 and is
     * not. Any exception yields false.
     */
    private boolean checkHdrEnable() {
        boolean hdrEnable = false;
        try {
            int evValue = mModuleReference.getFeatureManager().getEvValue();
            Rational step = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            float evCompensationInEv = evValue * step.getNumerator() / (float) step.getDenominator();
            float ev = Math.abs(evCompensationInEv);
            if (ev < 0.5 && mModuleRequester.getFilterId() <= 0) {
                hdrEnable = true;
            }
        } catch (Exception ignore) {
        }
        return hdrEnable;
    }

    /**
     * Destroys both cached engines only when release has been allowed and no bokeh task is
     * pending. After DUAL_RELEASE with tasks still in flight, the last task's completion or cancel
     * callback performs the destroy.
     */
    private void releaseCapturePP() {
        if (isNeedReleasePPEngine.get() && mPendingTaskNumber.get() == 0) {
            LogUtil.e(TAG, "releaseCapturePP ppEngineHRD: " + ppEngineHRD + ",ppEngineNormal:" + ppEngineNormal);
            LogUtil.d(TAG, "releaseCapturePP");
            if (ppEngineNormal != null) {
                ppEngineNormal.destroy();
                ppEngineNormal = null;
            }
            if (ppEngineHRD != null) {
                ppEngineHRD.destroy();
                ppEngineHRD = null;
            }
        } else {
            LogUtil.d(TAG, "Abort release, isNeedReleasePPEngine:" + isNeedReleasePPEngine.get() + ",mPendingBokehTaskNumber:" + mPendingTaskNumber.get());
        }
    }

    /**
     * Capture engines cached by HDR flag and reused across shots until releaseCapturePP destroys
     * them.
     */
    ICapturePPEngine ppEngineHRD;
    ICapturePPEngine ppEngineNormal;

    /**
     * Returns the cached engine for this mode if present. Otherwise it creates one, loads
     * calibration data, and caches it only when init returns 0; on a nonzero init result the
     * engine is destroyed and null is returned. A successful creation also blocks release until
     * DUAL_RELEASE. IllegalStateException is logged instead of thrown.
     */
    private ICapturePPEngine createCapturePP(boolean hdr) {
        ICapturePPEngine ppEngine = null;
        try {
            ppEngine = hdr ? ppEngineHRD : ppEngineNormal;
            if (null == ppEngine) {
                ppEngine = ArcSoftPPEngine.createCapturePP(hdr ? CaptureMode.Hdr : CaptureMode.Default);
                getCalibrationData();
                long result = ppEngine.init(mCalibrationData);
                if (result != 0) {
                    LogUtil.e(TAG, "createCapturePP: failed, result" + result);
                    ppEngine.destroy();
                    return null;
                }
                if (hdr) {
                    ppEngineHRD = ppEngine;
                } else {
                    ppEngineNormal = ppEngine;
                }
                isNeedReleasePPEngine.set(false);
            }
            LogUtil.e(TAG, "createCapturePP: " + ppEngine + " hdr:" + hdr);
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "processCaptureImage: ", e);
        }
        return ppEngine;
    }

    @Override
    public boolean isModeAllowPreviewPhoto() {
        LogUtil.d(TAG, "isModeAllowPreviewPhoto: " + mShot2SeeAllowPreview);
        return mShot2SeeAllowPreview;
    }

    /**
     * Carries the engine outputs needed to build the refocus JPEG, passed through
     * DualPortraitSaver as an untyped value and cast back where it is read.
     */
    private static class BokehEngineParam {
        private final ArcSoftGDepthData depth;
        private final Param param;
        private final Point point;
        private final String timeStamp;
        private final boolean hdr;
        private final byte[] jpegData;

        BokehEngineParam(final MASVLOffscreen offscreen,
                         final ArcSoftGDepthData depth,
                         final Param param,
                         final Point pointer,
                         final String timeStamp,
                         boolean hdr, byte[] jpegData) {
            this.depth = depth;
            this.param = param;
            this.point = pointer;
            this.timeStamp = timeStamp;
            this.hdr = hdr;
            this.jpegData = jpegData;
        }
    }

    /**
     * Fills a photo storage packet from the saver and the cast bokeh parameters, then builds the
     * final refocus JPEG. The date is the saver's timestamp when positive, otherwise the current
     * time. It returns null only when buildBokehPacket returns null, which happens only if
     * creating the attribute itself throws; a later failure yields a partly filled attribute.
     */
    private JpegData addDualPhotoToStorage(DualPortraitSaver saver, TotalCaptureResult result, MakerNote builder) {
        StoragePacket packet = mModuleReference.getStorageProxy().getPhotoStoragePacket();
        BokehEngineParam bokehParams = (BokehEngineParam) saver.getBokehParam();

        LogUtil.i(TAG, "E");
        packet.mDate = saver.getTimeStamp() > 0 ? saver.getTimeStamp() : System.currentTimeMillis();
        SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        packet.mLocation = settingProxy.getCurLocation();
        packet.isSecure = settingProxy.isSecureCamera();
        packet.mDescription = "refocus";
        packet.mJpegData = bokehParams.jpegData;
        int width = packet.mWidth = saver.getSourceWidth();
        int height = packet.mHeight = saver.getSourceHeight();
        packet.mFilterId = saver.getFilterId();
        packet.mMakerNote = builder;
        // custom attribute data
        BokehPhotoAttribute customAttribute = buildBokehPacket(saver, bokehParams, width, height, result);
        if (customAttribute == null) {
            LogUtil.w(TAG, "addDualDualPhotoToStorage warning CustomAttribute is null, cancel current dual save");
            return null;
        }
        packet.mCustomAttribute = customAttribute;

        LogUtil.i(TAG, "addImage");
        long start = 0;
        if(SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT){
            start  = System.currentTimeMillis();
        }
        JpegData jpegData = doGoogleXmpJpeg(packet, saver.getSensorPhysicalSize(), saver.getWatermark(), width, height);
        if(SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT){
            LogUtil.i(TAG, "Performance_JNIDualBokeh_XmpJpeg_CapProcTime:" + (System.currentTimeMillis() - start));
        }
        return jpegData;
    }

    private BokehPhotoAttribute buildBokehPacket(DualPortraitSaver saver,
                                                 BokehEngineParam bokehParam,
                                                 int width,
                                                 int height,
                                                 TotalCaptureResult totalCaptureResult) {
        BokehPhotoAttribute customData = null;
        try {
            customData = new BokehPhotoAttribute();
            customData.mDualBokehData = new byte[]{0};
            customData.mTotalCaptureResult = totalCaptureResult;
            customData.mProcessType = 1;
            customData.bokehParam = bokehParam;
            RefocusInfo info = new RefocusInfo();
            info.setX(bokehParam.point.x);
            info.setY(bokehParam.point.y);
            // The refocus info describes the depth map: its size and pitch come from the depth
            // offscreen, with pitch equal to width and near/far set to 0 and 255. The level
            // recorded is mBokehLevel at save time, not the level at shutter time.
            info.setAlgoType(1);// dualCamera 1
            info.setDepthWidth(bokehParam.depth.getOffscreen().getWidth());
            info.setDepthHeight(bokehParam.depth.getOffscreen().getHeight());
            info.setDepthPitch0(bokehParam.depth.getOffscreen().getWidth());
            info.setFormat(bokehParam.depth.getOffscreen().getFormat());
            info.setNear(0);
            info.setFar(255);
            info.setLevel(mBokehLevel);
            info.setMime(1);

            customData.mResult = new Result(info, null, null, bokehParam.depth.getGDepthData(), bokehParam.depth.getExtraInfoData());
            customData.mResult.setJpegWidth(width);
            customData.mResult.setJpegHeight(height);
            customData.mDualBokehOrientation = saver.getCaptureOrientation();
        } catch (Exception e) {
            LogUtil.w(TAG, "buildBokehPacket warning:" + e.toString());
        }
        return customData;
    }

    /**
     * Attaches the engine JPEG as the origin image, builds GDepth XMP metadata for the capture
     * orientation, adds EXIF through createDualJpeg, then merges both with makeDepthPhoto. A
     * failure while building XMP is logged and leaves metas null, and the merge still runs. The
     * result is stored in the packet and returned with the given size.
     */
    private JpegData doGoogleXmpJpeg(StoragePacket input,
                                     SizeF sensorSize,
                                     int waterMarkStatus,
                                     int w,
                                     int h) {
        CameraPerformanceTestFile.BeginTrace("dual step 3. xmpBuildTask");
        BokehPhotoAttribute attribute = (BokehPhotoAttribute) input.mCustomAttribute;
        Result result = attribute.mResult;
        BokehEngineParam param = (BokehEngineParam) attribute.bokehParam;
        int captureOrientation = attribute.mDualBokehOrientation;
        XMPMeta[] metas = null;
        try {
            result.setOriginJpg(param.jpegData);
            metas = GDepth.builderGdepthXmpMete(result, captureOrientation);
        } catch (Exception e) {
            LogUtil.w(TAG, "build error:", e);
        }
        CameraPerformanceTestFile.endTrace("dual step 3. xmpBuildTask");
        CameraPerformanceTestFile.BeginTrace("dual step 4. createDualJpeg");
        byte[] dual = createDualJpeg(input, param, sensorSize, waterMarkStatus);
        CameraPerformanceTestFile.endTrace("dual step 4. createDualJpeg");
        CameraPerformanceTestFile.BeginTrace("dual step 5 final. createGoogleDualJpeg");
        byte[] data = GDepth.makeDepthPhoto(dual, metas);
        CameraPerformanceTestFile.endTrace("dual step 5 final. createGoogleDualJpeg");
        input.mData = data;
        return new JpegData(data, w, h);
    }

    /**
     * Tags the maker note with the bokeh refocus process and adds EXIF built from the packet date,
     * location and the last capture result. If that throws, the origin JPEG set in doGoogleXmpJpeg
     * is returned without the added EXIF.
     */
    private byte[] createDualJpeg(StoragePacket packet,
                                  BokehEngineParam data,
                                  SizeF sensorSize,
                                  int watermark) {

        BokehPhotoAttribute attribute = ((BokehPhotoAttribute) packet.mCustomAttribute);
        try {
            MakerNote builder = packet.mMakerNote;
            builder.put("PROC", "BOKEH:REFOCUS");
            return JpegData.addExifMessage(data.jpegData, packet.mDate, 0, false, "refocus_ok",
                    packet.mLocation, attribute.mTotalCaptureResult, builder.build());
        } catch (Exception e) {
            LogUtil.w(TAG, "createBokehJpeg error:" + e.toString());
        }
        return attribute.mResult.getOriginJpg();
    }

    /**
     * MFNR is on only when the caller allows it and the pref_photo_mfnr_key preference is "on".
     * The night-scene key is set only with MFNR on and a non-null result. Noise reduction follows
     * the same flag, and hint 33 is added only when the lux index exceeds 380. Steps run in order
     * inside one try, so a missing vendor tag skips every later setting.
     */
    private void configMFNR(boolean hdr, CaptureRequest.Builder builder, CaptureResult result, String id, boolean allowMFNR) {
        boolean enableMFNR = allowMFNR && "on".equals(getPreferenceValueForKey("pref_photo_mfnr_key"));
        try {
            if (enableMFNR && result != null) {
                if (hdr) {
                    builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
                } else {
                    builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
                }
            }
            if (ProductConfig.isMTK) {
                SettingCharacteristics.trySet(builder, SettingCharacteristics.NT_BOKEH_MFNR_REQUEST, enableMFNR ? 1 : 0);
            }
            LogUtil.i(TAG, "configMFNR: ++++++++ " + enableMFNR);
            SettingCharacteristics.setNoiseReduction(builder, enableMFNR);
            if (enableMFNR && SettingCharacteristics.getLuxIndex(result) > 380) {
                SettingCharacteristics.trySetHintForCustomTuning(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 33);
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "capture can`t find vendor tag: ", e);
        }
    }

    /**
     * Serialises all preview-engine work on the display thread. It holds the mode weakly and
     * ignores messages once the mode is gone; arrow cases do not fall through.
     */
    private class BokehDisHandler extends Handler {
        private static final int DUAL_INITIAL = 0;
        private static final int DUAL_DISPLAY = 1;
        private static final int DUAL_RELEASE = 2;
        private final WeakReference<BokehModeV2> mDualMode;

        public BokehDisHandler(Looper looper, BokehModeV2 dualMode) {
            super(looper);
            mDualMode = new WeakReference<>(dualMode);
        }

        @Override
        public void handleMessage(Message msg) {
            BokehModeV2 dualMode = mDualMode.get();
            if (dualMode == null) {
                LogUtil.i(TAG, "pTHis is null");
                return;
            }
            int what = msg.what;
            switch (what) {
                // Rebuilds preview processing for a new session: destroys any old preview engine,
                // initialises beauty (from local tuning or the beauty level), optionally
                // initialises HDR detection, and sets engine logging and dump switches. It then
                // creates and initialises the preview engine with calibration data. ret stays -1
                // if creation fails, so mAlgoEngineInitialized becomes true only for a 0 result.
                case DUAL_INITIAL -> {
                    if (dualMode.mPreviewPP != null) {
                        dualMode.mPreviewPP.destroy();
                        dualMode.mPreviewPP = null;
                    }

                    BeautyShotUtil.Init();

                    // Falls back to 1 when the minimum focus distance characteristic is absent.
                    Float minDis;
                    minDis = dualMode.mModuleReference.getSettingProxy().getCameraCharacteristics()
                            .get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                    if (minDis == null) {
                        LogUtil.w(TAG, "getMinDistance fail, min distance is 0!");
                        minDis = 1f;
                    }
                    dualMode.mHdrOn = "on".equals(dualMode.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key"));
                    if (dualMode.mHdrOn) {
                        LogUtil.i(TAG, "HdrDetectionUtil init");
                        dualMode.mHdrDetectionHelper.init();
                    }

                    if (PluginConfigParser.isLocalTuning) {
                        PluginDepot.BeautyShotParameter beautyShotParam = PluginConfigParser.getInstance().getBeautyShotParam(dualMode.mModuleRequester.getCameraId());
                        BeautyShotUtil.InitParams(beautyShotParam.skinBrighten, beautyShotParam.skinSoften, beautyShotParam.eyeEnlargement, beautyShotParam.faceShrink, beautyShotParam.lipBeauty, beautyShotParam.deBlemish, beautyShotParam.dePouch, beautyShotParam.noseHighlight,isFrontCam());
                    } else {
                        BeautyShotUtil.InitParams(0, dualMode.mBeautyLevel, 0, 0, 0, isFrontCam());
                    }

                    if (dualMode.mPreviewPP == null) {
                        long ret = -1;
                        com.arcsoft.imagepp.ArcSoftPPEngine.init(dualMode.mModuleReference.getAppContext());
                        if (DUAL_ARC_PREVIEW_PROP && DUAL_ARC_CAPTURE_PROP) {
                            com.arcsoft.imagepp.ArcSoftPPEngine.openLog();
                            com.arcsoft.imagepp.ArcSoftPPEngine.dump(true, true, true);
                        } else if (DUAL_ARC_PREVIEW_PROP) {
                            com.arcsoft.imagepp.ArcSoftPPEngine.openLog();
                            com.arcsoft.imagepp.ArcSoftPPEngine.dump(true, true, false);
                        } else if (DUAL_ARC_CAPTURE_PROP) {
                            com.arcsoft.imagepp.ArcSoftPPEngine.openLog();
                            com.arcsoft.imagepp.ArcSoftPPEngine.dump(true, false, true);
                        } else {
                            com.arcsoft.imagepp.ArcSoftPPEngine.dump(false, false, false);
                        }

                        try {
                            dualMode.mPreviewPP = com.arcsoft.imagepp.ArcSoftPPEngine.createPreviewPP();
                        } catch (IllegalStateException e) {
                            LogUtil.e(TAG, "createPreviewPP: ", e);
                        }

                        dualMode.getCalibrationData();
                        if (dualMode.mPreviewPP != null) {
                            ret = dualMode.mPreviewPP.init(dualMode.mCalibrationData);
                        }
                        LogUtil.i(TAG, "preview init result code: " + ret);
                        dualMode.mAlgoEngineInitialized = ret == 0;
                    }
                }
                // Peeks rather than polls, so both references stay in the queues until processing
                // ends. The later polls only remove entries whose references
                // processPreviewAlgorithm has already passed on or released, so nothing is
                // released twice.
                case DUAL_DISPLAY -> {
                    ImageReaderReference.ImageReference mainImage = dualMode.mPreviewMasterImageQueue.peek();
                    ImageReaderReference.ImageReference slaveImage = dualMode.mPreviewSlaveImageQueue.peek();
                    if (mainImage != null && slaveImage != null) {
                        dualMode.processPreviewAlgorithm(mainImage, slaveImage);
                        dualMode.mPreviewMasterImageQueue.poll();
                        dualMode.mPreviewSlaveImageQueue.poll();
                    }
                }
                // Releases the held draw images under the mode's monitor, drains both queues, and
                // closes the preview use case and the writer; errors there are logged and the
                // remaining steps still run. It then allows and attempts capture-engine release
                // and calls unInitHandler, which quits this same looper, so this is the thread's
                // last message.
                case DUAL_RELEASE -> {
                    try {
                        LogUtil.i(TAG, "start to release write image");
                        synchronized (dualMode) {
                            if (dualMode.mMasterImage != null) {
                                dualMode.mMasterImage.decrement();
                                dualMode.mMasterImage = null;
                            }
                            if (dualMode.mSlaveImage != null) {
                                dualMode.mSlaveImage.decrement();
                                dualMode.mSlaveImage = null;
                            }
                        }
                        ImageReaderReference.ImageReference imageReference;
                        while ((imageReference = dualMode.mPreviewMasterImageQueue.poll()) != null) {
                            imageReference.decrement();
                        }
                        while ((imageReference = dualMode.mPreviewSlaveImageQueue.poll()) != null) {
                            imageReference.decrement();
                        }
                        dualMode.mDualYuvPreview.release();
                        if (dualMode.mImageWriter != null) {
                            dualMode.mImageWriter.close();
                            dualMode.mImageWriter = null;
                        }
                        LogUtil.i(TAG, "end to release write image");
                    } catch (Exception e) {
                        LogUtil.w(TAG, "closeMode warning:" + e.toString());
                    }
                    YuvConverter.getInstance().Release();
                    LogUtil.i(TAG, "end to close preview images");
                    dualMode.isNeedReleasePPEngine.set(true);
                    dualMode.releaseCapturePP();
                    dualMode.unInitHandler();
                }
            }
        }
    }

    /**
     * Prefers the calibration characteristic. A missing key or a null value ends in the catch, and
     * the file is read instead. The buffer is sized from file.length(), which is 0 for a missing
     * file, so a failed open leaves a zero-length array cached. Either way the cached array is not
     * reloaded on later calls.
     */
    private void getCalibrationData() {
        if (mCalibrationData == null) {
            CameraCharacteristics c = mModuleReference.getSettingProxy().getCameraCharacteristics();
            try {
                mCalibrationData = c.get(NT_DUAL_CALI_DATA);
                LogUtil.i(TAG, "HAL cali_data:" + mCalibrationData.length);
            } catch (Exception e) {
                LogUtil.i(TAG, "configOutputStream: ", e);
            }
            try {
                byte[] infos = c.get(QC_DUAL_MODULE_INFO);
                if (infos != null) {
                    LogUtil.i(TAG, "module info length:" + infos.length + ", info[0]:" + infos[0]);
                }
            } catch (IllegalArgumentException ignore) {
                // QC_DUAL_MODULE_INFO not support
            }
        }
        if (mCalibrationData == null) {
            FileInputStream fis = null;
            try {
                File file = new File(CALIBRATION_PATH);
                mCalibrationData = new byte[(int) file.length()];
                fis = new FileInputStream(file);
                int length = fis.read(mCalibrationData);
                LogUtil.i(TAG, "read calibrationData length:" + length);
            } catch (IOException e) {
                LogUtil.e(TAG, "e:" + e.toString());
            } finally {
                Util.closeSilently(fis);
            }

        }
    }

    /**
     * Writes raw bytes to path/name, creating directories as needed, and overwrites any existing
     * file. A null input or a failed mkdirs returns silently, and IO errors are only printed.
     */
    private static void saveData(byte[] data, String path, String name) {
        if (data == null) {
            return;
        }

        File saveRoot = new File(path);
        if (!saveRoot.exists()) {
            if (!saveRoot.mkdirs()) {
                return;
            }
        }
        File file = new File(saveRoot, name);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Like saveData but appends the text with a newline, so repeated writes to the same name
     * accumulate lines in one file.
     */
    public static void saveTextData(String data, String path, String name) {
        if (data == null) {
            return;
        }

        File saveRoot = new File(path);
        if (!saveRoot.exists()) {
            if (!saveRoot.mkdirs()) {
                return;
            }
        }
        File file = new File(saveRoot, name);
        try (PrintStream fileOutputStream = new PrintStream(new FileOutputStream(file, true))) {
            fileOutputStream.println(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps only three stored percentages, 37→25, 25→12 and 12→8; every other value passes through.
     * Each input is tested once, so 37 becomes 25, not 12 and then 8.
     */
    private int convertBokehLevel(int levelPercent) {
        if (levelPercent == 37) {
            levelPercent = 25;
        } else if (levelPercent == 25) {
            levelPercent = 12;
        } else if (levelPercent == 12) {
            levelPercent = 8;
        }
        return levelPercent;
    }
}
