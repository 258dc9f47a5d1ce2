/*
 * Runs a Camera2 photo mode that puts a texture preview stream, an optional YUV preview stream and
 * a JPEG still stream into one capture session. configOutputStream gathers the output
 * configurations from each use case, and configPreview then attaches their callbacks.
 * configPreview blocks on the render-thread task that configGLContext creates, so configGLContext
 * must run first. A shutter click builds a capture request and passes JpegImageCapture three
 * listeners: capture progress logging, JPEG bytes saved to storage, and a one-shot preview frame
 * turned into a bitmap. releaseGLResource posts a second render-thread task, and onDestroy waits
 * for it after releasing the use cases.
 */
package com.taltato.camera.mode;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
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
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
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

    /**
     * While this flag is false, the YUV preview use case is created, configured and released;
     * otherwise mYuvPreview stays null.
     */
    private static boolean SUPPORT_YUV_DISABLE = false;
    private static final boolean SUPPORT_YUV_DRAW = false;
    private TexturePreview mPreview;
    private YuvPreview mYuvPreview;
    private JpegImageCapture mImageCapture;
    private ImageWriter mImageWriter;
    private RawTexture mInputTexture;
    private RawTexture mOutputTexture;

    /**
     * Both tasks run on the render thread and return that thread's current EGL context, so a get()
     * call waits until the render thread has processed them.
     */
    private FutureTask<EGLContext> mInitGLResourcesTask;
    private FutureTask<EGLContext> mReleaseGLResourcesTasK;

    /**
     * Only creates the use case objects; streams and callbacks are attached later in
     * configOutputStream and configPreview.
     */
    public TemplateJpegCaptureMode(int modeIndex, IModuleReference moduleRef,
                                   IModuleRequester moduleRequester) {
        super(modeIndex, moduleRef, moduleRequester);
        mPreview = new TexturePreview(moduleRef, moduleRequester);

        if (!SUPPORT_YUV_DISABLE) {
            mYuvPreview = new YuvPreview(moduleRef, moduleRequester);
        }

        mImageCapture = new JpegImageCapture(moduleRef, moduleRequester);

    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewTexture,
                                                        Size previewSize, Size pictureSize, CaptureRequest.Builder requestBuilder) {

        // Outputs are appended in a fixed order: texture preview, then YUV preview when enabled,
        // then the JPEG stream sized to pictureSize rather than previewSize.
        List<OutputConfiguration> outputs = new ArrayList<>();
        mPreview.configOutputStream(outputs, previewTexture, previewSize, requestBuilder);
        if (!SUPPORT_YUV_DISABLE) {
            mYuvPreview.configOutputStream(outputs, previewTexture, previewSize, requestBuilder);
        }
        mImageCapture.configOutputStream(outputs, previewTexture, pictureSize, requestBuilder);

        return outputs;
    }

    /**
     * Configures the preview streams and waits for the GL context to be ready.
     * @param session       CameraCaptureSession
     * @param requestBuilder
     * @param outputs       session outputs
     * @param previewTexture
     */
    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder requestBuilder,
                              List<OutputConfiguration> outputs, SurfaceTexture previewTexture) {
        // Per-frame preview results are received but ignored.
        mPreview.setPreviewCaptureResultCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            }
        });
        mPreview.configPreview(session, requestBuilder, outputs, previewTexture);
        if (!SUPPORT_YUV_DISABLE) {
            mYuvPreview.configPreview(requestBuilder, new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // acquireLatestImage skips older queued frames, so a slow consumer sees only
                    // the newest YUV frame.
                    final Image image = reader.acquireLatestImage();
                    if (image != null) {
                        processYuvPreview(image);
                    }
                }
            }, null);
        }

        // Blocks the calling thread until the render thread has run the task posted by
        // configGLContext; the second get() returns the stored result without waiting again.
        try {
            mInitGLResourcesTask.get();
            LogUtil.d(TAG, "configPreview eglContext:" + mInitGLResourcesTask.get());
        } catch (ExecutionException | InterruptedException | IllegalArgumentException | IllegalStateException e) {
            // Failures are only logged, so preview setup finishes even if the render-thread task
            // failed or was cancelled.
            LogUtil.e(TAG, "onCameraCaptureSessionConfigured: ", e);
        }
    }

    @Override
    public void onSessionConfigured(boolean bSucceed) {
        super.onSessionConfigured(bSucceed);
    }

    @Override
    public void configGLContext() {
        mInitGLResourcesTask = new FutureTask<EGLContext>(new Callable<EGLContext>() {
            @Override
            public EGLContext call() {
                // get EGL14.eglGetCurrentContext
                final EGLContext eglContext = EGL14.eglGetCurrentContext();
                LogUtil.d(TAG, "eglGetCurrentContext eglContext:" + eglContext);
                return eglContext;
            }
        });
        // The task is only posted here; its result is read later in configPreview.
        mModuleRequester.postToRenderThread(mInitGLResourcesTask);
    }

    @Override
    public void releaseGLResource() {
        if (mInitGLResourcesTask != null) {
            // cancel(false) keeps a queued task from running but does not interrupt one already
            // running.
            mInitGLResourcesTask.cancel(false);
            mInitGLResourcesTask = null;

            // A release task is posted only when an init task existed, so repeated calls without a
            // new configGLContext post nothing.
            mReleaseGLResourcesTasK = new FutureTask<EGLContext>(() -> {
                final EGLContext eglContext = EGL14.eglGetCurrentContext();
                LogUtil.d(TAG, "releaseGLResource eglContext:" + eglContext);
                return eglContext;
            });
            mModuleRequester.postToRenderThread(mReleaseGLResourcesTasK);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPreview != null) {
            mPreview.release();
        }
        if (mYuvPreview != null) {
            mYuvPreview.release();
        }
        mImageCapture.release();

        // Waits for the render thread to run the release task, then clears the field so a later
        // onDestroy does not wait on it again.
        if (mReleaseGLResourcesTasK != null) {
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

    /**
     * Ownership of the image passes to the writer when one exists; otherwise the image is closed
     * so the reader gets its buffer back.
     */
    private void processYuvPreview(Image image) {
        if (mImageWriter != null) {
            mImageWriter.queueInputImage(image);
        }
        else {
            image.close();
        }
    }

    /**
     * Both textures are rebuilt only when none exists or the size differs, e.g. going from
     * 1920x1080 to 1280x720 frees the old pair and prepares a new 1280x720 pair, while a repeated
     * 1920x1080 call reuses them.
     */
    private void initTexture(GLCanvas canvas, int width, int height) {
        if (mInputTexture == null || width != mInputTexture.getWidth() ||
                height != mInputTexture.getHeight()) {
            LogUtil.v(TAG, "[initFbEffectTexture], width = " + width
                    + ", height = " + height);
            clearTexture();
            mInputTexture = new RawTexture(width, height, true);
            mInputTexture.prepare(canvas);
            mOutputTexture = new RawTexture(width, height, true);
            mOutputTexture.prepare(canvas);
        }
    }

    /**
     * Recycles and nulls each texture that exists; a texture that is already null is left
     * untouched.
     */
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

    private void processTexturePreview(RawTexture rawTexture) {
    }

    OneShotPreviewFrameListener oneShotPreviewFrameListener = new OneShotPreviewFrameListener() {
        @Override
        public void onOneShotPreviewFrameData(ByteBuffer data, int width, int height) {
            LogUtil.i(TAG, "onOneShotPreviewFrameData: ");
            // Empty frames and zero dimensions are dropped before any work is scheduled.
            if (data == null || width == 0 || height == 0) return;

            // Bitmap conversion runs on the computation scheduler, and the result is delivered on
            // the module executor; the flip flag is true only for the front camera when mirroring
            // is off.
            Observable.fromCallable(() ->
                            BitmapUtils.getBitmapFromByteBuffer(data, width,
                                    height, isFrontCam() && !isMirror(), 0.25F, getDisplayOrientation()))
                    .subscribeOn(Schedulers.computation())
                    .observeOn(Schedulers.from(mModuleReference.getModuleExecutor()))
                    .subscribe(bitmap -> mModuleReference.getModuleOutput().onPreviewCaptured(bitmap));
        }
    };

    CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            LogUtil.i(TAG, "onCaptureStarted: timestamp=" + timestamp + ", frameNumber=" + frameNumber);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            LogUtil.i(TAG, "onCaptureCompleted: frameNumber=" + result.getFrameNumber());
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            LogUtil.i(TAG, "onCaptureFailed: " + failure.getFrameNumber());
        }
    };

    ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireNextImage takes JPEG results in arrival order, so no still capture is
            // skipped, unlike the preview path.
            Image image = reader.acquireNextImage();
            if (image != null) {
                LogUtil.d(TAG, "onImageAvailable timestamp=" + image.getTimestamp());

                JpegData jpegData = SubModeUtil.getJpegData(image);
                // The image is closed right after the JPEG data is extracted, before the storage
                // write, so the reader's buffer is freed early.
                image.close();
                addPhotoToStorage(jpegData, "");
            }
        }
    };

    @Override
    public boolean onShutterButtonClick() {
        LogUtil.i(TAG, "onShutterButtonClick: ");
        // A click is refused with false while the camera is not opened or a previous capture is
        // still running.
        if (!isOpened() || mImageCapture.isCapturing()) return false;
        CaptureRequest.Builder captureRequestBuilder = createCaptureRequestBuilder(getCameraDevice());

        // The preference is compared as "on".equals(...), so a null preference value counts as
        // off.
        boolean highPictureSize = (isFrontCam() && ProductConfig.isSupportFrontCamUseQCFASizeDefault)
                || "on".equals(getPreferenceValueForKey("pref_camera_high_picture_size_key"));
        if (highPictureSize) {
            // Maximum-resolution pixel mode is requested only for high picture size; otherwise the
            // builder keeps its default pixel mode.
            captureRequestBuilder.set(CaptureRequest.SENSOR_PIXEL_MODE, CameraMetadata.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION);
        }

        // The capture use case adds its own settings to the builder before it is built, and
        // capture's result becomes this method's return value.
        mImageCapture.configCaptureRequestBuilder(captureRequestBuilder);
        return mImageCapture.capture(captureRequestBuilder.build(),  captureCallback, imageAvailableListener,
                oneShotPreviewFrameListener, mModuleReference.getHandler());
    }
}
