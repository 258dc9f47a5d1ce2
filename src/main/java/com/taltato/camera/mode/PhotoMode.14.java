package com.taltato.camera.mode;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioManager;
import android.media.Image;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import com.taltato.camera.mode.QrCode.QrCodeDetectionManager;
import com.taltato.camera.mode.motion.MotionManager;
import com.taltato.camera.mode.motioncapture.MotionCaptureHelper;
import com.taltato.camera.mode.usecase.CombinationImageCapture;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.node.RawDeepDenoiseNode;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.ImageWriterReference;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.AudioFocusManager;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Only is asd on, the value is true
     */
    private boolean mAsdOn;
    /**
     * asd info text
     */
    private boolean mAsdResultText = false;
    /**
     * set asd info toast flag
     */
    private boolean mHasClearAsdResult = true;
    /**
     * detect document, set true
     */
    private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false);

    /**
     * asd scene type
     */
    private int previousSceneType;

    private boolean mFlashValueOverrideInQuickRecord = false;
    private volatile boolean mRecording;
    private MotionCaptureHelper mMotionCaptureHelper;
    private boolean mIsContinuousShooting = false;
    private boolean mHighPicSzOn;
    private boolean mShot2SeeAllowPreview = false;
    private static boolean mShutterSoundOn = true;
    private volatile long mPreviewChangedTimeStamp = -1;
    private void initImageWriter(SurfaceTexture texture) {
        synchronized (mImageWriterLock) {
            if (mImageWriter != null) {
                mImageWriter.close();
            }
            // The previous writer is closed before it is replaced so its queued images are not
            // left open. The lock is static, so all PhotoMode instances share it.
            mImageWriter = ImageWriterReference.newInstance(new Surface(texture), 5);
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

    /**
     * The null check is repeated under the lock because mImageWriter can be closed and nulled
     * concurrently by releaseImageWriter. Every image passed in is either queued or decremented
     * exactly once here, never both.
     */
    private boolean enqueueImageWriter(ImageReaderReference.ImageReference image) {
        boolean res = false;
        if (mImageWriter != null) {
            synchronized (mImageWriterLock) {
                if (mImageWriter != null) {
                    mImageWriter.queueInputImage(image);
                    res = true;
                }
            }
        }
        if (!res) {
            // should release only once
            image.decrement();
        }
        return res;
    }

    private MotionManager mMotionManager;
    private final TexturePreview mTexturePreview;
    protected YuvImageCapture mMainYuvImageCapture;
    protected YuvImageCapture mSubYuvImageCapture;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;
    protected HdrDetectionHelper mHdrDetectionHelper;
    private NightModeHelper mSuperNightHelper;
    private RawHDRHelper mRawHDRHelper;

    private SRModeHelper mSrModeHelper;
    private RawSuperResolutionHelper mRawSuperResolutionHelper;
    private boolean mSatZooming;
    private boolean mNeedCheckZoomRatio;
    public static final Object mImageWriterLock = new Object();
    private volatile ImageWriterReference mImageWriter;
    protected final RawImageCapture mMainRawImageCapture;
    protected final RawImageCapture mSubRawImageCapture;
    private boolean mIsMotionCaptureAction;
    private boolean mMaskDetected;
    private CombinationImageCapture mCombinationImageCapture;
    private final QuickVideoHandler mVideoHandler;

    /**
     * Returns true only when nothing is capturing and, if RDD dump gating is configured, the post
     * queue is empty. Motion photo, when on, must be able to take a shot, and all post tasks must
     * be collected, before the base accessibility check decides.
     */
    private boolean isCapturingStatus() {
        if (isCapturing()) {
            return false;
        }
        if (ProductConfig.sDisableShot2shotForRddDumpOpen && RawDeepDenoiseNode.isDumpOpen() && !AlgoPostTask.isQueueEmpty()) {
            LogUtil.i("PhotoMode", "return for RDD dump open disable parallel capture");
            return false;
        } else if (mMotionManager != null) {
            if (mMotionManager.isMotionPhotoOn()) {
                if (!mMotionManager.isCurrentCanTakeMotionPhoto()) {
                    return false;
                }
            }
        }
        if (!AlgoPostTask.Factory.isAllTaskCollected()) {
            return false;
        }
        return super.isCaptureAccessible();
    }

    @Override
    public boolean isUserActionAccessible() {
        return isCapturingStatus();
    }

    /**
     * True if the base mode, any main/sub raw, jpeg or yuv capture, a continuous shot, or any
     * helper is busy. A null helper counts as idle.
     */
    @Override
    public boolean isCapturing() {
        return super.isCapturing() ||
                mMainRawImageCapture.isCapturing() || mSubRawImageCapture.isCapturing()||
                mMainJpegImageCapture.isCapturing() || mSubJpegImageCapture.isCapturing() ||
                mMainYuvImageCapture.isCapturing() || mSubYuvImageCapture.isCapturing() ||
                mIsContinuousShooting ||
                (mSuperNightHelper != null && mSuperNightHelper.isCapturing()) ||
                (mSrModeHelper!=null&&mSrModeHelper.isCapturing())||
                (mRawSuperResolutionHelper!=null&&mRawSuperResolutionHelper.isCapturing())||
                (mMotionCaptureHelper!=null&&mMotionCaptureHelper.isCapturing())||
                (mRawHDRHelper!=null&&mRawHDRHelper.isCapturing())||
                (mCombinationImageCapture!=null&&mCombinationImageCapture.isCapturing());

    }

    @Override
    protected boolean isPostProcessingFull() {
        return super.isPostProcessingFull()
                || (mSuperNightHelper != null && mSuperNightHelper.isPostProcessingFull());
    }

    private boolean mSrOn;

    protected boolean isSupportQrScanning() {
        return ProductConfig.isSupportQRScanning && !mFrontCam &&
                "on".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_qrcode_key"));
    }

    private boolean isSupportDistortionCorrection() {
        return ProductConfig.isSupportDistortionCorrection;
    }

    private boolean isFrontHdrTouchEv(CaptureRequest.Builder builder) {
        return mModuleReference.getFeatureManager().getEvValue() > 0 && isFrontCam();
    }

    /**
     * Motion capture needs flash torch, on and led all off, and motion photo off.
     */
    private boolean isSupportMotionCapture() {
        String flashValue = getFlashValue();
        boolean flashOff = !flashValue.equals("torch") && !flashValue.equals("on") && !flashValue.equals("led");
        boolean motionPhotoOn = mMotionManager != null && mMotionManager.isMotionPhotoOn();
        LogUtil.d("PhotoMode", "isSupportMotionCapture : " + flashOff + "," + motionPhotoOn);
        return flashOff && !motionPhotoOn;
    }

    private boolean configPreviewSrTag(CaptureRequest.Builder previewRequestBuilder) {
        boolean isOn = isSuperResolutionOn();
        try {
            if (previewRequestBuilder != null && ProductConfig.isQCOM) {
                previewRequestBuilder.set(SettingCharacteristics.NT_SR_ENABLE, isOn ? 1 : 0);
                LogUtil.i("PhotoMode", "configPreviewSrTag: " + isOn);
                return isOn;
            }
        } catch (IllegalArgumentException e) {
            LogUtil.w("PhotoMode", "configPreviewSrTag: ", e);
        }
        return false;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        // The motion manager does not get orientation updates while a motion capture action is
        // running.
        if (mMotionManager != null && !mIsMotionCaptureAction) {
            mMotionManager.onOrientationChanged(orientation);
        }
    }

    @Override
    public void onPause() {
        LogUtil.i("PhotoMode", "onPause: ");
        super.onPause();
        // Quick video is stopped on pause so flash, shutter sound and audio focus are restored
        // before the camera goes away.
        stopQuickVideoRecording();
        mMaskDetected = false;
        if (mSuperNightHelper != null) {
            mSuperNightHelper.onPause();
        }
        if (mMotionCaptureHelper!= null) {
            mMotionCaptureHelper.onPause();
        }
        previousSceneType = -1;
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(),
                "camera_scene",0);
    }

    @Override
    public void onCameraIdWillChange(int cameraId) {
        // The algorithm policy learns the new camera id before the base class handles the change.
        AlgoPolicy.setCurrentCameraId(cameraId);
        super.onCameraIdWillChange(cameraId);
        if (mModuleReference == null) {
            return;
        }
        CameraPreference asdPreference = mModuleReference.getSettingProxy()
                .getCameraPreference("pref_asd_select_result_key");
        if (asdPreference == null) {
            LogUtil.w("PhotoMode", "onCameraIdWillChange: CameraPreference KEY_ASD_SELECT_KEY null");
            return;
        }
        String value = asdPreference.getValue();
        // A night scene result is kept across camera switches. Other results turn ASD off, and a
        // text result is reset only on the front camera or a wide-angle camera.
        if (AsdHelper.AsdSceneType.NIGHT.getTypeName().equals(value)) {
            return;
        }
        mAsdOn = false;
        if (isFrontCam() || (Utils.isWideAngleCam(cameraId)
                && (AsdHelper.AsdSceneType.TEXT.getTypeName().equals(value) || mAsdResultText))) {
            mOutputInterface.postMessageToUi(10301, true, -1, 0);
            asdPreference.resetValue();
            mModuleReference.getSettingProxy().checkPhotoRestriction("pref_camera_high_picture_size_key", "off");
        }
        mAsdResultText = false;
    }

    @Override
    public void onCameraIdChanged(int cameraId) {
        super.onCameraIdChanged(cameraId);
        // A pending delayed quick video message from before the switch is dropped.
        if (mVideoHandler.hasMessages(10010)) {
            mVideoHandler.removeMessages(10010);
        }
        mMaskDetected = false;
    }

    @Override
    public boolean isModePreCaptureReady() {
        // The delay after an EV change applies only while motion photo is on and no quick video is
        // recording.
        boolean motionPhotoOn = !mRecording && mMotionManager != null && mMotionManager.isMotionPhotoOn();
        if (motionPhotoOn) {
            // mPreviewChangedTimeStamp starts at -1, so until the first EV change the elapsed time
            // is large and the mode reports ready. For example, an EV change at 5000 ms and a
            // check at 5600 ms give 600, which is not ready until 1000 ms have passed.
            long elapsed = SystemClock.elapsedRealtime() - mPreviewChangedTimeStamp;
            boolean ready = Math.abs(elapsed) >= 1000L;
            LogUtil.d("PhotoMode", "isModePreCaptureReady: " + elapsed);
            return ready;
        }
        return true;
    }

    @Override
    public void onEvChange(int evValue, int minValue, int maxValue) {
        super.onEvChange(evValue, minValue, maxValue);
        mPreviewChangedTimeStamp = SystemClock.elapsedRealtime();
    }

    @Override
    public void onZoomChanged(float zoomRatio) {
        super.onZoomChanged(zoomRatio);
        if (mRecording) {
            AudioFocusManager.setAudioZoom(zoomRatio,isFrontCam());
        }
        CaptureRequest.Builder builder = mModuleReference.getPreviewRequestBuilder();
        // The SR tag is only rewritten when the SR state differs from what was last applied.
        // configPreviewSrTag returns false when the tag was not set, on non-QCOM devices or when
        // the key is rejected.
        if (builder != null && mSrOn != isSuperResolutionOn()) {
            mSrOn = configPreviewSrTag(builder);
        }
        // Below 1x zoom, text and document detection results are cleared unless the device
        // supports document detection on the ultra-wide. The UI is only notified when something
        // was actually cleared.
        if(zoomRatio < 1 && !ProductConfig.isSupportDetectDocUW){
            boolean isChange = false;
            if (mAsdResultText) {
                isChange = true;
                mAsdResultText = false;
            }
            if (mDocDetectionOn.get()) {
                mDocDetectionOn.set(false);
                mModuleReference.getSettingProxy().getCameraPreference("pref_asd_select_result_key").
                        resetValue();
                isChange = true;
            }
            if (isChange) {
                mOutputInterface.postMessageToUi(10301, true, -1, 0);
                mOutputInterface.postMessageToUi(10300, null, 0, 0);
                mHasClearAsdResult = true;
                previousSceneType = -1;
            }
        }
        mHdrDetectionHelper.onZoomChanged(zoomRatio);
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

        if (!mModuleReference.getSettingProxy().isLongPressContinuousShot()) {
            startQuickVideoRecording();
            return true;
        } else {
            // Continuous shot is refused while a filter, document detection, high picture size or
            // a color mode is active. In that case the UI is told and false is returned.
            if(mModuleRequester.isFilterOn() || mDocDetectionOn.get() ||
                    mHighPicSzOn || mModuleRequester.getColorModeId() != -1){
                mModuleReference.getModuleOutput().postMessageToUi(10320, null, 0, 0);
            } else {
                // The sub jpeg capture is used only on non-MTK devices below 1x zoom.
                JpegImageCapture jpegImageCapture = (ProductConfig.isMTK||getZoomRatio() >= 1.0f) ?
                         mMainJpegImageCapture : mSubJpegImageCapture;
                return jpegImageCapture.startContinuousShot(new JpegImageCapture.ContinuousShotCallback() {
                    private long mShotId = 0;
                    @Override
                    public void onContinuousShotStarted() {
                        LogUtil.i("PhotoMode", "onContinuousShotStarted: ");
                        mIsContinuousShooting = true;
                        mModuleReference.getSettingProxy()
                                .handleFlashStateChanged(201, false);
                        // All frames of one burst share this id, and only frame index 1 is flagged
                        // in the storage call.
                        mShotId = System.currentTimeMillis();
                        mModuleReference.getModuleOutput().onContinuousShotStarted();
                        playSound(3);
                    }

                    @Override
                    public void onContinuousShotStopped() {
                        LogUtil.i("PhotoMode", "onContinuousShotStopped: ");
                        mIsContinuousShooting = false;
                        mModuleReference.getModuleOutput().onContinuousShotStopped();
                        playSound(3);
                    }

                    @Override
                    public void onContinuousShotDataReceived(JpegData jpegData, int index) {
                        addPhotoToStorage(jpegData, index, mShotId, "", (index == 1));
                    }

                    @Override
                    public Surface getPreviewSurface() {
                        return mTexturePreview.getSurface();
                    }
                });
            }
        }
        return false;
    }

    /**
     * Repeated calls do nothing while already recording. Flash and shutter sound are recorded here
     * so stopQuickVideoRecording can restore them.
     */
    private synchronized void startQuickVideoRecording() {
        Log.i("PhotoMode", "startQuickVideoRecording: ");
        if (!mRecording) {
            mRecording = true;
            // Any pending 10010 message is removed first, so only one delayed message is queued.
            mVideoHandler.removeMessages(10010);
            mModuleReference.getModuleOutput().onFbVideoStared(-1, 30.0);
            playSound(1);
            mModuleReference.getSettingProxy().getCameraPreference("pref_asd_select_result_key").resetValue();
            mVideoHandler.sendEmptyMessageDelayed(10010, 500);
            mModuleRequester.set(SettingCharacteristics.NT_FASTVIDEO_RECORD, 1, false);
            mModuleRequester.updatePreview(false);
            mShutterSoundOn = "on".equals(((ListPreference) mModuleReference.getSettingProxy().getCameraPreference("pref_shutter_sound_key")).getValue());
            // Flash "on" is switched to torch for video. The flag makes stop restore "on" and
            // clear the override only in that case.
            if (TextUtils.equals("on", getFlashValue())) {
                ((ListPreference)mModuleReference.getSettingProxy()
                        .getCameraPreference("pref_camera_flashmode_key")).setValue("torch");
                mFlashValueOverrideInQuickRecord = true;
            }
            AudioFocusManager.getAudioFocus(mModuleReference.getAppContext(),this,mVideoHandler);
            AudioFocusManager.setAudioZoom(getZoomRatio(),isFrontCam());
        }
    }

    @Override
    public synchronized void onLongPressShutterButtonCanceled() {
        LogUtil.i("PhotoMode", "onLongPressShutterButtonCanceled" + mRecording);
        if (mRecording) {
            stopQuickVideoRecording();
        } else if (mMainJpegImageCapture.isPhotoLongCapturing()){
            mMainJpegImageCapture.stopContinuousShot();
        } else if (mSubJpegImageCapture.isPhotoLongCapturing()) {
            mSubJpegImageCapture.stopContinuousShot();
        }
    }

    /**
     * Audio zoom is reset to 1x before audio focus is released. mRecording is cleared last, so
     * isModePreCaptureReady and onZoomChanged still see recording until teardown ends.
     */
    private synchronized void stopQuickVideoRecording() {
        if (mRecording) {
            mVideoHandler.removeMessages(10010);
            mModuleReference.getModuleOutput().onFbVideoStopped();
            mVideoHandler.sendEmptyMessage(10011);
            mModuleRequester.set(SettingCharacteristics.NT_FASTVIDEO_RECORD, 0, false);
            mModuleRequester.updatePreview(false);
            ListPreference shutterSound = (ListPreference) mModuleReference.getSettingProxy().getCameraPreference("pref_shutter_sound_key");
            if (mShutterSoundOn) shutterSound.setValue("on");
            if(mFlashValueOverrideInQuickRecord) {
                ListPreference settingsPref = (ListPreference) mModuleReference.getSettingProxy().getCameraPreference("pref_camera_flashmode_key");
                settingsPref.setValue("on");
                settingsPref.setOverrideValue(null);
                mFlashValueOverrideInQuickRecord = false;
            }
            AudioFocusManager.setAudioZoom(1.0f,isFrontCam());
            AudioFocusManager.releaseAudioFocus();
            mRecording = false;
        }
    }

    /**
     * Converts ARGB pixels to NV21 (Y plane followed by interleaved V/U samples).
     */
    static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        int uvIndex = width * height;
        int yIndex = 0;
        int index = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = argb[index];
                int r = (pixel & 0xff0000) >> 16;
                int g = (pixel & 0xff00) >> 8;
                int b = pixel & 0xff;
                // These are integer BT.601 studio-range coefficients. For example, white
                // (255,255,255) gives y=235, u=v=128, and black gives y=16, u=v=128. Results are
                // clamped to 0..255 before the byte cast.
                int y = ((r * 66 + g * 129 + b * 25 + 128) >> 8) + 16;
                int u = ((r * -38 - g * 74 + b * 112 + 128) >> 8) + 128;
                int v = ((r * 112 - g * 94 - b * 18 + 128) >> 8) + 128;
                yuv420sp[yIndex++] = (byte) (y < 0 ? 0 : Math.min(y, 255));
                // Chroma is taken once per 2x2 block, V before U. For a 4x2 image the output holds
                // 8 Y bytes followed by 4 chroma bytes, so yuv420sp must be at least
                // width*height*3/2.
                if (row % 2 == 0 && index % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte) (v < 0 ? 0 : Math.min(v, 255));
                    yuv420sp[uvIndex++] = (byte) (u < 0 ? 0 : Math.min(u, 255));
                }
                index++;
            }
        }
    }

    /**
     * Copies the Y plane and the interleaved chroma plane of a YUV image into a QR packet,
     * reusing the given packet when its size still matches.
     */
    public static QrCodeDetectionManager.QrPacket yuvImageToQrPacket(Image image,
            QrCodeDetectionManager.QrPacket packet) {
        Image.Plane[] planes = image.getPlanes();
        planes[0].getBuffer().remaining();
        int yRowStride = planes[0].getRowStride();
        int uvRowStride = planes[1].getRowStride();
        planes[1].getBuffer().remaining();
        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = yRowStride * height;
        // Capacity is one Y region plus a chroma region of uvRowStride bytes per row for all rows.
        // For example, 1920x1080 with both strides 1920 gives ySize 2073600 and capacity 4147200.
        int capacity = uvRowStride * height + ySize;
        // The packet is reused only when capacity, width and height all match. Any change in
        // stride or size allocates a new packet, so callers must keep the returned packet, not the
        // one they passed in.
        if (packet == null || packet.getCapacity() != capacity || packet.getWidth() != width
                || packet.getHeight() != height) {
            packet = new QrCodeDetectionManager.QrPacket(capacity, width, height);
            LogUtil.d("PhotoMode", "[yuvImageToQrPacket]: create new qr packet: " + packet);
        }
        ((Buffer) packet.yuvBuffer).clear();
        packet.yuvBuffer.put(image.getPlanes()[0].getBuffer());
        ((Buffer) packet.yuvBuffer).position(ySize);
        // The V plane (planes[2]) is written starting right after the Y region, at offset ySize,
        // not after the Y buffer's actual length. Any bytes between the two stay from the clear or
        // from earlier use of a reused packet.
        packet.yuvBuffer.put(image.getPlanes()[2].getBuffer());
        ((Buffer) packet.yuvBuffer).position(0);
        return packet;
    }

    /**
     * All 8 requests are built from the same builder, which is mutated in place. These settings
     * remain on the builder after this returns.
     */
    private List<CaptureRequest> buildMotionRpsBurstCaptureRequest(CaptureRequest.Builder builder) {
        List<CaptureRequest> requests = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, 1);
            SettingCharacteristics.setPlatformMfnrRequest(builder, false);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            builder.set(SettingCharacteristics.NT_MOTION_ENABLE, 0);
            requests.add(builder.build());
        }
        return requests;
    }

    @Override
    public void handleUiMessage(int msgId, int arg, Object obj) {
        if (msgId == 10501) {
            LogUtil.d("PhotoMode", "satZooming:" + arg);
            // When SAT zooming ends, the zoom ratio is flagged to be checked again.
            boolean satZooming = arg == 1;
            mSatZooming = satZooming;
            if (!satZooming) {
                mNeedCheckZoomRatio = true;
            }
            // The vendor tag takes a byte value of 1 or 0.
            mModuleRequester.set(SettingCharacteristics.NT_SAT_ZOOM_ENABLE, (byte) (satZooming ? 1 : 0), true);
        } else if (msgId == 10504) {
            LogUtil.i("PhotoMode", "cmd ui shut down  mRecording: " + mRecording);
            if (mRecording) {
                stopQuickVideoRecording();
            }
        } else if (msgId == 10507) {
            LogUtil.d("PhotoMode", "handleUiMessage: CMD_SETTING_RESTORE");
            previousSceneType = -1;
            if (mDocDetectionOn.get()) {
                mDocDetectionOn.set(false);
            }
        }
    }

    @Override
    public boolean isModeAllowPreviewPhoto() {
        Log.i("PhotoMode","isModeAllowPreviewPhoto: "+mShot2SeeAllowPreview);
        return mShot2SeeAllowPreview;
    }
}
