/*
 * Runs a portrait-style camera mode on Camera2 that shows an effect-processed YUV preview and
 * turns each shutter press into one of several multi-frame or single-frame still captures. Preview
 * frames arrive on a private handler thread. They get HDR/night scene detection, mask detection,
 * beauty and background-blur processing in their own buffers, and are then queued to an
 * ImageWriter that feeds the display surface. On shutter, onShutterButtonClick reads the latest
 * preview result and settings and picks a night, RAW HDR, YUV HDR5, YUV HDR or single-frame path.
 * Each path builds capture requests plus an AlgoPostTask whose node chain is completed by
 * addCommonAlgoNode and whose JPEG result is stored by updatePhotoToStorage. The preview callback
 * and the shutter paths share the last preview results, the algorithm singletons are serialized by
 * mPreviewProcessLock, and preview processing only runs after PreviewHandler has handled MSG_INIT
 * and set mInit.
 */
package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravimex.utils.exif.MakerNote;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.maskdetection.MaskDetectionUtil;
import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.rawhdr.RawSTHDRUtil;
import com.taltato.algolib.singlecambokeh.ISingleCamBokeh;
import com.taltato.camera.R;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.filter.Effects;
import com.taltato.camera.mode.usecase.CombinationImageCapture;
import com.taltato.camera.mode.usecase.MMFRawImageCapture;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.camera.pipeline.boost.CpuScheduler;
import com.taltato.camera.pipeline.node.BeautyNode;
import com.taltato.camera.pipeline.node.FilterNode;
import com.taltato.camera.pipeline.node.HALJpegEncodeNode;
import com.taltato.camera.pipeline.node.Hdr5Node;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.camera.pipeline.node.NightNode;
import com.taltato.camera.pipeline.node.PortraitRepairNode;
import com.taltato.camera.pipeline.node.ReprocessNode;
import com.taltato.camera.pipeline.node.STRawHdrNode;
import com.taltato.camera.pipeline.node.SingleCamBokehNode;
import com.taltato.camera.pipeline.node.UpscaleNode;
import com.taltato.camera.pipeline.node.WaterMarkNode;
import com.taltato.camera.pipeline.node.YuvHdrNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.camera.ui.uicontext.MutualExclusionSwitchUtil;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
import com.taltato.common.Hdr5EvData;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.ImageWriterReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.analytics.CapturePhotoInfo;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.glcontext.glrender.CaptureCallback;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.process.PluginConfigParser;
import com.taltato.common.process.PluginDepot;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.BeautyUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.VendorTagUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Portrait mode with one camera: owns a YUV preview stream, a YUV still stream and a RAW still
 * stream, and a HandlerThread that does all per-frame preview work and algorithm init/teardown in
 * message order.
 */
public class SingleCamBokehMode extends AbstractModeImpl {
    /**
     * Row count of the reused faceRects table, so at most 10 face rectangles of four ints each
     * reach the preview blur call per frame.
     */
    private static final int MAX_FACE = 10;
    /**
     * Minimum face ratio handed to Utils.convertFaceRectToIntArr when preview faces are converted
     * for the blur engine; the filtering itself happens in that helper.
     */
    public static final float MIN_FACE_RATIO = 0.1f;
    private static final float MinFaceSizeValue = 0.1f;
    private static final String TAG = "SingleCamBokehMode";
    /**
     * Frames skipped between mask detections: maskCount counts 0..4 on five frames and detection
     * runs on the sixth, so one frame in six is checked.
     */
    public static final int DETECTION_FREQUENCY = 5;
    /**
     * Night burst exposures in EV stops, one entry per frame, so six frames: four at 0 and two
     * taken from the config center. takeNightPicture turns each into an exposure-compensation
     * index by dividing by the AE step.
     */
    public static float[] SINGLE_BOKEH_NIGHT_EV_ARRAY = new float[]{0f, 0f, 0f, 0f, NTCameraConfigCenter.SINGLE_BOKEH_NIGHT_EV_MINUS, NTCameraConfigCenter.SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS};
    private static ImageReader sOfflineYuvImageReader =null;
    private static ImageWriter sOfflineYuvImageWriter =null;
    /**
     * Stays -1 until a preference is read. Any value above 0 enables beauty in preview and adds
     * the Beauty node to every capture task.
     */
    private int mBeautyLevel = -1;
    /**
     * Written only on the preview handler thread (INIT_WRITER/RELEASE_WRITER) and read by the
     * preview listener. While it is null, incoming preview frames are closed instead of displayed.
     */
    private volatile ImageWriterReference mImageWriter;
    /**
     * Surface built around the preview SurfaceTexture in configPreview and owned by the handler,
     * which releases it when a new one replaces it or on RELEASE_WRITER.
     */
    private Surface mWriterSurface;
    /**
     * Overwritten by every completed preview frame. It is null until the first one arrives, and it
     * is the lux/ISO/face source for processPreview and all capture paths.
     */
    private TotalCaptureResult mPreviewResult;
    private CombinationImageCapture mCombinationImageCapture;
    private Rect mSensorRect;
    private HdrDetectionHelper mHdrDetectionHelper;
    /**
     * NightSceneMode ordinal from checkNightSceneMode. Any value other than NONE lets the shutter
     * consider the night path.
     */
    private int mNightScene;
    /**
     * Cleared when the shutter fires and set again when the thumbnail listener completes.
     * isModeAllowPreviewPhoto ORs it with the base decision.
     */
    private boolean mShot2SeeAllowPreview;
    @Nullable
    protected TotalCaptureResult mHistPreviewResult;
    private Handler mPreviewHandler;
    /**
     * True only between MSG_INIT and the next MSG_UNINIT or picture-size change. The preview
     * listener skips all effect processing while it is false but still forwards frames.
     */
    private volatile boolean mInit;
    /**
     * Background blur strength. 0 turns blur off in preview and capture, and
     * calculatePortraitUiLevel assumes a range of 0 to 100.
     */
    private int mPortraitLevel;
    private int mShineThreshold;
    private int mShineLevel;

    /**
     * Set in MSG_INIT from the mask-detection preference; it gates the periodic detector in
     * processPreview.
     */
    private boolean mMaskDetectionOn;
    /**
     * Current mask state as last sent to the HAL. It is also applied to each new preview builder
     * in configPreview, so a reconfigured session keeps it.
     */
    private boolean mMaskDetected;
    private TotalCaptureResult mCCMPreviewResult;
    private int mDehazeLevel;
    /**
     * Serializes calls into the blur, beauty, HDR and mask engines between frame processing,
     * preference updates and init/uninit messages, so no engine is used while it is being torn
     * down.
     */
    private final Object mPreviewProcessLock = new Object();
    /**
     * Follows the module preference and is cleared in onClose. Preview refreshes and FPS changes
     * are skipped once it is false.
     */
    private volatile boolean mIsStillInMode = true;
    /**
     * Session ids of night captures whose frames are collected but whose algorithms have not
     * finished. The preview FPS cap is lifted only when the set is empty again; it is a concurrent
     * set because listener callbacks add and remove entries.
     */
    private final Set<String> mCaptureSessions = new CopyOnWriteArraySet<>();
    /**
     * Preview reader in YUV_420_888 with 3 buffers; ImageWriter in INIT_WRITER is sized from its
     * max image count.
     */
    private final YuvPreview mYuvPreview = new YuvPreview(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 3);
    /**
     * YUV still capture with 12 buffers; its picture size also drives the upscale and HAL JPEG
     * output sizes in addCommonAlgoNode.
     */
    private final YuvImageCapture mYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 12, true);
    private final RawImageCapture mRawImageCapture;
    private final NightModeHelper mSuperNightHelper;
    /**
     * Aperture labels read from resources and indexed by calculatePortraitUiLevel. Index 0 maps to
     * the strongest blur level.
     */
    private String[] mBokehApertureData;
    /**
     * Starts a dedicated HandlerThread for preview work before any stream exists. The thread lives
     * until onDestroy or onCameraSyncRelease quits its looper.
     */
    public SingleCamBokehMode(int id, @NonNull IModuleReference reference, @NonNull IModuleRequester requester) {
        super(id, reference, requester);
        HandlerThread thread = new HandlerThread("PreviewHandlerThread");
        thread.start();
        mPreviewHandler = new PreviewHandler(thread.getLooper());
        mHdrDetectionHelper = new HdrDetectionHelper(reference, requester);
        mSuperNightHelper = new NightModeHelper(reference, requester,mOutputInterface,this);
        mRawImageCapture = new MMFRawImageCapture(mModuleReference, mModuleRequester, ImageFormat.RAW_SENSOR, AlgoPolicy.MAX_RAW_BUFFER, true);
        mBokehApertureData = mModuleReference.getAppContext().getResources().getStringArray(R.array.portrait_aperture_entries);
    }


    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        LogUtil.i(TAG, "onSharedPreferenceChanged: key=" + key + ", value=" + value);
        if ("pref_camera_module_key".equals(key)) {
            // Only the portrait module value keeps this mode treated as active; switching away
            // stops later preview refreshes from this object.
            mIsStillInMode = "portrait".equals(value);
        } else if (key.equals("pref_portrait_level_key")) {
            mPreviewHandler.post(() -> {
                int level = Integer.parseInt(value);
                synchronized (mPreviewProcessLock) {
                    // When blur goes from off to on, the engine is reset under the lock before the
                    // new level is seen, so it restarts from fresh state instead of state left
                    // over from earlier frames.
                    if (mPortraitLevel == 0 && level > 0) {
                        ISingleCamBokeh.getInstance().reset();
                    }
                }
                mPortraitLevel = level;
            });
        } else if (key.equals("pref_portrait_beauty_key")) {
            mPreviewHandler.post(() -> {
                mBeautyLevel = Integer.parseInt(value);
                synchronized (mPreviewProcessLock) {
                    // Beauty parameters are re-applied with the new level in the second slot; the
                    // other slots stay 0 here and only the local-tuning branch of MSG_SET_PARAM
                    // sets them.
                    BeautyShotUtil.InitParams(0,mBeautyLevel,0,0,0,isFrontCam());
                }
            });
        } else if ("pref_camera_picturesize_key".equalsIgnoreCase(key)) {
            // A new picture size stops preview processing until onSessionConfigured queues
            // MSG_INIT again.
            mInit = false;
        } else if ("pref_single_cam_bokeh_shine_threshold".equalsIgnoreCase(key)) {
            mShineThreshold = Integer.parseInt(value);
        } else if ("pref_single_cam_bokeh_shine_level".equalsIgnoreCase(key)) {
            mShineLevel = Integer.parseInt(value);
        } else if ("pref_dehaze_level".equalsIgnoreCase(key)) {
            mDehazeLevel = Integer.parseInt(value);
        }
        // Every key, handled above or not, is also forwarded to the HDR helper.
        mHdrDetectionHelper.onSharedPreferenceChanged(key, value);
    }

    @NonNull
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize, Size pictureSize, CaptureRequest.Builder requestBuilder) {
        List<OutputConfiguration> configurations = new ArrayList<>();
        mYuvPreview.configOutputStream(configurations, texture, previewSize, requestBuilder);
        mYuvImageCapture.configOutputStream(configurations, texture, pictureSize, requestBuilder);
        mRawImageCapture.configOutputStream(configurations, texture, pictureSize, requestBuilder);

        // When display P3 is enabled, custom-tuning hints are put on the preview builder. Any
        // exception from these vendor keys is logged and the configuration list is still returned.
        if(NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            //P3 branch preview for custom tuning here
            try {
                if (!ProductConfig.isSupportFoodAndFlowerNewTuningTag) {
                    requestBuilder.set(SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING,
                            new int[]{0, 1});
                    requestBuilder.set(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            LogUtil.d(TAG, "configOutputStream, SUPPORT P3 Preview & Capture");
        }
        return configurations;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> configurations, SurfaceTexture texture) {
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            // Per-callback state: the last seen screen-flash state and the elapsedRealtime of its
            // last change. The -1 start lets brightness reports begin at once.
            private boolean mScreenFlashing = false;
            private long mScreenFlashingChangeTimestamp = -1;
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                mPreviewResult = result;
                // In debug mode the HDR5 EV pair is taken from indices 18 and 17 of the custom AE
                // array, which therefore needs at least 19 entries, and is posted to the UI.
                if (mDebugMode && NTCameraConfigCenter.CALC_HDR5_EV_BY_TUNING == 1) {
                    float[] customAEResult = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
                    if (customAEResult != null && customAEResult.length >= 19) {
                        Hdr5EvData hdr5EvData = new Hdr5EvData(customAEResult[18], customAEResult[17]);
                        mModuleReference.getModuleOutput().postMessageToUi(10509, hdr5EvData, 0 ,0);
                    }
                }
                Rational[] ccms = result.get(SettingCharacteristics.QC_CCM_RATIONAL);
                // Only results whose first CCM entry is a real number are kept, so a frame with
                // NaN CCM never replaces the last valid one.
                if (ccms != null && ccms.length > 0 && !ccms[0].isNaN()) {
                    mCCMPreviewResult = result;
                }

                boolean screenFlashing = mModuleRequester.isScreenFlashing();
                if (mScreenFlashing != screenFlashing) {
                    // flashing state change, update timestamp;
                    mScreenFlashingChangeTimestamp = SystemClock.elapsedRealtime();
                    mScreenFlashing = screenFlashing;
                }

                // Brightness for auto screen flash is reported only when the screen is not
                // flashing and its state has been stable for over 500 ms. For example, if flashing
                // stops at t=1000 ms, a frame at 1300 is ignored and one at 1600 reports lux >=
                // sFlashLuxFrontThreshold.
                if (!screenFlashing) {
                    long currentTimestamp = SystemClock.elapsedRealtime();
                    float lux = SettingCharacteristics.getLuxIndex(mPreviewResult);
                    // if flash state change is expired, auto flash condition more open to trigger flash;
                    if (Math.abs(currentTimestamp - mScreenFlashingChangeTimestamp) > 500) {
                        mModuleReference.getSettingProxy().onBrightValueChanged(lux >= sFlashLuxFrontThreshold);
                    }
                }
                Integer tuningFrameCount = SettingCharacteristics.tryGet(result, SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_RESULT, 0);
                Integer tuningFrameIndex = SettingCharacteristics.tryGet(result, SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_RESULT, 0);
                // A non-zero tuning frame count or index echoed in preview means burst keys, such
                // as those set by the RAW HDR or night requests, reached the repeating request.
                // Both are reset to 0 and the preview is refreshed, but only while the mode is
                // still active.
                if (!(tuningFrameCount == 0 && tuningFrameIndex == 0)) {
                    mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, 0, false);
                    mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, 0, false);
                    if (mIsStillInMode) {
                        mModuleRequester.updatePreview(true);
                    }
                }

                // With HDR bit 2 on, only results carrying a histogram are kept for the RAW HDR
                // path; a missing one is logged and the older result stays.
                if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(2)) {
                   int[] yHist = SettingCharacteristics.getYHist(result);
                    if (yHist != null && yHist.length > 0) {
                        mHistPreviewResult = result;
                    } else {
                        LogUtil.e(TAG, "onCaptureCompleted: yHits == null");
                    }
                }
            }
        });
        // The HAL mask flag is written as a byte 1 or 0; a device without this key throws
        // IllegalArgumentException, which is logged and ignored.
        try {
            if (ProductConfig.isSupportMaskDetection) {
                builder.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) (mMaskDetected ? 1 : 0));
            }
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "configPreview: ", e);
        }

        Surface previewSurface = new Surface(texture);

        // The Surface is passed to the handler thread, which closes any previous writer and
        // surface before using it, so a reconfigure never leaves two writers on the display.
        mPreviewHandler.obtainMessage(PreviewHandler.INIT_WRITER, previewSurface).sendToTarget();
        mYuvPreview.configPreviewEx(builder, new YuvPreview.OnImageAvailableListener() {
            int maskCount = 0;
            int maskOffCount = 0;
            // Scratch YUV buffer shared by beauty and blur output; allocated once, on the first
            // processed frame.
            ByteBuffer tempBuffer = null;
            // Reused every frame as the face-rectangle output of convertFaceRectToIntArr.
            final int[][] faceRects = new int[MAX_FACE][4];

            @Override
            public void onImageAvailable(ImageReaderReference imageReader) {
                try {
                    // acquireLatestImage drops any older queued frames, so processing only ever
                    // works on the newest one.
                    ImageReaderReference.ImageReference reference = imageReader.acquireLatestImage();
                    if (reference != null) {
                        // While pausing, closed or without a writer, the frame is closed at once
                        // to return its buffer to the reader.
                        if (prePause || !isOpened() || mImageWriter == null) {
                            reference.close();
                        } else {
                            // Effects run only after MSG_INIT and while the window has focus. A
                            // failure inside processPreview is logged, and the frame is still
                            // queued so the display keeps updating.
                            if (mInit && mWindowFocused) {
                                try {
                                    processPreview(reference.get());
                                } catch (Exception e) {
                                    LogUtil.e(TAG, "processPreview: " + e);
                                }
                            }
                            // The writer takes the image, processed or not, and sends it to the
                            // display surface.
                            mImageWriter.queueInputImage(reference);
                        }
                        // Reported for every acquired frame, including ones that were dropped.
                        onFrameAvailable();
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "e = " + e);
                }
            }

            // Works on the image planes in their own buffers in this order: scene detection, mask
            // detection, beauty, then blur. Beauty and blur exchange data through tempBuffer.
            private void processPreview(Image image) {
                int rowStrideY = image.getPlanes()[0].getRowStride();
                int height = image.getHeight();
                int rowStrideU = image.getPlanes()[1].getRowStride();
                int width = image.getWidth();
                // Sized as one full Y plane plus half for chroma: with rowStrideY 1088 and height
                // 1080, 1088*1080*3/2 = 1,762,560 bytes.
                int capacity = rowStrideY * height * 3 / 2;
                if (tempBuffer == null) {
                    tempBuffer = ByteBuffer.allocateDirect(capacity);
                }
                ByteBuffer inputY = image.getPlanes()[0].getBuffer();
                ByteBuffer inputU = image.getPlanes()[1].getBuffer();
                ByteBuffer inputV = image.getPlanes()[2].getBuffer();
                int pixelStride = image.getPlanes()[1].getPixelStride();
                int orientation = getCaptureOrientation();
                // Snapshot so lux, gain and faces within this frame come from one preview result
                // even if the callback replaces the field meanwhile.
                TotalCaptureResult result = mPreviewResult;
                // Scene detection is skipped while a capture is running or the mode is paused, so
                // mNightScene and the HDR state hold their last values during a shot.
                if (!mCapturing && !mIsPause) {
                    synchronized (mPreviewProcessLock) {
                        float lux = -1;
                        float adrcGain = -1;
                        if (result != null) {
                            lux = SettingCharacteristics.getLuxIndex(result);
                            adrcGain = SettingCharacteristics.getAdrcGain(result);
                        }

                        if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(14)) {
                            float[] customAEResult = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
                            int hdrScene = -1;
                            // The HDR scene hint is index 10 of the custom AE array when the
                            // switch is on; otherwise -1 is passed.
                            if (NTCameraConfigCenter.NT_HDRD_SWITCH == 1 && null != customAEResult) {
                                hdrScene = (int) customAEResult[10];
                            }
                            int cameraId = mModuleRequester.getCameraId();
                            // A result above 0 counts as HDR detected. It updates the setting
                            // proxy and also feeds the night-scene decision together with the
                            // helper's exposure percentages.
                            int hdrDetectResult = mHdrDetectionHelper.checkHdrDetectionResult(inputY, inputU, inputV, width, height, rowStrideY, rowStrideU, orientation, lux, adrcGain, -1, cameraId, mModuleRequester.getFilterId() > 0, hdrScene);
                            mHdrDetectionHelper.handleHdrResult(mModuleReference.getSettingProxy(), hdrDetectResult);
                            mNightScene = mSuperNightHelper.checkNightSceneMode(cameraId, mPreviewResult, hdrDetectResult>0, mHdrDetectionHelper.getExpPercent());

                            // When ProductConfig.isMTK is false and HDR is detected while the HAL
                            // reports RAW HDR enabled, a request is sent to turn RAW HDR off. A
                            // missing key is logged, not thrown.
                            if(result !=null && !ProductConfig.isMTK) {
                                try {
                                    Integer ntRawHdr = result.get(SettingCharacteristics.NT_RAW_HDR_ENABLE_RESULT);
                                    boolean bRawHdrOn = ntRawHdr != null && ntRawHdr == 1;
                                    if (hdrDetectResult > 0 && bRawHdrOn) {
                                        mModuleRequester.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0, true);
                                    }
                                } catch (Exception e) {
                                    LogUtil.e(TAG, "processPreview, NT_RAW_HDR_ENABLE NOT FIND", e);
                                }
                            }
                        }
                    }
                }

                if (ProductConfig.isSupportMaskDetection) {
                    if (mMaskDetectionOn) {
                        // Hysteresis: the mask state turns on at the first positive detection but
                        // turns off only after three negative detections in a row while it is on.
                        // With one check per six frames, that is at least 18 frames.
                        if (maskCount >= DETECTION_FREQUENCY) {
                            boolean hasMask = MaskDetectionUtil.detect(inputY, inputU, inputV, width, height, rowStrideY, rowStrideU, orientation);
                            if (mMaskDetected && !hasMask) {
                                maskOffCount++;
                            } else if (hasMask) {
                                maskOffCount = 0;
                            }
                            if (mMaskDetected != hasMask && hasMask) {
                                mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 1, true);
                                mMaskDetected = true;
                                LogUtil.i(TAG, "onImageAvailable: NT_MASK_DETECTED_KEY true");
                            } else if (maskOffCount >= 3) {
                                mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 0, true);
                                mMaskDetected = false;
                                maskOffCount = 0;
                                LogUtil.i(TAG, "onImageAvailable: NT_MASK_DETECTED_KEY false");
                            }
                            maskCount = 0;
                        } else {
                            maskCount++;
                        }
                    }
                }

                boolean beautyEffected = false;
                // With blur also on, beauty gets tempBuffer as its output argument; otherwise it
                // gets null for that argument. beautyEffected then tells the blur call whether
                // tempBuffer holds beauty output.
                if (ProductConfig.isSupportSingleBokeh && mBeautyLevel > 0) {
                    synchronized (mPreviewProcessLock) {
                        BeautyShotUtil.ProcessPreview(inputY, inputU, inputV, mPortraitLevel > 0 ? tempBuffer : null, false, width, height, rowStrideY, rowStrideU, pixelStride, orientation);
                        beautyEffected = true;
                    }
                }
                // Blur needs a preview result because faces come from its STATISTICS_FACES. They
                // are mapped with mSensorRect (set in onSessionConfigured) into image coordinates,
                // and faceNum rows of faceRects are valid.
                if (ProductConfig.isSupportSingleBokeh && mPortraitLevel > 0 && result != null) {
                    int faceNum = Utils.convertFaceRectToIntArr(result.get(CaptureResult.STATISTICS_FACES),
                            mSensorRect, image.getWidth(), image.getHeight(), MIN_FACE_RATIO, faceRects, isFrontCam());
                    synchronized (mPreviewProcessLock) {
                        ISingleCamBokeh.getInstance().processPreview(inputY, inputU, inputV, beautyEffected ? tempBuffer : null, beautyEffected, width, height, rowStrideY, rowStrideU, pixelStride, mPortraitLevel, faceRects, faceNum, orientation, true);

                    }
                }
            }
        }, mPreviewHandler);

    }

    @Override
    public void onSessionConfigured(boolean success) {
        super.onSessionConfigured(success);
        mPortraitLevel = Integer.parseInt(getPreferenceValueForKey("pref_portrait_level_key"));
        mShineThreshold = Integer.parseInt(getPreferenceValueForKey("pref_single_cam_bokeh_shine_threshold"));
        mShineLevel = Integer.parseInt(getPreferenceValueForKey("pref_single_cam_bokeh_shine_level"));
        mDehazeLevel = Integer.parseInt(getPreferenceValueForKey("pref_dehaze_level"));
        String beauty = getPreferenceValueForKey("pref_portrait_beauty_key");
        // The beauty preference may be missing, in which case the previous level, -1 at first, is
        // kept; the other keys are parsed without a null check.
        if(beauty != null) {
            mBeautyLevel = Integer.parseInt(beauty);
        }
        mSensorRect = mModuleReference.getSettingProxy().getSettingCharacteristics().getSensorRect();
        LogUtil.d(TAG, "get bokeh level:" + mPortraitLevel + ", and beauty level:" + mBeautyLevel);
        mPreviewHandler.sendEmptyMessage(PreviewHandler.MSG_UNINIT);
        mPreviewHandler.sendEmptyMessage(PreviewHandler.MSG_INIT);
        mPreviewHandler.sendEmptyMessage(PreviewHandler.MSG_SET_PARAM);
    }

    private void configMFNR(boolean isSingleLLHDR, CaptureRequest.Builder builder, CaptureResult currentFrameResult, boolean isTriple) {
        boolean isMFNROn = isTriple && "on".equals(getPreferenceValueForKey("pref_photo_mfnr_key"));
        try {
            if(isMFNROn && currentFrameResult != null && isSingleLLHDR) {
                builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
            }
            LogUtil.i(TAG, "configMFNR: " + isMFNROn);
            SettingCharacteristics.setNoiseReduction(builder, isMFNROn);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "capture can`t find vendor tag: ", e);
        }
    }

    @Override
    public void onCameraIdWillChange(int cameraId) {
        AlgoPolicy.setCurrentCameraId(cameraId);
        super.onCameraIdWillChange(cameraId);
    }

    @Override
    public boolean onShutterButtonClick() {
        if (isOpened() && !isCapturing()) {
            CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
            if (builder == null) {
                return false;
            }

            CpuScheduler.executeSched("shutter_click", 500);
            // Preview photo viewing is blocked from here until this shot's thumbnail listener
            // completes.
            mShot2SeeAllowPreview = false;
            TotalCaptureResult previewResult = mPreviewResult;
            int ev = mModuleReference.getFeatureManager().getEvValue();
            CameraCharacteristics characteristics = mModuleReference.getSettingProxy().getCameraCharacteristics();
            Rational rational = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            // The EV index is converted to stops with the AE step: step 1/6 and index 3 give 0.5,
            // which still allows HDR below; index 4 gives about 0.67 and falls back to a normal
            // shot.
            float realEv = (float) (rational.getNumerator() * ev) / rational.getDenominator();
            applyCaptureKeys(builder, previewResult, true);

            // One holder carries the preview result, both capture usecases and the physical id.
            // Each take* path gets the same holder back through extraBuilder.build().
            CaptureHolder captureHolder = new CaptureHolder();
            captureHolder.setPreviewResult(mPreviewResult).setRawImageCapture(mRawImageCapture).setYuvImageCapture(mYuvImageCapture)
                    .setPhysicalId(mModuleReference.getSettingProxy().getCameraId());

            applyPixelModeCaptureKeys(builder, mYuvImageCapture, String.valueOf(mModuleRequester.getCameraId()));
            Rect sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            SizeF sensorSizeAsMillimeters = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

            MakerNote makerNote = new MakerNote();
            CapturePostProcessingCenter.addCommonMakerNote(mPreviewResult, makerNote);

            // The extras are built again inside each take* path, and the built object is attached
            // to the AlgoPostTask for the pipeline.
            DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();
            extraBuilder.setCameraId(mModuleRequester.getCameraId()).setMirror(isFrontCam() && isMirror())
                    .setCaptureOri(getCaptureOrientation()).setDisplayOri(getDisplayOrientation())
                    .setLocation(mModuleReference.getSettingProxy().getCurLocation())
                    .setRawFormat(RawFormat.getRawFormatByCameraId(mModuleRequester.getCameraId()))
                    .setSensorRect(sensorArraySize).setCaptureHolder(captureHolder)
                    .setCameraType(captureHolder.getPhysicalId())
                    .setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio()).setSensorPhysicSize(sensorSizeAsMillimeters);

            // Night is considered when a night scene was detected and the BokehNight policy answer
            // is not 1. An answer of 0 then rejects the shot, and any other answer goes ahead with
            // the policy's restrict list.
            List<IAlgoNode.AlgoName> nightRestrictList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.BokehNight);
            int boundaryMode = AlgoPolicy.PolicyScene.BokehNight.isPolicyAllowed(nightRestrictList);
            boolean isSupperNight = mNightScene != SettingCharacteristics.NightSceneMode.NONE.ordinal() && boundaryMode != 1;
            int finalEv = mModuleReference.getFeatureManager().getEvValue();

            CapturePhotoInfo photoInfo = new CapturePhotoInfo();
            photoInfo.setPhotoMode(getModeId());
            photoInfo.setExposure_adjust(finalEv == 0 ? 0 : 1);
            photoInfo.setExposure_new(finalEv);
            photoInfo.setTimer(photoInfo.convertTimerValue(getPreferenceValueForKey("pref_camera_self_timer_key")));
            photoInfo.setColor_mode(0);
            photoInfo.setFilter(Effects.EffectNameString[mModuleRequester.getFilterId()]);
            photoInfo.setRatio(photoInfo.convertRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize())));
            photoInfo.setMotion(0);
            photoInfo.setCamera_id(getPhysicalCameraId(mPreviewResult));
            photoInfo.setZoom_ratio(Utils.floatValueConvert(getZoomRatio()));
            photoInfo.setImage_quality(0);
            photoInfo.setFlash(CapturePhotoInfo.convertFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key")));
            photoInfo.setRetouching(BeautyUtil.getBeautyType(mBeautyLevel));
            photoInfo.setBokeh(calculatePortraitUiLevel());
            // The night path also needs the mutual-exclusion check to allow bokeh night; otherwise
            // the HDR/normal branch below runs.
            if (isSupperNight && MutualExclusionSwitchUtil.canTakeBokehNight()) {
                if (boundaryMode == 0) {
                    return false;
                }
                captureHolder.setRestrictList(nightRestrictList);
                photoInfo.setNightmode(1);
                return takeNightPicture(extraBuilder);
            } else {
                photoInfo.setNightmode(0);
                boolean isDetectedHdr = mModuleReference.getSettingProxy().isDetectedHdr();
                String hdrSettings = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key");
                boolean isForceHdr = "force".equals(hdrSettings);
                // HDR is taken when HDR is active or forced, and only while user exposure is
                // within ±0.5 EV.
                boolean takeHdr = (mModuleReference.getSettingProxy().isHdrActive() || isForceHdr) && Math.abs(realEv) <= 0.5f;
                // Analytics HDR codes: 3 forced, 0 off, 2 auto with HDR detected, 1 auto without.
                if (isForceHdr) {
                    photoInfo.setHdr(3);
                } else if (hdrSettings.equalsIgnoreCase("off")) {
                    photoInfo.setHdr(0);
                } else {
                    photoInfo.setHdr(isDetectedHdr ? 2 : 1);
                }

                NTCameraDataTracking.getInstance().trackingData("photo_info", photoInfo.toString());
                // Only the first enabled HDR bit is checked, in the order 2 (RAW HDR), 8 (YUV
                // HDR5), 4 (YUV HDR). If its policy answer neither rejects nor approves, or RAW
                // HDR has no histogram result, the shot falls through to takeNormalPicture.
                if (takeHdr) {
                    if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(2)) {
                        List<IAlgoNode.AlgoName> list = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.RawHdr);
                        int hdrPolicyResult = AlgoPolicy.PolicyScene.RawHdr.isPolicyAllowed(list);
                        // For RAW HDR, policy answer 0 rejects the shot, 1 falls through to a
                        // normal shot, and any other answer runs RAW HDR with the restrict list.
                        if (null != mHistPreviewResult && hdrPolicyResult != 1) {
                            if (hdrPolicyResult == 0) {
                                return false;
                            } else {
                                captureHolder.setRestrictList(list);
                                return takeSTRawHdrPicture(builder, extraBuilder);
                            }
                        }
                    } else if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(8)) {
                        List<IAlgoNode.AlgoName> list = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.YuvHdr5);
                        int hdrPolicyResult = AlgoPolicy.PolicyScene.YuvHdr5.isPolicyAllowed(list);
                        // For the YUV paths, answer 2 runs HDR, 0 rejects the shot, and anything
                        // else falls through to a normal shot.
                        if (hdrPolicyResult == 2) {
                            captureHolder.setRestrictList(list);
                            return takeYuvHdr5Picture(builder, extraBuilder, mPreviewResult);
                        } else if (hdrPolicyResult == 0) {
                            return false;
                        }
                    } else if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(4)) {
                        List<IAlgoNode.AlgoName> list = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.YuvHdr);
                        int hdrPolicyResult = AlgoPolicy.PolicyScene.YuvHdr.isPolicyAllowed(list);
                        if (hdrPolicyResult == 2) {
                            captureHolder.setRestrictList(list);
                            return takeYuvHdrPicture(builder, extraBuilder);
                        } else if (hdrPolicyResult == 0) {
                            return false;
                        }
                    }
                }
                return takeNormalPicture(builder, extraBuilder);
            }
        }
        return false;
    }

    /**
     * Burst layout: needCaptureNum RAW frames at EV 0, then one RAW frame at the negative EV with
     * AE locked, then one YUV frame at half that EV, for needCaptureNum+2 requests. The task
     * expects exactly that many images.
     */
    private boolean takeYuvHdr5Picture(CaptureRequest.Builder builder, DataCollector.ExtraBuilder extraBuilder, TotalCaptureResult totalCaptureResult) {
        LogUtil.d(TAG, "onShutterButtonClick, takeYuvHdr5Picture");
        CaptureHolder captureHolder = extraBuilder.build().getCaptureHolder();
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.DELAY);
        captureHolder.setThumbnailParam(50);
        // A combination capture drives the RAW, YUV and tuning readers together. It is kept in a
        // field so isCapturing can see it after this method returns.
        mCombinationImageCapture = new CombinationImageCapture(mModuleReference, mModuleRequester, captureHolder.getRawImageCapture().getImageReaderRef(), captureHolder.getYuvImageCapture().getImageReaderRef(), captureHolder.getRawImageCapture().getTuningImageReaderRef(), true);
        CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();
        trackingInfo.setHdrStatus(1);
        mCombinationImageCapture.configCaptureRequestBuilderWithTuningImage(builder);

        OfflineHandler offlineHandler = new OfflineHandler();
        // Offline parameters come from preview ISO and exposure. Index 10 is read as the frame
        // count, index 11 as the tuning index and entries from 12 on as per-frame indices, so the
        // array must hold 12+count entries.
        long[] yuvHdr5MulFrameParams = OfflinePostProc.buildMMFParams(
                SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_SENSITIVITY, 0, true),
                SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_EXPOSURE_TIME, Long.valueOf(0), true),
                captureHolder.getPhysicalId(), false);
        offlineHandler.initialize(ImageFormat.RAW_SENSOR, captureHolder.getRawImageCapture().getPictureSize().getWidth(), captureHolder.getRawImageCapture().getPictureSize().getHeight(), ImageFormat.YUV_420_888, captureHolder.getYuvImageCapture().getPictureSize().getWidth(), captureHolder.getYuvImageCapture().getPictureSize().getHeight(), 6, yuvHdr5MulFrameParams);
        LogUtil.i(TAG, "configureMfnrRequest params result: " + Arrays.toString(yuvHdr5MulFrameParams) + " offlineHandler:" + offlineHandler);

        int needCaptureNum = (int) yuvHdr5MulFrameParams[10];
        // With no frames requested the offline handler is released here, since no task will own
        // it, and the shot is refused.
        if (needCaptureNum < 1) {
            offlineHandler.release();
            return false;
        }

        Hdr5EvData hdr5EvData = null;
        if (NTCameraConfigCenter.CALC_HDR5_EV_BY_TUNING == 1) {
            // get ev data
            float[] customAEResult = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
            if (customAEResult != null && customAEResult.length >= 19) {
                hdr5EvData = new Hdr5EvData(customAEResult[18], customAEResult[17]);
            }
            LogUtil.d(TAG, "takeYuvHdr5Picture hdr5EvData " + hdr5EvData);
        }

        LogUtil.d(TAG, "takeYuvHdr5Picture configureMfnrRequest invoke E");
        SettingCharacteristics.trySetHintForCustomTuning(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 36);
        SettingCharacteristics.setNoiseReduction(builder, false);

        List<CaptureRequest> list = new ArrayList<>();

        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_SCENE_MODE, 0);
        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_AE_LOCK, false);
        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, 1);
        SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0);
        // Burst frames go to RAW and tuning only; the YUV target is put back for the last frame.
        builder.removeTarget(mCombinationImageCapture.getYuvImageSurface());
        builder.addTarget(mCombinationImageCapture.getRawImageSurface());
        builder.addTarget(mCombinationImageCapture.getTuningImageSurface());
        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        for (int i = 0; i < needCaptureNum; ++i) {
            // Without multi-tuning support only frame 0 keeps the tuning target. Frames from 1 on
            // have it removed, and it is added again for the negative-EV RAW frame below.
            if(!(0 == i || false != ProductConfig.isOfflineSupportMultiTuning)) {
                builder.removeTarget(mCombinationImageCapture.getTuningImageSurface());
            }
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, (int)(yuvHdr5MulFrameParams[10]));
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, (int)(yuvHdr5MulFrameParams[12 + i]));
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, yuvHdr5MulFrameParams[11]);
            list.add(builder.build());
        }
        // ISP burst keys are cleared before the two EV frames are built, so those frames carry no
        // burst frame index.
        SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, null);
        SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, null);
        SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, null);
        SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, null);
        SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, null);
        LogUtil.d(TAG, "takeYuvHdr5Picture configureMfnrRequest invoke X");

        Rational rational = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        LogUtil.i(TAG, "takeYuvHdr5Picture: step=" + rational);
        if(false == ProductConfig.isOfflineSupportMultiTuning)
            builder.addTarget(mCombinationImageCapture.getTuningImageSurface());
        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_AE_LOCK, true);
        SettingCharacteristics.trySetHintForCustomTuning(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 37);
        int ev = 0;
        // Without tuning EV data, the negative frame is -4 EV in steps, for example -4*6/1 = -24
        // for a 1/6 step, and the YUV frame is -2 EV (-12). With tuning data the YUV frame uses
        // half the negative index, for example -18 becomes -9.
        if (null == hdr5EvData) {
            ev = -4 * rational.getDenominator() / rational.getNumerator();
        } else {
            ev = (int) (hdr5EvData.mNegativeEvIndex);
        }
        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev);
        list.add(builder.build());
        builder.addTarget(mCombinationImageCapture.getYuvImageSurface());
        builder.removeTarget(mCombinationImageCapture.getRawImageSurface());
        builder.removeTarget(mCombinationImageCapture.getTuningImageSurface());
        SettingCharacteristics.trySetHintForCustomTuning(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 37);

        ev = 0;
        if (null == hdr5EvData) {
            ev = -2 * rational.getDenominator() / rational.getNumerator();
        } else {
            ev = (int) (hdr5EvData.mNegativeEvIndex / 2f);
        }
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev);
        list.add(builder.build());

        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(list.size());
        algoPostTask.setOfflineHandler(offlineHandler);
        // Tuning image count matches the targets set above: every burst frame plus the negative
        // RAW frame with multi-tuning, otherwise frame 0 plus the negative RAW frame, so 2.
        algoPostTask.setTuningCount(false != ProductConfig.isOfflineSupportMultiTuning ? needCaptureNum + 1 : 2 );
        algoPostTask.setExtra(extraBuilder.build());
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Hdr5, new Hdr5Node.NodeInput().setMfnrCount(needCaptureNum).setEvStep(rational).setRWImageOutputSize(captureHolder.getYuvImageCapture().getPictureSize().getWidth(), captureHolder.getYuvImageCapture().getPictureSize().getHeight()));
        trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Hdr5.name());
        addCommonAlgoNode(algoPostTask, trackingInfo, builder, captureHolder);
        // The finished JPEG replaces this session's stored photo, and the result is closed to free
        // its buffers.
        algoPostTask.setCompletedListener(algoResult -> {
            LogUtil.e(TAG, "onPostAlgoCompleted "+String.valueOf(algoResult));
            updatePhotoToStorage(captureHolder.getSessionId(), algoResult.getResultJpegData());
            algoResult.close();
        });

        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                Integer EvValue = SettingCharacteristics.tryGet(result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
                LogUtil.d(TAG, "EV:" + EvValue);
                algoPostTask.addTotalCaptureResult(result);
            }
        };
        // RAW and YUV frames both go into the task's single image list; tuning frames go into a
        // separate list.
        ImageCapture.OnImageAvailableListener imageListener = (imageReaderRef, id) -> {
            LogUtil.i(TAG, "Image raw onImageAvailable: ");
            ImageReaderReference.ImageReference imageReference = imageReaderRef.acquireNextImage();
            if (imageReference != null) {
                algoPostTask.addImage(new ImageBuffer(imageReference));
            }
        };

        ImageCapture.OnImageAvailableListener yuvImageListener = (imageReaderRef, id) -> {
            LogUtil.i(TAG, "Image yuv onImageAvailable: ");
            ImageReaderReference.ImageReference imageReference = imageReaderRef.acquireNextImage();
            if (imageReference != null) {
                algoPostTask.addImage(new ImageBuffer(imageReference));
            }
        };

        ImageCapture.OnImageAvailableListener tuningListener = (imageReaderRef, id) -> {
            LogUtil.i(TAG, "tuning Image onImageAvailable: ");
            ImageReaderReference.ImageReference imageReference = imageReaderRef.acquireNextImage();
            if (imageReference != null) {
                algoPostTask.addTuningImage(new ImageBuffer(imageReference));
            }
        };
        OneShotPreviewFrameListener oneShotPreviewFrameListener = getOneShotPreviewFrameListener(captureHolder);
        return mCombinationImageCapture.captureBurstEx(list, captureCallback, imageListener, yuvImageListener, tuningListener, oneShotPreviewFrameListener, mModuleReference.getHandler(), false, 0);
    }

    /**
     * A single-frame shot, allowed only when the SingleBokeh policy answers exactly 2. The common
     * nodes are added before the request is built because addCommonAlgoNode may write a P3 hint
     * into the builder.
     */
    private boolean takeNormalPicture(CaptureRequest.Builder builder, DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d(TAG, "onShutterButtonClick, takeNormalPicture");
        if (AlgoPolicy.PolicyScene.SingleBokeh.isPolicyAllowed(null) != 2) {
            return false;
        }
        CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();
        trackingInfo.setHdrStatus(0);

        CaptureHolder captureHolder = extraBuilder.build().getCaptureHolder();
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        captureHolder.getYuvImageCapture().configCaptureRequestBuilderWithTuningImage(builder);

        AlgoPostTask task = AlgoPostTask.Factory.createAlgoPostTask(1);
        task.setExtra(extraBuilder.build());
        addCommonAlgoNode(task, trackingInfo, builder, captureHolder);

        SettingCharacteristics.setNoiseReduction(builder, true);

        float lux = SettingCharacteristics.getLuxIndex(mPreviewResult);
        // Above lux index 380 the frame is taken fresh (ZSL off) with a custom tuning hint; at or
        // below 380 a zero-shutter-lag frame is used. For example, 400 gives a fresh frame and 300
        // gives ZSL.
        if(lux > 380) {
            SettingCharacteristics.trySetHintForCustomTuning(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 33);
            SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL,false);
        } else {
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
        }
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, 0);

        ArrayList<CaptureRequest> requests = new ArrayList<>();
        requests.add(builder.build());
        task.setCompletedListener(algoResult -> {
            updatePhotoToStorage(captureHolder.getSessionId(), algoResult.getResultJpegData());
            algoResult.close();
        });

        return takeYuvImageCapture(requests, task, 0, true);
    }

    /**
     * Bracketed YUV HDR: the EV list comes from the HDR helper using preview lux, IR, exposure
     * percentages and the AE step. One request is built per entry, and the task expects that many
     * images.
     */
    private boolean takeYuvHdrPicture(CaptureRequest.Builder builder, DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d(TAG, "onShutterButtonClick, takeYuvHdrPicture");
        CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();
        trackingInfo.setHdrStatus(1);
        CaptureHolder captureHolder = extraBuilder.build().getCaptureHolder();
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.DELAY);
        captureHolder.setThumbnailParam(50);

        // Hdr
        float lux = SettingCharacteristics.getLuxIndex(mPreviewResult);
        float ir = SettingCharacteristics.getIR(mPreviewResult);
        int[] evArray = HdrDetectionHelper.getHdrEvArrayFront(lux, mHdrDetectionHelper.getExpPercent(), ir, mModuleReference.getSettingProxy().getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP));
        LogUtil.i(TAG, "onShutterButtonClick: takeYuvHdrPicture evArray = " + Arrays.toString(evArray));
        AlgoPostTask task = AlgoPostTask.Factory.createAlgoPostTask(evArray.length);
        task.setExtra(extraBuilder.build());
        task.addNodeParameter(IAlgoNode.AlgoName.YuvHdr, new YuvHdrNode.NodeInput().setEvList(evArray).setNeedCopyEv0(false).setRWImageOutputType(RWImageProvider.Type.YUV));
        trackingInfo.addAlgorithm(IAlgoNode.AlgoName.YuvHdr.name());
        // Reprocess outputs YUV at the RAW picture size, and the HDR node does not make an extra
        // copy of the EV0 frame.
        task.addNodeParameter(IAlgoNode.AlgoName.Reprocess, new ReprocessNode.NodeInput().setOfflineMode(1).setRWImageOutputType(RWImageProvider.Type.YUV).setRWImageOutputSize(captureHolder.getRawImageCapture().getPictureSize().getWidth(), captureHolder.getRawImageCapture().getPictureSize().getHeight()));
        trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Reprocess.name());
        addCommonAlgoNode(task, trackingInfo, builder, captureHolder);

        List<CaptureRequest> requests = buildHDRBurstCaptureRequest(builder, 1, mPreviewResult, evArray, captureHolder.getYuvImageCapture());
        task.setCompletedListener(algoResult -> {
            updatePhotoToStorage(captureHolder.getSessionId(), algoResult.getResultJpegData());
            algoResult.close();
        });

        return takeYuvImageCapture(requests, task, 0, true);
    }

    /**
     * RAW HDR burst: the frame count comes from the histogram-bearing preview result, and
     * RawSTHDRUtil fills per-frame exposure time, gain and downscale arrays of that length. One
     * RAW request is built per frame.
     */
    private boolean takeSTRawHdrPicture(CaptureRequest.Builder builder, DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d(TAG, "onShutterButtonClick, takeSTRawHdrPicture");
        CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();
        trackingInfo.setHdrStatus(1);
        CaptureHolder captureHolder = extraBuilder.build().getCaptureHolder();
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.DELAY);
        captureHolder.setThumbnailParam(50);

        captureHolder.getRawImageCapture().configCaptureRequestBuilderWithTuningImage(builder);

        TotalCaptureResult histCaptureResult = mHistPreviewResult;
        CameraCharacteristics characteristics = mModuleReference.getSettingProxy().getCameraCharacteristics();
        // The frame count is computed with the id of the first front camera.
        int frontId = Utils.getFirstFrontCameraId();
        int[] outFrameNums = doProcessRawHDREVNum(frontId, histCaptureResult);
        int outFrameNum = outFrameNums[0];
        long[] exposureTime = new long[outFrameNum];
        int[] exposureGains = new int[outFrameNum];
        long[] expTime = new long[outFrameNum];
        int[] isps = new int[outFrameNum];
        int[] expoDownScale = new int[outFrameNum];
        // Single-element output slot filled by getSTExposuresInfo and passed on as the node's
        // dark-area gain.
        float[] useLcg = new float[]{1};

        int expdowns[] = new int[outFrameNum];
        RawSTHDRUtil.getSTExposuresInfo(outFrameNum,  exposureTime,exposureGains, expTime, isps, expoDownScale, expdowns, useLcg);
        LogUtil.i(TAG, "onShutterButtonClick: takeSTRawHdrPicture getSTExposuresInfo, evArray = " + Arrays.toString(expoDownScale) + "  exposureTimes = " + Arrays.toString(exposureTime) + "   exposureGains = " + Arrays.toString(exposureGains));
        AlgoPostTask task = AlgoPostTask.Factory.createAlgoPostTask(outFrameNum);
        task.setExtra(extraBuilder.build());
        task.addNodeParameter(IAlgoNode.AlgoName.STRawHdr, new STRawHdrNode.NodeInput().setExpoCompens(expoDownScale).setExpoDownscales(expdowns).setExposureGains(exposureGains).setExposureTimes(exposureTime)
                .setDarkAreaGain(useLcg[0]).setOutFrameNum(outFrameNums).setCameraCharacteristics(characteristics).setPreviewResult(mPreviewResult).setRWImageOutputType(RWImageProvider.Type.RAW));
        trackingInfo.addAlgorithm(IAlgoNode.AlgoName.STRawHdr.name());
        task.addNodeParameter(IAlgoNode.AlgoName.Reprocess, new ReprocessNode.NodeInput().setOfflineMode(1).setRWImageOutputType(RWImageProvider.Type.YUV).setRWImageOutputSize(captureHolder.getRawImageCapture().getPictureSize().getWidth(), captureHolder.getRawImageCapture().getPictureSize().getHeight()));
        trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Reprocess.name());
        addCommonAlgoNode(task, trackingInfo, builder, captureHolder);

        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        // Frame count and index keys tag each frame for the HAL. The preview callback resets them
        // to 0 when they show up in preview results.
        SettingCharacteristics.trySet(builder, SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, outFrameNum);
        SettingCharacteristics.trySetHintForCustomTuning(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 21);
        SettingCharacteristics.trySet(builder, SettingCharacteristics.NOTHING_AE_THIRD_LUX_INDEX_REQUEST, (int) SettingCharacteristics.getLuxIndex(mPreviewResult)); //get lux from preview
        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL,false); //Disable ZSL
        builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON); //Enable LSC

        ArrayList<CaptureRequest> requests = new ArrayList<>();
        for (int i = 0; i < outFrameNum; ++i) {
            // Only frame 0 carries the tuning image target.
            if (0 != i) {
                builder.removeTarget(captureHolder.getRawImageCapture().getTuningImageSurface());
            }

            // When ProductConfig.isMTK is set, each frame gets an explicit exposure-time/gain
            // pair. The raw capture callback resets that key to {0,0} on the preview once the
            // sequence completes.
            if(ProductConfig.isMTK) {
                long[] expoIso = new long[]{exposureTime[i], exposureGains[i]};
                builder.set(SettingCharacteristics.NOTHING_EXPOTIME_ISO_REQUEST, expoIso);
            }

            SettingCharacteristics.trySet(builder, SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, i);
            requests.add(builder.build());
        }
        task.setCompletedListener(algoResult -> {
            updatePhotoToStorage(captureHolder.getSessionId(), algoResult.getResultJpegData());
            algoResult.close();
        });

        return takeRawImageCapture(requests, task, 0, true);
    }

    /**
     * Night burst from a fresh request builder, without the keys applyCaptureKeys set for the
     * other paths. The frames use the fixed EV table, and the capture uses shutter type 1, which
     * makes a failed frame cancel the task and notify the UI.
     */
    private boolean takeNightPicture(DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d(TAG, "onShutterButtonClick, takeNightPicture");
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();
        trackingInfo.setHdrStatus(0);
        Rational rational = mModuleReference.getSettingProxy().getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);

        CaptureHolder captureHolder = extraBuilder.build().getCaptureHolder();
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.DELAY);
        captureHolder.setThumbnailParam(50);
        captureHolder.getRawImageCapture().configCaptureRequestBuilderWithTuningImage(builder);

        int[] evArray = new int[SINGLE_BOKEH_NIGHT_EV_ARRAY.length];
        for (int i = 0; i < SINGLE_BOKEH_NIGHT_EV_ARRAY.length; ++i) {
            // Stops become compensation indices, truncated toward zero: with a 1/6 step, an entry
            // of -2 gives -12 and 0 stays 0.
            evArray[i] = (int) (SINGLE_BOKEH_NIGHT_EV_ARRAY[i] * rational.getDenominator() / rational.getNumerator());
        }
        AlgoPostTask task = AlgoPostTask.Factory.createAlgoPostTask(evArray.length);
        task.setExtra(extraBuilder.build());
        captureHolder.setPhysicalId(mModuleRequester.getCameraId());
        // The thumbnail strategy used is COLLECTED, with a duration of SHUTTER_DELAY times the
        // night frame count plus one. It replaces the DELAY/50 set just above.
        int shootDuration = NightModeHelper.SHUTTER_DELAY * (AlgoPolicy.getNightNum() + 1);
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
        captureHolder.setThumbnailParam(shootDuration);
        onNightPreCapture(mPreviewResult, SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal(), evArray.length, captureHolder);
        task.addNodeParameter(IAlgoNode.AlgoName.Night, new NightNode.NodeInput().setNightSense(SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal()).setEvList(evArray).setRWImageOutputType(RWImageProvider.Type.RAW));
        trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Night.name());
        task.addNodeParameter(IAlgoNode.AlgoName.Reprocess, new ReprocessNode.NodeInput().setOfflineMode(1).setRWImageOutputType(RWImageProvider.Type.YUV).setRWImageOutputSize(captureHolder.getRawImageCapture().getPictureSize().getWidth(), captureHolder.getRawImageCapture().getPictureSize().getHeight()));
        trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Reprocess.name());
        addCommonAlgoNode(task, trackingInfo, builder, captureHolder);


        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        SettingCharacteristics.trySet(builder, SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, evArray.length);
        SettingCharacteristics.trySetHintForCustomTuning(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 23);
        SettingCharacteristics.trySet(builder, SettingCharacteristics.NOTHING_AE_THIRD_LUX_INDEX_REQUEST, (int) SettingCharacteristics.getLuxIndex(mPreviewResult)); //get lux from preview
        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL,false); //Disable ZSL
        builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON); //Enable LSC

        ArrayList<CaptureRequest> requests = new ArrayList<>();
        for (int i = 0; i < evArray.length; ++i) {
            if (0 != i) {
                builder.removeTarget(captureHolder.getRawImageCapture().getTuningImageSurface());
            }
            int ev = evArray[i];
            LogUtil.i(TAG, "applyRealParameters: step=" + rational + ", value" + ev);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev);
            SettingCharacteristics.trySet(builder, SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, i);
            requests.add(builder.build());
        }
        // When all frames are collected, the session is added to the active set, which caps
        // preview FPS at 20. A UI message is then posted, delayed by the thumbnail duration under
        // the COLLECTED strategy and by 0 otherwise.
        task.setCollectCompletedListener(collectResultData -> {
            LogUtil.i(TAG, "night onCollectCompleted ");
            optimizeCapturePerformance(captureHolder.getSessionId(), true);
            int delay = 0;
            if (captureHolder.getThumbnailStrategy() == ThumbnailStrategy.COLLECTED) {
                delay = captureHolder.getThumbnailParam();
            }
            mOutputInterface.postMessageToUi(10303, null, 0, delay);
        });
        // When processing finishes, the session is removed so FPS can go back to 30 once no night
        // capture remains, and the JPEG is stored.
        task.setCompletedListener(algoResult -> {
            LogUtil.e(TAG, "night onPostAlgoCompleted "+String.valueOf(algoResult));
            optimizeCapturePerformance(captureHolder.getSessionId(), false);
            updatePhotoToStorage(captureHolder.getSessionId(), algoResult.getResultJpegData());
            algoResult.close();
        });

        return takeRawImageCapture(requests, task, 1, true);
    }

    /**
     * Appends the shared tail of every capture chain in a fixed order: beauty, blur, portrait
     * repair, upscale, filter, watermark, then exactly one JPEG encoder. It must run before the
     * caller builds requests because the P3 branch writes to the builder.
     */
    private void addCommonAlgoNode(AlgoPostTask task, CaptureDataTrackingInfo trackingInfo, CaptureRequest.Builder builder, CaptureHolder captureHolder) {
        if (mBeautyLevel > 0) {
            // The level array is copied so later changes to BeautyShotUtil.levels do not affect a
            // task already queued.
            int[] beautyLevels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            task.addNodeParameter(IAlgoNode.AlgoName.Beauty, new BeautyNode.NodeInput().setBeautyLevel(beautyLevels));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Beauty.name());
        }
        if (mPortraitLevel > 0) {
            task.addNodeParameter(IAlgoNode.AlgoName.SingleCamBokeh, new SingleCamBokehNode.NodeInput().setPortraitLevel(mPortraitLevel).setShineThreshold(mShineThreshold).setShineLevel(mShineLevel));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.SingleCamBokeh.name());
        }

        if (ProductConfig.isSupportPortraitRepair && MutualExclusionSwitchUtil.canUseFrt()) {
            // In debug mode the node gets a reference to this mode; otherwise it gets null.
            task.addNodeParameter(IAlgoNode.AlgoName.PortraitRepair, new PortraitRepairNode.NodeInput().setModeImpl(mDebugMode? this : null));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.PortraitRepair.name());
        }

        int filterId = mModuleReference.getSettingProxy().getFilterId();
        int waterMarkStatus = mModuleReference.getSettingProxy().getWaterMarkStatus();
        // A filter or watermark needs a software pass after processing, which selects JpegEncode
        // instead of HAL encoding and is required for the upscale node.
        boolean postJpeg = filterId > 0 || waterMarkStatus > 0;
        // Upscale is added only when the product downscales front captures at this picture size
        // and a software JPEG pass follows.
        if (ProductConfig.isSupportFrontCaptureDownScale(mYuvImageCapture.getPictureSize().getWidth(), mYuvImageCapture.getPictureSize().getHeight()) && postJpeg) {
            task.addNodeParameter(IAlgoNode.AlgoName.Upscale, new UpscaleNode.NodeInput().setRWImageOutputSize(mYuvImageCapture.getUpScaleSize().getWidth(), mYuvImageCapture.getUpScaleSize().getHeight()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Upscale.name());
        }

        if (filterId > 0) {
            task.addNodeParameter(IAlgoNode.AlgoName.Filter, new FilterNode.NodeInput().setFilterId(mModuleRequester.getFilterId()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Filter.name());
        }

        if (waterMarkStatus > 0) {
            task.addNodeParameter(IAlgoNode.AlgoName.WaterMark, new WaterMarkNode.NodeInput().setWaterMarkStatus(mModuleRequester.getWaterMarkStatus()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.WaterMark.name());
        }

        if (postJpeg) {
            task.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());
        } else {
            // With no software post step, the HAL encodes at the YUV capture's upscale size.
            task.addNodeParameter(IAlgoNode.AlgoName.HALJpegEncode, new HALJpegEncodeNode.NodeInput().setRWImageOutputSize(captureHolder.getYuvImageCapture().getUpScaleSize().getWidth(), captureHolder.getYuvImageCapture().getUpScaleSize().getHeight()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.HALJpegEncode.name());
        }
        mModuleReference.getCameraDataTracking().trackingData("capture_info", trackingInfo.toString());

        //P3 branch capture for custom tuning here
        if(NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            if (!ProductConfig.isSupportFoodAndFlowerNewTuningTag) {
                SettingCharacteristics.trySet(builder, SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2);
            }
            captureHolder.setColorSpaceP3(true);
        }
    }


    /**
     * Runs a YUV burst: each capture result, image and (if requested) tuning image is handed to
     * the task. A failed capture marks the holder and deletes the photo stored for the session.
     */
    private boolean takeYuvImageCapture(List<CaptureRequest> requests, AlgoPostTask algoPostTask, int shutterType, boolean withTuningImage) {
        CaptureHolder captureHolder = algoPostTask.getExtra().getCaptureHolder();
        LogUtil.d(TAG, "onShutterButtonClick, takeYuvImageCapture");
        CaptureCallback captureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: yuvImageCapture, zsl" + result.get(CaptureResult.CONTROL_ENABLE_ZSL) + "," + "sid=" + captureHolder.getSessionId());
                algoPostTask.addTotalCaptureResult(result);
            }

            @Override
            public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: yuvImageCapture," + "sid=" + captureHolder.getSessionId());
            }

            @Override
            public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i(TAG, "onCaptureSequenceCompleted: seqid=" + sequenceId + ","
                        + "sid=" + captureHolder.getSessionId());
            }

            @Override
            public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId) {
                LogUtil.i(TAG, "onCaptureSequenceAborted: : seqid=" + sequenceId + ","
                        + "sid=" + captureHolder.getSessionId());
            }

            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                captureHolder.setCaptureFailed(true);
                deletePhotoFromStorage(captureHolder.getSessionId());
                LogUtil.i(TAG, "updateCaptureFailed: +++++++++++");

            }
        };
        ImageCapture.OnImageAvailableListener imageListener = (imageReaderRef, id) -> {
            ImageReaderReference.ImageReference reference = imageReaderRef.acquireNextImage();
            if (reference != null) {
                algoPostTask.addImage(new ImageBuffer(reference));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        };

        ImageCapture.OnImageAvailableListener tuningListener = (imageReaderRef, id) -> {
            ImageReaderReference.ImageReference reference = imageReaderRef.acquireNextImage();
            if (reference != null) {
                algoPostTask.addTuningImage(new ImageBuffer(reference));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        };

        OneShotPreviewFrameListener oneShotPreviewFrameListener = getOneShotPreviewFrameListener(captureHolder);
        // Without tuning images no tuning listener is registered at all.
        ImageCapture.OnImageAvailableListener realTuningListener = withTuningImage ? tuningListener : null;
        return captureHolder.getYuvImageCapture().captureBurstEx(requests, captureCallback, imageListener, oneShotPreviewFrameListener,
                mModuleReference.getHandler(), false, shutterType, realTuningListener);
    }

    /**
     * Same flow as the YUV variant for the RAW usecase, with two additions: a failed frame cancels
     * the task, and finishing the sequence clears the per-frame exposure override on the preview.
     */
    private boolean takeRawImageCapture(List<CaptureRequest> requests, AlgoPostTask algoPostTask, int shutterType, boolean withTuningImage) {
        LogUtil.d(TAG, "onShutterButtonClick, takeRawImageCapture(" + algoPostTask.getImageCount() + ")");
        CaptureHolder captureHolder = algoPostTask.getExtra().getCaptureHolder();
        CaptureCallback rawCaptureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: rawCaptureCallback, zsl" + result.get(CaptureResult.CONTROL_ENABLE_ZSL) + "," + "sid=" + captureHolder.getSessionId());
                algoPostTask.addTotalCaptureResult(result);
            }

            @Override
            public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: rawCaptureCallback," + "sid=" + captureHolder.getSessionId());
                boolean isCancel = algoPostTask.cancel();
                // Only night shots (shutter type 1) whose cancel succeeded post the UI message at
                // once and mark the holder failed; other shutter types just cancel.
                if (shutterType == 1 && isCancel) {
                    mOutputInterface.postMessageToUi(10303, null, 0, 0);
                    captureHolder.setCaptureFailed(true);
                }
            }

            @Override
            public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i(TAG, "onCaptureSequenceCompleted: seqid=" + sequenceId + ","
                        + "sid=" + captureHolder.getSessionId());
                if(ProductConfig.isMTK) {
                    mModuleRequester.set(SettingCharacteristics.NOTHING_EXPOTIME_ISO_REQUEST, new long[]{0, 0}, true);
                }
            }

            @Override
            public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId) {
                LogUtil.i(TAG, "onCaptureSequenceAborted: : seqid=" + sequenceId + ","
                        + "sid=" + captureHolder.getSessionId());
            }

            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                captureHolder.setCaptureFailed(true);
                deletePhotoFromStorage(captureHolder.getSessionId());
                LogUtil.i(TAG, "updateCaptureFailed: +++++++++++");
            }
        };

        ImageCapture.OnImageAvailableListener imageListener = (imageReaderRef, id) -> {
            ImageReaderReference.ImageReference reference = imageReaderRef.acquireNextImage();
            if (reference != null) {
                algoPostTask.addImage(new ImageBuffer(reference));

            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        };

        ImageCapture.OnImageAvailableListener tuningListener = (imageReaderRef, id) -> {
            ImageReaderReference.ImageReference reference = imageReaderRef.acquireNextImage();
            if (reference != null) {
                algoPostTask.addTuningImage(new ImageBuffer(reference));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        };

        OneShotPreviewFrameListener oneShotPreviewFrameListener = getOneShotPreviewFrameListener(captureHolder);
        ImageCapture.OnImageAvailableListener realTuningListener = withTuningImage ? tuningListener : null;
        return captureHolder.getRawImageCapture().captureBurstEx(requests, rawCaptureCallback, imageListener, oneShotPreviewFrameListener,
                mModuleReference.getHandler(), false, shutterType, realTuningListener);
    }

    /**
     * The thumbnail is mirrored for front shots when mirroring is off. Once it completes, the
     * preview image is stored and preview photo viewing is allowed again.
     */
    private OneShotPreviewFrameListener getOneShotPreviewFrameListener(CaptureHolder captureHolder) {
        int orientation = getDisplayOrientation();
        ThumbnailUpdateManager thumbnailUpdateManager = ThumbnailUpdateManager.getInstance();
        return thumbnailUpdateManager.getOneShotPreviewFrameListener(captureHolder, orientation, isFrontCam() && !isMirror(), getWaterMarkStatus(), new ThumbnailUpdateManager.UpdateThumbListener() {
            @Override
            public void onComplete(CaptureHolder captureHolder) {
                addPreviewToStorage(captureHolder);
                mShot2SeeAllowPreview = true;
            }
        });
    }


    @NonNull
    private CaptureDataTrackingInfo getCommonCaptureDataTrackingInfo() {
        CaptureDataTrackingInfo info = new CaptureDataTrackingInfo();
        info.setModeId(getModeId());
        info.setCameraId(mModuleRequester.getCameraId());
        info.setFilterId(mModuleRequester.getFilterId());
        info.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        info.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        info.setWaterMarkStatus(getWaterMarkStatus());
        info.setBeautyLevel(mBeautyLevel);
        info.setBokehLevel(mPortraitLevel);
        TotalCaptureResult previewResult = mPreviewResult;
        if (previewResult != null) {
            float cct = VendorTagUtil.getWbColorTemperatureValue(previewResult);
            int iso = previewResult.get(CaptureResult.SENSOR_SENSITIVITY);
            info.setCct(cct);
            info.setIso(iso);
            info.setIr(SettingCharacteristics.getIR(previewResult));
            info.setLuxIndex(SettingCharacteristics.getLuxIndex(previewResult));
            Face[] faces = previewResult.get(CaptureResult.STATISTICS_FACES);
            if (faces != null) {
                info.setFaceNum(faces.length);
            }
        }
        info.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        info.setOverExp(mHdrDetectionHelper.getExpPercent()[0]);
        info.setUnderExp(mHdrDetectionHelper.getExpPercent()[1]);
        return info;
    }

    /**
     * Reference-counted FPS cap over night captures. For example, A starts gives {A} and 5–20 fps;
     * B starts gives {A,B}; A ends leaves {B} and returns early; B ends leaves {} and restores
     * 5–30 fps.
     */
    private void optimizeCapturePerformance(String sessionId, boolean start) {
        LogUtil.d(TAG, "start " + start + ",mCaptureSessions:" + mCaptureSessions.toString());
        if (start) {
            mCaptureSessions.add(sessionId);
        } else {
            mCaptureSessions.remove(sessionId);
        }

        if (!mCaptureSessions.isEmpty() && !start) {
            LogUtil.d(TAG, " returned mCaptureSessions:" + mCaptureSessions.toString());
            return;
        }
        try {
            // The preview is only changed while the mode is still active. Any failure while
            // setting the range is logged.
            if(mIsStillInMode) {
            mModuleReference.getPreviewRequestBuilder().set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(5, start ? 20 : 30));
            mModuleRequester.updatePreview(true);
            }
        }catch (Exception e) {
            LogUtil.w(TAG, "optimizeCapturePerformance  warning:" + e);
        }

    }

    /**
     * Gathers preview statistics and asks RawSTHDRUtil for a frame count. Sensitivity is passed as
     * both gain and ISP gain, exposure time is also the total capture time, and face presence is a
     * boolean. The count comes back in element 0 of the returned array.
     */
    private int[] doProcessRawHDREVNum(int cameraId, TotalCaptureResult result) {
        int isp = SettingCharacteristics.tryGet(result, CaptureResult.SENSOR_SENSITIVITY, 0, true);
        long exposureTime = SettingCharacteristics.tryGet(result, CaptureResult.SENSOR_EXPOSURE_TIME, (long) 0, true);

        float lux = SettingCharacteristics.getLuxIndex(result);
        int gain = isp;
        long totalCaptureTime = exposureTime;
        int cct = (int) VendorTagUtil.getWbColorTemperatureValue(result);
        int[] hist = SettingCharacteristics.getYHist(result);
        float dgain = SettingCharacteristics.getSensorGain(result, cameraId);
        float isp_global_gain = SettingCharacteristics.getIspGain(result);
        float thirdi_gain = SettingCharacteristics.getAdrcGain(result);
        float night_es_gain = SettingCharacteristics.getDarkBoostGain(result);

        int scene = 0;

        Face[] fsc = result.get(CaptureResult.STATISTICS_FACES);
        boolean sdof_flag = true;
        boolean isstick = true;
        int[] expnum = new int[1];
        RawSTHDRUtil.getSTNUM(thirdi_gain, gain, exposureTime, lux, isp, totalCaptureTime, cct,
                night_es_gain, 1.0f, hist, sdof_flag, isstick, expnum, (int)dgain, (int)isp_global_gain, fsc == null ? false : fsc.length >0, scene);
        return expnum;
    }


    /**
     * Builds one request per EV entry, offset by the builder's current compensation: user index 2
     * with entries {0,-6,6} gives 2, -4 and 8. count is only logged.
     */
    public static List<CaptureRequest> buildHDRBurstCaptureRequest(CaptureRequest.Builder builder,
                                                                    int count, CaptureResult result, int[] evArray, ImageCapture captureInstance ) {
        ArrayList<CaptureRequest> requests = new ArrayList<>();
        int evIndex = builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        float thirdi_gain = SettingCharacteristics.getAdrcGain(result);
        LogUtil.i(TAG, "buildHDRBurstCaptureRequest: cam=" + count + ",lux=" + SettingCharacteristics.getLuxIndex(result) + ",adrc=" + thirdi_gain + ",touchEvValue:" + evIndex);
        LogUtil.i(TAG, "buildHDRBurstCaptureRequest: evArr=" + Arrays.toString(evArray));
        for (int i = 0; i < evArray.length; ++i) {
            // Only the first frame is ZSL with tuning and noise reduction. Later frames drop the
            // tuning target and ZSL, turn noise reduction off and force auto control mode.
            if (0 == i) {
                captureInstance.configCaptureRequestBuilderWithTuningImage(builder);
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
                SettingCharacteristics.setNoiseReduction(builder, true);
            } else {
                builder.removeTarget(captureInstance.getTuningImageSurface());
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
                SettingCharacteristics.setNoiseReduction(builder, false);
                builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            }
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evArray[i] + evIndex);
            try {
                builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "buildHDRBurstCaptureRequest: " , e);
            }
            // Each configured frame goes through MMFRawImageCapture.BuilderList, which receives
            // the shared request list.
            MMFRawImageCapture.BuilderList(builder, result, requests);
        }

        return requests;
    }

    @Override
    public void onClose(Bundle data) {
        super.onClose(data);
        mIsStillInMode = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            mYuvPreview.stopPreview();
            mPreviewHandler.sendEmptyMessage(PreviewHandler.RELEASE_WRITER);

            if(null != mPreviewHandler) {
                mPreviewHandler.sendEmptyMessage(PreviewHandler.MSG_UNINIT);

                mPreviewHandler.getLooper().quitSafely();
                Thread t = mPreviewHandler.getLooper().getThread();
                if (null != t) {
                    try {
                        t.join();
                    } catch (InterruptedException e) {
                        LogUtil.w(TAG, "onDestroy: ", e);
                    }
                }
                mPreviewHandler = null;
            }
        }

        mYuvImageCapture.release();

        if(null != mRawImageCapture) {
            mRawImageCapture.release();
        }

        if(null != sOfflineYuvImageReader) {
            sOfflineYuvImageReader.close();
            sOfflineYuvImageReader = null;
        }

        if(null != sOfflineYuvImageWriter) {
            sOfflineYuvImageWriter.close();
            sOfflineYuvImageWriter = null;
        }
    }

    @Override
    public void onCameraSyncRelease() {
        super.onCameraSyncRelease();
        if(false == ProductConfig.isSupportModeCameraSyncRelease) {
            return ;
        }

        if(null != mPreviewHandler) {
            mPreviewHandler.removeCallbacksAndMessages(null);
            mPreviewHandler.sendEmptyMessage(PreviewHandler.RELEASE_WRITER);
            mPreviewHandler.sendEmptyMessage(PreviewHandler.MSG_UNINIT);

            if(!mOpened) {
                mPreviewHandler.getLooper().quitSafely();
                Thread t = mPreviewHandler.getLooper().getThread();
                if (null != t) {
                    try {
                        t.join();
                    } catch (InterruptedException e) {
                        LogUtil.w(TAG, "onDestroy: ", e);
                    }
                }
                mPreviewHandler = null;
            }
        }

    }

    @Override
    public void onZoomChanged(float zoomRatio) {
        mHdrDetectionHelper.onZoomChanged(zoomRatio);
    }

    @Override
    public boolean isCapturing() {
        return mYuvImageCapture.isCapturing() || super.isCapturing()
                || (mRawImageCapture != null && mRawImageCapture.isCapturing())
                || (mCombinationImageCapture!=null && mCombinationImageCapture.isCapturing());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean isCaptureAccessible() {
        // A new shot also needs AlgoPostTask to accept another picture.
        return super.isCaptureAccessible() && AlgoPostTask.isPictureAccepted();
    }

    @Override
    public boolean isUserActionAccessible() {
        return super.isCaptureAccessible() && AlgoPostTask.Factory.isAllTaskCollected();
    }

    @Override
    public boolean isModeAllowPreviewPhoto() {
        return super.isModeAllowPreviewPhoto() || mShot2SeeAllowPreview;
    }

    private Size getDownScaleSize() {
        Size[] sizesJPEG = mModuleReference.getSettingProxy().getSettingCharacteristics().getSupportPictureSizes(ImageFormat.JPEG);
        Size qcfaSize = mModuleReference.getSettingProxy().getSettingCharacteristics().getQCFASize();
        if (null != qcfaSize) {
            sizesJPEG = SettingUtils.filterQCFASizes(sizesJPEG, qcfaSize);
        }

        List<Size> allRatioSizes = new ArrayList<>();

        for (Size size : sizesJPEG) {
            double ratio = Math.abs((double) size.getWidth() / size.getHeight() - 1.333300);
            if (ratio <= 0.03f) {
                allRatioSizes.add(size);
            }
        }

        List<Size> number = allRatioSizes.subList(0, 1);
        Collections.reverse(number);
        return number.get(0);
    }

    private Image dequeueOfflineYuv(int width, int height) {
        if (null == sOfflineYuvImageReader || (width != sOfflineYuvImageReader.getWidth() || height != sOfflineYuvImageReader.getHeight())) {
            if (null != sOfflineYuvImageReader) {
                LogUtil.d(TAG, "realloc mOfflineYuvImageReader");
                sOfflineYuvImageReader.close();
            }
            sOfflineYuvImageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 3);
            if(null != sOfflineYuvImageWriter) {
                sOfflineYuvImageWriter.close();
            }
            sOfflineYuvImageWriter = ImageWriter.newInstance(sOfflineYuvImageReader.getSurface(), 3, ImageFormat.YUV_420_888);
        }
        return sOfflineYuvImageWriter.dequeueInputImage();
    }


    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
    }
    /**
     * Maps blur level 0–100 onto the aperture labels in reverse: with 11 labels, level 100 gives
     * index 0, level 0 gives 10, and level 40 gives round(0.6*10) = 6. Levels outside 0–100 would
     * index out of range.
     */
    private String calculatePortraitUiLevel() {
        int index = Math.round(((1f - (float) mPortraitLevel / 100f) * ((float) mBokehApertureData.length - 1f)));
        return mBokehApertureData[index];
    }

    /**
     * Handler on the preview thread. Writer setup and teardown, engine init/uninit and parameter
     * loading all run in order with the preview frame callbacks on one looper.
     */
    private class PreviewHandler extends Handler {
        private static final int MSG_INIT = 3;
        private static final int MSG_UNINIT = 4;
        private static final int MSG_PROCESS = 5;
        private static final int MSG_SET_PARAM = 6;
        static final int INIT_WRITER = 1;
        static final int RELEASE_WRITER = 2;

        public PreviewHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case INIT_WRITER:
                    Surface surface = (Surface) msg.obj;
                    // The old writer and surface are released before the new ones are taken. The
                    // writer gets the reader's max image count, so it can hold every preview image
                    // the reader can hand out.
                    if(mImageWriter != null)
                        mImageWriter.close();
                    if (mWriterSurface != null) {
                        mWriterSurface.release();
                    }
                    mWriterSurface = surface;
                    mImageWriter = ImageWriterReference.newInstance(surface, mYuvPreview.getMaxImage());
                    break;
                case RELEASE_WRITER:
                    // The preview usecase is released too. Clearing mImageWriter makes any later
                    // frame be closed instead of forwarded.
                    mYuvPreview.release();
                    if (mImageWriter != null) {
                        mImageWriter.close();
                        mImageWriter = null;
                    }
                    if (mWriterSurface != null) {
                        mWriterSurface.release();
                        mWriterSurface = null;
                    }

                    break;
                case MSG_INIT:
                    // All engines start under the lock and mInit is set inside it, so a frame on
                    // this thread can never see mInit true with an engine missing. Mask detection
                    // starts only when its preference is on.
                    synchronized (mPreviewProcessLock) {
                        if (ProductConfig.isSupportSingleBokeh) {
                            ISingleCamBokeh.getInstance().init();
                        }
                        BeautyShotUtil.Init();
                        mInit = true;
                        mHdrDetectionHelper.init();
                        if (ProductConfig.isSupportMaskDetection) {
                            mMaskDetectionOn = "on".equals(getPreferenceValueForKey("pref_camera_mask_detection")) && ProductConfig.isSupportMaskDetection;
                            if (mMaskDetectionOn) {
                                MaskDetectionUtil.init(true);
                            } else {
                                MaskDetectionUtil.unInit();
                            }
                        }
                    }
                    break;
                case MSG_UNINIT:
                    // mInit is cleared first, so frames stop calling the engines before they are
                    // torn down.
                    synchronized (mPreviewProcessLock) {
                        mInit = false;
                        ISingleCamBokeh.getInstance().unInit();
                        BeautyShotUtil.unInit();
                        mHdrDetectionHelper.uninit();
                        MaskDetectionUtil.unInit();
                    }
                    break;
                case MSG_SET_PARAM: {
                    // With local tuning, per-camera blur and beauty parameters from the plugin
                    // config replace the user's levels; otherwise the current blur and beauty
                    // levels are applied.
                    if (PluginConfigParser.isLocalTuning) {
                        ISingleCamBokeh.getInstance().setParam(PluginConfigParser.getInstance().getSingleCamBokehLevelParam(mModuleRequester.getCameraId()));
                        PluginDepot.BeautyShotParameter param = PluginConfigParser.getInstance().getBeautyShotParam(mModuleRequester.getCameraId());
                        BeautyShotUtil.InitParams(param.skinBrighten,param.skinSoften,param.eyeEnlargement,param.faceShrink,param.lipBeauty,param.deBlemish,param.dePouch,param.noseHighlight,isFrontCam());
                    } else {
                        ISingleCamBokeh.getInstance().setParam(mPortraitLevel);
                        BeautyShotUtil.InitParams(0,mBeautyLevel,0,0,0,isFrontCam());
                    }
                }
                break;

            }
        }
    }

    @Override
    public int getSessionType() {
        return 36870;
    }
}
