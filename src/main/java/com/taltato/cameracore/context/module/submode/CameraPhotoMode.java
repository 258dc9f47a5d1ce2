/*
 * Implements still-photo capture on top of the shared capture base. It builds the session outputs:
 * preview, JPEG, an optional YUV reader and a RAW reader. It adds a RAW target to single shots
 * when the RAW preference is on, and sends filtered JPEGs to storage itself. A long shutter press
 * hands control to a continuous-shot helper chosen in onOpen, which calls back once per capture
 * and once per received JPEG. Two counters guarded by one lock track shots taken and JPEGs saved,
 * and the shot count stops the burst at the storage limit. It also drives the fill-in LED from the
 * flash preference, camera switches and the first preview frame.
 */
package com.taltato.cameracore.context.module.submode;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.feature.led.LedController;
import com.taltato.cameracore.context.module.submode.ContinuoutsShot.BurstContinuousShot;
import com.taltato.cameracore.context.module.submode.ContinuoutsShot.IContinuousShot;
import com.taltato.cameracore.context.module.submode.ContinuoutsShot.SprdContinuousShot;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.analytics.AnalyticsManager;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.RawData;
import com.taltato.common.utils.SubModeUtil;

import java.util.ArrayList;
import java.util.List;

public class CameraPhotoMode extends CameraBaseCaptureMode implements IContinuousShot.IListener {
    private static final String TAG = "CameraPhotoMode";
    public static int USE_CASE = 81;
    /**
     * Burst cap, read from the storage proxy in each onOpen; onPerCaptureDone compares the shot
     * count against it.
     */
    private int mContinuesShotMaxNum;
    /**
     * Created in onOpen and released in onClose, so the burst callbacks and onLongPress handlers
     * rely on onOpen having run first.
     */
    private IContinuousShot mContinuousShot;
    /**
     * Shots completed in the current burst. It is reset in onContinuousShotStarted and incremented
     * in onPerCaptureDone, both under mNumLock.
     */
    private volatile int mCurrentShotsNum;
    private boolean mFirstPreviewFrameArrived;
    /**
     * One-shot arm flag: configCaptureRequestBuilder sets it when a request gets the RAW target,
     * and the RAW listener clears it on the first image or on a null acquire, so later frames are
     * discarded.
     */
    private boolean mIsSaveRawFile;
    /**
     * JPEGs received in the current burst; each new value is passed to addPhotoToStorage as that
     * frame's sequence number.
     */
    private volatile int mSavedNum;
    /**
     * Guards resets and increments of both burst counters; the reads used for logging and the UI
     * happen outside it.
     */
    private final Object mNumLock = new Object();
    /**
     * Burst start time; every frame of a burst is stored with this same timestamp and it is used
     * to log the total burst duration.
     */
    private long mShutterTime = 0;
    private long mLastCaptureTime = 0;
    private long mLastDataReceivedTime = 0;
    int mNormalEV = 0;
    int mLowEV = -3;
    int mHighEV = 3;
    /**
     * Saves at most one RAW frame per armed request and closes every image it acquires.
     */
    private final ImageReader.OnImageAvailableListener mRawImageReaderListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage drops older queued images and returns the newest one, or null
            // when none is ready.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                // A null acquire also disarms the flag, so a later stray frame is not saved for
                // this request.
                CameraPhotoMode.this.mIsSaveRawFile = false;
                return;
            }
            if (!CameraPhotoMode.this.mIsSaveRawFile) {
                image.close();
                return;
            }
            // Disarm before converting, so only the first image after arming is stored.
            CameraPhotoMode.this.mIsSaveRawFile = false;
            RawData rawData = SubModeUtil.getRawData(image, null);
            // The image is closed only after getRawData has read it into RawData, because an
            // Image's buffers are no longer usable after close.
            image.close();
            CameraPhotoMode.this.addRawPhotoToStorage(rawData);
        }
    };

    public CameraPhotoMode(int mode, IModuleReference moduleManager, IModuleRequester moduleData) {
        super(mode, moduleManager, moduleData);
    }

    @Override
    public void onOpen(Bundle bundle) {
        super.onOpen(bundle);
        this.mContinuesShotMaxNum = this.mModuleReference.getStorageProxy().getBurstCountLimit();
        // On SPRD builds with ZSL support the SPRD helper is used, otherwise the generic burst
        // helper. Both get this mode as listener and the burst cap.
        if (ProductConfig.isSPRD && ProductConfig.isSupportZSL) {
            this.mContinuousShot = new SprdContinuousShot();
        } else {
            this.mContinuousShot = new BurstContinuousShot();
        }
        this.mContinuousShot.init(this, this.mContinuesShotMaxNum);
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        this.mFirstPreviewFrameArrived = true;
        // Both preference values are dereferenced with equals, so they must be non-null. A flash
        // value of "led" means fill light, and a self-timer value other than "0" counts as on.
        String flashStatus = getPreferenceValueForKey("pref_camera_flashmode_key");
        String countDownStatus = getPreferenceValueForKey("pref_camera_self_timer_key");
        LogUtil.d(TAG, "flashStatus :" + flashStatus);
        initLedController(flashStatus.equals("led"), !countDownStatus.equals("0"));
        super.onFirstPreviewFrameArrived();
    }

    @Override
    public void onClose(Bundle bundle) {
        // The helper is released before the base class closes the mode.
        this.mContinuousShot.unInit();
        super.onClose(bundle);
    }

    @Override
    public StoragePacket onJpegPictureCallback(JpegData jpegData, boolean needMirror) {
        // The JPEG goes through the filter path only when Google filter support is present and a
        // filter is on. Null is then returned because storage is handled by
        // addFilteredPhotoToStorage.
        if (!ProductConfig.isSupportGoogleFilter || !isFilterOn()) {
            return super.onJpegPictureCallback(jpegData, needMirror);
        }
        addFilteredPhotoToStorage(jpegData, getFilterId(), needMirror, isWaterMarkOn());
        return null;
    }

    @Override
    protected StoragePacket onCaptureJpegDataArrived(JpegData jpegData, boolean needMirror) {
        // A missing JPEG yields no packet instead of reaching the base handler.
        if (jpegData == null) {
            return null;
        }
        return super.onCaptureJpegDataArrived(jpegData, needMirror);
    }

    @Override
    public boolean isCaptureAccessible() {
        return super.isCaptureAccessible();
    }

    @Override
    protected void addCaptureSurface(CaptureRequest.Builder request, ImageReader.OnImageAvailableListener readerListener, Handler handler) {
        super.addCaptureSurface(request, readerListener, handler);
    }

    @Override
    protected CaptureRequest.Builder configCaptureRequestBuilder(CaptureRequest.Builder builder, ImageReader.OnImageAvailableListener readerListener, Handler handler) throws CameraAccessException, IllegalStateException {
        CaptureRequest.Builder builder2 = super.configCaptureRequestBuilder(builder, readerListener, handler);
        // The RAW target is added only for single shots with the RAW preference on; during a burst
        // isPhotoLongCapturing is true, so it is skipped.
        if (isSaveRawOn() && !isPhotoLongCapturing()) {
            ImageReader raw = this.mImageReaderManager.getRawImageReader();
            // The listener is set again on each request, so RAW callbacks run on the handler
            // passed for this capture.
            raw.setOnImageAvailableListener(this.mRawImageReaderListener, handler);
            builder2.addTarget(raw.getSurface());
            this.mIsSaveRawFile = true;
        }
        return builder2;
    }

    @Override
    protected void configReprocessCaptureBuild(CaptureRequest.Builder builder, Handler handler) {
        super.configReprocessCaptureBuild(builder, handler);
    }

    @Override
    protected void onPendingSubmitCapture() {
        super.onPendingSubmitCapture();
    }

    @Override
    public boolean onCaptureStart() {
        return super.onCaptureStart();
    }

    @Override
    public void onCaptureFail() {
        super.onCaptureFail();
    }

    @Override
    public void onCaptureEnd() {
        super.onCaptureEnd();
    }

    @Override
    public boolean onShutterButtonClick() {
        // The preview-photo permission is recomputed on every press, before the base class handles
        // the click.
        if (ProductConfig.isSupportPhotoModePreviewPhoto) {
            updatePreViewPhotoControl();
        }
        return super.onShutterButtonClick();
    }

    @Override
    public void onCameraIdWillChange(int cameraId) {
        super.onCameraIdWillChange(cameraId);
        // Once the base class has handled the change, a front camera closes the fill-in LED
        // session, and a back camera reopens and lights it when flash is "led".
        handleLedCameraIdChanged(isFrontCam());
    }

    @Override
    public void onCameraIdChanged(int cameraId) {
        // Camera switches that arrive while the mode is not open are only logged.
        if (!this.mOpened) {
            LogUtil.d(TAG, "[onCameraIdChanged], mOpened is false.");
        } else {
            super.onCameraIdChanged(cameraId);
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (!this.mOpened) {
            return;
        }
        super.onOrientationChanged(orientation);
    }

    @Override
    public boolean onLongPressShutterButton() {
        super.onLongPressShutterButton();
        // The base result is ignored. A burst starts only when filters are unsupported or the
        // filter preference is "0", and the helper accepts the start. Otherwise the output is told
        // that bursts are unsupported and false is returned.
        if ((!ProductConfig.isSupportFilter || "0".equals(getPreferenceValueForKey("pref_filter_key"))) && this.mContinuousShot.startContinuousShot()) {
            return true;
        }
        this.mModuleReference.getModuleOutput().onContinuousShotUnsupported();
        return false;
    }

    @Override
    public void onLongPressShutterButtonCanceled() {
        super.onLongPressShutterButtonCanceled();
        LogUtil.d(TAG, "[onLongPressShutterButtonCanceled]");
        this.mContinuousShot.stopContinuousShot();
    }

    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        // Scene detection and HDR changes can change whether YUV preview should run. LED handling
        // then sees every key.
        if (key.equals("pref_camera_asd_key") || key.equals("pref_hdr_d_key")) {
            updatePreviewYuv();
        }
        handleLedSharedPreferenceChanged(key, value);
    }

    private boolean needChangeAutoBestStatus() {
        // True when settings HDR is supported without ArcHDR, or when Google filter is supported
        // without auto-best inside it.
        return (!ProductConfig.isSupportArcHDR && ProductConfig.isSupportSettingHdr) || (ProductConfig.isSupportGoogleFilter && !ProductConfig.isSupportAutoBestInGoogleFilter);
    }

    private void updatePreviewYuv() {
        // YUV preview runs when AI is on, HDR is "auto" or "on", or QR scanning is supported.
        // Unlike isNeedPreviewYuv, this check does not require the local algorithms.
        if (isAIOn() || isHdrOn() || isSupportQrScanning()) {
            startYuvPreview();
        } else {
            stopYuvPreview();
        }
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
        LogUtil.i(TAG, "configOutputStream: " + previewSize);
        List<OutputConfiguration> surfaceList = new ArrayList<>();
        // Without a texture, a deferred OutputConfiguration is made from the size and
        // SurfaceTexture class, and the real surface is attached to it later.
        if (surfaceTexture == null) {
            surfaceList.add(new OutputConfiguration(previewSize, SurfaceTexture.class));
        } else {
            Surface previewSurface = new Surface(surfaceTexture);
            surfaceList.add(new OutputConfiguration(previewSurface));
        }
        // The JPEG reader is always part of the session, sized to the picture size.
        ImageReader jpegReader = this.mImageReaderManager.configJpegImageReader(pictureSize);
        surfaceList.add(new OutputConfiguration(jpegReader.getSurface()));
        if (isUseLocalHdrALgo() || isUseLocalWatermarkAlgo()) {
            // The YUV reader is sized to the largest reprocess input size when reprocessing is
            // supported, or to the picture size otherwise, and can hold mMaxYuvCaptureNumber
            // images.
            Size yuvSize = ProductConfig.isSupportReprocess ? this.mModuleReference.getSettingProxy().findMaxInputSize(35) : pictureSize;
            ImageReader yuvCaptureReader = this.mImageReaderManager.config3rdAlgorithmCaptureYuvImageReader(yuvSize, this.mMaxYuvCaptureNumber);
            surfaceList.add(new OutputConfiguration(yuvCaptureReader.getSurface()));
        }
        LogUtil.i(TAG, "getSessionSurfaces: p1=" + surfaceList);
        // The RAW reader joins the session whenever the product supports RAW, whatever the
        // preference, so configCaptureRequestBuilder can target it later without rebuilding the
        // session.
        if (ProductConfig.isSupportRawFile) {
            Size rawPictureSize = this.mModuleReference.getSettingProxy().findMaxRawPictureSize();
            ImageReader rawReader = this.mImageReaderManager.configRawImageReader(rawPictureSize);
            surfaceList.add(new OutputConfiguration(rawReader.getSurface()));
        }
        LogUtil.i(TAG, "getSessionSurfaces: p3=" + surfaceList);
        return surfaceList;
    }

    @Override
    public void onSessionConfigured(boolean needFocusUnLock) {
        super.onSessionConfigured(needFocusUnLock);
        LogUtil.d(TAG, "on module capture session configured.");
    }

    @Override
    public boolean isSupportBurstCapture() {
        // A burst is allowed only when HDR is not "on" (where settings HDR is supported), the
        // filter preference is "0" (where filters are supported), and a helper exists that reports
        // support. Any other case falls through to the message below.
        if ((!ProductConfig.isSupportSettingHdr || !"on".equals(getPreferenceValueForKey("pref_hdr_d_key"))) && (!ProductConfig.isSupportFilter || getPreferenceValueForKey("pref_filter_key").equals("0"))) {
            IContinuousShot iContinuousShot = this.mContinuousShot;
            if (iContinuousShot != null && iContinuousShot.isContinuousShotSupported()) {
                return true;
            }
        }
        // 201: toast telling the user that burst capture is unsupported
        this.mModuleReference.getModuleOutput().postMessageToUi(201, null, 0, 0);
        return false;
    }

    @Override
    public void onContinuousShotStarted() {
        LogUtil.d(TAG, "[onContinuousShotStarted]");
        // The long-capture flag is raised first, so requests built during the burst skip the RAW
        // target and YUV capture.
        this.mPhotoLongCapturing = true;
        synchronized (this.mNumLock) {
            this.mCurrentShotsNum = 0;
            this.mSavedNum = 0;
        }
        // All three timers start from one reading, so the first per-capture and per-data log
        // intervals are measured from the start of the burst.
        long currentTimeMillis = System.currentTimeMillis();
        this.mShutterTime = currentTimeMillis;
        this.mLastCaptureTime = currentTimeMillis;
        this.mLastDataReceivedTime = currentTimeMillis;
        this.mModuleReference.getModuleOutput().onContinuousShotStarted();
        AnalyticsManager.getInstance().setCameraModeName("Burst");
    }

    @Override
    public void onContinuousShotStopped() {
        // Clearing the flag lets later single shots add the RAW target and YUV capture again.
        this.mPhotoLongCapturing = false;
        LogUtil.d(TAG, "[onContinuousShotStopped] total time : " + (System.currentTimeMillis() - this.mShutterTime) + "ms");
        this.mModuleReference.getModuleOutput().onContinuousShotStopped();
        AnalyticsManager.getInstance().logPictureShotEvent();
    }

    @Override
    public boolean isPhotoLongCapturing() {
        return this.mPhotoLongCapturing;
    }

    @Override
    public boolean onPerCaptureDone() {
        // Without a module output, the shot is not counted and false is returned.
        if (this.mModuleReference == null || this.mModuleReference.getModuleOutput() == null) {
            return false;
        }
        synchronized (this.mNumLock) {
            this.mCurrentShotsNum++;
        }
        playSound();
        LogUtil.d(TAG, "continuous shot per done, num: " + this.mCurrentShotsNum + "/" + this.mContinuesShotMaxNum + ", time spent: " + (System.currentTimeMillis() - this.mLastCaptureTime) + "ms");
        this.mLastCaptureTime = System.currentTimeMillis();
        this.mModuleReference.getModuleOutput().updateContinuousShotNum(String.valueOf(this.mCurrentShotsNum));
        // True while more shots fit under the cap. For example, with a cap of 20, the 19th
        // completed shot returns true and the 20th returns false.
        return this.mCurrentShotsNum < this.mContinuesShotMaxNum;
    }

    @Override
    public void onPerDataReceived(JpegData jpegData) {
        synchronized (this.mNumLock) {
            // The saved count is the frame index given to storage. Every frame shares mShutterTime
            // and an empty description.
            this.mSavedNum++;
        }
        LogUtil.d(TAG, "continuous shot data received, num : " + this.mSavedNum + ", time = " + this.mShutterTime + ", time spent : " + (System.currentTimeMillis() - this.mLastDataReceivedTime) + "ms");
        this.mLastDataReceivedTime = System.currentTimeMillis();
        addPhotoToStorage(jpegData, this.mSavedNum, this.mShutterTime, "", false);
    }

    @Override
    public boolean onPerCaptureNoReceivedDone() {
        // A shot whose data never arrived still counts toward the cap, so the burst still ends at
        // the limit.
        return onPerCaptureDone();
    }

    @Override
    public IModuleReference getModuleReference() {
        return this.mModuleReference;
    }

    @Override
    public IModuleRequester getModuleRequester() {
        return this.mModuleRequester;
    }

    @Override
    public CaptureRequest.Builder getCaptureRequestBuilder(ImageReader.OnImageAvailableListener listener) throws CameraAccessException {
        // Each burst request is built fresh and configured like a single shot. RAW is added only
        // if isPhotoLongCapturing is false at that moment.
        return configCaptureRequestBuilder(createCaptureRequestBuilder(getCameraDevice()), listener, this.mModuleReference.getHandler());
    }

    @Override
    public void onPreCapture() {
        super.onPreCapture();
    }

    @Override
    public void onTimerCancel() {
        super.onTimerCancel();
    }

    /**
     * Stores a filtered JPEG with orientation 0, the location and secure flag from settings, and
     * the description "filter", which handlePreProcessDone matches. The thumbnail is not created
     * now and is created later only when the image is not mirrored.
     */
    protected void addFilteredPhotoToStorage(JpegData jpeg, int filterID, boolean mirror, boolean shouldHandleWaterMark) {
        StorageManagerInterface storage = this.mModuleReference.getStorageProxy();
        StoragePacket data = storage.getPhotoStoragePacket();
        data.mUri = null;
        data.mPath = null;
        data.mData = jpeg.getBytes();
        data.mDate = System.currentTimeMillis();
        data.mOrientation = 0;
        SettingContextOutInterface setting = this.mModuleReference.getSettingProxy();
        data.mLocation = setting.getCurLocation();
        data.isSecure = setting.isSecureCamera();
        data.mIsSavePreviewData = true;
        data.mDescription = "filter";
        data.mNeedCreateThumbnail = false;
        data.mFilterId = filterID;
        data.mThirdParty = isThirdParty();
        data.mPostProcessWaterMark = shouldHandleWaterMark;
        data.mPostCreateThumbnail = !mirror;
        storage.addImage(data);
    }

    /**
     * Stores one RAW frame with its pixel size and an empty description.
     */
    protected void addRawPhotoToStorage(RawData rawData) {
        StorageManagerInterface storage = this.mModuleReference.getStorageProxy();
        StoragePacket data = storage.getRawStoragePacket();
        data.mUri = null;
        data.mPath = null;
        data.mDate = System.currentTimeMillis();
        data.mDescription = "";
        data.mData = rawData.getBytes();
        data.mWidth = rawData.getWidth();
        data.mHeight = rawData.getHeight();
        storage.addImage(data);
    }

    private boolean isSaveRawOn() {
        // Needs both product RAW support and the RAW preference set to "on".
        return ProductConfig.isSupportRawFile && "on".equals(getPreferenceValueForKey("pref_raw_file_key"));
    }

    @Override
    protected boolean isNeedPreviewYuv() {
        // YUV preview is needed when a local algorithm is paired with its setting (local scene
        // detection with AI, local HDR with HDR on) or when QR scanning is supported.
        return (isUseLocalAsdALgo() && isAIOn()) || (isUseLocalHdrALgo() && isHdrOn()) || isSupportQrScanning();
    }

    private boolean isUseLocalHdrALgo() {
        return ProductConfig.isSupportLocalHDR;
    }

    private boolean isUseLocalAsdALgo() {
        return ProductConfig.isSupportLocalASD;
    }

    @Override
    protected boolean isUseLocalWatermarkAlgo() {
        return ProductConfig.isSupportLocalWater;
    }

    protected boolean isHdrActive() {
        return this.mModuleReference.getSettingProxy().isHdrActive();
    }

    protected boolean isAIOn() {
        String value = this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_asd_key");
        return value.equals("on");
    }

    protected boolean isHdrOn() {
        // HDR counts as on for both "auto" and "on". A null preference value would throw.
        return this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key").equals("auto") || this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key").equals("on");
    }

    public boolean isFlashOff() {
        return this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key").equals("off");
    }

    private void updatePreViewPhotoControl() {
        // A preview photo is allowed only when HDR is active, local HDR is supported, AI is off,
        // no filter is on and flash is "off". If any one of these fails, it is disabled.
        if (!isHdrActive() || !ProductConfig.isSupportLocalHDR || isAIOn() || isFilterOn() || !isFlashOff()) {
            this.mIsAllowPreviewPhoto = false;
        } else {
            this.mIsAllowPreviewPhoto = true;
        }
        LogUtil.d(TAG, "updatePreViewPhotoControl:mIsAllowPreviewPhoto:" + this.mIsAllowPreviewPhoto);
    }

    @Override
    protected void doCapture(CameraCaptureSession session, CaptureRequest.Builder request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
        super.doCapture(session, request, callback, handler);
    }

    @Override
    protected boolean isExecuteYuvCapture() {
        // YUV capture is used for single shots only, when local HDR is active or a local watermark
        // is on.
        return !isPhotoLongCapturing() && ((ProductConfig.isSupportLocalHDR && isHdrActive()) || (ProductConfig.isSupportLocalWater && isWaterMarkOn()));
    }

    @Override
    public void handlePreProcessDone(StoragePacket storagePacket) {
        // A "filter" packet ends a pending filter capture. With local HDR, "hdr" packets do not
        // complete the capture here. Every other packet completes it, including a "filter" packet
        // when no filter capture is pending.
        if ("filter".equals(storagePacket.mDescription) && this.mFilterCapturing) {
            this.mFilterCapturing = false;
            onCapturePhotoCompleted();
        } else if (!ProductConfig.isSupportLocalHDR || !"hdr".equals(storagePacket.mDescription)) {
            onCapturePhotoCompleted();
        }
    }

    @Override
    public void onEvChange(int ev, int lowEv, int highEv) {
    }

    @Override
    public void onPreviewCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        // ISO is taken from the latest preview result; when the result or the value is missing it
        // stays 0, so false is reported.
        boolean mIso = false;
        this.mPreviewResult = result;
        int iso = 0;
        if (this.mPreviewResult != null) {
            Object obj = this.mPreviewResult.get(CaptureResult.SENSOR_SENSITIVITY);
            if (obj != null) {
                iso = ((Integer) obj).intValue();
            }
        }
        // For example, ISO 800 or 1600 reports true, while ISO 640 reports false.
        if (iso >= 800) {
            mIso = true;
        }
        this.mModuleReference.getSettingProxy().onBrightValueChanged(mIso);
    }

    private void handleLedCameraIdChanged(boolean isCameraIdChangeFront) {
        if (isCameraIdChangeFront) {
            // On a front camera, only the fill-in LED session is closed.
            this.mModuleReference.getFeatureManager().getLedController().sendCloseSessionMessage(LedController.CAMERA_LIGHT_SCENE_FILL_IN);
            return;
        }
        if ("led".equals(getPreferenceValueForKey("pref_camera_flashmode_key"))) {
            LogUtil.d(TAG, "LedController, cameraId back ,need open session");
            this.mModuleReference.getFeatureManager().getLedController().sendOpenSessionMessage(LedController.CAMERA_LIGHT_SCENE_FILL_IN);
        }
        if ("led".equals(getPreferenceValueForKey("pref_camera_flashmode_key"))) {
            LogUtil.d(TAG, "LedController, cameraId back ,need turn on light");
            this.mModuleReference.getFeatureManager().getLedController().sendTurnOnAllLightMessage(LedController.CAMERA_LIGHT_SCENE_FILL_IN);
        }
    }

    private void initLedController(boolean flashLedStatus, boolean countDownLedStatus) {
        LogUtil.d(TAG, "LedDebug: initLedController: flashLedStatus:" + flashLedStatus + ", countDownLedStatus:" + countDownLedStatus);
        // The LED is driven only for a back camera with flash "led", which also records one
        // "led_fill_light" tracking event.
        if (!isFrontCam() && flashLedStatus) {
            this.mModuleReference.getCameraDataTracking().trackingData("led_fill_light", 1);
            this.mModuleReference.getFeatureManager().getLedController().sendOpenSessionMessage(LedController.CAMERA_LIGHT_SCENE_FILL_IN);
            this.mModuleReference.getFeatureManager().getLedController().sendTurnOnAllLightMessage(LedController.CAMERA_LIGHT_SCENE_FILL_IN);
        }
    }

    private void handleLedSharedPreferenceChanged(String key, String value) {
        // Only the flash key matters here: "led" records tracking, then opens the session and
        // lights it, and any other value closes the session.
        if (key.equals("pref_camera_flashmode_key")) {
            if (value.equals("led")) {
                LogUtil.d(TAG, "LedDebug: open LED");
                this.mModuleReference.getCameraDataTracking().trackingData("led_fill_light", 1);
                this.mModuleReference.getFeatureManager().getLedController().sendOpenSessionMessage(LedController.CAMERA_LIGHT_SCENE_FILL_IN);
                this.mModuleReference.getFeatureManager().getLedController().sendTurnOnAllLightMessage(LedController.CAMERA_LIGHT_SCENE_FILL_IN);
                return;
            }
            LogUtil.d(TAG, "LedDebug: close LED");
            this.mModuleReference.getFeatureManager().getLedController().sendCloseSessionMessage(LedController.CAMERA_LIGHT_SCENE_FILL_IN);
        }
    }
}
