/*
 * Holds at most one reprocess capture ImageWriter and one reprocess preview ImageWriter, each
 * bound to a Surface that the caller supplies. Every method is synchronized on the instance, and
 * each config call closes the previous writer before building a new one.
 */
package com.taltato.cameracore.context.module;

import android.media.ImageWriter;
import android.view.Surface;

import com.taltato.common.utils.LogUtil;

public class ImageWriterManager {
    private static final String TAG = "ImageWriterManager";
    private ImageWriter mReprocessCaptureWriter;
    private ImageWriter mReprocessPreviewWriter;

    /**
     * The old writer is closed even when inputSurface is null. A null argument then leaves no
     * writer, logs an error and returns null. A new writer is created with maxImages 1.
     */
    public synchronized ImageWriter configReprocessCaptureWriter(Surface inputSurface) {
        if (mReprocessCaptureWriter != null) {
            mReprocessCaptureWriter.close();
            mReprocessCaptureWriter = null;
        }
        if (inputSurface != null) {
            mReprocessCaptureWriter = ImageWriter.newInstance(inputSurface, 1);
        } else {
            LogUtil.e(TAG, "[onModuleCapturePreviewConfigured], inputSurface is null");
        }
        return mReprocessCaptureWriter;
    }

    public synchronized ImageWriter getReprocessImageWriter() {
        if (null == mReprocessCaptureWriter) {
            throw new RuntimeException("3rd algorithm preview yuv image reader is null");
        }
        return mReprocessCaptureWriter;
    }

    /**
     * A null previewSurface returns null without logging. Otherwise maxImages and format go
     * straight to ImageWriter.newInstance.
     */
    public synchronized ImageWriter configReprocessPreviewWriter(Surface previewSurface, int maxImages, int format) {
        if (mReprocessPreviewWriter != null) {
            mReprocessPreviewWriter.close();
            mReprocessPreviewWriter = null;
        }
        if (previewSurface != null) {
            mReprocessPreviewWriter = ImageWriter.newInstance(previewSurface, maxImages, format);
        }
        return mReprocessPreviewWriter;
    }

    /**
     * Unlike getReprocessImageWriter, this returns null instead of throwing when no preview writer
     * is configured.
     */
    public synchronized ImageWriter getReprocessPreviewWriter() {
        return mReprocessPreviewWriter;
    }

    public synchronized void release() {
        LogUtil.v(TAG, "close image reader, mReprocessImageWriter " + mReprocessCaptureWriter);
        closeReprocessCaptureWriter();
        closeReprocessPreviewWriter();
    }

    private synchronized void closeReprocessCaptureWriter() {
        if (mReprocessCaptureWriter != null) {
            mReprocessCaptureWriter.close();
            mReprocessCaptureWriter = null;
        }
    }

    public synchronized void closeReprocessPreviewWriter() {
        if (mReprocessPreviewWriter != null) {
            mReprocessPreviewWriter.close();
            mReprocessPreviewWriter = null;
        }
    }
}
