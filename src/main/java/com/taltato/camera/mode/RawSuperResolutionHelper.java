/*
 * Runs a multi-frame raw super-resolution still capture on camera2 and hands the frames to a
 * native algorithm. onShutterButtonClick picks a 10- or 13-frame burst, builds the requests in
 * applyRealParameters, and collects each raw image and capture result into a PostProcessTask. Once
 * the task has its data, it is posted to CapturePostProcessingCenter, whose run() calls
 * ProcessData. ProcessData feeds every frame to RawSuperResolutionUtil through a handle made by
 * init and freed by uninit, and on offline-capable products reprocesses the P010 result into YUV.
 * The busy state is shared through mRawSRShooting and the static mPostProcessCount, which
 * isCapturing reads. The configOutputStream overload that takes a RawImageCapture must run before
 * configInputStream or a shutter click.
 */
package com.taltato.camera.mode;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Handler;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.superresolution.RawSuperResolutionUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.VendorTagUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns at most one native algorithm handle at a time, sized to the raw frame dimensions it was
 * last initialised with, plus the capture-busy flag read by isCapturing.
 */
public class RawSuperResolutionHelper {
    private static final String TAG = "RawSuperResolutionHelper";
    /**
     * getNormalizedFaceRects skips a face whose width ratio is at or below this value, so with 0.0
     * only faces of zero or negative width are dropped.
     */
    public static final float   MIN_FACE_RATIO = 0.0f;
    /**
     * Over-exposure ratio re[0] at or above this picks evMaxuseValue (-3) for frames 10 and up;
     * below it evMinuseValue (-2) is used, both in the request EV and in the EV values sent to the
     * algorithm.
     */
    private static final float SR_OVER_EXP = 0.18f;
    /**
     * The two SR_OVER_EXP_LIMIT values are the re[0] thresholds in the mDarkHdr decision: 0.04
     * applies inside the middle lux band and 0.08 below it.
     */
    private static final float SR_OVER_EXP_LIMIT_MAX = 0.08f;
    private static final float SR_OVER_EXP_LIMIT_MIN = 0.04f;
    /**
     * The lux index bands for the mDarkHdr decision are below 80, from 80 up to but not including
     * 150, and 150 or more.
     */
    private static final int PREVIEW_LUX_INDEX_MAX = 150;
    private static final int PREVIEW_LUX_INDEX_MIN = 80;
    /**
     * Multiplied by 6 in applyRealParameters to give the extra frames' EV compensation offset, so
     * -2 gives -12 and -3 gives -18 steps.
     */
    private static final int evMinuseValue = -2;
    private static final int evMaxuseValue = -3;
    private final IModuleReference mModuleReference;
    private final IModuleRequester mModuleRequester;
    private final IModuleCallback mOutputInterface;
    private final AbstractModeImpl mModeImpl;

    /**
     * Zero means no native instance exists; init sets this field and uninit returns it to zero.
     */
    private long mAlgoHandle;
    /**
     * Raw dimensions the current handle was created for; init compares against them to decide
     * whether to create a new handle.
     */
    private int mInitWidth;
    private int mInitHeight;
    /**
     * Set through setInSensorZoomStatus and copied at shutter time; a value of 1 halves the zoom
     * ratio in ProcessData and turns on the in-sensor zoom capture key.
     */
    private int mInSensorZoomStatus = 0;
    /**
     * Feeds the session's reprocess input surface; it is created in configPreview only on products
     * without offline support.
     */
    private ImageWriter mRawImageWriter;
    private RawImageCapture mRawImageCapture;
    /**
     * Written from the shutter path, camera callbacks, onPause and the post-processing failure
     * path, so it is volatile to make each write visible to isCapturing on other threads.
     */
    private volatile boolean mRawSRShooting = false;
    private static final int SR_POST_PROCESS_LMT = 2;
    /**
     * Static, so the count is shared by every helper instance: it rises when a task is posted and
     * falls in onEnd, and at SR_POST_PROCESS_LMT or more isCapturing reports busy.
     */
    public final static AtomicInteger mPostProcessCount = new AtomicInteger();
    /**
     * Set only when ProductConfig.isSupportOffline holds; the shutter path copies them to size the
     * P010 and YUV output images.
     */
    private int mOutWidth;
    private int mOutHeight;

    /**
     * Only stores collaborators; no camera object is touched until configOutputStream and
     * configPreview run.
     */
    public RawSuperResolutionHelper(IModuleReference moduleReference,
                                    IModuleRequester requestor,
                                    IModuleCallback outputInterface,
                                    AbstractModeImpl abstractModeImpl) {
        mModuleReference = moduleReference;
        mModuleRequester = requestor;
        mOutputInterface = outputInterface;
        mModeImpl = abstractModeImpl;
    }
    /**
     * Stores the RawImageCapture that configInputStream and onShutterButtonClick dereference, and
     * on offline products records the preview size as the output size.
     */
    public void configOutputStream(SurfaceTexture mExtraTexture, Size mExtraTextureSzie, Size previewSize, CaptureRequest.Builder builder, List<OutputConfiguration> outputs, RawImageCapture mCapture) {
        this.mRawImageCapture = mCapture;
        if (ProductConfig.isSupportOffline) {
            mOutWidth = previewSize.getWidth();
            mOutHeight = previewSize.getHeight();
        }
    }

    /**
     * Unlike the other overload, this one leaves mRawImageCapture as it was and only records the
     * preview size on offline products.
     */
    public void configOutputStream(SurfaceTexture mExtraTexture, Size mExtraTextureSzie, Size previewSize, CaptureRequest.Builder builder, List<OutputConfiguration> outputs) {
        if (ProductConfig.isSupportOffline) {
            mOutWidth = previewSize.getWidth();
            mOutHeight = previewSize.getHeight();
        }
    }

    /**
     * On products without offline support this returns a reprocess input configuration in the raw
     * capture's format, sized to the first output size the stream map lists for that format;
     * otherwise it returns null. mRawImageCapture must already be set.
     */
    public InputConfiguration configInputStream(Size mExtraTextureSzie, Size size, CaptureRequest.Builder builder) {
        // raw input
        if (!ProductConfig.isSupportOffline) {
            CameraCharacteristics pc = getCameraCharacteristics();
            StreamConfigurationMap map = pc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] s = map.getOutputSizes(mRawImageCapture.getFormat());
            return new InputConfiguration(s[0].getWidth(), s[0].getHeight(), mRawImageCapture.getFormat());
        }
        return null;
    }

    /**
     * Closing the previous writer first means a session reconfiguration never leaves an old writer
     * open; the new writer targets the session's input surface and can hold up to 3 images.
     */
    public void configPreview(CameraCaptureSession cameraCaptureSession, CaptureRequest.Builder builder, List<OutputConfiguration> outputs, SurfaceTexture output) {
        if (mRawImageWriter != null) {
            mRawImageWriter.close();
        }
        if (!ProductConfig.isSupportOffline) {
            mRawImageWriter = ImageWriter.newInstance(cameraCaptureSession.getInputSurface(), 3);
        }
    }

    /**
     * Copies every setting a later callback needs into final locals, because the callbacks run
     * after this returns and possibly on other threads. It then builds the task, wires the
     * capture, image and post-processing callbacks, and returns what captureBurstEx returns.
     */
    public boolean onShutterButtonClick(TotalCaptureResult chrReslt, int physicalCameraId,
                           CaptureRequest.Builder builder,
                           int nightSceneMode, boolean hdrEnable,
                           TexturePreview extraTexture,
                           float currentUserZoomRatio,
                           float[] re, int aiInfo) {
        // A one-element array lets the anonymous callback store the thumbnail, since captured
        // locals must be effectively final.
        final Bitmap[] thumb = new Bitmap[1];
        mRawImageCapture.configCaptureRequestBuilder(builder);
        mModuleReference.getCameraCaptureSession();
        SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        final boolean isFrontCam = mModeImpl.isFrontCam();
        // A fresh random id per shot keeps each burst's task separate in the post-processing
        // center.
        final String sessionId = UUID.randomUUID().toString();
        final int captureDegree = mModuleReference.getSettingProxy().getCaptureOrientation();
        final int filterId = mModuleRequester.getFilterId();
        final int outWidth = mOutWidth;
        final int outHeight = mOutHeight;
        final int previewDegree = settingProxy.getDisplayOrientation();
        final boolean isMirror = isFrontCam && settingProxy.isMirror();
        Location curLocation = mModuleReference.getSettingProxy().getCurLocation();
        // Unboxed into an int, so the builder must already carry an AE exposure compensation
        // value.
        final int touchEvValue = builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        float mLuxIndex = SettingCharacteristics.getLuxIndex(chrReslt);
        // Night mode other than NONE alone forces the HDR burst. Otherwise HDR must be on, touch
        // EV must be 0, and one lux/exposure case must hold. Example: lux 100, re[0] 0.05 gives
        // true (13 frames); lux 60, re[0] 0.05 gives false, since 0.05 is not above 0.08.
        boolean mDarkHdr = (nightSceneMode != SettingCharacteristics.NightSceneMode.NONE.ordinal())
                || (hdrEnable && ((mLuxIndex >= PREVIEW_LUX_INDEX_MIN && mLuxIndex < PREVIEW_LUX_INDEX_MAX
                && re[0] >= SR_OVER_EXP_LIMIT_MIN) || (re[0] > SR_OVER_EXP_LIMIT_MAX && mLuxIndex < PREVIEW_LUX_INDEX_MIN)
                || (mLuxIndex >= PREVIEW_LUX_INDEX_MAX))
                && touchEvValue == 0);
        // 13 is the 10 base frames plus 3 under-exposed frames, which matches rawImageNums in
        // applyRealParameters.
        int imageCount = mDarkHdr ? 13 : 10;
        LogUtil.i(TAG, "imageCount = " + imageCount);
        // Array form so onCaptureFailed can set it and run() can read it later, when
        // post-processing starts.
        final boolean[] isCaptureFailed = new boolean[1];
        // The task gathers this burst's raw images and capture results, and carries the subtasks
        // that run after ProcessData.
        final PostProcessTask task = new PostProcessTask(mModuleReference, sessionId,
                captureDegree, isMirror, filterId, imageCount, imageCount);
        task.setLocation(curLocation);
        CameraCharacteristics characteristics = mModuleReference.getSettingProxy().getCameraCharacteristics(physicalCameraId);
        Rect mSensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF mSensorPhysicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        task.setSensorRect(mSensorArraySize);
        Handler handler = mModuleReference.getHandler();
        int waterMarkStatus = mModuleRequester.getWaterMarkStatus();
        // Stays true from here until the callbacks see the data ready or the sequence completes,
        // so isCapturing blocks a second shot meanwhile.
        mRawSRShooting = true;
        // Snapshot so a setInSensorZoomStatus call during the burst cannot change this shot's zoom
        // handling.
        final int inSensorZoomStatus = mInSensorZoomStatus;
        PreviewShotCallback previewShotCallback = null;
        // On offline products one preview frame is copied into the task as a preview image, and
        // SHOT2SEE is queued so a thumbnail can be stored before the full result.
        if (ProductConfig.isSupportOffline) {
            previewShotCallback = new PreviewShotCallback(previewDegree, 1.0f, isFrontCam && !isMirror,
                    WaterMarkManager.isWaterMarkLabel(waterMarkStatus)) {
                @Override
                public void onOneShotPreviewFrameData(ByteBuffer buffer, int width, int height) {
                    // A null frame is ignored; no preview image is added.
                    if (null == buffer) return;
                    ImageBuffer image = new ImageBuffer(42, width, height);
                    image.setByteBuffers(new ByteBuffer[]{buffer});
                    task.addPreviewImage(image);
                }
            };
            task.addTask(CapturePostProcessingCenter.SHOT2SEE);
        }
        PreviewShotCallback mPreviewShotCallback = previewShotCallback;
        // Subtasks run in the order they are added: SHOT2SEE on offline products, CALLBACK,
        // WATER_MARK when a watermark is on, and YUV2JPEG on offline products.
        task.addTask(CapturePostProcessingCenter.CALLBACK);
        // run() does the heavy work through ProcessData; onProgress stores the early thumbnail and
        // onEnd settles the busy counter, storage and native resources.
        CapturePostProcessingCenter.PostProcessCallback callback = new CapturePostProcessingCenter.PostProcessCallback() {
            @Override
            public void onStart(PostProcessTask task) {
                LogUtil.i(TAG, "onStart: " + task.getSessionId());
            }

            @Override
            public void onProgress(PostProcessTask task, int index, int total) {
                LogUtil.i(TAG, "onProgress: index=" + index + ",total=" + total);
                // The subtask list is indexed by progress index. SHOT2SEE, added only on
                // offline-capable products, produces the thumbnail that is stored early.
                int subTask = task.getSubTasks().get(index);
                if (subTask == CapturePostProcessingCenter.SHOT2SEE) {
                    thumb[0] = task.getThumb();
                    if (thumb[0] != null) {
                        mModeImpl.addPreviewToStorage(task);
                    }
                }
            }

            @Override
            public void run() {
                // isCaptureFailed[0] is read when run() executes, after the sequence has
                // completed, so a failure anywhere in the burst selects the capture-fail path.
                ProcessData(chrReslt, physicalCameraId, inSensorZoomStatus,
                        outWidth,
                        outHeight, previewDegree, captureDegree, task, currentUserZoomRatio, re, isCaptureFailed[0]);
            }

            @Override
            public void onEnd(PostProcessTask task) {
                LogUtil.i(TAG, "onEnd: " + task.getSessionId());
                // getAndDecrement returns the old count. Example: old 2, new 1, so the count
                // crosses below SR_POST_PROCESS_LMT and message 10304 is sent with false; old 1,
                // new 0 sends nothing.
                int num = mPostProcessCount.getAndDecrement();
                int postProcessCount = num - 1;
                if (ProductConfig.isSupportOffline) {
                    if (num >= SR_POST_PROCESS_LMT && postProcessCount < SR_POST_PROCESS_LMT) {
                        mOutputInterface.postMessageToUi(10304, false,
                                0, 0);
                    }
                    mModeImpl.updatePhotoToStorage(task);
                }
                // The task's images are closed here, and uninit then frees the native handle, so
                // each shot re-creates it in ProcessData.
                task.getImages().forEach(ImageBuffer::close);
                uninit();
            }
        };
        task.setPostProcessCallback(callback);
        if (waterMarkStatus > 0) {
            task.setSensorPhysicalSize(mSensorPhysicalSize);
            task.setWaterMarkStatus(waterMarkStatus);
            task.addTask(CapturePostProcessingCenter.WATER_MARK);
        }
        if (ProductConfig.isSupportOffline) {
            task.addTask(CapturePostProcessingCenter.YUV2JPEG);
        }
        // Each camera callback adds its piece to the task and then checks isDataReady, the same as
        // the image listener does, so completion can be found on either path.
        CameraCaptureSession.CaptureCallback chrCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session,
                                           CaptureRequest request,
                                           TotalCaptureResult result) {
                task.addCaptureResults(result);
                if (task.isDataReady()) {
                    CapturePostProcessingCenter.getInstance().postTask(task);
                    // Unlike the image listener, this path sends message 10304 at the limit on all
                    // products, not only offline ones.
                    if (mPostProcessCount.incrementAndGet() >= SR_POST_PROCESS_LMT) {
                        mOutputInterface.postMessageToUi(10304, true, 0,
                                0);
                    }
                    mRawSRShooting = false;
                }
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session,
                                        CaptureRequest request,
                                        CaptureFailure failure) {
                // A failure only sets the flag; whether a partial task is posted is decided once
                // the whole sequence completes.
                super.onCaptureFailed(session, request, failure);
                isCaptureFailed[0] = true;
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session,
                                                   int sequenceId, long frameNumber) {
                super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
                // Cleared at sequence end even when no task was posted, so a failed burst does not
                // leave the camera marked as shooting.
                mRawSRShooting = false;
                if (isCaptureFailed[0]) {
                    List<ImageBuffer> images = task.getImages();
                    // With at least one image the task is posted anyway, and run() takes the
                    // saveCaptureFailImage path, which uses only the first raw frame.
                    if (images.size() > 0) {
                        if (mPostProcessCount.incrementAndGet() >= SR_POST_PROCESS_LMT) {
                            mOutputInterface.postMessageToUi(10304, true, 0,
                                    0);
                        }
                        CapturePostProcessingCenter.getInstance().postTask(task);
                    } else {
                        images.forEach(ImageBuffer::close);
                    }
                }
                LogUtil.i(TAG, "capture failed to close incomplete images.");
            }
        };


        // Each acquired image is wrapped in an ImageBuffer and added to the task; a null reference
        // is logged and ignored.
        ImageCapture.OnImageAvailableListener imageAvailableListener = (reader, holder) -> {
            ImageReaderReference.ImageReference reference = reader.acquireNextImage();
            LogUtil.i(TAG, "onImageAvailable:" + reference);
            if (reference != null) {


                task.addImage(new ImageBuffer(reference));

                if (task.isDataReady()) {
                    if (ProductConfig.isSupportOffline) {
                        // Message 10304 is only sent here on offline-capable products, while the
                        // busy counter is raised on all products. At SR_POST_PROCESS_LMT (2) or
                        // more, message 10304 is sent with true and isCapturing() reports busy.
                        if (mPostProcessCount.incrementAndGet() >= SR_POST_PROCESS_LMT) {
                            mOutputInterface.postMessageToUi(10304, true, 0,
                                    0);
                        }
                    } else {
                        mPostProcessCount.incrementAndGet();
                    }
                    CapturePostProcessingCenter.getInstance().postTask(task);
                    mRawSRShooting = false;

                }
            }
        };
        // Tracking data comes from the preview result chrReslt and settings taken before the
        // burst, not from the captured frames.
        CaptureDataTrackingInfo trackingInfo = new CaptureDataTrackingInfo();
        trackingInfo.setModeId(mModeImpl.getModeId());
        trackingInfo.setCameraId(physicalCameraId);
        trackingInfo.setFilterId(filterId);
        trackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        trackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        trackingInfo.setWaterMarkStatus(waterMarkStatus);
        Face[] previewFaces = chrReslt.get(CaptureResult.STATISTICS_FACES);
        if (previewFaces != null) {
            trackingInfo.setFaceNum(previewFaces.length);
        }
        trackingInfo.addAlgorithm("RAWSR");
        // RAWSR_HDR is recorded only for the 13-frame burst.
        if (mDarkHdr) {
            trackingInfo.addAlgorithm("RAWSR_HDR");
        }
        float cct = VendorTagUtil.getWbColorTemperatureValue(chrReslt);
        // Unboxed into an int, so the preview result must contain SENSOR_SENSITIVITY.
        int iso = chrReslt.get(CaptureResult.SENSOR_SENSITIVITY);
        trackingInfo.setCct(cct);
        trackingInfo.setIso(iso);
        trackingInfo.setIr(SettingCharacteristics.getIR(chrReslt));
        trackingInfo.setHdrStatus(hdrEnable ? 1 : 0);
        trackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        trackingInfo.setOverExp(re[0]);
        trackingInfo.setUnderExp(re[1]);
        trackingInfo.setLuxIndex(mLuxIndex);
        trackingInfo.setAiSceneInfo(aiInfo);
        mModuleReference.getCameraDataTracking().trackingData("capture_info", trackingInfo.toString());
        // The request list is built only now, after every callback is in place, and
        // captureBurstEx's boolean becomes this method's result.
        return mRawImageCapture.captureBurstEx(applyRealParameters(builder, mSensorArraySize, inSensorZoomStatus, nightSceneMode,
                hdrEnable, extraTexture, touchEvValue, re, mDarkHdr), chrCallback,
                imageAvailableListener, mPreviewShotCallback, handler, true);
    }

    /**
     * Used after a failed burst: only the first raw frame is reprocessed offline, with
     * super-resolution off and the capture-fail key on. Its YUV output then replaces the task's
     * raw frames and results. ProcessData passes captureDegree as previewDegree.
     */
    private void saveCaptureFailImage(final PostProcessTask task, List<ImageBuffer> rawImages,
                                      List<CaptureResult> pChrResult, final int outWidth,
                                      final int outHeight, int[] cropRegion, int previewDegree, TotalCaptureResult totalResult, float zoomRatio, int physicalCameraId) {
        LogUtil.e(TAG, "saveCaptureFailImage: ++++++++++++, rotation = " + previewDegree + "    getCaptureOrientation = " + mModuleReference.getSettingProxy().getCaptureOrientation());
        // Read before the raw images are closed further down; doProcessOffline needs this image
        // still open.
        Image rawImage = rawImages.get(0).getImageRef().get();
        Image image = OfflinePostProc.dequeueYuvInputImage(outWidth, outHeight);
        Rect algoCropRegion = new Rect(cropRegion[0], cropRegion[1], cropRegion[2], cropRegion[3]);
        // The crop region is scaled by 2 on every edge. Example: [100,200,900,800] becomes
        // [200,400,1800,1600].
        algoCropRegion.left *= 2;
        algoCropRegion.top *= 2;
        algoCropRegion.right *= 2;
        algoCropRegion.bottom *= 2;
        Map keyValues = new HashMap<>();
        keyValues.put(CaptureRequest.SCALER_CROP_REGION, algoCropRegion);
        keyValues.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, physicalCameraId);
        keyValues.put("mmf_offline_release", false);
        keyValues.put(CaptureRequest.NOISE_REDUCTION_MODE, 1);
        if (ProductConfig.isQCOM) {
            keyValues.put(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
        } else if (ProductConfig.isMTK) {
            keyValues.put(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0);
        }
        keyValues.put(CaptureRequest.CONTROL_CAPTURE_INTENT, 2);
        keyValues.put(CaptureRequest.CONTROL_ZOOM_RATIO, 1f);
        keyValues.put(SettingCharacteristics.NT_SR_ENABLE, 0);
        keyValues.put(SettingCharacteristics.NT_SR_ENABLE_CAPTURE_FAIL, (byte) 1);
        LogUtil.e(TAG, "saveCaptureFailImage: NT_SR_ENABLE_CAPTURE_FAIL = 1 ");
        keyValues.put(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0);
        keyValues.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                SettingCharacteristics.NightSceneMode.NONE.ordinal());
        keyValues.put(SettingCharacteristics.NT_SR_ZOOM_RATIO, zoomRatio);
        // The first stored capture result is cast to TotalCaptureResult, so that list must hold
        // total results.
        OfflinePostProc.doProcessOffline(rawImage, image, (TotalCaptureResult) pChrResult.get(0), 1, keyValues);
        YuvImage yuvImage = YuvUtils.convImageToYuvImage(outWidth, image, previewDegree, false);
        // A 90 or 270 degree rotation swaps the stored size. Example: 4000x3000 at 90 degrees is
        // stored as 3000x4000.
        final int real_outWidth, real_outHeight;
        if (previewDegree == 90 || previewDegree == 270) {
            real_outWidth = outHeight;
            real_outHeight = outWidth;
        } else {
            real_outWidth = outWidth;
            real_outHeight = outHeight;
        }
        // Raw frames are closed and both lists cleared before the single YUV image and the preview
        // result are added to the task.
        rawImages.forEach(ImageBuffer::close);
        rawImages.clear();
        pChrResult.clear();
        task.addImage(new ImageBuffer(yuvImage.getYuvFormat(), real_outWidth, real_outHeight, yuvImage.getYuvData(), image.getTimestamp()));
        task.addCaptureResults(totalResult);
        image.close();
    }

    /**
     * Runs on the post-processing side. It works out the crop region, then either saves a
     * capture-fail image or passes each frame with its metadata to the native algorithm. After the
     * last frame it runs the final process step and, on offline products, reprocesses the P010
     * output into a YUV image for the later subtasks.
     */
    private void ProcessData(TotalCaptureResult previewResult,
                             int physicalCameraId, int inSensorZoomStatus,
                             int outWidth, int outHeight, int previewDegree,
                             int captureDegree, PostProcessTask task, float currentUserZoomRatio,
                             float[] re, boolean isCaptureFailed) {
        LogUtil.d(TAG, "start process data");
        int dataNum = task.getInputImgCount();
        boolean uw = Utils.isWideAngleCam(physicalCameraId);
        // A wide-angle camera is never treated as front, even if Utils.isFrontCamera would return
        // true for its id.
        boolean isFront = !uw && Utils.isFrontCamera(physicalCameraId);
        int rawFormat = RawFormat.getRawFormatByCameraId(physicalCameraId);
        LogUtil.i(TAG, "dataNum = " + dataNum + "   uw = " + uw + "   rawFormat = " + rawFormat + "   cameraId = " + physicalCameraId);
        List<CaptureResult> pChrResult = task.getCaptureResults();
        List<ImageBuffer> rawImages = task.getImages();
        float realCurrentUserZoomRatio = currentUserZoomRatio;
        // With in-sensor zoom the sensor already crops by 2, so the ratio is halved. Example: 4.0
        // becomes 2.0.
        if (inSensorZoomStatus == 1) {
            realCurrentUserZoomRatio = realCurrentUserZoomRatio / 2;
            LogUtil.d(TAG, "ProcessData: zoomRatio = " + realCurrentUserZoomRatio);
        }
        // Output aspect ratio. Example: 4000x3000 gives 1.333 and 1920x1080 gives about 1.778.
        float cur_radio = 1.0f * outWidth / outHeight;
        int[] cropRegion = new int[4];
        int[] algoCropRegion = new int[4];
        Rect sensorRect = task.getSensorRect();
        Rect realCropRegion = mModuleRequester.convertZoomRationToCropRegion(sensorRect, realCurrentUserZoomRatio);
        LogUtil.d(TAG, "ProcessData: scale = " + cur_radio);
        // Any ratio above 1.0 and below about 1.3433 uses the zoom crop unchanged; other ratios
        // are recropped around its centre in the else branch.
        if (cur_radio > 1.0f && (cur_radio - 1.3333) < 0.01) {
            cropRegion[0] = realCropRegion.left;
            cropRegion[1] = realCropRegion.top;
            cropRegion[2] = realCropRegion.right;
            cropRegion[3] = realCropRegion.bottom;
        } else {
            int realCropWidth = realCropRegion.width();
            int realCropHeight = realCropRegion.height();
            // Example: output 1920x1080 (ratio 1.778) and a 4000x3000 crop give width
            // max(4000,3000)=4000 and height 4000/1.778=2250, centred on the crop centre. Ratios
            // of 1.0 or less take the smaller side as the width.
            int cropWidth = cur_radio > 1.0f ? Math.max(realCropWidth, realCropHeight) : Math.min(realCropWidth, realCropHeight);
            int cropHeight = (int) (cropWidth / cur_radio);
            int centerX = realCropRegion.centerX();
            int centerY = realCropRegion.centerY();
            cropRegion[0] = centerX - cropWidth / 2;
            cropRegion[1] = centerY - cropHeight / 2;
            cropRegion[2] = centerX + cropWidth / 2;
            cropRegion[3] = centerY + cropHeight / 2;
            LogUtil.d(TAG, "ProcessData: referenceLength = " + cropWidth + "    length = " + cropHeight + "   cropRegion = [ " + cropRegion[0] + "," + cropRegion[1] + "," + cropRegion[2] + "," + cropRegion[3] + "]");
        }
        if (isCaptureFailed) {
            saveCaptureFailImage(task, rawImages, pChrResult, outWidth, outHeight, cropRegion, captureDegree,
                    previewResult, realCurrentUserZoomRatio, physicalCameraId);
        } else {
            // Frames 0 to 9 get EV 0 and frames 10 and up get -2 or -3, which mirrors the EV
            // offsets applied in applyRealParameters.
            float[] evIndexValues = new float[dataNum];
            // Sized from the first raw frame; init reuses the existing handle when the size has
            // not changed.
            init(rawImages.get(0).getImageRef().getWidth(), rawImages.get(0).getImageRef().getHeight());
            int rawSrIndex = 0;
            for (int ii = 0; ii < dataNum; ii++) {
                int evValues = 0;
                if (ii >= 10) {
                    evValues = re[0] >= SR_OVER_EXP ? evMaxuseValue : evMinuseValue;
                }
                evIndexValues[ii] = evValues;
                CaptureResult chrData = pChrResult.get(ii);
                ImageBuffer rawData = rawImages.get(ii);
                // A missing result or buffer stops the loop, so the final process step, which runs
                // only when rawSrIndex reaches dataNum - 1, is skipped for this shot.
                if (chrData == null || rawData == null || rawData.getImageRef().get() == null || rawData.getByteBuffers()[0] == null) {
                    LogUtil.w(TAG, "captureResult or rawData is null");
                    break;
                }
                // SENSOR_EXPOSURE_TIME is in nanoseconds, so dividing gives milliseconds. Example:
                // 33,333,333 ns is about 33.33 ms.
                float long_exp = chrData.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000000.0f;
                float adrcGain = SettingCharacteristics.getAdrcGain(chrData);
                float total_gain = SettingCharacteristics.getTotalGain(chrData);
                float sensor_gain = SettingCharacteristics.getSensorGain(chrData, physicalCameraId);
                // The digital gain is whatever total gain the sensor gain does not account for,
                // and the total is then rebuilt including the ADRC gain. Example: total 8 and
                // sensor 4 give dg 2; with adrc 1.5 the total becomes 12 and previewCubeIndex
                // becomes 600.
                float dg_gain = total_gain / sensor_gain;
                total_gain = sensor_gain * dg_gain * adrcGain;
                float[] sensitivitys = SettingCharacteristics.getAECsensitivity(chrData);
                int previewCubeIndex = (int) (total_gain * 50.0f);
                LogUtil.i(TAG, "ProcessData: totalGain=" + total_gain + ", shutter=" + long_exp + ", ev=" + evValues
                        + "   mPreviewResult adrcGain = " + adrcGain + "   sensitivitys = " + Arrays.toString(sensitivitys));
                // Unboxed, so each frame's result must contain JPEG_ORIENTATION.
                int jpegOrientation = chrData.get(CaptureResult.JPEG_ORIENTATION);
                int[] faceRectNormize = new int[2];
                Face[] faces = chrData.get(CaptureResult.STATISTICS_FACES);
                // faces.length is read directly, so STATISTICS_FACES must be present in every
                // frame's result; the array gets one row of 4 ints per face.
                faceRectNormize[0] = faces.length;
                faceRectNormize[1] = 4;
                int[][] faceRectTrans = new int[faceRectNormize[0]][faceRectNormize[1]];
                getFacesFromPreivewCoordinate(faces, sensorRect, realCropRegion, faceRectTrans);
                int faceCount = faces.length;
                float[] roiRect = {0f, 0f, 0f, 0f};
                float[] whiteBalanceGain = {SettingCharacteristics.getAWBRGain(chrData), SettingCharacteristics.getAWBGGain(chrData),
                        SettingCharacteristics.getAWBBGain(chrData)};
                float luxIndex = SettingCharacteristics.getLuxIndex(chrData);
                long shutter = chrData.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                int[] rgmDim = {4, 221};
                float[][] rgmTable = new float[rgmDim[0]][rgmDim[1]];
                float[] ccm = new float[9];
                float[] gamma = new float[257];
                // The CCM and gamma come from the preview result rather than from each frame, so
                // every frame gets the same tables.
                if (previewResult != null) {
                    Rational[] whiteBalanceCCM = SettingCharacteristics.getCCM(previewResult);
                    if (whiteBalanceCCM.length > 0) {
                        for (int i = 0; i < whiteBalanceCCM.length; i++) {
                            Rational rational = whiteBalanceCCM[i];
                            // ccm has room for 9 values, so the CCM from getCCM must have at most
                            // 9 entries.
                            ccm[i] = rational.floatValue();
                        }
                    }
                    byte[] gammaData = new byte[0];
                    try {
                        gammaData = SettingCharacteristics.getGAMMA(previewResult);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "ProcessData: e", e);
                    }
                    // Gamma values are read as 4-byte little-endian ints starting at byte 12, so
                    // the data must hold at most 257 such values after that point to fit the gamma
                    // array.
                    if (gammaData != null && gammaData.length > 0) {
                        int idg = 0;
                        for (int j = 12; j < gammaData.length; j += 4) {
                            gamma[idg] = bytes2int(new byte[]{gammaData[j], gammaData[j + 1], gammaData[j + 2], gammaData[j + 3]});
                            idg++;
                        }
                    }
                }
                LogUtil.i(TAG, "ProcessData: rxc=13x17, gc=884   ccmFloat = " + Arrays.toString(ccm));
                // 17 by 13 is 221, the width of every rgmTable row, so all four rows are filled
                // with 1.0.
                int iRgm = 0;
                for (int i = 0; i < 17; ++i) {
                    for (int j = 0; j < 13; ++j) {
                        rgmTable[0][iRgm] = 1.0f;
                        rgmTable[1][iRgm] = 1.0f;
                        rgmTable[2][iRgm] = 1.0f;
                        rgmTable[3][iRgm++] = 1.0f;
                    }
                }
                // Reflection reads the HardwareBuffer's native pointer, which OfflinePostProc
                // turns into a file descriptor and a graphic buffer for the native call.
                Long hardwareBuffer = (Long) ApiHelper.getDeclaredField(
                        "android.hardware.HardwareBuffer",
                        "mNativeObject", rawImages.get(ii).getImageRef().get().getHardwareBuffer());
                int runningImageFd = OfflinePostProc.getHardwareBufferFD(hardwareBuffer);
                RawSuperResolutionUtil.addInputImage(OfflinePostProc.getGraphicBuffer(hardwareBuffer), runningImageFd,
                        rawData.getImageRef().get().getHardwareBuffer(),
                        rawData.getByteBuffers()[0],
                        rawData.getWidth(), rawData.getHeight(),
                        rawSrIndex, evValues, true,
                        uw, 0.0f,
                        roiRect, ccm, gamma,
                        whiteBalanceGain, long_exp,
                        sensor_gain, dg_gain,
                        total_gain, luxIndex, shutter,
                        adrcGain, 0, 221, rgmTable,
                        isFront, rawFormat, dataNum, faceCount, jpegOrientation, faceRectTrans,
                        previewDegree, previewCubeIndex, inSensorZoomStatus, mAlgoHandle);
                LogUtil.d(TAG, "end process data:" + rawSrIndex);
                // rawSrIndex matches ii while no frame is skipped, so the final step runs at the
                // last frame. Example: with 10 frames, indices 0 to 8 only advance the index and
                // ii = 9 runs processImageCorrectly.
                if (rawSrIndex == dataNum - 1) {
                    task.getMakerNote().put("ID", String.valueOf(physicalCameraId));
                    task.getMakerNote().put("RAWSR:", String.format(
                            Locale.ENGLISH, "[INSENSORZOOM:%d,ZOOM_RATIO:%.2f,HDR STATUS:%d]",
                            inSensorZoomStatus, realCurrentUserZoomRatio, task.getImages().size() > 10 ? 1 : 0));
                    long[] gtm = SettingCharacteristics.getGTM(previewResult);
                    LogUtil.d(TAG, "RawSuperResolutionUtil.ProcessImage ++");
                    // The algorithm writes into a P010 image of the output size; plane 2 is passed
                    // as the U buffer and plane 1 as the V buffer.
                    Image algoImage = OfflinePostProc.dequeueP010InputImage(outWidth, outHeight);
                    ByteBuffer p010_Y_buffer = algoImage.getPlanes()[0].getBuffer();
                    int row0_stride = algoImage.getPlanes()[0].getRowStride();
                    ByteBuffer p010_U_buffer = algoImage.getPlanes()[2].getBuffer();
                    int row2_stride = algoImage.getPlanes()[2].getRowStride();
                    ByteBuffer p010_V_buffer = algoImage.getPlanes()[1].getBuffer();
                    int row1_stride = algoImage.getPlanes()[1].getRowStride();
                    // Beyond the EV list, every other per-frame value passed here is the last
                    // frame's; the native call also fills algoCropRegion with the crop it
                    // produced.
                    RawSuperResolutionUtil.processImageCorrectly(OfflinePostProc.getHardwareBufferFD(
                                    (Long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer",
                                            "mNativeObject",
                                            algoImage.getHardwareBuffer())), algoImage.getHardwareBuffer(),
                            outWidth, algoImage.getHeight(),
                            evIndexValues, gtm, isFront, rawFormat, faceCount, jpegOrientation, faceRectTrans,
                            previewDegree, evValues, 0.0f, roiRect,
                            whiteBalanceGain, long_exp, sensor_gain, dg_gain,
                            total_gain, luxIndex, shutter,
                            adrcGain, 0, 221, rgmTable, p010_Y_buffer, row0_stride,
                            p010_U_buffer, row2_stride, p010_V_buffer, row1_stride,
                            cropRegion, algoCropRegion, mAlgoHandle);
                    LogUtil.d(TAG, "RawSuperResolutionUtil.ProcessImage --");
                    // Raw frames are closed only once the native step has consumed them all.
                    rawImages.forEach(ImageBuffer::close);
                    rawImages.clear();
                    pChrResult.clear();
                    // Without offline support the P010 image is closed at once; otherwise it is
                    // still needed as reprocess input and is closed in the finally block.
                    if (!ProductConfig.isSupportOffline) {
                        algoImage.close();
                    }

                    // The algorithm's crop is intersected with the request's crop region when one
                    // exists; the result goes only to the log.
                    Rect algoRegion = new Rect(algoCropRegion[0], algoCropRegion[1], algoCropRegion[2], algoCropRegion[3]);
                    Rect zoomRegion = chrData.getRequest().get(CaptureRequest.SCALER_CROP_REGION);
                    LogUtil.i(TAG, "reprocess: algo outCropRegion=" + algoRegion);
                    if (zoomRegion != null) {
                        LogUtil.i(TAG, "reprocess: zoom outCropRegion=" + zoomRegion);
                        algoRegion.intersect(zoomRegion);
                    }
                    LogUtil.i(TAG, "reprocess: final outCropRegion=" + algoRegion);

                    if (ProductConfig.isSupportOffline) {
                        Image yuvImage = null;
                        try {
                            LogUtil.i(TAG, "doProcessOffline+++");
                            yuvImage = OfflinePostProc.dequeueYuvInputImage(outWidth, outHeight);
                            Rect algoRect = chrData.get(CaptureResult.SCALER_CROP_REGION);
                            // The crop is set to twice the raw frame size. Example: a 4096x3072
                            // raw frame gives 0,0,8192,6144.
                            algoRect.left = 0;
                            algoRect.top = 0;
                            algoRect.right = rawData.getWidth() * 2;
                            algoRect.bottom = rawData.getHeight() * 2;

                            Map keyValues = new HashMap<>();
                            keyValues.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, physicalCameraId);
                            keyValues.put(CaptureRequest.SCALER_CROP_REGION, algoRect);
                            keyValues.put(CaptureRequest.NOISE_REDUCTION_MODE, 1);
                            if (ProductConfig.isQCOM) {
                                keyValues.put(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
                            } else if (ProductConfig.isMTK) {
                                keyValues.put(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0);
                            }
                            keyValues.put(CaptureRequest.CONTROL_CAPTURE_INTENT, 2);
                            keyValues.put(CaptureRequest.CONTROL_ZOOM_RATIO, 1f);
                            keyValues.put(SettingCharacteristics.NT_SR_ENABLE, 1);
                            keyValues.put(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0);
                            keyValues.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                                    SettingCharacteristics.NightSceneMode.NONE.ordinal());
                            keyValues.put(SettingCharacteristics.NT_SR_ZOOM_RATIO, realCurrentUserZoomRatio);
                            // The P010 result is reprocessed offline with super-resolution on,
                            // then converted and rotated by captureDegree. A 90 or 270 degree
                            // rotation swaps width and height, as in saveCaptureFailImage.
                            OfflinePostProc.doProcessOffline(algoImage, yuvImage, previewResult,
                                    4, keyValues);
                            YuvImage yuv = YuvUtils.convImageToYuvImage(outWidth, yuvImage, captureDegree, false);
                            int real_outWidth, real_outHeight;
                            if (captureDegree == 90 || captureDegree == 270) {
                                real_outWidth = outHeight;
                                real_outHeight = outWidth;
                            } else {
                                real_outWidth = outWidth;
                                real_outHeight = outHeight;
                            }
                            task.addImage(new ImageBuffer(yuv.getYuvFormat(), real_outWidth, real_outHeight, yuv.getYuvData(), yuvImage.getTimestamp()));
                            task.addCaptureResults(chrData);
                            LogUtil.d(TAG, "doProcessOffline---");
                        } catch (Exception e) {
                            // On failure no YUV image is added to the task and the shooting flag
                            // is cleared; the finally block still closes both images.
                            mRawSRShooting = false;
                            LogUtil.e(TAG, "doProcessOffline failed", e);
                        } finally {
                            algoImage.close();
                            if (yuvImage != null) {
                                yuvImage.close();
                            }
                        }
                    }
                } else {
                    rawSrIndex++;
                }
            }
        }

    }

    /**
     * Maps each face box from sensor coordinates into the crop region by scaling with the
     * crop-to-sensor size ratio and offsetting by the crop origin. Example: sensor 4000x3000, crop
     * (1000,750)-(3000,2250), face (400,300)-(800,700) gives (1200,900)-(1400,1100). Multiplying
     * before dividing limits integer truncation. pFacesArray needs a row for each face.
     */
    private void getFacesFromPreivewCoordinate(Face[] pFaces, Rect pSensorRect, Rect pCropRegion, int[][] pFacesArray) {
        LogUtil.d(TAG, "getFacesFromPreivewCoordinate: faces = " + Arrays.toString(pFaces) + "   sensorRect = " + pSensorRect + "     zoomCropRegion = " + pCropRegion);
        for (int i = 0; i < pFaces.length; i++) {
            Rect rawFaceRect = pFaces[i].getBounds();
            int top = pCropRegion.top + rawFaceRect.top * pCropRegion.height() / pSensorRect.height();
            int faceHeight = rawFaceRect.height() * pCropRegion.height() / pSensorRect.height();
            int bottom = top + faceHeight;

            int left = pCropRegion.left + rawFaceRect.left * pCropRegion.width() / pSensorRect.width();
            int faceWidth = rawFaceRect.width() * pCropRegion.width() / pSensorRect.width();
            int right = left + faceWidth;
            pFacesArray[i][0] = left;
            pFacesArray[i][1] = top;
            pFacesArray[i][2] = right;
            pFacesArray[i][3] = bottom;
            LogUtil.d(TAG, "getFacesFromPreivewCoordinate: faceTop = " + top + "   faceBottom = " + bottom + "    faceH = " + faceHeight);
            LogUtil.d(TAG, "getFacesFromPreivewCoordinate: faceLeft = " + left + "   faceRight = " + right + "    faceW = " + faceWidth);
        }
    }

    /**
     * Builds the burst from one builder that is changed in place and snapshotted with build() per
     * frame, so settings carry into later frames. Frames 0 to 9 target the extra texture and are
     * numbered 1 to 10 of 10. Frames 10 to 12 drop that target, turn ZSL off and lower EV.
     * Example: touch EV 0 and re[0] 0.2 give -18.
     */
    private List<CaptureRequest> applyRealParameters(CaptureRequest.Builder builder,
                                                     Rect sensorArraySize, int inSensorZoomStatus,
                                                     int nightSceneMode, boolean hdrEnable,
                                                     TexturePreview extraTexture,
                                                     int touchEvValue, float[] re, boolean mDarkHdr) {
        LogUtil.i(TAG, "hdrEnable:" + hdrEnable + ", nightSceneMode:" + nightSceneMode);
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
        List<CaptureRequest> realRequestBurst = new ArrayList<>();
        // AE and AWB are locked for the whole burst, so all frames share the same exposure and
        // white-balance base apart from the deliberate EV offset.
        builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        builder.set(SettingCharacteristics.NT_SR_ENABLE, 1);
        builder.set(SettingCharacteristics.NT_MOTION_ENABLE, 0);
        builder.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, 0);
        builder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0);
        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                SettingCharacteristics.NightSceneMode.NONE.ordinal());
        // With sensor zoom support only the in-sensor zoom key is set; otherwise the crop is reset
        // to the full 1.0x region and the zoom ratio to 1, leaving zoom to ProcessData's crop.
        if (ProductConfig.isSupportRawSuperResolutionSensorZoom) {
            builder.set(SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY,
                    inSensorZoomStatus == 1 ? 1 : 0);
            LogUtil.i(TAG, "applyRealParameters: NT_IN_SENSOR_ZOOM_CAPTURE_KEY = " + inSensorZoomStatus);
        } else {
            Rect digitalZoomCropRegion = mModuleRequester.convertZoomRationToCropRegion(sensorArraySize, 1.0f);
            builder.set(CaptureRequest.SCALER_CROP_REGION, digitalZoomCropRegion);
            builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, 1f);
        }
        int rawImageNums = mDarkHdr ? 13 : 10;
        LogUtil.i(TAG, "rawImageNums:" + rawImageNums + "   touchEvValue = " + touchEvValue);
        int ev = re[0] >= SR_OVER_EXP ? evMaxuseValue : evMinuseValue;
        for (int ii = 0; ii < rawImageNums; ++ii) {
            try {
                if (ii < 10) {
                    builder.addTarget(extraTexture.getSurface());
                    builder.set(SettingCharacteristics.NT_SEQUENCE_ID, ii + 1);
                    builder.set(SettingCharacteristics.NT_TOTAL_NUM, 10);
                    builder.set(SettingCharacteristics.NT_SR_ENABLE, 1);
                    builder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0);
                    builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, touchEvValue);
                    builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                            SettingCharacteristics.NightSceneMode.NONE.ordinal());
                } else {
                    builder.removeTarget(extraTexture.getSurface());
                    builder.set(SettingCharacteristics.NT_SEQUENCE_ID, 0);
                    builder.set(SettingCharacteristics.NT_TOTAL_NUM, 0);
                    builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
                    builder.set(SettingCharacteristics.NT_SR_ENABLE, 1);
                    builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, touchEvValue + 6 * ev);
                    builder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0);
                    builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                            SettingCharacteristics.NightSceneMode.NONE.ordinal());
                }
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "applyRealParameters: ", e);
            }
            realRequestBurst.add(builder.build());
        }
        return realRequestBurst;
    }

    public CameraCharacteristics getCameraCharacteristics() {
        return mModuleReference.getSettingProxy().getCameraCharacteristics();
    }

    /**
     * The writer is closed on the calling thread, while the offline resources and the native
     * handle are freed through CapturePostProcessingCenter's post.
     */
    public void release() {
        if (mRawImageWriter != null) {
            mRawImageWriter.close();
            mRawImageWriter = null;
        }
        CapturePostProcessingCenter.getInstance().post(() -> {
            LogUtil.i(TAG, "releaseOfflineResources: reason destroy");
            OfflinePostProc.releaseResources();
            uninit();
        });
    }

    /**
     * Only the shooting flag is cleared; isCapturing can still report busy while mPostProcessCount
     * is at or above the limit.
     */
    public void onPause() {
        mRawSRShooting = false;
    }

    /**
     * Takes the latest NV21 image, rotates it (and mirrors it for a mirrored front camera) into
     * bytes, and then closes the image. It swaps the size for 90 or 270 degrees, adds a watermark
     * when enabled, encodes JPEG at quality 95, and stores it. mModeImpl must be a PhotoMode,
     * because it is cast.
     */
    private void onCaptureFinish(ImageReader imageReader, TotalCaptureResult totalCaptureResult) {
        if (imageReader != null) {
            Image image = imageReader.acquireLatestImage();
            if (image == null) {
                return;
            }

            int iImagewidth = image.getWidth();
            int iImageheight = image.getHeight();
            long time_stamp = image.getTimestamp();
            int previewDegree = mModeImpl.getCaptureOrientation();
            byte[] data = YuvUtils.getByteFromNV21Image(image, previewDegree,
                    mModeImpl.isFrontCam() && mModuleReference.getSettingProxy().isMirror());
            image.close();

            if (previewDegree == 90 || previewDegree == 270) {
                int mW = iImagewidth;
                iImagewidth = iImageheight;
                iImageheight = mW;
            }

            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, iImagewidth, iImageheight, null);

            boolean isWaterMark = mModuleRequester.getWaterMarkStatus() > 0;
            if (isWaterMark) {
                WaterMarkManager.addWaterMark(yuvImage);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, iImagewidth, iImageheight);
            yuvImage.compressToJpeg(rect, 95, baos);
            byte[] jpegImage = baos.toByteArray();
            JpegData jpegData = new JpegData(jpegImage, time_stamp, iImagewidth, iImageheight);
            ((PhotoMode) mModeImpl).addPhotoAndExifToStorage(jpegData,
                    totalCaptureResult, mModuleRequester.getFilterId());
        }
    }

    /**
     * Busy while a burst is still arriving or while two or more tasks are being post-processed.
     * Example: count 1 with no burst gives false; count 2 gives true.
     */
    public boolean isCapturing() {
        return mRawSRShooting || mPostProcessCount.get() >= SR_POST_PROCESS_LMT;
    }










    /**
     * Scales each face box from sensor array size to thumbnail width and returns how many faces
     * were kept; faceRects and pRects need room for every face. Example: thumbnail 400 and array
     * width 4000 give rate 0.1, so (1000,800,1400,1200) becomes (100,80,140,120).
     */
    private int getNormalizedFaceRects(int thumbWidth, Face[] faces,
                                       Rect realArraySize, int[][] faceRects,
                                       Rect[] pRects) {
        int faceNum = 0;
        for (Face face : faces) {
            Rect faceRegion = face.getBounds();
            float rate = (float) thumbWidth / realArraySize.width();
            // normalizedFaceRect.width = 0; means the face is too small
            float normalizedFaceRectRatio = (float) faceRegion.width() / realArraySize.width();
            if (normalizedFaceRectRatio <= MIN_FACE_RATIO) continue;
            faceRects[faceNum] = new int[]{(int) (faceRegion.left * rate),
                    (int) (faceRegion.top * rate),
                    (int) (faceRegion.right * rate),
                    (int) (faceRegion.bottom * rate)};
            pRects[faceNum] = faceRegion;
            ++faceNum;
        }
        return faceNum;
    }

    /**
     * Writes bytes to filePath/fileName, creating the directory first. It returns quietly on null
     * bytes or when the directory cannot be made, and prints I/O errors instead of throwing them.
     */
    private static void saveData(byte[] bytes, String filePath, String fileName) {
        if (bytes == null) return;

        File dir = new File(filePath);
        if (!dir.exists()) {
            boolean mkdirs = dir.mkdirs();
            if (!mkdirs) return;
        }
        File file = new File(dir, fileName);
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            output.write(bytes);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != output) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads 4 bytes as a little-endian int; masking stops negative bytes from sign-extending.
     * Example: {0x01,0x02,0x00,0x00} gives 513, and a lone 0xFF low byte gives 255 rather than -1.
     */
    public int bytes2int(byte[] bArr) {
        int ret = 0;
        ret |= bArr[0] & 0x00FF;
        ret |= (bArr[1] << 8) & 0x0000FF00;
        ret |= (bArr[2] << 16) & 0x00FF0000;
        ret |= (bArr[3] << 24) & 0xFF000000;
        return ret;
    }

    /**
     * The value is read at the next shutter click, not by a burst already running.
     */
    public void setInSensorZoomStatus(int code) {
        mInSensorZoomStatus = code;
    }

    /**
     * A new handle is created only when none exists or when the raw size differs from the size
     * recorded for the current handle.
     */
    public void init(int rawWidth, int rawHeight) {
        if (mAlgoHandle == 0 || rawWidth != mInitWidth || rawHeight != mInitHeight) {
            mInitWidth = rawWidth;
            mInitHeight = rawHeight;
            LogUtil.d(TAG, "init: rawWidth = " + rawWidth + "   mInitHeight = " + rawHeight + "   mInitWidth = " + mInitWidth + "    rawHeight = " + rawHeight);
            mAlgoHandle = RawSuperResolutionUtil.nativeInit(true, rawWidth, rawHeight);
        }
    }

    /**
     * Does nothing once the handle is zero, so calling it from both onEnd and release does not
     * free twice.
     */
    public void uninit() {
        if (mAlgoHandle != 0) {
            RawSuperResolutionUtil.nativeUnInit(mAlgoHandle);
            mAlgoHandle = 0;
        }
    }


}
