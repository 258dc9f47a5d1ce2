/*
 * Runs still-image capture on an open camera session through one main ImageReader and, where the
 * isMTK flag and the constructor allow it, an extra tuning ImageReader. configOutputStream must
 * run first: it creates or reuses the main reader at the given size and adds its surface, plus the
 * tuning surface, to the session outputs. Each capture or burst wraps the caller's callbacks in a
 * CaptureCallbackWrapper, which forwards camera and image events and fires the shutter. The
 * wrapper calls onCaptureEnd once the result and the images it waits for have arrived.
 * onCaptureStart, onCaptureEnd and onCaptureFail keep mCapturing and the requester's capture state
 * in step, unless an InterceptCaptureCallback takes the event; release drops both readers.
 */
package com.taltato.cameracore.context.module.usecase;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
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
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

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
 * Subclasses supply the image format, the reader's buffer count, the picture size and the
 * tuning-reader setup; everything else in the capture flow is shared here.
 */
public abstract class ImageCapture implements UseCase {
    private static final String TAG = "ImageCapture";
    public static final int NORMAL = 0;
    public static final int SILENT = 1;
    protected static final int TUNING_IMAGE_MAX_COUNT = 48;
    /**
     * True only when the caller asked for a tuning stream and ProductConfig.isMTK is set, so on
     * other platforms the tuning branches below are skipped even if true was passed.
     */
    protected final boolean mNeedTuningImage;
    /**
     * Passed unchanged as the usage flags to ImageReader.newInstance in configImageReader, so a
     * subclass must change it before that call for the change to take effect.
     */
    protected long usage = 2L;
    /**
     * Null until configImageReader first runs and null again after release; getImageReader
     * dereferences it without a check, so captures need a configured reader.
     */
    protected ImageReaderReference mImageReader;
    /**
     * Assigned only through the subclass's configTuningImageReader; while null, the capture paths
     * attach no tuning listener and the wrappers do not wait for a tuning image.
     */
    protected ImageReaderReference mTuningImageReader;
    protected IModuleReference mReference;
    /**
     * When set, each of its methods may return true to take over the matching shutter, start, end
     * or fail event and skip the default handling below.
     */
    private InterceptCaptureCallback mInterceptCaptureCallback;
    /**
     * Volatile because it is set from the calling or executor thread in onCaptureStart and cleared
     * from camera handler callbacks, while isCapturing may be read from any thread.
     */
    protected volatile boolean mCapturing;

    /**
     * Only stored and returned by setMute and isMute in this class.
     */
    protected boolean mMute = false;
    protected IModuleRequester mRequester;

    /**
     * Same as the three-argument constructor with no tuning stream.
     */
    public ImageCapture(IModuleReference reference, IModuleRequester requester) {
        this(reference, requester, false);
    }

    /**
     * @param needTuningImage whether an additional tuning ImageReader is configured, see
     * {@link SettingCharacteristics#MTK_ISP_META_ENABLE_CAPTURE_KEY} and
     * {@link SettingCharacteristics#MTK_ISP_META_CAPTURE_REQUEST_KEY}; only honoured on MTK
     */
    public ImageCapture(IModuleReference reference, IModuleRequester requester, boolean needTuningImage) {
        mReference = reference;
        mRequester = requester;
        // A tuning request on a platform where isMTK is false is turned into false here.
        mNeedTuningImage = needTuningImage && ProductConfig.isMTK;
    }

    /**
     * Adds the main reader's output and then, when a tuning stream is enabled, the tuning output,
     * so the main stream always comes first in the returned list.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(
            List<OutputConfiguration> outputConfigList,
            SurfaceTexture previewTexture, Size previewSize,
            CaptureRequest.Builder builder){

        // Reuses the current reader when its width and height already match the preview size;
        // otherwise a new one replaces it.
        configImageReader(previewSize);
        outputConfigList.add(getOutputConfiguration());
        if (mNeedTuningImage && ProductConfig.isMTK) {
            // The subclass must create mTuningImageReader here, since getTuningOutputConfiguration
            // reads its surface through getTuningImageSurface, which throws while it is null.
            configTuningImageReader();
            // Sets the tuning-enable key on the builder passed in, so the session parameters state
            // that a tuning stream is part of this configuration.
            builder.set(SettingCharacteristics.MTK_ISP_META_ENABLE_CAPTURE_KEY, 2);
            outputConfigList.add(getTuningOutputConfiguration());
        }
        return outputConfigList;
    }

    private OutputConfiguration getOutputConfiguration() {
        return new OutputConfiguration(mImageReader.get().getSurface());
    }

    protected OutputConfiguration getTuningOutputConfiguration() {
        return new OutputConfiguration(getTuningImageSurface());
    }

    protected abstract void configTuningImageReader();

    /**
     * Same as the four-argument form, but both the main and the tuning output are bound to the
     * given physical camera id.
     */
    public List<OutputConfiguration> configOutputStream(
            List<OutputConfiguration> outputConfigList,
            SurfaceTexture previewTexture, Size previewSize,
            CaptureRequest.Builder builder, String physicalId) {
        configImageReader(previewSize);
        OutputConfiguration outputConfiguration = getOutputConfiguration();
        outputConfiguration.setPhysicalCameraId(physicalId);
        outputConfigList.add(outputConfiguration);
        if (mNeedTuningImage && ProductConfig.isMTK) {
            configTuningImageReader();
            builder.set(SettingCharacteristics.MTK_ISP_META_ENABLE_CAPTURE_KEY, 2);
            OutputConfiguration tuningOutputConfiguration = getTuningOutputConfiguration();
            tuningOutputConfiguration.setPhysicalCameraId(physicalId);
            outputConfigList.add(tuningOutputConfiguration);
        }
        return outputConfigList;
    }

    /**
     * Sizes the main reader from the preview size given, with format and buffer count from the
     * subclass. Example: a 1920x1080 reader asked for 1280x720 is freed and a new 1280x720 reader
     * is made; asked again for 1280x720, the same reader is returned unchanged.
     */
    protected ImageReader configImageReader(Size previewSize) {
        int width = previewSize.getWidth();
        int height = previewSize.getHeight();
        if (mImageReader == null
                || mImageReader.get().getWidth() != width
                || mImageReader.get().getHeight() != height) {
            // On first use there is no old reader to free, so only the creation step runs.
            if (mImageReader != null) {
                // Frees the old reader's unused buffers and calls decrement on its wrapper before
                // the field is pointed at the new wrapper.
                mImageReader.discardFreeBuffers();
                mImageReader.decrement();
            }
            ImageReader imageReader = ImageReader.newInstance(
                    width, height, getFormat(), getMaxImages(), usage);
            mImageReader = new ImageReaderReference(imageReader);
        }
        return mImageReader.get();
    }

    public boolean capture(
            CaptureRequest request, CameraCaptureSession.CaptureCallback listener,
            ImageReader.OnImageAvailableListener readerListener,
            OneShotPreviewFrameListener previewShotListener, Handler handler) {
        return capture(request, listener, readerListener, previewShotListener, handler, false);
    }

    public boolean capture(
            CaptureRequest request, CameraCaptureSession.CaptureCallback listener,
            ImageReader.OnImageAvailableListener readerListener,
            OneShotPreviewFrameListener previewShotListener, Handler handler,
            boolean skipCapturingFlag) {
        return capture(request, listener, readerListener, previewShotListener, handler, skipCapturingFlag, 0);
    }

    public boolean capture(
            CaptureRequest request, CameraCaptureSession.CaptureCallback listener,
            ImageReader.OnImageAvailableListener readerListener,
            OneShotPreviewFrameListener previewShotListener, Handler handler,
            boolean skipCapturingFlag, int shutteType) {
        return capture(request, listener, readerListener, previewShotListener, handler,
                        skipCapturingFlag, shutteType, null);
    }

    /**
     * Issues one capture on the calling thread. It returns false without touching capture state
     * when the module is not open or there is no session, and true once the request is handed to
     * the session; results then arrive on the handler.
     */
    public boolean capture(
            CaptureRequest request, CameraCaptureSession.CaptureCallback listener,
            ImageReader.OnImageAvailableListener readerListener,
            OneShotPreviewFrameListener previewShotListener, Handler handler,
            boolean skipCapturingFlag, int shutteType,
            ImageReader.OnImageAvailableListener tuningListener) {
        if (!mRequester.isOpened()) {
            LogUtil.w(TAG, "capture: skipped module paused or mode closed");
            return false;
        }
        CameraCaptureSession session = mReference.getCameraCaptureSession();
        if (session == null) {
            LogUtil.w(TAG, "capture: skipped cause session==null");
            return false;
        }
        // Marks capture as started before any request is sent; every exception path below calls
        // onCaptureFail so that state is cleared again.
        onCaptureStart(skipCapturingFlag);
        try {
            CaptureCallbackWrapper wrapper = new CaptureCallbackWrapper(listener,
                    readerListener, previewShotListener, handler, shutteType, tuningListener);
            // The wrapper replaces any earlier listener on the main reader, so this capture's
            // images go through the wrapper's completion tracking.
            getImageReader().setOnImageAvailableListener(wrapper, handler);
            // The tuning reader is wired only when it exists and the caller gave a tuning
            // listener; otherwise the wrapper's checkEnd does not wait for a tuning image.
            if (mTuningImageReader != null && tuningListener != null) {
                mTuningImageReader.get().setOnImageAvailableListener(wrapper, handler);
            }
            // Reprocess requests get neither an immediate nor a delayed shutter from the wrapper.
            if (!request.isReprocess()) {
                // A ZSL request uses a frame that was already captured, so the shutter fires now;
                // any other request waits for the first onCaptureStarted, where
                // setDelayShutter(true) makes the wrapper fire it.
                if (request.get(CaptureRequest.CONTROL_ENABLE_ZSL)) {
                    wrapper.onShutter(shutteType);
                } else {
                    wrapper.setDelayShutter(true);
                }
            }
            session.capture(request, wrapper, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            LogUtil.e(TAG, "capture: ", e);
            onCaptureFail();
            return false;
        }
        return true;
    }

    /**********************use extend capture     *************************/
    public boolean captureEx(
            CaptureRequest request, CameraCaptureSession.CaptureCallback listener,
            OnImageAvailableListener readerListener,
            OneShotPreviewFrameListener previewShotListener, Handler handler) {
        return captureEx(request, listener, readerListener, previewShotListener, handler, false);
    }

    public boolean captureEx(
            CaptureRequest request, CameraCaptureSession.CaptureCallback listener,
            OnImageAvailableListener readerListener,
            OneShotPreviewFrameListener previewShotListener, Handler handler,
            boolean skipCapturingFlag) {
        return captureEx(request, listener, readerListener,
                previewShotListener, handler, skipCapturingFlag, 0);
    }

    public boolean captureEx(
            CaptureRequest request, CameraCaptureSession.CaptureCallback listener,
            OnImageAvailableListener readerListener,
            OneShotPreviewFrameListener previewShotListener, Handler handler,
            boolean skipCapturingFlag, int shutteType) {
        return captureEx(request, listener, readerListener,
                previewShotListener, handler, skipCapturingFlag, shutteType, null);
    }

    /**
     * Checks, shutter choice and failure handling match the capture overload with a tuning
     * listener; only the listener interface differs.
     */
    public boolean captureEx(
            CaptureRequest request, CameraCaptureSession.CaptureCallback listener,
            OnImageAvailableListener readerListener,
            OneShotPreviewFrameListener previewShotListener, Handler handler,
            boolean skipCapturingFlag, int shutteType,
            OnImageAvailableListener tuningListener) {
        if (!mRequester.isOpened()) {
            LogUtil.w(TAG, "capture: skipped module paused or mode closed");
            return false;
        }
        CameraCaptureSession session = mReference.getCameraCaptureSession();
        if (session == null) {
            LogUtil.w(TAG, "capture: skipped cause session==null");
            return false;
        }
        onCaptureStart(skipCapturingFlag);
        try {
            CaptureCallbackWrapper wrapper = new CaptureCallbackWrapper(listener,
                    readerListener, previewShotListener, handler, shutteType, tuningListener);
            getImageReader().setOnImageAvailableListener(wrapper ,handler);
            if (mTuningImageReader != null && tuningListener != null) {
                mTuningImageReader.get().setOnImageAvailableListener(wrapper, handler);
            }
            if (!request.isReprocess()) {
                if (request.get(CaptureRequest.CONTROL_ENABLE_ZSL)) {
                    wrapper.onShutter(shutteType);
                } else {
                    wrapper.setDelayShutter(true);
                }
            }
            session.capture(request,wrapper, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            LogUtil.e(TAG, "capture: ", e);
            onCaptureFail();
            return false;
        }
        return true;
    }

    /**
     * Delegates to {@link #captureBurstEx}; maxImageNum is not used.
     */
    public boolean captureBurstMMF(List<CaptureRequest> request, CameraCaptureSession.CaptureCallback listener,
                                   OnImageAvailableListener readerListener,
                                   OneShotPreviewFrameListener previewShotListener, int maxImageNum, Handler handler) {
       return captureBurstEx(request, listener,readerListener,previewShotListener,handler);
    }

    /**
     * Defaults: no skipping of the capture-condition update, shutter type 0, no tuning listener.
     */
    public boolean captureBurst(List<CaptureRequest> request, CameraCaptureSession.CaptureCallback listener,
                                ImageReader.OnImageAvailableListener readerListener,
                                OneShotPreviewFrameListener previewShotListener, Handler handler) {
        return captureBurst(request, listener, readerListener, previewShotListener, handler, false);
    }

    public boolean captureBurst(List<CaptureRequest> request, CameraCaptureSession.CaptureCallback listener,
                                ImageReader.OnImageAvailableListener readerListener,
                                OneShotPreviewFrameListener previewShotListener, Handler handler,
                                boolean skipCapturingFlag) {
        return captureBurst(request, listener, readerListener, previewShotListener, handler,
                            skipCapturingFlag, 0);
    }

    public boolean captureBurst(List<CaptureRequest> request, CameraCaptureSession.CaptureCallback listener,
                                ImageReader.OnImageAvailableListener readerListener,
                                OneShotPreviewFrameListener previewShotListener, Handler handler,
                                boolean skipCapturingFlag, int shutterType) {
        return captureBurst(request, listener, readerListener, previewShotListener, handler,
                skipCapturingFlag, shutterType, null);
    }

    /**
     * Queues the burst on the module executor and returns true as soon as it is queued. Failures
     * found later, such as the module closing meanwhile, reach the caller only through
     * onCaptureFail.
     */
    public boolean captureBurst(List<CaptureRequest> request, CameraCaptureSession.CaptureCallback listener,
                                ImageReader.OnImageAvailableListener readerListener,
                                OneShotPreviewFrameListener previewShotListener, Handler handler,
                                boolean skipCapturingFlag, int shutterType,
                                ImageReader.OnImageAvailableListener tuningListener) {
        if (!mRequester.isOpened()) {
            return false;
        }
        onCaptureStart(skipCapturingFlag);
        mRequester.submitToModuleExecutor(new ParamsCommand(){
            @Override
            public void execute(Object... params) {
                // The module may close between queueing and running, so the open check is repeated
                // on the executor thread.
                if (!mRequester.isOpened()) {
                    onCaptureFail();
                    return;
                }
                try {
                    CameraCaptureSession session = mReference.getCameraCaptureSession();
                    // The wrapper is told the burst size so that it calls onCaptureEnd only after
                    // that many results and images.
                    CaptureCallbackWrapper wrapper = new CaptureBurstCallbackWrapper(
                            listener, readerListener, previewShotListener, handler,
                            request.size(), shutterType, tuningListener);
                    getImageReader().setOnImageAvailableListener(wrapper, handler);
                    if (mTuningImageReader != null && tuningListener != null) {
                        mTuningImageReader.get().setOnImageAvailableListener(wrapper, handler);
                    }
                    // The shutter fires now only if every request in the burst is ZSL. Example:
                    // three requests with one non-ZSL request delay the shutter to the first
                    // onCaptureStarted.
                    if (request.stream().allMatch(r -> r.get(CaptureRequest.CONTROL_ENABLE_ZSL))) {
                        wrapper.onShutter(shutterType);
                    } else {
                        wrapper.setDelayShutter(true);
                    }
                    session.captureBurst(request, wrapper, handler);
                } catch (CameraAccessException | IllegalStateException e) {
                    LogUtil.e(TAG, "capture: ", e);
                    onCaptureFail();
                }
            }
        });
        return true;
    }

    /********************** support captureEx in burst mode****************/
    public boolean captureBurstEx(List<CaptureRequest> request, CameraCaptureSession.CaptureCallback listener,
                            OnImageAvailableListener readerListener,
                            OneShotPreviewFrameListener previewShotListener, Handler handler) {
        return captureBurstEx(request, listener, readerListener, previewShotListener, handler, false);
    }

    public boolean captureBurstEx(List<CaptureRequest> request, CameraCaptureSession.CaptureCallback listener,
                                OnImageAvailableListener readerListener,
                                OneShotPreviewFrameListener previewShotListener, Handler handler,
                                boolean skipCapturingFlag) {
        return captureBurstEx(request, listener, readerListener, previewShotListener,
                                handler, skipCapturingFlag, 0);
    }

    public boolean captureBurstEx(List<CaptureRequest> request, CameraCaptureSession.CaptureCallback listener,
                                OnImageAvailableListener readerListener,
                                OneShotPreviewFrameListener previewShotListener, Handler handler,
                                boolean skipCapturingFlag, int shutterType) {
        return captureBurstEx(request, listener, readerListener, previewShotListener,
                                handler, skipCapturingFlag, shutterType, null);
    }

    /**
     * Passes a sessionType of 1 to the full captureBurstEx overload.
     */
    public boolean captureBurstEx(List<CaptureRequest> request, CameraCaptureSession.CaptureCallback listener,
                                OnImageAvailableListener readerListener,
                                OneShotPreviewFrameListener previewShotListener, Handler handler,
                                boolean skipCapturingFlag, int shutterType,
                                OnImageAvailableListener tuningListener) {
        return captureBurstEx(request, listener, readerListener, previewShotListener, 1,
                handler, skipCapturingFlag, shutterType, tuningListener);
    }

    /**
     * Like captureBurst, but it uses the extended listener interface, checks for a null session
     * itself and turns any exception into onCaptureFail.
     */
    public boolean captureBurstEx(List<CaptureRequest> request, CameraCaptureSession.CaptureCallback listener,
                                OnImageAvailableListener readerListener,
                                OneShotPreviewFrameListener previewShotListener, int sessionType,
                                Handler handler,
                                boolean skipCapturingFlag, int shutterType,
                                OnImageAvailableListener tuningListener) {
        if (!mRequester.isOpened()) {
            return false;
        }
        onCaptureStart(skipCapturingFlag);
        mRequester.submitToModuleExecutor(new ParamsCommand(){
            @Override
            public void execute(Object... params) {
                if (!mRequester.isOpened()) {
                    onCaptureFail();
                    return;
                }
                try {
                    CameraCaptureSession session = mReference.getCameraCaptureSession();
                    // This path calls onCaptureFail, so the capturing state set by onCaptureStart
                    // is cleared.
                    if (session == null) {
                        LogUtil.e(TAG, "session is null");
                        onCaptureFail();
                        return;
                    }
                    CaptureCallbackWrapper wrapper = new CaptureBurstCallbackWrapper(
                            listener, readerListener, previewShotListener, handler,
                            request.size(), shutterType, tuningListener);
                    getImageReader().setOnImageAvailableListener(wrapper, handler);
                    if (mTuningImageReader != null && tuningListener != null) {
                        mTuningImageReader.get().setOnImageAvailableListener(wrapper, handler);
                    }
                    if (request.stream().allMatch(r -> r.get(CaptureRequest.CONTROL_ENABLE_ZSL))) {
                        wrapper.onShutter(shutterType);
                    } else {
                        wrapper.setDelayShutter(true);
                    }
                    session.captureBurst(request, wrapper, handler);
                } catch (Exception e) {
                    LogUtil.e(TAG, "capture: ", e);
                    onCaptureFail();
                }
            }
        });
        return true;
    }

    /**
     * Same as the six-argument form with no skipping of the capture-condition update and shutter
     * type 0.
     */
    public boolean capture(CaptureRequest request, CaptureCallbackEx listener, Handler handler, boolean fastThunbmail) {
        return capture(request, listener, handler, fastThunbmail, false, 0);
    }

    /**
     * Captures one frame and hands the TotalCaptureResult, the Image and an optional quarter-scale
     * thumbnail to CaptureCallbackEx once both the result and the image are in. The work runs on
     * the module executor; the return value only says whether it was queued.
     */
    public boolean capture(CaptureRequest request, CaptureCallbackEx listener,
                           Handler handler, boolean fastThumbnail, boolean skipCapturingFlag,
                           int shutterType) {
        if (!mRequester.isOpened()) {
            return false;
        }
        onCaptureStart(skipCapturingFlag);
        mRequester.submitToModuleExecutor(new ParamsCommand(){
            @Override
            public void execute(Object... params) {
                if (!mRequester.isOpened()) {
                    onCaptureFail();
                    return;
                }
                // One-element arrays let the anonymous callbacks below share and write these
                // slots, since captured locals must be effectively final.
                final TotalCaptureResult[] resultRef = new TotalCaptureResult[1];
                final Image[] imageRef = new Image[1];
                final FutureTask[] thumbTask = new FutureTask[1];
                OneShotPreviewFrameListener previewShotListener = null;
                // With fastThumbnail, the thumbnail comes from the one-shot preview frame that the
                // wrapper registers at shutter time, not from the captured image.
                if (fastThumbnail) {
                    // The rotation is read once here, so a later orientation change does not
                    // affect this capture's thumbnail.
                    final int rotation = getThumbRotation();
                    final ByteToBitmapCall thumbCall = new ByteToBitmapCall();
                    thumbTask[0] = new FutureTask<>(thumbCall);
                    previewShotListener = new OneShotPreviewFrameListener() {
                        @Override
                        public void onOneShotPreviewFrameData(ByteBuffer buffer, int width, int height) {
                            // A frame with no buffer or a zero size is dropped, so the task never
                            // runs and handleCaptureResult waits its full 1000 ms timeout, then
                            // passes a null thumbnail.
                            if (buffer == null || width == 0 || height == 0) return;
                            thumbCall.setBuffer(buffer, width, height);
                            thumbCall.setRotation(rotation);
                            // The conversion runs on the context work thread; handleCaptureResult
                            // reads its Bitmap through the same FutureTask.
                            mRequester.postEventToContextWorkThread(thumbTask[0]);
                        }
                    };
                }
                CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        // The result and the image can arrive in either order; each callback
                        // stores its part and calls handleCaptureResult, which acts only once both
                        // are present.
                        resultRef[0] = result;
                        handleCaptureResult(resultRef, imageRef, thumbTask, listener);
                    }
                };
                ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        // The latest image is handed on to the listener and is not closed here.
                        imageRef[0] = reader.acquireLatestImage();
                        handleCaptureResult(resultRef, imageRef, thumbTask, listener);
                    }
                };
                try {
                    CameraCaptureSession session = mReference.getCameraCaptureSession();
                    // The wrapper still does the shutter and end tracking; the local callbacks
                    // above only gather data for CaptureCallbackEx.
                    CaptureCallbackWrapper wrapper = new CaptureCallbackWrapper(captureCallback,
                            onImageAvailableListener, previewShotListener, handler, shutterType);
                    getImageReader().setOnImageAvailableListener(wrapper, handler);
                    // Only ZSL requests get an immediate shutter in this path. Other requests get
                    // a delayed shutter.
                    if (request.get(CaptureRequest.CONTROL_ENABLE_ZSL)) {
                        wrapper.onShutter(shutterType);
                    } else {
                        wrapper.setDelayShutter(true);
                    }
                    session.capture(request, wrapper, handler);
                } catch (CameraAccessException | IllegalStateException e) {
                    LogUtil.e(TAG, "capture: ", e);
                    onCaptureFail();
                }
            }
        });
        return true;
    }

    /**
     * Called once from the result callback and once from the image callback; with one of each,
     * only the later call sees both and runs the listener. It may block the handler thread for up
     * to 1000 ms while the thumbnail finishes.
     */
    private void handleCaptureResult(TotalCaptureResult[] resultRef,
                                     Image[] imageRef,
                                     FutureTask[] thumbTask,
                                     CaptureCallbackEx listener) {
        if (isDataReady(resultRef[0], imageRef[0])) {
            Bitmap thumb = null;
            if (thumbTask[0] != null) {
                try {
                    // A timeout, interruption or failure in the thumbnail task is logged and the
                    // listener still runs, with a null Bitmap.
                    thumb = (Bitmap) thumbTask[0].get(
                                1000, TimeUnit.MILLISECONDS);
                } catch (ExecutionException | InterruptedException | TimeoutException e) {
                    LogUtil.e(TAG, "thumbTask: ", e);
                }
            }
            listener.onCaptureComplete(resultRef[0], imageRef[0], thumb);
        }
    }

    /**
     * Same as the six-argument form with no skipping of the capture-condition update and shutter
     * type 0.
     */
    public boolean captureBurst(List<CaptureRequest> requests, CaptureBurstCallback listener, Handler handler, boolean fastThumbnail) {
        return captureBurst(requests, listener, handler, fastThumbnail, false, 0);
    }

    /**
     * Burst form of the CaptureCallbackEx capture: it collects one result and one image per
     * request and calls CaptureBurstCallback once, with a single shared thumbnail taken from the
     * first preview frame after the shutter.
     */
    public boolean captureBurst(List<CaptureRequest> requests, CaptureBurstCallback listener,
                                Handler handler, boolean fastThumbnail,
                                boolean skipCapturingFlag, int shutterType) {
        if (!mRequester.isOpened()) {
            return false;
        }
        onCaptureStart(skipCapturingFlag);
        mRequester.submitToModuleExecutor(new ParamsCommand(){
            @Override
            public void execute(Object... params) {
                if (!mRequester.isOpened()) {
                    onCaptureFail();
                    return;
                }
                // Unlike captureBurst above, a missing session is reported through onCaptureFail
                // instead of being left to an exception.
                CameraCaptureSession session = mReference.getCameraCaptureSession();
                if (session == null) {
                    onCaptureFail();
                    return;
                }
                // Both lists are only added to from this burst's callbacks on the handler, and are
                // passed to the listener as they are.
                final List<TotalCaptureResult> results = new ArrayList<>();
                final List<Image> images = new ArrayList<>();
                final FutureTask[] thumbTask = new FutureTask[1];
                // The number of results and images that must arrive before the listener runs.
                final int count = requests.size();
                OneShotPreviewFrameListener previewShotListener = null;
                if (fastThumbnail) {
                    final int rotation = getThumbRotation();
                    final ByteToBitmapCall thumbCall = new ByteToBitmapCall();
                    thumbTask[0] = new FutureTask<>(thumbCall);
                    previewShotListener = new OneShotPreviewFrameListener() {
                        @Override
                        public void onOneShotPreviewFrameData(ByteBuffer buffer, int width, int height) {
                            if (buffer == null || width == 0 || height == 0) return;
                            thumbCall.setBuffer(buffer, width, height);
                            thumbCall.setRotation(rotation);
                            mRequester.postEventToContextWorkThread(thumbTask[0]);
                        }
                    };
                }
                CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        results.add(result);
                        handleCaptureBurstResult(count, results, images, thumbTask, listener);
                    }
                };
                ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        // acquireNextImage keeps every queued frame of the burst;
                        // acquireLatestImage would close older queued images and lose burst
                        // frames.
                        Image image = reader.acquireNextImage();
                        images.add(image);
                        handleCaptureBurstResult(count, results, images, thumbTask, listener);
                    }
                };
                // The wrapper counts results and images on its own for onCaptureEnd, apart from
                // the lists that feed the listener.
                CaptureBurstCallbackWrapper wrapper = new CaptureBurstCallbackWrapper(captureCallback,
                        onImageAvailableListener, previewShotListener, handler, requests.size(), shutterType);
                getImageReader().setOnImageAvailableListener(wrapper, handler);
                if (requests.stream().allMatch(r -> r.get(CaptureRequest.CONTROL_ENABLE_ZSL))) {
                    wrapper.onShutter(shutterType);
                } else {
                    wrapper.setDelayShutter(true);
                }
                try {
                    session.captureBurst(requests, wrapper, handler);
                } catch (CameraAccessException | IllegalStateException e) {
                    LogUtil.e(TAG, "capture: ", e);
                    onCaptureFail();
                }
            }
        });
        return true;
    }

    private int getThumbRotation() {
        // Only the exact value "on" turns mirroring on; any other value, including null, leaves it
        // off.
        String mirror = mRequester.getPreferenceValueForKey("pref_capture_mirror_key");
        boolean mirrorEnable = "on".equals(mirror);
        int orientation = mReference.getSettingProxy().getDisplayOrientation();
        // unmirrored front camera frames need the opposite landscape rotation
        if (mRequester.isFrontCam() && !mirrorEnable) {
            // Example: front camera with mirroring off, orientation 90 becomes 270 and 270 becomes
            // 90; 0 and 180, and any back-camera value, stay as they are.
            if (90 == orientation) {
                orientation += 180;
            } else if (270 == orientation) {
                orientation -= 180;
            }
        }
        return orientation;
    }

    /**
     * Runs the burst listener from whichever callback brings both lists to count. Example: with
     * count 3, after three results and two images, the third image's call is the one that fires.
     * The thumbnail wait is the same 1000 ms as in the single-capture path.
     */
    private void handleCaptureBurstResult(int count,
                                          List<TotalCaptureResult> results,
                                          List<Image> images,
                                          FutureTask[] thumbTask,
                                          CaptureBurstCallback listener) {
        if (isDataReady(count, results, images)) {
            Bitmap thumb = null;
            if (thumbTask[0] != null) {
                try {
                    thumb = (Bitmap) thumbTask[0].get(
                            1000, TimeUnit.MILLISECONDS);
                } catch (ExecutionException | InterruptedException | TimeoutException e) {
                    LogUtil.e(TAG, "thumbTask: ", e);
                }
            }
            listener.onCaptureBurstComplete(results, images, thumb);
        }
    }

    /**
     * A burst is ready when the number of results and the number of images both equal the number
     * of requests.
     */
    private boolean isDataReady(int count,
                                List<TotalCaptureResult> results,
                                List<Image> images) {
        return results.size() == count && images.size() == count;
    }

    /**
     * A single capture is ready once both the result and the image have been stored.
     */
    private boolean isDataReady(TotalCaptureResult result, Image image) {
        return result != null && image != null;
    }

    /**
     * Always returns true. When the intercept callback takes the start, mCapturing, the requester
     * notice and the capture-condition update are all skipped.
     */
    public boolean onCaptureStart(boolean skipCapturingFlag) {
        LogUtil.i(TAG, "onCaptureStart: " + skipCapturingFlag);
        if (mInterceptCaptureCallback != null
                && mInterceptCaptureCallback.onCaptureStart()) {
            return true;
        }
        setCapturing(true);
        mRequester.onImageCaptureStart();
        // skipCapturingFlag only stops the capture condition being set to true; onCaptureEnd and
        // onCaptureFail always set it back to false.
        if (!skipCapturingFlag) {
            mRequester.updateCaptureCondition(true);
        }
        return true;
    }

    /**
     * Reached from the wrappers' checkEnd once all expected data has arrived; an intercept
     * callback that returns true leaves mCapturing and the requester untouched.
     */
    public void onCaptureEnd() {
        LogUtil.i(TAG, "onCaptureEnd: ");
        if (mInterceptCaptureCallback != null
                && mInterceptCaptureCallback.onCaptureEnd()) {
            return;
        }
        setCapturing(false);
        mRequester.onImageCaptureEnd();
        mRequester.updateCaptureCondition(false);
    }

    /**
     * Called from every error path, including each onCaptureFailed from the camera; it clears
     * mCapturing and tells the requester, unless intercepted.
     */
    protected void onCaptureFail() {
        LogUtil.i(TAG, "onCaptureFail: ");
        if (mInterceptCaptureCallback != null
                && mInterceptCaptureCallback.onCaptureFail()) {
            return;
        }
        setCapturing(false);
        mRequester.onImageCaptureFail();
        mRequester.updateCaptureCondition(false);
    }

    /**
     * Pass null to go back to the default handling for every event.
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

    public abstract Size getPictureSize();

    protected abstract int getFormat();

    protected abstract int getMaxImages();

    protected int getCaptureOrientation() {
        return mRequester.getCaptureOrientation();
    }

    /**
     * Each method returns true when it has handled the event itself; onCaptureStart's result also
     * decides whether ImageCapture.onCaptureStart changes any state.
     */
    public interface InterceptCaptureCallback {
        boolean onShutter();
        boolean onCaptureStart();
        boolean onCaptureEnd();
        boolean onCaptureFail();
    }

    /**
     * Serves as both the session CaptureCallback and the ImageReader listener for one capture. It
     * forwards every event to the caller's objects, fires the shutter and calls onCaptureEnd once
     * the result, the main image and, if expected, the tuning image have all arrived.
     */
    protected class CaptureCallbackWrapper extends
            CameraCaptureSession.CaptureCallback implements
            ImageReader.OnImageAvailableListener{
        CameraCaptureSession.CaptureCallback mCallback;
        protected ImageReader.OnImageAvailableListener mListener;
        protected OnImageAvailableListener mListenerEx;
        OneShotPreviewFrameListener mPreviewShotListener;
        /**
         * Weakly held; if the Handler has been collected by shutter time, the one-shot preview
         * listener is not registered.
         */
        WeakReference<Handler> mHandler;
        /**
         * Set by onCaptureCompleted; checkEnd needs it together with mImageAvailable.
         */
        boolean mCaptureResultReceived;
        boolean mImageAvailable;
        protected ImageReader.OnImageAvailableListener mTuningListener;
        protected OnImageAvailableListener mTuningListenerEx;
        /**
         * Only waited for when a tuning reader exists and a tuning listener was given.
         */
        protected boolean mTuningImageAvailable;
        /**
         * Set before a non-ZSL capture is sent; the first onCaptureStarted fires the shutter and
         * clears it.
         */
        private boolean mShutterDelayed;
        /**
         * Both stay -1 until onCaptureStarted reports the sensor timestamp and frame number.
         */
        long  mTimestamp = -1;
        long  mFrameNumber = -1;
        protected int mShutterType;

        /**
         * Exactly one of listener and listenerEx is expected to be non-null; the public
         * constructors pass null for the other.
         */
        private CaptureCallbackWrapper(CameraCaptureSession.CaptureCallback callback,
                                       ImageReader.OnImageAvailableListener listener, OnImageAvailableListener listenerEx,
                                       OneShotPreviewFrameListener previewShotListener, Handler handler, int shutterType) {
            mCallback = callback;
            mListener = listener;
            mListenerEx = listenerEx;
            mPreviewShotListener = previewShotListener;
            mHandler = new WeakReference<>(handler);
            mShutterType = shutterType;

        }

        public CaptureCallbackWrapper (CameraCaptureSession.CaptureCallback callback,
                                       ImageReader.OnImageAvailableListener listener,
                                       OneShotPreviewFrameListener previewShotListener, Handler handler, int shutterType) {
            this(callback, listener, null, previewShotListener, handler, shutterType);
        }

        public CaptureCallbackWrapper (CameraCaptureSession.CaptureCallback callback,
                                       OnImageAvailableListener listenerEx,
                                       OneShotPreviewFrameListener previewShotListener, Handler handler, int shutterType) {
            this(callback, null, listenerEx, previewShotListener, handler, shutterType);
        }

        /**
         * Tuning form for the plain ImageReader listener; the extended tuning listener stays null.
         */
        public CaptureCallbackWrapper (CameraCaptureSession.CaptureCallback callback,
                                       ImageReader.OnImageAvailableListener listener,
                                       OneShotPreviewFrameListener previewShotListener, Handler handler,
                                       int shutterType,ImageReader.OnImageAvailableListener listenerTuning) {
            this(callback, listener, null, previewShotListener, handler, shutterType);
            this.mTuningListener = listenerTuning;
            this.mTuningListenerEx = null;
        }

        /**
         * Tuning form for the extended listener; the plain tuning listener stays null.
         */
        public CaptureCallbackWrapper (CameraCaptureSession.CaptureCallback callback,
                                       OnImageAvailableListener listenerEx,
                                       OneShotPreviewFrameListener previewShotListener, Handler handler,
                                       int shutterType,OnImageAvailableListener listenerTuning) {
            this(callback, null, listenerEx, previewShotListener, handler, shutterType);
            this.mTuningListener = null;
            this.mTuningListenerEx = listenerTuning;
        }


        /**
         * Registers the one-shot preview listener at shutter time, so the preview frame it gets
         * follows the shutter moment. The module output receives mShutterType from construction;
         * the argument is only logged.
         */
        public void onShutter(int shutterType) {
            LogUtil.i(TAG, "onShutter: " + shutterType);
            OneShotPreviewFrameListener listener = mPreviewShotListener;
            Handler handler = mHandler.get();
            if (listener != null && handler != null) {
                mReference.getModuleOutput().addOneShotPreviewFrameListener(listener,
                        listener.getScale(), listener.isFlipHorizontal(), listener.getRotation(), listener.getLabel(), handler);
            }
            // The module output's shutter is skipped when the intercept callback returns true.
            if (mInterceptCaptureCallback == null
                    || !mInterceptCaptureCallback.onShutter()) {
                mReference.getModuleOutput().onShutter(mShutterType);
            }
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            LogUtil.d(TAG, "onCaptureStarted: timestamp=" + timestamp + ",frameNumber=" + frameNumber);
            mTimestamp = timestamp;
            mFrameNumber = frameNumber;
            // Clearing the flag after firing means that later onCaptureStarted calls in a burst do
            // not fire the shutter again.
            if (mShutterDelayed) {
                onShutter(mShutterType);
                mShutterDelayed = false;
            }
            if (mCallback != null) {
                mCallback.onCaptureStarted(session, request, timestamp, frameNumber);
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            if (mCallback != null) {
                mCallback.onCaptureProgressed(session, request, partialResult);
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            LogUtil.d(TAG, "onCaptureCompleted: frameNumber=" + result.getFrameNumber());
            if (mCallback != null) {
                mCallback.onCaptureCompleted(session, request, result);
            }
            // The flag is set after the caller's callback has run, so that callback sees the data
            // before onCaptureEnd can be reached.
            mCaptureResultReceived = true;
            checkEnd();
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {

            LogUtil.w(TAG, "onCaptureFailed: imageCaptured=" + failure.wasImageCaptured() + ",seqId=" + failure.getSequenceId() +
                    ",fn=" + failure.getFrameNumber() + ",reason" + failure.getReason());
            if (mCallback != null) {
                mCallback.onCaptureFailed(session, request, failure);
            }
            // Every failed frame calls onCaptureFail, so a burst with two failed frames reports
            // failure twice.
            onCaptureFail();
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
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
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            LogUtil.d(TAG, "onCaptureBufferLost: frameNumber=" + frameNumber);
            if (mCallback != null) {
                mCallback.onCaptureBufferLost(session, request, target, frameNumber);
            }

        }

        /**
         * Sends the main reader's images to the main listener and the tuning reader's images to
         * the tuning listener. A reader with no matching listener has its latest image taken and
         * closed, and both image flags are set, so the capture can still finish.
         */
        @Override
        public void onImageAvailable(ImageReader reader) {
            LogUtil.d(TAG, "onImageAvailable: ");
            if (mImageReader != null && mImageReader.get() == reader
                    && (mListener != null || mListenerEx != null)) {
                mImageAvailable = true;
                if (mListener != null) {
                    mListener.onImageAvailable(reader);
                } else {
                    // The extended listener gets the wrapper object and type 0, not the bare
                    // reader.
                    mListenerEx.onImageAvailable(mImageReader, 0);
                }
                checkEnd();
            } else if (mTuningImageReader != null && mTuningImageReader.get() == reader
                    && (mTuningListener != null || mTuningListenerEx != null)) {
                mTuningImageAvailable = true;
                if (mTuningListener != null) {
                    mTuningListener.onImageAvailable(reader);
                } else {
                    mTuningListenerEx.onImageAvailable(mTuningImageReader, 0);
                }
                checkEnd();
            } else {
                // Example: a capture with no image listener still frees its buffer here and
                // reaches onCaptureEnd once the result arrives.
                mImageAvailable = true;
                mTuningImageAvailable = true;
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    image.close();
                }
                checkEnd();
            }
        }

        /**
         * With a tuning reader and tuning listener, the end needs the result, the main image and
         * the tuning image; without them, the result and the main image are enough.
         */
        private void checkEnd() {
            boolean autoTuningImage =  mTuningImageReader != null && (mTuningListener != null || mTuningListenerEx != null);
            if (mCaptureResultReceived && mImageAvailable
                    && (!autoTuningImage || mTuningImageAvailable)) {
                onCaptureEnd();
            }
        }
        public void setDelayShutter(boolean shutter) {
            mShutterDelayed = shutter;
        }
    }

    /**
     * Counts results, main images and tuning images for a burst, calling onCaptureEnd only after
     * maxShotNum results and images and maxTuningNum tuning images.
     */
    protected class CaptureBurstCallbackWrapper extends CaptureCallbackWrapper {
        private int imageCount = 0, resultCount = 0;
        /**
         * By default a burst waits for one tuning image, whatever the number of shots.
         */
        private int tuningCount = 0, maxTuningNum = 1;
        private final int maxShotNum;

        public CaptureBurstCallbackWrapper(CameraCaptureSession.CaptureCallback callback,
                                           ImageReader.OnImageAvailableListener listener,
                                           OneShotPreviewFrameListener previewShotListener,
                                           Handler handler, int imageNumber, int shutterType) {
            super(callback, listener, previewShotListener, handler, shutterType);
            maxShotNum = imageNumber;
        }

        public CaptureBurstCallbackWrapper(CameraCaptureSession.CaptureCallback callback,
                                           ImageReader.OnImageAvailableListener listener,
                                           OneShotPreviewFrameListener previewShotListener,
                                           Handler handler, int imageNumber, int shutterType,
                                           ImageReader.OnImageAvailableListener listenerTuning) {
            super(callback, listener, previewShotListener, handler, shutterType, listenerTuning);
            maxShotNum = imageNumber;
        }

        public CaptureBurstCallbackWrapper(CameraCaptureSession.CaptureCallback callback,
                                           OnImageAvailableListener listenerEx,
                                           OneShotPreviewFrameListener previewShotListener,
                                           Handler handler, int imageNumber, int shutterType) {
            super(callback, listenerEx, previewShotListener, handler, shutterType);
            maxShotNum = imageNumber;
        }

        /**
         * Only this constructor sets maxTuningNum; the others keep the default of 1.
         */
        public CaptureBurstCallbackWrapper(CameraCaptureSession.CaptureCallback callback,
                                           OnImageAvailableListener listenerEx,
                                           OneShotPreviewFrameListener previewShotListener,
                                           Handler handler, int imageNumber, int maxTuningNum,
                                           int shutterType, OnImageAvailableListener tuningListenerEx) {
            super(callback, listenerEx, previewShotListener, handler, shutterType, tuningListenerEx);
            maxShotNum = imageNumber;
            this.maxTuningNum = maxTuningNum;
        }

        public CaptureBurstCallbackWrapper(CameraCaptureSession.CaptureCallback callback,
                                           OnImageAvailableListener listenerEx,
                                           OneShotPreviewFrameListener previewShotListener,
                                           Handler handler, int imageNumber, int shutterType,
                                           OnImageAvailableListener tuningListenerEx) {
            super(callback, listenerEx, previewShotListener, handler, shutterType, tuningListenerEx);
            maxShotNum = imageNumber;
        }

        /**
         * Same forwarding as the base class; the frame number is not logged here.
         */
        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            LogUtil.d(TAG, "onCaptureBufferLost: ");
            if (mCallback != null) {
                mCallback.onCaptureBufferLost(session, request, target, frameNumber);
            }
        }

        /**
         * Unlike the base class, it counts each result instead of setting a flag, so the end waits
         * for maxShotNum results.
         */
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            LogUtil.d(TAG, "onCaptureCompleted: frameNumber=" + result.getFrameNumber());
            if (mCallback != null) {
                mCallback.onCaptureCompleted(session, request, result);
            }
            resultCount++;
            checkEnd();
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            LogUtil.d(TAG, "onImageAvailable: ");
            // Set for every image; the burst checkEnd below reads the counters, not this flag.
            mImageAvailable = true;
            ImageReader.OnImageAvailableListener listener = mListener;
            OnImageAvailableListener listenerEx = mListenerEx;

            if (mImageReader != null && mImageReader.get() == reader
                    && (listener != null || listenerEx != null)) {
                if (listener != null) {
                    listener.onImageAvailable(reader);
                } else {
                    listenerEx.onImageAvailable(mImageReader, 0);
                }
                imageCount++;
            } else if(mTuningImageReader != null && mTuningImageReader.get() == reader
                    && (mTuningListener != null || mTuningListenerEx != null)){
                LogUtil.d(TAG, "onImageAvailable: tuning image available");
                if (mTuningListener != null) {
                    mTuningListener.onImageAvailable(reader);
                } else {
                    mTuningListenerEx.onImageAvailable(mTuningImageReader, 0);
                }
                tuningCount++;
            } else {
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    image.close();
                }
                tuningCount++;
                imageCount++;
            }
            checkEnd();
        }

        /**
         * Example: with maxShotNum 3 and a tuning listener, the end needs resultCount of 3 or
         * more, imageCount of 3 or more and tuningCount of at least maxTuningNum, which defaults
         * to 1.
         */
        private void checkEnd() {
            boolean autoTuningImage = mTuningImageReader != null
                    && (mTuningListener != null || mTuningListenerEx != null);
            if (resultCount >= maxShotNum && imageCount >= maxShotNum
                    && (!autoTuningImage || tuningCount >= maxTuningNum)) {
                ImageCapture.this.onCaptureEnd();
            }
        }
    }



    /**
     * Targets the main reader and sets auto mode and JPEG orientation before the requester's
     * preferences and features are applied, so those later steps can override these keys.
     */
    public void configCaptureRequestBuilder(CaptureRequest.Builder builder) {
        builder.addTarget(getImageReader().getSurface());
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.JPEG_ORIENTATION, getCaptureOrientation());
        mRequester.applyPrefValueToCaptureRequestBuilder(builder, CameraDevice.TEMPLATE_STILL_CAPTURE);
        mRequester.configCaptureRequestViaFeatures(null, builder);
    }


    /**
     * The buffer, size and rotation are set on the preview-frame thread just before the task is
     * posted; call then runs on the context work thread.
     */
    private static class ByteToBitmapCall implements Callable<Bitmap> {
        private ByteBuffer mBuffer;
        private int mWidth;
        private int mHeight;
        private int mRotation;

        public void setBuffer(ByteBuffer buffer, int width, int height) {
            this.mBuffer = buffer;
            this.mWidth = width;
            this.mHeight = height;
        }

        public void setRotation(int rotation) {
            mRotation = rotation;
        }

        @Override
        public Bitmap call() throws Exception {
            // Reads the buffer as ARGB_8888, 4 bytes per pixel, so it must hold at least width
            // times height times 4 bytes or copyPixelsFromBuffer throws.
            Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            // copyPixelsFromBuffer reads from the buffer's current position, so the position is
            // reset to read from the start.
            mBuffer.position(0);
            bitmap.copyPixelsFromBuffer(mBuffer);
            Matrix matrix = new Matrix();
            matrix.postRotate(mRotation);
            // Rotation is applied first, then a quarter scale. Example: a 1440x1080 frame rotated
            // 90 gives a bitmap of about 270x360.
            matrix.postScale(0.25f,0.25f);
            Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            // createBitmap can hand back its source; the full-size bitmap is recycled only when a
            // new one was made, so the returned bitmap is never recycled.
            if (bmp != bitmap) {
                bitmap.recycle();
            }
            LogUtil.d(TAG, "onOneShotPreviewFrameData: thumbnail=" + bmp +
                    ", thread=" + Thread.currentThread());
            return bmp;
        }
    }

    /**
     * On isMTK, requires a configured tuning reader and adds its surface and the tuning request
     * key as well as the main target. On other platforms only the main reader is targeted and no
     * tuning key is set.
     */
    public void configCaptureRequestBuilderWithTuningImage(CaptureRequest.Builder captureBuilder) {
        if (ProductConfig.isMTK && (!mNeedTuningImage || mTuningImageReader == null)) {
            throw new IllegalStateException("need configure tuning image first. current isQcom:" + ProductConfig.isQCOM + " isMtk:" + ProductConfig.isMTK + " cpuName:" + ProductConfig.sCpuName);
        }
        captureBuilder.addTarget(getImageReader().getSurface());
        if (ProductConfig.isMTK) {
            captureBuilder.addTarget(getTuningImageSurface());
            int captureReq = -1;
            // YuvImageCapture uses request value 2 and RawImageCapture value 1; any other subclass
            // throws instead of sending a request without a tuning type.
            if (this instanceof YuvImageCapture) {
                captureReq = 2;
            } else if (this instanceof RawImageCapture) {
                captureReq = 1;
            } else {
                throw new IllegalStateException(
                        this.getClass().getSimpleName() + " can not capture tuning image");
            }
            LogUtil.i(TAG, "captureBuilder set com.mediatek.control.capture.ispTuningRequest: " + captureReq);
            // The request value is set as a byte.
            captureBuilder.set(SettingCharacteristics.MTK_ISP_META_CAPTURE_REQUEST_KEY, (byte) (captureReq));
        }
        // These keys are set before the requester's preference and feature steps, so those steps
        // may override them.
        captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getCaptureOrientation());
        mRequester.applyPrefValueToCaptureRequestBuilder(captureBuilder, CameraDevice.TEMPLATE_STILL_CAPTURE);
        mRequester.configCaptureRequestViaFeatures(null, captureBuilder);
    }


    /**
     * Targets the preview surface as well as the main reader. JPEG orientation is set last here,
     * after the preference and feature steps, so its value is the one that stays.
     */
    public void configCaptureRequestBuildWithPreviewSurface(CaptureRequest.Builder requestBuilder,
                                                            Surface previewSurface) {
        requestBuilder.addTarget(getImageReader().getSurface());
        requestBuilder.addTarget(previewSurface);
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        mRequester.applyPrefValueToCaptureRequestBuilder(requestBuilder, CameraDevice.TEMPLATE_STILL_CAPTURE);
        mRequester.configCaptureRequestViaFeatures(null, requestBuilder);
        requestBuilder.set(CaptureRequest.JPEG_ORIENTATION, getCaptureOrientation());
    }

    /**
     * Sets the caller's listener directly on the main reader, with no wrapper, so nothing in this
     * class tracks the end or fires the shutter for captures built this way; JPEG orientation is
     * set last.
     */
    public void configCaptureRequestBuilder(CaptureRequest.Builder builder,
                                            ImageReader.OnImageAvailableListener listener, Handler handler) {
        final ImageReader reader = getImageReader();
        reader.setOnImageAvailableListener(listener, handler);
        builder.addTarget(reader.getSurface());
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        mRequester.applyPrefValueToCaptureRequestBuilder(builder, CameraDevice.TEMPLATE_STILL_CAPTURE);
        mRequester.configCaptureRequestViaFeatures(null, builder);
        builder.set(CaptureRequest.JPEG_ORIENTATION, getCaptureOrientation());
    }

    /**
     * Returns null when the camera device refuses the request, so callers need to check the
     * result.
     */
    protected CaptureRequest.Builder createCaptureRequestBuilder() {
        CaptureRequest.Builder builder = null;
        try {
            builder = mReference.getCameraDevice()
                    .createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "createCaptureRequestBuild: ", e);
        }
        return builder;
    }

    /**
     * Throws a NullPointerException before configOutputStream has run or after release, since
     * mImageReader is null then.
     */
    public ImageReader getImageReader() {
        return mImageReader.get();
    }

    public ImageReaderReference getImageReaderRef() {
        return mImageReader;
    }

    public ImageReaderReference getTuningImageReaderRef() {
        return mTuningImageReader;
    }

    /**
     * Frees both readers' unused buffers, decrements each wrapper and clears both fields; the next
     * configImageReader then always makes a new main reader.
     */
    @Override
    public void release() {
        LogUtil.d(TAG, "release: ");
        if (mImageReader != null) {
            mImageReader.discardFreeBuffers();
            mImageReader.decrement();
            mImageReader = null;
        }
        if (mTuningImageReader != null) {
            mTuningImageReader.discardFreeBuffers();
            mTuningImageReader.decrement();
            mTuningImageReader = null;
        }
    }

    /**
     * Throws unless a tuning stream was requested on an isMTK device and configTuningImageReader
     * has created the reader.
     */
    public Surface getTuningImageSurface() {
        if (!mNeedTuningImage || mTuningImageReader == null) {
            throw new IllegalStateException("need configure tuning image first. current isQcom:" + ProductConfig.isQCOM + " isMtk:" + ProductConfig.isMTK + " cpuName:" + ProductConfig.sCpuName);
        }
        return mTuningImageReader.get().getSurface();
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public boolean isMute() {
        return mMute;
    }

    /**
     * Frees unused buffers but keeps both readers and their fields, unlike release.
     */
    public void discardFreeBuffers() {

        if (mImageReader != null) {
            mImageReader.discardFreeBuffers();
        }
        if (mTuningImageReader != null) {
            mTuningImageReader.discardFreeBuffers();
        }
    }

    /**
     * Receives one single-capture result, its Image and the thumbnail, or null when fastThumbnail
     * was off or the thumbnail failed.
     */
    public interface CaptureCallbackEx {
        void onCaptureComplete(TotalCaptureResult result, Image image, Bitmap bitmap);
    }

    /**
     * The two lists are in arrival order and each has one entry per request.
     */
    public interface CaptureBurstCallback {
        void onCaptureBurstComplete(List<TotalCaptureResult> results, List<Image> image, Bitmap thumb);
    }

    /**
     * Every call in this class passes a type of 0.
     */
    public interface OnImageAvailableListener {
        void onImageAvailable(ImageReaderReference reader, int type);

    }
}
