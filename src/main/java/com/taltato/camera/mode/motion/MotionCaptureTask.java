/*
 * Records a rolling window of encoded preview video so that each still photo can be paired with a
 * short clip that starts before the shutter. Callers push preview frames into a pending queue, and
 * a single RecordTask thread converts each one, feeds it to a MediaEncoder and drains encoded
 * frames into a cyclic pre-capture ByteCache. onPreCapture stamps a capture key; the next encoded
 * frame then copies the pre-capture buffer into a new bounded cache that keeps filling until full.
 * The JPEG from onCaptureDataArrived and the finished clip meet in a MotionPhotoData under the
 * same key, which is handed to the listener. Call start before feeding frames and stop to end the
 * thread, which then flushes unfinished clips and releases the encoder.
 */
package com.taltato.camera.mode.motion;

import android.media.MediaCodecInfo;
import android.util.LongSparseArray;
import android.util.SparseLongArray;

import com.taltato.common.ByteCache;
import com.taltato.common.MotionPhotoData;
import com.taltato.common.MotionUtil;
import com.taltato.common.glcontext.TextureRecoder.EncoderConfig;
import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.motion.PreviewFrame;
import com.taltato.common.motion.YuvTransform;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;

import java.io.IOException;
import java.util.LinkedList;

public class MotionCaptureTask {
    private static final String TAG = "MotionCaptureTask";

    /**
     * Returned by onCaptureDataArrived whenever the JPEG is rejected, so callers can tell it apart
     * from a real key.
     */
    public static final long NULL_CACHE_KEY = -1L;
    /**
     * Bytes added to every slot on top of the frame payload, for the size, timestamp and flag
     * headers written with each frame.
     */
    public static final int PRE_FRAME_HEADER_SIZE = 13;

    /**
     * Fixed key of the pre-capture cache inside mOutputCacheMap; it cannot clash with capture
     * keys, which are wall-clock milliseconds.
     */
    private static final long PRE_CACHE_KEY = 10000;
    /**
     * Zero means no capture is waiting for data; any positive value is the millisecond key of the
     * capture being assembled.
     */
    public static final long WAIT_CAPTURE_CACHE_KEY = 0;
    private static final int CACHE_FRAME_BUFFER_SIZE = 393216;
    /**
     * Slot count of the pre-capture cache; it is also the encoded-frame threshold of
     * isPreCaptureReady, and a fifth of it (5) is the fill level onPreCapture waits for.
     */
    private static final int PRE_CACHE_CAPACITY = 25;
    /**
     * Counts the pre-capture cache too, so at most two clips can be filling at once.
     */
    private static final int SIMULTANEOUS_CACHE_COUNT = 3;
    /**
     * Most pending preview frames kept; older extras are recycled unencoded so the encoder thread
     * never falls far behind.
     */
    private static final int PREVIEW_POOL_CAPACITY = 8;

    /**
     * Frames waiting to be encoded, and frames already consumed that the producer can reuse; both
     * are guarded by mBufferLock.
     */
    private LinkedList<PreviewFrame> mBufferQueue = new LinkedList<>();
    private LinkedList<PreviewFrame> mReCycleBufferQueue = new LinkedList<>();
    private final Object mBufferLock = new Object();

    /**
     * Holds the pre-capture cache plus one cache per capture still filling; every encoded frame is
     * offered to every entry.
     */
    private LongSparseArray<ByteCache> mOutputCacheMap = new LongSparseArray<>();
    private ByteCache mPreCache;
    /**
     * Written by onPreCapture and cleared back to WAIT_CAPTURE_CACHE_KEY once both the JPEG and
     * the movie are attached.
     */
    private long mNewMotionCacheKey = WAIT_CAPTURE_CACHE_KEY;
    private LongSparseArray<MotionPhotoData> mMotionPhotoDataMap = new LongSparseArray<>();
    private final Object mMotionBuffersLock = new Object();

    private MediaEncoder mMediaEncoder;
    private final int mFrameRate = 30;
    private final int mBitrate;
    private int mRecordWidth;
    private int mRecordHeight;
    private int mOrientation;
    private EncoderConfig mEglConfig;

    private MotionCapturedListener mMotionCaptureListener;

    private RecordTask mRecordTask;
    /**
     * Volatile because caller threads read it while start, stop and a failed initEncoder write it.
     */
    private volatile boolean mRecordTaskTerminated;

    public void setMotionCaptureListener(MotionCapturedListener motionCapturedListener) {
        mMotionCaptureListener = motionCapturedListener;
    }

    public interface MotionCapturedListener {
        void onMotionPhotoDataReady(long cacheKey, MotionPhotoData data);

        void onMotionPhotoDataCompleted();
    }

    public MotionCaptureTask(EncoderConfig config) {
        mRecordWidth = config.getWidth();
        mRecordHeight = config.getHeight();
        mOrientation = config.getAngle();
        mBitrate = config.getBitRate();
        mEglConfig = config;
    }

    /**
     * The flag is cleared before the thread starts so frames arriving right after start are
     * accepted.
     */
    public void start() {
        if (mRecordTask != null) {
            LogUtil.w(TAG, "start, record task has already start.");
            return;
        }
        mRecordTask = new RecordTask();
        mRecordTaskTerminated = false;
        mRecordTask.start();
    }

    public void stop() {
        if (mRecordTask == null) {
            LogUtil.w(TAG, "stop, record task has not start.");
            return;
        }
        // The flag is set before the thread is ended so later frame and JPEG callbacks are
        // refused.
        mRecordTaskTerminated = true;
        mRecordTask.terminate();
        mRecordTask = null;
    }

    /**
     * Queues the frame and wakes the encoder thread; the frame stays owned by this object until it
     * appears in the recycle queue.
     */
    public void onPreviewFrameArrived(PreviewFrame previewFrame) {
        if (previewFrame == null) {
            LogUtil.w(TAG, "on preview frame arrived, frame = "+ previewFrame);
            return;
        }
        if (mRecordTaskTerminated) {
            LogUtil.w(TAG, "on preview frame arrived, record task terminated = "+ mRecordTaskTerminated);
            return;
        }
        synchronized (mBufferLock) {
            mBufferQueue.add(previewFrame);
        }
        mRecordTask.notifyDirty();
    }

    /**
     * Returns null when no consumed frame is waiting, since LinkedList.poll returns null on an
     * empty list.
     */
    public PreviewFrame getRecyclePreviewFrame() {
        PreviewFrame previewFrame;
        synchronized (mBufferLock) {
            previewFrame = mReCycleBufferQueue.poll();
        }
        return previewFrame;
    }

    /**
     * A capture is refused while another one still waits for data, or when three caches are in the
     * map, for example the pre-capture cache plus two clips still filling.
     */
    public boolean canCapture() {
        if (mNewMotionCacheKey > WAIT_CAPTURE_CACHE_KEY ||
                mOutputCacheMap.size() >= SIMULTANEOUS_CACHE_COUNT) {
            LogUtil.d(TAG, "can't capture, cache key = " + mNewMotionCacheKey +
                    ", mOutputCacheMap.size = " + mOutputCacheMap.size());
            return false;
        }
        return true;
    }

    public boolean onCapturePhotoSubmit() {
        LogUtil.d(TAG, "on capture photo submit, cache key = " + mNewMotionCacheKey);
        if (mNewMotionCacheKey != WAIT_CAPTURE_CACHE_KEY) {
            return false;
        }
        if (mRecordTaskTerminated) {
            LogUtil.w(TAG, "on capture photo submit, record task terminated = "+ mRecordTaskTerminated);
            return false;
        }
        return true;
    }

    private int mFrameCount;
    /**
     * True once 25 encoded frames have been drained; mFrameCount rises by one per frame in
     * getEncodedData.
     */
    public boolean isPreCaptureReady() {
        LogUtil.d(TAG, "mFrameCount: " + mFrameCount);
        if (mFrameCount >= PRE_CACHE_CAPACITY) {
            return true;
        }
        return false;
    }

    private final Object mCaptureDelayLock = new Object();
    /**
     * With waitThreshold 1 the loop waits at most once: waitCount goes from 0 to 1 on the first
     * check and fails the second. So if fewer than 5 frames are pre-cached, the call pauses up to
     * 100 ms, then stamps the current time as the capture key, even if the buffer is still short.
     */
    public long onPreCapture() {
        synchronized (mCaptureDelayLock) {
            final int waitThreshold = 1;
            int waitCount = 0;
            while (getPreCacheCount() < PRE_CACHE_CAPACITY / 5 && waitCount++ < waitThreshold) {
                try {
                    mCaptureDelayLock.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        long cacheKey;
        synchronized (mMotionBuffersLock) {
            cacheKey = mNewMotionCacheKey = System.currentTimeMillis();
        }

        LogUtil.d(TAG, "on capture photo start, mNewMotionCacheKey = " + mNewMotionCacheKey);
        return cacheKey;
    }

    private int getPreCacheCount() {
        int count = 0;
        if (mPreCache != null) {
            count = mPreCache.getCount();
        }
        LogUtil.d(TAG, "getPreCacheCount = " + count);
        return count;
    }

    /**
     * Attaches the JPEG, its timestamp, the current orientation and the filter to the
     * MotionPhotoData of the pending key, creating it if the encoder thread has not yet done so.
     * Whichever of this call and the clip split in getEncodedData completes the data returns the
     * key to waiting.
     */
    public long onCaptureDataArrived(JpegData jpeg, int filterId) {
        if (jpeg == null) {
            LogUtil.w(TAG, "on capture data arrived, jpeg = "+ jpeg);
            return NULL_CACHE_KEY;
        }
        if (mRecordTaskTerminated) {
            LogUtil.w(TAG, "on capture data arrived, record task terminated = "+ mRecordTaskTerminated);
            return NULL_CACHE_KEY;
        }
        if (mNewMotionCacheKey == WAIT_CAPTURE_CACHE_KEY) {
            LogUtil.w(TAG, "on capture data arrived, cache key = "+ mNewMotionCacheKey);
            return NULL_CACHE_KEY;
        }

        long cacheKey;
        synchronized (mMotionBuffersLock) {
            MotionPhotoData data = mMotionPhotoDataMap.get(mNewMotionCacheKey);
            if (data == null) {
                data = new MotionPhotoData(mNewMotionCacheKey);
                mMotionPhotoDataMap.append(mNewMotionCacheKey, data);
            }
            cacheKey = mNewMotionCacheKey;
            data.setJpg(jpeg.getBytes());
            data.setTimestamp(jpeg.getTimestamp());
            data.setOrientation(mOrientation);
            data.setFilterId(filterId);

            if (data.isDataAllAdded()) {
                mNewMotionCacheKey = WAIT_CAPTURE_CACHE_KEY;
                LogUtil.d(TAG, "on capture data arrived, cache key back to " + mNewMotionCacheKey);
            } else {
                LogUtil.d(TAG, "on capture data arrived, cache key " + mNewMotionCacheKey + ", not add all.");
            }
        }
        return cacheKey;
    }

    /**
     * Orientation and mirroring only change when a config exists. Pending frames are moved, not
     * dropped, to the recycle queue so the producer gets its buffers back. Each output cache is
     * rewound to offset zero and marked not full, so clips in progress start writing again from
     * their beginning.
     */
    public void reset(int orientation, boolean isFrontCamera) {
        if (mEglConfig != null) {
            mOrientation = orientation;
            mEglConfig.setAngle(orientation);
            mEglConfig.setMirror(isFrontCamera);
        }
        synchronized (mBufferLock) {
            LogUtil.d(TAG, "before reset buffer size:" + mBufferQueue.size() +", recycle buffer size:" + mReCycleBufferQueue.size());
            int pendingCount = mBufferQueue.size();
            for (int i=0;i<pendingCount;i++) {
                mReCycleBufferQueue.add(mBufferQueue.poll());
            }
            LogUtil.d(TAG, "after reset buffer size:" + mBufferQueue.size() +", recycle buffer size:" + mReCycleBufferQueue.size());
        }
        synchronized (mMotionBuffersLock) {
            for (int i=0;i<mOutputCacheMap.size();i++) {
                long key = mOutputCacheMap.keyAt(i);
                ByteCache cache = mOutputCacheMap.get(key);
                LogUtil.d(TAG, "cache key:"+key+", reset offset:"+cache.offset+" to zero");
                cache.offset = 0;
                cache.full = false;
            }
        }
    }

    /**
     * Single consumer thread: it owns the encoder, and it alone writes the caches and the
     * encoded-frame counter.
     */
    private class RecordTask extends Thread {
        private BasicTexture mInputTex;
        private boolean isActive = true;
        private boolean isDirty = true;

        @Override
        public void run() {
            // Encoder setup failure sets mRecordTaskTerminated, so the loop is skipped and the
            // cleanup below runs at once.
            initQueues();
            initEncoder();
            if (mRecordTaskTerminated) {
                isActive = false;
            }

            while (isActive) {
                // After a wait the loop restarts so isActive is checked again before any work.
                if (justWaitIfClean()) {
                    continue;
                }

                // Dirty is cleared before the work, so a notify that arrives while a frame is
                // processed forces one more pass instead of being lost.
                synchronized (this) {
                    isDirty = false;
                }
                // Snapshot of the texture so the encoder gets one consistent value even if
                // setTexture runs meanwhile.
                BasicTexture inputTex = mInputTex;
                putPreviewData();
                getEncodedData();
                mMediaEncoder.doFrameAvailable(inputTex);

                // Only one preview frame is encoded per pass, so leftover frames need another
                // pass.
                if (mBufferQueue.size() > 0) {
                    notifyDirty();
                }
            }

            // Clips still filling are handed to the listener with what they hold before the
            // encoder is released, because their media format comes from that encoder.
            saveIncompleteCache();
            if (mMotionCaptureListener != null) {
                mMotionCaptureListener.onMotionPhotoDataCompleted();
            }
            releaseEncoder();
            clearQueues();
        }

        /**
         * Returns true when it has waited, false when there is work or the task is ending.
         */
        private boolean justWaitIfClean() {
            synchronized (this) {
                if (isActive && !isDirty) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }
        }

        public synchronized void notifyDirty() {
            isDirty = true;
            notifyAll();
        }

        public synchronized void terminate() {
            isActive = false;
            notifyAll();
        }

        public synchronized void setTexture(BasicTexture basicTexture) {
            mInputTex = basicTexture;
        }
    }

    /**
     * Stores the latest texture and wakes the thread; it does nothing to the preview queue.
     */
    public void doFrameAvailable(BasicTexture texture) {
        mRecordTask.setTexture(texture);
        mRecordTask.notifyDirty();
    }

    private void initQueues() {
        LogUtil.d(TAG, "init queues");
        // Each of the 25 slots holds a full encoded frame plus its header.
        mPreCache = new ByteCache(CACHE_FRAME_BUFFER_SIZE +
                PRE_FRAME_HEADER_SIZE, PRE_CACHE_CAPACITY);
        mOutputCacheMap.append(PRE_CACHE_KEY, mPreCache);
        LogUtil.d(TAG, "init queues, mPreCache.size = " + mPreCache.size);
    }

    private void clearQueues() {
        LogUtil.d(TAG, "clear queues");
        synchronized (mBufferLock) {
            mBufferQueue.clear();
            mReCycleBufferQueue.clear();
        }
        mMotionPhotoDataMap.clear();
        mOutputCacheMap.clear();
        mPreCache = null;
    }

    /**
     * Steps run in a fixed order: pick surface input, configure size, bitrate and 30 fps, bind the
     * EGL config, then start. Any failure ends recording instead of throwing out of the thread.
     */
    private void initEncoder() {
        mMediaEncoder = new MediaEncoder();
        LogUtil.d(TAG, "init encoder, encoder = " + mMediaEncoder);
        try {
            mMediaEncoder.initialize(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mMediaEncoder.configure(mRecordWidth, mRecordHeight, mBitrate, mFrameRate);
            mMediaEncoder.prepareEncoder(mEglConfig);
            mMediaEncoder.start();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            LogUtil.e(TAG, "init encoder, e = ", e);
            mRecordTaskTerminated = true;
        }
    }

    private void releaseEncoder() {
        LogUtil.d(TAG, "release encoder, encoder = " + mMediaEncoder);
        if (mMediaEncoder != null) {
            mMediaEncoder.flush();
            mMediaEncoder.release();
            mMediaEncoder = null;
        }
    }

    private byte[] mPreviewDataTemp;

    /**
     * Example: with 11 frames queued, 3 of the oldest are recycled, 1 is encoded and 7 stay for
     * later passes.
     */
    private void putPreviewData() {
        PreviewFrame previewFrame;
        synchronized (mBufferLock) {
            int diff = mBufferQueue.size() - PREVIEW_POOL_CAPACITY;
            if (diff > 0) {
                for (int i=0;i<diff;i++) {
                    PreviewFrame frame = mBufferQueue.poll();
                    mReCycleBufferQueue.add(frame);
                }
            }
            previewFrame = mBufferQueue.poll();
        }
        if (previewFrame == null) {
            return;
        }

        // The scratch array is reused and only reallocated when the frame length changes.
        if (mPreviewDataTemp == null || mPreviewDataTemp.length != previewFrame.getLength()) {
            mPreviewDataTemp = new byte[previewFrame.getLength()];
        }
        byte[] yuvData = YuvTransform.transformYuvByNative(previewFrame, mPreviewDataTemp);
        int expectedLength = yuvData.length;
        long timestamp = previewFrame.getTimestamp();
        // The frame is recycled as soon as its bytes have been transformed, before encoding.
        synchronized (mBufferLock) {
            mReCycleBufferQueue.add(previewFrame);
        }

        int result = mMediaEncoder.input(yuvData, expectedLength, timestamp);
        if (result != 0) {
            LogUtil.e(TAG, "put preview data, maybe wrong: " + result + ", timestamp = " + timestamp);
        }
    }

    private byte[] mAvcDataTemp = new byte[CACHE_FRAME_BUFFER_SIZE];
    private int mAvcDataConsecutiveGetTryItAgainCount;

    /**
     * Drains every frame the encoder has ready: a result of 0 means a frame was returned, and any
     * other result ends the loop.
     */
    private void getEncodedData() {
        int result = 0;
        while (result == 0) {
            int[] size = new int[1];
            byte[] flags = new byte[1];
            long[] timestamp = new long[1];
            result = mMediaEncoder.output(mAvcDataTemp, size, timestamp, flags);
            if (result == 0) {
                byte[] headerSize = MotionUtil.intToByteArray(size[0]);
                byte[] headerTimestamp = MotionUtil.longToByteArray(timestamp[0]);
                // The rolling pre-capture cache gets every frame by overwriting its oldest slot.
                mPreCache.putCycle(headerSize, headerTimestamp, flags, mAvcDataTemp);
                mFrameCount++;
                mAvcDataConsecutiveGetTryItAgainCount = 0;
                synchronized (mMotionBuffersLock) {
                    // Only the first encoded frame after a capture is stamped splits a new clip;
                    // later frames find the key already in the map.
                    if (mNewMotionCacheKey != WAIT_CAPTURE_CACHE_KEY) {
                        boolean isCacheKeyExists = mOutputCacheMap.get(mNewMotionCacheKey) != null;
                        if (!isCacheKeyExists) {
                            //shunt from precache
                            ByteCache outputCache = shuntNewCacheData(mPreCache);
                            mOutputCacheMap.append(mNewMotionCacheKey, outputCache);
                            MotionPhotoData data = mMotionPhotoDataMap.get(mNewMotionCacheKey);
                            if (data == null) {
                                data = new MotionPhotoData(mNewMotionCacheKey);
                                mMotionPhotoDataMap.append(mNewMotionCacheKey, data);
                            }
                            data.setOrientation(mOrientation);
                            data.setMovie(outputCache);
                            if (data.isDataAllAdded()) {
                                mNewMotionCacheKey = WAIT_CAPTURE_CACHE_KEY;
                                LogUtil.d(TAG, "get encoded data, cache key back to " + mNewMotionCacheKey);
                            } else {
                                LogUtil.d(TAG, "get encoded data, cache key "
                                        + mNewMotionCacheKey + ", not add all.");
                            }
                        }
                    }
                }
                SparseLongArray capturedCacheCollector = null;
                // Each cache, new clip included, gets the frame only if it fits in a slot; larger
                // frames are skipped for that cache with a warning.
                for (int i=0; i<mOutputCacheMap.size(); i++) {
                    long cacheKey = mOutputCacheMap.keyAt(i);
                    ByteCache cache = mOutputCacheMap.get(cacheKey);
                    if (cache.size - PRE_FRAME_HEADER_SIZE > size[0]) {
                        cache.put(MotionUtil.intToByteArray(size[0]),
                                MotionUtil.longToByteArray(timestamp[0]), flags, mAvcDataTemp);
                    } else {
                        LogUtil.w(TAG, "buffer data size too small, need " + size[0]
                                + ", but just has " + (cache.size - PRE_FRAME_HEADER_SIZE));
                    }
                    // Only non-cycling caches can complete; the pre-capture cache cycles and never
                    // counts as done.
                    if (!cache.cycle && cache.full) {
                        //capture completed
                        if (capturedCacheCollector == null) {
                            capturedCacheCollector = new SparseLongArray();
                        }
                        capturedCacheCollector.append(i, cacheKey);
                        LogUtil.d(TAG, "put avc data done------------------------");
                    }
                }
                // Finished clips are reported and removed after the scan, so the map is not
                // changed while it is being walked.
                synchronized (mMotionBuffersLock) {
                    if (capturedCacheCollector != null) {
                        int size1 = capturedCacheCollector.size();
                        for (int j=0; j<size1; j++) {
                            long motionKey = capturedCacheCollector.valueAt(j);
                            ByteCache cache = mOutputCacheMap.get(motionKey);
                            MotionPhotoData motionPhotoData = mMotionPhotoDataMap.get(motionKey);
                            motionPhotoData.setMovie(cache);
                            motionPhotoData.setMediaFormat(mMediaEncoder.getMediaFormat());
                            if (mMotionCaptureListener != null) {
                                long cacheKey = motionPhotoData.getCacheKey();
                                mMotionCaptureListener.onMotionPhotoDataReady(cacheKey, motionPhotoData);
                            }
                            mOutputCacheMap.remove(motionKey);
                            mMotionPhotoDataMap.remove(motionKey);
                        }
                    }
                }
            } else {
                // 1 means no output is available yet
                if (result == 1 && ++mAvcDataConsecutiveGetTryItAgainCount > 10) {
                    LogUtil.w(TAG, "get encoded data maybe wrong, result: " + result +
                            ", again count = " + mAvcDataConsecutiveGetTryItAgainCount);
                }
                break;
            }
        }
    }

    /**
     * Runs only when a clip exists besides the pre-capture cache, and reports each one as it
     * stands, partly filled.
     */
    private void saveIncompleteCache() {
        if (mOutputCacheMap.size() > 1) {
            int size = mOutputCacheMap.size();
            for (int i=0; i<size; i++) {
                long cacheKey = mOutputCacheMap.keyAt(i);
                if (PRE_CACHE_KEY == cacheKey) {
                    continue;
                }
                ByteCache cache = mOutputCacheMap.get(cacheKey);
                MotionPhotoData motionData = mMotionPhotoDataMap.get(cacheKey);
                motionData.setMovie(cache);
                motionData.setMediaFormat(mMediaEncoder.getMediaFormat());
                if (mMotionCaptureListener != null) {
                    long key = motionData.getCacheKey();
                    mMotionCaptureListener.onMotionPhotoDataReady(key, motionData);
                }
                mMotionPhotoDataMap.remove(cacheKey);
            }
            mOutputCacheMap.clear();
        }
    }

    private ByteCache shuntNewCacheData(ByteCache cache) {
        // Example: a pre-capture cache holding 10 frames gives a 35-slot clip, leaving room for 25
        // frames after the shutter.
        int cacheFrameCount = cache.getCount() + 25;
        ByteCache newCache = new ByteCache(CACHE_FRAME_BUFFER_SIZE +
                PRE_FRAME_HEADER_SIZE, cacheFrameCount, false);
        // The new clip starts with a copy of the filled part of the pre-capture buffer, and writing resumes
        // after those copied bytes. The clip thus holds frames from before the shutter followed by
        // frames encoded afterwards, until it is full.
        int used = cache.full ? cache.buffer.length : cache.offset;
        System.arraycopy(cache.buffer, 0, newCache.buffer, 0, used);
        newCache.offset = used;
        return newCache;
    }

    /**
     * Empties the rolling buffer so a new clip will not include frames recorded before this call.
     */
    public void clearPreCaptureCache() {
        if (mPreCache != null) {
            mPreCache.clear();
        }
    }
}
