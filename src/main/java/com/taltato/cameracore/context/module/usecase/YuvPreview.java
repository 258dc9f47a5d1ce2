/*
 * Owns one ImageReader that receives preview frames, wrapped in an ImageReaderReference and
 * recreated on each configOutputStream call. configPreview and configPreviewEx attach or detach
 * the reader's surface on the preview request builder and install an internal wrapper listener
 * that forwards frames only while this reader is current, a client listener is set and the
 * requester's surface exists; in every other case the newest image is acquired and closed so
 * buffers keep flowing. startPreview and stopPreview flip mPreviewStarted and then ask the
 * requester to refresh the repeating preview. Stream configuration has to come first:
 * configPreview, configPreviewEx and configCaptureRequestBuilder do nothing while no reader
 * exists.
 */
package com.taltato.cameracore.context.module.usecase;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.utils.LogUtil;

import java.util.List;

public class YuvPreview extends Preview {
    private static final String TAG = "YuvPreview";
    private final int mFormat;
    private final int mMaxImage;
    private ImageReaderReference mImageReader;
    /**
     * Volatile because startPreview, stopPreview and isPreviewStarted read it without taking the
     * lock.
     */
    private volatile boolean mPreviewStarted;
    /**
     * Kept so stopPreview can reinstall the listener on the same handler used to start.
     */
    private Handler mHandler;

    /**
     * The reader identity check means callbacks from a reader already replaced or released are
     * drained, not forwarded.
     */
    private final ImageReader.OnImageAvailableListener mImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (YuvPreview.this) {
                if (mImageReader != null && mImageReader.get() == reader && mListener != null && mRequester.isSurfaceCreated()) {
                    mListener.onImageAvailable(reader);
                } else {
                    // acquireLatestImage takes all queued images and closes all but the newest,
                    // and closing that one too frees every buffer so the reader cannot fill up to
                    // its maxImages limit and stall.
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        image.close();
                    }
                }
            }
        }
    };

    /**
     * Same gating as the plain wrapper, but the client receives the ImageReaderReference instead
     * of the raw reader.
     */
    private final ImageReader.OnImageAvailableListener mImageAvailableListenerEx = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (YuvPreview.this) {
                if (mImageReader != null && mImageReader.get() == reader && mListenerEx != null && mRequester.isSurfaceCreated()) {
                    mListenerEx.onImageAvailable(mImageReader);
                } else {
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        image.close();
                    }
                }
            }
        }
    };

    public YuvPreview(IModuleReference reference, IModuleRequester requester, int format, int maxCount) {
        super(reference, requester);
        mFormat = format;
        mMaxImage = maxCount;
    }

    /**
     * Defaults to YUV_420_888 with three buffers.
     */
    public YuvPreview(IModuleReference reference, IModuleRequester requester) {
        this(reference, requester, ImageFormat.YUV_420_888, 3);
    }

    @Override
    public synchronized List<OutputConfiguration> configOutputStream(List<OutputConfiguration> outputConfigs, SurfaceTexture surface, Size previewSize, CaptureRequest.Builder previewRequestBuilder) {
        // Each call replaces the reader, so only the most recently added configuration is backed
        // by mImageReader.
        OutputConfiguration config = getOutputConfiguration(previewSize);
        outputConfigs.add(config);
        return outputConfigs;
    }

    /**
     * Adds an output bound to the given physical camera.
     */
    public synchronized List<OutputConfiguration> configOutputStream(List<OutputConfiguration> outputConfigs, SurfaceTexture surface, Size previewSize, CaptureRequest.Builder previewRequestBuilder, String physicalCameraId) {
        OutputConfiguration config = getOutputConfiguration(previewSize);
        config.setPhysicalCameraId(physicalCameraId);
        outputConfigs.add(config);
        return outputConfigs;
    }

    /**
     * Releases any existing reader before creating one at the preview size with the fixed format
     * and buffer count.
     */
    private OutputConfiguration getOutputConfiguration(Size previewSize) {
        if (mImageReader != null) {
            release();
        }
        ImageReader reader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), mFormat, mMaxImage);
        mImageReader = new ImageReaderReference(reader);
        Surface surface = mImageReader.get().getSurface();
        return new OutputConfiguration(surface);
    }

    /**
     * Decrements the reference and clears the field, which turns both wrapper listeners into
     * drainers for any late frames.
     */
    @Override
    public synchronized void release() {
        LogUtil.d(TAG, "release: ");
        if (mImageReader != null) {
            mImageReader.decrement();
            mImageReader = null;
        }
    }

    /**
     * A null listener removes the surface from the builder and marks preview stopped; the wrapper
     * is installed in both cases so frames arriving after removal are still drained.
     */
    public synchronized void configPreview(CaptureRequest.Builder previewRequestBuilder, ImageReader.OnImageAvailableListener listener, Handler handler) {
        if (mImageReader == null || previewRequestBuilder == null) {
            return;
        }
        if (listener != null) {
            previewRequestBuilder.addTarget(mImageReader.get().getSurface());
            mPreviewStarted = true;
        } else {
            previewRequestBuilder.removeTarget(mImageReader.get().getSurface());
            mPreviewStarted = false;
        }
        mImageReader.get().setOnImageAvailableListener(mImageAvailableListener, handler);
        mHandler = handler;
        mListener = listener;
    }

    /**
     * Mirrors configPreview but installs the Ex wrapper and stores into mListenerEx.
     */
    public synchronized void configPreviewEx(CaptureRequest.Builder previewRequestBuilder, OnImageAvailableListener listener, Handler handler) {
        if (mImageReader == null || previewRequestBuilder == null) {
            return;
        }
        if (listener != null) {
            previewRequestBuilder.addTarget(mImageReader.get().getSurface());
            mPreviewStarted = true;
        } else {
            previewRequestBuilder.removeTarget(mImageReader.get().getSurface());
            mPreviewStarted = false;
        }
        mImageReader.get().setOnImageAvailableListener(mImageAvailableListenerEx, handler);
        mHandler = handler;
        mListenerEx = listener;
    }

    /**
     * No-op when already started; updatePreview(true) makes the requester apply the builder
     * change.
     */
    public void startPreviewEx(OnImageAvailableListener listener, Handler backgroundHandler) {
        if (!mPreviewStarted) {
            configPreviewEx(mReference.getPreviewRequestBuilder(), listener, backgroundHandler);
            mRequester.updatePreview(true);
        }
    }

    public void startPreview(ImageReader.OnImageAvailableListener listener, Handler backgroundHandler) {
        if (!mPreviewStarted) {
            configPreview(mReference.getPreviewRequestBuilder(), listener, backgroundHandler);
            mRequester.updatePreview(true);
        }
    }

    /**
     * Always goes through configPreview with a null listener, so after a start through
     * configPreviewEx it installs the plain wrapper, which drains every frame while mListener is
     * null.
     */
    public void stopPreview() {
        if (mPreviewStarted) {
            configPreview(mReference.getPreviewRequestBuilder(), null, mHandler);
            mRequester.updatePreview(true);
        }
    }

    public boolean isPreviewStarted() {
        return mPreviewStarted;
    }

    /**
     * Reads the field once so the null check and the use see the same reference; no lock is taken.
     */
    public void configCaptureRequestBuilder(CaptureRequest.Builder builder) {
        ImageReaderReference imageReader = mImageReader;
        if (imageReader == null) {
            return;
        }
        builder.addTarget(imageReader.get().getSurface());
    }

    public int getMaxImage() {
        return mMaxImage;
    }

    public int getFormat() {
        return mFormat;
    }

    /**
     * Requires a configured, unreleased stream; mImageReader is dereferenced without a check.
     */
    public ImageReader getImageReader() {
        return mImageReader.get();
    }

    /**
     * Set and cleared only inside the synchronized configPreview, and read by the wrapper under
     * the same lock.
     */
    private ImageReader.OnImageAvailableListener mListener = null;
    private OnImageAvailableListener mListenerEx = null;

    /**
     * Lets clients receive the reference wrapper rather than the raw ImageReader.
     */
    public interface OnImageAvailableListener {
        void onImageAvailable(ImageReaderReference imageReader);
    }
}
