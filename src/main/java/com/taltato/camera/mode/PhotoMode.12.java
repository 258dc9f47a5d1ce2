package com.taltato.camera.mode;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.mode.motion.MotionManager;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.node.BeautyNode;
import com.taltato.camera.pipeline.node.FilterNode;
import com.taltato.camera.pipeline.node.HALJpegEncodeNode;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.glcontext.glrender.CaptureCallback;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.motion.MotionPhotoRecord;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Photo capture mode. It drives motion-photo, YUV, raw-burst and JPEG captures, and routes each
 * result to storage under the capture's session id.
 */
public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "PhotoMode";

    private boolean mIsMotionCaptureAction; // is mMotionManager.onPendingTakeMotionPhoto() return true
    private int mBeautyLevel;

    private final TexturePreview mTexturePreview;

    /**
     * Whether the preview-frame thumbnail may be shown. It becomes true once the preview is stored
     * and false again when the final JPEG is stored.
     */
    private boolean mShot2SeeAllowPreview = false;
    private MotionManager mMotionManager;

    /**
     * Read from the JPEG collector listener, so it is volatile.
     */
    private volatile boolean mRecording;
    /**
     * Queues a single-frame motion-photo YUV capture. Returns false when pre-capture is not ready
     * or the pending motion photo is refused.
     */
    private boolean takeLivePhoto(CaptureRequest.Builder builder, DataCollector.ExtraBuilder extraDataBuilder) {
        LogUtil.d(TAG, "onShutterButtonClick, takeLivePhoto");
        if (!mMotionManager.isPreCaptureReady()) {
            return false;
        }
        if (mMotionManager != null) {
            extraDataBuilder.setCaptureOri(mMotionManager.getCaptureOri());
        }
        CaptureHolder captureHolder = extraDataBuilder.build().getCaptureHolder();
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        captureHolder.getMakerNote().put("PROC", "MP");
        captureHolder.getMakerNote().put("MODE", "PHOTO");
        captureHolder.getDescBuilder().append("motion-photo");
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
        // Only the rear camera adds the preview surface to the request.
        if (!isFrontCam()) {
            builder.addTarget(mTexturePreview.getSurface());
        }
        SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, null);
        // A remosaic value above 0 turns on noise reduction; 0 is the fallback value.
        int remosaicMode = SettingCharacteristics.tryGet(builder, SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY, 0, false);
        if (remosaicMode > 0) {
            SettingCharacteristics.setNoiseReduction(builder, true);
        }
        mIsMotionCaptureAction = false;
        // The flag holds whether the pending motion photo was accepted. The record listener, the
        // YUV callbacks and the thumbnail rotation all read it afterwards. If it was refused,
        // nothing is queued and the flag stays false.
        if (!(mIsMotionCaptureAction = mMotionManager.onPendingTakeMotionPhoto())) {
            return false;
        }
        // Ends the motion action only when the data has arrived with no motion record left queued.
        // Orientation tracking then resumes from the current display orientation.
        MotionPhotoRecord.MotionListener listener = (dataArrivedWithNoMotionRecord) -> {
            LogUtil.i(TAG, "onMotionPhotoDataReady, mIsMotionCaptureAction = "
                    + mIsMotionCaptureAction + ", isQueueClear = " + dataArrivedWithNoMotionRecord);
            if (dataArrivedWithNoMotionRecord && mIsMotionCaptureAction && mModuleReference != null) {
                mModuleReference.getFeatureManager().onMotionActionEnd();
                mIsMotionCaptureAction = false;
                if (mMotionManager != null && mModuleReference != null) {
                    mMotionManager.onOrientationChanged(mModuleReference.getSettingProxy().getDisplayOrientation());
                }
            }
        };
        MotionPhotoRecord motionPhotoRecord = mMotionManager.onCaptureStart(listener);
        mMotionManager.onMotionActionStart();
        // One image. The second argument is true exactly when no filter is applied, which matches
        // the HAL JPEG branch below.
        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(1, getFilterWithColorMode() <= 0);
        algoPostTask.setExtra(extraDataBuilder.build());
        CaptureDataTrackingInfo info = getCommonCaptureDataTrackingInfo();
        if (isFrontCam() && mBeautyLevel > 0) {
            // The node gets its own copy of the level table. mBeautyLevel only gates this step and
            // does not select the values.
            final int[] values = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Beauty, new BeautyNode.NodeInput()
                    .setBeautyLevel(values));
            info.addAlgorithm(IAlgoNode.AlgoName.Beauty.name());
        }
        // With a filter, the app filters and encodes the JPEG itself. Without one, the HAL encodes
        // it.
        if (getFilterWithColorMode() > 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Filter, new FilterNode.NodeInput()
                    .setFilterId(getFilterWithColorMode()));
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
            info.addAlgorithm(IAlgoNode.AlgoName.Filter.name());
            info.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());
        } else {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.HALJpegEncode, new HALJpegEncodeNode.NodeInput());
            info.addAlgorithm(IAlgoNode.AlgoName.HALJpegEncode.name());
        }
        // The JPEG is read from the output and handed to the record and storage before the output
        // is closed, so close must stay last.
        algoPostTask.setCompletedListener(output -> {
            LogUtil.e(TAG, "onPostAlgoCompleted " + output);
            motionPhotoRecord.setPhotoData(output.getResultJpegData());
            handleMotionPhotoJpegReady(captureHolder.getSessionId(), motionPhotoRecord);
            output.close();
        });
        mModuleReference.getCameraDataTracking().trackingData("capture_info", info.toString());
        // Passing the record lets a failed YUV frame report onMotionActionFail for this record.
        return takeYuvImageCapture(builder, algoPostTask, true, motionPhotoRecord);
    }

    private OneShotPreviewFrameListener getOneShotPreviewFrameListener(CaptureHolder captureHolder) {
        // During a motion action the thumbnail uses the motion manager's display orientation, so
        // it matches the recorded frames.
        int rotation = getDisplayOrientation();
        if (mIsMotionCaptureAction && mMotionManager != null) {
            rotation = mMotionManager.getDisplayOri();
        }
        return ThumbnailUpdateManager.getInstance().getOneShotPreviewFrameListener(captureHolder,
                rotation, isFrontCam() && !isMirror(),
                getWaterMarkStatus(), new ThumbnailUpdateManager.UpdateThumbListener() {
                    @Override
                    public void onComplete(CaptureHolder captureHolder) {
                        // The preview-frame thumbnail has been stored. It stays allowed until the
                        // final JPEG is stored, which resets it to false.
                        addPreviewToStorage(captureHolder);
                        mShot2SeeAllowPreview = true;
                    }
                }
        );
    }

    /**
     * Reuses the session's storage packet if one already exists; otherwise it creates and
     * registers one. P3 support is always off for motion photos.
     */
    private void handleMotionPhotoJpegReady(String sessionId, MotionPhotoRecord motionPhotoRecord) {
        StoragePacket storagePacket = mStorageMap.get(sessionId);
        if (storagePacket == null) {
            storagePacket = createPhotoStoragePacket();
            mStorageMap.put(sessionId, storagePacket);
            LogUtil.i(TAG, "onShutterButtonClick: mStorageMap.put=" + mStorageMap);
        }
        storagePacket.sSupportP3 = false;
        mMotionManager.onCaptureDataArrivedWithLivePhoto(storagePacket, motionPhotoRecord);
        updatePhotoToStorage(sessionId, motionPhotoRecord.getPhotoData());
        mShot2SeeAllowPreview = false;
    }

    private int mAsdSceneType;

    /**
     * Builds burstSize requests from one builder, and the caller's builder keeps every change.
     * Only the first request carries the tuning surface, so only frame 0 yields a tuning image.
     * With burstSize 0 the list is empty. AE and AWB are locked so every burst frame shares
     * exposure and white balance.
     */
    private List<CaptureRequest> buildSRBurstCaptureRequest(ImageCapture imageCapture, Rect sensorRect, CaptureRequest.Builder builder, boolean sEnableSensorZoom, int burstSize) {
        imageCapture.configCaptureRequestBuilderWithTuningImage(builder);
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        SettingCharacteristics.trySetHintForCustomTuning(builder,
                SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 22, mAsdSceneType);
        if (sEnableSensorZoom) {
            SettingCharacteristics.trySet(builder, SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, 1);
        }
        List<CaptureRequest> requestList = new ArrayList<>();
        // Crop region for zoom ratio 1.0, set together with CONTROL_ZOOM_RATIO.
        Rect cropRegion = mModuleRequester.convertZoomRationToCropRegion(sensorRect, 1f);
        builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, 1f);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                SettingCharacteristics.NightSceneMode.NONE.ordinal());
        // For example, burstSize 4 gives requests 0..3, and only request 0 targets the tuning
        // surface.
        for (int i = 0; i < burstSize; i++) {
            if (i != 0) {
                builder.removeTarget(imageCapture.getTuningImageSurface());
            }
            CaptureRequest request = builder.build();
            requestList.add(request);
        }
        return requestList;
    }

    private AlgoPostTask mAlgoPostTask;
    /**
     * requestList must not be empty, because its first request is read for the log below.
     */
    private boolean takeRawImageCapture(List<CaptureRequest> requestList, AlgoPostTask task,
                                        int shutterType, boolean tuning, int burstSize) {
        LogUtil.d(TAG, "onShutterButtonClick, takeRawImageCapture(" + task.getImageCount() + ")");
        CaptureHolder captureHolder = task.getExtra().getCaptureHolder();
        CaptureCallback rawCaptureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: " +
                        "rawCaptureCallback"
                        + ", zsl" + result.get(CaptureResult.CONTROL_ENABLE_ZSL)
                        + ",sid="+captureHolder.getSessionId());
                task.addTotalCaptureResult(result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: rawCaptureCallback,sid="+captureHolder.getSessionId());
                // The UI message and the failed flag happen only for shutterType 1, and only when
                // this call actually cancelled the task.
                boolean cancelTask = task.cancel();
                if (shutterType == 1 && cancelTask) {
                    mOutputInterface.postMessageToUi(10303, null, 0, 0);
                    captureHolder.setCaptureFailed(true);
                }
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i(TAG, "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid="+captureHolder.getSessionId());
                // On MTK, the exposure time and ISO request is reset to {0, 0} once the burst
                // sequence ends.
                if (ProductConfig.isMTK) {
                    mModuleRequester.set(SettingCharacteristics.NOTHING_EXPOTIME_ISO_REQUEST, new long[]{0L, 0L}, true);
                }
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i(TAG, "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid="+captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                captureHolder.setCaptureFailed(true);
                deletePhotoFromStorage(captureHolder.getSessionId());
                LogUtil.i(TAG, "updateCaptureFailed: +++++++++++");
            }
        };

        // One image is acquired per callback. A null image is skipped, so the task can receive
        // fewer images than requested.
        ImageCapture.OnImageAvailableListener yuvImageAvailableListener = (imageReader, index) -> {
            ImageReaderReference.ImageReference image = imageReader.acquireNextImage();
            if (image != null) {
                task.addImage(new ImageBuffer(image));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        };

        ImageCapture.OnImageAvailableListener tuningImageAvailableListener = tuning ? (tuningImageReader, i) -> {
            ImageReaderReference.ImageReference reference = tuningImageReader.acquireNextImage();
            if (reference != null) {
                task.addTuningImage(new ImageBuffer(reference));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        } : null;
        // Holds the most recently started task.
        mAlgoPostTask = task;
        OneShotPreviewFrameListener oneShotPreviewFrameListener = getOneShotPreviewFrameListener(captureHolder);
        LogUtil.i(TAG, "NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING = "
                + requestList.get(0).get(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING));
        return captureHolder.getRawImageCapture().captureBurstEx(requestList, rawCaptureCallback,
                yuvImageAvailableListener, oneShotPreviewFrameListener,
                burstSize, mModuleReference.getHandler(), false, shutterType, tuningImageAvailableListener);
    }

    /**
     * Overload for captures without a motion-photo record.
     */
    private boolean takeYuvImageCapture(CaptureRequest.Builder builder, AlgoPostTask algoPostTask, boolean tuning) {
        return takeYuvImageCapture(builder, algoPostTask, tuning, null);
    }

    private boolean takeYuvImageCapture(CaptureRequest.Builder builder, AlgoPostTask algoPostTask, boolean tuning, MotionPhotoRecord motionPhotoRecord) {
        CaptureHolder captureHolder = algoPostTask.getExtra().getCaptureHolder();
        // The tuning config adds the tuning surface. The loop below removes it after the first
        // request, so only request 0 produces a tuning image.
        if (tuning) {
            captureHolder.getYuvImageCapture().configCaptureRequestBuilderWithTuningImage(builder);
        } else {
            captureHolder.getYuvImageCapture().configCaptureRequestBuilder(builder);
        }

        List<CaptureRequest> requestList = new ArrayList<>();
        int imageCount = algoPostTask.getImageCount();
        // One request per image the task expects. The builder is shared, so later requests keep
        // any target removal.
        for (int i = 0; i < imageCount; i++) {
            if (tuning && i != 0) {
                builder.removeTarget(captureHolder.getYuvImageCapture().getTuningImageSurface());
            }
            requestList.add(builder.build());
        }
        mAlgoPostTask = algoPostTask;
        return takeYuvImageCapture(requestList, algoPostTask, tuning, motionPhotoRecord);
    }

    /**
     * Overload for captures without a motion-photo record.
     */
    private boolean takeYuvImageCapture(List<CaptureRequest> requestList, AlgoPostTask algoPostTask, boolean tuning) {
        return takeYuvImageCapture(requestList, algoPostTask, tuning, null);
    }

    private boolean takeYuvImageCapture(List<CaptureRequest> requestList, AlgoPostTask algoPostTask, boolean tuning,
                                        MotionPhotoRecord motionPhotoRecord) {
        CaptureHolder captureHolder = algoPostTask.getExtra().getCaptureHolder();
        LogUtil.d(TAG, "onShutterButtonClick, takeYuvImageCapture");
        CaptureCallback yuvCaptureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: yuvImageCapture"
                        + ", zsl" + result.get(CaptureResult.CONTROL_ENABLE_ZSL)
                        + ",sid="+captureHolder.getSessionId());
                // Each completed frame during a motion action calls onPendingTakeMotionPhoto
                // again, and its return value is ignored here.
                if (mIsMotionCaptureAction && mMotionManager != null) {
                    mMotionManager.onPendingTakeMotionPhoto();
                }
                algoPostTask.addTotalCaptureResult(result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: yuvImageCapture,sid="+captureHolder.getSessionId());
                // Unlike the raw path, the task is not cancelled here. Only the motion record is
                // reported as failed.
                if (mIsMotionCaptureAction && mMotionManager != null) {
                    mMotionManager.onMotionActionFail(motionPhotoRecord);
                }
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i(TAG, "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid="+captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i(TAG, "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid="+captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                captureHolder.setCaptureFailed(true);
                deletePhotoFromStorage(captureHolder.getSessionId());
                LogUtil.i(TAG, "updateCaptureFailed: +++++++++++");
            }
        };

        ImageCapture.OnImageAvailableListener onImageAvailableListener = (imageReader, index) -> {
            ImageReaderReference.ImageReference image = imageReader.acquireNextImage();
            if (image != null) {
                algoPostTask.addImage(new ImageBuffer(image));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        };

        ImageCapture.OnImageAvailableListener tuningImageAvailableListener = tuning ? (tuningImageReader, i) -> {
            ImageReaderReference.ImageReference reference = tuningImageReader.acquireNextImage();
            if (reference != null) {
                algoPostTask.addTuningImage(new ImageBuffer(reference));
            } else {
                LogUtil.d(TAG, "warning return image is null");
            }
        } : null;
        mAlgoPostTask = algoPostTask;
        OneShotPreviewFrameListener oneShotPreviewFrameListener = getOneShotPreviewFrameListener(captureHolder);
        return captureHolder.getYuvImageCapture().captureBurstEx(requestList, yuvCaptureCallback,
                onImageAvailableListener, oneShotPreviewFrameListener,
                mModuleReference.getHandler(), false, 0, tuningImageAvailableListener);
    }



    private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false);

    /**
     * Captures one JPEG. The collector waits for one image and one result, and its listener reads
     * index 0 of each.
     */
    private boolean takeJpegImageCapture(CaptureHolder captureHolder, CaptureRequest.Builder builder,
                                         String procStr) {
        LogUtil.d(TAG, "onShutterButtonClick, takeJpegImageCapture, proc: " + procStr
                + ", mDocDetectionOn:" + mDocDetectionOn);
        DataCollector dataCollector = new DataCollector(1, 1, false, null);
        captureHolder.getJpegImageCapture().configCaptureRequestBuilder(builder);
        CaptureCallback jpegCaptureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: mJpegImageCapture, zsl=" + result.get(CaptureResult.CONTROL_ENABLE_ZSL));
                dataCollector.addTotalCaptureResult(result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: mJpegImageCapture");
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i(TAG, "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid="+captureHolder.getSessionId()+",fn="+frameNumber);
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i(TAG, "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid="+captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                captureHolder.setCaptureFailed(true);
                deletePhotoFromStorage(captureHolder.getSessionId());
                dataCollector.clearRef();
                LogUtil.i(TAG, "updateCaptureFailed: -------------");
            }
        };

        ImageCapture.OnImageAvailableListener imageAvailableListener =
                (ImageReaderReference imageReaderReference, int width) -> {
                    LogUtil.i(TAG, "onImageAvailable: ");
                    // Takes the latest image, so older queued images are dropped. A null image
                    // produces nothing for this callback.
                    ImageReaderReference.ImageReference imageReference = imageReaderReference.acquireLatestImage();
                    if (imageReference == null) {
                        return;
                    }
                    ByteBuffer byteBuffer = imageReference.getPlanes()[0].getBuffer();
                    // The second argument is used as the byte count, and 0 or less copies the
                    // whole remaining buffer. For example, width 0 with 3,000,000 bytes remaining
                    // gives a 3,000,000-byte array.
                    int length = width <= 0 ? byteBuffer.remaining() : width;
                    byte[] bytes = new byte[length];
                    byteBuffer.get(bytes);
                    // The bytes are copied out before the image is closed, so the data outlives
                    // the image.
                    ImageBuffer image = new ImageBuffer(imageReference);
                    image.setBytes(bytes);
                    dataCollector.addImage(image);
                    imageReference.close();
                };

        dataCollector.setCollectCompletedListener(data -> {
            captureHolder.getMakerNote().put("MODE", "PHOTO");
            captureHolder.getMakerNote().put("PROC", procStr);
            TotalCaptureResult captureResult = data.getTotalCaptureResult().get(0);
            CapturePostProcessingCenter.addCommonMakerNote(captureResult, captureHolder.getMakerNote());
            ImageBuffer target = data.getImageBuffer().get(0);
            JpegData jpegData = new JpegData(target.getBytes(), System.currentTimeMillis(),
                    target.getWidth(), target.getHeight());
            // With a thumbnail strategy set, the photo is added along with its EXIF. With NONE,
            // the session's existing storage entry is updated instead, and a photo taken while
            // recording is marked as a snapshot.
            if (captureHolder.getThumbnailStrategy() != ThumbnailStrategy.NONE) {
                addPhotoAndExifToStorage(jpegData, captureResult,
                        0, captureHolder.getMakerNote().build());
                mShot2SeeAllowPreview = false;
            } else {
                if (mRecording) {
                    jpegData.setUltraHdrOrSnapShut(true);
                }
                updatePhotoToStorage(captureHolder.getSessionId(), jpegData);
            }
        });
        List<CaptureRequest> requestList = new ArrayList<>();
        requestList.add(builder.build());
        OneShotPreviewFrameListener oneShotPreviewFrameListener = getOneShotPreviewFrameListener(captureHolder);
        return captureHolder.getJpegImageCapture().captureEx(builder.build(), jpegCaptureCallback, imageAvailableListener,
                oneShotPreviewFrameListener, mModuleReference.getHandler());
    }
}
