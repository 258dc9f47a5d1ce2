/*
 * Queues camera capture packets onto background thread pools, writes them to storage through a
 * SaveImpl that must be set with setSaveImpl before any packet is added, and reports progress back
 * on the main thread. addSavePacket and addUpdatePacket count the packet's bytes, pick the
 * parallel or the one-thread pool, and wrap a SaveRunnable or UpdateRunnable in a SaveFutureTask
 * whose done hook posts the result or a failure. Most listener callbacks travel as Messages
 * through one static handler bound to the main looper, which reads the service's listener list
 * through a weak reference; queue status and one pre-process call go straight to listeners on the
 * calling thread. The pools are built in onCreate and shut down in onDestroy, so packets can only
 * be added between the two. Static helpers at the end read a content URI into bytes, apply EXIF
 * tags to JPEG data and create files in the external cache directory.
 */
package com.taltato.common.storage;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.bravimex.utils.exif.ExifInterface;
import com.taltato.common.motion.MotionPhotoRecord;
import com.taltato.common.refocus.BokehPhotoAttribute;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SaveImplService extends Service {
    private static final String TAG = "SaveImplService";
    /**
     * Description value that selects its own branch in SaveRunnable: with data it stores a preview
     * first and then runs the packet callback, without data it runs the callback and then saves
     * the full picture.
     */
    public static final String FACE_PLUS_PLUS_FB = "face_plus_plus_fb";
    /**
     * Idle threads above the core count end after 30 seconds without work.
     */
    private static final int KEEP_ALIVE_SECONDS = 30;
    private static final int CPU_COUNT;
    private static final int CORE_POOL_SIZE;
    private static final int MAXIMUM_POOL_SIZE;
    /**
     * Capacity of each pool's waiting queue. Once it is full, the parallel pool adds threads up to
     * its maximum and the serial pool rejects work: the serial pool holds one running task plus 10
     * waiting, so a 12th pending packet is rejected.
     */
    private static final int QUEUE_COUNT_LIMIT = 10;

    /**
     * Message codes for InternalHandler; each one maps to one FileSaverListener method.
     */
    private static final int MESSAGE_POST_SAVE_DONE = 1;
    private static final int MESSAGE_POST_REMOVE_DONE = 2;

    private static final int MESSAGE_POST_PROCESS_DONE = 3;
    private static final int MESSAGE_POST_PRE_PROCESS_DONE = 4;

    private static final int MESSAGE_POST_PROCESS_FAILED = 5;
    private static final int MESSAGE_POST_BOKEH_OFFLINE_PROCESS_STATE = 6;

    /**
     * Values sent in arg1 with MESSAGE_POST_BOKEH_OFFLINE_PROCESS_STATE around each offline bokeh
     * run.
     */
    private static final int BOKEH_OFFLINE_PROCESS_START = 0;
    private static final int BOKEH_OFFLINE_PROCESS_END = 1;

    /**
     * Parallel pool, used when packets go to phone storage; see getSuitableExecutor.
     */
    private ThreadPoolExecutor mExecutor;
    /**
     * One-thread pool that runs packets in submission order when they are not saved to the phone.
     */
    private ThreadPoolExecutor mSerialExecutor;
    private final Binder mBinder;
    /**
     * Does the actual file and database work; getSuitableExecutor and every runnable dereference
     * it, so it must be set before the first packet.
     */
    private SaveImpl mSaveImpl;

    private List<FileSaverListener> mListeners;
    /**
     * Queue length above which listeners are told the queue is full after a submission; the
     * default of -1 turns that check off.
     */
    private int mQueueLimit = -1;
    /**
     * Bytes of packets submitted but not yet finished, changed only inside the synchronized
     * updateWaitingDataSize and otherwise only logged.
     */
    private int mTotalDataLength = 0;
    /**
     * Serializes motion-photo work between SaveRunnable and UpdateRunnable, which can run at the
     * same time on different threads of the parallel pool.
     */
    private final Object mTakeLivePhotoLock = new Object();

    /**
     * Adds a listener once; a duplicate is ignored. The static handler is rebound to this
     * service's list each time so messages reach the current listeners.
     */
    public void registerFileSaverListener(FileSaverListener listener) {
        LogUtil.i(TAG, "registerFileSaverListener");
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            getHandler().setListeners(mListeners);
        }
    }

    /**
     * Removes the listener if present and rebinds the handler to the list; an unknown listener
     * changes nothing.
     */
    public void unregisterFileSaverListener(FileSaverListener listener) {
        LogUtil.i(TAG, "unregisterFileSaverListener");
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
            getHandler().setListeners(mListeners);
        }
    }

    /**
     * Callbacks raised by saving. onQueueStatus is called on whichever thread submits or finishes
     * a packet; the others mostly arrive on the main thread through InternalHandler.
     */
    public interface FileSaverListener {
        void onQueueStatus(boolean full);
        void onImageProcessDone(StoragePacket pkt);
        void onPreProcessDone(StoragePacket pkt);
        void onProcessFailed();
        void onRemoveDone();
        void onFileSaved(StoragePacket pkt);
        void onBokehOfflineProcess(int state);
    }

    /**
     * Binder for clients in the same process, which call getService to reach this instance
     * directly.
     */
    public class LocalBinder extends Binder {
        public SaveImplService getService() {
            return SaveImplService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.i(TAG, "onBind: ");
        return mBinder;
    }

    /**
     * The listener list is copy-on-write, so register and unregister can run while the handler or
     * a worker thread is iterating; each loop walks a snapshot and never sees a concurrent
     * modification error.
     */
    public SaveImplService() {
        mBinder = new LocalBinder();
        mListeners = new CopyOnWriteArrayList<>();
    }
    /**
     * Delivers listener callbacks on the main thread. It is static, so it holds no reference to a
     * service and reaches listeners only through the weakly held list.
     */
    private static class InternalHandler extends Handler {

        private WeakReference<List<FileSaverListener>> mListenerWeakReference;

        InternalHandler() {
            super(Looper.getMainLooper());
        }

        void setListeners(List<FileSaverListener> listeners) {
            mListenerWeakReference = new WeakReference<>(listeners);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the list has been collected the reference is cleared, and the message is
            // dropped without calling anyone.
            List<FileSaverListener> listeners = mListenerWeakReference.get();
            if (listeners == null) {
                return;
            }
            switch (msg.what) {
                case MESSAGE_POST_SAVE_DONE:
                    LogUtil.i(TAG, "MESSAGE_POST_SAVE_DONE");
                    StoragePacket packet = (StoragePacket) msg.obj;
                    for (FileSaverListener listener : listeners) {
                        listener.onFileSaved(packet);
                    }
                    break;
                case MESSAGE_POST_REMOVE_DONE:
                    for (FileSaverListener listener : listeners) {
                        listener.onRemoveDone();
                    }
                    break;
                case MESSAGE_POST_PROCESS_DONE:
                    StoragePacket processPacket = (StoragePacket) msg.obj;
                    for (FileSaverListener listener : listeners) {
                        listener.onImageProcessDone(processPacket);
                    }
                    break;
                case MESSAGE_POST_PROCESS_FAILED:
                    for (FileSaverListener listener : listeners) {
                        listener.onProcessFailed();
                    }
                    break;
                case MESSAGE_POST_PRE_PROCESS_DONE:
                    LogUtil.i(TAG, "MESSAGE_POST_PRE_PROCESS_DONE");
                    StoragePacket preProcessPacket = (StoragePacket) msg.obj;
                    for (FileSaverListener listener : listeners) {
                        listener.onPreProcessDone(preProcessPacket);
                    }
                    break;
                case MESSAGE_POST_BOKEH_OFFLINE_PROCESS_STATE:
                    // arg1 carries BOKEH_OFFLINE_PROCESS_START or BOKEH_OFFLINE_PROCESS_END.
                    int state = msg.arg1;
                    for (FileSaverListener listener : listeners) {
                        listener.onBokehOfflineProcess(state);
                    }
                    break;
            }
        }


    }

    /**
     * Shared by every service instance and created lazily in getHandler.
     */
    private static InternalHandler sHandler;

    /**
     * Creates the handler on first use under a class-wide lock so two threads cannot build two
     * handlers; later calls return the same one.
     */
    private static InternalHandler getHandler() {
        synchronized (AsyncTask.class) {
            if (sHandler == null) {
                sHandler = new InternalHandler();
            }
            return sHandler;
        }
    }

    static {
        // Pool sizes scale with processor count but are clamped. With 8 processors, core = 2 *
        // max(2, min(7, 4)) = 8 and maximum = 2 * max(4, min(8, 8)) = 16; with 2 processors, core
        // = 2 * max(2, 1) = 4 and maximum = 2 * max(4, 2) = 8.
        CPU_COUNT = Runtime.getRuntime().availableProcessors();
        CORE_POOL_SIZE = 2 * Math.max(2, Math.min(CPU_COUNT - 1, 4));
        MAXIMUM_POOL_SIZE = 2 * Math.max(4, Math.min(CPU_COUNT, 8));
    }

    /**
     * Names threads SaveThread #1, #2 and so on; both pools share the one counter.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "SaveThread #" + mCount.getAndIncrement());
        }
    };

    @Override
    public void onCreate() {
        LogUtil.d(TAG, "onCreate, core pool size = " + CORE_POOL_SIZE
                + ", maximum_pool_size = " + MAXIMUM_POOL_SIZE
                + ", queue limit = " + QUEUE_COUNT_LIMIT);
        // With a bounded queue, the pool runs up to CORE_POOL_SIZE threads, then queues up to 10
        // tasks, and only then grows toward MAXIMUM_POOL_SIZE; past that, execute throws
        // RejectedExecutionException.
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(QUEUE_COUNT_LIMIT),
                sThreadFactory);
        mSerialExecutor = new ThreadPoolExecutor(1, 1, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(QUEUE_COUNT_LIMIT),
                sThreadFactory);
    }

    /**
     * Runs offline bokeh processing on an AsyncTask, bracketed by start and end state messages to
     * listeners.
     */
    public void triggerOfflineTask() {
        BokehOfflineTask bokehOfflineTask = new BokehOfflineTask(this);
        bokehOfflineTask.execute();
    }

    private static class BokehOfflineTask extends AsyncTask<Void, Void, Void> {
        /**
         * Weak, so a pending task does not keep a destroyed service alive; a cleared reference
         * makes the task do nothing.
         */
        private WeakReference<SaveImplService> weakReference;

        BokehOfflineTask(SaveImplService saveImplService) {
            weakReference = new WeakReference<>(saveImplService);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SaveImplService service = weakReference.get();
            if (service == null) {
                return null;
            }
            // START is posted before processBokehDataOffline and END after it, so listeners see a
            // matching pair unless that call throws.
            getHandler().obtainMessage(MESSAGE_POST_BOKEH_OFFLINE_PROCESS_STATE, BOKEH_OFFLINE_PROCESS_START, 0)
                    .sendToTarget();
            service.mSaveImpl.processBokehDataOffline();
            getHandler().obtainMessage(MESSAGE_POST_BOKEH_OFFLINE_PROCESS_STATE, BOKEH_OFFLINE_PROCESS_END, 0)
                    .sendToTarget();
            return null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown lets running and queued packets finish but rejects new ones; the refocus branch
        // checks isShutdown so that it can still post its result in that case.
        mExecutor.shutdown();
        mSerialExecutor.shutdown();
    }

    public void setSaveImpl(SaveImpl saveImpl) {
        mSaveImpl = saveImpl;
    }

    /**
     * Calls listeners directly on the current thread, not through the handler, so onQueueStatus
     * can arrive on a worker thread.
     */
    private void onQueueFull() {
        if (mListeners != null) {
            for (FileSaverListener listener : mListeners) {
                listener.onQueueStatus(true);
            }
        }
    }

    private void onQueueAvailable() {
        if (mListeners != null) {
            for (FileSaverListener listener : mListeners) {
                listener.onQueueStatus(false);
            }
        }
    }

    public void setQueueLimit(int limit) {
        mQueueLimit = limit;
        LogUtil.d(TAG, "set queue limit, limit = " + mQueueLimit);
    }

    /**
     * Compares the waiting queue length with mQueueLimit after each submission. With a limit of 3,
     * a queue of 4 reports full and a queue of 3 reports available; a negative limit skips the
     * check.
     */
    private void checkQueueLimit(ThreadPoolExecutor executor) {
        if (mQueueLimit < 0) {
            return;
        }
        if (executor.getQueue().size() > mQueueLimit) {
            onQueueFull();
        } else {
            onQueueAvailable();
        }
    }

    /**
     * Keeps mTotalDataLength as the sum of payload bytes in flight: the picture data plus either
     * the dual bokeh buffer or the motion photo cache size. For example, a 4,000,000-byte picture
     * with a 2,000,000-byte bokeh buffer adds 6,000,000. It is synchronized because both the
     * submitting thread and pool threads call it. The decrease reads the same fields again, so it
     * subtracts the sizes the packet has when it finishes.
     */
    private synchronized void updateWaitingDataSize(StoragePacket packet, boolean increase) {
        if (increase) {
            if (packet.mData != null) {
                mTotalDataLength += packet.mData.length;
            }
            if (packet.mCustomAttribute != null) {
                if (packet.mCustomAttribute instanceof BokehPhotoAttribute) {
                    BokehPhotoAttribute bokehAttr = (BokehPhotoAttribute) packet.mCustomAttribute;
                    mTotalDataLength += bokehAttr.mDualBokehData.length;
                } else if (packet.mCustomAttribute instanceof MotionPhotoRecord) {
                    MotionPhotoRecord motionPhotoRecord = (MotionPhotoRecord) packet.mCustomAttribute;
                    if (motionPhotoRecord.getMotionPhotoData() != null) {
                        mTotalDataLength += motionPhotoRecord.getMotionPhotoData().getCacheDataSize();
                    }
                }
            }
        } else {
            if (packet.mData != null) {
                mTotalDataLength -= packet.mData.length;
            }
            if (packet.mCustomAttribute != null) {
                if (packet.mCustomAttribute instanceof BokehPhotoAttribute) {
                    BokehPhotoAttribute bokehAttr = (BokehPhotoAttribute) packet.mCustomAttribute;
                    mTotalDataLength -= bokehAttr.mDualBokehData.length;
                } else if (packet.mCustomAttribute instanceof MotionPhotoRecord) {
                    MotionPhotoRecord motionPhotoRecord = (MotionPhotoRecord) packet.mCustomAttribute;
                    if (motionPhotoRecord.getMotionPhotoData() != null) {
                        mTotalDataLength -= motionPhotoRecord.getMotionPhotoData().getCacheDataSize();
                    }
                }
            }
        }
        LogUtil.d(TAG, "update waiting data size, increase = " + increase
                + ", total data's length = " + mTotalDataLength);
    }

    /**
     * Picks the parallel pool when SaveImpl says the packet will be saved to the phone. Otherwise
     * it picks the one-thread pool, so those packets are saved one at a time, in order.
     */
    private ThreadPoolExecutor getSuitableExecutor() {
        boolean shoot2SaveToPhone = mSaveImpl.isPacketWillSaveToPhone();

        ThreadPoolExecutor executor;

        if (shoot2SaveToPhone) {
            executor = mExecutor;
        } else {
            executor = mSerialExecutor;
        }
        LogUtil.i(TAG, "get suitable executor, save to phone = " + shoot2SaveToPhone
                + ", the queue size = " + executor.getQueue().size());
        return executor;
    }

    /**
     * Runs after a task completes normally. SAVE_DONE is posted only for non-preview packets
     * lacking mData or mJpegData; a null result, as the type 3 branch returns, posts nothing. If
     * the queue now has room, listeners are told it is available again.
     */
    private void onPacketSaved(ThreadPoolExecutor executor, StoragePacket packet) {
        if (packet != null && !packet.mIsSavePreviewData
                && (packet.mData == null || packet.mJpegData == null)) {
            Message msg = getHandler().obtainMessage(MESSAGE_POST_SAVE_DONE, packet);
            msg.sendToTarget();
        }
        // remainingCapacity counts free slots out of QUEUE_COUNT_LIMIT; 0 means the next
        // submission either spills into extra threads or is rejected.
        BlockingQueue<Runnable> queue = executor.getQueue();
        int size = queue.remainingCapacity();
        LogUtil.i(TAG, "[onPacketSaved] remaining capacity = " + size
                + ", the queue number = " + queue.size());
        if (size > 0) {
            onQueueAvailable();
        }
    }

    /**
     * Wraps a save callable so that completion is reported from done(). FutureTask calls done() on
     * the worker thread after the callable returns, throws or is cancelled.
     */
    private class SaveFutureTask extends FutureTask<StoragePacket> {
        private ThreadPoolExecutor executor;
        SaveFutureTask(Callable<StoragePacket> callable, ThreadPoolExecutor executor) {
            super(callable);
            this.executor = executor;
        }

        @Override
        protected void done() {
            super.done();
            StoragePacket packet;
            try {
                // get() rethrows a failure from call as ExecutionException, or throws
                // CancellationException if the task was cancelled; either one becomes a
                // PROCESS_FAILED message to listeners.
                packet = get();
                onPacketSaved(executor, packet);
            } catch (Exception e) {
                getHandler().obtainMessage(MESSAGE_POST_PROCESS_FAILED).sendToTarget();
                LogUtil.e(TAG, "done: ", e);
            }
        }
    }

    /**
     * Counts the packet's bytes, submits a SaveRunnable to the chosen pool and checks the queue
     * limit. When the pool is saturated or shut down, execute throws, listeners are told the queue
     * is full, and the packet is not saved.
     */
    public void addSavePacket(StoragePacket p) {
        updateWaitingDataSize(p, true);
        ThreadPoolExecutor executor = getSuitableExecutor();
        try {
            SaveRunnable runnable = new SaveRunnable(p, executor);
            // The pool queues the SaveFutureTask, so queue sizes here and in onPacketSaved count
            // these wrappers.
            executor.execute(new SaveFutureTask(runnable, executor));
            checkQueueLimit(executor);
        } catch (RejectedExecutionException e) {
            LogUtil.w(TAG, "addSavePacket fail, queue size = " + executor.getQueue().size());
            onQueueFull();
            return;
        }
    }

    /**
     * Same flow as addSavePacket, but runs UpdateRunnable, which does the storage and database
     * completion steps instead of the full save.
     */
    public void addUpdatePacket(StoragePacket p) {
        updateWaitingDataSize(p, true);
        ThreadPoolExecutor executor = getSuitableExecutor();
        try {
            UpdateRunnable runnable = new UpdateRunnable(p, executor);
            executor.execute(new SaveFutureTask(runnable, executor));
            checkQueueLimit(executor);
        } catch (RejectedExecutionException e) {
            LogUtil.w(TAG, "addUpdatePacket fail, queue size = " + executor.getQueue().size());
            onQueueFull();
            return;
        }
    }

    /**
     * Performs a full save of one packet. The path is chosen by mFileType, mShot2See, whether data
     * is present, mIsSavePreviewData and mDescription. The packet is returned on success, except
     * for type 3, which returns null.
     */
    private class SaveRunnable implements Callable<StoragePacket> {
        StoragePacket packet;
        ThreadPoolExecutor executor;

        SaveRunnable(StoragePacket p, ThreadPoolExecutor executor) {
            packet = p;
            this.executor = executor;
        }

        /**
         * Each path ends by subtracting the packet's bytes from the waiting total. The type 3
         * branch does this itself before returning early, so the subtraction runs once per packet.
         */
        public StoragePacket call() {
            CameraPerformanceTestFile.traceBegin("SaveRunnable");
            String desc = packet.mDescription;
            LogUtil.d(TAG, "SaveRunnable.call p = (fileType: " + packet.mFileType
                    + ", isPreview: " + packet.mIsSavePreviewData
                    + ", data: " + packet.mData
                    + ", data length:" + (packet.mData != null ? packet.mData.length : 0)
                    + ", description: " + desc
                    + ", uri: " + packet.mUri
                    + ", path: " + packet.mPath
                    + ", attribute: " + packet.mCustomAttribute + ")");

            // Type 1 is a picture, type 3 is logged as raw, and any other type is saved as a
            // video.
            if (packet.mFileType == 1) {
                Context context = getApplicationContext();
                // A shot2see packet stores its gallery preview and notifies PRE_PROCESS_DONE
                // first, then lets its callback produce the final data before that data is
                // written.
                if (packet.mShot2See) {
                    // Picture 'SHOT2SEE' processing
                    mSaveImpl.generateImageFilePathIfNull(packet);
                    StoragePacketCallback callback = packet.mCallback;
                    mSaveImpl.addPreviewDataToStorage(
                            context, packet, packet.mPreviewDataForGallery);
                    LogUtil.d(TAG, "save preview data done: updateUri uri = "
                            + packet.mUri + ", temp file path = " + packet.mTempDataPath);
                    getHandler().obtainMessage(MESSAGE_POST_PRE_PROCESS_DONE, packet).sendToTarget();
                    LogUtil.d(TAG, "save addPreviewToStorage = " + packet.mDate);
                    // Without a callback, only the preview is stored and no PROCESS_DONE is
                    // posted.
                    if (callback != null) {
                        callback.process(packet);
                        if (packet.mData != null) {
                            if (desc != null && desc.contains("motion-photo")) {
                                // Held so that UpdateRunnable cannot read or reset the
                                // motion-saved flag while this packet's motion data is being
                                // written.
                                synchronized (mTakeLivePhotoLock) {
                                    int runResult = -1;
                                    // The temp file path was filled in by addPreviewDataToStorage
                                    // above.
                                    String filePath = packet.mTempDataPath;
                                    File tmpFile = new File(filePath);
                                    MotionPhotoRecord motionPhotoRecord =
                                            (MotionPhotoRecord) packet.mCustomAttribute;
                                    if (motionPhotoRecord != null) {
                                        motionPhotoRecord.setStoragePacket(packet);
                                        motionPhotoRecord.setPhotoUri(packet.mUri);
                                        motionPhotoRecord.setPhotoFilePath(filePath);
                                        // runResult starts at -1 and is then set by the record's
                                        // callback. A successful saveProcessedMotionPhotoData
                                        // forces it to 0 and marks the motion as saved, which
                                        // makes a later UpdateRunnable skip saving it again.
                                        runResult = motionPhotoRecord.getStoragePacketCallback()
                                                .run(motionPhotoRecord);
                                        if (motionPhotoRecord.getPhotoData() != null
                                                && motionPhotoRecord.getMotionPhotoData() != null) {
                                            boolean saveSuccess = mSaveImpl.saveProcessedMotionPhotoData(packet);
                                            LogUtil.i(TAG, "call: saveProcessedMotionPhotoData="
                                                    + saveSuccess);
                                            if (saveSuccess) {
                                                motionPhotoRecord.setMotionSaved(true);
                                                runResult = 0;
                                            }
                                        }
                                    }
                                    LogUtil.d(TAG, "[livephoto] save motion photo preview data"
                                            + ", runResult = " + runResult
                                            + ", attribute = " + packet.mCustomAttribute);
                                    // Delete the temporary file after saving
                                    if (runResult == -1) {
                                        // -1 saves the temp file path as the motion photo file and
                                        // then deletes the temp file; 1 hands the record to
                                        // postProcess; 0 leaves the temp file in place.
                                        boolean result = mSaveImpl.saveMotionPhotoFilePath(packet,
                                                packet.mTempDataPath);
                                        boolean delRes = tmpFile.delete();
                                        LogUtil.d(TAG, "[livephoto] save motion photo data"
                                                + " than delete temp file, result = " + result
                                                + ", delRes = " + delRes
                                                + ", temp file path = " + packet.mTempDataPath);
                                    } else if (runResult == 1) {
                                        motionPhotoRecord.getStoragePacketCallback()
                                                .postProcess(motionPhotoRecord);
                                    }
                                    LogUtil.d(TAG, "[livephoto] statusCode = " + runResult);
                                    mSaveImpl.updateProcessingMediaToDatabase(packet);
                                }
                            } else {
                                // For non-motion data, the image file is written first and the
                                // database row is updated after.
                                mSaveImpl.writeImageFileToStorageCore(packet);
                                mSaveImpl.updateProcessingMediaToDatabase(packet);
                            }
                            // The new-media broadcast is sent only when data existed, after either
                            // write path.
                            Util.broadcastNewMedia(getApplicationContext(), packet.mUri);
                        }
                        // Processing-media bookkeeping is cleared and PROCESS_DONE is posted even
                        // when mData was null.
                        mSaveImpl.deleteProcessingMedia(packet);
                        getHandler().obtainMessage(MESSAGE_POST_PROCESS_DONE, packet)
                                .sendToTarget();
                        LogUtil.i(TAG, "saved updatePhotoToStorage and updateProcessingMediaToDatabase");
                    }
                } else {
                    if (packet.mData != null) {
                        if (packet.mIsSavePreviewData) {
                            // The refocus, motion-photo, FACE_PLUS_PLUS_FB and default preview
                            // saves all post PRE_PROCESS_DONE and SAVE_DONE as soon as the preview
                            // is stored, before the slower final processing.
                            if ("refocus".equals(desc)) {
                                // Returns the temp file path, which is deleted once bokeh
                                // processing ends.
                                String tempPath = mSaveImpl.savePreviewPictureData(packet);
                                LogUtil.d(TAG, "save preview data done: updateUri uri = "
                                        + packet.mUri + ", temp file path = " + tempPath);
                                getHandler().obtainMessage(
                                        MESSAGE_POST_PRE_PROCESS_DONE, packet).sendToTarget();
                                getHandler().obtainMessage(MESSAGE_POST_SAVE_DONE, packet).sendToTarget();
                                File tmpFile = new File(tempPath);
                                boolean result = false;
                                if (packet.mCustomAttribute != null) {
                                    result = mSaveImpl.processDualBokehPhotoAndSaved(packet);
                                    // If the service was destroyed during processing, both
                                    // thumbnail flags are set and PROCESS_DONE is posted here.
                                    if (executor.isShutdown()) {
                                        packet.mPostCreateThumbnail = true;
                                        packet.mUpdateThumbnail = true;
                                        LogUtil.i(TAG, "executor shutdown and post process done");
                                        getHandler().obtainMessage(MESSAGE_POST_PROCESS_DONE, packet)
                                                .sendToTarget();
                                    }
                                } else {
                                    LogUtil.e(TAG, "save refocus data error: attribute is null");
                                }
                                mSaveImpl.deleteProcessingMedia(packet);
                                LogUtil.d(TAG, "dual bokeh process end");
                                boolean delRes = tmpFile.delete();
                                LogUtil.d(TAG, "save refocus data than delete temp file, result = "
                                        + result + ", delRes = " + delRes);
                            } else if (desc != null && desc.contains("motion-photo")) {
                                // EXIF with location, description and date is written into the
                                // data before the preview JpegData is built from it.
                                packet.mData = Util.writeSomeInfoToExif(packet.mData,
                                        packet.mLocation, desc, packet.mDate);
                                mSaveImpl.generateImageFilePathIfNull(packet);
                                JpegData jpegData = new JpegData(packet.mData,
                                        packet.mWidth, packet.mHeight);
                                mSaveImpl.addPreviewDataToStorage(context, packet, jpegData);
                                String filePath = packet.mTempDataPath;
                                LogUtil.d(TAG, "[livephoto] save preview data done: updateUri uri = "
                                        + packet.mUri + ", temp file path = " + filePath);
                                getHandler().obtainMessage(
                                        MESSAGE_POST_PRE_PROCESS_DONE, packet).sendToTarget();
                                getHandler().obtainMessage(MESSAGE_POST_SAVE_DONE, packet).sendToTarget();
                                File tmpFile = new File(filePath);
                                MotionPhotoRecord motionPhotoRecord =
                                        (MotionPhotoRecord) packet.mCustomAttribute;
                                int runResult = -1;
                                motionPhotoRecord.setStoragePacket(packet);
                                motionPhotoRecord.setPhotoUri(packet.mUri);
                                motionPhotoRecord.setPhotoFilePath(filePath);
                                // runResult decides cleanup. -1 saves the temp file path, updates
                                // and clears the processing record and deletes the temp file; 1
                                // calls postProcess; any other value does nothing more here.
                                runResult = motionPhotoRecord.getStoragePacketCallback()
                                        .run(motionPhotoRecord);
                                LogUtil.d(TAG, "[livephoto] save motion photo preview data"
                                        + ", runResult = " + runResult
                                        + ", attribute = " + packet.mCustomAttribute);
                                // Delete the temporary file after saving
                                if (runResult == -1) {
                                    boolean result = mSaveImpl.saveMotionPhotoFilePath(packet,
                                            filePath);
                                    mSaveImpl.updateProcessingMediaToDatabase(packet);
                                    mSaveImpl.deleteProcessingMedia(packet);
                                    boolean delRes = tmpFile.delete();
                                    LogUtil.d(TAG, "[livephoto] save motion photo data"
                                            + " than delete temp file, result = " + result
                                            + ", delRes = " + delRes + ", temp file path = " + filePath);
                                } else if (runResult == 1) {
                                    motionPhotoRecord.getStoragePacketCallback()
                                            .postProcess(motionPhotoRecord);
                                }
                            } else if (FACE_PLUS_PLUS_FB.equals(desc)) {
                                String tempPath = mSaveImpl.savePreviewPictureData(packet);
                                LogUtil.d(TAG, "save preview data done: updateUri uri = "
                                        + packet.mUri + ", temp file path = " + tempPath);
                                getHandler().obtainMessage(
                                        MESSAGE_POST_PRE_PROCESS_DONE, packet).sendToTarget();
                                getHandler().obtainMessage(MESSAGE_POST_SAVE_DONE, packet).sendToTarget();
                                File tmpFile = new File(tempPath);
                                LogUtil.d(TAG, "save " + FACE_PLUS_PLUS_FB + " start..."
                                        + "timestamp = " + packet.mDate);
                                // The callback runs after the preview is stored. The database row
                                // is then updated before the image file is written, the reverse of
                                // the shot2see order.
                                packet.mCallback.process(packet);
                                mSaveImpl.generateImageFilePathIfNull(packet);
                                int rows = mSaveImpl.updateProcessingMediaToDatabase(packet);
                                mSaveImpl.writeImageFileToStorageCore(packet);
                                // PROCESS_DONE is posted only when the callback or a save step set
                                // mPostCreateThumbnail.
                                if (packet.mPostCreateThumbnail) {
                                    getHandler().obtainMessage(MESSAGE_POST_PROCESS_DONE, packet)
                                            .sendToTarget();
                                }
                                LogUtil.i(TAG, "saved " + FACE_PLUS_PLUS_FB +" photo and "
                                        + "updateProcessingMediaToDatabase: rows = " + rows);
                                mSaveImpl.deleteProcessingMedia(packet);
                                boolean delRes = tmpFile.delete();
                                LogUtil.d(TAG, "save " + FACE_PLUS_PLUS_FB + " photo"
                                        + ", delRes = " + delRes
                                        + ", timestamp = " + packet.mDate);
                            } else {
                                String tempPath = mSaveImpl.savePreviewPictureData(packet);
                                LogUtil.d(TAG, "save preview data done: updateUri uri = "
                                        + packet.mUri + ", temp file path = " + tempPath);
                                getHandler().obtainMessage(
                                        MESSAGE_POST_PRE_PROCESS_DONE, packet).sendToTarget();
                                getHandler().obtainMessage(MESSAGE_POST_SAVE_DONE, packet).sendToTarget();
                                File tmpFile = new File(tempPath);
                                // Default photo processing
                                LogUtil.i(TAG, "call: save unknown photo type");
                                // Non-third-party packets also get onPreProcessDone called
                                // directly on this worker thread, on top of the handler message
                                // posted above.
                                if (!packet.mThirdParty) {
                                    for (FileSaverListener listener : mListeners) {
                                        listener.onPreProcessDone(packet);
                                    }
                                }
                                StoragePacketCallback callback = packet.mCallback;
                                if (callback != null) {
                                    callback.process(packet);
                                }

                                // EXIF is applied after the callback, so it is written into
                                // whatever data the callback left.
                                packet.mData = Util.writeSomeInfoToExif(packet.mData,
                                        packet.mLocation, desc, packet.mDate);
                                mSaveImpl.generateImageFilePathIfNull(packet);
                                int rows = mSaveImpl.updateProcessingMediaToDatabase(packet);
                                mSaveImpl.writeImageFileToStorageCore(packet);
                                if (packet.mPostCreateThumbnail) {
                                    getHandler().obtainMessage(MESSAGE_POST_PROCESS_DONE, packet)
                                            .sendToTarget();
                                }
                                LogUtil.i(TAG, "saved default photo and updateProcessingMediaToDatabase"
                                        + ": rows = " + rows);
                                mSaveImpl.deleteProcessingMedia(packet);
                                boolean delRes = tmpFile.delete();
                                LogUtil.d(TAG, "save default photo, delRes = " + delRes
                                        + ", timestamp = " + packet.mDate);
                            }
                        } else {
                            // Save the full picture data directly
                            packet.mData = Util.writeSomeInfoToExif(packet.mData,
                                    packet.mLocation, desc, packet.mDate);
                            // Full data is saved in one step; on products with offline bokeh
                            // support, this also starts an offline bokeh pass.
                            mSaveImpl.saveNormalPictureData(packet);
                            if (ProductConfig.isSupportOfflineBokeh) {
                                triggerOfflineTask();
                            }
                        }
                    } else if (FACE_PLUS_PLUS_FB.equals(desc)) {
                        // No picture data yet: the callback runs before saving
                        LogUtil.d(TAG, FACE_PLUS_PLUS_FB + " callback start");
                        // mCallback is used here without a null check, so FACE_PLUS_PLUS_FB
                        // packets without data must carry a callback.
                        packet.mCallback.process(packet);
                        LogUtil.d(TAG, FACE_PLUS_PLUS_FB + " callback end");
                        mSaveImpl.saveNormalPictureData(packet);
                        // PROCESS_DONE follows only if the callback or saveNormalPictureData set
                        // mPostCreateThumbnail.
                        if (packet.mPostCreateThumbnail) {
                            getHandler().obtainMessage(MESSAGE_POST_PROCESS_DONE, packet).sendToTarget();
                        }
                    }
                }
            } else if (packet.mFileType == 3) {
                LogUtil.i(TAG, "call: FILE_TYPE_RAW");
                // Type 3 ends with a null result, so done() sends no SAVE_DONE but still refreshes
                // the queue status.
                mSaveImpl.saveRawFile(packet);
                updateWaitingDataSize(packet, false);
                CameraPerformanceTestFile.traceEnd();
                return null;
            } else {
                mSaveImpl.saveVideoFile(packet);
            }
            updateWaitingDataSize(packet, false);
            CameraPerformanceTestFile.traceEnd();
            return packet;
        }
    }

    /**
     * Finishes a packet submitted through addUpdatePacket; it reuses SaveRunnable's fields but
     * replaces call and records no trace.
     */
    private class UpdateRunnable extends SaveRunnable {

        public UpdateRunnable(StoragePacket p, ThreadPoolExecutor executor) {
            super(p, executor);
        }

        public StoragePacket call() {
            String desc = packet.mDescription;
            // Motion photos are handled under the shared lock. If SaveRunnable already saved the
            // motion data, the flag is just cleared; otherwise the data is saved here. SAVE_DONE
            // is posted only when this call saved it.
            if (desc != null && desc.contains("motion-photo")) {
                synchronized (mTakeLivePhotoLock) {
                    boolean saveSuccess = false;
                    String tmpPath = null;
                    MotionPhotoRecord motionPhotoRecord =
                            (MotionPhotoRecord) packet.mCustomAttribute;
                    if (motionPhotoRecord != null) {
                        tmpPath = motionPhotoRecord.getPhotoFilePath();
                        if (!motionPhotoRecord.getMotionSaved()) {
                            LogUtil.d(TAG, "UpdateRunnable to save motion");
                            saveSuccess = mSaveImpl.saveProcessedMotionPhotoData(packet);
                        } else {
                            motionPhotoRecord.setMotionSaved(false);
                        }
                    }
                    mSaveImpl.updateProcessingMediaToDatabase(packet);
                    mSaveImpl.deleteProcessingMedia(packet);
                    LogUtil.d(TAG, "UpdateRunnable save motion photo data"
                            + " than delete temp file, result = " + saveSuccess
                            + ", delRes = " + false + ", temp file path = " + tmpPath);
                    updateWaitingDataSize(packet, false);
                    if (saveSuccess) {
                        getHandler().obtainMessage(MESSAGE_POST_SAVE_DONE, packet).sendToTarget();
                    }
                }
            } else {
                // Other packets write data only when it is present, then clear processing media,
                // subtract their bytes and post PROCESS_DONE.
                if (packet.mData != null) {
                    mSaveImpl.writeImageFileToStorageCore(packet);
                    mSaveImpl.updateProcessingMediaToDatabase(packet);
                }
                mSaveImpl.deleteProcessingMedia(packet);
                updateWaitingDataSize(packet, false);
                getHandler().obtainMessage(MESSAGE_POST_PROCESS_DONE, packet).sendToTarget();
                LogUtil.i(TAG, "saved updatePhotoToStorage and updateProcessingMediaToDatabase");
            }
            return packet;
        }
    }

    /**
     * Stores only the preview, synchronously on the caller's thread, and posts SAVE_DONE; no pool,
     * byte count or queue check is involved.
     */
    public void savePreview(StoragePacket p) {
        String tempPath = mSaveImpl.savePreviewPictureData(p);
        LogUtil.d(TAG, "save preview data done: updateUri uri = " + p.mUri
                + ", temp file path = " + tempPath);
        getHandler().obtainMessage(MESSAGE_POST_SAVE_DONE, p).sendToTarget();
    }

    /**
     * Reads a content URI fully into memory in 1024-byte chunks; a 2,500-byte file takes reads of
     * 1024, 1024 and 452 bytes. Any failure, including a URI that cannot be opened, returns null.
     */
    public static byte[] getBytesArrayFromURI(Context context, Uri uri) {
        try (ParcelFileDescriptor parcelFileDescriptor =
                    context.getContentResolver().openFileDescriptor(uri, "r");
             InputStream fileInputStream =
                    new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor)) {
            ByteArrayOutputStream bArrayOutputStream =
                    new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fileInputStream.read(buffer)) != -1) {
                bArrayOutputStream.write(buffer, 0, len);
            }
            parcelFileDescriptor.close();
            fileInputStream.close();
            return bArrayOutputStream.toByteArray();
        } catch (Exception e) {
            Log.d("exception", "Oops! Something went wrong.");
        }
        return null;
    }

    /**
     * Adds thumbnail, orientation, GPS and time zone offset tags to jpegData. The rewritten bytes
     * replace the input only when they are longer: for a 100,000-byte input, a 100,600-byte result
     * is returned, but a 100,000-byte one is not. Any exception returns the input unchanged.
     */
    public static byte[] applyExif(
            ExifInterface exif, byte[] jpegData, byte[] thumbFromData, int orientation,
            Location mLocation, long fileDate) {
        try {
            if (thumbFromData != null) {
                exif.setCompressedThumbnail(thumbFromData);
            }
            exif.addOrientationTag(orientation);

            if (mLocation != null) {
                exif.addGpsTags(mLocation.getLatitude(), mLocation.getLongitude());
            }
            // A date of zero or less skips all three offset tags; the offsets come from the
            // device's default time zone.
            if (fileDate > 0) {
                TimeZone tz = TimeZone.getDefault();
                exif.addDateTimeOffsetTag(ExifInterface.TAG_OFFSET_TIME,
                        fileDate, tz);
                exif.addDateTimeOffsetTag(ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
                        fileDate, tz);
                exif.addDateTimeOffsetTag(ExifInterface.TAG_OFFSET_TIME_DIGITIZED,
                        fileDate, tz);
            }

            ByteArrayOutputStream jpegOutputStream = new ByteArrayOutputStream();
            exif.writeExif(jpegData, jpegOutputStream);

            byte[] newJpegData = jpegOutputStream.toByteArray();
            if (newJpegData.length > jpegData.length) {
                jpegData = newJpegData;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "applyExif failed, return original data: ", e);
        }
        return jpegData;
    }

    /**
     * Builds a unique name by appending a random UUID to the prefix, so repeated calls with the
     * same prefix do not collide.
     */
    public static File generateCacheFileForPrefix(
            Context context, byte[] data, String prefixForName) {
        String name = prefixForName + UUID.randomUUID().toString();
        return generateCacheFileForName(context, data, name);
    }

    /**
     * Writes data to a file of this name in the app's external cache directory, or creates an
     * empty file when data is null. Failures are only logged, so the returned File may be missing
     * or only partly written. An existing file of that name is overwritten.
     */
    public static File generateCacheFileForName(
            Context context, byte[] data, String name) {
        // getExternalCacheDir returns null when external storage is unavailable, and File then
        // treats name as a path on its own.
        File cacheDir = context.getExternalCacheDir();
        File cacheFile = new File(cacheDir, name);
        if (data != null) {
            try (FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
                outputStream.write(data);
            } catch (IOException e) {
                LogUtil.e(TAG, "generateCacheFile: write data failed ", e);
            }
        } else {
            try {
                LogUtil.d(TAG, "generateCacheFile: createNewFile result = "
                        + cacheFile.createNewFile());
            } catch (IOException e) {
                LogUtil.e(TAG, "generateCacheFile: createNewFile failed", e);
            }

        }

        LogUtil.d(TAG, "generateCacheFile: " + cacheFile);
        return cacheFile;
    }
}
