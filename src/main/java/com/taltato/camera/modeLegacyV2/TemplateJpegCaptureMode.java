/*
 * Runs a photo mode that streams a texture preview and, while SUPPORT_YUV_DISABLE is false, a
 * second YUV preview stream, next to a JPEG still-capture stream. A shutter click builds a still
 * request, optionally in maximum-resolution sensor mode, and passes it to the JPEG use case
 * together with three listeners. The JPEG listener saves each finished image, and the one-shot
 * preview listener turns the preview frame passed with the capture into a bitmap for the module
 * output. GL setup and teardown run on the render thread through two FutureTask fields. The caller
 * must call configGLContext before configPreview and releaseGLResource before onDestroy, because
 * each later call waits on a task the earlier one posted.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.util.Size;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.JpegImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.glcontext.glrender.RawTexture;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class TemplateJpegCaptureMode extends AbstractModeImpl {

    private static final String TAG = "JpegCaptureTemplateMode";

    private static final boolean SUPPORT_YUV_DRAW = false;

    /**
     * Read in the constructor, in configOutputStream and in configPreview; while it is false, the
     * YUV preview is created, adds its outputs to the session and gets a frame listener.
     */
    private static boolean SUPPORT_YUV_DISABLE = false;

    private TexturePreview mPreview;
    private YuvPreview mYuvPreview;
    private JpegImageCapture mImageCapture;

    private ImageWriter mImageWriter;
    /**
     * Set by configGLContext and awaited in configPreview; its result is whatever EGL context is
     * current on the render thread when the task runs.
     */
    private FutureTask<EGLContext> mInitGLResourcesTask;
    /**
     * Set by releaseGLResource, then awaited and cleared by onDestroy.
     */
    private FutureTask<EGLContext> mReleaseGLResourcesTasK;
    private RawTexture mInputTexture;
    private RawTexture mOutputTexture;

    /**
     * All use cases are built here with the same module reference and requester, so mPreview and
     * mImageCapture are never null afterwards.
     */
    public TemplateJpegCaptureMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mPreview = new TexturePreview(moduleReference, moduleRequester);
        if (!SUPPORT_YUV_DISABLE) mYuvPreview = new YuvPreview(moduleReference, moduleRequester);
        mImageCapture = new JpegImageCapture(moduleReference, moduleRequester);
    }

    /**
     * Every use case appends to one shared list and is handed the same builder, in a fixed order:
     * texture preview, then the optional YUV preview at the video size, then JPEG capture at the
     * picture size.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewTexture,
                                                        Size videoSize, Size mOptPicSize,
                                                        CaptureRequest.Builder builder) {
        List<OutputConfiguration> outputs = new ArrayList<>();
        mPreview.configOutputStream(outputs, previewTexture, videoSize, builder);
        if (!SUPPORT_YUV_DISABLE) mYuvPreview.configOutputStream(outputs, previewTexture, videoSize, builder);

        mImageCapture.configOutputStream(outputs, previewTexture, mOptPicSize, builder);
        return outputs;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder,
                              List<OutputConfiguration> sessionConfigs, SurfaceTexture previewTexture) {
        mPreview.setPreviewCaptureResultCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session,
                                           CaptureRequest request,
                                           TotalCaptureResult result) {
            }
        });
        mPreview.configPreview(session, builder, sessionConfigs, previewTexture);
        if (!SUPPORT_YUV_DISABLE) {
            // acquireLatestImage drops older queued frames and returns null when none is ready, so
            // a null result skips that callback.
            mYuvPreview.configPreview(builder, imageReader -> {
                Image image = imageReader.acquireLatestImage();
                if (null != image)
                    processYuvPreview(image);
            }, null);
        }
        // Requires that configGLContext has already run. The first get() blocks this thread until
        // the render thread has executed the init task; the second get() in the log returns the
        // stored result at once.
        try {
            mInitGLResourcesTask.get();
            LogUtil.d(TAG, "configPreview eglContext:" + mInitGLResourcesTask.get());
        } catch (ExecutionException | InterruptedException | IllegalArgumentException | IllegalStateException e) {
            LogUtil.e(TAG, "onCameraCaptureSessionConfigured: ", e);
        }
    }

    @Override
    public void onSessionConfigured(boolean configured) {
        super.onSessionConfigured(configured);
    }

    @Override
    public void configGLContext() {
        mInitGLResourcesTask = new FutureTask<>(new Callable<EGLContext>() {
            @Override
            public EGLContext call() {
                EGLContext eglContext = EGL14.eglGetCurrentContext();
                LogUtil.d(TAG, "eglGetCurrentContext eglContext:" + eglContext);
                return eglContext;
            }
        });
        mModuleRequester.postToRenderThread(mInitGLResourcesTask);
    }

    @Override
    public void releaseGLResource() {
        // Does work only while an init task exists. cancel(false) does not interrupt a task that
        // is running, and a task that has not started never runs. A release task is then posted
        // for onDestroy to wait on.
        if (null != mInitGLResourcesTask) {
            mInitGLResourcesTask.cancel(false);
            mInitGLResourcesTask = null;
            mReleaseGLResourcesTasK = new FutureTask<>(() -> {
                EGLContext eglContext = EGL14.eglGetCurrentContext();
                LogUtil.d(TAG, "releaseGLResource eglContext:" + eglContext);
                return eglContext;
            });
            mModuleRequester.postToRenderThread(mReleaseGLResourcesTasK);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mPreview)
            mPreview.release();
        if (null != mYuvPreview)
            mYuvPreview.release();
        mImageCapture.release();
        // Waiting here keeps onDestroy from returning before the render thread has run the release
        // task. The field is cleared in finally, so a repeated call, or one after a failed get,
        // does not wait again.
        if (null != mReleaseGLResourcesTasK) {
            try {
                mReleaseGLResourcesTasK.get();
                LogUtil.d(TAG, "onDestroy eglContext:" + mReleaseGLResourcesTasK.get());
            } catch (ExecutionException | InterruptedException e) {
                LogUtil.e(TAG, "onDestroy: ", e);
            } finally {
                mReleaseGLResourcesTasK = null;
            }
        }
    }

    private void processYuvPreview(Image image) {
        // Hand the frame to the writer if there is one, otherwise drop it.
        if (null != mImageWriter)
            mImageWriter.queueInputImage(image);
        else
            image.close();
    }

    @Override
    public boolean onShutterButtonClick() {
        LogUtil.i(TAG, "onShutterButtonClick: ");
        // Returns false without building a request unless the mode is opened and no capture is
        // already running.
        if (isOpened() && !mImageCapture.isCapturing()) {
            CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
            // A front camera with the product flag set, or any camera whose high-picture-size
            // preference is "on", gets maximum-resolution pixel mode. For example, a rear camera
            // with the preference off keeps the default mode. With the literal first, a null
            // preference counts as off.
            if ((isFrontCam() && ProductConfig.isSupportFrontCamUseQCFASizeDefault)
                    || "on".equals(getPreferenceValueForKey("pref_camera_high_picture_size_key"))) {
                builder.set(CaptureRequest.SENSOR_PIXEL_MODE,
                        CaptureRequest.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION);
            }
            mImageCapture.configCaptureRequestBuilder(builder);
            // The result of the capture use case becomes the click's result. The module handler is
            // passed with the three listeners declared below.
            return mImageCapture.capture(builder.build(), captureCallback, imageAvailableListener, oneShotPreviewFrameListener,
                    mModuleReference.getHandler());
        }
        return false;
    }

    /**
     * Only logs each still capture's start, completion or failure with its frame number; it holds
     * no state.
     */
    CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session,
                                     CaptureRequest request, long timestamp, long frameNumber) {
            LogUtil.i(TAG, "onCaptureStarted: timestamp=" + timestamp + ", frameNumber=" + frameNumber);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request, TotalCaptureResult result) {
            LogUtil.i(TAG, "onCaptureCompleted: frameNumber=" + result.getFrameNumber());
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session,
                                    CaptureRequest request, CaptureFailure failure) {
            LogUtil.i(TAG, "onCaptureFailed: " + failure.getFrameNumber());
        }
    };

    /**
     * acquireNextImage takes the next JPEG in order. The image is closed right after conversion to
     * JpegData and before saving, which returns its buffer to the reader.
     */
    ImageReader.OnImageAvailableListener imageAvailableListener = imageReader -> {
        Image image = imageReader.acquireNextImage();
        if (image != null) {
            LogUtil.d(TAG, "onImageAvailable timestamp=" + image.getTimestamp());
            JpegData jpegData = SubModeUtil.getJpegData(image);
            image.close();
            addPhotoToStorage(jpegData, "");
        }
    };

    OneShotPreviewFrameListener oneShotPreviewFrameListener = new OneShotPreviewFrameListener() {
        @Override
        public void onOneShotPreviewFrameData(ByteBuffer data, int width, int height) {
            LogUtil.i(TAG, "onOneShotPreviewFrameData: ");
            // Null data or a zero width or height means there is no frame to convert, so no bitmap
            // is emitted.
            if (data == null || width == 0 || height == 0) {
                return;
            }
            // Conversion runs on the computation scheduler and the bitmap is delivered through the
            // module executor. The boolean argument is true only for a front camera with mirroring
            // off.
            Observable.fromCallable(() -> BitmapUtils.getBitmapFromByteBuffer(data, width, height,
                            isFrontCam() && !isMirror(), 0.25F, getDisplayOrientation()))
                    .subscribeOn(Schedulers.computation())
                    .observeOn(Schedulers.from(mModuleReference.getModuleExecutor()))
                    .subscribe(bmp -> mModuleReference.getModuleOutput().onPreviewCaptured(bmp));
        }
    };

    private void initTexture(GLCanvas canvas, int width, int height) {
        if (mInputTexture == null
                || width != mInputTexture.getWidth()
                || height != mInputTexture.getHeight()) {
            LogUtil.v(TAG, "[initFbEffectTexture], width = " + width + ", height = " + height);
            clearTexture();
            mInputTexture = new RawTexture(width, height, true);
            mInputTexture.prepare(canvas);
            mOutputTexture = new RawTexture(width, height, true);
            mOutputTexture.prepare(canvas);
        }
    }

    private void clearTexture() {
        LogUtil.d(TAG, "release fb in/out texture...mFbInputTexture = " + mInputTexture);
        if (mInputTexture != null) {
            mInputTexture.recycle();
            mInputTexture = null;
        }
        if (mOutputTexture != null) {
            mOutputTexture.recycle();
            mOutputTexture = null;
        }
    }

    private void processTexturePreview(RawTexture texture) {
    }
}
