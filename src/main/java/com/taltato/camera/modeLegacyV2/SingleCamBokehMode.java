/*
 * Runs a portrait camera mode that blurs the background and smooths skin on live YUV preview
 * frames and on captured stills. Preview frames from a YUV reader are processed in place on a
 * dedicated handler thread (HDR, night-scene and mask detection, then beauty, then bokeh) and
 * passed through an ImageWriter to the display surface. Native algorithm setup and teardown run as
 * messages on that same thread and share one lock with frame processing. A shutter press takes one
 * of three paths: night capture through NightModeHelper, multi-frame raw HDR through RawHDRHelper,
 * or a plain YUV request or burst. Each path hands a PostProcessTask to the shared post-processing
 * center, whose callback runs dehaze, beauty and bokeh on the final buffer.
 */
package com.taltato.camera.modeLegacyV2;

import android.content.res.Resources;
import android.graphics.Bitmap;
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
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.dehaze.DehazeUtil;
import com.taltato.algolib.maskdetection.MaskDetectionUtil;
import com.taltato.algolib.singlecambokeh.ISingleCamBokeh;
import com.taltato.camera.R;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.filter.Effects;
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.camera.modeLegacyV2.usecase.MMFRawImageCapture;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.ui.uicontext.MutualExclusionSwitchUtil;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.ImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.analytics.CapturePhotoInfo;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.process.PluginConfigParser;
import com.taltato.common.process.PluginDepot;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.BeautyUtil;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.VendorTagUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The required order is: the constructor starts the preview thread, configOutputStream and
 * configPreview install the streams and the writer, and onSessionConfigured queues native init.
 * Until that init runs, preview frames are forwarded unprocessed.
 */
public class SingleCamBokehMode extends AbstractModeImpl {
    /**
     * The same ratio is passed to the face-rect conversion for both preview and capture, so both
     * apply one face-size threshold.
     */
    private static final float MinFaceSizeValue = 0.1f;
    public static final float MIN_FACE_RATIO = MinFaceSizeValue;
    public static final int DETECTION_FREQUENCY = 5;
    private static final String TAG = "SingleCamBokehMode";
    /**
     * Sets the row count of the face-rect array that the preview listener reuses: 10 rows of 4
     * ints.
     */
    private static final int MAX_FACE = 10;
    /**
     * -1 means no level has been read yet. Beauty processing runs only for values above 0, so
     * nothing is applied until a preference value arrives.
     */
    private int mBeautyLevel = -1;
    /**
     * A value of 0 turns bokeh off. Changes are applied on the preview thread, which is also the
     * thread that reads the value in processPreview. calculatePortraitUiLevel treats the value as
     * a 0 to 100 scale.
     */
    private int mPortraitLevel;
    /**
     * Passed to ISingleCamBokeh.processPicture as the maxTrail argument, together with mShineLevel
     * as the scale argument.
     */
    private int mShineThreshold;
    private int mShineLevel;
    private int mDehazeLevel;
    /**
     * Used to map face rectangles from sensor coordinates into image coordinates. It stays null
     * until onSessionConfigured loads it.
     */
    private Rect mSensorRect;
    /**
     * Mirrors the last mask state sent to the camera. It also seeds the mask key on each new
     * preview request.
     */
    private boolean mMaskDetected;
    private boolean mMaskDetectionOn;
    /**
     * Holds the latest preview result from any frame. It is read from the preview thread and at
     * shutter time without locking, so each reader copies it into a local first.
     */
    private TotalCaptureResult mPreviewResult;
    /**
     * Holds the latest preview result whose first CCM entry is a real number. Results without one
     * leave the previous value in place. The night and raw-HDR helpers receive this result instead
     * of the plain latest one.
     */
    private TotalCaptureResult mCCMPreviewResult;
    /**
     * Created and closed only on the preview thread and read by the image listener. While it is
     * null, every preview frame is closed instead of being displayed.
     */
    private volatile ImageWriter mImageWriter;
    /**
     * The Surface that wraps the preview texture. It is owned here and released each time the
     * writer is replaced or released.
     */
    private Surface mWriterSurface;

    private NightModeHelper mSuperNightHelper;
    /**
     * Stores the NightSceneMode ordinal from the last detection. Any value other than NONE sends
     * the shutter down the night path.
     */
    private int mNightScene;
    /**
     * True only between MSG_INIT and MSG_UNINIT. A picture-size change clears it, which pauses
     * frame processing until the next session re-initialises.
     */
    private volatile boolean mInit;
    /**
     * Serialises the native bokeh, beauty, HDR and mask calls between frame processing, preference
     * updates and init/uninit.
     */
    private final Object mPreviewProcessLock = new Object();
    /**
     * Static, so the pair is shared by every instance of the mode. dequeueOfflineYuv reallocates
     * it when the requested size changes, and onDestroy closes it.
     */
    private static ImageReader sOfflineYuvImageReader;
    private static ImageWriter sOfflineYuvImageWriter;
    /**
     * The preview reader keeps 3 buffers, and the preview ImageWriter is sized from getMaxImage so
     * that every queued frame fits.
     */
    private final YuvPreview mYuvPreview = new YuvPreview(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 3);
    /**
     * The still-capture stream allows up to 12 YUV images in flight, which covers the HDR and
     * night bursts.
     */
    private final YuvImageCapture mYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 12);

    /**
     * Owns the preview thread. It is set to null only after that thread has been quit and joined.
     */
    private Handler mPreviewHandler;
    private HdrDetectionHelper mHdrDetectionHelper;
    /**
     * Cleared at each shutter press and set once the thumbnail placeholder photo has been stored.
     * isModeAllowPreviewPhoto reports it.
     */
    private boolean mShot2SeeAllowPreview;
    private RawHDRHelper mRawHDRHelper;
    private RawImageCapture mRawImageCapture;

    /**
     * Aperture labels, indexed by calculatePortraitUiLevel to turn the portrait level into the
     * value sent to analytics.
     */
    private String[] mBokehApertureData;

    public SingleCamBokehMode(int id, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(id, moduleReference, moduleRequester);
        // This thread is quit and joined only in onDestroy or onCameraSyncRelease. Until then it
        // runs every message and every preview frame callback.
        HandlerThread handlerThread = new HandlerThread("PreviewHandlerThread");
        handlerThread.start();
        mPreviewHandler = new PreviewHandler(handlerThread.getLooper());

        mHdrDetectionHelper = new HdrDetectionHelper(moduleReference, moduleRequester);

        // The raw-HDR and night helpers share one raw capture stream of 10 buffers. The null check
        // creates it only once when both features are enabled.
        if (ProductConfig.isSupportRAWHDR) {
            mRawHDRHelper = new RawHDRHelper(moduleReference, moduleRequester, mOutputInterface, this);
            if (mRawImageCapture == null) {
                mRawImageCapture = new MMFRawImageCapture(mModuleReference, mModuleRequester, ImageFormat.RAW_SENSOR, 10);
            }
        }
        if (ProductConfig.isSupportTurboNight) {
            mSuperNightHelper = new NightModeHelper(moduleReference, moduleRequester, mOutputInterface, this);
            if (mRawImageCapture == null) {
                mRawImageCapture = new MMFRawImageCapture(mModuleReference, mModuleRequester, ImageFormat.RAW_SENSOR, 10);
            }
        }

        Resources resources = mModuleReference.getAppContext().getResources();
        mBokehApertureData = resources.getStringArray(R.array.portrait_aperture_entries);
    }

    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        LogUtil.i(TAG, "onSharedPreferenceChanged: key=" + key + ", value=" + value);
        // The level change is posted to the preview thread so that it cannot interleave with a
        // frame already being processed there. Going from 0 to a positive level resets the bokeh
        // engine, so it starts from fresh state.
        if (key.equals("pref_portrait_level_key")) {
            mPreviewHandler.post(() -> {
                int level = Integer.parseInt(value);
                synchronized (mPreviewProcessLock) {
                    if (mPortraitLevel == 0 && level > 0) {
                        ISingleCamBokeh.getInstance().reset();
                    }
                }
                mPortraitLevel = level;
            });
        } else if (key.equals("pref_portrait_beauty_key")) {
            // Re-initialises beauty with the new skin-soften level on the preview thread and under
            // the lock, so no frame sees half-applied parameters.
            mPreviewHandler.post(() -> {
                mBeautyLevel = Integer.parseInt(value);
                synchronized (mPreviewProcessLock) {
                    BeautyShotUtil.InitParams(0, mBeautyLevel, 0, 0, 0, isFrontCam());
                }
            });
        } else if ("pref_camera_picturesize_key".equalsIgnoreCase(key)) {
            // Only processing stops here. Frames keep flowing to the display unprocessed until
            // onSessionConfigured queues a new MSG_INIT.
            mInit = false;
        } else if ("pref_single_cam_bokeh_shine_threshold".equalsIgnoreCase(key)) {
            // These three values are written directly on the calling thread. They are read only at
            // shutter time, so nothing has to be posted.
            mShineThreshold = Integer.parseInt(value);
        } else if ("pref_single_cam_bokeh_shine_level".equalsIgnoreCase(key)) {
            mShineLevel = Integer.parseInt(value);
        } else if ("pref_dehaze_level".equalsIgnoreCase(key)) {
            mDehazeLevel = Integer.parseInt(value);
        }
        // The HDR helper receives every key, including the ones handled above.
        mHdrDetectionHelper.onSharedPreferenceChanged(key, value);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(
            SurfaceTexture surfaceTexture, Size previewSize, Size pictureSize,
            CaptureRequest.Builder previewRequestBuilder) {
        // Streams are added in the order preview, still YUV, then raw. The raw stream is added
        // only when a helper created it in the constructor.
        List<OutputConfiguration> configurationList = new ArrayList<>();
        mYuvPreview.configOutputStream(configurationList, surfaceTexture, previewSize, previewRequestBuilder);
        mYuvImageCapture.configOutputStream(configurationList, surfaceTexture, pictureSize, previewRequestBuilder);
        if (mRawImageCapture != null) {
            mRawImageCapture.configOutputStream(configurationList, surfaceTexture, pictureSize, previewRequestBuilder);
        }
        return configurationList;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder previewBuilder, List<OutputConfiguration> outputs, SurfaceTexture previewTexture) {
        // Stores each preview result and reports scene brightness, with a debounce around
        // screen-flash changes.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            private boolean mScreenFlashing = false;
            // Starts at -1, so on the first frame realtime minus -1 is far above 500 ms and
            // brightness is reported at once.
            private long mScreenFlashingChangeTimestamp = -1L;

            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                mPreviewResult = result;
                Rational[] ccmMatrix = result.get(SettingCharacteristics.QC_CCM_RATIONAL);
                // Only results with a valid first CCM entry replace mCCMPreviewResult.
                if (ccmMatrix != null && ccmMatrix.length > 0 && !ccmMatrix[0].isNaN()) {
                    mCCMPreviewResult = result;
                }
                boolean screenFlashing = mModuleRequester.isScreenFlashing();
                if (mScreenFlashing != screenFlashing) {
                    mScreenFlashingChangeTimestamp = SystemClock.elapsedRealtime();
                    mScreenFlashing = screenFlashing;
                }
                if (!screenFlashing) {
                    long realtime = SystemClock.elapsedRealtime();
                    float luxIndex = SettingCharacteristics.getLuxIndex(mPreviewResult);
                    // After any screen-flash toggle, reporting waits more than 500 ms. For
                    // example, if the flash ends at t=1000, a frame at 1300 is skipped and a frame
                    // at 1600 is reported.
                    if (Math.abs(realtime - mScreenFlashingChangeTimestamp) > 500) {
                        // Reports true when the lux index is at or above sFlashLuxFrontThreshold.
                        mModuleReference.getSettingProxy().onBrightValueChanged(luxIndex >= sFlashLuxFrontThreshold);
                    }
                }
            }
        });

        // The mask key may not exist on every device. The IllegalArgumentException is caught so
        // that the rest of the preview setup still runs.
        try {
            previewBuilder.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, mMaskDetected ? (byte) 1 : (byte) 0);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "configPreview: ", e);
        }

        // Each configuration wraps the texture in a new Surface. The preview thread takes
        // ownership of it and releases the previous surface and writer before using it.
        Surface surface = new Surface(previewTexture);
        mPreviewHandler.obtainMessage(PreviewHandler.INIT_WRITER, surface).sendToTarget();

        // This listener runs on mPreviewHandler's thread, the same thread that swaps the writer. A
        // frame can therefore never be queued to a writer that is being closed. The counters and
        // buffers below persist across frames.
        mYuvPreview.configPreview(previewBuilder, new ImageReader.OnImageAvailableListener() {
            int maskCount = 0;
            int maskOffCount = 0;
            int[][] faceRects = new int[MAX_FACE][4];
            // Allocated on the first processed frame, sized from that frame, and reused for every
            // later frame.
            ByteBuffer tempBuffer = null;

            @Override
            public void onImageAvailable(ImageReader reader) {
                try {
                    // acquireLatestImage discards older pending frames, so when processing falls
                    // behind, frames are skipped rather than queued.
                    Image imageYuv = reader.acquireLatestImage();
                    if (imageYuv == null) return;
                    // Frames are dropped while pausing, while the mode is closed, or before the
                    // writer exists.
                    if (prePause || !isOpened() || mImageWriter == null) {
                        imageYuv.close();
                    } else {
                        // Without init the frame is still sent to the display, only unprocessed.
                        if (mInit) {
                            try {
                                processPreview(imageYuv);
                            } catch (Exception e) {
                                LogUtil.e(TAG, "processPreview: " + e);
                            }
                        }
                        // processPreview edits the Y/U/V planes in place, so the frame queued to
                        // the writer is the processed one. Queuing hands the image to the writer,
                        // so it is closed here only on the drop path or when queuing fails.
                        try {
                            mImageWriter.queueInputImage(imageYuv);
                        } catch (Exception e) {
                            imageYuv.close();
                            // The rethrow reaches the outer catch, so onFrameAvailable is skipped
                            // for a frame that failed to queue.
                            throw e;
                        }
                    }
                    // Called on the drop path as well as after a frame is queued.
                    onFrameAvailable();
                } catch (Exception e) {
                    LogUtil.e(TAG, "e = " + e);
                }
            }

            // Runs detection (HDR, night, mask) and then the in-place beauty and bokeh passes on
            // one preview frame. The caller queues the same planes afterwards.
            private void processPreview(Image image) {
                int captureOrientation = getCaptureOrientation();
                int yStride = image.getPlanes()[0].getRowStride();
                // The native calls take the image height as ySize and the width as uvSize,
                // together with the separate row strides of the Y and UV planes.
                int ySize = image.getHeight();
                int uvStride = image.getPlanes()[1].getRowStride();
                int uvSize = image.getWidth();
                // Room for a 4:2:0 frame at the Y stride. For example, a stride of 1280 and a
                // height of 720 give 1280 × 720 × 3 / 2 = 1,382,400 bytes.
                int totalSize = yStride * ySize * 3 / 2;
                if (tempBuffer == null) {
                    tempBuffer = ByteBuffer.allocateDirect(totalSize);
                }
                ByteBuffer yByteBuffer = image.getPlanes()[0].getBuffer();
                ByteBuffer uByteBuffer = image.getPlanes()[1].getBuffer();
                ByteBuffer vByteBuffer = image.getPlanes()[2].getBuffer();
                int uvPixelStride = image.getPlanes()[1].getPixelStride();
                // Copied into a local so the whole frame uses one result, even if the capture
                // callback replaces the field partway through.
                TotalCaptureResult captureResult = mPreviewResult;
                // Detection is skipped while a capture is running or the mode is paused. The -1
                // defaults below are what the detectors receive before any result exists.
                if (!mCapturing && !mIsPause) {
                    synchronized (mPreviewProcessLock) {
                        float luxIndex = -1;
                        float adrcGain = -1;
                        float ir = -1;
                        float flicker = -1;
                        if (captureResult != null) {
                            luxIndex = SettingCharacteristics.getLuxIndex(captureResult);
                            adrcGain = SettingCharacteristics.getAdrcGain(captureResult);
                            ir = SettingCharacteristics.getIR(captureResult);
                            flicker = SettingCharacteristics.getFlicker(captureResult);
                        }
                        // HDR detection and night-scene detection run only on devices with raw HDR
                        // support. The night check uses hdrResult > 0 as its HDR flag.
                        if (ProductConfig.isSupportRAWHDR) {
                            int cameraId = mModuleRequester.getCameraId();
                            int hdrResult = mHdrDetectionHelper.checkHdrDetectionResult(yByteBuffer, uByteBuffer, vByteBuffer, uvSize, ySize, yStride, uvStride, captureOrientation, luxIndex, adrcGain, ir, flicker, false, cameraId , false, true);
                            mHdrDetectionHelper.handleHdrResult(mModuleReference.getSettingProxy(), hdrResult);
                            if (mSuperNightHelper != null) {
                                mNightScene = mSuperNightHelper.checkNightSceneMode(cameraId, mPreviewResult, hdrResult > 0, mHdrDetectionHelper.getExpPercent());
                            }
                            if (captureResult != null) {
                                try {
                                    Integer rawHdrResult = captureResult.get(SettingCharacteristics.NT_RAW_HDR_ENABLE_RESULT);
                                    boolean rawHdrEnable = (rawHdrResult != null && rawHdrResult == 1);
                                    // When the frame is judged HDR and the camera reports raw HDR
                                    // as enabled, the raw HDR request key is set to 0.
                                    if (hdrResult > 0 && rawHdrEnable) {
                                        mModuleRequester.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0, true);
                                    }
                                }catch (Exception e){
                                    LogUtil.e(TAG, "processPreview, NT_RAW_HDR_ENABLE NOT FIND", e);
                                }
                            }
                        }
                    }
                }
                // Detection runs on every sixth frame. maskCount climbs from 0 to 5 over five
                // frames, and the sixth frame runs the detector and resets the count.
                if (ProductConfig.isSupportMaskDetection && mMaskDetectionOn) {
                    if (maskCount >= 5) {
                        boolean hasMask = MaskDetectionUtil.detect(yByteBuffer, uByteBuffer, vByteBuffer, uvSize, ySize, yStride, uvStride, captureOrientation);
                        // Misses are counted only while a mask is marked as present, and any hit
                        // clears the count.
                        if (mMaskDetected && !hasMask) {
                            maskOffCount++;
                        } else if (hasMask) {
                            maskOffCount = 0;
                        }
                        // A mask is reported on the first positive detection but cleared only
                        // after 3 misses in a row, which is about 18 frames at one detection per
                        // six frames.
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
                boolean hasProcessBeauty = false;
                // Beauty runs before bokeh. When bokeh is also on, tempBuffer is handed to beauty,
                // and bokeh then receives it with hasProcessBeauty set, so the two passes share
                // it.
                if (ProductConfig.isSupportSingleBokeh && mBeautyLevel > 0) {
                    synchronized (mPreviewProcessLock) {
                        BeautyShotUtil.ProcessPreview(yByteBuffer, uByteBuffer, vByteBuffer, mPortraitLevel > 0 ? tempBuffer : null, false, uvSize, ySize, yStride, uvStride, uvPixelStride, captureOrientation);
                        hasProcessBeauty = true;
                    }
                }
                // Bokeh needs a capture result for face data, so it is skipped until the first
                // preview result arrives. maxFace is the number of rows filled in faceRects.
                if (ProductConfig.isSupportSingleBokeh && mPortraitLevel > 0 && captureResult != null) {
                    // 获取人脸
                    Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
                    int maxFace = Utils.convertFaceRectToIntArr(faces, mSensorRect, image.getWidth(), image.getHeight(), MIN_FACE_RATIO, faceRects, true);
                    synchronized (mPreviewProcessLock) {
                        ISingleCamBokeh.getInstance().processPreview(yByteBuffer, uByteBuffer, vByteBuffer, hasProcessBeauty ? tempBuffer : null, hasProcessBeauty, uvSize, ySize, yStride, uvStride, uvPixelStride, mPortraitLevel, faceRects, maxFace, captureOrientation, true);
                    }
                }
            }
        }, mPreviewHandler);

    }

    @Override
    public void onSessionConfigured(boolean firstLaunch) {
        super.onSessionConfigured(firstLaunch);
        // All the levels except beauty go straight to Integer.parseInt. Only the beauty value is
        // checked for null first.
        mPortraitLevel = Integer.parseInt(getPreferenceValueForKey("pref_portrait_level_key"));
        mShineThreshold = Integer.parseInt(getPreferenceValueForKey("pref_single_cam_bokeh_shine_threshold"));
        mShineLevel = Integer.parseInt(getPreferenceValueForKey("pref_single_cam_bokeh_shine_level"));
        mDehazeLevel = Integer.parseInt(getPreferenceValueForKey("pref_dehaze_level"));
        String beautyLevel = getPreferenceValueForKey("pref_portrait_beauty_key");
        if (beautyLevel != null) {
            mBeautyLevel = Integer.parseInt(beautyLevel);
        }
        mSensorRect = mModuleReference.getSettingProxy().getSettingCharacteristics().getSensorRect();
        LogUtil.d(TAG, "get bokeh level:" + mPortraitLevel + ", and beauty level:" + mBeautyLevel);
        // The three messages run in order on one looper: the old native state is torn down,
        // rebuilt, and then given parameters. Frames that arrive in between see mInit as false.
        mPreviewHandler.sendEmptyMessage(PreviewHandler.MSG_UNINIT);
        mPreviewHandler.sendEmptyMessage(PreviewHandler.MSG_INIT);
        mPreviewHandler.sendEmptyMessage(PreviewHandler.MSG_SET_PARAM);
    }

    /**
     * Every message runs on the preview thread, the same thread as the frame listener, so writer
     * swaps and native init never overlap a frame.
     */
    private class PreviewHandler extends Handler {
        static final int INIT_WRITER = 1;
        static final int RELEASE_WRITER = 2;
        private static final int MSG_INIT = 3;
        private static final int MSG_UNINIT = 4;
        private static final int MSG_PROCESS = 5;
        private static final int MSG_SET_PARAM = 6;

        public PreviewHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case INIT_WRITER:
                    // 在接下来的预览中处理新的帧
                    Surface surface = (Surface) msg.obj;
                    if (mImageWriter != null) {
                        mImageWriter.close();
                    }
                    if (mWriterSurface != null) {
                        mWriterSurface.release();
                    }
                    mWriterSurface = surface;
                    mImageWriter = ImageWriter.newInstance(surface, mYuvPreview.getMaxImage(), ImageFormat.YUV_420_888);
                    break;
                case RELEASE_WRITER:
                    // Releases the preview stream first. Nulling the writer makes any later frame
                    // take the drop path.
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
                case PreviewHandler.MSG_INIT:
                    synchronized (mPreviewProcessLock) {
                        if (ProductConfig.isSupportSingleBokeh) {
                            ISingleCamBokeh.getInstance().init();
                        }
                        BeautyShotUtil.Init();
                        // Set after the bokeh and beauty engines are initialised and still under
                        // the lock, so a frame can never see mInit true before its engines exist.
                        mInit = true;
                        mHdrDetectionHelper.init();
                        if (ProductConfig.isSupportMaskDetection) {
                            // The mask preference is read only here, so a change takes effect at
                            // the next MSG_INIT.
                            mMaskDetectionOn = "on".equals(
                                    getPreferenceValueForKey("pref_camera_mask_detection"));
                            if (mMaskDetectionOn) {
                                MaskDetectionUtil.init(true /*orientationEnable*/);
                            } else {
                                MaskDetectionUtil.unInit();
                            }
                        }
                    }
                    break;
                case PreviewHandler.MSG_UNINIT:
                    synchronized (mPreviewProcessLock) {
                        // Cleared first, inside the lock, so no frame starts processing while the
                        // engines are being uninitialised.
                        mInit = false;
                        ISingleCamBokeh.getInstance().unInit();
                        BeautyShotUtil.unInit();
                        mHdrDetectionHelper.uninit();
                        MaskDetectionUtil.unInit();
                    }
                    break;
                case MSG_SET_PARAM:
                    // With local tuning, per-camera bokeh and beauty parameters from the config
                    // parser replace the preference levels.
                    if (PluginConfigParser.isLocalTuning) {
                        ISingleCamBokeh.getInstance().setParam(PluginConfigParser.getInstance().getSingleCamBokehLevelParam(mModuleRequester.getCameraId()));
                        PluginDepot.BeautyShotParameter beautyShotParameter = PluginConfigParser.getInstance().getBeautyShotParam(mModuleRequester.getCameraId());
                        BeautyShotUtil.InitParams(beautyShotParameter.skinBrighten, beautyShotParameter.skinSoften, beautyShotParameter.eyeEnlargement, beautyShotParameter.faceShrink, beautyShotParameter.lipBeauty, beautyShotParameter.deBlemish, beautyShotParameter.dePouch, beautyShotParameter.noseHighlight, isFrontCam());
                    } else {
                        ISingleCamBokeh.getInstance().setParam(mPortraitLevel);
                        BeautyShotUtil.InitParams(0, mBeautyLevel, 0, 0, 0, isFrontCam());
                    }
                    break;
            }
        }
    }

    /**
     * Turns on high-quality noise reduction only when forceOn is true and the MFNR preference is
     * "on". For example, forceOn true with the preference "off" gives FAST mode and a custom NR
     * value of 0. The night-scene key is set to LLHDR only when capturing and a preview result
     * exists. If the night or NR vendor key is missing, the keys after it in the try block are
     * skipped.
     */
    private void configMFNR(boolean capturing, CaptureRequest.Builder builder, CaptureResult previewResult, boolean forceOn) {
        boolean mfnr = forceOn;
        mfnr &= "on".equals(getPreferenceValueForKey("pref_photo_mfnr_key"));
        try {
            if (mfnr && previewResult != null && capturing) {
                builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
            }
            LogUtil.i(TAG, "configMFNR: " + mfnr);
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, mfnr ? CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY : CaptureRequest.NOISE_REDUCTION_MODE_FAST);
            builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, mfnr ? (byte) 1 : 0);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "capture can`t find vendor tag: " + SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION);
        }
    }

    @Override
    public boolean onShutterButtonClick() {
        if (!isOpened() || isCapturing())
            return false;
        CaptureRequest.Builder builder;
        builder = createCaptureRequestBuilder(getCameraDevice());
        if (builder == null)
            return false;

        setShutterTimeStamp();
        mShot2SeeAllowPreview = false;
        // The preview results are copied once so that every later step uses the same frames.
        TotalCaptureResult previewResult = mPreviewResult;
		TotalCaptureResult ccmPreviewResult = mCCMPreviewResult;
        float ir = SettingCharacteristics.getIR(previewResult);
        float[] expPercent = mHdrDetectionHelper.getExpPercent();
        mModuleReference.getCameraDataTracking().trackingData("capture", 1);
            int filterId = mModuleRequester.getFilterId();
            // HDR is only requested while the EV compensation stays within ±0.5
            int ev = mModuleReference.getFeatureManager().getEvValue();
            CameraCharacteristics c = mModuleReference.getSettingProxy().getCameraCharacteristics();
            Rational step = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            // The EV index is converted to stops. With a step of 1/6, EV 3 gives 0.5 and HDR stays
            // allowed, while EV 4 gives about 0.67 and HDR is not requested.
            float evCom = ev * (float) step.getNumerator() / step.getDenominator();
            boolean requestHdr = mModuleReference.getSettingProxy().isHdrActive() && Math.abs(evCom) <= 0.5f;
            applyCaptureKeys(builder, mPreviewResult, true);
            Integer nrMode = builder.get(CaptureRequest.NOISE_REDUCTION_MODE);
            Integer sceneMode = builder.get(CaptureRequest.CONTROL_SCENE_MODE);
            Rect activeSizeRect = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            SizeF physicalSize = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            boolean hdEnable = isFrontCam() && "on".equals(mModuleReference.getSettingProxy()
                    .getPreferenceValueFromKey("pref_high_definition_key"));

            boolean isNightScene = mNightScene != SettingCharacteristics.NightSceneMode.NONE.ordinal();
            boolean isEnableUltraHdr = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_ultra_hdr"));
            LogUtil.i(TAG, "onShutterButtonClick: hdr = " + requestHdr + ", hd=" + hdEnable);

            // Pixel-mode keys are set before the capture stream adds its targets to the builder.
            applyPixelModeCaptureKeys(builder, mYuvImageCapture, String.valueOf(mModuleRequester.getCameraId()));

            mYuvImageCapture.configCaptureRequestBuilder(builder);
            List<IAlgoNode.AlgoName> algoNames = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.BokehNight);
            int allowed = AlgoPolicy.PolicyScene.BokehNight.isPolicyAllowed(algoNames);
            float zoomRatio = getZoomRatio();
            int exposure = mModuleReference.getFeatureManager().getEvValue();
            CapturePhotoInfo capturePhotoInfo = new CapturePhotoInfo();
            capturePhotoInfo.setPhotoMode(getModeId());
            // exposure_adjust is 1 whenever the EV index is not zero.
            capturePhotoInfo.setExposure_adjust(exposure==0?0:1);
            capturePhotoInfo.setExposure_new(exposure);
            capturePhotoInfo.setTimer(capturePhotoInfo.convertTimerValue(getPreferenceValueForKey("pref_camera_self_timer_key")));
            capturePhotoInfo.setColor_mode(0);
            capturePhotoInfo.setFilter(Effects.EffectNameString[mModuleRequester.getFilterId()]);
            capturePhotoInfo.setRatio(capturePhotoInfo.convertRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize())));
            capturePhotoInfo.setMotion(0);
            capturePhotoInfo.setCamera_id(getPhysicalCameraId(previewResult));
            capturePhotoInfo.setZoom_ratio(Utils.floatValueConvert(zoomRatio));
            capturePhotoInfo.setImage_quality(0);
            capturePhotoInfo.setFlash(CapturePhotoInfo.convertFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key")));
            capturePhotoInfo.setRetouching(BeautyUtil.getBeautyType(mBeautyLevel));
            capturePhotoInfo.setBokeh(calculatePortraitUiLevel());
            // When the night-bokeh policy returns 0, the shutter is refused before any request is
            // built, although the "capture" tracking event has already been sent.
            if (isNightScene && MutualExclusionSwitchUtil.canTakeBokehNight()) {
                if(allowed == 0)
                    return false;
                capturePhotoInfo.setNightmode(1);
            } else {
                capturePhotoInfo.setNightmode(0);
            }
            boolean hdrActived = mModuleReference.getSettingProxy().isDetectedHdr();
            String hdrMode = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key");
            // Analytics HDR codes: "force" gives 3, "off" gives 0, and any other mode gives 2 if
            // HDR was detected or 1 if not.
            if ("force".equals(hdrMode)){
                capturePhotoInfo.setHdr(3);
            } else if (hdrMode.equalsIgnoreCase("off")) {
                capturePhotoInfo.setHdr(0);
            }else {
                capturePhotoInfo.setHdr(hdrActived ? 2 : 1);
            }
            NTCameraDataTracking.getInstance().trackingData("photo_info", capturePhotoInfo.toString());
            List<CaptureRequest> requests;
            // The HDR path builds a burst from the exposure percentages and IR value. Otherwise a
            // single request goes out with night scene set to NONE and raw HDR turned off.
            if (requestHdr) {
                configMFNR(true, builder, mPreviewResult, true);
                requests = HdrDetectionHelper.buildHDRBurstCaptureRequest(builder, 1, mPreviewResult, expPercent, ir);
            } else {
                configMFNR(false, builder, mPreviewResult, true);
                // Outside ±0.5 stops the scene mode is disabled, so the chosen EV is kept.
                if (Math.abs(evCom) > 0.5f) {
                    builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
                }
                builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
                builder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0);
                requests = new ArrayList<>();
                requests.add(builder.build());
            }

            // Copies are taken for the callbacks, so a preference change during post-processing
            // does not affect this shot. The beauty levels are array-copied for the same reason.
            final int beautyLevel = mBeautyLevel;
            final int[] bls = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            final int portraitLevel = mPortraitLevel;
            final int maxTrail = mShineThreshold;
            final int scale = mShineLevel;
            final boolean isFrontCam = isFrontCam();
            final boolean mirror = isFrontCam && isMirror();
            final int captureOrientation = getCaptureOrientation();
            final int displayOrientation = getDisplayOrientation();
            final boolean isMirrorPreference = isFrontCam  && mModuleReference.getSettingProxy().isMirror();
            // One-element arrays act as mutable holders shared by the lambdas and anonymous
            // callbacks below.
            TotalCaptureResult[] captureResults = new TotalCaptureResult[1];
            JpegData[] jpegDatas = new JpegData[2];
            Bitmap[] thumb = new Bitmap[1];
            ImageBuffer[] results = new ImageBuffer[1];
            int waterMarkStatus = mModuleRequester.getWaterMarkStatus();
            // Ties this shot's storage entries together: the thumbnail placeholder is added under
            // it, and a failed capture deletes it.
            final String sessionId = UUID.randomUUID().toString();
            PostProcessTask task = new PostProcessTask(mModuleReference, sessionId, captureOrientation, isMirrorPreference, filterId);
            task.setBeautyLevels(bls);
            task.setPortraitLevel(portraitLevel);
            task.setCameraType(1);
            float vLuxIndex = SettingCharacteristics.getLuxIndex(ccmPreviewResult);
            // Locale.ENGLISH forces a '.' decimal separator. For example, lux 123.456 at level 60
            // becomes "[SINGLE_BOKEH:LUX_INDEX:123.46, LEVEL=60]".
            task.getMakerNote().put("SINGLEBOKEH:", String.format(Locale.ENGLISH, "[SINGLE_BOKEH:LUX_INDEX:%.2f, LEVEL=%d]", vLuxIndex, portraitLevel));
            // A night capture expects n + 4 frames, where n is the length of
            // EV_ARRAY_UNDER_EXP_FRONT. HDR expects 7 frames with the raw helper and 3 without.
            if (isNightScene && mSuperNightHelper != null) {
                int inputCount = TurboNightHelper.EV_ARRAY_UNDER_EXP_FRONT.length + 4;
                task.setInputMetaCount(inputCount);
                task.setInputImgCount(inputCount);
                task.setCameraType(1);
            } else if (requestHdr) {
                int count = mRawHDRHelper != null ? 7 : 3;
                task.setInputMetaCount(count);
                task.setInputImgCount(count);
                task.setCameraType(1);
            }
            // HDR and night shots delay the thumbnail by 50 ms. Other shots use -1, which is later
            // posted with a delay of 0.
            int frtUseSecondPreviewTime;
            if (!requestHdr && !isNightScene) {
                frtUseSecondPreviewTime = -1;
            } else {
                frtUseSecondPreviewTime = 50;
            }
            task.setCaptureOrientation(captureOrientation);
            task.setSensorRect(activeSizeRect);
            // Sub-task 5 is added first. onProgress treats the completion of sub-task 5 as the
            // moment the thumbnail is ready.
            task.addTask(5);
            task.setLocation(mModuleReference.getSettingProxy().getCurLocation());

            if (ProductConfig.isSupportFrontCaptureDownScale) {
                task.setUpScaleWidth(mYuvImageCapture.getUpScaleSize().getWidth());
                task.setUpScaleHeight(mYuvImageCapture.getUpScaleSize().getHeight());
            }

            task.setZoomRatio(getZoomRatio());

            CapturePostProcessingCenter.PostProcessCallback callback = new CapturePostProcessingCenter.PostProcessCallback() {
                @Override
                public void onStart(PostProcessTask postProcessTask) {
                    LogUtil.i(TAG, "onStart: " + postProcessTask.getSessionId());
                    // && binds tighter than ||, so only the raw-HDR helper path and the night
                    // helper path take their result from the task here. The plain path fills
                    // captureResults in onCaptureCompleted.
                    if (requestHdr && mRawHDRHelper != null || isNightScene && mSuperNightHelper != null) {
                        captureResults[0] = (TotalCaptureResult) postProcessTask.getCaptureResults().get(0);
                    }
                }

                @Override
                public void onProgress(PostProcessTask postProcessTask, int subTaskIndex, int totalTasks) {
                    LogUtil.i(TAG, "onProgress: index=" + subTaskIndex + ",total=" + totalTasks);
                    // Completing sub-task 5 stores the thumbnail as a preview. Any other sub-task
                    // may leave a debug JPEG, which is stored under that sub-task's description.
                    Integer subTaskName = postProcessTask.getSubTasks().get(subTaskIndex);
                    if (subTaskName == 5) {
                        thumb[0] = postProcessTask.getThumb();
                        if (thumb[0] != null) {
                            addPreviewToStorage(postProcessTask);
                        }
                    } else {
                        JpegData debugJpeg = postProcessTask.removeDebugJpeg(subTaskName);
                        if (debugJpeg != null) {
                            addPhotoToStorage(debugJpeg, CapturePostProcessingCenter.getDescBySubTask(subTaskName), false);
                        }
                    }
                }

                @Override
                public void run() {
                    // Uses the task's first image, or the last buffer from the image listener if
                    // that slot is null.
                    ImageBuffer debugImage = task.getImages().get(0);
                    if (debugImage == null) {
                        debugImage = results[0];
                        LogUtil.i(TAG, "run: result byte");
                    }
                    LogUtil.i(TAG, "run: totalCaptureResult = " + (captureResults[0] == null));
                    Face[] faces;
                    // Without a recorded capture result, the face list is built from null faces.
                    if (captureResults[0] == null) {
                        faces = null;
                    } else {
                        faces = captureResults[0].get(CaptureResult.STATISTICS_FACES);
                    }
                    List<int[]> faceRects = Utils.convertFaceRectToIntArrList(faces, mSensorRect, debugImage.getWidth(), debugImage.getHeight(), MIN_FACE_RATIO);
                    // toArray into an array of the exact size fills it with the list's own int[]
                    // rows.
                    int[][] sFaces = new int[faceRects.size()][4];
                    faceRects.toArray(sFaces);
                    // Dehaze, beauty and bokeh then run in that order, each editing the same
                    // buffer in place.
                    int dehazeLevel = task.getDehazeLevel();
                    if (dehazeLevel > 0) {
                        DehazeUtil.process(debugImage.getByteBuffers(), debugImage.getWidth(), debugImage.getHeight(), debugImage.getRowStride(), dehazeLevel);
                    }
                    if (beautyLevel > 0) {
                        LogUtil.i(TAG, "run: BeautyShotUtil.ProcessPicture+++");
                        BeautyShotUtil.ProcessPicture(debugImage.getByteBuffers(), debugImage.getWidth(), debugImage.getHeight(), debugImage.getRowStride(), bls, captureOrientation, faceRects.size(), sFaces, true);
                        LogUtil.i(TAG, "run: BeautyShotUtil.ProcessPicture---");
                    }
                    if (ProductConfig.isSupportSingleBokeh && portraitLevel > 0) {
                        LogUtil.i(TAG, "run: SingleCamBokehUtil.process+++");
                        ISingleCamBokeh.getInstance().processPicture(debugImage.getByteBuffers(), debugImage.getWidth(), debugImage.getHeight(), debugImage.getRowStride(), portraitLevel, maxTrail, scale, sFaces, faceRects.size(), captureOrientation, true);
                        LogUtil.i(TAG, "run: SingleCamBokehUtil.process---");
                    }
                    LogUtil.i(TAG, "run: setResultImageBuffer = " + debugImage.getFormat());
                }

                @Override
                public void onEnd(PostProcessTask postProcessTask) {
                    LogUtil.i(TAG, "onEnd: " + postProcessTask.getSessionId());
                    if (ProductConfig.isSupportQCOMOffline) {
                        updatePhotoToStorage(postProcessTask);
                    }
                    // Every task image is closed and the list is cleared after the optional
                    // storage update, so no buffer outlives the task.
                    List<ImageBuffer> images = postProcessTask.getImages();
                    images.forEach(ImageBuffer::close);
                    images.clear();
                }

            };
            task.setPostProcessCallback(callback);
            // Capture type and sub-task 17 apply only to HDR without the raw helper, which is the
            // YUV burst built above.
            if (requestHdr && mRawHDRHelper == null) {
                task.setCaptureType(17);
                task.addTask(17);
            }
            task.addTask(2);
            boolean usedFRT = false;
            boolean usedSuperPortrait = false;
            // For high definition, only one enhancement is chosen, in this priority: super
            // portrait when the lux index is above its threshold, then portrait repair, then FRT
            // with the face and hair preference values.
            if (hdEnable) {
                if (ProductConfig.isSupportSuperPortrait && SettingCharacteristics.getLuxIndex(mPreviewResult) > ProductConfig.sSuperPortraitThreshold) {
                    usedSuperPortrait = true;
                    task.addTask(7);
                } else if (ProductConfig.isSupportPortraitRepair) {
                    task.addTask(22);
                } else if (ProductConfig.isSupportFaceRestoration) {
                    usedFRT = true;
                    String sHair = getPreferenceValueForKey("pref_camera_frt_hair");
                    String sFace = getPreferenceValueForKey("pref_camera_frt_face");
                    task.addTask(19);
                    task.setFrtParam(Integer.parseInt(sFace), Integer.parseInt(sHair));
                }
            }


            if (ProductConfig.isSupportFronCaptureDownScale(mYuvImageCapture.getPictureSize().getWidth(),
                    mYuvImageCapture.getPictureSize().getHeight())) {
                task.addTask(10);
            }

            // The watermark step needs the sensor's physical size, which is read earlier from the
            // characteristics.
            if (waterMarkStatus > 0) {
                task.setSensorPhysicalSize(physicalSize);
                task.setWaterMarkStatus(waterMarkStatus);
                task.addTask(8);
            }
            task.addTask(9);
            // Set by onCaptureFailed and checked by the thumbnail runnable, so a failed shot does
            // not get a placeholder photo.
            final boolean[] captureFailed = {false};
            mModuleReference.getCameraDataTracking().trackingData("frontbeauty_capture_level", mBeautyLevel);
            mModuleReference.getCameraDataTracking().trackingData("frontbokeh_capture_level", portraitLevel);

            // The night helper gets a fresh builder and performs its own capture, so the builder
            // and requests prepared above are not used on this path.
            if (isNightScene && mSuperNightHelper != null) {
                CaptureRequest.Builder builder2 = createCaptureRequestBuilder(getCameraDevice());
                return mSuperNightHelper.onShutterButtonClick(mCCMPreviewResult,
                        mRawImageCapture, mYuvImageCapture,
                        builder2, mModuleRequester.getCameraId(), SettingCharacteristics.NightSceneMode.TURBONIGHT.ordinal(), hdEnable, beautyLevel, false, null, null, task, -1, isEnableUltraHdr);
            } else if (requestHdr && mRawHDRHelper != null) {
                // Raw HDR also starts from a fresh builder with its capture keys reset. Its EV
                // array comes from the CCM-frame lux index, the exposure percentages and IR.
                CaptureRequest.Builder builder2 = createCaptureRequestBuilder(getCameraDevice());
                SettingCharacteristics.resetCaptureKeys(builder2);
                int[] HDRAeValues = HdrDetectionHelper.getHdrEvArrayFront(vLuxIndex, mHdrDetectionHelper.getExpPercent(), ir);
                return mRawHDRHelper.onShutterButtonClick(mCCMPreviewResult, builder2, mModuleRequester.getCameraId(), mRawImageCapture, HDRAeValues, hdEnable, beautyLevel, false, task, mYuvImageCapture.getUpScaleSize(), 0.0, ir, expPercent, -1, isEnableUltraHdr);
            } else {
                CameraCaptureSession.CaptureCallback callback2 = new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                        // The metadata and the image listener each test isDataReady, so whichever
                        // of them completes the data set posts the task.
                        captureResults[0] = result;
                        task.addCaptureResults(result);
                        if (task.isDataReady()) {
                            LogUtil.i(TAG, "onCaptureCompleted addPhotoToStorage");
                            CapturePostProcessingCenter.getInstance().postTask(task);
                        }
                    }

                    @Override
                    public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                        super.onCaptureFailed(session, request, failure);
                        LogUtil.w(TAG, "onCaptureFailed: ");
                        captureFailed[0] = true;
                        // Removes the placeholder stored under this session and closes any images
                        // already collected.
                        deletePhotoFromStorage(sessionId);
                        task.getImages().forEach(ImageBuffer::close);
                        task.getImages().clear();
                    }
                };
                ImageCapture.OnImageAvailableListener listener = (imageReader, format) -> {
                    ImageReaderReference.ImageReference image = imageReader.acquireNextImage();
                    if (image != null) {
                        ImageBuffer buffer = new ImageBuffer(image);
                        // Rotation and mirroring are recorded on the buffer for post-processing,
                        // not applied to the pixels here.
                        buffer.setRotation(captureOrientation);
                        buffer.setMirror(mirror);
                        results[0] = buffer;
                        task.addImage(buffer);
                        if (task.isDataReady()) {
                            CapturePostProcessingCenter.getInstance().postTask(task);
                        }
                    }
                };
                // The thumbnail is flipped only for a front camera whose saved shot is not
                // mirrored.
                boolean isMirror = isFrontCam && !mirror;
                PreviewShotCallback singleCamThumbCallback = new PreviewShotCallback(displayOrientation, 1.0f, isMirror, WaterMarkManager.isWaterMarkLabel(waterMarkStatus)) {
                    @Override
                    public void onOneShotPreviewFrameData(ByteBuffer byteBuffer, int width, int height) {
                        if (byteBuffer != null) {
                            Runnable updateThumbRunnable = () -> {
                                Bitmap bmp = createThumbFromByteBuffer(byteBuffer, width, height);
                                // The thumbnail is compressed as a quality-90 JPEG and attached to
                                // the task.
                                jpegDatas[1] = BitmapUtils.compressJpeg(bmp, 90, 0);
                                thumb[0] = bmp;
                                task.setThumb(thumb[0], jpegDatas[1]);
                                // A placeholder photo is stored from the thumbnail only while no
                                // final JPEG exists and the capture has not failed. This also
                                // allows the photo preview.
                                if (jpegDatas[0] == null) {
                                    LogUtil.i(TAG, "onOneShotPreviewFrameData: updateThumbRunnable");
                                    if (jpegDatas[0] == null && !captureFailed[0]) {
                                        addPhotoToStorage(sessionId, jpegDatas, null, null, -1, 0, thumb[0]);
                                        mShot2SeeAllowPreview = true;
                                    }
                                }
                            };
                            if (frtUseSecondPreviewTime > -1) {
                                CapturePostProcessingCenter.getInstance().postTaskForThumbnail(updateThumbRunnable, frtUseSecondPreviewTime);
                            } else {
                                CapturePostProcessingCenter.getInstance().postTaskForThumbnail(updateThumbRunnable, 0);
                            }
                        }
                    }
                };
                CaptureDataTrackingInfo captureDataTrackingInfo = new CaptureDataTrackingInfo();
                captureDataTrackingInfo.setModeId(getModeId());
                captureDataTrackingInfo.setCameraId(mModuleRequester.getCameraId());
                captureDataTrackingInfo.setFilterId(filterId);
                captureDataTrackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
                captureDataTrackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
                captureDataTrackingInfo.setWaterMarkStatus(getWaterMarkStatus());
                captureDataTrackingInfo.setBeautyLevel(beautyLevel);
                captureDataTrackingInfo.setBokehLevel(mPortraitLevel);
                Face[] faces = previewResult.get(CaptureResult.STATISTICS_FACES);
                if (faces != null) {
                    captureDataTrackingInfo.setFaceNum(faces.length);
                }
                if (usedFRT) {
                    captureDataTrackingInfo.addAlgorithm("FRT");
                }
                if (usedSuperPortrait) {
                    captureDataTrackingInfo.addAlgorithm("SuperPortrait");
                }
                float wbColorTemperature = VendorTagUtil.getWbColorTemperatureValue(previewResult);
                int sensitivity = previewResult.get(CaptureResult.SENSOR_SENSITIVITY);
                captureDataTrackingInfo.setCct(wbColorTemperature);
                captureDataTrackingInfo.setIso(sensitivity);
                captureDataTrackingInfo.setIr(SettingCharacteristics.getIR(previewResult));

                if (requestHdr) {
                    captureDataTrackingInfo.setHdrStatus(1);
                } else {
                    captureDataTrackingInfo.setHdrStatus(0);
                }
                captureDataTrackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
                // Index 0 of the exposure percentages is recorded as over-exposure and index 1 as
                // under-exposure.
                captureDataTrackingInfo.setOverExp(mHdrDetectionHelper.getExpPercent()[0]);
                captureDataTrackingInfo.setUnderExp(mHdrDetectionHelper.getExpPercent()[1]);
                captureDataTrackingInfo.setLuxIndex(vLuxIndex);
                mModuleReference.getCameraDataTracking().trackingData("capture_info", captureDataTrackingInfo.toString());
                // The burst runs with the module handler as the callback thread.
                return mYuvImageCapture.captureBurstEx(requests, callback2, listener, singleCamThumbCallback, mModuleReference.getHandler());
            }
    }

    /**
     * Maps level 0 to 100 onto the aperture labels in reverse. With 5 labels, level 60 gives
     * round(0.4 × 4) = 2, level 0 gives index 4 and level 100 gives index 0.
     */
    private String calculatePortraitUiLevel() {
        int level = Math.round((1 - (float) mPortraitLevel / 100) * (mBokehApertureData.length - 1));
        return mBokehApertureData[level];
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely still runs the release and uninit messages already queued, and join waits for
        // them, so the native state is released before the handler is set to null.
        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            mYuvPreview.stopPreview();
            mPreviewHandler.sendEmptyMessage(PreviewHandler.RELEASE_WRITER);
            if (mPreviewHandler != null) {
                mPreviewHandler.sendEmptyMessage(PreviewHandler.MSG_UNINIT);
                mPreviewHandler.getLooper().quitSafely();
                Thread thread = mPreviewHandler.getLooper().getThread();
                if (thread != null) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        LogUtil.w(TAG, "onDestroy: ", e);
                    }
                }
                mPreviewHandler = null;
            }
        }
        mYuvImageCapture.release();
        if (mRawHDRHelper != null) {
            mRawHDRHelper.release();
            mRawHDRHelper = null;
        }
        if (mRawImageCapture != null) {
            mRawImageCapture.release();
        }
        // The static offline pair is closed here, and the next dequeueOfflineYuv call recreates
        // it.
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
        // Runs only when sync release is supported. It is the counterpart to the teardown in
        // onDestroy.
        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            return;
        }
        if (mPreviewHandler != null) {
            // Pending init or parameter messages are removed first, so they cannot run after the
            // release and uninit queued below.
            mPreviewHandler.removeCallbacksAndMessages(null);
            mPreviewHandler.sendEmptyMessage(PreviewHandler.RELEASE_WRITER);
            mPreviewHandler.sendEmptyMessage(PreviewHandler.MSG_UNINIT);
            // The thread is quit only when the mode is not open. Otherwise the handler stays alive
            // for the next session.
            if (!mOpened) {
                mPreviewHandler.getLooper().quitSafely();
                Thread thread = mPreviewHandler.getLooper().getThread();
                if (thread != null) {
                    try {
                        thread.join();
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
        // True if any of these holds: the capture stream is busy, the base mode is capturing, the
        // post-processing queue is full, or the raw-HDR helper is busy. A full queue therefore
        // also blocks the shutter.
        return mYuvImageCapture.isCapturing()
                || super.isCapturing() || CapturePostProcessingCenter.getInstance().isFull() ||
                mRawHDRHelper != null && mRawHDRHelper.isCapturing();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public int getSessionType() {
        return 36870;
    }

    @Override
    public boolean isCaptureAccessible() {
        return super.isCaptureAccessible();
    }

    @Override
    public boolean isModeAllowPreviewPhoto() {
        // Also allows the photo preview once this shot's thumbnail placeholder has been stored.
        return super.isModeAllowPreviewPhoto() || mShot2SeeAllowPreview;
    }

    /**
     * Picks a 4:3 JPEG size from the supported list, after QCFA filtering when a QCFA size exists.
     * At least one size must fall within 0.03 of 4:3.
     */
    private Size getDownScaleSize() {
        Size[] sizes = mModuleReference.getSettingProxy().getSettingCharacteristics()
                .getSupportPictureSizes(ImageFormat.JPEG);

        Size qcfaSize = mModuleReference.getSettingProxy()
                .getSettingCharacteristics().getQCFASize();

        if (qcfaSize != null) {
            sizes = SettingUtils.filterQCFASizes(sizes, qcfaSize);
        }

        final double threshold = 0.03f;
        double targetAspectRatio = 1.3333;

        List<Size> sizesList = new ArrayList<>();

        for (Size s : sizes) {
            boolean isCommonRatio;
            // For example, 4000×3000 gives 1.3333 and passes, while 1920×1080 gives about 1.78 and
            // fails.
            isCommonRatio = Math.abs(targetAspectRatio - ((double) s.getWidth()) / s.getHeight()) <= threshold;
            if (isCommonRatio) {
                sizesList.add(s);
            }
        }
        sizesList = sizesList.subList(0, 1);
        Collections.reverse(sizesList);

        return sizesList.get(0);
    }

    /**
     * Returns an input image from a static writer feeding a 3-buffer YUV reader. The pair is
     * rebuilt whenever the requested width or height differs from the current reader. The caller
     * fills the image and queues or closes it.
     */
    private Image dequeueOfflineYuv(int w, int h) {
        if (sOfflineYuvImageReader == null
                || w != sOfflineYuvImageReader.getWidth()
                || h != sOfflineYuvImageReader.getHeight()) {
            if (sOfflineYuvImageReader != null) {
                LogUtil.d(TAG, "realloc mOfflineYuvImageReader");
                sOfflineYuvImageReader.close();
            }
            sOfflineYuvImageReader = ImageReader.newInstance(w, h, ImageFormat.YUV_420_888, 3);

            if (sOfflineYuvImageWriter != null) {
                sOfflineYuvImageWriter.close();
            }

            // The writer is bound to the new reader's surface, so it is recreated every time the
            // reader is.
            sOfflineYuvImageWriter = ImageWriter.newInstance(sOfflineYuvImageReader.getSurface(), 3, ImageFormat.YUV_420_888);
        }
        return sOfflineYuvImageWriter.dequeueInputImage();
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        // Raw-HDR uninit is posted to the post-processing center, so it runs there only after the
        // first preview frame has arrived.
        CapturePostProcessingCenter.getInstance().post(() -> {
            if (mRawHDRHelper != null) {
                mRawHDRHelper.uninit();
            }
        });
    }

}
