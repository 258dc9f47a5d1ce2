package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.media.AudioManager;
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
import com.taltato.algolib.notedetect.NoteDetectUtil;
import com.taltato.algolib.scenedetection.SceneDetectionUtil;
import com.taltato.camera.mode.QrCode.QrCodeDetectionManager;
import com.taltato.camera.mode.usecase.MMFRawImageCapture;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.glcontext.TextureRecoder.EncoderConfig;
import com.taltato.common.glcontext.TextureRecoder.TextureMovieEncoder;
import com.taltato.common.preference.SettingKeys;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Photo capture mode that runs preview-frame detectors (scene, mask, HDR, QR, document) on a
 * preview handler thread and records short quick videos through a texture encoder.
 */
public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "PhotoMode";

    private static final float ZOOM_RATIO_THRESHOLD = 0.03f;

    private boolean mAsdOn;
    private boolean mMaskDetectionOn;
    private FmuiDSController mDSController;

    private boolean mPreviewInit;
    private final YuvPreview mYuvPreview;

    private int mBeautyLevel;
    private int previousSceneType;

    protected HdrDetectionHelper mHdrDetectionHelper;

    private AlgoPostTask mAlgoPostTask;

    private QrCodeDetectionManager mQrCodeDetectionManager;

    private boolean mSatZooming;
    private boolean mNeedCheckZoomRatio;

    protected TotalCaptureResult mPreviewResult;

    /**
     * Reports zooming while the zoom flag is set, or while a requested zoom has not yet shown up
     * in the preview result. With no preview result, or no zoom ratio in it, this stays true.
     */
    private boolean isSatZooming() {
        if (mSatZooming) {
            LogUtil.i(TAG, "isSatZooming");
            return true;
        }

        // Still zooming until the preview reaches the target zoom ratio
        if (mNeedCheckZoomRatio) {
            if (mPreviewResult != null) {
                final Float previewZoom = mPreviewResult.get(CaptureResult.CONTROL_ZOOM_RATIO);
                float targetZoom = getZoomRatio();
                LogUtil.i(TAG, "isSatZooming: previewZoom=" + previewZoom + ",targetZoom=" + targetZoom);
                // The tolerance absorbs rounding in the reported ratio. For example, a target of
                // 2.0 and a preview of 1.98 differ by 0.02, which is within 0.03, so the zoom
                // counts as done.
                if (previewZoom != null && Math.abs(targetZoom - previewZoom) <= ZOOM_RATIO_THRESHOLD) {
                    // Once the preview matches, the flag is cleared, so later calls skip the
                    // comparison until it is set again.
                    mNeedCheckZoomRatio = false;
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Picks a 4:3 JPEG size from the supported sizes, after removing QCFA sizes when the device
     * reports one.
     */
    private Size getDownScaleSize() {
        Size[] picSizes =
                mModuleReference.getSettingProxy().getSettingCharacteristics()
                        .getSupportPictureSizes(
                                ImageFormat.JPEG);
        Size qcfaSize =
                mModuleReference.getSettingProxy().getSettingCharacteristics().getQCFASize();

        if (qcfaSize != null) {
            picSizes = SettingUtils.filterQCFASizes(picSizes, qcfaSize);
        }

        List<Size> list = new ArrayList();
        for (Size s : picSizes) {
            double mp = s.getWidth() / (double) s.getHeight();
            // 4000x3000 gives 1.3333 and is kept; 1920x1080 gives 1.78 and is dropped.
            if (Math.abs(1.3333 - mp) <= 0.03f) {
                list.add(s);
            }
        }

        // Throws if no supported size is within the 4:3 tolerance.
        list = list.subList(0, 1);
        Collections.reverse(list);

        return list.get(0);
    }

    /**
     * Down-scaling applies only on products that enable it and only to 4:3 sizes, using the same
     * 0.03 tolerance as getDownScaleSize.
     */
    private boolean isRemosaicDownScale(int width, int height) {
        return ProductConfig.isSupportFrontCaptureDownScale && Math.abs(1.3333 - width / (double) height) <= 0.03f;
    }

    private HandlerThread mHandlerThread;

    private Size mPreviewSize;
    private boolean mShortVideoRealRecording;
    private TextureMovieEncoder mMovieEncoder;
    private Uri mVideoUri;
    private ParcelFileDescriptor mVideoFD;

    /**
     * Holds the mode weakly, so queued messages do not keep a closed mode alive. Messages are
     * dropped once the mode is collected.
     */
    static final class QuickVideoHandler extends Handler {
        public static final int MSG_QUICK_VIDEO_START = 10010;
        public static final int MSG_QUICK_VIDEO_STOP = 10011;
        public static final int MSG_QUICK_VIDEO_RECORD_DELAY = 500;
        private final WeakReference<PhotoMode> weakReference;
        public QuickVideoHandler(PhotoMode mode, Looper looper) {
            super(looper);
            weakReference = new WeakReference<>(mode);
        }

        @Override
        public void handleMessage(Message message) {
            PhotoMode mode = weakReference.get();
            if (null == mode) {
                return;
            }

            if(message.what == MSG_QUICK_VIDEO_START) {
                try {
                    // The encoder is created lazily and cleared after each stop, so every
                    // recording gets a new instance.
                    if (mode.mMovieEncoder == null) {
                        mode.mMovieEncoder = new TextureMovieEncoder(mode.mModuleReference.getAppContext(), mode.mEncoderListener);
                    }
                    int cameraId = mode.mModuleReference.getSettingProxy().getCameraId();

                    int width = mode.mPreviewSize.getWidth();
                    int height = mode.mPreviewSize.getHeight();
                    int bitRate = SubModeUtil.getVideoBitrate(width, height, cameraId);
                    StorageManagerInterface storageManager = mode.mModuleReference.getStorageProxy();

                    String fileMimeType = Utils.getFileMimeType(2);
                    Uri uri = storageManager.generateVideoTempUri(fileMimeType, storageManager.isSdcardMounted());
                    ParcelFileDescriptor pfd = storageManager.getPFDFromUri(uri);
                    // If no descriptor is available, the start is abandoned and the recording flag
                    // stays false. A later stop then only drops pending starts.
                    if (null == pfd) {
                        return;
                    }

                    FileDescriptor fileDescriptor = pfd.getFileDescriptor();

                    mode.mVideoFD = pfd;
                    mode.mVideoUri = uri;

                    int rotation = mode.mModuleReference.getSettingProxy().getDisplayOrientation();
                    boolean mirror = mode.isMirror();
                    // A front camera without mirroring swaps 90 and 270, so the recorded clip
                    // matches the unmirrored sensor orientation.
                    if (mode.isFrontCam() && !mirror) {
                        if (90 == rotation) {
                            rotation = 270;
                        } else if (270 == rotation) {
                            rotation = 90;
                        }
                    }

                    Location curLocation = mode.mModuleReference.getSettingProxy().getCurLocation();
                    boolean isFrontCam = mode.isFrontCam();
                    // These values are read here and captured as final locals for the
                    // render-thread lambda.
                    int finalRotation = rotation;

                    // Runs on the render thread because EGL14.eglGetCurrentContext() returns the
                    // context current on the calling thread. The encoder must share the render
                    // thread's GL context.
                    mode.mModuleRequester.postToRenderThread(() -> {
                        LogUtil.i(TAG, "handle MSG_QUICK_VIDEO_START: " + mode.mMovieEncoder);
                        EncoderConfig config = new EncoderConfig(
                                null, fileDescriptor, height, width, bitRate, isFrontCam,
                                mirror, EGL14.eglGetCurrentContext(), finalRotation, curLocation);
                        mode.mMovieEncoder.startRecording(config);
                    });
                    // Set as soon as the start is posted, before the render thread has begun
                    // recording, so a stop arriving right after is still honoured.
                    mode.mShortVideoRealRecording = true;
                } catch (NullPointerException ignored) {

                }
            } else if(message.what == MSG_QUICK_VIDEO_STOP) {
                // When no recording is under way, any queued start message is removed, so a
                // delayed start cannot begin after the stop.
                if(!mode.mShortVideoRealRecording) {
                    removeMessages(MSG_QUICK_VIDEO_START);
                    return;
                }
                // Stopping and clearing the encoder happen on the render thread, in order after
                // the start posted there.
                mode.mModuleRequester.postToRenderThread(() -> {
                    mode.mMovieEncoder.stopRecording();
                    mode.mMovieEncoder = null;
                });
                mode.mShortVideoRealRecording = false;
            }
        }
    }

    TextureMovieEncoder.TextureMovieEncoderListener mEncoderListener;

    private final class DecodeHandler extends Handler {
        /**
         * Once cleared, every later message is ignored, including a repeated quit.
         */
        private boolean isRunnable = true;

        DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            if (!isRunnable) {
                return;
            }
            super.handleMessage(message);

            if (message.what == 10002) {
                try {
                    // 退出handler线程，并置为null
                    isRunnable = false;
                    // Quits the looper first, then destroys the document scanner controller. A
                    // failure in either step is only logged.
                    mHandlerThread.getLooper().quit();
                    mHandlerThread = null;
                    // 销毁文档扫描控制器
                    mDSController.destroy();
                    mDSController = null;
                } catch (Exception e) {

                    LogUtil.e(TAG, "DecodeHandlerThread quit failed");
                }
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
                    // Creates the QR manager once; if one already exists it is kept.
                    if (isSupportQrScanning() && mQrCodeDetectionManager == null) {
                        mQrCodeDetectionManager = new QrCodeDetectionManager(
                                mModuleReference, mModuleRequester);
                        mQrCodeDetectionManager.init();
                    }
                    boolean frontCam = isFrontCam();
                    // Scene detection needs the ASD setting on, a rear camera, product ASD
                    // support, and either document detection or an active color mode.
                    mAsdOn = "on".equals(getAsdValue()) && !frontCam
                            && (ProductConfig.isSupportDetectDoc || (ProductConfig.isSupportColorMode
                            && mModuleRequester.getColorModeId() != -1))
                            && ProductConfig.isSupportSettingAsd;

                    if (mAsdOn) {
                        SceneDetectionUtil.initSceneDetection();
                        SceneDetectionUtil
                                .setThreshold(Integer.parseInt(getPreferenceValueForKey(
                                        "pref_camera_asd_threshold")));
                    } else {
                        SceneDetectionUtil.release();
                    }

                    // 初始化口罩检测工具
                    mMaskDetectionOn = frontCam && "on".equals(
                                    getPreferenceValueForKey(
                                            "pref_camera_mask_detection"))
                                    && ProductConfig.isSupportMaskDetection;
                    if (mMaskDetectionOn) {
                        MaskDetectionUtil.init(true);
                    } else {
                        MaskDetectionUtil.unInit();
                    }

                    mHdrDetectionHelper.init();

                    if (frontCam && ProductConfig.isPhotoSupportBeautyFront) {
                        BeautyShotUtil.Init();
                        String level = getPreferenceValueForKey("pref_portrait_beauty_key");
                        // The beauty level is applied only when a stored value exists; otherwise
                        // the engine is initialised with no parameters.
                        if (level != null) {
                            mBeautyLevel = Integer.parseInt(level);
                            BeautyShotUtil.InitParams(0, mBeautyLevel, 0,
                                    0, 0, isFrontCam());
                        }
                    }

                    if (ProductConfig.isSupportDetectDoc){
                        int ret = NoteDetectUtil.createNoteEngine();
                        LogUtil.i(TAG, "init createNoteEngine ret: " + ret);
                    }

                    // Set last, so the flag is true only after every detector above has been
                    // initialised.
                    mPreviewInit = true;
                    break;
                case RELEASE:
                    // Cleared first, so the mode stops treating preview as initialised while the
                    // detectors are torn down.
                    mPreviewInit = false;
                    SceneDetectionUtil.release();
                    MaskDetectionUtil.unInit();
                    mHdrDetectionHelper.uninit();
                    mYuvPreview.release();
                    releaseImageWriter();
                    if (mQrCodeDetectionManager != null) {
                        mQrCodeDetectionManager.unInit();
                    }
                    if (ProductConfig.isSupportDetectDoc){
                        int ret = NoteDetectUtil.destroyNoteEngine();
                        LogUtil.i(TAG, "onDestroy destroyNoteEngine ret: "+ ret);
                    }
                    break;
                case UPDATE:
                    String value = (String)msg.obj;
                    // A null value is ignored entirely, including the HDR helper and the QR toggle
                    // below.
                    if (value == null) {
                        break;
                    }
                    // arg1 is the setting row index
                    if (msg.arg1 == 38 ||
                            msg.arg1 == 106) {
                        // Only row 38 resets the previous scene type; both rows recompute whether
                        // scene detection is on.
                        if (msg.arg1 == 38) {
                            previousSceneType = -1;
                        }
                        mAsdOn = "on".equals(getAsdValue())
                                && !isFrontCam()
                                && (ProductConfig.isSupportDetectDoc || (ProductConfig.isSupportColorMode
                                && mModuleRequester.getColorModeId() != -1))
                                && ProductConfig.isSupportSettingAsd;
                        if (mAsdOn) {
                            SceneDetectionUtil.initSceneDetection();
                            SceneDetectionUtil.setThreshold(Integer.parseInt(
                                    getPreferenceValueForKey("pref_camera_asd_threshold")));
                        } else {
                            String old = getAsdSelectValue();
                            // When ASD turns off while a scene other than AUTO or NIGHT is
                            // selected, the UI is notified and the stored selection is reset.
                            if (!(AsdHelper.AsdSceneType.AUTO.getTypeName().equals(old)
                                    || AsdHelper.AsdSceneType.NIGHT.getTypeName().equals(old))) {
                                mOutputInterface.postMessageToUi(10301, true,
                                        -1,0);
                                mModuleReference.getSettingProxy().getCameraPreference("pref_asd_select_result_key").resetValue();
                            }
                            SceneDetectionUtil.release();
                        }
                    } else if (msg.arg1 == 76) {
                        mMaskDetectionOn = isFrontCam() && "on".equals(value);
                        if (mMaskDetectionOn) {
                            MaskDetectionUtil.init(true);
                        } else {
                            MaskDetectionUtil.unInit();
                        }
                    } else if (msg.arg1 == 57) {
                        previousSceneType = -1;
                    } else if (msg.arg1 == 1) {
                        // The image writer is released when switching to a camera that is not
                        // front-facing.
                        if (!Utils.isFrontCamera(Integer.parseInt(value))) {
                            LogUtil.i(TAG, "handleMessage: ROW_SETTING_CAMERA_ID");
                            releaseImageWriter();
                        }
                    } else if (msg.arg1 == 70) {
                        mBeautyLevel = Integer.parseInt(value);
                        BeautyShotUtil.InitParams(0, mBeautyLevel, 0,
                                0, 0, isFrontCam());
                    }

                    // The HDR helper sees every non-null setting change, keyed by row index.
                    if (mHdrDetectionHelper != null) {
                        mHdrDetectionHelper.onSharedPreferenceChanged(SettingKeys.getKeyByIndex(msg.arg1), value);
                    }
                    if (msg.arg1 == 91) {

                        // Row 91 toggles the QR manager. If QR scanning is supported and no
                        // manager exists, one is created. Otherwise any existing manager is
                        // uninitialised and cleared.
                        if (isSupportQrScanning() && mQrCodeDetectionManager == null) {
                            mQrCodeDetectionManager = new QrCodeDetectionManager(
                                    mModuleReference, mModuleRequester);
                            mQrCodeDetectionManager.init();
                        } else if (mQrCodeDetectionManager != null) {
                            mQrCodeDetectionManager.unInit();
                            mQrCodeDetectionManager = null;
                        }
                    }
                    break;
                case INIT_IMAGE_WRITER:
                    LogUtil.i(TAG, "handleMessage: INIT_IMAGE_WRITER");
                    SurfaceTexture surfaceTexture = (SurfaceTexture) msg.obj;
                    initImageWriter(surfaceTexture);
                    break;
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        LogUtil.i(TAG, "onAudioFocusChange: " + focusChange);
    }

    @Override
    public boolean isChangeModeAccessible() {
        // Mode changes are blocked while any MMF raw capture is still being processed offline.
        return super.isChangeModeAccessible() && MMFRawImageCapture.getMMFOfflineCount() == 0;
    }

    @Override
    public void onCameraError() {
        super.onCameraError();
        // A post task that has not yet reached COLLECTED is cancelled. Later stages are left to
        // finish.
        if (mAlgoPostTask != null
                && !mAlgoPostTask.isStatusAfter(AlgoPostTask.Status.COLLECTED)) {
            mAlgoPostTask.cancel();
        }
    }

    @Override
    public boolean isSupportBurstCapture() {
        return true;
    }

}
