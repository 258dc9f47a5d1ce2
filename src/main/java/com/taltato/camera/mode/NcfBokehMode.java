/*
 * Runs a dual-camera bokeh mode. It configures a main RAW plus sub YUV capture stream and either a
 * HAL-drawn or a dual YUV preview, blurs the preview itself, and sends each shutter press to a
 * super-night or bokeh capture engine. Master and slave preview frames arrive on two handler
 * threads and are paired in two bounded queues. They are processed on the BokehDisHandler thread,
 * then reach the preview surface through PreviewFpsStabilizer and an ImageWriter. Per-frame
 * capture results update shared face, touch, crop, zoom and HDR state that both paths read. A
 * DUAL_INITIAL message builds the preview engine after each session configuration, and
 * DUAL_RELEASE tears everything down.
 */
package com.taltato.camera.mode;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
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

import com.arcsoft.imagepp.ArcSoftInput;
import com.arcsoft.imagepp.ArcSoftPPEngine;
import com.arcsoft.imagepp.CaptureMode;
import com.arcsoft.imagepp.FaceInfo;
import com.arcsoft.imagepp.ICapturePPEngine;
import com.arcsoft.imagepp.IPreviewPPEngine;
import com.arcsoft.imagepp.MASVLOffscreen;
import com.arcsoft.imagepp.Param;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.camera.R;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.filter.Effects;
import com.taltato.camera.mode.usecase.MainRawSubYuvImageCapture;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.PreviewFpsStabilizer;
import com.taltato.camera.pipeline.boost.CpuScheduler;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.captureEngine.NcfCaptureEngineFactory;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.camera.ui.uicontext.MutualExclusionSwitchUtil;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.DualYuvPreview;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.ImageWriterReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.analytics.CapturePhotoInfo;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.glcontext.glrender.DrawFrameListener;
import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.VideoFrame;
import com.taltato.common.glcontext.glrender.YuvConverter;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.process.PluginConfigParser;
import com.taltato.common.process.PluginDepot;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.BeautyUtil;
import com.taltato.common.utils.BitmapUtils;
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
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class NcfBokehMode extends AbstractModeImpl {

    /**
     * Read once when the class loads. DUAL_INITIAL maps the two flags onto the ArcSoftPPEngine log
     * and dump switches in four cases: both on, preview only, capture only, or neither.
     */
    private static final boolean DUAL_ARC_PREVIEW_PROP = SystemProperties.getBoolean("com.taltato.camera.arc.preview.dump", false);
    private static final boolean DUAL_ARC_CAPTURE_PROP = SystemProperties.getBoolean("com.taltato.camera.arc.capture.dump", false);

    /**
     * Fallback calibration source. getCalibrationData reads this file only when the
     * NT_DUAL_CALI_DATA camera characteristic leaves mCalibrationData null.
     */
    private static final String CALIBRATION_PATH = "/vendor/etc/camera/bokeh_caldata_uw.bin";
    private static final int DUAL_DIS_PROCESS_THRESHOLD = 92;
    private static final int DUAL_HDR_DETECTION_NUMBER = 10;

    private static final int NORMAL_DUAL_PROCESS_IMAGE_NUMBER = 2;
    private static final int HDR_DUAL_PROCESS_IMAGE_NUMBER = 6;

    private static final int NORMAL_DUAL_PROCESS_META_NUMBER = 1;
    private static final int HDR_DUAL_PROCESS_META_NUMBER = 3;

    public static final String SLAVE_CAPTURE_RESULT_TAG
            = "slaver-master-result";

    private static final String TAG = "NcfBokehMode";

    /**
     * Lens minimum focus distance, used as the divisor when onPreviewCaptureCompleted converts the
     * reported focus distance to a percentage. DUAL_INITIAL overwrites it, and it falls back to
     * 1.0 when the characteristic is null.
     */
    private float mMinFocusDistance = 1.0f;
    /**
     * Focus position as a percentage of the minimum focus distance, truncated to a multiple of 4
     * by onPreviewCaptureCompleted.
     */
    private float mCurFocusDistance;
    private MainRawSubYuvImageCapture mMainRawSubYuvImageCapture;
    private YuvImageCapture mYuvImageCapture;
    private IPreviewPPEngine mPreviewPP;

    /**
     * mBokehLevel is the blur level passed to the preview and capture engines. beginBokehLevel is
     * the preference value after convertBokehLevel. When reduceBokehLevel is 3, mBokehLevel is
     * derived from beginBokehLevel and the largest face height; otherwise the two are equal.
     */
    private int mBokehLevel;
    private int beginBokehLevel;
    private int mBeautyLevel;
    private int mShineThreshold;
    private int mShineLevel;

    /**
     * mHdrOn mirrors whether the HDR preference is "on" when DUAL_INITIAL runs and gates HDR
     * helper init. mDetectedHdr holds the latest preview HDR detection from processHDRAlgorithm.
     * mShot2SeeAllowPreview is cleared on each shutter press and set again when a thumbnail
     * preview is stored.
     */
    private boolean mHdrOn;
    private boolean mDetectedHdr;
    private boolean mShot2SeeAllowPreview;
    /**
     * Width of the latest SCALER_CROP_REGION. processPreviewAlgorithm divides the preview width by
     * it to scale face coordinates from sensor space into preview pixels.
     */
    private int mSensorWidth;

    /**
     * Active array size, fetched lazily once when reduceBokehLevel is 3. It is used with the face
     * list to compute mFaceHeight, which then scales the bokeh level.
     */
    private Rect sensorRect;
    private float mFaceHeight = 0;

    public static final int MAX_FACE = 10;
    /**
     * Bounds of the largest detected face in sensor coordinates, or (-1,-1,-1,-1) when there is
     * none. The sentinel has zero width and height, which processPreviewAlgorithm reads as "no
     * face" for focus and for beauty.
     */
    private Rect mMaxFace = new Rect();

    /**
     * Worker threads that receive master and slave preview images. Both call the synchronized
     * processPreviewImage, so queue insertion and the pair check never run concurrently.
     */
    private Handler mMainPreviewHandler;
    private Handler mSubPreviewHandler;

    /**
     * Latest preview capture result, replaced on every frame. The shutter, HDR detection, tracking
     * and in-sensor zoom checks all read it.
     */
    private TotalCaptureResult mPreviewResult;
    /**
     * Preview gate: processPreviewImage drops every frame while this is false. It is false until
     * onSessionConfigured finishes, and again after a picture-size change. mAlgoEngineInitialized
     * becomes true only when DUAL_INITIAL builds the preview engine and its init returns 0.
     */
    private boolean mSessionConfigCompleted;
    private boolean mAlgoEngineInitialized;

    /**
     * Latest frame pair held for the SUPPORT_DUAL_YUV_DRAW path. processPreviewAlgorithm replaces
     * the pair under the instance lock, decrementing the previous pair, and the GL draw listener
     * reads it under the same lock.
     */
    private ImageReaderReference.ImageReference mMasterImage;
    private ImageReaderReference.ImageReference mSlaveImage;
    /**
     * Holds up to 5 master frames waiting for a slave partner, and the slave queue below mirrors
     * it. offer fails when a queue is full, and the caller then decrements the rejected frame.
     * DUAL_DISPLAY consumes the heads of both queues as one pair.
     */
    private final LinkedBlockingQueue<ImageReaderReference.ImageReference> mPreviewMasterImageQueue =
            new LinkedBlockingQueue<>(5);
    private final LinkedBlockingQueue<ImageReaderReference.ImageReference> mPreviewSlaveImageQueue =
            new LinkedBlockingQueue<>(5);

    /**
     * mInSensorZoomStatus is the in-sensor zoom state last requested from the HAL.
     * mUseIsoUpperThreshold selects which bound of the ISO threshold range the next frame is
     * compared against, which gives the decision hysteresis.
     */
    private boolean mInSensorZoomStatus = false;
    private boolean mUseIsoUpperThreshold = true;

    /**
     * Cleared on close, or when the module preference changes away from "bokeh". While false,
     * optimizeCapturePerformance and the tuning-frame reset leave the preview request alone. It is
     * volatile because capture callbacks and preview-result handling read it on other threads.
     */
    private volatile boolean mIsStillInBokehMode = true;
    private BokehDisHandler mBokehDisplayHandler;
    private ImageWriterReference mImageWriter;
    private ByteBuffer mTmpBuffer;

    /**
     * Set false when createCapturePP builds a capture engine and true by DUAL_RELEASE.
     * releaseCapturePP destroys the engines only when this is true and no capture task is pending.
     */
    private final AtomicBoolean isNeedReleasePPEngine = new AtomicBoolean(true);

    /**
     * Number of capture tasks started in cut modes 0 or 1 whose completion or cancel callback has
     * not run yet. It also drives preview behaviour: depthOn is 1 only while the count is 0, and
     * FPS compensation turns off when it falls to 0 or below.
     */
    private final AtomicInteger mPendingTaskNumber = new AtomicInteger(0);

    /**
     * Session ids of super-night captures still running. It is a concurrent set so that start and
     * end calls from different threads can add and remove ids while optimizeCapturePerformance
     * checks emptiness.
     */
    private final Set<String> mCaptureSessions = new CopyOnWriteArraySet<>();

    /**
     * Holds the newest preview frame for display pacing and thumbnails. Its listener (set in the
     * constructor) queues updated frames to the ImageWriter and decrements removed ones.
     */
    private final PreviewFpsStabilizer<ImageReaderReference.ImageReference> mPreviewFpsStabilizer =
            new PreviewFpsStabilizer<>();
    /**
     * Centre of the last non-zero AF region, mapped into master preview pixels; (-1,-1) means
     * none. When set, it overrides the face centre as the bokeh focus point. onPause resets it.
     */
    private Point touchPoint = new Point(-1, -1);

    private final TexturePreview mTexturePreview;
    private final DualYuvPreview mDualYuvPreview;
    private final HdrDetectionHelper mHdrDetectionHelper;

    /**
     * Static flags reassigned from system properties in the constructor, so every instance sees
     * the values read by the latest construction. SUPPORT_DUAL_HAL_DRAW selects the TexturePreview
     * path, and SUPPORT_DUAL_YUV_DRAW draws raw master and slave frames with GL. With both false,
     * the app runs the bokeh engine and writes frames itself.
     */
    private static boolean SUPPORT_DUAL_HAL_DRAW = false;
    private static boolean SUPPORT_DUAL_YUV_DRAW = false;
    /**
     * Calibration bytes for the preview and capture engines, loaded lazily by getCalibrationData
     * and kept for the life of the mode.
     */
    private byte[] mCalibrationData;
    private static final String DUAL_YUV_DRAW_PROP = "com.taltato.camera.yuv.draw";


    private static final String DUAL_BOKEH_CAPTURE_PERFORMANCE_PROP = "com.taltato.camera.performance.dualbokeh.capture";
    private static boolean SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT = false;
    private static boolean SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT = false;
    private static boolean SUPPORT_OVERLAY_FILTER_BEHIND_PORTRAIT = true;




    /**
     * The physical camera ids come from the zoom indicator and are applied only while a session is
     * built (configOutputStream and createPreviewRequestBuilder), so a zoom indicator change needs
     * a new session.
     */
    @Override
    public void onZoomIndicatorClick(float MLLRatio) {
        super.onZoomIndicatorClick(MLLRatio);
        mModuleRequester.recreateSession();
    }

    /**
     * Builds the session outputs and tunes the repeating preview request. A fresh
     * MainRawSubYuvImageCapture is created each time, and the old one is released on the
     * post-processing center. Then the preview use case for the current draw mode appends its
     * surfaces to the same list.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize, Size pictureSize, CaptureRequest.Builder previewCaptureRequestBuilder) {
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();

        // clean first
        if (mMainRawSubYuvImageCapture != null) {
            CapturePostProcessingCenter.getInstance().post(mMainRawSubYuvImageCapture::release);
        }
        // The capture use case is configured with the physical ids of the current zoom indicator,
        // so it must be rebuilt whenever those ids change.
        mMainRawSubYuvImageCapture = new MainRawSubYuvImageCapture(mModuleReference,
                mModuleRequester, AlgoPolicy.MAX_YUV_BUFFER, ProductConfig.isMTK);
        mMainRawSubYuvImageCapture.setConfiguredPhysicalCameraIds(getPhyIdByZoomIndicator());
        mMainRawSubYuvImageCapture.configOutputStream(outputConfigurations, texture, pictureSize, previewCaptureRequestBuilder);

        // HAL-draw sends preview to the SurfaceTexture through TexturePreview. Otherwise
        // DualYuvPreview opens master and slave YUV streams, whose listeners are attached later in
        // configPreview.
        if (SUPPORT_DUAL_HAL_DRAW){
            mTexturePreview.configOutputStream(outputConfigurations, texture, previewSize, previewCaptureRequestBuilder);
        } else {
            mDualYuvPreview.setConfiguredPhysicalCameraIds(getPhyIdByZoomIndicator());
            mDualYuvPreview.configOutputStream(outputConfigurations, texture, previewSize, previewCaptureRequestBuilder);
        }
        // Allows up to 10 pending saves while this mode is active; onDestroy sets the limit back
        // to -1.
        mModuleReference.getStorageProxy().setSaveQueueLimit(10);

        previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_EXTENDED_SCENE_MODE, 1);
        // Both in-sensor zoom capture keys are 1 only when the indicator ratio equals exactly
        // 2.0f, so ratios such as 1.9 or 2.5 send 0.
        if (ProductConfig.isSupportBokehZoom2xTele) {
            SettingCharacteristics.trySet(previewCaptureRequestBuilder, CaptureRequest.CONTROL_ZOOM_RATIO, getZoomIndicatorRatio());
            SettingCharacteristics.trySet(previewCaptureRequestBuilder, SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY,
                    (getZoomIndicatorRatio() == 2.0f) ? 1 : 0);
            SettingCharacteristics.trySet(previewCaptureRequestBuilder, SettingCharacteristics.QCOM_IN_SENSOR_ZOOM_CAPTURE_KEY,
                    (getZoomIndicatorRatio() == 2.0f) ? 1 : 0);
        }
        // QC_3A_SYNC is set only on isQCOM builds. If the builder rejects the key,
        // IllegalArgumentException is logged and configuration continues.
        try {
            if (ProductConfig.isQCOM) {
                previewCaptureRequestBuilder.set(SettingCharacteristics.QC_3A_SYNC,1);
            }
        } catch (IllegalArgumentException exception) {
            LogUtil.e(TAG, "configOutputStream: QC_3A_SYNC not support", exception);
        }
        // The AE target FPS range is per mode, taken from the setting characteristics for mModeId.
        // optimizeCapturePerformance later overrides it during super-night captures.
        Range<Integer> aeTargetFpsRange = mModuleReference.getSettingProxy().getSettingCharacteristics().getAeTargetFpsRange(mModeId);
        previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, aeTargetFpsRange);
        if (ProductConfig.isMTK) {
            previewCaptureRequestBuilder.set(SettingCharacteristics.MTK_MULTI_CAM_FEATURE_MODE, 1);
        }
        // With display P3 enabled on an isMTK build, both tuning hints are set. The NOTHING key is
        // wrapped separately so that its failure leaves the MTK hint set just above in place.
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1 && ProductConfig.isMTK) {
            previewCaptureRequestBuilder.set(SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING, new int[]{0, 1});
            try {
                previewCaptureRequestBuilder.set(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.d(TAG, "configOutputStream, SUPPORT P3 Preview & Capture");
        }

        return outputConfigurations;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> configurations, SurfaceTexture surfaceTexture) {
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(
                    CameraCaptureSession session,
                    CaptureRequest request,
                    TotalCaptureResult result) {
                // The all-zero default means a result without AF regions fails the check below and
                // leaves the touch point unchanged.
                MeteringRectangle[] defaultRegion = {new MeteringRectangle(0, 0, 0, 0, 0)};
                MeteringRectangle[] afRegions = SettingCharacteristics.tryGet(result, CaptureResult.CONTROL_AF_REGIONS, defaultRegion);
                Rect cropRegion = SettingCharacteristics.tryGet(result, CaptureResult.SCALER_CROP_REGION, null);
                Point touchPoint = new Point(-1, -1);
                Size realSize = mDualYuvPreview.getMasterPreviewSize();
                // An AF region whose x and y are both 0 counts as no touch. Example: region
                // (1800,1300,400,400) has centre (2000,1500). With a 1440x1080 master preview and
                // crop right/bottom of 4000/3000, the scale is 0.36, giving (720,540) in preview
                // pixels.
                if ((afRegions[0].getX() != 0 || afRegions[0].getY() != 0) && realSize != null) {
                    touchPoint.set(afRegions[0].getX() + afRegions[0].getWidth() / 2, afRegions[0].getY() + afRegions[0].getHeight() / 2);
                    touchPoint.x = (int) (touchPoint.x * ((realSize.getWidth() * 1.0f / cropRegion.right)));
                    touchPoint.y = (int) (touchPoint.y * ((realSize.getHeight() * 1.0f /cropRegion.bottom)));
                    NcfBokehMode.this.touchPoint.set(touchPoint.x, touchPoint.y);
                }
            }
        });

        if (SUPPORT_DUAL_HAL_DRAW) {
            mTexturePreview.configPreview(session, builder, configurations, surfaceTexture);
        } else {
            mDualYuvPreview.configPreviewEx(builder, mMainPreviewYuvListener, mMainPreviewHandler, mSubPreviewYuvListener, mSubPreviewHandler);
        }
        // The writer exists only in the app-draw path. It is created once, allows 4 queued images,
        // and stays across session reconfigurations until DUAL_RELEASE closes it. The temporary
        // Surface is released once the writer has been built.
        if (!SUPPORT_DUAL_YUV_DRAW && !SUPPORT_DUAL_HAL_DRAW) {
            if (mImageWriter == null) {
                Surface writerSurface = new Surface(surfaceTexture);
                mImageWriter = ImageWriterReference.newInstance(writerSurface, 4);
                writerSurface.release();
            }
        }
    }

    @Override
    public void onPreviewCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        super.onPreviewCaptureCompleted(session, request, result);
        mPreviewResult = result;
        Rect rect = result.get(CaptureResult.SCALER_CROP_REGION);
        if (null != rect) {
            mSensorWidth = rect.width();
        }
        Float focusDes = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
        if (null != focusDes) {
            // Focus as a percent of the minimum focus distance, truncated and rounded down to a
            // multiple of 4. Example: focus 2.5 with minimum 10 gives (1 - 0.25) * 100 = 75, and
            // 75 / 4 * 4 = 72 in integer arithmetic.
            mCurFocusDistance = (int) ((1 - focusDes / mMinFocusDistance) * 100) / 4 * 4;
        }
        Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
        if (null != faces) {
            // Keeps the face with the largest bounding-box area. On equal areas the earlier face
            // wins because the comparison is strict.
            double maxArea = 0;
            for (Face pFace : faces) {
                Rect rt = pFace.getBounds();
                int area = rt.width() * rt.height();
                if (maxArea < area) {
                    maxArea = area;
                    mMaxFace.set(rt);
                }
            }
            // An empty face array, like a missing one, resets mMaxFace to the no-face sentinel.
            if (faces.length == 0) {
                mMaxFace.set(-1, -1, -1, -1);
            }
        } else {
            mMaxFace.set(-1, -1, -1, -1);
        }
        // ISO hysteresis for in-sensor zoom. While mUseIsoUpperThreshold is true, ISO up to the
        // upper bound passes; once ISO exceeds it, the flag drops and ISO must fall to the lower
        // bound to pass again. With [800,1600]: 1200 passes, 1700 fails and drops the flag, 1200
        // then fails, and 700 passes and restores the flag.
        int iso = SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_SENSITIVITY,0);
        Range<Integer> isoTh = getInSensorZoomIsoThreshold();
        boolean inSensorPredictStatus = iso <= (mUseIsoUpperThreshold ? isoTh.getUpper() : isoTh.getLower());
        if (inSensorPredictStatus) {
            mUseIsoUpperThreshold = true;
        }
        if (iso > isoTh.getUpper()) {
            mUseIsoUpperThreshold = false;
            inSensorPredictStatus = false;
        }
        // In-sensor zoom is wanted only when the product supports it, zoom is at least 2.0 and the
        // ISO check passes. The request key is sent only when the decision changes, not on every
        // frame.
        boolean isZooming = (ProductConfig.sInSensorZoomRatio > 0 && getZoomRatio() >= 2.0f && inSensorPredictStatus);
        if (isZooming != mInSensorZoomStatus) {
            LogUtil.d(TAG,
                    "update inSensorZoomStatus to: " + isZooming);
            mModuleRequester.set(SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY,
                    isZooming ? 1 : 0, true);
            mInSensorZoomStatus = isZooming;
        }

        // When preview results report a nonzero tuning frame count or index, both request keys are
        // reset to 0. The preview is updated only while still in bokeh mode, so a mode that has
        // closed issues no further preview update here.
        Integer frameCount = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_RESULT, 0);
        Integer frameIndex = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_RESULT, 0);
        if (frameCount != 0 || frameIndex != 0) {
            mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, 0, false);
            mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, 0, false);
            if (mIsStillInBokehMode) {
                mModuleRequester.updatePreview(true);
            }
        }
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();

        boolean isIsZooming = 1
                == SettingCharacteristics.tryGet(mPreviewResult,
                SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0);

        if (mInSensorZoomStatus != isIsZooming) {
            LogUtil.d(TAG, "need reConfig izoom tag, mInSensorZoomStatus:" + mInSensorZoomStatus);
            mModuleRequester.set(SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY,
                    mInSensorZoomStatus ? 1 : 0, true);
        }
    }

    @Override
    public CaptureRequest.Builder createPreviewRequestBuilder(CameraDevice cameraDevice)
            throws CameraAccessException {
        if (SUPPORT_DUAL_HAL_DRAW) {
            return super.createPreviewRequestBuilder(cameraDevice);
        }
        mDualYuvPreview.setConfiguredPhysicalCameraIds(getPhyIdByZoomIndicator());
        return mDualYuvPreview.createPreviewRequestBuilder(cameraDevice);
    }

    @Override
    public void onSessionConfigured(boolean isReConfigured) {
        super.onSessionConfigured(isReConfigured);
        LogUtil.i(TAG, "onSessionConfigured");

        // Both levels are parsed from the same preference string. A non-numeric value throws
        // NumberFormatException from Integer.parseInt.
        mBokehLevel = convertBokehLevel(Integer.parseInt(getPreferenceValueForKey("pref_bokeh_level_key")));
        beginBokehLevel = convertBokehLevel(Integer.parseInt(getPreferenceValueForKey("pref_bokeh_level_key")));
        // With reduceBokehLevel 3, the effective level also depends on mFaceHeight, which
        // processPreviewAlgorithm keeps updating frame by frame.
        if (reduceBokehLevel == 3) {
            mBokehLevel  = Utils.convertBokehLevelByFace(beginBokehLevel, mFaceHeight);
        } else {
            mBokehLevel  = beginBokehLevel;
        }
        mBeautyLevel = Integer.parseInt(getPreferenceValueForKey("pref_fb_smoothskin_key"));
        mShineThreshold = Integer.parseInt(getPreferenceValueForKey("pref_dual_cam_bokeh_shine_threshold"));
        mShineLevel = Integer.parseInt(getPreferenceValueForKey("pref_dual_cam_bokeh_shine_level"));

        // Draining is posted to the display thread so it runs in order with the DUAL_DISPLAY
        // messages handled there. Each queued reference is decremented because it will never be
        // processed.
        mBokehDisplayHandler.post(() -> {
            ImageReaderReference.ImageReference image;
            while ((image = mPreviewMasterImageQueue.poll()) != null) {
                image.decrement();
            }
            while ((image = mPreviewSlaveImageQueue.poll()) != null) {
                image.decrement();
            }
        });

        // Cleared before DUAL_INITIAL so that master frames bypass the engine and go straight to
        // the ImageWriter until the new engine reports success.
        mAlgoEngineInitialized = false;
        // DUAL_INITIAL builds the preview engine on the display thread in the
        // app-draw path.
        if (!SUPPORT_DUAL_HAL_DRAW && !SUPPORT_DUAL_YUV_DRAW) {
            mBokehDisplayHandler.sendEmptyMessage(BokehDisHandler.DUAL_INITIAL);
        }

        if (SUPPORT_DUAL_YUV_DRAW && !mIsPause) {
            YuvConverter.getInstance().Release();
            final float[] mTransformMatrix;
            {
                mTransformMatrix = new float[16];
                Matrix.setIdentityM(mTransformMatrix, 0);
                Matrix.translateM(mTransformMatrix, 0, 0.5f, 0.5f, 0.f);
                Matrix.scaleM(mTransformMatrix, 0, 1, -1, 1);
                Matrix.rotateM(mTransformMatrix, 0, 90, 0, 0, 1);
                Matrix.translateM(mTransformMatrix, 0, -0.5f, -0.5f, 0.f);
            }
            // Draws the held master frame into the quarter at (x,y) and the slave frame into the
            // diagonally opposite quarter, each at half width and half height. The instance lock
            // matches the one processPreviewAlgorithm holds while swapping the pair, so a frame is
            // not decremented mid-draw.
            setPreviewDrawListener(new DrawFrameListener() {
                @Override
                public void afterDrawFrame(GLCanvas gl, SurfaceTexture st, ExtTexture oesTexture, BasicTexture mCamera2Texture, int x, int y, int width, int height) {
                    gl.clearBuffer();
                    if (!mSessionConfigCompleted) {
                        return;
                    }
                    synchronized (NcfBokehMode.this) {
                        try {
                            if (mMasterImage != null) {
                                VideoFrame frame = new VideoFrame(mMasterImage.get(), mTransformMatrix);
                                YuvConverter.getInstance().drawYuv(gl, frame, x, y, width / 2, height / 2);
                            }

                            if (mSlaveImage != null) {
                                VideoFrame frame = new VideoFrame(mSlaveImage.get(), mTransformMatrix);
                                YuvConverter.getInstance().drawYuv(gl, frame, x + width / 2, y + height / 2, width / 2, height / 2);
                            }
                        } catch (Exception e) {
                            LogUtil.i(TAG, "error:" + e);
                        }
                    }

                }
            });
        }
        mSessionConfigCompleted = true;
    }

    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);

        if (!mOpened) {
            LogUtil.i(TAG, "onSharedPreferenceChanged skipped for mode is opened = " + mOpened);
            return;
        }

        LogUtil.i(TAG, "onSharedPreferenceChanged " + key + " = " + value);
        // Leaving the bokeh module clears mIsStillInBokehMode. That stops
        // optimizeCapturePerformance and the tuning-frame reset from updating the preview request.
        if ("pref_camera_module_key".equals(key)) {
            mIsStillInBokehMode = "bokeh".equals(value);
        } else if ("pref_bokeh_level_key".equalsIgnoreCase(key)) {
            beginBokehLevel = convertBokehLevel(Integer.parseInt(value));
            if (reduceBokehLevel == 3) {
                mBokehLevel  = Utils.convertBokehLevelByFace(beginBokehLevel, mFaceHeight);
            } else {
                mBokehLevel  = beginBokehLevel;
            }
        } else if ("pref_camera_picturesize_key".equalsIgnoreCase(key)) {
            // Preview frames are dropped from here until onSessionConfigured sets the flag again.
            mSessionConfigCompleted = false;
        } else if ("pref_fb_smoothskin_key".equalsIgnoreCase(key)) {
            // The beauty level change is applied to BeautyShotUtil at once, using only the
            // smoothing parameter; the other arguments are 0.
            mBeautyLevel = Integer.parseInt(value);
            BeautyShotUtil.InitParams(0, mBeautyLevel, 0, 0, 0, isFrontCam());
        }  else if ("pref_dual_cam_bokeh_shine_level".equalsIgnoreCase(key)) {
            mShineLevel = Integer.parseInt(value);
        } else if ("pref_dual_cam_bokeh_shine_threshold".equalsIgnoreCase(key)) {
            mShineThreshold = Integer.parseInt(value);
        }
        mHdrDetectionHelper.onSharedPreferenceChanged(key, value);
    }

    @Override
    public boolean isCapturing() {
        if (!super.isCapturing()
                && (mMainRawSubYuvImageCapture == null || !mMainRawSubYuvImageCapture.isCapturing())) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isCaptureAccessible() {
        if (isInSensorZooming()) {
            return false;
        }
        return super.isCaptureAccessible() && NcfAlgoPostTask.isPictureAccepted();
    }

    private boolean isInSensorZooming() {
        // Returns true only when the product supports in-sensor zoom, a preview result exists, and
        // that result's enable flag differs from mInSensorZoomStatus.
        if (ProductConfig.sInSensorZoomRatio > 0 && mPreviewResult != null) {
            boolean isZooming = 1
                    == SettingCharacteristics.tryGet(mPreviewResult,
                    SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0);
            if (mInSensorZoomStatus != isZooming) {
                LogUtil.i(TAG, "isCaptureAccessible: skip capture for isz not ready"
                        + " capture=" + mInSensorZoomStatus + ", preview" + isZooming);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isUserActionAccessible() {
        return super.isCaptureAccessible() && NcfAlgoPostTask.Factory.isAllTaskCollected();
    }

    @Override
    public boolean onShutterButtonClick() {
        if (!isOpened() || isCapturing()) {
            return false;
        }
        // The preview result is read once so that the in-sensor zoom and night decisions below use
        // the same frame, even if onPreviewCaptureCompleted replaces the field meanwhile.
        TotalCaptureResult result = mPreviewResult;
        CaptureRequest.Builder requestBuilder = createCaptureRequestBuilder(getCameraDevice());
        if (requestBuilder == null) {
            return false;
        }

        if (ProductConfig.isMTK) {
            requestBuilder.set(SettingCharacteristics.MTK_MULTI_CAM_FEATURE_MODE, 1);
        }
        if (mMainRawSubYuvImageCapture == null) {
            return false;
        }
        CpuScheduler.executeSched("shutter_click", 500);
        // Cleared here and set again by the thumbnail listeners once a preview image is stored, so
        // isModeAllowPreviewPhoto reports false in between.
        mShot2SeeAllowPreview = false;

        int ev = mModuleReference.getFeatureManager().getEvValue();
        CapturePhotoInfo photoInfo = new CapturePhotoInfo();
        photoInfo.setPhotoMode(getModeId());
        // Analytics record EV adjustment as a flag: 0 when the EV value is 0, and 1 for any other
        // value, negative or positive.
        photoInfo.setExposure_adjust((ev == 0) ? 0 : 1);
        photoInfo.setExposure_new(ev);
        photoInfo.setTimer(photoInfo.convertTimerValue(
                getPreferenceValueForKey("pref_camera_self_timer_key")));
        photoInfo.setColor_mode(0);
        photoInfo.setFilter(Effects.EffectNameString[mModuleRequester.getFilterId()]);
        photoInfo.setRatio(photoInfo.convertRatio(SettingCharacteristics.calculateRatio(
                mModuleReference.getSettingProxy().getPreviewSize())));
        photoInfo.setMotion(0);
        photoInfo.setCamera_id(getPhysicalCameraId(mPreviewResult));
        photoInfo.setZoom_ratio(Utils.floatValueConvert(getZoomRatio()));
        photoInfo.setImage_quality(0);
        photoInfo.setFlash(CapturePhotoInfo
                .convertFlashMode(mModuleReference
                .getSettingProxy()
                .getPreferenceValueFromKey("pref_camera_flashmode_key")));
        photoInfo.setRetouching(BeautyUtil.getBeautyType(mBeautyLevel));
        photoInfo.setBokeh(calculatePortraitUiLevel());
        // The night flag is 1 only when preview detected a positive night scene and night bokeh is
        // allowed.
        if (SettingCharacteristics.getDetectedNtScene(
                mPreviewResult, Utils.getFirstBackCameraId(),
                mModeId) <= 0 || !MutualExclusionSwitchUtil.canTakeBokehNight()) {
            photoInfo.setNightmode(0);
        } else {
            photoInfo.setNightmode(1);
        }
        String hdrValue = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key");
        // HDR analytics: "force" maps to 3, and "off" (in any case) to 0. Any other value maps to
        // 2 when preview detected HDR, and to 1 otherwise.
        if ("force".equals(hdrValue)) {
            photoInfo.setHdr(3);
        } else if (hdrValue.equalsIgnoreCase("off")) {
            photoInfo.setHdr(0);
        } else {
            photoInfo.setHdr(mDetectedHdr ? 2 : 1);
        }
        NTCameraDataTracking.getInstance().trackingData(
                "photo_info", photoInfo.toString());

        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1 && ProductConfig.isMTK) {
            requestBuilder.set(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2);
            LogUtil.i(TAG, "onShutterButtonClick, INIT NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING = "
                    + (requestBuilder.build().get(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING)));
        }
        boolean inseonsorZoomEnabled = 1
                == SettingCharacteristics.tryGet(result,
                SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0);
        LogUtil.d(TAG, "inSensorZoomStatus:  " + inseonsorZoomEnabled);
        // Super-night is chosen only when the detected scene is at least SUPERNIGHT, in-sensor
        // zoom is off in the snapshot, and night bokeh is allowed. If the night engine returns
        // false, the press falls through to a normal bokeh capture.
        if (SettingCharacteristics.getDetectedNtScene(result, Utils.getFirstBackCameraId(),
                NcfBokehMode.this.mModeId) >=
                SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal() && !inseonsorZoomEnabled && MutualExclusionSwitchUtil.canTakeBokehNight()) {
            if (takeNightCapture(requestBuilder, result)) {
                return true;
            }
        }

        // The algorithms already applied by the Bokeh policy scene; takeBokehPicture skips its own
        // HDR when this list contains YuvHdr.
        List<IAlgoNode.AlgoName> algoNames = AlgoPolicy.getAlgoSceneRestrict(
                AlgoPolicy.PolicyScene.Bokeh);
        if (takeBokehPicture(requestBuilder, algoNames)) {
            return true;
        }

        return false;
    }

    /**
     * Builds the burst of multi-frame requests for the offline path. It asks OfflinePostProc for
     * burst parameters from the preview ISO and exposure, initializes the offline handler for RAW
     * input and YUV output, then appends one request per frame to requestList. Afterwards the
     * burst keys and tag are cleared so the same builder can be reused.
     */
    private void configureMfnrRequest(MainRawSubYuvImageCapture capture,
                                      CaptureRequest.Builder builder,
                                      OfflineHandler offlineHandler,
                                      List<CaptureRequest> requestList,
                                      boolean faceBeauty,
                                      boolean needThumbnail) {
        LogUtil.d(TAG, "configureMfnrRequest invoke");
        long[] params = OfflinePostProc.buildMMFParams(
                SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_SENSITIVITY, 0, true),
                SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_EXPOSURE_TIME, 0L, true),
                Long.parseLong(capture.getId()), false);
        offlineHandler.initialize(ImageFormat.RAW_SENSOR, capture.getMasterCaptureSize().getWidth(),
                capture.getMasterCaptureSize().getHeight(), ImageFormat.YUV_420_888, capture.getMasterSize().getWidth(),
                capture.getMasterSize().getHeight(), 6, params);
        LogUtil.i(TAG, "configureMfnrRequest params result: " + Arrays.toString(params)
                + " offlineHandler:" + offlineHandler);
        // params[10]: frame count, params[11]: tuning index, params[12..]: frame indexes
        if (params[10] < 1) {
            offlineHandler.release();
            return;
        }
        // ZSL is enabled for the burst. Noise reduction is turned off unless face beauty is
        // requested.
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
        if (!faceBeauty) {
            SettingCharacteristics.setNoiseReduction(builder, false);
        }
        capture.configCaptureRequestBuilderWithTuningImage(builder);
        int mfnrCount = (int) params[10];
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mModuleReference.getFeatureManager().getEvValue());
        builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, 1);
        builder.set(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0);
        // Both optional surfaces are removed first so that the loop alone decides which request
        // targets them.
        builder.removeTarget(capture.getTuningImageSurface());
        builder.removeTarget(capture.getSubImageReader().getSurface());
        // Surface routing across the burst: only frame 0 targets the tuning image, later frames
        // drop it, and the last frame adds the sub YUV reader when needThumbnail. For 3 frames
        // with needThumbnail: request 0 has the tuning surface, request 1 has neither, and request
        // 2 has the sub reader. Each request carries the same count and tuning index but its own
        // frame index, params[12 + index].
        for (int index = 0; index < mfnrCount; index++) {
            if (index == 0) {
                builder.addTarget(capture.getTuningImageSurface());
            } else {
                builder.removeTarget(capture.getTuningImageSurface());
                if (index == mfnrCount - 1 && needThumbnail) {
                    builder.addTarget(capture.getSubImageReader().getSurface());
                }

            }
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT,
                    (int) params[10]);
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX,
                    (int) params[12 + index]);
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX,
                    params[11]);
            requestList.add(builder.build());
        }
        // Setting these keys to null removes them, so a later single capture built from this
        // builder carries no burst hints.
        builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, null);
        builder.set(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, null);
        builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, null);
        builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, null);
        builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, null);
        builder.setTag(null);
        LogUtil.d(TAG, "configureMfnrRequest invoke E");
    }

    /**
     * Sets up a dual-camera bokeh capture: in-sensor zoom flag, HDR decision, CaptureHolder with
     * master and slave ids and a thumbnail strategy, analytics, then the engine parameters. The
     * algorithm cut mode picks the engine, and the method returns whatever processCapture reports.
     */
    private boolean takeBokehPicture(CaptureRequest.Builder requestBuilder,
                                     List<IAlgoNode.AlgoName> algoNames) {
        LogUtil.d(TAG, "takeBokehPicture invoke");
        if (mMainRawSubYuvImageCapture == null) {
            return false;
        }
        CameraCharacteristics characteristics = mModuleReference
                .getSettingProxy().getCameraCharacteristics();

        boolean curInSensorZoomStatus =
                1
                        == SettingCharacteristics.tryGet(mPreviewResult,
                        SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0);

        LogUtil.d(TAG, "inSensorZoomStatus: " + curInSensorZoomStatus);
        // If the latest preview result reports in-sensor zoom enabled, the capture request asks
        // for it too. Otherwise the key keeps whatever value the builder already had.
        if (curInSensorZoomStatus) {
            SettingCharacteristics.trySet(requestBuilder,
                    SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, 1);
        }

        AlgoPolicy.PolicyType policyType = AlgoPolicy.getGlobalPolicyType();
        // HDR applies only when preview detected it, EV and filter still allow it, the bokeh
        // policy does not already include YuvHdr, and the global policy type is Full.
        boolean detectedHdr = mDetectedHdr &&checkHdrEnable()
                && !algoNames.contains(IAlgoNode.AlgoName.YuvHdr) &&
                policyType == AlgoPolicy.PolicyType.Full;
        LogUtil.i(TAG, "onShutterButtonClick: policyType=" + policyType + ", hdr:" + detectedHdr);

        CaptureHolder captureHolder = new CaptureHolder();
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            captureHolder.setColorSpaceP3(true);
        }
        int[] customHint = SettingCharacteristics.tryGet(requestBuilder,
                SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                new int[] {-1, -1}, true);
        // Unless the custom tuning hint's first entry is 33, ZSL is enabled and the thumbnail is
        // shown immediately. With 33, the thumbnail strategy waits for all images. A missing key
        // yields {-1,-1}, which takes the ZSL branch.
        if (customHint[0] != 33) {
            requestBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
            captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        } else {
            captureHolder.setThumbnailStrategy(ThumbnailStrategy.ALL_IMAGES);
        }

        // The capture use case ids are numeric strings. Integer.parseInt throws
        // NumberFormatException if one is not.
        captureHolder.setPhysicalId(Integer.parseInt(mMainRawSubYuvImageCapture.getId()))
                .setLogicalCameraId(mModuleReference.getSettingProxy().getCameraId())
                .setMasterCameraId(Integer.parseInt(mMainRawSubYuvImageCapture.getId()))
                .setSlaverCameraId(Integer.parseInt(mMainRawSubYuvImageCapture.getSubId()));

        // EV index converted to stops. Example: EV 2 with a 1/3 compensation step gives 0.667. It
        // is only logged here.
        float evOffset = (float) (mModuleReference.getFeatureManager().getEvValue())
                * getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
                .getNumerator() /
                getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
                        .getDenominator();
        float lux = SettingCharacteristics.getLuxIndex(mPreviewResult);
        float adrc = SettingCharacteristics.getAdrcGain(mPreviewResult);
        boolean lls = SettingCharacteristics.isLLSEnable(
                mPreviewResult, mModuleRequester.getCameraId(), mModeId);
        Rect sensorRect = mModuleReference.getSettingProxy().getSettingCharacteristics().getSensorRect();
        LogUtil.i(TAG, "onShutterButtonClick: hdr=" + detectedHdr + ", lls=" + lls + ", lux=" + lux + ",ev = "
                + Math.abs(evOffset) + ",adrcGain = " + adrc);

        // Compensation stays on while any capture runs. The cut-mode callbacks turn it off once
        // mPendingTaskNumber falls to 0.
        mPreviewFpsStabilizer.setFpsCompensationEnable(true);
        // In low-light capture, two UI messages are posted before the capture starts.
        if (lls) {
            mOutputInterface.postMessageToUi(10335, null, 1, 0);
            mOutputInterface.postMessageToUi(10304, true, 0, 0);
        }
        DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();
        extraBuilder
                .setCameraId(captureHolder.getPhysicalId())
                .setMirror(isFrontCam() && isMirror())
                .setCaptureOri(getCaptureOrientation())
                .setDisplayOri(getDisplayOrientation())
                .setLocation(mModuleReference.getSettingProxy().getCurLocation())
                .setCaptureHolder(captureHolder)
                .setSensorRect(sensorRect)
                .setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio())
                .setBeginBokehLevel(beginBokehLevel)
                .setRawFormat(RawFormat.getRawFormatByCameraId(Utils.getFirstBackCameraId()))
                .setSensorPhysicSize(characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE))
                .setSessionType(getSessionType());

        NcfCaptureCommonParameter.Builder paramBuilder = new NcfCaptureCommonParameter.Builder()
                .setCaptureBuilder(requestBuilder)
                .setBokehLevel(getBokehLevel())
                .setShineThreshold(mShineThreshold)
                .setShineLevel(mShineLevel)
                .setEvValue(mModuleReference.getFeatureManager().getEvValue())
                .setFilterId(mModuleRequester.getFilterId())
                .setAlgoHandler(mModuleReference.getHandler())
                .setPreviewCaptureResult(mPreviewResult)
                .setBeautyLevel(mBeautyLevel)
                .setCameraCharacteristics(getCameraCharacteristics())
                .setLogicalCameraId(mModuleRequester.getCameraId())
                .setModeImpl(this)
                .setSessionType(getSessionType())
                .setWaterMarkStatus(getWaterMarkStatus() > 0)
                .setBokehHdr(detectedHdr)
                .setDataExtraBuilder(extraBuilder)
                .setIModuleRequester(mModuleRequester)
                .setOutputSize(mMainRawSubYuvImageCapture.getPictureSize())
                .setUltraHdrOn(false)
                .setSessionId(captureHolder.getSessionId())
                .setZoomRatio(getZoomRatio())
                .setFaceHeight(mFaceHeight)
                .setHighDefinitionOn(getZoomRatio() >= 2.0f);

        final int filterId = mModuleRequester.getFilterId();
        final int displayOrientation = mModuleReference.getSettingProxy().getDisplayOrientation();
        final CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();
        LogUtil.d(TAG, "bokehLevel:" + getBokehLevel() + ", hdr:" + detectedHdr);
        trackingInfo.setHdrStatus(detectedHdr ? 1 : 0);

        // Thumbnail listener: stores the preview image for this capture and re-enables
        // preview-photo viewing.
        ThumbnailUpdateManager.UpdateThumbListener updateThumbListener = holder -> {
            addPreviewToStorage(holder);
            mShot2SeeAllowPreview = true;
        };

        if (!detectedHdr) {
            ThumbnailUpdateManager.getInstance().postRunnableForThumbnail(() -> {});
        }

        // Runnable passed to the bokeh engine. It takes the latest stabilized preview frame as a
        // thumbnail, rotates it 90 degrees, and hands it to the thumbnail manager with this
        // capture's holder. Nothing is posted if the stabilizer has no frame.
        Runnable enqueueNewCaptureRunnable = () -> {
            Bitmap bitmap = mPreviewFpsStabilizer.getThumbnailFromLatestFrame(filterId, displayOrientation, captureHolder.isColorSpaceP3());
            if (bitmap != null) {
                Bitmap thumbnail = BitmapUtils.rotateBitmap(bitmap, 90, true);
                ThumbnailUpdateManager.getInstance().postTaskForThumbnail(captureHolder, thumbnail, updateThumbListener);
            }
        };

        mModuleReference.getCameraDataTracking().trackingData("capture_info", trackingInfo.toString());

        // In cut modes 0 and 1 the pending count goes up before the engine starts. The completed
        // and canceled callbacks decrement it, and releaseCapturePP keeps the capture engines
        // while it is above 0.
        int algorithmCutMode = CaptureFilter.getInstance().getAlgorithmCutMode();
        if (algorithmCutMode == 0 || algorithmCutMode == 1) {
            LogUtil.d(TAG, "bokeh_task:" + mPendingTaskNumber.incrementAndGet());
            return NcfCaptureEngineFactory.getInstance().getNcfBokehCaptureEngine(
                    paramBuilder.build(), new NcfAlgoPostTask.OnPostTaskProcessListener() {
                        @Override
                        public void onPostProcessTaskCompleted(JpegData jpegData) {
                            LogUtil.d(TAG, "onPostProcessTaskCompleted");
                            updatePhotoToStorage(captureHolder.getSessionId(), jpegData);
                            int curTaskNumber = mPendingTaskNumber.decrementAndGet();
                            // Compensation turns off only when the last outstanding task finishes.
                            // The <= 0 test also covers a count that has gone below zero.
                            if (curTaskNumber <= 0) {
                                mPreviewFpsStabilizer.setFpsCompensationEnable(false);
                            }
                        }

                        @Override
                        public void onPostProcessCanceled() {
                            int curTaskNumber = mPendingTaskNumber.decrementAndGet();
                            LogUtil.d(TAG, "bokeh_task:" + curTaskNumber);
                            if (curTaskNumber <= 0) {
                                mPreviewFpsStabilizer.setFpsCompensationEnable(false);
                            }
                        }

                        @Override
                        public void onPostProcessFailed(String errorCode) {
                            // Failure is delegated to handleProcessFail and does not change
                            // mPendingTaskNumber or the compensation state here.
                            handleProcessFail(errorCode);
                        }
                    }, mMainRawSubYuvImageCapture, enqueueNewCaptureRunnable).processCapture();
        } else {
            // Other cut modes use the single capture engine, with the one-shot preview frame
            // listener supplying the thumbnail. They leave mPendingTaskNumber unchanged.
            return NcfCaptureEngineFactory.getInstance().getSingleCaptureEngine(
                    paramBuilder.build(), null,
                    ThumbnailUpdateManager.getInstance().getOneShotPreviewFrameListener(captureHolder, getDisplayOrientation(),
                            isFrontCam() && !isMirror(), getWaterMarkStatus(), holder -> {
                        addPreviewToStorage(holder);
                        mShot2SeeAllowPreview = true;
                    }), null, mMainRawSubYuvImageCapture
            ).processCapture();
        }
    }

    /**
     * Collects the per-capture analytics fields shared by capture paths. Sensor values come from
     * the latest preview result when one exists, and exposure percentages from the HDR helper.
     */
    private CaptureDataTrackingInfo getCommonCaptureDataTrackingInfo() {
        CaptureDataTrackingInfo trackingInfo = new CaptureDataTrackingInfo();
        trackingInfo.setModeId(getModeId());
        trackingInfo.setCameraId(mModuleRequester.getCameraId());
        trackingInfo.setFilterId(mModuleRequester.getFilterId());
        trackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        trackingInfo.setFlashMode(mModuleReference
                .getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        trackingInfo.setWaterMarkStatus(getWaterMarkStatus());
        trackingInfo.setBeautyLevel(mBeautyLevel);
        trackingInfo.setBokehLevel(mBokehLevel);

        if (mPreviewResult != null) {
            float cct = VendorTagUtil.getWbColorTemperatureValue(mPreviewResult);
            int iso = mPreviewResult.get(CaptureResult.SENSOR_SENSITIVITY);
            trackingInfo.setCct(cct);
            trackingInfo.setIso(iso);
            trackingInfo.setIr(SettingCharacteristics.getIR(mPreviewResult));
            trackingInfo.setLuxIndex(SettingCharacteristics.getLuxIndex(mPreviewResult));

            Face[] faces = mPreviewResult.get(CaptureResult.STATISTICS_FACES);
            if (faces != null) {
                trackingInfo.setFaceNum(faces.length);
            }
        }

        trackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(
                mModuleReference.getSettingProxy().getPreviewSize()));

        // The helper's array holds the over-exposure share at index 0 and the under-exposure share
        // at index 1.
        float[] expPercent = mHdrDetectionHelper.getExpPercent();
        trackingInfo.setOverExp(expPercent[0]);
        trackingInfo.setUnderExp(expPercent[1]);

        return trackingInfo;
    }

    /**
     * Lowers the preview frame rate while any super-night session runs and restores it after the
     * last one ends. Example: sessions A and B start, so each start applies 5 to 20 fps. A ends
     * and leaves {B}, so the call returns early. B ends and leaves the set empty, so 5 to 24 fps
     * is restored.
     */
    private void optimizeCapturePerformance(String sessionId, boolean start) {
        LogUtil.d(TAG, "start " + start + ",mCaptureSessions:" + mCaptureSessions);
        if (start) {
            mCaptureSessions.add(sessionId);
        } else {
            mCaptureSessions.remove(sessionId);
        }
        // Start calls always apply the high range, while end calls apply the normal range only
        // once no session remains.
        if (!mCaptureSessions.isEmpty() && !start) {
            LogUtil.d(TAG, " returned mCaptureSessions:" + mCaptureSessions);
            return;
        }
        final Range<Integer> normalRange = new Range<>(5, 24);
        final Range<Integer> highRange = new Range<>(5, 20);

        try {
            // The preview request is changed only while still in bokeh mode. Any exception from
            // the builder or the update is logged and ignored.
            if (mIsStillInBokehMode) {
                mModuleReference.getPreviewRequestBuilder().set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        start ? highRange : normalRange);
                mModuleRequester.updatePreview(true);
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "optimizeCapturePerformance  warning:" + e);
        }
    }

    /**
     * Starts a super-night bokeh capture on the first back camera. It builds the holder and data
     * extras from that camera's sensor geometry, lowers the preview frame rate for the session,
     * and signals pre-capture with the night EV frame count. Then it hands everything to the
     * super-night or single engine, depending on the cut mode.
     */
    private boolean takeNightCapture(CaptureRequest.Builder requestBuilder, TotalCaptureResult result) {
        LogUtil.d(TAG, "takeNightCapture invoke");
        DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();
        CaptureHolder captureHolder = new CaptureHolder();
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            captureHolder.setColorSpaceP3(true);
        }
        captureHolder.setLogicalCameraId(mModuleReference.getSettingProxy().getCameraId())
                .setThumbnailStrategy(ThumbnailStrategy.COLLECTED);

        extraBuilder.setCameraId(Utils.getFirstBackCameraId())
                .setMirror(isFrontCam() && isMirror())
                .setCaptureOri(getCaptureOrientation())
                .setDisplayOri(getDisplayOrientation())
                .setLocation(mModuleReference.getSettingProxy().getCurLocation())
                .setCaptureHolder(captureHolder)
                .setBeginBokehLevel(beginBokehLevel)
                .setRawFormat(RawFormat.getRawFormatByCameraId(Utils.getFirstBackCameraId()))
                .setSessionType(getSessionType());
        CameraCharacteristics characteristics = mModuleReference
                .getSettingProxy().getCameraCharacteristics(Utils.getFirstBackCameraId());
        Rect activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        extraBuilder.setSensorRect(activeArraySize);
        extraBuilder.setSensorPhysicSize(physicalSize);
        optimizeCapturePerformance(captureHolder.getSessionId(), true);

        // The frame count given to onNightPreCapture is the length of DUAL_BOKEH_NIGHT_EV_ARRAY,
        // currently 6 entries.
        onNightPreCapture(result, SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal(),
                DUAL_BOKEH_NIGHT_EV_ARRAY.length, captureHolder);

        NcfCaptureCommonParameter.Builder parameterBuilder = new NcfCaptureCommonParameter.Builder()
                .setPreviewCaptureResult(result)
                .setPhysicalCameraId(captureHolder.getPhysicalId())
                .setCameraCharacteristics(characteristics)
                .setFilterId(mModuleReference.getSettingProxy().getFilterId())
                .setModeImpl(this)
                .setSessionType(getSessionType())
                .setWaterMarkStatus(getWaterMarkStatus() > 0)
                .setIModuleRequester(mModuleRequester)
                .setDataExtraBuilder(extraBuilder)
                .setAlgoHandler(mModuleReference.getHandler())
                .setCaptureBuilder(requestBuilder)
                .setNightEvArray(DUAL_BOKEH_NIGHT_EV_ARRAY)
                .setBokehLevel(mBokehLevel)
                .setBeautyLevel(mBeautyLevel)
                .setShineLevel(mShineLevel)
                .setShineThreshold(mShineThreshold)
                .setIModuleReference(mModuleReference)
                .setNightDetectScene(SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal())
                .setShutterType(1)
                .setIModuleCallback(mOutputInterface)
                .setOutputSize(mMainRawSubYuvImageCapture.getPictureSize())
                .setUltraHdrOn(false)
                .setSessionId(captureHolder.getSessionId())
                .setZoomRatio(getZoomRatio())
                .setHighDefinitionOn(getZoomRatio() >= 2.0f);

        mPreviewFpsStabilizer.setFpsCompensationEnable(true);
        //delay shudown preview thumbnail, and count image number
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
        // The thumbnail delay grows with the backlog. Example: with 2 images still processing, it
        // is SHUTTER_DELAY * 3.
        captureHolder.setThumbnailParam(NightModeHelper.SHUTTER_DELAY
                * (NtCameraManager.getProcessingImages()+ 1));
        parameterBuilder.setShutterType(1);
        int algorithmCutMode = CaptureFilter.getInstance().getAlgorithmCutMode();
        // Cut modes 0 and 1 enable cutting in the parameters and take the super-night engine
        // below, with pending-task counting.
        if (algorithmCutMode == 0 || algorithmCutMode == 1) {
            parameterBuilder.setEnableCut(true);
        }

        if (algorithmCutMode == 0 || algorithmCutMode == 1) {
            LogUtil.d(TAG, "bokeh_task:" + mPendingTaskNumber.incrementAndGet());
            return NcfCaptureEngineFactory.getInstance().getSuperNightCaptureEngine(
                    parameterBuilder.build(), null,
                    ThumbnailUpdateManager.getInstance().getOneShotPreviewFrameListener(captureHolder, getDisplayOrientation(),
                            isFrontCam() && !isMirror(), getWaterMarkStatus(), holder -> {
                        addPreviewToStorage(holder);
                        mShot2SeeAllowPreview = true;
                    }),
                    null, null, new NcfAlgoPostTask.OnPostTaskProcessListener() {
                        @Override
                        public void onPostProcessTaskCompleted(JpegData jpegData) {
                            // Each callback first ends this session in optimizeCapturePerformance,
                            // so the preview frame range is restored once no super-night session
                            // remains.
                            optimizeCapturePerformance(captureHolder.getSessionId(), false);
                            updatePhotoToStorage(captureHolder.getSessionId(), jpegData);
                            int curTaskNumber = mPendingTaskNumber.decrementAndGet();
                            LogUtil.d(TAG, "bokeh_task:" + curTaskNumber + ", sessionId" + captureHolder.getSessionId());
                            if (curTaskNumber <= 0) {
                                mPreviewFpsStabilizer.setFpsCompensationEnable(false);
                            }
                        }

                        @Override
                        public void onPostProcessCanceled() {
                            optimizeCapturePerformance(captureHolder.getSessionId(), false);
                            int curTaskNumber = mPendingTaskNumber.decrementAndGet();
                            LogUtil.d(TAG, "bokeh_task:" + curTaskNumber);
                            if (curTaskNumber <= 0) {
                                mPreviewFpsStabilizer.setFpsCompensationEnable(false);
                            }
                        }

                        @Override
                        public void onPostProcessFailed(String errorCode) {
                            // A failed night capture also ends the session's frame-rate reduction
                            // before delegating to handleProcessFail.
                            optimizeCapturePerformance(captureHolder.getSessionId(), false);
                            handleProcessFail(errorCode);
                        }
                    }, data -> mOutputInterface.postMessageToUi(10303, null, 0, 0),
                    mMainRawSubYuvImageCapture)
                    .processCapture();
        } else {
            // Other cut modes use the single capture engine and do not increment
            // mPendingTaskNumber.
            return NcfCaptureEngineFactory.getInstance().getSingleCaptureEngine(
                    parameterBuilder.build(), null,
                    ThumbnailUpdateManager.getInstance().getOneShotPreviewFrameListener(captureHolder, getDisplayOrientation(),
                            isFrontCam() && !isMirror(), getWaterMarkStatus(), holder -> {
                        addPreviewToStorage(holder);
                        mShot2SeeAllowPreview = true;
                    }),
                    data -> mOutputInterface.postMessageToUi(10303, null, 0, 0),
                    mMainRawSubYuvImageCapture).processCapture();
        }
    }

    /**
     * Creates the three worker threads only if their handlers are null. The display thread runs at
     * priority -5, which on Android is higher than the default of 0, and it carries the per-pair
     * bokeh processing.
     */
    private void initHandler() {
        if (mMainPreviewHandler == null) {
            HandlerThread mainPreviewHandlerThread = new HandlerThread("MasterPreview");
            mainPreviewHandlerThread.start();
            mMainPreviewHandler = new Handler(mainPreviewHandlerThread.getLooper());
        }
        if (mSubPreviewHandler == null) {
            HandlerThread subPreviewHandlerThread = new HandlerThread("SlavePreview");
            subPreviewHandlerThread.start();
            mSubPreviewHandler = new Handler(subPreviewHandlerThread.getLooper());
        }
        if (mBokehDisplayHandler == null) {
            HandlerThread mHandlerThread = new HandlerThread("BokehDisplay", -5);
            mHandlerThread.start();
            mBokehDisplayHandler = new BokehDisHandler(mHandlerThread.getLooper(), this);
        }
    }

    /**
     * Called from DUAL_RELEASE on the display thread. quitSafely lets messages already due finish,
     * including the current one, then stops each looper; that ending of the display thread is what
     * lets the join in onDestroy or onCameraSyncRelease return. It also frees the stabilizer, the
     * preview engine, and the beauty and HDR helpers.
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
        mPreviewFpsStabilizer.release();
        LogUtil.i(TAG, "end unInitHandler");
        if (mPreviewPP != null) {
            mPreviewPP.destroy();
            mPreviewPP = null;
        }
        BeautyShotUtil.unInit();
        mHdrDetectionHelper.uninit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initHandler();
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(), "camera_scene", 4);
    }

    @Override
    public void onPause() {
        touchPoint.set(-1, -1);
        mInSensorZoomStatus = false;
        super.onPause();
    }

    @Override
    public void onClose(Bundle preData) {
        super.onClose(preData);
        mIsStillInBokehMode = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mModuleReference.getStorageProxy().setSaveQueueLimit(-1);
        if (!ProductConfig.isSupportModeCameraSyncRelease && mBokehDisplayHandler != null) {
            mBokehDisplayHandler.removeCallbacksAndMessages(null);
            mBokehDisplayHandler.sendEmptyMessage(BokehDisHandler.DUAL_RELEASE);
            Thread thread = mBokehDisplayHandler.getLooper().getThread();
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
        if (mMainRawSubYuvImageCapture != null) {
            CapturePostProcessingCenter.getInstance().post(mMainRawSubYuvImageCapture::release);
        }
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(), "camera_scene", 0);
    }

    @Override
    public void onCameraSyncRelease() {
        super.onCameraSyncRelease();
        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            return;
        }
        if (mBokehDisplayHandler != null) {
            mBokehDisplayHandler.removeCallbacksAndMessages(null);
            mBokehDisplayHandler.sendEmptyMessage(BokehDisHandler.DUAL_RELEASE);
            Thread thread = mBokehDisplayHandler.getLooper().getThread();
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
    }

    @Override
    public int getSessionType() {
        return SUPPORT_DUAL_HAL_DRAW
                ? super.getSessionType() : 36864;
    }

    /**
     * Entry point for both preview streams. It is synchronized so that master and slave arrivals
     * and the both-queues-non-empty check do not interleave. Every path either decrements the
     * reference or passes it on to the ImageWriter or a queue.
     */
    private synchronized void processPreviewImage(ImageReaderReference.ImageReference imageReference, boolean isMaster) {
        if (prePause || !mSessionConfigCompleted) {
            LogUtil.d(TAG, "processPreviewImage failed, it's prePause");
            imageReference.decrement();
            return;
        }
        // Before the engine is ready in the app-draw path, or while the window lacks focus, master
        // frames are shown unprocessed and slave frames are dropped.
        if ((!mAlgoEngineInitialized && !SUPPORT_DUAL_HAL_DRAW && !SUPPORT_DUAL_YUV_DRAW)
                || !mWindowFocused) {
            if (isMaster) {
                enqueuePreview(imageReference);
            } else {
                imageReference.decrement();
            }
            return;
        }

        // offer never blocks. When a queue already holds 5 frames, the new one is rejected and
        // decremented here.
        boolean result = isMaster ? mPreviewMasterImageQueue.offer(imageReference) : mPreviewSlaveImageQueue.offer(imageReference);
        if (!result) {
            imageReference.decrement();
        }

        // A DUAL_DISPLAY message goes out whenever both queues hold a frame. A surplus message
        // finds a queue empty and does nothing in the handler.
        if (mPreviewMasterImageQueue.size() > 0 && mPreviewSlaveImageQueue.size() > 0) {
            mBokehDisplayHandler.sendEmptyMessage(BokehDisHandler.DUAL_DISPLAY);
        }
    }

    /**
     * Runs on the display thread for one master/slave pair and takes ownership of both. In
     * YUV-draw mode they become the held pair. Otherwise master always ends in the stabilizer,
     * processed or not, and slave is decremented. Processing covers HDR detection, the bokeh
     * engine and beauty.
     */
    private void processPreviewAlgorithm(ImageReaderReference.ImageReference master, ImageReaderReference.ImageReference slave) {
        // With reduceBokehLevel 3, the effective bokeh level is recomputed each frame from the
        // largest face's size relative to the active array.
        if (reduceBokehLevel == 3) {
            if (mPreviewResult != null) {
                if (sensorRect == null) {
                    sensorRect = mModuleReference.getSettingProxy().getCameraCharacteristics()
                            .get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                }
                mFaceHeight = Utils.calculateMaxFaceRatio(mPreviewResult.get(CaptureResult.STATISTICS_FACES), sensorRect);
            }
            mBokehLevel = Utils.convertBokehLevelByFace(beginBokehLevel, mFaceHeight);
        }
        long preProcessingTime = 0;
        long hdrTime = 0;
        long beautyTime = 0;
        // Levels are read once so the whole frame uses one consistent value, even if a preference
        // change updates the fields meanwhile.
        int curBeautyLevel = mBeautyLevel;
        int curBokehLevel = mBokehLevel;
        if (SUPPORT_DUAL_YUV_DRAW) {
            // The YUV-draw path does no processing. It signals a new frame and swaps in the pair
            // that the GL listener from onSessionConfigured will draw.
            mModuleReference.getModuleOutput().notifyFrameAvailable();
            synchronized (NcfBokehMode.this) {
                if (mMasterImage != null) {
                    mMasterImage.decrement();
                }
                if (mSlaveImage != null) {
                    mSlaveImage.decrement();
                }
                mMasterImage = master;
                mSlaveImage = slave;
            }
        } else {
            if (mAlgoEngineInitialized) {
                long startHdrTime = SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT ?
                        System.currentTimeMillis() : 0;
                processHDRAlgorithm(master);
                if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
                    hdrTime = System.currentTimeMillis() - startHdrTime;
                    LogUtil.i(TAG, "Performance_JNIDualBokeh_HDRPreProcTime:" + hdrTime);
                }

                // The checks below skip bokeh and pass master through unprocessed in three cases:
                // no capture use case, unknown capture sizes, or a preview aspect ratio that
                // differs from the capture ratio.
                if (mMainRawSubYuvImageCapture == null) {
                    mPreviewFpsStabilizer.enqueuePreviewFrame(master);
                    slave.decrement();
                    return;
                }

                Size masterCaptureSize = mMainRawSubYuvImageCapture.getMasterSize();
                Size slaveCaptureSize = mMainRawSubYuvImageCapture.getSlaveSize();
                if (masterCaptureSize == null || slaveCaptureSize == null) {
                    mPreviewFpsStabilizer.enqueuePreviewFrame(master);
                    slave.decrement();
                    return;
                }

                float masterRatio = (float) masterCaptureSize.getWidth() / masterCaptureSize.getHeight();
                float masterPreviewRatio =
                        (float) master.getWidth() / master.getHeight();
                float threshhold = 0.05f;
                // Example: a 4000x3000 capture gives 1.333 and a 1920x1080 preview gives 1.778.
                // The difference of 0.44 exceeds 0.05, so the frame is shown without bokeh.
                if (Math.abs(masterRatio - masterPreviewRatio) > threshhold) {
                    mPreviewFpsStabilizer.enqueuePreviewFrame(master);
                    slave.decrement();
                    return;
                }

                // Only planes 0 and 2 are handed to the engine, together with the plane 0 row
                // stride, for both master and slave.
                ByteBuffer bufferMaster[] = new ByteBuffer[2];
                bufferMaster[0] = master.getPlanes()[0].getBuffer();
                bufferMaster[1] = master.getPlanes()[2].getBuffer();
                ByteBuffer bufferAux[] = new ByteBuffer[2];
                bufferAux[0] = slave.getPlanes()[0].getBuffer();
                bufferAux[1] = slave.getPlanes()[2].getBuffer();

                MASVLOffscreen offscreenMaster = MASVLOffscreen.create(bufferMaster,
                        master.getWidth(), master.getHeight(), master.getPlanes()[0].getRowStride(),
                        2050);
                MASVLOffscreen offscreenAux = MASVLOffscreen.create(bufferAux,
                        slave.getWidth(), slave.getHeight(), slave.getPlanes()[0].getRowStride(),
                        2050);

                // Scales sensor coordinates to preview pixels. Example: crop width 4000 and
                // preview width 1440 give 0.36, so a face centre x of 2000 maps to 720. A
                // zero-width or zero-height face gives -1.
                float scaleMasterCapturePreview = (float) offscreenMaster.getWidth() / mSensorWidth;
                int focusX = (int) ((mMaxFace.width() == 0) ? -1 :
                        (mMaxFace.centerX() * scaleMasterCapturePreview));
                int focusY = (int) ((mMaxFace.height() == 0) ? -1 :
                        (mMaxFace.centerY() * scaleMasterCapturePreview));

                // A recorded touch point overrides the face centre as the focus point.
                if (touchPoint.x != -1 && touchPoint.y != -1) {
                    focusX = touchPoint.x;
                    focusY = touchPoint.y;
                }
                // The face box uses the same scale, and compound assignment truncates each edge to
                // int. Example: the -1 sentinel times 0.36 is -0.36, which truncates to 0.
                Rect rect = new Rect(mMaxFace);
                rect.left *= scaleMasterCapturePreview;
                rect.top *= scaleMasterCapturePreview;
                rect.right *= scaleMasterCapturePreview;
                rect.bottom *= scaleMasterCapturePreview;

                int orientation = mModuleRequester.getCaptureOrientation();
                FaceInfo.FaceAngle faceAngle = FaceInfo.FaceAngle.Foc0;
                int roll = 0;
                // After % 360, values other than 0, 90, 180 and 270 fall into the 0 case. The four
                // orientations map to face angles Foc0, Foc90, Foc180 and Foc270, and to roll 1,
                // 0, 3 and 2. Roll is only written to the debug metadata.
                switch (orientation % 360) {
                    default:
                    case 0: {
                        faceAngle = FaceInfo.FaceAngle.Foc0;
                        roll = 1;
                        break;
                    }
                    case 90: {
                        faceAngle = FaceInfo.FaceAngle.Foc90;
                        roll = 0;
                        break;
                    }
                    case 180: {
                        faceAngle = FaceInfo.FaceAngle.Foc180;
                        roll = 3;
                        break;
                    }
                    case 270: {
                        faceAngle = FaceInfo.FaceAngle.Foc270;
                        roll = 2;
                        break;
                    }
                }
                ArcSoftInput inputMaster = ArcSoftInput.builder()
                        .addImage(offscreenMaster)
                        .build();
                ArcSoftInput inputAux = ArcSoftInput.builder()
                        .addImage(offscreenAux)
                        .build();
                // Depth is requested only while no capture task is pending.
                boolean isFirst = mPendingTaskNumber.get() > 0 ? false : true;
                // Main and aux crop sizes both use the capture picture size, and the image degree
                // is fixed at 90.
                Param param = Param.builder()
                        .refocusParam(Param.RefocusParam.builder()
                                .shineThres(getShineThreshold())
                                .shineLevel(getShineLevel())
                                .blurLevel(getBokehLevel())
                                .build())
                        .focus(new Point(focusX, focusY))
                        .bokehParam(Param.BokehParam.builder()
                                .mainWidthCropNoScale(mMainRawSubYuvImageCapture.getPictureSize().getWidth())
                                .mainHeightCropNoScale(mMainRawSubYuvImageCapture.getPictureSize().getHeight())
                                .auxWidthCropNoScale(mMainRawSubYuvImageCapture.getPictureSize().getWidth())
                                .auxHeightCropNoScale(mMainRawSubYuvImageCapture.getPictureSize().getHeight())
                                .imageDegree(90)
                                .build())
                        .depthOn(isFirst ? 1 : 0)
                        .face(new FaceInfo(rect, faceAngle)).build();

                String tag = "";
                // Debug dump, enabled by the preview dump property. It writes master and slave
                // frames as NV21 to the cache directory, plus a metadata text file, all under one
                // timestamp tag. Each buffer is width*height*3/2 bytes, e.g. 3,110,400 for
                // 1920x1080.
                if (SUPPORT_DUAL_PREVIEW_YUV_DUMP) {
                    tag = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date(System.currentTimeMillis()));
                    int imageStride = master.getWidth();
                    int imageHeight = master.getHeight();
                    byte[] data = new byte[(int) (imageStride * imageHeight * 3 / 2)];
                    SubModeUtil.imageToNV21(master.get(), data);
                    final String prePath = mModuleReference.getActivity().getCacheDir().getAbsolutePath() + "/yuv/dual_preview";
                    final String saveNameMaster = "IMG_" + tag + "_0_" + imageStride + "x" + imageHeight + ".nv21";
                    saveData(data, prePath, saveNameMaster);

                    imageStride = slave.getWidth();
                    imageHeight = slave.getHeight();
                    data = new byte[(int) (imageStride * imageHeight * 3 / 2)];
                    SubModeUtil.imageToNV21(slave.get(), data);
                    final String saveNameSlave = "IMG_" + tag + "_1_" + imageStride + "x" + imageHeight + ".nv21";
                    saveData(data, prePath, saveNameSlave);

                    String metaData = String.format(DUAL_METADATA_INFO,
                            param.getFocus().x,
                            param.getFocus().y,
                            param.getBokehParam().imageDegree(),
                            roll,
                            param.getRefocusParam().getblurLevel(),
                            param.getRefocusParam().getshineThres(),
                            param.getRefocusParam().getshineLevel(),
                            param.getBokehParam().getMainWidthCropNoScale(),
                            param.getBokehParam().getMainHeightCropNoScale(),
                            param.getBokehParam().getAuxWidthCropNoScale(),
                            param.getBokehParam().getAuxHeightCropNoScale(),
                            mMaxFace.width() == 0 ? 0 : 1,
                            param.getFaces()[0].getRect().left,
                            param.getFaces()[0].getRect().top,
                            param.getFaces()[0].getRect().right,
                            param.getFaces()[0].getRect().bottom,
                            faceAngle.id
                    );
                    saveTextData(metaData, prePath, "IMG_" + tag + "_0"
                            + "_" +master.getWidth() + "x" + master.getHeight()
                            +  "_metadata.txt");
                }
                long preProcessingStartTime = SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT ?
                        System.currentTimeMillis() : 0;
                // Bokeh runs only for a positive level and a built engine. The result is read back
                // from master: the result dump below and the display both use master after this
                // call.
                if (curBokehLevel > 0) {
                    if (mPreviewPP != null) {
                        mPreviewPP.process(inputMaster, inputAux, param);
                    }
                    if (SUPPORT_DUAL_PREVIEW_YUV_DUMP) {
                        int imageStride = master.getWidth();
                        int imageHeight = master.getHeight();
                        byte[] data = new byte[(int) (imageStride * imageHeight * 3 / 2)];
                        SubModeUtil.imageToNV21(master.get(), data);
                        final String prePath = mModuleReference.getActivity().getCacheDir().getAbsolutePath() + "/yuv/dual_preview";
                        final String saveNameMaster = "IMG_" + tag + "_res_" + imageStride + "x" + imageHeight + ".nv21";
                        saveData(data, prePath, saveNameMaster);
                    }
                }
                // Beauty runs only with a positive beauty level and a detected face. It receives
                // the orientation so the faces can be found upright.
                if (curBeautyLevel > 0 && mMaxFace.height() != 0) {
                    long startBeautyTime = SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT ?
                            System.currentTimeMillis() : 0;
                    //beauty on main image
                    BeautyShotUtil.ProcessPreview(offscreenMaster.getBuffers()[0],
                            offscreenMaster.getBuffers()[1], offscreenMaster.getBuffers()[1],
                            null, false, master.getWidth(), master.getHeight(),
                            master.getPlanes()[0].getRowStride(),
                            master.getPlanes()[1].getRowStride(),
                            master.getPlanes()[1].getPixelStride(), orientation);
                    if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
                        beautyTime = System.currentTimeMillis() - startBeautyTime;
                        LogUtil.i(TAG, "Performance_JNIDualBokeh_BeautyPreProcTime:" + beautyTime);
                    }
                }

                if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
                    preProcessingTime = System.currentTimeMillis() - preProcessingStartTime;
                    LogUtil.i(TAG, "Performance_JNIDualBokehPreProcTime:" + preProcessingTime);
                }
            }

            // The master frame, processed or not, goes to the stabilizer, whose update listener
            // queues it to the ImageWriter. Slave is released because it is never shown.
            onFrameAvailable();
            mPreviewFpsStabilizer.enqueuePreviewFrame(master);
            if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
                long totalPreviewTime = hdrTime + beautyTime + preProcessingTime;
                LogUtil.i(TAG, "Performance_JNIDualBokeh_Total_PreProcTime:"
                        + totalPreviewTime);
            }
            slave.decrement();
        }
    }

    /**
     * Accessors for the levels read when building the preview Param. They return the fields as
     * they are at that moment.
     */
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
     * Master stream listener. A null image means nothing new is available, and exceptions are
     * logged so one bad frame does not break the listener.
     */
    private final YuvPreview.OnImageAvailableListener mMainPreviewYuvListener = p -> {
        try {
            ImageReaderReference.ImageReference reference = p.acquireLatestImage();
            if (reference == null) {
                return;
            }

            processPreviewImage(reference, true);
        } catch (Exception e) {
            LogUtil.w(TAG, "processPreviewImage: Main", e);
        }
    };

    private final YuvPreview.OnImageAvailableListener mSubPreviewYuvListener = p -> {
        try {
            ImageReaderReference.ImageReference reference = p.acquireLatestImage();
            if (reference == null) {
                return;
            }

            processPreviewImage(reference, false);
        } catch (Exception e) {
            LogUtil.w(TAG, "processPreviewImage: Sub", e);
        }
    };

    /**
     * Hands a frame to the preview ImageWriter, or decrements it when there is no writer, the mode
     * is about to pause, or queuing throws.
     */
    private void enqueuePreview(ImageReaderReference.ImageReference imageReference) {
        try {
            if (mImageWriter == null || prePause) {
                imageReference.decrement();
            } else {
                mImageWriter.queueInputImage(imageReference);
            }
        } catch (Exception e) {
            imageReference.decrement();
            LogUtil.w(TAG, "gotoDisplayPreview warning :", e);
        }
    }

    /**
     * Product setting for the bokeh level mapping: 1 and 2 remap preference levels in
     * convertBokehLevel, and 3 scales the level by face size.
     */
    private int reduceBokehLevel = ProductConfig.sReduceBokehLevel;
    /**
     * Runs HDR detection on one master preview frame with the latest lux and ADRC gain. It stores
     * the outcome in mDetectedHdr, and the helper applies it to the settings.
     */
    private void processHDRAlgorithm(ImageReaderReference.ImageReference image) {
        int orientation = getDisplayOrientation();
        int newOri = 0;
        // The front camera maps 0, 90, 180 and 270 to 270, 180, 90 and 0, and other values pass
        // through. The back camera adds 90 with no wrap, so 270 becomes 360.
        if (isFrontCam()) {
            switch (orientation % 360) {
                case 0:
                    newOri = 270;
                    break;
                case 90:
                    newOri = 180;
                    break;
                case 180:
                    newOri = 90;
                    break;
                case 270:
                    newOri = 0;
                    break;
                default:
                    newOri = orientation;
                    break;
            }
        } else {
            newOri = orientation + 90;
        }

        float lux = -1;
        float adrc = -1;
        if (mPreviewResult != null) {
            lux = SettingCharacteristics.getLuxIndex(mPreviewResult);
            adrc = SettingCharacteristics.getAdrcGain(mPreviewResult);
        }
        final int currentCameraId = mModuleRequester.getCameraId();

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
        float[] customDualCalcInfo = SettingCharacteristics.tryGet(
                mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
        // The motion flag is element 10 of the custom AE info when the HDR-D switch is 1 and the
        // info exists; otherwise it is -1.
        int isHdrMoved = (NTCameraConfigCenter.NT_HDRD_SWITCH == 1 && customDualCalcInfo != null) ?
                (int) customDualCalcInfo[10] : -1;

        int hdrResult = mHdrDetectionHelper.checkHdrDetectionResult(yBuffer, uBuffer,
                vBuffer, image.getWidth(), image.getHeight(),
                image.getPlanes()[0].getRowStride(), image.getPlanes()[1].getRowStride(),
                newOri, lux, adrc, -1,
                currentCameraId, !checkHdrEnable(),
                isHdrMoved);
        // When EV or filter rules out HDR, detection still runs (told it is disabled), but the
        // result is forced to 0 before it is handled.
        if (!checkHdrEnable()) {
            hdrResult = 0;
        }
        mHdrDetectionHelper.handleHdrResult(
                mModuleReference.getSettingProxy(), hdrResult);
        mDetectedHdr = hdrResult > 0 ? true : false;

    }

    /**
     * HDR is allowed only when the EV offset is under half a stop and no filter is active.
     * Example: EV 1 with a 1/3 step gives 0.333, so HDR is enabled; EV 2 gives 0.667, so it is
     * disabled. Any exception yields false.
     */
    private boolean checkHdrEnable() {
        boolean res = false;
        try {
            int evValue = mModuleReference.getFeatureManager().getEvValue();
            Rational rational = getCameraCharacteristics()
                    .get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            float offset = (float) (evValue * rational.getNumerator()) / rational.getDenominator();
            if (Math.abs(offset) < 0.5f && mModuleRequester.getFilterId() <= 0) {
                res = true;
            }
        } catch (Exception e) {

        }

        return res;
    }

    /**
     * Destroys both capture engines only when DUAL_RELEASE has marked them releasable and no
     * capture task is pending. Otherwise it logs both conditions and keeps the engines.
     */
    private void releaseCapturePP() {
        if (isNeedReleasePPEngine.get() && mPendingTaskNumber.get() == 0) {
            LogUtil.e(TAG, "releaseCapturePP ppEngineHRD: " + ppEngineHDR + ",ppEngineNormal:" + ppEngineNormal);
            LogUtil.d(TAG, "releaseCapturePP");
            if (ppEngineNormal != null) {
                ppEngineNormal.destroy();
                ppEngineNormal = null;
            }
            if (ppEngineHDR != null) {
                ppEngineHDR.destroy();
                ppEngineHDR = null;
            }
        } else {
            LogUtil.d(TAG, "Abort release, isNeedReleasePPEngine:"
                    + isNeedReleasePPEngine.get() + ",mPendingBokehTaskNumber:"
                    + mPendingTaskNumber.get());
        }
    }

    ICapturePPEngine ppEngineNormal;
    ICapturePPEngine ppEngineHDR;

    /**
     * Returns the cached engine for the requested mode, creating and initializing it on first use
     * with the calibration data. An init result other than 0 returns null and caches nothing. An
     * IllegalStateException is logged, and the method returns the value ppEngine held at that
     * point.
     */
    private ICapturePPEngine createCapturePP(boolean createHdr) {
        ICapturePPEngine ppEngine = null;
        try {
            ppEngine = (createHdr) ? ppEngineHDR : ppEngineNormal;
            if (ppEngine == null) {
                ppEngine = ArcSoftPPEngine.createCapturePP(createHdr ? CaptureMode.Hdr : CaptureMode.Default);
                getCalibrationData();
                long result = ppEngine.init(mCalibrationData);
                if (result != 0) {
                    return null;
                }
                if (createHdr) {
                    ppEngineHDR = ppEngine;
                } else {
                    ppEngineNormal = ppEngine;
                }
                isNeedReleasePPEngine.set(false);
            }
            LogUtil.e(TAG, "createCapturePP: " + ppEngine + " hdr:" + createHdr);
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "processCaptureImage: ", e);
        }
        return ppEngine;
    }

    /**
     * Encodes NV21 to JPEG and adds EXIF with the current time, the given orientation and the
     * current location; the timestamp argument goes into JpegData itself.
     */
    private JpegData convertYuvToJpeg(byte[] data, int width, int height,
                                      int orientation, long timestamp) {
        byte[] jpegData = SubModeUtil.nv21ToJpeg(data, width, height);
        JpegData jpeg = new JpegData(jpegData, timestamp, width, height);

        jpeg.addExifMessage(System.currentTimeMillis(), orientation, getLocation(), null);
        return jpeg;
    }

    @Override
    public boolean isModeAllowPreviewPhoto() {
        LogUtil.d(TAG, "isModeAllowPreviewPhoto: " + mShot2SeeAllowPreview);
        return mShot2SeeAllowPreview;
    }

    /**
     * Runs preview engine setup, per-pair processing and teardown in order on the display thread.
     * A weak reference to the mode lets handleMessage return early if the mode has been collected.
     */
    private class BokehDisHandler extends Handler {
        private final static int DUAL_INITIAL = 0;
        private final static int DUAL_DISPLAY = 1;
        private final static int DUAL_RELEASE = 2;

        private final WeakReference<NcfBokehMode> mDualMode;

        public BokehDisHandler(Looper looper, NcfBokehMode pmode) {
            super(looper);
            mDualMode = new WeakReference<>(pmode);
        }

        @Override
        public void handleMessage(Message msg) {
            NcfBokehMode pTHis = mDualMode.get();
            if (pTHis == null) {
                LogUtil.i(TAG, "pTHis is null");
                return;
            }
            switch (msg.what) {
                case DUAL_INITIAL:
                    // Any previous preview engine is destroyed first, so each DUAL_INITIAL builds
                    // a new one with the current calibration and flags.
                    if (mPreviewPP != null) {
                        mPreviewPP.destroy();
                        mPreviewPP = null;
                    }
                    BeautyShotUtil.Init();
                    Float min = mModuleReference.getSettingProxy().getCameraCharacteristics()
                            .get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                    // A null minimum focus distance falls back to 1.0, keeping a defined divisor
                    // for the focus percentage.
                    if (min == null) {
                        min = 1.0f;
                        LogUtil.w(TAG, "getMinDistance fail, min distance is 0!");
                    }
                    mMinFocusDistance = min;
                    // The HDR helper is initialized only when the HDR preference is exactly "on".
                    mHdrOn = "on".equals(
                            mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key"));
                    if (mHdrOn) {
                        LogUtil.i(TAG, "HdrDetectionUtil init");
                        mHdrDetectionHelper.init();
                    }
                    // With local tuning, the full set of beauty parameters comes from the plugin
                    // config for this camera. Otherwise only skin smoothing is set from
                    // mBeautyLevel.
                    if (PluginConfigParser.isLocalTuning) {
                        PluginDepot.BeautyShotParameter mBeautyShotParameter =
                                PluginConfigParser.getInstance().getBeautyShotParam(mModuleRequester.getCameraId());
                        BeautyShotUtil.InitParams(mBeautyShotParameter.skinBrighten, mBeautyShotParameter.skinSoften,
                                mBeautyShotParameter.eyeEnlargement, mBeautyShotParameter.faceShrink,
                                mBeautyShotParameter.lipBeauty, mBeautyShotParameter.deBlemish,
                                mBeautyShotParameter.dePouch, mBeautyShotParameter.noseHighlight, isFrontCam());
                    } else {
                        BeautyShotUtil.InitParams(0, mBeautyLevel, 0, 0, 0, isFrontCam());
                    }
                    if (mPreviewPP == null) {
                        // Engine version 1 uses ArcSoftPPEngine with log and dump switches from
                        // the two properties, and version 2 uses DualPreviewJni. Any other version
                        // throws RuntimeException on the display thread.
                        if (ProductConfig.getSupportDualBokehVersion == 1) {
                            ArcSoftPPEngine.init(mModuleReference.getAppContext());
                            if (DUAL_ARC_PREVIEW_PROP && DUAL_ARC_CAPTURE_PROP) {
                                ArcSoftPPEngine.openLog();
                                ArcSoftPPEngine.dump(true, true, true);
                            } else if (DUAL_ARC_PREVIEW_PROP) {
                                ArcSoftPPEngine.openLog();
                                ArcSoftPPEngine.dump(true, true, false);
                            } else if (DUAL_ARC_CAPTURE_PROP) {
                                ArcSoftPPEngine.openLog();
                                ArcSoftPPEngine.dump(true, false, true);
                            } else {
                                ArcSoftPPEngine.dump(false, false, false);
                            }
                            mPreviewPP = ArcSoftPPEngine.createPreviewPP();
                        } else if (ProductConfig.getSupportDualBokehVersion == 2) {
                            mPreviewPP = new DualPreviewJni();
                        } else {
                            throw new RuntimeException("Unknow DualBokehVersion :" + ProductConfig.getSupportDualBokehVersion);
                        }
                        getCalibrationData();
                        long result = mPreviewPP != null ? mPreviewPP.init(mCalibrationData) : -1;
                        LogUtil.i(TAG, "preview init result code: " + result);
                        // A missing engine gives -1, so only a successful init (result 0) opens
                        // the processing path in processPreviewImage.
                        mAlgoEngineInitialized = result == 0;
                    }
                    break;
                case DUAL_DISPLAY:
                    // The heads are peeked, processed, then polled. processPreviewAlgorithm owns
                    // the pair after the call, so the poll only removes them without decrementing.
                    ImageReaderReference.ImageReference master = mPreviewMasterImageQueue.peek();
                    ImageReaderReference.ImageReference slave = mPreviewSlaveImageQueue.peek();
                    if (master != null && slave != null) {
                        processPreviewAlgorithm(master, slave);
                        mPreviewMasterImageQueue.poll();
                        mPreviewSlaveImageQueue.poll();
                    }
                    break;
                case DUAL_RELEASE:
                    try {
                        //clear image
                        LogUtil.i(TAG, "start to release write image");
                        // Drains both queues, decrementing each frame, then releases the dual
                        // preview and closes the ImageWriter. Exceptions are logged so that the
                        // engine release and unInitHandler below still run.
                        pTHis.mMasterImage = null;
                        ImageReaderReference.ImageReference image = mPreviewMasterImageQueue.poll();
                        while (image != null) {
                            image.decrement();
                            image = mPreviewMasterImageQueue.poll();
                        }
                        image = mPreviewSlaveImageQueue.poll();
                        while (image != null) {
                            image.decrement();
                            image = mPreviewSlaveImageQueue.poll();
                        }
                        mDualYuvPreview.release();
                        if (mImageWriter != null) {
                            mImageWriter.close();
                            mImageWriter = null;
                        }
                        LogUtil.i(TAG, "end to release write image");
                    } catch (Exception e) {
                        LogUtil.w(TAG, "closeMode warning:" + e.toString());
                    }
                    YuvConverter.getInstance().Release();
                    LogUtil.i(TAG, "end to close preview images");
                    // Capture engines are marked releasable and destroyed now if no capture task
                    // is pending. unInitHandler then quits this thread's looper.
                    isNeedReleasePPEngine.set(true);
                    releaseCapturePP();
                    pTHis.unInitHandler();
                    break;
                default:
                    break;
            }
        }

    }

    private static boolean SUPPORT_DUAL_YUV_SAVE = false;
    private static boolean SUPPORT_DUAL_PREVIEW_YUV_DUMP = false;
    private static boolean SUPPORT_DUAL_CAPTURE_YUV_DUMP = false;

    private static final String DUAL_METADATA_INFO = "[0]\nptFocus_x=%d\nptFocus_y=%d\ni32ImgDegree=%d\nCameraRoll=%d\ni32BlurIntensity=%d\ni32ShineThres=%d\ni32ShineLevel=%d\ni32MainWidth_CropNoScale=%d\ni32MainHeight_CropNoScale=%d\ni32AuxWidth_CropNoScale=%d\ni32AuxHeight_CropNoScale=%d\nfaceNum=%d\n";
    private static final String DUAL_FACE_INFO = "[%d_face_%d]\nleft=%d\ntop=%d\nright=%d\nbottom=%d\norient=%d\n";


    private static final String DUAL_HAL_DRAW_PROP = "com.taltato.camera.hal.draw";
    private static final String DUAL_YUV_SAVE_PROP = "com.taltato.camera.yuv.save";
    private static final String DUAL_PREVIEW_YUV_DUMP_PROP = "com.taltato.camera.dualbokeh.preview.dump";
    private static final String DUAL_CAPTURE_YUV_DUMP_PROP = "com.taltato.camera.dualbokeh.capture.dump";

    /**
     * Six EV values for the super-night burst: four at 0 and two from remote config. Its length is
     * passed to onNightPreCapture as the frame count.
     */
    public static float[] DUAL_BOKEH_NIGHT_EV_ARRAY = {
            0.0f, 0.0f, 0.0f, 0.0f,
            NTCameraConfigCenter.DUAL_BOKEH_NIGHT_EV_MINUS,
            NTCameraConfigCenter.DUAL_BOKEH_NIGHT_EV_MINUS_PLUS};

    private static final String DUAL_BOKEH_PREVIEW_PERFORMANCE_PROP = "com.taltato.camera.performance.dualbokeh.preview";

    /**
     * Loads calibration once. It tries the NT_DUAL_CALI_DATA characteristic first (the module-info
     * key is only logged), then the vendor file if the field is still null. After the field is
     * set, later calls skip both sources.
     */
    private void getCalibrationData() {
        if (mCalibrationData == null) {
            CameraCharacteristics characteristics = mModuleReference.getSettingProxy().getCameraCharacteristics();
            try {
                mCalibrationData = characteristics.get(NT_DUAL_CALI_DATA);
                LogUtil.i(TAG, "HAL cali_data:" + mCalibrationData.length);
            }catch (Exception e){
                LogUtil.i(TAG, "configOutputStream: ",e);
            }


            try {
                byte[] info = characteristics.get(QC_DUAL_MODULE_INFO);
                LogUtil.i(TAG, "module info length:" + info.length + ", info[0]:" + info[0]);
            } catch (IllegalArgumentException | NullPointerException ignored) {

            }
        }

        if (mCalibrationData == null) {
            FileInputStream in = null;
            try {
                File calibrationFile = new File(CALIBRATION_PATH);
                mCalibrationData = new byte[(int) calibrationFile.length()];
                in = new FileInputStream(calibrationFile);
                // The array is sized from the file length before reading, and the number of bytes
                // actually read is only logged.
                int length = in.read(mCalibrationData);
                LogUtil.i(TAG, "read calibrationData length:" + length);
            } catch (IOException e) {
                LogUtil.e(TAG, "e:" + e.toString());
            } finally {
                Util.closeSilently(in);
            }
        }
    }

    /**
     * Compresses NV21 data with explicit strides to JPEG at quality 95 over the full frame.
     * Returns null if compression fails.
     */
    private static byte[] nv21ToJpeg(byte[] data, int width, int height, int[] strides) {
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, strides);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!yuvImage.compressToJpeg(new Rect(0, 0, width, height), 95, out)) {
            Util.closeSilently(out);
            LogUtil.e(TAG, "compress to jpeg fail... ");
            return null;
        }
        byte[] jpeg = out.toByteArray();
        Util.closeSilently(out);
        return jpeg;
    }

    /**
     * Same compression as the stride overload, taking size and strides from an existing YuvImage.
     */
    private static byte[] nv21ToJpeg(YuvImage yuvImage) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 95, out)) {
            Util.closeSilently(out);
            LogUtil.e(TAG, "compress to jpeg fail... ");
            return null;
        }
        byte[] jpeg = out.toByteArray();
        Util.closeSilently(out);
        return jpeg;
    }

    /**
     * Writes bytes to path/name, creating directories as needed. It returns silently if bytes is
     * null or the directory cannot be created, and IOExceptions are printed.
     */
    private static void saveData(byte[] bytes, String path, String name) {
        if (bytes == null) {
            return;
        }
        File fileDir = new File(path);
        if (!fileDir.exists()) {
            if (!fileDir.mkdirs()) {
                return;
            }
        }
        File file = new File(fileDir, name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends the text and a newline to path/name, creating directories as needed. Repeated calls
     * with the same name add to one file.
     */
    public static void saveTextData(String text, String path, String name) {
        if (null == text) {
            return;
        }
        File fileDir = new File(path);
        if (!fileDir.exists()) {
            if (!fileDir.mkdirs()) {
                return;
            }
        }
        File file = new File(fileDir, name);
        try (PrintStream ps = new PrintStream(new FileOutputStream(file, true))) {
            ps.println(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Remaps preference levels for reduced-bokeh products. Each level is mapped once, not chained.
     * Mode 1: 37 to 25, 25 to 12, 12 to 8. Mode 2: 50 to 37, 37 to 18, 25 to 12, 12 to 8. Example:
     * 50 in mode 1 stays 50. Other modes return the level unchanged.
     */
    private int convertBokehLevel(int level) {
        if (reduceBokehLevel == 1) {
            switch (level) {
                case 37:
                    level = 25;
                    break;
                case 25:
                    level = 12;
                    break;
                case 12:
                    level = 8;
                    break;
                default:
                    break;
            }
        } else if (reduceBokehLevel == 2) {
            switch (level) {
                case 50:
                    level = 37;
                    break;
                case 37:
                    level = 18;
                    break;
                case 25:
                    level = 12;
                    break;
                case 12:
                    level = 8;
                    break;
                default:
                    break;
            }
        }
        LogUtil.d(TAG, "convertBokehLevel: " + level);
        return level;
    }

    private String[] mBokehApertureData;

    /**
     * Maps the 0 to 100 preference to an aperture label, with higher blur giving a lower index.
     * Example: level 25 with 9 entries gives round((1 - 0.25) * 8) = 6. Level 100 gives index 0,
     * and level 0 gives the last entry.
     */
    private String calculatePortraitUiLevel() {
        int bokehLeval = Integer.parseInt(
                getPreferenceValueForKey("pref_bokeh_level_key"));
        float bokeh01 = bokehLeval / 100.0f;
        float level = 1 - bokeh01;
        int index = Math.round(level * (mBokehApertureData.length - 1));
        return mBokehApertureData[index];
    }

    /**
     * Creates both preview use cases and the HDR helper, reads the debug and draw-mode system
     * properties into the static flags, wires the stabilizer to the ImageWriter, and loads the
     * aperture labels.
     */
    public NcfBokehMode(int id, IModuleReference moduleReference, IModuleRequester moduleBusiness) {
        super(id, moduleReference, moduleBusiness);
        mTexturePreview = new TexturePreview(moduleReference, moduleBusiness);
        mDualYuvPreview = new DualYuvPreview(moduleReference, moduleBusiness, ImageFormat.YUV_420_888, 10);
        LogUtil.i(TAG, "the init bokeh level:" + mBokehLevel + ", and beauty level:" + mBeautyLevel);
        mHdrDetectionHelper = new HdrDetectionHelper(moduleReference, moduleBusiness);
        SUPPORT_DUAL_HAL_DRAW = SystemProperties.getBoolean(DUAL_HAL_DRAW_PROP, false);
        SUPPORT_DUAL_YUV_DRAW = SystemProperties.getBoolean(DUAL_YUV_DRAW_PROP, false);
        SUPPORT_DUAL_YUV_SAVE = SystemProperties.getBoolean(DUAL_YUV_SAVE_PROP, false);
        SUPPORT_DUAL_PREVIEW_YUV_DUMP = SystemProperties.getBoolean(DUAL_PREVIEW_YUV_DUMP_PROP, false);
        SUPPORT_DUAL_CAPTURE_YUV_DUMP = SystemProperties.getBoolean(DUAL_CAPTURE_YUV_DUMP_PROP, false);
        SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT = SystemProperties.getBoolean(DUAL_BOKEH_PREVIEW_PERFORMANCE_PROP, false);
        SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT = SystemProperties.getBoolean(DUAL_BOKEH_CAPTURE_PERFORMANCE_PROP, false);

        // The stabilizer owns frames it holds. Frames it publishes go to enqueuePreview, and
        // frames it drops are decremented here.
        mPreviewFpsStabilizer.setOnPreviewUpdateListener(new PreviewFpsStabilizer.OnPreviewUpdateListener<ImageReaderReference.ImageReference>() {
            @Override
            public void onFrameUpdate(ImageReaderReference.ImageReference update) {
                enqueuePreview(update);
            }

            @Override
            public void onFrameRemoved(ImageReaderReference.ImageReference remove) {
                remove.decrement();
            }
        });
        mBokehApertureData = mModuleReference.getAppContext()
                .getResources().getStringArray(R.array.bokeh_aperture_entries);
    }

    /**
     * Vendor characteristic keys looked up by name. getCalibrationData reads NT_DUAL_CALI_DATA as
     * calibration bytes and only logs the length and first byte of QC_DUAL_MODULE_INFO.
     */
    private static final CameraCharacteristics.Key<byte[]> QC_DUAL_MODULE_INFO
            = new CameraCharacteristics
            .Key<>("org.quic.camera.fuse.number", byte[].class);

    private static final CameraCharacteristics.Key<byte[]> NT_DUAL_CALI_DATA
            = new CameraCharacteristics
            .Key<>("com.taltato.camera.dualCal.data", byte[].class);
}
