package com.taltato.camera.mode;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import android.os.SystemProperties;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.mode.motion.MotionManager;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.captureEngine.NcfCaptureEngineFactory;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.glcontext.glrender.CaptureCallback;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.motion.MotionPhotoRecord;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Photo mode that takes either a single JPEG, a YUV burst processed by NcfAlgoPostTask, or a
 * motion photo, depending on the motion scene check.
 */
public class NcfPhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Both properties are read once when the class loads, so changing them needs a process
     * restart.
     */
    private static final boolean FORCE_MOTION_CAPTURE = SystemProperties.getBoolean("com.taltato.camera.motioncapture.forcemotion", false);
    private static final boolean DISABLE_MOTION_CAPTURE = SystemProperties.getBoolean("com.taltato.camera.motioncapture.disable", false);
    private static final String TAG = "NcfPhotoMode";

    private int mBeautyLevel;
    private NcfAlgoPostTask mAlgoPostTask;
    private String[] mPhysicalIds;
    private boolean mHighPicSzOn;
    private boolean mIsHighDefinitionOn;
    private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false); // document_correct for returning image
    /**
     * Read from the JPEG collector's completion callback, hence volatile.
     */
    private volatile boolean mRecording;

    private MotionManager mMotionManager;
    private boolean mIsMotionCaptureAction;
    /**
     * True from the moment a preview thumbnail is stored until the final photo for that capture is
     * written.
     */
    private boolean mShot2SeeAllowPreview = false;

    /**
     * Supplies the lux index and the physical camera id for motion captures.
     */
    protected TotalCaptureResult mPreviewResult;

    /**
     * The checks run in a fixed order. The preference, the zoom limit and the debug disable
     * property all return false before FORCE_MOTION_CAPTURE is consulted, so forcing never
     * overrides them. Only a motionEnable of exactly 1 qualifies.
     */
    private boolean isMotionCaptureScene(TotalCaptureResult result) {
        //step0: Motion capture enable setting
        boolean motionDetectionOn = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_motion_detection_key"));
        if (!motionDetectionOn) {
            LogUtil.i(TAG, "isMotionCaptureScene: motion detection disabled");
            return false;
        }

        // step1: motion not support when zoom >= 2x
        if (getZoomRatio() >= 2.0f) {
            LogUtil.i(TAG, "isMotionCaptureScene: motion not support when zoom>=2x");
            return false;
        }

        //step2: Disable MotionCapture for debug
        if (DISABLE_MOTION_CAPTURE) {
            return false;
        }

        //step3: use HAL metadata to judge the motion scene
        byte flickerValue = SettingCharacteristics.tryGet(result, SettingCharacteristics.NT_MOTION_FLICKER, (byte) 0, true);
        int motionEnable = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_ENABLE, 0, true);
        double motionSpeed = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_SPEED, 0.0, true);
        // A mismatch between motionEnable and motionSpeed is only logged and does not reject the
        // scene. The band checks below still decide.
        if ((motionEnable == 0 && motionSpeed != 0.0) || (motionEnable != 0 && motionSpeed == 0.0)) {
            LogUtil.w(TAG, "warning, motionEnable & motionSpeed does not match :" + motionEnable + ", " + motionSpeed);
        }

        //step4: AE check
        float luxIndex = SettingCharacteristics.getLuxIndex(result);
        LogUtil.i(TAG, "isMotionCaptureScene: luxIndex：" + luxIndex + ", motionEnable:" + motionEnable + ", flicker:" + flickerValue + ", motionSpeed:" + motionSpeed + ", forMotionCapture: " + FORCE_MOTION_CAPTURE);
        LogUtil.d(TAG, "motion parameters :" + NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_EV_LOW_VALUE + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD);
        //night mode
        if (luxIndex >= NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD && luxIndex <= NTCameraConfigCenter.MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD) {
            // The night band includes both of its bounds, while the day band below excludes the
            // daytime upper threshold. A luxIndex exactly equal to that threshold is therefore
            // judged by the night speed threshold.
            return FORCE_MOTION_CAPTURE || (flickerValue == 0 && motionEnable == 1 && motionSpeed >= NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD);
            //day mode
        } else if (luxIndex >= NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD && luxIndex < NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD) {
            return FORCE_MOTION_CAPTURE || (flickerValue == 0 && motionEnable == 1 && motionSpeed >= NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD);
        }
        // Outside both lux bands, only the force property can enable motion capture.
        return FORCE_MOTION_CAPTURE;
    }

    // Starts a motion photo capture; returns false when the motion capture cannot be taken
    private boolean takeLivePhoto(CaptureRequest.Builder builder, DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d(TAG, "onShutterButtonClick, takeLivePhoto");
        int physicalCameraId = Utils.getPhysicalCameraId(mPhysicalIds, mPreviewResult, mModuleReference.getSettingProxy().getCameraId());
        NcfCaptureCommonParameter.Builder commonParameterBuilder = new NcfCaptureCommonParameter.Builder().setPreviewCaptureResult(mPreviewResult).setPhysicalCameraId(physicalCameraId)
                .setBeautyLevel(mBeautyLevel).setCommonDebugDesc(getCommonDebugDesc()).setHighPicSzOn(mHighPicSzOn).setHighDefinitionOn(mIsHighDefinitionOn).setCameraCharacteristics(mModuleReference.getSettingProxy().getCameraCharacteristics(physicalCameraId)).setIsFrontCam(isFrontCam()).setModeImpl(this).setDebugMode(mDebugMode)
                .setLogicalCameraId(mModuleReference.getSettingProxy().getCameraId()).setSessionType(getSessionType()).setUltraHdrOn(false).setWaterMarkStatus(getWaterMarkStatus() > 0).setIModuleRequester(mModuleRequester).setDataExtraBuilder(extraBuilder).setAlgoHandler(mModuleReference.getHandler()).setCaptureBuilder(builder)
                .setRawImageCapture(extraBuilder.build().getCaptureHolder().getRawImageCapture()).setFilterId(getFilterWithColorMode()).setSessionId(extraBuilder.build().getCaptureHolder().getSessionId()).setMirror(isMirror() ? 1 : 0);

        // the output size follows the up-scale size when up-scaling is needed
        if (extraBuilder.build().getIsNeedUpScale()) {
            commonParameterBuilder.setOutputSize(extraBuilder.build().getCaptureHolder().getYuvImageCapture().getUpScaleSize());
        } else {
            commonParameterBuilder.setOutputSize(extraBuilder.build().getCaptureHolder().getRawImageCapture().getPictureSize());
        }
        if (mMotionManager != null) {
            extraBuilder.setCaptureOri(mMotionManager.getCaptureOri());
        }

        CaptureHolder captureHolder = extraBuilder.build().getCaptureHolder();

        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        captureHolder.getMakerNote().put("PROC", "MP");
        captureHolder.getMakerNote().put("MODE", "PHOTO");
        captureHolder.getDescBuilder().append("motion-photo");

        // These are the defaults for a motion capture: ZSL on and no custom tuning hint. The lux
        // check further down may replace both.
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
        SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, null);

        // A remosaic request also turns noise reduction on.
        int remosaicChoice = SettingCharacteristics.tryGet(builder, SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY, 0, false);
        if (remosaicChoice > 0) {
            SettingCharacteristics.setNoiseReduction(builder, true);
        }
        // The motion manager's answer decides the action. Returning false here happens before the
        // listener is registered or the motion action is started, so nothing has to be undone.
        mIsMotionCaptureAction = false;
        mIsMotionCaptureAction = mMotionManager.onPendingTakeMotionPhoto();
        if (!mIsMotionCaptureAction) {
            return false;
        }
        // The action ends only once the motion queue reports clear. The orientation is then pushed
        // back to the current display orientation, because getOneShotPreviewFrameListener uses the
        // motion manager's orientation while mIsMotionCaptureAction is true.
        MotionPhotoRecord.MotionListener motionListener = (isQueueClear) -> {
            LogUtil.i(TAG, "onMotionPhotoDataReady, mIsMotionCaptureAction = " + mIsMotionCaptureAction + ", isQueueClear = " + isQueueClear);
            if (isQueueClear && mIsMotionCaptureAction && mModuleReference != null) {
                mModuleReference.getFeatureManager().onMotionActionEnd();
                mIsMotionCaptureAction = false;
                if (mMotionManager != null) {
                    if (null != mModuleReference) {
                        mMotionManager.onOrientationChanged(mModuleReference.getSettingProxy().getDisplayOrientation());
                    }
                }
            }
        };
        // The record returned here is the one the post-process callback fills with the final JPEG.
        MotionPhotoRecord mRecord = mMotionManager.onCaptureStart(motionListener);
        mMotionManager.onMotionActionStart();

        NcfCaptureCommonParameter commonParameter = commonParameterBuilder.build();
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);

        float luxIndex = SettingCharacteristics.getLuxIndex(mPreviewResult);

        // Above a preview lux index of 380, the defaults set earlier are overridden. The tuning
        // hint is set, ZSL is turned off, and the thumbnail waits for COLLECTED instead of
        // IMMEDIATELY.
        if (luxIndex > 380.0f) {
            SettingCharacteristics.trySetHintForCustomTuning(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 33);
            SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
            captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
        }

        // The result of processCapture is the return value. On completion the JPEG is attached to
        // the record before the packet for this session is updated.
        return NcfCaptureEngineFactory.getInstance().getMMFCaptureEngine(commonParameter, null, getOneShotPreviewFrameListener(captureHolder), null, null, new NcfAlgoPostTask.OnPostTaskProcessListener() {
            @Override
            public void onPostProcessTaskCompleted(JpegData jpegData) {
                LogUtil.e(TAG, "onPostAlgoCompleted " + jpegData);
                // attach the processed jpeg to the motion record
                mRecord.setPhotoData(jpegData);
                handleMotionPhotoJpegReady(captureHolder.getSessionId(), mRecord);
            }

            @Override
            public void onPostProcessFailed(String tag) {
                handleProcessFail(tag);
            }
        }).processCapture();
    }

    /**
     * Builds one request per image expected by the post task from the same builder. The tuning
     * target is dropped after the first build, so only request 0 carries it.
     */
    private boolean takeYuvImageCapture(CaptureRequest.Builder captureRequestBuilder, NcfAlgoPostTask algoPostTask, boolean captureTuning, MotionPhotoRecord motionPhotoRecord) {
        CaptureHolder captureHolder = algoPostTask.getExtra().getCaptureHolder();
        //yuv
        if (captureTuning) {
            captureHolder.getYuvImageCapture().configCaptureRequestBuilderWithTuningImage(captureRequestBuilder);
        } else {
            captureHolder.getYuvImageCapture().configCaptureRequestBuilder(captureRequestBuilder);
        }
        List<CaptureRequest> requestList = new ArrayList<>();
        for (int i = 0; i < algoPostTask.getImageCount(); i++) {
            // only the first request carries the tuning image target
            if(captureTuning && i != 0) {
                captureRequestBuilder.removeTarget(captureHolder.getYuvImageCapture().getTuningImageSurface());
            }
            requestList.add(captureRequestBuilder.build());
        }
        mAlgoPostTask = algoPostTask;
        return takeYuvImageCapture(requestList, algoPostTask, captureTuning, motionPhotoRecord);
    }

    /**
     * Overload without a motion record.
     */
    private boolean takeYuvImageCapture(List<CaptureRequest> requestList, NcfAlgoPostTask algoPostTask, boolean captureTuning) {
        return takeYuvImageCapture(requestList, algoPostTask, captureTuning, null);
    }

    /**
     * Stores the post task in mAlgoPostTask and routes every frame's result and image into it,
     * with tuning images going to a separate queue.
     */
    private boolean takeYuvImageCapture(List<CaptureRequest> requestList, NcfAlgoPostTask algoPostTask, boolean captureTuning, MotionPhotoRecord motionRecord) {
        CaptureHolder captureHolder = algoPostTask.getExtra().getCaptureHolder();
        LogUtil.d(TAG, "onShutterButtonClick, takeYuvImageCapture");
        CaptureCallback captureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: yuvImageCapture, zsl" + result.get(CaptureResult.CONTROL_ENABLE_ZSL) + ",sid=" + captureHolder.getSessionId());
                // Each completed frame during an active motion action notifies the motion manager
                // again. The return value is ignored here.
                if (mIsMotionCaptureAction && mMotionManager != null) {
                    mMotionManager.onPendingTakeMotionPhoto();
                }

                algoPostTask.addTotalCaptureResult(result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: yuvImageCapture,sid=" + captureHolder.getSessionId());
                // When reached through the three-argument overload, motionRecord is null.
                if (mIsMotionCaptureAction && mMotionManager != null) {
                    mMotionManager.onMotionActionFail(motionRecord);
                }
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i(TAG, "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid=" + captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i(TAG, "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid=" + captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            // Marks the holder as failed and removes whatever was already stored for this session.
            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                captureHolder.setCaptureFailed(true);
                deletePhotoFromStorage(captureHolder.getSessionId());
                LogUtil.i(TAG, "updateCaptureFailed: +++++++++++");
            }
        };
        // A null image is only logged. The post task then receives fewer images than the number of
        // requests sent.
        ImageCapture.OnImageAvailableListener listener = (imageReaderReference, timestamp) -> {
            ImageReaderReference.ImageReference imageReference = imageReaderReference.acquireNextImage();
            if (imageReference != null) {
                algoPostTask.addImage(new ImageBuffer(imageReference));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        };
        ImageCapture.OnImageAvailableListener tuningImageAvailableListener = null;
        if (captureTuning) {
            tuningImageAvailableListener = (imageReaderReference, timestamp) -> {
                ImageReaderReference.ImageReference imageReference = imageReaderReference.acquireNextImage();
                if (imageReference != null) {
                    algoPostTask.addTuningImage(new ImageBuffer(imageReference));
                } else {
                    LogUtil.d(TAG, "warning return image is null");
                }
            };
        }

        mAlgoPostTask = algoPostTask;
        OneShotPreviewFrameListener previewFrameListener = getOneShotPreviewFrameListener(captureHolder);

        return captureHolder.getYuvImageCapture().captureBurstEx(requestList, captureCallback, listener, previewFrameListener, mModuleReference.getHandler(), false, 0, tuningImageAvailableListener);
    }

    /**
     * During a motion action the thumbnail uses the motion manager's orientation rather than the
     * current display orientation. Mirroring is requested only for a front camera that is not
     * mirrored.
     */
    protected OneShotPreviewFrameListener getOneShotPreviewFrameListener(CaptureHolder captureHolder) {
        int displayOri = getDisplayOrientation();
        if (mIsMotionCaptureAction && mMotionManager != null) {
            displayOri = mMotionManager.getDisplayOri();
        }
        OneShotPreviewFrameListener previewFrameListener = ThumbnailUpdateManager.getInstance().getOneShotPreviewFrameListener(captureHolder, displayOri, isFrontCam()&& !isMirror()
                , getWaterMarkStatus() ,new ThumbnailUpdateManager.UpdateThumbListener() {
                    @Override
                    public void onComplete(CaptureHolder captureHolder) {
                        LogUtil.i(TAG, "PreviewThread :" + Thread.currentThread().getName());
                        // The preview is stored first, and shot-to-see preview is allowed only
                        // until the final photo is written, which resets the flag.
                        addPreviewToStorage(captureHolder);
                        mShot2SeeAllowPreview = true;
                    }
                });
        return previewFrameListener;
    }

    /**
     * Reuses the packet already registered for this session, or creates and registers one. This
     * keeps the motion data and the final JPEG in the same packet.
     */
    private void handleMotionPhotoJpegReady(String sessionId, MotionPhotoRecord motionRecord) {
        StoragePacket storagePacket = mStorageMap.get(sessionId);
        if (storagePacket == null) {
            storagePacket = createPhotoStoragePacket();
            mStorageMap.put(sessionId, storagePacket);
            LogUtil.i(TAG, "onShutterButtonClick: mStorageMap.put=" + mStorageMap);
        }
        storagePacket.sSupportP3 = false; // motion photo not support display p3
        // The motion data is attached to the packet before the JPEG update below.
        mMotionManager.onCaptureDataArrivedWithLivePhoto(storagePacket, motionRecord);

        JpegData jpegData = motionRecord.getPhotoData();
        updatePhotoToStorage(sessionId, jpegData);
        mShot2SeeAllowPreview = false;
    }

    /**
     * Single-frame JPEG capture. The completion listener reads only the first image and the first
     * capture result from the collector.
     */
    private boolean takeJpegImageCapture(CaptureHolder captureHolder, CaptureRequest.Builder captureRequestBuilder, final String process) {
        LogUtil.d(TAG, "onShutterButtonClick, takeJpegImageCapture, proc: " + process + ", mDocDetectionOn:" + mDocDetectionOn);
        DataCollector collector = new DataCollector(1, 1, false, null);

        captureHolder.getJpegImageCapture().configCaptureRequestBuilder(captureRequestBuilder);

        CaptureCallback captureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: mJpegImageCapture, zsl=" + result.get(CaptureResult.CONTROL_ENABLE_ZSL));
                collector.addTotalCaptureResult(result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: mJpegImageCapture");
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i(TAG, "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid=" + captureHolder.getSessionId() + ",fn=" + frameNumber);
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i(TAG, "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid=" + captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                captureHolder.setCaptureFailed(true);
                deletePhotoFromStorage(captureHolder.getSessionId());
                collector.clearRef();
                LogUtil.i(TAG, "updateCaptureFailed: -------------");
            }
        };
        ImageCapture.OnImageAvailableListener imageAvailableListener = (imageReaderReference, timestamp) -> {
            LogUtil.i(TAG, "onImageAvailable: ");
            ImageReaderReference.ImageReference imageReference = imageReaderReference.acquireLatestImage();
            if (imageReference == null) {
                return;
            }
            byte[] bytes;
            ByteBuffer buffer = imageReference.getPlanes()[0].getBuffer();
            if (timestamp > 0) { // timestamp carries the size of jpegImage
                // buffer.get throws BufferUnderflowException when the array is larger than the
                // remaining bytes, so timestamp must not exceed buffer.remaining(). For example, a
                // plane with 3,000,000 remaining bytes and a timestamp of 2,000,000 copies only
                // the first 2,000,000 bytes.
                bytes = new byte[timestamp]; // limit buffer size according to timestamp
            } else {
                bytes = new byte[buffer.remaining()];
            }
            buffer.get(bytes);
            ImageBuffer imageBuffer = new ImageBuffer(imageReference);
            imageBuffer.setBytes(bytes);
            collector.addImage(imageBuffer);
            // The JPEG bytes are copied into the array before the reference is closed.
            imageReference.close();
        };
        collector.setCollectCompletedListener(collectedData -> {
            captureHolder.getMakerNote().put("MODE", "PHOTO");
            captureHolder.getMakerNote().put("PROC", process);

            // Index 0 is read unconditionally, so the collector must deliver at least one result
            // and one image before completing.
            final TotalCaptureResult totalCaptureResult = collectedData.getTotalCaptureResult().get(0);
            CapturePostProcessingCenter.addCommonMakerNote(totalCaptureResult, captureHolder.getMakerNote());

            ImageBuffer imageBuffer = collectedData.getImageBuffer().get(0);
            final JpegData jpegData = new JpegData(imageBuffer.getBytes(), System.currentTimeMillis(), imageBuffer.getWidth(), imageBuffer.getHeight());
            // Document correction replaces the JPEG bytes before storage and records a tracking
            // event.
            if (mDocDetectionOn.get()) {
                mModuleReference.getCameraDataTracking().trackingData("doc_corrective_capture", 1);
                jpegData.setBytes(saveDocDetectionImage(jpegData));
                mOutputInterface.postMessageToUi(10304, false, 0, 0);
            }
            // With a thumbnail strategy, the photo is added together with EXIF and the maker note.
            // Otherwise the existing entry for the session is updated, and during recording the
            // JPEG is flagged first.
            if (captureHolder.getThumbnailStrategy() != ThumbnailStrategy.NONE) {
                addPhotoAndExifToStorage(jpegData, totalCaptureResult, 0, captureHolder.getMakerNote().build());
                mShot2SeeAllowPreview = false;
            } else {
                if (mRecording) {
                    jpegData.setUltraHdrOrSnapShut(true);
                }
                updatePhotoToStorage(captureHolder.getSessionId(), jpegData);
            }
        });

        List<CaptureRequest> captureRequests = new ArrayList<>();
        captureRequests.add(captureRequestBuilder.build());
        OneShotPreviewFrameListener previewFrameListener = getOneShotPreviewFrameListener(captureHolder);

        return captureHolder.getJpegImageCapture().captureEx(captureRequestBuilder.build(), captureCallback, imageAvailableListener, previewFrameListener, mModuleReference.getHandler());
    }

}
