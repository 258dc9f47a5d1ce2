/*
 * Runs a panorama capture mode. It sets up a texture preview and a YUV stream, and while a sweep
 * runs it copies YUV frames into NV21 arrays, queues them, and feeds them on a dedicated handler
 * thread to a stitching engine wrapped by the delegate. The shutter toggles between stop and
 * start. Start creates and initialises the engine on the handler thread, locks 3A and begins YUV
 * delivery on a second preview thread. Engine callbacks push thumbnails and tip strings to the UI,
 * end the sweep, or hand back the stitched image, which is watermarked, encoded to JPEG with EXIF
 * from the latest preview result, and stored.
 */
package com.taltato.camera.mode;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import com.bravimex.utils.exif.MakerNote;
import com.arcsoft.camera.burstpmk.BurstPMKEngine;
import com.arcsoft.camera.burstpmk.ProcessResult;
import com.google.android.renderscript.Toolkit;
import com.google.android.renderscript.YuvFormat;
import com.taltato.camera.mode.panorama_gp.Panorama23114Delegate;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.submode.IPanoramaMode;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.analytics.CapturePhotoInfo;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.executor.ParamsCommand;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.VendorTagUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class PanoramaModeV2 extends AbstractModeImpl implements IPanoramaMode {

    // debug
    private static final String DEBUG_TAG = "DEBUG_" + "Panorama";
    /**
     * Static, but the constructor overwrites it from the system property on every construction.
     * When true, input frames, thumbnails and final output are all written out through
     * SubModeUtil.dumpYuv.
     */
    private static boolean PANORAMA_DUMP = false;
    private static final String PANORAMA_PREVIEW_PROP = "com.taltato.camera.panorama.preview.dump";
    private static final String TAG = "PanoramaMode";
    /**
     * These three counters are used only to build dump file names, and each grows by one per dump.
     */
    private int mInputNum = 0;
    private int mThumbNum = 0;
    private int mOutputNum = 0;
    //state
    private boolean captureFailed = false;
    /**
     * Only these two values are used. The field is volatile because the UI and handler threads
     * write it, while the preview thread reads it in processYuvPreview.
     */
    private static final int PANORAMA_START =0;
    private static final int PANORAMA_STOP = 2;
    private volatile int mCurrentState = PANORAMA_STOP;

    //direction
    public static int USE_CASE = 3;
    /**
     * Passed to the engine's init and embedded as the second field of the tip string sent to the
     * UI.
     */
    private int mDirection = 0;
    /**
     * Capacity of the frame queue: at most two converted frames wait for, or sit in, the engine at
     * once.
     */
    private static final int PANORAMA_ATTACH_SIZE = 2;
    /**
     * Message codes handled by PanoramaHandler; start, attach and stop are cleared before
     * re-sending, so duplicates do not pile up.
     */
    private static final int PANORAMA_MSG_ATTACH = 1;
    private static final int PANORAMA_MSG_RELEASE = 3;
    private static final int PANORAMA_MSG_START = 0;
    private static final int PANORAMA_MSG_STOP = 2;
    private Panorama23114Delegate panorama23114Delegate;
    private PanoramaHandler mPanoramaHandler;
    private Handler mPanoramaPreview;
    /**
     * Bounded queue between threads. The preview thread offers frames, and the handler thread
     * peeks, processes, then polls, so a frame still counts against capacity while the engine
     * works on it.
     */
    private final LinkedBlockingQueue<YuvImage> mAttachImageQueue = new LinkedBlockingQueue<>(PANORAMA_ATTACH_SIZE);
    private Size mPictureSize;
    private Size mPreviewSize;
    /**
     * Latest completed preview result, written by the preview capture callback. It supplies
     * tracking values, watermark metadata, the JPEG timestamp and EXIF, and stays null until a
     * preview frame completes.
     */
    private TotalCaptureResult mPreviewResult;
    private SizeF mSensorPhysicalSize;
    private YuvPreview mYuvPreview;
    private TexturePreview mTexturePreview;

    /**
     * Both preview use cases are built once here and later released by the release message.
     */
    public PanoramaModeV2(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mYuvPreview = new YuvPreview(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 3);
        PANORAMA_DUMP = SystemProperties.getBoolean(PANORAMA_PREVIEW_PROP, false);
    }

    @Override
    public int getSessionType() {
        return 36865;
    }

    @Override
    public void onOpen(Bundle bundle) {
        super.onOpen(bundle);
        initHandler();
        mCurrentState=PANORAMA_STOP;
    }

    @Override
    public void onClose(Bundle bundle) {
        LogUtil.d("PanoramaMode", "start closeMode");
        // A running sweep is stopped first, so its teardown is queued ahead of the release
        // message.
        if (mCurrentState == PANORAMA_START) {
            stopPanorama();
        }
        // Without the sync-release product flag, the release happens here on close; with it,
        // onCameraSyncRelease does the same work instead.
        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            if (mPanoramaHandler != null) {
                mPanoramaHandler.removeMessages(PANORAMA_MSG_RELEASE);
                mPanoramaHandler.sendMessage(mPanoramaHandler.obtainMessage(PANORAMA_MSG_RELEASE));
            }
        }
        super.onClose(bundle);
        LogUtil.d("PanoramaMode", "closeMode");
    }

    @Override
    public void onCameraSyncRelease() {
        super.onCameraSyncRelease();
        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            return;
        }
        if (mPanoramaHandler != null) {
            mPanoramaHandler.removeMessages(PANORAMA_MSG_RELEASE);
            mPanoramaHandler.sendMessage(mPanoramaHandler.obtainMessage(PANORAMA_MSG_RELEASE));
        }
    }

    @Override
    public boolean isSupportBurstCapture() {
        // Posts a UI notice and always reports that burst capture is not supported.
        mModuleReference.getModuleOutput().postMessageToUi(10320, null,0,0);
        return false;
    }

    @Override
    public boolean onShutterButtonClick() {
        // In the stop state, the click records capture tracking data from the latest preview
        // result (colour temperature, ISO, IR, lux index, preview ratio) and then starts a sweep.
        if (PANORAMA_STOP == mCurrentState) {
            TotalCaptureResult result = mPreviewResult;
            CaptureDataTrackingInfo captureDataTrackingInfo = new CaptureDataTrackingInfo();
            captureDataTrackingInfo.setModeId(getModeId());
            captureDataTrackingInfo.setCameraId(mModuleRequester.getCameraId());
            captureDataTrackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
            captureDataTrackingInfo.setWaterMarkStatus(getWaterMarkStatus());
            captureDataTrackingInfo.addAlgorithm("Pano");

            float cct = VendorTagUtil.getWbColorTemperatureValue(result);
            int iso = result.get(CaptureResult.SENSOR_SENSITIVITY);

            captureDataTrackingInfo.setCct(cct);
            captureDataTrackingInfo.setIso(iso);

            captureDataTrackingInfo.setIr(SettingCharacteristics.getIR(result));
            captureDataTrackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
            captureDataTrackingInfo.setLuxIndex(SettingCharacteristics.getLuxIndex(result));
            mModuleReference.getCameraDataTracking().trackingData("capture_info", captureDataTrackingInfo.toString());
            startPanoramaAsync();
        } else if (mCurrentState == PANORAMA_START) {
            CapturePhotoInfo capturePhotoInfo = new CapturePhotoInfo();
            capturePhotoInfo.setPhotoMode(getModeId());
            capturePhotoInfo.setExposure_adjust(0);
            capturePhotoInfo.setExposure_new(0);
            capturePhotoInfo.setTimer(0);
            capturePhotoInfo.setColor_mode(0);
            capturePhotoInfo.setFilter("Original");
            capturePhotoInfo.setRatio(1);
            capturePhotoInfo.setMotion(0);
            capturePhotoInfo.setCamera_id(0);
            capturePhotoInfo.setZoom_ratio(1.0f);
            capturePhotoInfo.setImage_quality(0);
            capturePhotoInfo.setFlash(0);
            capturePhotoInfo.setRetouching(0);
            capturePhotoInfo.setBokeh("0");
            capturePhotoInfo.setHdr(0);
            capturePhotoInfo.setNightmode(0);
            NTCameraDataTracking.getInstance().trackingData("photo_info", capturePhotoInfo.toString());
            stopPanorama();
        }
        // The click is reported as handled in every state.
        return true;
    }

    /**
     * Two threads: "panorama thread" runs the message handler for engine work, and "panorama
     * preview thread" receives YUV images and runs preview stop and release tasks.
     */
    private void initHandler() {
        if (mPanoramaHandler == null) {
            HandlerThread thread = new HandlerThread("panorama thread");
            thread.start();
            Looper looper = thread.getLooper();
            mPanoramaHandler = new PanoramaHandler(looper, this);
        }
        if (mPanoramaPreview == null) {
            HandlerThread thread = new HandlerThread("panorama preview thread");
            thread.start();
            Looper looper = thread.getLooper();
            mPanoramaPreview = new Handler(looper);
        }
    }

    /**
     * quitSafely lets messages already due finish before the looper stops. The fields are nulled
     * so a later initHandler builds fresh threads.
     */
    private void unInitHandler() {
        if (mPanoramaHandler != null) {
            mPanoramaHandler.getLooper().quitSafely();
            mPanoramaHandler = null;
        }
        if (mPanoramaPreview != null) {
            mPanoramaPreview.getLooper().quitSafely();
            mPanoramaPreview = null;
        }
    }

    /**
     * The texture gets the preview size and the YUV stream gets the picture size, so frames sent
     * to the engine are picture-sized. The sensor physical size is kept for the watermark.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size preiewSize,
                                                        Size pictureSize, CaptureRequest.Builder builder) {
        List<OutputConfiguration> configurations = new ArrayList<>();
        mTexturePreview.configOutputStream(configurations, texture, preiewSize, builder);
        mYuvPreview.configOutputStream(configurations, texture, pictureSize, builder);
        mPictureSize = pictureSize;
        mPreviewSize = preiewSize;
        LogUtil.d(TAG, "pic:" + mPictureSize + ", preview:" + mPreviewSize);
        CameraCharacteristics characteristics = getCameraCharacteristics();
        mSensorPhysicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        return configurations;
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
    }

    /**
     * Runs on the preview thread. Frames are dropped when no engine exists, no sweep is running,
     * or the queue is full, and the caller closes the image in every case.
     */
    protected boolean processYuvPreview(ImageReaderReference.ImageReference ref) {
        if (panorama23114Delegate == null) {
            return false;
        }
        if (mCurrentState != PANORAMA_START) {
            return false;
        }
        if (mAttachImageQueue.size() == PANORAMA_ATTACH_SIZE) {
            LogUtil.d(TAG, "full");
            return false;
        }
        LogUtil.i(TAG, "mPreviewYuvListener: timestamp=" + ref.getTimestamp());
        // NV21 needs a full luma plane plus half as much interleaved chroma; a 1920x1080 frame
        // gives 1920*1080*3/2 = 3,110,400 bytes.
        int pictureSize = ref.getWidth() * ref.getHeight() * 3 / 2;
        byte[] nv21 = new byte[pictureSize];
        SubModeUtil.imageToNV21(ref.get(), nv21);
        YuvImage
                image = new YuvImage(nv21, ImageFormat.NV21, ref.getWidth(), ref.getHeight(), null);
        // offer does not block, so a full queue rejects the frame instead of stalling the preview
        // thread.
        boolean result = mAttachImageQueue.offer(image);
        if (result) {
            // One attach message per queued frame, so each message consumes exactly one entry.
            mPanoramaHandler.sendEmptyMessage(PANORAMA_MSG_ATTACH);
        } else {
            LogUtil.i(TAG, "queue full current image close");
        }
        return result;
    }

    /**
     * Runs on the handler thread. The frame is peeked and removed only after processing, which
     * keeps its queue slot taken and throttles the producer. If the delegate is gone, the frame is
     * simply discarded.
     */
    private void attachImageToEngine() {
        YuvImage image = mAttachImageQueue.peek();
        if (image == null) {
            return;
        }
        if (panorama23114Delegate != null) {
            LogUtil.i(TAG, "attachImageToEngine start: image:" + image
                    + " w:" + image.getWidth() + " h:" + image.getHeight());
            onFrameAvailable();
            panorama23114Delegate.process(image.getYuvData());
            if (PANORAMA_DUMP) {
                SubModeUtil.dumpYuv(image.getYuvData(), image.getWidth(),
                        image.getHeight(),
                        "panorama_input_" + image.getWidth() + "x" + image.getHeight() + "_" + (mInputNum++) + "_",
                        mModuleReference.getAppContext());
            }
        }
        mAttachImageQueue.poll();
    }

    /**
     * The delegate and its listener are created once, but init runs with the current direction on
     * every start. It returns the init code, and the handler starts capture only when this is 0.
     */
    private int createEngine() {
        if (panorama23114Delegate == null) {
            BurstPMKEngine.PMKListener listener = new BurstPMKEngine.PMKListener() {
                @Override
                public int onPMKNotify(int type, Object parameter) {
                    // Callback types: 4 carries a progress result, 3 ends the sweep as a failure,
                    // and 2 carries the final result.
                    switch (type) {
                        case 4:
                            if (parameter instanceof ProcessResult) {
                                onPanoramaProcess((ProcessResult) parameter);
                            }
                            break;
                        // Stops the sweep and marks the capture as failed.
                        case 3:
                            stopPanorama();
                            captureFailed = true;
                            break;

                        // Saves the stitched result before queuing teardown, so the engine is
                        // still alive while getYuvImage reads the result.
                        case 2:
                            if (parameter instanceof ProcessResult) {
                                savePicture((ProcessResult) parameter);
                            }
                            releasePanoramaAsync();
                            break;
                        default:
                            break;
                    }
                    return 0;
                }
            };
            panorama23114Delegate = new Panorama23114Delegate(mModuleReference, listener);
        }
        return panorama23114Delegate.init(mDirection);
    }

    @Override
    public void onPanoramaViewInited(int width, int height) {
    }

    @Override
    public void onPanoramaDirectionBtnClicked(int direction) {
        this.mDirection = direction;
        if (panorama23114Delegate != null) {
            panorama23114Delegate.init(direction);
        }
    }

    /**
     * Turns the final engine result into an NV21 image, applies the watermark type chosen by the
     * watermark status, and stores it; nothing is saved if the delegate or the image is missing.
     */
    private void savePicture(ProcessResult processResult) {
        if (panorama23114Delegate == null) {
            return;
        }
        YuvImage yuvImage = panorama23114Delegate.getYuvImage(processResult);
        if (yuvImage == null) {
            return;
        }
        if (PANORAMA_DUMP) {
            SubModeUtil.dumpYuv(yuvImage.getYuvData(), yuvImage.getWidth(),
                    yuvImage.getHeight(),
                    "panorama_out_" + yuvImage.getWidth() + "x" + yuvImage.getHeight() + "_"
                            + (mOutputNum++) + "_",
                    mModuleReference.getAppContext());
        }
        int waterMarkStatus = getWaterMarkStatus();
        if (WaterMarkManager.isWaterMarkOn(waterMarkStatus)) {
            if (!WaterMarkManager.isWaterMarkLabel(waterMarkStatus)) {
                // Non-label watermark: the NV21 data, picture size, sensor physical size and
                // latest preview metadata are passed with a scale of 1.0.
                WaterMarkManager.addExifWatermark(mSensorPhysicalSize, mPreviewResult,
                           yuvImage.getYuvData(), yuvImage.getWidth()
                           , yuvImage.getHeight(), waterMarkStatus, 1.0f);
            } else {
                // Label watermark: addLabel returns a new, taller image with room for a label of
                // the measured height, so later width and height reads use that new image.
                int imgWidth = yuvImage.getWidth();
                int imgHeight = yuvImage.getHeight();
                int labelHeight = WaterMarkManager.measureLabelHeight(imgWidth, imgHeight);
                yuvImage = WaterMarkManager.addLabel(yuvImage.getYuvData(), imgWidth, imgHeight, labelHeight);
                WaterMarkManager.addWaterMarkWithLabel(ProductConfig.sDeviceBrandName, yuvImage.getYuvData(),
                        yuvImage.getWidth(), yuvImage.getHeight(),
                        labelHeight, waterMarkStatus);
            }
        }
        saveYuvPhoto(yuvImage.getYuvData(), yuvImage.getWidth(), yuvImage.getHeight());
    }

    /**
     * Encodes NV21 to JPEG and stores it. The timestamp comes from the latest preview result
     * rather than from the stitched frames, and EXIF gets the current time, location, and a maker
     * note with MODE set to PANO.
     */
    private void saveYuvPhoto(byte[] yuvData, int width, int height) {
        byte[] jpegData = SubModeUtil.nv21ToJpeg(yuvData, width, height);
        JpegData jpegDataObject = new JpegData(jpegData, mPreviewResult.get(CaptureResult.SENSOR_TIMESTAMP), width, height);
        MakerNote makerNote = new MakerNote();
        makerNote.put("MODE", "PANO");
        jpegDataObject
                .addExifMessage(System.currentTimeMillis(), 0, false, mModuleReference.getSettingProxy().getCurLocation(), mPreviewResult, makerNote.build());

        addPhotoToStorage(jpegDataObject);
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Installs a callback that keeps each completed preview result, then starts only the texture
     * preview; YUV delivery begins with a sweep.
     */
    @Override
    public void configPreview(CameraCaptureSession session,
                              CaptureRequest.Builder previewBuilder,
                              List<OutputConfiguration> outputs,
                              SurfaceTexture previewTexture) {
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                PanoramaModeV2.this.mPreviewResult = result;
            }
        });
        mTexturePreview.configPreview(session, previewBuilder, outputs, previewTexture);
    }

    /**
     * Results arriving after the state has left start are ignored, so no thumbnail appears once a
     * stop is under way.
     */
    private void onPanoramaProcess(ProcessResult processResult) {
        if (mCurrentState != PANORAMA_START) {
            LogUtil.w(TAG, "mCurrentState != PANORAMA_START, cancel update");
            return;
        }

        if (mOutputInterface != null && panorama23114Delegate != null) {
            if (PANORAMA_DUMP) {
                SubModeUtil.dumpYuv(processResult.smallPreviewData, processResult.smallPreviewW,
                        processResult.smallPreviewH,
                        "panorama_out_thumb_"
                                + processResult.smallPreviewW + "x" + processResult.smallPreviewH + "_"
                                + (mThumbNum++),
                        mModuleReference.getAppContext());
            }
            // The thumbnail is NV21, converted with the RenderScript toolkit and rotated by the
            // sensor orientation for display.
            Bitmap bmp = Toolkit.INSTANCE.yuvToRgbBitmap(processResult.smallPreviewData
                    , processResult.smallPreviewW,
                    processResult.smallPreviewH, YuvFormat.NV21);
            Bitmap rotateBitmap = BitmapUtils.getRotateBitmap(getSensorOrientation(), bmp);
            // The tip string is "tips,direction,thumbnailHeight,shakeDistance", posted right after
            // the bitmap message.
            String tip = panorama23114Delegate.getTipsStatus()
                    + "," + mDirection + "," + processResult.smallPreviewH
                    + "," + panorama23114Delegate.getDirectionShakeDistance(processResult);
            LogUtil.d(TAG, "post ui message:" + tip);
            mOutputInterface.postMessageToUi(16, rotateBitmap, 0, 0);
            mOutputInterface.postMessageToUi(17, tip, 0,
                    0);
        }
    }

    /**
     * Queues the engine start and sets the start state at once. Until the engine exists,
     * processYuvPreview still drops frames because the delegate is null.
     */
    private void startPanoramaAsync() {
        mPanoramaHandler.removeMessages(PANORAMA_MSG_START);
        mPanoramaHandler.sendEmptyMessage(PANORAMA_MSG_START);
        LogUtil.d(TAG, "current state start");
        mCurrentState = PANORAMA_START;

        int proDegree = getCaptureOrientation();
        // Adding 360 before the modulo keeps the result in 0..359; with sensor 90 and capture 270,
        // -180 becomes 180.
        mCaptureOrientation = getSensorOrientation() - proDegree;
        mCaptureOrientation = (mCaptureOrientation + 360) % 360;

        final int displayOrientation = getDisplayOrientation();
        mDisplayOrientation = displayOrientation;
    }

    /**
     * Runs on the handler thread only after a successful init, and returns early when the mode is
     * closed or has no capture session.
     */
    private void startPanorama() {
        if (!mOpened || mModuleReference.getCameraCaptureSession() == null) {
            LogUtil.w(TAG, "mOpened:" + mOpened + "camera capture session"
                    + mModuleReference.getCameraCaptureSession());
            return;
        }
        playSound(1);
        // Module start notification and 3A lock run on the module executor, not on the handler
        // thread.
        ParamsCommand execute = new ParamsCommand() {
            @Override
            public void execute(Object... params) {
                mModuleRequester.onPanoramaCaptureStart();
                mModuleReference.getFeatureManager().lock3A(true);

            }
        };
        mModuleRequester.submitToModuleExecutor(execute);
        // The listener runs on the preview thread. acquireLatestImage skips older buffered frames,
        // and closing is safe afterwards because the data is copied into NV21.
        mYuvPreview.startPreviewEx(result -> {
            ImageReaderReference.ImageReference imageReference = result.acquireLatestImage();
            if (imageReference != null) {
                processYuvPreview(imageReference);
                imageReference.close();
            }
        }, mPanoramaPreview);
        captureFailed = false;
    }

    /**
     * When the engine accepts the stop (returns 0), teardown waits for its type 2 callback, which
     * saves and then releases. Without an engine, or on a non-zero return, teardown happens now
     * with nothing saved.
     */
    private void stopPanorama() {
        if (panorama23114Delegate != null && panorama23114Delegate.stopProcess() == 0) {
            return;
        }
        releasePanoramaAsync();
    }

    /**
     * Pending start, attach and stop messages are dropped, and stop is put at the front so
     * teardown runs next. The stop state is set at once so new frames and thumbnails are ignored.
     */
    private void releasePanoramaAsync() {
        PanoramaHandler handler = mPanoramaHandler;
        if (handler != null) {
            handler.removeMessages(PANORAMA_MSG_STOP);
            handler.removeMessages(PANORAMA_MSG_START);
            handler.removeMessages(PANORAMA_MSG_ATTACH);
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(PANORAMA_MSG_STOP));
        }
        mModuleReference.getModuleOutput().postMessageToUi(10336, null, 0, 0);
        LogUtil.d(TAG, "current state stop");
        mCurrentState = PANORAMA_STOP;
        captureFailed = false;
    }

    /**
     * Runs on the handler thread. YUV stop is posted to the preview thread, leftover frames are
     * drained, 3A is unlocked through the module executor, and the engine is destroyed between the
     * two UI messages.
     */
    private void releasePanorama() {
        mPanoramaPreview.post(() -> mYuvPreview.stopPreview());
        while (mAttachImageQueue.poll() != null) {
        }
        playSound(2);
        ParamsCommand execute = new ParamsCommand() {
            @Override
            public void execute(Object... params) {
                mModuleRequester.onPanoramaCaptureEnd();
                mModuleReference.getFeatureManager().lock3A(false);
            }
        };
        mModuleRequester.submitToModuleExecutor(execute);
        if (mOutputInterface != null) {
            mOutputInterface.postMessageToUi(20, null, 0, 0);
        }
        finishEngine();
        if (mOutputInterface != null) {
            mOutputInterface.postMessageToUi(21, null, 0, 0);
        }
    }

    /**
     * Nulling the delegate makes the next createEngine build a new one.
     */
    private void finishEngine() {
        if (panorama23114Delegate != null) {
            panorama23114Delegate.unInit();
            panorama23114Delegate = null;
        }
    }

    /**
     * Holds the mode weakly so queued messages do not keep it alive, and drops any message after
     * it has been collected.
     */
    private static class PanoramaHandler extends Handler {
        private final WeakReference<PanoramaModeV2> mPanoramaMode;

        public PanoramaHandler(Looper looper, PanoramaModeV2 PanoramaMode) {
            super(looper);
            mPanoramaMode = new WeakReference<>(PanoramaMode);
        }

        @Override
        public void handleMessage(Message msg) {
            if (Log.isLoggable("DEBUG_Panorama", Log.DEBUG)) {
                LogUtil.d(DEBUG_TAG, "handleMessage " + msg.what + ", " + msg.arg1 + ", " + msg.arg2);
            }
            PanoramaModeV2 PanoramaMode = mPanoramaMode.get();
            if (PanoramaMode == null) {
                LogUtil.d("PanoramaMode", "pTHis is null");
                return;
            }
            switch (msg.what) {
                case PANORAMA_MSG_START: {
                    int ret = PanoramaMode.createEngine();
                    if (ret == 0) {
                        PanoramaMode.startPanorama();
                    }
                    break;
                }
                case PANORAMA_MSG_ATTACH:
                    PanoramaMode.attachImageToEngine();
                    break;
                case PANORAMA_MSG_STOP:
                    LogUtil.d("PanoramaMode", "panorama stop");
                    PanoramaMode.releasePanorama();
                    break;
                // Preview releases are posted to the preview thread before both loopers quit.
                // quitSafely still runs that already-due task, and then both fields are nulled.
                case PANORAMA_MSG_RELEASE:
                    PanoramaMode.mPanoramaPreview.post(() -> {
                        PanoramaMode.mTexturePreview.release();
                        PanoramaMode.mYuvPreview.release();
                        PanoramaMode.mTexturePreview = null;
                        PanoramaMode.mYuvPreview = null;
                    });
                    PanoramaMode.finishEngine();
                    PanoramaMode.unInitHandler();
                    break;

            }
        }
    }
}
