/*
 * Provides the shared base for camera capture modes: it tracks whether the mode is open, capturing
 * or paused, and routes storage, settings, sound and capture-request work through the module
 * reference and requester given at construction. open runs the subclass hook onOpen before marking
 * the mode open, and close clears the open flag and the preview callbacks before onClose runs.
 * Preview results feed a brightness controller that turns high screen brightness on or off only
 * after a run of eight agreeing frames. Photo and video results become storage packets that are
 * filled in here and handed to the storage proxy.
 */
package com.taltato.cameracore.context.module.submode;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Size;
import android.view.Window;
import android.view.WindowManager;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.ImageReaderManager;
import com.taltato.cameracore.context.module.ImageWriterManager;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.glcontext.glrender.DrawFrameListener;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.Utils;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.Util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class AbstractMode implements SubModeInterface{

    private static final String TAG = "AbstractMode";
    /**
     * Open and capturing flags are volatile because they are read from camera callback threads as
     * well as the thread that opens and closes the mode.
     */
    protected volatile boolean mOpened;
    protected volatile boolean mCapturing;
    protected int mDisplayOrientation;
    protected int mCaptureOrientation;
    protected int mModeId;
    protected boolean mIsPause;
    protected IModuleRequester mModuleRequester;
    protected IModuleReference mModuleReference;
    // communicate with modulemanager/activity
    protected IModuleCallback mOutputInterface;

    protected ImageReaderManager mImageReaderManager;
    protected ImageWriterManager mImageWriterManager;
    protected boolean mDebugMode;
    protected boolean mFrontCam;
    private final long TIME_INTERVAL = 1000L;
    protected String mDebugString = "";
    /**
     * Set by onPrePause and cleared by resetPrePause; nothing in this class reads it, so it serves
     * subclasses.
     */
    protected volatile boolean prePause = false;
    private long mFrameCount;
    private long mLastTimeStamp;
    protected volatile boolean mWindowFocused = true;
    protected boolean mStreamConfigChanged;
    /**
     * Holds the window brightness from just before high brightness was turned on, so it can be put
     * back when high brightness is turned off again.
     */
    private static float RESET_BRIGHTNESS;
    private boolean isAutoBrightnessMode;
    /**
     * Static, so every mode instance shares one high-brightness state; onPause resets it to false.
     */
    public static boolean hbmStatus = false;
    /**
     * Eight-slot vote table that smooths the high-brightness decision. Each frame asking for high
     * brightness sets one slot to 1, and each frame asking against clears one, so the count of
     * ones moves by one per frame between zero and eight.
     */
    private int[] hbmTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    private float mZoomIndicatorRatio = 1.0f;
    private String[] mPhyIdByZoomIndicator;

    public AbstractMode(int modeId, IModuleReference iModuleReference, IModuleRequester iModuleRequester){
        mModeId = modeId;
        mModuleReference = iModuleReference;
        mModuleRequester = iModuleRequester;
        mOutputInterface = mModuleReference.getModuleOutput();
        mImageReaderManager = mModuleReference.getImageReaderManager();
        mImageWriterManager = mModuleReference.getImageWriterManager();
        // mModuleReference is assigned before this line, and the preference lookup depends on it.
        // Debug mode is read only once here, so changing the setting has no effect until the mode
        // is rebuilt.
        mDebugMode = "on".equals(getPreferenceValueForKey("pref_debug_setting_key"));
    }

    /**
     * any mode want to use mode second preview size can rewrite the method
     * and return true
     */
    @Override
    public boolean isModeAllowPreviewPhoto() {
        return false;
    }

    @Override
    public void setStreamConfigChanged(boolean changed) {
        LogUtil.d(TAG, "setStreamConfigChanged = " + mStreamConfigChanged);
        mStreamConfigChanged = changed;
    }

    @Override
    public boolean isStreamConfigChanged() {
        return mStreamConfigChanged;
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        // Caches the system auto-brightness setting. onPreviewCaptureCompleted only does
        // high-brightness work when this cached value is true.
        isAutoBrightnessMode = isAutoBrightnessMode();
    }

    @Override
    public void open(Bundle bundle) {
        // The subclass hook runs before mOpened is set. During onOpen, isOpened and isIdle
        // therefore still report false.
        onOpen(bundle);
        mOpened = true;
    }

    @Override
    public void close(Bundle bundle) {
        LogUtil.d(TAG, "close");
        // Cleared first so isIdle and isCaptureAccessible refuse new actions while teardown is
        // running.
        mOpened = false;
        onSaveInstanceState(bundle);
        if (mModuleRequester != null){
            // Detaches this mode's preview capture callback, use-case callbacks and draw listener
            // so later frames no longer reach a closed mode.
            mModuleRequester.registryModePreviewCaptureCallback(null, null);
            mModuleRequester.removeUseCaseCallbacks();
        }
        if (mModuleReference != null) mModuleReference.getModuleOutput().setDrawFrameListener(null);
        onClose(bundle);
    }

    @Override
    public void onCreate() {
        LogUtil.i(TAG, "onCreate: ");
    }

    @Override
    public void onOpen(Bundle bundle) {
        mDisplayOrientation = mModuleReference.getOrientation();
        // When the stream configuration is unchanged, no new first frame is expected, so the
        // first-frame work is run here instead.
        if (!isStreamConfigChanged()) {
            LogUtil.d(TAG, "simulate init first preview arrived for loading plugin...");
            onFirstPreviewFrameArrived();
        }
    }

    @Override
    public void onPause() {
        LogUtil.i(TAG, "onPause");
        mIsPause = true;
        hbmStatus = false;
        // Clears every smoothing vote so that, after resume, it takes a fresh run of frames to
        // change brightness.
        Arrays.fill(hbmTable, 0);
    }

    @Override
    public void onPrePause() {
        LogUtil.i(TAG, "onPrePause");
        prePause = true;
    }

    @Override
    public void resetPrePause(){
        LogUtil.i(TAG, "resetPrePause");
        prePause = false;
    }

    @Override
    public void onClose(Bundle bundle) {
        LogUtil.d(TAG, "onClose");
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
    }

    @Override
    public void onCameraSyncRelease() {
        LogUtil.i(TAG, "onCameraSyncRelease");
    }

    public boolean isFrontCam() {
        return mFrontCam;
    }

    @Override
    public boolean isCaptureAccessible() {
        // Capture is allowed only while the mode is open and not capturing. isUserActionAccessible
        // forwards here, so a subclass that overrides this method changes both checks.
        return isIdle();
    }

    @Override
    public boolean isUserActionAccessible() {
        return isCaptureAccessible();
    }

    @Override
    public void onZoomChanged(float zoomRatio) {
    }

    @Override
    public void onZoomIndicatorClick(float zoom) {
        mZoomIndicatorRatio = zoom;
        // Recomputes and caches the physical camera pair for the chosen ratio.
        // getPhyIdByZoomIndicator then returns this pair without recomputing it.
        mPhyIdByZoomIndicator = configPhysicalCameraIdsByZoom(zoom);
        LogUtil.d(TAG, "onZoomIndicatorClick " + zoom +  " mPhyIdByZoomIndicator:" + Arrays.toString(mPhyIdByZoomIndicator));
    }

    public float getZoomIndicatorRatio() {
        return mZoomIndicatorRatio;
    }

    public String[] getPhyIdByZoomIndicator() {
        // Computed lazily on first use from the current ratio, which starts at 1.0, and cached
        // afterwards.
        if (mPhyIdByZoomIndicator == null) {
            mPhyIdByZoomIndicator = configPhysicalCameraIdsByZoom(mZoomIndicatorRatio);
        }
        return mPhyIdByZoomIndicator;
    }

    /**
     * Picks two physical camera ids by position in the logical camera's set. With three or more
     * ids, zoom 1 gives positions 0 and 1 and zoom 2 gives positions 2 and 0. Any other zoom
     * leaves both entries null. With fewer than three ids, positions 0 and 1 are used whatever the
     * zoom, so at least two ids are needed.
     */
    private String[] configPhysicalCameraIdsByZoom(float zoom) {
        String[] phyCameraId = new String[2];
        Set<String> physicalIds = getPhysicalCameraIds();
        if (physicalIds.size() >= 3) {
            if (zoom == 1) {
                phyCameraId[0] = (String) physicalIds.toArray()[0];
                phyCameraId[1] = (String) physicalIds.toArray()[1];
            } else if (zoom == 2) {
                phyCameraId[0] = (String) physicalIds.toArray()[2];
                phyCameraId[1] = (String) physicalIds.toArray()[0];
            }
        } else {
            phyCameraId[0] = (String) physicalIds.toArray()[0];
            phyCameraId[1] = (String) physicalIds.toArray()[1];
        }
        // The new Throwable only makes the log include the current call stack; nothing is thrown.
        LogUtil.i("configurePhysical", "configurePhysical: getPhysicalCameraIds = " + physicalIds + "zoom:" + zoom + ",phy:" + Arrays.toString(phyCameraId), new Throwable());
        return phyCameraId;
    }

    @Override
    public String getPreferenceValueForKey(String key) {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey(key);
    }

    @Override
    public CameraPreference getPreferenceForKey(String key) {
        return mModuleReference.getSettingProxy().getCameraPreference(key);
    }

    @Override
    public void onPreviewStarted() {
        LogUtil.i(TAG, "onPreviewStarted: ");
    }

    @Override
    public void onCameraIdWillChange(int cameraId) {
        mFrontCam = Utils.isFrontCamera(cameraId);
    }

    @Override
    public void onCameraIdChanged(int cameraId){
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Orientation changes are ignored during a shot so the display orientation stays fixed
        // until the capture ends.
        if (mCapturing) {
            LogUtil.d(TAG, "[onOrientationChanged], shot action, return....");
            return;
        }
        if (mDisplayOrientation != orientation) mDisplayOrientation = orientation;
    }
    protected boolean isThirdParty() {
        return mModuleRequester.isThirdParty();
    }

    @Override
    public int getModeId() {
        return mModeId;
    }

    @Override
    public boolean isOpened() {
        return mOpened;
    }

    protected void configCaptureOrientation(CaptureRequest.Builder builder, int orientation) {
        builder.set(CaptureRequest.JPEG_ORIENTATION, orientation);
    }

    public int getCaptureOrientation() {
        return mModuleReference.getSettingProxy().getCaptureOrientation();
    }

    public int getSensorOrientation() {
        return mModuleReference.getSettingProxy().getSensorOrientation();
    }

    @Override
    public boolean isCapturing() {
        return mCapturing;
    }

    public boolean playSound(int action) {
        if (!mModuleReference.getSettingProxy().isShutterSoundEnabled() || mModuleReference.getSoundPlayer() == null) {
            LogUtil.d(TAG, "[playSound]: not play sound");
            return false;
        }
        mModuleReference.getSoundPlayer().play(action);
        return true;
    }

    @Override
    public boolean onLongPressShutterButton() {
        return true;
    }

    @Override
    public void onLongPressShutterButtonCanceled() {
    }

    @Override
    public void onCameraError() {
        // Ends a capture that the error interrupted and tells the requester, so the mode becomes
        // idle again instead of staying stuck in capturing.
        if (isCapturing()) {
            setCapturing(false);
            mModuleRequester.onImageCaptureEnd();
        }
    }

    @Override
    public void onThirdPartyConfirmClick() {
    }

    protected boolean isMirror() {
        return mModuleReference.getSettingProxy().isMirror();
    }

    @Override
    public String toString() {
        return "{mode: " + getClass().getName() + "@" + Integer.toHexString(hashCode()) + ", id: " + this.mModeId + "}";
    }

    @Override
    public void onPreviewCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest request, TotalCaptureResult result) {
        // Runs only when system auto-brightness was on at the first preview frame.
        if (isAutoBrightnessMode) {
            float luxIndex = SettingCharacteristics.getLuxIndex(result);
            boolean needOpenHDR = false;
            if (ProductConfig.isSupportDoubleLightSensor) {
                // On devices with a double light sensor, low lux from the preview result can call
                // for high brightness.
                needOpenHDR = isNeedOpenHBM(mModuleRequester.getCameraId(), luxIndex, result);
            }
            // The light sensor reading can also call for high brightness on its own, whenever the
            // reading is 8000 or more.
            if (!needOpenHDR && mModuleReference != null && mModuleReference.getFeatureManager().getLightSensorLuxValue() >= 8000) {
                //Sensor brightness is over 8000, open HBM
                needOpenHDR = true;
            }
            // A vote is recorded while the table can still absorb it. Brightness only changes when
            // the table is already full in the requested direction. Starting from all zeros, eight
            // requesting frames fill slots 0 to 7, and the ninth returns -1 and turns high
            // brightness on.
            int index = smoothHbm(needOpenHDR);
            if (index != -1) {
                hbmTable[index] = needOpenHDR ? 1 : 0;
            } else {
                handleHbm(needOpenHDR);
            }
        }
    }

    @Override
    public int getCaptureTemplateType(){
        return CameraDevice.TEMPLATE_PREVIEW;
    }

    @Override
    public CaptureRequest.Builder createPreviewRequestBuilder(CameraDevice cameraDevice) throws CameraAccessException{
        // The template comes from getCaptureTemplateType, so a subclass that overrides that method
        // changes the preview template too.
        return cameraDevice.createCaptureRequest(getCaptureTemplateType());
    }

    Set<String> getPhysicalCameraIds(){
        return mModuleReference.getSettingProxy().getCameraCharacteristics().getPhysicalCameraIds();
    }

    @Override
    public boolean needAFLock() {
        return false;
    }

    @Override
    public int getSessionType() {
        return SessionConfiguration.SESSION_REGULAR;
    }
    @Override
    public void onSessionConfigured(boolean isZsl){
    }

    @Override
    public void beforePreCapture(){
    }

    /**
     * Returns null when the device refuses the request, so callers must check the result before
     * using it.
     */
    protected CaptureRequest.Builder createCaptureRequestBuilder(CameraDevice cameraDevice){
        CaptureRequest.Builder requestBuilder = null;
        try {
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        } catch (CameraAccessException exp) {
            LogUtil.e(TAG, "createCaptureRequestBuild: ", exp);
        }
        return requestBuilder;
    }

    protected CaptureRequest.Builder createCaptureRequestBuilder(
            CameraDevice cameraDevice, Set<String> physicalCameraIdsSet){
        CaptureRequest.Builder requestBuilder = null;
        try {
            // Same as the single-argument version, except the builder also carries settings for
            // the given physical cameras.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE, physicalCameraIdsSet);
        } catch (CameraAccessException exp) {
            LogUtil.e(TAG, "createCaptureRequestBuild: ", exp);
        }
        return requestBuilder;
    }

    @Override
    public boolean isIdle() {
        return isOpened() && !isCapturing();
    }

    public void setCapturing(boolean isCapturing) {
        mCapturing = isCapturing;
    }

    protected int getDisplayOrientation() {
        return mModuleReference.getSettingProxy().getDisplayOrientation();
    }

    protected Location getLocation() {
        return mModuleReference.getSettingProxy().getCurLocation();
    }

    protected StoragePacket createVideoStoragePacket() {
        return mModuleReference.getStorageProxy().getVideoStoragePacket();
    }

    protected CameraDevice getCameraDevice() {
        return mModuleReference.getCameraDevice();
    }

    protected CameraCharacteristics getCameraCharacteristics() {
        return mModuleReference.getSettingProxy().getCameraCharacteristics();
    }

    protected void setPreviewCaptureCallback(CameraCaptureSession.CaptureCallback captureCallback) {
        mModuleRequester.setModeCaptureCallback(captureCallback);
    }

    protected void setPreviewDrawListener(DrawFrameListener drawFrameListener) {
        mModuleReference.getModuleOutput().setDrawFrameListener(drawFrameListener);
    }

    @Override
    public void postMessageToUi(final int what, final Object obj, final int arg) {
        mOutputInterface.postMessageToUi(what, obj, arg, -1);
    }

    protected int getWaterMarkStatus() {
        return mModuleRequester.getWaterMarkStatus();
    }

    protected float getZoomRatio() {
        return mModuleReference.getFeatureManager().getZoomRatio();
    }

    protected Rect convertZoomRatioToCropRegion(Rect rect, float zoomRatio) {
        return mModuleRequester.convertZoomRationToCropRegion(rect, zoomRatio);
    }

    protected void addVideoToStorage(Uri uri, int videoFileType, String description) {
        // Defaults to a regular video with duration -1.
        addVideoToStorage(uri, videoFileType, false, -1L, description);
    }

    protected void addVideoToStorage(Uri uri, int videoFileType, boolean isShortVideo, long duration, String description) {
        LogUtil.i(TAG, "addVideoToStorage: dur="+ duration + ",desc=" + description);
        StorageManagerInterface storageProxy = mModuleReference.getStorageProxy();
        StoragePacket videoStoragePacket = storageProxy.getVideoStoragePacket();
        // A null uri keeps whatever uri the packet from the storage proxy already holds.
        if (uri != null){
            videoStoragePacket.mUri = uri;
        }
        Utils.getFileSuffix(videoFileType);
        videoStoragePacket.mDescription = description;
        videoStoragePacket.mDate = System.currentTimeMillis();
        videoStoragePacket.mVideoDuration = duration;
        videoStoragePacket.mMimeType = Utils.getFileMimeType(videoFileType);
        // Orientation is fixed at 0 for video; location and the secure-camera flag come from the
        // current settings.
        videoStoragePacket.mOrientation = 0;
        SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        videoStoragePacket.mLocation = settingProxy.getCurLocation();
        videoStoragePacket.isSecure = settingProxy.isSecureCamera();
        videoStoragePacket.isShortVideo = isShortVideo;
        storageProxy.addVideo(videoStoragePacket);
    }

    protected StoragePacket addPhotoToStorage(JpegData packet) {
        return addPhotoToStorage(packet, 0, 0L, "", true);
    }

    protected StoragePacket addPhotoToStorage(JpegData packet, String description) {
        return addPhotoToStorage(packet, 0, 0L, description, true);
    }

    protected StoragePacket addPhotoToStorage(JpegData packet, String description, boolean updateThumbnail) {
        return addPhotoToStorage(packet, 0, 0L, description, updateThumbnail);
    }

    protected StoragePacket addPhotoToStorage(JpegData jpegData, int burstIndex, long burstId, String description, boolean updateThumbnail) {
        StorageManagerInterface storageProxy = mModuleReference.getStorageProxy();
        StoragePacket storagePacket = storageProxy.getPhotoStoragePacket();
        // Uri and path are reset to null before the packet is filled, instead of carrying over
        // whatever the packet already held.
        storagePacket.mUri = null;
        storagePacket.mPath = null;
        storagePacket.mData = jpegData.getBytes();
        storagePacket.mDate = System.currentTimeMillis();
        // Orientation is read from the EXIF data inside the JPEG bytes, not from the mode's
        // orientation fields.
        storagePacket.mOrientation = Util.getJpegExifOrientation(jpegData.getBytes());
        SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        storagePacket.mLocation = settingProxy.getCurLocation();
        storagePacket.isSecure = settingProxy.isSecureCamera();
        storagePacket.mDescription = description;
        if ("hdr".equals(description)) {
            // The post-process watermark flag is set only for "hdr" photos. It needs the HDR
            // algorithm support flag, a non-third-party caller and a positive watermark status.
            storagePacket.mPostProcessWaterMark = ProductConfig.isSupportMtkHDRAlgo && !isThirdParty() && mModuleRequester.getWaterMarkStatus() > 0;
        }
        storagePacket.mUpdateThumbnail = updateThumbnail;
        storagePacket.mNeedCreateThumbnail = updateThumbnail;
        // The short overloads pass 0 for both values, so their packets get no burst fields.
        if (burstIndex > 0 && burstId > 0) {
            storagePacket.mBurstShotIndex = burstIndex;
            storagePacket.mBurstShotId = burstId;
        }
        if (jpegData.isUltraHdrOrSnapShut()) {
            // Ultra-HDR and snapshot JPEGs are marked as not supporting P3.
            storagePacket.sSupportP3 = false;
        }
        storageProxy.addImage(storagePacket);
        return storagePacket;
    }

    @Override
    public boolean onBackPressed(){
        return false;
    }

    @Override
    public void onThirdPartyReviewFinished() {
    }
    @Override
    public void onTimerCancel() {
    }
    protected void onFpsChanged(float fps) {
        // Locale.ENGLISH keeps the decimal point a '.' on any device locale. For example, 30.0125
        // is sent as "30.01".
        mOutputInterface.postMessageToUi(10311, String.format(Locale.ENGLISH, "%.2f", fps), 0, 0);
    }

    /**
     * Measures preview frame rate only in debug mode. The first call just records a start time.
     * After that, a rate is reported each time more than 1000 ms have passed: 31 frames counted
     * over 1033 ms gives 31 * 1000 / 1033 ≈ 30.01 fps. The counter then restarts at zero.
     */
    protected void onFrameAvailable() {
        if (!mDebugMode) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        this.mFrameCount++;
        long lastTimeStamp = this.mLastTimeStamp;
        if (lastTimeStamp == 0) {
            this.mLastTimeStamp = System.currentTimeMillis();
        } else if (currentTimeMillis - lastTimeStamp > 1000) {
            onFpsChanged((((float) this.mFrameCount) * 1.0f) * 1000.0f / ((float) (currentTimeMillis - this.mLastTimeStamp)));
            this.mLastTimeStamp = currentTimeMillis;
            this.mFrameCount = 0L;
        }
    }

    @Override
    public boolean isSupportBurstCapture(){
        return false;
    }

    @Override
    public boolean isSupportTapScreenShutter() {
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mWindowFocused = hasFocus;
    }

/*-----------------------------------HBM Functions---------------------------------*/
    private boolean isNeedOpenHBM(int cameraId, float lux, TotalCaptureResult result) {
        // For a logical camera with more than one physical camera, the recommended master camera
        // index from the result replaces the given id whenever that index is non-negative.
        CameraCharacteristics cameraCharacteristics = mModuleReference.getSettingProxy().getCameraCharacteristics();
        Set<String> physicalIds = cameraCharacteristics.getPhysicalCameraIds();
        int physicalSize = physicalIds.size();
        if (physicalSize > 0 && physicalSize > 1) {
            // a logical camera reports which physical camera currently leads
            int index = SettingCharacteristics.getRecommendMasterCameraId(result);
            if (index >= 0) {
                cameraId = index;
            }
        }
        // Returns true when lux is at or below the limit for camera 0, 1 or 2 (78, 70 and 160).
        // Any other id returns false.
        if (cameraId == 0 && lux <= 78.0f) {
            return true;
        } else if (cameraId == 1 && lux <= 70.0f) {
            return true;
        } else if (cameraId == 2 && lux <= 160.0f) {
            return true;
        }

        return false;
    }

    /**
     * Changes window brightness only when the requested state differs from hbmStatus. The window
     * attributes are read on the caller's thread, but they are changed and applied on the UI
     * thread.
     */
    private void handleHbm(boolean needOpenHBM) {
        Window window = mModuleReference.getActivity().getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        if (hbmStatus != needOpenHBM) {
            if (needOpenHBM) {
                mModuleReference.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Saves the current brightness before overriding it with -1, which means
                        // no per-window override.
                        RESET_BRIGHTNESS = lp.screenBrightness;
                        lp.screenBrightness = -1;
                        window.setAttributes(lp);
                        hbmStatus = true;
                    }
                });
            } else if (!needOpenHBM && hbmStatus) {
                mModuleReference.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Puts back a saved brightness below 1. A saved value of 1 or more is
                        // replaced by -1, so the system level applies again.
                        if (RESET_BRIGHTNESS >= 1) {
                            lp.screenBrightness = -1;
                        } else {
                            lp.screenBrightness = RESET_BRIGHTNESS;
                        }
                        window.setAttributes(lp);
                        hbmStatus = false;
                    }
                });
            }
        }
    }

    /**
     * Returns the slot to update for this vote: the first 0 when high brightness is requested, or
     * the first 1 otherwise. It returns -1 when no such slot exists, meaning the table is already
     * all 1s or all 0s.
     */
    private int smoothHbm(boolean reqHbm) {
        if (reqHbm) {
            // Find first false
            for (int i = 0; i < hbmTable.length; i++) {
                if (hbmTable[i] == 0) {
                    return i;
                }
            }
        } else {
            // Find first true
            for (int i = 0; i < hbmTable.length; i++) {
                if (hbmTable[i] == 1) {
                    return i;
                }
            }
        }
        return -1;
    }

    private boolean isAutoBrightnessMode() {
        int brightnessMode = 0;
        if (mModuleReference != null) {
            try {
                // A value of 1 is Settings.System's automatic brightness mode. If the read fails,
                // the mode stays 0 and the method returns false.
                brightnessMode = Settings.System.getInt(mModuleReference.getAppContext().getContentResolver(), "screen_brightness_mode");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (brightnessMode == 1)
                return true;
        }
        return false;
    }

    @Override
    public abstract List<OutputConfiguration> configOutputStream(SurfaceTexture previewSurface, Size previewSize, Size videoSize, CaptureRequest.Builder builder);
    @Override
    public abstract void configPreview(CameraCaptureSession captureSession, CaptureRequest.Builder request, List<OutputConfiguration> outputConfigurations, SurfaceTexture surfaceTexture);
    @Override
    public InputConfiguration configInputStream(Size previewSize, Size cameraCaptureSize, CaptureRequest.Builder builder){return null;}

    @Override
    public void onPreCapture() {}

    public void onSaveInstanceState(Bundle bundle) {}



/**--------------------------ExifJpegPack-----------------------------------**/
    public static class ExifJpegPack{
        JpegData mJpegData;
        Location mLocation;
        CaptureResult mCaptureResult;
        public boolean isReady(){
            // Location is optional; only the JPEG and the capture result are required.
            return (mJpegData != null && mCaptureResult != null);
        }

        public JpegData makeExifJpeg(){
            if (isReady()){
                // Adds EXIF using the current time and 0 for the second argument. Returns null
                // until isReady is true.
                return mJpegData.addExifMessage(System.currentTimeMillis(), 0, mLocation, mCaptureResult);
            }
            return null;
        }
    }
}
