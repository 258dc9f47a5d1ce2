/*
 * Captures an eight-frame YUV burst, fuses it with SuperResolutionUtil and turns the fused frame
 * into a stored JPEG. configOutputStream records the capture size, and configPreview opens an
 * ImageWriter on the session's reprocess input surface. onShutterButtonClick fires the burst,
 * pairs each frame with its capture result through a CaptureResultImageMatcher, and posts a
 * PostProcessTask once eight frames are in. The task's run step calls srPreProcess, which fuses
 * the frames into a dequeued image and hands it to srReprocess. With
 * ProductConfig.isSupportQCOMOffline that image goes through OfflinePostProc and is compressed
 * here; otherwise it is queued back into the camera as a reprocess request.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.HardwareBuffer;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.bravimex.utils.exif.MakerNote;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.superresolution.SuperResolutionUtil;
import com.taltato.camera.R;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.ImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.VendorTagUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds per-mode SR state that is reused across shots until release: the reprocess input writer,
 * the offline reader/writer pairs and the algorithm-initialised flag.
 */
public class SRModeHelper {

    private static final String TAG = "SRModeHelper_OfflinePostProc";
    /**
     * Threshold for isCapturing: once this many tasks are posted but not yet finished, and
     * reprocessing is under way, the mode reports itself busy.
     */
    private static final int SR_POST_PROCESS_LMT = 2;
    /**
     * Static, so the count is shared by every SRModeHelper. It is incremented when a task is
     * posted and decremented once in srPreProcess, on either its early-return path or its finally
     * block.
     */
    private static final AtomicInteger sPostProcessCount = new AtomicInteger();
    private static final boolean USE_JPEG_OFFLINE = false;
    /**
     * Read once when the class loads. When set, srPreProcess and srReprocess write the fused and
     * reprocessed frames as .nv12 files under SRAP/yuv in the app cache directory.
     */
    private static final boolean REPROCESS_DUMP = SystemProperties.getBoolean("com.taltato.sryuv.reprocess.dump", false);

    /**
     * Buffer count for the reprocess input ImageWriter.
     */
    private static final int MAX_NUM_IMAGES = 3;

    private final IModuleReference mModuleReference;
    private final IModuleRequester mModuleRequester;
    private final AbstractModeImpl mModeImpl;

    /**
     * Pairs each burst Image with its TotalCaptureResult. It is fed from the image listener and
     * onCaptureCompleted, and cleared after every task or failed frame.
     */
    private CaptureResultImageMatcher mImageCaptureCaptureResultImageMatcher = new CaptureResultImageMatcher(true);

    /**
     * Set by configOutputStream. srPreProcess dequeues the fused-output image at this size on the
     * offline path, so configOutputStream must run before a shot.
     */
    private int mCaptureWidth;
    private int mCaptureHeight;

    /**
     * Writer on the session's input surface, created only when the offline path is off; the fused
     * frame is queued through it for reprocessing.
     */
    private ImageWriter mSrImageWriter;
    /**
     * Set after the first SuperResolutionUtil.init call so later tasks skip initialisation.
     */
    private boolean mAlgoInit;
    /**
     * True while a burst or reprocess is under way on the reprocess path; isCapturing reads it
     * together with the post count.
     */
    private boolean mReprocessing;
    private ImageWriter mOfflineJpegImageWriter;
    private ImageReader mOfflineJpegImageReader;
    private ImageWriter mOfflineYuvImageWriter;
    private ImageReader mOfflineYuvImageReader;
    /**
     * Last size passed to updateJpegOfflineSize.
     */
    private int mJpegOfflineSize;

    public SRModeHelper(IModuleReference moduleReference, IModuleRequester moduleRequester, AbstractModeImpl modeImpl) {
        mModuleReference = moduleReference;
        mModuleRequester = moduleRequester;
        mModeImpl = modeImpl;
    }

    /**
     * Only the capture size is used here; the other arguments are ignored.
     */
    public void configOutputStream(SurfaceTexture previewTexture, Size previewSize, Size captureSize,
                                   CaptureRequest.Builder builder, List<OutputConfiguration> newConfigList) {
        mCaptureWidth = captureSize.getWidth();
        mCaptureHeight = captureSize.getHeight();
    }

    /**
     * Replaces any earlier writer so each new session gets one bound to its own input surface.
     * getInputSurface returns null for a session that is not reprocessable, and then no writer is
     * made.
     */
    public void configPreview(CameraCaptureSession captureSession, CaptureRequest.Builder builder, List<OutputConfiguration> newConfigList, SurfaceTexture previewTexture) {
        Surface surface = captureSession.getInputSurface();
        if (mSrImageWriter != null) {
            mSrImageWriter.close();
            mSrImageWriter = null;
        }
        if (surface != null && !ProductConfig.isSupportQCOMOffline) {
            mSrImageWriter = ImageWriter.newInstance(surface, MAX_NUM_IMAGES);
        }
    }

    /**
     * Prepares one SR shot, submits the eight-frame burst and returns what captureBurst returns. A
     * fresh UUID ties the task, quick thumbnail and stored photo together. The sensor active array
     * comes from the recommended master camera when the result names one, and from the current
     * camera otherwise.
     */
    public boolean onShutterButtonClick(ImageCapture useCase, TotalCaptureResult result, CaptureRequest.Builder requestBuilder) {
        String sessionId = UUID.randomUUID().toString();
        final int orientation = mModuleReference.getSettingProxy().getCaptureOrientation();
        final int filterId = mModuleRequester.getFilterId();

        final SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        boolean frontCam = mModeImpl.isFrontCam();
        int captureOrientation = settingProxy.getCaptureOrientation();
        int displayRotation = settingProxy.getDisplayOrientation();
        boolean mirror = frontCam && settingProxy.isMirror();
        Location location = mModuleReference.getSettingProxy().getCurLocation();
        int recommendMasterCameraId = SettingCharacteristics.getRecommendMasterCameraId(result);
        int cameraId = mModuleReference.getSettingProxy().getCameraId();
        // A negative id means the result gave no recommendation.
        if (recommendMasterCameraId < 0) {
            recommendMasterCameraId = cameraId;
        }
        CameraCharacteristics characteristics = mModuleReference.getSettingProxy().getCameraCharacteristics(recommendMasterCameraId);
        Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // The task keeps the sensor rect, which srPreProcess later passes to srReprocess as the
        // base for the 1x crop.
        final PostProcessTask postProcessTask = new PostProcessTask(mModuleReference, sessionId, orientation, mirror, filterId,
                8, 8);
        postProcessTask.setLocation(location);
        postProcessTask.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        postProcessTask.setSensorRect(sensorRect);

        // One-element array so the anonymous callback can store the quick thumbnail.
        final Bitmap[] quickThumb = new Bitmap[] { null };
        // Turns on the vendor SR tag in the shared builder before the burst requests are built
        // from it.
        applySRCaptureRequest(requestBuilder, 1);
        PreviewShotCallback previewShotCallback = null;
        // On the offline path a preview frame is grabbed for a quick thumbnail: sub-task 5 is
        // added here, and onProgress stores the thumb when that sub-task runs. A flip is needed
        // only for a front camera whose output is not mirrored.
        if (ProductConfig.isSupportQCOMOffline) {
            boolean needFlip = frontCam && !mirror;
            previewShotCallback = new PreviewShotCallback(displayRotation, 1f, needFlip, false) {
                @Override
                public void onOneShotPreviewFrameData(ByteBuffer byteBuffer, int previewWidth, int previewHeight) {
                    if (byteBuffer != null) {
                        ImageBuffer imageBuffer = new ImageBuffer(42, previewWidth, previewHeight);
                        imageBuffer.setByteBuffers(new ByteBuffer[]{byteBuffer});
                        postProcessTask.addPreviewImage(imageBuffer);
                    }
                }
            };
            postProcessTask.addTask(5);
        }
        // A failed frame drops everything the matcher holds so a partial burst does not linger;
        // completed results go to the matcher to be paired with their images.
        CameraCaptureSession.CaptureCallback imageCaptureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                clearSRInputData();
            }

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                mImageCaptureCaptureResultImageMatcher.setCameraCaptureCallback(result);
            }
        };


        LogUtil.d(TAG, "onShutterButtonClick: captureBurst");

        // Each arriving frame goes to the matcher, which hands the image together with its result
        // to the listener set just below.
        ImageReader.OnImageAvailableListener imageAvailableListener = imageReader -> {
            Image image = imageReader.acquireNextImage();
            if (image != null) {
                mImageCaptureCaptureResultImageMatcher.setInputImage(image);
            }
        };

        // Copies one frame into a heap array, then closes the Image at once so the reader's
        // buffers are freed for the rest of the burst. The array holds rowStride*height luma bytes
        // followed by plane 2's bytes. For example, a 4000x3000 frame with row stride 4032 gives
        // 18,144,000 bytes, with plane 2 starting at 12,096,000.
        mImageCaptureCaptureResultImageMatcher.setImageReferenceListener((image, result1, exposureGroup) -> {
            postProcessTask.addCaptureResults(result1);
            byte[] data = new byte[image.getPlanes()[0].getRowStride() * image.getHeight() * 3 / 2];
            int offset = image.getPlanes()[0].getRowStride() * image.getHeight();
            // get advances each buffer's position, so rewind restores it for any later reader of
            // the plane.
            image.getPlanes()[0].getBuffer().get(data, 0, image.getPlanes()[0].getBuffer().capacity());
            image.getPlanes()[0].getBuffer().rewind();
            image.getPlanes()[2].getBuffer().get(data, offset, image.getPlanes()[2].getBuffer().capacity());
            image.getPlanes()[2].getBuffer().rewind();
            ImageBuffer imageBuffer = new ImageBuffer(2049, image.getWidth(), image.getHeight(), data,
                    new int[]{image.getPlanes()[0].getRowStride(), image.getPlanes()[1].getRowStride(), image.getPlanes()[2].getRowStride()},
                    image.getTimestamp());
            image.close();
            postProcessTask.addImage(imageBuffer);
            // The eighth matched frame completes the burst; the task is posted and the in-flight
            // count is bumped.
            if (postProcessTask.getImages().size() == 8) {
                if (!ProductConfig.isSupportQCOMOffline) {
                    mReprocessing = true;
                }
                LogUtil.d(TAG, "PROCESS_LMT: send process count:" + sPostProcessCount.incrementAndGet());
                CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
            }
        });
        // Sub-task 2 is added after the optional sub-task 5.
        postProcessTask.addTask(2);
        PreviewShotCallback finalPreviewShotCallback = previewShotCallback;
        // Callbacks run by the post-processing center: run performs the SR work, onProgress stores
        // the quick thumbnail, and onEnd releases the frame buffers.
        postProcessTask.setPostProcessCallback(new CapturePostProcessingCenter.PostProcessCallback() {
            @Override
            public void onStart(PostProcessTask task) {
                LogUtil.i(TAG, "onStart: " + task.getSessionId());
            }

            @Override
            public void onProgress(PostProcessTask task, int curTask, int taskSize) {
                int curSubTask = task.getSubTasks().get(curTask);
                if (curSubTask == 5) {
                    quickThumb[0] = task.getThumb();
                    if (quickThumb[0] != null) {
                        mModeImpl.addPreviewToStorage(task);
                    }
                }
            }

            @Override
            public void run() {
                // Reads the filter id again at processing time instead of using the value taken at
                // the shutter press.
                final int filterId = mModuleRequester.getFilterId();
                srPreProcess(useCase, sessionId, filterId, orientation, postProcessTask);
            }

            @Override
            public void onEnd(PostProcessTask task) {
                LogUtil.i(TAG, "onEnd: " + task.getSessionId());
                if (ProductConfig.isSupportQCOMOffline) {
                    mModeImpl.updatePhotoToStorage(task);
                }
                // Frames and results are closed and cleared after processing, whether or not SR
                // produced a photo.
                List<ImageBuffer> imageList = task.getImages();
                imageList.forEach(ImageBuffer::close);
                imageList.clear();
                task.getCaptureResults().clear();
            }
        });

        // Analytics record for the shot, built from the result passed into this method rather than
        // from the burst frames.
        final CaptureDataTrackingInfo info = new CaptureDataTrackingInfo();
        info.setModeId(mModeImpl.getModeId());
        info.setCameraId(mModuleRequester.getCameraId());
        info.setFilterId(filterId);
        info.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        String flashMode = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key");
        info.setFlashMode(flashMode);
        info.setWaterMarkStatus(mModuleRequester.getWaterMarkStatus());
        info.addAlgorithm("YUVSR");
        float mCct = VendorTagUtil.getWbColorTemperatureValue(result);
        int mIso = SettingCharacteristics.tryGet(result, CaptureResult.SENSOR_SENSITIVITY, 0);
        info.setCct(mCct);
        info.setIso(mIso);
        info.setIr(SettingCharacteristics.getIR(result));
        info.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        info.setLuxIndex(SettingCharacteristics.getLuxIndex(result));
        mModuleReference.getCameraDataTracking().trackingData("capture_info", info.toString());
        // All eight requests come from the same builder, so the SR tag, AE/AWB lock and 1x crop
        // set on it apply to every frame.
        return useCase.captureBurst(buildSRBurstCaptureRequest(sensorRect, requestBuilder), imageCaptureCallback,
                imageAvailableListener, finalPreviewShotCallback, mModuleReference.getHandler());
    }

    /**
     * True only while reprocessing is under way and at least SR_POST_PROCESS_LMT tasks are
     * outstanding. For example, with one task in flight this stays false even during reprocessing.
     */
    public boolean isCapturing() {
        return mReprocessing && sPostProcessCount.get() >= SR_POST_PROCESS_LMT;
    }

    /**
     * Devices without the vendor tag throw IllegalArgumentException; the shot continues without
     * the tag.
     */
    private void applySRCaptureRequest(CaptureRequest.Builder requestBuilder, int srEnable) {
        try {
            requestBuilder.set(SettingCharacteristics.NT_SR_ENABLE, srEnable);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "onShutterButtonClick: NT_SR_ENABLE tag not exist");
        }
    }

    /**
     * Mutates the caller's builder. ZSL is turned off so each frame is freshly captured, the crop
     * is set to 1x of the sensor rect, and AE and AWB are locked so every frame shares exposure
     * and white balance. Night scene is also turned off, and the eight built requests are
     * identical.
     */
    private List<CaptureRequest> buildSRBurstCaptureRequest(Rect sensorRect, CaptureRequest.Builder requestBuilder) {
        requestBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        final List<CaptureRequest> requests = new ArrayList<>();
        final Rect cropRegion = mModuleRequester.convertZoomRationToCropRegion(sensorRect, 1.0F);
        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        requestBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0F);
        requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
        requestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        requestBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
        for (int i = 0; i < 8; i++) {
            requests.add(requestBuilder.build());
        }
        return requests;
    }

    /**
     * Drops any images and results the matcher still holds.
     */
    private void clearSRInputData() {
        mImageCaptureCaptureResultImageMatcher.clear();
    }

    /**
     * Runs as the task's work step. Each frame is fed to SuperResolutionUtil with metadata built
     * from its own capture result, then the zoom ratio is set. process writes the fused frame
     * straight into the planes of an image dequeued from the reprocess writer or the offline YUV
     * writer. Frames and results are matched by index, so both lists must be the same length.
     */
    private boolean srPreProcess(ImageCapture useCase, String sessionId, int filterId, int orientation, PostProcessTask task) {
        // Returns false before touching any buffers when the reprocess path has no open mode or no
        // input writer, giving back the task's count as the finally block below does.
        if (!ProductConfig.isSupportQCOMOffline && (!mModeImpl.isOpened() || mSrImageWriter == null)) {
            mReprocessing = false;
            LogUtil.d(TAG, "PROCESS_LMT: complete process count:" + sPostProcessCount.decrementAndGet());
            clearSRInputData();
            return false;
        }
        // Initialised on the first task with the same 8 used for the burst size.
        if (!mAlgoInit) {
            SuperResolutionUtil.init(8);
            mAlgoInit = true;
        }
        for (int i = 0; i < task.getImages().size(); i++) {
            SuperResolutionUtil.SRMetaInfo info = SuperResolutionUtil.generateMetaData((TotalCaptureResult) task.getCaptureResults().get(i), i);
            ImageBuffer imageBuffer = task.getImages().get(i);
            SuperResolutionUtil.setInputImg(imageBuffer.getBytes(), imageBuffer.getRowStride()[0], imageBuffer.getRowStride()[2], imageBuffer.getWidth(), imageBuffer.getHeight(), info);
        }
        SuperResolutionUtil.setParam(mModuleReference.getFeatureManager().getZoomRatio());
        // On the reprocess path the image size is fixed by the session's input configuration;
        // width and height only matter on the offline path.
        Image reprocessImage = dequeueYuvInputImage(mCaptureWidth, mCaptureHeight);

        ByteBuffer yBuffer = reprocessImage.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = reprocessImage.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = reprocessImage.getPlanes()[2].getBuffer();
        SuperResolutionUtil.process(reprocessImage.getWidth(), reprocessImage.getHeight(),
                reprocessImage.getPlanes()[0].getRowStride(), reprocessImage.getPlanes()[1].getRowStride(),
                yBuffer, uBuffer, vBuffer);

        if (REPROCESS_DUMP) {
            LogUtil.i(TAG, "mSRDebug: dump reprocess_image");
            SubModeUtil.saveData(YuvUtils.getByteFromNV21Image(reprocessImage, 0, false), mModuleReference.getActivity().getCacheDir().getAbsolutePath() + "/SRAP/yuv/",
                    System.currentTimeMillis() + "_reprocessImage_" + reprocessImage.getWidth() + "x" + reprocessImage.getHeight() + ".nv12");
        }
        // Whatever srReprocess does or throws, the finally block closes the fused image, releases
        // the offline engine on that path and clears the flag. It also decrements the count and
        // empties the matcher, keeping sPostProcessCount balanced with the increment made when the
        // task was posted.
        try {
            // use the capture result of the first frame
            srReprocess(useCase, sessionId, reprocessImage, task.getSensorRect(), (TotalCaptureResult) task.getCaptureResults().get(0), filterId, orientation);
        } catch (Exception e) {
            LogUtil.e(TAG, "e = " + e);
        } finally {
            reprocessImage.close();
            if (ProductConfig.isSupportQCOMOffline) {
                OfflinePostProc.unInit();
            }
            mReprocessing = false;
            LogUtil.d(TAG, "PROCESS_LMT: complete process count:" + sPostProcessCount.decrementAndGet());
            clearSRInputData();
        }
        return true;
    }

    /**
     * Doubles each edge of the first frame's crop region, so (100, 50, 2100, 1550) becomes (200,
     * 100, 4200, 3100). That region goes to OfflinePostProc.doProcessOffline together with the
     * camera id, fast noise reduction, custom noise reduction 0, 1x zoom and ZSL off, and this
     * method returns its result.
     */
    private boolean doProcessOffline(Image input, Image output, TotalCaptureResult captureResult, int procType) {
        LogUtil.i(TAG, "doProcessOffline: +++");
        Rect cropRegion = captureResult.get(CaptureResult.SCALER_CROP_REGION);
        cropRegion.left *= 2;
        cropRegion.top *= 2;
        cropRegion.right *= 2;
        cropRegion.bottom *= 2;
        Map postProcessParams = new HashMap<>();
        postProcessParams.put(SettingCharacteristics.NT_NIGHT_OFFLINE_REQUEST_KEY, mModuleRequester.getCameraId());
        postProcessParams.put(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        postProcessParams.put(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
        postProcessParams.put(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
        postProcessParams.put(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0F);
        postProcessParams.put(CaptureRequest.CONTROL_ENABLE_ZSL, false);

        boolean result = OfflinePostProc.doProcessOffline(input, output,
                captureResult, procType, postProcessParams);
        LogUtil.i(TAG, "doProcessOffline: ---");
        return result;
    }

    /**
     * Turns the fused frame into a stored JPEG in one of two ways, chosen by
     * ProductConfig.isSupportQCOMOffline. jpegData has two slots, but only slot 0 is filled.
     */
    private void srReprocess(ImageCapture useCase, String sessionId, Image reprocessImage, Rect cropRegion, TotalCaptureResult captureResult, int filterId, int orientation) {
        final JpegData[] jpegData = new JpegData[2];
        if (ProductConfig.isSupportQCOMOffline) {
            // Offline path: the fused frame is the input and a second same-size YUV image receives
            // the processed output. On failure that output is closed and no photo is stored.
            Image yuvImage = dequeueYuvInputImage(reprocessImage.getWidth(), reprocessImage.getHeight());
            boolean result = doProcessOffline(reprocessImage, yuvImage, captureResult, 2);
            if (!result) {
                yuvImage.close();
                return;
            }
            long jpegStartTime = System.currentTimeMillis();
            final byte[] jpegBuffer;
            final int jpegWidth;
            final int jpegHeight;
            jpegWidth = yuvImage.getWidth();
            jpegHeight = yuvImage.getHeight();
            // getByteFromNV21Image rotates by the capture orientation, so for 90 or 270 degrees
            // the YuvImage takes swapped dimensions; for example, 4000x3000 becomes 3000x4000.
            byte[] yuvImageData = YuvUtils.getByteFromNV21Image(yuvImage, orientation, false);
            if (REPROCESS_DUMP) {
                LogUtil.i(TAG, "mSRDebug: dump reprocess_result_image");
                SubModeUtil.saveData(yuvImageData, mModuleReference.getActivity().getCacheDir().getAbsolutePath() + "/SRAP/yuv/",
                        System.currentTimeMillis() + "_sr_reprocess_result_Image_" + jpegWidth + "x" + jpegHeight + ".nv12");
            }
            // The bytes are already copied out, so the writer's buffer is handed back before
            // compression.
            yuvImage.close();
            YuvImage image = null;
            if (orientation == 90 || orientation == 270) {
                int tmp = jpegWidth;
                int newWidth = jpegHeight;
                int newHeight = tmp;
                image = new YuvImage(yuvImageData, ImageFormat.NV21, newWidth, newHeight, null);
            } else {
                image = new YuvImage(yuvImageData, ImageFormat.NV21, jpegWidth, jpegHeight, null);
            }
            // The watermark is drawn into yuvImageData, the array the YuvImage was built on, so it
            // appears in the JPEG compressed next.
            if (mModuleRequester.getWaterMarkStatus() > 0) {
                WaterMarkManager.addWaterMarkWithText(mModuleReference.getActivity().getResources().getString(R.string.picutre_watermark_logo), yuvImageData, image.getWidth(), image.getHeight(), 0, mModuleRequester.getWaterMarkStatus());
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Compresses the whole frame at quality 95.
            image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 95, outputStream);
            jpegBuffer = outputStream.toByteArray();
            jpegData[0] = new JpegData(jpegBuffer, jpegStartTime, image.getWidth(), image.getHeight());
            jpegData[0].addExifMessage(jpegStartTime, 0, mModuleReference.getSettingProxy().getCurLocation(), captureResult);

            LogUtil.i(TAG, "yuv2jpeg spend time:" + (System.currentTimeMillis() - jpegStartTime));

            // The maker note tags the photo as SR and adds the common fields taken from the first
            // frame's result.
            MakerNote mn = new MakerNote();
            mn.put("PROC", "SR");
            CapturePostProcessingCenter.addCommonMakerNote(captureResult, mn);
            final String makerNoteStr = mn.build();
            mModeImpl.addPhotoToStorage(sessionId, jpegData, captureResult, "", 0, filterId, null, makerNoteStr);
        } else {
            LogUtil.i(TAG, "srReprocess: ");
            // Reprocess path: without a live session nothing is captured and no photo is stored.
            CameraCaptureSession cameraCaptureSession = mModuleReference.getCameraCaptureSession();
            if (cameraCaptureSession == null) {
                return;
            }
            CameraDevice cameraDevice = cameraCaptureSession.getDevice();
            try {
                // Reprocess
                CaptureRequest.Builder reprocessRequestBuilder = cameraDevice.createReprocessCaptureRequest(captureResult);
                // The photo needs both the reprocessed image and the request's result. These
                // holders let whichever callback arrives second call addPhotoToStorage.
                final TotalCaptureResult[] finalCaptureResult = new TotalCaptureResult[1];
                final String[] makerNoteStr = new String[1];
                ImageReader.OnImageAvailableListener reprocessImageAvailableListener = imageReader -> {
                    LogUtil.i(TAG, "reprocess image come back");
                    // acquireLatestImage discards any older queued images and keeps only the
                    // newest.
                    Image image = imageReader.acquireLatestImage();
                    if (image == null) {
                        return;
                    }
                    int width = image.getWidth();
                    int height = image.getHeight();

                    long startProcessTime = image.getTimestamp();
                    byte[] yuvImageData = YuvUtils.getByteFromNV21Image(image, orientation, false);
                    if (REPROCESS_DUMP) {
                        LogUtil.i(TAG, "mSRDebug: dump reprocess_result_image");
                        SubModeUtil.saveData(yuvImageData, mModuleReference.getActivity().getCacheDir().getAbsolutePath() + "/SRAP/yuv/",
                                System.currentTimeMillis() + "_sr_reprocess_result_Image_" + width + "x" + height + ".nv12");
                    }
                    image.close();
                    YuvImage yuvImage;
                    if (orientation == 90 || orientation == 270) {
                        int newWidth = height;
                        int newHeight = width;
                        yuvImage = new YuvImage(yuvImageData, ImageFormat.NV21, newWidth, newHeight, null);
                    } else {
                        yuvImage = new YuvImage(yuvImageData, ImageFormat.NV21, width, height, null);
                    }
                    if (mModuleRequester.getWaterMarkStatus() > 0) {
                        WaterMarkManager.addWaterMarkWithText(mModuleReference.getActivity().getResources().getString(R.string.picutre_watermark_logo), yuvImageData, yuvImage.getWidth(), yuvImage.getHeight(), 0, mModuleRequester.getWaterMarkStatus());
                    }

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 95, outputStream);

                    final byte[] jpegBuffer = outputStream.toByteArray();
                    jpegData[0] = new JpegData(jpegBuffer, startProcessTime, yuvImage.getWidth(), yuvImage.getHeight());

                    // Stores now only if onCaptureCompleted already supplied the result; otherwise
                    // that callback stores the photo.
                    if (finalCaptureResult[0] != null) {
                        mModeImpl.addPhotoToStorage(sessionId, jpegData, finalCaptureResult[0], "", 0, filterId, null, makerNoteStr[0]);
                    }
                };
                // The use case's settings are applied first so the crop, zoom and ZSL values set
                // below take effect over them.
                useCase.configCaptureRequestBuilder(reprocessRequestBuilder);
                // Reprocess at 1x crop region with ZSL disabled.
                final Rect masterCropRegion = mModuleRequester.convertZoomRationToCropRegion(cropRegion, 1.0F);
                reprocessRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, masterCropRegion);
                reprocessRequestBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0F);
                reprocessRequestBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
                // Queue the SR result as reprocess input
                mSrImageWriter.queueInputImage(reprocessImage);
                // Capture reprocess single request
                CameraCaptureSession.CaptureCallback reprocessCallback = new CameraCaptureSession.CaptureCallback() {
                    // Builds the maker note from the reprocess result and stores the photo if the
                    // JPEG is already ready.
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        mReprocessing = false;
                        finalCaptureResult[0] = result;
                        MakerNote mn = new MakerNote();
                        mn.put("PROC", "SR");
                        CapturePostProcessingCenter.addCommonMakerNote(result, mn);
                        makerNoteStr[0] = mn.build();
                        if (jpegData[0] != null) {
                            mModeImpl.addPhotoToStorage(sessionId, jpegData, finalCaptureResult[0], "", 0, filterId, null, makerNoteStr[0]);
                        }
                    }

                    // On failure no photo is stored; only the flag is cleared.
                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                        LogUtil.e(TAG, "capture reprocess request fail, request = " + request + ", failure = " + failure.getReason());
                        mReprocessing = false;
                    }
                };
                // Set before capture so isCapturing sees the request in flight.
                mReprocessing = true;
                useCase.capture(reprocessRequestBuilder.build(), reprocessCallback, reprocessImageAvailableListener, null, mModuleReference.getHandler());
            } catch (Exception e) {
                LogUtil.w(TAG, "reprocess error: ", e);
            }
        }
    }

    /**
     * Logs the size and keeps it in mJpegOfflineSize; rawSize is not used.
     */
    private void updateJpegOfflineSize(int procType, int jpegSize, int rawSize) {
        LogUtil.d(TAG, "procType:" + procType + ", size:" + jpegSize);
        mJpegOfflineSize = jpegSize;
    }

    /**
     * On the reprocess path this returns a buffer from the session writer. On the offline path it
     * keeps a three-buffer YUV reader plus a writer feeding that reader's surface, and recreates
     * both when the size changes. A second 4000x3000 request reuses them, while a 3000x4000 one
     * rebuilds them.
     */
    private Image dequeueYuvInputImage(int width, int height) {
        if (!ProductConfig.isSupportQCOMOffline) {
            return mSrImageWriter.dequeueInputImage();
        } else {
            if (mOfflineYuvImageReader == null || width != mOfflineYuvImageReader.getWidth() || height != mOfflineYuvImageReader.getHeight()) {
                if (mOfflineYuvImageReader != null) {
                    LogUtil.d(TAG, "realloc mOfflineYuvImageReader");
                    mOfflineYuvImageReader.close();
                }
                mOfflineYuvImageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 3);
                if (mOfflineYuvImageWriter != null) {
                    mOfflineYuvImageWriter.close();
                }
                mOfflineYuvImageWriter = ImageWriter.newInstance(mOfflineYuvImageReader.getSurface(), 3, ImageFormat.YUV_420_888);
            }
            return mOfflineYuvImageWriter.dequeueInputImage();
        }
    }

    /**
     * Uses the same lazy reader/writer scheme as the YUV case, here for JPEG buffers, with a
     * one-image reader flagged for rare CPU reads. The writer comes from a five-argument
     * ImageWriter.newInstance reached through reflection, given the reader surface, 3 buffers,
     * JPEG format, width*height and 1.
     */
    private Image dequeueJpegInputImage(int width, int height) {
        if (mOfflineJpegImageReader == null || width != mOfflineJpegImageReader.getWidth() || height != mOfflineJpegImageReader.getHeight()) {
            if (mOfflineJpegImageReader != null) {
                LogUtil.d(TAG, "realloc mOfflineRawImageReader");
                mOfflineJpegImageReader.close();
            }
            mOfflineJpegImageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1, HardwareBuffer.USAGE_CPU_READ_RARELY);
            if (mOfflineJpegImageWriter != null) {
                mOfflineJpegImageWriter.close();
            }
            Method newInstance = ApiHelper.getMethod("android.media.ImageWriter", "newInstance", Surface.class, int.class, int.class, int.class, int.class);
            newInstance.setAccessible(true);
            mOfflineJpegImageWriter = (ImageWriter) ApiHelper.invokeMethod(newInstance, ImageWriter.class, mOfflineJpegImageReader.getSurface(), 3, ImageFormat.JPEG, mOfflineJpegImageReader.getWidth() * mOfflineJpegImageReader.getHeight(), 1);
        }
        return mOfflineJpegImageWriter.dequeueInputImage();
    }

    /**
     * Hands teardown to CapturePostProcessingCenter.post as a runnable instead of doing it
     * directly in the caller. Each reader and writer is closed and set to null so the dequeue
     * methods can build new ones, then the matcher is emptied and the SR library uninitialised.
     */
    public void release() {
        CapturePostProcessingCenter.getInstance().post(() -> {
            Log.i(TAG, "releaseOfflineResources: reason destroy");
            if (mOfflineYuvImageReader != null) {
                mOfflineYuvImageReader.close();
                mOfflineYuvImageReader = null;
            }
            if (mOfflineYuvImageWriter != null) {
                mOfflineYuvImageWriter.close();
                mOfflineYuvImageWriter = null;
            }
            if (mOfflineJpegImageWriter != null) {
                mOfflineJpegImageWriter.close();
                mOfflineJpegImageWriter = null;
            }
            if (mOfflineJpegImageReader != null) {
                mOfflineJpegImageReader.close();
                mOfflineJpegImageReader = null;
            }
            if (mSrImageWriter != null) {
                mSrImageWriter.close();
                mSrImageWriter = null;
            }
            clearSRInputData();
            SuperResolutionUtil.unInit();
        });
    }
}
