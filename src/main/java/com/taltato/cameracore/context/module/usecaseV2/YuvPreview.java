/*
 * Provides a preview stream backed by an ImageReader and routes its frames to one of two listener
 * styles. configOutputStream creates a fresh reader of the given size, format and buffer count,
 * dropping any earlier one; configPreview or configPreviewEx then targets or untargets its surface
 * on a request builder and installs a forwarding listener, and the start and stop methods wrap
 * those calls. Reader and listener changes and both forwarding callbacks lock the same instance,
 * so a callback never sees a half-swapped reader or listener.
 */
package com.taltato.cameracore.context.module.usecaseV2;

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
  private final int mMaxImage;

  private Handler mHandler;
  private ImageReaderReference mImageReader;
  /**
   * Volatile because isPreviewStarted and the start and stop methods read it without holding the
   * lock.
   */
  private volatile boolean mPreviewStarted;
  private final ImageReader.OnImageAvailableListener mImageAvailableListener = new ImageReader.OnImageAvailableListener() {
    @Override
    public void onImageAvailable(ImageReader reader) {
      synchronized (YuvPreview.this) {
        // Frames are forwarded only from the current reader, with a listener set and the
        // requester's surface created; frames from a replaced reader or arriving too early are
        // dropped.
        if (mImageReader != null && mImageReader.get() == reader && mListener != null && mRequester.isSurfaceCreated()) {
          mListener.onImageAvailable(reader);
        } else {
          // Unforwarded frames are still acquired and closed so their buffers return to the reader
          // and its queue, capped at the max image count, does not fill.
          Image img = reader.acquireLatestImage();
          if (img != null) {
            img.close();
          }
        }
      }
    }
  };
  private final ImageReader.OnImageAvailableListener mImageAvailableListenerEx = new ImageReader.OnImageAvailableListener() {
    @Override
    public void onImageAvailable(ImageReader reader) {
      synchronized (YuvPreview.this) {
        if (mImageReader != null && mImageReader.get() == reader && mListenerEx != null && mRequester.isSurfaceCreated()) {
          mListenerEx.onImageAvailable(mImageReader);
        } else {
          Image img = reader.acquireLatestImage();
          if (img != null) {
            img.close();
          }
        }
      }
    }
  };

  private ImageReader.OnImageAvailableListener mListener = null;
  private OnImageAvailableListener mListenerEx = null;
  private final int mFormat;

  public YuvPreview(
      IModuleReference moduleReference, IModuleRequester moduleRequester
  ) {
    this(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 3);
  }

  public YuvPreview(
      IModuleReference moduleReference, IModuleRequester moduleRequester,
      int format, int maxImg
  ) {
    super(moduleReference, moduleRequester);
    mFormat = format;
    mMaxImage = maxImg;
  }

  @Override
  public synchronized List<OutputConfiguration> configOutputStream(
      List<OutputConfiguration> configs,
      SurfaceTexture surfaceTexture,
      Size size, CaptureRequest.Builder builder
  ) {
    configs.add(getOutputConfiguration(size));
    return configs;
  }

  public synchronized List<OutputConfiguration> configOutputStream(
      List<OutputConfiguration> configs,
      SurfaceTexture surfaceTexture, Size size,
      CaptureRequest.Builder builder, String defaultCameraId
  ) {
    final OutputConfiguration configuration = getOutputConfiguration(size);
    configuration.setPhysicalCameraId(defaultCameraId);
    configs.add(configuration);
    return configs;
  }

  private OutputConfiguration getOutputConfiguration(Size size) {
    // A reconfiguration gives up the previous reader through release before making a new one, so
    // at most one reader is held.
    if (mImageReader != null) {
      release();
    }
    // create an instance for yuv preview.
    ImageReader reader = ImageReader.newInstance(
        size.getWidth(),
        size.getHeight(),
        mFormat,
        mMaxImage
    );

    mImageReader = new ImageReaderReference(reader);
    Surface configureSurface = mImageReader.get()
        .getSurface();
    return new OutputConfiguration(configureSurface);
  }

  @Override
  public synchronized void release() {
    LogUtil.d(TAG, "release: ");
    if (mImageReader != null) {
      // The wrapper is decremented rather than the reader closed here, and clearing the field
      // makes later configPreview calls return early.
      mImageReader.decrement();
      mImageReader = null;
    }
  }

  public synchronized void configPreview(
      CaptureRequest.Builder builder, ImageReader.OnImageAvailableListener listener,
      Handler handler
  ) {
    if (mImageReader == null || builder == null) {
      return;
    }
    // A null listener means stop: the surface is removed from the builder, yet the forwarding
    // listener stays installed so frames keep being drained.
    if (listener != null) {
      builder.addTarget(mImageReader.get()
          .getSurface());
      mPreviewStarted = true;
    } else {
      builder.removeTarget(mImageReader.get()
          .getSurface());
      mPreviewStarted = false;
    }
    // A reader holds one listener at a time, so whichever of configPreview and configPreviewEx ran
    // last decides the forwarding path.
    mImageReader.get()
        .setOnImageAvailableListener(mImageAvailableListener, handler);
    // The handler is kept so stopPreview can reinstall the listener on the same handler.
    mHandler = handler;
    mListener = listener;
  }

  public synchronized void configPreviewEx(
      CaptureRequest.Builder builder, OnImageAvailableListener listener,
      Handler handler
  ) {
    if (mImageReader == null || builder == null) {
      return;
    }
    if (listener != null) {
      builder.addTarget(mImageReader.get()
          .getSurface());
      mPreviewStarted = true;
    } else {
      builder.removeTarget(mImageReader.get()
          .getSurface());
      mPreviewStarted = false;
    }
    mImageReader.get()
        .setOnImageAvailableListener(mImageAvailableListenerEx, handler);
    mHandler = handler;
    mListenerEx = listener;
  }

  public void startPreviewEx(OnImageAvailableListener listener, Handler handler) {
    if (!mPreviewStarted) {
      configPreviewEx(
          mReference.getPreviewRequestBuilder(),
          listener, handler
      );
      // Runs only when not already started; the builder is changed first, then the requester is
      // told to update the preview.
      mRequester.updatePreview(true);
    }
  }

  public void startPreview(ImageReader.OnImageAvailableListener listener, Handler handler) {
    if (!mPreviewStarted) {
      configPreview(
          mReference.getPreviewRequestBuilder(),
          listener, handler
      );
      mRequester.updatePreview(true);
    }
  }

  public void stopPreview() {
    if (mPreviewStarted) {
      // Stopping always goes through configPreview, so after startPreviewEx the reader switches to
      // the plain forwarding listener with no listener set and frames are drained; mListenerEx
      // stays assigned.
      configPreview(mReference.getPreviewRequestBuilder(), null, mHandler);
      mRequester.updatePreview(true);
    }
  }

  public boolean isPreviewStarted() {
    return mPreviewStarted;
  }

  public void configCaptureRequestBuilder(CaptureRequest.Builder builder) {
    if (mImageReader == null) {
      return;
    }
    builder.addTarget(mImageReader.get()
        .getSurface());
  }

  public int getMaxImage() {
    return mMaxImage;
  }

  public int getFormat() {
    return mFormat;
  }

  public ImageReader getImageReader() {
    // Only valid between configOutputStream and release; with no reader the field is null.
    return mImageReader.get();
  }

  public interface OnImageAvailableListener {
    void onImageAvailable(ImageReaderReference imageReader);
  }
}
