/*
 * Base photo-capture mode for a camera2 session that takes still shots and hands the JPEG to
 * storage, to a third-party caller, or to a queue that completes an earlier preview photo. A
 * shutter click passes the checks in isCaptureAccessible and sets the capturing flags at once. It
 * then queues takePicture on the module executor, which builds the request, submits it and, for
 * quick thumbnails, registers for one preview frame. The image arrives in the JPEG reader
 * listener, which routes it through onCaptureJpegDataArrived and clears the state in
 * onCapturePhotoCompleted. PhotoCaptureCallback handles camera completion, buffer loss and
 * failure, and can arm an image timeout. The volatile capture flags and mPreviewPhotoRequestCount
 * are shared across the executor, the handler and the storage callback, and they gate every new
 * shot.
 */
package com.taltato.cameracore.context.module.submode;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Size;
import android.view.Surface;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.executor.ParamsCommand;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.glcontext.glrender.VideoFrame;
import com.taltato.common.setting.CameraModeTag;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.storage.StoragePacketCallback;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.Util;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraBaseCaptureMode extends CameraBaseMode
        implements OneShotPreviewFrameListener {
    private static final String TAG = "CameraBaseCaptureMode";
    /**
     * Bundle key under which onSaveInstanceState keeps the held third-party JPEG and onOpen reads
     * it back, so a pending review survives recreation of the mode.
     */
    private static final String KEY_THIRD_CAPTURE_JPEG_DATA = "KEY_THIRD_CAPTURE_JPEG_DATA";
    /**
     * isCaptureAccessible allows a new shot only while mPreviewPhotoRequestCount is below this
     * value; with 0 or 1 pending preview packets a shot is allowed, with 2 it is refused.
     */
    private static final int RequestMaxCount = 2;
    public static int USE_CASE = 17;
    /**
     * Delay in milliseconds (5 s) after a completed capture result before the timeout runner
     * aborts captures if no image has arrived yet.
     */
    private static final long IMAGE_AVAILABLE_TIME_OUT_THRESHOLD = 5000L;
    /**
     * Result of the latest still capture, set in PhotoCaptureCallback.onCaptureCompleted and
     * written into the EXIF data by saveYuvPhoto.
     */
    protected CaptureResult mCaptureResult;
    protected TotalCaptureResult mPreviewResult;
    /**
     * These flags are volatile because the shutter path, the module executor, image listeners and
     * camera callbacks all set or read them.
     */
    protected volatile boolean mFilterCapturing;
    protected volatile boolean mPhotoLongCapturing;
    /**
     * While true, isCapturing reports false even though mCapturing stays set, and mCapturing keeps
     * new shots blocked until onThirdPartyReviewFinished.
     */
    protected volatile boolean mThirdPartyCaptureReviewing;

    private ArrayList<Image> mCaptureImageList;
    /**
     * reprocess keeps whichever of the result and the input image arrives first in these two
     * fields until both are present.
     */
    private TotalCaptureResult mReprocessResult;
    private Image mReprocessImage;
    /**
     * Bound to the session's input surface in onSessionConfigured; reprocess returns early while
     * it is null.
     */
    private ImageWriter mReprocessImageWriter;

    /**
     * Callback of the most recent shot; cancelImageAvailableTimeoutRunner sets its imageAvailable
     * flag so that the buffer-lost and timeout handling skip it.
     */
    private PhotoCaptureCallback mLastPhotoCaptureCallback;
    private ParamsCommand mImageAvailableTimeoutRunner;
    /**
     * JPEG bytes held for the third-party caller between review and attach; a non-null value
     * restored in onOpen puts the mode back into review state.
     */
    private byte[] mJpegImageData;
    /**
     * Review bitmap for the third-party caller; reviewImageToCaller recycles the previous one
     * before decoding a new one.
     */
    private Bitmap mPreviewBitmap = null;

    /**
     * Decides in configOutputStream whether a YUV preview reader is added to the session, and in
     * stopYuvPreview which detach branch is taken.
     */
    protected boolean mSupportYUVPreview = false;
    /**
     * Guards startYuvPreview and stopYuvPreview against double start or stop; configOutputStream
     * resets it because a rebuilt session starts with nothing attached.
     */
    private boolean yuvPreviewStarted = false;
    /**
     * When true, the preview-frame thumbnail is stored first as a preview photo, and the later
     * full JPEG is queued to replace its data instead of going to onJpegPictureCallback.
     */
    protected boolean mIsAllowPreviewPhoto = false;
    /**
     * Number of preview packets handed to storage whose full JPEG has not yet been consumed; it is
     * incremented in addPreviewToStorage and decremented in the storage callback.
     */
    private final AtomicInteger mPreviewPhotoRequestCount = new AtomicInteger(0);
    /**
     * Hands full JPEGs from the capture listener to the storage callback, which waits on it with a
     * 7 second poll.
     */
    private final LinkedBlockingQueue<JpegData> mPreViewPhotoSaverQueue = new LinkedBlockingQueue<>();
    private final PhotoPreviewCallback mPhotoPreviewCallback = new PhotoPreviewCallback();
    /**
     * Last packet seen by the storage callback; doCaptureBufferNullException re-queues its data
     * when a full image is missing.
     */
    private StoragePacket mStoragePacketCache;
    private boolean mZoomed;
    /**
     * Handles the JPEG reader's image for a normal shot. No thumbnail is made from the JPEG when
     * the quick thumbnail comes from the preview texture, and onCapturePhotoCompleted runs whether
     * or not an image was obtained.
     */
    protected ImageReader.OnImageAvailableListener mCaptureJpegImageReaderListener =
            reader -> {
                boolean needCreateThumbnail = !isCaptureTexturePreview();
                // acquireLatestImage drops any older queued images, so only the newest buffer is
                // delivered.
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    LogUtil.d(TAG, "jpeg received");

                    JpegData jpegData = SubModeUtil.getJpegData(image);

                    // The image is closed as soon as its bytes are copied, which returns the
                    // buffer to the reader before the slower delivery step.
                    image.close();

                    onCaptureJpegDataArrived(jpegData, needCreateThumbnail);
                } else {
                    // With no image, cached preview data is queued so a waiting storage callback
                    // is not left until its poll timeout.
                    doCaptureBufferNullException();
                }
                onCapturePhotoCompleted();
            };

    public CameraBaseCaptureMode(int modeId, IModuleReference reference, IModuleRequester requester) {
        super(modeId, reference, requester);
    }

    /**
     * Converts a YUV capture to NV21 and then to JPEG, adds EXIF data and routes it like a JPEG
     * capture. The image is closed and capture state is cleared before encoding, so the next shot
     * is not gated on the conversion.
     */
    protected void saveYuvPhoto(Image image) {
        boolean needCreateThumbnail = !isCaptureTexturePreview();
        if (image != null) {
            LogUtil.d(TAG, "saveYuvPhoto");
            int width = image.getWidth();
            int height = image.getHeight();
            // Image timestamps are in nanoseconds; dividing by 1000 gives microseconds.
            long timestamp = image.getTimestamp() / 1000L;
            // NV21 holds a full-size luma plane plus a half-size interleaved chroma plane, so
            // 4000x3000 needs 4000*3000*3/2 = 18,000,000 bytes.
            byte[] nv21 = new byte[image.getWidth() * image.getHeight() * 3 / 2];
            boolean converted = SubModeUtil.imageToNV21(image, nv21);
            image.close();
            onCapturePhotoCompleted();
            // Front-camera mirroring flips the NV21 data and sets the capture orientation to
            // display orientation plus 90, wrapping 360 to 0; display 270 gives 0 and display 90
            // gives 180.
            if (ProductConfig.isSupportMirror && mFrontCam
                    && "on".equals(getPreferenceValueForKey("pref_capture_mirror_key"))) {
                SubModeUtil.doNv21Mirror(nv21, width, height);
                int orientation = mDisplayOrientation + 90;
                mCaptureOrientation = orientation == 360 ? 0 : orientation;
            }
            // If the NV21 conversion failed, no JpegData is built and the image is treated as
            // missing.
            byte[] jpeg = converted ? SubModeUtil.nv21ToJpeg(nv21, width, height) : null;
            if (jpeg == null) {
                doCaptureBufferNullException();
                return;
            }
            JpegData jpegData = new JpegData(jpeg, timestamp, width, height);
            // EXIF gets the current wall-clock time, the capture orientation (possibly changed
            // above by mirroring), the current location and the last capture result.
            jpegData.addExifMessage(System.currentTimeMillis(), mCaptureOrientation,
                    mModuleReference.getSettingProxy().getCurLocation(), mCaptureResult);
            onCaptureJpegDataArrived(jpegData, needCreateThumbnail);
        } else {
            doCaptureBufferNullException();
        }
    }

    /**
     * Sends a reprocess request once both a capture result and an input image are held; each call
     * stores any non-null argument, and a call that still lacks one of them only logs.
     * onCaptureCompleted calls it with the result alone.
     */
    private void reprocess(TotalCaptureResult captureResult, Image image) {
        if (mReprocessImageWriter == null) {
            LogUtil.e(TAG, "reprocess, but ImageWriter is null.");
            return;
        }
        if (captureResult != null) {
            mReprocessResult = captureResult;
        }
        if (image != null) {
            mReprocessImage = image;
        }
        if (mReprocessResult == null || mReprocessImage == null) {
            LogUtil.e(TAG, "reprocess capture image, result = " + mReprocessResult + ", image = " + mReprocessImage);
            return;
        }
        CameraCaptureSession session = mModuleReference.getCameraCaptureSession();
        CameraDevice camera = session.getDevice();
        Handler handler = mModuleReference.getHandler();
        try {
            // The reprocess request is built from the stored result, and its output goes to the
            // JPEG reader through configReprocessCaptureBuild.
            CaptureRequest.Builder builder = camera.createReprocessCaptureRequest(mReprocessResult);
            configReprocessCaptureBuild(builder, handler);
            // The input image is queued to the writer before the request is submitted, so the
            // reprocess has its input ready.
            mReprocessImageWriter.queueInputImage(mReprocessImage);

            // image will be closed by ImageWriter after processed, so we set it null here.
            mReprocessImage = null;

            CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    // Clearing the stored result on completion means the next reprocess needs a
                    // new result; a failure is only logged and leaves the result in place.
                    mReprocessResult = null;
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    LogUtil.e(TAG, "capture reprocess request fail, request = " + request + ", failure = " + failure.getReason());
                }
            };
            // The HDR state is refreshed so that storage-side code reading mHdrScene sees the
            // value for this shot.
            mHdrScene = mModuleReference.getSettingProxy().isHdrActive();
            session.capture(builder.build(), callback, handler);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "reprocess: ", e);
        }
    }

    @Override
    public void onOpen(Bundle bundle) {
        super.onOpen(bundle);
        if (bundle != null) {
            mJpegImageData = bundle.getByteArray(KEY_THIRD_CAPTURE_JPEG_DATA);
            if (mJpegImageData != null) {
                mCapturing = true;
                mThirdPartyCaptureReviewing = true;
            }
        }
        mCaptureImageList = new ArrayList<>();
    }

    /**
     * Only marks the YUV preview as started, and only when isNeedPreviewYuv allows it (false in
     * this class) and it is not already started; no surface or listener is attached here.
     */
    protected void startYuvPreview() {
        LogUtil.d(TAG, "[attachYuvTarget]");
        if (!isNeedPreviewYuv()) {
            LogUtil.w(TAG, "[attachYuvTarget]  isNeedPreviewYuv == false");
            return;
        }
        if (yuvPreviewStarted) {
            LogUtil.w(TAG, "[attachYuvTarget],have attach yuv");
            return;
        }
        yuvPreviewStarted = true;
    }

    protected boolean isSupportYUVPreview() {
        return mSupportYUVPreview;
    }

    /**
     * Does nothing unless started. The first branch removes the YUV preview reader's surface from
     * the repeating preview request and pushes the update; the other branch clears the module
     * output's draw-frame listener.
     */
    protected void stopYuvPreview() {
        LogUtil.d(TAG, "[detachYuvTarget]");
        if (!yuvPreviewStarted) {
            LogUtil.w(TAG, "[detachYuvTarget], not attach yuv");
            return;
        }

        if (isSupportYUVPreview() || mModuleReference == null) {
            CaptureRequest.Builder builder = mModuleReference.getPreviewRequestBuilder();
            if (builder == null) {
                LogUtil.w(TAG, "[detachYuvTarget], builder is null");
                return;
            }
            Surface surface = mImageReaderManager.getYuvPreviewReader().getSurface();
            builder.removeTarget(surface);
            mModuleRequester.updatePreview(true);
        } else {
            mModuleReference.getModuleOutput().setDrawFrameListener(null);
        }
        yuvPreviewStarted = false;
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        LogUtil.i(TAG, "onFirstPreviewFrameArrived: ");
        startYuvPreview();
        String modeValue = getPreferenceValueForKey("pref_camera_module_key");
        if (!TextUtils.isEmpty(modeValue) && !modeValue.equalsIgnoreCase("panorama")) {
            loadWaterMarkPlugin();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mJpegImageData != null) {
            outState.putByteArray(KEY_THIRD_CAPTURE_JPEG_DATA, mJpegImageData);
        } else {
            outState.remove(KEY_THIRD_CAPTURE_JPEG_DATA);
        }
    }

    @Override
    public void onClose(Bundle outState) {
        if (mImageAvailableTimeoutRunner != null) {
            mModuleRequester.removeCommand(mImageAvailableTimeoutRunner);
            mImageAvailableTimeoutRunner = null;
        }
        unloadWaterMarkPlugin();
        stopYuvPreview();
        mOutputInterface = null;
        super.onClose(outState);
    }

    /**
     * Runs on the calling thread before the executor task, so a second click in between is
     * rejected by isCaptureAccessible. mFilterCapturing defers onCaptureEnd in
     * onCapturePhotoCompleted until the filter packet is processed.
     */
    protected void onPendingSubmitCapture() {
        if (ProductConfig.isSupportFilter && isFilterOn()) {
            mFilterCapturing = true;
        }
        mCapturing = true;
    }

    @Override
    public int getSessionType() {
        return ProductConfig.isSupportReprocess ? -2 : super.getSessionType();
    }

    protected boolean isUseLocalWatermarkAlgo() {
        return ProductConfig.isSupportLocalWater;
    }

    protected boolean isSupportQrScanning() {
        return ProductConfig.isSupportQRScanning && !mFrontCam;
    }

    @Override
    public boolean onShutterButtonClick() {
        if (!mOpened) {
            LogUtil.w(TAG, "on shutter button click. opened = " + mOpened);
            return false;
        } else if (mModuleReference == null) {
            LogUtil.e(TAG, "on shutter button click, module is " + mModuleReference);
            return false;
        } else if (mModuleReference.getCameraDevice() == null || mModuleReference.getCameraCaptureSession() == null) {
            LogUtil.w(TAG, "on shutter button click, camera isn't ready...");
            return false;
        } else if (!isCaptureAccessible()) {
            LogUtil.e(TAG, "on shutter button click, but it can't capture");
            return false;
        }
        onPendingSubmitCapture();

        mModuleRequester.submitToModuleExecutor(new ParamsCommand() {
            @Override
            public void execute(Object... params) {
                // Checked again because the mode can close between the click and the executor
                // running this task.
                if (!mOpened) {
                    LogUtil.w(TAG, "module capture failed for mode has closed");
                    restoreCapturingStatus();
                    return;
                }
                mHdrScene = mModuleReference.getSettingProxy().isHdrActive();
                CameraCaptureSession.CaptureCallback callback = getCaptureCallback();
                // The one-shot preview frame listener is passed only when the quick thumbnail is
                // built from the preview texture.
                OneShotPreviewFrameListener previewFrameListener = isCaptureTexturePreview() ? CameraBaseCaptureMode.this : null;
                if (!takePicture(callback, getOnImageAvailableListener(), previewFrameListener, getOnImageAvailableListenerHandler())) {
                    restoreCapturingStatus();
                    onCaptureFail();
                }
            }
        });
        return true;
    }

    /**
     * Builds and submits one still request and returns whether it was started; any exception while
     * building or submitting yields false. The shutter callback and the one-shot preview frame
     * registration happen only after a successful submit.
     */
    public boolean takePicture(CameraCaptureSession.CaptureCallback callback, ImageReader.OnImageAvailableListener listener,
                                  OneShotPreviewFrameListener previewFrameListener, Handler handler) {
        boolean captureSucceeded = false;
        CameraCaptureSession cameraCaptureSession = mModuleReference.getCameraCaptureSession();
        try {
            CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
            builder = configCaptureRequestBuilder(builder, listener, handler);
            if (mModuleRequester != null) {
                mModuleRequester.addSessionTags(builder);
            }
            boolean started = true;
            // If onCaptureStart returns false, doCapture is skipped but started stays true, so the
            // shutter is still reported and true is returned.
            if (onCaptureStart()) {
                if (cameraCaptureSession == null) {
                    LogUtil.w(TAG, "capture fail, session is null");
                    started = false;
                } else {
                    LogUtil.v(TAG, "capture start ");
                    doCapture(cameraCaptureSession, builder, callback, handler);
                    mModuleReference.getSettingProxy().logPictureShotEvent();
                }
            }
            if (started) {
                IModuleCallback callbackForModule = mModuleReference.getModuleOutput();
                callbackForModule.onShutter(0);
                if (previewFrameListener != null) {
                    // Scale 1 keeps the frame's full size, and the frame is flipped only for the
                    // front camera when mirroring is off.
                    callbackForModule.addOneShotPreviewFrameListener(previewFrameListener, 1f,
                            isFrontCam() && !isMirror(), previewFrameListener.getRotation(), false, handler);
                }
            }
            captureSucceeded = started;
        } catch (Exception e) {
            LogUtil.e(TAG, "capture intent, build request error. e = ", e);
        }

        return captureSucceeded;
    }

    /**
     * Notifies the requester and marks the capture condition active; in this class it always
     * returns true, so takePicture always submits.
     */
    public boolean onCaptureStart() {
        mModuleRequester.onImageCaptureStart();

        mModuleRequester.updateCaptureCondition(true);
        return true;
    }

    /**
     * The capture condition stays active while preview packets are pending; the storage callback
     * clears it when the count reaches 0.
     */
    public void onCaptureEnd() {
        mModuleRequester.onImageCaptureEnd();

        LogUtil.d(TAG, "onCaptureEnd mPreViewPhotoRequestCount.size():" + mPreviewPhotoRequestCount.get());
        if (mPreviewPhotoRequestCount.get() == 0) {
            mModuleRequester.updateCaptureCondition(false);
        }
    }

    public void onCaptureFail() {
        mModuleRequester.onImageCaptureFail();

        mModuleRequester.updateCaptureCondition(false);
    }

    @Override
    public boolean isCaptureAccessible() {
        boolean canCapture = mOpened && !mCapturing && !mPhotoLongCapturing && !mFilterCapturing
                && mPreviewPhotoRequestCount.get() < RequestMaxCount;
        if (!canCapture) {
            LogUtil.d(TAG, "[isSubModeCanShutter]: mOpened=" + mOpened + " ,mPhotoCapturing=" + mCapturing
                    + " ,mPhotoLongCapturing=" + mPhotoLongCapturing +
                    " ,mFilterCapturing=" + mFilterCapturing +
                    " ,mPreViewPhotoRequestCount.get() = " + mPreviewPhotoRequestCount.get());
        }
        return canCapture;
    }

    @Override
    public void onThirdPartyReviewFinished() {
        mCapturing = false;
        mThirdPartyCaptureReviewing = false;
        mJpegImageData = null;
    }

    @Override
    public boolean isCapturing() {
        // Read as (mCapturing && !mThirdPartyCaptureReviewing) || mPhotoLongCapturing, so a held
        // third-party review does not count as capturing.
        return mCapturing && !mThirdPartyCaptureReviewing || mPhotoLongCapturing;
    }

    @Override
    public boolean isIdle() {
        // Stricter than isCaptureAccessible: it needs no pending preview packets at all, not just
        // fewer than the maximum.
        return mOpened && !mCapturing && !mPhotoLongCapturing && !mFilterCapturing && mPreviewPhotoRequestCount.get() == 0;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
        if (getSessionType() == -2) {
            Size inputSize = mModuleReference.getSettingProxy().findMaxInputSize(ImageFormat.YUV_420_888);
            LogUtil.d(TAG, "[getInputConfiguration]: inputSize=" + inputSize);
            return new InputConfiguration(inputSize.getWidth(), inputSize.getHeight(), ImageFormat.YUV_420_888);
        }
        return null;
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size previewSize,
                                                           Size pictureSize, CaptureRequest.Builder builder) {
        List<OutputConfiguration> outputList = super.configOutputStream(surfaceTexture, previewSize, pictureSize, builder);
        if (isConfigSessionCaptureJpegSurface()) {
            ImageReader imageReader = mImageReaderManager.configJpegImageReader(pictureSize);
            outputList.add(new OutputConfiguration(imageReader.getSurface()));
        }
        if (isConfigSessionPreviewYuvSurface()) {
            if (isSupportYUVPreview()) {
                ImageReader yuvImageReader = mImageReaderManager.configYuvPreviewReader(
                        previewSize, ImageFormat.YUV_420_888, 4);
                outputList.add(new OutputConfiguration(yuvImageReader.getSurface()));
            }
            yuvPreviewStarted = false;
        }
        return outputList;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder,
                              List<OutputConfiguration> outputList, SurfaceTexture surfaceTexture) {
        LogUtil.i(TAG, "reconfigTexturePreview: ");
        if (session == null || outputList == null || surfaceTexture == null) {
            return;
        }
        Surface surface = null;
        try {
            LogUtil.i(TAG, "reconfigTexturePreview: " + surfaceTexture);
            boolean need212Config = false;
            for (OutputConfiguration output : outputList) {
                Surface outputSurface = output.getSurface();
                LogUtil.i(TAG, "reconfigTexturePreview: " + output.getSurface());
                if (outputSurface == null) {
                    // Deferred output: attach the preview texture surface to it
                    surface = new Surface(surfaceTexture);
                    output.addSurface(surface);
                    // Kept so getTexturePreviewSurface returns this surface when capture requests
                    // add the preview target.
                    mTexturePreviewSurface = surface;
                    need212Config = true;
                    break;
                }

                if (outputSurface.toString().contains("SurfaceTexture")) {
                    surface = outputSurface;
                    break;
                }
            }
            if (need212Config) {
                session.finalizeOutputConfigurations(outputList);
            }
        } catch (CameraAccessException | IllegalStateException e) {
            LogUtil.e(TAG, "finalizePreviewOutputConfigs", e);
        }
        // The surface is assigned before finalizing, so it is still added as a target even if
        // finalizeOutputConfigurations threw.
        if (surface != null) {
            builder.addTarget(surface);
        }
    }

    /**
     * Wraps processYuvPreview so that an exception from a frame is logged as a warning instead of
     * leaving the reader callback.
     */
    private final ImageReader.OnImageAvailableListener mPreviewYuvListener = (reader) -> {
        try {
            processYuvPreview(reader);
        } catch (Exception e) {
            LogUtil.w(TAG, "mPreviewYuvListener waring:" + e.toString());
        }
    };
    protected int mMaxYuvCaptureNumber = 3;
    protected int mCaptureYuvNumber = 1;


    /**
     * Hooks for YUV preview processing; in this class they do nothing, and the reader version
     * returns false.
     */
    protected void processYuvPreview(VideoFrame videoFrame) {
    }

    protected boolean processYuvPreview(ImageReader reader) {
        return false;
    }

    protected Size getPreviewYuvSize() {
        return mModuleReference.getSettingProxy().getPreviewSize();
    }

    @Override
    public void onSessionConfigured(boolean isCreate) {
        LogUtil.i(TAG, "onSessionConfigured: " + isCreate);
        if (getSessionType() == -2) {
            Surface surface = mModuleReference.getCameraCaptureSession().getInputSurface();
            mReprocessImageWriter = mModuleReference.getImageWriterManager().configReprocessCaptureWriter(surface);
        }
        if (mModuleRequester != null) {
            mModuleRequester.setModeCaptureCallback(mPhotoPreviewCallback);
        }
        if (mModuleReference == null || !isCreate) {
            return;
        }
        mModuleReference.getModuleOutput().setDrawFrameListener(null);
    }

    @Override
    public void onZoomChanged(float ratio) {
    }

    /**
     * Default hooks: no YUV still capture (getImageReader uses the JPEG reader), no YUV preview, a
     * JPEG output surface, and no YUV preview surface in the session.
     */
    protected boolean isExecuteYuvCapture() {
        return false;
    }

    protected boolean isNeedPreviewYuv() {
        return false;
    }

    protected boolean isConfigSessionCaptureJpegSurface() {
        return true;
    }

    protected boolean isConfigSessionPreviewYuvSurface() {
        return false;
    }

    protected StoragePacket onCaptureJpegDataArrived(JpegData data, boolean needCreateThumbnail) {
        // Routes a finished JPEG: a third-party call without a filter goes to review, normal mode
        // goes to onJpegPictureCallback, and preview-photo mode queues it for the storage
        // callback. This class always returns null.
        if (data == null) {
            return null;
        }
        if (isThirdParty() && !isFilterOn()) {
            reviewImageToCaller(data.getBytes(), data.getWidth(), data.getHeight());
            return null;
        } else {
            if (!mIsAllowPreviewPhoto) {
                onJpegPictureCallback(data, needCreateThumbnail);
            } else {
                onPreJpegPictureCallback(data);
            }
        }
        return null;
    }

    protected boolean isFilterOn() {
        return mModuleRequester.isFilterOn();
    }

    protected int getFilterId() {
        return mModuleRequester.getFilterId();
    }

    /**
     * A new callback per shot gives each capture its own imageAvailable flag and records it as the
     * latest.
     */
    public CameraCaptureSession.CaptureCallback getCaptureCallback() {
        return mLastPhotoCaptureCallback = new PhotoCaptureCallback();
    }

    protected void applySettingCaptureParameter(CaptureRequest.Builder builder) {
        mModuleReference.getSettingProxy().applyPrefValueToCaptureRequestBuilder(builder, 2);
    }

    protected CaptureRequest.Builder configCaptureRequestBuilder(CaptureRequest.Builder builder,
            ImageReader.OnImageAvailableListener listener, Handler handler) throws CameraAccessException, IllegalStateException {
        boolean zsdOff = "off".equals(getPreferenceValueForKey("pref_camera_zsd_key"));
        if ((ProductConfig.isSupportZSL && zsdOff) || !ProductConfig.isSupportZSL || mPhotoLongCapturing) {
            LogUtil.i(TAG, "configCaptureRequestBuilder: add preview surface");
            Surface surface = getTexturePreviewSurface();
            builder.addTarget(surface);
        }
        addCaptureSurface(builder, listener, handler);
        setCaptureRequestBuilderParameters(builder);
        return builder;
    }

    private void setCaptureRequestBuilderParameters(CaptureRequest.Builder builder) {
        // Sets auto control mode, then applies preference values except when both the SPRD flag
        // and mode id 10 hold, then orientation and the requester's feature settings.
        boolean captureZSLService = ProductConfig.isSPRD && mModeId == 10;
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        if (!captureZSLService) {
            applySettingCaptureParameter(builder);
        }

        // The orientation is stored as well as set, because EXIF in saveYuvPhoto and the mirror
        // logic read mCaptureOrientation.
        mCaptureOrientation = getCaptureOrientation();
        configCaptureOrientation(builder, mCaptureOrientation);
        mModuleRequester.configCaptureRequestViaFeatures(null, builder);
    }

    protected void addCaptureSurface(CaptureRequest.Builder builder, ImageReader.OnImageAvailableListener listener, Handler handler) {
        // The listener and handler are set on the reader for every capture, so the reader always
        // reports to the listener of the latest request.
        ImageReader imageReader = getImageReader();
        imageReader.setOnImageAvailableListener(listener, handler);
        builder.addTarget(imageReader.getSurface());
    }

    public void playSound() {
        playSound(3);
    }

    protected boolean isWaterMarkOn() {
        // Watermarking is off for third-party calls, and otherwise on when the requester's status
        // is positive.
        return !isThirdParty() && mModuleRequester.getWaterMarkStatus() > 0;
    }

    protected void onCapturePhotoCompleted() {
        onCapturePhotoCompleted(false);
    }

    /**
     * Cancels the image timeout, then updates state. For a third-party call, review mode starts
     * and mCapturing stays set; otherwise mCapturing clears unless more images are expected.
     * onCaptureEnd is deferred while a filter capture is still processing.
     */
    protected void onCapturePhotoCompleted(boolean hasMoreConcernedImage) {
        cancelImageAvailableTimeoutRunner();
        if (isThirdParty()) {
            mThirdPartyCaptureReviewing = true;
        } else if (!hasMoreConcernedImage) {
            mCapturing = false;
        }
        if (!mFilterCapturing) {
            onCaptureEnd();
        }
    }

    /**
     * Clears both normal and filter capture flags before reporting failure, so the shutter is
     * usable again.
     */
    protected void onCapturePhotoFailed() {
        cancelImageAvailableTimeoutRunner();
        mCapturing = false;
        mFilterCapturing = false;
        onCaptureFail();
    }

    /**
     * Marking the latest callback's image as available stops its buffer-lost handling and stops
     * onCaptureCompleted from arming a new timeout; any pending runner is also removed.
     */
    private void cancelImageAvailableTimeoutRunner() {
        if (mLastPhotoCaptureCallback != null) {
            mLastPhotoCaptureCallback.imageAvailable = true;
        }
        if (mImageAvailableTimeoutRunner != null) {
            mModuleRequester.removeCommand(mImageAvailableTimeoutRunner);
            mImageAvailableTimeoutRunner = null;
        }
    }

    private void restoreCapturingStatus() {
        mFilterCapturing = false;
        mCapturing = false;
    }

    @Override
    public void onCameraError() {
        if (mCapturing || mPhotoLongCapturing || mFilterCapturing) {
            mCapturing = false;
            mFilterCapturing = false;
            mPhotoLongCapturing = false;
            mModuleRequester.onImageCaptureEnd();
        }
    }

    @Override
    public void reviewImageToCaller(byte[] data, int width, int height) {
        mJpegImageData = data;
        final int maxPreviewWidth = 4096;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (Math.max(width, height) >= maxPreviewWidth){
            options.inSampleSize = 2;
        }
        LogUtil.w(TAG, " reviewImageToCaller the input jpegdatalen is " + mJpegImageData.length);
        if (mPreviewBitmap != null) {
            mPreviewBitmap.recycle();
            mPreviewBitmap = null;
        }
        LogUtil.e(TAG, "bitmap begin");
        try {
            mPreviewBitmap = BitmapFactory.decodeByteArray(mJpegImageData, 0,
                    mJpegImageData.length, options);
            int orientation = Util.getJpegExifOrientation(mJpegImageData);
            if (orientation != 0) {
                mPreviewBitmap = BitmapUtils.getRotateBitmap(orientation,
                        mPreviewBitmap);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, ">>>>>>>BitmapFactory.decodeByteArray is fail");
            e.printStackTrace();
        }
        LogUtil.e(TAG, "bitmap end");
        Uri outputUri = mModuleReference.getSettingProxy().getMediaStoreOutPut();
        // For CTS or quick capture, attach the result directly instead of showing the review UI
        if (Util.isUriFromCts(outputUri) || mModuleReference.getSettingProxy().isQuickCapture()) {
            doAttach(outputUri);
        } else {
            mModuleReference.getModuleOutput().reviewCapturedFrame(outputUri, mPreviewBitmap);
        }
        LogUtil.e(TAG, "reviewImageToCaller end");
    }

    @Override
    public void onThirdPartyConfirmClick() {
        Uri outputUri = mModuleReference.getSettingProxy().getMediaStoreOutPut();
        LogUtil.d(TAG, "handleThirdPartyConfirmClick, uri = " + outputUri);
        doAttach(outputUri);
    }

    /**
     * Does nothing when no JPEG is held. With a URI, the JPEG (after addExifTag) is written
     * through the content resolver; for file URIs whose stream cannot be opened, parent
     * directories are created and a plain file stream is used. Any IOException is logged and the
     * finish callback is then skipped. Without a URI, a bitmap is made from the JPEG, rotated by
     * 360 minus the display orientation (90 gives 270), and returned under the "inline-data"
     * action.
     */
    private void doAttach(Uri outputUri) {
        OutputStream outputStream = null;
        byte[] jpegData = mJpegImageData;
        ContentResolver resolver = mModuleReference.getAppContext().getContentResolver();
        if (jpegData == null) {
            LogUtil.i(TAG, "skip the do attach due to null jpegdata");
            return;
        }
        if (outputUri != null) {
            try {
                jpegData = addExifTag(jpegData);
                try {
                    outputStream = resolver.openOutputStream(outputUri);
                    LogUtil.v(TAG, "write to uri=" + outputUri);
                } catch (Exception e) {
                    if (ContentResolver.SCHEME_FILE.equals(outputUri.getScheme())) {
                        String pathUrl = outputUri.getPath();
                        File file = new File(pathUrl);
                        File parent = new File(file.getParent());
                        if (parent.mkdirs() || parent.isDirectory()) {
                            outputStream = new FileOutputStream(file);
                        }
                    }
                    if (outputStream == null) {
                        throw new IOException(e);
                    }
                }
                if (outputStream != null) {
                    LogUtil.v(TAG, "write data=" + jpegData.length);
                    outputStream.write(jpegData);
                    outputStream.flush();
                    outputStream.close();
                }
                Intent intent = null;
                boolean isInlineData = false;
                mModuleReference.getModuleOutput().confirmThirdLaunchFinish(isInlineData, null, intent);
            } catch (IOException e) {
                LogUtil.e(TAG, "doAttach exception: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Closes the stream even when writing threw, which the close after flush above
                // does not cover.
                Util.closeSilently(outputStream);
            }
        } else {
            // No output uri from the caller: return a thumbnail bitmap as inline data
            Bitmap bitmap = Util.makeBitmap(jpegData, 50 * 1024);
            int rotation = mModuleReference.getSettingProxy().getDisplayOrientation();
            bitmap = BitmapUtils.getRotateBitmap(360 - rotation, bitmap);
            Intent intent = new Intent("inline-data").putExtra("data", bitmap);
            mModuleReference.getModuleOutput().confirmThirdLaunchFinish(false, outputUri, intent);
        }
    }

    /**
     * Returns the JPEG unchanged in this class.
     */
    protected byte[] addExifTag(byte[] jpeg) {
        return jpeg;
    }

    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        if (key.equals("pref_shutter_watermark_key")) {
            onOffWaterMark(value);
        }
        super.onSharedPreferenceChanged(key, value);
    }

    private void onOffWaterMark(String value) {
        if (value.equals("on")) {
            loadWaterMarkPlugin();
        } else {
            unloadWaterMarkPlugin();
        }
    }

    private void loadWaterMarkPlugin() {
    }

    private void unloadWaterMarkPlugin() {
    }

    @Override
    public void handlePreProcessDone(StoragePacket packet) {
        if ("filter".equals(packet.mDescription)) {
            if (mFilterCapturing) {
                mFilterCapturing = false;
                onCapturePhotoCompleted();
            }
        } else if (packet.mIsSavePreviewData) {
            mCapturing = false;
            LogUtil.d(TAG, "[handlePreProcessDone]: preview data have saved");
        }
        if (mIsAllowPreviewPhoto) {
            onCapturePhotoCompleted();
        }
    }

    @Override
    public void handleProcessFailed() {
        LogUtil.d(TAG, "[handleProcessFailed] --->");
        mFilterCapturing = false;
        onCapturePhotoCompleted();
    }

    @Override
    public void onOneShotPreviewFrameData(ByteBuffer frame, int width, int height) {
        LogUtil.i(TAG, "onOneShotPreviewFrameData: frame=" + frame + ", width=" + width
                + ", height=" + height);
        if (frame == null || width == 0 || height == 0) {
            return;
        }
        Observable<Bitmap> observable = Observable.fromCallable(() -> {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            ((Buffer) frame).position(0);
            bitmap.copyPixelsFromBuffer(frame);
            String mirrorValue = getPreferenceValueForKey("pref_capture_mirror_key");
            boolean mirrorOn = "on".equals(mirrorValue);
            int rotation = mModuleReference.getSettingProxy().getDisplayOrientation();
            if (mFrontCam && !mirrorOn) {
                if (90 == rotation) {
                    rotation += 180;
                } else if (270 == rotation) {
                    rotation -= 180;
                }
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            matrix.postScale(0.25f, 0.25f);
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            // createBitmap may return the source itself, so the source is recycled only when a new
            // bitmap was made.
            if (result != bitmap) {
                bitmap.recycle();
            }
            if (mIsAllowPreviewPhoto) {
                JpegData jpegData = BitmapUtils.compressJpeg(result, 90, 0);
                addPreviewToStorage(jpegData);
            }
            LogUtil.i(TAG, "onOneShotPreviewFrameData: thumbnail=" + result
                    + ", thread=" + Thread.currentThread());
            return result;
        });
        observable.subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.from(mModuleReference.getModuleExecutor()))
                .subscribe(new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap thumbnail) {
                mModuleReference.getModuleOutput().onPreviewCaptured(thumbnail);
            }
        });
    }

    protected boolean isCaptureTexturePreview() {
        // Third-party calls never use the texture thumbnail because they want the full-size image;
        // other modes use it when their mode tag asks for a quick thumbnail and the requester has
        // not disabled it.
        if (isThirdParty()) { // Only want full size.
            return false;
        }
        boolean needQuickThumb = CameraModeTag.needQuickThumbnail(mModeId);
        boolean ret = needQuickThumb && !mModuleRequester.isQuickThumbnailDisabled();
        LogUtil.d(TAG, "[needQuickThumb] needQuickThumb = " + ret
                + ", subMode = " + CameraModeTag.getModeValue(mModeId));
        return ret;
    }

    protected void configReprocessCaptureBuild(CaptureRequest.Builder builder, Handler handler) {
        // Sends the reprocess output to the JPEG reader with the normal JPEG listener and sets the
        // capture orientation, as for a direct capture.
        ImageReader jpegImageReader = mImageReaderManager.getJpegImageReader();
        jpegImageReader.setOnImageAvailableListener(mCaptureJpegImageReaderListener, handler);
        builder.addTarget(jpegImageReader.getSurface());
        mCaptureOrientation = getCaptureOrientation();
        configCaptureOrientation(builder, mCaptureOrientation);
    }

    protected StoragePacket addPreviewToStorage(JpegData jpegData) {
        // Stores the preview JPEG as a provisional photo with no URI or path, marked as preview
        // data, and with mStoragePacketCallback attached to swap in the full JPEG. The count is
        // incremented before addImage so the callback's decrement cannot come before it.
        StorageManagerInterface manager = mModuleReference.getStorageProxy();
        StoragePacket packet = manager.getPhotoStoragePacket();
        packet.mUri = null;
        packet.mPath = null;
        packet.mData = jpegData.getBytes();
        packet.mDate = System.currentTimeMillis();
        packet.mOrientation = Util.getJpegExifOrientation(jpegData.getBytes());
        SettingContextOutInterface settingManager = mModuleReference.getSettingProxy();
        packet.mLocation = settingManager.getCurLocation();
        packet.isSecure = settingManager.isSecureCamera();
        packet.mIsSavePreviewData = true;
        packet.mDescription = "";
        packet.mCallback = mStoragePacketCallback;
        if (ProductConfig.isSupportMoreLogoInPhotos) {
            if (mHdrScene) {
                packet.mDescription = "hdr";
            } else if (mAiScene) {
                packet.mDescription = "ai";
            }
        }

        mPreviewPhotoRequestCount.incrementAndGet();
        manager.addImage(packet);
        LogUtil.d(TAG, "[pre view photo]: addPrePhotoToStorage mPreViewPhotoRequestCount:" + mPreviewPhotoRequestCount.get());
        return packet;
    }

    /**
     * For each preview packet, waits up to 7 seconds for the full JPEG and decrements the pending
     * count whether or not it arrives, clearing the capture condition at 0. On timeout the packet
     * keeps its preview data; otherwise data, width and height are replaced.
     */
    StoragePacketCallback mStoragePacketCallback = new StoragePacketCallback() {
        @Override
        public void process(StoragePacket packet) {
            try {
                LogUtil.d(TAG, "[pre view photo]:  process start mPreViewPhotoRequestCount:" + mPreviewPhotoRequestCount.get());
                mStoragePacketCache = packet;
                JpegData jpegData = mPreViewPhotoSaverQueue.poll(7, TimeUnit.SECONDS);
                mPreviewPhotoRequestCount.decrementAndGet();
                if (mPreviewPhotoRequestCount.get() == 0) {
                    mModuleRequester.updateCaptureCondition(false);
                }
                if (jpegData == null) {
                    return;
                }
                packet.mData = jpegData.getBytes();
                packet.mWidth = jpegData.getWidth();
                packet.mHeight = jpegData.getHeight();
                LogUtil.d(TAG, "[pre view photo]:  process end mPreViewPhotoRequestCount:" + mPreviewPhotoRequestCount.get());
            } catch (Exception e) {
                LogUtil.e(TAG, "process: ", e);
            }
        }
    };

    private void onPreJpegPictureCallback(JpegData jpegData) {
        // The queue is unbounded, so put does not wait; if interrupted, the JPEG is dropped and
        // only the stack trace is printed.
        try {
            mPreViewPhotoSaverQueue.put(jpegData);
            LogUtil.d(TAG, "[pre view photo]:  onPreJpegPictureCallback  mPreViewPhotoSaverQueue.size():" + mPreViewPhotoSaverQueue.size());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isModeAllowPreviewPhoto() {
        return mIsAllowPreviewPhoto;
    }

    /**
     * In preview-photo mode, a missing full image is replaced by the data of the last cached
     * packet (its date as the timestamp), so the storage callback's poll returns instead of
     * waiting out the timeout.
     */
    private void doCaptureBufferNullException() {
        if (mIsAllowPreviewPhoto && mStoragePacketCache != null) {
            try {
                JpegData jpegData = new JpegData(mStoragePacketCache.mData, mStoragePacketCache.mDate, mStoragePacketCache.mWidth, mStoragePacketCache.mHeight);
                mPreViewPhotoSaverQueue.put(jpegData);
            } catch (InterruptedException e) {
                LogUtil.e(TAG, "doCaptureBufferNullException e:", e);
            }
        }
    }

    protected void doCapture(CameraCaptureSession cameraCaptureSession, CaptureRequest.Builder builder, CameraCaptureSession.CaptureCallback callback,
            Handler handler) throws CameraAccessException {
        cameraCaptureSession.capture(builder.build(), callback, handler);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (mCapturing) {
            LogUtil.d(TAG, "[onOrientationChanged], shot action, return....");
            return;
        }
        if (mDisplayOrientation != orientation) {
            mDisplayOrientation = orientation;
        }
    }

    protected ImageReader getImageReader() {
        // Uses the third-party algorithm YUV reader when isExecuteYuvCapture is true, and the JPEG
        // reader otherwise.
        ImageReader result;
        if (isExecuteYuvCapture()) {
            result = mImageReaderManager.get3rdAlgorithmCaptureYuvImageReader();
        } else {
            result = mImageReaderManager.getJpegImageReader();
        }
        return result;
    }

    protected ImageReader.OnImageAvailableListener getOnImageAvailableListener() {
        return mCaptureJpegImageReaderListener;
    }

    protected Handler getOnImageAvailableListenerHandler() {
        return mModuleReference.getHandler();
    }

    /**
     * Camera-side callback for one shot; imageAvailable is set from outside by
     * cancelImageAvailableTimeoutRunner once the image has been handled.
     */
    private class PhotoCaptureCallback extends CameraCaptureSession.CaptureCallback {
        boolean imageAvailable;

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
            LogUtil.i(TAG, "onCaptureStarted: frameNumber=" + frameNumber);
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            super.onCaptureBufferLost(session, request, target, frameNumber);
            if (ProductConfig.isQCOM && !imageAvailable) {
                LogUtil.e(TAG, "onCaptureBufferLost: frameNumber=" + frameNumber);
                try {
                    session.abortCaptures();
                } catch (Exception e) {
                    LogUtil.e(TAG, "onCaptureBufferLost: abortCaptures failed = ", e);
                }
                onCapturePhotoFailed();
                doCaptureBufferNullException();
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            mCaptureResult = result;
            if (ProductConfig.isSupportReprocess) {
                reprocess(result, null);
            }
            if (mImageAvailableTimeoutRunner != null) {
                mModuleRequester.removeCommand(mImageAvailableTimeoutRunner);
                mImageAvailableTimeoutRunner = null;
            }
            if (ProductConfig.isQCOM && !imageAvailable) {
                // Abort the capture if the image doesn't arrive in time
                mImageAvailableTimeoutRunner = new ParamsCommand(session, request, result) {
                    @Override
                    public void execute(Object... params) {
                        CameraCaptureSession session = (CameraCaptureSession) params[0];
                        CaptureRequest request = (CaptureRequest) params[1];
                        CaptureResult result = (CaptureResult) params[2];
                        LogUtil.e(TAG, "mImageAvailableTimeoutRunner execute for frame=" + result.getFrameNumber());
                        try {
                            session.abortCaptures();
                        } catch (Exception e) {
                            LogUtil.e(TAG, "execute: ", e);
                        }
                        onCapturePhotoFailed();
                    }
                };
                mModuleRequester.submitToModuleExecutor(mImageAvailableTimeoutRunner,
                        IMAGE_AVAILABLE_TIME_OUT_THRESHOLD);
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            LogUtil.e(TAG, "onCaptureFailed failure reason = " + failure.getReason() + ", frameNumber=" + failure.getFrameNumber());
            onCapturePhotoFailed();
        }
    }

    /**
     * Registered as the mode capture callback in onSessionConfigured; it keeps the latest preview
     * result in mPreviewResult.
     */
    private class PhotoPreviewCallback extends CameraCaptureSession.CaptureCallback {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            mPreviewResult = result;
        }
    }
}
