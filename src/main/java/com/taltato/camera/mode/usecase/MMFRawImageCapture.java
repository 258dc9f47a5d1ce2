/*
 * Captures a burst for multi-frame raw processing and turns its frames into one output picture
 * away from the camera callbacks. BuilderList builds the burst requests, tagging each with a
 * sequence id and a total, and captureBurstMMF gathers the returned results and images into
 * PostProcessTask objects, one per burst. When a task holds its full data, asyncMMFProcess runs on
 * the shared post-processing center, sorts frames by sharpness, runs OfflinePostProc and hands the
 * output back through a static ImageWriter/ImageReader pair whose reader is reference counted.
 * After a capture failure, saveCaptureFailedRawToJpgImage tries to process the first frame of each
 * incomplete task on its own.
 */
package com.taltato.camera.mode.usecase;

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
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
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
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class MMFRawImageCapture extends RawImageCapture {

    private static final String TAG = "MMFRawImageCapture";
    /**
     * Frame count used by BuilderList when the result does not report one; also the base for the
     * YUV reader depth below.
     */
    private static final int MAX_MMF_REQUEST_IMAGE_NUM = 6;
    /**
     * Depth of the shared YUV reader and writer, 6 + 2 = 8; asyncMMFProcess also stops collecting
     * inputs once it holds more than this.
     */
    private static final int MAX_OFFLINE_YUV_IMAGE_NUM = MAX_MMF_REQUEST_IMAGE_NUM + 2;
    /**
     * The JPEG reader and writer are created to hold one image at a time.
     */
    private static final int MAX_OFFLINE_JPEG_IMAGE_NUM = 1;
    /**
     * When true, asyncMMFProcess takes the software JPEG-encode branch for JPEG captures.
     */
    private static final boolean USE_JPEG_OFFLINE = false;
    private static final boolean USE_YUV_JPEG_OFFLINE = true;
    /**
     * Guards OfflinePostProc.unInit so that release triggers it at most once per instance.
     */
    private boolean mReleased;
    /**
     * Counts processing jobs posted but not yet finished; incremented when a task becomes ready
     * and decremented at every exit of asyncMMFProcess.
     */
    private static final AtomicInteger sMMFProcessCount = new AtomicInteger();
    /**
     * Static, so one YUV reader is shared by all instances; each dequeued input image adds one
     * reference and each delivered or dropped output removes one, and dequeueYuvInputImage
     * rebuilds the reader when the count reaches zero or the size changes.
     */
    private static ImageReaderReference mYuvImageReaderReference;
    /**
     * Writes into the surface of the current YUV reader and is replaced whenever that reader is
     * rebuilt.
     */
    private static ImageWriter mOfflineYuvImageWriter;

    /**
     * Same scheme as the YUV pair, used for JPEG output.
     */
    private static ImageReaderReference mJpegImageReaderReference;
    private static ImageWriter mOfflineJpegImageWriter;

    public MMFRawImageCapture(IModuleReference reference, IModuleRequester requester, int inputRequestID, int outputCaptureID) {
        super(reference, requester, inputRequestID, outputCaptureID);
    }

    public MMFRawImageCapture(IModuleReference reference, IModuleRequester requester, int inputRequestID, int outputCaptureID, boolean log) {
        super(reference,requester, inputRequestID, outputCaptureID, log);
    }

    /**
     * Wraps the caller's callback and image listener so that results and frames are gathered into
     * tasks; the caller sees each kind of callback only once, while the full set of frames goes to
     * offline processing. Returns what captureBurstEx returns.
     */
    @Override
    public boolean captureBurstMMF(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback captureCallback,
                                   ImageCapture.OnImageAvailableListener imageAvailableListener,
                                   OneShotPreviewFrameListener previewFrameListener,
                                   int captureFmt, Handler handler) {
        // Without offline support the burst is passed through unchanged with the caller's own
        // callbacks.
        if (!ProductConfig.isSupportMMFOffline) {
            return super.captureBurstEx(requests, captureCallback, imageAvailableListener, previewFrameListener, handler);
        }
        long timeStamp = System.currentTimeMillis();
        // This limit only logs a warning; the capture still proceeds.
        if (sMMFProcessCount.get() >= 3) {
            LogUtil.w(TAG, "mmf offline reached max post process counts");
        }
        LogUtil.i(TAG, "requests size:" + requests.size());
        // One id is shared by all tasks created for this burst.
        final String uuid = UUID.randomUUID().toString();
        int filterId = mRequester.getFilterId();
        List<PostProcessTask> tasks = new ArrayList<>();
        // One flag per forwarded callback kind: 0 completed, 1 failed, 2 aborted, 3 buffer lost.
        final boolean[] doneFlags = new boolean[4];
        // Mirror and orientation are read now so that later processing uses the values in force at
        // capture time.
        final boolean isMirror = mReference.getSettingProxy().isMirror();
        final int orientation = mRequester.getCaptureOrientation();
        for (CaptureRequest request : requests) {
            try {
                // Requests built by BuilderList carry these keys; a burst of N frames yields one
                // task sized N, created at the request whose sequence id equals the total, e.g.
                // ids 1 to 4 with total 4 give one task at id 4.
                Object result = request.get(SettingCharacteristics.NT_RAW_MMF_ENABLE);
                if (result != null && ((Integer) result) == 1) {
                    int sequenceId = request.get(SettingCharacteristics.NT_SEQUENCE_ID);
                    int total = request.get(SettingCharacteristics.NT_TOTAL_NUM);
                    LogUtil.i(TAG, "sid:" + sequenceId + ", total num:"
                            + total);
                    if (sequenceId == total) {
                        tasks.add(new PostProcessTask(mReference, uuid, 0, false, filterId, total, total));
                    }
                } else {
                    // A request without MMF enabled gets its own one-frame task.
                    LogUtil.w(TAG, "MMF + normal capture is prohibited for temporarily.");
                    tasks.add(new PostProcessTask(mReference, uuid, 0, false, filterId, 1, 1));
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "e = " + e);
            }
        }
        CameraCaptureSession.CaptureCallback intercepted = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                // Only the first completion is forwarded to the caller; later results are consumed
                // here.
                if (!doneFlags[0]) {
                    doneFlags[0] = true;
                    LogUtil.i(TAG, "captureCallback.onCaptureCompleted");
                    captureCallback.onCaptureCompleted(session, request, result);
                }
                // The result goes to the first task still missing data; whichever of this path and
                // the image listener makes a task ready posts its processing.
                final PostProcessTask task = addImageMetaToProcessTasks(tasks, null, result);
                if (task != null && task.isDataReady()) {
                    LogUtil.i(TAG, "raw capture time = " + (System.currentTimeMillis() - timeStamp));
                    // Balanced by a decrement at each exit of asyncMMFProcess.
                    sMMFProcessCount.incrementAndGet();
                    CapturePostProcessingCenter.getInstance().post(() ->
                        asyncMMFProcess(task, imageAvailableListener, captureFmt, timeStamp,
                                isMirror, orientation), true);
                }
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                super.onCaptureFailed(session, request, failure);
                LogUtil.w(TAG, "onCaptureFailed");
                // A failure is forwarded once, but doneFlags[1] also stays set for
                // onCaptureSequenceCompleted to read.
                if (!doneFlags[1]) {
                    doneFlags[1] = true;
                    captureCallback.onCaptureFailed(session, request, failure);
                }
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                super.onCaptureSequenceAborted(session, sequenceId);
                LogUtil.w(TAG, "onCaptureSequenceAborted:" + sequenceId);
                if (!doneFlags[2]) {
                    doneFlags[2] = true;
                    // Images held by incomplete tasks are closed before the abort is forwarded.
                    DumpImageMetaByProcessTasks(tasks);
                    captureCallback.onCaptureSequenceAborted(session, sequenceId);
                }
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
                // Once the sequence ends after a failure, incomplete tasks are processed from the
                // single frame they hold.
                if (doneFlags[1]) {
                    if (!saveCaptureFailedRawToJpgImage(tasks,
                            imageAvailableListener, timeStamp, captureFmt,
                            isMirror, orientation)) {
                        // Reached when an incomplete task had no image at all; the glrender
                        // callback is then told that the capture failed.
                        if (captureCallback instanceof com.taltato.common.glcontext.glrender.CaptureCallback) {
                            ((com.taltato.common.glcontext.glrender.CaptureCallback) captureCallback).updateCaptureFailed();
                        }
                    }
                }
            }

            @Override
            public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
                LogUtil.w(TAG, "onCaptureBufferLost:" + frameNumber);
                super.onCaptureBufferLost(session, request, target, frameNumber);
                if (!doneFlags[3]) {
                    doneFlags[3] = true;
                    DumpImageMetaByProcessTasks(tasks);
                    captureCallback.onCaptureBufferLost(session, request, target, frameNumber);
                }
            }
        };
        // Each image is acquired as it arrives and attached to the first task still missing data;
        // readerIndex is not used.
        return super.captureBurstEx(requests, intercepted,
                (readerReference, readerIndex) -> {
                    ImageReaderReference.ImageReference imageRef = readerReference.acquireNextImage();
                    if (imageRef != null) {
                        PostProcessTask task = addImageMetaToProcessTasks(tasks, imageRef, null);
                        if (task != null && task.isDataReady()) {
                            LogUtil.i(TAG, "raw capture time = " + (System.currentTimeMillis() - timeStamp));
                            sMMFProcessCount.incrementAndGet();
                            CapturePostProcessingCenter.getInstance().post(() ->
                                            asyncMMFProcess(task, imageAvailableListener, captureFmt,
                                                    timeStamp, isMirror, orientation),
                                    true);
                        }
                    } else {
                        LogUtil.w(TAG, "image is null");
                    }
                }, previewFrameListener, handler);
    }

    /**
     * Returns false at the first incomplete task that holds no image, and true if every incomplete
     * task examined had one; the work for each such task is posted and runs later. Ready tasks are
     * skipped because their processing was already posted.
     */
    private boolean saveCaptureFailedRawToJpgImage(List<PostProcessTask> tasks, ImageCapture.OnImageAvailableListener listener,
                                                   long timeStamp, int captureFmt, boolean isMirror, int orientation) {
        LogUtil.i(TAG, "saveCaptureFailedRawToJpgImage by:" + LogUtil.getStackTraceString());
        LogUtil.i(TAG, "saveCaptureFailedRawToJpgImage: captureFmt = "
                + captureFmt + "    tasks = " + tasks.size());
        for (PostProcessTask task : tasks) {
            if (!task.isDataReady()) {
                List<ImageBuffer> images = task.getImages();
                int resultSize = images.size();
                if (resultSize > 0) {
                    CapturePostProcessingCenter.getInstance().post(() -> {
                        // Output is the current picture size; this dequeue adds a YUV reader
                        // reference that each branch below must release.
                        Image dstImage = dequeueYuvInputImage(getPictureSize().getWidth(), getPictureSize().getHeight());
                        // Only the first result and the first image of the task are used.
                        CaptureResult result = task.getCaptureResults().get(0);
                        Rect crop = result.getRequest().get(CaptureRequest.SCALER_CROP_REGION);
                        // Each edge of the crop region is doubled before it goes to the processor,
                        // e.g. (100, 50, 2100, 1550) becomes (200, 100, 4200, 3100).
                        crop.left *= 2;
                        crop.top *= 2;
                        crop.right *= 2;
                        crop.bottom *= 2;
                        HashMap params = new HashMap<>();
                        params.put(CaptureRequest.SCALER_CROP_REGION, crop);
                        params.put("mmf_offline_release", false);
                        // Frame count 1 asks for a single-frame pass over the first image.
                        if (!OfflinePostProc.doProcessOffline(images.get(0).getImageRef().get(),
                                dstImage, (TotalCaptureResult) result, 1, params)) {
                            // On failure the output is released and nothing is delivered.
                            LogUtil.e(TAG, "offline process failed");
                            dstImage.close();
                            mYuvImageReaderReference.decrement();
                            images.forEach(ImageBuffer::close);
                            return;
                        }
                        // For JPEG the processed YUV is encoded in software and written into a
                        // JPEG input image.
                        if (captureFmt == ImageFormat.JPEG) {
                            Image jpegImage = dequeueJpegInputImage(dstImage.getWidth(), dstImage.getHeight());
                            YuvImage yuvImage = YuvUtils.convImageToYuvImage(-1, dstImage, orientation, isMirror);
                            byte[] nv21Bytes = yuvImage.getYuvData();
                            // Image timestamps are in nanoseconds, so dividing by 1000 gives the
                            // microsecond value passed to JpegData.
                            byte[] jpegBytes = SubModeUtil.nv21ToJpeg(nv21Bytes, yuvImage.getWidth(), yuvImage.getHeight());
                            JpegData jpegData = new JpegData(jpegBytes, dstImage.getTimestamp() / 1000,
                                    yuvImage.getWidth(), yuvImage.getHeight());
                            jpegData.addExifMessage(timeStamp, 0, mReference.getSettingProxy().getCurLocation(), result);
                            // The encoded bytes go into the single plane of the JPEG image; the
                            // listener reports their length.
                            jpegImage.getPlanes()[0].getBuffer().put(jpegData.getBytes());
                            int jpegLength = jpegData.getBytes().length;
                            // Runs when the queued JPEG reaches the reader: delivers it, then
                            // drops the JPEG reference and closes the image.
                            ImageReader.OnImageAvailableListener myListener = (jpegReader) -> {
                                listener.onImageAvailable(mJpegImageReaderReference, jpegLength);
                                mJpegImageReaderReference.decrement();
                                jpegImage.close();
                            };
                            mJpegImageReaderReference.get().setOnImageAvailableListener(myListener,
                                    CapturePostProcessingCenter.getInstance().getCallbackHandler());
                            // Queueing the image is what triggers the listener set above.
                            mOfflineJpegImageWriter.queueInputImage(jpegImage);
                            // The YUV image was only an intermediate here, so it is closed and its
                            // reference released at once.
                            dstImage.close();
                            mYuvImageReaderReference.decrement();
                        } else if (captureFmt == ImageFormat.YUV_420_888) {
                            // For YUV the processed image itself is delivered; its reference and
                            // image are released in the listener after delivery.
                            ImageReader.OnImageAvailableListener myListener = (yuvReader) -> {
                                listener.onImageAvailable(mYuvImageReaderReference, 0);
                                mYuvImageReaderReference.decrement();
                                dstImage.close();
                            };
                            mYuvImageReaderReference.get().setOnImageAvailableListener(myListener,
                                    CapturePostProcessingCenter.getInstance().getCallbackHandler());
                            mOfflineYuvImageWriter.queueInputImage(dstImage);
                        }
                        // This runs after processing, so this task's images are closed only once
                        // they have been consumed.
                        images.forEach(ImageBuffer::close);
                    }, true);
                } else {
                    // This ends the scan; later tasks are not examined.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Uninit is posted to the post-processing center rather than run inline, and the flag stops a
     * second release from calling it again.
     */
    @Override
    public void release() {
        super.release();
        CapturePostProcessingCenter.getInstance().post(() -> {
            if (!mReleased) {
                OfflinePostProc.unInit();
                mReleased = true;
            }
        });
    }

    /**
     * Both configOutputStream overloads only delegate to the parent.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> outConfigurations,
                                                        SurfaceTexture previewSurface, Size previewSize,
                                                        CaptureRequest.Builder previewBuilder,
                                                        String previewCameraId) {
        return super.configOutputStream(outConfigurations, previewSurface, previewSize, previewBuilder, previewCameraId);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> outConfigurations,
                                                        SurfaceTexture previewSurface, Size previewSize,
                                                        CaptureRequest.Builder uiBuilder) {
        return super.configOutputStream(outConfigurations, previewSurface, previewSize, uiBuilder);
    }

    /**
     * Number of posted MMF jobs not yet finished, counted across all instances.
     */
    public static int getMMFOfflineCount() {
        return sMMFProcessCount.get();
    }

    /**
     * Appends the requests for one capture to requestList. With offline support, a master camera
     * id of 0 or 2 and an MMF-enabled builder, it adds one request per frame; otherwise, or if
     * none was added, it adds one normal request with MMF disabled.
     */
    public static void BuilderList(CaptureRequest.Builder builder, CaptureResult result, List<CaptureRequest> requestList) {
        int originSize = requestList.size();
        int masterId = SettingCharacteristics.getRecommendMasterCameraId(result);
        if (ProductConfig.isSupportMMFOffline && (masterId == 0 || 2 == masterId)) {
            int mfTmp;
            try {
                // A missing value fails on unboxing, which falls back to 6 frames.
                mfTmp = result.get(SettingCharacteristics.NT_RAW_MMF_NUM_RESULT);
                LogUtil.i(TAG, "NT_RAW_MMF_NUM_RESULT:" + mfTmp);
            } catch (Exception e) {
                mfTmp = MAX_MMF_REQUEST_IMAGE_NUM;
            }
            final int MFTmp = mfTmp;
            if (isMMFRequest(builder, result)) {
                try {
                    builder.set(SettingCharacteristics.NT_RAW_MMF_ENABLE, 1);
                    // Each pass stamps sequence id i + 1 and the shared total, so a count of 4
                    // adds requests with ids 1, 2, 3, 4 and total 4; captureBurstMMF relies on id
                    // equal to total to close a burst.
                    for (int i = 0; i < MFTmp; i++) {
                        builder.set(SettingCharacteristics.NT_SEQUENCE_ID, i + 1);
                        builder.set(SettingCharacteristics.NT_TOTAL_NUM, MFTmp);
                        // Night scene is forced off, and raw HDR as well when bit 1 of the HDR
                        // mask is enabled.
                        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
                        if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(1)) {
                            builder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0);
                        }
                        // build() takes a snapshot of the builder, so each request keeps its own
                        // sequence id.
                        requestList.add(builder.build());
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "MMF BuilderList e = ", e);
                }
            }
        }
        // Comparing against the starting size leaves requests already in the list alone; this
        // branch also covers a count of 0 or an exception before the first build.
        if (requestList.size() == originSize) {
            LogUtil.w(TAG, "not MMF request");
            try {
                builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
                if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(1)) {
                    builder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0);
                }
                builder.set(SettingCharacteristics.NT_RAW_MMF_ENABLE, 0);
            } catch (Exception e) {
                LogUtil.e(TAG, "MMF BuilderList e = ", e);
            }
            requestList.add(builder.build());
        }
    }

    /**
     * On Qualcomm builds MMF means the custom noise-reduction byte is 1; otherwise the MFNR
     * request mode must be 255. An absent key counts as 0, and the master camera id must also be 0
     * or 2.
     */
    public static boolean isMMFRequest(CaptureRequest.Builder builder, CaptureResult result) {
        boolean mf;
        int masterId = SettingCharacteristics.getRecommendMasterCameraId(result);
        if (ProductConfig.isQCOM) {
            mf = Optional.ofNullable(builder.get(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION))
                    .orElse((byte) 0) == 1;
        } else {
            mf = Optional.ofNullable(builder.get(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY))
                    .orElse(0) == 255;
        }
        return mf && (masterId == 0 || 2 == masterId);
    }

    /**
     * Tasks fill in list order: the data goes to the first task not yet ready, and that task is
     * returned. Returns null when every task is ready or the list is empty, and then the data is
     * not stored.
     */
    private PostProcessTask addImageMetaToProcessTasks(List<PostProcessTask> tasks, ImageReaderReference.ImageReference imageRef, TotalCaptureResult result) {
        for (PostProcessTask task : tasks) {
            if (!task.isDataReady()) {
                if (result != null) {
                    task.addCaptureResults(result);
                }
                if (imageRef != null) {
                    task.addImage(new ImageBuffer(imageRef));
                }
                return task;
            }
        }
        return null;
    }

    /**
     * Logs each task's image and result counts and closes the images of every incomplete task.
     */
    private void DumpImageMetaByProcessTasks(List<PostProcessTask> tasks) {
        LogUtil.i(TAG, "called by:" + LogUtil.getStackTraceString());
        int i = 0;
        for (PostProcessTask task : tasks) {
            LogUtil.i(TAG, "i:" + i + "image size:" + task.getImages().size() + "result size:" + task.getCaptureResults().size());
            if (!task.isDataReady()) {
                task.getImages().forEach(ImageBuffer::close);
                LogUtil.e(TAG, "DumpImageMetaByProcessTasks: close++++++++++++");
            }
            i++;
        }
    }

    /**
     * Runs on the post-processing center for one ready task; every path closes the task's images
     * and decrements sMMFProcessCount.
     */
    private void asyncMMFProcess(PostProcessTask task, ImageCapture.OnImageAvailableListener listener, int captureFmt,
                                 long timeStamp, boolean isMirror, int orientation) {
        ArrayList<Image> inImgs = new ArrayList<>();
        ArrayList<Image> outImgs = new ArrayList<>();
        ArrayList<TotalCaptureResult> resultList = new ArrayList<>();
        List<CaptureResult> captureResults = task.getCaptureResults();
        // Sort by sharpness, sharpest first
        captureResults.sort((result1, result2) -> {
            // A missing sharpness value throws inside the comparator, and that pair is treated as
            // equal.
            try {
                Float sharpness = result1.get(SettingCharacteristics.NT_RAW_MMF_SHARPNESS_RESULT);
                return result2.get(SettingCharacteristics.NT_RAW_MMF_SHARPNESS_RESULT).compareTo(sharpness);
            } catch (Exception e) {
                return 0;
            }
        });
        // resultList keeps every result in sorted order, whether or not a matching image is found.
        for (CaptureResult result : captureResults) {
            resultList.add((TotalCaptureResult) result);
        }
        List<ImageBuffer> images = task.getImages();
        // Input images follow the sorted results, each found by an equal sensor timestamp; a
        // result with no match adds nothing.
        for (CaptureResult result : captureResults) {
            LogUtil.i(TAG, "sorted sharpness:"
                    + result.get(SettingCharacteristics.NT_RAW_MMF_SHARPNESS_RESULT)
                    + ", image timestamp:"
                    + result.get(CaptureResult.SENSOR_TIMESTAMP));
            for (ImageBuffer imgBuf : images) {
                if (result.get(CaptureResult.SENSOR_TIMESTAMP) == imgBuf.getTimestamp()) {
                    inImgs.add(imgBuf.getImageRef().get());
                    break;
                }
            }
            // The check runs after each add, so collection stops once 9 inputs are held.
            if (inImgs.size() > MAX_OFFLINE_YUV_IMAGE_NUM) {
                break;
            }
        }
        // No image timestamp matched any result.
        if (inImgs.size() <= 0) {
            LogUtil.w(TAG, "inputImages size is 0, don't do MMF process");
            task.getImages().forEach(ImageBuffer::close);
            sMMFProcessCount.decrementAndGet();
            return;
        }
        // The sharpest result's crop is doubled on each edge, as in the failure path.
        Rect crop = resultList.get(0).getRequest().get(CaptureRequest.SCALER_CROP_REGION);
        crop.left *= 2;
        crop.top *= 2;
        crop.right *= 2;
        crop.bottom *= 2;
        HashMap params = new HashMap<>();
        // The processor also receives the requester's camera id.
        params.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, mRequester.getCameraId());
        params.put(CaptureRequest.SCALER_CROP_REGION, crop);
        params.put("mmf_offline_release", false);
        LogUtil.i(TAG, "inputImages size:" + inImgs.size() + ", resultList size:" + resultList.size());
        int outWidth = getPictureSize().getWidth();
        int outHeight = getPictureSize().getHeight();
        LogUtil.i(TAG, "doProcessOffline outWidth = " + outWidth + ", outHeight = " + outHeight);
        // Each dequeue adds one reader reference: the YUV output always, plus a JPEG output for
        // JPEG captures, so outImgs holds 1 or 2 images.
        Image outImg = dequeueYuvInputImage(outWidth, outHeight);
        outImgs.add(outImg);
        if (ImageFormat.JPEG == captureFmt) {
            outImgs.add(dequeueJpegInputImage(outImg.getWidth(), outImg.getHeight()));
        }
        long mmfPostProcessTime = System.currentTimeMillis();
        // The processor is told 1 frame for a single input and 6 otherwise, e.g. 4 matched inputs
        // still pass 6.
        if (!OfflinePostProc.doProcessOffline(inImgs, outImgs, resultList,
                inImgs.size() == 1 ? 1 : 6, params)) {
            // On failure the outputs are released and nothing is delivered.
            LogUtil.e(TAG, "mmf offline process failed");
            for (Image img : outImgs) {
                img.close();
            }
            mYuvImageReaderReference.decrement();
            if (ImageFormat.JPEG == captureFmt) {
                mJpegImageReaderReference.decrement();
            }
            task.getImages().forEach(ImageBuffer::close);
            for (Image inImg : inImgs) {
                inImg.close();
            }
            sMMFProcessCount.decrementAndGet();
            return;
        }
        LogUtil.i(TAG, "mmf yuv capture time = " + (System.currentTimeMillis() - timeStamp) + ", mmf spend time = "
                    + (System.currentTimeMillis() - mmfPostProcessTime));
        // The YUV output is queued for delivery; clearing outImgs keeps the close loop below from
        // touching it, and the listener drops its reference after delivery.
        if (ImageFormat.YUV_420_888 == captureFmt) {
            ImageReader.OnImageAvailableListener myListener = (yuvReader) -> {
                listener.onImageAvailable(mYuvImageReaderReference, 0);
                mYuvImageReaderReference.decrement();
            };
            mYuvImageReaderReference.get().setOnImageAvailableListener(myListener,
                    CapturePostProcessingCenter.getInstance().getCallbackHandler());
            mOfflineYuvImageWriter.queueInputImage(outImg);
            outImgs.clear();
        } else if (ImageFormat.JPEG == captureFmt && (USE_JPEG_OFFLINE || outImgs.size() == 1)) {
            List<Image> jpegInputImgs = new ArrayList<>();
            List<Image> jpegOutImgs = new ArrayList<>();
            resultList.clear();
            // Only the sharpest result is used for the EXIF data.
            resultList.add((TotalCaptureResult) captureResults.get(0));
            jpegInputImgs.add(outImg);
            long mmfJpegPostProcessTime = System.currentTimeMillis();
            Image outJpegImg = dequeueJpegInputImage(outImg.getWidth(), outImg.getHeight());
            // The JPEG image takes the YUV output's timestamp, which also feeds the EXIF call
            // below.
            outJpegImg.setTimestamp(outImg.getTimestamp());
            jpegOutImgs.add(outJpegImg);
            YuvImage yuvImage = YuvUtils.convImageToYuvImage(-1, outImg, orientation, isMirror);
            byte[] nv21Bytes = yuvImage.getYuvData();
            byte[] jpegBytes = SubModeUtil.nv21ToJpeg(nv21Bytes, yuvImage.getWidth(), yuvImage.getHeight());
            JpegData jpegData = new JpegData(jpegBytes, outImg.getTimestamp() / 1000, yuvImage.getWidth(), yuvImage.getHeight());
            jpegData.addExifMessage(outJpegImg.getTimestamp(), 0,
                    mReference.getSettingProxy().getCurLocation(), resultList.get(0));
            outJpegImg.getPlanes()[0].getBuffer().put(jpegData.getBytes());
            int jpegLength = jpegData.getBytes().length;
            ImageReader.OnImageAvailableListener jpegListener = (jpegReader) -> {
                LogUtil.i(TAG, "mmf jpeg capture time = " + (System.currentTimeMillis() - timeStamp) +
                        ", jpeg spend time = " + (System.currentTimeMillis() - mmfJpegPostProcessTime));
                listener.onImageAvailable(mJpegImageReaderReference, jpegLength);
                mJpegImageReaderReference.decrement();
            };
            mJpegImageReaderReference.get().setOnImageAvailableListener(jpegListener,
                    CapturePostProcessingCenter.getInstance().getCallbackHandler());
            mOfflineJpegImageWriter.queueInputImage(outJpegImg);
            jpegInputImgs.clear();
            jpegOutImgs.clear();
        } else if (ImageFormat.JPEG == captureFmt && outImgs.size() == 2){
            ImageReader.OnImageAvailableListener jpegListener = (jpegReader) -> {
                LogUtil.i(TAG, "mmf jpeg capture time = " + (System.currentTimeMillis() - timeStamp) +
                        ", jpeg spend time = " + (System.currentTimeMillis() - mmfPostProcessTime));
                listener.onImageAvailable(mJpegImageReaderReference, 0);
                mJpegImageReaderReference.decrement();
            };
            mJpegImageReaderReference.get().setOnImageAvailableListener(jpegListener,
                    CapturePostProcessingCenter.getInstance().getCallbackHandler());
            mOfflineJpegImageWriter.queueInputImage(outImgs.get(1));
        }
        // Any output still in the list is closed here; for YUV captures the list was cleared after
        // queueing.
        for (Image img : outImgs) {
            if (img != null) {
                img.close();
            }
        }
        if (ImageFormat.JPEG == captureFmt) {
            // The YUV intermediate was never queued, so its reader reference is dropped here.
            mYuvImageReaderReference.decrement();
        }
        // Inputs are closed through both the task's buffers and the collected images before the
        // job count is released.
        task.getImages().forEach(ImageBuffer::close);
        for (Image inImg : inImgs) {
            inImg.close();
        }
        inImgs.clear();
        sMMFProcessCount.decrementAndGet();
    }

    /**
     * Returns an input image from the shared YUV writer at the given size and counts one reader
     * reference for the caller to release.
     */
    private Image dequeueYuvInputImage(int width, int height) {
        // The pair is rebuilt when absent, when its count has fallen to zero or below, or when its
        // size differs from the one asked for.
        if (mYuvImageReaderReference == null
                || mYuvImageReaderReference.getReferenceCount() <= 0
                || width != mYuvImageReaderReference.get().getWidth()
                || height != mYuvImageReaderReference.get().getHeight()) {
            if (mYuvImageReaderReference != null) {
                LogUtil.i(TAG, "realloc mYuvImageReaderReference");
                // The old reader's reference is dropped before the field is replaced.
                mYuvImageReaderReference.decrement();
            }
            mYuvImageReaderReference =
                    new ImageReaderReference(ImageReader.newInstance(width, height,
                            ImageFormat.YUV_420_888, MAX_OFFLINE_YUV_IMAGE_NUM));
            LogUtil.i(TAG, "dequeueYuvInputImage init");
            // The old writer targets the old reader's surface, so it is closed and a new one is
            // made for the new surface.
            if (mOfflineYuvImageWriter != null) {
                mOfflineYuvImageWriter.close();
            }
            mOfflineYuvImageWriter = ImageWriter.newInstance(mYuvImageReaderReference.get().getSurface(),
                    MAX_OFFLINE_YUV_IMAGE_NUM, ImageFormat.YUV_420_888);
        }
        // Each call adds one reference, whether or not the pair was rebuilt.
        mYuvImageReaderReference.increment();
        return mOfflineYuvImageWriter.dequeueInputImage();
    }

    /**
     * JPEG counterpart of dequeueYuvInputImage, built on a one-image reader.
     */
    private Image dequeueJpegInputImage(int width, int height) {
        if (mJpegImageReaderReference == null
                || mJpegImageReaderReference.getReferenceCount() <= 0
                || width != mJpegImageReaderReference.get().getWidth()
                || height != mJpegImageReaderReference.get().getHeight()) {
            if (mJpegImageReaderReference != null) {
                LogUtil.i(TAG, "realloc mJpegImageReaderReference");
                mJpegImageReaderReference.decrement();
            }
            // This ImageReader.newInstance overload also takes a usage value, here 2L.
            mJpegImageReaderReference =
                    new ImageReaderReference(ImageReader.newInstance(width, height,
                            ImageFormat.JPEG, MAX_OFFLINE_JPEG_IMAGE_NUM,
                            2L));
            LogUtil.i(TAG, "dequeueJpegInputImage init");
            if (mOfflineJpegImageWriter != null) {
                mOfflineJpegImageWriter.close();
            }
            // Hidden ImageWriter.newInstance(Surface, int, int, int, int), looked up by reflection
            Method imageWriterNewInstance = ApiHelper.getMethod("android.media.ImageWriter",
                    "newInstance", Surface.class, int.class, int.class, int.class, int.class);
            // setAccessible lets the hidden method be invoked.
            imageWriterNewInstance.setAccessible(true);
            // The fourth argument is width times height, e.g. 4000 by 3000 gives 12000000; the
            // last argument is 1.
            mOfflineJpegImageWriter = (ImageWriter) ApiHelper.invokeMethod(imageWriterNewInstance, // method
                    ImageWriter.class,
                    mJpegImageReaderReference.get().getSurface(),
                    MAX_OFFLINE_JPEG_IMAGE_NUM,
                    ImageFormat.JPEG,
                    mJpegImageReaderReference.get().getWidth() * mJpegImageReaderReference.get().getHeight(),
                    1);
        }
        mJpegImageReaderReference.increment();
        return mOfflineJpegImageWriter.dequeueInputImage();
    }
}
