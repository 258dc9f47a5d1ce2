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
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.cameracore.context.module.usecase.DownstreamYuvPreview;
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

public class NcfPhotoMode extends AbstractModeImpl implements
        AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "NcfPhotoMode";
    private final YuvPreview mYuvPreview;
    private final DownstreamYuvPreview mTeleViewHelperPreview;
    protected TotalCaptureResult mPreviewResult;
    protected HdrDetectionHelper mHdrDetectionHelper;
    private NcfAlgoPostTask mAlgoPostTask;
    private HandlerThread mHandlerThread;
    private TextureMovieEncoder mMovieEncoder;
    private boolean mSatZooming;
    private boolean mNeedCheckZoomRatio;
    private boolean mShortVideoRealRecording;
    private boolean mAsdOn = false;
    private boolean mMaskDetectionOn = false;
    private int previousSceneType;
    private boolean mPreviewInit;
    private int mBeautyLevel = 0;
    private ParcelFileDescriptor mVideoFD;
    private Uri mVideoUri;
    private Size mPreviewSize;
    private FmuiDSController mDSController;
    TextureMovieEncoder.TextureMovieEncoderListener mEncoderListener;
    private QrCodeDetectionManager mQrCodeDetectionManager;



    /**
     * Reports zooming while mSatZooming is set, or while a zoom check is pending and the last
     * preview result is missing or its zoom ratio is more than 0.03 from the target. The pending
     * check is cleared once the preview zoom falls inside that tolerance.
     */
    private boolean isSatZooming() {
        if(mSatZooming) {
            LogUtil.i(TAG, "isSatZooming");
            return true;
        }
        if(mNeedCheckZoomRatio) {
            // The field is read once, so the null check and the get use the same result.
            TotalCaptureResult rst = mPreviewResult;
            if (rst != null) {
                Float previewZoom = rst.get(CaptureResult.CONTROL_ZOOM_RATIO);
                float targetZoom = getZoomRatio();
                LogUtil.i(TAG, "isSatZooming: previewZoom=" + previewZoom + ",targetZoom=" + targetZoom);
                if (null != previewZoom &&
                        Math.abs(targetZoom - previewZoom) <= 0.03F) {
                    mNeedCheckZoomRatio = false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }


    /**
     * Keeps only sizes within 0.03 of 4:3. For example, 4000x3000 gives 1.3333 and is kept, while
     * 1920x1080 gives 1.7778 and is dropped. At least one 4:3 size must exist, because subList(0,
     * 1) throws on an empty list.
     */
    private Size getDownScaleSize() {
        Size[] sizes = mModuleReference.getSettingProxy().getSettingCharacteristics().
                getSupportPictureSizes(ImageFormat.JPEG);
        Size qcfaSize = mModuleReference.getSettingProxy().getSettingCharacteristics().getQCFASize();
        if (qcfaSize != null) {
            sizes = SettingUtils.filterQCFASizes(sizes, qcfaSize);
        }
        List<Size> supportRatioList = new ArrayList<>();
        int length = sizes.length;
        for (int i = 0; i < length; i++) {
            Size size = sizes[i];
            double dif = Math.abs(1.3333
                    - (double) size.getWidth() / (double) size.getHeight());
            if (dif <= 0.03F) {
                supportRatioList.add(size);
            }
        }
        supportRatioList = supportRatioList.subList(0, 1);
        Collections.reverse(supportRatioList);
        Size dstSize = supportRatioList.get(0);
        return dstSize;
    }

    /**
     * True only when the product supports front capture downscale and width/height is within 0.03
     * of 4:3. For example, 4000x3000 gives true.
     */
    private boolean isRemosaicDownScale(int width, int height) {
        if (!ProductConfig.isSupportFrontCaptureDownScale) {
            return false;
        }
        double dif = Math.abs(1.3333 - (double) width / (double) height);
        if (dif <= 0.03F) {
            return true;
        }
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        LogUtil.i(TAG, "onAudioFocusChange: " + focusChange);
    }



    /**
     * Mode changes are blocked while any MMF offline raw capture is still pending.
     */
    @Override
    public boolean isChangeModeAccessible() {
        return super.isChangeModeAccessible() && MMFRawImageCapture
                        .getMMFOfflineCount() == 0;
    }

    @Override
    public void onCameraError() {
        super.onCameraError();
        // Only a task that has not yet reached COLLECTED is cancelled; a task past collection is
        // left to finish.
        if (mAlgoPostTask != null && !mAlgoPostTask.isStatusAfter(NcfAlgoPostTask.Status.COLLECTED)){
            mAlgoPostTask.cancel();
        }
    }

    @Override
    public boolean isSupportBurstCapture() {
        return true;
    }

    static final class QuickVideoHandler extends Handler {
        public static final int MSG_QUICK_VIDEO_START = 10010;
        public static final int MSG_QUICK_VIDEO_STOP = 10011;
        public static final int MSG_QUICK_VIDEO_RECORD_DELAY = 500;

        /**
         * A weak reference, so queued messages do not keep the mode alive. Messages that arrive
         * after it is collected are ignored.
         */
        private final WeakReference<NcfPhotoMode> weakReference;

        public QuickVideoHandler(NcfPhotoMode ncfPhotoMode, Looper looper) {
            super(looper);
            weakReference = new WeakReference<>(ncfPhotoMode);
        }

        @Override
        public void handleMessage(Message msg) {
            NcfPhotoMode ncfPhotoMode = weakReference.get();
            if (ncfPhotoMode == null) {
                return;
            }

            if (msg.what == MSG_QUICK_VIDEO_START) {
                try {
                    if (null == ncfPhotoMode.mMovieEncoder) {
                        ncfPhotoMode.mMovieEncoder = new TextureMovieEncoder(
                                ncfPhotoMode.mModuleReference.getAppContext(), ncfPhotoMode.mEncoderListener);
                    }

                    int mCameraId = ncfPhotoMode.mModuleReference.getSettingProxy().getCameraId();
                    int width =  ncfPhotoMode.mPreviewSize.getWidth();
                    int height = ncfPhotoMode.mPreviewSize.getHeight();
                    int bitrate = SubModeUtil.getVideoBitrate(width, height, mCameraId);

                    StorageManagerInterface storage = ncfPhotoMode.mModuleReference.getStorageProxy();
                    Uri uri = storage.generateVideoTempUri(Utils.getFileMimeType(2), storage.isSdcardMounted());
                    ParcelFileDescriptor pfd = storage.getPFDFromUri(uri);
                    // With no descriptor the start is dropped and nothing is recorded; mVideoFD
                    // and mVideoUri keep their earlier values.
                    if (pfd == null) {
                        return;
                    }
                    FileDescriptor fileDescriptor = pfd.getFileDescriptor();
                    ncfPhotoMode.mVideoFD = pfd;
                    ncfPhotoMode.mVideoUri = uri;
                    int orientation = ncfPhotoMode.mModuleReference.getSettingProxy().getDisplayOrientation();
                    boolean isMirror = ncfPhotoMode.isMirror();
                    // For a front camera that is not mirrored, 90 becomes 270 and 270 becomes 90.
                    // A value of 0 or 180 passes through unchanged.
                    if (ncfPhotoMode.isFrontCam() && !isMirror) { // selfie needs rotation
                        if (90 == orientation) {
                            orientation += 180;
                        } else if (270 == orientation) {
                            orientation -= 180;
                        }
                    }

                    Location location = ncfPhotoMode.mModuleReference.getSettingProxy().getCurLocation();
                    boolean isFrontCamera = ncfPhotoMode.isFrontCam();
                    // This is an effectively final copy, so the lambda can capture the adjusted
                    // orientation.
                    int finalOrientation = orientation;
                    // The config is built on the render thread because
                    // EGL14.eglGetCurrentContext() returns the context current on the calling
                    // thread, so the encoder gets the render thread's context.
                    ncfPhotoMode.mModuleRequester.postToRenderThread(()->{
                        LogUtil.i(TAG, "handle MSG_QUICK_VIDEO_START: " + ncfPhotoMode.mMovieEncoder);
                        EncoderConfig config = new EncoderConfig(null, fileDescriptor, height,
                                width, bitrate, isFrontCamera, isMirror,
                                EGL14.eglGetCurrentContext(), finalOrientation, location);
                        ncfPhotoMode.mMovieEncoder.startRecording(config);
                    });
                    // This is set as soon as the start is posted, before the render thread runs
                    // it. A later STOP therefore always posts a stop after the start.
                    ncfPhotoMode.mShortVideoRealRecording = true;
                    return;
                } catch (NullPointerException e) {
                    return;
                }
            }

            if (msg.what == MSG_QUICK_VIDEO_STOP) {
                // A STOP before recording began only drops the pending START, so no encoder or
                // file is touched.
                if (!ncfPhotoMode.mShortVideoRealRecording) {
                    removeMessages(MSG_QUICK_VIDEO_START);
                    return;
                }
                // Stop and clearing the encoder are posted to the render thread so they run after
                // any start posted earlier.
                ncfPhotoMode.mModuleRequester.postToRenderThread(()-> {
                    ncfPhotoMode.mMovieEncoder.stopRecording();
                    ncfPhotoMode.mMovieEncoder = null;
                });
                ncfPhotoMode.mShortVideoRealRecording = false;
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
                    // The QR manager is created once and stored only after init() returns.
                    if (isSupportQrScanning() && mQrCodeDetectionManager == null) {
                        QrCodeDetectionManager qrCodeDetectionManager = new QrCodeDetectionManager(mModuleReference, mModuleRequester);
                        qrCodeDetectionManager.init();
                        mQrCodeDetectionManager = qrCodeDetectionManager;
                    }
                    boolean isfrontCam = isFrontCam();
                    // ASD needs the setting on, a rear camera, and either document detection or an
                    // available color mode, on a product that supports the ASD setting.
                    mAsdOn = "on".equals(getAsdValue()) &&
                            !isfrontCam && (ProductConfig.isSupportDetectDoc
                            || (ProductConfig.isSupportColorMode
                            && -1 != mModuleRequester.getColorModeId()))
                            && ProductConfig.isSupportSettingAsd;
                    if (mAsdOn) {
                        SceneDetectionUtil.initSceneDetection();
                        // Integer.parseInt throws if the threshold preference is null or not
                        // numeric.
                        SceneDetectionUtil.setThreshold(Integer.parseInt(getPreferenceValueForKey("pref_camera_asd_threshold")));
                    } else {
                        SceneDetectionUtil.release();
                    }
                    mMaskDetectionOn = isfrontCam && "on".equals(getPreferenceValueForKey("pref_camera_mask_detection")) && ProductConfig.isSupportMaskDetection;
                    if (mMaskDetectionOn) {
                        MaskDetectionUtil.init(true);
                    } else {
                        MaskDetectionUtil.unInit();
                    }
                    mHdrDetectionHelper.init();
                    if(isfrontCam){
                        if (ProductConfig.isPhotoSupportBeautyFront){
                            BeautyShotUtil.Init();
                            String beauty = getPreferenceValueForKey("pref_portrait_beauty_key");
                            // The beauty level is applied only when the preference has a value.
                            if(beauty != null){
                                mBeautyLevel = Integer.parseInt(beauty);
                                BeautyShotUtil.InitParams(0, mBeautyLevel, 0,0,0,isFrontCam());
                            }
                        }
                    }
                    if (ProductConfig.isSupportDetectDoc) {
                        LogUtil.i(TAG, "init createNoteEngine ret: " + NoteDetectUtil.createNoteEngine());
                    }
                    // This is set last, so it is true only after every engine above is
                    // initialised.
                    mPreviewInit = true;
                    break;
                case RELEASE:
                    // Cleared first, so the preview is marked uninitialised before the engines are
                    // released.
                    mPreviewInit = false;
                    SceneDetectionUtil.release();
                    MaskDetectionUtil.unInit();
                    mHdrDetectionHelper.uninit();
                    mYuvPreview.release();
                    mTeleViewHelperPreview.release();
                    releaseImageWriter();
                    if (mQrCodeDetectionManager != null) {
                        mQrCodeDetectionManager.unInit();
                    }

                    if (ProductConfig.isSupportDetectDoc) {
                        LogUtil.i(TAG, "onDestroy destroyNoteEngine ret: " + NoteDetectUtil.destroyNoteEngine());
                    }
                    break;
                case UPDATE:
                    String sharedPreferenceValue = (String) msg.obj;
                    // A null value ignores the whole update. arg1 is the setting index passed to
                    // SettingKeys.getKeyByIndex.
                    if (sharedPreferenceValue != null) {
                        // Indices 106 and 38 both recompute ASD, and 38 also resets the last scene
                        // type.
                        if (msg.arg1 == 106
                              || msg.arg1 == 38
                        ) {
                            if (msg.arg1 == 38) {
                                previousSceneType = -1;
                            }

                            mAsdOn = "on".equals(getAsdValue()) &&
                                  !isFrontCam() && (ProductConfig.isSupportDetectDoc
                                  || (ProductConfig.isSupportColorMode
                                  && -1 != mModuleRequester.getColorModeId()))
                                  && ProductConfig.isSupportSettingAsd;

                            if (mAsdOn) {
                                SceneDetectionUtil.initSceneDetection();
                                SceneDetectionUtil.setThreshold(Integer.parseInt(getPreferenceValueForKey("pref_camera_asd_threshold")));
                            } else {
                                // ASD is off: reset any selected scene other than auto or night.
                                String preAsdSelectValue = getAsdSelectValue();
                                // Auto and night selections survive ASD being turned off. Any
                                // other selection is reset and the UI is sent message 10301.
                                if (!AsdHelper.AsdSceneType.AUTO.getTypeName().equals(preAsdSelectValue)
                                        && !AsdHelper.AsdSceneType.NIGHT.getTypeName().equals(preAsdSelectValue)){
                                    mOutputInterface.postMessageToUi(10301,
                                            true, -1, 0);

                                    mModuleReference.getSettingProxy()
                                            .getCameraPreference("pref_asd_select_result_key").resetValue();
                                }
                                SceneDetectionUtil.release();
                            }
                        }
                        if(msg.arg1 == 76) {
                            mMaskDetectionOn = isFrontCam() && "on".equals(sharedPreferenceValue);
                            if(mMaskDetectionOn) {
                                MaskDetectionUtil.init(true);
                            } else {
                                MaskDetectionUtil.unInit();
                            }
                        } else if(msg.arg1 == 57) {
                            previousSceneType = -1;
                        } else if (msg.arg1 == 1) {
                            // Switching to a camera id that is not a front camera releases the
                            // image writer.
                            if (!Utils.isFrontCamera(Integer.parseInt(sharedPreferenceValue))) {
                                LogUtil.i(TAG, "handleMessage: " + "ROW_SETTING_CAMERA_ID");
                                releaseImageWriter();
                            }
                        }
                        else if(msg.arg1 == 70) {
                            mBeautyLevel = Integer.parseInt(sharedPreferenceValue);
                            BeautyShotUtil.InitParams(0,mBeautyLevel,0,0,0,isFrontCam());
                        }

                        // Every preference change reaches the HDR helper, whatever its index.
                        if (mHdrDetectionHelper != null) {
                            mHdrDetectionHelper.onSharedPreferenceChanged(SettingKeys.getKeyByIndex(msg.arg1), sharedPreferenceValue);
                        }
                        if (msg.arg1 == 91) {
                            if (isSupportQrScanning() && mQrCodeDetectionManager == null) {
                                QrCodeDetectionManager qrCodeDetectionManager = new QrCodeDetectionManager(mModuleReference, mModuleRequester);
                                qrCodeDetectionManager.init();
                                mQrCodeDetectionManager = qrCodeDetectionManager;
                            } else {
                                if (mQrCodeDetectionManager != null) {
                                    mQrCodeDetectionManager.unInit();
                                    mQrCodeDetectionManager = null;
                                }
                            }
                        }
                    }
                    break;
                case INIT_IMAGE_WRITER:
                    LogUtil.i(TAG, "handleMessage: INIT_IMAGE_WRITER");
                    SurfaceTexture surfaceTexture = (SurfaceTexture)msg.obj;
                    initImageWriter(surfaceTexture);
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
        public void handleMessage(Message message) {
            // After message 10002 the handler drops every later message.
            if (!isRunnable) {
                return;
            }
            super.handleMessage(message);
            switch (message.what) {
                case 10001:
                    scanPreviewData();
                    break;
                case 10002:
                    try {
                        // Quitting the looper and clearing the thread come before destroying the
                        // controller. Any exception skips the remaining steps and is only logged.
                        isRunnable = false;
                        mHandlerThread.getLooper().quit();
                        mHandlerThread = null;
                        mDSController.destroy();
                        mDSController = null;
                    } catch (Exception e) {
                        LogUtil.e(TAG, "DecodeHandlerThread quit failed");
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
