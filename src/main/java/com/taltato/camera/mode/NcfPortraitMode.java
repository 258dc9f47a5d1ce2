/*
 * Runs a single-camera portrait preview and sends each shutter press to a capture engine. YUV
 * preview frames arrive on a dedicated handler thread. There they are changed in place by HDR and
 * night-scene detection, mask detection, beauty and bokeh, and then queued into an ImageWriter
 * bound to the display surface. Algorithm init, uninit and parameter messages run on that same
 * thread, and library calls are also guarded by mPreviewProcessLock. onSessionConfigured reads the
 * preferences and then queues uninit, init and set-param in that order. On shutter, the detected
 * night scene and HDR state choose between a super-night engine, an MTK or Qcom HDR engine, or the
 * MMF engine, and tracking data is recorded along the way.
 */
package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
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

import com.bravimex.utils.exif.MakerNote;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.maskdetection.MaskDetectionUtil;
import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.algolib.singlecambokeh.ISingleCamBokeh;
import com.taltato.camera.R;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.filter.Effects;
import com.taltato.camera.mode.usecase.CombinationImageCapture;
import com.taltato.camera.mode.usecase.MMFRawImageCapture;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.boost.CpuScheduler;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.captureEngine.NcfCaptureEngineFactory;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.camera.ui.uicontext.MutualExclusionSwitchUtil;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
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
import com.taltato.common.utils.JpegData;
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
 * The portrait mode keeps three capture use cases (YUV preview, YUV capture and raw capture) and
 * one preview thread for its whole life. The camera preview callback writes the latest result into
 * fields, and both the frame thread and the shutter path read them.
 */
public class NcfPortraitMode extends AbstractModeImpl {
    private static final String TAG = "NcfPortraitMode";
    /**
     * Upper bound on the face rectangles handed to the bokeh preview; faceRects is allocated as
     * MAX_FACE rows of four ints.
     */
    private static final int MAX_FACE = 10;
    public static final float MIN_FACE_RATIO = 0.1f;
    /**
     * Mask detection runs on every sixth processed frame: the counter goes up from 0 to 5 on five
     * frames, and the next frame runs detection and resets it to 0.
     */
    public static final int DETECTION_FREQUENCY = 5;
    /**
     * Minimum face-size parameter passed to the face-rectangle conversion before bokeh preview
     * processing.
     */
    private static final float MinFaceSizeValue = 0.1f;

    /**
     * EV list for the super-night burst; its length (six entries) is also passed to
     * onNightPreCapture as the frame count.
     */
    public static float[] SINGLE_BOKEH_NIGHT_EV_ARRAY = {0,0,0,0,NTCameraConfigCenter.SINGLE_BOKEH_NIGHT_EV_MINUS, NTCameraConfigCenter.SINGLE_BOKEH_NIGHT_EV_MINUS_PLUS};

    /**
     * Bokeh strength, read as a 0..100 scale by calculatePortraitUiLevel; 0 turns off bokeh
     * preview processing.
     */
    private int mPortraitLevel;
    /**
     * Starts at -1 until the preference is read; only values above 0 enable beauty preview
     * processing.
     */
    private int mBeautyLevel = -1;
    private int mShineLevel;
    private int mShineThreshold;
    /**
     * NightSceneMode ordinal from the night helper; any value other than NONE sends the shutter
     * down the night path.
     */
    private int mNightScene;
    private int mDehazeLevel;
    private HdrDetectionHelper mHdrDetectionHelper;

    private final YuvImageCapture mYuvImageCapture;
    private final RawImageCapture mRawImageCapture;
    private final YuvPreview mYuvPreview;
    /**
     * Most recent preview result whose Y histogram is non-empty; when HDR bit 2 is enabled, HDR
     * capture requires that one has been seen.
     */
    protected TotalCaptureResult mHistPreviewResult;
    /**
     * Latest preview result from the camera callback; read without locking by the frame thread and
     * the shutter path.
     */
    private TotalCaptureResult mPreviewResult;
    /**
     * Equal to PreviewHandler's MSG_INIT and MSG_SET_PARAM values (3 and 6), so the handler's
     * switch matches these codes too.
     */
    private static final int PREVIEW_MSG_INIT = 3;
    private static final int PREVIEW_MSG_SET_PARAM = 6;
    /**
     * Guards the single-bokeh, beauty, HDR and mask libraries between frame processing and the
     * init, uninit and preference runnables.
     */
    private final Object mPreviewProcessLock = new Object();
    /**
     * Static offline reader and writer; onDestroy closes and clears them if they are set.
     */
    private static ImageReader sOfflineYuvImageReader;
    private static ImageWriter sOfflineYuvImageWriter;

    /**
     * Sensor rectangle used to map face rectangles onto preview image coordinates; set in
     * onSessionConfigured.
     */
    private Rect mSensorRect;
    /**
     * Created and closed on the preview thread and checked by the frame listener before queuing
     * frames.
     */
    private volatile ImageWriterReference mImageWriter;
    private Surface mWriterSurface;
    private Handler mPreviewHandler;
    /**
     * True between the INIT and UNINIT messages; frames reach processPreview only while it is set.
     */
    private volatile boolean mInit;
    /**
     * Cleared when the module preference changes away from "portrait" or on close; preview updates
     * are skipped once it is false.
     */
    private volatile boolean mIsStillInMode = true;

    private boolean mMaskDetected;
    private boolean mMaskDetectionOn;
    private final NightModeHelper mSuperNightHelper;

    /**
     * Ids of night captures whose frames are collected but whose post-processing has not finished;
     * the preview FPS stays capped while the set is non-empty.
     */
    private final Set<String> mCaptureSessions = new CopyOnWriteArraySet<>();
    private String[] mBokehApertureData;
    /**
     * Cleared at each shutter press and set once the thumbnail listener completes, which opens
     * preview-photo access.
     */
    private boolean mShot2SeeAllowPreview;
    /**
     * Set only on the MTK five-frame YUV HDR path and kept so isCapturing also reports its state.
     */
    private CombinationImageCapture mCombinationImageCapture;
    /**
     * Last preview result whose first CCM entry is a number.
     */
    private TotalCaptureResult mCCMPreviewResult;

    /**
     * Builds the preview use case with 3 buffers and the YUV capture with 12, and starts the
     * preview thread that lives until onDestroy or a synchronous release quits it.
     */
    public NcfPortraitMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);

        mYuvPreview = new YuvPreview(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 3);
        mYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 12, ProductConfig.isMTK);
        HandlerThread previewHandlerThread = new HandlerThread("PreviewHandlerThread");
        previewHandlerThread.start();
        mPreviewHandler = new PreviewHandler(previewHandlerThread.getLooper());
        mHdrDetectionHelper = new HdrDetectionHelper(moduleReference, moduleRequester);
        mSuperNightHelper = new NightModeHelper(moduleReference, moduleRequester, mOutputInterface, this);
        mRawImageCapture = new MMFRawImageCapture(mModuleReference, mModuleRequester, ImageFormat.RAW_SENSOR,
                AlgoPolicy.MAX_RAW_BUFFER, ProductConfig.isMTK);

        mBokehApertureData = mModuleReference.getAppContext().getResources().getStringArray(R.array.portrait_aperture_entries);
    }

    /**
     * Some updates are posted to the preview thread so they apply between frames; others are
     * written straight to fields. Values for the numeric keys must parse as decimal integers.
     */
    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        LogUtil.i(TAG, "onSharedPreferenceChanged: key=" + key + ", value=" + value);
        if ("pref_camera_module_key".equals(key)) {
            // Any module value other than "portrait" marks the mode as left, which stops later
            // preview refreshes.
            mIsStillInMode = ("portrait".equals(value));
        } else if (key.equals("pref_portrait_level_key")) {
            // Runs on the preview thread, so the level never changes while a frame is being
            // processed.
            mPreviewHandler.post(()->{
                int preLevel = Integer.parseInt(value);
                synchronized (mPreviewProcessLock) {
                    // The bokeh library is reset only on the switch from off (0) to on, under the
                    // lock so it cannot overlap a library call.
                    if (mPortraitLevel == 0 && preLevel > 0) {
                        ISingleCamBokeh.getInstance().reset();
                    }
                }
                mPortraitLevel = preLevel;
            });
        } else if (key.equals("pref_portrait_beauty_key")) {
            // The beauty level is stored and then pushed into the beauty library on the preview
            // thread.
            mPreviewHandler.post(()->{
                mBeautyLevel = Integer.parseInt(value);
                synchronized (mPreviewProcessLock) {
                    BeautyShotUtil.InitParams(0, mBeautyLevel,
                            0, 0, 0, isFrontCam());
                }
            });
        } else if ("pref_camera_picturesize_key".equalsIgnoreCase(key)) {
            // A new picture size stops frame processing; it resumes when the next session
            // configuration queues INIT again.
            mInit = false;
        } else if ("pref_single_cam_bokeh_shine_threshold".equalsIgnoreCase(key)) {
            mShineThreshold = Integer.parseInt(value);
        } else if ("pref_single_cam_bokeh_shine_level".equalsIgnoreCase(key)) {
            mShineLevel = Integer.parseInt(value);
        } else if ("pref_dehaze_level".equalsIgnoreCase(key)) {
            mDehazeLevel = Integer.parseInt(value);

        }
        // Every key is also forwarded to the HDR helper, whichever branch above ran.
        mHdrDetectionHelper.onSharedPreferenceChanged(key, value);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size previewSize,
                                                        Size pictureSize, CaptureRequest.Builder builder) {
        List<OutputConfiguration> configurations = new ArrayList<>();
        // Streams are appended in order: preview, then YUV capture, then raw capture, all into one
        // list.
        mYuvPreview.configOutputStream(configurations, surfaceTexture, previewSize, builder);
        mYuvImageCapture.configOutputStream(configurations, surfaceTexture, pictureSize, builder);
        mRawImageCapture.configOutputStream(configurations, surfaceTexture, pictureSize, builder);

        // Display-P3 path on MTK: sets the streaming hint, then the custom tuning hint; a failure
        // on the second key is printed and ignored.
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1 && ProductConfig.isMTK) {
            builder.set(SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING, new int[]{0, 1});
            try {
                builder.set(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.d(TAG, "configOutputStream, SUPPORT P3 Preview & Capture");
        }
        return configurations;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> outputConfigurations, SurfaceTexture surfaceTexture) {
        // Preview callback state (screen-flash flag and time of its last change) belongs to this
        // callback instance, so it starts fresh each time configPreview runs.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            private boolean mScreenFlashing = false;
            private long mScreenFlashingChangeTimestamp = -1;

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                // Published for the frame thread and the shutter path to read.
                NcfPortraitMode.this.mPreviewResult = result;
                Rational[] ccmValue = result.get(SettingCharacteristics.QC_CCM_RATIONAL);
                // A result is kept as the CCM reference only when the CCM array is present,
                // non-empty and its first value is a number.
                if (ccmValue != null && ccmValue.length > 0 && !ccmValue[0].isNaN()) {
                    NcfPortraitMode.this.mCCMPreviewResult = result;
                }
                // Records when the screen-flash state last flipped, so that brightness reports can
                // be held back just after a change.
                boolean screenFlashing = mModuleRequester.isScreenFlashing();
                if (mScreenFlashing != screenFlashing) {
                    mScreenFlashingChangeTimestamp = SystemClock.elapsedRealtime();
                    mScreenFlashing = screenFlashing;
                }
                // Brightness is reported only while the screen is not flashing and more than 500
                // ms after the last flip. For example, a flash ending at 10000 ms suppresses a
                // frame at 10300 and reports at 10600; the initial -1 lets the first frames
                // through.
                if (!screenFlashing) {
                    long now = SystemClock.elapsedRealtime();
                    float lux = SettingCharacteristics.getLuxIndex(NcfPortraitMode.this.mPreviewResult);
                    if (Math.abs(now - mScreenFlashingChangeTimestamp) > 500) {
                        mModuleReference.getSettingProxy().onBrightValueChanged(lux >= sFlashLuxFrontThreshold);
                    }
                }

                // A non-zero tuning frame count or index in a result resets both request keys to
                // 0, and the preview is refreshed only while the mode is still active.
                Integer frameCount = SettingCharacteristics.tryGet(result,
                        SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_RESULT, 0);
                Integer frameIndex = SettingCharacteristics.tryGet(result,
                        SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_RESULT, 0);
                if (frameCount != 0 || frameIndex != 0) {
                    mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, 0, false);
                    mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, 0, false);
                    if (mIsStillInMode) {
                        mModuleRequester.updatePreview(true);
                    }
                }

                // With HDR bit 2 enabled, only results carrying a Y histogram replace
                // mHistPreviewResult; others are logged and ignored.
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
        try {
            // Carries the current mask state into the new preview request; a device without the
            // key raises IllegalArgumentException, which is logged.
            if (ProductConfig.isSupportMaskDetection) {
                builder.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, mMaskDetected ? (byte) 1 : (byte) 0);
            }

        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "configPreview: ", e);
        }
        // This surface is handed to the writer on the preview thread, which releases it on the
        // next INIT_WRITER or RELEASE_WRITER.
        Surface surface = new Surface(surfaceTexture);
        mPreviewHandler.obtainMessage(PreviewHandler.INIT_WRITER, surface).sendToTarget();

        // Listener state is per configPreview call. The mask counters run across frames, and
        // tempBuffer is allocated once from the first frame's size: with a 1088 stride and 1080
        // height that is 1088*1080*3/2 = 1,762,560 bytes.
        mYuvPreview.configPreviewEx(builder, new YuvPreview.OnImageAvailableListener() {
            int maskCount = 0;
            int maskOffCount = 0;
            ByteBuffer tempBuffer = null;
            final int[][] faceRects = new int[MAX_FACE][4];

            @Override
            public void onImageAvailable(ImageReaderReference referenceEx) {
                try {
                    // Taking the latest image drops any older queued frames, so preview delay does
                    // not build up.
                    ImageReaderReference.ImageReference reference = referenceEx.acquireLatestImage();
                    if (reference != null) {
                        // A frame goes to the display writer only while not pre-pausing, opened,
                        // and with a writer present; otherwise it is closed so its buffer returns
                        // to the reader.
                        if (!prePause && isOpened() && mImageWriter != null) {
                            // Processing also needs the libraries initialised and window focus;
                            // unprocessed frames are still displayed.
                            if (mInit && mWindowFocused)
                                processPreview(reference.get());
                            mImageWriter.queueInputImage(reference);
                        } else {
                            reference.close();
                        }
                        // Called for every acquired frame, whether it was displayed or dropped.
                        onFrameAvailable();
                    }
                } catch (Exception e) {
                    // Any failure is logged and the frame is abandoned; the listener keeps running
                    // for later frames.
                    LogUtil.e(TAG, "e = " + e);
                }
            }


            // Changes the Y, U and V planes in place before the frame is queued to the display
            // writer; tempBuffer carries the beauty output into bokeh.
            private void processPreview(Image image) {
                int yStride = image.getPlanes()[0].getRowStride();
                int height = image.getHeight();
                int uvStride = image.getPlanes()[1].getRowStride();
                int width = image.getWidth();
                int size = yStride * height * 3 / 2;
                if (tempBuffer == null) {
                    tempBuffer = ByteBuffer.allocateDirect(size);
                }
                ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
                ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
                ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
                int uvPixelStride = image.getPlanes()[1].getPixelStride();
                int captureOrientation = getCaptureOrientation();
                // Snapshot of the latest result, used for lux, ADRC gain, raw-HDR state and faces.
                TotalCaptureResult captureResult = mPreviewResult;

                // Scene detection is skipped while a capture is running or the mode is paused; lux
                // and ADRC default to -1 when no result is known yet.
                if (!mCapturing && !mIsPause){
                    synchronized (mPreviewProcessLock) {
                        float lux = -1;
                        float adrc = -1;
                        if (captureResult != null) {
                            lux = SettingCharacteristics.getLuxIndex(captureResult);
                            adrc = SettingCharacteristics.getAdrcGain(captureResult);
                        }

                        // With HDR bit 14, the HDR intensity is element 10 of the AE custom info
                        // when the HDRD switch is 1; otherwise it stays -1.
                        if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(14)) {
                            int hdrIntensity = -1;
                            float[] aeCustomCalcInfo = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO,
                                    null, false);
                            if (NTCameraConfigCenter.NT_HDRD_SWITCH == 1 && aeCustomCalcInfo != null) {
                                hdrIntensity = (int) aeCustomCalcInfo[10];
                            }

                            int cameraId = mModuleRequester.getCameraId();

                            // A positive return is treated as HDR detected; the same value drives
                            // the HDR result handling and the night-scene check.
                            int random = mHdrDetectionHelper.checkHdrDetectionResult(yBuffer,
                                    uBuffer,
                                    vBuffer,
                                    width,
                                    height,
                                    yStride,
                                    uvStride,
                                    captureOrientation,
                                    lux,
                                    adrc,
                                    -1,
                                    cameraId,
                                    mModuleRequester.getFilterId() > 0,
                                    hdrIntensity);
                            mHdrDetectionHelper.handleHdrResult(mModuleReference.getSettingProxy(), random);
                            // The night helper gets the camera, latest result, HDR flag and
                            // exposure percentages; its answer later chooses the shutter path.
                            mNightScene = mSuperNightHelper.checkNightSceneMode(cameraId, mPreviewResult, random > 0, mHdrDetectionHelper.getExpPercent());
                            // Off MTK, when HDR is detected and the result reports raw HDR on, raw
                            // HDR is switched off in the request; a missing key is logged.
                            if (captureResult != null && !ProductConfig.isMTK) {
                                try {
                                    Integer rawHdr = captureResult.get(SettingCharacteristics.NT_RAW_HDR_ENABLE_RESULT);
                                    boolean rawHdrEnabled = rawHdr != null && rawHdr.intValue() == 1;
                                    if (random > 0 && rawHdrEnabled) {
                                        mModuleRequester.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0, true);
                                    }
                                } catch (Exception e) {
                                    LogUtil.e(TAG, "processPreview, NT_RAW_HDR_ENABLE NOT FIND", e);
                                }
                            }
                        }
                    }
                }

                // Hysteresis: one positive detection turns the mask flag on, and three negative
                // detections in a row while it is on turn it off. A positive detection resets the
                // off counter.
                if (ProductConfig.isSupportMaskDetection) {
                    if (mMaskDetectionOn) {
                        if (maskCount >= DETECTION_FREQUENCY) {
                            boolean resultMaskDetected = MaskDetectionUtil.detect(yBuffer, uBuffer, vBuffer, width, height, yStride, uvStride,
                                    captureOrientation);
                            if (mMaskDetected && !resultMaskDetected) {
                                maskOffCount++;
                            } else if (resultMaskDetected) {
                                maskOffCount = 0;
                            }
                            // A change to masked updates the request at once.
                            if (mMaskDetected != resultMaskDetected && resultMaskDetected) {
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

                // Beauty runs when its level is above 0. It writes into tempBuffer only when bokeh
                // is also on, and needShineProcess then tells bokeh to read that buffer.
                boolean needShineProcess = false;
                if (ProductConfig.isSupportSingleBokeh && mBeautyLevel > 0) {
                    synchronized (mPreviewProcessLock) {
                        BeautyShotUtil.ProcessPreview(yBuffer, uBuffer, vBuffer,
                                mPortraitLevel > 0 ? tempBuffer : null, false,
                        width, height, yStride, uvStride,
                                uvPixelStride, captureOrientation);
                        needShineProcess = true;
                    }
                }

                // Bokeh needs a positive level and a known result; faces from that result are
                // converted into faceRects, and the returned count says how many rows are valid.
                if (ProductConfig.isSupportSingleBokeh && mPortraitLevel > 0 && captureResult != null) {

                    int faceCount = Utils.convertFaceRectToIntArr(captureResult.get(CaptureResult.STATISTICS_FACES),
                            mSensorRect, image.getWidth(), image.getHeight(), MinFaceSizeValue, faceRects, isFrontCam());
                    // Bokeh processing is locked so it cannot overlap a reset, uninit or level
                    // update.
                    synchronized (mPreviewProcessLock) {
                        ISingleCamBokeh.getInstance().processPreview(yBuffer,
                                uBuffer,
                                vBuffer,
                                needShineProcess ? tempBuffer : null,
                                needShineProcess,
                                width,
                                height,
                                yStride,
                                uvStride,
                                uvPixelStride,
                                mPortraitLevel,
                                faceRects,
                                faceCount,
                                captureOrientation,
                                true);
                    }
                }
            }
        }, mPreviewHandler);
    }

    @Override
    public void onSessionConfigured(boolean configureSucceed) {
        super.onSessionConfigured(configureSucceed);
        // Each numeric preference must parse as an integer; only the beauty value is null-checked
        // before parsing.
        mPortraitLevel = Integer.parseInt(getPreferenceValueForKey("pref_portrait_level_key"));
        mShineThreshold = Integer.parseInt(getPreferenceValueForKey("pref_single_cam_bokeh_shine_threshold"));
        mShineLevel =  Integer.parseInt(getPreferenceValueForKey("pref_single_cam_bokeh_shine_level"));
        mDehazeLevel =  Integer.parseInt(getPreferenceValueForKey("pref_dehaze_level"));
        String beautyValue = getPreferenceValueForKey("pref_portrait_beauty_key");
        if (beautyValue != null)
            mBeautyLevel = Integer.parseInt(beautyValue);
        mSensorRect = mModuleReference.getSettingProxy().getSettingCharacteristics().getSensorRect();
        LogUtil.d(TAG, "get bokeh level:" + mPortraitLevel + ", and beauty level:" + mBeautyLevel);
        // Queued in order uninit, init, set-param on the preview thread, so libraries restart and
        // then take the current levels before the next frame.
        mPreviewHandler.sendEmptyMessage(PreviewHandler.MSG_UNINIT);
        mPreviewHandler.sendEmptyMessage(PREVIEW_MSG_INIT);
        mPreviewHandler.sendEmptyMessage(PREVIEW_MSG_SET_PARAM);
    }

    /**
     * Builds one burst in which each EV entry adds requests through
     * MMFRawImageCapture.BuilderList. The builder is changed in place, so settings made for entry
     * 1 remain for later entries. EV is the entry plus the builder's current compensation: offsets
     * 0, -6, 6 with compensation 1 give 1, -5, 7.
     */
    public static List<CaptureRequest> buildHDRBurstCaptureRequest(CaptureRequest.Builder builder, int id,
                                                                   CaptureResult result, int[] evArute, ImageCapture capture) {
        List<CaptureRequest> captureRequestList = new ArrayList<>();
        int exposureCompensationOffset = builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        float adrcGain = SettingCharacteristics.getAdrcGain(result);
        LogUtil.i(TAG, "buildHDRBurstCaptureRequest: cam="+id+
                ",lux="+SettingCharacteristics.getLuxIndex(result)+",adrc="+adrcGain+",touchEvValue:"+exposureCompensationOffset);
        LogUtil.i(TAG, "buildHDRBurstCaptureRequest: evArr="+Arrays.toString(evArute));
        for (int i = 0; i < evArute.length; i++) {
            // Only the first frame targets the tuning image surface, uses ZSL and has noise
            // reduction on.
            if (i == 0) {
                capture.configCaptureRequestBuilderWithTuningImage(builder);
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
            } else {
                builder.removeTarget(capture.getTuningImageSurface());
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
                SettingCharacteristics.setNoiseReduction(builder, false);
                builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            }
            if (i == 0) SettingCharacteristics.setNoiseReduction(builder, true);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evArute[i] + exposureCompensationOffset);
            try {
                builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
            } catch (IllegalArgumentException e) {
               LogUtil.e(TAG, "buildHDRBurstCaptureRequest: ", e);
            }
            MMFRawImageCapture.BuilderList(builder, result, captureRequestList);
        }
        return captureRequestList;
    }

    /**
     * Returns false when the camera is not open, a capture is already running, or no request
     * builder can be made; otherwise it returns the chosen engine's result.
     */
    @Override
    public boolean onShutterButtonClick() {
        if (!isOpened() || isCapturing()) {
            return false;
        }
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        if (builder == null) {
            return false;
        }


        CpuScheduler.executeSched("shutter_click", 500);
        mShot2SeeAllowPreview = false;

        // Snapshot of the latest preview result, used for the request keys, the engine parameters
        // and the camera id.
        final TotalCaptureResult totalCaptureResult = mPreviewResult;
        int EVs;
        SettingCharacteristics.getIR(totalCaptureResult);
        mHdrDetectionHelper.getExpPercent();
        EVs = mModuleReference.getFeatureManager().getEvValue();
        float evValue;
        CameraCharacteristics characteristics = mModuleReference.getSettingProxy().getCameraCharacteristics();
        android.util.Rational step =  characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // Converts EV steps to stops: 3 steps with a 1/6 step give 0.5, the largest magnitude that
        // still allows HDR.
        evValue = (float)(EVs *step.getNumerator())/step.getDenominator();

        applyCaptureKeys(builder, totalCaptureResult, true);

        SettingCharacteristics.getLuxIndex(totalCaptureResult);

        String hd = "off";
        boolean isHD = false;
        if (isFrontCam()) {
            hd = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_high_definition_key");
        }

        if ("on".equals(hd)) {
            isHD = true;
        }

        // Night wins over HDR. HDR also needs HDR active, EV within half a stop, and a histogram
        // result when HDR bit 2 is enabled.
        boolean shouldBeNight = mNightScene != SettingCharacteristics.NightSceneMode.NONE.ordinal();
        boolean shouldBeHdr = !shouldBeNight &&
                mModuleReference.getSettingProxy().isHdrActive() &&
                (Math.abs(evValue) <= 0.5f &&
                        (mHistPreviewResult != null || !ProductConfig.sSupportHdrAlgoBitMasker.isEnable(2)));

        CaptureHolder captureHolder = new CaptureHolder();
        captureHolder.setPreviewResult(mPreviewResult)
                .setRawImageCapture(mRawImageCapture)
                .setYuvImageCapture(mYuvImageCapture)
                .setPhysicalId(mModuleReference.getSettingProxy().getCameraId())
                .setLogicalCameraId(mModuleReference.getSettingProxy().getCameraId())
                .setPhysicalId(mModuleReference.getSettingProxy().getCameraId());

        // Default thumbnail strategy; the night, HDR and bright-scene branches below replace it.
        if (!shouldBeHdr && !shouldBeNight) {
            captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        } else {
            captureHolder.setThumbnailStrategy(ThumbnailStrategy.DELAY);
            captureHolder.setThumbnailParam(50);
        }

        int exposure = mModuleReference.getFeatureManager().getEvValue();

        CapturePhotoInfo capturePhotoInfo = new CapturePhotoInfo();
        capturePhotoInfo.setPhotoMode(getModeId());
        // Exposure adjust is recorded as 1 for any non-zero EV value.
        capturePhotoInfo.setExposure_adjust(exposure == 0 ? 0 : 1);
        capturePhotoInfo.setExposure_new(exposure);
        capturePhotoInfo.setTimer(capturePhotoInfo.convertTimerValue(getPreferenceValueForKey("pref_camera_self_timer_key")));
        capturePhotoInfo.setColor_mode(0);
        capturePhotoInfo.setFilter(Effects.EffectNameString[mModuleRequester.getFilterId()]);
        capturePhotoInfo.setRatio(capturePhotoInfo.convertRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize())));
        capturePhotoInfo.setMotion(0);
        capturePhotoInfo.setCamera_id(getPhysicalCameraId(totalCaptureResult));
        capturePhotoInfo.setZoom_ratio(Utils.floatValueConvert(getZoomRatio()));
        capturePhotoInfo.setImage_quality(0);
        capturePhotoInfo.setFlash(CapturePhotoInfo.convertFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key")));
        capturePhotoInfo.setRetouching(BeautyUtil.getBeautyType(mBeautyLevel));
        capturePhotoInfo.setBokeh(calculatePortraitUiLevel());
        // The night flag is set only when bokeh night is allowed, and this flag (not
        // shouldBeNight) selects the night engine. A night scene without permission goes to the
        // MMF engine, because shouldBeHdr is false there.
        if (!shouldBeNight || !MutualExclusionSwitchUtil.canTakeBokehNight()) {
            capturePhotoInfo.setNightmode(0);
        } else {
            capturePhotoInfo.setNightmode(1);
        }

        boolean mDetectedHdr = mModuleReference.getSettingProxy().isDetectedHdr();
        String def_hdr = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key");
        // HDR tracking codes: "force" gives 3, "off" gives 0, otherwise 2 when HDR was detected
        // and 1 when not.
        if ("force".equals(def_hdr)) {
            capturePhotoInfo.setHdr(3);
        } else if (def_hdr.equalsIgnoreCase("off")){
            capturePhotoInfo.setHdr(0);
        }else {
            capturePhotoInfo.setHdr(mDetectedHdr ? 2 : 1);
        }

        NTCameraDataTracking.getInstance().trackingData("photo_info", capturePhotoInfo.toString());

        LogUtil.i(TAG, "onShutterButtonClick: hdr = " + shouldBeHdr + ", hd=" + isHD +
                "  HistResult = " + (mHistPreviewResult != null));

        if (ProductConfig.isSupportSensorPixelMode) {
            applyPixelModeCaptureKeys(builder, mYuvImageCapture, String.valueOf(mModuleRequester.getCameraId()));
        }
        Rect mActiveArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF mSensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        MakerNote makerNote = new MakerNote();
        CapturePostProcessingCenter.addCommonMakerNote(mPreviewResult, makerNote);
        DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();

        // Whether the picture size needs upscaling also picks the output size: the upscale size
        // when true, the raw picture size when false.
        boolean isNeedUpScale = ProductConfig.isSupportFrontCaptureDownScale(mYuvImageCapture.getPictureSize().getWidth(), mYuvImageCapture.getPictureSize().getHeight());
        extraBuilder.setCameraId(captureHolder.getPhysicalId())
                .setMirror(isFrontCam() && isMirror())
                .setCaptureOri(getCaptureOrientation())
                .setDisplayOri(getDisplayOrientation())
                .setLocation(mModuleReference.getSettingProxy().getCurLocation())
                .setRawFormat(RawFormat.getRawFormatByCameraId(mModuleRequester.getCameraId()))
                .setSensorRect(mActiveArray)
                .setCaptureHolder(captureHolder)
                .setSensorPhysicSize(mSensorSize)
                .setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio())
                .setSessionType(getSessionType())
                .setIsNeedUpScale(isNeedUpScale);
        NcfCaptureCommonParameter.Builder parameterBuilder = new NcfCaptureCommonParameter.Builder()
                .setPreviewCaptureResult(totalCaptureResult)
                .setPhysicalCameraId(captureHolder.getPhysicalId())
                .setBeautyLevel(mBeautyLevel)
                .setHighDefinitionOn(isHD)
                .setCameraCharacteristics(mModuleReference.getSettingProxy().getCameraCharacteristics(captureHolder.getPhysicalId()))
                .setIsFrontCam(isFrontCam())
                .setFilterId(mModuleReference.getSettingProxy().getFilterId())
                .setModeImpl(this)
                .setDebugMode(mDebugMode)
                .setLogicalCameraId(mModuleReference.getSettingProxy().getCameraId())
                .setSessionType(getSessionType())
                .setNeedUpScale(isNeedUpScale)
                .setWaterMarkStatus(getWaterMarkStatus() > 0)
                .setIModuleRequester(mModuleRequester)
                .setDataExtraBuilder(extraBuilder)
                .setAlgoHandler(mModuleReference.getHandler())
                .setCaptureBuilder(builder)
                .setRawImageCapture(extraBuilder.build().getCaptureHolder().getRawImageCapture())
                .setFilterId(mModuleRequester.getFilterId())
                .setPortraitLevel(mPortraitLevel)
                .setShineLevel(mShineLevel)
                .setShineThreshold(mShineThreshold)
                .setSessionId(captureHolder.getSessionId())
                .setMirror(isMirror()? 1 : 0);
        if (isNeedUpScale) {
            parameterBuilder.setOutputSize(captureHolder.getYuvImageCapture().getUpScaleSize());
        } else {
            parameterBuilder.setOutputSize(captureHolder.getRawImageCapture().getPictureSize());
        }
        // Display-P3 path on MTK: sets the custom tuning hint on the capture builder, logs the
        // built value, and marks the holder as P3.
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1 && ProductConfig.isMTK) {
            try {
                builder.set(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2);
                LogUtil.i(TAG, "onShutterButtonClick, INIT NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING = "
                        + builder.build().get(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING));
            } catch (Exception e) {
                e.printStackTrace();
            }
            captureHolder.setColorSpaceP3(true);
        }

        getCommonCaptureDataTrackingInfo().setHdrStatus(shouldBeHdr ? 1 : 0);

        // Night burst uses shutter type 1 and collected thumbnails. The thumbnail delay grows with
        // queued work: with 2 images processing it is 3 times SHUTTER_DELAY.
        if (capturePhotoInfo.getNightmode() != 0) {
            parameterBuilder.setShutterType(1);
            parameterBuilder.setIModuleCallback(mOutputInterface);
            parameterBuilder.setNightDetectScene(SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal());
            parameterBuilder.setNightEvArray(SINGLE_BOKEH_NIGHT_EV_ARRAY);
            captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
            captureHolder.setThumbnailParam(NightModeHelper.SHUTTER_DELAY * (NtCameraManager.getProcessingImages() + 1));
            onNightPreCapture(mPreviewResult, SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal(), SINGLE_BOKEH_NIGHT_EV_ARRAY.length, captureHolder);
            // When data is collected the session joins mCaptureSessions, which caps FPS.
            // Post-processing completion or failure removes it again, so the FPS comes back once
            // no session remains.
            return NcfCaptureEngineFactory.getInstance().getSuperNightCaptureEngine(parameterBuilder.build(), null,
                    getOneShotPreviewFrameListener(captureHolder), null,
                    null, new NcfAlgoPostTask.OnPostTaskProcessListener() {
                        @Override
                        public void onPostProcessTaskCompleted(JpegData jpegData) {
                            LogUtil.e(TAG, "onPostAlgoCompleted " + jpegData + ", sessionId :" + captureHolder.getSessionId());
                            optimizeCapturePerformance(captureHolder.getSessionId(), false);
                            updatePhotoToStorage(captureHolder.getSessionId(), jpegData);
                        }

                        @Override
                        public void onPostProcessFailed(String sessionId) {
                            optimizeCapturePerformance(sessionId, false);
                            handleProcessFail(sessionId);
                        }
                    }, (dataCollector) -> {
                LogUtil.i(TAG, "takeNcfNightCapture: data collected");
                optimizeCapturePerformance(captureHolder.getSessionId(), true);
                mOutputInterface.postMessageToUi(10303, null, 0, 0);
            }, null).processCapture();

        } else if (shouldBeHdr) {
            // MTK HDR: bit 2 selects the raw HDR engine; otherwise bit 8 selects the five-frame
            // YUV engine.
            if (ProductConfig.isMTK) {
                if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(2)) {
                    captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
                    NcfCaptureCommonParameter captureCommonParameter = parameterBuilder.build();
                    return NcfCaptureEngineFactory.getInstance().getMtkRawHdrCaptureEngine(captureCommonParameter, null,
                            getOneShotPreviewFrameListener(captureHolder))
                            .processCapture();
                } else if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(8)) {
                    captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
                    int algorithmCutMode = CaptureFilter.getInstance().getAlgorithmCutMode();
                    // Only cut modes 0 and 1 take the five-frame path, with cutting enabled for 1;
                    // the combination capture reads the raw, YUV and tuning readers of the holder.
                    if (algorithmCutMode == 0 || algorithmCutMode == 1) {
                        parameterBuilder.setEnableCut(algorithmCutMode == 1);
                        //capture 5 frame
                        mCombinationImageCapture = new CombinationImageCapture(
                                mModuleReference,
                                mModuleRequester,
                                captureHolder.getRawImageCapture().getImageReaderRef(),
                                captureHolder.getYuvImageCapture().getImageReaderRef(),
                                captureHolder.getRawImageCapture().getTuningImageReaderRef(),
                                true);
                        return NcfCaptureEngineFactory.getInstance().getMtkYuvHdr5CaptureEngine(parameterBuilder.build(), mCombinationImageCapture,
                                getOneShotPreviewFrameListener(captureHolder))
                                .processCapture();
                    }
                }
            } else {
                // Non-MTK HDR uses the Qcom raw HDR engine, which is also given the HDR helper.
                captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
                NcfCaptureCommonParameter captureCommonParameter = parameterBuilder.build();
                return NcfCaptureEngineFactory.getInstance().getQcomRawHdrCaptureEngine(captureCommonParameter, getOneShotPreviewFrameListener(captureHolder),
                        mHdrDetectionHelper).processCapture();
            }
        } else {
            NcfCaptureCommonParameter captureCommonParameter = parameterBuilder.build();
            float curLux = SettingCharacteristics.getLuxIndex(mPreviewResult);
            // Scenes above 380 lux get custom tuning hint 33, ZSL off and collected thumbnails
            // before the MMF engine runs.
            if (curLux > 380.0f) {
                SettingCharacteristics.trySetHintForCustomTuning(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 33);
                SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
                captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
            }
            return NcfCaptureEngineFactory.getInstance().getMMFCaptureEngine(captureCommonParameter, null,
                    getOneShotPreviewFrameListener(captureHolder), null, null, null)
                    .processCapture();
        }
        // Reached only when the MTK HDR branch starts no engine: neither bit 2 nor bit 8 enabled,
        // or a cut mode other than 0 or 1.
        return true;
    }

    @Override
    public int getSessionType() {
        return 36870;
    }

    /**
     * Builds a new tracking record each call. Colour temperature, ISO, IR, lux and face count are
     * filled only when a preview result exists, and face count only when faces are reported.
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
        info.setBokehLevel(mPortraitLevel);
        TotalCaptureResult previewCaptureResult = mPreviewResult;
        if (previewCaptureResult != null) {
            float cct = VendorTagUtil.getWbColorTemperatureValue(previewCaptureResult);
            int iso = previewCaptureResult.get(CaptureResult.SENSOR_SENSITIVITY);
            info.setCct(cct);
            info.setIso(iso);
            info.setIr(SettingCharacteristics.getIR(previewCaptureResult));
            info.setLuxIndex(SettingCharacteristics.getLuxIndex(previewCaptureResult));
            Face[] faces = previewCaptureResult.get(CaptureResult.STATISTICS_FACES);
            if (faces != null) {
                info.setFaceNum(faces.length);
            }
        }
        info.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        // Exposure percentages are read as element 0 for over-exposure and element 1 for
        // under-exposure.
        info.setOverExp(mHdrDetectionHelper.getExpPercent()[0]);
        info.setUnderExp(mHdrDetectionHelper.getExpPercent()[1]);
        return info;
    }

    /**
     * start adds the session and always caps the preview at 5-20 FPS. A finish removes it and
     * restores 5-30 only once the set is empty: with sessions A and B, finishing A leaves 5-20,
     * and finishing B restores 5-30.
     */
    private void optimizeCapturePerformance(String sessionId, boolean start) {
        LogUtil.d(TAG, "start " + start + ",mCaptureSessions:" + mCaptureSessions);
        if (start) {
            mCaptureSessions.add(sessionId);
        } else {
            mCaptureSessions.remove(sessionId);
        }
        if (!mCaptureSessions.isEmpty() && !start) {
            LogUtil.d(TAG, " returned mCaptureSessions:" + mCaptureSessions);
            return;
        }

        try {
            // The preview request is touched only while the mode is still active; failures are
            // logged.
            if (mIsStillInMode) {
                CaptureRequest.Builder previewRequestBuilder = mModuleReference.getPreviewRequestBuilder();
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(5, start ? 20 : 30));
                mModuleRequester.updatePreview(true);
            }

        } catch (Exception e) {
            LogUtil.w(TAG, "optimizeCapturePerformance  warning:" + e);
        }
    }

    @Override
    public void onClose(Bundle bundle) {
        super.onClose(bundle);
        mIsStillInMode = false;
    }

    /**
     * When synchronous release is not supported, the preview pipeline is torn down here.
     * quitSafely lets the release and uninit messages already queued run before the thread ends,
     * and join waits for that.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            mYuvPreview.stopPreview();
            mPreviewHandler.sendEmptyMessage(PreviewHandler.RELEASE_WRITER);
            if (mPreviewHandler != null) {
                mPreviewHandler.sendEmptyMessage(PreviewHandler.MSG_UNINIT);
                mPreviewHandler.getLooper().quitSafely();
                Thread previewHandlerThread = mPreviewHandler.getLooper().getThread();
                if (previewHandlerThread != null) {
                    try {
                        previewHandlerThread.join();
                    } catch (InterruptedException e) {
                        LogUtil.w(TAG, "onDestroy: ", e);
                    }
                }
                mPreviewHandler = null;
            }
        }
        // Capture use cases and the static offline reader and writer are released on every
        // destroy, whatever the release mode.
        mYuvImageCapture.release();
        if (mRawImageCapture != null) {
            mRawImageCapture.release();
        }
        if (sOfflineYuvImageReader != null) {
            sOfflineYuvImageReader.close();
            sOfflineYuvImageReader = null;
        }
        if (sOfflineYuvImageWriter != null) {
            sOfflineYuvImageWriter.close();
            sOfflineYuvImageWriter = null;
        }
    }

    @Override
    public void onCameraSyncRelease() {
        super.onCameraSyncRelease();
        // Runs only where synchronous release is supported, the case onDestroy skips.
        if (!ProductConfig.isSupportModeCameraSyncRelease) return;
        if (mPreviewHandler != null) {
            // Pending frames and parameter messages are dropped first, so only the release and
            // uninit that follow run.
            mPreviewHandler.removeCallbacksAndMessages(null);
            mPreviewHandler.sendEmptyMessage(PreviewHandler.RELEASE_WRITER);
            mPreviewHandler.sendEmptyMessage(PreviewHandler.MSG_UNINIT);
            // The thread is stopped only when the mode is not open; an open mode keeps its handler
            // for further use.
            if (!mOpened) {
                mPreviewHandler.getLooper().quitSafely();
                Thread previewHandlerThread = mPreviewHandler.getLooper().getThread();
                if (previewHandlerThread != null) {
                    try {
                        previewHandlerThread.join();
                    } catch (InterruptedException e) {
                        LogUtil.w(TAG, "onDestroy: ", e);
                    }
                }
                mPreviewHandler = null;
            }
        }
    }

    @Override
    public void onZoomChanged(float zoom) {
        mHdrDetectionHelper.onZoomChanged(zoom);
    }

    @Override
    public boolean isCapturing() {
        // Capturing if any of the YUV, base, raw or combination captures report it.
        boolean combCaptured = false;
        if (mCombinationImageCapture != null) {
            combCaptured = mCombinationImageCapture.isCapturing();
        }
        return (mYuvImageCapture.isCapturing() || super.isCapturing() || (mRawImageCapture != null && mRawImageCapture.isCapturing()) || combCaptured);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean isCaptureAccessible() {
        // Also needs the post-processing task to accept another picture.
        return super.isCaptureAccessible()
                && NcfAlgoPostTask.isPictureAccepted();
    }

    @Override
    public boolean isUserActionAccessible() {
        // Uses the base capture accessibility plus the condition that every post task has
        // collected its data.
        return super.isCaptureAccessible()
                && NcfAlgoPostTask.Factory.isAllTaskCollected();
    }

    @Override
    public boolean isModeAllowPreviewPhoto() {
        // Preview photos are also allowed once the last shutter's thumbnail has completed.
        return super.isModeAllowPreviewPhoto() || mShot2SeeAllowPreview;
    }

    private Size getDownScaleSize() {
        // JPEG sizes are first limited by the QCFA size when one exists.
        Size[] previewJpegSizes = mModuleReference.getSettingProxy().getSettingCharacteristics().getSupportPictureSizes(ImageFormat.JPEG);
        Size qcfaSize = mModuleReference.getSettingProxy().getSettingCharacteristics().getQCFASize();
        if (qcfaSize != null)
            previewJpegSizes = SettingUtils.filterQCFASizes(previewJpegSizes, qcfaSize);

        List<Size> availablePreviewSizes = new ArrayList<>();
        for (final Size size : previewJpegSizes) {
            // Keeps sizes within 0.03 of 4:3: 4000x3000 (1.3333) is kept, 4000x2250 (1.7778) is
            // not.
            double delta = Math.abs(1.3333 - (double) size.getWidth() / size.getHeight());
            if (delta <= (double) 0.03f) {
                availablePreviewSizes.add(size);
            }
        }

        // Keeps only the first 4:3 size; at least one must exist, or subList throws.
        availablePreviewSizes = availablePreviewSizes.subList(0, 1);
        Collections.reverse(availablePreviewSizes);

        return availablePreviewSizes.get(0);
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
    }

    private boolean takeRawImageCapture(List<CaptureRequest> requests, NcfAlgoPostTask algoPostTask, int shutterType, boolean withTuningImage) {
        // Runs a raw burst whose results, frames and optional tuning frames all feed algoPostTask;
        // requests must not be empty, since the first one is read for logging.
        LogUtil.d(TAG, "onShutterButtonClick, takeRawImageCapture(" + algoPostTask.getImageCount() + ")");
        CaptureHolder captureHolder = algoPostTask.getExtra().getCaptureHolder();
        // Results are added to the task as they complete. A failure cancels the task, and for
        // shutter type 1 a successful cancel also notifies the UI and marks the holder failed.
        CaptureCallback rawCaptureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: rawCaptureCallback, zsl" + result.get(CaptureResult.CONTROL_ENABLE_ZSL) + ",sid=" + captureHolder.getSessionId());
                algoPostTask.addTotalCaptureResult(result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: rawCaptureCallback,sid=" + captureHolder.getSessionId());
                boolean cancelSucceed = algoPostTask.cancel();
                if (shutterType == 1 && cancelSucceed) {
                    mOutputInterface.postMessageToUi(10303, null, 0, 0);
                    captureHolder.setCaptureFailed(true);
                }
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i(TAG, "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid=" + captureHolder.getSessionId());
                // On MTK the exposure-time and ISO override is reset to {0, 0} after the burst.
                if (ProductConfig.isMTK) {
                    mModuleRequester.set(SettingCharacteristics.NOTHING_EXPOTIME_ISO_REQUEST, new long[]{0, 0}, true);
                }
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i(TAG, "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid=" + captureHolder.getSessionId());
            }

            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                captureHolder.setCaptureFailed(true);
                deletePhotoFromStorage(captureHolder.getSessionId());
                LogUtil.i(TAG, "updateCaptureFailed: +++++++++++");
            }
        };

        // acquireNextImage keeps every burst frame in order; each frame is wrapped and handed to
        // the task.
        ImageCapture.OnImageAvailableListener rawAvailableListener = (referenceEx, imageFormat) -> {
            ImageReaderReference.ImageReference reference = referenceEx.acquireNextImage();
            if (reference != null) {
                algoPostTask.addImage(new ImageBuffer(reference));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        };

        // Tuning frames are collected only when requested; otherwise no tuning listener is passed.
        ImageCapture.OnImageAvailableListener tuningImageAvailableListener = withTuningImage ? (referenceEx, imageFormat) -> {
            ImageReaderReference.ImageReference reference = referenceEx.acquireNextImage();
            if (reference != null) {
                algoPostTask.addTuningImage(new ImageBuffer(reference));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        } : null;

        OneShotPreviewFrameListener oneShotPreviewFrameListener = getOneShotPreviewFrameListener(captureHolder);
        LogUtil.i(TAG, "NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING = " + requests.get(0).get(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING));
        return captureHolder.getRawImageCapture()
                .captureBurstEx(requests, rawCaptureCallback, rawAvailableListener,
                        oneShotPreviewFrameListener, mModuleReference.getHandler(), false
                        , shutterType, tuningImageAvailableListener );

    }

    private OneShotPreviewFrameListener getOneShotPreviewFrameListener(CaptureHolder captureHolder) {
        // The thumbnail comes from a preview frame; on completion the preview is stored and
        // preview-photo access opens.
        return ThumbnailUpdateManager.getInstance().getOneShotPreviewFrameListener(captureHolder,
                getDisplayOrientation(),
                isFrontCam() && !isMirror(),
                getWaterMarkStatus(),
                new ThumbnailUpdateManager.UpdateThumbListener() {
                    @Override
                    public void onComplete(CaptureHolder holder) {
                        LogUtil.i(TAG, "PreviewThread :"+Thread.currentThread().getName());
                        NcfPortraitMode.this.addPreviewToStorage(holder);
                        mShot2SeeAllowPreview = true;
                    }
                });
    }

    private String calculatePortraitUiLevel() {
        // Maps level 0..100 to an aperture label, high level to low index: with 9 entries, level
        // 100 gives index 0, 50 gives 4 and 0 gives 8.
        int levelIndex =  Math.round((1.0f - mPortraitLevel / 100.0f) * (mBokehApertureData.length - 1));
        return mBokehApertureData[levelIndex];
    }

    /**
     * Runs on the preview thread, the same thread the frame listener uses, so its messages never
     * run during a frame.
     */
    private class PreviewHandler extends Handler {
        static final int RELEASE_WRITER = 2;
        static final int INIT_WRITER = 1;
        private static final int MSG_INIT = 3;
        private static final int MSG_PROCESS = 5;
        private static final int MSG_SET_PARAM = 6;
        private static final int MSG_UNINIT = 4;
        public PreviewHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Releases the preview use case, then the writer and its surface, clearing both so
                // later frames are closed instead of queued.
                case RELEASE_WRITER: {
                    mYuvPreview.release();
                    if (mImageWriter != null) {
                        mImageWriter.close();
                        mImageWriter = null;
                    }
                    if (mWriterSurface != null) {
                        mWriterSurface.release();
                        mWriterSurface = null;
                    }
                }
                break;
                case INIT_WRITER: {
                    Surface surface = (Surface) msg.obj;
                    // A new surface replaces the old one; the previous writer and surface are
                    // released before the new writer is built with the preview's buffer count.
                    if (mImageWriter != null) {
                        mImageWriter.close();
                    }
                    if (mWriterSurface != null) {
                        mWriterSurface.release();
                    }
                    mWriterSurface = surface;
                    mImageWriter = ImageWriterReference.newInstance(surface, mYuvPreview.getMaxImage());
                }
                break;
                case PREVIEW_MSG_INIT: {
                    synchronized (mPreviewProcessLock) {
                        // Bokeh init only on devices that support it; mInit is set inside the lock
                        // together with the beauty and HDR init.
                        if (ProductConfig.isSupportSingleBokeh)  ISingleCamBokeh.getInstance().init();
                        BeautyShotUtil.Init();
                        mInit = true;
                        mHdrDetectionHelper.init();
                        if (ProductConfig.isSupportMaskDetection) {
                            // Mask detection is enabled only when its preference is "on";
                            // otherwise the library is uninitialised.
                            mMaskDetectionOn = "on".equals(getPreferenceValueForKey("pref_camera_mask_detection") ) && ProductConfig.isSupportMaskDetection;
                            if (mMaskDetectionOn) {
                                MaskDetectionUtil.init(true);
                            } else {
                                MaskDetectionUtil.unInit();
                            }
                        }
                    }
                }
                break;
                case MSG_UNINIT: {
                    synchronized (mPreviewProcessLock) {
                        // mInit is cleared first so the frame listener stops calling the libraries
                        // before they are uninitialised.
                        mInit = false;
                        ISingleCamBokeh.getInstance().unInit();
                        BeautyShotUtil.unInit();
                        mHdrDetectionHelper.uninit();
                        MaskDetectionUtil.unInit();
                    }
                }
                break;
                case MSG_SET_PARAM: {
                    // Local tuning takes per-camera bokeh and beauty parameters from the plugin
                    // config; otherwise the current portrait and beauty levels are applied.
                    if (PluginConfigParser.isLocalTuning) {
                        ISingleCamBokeh.getInstance().setParam(
                                PluginConfigParser.getInstance().getSingleCamBokehLevelParam(mModuleRequester.getCameraId()));
                        PluginDepot.BeautyShotParameter bps = PluginConfigParser.getInstance().getBeautyShotParam(mModuleRequester.getCameraId());
                        BeautyShotUtil.InitParams(bps.skinBrighten, bps.skinSoften, bps.eyeEnlargement,
                                bps.faceShrink, bps.lipBeauty, bps.deBlemish, bps.dePouch, bps.noseHighlight, isFrontCam());
                    } else {
                        ISingleCamBokeh.getInstance().setParam(mPortraitLevel);
                        BeautyShotUtil.InitParams(0, mBeautyLevel,
                                0, 0, 0, isFrontCam());
                    }
                }
                break;
                default:
                    break;
            }
        }
    }
}
