/*
 * Takes one burst capture across several image readers that are passed in (raw, YUV, an optional
 * JPEG reader and an optional tuning reader) and routes each image that arrives to a listener for
 * its format. captureBurstEx checks that the requester is open and calls onCaptureStart. It then
 * builds a CaptureCallbackWrapper that acts as both the session capture callback and the image
 * listener of the readers, decides whether to report the shutter now or at the first started
 * frame, and submits captureBurst. The wrapper counts completed results against the number of
 * requests and arrived images against the sum of request target surfaces. It calls onCaptureEnd
 * once both totals are reached. The reader setup overrides return zero or null, and
 * configOutputStream throws.
 */
package com.taltato.camera.mode.usecase;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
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
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 组合ImageCapture类，通过组合的方式进行单次拍照处理。 可以接不同的ImageReader通过captureBurst进行拍摄，基于CombinationImageCapture可构造其他的一些抓拍处理类。
 */
public class CombinationImageCapture extends ImageCapture {

    private final static String TAG = "CombinationImageCapture";

    /**
     * Readers are never created here; the surface getters and handleImageReader always go through
     * the reader that each reference currently returns.
     */
    private final ImageReaderReference mRawImageReader;
    private final ImageReaderReference mYuvImageReader;
    private final ImageReaderReference mJpegImageReader;
    private final ImageReaderReference mTuningImageReader;
    /**
     * Chooses the value written to the MTK ISP tuning request key in
     * configCaptureRequestBuilderWithTuningImage: 1 when true, 2 when false.
     */
    private final boolean mUseRawTuning;

    public CombinationImageCapture(IModuleReference reference, IModuleRequester requester,
            ImageReaderReference rawImageReader, ImageReaderReference yuvImageReader,
            ImageReaderReference tuningImageReader, boolean useRawTuning) {
        // The flag passed to super is true exactly when a tuning reader is supplied; what the base
        // class does with it is decided there.
        super(reference, requester, (tuningImageReader != null));
        mRawImageReader = rawImageReader;
        mYuvImageReader = yuvImageReader;
        mTuningImageReader = tuningImageReader;
        mUseRawTuning = useRawTuning;
        // With no JPEG reader, getJpegImageSurface returns null and handleImageReader never
        // matches a JPEG reader.
        mJpegImageReader = null;
    }

    public CombinationImageCapture(IModuleReference reference, IModuleRequester requester,
            ImageReaderReference rawImageReader, ImageReaderReference yuvImageReader,
            ImageReaderReference jpegImageReader, ImageReaderReference tuningImageReader,
            boolean useRawTuning) {
        super(reference, requester, (tuningImageReader != null));
        mRawImageReader = rawImageReader;
        mYuvImageReader = yuvImageReader;
        mJpegImageReader = jpegImageReader;
        mTuningImageReader = tuningImageReader;
        mUseRawTuning = useRawTuning;
    }

    /**
     * Returns false only when the requester is not open, either before or right after
     * onCaptureStart. A CameraAccessException is logged and sent to onCaptureFail but still
     * returns true. The raw and YUV references must not be null, because their listeners are
     * replaced without a check.
     */
    public boolean captureBurstEx(List<CaptureRequest> requests,
            CameraCaptureSession.CaptureCallback callback, OnImageAvailableListener rawListener,
            OnImageAvailableListener yuvListener, OnImageAvailableListener tuningListener,
            OneShotPreviewFrameListener previewShotListener, Handler handler, boolean isZsl,
            int shutterSound) {
        if (!mRequester.isOpened()) {
            return false;
        }
        onCaptureStart(isZsl);
        try {
            // Checked a second time after onCaptureStart, so a close that happens between the two
            // checks ends in onCaptureFail instead of a submitted burst.
            if (!mRequester.isOpened()) {
                //可能关闭相机了。
                onCaptureFail();
                return false;
            }
            CameraCaptureSession session = mReference.getCameraCaptureSession();
            // The image total is the sum of target surfaces over all requests, and the result
            // total is the request count. For example, three requests that each target raw and YUV
            // give 6 images and 3 results.
            CaptureCallbackWrapper wrapper = new CaptureCallbackWrapper(callback, rawListener,
                    yuvListener, tuningListener, previewShotListener, getCaptureImageCount(requests),
                    requests.size(), handler, shutterSound);
            // Setting the wrapper replaces any listener the reader had before, so images from this
            // burst are counted and routed only by this wrapper.
            mRawImageReader.get().setOnImageAvailableListener(wrapper, handler);
            mYuvImageReader.get().setOnImageAvailableListener(wrapper, handler);
            // The tuning reader is hooked only when a listener is given; otherwise its existing
            // listener stays in place.
            if (mTuningImageReader != null && tuningListener != null) {
                mTuningImageReader.get().setOnImageAvailableListener(wrapper, handler);
                LogUtil.d(TAG, "tuningImageAvailableListener:" + tuningListener);
            }

            // The shutter is reported right away only when every request enables ZSL, and an empty
            // list counts as all ZSL. One non-ZSL request makes the wrapper wait for the first
            // onCaptureStarted.
            boolean isAllZslBurstRequest = requests.stream().allMatch(
                    request -> request.get(CaptureRequest.CONTROL_ENABLE_ZSL));
            if (isAllZslBurstRequest) {
                //不是多帧的可能是双联抓拍。需要直接在这里上报快门音。
                wrapper.onShutter(shutterSound);
            } else {
                //Note:多帧抓拍的需要延迟上报快门。
                wrapper.setDelayShutter(true);
            }
            // The wrapper is also the session callback, so results and images update the same
            // counters, all posted to the same handler.
            session.captureBurst(requests, wrapper, handler);
        } catch (CameraAccessException ex) {
            LogUtil.e(TAG, "capture: ", ex);
            onCaptureFail();
        }
        return true;
    }

    /**
     * Same flow as the overload above, but it registers the raw and JPEG readers and passes a JPEG
     * listener to the wrapper. The YUV reader's listener is not set here.
     */
    public boolean captureBurstEx(List<CaptureRequest> requests,
            CameraCaptureSession.CaptureCallback callback, OnImageAvailableListener rawListener,
            OnImageAvailableListener yuvListener,OnImageAvailableListener jpegListener,
                                  OnImageAvailableListener tuningListener,
            OneShotPreviewFrameListener previewShotListener, Handler handler, boolean isZsl,
            int shutterSound) {
        if (!mRequester.isOpened()) {
            return false;
        }
        onCaptureStart(isZsl);
        try {
            if (!mRequester.isOpened()) {
                //可能关闭相机了。
                onCaptureFail();
                return false;
            }
            CameraCaptureSession session = mReference.getCameraCaptureSession();
            CaptureCallbackWrapper wrapper = new CaptureCallbackWrapper(callback, rawListener,
                    yuvListener,jpegListener, tuningListener, previewShotListener, getCaptureImageCount(requests),
                    requests.size(), handler, shutterSound);
            mRawImageReader.get().setOnImageAvailableListener(wrapper, handler);
            // The JPEG reference is used without a null check, so this overload needs an instance
            // built with the constructor that takes a JPEG reader.
            mJpegImageReader.get().setOnImageAvailableListener(wrapper, handler);
            if (mTuningImageReader != null && tuningListener != null) {
                mTuningImageReader.get().setOnImageAvailableListener(wrapper, handler);
                LogUtil.d(TAG, "tuningImageAvailableListener:" + tuningListener);
            }

            boolean isAllZslBurstRequest = requests.stream().allMatch(
                    request -> request.get(CaptureRequest.CONTROL_ENABLE_ZSL));
            if (isAllZslBurstRequest) {
                //不是多帧的可能是双联抓拍。需要直接在这里上报快门音。
                wrapper.onShutter(shutterSound);
            } else {
                //Note:多帧抓拍的需要延迟上报快门。
                wrapper.setDelayShutter(true);
            }
            session.captureBurst(requests, wrapper, handler);
        } catch (CameraAccessException ex) {
            LogUtil.e(TAG, "capture: ", ex);
            onCaptureFail();
        }
        return true;
    }

    /**
     * No single format applies, because each combined reader keeps its own format.
     */
    @Override
    protected int getFormat() {
        return 0;
    }

    @Override
    protected ImageReader configImageReader(Size pictureSize) {
        return null;
    }

    /**
     * Always throws, so this class cannot add outputs to a session; the surface getters below
     * expose the readers' surfaces instead.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> configs,
            SurfaceTexture previewTexture, Size previewSize,
            CaptureRequest.Builder builder) {
        //CombinationImageCapture不能进行configOutputStream因为它的imageReader已经在RawImageCapture和tuningImageReader中进行config过了。
        throw new RuntimeException(
                "CombinationImageCapture can't configOutputStream " + "for it's imageReader"
                        + " has already configOutputStream" + "in RawImageCapture and "
                        + "tuningImageReader");
    }

    /**
     * Left empty because the tuning reader arrives ready-made from the constructor.
     */
    @Override
    protected void configTuningImageReader() {

    }

    @Override
    public Surface getTuningImageSurface() {
        // Null when no tuning reader was given or when the reference holds no reader right now;
        // the raw, YUV and JPEG getters below follow the same null rule.
        return (mTuningImageReader != null && mTuningImageReader.get() != null) ? mTuningImageReader
                .get().getSurface() : null;
    }

    public Surface getRawImageSurface() {
        return (mRawImageReader != null && mRawImageReader.get() != null) ? mRawImageReader.get()
                .getSurface() : null;
    }

    public Surface getYuvImageSurface() {
        return (mYuvImageReader != null && mYuvImageReader.get() != null) ? mYuvImageReader.get()
                .getSurface() : null;
    }

    public Surface getJpegImageSurface() {
        return (mJpegImageReader != null && mJpegImageReader.get() != null) ? mJpegImageReader.get()
                .getSurface() : null;
    }

    /**
     * Returns null when the device throws CameraAccessException, so callers must check the result
     * before configuring the builder.
     */
    @Override
    public CaptureRequest.Builder createCaptureRequestBuilder() {
        CaptureRequest.Builder builder = null;
        try {
            builder = mReference.getCameraDevice().createCaptureRequest(
                    CameraDevice.TEMPLATE_STILL_CAPTURE);
        } catch (CameraAccessException ex) {
            LogUtil.e(TAG, "createCaptureRequestBuild: ", ex);
        }
        return builder;
    }

    /**
     * Same as above, but uses the two-argument createCaptureRequest so the request carries
     * settings for the given physical camera ids.
     */
    protected CaptureRequest.Builder createCaptureRequestBuilder(Set<String> physicalCameraIds) {
        CaptureRequest.Builder builder = null;
        try {
            builder = mReference.getCameraDevice().createCaptureRequest(
                    CameraDevice.TEMPLATE_STILL_CAPTURE, physicalCameraIds);
        } catch (CameraAccessException ex) {
            LogUtil.e(TAG, "createCaptureRequestBuild: ", ex);
        }
        return builder;
    }

    @Override
    public void configCaptureRequestBuilder(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.JPEG_ORIENTATION, getCaptureOrientation());
        mRequester.applyPrefValueToCaptureRequestBuilder(builder, 2);
        mRequester.configCaptureRequestViaFeatures(null, builder);
        // CONTROL_MODE is forced to AUTO after the feature step, so it overrides any mode the
        // features chose.
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        // Written again last, so the final orientation is getCaptureOrientation even if the
        // preference or feature calls in between changed it.
        builder.set(CaptureRequest.JPEG_ORIENTATION, getCaptureOrientation());
    }

    @Override
    public void configCaptureRequestBuilderWithTuningImage(CaptureRequest.Builder builder) {
        configCaptureRequestBuilder(builder);
        // On MTK devices the ISP meta key is first set to 1 and then set again through trySet. For
        // example, mUseRawTuning false writes 2, and true writes 1.
        if (ProductConfig.isMTK) {
            builder.set(SettingCharacteristics.MTK_ISP_META_CAPTURE_REQUEST_KEY,
                    (byte) 1);
            int temp = mUseRawTuning ? 1 : 2;
            LogUtil.i(TAG, "captureBuilder set com.mediatek.control.capture.ispTuningRequest: " + temp);
            SettingCharacteristics.trySet(builder,
                    SettingCharacteristics.MTK_ISP_META_CAPTURE_REQUEST_KEY, (byte) temp);
        }
    }

    @Override
    public int getMaxImages() {
        return 0;
    }

    /**
     * A null or empty list gives 0. AtomicInteger serves as a counter the lambda can change, which
     * a local int does not allow.
     */
    private int getCaptureImageCount(List<CaptureRequest> requests) {
        if (requests == null || requests.size() == 0) {
            return 0;
        }
        AtomicInteger size = new AtomicInteger(0);
        requests.forEach(
                captureRequest -> size.getAndAdd(getCaptureRequestSurfaceSize(captureRequest)));
        return size.get();
    }

    /**
     * Reads the request's target surfaces by reflection on CaptureRequest.getTargets through
     * ApiHelper. A failed lookup or a null result counts the request as 0 surfaces. setAccessible
     * lets the call go through even if the method is not public.
     */
    private int getCaptureRequestSurfaceSize(CaptureRequest captureRequest) {
        if (captureRequest == null) {
            return 0;
        }
        Method method = ApiHelper.getMethod("android.hardware.camera2.CaptureRequest", "getTargets");
        if (method == null) {
            return 0;
        }
        method.setAccessible(true);
        Collection<Surface> surfaces = (Collection<Surface>) ApiHelper.invokeMethod(method,
                captureRequest);
        return surfaces != null ? surfaces.size() : 0;
    }

    @Override
    public Size getPictureSize() {
        // The picture size is the YUV reader's size, so the YUV reference must hold a reader even
        // when the JPEG overload is used.
        return new Size(mYuvImageReader.get().getWidth(), mYuvImageReader.get().getHeight());
    }

    /**
     * One instance serves one burst. It forwards every session callback to the caller's callback,
     * counts completed results and arrived images, and calls onCaptureEnd from whichever side
     * reaches its total last. The counters are plain ints; captureBurst and the reader listeners
     * all post to the same handler.
     */
    protected class CaptureCallbackWrapper extends CameraCaptureSession.CaptureCallback implements
            ImageReader.OnImageAvailableListener {
        int mImageSize;
        int mResultSize;

        /**
         * Stays -1 until the first onCaptureStarted, then holds the timestamp and frame number of
         * the latest started frame.
         */
        long mTimestamp = -1;
        long mFrameNumber = -1;

        int mImageCount = 0;
        int mResultCount = 0;

        /**
         * Each flag is set when its count reaches its total and is never cleared inside the
         * wrapper.
         */
        boolean mImageAvailable;
        boolean mResultAvailable;
        private final int mShutterType;
        private boolean mShutterDelayed;

        CameraCaptureSession.CaptureCallback mCallback;
        OnImageAvailableListener mRawImgListenerEx;
        OnImageAvailableListener mYuvImgListenerEx;
        OnImageAvailableListener mJpegImgListenerEx;
        OnImageAvailableListener mTuningImgListenerEx;

        OneShotPreviewFrameListener mPreviewShotListener;
        /**
         * The weak reference keeps the wrapper from holding the handler alive; if the handler has
         * been collected, onShutter skips the preview-frame listener.
         */
        WeakReference<Handler> mHandler;

        /**
         * Leaves the JPEG listener null, so handleImageReader would drain and close any JPEG
         * image.
         */
        private CaptureCallbackWrapper(CameraCaptureSession.CaptureCallback callback,
                OnImageAvailableListener rawListenerEx, OnImageAvailableListener yuvListenerEx,
                OnImageAvailableListener tuningListenerEx,
                OneShotPreviewFrameListener previewShotListener, int imageSize, int resultSize,
                Handler handler, int shutterType) {
            LogUtil.i(TAG,
                    "imageSize: " + imageSize + " resultSize:" + resultSize);
            mCallback = callback;
            mRawImgListenerEx = rawListenerEx;
            mYuvImgListenerEx = yuvListenerEx;
            mTuningImgListenerEx = tuningListenerEx;
            mPreviewShotListener = previewShotListener;
            mHandler = new WeakReference<>(handler);
            mShutterType = shutterType;

            mImageSize = imageSize;
            mResultSize = resultSize;
        }

        //带jpeg格式图片回调处理的构造。
        private CaptureCallbackWrapper(CameraCaptureSession.CaptureCallback callback,
                OnImageAvailableListener rawListenerEx, OnImageAvailableListener yuvListenerEx,
                OnImageAvailableListener jpegListenerEx,
                OnImageAvailableListener tuningListenerEx,
                OneShotPreviewFrameListener previewShotListener, int imageSize, int resultSize,
                Handler handler, int shutterType) {
            LogUtil.i(TAG,
                    "imageSize: " + imageSize + " resultSize:" + resultSize);
            mCallback = callback;
            mRawImgListenerEx = rawListenerEx;
            mYuvImgListenerEx = yuvListenerEx;
            mJpegImgListenerEx = jpegListenerEx;
            mTuningImgListenerEx = tuningListenerEx;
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
            // The delayed shutter fires only on the first started frame, because the flag is
            // cleared right after.
            if (mShutterDelayed) {
                onShutter(mShutterType);
                mShutterDelayed = false;
            }
            if (mCallback != null) {
                mCallback.onCaptureStarted(session, request, timestamp, frameNumber);
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                CaptureResult partialResult) {
            if (mCallback != null) {
                mCallback.onCaptureProgressed(session, request, partialResult);
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                TotalCaptureResult result) {
            LogUtil.i(TAG, "onCaptureCompleted: ");
            CameraCaptureSession.CaptureCallback callback = mCallback;
            // With mResultSize 3, the third completed result sets mResultAvailable. The end check
            // comes after forwarding, so the caller's callback sees the result before
            // onCaptureEnd.
            mResultCount++;
            if (mResultCount == mResultSize) {
                mResultAvailable = true;
            }
            if (callback != null) {
                callback.onCaptureCompleted(session, request, result);
            }
            if (mImageAvailable && mResultAvailable) {
                onCaptureEnd();
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                CaptureFailure failure) {
            LogUtil.i(TAG, "onCaptureFailed: ");
            CameraCaptureSession.CaptureCallback callback = mCallback;
            if (callback != null) {
                callback.onCaptureFailed(session, request, failure);
            }
            // A single failed request triggers onCaptureFail after the caller's callback has seen
            // the failure; counting of later results and images continues.
            onCaptureFail();
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId,
                long frameNumber) {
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
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request,
                Surface target, long frameNumber) {
            LogUtil.i(TAG, "onCaptureBufferLost: ");
            if (mCallback != null) {
                mCallback.onCaptureBufferLost(session, request, target, frameNumber);
            }
        }

        /**
         * 上报快门音
         *
         * @param shutterType 快门声音类型
         */
        public void onShutter(int shutterType) {
            // Fields are copied to locals before use. A preview-shot listener is registered with
            // its own scale, flip, rotation and label only while the handler is still alive, and
            // the shutter type is reported in every case.
            OneShotPreviewFrameListener previewShotListener = mPreviewShotListener;
            Handler handler = mHandler.get();
            if (previewShotListener != null && handler != null) {
                mReference.getModuleOutput().addOneShotPreviewFrameListener(previewShotListener,
                        previewShotListener.getScale(), previewShotListener.isFlipHorizontal(),
                        previewShotListener.getRotation(), previewShotListener.getLabel(), handler);
            }
            mReference.getModuleOutput().onShutter(shutterType);
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Images from every registered reader count, including ones drained without a
            // listener. For example, 2 requests that target raw and YUV give a total of 4, reached
            // by the fourth image.
            mImageCount++;
            if (mImageCount == mImageSize) {
                mImageAvailable = true;
            }
            // The image is handed off or closed before the end check, so onCaptureEnd runs after
            // the last image has been delivered.
            handleImageReader(reader);
            if (mImageAvailable && mResultAvailable) {
                onCaptureEnd();
            }
        }

        protected void handleImageReader(ImageReader reader) {
            OnImageAvailableListener imageAvailableListener = null;
            ImageReaderReference imageReaderReference = null;
            // Readers are matched by identity in the order raw, YUV, JPEG, tuning. The tuning
            // branch also needs a listener; without one, its image falls through and is drained.
            if (mRawImageReader != null && reader == mRawImageReader.get()) {
                imageAvailableListener = mRawImgListenerEx;
                imageReaderReference = mRawImageReader;
                LogUtil.d(TAG, "rawImage available");
            } else if (mYuvImageReader != null && reader == mYuvImageReader.get()) {
                imageAvailableListener = mYuvImgListenerEx;
                imageReaderReference = mYuvImageReader;
                LogUtil.d(TAG, "yuvImage available" + "q");
            }else if (mJpegImageReader != null && reader == mJpegImageReader.get()) {
                imageAvailableListener = mJpegImgListenerEx;
                imageReaderReference = mJpegImageReader;
                LogUtil.d(TAG, "jpeg available ");
            }else if (mTuningImageReader != null && mTuningImageReader.get() == reader
                    && mTuningImgListenerEx != null) {
                imageAvailableListener = mTuningImgListenerEx;
                imageReaderReference = mTuningImageReader;
                LogUtil.d(TAG, "tuningImage available");
            }
            // 没有对应监听的图片直接取出并释放。
            if (imageAvailableListener != null) {
                // The listener receives the reader reference rather than an Image, with 0 as its
                // second argument.
                imageAvailableListener.onImageAvailable(imageReaderReference, 0);
            } else {
                // An unread image keeps one of the reader's buffers in use; acquireLatestImage
                // also closes any older queued images before returning the newest.
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    image.close();
                }
            }
        }

        /**
         * Set before captureBurst is submitted, so the first onCaptureStarted sees it.
         */
        public void setDelayShutter(boolean delayShutter) {
            this.mShutterDelayed = delayShutter;
        }
    }

}
