package com.arcsoft.camera.burstpmk;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Stand-in for the vendor burst-panorama engine (a native library no registry serves). It does the
 * plain work: each NV21 frame given to Process adds its middle strip to the panorama, and each
 * step is reported to the listener as message 4 with a ProcessResult holding a thumbnail. When the
 * panorama reaches the maximum length, or StopProcessing is called after at least one frame, it
 * reports message 2 with the whole NV21 panorama; StopProcessing before any frame reports failure,
 * message 3. Gyroscope data is taken but not used for placing the strips.
 */
public class BurstPMKEngine {
    public interface PMKListener {
        int onPMKNotify(int msg, Object data);
    }

    private static final int MSG_COMPLETE = 2;
    private static final int MSG_FAILED = 3;
    private static final int MSG_PROCESS = 4;
    private static final int STRIPS_PER_FRAME_WIDTH = 8;

    private final PMKListener mListener;
    private BurstPMKInitParameter mParameter;
    private byte[] mPanorama;
    private int mPanoramaWidth;
    private int mMaxWidth;
    private long mLastSensorTimestamp;

    public BurstPMKEngine(PMKListener listener, String libraryName) {
        mListener = listener;
    }

    public synchronized int Init(BurstPMKInitParameter parameter) {
        if (parameter == null || parameter.imageWidth <= 0 || parameter.imageHeight <= 0) {
            return -1;
        }
        mParameter = parameter;
        int length = parameter.maxfullResultLength > 0 ? parameter.maxfullResultLength
                : parameter.imageWidth * STRIPS_PER_FRAME_WIDTH / 2;
        mMaxWidth = Math.max(2, length & ~1);
        mPanorama = new byte[mMaxWidth * parameter.imageHeight * 3 / 2];
        mPanoramaWidth = 0;
        return 0;
    }

    public synchronized boolean IsInited() {
        return mParameter != null;
    }

    public synchronized int Uninit() {
        mParameter = null;
        mPanorama = null;
        mPanoramaWidth = 0;
        return 0;
    }

    public void PushSensorDataIn(int sensorType, float[] values, long timestamp) {
        mLastSensorTimestamp = timestamp;
    }

    /** Adds the middle strip of an NV21 frame of the init size. */
    public int Process(byte[] nv21) {
        ProcessResult step;
        ProcessResult done = null;
        synchronized (this) {
            if (mParameter == null) {
                return -1;
            }
            int w = mParameter.imageWidth;
            int h = mParameter.imageHeight;
            if (nv21 == null || nv21.length < w * h * 3 / 2 || mPanoramaWidth >= mMaxWidth) {
                return -1;
            }
            int strip = Math.min(Math.max(2, (w / STRIPS_PER_FRAME_WIDTH) & ~1), mMaxWidth - mPanoramaWidth);
            int from = ((w - strip) / 2) & ~1;
            for (int y = 0; y < h; y++) {
                System.arraycopy(nv21, y * w + from, mPanorama, y * mMaxWidth + mPanoramaWidth, strip);
            }
            for (int y = 0; y < h / 2; y++) {
                System.arraycopy(nv21, w * h + y * w + from,
                        mPanorama, mMaxWidth * h + y * mMaxWidth + mPanoramaWidth, strip);
            }
            step = result(mPanoramaWidth, strip);
            mPanoramaWidth += strip;
            step.progress = mPanoramaWidth * 100 / mMaxWidth;
            if (mPanoramaWidth >= mMaxWidth) {
                done = finalResult();
            }
        }
        mListener.onPMKNotify(MSG_PROCESS, step);
        if (done != null) {
            mListener.onPMKNotify(MSG_COMPLETE, done);
        }
        return 0;
    }

    public int StopProcessing() {
        ProcessResult done;
        synchronized (this) {
            done = mParameter != null && mPanoramaWidth > 0 ? finalResult() : null;
            mPanoramaWidth = mMaxWidth;
        }
        if (done == null) {
            mListener.onPMKNotify(MSG_FAILED, -1);
            return -1;
        }
        mListener.onPMKNotify(MSG_COMPLETE, done);
        return 0;
    }

    /** A step result: the strip just added and a thumbnail of the panorama so far. */
    private ProcessResult result(int offset, int strip) {
        int h = mParameter.imageHeight;
        ProcessResult r = new ProcessResult();
        r.direction = mParameter.deviceDirection;
        r.width = mPanoramaWidth + strip;
        r.height = h;
        r.outputOffset = new Point(0, offset);
        r.updateRect = new Rect(offset, 0, offset + strip, h);
        int smallH = Math.max(2, (mParameter.thumbnailResultWidthH > 0 ? mParameter.thumbnailResultWidthH : 64) & ~1);
        int smallW = Math.max(2, (int) ((long) r.width * smallH / h) & ~1);
        r.smallPreviewW = smallW;
        r.smallPreviewH = smallH;
        r.smallPreviewData = scale(r.width, h, smallW, smallH);
        r.updateSmallImageRect = new Rect(offset * smallW / r.width, 0, smallW, smallH);
        return r;
    }

    private ProcessResult finalResult() {
        int h = mParameter.imageHeight;
        ProcessResult r = new ProcessResult();
        r.direction = mParameter.deviceDirection;
        r.progress = 100;
        r.width = mPanoramaWidth;
        r.height = h;
        r.outputOffset = new Point(0, mPanoramaWidth);
        r.rotatedImageData = scale(mPanoramaWidth, h, mPanoramaWidth, h);
        return r;
    }

    /** The first srcW columns of the panorama, scaled by nearest neighbour to a packed NV21 image. */
    private byte[] scale(int srcW, int srcH, int dstW, int dstH) {
        byte[] out = new byte[dstW * dstH * 3 / 2];
        for (int y = 0; y < dstH; y++) {
            int row = (int) ((long) y * srcH / dstH) * mMaxWidth;
            for (int x = 0; x < dstW; x++) {
                out[y * dstW + x] = mPanorama[row + (int) ((long) x * srcW / dstW)];
            }
        }
        int uv = mMaxWidth * srcH;
        for (int y = 0; y < dstH / 2; y++) {
            int row = uv + (int) ((long) y * (srcH / 2) / (dstH / 2)) * mMaxWidth;
            for (int x = 0; x < dstW / 2; x++) {
                int sx = (int) ((long) x * (srcW / 2) / (dstW / 2)) * 2;
                out[dstW * dstH + y * dstW + 2 * x] = mPanorama[row + sx];
                out[dstW * dstH + y * dstW + 2 * x + 1] = mPanorama[row + sx + 1];
            }
        }
        return out;
    }
}
