/*
 * Keeps a rolling buffer of encoded video made from camera preview frames and, when a photo is
 * taken, pairs the frames before and after the shot with its JPEG as motion photo data. Callers
 * push frames through onPreviewFrameArrived, and a RecordTask thread converts each frame, feeds it
 * to the MediaEncoder and copies each encoded frame into every ByteCache in mOutputCacheMap, the
 * pre-cache included. A capture goes through canCapture, onCapturePhotoSubmit, onCaptureStart and
 * onCaptureDataArrived: onCaptureStart sets a time key, and the thread splits a new cache off the
 * pre-cache under that key. When that cache fills, the listener gets the data. start must come
 * first, and stop ends the thread, which first hands out any unfinished captures.
 */
package com.taltato.common.motion;

import android.media.MediaCodecInfo;
import android.util.LongSparseArray;
import android.util.SparseLongArray;

import com.taltato.common.ByteCache;
import com.taltato.common.MotionPhotoData;
import com.taltato.camera.mode.motion.MediaEncoder;
import com.taltato.common.glcontext.TextureRecoder.EncoderConfig;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;

import java.io.IOException;
import java.util.LinkedList;

public class MotionCaptureTask {
    /**
     * Matches the header written before each encoded frame: an int size, a long timestamp and one
     * flag byte, 4 + 8 + 1 = 13.
     */
    public static final int PRE_FRAME_HEADER_SIZE = 13;
    public static final long NULL_CACHE_KEY = -1L;
    private static final String TAG = "MotionCaptureTask";
    private static final int PREVIEW_POOL_CAPACITY = 8;
    private static final int PRE_CACHE_CAPACITY =  50;
    /**
     * Fixed map key of the pre-cache, far below any currentTimeMillis key, so capture caches
     * cannot collide with it.
     */
    private static final long PRE_CACHE_KEY = 10000L;
    /**
     * 256 KiB per frame slot; a cache only stores a frame whose size is below its slot size minus
     * the header.
     */
    private static final int CACHE_FRAME_BUFFER_SIZE = 262144;

    /**
     * Counts the pre-cache too, so at most two captures can be filling at once.
     */
    private static final int SIMULTANEOUS_CACHE_COUNT = 3;

    private final int mFrameRate = 30;
    private final int mBitrate;
    private EncoderConfig mEglConfig;

    private RecordTask mRecordTask;
    private MediaEncoder mMediaEncoder;
    /**
     * Volatile because it is set by stop and initEncoder but read on both the caller's thread and
     * the record thread.
     */
    private volatile boolean mRecordTaskTerminated;

    private byte[] mAvcDataTemp;
    private byte[] mPreviewDataTemp;

    /**
     * Reset to zero by every successful output, so it counts only unbroken runs of "no output
     * yet".
     */
    private int mAvcDataConsecutiveGetTryItAgainCount;

    /**
     * Pending frames move to mReCycleBufferQueue once used or dropped, where callers take them
     * back through getRecyclePreviewFrame; both lists are guarded by mBufferLock.
     */
    private LinkedList<PreviewFrame> mBufferQueue = new LinkedList<>();
    private LinkedList<PreviewFrame> mReCycleBufferQueue = new LinkedList<>();
    private final Object mBufferLock = new Object();

    private ByteCache mPreCache;
    private LongSparseArray<ByteCache> mOutputCacheMap = new LongSparseArray<>();
    public static final long WAIT_CAPTURE_CACHE_KEY = 0L;
    /**
     * WAIT_CAPTURE_CACHE_KEY (0) while idle; otherwise the millisecond time key of the capture
     * still waiting for its JPEG or its movie cache.
     */
    private long mNewMotionCacheKey = WAIT_CAPTURE_CACHE_KEY;

    private LongSparseArray<MotionPhotoData> mMotionPhotoDataMap = new LongSparseArray<>();
    private final Object mMotionBuffersLock = new Object();

    private MotionCapturedListener mMotionCaptureListener;

    private int mRecordWidth;
    private int mRecordHeight;
    private int mOrientation;
    public interface MotionCapturedListener {
        void onMotionPhotoDataReady(long cacheKey, MotionPhotoData data);
        void onMotionPhotoDataCompleted();
    }

    public MotionCaptureTask(EncoderConfig eglConfig) {
        mRecordWidth = eglConfig.getWidth();
        mRecordHeight = eglConfig.getHeight();
        mOrientation = eglConfig.getAngle();
        mBitrate = eglConfig.getBitRate();
        mEglConfig = eglConfig;
    }


    public void setMotionCaptureListener(MotionCapturedListener listener){
        mMotionCaptureListener = listener;
    }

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
        // Set before terminate so new frames and captures are rejected at once. The join waits
        // for the thread to finish, so its release and clear cannot reach a task started after.
        mRecordTaskTerminated = true;
        mRecordTask.terminate();
        try {
            mRecordTask.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mRecordTask = null;
    }

    public void onPreviewFrameArrived(PreviewFrame previewFrame) {
        if (previewFrame == null) {
            LogUtil.w(TAG, "on preview frame arrived, frame = " + previewFrame);
            return;
        }
        if (mRecordTaskTerminated) {
            LogUtil.w(TAG, "on preview frame arrived, record task terminated = " + mRecordTaskTerminated);
            return;
        }

        // Read once into a local so a stop that nulls the field between the check and notifyDirty
        // cannot cause a null dereference.
        RecordTask task = mRecordTask;
        if (task == null) {
            LogUtil.w(TAG, "on preview frame arrived, record task = " + task);
            return;
        }

        synchronized (mBufferLock) {
            mBufferQueue.add(previewFrame);
        }

        task.notifyDirty();
    }


    /**
     * Returns null when no used frame is waiting, so the caller must then supply a new one.
     */
    public PreviewFrame getRecyclePreviewFrame() {
        synchronized (mBufferLock) {
            return mReCycleBufferQueue.poll();
        }
    }

    public boolean canCapture(){
        // Refuses while a capture is pending (key above 0), while the pre-cache has 5 frames or
        // fewer, or while 3 caches exist; e.g. the pre-cache plus two captures in flight blocks a
        // third.
        if (mNewMotionCacheKey > 0 || getPreCacheCount() <= 5 || mOutputCacheMap.size() >= SIMULTANEOUS_CACHE_COUNT){
            LogUtil.d(TAG, "can't capture, cache key = "+mNewMotionCacheKey+", mOutputCacheMap.size = "+mOutputCacheMap.size());
            return false;
        }
        return true;
    }


    /**
     * Only checks state; the capture key is not set until onCaptureStart.
     */
    public boolean onCapturePhotoSubmit() {
        LogUtil.d(TAG, "on capture photo submit, cache key = " + mNewMotionCacheKey);
        if (mNewMotionCacheKey != WAIT_CAPTURE_CACHE_KEY) {
            return false;
        }

        if (mRecordTaskTerminated) {
            LogUtil.w(TAG, "on capture photo submit, record task terminated = " + mRecordTaskTerminated);
            return false;
        }

        return true;
    }

    private final Object mCaptureDelayLock = new Object();

    public void onCaptureStart() {
        synchronized (mCaptureDelayLock) {
            // Blocks the caller until the pre-cache holds 50 frames or the record task stops,
            // re-checking every 100 ms. Interrupts are swallowed, so the wait continues.
            while (getPreCacheCount() < PRE_CACHE_CAPACITY) {
                if (mRecordTaskTerminated) {
                    return;
                }
                try {
                    mCaptureDelayLock.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        synchronized (mMotionBuffersLock) {
            // The current time becomes the capture key; the record thread sees it on its next
            // encoded frame and splits the new cache off.
            mNewMotionCacheKey = System.currentTimeMillis();
        }
        LogUtil.d(TAG, "on capture photo start, mNewMotionCacheKey = "+mNewMotionCacheKey);
    }

    private int getPreCacheCount(){
        int count = 0;
        if (mPreCache != null){
            count = mPreCache.getCount();
        }
        LogUtil.d(TAG, "getPreCacheCount = "+ count);
        return count;
    }

    /**
     * Returns the capture key the JPEG was stored under, or NULL_CACHE_KEY when there is no jpeg,
     * the task has stopped or no capture is pending.
     */
    public long onCaptureDataArrived(JpegData jpegData) {
        long key = NULL_CACHE_KEY;
        if (jpegData == null) {
            LogUtil.w(TAG, "on capture data arrived, jpeg = " + jpegData);
            return key;
        }

        if (mRecordTaskTerminated) {
            LogUtil.w(TAG, "on capture data arrived, record task terminated = " + mRecordTaskTerminated);
            return key;
        }

        if (mNewMotionCacheKey == WAIT_CAPTURE_CACHE_KEY) {
            LogUtil.w(TAG, "on capture data arrived, cache key = " + mNewMotionCacheKey);
            return key;
        }

        synchronized (mMotionBuffersLock) {
            // The JPEG may arrive before or after the record thread has made the data for this
            // key, so it is created here if missing.
            MotionPhotoData data = mMotionPhotoDataMap.get(mNewMotionCacheKey);
            if (data == null) {
                data = new MotionPhotoData(mNewMotionCacheKey);
                mMotionPhotoDataMap.append(mNewMotionCacheKey, data);
            }
            key = mNewMotionCacheKey;
            data.setJpg(jpegData.getBytes());
            data.setTimestamp(jpegData.getTimestamp());
            data.setOrientation(mOrientation);

            // Whichever of the JPEG or the movie cache is added second resets the key, which lets
            // a new capture start.
            if (data.isDataAllAdded()) {
                mNewMotionCacheKey = MotionCaptureTask.WAIT_CAPTURE_CACHE_KEY;
                LogUtil.d(TAG, "on capture data arrived, cache key back to " + mNewMotionCacheKey);
            }else{
                LogUtil.d(TAG, "on capture data arrived, cache key "+mNewMotionCacheKey+", not add all.");
            }
        }

        return key;
    }

    /**
     * Drops every queued frame into the recycle queue and rewinds every output cache, pre-cache
     * included, so frames of the old orientation are not mixed in.
     */
    public void reset(int orientation, boolean mirror) {
        if (mEglConfig != null) {
            mOrientation = orientation;
            mEglConfig.setAngle(orientation);
            mEglConfig.setMirror(mirror);
        }

        synchronized (mBufferLock) {
            LogUtil.d(TAG, "before reset buffer size:" + mBufferQueue.size() + ", recycle buffer size:" + mReCycleBufferQueue.size());
            int occupyOutVideoFrames = mBufferQueue.size();
            for (int i = 0; i < occupyOutVideoFrames; i++) {
                mReCycleBufferQueue.add(mBufferQueue.poll());
            }
            LogUtil.d(TAG, "after reset buffer size:" + mBufferQueue.size() + ", recycle buffer size:" + mReCycleBufferQueue.size());
        }

        synchronized (mMotionBuffersLock) {
            ByteCache cache;
            // Offsets and full flags are reset in place; the caches stay in the map under the same
            // keys.
            for (int i=0; i<mOutputCacheMap.size(); i++){
                long key = mOutputCacheMap.keyAt(i);
                cache = mOutputCacheMap.get(key);
                LogUtil.d(TAG, "cache key:"+key+", reset offset:"+cache.offset+" to zero");
                cache.offset = 0;
                cache.full = false;
            }
        }
    }

    /**
     * Throws if called before start or after stop, since mRecordTask is then null.
     */
    public void doFrameAvailable() {
        mRecordTask.notifyDirty();
    }

    /**
     * Runs on the record thread before the encoder starts, so the pre-cache exists before the
     * first frame is written; it is the three-argument ByteCache form that later caches use with
     * false.
     */
    private void initQueues() {
        LogUtil.d(TAG, "init queues");
        // each slot holds one encoded frame plus its header
        mPreCache = new ByteCache(CACHE_FRAME_BUFFER_SIZE + PRE_FRAME_HEADER_SIZE, PRE_CACHE_CAPACITY);
        mOutputCacheMap.append(PRE_CACHE_KEY, mPreCache);
        LogUtil.d(TAG, "init queues, mPreCache.size = " + mPreCache.size);
    }

    /**
     * Called last in run, after incomplete captures have been handed out, so nothing still reads
     * these maps.
     */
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

    private void initEncoder() {
        mMediaEncoder = new MediaEncoder();
        LogUtil.d(TAG, "init encoder, encoder = " + mMediaEncoder);
        try {
            mMediaEncoder.initialize(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mMediaEncoder.configure(mRecordWidth, mRecordHeight, mBitrate, mFrameRate);
            mMediaEncoder.prepareEncoder(mEglConfig);
            mMediaEncoder.start();
            // Sized once after start: no output has been dequeued yet, so the buffer info is still
            // empty and one raw frame's size bounds an encoded frame.
            mAvcDataTemp = new byte[Math.max(mMediaEncoder.getBufferInfo().size,
                    mRecordWidth * mRecordHeight * 3 / 2)];
        } catch (IOException e) {
            LogUtil.e(TAG, "init encoder, e = ", e);
            mRecordTaskTerminated = true;
        }
    }

    /**
     * Flushes before release; the field is nulled so a second call does nothing.
     */
    private void releaseEncoder() {
        LogUtil.d(TAG, "release encoder, encoder = " + mMediaEncoder);
        if (mMediaEncoder != null) {
            mMediaEncoder.flush();
            mMediaEncoder.release();
            mMediaEncoder = null;
        }
    }

    /**
     * Takes one pending frame per pass; when more than 8 are queued the oldest are recycled first,
     * e.g. 11 queued gives 3 recycled, 1 encoded and 7 left.
     */
    private void putPreviewData() {
        PreviewFrame frame;
        synchronized (mBufferLock) {
            int bufferQueueSize = mBufferQueue.size();
            int recyclePreviewFrameCount = bufferQueueSize - PREVIEW_POOL_CAPACITY;
            if (recyclePreviewFrameCount > 0) {
                for (int index = 0; index < recyclePreviewFrameCount; index++) {
                    mReCycleBufferQueue.add(mBufferQueue.poll());
                }
            }
            frame = mBufferQueue.poll();
        }

        if (frame == null) {
            return;
        }

        int frameLength = frame.getLength();
        // The scratch buffer is kept across frames and reallocated only when the frame length
        // changes.
        if (mPreviewDataTemp == null || mPreviewDataTemp.length != frameLength){
            mPreviewDataTemp = new byte[frameLength];
        }
        byte[] yuv = YuvTransform.transformYuvByNative(frame,mPreviewDataTemp);
        int length = yuv.length;
        long timestamp = frame.getTimestamp();

        // The frame goes back for reuse once its data has been copied out, before the slower
        // encoder call.
        synchronized (mBufferLock) {
            mReCycleBufferQueue.add(frame);
        }

        int result = mMediaEncoder.input(yuv, length, timestamp);
        if (result != 0) {
            LogUtil.e(TAG, "put preview data, maybe wrong: " + result + ", timestamp = " + timestamp);
        }
    }

    /**
     * Drains every encoded frame the encoder has ready, stopping at the first non-zero result;
     * each frame is written to all caches, and caches that fill are handed out after the pass.
     */
    private void getEncodedData() {
        while (true) {
            int[] size = new int[1];
            byte[] flag = new byte[1];
            long[] timestamp = new long[1];
            int result = mMediaEncoder.output(mAvcDataTemp, size, timestamp, flag);
            if (result != 0) {
                // 1 means the encoder has no output yet, try again later
                if (result == 1) {
                    mAvcDataConsecutiveGetTryItAgainCount++;
                    if (mAvcDataConsecutiveGetTryItAgainCount > 10) {
                        LogUtil.w(TAG, "get encoded data maybe wrong, result: " + result + ", again count = " + mAvcDataConsecutiveGetTryItAgainCount);
                    }
                }
                break;
            }
            mAvcDataConsecutiveGetTryItAgainCount = 0;

            synchronized (mMotionBuffersLock) {
                // Runs once per capture: the first encoded frame after onCaptureStart finds no
                // cache under the new key and creates it.
                if (mNewMotionCacheKey != WAIT_CAPTURE_CACHE_KEY && mOutputCacheMap.get(mNewMotionCacheKey) == null){
                    ByteCache newCache = shuntNewCacheData(mPreCache);
                    mOutputCacheMap.append(mNewMotionCacheKey, newCache);
                    MotionPhotoData data = mMotionPhotoDataMap.get(mNewMotionCacheKey);
                    if (data == null){
                        data = new MotionPhotoData(mNewMotionCacheKey);
                        mMotionPhotoDataMap.append(mNewMotionCacheKey, data);
                    }
                    data.setOrientation(mOrientation);
                    data.setMovie(newCache);

                    if (data.isDataAllAdded()) {
                        mNewMotionCacheKey = MotionCaptureTask.WAIT_CAPTURE_CACHE_KEY;
                        LogUtil.d(TAG, "get encoded data, cache key back to " + mNewMotionCacheKey);
                    }else{
                        LogUtil.d(TAG, "get encoded data, cache key "+mNewMotionCacheKey+", not add all.");
                    }
                }
            }

            // Full caches are gathered here and removed after the loop, since removing inside it
            // would shift the indices being walked.
            SparseLongArray removeArray = null;
            for (int index=0; index<mOutputCacheMap.size(); index++) {
                long key = mOutputCacheMap.keyAt(index);
                ByteCache cache = mOutputCacheMap.get(key);

                // Oversized frames are skipped for this cache only; others may still store them.
                if (cache.size - PRE_FRAME_HEADER_SIZE > size[0]) {
                    cache.put(MotionUtil.intToByteArray(size[0]), MotionUtil.longToByteArray(timestamp[0]),flag, mAvcDataTemp);
                } else {
                    LogUtil.w(TAG, "buffer data size too small, need " + size[0] + ", but just has " + (cache.size - PRE_FRAME_HEADER_SIZE));
                }

                // Only caches created with cycle false, the capture caches, are treated as
                // finished when full.
                if (!cache.cycle && cache.full){
                    if (removeArray == null){
                        removeArray = new SparseLongArray();
                    }

                    removeArray.append(index, key);

                    LogUtil.d(TAG, "put avc data done------------------------");
                }
            }

            synchronized (mMotionBuffersLock) {
                if (removeArray != null) {
                    int size2 = removeArray.size();
                    for (int i = 0; i < size2; i++) {
                        long key = removeArray.valueAt(i);
                        ByteCache cache = mOutputCacheMap.get(key);
                        MotionPhotoData data = mMotionPhotoDataMap.get(key);
                        data.setMovie(cache);
                        // The format is taken from the encoder at hand-off so the movie frames can
                        // be muxed later.
                        data.setMediaFormat(mMediaEncoder.getMediaFormat());

                        if (mMotionCaptureListener != null) {
                            long cacheKey = data.getCacheKey();
                            mMotionCaptureListener.onMotionPhotoDataReady(cacheKey, data);
                        }

                        mOutputCacheMap.remove(key);
                        mMotionPhotoDataMap.remove(key);
                    }
                }
            }
        }
    }

    /**
     * On shutdown, hands each partly filled capture cache to the listener and then empties the
     * map; with only the pre-cache present nothing happens.
     */
    private void saveIncompleteCache(){
        if (mOutputCacheMap.size() > 1) {
            int size2 = mOutputCacheMap.size();
            for (int i = 0; i < size2; i++) {
                long key = mOutputCacheMap.keyAt(i);
                if (PRE_CACHE_KEY != key) {
                    ByteCache cache = mOutputCacheMap.get(key);
                    MotionPhotoData data = mMotionPhotoDataMap.get(key);
                    data.setMovie(cache);
                    data.setMediaFormat(mMediaEncoder.getMediaFormat());

                    if (mMotionCaptureListener != null) {
                        long cacheKey = data.getCacheKey();
                        mMotionCaptureListener.onMotionPhotoDataReady(cacheKey, data);
                    }
                    mMotionPhotoDataMap.remove(key);
                }
            }

            // Also drops the pre-cache entry, which is never delivered.
            mOutputCacheMap.clear();
        }
    }

    /**
     * The new cache's capacity is the pre-cache's current frame count plus 50; e.g. a full
     * pre-cache of 50 gives 100 slots, and it is created with false as its third argument.
     */
    private ByteCache shuntNewCacheData(ByteCache preCache){
        int capacity = preCache.getCount() + PRE_CACHE_CAPACITY;
        ByteCache newCache = new ByteCache(CACHE_FRAME_BUFFER_SIZE + PRE_FRAME_HEADER_SIZE,capacity, false);
        // The pre-cache's get receives the new cache before the cache is put in the output map.
        preCache.get(newCache);
        return newCache;
    }


    /**
     * Owns the encoder and the caches: it creates them at the start of run and releases and clears
     * them at the end, and callers wake it through notifyDirty or terminate.
     */
    private class RecordTask extends Thread {
        private boolean isActive = true;
        private boolean isDirty = true;

        @Override
        public void run() {
            initQueues();
            initEncoder();
            // Stops either when terminate clears isActive or when a failed encoder setup or stop
            // sets mRecordTaskTerminated.
            while (isActive && !mRecordTaskTerminated) {
                if (justWaitIfClean()) {
                    continue;
                }

                putPreviewData();
                getEncodedData();
                mMediaEncoder.doFrameAvailable();
                // Stays dirty while frames remain queued, so the loop keeps draining without
                // waiting for another notify.
                isDirty = mBufferQueue.size() > 0;
            }

            // Must run before releaseEncoder, since it reads the encoder's media format.
            saveIncompleteCache();

            if (mMotionCaptureListener != null){
                mMotionCaptureListener.onMotionPhotoDataCompleted();
            }

            releaseEncoder();
            clearQueues();
        }

        /**
         * Returns true after a wait so the loop re-checks its stop conditions; returns false at
         * once when there is work or the task is no longer active.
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

        /**
         * Synchronized on the thread object, like the wait in justWaitIfClean, so a notify cannot
         * be lost between the check and the wait.
         */
        public synchronized void notifyDirty() {
            isDirty = true;
            notifyAll();
        }

        /**
         * Wakes a waiting loop so it sees isActive false and leaves without taking further frames.
         */
        public synchronized void terminate() {
            isActive = false;
            notifyAll();
        }
    }

}
