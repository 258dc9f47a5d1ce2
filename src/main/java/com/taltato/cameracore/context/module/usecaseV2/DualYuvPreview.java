/*
 * Streams a logical multi-camera through two ImageReader streams, one bound to the first physical
 * camera id and one to the last. configOutputStream must run first: it picks the two ids, builds
 * new readers with the requested size and the fixed format and buffer count, and returns one
 * output configuration per physical camera. configPreview or configPreviewEx then adds or removes
 * the reader surfaces on the preview request and installs wrapper listeners. A wrapper forwards a
 * frame to the caller only while its reader is current and the requester reports the surface
 * created, and drops the frame otherwise. The main and sub sides each guard their reader and
 * listeners with their own lock, while the started flag is read outside them.
 */
package com.taltato.cameracore.context.module.usecaseV2;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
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

import java.util.List;
import java.util.Set;

public class DualYuvPreview extends Preview {

    private final String TAG = "DualYuvPreview";

    // return the first camera id
    private String mId;
    // return the last camera id
    private String mSubId;

    private final int mFormat;
    private final int mMaxImages;

    /**
     * Read without a lock by startPreview, startPreviewEx and stopPreview, and volatile so they
     * see the value last written under subPreviewLock by configPreview, configPreviewEx or
     * release.
     */
    private volatile boolean mPreviewStarted;

    /**
     * Plain and Ex listeners are held separately, but both kinds are installed on the same two
     * readers, so whichever configure method ran last decides which wrapper receives frames.
     */
    private ImageReader.OnImageAvailableListener mMainListener;
    private ImageReader.OnImageAvailableListener mSubListener;

    private YuvPreview.OnImageAvailableListener mMainListenerEx;
    private YuvPreview.OnImageAvailableListener mSubListenerEx;

    private ImageReaderReference mMainImageReader = null;
    private ImageReaderReference mSlaveImageReader = null;

    private final Object mainPreviewLock = new Object();
    private final Object subPreviewLock = new Object();

    /**
     * Forwards to the Ex listener with the reference wrapper rather than the raw reader. A frame
     * that is not forwarded is acquired and closed at once, so the reader's maxImages buffers
     * never fill and stall the stream. That happens for a replaced reader, after release, with no
     * listener, or before the surface exists.
     */
    private final ImageReader.OnImageAvailableListener mMainImageAvailableListenerEx = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (mainPreviewLock) {
                if (mMainImageReader != null && mMainImageReader.get() == reader
                        && mMainListenerEx != null && mRequester.isSurfaceCreated()) {
                    mMainListenerEx.onImageAvailable(mMainImageReader);
                } else {
                    Image img = reader.acquireLatestImage();
                    if (img != null) {
                        img.close();
                    }
                }
            }
        }
    };

    private final ImageReader.OnImageAvailableListener mSubImageAvailableListenerEx = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (subPreviewLock) {
                if (mSlaveImageReader != null && mSlaveImageReader.get() == reader
                        && mSubListenerEx != null && mRequester.isSurfaceCreated()) {
                    mSubListenerEx.onImageAvailable(mSlaveImageReader);
                } else {
                    Image img = reader.acquireLatestImage();
                    if (img != null) {
                        img.close();
                    }
                }
            }
        }
    };

    /**
     * Runs the same check as the Ex wrapper, but hands the raw reader to the plain listener, which
     * then has to acquire and close the image itself.
     */
    private final ImageReader.OnImageAvailableListener mMainImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (mainPreviewLock) {
                if (mMainImageReader != null && mMainImageReader.get() == reader
                        && mMainListener != null && mRequester.isSurfaceCreated()) {
                    mMainListener.onImageAvailable(reader);
                } else {
                    Image img = reader.acquireLatestImage();
                    if (img != null) {
                        img.close();
                    }
                }
            }
        }
    };

    private final ImageReader.OnImageAvailableListener mSubImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (subPreviewLock) {
                if (mSlaveImageReader != null && mSlaveImageReader.get() == reader
                        && mSubListener != null && mRequester.isSurfaceCreated()) {
                    mSubListener.onImageAvailable(reader);
                } else {
                    Image img = reader.acquireLatestImage();
                    if (img != null) {
                        img.close();
                    }
                }
            }
        }
    };

    /**
     * format and maxImages stay fixed for the life of this object and are reused for both readers
     * each time configOutputStream rebuilds them.
     */
    public DualYuvPreview(IModuleReference reference, IModuleRequester requester,
                          int format, int maxImages) {
        super(reference, requester);
        mFormat = format;
        mMaxImages = maxImages;
    }

    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> list,
                                                        SurfaceTexture surfaceTexture, Size pictureSize,
                                                        CaptureRequest.Builder builder) {

        Set<String> physicalCameraIds = getPhysicalCameraIds();
        LogUtil.i(TAG, "configOutputStream: getPhysicalCameraIds = " + physicalCameraIds);
        // Ids are taken in the set's iteration order. The set needs at least one entry, and with
        // exactly one, main and sub both target the same physical camera.
        mId = (String) physicalCameraIds.toArray()[0];
        mSubId = (String) physicalCameraIds.toArray()[physicalCameraIds.size() - 1];

        // The old reference is decremented and replaced under the lock, so a wrapper running at
        // the same time sees either the old reader, and drops its frame, or the new one.
        synchronized (mainPreviewLock) {
            if (mMainImageReader != null) {
                mMainImageReader.decrement();
            }
            mMainImageReader = configImageReader(pictureSize);
        }

        synchronized (subPreviewLock) {
            if (mSlaveImageReader != null) {
                mSlaveImageReader.decrement();
            }
            mSlaveImageReader = configImageReader(pictureSize);
        }

        // Both readers use the same pictureSize, and setPhysicalCameraId routes each stream to its
        // own physical camera of the logical device.
        OutputConfiguration outputConfiguration = new OutputConfiguration(mMainImageReader.get().getSurface());
        outputConfiguration.setPhysicalCameraId(mId);
        list.add(outputConfiguration);

        OutputConfiguration outputSubConfiguration = new OutputConfiguration(mSlaveImageReader.get().getSurface());
        outputSubConfiguration.setPhysicalCameraId(mSubId);
        list.add(outputSubConfiguration);

        return list;
    }

    private ImageReaderReference configImageReader(Size size) {
        ImageReader reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), mFormat, mMaxImages);
        return new ImageReaderReference(reader);
    }

    /**
     * Needs configOutputStream to have run first, because it dereferences both readers. A null
     * listener removes that reader's surface from the builder but still installs the wrapper,
     * which then drains frames. The builder only takes effect once it is submitted, as the start
     * and stop methods do through updatePreview.
     */
    public void configPreview(CaptureRequest.Builder builder,
                              ImageReader.OnImageAvailableListener listener, Handler handler,
                              ImageReader.OnImageAvailableListener subListener, Handler subHandler) {

        synchronized (mainPreviewLock) {
            if (listener != null) {
                builder.addTarget(mMainImageReader.get().getSurface());
            } else {
                builder.removeTarget(mMainImageReader.get().getSurface());
            }
            mMainListener = listener;
            mMainImageReader.get().setOnImageAvailableListener(mMainImageAvailableListener, handler);
        }

        synchronized (subPreviewLock) {
            if (subListener != null) {
                builder.addTarget(mSlaveImageReader.get().getSurface());
            } else {
                builder.removeTarget(mSlaveImageReader.get().getSurface());
            }
            mSubListener = subListener;
            mSlaveImageReader.get().setOnImageAvailableListener(mSubImageAvailableListener, subHandler);
            /**
             * 为了保证preview startPreview和 stopPreview 状态的正确配置
             * 这里采用监听来更新preview 的 状态
             */
            mPreviewStarted = (mMainListener != null || mSubListener != null);
        }
    }

    public void configPreviewEx(CaptureRequest.Builder builder,
                                YuvPreview.OnImageAvailableListener listener, Handler handler,
                                YuvPreview.OnImageAvailableListener subListener, Handler subHandler) {

        synchronized (mainPreviewLock) {
            if (listener != null) {
                builder.addTarget(mMainImageReader.get().getSurface());
            } else {
                builder.removeTarget(mMainImageReader.get().getSurface());
            }
            mMainListenerEx = listener;
            mMainImageReader.get().setOnImageAvailableListener(mMainImageAvailableListenerEx, handler);
        }

        synchronized (subPreviewLock) {
            if (subListener != null) {
                builder.addTarget(mSlaveImageReader.get().getSurface());
            } else {
                builder.removeTarget(mSlaveImageReader.get().getSurface());
            }
            mSubListenerEx = subListener;
            mSlaveImageReader.get().setOnImageAvailableListener(mSubImageAvailableListenerEx, subHandler);
            /**
             * 为了保证preview startPreview和 stopPreview 状态的正确配置
             * 这里采用监听来更新preview 的 状态
             */
            mPreviewStarted = (mMainListenerEx != null || mSubListenerEx != null);
        }
    }

    /**
     * Does nothing while the flag is true, so changing listeners requires stopPreview first.
     * updatePreview is then asked to apply the changed builder.
     */
    public void startPreviewEx(YuvPreview.OnImageAvailableListener mainListener, Handler mainHandler,
                               YuvPreview.OnImageAvailableListener subListener, Handler subHandler) {
        if (!mPreviewStarted) {
            configPreviewEx(mReference.getPreviewRequestBuilder(), mainListener, mainHandler, subListener, subHandler);
            mRequester.updatePreview(true);
        }
    }

    public void startPreview(ImageReader.OnImageAvailableListener mainListener, Handler mainHandler,
                             ImageReader.OnImageAvailableListener subListener, Handler subHandler) {
        if (!mPreviewStarted) {
            configPreview(mReference.getPreviewRequestBuilder(), mainListener, mainHandler, subListener, subHandler);
            mRequester.updatePreview(true);
        }
    }

    /**
     * Always clears through the plain path. For example, after startPreviewEx with only a main
     * listener the flag is true. This call then removes both surfaces, swaps in the plain
     * wrappers, which drain frames, and sets the flag false. The stored Ex listener stays set but
     * is no longer called.
     */
    public void stopPreview() {
        if (mPreviewStarted) {
            configPreview(mReference.getPreviewRequestBuilder(), null, null, null, null);
            mRequester.updatePreview(true);
        }
    }

    /**
     * Drops both readers under their locks, so any wrapper still attached finds a null reference
     * and drains its frames. Listeners are kept, the flag is cleared, and a later start needs
     * configOutputStream to rebuild the readers first.
     */
    @Override
    public void release() {

        synchronized (mainPreviewLock) {
            if (mMainImageReader != null) {
                mMainImageReader.decrement();
                mMainImageReader = null;
            }
        }

        synchronized (subPreviewLock) {
            if (mSlaveImageReader != null) {
                mSlaveImageReader.decrement();
                mSlaveImageReader = null;
            }
            mPreviewStarted = false;
        }
    }

    public Set<String> getPhysicalCameraIds(){
        return mReference.getSettingProxy().getCameraCharacteristics().getPhysicalCameraIds();
    }

    /**
     * Passing the physical id set lets the returned builder carry per-physical-camera settings as
     * well as the logical ones.
     */
    public CaptureRequest.Builder createPreviewRequestBuilder(CameraDevice device)
            throws CameraAccessException{
        return device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW, getPhysicalCameraIds());
    }

    public String getId() {
        return mId;
    }

    public String getSubId() {
        return mSubId;
    }

    /**
     * Returns null before configOutputStream has run and after release.
     */
    public ImageReaderReference getMainImageReaderRef(){
        return mMainImageReader;
    }

    public ImageReaderReference getSubImageReaderRef(){
        return mSlaveImageReader;
    }
}
