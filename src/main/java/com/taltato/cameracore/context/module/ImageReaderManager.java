/*
 * Owns every ImageReader and both persistent MediaCodec input surfaces that a camera context uses,
 * creating each one lazily. Most config methods reuse the held reader when its width and height
 * already match the requested Size; otherwise they close it and build a new one. The matching
 * reader getters never create anything and throw a RuntimeException while the field is null, so a
 * config call must come before them. The two codec surfaces are different: they are created on
 * their first get call. release closes or releases every held object and nulls its field, so the
 * next config call starts fresh.
 */
package com.taltato.cameracore.context.module;

import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.util.Size;
import android.view.Surface;

import com.taltato.common.utils.LogUtil;

public class ImageReaderManager {
    public static final String TAG = "ImageReaderManager";

    /**
     * JPEG still-capture reader with maxImages 2, kept until a different size is requested or
     * release runs.
     */
    private ImageReader mJpegCaptureReader;

    private ImageReader mSubYuvPreviewReader;

    /**
     * Unlike the other YUV readers, this one is rebuilt on every config call and takes its pixel
     * format from the caller.
     */
    private ImageReader mYuvPreviewReader;
    /**
     * A YUV_420_888 reader whose config turns a non-positive maxImages into 1.
     */
    private ImageReader m3rdAlgorithmYuvImageReader;

    private ImageReader mYuvCaptureReader;
    private ImageReader mSubYuvCaptureReader;

    /**
     * A RAW10 reader that holds a single image at a time.
     */
    private ImageReader mRawImageReader;

    /**
     * Created on the first getMediaCodecSurface call and released by releaseCodecSurface or
     * release.
     */
    private Surface mCodecSurface;

    /**
     * Has the same lifecycle as mCodecSurface, and can also be released alone through
     * releaseSlowMotionMediaCodecSurface.
     */
    private Surface mSlowMotionCodecSurface;

    /**
     * For video snapshot
     */
    private ImageReader mVideoSnapShotImageReader;

    /**
     * A YUY2 reader that holds up to 3 images.
     */
    private ImageReader mYUY2ImageReader;
    /**
     * configMTKJpegImageReader replaces this reader on every call, even when the size is the same.
     */
    private ImageReader mMTKJpegImageReader;

    public ImageReaderManager() {
    }

    /**
     * Example: a first call with 4000x3000 creates a JPEG reader, and a second 4000x3000 call
     * returns that same instance. A later 1920x1080 call closes it and returns a new one. Closing
     * the old reader also releases its Surface, so callers must use the Surface of the returned
     * reader.
     */
    public ImageReader configJpegImageReader(Size size) {
        int jpegWidth = size.getWidth();
        int jpegHeight = size.getHeight();
        // Only width and height are compared, because format and maxImages are constants in this
        // method, so size is the only thing that can differ.
        if (mJpegCaptureReader == null || mJpegCaptureReader.getWidth() != jpegWidth
                || mJpegCaptureReader.getHeight() != jpegHeight) {
            if (mJpegCaptureReader != null) {
                mJpegCaptureReader.close();
            }
            LogUtil.v(TAG, "create jpeg image reader, size = " + size);

            mJpegCaptureReader = ImageReader.newInstance(jpegWidth, jpegHeight, ImageFormat.JPEG, 2);
        }
        return mJpegCaptureReader;
    }

    /**
     * Throws instead of returning null, so a call before configJpegImageReader, or after release,
     * fails at once.
     */
    public ImageReader getJpegImageReader() {
        if (mJpegCaptureReader == null) {
            throw new RuntimeException("jpeg image reader is null");
        }
        return mJpegCaptureReader;
    }

    /**
     * Uses the same reuse-by-size rule as configJpegImageReader, but keeps a separate field, so
     * configuring it never touches mJpegCaptureReader.
     */
    public ImageReader configVideoSnapShotImageReader(Size size) {
        int jpegWidth = size.getWidth();
        int jpegHeight = size.getHeight();
        if (mVideoSnapShotImageReader == null || mVideoSnapShotImageReader.getWidth() != jpegWidth
                || mVideoSnapShotImageReader.getHeight() != jpegHeight) {
            if (mVideoSnapShotImageReader != null) {
                mVideoSnapShotImageReader.close();
            }
            LogUtil.v(TAG, "create jpeg image reader, size = " + size);
            mVideoSnapShotImageReader = ImageReader.newInstance(jpegWidth, jpegHeight, ImageFormat.JPEG, 2);
        }
        return mVideoSnapShotImageReader;
    }

    public ImageReader getVideoJpegImageReader() {
        if (mVideoSnapShotImageReader == null) {
            throw new RuntimeException("jpeg image reader is null");
        }
        return mVideoSnapShotImageReader;
    }

    /**
     * A size change closes the old reader, along with any images it still holds, before the new
     * one is built.
     */
    public ImageReader configYUY2ImageReader(Size size) {
        int width = size.getWidth();
        int height = size.getHeight();
        if (mYUY2ImageReader == null || mYUY2ImageReader.getWidth() != width
                || mYUY2ImageReader.getHeight() != height) {
            if (mYUY2ImageReader != null) {
                mYUY2ImageReader.close();
            }
            LogUtil.d(TAG, "create YUY2 image reader, size = " + size);
            mYUY2ImageReader = ImageReader.newInstance(width, height, ImageFormat.YUY2, 3);
        }
        return mYUY2ImageReader;
    }

    public ImageReader getYUY2ImageReader() {
        if (mYUY2ImageReader == null) {
            throw new RuntimeException("YUY2 image reader is null");
        }
        return mYUY2ImageReader;
    }

    /**
     * maxImages counts only when a reader is built. A reader built with 2 images stays at 2 if it
     * is requested again with 4 at the same size. The same holds for every reuse-by-size config
     * here that takes maxImages.
     */
    public ImageReader configSubYuvPreviewReader(Size size, int maxImages) {
        int subYuvWidth = size.getWidth();
        int subYuvHeight = size.getHeight();
        if (mSubYuvPreviewReader == null || mSubYuvPreviewReader.getWidth() != subYuvWidth
                || mSubYuvPreviewReader.getHeight() != subYuvHeight) {
            if (mSubYuvPreviewReader != null) {
                mSubYuvPreviewReader.close();
            }
            LogUtil.v(TAG, "create preview yuv image reader, size = " + size);

            mSubYuvPreviewReader = ImageReader.newInstance(subYuvWidth, subYuvHeight,
                    ImageFormat.YUV_420_888, maxImages);
        }
        return mSubYuvPreviewReader;
    }

    public ImageReader getSubYuvPreviewReader() {
        if (null == mSubYuvPreviewReader) {
            throw new RuntimeException("preview yuv image reader is null");
        }
        return mSubYuvPreviewReader;
    }

    /**
     * Synchronized on this instance, as closeYuvPreviewReader is, and also called from release.
     * Nulling the field makes the next config call build a new reader and makes the getter throw
     * until then.
     */
    public synchronized void closeSubYuvPreviewReader() {
        if (mSubYuvPreviewReader != null) {
            mSubYuvPreviewReader.close();
            mSubYuvPreviewReader = null;
        }
    }

    /**
     * Kept apart from the sub preview reader, so both can exist at once with different sizes and
     * maxImages.
     */
    public ImageReader configSubYuvCaptureReader(Size size, int maxImages) {
        int subYuvWidth = size.getWidth();
        int subYuvHeight = size.getHeight();
        if (mSubYuvCaptureReader == null || mSubYuvCaptureReader.getWidth() != subYuvWidth
                || mSubYuvCaptureReader.getHeight() != subYuvHeight) {
            if (mSubYuvCaptureReader != null) {
                mSubYuvCaptureReader.close();
            }
            LogUtil.v(TAG, "create preview yuv image reader, size = " + size);

            mSubYuvCaptureReader = ImageReader.newInstance(subYuvWidth, subYuvHeight,
                    ImageFormat.YUV_420_888, maxImages);
        }
        return mSubYuvCaptureReader;
    }

    public ImageReader getSubYuvCaptureReader() {
        if (null == mSubYuvCaptureReader) {
            throw new RuntimeException("preview yuv image reader is null");
        }
        return mSubYuvCaptureReader;
    }

    public ImageReader configYuvCaptureReader(Size size, int maxImages) {
        int yuvWidth = size.getWidth();
        int yuvHeight = size.getHeight();
        if (mYuvCaptureReader == null || mYuvCaptureReader.getWidth() != yuvWidth
                || mYuvCaptureReader.getHeight() != yuvHeight) {
            if (mYuvCaptureReader != null) {
                mYuvCaptureReader.close();
            }
            LogUtil.v(TAG, "create capture yuv image reader, size = " + size);

            mYuvCaptureReader = ImageReader.newInstance(yuvWidth, yuvHeight,
                    ImageFormat.YUV_420_888, maxImages);
        }
        return mYuvCaptureReader;
    }

    public ImageReader getYuvCaptureReader() {
        if (null == mYuvCaptureReader) {
            throw new RuntimeException("capture yuv image reader is null");
        }
        return mYuvCaptureReader;
    }

    /**
     * maxImages is fixed at 1, so the consumer must close each acquired image before another can
     * be acquired from this reader.
     */
    public ImageReader configRawImageReader(Size size) {
        int rawWidth = size.getWidth();
        int rawHeight = size.getHeight();
        if (mRawImageReader == null || mRawImageReader.getWidth() != rawWidth
                || mRawImageReader.getHeight() != rawHeight) {
            if (mRawImageReader != null) {
                mRawImageReader.close();
            }
            LogUtil.v(TAG, "create raw image reader, size = " + size);

            mRawImageReader = ImageReader.newInstance(rawWidth, rawHeight, ImageFormat.RAW10, 1);
        }
        return mRawImageReader;
    }

    public ImageReader getRawImageReader() {
        if (null == mRawImageReader) {
            throw new RuntimeException("raw image reader is null");
        }
        return mRawImageReader;
    }

    /**
     * Releases both codec surfaces. The next get call on either one creates a fresh persistent
     * surface.
     */
    public void releaseCodecSurface() {
        if (mCodecSurface != null) {
            mCodecSurface.release();
            mCodecSurface = null;
        }

        if (mSlowMotionCodecSurface != null) {
            mSlowMotionCodecSurface.release();
            mSlowMotionCodecSurface = null;
        }
    }

    /**
     * Returns the same surface on every call until releaseCodecSurface or release drops it.
     */
    public Surface getMediaCodecSurface() {
        if (mCodecSurface == null) {
            mCodecSurface = MediaCodec.createPersistentInputSurface();
        }
        return mCodecSurface;
    }

    public Surface getSlowMotionMediaCodecSurface() {
        if (mSlowMotionCodecSurface == null) {
            mSlowMotionCodecSurface = MediaCodec.createPersistentInputSurface();
        }
        return mSlowMotionCodecSurface;
    }

    /**
     * Releases only the slow-motion surface and leaves mCodecSurface in place.
     */
    public void releaseSlowMotionMediaCodecSurface() {
        if (mSlowMotionCodecSurface != null) {
            mSlowMotionCodecSurface.release();
            mSlowMotionCodecSurface = null;
        }
    }

    /**
     * Each held object is closed or released once and its field is set to null, so calling release
     * twice does nothing further. Afterwards every reader getter throws until its config method is
     * called again.
     */
    public void release() {
        LogUtil.v(TAG, "close image reader, jpeg image = " + mJpegCaptureReader
                + ", preview yuv = " + mSubYuvPreviewReader
                + ", 3rd algorithm preview yuv = " + mYuvPreviewReader
                + ", 3rd algorithm reprocess yuv = " + m3rdAlgorithmYuvImageReader
                + ", capture yuv = " + mYuvCaptureReader
                + ", raw image = " + mRawImageReader
                + ", codec surface = " + mCodecSurface
                + ", slowmotioncodec surface = " + mSlowMotionCodecSurface
                + ", mVideoJpegImageReader = " + mVideoSnapShotImageReader);
        if (mJpegCaptureReader != null) {
            mJpegCaptureReader.close();
            mJpegCaptureReader = null;
        }
        // Closes through the synchronized helper rather than closing the field directly.
        closeSubYuvPreviewReader();

        closeYuvPreviewReader();

        if (m3rdAlgorithmYuvImageReader != null) {
            m3rdAlgorithmYuvImageReader.close();
            m3rdAlgorithmYuvImageReader = null;
        }
        if (mYuvCaptureReader != null) {
            mYuvCaptureReader.close();
            mYuvCaptureReader = null;
        }
        if (mSubYuvCaptureReader != null) {
            mSubYuvCaptureReader.close();
            mSubYuvCaptureReader = null;
        }
        if (mRawImageReader != null) {
            mRawImageReader.close();
            mRawImageReader = null;
        }

        if (mCodecSurface != null) {
            mCodecSurface.release();
            mCodecSurface = null;
        }
        if (mSlowMotionCodecSurface != null) {
            mSlowMotionCodecSurface.release();
            mSlowMotionCodecSurface = null;
        }
        if (mVideoSnapShotImageReader != null) {
            mVideoSnapShotImageReader.close();
            mVideoSnapShotImageReader = null;
        }
        if (mYUY2ImageReader != null) {
            mYUY2ImageReader.close();
            mYUY2ImageReader = null;
        }

        if (mMTKJpegImageReader != null) {
            mMTKJpegImageReader.close();
            mMTKJpegImageReader = null;
        }
    }

    /**
     * Unlike configJpegImageReader, this never reuses a reader. Every call closes the previous one
     * and returns a new JPEG reader with maxImages 2, even for an identical size.
     */
    public ImageReader configMTKJpegImageReader(Size size) {
        if (mMTKJpegImageReader != null) {
            mMTKJpegImageReader.close();
        }
        int width = size.getWidth();
        int height = size.getHeight();
        LogUtil.v(TAG, "create capture MTK image reader, size = " + size);
        mMTKJpegImageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 2);
        return mMTKJpegImageReader;
    }

    public ImageReader getMTKJpegImageReader() {
        if (null == mMTKJpegImageReader) {
            throw new RuntimeException("MTK jpeg image reader is null");
        }
        return mMTKJpegImageReader;
    }

    /**
     * Always creates a new reader with the caller's format and maxImages, and closes the previous
     * reader first.
     */
    public ImageReader configYuvPreviewReader(Size size, int format, int maxImages) {
        int subYuvWidth = size.getWidth();
        int subYuvHeight = size.getHeight();
        if (mYuvPreviewReader != null) {
            mYuvPreviewReader.close();
        }
        LogUtil.v(TAG, "create 3rd algorithm preview yuv image reader, size = " + size);
        // The format argument goes straight to ImageReader.newInstance, so this reader need not be
        // YUV despite the field name mYuvPreviewReader.
        mYuvPreviewReader = ImageReader.newInstance(subYuvWidth, subYuvHeight,
                format, maxImages);

        return mYuvPreviewReader;
    }

    public ImageReader getYuvPreviewReader() {
        if (null == mYuvPreviewReader) {
            throw new RuntimeException("3rd algorithm preview yuv image reader is null");
        }
        return mYuvPreviewReader;
    }

    /**
     * Logs on every call, even when there is nothing to close.
     */
    public synchronized void closeYuvPreviewReader() {
        LogUtil.i(TAG, "close3rdAlgorithmPreviewYuvImageReader: ");
        if (mYuvPreviewReader != null) {
            mYuvPreviewReader.close();
            mYuvPreviewReader = null;
        }
    }

    public ImageReader config3rdAlgorithmCaptureYuvImageReader(Size size, int maxImages) {
        int yuvWidth = size.getWidth();
        int yuvHeight = size.getHeight();
        if (m3rdAlgorithmYuvImageReader == null || m3rdAlgorithmYuvImageReader.getWidth() != yuvWidth
                || m3rdAlgorithmYuvImageReader.getHeight() != yuvHeight) {
            if (m3rdAlgorithmYuvImageReader != null) {
                m3rdAlgorithmYuvImageReader.close();
            }
            LogUtil.v(TAG, "create 3rd algorithm  capture yuv image reader, size = " + size);

            // Example: a maxImages of 0 or -3 becomes 1, because ImageReader.newInstance rejects
            // values below 1, while 5 passes through unchanged.
            m3rdAlgorithmYuvImageReader = ImageReader.newInstance(yuvWidth, yuvHeight,
                    ImageFormat.YUV_420_888, maxImages > 0 ? maxImages : 1);
        }
        return m3rdAlgorithmYuvImageReader;
    }

    public ImageReader get3rdAlgorithmCaptureYuvImageReader() {
        if (null == m3rdAlgorithmYuvImageReader) {
            throw new RuntimeException("3rd algorithm reprocess capture yuv image reader is null");
        }
        return m3rdAlgorithmYuvImageReader;
    }
}
