package com.taltato.camera.modeLegacyV2;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.media.AudioManager;
import android.media.Image;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.EGL14;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Size;
import com.syberix.media.documentscannersdk.FmuiDSController;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.maskdetection.MaskDetectionUtil;
import com.taltato.algolib.scenedetection.SceneDetectionUtil;
import com.taltato.camera.modeLegacyV2.QrCode.QrCodeDetectionManager;
import com.taltato.camera.modeLegacyV2.motion.MotionManager;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.glcontext.TextureRecoder.EncoderConfig;
import com.taltato.common.glcontext.TextureRecoder.TextureMovieEncoder;
import com.taltato.common.preference.SettingKeys;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {
    protected HdrDetectionHelper mHdrDetectionHelper;
    private final YuvPreview mYuvPreview;
    private int previousSceneType;
    private boolean mPreviewInit;
    private Size mPreviewSize;
    private boolean mMaskDetectionOn;
    private boolean mAsdOn;
    private boolean mHighPicSzOn;
    private int mBeautyLevel;
    private HandlerThread mHandlerThread;
    private FmuiDSController mDSController;
    private NightModeHelper mSuperNightHelper;
    private ParcelFileDescriptor mVideoFD;
    private Uri mVideoUri;
    private MotionManager mMotionManager;
    private QrCodeDetectionManager mQrCodeDetectionManager;
    private TextureMovieEncoder mMovieEncoder;
    private boolean mShortVideoRealRecording;

    private boolean isSupportDistortionCorrection() {
        return ProductConfig.isSupportDistortionCorrection;
    }

    @Override
    protected boolean isPostProcessingFull() {
        // mSuperNightHelper must be set before this is called.
        return super.isPostProcessingFull() || mSuperNightHelper.isPostProcessingFull();
    }

    private boolean isFrontHdrTouchEv(CaptureRequest.Builder builder) {
        // True only for a positive EV on the front camera.
        return mModuleReference.getFeatureManager().getEvValue() > 0 && isFrontCam();
    }

    private boolean isSupportMotionCapture() {
        String flash = getFlashValue();
        boolean isFlashOff = !flash.equals("torch") && !flash.equals("on") && !flash.equals("led");
        boolean isMotionPhotoOn = mMotionManager != null && mMotionManager.isMotionPhotoOn();
        LogUtil.d("PhotoMode", "isSupportMotionCapture : " + isFlashOff + "," + isMotionPhotoOn);
        // True only when the flash is not torch, on or led and motion photo is off; a null flash
        // value throws.
        return isFlashOff && !isMotionPhotoOn;
    }

    /**
     * Converts packed ARGB pixels into the caller's buffer. Alpha is ignored, and yuv420sp must
     * hold at least width*height*3/2 bytes.
     */
    static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        final int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        int R, G, B, Y, U, V;
        int index = 0;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;

                // Integer BT.601 studio-range conversion scaled by 256. Pure white (255,255,255)
                // gives Y = (56100+128)>>8 + 16 = 235 and U = V = 128, and black gives Y = 16, so
                // Y stays in 16..235 for 8-bit input.
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;


                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // Chroma is written once per 2x2 block, on even rows at an even pixel index, with
                // V before U. The output is therefore a width*height Y plane followed by
                // width*height/2 interleaved VU bytes; a 4x2 frame needs 8 + 4 = 12 bytes.
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                }

                index++;
            }
        }
    }

    public static QrCodeDetectionManager.QrPacket yuvImageToQrPacket(Image image,
                                                                     QrCodeDetectionManager.QrPacket recyclePacket) {
        Image.Plane[] planes = image.getPlanes();
        final int width = image.getWidth();
        final int height = image.getHeight();
        int ySize = planes[0].getBuffer().remaining();
        int rowStrideY = planes[0].getRowStride();
        int rowStrideUV = planes[1].getRowStride();
        int uSize = planes[1].getBuffer().remaining();
        // Reserves row-strided Y plus as many chroma rows as Y rows, which is twice what 4:2:0
        // chroma needs. At 1920x1080 with both strides 1920 this is 4,147,200 bytes.
        int bufferSize = rowStrideY * height + rowStrideUV * height;
        QrCodeDetectionManager.QrPacket qrPacket = recyclePacket;
        // A recycled packet is reused only when capacity, width and height all match, so a preview
        // size change allocates a new one.
        if (qrPacket == null || qrPacket.getCapacity() != bufferSize ||
                qrPacket.getWidth() != width || qrPacket.getHeight() != height) {
            qrPacket = new QrCodeDetectionManager.QrPacket(bufferSize, width, height);
            LogUtil.d("PhotoMode", "[yuvImageToQrPacket]: create new qr packet: " + qrPacket);
        }
        qrPacket.yuvBuffer.clear();
        // 4 2 0, y and uv
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        qrPacket.yuvBuffer.put(yBuffer);
        // Chroma always starts at rowStrideY*height, even if the Y buffer's remaining bytes stop
        // short of a full stride on the last row.
        qrPacket.yuvBuffer.position(rowStrideY * height);
        // Only plane 2's data is copied for chroma. The result is Y followed by VU only when the
        // chroma planes are interleaved with a pixel stride of 2.
        ByteBuffer vuBuffer = image.getPlanes()[2].getBuffer();
        qrPacket.yuvBuffer.put(vuBuffer);
        // Rewound so the consumer reads from the start; the limit stays at capacity.
        qrPacket.yuvBuffer.position(0);
        return qrPacket;
    }

    private List<CaptureRequest> buildMotionRpsBurstCaptureRequest(CaptureRequest.Builder builder) {
        List<CaptureRequest> list = new ArrayList<>();
        // All 8 requests come from one builder, so they are identical, and the caller's builder
        // keeps these settings after return.
        for (int i = 0; i < 8; i++) {
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
            builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            builder.set(SettingCharacteristics.NT_MOTION_ENABLE, 0);
            list.add(builder.build());
        }
        return list;
    }

    TextureMovieEncoder.TextureMovieEncoderListener mEncoderListener;

    private Size getDownScaleSize() {
        Size[] sizes = mModuleReference.getSettingProxy().getSettingCharacteristics().getSupportPictureSizes(ImageFormat.JPEG);
        Size qcfaSize = mModuleReference.getSettingProxy().getSettingCharacteristics().getQCFASize();
        if (qcfaSize != null) {
            sizes = SettingUtils.filterQCFASizes(sizes, qcfaSize);
        }
        final double ratio = 1.3333;
        List<Size> pictureSizes = new ArrayList<>();
        for (Size size : sizes) {
            double aspectRatio = (double) size.getWidth() / size.getHeight();
            // Keeps sizes within 0.03 of 4:3. For example, 4000x3000 (1.333) passes and 4000x2250
            // (1.778) does not.
            if (Math.abs(ratio - aspectRatio) <= 0.03f) {
                pictureSizes.add(size);
            }
        }
        int len = 1;
        // Returns the first 4:3 size in the reported order. With no 4:3 size, subList throws
        // IndexOutOfBoundsException.
        pictureSizes = pictureSizes.subList(0, len);
        Collections.reverse(pictureSizes);
        return pictureSizes.get(0);
    }

    @Override
    public void handleUiMessage(int what, int cmd, Object extra) {
        if (what == 10501) {
            LogUtil.d("PhotoMode", "ttt arg:" + cmd);
            // Any cmd other than 1 disables it; other message codes are ignored.
            mModuleRequester.set(SettingCharacteristics.NT_SAT_ZOOM_ENABLE, (byte) (cmd == 1 ? 1 : 0), true);
        }
    }

    @Override
    public boolean isSupportBurstCapture() {
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        LogUtil.i("PhotoMode", "onAudioFocusChange: " + focusChange);
    }

    final static class QuickVideoHandler extends Handler {
        public final static int MSG_QUICK_VIDEO_START = 10010;
        public final static int MSG_QUICK_VIDEO_RECORD_DELAY = 500;
        public final static int MSG_QUICK_VIDEO_STOP = 10011;
        /**
         * Weak reference so queued messages do not keep the mode alive; messages arriving after it
         * is collected are dropped.
         */
        private final WeakReference<PhotoMode> weakReference;

        public QuickVideoHandler(PhotoMode owner, Looper looper) {
            super(looper);
            weakReference = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            PhotoMode photoMode = weakReference.get();
            if (null == photoMode)
                return;
            if (msg.what == MSG_QUICK_VIDEO_START) {
                // A NullPointerException anywhere before the post ends the start silently, with
                // the flag still false.
                try {
                    final PhotoMode self = photoMode;
                    if (self.mMovieEncoder == null)
                        self.mMovieEncoder = new TextureMovieEncoder(self.mModuleReference.getAppContext(), self.mEncoderListener);
                    int cameraId = self.mModuleReference.getSettingProxy().getCameraId();
                    int width = self.mPreviewSize.getWidth();
                    int height = self.mPreviewSize.getHeight();
                    int bitRate = SubModeUtil.getVideoBitrate(width, height, cameraId);
                    StorageManagerInterface storageProxy = self.mModuleReference.getStorageProxy();
                    Uri videoUri = storageProxy.generateVideoTempUri(Utils.getFileMimeType(MediaRecorder.OutputFormat.MPEG_4),
                            storageProxy.isSdcardMounted());
                    ParcelFileDescriptor videoPFD = storageProxy.getPFDFromUri(videoUri);
                    // With no descriptor nothing is stored and the recording flag stays false, so
                    // a later stop only drops pending starts.
                    if (null == videoPFD) {
                        return;
                    }
                    FileDescriptor fd = videoPFD.getFileDescriptor();
                    // Kept on the mode so the ParcelFileDescriptor owning fd stays referenced
                    // while the encoder writes to it.
                    self.mVideoFD = videoPFD;
                    self.mVideoUri = videoUri;
                    int orientation = self.mModuleReference.getSettingProxy().getDisplayOrientation();
                    boolean isMirror = self.isMirror();
                    boolean isFrontCam = self.isFrontCam();
                    // A front camera without mirroring swaps 90 and 270 (90 becomes 270, 270
                    // becomes 90); 0 and 180 pass through unchanged.
                    if (isFrontCam && !isMirror) {
                        if (90 == orientation)
                            orientation += 180;
                        else if (270 == orientation)
                            orientation -= 180;
                    }
                    Location location = self.mModuleReference.getSettingProxy().getCurLocation();
                    final int recordOrientation = orientation;

                    // OpenGL ES specific !
                    self.mModuleRequester.postToRenderThread(() -> {
                        LogUtil.i("PhotoMode", "handle MSG_QUICK_VIDEO_START: " + self.mMovieEncoder);
                        EncoderConfig config = new EncoderConfig(null, fd, height, width, bitRate, isFrontCam, isMirror
                                , EGL14.eglGetCurrentContext(), recordOrientation, location);
                        self.mMovieEncoder.startRecording(config);
                    });
                    // Set as soon as the start is posted, before the render thread has begun
                    // recording.
                    self.mShortVideoRealRecording = true;
                } catch (NullPointerException e) {

                }
            } else if (msg.what == MSG_QUICK_VIDEO_STOP) {
                final PhotoMode self = photoMode;
                // A stop that arrives before recording really began cancels any queued start, so
                // that start cannot fire after the stop.
                if (!self.mShortVideoRealRecording) {
                    this.removeMessages(MSG_QUICK_VIDEO_START);
                    return;
                }
                // The encoder is stopped and cleared on the render thread, so the next start
                // creates a fresh one.
                self.mModuleRequester.postToRenderThread(() -> {
                    self.mMovieEncoder.stopRecording();
                    self.mMovieEncoder = null;
                });
                self.mShortVideoRealRecording = false;
            }
        }
    }

    class PreviewHandler extends Handler {
        public static final int INIT = 1;
        public static final int RELEASE = 2;
        public static final int UPDATE = 3;
        public static final int INIT_IMAGE_WRITER = 4;

        public PreviewHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT:
                    if (isSupportQrScanning() && null == mQrCodeDetectionManager) {
                        QrCodeDetectionManager qrCodeDetectionManager = new QrCodeDetectionManager(mModuleReference, mModuleRequester);
                        qrCodeDetectionManager.init();
                        mQrCodeDetectionManager = qrCodeDetectionManager;
                    }
                    boolean isFrontCamera = isFrontCam();

                    // Scene detection runs only on the rear camera with high picture size off.
                    // Otherwise it is released, so an earlier state cannot linger.
                    mAsdOn = "on".equals(getAsdValue()) && !isFrontCamera && !mHighPicSzOn;
                    if (mAsdOn) {
                        SceneDetectionUtil.initSceneDetection();
                        // parseInt throws if the threshold preference is missing or not numeric.
                        int threshold = Integer.parseInt(getPreferenceValueForKey("pref_camera_asd_threshold"));
                        SceneDetectionUtil.setThreshold(threshold);
                    } else {
                        SceneDetectionUtil.release();
                    }

                    mMaskDetectionOn = isFrontCamera && "on".equals(getPreferenceValueForKey("pref_camera_mask_detection"));
                    if (mMaskDetectionOn) {
                        MaskDetectionUtil.init(true);
                    } else {
                        MaskDetectionUtil.unInit();
                    }

                    mHdrDetectionHelper.init();
                    if (isFrontCamera && ProductConfig.isPhotoSupportBeautyFront) {
                        BeautyShotUtil.Init();
                        String beautyValue = getPreferenceValueForKey("pref_portrait_beauty_key");
                        // A missing beauty preference keeps the previous level and skips parameter
                        // setup.
                        if (null != beautyValue) {
                            mBeautyLevel = Integer.parseInt(beautyValue);
                            BeautyShotUtil.InitParams(0, mBeautyLevel, 0, 0, 0, isFrontCam());
                        }
                    }
                    // Set last, so the flag means every helper above finished initialising;
                    // RELEASE clears it first.
                    mPreviewInit = true;
                    break;
                case RELEASE:
                    mPreviewInit = false;
                    SceneDetectionUtil.release();
                    MaskDetectionUtil.unInit();
                    mHdrDetectionHelper.uninit();

                    mYuvPreview.release();
                    releaseImageWriter();
                    if (mQrCodeDetectionManager != null) {
                        mQrCodeDetectionManager.unInit();
                    }
                    break;
                case UPDATE:
                    String newValue = (String) msg.obj;
                    if (newValue != null) {
                        // arg1 is a setting index and is also passed to SettingKeys.getKeyByIndex.
                        // A null value skips the whole update, including the HDR helper.
                        if (msg.arg1 == 38) {
                            // -1 forces the next detected scene to count as a change.
                            previousSceneType = -1;
                            mAsdOn = "on".equals(newValue) && !isFrontCam() && !mHighPicSzOn;
                            if (mAsdOn) {
                                SceneDetectionUtil.initSceneDetection();
                            } else {
                                String sceneValue = getAsdSelectValue();
                                if (!AsdHelper.AsdSceneType.AUTO.getTypeName().equals(sceneValue)
                                        && !AsdHelper.AsdSceneType.NIGHT.getTypeName().equals(sceneValue)) {
                                    // Switching scene detection off while a scene other than auto
                                    // or night is applied notifies the UI and resets the stored
                                    // result.
                                    mOutputInterface.postMessageToUi(10301, true, -1, 0);
                                    // update asd result key
                                    mModuleReference.getSettingProxy().getCameraPreference("pref_asd_select_result_key").resetValue();
                                }

                                SceneDetectionUtil.release();
                            }
                        } else if (msg.arg1 == 76) {
                            mMaskDetectionOn = isFrontCam() && "on".equals(newValue);
                            if (mMaskDetectionOn) {
                                MaskDetectionUtil.init(true);
                            } else {
                                MaskDetectionUtil.unInit();
                            }
                        } else if (msg.arg1 == 57) {
                            previousSceneType = -1;
                        } else if (msg.arg1 == 1) {
                            int cameraId = Integer.parseInt(newValue);
                            // Only a switch to a non-front camera releases the image writer.
                            if (!Utils.isFrontCamera(cameraId)) {
                                LogUtil.i("PhotoMode", "handleMessage: ROW_SETTING_CAMERA_ID");
                                releaseImageWriter();
                            }
                        } else if (msg.arg1 == 70) {
                            mBeautyLevel = Integer.parseInt(newValue);
                            BeautyShotUtil.InitParams(0, mBeautyLevel, 0, 0, 0, isFrontCam());
                        }
                        if (mHdrDetectionHelper != null) {
                            mHdrDetectionHelper.onSharedPreferenceChanged(SettingKeys.getKeyByIndex(msg.arg1), newValue);
                        }

                        // Any change to this key while a manager exists tears that manager down. A
                        // new one is created only when none exists and scanning is supported.
                        if (msg.arg1 == 91) {
                            if (isSupportQrScanning() && null == mQrCodeDetectionManager) {
                                QrCodeDetectionManager qrCodeDetectionManager = new QrCodeDetectionManager(mModuleReference, mModuleRequester);
                                qrCodeDetectionManager.init();
                                mQrCodeDetectionManager = qrCodeDetectionManager;
                            } else if (mQrCodeDetectionManager != null) {
                                mQrCodeDetectionManager.unInit();
                                mQrCodeDetectionManager = null;
                            }
                        }
                    }
                    break;
                case INIT_IMAGE_WRITER:
                    LogUtil.i("PhotoMode", "handleMessage: INIT_IMAGE_WRITER");
                    SurfaceTexture st = (SurfaceTexture) msg.obj;
                    initImageWriter(st);
                default:
                    break;
            }
        }
    }

    private final class DecodeHandler extends Handler {
        private boolean isRunnable = true;

        DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!isRunnable) return;
            super.handleMessage(msg);
            switch (msg.what) {
                case 10001:
                    scanPreviewData();
                    break;
                case 10002:
                    try {
                        // Cleared first so any message handled after this is ignored. If a later
                        // step throws, the remaining steps are skipped but the handler stays
                        // stopped.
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
}
