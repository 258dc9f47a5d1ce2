package com.arcsoft.camera.burstpmk;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Stand-in for the vendor burst-panorama engine (a native library no registry serves). It does the
 * plain work from the frames: each NV21 frame given to Process is registered against the one
 * before (the shift of its column and row luma profiles), so the engine knows how far the camera
 * has turned along the sweep and across it. Columns that the sweep reaches for the first time,
 * taken at the frame's centre, are added to the panorama; each frame is reported to the listener
 * as message 4 with a ProcessResult holding a thumbnail, the progress, and the offset (x: the drift
 * across the sweep, y: the position along it, in frame pixels). Direction 3 sweeps with the scene
 * moving left in the frame, direction 2 the other way. When the panorama reaches the maximum
 * length, or StopProcessing is called after at least one frame, it reports message 2 with the whole
 * NV21 panorama; StopProcessing before any frame reports failure, message 3. Gyroscope data is
 * taken but not used: the frames alone place the columns.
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
    private int mStrip;
    private boolean mBackward;
    private boolean mStopped;
    private int[] mColumns;
    private int[] mRows;
    /** How far the scene has moved left (x) and up (y) in the frame since the first frame. */
    private int mPosition;
    private int mDrift;
    /** The furthest position along the sweep whose columns are in the panorama. */
    private int mReached;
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
        mStrip = Math.min(Math.max(2, (parameter.imageWidth / STRIPS_PER_FRAME_WIDTH) & ~1), mMaxWidth);
        mBackward = parameter.deviceDirection == 2;
        mStopped = false;
        mColumns = null;
        mRows = null;
        mPosition = 0;
        mDrift = 0;
        mReached = 0;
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

    /** Registers an NV21 frame of the init size and adds the columns the sweep reaches first in it. */
    public int Process(byte[] nv21) {
        ProcessResult step;
        ProcessResult done = null;
        synchronized (this) {
            if (mParameter == null || mStopped) {
                return -1;
            }
            int w = mParameter.imageWidth;
            int h = mParameter.imageHeight;
            if (nv21 == null || nv21.length < w * h * 3 / 2 || mPanoramaWidth >= mMaxWidth) {
                return -1;
            }
            int[] columns = new int[w];
            int[] rows = new int[h];
            for (int y = 0; y < h; y += 2) {
                for (int x = 0; x < w; x += 2) {
                    int v = nv21[y * w + x] & 0xFF;
                    columns[x] += v;
                    rows[y] += v;
                }
            }
            int added;
            int forward = 0;
            if (mColumns == null) {
                // The first frame gives the centre strip.
                added = mStrip;
                copyColumns(nv21, (w - mStrip) / 2 & ~1, added);
            } else {
                mPosition += shift(mColumns, columns, 2);
                mDrift += shift(mRows, rows, 2);
                forward = mBackward ? -mPosition : mPosition;
                added = Math.min(Math.max(0, forward - mReached), Math.min(w / 2, mMaxWidth - mPanoramaWidth)) & ~1;
                if (added > 0) {
                    // New scene enters on the frame's leading side of the centre strip.
                    int from = mBackward ? (w - mStrip) / 2 : (w + mStrip) / 2 - added;
                    copyColumns(nv21, from & ~1, added);
                    mReached += added;
                }
            }
            mColumns = columns;
            mRows = rows;
            step = result();
            step.outputOffset = new Point(mDrift, mPosition);
            int left = mBackward ? mMaxWidth - mPanoramaWidth : mPanoramaWidth - added;
            step.updateRect = new Rect(left, 0, left + added, h);
            if (mPanoramaWidth >= mMaxWidth) {
                mStopped = true;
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
            if (mStopped) {
                return -1;
            }
            mStopped = true;
            done = mParameter != null && mPanoramaWidth > 0 ? finalResult() : null;
        }
        if (done == null) {
            mListener.onPMKNotify(MSG_FAILED, -1);
            return -1;
        }
        mListener.onPMKNotify(MSG_COMPLETE, done);
        return 0;
    }

    /**
     * The shift s (within a third of the profile) for which the profile before, at i, best
     * matches the profile now, at i - s, each taken about its mean over the overlap (so that the
     * brightness the other way of the sweep brings does not count): how far the content has moved
     * towards lower indices.
     */
    private static int shift(int[] before, int[] now, int step) {
        int n = now.length;
        int best = 0;
        long bestCost = Long.MAX_VALUE;
        for (int s = -n / 3 / step * step; s <= n / 3; s += step) {
            long difference = 0;
            int count = 0;
            for (int i = Math.max(0, s); i < Math.min(n, n + s); i += step) {
                difference += before[i] - now[i - s];
                count++;
            }
            if (count == 0) {
                continue;
            }
            long mean = difference / count;
            long cost = 0;
            for (int i = Math.max(0, s); i < Math.min(n, n + s); i += step) {
                cost += Math.abs(before[i] - now[i - s] - mean);
            }
            cost = cost * 1024 / count;
            if (cost < bestCost || (cost == bestCost && Math.abs(s) < Math.abs(best))) {
                bestCost = cost;
                best = s;
            }
        }
        return best;
    }

    /** Adds count columns of the frame, from column from, at the panorama's growing end. */
    private void copyColumns(byte[] nv21, int from, int count) {
        int w = mParameter.imageWidth;
        int h = mParameter.imageHeight;
        int to = mBackward ? mMaxWidth - mPanoramaWidth - count : mPanoramaWidth;
        for (int y = 0; y < h; y++) {
            System.arraycopy(nv21, y * w + from, mPanorama, y * mMaxWidth + to, count);
        }
        for (int y = 0; y < h / 2; y++) {
            System.arraycopy(nv21, w * h + y * w + from, mPanorama, mMaxWidth * h + y * mMaxWidth + to, count);
        }
        mPanoramaWidth += count;
    }

    /** A step result: a thumbnail of the panorama so far and the progress. */
    private ProcessResult result() {
        int h = mParameter.imageHeight;
        ProcessResult r = new ProcessResult();
        r.direction = mParameter.deviceDirection;
        r.width = mPanoramaWidth;
        r.height = h;
        r.progress = mPanoramaWidth * 100 / mMaxWidth;
        int smallH = Math.max(2, (mParameter.thumbnailResultWidthH > 0 ? mParameter.thumbnailResultWidthH : 64) & ~1);
        int smallW = Math.max(2, (int) ((long) r.width * smallH / h) & ~1);
        r.smallPreviewW = smallW;
        r.smallPreviewH = smallH;
        r.smallPreviewData = scale(r.width, h, smallW, smallH);
        r.updateSmallImageRect = new Rect(0, 0, smallW, smallH);
        return r;
    }

    private ProcessResult finalResult() {
        ProcessResult r = result();
        r.progress = 100;
        r.outputOffset = new Point(mDrift, mPosition);
        r.rotatedImageData = scale(mPanoramaWidth, mParameter.imageHeight, mPanoramaWidth, mParameter.imageHeight);
        return r;
    }

    /** The panorama's srcW columns, scaled by nearest neighbour to a packed NV21 image. */
    private byte[] scale(int srcW, int srcH, int dstW, int dstH) {
        int first = mBackward ? mMaxWidth - srcW : 0;
        byte[] out = new byte[dstW * dstH * 3 / 2];
        for (int y = 0; y < dstH; y++) {
            int row = (int) ((long) y * srcH / dstH) * mMaxWidth + first;
            for (int x = 0; x < dstW; x++) {
                out[y * dstW + x] = mPanorama[row + (int) ((long) x * srcW / dstW)];
            }
        }
        int uv = mMaxWidth * srcH + first;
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
