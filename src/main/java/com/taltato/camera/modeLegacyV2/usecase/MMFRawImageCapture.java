/*
 * Captures a multi-frame burst, groups its images and capture results into post-processing tasks,
 * and fuses each complete group off the capture thread into one YUV or JPEG picture.
 * captureBurstMMF makes tasks from the requests and wraps the caller's callback, forwarding at
 * most one each of the completed, failed, aborted and buffer-lost events. It feeds every image and
 * result into the first unfinished task and posts a task once it is ready. asyncMMFProcess orders
 * frames by sharpness, runs the offline processor and queues the output through a static
 * ImageWriter into a static ImageReader whose listener hands it to the caller. A static counter
 * tracks posted, unfinished tasks.
 */
package com.taltato.camera.modeLegacyV2.usecase;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.ImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.glcontext.glrender.CaptureCallback;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.yuvutils.YuvUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class MMFRawImageCapture extends RawImageCapture {
    private static final String TAG = "MMFRawImageCapture";

    /**
     * Default frame count when the result gives none, and the frame count passed to the offline
     * processor for any run with more than one input.
     */
    private static final int MAX_MMF_REQUEST_IMAGE_NUM = 6;
    /**
     * Capacity of the offline YUV reader and writer; asyncMMFProcess also stops gathering inputs
     * once it holds more than this many.
     */
    private static final int MAX_OFFLINE_YUV_IMAGE_NUM = 8;
    /**
     * Capacity of the offline JPEG reader and writer, and the output count the software-JPEG
     * branch of asyncMMFProcess requires.
     */
    private static final int MAX_OFFLINE_JPEG_IMAGE_NUM = 1;
    private static final boolean USE_YUV_JPEG_OFFLINE = true;
    private static final boolean USE_JPEG_OFFLINE = false;
    /**
     * Count of tasks posted for offline processing and not yet finished, shared by all instances;
     * it is raised before each post and lowered once by every exit of asyncMMFProcess.
     */
    private static final AtomicInteger sMMFProcessCount = new AtomicInteger();

    /**
     * Static, so one reader and writer pair per format serves every instance; each dequeued image
     * raises its reader's reference count, and the delivery listener or the failure path lowers it
     * again.
     */
    private static ImageReaderReference mYuvImageReaderReference = null;
    private static ImageReaderReference mJpegImageReaderReference = null;

    private static ImageWriter mOfflineYuvImageWriter = null;
    private static ImageWriter mOfflineJpegImageWriter = null;
    /**
     * Guards OfflinePostProc.unInit so one instance triggers it at most once.
     */
    private boolean mReleased = false;

    public MMFRawImageCapture(IModuleReference refer,
                              IModuleRequester requester,
                              int format,
                              int maxImageNum) {
        // The base class gets four times the requested capacity, e.g. maxImageNum 2 gives 8.
        super(refer, requester, format, maxImageNum*4);
    }

    @Override
    public boolean captureBurstMMF(List<CaptureRequest> requests,
                                   CameraCaptureSession.CaptureCallback captureCallback,
                                   ImageCapture.OnImageAvailableListener imageAvailableListener,
                                   OneShotPreviewFrameListener osPrevFrameListener,
                                   int captureFmt, Handler captureHandler){
        // Without offline support the burst goes straight to the base class with the caller's
        // callback and listener unwrapped.
        if (!ProductConfig.isSupportMMFOffline) {
            return super.captureBurstEx(requests, captureCallback, imageAvailableListener,
                    osPrevFrameListener, captureHandler);
        }
        final long timeStamp = System.currentTimeMillis();
        // Only a warning: the burst still proceeds when three or more offline jobs are pending.
        if (sMMFProcessCount.get() >= 3) {
            LogUtil.w(TAG, "mmf offline reached max post process counts");
        }
        LogUtil.i(TAG, "requests size:" + requests.size());
        // One id shared by every task of this burst.
        final String batchID = UUID.randomUUID().toString();
        final int filterID = mRequester.getFilterId();
        final List<PostProcessTask> tasks = new ArrayList<>();
        // Once-only flags per forwarded event: 0 completed, 1 failed, 2 aborted, 3 buffer lost.
        // Flag 1 also makes later images close at once and triggers the salvage pass at sequence
        // end.
        final boolean[] resultCb = new boolean[4];
        // Settings are read once here, so processing uses the mirror, orientation and camera in
        // effect at capture time even if they change before the task runs.
        final boolean isMirror = mReference.getSettingProxy().isMirror();
        final int captureOrientation = mRequester.getCaptureOrientation();
        final int cameraId = mRequester.getCameraId();
        // Set at sequence end; images arriving after it are closed instead of added to a task.
        final boolean[] sequenceCompletedFlag = new boolean[1];
        for (CaptureRequest request : requests) {
            try{
                // An MMF request adds a task only when it is the last of its group, with sequence
                // id equal to total, so a group of 6 from BuilderList yields one task expecting 6
                // frames. Any other request gets its own single-frame task. A request whose keys
                // throw is logged and adds no task.
                Object mmfEnable = request.get(SettingCharacteristics.NT_RAW_MMF_ENABLE);
                if (mmfEnable != null && ((int)mmfEnable) == 1) {
                    int sId = request.get(SettingCharacteristics.NT_SEQUENCE_ID).intValue();
                    int totalNum = request.get(SettingCharacteristics.NT_TOTAL_NUM).intValue();
                    LogUtil.i(TAG, "sid:" + sId + ", total num:" + totalNum);
                    if (sId == totalNum) {
                        PostProcessTask task = new PostProcessTask(mReference, batchID, 0,
                                false, filterID, totalNum, totalNum);
                        tasks.add(task);
                    }
                } else {
                    LogUtil.w(TAG, "MMF + normal capture is prohibited for temporarily.");
                    PostProcessTask task = new PostProcessTask(mReference, batchID, 0,
                            false, filterID, 1, 1);
                    tasks.add(task);
                }
            }catch (Exception e){
                LogUtil.e(TAG, "e = "+e);
            }
        }

        // The wrapped callback and the image listener both feed addImageMetaToProcessTasks; the
        // call that makes a task ready is the one that counts and posts it.
        return super.captureBurstEx(requests,
                new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session,
                                                   CaptureRequest request,
                                                   TotalCaptureResult result) {
                        // Only the first completed result is forwarded to the caller, but every
                        // result is still stored in a task.
                        if (!resultCb[0]){
                            resultCb[0] = true;
                            LogUtil.i(TAG,"captureCallback.onCaptureCompleted");
                            captureCallback.onCaptureCompleted(session, request, result);
                        }
                        // Results carry no image, so a null reference is passed.
                        final PostProcessTask task = addImageMetaToProcessTasks(tasks,
                                                                                null,
                                                                                result);
                        if (null != task && task.isDataReady()) {
                            LogUtil.i(TAG, "raw capture time = " + (System.currentTimeMillis() - timeStamp));
                            sMMFProcessCount.incrementAndGet();
                            CapturePostProcessingCenter.getInstance().post(() -> asyncMMFProcess(
                                    task, imageAvailableListener, captureFmt, timeStamp, isMirror, captureOrientation, cameraId), true);
                        }
                    }

                    @Override
                    public void onCaptureFailed(CameraCaptureSession session,
                                                CaptureRequest request,
                                                CaptureFailure failure) {
                        super.onCaptureFailed(session, request, failure);
                        LogUtil.w(TAG, "onCaptureFailed");
                        // Only the first failure is forwarded; the flag stays set so later images
                        // are closed and sequence completion tries to salvage partial tasks.
                        if (!resultCb[1]){
                            resultCb[1] = true;
                            captureCallback.onCaptureFailed(session, request, failure);
                        }
                    }

                    @Override
                    public void onCaptureSequenceAborted(CameraCaptureSession session,
                                                         int sequenceId) {
                        super.onCaptureSequenceAborted(session, sequenceId);
                        LogUtil.w(TAG, "onCaptureSequenceAborted:" + sequenceId);
                        // On the first abort the images of unready tasks are closed before the
                        // caller is told.
                        if (!resultCb[2]){
                            resultCb[2] = true;
                            DumpImageMetaByProcessTasks(tasks);
                            captureCallback.onCaptureSequenceAborted(session, sequenceId);
                        }
                    }

                    @Override
                    public void onCaptureSequenceCompleted(CameraCaptureSession session,
                                                           int sequenceId, long frameNumber) {
                        super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
                        // After a failure, unready tasks with at least one image and one result
                        // are processed anyway. If any unready task lacks either, none is posted,
                        // all partial images are closed and the caller is told the capture failed.
                        if (resultCb[1])  {
                            boolean result = saveCaptureFailedRawToJpgImage(tasks, imageAvailableListener, timeStamp,
                                    captureFmt, isMirror, captureOrientation, cameraId);
                            if (!result) {
                                DumpImageMetaByProcessTasks(tasks);
                                if (captureCallback instanceof CaptureCallback) {
                                    ((CaptureCallback) captureCallback).updateCaptureFailed();
                                }
                            }
                        }
                        // Set after the salvage pass, so images arriving later are closed rather
                        // than added to tasks.
                        sequenceCompletedFlag[0] = true;
                    }

                    @Override
                    public void onCaptureBufferLost(CameraCaptureSession session,
                                                    CaptureRequest request,
                                                    Surface target, long frameNumber) {
                        LogUtil.w(TAG,"onCaptureBufferLost:"+frameNumber);
                        super.onCaptureBufferLost(session, request, target, frameNumber);
                        if (!resultCb[3]){
                            resultCb[3] = true;
                            captureCallback.onCaptureBufferLost(session, request, target, frameNumber);
                        }
                    }
                },
                (reader, orientation) -> {
                            // An image is closed at once after a failure or after the sequence has
                            // completed; otherwise it joins the first unready task.
                            ImageReaderReference.ImageReference ref = reader.acquireNextImage();
                            if (null != ref) {
                                if (sequenceCompletedFlag[0] || resultCb[1]) {
                                    ref.close();
                                } else {
                                    PostProcessTask task = addImageMetaToProcessTasks(tasks, ref, null);
                                    if (null != task && task.isDataReady()) {
                                        LogUtil.i(TAG, "raw capture time = " + (System.currentTimeMillis() - timeStamp));
                                        sMMFProcessCount.incrementAndGet();
                                        CapturePostProcessingCenter.getInstance().post(() -> asyncMMFProcess(task, imageAvailableListener, captureFmt,
                                                timeStamp, isMirror, captureOrientation, cameraId), true);
                                    }
                                }
                            } else {
                                LogUtil.w(TAG, "image is null");
                            }
                        },
                osPrevFrameListener, captureHandler);

    }

    /**
     * Tasks that are already ready are skipped because they were posted when they completed.
     * Returns false, posting nothing, when any unready task lacks images or results.
     */
    private boolean saveCaptureFailedRawToJpgImage(List<PostProcessTask> tasks,
                                                   final ImageCapture.OnImageAvailableListener imageAvailableListener,
                                                   long timeStamp,
                                                   int captureFmt,
                                                   final boolean isMirror,
                                                   final int captureOrientation,
                                                   final int cameraId) {
        LogUtil.i(TAG, "saveCaptureFailedRawToJpgImage: captureFmt = " + captureFmt + ", tasks = " + tasks.size());
        // The first pass only checks, so nothing is posted unless every unready task has at least
        // one image and one result.
        for (PostProcessTask task : tasks) {
            if (!task.isDataReady() && (task.getImages().size() == 0 || task.getCaptureResults().size() == 0)) {
                return false;
            }
        }
        for (PostProcessTask task : tasks) {
            if (!task.isDataReady()) {
                List<ImageBuffer> images = task.getImages();
                List<CaptureResult> captureResults = task.getCaptureResults();
                if (images.size() > 0 && captureResults.size() > 0) {
                    // Each salvaged task is counted and posted like a completed one, with whatever
                    // images and results it holds.
                    sMMFProcessCount.incrementAndGet();
                    CapturePostProcessingCenter.getInstance().post(() -> asyncMMFProcess(task, imageAvailableListener, captureFmt,
                            timeStamp, isMirror, captureOrientation, cameraId), true);
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void release() {
        super.release();
        // unInit is posted to the post-processing center rather than run here; mReleased stops a
        // second release of the same instance from repeating it.
        CapturePostProcessingCenter.getInstance().post(() -> {
            if (!mReleased) {
                OfflinePostProc.unInit();
                mReleased = true;
            }
        });
    }

    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> outputs,
                                                           SurfaceTexture previewSurfaceTexture, Size videoSize, CaptureRequest.Builder builder, String cameraIdCurrent) {
        return super.configOutputStream(outputs, previewSurfaceTexture, videoSize, builder, cameraIdCurrent);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> outputs,
                                                           SurfaceTexture previewSurfaceTexture, Size videoSize, CaptureRequest.Builder builder) {
        return super.configOutputStream(outputs, previewSurfaceTexture, videoSize, builder);
    }

    /**
     * Number of offline jobs posted and not yet finished, across all instances.
     */
    public static int getMMFOfflineCount() {
        return sMMFProcessCount.get();
    }

    /**
     * Appends the requests for one shot to requestList: a group of MMF frames when supported, else
     * one normal frame.
     */
    public static void BuilderList(CaptureRequest.Builder captureRequestBuilder,
                                   CaptureResult result,
                                   List<CaptureRequest> requestList) {
        // Size before appending, compared below to tell whether anything was added; the list may
        // already hold entries.
        int lastSize = requestList.size();
        int masterCameraId = SettingCharacteristics.getRecommendMasterCameraId(result);
        int num = MAX_MMF_REQUEST_IMAGE_NUM;
        // MMF is tried only with offline support and a recommended master camera id of 0 or 2.
        if (ProductConfig.isSupportMMFOffline && (masterCameraId == 0 ||
                2 == masterCameraId)) {
            try {
                // A missing key makes intValue throw, and the catch falls back to 6 frames.
                num = result.get(SettingCharacteristics.NT_RAW_MMF_NUM_RESULT).intValue();
                LogUtil.i(TAG, "NT_RAW_MMF_NUM_RESULT:" + num);
            } catch (Exception e) {
                num = MAX_MMF_REQUEST_IMAGE_NUM;
            }
            if (isMMFRequest(captureRequestBuilder, result)) {
                try {
                    captureRequestBuilder.set(SettingCharacteristics.NT_RAW_MMF_ENABLE, 1);
                    // Each frame gets sequence id i+1 and the shared total, e.g. num 4 yields ids
                    // 1, 2, 3, 4 with total 4; night scene and raw HDR are switched off on every
                    // frame.
                    for (int i = 0; i < num; i++) {
                        captureRequestBuilder.set(SettingCharacteristics.NT_SEQUENCE_ID, i + 1);
                        captureRequestBuilder.set(SettingCharacteristics.NT_TOTAL_NUM, num);
                        captureRequestBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
                        captureRequestBuilder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0);
                        requestList.add(captureRequestBuilder.build());
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "MMF BuilderList e = ", e);
                }
            }
        }
        // Fallback: one normal frame with MMF, night scene and raw HDR off, also taken when num is
        // zero or negative.
        if (requestList.size() == lastSize) {
            LogUtil.w(TAG, "not MMF request");
            captureRequestBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
            captureRequestBuilder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0);
            captureRequestBuilder.set(SettingCharacteristics.NT_RAW_MMF_ENABLE, 0);
            requestList.add(captureRequestBuilder.build());
        }
    }

    public static boolean isMMFRequest(CaptureRequest.Builder captureRequestBuilder,
                                         CaptureResult result) {
        int masterCameraId = SettingCharacteristics.getRecommendMasterCameraId(result);
        // True only when the builder's custom noise-reduction value is 1 and the master camera is
        // 0 or 2; a builder without that key makes byteValue throw.
        return (captureRequestBuilder.get(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION).byteValue() == 1 &&
                (masterCameraId == 0 ||
                        2 == masterCameraId));
    }

    /**
     * Adds the given result and/or image to the first task that is not yet ready and returns that
     * task, or null when every task is ready, so tasks fill strictly in list order.
     */
    private PostProcessTask addImageMetaToProcessTasks(List<PostProcessTask> tasks,
                                                       ImageReaderReference.ImageReference ref,
                                                       TotalCaptureResult result){
        PostProcessTask task = null;
        for(PostProcessTask tmp : tasks){
            if(!tmp.isDataReady()){
                task = tmp;
                if (null != result) {
                    task.addCaptureResults(result);
                }
                if(null != ref){
                    // The image is wrapped in an ImageBuffer held by the task and closed when the
                    // task is processed or dropped.
                    task.addImage(new ImageBuffer(ref));
                }
                break;
            }
        }
        return task;
    }

    /**
     * Logs image and result counts per task and closes the images of every unready task; ready
     * tasks keep theirs because they have already been posted.
     */
    private void DumpImageMetaByProcessTasks(List<PostProcessTask> tasks){
        LogUtil.i(TAG,"called by:" + LogUtil.getStackTraceString());
        int i = 0;
        for(PostProcessTask task : tasks){
            LogUtil.i(TAG,"i:" + i +
                    "image size:" + task.getImages().size() +
                    "result size:" + task.getCaptureResults().size());
            if(!task.isDataReady()){
                task.getImages().forEach(
                        imageBuffer -> {
                            imageBuffer.close();
                        }
                );
                LogUtil.e(TAG, "DumpImageMetaByProcessTasks: close++++++++++++");
            }
            i++;
        }
    }

    /**
     * Runs on the post-processing center for one ready or salvaged task, and every exit lowers
     * sMMFProcessCount exactly once.
     */
    private void asyncMMFProcess(final PostProcessTask task,
                                 final ImageCapture.OnImageAvailableListener imageAvailableListener,
                                 final int captureFmt,
                                 final long timeStamp,
                                 final boolean isMirror,
                                 final int captureOrientation,
                                 final int cameraId){
        ArrayList<Image> inputImages = new ArrayList<>();
        ArrayList<Image> outputImages = new ArrayList<>();
        ArrayList<TotalCaptureResult> inputResults = new ArrayList<>();
        List<CaptureResult> captureResults = task.getCaptureResults();
        // Without results the images are closed and the count lowered without processing.
        if (captureResults == null || captureResults.size() == 0) {
            releaseMMFTask(task);
            return;
        }
        // sharpest frames first
        captureResults.sort((ele1, ele2) -> {
            // A missing sharpness value makes compareTo throw, and the pair is then treated as
            // equal.
            Float mmfSharp1;
            try {
                mmfSharp1 = ele1.get(SettingCharacteristics.NT_RAW_MMF_SHARPNESS_RESULT);
                Float mmfSharp2 =  ele2.get(SettingCharacteristics.NT_RAW_MMF_SHARPNESS_RESULT);
                return mmfSharp2.compareTo(mmfSharp1);
            } catch (Exception e) {
                return 0;
            }
        });
        final List<ImageBuffer> images = task.getImages();
        if (images == null || images.size() == 0) {
            releaseMMFTask(task);
            return;
        }
        // Each result, in sharpness order, takes the first image with the same sensor timestamp; a
        // result without a match adds nothing, so inputs and results stay paired by index.
        for (CaptureResult result : captureResults) {
            LogUtil.i(TAG, "sorted sharpness:" +
                    result.get(SettingCharacteristics.NT_RAW_MMF_SHARPNESS_RESULT) +
                    ", image timestamp:" +
                    result.get(CaptureResult.SENSOR_TIMESTAMP));
            for (ImageBuffer imageBuffer : images) {
                if (null == imageBuffer ||
                        result.get(CaptureResult.SENSOR_TIMESTAMP).longValue() != imageBuffer.getTimestamp()) {
                    continue;
                }
                ImageReaderReference.ImageReference imageRef = imageBuffer.getImageRef();
                if (null != imageRef) {
                    inputImages.add(imageRef.get());
                    inputResults.add((TotalCaptureResult) result);
                }
                break;
            }
            // Checked after each result, so gathering stops once more than eight inputs are held.
            if (inputImages.size() > MAX_OFFLINE_YUV_IMAGE_NUM) {
                break;
            }
        }
        if (inputImages.size() <= 0) {
            LogUtil.w(TAG, "inputImages size is 0, don't do MMF process");
            releaseMMFTask(task);
            return;
        }
        // The crop comes from the sharpest paired frame's request, and each edge is doubled, e.g.
        // (100, 50, 4100, 3050) becomes (200, 100, 8200, 6100).
        Rect cropRegion =  inputResults.get(0).getRequest().get(CaptureRequest.SCALER_CROP_REGION);
        cropRegion.left = 2 * cropRegion.left;
        cropRegion.top = 2 * cropRegion.top;
        cropRegion.right = 2 * cropRegion.right;
        cropRegion.bottom = 2 * cropRegion.bottom;
        // Parameters for the offline processor: the camera id under the night offline key, the
        // doubled crop and a release flag set to false.
        HashMap mapRequest = new HashMap<>();
        mapRequest.put(SettingCharacteristics.NT_NIGHT_OFFLINE_REQUEST_KEY, cameraId);
        mapRequest.put(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        mapRequest.put("mmf_offline_release", false);
        LogUtil.i(TAG, "inputImages size:" + inputImages.size() +
                ", resultList size:" + inputResults.size() +
                ", cameraID:" + cameraId);
        // The YUV output matches the configured picture size; the static writer is rebuilt if that
        // size changed.
        int outWidth  = getPictureSize().getWidth();
        int outHeight = getPictureSize().getHeight();
        LogUtil.i(TAG, "doProcessOffline outWidth = " + outWidth +
                ", outHeight = " + outHeight);
        Image yuvOutImage = dequeueYuvInputImage(outWidth, outHeight);
        outputImages.add(yuvOutImage);
        // For JPEG, a second output image is dequeued, so outputImages
        // holds the YUV image and a JPEG image.
        if (ImageFormat.JPEG == captureFmt) {
            outputImages.add(dequeueJpegInputImage(yuvOutImage.getWidth(), yuvOutImage.getHeight()));
        }
        long spendTimeStamp = System.currentTimeMillis();
        // The frame count is 1 for a single input, otherwise MAX_MMF_REQUEST_IMAGE_NUM (6) however
        // many inputs were gathered. On failure the outputs are released and nothing is delivered.
        if (!OfflinePostProc.doProcessOffline(inputImages, outputImages, inputResults, inputImages.size() == 1 ?
                1 : MAX_MMF_REQUEST_IMAGE_NUM, mapRequest)){
            LogUtil.e(TAG, "mmf offline process failed");
            for (Image image : outputImages) {
                image.close();
            }
            // Each dequeue raised its reader's count, so the failure path lowers the YUV count
            // and, for JPEG, the JPEG count once each.
            mYuvImageReaderReference.decrement();
            if (ImageFormat.JPEG == captureFmt) {
                mJpegImageReaderReference.decrement();
            }
            task.getImages().forEach(imageBuffer -> imageBuffer.close());
            for (Image image : inputImages) {
                image.close();
            }
            sMMFProcessCount.decrementAndGet();
            return;
        }
        LogUtil.i(TAG, "mmf yuv capture time = " + (System.currentTimeMillis() - timeStamp)
                + ", mmf spend time = " + (System.currentTimeMillis() - spendTimeStamp));
        // The listener hands the shared reader reference to the
        // caller and then drops the count taken at dequeue.
        if (USE_YUV_JPEG_OFFLINE && ImageFormat.YUV_420_888 == captureFmt) {
            mYuvImageReaderReference.get().setOnImageAvailableListener(imageReader -> {
                imageAvailableListener.onImageAvailable(mYuvImageReaderReference, 0);
                mYuvImageReaderReference.decrement();
            }, CapturePostProcessingCenter.getInstance().getCallbackHandler());

            // Queuing sends the fused image to the static YUV reader, whose listener then fires;
            // clearing outputImages keeps the close loop below from touching the queued image.
            mOfflineYuvImageWriter.queueInputImage(yuvOutImage);
            outputImages.clear();
        } else if (USE_YUV_JPEG_OFFLINE && ImageFormat.JPEG == captureFmt && outputImages.size() == MAX_OFFLINE_JPEG_IMAGE_NUM) {
            // Encodes the fused YUV in software: it is rotated by the capture orientation and
            // mirrored as set, compressed from NV21, and given EXIF from the sharpest result and
            // the current location.
            List<Image> yuvImages = new ArrayList<>();
            List<Image> outImages = new ArrayList<>();
            List<TotalCaptureResult> results = new ArrayList<>();
            results.add((TotalCaptureResult) captureResults.get(0));
            yuvImages.add(yuvOutImage);
            final long spendJpegTimeStamp = System.currentTimeMillis();
            final Image jpegImage = dequeueJpegInputImage(yuvOutImage.getWidth(), yuvOutImage.getHeight());
            jpegImage.setTimestamp(yuvOutImage.getTimestamp());
            outImages.add(jpegImage);
            YuvImage yuvImage = YuvUtils.convImageToYuvImage(-1, yuvOutImage, captureOrientation, isMirror);
            byte[] jpegData = SubModeUtil.nv21ToJpeg(yuvImage.getYuvData(), yuvImage.getWidth(), yuvImage.getHeight());
            // The JPEG timestamp is the YUV timestamp divided by 1000, e.g. 5,000,000 becomes
            // 5,000.
            JpegData processData = new JpegData(jpegData,(yuvOutImage.getTimestamp()/1000),
                    yuvImage.getWidth(),
                    yuvImage.getHeight());
            processData.addExifMessage(jpegImage.getTimestamp(),
                    0,
                    mReference.getSettingProxy().getCurLocation(),
                    results.get(0));
            // The encoded bytes are written into plane 0 of a fresh JPEG image, which is then
            // queued to the JPEG reader.
            jpegImage.getPlanes()[0].getBuffer().put(processData.getBytes());
            // This branch reports the encoded length to the listener, whereas the other JPEG
            // branch reports 0.
            final int jpegSize = processData.getBytes().length;
            mJpegImageReaderReference.get().setOnImageAvailableListener(imageReader -> {
                LogUtil.i(TAG, "mmf jpeg capture time = " + (System.currentTimeMillis() - timeStamp)
                        + ", jpeg spend time = " + (System.currentTimeMillis() - spendJpegTimeStamp));
                imageAvailableListener.onImageAvailable(mJpegImageReaderReference, jpegSize);
                mJpegImageReaderReference.decrement();
            }, CapturePostProcessingCenter.getInstance().getCallbackHandler());
            mOfflineJpegImageWriter.queueInputImage(jpegImage);
            yuvImages.clear();
            outImages.clear();
            results.clear();
        } else if (ImageFormat.JPEG == captureFmt && outputImages.size() == 2) {
            // The offline processor already wrote the JPEG output, so it is queued as is.
            mJpegImageReaderReference.get().setOnImageAvailableListener(imageReader -> {
                LogUtil.i(TAG, "mmf jpeg capture time = " + (System.currentTimeMillis() - timeStamp)
                        + ", jpeg spend time = " + (System.currentTimeMillis() - spendTimeStamp));
                imageAvailableListener.onImageAvailable(mJpegImageReaderReference, 0);
                mJpegImageReaderReference.decrement();
            }, CapturePostProcessingCenter.getInstance().getCallbackHandler());
            mOfflineJpegImageWriter.queueInputImage(outputImages.get(1));
        }
        // Closes any outputs still in the list; after the YUV branch the list is empty.
        for(Image image :   outputImages){
            if(null != image){
                image.close();
            }
        }
        // The YUV output is not queued in JPEG format, so its count is dropped here.
        if (ImageFormat.JPEG == captureFmt) {
            mYuvImageReaderReference.decrement();
        }
        // The task's buffers and the raw input images are closed, then the count is lowered to
        // finish the job.
        task.getImages().forEach(
                imageBuffer -> {
                    imageBuffer.close();
                }
        );

        for(Image image : inputImages){
            image.close();
        }
        inputImages.clear();
        sMMFProcessCount.decrementAndGet();
    }

    /**
     * Drops a task that cannot be processed: closes its buffers and lowers the pending count
     * raised when it was posted.
     */
    private void releaseMMFTask(PostProcessTask task) {
        List<ImageBuffer> images = task.getImages();
        if (images != null) {
            images.forEach(imageBuffer -> imageBuffer.close());
        }
        sMMFProcessCount.decrementAndGet();
    }

    /**
     * Returns a writable YUV image that, once queued, appears on the static YUV reader. The pair
     * is rebuilt when missing, when its count has fallen to zero or below, or when the size
     * differs, and the old reference is lowered first. Each call raises the count once, which the
     * caller must balance.
     */
    private Image dequeueYuvInputImage(int width, int height) {
        if (mYuvImageReaderReference == null ||
                mYuvImageReaderReference.getReferenceCount() <= 0 ||
                width != mYuvImageReaderReference.get().getWidth() ||
                height != mYuvImageReaderReference.get().getHeight()) {
            if (mYuvImageReaderReference != null) {
                LogUtil.i(TAG, "realloc mYuvImageReaderReference");
                mYuvImageReaderReference.decrement();
            }
            mYuvImageReaderReference =
                    new ImageReaderReference(ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, MAX_OFFLINE_YUV_IMAGE_NUM));
            LogUtil.i(TAG, "dequeueYuvInputImage init");
            if (null != mOfflineYuvImageWriter) {
                mOfflineYuvImageWriter.close();
            }
            // The writer feeds the reader's surface with the same capacity of eight.
            mOfflineYuvImageWriter = ImageWriter.newInstance(mYuvImageReaderReference.get().getSurface(), MAX_OFFLINE_YUV_IMAGE_NUM, ImageFormat.YUV_420_888);
        }
        mYuvImageReaderReference.increment();
        return mOfflineYuvImageWriter.dequeueInputImage();
    }

    /**
     * Works like the YUV version, but for a JPEG pair with room for one image.
     */
    private Image dequeueJpegInputImage(int width, int height){
        if (mJpegImageReaderReference == null ||
                (mJpegImageReaderReference.getReferenceCount() <= 0) ||
                (width != mJpegImageReaderReference.get().getWidth()) ||
                (height != mJpegImageReaderReference.get().getHeight())) {
            if (null != mJpegImageReaderReference) {
                LogUtil.i(TAG, "realloc mJpegImageReaderReference");
                mJpegImageReaderReference.decrement();
            }
            // Uses the ImageReader overload that also takes a usage flag.
            mJpegImageReaderReference = new ImageReaderReference(ImageReader.newInstance(width, height,
                    ImageFormat.JPEG, MAX_OFFLINE_JPEG_IMAGE_NUM, 2L));

            LogUtil.i(TAG, "dequeueJpegInputImage init");
            if (null != mOfflineJpegImageWriter) {
                mOfflineJpegImageWriter.close();
            }
            // hidden ImageWriter.newInstance overload, reached by reflection
            Method writerMethod = ApiHelper.getMethod("android.media.ImageWriter","newInstance",
                    Surface.class, int.class, int.class, int.class, int.class);
            writerMethod.setAccessible(true);
            // Arguments for the hidden overload: the reader's surface, capacity 1, JPEG format,
            // width times height (e.g. 4000 x 3000 gives 12,000,000), and 1.
            Object[] objectsWriter = new Object[] {
                    mJpegImageReaderReference.get().getSurface(),
                    MAX_OFFLINE_JPEG_IMAGE_NUM,
                    ImageFormat.JPEG,
                    mJpegImageReaderReference.get().getWidth() *  mJpegImageReaderReference.get().getHeight(),
                    1
            };
            mOfflineJpegImageWriter =  (ImageWriter) ApiHelper.invokeMethod(writerMethod, ImageWriter.class, objectsWriter);
        }
        // Raised on every call, including right after a rebuild, and lowered by the delivery
        // listener or the failure path.
        mJpegImageReaderReference.increment();
        return mOfflineJpegImageWriter.dequeueInputImage();
    }

}
