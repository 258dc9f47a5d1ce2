/*
 * Runs the post-capture processing for one capture. A DataCollector gathers the frames and capture
 * results; when collection completes, the task hands itself to an executor, which runs the
 * attached algorithm node and passes the node's success or failure to a listener. The static
 * Factory keeps the UUIDs of tasks still collecting, and the static AlgoPostExecutor counts
 * non-"spec_" tasks against a cap of 6 and runs them on one HandlerThread. Status normally moves
 * CREATE, COLLECTED, POSTED, EXECUTING, RETURN_POOL, and cancel can interrupt it up to POSTED. Set
 * the node, executor and listeners before collection can finish, because onCollected dispatches at
 * once.
 */
package com.taltato.camera.pipeline.ncf;

import android.graphics.Bitmap;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.ArraySet;

import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.node.BaseAlgoNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One object acts as the runnable, the collector's completion listener and the node's result
 * listener, so collection, scheduling and result delivery all meet here.
 */
public class NcfAlgoPostTask implements Runnable, DataCollector.OnDataCollectCompletedListener,
        INcfAlgoNode.OnNodeProcessListener {
    public final static int THREAD_PRIORITY = -20;
    private static final String TAG = "NcfAlgoPostTask";
    /**
     * Shared by every task: holds the task counter, its cap and the single processing thread.
     */
    private static final AlgoPostExecutor sAlgoPostExecutor = new AlgoPostExecutor();
    /**
     * SimpleDateFormat is not thread-safe, so toString formats inside a lock on this instance.
     */
    private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS",
            Locale.US);
    private final String mUuid;
    private final DataCollector mCollector;
    private final long mCreateTime;
    private final AlgoPolicy.PolicyType mPolicyType;
    private final AlgoPolicy.PolicyScene mPolicyScene;
    /**
     * Tasks whose UUID starts with "spec_" get no policy, take no counter slot and skip the
     * creation log.
     */
    private final boolean isSpecTask;
    private Executor mExecutor;
    private OnPostTaskProcessListener mCompletedListener;
    private Status mStatus = Status.NONE;
    private int mAlgoListScore;
    private NcfBaseAlgoNode mAlgoNode;
    private DataCollector.OnDataCollectCompletedListener mCollectCompletedListener;

    /**
     * Registers this task as the collector's listener so completion arrives in onCollected; the
     * trace begun here is ended either in onCollected or in cancel.
     */
    private NcfAlgoPostTask(int imageCount, int imageNum, int tuningImageNum, String uuid, boolean isMtkPlatform) {
        this.mUuid = uuid;
        this.isSpecTask = mUuid.startsWith("spec_");
        this.mPolicyType = isSpecTask ? null : AlgoPolicy.getGlobalPolicyType();
        this.mPolicyScene = isSpecTask ? null : AlgoPolicy.getPolicyScene();
        // A non-spec task takes a counter slot at construction and keeps it until a decrement path
        // releases it: execute or finallyMethod, or Factory.removeCollectedTask for a task
        // canceled before collection, or clearCollectedTask.
        int seq = isSpecTask ? -1 : sAlgoPostExecutor.increment();
        
        this.mCollector = new DataCollector(imageCount, imageNum, imageCount, tuningImageNum, isMtkPlatform, null);
        this.mCollector.setCollectCompletedListener(this);
        setStatus(Status.CREATE);
        mCreateTime = System.currentTimeMillis();
        if (!isSpecTask) {
            LogUtil.i(TAG, "CreateAlgoPostTask [" + this + "] imageCount:" + imageCount + " seq:" + seq
                + ",mPolicyType:" + mPolicyType + ",mPolicyScene:" + mPolicyScene);
        }
        CameraPerformanceTestFile.traceBegin("algo_TaskDataCollected(" + getImageCount() + ")");
    }

    private NcfAlgoPostTask(int imageCount) {
        // UUID.toString yields only hex digits and dashes, so a random UUID never starts with
        // "spec_" and this task is always counted.
        this(imageCount, UUID.randomUUID().toString(), ProductConfig.isMTK);
    }

    private NcfAlgoPostTask(int imageCount, String uuid, boolean isMtkPlatform) {
        this(imageCount, 0, 0, uuid, isMtkPlatform);
    }
    
    @Override
    public void run() {
        // Without a node nothing runs; the node reads its input from the collector set on the line
        // below.
        if (mAlgoNode != null) {
            mAlgoNode.setInputParameter(mCollector);
            LogUtil.i(TAG, "AlgoNodeProcessThread: " + Thread.currentThread());
            mAlgoNode.process();
        }
    }

    @Override
    public void onCollected(DataCollector dataCollector) {
        LogUtil.e(TAG, "invoked mUuid [" + mUuid + "] ReceiveDataCost["
                + (System.currentTimeMillis() - mCreateTime) + "]");
        if (mCollectCompletedListener != null) {
            mCollectCompletedListener.onCollected(dataCollector);
        }
        CameraPerformanceTestFile.traceEnd();
        setStatus(Status.COLLECTED);
        Factory.removeCollectedTask(this);
        // A caller-supplied executor takes precedence; the POSTED/EXECUTING changes and slot
        // release in AlgoPostExecutor belong to the fallback path.
        if (mExecutor != null) {
            mExecutor.execute(this);
        }else {
            sAlgoPostExecutor.execute(this);
        }
        // The COLLECTED thumbnail strategy waits for the whole collection, so its update is posted
        // here rather than from checkImageThumbnailStrategy.
        CaptureHolder captureHolder = dataCollector.getExtra().getCaptureHolder();
        if (captureHolder != null) {
            captureHolder.setSatisfyUpdateThumbnail(true);
            ThumbnailStrategy strategy = captureHolder.getThumbnailStrategy();
            Bitmap thumbnailBitmap = captureHolder.getThumbnailBitmap();
            LogUtil.d(TAG, "onCollected: " + strategy + thumbnailBitmap);
            if (strategy == ThumbnailStrategy.COLLECTED && thumbnailBitmap != null) {
                Runnable runnable = captureHolder.peekUpdateThumbRunnable();
                LogUtil.d(TAG, "onCollected: runnable=" + runnable);
                ThumbnailUpdateManager.getInstance().postRunnableForThumbnail(runnable,
                        captureHolder.getThumbnailParam());
            }
        }
    }

    @Override
    public void onNodeProcessStart(INcfAlgoNode iNcfAlgoNode) {

    }

    @Override
    public void onNodeProcessCompleted(INcfAlgoNode iNcfAlgoNode) {

    }

    @Override
    public void onNodeProcessSuccess(JpegData jpegData) {
        // Reading the field once into a local keeps a concurrent setCompletedListener(null) from
        // clearing it between the null check and the call.
        OnPostTaskProcessListener postTaskProcessListener = mCompletedListener;
        if (postTaskProcessListener != null) {
            postTaskProcessListener.onPostProcessTaskCompleted(jpegData);
        }
    }

    @Override
    public void onNodeProcessFail(String msg) {
        OnPostTaskProcessListener postTaskProcessListener = mCompletedListener;
        if (postTaskProcessListener != null) {
            postTaskProcessListener.onPostProcessFailed(msg);
        }
    }

    /**
     * Order matters: isStatusAfter compares ordinals, so CANCELED counts as after every other
     * state. Reordering changes which tasks cancel accepts.
     */
    public enum Status {
        NONE, CREATE, COLLECTED, POSTED, EXECUTING, FINISHED, RETURN_POOL, CANCELED,
    }

    public interface OnPostTaskProcessListener {
        default void onPostProcessTaskStart(){};
        void onPostProcessTaskCompleted(JpegData jpegData);
        void onPostProcessFailed(String failReason);
        default void onPostProcessCanceled(){};
    }
    public interface OnTaskSizeChangeListener {
        void onTaskSizeChange(int size);
    }

    AlgoPolicy.PolicyScene getPolicyScene() {
        return mPolicyScene;
    }

    AlgoPolicy.PolicyType getPolicyType() {
        return mPolicyType;
    }

    int getAlgoListScore() {
        return mAlgoListScore;
    }

    /**
     * Assigning the same status again does nothing and logs nothing.
     */
    private synchronized void setStatus(Status status) {
        if (mStatus != status) {
            LogUtil.d(TAG, "changeStatus " + mStatus + "->" + status + "," + this);
            mStatus = status;
        }
    }

    /**
     * The node must be non-null. Registering this task as the node's listener is how node results
     * reach mCompletedListener.
     */
    public void setAlgoNode(NcfBaseAlgoNode algoNode) {
        this.mAlgoNode = algoNode;
        this.mAlgoNode.setNodeProcessListener(this);
    }

    /**
     * With no arguments this returns false.
     */
    public boolean isStatusOf(Status... status) {
        synchronized (this) {
            for (Status s : status) {
                if (s == mStatus) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setExecutor(Executor executor) {
        this.mExecutor = executor;
    }

    public int getImageCount() {
        return mCollector.getImageCount();
    }

    /**
     * Example: a POSTED task gives isStatusAfter(EXECUTING) false, so cancel proceeds. A second
     * cancel sees CANCELED, whose ordinal is above EXECUTING, and returns false.
     */
    public synchronized boolean isStatusAfter(Status status) {
        return mStatus.ordinal() >= status.ordinal();
    }

    @Deprecated
    public void addTotalCaptureResult(TotalCaptureResult result) {
        // Once canceled, input is rejected with a logged stack trace instead of reaching the
        // cleared collector.
        if (isStatusOf(Status.CANCELED)) {
            LogUtil.e(TAG, "Not allowed", new Throwable());
            return;
        }
        mCollector.addTotalCaptureResult(result);
    }

    @Deprecated
    public void addSlaverTotalCaptureResult(TotalCaptureResult result) {
        if (isStatusOf(Status.CANCELED)) {
            LogUtil.e(TAG, "Not allowed", new Throwable());
            return;
        }
        mCollector.addSlaverTotalCaptureResult(result);
    }

    @Deprecated
    public void addImage(ImageBuffer imageBuffer) {
        if (isStatusOf(Status.CANCELED)) {
            LogUtil.e(TAG, "Not allowed", new Throwable());
            return;
        }
        mCollector.addImage(imageBuffer);
        // Each new frame may bring the count up to a thumbnail threshold, so the check is repeated
        // here and after each tuning image.
        checkImageThumbnailStrategy();
    }

    public void addSlaverImage(ImageBuffer imageBuffer) {
        if (isStatusOf(Status.CANCELED)) {
            LogUtil.e(TAG, "Not allowed", new Throwable());
            return;
        }
        mCollector.addSlaverImage(imageBuffer);
    }

    @Deprecated
    public void addTuningImage(ImageBuffer image) {
        if (isStatusOf(Status.CANCELED)) {
            LogUtil.e(TAG, "Not allowed " + this, new Throwable());
            return;
        }
        mCollector.addTuningImage(image);
        checkImageThumbnailStrategy();
    }

    public void setOfflineHandler(OfflineHandler offlineHandler) {
        mCollector.setHandler(offlineHandler);
    }

    public void setTuningCount(int count) {
        mCollector.setTuningCount(count);
    }
    
    public void setCompletedListener(OnPostTaskProcessListener listener) {
        this.mCompletedListener = listener;
    }

    public void setCollectCompletedListener(DataCollector.OnDataCollectCompletedListener listener) {
        this.mCollectCompletedListener = listener;
    }

    public ImageCapture.OnImageAvailableListener getInputImageListener() {
        return mCollector.getInnerListener().getInputImageListener();
    }

    public CameraCaptureSession.CaptureCallback getCaptureCallback() {
        return mCollector.getInnerListener().getCaptureCallback();
    }

    public ImageCapture.OnImageAvailableListener getTuningImageListener() {
        return mCollector.getInnerListener().getTuningImageListener();
    }

    public DataCollector.ExtraBuilder getExtraBuilder() {
        return mCollector.getExtraBuilder();
    }

    public DataCollector.Extra getExtra() {
        return mCollector.getExtra();
    }

    public boolean cancel() {
        // This runs before the status check, so even a refused cancel adjusts the CPU set.
        ContextUtil.adjustCpuSetCpus(ContextUtil.sCameraHalCpuGroup, ContextUtil.sCpuSetFull, -1L);
        boolean collected;
        synchronized (this) {
            // isStatusAfter also locks this task; Java monitors are reentrant, so the nested call
            // does not block.
            if (isStatusAfter(Status.EXECUTING)) {
                LogUtil.e(TAG, "Cancel task failed by status is " + mStatus, new Throwable());
                return false;
            }
            // At this point true means COLLECTED or POSTED, which tells whether onCollected
            // already ended the trace.
            collected = isStatusAfter(Status.COLLECTED);
            setStatus(Status.CANCELED);
        }
        mAlgoListScore = 0;
        // This releases a slot only if the task was still pending, i.e. canceled before
        // collection. A collected task releases its slot in AlgoPostExecutor when it meets the
        // CANCELED status.
        Factory.removeCollectedTask(this);
        DataCollector dataCollector = mCollector;
        BaseAlgoNode.BasicInput basicInput = new BaseAlgoNode.BasicInput() {
            @Override
            protected void onClose() {
                super.onClose();
            }
        };
        // onCollected has already ended the collection trace of a collected task.
        if (!collected) {
            CameraPerformanceTestFile.traceEnd();
        }
        // The collector's data goes into a throwaway BasicInput, which is closed at once; the
        // collector's references are then cleared.
        BaseAlgoNode.transformDataCollector(null, basicInput, dataCollector);
        basicInput.close();
        dataCollector.clearRef();
        LogUtil.e(TAG, "onPostAlgoStart [" + mUuid + "] Canceled");
        OnPostTaskProcessListener postTaskProcessListener = mCompletedListener;
        if (postTaskProcessListener != null) {
            postTaskProcessListener.onPostProcessCanceled();
        }
        return true;
    }

    public void setExtra(DataCollector.Extra extra) {
        mCollector.setExtra(extra);
    }

    private static boolean isQueueAvailable() {
        // With a cap of 6, returns false once six tasks are counted.
        return sAlgoPostExecutor.mTaskNum.get() < sAlgoPostExecutor.TaskNumMAX.get();
    }
    
    public static boolean isQueueEmpty() {
        return sAlgoPostExecutor.mTaskNum.get() <= 0;
    }

    public static int getTaskSize() {
        // Counts non-spec tasks from creation until release, not only those waiting to run.
        return sAlgoPostExecutor.mTaskNum.get();
    }

    public static Set<String> clearCollectedTask() {
        return Factory.clearCollectedTask();
    }

    public static boolean isPictureAccepted() {
        // Based on NtCameraManager's count of images in process, separate from this class's
        // counter.
        boolean accepted = NtCameraManager.getProcessingImages() < NtCameraManager.NT_CAM_PROCESS_NUM;
        LogUtil.d(TAG, "NcfCapture accepted :" + accepted);
        return accepted;
    }

    @Override
    public String toString() {
        // Example: with 2 counted tasks this prints "[Available:4/6]"; the AtomicInteger prints
        // its value.
        int availableSize = sAlgoPostExecutor.TaskNumMAX.get() - sAlgoPostExecutor.mTaskNum.get();
        String createTime;
        synchronized (sSimpleDateFormat) {
            createTime = sSimpleDateFormat.format(new Date(mCreateTime));
        }
        return "[Available:" + availableSize + "/" + sAlgoPostExecutor.TaskNumMAX + "] mUuid:" + mUuid + " AlgoListScore:" + mAlgoListScore
                + " PolicyType:" + mPolicyType + " CreateTime:" + createTime;
    }

    /**
     * Runs after each frame or tuning image. Strategies other than COLLECTED mark the holder
     * satisfied before any count is met.
     */
    private void checkImageThumbnailStrategy() {
        // 只有有策略在等待拿缩略图,且图片和tuning数量满足才加载.
        if (getExtra() == null || getExtra().getCaptureHolder() == null) {
            return;
        }
        CaptureHolder captureHolder = getExtra().getCaptureHolder();
        if (captureHolder.getUpdateThumbRunnable() == null) {
            return;
        }
        ThumbnailStrategy strategy = captureHolder.getThumbnailStrategy();
        if (strategy != ThumbnailStrategy.COLLECTED) {
            captureHolder.setSatisfyUpdateThumbnail(true);
        }
        if (captureHolder.getThumbnailBitmap() == null) {
            return;
        }
        // Example: FIXED_IMAGES, thumbnail param 3, tuning needed with tuning count 1. After three
        // frames but no tuning image nothing is posted; the later addTuningImage call passes the
        // check and posts.
        boolean fixedSize = strategy == ThumbnailStrategy.FIXED_IMAGES || strategy == ThumbnailStrategy.FIXED_IMAGES_WITHOUT_TUNING_IMAGE;
        boolean fixedSize_satisfy = false;
        if (fixedSize) {
            //只要处理数量点到了且,且策略为FIXED_IMAGES_WITHOUT_TUNING_IMAGE或者tuning处理了.就可以更新缩略图.
            if (mCollector.getImageBuffer().size() >= captureHolder.getThumbnailParam() &&
                    (strategy == ThumbnailStrategy.FIXED_IMAGES_WITHOUT_TUNING_IMAGE || !mCollector.isNeedTuningImage()
                            || mCollector.getTuningImageBuffer().size() >= mCollector.getTuningCount())) {
                fixedSize_satisfy = true;
            }
        }
        boolean allImage_satisfy = false;
        if (strategy == ThumbnailStrategy.ALL_IMAGES) {
            //只要处理数量全了且tuning处理了.或者不需要tuning就更新.
            if (mCollector.getImageBuffer().size() >= mCollector.getImageCount() &&
                    (!mCollector.isNeedTuningImage() || mCollector.getTuningImageBuffer().size() >= mCollector.getTuningCount())) {
                allImage_satisfy = true;
            }
        }
        if (fixedSize_satisfy || allImage_satisfy) {
            // Unlike onCollected, this posts without the thumbnail parameter.
            ThumbnailUpdateManager.getInstance().postRunnableForThumbnail(captureHolder.peekUpdateThumbRunnable());
        }
    }

    /**
     * Each factory method registers the new task's UUID as pending. removeCollectedTask takes it
     * out on collection or cancel, and clearCollectedTask drops every pending UUID.
     */
    public static final class Factory {
        /**
         * ArraySet is not thread-safe, so every access locks on the set itself.
         */
        private static final Set<String> sTaskNotCollected = new ArraySet<>();

        private static void removeCollectedTask(NcfAlgoPostTask task) {
            synchronized (sTaskNotCollected) {
                boolean remove = sTaskNotCollected.remove(task.mUuid);
                // A slot is released only for a canceled non-spec task still pending. After
                // collection, the executor path owns the release instead.
                if (task.mStatus == Status.CANCELED && remove && !task.isSpecTask) {
                    sAlgoPostExecutor.decrement();
                    LogUtil.d(TAG, "remove:" + task.mUuid + ",mTaskNum=" + sAlgoPostExecutor.mTaskNum.get());
                }
            }
        }

        /**
         * Releases one slot for each pending non-spec UUID and returns them all. The tasks
         * themselves are not canceled or changed here.
         */
        private static Set<String> clearCollectedTask() {
            synchronized (sTaskNotCollected) {
                LogUtil.d(TAG, "sTaskNotCollected:" + sTaskNotCollected);
                Set<String> taskUuid = new HashSet<>(sTaskNotCollected);
                for (String uuid : taskUuid) {
                    if (uuid.startsWith("spec_")) {
                        continue;
                    }
                    sAlgoPostExecutor.decrement();
                    LogUtil.d(TAG, "remove:" + uuid + ",mTaskNum=" + sAlgoPostExecutor.mTaskNum.get());
                }
                sTaskNotCollected.clear();
                return taskUuid;
            }
        }

        private static void addCollectedTask(NcfAlgoPostTask task) {
            synchronized (sTaskNotCollected) {
                boolean ret = sTaskNotCollected.add(task.mUuid);
                LogUtil.d(TAG, "add:" + task + ",ret=" + ret);
            }
        }

        public static boolean isAllTaskCollected() {
            synchronized (sTaskNotCollected) {
                // Empty once every created task has reached onCollected, been canceled or been
                // cleared.
                return sTaskNotCollected.isEmpty();
            }
        }

        public static NcfAlgoPostTask createAlgoPostTask(int imageCount, String uuid) {
            NcfAlgoPostTask task = new NcfAlgoPostTask(imageCount, uuid, ProductConfig.isMTK);
            addCollectedTask(task);
            return task;
        }

        public static NcfAlgoPostTask createAlgoPostTask(int imageCount, boolean isUseMorphoNode, String uuid) {
            // The boolean is forwarded as the constructor's isMtkPlatform argument.
            NcfAlgoPostTask task = new NcfAlgoPostTask(imageCount, uuid, isUseMorphoNode);
            addCollectedTask(task);
            return task;
        }

        public static NcfAlgoPostTask createAlgoPostTask(int imageCount, int imageNum, boolean isUseMorphoNode, String uuid) {
            // imageNum is passed both as the image number and as the tuning image number.
            NcfAlgoPostTask task = new NcfAlgoPostTask(imageCount, imageNum, imageNum, uuid, isUseMorphoNode);
            addCollectedTask(task);
            return task;
        }
    }

    /**
     * One HandlerThread runs posted tasks one at a time, in the order they were posted.
     */
    private static class AlgoPostExecutor implements Executor {
        private final AtomicInteger mTaskNum = new AtomicInteger(0);
        private final AtomicInteger TaskNumMAX = new AtomicInteger(6);
        private final ArrayList<OnTaskSizeChangeListener> mListeners = new ArrayList<>();
        HandlerThread mHandlerThread;
        Handler mHandler;

        AlgoPostExecutor() {
            // Android's -20 is the most favourable thread priority.
            mHandlerThread = new HandlerThread("AlgoPostThread", THREAD_PRIORITY);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
            LogUtil.w(TAG, "AlgoPostExecutor Init");
        }

        @Override
        public void execute(Runnable command) {
            if (!(command instanceof NcfAlgoPostTask)) {
                // Only NcfAlgoPostTask is accepted, since the status checks and counting below
                // depend on it.
                throw new IllegalArgumentException("Not allowed task:" + command);
            }
            NcfAlgoPostTask ncfTask = (NcfAlgoPostTask) command;
            // Locking the task stops cancel from running between the CANCELED check and setting
            // POSTED; here a canceled task releases its slot itself.
            synchronized (ncfTask) {
                if (ncfTask.isStatusOf(Status.CANCELED)) {
                    LogUtil.e(TAG, "AlgoPostExecutor CANCELED TASK " + ncfTask);
                    if (!ncfTask.isSpecTask) {
                        decrement();
                    }
                    return;
                }
                ncfTask.setStatus(Status.POSTED);
            }
            doExecute((NcfAlgoPostTask) command);
        }
        
        protected void doExecute(NcfAlgoPostTask task) {
            // Cancel can still succeed while the task waits in the queue as POSTED, hence the
            // second check. Returning inside try still runs finallyMethod, so the slot is
            // released.
            mHandler.post(() -> {
                try {
                    synchronized (task) {
                        if (task.isStatusOf(Status.CANCELED)) {
                            LogUtil.e(TAG, "AlgoPostExecutor CANCELED TASK " + task);
                            return;
                        }
                        task.setStatus(Status.EXECUTING);
                    }
                    task.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "AlgoPostExecutor FAILED TASK " + task, e);
                } finally {
                    finallyMethod(task);
                }
            });
        }
        
        /**
         * Runs after each task that reached the handler, whether it threw, was canceled or
         * finished. A task canceled while queued ends up RETURN_POOL.
         */
        protected void finallyMethod(NcfAlgoPostTask task) {
            if (!task.isSpecTask) {
                decrement();
            }
            task.setStatus(Status.RETURN_POOL);
        }
        
        protected void addOnTaskSizeChangeListener(OnTaskSizeChangeListener listener) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
        
        protected void removeOnTaskSizeChangeListener(OnTaskSizeChangeListener listener) {
            mListeners.remove(listener);
        }

        private int increment() {
            int size = mTaskNum.incrementAndGet();
            // Listeners receive the new count after each change.
            mListeners.forEach(listener -> {
                listener.onTaskSizeChange(size);
            });
            return size;
        }

        private int decrement() {
            int size = mTaskNum.decrementAndGet();
            // A negative count is only logged with a stack trace; it is not clamped.
            if (size < 0) {
                LogUtil.w(TAG, "mTaskNum error:" + size, new Throwable());
            }
            mListeners.forEach(listener -> {
                listener.onTaskSizeChange(size);
            });
            return size;
        }
    }
}
