package com.taltato.camera.mode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Rational;
import com.syberix.media.documentscannersdk.FmuiCropDSController;
import com.syberix.media.documentscannersdk.FmuiDSController;
import com.taltato.algolib.llhdrcapture.LowLightHdrUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.mode.motion.MotionManager;
import com.taltato.camera.mode.motioncapture.MotionCaptureHelper;
import com.taltato.camera.mode.usecase.MMFRawImageCapture;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.Util;
import com.taltato.common.utils.VendorTagUtil;
import com.taltato.media.camera.yuv.YuvUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhotoMode extends AbstractModeImpl implements
        AudioManager.OnAudioFocusChangeListener {

    /**
     * This guards every documentScan call on mDSController.
     */
    private final Object sDocScanLock = new Object();
    private FmuiDSController mDSController;
    private FmuiCropDSController mCropDSController;
    private Point[] mScanResult;
    private byte[] mScanPreviewBuffer;
    private int[] mRgbData;
    private DecodeHandler mDecodeHandler;
    // bitmap decode handler thread
    private HandlerThread mHandlerThread;
    /**
     * The handler is created and cleared on teardown paths while other threads read it, hence
     * volatile.
     */
    private volatile PreviewHandler mPreviewHandler;
    private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false);
    private boolean mIsContinuousShooting = false;
    private boolean hdrDetectResult = false;
    private volatile boolean mIsStillInPhotoMode;
    private int previousSceneType;
    private int mNightCheckDetectScene;
    private int mBeautyLevel;
    private boolean mHighPicSzOn;

    protected TotalCaptureResult mPreviewResult;

    // helper
    protected HdrDetectionHelper mHdrDetectionHelper;
    private RawHDRHelper mRawHDRHelper;
    private MotionCaptureHelper mMotionCaptureHelper;
    private RawSuperResolutionHelper mRawSuperResolutionHelper;

    private volatile boolean mRecording;

    private int mPreviewWidth, mPreviewHeight;
    private YuvImage mAnalysisBuffer;

    // motion photo
    private MotionManager mMotionManager;

    private NightModeHelper mSuperNightHelper;

    // super resolution
    private SRModeHelper mSrModeHelper;

    // use cases
    private final TexturePreview mTexturePreview;
    protected YuvImageCapture mMainYuvImageCapture;
    protected YuvImageCapture mSubYuvImageCapture;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;
    protected final RawImageCapture mMainRawImageCapture;
    protected final RawImageCapture mSubRawImageCapture;

    private final QuickVideoHandler mVideoHandler;

    /**
     * Handles release of the document scanner on the bitmap decode thread.
     */
    private final class DecodeHandler extends Handler {
        private boolean isRunnable = true;

        DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!isRunnable) {
                return;
            }
            super.handleMessage(msg);
            // release message
            if (msg.what == 10002) {
                try {
                    // Once released, the handler ignores every later message, because the thread
                    // and controller are gone.
                    isRunnable = false;
                    mHandlerThread.getLooper().quit();
                    mHandlerThread = null;
                    mDSController.destroy();
                    mDSController = null;
                } catch (Exception e) {
                    LogUtil.e("PhotoMode", "DecodeHandlerThread quit failed");
                }
            }
        }
    }

    private CaptureDataTrackingInfo getCommonCaptureDataTrackingInfo() {
        CaptureDataTrackingInfo info = new CaptureDataTrackingInfo();
        info.setCameraId(mModuleReference.getSettingProxy().getCameraId());
        info.setModeId(mModeId);
        info.setFilterId(mModuleRequester.getFilterId());
        info.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        info.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        info.setWaterMarkStatus(getWaterMarkStatus());
        info.setBeautyLevel(mBeautyLevel);
        info.setBokehLevel(-1);
        if (mPreviewResult != null) {
            float cct = VendorTagUtil.getWbColorTemperatureValue(mPreviewResult);
            int iso = mPreviewResult.get(CaptureResult.SENSOR_SENSITIVITY);
            info.setCct(cct);
            info.setIso(iso);
            info.setIr(SettingCharacteristics.getIR(mPreviewResult));
            info.setLuxIndex(SettingCharacteristics.getLuxIndex(mPreviewResult));
            Face[] faces = mPreviewResult.get(CaptureResult.STATISTICS_FACES);
            // Face statistics may be absent, and then the face count is left unset.
            if (faces != null) {
                info.setFaceNum(faces.length);
            }
        }
        info.setHdrStatus(isHdr() ? 1 : 0);
        info.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        // Index 0 of getExpPercent is the over-exposed share and index 1 the under-exposed share.
        info.setOverExp(mHdrDetectionHelper.getExpPercent()[0]);
        info.setUnderExp(mHdrDetectionHelper.getExpPercent()[1]);
        info.setIs50Mp(mHighPicSzOn ? 1 : 0);
        info.setIsLivePhoto(isLivePhotoOn() ? 1 : 0);
        return info;
    }

    /**
     * decide use low light shot.
     */
    public boolean isLLS() {
        // Low light shot is never used with live photo, while recording or on the front camera. It
        // also needs a detected scene index of at least 18.
        return !isLivePhotoOn() && !mRecording && !isFrontCam() &&
                SettingCharacteristics.isLLSEnable(mPreviewResult, mModuleRequester.getCameraId(), mModeId)
                && mNightCheckDetectScene >= 18; // night scene index
    }

    /**
     * decide whether MFNR is enabled: off while super resolution is on, unless recording.
     */
    public boolean isMFNREnable() {
        return !isSuperResolutionOn() || mRecording;
    }

    /**
     * decide use Live Photo
     * @return Live Photo is true
     */
    public boolean isLivePhotoOn() {
        return mMotionManager != null && mMotionManager.isMotionPhotoOn() && !mRecording;
    }

    public boolean isHdr() {
        // HDR counts as active only with no exposure compensation, and never with live photo or
        // recording.
        return mModuleReference.getSettingProxy().isHdrActive() && !isLivePhotoOn() && !mRecording &&
                mModuleReference.getFeatureManager().getEvValue() == 0;
    }

    private boolean isContinuousShotOrRecording() {
        return mRecording || mIsContinuousShooting;
    }

    private void applySRCaptureRequest(CaptureRequest.Builder builder, int isSrEnable) {
        try {
            // If the vendor tag is missing, the error is logged and the capture goes ahead without
            // it.
            builder.set(SettingCharacteristics.NT_SR_ENABLE, isSrEnable);
        } catch (IllegalArgumentException e) {
            LogUtil.e("PhotoMode", "onShutterButtonClick: NT_SR_ENABLE tag not exist");
        }
    }

    private List<CaptureRequest> buildLLHDRBurstCaptureRequest(CaptureRequest.Builder builder, CaptureResult previewResult, int postSetIdKey) {
        ArrayList<CaptureRequest> requestList = new ArrayList<>();
        int evIndex = builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        // Zero shutter lag is used only for the base frame and only without compensation. The
        // bracketed frames below always turn it off.
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, (evIndex == 0));
        LogUtil.d("PhotoMode", "MFNR Touch ev value :" + evIndex);
        LogUtil.d("PhotoMode", "LLHDRDebug ZSL Enable :" + builder.get(CaptureRequest.CONTROL_ENABLE_ZSL));

        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
        // request at the current ev value first
        MMFRawImageCapture.BuilderList(builder, previewResult, requestList);

        // The burst is the base frame plus three bracketed ones. Each pass resets control and
        // scene mode, because the builder is shared and would otherwise carry earlier values.
        for (int i = 0; i < 3; i++) {
            Rational evStep = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            // A postSetIdKey of 2 selects ev_array_text_uw.
            int evs = (postSetIdKey == 2 ?  LowLightHdrUtil.ev_array_text_uw[i] :  LowLightHdrUtil.ev_array_text[i]);
            // The table value is converted into compensation steps and added to the current index;
            // integer division truncates. For example, a value of 2 with a step of 1/3 gives 2 * 3
            // / 1 = 6 steps. With evIndex -1 the request uses 5.
            int ev = evs * evStep.getDenominator() / evStep.getNumerator() + evIndex;
            LogUtil.i("PhotoMode", "LLHDR " + "applyRealParameters: " + ", value" + ev);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                    SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
            SettingCharacteristics.setNoiseReduction(builder, false);
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
            MMFRawImageCapture.BuilderList(builder, previewResult, requestList);
        }
        return requestList;
    }


    // super resolution
    private boolean isSuperResolutionOn() {
        // Super resolution needs product support, the rear camera, zoom of at least 2.0 and the
        // high picture size off.
        return ProductConfig.isSupportSuperResolution
                && !isFrontCam() && getZoomRatio() >= 2.0f && !mHighPicSzOn;
    }

    protected String getHDRValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_hdr_d_key");
    }

    protected String getAsdValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_camera_asd_key");
    }

    protected String getFlashValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_camera_flashmode_key");
    }

    protected String getMotionPhotoValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_live_photo_key");
    }

    protected String getAsdSelectValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_asd_select_result_key");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Starting at -1 means the first detected scene always counts as a change.
        previousSceneType = -1;
        init();

    }

    @Override
    public void onClose(Bundle extra) {
        super.onClose(extra);
        // This is cleared first, so work still running sees that the mode has left.
        mIsStillInPhotoMode = false;
        AlgoPostTask.releaseAllAlgo("close");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mOutputInterface.postMessageToUi(10300, null, 0, 0);

        mModuleReference.getSettingProxy().checkPhotoRestriction(
                "pref_camera_high_picture_size_key", "off");

        if (mVideoHandler.hasMessages(10010)) {
            mVideoHandler.removeMessages(10010);
        }

        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            // This is the same lock as onCameraSyncRelease, so the two teardown paths never run
            // together.
            synchronized (this) {
                mModuleReference.getImageWriterManager().closeReprocessPreviewWriter();

                if (mDecodeHandler != null) {
                    mDecodeHandler.sendEmptyMessage(10002);
                    mDecodeHandler = null;
                }

                if (mPreviewHandler != null) {
                    // Message 2 is queued before quitSafely, so it still runs. The join then waits
                    // until the preview thread has drained, and only after that is the handler
                    // dropped.
                    mPreviewHandler.sendEmptyMessage(2);
                    mPreviewHandler.getLooper().quitSafely();
                    try {
                        mPreviewHandler.getLooper().getThread().join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mPreviewWidth = 0;
                mPreviewHeight = 0;
                mPreviewHandler = null;
            }
        }

        if (mMotionManager != null) {
            mMotionManager.release();
            LogUtil.i("PhotoMode","onDestroy: MotionManager = null");
        }
        if (mSuperNightHelper != null) {
            mSuperNightHelper.release();
        }
        if (mRawHDRHelper != null) {
            mRawHDRHelper.release();
            mRawHDRHelper = null;
        }
        if (mMainRawImageCapture != null) {
            mMainRawImageCapture.release();
        }
        if (mSubRawImageCapture != null) {
            mSubRawImageCapture.release();
        }
        if (mSrModeHelper != null) {
            mSrModeHelper.release();
        }

        if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(16)) {
            CapturePostProcessingCenter.getInstance().unloadAsync(13);
        }
        if (mRawSuperResolutionHelper != null) {
            mRawSuperResolutionHelper.release();
        }
        if (mMotionCaptureHelper != null) {
            mMotionCaptureHelper.release();
        }
        mTexturePreview.release();
        if (mMainYuvImageCapture != null) {
            mMainYuvImageCapture.release();
        }
        if (mSubYuvImageCapture != null) {
            mSubYuvImageCapture.release();
        }
        mMainJpegImageCapture.release();
        mSubJpegImageCapture.release();
    }

    @Override
    public void onCameraSyncRelease() {
        super.onCameraSyncRelease();
        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            return;
        }
        synchronized (this) {
            mModuleReference.getImageWriterManager().closeReprocessPreviewWriter();

            // While the mode is open the decode thread is kept. Only a closed mode releases it.
            if (mDecodeHandler != null && !mOpened) {
                mDecodeHandler.sendEmptyMessage(10002);
                mDecodeHandler = null;
            }

            if (mPreviewHandler != null) {
                // Pending preview work is dropped before message 2 is sent, so message 2 is the
                // last item handled.
                mPreviewHandler.removeCallbacksAndMessages(null);
                mPreviewHandler.sendEmptyMessage(2);
                if (!mOpened) {
                    LogUtil.d("PhotoMode", "quite preview handler");
                    mPreviewHandler.getLooper().quitSafely();
                    try {
                        mPreviewHandler.getLooper().getThread().join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mPreviewHandler = null;
                    mPreviewWidth = 0;
                    mPreviewHeight = 0;
                }
            }

        }
    }

    private void init() {
        LogUtil.i("PhotoMode", "init");
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("document bitmap thread");
            mHandlerThread.start();
            mDecodeHandler = new DecodeHandler(mHandlerThread.getLooper());
        } else {
            // When the thread is reused, a pending release message must be cancelled. Otherwise it
            // would quit the thread and destroy the controller just created or kept.
            mDecodeHandler.removeMessages(10002);
        }
        if (mDSController == null) {
            mDSController = new FmuiDSController();
            mDSController.initDSController(mModuleReference.getActivity());
        }
        if (mCropDSController == null) {
            mCropDSController = new FmuiCropDSController();
            mCropDSController.initController();
        }
        if (mPreviewHandler == null) {
            HandlerThread previewThread = new HandlerThread("PreviewThread");
            previewThread.start();
            mPreviewHandler = new PreviewHandler(previewThread.getLooper());
        }
        mPreviewWidth = 0;
        mPreviewHeight = 0;
        hdrDetectResult = false;

    }

    private void scanPreviewData() {
        if (mAnalysisBuffer == null || mDSController == null) {
            LogUtil.i("PhotoMode", "documentMode has release");
            return;
        }
        boolean performance = Log.isLoggable("PhotoMode", Log.DEBUG);
        if (performance) {
            LogUtil.i("PhotoMode", "start scan");
        }
        if (mScanPreviewBuffer == null) {
            // The buffers are allocated once and reused on every scan. This one allows two bytes
            // per pixel, more than the 1.5 a 256x256 NV21 frame needs.
            mScanPreviewBuffer = new byte[256 * 256 * 2];
        }
        if (mRgbData == null) {
            mRgbData = new int[256 * 256];
        }
        YuvUtil.scaleNV21Data(mAnalysisBuffer.getYuvData(), mAnalysisBuffer.getWidth(), mAnalysisBuffer.getHeight(),
                mScanPreviewBuffer, 256, 256);
        com.taltato.camera.ui.utils.Utils.I420toARGB(mScanPreviewBuffer, 256, 256, mRgbData);

        Point[] documentResult;
        synchronized (sDocScanLock) {
            // The document is scanned on the 256x256 copy, and the preview size is passed along
            // with it. The lock makes this call and the one in scanDocument use mDSController one
            // at a time.
            documentResult = mDSController.documentScan(mRgbData, 256, 256, mPreviewWidth, mPreviewHeight);
        }
        if (documentResult != null) {
            boolean found = hasFoundDocument(documentResult, mPreviewWidth, mPreviewHeight, performance);

            if (LogUtil.isLoggable(2)) {
                LogUtil.v("PhotoMode", "scanPreviewData: found = " + found);
            }


            // The latest preview result is kept so that scanDocument can fall back to it. Clearing
            // it on a miss stops stale corners from being used.
            if (found) {
                mScanResult = documentResult;
            } else {
                mScanResult = null;
            }

            StringBuilder pointStr = new StringBuilder();
            if (mScanResult != null) {
                Point[] result = documentResult;
                for (int i = 0; i < result.length; i++) {
                    pointStr.append(result[i].x).append("x").append(result[i].y);
                    if (i < result.length -1) {
                        pointStr.append(",");
                    }
                }
            }
            // With detection off the UI still gets message 10300, but with null points and a zero
            // flag.
            if (mDocDetectionOn.get()) {
                mOutputInterface.postMessageToUi(10300,
                        pointStr.toString() , found ? 1 : 0, 0);
            } else {
                mOutputInterface.postMessageToUi(10300, null, 0, 0);
            }

        } else {
            LogUtil.i("PhotoMode", "scan bitmap failed");
            mOutputInterface.postMessageToUi(10300, null, 0, 0);
        }

    }

    public Point[] scanDocument(Bitmap bitmap, int rotation) {
        Point[] scanResult;
        synchronized (sDocScanLock) {
            scanResult = mDSController.documentScan(bitmap);
        }
        // When the full-size scan finds no edge, the last corners found on preview are scaled into
        // bitmap space instead. If preview found none either, null is returned and the caller
        // skips cropping.
        if (!hasFoundDocument(scanResult, bitmap.getWidth(), bitmap.getHeight(), true)) {
            if (mScanResult != null) {
                scanResult = new Point[mScanResult.length];

                // Get window size of bitmap, expressed as x and y
                Point windowSize = new Point(bitmap.getWidth(), bitmap.getHeight());

                // The bitmap has already been turned upright, so for 90 and 270 the preview width
                // and height swap roles. For example, with a 1440x1080 preview and a 3000x4000
                // bitmap, ratioWidth = 3000 / 1080 ≈ 2.78 and ratioHeight = 4000 / 1440 ≈ 2.78.
                float ratioWidth = windowSize.x / (float) ((rotation == 0 || rotation == 180) ? mPreviewWidth : mPreviewHeight);
                float ratioHeight = windowSize.y / (float) ((rotation == 0 || rotation == 180) ? mPreviewHeight : mPreviewWidth);

                for (int i = 0; i < mScanResult.length; i++) {
                    if (rotation == 0) {
                        scanResult[i] = new Point((int) (mScanResult[i].x * ratioWidth), (int) (mScanResult[i].y * ratioHeight));
                    } else if (rotation == 90) {
                        // For 90 degrees corner i is taken from preview corner (i + 3) % 4, so
                        // corner 0 reads corner 3. Its x becomes width - y * ratioWidth and its y
                        // becomes x * ratioHeight. The modulo-4 indexing here and below assumes
                        // mScanResult holds four corners.
                        int index = (i + 3) % 4;

                        scanResult[i] = new Point((int) (bitmap.getWidth() - mScanResult[index].y * ratioWidth),
                                (int) (mScanResult[index].x * ratioHeight));
                    } else if (rotation == 180) {
                        // For 180 degrees each corner is mirrored in both axes and lands two slots
                        // further on, keeping the corner order. For example, a 1000x800 bitmap
                        // with ratios of 1 maps preview point (100, 50) to (900, 750).
                        scanResult[(i + 2) % 4] = new Point((int) (bitmap.getWidth() - mScanResult[i].x * ratioWidth), (int) (bitmap.getHeight() - mScanResult[i].y * ratioHeight));
                    } else if (rotation == 270) {
                        // For 270 degrees the source corner is shifted by three and the target
                        // slot by two. Together they give the inverse of the 90-degree mapping.
                        int index = (i + 3) % 4;
                        scanResult[(i + 2) % 4] =
                                new Point((int) (mScanResult[index].y * ratioWidth), (int) (bitmap.getHeight() - mScanResult[index].x * ratioHeight));
                    }
                }
            } else {
                scanResult = null;
            }
        }
        return scanResult;
    }

    public Bitmap cropDocumentBitmap(Bitmap bitmap, Point[] p) {
        return mCropDSController.documentCrop(bitmap, p);
    }

    private boolean hasFoundDocument(Point[] result, int width, int height, boolean verbose) {
        boolean found = false;
        Point[] scanResult = result;
        for (Point point : scanResult) {
            if (LogUtil.isLoggable(2)) {
                LogUtil.v("PhotoMode", "scan finish, result is " + point);
            }
            // a point on the bitmap's corners means no document edge there
            if ((point.x == 0 || point.x == width) && (point.y == 0 || point.y == height)) {
                continue;
            }
            found = true;
            if (!verbose) {
                break;
            }
        }
        return found;
    }
    private byte[] saveDocDetectionImage(JpegData jpegData) {
        byte[] data = jpegData.getBytes();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        int rotation = Util.getJpegExifOrientation(data);
        // The pixels are turned upright here, so scanDocument gets the same rotation to map
        // preview corners into this frame. The re-encoded JPEG needs no orientation tag.
        if (rotation != 0) {
            bitmap = BitmapUtils.rotateBitmap(bitmap, rotation, true);
        }
        Point[] scanResult = scanDocument(bitmap, rotation);
        if (scanResult != null) {
            bitmap = cropDocumentBitmap(bitmap, scanResult);
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The crop is re-encoded at full quality.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        data = byteArrayOutputStream.toByteArray();

        return data;
    }

}
