/*
 * Shares one ImageReader among several owners through a reference count, and tracks each acquired
 * Image with a count of its own. The reader count starts at 1 for the creator, and every
 * ImageReference made by acquireLatestImage, acquireNextImage or queueImage adds one. When an
 * image's count reaches zero through decrement, close or detach, that image gives back its reader
 * reference, and the reader is closed once its own count reaches zero. close on either level
 * forces the count to zero at once, so later increment and decrement calls on that level do
 * nothing. Both counts change only under their own lock.
 */
package com.taltato.common;

import android.media.Image;
import android.media.ImageReader;

import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SystemProperties;

/**
 * ImageReader wrapper
 */
public class ImageReaderReference {

    private static final String TAG = "ImageReaderReference";

    /**
     * Read once when the class loads; when true, count changes are logged at verbose level.
     */
    private static boolean DEBUG = SystemProperties.getBoolean("com.taltato.camera.reference.debug", false);

    private final ImageReader mImageReader;
    private final Object mLock = new Object();

    /**
     * Volatile so that getReferenceCount and finalize can read it without taking mLock.
     */
    private volatile int mReferenceCount;

    public ImageReaderReference(ImageReader imageReader) {
        mImageReader = imageReader;
        mReferenceCount = 1;
        LogUtil.d(TAG, "ImageReaderReference imageReader=" + mImageReader);
    }

    /**
     * Once the count has reached zero it is returned unchanged, so a closed reader cannot be
     * revived.
     */
    public int increment() {
        synchronized (mLock) {
            if (mReferenceCount <= 0) {
                return mReferenceCount;
            }
            if (DEBUG) LogUtil.v(TAG, "increment: refCount=" + mReferenceCount
                    + ",imageReader=" + mImageReader);
            mReferenceCount++;
        }
        return mReferenceCount;
    }

    /**
     * Releases one reference; the call that takes the count to zero closes the ImageReader while
     * still holding mLock.
     */
    public int decrement() {
        synchronized (mLock) {
            if (mReferenceCount <= 0) {
                return mReferenceCount;
            }
            mReferenceCount--;
            if (DEBUG) LogUtil.v(TAG, "decrement: refCount=" + mReferenceCount
                    + ",imageeReader=" + mImageReader);
            if (mReferenceCount <= 0) {
                LogUtil.v(TAG, "decrement: close " + mImageReader);
                mImageReader.close();
            }
        }
        return mReferenceCount;
    }

    public int getReferenceCount() {
        return mReferenceCount;
    }

    public ImageReader get() {
        return mImageReader;
    }

    /**
     * A reader reference is added only when an image was actually acquired; a null image leaves
     * the count untouched and returns null.
     */
    public ImageReference acquireLatestImage() {
        Image image = mImageReader.acquireLatestImage();
        if (image != null) {
            increment();
            return new ImageReference(image);
        }
        return null;
    }

    /**
     * Wraps an Image obtained elsewhere so that releasing it also releases a reference on this
     * reader.
     */
    public ImageReference queueImage(Image image) {
        if (image != null) {
            increment();
            return new ImageReference(image);
        }
        return null;
    }

    public ImageReference acquireNextImage() {
        Image image = mImageReader.acquireNextImage();
        if (image != null) {
            increment();
            return new ImageReference(image);
        }
        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        // Acts only when references remain, logging an error before forcing close.
        if (mReferenceCount > 0) {
            LogUtil.e(TAG, "finalize: may not close properly refCount="
                    + mReferenceCount + ",imageReader=" + mImageReader);
            close();
        }
        super.finalize();
    }

    /**
     * Closes the reader at once even while images are outstanding; when those images are released
     * later, they find the count at zero and change nothing here.
     */
    public void close() {
        synchronized (mLock) {
            if (mReferenceCount <= 0) {
                return;
            }
            mReferenceCount = 0;
            mImageReader.close();
        }
    }

    public void discardFreeBuffers() {
        mImageReader.discardFreeBuffers();
    }

    /**
     * Inner class, so each instance is bound to the wrapper that created it and gives its reader
     * reference back there.
     */
    public class ImageReference {

        private static final String TAG = "ImageReference";

        private final Image mImage;
        private final Object mImageLock = new Object();

        private int mReferenceCount;

        private int mRotation;

        public ImageReference(Image image) {
            mImage = image;
            mReferenceCount = 1;
            if (DEBUG) LogUtil.v(TAG, "ImageReference: image=" + mImage);
        }

        /**
         * Returns the image to the new holder, or null once released, so a caller can tell that
         * the reference is no longer live.
         */
        public Image increment() {
            synchronized (mImageLock) {
                if (mReferenceCount <= 0) return null;
                if (DEBUG) LogUtil.v(TAG, "increment: refCount=" + mReferenceCount
                        + ",image=" + mImage);
                mReferenceCount++;
            }
            return mImage;
        }

        /**
         * The holder that drops the count to zero closes the Image and then releases one reader
         * reference; the locks nest as mImageLock and then mLock.
         */
        public int decrement() {
            synchronized (mImageLock) {
                if (mReferenceCount <= 0) return mReferenceCount;
                mReferenceCount--;
                if (DEBUG) LogUtil.v(TAG, "decrement: refCount=" + mReferenceCount
                        + ",image=" + mImage);
                if (mReferenceCount <= 0) {
                    mImage.close();
                    if (DEBUG) LogUtil.v(TAG, "decrement: close " + mImage);
                    ImageReaderReference.this.decrement();
                }
            }
            return mReferenceCount;
        }

        /**
         * Hands the Image over without closing it. This is allowed only when there is a sole
         * holder, count exactly 1, and throws IllegalStateException otherwise. The reader
         * reference is still released, so closing the Image becomes the caller's job.
         */
        Image detach() {
            Image image = mImage;
            synchronized (mImageLock) {
                if (mReferenceCount <= 0) {
                    throw new IllegalStateException("the image is already released");
                }
                if (mReferenceCount > 1) {
                    throw new IllegalStateException("the image is being used, ref count=" + mReferenceCount);
                }
                mReferenceCount = 0;
                if (DEBUG) LogUtil.v(TAG, "detach: refCount=" + mReferenceCount
                        + ",image=" + image);
                if (mReferenceCount <= 0) {
                    if (DEBUG) LogUtil.v(TAG, "detach: " + image);
                    ImageReaderReference.this.decrement();
                }
            }
            return image;
        }

        /**
         * Closes regardless of how many holders remain, and releases exactly one reader reference.
         */
        public void close() {
            synchronized (mImageLock) {
                if (mReferenceCount <= 0) return;
                if (DEBUG) LogUtil.v(TAG, "close " + mImage);
                mReferenceCount = 0;
                mImage.close();
                ImageReaderReference.this.decrement();
            }
        }

        public Image get() {
            return mImage;
        }

        public int getReferenceCount() {
            return mReferenceCount;
        }

        @Override
        protected void finalize() throws Throwable {
            if (mReferenceCount > 0) {
                LogUtil.e(TAG, "finalize: may not close properly refCount="
                        + mReferenceCount + ",image=" + mImage);
                close();
            }
            super.finalize();
        }

        /**
         * Delegates to the wrapped Image without checking the count, so it can still be called
         * after release.
         */
        public int getWidth() {
            return mImage.getWidth();
        }

        public int getHeight() {
            return mImage.getHeight();
        }

        public Image.Plane[] getPlanes() {
            return mImage.getPlanes();
        }

        public int getFormat() {
            return mImage.getFormat();
        }

        public long getTimestamp() {
            return mImage.getTimestamp();
        }

        /**
         * Stored only for callers; nothing in this class reads it.
         */
        public void setRotation(int rotation) {
            mRotation = rotation;
        }

        public int getRotation() {
            return mRotation;
        }
    }
}
