/*
 * Runs a panorama capture mode on a camera2 session. A texture output shows the live preview, and
 * a YUV output feeds frames to a stitching engine. The shutter moves mCurrentState between 0
 * (capturing) and 2 (stopped). Start, attach, stop and release work runs on a dedicated handler
 * thread, while YUV frames arrive on a second preview thread and pass through a two-slot queue.
 * Each engine preview bitmap becomes sweep offsets for the UI and can trigger an automatic stop;
 * on stop the engine's NV21 result is rotated, optionally watermarked, encoded with EXIF and
 * stored.
 */
package com.taltato.camera.mode;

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
import com.taltato.camera.mode.panorama_gp.PanoramaRightDirectionFunction;
import com.taltato.camera.mode.panorama_gp.PanoramaSetting;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.submode.IPanoramaMode;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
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

    /**
     * Debug message logging in PanoramaHandler is written under this tag only when that tag is
     * loggable at DEBUG level.
     */
    private static final String DEBUG_TAG = "DEBUG_Panorama";
    /**
     * Read once in the constructor; when true, every attached input frame is dumped as a JPEG and
     * every engine preview bitmap as a PNG.
     */
    private static final String PANORAMA_PREVIEW_PROP = "com.taltato.camera.panorama.preview.dump";
    /**
     * Compared for equality against attach_status[0] in updatePanoramaUi, so a status holding any
     * other value maps to no UI warning.
     */
    private static final int PANORAMA_NO_ERROR = 0;
    private static final int PANORAMA_WARNING_REVERSE = 1;
    private static final int PANORAMA_WARNING_TOO_FAR_UP = 2;
    private static final int PANORAMA_WARNING_TOO_FAR_DOWN = 4;
    private static final int PANORAMA_WARNING_FAST = 8;

    public static int USE_CASE = 3;

    /**
     * Pixel thresholds computed in onOpen from the screen width and dimension resources; they are
     * read by updatePanoramaUi and isAutoStopPanorama.
     */
    private int mWidthStopThreshold = 0;
    private int mBackStopThreshold = 0;
    private int mVerticalThreshold = 0;


    /**
     * Message codes handled by PanoramaHandler on the panorama thread.
     */
    private static final int PANORAMA_MSG_START = 0;
    private static final int PANORAMA_MSG_ATTACH = 1;
    private static final int PANORAMA_MSG_STOP = 2;
    private static final int PANORAMA_MSG_RELEASE = 3;

    /**
     * Counters used only to build dump file names when PANORAMA_DUMP is set.
     */
    private int mInputNum = 0;
    private int mOutputNum = 0;

    // 0: capturing, 2: stopped
    private int mCurrentState = 2;
    // 0: first direction, 1: opposite direction
    private int mDirection = 0;
    /**
     * Latest completed preview result, replaced by the capture callback set in configPreview; it
     * supplies ISO, exposure and timestamp for frames, tracking data and EXIF.
     */
    private TotalCaptureResult mPreviewResult;
    private SizeF mSensorPhysicalSize;
    private InitParam mInitParam;
    private MorphoPanoramaGP3 mMorphoPanorama;

    /**
     * Runs engine creation, frame attach, stop and release in message order on its own thread.
     */
    private PanoramaHandler mPanoramaHandler;
    /**
     * Thread on which YUV frames are delivered and the YUV preview is stopped and released.
     */
    private Handler mPanoramaPreview;

    /**
     * Holds at most two frames waiting for the engine. PANORAMA_ATTACH_SIZE is a static
     * compile-time constant, so it already has its value when this instance field is initialised.
     */
    private final LinkedBlockingQueue<Camera2Image> mAttachImageQueue = new LinkedBlockingQueue<>(PANORAMA_ATTACH_SIZE);
    private static final int PANORAMA_ATTACH_SIZE = 2;

    private Size mPictureSize;
    private Size mPreviewSize;

    private TexturePreview mTexturePreview;
    private YuvPreview mYuvPreview;

    // engine
    PanoramaEngineCallback mPanoramaGPEngineCallback = new PanoramaEngineCallback();
    PanoramaResultCallback mPanoramaGPResultCallback = new PanoramaResultCallback();

    /**
     * Filled by getOutputImageSize in updateInitParam as {width, height} of the engine output, and
     * used to turn the engine's centre point into screen offsets.
     */
    private int[] mPanoramaOutSize = new int[2];

    private PanoramaSetting mPanoramaSetting;
    /**
     * Largest horizontal offset reached in the current sweep, used to detect a move backwards;
     * reset to 0 in stopPanorama.
     */
    private int mCurrentMaxOffsetX = 0;

    /**
     * Static, so the value read by the most recently constructed instance applies to every
     * instance.
     */
    private static boolean PANORAMA_DUMP = false;

    public PanoramaMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mYuvPreview = new YuvPreview(moduleReference, moduleRequester,
                ImageFormat.YUV_420_888, 3);
        PANORAMA_DUMP = SystemProperties.getBoolean(PANORAMA_PREVIEW_PROP, false);
    }

    @Override
    public int getSessionType() {
        return 36865;
    }

    @Override
    public void onOpen(Bundle bundle) {
        super.onOpen(bundle);
        if (mPanoramaSetting == null) {
            mPanoramaSetting = new PanoramaSetting(mModuleReference.getAppContext());
        }
        initHandler();

        Resources resources = mModuleReference.getActivity().getResources();
        mWidthStopThreshold = ContextUtil.sScreenW - (int) (resources.getDimension(R.dimen.panorama_night_arrow_size) +
                resources.getDimension(R.dimen.panorama_arrow_margin_hor));
        mBackStopThreshold = (int) resources.getDimension(R.dimen.panorama_night_arrow_size);
        mVerticalThreshold = (int) resources.getDimension(R.dimen.panorama_indicator_height);
        // Every open starts in the stopped state, so the first shutter press starts a sweep.
        mCurrentState = 2;
    }

    @Override
    public void onClose(Bundle bundle) {
        LogUtil.d(TAG, "start closeMode");
        // A sweep still running is stopped first, so STOP is queued ahead of the release message
        // below.
        if (mCurrentState == 0) {
            stopPanoramaAsync();
        }
        // When synchronous release is supported, onCameraSyncRelease posts the release instead;
        // otherwise it is queued here.
        if(!ProductConfig.isSupportModeCameraSyncRelease) {
            if (mPanoramaHandler != null) {
                // Removing a pending RELEASE first keeps at most one queued, since unInitHandler
                // quits the loopers when it runs.
                mPanoramaHandler.removeMessages(PANORAMA_MSG_RELEASE);
                mPanoramaHandler.sendMessage(mPanoramaHandler.obtainMessage(PANORAMA_MSG_RELEASE));
            }
        }
        super.onClose(bundle);
        LogUtil.d(TAG, "closeMode");
    }

    @Override
    public void onCameraSyncRelease() {
        super.onCameraSyncRelease();
        if(!ProductConfig.isSupportModeCameraSyncRelease){
            return;
        }
        if (mPanoramaHandler != null) {
            mPanoramaHandler.removeMessages(PANORAMA_MSG_RELEASE);
            mPanoramaHandler.sendMessage(mPanoramaHandler.obtainMessage(PANORAMA_MSG_RELEASE));
        }
    }

    @Override
    public boolean isSupportBurstCapture() {
        // Posts a UI notice and refuses burst capture in this mode.
        mModuleReference.getModuleOutput().postMessageToUi(10320, null, 0, 0);
        return false;
    }

    @Override
    public boolean onShutterButtonClick() {
        // From the stopped state a press records tracking data and starts a sweep, and from the
        // capturing state it stops one. Any other state value does nothing; the press is always
        // reported as handled.
        if (2 == mCurrentState) {
            CapturePhotoInfo capturePhotoInfo = new CapturePhotoInfo();
            capturePhotoInfo.setPhotoMode(getModeId());
            capturePhotoInfo.setExposure_adjust(0);
            capturePhotoInfo.setTimer(0);
            capturePhotoInfo.setColor_mode(0);
            capturePhotoInfo.setFilter("-1");
            capturePhotoInfo.setRatio(capturePhotoInfo.convertRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize())));
            capturePhotoInfo.setMotion(0);
            capturePhotoInfo.setCamera_id(0);
            capturePhotoInfo.setZoom_ratio(1.0f);
            capturePhotoInfo.setImage_quality(0);
            capturePhotoInfo.setFlash(0);
            NTCameraDataTracking.getInstance().trackingData("photo_info", capturePhotoInfo.toString());
            // Sensor values for the tracking record come from the most recent preview capture
            // stored by configPreview's callback.
            TotalCaptureResult result = mPreviewResult;
            //add for data tracking
            CaptureDataTrackingInfo captureInfo = new CaptureDataTrackingInfo();
            captureInfo.setModeId(getModeId());
            captureInfo.setCameraId(mModuleRequester.getCameraId());
            captureInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
            captureInfo.setWaterMarkStatus(getWaterMarkStatus());
            captureInfo.addAlgorithm("Pano");
            captureInfo.setCct(VendorTagUtil.getWbColorTemperatureValue(result));
            captureInfo.setIso(result.get(CaptureResult.SENSOR_SENSITIVITY));
            captureInfo.setIr(SettingCharacteristics.getIR(result));
            captureInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
            captureInfo.setLuxIndex(SettingCharacteristics.getLuxIndex(result));
            mModuleReference.getCameraDataTracking().trackingData("capture_info", captureInfo.toString());
            startPanoramaAsync();
        } else if (0 == mCurrentState) {
            stopPanoramaAsync();
        }
        return true;
    }

    private void initHandler() {
        // The threads are created lazily and reused across open and close until unInitHandler
        // quits them and clears both fields.
        if (mPanoramaHandler == null) {
            HandlerThread panoramaThread = new HandlerThread("panorama thread");
            panoramaThread.start();
            mPanoramaHandler = new PanoramaHandler(panoramaThread.getLooper(), this);
        }
        if (mPanoramaPreview == null) {
            HandlerThread thread = new HandlerThread("panorama preview thread");
            thread.start();
            mPanoramaPreview = new Handler(thread.getLooper());
        }
    }
    private void unInitHandler() {
        if (mPanoramaHandler != null) {
            // quitSafely lets messages already due, such as the posted preview release, run before
            // the looper ends.
            mPanoramaHandler.getLooper().quitSafely();
            mPanoramaHandler = null;
        }
        if (mPanoramaPreview != null) {
            mPanoramaPreview.getLooper().quitSafely();
            mPanoramaPreview = null;
        }
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize,
                                                        Size pictureSize, CaptureRequest.Builder builder) {

        // The texture stream gets the preview size but the YUV stream gets the picture size, so
        // frames sent to the engine are picture-sized, matching the size passed to
        // updateInitParam.
        List<OutputConfiguration> sessionConfigurations = new ArrayList<>();
        mTexturePreview.configOutputStream(sessionConfigurations, texture, previewSize, builder);
        mYuvPreview.configOutputStream(sessionConfigurations, texture, pictureSize, builder);
        mPictureSize = pictureSize;
        mPreviewSize = previewSize;
        LogUtil.d(TAG, "pic:" + mPictureSize + ", preview:" + mPreviewSize);
        // Kept for the EXIF watermark drawn on the saved result.
        mSensorPhysicalSize = getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        return sessionConfigurations;
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        if (mPanoramaSetting == null) {
            mPanoramaSetting = new PanoramaSetting(mModuleReference.getAppContext());
        }
    }

    /**
     * Runs on the preview thread for each available YUV image. It returns false without acquiring
     * an image when the engine or parameters are not ready, when not capturing, or when both queue
     * slots are taken. That leaves frames in the reader until a slot frees.
     */
    protected boolean processYuvPreview(ImageReaderReference imageReaderReference) {
        if(mMorphoPanorama == null || mInitParam == null || mPanoramaSetting == null) {
            return false;
        }
        if (mCurrentState != 0) {
            return false;
        }
        if (mAttachImageQueue.size() == PANORAMA_ATTACH_SIZE) {
            LogUtil.d(TAG, "full");
            return false;
        }

        ImageReaderReference.ImageReference imageReference = imageReaderReference.acquireLatestImage();
        if (imageReference == null) {
            return false;
        }

        LogUtil.i(TAG, "mPreviewYuvListener: timestamp=" + imageReference.getTimestamp());

        // The wrapper carries sensor metadata from whichever capture result was stored last in
        // mPreviewResult.
        Camera2Image image = convertToMorphoImage(imageReference);
        boolean queueResult = mAttachImageQueue.offer(image);
        if (queueResult) {
            // One ATTACH message per queued frame, so the panorama thread attaches frames in
            // arrival order.
            mPanoramaHandler.sendEmptyMessage(PANORAMA_MSG_ATTACH);
        }else {
            LogUtil.i(TAG, "queue full current image close");
            // Closing returns the buffer to the image reader when the frame cannot be queued.
            image.close();
        }
        return queueResult;
    }


    /**
     * Sizes the small preview strip once per parameter object; any call after preview_img_width
     * becomes non-zero returns at once.
     */
    private void updateInitParam(Size size) {
        if (mInitParam.preview_img_width != 0) {
            return;
        }

        mMorphoPanorama.getOutputImageSize(mPanoramaOutSize);
        int mMaxWidth = mPanoramaOutSize[0] ;
        int mMaxHeight = mPanoramaOutSize[1] ;
        int mSensorWidth = size.getWidth();
        int mSensorHeight = size.getHeight();
        // This is the number of sensor widths needed to cover the output height, doubled and never
        // below 1. For example, height 4000 and width 1920 give (5919 / 1920) * 2 = 3 * 2 = 6; an
        // output height of 0 gives 0, raised to 1.
        int strideTimes = Math.max(1, (mMaxHeight + mSensorWidth - 1) / mSensorWidth * 2);
        Size output_size = new PanoramaRightDirectionFunction(mSensorWidth, mSensorHeight, mMaxWidth, mMaxHeight,
                strideTimes, 90).getPreviewSize();
        LogUtil.i(TAG, "output_size[0] " + output_size.getWidth());
        LogUtil.i(TAG, "output_size[1] " + output_size.getHeight());
        // Scales the strip so its height equals the indicator height; e.g. an indicator of 200 px
        // and an output of 1200x400 gives 0.5 and a 600x200 strip.
        float scaleBar = (float) ((int) mModuleReference.getActivity().getResources()
                .getDimension(R.dimen.panorama_indicator_height)) / output_size.getHeight();
        mInitParam.preview_img_width = (int) (output_size.getWidth() * scaleBar);
        mInitParam.preview_img_height = (int) (output_size.getHeight() * scaleBar);
        LogUtil.i(TAG, " preview_img_width:" + mInitParam.preview_img_width + ", preview_img_height:" + mInitParam.preview_img_height +
                ", mMaxWidth:" + mMaxWidth + ", mMaxHeight:" + mMaxHeight);
    }

    /**
     * The engine and InitParam are created only when absent and then reused. The parameters are
     * refreshed from settings and the chosen direction on every start.
     */
    private int createEngine() {
        if (mMorphoPanorama == null) {
            MorphoPanoramaGP3Impl impl = new MorphoPanoramaGP3Impl(mModuleReference.getAppContext());
            mMorphoPanorama = impl;
        }
        if (mInitParam == null) {
            InitParam param = new InitParam();
            mInitParam = param;
        }
        mPanoramaSetting.initPanoramaParam(mInitParam, mModuleReference.getSettingProxy(), mDirection);
        // A non-zero result stops the START handler before startEngine and startPanorama.
        return initializeEngine(mMorphoPanorama, mInitParam);
    }

    private int initializeEngine(MorphoPanoramaGP3 morphoPanorama, InitParam initParam) {
        int ret = 0;
        if (morphoPanorama != null) {
            LogUtil.d(TAG, initParam.toString());
            LogUtil.d(TAG, "initializeEngine start");
            // Registers the frame callback that later delivers preview bitmaps to
            // updatePanoramaUi.
            ret = morphoPanorama.init(initParam, mPanoramaGPEngineCallback);
            LogUtil.d(TAG, "initializeEngine end ret:" + ret);
        }
        return ret;
    }

    private int startEngine() {
        int ret = 0;
        if (mMorphoPanorama != null) {
            LogUtil.i(TAG, "startEngine start");
            ret = mMorphoPanorama.start();
            LogUtil.i(TAG, "startEngine end ret:" + ret);
            // Called here and after every attach; only the first call that finds preview_img_width
            // still zero computes the strip size.
            updateInitParam(mPictureSize);
        }
        return ret;
    }

    /**
     * Handles one ATTACH message on the panorama thread. The frame is only peeked, so it keeps its
     * queue slot while the engine reads it, and processYuvPreview cannot overfill the queue
     * meanwhile.
     */
    private void attachImageToEngine() {
        Camera2Image peek = mAttachImageQueue.peek();
        if (peek == null) {
            return;
        }

        if (PANORAMA_DUMP) {
            SubModeUtil.dumpYuvToJpeg(peek.image(), "panorama_" + mInputNum++ + "_", mModuleReference.getAppContext());
        }

        if (mMorphoPanorama != null) {
            LogUtil.i(TAG, "attachImageToEngine start");
            onFrameAvailable();
            // cur_center and attach_status are the same arrays later read by calcPanoramaMoveXY
            // and updatePanoramaUi.
            int ret = mMorphoPanorama.attach(peek, mPanoramaSetting.cur_center, mPanoramaSetting.attach_status);
            LogUtil.i(TAG, "attachImageToEngine end ret:" + ret);
            updateInitParam(mPictureSize);
        }
        // The head is removed only after the attach, then closed to hand the buffer back to its
        // reader.
        mAttachImageQueue.poll();
        peek.close();
    }

    private void stopEngine(MorphoPanoramaGP3.OnResultCallback callback) {
        if (mMorphoPanorama != null) {
            LogUtil.i(TAG, "stopEngine start");
            // The result callback passed here is the one that saves the stitched image in
            // onDataAvailable.
            int ret = mMorphoPanorama.stop(callback);
            LogUtil.i(TAG, "stopEngine end ret:" + ret);
        }
    }

    private void finishEngine() {
        if (mMorphoPanorama != null) {
            LogUtil.d(TAG, "finishEngine start");
            int ret = mMorphoPanorama.finish();
            LogUtil.d(TAG, "finishEngine end ret:" + ret);
        }
        // Clearing the reference makes the next createEngine build a new engine instance.
        mMorphoPanorama = null;
    }

    @Override
    public void onPanoramaViewInited(int width, int height) {

    }

    @Override
    public void onPanoramaDirectionBtnClicked(int direction) {
        this.mDirection = direction;
        if(mInitParam != null) {
            switch (direction) {
                case 0:
                    mInitParam.direction = 3;
                    break;
                case 1:
                    mInitParam.direction = 4;
                    break;
            }
        }
    }

    /**
     * Called from the engine's preview callback while capturing. It posts the strip bitmap, then
     * either a progress event or an automatic stop.
     */
    public void updatePanoramaUi(Bitmap panoramaBitmap, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(panoramaBitmap);
        if (mOutputInterface != null) {
            mOutputInterface.postMessageToUi(16, bitmap, 0, 0);
        }
        int warn = PANORAMA_NO_ERROR;
        // Only FAST and REVERSE produce a warning code for the UI; every other status sends no
        // warning.
        switch (mPanoramaSetting.attach_status[0]) {
            case PANORAMA_WARNING_FAST:
                warn = 0x8080;
                break;
            case PANORAMA_WARNING_REVERSE:
                warn = 0x8100;
                break;
            default:
                warn = PANORAMA_NO_ERROR;
        }

        int[] offsetX = new int[1];
        int[] offsetY = new int[1];
        calcPanoramaMoveXY(width, height, offsetX, offsetY);
        // The UI position is capped at the forward threshold, but the auto-stop test below uses
        // the uncapped offset.
        int clampedX = Math.min(offsetX[0], mWidthStopThreshold);
        // Comma-separated as warning, direction, x, y; e.g. "0,1,960,-12".
        String eventData = warn + "," + mDirection + "," + clampedX + "," + offsetY[0];

        if (isAutoStopPanorama(offsetX[0], offsetY[0])) {
            stopPanoramaAsync();
        } else {
            if (mOutputInterface != null) {
                mOutputInterface.postMessageToUi(17, eventData, 0, 0);
            }
        }
    }

    /**
     * Converts the engine's centre point into screen offsets, with x as the fraction of output
     * width already swept. Direction 0 measures from the left edge: centre 3000, input_height 1000
     * and output width 8000 give 3500 / 8000 = 0.4375, or 472 px of a 1080 px width. Any other
     * direction value leaves both outputs unchanged.
     */
    private void calcPanoramaMoveXY(int width, int height, int[] moveX, int[] moveY) {
        int morphoWidth = mPanoramaOutSize[0];
        int morphoHeight = mPanoramaOutSize[1];
        float moveXPercent = 0;
        float moveYPercent = 0;

        switch (mDirection) {
            case 0:
                moveXPercent = (float) ((int) mPanoramaSetting.cur_center[0] + mInitParam.input_height / 2) / (float) morphoWidth;
                moveYPercent = (float) (mPanoramaSetting.cur_center[1] - morphoHeight / 2) / (float) morphoHeight;
                moveX[0] = (int) (moveXPercent * width);
                moveY[0] = (int) (moveYPercent * height);
                break;
            case 1:
                // Direction 1 measures from the right edge; the same numbers give (8000 - 3000) +
                // 500 = 5500 and 0.6875, or 742 px.
                int mPanoramaPreviewWidth = (int) (morphoWidth - mPanoramaSetting.cur_center[0]) + mInitParam.input_height / 2;
                moveXPercent = (float) mPanoramaPreviewWidth / (float) morphoWidth;
                // Vertical drift is the centre's distance from mid-height as a fraction of output
                // height; e.g. 2100 against 4000 gives 0.025, or 5 px of a 200 px height.
                moveYPercent = (float) (mPanoramaSetting.cur_center[1] - morphoHeight / 2) / (float) morphoHeight;
                moveX[0] = (int) (moveXPercent * width);
                moveY[0] = (int) (moveYPercent * height);
                break;
        }


        // Records the furthest point reached so isAutoStopPanorama can tell when the sweep moves
        // back.
        if (moveX[0] > mCurrentMaxOffsetX) {
            mCurrentMaxOffsetX = moveX[0];
        }
    }

    /**
     * Stops when the sweep reaches the screen width, drifts half the indicator height up or down,
     * or moves back more than one arrow size. For example, with a 100 px back threshold, a maximum
     * of 600 and a current offset of 490, the gap of 110 stops the sweep.
     */
    private boolean isAutoStopPanorama(int moveX, int moveY) {
        if (moveX >= ContextUtil.sScreenW) {
            LogUtil.d(TAG, "ContextUtil.sScreenW: PANORAMA_STOP");
            return true;
        }

        if (Math.abs(moveY) >= mVerticalThreshold / 2) {
            return true;
        }

        if (mCurrentMaxOffsetX - moveX > mBackStopThreshold) {
            return true;
        }

        return false;
    }

    /**
     * Encodes the NV21 result as JPEG, stamps it with the sensor timestamp, location and a maker
     * note marking the mode, then stores it.
     */
    private void saveYuvPhoto(TotalCaptureResult result, byte[] nv21Data, int width, int height) {
        byte[] data = SubModeUtil.nv21ToJpeg(nv21Data, width, height);
        JpegData jpegData = new JpegData(data, result.get(CaptureResult.SENSOR_TIMESTAMP), width, height);
        MakerNote makerNote = new MakerNote();
        makerNote.put("MODE", "PANO");
        jpegData.addExifMessage(System.currentTimeMillis(), 0, false,
                mModuleReference.getSettingProxy().getCurLocation(), result, makerNote.build());
        addPhotoToStorage(jpegData);
    }

    /**
     * Each of the four metadata values is set only when the stored result has it.
     */
    private Camera2Image convertToMorphoImage(ImageReaderReference.ImageReference imageReference) {
        Camera2Image image = new Camera2ImageReference(imageReference);
        Integer sensitivity = mPreviewResult.get(TotalCaptureResult.SENSOR_SENSITIVITY);
        Long exposeTime = mPreviewResult.get(TotalCaptureResult.SENSOR_EXPOSURE_TIME);
        Long shutterSkew = mPreviewResult.get(TotalCaptureResult.SENSOR_ROLLING_SHUTTER_SKEW);
        Long timestamp = mPreviewResult.get(TotalCaptureResult.SENSOR_TIMESTAMP);
        if (sensitivity != null) {
            image.setSensitivity(sensitivity);
        }
        if (exposeTime != null) {
            image.setExposureTime(exposeTime);
        }
        if (shutterSkew != null) {
            image.setRollingShutterSkew(shutterSkew);
        }
        if (timestamp != null) {
            image.setSensorTimeStamp(timestamp);
        }
        LogUtil.i(TAG, "convertToMorphoImage: " + image.getWidth() + "x" + image.getHeight());
        return image;
    }

    /**
     * Lets a reader-owned image be passed to the engine; close hands back the ImageReference
     * rather than calling the base close.
     */
    class Camera2ImageReference extends Camera2Image {
        private ImageReaderReference.ImageReference imageReference;

        public Camera2ImageReference(ImageReaderReference.ImageReference imageReference) {
            super(imageReference.get());
            this.imageReference = imageReference;
        }

        @Override
        public void close() {
            imageReference.close();
        }
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Holds the mode only weakly, so queued messages do not keep a closed mode reachable; messages
     * arriving after it is collected are dropped.
     */
    private static class PanoramaHandler extends Handler {
        private final WeakReference<PanoramaMode> mPanoramaMode;

        public PanoramaHandler(Looper looper, PanoramaMode panoramaMode) {
            super(looper);
            mPanoramaMode = new WeakReference<>(panoramaMode);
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
                case PANORAMA_MSG_START:
                    // Each step runs only if the previous one returned 0, so a failed init or
                    // start never begins the YUV stream.
                    int ret = pTHis.createEngine();
                    if (ret == 0) {
                        ret = pTHis.startEngine();
                    }
                    if (ret == 0) {
                        pTHis.startPanorama();
                    }
                    break;
                case PANORAMA_MSG_ATTACH:
                    pTHis.attachImageToEngine();
                    break;
                case PANORAMA_MSG_STOP:
                    LogUtil.d(TAG, "panorama stop");
                    // The engine is stopped, and its result delivered, before finish discards it.
                    pTHis.stopPanorama();
                    pTHis.finishEngine();
                    break;
                case PANORAMA_MSG_RELEASE:
                    // The preview releases are posted to the preview thread so they run after work
                    // already queued there, such as the stopPreview posted by stopPanorama.
                    pTHis.mPanoramaPreview.post(()->{
                        pTHis.mTexturePreview.release();
                        pTHis.mYuvPreview.release();
                        pTHis.mTexturePreview = null;
                        pTHis.mYuvPreview = null;
                    });
                    // The engine reference is dropped without calling finish here.
                    pTHis.mMorphoPanorama = null;
                    pTHis.unInitHandler();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives engine preview bitmaps and ignores any that arrive after the state has left
     * capturing.
     */
    private class PanoramaEngineCallback implements MorphoPanoramaGP3.OnFrameCallback {

        @Override
        public void onPreviewUpdate(Bitmap bitmap, int width, int height) {
            if (mCurrentState != 0) {
                LogUtil.w(TAG, "mCurrentState != PANORAMA_START, cancel update");
                return;
            }

            if (PANORAMA_DUMP) {
                SubModeUtil.saveBitmap(mModuleReference.getAppContext(), bitmap, "panorama_" + mOutputNum++ + ".png");
            }
            updatePanoramaUi(bitmap, width, height);

        }

        @Override
        public void onDirectionUpdate(int direction) {

        }
    }

    private class PanoramaResultCallback implements MorphoPanoramaGP3.OnResultCallback {

        /**
         * Handles only NV21 output and saves it with the capture result that is current when the
         * result arrives.
         */
        @Override
        public void onDataAvailable(byte[] imageData, MorphoPanoramaImageFormat.ImageType imageType, int imageWidth,
                                    int imageHeight) {
            if (MorphoPanoramaImageFormat.ImageType.NV21 == imageType) {
                int displayOrientation = mDisplayOrientation;
                YuvImage endImage = null;
                TotalCaptureResult captureResult = mPreviewResult;
                // Rotated by the display orientation recorded in startPanoramaAsync.
                endImage = YuvUtils.getRotatedNV21(imageData, imageWidth, imageHeight, displayOrientation);

                int watermarkPreference = getWaterMarkStatus();
                if (WaterMarkManager.isWaterMarkOn(watermarkPreference)) {
                    // The label style makes a new image with label rows added and draws the
                    // watermark into it; otherwise the watermark is drawn from EXIF-style data
                    // using the sensor's physical size.
                    if (WaterMarkManager.isWaterMarkLabel(watermarkPreference)) {
                        int width = endImage.getWidth();
                        int height = endImage.getHeight();
                        int labelHeight = WaterMarkManager.measureLabelHeight(width, height);
                        endImage = WaterMarkManager.addLabel(endImage.getYuvData(), width, height, labelHeight);
                        WaterMarkManager.addWaterMarkWithLabel(ProductConfig.sDeviceBrandName, endImage.getYuvData(),
                                endImage.getWidth(), endImage.getHeight(), labelHeight, watermarkPreference);
                    } else {
                        WaterMarkManager.addExifWatermark(mSensorPhysicalSize, captureResult, endImage.getYuvData(),
                                endImage.getWidth(), endImage.getHeight(), watermarkPreference,1);
                    }
                }
                saveYuvPhoto(captureResult, endImage.getYuvData(), endImage.getWidth(), endImage.getHeight());
            }
        }
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> configs, SurfaceTexture surfaceTexture) {
        // Every completed preview capture replaces mPreviewResult, which later readers use as the
        // current sensor state.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session,
                                           CaptureRequest request,
                                           TotalCaptureResult result) {
                mPreviewResult = result;
            }
        });
        mTexturePreview.configPreview(session, builder, configs, surfaceTexture);
    }

    /**
     * Queues START, dropping any earlier pending one, and marks the state as capturing at once on
     * the caller's thread. A second press therefore stops the sweep, while frames are still
     * refused until the engine and parameters exist.
     */
    private void startPanoramaAsync() {
        mPanoramaHandler.removeMessages(PANORAMA_MSG_START);
        mPanoramaHandler.sendEmptyMessage(PANORAMA_MSG_START);
        LogUtil.d(TAG, "current state " + "start");
        mCurrentState = 0;
        int captureOreOrientation = getCaptureOrientation();
        // For example, sensor orientation 90 and capture orientation 270 give (90 - 270 + 360) %
        // 360 = 180.
        mCaptureOrientation = (getSensorOrientation() - captureOreOrientation + 360) % 360;
        mDisplayOrientation = getDisplayOrientation();
    }

    /**
     * Runs on the panorama thread after the engine has started, and returns early if the mode has
     * closed or the session is gone.
     */
    private void startPanorama() {
        if (!mOpened || mModuleReference.getCameraCaptureSession() == null) {
            LogUtil.w(TAG, "mOpened:" + mOpened + "camera capture session" + mModuleReference.getCameraCaptureSession());
            return;
        }
        playSound(1);
        ParamsCommand openCommand = new ParamsCommand() {
            @Override
            public void execute(Object... param) {
                mModuleRequester.onPanoramaCaptureStart();
                // 3A is locked through the module executor for the length of the sweep;
                // stopPanorama unlocks it the same way.
                mModuleReference.getFeatureManager().lock3A(true);
            }
        };
        mModuleRequester.submitToModuleExecutor(openCommand);

        // Frames arrive on the preview thread; when not capturing, the newest image is acquired
        // and closed so the reader does not fill up.
        mYuvPreview.startPreviewEx((imageReaderReference)-> {
            LogUtil.i(TAG, "onImageAvailable: ");
            if(mCurrentState != 0) {
                ImageReaderReference.ImageReference reference = imageReaderReference.acquireLatestImage();
                if(reference != null) {
                    reference.close();
                }
                return;
            }
            processYuvPreview(imageReaderReference);
        }, mPanoramaPreview);
    }

    /**
     * Drops every pending message, including START and queued ATTACH messages, and places STOP at
     * the front. Frames left in the queue are drained by stopPanorama.
     */
    private void stopPanoramaAsync() {
        mPanoramaHandler.removeMessages(PANORAMA_MSG_STOP);
        mPanoramaHandler.removeCallbacksAndMessages(null);
        mPanoramaHandler.sendMessageAtFrontOfQueue(mPanoramaHandler.obtainMessage(PANORAMA_MSG_STOP));
        mModuleReference.getModuleOutput().postMessageToUi(10336, null, 0, 0);
        LogUtil.d(TAG, "current state " + "stop");
        // The state changes immediately, so processYuvPreview and the frame callback refuse new
        // work before STOP runs.
        mCurrentState = 2;
    }
    /**
     * Stops the YUV stream on the preview thread and closes any frames still queued. It then
     * resets the sweep maximum, unlocks 3A and has the engine stop between the two UI messages.
     */
    private void stopPanorama() {
        mPanoramaPreview.post(()-> mYuvPreview.stopPreview());
        while (true) {
            Camera2Image poll = mAttachImageQueue.poll();
            if (poll == null) {
                break;
            }
            poll.close();
        }
        mCurrentMaxOffsetX = 0;
        playSound(2);
        ParamsCommand openCommand = new ParamsCommand(){
            @Override
            public void execute(Object... param) {
                mModuleRequester.onPanoramaCaptureEnd();
                mModuleReference.getFeatureManager().lock3A(false);
            }
        };

        mModuleRequester.submitToModuleExecutor(openCommand);

        if(mOutputInterface != null) {
            mOutputInterface.postMessageToUi(20, null, 0, 0);
        }

        stopEngine(mPanoramaGPResultCallback);

        if(mOutputInterface != null) {
            mOutputInterface.postMessageToUi(21, null, 0, 0);
        }
    }
}
