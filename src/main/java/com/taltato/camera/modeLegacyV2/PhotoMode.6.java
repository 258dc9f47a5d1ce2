package com.taltato.camera.modeLegacyV2;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Rational;

import com.bravimex.utils.exif.MakerNote;
import com.syberix.media.documentscannersdk.FmuiCropDSController;
import com.syberix.media.documentscannersdk.FmuiDSController;
import com.taltato.algolib.llhdrcapture.LowLightHdrUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.modeLegacyV2.motion.MotionManager;
import com.taltato.camera.modeLegacyV2.motioncapture.MotionCaptureHelper;
import com.taltato.camera.modeLegacyV2.usecase.MMFRawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.JpegImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.media.camera.yuv.YuvUtil;
import java.util.ArrayList;
import java.util.List;

public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {
    private YuvImage mAnalysisBuffer;
    private FmuiCropDSController mCropDSController;
    private FmuiDSController mDSController;
    private DecodeHandler mDecodeHandler;
    private HandlerThread mHandlerThread;
    private boolean mHighPicSzOn;
    private volatile PreviewHandler mPreviewHandler;
    private int mPreviewHeight;
    private int mPreviewWidth;
    private volatile boolean mRecording;
    private int[] mRgbData;
    private byte[] mScanPreviewBuffer;
    private Point[] mScanResult;
    private final Object sDocScanLock = new Object();
    private boolean mDocDetectionOn = false;
    private boolean mIsContinuousShooting = false;
    private boolean mShot2SeeAllowPreview = false;
    private boolean hdrDetectResult = false;
    private int previousSceneType;
    private MotionManager mMotionManager;
    private final TexturePreview mTexturePreview;
    protected YuvImageCapture mMainYuvImageCapture;
    protected YuvImageCapture mSubYuvImageCapture;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;
    private NightModeHelper mSuperNightHelper;
    private RawHDRHelper mRawHDRHelper;
    protected final RawImageCapture mMainRawImageCapture;
    protected final RawImageCapture mSubRawImageCapture;
    private MotionCaptureHelper mMotionCaptureHelper;
    private final QuickVideoHandler mVideoHandler;
    private RawSuperResolutionHelper mRawSuperResolutionHelper;
    private SRModeHelper mSrModeHelper;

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
            switch (msg.what) {
                case 10001:
                    scanPreviewData();
                    break;
                case 10002:
                    try {
                        // Clearing the flag first makes this handler drop every message still
                        // queued behind the quit request.
                        isRunnable = false;
                        mHandlerThread.getLooper().quit();
                        mHandlerThread = null;
                        mDSController.destroy();
                        mDSController = null;
                    } catch (Exception e) {
                        LogUtil.e("PhotoMode", "DecodeHandlerThread quit failed");
                    }
                    break;
            }
        }
    }

    private void handleMotionPhotoJpegReady(int quality, MakerNote makerNote, StringBuilder debugDesc,
                                            String cameraId, JpegData[] jpegs, CaptureResult result, Bitmap previewThumbnail, String debugMsg) {
        // Only the first JPEG gets EXIF data and is handed to the motion manager.
        JpegData jpegData = jpegs[0];
        jpegData.addExifMessage(System.currentTimeMillis(), 0, false,
                mModuleReference.getSettingProxy().getCurLocation(), result, makerNote.build());

        // One storage packet is kept per camera id and created on first use.
        StoragePacket packet = mStorageMap.get(cameraId);
        if (packet == null) {
            packet = createPhotoStoragePacket();
            mStorageMap.put(cameraId, packet);
            LogUtil.i("PhotoMode", "onShutterButtonClick: mStorageMap.put=" + mStorageMap);
        }
        // This must be set before the packet reaches the motion manager.
        packet.sSupportP3 = false;
        mMotionManager.onCaptureDataArrivedWithLivePhoto(packet, jpegData, quality);
        addPhotoToStorage(cameraId, jpegs, null, debugDesc.toString(), -1, quality, previewThumbnail, debugMsg);
        mShot2SeeAllowPreview = false;
    }

    private boolean isContinuousShotOrRecording() {
        return mRecording || mIsContinuousShooting;
    }

    /**
     * The one-element array acts as a mutable flag. Clearing it makes the tips get hidden only
     * once per capture.
     */
    private void checkIfHideCaptureTips(boolean[] isHDRMode) {
        if (isHDRMode[0]) {
            mOutputInterface.postMessageToUi(10335, null, 0, 0);
            mOutputInterface.postMessageToUi(10304, false, 0, 0);
            isHDRMode[0] = false;
        }
    }

    private void applySRCaptureRequest(CaptureRequest.Builder builder, int isZoom) {
        try {
            builder.set(SettingCharacteristics.NT_SR_ENABLE, isZoom);
        } catch (IllegalArgumentException e) {
            LogUtil.e("PhotoMode", "onShutterButtonClick: NT_SR_ENABLE tag not exist");
        }
    }

    private StringBuilder getDebugDesc(CaptureRequest.Builder builder, StringBuilder debugDesc, boolean isMfnrEnable) {
        Integer sceneMode = builder.get(CaptureRequest.CONTROL_SCENE_MODE);
        Integer noiseMode = builder.get(CaptureRequest.NOISE_REDUCTION_MODE);
        Integer isRemosaic = builder.get(SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY);
        Integer nightSceneKey = builder.get(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY);
        // The separator is added whenever the text is non-empty, so it is left trailing when none
        // of the tags below match.
        if (debugDesc.length() > 0) {
            debugDesc.append("_");
        }
        // Remosaic takes precedence over HDR, and HDR over MFNR. Only one tag is appended.
        if (isRemosaic != null && isRemosaic == 1) {
            debugDesc.append("Remosaic");
        } else if (isMfnrEnable || (nightSceneKey != null
                && nightSceneKey == SettingCharacteristics.NightSceneMode.LLHDR.ordinal())) {
            debugDesc.append("HDR");
        } else if (noiseMode != null && noiseMode == CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY) {
            debugDesc.append("MFNR");
        }
        return debugDesc;
    }

    // One base request followed by one request per LLHDR exposure step
    private List<CaptureRequest> buildLLHDRBurstCaptureRequest(CaptureRequest.Builder builder,
                                                               CaptureResult result,
                                                               int lowerEV) {
        List<CaptureRequest> listRequests = new ArrayList<>();
        // Precondition: the builder must already carry an exposure compensation value, because it
        // is unboxed to int here.
        int evCompensate = builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        // ZSL stays on for the base frame only when no exposure compensation is applied. The
        // bracketed frames below always turn it off.
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, evCompensate == 0);
        LogUtil.d("PhotoMode", "MFNR Touch ev value :" + evCompensate);
        LogUtil.d("PhotoMode", "LLHDRDebug ZSL Enable :" + builder.get(CaptureRequest.CONTROL_ENABLE_ZSL));
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        MMFRawImageCapture.BuilderList(builder, result, listRequests);
        // The same builder is reused across iterations, so every key that must differ from the
        // base frame is set again before each add. The result is one base request plus three
        // bracketed requests, four in all.
        for (int i = 0; i < 3; ++i) {
            // This is the same characteristic on every pass. Its numerator must be non-zero.
            Rational rational = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            // The EV offset from LowLightHdrUtil is turned into compensation steps by multiplying
            // by the step's denominator before dividing by its numerator. With a 1/3 EV step, an
            // entry of 2 gives 2 * 3 / 1 = 6 steps on top of the user's value. Integer division
            // truncates when the step's numerator is not 1.
            int value = (lowerEV == 2)? evCompensate + LowLightHdrUtil.ev_array_text_uw[i] * rational.getDenominator() / rational.getNumerator():
                    evCompensate + LowLightHdrUtil.ev_array_text[i] * rational.getDenominator()  / rational.getNumerator();
            LogUtil.i("PhotoMode", "LLHDR applyRealParameters: , value" + value);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
            builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
            MMFRawImageCapture.BuilderList(builder, result, listRequests);
        }
        return listRequests;
    }

    private boolean isSuperResolutionOn() {
        // Super resolution needs rear camera, a zoom of at least 2.0x, and the high picture size
        // setting off.
        return ProductConfig.isSupportSuperResolution
                && !isFrontCam() && getZoomRatio() >= 2.0f && !mHighPicSzOn;
    }

    protected String getHDRValue() {
        return this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key");
    }

    protected String getAsdValue() {
        return this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_asd_key");
    }

    protected String getFlashValue() {
        return this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key");
    }

    protected String getMotionPhotoValue() {
        return this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_live_photo_key");
    }

    protected String getAsdSelectValue() {
        return this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_asd_select_result_key");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // -1 means no scene type has been received yet.
        previousSceneType = -1;// no scene type received yet
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mOutputInterface.postMessageToUi(10300, null, 0, 0);
        mModuleReference.getSettingProxy().checkPhotoRestriction("pref_camera_high_picture_size_key", "off");

        if (mVideoHandler.hasMessages(10010)) {
            mVideoHandler.removeMessages(10010);
        }

        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            synchronized (this) {
                mModuleReference.getImageWriterManager().closeReprocessPreviewWriter();
                // Teardown runs on the decode thread. The reference is dropped right away, so no
                // further scan requests are sent.
                if (mDecodeHandler != null) {
                    mDecodeHandler.sendEmptyMessage(10002);
                    mDecodeHandler = null;
                }
                if (mPreviewHandler != null) {
                    final PreviewHandler handler = mPreviewHandler;
                    // Message 2 is queued before quitSafely so it is still delivered. quitSafely
                    // only discards messages due later.
                    handler.sendEmptyMessage(2);
                    handler.getLooper().quitSafely();
                    try {
                        // Wait for the preview thread to finish, so that no preview work runs
                        // after the size fields are reset below.
                        handler.getLooper().getThread().join();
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
            LogUtil.i("PhotoMode", "onDestroy: MotionManager = null");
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

        if (ProductConfig.isSupportLLHDR) {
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
        if (ProductConfig.isSupportModeCameraSyncRelease) {
            synchronized (this) {
                mModuleReference.getImageWriterManager().closeReprocessPreviewWriter();
                // The decode thread is torn down only when the camera is not open.
                if (mDecodeHandler != null && !mOpened) {
                    mDecodeHandler.sendEmptyMessage(10002);
                    mDecodeHandler = null;
                }
                if (mPreviewHandler != null) {
                    PreviewHandler handler = mPreviewHandler;
                    // Pending preview work is dropped first, so message 2 is the only thing left
                    // to run.
                    handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessage(2);
                    // While the camera is still open, the preview thread is kept alive and only
                    // receives message 2.
                    if (!mOpened) {
                        LogUtil.d("PhotoMode", "quite preview handler");
                        handler.getLooper().quitSafely();
                        try {
                            handler.getLooper().getThread().join();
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
    }
    /**
     * Threads and controllers are created only if absent, so repeated calls reuse them. The
     * preview size and HDR detection result are always reset.
     */
    private void init() {
        LogUtil.i("PhotoMode", "init");
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("document bitmap thread");
            mHandlerThread.start();
            mDecodeHandler = new DecodeHandler(mHandlerThread.getLooper());
        } else {
            // The decode thread is being reused, so a pending teardown request must not shut it
            // down after init.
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
            HandlerThread thread = new HandlerThread("PreviewThread");
            thread.start();
            mPreviewHandler = new PreviewHandler(thread.getLooper());
        }
        // The size is 0 until a preview frame reports its dimensions.
        mPreviewWidth = 0;
        mPreviewHeight = 0;
        hdrDetectResult = false;
    }

    private void scanPreviewData() {
        // A scan can arrive after release or before any frame was stored. Such a scan is skipped.
        if (mAnalysisBuffer == null || mDSController == null) {
            LogUtil.i("PhotoMode", "documentMode has release");
            return;
        }
        final boolean loggable = Log.isLoggable("PhotoMode", Log.DEBUG);
        if (loggable) {
            LogUtil.i("PhotoMode", "start scan");
        }

        if (mScanPreviewBuffer == null) {
            // A 256x256 NV21 frame needs 256 * 256 * 3 / 2 = 98304 bytes. This buffer holds 131072
            // and is reused for every scan.
            mScanPreviewBuffer = new byte[256 * 256 * 2];
        }
        if (mRgbData == null) {
            // One ARGB int per pixel, 65536 in total, allocated once and reused.
            mRgbData = new int[256 * 256];
        }

        // Downscale the preview frame to 256x256 before running the document scanner
        YuvUtil.scaleNV21Data(mAnalysisBuffer.getYuvData(), mAnalysisBuffer.getWidth(), mAnalysisBuffer.getHeight(),
                mScanPreviewBuffer, 256, 256);
        com.taltato.camera.ui.utils.Utils.I420toARGB(mScanPreviewBuffer, 256, 256, mRgbData);

        Point[] points = null;
        // The controller is read again under the lock, so the null check above cannot be relied on
        // alone.
        synchronized (sDocScanLock) {
            if (mDSController != null) {
                points = mDSController.documentScan(mRgbData, 256, 256, mPreviewWidth, mPreviewHeight);
            }
        }
        if (points != null) {
            boolean found = hasFoundDocument(points, mPreviewWidth, mPreviewHeight, loggable);
            if (LogUtil.isLoggable(2)) LogUtil.v("PhotoMode", "scanPreviewData: found = " + found);
            // Points are kept only when hasFoundDocument accepts them. Otherwise the stored result
            // is cleared.
            mScanResult = found ? points : null;
            // The format is "x1xy1,x2xy2,...". It stays empty when no document was found.
            StringBuilder sb = new StringBuilder();
            if (mScanResult != null) {
                for (int i = 0; i < points.length; i++) {
                    sb.append(points[i].x).append("x").append(points[i].y);
                    if (i < points.length - 1) {
                        sb.append(",");
                    }
                }
            }
            if (mDocDetectionOn) {
                mOutputInterface.postMessageToUi(10300, sb.toString(), found ? 1 : 0, 0);
            } else {
                // With detection off, the same clearing message as in onDestroy is posted, even if
                // a document was found.
                mOutputInterface.postMessageToUi(10300, null, 0, 0);
            }
        } else {
            LogUtil.i("PhotoMode", "scan bitmap failed");
            mOutputInterface.postMessageToUi(10300, null, 0, 0);
        }
    }

}
