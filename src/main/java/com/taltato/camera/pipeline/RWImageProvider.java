/*
 * Pairs an ImageReader with an ImageWriter that writes into the reader's own Surface, so callers
 * can dequeue writable Images of one size and format, fill them and queue them back. Queued images
 * arrive in onImageAvailable, where the newest is acquired and closed at once, which keeps reader
 * slots free. Factory keeps one provider per format and size in a static map, builds it on first
 * request and closes every one on Factory.release. The instance methods are synchronized so
 * dequeue, queue and release do not interleave on one provider.
 */
package com.taltato.camera.pipeline;

import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.view.Surface;

import com.taltato.common.utils.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** <p>
 *     wrap image and factory for image
 * </p>
 */

public class RWImageProvider implements ImageReader.OnImageAvailableListener, ImageWriter.OnImageReleasedListener {
    private static final String TAG = "RWImageProvider";

    /**
     * The constructor matches each fmt against ImageFormat constants; YUV, YUV2YUV and TUNING
     * carry the same value, so Factory hands them one shared provider at a given size.
     */
    public enum Type {
        JPEG(256),
        RAW(32),
        YUV(35),
        YUV2YUV(35),
        P010(54),
        TUNING(35);

        final int fmt;

        Type(int fmt) {
            this.fmt = fmt;
        }
    }

    private final int mWidth;
    private final int mHeight;
    private final ImageWriter mWriter;
    private final ImageReader mReader;
    private final int mFormat;

    /**
     * Slot count for both reader and writer in every supported format except JPEG, which is built
     * with a single slot.
     */
    private static final int MAX_IMAGE = 20;
    private RWImageProvider(int width, int height, int fmt) {
        mWidth = width;
        mHeight = height;
        mFormat = fmt;

        LogUtil.d(TAG, "invoked " + Factory.key(mWidth,mHeight,fmt));

        // Each branch picks the reader's buffer usage and slot count; a format matching none of
        // them throws before any listener is registered.
        if (fmt == ImageFormat.YUV_420_888) {
            long userCase = HardwareBuffer.USAGE_CPU_READ_OFTEN;
            mReader = ImageReader.newInstance(width, height, fmt, MAX_IMAGE, userCase);
            mWriter = ImageWriter.newInstance(mReader.getSurface(), MAX_IMAGE, fmt);

        } else if (fmt == ImageFormat.RAW_SENSOR) {
            long userCase = HardwareBuffer.USAGE_CPU_READ_OFTEN;
            mReader = ImageReader.newInstance(width, height, fmt, MAX_IMAGE, userCase);
            mWriter = ImageWriter.newInstance(mReader.getSurface(), MAX_IMAGE, fmt);

        } else if (fmt == ImageFormat.JPEG) {
            long userCase = HardwareBuffer.USAGE_CPU_READ_RARELY;
            mReader = ImageReader.newInstance(width, height, fmt,1 /*one image*/, userCase);
            // The JPEG writer goes through the reflective five-argument newInstance with
            // width*height and 1 as its size arguments, so a 4000x3000 request passes 12000000 and
            // 1.
            mWriter = newInstanceImageWriter(mReader.getSurface(), 1, fmt, width*height,1);

        } else if (fmt == ImageFormat.YCBCR_P010) {
            long userCase = HardwareBuffer.USAGE_CPU_WRITE_OFTEN;
            mReader = ImageReader.newInstance(width, height, fmt, MAX_IMAGE, userCase);
            mWriter = ImageWriter.newInstance(mReader.getSurface(), MAX_IMAGE, fmt);

        }else {
            throw new IllegalArgumentException("Not support:"+ width +"x" +height +",fmt:"+fmt);
        }
        // A null handler sends both callbacks to the Looper of the thread running this
        // constructor, so that thread needs one.
        mWriter.setOnImageReleasedListener(this, null);
        mReader.setOnImageAvailableListener(this, null);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getFormat() {
        return mFormat;
    }

    public synchronized Image dequeueInputImage() {
        LogUtil.d(TAG, "invoked E " + mWidth + "x" + mHeight + ",fmt:"+mFormat);
        // The log after this call reports how many images the writer holds as dequeued.
        Image image = mWriter.dequeueInputImage();
        LogUtil.d(TAG, "invoked X "+getImageDesc(image) +",getDequeuedImagesImage:"+getDequeuedImagesImage());
        return image;
    }

    public synchronized void queueInputImage(Image image) {
        LogUtil.d(TAG, "invoked E "+getImageDesc(image));
        try {
            // A failed queue is printed and the image is closed, so its writer slot is given back.
            mWriter.queueInputImage(image);
        } catch (Exception e) {
            e.printStackTrace();
            if (image != null) {
                image.close();
            }
        }
        LogUtil.d(TAG, "invoked X getDequeuedImagesImage:"+getDequeuedImagesImage());
    }

    private int getDequeuedImagesImage(){
        try {
            // Reads ImageWriter's private list by reflection only for logging; any failure is
            // printed and reported as 0, so a logged 0 can also mean the field was unreadable.
            Field field = ImageWriter.class.getDeclaredField("mDequeuedImages");
            field.setAccessible(true);
            List list = (List) field.get(mWriter);
            return list.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Closes reader then writer; the provider stays in Factory's map, so a direct call leaves
     * getRWImageProvider returning a closed provider for that key.
     */
    public synchronized void release() {
        LogUtil.d(TAG, "invoked E " + this);
        mReader.close();
        mWriter.close();
        LogUtil.d(TAG, "invoked X " + this);
    }

    public static String getImageDesc(Image image){
        return image == null ? "Image is null" : "["+image.getWidth() + "x" + image.getHeight()+"],fmt:"+image.getFormat()+"->"+image;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // acquireLatestImage drops older pending frames and the newest is closed at once; a null
        // result is only logged.
        Image image = reader.acquireLatestImage();
        LogUtil.d(TAG, "onImageAvailable image:"+getImageDesc(image));
        if (image != null) {
            image.close();
        }
    }

    @Override
    public void onImageReleased(ImageWriter writer) {
        LogUtil.d(TAG, "onImageReleased getDequeuedImagesImage:"+getDequeuedImagesImage());
    }

    @Override
    public String toString() {
        return "RWImageProvider{" +
                "mWriter=" + mWriter +
                ", mReader=" + mReader +
                ", mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                ", mFormat=" + mFormat +
                '}';
    }


    /**
     * Reflective handle to the five-argument ImageWriter.newInstance, looked up on first use and
     * reused for every later JPEG provider.
     */
    private static Method mImageWriterInstance = null;

    /**
     * Creates an ImageWriter through the five-argument ImageWriter.newInstance,
     * looked up by reflection.
     *
     * @param surface The destination Surface this writer produces Image data into.
     * @param maxImages The maximum number of Images dequeued at the same time.
     * @param hardwareBufferFormat The pixel format of the produced images.
     * @param bufferHeight fourth size argument passed to newInstance.
     * @param bufferWidth fifth size argument passed to newInstance.
     *
     * @return a new ImageWriter instance.
     */
    private static ImageWriter newInstanceImageWriter(Surface surface,
                                                      int maxImages,
                                                      int hardwareBufferFormat,
                                                      int bufferHeight,
                                                      int bufferWidth){
        // A failed lookup or invocation is rethrown as RuntimeException, so building a JPEG
        // provider fails rather than leaving mWriter unset.
        if(mImageWriterInstance == null){
            try {
                mImageWriterInstance = ImageWriter.class.getMethod("newInstance",
                        Surface.class, int.class, int.class, int.class, int.class);
                mImageWriterInstance.setAccessible(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        try {
            return (ImageWriter)mImageWriterInstance.invoke(null, surface,
                    maxImages, hardwareBufferFormat, bufferHeight, bufferWidth);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static class Factory {
        private Factory() {
        }

        /**
         * Maps the string from key() to its provider; the key holds format, width and height, so
         * each size of a format gets its own entry.
         */
        private static final Map<String, RWImageProvider> mRWImageProviderMap = new HashMap<>();

        private static String key(int width, int height, int fmt) {
            return "RwImage[fmt:" + fmt + "," + width + "x" + height + "]";
        }

        /**
         * Returns the cached provider for this type's format and size, building and storing one on
         * the first request.
         */
        public synchronized static RWImageProvider getRWImageProvider(Type type, int width, int height) {
            String key = key(width, height, type.fmt);
            Map<String, RWImageProvider> map = mRWImageProviderMap;
            RWImageProvider imageProvider = map.get(key);
            if (imageProvider == null) {
                imageProvider = new RWImageProvider(width, height, type.fmt);
                map.put(key, imageProvider);
            } else {
                if (imageProvider.getWidth() != width || imageProvider.getHeight() != height) {
                    imageProvider.release(); 
                    imageProvider = new RWImageProvider(width, height, type.fmt);
                    map.put(key, imageProvider);
                }
            }
            return imageProvider;
        }

        /**
         * Closes every cached provider and empties the map, so the next getRWImageProvider call
         * builds a new one, while providers handed out earlier remain closed.
         */
        public synchronized static void release() {
            Map<String, RWImageProvider> map = mRWImageProviderMap;
            for (RWImageProvider imageProvider : map.values()) {
                imageProvider.release();
            }
            map.clear();
        }
    }
}
