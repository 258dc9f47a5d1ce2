/*
 * Paces preview frames. Frames pushed by enqueuePreviewFrame go into a queue and are delivered to
 * the listener from a dedicated HandlerThread, with a delay chosen by calInterval after each
 * frame. When the system property disables it, frames reach the listener directly on the caller's
 * thread. On request, the next delivered frame's planes are saved so that
 * getThumbnailFromLatestFrame can build an RGBA thumbnail. release wakes the blocked consumer with
 * a dummy wrapper and hands leftover frames to onFrameRemoved.
 */
package com.taltato.camera.pipeline;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemProperties;
import android.util.Log;

import com.taltato.camera.filter.Effects;
import com.taltato.camera.filter.FilterUtil;
import com.taltato.camera.mode.AbstractModeImpl;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.utils.LogUtil;
import com.taltato.yuvutils.YuvUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class PreviewFpsStabilizer<T> implements Runnable {
    private static final String TAG = "PreviewFpsStabilizer";
    /**
     * Read once at class load and true by default; it decides whether a thread exists and how
     * every public method behaves.
     */
    private static final boolean PreviewFpsStabilizerEnable = SystemProperties.getBoolean("vendor.camera.bokeh.PreviewFpsStabilizer", true);

    /**
     * These are delays in milliseconds, picked by queue length modulo 3 once cached frames are in
     * use; for example, 4 queued frames gives index 1, which is 16.
     */
    private static final int[] FpsCompensationTable = new int[]{41, 16, 10};
    private boolean isFpsCompensationEnable;
    private long mLeastRealUpdate;
    private int mPrepareCacheCount;
    private boolean mPrepareCacheFrame;
    private int mUseCacheDelayCount;
    /**
     * Unbounded: the caller of enqueuePreviewFrame produces frames, and the handler thread
     * consumes them.
     */
    private final LinkedBlockingQueue<Wrapper<T>> mFramesQueue = new LinkedBlockingQueue<>();
    private final Handler mHandler;
    /**
     * Volatile because the thread requesting a thumbnail and the thread delivering frames read and
     * write these.
     */
    private volatile boolean mNeedUpdateThumbnail = false;
    private volatile ThumbnailSourceData mThumbnailSourceData = null;

    private final ConditionVariable mGetThumbnailLock = new ConditionVariable();

    public PreviewFpsStabilizer() {
        mGetThumbnailLock.open(); // initial unlock
        if (PreviewFpsStabilizerEnable) {
            // The priority of -20 is the most favorable Linux nice value.
            HandlerThread handlerThread = new HandlerThread("PreviewFpsStabilizer", -20) {
                public void run() {
                    super.run();
                    LogUtil.d(TAG, "mHandler Stopped!!!!");
                }
            };
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
            // Posting this starts the loop: each run schedules the next one.
            mHandler.post(this);
        } else {
            mHandler = null;
        }
    }

    /**
     * When enabled, this only queues the frame and delivery happens later on the handler thread.
     * When disabled, thumbnail capture and the listener both run synchronously here.
     */
    public void enqueuePreviewFrame(T t) {
        if (PreviewFpsStabilizerEnable) {
            Wrapper<T> wrapper = new Wrapper<>(t);
            mFramesQueue.offer(wrapper);
        } else {
            if (mNeedUpdateThumbnail) {
                generateThumbnailSourceData(t);
            }
            if (mOnPreviewUpdateListener != null)
                mOnPreviewUpdateListener.onFrameUpdate(t);
        }
    }

    /**
     * Returns the delay before the next frame. With compensation off it is 30. While caches are
     * being prepared it is 51; preparation finishes on the 22nd call, when the counter's old value
     * 21 exceeds 30*2/3 = 20, or as soon as 3 frames are queued. After that, 30 is returned until
     * the 32nd call, and then a table value based on the queue length.
     */
    private int calInterval() {
        int desire = 2;
        int bocheFps = 30;
        int cacheFrameFps = desire + 1;
        int oneShotFps = 51;
        int real = mFramesQueue.size();
        int fps = bocheFps;

        if (isFpsCompensationEnable) {
            if (mPrepareCacheFrame) {
                if (mUseCacheDelayCount++ > bocheFps) {
                    fps = FpsCompensationTable[real % FpsCompensationTable.length];
                    LogUtil.e(TAG, "UseCacheFrames:" + mFramesQueue.size() + " interval:" + fps);
                }
            } else {
                if (mPrepareCacheCount++ > bocheFps * 2 / 3 || mFramesQueue.size() >= cacheFrameFps) {
                    mPrepareCacheFrame = true;
                    mUseCacheDelayCount = 0;
                    LogUtil.e(TAG, "CacheFramesFinished desire large that:" + desire + " real:" + mFramesQueue.size());
                }
                fps = oneShotFps;
            }
        }
        return fps;
    }

    public interface OnPreviewUpdateListener<T> {
        void onFrameUpdate(T t);

        void onFrameRemoved(T t);
    }

    /**
     * Restarts the preparation phase, so the next calls pace at 51 again. mUseCacheDelayCount is
     * reset only when preparation completes.
     */
    public void setFpsCompensationEnable(boolean enable) {
        if (!PreviewFpsStabilizerEnable)
            return;
        isFpsCompensationEnable = enable;
        mPrepareCacheFrame = false;
        mPrepareCacheCount = 0;
        LogUtil.e(TAG, "fpsCompensation:" + enable);
    }

    private OnPreviewUpdateListener<T> mOnPreviewUpdateListener;

    public void setOnPreviewUpdateListener(OnPreviewUpdateListener<T> listener) {
        mOnPreviewUpdateListener = listener;
    }

    /**
     * The order matters. The dummy wakes a take() blocked on an empty queue so that run returns
     * without rescheduling. Leftover real frames go to onFrameRemoved so the listener can free
     * them, and the dummy is skipped because its mT is null. With no listener, leftover frames
     * stay queued.
     */
    public void release() {
        if (!PreviewFpsStabilizerEnable)
            return;
        try {
            LogUtil.d(TAG, "release EEEE");
            // Make sure exit while get frames from background thread.
            Wrapper<T> dummy = new Wrapper<T>(null);
            dummy.dummy = true;
            mFramesQueue.offer(dummy);
            mHandler.getLooper().quitSafely();
            if (mOnPreviewUpdateListener != null) {
                while (!mFramesQueue.isEmpty()) {
                    Wrapper<T> remaining = mFramesQueue.poll();
                    if (remaining != null && remaining.mT != null) {
                        mOnPreviewUpdateListener.onFrameRemoved(remaining.mT);
                    }
                }
            }
            mHandler.getLooper().getThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        Wrapper<T> wrapper = null;
        try {
            // take() blocks the handler thread until a frame arrives. If it throws, wrapper stays
            // null: nothing is delivered, but the loop still reschedules.
            wrapper = mFramesQueue.take();
            mLeastRealUpdate = System.currentTimeMillis();
        } catch (Exception e) {
        }
        // Returning without postDelayed ends the pacing loop.
        if (wrapper != null && wrapper.dummy) {
            LogUtil.d(TAG, "release XXX");
            return;
        }

        if (wrapper != null && mOnPreviewUpdateListener != null) {
            int index = wrapper.index;
            // The flag stays set until the requester clears it, so every frame delivered during
            // the wait overwrites the saved source data.
            if (mNeedUpdateThumbnail) {
                generateThumbnailSourceData(wrapper.mT);
            }
            mOnPreviewUpdateListener.onFrameUpdate(wrapper.mT);
        }
        int nextFrameDelay = calInterval();
        // After the looper quits, this post is dropped, so the loop stops even without the dummy.
        mHandler.postDelayed(this, nextFrameDelay);
    }

    /**
     * Only ImageReference frames are used. Plane 0 is kept as luma and plane 2 as the chroma
     * source, stored in buffers returned by AlgoUtil.copyBuffer along with the Y row stride and
     * the frame size. The result is published before the lock is opened, so a woken requester sees
     * it.
     */
    private void generateThumbnailSourceData(T data) {
        if (!(data instanceof ImageReaderReference.ImageReference)) {
            return;
        }
        Log.i(TAG, "generateThumbnailSourceData+++: ");
        long startTime = System.currentTimeMillis();
        Image image = ((ImageReaderReference.ImageReference) data).get();
        ThumbnailSourceData sourceData = new ThumbnailSourceData();
        Image.Plane[] yuvPlanes = image.getPlanes();
        Image.Plane yPlane = yuvPlanes[0];
        sourceData.rowStride = yPlane.getRowStride();
        ByteBuffer srcY = yPlane.getBuffer();
        Image.Plane cPlane = yuvPlanes[2];
        ByteBuffer srcUV = cPlane.getBuffer();
        ByteBuffer dstY = AlgoUtil.copyBuffer(srcY, null);
        ByteBuffer dstUV = AlgoUtil.copyBuffer(srcUV, null);
        sourceData.buffers = new ByteBuffer[2];
        sourceData.buffers[0] = dstY;
        sourceData.buffers[1] = dstUV;
        sourceData.outWidth = image.getWidth();
        sourceData.outHeight = image.getHeight();
        mThumbnailSourceData = sourceData;
        Log.i(TAG, "generateThumbnailSourceData---: " + (System.currentTimeMillis() - startTime));
        mGetThumbnailLock.open();
    }

    /**
     * Synchronized so only one request runs at a time. Closing the lock before raising the flag
     * means only a frame delivered after this call can open it. After the 500 ms wait, whatever
     * data was last saved is used; it may come from an earlier request, or be null if no frame was
     * ever captured.
     */
    public synchronized Bitmap getThumbnailFromLatestFrame(int effectIndex, int rotateDegree, boolean mirror) {
        Bitmap thumbnail = null;
        mGetThumbnailLock.close();
        mNeedUpdateThumbnail = true;
        long t0 = System.currentTimeMillis();
        mGetThumbnailLock.block(500);
        LogUtil.d(TAG, "block for getThumbnailSourceData, ---------------------------------- time: " + (System.currentTimeMillis() - t0) + " ms");
        mNeedUpdateThumbnail = false;
        ThumbnailSourceData sourceData = mThumbnailSourceData;
        LogUtil.d(TAG, "ThumbnailSourceData:" + sourceData);
        if (sourceData != null && sourceData.buffers != null) {
            long start = System.currentTimeMillis();
            Log.i(TAG, "processPreviewAlgorithm+++: ");
            // RGBA needs 4 bytes per pixel; for example, 1920x1080 needs 8,294,400 bytes, with a
            // row stride of outWidth*4.
            ByteBuffer outBuffer = ByteBuffer.allocateDirect((sourceData.outWidth * sourceData.outHeight * 4));

            YuvUtils.convertYuvToRGBABuffer(
                    sourceData.buffers,
                    sourceData.rowStride,
                    outBuffer,
                    sourceData.outWidth * 4,
                    sourceData.outWidth,
                    sourceData.outHeight,
                    true);

            Bitmap outBitmap = AbstractModeImpl.createThumbFromByteBuffer(outBuffer, sourceData.outWidth, sourceData.outHeight, 1.0f, 0, mirror);

            boolean needRotate = false;

            if (rotateDegree > 0) {
                needRotate = true;
            }
            String galssName = "glass";
            // effectIndex must be a valid index into Effects.EffectNameList, and index 0 counts as
            // no filter.
            boolean isGlass = galssName.equals(Effects.EffectNameList[effectIndex]);
            boolean hasFilter = effectIndex > 0;
            boolean applyOverlay = hasFilter && isGlass;

            if (applyOverlay) {
                // The glass branch always rotates and flips vertically, even when rotateDegree is
                // 0, and then applies the filter with its extra arguments.
                Matrix matrix = new Matrix();
                matrix.postRotate(rotateDegree);
                matrix.postScale(1, -1);
                outBitmap = Bitmap.createBitmap(outBitmap, 0, 0, outBitmap.getWidth(), outBitmap.getHeight(), matrix, true);
                outBitmap = FilterUtil.applyFilter(outBitmap, effectIndex, false, true, 0);
                thumbnail = outBitmap;
            } else {
                // Only positive angles rotate; 0 and negative values leave the bitmap as it is.
                if (needRotate) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotateDegree);
                    outBitmap = Bitmap.createBitmap(outBitmap, 0, 0, outBitmap.getWidth(), outBitmap.getHeight(), matrix, true);
                }

                thumbnail = outBitmap;
                if (hasFilter) {
                    thumbnail = FilterUtil.applyFilter(thumbnail, effectIndex);
                }
            }
            LogUtil.d(TAG, "processPreviewAlgorithm---: " + (System.currentTimeMillis() - start));
        } else {
            LogUtil.e(TAG, "getThumbnailFromLatestFrame: mThumbnailSourceData==null");
        }

        return thumbnail;
    }


    /**
     * The index comes from a static counter that is incremented on every construction, dummies
     * included. dummy marks the end-of-stream wrapper that release enqueues.
     */
    private static class Wrapper<T> {
        static int sIndexGen = 0;
        final T mT;
        final int index;
        boolean dummy = false;

        Wrapper(T t) {
            mT = t;
            index = sIndexGen++;
        }
    }

    /**
     * Holds one captured frame: two plane buffers, the Y row stride and the frame size, which are
     * the inputs to convertYuvToRGBABuffer.
     */
    private static class ThumbnailSourceData {
        ByteBuffer[] buffers;
        int outWidth;
        int outHeight;
        int rowStride;

        @Override
        public String toString() {
            return "ThumbnailSourceData{" +
                    "buffers=" + Arrays.toString(buffers) +
                    ", outWidth=" + outWidth +
                    ", outHeight=" + outHeight +
                    ", rowStride=" + rowStride +
                    '}';
        }
    }
}
