/*
 * Runs a sweep panorama capture. A shutter click posts a start message to a panorama handler
 * thread, which creates, initializes and starts the stitching engine, locks 3A and starts a YUV
 * stream whose frames arrive on a second preview thread. Each frame is tagged with metadata from
 * the latest preview result and queued (at most two) for the panorama thread to attach. The
 * engine's preview bitmaps come back through the frame callback, which sends the UI the image and
 * a move string and stops the sweep when it reaches the edge, drifts vertically or goes back.
 * Stopping drains the queue, unlocks 3A and stops the engine, whose result callback rotates,
 * watermarks and saves the NV21 output as JPEG. mCurrentState is shared across threads and gates
 * frame intake and UI updates.
 */
package com.taltato.camera.modeLegacyV2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import com.bravimex.utils.exif.MakerNote;
import com.galvetec.app.sdk.Camera2Image;
import com.galvetec.app.sdk.InitParam;
import com.galvetec.app.sdk.MorphoPanoramaGP3;
import com.galvetec.app.sdk.MorphoPanoramaImageFormat;
import com.galvetec.app.sdk.pg3.MorphoPanoramaGP3Impl;
import com.taltato.camera.R;
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.camera.modeLegacyV2.panorama_gp.PanoramaRightDirectionFunction;
import com.taltato.camera.modeLegacyV2.panorama_gp.PanoramaSetting;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.submode.IPanoramaMode;
import com.taltato.cameracore.context.module.submode.util.IModeOutputCmd;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.analytics.CapturePhotoInfo;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.executor.ParamsCommand;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.VendorTagUtil;
import com.taltato.yuvutils.YuvUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class PanoramaMode extends AbstractModeImpl implements IPanoramaMode {


    private static final String TAG = "PanoramaMode";
    public static int USE_CASE = 3;

    private Size mPreviewSize;
    private Size mPictureSize;

    private YuvPreview mYuvPreview;
    private TexturePreview mTexturePreview;
    /**
     * Latest completed preview result, replaced on every frame by the callback set in
     * configPreview. It supplies tracking values, per-frame sensor metadata and the EXIF of the
     * saved panorama.
     */
    private TotalCaptureResult mPreviewResult;

    /**
     * Frame callback handed to the engine in init, and result callback handed to it in stop. Both
     * are created once and reused for every sweep.
     */
    PanoramaEngineCallback mPanoramaGPEngineCallback = new PanoramaEngineCallback();
    PanoramaResultCallback mPanoramaGPResultCallback = new PanoramaResultCallback();

    private static final String PANORAMA_PREVIEW_PROP = "com.taltato.camera.panorama.preview.dump";
    /**
     * Read from a system property in the constructor. When true, each input frame is dumped as
     * JPEG and each engine preview bitmap as PNG, numbered by mInputNum and mOutputNum.
     */
    private static boolean PANORAMA_DUMP = false;
    private static final String DEBUG_TAG = "DEBUG_Panorama";
    private MorphoPanoramaGP3 mMorphoPanorama;
    private PanoramaSetting mPanoramaSetting;
    private int mInputNum = 0;
    private int mOutputNum = 0;
    private InitParam mInitParam;
    private PanoramaHandler mPanoramaHandler;
    /**
     * Filled by getOutputImageSize in updateInitParam: [0] is the maximum stitched width and [1]
     * the maximum height. calcPanoramaMoveXY scales the engine centre against these.
     */
    private int[] mPanoramaOutSize = new int[2];
    private SizeF mSensorPhysicalSize;
    /**
     * Furthest X offset reached in the current sweep. isAutoStopPanorama measures backward
     * movement from it, and stopPanorama resets it to 0.
     */
    private int mCurrentMaxOffsetX = 0;
    /**
     * Pixel thresholds set in onOpen from dimension resources. The width threshold caps the
     * reported X, the back threshold limits backward motion, and half the vertical threshold
     * limits drift up or down.
     */
    private int mWidthStopThreshold = 0;
    private int mBackStopThreshold = 0;
    private int mVerticalThreshold = 0;

    /**
     * 0 for auto and 1 for left, as set by the direction button. It selects the engine direction,
     * the X mapping and is sent to the UI.
     */
    private int mDirection = 0;
    private static final int PANORAMA_DIRECTION_AUTO = 0;
    private static final int PANORAMA_DIRECTION_LEFT = 1;

    /**
     * Only START and STOP are ever assigned. The mode opens in STOP, so the first shutter click
     * starts a sweep.
     */
    private static final int PANORAMA_STATE_START = 0;
    private static final int PANORAMA_STATE_STOP = 2;

    private static final int PANORAMA_MSG_START = 0;
    private static final int PANORAMA_MSG_ATTACH = 1;
    private static final int PANORAMA_MSG_STOP = 2;
    private static final int PANORAMA_MSG_RELEASE = 3;

    /**
     * Compared with attach_status[0] in updatePanoramaUi. The switch matches exact values, so only
     * REVERSE and FAST produce a UI warning code and any other value gives 0.
     */
    private static final int PANORAMA_WARNING_REVERSE = 1;
    private static final int PANORAMA_WARNING_TOO_FAR_UP = 2;
    private static final int PANORAMA_WARNING_TOO_FAR_DOWN = 4;
    private static final int PANORAMA_WARNING_FAST = 8;

    private static final int PANORAMA_NO_ERROR = 0;

    private Handler mPanoramaPreview;
    private static final int PANORAMA_ATTACH_SIZE = 2;
    /**
     * Bounded hand-off between threads: processYuvPreview fills it on the preview thread and
     * attachImageToEngine drains it on the panorama thread. Each image is closed after attaching,
     * when the offer fails, or when stopPanorama drains the queue.
     */
    private final LinkedBlockingQueue<Camera2Image> mAttachImageQueue = new LinkedBlockingQueue<>(PANORAMA_ATTACH_SIZE);

    private int mCurrentState = PANORAMA_STATE_STOP;

    /**
     * Sets up a texture output for on-screen preview and a YUV_420_888 reader for engine input. It
     * re-reads the dump property each time a mode object is built.
     */
    public PanoramaMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mYuvPreview = new YuvPreview(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 3);
        PANORAMA_DUMP = SystemProperties.getBoolean(PANORAMA_PREVIEW_PROP, false);
    }

    @Override
    public void onOpen(Bundle extras) {
        super.onOpen(extras);
        if (mPanoramaSetting == null) {
            mPanoramaSetting = new PanoramaSetting(mModuleReference.getAppContext());
        }
        initHandler();

        Resources resources = mModuleReference.getActivity().getResources();
        // The arrow size and margin are summed as floats, then truncated. For example, screen
        // width 1080, arrow 48 and margin 16 give a cap of 1016 px for the reported X.
        mWidthStopThreshold = ContextUtil.sScreenW - (int) (resources.getDimension(R.dimen.panorama_night_arrow_size) +
                resources.getDimension(R.dimen.panorama_arrow_margin_hor));
        mBackStopThreshold = (int) (resources.getDimension(R.dimen.panorama_night_arrow_size));
        mVerticalThreshold = (int) resources.getDimension(R.dimen.panorama_indicator_height);

        mCurrentState = PANORAMA_STATE_STOP;
    }

    @Override
    public void onClose(Bundle extras) {
        LogUtil.d(TAG, "start closeMode");
        // if `start` clicked
        if (mCurrentState == PANORAMA_STATE_START) {
            stopPanoramaAsync();
        }
        // without camera sync release, clean up engine immediately
        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            if (mPanoramaHandler != null) {
                mPanoramaHandler.removeMessages(PANORAMA_MSG_RELEASE);
                mPanoramaHandler.sendMessage(mPanoramaHandler.obtainMessage(PANORAMA_MSG_RELEASE));
            }
        }
        super.onClose(extras);
        LogUtil.d(TAG, "closeMode");
    }

    @Override
    public void onCameraSyncRelease() {
        super.onCameraSyncRelease();
        // Mirrors onClose: this path releases only when the product supports sync release, so
        // teardown happens exactly once through one of the two.
        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            return;
        }
        if (mPanoramaHandler != null) {
            mPanoramaHandler.removeMessages(PANORAMA_MSG_RELEASE);
            mPanoramaHandler.sendMessage(mPanoramaHandler.obtainMessage(PANORAMA_MSG_RELEASE));
        }
    }

    @Override
    public boolean onShutterButtonClick() {
        // Toggles the sweep: from STOP it records tracking data and starts, and from START it
        // stops. It always reports the click as consumed.
        if (PANORAMA_STATE_STOP == mCurrentState) {
            // Start panorama
            CapturePhotoInfo takePhotoInfo = new CapturePhotoInfo();
            takePhotoInfo.setPhotoMode(getModeId());
            takePhotoInfo.setExposure_adjust(0);
            takePhotoInfo.setTimer(0);
            takePhotoInfo.setColor_mode(0);
            takePhotoInfo.setFilter("-1");
            takePhotoInfo.setRatio(takePhotoInfo.convertRatio(SettingCharacteristics.calculateRatio(
                    mModuleReference.getSettingProxy().getPreviewSize())));
            takePhotoInfo.setMotion(0);
            takePhotoInfo.setCamera_id(0);
            takePhotoInfo.setZoom_ratio(1.0f);
            takePhotoInfo.setImage_quality(0);
            takePhotoInfo.setFlash(0);
            NTCameraDataTracking.getInstance().trackingData(
                    "photo_info", takePhotoInfo.toString()
            );
            setShutterTimeStamp();
            // Reads the field once, so all the values below come from the same result even if the
            // capture callback replaces it meanwhile.
            TotalCaptureResult totalResultCapture = this.mPreviewResult;

            mModuleReference.getCameraDataTracking().trackingData("panorama_capture", 1);
            CaptureDataTrackingInfo captureInfo = new CaptureDataTrackingInfo();
            captureInfo.setModeId(getModeId());
            captureInfo.setCameraId(mModuleRequester.getCameraId());
            captureInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
            captureInfo.setWaterMarkStatus(getWaterMarkStatus());
            captureInfo.addAlgorithm("Pano");
            float cct = VendorTagUtil.getWbColorTemperatureValue(totalResultCapture);
            int sensitivity = totalResultCapture.get(CaptureResult.SENSOR_SENSITIVITY);
            captureInfo.setCct(cct);
            captureInfo.setIso(sensitivity);
            captureInfo.setIr(SettingCharacteristics.getIR(totalResultCapture));
            captureInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(
                    mModuleReference.getSettingProxy().getPreviewSize()));
            captureInfo.setLuxIndex(SettingCharacteristics.getLuxIndex(totalResultCapture));

            mModuleReference.getCameraDataTracking().trackingData("capture_info", captureInfo.toString());
            // Started only after the tracking data has been gathered from the preview result,
            // before the state switches to START.
            startPanoramaAsync();
        } else if (mCurrentState == PANORAMA_STATE_START) {
            // Stop panorama
            stopPanoramaAsync();
        }
        return true;
    }

    @Override
    public void onPanoramaDirectionBtnClicked(int direction) {
        // The direction is always stored. InitParam is patched only if it already exists;
        // otherwise createEngine passes mDirection to initPanoramaParam. Values other than 0 and 1
        // leave InitParam.direction unchanged.
        mDirection = direction;
        if (mInitParam != null) {
            switch (direction) {
                case PANORAMA_DIRECTION_AUTO -> mInitParam.direction = 3;
                case PANORAMA_DIRECTION_LEFT -> mInitParam.direction = 4;

            }
        }
    }

    @Override
    public void onPanoramaViewInited(int panoramaWidth, int panoramaHeight) {
    }

    /**
     * Creates each thread at most once while its handler is null. The panorama thread runs engine
     * work serially, and the preview thread receives YUV image callbacks and preview teardown.
     */
    private void initHandler() {
        if (mPanoramaHandler == null) {
            HandlerThread handlerThread = new HandlerThread("panorama thread");
            handlerThread.start();
            mPanoramaHandler = new PanoramaHandler(handlerThread.getLooper(), this);
        }
        if (mPanoramaPreview == null) {
            HandlerThread previewHandlerThread = new HandlerThread("panorama preview thread");
            previewHandlerThread.start();
            mPanoramaPreview = new Handler(previewHandlerThread.getLooper());
        }
    }

    /**
     * quitSafely lets already-due messages finish before the looper stops. The fields are nulled
     * so the next onOpen starts fresh threads.
     */
    private void unInitHandler() {
        if (mPanoramaHandler != null) {
            mPanoramaHandler.getLooper().quitSafely();
            mPanoramaHandler = null;
        }
        if (mPanoramaPreview != null) {
            mPanoramaPreview.getLooper().quitSafely();
            mPanoramaPreview = null;
        }
    }

    /**
     * Holds the mode weakly, so queued messages do not keep it reachable. Messages that arrive
     * after the mode is gone are logged and dropped.
     */
    private static class PanoramaHandler extends Handler {
        private final WeakReference<PanoramaMode> mPanoramaMode;
        public PanoramaHandler(Looper looper, PanoramaMode mode) {
            super(looper);
            mPanoramaMode = new WeakReference<>(mode);
        }

        @Override
        public void handleMessage(Message msg) {
            if (Log.isLoggable(DEBUG_TAG, Log.DEBUG)) {
                LogUtil.d(DEBUG_TAG, "handleMessage " + msg.what + ", " + msg.arg1 + ", " + msg.arg2);
            }
            PanoramaMode pTHis = mPanoramaMode.get();
            if (pTHis == null) {
                LogUtil.d(TAG, "pTHis is null");
                return;
            }
            switch (msg.what) {
                case PANORAMA_MSG_START -> {
                    int error;
                    // Short-circuit order: startEngine runs only if createEngine returned 0, and
                    // startPanorama only if both did. A nonzero code just ends the start.
                    if ((error = pTHis.createEngine()) == PANORAMA_NO_ERROR
                            && (error = pTHis.startEngine()) == PANORAMA_NO_ERROR) {
                        pTHis.startPanorama();
                    }
                }
                case PANORAMA_MSG_ATTACH -> {
                    pTHis.attachImageToEngine();
                }
                case PANORAMA_MSG_STOP -> {
                    LogUtil.d(TAG, "panorama stop");
                    pTHis.stopPanorama();
                    pTHis.finishEngine();
                }
                case PANORAMA_MSG_RELEASE -> {
                    // Preview outputs are released on the preview thread so that teardown is
                    // ordered after any image callback already running there. quitSafely still
                    // runs this posted task because it is already due.
                    pTHis.mPanoramaPreview.post(() -> {
                        pTHis.mTexturePreview.release();
                        pTHis.mYuvPreview.release();
                        pTHis.mTexturePreview = null;
                        pTHis.mYuvPreview = null;
                    });
                    pTHis.mMorphoPanorama = null;
                    // Runs on the panorama thread itself, so its looper stops once this message
                    // returns.
                    pTHis.unInitHandler();
                }
            }
        }
    }

    /**
     * Engine frame callback. Preview updates are dropped unless the state is START, so frames
     * arriving after a stop do not move the UI or retrigger an auto-stop.
     */
    private class PanoramaEngineCallback implements MorphoPanoramaGP3.OnFrameCallback {

        @Override
        public void onPreviewUpdate(Bitmap bitmap, int panoramaWidth, int panoramaHeight) {
            if (mCurrentState != PANORAMA_STATE_START) {
                LogUtil.w(TAG, "mCurrentState != PANORAMA_START, cancel update");
                return;
            }

            if (PANORAMA_DUMP) {
                SubModeUtil.saveBitmap(mModuleReference.getAppContext(), bitmap, "panorama_" + mOutputNum++ + ".png");
            }

            updatePanoramaUi(bitmap, panoramaWidth, panoramaHeight);
        }

        @Override
        public void onDirectionUpdate(int direction) {
        }
    }

    private class PanoramaResultCallback implements MorphoPanoramaGP3.OnResultCallback {

        @Override
        public void onDataAvailable(byte[] data, MorphoPanoramaImageFormat.ImageType type,
                                    int mPanoramaWidth, int panoramaHeight) {
            // Only NV21 output is turned into a photo; any other type is ignored and nothing is
            // saved.
            if (MorphoPanoramaImageFormat.ImageType.NV21 == type) {
                // Uses the orientation and preview result captured at start, and rotates the
                // engine output so the saved image matches the display.
                int orientation = mDisplayOrientation;

                TotalCaptureResult result = mPreviewResult;

                YuvImage yuvImage = YuvUtils.getRotatedNV21(data, mPanoramaWidth, panoramaHeight, orientation);

                int waterMarkStatus = getWaterMarkStatus();
                // In label mode, the image is grown by a label strip of newHeight and the mark is
                // drawn into it. Otherwise an EXIF-style watermark is drawn in place at scale 1.
                if (WaterMarkManager.isWaterMarkOn(waterMarkStatus)) {
                    if (WaterMarkManager.isWaterMarkLabel(waterMarkStatus)) {
                        int yuvWidth = yuvImage.getWidth();
                        int yuvHeight = yuvImage.getHeight();
                        int newHeight = WaterMarkManager.measureLabelHeight(yuvWidth, yuvHeight);
                        yuvImage = WaterMarkManager.addLabel(yuvImage.getYuvData(), yuvWidth, yuvHeight, newHeight);
                        WaterMarkManager.addWaterMarkWithLabel(ProductConfig.sDeviceBrandName, yuvImage.getYuvData(), yuvImage.getWidth(), yuvImage.getHeight()
                                , newHeight, waterMarkStatus);
                    } else {
                        WaterMarkManager.addExifWatermark(mSensorPhysicalSize, result, yuvImage.getYuvData(), yuvImage.getWidth(),
                                yuvImage.getHeight(), waterMarkStatus, 1f);
                    }
                }

                saveYuvPhoto(result, yuvImage.getYuvData(), yuvImage.getWidth(), yuvImage.getHeight());
            }
        }
    }

    /**
     * Adds the texture output first (preview size) and the YUV output second (capture size) to the
     * list. It keeps both sizes; the capture size later acts as the engine input size in
     * updateInitParam.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size previewSize, Size captureSize,
                                         CaptureRequest.Builder requestBuilder) {
        List<OutputConfiguration> configurations = new ArrayList<>();
        // for morpho big buffer preview
        mTexturePreview.configOutputStream(configurations, surfaceTexture, previewSize, requestBuilder);
        // for generate capture picture
        mYuvPreview.configOutputStream(configurations, surfaceTexture, captureSize, requestBuilder);

        mPictureSize = captureSize;
        mPreviewSize = previewSize;
        LogUtil.d(TAG, "pic:" + mPictureSize + ", preview:" + mPreviewSize);

        mSensorPhysicalSize = getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        return configurations;
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        // Covers the case where a preview frame arrives before onOpen has created the settings.
        if (mPanoramaSetting == null) {
            mPanoramaSetting = new PanoramaSetting(mModuleReference.getAppContext());
        }
    }

    /**
     * Producer step on the preview thread. It returns true only when a frame was queued. Nothing
     * is acquired before the engine, InitParam and settings exist, the state is START and the
     * queue has room.
     */
    protected boolean processYuvPreview(ImageReaderReference readerReference) {
        if (mMorphoPanorama == null || mInitParam == null || mPanoramaSetting == null) {
            return false;
        }
        if (mCurrentState != PANORAMA_STATE_START) {
            return false;
        }

        if (mAttachImageQueue.size() == PANORAMA_ATTACH_SIZE) {
            LogUtil.d(TAG, "full");
            return false;
        }

        ImageReaderReference.ImageReference latestImage = readerReference.acquireLatestImage();
        if (latestImage == null) {
            return false;
        }
        LogUtil.i(TAG, "mPreviewYuvListener: timestamp=" + latestImage.getTimestamp());
        Camera2Image camera2Image = convertToMorphoImage(latestImage);

        // On failure the image is closed here so its reader buffer is returned. On success one
        // ATTACH message is sent per queued image.
        boolean offer = mAttachImageQueue.offer(camera2Image);
        if (offer) {
            mPanoramaHandler.sendEmptyMessage(PANORAMA_MSG_ATTACH);
        } else {
            LogUtil.i(TAG, "queue full current image close");
            camera2Image.close();
        }
        return offer;
    }

    /**
     * The engine and InitParam are created on first use. The parameters are refreshed from
     * settings and mDirection on every start. Returns the engine init code, where 0 means success.
     */
    private int createEngine() {
        if (mMorphoPanorama == null) {
            mMorphoPanorama = new MorphoPanoramaGP3Impl(mModuleReference.getAppContext());
        }

        // Initialize MorphoPanoramaGP
        if (mInitParam == null) {
            mInitParam = new InitParam();
        }
        mPanoramaSetting.initPanoramaParam(mInitParam, mModuleReference.getSettingProxy(), mDirection);
        return initializeEngine(mMorphoPanorama, mInitParam);
    }

    private int initializeEngine(MorphoPanoramaGP3 morphoPanorama, InitParam initParam) {
        int error = 0;
        if (morphoPanorama != null) {
            LogUtil.d(TAG, initParam.toString());
            LogUtil.d(TAG, "initializeEngine start");
            error = morphoPanorama.init(initParam, mPanoramaGPEngineCallback);
            LogUtil.d(TAG, "initializeEngine end ret:" + error);
        }
        return error;
    }

    /**
     * After start succeeds or fails, updateInitParam fills in the preview size if it is still
     * unset. It returns the engine start code.
     */
    private int startEngine() {
        int error = 0;
        if (mMorphoPanorama != null) {
            LogUtil.i(TAG, "startEngine start");
            error = mMorphoPanorama.start();
            LogUtil.i(TAG, "startEngine end ret:" + error);
            updateInitParam(mPictureSize);
        }
        return error;
    }

    /**
     * Runs only while preview_img_width is 0, so the size is computed once and later calls from
     * attachImageToEngine do nothing.
     */
    private void updateInitParam(Size input) {
        int preview_img_width = mInitParam.preview_img_width;
        if (preview_img_width == 0) {
            // Get the output image size
            mMorphoPanorama.getOutputImageSize(mPanoramaOutSize);
            final int max_width = mPanoramaOutSize[0];
            final int max_height = mPanoramaOutSize[1];

            // Calculate the preview image size
            final int input_width = input.getWidth();
            final int input_height = input.getHeight();

            // The integer division rounds up max_height/input_width before doubling. For example,
            // max_height 4000 and input_width 1920 give (4000+1919)/1920 = 3, then 6. Math.max
            // keeps the value at least 1.
            final int height = Math.max(1, (max_height + input_width - 1) / input_width * 2);
            PanoramaRightDirectionFunction panoramaRightDirectionFunction = new PanoramaRightDirectionFunction(input_width, input_height, max_width, max_height,
                    height, 90);
            Size output_size = panoramaRightDirectionFunction.getPreviewSize();

            LogUtil.i(TAG, "output_size[0] " + output_size.getWidth());
            LogUtil.i(TAG, "output_size[1] " + output_size.getHeight());

            // Calculate TextureView size
            int dimensionPixelSize = (int) mModuleReference.getActivity().getResources().getDimension(R.dimen.panorama_indicator_height);
            // Scales the computed preview so its height equals the indicator height. For example,
            // output 2000x200 with a 120 px indicator gives rate 0.6 and a 1200x120 preview.
            final float rate = (float) dimensionPixelSize / output_size.getHeight();

            mInitParam.preview_img_width = (int) (output_size.getWidth() * rate);
            mInitParam.preview_img_height = (int) (output_size.getHeight() * rate);

            LogUtil.i(TAG, " preview_img_width:" + mInitParam.preview_img_width + ", preview_img_height:" + mInitParam.preview_img_height
                    + ", mMaxWidth:" + max_width + ", mMaxHeight:" + max_height);
        }
    }

    /**
     * Consumer step on the panorama thread. It peeks instead of polling, so the image stays
     * counted in the queue while it is attached and the producer cannot exceed two images.
     */
    private void attachImageToEngine() {
        Camera2Image camera2Image = mAttachImageQueue.peek();
        if (camera2Image == null) {
            return;
        }
        if (PANORAMA_DUMP) {
            SubModeUtil.dumpYuvToJpeg(camera2Image.image(), "panorama_" + mInputNum++ + "_", mModuleReference.getAppContext());
        }
        if (mMorphoPanorama != null) {
            LogUtil.i(TAG, "attachImageToEngine start");
            onFrameAvailable();
            // The settings' cur_center and attach_status arrays are passed in here and read back
            // afterwards by updatePanoramaUi and calcPanoramaMoveXY.
            int error = mMorphoPanorama.attach(camera2Image, mPanoramaSetting.cur_center, mPanoramaSetting.attach_status);
            LogUtil.i(TAG, "attachImageToEngine end ret:" + error);
            updateInitParam(mPictureSize);
        }
        // Removed and closed even when there is no engine, so the queue never holds a stale image.
        mAttachImageQueue.poll();
        camera2Image.close();
    }

    private void stopEngine(MorphoPanoramaGP3.OnResultCallback resultCallback) {
        if (mMorphoPanorama != null) {
            LogUtil.i(TAG, "stopEngine start");
            int ret = mMorphoPanorama.stop(resultCallback);
            LogUtil.i(TAG, "stopEngine end ret:" + ret);
        }
    }

    /**
     * Drops the engine reference after finish, so the next start builds a new engine in
     * createEngine.
     */
    private void finishEngine() {
        if (mMorphoPanorama != null) {
            LogUtil.d(TAG, "finishEngine start");
            int ret = mMorphoPanorama.finish();
            LogUtil.d(TAG, "finishEngine end ret:" + ret);
        }
        mMorphoPanorama = null;
    }

    /**
     * START is deduplicated, and the state flips at once on the calling thread so preview frames
     * are accepted as soon as the stream starts. Capture orientation: sensor 90 and capture 270
     * give (90-270+360)%360 = 180.
     */
    private void startPanoramaAsync() {
        mPanoramaHandler.removeMessages(PANORAMA_MSG_START);
        mPanoramaHandler.sendEmptyMessage(PANORAMA_MSG_START);
        LogUtil.d(TAG, "current state start");
        mCurrentState = PANORAMA_STATE_START;
        int captureOrientation = getCaptureOrientation();
        mCaptureOrientation = (getSensorOrientation() - captureOrientation + 360) % 360;
        mDisplayOrientation = getDisplayOrientation();
    }
    /**
     * Runs on the panorama thread after a successful engine start, and needs an open mode and a
     * live session. The 3A lock goes through the module executor, and the YUV stream delivers to
     * the preview thread.
     */
    private void startPanorama() {
        if (mOpened && mModuleReference.getCameraCaptureSession() != null) {
            playSound(1);
            ParamsCommand command = new ParamsCommand() {
                @Override
                public void execute(Object... params) {
                    // lock autoExposure and autoFocus
                    mModuleRequester.onPanoramaCaptureStart();
                    mModuleReference.getFeatureManager().lock3A(true);

                }
            };
            mModuleRequester.submitToModuleExecutor(command);
            mYuvPreview.startPreviewEx(readerReference -> {
                LogUtil.i(TAG, "onImageAvailable: ");
                // While not started, the latest image is acquired and closed at once so reader
                // buffers keep cycling.
                if (mCurrentState != PANORAMA_STATE_START) {
                    ImageReaderReference.ImageReference latestImage = readerReference.acquireLatestImage();
                    if (latestImage != null) {
                        latestImage.close();
                    }
                } else {
                    processYuvPreview(readerReference);
                }
            }, mPanoramaPreview);
        } else {
            LogUtil.w(TAG, "mOpened:" + mOpened + "camera capture session" + mModuleReference.getCameraCaptureSession());
        }
    }

    /**
     * Clears every pending message, including START and ATTACH, then puts STOP first. Images still
     * queued are closed by stopPanorama rather than attached. The state changes immediately so
     * callbacks stop at once.
     */
    private void stopPanoramaAsync() {
        mPanoramaHandler.removeMessages(PANORAMA_MSG_STOP);
        mPanoramaHandler.removeCallbacksAndMessages(null);
        mPanoramaHandler.sendMessageAtFrontOfQueue(mPanoramaHandler.obtainMessage(PANORAMA_MSG_STOP));

        mModuleReference.getModuleOutput().postMessageToUi(10336, null, 0, 0);
        LogUtil.d(TAG, "current state stop");
        mCurrentState = PANORAMA_STATE_STOP;
    }
    /**
     * The stream stop is posted to the preview thread, the queue is drained and closed, and 3A is
     * unlocked. The engine stop comes last, between the STOP and FINISH UI messages.
     */
    private void stopPanorama() {
        mPanoramaPreview.post(() -> {
            mYuvPreview.stopPreview();
        });

        while (true) {
            Camera2Image image = mAttachImageQueue.poll();
            if (image == null) {
                break;
            }
            image.close();
        }
        mCurrentMaxOffsetX = 0;
        playSound(2);
        ParamsCommand command = new ParamsCommand() {
            @Override
            public void execute(Object... params) {
                // unlock autoExposure and autoFocus
                mModuleRequester.onPanoramaCaptureEnd();
                mModuleReference.getFeatureManager().lock3A(false);

            }
        };
        mModuleRequester.submitToModuleExecutor(command);
        if (mOutputInterface != null) {
            mOutputInterface.postMessageToUi(IModeOutputCmd.MG_OUTPUT_DATA_PANORAMA_STOP, null, 0, 0);
        }

        // The engine delivers the stitched result via mPanoramaGPResultCallback, which saves the
        // photo. The STOP message goes out before this step and the FINISH message after it.
        stopEngine(mPanoramaGPResultCallback);

        if (mOutputInterface != null) {
            mOutputInterface.postMessageToUi(IModeOutputCmd.MG_OUTPUT_DATA_PANORAMA_FINISH, null, 0, 0);
        }
    }

    /**
     * Called from the engine frame callback. It posts the bitmap, then either posts the move
     * string or stops the sweep.
     */
    public void updatePanoramaUi(Bitmap bitmap, int panoramaWidth, int panoramaHeight) {
        Bitmap copyBitmap = Bitmap.createBitmap(bitmap);
        if (mOutputInterface != null) {
            mOutputInterface.postMessageToUi(IModeOutputCmd.MG_OUTPUT_DATA_PANORAMA_PREVIEW, copyBitmap, 0, 0);
        }

        // warning code passed to the UI for the current attach status
        int warningCode;
        switch (mPanoramaSetting.attach_status[0]) {
            case PANORAMA_WARNING_REVERSE -> warningCode = 33024;
            case PANORAMA_WARNING_FAST -> warningCode = 32896;
            default -> warningCode = 0;
        }

        int[] outX = new int[1];
        int[] outY = new int[1];
        calcPanoramaMoveXY(panoramaWidth, panoramaHeight, outX, outY);

        int moveX = Math.min(outX[0], mWidthStopThreshold);

        // Comma-separated string in the form warning code, direction, capped X, Y. For example,
        // "0,1,540,-3".
        String warningStringData = warningCode + ","
                + mDirection + ","
                + moveX + ","
                + outY[0];
        // Judged on the uncapped X, so reaching the full screen width can still stop the sweep
        // even though the reported X is capped.
        boolean autoStopPanorama = isAutoStopPanorama(outX[0], outY[0]);
        if (autoStopPanorama) {
            stopPanoramaAsync();
        }
        else if (mOutputInterface != null) {
            mOutputInterface.postMessageToUi(IModeOutputCmd.MG_OUTPUT_DATA_PANORAMA_MOVE, warningStringData, 0, 0);
        }
    }

    /**
     * Maps the engine centre to view pixels. Auto: cur_center[0] 1000 plus input_height/2 of 540
     * gives 1540, over max_width 8000 is 0.1925, times width 1200 gives 231. Left mirrors X as
     * max_width minus the centre. Y: (2100-2000)/4000 times 120 gives 3.
     */
    private void calcPanoramaMoveXY(int panoramaWidth, int panoramaHeight, int[] outX, int[] outY) {
        final int max_width = mPanoramaOutSize[0];
        final int max_height = mPanoramaOutSize[1];
        if (mDirection == PANORAMA_DIRECTION_AUTO) {
            float offset = (float) ((int) mPanoramaSetting.cur_center[0] + mInitParam.input_height / 2) / (float) max_width;
            float offsetY = (float) (mPanoramaSetting.cur_center[1] - (max_height / 2)) / (float) max_height;
            outX[0] = (int)(offset * panoramaWidth);
            outY[0] = (int)(offsetY * panoramaHeight);
        }
        else if (mDirection == PANORAMA_DIRECTION_LEFT) {
            float offset = (float) ((int) (max_width - mPanoramaSetting.cur_center[0]) + mInitParam.input_height / 2) / (float) max_width;
            float offsetY = (float) (mPanoramaSetting.cur_center[1] - (max_height / 2)) / (float) max_height;
            outX[0] = (int)(offset * panoramaWidth);
            outY[0] = (int)(offsetY * panoramaHeight);
        }

        // Tracks the largest X in the sweep, which isAutoStopPanorama uses to detect a move
        // backwards.
        if (outX[0] > mCurrentMaxOffsetX) {
            mCurrentMaxOffsetX = outX[0];
        }
    }

    /**
     * Stops when X reaches the screen width, when |Y| reaches half the vertical threshold (120
     * gives 60), or on backward motion. For example, a max of 500, a current X of 380 and a
     * threshold of 96: 120 > 96, so it stops.
     */
    private boolean isAutoStopPanorama(int outWidth, int outHeight) {
        if (outWidth >= ContextUtil.sScreenW) {
            LogUtil.d(TAG, "ContextUtil.sScreenW: PANORAMA_STOP");
            return true;
        }
        if (Math.abs(outHeight) >= mVerticalThreshold / 2) {
            return true;
        }
        return mCurrentMaxOffsetX - outWidth > mBackStopThreshold;
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Encodes NV21 to JPEG, uses the sensor timestamp of the given result, and adds EXIF with the
     * current time, location and a maker note marking panorama mode before storing.
     */
    private void saveYuvPhoto(TotalCaptureResult result, byte[] data, int width, int height) {
        byte[] jpeg = SubModeUtil.nv21ToJpeg(data, width, height);
        JpegData jpegData = new JpegData(jpeg, result.get(CaptureResult.SENSOR_TIMESTAMP), width, height);
        MakerNote makerNote = new MakerNote();
        makerNote.put("MODE", "PANO");
        jpegData.addExifMessage(System.currentTimeMillis(), 0, false, mModuleReference.getSettingProxy().getCurLocation(), result, makerNote.build());
        addPhotoToStorage(jpegData);
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> list, SurfaceTexture preview) {
        // Keeps mPreviewResult current for tracking, per-frame metadata and EXIF. The texture
        // preview then drives the repeating request.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                mPreviewResult = result;
            }
        });
        mTexturePreview.configPreview(session, builder, list, preview);
    }

    /**
     * Copies sensor metadata from the most recent preview result rather than one matched to this
     * frame. Keys that are absent are skipped.
     */
    private Camera2Image convertToMorphoImage(ImageReaderReference.ImageReference latestImage) {
        Camera2ImageReference camera2Image = new Camera2ImageReference(latestImage);
        Integer sensitivity = mPreviewResult.get(CaptureResult.SENSOR_SENSITIVITY);
        if (sensitivity != null) {
            camera2Image.setSensitivity(sensitivity);
        }

        Long _exposure = mPreviewResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        if (_exposure != null) {
            camera2Image.setExposureTime(_exposure);
        }

        Long _rolling = mPreviewResult.get(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW);
        if (_rolling != null) {
            camera2Image.setRollingShutterSkew(_rolling);
        }
        Long _sensorTimeStamp = mPreviewResult.get(CaptureResult.SENSOR_TIMESTAMP);
        if (_sensorTimeStamp != null) {
            camera2Image.setSensorTimeStamp(_sensorTimeStamp);
        }
        LogUtil.i(TAG, "convertToMorphoImage: " + camera2Image.getWidth() + "x" + camera2Image.getHeight());
        return camera2Image;
    }

    /**
     * Wraps the reader reference so the engine image's close() releases the reference wrapper
     * instead of only the raw image.
     */
    class Camera2ImageReference extends Camera2Image {

        private ImageReaderReference.ImageReference imageReference;

        public Camera2ImageReference(ImageReaderReference.ImageReference image) {
            super(image.get());
            this.imageReference = image;
        }

        @Override
        public void close() {
            imageReference.close();
        }
    }

    @Override
    public int getSessionType() {
        return 36865;
    }

}
