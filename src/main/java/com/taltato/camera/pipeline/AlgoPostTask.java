/*
 * Collects the images, tuning images and capture results for one capture through a DataCollector,
 * then runs an ordered list of algorithm nodes over them as an AlgoPipeline on a dedicated handler
 * thread. Factory creates a task and records it as still collecting. When the collector reports
 * completion through onCollected, the task scores its node list, hands itself to an executor and
 * may post an early thumbnail update. The static executor keeps a shared count of live tasks,
 * capped by a maximum that AlgoPolicy can change, and isPictureAccepted refuses new captures while
 * that cap is reached or any task is still collecting. Status only moves forward in enum order,
 * and cancel is honoured only before EXECUTING.
 */
package com.taltato.camera.pipeline;

import android.graphics.Bitmap;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemProperties;
import android.util.ArraySet;
import android.util.Pair;

import com.taltato.algolib.PreInitializer;
import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.camera.pipeline.boost.CpuScheduler;
import com.taltato.camera.pipeline.node.BaseAlgoNode;
import com.taltato.camera.pipeline.node.BokehNode;
import com.taltato.camera.pipeline.node.HALJpegEncodeNode;
import com.taltato.camera.pipeline.node.IAlgoNode.AlgoName;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

public class AlgoPostTask implements Runnable,
    AlgoPipeline.OnAlgoPipelineCallback, DataCollector.OnDataCollectCompletedListener {
  private static final String TAG = "AlgoPostTask";
  public static final String sAlgoPostThreadName = "AlgoPostThread";
  public static final String sBokehParallelThreadName = "BokehParallelThread";
  public static final int THREAD_PRIORITY = -20;

  /**
   * Defaults to true, which selects the executor that runs the most recently queued task first
   * instead of in posting order.
   */
  private static final boolean ReverserExecutor = SystemProperties.getBoolean(
      "vendor.camera.algo.reverser.executor", true);
  private static final AlgoPostExecutor sAlgoPostExecutor = ReverserExecutor ?
      new AlgoPostReverserExecutor() : new AlgoPostExecutor();
  /**
   * Defaults to true; when false, the interceptor stops after trimming the face-dependent nodes
   * and never swaps in the HAL encoder.
   */
  public static final boolean ForceHALJpegEncode = SystemProperties.getBoolean(
      "vendor.debug.camera.ForceHALJpegEncode", true);
  /**
   * Applied in run() just before the pipeline is built, editing the node list in place. It drops
   * face-dependent nodes when no faces were reported and can replace the software JPEG encoder
   * with the HAL one.
   */
  private static final AlgoListInterceptor sAlgoListInterceptor = new AlgoListInterceptor() {
    // Linear scan that returns the index of the first pair with the given name, or -1 when none
    // matches.
    private int findIndex(List<Pair<AlgoName, BaseAlgoNode.BasicInput>> inputList,
        AlgoName algoName) {
      int i = 0;
      for (; i < inputList.size(); i++) {
        if (inputList.get(i).first == algoName) {
          return i;
        }
      }
      return -1;
    }

    @Override
    public void onInterceptorList(List<Pair<AlgoName, BaseAlgoNode.BasicInput>> inputList,
        DataCollector collector, boolean isSpecTask) {
      // Special tasks keep their node list exactly as it was given.
      if (isSpecTask) {
        return;
      }
      int index;
      index = findIndex(inputList, AlgoName.PortraitRepair);
      // PortraitRepair is removed only when a capture result exists at index 0 and its
      // STATISTICS_FACES is null or empty. With no capture result at all, the node stays.
      if (index != -1 && null != collector.getTotalCaptureResult()
          && null != Objects.requireNonNull(collector.getTotalCaptureResult()).get(0)
          && (null == Objects.requireNonNull(
          Objects.requireNonNull(collector.getTotalCaptureResult()).get(0)).get(
          CaptureResult.STATISTICS_FACES)
          || Objects.requireNonNull(
          Objects.requireNonNull(collector.getTotalCaptureResult()).get(0)).get(
          CaptureResult.STATISTICS_FACES).length == 0)) {
          inputList.remove(findIndex(inputList,AlgoName.PortraitRepair));
          LogUtil.i(TAG, "remove unused PortraitRepair at index:" + index);
      }
      // Looked up again because the PortraitRepair removal above may have shifted the indices.
      index = findIndex(inputList, AlgoName.Beauty);
      if (index != -1 && null != collector.getTotalCaptureResult() && null != Objects.requireNonNull(
          collector.getTotalCaptureResult()).get(0)
          && (null == Objects.requireNonNull(
          Objects.requireNonNull(collector.getTotalCaptureResult()).get(0)).get(
          CaptureResult.STATISTICS_FACES)
          || Objects.requireNonNull(
          Objects.requireNonNull(collector.getTotalCaptureResult()).get(0)).get(
          CaptureResult.STATISTICS_FACES).length == 0)) {
          inputList.remove(findIndex(inputList,AlgoName.Beauty));
          LogUtil.i(TAG, "remove unused beauty at index:" + index);
      }
      // Hal JpegEncode Logic
      if(!ForceHALJpegEncode) return;
      LogUtil.w(TAG, "upscaleIndex:" + findIndex(inputList,AlgoName.Upscale)
          + ",waterMarkIndex:" + findIndex(inputList,AlgoName.WaterMark));
      LogUtil.d(TAG, "collector.getTuningImageBuffer(): "+collector.getTuningImageBuffer());
      // swap the JpegEncode node for HALJpegEncode when tuning images are present
      if (!collector.getExtra().isMirror() && collector.getTuningImageBuffer().size() > 0) {
        index = findIndex(inputList,AlgoName.JpegEncode);
        if (index != -1) {
          // Assumes the input paired with JpegEncode is a JpegEncodeNode.NodeInput; any other type
          // throws ClassCastException here.
          JpegEncodeNode.NodeInput input = (JpegEncodeNode.NodeInput) inputList.get(index).second;
          inputList.set(index,new Pair<>(
              AlgoName.HALJpegEncode, new HALJpegEncodeNode.NodeInput().setNeedUltraHdr(input.getNeedUltraHdr())
          ));
          LogUtil.w(TAG, "Force change to HALJpegEncode");
        }
      }
    }
  };
  private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);

  /**
   * Scene and type are read from AlgoPolicy once at construction and are null for special tasks.
   */
  private final AlgoPolicy.PolicyScene mPolicyScene;
  private final AlgoPolicy.PolicyType mPolicyType;
  private final DataCollector mCollector;
  /**
   * Filled by addNodeParameter in call order. The interceptor, the score, the pipeline string and
   * the pipeline all see this order, and run() clears it afterwards.
   */
  private final List<Pair<AlgoName, BaseAlgoNode.BasicInput>> mAlgoInputList = new ArrayList<>();
  private final String mUuid;

  /**
   * Optional per-task executor used instead of the shared one in onCollected; the special factory
   * methods set it.
   */
  private Executor mExecutor;
  private DataCollector.OnDataCollectCompletedListener mCollectCompletedListener;
  /**
   * Sum of per-node time scores, set when collection completes. It is -1 for special tasks and
   * reset to 0 on cancel.
   */
  private int mAlgoListScore;
  private String mAlgoPipeline;
  private OnPostTaskProcessListener mCompletedListener;
  /**
   * Guarded by this task's monitor; the executor and cancel both lock the task before reading or
   * changing it.
   */
  private Status mStatus = Status.NONE;
  private final boolean isSpecTask;
  /**
   * Used for the data-receive cost logged in onCollected and for the creation time in toString.
   */
  private final long mCreateTime;

  AlgoPolicy.PolicyScene getPolicyScene() {
    return mPolicyScene;
  }

  AlgoPolicy.PolicyType getPolicyType() {
    return mPolicyType;
  }

  int getAlgoListScore() {
    return mAlgoListScore;
  }

  String getAlgoPipeline() {
    return mAlgoPipeline;
  }

  /**
   * Logs only real transitions, so repeating the current status is silent.
   */
  private synchronized void setStatus(Status status) {
    if (mStatus != status) {
      LogUtil.d(TAG, "changeStatus " + mStatus + "->" + status + "," + this);
      mStatus = status;
    }
  }

  /**
   * @return true if the current status is any of the given ones.
   */
  public boolean isStatusOf(Status... status) {
    synchronized (this) {
      for (Status s : status) {
        if (s == mStatus) {
          return true;
        }
      }
      return false;
    }
  }

  public void setExecutor(Executor executor) {
    mExecutor = executor;
  }

  public int getImageCount() {
    return mCollector.getImageCount();
  }

  /**
   * Compares enum ordinals. For example, FINISHED (5) is after EXECUTING (4), and CANCELED, being
   * last, counts as after every status.
   */
  public synchronized boolean isStatusAfter(Status status) {
    return mStatus.ordinal() >= status.ordinal();
  }

  /**
   * Moves the task to EXECUTING unless it was canceled first.
   */
  private synchronized boolean markExecuting() {
    // Runs on the executor thread right before run(). Because cancel changes status under the same
    // lock, a task canceled after being posted is never run.
    if (mStatus == Status.CANCELED) {
      return false;
    }
    setStatus(Status.EXECUTING);
    return true;
  }

  @Deprecated
  public void addTotalCaptureResult(TotalCaptureResult result) {
    // Data arriving after a cancel is rejected, and the stack trace is logged to show the late
    // caller.
    if (isStatusOf(Status.CANCELED)) {
      LogUtil.e(TAG, "Not allowed " + this, new Throwable());
      return;
    }
    mCollector.addTotalCaptureResult(result);
  }

  @Deprecated
  public void addImage(ImageBuffer imageBuffer) {
    if (isStatusOf(Status.CANCELED)) {
      LogUtil.e(TAG, "Not allowed " + this, new Throwable());
      return;
    }
    mCollector.addImage(imageBuffer);
    // Checked after each image so an early thumbnail can be posted as soon as its strategy's
    // counts are met.
    checkImageThumbnailStrategy();
  }

  public void addSlaverImage(ImageBuffer imageBuffer) {
    if (isStatusOf(Status.CANCELED)) {
      LogUtil.e(TAG, "Not allowed " + this, new Throwable());
      return;
    }
    mCollector.addSlaverImage(imageBuffer);
  }

  @Deprecated
  public void addTuningImage(ImageBuffer imageBuffer) {
    if (isStatusOf(Status.CANCELED)) {
      LogUtil.e(TAG, "Not allowed " + this, new Throwable());
      return;
    }
    mCollector.addTuningImage(imageBuffer);
    checkImageThumbnailStrategy();
  }

  /**
   * Nothing is done without an update runnable. Every strategy except COLLECTED marks the holder
   * as satisfied here, but the update is posted only once a bitmap exists and the image counts
   * below are met.
   */
  private void checkImageThumbnailStrategy() {
    if (getExtra() != null && getExtra().getCaptureHolder() != null) {
      CaptureHolder holder = getExtra().getCaptureHolder();
      if (holder.getUpdateThumbRunnable() == null) {
        return;
      }
      ThumbnailStrategy strategy = holder.getThumbnailStrategy();
      if (strategy != ThumbnailStrategy.COLLECTED) {
        holder.setSatisfyUpdateThumbnail(true);
      }
      if (holder.getThumbnailBitmap() == null) {
        return;
      }
      // decide whether enough images have arrived to post the thumbnail update
      boolean satisfy = false;
      // Worked case: with FIXED_IMAGES, a thumbnail param of 3 and one required tuning image,
      // three images alone give false. The tuning image's own arrival reruns this check and gives
      // true. The WITHOUT_TUNING_IMAGE variant skips the tuning test.
      if (strategy == ThumbnailStrategy.FIXED_IMAGES ||
          strategy == ThumbnailStrategy.FIXED_IMAGES_WITHOUT_TUNING_IMAGE) {
        satisfy = mCollector.getImageBuffer().size() >= holder.getThumbnailParam();
        if (satisfy && strategy != ThumbnailStrategy.FIXED_IMAGES_WITHOUT_TUNING_IMAGE) {
          satisfy = !mCollector.isNeedTuningImage() ||
              mCollector.getTuningImageBuffer().size() >= mCollector.getTuningCount();
        }
      } else if (strategy == ThumbnailStrategy.ALL_IMAGES) {
        // ALL_IMAGES waits for the full expected image count, plus the tuning images when the
        // collector needs them.
        satisfy = mCollector.getImageBuffer().size() >= mCollector.getImageCount();
        if (satisfy) {
          satisfy = !mCollector.isNeedTuningImage() ||
              mCollector.getTuningImageBuffer().size() >= mCollector.getTuningCount();
        }
      }
      if (satisfy) {
        Runnable runnable = holder.peekUpdateThumbRunnable();
        ThumbnailUpdateManager.getInstance().postRunnableForThumbnail(runnable);
      }
    }
  }

  public void setOfflineHandler(OfflineHandler offlineHandler) {
    mCollector.setHandler(offlineHandler);
  }

  public void setTuningCount(int tuningCount) {
    // The collector is null only for tasks built with an image count of zero or less.
    if (mCollector != null) {
      mCollector.setTuningCount(tuningCount);
    }
  }

  public void setCompletedListener(OnPostTaskProcessListener completedListener) {
    mCompletedListener = completedListener;
  }

  /**
   * Declaration order is significant: isStatusAfter and cancel compare ordinals, so new values
   * must be placed by their position in the lifecycle.
   */
  public enum Status {
    NONE,
    CREATE, COLLECTED,
    POSTED, EXECUTING, FINISHED, RETURN_POOL,
    CANCELED
  }

  /**
   * For a positive image count, a uuid starting with "spec_" makes the task special. A non-special
   * task takes a slot in the shared counter here, so it counts against the queue cap from the
   * start of collection. The trace begun here ends in onCollected, or in cancel while the status
   * is still CREATE.
   */
  private AlgoPostTask(int imageCount, int tuningCount, String uuid, boolean ispercfossParam) {
    if (imageCount > 0) {
      mUuid = uuid;
      isSpecTask = uuid.startsWith("spec_");
      mPolicyType = isSpecTask ? null : AlgoPolicy.getGlobalPolicyType();
      mPolicyScene = isSpecTask ? null : AlgoPolicy.getPolicyScene();
      int seq = isSpecTask ? -1 : sAlgoPostExecutor.increment();
      mCollector = new DataCollector(imageCount, tuningCount, imageCount,ispercfossParam, null,isSpecTask);
      mCollector.setCollectCompletedListener(this);
      setStatus(Status.CREATE);
      mCreateTime = System.currentTimeMillis();
      if (!isSpecTask) {
        LogUtil.i(TAG, "CreateAlgoPostTask [" + this + "] imageCount:" + imageCount
            + " seq:" + seq + ",mPolicyType:" + mPolicyType + ",mPolicyScene:" + mPolicyScene);
      }
      CameraPerformanceTestFile.traceBegin("algo_TaskDataCollected(" + getImageCount() + ")");
      updatePolicy(this, true);
    } else {
      isSpecTask = true;
      mCollector = null;// Only for special release
      mUuid = uuid;
      mPolicyType = null;
      mPolicyScene = null;
      mCreateTime = System.currentTimeMillis();
      LogUtil.i(TAG, "CreateAlgoPostTask imageCount:[" + imageCount + "]", new Throwable());
    }
  }

  private AlgoPostTask(int imageCount) {
    // Uses a random uuid and the product's MTK flag.
    this(imageCount, UUID.randomUUID().toString(), ProductConfig.isMTK);
  }

  private AlgoPostTask(int imageCount, String uuid,boolean ispercfossParam) {
    // No tuning images are expected.
    this(imageCount, 0, uuid, ispercfossParam);
  }

  /**
   * Called on the executor thread after markExecuting succeeds. The pipeline reports start and
   * completion back through onPostAlgoStart and onPostAlgoCompleted.
   */
  @Override
  public void run() {
    sAlgoListInterceptor.onInterceptorList(mAlgoInputList, mCollector, isSpecTask);
    AlgoPipeline algoPipeline = AlgoPipeline.create(mAlgoInputList, mCollector, isSpecTask);
    algoPipeline.setOnAlgoPipelineCallback(this);
    algoPipeline.process(null);
    // Cleared once process returns, so a task's node list is used for a single run.
    mAlgoInputList.clear();
  }

  public void setCollectCompletedListener(DataCollector.OnDataCollectCompletedListener listener) {
    mCollectCompletedListener = listener;
  }

  /**
   * These listeners come from the collector and are what feed it images and capture results.
   */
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

  /**
   * The CPU set is reset before the status check, so it happens even when the cancel is refused. A
   * second cancel fails because CANCELED is ordered after EXECUTING.
   */
  public boolean cancel() {
    ContextUtil.adjustCpuSetCpus(ContextUtil.sCameraHalCpuGroup, ContextUtil.sCpuSetFull, -1);
    Status former;
    synchronized (this) {
      if (isStatusAfter(Status.EXECUTING)) {
        LogUtil.e(TAG, "Cancel task failed by status is " + mStatus, new Throwable());
        return false;
      }
      former = mStatus;
      setStatus(Status.CANCELED);
    }
    // Tasks that are already POSTED still reach finallyMethod on the executor, which does the
    // policy exit and counter release. Only earlier statuses are undone here.
    if (former.ordinal() < Status.POSTED.ordinal()) {
      updatePolicy(this, false);
    }
    mAlgoListScore = 0;
    // For a task canceled in CREATE, its uuid is still registered, so this call also releases its
    // counter slot.
    Factory.removeCollectedTask(this);
    // A collected task that was not yet posted has already left the not-collected set, so its
    // slot is released here.
    if (former == Status.COLLECTED && !isSpecTask) {
      sAlgoPostExecutor.decrement();
    }

    BaseAlgoNode.BasicInput input = new BaseAlgoNode.BasicInput() {
      @Override
      protected void onClose() {
        super.onClose();
      }
    };
    // Ends the collection trace that the constructor began, which onCollected would otherwise have
    // closed.
    if (former == Status.CREATE) {
      CameraPerformanceTestFile.traceEnd();
    }
    // move the collected data into a throwaway input and close it
    BaseAlgoNode.transformDataCollector(null, input, mCollector);
    input.close();
    mCollector.clearRef();
    LogUtil.e(TAG, "onPostAlgoStart [" + mUuid + "] Canceled");
    // The listener is told last, after the data and references have been released.
    if (mCompletedListener != null) {
      mCompletedListener.onPostProcessCanceled();
    }
    return true;
  }

  public void setExtra(DataCollector.Extra extra) {
    mCollector.setExtra(extra);
    if(extra!=null && extra.getCaptureHolder()!=null){
      if(!isSpecTask){
        // Special tasks keep the holder's existing session id; normal tasks tie the holder to this
        // task's uuid.
        extra.getCaptureHolder().setSessionId(mUuid);
      }
    }
  }

  public void addNodeParameter(AlgoName algoName, BaseAlgoNode.BasicInput input) {
    mAlgoInputList.add(new Pair<>(algoName, input));
  }

  /**
   * The CPU scheduling request is sized by the number of nodes. The trace begun here is ended in
   * onPostAlgoCompleted.
   */
  @Override
  public void onPostAlgoStart(int algoListSize) {
    setStatus(Status.EXECUTING);
    AlgoUtil.logMemInfo("onPostAlgoStart");
    int ret = CpuScheduler.executeSched("algo_process", algoListSize);
    CameraPerformanceTestFile.traceBegin("algo_task_executing(" + getImageCount() + "/" + algoListSize + ")");
    LogUtil.e(TAG, "onPostAlgoStart [" + mUuid + "] executeSched ret:" + ret);
    if (mCompletedListener != null) {
      mCompletedListener.onPostProcessTaskStart();
    }
  }

  @Override
  public void onPostAlgoCompleted(BaseAlgoNode.BasicOutput output, String pipelineString) {
    setStatus(Status.FINISHED);
    // Replaces the string built at collection with the one the pipeline actually ran.
    mAlgoPipeline = pipelineString;
    AlgoUtil.logMemInfo("onPostAlgoCompleted");
    // The CPU set reset is skipped when completion arrives on the bokeh parallel thread.
    if (!sBokehParallelThreadName.equals(Thread.currentThread().getName())) {
      ContextUtil.adjustCpuSetCpus(ContextUtil.sCameraHalCpuGroup, ContextUtil.sCpuSetFull, -1);
    }
    CpuScheduler.perfLockRelease();
    LogUtil.e(TAG, "onPostAlgoCompleted [" + mUuid + "]");
    CameraPerformanceTestFile.traceEnd();
    if (mCompletedListener != null) {
      mCompletedListener.onPostProcessTaskCompleted(output);
    }
  }

  /**
   * Invoked by the collector once all expected data has arrived. The outer listener is notified
   * before the status changes.
   */
  @Override
  public void onCollected(DataCollector collector) {
    LogUtil.e(TAG, "onCollected invoked mUuid [" + mUuid + "] ReceiveDataCost[" +
        (System.currentTimeMillis() - mCreateTime) + "]");
    if (null != mCollectCompletedListener) {
      mCollectCompletedListener.onCollected(collector);
    }
    // Score and pipeline string are taken under the lock, before the task is handed to an executor
    // that could clear the node list.
    synchronized (this) {
      CameraPerformanceTestFile.traceEnd();
      setStatus(Status.COLLECTED);
      mAlgoListScore = evaluationScore();
      mAlgoPipeline = getPipelineString();
      // Status is COLLECTED here, so this only drops the uuid. The counter stays held until
      // finallyMethod, or until cancel() if the task is canceled before it is posted.
      Factory.removeCollectedTask(this);
    }
    // Handed over outside the lock; the shared executor moves the task to POSTED, or drops it if
    // it was canceled meanwhile.
    if (mExecutor != null) {
      mExecutor.execute(this);
    } else {
      sAlgoPostExecutor.execute(this);
    }
    // check collector's thumbnail strategy, if can update thumbnail directly
    CaptureHolder holder = collector.getExtra().getCaptureHolder();
    if (holder != null) {
      holder.setSatisfyUpdateThumbnail(true);
      ThumbnailStrategy strategy = holder.getThumbnailStrategy();
      Bitmap thumbnail = holder.getThumbnailBitmap();
      LogUtil.d(TAG, "onCollected: " + strategy + thumbnail);
      if (strategy == ThumbnailStrategy.COLLECTED && thumbnail != null) {
        Runnable runnable = holder.peekUpdateThumbRunnable();
        LogUtil.d(TAG, "onCollected: runnable=" + runnable);
        ThumbnailUpdateManager.getInstance().postRunnableForThumbnail(runnable,
            holder.getThumbnailParam());
      }
    }
  }

  /**
   * For example, nodes scored 2, 3 and 5 by the time function give 10.
   */
  private int evaluationScore() {
    return isSpecTask ? -1 : mAlgoInputList.stream()
        .mapToInt(AlgoPolicy.EVALUATION_SCORE_BY_TIME).sum();
  }

  /**
   * Nodes [Beauty, JpegEncode] with policy type T give
   * "PostPipeline:Beauty->JpegEncode->T,uuid:<id>". At Bokeh, its real algorithm list is appended
   * instead and the loop stops, so nodes after it are not listed.
   */
  private String getPipelineString() {
    StringBuilder builder = new StringBuilder("PostPipeline:");
    for (int i = 0;i < mAlgoInputList.size();i++) {
      if (mAlgoInputList.get(i).first == AlgoName.Bokeh) {
        builder.append(((BokehNode.NodeInput)mAlgoInputList.get(i).second).calRealAlgoList()
            .toString());
        break;
      }
      builder.append(mAlgoInputList.get(i).first).append("->");
    }
    builder.append(mPolicyType);
    builder.append(",uuid:");
    builder.append(mUuid);
    return builder.toString();
  }

  /**
   * With the default cap of 6, six live tasks make the queue unavailable.
   */
  private static boolean isQueueAvailable() {
    return sAlgoPostExecutor.mTaskNum.get() < sAlgoPostExecutor.TaskNumMAX.get();
  }

  /**
   * A counter that has dropped below zero also reads as empty.
   */
  public static boolean isQueueEmpty() {
    return sAlgoPostExecutor.mTaskNum.get() <= 0;
  }

  public static void addOnTaskSizeChangeListener(OnTaskSizeChangeListener listener) {
    sAlgoPostExecutor.addOnTaskSizeChangeListener(listener);
  }

  public static void removeOnTaskSizeChangeListener(OnTaskSizeChangeListener listener) {
    sAlgoPostExecutor.removeOnTaskSizeChangeListener(listener);
  }

  public static int getTaskSize() {
    return sAlgoPostExecutor.mTaskNum.get();
  }

  /**
   * Returns the uuids of tasks that were still collecting and releases their counter slots.
   */
  public static Set<String> clearCollectedTask() {
    return Factory.clearCollectedTask();
  }

  public static final class Factory {
    /**
     * Uuids of non-special tasks that have been created but not yet collected or canceled; every
     * access synchronizes on the set itself.
     */
    private static final Set<String> sTaskNotCollected = new ArraySet<>();

    /**
     * The counter is released only for a canceled non-special task whose uuid was still
     * registered. When called from onCollected, the status is COLLECTED, so only the uuid is
     * dropped.
     */
    private static void removeCollectedTask(AlgoPostTask task) {
      synchronized (sTaskNotCollected) {
        boolean ret = sTaskNotCollected.remove(task.mUuid);
        if (task.mStatus == Status.CANCELED && ret && !(task.isSpecTask)) {
          sAlgoPostExecutor.decrement();
          LogUtil.d(TAG, "remove:" + task.mUuid + ",mTaskNum=" + sAlgoPostExecutor.mTaskNum.get());
        }
      }
    }

    public static boolean isAllTaskCollected() {
      synchronized (sTaskNotCollected) {
        return sTaskNotCollected.isEmpty();
      }
    }

    /**
     * Registering the uuid makes isPictureAccepted refuse new captures until this task finishes
     * collecting.
     */
    public static AlgoPostTask createAlgoPostTask(int imageCount) {
      AlgoPostTask task = new AlgoPostTask(imageCount);
      addCollectedTask(task);
      return task;
    }

    public static AlgoPostTask createAlgoPostTask(int imageCount,boolean ispercfossParam) {
      AlgoPostTask task = new AlgoPostTask(imageCount, UUID.randomUUID().toString(), ispercfossParam);
      addCollectedTask(task);
      return task;
    }

    public static AlgoPostTask createAlgoPostTask(int imageCount,int imageTuningCount,boolean ispercfossParam) {
      AlgoPostTask task = new AlgoPostTask(imageCount,imageTuningCount, UUID.randomUUID().toString(), ispercfossParam);
      addCollectedTask(task);
      return task;
    }

    /**
     * Special tasks are not registered, so they never block isPictureAccepted.
     */
    public static AlgoPostTask createAlgoPostTaskSpecial(int imageCount, String sepcUuid, Executor executor) {
      return createAlgoPostTaskSpecial(imageCount,sepcUuid,executor,false);
    }

    public static AlgoPostTask createAlgoPostTaskSpecial(
        int imageCount, String sepcUuid, Executor executor, boolean ispercfossParam) {
      AlgoPostTask task = new AlgoPostTask(imageCount, "spec_" + sepcUuid, ispercfossParam);
      task.setExecutor(executor);
      return task;
    }

    private static void addCollectedTask(AlgoPostTask task) {
      synchronized (sTaskNotCollected) {
        boolean ret = sTaskNotCollected.add(task.mUuid);
        LogUtil.d(TAG, "add:" + task + ",ret=" + ret);
      }
    }

    /**
     * The copy is returned so the caller's set survives the clear. One slot is released per
     * outstanding uuid.
     */
    private static Set<String> clearCollectedTask() {
      synchronized (sTaskNotCollected) {
        LogUtil.d(TAG, "sTaskNotCollected:" + sTaskNotCollected);
        Set<String> collectedSet = new HashSet<>(sTaskNotCollected);
        for (String uuid : collectedSet) {
          sAlgoPostExecutor.decrement();
          LogUtil.d(TAG, "remove:" + uuid + ",mTaskNum=" + sAlgoPostExecutor.mTaskNum.get());
        }
        sTaskNotCollected.clear();
        return collectedSet;
      }
    }
  }

  /**
   * Only completion must be implemented; start and cancel default to no-ops.
   */
  public interface OnPostTaskProcessListener {
    void onPostProcessTaskCompleted(BaseAlgoNode.BasicOutput output);

    default void onPostProcessTaskStart(){}

    default void onPostProcessCanceled(){}
  }

  /**
   * Checks run in this order and the first failure is logged with its reason: policy, then queue
   * capacity, then outstanding collections.
   */
  public static boolean isPictureAccepted() {
    if (AlgoPolicy.isPolicyPictureDisabled()) {
      LogUtil.e(TAG, "Returned by PolicyDisabled");
      return false;
    } else if (!isQueueAvailable()) {
      LogUtil.e(TAG, "Returned by queue is full:" + sAlgoPostExecutor.mTaskNum.get());
      return false;
    } else if (!Factory.isAllTaskCollected()) {
      LogUtil.e(TAG, "Returned by Data Not Collected:" + Factory.sTaskNotCollected);
      return false;
    } else {
      return true;
    }
  }

  @Override
  public String toString() {
    // For example, a cap of 6 with 2 live tasks prints "[Available:4/6]".
    return "[Available:" + (sAlgoPostExecutor.TaskNumMAX.get() - sAlgoPostExecutor.mTaskNum.get())
        + "/" + sAlgoPostExecutor.TaskNumMAX + "] mUuid:" + mUuid + " AlgoListScore:" + mAlgoListScore
        + " PolicyType:" + mPolicyType + " CreateTime:" + formatTime(mCreateTime)
        + " Hash:@" + Integer.toHexString(hashCode());
  }

  /**
   * SimpleDateFormat is not thread-safe, so every use locks the shared instance.
   */
  private static String formatTime(long time) {
    synchronized (sSimpleDateFormat) {
      return sSimpleDateFormat.format(new Date(time));
    }
  }

  /**
   * AlgoPolicy returns the new queue cap. A positive value replaces the executor's maximum, and
   * zero or less leaves it as it is. Entry happens at construction; exit happens in cancel before
   * posting or in finallyMethod.
   */
  private static void updatePolicy(AlgoPostTask task, boolean enter) {
    if (!task.isSpecTask) {
      int ret = AlgoPolicy.updatePolicy(task, enter);
      if (ret > 0) {
        int formerTaskMax = sAlgoPostExecutor.TaskNumMAX.getAndSet(ret);
        if (ret != formerTaskMax) {
          LogUtil.w(TAG, "Change queue size from " + formerTaskMax + "->" + ret);
        }
      }
    }
  }

  /**
   * AlgoPostTaskExecutor for schedule task
   */
  private static class AlgoPostExecutor implements Executor {
    /**
     * Live non-special tasks: incremented at construction and decremented in finallyMethod, in
     * cancel, or by clearCollectedTask.
     */
    private final AtomicInteger mTaskNum = new AtomicInteger(0);
    /**
     * Queue cap, starting at 6 until updatePolicy replaces it.
     */
    private final AtomicInteger TaskNumMAX = new AtomicInteger(6);
    /**
     * Guarded by its own monitor. Listeners are called on a snapshot, so they run without the lock
     * and may add or remove listeners.
     */
    private final ArrayList<OnTaskSizeChangeListener> mTaskSizeChangeListeners = new ArrayList<>();
    Handler mHandler;
    HandlerThread mHandlerThread;

    private int increment() {
      int taskSize = mTaskNum.incrementAndGet();
      listenersSnapshot().forEach(listener -> listener.onTaskSizeChange(taskSize));
      return taskSize;
    }

    /**
     * A result below zero is logged with a stack trace but kept, and it is still reported to the
     * listeners.
     */
    private int decrement() {
      int ret = mTaskNum.decrementAndGet();
      if (ret < 0) {
        LogUtil.w(TAG, "mTaskNum error:" + ret, new Throwable());
      }
      listenersSnapshot().forEach(listener -> listener.onTaskSizeChange(ret));
      return ret;
    }

    AlgoPostExecutor() {
      // A priority of -20 is the most favourable Linux nice value for this thread.
      mHandlerThread = new HandlerThread(sAlgoPostThreadName, THREAD_PRIORITY);
      mHandlerThread.start();
      mHandler = new Handler(mHandlerThread.getLooper());
      LogUtil.w(TAG, "AlgoPostExecutor Init");
    }

    /**
     * Status is set to POSTED under the task's lock, so cancel either wins before it, and the task
     * is dropped here, or sees POSTED and leaves the cleanup to finallyMethod.
     */
    @Override
    public void execute(Runnable command) {//Can only post AlgoPostTask
      if (!(command instanceof AlgoPostTask)) {
        throw new IllegalArgumentException("Not allowed task:" + command);
      }
      AlgoPostTask task = ((AlgoPostTask) command);
      synchronized (task) {
        if (task.isStatusOf(Status.CANCELED)) {
          LogUtil.e(TAG, "AlgoPostExecutor CANCELED TASK " + command);
          return;
        }
        task.setStatus(Status.POSTED);
      }
      doExecute(task);
    }

    /**
     * Each task becomes its own handler message, run in posting order. finallyMethod runs even
     * when markExecuting refuses a canceled task.
     */
    protected void doExecute(AlgoPostTask task) {
      mHandler.post(() -> {
        try {
          if (task.markExecuting()) {
            task.run();
          } else {
            LogUtil.e(TAG, "AlgoPostExecutor CANCELED TASK " + task);
          }
        } catch (Exception e) {
          e.printStackTrace();
          LogUtil.e(TAG, "AlgoPostExecutor FAILED TASK " + task, e);
        } finally {
          finallyMethod(task);
        }
      });
    }

    /**
     * Releases the counter slot, marks the task RETURN_POOL and exits the policy, which may resize
     * the queue cap.
     */
    protected void finallyMethod(AlgoPostTask task) {
      if (!task.isSpecTask) {
        decrement();
      }
      task.setStatus(Status.RETURN_POOL);
      updatePolicy(task, false);
      LogUtil.e(TAG, "AlgoPostExecutor finally TASK " + task);
    }

    protected void addOnTaskSizeChangeListener(OnTaskSizeChangeListener listener) {
      synchronized (mTaskSizeChangeListeners) {
        // Duplicate registrations are ignored.
        if (!mTaskSizeChangeListeners.contains(listener)) {
          mTaskSizeChangeListeners.add(listener);
        }
      }
    }

    protected void removeOnTaskSizeChangeListener(OnTaskSizeChangeListener listener) {
      synchronized (mTaskSizeChangeListeners) {
        mTaskSizeChangeListeners.remove(listener);
      }
    }

    private List<OnTaskSizeChangeListener> listenersSnapshot() {
      synchronized (mTaskSizeChangeListeners) {
        return new ArrayList<>(mTaskSizeChangeListeners);
      }
    }
  }

  public interface OnTaskSizeChangeListener {
    void onTaskSizeChange(int newSize);
  }

  /**
   * The per-node hook returns the pair unchanged by default; only the list hook is overridden in
   * this class.
   */
  interface AlgoListInterceptor {
    void onInterceptorList(List<Pair<AlgoName, BaseAlgoNode.BasicInput>> algoList,
        DataCollector dataCollector, boolean isSpecTask);

    default Pair<AlgoName, BaseAlgoNode.BasicInput> onInterceptorAlgo(
        Pair<AlgoName, BaseAlgoNode.BasicInput> algoPair, DataCollector dataCollector, boolean isSpecTask) {
      return algoPair;
    }
  }

  /**
   * One runnable reposts itself on the handler thread. Each pass blocks in takeLast, so the newest
   * queued task runs first: tasks A, B and C queued while busy run as C, B, A. The handler thread
   * waits there until a task arrives.
   */
  private static final class AlgoPostReverserExecutor extends AlgoPostExecutor {
    private final LinkedBlockingDeque<AlgoPostTask> mTaskQueue = new LinkedBlockingDeque<>();
    private AlgoReleaseTask mAlgoReleaseTask;
    final Runnable runnable = () -> {
      AlgoPostTask task = null;
      try {
        // On interrupt the task stays null and the pass only reposts itself.
        task = mTaskQueue.takeLast();
      } catch (InterruptedException ignored) {
        //do nothing
      }
      AlgoReleaseTask releaseTask;
      // At most one pending release is kept, and it runs at the start of the pass after takeLast
      // returns, before the task.
      synchronized (this) {
        releaseTask = mAlgoReleaseTask;
        mAlgoReleaseTask = null;
      }
      if(releaseTask!=null){
        LogUtil.e(TAG,"AlgoPostExecutor AlgoReleaseTask E "+releaseTask);
        releaseTask.run();
      }
      if (task != null) {
        try {
          if (task.markExecuting()) {
            task.run();
          } else {
            LogUtil.e(TAG, "AlgoPostExecutor CANCELED TASK " + task);
            // The next pass is queued before returning, and the finally block still calls
            // finallyMethod for the canceled task.
            loop();
            return;
          }
        } catch (Exception e) {
          e.printStackTrace();
          LogUtil.e(TAG, "AlgoPostExecutor FAILED TASK " + task, e);
        } finally {
          finallyMethod(task);
        }
      }
      // Reposting keeps the thread serving the queue after every task.
      loop();
    };

    AlgoPostReverserExecutor() {
      super();
      // Starts the first pass as soon as the handler thread exists.
      loop();
      LogUtil.d(TAG, "AlgoPostReverserExecutor");
    }

    void loop() {
      mHandler.post(runnable);
    }

    @Override
    protected void doExecute(AlgoPostTask task) {
      // A release task replaces any earlier pending one instead of joining the deque.
      if(task instanceof AlgoReleaseTask){
        synchronized (this) {
          mAlgoReleaseTask = ((AlgoReleaseTask) task);
        }
        LogUtil.d(TAG, "AlgoPostExecutor doExecute "+task);
      } else {
        mTaskQueue.offer(task);
      }
    }
  }

  /**
   * Built with an image count of zero, so it has no collector, is special, and never touches the
   * counter or the policy.
   */
  private static class AlgoReleaseTask extends AlgoPostTask {
    String mMsg;

    private AlgoReleaseTask(String msg) {
      super(0, "releaseAlgo_" + msg, false);
      mMsg = msg;
    }

    @Override
    public void run() {
      // Looks up the release runnable registered in PreInitializer under this reason string.
      PreInitializer.getRunnable(mMsg).run();
    }
  }

  public static void releaseAllAlgo(String reason) {
    // Only when pre-initialization is enabled; the release goes through execute, so it is marked
    // POSTED like any task.
    if (PreInitializer.isPreInitEnable) {
      LogUtil.w(TAG, "releaseAllAlgo " + reason);
      sAlgoPostExecutor.execute(new AlgoReleaseTask(reason));
    }
  }
}
