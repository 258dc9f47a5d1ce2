/*
 * Turns camera preview frames into encoded video on a background record thread and keeps a rolling
 * pre-cache of recent frames, so that a still capture can be joined with the video around it as a
 * motion photo. Callers push frames with onPreviewFrameArrived and take spent ones back through
 * getRecyclePreviewFrame. The record thread converts each frame, feeds the encoder, drains its
 * output, and appends every encoded frame with a 13-byte header to all open caches. A capture goes
 * through canCapture or onCapturePhotoSubmit, then onPreCapture, which opens a timestamp key; the
 * next encoded frame copies the pre-cache into a new cache for that key, and onCaptureDataArrived
 * attaches the JPEG. mBufferLock guards the frame queues, and mMotionBuffersLock guards the
 * capture key and both maps.
 */
package com.taltato.camera.modeLegacyV2.motion;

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
     * putPreviewData recycles any frame queued beyond these 8 before it takes the next one.
     */
    private static final int PREVIEW_POOL_CAPACITY = 8;  // 预览帧缓冲区池的容量
    /**
     * Capture keys are wall-clock milliseconds, far above 10000, so they cannot clash with this
     * pre-cache key.
     */
    private static final long PRE_CACHE_KEY = 10000;
    /**
     * The pre-cache is itself an entry of mOutputCacheMap, so this limit of 3 allows at most two
     * pending captures at once.
     */
    private static final int SIMULTANEOUS_CACHE_COUNT = 3; // 同时处理的未完成缓存数量。少于该数量，则可拍摄
    /**
     * This is also the size of mAvcDataTemp, into which every encoder output is read; each cache
     * entry adds the 13-byte header, giving 393229 bytes.
     */
    private static final int CACHE_FRAME_BUFFER_SIZE = 393216; // 每个视频缓存的容量。单位：字节

    /**
     * This is also the number of later frames each capture cache gets room for on top of the
     * copied pre-cached ones; see shuntNewCacheData.
     */
    private static final int PRE_CACHE_CAPACITY = 50; // 预缓存的总帧数
    public static final int PRE_FRAME_HEADER_SIZE = 13; // 帧头信息的总长度，格式：[0-3]帧数据大小，[4-11]时间戳，[12-12]帧标识(int 转 byte)
    /**
     * Zero marks that no capture is being assembled; canCapture treats any larger key as a capture
     * in progress.
     */
    public static final long WAIT_CAPTURE_CACHE_KEY = 0; // 等待拍摄
    /**
     * Same value as the -1 that onCaptureDataArrived returns when it rejects data.
     */
    public static final long NULL_CACHE_KEY = -1;

    private MediaEncoder mMediaEncoder;
    private final int mFrameRate = 30;

    /**
     * Reused target for the YUV conversion, reallocated only when a frame's length differs from
     * the previous one.
     */
    private byte[] mPreviewDataTemp;
    private byte[] mAvcDataTemp = new byte[CACHE_FRAME_BUFFER_SIZE];
    /**
     * Counts consecutive output calls that returned 1; any successful output resets it, and a
     * warning is logged once it passes 10.
     */
    private int mAvcDataConsecutiveGetTryItAgainCount;

    /**
     * Built on the record thread in initQueues and nulled in clearQueues, so readers copy it to a
     * local before use.
     */
    private ByteCache mPreCache; // 预缓存
    /**
     * Frames waiting for conversion; mReCycleBufferQueue holds spent frames the producer takes
     * back through getRecyclePreviewFrame.
     */
    private LinkedList<PreviewFrame> mBufferQueue = new LinkedList<>();
    private LinkedList<PreviewFrame> mReCycleBufferQueue = new LinkedList<>();
    private final Object mBufferLock = new Object();

    /**
     * Holds the pre-cache plus one cache per pending capture, keyed like mMotionPhotoDataMap; an
     * entry leaves once its video is handed to the listener.
     */
    private LongSparseArray<ByteCache> mOutputCacheMap = new LongSparseArray<>();
    /**
     * Holds the key of the capture being assembled; onPreCapture sets it to a millisecond
     * timestamp, and it returns to WAIT_CAPTURE_CACHE_KEY once both the JPEG and the video part
     * are attached.
     */
    private long mNewMotionCacheKey = WAIT_CAPTURE_CACHE_KEY;
    private LongSparseArray<MotionPhotoData> mMotionPhotoDataMap = new LongSparseArray<>();
    private final Object mMotionBuffersLock = new Object();

    private RecordTask mRecordTask;
    /**
     * Read on caller threads and written both by stop and by the record thread when encoder setup
     * fails, hence volatile.
     */
    private volatile boolean mRecordTaskTerminated;

    private int mRecordWidth;
    private int mRecordHeight;
    private int mOrientation; // 参考 Orientation 时的角度。0、270、180、90

    /**
     * Only waited on in onPreCapture, with a 100 ms timeout.
     */
    private final Object mCaptureDelayLock = new Object();

    private MotionCapturedListener mMotionCaptureListener;
    private final int mBitrate;
    /**
     * Kept so that reset can change angle and mirror, and initEncoder can pass it to
     * prepareEncoder.
     */
    private EncoderConfig mEglConfig;

    /**
     * Both callbacks run on the record thread: onMotionPhotoDataReady fires once per capture, when
     * its video is finished or with partial video when the thread stops;
     * onMotionPhotoDataCompleted fires once after the loop ends.
     */
    public interface MotionCapturedListener {
        void onMotionPhotoDataReady(long cacheKey, MotionPhotoData data);
        void onMotionPhotoDataCompleted();
    }

    /**
     * Nothing is allocated here; queues and encoder are built only when start runs the record
     * thread.
     */
    public MotionCaptureTask(EncoderConfig encoderConfig) {
        mRecordWidth = encoderConfig.getWidth();
        mRecordHeight = encoderConfig.getHeight();
        mOrientation = encoderConfig.getAngle();
        mBitrate = encoderConfig.getBitRate();
        mEglConfig = encoderConfig;
    }

    public void setMotionCaptureListener(MotionCapturedListener listener) {
        mMotionCaptureListener = listener;
    }

    public void start() {
        if (mRecordTask != null) {
            LogUtil.w(TAG, "start, record task has already start.");
            return;
        }
        mRecordTask = new RecordTask();
        // The flag is cleared before the thread starts, so a failed encoder setup on that thread
        // is not overwritten; queues and encoder are set up on that thread, not here.
        mRecordTaskTerminated = false;
        mRecordTask.start();
    }

    public void stop() {
        if (mRecordTask == null) {
            LogUtil.w(TAG, "stop, record task has not start.");
            return;
        }
        // Raising the flag before ending the thread makes onPreviewFrameArrived and
        // onCaptureDataArrived reject input while the thread finishes its last pass and cleans up.
        mRecordTaskTerminated = true; // 先置位
        mRecordTask.terminate();
        mRecordTask = null;
    }

    /**
     * Queues the frame and wakes the record thread; frames arriving after stop are dropped, and
     * the caller keeps them.
     */
    public void onPreviewFrameArrived(PreviewFrame frame) {
        if (frame == null) {
            LogUtil.w(TAG, "on preview frame arrived, frame = " + frame);
            return;
        }
        if (mRecordTaskTerminated) {
            LogUtil.w(TAG, "on preview frame arrived, record task terminated = " + mRecordTaskTerminated);
            return;
        }
        synchronized(mBufferLock) {
            mBufferQueue.add(frame);
        }
        mRecordTask.notifyDirty();
    }

    /**
     * Returns a frame the record thread has finished with, or null when none is waiting.
     */
    public PreviewFrame getRecyclePreviewFrame() {
        synchronized(mBufferLock) {
            return mReCycleBufferQueue.poll();
        }
    }

    /**
     * 尝试拍摄动态照片。判断动态照片队列
     * @return true: 可拍摄；false：不可拍摄
     */
    public boolean canCapture() {
        // Example: while a key is open, or once the map already holds the pre-cache and two
        // pending captures (size 3), a new capture is refused.
        if (mNewMotionCacheKey > WAIT_CAPTURE_CACHE_KEY || mOutputCacheMap.size() >= SIMULTANEOUS_CACHE_COUNT) {
            LogUtil.d(TAG, "can't capture, cache key = " + mNewMotionCacheKey + ", mOutputCacheMap.size = " + mOutputCacheMap.size());
            return false;
        }
        return true;
    }

    /**
     * 拍照提交动态照片请求。判断编码器是否准备好
     * @return true: 可拍摄；false：不可拍摄
     */
    public boolean onCapturePhotoSubmit() {
        LogUtil.d(TAG, "on capture photo submit, cache key = " + mNewMotionCacheKey);
        // Unlike canCapture, this ignores how many captures are pending; it only needs no open key
        // and a live record thread.
        if (mNewMotionCacheKey != WAIT_CAPTURE_CACHE_KEY) {
            return false;
        }
        if (mRecordTaskTerminated) {
            LogUtil.w(TAG, "on capture photo submit, record task terminated = " + mRecordTaskTerminated);
            return false;
        }
        return true;
    }

    public boolean isPreCaptureReady() { // 是否就绪。需要设置闪光灯用于拍摄
        // This is true once the pre-cache holds at least 10 frames (50 / 5).
        return getPreCacheCount() >= PRE_CACHE_CAPACITY/5; // 判断预缓存填满至 1/5 后，完成拍摄的准备工作
    }

    public void onPreCapture() {
        synchronized (mCaptureDelayLock) {
            int count = 0; // 最多等待 1 次
            // Waits at most once, for up to 100 ms, for the pre-cache to reach 10 frames; the key
            // below is set whether or not that happened.
            while (getPreCacheCount() < PRE_CACHE_CAPACITY/5 && count++ < 1) {
                try {
                    mCaptureDelayLock.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        synchronized (mMotionBuffersLock) {
            // A non-zero key makes the record thread split off a new cache on its next encoded
            // frame and makes canCapture refuse further captures.
            mNewMotionCacheKey = System.currentTimeMillis(); // 用唯一的时间戳来作为Key值
        }
        LogUtil.d(TAG, "on capture photo start, mNewMotionCacheKey = " + mNewMotionCacheKey);
    }

    private int getPreCacheCount() {
        ByteCache preCache = mPreCache;
        int count = 0;
        if (preCache != null) {
            count = preCache.getCount();
        }
        LogUtil.d(TAG, "getPreCacheCount = " + count);
        return count;
    }

    /**
     * Returns the capture key the JPEG was attached to, or -1 when jpeg is null, the thread has
     * stopped, or no key is open.
     */
    public long onCaptureDataArrived(JpegData jpeg, int filterId) { //拍摄数据到来
        if (jpeg == null) {
            LogUtil.w(TAG, "on capture data arrived, jpeg = " + jpeg);
            return -1;
        }
        if (mRecordTaskTerminated) {
            LogUtil.w(TAG, "on capture data arrived, record task terminated = " + mRecordTaskTerminated);
            return -1;
        }
        if (mNewMotionCacheKey == WAIT_CAPTURE_CACHE_KEY) {
            LogUtil.w(TAG, "on capture data arrived, cache key = " + mNewMotionCacheKey);
            return -1;
        }
        synchronized (mMotionBuffersLock) {
            // The JPEG may arrive before or after the record thread splits off the video, so
            // whichever side comes second finds the existing MotionPhotoData and closes the key.
            MotionPhotoData data = mMotionPhotoDataMap.get(mNewMotionCacheKey);
            if (data == null) {
                data = new MotionPhotoData(mNewMotionCacheKey);
                mMotionPhotoDataMap.append(mNewMotionCacheKey, data);
            }
            // The key is copied before the check below may reset mNewMotionCacheKey to 0, so the
            // caller still receives the capture's key.
            long key = mNewMotionCacheKey;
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
            return key;
        }
    }

    /**
     * Applies the new angle and mirror to the encoder config and returns every queued frame to the
     * recycle queue. It also rewinds every output cache, pending captures included, to empty so
     * they refill from later frames.
     */
    public void reset(int orientation, boolean mirror) {
        if (mEglConfig != null) {
            mOrientation = orientation;
            mEglConfig.setAngle(orientation);
            mEglConfig.setMirror(mirror);
        }
        synchronized(mBufferLock) {
            LogUtil.d(TAG, "before reset buffer size:" + mBufferQueue.size() + ", recycle buffer size:" + mReCycleBufferQueue.size());
            while (!mBufferQueue.isEmpty()) {
                mReCycleBufferQueue.add(mBufferQueue.poll());
            }
            LogUtil.d(TAG, "after reset buffer size:" + mBufferQueue.size() + ", recycle buffer size:" + mReCycleBufferQueue.size());
        }
        synchronized (mMotionBuffersLock) {
            for (int i = 0; i < mOutputCacheMap.size(); i++) {
                long key = mOutputCacheMap.keyAt(i);
                ByteCache byteCache = mOutputCacheMap.get(key);
                LogUtil.d(TAG, "cache key:" + key + ", reset offset:" + byteCache.offset + " to zero");
                byteCache.offset = 0;
                byteCache.full = false; // 缓存内容重置，认为是未填满的
            }
        }
    }

    /**
     * Stores the texture for the record thread, which passes it to the encoder's doFrameAvailable
     * on its next pass.
     */
    public void doFrameAvailable(BasicTexture inputTex) {
        mRecordTask.setTexture(inputTex);
        mRecordTask.notifyDirty();
    }

    private void initQueues() {
        LogUtil.d(TAG, "init queues");
        // Registering the pre-cache in mOutputCacheMap lets getEncodedData append to it in the
        // same loop as the capture caches.
        mPreCache = new ByteCache(CACHE_FRAME_BUFFER_SIZE + PRE_FRAME_HEADER_SIZE, PRE_CACHE_CAPACITY);
        mOutputCacheMap.append(PRE_CACHE_KEY, mPreCache);
        LogUtil.d(TAG, "init queues, mPreCache.size = " + mPreCache.size);
    }

    /**
     * Runs on the record thread after the loop ends; nulling mPreCache makes getPreCacheCount
     * report 0 from then on.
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
            // If any setup step throws, mRecordTaskTerminated is set, and run then skips its loop
            // and goes straight to cleanup.
            mMediaEncoder.initialize(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mMediaEncoder.configure(mRecordWidth, mRecordHeight, mBitrate, mFrameRate);
            mMediaEncoder.prepareEncoder(mEglConfig);
            mMediaEncoder.start();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            LogUtil.e(TAG, "init encoder, e = ", e);
            mRecordTaskTerminated = true;
        }
    }

    /**
     * Does nothing when the encoder was never created; otherwise it flushes before releasing.
     */
    private void releaseEncoder() {
        LogUtil.d(TAG, "release encoder, encoder = " + mMediaEncoder);
        if (mMediaEncoder != null) {
            mMediaEncoder.flush();
            mMediaEncoder.release();
            mMediaEncoder = null;
        }
    }

    private void putPreviewData() {
        PreviewFrame frame;
        synchronized(mBufferLock) {
            // 超出缓冲池容量的旧帧直接回收
            int more = mBufferQueue.size() - PREVIEW_POOL_CAPACITY;
            if (more > 0) {
                for (int i = 0; i < more; i++) {
                    mReCycleBufferQueue.add(mBufferQueue.poll());
                }
            }
            frame = mBufferQueue.poll();
        }
        if (frame == null) {
            return;
        }
        if (mPreviewDataTemp == null || mPreviewDataTemp.length != frame.getLength()) {
            mPreviewDataTemp = new byte[frame.getLength()];
        }

        byte[] data = YuvTransform.transformYuvByNative(frame, mPreviewDataTemp);
        int length = data.length;
        long timestamp = frame.getTimestamp();
        synchronized(mBufferLock) {
            // The frame goes back to the recycle queue right after conversion and before encoding,
            // so the producer can refill it while the encoder works.
            mReCycleBufferQueue.add(frame);
        }
        // A non-zero return is only logged, and the frame is not retried.
        int result = mMediaEncoder.input(data, length, timestamp);
        if (result != 0) {
            LogUtil.e(TAG, "put preview data, maybe wrong: " + result + ", timestamp = " + timestamp);
        }
    }

    private void getEncodedData() {
        int result = 0;
        // Drains output until the encoder returns non-zero; 1 means nothing is ready yet, and any
        // other value also ends the loop.
        while (result == 0) {
            // Fresh out-parameter arrays on each pass receive the size, presentation time and flag
            // of one encoded frame.
            int[] size = new int[1];
            byte[] flags = new byte[1];
            long[] presentationTimeUs = new long[1];
            result = mMediaEncoder.output(mAvcDataTemp, size, presentationTimeUs, flags);
            if (result == 0) {
                mAvcDataConsecutiveGetTryItAgainCount = 0;

                // 视频切分: 将 mPreCache 中的数据转入新的缓存
                synchronized (mMotionBuffersLock) {
                    ByteCache cache;
                    // Only the first encoded frame after onPreCapture creates the capture's cache;
                    // later frames find the key already mapped and skip this block.
                    if (mNewMotionCacheKey != WAIT_CAPTURE_CACHE_KEY) {
                        boolean add = mOutputCacheMap.get(mNewMotionCacheKey) != null;
                        if (!add) {
                            // The new cache starts with the pre-cached frames and is registered
                            // under the capture key, so the current frame is appended to it below
                            // as well.
                            cache = shuntNewCacheData(mPreCache);
                            mOutputCacheMap.append(mNewMotionCacheKey, cache);
                            MotionPhotoData data = mMotionPhotoDataMap.get(mNewMotionCacheKey);
                            if (data == null) {
                                data = new MotionPhotoData(mNewMotionCacheKey);
                                mMotionPhotoDataMap.append(mNewMotionCacheKey, data);
                            }
                            data.setOrientation(mOrientation);
                            data.setMovie(cache);
                            if (data.isDataAllAdded()) { // Jpeg 与 已经编码的部分视频都到齐了，则完成该动态照片数据的拼装，清空key值
                                mNewMotionCacheKey = WAIT_CAPTURE_CACHE_KEY;
                                LogUtil.d(TAG, "get encoded data, cache key back to " + mNewMotionCacheKey);
                            } else {
                                LogUtil.d(TAG, "get encoded data, cache key " + mNewMotionCacheKey + ", not add all.");
                            }
                        }
                    }
                }

                // 添加数据至缓存
                SparseLongArray keyList = null; // 已完成的缓存集合
                // Walks every cache, the pre-cache included, writing the 4-byte size, 8-byte
                // timestamp and 1-byte flag header followed by the frame bytes into each.
                LongSparseArray<ByteCache> outputCacheMap = mOutputCacheMap;
                for (int i = 0; i < outputCacheMap.size(); i++) {
                    long cacheKey = outputCacheMap.keyAt(i);
                    ByteCache cache = outputCacheMap.get(cacheKey);
                    int cacheDataSize = cache.size - PRE_FRAME_HEADER_SIZE;
                    // A frame is stored only if it is strictly smaller than the room left after
                    // the header; e.g. if cache.size were 393229, the room would be 393216, and a
                    // 393216-byte frame would be skipped for that cache.
                    if (cacheDataSize > size[0]) {
                        byte[] dataSize = MotionUtil.intToByteArray(size[0]);
                        byte[] timestamp = MotionUtil.longToByteArray(presentationTimeUs[0]);
                        cache.put(dataSize, timestamp, flags, mAvcDataTemp);
                    } else {
                        LogUtil.w(TAG, "buffer data size too small, need " + size[0] + ", but just has " + (cache.size - PRE_FRAME_HEADER_SIZE));
                    }
                    // Finished caches are only collected here and handed over after the loop, so
                    // the map is not changed while it is being walked.
                    boolean done = !cache.cycle && cache.full;
                    if (done) { // 该缓存视频完成
                        if (keyList == null) {
                            keyList = new SparseLongArray();
                        }
                        // keyList is keyed by loop position, and only its values, the cache keys,
                        // are read later.
                        keyList.append(i, cacheKey);
                        LogUtil.d(TAG, "put avc data done------------------------");
                    }
                }
                synchronized (mMotionBuffersLock) {
                    if (keyList != null) {
                        int count = keyList.size();
                        for (int i = 0; i < count; i++) {
                            long cacheKey = keyList.valueAt(i);
                            ByteCache cache = outputCacheMap.get(cacheKey);
                            MotionPhotoData data = mMotionPhotoDataMap.get(cacheKey);
                            // Attaches the finished video and the encoder's output format, then
                            // removes the entry from both maps, so canCapture counts one fewer
                            // pending capture.
                            data.setMovie(cache);
                            data.setMediaFormat(mMediaEncoder.getMediaFormat());
                            if (mMotionCaptureListener != null) {
                                long resultKey = data.getCacheKey();
                                // 响应监听。映射需要处理的数据，准备拼装照片
                                mMotionCaptureListener.onMotionPhotoDataReady(resultKey, data);
                            }
                            // 已处理完毕，清除映射数据
                            outputCacheMap.remove(cacheKey);
                            mMotionPhotoDataMap.remove(cacheKey);
                        }
                    }
                }
            } else if (result == 1) { // 连续多次返回 1 则判定为异常
                // Only a warning follows after more than 10 consecutive results of 1; each such
                // call still breaks out, so the thread can wait for new frames.
                if (++mAvcDataConsecutiveGetTryItAgainCount > 10) {
                    LogUtil.w(TAG, "get encoded data maybe wrong, result: " + result + ", again count = " + mAvcDataConsecutiveGetTryItAgainCount);
                }
                break;
            }
        }
    }

    /**
     * Called once after the record loop, and it must run before releaseEncoder because it reads
     * the encoder's media format. When captures beyond the pre-cache are pending, each is handed
     * over with whatever video it holds, and then the whole map, pre-cache included, is emptied.
     */
    private void saveIncompleteCache() {
        if (mOutputCacheMap.size() > 1) {
            for (int i = 0, count = mOutputCacheMap.size(); i < count; i++) {
                long cacheKey = mOutputCacheMap.keyAt(i);
                if (PRE_CACHE_KEY != cacheKey) {
                    ByteCache cache = mOutputCacheMap.get(cacheKey);
                    // Never null here, since getEncodedData creates the MotionPhotoData whenever
                    // it maps a capture cache.
                    MotionPhotoData data = mMotionPhotoDataMap.get(cacheKey);
                    data.setMovie(cache);
                    data.setMediaFormat(mMediaEncoder.getMediaFormat());
                    if (mMotionCaptureListener != null) {
                        long resultKey = data.getCacheKey();
                        mMotionCaptureListener.onMotionPhotoDataReady(resultKey, data);
                    }
                    mMotionPhotoDataMap.remove(cacheKey);
                }
            }
            mOutputCacheMap.clear();
        }
    }

    /**
     * Example: with 30 frames pre-cached, the new cache is sized for 80 entries, the 30 copied
     * frames plus 50 later ones.
     */
    private ByteCache shuntNewCacheData(ByteCache preCache) {
        ByteCache cache;
        int capacity = PRE_CACHE_CAPACITY + preCache.getCount();
        cache = new ByteCache(CACHE_FRAME_BUFFER_SIZE + PRE_FRAME_HEADER_SIZE, capacity, false);
        preCache.get(cache); // 将预缓存内容转入新缓存
        return cache;
    }

    /**
     * Discards the pre-cached frames; mPreCache can be null before the record thread builds it or
     * after it clears the queues.
     */
    public void clearPreCaptureCache() {
        ByteCache preCache = mPreCache;
        if (preCache != null) {
            preCache.clear();
        }
    }

    /**
     * The single worker thread that owns the encoder: it builds queues and encoder, loops on a
     * dirty flag while active, and on exit saves unfinished captures, notifies the listener,
     * releases the encoder and clears queues, in that order.
     */
    private class RecordTask extends Thread {
        private boolean isActive = true;
        /**
         * Starts true so the first pass runs without waiting for a notification.
         */
        private boolean isDirty = true;
        private BasicTexture mInputTex;

        @Override
        public void run() {
            initQueues();
            initEncoder();
            if (mRecordTaskTerminated) {
                isActive = false;
            }
            while(isActive) {
                if (justWaitIfClean()) { // 数据脏才会进入循环处理
                    continue;
                }

                synchronized (this) {
                    // Clearing the flag before the work means a notifyDirty that arrives during
                    // the pass sets it again and triggers another pass.
                    isDirty = false;
                }
                BasicTexture inputTex = mInputTex;
                putPreviewData(); // 将预览帧转码后送入编码器
                getEncodedData(); // 取出已编码数据并写入各缓存，动态照片数据完成时通知监听
                // Hands the encoder the latest texture set through doFrameAvailable, which is
                // still null before the first one arrives.
                mMediaEncoder.doFrameAvailable(inputTex);

                // Marks the thread dirty again while frames remain queued, so the loop keeps going
                // without a fresh notification.
                if (mBufferQueue.size() > 0) {
                    notifyDirty();
                }
            }

            // 存储非正常结束的 cache
            saveIncompleteCache();

            // 通知视频切割完成
            if (mMotionCaptureListener != null) {
                mMotionCaptureListener.onMotionPhotoDataCompleted();
            }

            releaseEncoder();

            // 释放缓存
            clearQueues();
        }

        /**
         * Returns false so the loop works at once when inactive or dirty; otherwise it blocks
         * until notifyDirty or terminate and returns true so the loop checks both flags again.
         */
        private boolean justWaitIfClean() {
            synchronized(this) {
                if(!isActive || isDirty){ // 未激活，或数据脏，不等待
                    return false;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }

        public synchronized void notifyDirty() {
            isDirty = true;
            notifyAll();
        }

        /**
         * The thread finishes its current pass, leaves the loop and runs its cleanup; it is not
         * joined here.
         */
        public synchronized void terminate() {
            isActive = false;
            notifyAll();
        }

        public synchronized void setTexture(BasicTexture inputTex) {
            mInputTex = inputTex;
        }
    }
}
