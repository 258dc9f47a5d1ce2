/*
 * Takes a still capture from two physical cameras of one logical camera at once: every request
 * targets a main ImageReader and a sub ImageReader, plus an optional tuning reader on MTK.
 * configOutputStream has to run first. It picks the first and last physical camera IDs and builds
 * both readers through configImageReader. It then adds one output configuration bound to each
 * physical ID, which configCaptureRequestBuilder later targets. The capture methods register one
 * CaptureCallbackWrapper as both the session callback and the image listener on every reader, fire
 * or defer the shutter according to ZSL, and submit. The wrapper counts the images it receives and
 * calls onCaptureEnd; the burst wrapper also waits for the sequence to complete or abort. Readers
 * are held through ImageReaderReference and dropped with decrement.
 */
package com.taltato.cameracore.context.module.usecase;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.HardwareBuffer;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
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
import com.taltato.common.utils.ProductConfig;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class DualYuvImageCapture extends ImageCapture {
    private static final String TAG = "DualYuvImageCapture";
    /**
     * Pixel format shared by the main and sub readers. It is final, so configImageReader only has
     * to compare sizes to decide whether a reader can be reused.
     */
    private final int mFormat;

    /**
     * Buffer limit passed to both readers. If a listener does not close its images, the reader
     * stops delivering once this many are held.
     */
    private final int mMaxImages;

    /**
     * Physical camera IDs, set by configOutputStream. The no-argument createCaptureRequestBuilder
     * passes them on, so they stay null until configOutputStream has run.
     */
    private Set<String> ids;
    /**
     * First ID in the set's iteration order. Both the main output and the tuning output are bound
     * to it.
     */
    private String mId;
    private Size mMasterSize;
    /**
     * Last ID in the set's iteration order. With exactly two IDs it differs from mId; any IDs in
     * between get no output of their own.
     */
    private String mSubId;
    private Size mSlaveSize;
    private ImageReaderReference mSubImageReader;
    public DualYuvImageCapture(IModuleReference reference, IModuleRequester requester,
            int format, int maxImages) {
        this(reference, requester, format, maxImages, false);
    }
    /**
     * isFovZoomCase only reaches the base class here; each capture call also passes its own flag
     * to onCaptureStart.
     */
    public DualYuvImageCapture(IModuleReference reference, IModuleRequester requester,
            int format, int maxImages, boolean isFovZoomCase) {
        super(reference, requester, isFovZoomCase);
        mFormat = format;
        mMaxImages = maxImages;
    }

    public boolean capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                           ImageReader.OnImageAvailableListener imageAvailableListener,
                           ImageReader.OnImageAvailableListener subImageAvailableListener,
                           OneShotPreviewFrameListener previewOneShotListener, Handler handler) {
        return capture(request, callback, imageAvailableListener, subImageAvailableListener,
                previewOneShotListener, handler, false, 0);
    }
    /**
     * A false return means the camera was closed and onCaptureStart was not called. A true return
     * only means the work was queued; later failures are reported through onCaptureFail, not
     * through the return value.
     */
    public boolean capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
    ImageReader.OnImageAvailableListener imageAvailableListener,
    ImageReader.OnImageAvailableListener subImageAvailableListener,
    OneShotPreviewFrameListener previewOneShotListener, Handler handler, boolean isFovZoomCase,
        int shutterType) {
        if (!mRequester.isOpened()) {
            return false;
        }
        onCaptureStart(isFovZoomCase);
        // The capture runs on the module executor, so the caller returns before the session sees
        // the request.
        mRequester.submitToModuleExecutor(new ParamsCommand() {
            @Override
            public void execute(Object... args) {
                try {
                    // Checked again because the camera may close between queueing and execution;
                    // onCaptureFail balances the onCaptureStart already called.
                    if (!mRequester.isOpened()) {
                        onCaptureFail();
                        return;
                    }
                    CameraCaptureSession session = mReference.getCameraCaptureSession();
                    // Plain ImageReader listeners select the wrapper constructor that fills the
                    // non-Ex slots, so images reach them as raw readers.
                    CaptureCallbackWrapper wrapper = new CaptureCallbackWrapper(callback, imageAvailableListener, subImageAvailableListener, previewOneShotListener, handler, shutterType);
                    // One wrapper serves both readers, so its image count covers main and sub
                    // images together. It is registered before session.capture so that no image
                    // arrives without a listener.
                    getImageReader().setOnImageAvailableListener(wrapper, handler);
                    getSubImageReader().setOnImageAvailableListener(wrapper, handler);

                    // Reprocess requests get no shutter, neither immediate nor deferred. With ZSL
                    // enabled the frame already exists, so the shutter fires now; otherwise it
                    // waits for the first onCaptureStarted.
                    if (!request.isReprocess()) {
                        if (request.get(CaptureRequest.CONTROL_ENABLE_ZSL)) {
                            wrapper.onShutter(shutterType);
                        } else {
                            wrapper.setDelayShutter(true);
                        }
                    }
                    session.capture(request, wrapper, handler);
                } catch (CameraAccessException e) {
                    LogUtil.e(TAG, "capture: ", e);
                    onCaptureFail();
                }
            }
        });
        return true;
    }

    /**
     * Same flow as capture, but the listeners are ImageCapture listeners, so the wrapper takes the
     * Ex constructor and images arrive as the ImageReaderReference with index 0.
     */
    public boolean captureEx(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
               OnImageAvailableListener imageAvailableListener,
               OnImageAvailableListener subImageAvailableListener,
               OneShotPreviewFrameListener previewOneShotListener, Handler handler) {
            return captureEx(request, callback, imageAvailableListener, subImageAvailableListener,
                    previewOneShotListener, handler, false, 0);
    }
    public boolean captureEx(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
    OnImageAvailableListener imageAvailableListener,
    OnImageAvailableListener subImageAvailableListener,
    OneShotPreviewFrameListener previewOneShotListener, Handler handler, boolean isFovZoomCase,
            int shutterType) {
        if (!mRequester.isOpened()) {
            return false;
        }
        onCaptureStart(isFovZoomCase);
        mRequester.submitToModuleExecutor(new ParamsCommand() {
            @Override
            public void execute(Object... args) {
                try {
                    if (!mRequester.isOpened()) {
                        onCaptureFail();
                        return;
                    }
                    CameraCaptureSession session = mReference.getCameraCaptureSession();
                    CaptureCallbackWrapper wrapper = new CaptureCallbackWrapper(callback, imageAvailableListener, subImageAvailableListener, previewOneShotListener, handler, shutterType);
                    getImageReader().setOnImageAvailableListener(wrapper, handler);
                    getSubImageReader().setOnImageAvailableListener(wrapper, handler);

                    if (!request.isReprocess()) {
                        if (request.get(CaptureRequest.CONTROL_ENABLE_ZSL)) {
                            wrapper.onShutter(shutterType);
                        } else {
                            wrapper.setDelayShutter(true);
                        }
                    }
                    session.capture(request, wrapper, handler);
                } catch (CameraAccessException e) {
                    LogUtil.e(TAG, "capture: ", e);
                    onCaptureFail();
                }
            }
        });
        return true;
    }

    /**
     * Delegates with isFovZoomCase false and shutterType 0.
     */
    public boolean captureBurst(List<CaptureRequest> requests, CaptureCallback callback,
                                ImageReader.OnImageAvailableListener imageAvailableListener,
                                ImageReader.OnImageAvailableListener subImageAvailableListener,
                                OneShotPreviewFrameListener previewOneShotListener, Handler handler) {
        return captureBurst(requests, callback, imageAvailableListener, subImageAvailableListener,
                previewOneShotListener, handler, false, 0);
    }
    /**
     * Unlike capture, this runs on the caller's thread instead of the module executor. It returns
     * true even when CameraAccessException was caught and onCaptureFail was called.
     */
    public boolean captureBurst(List<CaptureRequest> requests, CaptureCallback callback,
                                ImageReader.OnImageAvailableListener imageAvailableListener,
                                ImageReader.OnImageAvailableListener subImageAvailableListener,
                                OneShotPreviewFrameListener previewOneShotListener, Handler handler,
                                boolean isFovZoomCase, int shutterType) {
        if (!mRequester.isOpened()) {
            return false;
        }
        onCaptureStart(isFovZoomCase);

        try {
            // This second check follows the first with no hand-off in between, so it only catches
            // a close that happens within these few lines. When it fails, onCaptureFail balances
            // onCaptureStart.
            if (!mRequester.isOpened()) {
                onCaptureFail();
                return false;
            }
            CameraCaptureSession session = mReference.getCameraCaptureSession();
            // The burst wrapper is told the request count; it finishes only after more images than
            // requests have arrived and the sequence has ended.
            CaptureCallbackWrapper wrapper = new DualCaptureBurstCallbackWrapper(callback, imageAvailableListener, subImageAvailableListener, previewOneShotListener, handler, requests.size(), shutterType);
            getImageReader().setOnImageAvailableListener(wrapper, handler);
            getSubImageReader().setOnImageAvailableListener(wrapper, handler);

            // The shutter fires now only if every request in the burst has ZSL; one request
            // without it defers the shutter to the first onCaptureStarted. Reprocess requests are
            // not singled out here.
            if (requests.stream().allMatch(request -> request.get(CaptureRequest.CONTROL_ENABLE_ZSL))) {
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
    public boolean captureBurstEx(List<CaptureRequest> requests, CaptureCallback callback,
                OnImageAvailableListener imageAvailableListener,
                OnImageAvailableListener subImageAvailableListener,
                OnImageAvailableListener tuningImageListener,
                OneShotPreviewFrameListener previewOneShotListener, Handler handler) {
            return captureBurstEx(requests, callback, imageAvailableListener, subImageAvailableListener,
                    tuningImageListener, previewOneShotListener, handler, false, 0);
    }

    /**
     * Same as captureBurst, with a tuning image listener routed through the same wrapper.
     */
    public boolean captureBurstEx(List<CaptureRequest> requests, CaptureCallback callback,
    OnImageAvailableListener imageAvailableListener,
    OnImageAvailableListener subImageAvailableListener,
                OnImageAvailableListener tuningImageListener,
                OneShotPreviewFrameListener previewOneShotListener, Handler handler,
                boolean isFovZoomCase, int shutterType) {
        if (!mRequester.isOpened()) {
            return false;
        }
        onCaptureStart(isFovZoomCase);

        try {
            if (!mRequester.isOpened()) {
                onCaptureFail();
                return false;
            }
            CameraCaptureSession session = mReference.getCameraCaptureSession();
            CaptureCallbackWrapper wrapper = new DualCaptureBurstCallbackWrapper(callback, imageAvailableListener, subImageAvailableListener,
                    tuningImageListener, previewOneShotListener, handler, requests.size(), shutterType);
            getImageReader().setOnImageAvailableListener(wrapper, handler);
            getSubImageReader().setOnImageAvailableListener(wrapper, handler);

            // The tuning reader is wired only when both the reader and a listener exist. Its
            // images also raise the wrapper's shared image count, since every reader feeds the
            // same onImageAvailable.
            if (mTuningImageReader != null && tuningImageListener != null) {
                mTuningImageReader.get().setOnImageAvailableListener(wrapper, handler);
                LogUtil.d(TAG, "tuningImageAvailableListener:" + tuningImageListener);
            }

            if (requests.stream().allMatch(request -> request.get(CaptureRequest.CONTROL_ENABLE_ZSL))) {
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

    @Override
    protected void configTuningImageReader() {
        Size tuningSize = SettingCharacteristics.getIspSizeForYuv(mReference.getSettingProxy().getCameraCharacteristics());
        if (mTuningImageReader != null) {
            mTuningImageReader.decrement();
        }
        ImageReader imageReader = ImageReader.newInstance(tuningSize.getWidth(), tuningSize.getHeight(), ImageFormat.YV12,
                48);
        mTuningImageReader = new ImageReaderReference(imageReader);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> configs,
                                                        SurfaceTexture texture,
                                                        Size pictureSize,
                                                        CaptureRequest.Builder builder) {
        ids = getPhysicalCameraIds();
        mId = (String) ids.toArray()[0];
        mSubId = (String) ids.toArray()[ids.size() - 1];
        LogUtil.i(TAG, "configOutputStream: getPhysicalCameraIds=" + ids + ",mNeedTuningImage:" + mNeedTuningImage);

        // Has to run after mSubId is set, because configImageReader looks up the sub camera's
        // characteristics by that ID.
        configImageReader(pictureSize);
        // The tuning stream is added only on MTK and only when the base class asks for tuning
        // images. It is bound to the main physical camera and placed ahead of the main and sub
        // outputs.
        if (mNeedTuningImage && ProductConfig.isMTK) {
            configTuningImageReader();
            builder.set(SettingCharacteristics.MTK_ISP_META_ENABLE_CAPTURE_KEY, 2);
            OutputConfiguration tuningOutput = getTuningOutputConfiguration();
            tuningOutput.setPhysicalCameraId(mId);
            configs.add(tuningOutput);
        }
        OutputConfiguration config = new OutputConfiguration(getImageReader().getSurface());
        config.setPhysicalCameraId(mId);
        configs.add(config);
        OutputConfiguration subConfig = new OutputConfiguration(getSubImageReader().getSurface());
        subConfig.setPhysicalCameraId(mSubId);
        configs.add(subConfig);
        return configs;
    }

    @Override
    public void configCaptureRequestBuilderWithTuningImage(CaptureRequest.Builder builder) {
        configCaptureRequestBuilder(builder);
        if (ProductConfig.isMTK) {
            builder.set(SettingCharacteristics.MTK_ISP_META_CAPTURE_REQUEST_KEY, (byte) 0x2);
            builder.addTarget(getTuningImageSurface());
        }
    }

    @Override
    public void configCaptureRequestBuilder(CaptureRequest.Builder builder) {
        builder.addTarget(getImageReader().getSurface());
        builder.addTarget(getSubImageReader().getSurface());
        builder.set(CaptureRequest.JPEG_ORIENTATION, getCaptureOrientation());
        mRequester.applyPrefValueToCaptureRequestBuilder(builder, CameraDevice.TEMPLATE_STILL_CAPTURE);
        mRequester.configCaptureRequestViaFeatures(null, builder);
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        builder.set(CaptureRequest.CONTROL_EXTENDED_SCENE_MODE, CaptureRequest.CONTROL_EXTENDED_SCENE_MODE_BOKEH_STILL_CAPTURE);

        // On Qualcomm builds this asks for 3A sync between the cameras. builder.set throws
        // IllegalArgumentException when the vendor key is unknown to the device, so that case is
        // logged and skipped.
        if (ProductConfig.isQCOM) {
            try {
                builder.set(SettingCharacteristics.QC_3A_SYNC, 1);
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "configOutputStream: QC_3A_SYNC not support");
            }
        }
    }

    /**
     * Reads the physical IDs from the current logical camera's characteristics and rejects null or
     * fewer than two IDs, since the dual capture needs a distinct main and sub camera.
     */
    private Set<String> getPhysicalCameraIds() {
        Set<String> ids = mReference.getSettingProxy().getCameraCharacteristics().getPhysicalCameraIds();
        if (ids == null || ids.size() < 2) {
            throw new RuntimeException("no physical ids=" + ids);
        }
        return ids;
    }

    @Override
    protected ImageReader configImageReader(Size pictureSize) {
        int w = pictureSize.getWidth();
        int h = pictureSize.getHeight();

        mMasterSize = new Size(w, h);
        LogUtil.d(TAG, "mMasterSize: " + mMasterSize);
        if (mImageReader == null || mImageReader.get().getWidth() != w || mImageReader.get().getHeight() != h) {
            if (mImageReader != null) {
                mImageReader.decrement();
            }
            ImageReader imageReader = ImageReader.newInstance(mMasterSize.getWidth(), mMasterSize.getHeight(),
                    mFormat, mMaxImages, getUsage(mFormat));
            mImageReader = new ImageReaderReference(imageReader);
        }

        LogUtil.d(TAG, "start get slave camera id support size");
        Size[] supportSlaveSizes;
        // mSubId is parsed as an integer to look up cached characteristics, so a non-numeric
        // physical ID throws NumberFormatException here.
        CameraCharacteristics characteristic = CameraDeviceInfoManager.getInstance().getCameraCharacteristics(Integer.parseInt(mSubId));
        supportSlaveSizes = characteristic.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(ImageFormat.YUV_420_888);
        LogUtil.d(TAG, "supportSlaveSizes: " + Arrays.toString(supportSlaveSizes));
        // The target ratio is the picture's width over height; for example, 4000x3000 gives 1.333.
        // The two numeric limits are passed to getOptimalSize as they stand.
        Size slaveSize = SettingUtils.getOptimalSize(supportSlaveSizes, (float)
                pictureSize.getWidth() / pictureSize.getHeight(), 3133440L, 2040, false);
        LogUtil.d(TAG, "selected slaveSize: " + slaveSize);
        mSlaveSize = new Size(slaveSize.getWidth(), slaveSize.getHeight());
        if (mSubImageReader == null || mSubImageReader.get().getWidth() != mSlaveSize.getWidth()
                || mSubImageReader.get().getHeight() != mSlaveSize.getHeight()) {
            if (mSubImageReader != null) {
                mSubImageReader.decrement();
            }
            ImageReader imageReader = ImageReader.newInstance(mSlaveSize.getWidth(), mSlaveSize.getHeight(),
                    mFormat, mMaxImages, getUsage(mFormat));
            mSubImageReader = new ImageReaderReference(imageReader);
        }
        return mImageReader.get();
    }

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
     * Same as the no-argument form, but for a caller-chosen set of physical cameras.
     */
    protected CaptureRequest.Builder createCaptureRequestBuilder(Set<String> physicalCameraIds) {
        CaptureRequest.Builder builder = null;
        try {
            builder = mReference.getCameraDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE, physicalCameraIds);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "createCaptureRequestBuild: ", e);
        }
        return builder;
    }

    public String getId() {
        return mId;
    }
    public String getSubId() {
        return mSubId;
    }

    public Size getMasterSize() {
        return mMasterSize;
    }

    public Size getSlaveSize() {
        return mSlaveSize;
    }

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

        if (mTuningImageReader != null) {
            mTuningImageReader.decrement();
            mTuningImageReader = null;
        }
    }

    @Override
    public ImageReader getImageReader() {
        return mImageReader.get();
    }

    @Override
    public Size getPictureSize() {
        return mMasterSize;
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
     * Same precondition as getImageReader: valid only after configImageReader and before release.
     */
    public ImageReader getSubImageReader() {
        return mSubImageReader.get();
    }

    /**
     * PRIVATE buffers get no usage flags, because their contents are not CPU-readable. Every other
     * format asks for frequent CPU reads so listeners can read the planes.
     */
    private long getUsage(int format) {
        return format == ImageFormat.PRIVATE ? 0L : HardwareBuffer.USAGE_CPU_READ_OFTEN;
    }

    /**
     * Serves both as the session capture callback and as the image listener on every reader of one
     * capture. It forwards camera events to the caller's callback, routes each image to the
     * listener of the reader it came from, and ends the capture once two images have arrived, one
     * per reader for a single request.
     */
    protected class CaptureCallbackWrapper extends CaptureCallback implements ImageReader.OnImageAvailableListener {
        CaptureCallback mCallback;
        ImageReader.OnImageAvailableListener mMainImgListener;
        ImageReader.OnImageAvailableListener mSubImgListener;
        ImageCapture.OnImageAvailableListener mMainImgListenerEx;
        ImageCapture.OnImageAvailableListener mSubImgListenerEx;
        ImageCapture.OnImageAvailableListener mTuningImgListenerEx;
        /**
         * Set once the expected number of images has been counted and never cleared afterwards.
         */
        boolean mImageAvailable;
        /**
         * Timestamp and frame number of the latest onCaptureStarted; -1 until the first one.
         */
        long mTimestamp = -1;
        long mFrameNumber = -1;
        /**
         * Counts images from every reader this wrapper listens to, main, sub and tuning alike.
         */
        int imgCount = 0;
        /**
         * Held weakly; if the handler is collected, onShutter skips the preview listener but still
         * reports the shutter.
         */
        WeakReference<Handler> mHandler;
        private int mShutterType;
        private boolean mShutterDelayed;
        OneShotPreviewFrameListener mPreviewShotListener;

        /**
         * Single private constructor with both listener slots. The public constructors fill either
         * the plain pair or the Ex pair and leave the other pair null.
         */
        private CaptureCallbackWrapper(CaptureCallback callback,
                                       ImageReader.OnImageAvailableListener mainImgListener,
                                       ImageReader.OnImageAvailableListener subImgListener,
                                       OnImageAvailableListener mainImgListenerExt,
                                       OnImageAvailableListener subImgListenerExt,
                                       OneShotPreviewFrameListener previewShotListener,
                                       Handler handler,
                                       int shutterType) {
            mCallback = callback;
            mMainImgListener = mainImgListener;
            mSubImgListener = subImgListener;
            mMainImgListenerEx = mainImgListenerExt;
            mSubImgListenerEx = subImgListenerExt;
            mPreviewShotListener = previewShotListener;
            mHandler = new WeakReference<>(handler);
            mShutterType = shutterType;
        }

        public CaptureCallbackWrapper(CaptureCallback callback,
                                      ImageReader.OnImageAvailableListener mainImgListener,
                                      ImageReader.OnImageAvailableListener subImgListener,
                                      OneShotPreviewFrameListener previewShotListener, Handler handler, int shutterType) {
            this(callback, mainImgListener, subImgListener, null,
                    null, previewShotListener, handler, shutterType);
        }

        public CaptureCallbackWrapper(CaptureCallback callback,
                                      OnImageAvailableListener mainImgListenerEx,
                                      OnImageAvailableListener subImgListenerEx,
                                      OneShotPreviewFrameListener previewShotListener,
                                      Handler handler, int shutterType) {
            this(callback, null, null, mainImgListenerEx, subImgListenerEx,
                    previewShotListener, handler, shutterType);
        }

        /**
         * The tuning listener is set after delegating because the private constructor has no slot
         * for it.
         */
        public CaptureCallbackWrapper(CaptureCallback callback,
                                      OnImageAvailableListener mainImgListenerEx,
                                      OnImageAvailableListener subImgListenerEx,
                                      OnImageAvailableListener tuningImgListenerEx,
                                      OneShotPreviewFrameListener previewShotListener,
                                      Handler handler,
                                      int shutterType) {
            this(callback, null, null, mainImgListenerEx, subImgListenerEx,
                    previewShotListener, handler, shutterType);
            mTuningImgListenerEx = tuningImgListenerEx;
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            LogUtil.i(TAG, "onCaptureStarted: ");
            mTimestamp = timestamp;
            mFrameNumber = frameNumber;

            CaptureCallback callback = mCallback;
            // The deferred shutter fires at most once, on the first start callback.
            if (mShutterDelayed) {
                onShutter(mShutterType);
                mShutterDelayed = false;
            }
            if (callback != null) {
                callback.onCaptureStarted(session, request, timestamp, frameNumber);
            }
        }

        /**
         * Registers the one-shot preview listener with its own scale, flip, rotation and label
         * before reporting the shutter, so the preview frame request is in place when the shutter
         * is announced.
         */
        public void onShutter(int type) {
            OneShotPreviewFrameListener previewListener = mPreviewShotListener;
            Handler h = mHandler.get();
            if (previewListener != null && h != null) {
                mReference.getModuleOutput().addOneShotPreviewFrameListener(previewListener, previewListener.getScale(), previewListener.isFlipHorizontal(), previewListener.getRotation(),
                        previewListener.getLabel(), h);
            }
            mReference.getModuleOutput().onShutter(type);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            CaptureCallback callback = mCallback;
            if (callback != null) {
                callback.onCaptureProgressed(session, request, partialResult);
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            LogUtil.i(TAG, "onCaptureCompleted: ");
            CaptureCallback callback = mCallback;
            if (callback != null) {
                callback.onCaptureCompleted(session, request, result);
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            LogUtil.i(TAG, "onCaptureFailed: ");
            CaptureCallback callback = mCallback;
            if (callback != null) {
                callback.onCaptureFailed(session, request, failure);
            }
            onCaptureFail();
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            CaptureCallback callback = mCallback;
            if (callback != null) {
                callback.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            }
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            CaptureCallback callback = mCallback;
            if (callback != null) {
                callback.onCaptureSequenceAborted(session, sequenceId);
            }
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            LogUtil.i(TAG, "onCaptureBufferLost: ");
            CaptureCallback callback = mCallback;
            if (callback != null) {
                callback.onCaptureBufferLost(session, request, target, frameNumber);
            }
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            if (++imgCount == 2) {
                mImageAvailable = true;
            }
            handleImageReader(reader);

            if (mImageAvailable) {
                onCaptureEnd();
            }
        }

        /**
         * Identifies the reader by identity against the outer class's current readers, so a reader
         * replaced by reconfiguration matches nothing.
         */
        protected void handleImageReader(ImageReader reader) {
            ImageReader.OnImageAvailableListener listener = null;
            ImageCapture.OnImageAvailableListener listenerEx = null;
            ImageReaderReference imgReader = null;

            if (mImageReader != null && reader == mImageReader.get()) {
                listener = mMainImgListener;
                listenerEx = mMainImgListenerEx;
                imgReader = mImageReader;
                LogUtil.d(TAG, "mMainImgListenerEx");
            } else if (mSubImageReader != null && reader == mSubImageReader.get()) {
                listener = mSubImgListener;
                listenerEx = mSubImgListenerEx;
                imgReader = mSubImageReader;
                LogUtil.d(TAG, "mSubImgListenerEx");
            } else if (mTuningImageReader != null && mTuningImageReader.get() == reader && mTuningImgListenerEx != null) {
                listenerEx = mTuningImgListenerEx;
                imgReader = mTuningImageReader;
                LogUtil.d(TAG, "mTuningImgListenerEx");
            }

            // A plain listener takes priority over an Ex listener. When neither is set, the latest
            // image is acquired and closed so that unread buffers do not fill the reader up to its
            // maximum image count.
            if (listener != null) {
                listener.onImageAvailable(imgReader.get());
            } else if (listenerEx != null) {
                listenerEx.onImageAvailable(imgReader, 0);
            } else {
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    image.close();
                }
            }
        }

        /**
         * Deferral only matters if it is set before the first onCaptureStarted, which is why the
         * capture methods call this before submitting.
         */
        public void setDelayShutter(boolean delayShutter) {
            mShutterDelayed = delayShutter;
        }
    }

    /**
     * Ends a burst only after two conditions both hold: more images than requests have arrived,
     * and the capture sequence has completed or aborted. Whichever of the two comes last triggers
     * onCaptureEnd.
     */
    private class DualCaptureBurstCallbackWrapper extends CaptureCallbackWrapper {
        private final int mSize;
        /**
         * Set by sequence completion or abort; both count as the end of the burst.
         */
        private boolean mCaptureEnd = false;

        public DualCaptureBurstCallbackWrapper(CaptureCallback callback,
                                               ImageReader.OnImageAvailableListener mainImgListener,
                                               ImageReader.OnImageAvailableListener subImgListener,
                                               OneShotPreviewFrameListener previewShotListener,
                                               Handler handler, int size, int shutterType) {
            super(callback, mainImgListener, subImgListener, previewShotListener,
                    handler, shutterType);
            mSize = size;
        }

        public DualCaptureBurstCallbackWrapper(CaptureCallback callback,
                                               OnImageAvailableListener mainImgListenerEx,
                                               OnImageAvailableListener subImgListenerEx,
                                               OnImageAvailableListener tuningImgListenerEx,
                                               OneShotPreviewFrameListener previewShotListener,
                                               Handler handler, int size,
                                               int shutterType) {
            super(callback, mainImgListenerEx, subImgListenerEx, tuningImgListenerEx,
                    previewShotListener, handler, shutterType);
            mSize = size;
        }

        /**
         * Ex listeners without a tuning listener; mTuningImgListenerEx stays null, so any tuning
         * images are drained.
         */
        public DualCaptureBurstCallbackWrapper(CaptureCallback callback,
                                               OnImageAvailableListener mainImgListenerEx,
                                               OnImageAvailableListener subImgListenerEx,
                                               OneShotPreviewFrameListener previewShotListener,
                                               Handler handler, int size, int shutterType) {
            super(callback, mainImgListenerEx, subImgListenerEx, previewShotListener,
                    handler, shutterType);
            mSize = size;
        }
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request,
                                     long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
            LogUtil.i(TAG, "onCaptureStarted: " + frameNumber);
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request,
                                        Surface target, long frameNumber) {
            LogUtil.i(TAG, "onCaptureBufferLost: " + frameNumber);
            CaptureCallback callback = mCallback;
            if (callback != null) {
                callback.onCaptureBufferLost(session, request, target, frameNumber);
            }
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            LogUtil.i(TAG, "onCaptureSequenceCompleted: ");
            mCaptureEnd = true;
            if (mImageAvailable && mCaptureEnd) {
                onCaptureEnd();
            }
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
            LogUtil.i(TAG, "onCaptureSequenceCompleted: ");

            mCaptureEnd = true;
            if (mImageAvailable && mCaptureEnd) {
                onCaptureEnd();
            }
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            LogUtil.i(TAG, "onImageAvailable: ");
            if (++imgCount == mSize + 1) {
                mImageAvailable = true;
            }
            handleImageReader(reader);

            if (mImageAvailable && mCaptureEnd) {
                onCaptureEnd();
            }
        }
    }
}
