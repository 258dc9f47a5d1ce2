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
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.node.RawDeepDenoiseNode;
import com.taltato.cameracore.context.module.usecase.DownstreamYuvPreview;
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

/**
 * Photo mode that takes single shots and, on long press, either a continuous shot or a quick
 * video, depending on a setting.
 */
public class NcfPhotoMode extends AbstractModeImpl
                    implements AudioManager.OnAudioFocusChangeListener {

        /**
         * Static, so the saved shutter sound state is shared by all instances. It is written when
         * quick recording starts and read when it stops.
         */
        private static boolean mShutterSoundOn = true;
        /**
         * Public and static, so every instance and any outside caller share this lock. It guards
         * creation, queueing and release of mImageWriter.
         */
        public static final Object mImageWriterLock = new Object();
        private boolean mAsdOn;
        private CombinationImageCapture mCombinationImageCapture;
        private boolean mHighPicSzOn;
        private volatile ImageWriterReference mImageWriter;
        private boolean mIsMotionCaptureAction;
        private boolean mMaskDetected;
        private volatile PreviewHandler mPreviewHandler;
        private volatile boolean mRecording;
        private boolean mSrOn;
        private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false);
        private boolean mFlashValueOverrideInQuickRecord = false;
        private boolean mIsContinuousShooting = false;
        private boolean mShot2SeeAllowPreview = false;
        private int previousSceneType;
        private boolean mSatZooming;
        private boolean mNeedCheckZoomRatio;
        private MotionManager mMotionManager;
        private final TexturePreview mTexturePreview;
        private final DownstreamYuvPreview mTeleViewHelperPreview;
        protected YuvImageCapture mMainYuvImageCapture;
        protected YuvImageCapture mSubYuvImageCapture;
        private final JpegImageCapture mMainJpegImageCapture;
        private final JpegImageCapture mSubJpegImageCapture;
        protected HdrDetectionHelper mHdrDetectionHelper;
        protected NightModeHelper mSuperNightHelper;
        protected final RawImageCapture mMainRawImageCapture;
        protected final RawImageCapture mSubRawImageCapture;
        private MotionCaptureHelper mMotionCaptureHelper;
        private final QuickVideoHandler mVideoHandler;

        @Override
        public boolean onLongPressShutterButton() {
            LogUtil.i("NcfPhotoMode", "onLongPressShutterButton" + mRecording);
            if (!isOpened()) {
                return false;
            }
            if (mRecording) {
                LogUtil.e("NcfPhotoMode", "[onLongPressShutterButton], last record not stopped!");
                return false;
            }

            // The long-press setting chooses between quick video recording and continuous shot.
            if (!mModuleReference.getSettingProxy().isLongPressContinuousShot()) {
                startQuickVideoRecording();
                return true;
            }

            // Continuous shot is refused while a filter, document detection, high picture size or
            // a color mode (any id other than -1) is active. Message 10320 is posted instead.
            if (mModuleRequester.isFilterOn() || mDocDetectionOn.get() || mHighPicSzOn
                    || mModuleRequester.getColorModeId() != -1) {
                mModuleReference.getModuleOutput().postMessageToUi(10320, null, 0, 0);
                return false;
            }

            JpegImageCapture useCase = null;
            // MTK always uses the main capture. Elsewhere, zoom below 1.0 uses the sub capture.
            if (ProductConfig.isMTK || getZoomRatio() >= 1.0f) {
                useCase = mMainJpegImageCapture;
            } else {
                useCase = mSubJpegImageCapture;
            }
            JpegImageCapture.ContinuousShotCallback mCallback = new JpegImageCapture.ContinuousShotCallback() {
                private long mShotId;

                @Override
                public void onContinuousShotStarted() {
                    LogUtil.i("NcfPhotoMode", "onContinuousShotStarted: ");
                    mIsContinuousShooting = true;
                    mModuleReference.getSettingProxy().handleFlashStateChanged(201,
                            false);

                    // Shot id shared by all jpegs of this continuous shot.
                    mShotId = System.currentTimeMillis();
                    mModuleReference.getModuleOutput().onContinuousShotStarted();
                    playSound(3);
                }

                @Override
                public void onContinuousShotStopped() {
                    LogUtil.i("NcfPhotoMode", "onContinuousShotStopped: ");
                    mIsContinuousShooting = false;
                    mModuleReference.getModuleOutput().onContinuousShotStopped();
                    playSound(3);
                }

                @Override
                public void onContinuousShotDataReceived(JpegData jpegData, int totalPhotosCount) {
                    // The last argument is true only for the first photo of the burst.
                    addPhotoToStorage(jpegData, totalPhotosCount, mShotId,
                            "", totalPhotosCount == 1);
                }

                @Override
                public Surface getPreviewSurface() {
                    return mTexturePreview.getSurface();
                }
            };

            return useCase.startContinuousShot(mCallback);
        }

        /**
         * Synchronized and guarded by mRecording, so a second start while recording does nothing.
         * mRecording is set before any side effect and is cleared only at the end of
         * stopQuickVideoRecording.
         */
        private synchronized void startQuickVideoRecording() {
            Log.i("NcfPhotoMode", "startQuickVideoRecording: ");

            if (mRecording) {
                return;
            }
            mRecording = true;

            // Removing 10010 first keeps at most one delayed 10010 pending. It fires 500 ms after
            // start unless a stop or a camera id change removes it.
            mVideoHandler.removeMessages(10010);
            mModuleReference.getModuleOutput().onFbVideoStared(-1L, 30.0);
            playSound(1);
            mModuleReference.getSettingProxy()
                    .getCameraPreference("pref_asd_select_result_key").resetValue();

            mVideoHandler.sendEmptyMessageDelayed(10010, 500L);

            mModuleRequester.set(SettingCharacteristics.NT_FASTVIDEO_RECORD, 1, false);
            mModuleRequester.updatePreview(false);

            // remember whether the shutter sound was on, restored when recording stops
            mShutterSoundOn = "on".equals(
                    ((ListPreference) mModuleReference.getSettingProxy().getCameraPreference(
                            "pref_shutter_sound_key")).getValue());

            // switch flash from on to torch while recording
            if (TextUtils.equals("on", getFlashValue())) {
                ((ListPreference) mModuleReference.getSettingProxy().getCameraPreference(
                        "pref_camera_flashmode_key")).setValue(
                                "torch");
                // Set only when flash was "on", so stop restores "on" and clears the override only
                // for recordings that switched it.
                mFlashValueOverrideInQuickRecord = true;
            }

            AudioFocusManager.getAudioFocus(
                    mModuleReference.getAppContext(), this, mVideoHandler);
            AudioFocusManager.setAudioZoom(getZoomRatio(), isFrontCam());
        }

        @Override
        public synchronized void onLongPressShutterButtonCanceled() {
            LogUtil.i("NcfPhotoMode", "onLongPressShutterButtonCanceled" + mRecording);
            // Recording takes priority. Otherwise only one continuous shot is stopped, main before
            // sub.
            if (mRecording) {
                stopQuickVideoRecording();
            } else if (mMainJpegImageCapture.isPhotoLongCapturing()) {
                mMainJpegImageCapture.stopContinuousShot();
            } else if (mSubJpegImageCapture.isPhotoLongCapturing()) {
                mSubJpegImageCapture.stopContinuousShot();
            }
        }

        private synchronized void stopQuickVideoRecording() {
            if (!mRecording) {
                return;
            }

            mVideoHandler.removeMessages(10010);

            mModuleReference.getModuleOutput().onFbVideoStopped();

            // 10010 is removed before 10011 is sent, so a pending start message is not dispatched
            // after the stop message.
            mVideoHandler.sendEmptyMessage(10011);

            mModuleRequester.set(SettingCharacteristics.NT_FASTVIDEO_RECORD, 0, false);
            mModuleRequester.updatePreview(false);

            final ListPreference shutterPref = ((ListPreference) mModuleReference.getSettingProxy()
                    .getCameraPreference("pref_shutter_sound_key"));
            // This only turns the sound back on. A sound that was off before recording is left as
            // the preference holds it.
            if (mShutterSoundOn) {
                shutterPref.setValue("on");
            }

            if (mFlashValueOverrideInQuickRecord) {
                final ListPreference flashPreference = (ListPreference)
                        mModuleReference.getSettingProxy().getCameraPreference(
                                "pref_camera_flashmode_key");
                flashPreference.setValue("on");
                flashPreference.setOverrideValue(null);
                mFlashValueOverrideInQuickRecord = false;
            }

            AudioFocusManager.setAudioZoom(1.0f, isFrontCam());
            AudioFocusManager.releaseAudioFocus();
            mRecording = false;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            super.onOrientationChanged(orientation);
            if (mMotionManager != null && !mIsMotionCaptureAction) {
                mMotionManager.onOrientationChanged(orientation);
            }
        }

        @Override
        public boolean isCapturing() {
            boolean isCombinationImageCapturing = false;
            if (mCombinationImageCapture != null) {
                isCombinationImageCapturing = mCombinationImageCapture.isCapturing();
            }
            // True if any capture use case, continuous shot or combination capture is busy. The
            // combination capture may be absent.
            return super.isCapturing() ||
                    mMainRawImageCapture.isCapturing() || mSubRawImageCapture.isCapturing() ||
                    mMainJpegImageCapture.isCapturing() || mSubJpegImageCapture.isCapturing() ||
                    mMainYuvImageCapture.isCapturing() || mSubYuvImageCapture.isCapturing() ||
                    mIsContinuousShooting || isCombinationImageCapturing;
        }

        private boolean mAsdResultText = false;
        private boolean mHasClearAsdResult = true;

        @Override
        public void onZoomChanged(float ratio) {
            super.onZoomChanged(ratio);
            if (mRecording) {
                AudioFocusManager.setAudioZoom(ratio, isFrontCam());
            }
            final CaptureRequest.Builder builder = mModuleReference.getPreviewRequestBuilder();
            // mSrOn holds what was last applied. Because configPreviewSrTag returns false off QCOM
            // or when setting the tag fails, an enabled SR is applied again on every zoom change
            // there.
            if (builder != null && mSrOn != isSuperResolutionOn()) {
                mSrOn = configPreviewSrTag(builder);
            }

            // disable document result text in ultrawide camera
            if (ratio < 1.0f && !ProductConfig.isSupportDetectDocUW) {
                // UI messages and the scene reset happen only when a text result or document
                // detection was actually cleared.
                boolean needClearAsdResult = false;
                if (mAsdResultText) {
                    mAsdResultText = false;
                    needClearAsdResult = true;
                }
                if (mDocDetectionOn.get()) {
                    mDocDetectionOn.set(false);
                    CameraPreference asdPreference = mModuleReference.getSettingProxy()
                            .getCameraPreference("pref_asd_select_result_key");
                    asdPreference.resetValue();
                    needClearAsdResult = true;
                }
                if (needClearAsdResult) {
                    mOutputInterface.postMessageToUi(10301
                            , Boolean.valueOf(true), -1, 0);
                    mOutputInterface.postMessageToUi(10300
                            , null, 0, 0);
                    mHasClearAsdResult = true; // to clear asd scene result
                    previousSceneType = -1;
                }
            }
            mHdrDetectionHelper.onZoomChanged(ratio);
            // update preview parameter if necessary when zoom changed
            if (ProductConfig.isSupportTeleViewHelper && !isFrontCam()) {
                mTeleViewHelperPreview.setPreviewRequest(ratio, mPreviewHandler);
            }
        }

        /**
         * Returns whether the tag now enables SR. It is false when builder is null, on non-QCOM
         * platforms, or when setting the tag throws IllegalArgumentException.
         */
        private boolean configPreviewSrTag(CaptureRequest.Builder builder) {
            boolean superResolutionOn = isSuperResolutionOn();
            if (builder != null) {
                try {
                    // the super resolution tag is only set on qcom
                    if (ProductConfig.isQCOM) {
                        builder.set(SettingCharacteristics.NT_SR_ENABLE, superResolutionOn ? 1 : 0);
                        LogUtil.i("NcfPhotoMode", "configPreviewSrTag: " + superResolutionOn);
                        return superResolutionOn;
                    }
                } catch (IllegalArgumentException e) {
                    LogUtil.w("NcfPhotoMode", "configPreviewSrTag: ", e);
                }
            }
            return false;
        }

        /**
         * Needs product support, the rear camera, and the QR preference set to "on".
         */
        protected boolean isSupportQrScanning() {
            return ProductConfig.isSupportQRScanning && !mFrontCam
                    && "on".equals(mModuleReference.getSettingProxy()
                    .getPreferenceValueFromKey("pref_qrcode_key"));
        }

        @Override
        public void onPause() {
            LogUtil.i("NcfPhotoMode", "onPause: ");
            super.onPause();
            // Returns at once when not recording, so pausing always ends a quick recording without
            // a prior check.
            stopQuickVideoRecording();
            mMaskDetected = false;
            if (mSuperNightHelper != null) {
                mSuperNightHelper.onPause();
            }
            if (mMotionCaptureHelper != null) {
                mMotionCaptureHelper.onPause();
            }
            previousSceneType = -1;
            // Resets the camera power scene to 0 on pause.
            SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(),
                    "camera_scene", 0);
        }

        @Override
        public void onCameraIdWillChange(final int aNewCameraId) {
            super.onCameraIdWillChange(aNewCameraId);
            if (mModuleReference == null) {
                return;
            }
            // keep a night scene selection; otherwise reset the asd selection when
            // switching to the front camera, or to the wide angle camera while text is detected
            CameraPreference pref = mModuleReference.getSettingProxy()
                    .getCameraPreference("pref_asd_select_result_key");
            if (pref == null) {
                LogUtil.w("NcfPhotoMode", "onCameraIdWillChange: CameraPreference KEY_ASD_SELECT_KEY null");
                return;
            }
            String asdName = pref.getValue();
            // A night selection returns early, which also leaves mAsdOn and mAsdResultText
            // unchanged.
            if (AsdHelper.AsdSceneType.NIGHT.getTypeName().equals(asdName)) {
                return;
            }
            mAsdOn = false;
            if (isFrontCam()
                    || (Utils.isWideAngleCam(aNewCameraId) && (AsdHelper.AsdSceneType.TEXT.getTypeName()
                    .equals(asdName) || mAsdResultText))) {
                mOutputInterface.postMessageToUi(10301, true, -1, 0);
                pref.resetValue();
                mModuleReference.getSettingProxy().checkPhotoRestriction(
                        "pref_camera_high_picture_size_key", "off");
            }
            mAsdResultText = false;
        }

        @Override
        public void onCameraIdChanged(int newCameraId) {
            super.onCameraIdChanged(newCameraId);
            // A camera switch drops the pending 10010 from quick recording.
            if (mVideoHandler.hasMessages(10010)) {
                mVideoHandler.removeMessages(10010);
            }
            mMaskDetected = false;
        }

        /**
         * -1 means no EV change has been seen yet.
         */
        private volatile long mPreviewChangedTimeStamp = -1;

        @Override
        public boolean isModeAllowPreviewPhoto() {
            Log.i("NcfPhotoMode", "isModeAllowPreviewPhoto: " + mShot2SeeAllowPreview);
            return mShot2SeeAllowPreview;
        }

        private void initImageWriter(SurfaceTexture capturedExposureSurfaceTexture) {
            synchronized (mImageWriterLock) {
                // Any previous writer is closed before it is replaced, so at most one writer
                // exists at a time.
                if (mImageWriter != null) {
                    mImageWriter.close();
                }
                mImageWriter = ImageWriterReference.newInstance(
                        new Surface(capturedExposureSurfaceTexture), 5);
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

        private boolean enqueueImageWriter(
                ImageReaderReference.ImageReference imageReference) {
            // The unlocked check skips the lock when no writer exists. It is repeated under the
            // lock because releaseImageWriter can clear the field in between.
            if (mImageWriter != null) {
                synchronized (mImageWriterLock) {
                    if (mImageWriter != null) {
                        mImageWriter.queueInputImage(imageReference);
                        return true;
                    }
                }
            }
            // A reference that was not queued is decremented here, so each call either hands the
            // image to the writer or drops this reference.
            imageReference.decrement();
            return false;
        }

        @Override
        public boolean isModePreCaptureReady() {
            boolean needCheckMotion = false;
            if (!mRecording && mMotionManager != null && mMotionManager.isMotionPhotoOn()) {
                needCheckMotion = true;
            }
            if (needCheckMotion) {
                // With motion photo on and not recording, capture waits 1000 ms after the last EV
                // change. A change at 5000 ms checked at 5600 ms gives 600, so this returns false.
                // The initial -1 makes the gap exceed the threshold, so capture is ready before
                // any EV change.
                long lastPreviewTimeStamp = SystemClock.elapsedRealtime() - mPreviewChangedTimeStamp;
                long threshold = 1000;
                boolean isTimeout = Math.abs(lastPreviewTimeStamp) >= threshold;
                LogUtil.d("NcfPhotoMode", "isModePreCaptureReady: " + lastPreviewTimeStamp);
                return isTimeout;
            }
            return true;
        }

        @Override
        public void onEvChange(int step, int ev, int evFlag) {
            super.onEvChange(step, ev, evFlag);
            mPreviewChangedTimeStamp = SystemClock.elapsedRealtime();
        }


        /**
         * Returns true only when a user action may proceed. That requires no capture running, no
         * RDD dump blocking parallel capture while the post queue is non-empty, motion photo able
         * to start, all post tasks collected, and the base check passing.
         */
        private boolean isCapturingStatus() {
            if (isCapturing()) {
                return false;
            }

            if (ProductConfig.sDisableShot2shotForRddDumpOpen && RawDeepDenoiseNode.isDumpOpen()
                && !AlgoPostTask.isQueueEmpty()
               ) {
                LogUtil.i("NcfPhotoMode", "return for RDD dump open disable parallel capture");
                return false;
            }

            if (mMotionManager != null && mMotionManager.isMotionPhotoOn()
                    && !mMotionManager.isCurrentCanTakeMotionPhoto()) {
                return false;
            }

            // for queue control.
            if (!NcfAlgoPostTask.Factory.isAllTaskCollected()) {
                return false;
            }

            return super.isCaptureAccessible();
        }

        @Override
        public boolean isUserActionAccessible() {
            return isCapturingStatus();
        }

        private boolean isSupportDistortionCorrection() {
            return ProductConfig.isSupportDistortionCorrection;
        }

        @Override
        protected boolean isPostProcessingFull() {
            // Full when the base reports full, or when a night helper exists and is full.
            if (!super.isPostProcessingFull()) {
                return mSuperNightHelper != null
                            && mSuperNightHelper.isPostProcessingFull() ? true : false;
            }
            return true;
        }

        private boolean isFrontHdrTouchEv(CaptureRequest.Builder builder) {
            boolean frontHdrTouchEv = mModuleReference.getFeatureManager().getEvValue() > 0
                    && isFrontCam();
            return frontHdrTouchEv;
        }

        /**
         * True only when flash is not torch, on or led and motion photo is off.
         */
        private boolean isSupportMotionCapture() {
            String flashValueStatus = getFlashValue();
            boolean canTakeMotionPhoto = !(flashValueStatus.equals("torch")
                  || flashValueStatus.equals("on")
                  || flashValueStatus.equals("led"));
            boolean isMotionOn = mMotionManager != null && mMotionManager.isMotionPhotoOn();
            LogUtil.d("NcfPhotoMode", "isSupportMotionCapture : " + canTakeMotionPhoto + ","
                    + isMotionOn);
            return canTakeMotionPhoto && !isMotionOn;
        }

        /**
        * Converts an ARGB image to YUV420 NV21
        *
        * @param yuv420sp
        * The output NV21 image
        * @param argb
        * The ARGB input image
        * @param width
        * The width of the image
        * @param height
        * The height of the image
        */
        static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
            // NV21 layout: width * height luma bytes, then interleaved V,U pairs starting at
            // frameSize. A 4x2 image gives 8 Y bytes and then 4 chroma bytes (2 VU pairs), so
            // yuv420sp needs at least 12 bytes and argb at least 8 ints.
            final int frameSize = width * height;

            int yIndex = 0;
            int uvIndex = frameSize;
            int index = 0;
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int r = (argb[index] & 0xff0000) >> 16;
                    int g = (argb[index] & 0xff00) >> 8;
                    int b = (argb[index] & 0xff) >> 0;
                    // rgb to yuv
                    int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    // clip y
                    yuv420sp[yIndex++] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255 : y));
                    // interleaved v and u for every second pixel of every second row
                    if (j % 2 == 0 && index % 2 == 0) {
                        yuv420sp[uvIndex++] = (byte) ((v < 0) ? 0 : ((v > 255) ? 255 : v));
                        yuv420sp[uvIndex++] = (byte) ((u < 0) ? 0 : ((u > 255) ? 255 : u));
                    }
                    index++;
                }
            }
        }

        public static QrCodeDetectionManager.QrPacket yuvImageToQrPacket(
                Image img, QrCodeDetectionManager.QrPacket reuse) {

            Image.Plane[] planes = img.getPlanes();
            planes[0].getBuffer().remaining();

            int rowStride = planes[0].getRowStride();
            int uvRowStride = planes[1].getRowStride();

            planes[1].getBuffer().remaining();

            int width = img.getWidth();
            int height = img.getHeight();

            // Sized for a full luma plane plus a chroma area of the same height. For example,
            // rowStride 1088, uvRowStride 1088 and height 1080 give 2,350,080 bytes.
            int targetBufferSize = rowStride * height + uvRowStride * height;

            // An existing packet is reused only when capacity, width and height all match. Any
            // change allocates a new one.
            if (reuse == null
                    || reuse.getCapacity() != targetBufferSize
                    || reuse.getWidth() != width
                    || reuse.getHeight() != height) {
                reuse = new QrCodeDetectionManager.QrPacket(targetBufferSize, width, height);
                LogUtil.d("NcfPhotoMode", "[yuvImageToQrPacket]: create new qr packet: " + reuse);
            }

            ((Buffer) reuse.yuvBuffer).clear();
            reuse.yuvBuffer.put(img.getPlanes()[0].getBuffer());

            ((Buffer) reuse.yuvBuffer).position(rowStride * height);
            // Only plane 2 is copied after luma. Plane 1 contributes only its row stride to the
            // size.
            reuse.yuvBuffer.put(img.getPlanes()[2].getBuffer());

            ((Buffer) reuse.yuvBuffer).position(0);

            return reuse;
        }

        private List<CaptureRequest> buildMotionRpsBurstCaptureRequest(
                CaptureRequest.Builder builder) {
            // The same builder is changed and built 8 times. Each build() snapshots the settings,
            // and the caller's builder keeps them afterwards.
            List<CaptureRequest> captureRequestList = new ArrayList<>();
            // 8 burst requests with fast noise reduction, mfnr, zsl and motion disabled
            for (int i = 0; i < 8/*numFrameExpected*/; ++i) {
                builder.set(CaptureRequest.NOISE_REDUCTION_MODE,
                        CaptureRequest.NOISE_REDUCTION_MODE_FAST);
                SettingCharacteristics.setPlatformMfnrRequest(builder, false);
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL,
                        false);
                builder.set(SettingCharacteristics.NT_MOTION_ENABLE,
                        0);
                captureRequestList.add(builder.build());
            }
            return captureRequestList;
        }

        @Override
        public void handleUiMessage(int cmd, final int arg1, final Object arg2) {
            switch (cmd) {
                case 10501:
                    LogUtil.d("NcfPhotoMode", "satZooming:" + arg1);
                    // An arg1 of 1 means SAT zooming. mNeedCheckZoomRatio is raised when zooming
                    // ends, and the tag is sent as byte 1 or 0.
                    mSatZooming = (arg1 == 1);
                    if (!mSatZooming) {
                        mNeedCheckZoomRatio = true;
                    }
                    mModuleRequester.set(SettingCharacteristics.NT_SAT_ZOOM_ENABLE,
                            (byte) (mSatZooming ? 1 : 0), true);
                    break;
                case 10504:
                    LogUtil.i("NcfPhotoMode", "cmd ui shut down  mRecording: " + mRecording);
                    if (mRecording) {
                        stopQuickVideoRecording();
                    }
                    break;
                case 10507:
                    LogUtil.d("NcfPhotoMode", "handleUiMessage: CMD_SETTING_RESTORE");
                    previousSceneType = -1;
                    if (mDocDetectionOn.get()) {
                        mDocDetectionOn.set(false);
                    }
                    break;
                default:
                    break;
            }
        }
}
