/*
 * Runs two YUV preview streams from one logical camera, one ImageReader per physical camera id.
 * setConfiguredPhysicalCameraIds must run first, because configOutputStream throws without both
 * ids. configOutputStream creates the readers and adds one OutputConfiguration per id.
 * configPreview or configPreviewEx then adds or removes the reader surfaces as request targets and
 * installs wrapper listeners. startPreview, startPreviewEx and stopPreview use mPreviewStarted to
 * act only on a state change, then ask the requester to refresh the preview. Each reader and its
 * listeners are guarded by their own lock, and the wrappers drop frames from replaced readers or
 * when no listener or surface is ready.
 */
package com.taltato.cameracore.context.module.usecase;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.HardwareBuffer;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DualYuvPreview extends Preview {
    private final String TAG = "DualYuvPreview";
    private ImageReaderReference mMainImageReader = null;
    private ImageReaderReference mSlaveImageReader = null;

    /**
     * Separate locks let main and sub callbacks, which may run on different handlers, proceed
     * without waiting on each other.
     */
    private final Object mainPreviewLock = new Object();
    private final Object subPreviewLock = new Object();
    private final int mFormat;
    private final int mMaxImages;
    private String mId;
    private String mSubId;
    private Set<String> mConfiguredPhysicalCameraIds = new HashSet<>();
    /**
     * Set by configPreview and configPreviewEx, read by the start and stop methods, and cleared by
     * release; volatile because it is written outside both locks.
     */
    private volatile boolean mPreviewStarted;
    /**
     * The Ex listeners are handed the ImageReaderReference wrapper, while the plain listeners
     * below get the raw ImageReader.
     */
    private YuvPreview.OnImageAvailableListener mMainListenerEx;
    private YuvPreview.OnImageAvailableListener mSubListenerEx;
    private final ImageReader.OnImageAvailableListener mMainImageAvailableListenerEx = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {

            synchronized (mainPreviewLock){
                // A frame is dropped if its reader is no longer the current one
                // (configOutputStream replaced or release cleared it), if no listener is set, or
                // if the requester reports no surface; acquiring and closing the frame drains the
                // reader so it does not back up.
                if (mMainImageReader == null || mMainImageReader.get() != reader || mMainListenerEx == null || !mRequester.isSurfaceCreated()) {
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        image.close();
                    }
                    return;
                }
                // The wrapper is handed on, not the raw reader it came from.
                mMainListenerEx.onImageAvailable(mMainImageReader);
            }
        }
    };
    private ImageReader.OnImageAvailableListener mMainListener;
    private ImageReader.OnImageAvailableListener mSubListener;
    private final ImageReader.OnImageAvailableListener mMainImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (mainPreviewLock){
                if (mMainImageReader == null || mMainImageReader.get() != reader || mMainListener == null || !mRequester.isSurfaceCreated()) {
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        image.close();
                    }
                    return;
                }
                // The callee gets the raw reader and must acquire its images itself.
                mMainListener.onImageAvailable(reader);
            }
        }
    };
    private final ImageReader.OnImageAvailableListener mSubImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (subPreviewLock){
                // Same drop rules as the main path, under subPreviewLock.
                if (mSlaveImageReader == null || mSlaveImageReader.get() != reader || mSubListener == null
                        || !mRequester.isSurfaceCreated()) {
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        image.close();
                    }
                    return;
                }
                mSubListener.onImageAvailable(reader);
            }
        }
    };
    private final ImageReader.OnImageAvailableListener mSubImageAvailableListenerEx = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (subPreviewLock){

                if (mSlaveImageReader == null || mSlaveImageReader.get() != reader || mSubListenerEx == null
                        || !mRequester.isSurfaceCreated()) {
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        image.close();
                    }
                    return;
                }
                mSubListenerEx.onImageAvailable(mSlaveImageReader);
            }
        }
    };

    public DualYuvPreview(IModuleReference moduleReference, IModuleRequester requester, int format, int maxImageCount) {
        super(moduleReference, requester);
        mFormat = format;
        mMaxImages = maxImageCount;
    }

    /**
     * Expects at least two entries, with index 0 as the main camera and index 1 as the sub camera;
     * a shorter array throws. If both ids are equal, the set holds only one id.
     */
    public void setConfiguredPhysicalCameraIds(String[] physicalCameraIds) {
        mId = physicalCameraIds[0];
        mSubId = physicalCameraIds[1];
        mConfiguredPhysicalCameraIds.clear();
        mConfiguredPhysicalCameraIds.add(mId);
        mConfiguredPhysicalCameraIds.add(mSubId);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> list, SurfaceTexture surfaceTexture, Size size, CaptureRequest.Builder builder) {
        // Both ids are needed to bind each stream to a physical camera.
        if (mId== null || mSubId==null) {
            throw new RuntimeException();
        }

        synchronized (mainPreviewLock){
            if (mMainImageReader != null) {
                // Drops this object's count on the previous reader before a new one replaces it,
                // so reconfiguring does not keep the old reader.
                mMainImageReader.decrement();
            }
            mMainImageReader = configImageReader(size);
        }
        synchronized (subPreviewLock){
            if (mSlaveImageReader != null) {
                mSlaveImageReader.decrement();
            }
            mSlaveImageReader = configImageReader(size);
        }
        // Both streams share the same size, format and maximum image count; the first is bound to
        // mId and the second to mSubId.
        OutputConfiguration outputConfig = new OutputConfiguration(mMainImageReader.get().getSurface());
        // The preview stream use case is set only if the device lists that capability; each check
        // queries and logs the capabilities again.
        if (getAvailableCapabilities().contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_STREAM_USE_CASE)) {
            outputConfig.setStreamUseCase(CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES_PREVIEW);
        }
        outputConfig.setPhysicalCameraId(mId);
        list.add(outputConfig);
        outputConfig = new OutputConfiguration(mSlaveImageReader.get().getSurface());
        if (getAvailableCapabilities().contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_STREAM_USE_CASE)) {
            outputConfig.setStreamUseCase(CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES_PREVIEW);
        }
        outputConfig.setPhysicalCameraId(mSubId);
        list.add(outputConfig);

        return list;
    }


    /**
     * On MTK the buffers are for GPU sampling whatever the format; elsewhere non-PRIVATE formats
     * get CPU-read usage and PRIVATE gets no usage flags. The parameter hides the field of the
     * same name.
     */
    private long getUsage(int mFormat) {
        long usage = 0;
        if (ProductConfig.isMTK) {
            usage = HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE;
        } else {
            if (mFormat != ImageFormat.PRIVATE) {
                usage = HardwareBuffer.USAGE_CPU_READ_OFTEN;
            }
        }
        return usage;
    }

    private ImageReaderReference configImageReader(Size size) {
        int width = size.getWidth();
        int height = size.getHeight();
        long usage = getUsage(mFormat);
        ImageReader im = ImageReader.newInstance(width, height, mFormat, mMaxImages, usage);
        return new ImageReaderReference(im);
    }

    /**
     * configOutputStream must have run first, or the reader fields are null. A non-null listener
     * adds that reader's surface as a target and null removes it. The plain wrapper is installed
     * in either case, replacing any Ex wrapper on that reader.
     */
    public void configPreview(CaptureRequest.Builder builder, ImageReader.OnImageAvailableListener listener, Handler mains, ImageReader.OnImageAvailableListener subListener, Handler subs) {
        boolean masterPreviewStarted;
        synchronized (mainPreviewLock) {
            if (listener != null) {
                builder.addTarget(mMainImageReader.get().getSurface());
            } else {
                builder.removeTarget(mMainImageReader.get().getSurface());
            }
            mMainListener = listener;
            // With a null handler, ImageReader sends callbacks to the calling thread's looper.
            mMainImageReader.get().setOnImageAvailableListener(mMainImageAvailableListener, mains);
        }

        synchronized (subPreviewLock) {
            if (subListener != null) {
                builder.addTarget(mSlaveImageReader.get().getSurface());
            } else {
                builder.removeTarget(mSlaveImageReader.get().getSurface());
            }
            mSubListener = subListener;
            mSlaveImageReader.get().setOnImageAvailableListener(mSubImageAvailableListener, subs);
            // Preview counts as started if either stream has a listener.
            masterPreviewStarted = listener != null || subListener != null;
        }
        mPreviewStarted = masterPreviewStarted;
    }

    /**
     * Works like configPreview but sets the Ex listeners and installs the Ex wrappers; the plain
     * listener fields are left as they were.
     */
    public void configPreviewEx(CaptureRequest.Builder builder, YuvPreview.OnImageAvailableListener listener, Handler mains, YuvPreview.OnImageAvailableListener subListener, Handler subs) {
        synchronized (mainPreviewLock) {
            if (listener != null) {
                builder.addTarget(mMainImageReader.get().getSurface());
            } else {
                builder.removeTarget(mMainImageReader.get().getSurface());
            }
            mMainListenerEx = listener;
            mMainImageReader.get().setOnImageAvailableListener(mMainImageAvailableListenerEx, mains);
        }

        boolean masterPreviewStarted;
        synchronized (subPreviewLock) {
            if (subListener != null) {
                builder.addTarget(mSlaveImageReader.get().getSurface());
            } else {
                builder.removeTarget(mSlaveImageReader.get().getSurface());
            }
            mSubListenerEx = subListener;
            mSlaveImageReader.get().setOnImageAvailableListener(mSubImageAvailableListenerEx, subs);
            masterPreviewStarted = listener != null || subListener != null;

        }
        mPreviewStarted = masterPreviewStarted;
    }

    public void startPreviewEx(YuvPreview.OnImageAvailableListener listener, Handler mains, YuvPreview.OnImageAvailableListener subListener, Handler subs) {
        if (!mPreviewStarted) {
            // Only the builder is changed here; updatePreview(true) makes the requester apply it.
            configPreviewEx(mReference.getPreviewRequestBuilder(), listener, mains, subListener, subs);
            mRequester.updatePreview(true);
        }
    }
    public void startPreview(ImageReader.OnImageAvailableListener listener, Handler mains, ImageReader.OnImageAvailableListener subListener, Handler subs) {
        if (!mPreviewStarted) {
            configPreview(mReference.getPreviewRequestBuilder(), listener, mains, subListener, subs);
            mRequester.updatePreview(true);
        }
    }

    public void stopPreview() {
        if (mPreviewStarted) {
            // Removes both targets and installs the plain wrappers with no listeners, so any
            // frames that still arrive are dropped. This includes a preview started through
            // startPreviewEx.
            configPreview(mReference.getPreviewRequestBuilder(), null, null, null, null);
            mRequester.updatePreview(true);
        }
    }

    @Override
    public void release() {
        // Setting the readers to null makes any late callbacks take the drop path.
        synchronized (mainPreviewLock){
            if (mMainImageReader != null) {
                mMainImageReader.decrement();
                mMainImageReader = null;
            }
        }

        synchronized (subPreviewLock){
            if (mSlaveImageReader != null) {
                mSlaveImageReader.decrement();
                mSlaveImageReader = null;
            }
        }
        mPreviewStarted = false;
    }

    /**
     * The request carries both physical ids; before setConfiguredPhysicalCameraIds runs, the set
     * is empty.
     */
    public CaptureRequest.Builder createPreviewRequestBuilder(CameraDevice cameraDevice) throws CameraAccessException {
        return cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW,mConfiguredPhysicalCameraIds);
    }

    public String getId() {
        return mId;
    }

    public String getSubId() {
        return mSubId;
    }

    public ImageReaderReference getMainImageReaderRef(){
        return mMainImageReader;
    }

    public ImageReaderReference getSubImageReaderRef(){
        return mSlaveImageReader;
    }

    /**
     * Returns an empty list when the characteristic is missing, so the contains checks are simply
     * false.
     */
    private List<Integer> getAvailableCapabilities(){
        int[] availableCapabilities=get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (availableCapabilities==null){
            LogUtil.i(TAG," available capabilities is null");
            return new ArrayList<>();
        }
        final List<Integer> capabilities = new ArrayList<>(availableCapabilities.length);
        for (Integer capability : availableCapabilities) {
            capabilities.add(capability);
        }
        LogUtil.i(TAG,"available capabilities are:"+capabilities);
        return capabilities;
    }

    /**
     * Returns null both when the key has no value and when the device rejects the key; the two
     * cases differ only in the log message.
     */
    public<T> T get(CameraCharacteristics.Key<T> key) {
        T result=null;
        try {
            result = mReference.getSettingProxy().getCameraCharacteristics().get(key);

            if (result==null) {
                LogUtil.e(TAG,key.getName() + "was null");
            }

        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG,key.getName() + " was not supported by this device");
        }
        return result;
    }

    /**
     * Returns null before configOutputStream or after release.
     */
    public Size getMasterPreviewSize() {
        if (mMainImageReader != null) {
            return new Size(mMainImageReader.get().getWidth(), mMainImageReader.get().getHeight());
        }
        return null;
    }
}
