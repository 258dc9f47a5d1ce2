/*
 * Captures paired still frames from two physical cameras of one logical camera, each into its own
 * ImageReader. configOutputStream picks the first and last physical IDs, sizes both readers and
 * binds each reader's surface to its physical camera. It must therefore run before request
 * builders are created or captures are sent. Each capture installs a callback wrapper as the image
 * listener of both readers. The wrapper routes each image to the main or sub listener, fires the
 * shutter at once for zero-shutter-lag requests or at first exposure otherwise, and calls
 * onCaptureEnd once the expected number of images has arrived.
 */
package com.taltato.cameracore.context.module.usecaseV2;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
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
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.setting.CameraDeviceInfoManager;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

/**
 * Holds one reader per physical camera: the inherited mImageReader for the first physical ID at
 * the preview size, and mSubImageReader for the last ID at a size chosen from that camera's own
 * YUV output sizes.
 */
public class DualYuvImageCapture extends ImageCapture {

    private static final String TAG = "DualYuvImageCapture";
    /**
     * Image format and buffer count shared by both readers; the main reader reads them through
     * getFormat and getMaxImages, while the sub reader uses the fields directly.
     */
    private final int mFormat;
    private final int mMaxImages;
    private ImageReaderReference mSubImageReader;
    /**
     * Physical IDs of the logical camera as returned by its characteristics. It is set by
     * configOutputStream and passed to createCaptureRequestBuilder, so it is null until a stream
     * has been configured.
     */
    private Set<String> ids;
    /**
     * First and last entries in the iteration order of ids. With exactly two IDs these are the two
     * cameras; with more, the IDs in between get no output.
     */
    private String mId;
    private String mSubId;
    /**
     * Size of the main reader, equal to the preview size; getPictureSize also returns it.
     */
    private Size mMasterSize;
    /**
     * Size picked for the sub reader, which can differ from mMasterSize.
     */
    private Size mSlaveSize;

    /**
     * Wraps the caller's capture callback and also serves as the image listener of both readers,
     * so one object sees both the session events and the images of one capture.
     */
    protected class CaptureCallbackWrapper extends CameraCaptureSession.CaptureCallback
            implements ImageReader.OnImageAvailableListener {

        CameraCaptureSession.CaptureCallback mCallback;
        ImageReader.OnImageAvailableListener mMainImgListener;
        ImageReader.OnImageAvailableListener mSubImgListener;
        ImageCapture.OnImageAvailableListener mMainImgListenerEx;
        ImageCapture.OnImageAvailableListener mSubImgListenerEx;
        OneShotPreviewFrameListener mPreviewShotListener;
        /**
         * Held weakly so this wrapper does not keep the handler alive; once the handler has been
         * collected, onShutter skips registering the preview-frame listener.
         */
        WeakReference<Handler> mHandler;
        /**
         * Set through setDelayShutter when the shutter must wait for onCaptureStarted;
         * mShutterType is the value passed to onShutter at that point.
         */
        private boolean mShutterDelayed;
        private int mShutterType;
        /**
         * Images seen from both readers together, compared against the expected count in
         * onImageAvailable.
         */
        int imgCount = 0;
        /**
         * Timestamp and frame number of the latest onCaptureStarted; both stay -1 until the first
         * one.
         */
        long mTimestamp = -1;
        long mFrameNumber = -1;
        /**
         * Becomes true when the expected image count is reached and is never reset, so every image
         * after that also calls onCaptureEnd.
         */
        boolean mImageAvailable;

        /**
         * Constructor for listeners that receive the ImageReaderReference. The plain reader
         * listeners stay null, so handleImageReader takes the Ex path.
         */
        public CaptureCallbackWrapper(CameraCaptureSession.CaptureCallback callback,
                ImageCapture.OnImageAvailableListener mainImgListener,
                ImageCapture.OnImageAvailableListener subImgListener,
                OneShotPreviewFrameListener oneShotPreviewFrameListener,
                Handler handler,
                int shutterType) {
            this(callback, null, null,
                    mainImgListener, subImgListener,
                    oneShotPreviewFrameListener, handler, shutterType);
        }

        /**
         * Constructor for plain ImageReader listeners; the Ex listeners stay null.
         */
        public CaptureCallbackWrapper(CameraCaptureSession.CaptureCallback callback,
                ImageReader.OnImageAvailableListener mainImgListener,
                ImageReader.OnImageAvailableListener subImgListener,
                OneShotPreviewFrameListener oneShotPreviewFrameListener,
                Handler handler,
                int shutterType) {
            this(callback, mainImgListener, subImgListener,
                    null, null, oneShotPreviewFrameListener, handler, shutterType);
        }

        /**
         * If one side had both kinds of listener set, handleImageReader would prefer the plain
         * one; the two public constructors each leave one kind null.
         */
        private CaptureCallbackWrapper(CameraCaptureSession.CaptureCallback callback,
                ImageReader.OnImageAvailableListener mainImgListener,
                ImageReader.OnImageAvailableListener subImgListener,
                ImageCapture.OnImageAvailableListener mainImgListenerEx,
                ImageCapture.OnImageAvailableListener subImgListenerEx,
                OneShotPreviewFrameListener oneShotPreviewFrameListener,
                Handler handler, int shutterType) {
            mCallback = callback;
            mMainImgListener = mainImgListener;
            mSubImgListener = subImgListener;
            mMainImgListenerEx = mainImgListenerEx;
            mSubImgListenerEx = subImgListenerEx;
            mPreviewShotListener = oneShotPreviewFrameListener;
            mHandler = new WeakReference<>(handler);
            mShutterType = shutterType;
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, final long timestamp, long frameNumber) {
            LogUtil.i(TAG, "onCaptureStarted: ");
            // Stored for each started frame; in a burst, each start overwrites the previous
            // values.
            mTimestamp = timestamp;
            mFrameNumber = frameNumber;
            // A shutter deferred by the capture call fires here, at the first start of
            // exposure, and before the caller's callback sees the event. The flag is cleared
            // so later starts in the same sequence do not fire it again.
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
            LogUtil.i(TAG, "onCaptureCompleted: ");
            if (mCallback != null) {
                mCallback.onCaptureCompleted(session, request, result);
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            LogUtil.i(TAG, "onCaptureFailed: ");
            if (mCallback != null) {
                mCallback.onCaptureFailed(session, request, failure);
            }

            // The failure is forwarded to the caller first, then reported to the outer capture so
            // it can end its capture state.
            onCaptureFail();
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            if (mCallback != null) {
                mCallback.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            }
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            if (mCallback != null) {
                mCallback.onCaptureSequenceAborted(session, sequenceId);
            }
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            LogUtil.i(TAG, "onCaptureBufferLost: ");
            if (mCallback != null) {
                mCallback.onCaptureBufferLost(session, request, target, frameNumber);
            }
        }

        /**
         * A single capture expects one image per reader, so the second image marks the end. The
         * count spans both readers rather than one per reader. handleImageReader runs before
         * onCaptureEnd, so the last image is handed over before the end is signalled.
         */
        @Override
        public void onImageAvailable(ImageReader reader) {
            imgCount++;

            if (imgCount == 2) {
                mImageAvailable = true;
            }
            handleImageReader(reader);

            if (mImageAvailable) {
                DualYuvImageCapture.this.onCaptureEnd();
            }
        }

        /**
         * Matches the reader by identity against the two references, then hands the image over.
         * The plain listener gets the reader; the Ex listener gets the reference, with 0 as its
         * second argument. If that reader has no listener, or the reader matches neither
         * reference, the latest image is acquired and closed so its buffer goes back to the
         * reader.
         */
        protected void handleImageReader(ImageReader reader) {

            ImageReader.OnImageAvailableListener listener = null;
            ImageCapture.OnImageAvailableListener listenerEx = null;
            ImageReaderReference targetRef = null;
            if (mImageReader != null && reader == mImageReader.get()) {
                listener = mMainImgListener;
                listenerEx = mMainImgListenerEx;
                targetRef = mImageReader;
            } else if (mSubImageReader != null && reader == mSubImageReader.get()) {
                listener = mSubImgListener;
                listenerEx = mSubImgListenerEx;
                targetRef = mSubImageReader;
            }

            if (listener != null) {
                listener.onImageAvailable(targetRef.get());
            } else if (listenerEx != null) {
                listenerEx.onImageAvailable(targetRef, 0);
            } else {
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    image.close();
                }
            }
        }

        /**
         * Registers the one-shot preview-frame listener with the module output, copying its scale,
         * flip, rotation and label, but only while both the listener and the handler exist. The
         * shutter event itself is sent to the module output in either case.
         */
        public void onShutter(int shutterType) {
            OneShotPreviewFrameListener listener = mPreviewShotListener;
            Handler handler = mHandler.get();
            if (listener != null && handler != null) {
                mReference.getModuleOutput().addOneShotPreviewFrameListener(
                        listener,
                        listener.getScale(),
                        listener.isFlipHorizontal(),
                        listener.getRotation(),
                        listener.getLabel(),
                        handler);
            }
            mReference.getModuleOutput().onShutter(shutterType);
        }


        /**
         * Called by the capture methods before the request is sent; when true, onCaptureStarted
         * fires the shutter once.
         */
        public void setDelayShutter(boolean delayShutter) {
            mShutterDelayed = delayShutter;
        }

    }

    /**
     * Burst variant with the same routing and shutter handling, but the end is reached only after
     * two images per request.
     */
    private class DualCaptureBurstCallbackWrapper extends CaptureCallbackWrapper {

        /**
         * Number of requests in the burst; for 3 requests, the capture ends at the sixth image.
         */
        private final int mSize;

        public DualCaptureBurstCallbackWrapper(CameraCaptureSession.CaptureCallback callback,
                ImageReader.OnImageAvailableListener mainImgListener,
                ImageReader.OnImageAvailableListener subImgListener,
                OneShotPreviewFrameListener oneShotPreviewFrameListener, Handler handler,
                int size, int shutterType) {
            super(callback, mainImgListener, subImgListener, oneShotPreviewFrameListener, handler, shutterType);
            mSize = size;
        }

        public DualCaptureBurstCallbackWrapper(CameraCaptureSession.CaptureCallback callback,
                ImageCapture.OnImageAvailableListener mainImgListener,
                ImageCapture.OnImageAvailableListener subImgListener,
                OneShotPreviewFrameListener oneShotPreviewFrameListener, Handler handler,
                int size, int shutterType) {
            super(callback, mainImgListener, subImgListener, oneShotPreviewFrameListener, handler, shutterType);
            mSize = size;
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request,
                long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
            LogUtil.i(TAG, "onCaptureStarted: " + frameNumber);
        }

        /**
         * Overrides the base only to log the lost frame number; the caller's callback still
         * receives the event.
         */
        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            LogUtil.i(TAG, "onCaptureBufferLost: " + frameNumber);
            if (mCallback != null) {
                mCallback.onCaptureBufferLost(session, request, target, frameNumber);
            }
        }

        /**
         * Ends when imgCount equals mSize * 2, so 4 requests need 8 images across both readers. As
         * in the base, once that is reached every later image also calls onCaptureEnd.
         */
        @Override
        public void onImageAvailable(ImageReader reader) {
            LogUtil.i(TAG, "onImageAvailable: ");
            imgCount++;
            if (imgCount == mSize * 2) {
                mImageAvailable = true;
            }
            handleImageReader(reader);

            if (mImageAvailable) {
                DualYuvImageCapture.this.onCaptureEnd();
            }
        }
    }

    /**
     * format and maxImages apply to both readers.
     */
    public DualYuvImageCapture(IModuleReference reference, IModuleRequester requester,
            int format, int maxImages) {
        super(reference, requester);
        mFormat = format;
        mMaxImages = maxImages;
    }

    /**
     * Order matters here: the IDs must be set before configImageReader, which parses mSubId to
     * look up the sub camera. getPhysicalCameraIds throws a RuntimeException when the camera has
     * fewer than two physical IDs. The two outputs are appended to the given list, which is then
     * returned.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> configs,
            SurfaceTexture previewTexture, Size previewSize, CaptureRequest.Builder builder) {
        ids = getPhysicalCameraIds();
        mId = (String) ids.toArray()[0];
        mSubId = (String) ids.toArray()[ids.size() - 1];
        LogUtil.i(TAG, "configOutputStream: getPhysicalCameraIds=" + ids);
        configImageReader(previewSize);

        // Each output is tied to one physical camera, so that reader receives that camera's frames
        // rather than the logical stream.
        OutputConfiguration outputConfiguration = new OutputConfiguration(getImageReader().getSurface());
        outputConfiguration.setPhysicalCameraId(mId);
        configs.add(outputConfiguration);

        OutputConfiguration subOutputConfiguration = new OutputConfiguration(getSubImageReader().getSurface());
        subOutputConfiguration.setPhysicalCameraId(mSubId);
        configs.add(subOutputConfiguration);
        return configs;
    }

    @Override
    public void configCaptureRequestBuilder(CaptureRequest.Builder builder) {
        // Both surfaces are targets, so one request yields one image on each reader.
        builder.addTarget(getImageReader().getSurface());
        builder.addTarget(getSubImageReader().getSurface());
        builder.set(CaptureRequest.JPEG_ORIENTATION, getCaptureOrientation());


        // Preference and feature settings are applied before the fixed 3A values below, so those
        // later set calls override whatever these wrote for the same keys.
        mRequester.applyPrefValueToCaptureRequestBuilder(builder, 2);
        mRequester.configCaptureRequestViaFeatures(null, builder);

        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        builder.set(CaptureRequest.CONTROL_EXTENDED_SCENE_MODE, 1);
        // A device may lack this vendor key; set then throws IllegalArgumentException, which is
        // logged, and the request is sent without the key.
        try {
            builder.set(SettingCharacteristics.QC_3A_SYNC, 1);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "configOutputStream: QC_3A_SYNC not support", e);
        }
    }

    /**
     * Reads the physical IDs of the open logical camera. A null set or fewer than two IDs makes a
     * dual capture impossible, so the method throws instead of returning.
     */
    private Set<String> getPhysicalCameraIds() {
        CameraCharacteristics characteristics = mReference.getSettingProxy().getCameraCharacteristics();
        Set<String> ids = characteristics.getPhysicalCameraIds();
        if (ids == null || ids.size() < 2) {
            throw new RuntimeException("no physical ids=" + ids);
        }
        return ids;
    }

    /**
     * Puts the main reader at the preview size and the sub reader at a size chosen for the sub
     * camera from the preview's aspect ratio. Each reader is reused when its size still matches;
     * otherwise the old reference is decremented and a new reader is wrapped. mSubId must already
     * be set and must be numeric, since it goes through Integer.parseInt. Returns the main reader.
     */
    @Override
    protected ImageReader configImageReader(Size previewSize) {
        int width = previewSize.getWidth();
        int height = previewSize.getHeight();
        mMasterSize=new Size(width,height);
        if (mImageReader == null
                || mImageReader.get().getWidth() != width
                || mImageReader.get().getHeight() != height) {
            if (mImageReader != null) {
                mImageReader.decrement();
            }
            ImageReader imageReader = ImageReader.newInstance(width, height, getFormat(), getMaxImages());
            mImageReader = new ImageReaderReference(imageReader);
        }
        LogUtil.d(TAG, "start get slave camera id support size");
        CameraCharacteristics subCharacteristics = CameraDeviceInfoManager.getInstance().getCameraCharacteristics(Integer.parseInt(mSubId));
        Size[] subSizes = subCharacteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.YUV_420_888);
        // The ratio passed is preview width over height; a 4000x3000 preview gives 1.3333.
        Size bestSize = SettingUtils.getMaxWidthSize(subSizes, previewSize.getWidth() / (float) previewSize.getHeight());
        LogUtil.d(TAG, "end get slave camera id support size " + bestSize);
        mSlaveSize=new Size(bestSize.getWidth(),bestSize.getHeight());
        // Compared against bestSize rather than the preview size, so an unchanged preview keeps
        // the existing sub reader.
        if (mSubImageReader == null
                || mSubImageReader.get().getWidth() != bestSize.getWidth()
                || mSubImageReader.get().getHeight() != bestSize.getHeight()) {
            if (mSubImageReader != null) {
                mSubImageReader.decrement();
            }
            ImageReader imageReader = ImageReader.newInstance(bestSize.getWidth(), bestSize.getHeight(), mFormat, mMaxImages);
            mSubImageReader = new ImageReaderReference(imageReader);
        }

        return mImageReader.get();
    }

    /**
     * Builds a still-capture request that carries per-physical-camera settings for ids, which
     * configOutputStream must already have set. Returns null when the device call throws
     * CameraAccessException.
     */
    @Override
    public CaptureRequest.Builder createCaptureRequestBuilder() {
        CaptureRequest.Builder builder = null;
        try {
            builder = mReference.getCameraDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE, ids);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "createCaptureRequestBuild: ", e);
        }
        return builder;
    }

    /**
     * Same as above, but for a caller-chosen set of physical IDs.
     */
    protected CaptureRequest.Builder createCaptureRequestBuilder(Set<String> physicalIds) {
        CaptureRequest.Builder builder = null;
        try {
            builder = mReference.getCameraDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE, physicalIds);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "createCaptureRequestBuild: ", e);
        }
        return builder;
    }

    @Override
    protected int getFormat() {
        return mFormat;
    }

    @Override
    public int getMaxImages() {
        return mMaxImages;
    }

    /**
     * Valid only after configImageReader has run and before release; otherwise the reference is
     * null.
     */
    protected ImageReader getSubImageReader() {
        return mSubImageReader.get();
    }

    /**
     * Defaults to no delayed shutter and shutter type 0.
     */
    public boolean capture(CaptureRequest captureRequest, CameraCaptureSession.CaptureCallback captureCallback, ImageReader.OnImageAvailableListener mainImgListener, ImageReader.OnImageAvailableListener subImgListener, OneShotPreviewFrameListener oneShotPreviewFrameListener, Handler handler) {
        return capture(captureRequest,captureCallback,mainImgListener,subImgListener,oneShotPreviewFrameListener,handler,false,0);
    }

    /**
     * Defaults to no delayed shutter and shutter type 0.
     */
    public boolean captureEx(CaptureRequest captureRequest, CameraCaptureSession.CaptureCallback captureCallback, OnImageAvailableListener mainImgListener, OnImageAvailableListener subImgListener, OneShotPreviewFrameListener oneShotPreviewFrameListener, Handler handler) {
        return captureEx(captureRequest,captureCallback,mainImgListener,subImgListener,oneShotPreviewFrameListener,handler,false,0);
    }

    /**
     * Checks isOpened on the calling thread, marks the capture started, then queues the work on
     * the module executor. It returns true once the work is queued, and the outcome arrives
     * through the callbacks. The check is repeated inside the command because the camera can close
     * between queueing and running; that case is reported through onCaptureFail.
     */
    public boolean capture(CaptureRequest captureRequest, CameraCaptureSession.CaptureCallback captureCallback,
            ImageReader.OnImageAvailableListener mainImgListener,
            ImageReader.OnImageAvailableListener subImgListener,
            OneShotPreviewFrameListener oneShotPreviewFrameListener,
            Handler handler, boolean delayedShutter, int shutterType) {
        if (!mRequester.isOpened()) {
            return false;
        }

        onCaptureStart(delayedShutter);

        mRequester.submitToModuleExecutor(new ParamsCommand() {
            @Override
            public void execute(Object... params) {
                try {
                    if (!mRequester.isOpened()) {
                        onCaptureFail();
                        return;
                    }
                    CameraCaptureSession session = mReference.getCameraCaptureSession();
                    CaptureCallbackWrapper wrapper = new CaptureCallbackWrapper(captureCallback,
                            mainImgListener, subImgListener,
                            oneShotPreviewFrameListener,
                            handler,
                            shutterType);
                    // Both readers deliver to the same wrapper on handler, which is what lets it
                    // count images across them.
                    getImageReader().setOnImageAvailableListener(wrapper, handler);
                    getSubImageReader().setOnImageAvailableListener(wrapper, handler);
                    // Reprocess requests get no shutter from here. ZSL requests fire it at once,
                    // since the frame already exists, and any other request waits for
                    // onCaptureStarted.
                    if (captureRequest.isReprocess()) {
                        // do nothing
                    }else if (captureRequest.get(CaptureRequest.CONTROL_ENABLE_ZSL)) {
                        wrapper.onShutter(shutterType);
                    } else {
                        wrapper.setDelayShutter(true);
                    }
                    session.capture(captureRequest, wrapper, handler);
                } catch (CameraAccessException e) {
                    LogUtil.e(TAG, "capture: ", e);
                    onCaptureFail();
                }
            }
        });
        return true;
    }

    /**
     * Same flow as capture, but with listeners that receive the ImageReaderReference.
     */
    public boolean captureEx(CaptureRequest captureRequest, CameraCaptureSession.CaptureCallback captureCallback,
            OnImageAvailableListener mainImgListener,
            OnImageAvailableListener subImgListener,
            OneShotPreviewFrameListener oneShotPreviewFrameListener,
            Handler handler, boolean delayedShutter, int shutterType) {
        if (!mRequester.isOpened()) {
            return false;
        }

        onCaptureStart(delayedShutter);

        mRequester.submitToModuleExecutor(new ParamsCommand() {
            @Override
            public void execute(Object... params) {
                try {
                    if (!mRequester.isOpened()) {
                        onCaptureFail();
                        return;
                    }
                    CameraCaptureSession session = mReference.getCameraCaptureSession();
                    CaptureCallbackWrapper wrapper = new CaptureCallbackWrapper(captureCallback,
                            mainImgListener, subImgListener,
                            oneShotPreviewFrameListener,
                            handler,
                            shutterType);
                    getImageReader().setOnImageAvailableListener(wrapper, handler);
                    getSubImageReader().setOnImageAvailableListener(wrapper, handler);
                    if (captureRequest.isReprocess()) {
                        // do nothing
                    }else if (captureRequest.get(CaptureRequest.CONTROL_ENABLE_ZSL)) {
                        wrapper.onShutter(shutterType);
                    } else {
                        wrapper.setDelayShutter(true);
                    }
                    session.capture(captureRequest, wrapper, handler);
                } catch (CameraAccessException e) {
                    LogUtil.e(TAG, "capture: ", e);
                    onCaptureFail();
                }
            }
        });
        return true;
    }

    /**
     * Defaults to no delayed shutter and shutter type 0.
     */
    public boolean captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback captureCallback, ImageReader.OnImageAvailableListener mainImgListener, ImageReader.OnImageAvailableListener subImgListener, OneShotPreviewFrameListener oneShotPreviewFrameListener, Handler handler) {
        return captureBurst(requests, captureCallback, mainImgListener, subImgListener, oneShotPreviewFrameListener, handler, false, 0);
    }

    /**
     * Defaults to no delayed shutter and shutter type 0.
     */
    public boolean captureBurstEx(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback captureCallback, OnImageAvailableListener mainImgListener, OnImageAvailableListener subImgListener, OneShotPreviewFrameListener oneShotPreviewFrameListener, Handler handler) {
        return captureBurstEx(requests, captureCallback, mainImgListener, subImgListener, oneShotPreviewFrameListener, handler, false, 0);
    }

    /**
     * Unlike capture, this runs on the calling thread without the module executor, so the second
     * isOpened check comes right after the first. Returns false when the camera is closed.
     * Otherwise it returns true, including after a CameraAccessException, which is reported
     * through onCaptureFail.
     */
    public boolean captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback captureCallback,
            ImageReader.OnImageAvailableListener mainImgListener,
            ImageReader.OnImageAvailableListener subImgListener,
            OneShotPreviewFrameListener oneShotPreviewFrameListener,
            Handler handler, boolean delayedShutter, int shutterType) {
        if (!mRequester.isOpened()) {
            return false;
        }

        onCaptureStart(delayedShutter);
        try {
            if (!mRequester.isOpened()) {
                onCaptureFail();
                return false;
            }

            CameraCaptureSession session = mReference.getCameraCaptureSession();
            CaptureCallbackWrapper wrapper = new DualCaptureBurstCallbackWrapper(
                    captureCallback, mainImgListener, subImgListener, oneShotPreviewFrameListener, handler, requests.size(), shutterType);
            getImageReader().setOnImageAvailableListener(wrapper, handler);
            getSubImageReader().setOnImageAvailableListener(wrapper, handler);

            // The shutter fires at once only if every request has ZSL enabled; a single non-ZSL
            // request defers it to the first onCaptureStarted of the burst.
            if (requests.stream().allMatch(captureRequest -> captureRequest.get(CaptureRequest.CONTROL_ENABLE_ZSL))) {
                wrapper.onShutter(shutterType);
            } else {
                wrapper.setDelayShutter(true);
            }


            session.captureBurst(requests, wrapper, handler);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "capture: ", e);
            onCaptureFail();
        }
        return true;
    }

    /**
     * Same flow as captureBurst, but with listeners that receive the ImageReaderReference.
     */
    public boolean captureBurstEx(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback captureCallback, OnImageAvailableListener mainImgListener, OnImageAvailableListener subImgListener, OneShotPreviewFrameListener oneShotPreviewFrameListener, Handler handler, boolean delayedShutter, int shutterType) {
        if (!mRequester.isOpened()) {
            return false;
        }

        onCaptureStart(delayedShutter);
        try {
            if (!mRequester.isOpened()) {
                onCaptureFail();
                return false;
            }

            CameraCaptureSession session = mReference.getCameraCaptureSession();
            CaptureCallbackWrapper wrapper = new DualCaptureBurstCallbackWrapper(
                    captureCallback, mainImgListener, subImgListener, oneShotPreviewFrameListener, handler, requests.size(), shutterType);
            getImageReader().setOnImageAvailableListener(wrapper, handler);
            getSubImageReader().setOnImageAvailableListener(wrapper, handler);

            if (requests.stream().allMatch(captureRequest -> captureRequest.get(CaptureRequest.CONTROL_ENABLE_ZSL))) {
                wrapper.onShutter(shutterType);
            } else {
                wrapper.setDelayShutter(true);
            }


            session.captureBurst(requests, wrapper, handler);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "capture: ", e);
            onCaptureFail();
        }
        return true;
    }

    /**
     * First physical ID chosen by configOutputStream; null before it runs.
     */
    public String getId() {
        return mId;
    }

    /**
     * Last physical ID chosen by configOutputStream; null before it runs.
     */
    public String getSubId() {
        return mSubId;
    }

    public Size getMasterSize() {
        return mMasterSize;
    }


    public Size getSlaveSize() {
        return mSlaveSize;
    }

    /**
     * Decrements both references and clears the fields, so the next configImageReader builds new
     * readers instead of reusing these.
     */
    @Override
    public void release() {
        if (mImageReader != null) {
            mImageReader.decrement();
            mImageReader = null;
        }

        if (mSubImageReader != null) {
            mSubImageReader.decrement();
            mSubImageReader = null;
        }

    }

    /**
     * Same precondition as getSubImageReader: valid only between configImageReader and release.
     */
    @Override
    public ImageReader getImageReader() {
        return mImageReader.get();
    }

    /**
     * Reports the main camera's size, which equals the preview size.
     */
    @Override
    public Size getPictureSize() {
        return mMasterSize;
    }
}
