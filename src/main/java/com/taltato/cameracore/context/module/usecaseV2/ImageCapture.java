/*
 * Camera2 still-capture use case that owns one ImageReader output stream, sends single and burst
 * capture requests on the current capture session, and turns camera callbacks into start, shutter,
 * end and failure notifications for the requester and the module output. Every capture path
 * attaches a per-request CaptureCallbackWrapper as both the session callback and the reader's
 * image listener, so the arrival of images ends the capture. Optional quick thumbnails come from a
 * preview frame that ByteToBitmapCall converts on a worker thread. The reader must be configured
 * before any capture or getImageReader call, and release drops it.
 */
package com.taltato.cameracore.context.module.usecaseV2;

import static android.hardware.camera2.CameraDevice.TEMPLATE_STILL_CAPTURE;
import static android.hardware.camera2.CameraMetadata.CONTROL_MODE_AUTO;
import static android.hardware.camera2.CaptureRequest.CONTROL_ENABLE_ZSL;
import static android.hardware.camera2.CaptureRequest.CONTROL_MODE;
import static android.hardware.camera2.CaptureRequest.JPEG_ORIENTATION;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.executor.ParamsCommand;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Subclasses choose the reader's format, image count and picture size. The reader wrapper, the
 * capturing flag and the interceptor are shared by every capture call and by the callback wrappers
 * those calls create.
 */
public abstract class ImageCapture implements UseCase {
    private static final String TAG = "ImageCapture";
    /**
     * Shutter types carried into the callback wrapper and handed to the module output's onShutter.
     * NORMAL is the value that every shorter overload fills in.
     */
    public static final int NORMAL = 0;
    public static final int SILENT = 1;
    protected IModuleReference mReference;
    protected IModuleRequester mRequester;
    /**
     * Optional hook. Whenever one of its methods returns true, that method's result replaces the
     * default handling of the event.
     */
    private InterceptCaptureCallback mInterceptCaptureCallback;
    /**
     * Volatile because it is written from the capture start path, from executor tasks and from
     * callbacks on the background handler, and it is read through isCapturing on other threads.
     */
    protected volatile boolean mCapturing;
    /**
     * Null until configImageReader first runs, and null again after release.
     */
    protected ImageReaderReference mImageReader;
    /**
     * Usage flags passed to ImageReader.newInstance. A change only takes effect when the next
     * reader is created.
     */
    protected long usage = 2L;
    /**
     * Only stored here and read back through isMute.
     */
    protected boolean mMute = false;

    /**
     * A method returns true to consume its event. onCaptureStart then skips the capturing flag and
     * the requester calls, and onShutter skips the module output shutter. onCaptureEnd and
     * onCaptureFail then skip resetting the flag and the capture condition.
     */
    public interface InterceptCaptureCallback {
        boolean onCaptureStart();

        boolean onShutter();

        boolean onCaptureEnd();

        boolean onCaptureFail();
    }

    /**
     * Receives the result and the image of one capture, plus the thumbnail. The thumbnail is null
     * when quick thumb is off or did not arrive in time. The image is handed over open, and
     * nothing here closes it.
     */
    public interface CaptureCallbackEx {
        void onCaptureComplete(TotalCaptureResult result, Image image, Bitmap thumbnail);
    }

    /**
     * Image listener that receives the reader wrapper instead of the raw ImageReader. The wrappers
     * in this class always pass 0 as imageFlag.
     */
    public interface OnImageAvailableListener {
        void onImageAvailable(ImageReaderReference reader, int imageFlag);
    }

    /**
     * Gets every result and image of a burst in one call. Each list is in the order its callbacks
     * arrived.
     */
    public interface CaptureBurstCallback {
        void onCaptureBurstComplete(
                List<TotalCaptureResult> result,
                List<Image> image,
                Bitmap thumbnail);
    }

    /**
     * Only stores the collaborators. No reader exists until an output stream is configured.
     */
    public ImageCapture(IModuleReference reference, IModuleRequester requester) {
        mReference = reference;
        mRequester = requester;
    }

    /**
     * Passed as maxImages to ImageReader.newInstance. This caps how many images can be acquired
     * and not yet closed at once.
     */
    protected abstract int getMaxImages();

    /**
     * Image format used only when a new reader is created.
     */
    protected abstract int getFormat();

    public abstract Size getPictureSize();

    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> outputs,
                                                        SurfaceTexture previewSurface,
                                                        Size previewSize,
                                                        CaptureRequest.Builder builder) {
        // The reader is reused or rebuilt at previewSize before its surface is added, so the
        // session is configured with the same reader that later captures target.
        configImageReader(previewSize);
        outputs.add(getOutputConfiguration());
        return outputs;
    }

    /**
     * Builds a new OutputConfiguration on the current reader's surface, so mImageReader must
     * already be set.
     */
    private OutputConfiguration getOutputConfiguration() {
        return new OutputConfiguration(mImageReader.get().getSurface());
    }

    /**
     * Same as the four-argument form, but it binds the reader's stream to one physical camera of a
     * logical camera.
     */
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> outputs,
                                                        SurfaceTexture previewSurface,
                                                        Size previewSize,
                                                        CaptureRequest.Builder builder,
                                                        String physicalCameraId) {
        configImageReader(previewSize);
        OutputConfiguration output = getOutputConfiguration();
        output.setPhysicalCameraId(physicalCameraId);
        outputs.add(output);
        return outputs;
    }

    /**
     * Keeps the existing reader when its width and height already match previewSize. For example,
     * moving from 1920x1080 to 1280x720 replaces the reader, while a second call at 1280x720
     * returns the same one. Format, image count and usage are not compared, so changing only those
     * does not rebuild the reader.
     */
    protected ImageReader configImageReader(Size previewSize) {
        int width = previewSize.getWidth();
        int height = previewSize.getHeight();
        if (mImageReader == null
                || mImageReader.get().getWidth() != width
                || mImageReader.get().getHeight() != height) {
            // The old wrapper frees its unused buffers and is decremented before the field is
            // overwritten. Without this, the old wrapper would no longer be reachable from here.
            if (mImageReader != null) {
                mImageReader.discardFreeBuffers();
                mImageReader.decrement();
            }
            ImageReader imageReader = ImageReader.newInstance(
                    width, height, getFormat(), getMaxImages(), usage);
            // A session configured with the old reader's surface does not contain this new
            // surface, so the output stream has to be configured again.
            mImageReader = new ImageReaderReference(imageReader);
        }
        return mImageReader.get();
    }

    /**
     * Single capture with skipCondition false and the NORMAL shutter.
     */
    public boolean capture(CaptureRequest captureRequest,
                           CaptureCallback callback,
                           ImageReader.OnImageAvailableListener listener,
                           OneShotPreviewFrameListener oneShotListener,
                           Handler bgHandler) {
        return capture(captureRequest,
                callback,
                listener,
                oneShotListener,
                bgHandler,
                false);
    }

    public boolean capture(CaptureRequest captureRequest,
                           CaptureCallback callback,
                           ImageReader.OnImageAvailableListener listener,
                           OneShotPreviewFrameListener oneShotListener,
                           Handler bgHandler,
                           boolean skipCondition) {
        return capture(captureRequest,
                callback,
                listener,
                oneShotListener,
                bgHandler,
                skipCondition,
                NORMAL);
    }

    /**
     * Runs on the caller's thread. It returns false with no start or fail notification when the
     * requester is not open or there is no session. Once onCaptureStart has run, a
     * CameraAccessException or IllegalStateException becomes onCaptureFail and false. True only
     * means the request was queued; the end comes later from the wrapper's onImageAvailable.
     */
    public boolean capture(CaptureRequest captureRequest,
                           CaptureCallback callback,
                           ImageReader.OnImageAvailableListener listener,
                           OneShotPreviewFrameListener oneShotListener,
                           Handler bgHandler,
                           boolean skipCondition,
                           int shutterType) {
        if (!mRequester.isOpened()) {
            LogUtil.w(TAG, "capture: skipped module paused or mode closed");
            return false;
        }
        final CameraCaptureSession session
                = mReference.getCameraCaptureSession();
        if (session == null) {
            LogUtil.w(TAG, "capture: skipped cause session==null");
            return false;
        }
        // Start is reported before the request is sent, so any failure in the try block below is
        // answered with onCaptureFail.
        onCaptureStart(skipCondition);
        try {
            final CaptureCallbackWrapper callbackWrapper = new CaptureCallbackWrapper(callback,
                    listener,
                    oneShotListener,
                    bgHandler,
                    shutterType);
            // Replaces any earlier listener on the shared reader, so images produced now reach
            // this call's listener and end this capture.
            getImageReader().setOnImageAvailableListener(callbackWrapper, bgHandler);
            // Reprocess requests take neither branch, so the wrapper never calls onShutter for
            // them.
            if (!captureRequest.isReprocess()) {
                if (captureRequest.get(CONTROL_ENABLE_ZSL)) {
                    // zsl capture: fire the shutter right away
                    callbackWrapper.onShutter(shutterType);
                } else {
                    // otherwise the shutter fires on onCaptureStarted
                    callbackWrapper.setDelayShutter(true);
                }
            }
            // The session callbacks run on bgHandler, the same handler the image listener uses.
            // Session events and image events of the wrapper therefore arrive on one thread.
            session.capture(captureRequest, callbackWrapper, bgHandler);
            return true;
        } catch (CameraAccessException | IllegalStateException e) {
            LogUtil.e(TAG, "capture: ", e);
            onCaptureFail();
        }
        return false;
    }


    /**
     * Same flow as capture, except the image listener receives the reader wrapper.
     */
    public boolean captureEx(CaptureRequest captureRequest,
                             CaptureCallback callback,
                             OnImageAvailableListener listener,
                             OneShotPreviewFrameListener oneShotListener,
                             Handler bgHandler) {
        return captureEx(captureRequest,
                callback,
                listener,
                oneShotListener,
                bgHandler,
                false);
    }

    public boolean captureEx(CaptureRequest captureRequest,
                             CaptureCallback callback,
                             OnImageAvailableListener listener,
                             OneShotPreviewFrameListener oneShotListener,
                             Handler bgHandler,
                             boolean skipCondition) {
        return captureEx(captureRequest,
                callback,
                listener,
                oneShotListener,
                bgHandler,
                skipCondition,
                NORMAL);
    }

    /**
     * Mirrors the seven-argument capture step for step. Only the listener type differs, and that
     * type picks the wrapper constructor that fills mListenerEx.
     */
    public boolean captureEx(CaptureRequest captureRequest,
                             CaptureCallback callback,
                             OnImageAvailableListener listener,
                             OneShotPreviewFrameListener oneShotListener,
                             Handler bgHandler,
                             boolean skipCondition,
                             int shutterType) {
        if (!mRequester.isOpened()) {
            LogUtil.w(TAG, "capture: skipped module paused or mode closed");
            return false;
        }
        final CameraCaptureSession session
                = mReference.getCameraCaptureSession();
        if (session == null) {
            LogUtil.w(TAG, "capture: skipped cause session==null");
            return false;
        }
        onCaptureStart(skipCondition);
        try {
            final CaptureCallbackWrapper callbackWrapper = new CaptureCallbackWrapper(callback,
                    listener,
                    oneShotListener,
                    bgHandler,
                    shutterType);
            getImageReader().setOnImageAvailableListener(callbackWrapper, bgHandler);
            if (!captureRequest.isReprocess()) {
                if (captureRequest.get(CONTROL_ENABLE_ZSL)) {
                    // zsl capture: fire the shutter right away
                    callbackWrapper.onShutter(shutterType);
                } else {
                    // otherwise the shutter fires on onCaptureStarted
                    callbackWrapper.setDelayShutter(true);
                }
            }
            session.capture(captureRequest, callbackWrapper, bgHandler);
            return true;
        } catch (CameraAccessException | IllegalStateException e) {
            LogUtil.e(TAG, "capture: ", e);
            onCaptureFail();
        }
        return false;
    }

    /**
     * Forwards the requests, callback, listeners and handler to the five-argument captureBurstEx.
     */
    public boolean captureBurstMMF(List<CaptureRequest> captureRequests,
                                  CaptureCallback callback,
                                  OnImageAvailableListener listener,
                                  OneShotPreviewFrameListener oneShotListener,
                                  int shutterType,
                                  Handler bgHandler) {
        return captureBurstEx(captureRequests,
                callback,
                listener,
                oneShotListener,
                bgHandler);
    }

    /**
     * Burst with skipCondition false and the NORMAL shutter.
     */
    public boolean captureBurst(List<CaptureRequest> captureRequests,
                                CaptureCallback callback,
                                ImageReader.OnImageAvailableListener listener,
                                OneShotPreviewFrameListener oneShotListener,
                                Handler bgHandler) {
        return captureBurst(captureRequests,
                callback,
                listener,
                oneShotListener,
                bgHandler,
                false);
    }

    public boolean captureBurst(List<CaptureRequest> captureRequests,
                                CaptureCallback callback,
                                ImageReader.OnImageAvailableListener listener,
                                OneShotPreviewFrameListener oneShotListener,
                                Handler bgHandler,
                                boolean skipCondition) {
        return captureBurst(captureRequests,
                callback,
                listener,
                oneShotListener,
                bgHandler,
                skipCondition,
                NORMAL);
    }

    /**
     * Asynchronous. After onCaptureStart the work moves to the module executor, and the method
     * returns true as soon as the task is queued. Any later failure is reported only through
     * onCaptureFail, never through the return value.
     */
    public boolean captureBurst(List<CaptureRequest> captureRequests,
                                CaptureCallback callback,
                                ImageReader.OnImageAvailableListener listener,
                                OneShotPreviewFrameListener oneShotListener,
                                Handler bgHandler,
                                boolean skipCondition,
                                int shutterType) {
        if (!mRequester.isOpened()) {
            return false;
        }
        // Start is reported on the caller's thread before queuing. Unless an interceptor consumes
        // it, isCapturing is already true when this method returns.
        onCaptureStart(skipCondition);
        mRequester.submitToModuleExecutor(new ParamsCommand() {
            @Override
            public void execute(Object... args) {
                // The module may close between queuing and running. Reporting failure here
                // balances the start reported above.
                if (!mRequester.isOpened()) {
                    onCaptureFail();
                    return;
                }
                try {
                    final CameraCaptureSession session
                            = mReference.getCameraCaptureSession();
                    // The burst wrapper counts images and lost buffers, so onCaptureEnd waits for
                    // all captureRequests.size() shots instead of the first image.
                    final CaptureCallbackWrapper callbackWrapper
                            = new CaptureBurstCallbackWrapper(callback,
                            listener,
                            oneShotListener,
                            bgHandler,
                            captureRequests.size(),
                            shutterType);
                    getImageReader().setOnImageAvailableListener(callbackWrapper, bgHandler);
                    // The shutter fires at once only when every request has ZSL on. With two ZSL
                    // requests and one normal request, it waits for the first onCaptureStarted. An
                    // empty list counts as all ZSL because allMatch is true on an empty stream.
                    boolean allZSL = captureRequests.stream()
                            .allMatch(request -> request.get(CONTROL_ENABLE_ZSL));
                    if (allZSL) {
                        // zsl capture: fire the shutter right away
                        callbackWrapper.onShutter(shutterType);
                    } else {
                        // otherwise the shutter fires on onCaptureStarted
                        callbackWrapper.setDelayShutter(true);
                    }
                    session.captureBurst(captureRequests, callbackWrapper, bgHandler);
                } catch (CameraAccessException | IllegalStateException e) {
                    LogUtil.e(TAG, "capture: ", e);
                    onCaptureFail();
                }
            }
        });
        return true;
    }

    public boolean captureBurstEx(List<CaptureRequest> captureRequests,
                                  CaptureCallback callback,
                                  OnImageAvailableListener listener,
                                  OneShotPreviewFrameListener oneShotListener,
                                  Handler bgHandler) {
        return captureBurstEx(captureRequests,
                callback,
                listener,
                oneShotListener,
                bgHandler,
                false);
    }

    public boolean captureBurstEx(List<CaptureRequest> captureRequests,
                                  CaptureCallback callback,
                                  OnImageAvailableListener listener,
                                  OneShotPreviewFrameListener oneShotListener,
                                  Handler bgHandler,
                                  boolean skipCondition) {
        return captureBurstEx(captureRequests,
                callback,
                listener,
                oneShotListener,
                bgHandler,
                skipCondition,
                NORMAL);
    }

    /**
     * Same as the seven-argument captureBurst, but with the reader-wrapper listener and a
     * null-session check on the executor that ends in onCaptureFail.
     */
    public boolean captureBurstEx(List<CaptureRequest> captureRequests,
                                  CaptureCallback callback,
                                  OnImageAvailableListener listener,
                                  OneShotPreviewFrameListener oneShotListener,
                                  Handler bgHandler,
                                  boolean skipCondition,
                                  int shutterType) {
        if (!mRequester.isOpened()) {
            return false;
        }
        onCaptureStart(skipCondition);
        mRequester.submitToModuleExecutor(new ParamsCommand() {
            @Override
            public void execute(Object... args) {
                if (!mRequester.isOpened()) {
                    onCaptureFail();
                    return;
                }
                try {
                    final CameraCaptureSession session
                            = mReference.getCameraCaptureSession();
                    // The start was already reported before queuing, so a missing session must end
                    // as a failure rather than just returning.
                    if (session == null) {
                        LogUtil.e(TAG, "session is null");
                        onCaptureFail();
                        return;
                    }
                    final CaptureCallbackWrapper callbackWrapper
                            = new CaptureBurstCallbackWrapper(callback,
                            listener,
                            oneShotListener,
                            bgHandler,
                            captureRequests.size(),
                            shutterType);
                    getImageReader().setOnImageAvailableListener(callbackWrapper, bgHandler);
                    boolean allZSL = captureRequests.stream()
                            .allMatch(request -> request.get(CONTROL_ENABLE_ZSL));
                    if (allZSL) {
                        // zsl capture: fire the shutter right away
                        callbackWrapper.onShutter(shutterType);
                    } else {
                        // otherwise the shutter fires on onCaptureStarted
                        callbackWrapper.setDelayShutter(true);
                    }
                    session.captureBurst(captureRequests, callbackWrapper, bgHandler);
                } catch (CameraAccessException | IllegalStateException e) {
                    LogUtil.e(TAG, "capture: ", e);
                    onCaptureFail();
                }
            }
        });
        return true;
    }

    /**
     * Quick-thumb capture with skipCondition false and the NORMAL shutter.
     */
    public boolean capture(CaptureRequest captureRequest,
                           CaptureCallbackEx callbackEx,
                           Handler bgHandler,
                           boolean enableQuickThumb) {
        return capture(captureRequest,
                callbackEx,
                bgHandler,
                enableQuickThumb,
                false,
                NORMAL);
    }

    /**
     * Returns true once queued. On the executor, a completion callback and an image listener each
     * store their half in a one-element array and call handleCaptureResult. Whichever of the
     * result and the image arrives second therefore delivers onCaptureComplete. The arrays let the
     * anonymous classes share values that locals could not hold, because captured locals must be
     * final.
     */
    public boolean capture(CaptureRequest captureRequest,
                           CaptureCallbackEx callbackEx,
                           Handler bgHandler,
                           boolean enableQuickThumb,
                           boolean skipCondition,
                           int shutterType) {
        if (!mRequester.isOpened()) {
            return false;
        }
        onCaptureStart(skipCondition);
        mRequester.submitToModuleExecutor(new ParamsCommand() {
            @Override
            public void execute(Object... args) {
                if (!mRequester.isOpened()) {
                    onCaptureFail();
                    return;
                }
                final TotalCaptureResult[] totalCaptureResult = new TotalCaptureResult[1];
                final Image[] image = new Image[1];
                // Stays null unless enableQuickThumb is set. In that case handleCaptureResult
                // reports a null thumbnail without waiting.
                final FutureTask<Bitmap>[] thumbTask = new FutureTask[1];
                final OneShotPreviewFrameListener[] oneShotListener = {null};
                // Rotation is read now on the executor thread and fixed for this capture. The
                // preview-frame listener is only registered later, by the wrapper's onShutter.
                if (enableQuickThumb) {
                    final int rotation = getThumbRotation();
                    final ByteToBitmapCall thumbCall = new ByteToBitmapCall();
                    thumbTask[0] = new FutureTask<>(thumbCall);
                    oneShotListener[0] = new OneShotPreviewFrameListener() {
                        @Override
                        public void onOneShotPreviewFrameData(ByteBuffer buffer,
                                                              int width,
                                                              int height) {
                            // A frame with no buffer or zero size leaves the task unposted.
                            // handleCaptureResult then waits its full timeout and reports no
                            // thumbnail.
                            if (buffer == null || width == 0 || height == 0) {
                                return;
                            }
                            thumbCall.setBuffer(buffer, width, height);
                            thumbCall.setRotation(rotation);
                            // The FutureTask runs ByteToBitmapCall on the context work thread, and
                            // handleCaptureResult collects the bitmap through get.
                            mRequester.postEventToContextWorkThread(thumbTask[0]);
                        }
                    };
                }
                // Only completion is overridden, because pairing the result with the image needs
                // nothing else. The wrapper still handles shutter and failure.
                final CaptureCallback captureCallback = new CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session,
                                                   CaptureRequest request,
                                                   TotalCaptureResult result) {
                        totalCaptureResult[0] = result;
                        handleCaptureResult(totalCaptureResult, image, thumbTask, callbackEx);
                    }
                };
                final ImageReader.OnImageAvailableListener imageListener =
                        new ImageReader.OnImageAvailableListener() {
                            @Override
                            public void onImageAvailable(ImageReader reader) {
                                // acquireLatestImage returns the newest image and discards older
                                // queued ones, which suits a single capture.
                                image[0] = reader.acquireLatestImage();
                                handleCaptureResult(totalCaptureResult, image, thumbTask, callbackEx);
                            }
                        };
                try {
                    final CameraCaptureSession session
                            = mReference.getCameraCaptureSession();
                    final CaptureCallbackWrapper callbackWrapper
                            = new CaptureCallbackWrapper(captureCallback,
                            imageListener,
                            oneShotListener[0],
                            bgHandler,
                            shutterType);
                    getImageReader().setOnImageAvailableListener(callbackWrapper, bgHandler);
                    // Only ZSL requests get an immediate shutter here. Other requests get a
                    // delayed shutter.
                    if (captureRequest.get(CONTROL_ENABLE_ZSL)) {
                        // zsl capture: fire the shutter right away
                        callbackWrapper.onShutter(shutterType);
                    } else {
                        // otherwise the shutter fires on onCaptureStarted
                        callbackWrapper.setDelayShutter(true);
                    }
                    session.capture(captureRequest, callbackWrapper, bgHandler);
                } catch (CameraAccessException | IllegalStateException e) {
                    LogUtil.e(TAG, "capture: ", e);
                    onCaptureFail();
                }
            }
        });
        return true;
    }

    /**
     * Called from both the result path and the image path, and it returns early until both slots
     * are filled. It then waits up to 1000 ms for the thumbnail task. A timeout, an interruption
     * or a failed conversion is logged and gives a null thumbnail, and the capture is still
     * delivered. The wait blocks the background handler's thread it runs on.
     */
    private void handleCaptureResult(final TotalCaptureResult[] totalCaptureResult,
                                     Image[] image,
                                     FutureTask<Bitmap>[] thumbTask,
                                     CaptureCallbackEx callbackEx) {
        if (!isDataReady(totalCaptureResult[0], image[0])) {
            return;
        }
        Bitmap thumbnail = null;
        if (thumbTask[0] != null) {
            try {
                thumbnail = thumbTask[0].get(1000, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                LogUtil.e(TAG, "thumbTask: ", e);
            }
        }
        callbackEx.onCaptureComplete(totalCaptureResult[0],
                image[0],
                thumbnail);
    }

    public boolean captureBurst(List<CaptureRequest> captureRequests,
                                CaptureBurstCallback callback,
                                Handler bgHandler,
                                boolean enableQuickThumb) {
        return captureBurst(captureRequests,
                callback,
                bgHandler,
                enableQuickThumb,
                false,
                NORMAL);
    }

    /**
     * Burst version of the quick-thumb capture. It collects count results and count images and
     * reports them in one call. Like captureBurstEx, it calls onCaptureFail when there is no
     * session.
     */
    public boolean captureBurst(List<CaptureRequest> captureRequests,
                                CaptureBurstCallback callback,
                                Handler bgHandler,
                                boolean enableQuickThumb,
                                boolean skipCondition,
                                int shutterType) {
        if (!mRequester.isOpened()) {
            return false;
        }
        onCaptureStart(skipCondition);
        mRequester.submitToModuleExecutor(new ParamsCommand() {
            @Override
            public void execute(Object... args) {
                if (!mRequester.isOpened()) {
                    onCaptureFail();
                    return;
                }
                final CameraCaptureSession session
                        = mReference.getCameraCaptureSession();
                // This check runs on the executor after the start was reported, so a missing
                // session ends as a failure.
                if (session == null) {
                    onCaptureFail();
                    return;
                }
                // Both lists grow in arrival order from the wrapper's callbacks on bgHandler. They
                // are passed to the burst callback once both reach count.
                final List<TotalCaptureResult> totalCaptureResult = new ArrayList<>();
                final List<Image> image = new ArrayList<>();
                // A burst gets at most one thumbnail, built from the single preview frame
                // registered at shutter time.
                final FutureTask<Bitmap>[] thumbTask = new FutureTask[1];
                final int count = captureRequests.size();
                final OneShotPreviewFrameListener[] oneShotListener = {null};
                if (enableQuickThumb) {
                    final int rotation = getThumbRotation();
                    final ByteToBitmapCall thumbCall = new ByteToBitmapCall();
                    thumbTask[0] = new FutureTask<>(thumbCall);
                    oneShotListener[0] = new OneShotPreviewFrameListener() {
                        @Override
                        public void onOneShotPreviewFrameData(ByteBuffer buffer,
                                                              int width,
                                                              int height) {
                            if (buffer == null || width == 0 || height == 0) {
                                return;
                            }
                            thumbCall.setBuffer(buffer, width, height);
                            thumbCall.setRotation(rotation);
                            mRequester.postEventToContextWorkThread(thumbTask[0]);
                        }
                    };
                }
                final CaptureCallback captureCallback = new CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session,
                                                   CaptureRequest request,
                                                   TotalCaptureResult result) {
                        totalCaptureResult.add(result);
                        handleCaptureBurstResult(count, totalCaptureResult, image, thumbTask, callback);
                    }
                };
                final ImageReader.OnImageAvailableListener imageListener =
                        new ImageReader.OnImageAvailableListener() {
                            @Override
                            public void onImageAvailable(ImageReader reader) {
                                // acquireNextImage takes images in queue order, so no burst frame
                                // is skipped. acquireLatestImage, used for the single capture,
                                // would drop older ones.
                                final Image rawImage = reader.acquireNextImage();
                                image.add(rawImage);
                                handleCaptureBurstResult(count, totalCaptureResult, image, thumbTask, callback);
                            }
                        };
                final CaptureBurstCallbackWrapper callbackWrapper
                        = new CaptureBurstCallbackWrapper(captureCallback,
                        imageListener,
                        oneShotListener[0],
                        bgHandler,
                        captureRequests.size(),
                        shutterType);
                getImageReader().setOnImageAvailableListener(callbackWrapper, bgHandler);
                boolean allZSL = captureRequests.stream()
                        .allMatch(request -> request.get(CONTROL_ENABLE_ZSL));
                if (allZSL) {
                    // zsl capture: fire the shutter right away
                    callbackWrapper.onShutter(shutterType);
                } else {
                    // otherwise the shutter fires on onCaptureStarted
                    callbackWrapper.setDelayShutter(true);
                }
                try {
                    session.captureBurst(captureRequests, callbackWrapper, bgHandler);
                } catch (CameraAccessException | IllegalStateException e) {
                    LogUtil.e(TAG, "capture: ", e);
                    onCaptureFail();
                }
            }
        });
        return true;
    }

    /**
     * Returns the display orientation. For the front camera, when the mirror preference is not set
     * to on, it swaps 90 and 270: 90 becomes 270 and 270 becomes 90, while 0 and 180 stay
     * unchanged. Any preference value other than on, including null, counts as mirror off.
     */
    private int getThumbRotation() {
        final boolean allowFlipPreview =
                "on".equals(mRequester.getPreferenceValueForKey("pref_capture_mirror_key"));
        int displayOrientation
                = mReference.getSettingProxy().getDisplayOrientation();
        if (mRequester.isFrontCam() && !allowFlipPreview) {
            switch (displayOrientation) {
                case 90:
                    displayOrientation += 180;
                    break;
                case 270:
                    displayOrientation -= 180;
                    break;
            }
        }
        return displayOrientation;
    }

    /**
     * Same wait-and-deliver step as handleCaptureResult, but for bursts. With count 3 and every
     * frame arriving, it returns early on the first five arrivals and delivers on the sixth, when
     * three results and three images are present.
     */
    private void handleCaptureBurstResult(int count,
                                          List<TotalCaptureResult> totalCaptureResult,
                                          List<Image> image,
                                          FutureTask<Bitmap>[] thumbTask,
                                          CaptureBurstCallback callback) {
        if (!isDataReady(count, totalCaptureResult, image)) {
            return;
        }
        Bitmap thumbnail = null;
        if (thumbTask[0] != null) {
            try {
                thumbnail = thumbTask[0].get(1000, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                LogUtil.e(TAG, "thumbTask: ", e);
            }
        }
        callback.onCaptureBurstComplete(totalCaptureResult,
                image,
                thumbnail);
    }

    /**
     * Uses exact equality, so delivery happens on the single call where the second list reaches
     * count.
     */
    private boolean isDataReady(int count,
                                List<TotalCaptureResult> totalCaptureResult, List<Image> image) {
        return totalCaptureResult.size() == count
                && image.size() == count;
    }

    /**
     * Single-capture readiness: both the result and the image have been stored.
     */
    private boolean isDataReady(TotalCaptureResult result, Image image) {
        return result != null && image != null;
    }

    /**
     * Returns true on every path, including when the interceptor consumes the event. Otherwise it
     * marks capturing and tells the requester. skipCondition only skips raising the capture
     * condition; onCaptureEnd and onCaptureFail still lower it.
     */
    public boolean onCaptureStart(boolean skipCondition) {
        LogUtil.i(TAG, "onCaptureStart: " + skipCondition);
        if (mInterceptCaptureCallback != null) {
            if (mInterceptCaptureCallback.onCaptureStart()) {
                return true;
            }
        }
        setCapturing(true);
        mRequester.onImageCaptureStart();
        if (!skipCondition) {
            mRequester.updateCaptureCondition(true);
        }
        return true;
    }

    /**
     * Called by the wrappers after the image arrives, or after all burst shots. An interceptor
     * returning true leaves mCapturing set and the requester unnotified.
     */
    public void onCaptureEnd() {
        LogUtil.i(TAG, "onCaptureEnd: ");
        if (mInterceptCaptureCallback != null) {
            if (mInterceptCaptureCallback.onCaptureEnd()) {
                return;
            }
        }
        setCapturing(false);
        mRequester.onImageCaptureEnd();
        mRequester.updateCaptureCondition(false);
    }

    /**
     * Reached from submit errors, executor checks and onCaptureFailed. It follows the same
     * interceptor rule as onCaptureEnd but notifies onImageCaptureFail. If a failed frame still
     * delivers an image, onImageAvailable can then call onCaptureEnd as well.
     */
    protected void onCaptureFail() {
        LogUtil.i(TAG, "onCaptureFail: ");
        if (mInterceptCaptureCallback != null) {
            if (mInterceptCaptureCallback.onCaptureFail()) {
                return;
            }
        }
        setCapturing(false);
        mRequester.onImageCaptureFail();
        mRequester.updateCaptureCondition(false);
    }

    /**
     * Replaces any earlier interceptor. Passing null restores the default handling.
     */
    public void setInterceptCaptureCallback(InterceptCaptureCallback callback) {
        mInterceptCaptureCallback = callback;
    }

    public boolean isCapturing() {
        return mCapturing;
    }

    protected void setCapturing(boolean capturing) {
        mCapturing = capturing;
    }

    /**
     * The value written to JPEG_ORIENTATION by the builder helpers.
     */
    protected int getCaptureOrientation() {
        return mRequester.getCaptureOrientation();
    }

    /**
     * Sets JPEG orientation before the preference and feature hooks run, so a hook that writes
     * JPEG_ORIENTATION overrides this value. The other two builder helpers set it last instead.
     */
    public void configCaptureRequestBuilder(CaptureRequest.Builder builder) {
        builder.addTarget(getImageReader().getSurface());
        builder.set(CONTROL_MODE, CONTROL_MODE_AUTO);
        builder.set(JPEG_ORIENTATION, getCaptureOrientation());
        mRequester.applyPrefValueToCaptureRequestBuilder(builder,
                TEMPLATE_STILL_CAPTURE);
        mRequester.configCaptureRequestViaFeatures(null, builder);
    }

    /**
     * Adds the preview surface as a second target, so the same request also feeds preview.
     * Orientation is set after the hooks, so it is the value that reaches the request.
     */
    public void configCaptureRequestBuildWithPreviewSurface(CaptureRequest.Builder builder, Surface surface) {
        builder.addTarget(getImageReader().getSurface());
        builder.addTarget(surface);
        builder.set(CONTROL_MODE, CONTROL_MODE_AUTO);
        mRequester.applyPrefValueToCaptureRequestBuilder(builder,
                TEMPLATE_STILL_CAPTURE);
        mRequester.configCaptureRequestViaFeatures(null, builder);
        builder.set(JPEG_ORIENTATION, getCaptureOrientation());
    }

    /**
     * Also installs listener on the shared reader. It stays in effect only until a capture method
     * sets its own wrapper.
     */
    public void configCaptureRequestBuilder(CaptureRequest.Builder builder,
                                            ImageReader.OnImageAvailableListener listener,
                                            Handler bgHandler) {
        final ImageReader imageReader = getImageReader();
        imageReader.setOnImageAvailableListener(listener, bgHandler);
        builder.addTarget(imageReader.getSurface());
        builder.set(CONTROL_MODE, CONTROL_MODE_AUTO);
        mRequester.applyPrefValueToCaptureRequestBuilder(builder,
                TEMPLATE_STILL_CAPTURE);
        mRequester.configCaptureRequestViaFeatures(null, builder);
        builder.set(JPEG_ORIENTATION, getCaptureOrientation());
    }

    /**
     * Returns null when the device throws CameraAccessException, so callers must check the builder
     * before using it.
     */
    protected CaptureRequest.Builder createCaptureRequestBuilder() {
        CaptureRequest.Builder builder = null;
        try {
            builder = mReference.getCameraDevice()
                    .createCaptureRequest(TEMPLATE_STILL_CAPTURE);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "createCaptureRequestBuild: ", e);
        }
        return builder;
    }

    /**
     * Needs a configured reader. Between release and the next configImageReader, mImageReader is
     * null.
     */
    public ImageReader getImageReader() {
        return mImageReader.get();
    }

    /**
     * Clearing the field makes the next configImageReader build a new reader. A second release
     * does nothing.
     */
    @Override
    public void release() {
        LogUtil.d(TAG, "release: ");
        if (mImageReader != null) {
            mImageReader.discardFreeBuffers();
            mImageReader.decrement();
            mImageReader = null;
        }
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public boolean isMute() {
        return mMute;
    }

    /**
     * Frees unused reader buffers but keeps the reader in place. Does nothing when no reader
     * exists.
     */
    public void discardFreeBuffers() {
        if (mImageReader != null) {
            mImageReader.discardFreeBuffers();
        }
    }

    /**
     * Per-capture adapter registered both as the session CaptureCallback and as the reader's image
     * listener. It forwards each session event to the caller's callback. It fires the shutter
     * either at once or on the first onCaptureStarted. It routes images from the current reader to
     * the caller's listener and ends the capture on the first image.
     */
    protected class CaptureCallbackWrapper extends CaptureCallback
            implements ImageReader.OnImageAvailableListener {
        CaptureCallback mCallback;
        protected ImageReader.OnImageAvailableListener mListener;
        protected OnImageAvailableListener mListenerEx;
        OneShotPreviewFrameListener mPreviewShotListener;
        /**
         * Set in onCaptureStarted; -1 means no start event has arrived yet.
         */
        long mTimestamp = -1;
        long mFrameNumber = -1;
        /**
         * Held weakly, so a pending wrapper does not keep the handler reachable. onShutter skips
         * the preview-frame registration once the reference is cleared.
         */
        WeakReference<Handler> mHandler;
        protected int mShutterType;
        boolean mImageAvailable;
        /**
         * Set by setDelayShutter for non-ZSL requests, and cleared on the first onCaptureStarted
         * so the shutter fires once.
         */
        private boolean mShutterDelayed;

        /**
         * Each public constructor fills exactly one of listener and listenerEx and passes null for
         * the other.
         */
        private CaptureCallbackWrapper(CaptureCallback callback,
                                       ImageReader.OnImageAvailableListener listener,
                                       OnImageAvailableListener listenerEx,
                                       OneShotPreviewFrameListener previewShotListener,
                                       Handler handler,
                                       int shutterType) {
            mCallback = callback;
            mListener = listener;
            mListenerEx = listenerEx;
            mPreviewShotListener = previewShotListener;
            mHandler = new WeakReference<>(handler);
            mShutterType = shutterType;
        }

        public CaptureCallbackWrapper(CaptureCallback callback,
                                      ImageReader.OnImageAvailableListener listener,
                                      OneShotPreviewFrameListener previewShotListener,
                                      Handler handler,
                                      int shutterType) {
            this(callback, listener, null, previewShotListener, handler, shutterType);
        }

        public CaptureCallbackWrapper(CaptureCallback callback,
                                      OnImageAvailableListener listener,
                                      OneShotPreviewFrameListener previewShotListener,
                                      Handler handler,
                                      int shutterType) {
            this(callback, null, listener, previewShotListener, handler, shutterType);
        }

        /**
         * First registers the preview-frame listener with the module output, passing its scale,
         * flip, rotation and label, so the quick-thumb listener can receive its frame. Then,
         * unless the interceptor consumes the event, it sends the module output the shutter type
         * given at construction. The argument is only logged.
         */
        public void onShutter(int shutterType) {
            LogUtil.i(TAG, "onShutter: " + shutterType);
            final OneShotPreviewFrameListener shotListener = mPreviewShotListener;
            // The handler is resolved once. If it has been collected, only the thumbnail
            // registration is skipped, not the shutter.
            final Handler handler = this.mHandler.get();
            if (shotListener != null && handler != null) {
                mReference.getModuleOutput().addOneShotPreviewFrameListener(
                        shotListener,
                        shotListener.getScale(),
                        shotListener.isFlipHorizontal(),
                        shotListener.getRotation(),
                        shotListener.getLabel(),
                        handler);
            }
            boolean isIntercepted = false;
            if (mInterceptCaptureCallback != null) {
                if (mInterceptCaptureCallback.onShutter()) {
                    isIntercepted = true;
                }
            }
            if (!isIntercepted) {
                mReference.getModuleOutput().onShutter(mShutterType);
            }
        }

        /**
         * Records the timestamp and frame number and fires a pending delayed shutter before
         * forwarding, so the module's shutter comes ahead of the caller's own onCaptureStarted. In
         * a burst of three non-ZSL requests, only the first start fires it.
         */
        @Override
        public void onCaptureStarted(CameraCaptureSession session,
                                     CaptureRequest request,
                                     long timestamp,
                                     long frameNumber) {
            LogUtil.d(TAG, "onCaptureStarted: timestamp=" + timestamp +
                    ",frameNumber=" + frameNumber);
            mTimestamp = timestamp;
            mFrameNumber = frameNumber;
            if (mShutterDelayed) {
                onShutter(mShutterType);
                mShutterDelayed = false;
            }
            if (mCallback != null) {
                mCallback.onCaptureStarted(session, request, timestamp, frameNumber);
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                                        CaptureRequest request,
                                        CaptureResult partialResult) {
            if (mCallback != null) {
                mCallback.onCaptureProgressed(session, request, partialResult);
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            LogUtil.d(TAG, "onCaptureCompleted: frameNumber="
                    + result.getFrameNumber());
            if (mCallback != null) {
                mCallback.onCaptureCompleted(session, request, result);
            }
        }

        /**
         * Forwards the failure first, then ends the capture as failed through onCaptureFail.
         */
        @Override
        public void onCaptureFailed(CameraCaptureSession session,
                                    CaptureRequest request,
                                    CaptureFailure failure) {
            LogUtil.w(TAG, "onCaptureFailed: imageCaptured=" + failure.wasImageCaptured()
                    + ",seqId=" + failure.getSequenceId()
                    + ",fn=" + failure.getFrameNumber()
                    + ",reason" + failure.getReason());
            if (mCallback != null) {
                mCallback.onCaptureFailed(session, request, failure);
            }
            onCaptureFail();
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session,
                                               int sequenceId,
                                               long frameNumber) {
            LogUtil.d(TAG, "onCaptureSequenceCompleted: sequenceId=" + sequenceId);
            if (mCallback != null) {
                mCallback.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            }
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            LogUtil.d(TAG, "onCaptureSequenceAborted: sequenceId=" + sequenceId);
            if (mCallback != null) {
                mCallback.onCaptureSequenceAborted(session, sequenceId);
            }
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session,
                                        CaptureRequest request,
                                        Surface target,
                                        long frameNumber) {
            LogUtil.d(TAG, "onCaptureBufferLost: frameNumber=" + frameNumber);
            if (mCallback != null) {
                mCallback.onCaptureBufferLost(session, request, target, frameNumber);
            }
        }

        /**
         * Forwards only when the image comes from the current reader and a listener exists, and
         * the raw listener takes priority over listenerEx. A listener that receives the image must
         * acquire and close it itself. In every other case the latest image is taken and closed
         * here, so the reader's slots are not used up. Either way, the first image ends the
         * capture.
         */
        @Override
        public void onImageAvailable(ImageReader reader) {
            LogUtil.d(TAG, "onImageAvailable: ");
            mImageAvailable = true;
            final ImageReader.OnImageAvailableListener listener = mListener;
            final OnImageAvailableListener listenerEx = mListenerEx;
            // The identity check catches images from a reader that configImageReader replaced
            // while this wrapper was still attached to it.
            if (mImageReader != null
                    && mImageReader.get() == reader
                    && (listener != null || listenerEx != null)) {
                if (listener != null) {
                    listener.onImageAvailable(reader);
                } else {
                    // listenerEx gets the wrapper object rather than the raw reader, with flag 0.
                    listenerEx.onImageAvailable(mImageReader, 0);
                }
            } else {
                final Image image = reader.acquireLatestImage();
                if (image != null) {
                    image.close();
                }
            }
            onCaptureEnd();
        }

        /**
         * Called before session.capture, so the flag is already set when onCaptureStarted arrives.
         */
        public void setDelayShutter(boolean delay) {
            mShutterDelayed = delay;
        }
    }

    /**
     * Burst form that holds back onCaptureEnd until maxShotNum shots are accounted for, counting
     * both delivered images and lost buffers.
     */
    protected class CaptureBurstCallbackWrapper extends CaptureCallbackWrapper {
        private final int maxShotNum;
        /**
         * Number of delivered images plus lost buffers seen so far in this burst.
         */
        private int count = 0;

        public CaptureBurstCallbackWrapper(CaptureCallback callback,
                                           ImageReader.OnImageAvailableListener listener,
                                           OneShotPreviewFrameListener previewShotListener,
                                           Handler handler,
                                           int maxShotNum,
                                           int shutterType) {
            super(callback, listener, previewShotListener, handler, shutterType);
            this.maxShotNum = maxShotNum;
        }

        public CaptureBurstCallbackWrapper(CaptureCallback callback,
                                           OnImageAvailableListener listener,
                                           OneShotPreviewFrameListener previewShotListener,
                                           Handler handler,
                                           int maxShotNum,
                                           int shutterType) {
            super(callback, listener, previewShotListener, handler, shutterType);
            this.maxShotNum = maxShotNum;
        }

        /**
         * A lost buffer counts as a finished shot. With maxShotNum 3, two images and one lost
         * buffer end the burst.
         */
        @Override
        public void onCaptureBufferLost(CameraCaptureSession session,
                                        CaptureRequest request,
                                        Surface target,
                                        long frameNumber) {
            LogUtil.d(TAG, "onCaptureBufferLost: ");
            if (mCallback != null) {
                mCallback.onCaptureBufferLost(session, request, target, frameNumber);
            }
            count++;
            if (count >= maxShotNum) {
                onCaptureEnd();
            }
        }

        /**
         * Same image routing as the parent. The difference is that onCaptureEnd waits until count
         * reaches maxShotNum instead of ending on the first image.
         */
        @Override
        public void onImageAvailable(ImageReader reader) {
            LogUtil.d(TAG, "onImageAvailable: ");
            mImageAvailable = true;
            final ImageReader.OnImageAvailableListener listener = mListener;
            final OnImageAvailableListener listenerEx = mListenerEx;
            if (mImageReader != null
                    && mImageReader.get() == reader
                    && (listener != null || listenerEx != null)) {
                if (listener != null) {
                    listener.onImageAvailable(reader);
                } else {
                    listenerEx.onImageAvailable(mImageReader, 0);
                }
            } else {
                final Image image = reader.acquireLatestImage();
                if (image != null) {
                    image.close();
                }
            }
            count++;
            if (count >= maxShotNum) {
                onCaptureEnd();
            }
        }
    }

    /**
     * Turns one 4-byte-per-pixel preview frame into a quarter-size, rotated thumbnail. The buffer,
     * size and rotation are set from the preview-frame callback before the FutureTask runs it.
     */
    private static class ByteToBitmapCall implements Callable<Bitmap> {
        private ByteBuffer mBuffer;
        private int mWidth;
        private int mHeight;
        private int mRotation;

        public void setBuffer(ByteBuffer buffer,
                              int width, int height) {
            mBuffer = buffer;
            mWidth = width;
            mHeight = height;
        }

        public void setRotation(int rotation) {
            mRotation = rotation;
        }

        /**
         * The buffer must hold at least width*height*4 bytes for copyPixelsFromBuffer. Its
         * position is reset to 0 because the copy reads from the current position. Rotation is
         * applied before the 0.25 scale, so a 1440x1080 frame with rotation 90 comes out as
         * 270x360.
         */
        @Override
        public Bitmap call() throws Exception {
            final Bitmap argbBitmap = Bitmap.createBitmap(mWidth,
                    mHeight,
                    Bitmap.Config.ARGB_8888);
            mBuffer.position(0);
            argbBitmap.copyPixelsFromBuffer(mBuffer);
            final Matrix matrix = new Matrix();
            matrix.postRotate(mRotation);
            matrix.postScale(0.25f, 0.25f);
            final Bitmap thumbnail = Bitmap.createBitmap(argbBitmap,
                    0,
                    0,
                    argbBitmap.getWidth(),
                    argbBitmap.getHeight(),
                    matrix,
                    true);
            // createBitmap can return its source bitmap. The full-size bitmap is recycled only
            // when a new one was made.
            if (thumbnail != argbBitmap) {
                argbBitmap.recycle();
            }
            LogUtil.d(TAG, "onOneShotPreviewFrameData: thumbnail="
                    + thumbnail
                    + ", thread="
                    + Thread.currentThread());
            return thumbnail;
        }
    }
}
