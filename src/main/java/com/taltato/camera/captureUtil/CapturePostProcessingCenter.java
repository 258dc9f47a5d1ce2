/*
 * Runs camera capture post-processing on a dedicated high-priority handler thread. Each task
 * carries an ordered list of sub-steps: multi-frame HDR and low-light fusion, offline YUV
 * reprocessing, beauty, portrait and facial repair, dehaze, distortion correction, filter or
 * watermark, and JPEG or Ultra HDR encoding. A process-wide singleton owns an algorithm thread, a
 * thumbnail thread and a lazily created callback thread. postTask counts a task in a shared static
 * counter and queues one POST_PROCESS message, whose handler calls handleMessage synchronously for
 * each sub-step in list order, then closes buffers and decrements the counter. Steps hand data
 * forward through the task's result buffer or by replacing its image list, while quick thumbnails
 * run outside that loop.
 */
package com.taltato.camera.captureUtil;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.icu.text.DecimalFormat;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.bravimex.utils.exif.MakerNote;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.dehaze.DehazeUtil;
import com.taltato.algolib.distortioncorrection.DistortionCorrectionUtil;
import com.taltato.algolib.facialrestoration.FacialRestorationUtil;
import com.taltato.algolib.hdrcapture.HdrCaptureUtil;
import com.taltato.algolib.hdrcapture.HdrCaptureUtilV2;
import com.taltato.algolib.llhdrcapture.LowLightHdrUtil;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.portraitrepair.PortraitRepairUtil;
import com.taltato.algolib.superportrait.SuperPortraitUtil;
import com.taltato.camera.filter.FilterUtil;
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.common.ImageBuffer;
import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.VendorTagUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CapturePostProcessingCenter {
    private static final String TAG = "CapturePostProcessingCenter";
    /**
     * Sub-task ids double as Message.what values. POST_PROCESS passes each id from a task's
     * sub-task list straight into handleMessage, so each id must be distinct and must match a case
     * there. SET_PARAM has no case in handleMessage, and the private LOAD and UNLOAD ids are only
     * sent by loadAsync and unloadAsync.
     */
    public static final int SET_PARAM = 3;
    public static final int YUV2JPEG = 9;
    public static final int YUV2YUV = 10;
    public static final int INIT_LLHDR = 14;
    public static final int UNINT_LLHDR = 15;
    public static final int SUPER_PORTRAIT = 7;
    public static final int SUPER_NIGHT = 18;
    public static final int WATER_MARK = 8;
    public static final int SHOT2SEE = 5;
    public static final int CALLBACK = 2;
    public static final int LIVE_PHOTO = 20;
    public static final int MOTION_CAPTURE = 21;
    public static final int DISTORITION_CORRECTION = 16;
    public static final int LLHDR = 13;
    public static final int HDR = 17;
    public static final int SUPER_RESOLUTION = 6;
    public static final int ALTEK_FRINGE_REDUCTION = 25;
    public static final int FACIAL_RESTORATION = 19;
    public static final int JPEG2R = 26;
    public static final int PROCESS_DEHAZE = 24;
    public static final int PROCESS_BEAUTY = 23;
    public static final int PROCESS_PORTRAIT_REPAIR = 22;
    private static final int POST_PROCESS = 4;
    private static final int UNLOAD_SUPER_PORTRAIT = 12;
    private static final int LOAD_SUPER_PORTRAIT = 11;
    /**
     * Static, so it is shared by every caller. postTask, postTakDelay and counted post() calls
     * increment it. It is decremented when the POST_PROCESS handler finishes a task or when a
     * counted runnable returns. isFull compares it with POST_PROCESS_LIMIT: with three tasks
     * queued or running, isFull is true.
     */
    public static final AtomicInteger mTaskCount = new AtomicInteger(0);
    /**
     * Counts the subset of queued tasks whose isManualCaptureTask() is true. It moves up and down
     * together with mTaskCount for those tasks.
     */
    public static final AtomicInteger mManualTask = new AtomicInteger(0);
    public static final int POST_PROCESS_LIMIT = 3;
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile CapturePostProcessingCenter sInstance = null;
    private Handler mThumbnailUpdateHandler;
    private HandlerThread mThumbnailUpdateHandlerThread;
    private AlgoCaptureProcessHandler mAlgoCaptureProcessHandler;
    private HandlerThread mAlgoCaptureProcessHandlerThread;
    private HandlerThread mCaptureCallbackHandlerThread;
    private Handler mCaptureCallbackHandler;

    /**
     * Resolved once by the static block below and left null if the lookup fails. JPEG2R uses this
     * reflective encoder when it is present, and otherwise falls back to the public
     * compressToJpegR on API 34 and later.
     */
    private static Method mMethodCompressToJpegREx;

    static {
        // Looks up the YuvImage method by name through reflection, with the six-parameter
        // signature used by both Ultra HDR encode paths. Any failure is caught here, so class
        // loading never fails because of it; the field is simply null afterwards.
        try {
            mMethodCompressToJpegREx = ApiHelper.getMethod("android.graphics.YuvImage", "compressToJpegREx",
                    new Class[] { YuvImage.class, byte[].class, int.class, int.class, boolean.class, OutputStream.class});
            mMethodCompressToJpegREx.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
            mMethodCompressToJpegREx = null;
            LogUtil.e(TAG, "compressToJpegREx E ", e);
        }
    }

    /**
     * Double-checked lazy singleton. The unsynchronised first check avoids taking the class lock
     * once the instance exists. The second check, inside the lock, stops two racing threads from
     * each building an instance, which would start duplicate handler threads.
     */
    public static CapturePostProcessingCenter getInstance() {
        if (sInstance == null){
            synchronized (CapturePostProcessingCenter.class) {
                if (sInstance == null){
                    sInstance = new CapturePostProcessingCenter();
                }
            }
        }
        return sInstance;
    }

    private CapturePostProcessingCenter() {
        // The -20 argument is the thread's priority, the most favourable Linux nice value. The
        // thread must be started before getLooper() is called, because the handler is bound to
        // that looper.
        mAlgoCaptureProcessHandlerThread = new HandlerThread("algoCaptureThread", -20);
        mAlgoCaptureProcessHandlerThread.start();
        mAlgoCaptureProcessHandler = new AlgoCaptureProcessHandler(this, mAlgoCaptureProcessHandlerThread.getLooper());
        // The thumbnail thread runs at default priority, so slow algorithm work on the other
        // thread does not delay quick previews. The callback thread is not made here;
        // getCallbackHandler creates it on demand.
        mThumbnailUpdateHandlerThread = new HandlerThread("thumbNailThread");
        mThumbnailUpdateHandlerThread.start();
        mThumbnailUpdateHandler = new Handler(mThumbnailUpdateHandlerThread.getLooper());
    }

    /**
     * Queues a quick thumbnail for a task on the thumbnail thread, but only when the task already
     * holds at least one preview image. With an empty preview queue, or after
     * releaseAlgoCaptureProcessHandler has nulled the handler, nothing is posted.
     */
    public void postTaskForThumbnail(PostProcessTask postProcessTask) {
        if(mThumbnailUpdateHandler != null && postProcessTask.getPreviewImages().size() > 0){
            mThumbnailUpdateHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only tasks whose sub-task list contains SHOT2SEE get a thumbnail. The
                    // POST_PROCESS loop skips that id, so this path and the handler's postTask are
                    // where it runs.
                    if(postProcessTask.getSubTasks().contains(SHOT2SEE)){
                        // Set before the attempt, so the flag stays true even when runShot2See
                        // reports false.
                        postProcessTask.fastThumbnail = true;
                        LogUtil.d(TAG, "do shot2see in mThumbnailUpdateHandler.");
                        if (runShot2See(postProcessTask)) {
                            // Reports progress as step 0 of 1, the same call the handler's
                            // postTask makes after its own thumbnail, so a callback sees the same
                            // signal from either path.
                            postProcessTask.getPostProcessCallback().onProgress(postProcessTask, 0, 1);
                        } else {
                            LogUtil.w(TAG, "runShot2See return false");
                        }
                    }
                }
            });
        }
    }

    /**
     * A delay of 0 uses post() and any other value uses postDelayed(). After release the handler
     * is null and the runnable is dropped without running.
     */
    public void postTaskForThumbnail(Runnable r, long delay){
        if(mThumbnailUpdateHandler != null){
            LogUtil.i(TAG, "postTaskForThumbnail with runnable task");
            if(delay == 0){
                mThumbnailUpdateHandler.post(r);
            }else{
                mThumbnailUpdateHandler.postDelayed(r, delay);
            }
        }
    }

    /**
     * Queues a task for the algorithm thread. The counters are raised after the message is queued,
     * but the handler decrements them only from inside its own looper, so the decrement cannot run
     * before this increment while this call holds the thread. Nothing is queued or counted once
     * the handler has been released.
     */
    public void postTask(PostProcessTask postProcessTask) {
        if (mAlgoCaptureProcessHandler != null) {
            mAlgoCaptureProcessHandler.postTask(postProcessTask);
            LogUtil.d(TAG, "postTask: taskCount=" + mTaskCount.incrementAndGet());
            if (postProcessTask.isManualCaptureTask()) {
                LogUtil.d(TAG, "postTask: manualCaptureNum=" + mManualTask.incrementAndGet());
            }
        }
    }

    /**
     * The task is counted as soon as it is scheduled, not when the delay expires, so isFull also
     * counts tasks still waiting out their delay.
     */
    public void postTakDelay(PostProcessTask postProcessTask, long delay) {
        if (mAlgoCaptureProcessHandler != null) {
            mAlgoCaptureProcessHandler.postTask(postProcessTask,delay);
            LogUtil.d(TAG, "postTask: taskCount=" + mTaskCount.incrementAndGet());
            if (postProcessTask.isManualCaptureTask()) {
                LogUtil.d(TAG, "postTask: manualCaptureNum=" + mManualTask.incrementAndGet());
            }
        }
    }

    /**
     * Cancels any pending unload message of the same kind before queuing the load message, so the
     * request made last wins when load and unload calls alternate quickly. Other trigger ids are
     * ignored.
     */
    public void loadAsync(int triggerid) {
        if (triggerid == SUPER_PORTRAIT) {
            if (mAlgoCaptureProcessHandler != null) {
                mAlgoCaptureProcessHandler.removeMessages(UNLOAD_SUPER_PORTRAIT);
                mAlgoCaptureProcessHandler.sendEmptyMessage(LOAD_SUPER_PORTRAIT);
            }
        }
        if(triggerid == LLHDR && mAlgoCaptureProcessHandler != null){
            // INIT_LLHDR is handled on the algorithm thread by LowLightHdrUtil.init(), so
            // initialisation runs in order with queued capture tasks.
            mAlgoCaptureProcessHandler.removeMessages(UNINT_LLHDR);
            mAlgoCaptureProcessHandler.sendEmptyMessage(INIT_LLHDR);
        }
    }

    /**
     * Mirror of loadAsync: removes a pending load message, then queues the unload. For LLHDR this
     * ends in LowLightHdrUtil.unInit() on the algorithm thread.
     */
    public void unloadAsync(int triggerid) {
        if (triggerid == SUPER_PORTRAIT) {
            if (mAlgoCaptureProcessHandler != null) {
                mAlgoCaptureProcessHandler.removeMessages(LOAD_SUPER_PORTRAIT);
                mAlgoCaptureProcessHandler.sendEmptyMessage(UNLOAD_SUPER_PORTRAIT);
            }
        }
        if(triggerid == LLHDR && mAlgoCaptureProcessHandler != null){
            mAlgoCaptureProcessHandler.removeMessages(INIT_LLHDR);
            mAlgoCaptureProcessHandler.sendEmptyMessage(UNINT_LLHDR);
        }
    }

    public void post(Runnable runnable) {
        post(runnable, false);
    }

    // When countTask is true, the runnable is counted in mTaskCount until it has run.
    public void post(Runnable runnable, boolean countTask) {
        if (mAlgoCaptureProcessHandler != null) {
            if (countTask) {
                mTaskCount.incrementAndGet();
            }
            // The counter is decremented only after run() returns normally. If the runnable
            // throws, the decrement is skipped.
            Runnable newRunnable = () -> {
                runnable.run();
                if (countTask) {
                    mTaskCount.decrementAndGet();
                }
            };
            mAlgoCaptureProcessHandler.post(newRunnable);
        }
    }

    /**
     * Wraps a bare callback in a task with a random session id and a single CALLBACK sub-task.
     * Going through postTask means it is counted like any other task, and it runs in queue order
     * after earlier work on the algorithm thread.
     */
    public void post(PostProcessCallback callback) {
        String sessionId = UUID.randomUUID().toString();
        PostProcessTask task = new PostProcessTask(null, sessionId, 0, false, -1);
        // In the POST_PROCESS loop, the CALLBACK case calls callback.run() between onStart and
        // onEnd. onProgress(task, 0, 1) follows the run.
        task.addTask(CALLBACK);
        task.setPostProcessCallback(callback);
        postTask(task);
    }

    /**
     * Writes camera id, lux index, ADRC gain, AI scene mode, IR, white-balance colour temperature
     * and face bounds into the maker note. A null result leaves the note unchanged, which YUV2JPEG
     * relies on when a task has no capture results.
     */
    public static void addCommonMakerNote(CaptureResult result, MakerNote mMakerNote) {
        if (result != null) {
            // Lux and ADRC are formatted to two decimals: a lux index of 123.456 becomes "123.46"
            // and 2 becomes "2.00". The other values are written with String.valueOf.
            DecimalFormat df = new DecimalFormat("0.00");
            mMakerNote.put("ID", result.getCameraId());
            mMakerNote.put("LUX", df.format(SettingCharacteristics.getLuxIndex(result)));
            mMakerNote.put("ADRC", df.format(SettingCharacteristics.getAdrcGain(result)));
            mMakerNote.put("AISCENE", String.valueOf(SettingCharacteristics.getAISceneMode(result)));
            mMakerNote.put("IR", String.valueOf(SettingCharacteristics.getIR(result)));
            mMakerNote.put("CCT", String.valueOf(VendorTagUtil.getWbColorTemperatureValue(result)));
            // Each detected face is written under the same key "FR:" as its bounds in Rect
            // short-string form, for example "[10,20][110,140]". A null face array writes nothing.
            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            if (faces != null) {
                for (Face face : faces) {
                    String sFR = face.getBounds().toShortString();
                    mMakerNote.put("FR:", sFR);
                }
            }
        }
    }

    /**
     * Stops all three threads. For each one, queued messages and callbacks are removed first, then
     * the looper quits safely, so nothing left in the queue runs afterwards. Fields are nulled
     * even when they were already null. Later postTask, post and thumbnail calls then see a null
     * handler and do nothing.
     */
    public void releaseAlgoCaptureProcessHandler() {
        LogUtil.d(TAG, "releaseAlgoCaptureProcessHandler");
        if (mAlgoCaptureProcessHandler != null && mAlgoCaptureProcessHandlerThread != null) {
            mAlgoCaptureProcessHandler.removeCallbacksAndMessages(null);
            mAlgoCaptureProcessHandlerThread.quitSafely();
        }
        mAlgoCaptureProcessHandlerThread = null;
        mAlgoCaptureProcessHandler = null;
        if (mCaptureCallbackHandler != null && mCaptureCallbackHandlerThread != null) {
            mCaptureCallbackHandler.removeCallbacksAndMessages(null);
            mCaptureCallbackHandlerThread.quitSafely();
        }
        mCaptureCallbackHandlerThread = null;
        mCaptureCallbackHandler = null;
        if (mThumbnailUpdateHandler != null && mThumbnailUpdateHandlerThread != null) {
            mThumbnailUpdateHandler.removeCallbacksAndMessages(null);
            mThumbnailUpdateHandlerThread.quitSafely();
        }
        mThumbnailUpdateHandler = null;
        mThumbnailUpdateHandlerThread = null;
    }

    public AlgoCaptureProcessHandler getAlgoCaptureProcessHandler(){
        return this.mAlgoCaptureProcessHandler;
    }

    /**
     * Created on the first call and reused after that. Release quits and nulls it, so the next
     * call here starts a fresh callback thread.
     */
    public Handler getCallbackHandler(){
        if (mCaptureCallbackHandler == null) {
            mCaptureCallbackHandlerThread = new HandlerThread("captureCallbackThread", -20);
            mCaptureCallbackHandlerThread.start();
            mCaptureCallbackHandler = new Handler(mCaptureCallbackHandlerThread.getLooper());
        }
        return mCaptureCallbackHandler;
    }

    /**
     * Calls release when the instance is finalised, so its handler threads are stopped if the
     * object is ever collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        releaseAlgoCaptureProcessHandler();
    }

    /**
     * True once three or more tasks are counted, including delayed ones that have not started yet.
     */
    public boolean isFull() {
        return mTaskCount.get() >= POST_PROCESS_LIMIT;
    }

    public int getTaskNum() {
        return mTaskCount.get();
    }

    public int getManualCaptureNum() {
        return mManualTask.get();
    }

    /**
     * Maps a sub-task id to a label. Portrait repair and facial restoration share "before_frt",
     * and ids without a special case fall through to "before_" plus the number, so YUV2JPEG (9)
     * gives "before_9". The comparisons unbox the Integer, so a null argument throws
     * NullPointerException.
     */
    public static String getDescBySubTask(Integer subTask) {
        if (subTask == PROCESS_PORTRAIT_REPAIR || subTask == FACIAL_RESTORATION) {
            return "before_frt";
        }
        if (subTask == SUPER_PORTRAIT) {
            return "before_sp";
        }
        if (subTask == DISTORITION_CORRECTION) {
            return "before_pdc";
        }
        if (subTask == PROCESS_DEHAZE) {
            return "before_dehaze";
        }
        return "before_" + subTask;
    }

    /**
     * Builds a thumbnail bitmap and JPEG from the task's first preview frame, unless both a thumb
     * and a thumb JPEG are already set. Returns true only when a frame was taken from the queue.
     * The thread's interrupt during the wait is caught and logged, and the method then returns
     * false.
     */
    private static boolean runShot2See(PostProcessTask task) {
        LogUtil.i(TAG, "shot2SeeTask id :" + task);
        boolean result = false;
        try {
            if (task.getThumb() == null || task.getThumbJpeg() == null) {
                LogUtil.d(TAG, "set shot2See thumb data");
                // Waits at most 100 ms for a preview frame. On timeout, image is null and nothing
                // is stored.
                ImageBuffer image = task.getPreviewImages().poll(100, TimeUnit.MILLISECONDS);
                if (image != null) {
                    Bitmap tmb = null;
                    JpegData jpeg = null;
                    // Only FLEX_RGBA_8888 frames are converted. Any other format still reaches
                    // setThumb, with a null bitmap and JPEG, and the method returns true.
                    if (image.getFormat() == ImageFormat.FLEX_RGBA_8888) {
                        tmb = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                        ByteBuffer rgb = image.getByteBuffers()[0];
                        // The buffer is rewound because copyPixelsFromBuffer reads from the
                        // current position, and an earlier reader may have moved it.
                        rgb.position(0);
                        tmb.copyPixelsFromBuffer(rgb);
                        float scale = image.getScale();
                        int rotation = image.getRotation();
                        // Rotation is applied first and scaling second. A 1000x750 frame with
                        // rotation 90 and scale 0.5 becomes 750x1000 and then 375x500. A scale of
                        // 0 or below is treated as no scaling, but rotation is still applied.
                        if ((scale != 1.0f && scale > 0) || rotation != 0) {
                            Matrix m = new Matrix();
                            m.postRotate(rotation);
                            m.postScale(scale, scale);
                            tmb = Bitmap.createBitmap(tmb, 0, 0, tmb.getWidth(), tmb.getHeight(), m, true);
                        }
                        // The thumbnail JPEG is encoded at quality 95, with the orientation
                        // argument 0 because any rotation is already baked into the bitmap.
                        jpeg = BitmapUtils.compressJpeg(tmb, 95, 0);
                    }
                    LogUtil.d(TAG, "runShot2See");
                    task.setThumb(tmb, jpeg);
                    result = true;
                }
            }
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "handleMessage: SHOT2SEE", e);
        }
        LogUtil.d(TAG, "runShot2See return :" + result);
        return result;
    }

    /**
     * Every method has an empty default, so callers override only what they need. For a task,
     * onStart fires first, then onProgress after each non-SHOT2SEE step with that step's index in
     * the full sub-task list and the list size, then onEnd. Thumbnail paths add onProgress(task,
     * 0, 1) from other threads.
     */
    public interface PostProcessCallback {
        default void onStart(PostProcessTask input) {
        }

        default void onEnd(PostProcessTask input) {
        }

        default void onProgress(PostProcessTask input, int index, int total) {
        }

        default void run() {
        }
    }

   /**
    * Runs on the algorithm looper, so every case below executes on that single thread, one task
    * after another. That serial order is what lets the two buffer fields be reused across tasks
    * without locking.
    */
   public static class AlgoCaptureProcessHandler extends Handler {

        /**
         * A weak reference, so this handler does not keep the singleton alive.
         */
        private final WeakReference<CapturePostProcessingCenter> mContext;
        /**
         * Output buffer reused by the legacy LLHDR and legacy HDR paths. Each wraps it as the
         * task's result, so that result stays valid only until a later task on this thread refills
         * or reallocates it.
         */
        private ByteBuffer dstBuffer = null;
        /**
         * Holds the copy target for the reused EV0 frame in HDR. It is only ever enlarged, never
         * shrunk.
         */
        private ByteBuffer ev0Buffer = null;

        public AlgoCaptureProcessHandler(CapturePostProcessingCenter context, Looper looper){
            super(looper);
            mContext = new WeakReference<>(context);
        }


        @Override
        public void handleMessage(Message msg) {
            CapturePostProcessingCenter context = mContext.get();
            int triggerID = msg.what;
            switch (triggerID) {
                // Only reached as a step inside POST_PROCESS, where msg.obj is the task built by
                // post(PostProcessCallback).
                case CALLBACK:
                    ((PostProcessTask) msg.obj).getPostProcessCallback().run();
                break;

                // Drives one task from start to finish. onStart fires, each sub-task id is
                // dispatched in list order, onEnd fires, then every image and the result buffer
                // are closed and the counters are lowered. Buffers are therefore released only
                // after onEnd returns, so a callback may still read them inside onEnd.
                case POST_PROCESS: {
                    PostProcessTask task = (PostProcessTask)msg.obj;
                    List<Integer> tasks = task.getSubTasks();
                    task.getPostProcessCallback().onStart(task);
                    for (int i = 0; i < tasks.size(); ++i) {
                        // The message is used only as an argument carrier for the direct
                        // handleMessage call below. It is never sent, so the step runs right away
                        // on this thread instead of after other queued messages.
                        Message nextMessage = obtainMessage(tasks.get(i), task);
                        // SHOT2SEE is skipped here because its thumbnail is produced by the
                        // thumbnail thread or the task reference's handler. For that reason it
                        // also gets no onProgress call from this loop.
                        if(tasks.get(i) != SHOT2SEE){
                            LogUtil.d(TAG, "Tasks type :" + tasks.get(i));
                            long startTime = System.currentTimeMillis();
                            handleMessage(nextMessage);
                            long spendTime = System.currentTimeMillis() - startTime;
                            LogUtil.i(TAG, "spend time=" + spendTime);
                            task.getPostProcessCallback().onProgress(task, i, tasks.size());
                        }
                    }
                    // Cleanup follows onEnd, so a step that replaced the image list has its new
                    // buffers closed here too.
                    task.getPostProcessCallback().onEnd(task);
                    task.getImages().forEach(ImageBuffer::close);
                    if (task.getResultImageBuffer() != null) {
                        task.getResultImageBuffer().close();
                    }
                    LogUtil.d(TAG, "handleMessage: taskCount=" + mTaskCount.decrementAndGet());
                    if (task.isManualCaptureTask()) {
                        LogUtil.d(TAG, "handleMessage: manualCaptureNum=" + mManualTask.decrementAndGet());
                    }
                }
                break;

                // Re-runs the frame through offline processing at the task's upscale size. Input
                // is the previous step's result buffer if there is one, otherwise the first
                // captured image. On success the task's images become the single output frame and
                // the result buffer is cleared, so later steps read images.get(0).
                case YUV2YUV: {
                    PostProcessTask task = (PostProcessTask) msg.obj;
                    List<CaptureResult> captureResults = task.getCaptureResults();
                    ImageBuffer inputBuffer = null;
                    if (task.getResultImageBuffer() != null) {
                        inputBuffer = task.getResultImageBuffer();
                    }else {
                        inputBuffer = task.getImages().get(0);
                    }

                    int outputWidth = task.getUpScaleWidth();
                    int outputHeight = task.getUpScaleHeight();
                    // The buffer may hold its Image directly or only through a reference; the
                    // reference is used when the direct field is null.
                    Image input = inputBuffer.getImage();
                    if (input == null){
                        input = inputBuffer.getImageRef().get();
                    }
                    LogUtil.i(TAG, "YUV2YUV Task, output : " + outputWidth + "x" + outputHeight + ", input image:" + input.getWidth() + "x" + input.getHeight());
                    Image output = OfflinePostProc.dequeueYuv2YuvOutputImage(outputWidth, outputHeight);
                    boolean result;
                    // The crop region from the first capture's request is overwritten to span
                    // twice the output size from the origin. For a 4080x3072 output it becomes (0,
                    // 0, 8160, 6144). It is then sent with the physical camera id as the offline
                    // request settings.
                    Rect cropRegion = captureResults.get(0).getRequest().get(CaptureRequest.SCALER_CROP_REGION);
                    cropRegion.left = 0;
                    cropRegion.top = 0;
                    cropRegion.right = output.getWidth() * 2;
                    cropRegion.bottom = output.getHeight() * 2;
                    HashMap<CaptureRequest.Key<?>, Object> settings = new HashMap<>();
                    settings.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, task.getCameraType());
                    settings.put(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                    // With a tuning image, the offline call returns an int where -1 means failure.
                    // Without one, it returns a boolean directly. A tuning image whose reference
                    // has been cleared stops the step with IllegalArgumentException.
                    if (task.isNeedTuningImage()) {
                        if (task.getTuningImage().getImageRef().get() == null) {
                            throw new IllegalArgumentException("tuning image is null!!!");
                        }

                        result = OfflinePostProc.doProcessOffline(input,
                                output,
                                task.getTuningImage().getImageRef().get(),
                                (TotalCaptureResult) captureResults.get(0),
                                2,
                                settings) != -1;
                    } else {
                        result = OfflinePostProc.doProcessOffline(input,
                                output,
                                (TotalCaptureResult) captureResults.get(0),
                                2,
                                settings);
                    }
                    LogUtil.d(TAG, "offline result:"+result);
                    // On failure only the dequeued output is closed. The task keeps its original
                    // images and result buffer, so later steps work on the unprocessed frame.
                    if (!result) {
                        output.close();
                        return;
                    }
                    // The input is closed here because the output now replaces it, but its
                    // rotation and mirror flags are still read below to copy them onto the output.
                    inputBuffer.close();
                    // When an HDR image is attached, an SDR companion is built from the output for
                    // the later JPEG2R step. It is stored in I420 layout, in Display P3 when the
                    // product supports it and sRGB otherwise.
                    if (task.getHdrImage() != null) {
                        // I420 needs width times height bytes of luma plus half that for chroma: a
                        // 4000x3000 frame needs 18,000,000 bytes. The direct buffer is freed once
                        // the bytes are copied into the Java array.
                        int sHDRPixelLength = output.getWidth() * output.getHeight() * 3 / 2;
                        ByteBuffer sHDRPixelBuffer = YuvUtils.allocateDirect(sHDRPixelLength);
                        YuvUtils.convertImageToI420(output,sHDRPixelBuffer,0,false);
                        ColorSpace.Named space = ColorSpace.Named.SRGB;
                        if (ProductConfig.isSupportDisplayP3) {
                            space = ColorSpace.Named.DISPLAY_P3;
                        }
                        byte[] ultraSdrPixels =  new byte[sHDRPixelBuffer.capacity()];
                        sHDRPixelBuffer.position(0);
                        sHDRPixelBuffer.get(ultraSdrPixels);

                        YuvImage ultraSDRYuv = new YuvImage(ultraSdrPixels, ImageFormat.YUV_420_888, output.getWidth(), output.getHeight(), null, ColorSpace.get(space));
                        LogUtil.d(TAG, String.format("ultra sdr wxh(%dx%d)",  ultraSDRYuv.getWidth(), ultraSDRYuv.getHeight()));
                        task.setSdrImage(ultraSDRYuv);
                        YuvUtils.freeDirect(sHDRPixelBuffer);
                    }
                    ImageBuffer outputBuffer = new ImageBuffer(output);
                    outputBuffer.setRotation(inputBuffer.getRotation());
                    outputBuffer.setMirror(inputBuffer.isMirror());
                    task.getImages().forEach(ImageBuffer::close);
                    task.getImages().clear();
                    task.addImage(outputBuffer);
                    task.setResultImageBuffer(null);
                }
                break;

                // Encodes the current frame to JPEG and stores it as the task's result buffer.
                // Along the way it fills the maker note, applies a filter and watermark, and may
                // wrap the JPEG as an Ultra HDR image. When no frame is available, it falls back
                // to the thumbnail JPEG or an empty 0x0 buffer, so later code always finds a
                // result buffer.
                case YUV2JPEG: {
                    PostProcessTask yuv2jpegTask = (PostProcessTask) msg.obj;
                    List<CaptureResult> captureResults = yuv2jpegTask.getCaptureResults();
                    CaptureResult captureResult = null;
                    if(captureResults.size() > 0) {
                        captureResult = captureResults.get(0);
                    }
                    int waterMarkStatus = yuv2jpegTask.getWaterMarkStatus();
                    YuvImage yuvImage = null;

                    // The shared note is filled here and built into EXIF below. Debug JPEGs made
                    // by earlier steps have already built their own snapshot of it.
                    MakerNote mMakerNote = yuv2jpegTask.getMakerNote();
                    addCommonMakerNote(captureResult, mMakerNote);
                    LogUtil.d(TAG, "handleMessage: YUV2JPEG id=" + yuv2jpegTask.getSessionId() + "   yuv2jpegTask.captureType = " + yuv2jpegTask.captureType +
                            "    getCaptureResult = " + yuv2jpegTask.getCaptureResult());
                    ImageBuffer resultImageBuffer = yuv2jpegTask.getResultImageBuffer();
                    ImageBuffer inputBuffer = resultImageBuffer;
                    // Fused captures that succeeded take the first branch. A failed LLHDR or HDR
                    // step sets the capture type to 0, which sends the frame down the generic
                    // branch instead. That branch rotates by the buffer's own rotation rather than
                    // the task's.
                    if((yuv2jpegTask.captureType == LLHDR || yuv2jpegTask.captureType == LIVE_PHOTO ||
                            yuv2jpegTask.captureType == HDR) && yuv2jpegTask.getCaptureResult()){
                        List<ImageBuffer> images = yuv2jpegTask.getImages();
                            LogUtil.i(TAG, "handleMessage: y1j1");
                        if(yuv2jpegTask.captureType == LIVE_PHOTO){
                            mMakerNote.put("PROC","MP");
                        }
                        if(images.size() > 0){
                            ImageBuffer imageBuffer = images.get(0);
                            int width = imageBuffer.getWidth();
                            int height = imageBuffer.getHeight();
                            // Pixels come from the fusion result when present, but the width,
                            // height, stride and mirror flag come from the first captured image.
                            // This assumes the result has the same layout as the first capture.
                            yuvImage = YuvUtils.getYuvImageFromByteBuffer((resultImageBuffer != null ? resultImageBuffer : imageBuffer).getByteBuffers(),
                                    imageBuffer.getRowStride(),
                                    width, height,
                                    yuv2jpegTask.getRotation(), imageBuffer.isMirror());
                        }
                    }else {
                        LogUtil.i(TAG, "run yuv2Jpeg");
                        List<ImageBuffer> images = yuv2jpegTask.getImages();
                        // Without a result buffer, the first captured image is encoded. With an
                        // empty image list there is no input, and the empty-result fallback below
                        // applies.
                        if(inputBuffer == null){
                            if(images.size() > 0){
                                inputBuffer = images.get(0);
                            }
                            LogUtil.i(TAG, "handleMessage: images.get(0)=" + inputBuffer);
                        }
                        if(inputBuffer != null) {
                            byte[] buffer = inputBuffer.getBytes();
                            int rotation = inputBuffer.getRotation();
                            LogUtil.i(TAG, "handleMessage: yuv2jpegTask.captureType = " + yuv2jpegTask.captureType);
                            // A buffer with byte-array data is taken as NV21 with its row strides
                            // and no rotation applied. Plane buffers are converted with the
                            // buffer's rotation and mirror.
                            if(buffer == null){
                                LogUtil.i(TAG, "handleMessage: y2j1");
                                yuvImage = YuvUtils.getYuvImageFromByteBuffer(inputBuffer.getByteBuffers(),
                                        inputBuffer.getRowStride(),
                                        inputBuffer.getWidth(), inputBuffer.getHeight(),
                                        rotation, inputBuffer.isMirror());
                            }else{
                            LogUtil.i(TAG, "handleMessage: y2j2");
                            yuvImage = new YuvImage(buffer, ImageFormat.NV21, inputBuffer.getWidth(), inputBuffer.getHeight(), inputBuffer.getRowStride());
                            }
                            inputBuffer.close();
                        }
                    }

                    // The result buffer is closed whichever branch ran. In the generic branch it
                    // may be the same object as inputBuffer, which was already closed above.
                    if (resultImageBuffer != null) {
                        resultImageBuffer.close();
                    }

                    long timestamp = yuv2jpegTask.getTimestamp();
                    ImageBuffer imageBuffer = null;

                    if (yuvImage != null) {
                        // The filter reads and writes the same YUV array, so it changes the frame
                        // in place. An id of 0 or below means no filter.
                        if (yuv2jpegTask.getFilterId() > 0){
                            FilterUtil.applyFilter(yuvImage.getYuvData(), yuvImage.getYuvData(), yuv2jpegTask.getFilterId(), yuvImage.getWidth(), yuvImage.getHeight());
                        }
                        if (WaterMarkManager.isWaterMarkOn(waterMarkStatus)) {
                            // Label mode returns a new, taller image with a strip of the measured
                            // height added, then draws the brand mark into that strip. The EXIF
                            // style draws capture values into the existing frame and is skipped,
                            // with an error log, when there is no capture result.
                            if (WaterMarkManager.isWaterMarkLabel(waterMarkStatus)){
                                int width = yuvImage.getWidth();
                                int height = yuvImage.getHeight();
                                int markHeight = WaterMarkManager.measureLabelHeight(width, height);
                                yuvImage = WaterMarkManager.addLabel(yuvImage.getYuvData(), width, height, markHeight);
                                WaterMarkManager.addWaterMarkWithLabel(ProductConfig.sDeviceBrandName, yuvImage.getYuvData(), yuvImage.getWidth(), yuvImage.getHeight(), markHeight, waterMarkStatus);
                            }else {
                                if (captureResult != null) {
                                    WaterMarkManager.addExifWatermark(yuv2jpegTask.getSensorPhysicalSize(),
                                            captureResult, yuvImage.getYuvData(), yuvImage.getWidth(), yuvImage.getHeight(),
                                            waterMarkStatus, yuv2jpegTask.getZoomRatio(),
                                            yuv2jpegTask.getOverrideIso(),
                                            yuv2jpegTask.getOverrideShutterSpeed());
                                } else {
                                    LogUtil.e(TAG, "handleMessage: addExifWatermark failed captureResult==null");
                                }
                            }
                        }
                        // Full-scene Ultra HDR applies only when camera type is not 1, Ultra HDR
                        // is switched on, the task has no JPEG2R step (which does its own gain-map
                        // encode) and the task has not disabled it.
                        boolean ultraHdrFullScene =
                                yuv2jpegTask.getCameraType() != 1
                                        && PostProcessTask.isUltraHdrOn()
                                        && !yuv2jpegTask.getSubTasks().contains(JPEG2R)
                                        && !yuv2jpegTask.isUltraHdrDisabled();
                        LogUtil.e(TAG, "ultraHdrFullScene:" + ultraHdrFullScene + " subTask:" + yuv2jpegTask.getSubTasks() + " cameraId:" + yuv2jpegTask.getCameraType() +
                                " isUltraHdrOn:" + PostProcessTask.isUltraHdrOn());
                        YuvImage ultraSDRYuv = null;
                        if (ultraHdrFullScene) {
                            // The SDR companion is an I420 copy, width times height times 3/2
                            // bytes, in Display P3. The YuvImage constructor that takes a colour
                            // space needs API 34, so on older releases the companion stays null.
                            int sHDRPixelLength = yuvImage.getWidth() * yuvImage.getHeight() * 3 / 2;
                            ByteBuffer sdrPixelBuffer = YuvUtils.allocateDirect(sHDRPixelLength);
                            YuvUtils.convertYuvImageToI420(yuvImage.getYuvData(), yuvImage.getWidth(),yuvImage.getHeight(), yuvImage.getStrides(), sdrPixelBuffer, 0,false);
                            byte[] ultraSdrPixels =  new byte[sdrPixelBuffer.capacity()];
                            sdrPixelBuffer.position(0);
                            sdrPixelBuffer.get(ultraSdrPixels);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                ultraSDRYuv = new YuvImage(ultraSdrPixels, ImageFormat.YUV_420_888, yuvImage.getWidth(), yuvImage.getHeight(), null, ColorSpace.get(ColorSpace.Named.DISPLAY_P3));
                            }
                            YuvUtils.freeDirect(sdrPixelBuffer);
                        }

                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        int width = yuvImage.getWidth();
                        int height = yuvImage.getHeight();
                        // The full frame is encoded at quality 95, and the EXIF orientation is
                        // written as 0 because any rotation was applied when the YuvImage was
                        // built.
                        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 95, os);
                        byte[] jpeg = os.toByteArray();

                        jpeg = JpegData.addExifMessage(jpeg, timestamp, width, height, 0,
                                false, null, yuv2jpegTask.getLocation(),captureResult,
                                yuv2jpegTask.getOverrideIso(), yuv2jpegTask.getOverrideShutterSpeed(), mMakerNote.build());

                        // Tries to turn the SDR JPEG into an Ultra HDR JPEG through the reflective
                        // encoder. If the encoder or the placeholder HDR image is unavailable, or
                        // the encode yields no bytes, the plain JPEG with EXIF is kept.
                        if(ultraHdrFullScene){
                            LogUtil.w(TAG, "xxxx ultra hdr test E");
                            byte[] bytes = new byte[1];
                            byte[] resultJpegBuf = jpeg;
                            YuvImage hdrYuvImage = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                // The HDR image is a one-byte P010 placeholder in BT.2020 HLG with
                                // the frame's size. It only gives the encoder an HDR target; the
                                // pixel data it works from is the SDR companion and the JPEG.
                                hdrYuvImage = new YuvImage(bytes, ImageFormat.YCBCR_P010, yuvImage.getWidth(), yuvImage.getHeight(), null, ColorSpace.get(ColorSpace.Named.BT2020_HLG));
                            }
                            Method method = ApiHelper.getMethod("android.graphics.YuvImage", "compressToJpegREx",
                                    new Class[] { YuvImage.class, byte[].class, int.class, int.class, boolean.class, OutputStream.class});
                            LogUtil.d(TAG, "xxxx compressToJpegREx:" + method);
                            if (method != null && hdrYuvImage != null) {
                                Face[] faces = captureResult == null ? null : captureResult.get(CaptureResult.STATISTICS_FACES);
                                int faceCnt = faces == null ? 0 : faces.length;
                                LogUtil.d(TAG, "xxxx JpegR faces:" + faceCnt);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // Arguments are the SDR companion, the EXIF JPEG, the face count
                                // (0 when there is no result or no faces), orientation 0, no
                                // mirror, and the output stream.
                                ApiHelper.invokeMethod(method, hdrYuvImage, new Object[]{ultraSDRYuv, resultJpegBuf ,faceCnt, 0,false,baos});
                                bytes = baos.toByteArray();
                                LogUtil.w(TAG, "xxxx ultra hdr test X result:" + bytes.length);
                                if (bytes.length > 0) {
                                    resultJpegBuf = bytes;
                                }
                            }

                            imageBuffer = new ImageBuffer(ImageFormat.JPEG, width, height, resultJpegBuf, timestamp);
                        }else {
                            imageBuffer = new ImageBuffer(ImageFormat.JPEG, width, height, jpeg, timestamp);
                        }
                    }

                    // Fallback when no YUV frame could be built: the thumbnail JPEG if one exists,
                    // otherwise a JPEG buffer with zero size and null bytes.
                    if (imageBuffer == null) {
                        if(yuv2jpegTask.getThumbJpeg() != null){
                            LogUtil.w(TAG, "handleMessage: YUV2JPEG no yuv input, try to save thumb");
                            JpegData jpegData = yuv2jpegTask.getThumbJpeg();
                            imageBuffer = new ImageBuffer(ImageFormat.JPEG, jpegData.getWidth(), jpegData.getHeight(), jpegData.getBytes(), timestamp);
                        }else{
                            LogUtil.w(TAG, "handleMessage: YUV2JPEG no yuv input");
                            imageBuffer = new ImageBuffer(ImageFormat.JPEG, 0, 0, null, timestamp);
                        }
                    }
                    yuv2jpegTask.setResultImageBuffer(imageBuffer);
                }
                break;

                // Runs the portrait step on the first captured image's planes. No separate output
                // buffer is passed, so the following step reads the same planes. The native
                // library is initialised and released on every call.
                case SUPER_PORTRAIT: {
                    PostProcessTask task = (PostProcessTask)msg.obj;
                    ImageBuffer input = task.getImages().get(0);
                    CaptureResult inputMetadata = task.getCaptureResults().get(0);
                    Face[] originalFaces = inputMetadata.get(CaptureResult.STATISTICS_FACES);
                    int captureOri = input.getRotation();
                    LogUtil.i(TAG, "SuperPortrait: " + captureOri + ", face=" + Arrays.toString(originalFaces));
                    task.getMakerNote().put("PROC", "SP");
                    int width = input.getWidth();
                    int height = input.getHeight();

                    // Debug mode saves a quality-90 JPEG of the frame before this step, unrotated,
                    // with the capture rotation recorded in EXIF. It is keyed by this step's id in
                    // the task's debug map.
                    if(task.isDebugMode()){
                        CaptureResult finalCaptureResult = task.getCaptureResults().get(0);
                        byte[] mByteData = null;
                        YuvImage yuvImage = YuvUtils.getYuvImageFromByteBuffer(input.getByteBuffers(),input.getRowStride(),
                                width, height, 0, false);
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 90, os);
                        mByteData = os.toByteArray();
                        JpegData data2 = new JpegData(mByteData, width, height);
                        data2.addExifMessage(task.getTimestamp(), input.getRotation(),
                                input.isMirror(), null, finalCaptureResult,
                                task.getMakerNote().build());
                        task.putDebugJpegMap(msg.what, data2);
                    }

                    // Face rectangles are mapped from sensor coordinates into the frame's width
                    // and height. This step passes 0.1f as the last argument, while the other
                    // steps pass -1. The list is copied into an N x 4 array.
                    List<int[]> originalFacesRect = Utils.convertFaceRectToIntArrList(originalFaces, task.getSensorRect(), width, height, 0.1f);
                    int[][] facesRect = new int[originalFacesRect.size()][4];
                    originalFacesRect.toArray(facesRect);
                    SuperPortraitUtil.init();
                    SuperPortraitUtil.processDirectly(
                            input.getByteBuffers()[0],
                            input.getByteBuffers()[1],
                            input.getByteBuffers()[2],
                            input.getWidth(),
                            input.getHeight(),
                            input.getRowStride()[0],
                            input.getRowStride()[1],
                            facesRect,
                            facesRect.length,
                            captureOri
                    );
                    SuperPortraitUtil.unInit();
                    LogUtil.i(TAG, "SuperPortrait---");
                }
                break;

                case SUPER_NIGHT: {

                }
                break;

                case WATER_MARK: {
                    LogUtil.d(TAG, "do Water mark Algo");
                }
                break;

                case SHOT2SEE:
                    LogUtil.w(TAG, "do shot2see in post processing center is forbidden.");
                break;

                case SUPER_RESOLUTION: {

                }
                break;

                // Distortion correction works on the previous result buffer when present,
                // otherwise on the first captured image. The wall-clock time in milliseconds
                // serves as both the dump timestamp and the value passed to the native process
                // call. The maker note records "PDC".
                case DISTORITION_CORRECTION: {
                    long timestamp = System.currentTimeMillis();
                    PostProcessTask task = (PostProcessTask) msg.obj;
                    task.getMakerNote().put("PROC", "PDC");
                    // The library is initialised with a fixed 4080x3072 size on every call,
                    // whatever the input frame's size, and released after processing.
                    DistortionCorrectionUtil.init(4080, 3072);
                    ImageBuffer input = null;
                    if (task.getResultImageBuffer() != null) {
                        LogUtil.d(TAG, "PDC, previous is " + task.getCaptureType());
                        input = task.getResultImageBuffer();
                    }else {
                        LogUtil.i(TAG, "PDC, direct");
                        input = task.getImages().get(0);
                    }
                    int width = input.getWidth();
                    int height = input.getHeight();
                    int captureOri = task.getRotation();
                    ByteBuffer[] inputData = input.getByteBuffers();
                    LogUtil.i(TAG, "handleMessage: PDC length=" + inputData.length);
                    CaptureResult inputMetadata = task.getCaptureResults().get(0);
                    Face[] originalFaces = inputMetadata.get(CaptureResult.STATISTICS_FACES);
                    List<int[]> originalFacesRect = Utils.convertFaceRectToIntArrList(originalFaces, task.getSensorRect(), width, height, -1f);
                    int[][] facesRect = new int[originalFacesRect.size()][4];
                    originalFacesRect.toArray(facesRect);
                    if (DistortionCorrectionUtil.dumpEnable) {
                        DistortionCorrectionUtil.dumpMetaInfo(task.getCaptureResults(), task.getCameraType(), task.getCaptureOrientation(), task.getCaptureWidth(), task.getCaptureHeight(), timestamp, originalFacesRect.size(), facesRect);
                    }
                    if (task.isDebugMode()) {
                        YuvImage yuvImage = YuvUtils.getYuvImageFromByteBuffer(input.getByteBuffers(),input.getRowStride(),
                                width, height, 0, false);
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 90, os);
                        byte[] mByteData = os.toByteArray();
                        JpegData data2 = new JpegData(mByteData, width, height);
                        data2.addExifMessage(task.getTimestamp(), captureOri,
                                input.isMirror(), null, task.getCaptureResults().get(0),
                                task.getMakerNote().build());
                        task.putDebugJpegMap(msg.what, data2);
                    }
                    // Only the return code is kept, and only for logging. The planes handed in are
                    // the ones later steps read.
                    LogUtil.i(TAG, "handleMessage: pdc ret=" + DistortionCorrectionUtil.processDirectly(inputData, width, height, input.getRowStride(),
                            timestamp, task.getCaptureOrientation(), facesRect, facesRect.length));
                    DistortionCorrectionUtil.unInit();
                }
                break;

                // Fuses every captured frame into one low-light result. All images are registered
                // in list order. Stride, size, ISO and face data come from the first image and
                // first capture result. On failure the capture type becomes 0, so YUV2JPEG encodes
                // the frame through its generic branch.
                case LLHDR: {
                    long timestamp = System.currentTimeMillis();
                    PostProcessTask task = (PostProcessTask) msg.obj;
                    task.getMakerNote().put("PROC", "LLHDR");
                    int stridey = task.getImages().get(0).getRowStride()[0];
                    int strideuv = task.getImages().get(0).getRowStride()[1];
                    task.getImages().forEach(imageBuffer -> LowLightHdrUtil.setInputImage(imageBuffer.getByteBuffers()[0],
                            imageBuffer.getByteBuffers()[1], imageBuffer.getByteBuffers()[2],
                            imageBuffer.getRowStride()[0], imageBuffer.getRowStride()[1], imageBuffer.getWidth(), imageBuffer.getHeight()));

                    int width = task.getImages().get(0).getWidth();
                    int height = task.getImages().get(0).getHeight();
                    // The legacy path writes into the shared dstBuffer, sized stride Y times
                    // height times 3/2. A 4096-byte stride and 3072 rows give 18,874,368 bytes.
                    // The buffer is reallocated only when that size changes, and cleared before
                    // each use.
                    if (ProductConfig.isLegacyV2SubMode) {
                        if (dstBuffer == null || dstBuffer.capacity() != stridey * height * 3 / 2) {
                            LogUtil.d(TAG, "allocateLLHDR ByteBuffer");
                            dstBuffer = ByteBuffer.allocateDirect(stridey * height * 3 / 2);
                        }
                        dstBuffer.clear();
                    }
                    // An offline input Image is dequeued in both modes. The legacy path closes it
                    // straight away and writes to dstBuffer instead.
                    Image input = OfflinePostProc.dequeueYuvInputImage(width, height);
                    CaptureResult inputMetadata = task.getCaptureResults().get(0);
                    Face[] originalFaces = inputMetadata.get(CaptureResult.STATISTICS_FACES);
                    List<int[]> originalFacesRect = Utils.convertFaceRectToIntArrList(originalFaces, task.getSensorRect(), width, height, -1f);
                    int[][] facesRect = new int[originalFacesRect.size()][4];
                    originalFacesRect.toArray(facesRect);
                    // Unboxes the capture's sensitivity, so a result without SENSOR_SENSITIVITY
                    // throws NullPointerException here.
                    int iso = inputMetadata.get(CaptureResult.SENSOR_SENSITIVITY);

                    boolean result;
                    if (LowLightHdrUtil.dumpEnable) {
                        LowLightHdrUtil.dumpMetaInfo(task.getCaptureResults(), task.getCameraType(), task.getCaptureOrientation(), width, height, timestamp, originalFacesRect.size(), facesRect);
                    }
                    if (ProductConfig.isLegacyV2SubMode) {
                        input.close();
                        result = LowLightHdrUtil.process(dstBuffer, width, height, stridey, strideuv, timestamp, iso, task.getCameraType(), task.getCaptureOrientation(), facesRect, originalFacesRect.size());
                        LogUtil.i(TAG, "LLHDR capture result:" + result + "   Orientation = " + task.getCaptureOrientation());
                        task.setCaptureResult(result);
                        if (!result) {
                            task.setCaptureType(0);
                            return;
                        }
                        // Wraps the shared dstBuffer as an NV21 result with the first image's
                        // strides, so the result is overwritten by the next LLHDR or legacy HDR
                        // task.
                        ImageBuffer buffer = new ImageBuffer(ImageFormat.NV21, width, height, new ByteBuffer[]{dstBuffer}, new int[]{stridey, strideuv}, timestamp);
                        task.setResultImageBuffer(buffer);
                    } else {
                        result = LowLightHdrUtil.process(input, timestamp, iso, task.getCameraType(), task.getCaptureOrientation(), facesRect, originalFacesRect.size());
                        LogUtil.i(TAG, "LLHDR capture result:" + result + "   Orientation = " + task.getCaptureOrientation());
                        task.setCaptureResult(result);
                        // On success, the output Image replaces every captured frame and takes the
                        // task's rotation and mirror. On failure the Image is closed and the
                        // original frames stay in place.
                        if (result) {
                            ImageBuffer outputBuffer = new ImageBuffer(input);
                            outputBuffer.setRotation(task.getRotation());
                            outputBuffer.setMirror(task.isMirror());
                            task.getImages().forEach(ImageBuffer::close);
                            task.getImages().clear();
                            task.getImages().add(outputBuffer);
                        } else {
                            input.close();
                        }
                    }
                }
                break;

                case INIT_LLHDR:
                    LogUtil.d(TAG, "LLHDR init");
                    LowLightHdrUtil.init();
                break;

                case UNINT_LLHDR:
                    LogUtil.d(TAG, "LLHDR unInit");
                    LowLightHdrUtil.unInit();
                break;

                // Encodes the task's HDR image with its SDR companion into one Ultra HDR JPEG. The
                // reflective encoder also takes the previous result's JPEG bytes, orientation and
                // mirror. Afterwards the result buffer is replaced, and the SDR and HDR images are
                // dropped so they are not reused.
                case JPEG2R:{
                    PostProcessTask task = (PostProcessTask)msg.obj;
                    ImageBuffer inputBuffer = task.getResultImageBuffer();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    YuvImage yuvImage = task.getHdrImage();
                    long start = System.currentTimeMillis();
                    if(mMethodCompressToJpegREx == null){
                        // Without the reflective encoder, the public compressToJpegR at quality 90
                        // is used on API 34 and later. On older releases nothing is written, and
                        // the result below holds an empty byte array.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                            yuvImage.compressToJpegR(task.getSdrImage(), 90, baos);
                            LogUtil.d(TAG, "used compressToJpegR method");
                        }
                    }else{
                        Face[] faces = task.getCaptureResults().get(0).get(CaptureResult.STATISTICS_FACES);
                        int faceCnt = faces == null ? 0 : faces.length;
                        // The night value fills the high 16 bits and the face count the low 16.
                        // Night 1 with 3 faces gives 0x10003, which is 65539.
                        int flag = (task.getNight() << 16) | (faceCnt & 0xFFFF);
                        ApiHelper.invokeMethod(mMethodCompressToJpegREx, yuvImage, new Object[]{task.getSdrImage(), inputBuffer.getBytes() ,flag, task.getCaptureOrientation(),task.isMirror(),baos});
                    }
                    LogUtil.d(TAG, "ultra hdr encode span time = " + (System.currentTimeMillis() - start));
                    // The result takes the HDR image's size and the current wall-clock time as its
                    // timestamp.
                    ImageBuffer outputBuffer = new ImageBuffer(ImageFormat.JPEG,
                            yuvImage.getWidth(),
                            yuvImage.getHeight(),
                            baos.toByteArray(),
                            System.currentTimeMillis());
                    task.setResultImageBuffer(outputBuffer);
                    task.setSdrImage(null);
                    task.setHdrImage(null,0);
                }
                break;

                // Fuses a bracketed burst. Frame i is registered with the exposure compensation
                // from capture result i, so there must be at least as many capture results as
                // images. Frame data layout comes from the first image. The library is released
                // before the result is checked, and on failure the capture type becomes 0.
                case HDR: {
                    LogUtil.d(TAG, "Process HDR");
                    long timestamp = System.currentTimeMillis();
                    // The same millisecond timestamp is formatted as text, for example
                    // 20240101_120000123 style digits, and passed to every setInputImage call and
                    // the process call as the burst's id.
                    SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                    String timestampstr = simpleDate.format(new Date(timestamp));
                    PostProcessTask task = (PostProcessTask) msg.obj;
                    task.getMakerNote().put("PROC", "HDR");
                    int stridey = task.getImages().get(0).getRowStride()[0];
                    int strideuv = task.getImages().get(0).getRowStride()[1];
                    int width = task.getImages().get(0).getWidth();
                    int height = task.getImages().get(0).getHeight();
                    if (ProductConfig.isLegacyV2SubMode) {
                        HdrCaptureUtilV2.init(task.getCameraType());
                    } else {
                        HdrCaptureUtil.init(task.getCameraType());
                    }
                    List<ImageBuffer> input = task.getImages();
                    // Y plane plus half-height chroma: stride Y 4096, stride UV 4096 and height
                    // 3072 give 12,582,912 plus 6,291,456, which is 18,874,368 bytes. The same
                    // size is used for both ev0Buffer and the legacy dstBuffer.
                    int ev0Size = stridey * height + strideuv * height / 2;
                    // For camera types 0 and 2, slot 2 is fed the first frame again instead of the
                    // third capture, with ev0Buffer as its extra buffer. The third capture's own
                    // pixels are not passed, but its capture result still supplies slot 2's
                    // exposure compensation.
                    boolean isUserEv0 = task.getCameraType() == 0 || task.getCameraType() == 2;
                    if ((ev0Buffer == null || ev0Buffer.capacity() < ev0Size) && isUserEv0) {
                        LogUtil.d(TAG, "allocate copy ev0Buffer");
                        ev0Buffer = ByteBuffer.allocateDirect(ev0Size);
                    }
                    ImageBuffer firstInput = input.get(0);
                    for (int i = 0; i < input.size(); i++) {
                        ImageBuffer inputBuffer;
                        LogUtil.d(TAG, "cameraId :"+task.getCameraType());
                        if(i == 2 && isUserEv0){
                            LogUtil.d(TAG, "index 2 ev+ user ev0");
                            inputBuffer = firstInput;
                        }else{
                            inputBuffer = input.get(i);
                        }
                        if (ProductConfig.isLegacyV2SubMode) {
                            HdrCaptureUtilV2.setInputImage(inputBuffer.getByteBuffers()[0],
                                    inputBuffer.getByteBuffers()[1], inputBuffer.getByteBuffers()[2],
                                    (i == 2 && isUserEv0) ?  ev0Buffer: null,
                                    i,
                                    inputBuffer.getRowStride()[0], inputBuffer.getRowStride()[1], inputBuffer.getWidth(), inputBuffer.getHeight(),
                                    task.getCaptureResults().get(i).get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION), timestampstr);
                            // The check repeats on each loop pass but allocates at most once per
                            // task, and only when the size differs from the last one.
                            if (dstBuffer == null || dstBuffer.capacity() != ev0Size) {
                                LogUtil.d(TAG, "allocateHDR ByteBuffer");
                                dstBuffer = ByteBuffer.allocateDirect(ev0Size);
                            }
                        } else {
                            HdrCaptureUtil.setInputImage(inputBuffer.getByteBuffers()[0],
                                    inputBuffer.getByteBuffers()[1], inputBuffer.getByteBuffers()[2],
                                    (i == 2 && isUserEv0) ?  ev0Buffer: null,
                                    i,
                                    inputBuffer.getRowStride()[0], inputBuffer.getRowStride()[1], inputBuffer.getWidth(), inputBuffer.getHeight(),
                                    task.getCaptureResults().get(i).get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION), timestampstr);
                        }
                    }

                    CaptureResult inputMetadata = task.getCaptureResults().get(0);
                    Face[] originalFaces = inputMetadata.get(CaptureResult.STATISTICS_FACES);
                    List<int[]> originalFacesRect = Utils.convertFaceRectToIntArrList(originalFaces, task.getSensorRect(), width, height, -1f);
                    int[][] facesRect = new int[originalFacesRect.size()][4];
                    originalFacesRect.toArray(facesRect);

                    boolean result;
                    if (ProductConfig.isLegacyV2SubMode) {
                        if (HdrCaptureUtilV2.dumpEnable) {
                            HdrCaptureUtilV2.dumpMetaInfo(task.getCaptureResults(), task.getCameraType(), task.getCaptureOrientation(), width, height, timestampstr, originalFacesRect.size(), facesRect,
                                    "data/data/com.taltato.camera/cache/hdr_ap");
                        }
                        // The legacy output goes into dstBuffer and is wrapped as an NV21 result
                        // below with the first image's strides and the original millisecond
                        // timestamp.
                        result = HdrCaptureUtilV2.process(new ByteBuffer[]{dstBuffer}, width, height, stridey, strideuv, timestampstr, task.getCaptureOrientation(), facesRect, originalFacesRect.size());
                        LogUtil.i(TAG, "HDR capture result:" + result);
                        task.setCaptureResult(result);
                        HdrCaptureUtilV2.unInit();
                        if (!result) {
                            task.setCaptureType(0);
                            return;
                        }
                        ImageBuffer buffer = new ImageBuffer(ImageFormat.NV21, width, height, new ByteBuffer[]{dstBuffer}, new int[]{stridey, strideuv}, timestamp);
                        task.setResultImageBuffer(buffer);
                    } else {
                        if (HdrCaptureUtil.dumpEnable) {
                            HdrCaptureUtil.dumpMetaInfo(task.getCaptureResults(), task.getCameraType(), task.getCaptureOrientation(), width, height, timestampstr, originalFacesRect.size(), facesRect,
                                    "data/data/com.taltato.camera/cache/hdr_ap");
                        }
                        // The non-legacy path renders into a dequeued Image. On success it
                        // replaces all captured frames with the task's rotation and mirror; on
                        // failure it is closed.
                        Image buffer = OfflinePostProc.dequeueYuvInputImage(width, height);
                        result = HdrCaptureUtil.process(buffer, timestampstr, task.getCaptureOrientation(), facesRect, originalFacesRect.size());
                        LogUtil.i(TAG, "HDR capture result:" + result);
                        task.setCaptureResult(result);
                        HdrCaptureUtil.unInit();
                        if (result) {
                            ImageBuffer outputBuffer = new ImageBuffer(buffer);
                            outputBuffer.setRotation(task.getRotation());
                            outputBuffer.setMirror(task.isMirror());
                            task.getImages().forEach(ImageBuffer::close);
                            task.getImages().clear();
                            task.getImages().add(outputBuffer);
                        } else {
                            buffer.close();
                        }
                    }
                }
                break;

                case PROCESS_PORTRAIT_REPAIR: {
                    LogUtil.i(TAG, "handleMessage: PROCESS_PORTRAIT_REPAIR");
                    // The portrait repair SDK receives 360 minus the capture orientation: 90
                    // becomes 270, and 0 becomes 360 rather than 0.
                    PostProcessTask task = (PostProcessTask)msg.obj;

                    // Orientation handed to the portrait repair SDK
                    int captureOri = 360 - task.getCaptureOrientation();
                    CaptureResult inputMetadata = task.getCaptureResults().get(0);
                    boolean isMirror = task.isMirror();
                    int strideY, strideUV, width, height;
                    ByteBuffer py, puv, pu, pv;
                    YuvImage debugYuvImage = null;
                    // A result buffer from an earlier step holds one contiguous semi-planar
                    // buffer. It is cut into a Y slice and an interleaved UV slice. Otherwise the
                    // three planes of the first captured image are used directly.
                    if (task.getResultImageBuffer() != null) {
                        ImageBuffer inputBuffer = task.getResultImageBuffer();
                        ByteBuffer yuvData = inputBuffer.getByteBuffers()[0];
                        // clear() resets position and limit, so the slices are measured from the
                        // start of the buffer whatever an earlier step left there.
                        yuvData.clear();

                        int[] param = inputBuffer.getRowStride();
                        width = inputBuffer.getWidth();
                        height = inputBuffer.getHeight();
                        strideY = param[0];
                        strideUV = param[1];
                        // With stride Y 4096 and height 3072, Y takes 12,582,912 bytes. UV with
                        // the same stride takes 6,291,456 bytes, starting right after Y.
                        int yLen = strideY * height;

                        int uvLen = strideUV * height / 2;
                        yuvData.position(0).limit(yLen);
                        py = yuvData.slice();
                        yuvData.position(yLen).limit(yLen + uvLen);
                        puv = yuvData.slice();
                        // The interleaved UV plane is passed for both U and V
                        pu = puv;
                        pv = puv;

                        // The debug copy reads both slices into one array sized from the Y length,
                        // then converts it from NV12 for the before-processing JPEG.
                        if(task.isDebugMode()){
                            byte[] yuv420spData = new byte[yLen * 3 / 2];
                            byte[] frame = new byte[yLen * 3 / 2];
                            py.get(yuv420spData, 0, py.remaining());
                            puv.get(yuv420spData, yLen, puv.remaining());
                            debugYuvImage = YuvUtils.getYuvImageFromNV12Byte(yuv420spData, strideY, strideUV, frame, width, height, 0, false, -1);
                        }
                    } else {
                        ImageBuffer inputBuffer = task.getImages().get(0);
                        width = inputBuffer.getWidth();
                        height = inputBuffer.getHeight();
                        ByteBuffer[] inputData = inputBuffer.getByteBuffers();

                        int[] param = inputBuffer.getRowStride();
                        strideY = param[0];
                        strideUV = param[1];
                        py = inputData[0];
                        pu = inputData[1];
                        pv = inputData[2];
                        if(task.isDebugMode()){
                            debugYuvImage = YuvUtils.getYuvImageFromByteBuffer(inputData, inputBuffer.getRowStride(),
                                    width, height, 0, false);
                        }
                    }

                    // Save debug image
                    if(debugYuvImage != null){
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        debugYuvImage.compressToJpeg(new Rect(0, 0, width, height), 90, os);
                        byte[] mByteData = os.toByteArray();
                        JpegData data2 = new JpegData(mByteData, width, height);
                        data2.addExifMessage(task.getTimestamp(), task.getCaptureOrientation(),
                                isMirror, null, inputMetadata,
                                task.getMakerNote().build());
                        task.putDebugJpegMap(msg.what, data2);
                    }

                    // Sensitivity is unboxed from the first capture result, so a missing value
                    // throws. It drives both the config values and the process call.
                    int sensitivity = inputMetadata.get(CaptureResult.SENSOR_SENSITIVITY);
                    Face[] originalFaces = inputMetadata.get(CaptureResult.STATISTICS_FACES);
                    List<int[]> originalFacesRect = Utils.convertFaceRectToIntArrList(originalFaces, task.getSensorRect(), width, height, -1f);
                    int[][] facesRect = new int[originalFacesRect.size()][4];
                    originalFacesRect.toArray(facesRect);
                    LogUtil.i(TAG, "PortraitRepairUtil: face=" + Arrays.toString(originalFaces) + ", after=" + Arrays.deepToString(facesRect));

                    task.getMakerNote().put("PROC", "PR");

                    // A native handle is created from the model file at this path, configured,
                    // used once, and released at the end of the case.
                    long handle = PortraitRepairUtil.nativeInit("/vendor/etc/camera/facesr.sensetime.model");
                    LogUtil.i(TAG, "PortraitRepairUtil: nativeInit=" + handle);

                    LogUtil.i(TAG, "PortraitRepairUtil: nativeConfig=" +
                            PortraitRepairUtil.nativeConfig(
                                handle,
                                PortraitRepairUtil.DEFAULT_KEYS,
                                PortraitRepairUtil.getDefaultValues(sensitivity),
                                PortraitRepairUtil.getExtendStr(sensitivity)));

                    LogUtil.i(TAG, "PortraitRepairUtil: nativeProcess=" +
                            PortraitRepairUtil.nativeProcess(
                                handle,
                                py, pu, pv,
                                width, height,
                                strideY, strideUV,
                                facesRect, facesRect.length,
                                captureOri, sensitivity));

                    PortraitRepairUtil.nativeUninit(handle);
                }
                break;

                // Beauty has three input shapes, tried in order. First a previous result buffer,
                // using its single buffer and Y stride. Then the first image's three planes. Then
                // that image's byte array, with orientation 0. Face rectangles are mapped to
                // whichever input is used, and the front-camera flag is camera type 0.
                case PROCESS_BEAUTY: {
                    PostProcessTask task = (PostProcessTask) msg.obj;
                    ImageBuffer input = task.getResultImageBuffer();
                    CaptureResult inputMetadata = task.getCaptureResults().get(0);
                    List<int[]> originalFacesRect;
                    Face[] originalFaces = inputMetadata.get(CaptureResult.STATISTICS_FACES);
                    if (input != null) {
                        originalFacesRect = Utils.convertFaceRectToIntArrList(originalFaces, task.getSensorRect(), input.getWidth(), input.getHeight(), -1);
                        int[][] facesRect = new int[originalFacesRect.size()][4];
                        originalFacesRect.toArray(facesRect);
                        BeautyShotUtil.ProcessPictureDirectly(
                                input.getByteBuffers()[0],
                                input.getWidth(),
                                input.getHeight(),
                                input.getRowStride()[0],
                                task.getCaptureOrientation(),
                                facesRect.length,
                                facesRect,
                                task.getCameraType() == 0,
                                task.getBeautyLevels());
                        // Returns after the result-buffer path, so the captured images are not
                        // processed as well. The return ends only this step.
                        return;
                    }
                    input = task.getImages().get(0);
                    originalFacesRect = Utils.convertFaceRectToIntArrList(originalFaces, task.getSensorRect(), input.getWidth(), input.getHeight(), -1);
                    int[][] facesRect = new int[originalFacesRect.size()][4];
                    originalFacesRect.toArray(facesRect);
                    // Null plane buffers mean the image holds a byte array, handled by the last
                    // call below.
                    if (input.getByteBuffers() != null) {
                        BeautyShotUtil.ProcessPictureDirectly(
                                input.getByteBuffers()[0],
                                input.getByteBuffers()[1],
                                input.getByteBuffers()[2],
                                input.getWidth(),
                                input.getHeight(),
                                input.getRowStride()[0],
                                input.getRowStride()[1],
                                task.getCaptureOrientation(),
                                facesRect.length,
                                facesRect,
                                task.getCameraType() == 0,
                                task.getBeautyLevels());
                        return;
                    }
                    BeautyShotUtil.ProcessPictureWithLevels(
                            input.getBytes(),
                            input.getWidth(),
                            input.getHeight(),
                            0,
                            task.getCameraType() == 0,
                            task.getBeautyLevels());
                }
                break;

                // Dehaze runs on the previous result buffer when present, otherwise the first
                // captured image, using its planes and strides and the task's dehaze level.
                // Rotation is used only for logging and the debug JPEG.
                case PROCESS_DEHAZE:{
                    PostProcessTask task = (PostProcessTask)msg.obj;
                    ImageBuffer input = null;
                    if (task.getResultImageBuffer() != null) {
                        input = task.getResultImageBuffer();
                    }else {
                        input = task.getImages().get(0);
                    }
                    CaptureResult inputMetadata = task.getCaptureResults().get(0);

                    int width = input.getWidth();
                    int height = input.getHeight();

                    int[] strides = input.getRowStride();
                    int captureOri = task.getRotation();

                    ByteBuffer[] inputData = input.getByteBuffers();
                    if(task.isDebugMode()){
                        YuvImage yuvImage = YuvUtils.getYuvImageFromByteBuffer(input.getByteBuffers(),input.getRowStride(),
                                width, height, 0, false);
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 90, os);
                        byte[] mByteData = os.toByteArray();
                        JpegData data2 = new JpegData(mByteData, width, height);
                        data2.addExifMessage(task.getTimestamp(), captureOri,
                                input.isMirror(), null, inputMetadata,
                                task.getMakerNote().build());
                        task.putDebugJpegMap(msg.what, data2);
                    }
                    int level = task.getDehazeLevel();
                    long ret = DehazeUtil.process(inputData, width, height, strides, level);
                    LogUtil.i(TAG, "PROCESS_DEHAZE: captureOri=" + captureOri + ", level=" + level + ", ret=" + ret);

                    // Level and return code are stored in the maker note: level 3 with return 0
                    // gives "DEHAZE:3,0".
                    task.getMakerNote().put("PROC", "DEHAZE" + ":"+ level + "," + ret);
                }
                break;

                // Facial restoration takes the same input choice as dehaze, plus face rectangles
                // in frame coordinates, and separate face and hair levels. The last argument is
                // true for camera type 1.
                case FACIAL_RESTORATION: {
                    PostProcessTask task = (PostProcessTask)msg.obj;
                    ImageBuffer input = null;
                    if (task.getResultImageBuffer() != null) {
                        input = task.getResultImageBuffer();
                    }else {
                        input = task.getImages().get(0);
                    }
                    CaptureResult inputMetadata = task.getCaptureResults().get(0);
                    Face[] originalFaces = inputMetadata.get(CaptureResult.STATISTICS_FACES);

                    int width = input.getWidth();
                    int height = input.getHeight();

                    int[] strides = input.getRowStride();
                    int captureOri = task.getRotation();
                    List<int[]> originalFacesRect = Utils.convertFaceRectToIntArrList(originalFaces, task.getSensorRect(), width, height, -1);
                    int[][] facesRect = new int[originalFacesRect.size()][4];
                    originalFacesRect.toArray(facesRect);

                    ByteBuffer[] inputData = input.getByteBuffers();
                    if(task.isDebugMode()){
                        YuvImage yuvImage = YuvUtils.getYuvImageFromByteBuffer(input.getByteBuffers(), input.getRowStride(),
                                width, height, 0, false);
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 90, os);
                        byte[] mByteData = os.toByteArray();
                        JpegData data2 = new JpegData(mByteData, width, height);
                        data2.addExifMessage(task.getTimestamp(), captureOri,
                                input.isMirror(), null, inputMetadata,
                                task.getMakerNote().build());

                        task.putDebugJpegMap(msg.what, data2);
                    }
                    int faceLevel = task.getFrtFaceLevel();
                    int hairLevel = task.getFrtHairLevel();
                    long ret = FacialRestorationUtil.process(inputData, width, height, strides, facesRect, facesRect.length, captureOri, faceLevel, hairLevel, task.getCameraType() == 1);
                    LogUtil.i(TAG, "FacialRestoration: captureOri=" + captureOri + ", faceLevel=" + faceLevel + ", hairLevel=" + hairLevel + ", ret=" + ret);
                    // For face level 50, hair level 30 and return 0, the maker note value is
                    // "FRT:F=50 H=30, ret=0".
                    task.getMakerNote().put("PROC", "FRT" + ":" + "F=" + faceLevel + " H=" + hairLevel + ", ret=" + ret);
                }
                break;

                case LIVE_PHOTO: {

                }
                break;

                case MOTION_CAPTURE:
                    break;
            }
        }

        /**
         * Variant of the outer runShot2See used by postTask. It creates the bitmap in Display P3
         * or sRGB to match the preview frame's colour space, and reports nothing back, so callers
         * send onProgress whether or not a frame arrived.
         */
        private void runShot2See(PostProcessTask task) {
            try {
                if (task.getThumb() == null || task.getThumbJpeg() == null) {
                    ImageBuffer image = task.getPreviewImages().poll(100, TimeUnit.MILLISECONDS);
                    if (image != null) {
                        Bitmap tmb = null;
                        JpegData jpeg = null;
                        if (image.getFormat() == ImageFormat.FLEX_RGBA_8888) {
                            // The bitmap is created mutable and tagged with the frame's colour
                            // space before the raw pixels are copied in, so the later JPEG
                            // compression has a colour space to work with.
                            boolean isColorSpaceP3 = image.isColorSpaceP3();
                            LogUtil.i(TAG, "runShot2See: createThumbFromByteBuffer isColorSpaceP3= " + isColorSpaceP3);
                            tmb = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888, true,
                                    ColorSpace.get(isColorSpaceP3 ? ColorSpace.Named.DISPLAY_P3 : ColorSpace.Named.SRGB));
                            ByteBuffer rgb = image.getByteBuffers()[0];
                            rgb.position(0);
                            tmb.copyPixelsFromBuffer(rgb);
                            float scale = image.getScale();
                            int rotation = image.getRotation();
                            if ((scale != 1.0f && scale > 0) || rotation != 0) {
                                Matrix m = new Matrix();
                                m.postRotate(rotation);
                                m.postScale(scale, scale);
                                tmb = Bitmap.createBitmap(tmb, 0, 0, tmb.getWidth(), tmb.getHeight(), m, true);
                            }
                            jpeg = BitmapUtils.compressJpeg(tmb, 95, 0);
                        }
                        LogUtil.d(TAG, "runShot2See");
                        task.setThumb(tmb, jpeg);
                    }
                }
            } catch (InterruptedException e) {
                LogUtil.e(TAG, "handleMessage: SHOT2SEE", e);
            }
        }

        /**
         * When the task has a SHOT2SEE step and legacy mode is off, the thumbnail is posted to the
         * task reference's handler. It can then appear before the heavy steps on this thread
         * finish. The POST_PROCESS message is queued in every case; without a reference, only the
         * thumbnail is skipped.
         */
        public void postTask(PostProcessTask postProcessTask) {
            if(postProcessTask.getSubTasks().contains(SHOT2SEE) && !ProductConfig.isLegacyV2SubMode) {
                if (postProcessTask.getReference() != null){
                    postProcessTask.getReference().getHandler().post(() -> {
                        LogUtil.d(TAG, "do shot2see in reference handler.");
                        runShot2See(postProcessTask);
                        postProcessTask.getPostProcessCallback().onProgress(postProcessTask, 0, 1);
                    });
                }
            }
            obtainMessage(POST_PROCESS, postProcessTask).sendToTarget();
        }

        /**
         * Delays both the thumbnail and the processing by the same amount. Unlike the other
         * overload, it schedules the thumbnail whatever ProductConfig.isLegacyV2SubMode says.
         */
        public void postTask(PostProcessTask postProcessTask, long delayMillis) {
            if(postProcessTask.getSubTasks().contains(SHOT2SEE)) {
                if (postProcessTask.getReference() != null){
                    postProcessTask.getReference().getHandler().postDelayed(() -> {
                        LogUtil.d(TAG, "do shot2see delay in reference handler.");
                        runShot2See(postProcessTask);
                        postProcessTask.getPostProcessCallback().onProgress(postProcessTask, 0, 1);
                    }, delayMillis);
                }
            }
            sendMessageDelayed(obtainMessage(POST_PROCESS, postProcessTask), delayMillis);
        }

        /**
         * Maps a capture rotation to a watermark rotation. For 90 and 270 the sign flips only when
         * mirror and flip-Y are both true: rotation 90 with mirror true and flip false gives -90,
         * and with both true gives 90. 180 stays 180, and 0 or any other value gives 0.
         */
        public static int convertWaterMarkRotate(int rotation, boolean isMirror, boolean isFlipY) {
            int ret = 0;
            switch (rotation) {
                case 0:
                    break;
                case 90:
                    ret = (isMirror && isFlipY) ? 90 : -90;
                    break;
                case 180:
                    ret = 180;
                    break;
                case 270:
                    ret = (isMirror && isFlipY) ? -90 : 90;
                    break;
            }
            return ret;
        }
    }
}
