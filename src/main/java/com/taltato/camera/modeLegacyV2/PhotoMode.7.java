package com.taltato.camera.modeLegacyV2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import com.syberix.media.documentscannersdk.FmuiCropDSController;
import com.syberix.media.documentscannersdk.FmuiDSController;
import com.taltato.camera.modeLegacyV2.motion.MotionManager;
import com.taltato.camera.modeLegacyV2.motioncapture.MotionCaptureHelper;
import com.taltato.cameracore.context.module.usecaseV2.JpegImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.ImageWriterReference;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.AudioFocusManager;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.Util;

import java.io.ByteArrayOutputStream;

public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {
    private static boolean mShutterSoundOn = true;
    private FmuiDSController mDSController;
    private FmuiCropDSController mCropDSController;
    private boolean mShot2SeeAllowPreview = false;
    private final QuickVideoHandler mVideoHandler;

    private MotionManager mMotionManager;

    private boolean mSrOn;

    private NightModeHelper mSuperNightHelper;
    private RawHDRHelper mRawHDRHelper;
    private RawSuperResolutionHelper mRawSuperResolutionHelper;
    private SRModeHelper mSrModeHelper;
    private MotionCaptureHelper mMotionCaptureHelper;
    private final TexturePreview mTexturePreview;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;
    protected YuvImageCapture mMainYuvImageCapture;
    protected YuvImageCapture mSubYuvImageCapture;
    protected HdrDetectionHelper mHdrDetectionHelper;
    protected final RawImageCapture mMainRawImageCapture;
    protected final RawImageCapture mSubRawImageCapture;
    public static final Object mImageWriterLock = new Object();

    private int mPreviewWidth;
    private int mPreviewHeight;
    private Point[] mScanResult;
    private final Object sDocScanLock = new Object();
    private boolean mDocDetectionOn = false;

    private boolean mFlashValueOverrideInQuickRecord = false;
    private boolean mIsMotionCaptureAction;
    private boolean mMaskDetected;

    /**
     * Finds the document corners in a bitmap that has already been rotated upright. If the scan on
     * the bitmap finds nothing, it falls back to the last preview scan result, scaled to the
     * bitmap. Returns null when neither source has a result.
     */
    public Point[] scanDocument(Bitmap bitmap, int rotation) {
        Point[] scanResult;
        // documentScan calls go through sDocScanLock, so only one scan runs on the controller at a
        // time.
        synchronized (sDocScanLock) {
            scanResult = mDSController != null ? mDSController.documentScan(bitmap) : null;
        }
        boolean result = scanResult != null && hasFoundDocument(scanResult,
                bitmap.getWidth(), bitmap.getHeight(), true);
        // Fall back to the preview scan result, mapped onto the rotated bitmap
        if (!result && mScanResult != null) {
            scanResult = new Point[mScanResult.length];
            Point targetImage = new Point(bitmap.getWidth(), bitmap.getHeight());
            // For 90 and 270 the preview axes are swapped against the bitmap. Example: a 1600x1200
            // preview and a 2400x3200 bitmap at rotation 90 give varX = 2400/1200 = 2 and varY =
            // 3200/1600 = 2.
            float varX = ((float)targetImage.x) /
                    (rotation != 0 && rotation != 180 ? mPreviewHeight : mPreviewWidth);
            float varY = ((float)targetImage.y) /
                    (rotation != 0 && rotation != 180 ? mPreviewWidth : mPreviewHeight);
            // For rotations 90, 180 and 270, mScanResult must hold exactly four corners, because
            // its indices are taken modulo 4.
            for (int i = 0; i < mScanResult.length; i++) {
                if (rotation == 0) {
                    scanResult[i] = new Point((int) (mScanResult[i].x * varX),
                            (int) (mScanResult[i].y * varY));
                } else if (rotation == 90) {
                    // Slot i takes corner (i+3)%4, rotated so that x = width - y*varX and y =
                    // x*varY. Shifting the index keeps the corner order the same as in the
                    // rotation 0 case.
                    int orderRef = (i + 3) % 4;
                    scanResult[i] = new Point((int) (bitmap.getWidth() - mScanResult[orderRef].y * varX),
                            (int) (mScanResult[orderRef].x * varY));
                } else if (rotation == 180) {
                    // Mirrors the point on both axes and stores it two slots away. This reverses
                    // the corner order that a 180 degree turn would otherwise produce.
                    int orderRef = (i + 2) % 4;
                    scanResult[orderRef] = new Point((int) (bitmap.getWidth() - mScanResult[i].x * varX),
                            (int) (bitmap.getHeight() - mScanResult[i].y * varY));
                } else if (rotation == 270) {
                    // Slot (i+2)%4 takes corner (i+3)%4, which is always the next slot's source.
                    // Here x = y*varX and y = height - x*varY.
                    int orderRef = (i + 3) % 4;
                    int destRef = (i + 2) % 4;
                    scanResult[destRef] = new Point((int) (mScanResult[orderRef].y * varX),
                            (int) (bitmap.getHeight() - mScanResult[orderRef].x *varY));
                }
            }
        } else if (!result) {
            scanResult = null;
        }
        return scanResult;
    }

    public Bitmap cropDocumentBitmap(Bitmap bitmap, Point[] scanResult) {
        return mCropDSController.documentCrop(bitmap, scanResult);
    }

    /**
     * A point counts as found when it is not on an image edge coordinate. If every point is 0 or
     * the full width/height, the scan only returned the frame and no document. An empty array
     * gives false.
     */
    private boolean hasFoundDocument(Point[] array, int imageWidth, int imageHeight,
                                     boolean onlyFindOne){
        boolean hasFound = false;
        for (Point point : array) {
            if (LogUtil.isLoggable(Log.VERBOSE)) {
                LogUtil.v("PhotoMode", "scan finish, result is " + point);
            }
            if((point.x != 0 && point.x != imageWidth) || (point.y != 0 && point.y != imageHeight)){
                hasFound = true;
                // Only onlyFindOne false stops at the first hit. With true, the loop goes on so
                // every point is logged, but the result is the same either way.
                if (!onlyFindOne) {
                    break;
                }
            }
        }
        return hasFound;
    }

    private byte[] saveDocDetectionImage(JpegData data) {
        byte[] imagedata = data.getBytes();
        Bitmap bitmap = BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length);
        int degree = Util.getJpegExifOrientation(imagedata);
        if(degree != 0) {
            // Rotating first keeps the scan and crop coordinates in upright space. The same degree
            // is passed on so the preview fallback maps to it.
            bitmap = BitmapUtils.rotateBitmap(bitmap, degree, true);
        }
        Point[] point = scanDocument(bitmap, degree);
        if(point != null) {
            bitmap = cropDocumentBitmap(bitmap, point);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // compress writes a new JPEG without the old EXIF orientation, which is correct here
        // because the bitmap is already upright.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] array = stream.toByteArray();
        return array;
    }

    @Override
    public boolean onLongPressShutterButton() {
        LogUtil.i("PhotoMode", "onLongPressShutterButton" + mRecording);
        if (!isOpened()) {
            return false;
        }
        if (mRecording) {
            LogUtil.e("PhotoMode", "[onLongPressShutterButton], last record not stopped!");
            return false;
        }
        // judge whether can continuous shooting or not
        if (mModuleReference.getSettingProxy().isLongPressContinuousShot()) {
            // A burst is refused while a filter, document detection or high picture size is
            // active. In that case the UI gets 10320 and no quick video starts either.
            if (!mModuleRequester.isFilterOn() && !mDocDetectionOn && !mHighPicSzOn) {
                // Zoom below 1.0 uses the sub camera's capture path.
                final JpegImageCapture capture = getZoomRatio() >= 1.0f ? mMainJpegImageCapture :
                        mSubJpegImageCapture;
                return capture.startContinuousShot(new JpegImageCapture.ContinuousShotCallback() {
                    private long mShotId;

                    @Override
                    public void onContinuousShotStarted() {
                        LogUtil.i("PhotoMode", "onContinuousShotStarted: ");
                        mIsContinuousShooting = true;
                        mModuleReference.getSettingProxy().handleFlashStateChanged(201, false);
                        // One id per burst, so every frame of the same burst is stored under it.
                        mShotId = System.currentTimeMillis();
                        mModuleReference.getModuleOutput().onContinuousShotStarted();
                        PhotoMode.this.playSound(3);
                    }

                    @Override
                    public void onContinuousShotStopped() {
                        LogUtil.i("PhotoMode", "onContinuousShotStopped: ");
                        mIsContinuousShooting = false;
                        mModuleReference.getModuleOutput().onContinuousShotStopped();
                        PhotoMode.this.playSound(3);
                    }

                    @Override
                    public void onContinuousShotDataReceived(JpegData data, int orderNo) {
                        // The last argument is true only for the first frame, orderNo 1.
                        addPhotoToStorage(data, orderNo, mShotId, "",
                                orderNo == 1);
                    }

                    @Override
                    public Surface getPreviewSurface() {
                        return mTexturePreview.getSurface();
                    }
                });
            } else {
                mModuleReference.getModuleOutput().postMessageToUi(
                        10320, null, 0, 0);
                return false;
            }
        }
        // Quick video is reached only when long-press continuous shot is turned off.
        startQuickVideoRecording();
        return true;
    }

    private synchronized void startQuickVideoRecording() {
        Log.i("PhotoMode", "startQuickVideoRecording: ");
        // The mRecording guard makes repeated calls do nothing until stopQuickVideoRecording
        // clears it.
        if (!mRecording) {
            mRecording = true;
            // Removing any pending 10010 before re-posting it keeps at most one delayed 10010
            // queued.
            if (mVideoHandler.hasMessages(10010)) {
                mVideoHandler.removeMessages(10010);
            }
            mModuleReference.getModuleOutput().onFbVideoStared(-1L, 30.0);
            playSound(1);
            CameraPreference cameraPreference = mModuleReference.getSettingProxy()
                    .getCameraPreference("pref_asd_select_result_key");
            cameraPreference.resetValue();
            mVideoHandler.sendEmptyMessageDelayed(10010, 500L);
            mModuleRequester.set(SettingCharacteristics.NT_FASTVIDEO_RECORD, 1, false);
            mModuleRequester.updatePreview(false);
            CharSequence currentValue = ((ListPreference) mModuleReference.getSettingProxy()
                    .getCameraPreference("pref_shutter_sound_key")).getValue();
            // Kept in a static field so stopQuickVideoRecording can restore the shutter sound
            // setting.
            mShutterSoundOn = "on".equals(currentValue) ? true : false;
            // Flash "on" has no effect during video, so it is switched to torch. The flag makes
            // the stop path undo this change only.
            if (TextUtils.equals("on", getFlashValue())) {
                ((ListPreference) mModuleReference.getSettingProxy()
                        .getCameraPreference("pref_camera_flashmode_key"))
                        .setValue("torch");
                mFlashValueOverrideInQuickRecord = true;
            }
            AudioFocusManager.getAudioFocus(
                    mModuleReference.getAppContext(), this, mVideoHandler);
            AudioFocusManager.setAudioZoom(getZoomRatio(), isFrontCam());
        }
    }

    @Override
    public synchronized void onLongPressShutterButtonCanceled() {
        LogUtil.i("PhotoMode", "onLongPressShutterButtonCanceled" + mRecording);
        // Priority order: quick video first, then the main burst, then the sub burst. At most one
        // of them is stopped per call.
        if (mRecording) {
            stopQuickVideoRecording();
        } else if (mMainJpegImageCapture.isPhotoLongCapturing()) {
            mMainJpegImageCapture.stopContinuousShot();
        } else if (mSubJpegImageCapture.isPhotoLongCapturing()) {
            mSubJpegImageCapture.stopContinuousShot();
        }
    }

    private synchronized void stopQuickVideoRecording() {
        if (mRecording) {
            if (mVideoHandler.hasMessages(10010)) {
                mVideoHandler.removeMessages(10010);
            }
            mModuleReference.getModuleOutput().onFbVideoStopped();
            // mRecording is cleared only at the end, so a second call during teardown still sees
            // recording as active.
            mVideoHandler.sendEmptyMessage(10011);
            // stop quick recording by set it to 0
            mModuleRequester.set(SettingCharacteristics.NT_FASTVIDEO_RECORD, 0, false);
            mModuleRequester.updatePreview(false);
            // recover shutter sound.
            ListPreference pref = (ListPreference) mModuleReference.getSettingProxy()
                    .getCameraPreference("pref_shutter_sound_key");
            if (mShutterSoundOn) {
                pref.setValue("on");
            }
            //For recover override value of quick recording disable.
            if (mFlashValueOverrideInQuickRecord) {
                ((ListPreference) mModuleReference.getSettingProxy()
                        .getCameraPreference("pref_camera_flashmode_key")).setOverrideValue(null);
                mFlashValueOverrideInQuickRecord = false;
            }
            // Audio zoom goes back to 1x before audio focus is released.
            AudioFocusManager.setAudioZoom(1f, isFrontCam());
            AudioFocusManager.releaseAudioFocus();
            mRecording = false;
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        // Orientation is not forwarded while a motion capture action is in progress.
        if (mMotionManager != null && !mIsMotionCaptureAction) {
            mMotionManager.onOrientationChanged(orientation);
        }
    }

    @Override
    public boolean isCapturing() {
        if (super.isCapturing() || mMainRawImageCapture.isCapturing()
                || mSubRawImageCapture.isCapturing() || mMainJpegImageCapture.isCapturing()
                || mSubJpegImageCapture.isCapturing() || mMainYuvImageCapture.isCapturing()
                || mSubYuvImageCapture.isCapturing() || mIsContinuousShooting) {
            return true;
        }
        if (mSuperNightHelper != null && mSuperNightHelper.isCapturing()) {
            return true;
        }
        if (mSrModeHelper != null && mSrModeHelper.isCapturing()) {
            return true;
        }
        if (mRawSuperResolutionHelper != null && mRawSuperResolutionHelper.isCapturing()) {
            return true;
        }
        if (mMotionCaptureHelper != null && mMotionCaptureHelper.isCapturing()) {
            return true;
        }
        if (mRawHDRHelper != null && mRawHDRHelper.isCapturing()) {
            return true;
        }
        return false;
    }

    @Override
    public void onZoomChanged(float zoomRatio) {
        super.onZoomChanged(zoomRatio);
        if (mRecording) {
            AudioFocusManager.setAudioZoom(zoomRatio, isFrontCam());
        }
        CaptureRequest.Builder builder = mModuleReference.getPreviewRequestBuilder();
        if (builder != null) {
            // Only touches the request when the cached state differs from the current one. A
            // failed set leaves mSrOn false, so the next zoom change tries again.
            if (mSrOn != isSuperResolutionOn()) {
                mSrOn = configPreviewSrTag(builder);
            }
        }
        mHdrDetectionHelper.onZoomChanged(zoomRatio);
    }

    private boolean configPreviewSrTag(CaptureRequest.Builder builder) {
        final boolean isSrOn = isSuperResolutionOn();
        try {
            if (null != builder) {
                builder.set(SettingCharacteristics.NT_SR_ENABLE, isSrOn ? 1 : 0);
                LogUtil.i("PhotoMode", "configPreviewSrTag: " + isSrOn);
                return isSrOn;
            }
        } catch (IllegalArgumentException ex) {
            LogUtil.w("PhotoMode", "configPreviewSrTag: ", ex);
        }
        return false;
    }

    protected boolean isSupportQrScanning() {
        return ProductConfig.isSupportQRScanning
                && !mFrontCam
                && "on".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_qrcode_key"));
    }

    @Override
    public void onPause() {
        LogUtil.i("PhotoMode", "onPause: ");
        super.onPause();
        // Ends any quick recording so that torch, shutter sound and audio focus are restored
        // before the mode pauses.
        stopQuickVideoRecording();
        mMaskDetected = false;
        if (mSuperNightHelper != null) {
            mSuperNightHelper.onPause();
        }
        if (mMotionCaptureHelper != null) {
            mMotionCaptureHelper.onPause();
        }
        // -1 means no earlier scene is remembered after a pause.
        previousSceneType = -1;
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(),
                "camera_scene", 0);
    }

    @Override
    public void onCameraIdWillChange(int cameraId) {
        super.onCameraIdWillChange(cameraId);
        if (mModuleReference == null) {
            return;
        }
        CameraPreference p = mModuleReference.getSettingProxy()
                .getCameraPreference("pref_asd_select_result_key");
        if (p == null) {
            LogUtil.w("PhotoMode", "onCameraIdWillChange: CameraPreference KEY_ASD_SELECT_KEY null");
            return;
        }
        String current = p.getValue();
        // A night ASD result is kept across a camera switch. Nothing below it is reset in that
        // case.
        if (AsdHelper.AsdSceneType.NIGHT.getTypeName().equals(current)) {
            return;
        }
        mAsdOn = false;
        String textTypeName = AsdHelper.AsdSceneType.TEXT.getTypeName();

        // The text scene is dropped when moving to the front or wide-angle camera, and high
        // picture size is switched off with it.
        if (isFrontCam() || (Utils.isWideAngleCam(cameraId) && (textTypeName.equals(current) || mAsdResultText))) {
            mOutputInterface.postMessageToUi(10301, true, -1, 0);
            p.resetValue();
            mModuleReference.getSettingProxy().checkPhotoRestriction("pref_camera_high_picture_size_key",
                    "off");
        }
        mAsdResultText = false;
    }

    @Override
    public void onCameraIdChanged(int cameraId) {
        super.onCameraIdChanged(cameraId);
        // Drops a pending 10010 left over from the previous camera.
        if (mVideoHandler.hasMessages(10010)) {
            mVideoHandler.removeMessages(10010);
        }
        mMaskDetected = false;
    }

    @Override
    public boolean isModeAllowPreviewPhoto() {
        Log.i("PhotoMode", "isModeAllowPreviewPhoto: " + mShot2SeeAllowPreview);
        return mShot2SeeAllowPreview;
    }

    private volatile ImageWriterReference mImageWriter;

    /**
     * Any existing writer is closed before it is replaced, under the same lock that enqueue and
     * release use.
     */
    private void initImageWriter(SurfaceTexture surface) {
        synchronized (mImageWriterLock) {
            if (mImageWriter != null) {
                mImageWriter.close();
            }
            //We have 5 Active buffer.
            mImageWriter = ImageWriterReference.newInstance(new Surface(surface), 5);
        }
    }

    private void releaseImageWriter() {
        synchronized (mImageWriterLock) {
            if (mImageWriter != null) {
                mImageWriter.close();
                mImageWriter = null;
            }
        }
    }

    private boolean enqueueImageWriter(ImageReaderReference.ImageReference imageReference) {
        // The volatile read skips the lock when there is no writer. The check is repeated inside
        // the lock because releaseImageWriter may clear the writer in between.
        if (mImageWriter != null) {
            synchronized (mImageWriterLock) {
                if (mImageWriter != null) {
                    mImageWriter.queueInputImage(imageReference);
                    return true;
                }
            }
        }
        // Only an image that was not queued is decremented here.
        imageReference.decrement();
        return false;
    }

    private volatile boolean mRecording;
    private boolean mAsdOn;
    private boolean mAsdResultText = false;
    private boolean mHighPicSzOn;

    private boolean mIsContinuousShooting = false;

    private volatile long mPreviewChangedTimeStamp = -1;
    private int previousSceneType;

    @Override
    public boolean isModePreCaptureReady() {
        boolean isMotionCapture = !mRecording && mMotionManager != null && mMotionManager.isMotionPhotoOn();
        // While motion photo is on, capture waits 2000 ms after the last EV change. Example: EV
        // changed at 10000 ms, so capture is not ready at 11500 and is ready from 12000. The
        // initial -1 makes the difference large, so capture is ready from the start.
        boolean ready = !isMotionCapture ||
                Math.abs(SystemClock.elapsedRealtime() - mPreviewChangedTimeStamp) >= 2000;
        return ready;
    }

    @Override
    public void onEvChange(int evvalue, int evmin, int evmax) {
        super.onEvChange(evvalue, evmin, evmax);
        mPreviewChangedTimeStamp = SystemClock.elapsedRealtime();
    }

    @Override
    public boolean isUserActionAccessible() {
        boolean sync = super.isUserActionAccessible();
        // User actions are blocked only while motion photo is on and a motion capture is running.
        return sync && (mMotionManager == null || !mMotionManager.isMotionPhotoOn() || !mMotionManager.isMotionCapturing());
    }
}
