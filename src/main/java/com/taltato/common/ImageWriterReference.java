/*
 * Wraps an ImageWriter so that no more than getMaxImages() queued images wait for release at once.
 * queueInputImage detaches the image from an ImageReaderReference.ImageReference and queues it
 * while the counter is below the limit; otherwise it decrements that reference instead. A release
 * listener runs on this object's own HandlerThread and lowers the counter. newInstance builds the
 * writer and starts the thread, and close shuts both down.
 */
package com.taltato.common;

import android.media.ImageWriter;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SystemProperties;

import java.util.concurrent.atomic.AtomicInteger;

public class ImageWriterReference {

    private static final String TAG = "ImageWriterReference";

    private static boolean DEBUG = SystemProperties.getBoolean("com.taltato.camera.reference.debug", false);

    private final ImageWriter mImageWriter;

    /**
     * Images queued but not yet reported released. It is raised on the caller's thread and lowered
     * by the listener on the handler thread, hence atomic.
     */
    private final AtomicInteger mount;

    private final Handler mHandler;

    /**
     * Volatile so that a listener set on one thread is seen by the null check on another.
     */
    private volatile ImageWriter.OnImageReleasedListener mOnImageReleasedListener;

    private ImageWriterReference(ImageWriter imageWriter) {
        mImageWriter = imageWriter;
        mount  = new AtomicInteger();
        LogUtil.d(TAG, "ImageReaderReference imageReader=" + imageWriter);
        HandlerThread imageReleaseThread = new HandlerThread("ImageWriterLooper");
        imageReleaseThread.start();
        mHandler = new Handler(imageReleaseThread.getLooper());
        mImageWriter.setOnImageReleasedListener(mOnImageReleasedListener, mHandler);
    }

    public static ImageWriterReference newInstance(Surface surface, int maxImages) {
        ImageWriter writer = ImageWriter.newInstance(surface, maxImages);
        return new ImageWriterReference(writer);
    }

    public void queueInputImage(ImageReaderReference.ImageReference r) {
        if(mImageWriter != null) {
            try {
                // The release listener is created and registered on the first call and reused on
                // later calls.
                if(mOnImageReleasedListener == null) {
                    mOnImageReleasedListener = writer -> mount.decrementAndGet();
                    mImageWriter.setOnImageReleasedListener(mOnImageReleasedListener, mHandler);
                }

                // Example: with maxImages 2 and two images still unreleased, a third is not queued
                // and its reference is decremented.
                if(mount.get() < mImageWriter.getMaxImages()) {
                    mImageWriter.queueInputImage(r.detach());
                    // Counted only after queueInputImage returns, so an image the writer rejects
                    // with an exception is logged but not counted.
                    mount.incrementAndGet();
                } else {
                    // decrease the input reference here.
                    r.decrement();
                }
            } catch(Exception e) {
                LogUtil.w(TAG, "queueInputImage: ", e);
            }
        }
    }

    public void close() {
        if(mImageWriter != null) {
            mImageWriter.close();
            // quitSafely lets release callbacks already posted run before the looper stops.
            mHandler.getLooper().quitSafely();
        }
    }

}
