/*
 * Decides whether a rear-camera shutter press becomes a motion capture, and if so runs it from
 * request building to the finished image. onShutterButtonClick checks the scene with
 * isMotionCaptureScene and picks either one request or a burst of MOTION_IMAGE_NUM requests, based
 * on the HDR decision. It then builds a PostProcessTask and registers raw-image, tuning-image and
 * capture-result callbacks; whichever finds isDataReady true posts the task to
 * CapturePostProcessingCenter. The center's run() calls ProcessData, which chains doRPS,
 * doRawDeepDenoise, doProcessOffline and, for HDR, doHdr. The volatile motionCapturing flag and
 * the static mPostProcessCount are shared by those callbacks and isCapturing.
 */
package com.taltato.camera.mode.motioncapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.LensShadingMap;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.RggbChannelVector;
import android.location.Location;
import android.media.Image;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.bravimex.utils.exif.MakerNote;
import com.taltato.algolib.hdrcapture.HdrCaptureUtil;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.rawdeepdenoise.RawDeepDenoiseUtil;
import com.taltato.algolib.rawrps.RawRpsUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.mode.AbstractModeImpl;
import com.taltato.camera.mode.RawFormat;
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.VendorTagUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class MotionCaptureHelper {

    /**
     * isCapturing reports busy once this many tasks are counted. The count rises when a task is
     * posted and falls when its run() finishes.
     */
    public static final int MOTION_POST_PROCESS_LMT = 3;

    // config
    private static final int MOTION_IMAGE_NUM = SystemProperties.getInt("com.taltato.camera.motioncapture.imagenum",2);
    /**
     * Defaults to true. In that case doRPS returns frame 0 at once and RawRpsUtil is never called.
     */
    private static final boolean FORCE_RPS_INDEX_0 = SystemProperties.getBoolean("com.taltato.camera.motioncapture.rps.bestindex",true);
    /**
     * When true, isMotionCaptureScene accepts every lux range once the preference and disable
     * checks pass. applyMotionCapture then sends enable 1 and speed level 0 instead of the
     * measured values.
     */
    private static final boolean FORCE_MOTION_CAPTURE = SystemProperties.getBoolean("com.taltato.camera.motioncapture.forcemotion",false);
    /**
     * Checked after the user preference. It turns motion capture off for every scene, even when
     * FORCE_MOTION_CAPTURE is set.
     */
    private static final boolean DISABLE_MOTION_CAPTURE = SystemProperties.getBoolean("com.taltato.camera.motioncapture.disable",false);
    /**
     * Forcing happens before the adrc gain check in onShutterButtonClick, so a low adrc gain can
     * still turn the forced HDR off.
     */
    private static final boolean FORCE_MOTION_HDR = SystemProperties.getBoolean("com.taltato.camera.motioncapture.forcehdr",false);

    /**
     * Both vendor paths are only passed by name to RawDeepDenoiseUtil.init in doRawDeepDenoise.
     */
    private static final String denoiseStatFilePath = "/vendor/etc/camera/nothing_noise_stat.bin";
    private static final String denoiseTunningParamFilePath = "/vendor/etc/camera/morpho_raw_deep_denoise_tuning_params.xml";


    /**
     * Static, so the count is shared by every helper instance. Each of the three listeners
     * increments it right before posting, and run() decrements it after ProcessData returns.
     */
    public static final AtomicInteger mPostProcessCount = new AtomicInteger();
    private static final String TAG = "MotionCaptureHelper";
    /**
     * Written from camera callbacks, the post-processing run and the shutter thread, so it is
     * volatile. It is set true at shutter and always cleared on capture failure. On offline
     * products it is cleared as soon as the task is posted; otherwise it is cleared in onEnd. Raw
     * frames and results that arrive while it is false are not posted.
     */
    private volatile boolean motionCapturing = false;
    private final IModuleReference mModuleReference;
    private final IModuleRequester mModuleRequester;
    private final IModuleCallback mOutputInterface;
    /**
     * Scratch copy buffer for the third HDR input. It is kept between captures and grown only when
     * a larger size is needed.
     */
    private ByteBuffer ev_LargeBuffer = null;
    private final AbstractModeImpl mModeImpl;
    //offline mode related
    private volatile boolean mOfflineShooting = false;

    /**
     * Only stores the collaborators. No capture state exists until onShutterButtonClick.
     */
    public MotionCaptureHelper(IModuleReference moduleReference, IModuleRequester moduleRequester,
                               IModuleCallback outputInterface, AbstractModeImpl modeImpl) {
        mModuleReference = moduleReference;
        mModuleRequester = moduleRequester;
        mOutputInterface = outputInterface;
        mModeImpl = modeImpl;
    }


    /**
     * Returns the characteristics of the current camera through the setting proxy, not those of
     * the master camera id. doRawDeepDenoise reads the shading map size from here.
     */
    public CameraCharacteristics getCameraCharacteristics() {
        return mModuleReference.getSettingProxy().getCameraCharacteristics();
    }

    /**
     * Returns false without submitting anything for the front camera, when skip is set, or when
     * the scene is not a motion scene. Otherwise it returns the result of captureEx or
     * captureBurstEx. hdrMakerNote and descBuilder may be null. brightRatio must hold at least two
     * entries, over- then under-exposure.
     */
    public boolean onShutterButtonClick(RawImageCapture rawImageCapture, YuvImageCapture yuvImageCapture,
                                        CaptureRequest.Builder builder, TotalCaptureResult totalCaptureResult,
                                        boolean isDebugMode,
                                        boolean hdrResult,
                                        MakerNote hdrMakerNote,
                                        StringBuilder descBuilder, boolean skip, boolean upScale,
                                        float[] brightRatio, int aiSceneInfo) {
        if (mModuleRequester.isFrontCam() || skip || !isMotionCaptureScene(totalCaptureResult)) {
            LogUtil.i(TAG, "no motion scene");
            return false;
        }

        boolean doHdr = hdrResult;
        if(FORCE_MOTION_HDR) {
            doHdr = true; // force do hdr.
            LogUtil.i(TAG,"Force Do Hdr");
        }

        // HDR survives only when the adrc gain is above 2.3 with a face, or above 3.0 without one.
        // For example, a gain of 2.5 keeps HDR when a face is detected but turns it off when none
        // is.
        float adrcGain = SettingCharacteristics.getAdrcGain(totalCaptureResult);
        Face[] faces = totalCaptureResult.get(CaptureResult.STATISTICS_FACES);
        // A result with no face array counts as no face, so the stricter 3.0 limit applies.
        boolean isFaceDetected = faces !=null && faces.length>0;
        LogUtil.i(TAG, "adrc gain："+adrcGain);
        if (isFaceDetected) {
            if(adrcGain <= 2.3) {
                LogUtil.i(TAG, "disable hdr due to face adrc value");
                doHdr = false;
            }
        } else {
            if (adrcGain <= 3.0) {
                LogUtil.i(TAG, "disable hdr due to non-face adrc value");
                doHdr = false;
            }
        }
        LogUtil.i(TAG, "onShutterButtonClick");
        // Set before any request is submitted, so the listeners accept the frames that follow.
        motionCapturing = true;
        mOfflineShooting = ProductConfig.isSupportOffline;

        int wmStatus = mModuleRequester.getWaterMarkStatus();
        SettingContextOutInterface SettingContextOutInterface = mModuleReference.getSettingProxy();
        int photoRotation = mModuleReference.getSettingProxy()
                .getCaptureOrientation();
        int filterId = mModuleRequester.getFilterId();
        // The raw reader's size is the offline input size. The YUV picture size below becomes the
        // output size.
        int height = rawImageCapture.getImageReader().getHeight();
        int width = rawImageCapture.getImageReader().getWidth();
        int captureHeight = yuvImageCapture.getPictureSize().getHeight();
        int captureWidth = yuvImageCapture.getPictureSize().getWidth();
        int captureOri = SettingContextOutInterface.getCaptureOrientation();
        boolean frontCam = mModeImpl.isFrontCam();
        // Mirroring only applies to the front camera; on the rear camera it is always false.
        boolean mirror = (frontCam && SettingContextOutInterface.isMirror()) ? true : false;
        Location location = mModuleReference.getSettingProxy().getCurLocation();
        int curCameraId = SettingContextOutInterface.getCameraId();
        // The master camera id comes from the preview result. A negative value falls back to the
        // current camera id. This id drives the sensor size, the denoise and RPS setup, and the
        // tracking data.
        int masterCameraId = SettingCharacteristics.getRecommendMasterCameraId(totalCaptureResult);
        if (masterCameraId < 0) {
            masterCameraId = mModuleReference.getSettingProxy().getCameraId();
        }
        final int displayOrientation = SettingContextOutInterface.getDisplayOrientation();
        // One-element array so the anonymous callback can store the thumbnail while the local
        // itself stays effectively final.
        Bitmap[] quickThumb = new Bitmap[1];

        // Adds the tuning image output to the request. It pairs with setNeedTuningImage and
        // tuningListener, and ProcessData later passes that image to every offline conversion.
        rawImageCapture.configCaptureRequestBuilderWithTuningImage(builder);
        SettingCharacteristics.trySetHintForCustomTuning(builder,
                SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 25);
        // Turned on because doRawDeepDenoise reads STATISTICS_LENS_SHADING_CORRECTION_MAP from
        // each capture result and iterates over it.
        builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
        final String sessionId = UUID.randomUUID().toString();

        // The two counts passed equal the number of requests submitted at the end:
        // MOTION_IMAGE_NUM (default 2) for the HDR burst, 1 for the single request.
        final PostProcessTask postProcessTask = doHdr
                ? new PostProcessTask(mModuleReference, sessionId,
                        photoRotation, mirror, filterId,
                        MOTION_IMAGE_NUM,
                        MOTION_IMAGE_NUM)
                : new PostProcessTask(mModuleReference, sessionId,
                        photoRotation, mirror, filterId,
                        1,
                        1);

        if (hdrMakerNote != null) {
            postProcessTask.getMakerNote().put(hdrMakerNote);
        }
        if (descBuilder != null) {
            postProcessTask.addDesc(descBuilder);
        }

        postProcessTask.setLocation(location);
        postProcessTask.setCaptureType(21);

        final Handler handler = mModuleReference.getHandler();
        SizeF sensorSize = mModuleReference.getSettingProxy().getCameraCharacteristics(masterCameraId)
                .get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        // Snapshot of geometry, orientation and motion statistics from the preview result. It is
        // carried into run() on the processing side, so later steps do not query the settings
        // again.
        final MotionOfflineParameter motionOfflineParameter = new MotionOfflineParameter();
        int motionEnable = SettingCharacteristics.getMotionEnable(totalCaptureResult);
        double motionSp = SettingCharacteristics.getMotionSpeed(totalCaptureResult);
        int motionLevel = SettingCharacteristics.getMotionSpeedLevel(totalCaptureResult);
        motionOfflineParameter.setCameraId(masterCameraId);
        motionOfflineParameter.setInputWidth(width);
        motionOfflineParameter.setInputHeight(height);
        motionOfflineParameter.setOutWidth(captureWidth);
        motionOfflineParameter.setOutHeight(captureHeight);
        motionOfflineParameter.setMirror(mirror);
        motionOfflineParameter.setCaptureOri(captureOri);
        motionOfflineParameter.setRotation(photoRotation);
        motionOfflineParameter.setHdrDetectResult(doHdr);
        motionOfflineParameter.setMotionEnable(motionEnable);
        motionOfflineParameter.setMotionSpeed(motionSp);
        motionOfflineParameter.setPreviewResult(totalCaptureResult);
        motionOfflineParameter.setMotionSpeedLevel(motionLevel);

        // Each delivered preview frame is wrapped and added as the task's preview image for
        // SHOT2SEE. A null buffer is ignored.
        PreviewShotCallback previewShotCallback = new PreviewShotCallback(displayOrientation,1f,frontCam && (!mirror),
                WaterMarkManager.isWaterMarkLabel(wmStatus)) {
            @Override
            public void onOneShotPreviewFrameData(ByteBuffer previewBuffer, int width, int height) {
                LogUtil.i(TAG, "onOneShotPreviewFrameData");
                if (previewBuffer != null) {
                    ImageBuffer shotImageBuffer = new ImageBuffer(42, width, height);
                    shotImageBuffer.setByteBuffers(new ByteBuffer[]{previewBuffer});
                    postProcessTask.addPreviewImage(shotImageBuffer);
                }

            }
        };
        // Sub-tasks run in the order they are added: SHOT2SEE, CALLBACK, then WATER_MARK, YUV2YUV
        // and YUV2JPEG when they apply. onProgress looks up the current index in this list.
        postProcessTask.addTask(CapturePostProcessingCenter.SHOT2SEE);
        postProcessTask.setNeedTuningImage(true);
        // Uses acquireLatestImage because only one tuning image is kept. Like the other two
        // callbacks, it posts the task if its arrival completes the data, since the arrival order
        // is not fixed.
        ImageCapture.OnImageAvailableListener tuningListener = (reader, bufferIndex) -> {
            LogUtil.i(TAG,"tuning Image onImageAvailable: ");
            ImageReaderReference.ImageReference iRef = reader.acquireLatestImage();
            if (iRef != null) {
                postProcessTask.setTuningImage(new ImageBuffer(iRef));
                if (postProcessTask.isDataReady()) {
                  LogUtil.i(TAG, "RDD data is ready");
                  // The counter is raised before posting, so isCapturing already counts the task
                  // while it waits in the center.
                  mPostProcessCount.incrementAndGet();
                  // On offline products the camera side is freed as soon as the data is complete.
                  // Otherwise the flag stays set until onEnd.
                  if(ProductConfig.isSupportOffline) {
                      motionCapturing = false;
                  }
                  CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                }
            }
        };
        final CameraCaptureSession.CaptureCallback captureCallback =
                new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session,
                                                   CaptureRequest request,
                                                   TotalCaptureResult result) {
                        // The result is recorded before the flag check, so late results still join
                        // the task. Only posting is skipped when motionCapturing is false.
                        postProcessTask.addCaptureResults(result);
                        if (!motionCapturing) {
                            LogUtil.w(TAG, "onCaptureCompleted: skipped for motionCapturing==false");
                            return;
                        }
                        if (postProcessTask.isDataReady()) {
                            mPostProcessCount.incrementAndGet();
                            if(ProductConfig.isSupportOffline) {
                                motionCapturing = false;
                            }
                            CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                        }
                    }

                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                        super.onCaptureFailed(session, request, failure);
                        motionCapturing = false;
                        mOfflineShooting=false;
                    }
                };

        ImageCapture.OnImageAvailableListener onRawImageListener = (reader, bufferIndex) -> {
            // Uses acquireNextImage because every raw frame of a burst is needed, not just the
            // newest.
            ImageReaderReference.ImageReference iRef = reader.acquireNextImage();
            if (iRef != null) {
                // Frames that arrive after the flag is cleared are closed at once, so the reader
                // buffer is returned and nothing is added to the task.
                if (!motionCapturing) {
                    LogUtil.w(TAG, "onImageAvailable: skipped for motionCapturing==false");
                    iRef.close();
                    return;
                }

                LogUtil.i(TAG, "bufferIndex++");
                // The reader image is closed right after getRawBuffer, so from here on the task
                // holds only ib.
                ImageBuffer ib = SubModeUtil.getRawBuffer(iRef.get(), null);
                iRef.close();
                postProcessTask.addImage(ib);

                if (postProcessTask.isDataReady()) {
                    LogUtil.i(TAG, "RDD data is ready");
                    mPostProcessCount.incrementAndGet();
                    if(ProductConfig.isSupportOffline) {
                        motionCapturing = false;
                    }
                    CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                }
            }
        };

        postProcessTask.addTask(CapturePostProcessingCenter.CALLBACK);
        postProcessTask.setPostProcessCallback(new CapturePostProcessingCenter.PostProcessCallback() {

            @Override
            public void onStart(PostProcessTask task) {
                LogUtil.i(TAG, "onStart: " + task.getSessionId());
            }

            // current indexes the sub-task list built by addTask. Only SHOT2SEE is acted on: it
            // stores the thumbnail and, if there is one, writes the debug description and the
            // MOTION maker note, then saves the preview.
            @Override
            public void onProgress(PostProcessTask task, int current,int total) {
                LogUtil.i(TAG, "onProgress: index=" + current+",total="+total);
                int subTask = task.getSubTasks().get(current);
                switch (subTask) {

                    case CapturePostProcessingCenter.SHOT2SEE:
                        quickThumb[0] = task.getThumb();
                        if (quickThumb[0] != null) {
                            if (isDebugMode) {
                                // Lux is read from the first capture result, which is the first
                                // request of a burst.
                                float lux = SettingCharacteristics.getLuxIndex(task.getCaptureResults().get(0));
                                task.addDesc(String.format(Locale.ENGLISH, "lux_%.2f_motion_%d_speed_%.2f_level_%d", lux, motionEnable, motionSp,motionLevel));
                            }
                            // For example, enable 1, speed 3.5 and level 2 give
                            // "[ENABLE:1,SPEED:3.50,LEVEL:2]".
                            task.getMakerNote().put("MOTION", String.format(Locale.ENGLISH, "[ENABLE:%d,SPEED:%.2f,LEVEL:%d]", motionEnable, motionSp,motionLevel));
                            mModeImpl.addPreviewToStorage(task);
                        }
                        break;
                }
            }

            @Override
            public void run() {
                LogUtil.i(TAG, "run task");
                ProcessData(motionOfflineParameter, postProcessTask.getImages(),
                        postProcessTask.getCaptureResults(),
                        postProcessTask);
                mPostProcessCount.decrementAndGet();
            }

            @Override
            public void onEnd(PostProcessTask task) {
                LogUtil.i(TAG, "onEnd: " + task.getSessionId());
                if(ProductConfig.isSupportOffline) {
                    mModeImpl.updatePhotoToStorage(task);
                } else {
                    motionCapturing = false;
                }
                task.getImages().forEach(imageBuffer -> imageBuffer.close());
                task.getResultImageBuffer().close();
            }
        });

        LogUtil.i(TAG, "onShutterButtonClick: wm=" + wmStatus);
        // A watermark is only added for a positive status, and it needs the master sensor's
        // physical size.
        if (wmStatus > 0) {
            postProcessTask.setSensorPhysicalSize(sensorSize);
            postProcessTask.setWaterMarkStatus(wmStatus);
            postProcessTask.addTask(CapturePostProcessingCenter.WATER_MARK);
        }

        Size upScaleSize = yuvImageCapture.getUpScaleSize();

        // Upscaling reads the target size from the YUV capture and the master camera id.
        if (upScale) {
            postProcessTask.addTask(CapturePostProcessingCenter.YUV2YUV);
            postProcessTask.setCameraType(masterCameraId);
            postProcessTask.setUpScaleWidth(upScaleSize.getWidth());
            postProcessTask.setUpScaleHeight(upScaleSize.getHeight());
        }
        // JPEG encoding joins the chain only on offline products, after any upscale.
        if(ProductConfig.isSupportOffline) {
            postProcessTask.addTask(CapturePostProcessingCenter.YUV2JPEG);
        }
        CaptureDataTrackingInfo trackingInfo = new CaptureDataTrackingInfo();
        trackingInfo.setCameraId(masterCameraId);
        trackingInfo.setModeId(mModeImpl.getModeId());
        trackingInfo.addAlgorithm("RDD");
        if (doHdr) {
            trackingInfo.addAlgorithm("YUVHDR");
        }
        trackingInfo.setFilterId(filterId);
        if (faces!=null) {
            trackingInfo.setFaceNum(faces.length);
        }
        trackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        trackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        trackingInfo.setWaterMarkStatus(wmStatus);
        float cct = VendorTagUtil.getWbColorTemperatureValue(totalCaptureResult);
        int iso = totalCaptureResult.get(CaptureResult.SENSOR_SENSITIVITY);
        trackingInfo.setCct(cct);
        trackingInfo.setIso(iso);
        trackingInfo.setIr(SettingCharacteristics.getIR(totalCaptureResult));
        trackingInfo.setHdrStatus(doHdr ? 1 : 0);
        trackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        // Index 0 is recorded as over-exposure and index 1 as under-exposure.
        trackingInfo.setOverExp(brightRatio[0]);
        trackingInfo.setUnderExp(brightRatio[1]);
        trackingInfo.setLuxIndex(SettingCharacteristics.getLuxIndex(totalCaptureResult));
        trackingInfo.setMotionSpeed(String.format(Locale.ENGLISH, "%.2f",motionSp));
        trackingInfo.setAiSceneInfo(aiSceneInfo);
        mModuleReference.getCameraDataTracking().trackingData("capture_info",
                trackingInfo.toString());
        // ZSL is turned off before either path; applyMotionCapture sets the same key again per
        // request.
        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        // The HDR path submits the burst list. Both paths pass the same listeners and the preview
        // callback, so data collection is identical.
        if (doHdr) {
            List<CaptureRequest> list = buildMotionCaptureRequestWithHdr(builder, rawImageCapture,totalCaptureResult, motionOfflineParameter);
            return rawImageCapture.captureBurstEx(list, captureCallback,
                    onRawImageListener, previewShotCallback, handler, true, 0,tuningListener);
        } else {
            CaptureRequest request = buildMotionCaptureRequest(builder, totalCaptureResult,motionOfflineParameter);
            return rawImageCapture.captureEx(request, captureCallback,
                    onRawImageListener, previewShotCallback, handler, true, 0,tuningListener);
        }
    }

    /**
     * Turns off noise reduction and scene mode on the shared builder. Both request builders call
     * it before applyMotionCapture.
     */
    private void disableUnSupportFeature(CaptureRequest.Builder builder) {
        LogUtil.i(TAG,"disableUnSupportFeature");
        SettingCharacteristics.setNoiseReduction(builder, false);
        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
    }

    /**
     * Writes the motion enable flag and speed level from the parameter snapshot, or 1 and 0 when
     * forced. It also turns off ZSL and scene mode and sets night scene mode to NONE. If any set
     * throws IllegalArgumentException, the keys after it are skipped and the caller still builds
     * the request.
     */
    private void applyMotionCapture(CaptureRequest.Builder builder, TotalCaptureResult result, MotionOfflineParameter motionOfflineParameter) {
        LogUtil.i(TAG,"applyMotionCapture");
        try {

            int motionEnable = 1;
            int speedLevel = 0;
            if (!FORCE_MOTION_CAPTURE) {
                motionEnable = motionOfflineParameter.getMotionEnable();
                // The speed value is read only for the log line; the request carries the level,
                // not the speed.
                double motionSp = motionOfflineParameter.getMotionSpeed();
                speedLevel = motionOfflineParameter.getMotionSpeedLevel();
                LogUtil.i(TAG,"do motion capture : "+motionEnable+", motion speed:"+motionSp+", speedLevel:"+speedLevel);
            } else {
                LogUtil.d(TAG,"applyMotionCapture, force do motion");
            }
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);

            builder.set(SettingCharacteristics.NT_MOTION_ENABLE, motionEnable);
            builder.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, speedLevel);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
            builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG,"onShutterButtonClick: NT_SR_ENABLE tag not exist");
        }
    }

    /**
     * Checks run in this order: the user preference must be "on", then the disable property, then
     * the result statistics. Missing flicker, enable or speed values count as 0, and with enable 0
     * a scene fails unless forced.
     */
    private boolean isMotionCaptureScene(TotalCaptureResult result) {
        //first determine if user disable mo scene
        String motionDectSw = mModuleRequester.getPreferenceValueForKey("pref_motion_detection_key");
        if (!"on".equals(motionDectSw)) {
            LogUtil.i(TAG,"isMotionCaptureScene: motion detection disabled");
            return false;
        }

        if (DISABLE_MOTION_CAPTURE) {
            return false;
        }
        byte motionFlicker = SettingCharacteristics.tryGet(result, SettingCharacteristics.NT_MOTION_FLICKER, (byte) 0x00);
        int motionEnable = 0;
        if (result.get(SettingCharacteristics.MOTION_ENABLE)!=null) {
            motionEnable  = result.get(SettingCharacteristics.MOTION_ENABLE);
        }
        double motionSpeed = 0.0f;
        if (result.get(SettingCharacteristics.MOTION_SPEED)!=null) {
            motionSpeed = result.get(SettingCharacteristics.MOTION_SPEED);
        }
        // A mismatch between enable and speed is only logged; the checks below still decide.
        if ((motionEnable==0 && motionSpeed!=0) || (motionEnable!=0 && motionSpeed==0)) {
            LogUtil.w(TAG, "warning, motionEnable & motionSpeed does not match :" + motionEnable+", "+motionSpeed);
        }
        float luxIndex = SettingCharacteristics.getLuxIndex(result);

        boolean forMotionCapture = FORCE_MOTION_CAPTURE;

        LogUtil.i(TAG, "isMotionCaptureScene: luxIndex："+luxIndex + ", motionEnable:"+motionEnable + ", flicker:"+motionFlicker
                +", motionSpeed:"+motionSpeed+", forMotionCapture: "+forMotionCapture);
        LogUtil.d(TAG,"motion parameters :"+ NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_EV_LOW_VALUE+","+NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD
                +","+NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD);
        // Lux 320 to 380 uses the night threshold; every other value, including below 100 and
        // above 380, uses the daytime threshold. For example, lux 350 with flicker 0, enable 1 and
        // a speed at or above the night threshold returns true, while lux 400 is judged against
        // the daytime threshold.
        if (luxIndex >= 320 && luxIndex <= 380) {
            if (!forMotionCapture) {
                return (motionFlicker == 0 && motionEnable == 1 && motionSpeed >= NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD);
            } else {
                return true;
            }
        } else if (luxIndex >= 100 && luxIndex < 320) {
            if (!forMotionCapture) {
                return (motionFlicker == 0 && motionEnable == 1 && motionSpeed >= NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD);
            } else {
                return true;
            }
        } else {
            if (!forMotionCapture) {
                return (motionFlicker == 0 && motionEnable == 1 && motionSpeed >= NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD);
            } else {
                return true;
            }
        }
    }

    /**
     * Busy while a shot is in flight or while three or more tasks are counted. For example, with a
     * count of 3 this returns true even after motionCapturing is cleared.
     */
    public boolean isCapturing() {

        boolean result = motionCapturing || mPostProcessCount.get() >= MOTION_POST_PROCESS_LMT;

        return result;
    }

    /**
     * Single-frame path: applies the same settings as the burst, without changing EV or outputs.
     */
    private CaptureRequest buildMotionCaptureRequest(CaptureRequest.Builder builder,
                                                     TotalCaptureResult result,MotionOfflineParameter motionOfflineParameter) {
        disableUnSupportFeature(builder);
        applyMotionCapture(builder, result,motionOfflineParameter);
        return builder.build();
    }

    /**
     * The builder is changed in place, so each change carries into later requests. The low EV
     * value is set only on the last request, and the tuning surface is removed from request 1
     * onward. With the default count of 2, request 0 has the original EV and the tuning output,
     * and request 1 has the low EV and no tuning output.
     */
    private List<CaptureRequest> buildMotionCaptureRequestWithHdr(CaptureRequest.Builder builder,
                                                                  ImageCapture rawImageCapture,
                                                                  TotalCaptureResult result,
                                                                  MotionOfflineParameter motionOfflineParameter) {
        LogUtil.i(TAG,"buildMotionCaptureRequest");
        List<CaptureRequest> requests = new ArrayList<>();
        for (int i = 0; i < MOTION_IMAGE_NUM; i++) {
            if(i==MOTION_IMAGE_NUM-1) {
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_EV_LOW_VALUE);
            }
            if(i!=0) {
                builder.removeTarget(rawImageCapture.getTuningImageSurface());
            }
            disableUnSupportFeature(builder);
            applyMotionCapture(builder, result,motionOfflineParameter);
            CaptureRequest request = builder.build();
            requests.add(request);
        }
        return requests;
    }

    public void release() {
        LogUtil.i(TAG,"release");
    }

    public void onPause() {
        LogUtil.i(TAG,"onPause");
    }

    /**
     * Runs inside the processing center's run(). Raw strides are two bytes per pixel, so a width
     * of 4000 gives 8000. doRPS picks the frame used as the base, and the HDR path pairs it with
     * the last frame as the low exposure. Each raw image is denoised, converted to YUV on its own
     * with num 1, and then closed.
     */
    private void ProcessData(MotionOfflineParameter motionOfflineParameter, List<ImageBuffer> inputImageBuffers,
                             List<CaptureResult> captureResults, PostProcessTask postProcessTask) {

        LogUtil.i(TAG,"ProcessData++++");
        // One timestamp is passed to every denoise call of this capture, so both HDR frames share
        // it.
        long captureData = System.currentTimeMillis();
        int height = motionOfflineParameter.getInputHeight();
        int width = motionOfflineParameter.getInputWidth();
        int strideBytes = width*2;
        int rpsIndex = doRPS(motionOfflineParameter.getCameraId(),width,height,strideBytes,inputImageBuffers,captureResults);
        int rotation = motionOfflineParameter.getRotation();
        ImageBuffer imageBuffer;
        if(motionOfflineParameter.getHdrDetectResult()) {
            LogUtil.i(TAG,"do double offline");
            Image hdr_raw_ev0_image = OfflinePostProc.dequeueRawInputImage(motionOfflineParameter.getInputWidth(),motionOfflineParameter.getInputHeight());
            doRawDeepDenoise(inputImageBuffers.get(rpsIndex),hdr_raw_ev0_image
                    ,captureResults.get(rpsIndex),motionOfflineParameter,captureData);
            Image hdr_raw_ev_low_image = OfflinePostProc.dequeueRawInputImage(motionOfflineParameter.getInputWidth(),motionOfflineParameter.getInputHeight());
            doRawDeepDenoise(inputImageBuffers.get(inputImageBuffers.size()-1),hdr_raw_ev_low_image
                    ,captureResults.get(captureResults.size()-1),motionOfflineParameter,captureData);

            ArrayList<Image> inputImages = new ArrayList<>();
            ArrayList<Image> outputImages = new ArrayList<>();
            inputImages.add(hdr_raw_ev0_image);
            Image hdr_raw_ev0_yuv_image = OfflinePostProc.dequeueYuvInputImage(motionOfflineParameter.getOutWidth(),motionOfflineParameter.getOutHeight());
            outputImages.add(hdr_raw_ev0_yuv_image);
            // The single tuning image, taken with the first request, is used for every conversion,
            // including the low-EV frame.
            boolean doOfflineResult =  doProcessOffline(inputImages,outputImages,postProcessTask.getTuningImage().getImageRef().get(),
                    (TotalCaptureResult) captureResults.get(rpsIndex),1,motionOfflineParameter);
            LogUtil.i(TAG,"hdr ev0 offline status:"+doOfflineResult);

            Image hdr_raw_ev_low_yuv_image = OfflinePostProc.dequeueYuvInputImage(motionOfflineParameter.getOutWidth(),motionOfflineParameter.getOutHeight());
            outputImages.clear();
            inputImages.clear();
            inputImages.add(hdr_raw_ev_low_image);
            outputImages.add(hdr_raw_ev_low_yuv_image);
            doOfflineResult =  doProcessOffline(inputImages,outputImages,postProcessTask.getTuningImage().getImageRef().get(),
                    (TotalCaptureResult) captureResults.get(captureResults.size()-1),1,motionOfflineParameter);

            LogUtil.i(TAG,"hdr ev- offline status:"+doOfflineResult);

            hdr_raw_ev0_image.close();
            hdr_raw_ev_low_image.close();

            // doHdr closes both YUV inputs and returns a buffer that wraps a newly dequeued image.
            imageBuffer = doHdr(hdr_raw_ev0_yuv_image,hdr_raw_ev_low_yuv_image,postProcessTask,(TotalCaptureResult) captureResults.get(captureResults.size()-1),motionOfflineParameter);
        } else {

            Image rdd_image = OfflinePostProc.dequeueRawInputImage(motionOfflineParameter.getInputWidth(),motionOfflineParameter.getInputHeight());
            doRawDeepDenoise(inputImageBuffers.get(rpsIndex),rdd_image,captureResults.get(rpsIndex),motionOfflineParameter,captureData);
            LogUtil.i(TAG,"do single offline without hdr");
            Image rdd_yuv_image = OfflinePostProc.dequeueYuvInputImage(motionOfflineParameter.getOutWidth(),motionOfflineParameter.getOutHeight());
            ArrayList<Image> inputImages = new ArrayList<>();
            ArrayList<Image> outputImages = new ArrayList<>();
            inputImages.add(rdd_image);
            outputImages.add(rdd_yuv_image);
            boolean doOfflineResult =  doProcessOffline(inputImages,outputImages,postProcessTask.getTuningImage().getImageRef().get(),
                    (TotalCaptureResult) captureResults.get(rpsIndex),1,motionOfflineParameter);
            LogUtil.i(TAG,"offline result "+doOfflineResult);
            rdd_image.close();

            // Debug dump of the converted frame into the app cache, with rotation and mirror
            // applied. It runs only when the denoise dump switch is on.
            if(RawDeepDenoiseUtil.dumpEnable) {
                dumpYuv(YuvUtils.convImageToYuvImage(rdd_yuv_image.getWidth(),rdd_yuv_image,motionOfflineParameter.getRotation(),motionOfflineParameter.isMirror()).getYuvData(),
                        rdd_yuv_image.getWidth(),rdd_yuv_image.getHeight(),System.currentTimeMillis()+"_",mModuleReference.getAppContext());
            }
            // The YUV image is not closed here; onEnd closes it through getResultImageBuffer.
            imageBuffer = new ImageBuffer(rdd_yuv_image);
        }

        // Rotation is stored on the result, not applied to the pixels.
        imageBuffer.setRotation(rotation);
        postProcessTask.setResultImageBuffer(imageBuffer);
        LogUtil.i(TAG,"ProcessData----");
    }

    /**
     * Feeds three inputs to HdrCaptureUtil between init and unInit: ev0, the low exposure, and a
     * third slot that reuses ev0 with ev_LargeBuffer as its copy buffer. The merged output goes
     * into a newly dequeued YUV image, and both inputs are closed before returning.
     */
    private ImageBuffer doHdr(Image yuv_ev0,Image yuv_ev_low, PostProcessTask postProcessTask,
                              TotalCaptureResult totalCaptureResult,MotionOfflineParameter motionOfflineParameter) {

        ImageBuffer imageBuffer;
        int outWidth = motionOfflineParameter.getOutWidth();
        int outHeight = motionOfflineParameter.getOutHeight();
        HdrCaptureUtil.init(0);
        //allocate Y+UV memory size for largeExp
        int size = yuv_ev0.getWidth()*yuv_ev0.getPlanes()[0].getRowStride()*3/2;
        // The buffer is reallocated only when it is missing or too small; otherwise it is cleared
        // and reused.
        if (ev_LargeBuffer == null || ev_LargeBuffer.capacity()<size) {
            LogUtil.d(TAG,"allocate copy ev0Buffer");
            ev_LargeBuffer = ByteBuffer.allocateDirect(size);
        }
        ev_LargeBuffer.clear();

        // This one time string is passed to every setInputImage, the dump and process, so their
        // records match.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        Date date = new Date(System.currentTimeMillis());
        String time = dateFormat.format(date);
        int strideY = yuv_ev0.getPlanes()[0].getRowStride();
        int strideUV = yuv_ev0.getPlanes()[1].getRowStride();
        // Feed order is ev0, low exposure, then the large-exposure slot.
        int bufferIDs[] = new int[]{ev0Index,evLowIndex,largeExpIndex};
        for (int bufferID:bufferIDs) {
            Image inputImage = null;
            if(bufferID == ev0Index || bufferID==largeExpIndex) {
                inputImage = yuv_ev0;
            } else if(bufferID==evLowIndex) {
                inputImage = yuv_ev_low;
            }
            ByteBuffer bufferY = inputImage.getPlanes()[0].getBuffer();
            ByteBuffer bufferU = inputImage.getPlanes()[1].getBuffer();
            ByteBuffer bufferV = inputImage.getPlanes()[2].getBuffer();
            // The low-exposure slot takes its EV compensation from the passed result, which is the
            // last one. The other two slots take it from the first capture result.
            HdrCaptureUtil.setInputImage(bufferY, bufferU, bufferV,bufferID==largeExpIndex?ev_LargeBuffer:null, bufferID,
                    strideY, strideUV, inputImage.getWidth(), inputImage.getHeight(),
                    bufferID == evLowIndex?totalCaptureResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)
                            :postProcessTask.getCaptureResults().get(0).get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION), time);
        }
        int[][] rects;
        int rectCount;

        // Faces and crop region both come from the first capture result, so the face rectangles
        // match the ev0 frame.
        Face[] faces = postProcessTask.getCaptureResults().get(0).get(CaptureResult.STATISTICS_FACES);
        Rect frameCropRegion = postProcessTask.getCaptureResults().get(0).get(CaptureResult.SCALER_CROP_REGION);
        // A result without a face array counts as one with no faces.
        if (faces == null) {
            faces = new Face[0];
        }
        // One row per face. With no faces, an empty array is passed with a count of 0.
        rects = new int[faces.length][4];
        rectCount = getNormalizedFaceRects(motionOfflineParameter.getOutWidth(),faces,frameCropRegion,rects);
        if (HdrCaptureUtil.dumpEnable) {
            HdrCaptureUtil.dumpMetaInfo(postProcessTask.getCaptureResults(), postProcessTask.getCameraType(), postProcessTask.getCaptureOrientation(),
                    outWidth, outHeight, time,rectCount, rects, "data/data/com.taltato.camera/cache/hdr_ap");
        }
        // process writes into plane 0 of this output, using the strides of the ev0 input.
        Image yuv = OfflinePostProc.dequeueYuvInputImage(outWidth,outHeight);
        boolean ret = HdrCaptureUtil.process(yuv.getPlanes()[0].getBuffer(),motionOfflineParameter.getOutWidth(),motionOfflineParameter.getOutHeight(), strideY, strideUV,  time,postProcessTask.getCaptureOrientation(), rects, rectCount);
        LogUtil.i(TAG,"hdr process result :"+ret);
        HdrCaptureUtil.unInit();

        imageBuffer = new ImageBuffer(yuv);

        yuv_ev0.close();
        yuv_ev_low.close();
        return imageBuffer;
    }

    /**
     * Maps each face from sensor coordinates into the output buffer, using one scale factor
     * bufferWidth / crop width for both axes. For example, buffer width 2000 and crop (500,300) of
     * width 4000 give a scale of 0.5, so bound left 1500 becomes 500 and top 700 becomes 200.
     * Nothing is clamped, and the returned count always equals faces.length.
     */
    private int getNormalizedFaceRects(int bufferWidth,Face[] faces,Rect frameCropRegion, int[][] rects) {
        int rectCount = 0;
        for (Face face : faces) {
            int[] rect = new int[4];
            Rect bound = face.getBounds();
            // calculate the face's top left and bottom right x, y coordinate
            float scaler = (float) (bufferWidth) / frameCropRegion.width();

            rect[0] = (int) ((bound.left - frameCropRegion.left) * scaler);
            rect[1] = (int) ((bound.top - frameCropRegion.top) * scaler);
            rect[2] = (int) ((bound.right - frameCropRegion.left) * scaler);
            rect[3] = (int) ((bound.bottom - frameCropRegion.top) * scaler);
            rects[rectCount] = rect;
            rectCount++;

        }
        return rectCount;
    }

    /**
     * When forced, this returns 0 without touching the images. Otherwise every frame is fed with
     * its EV compensation, ISO and exposure, and the chosen index is returned. A return of -1
     * falls back to frame 0, and any other value is used as it is.
     */
    private int doRPS(int cameraId,int width ,int height,int strideBytes,List<ImageBuffer> imageBuffers,
                        List<CaptureResult> captureResults) {
        int index = 0;

        if(FORCE_RPS_INDEX_0) {
            return index;
        }

        RawRpsUtil.init(cameraId,width,height,strideBytes,imageBuffers.size());
        for(int i = 0;i< imageBuffers.size();i++) {
            byte[] buffer = imageBuffers.get(i).getBytes();
            int ev_comp = captureResults.get(i).get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            int iso = captureResults.get(i).get(CaptureResult.SENSOR_SENSITIVITY);
            // Nanoseconds divided by 10,000 give units of 10 µs; for example, 33,333,333 ns
            // becomes 3333.
            long exposure_time = captureResults.get(i).get(CaptureResult.SENSOR_EXPOSURE_TIME)/(1000*10);// in units of 10us
            LogUtil.i(TAG,"rps setInputImage :"+i);
            RawRpsUtil.setInputImage(buffer,width,height,strideBytes,ev_comp,iso,exposure_time,i);
        }

        int p1 = RawRpsUtil.process();
        if(p1 != -1) {
            index = p1;
            LogUtil.i(TAG,"doRps success, bestImageIndex:"+index);
        } else {
            LogUtil.w(TAG,"doRps failed. return code:"+p1);
        }

        return index;
    }
    /**
     * Reads the stream to its end in 4 KiB chunks and returns the bytes joined together. The
     * stream is left open for the caller.
     */
    private byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 4];
        int n = 0;
        while ((n = is.read(buffer)) != -1) {
            outStream.write(buffer, 0, n);
        }
        return outStream.toByteArray();
    }
    /**
     * Slot ids passed to HdrCaptureUtil.setInputImage. doHdr uses them to choose the image, the
     * copy buffer and the EV source for each input.
     */
    private static final int ev0Index = 0;
    private static final int evLowIndex = 1;
    private static final int largeExpIndex = 2;

    /**
     * On products that skip this step, the raw bytes are copied straight into the output plane and
     * false is returned. Otherwise it collects white-balance, shading, color matrix and gain data,
     * runs RawDeepDenoiseUtil and calls unInit on both outcomes. It returns true only when process
     * returns 0.
     */
    private boolean doRawDeepDenoise(ImageBuffer inputImageBuffer, Image outputImage,  CaptureResult captureResult, MotionOfflineParameter motionOfflineParameter, long captureData) {
        if(ProductConfig.isSupportSkippedRDDProcess) {
            outputImage.getPlanes()[0].getBuffer().put(inputImageBuffer.getBytes());
            return false;
        }

        int width = motionOfflineParameter.getInputWidth();
        int strideBytes = 2*width;
        float[] awbGains = new float[4];
        // Gains are laid out as R, G, G, B; the green gain is repeated for both green channels.
        awbGains[0] = SettingCharacteristics.getAWBRGain(captureResult);
        awbGains[1] = SettingCharacteristics.getAWBGGain(captureResult);
        awbGains[2] = SettingCharacteristics.getAWBGGain(captureResult);
        awbGains[3] = SettingCharacteristics.getAWBBGain(captureResult);

        float[] lscGains;

        Size lsc = getCameraCharacteristics()
                .get(new CameraCharacteristics.Key<>("android.lens.info.shadingMapSize", Size.class));
        LogUtil.i(TAG,"lscHeight :"+lsc.getHeight()+", lscWidth :"+lsc.getWidth());
        // The array is sized from the characteristics' shading map size. It is filled in row-major
        // order with four RGGB values per cell from this result's map.
        lscGains = new float[lsc.getHeight() * 4 * lsc.getWidth()];
        LensShadingMap lscMap = captureResult.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
        int index = 0;
        for (int row = 0; row < lscMap.getRowCount(); row++) {
            for (int column = 0; column < lscMap.getColumnCount(); column++) {
                RggbChannelVector rggbChannelVector = lscMap.getGainFactorVector(column, row);
                lscGains[index++] = rggbChannelVector.getRed();
                lscGains[index++] = rggbChannelVector.getGreenEven();
                lscGains[index++] = rggbChannelVector.getGreenOdd();
                lscGains[index++] = rggbChannelVector.getBlue();
            }
        }

        // The color matrix comes from the preview result, not from the frame being denoised.
        Rational[] ccmMatrix = SettingCharacteristics.getCCM(motionOfflineParameter.getPreviewResult());
        float[] ccmGains = new float[ccmMatrix.length];
        for (int i = 0; i < ccmMatrix.length; i++) {
            LogUtil.i(TAG,"ccmValue:" + ccmMatrix[i].floatValue());
            ccmGains[i] = ccmMatrix[i].floatValue();
        }
        int curCameraId = motionOfflineParameter.getCameraId();
        float lastAeGain = SettingCharacteristics.getSensorGain(captureResult,curCameraId);
        float totalAeGain = SettingCharacteristics.getTotalGain(captureResult);
        // Digital gain is total gain divided by sensor gain; for example, 8.0 / 4.0 gives 2.0.
        float digitalGain = totalAeGain/lastAeGain;
        float luxIndex = SettingCharacteristics.getLuxIndex(captureResult);
        float adrcGain = SettingCharacteristics.getAdrcGain(captureResult);
        float dbAdrcGain = SettingCharacteristics.getDarkBoostGain(captureResult);
        LogUtil.d(TAG,"darkBoostGain :"+dbAdrcGain);
        float cct = VendorTagUtil.getWbColorTemperatureValue((TotalCaptureResult) captureResult);
        RawDeepDenoiseUtil.init(curCameraId,RawFormat.getMorphoRawFormatByCameraId(curCameraId),
                width,motionOfflineParameter.getInputHeight(),strideBytes,denoiseStatFilePath,
                denoiseTunningParamFilePath,"",awbGains, lscGains,ccmGains,digitalGain,luxIndex,adrcGain,dbAdrcGain,cct);

        int evIndex = captureResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        // ISO is sensor gain times 100; for example, a gain of 2.5 gives 250.
        int iso = (int) (SettingCharacteristics.getSensorGain(captureResult,curCameraId)*100);
        LogUtil.i(TAG,"exposure_time original:"+captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME));
        long exposure_time = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        // Exposure is passed in microseconds: the nanosecond value divided by 1000.
        RawDeepDenoiseUtil.setInputImage(inputImageBuffer.getBytes(),width,motionOfflineParameter.getInputHeight(),strideBytes
                ,evIndex,iso,exposure_time/1000,lastAeGain,digitalGain,luxIndex,adrcGain,dbAdrcGain,cct);

        int result = RawDeepDenoiseUtil.process(outputImage.getPlanes()[0].getBuffer(),awbGains,lscGains,ccmGains,
                inputImageBuffer.getBytes(),captureData);
        if(result == 0) {
            LogUtil.d(TAG,"doRawDeepDenoise successful");
            RawDeepDenoiseUtil.unInit();
        } else {
            LogUtil.w(TAG,"doRawDeepDenoise failed, ret code:"+result);
            RawDeepDenoiseUtil.unInit();
            return false;
        }
        return true;
    }

    public void onPreCapture() { LogUtil.i(TAG, "onPreCapture"); }

    /**
     * Empty; the motion helper adds no outputs of its own and keeps no session state.
     */
    public void onSessionConfigured(boolean mSessionConfigured) {}

    public void configOutputStream(SurfaceTexture surfaceTexture, Size size, Size picSize, CaptureRequest.Builder mPreviewRequestBuilder, List<OutputConfiguration> outputConfigurations) {}

    /**
     * The file name is prefix, "_", then width x height. The caller's prefix already ends in "_",
     * so a prefix of "123_" gives "123__4000x3000.yuv".
     */
    private void dumpYuv(byte[] bytes, int width,int height,String prefix,Context context) {
        String path = context.getCacheDir().getAbsolutePath() + "/MotionCapture/yuv/";
        LogUtil.d(TAG,"dumpYUV path = "+path);
        SubModeUtil.saveData(bytes, path, prefix+"_"+width+"x"+height+".yuv");
    }

    /**
     * Builds the metadata for one offline conversion. The request's crop region is doubled on
     * every edge, so (100,50,4100,3050) becomes (200,100,8200,6100). Noise reduction and shading
     * mode are both set to 1, and the motion keys come from the parameter snapshot. It returns
     * false only when OfflinePostProc returns -1.
     */
    private boolean doProcessOffline(ArrayList<Image> inputImages,
                                     ArrayList<Image> outputImages,
                                     Image tuningImage,
                                     TotalCaptureResult captureResult,
                                     int num,
                                     MotionOfflineParameter motionOfflineParameter) {
        Rect rect = captureResult.getRequest().get(CaptureRequest.SCALER_CROP_REGION);
        rect.left = 2*rect.left;
        rect.top = 2*rect.top;
        rect.right = 2*rect.right;
        rect.bottom = 2*rect.bottom;
        Map<Object,Object> meta = new HashMap<>();
        meta.put(CaptureRequest.SCALER_CROP_REGION,rect);
        meta.put(CaptureRequest.NOISE_REDUCTION_MODE,1);
        meta.put(SettingCharacteristics.NT_MOTION_ENABLE,motionOfflineParameter.getMotionEnable());
        meta.put(SettingCharacteristics.NT_MOTION_SPEED_LEVEL,motionOfflineParameter.getMotionSpeedLevel());
        meta.put(CaptureRequest.SHADING_MODE,1);

        ArrayList<TotalCaptureResult> results = new ArrayList<>();
        results.add(captureResult);
        int result = OfflinePostProc.doProcessOffline(inputImages,outputImages,tuningImage,results,num,meta);
        return result != -1;
    }
}
