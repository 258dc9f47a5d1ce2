/*
 * Captures stills from two physical cameras behind one logical camera: the main camera fills a
 * RAW_SENSOR reader, the sub camera fills a YUV_420_888 reader, and MTK builds can add a YV12
 * tuning reader. setConfiguredPhysicalCameraIds must run first, because configOutputStream throws
 * without both ids. configOutputStream then sizes and creates the readers and adds their outputs,
 * the builder methods make requests that target them, and captureBurstEx submits the burst. One
 * CaptureCallbackWrapper per burst serves as the capture callback and as every reader's image
 * listener, and it counts images and results until both totals are met. Readers are held through
 * ImageReaderReference and decremented when replaced or released.
 */
package com.taltato.camera.mode.usecase;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.HardwareBuffer;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.setting.CameraDeviceInfoManager;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class MainRawSubYuvImageCapture extends ImageCapture {
    private static final String TAG = "MainRawSubYuvImageCapture";
    /**
     * Both physical ids are passed to createCaptureRequest so that requests can carry
     * per-physical-camera settings. Because it is a set, the same id given twice is stored once.
     */
    private Set<String> mConfiguredPhysicalCameraIds = new HashSet<>();
    /**
     * Buffer count shared by the main and sub readers; getMaxImages also reports it.
     */
    private final int mMaxImages;
    /**
     * Main physical camera id. configImageReader parses it with Integer.parseInt, so it must be a
     * numeric string; the same holds for mSubId.
     */
    private String mId;
    private String mSubId;
    private ImageReaderReference mSubImageReader;
    /**
     * First RAW_SENSOR size the main camera's map returns, and the size of the main reader.
     */
    private Size mMasterCaptureSize;
    /**
     * Size reported by getPictureSize. It is the preview size, or a YUV size picked on one
     * product, and not the size of any reader.
     */
    private Size mMasterSize;
    private Size mSlaveSize;

    public MainRawSubYuvImageCapture(IModuleReference moduleReference,
            IModuleRequester imagePickupRequester, int maxImages, boolean asSubProcess) {
        super(moduleReference, imagePickupRequester, asSubProcess);
        this.mMaxImages = maxImages;
    }

    /**
     * Builds a YV12 reader at the ISP RAW size with room for 48 images. Any previous tuning reader
     * is decremented before the field is replaced, so repeated calls do not hold the old one.
     */
    @Override
    protected void configTuningImageReader() {
        Size size = SettingCharacteristics.getIspSizeForRaw(
                mReference.getSettingProxy().getCameraCharacteristics());
        ImageReader imageReader = ImageReader.newInstance(
                size.getWidth(), size.getHeight(),
                ImageFormat.YV12, 3 * 16);
        if (mTuningImageReader != null) {
            mTuningImageReader.decrement();
        }
        mTuningImageReader = new ImageReaderReference(imageReader);
    }

    /**
     * Convenience overload that passes isZslCapture false and shutter type 0. Whether the shutter
     * fires at once is still decided by the requests' CONTROL_ENABLE_ZSL values.
     */
    public boolean captureBurstEx(List<CaptureRequest> requests,
            CameraCaptureSession.CaptureCallback callback,
            OnImageAvailableListener onImageAvailableListener,
            OnImageAvailableListener onSubImageAvailableListener,
            OnImageAvailableListener onTuningImageAvailableListener,
            OneShotPreviewFrameListener previewFrameListener,
            Handler cameraHandler) {
        return captureBurstEx(requests, callback, onImageAvailableListener,
                onSubImageAvailableListener, onTuningImageAvailableListener, previewFrameListener,
                cameraHandler, false, 0);
    }

    public boolean captureBurstEx(List<CaptureRequest> requests,
            CameraCaptureSession.CaptureCallback callback,
            OnImageAvailableListener onImageAvailableListener,
            OnImageAvailableListener onSubImageAvailableListener,
            OnImageAvailableListener onTuningImageAvailableListener,
            OneShotPreviewFrameListener previewFrameListener,
            Handler cameraHandler, boolean isZslCapture, int shutterType) {
        // A closed device returns false before onCaptureStart runs. The second check below comes
        // after onCaptureStart, so it must pair with onCaptureFail.
        if (!mRequester.isOpened()) {
            return false;
        }
        onCaptureStart(isZslCapture);
        try {
            if (!mRequester.isOpened()) {
                onCaptureFail();
                return false;
            }
            CameraCaptureSession cameraCaptureSession = mReference.getCameraCaptureSession();
            // Image total is the sum of targets over all requests, and the result total is the
            // request count. Example: 3 requests, each targeting the main and sub surfaces, expect
            // 6 images and 3 results.
            CaptureCallbackWrapper callbackWrapper = new CaptureCallbackWrapper(callback,
                    onImageAvailableListener, onSubImageAvailableListener,
                    onTuningImageAvailableListener, previewFrameListener,
                    getCaptureImageCount(requests), requests.size(), cameraHandler, shutterType);
            // The same wrapper listens on both readers. getSubImageReader dereferences
            // mSubImageReader, so configOutputStream must have run before this point.
            getImageReader().setOnImageAvailableListener(
                    callbackWrapper, cameraHandler);
            getSubImageReader().setOnImageAvailableListener(
                    callbackWrapper, cameraHandler);

            // add tuning image listener
            if (mTuningImageReader != null && onTuningImageAvailableListener != null) {
                // The tuning reader is routed to the wrapper only when a tuning listener exists;
                // otherwise this call leaves that reader's listener as it was.
                mTuningImageReader.get().setOnImageAvailableListener(callbackWrapper, cameraHandler);
                LogUtil.d(TAG, "tuningImageAvailableListener:" + onTuningImageAvailableListener);
            }

            // allMatch on an empty request list is true, so an empty burst takes the
            // immediate-shutter branch.
            boolean isZsl = requests.stream().allMatch(
                    (r) -> r.get(CaptureRequest.CONTROL_ENABLE_ZSL)
            );
            if (isZsl) {
                // notify right now once if zsl request
                callbackWrapper.onShutter(shutterType);
            } else {
                // notify onShutter() once the capture has started
                callbackWrapper.setDelayShutter(true);
            }

            // A CameraAccessException or IllegalStateException from this call is caught below and
            // reported through onCaptureFail.
            cameraCaptureSession.captureBurst(requests, callbackWrapper, cameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            LogUtil.e(TAG, "capture: ", e);
            onCaptureFail();
            return false;
        }
        return true;
    }

    /**
     * Index 0 is taken as the main camera and index 1 as the sub camera, and later entries are
     * ignored. An array with fewer than two entries throws ArrayIndexOutOfBoundsException.
     * Clearing first keeps only the current pair.
     */
    public void setConfiguredPhysicalCameraIds(String[] physicalCameraIds) {
        mId = physicalCameraIds[0];
        mSubId = physicalCameraIds[1];
        mConfiguredPhysicalCameraIds.clear();
        mConfiguredPhysicalCameraIds.add(mId);
        mConfiguredPhysicalCameraIds.add(mSubId);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> outputConfigs,
            SurfaceTexture surfaceTexture, Size previewSize,
            CaptureRequest.Builder requestBuilder) {
        // Precondition: setConfiguredPhysicalCameraIds must already have supplied both ids.
        if (mId == null || mSubId == null) {
            throw new RuntimeException();
        }
        // Creates or reuses the main and sub readers before their surfaces are read below. The
        // returned reader is not needed here.
        configImageReader(previewSize);

        if (mNeedTuningImage) {
            // The tuning stream is set up only on MTK builds, and only when mNeedTuningImage is
            // set.
            if (ProductConfig.isMTK) {
                configTuningImageReader();

                requestBuilder.set(SettingCharacteristics.MTK_ISP_META_ENABLE_CAPTURE_KEY,
                        2
                );
                // Outputs are appended after whatever the caller already put in the list, in this
                // order: tuning, then main, then sub.
                OutputConfiguration config = getTuningOutputConfiguration();
                // the config belongs to the main camera
                config.setPhysicalCameraId(mId);
                outputConfigs.add(config);
            }
        }

        // The main RAW reader's surface is bound to the main physical camera.
        OutputConfiguration outputConfiguration =
                new OutputConfiguration(getImageReader().getSurface());
        outputConfiguration.setPhysicalCameraId(mId);
        outputConfigs.add(outputConfiguration);

        // The sub YUV reader's surface is bound to the sub physical camera.
        OutputConfiguration subOutputConfiguration =
                new OutputConfiguration(getSubImageReader().getSurface());
        subOutputConfiguration.setPhysicalCameraId(mSubId);
        outputConfigs.add(subOutputConfiguration);

        return outputConfigs;
    }

    /**
     * Adds the same targets and settings as configCaptureRequestBuilder. On MTK it also sets the
     * tuning request key and targets the tuning surface, so each request then yields three images
     * instead of two.
     */
    @Override
    public void configCaptureRequestBuilderWithTuningImage(CaptureRequest.Builder requestBuilder) {
        configCaptureRequestBuilder(requestBuilder);

        if (ProductConfig.isMTK) {
            // require tuning image
            requestBuilder.set(
                    SettingCharacteristics.MTK_ISP_META_CAPTURE_REQUEST_KEY, (byte) 0x01);
            requestBuilder.addTarget(getTuningImageSurface());
        }
    }

    /**
     * Each request targets both readers, which is why getCaptureImageCount counts two images per
     * request built here.
     */
    @Override
    public void configCaptureRequestBuilder(CaptureRequest.Builder requestBuilder) {
        requestBuilder.addTarget(getImageReader().getSurface());
        requestBuilder.addTarget(getSubImageReader().getSurface());

        // for jpeg orientation
        requestBuilder.set(CaptureRequest.JPEG_ORIENTATION, getCaptureOrientation());

        // Preference values are applied first and feature values second; the mode keys below are
        // set after both and so override them.
        mRequester.applyPrefValueToCaptureRequestBuilder(
                requestBuilder, CameraDevice.TEMPLATE_STILL_CAPTURE);

        mRequester.configCaptureRequestViaFeatures(null, requestBuilder);

        // force these modes after the preference and feature values are applied
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        requestBuilder.set(CaptureRequest.CONTROL_EXTENDED_SCENE_MODE, 1);

        // On QCOM builds the 3A sync vendor key is set. If setting it throws
        // IllegalArgumentException, the error is logged and the request goes on without the key.
        if (ProductConfig.isQCOM) {
            try {
                // sync 3A for logical camera device.
                requestBuilder.set(SettingCharacteristics.QC_3A_SYNC, 1);
            } catch (IllegalArgumentException ex) {
                LogUtil.e(TAG, "configOutputStream: QC_3A_SYNC not support");
            }
        }
    }

    /**
     * Sums target counts over all requests; a null or empty list gives 0. Example: 2 requests with
     * 3 targets each give 6.
     */
    private int getCaptureImageCount(List<CaptureRequest> requests) {
        if (requests == null || requests.size() == 0) {
            return 0;
        }
        final AtomicInteger surfaceCount = new AtomicInteger(0);
        // An AtomicInteger serves as the accumulator because a lambda cannot reassign a local
        // variable.
        requests.forEach(r -> surfaceCount.getAndAdd(getCaptureRequestSurfaceSize(r)));
        return surfaceCount.get();
    }

    /**
     * Reads a request's target surfaces by reflection on CaptureRequest.getTargets. A null
     * request, a missing method or a null result all count as 0.
     */
    private int getCaptureRequestSurfaceSize(CaptureRequest request) {
        if (request == null) {
            return 0;
        }
        Method getTargetMethod = ApiHelper.getMethod("android.hardware.camera2.CaptureRequest",
                "getTargets");

        if (getTargetMethod == null) {
            return 0;
        }

        // setAccessible lets the reflective call proceed even if the method is not public.
        getTargetMethod.setAccessible(true);

        Collection<Surface> surfaces = (Collection<Surface>) ApiHelper.invokeMethod(
                getTargetMethod, request);
        return surfaces != null ? surfaces.size() : 0;
    }

    @Override
    protected ImageReader configImageReader(Size size) {
        // Aspect ratio of the requested size, e.g. 4000x3000 gives 1.3333.
        float ratio = (float) size.getWidth() / size.getHeight();
        StreamConfigurationMap streamConfigurationMap =
                mReference.getSettingProxy()
                        .getCameraCharacteristics(Integer.parseInt(mId))
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] masterCaptureSizes = Objects.requireNonNull(streamConfigurationMap)
                .getOutputSizes(ImageFormat.RAW_SENSOR);
        // Uses the first RAW_SENSOR size in the order the map returns; no sort is applied here.
        mMasterCaptureSize = masterCaptureSizes[0];

        // On P23114, mMasterSize is chosen from the main camera's YUV sizes near the ratio, capped
        // at 4096x3072 (12,582,912 pixels). Other products use the requested size as is.
        if (ProductConfig.isProductOf(ProductConfig.ProductName.P23114)) {
            // master for parallel route
            Size[] supportMasterSizes = streamConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888);
            Size masterMaxSize = new Size(4096, 3072);
            mMasterSize = SettingUtils.getOptimalSize(supportMasterSizes, ratio, masterMaxSize.getWidth() * masterMaxSize.getHeight(), masterMaxSize.getWidth(), false);
            LogUtil.d(TAG, "mMasterSize:" + mMasterSize + " mMasterCaptureSize: " + mMasterCaptureSize + " supportMasterSizes:" + Arrays.toString(supportMasterSizes) + mMasterCaptureSize + " masterMaxSize:" + masterMaxSize);
        } else {
            mMasterSize = size;
            LogUtil.d(TAG, "mMasterSize:" + mMasterSize + " mMasterCaptureSize: " + mMasterCaptureSize);
        }
        // The existing main reader is reused when its width and height match; only those two
        // values are compared.
        if (mImageReader == null
                || mImageReader.get().getWidth() != mMasterCaptureSize.getWidth()
                || mImageReader.get().getHeight() != mMasterCaptureSize.getHeight()) {
            if (mImageReader != null) {
                mImageReader.decrement();
            }
            ImageReader imageReader = ImageReader.newInstance(
                    mMasterCaptureSize.getWidth(),
                    mMasterCaptureSize.getHeight(),
                    ImageFormat.RAW_SENSOR,
                    mMaxImages, HardwareBuffer.USAGE_CPU_READ_OFTEN);
            mImageReader = new ImageReaderReference(imageReader);
        }

        // slave sensor
        LogUtil.d(TAG, "start get slave camera id support size");
        // Sub-camera characteristics come from CameraDeviceInfoManager, whereas the main camera's
        // come from the setting proxy.
        CameraCharacteristics slaverCharacteristic = CameraDeviceInfoManager.getInstance().getCameraCharacteristics(Integer.parseInt(mSubId));
        Size[] supportSlaveSizes = slaverCharacteristic.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(ImageFormat.YUV_420_888);

        Rect slaverSensorRect = slaverCharacteristic.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        // By default the sub size is capped at the sub sensor's active array; on P23111 and
        // P23111Pro the cap is 2040x1536.
        Size slaverMaxSize = new Size(slaverSensorRect.width(), slaverSensorRect.height());
        if (ProductConfig.isProductOf(ProductConfig.ProductName.P23111, ProductConfig.ProductName.P23111Pro)) {
            // 4M
            slaverMaxSize = new Size(2040, 1536);
        }

        // P23114 forces a 4:3 ratio for the sub stream whatever the preview ratio, while other
        // products match the preview. The cap is multiplied as a long to avoid int overflow.
        mSlaveSize = SettingUtils.getOptimalSize(supportSlaveSizes, ProductConfig.isProductOf(ProductConfig.ProductName.P23114) ? 1.3333f : ratio, (long) slaverMaxSize.getWidth() * slaverMaxSize.getHeight(), slaverMaxSize.getWidth(), false);
        LogUtil.d(TAG, "selected slaveSize: " + mSlaveSize + " supportSlaveSizes:" + Arrays.toString(supportSlaveSizes) + " slaverSensorRect:" + slaverSensorRect);

        // As with the main reader, the sub reader is recreated only when its dimensions change,
        // and the old reference is decremented first.
        if (mSubImageReader == null
                || mSubImageReader.get().getWidth() != mSlaveSize.getWidth()
                || mSubImageReader.get().getHeight() != mSlaveSize.getHeight()) {
            if (mSubImageReader != null) {
                mSubImageReader.decrement();
            }
            ImageReader subImageReader = ImageReader.newInstance(
                    mSlaveSize.getWidth(),
                    mSlaveSize.getHeight(),
                    ImageFormat.YUV_420_888,
                    mMaxImages,
                    HardwareBuffer.USAGE_CPU_READ_OFTEN);
            mSubImageReader = new ImageReaderReference(subImageReader);
        }

        // Returns the main RAW reader; the sub reader is reached through getSubImageReader.
        return mImageReader.get();
    }

    /**
     * Builds a still-capture request over the configured physical ids. It returns null on
     * CameraAccessException, so callers must check for null.
     */
    @Override
    public CaptureRequest.Builder createCaptureRequestBuilder() {
        CaptureRequest.Builder builder = null;
        try {
            builder = mReference.getCameraDevice()
                    .createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE,
                            mConfiguredPhysicalCameraIds);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "createCaptureRequestBuild: ", e);
        }

        return builder;
    }

    @Override
    public Size getPictureSize() {
        // Reports mMasterSize, not the RAW reader's size, which getMasterCaptureSize returns.
        return mMasterSize;
    }

    /**
     * Same as the public builder, but over a physical id set the caller chooses.
     */
    protected CaptureRequest.Builder createCaptureRequestBuilder(
            Set<String> physicalCameraIds) {
        CaptureRequest.Builder builder = null;
        try {
            builder = mReference.getCameraDevice()
                    .createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE,
                            physicalCameraIds);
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

    public Size getMasterCaptureSize() {
        return mMasterCaptureSize;
    }

    @Override
    protected int getFormat() {
        return 0;
    }

    @Override
    public int getMaxImages() {
        return mMaxImages;
    }

    /**
     * Throws NullPointerException before configImageReader has run or after release.
     */
    public ImageReader getSubImageReader() {
        return mSubImageReader.get();
    }

    /**
     * Forwards every capture callback to the caller's callback, routes reader images to the
     * matching listener, and calls onCaptureEnd when both the image and result totals are reached.
     * captureBurstEx registers all of them on one handler, so the counters are updated on that
     * handler's thread.
     */
    protected class CaptureCallbackWrapper extends CameraCaptureSession.CaptureCallback
            implements ImageReader.OnImageAvailableListener {
        CameraCaptureSession.CaptureCallback mCallback;
        OnImageAvailableListener mMainImgListenerEx;
        OnImageAvailableListener mSubImgListenerEx;
        OnImageAvailableListener mTuningImgListenerEx;
        OneShotPreviewFrameListener mPreviewShotListener;
        /**
         * A weak reference keeps the wrapper from holding the handler alive; onShutter skips the
         * preview listener once the handler is gone.
         */
        WeakReference<Handler> mHandler;
        /**
         * Timestamp and frame number of the latest onCaptureStarted; -1 until one arrives.
         */
        long mTimestamp = -1L;
        long mFrameNumber = -1L;
        /**
         * Image and result counters, compared against their expected totals set at construction.
         */
        int mImageCount = 0;
        int mImageSize = 0;
        int mResultCount = 0;
        int mResultSize = 0;
        boolean mImageAvailable;
        boolean mResultAvailable;
        private int mShutterType;
        /**
         * Set for non-ZSL bursts so the shutter fires on the first onCaptureStarted and not at
         * submit time.
         */
        private boolean mShutterDelayed;

        private CaptureCallbackWrapper(CameraCaptureSession.CaptureCallback callback,
                OnImageAvailableListener mainImgListenerEx,
                OnImageAvailableListener subImgListenerEx,
                OnImageAvailableListener tuningImgListenerEx,
                OneShotPreviewFrameListener previewShotListener,
                int imageSize, int resultSize,
                Handler handler, int shutterType) {
            LogUtil.i(TAG, "imageSize: " + imageSize + " resultSize:" + resultSize);
            mCallback = callback;
            mMainImgListenerEx = mainImgListenerEx;
            mSubImgListenerEx = subImgListenerEx;
            mTuningImgListenerEx = tuningImgListenerEx;
            mPreviewShotListener = previewShotListener;
            mHandler = new WeakReference<>(handler);
            mShutterType = shutterType;
            mImageSize = imageSize;
            mResultSize = resultSize;
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request,
                long timestamp, long frameNumber) {
            LogUtil.i(TAG, "onCaptureStarted: ");
            mTimestamp = timestamp;
            mFrameNumber = frameNumber;
            CameraCaptureSession.CaptureCallback callback = mCallback;
            // Cleared right after firing, so later frames of the burst do not send the shutter
            // again.
            if (mShutterDelayed) {
                onShutter(mShutterType);
                mShutterDelayed = false;
            }
            if (callback != null) {
                callback.onCaptureStarted(session, request, timestamp, frameNumber);
            }
        }

        /**
         * Called on shutter, add OneShotPreviewFrameListener.
         *
         * @param shutterType shutter type passed to the module output
         */
        public void onShutter(int shutterType) {
            // The preview listener is registered with its own scale, flip, rotation and label, and
            // only when the handler is still alive. The module's onShutter is called either way.
            OneShotPreviewFrameListener previewShotListener = mPreviewShotListener;
            Handler handler = mHandler.get();
            if (previewShotListener != null && handler != null) {
                mReference.getModuleOutput()
                        .addOneShotPreviewFrameListener(previewShotListener,
                                previewShotListener.getScale(),
                                previewShotListener.isFlipHorizontal(),
                                previewShotListener.getRotation(),
                                previewShotListener.getLabel(),
                                handler);
            }
            mReference.getModuleOutput()
                    .onShutter(shutterType);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                CaptureRequest request,
                CaptureResult partialResult) {
            CameraCaptureSession.CaptureCallback callback = mCallback;
            if (callback != null) {
                callback.onCaptureProgressed(session, request, partialResult);
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                CaptureRequest request,
                TotalCaptureResult result) {
            LogUtil.i(TAG, "onCaptureCompleted: ");
            CameraCaptureSession.CaptureCallback callback = mCallback;
            // A flag is set when the count reaches the request total; e.g. with 3 requests, the
            // third completion sets it.
            if (++mResultCount == mResultSize) {
                mResultAvailable = true;
            }

            if (callback != null) {
                callback.onCaptureCompleted(session, request, result);
            }
            // Whichever side, images or results, finishes last triggers onCaptureEnd; the same
            // check appears in onImageAvailable.
            if (mImageAvailable && mResultAvailable) {
                onCaptureEnd();
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session,
                CaptureRequest request,
                CaptureFailure failure) {
            LogUtil.i(TAG, "onCaptureFailed: ");
            CameraCaptureSession.CaptureCallback callback = mCallback;
            if (callback != null) {
                callback.onCaptureFailed(session, request, failure);
            }
            // The failure is forwarded first and then marked through onCaptureFail. The result
            // counter is not advanced, so a failed frame does not count toward completion.
            onCaptureFail();
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session,
                int sequenceId,
                long frameNumber) {
            CameraCaptureSession.CaptureCallback callback = mCallback;
            if (callback != null) {
                callback.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            }
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session,
                int sequenceId) {
            CameraCaptureSession.CaptureCallback callback = mCallback;
            if (callback != null) {
                callback.onCaptureSequenceAborted(session, sequenceId);
            }
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session,
                CaptureRequest request,
                Surface target,
                long frameNumber) {
            LogUtil.i(TAG, "onCaptureBufferLost: ");
            CameraCaptureSession.CaptureCallback callback = mCallback;
            if (callback != null) {
                callback.onCaptureBufferLost(session, request, target, frameNumber);
            }
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Counts every image from any of the wrapper's readers, including tuning images,
            // against the total from getCaptureImageCount.
            if (++mImageCount == mImageSize) {
                mImageAvailable = true;
            }
            handleImageReader(reader);
            if (mImageAvailable && mResultAvailable) {
                onCaptureEnd();
            }
        }

        /**
         * Matches the reader by identity against the main, sub and tuning readers. A tuning image
         * counts as claimed only when a tuning listener exists.
         */
        protected void handleImageReader(ImageReader reader) {
            ImageReaderReference readerReference = null;
            OnImageAvailableListener mAvailableListener = null;
            if (mImageReader != null
                    && reader == mImageReader.get()) {
                mAvailableListener = mMainImgListenerEx;
                readerReference = mImageReader;
                LogUtil.d(TAG, "mMainImgListenerEx");
            } else if (mSubImageReader != null
                    && reader == mSubImageReader.get()) {
                mAvailableListener = mSubImgListenerEx;
                readerReference = mSubImageReader;
                LogUtil.d(TAG, "mSubImgListenerEx");
            } else if (mTuningImageReader != null && mTuningImageReader.get() == reader) {
                mAvailableListener = mTuningImgListenerEx;
                if (mAvailableListener != null) {
                    readerReference = mTuningImageReader;
                    LogUtil.d(TAG, "mTuningImgListenerEx");
                }
            }
            if (mAvailableListener != null) {
                // The listener receives the reader reference and must acquire the image itself.
                mAvailableListener.onImageAvailable(readerReference, 0);
            } else {
                Image image;
                // An image nobody claims is acquired and closed so it does not tie up one of the
                // reader's buffers. acquireLatestImage also drops any older queued images.
                if ((image = reader.acquireLatestImage()) != null) {
                    image.close();
                }
            }
        }

        /**
         * captureBurstEx calls this with true for non-ZSL bursts; onCaptureStarted resets it after
         * firing.
         */
        public void setDelayShutter(boolean delayShutter) {
            mShutterDelayed = delayShutter;
        }
    }
}
