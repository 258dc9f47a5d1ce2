package com.taltato.camera.mode;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import com.taltato.algolib.notedetect.NoteDetectUtil;
import com.taltato.camera.mode.motion.MotionManager;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.captureEngine.NcfCaptureEngineFactory;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.camera.pipeline.node.NoteDetectNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.glcontext.glrender.CaptureCallback;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.motion.MotionPhotoRecord;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ncf Photo Mode
 */
public class NcfPhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {

    private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false);
    private boolean hdrDetectResult = false;
    private volatile boolean mIsStillInPhotoMode;
    private boolean mIsMotionCaptureAction;
    private int mPreviewWidth, mPreviewHeight;
    private boolean mUltraHdrOn;
    private boolean mHighPicSzOn;
    private boolean mIsHighDefinitionOn;
    private int mBeautyLevel;
    private String[] mPhysicalIds;
    protected TotalCaptureResult mPreviewResult;
    private volatile boolean mRecording;
    private Point[] mScanResult;
    private int previousSceneType;
    private int mPreviewFrameDetectInterval;
    private MotionManager mMotionManager;
    private final Set<String> mCaptureSessions;
    protected HdrDetectionHelper mHdrDetectionHelper;
    private NoteDetectUtil.ArcSoftNoteEngineQuadPackage mNoteDetecPreviewPoint;


    private boolean takeVideoSnapshot(CaptureRequest.Builder builder, DataCollector.ExtraBuilder extraExtraBuilder) {
        LogUtil.d("NcfPhotoMode", "onShutterButtonClick, takeVideoSnapshot");
        int cameraId = mModuleReference.getSettingProxy().getCameraId();
        int physicalCameraId = Utils.getPhysicalCameraId(mPhysicalIds, mPreviewResult, cameraId);
        CaptureHolder captureHolder = extraExtraBuilder.build().getCaptureHolder();
        final Size yuvSize = captureHolder.getYuvImageCapture().getPictureSize();
        boolean upScale = needUpscale(yuvSize);
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.NONE);

        NcfCaptureCommonParameter.Builder builder1 = new NcfCaptureCommonParameter.Builder()
                .setPreviewCaptureResult(mPreviewResult)
                .setPhysicalCameraId(physicalCameraId)
                .setBeautyLevel(mBeautyLevel)
                .setCommonDebugDesc(getCommonDebugDesc())
                .setHighPicSzOn(mHighPicSzOn)
                .setHighDefinitionOn(mIsHighDefinitionOn)
                .setCameraCharacteristics(mModuleReference.getSettingProxy().getCameraCharacteristics(physicalCameraId))
                .setIsFrontCam(isFrontCam())
                .setFilterId(getFilterWithColorMode())
                .setModeImpl(this)
                .setDebugMode(mDebugMode)
                .setLogicalCameraId(cameraId)
                .setSessionType(getSessionType())
                .setUltraHdrOn(mUltraHdrOn)
                .setWaterMarkStatus(getWaterMarkStatus() > 0)
                .setIModuleRequester(mModuleRequester)
                .setDataExtraBuilder(extraExtraBuilder)
                .setAlgoHandler(mModuleReference.getHandler())
                .setCaptureBuilder(builder)
                .setRawImageCapture(extraExtraBuilder.build().getCaptureHolder().getRawImageCapture())
                .setSessionId(captureHolder.getSessionId())
                .setMirror(isMirror() ? 1 : 0);
        // The output size is the upscale size of the YUV capture when upscaling is needed;
        // otherwise it is the raw capture's picture size.
        if (upScale) {
            builder1.setOutputSize(captureHolder.getYuvImageCapture().getUpScaleSize());
        } else {
            builder1.setOutputSize(captureHolder.getRawImageCapture().getPictureSize());
        }
        return NcfCaptureEngineFactory.getInstance().getMMFCaptureEngine(
                builder1.build(), null,
                getOneShotPreviewFrameListener(captureHolder),
                null, null,
                new NcfAlgoPostTask.OnPostTaskProcessListener() {
                    @Override
                    public void onPostProcessTaskCompleted(JpegData data) {
                        LogUtil.e("NcfPhotoMode", "onPostAlgoCompleted " + data);
                        // The result is flagged before storage and is stored under the same
                        // session id the capture started with.
                        data.setUltraHdrOrSnapShut(true);
                        updatePhotoToStorage(captureHolder.getSessionId(), data);
                    }

                    @Override
                    public void onPostProcessFailed(String msg) {
                        handleProcessFail(msg);
                    }
                }
        ).processCapture();
    }

    /**
     * Tracks the capture as "capture_info", turns off the thumbnail, and takes a JPEG capture with
     * an empty description. takeRemosaicPicture does the same steps.
     */
    private boolean takeDocSnapshot(DataCollector.Extra extra, CaptureRequest.Builder builder) {
        LogUtil.d("NcfPhotoMode", "onShutterButtonClick, takeDocSnapshot");
        extra.getCaptureHolder().setThumbnailStrategy(ThumbnailStrategy.NONE);
        mModuleReference.getCameraDataTracking().trackingData("capture_info", getCommonCaptureDataTrackingInfo().toString());
        return takeJpegImageCapture(extra.getCaptureHolder(), builder, "");
    }

    private boolean takeNoteDetectPicture(CaptureRequest.Builder builder, DataCollector.ExtraBuilder extraExtraBuilder) {
        LogUtil.d("NcfPhotoMode", "onShutterButtonClick, takeNoteDetectPicture");
        extraExtraBuilder.build().getCaptureHolder().setThumbnailStrategy(ThumbnailStrategy.NONE);
        CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();
        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(1,false);
        algoPostTask.setExtra(extraExtraBuilder.build());

        // Node parameters are added note detect first, then JPEG encode, and the tracking info
        // records the algorithms in the same order.
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.NoteDetect, new NoteDetectNode.NodeInput().setNoteDetectStatus(1));
        trackingInfo.addAlgorithm(IAlgoNode.AlgoName.NoteDetect.name());

        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
        trackingInfo.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());

        algoPostTask.setCompletedListener(output -> {
            LogUtil.e("NcfPhotoMode", "takeNoteDetectPicture onPostAlgoCompleted getResultJpegData:" + output);
            LogUtil.e("NcfPhotoMode", "takeNoteDetectPicture onPostAlgoCompleted getResultJpegData:" + output.getResultJpegData());
            addPhotoToStorage(output.getResultJpegData());
            // The output is closed only after its JPEG data has been passed to storage.
            output.close();
        });
        mModuleReference.getCameraDataTracking().trackingData("doc_corrective_capture", trackingInfo.toString());
        return takeYuvImageCapture(builder, algoPostTask,false);
    }

    private boolean takeYuvImageCapture(CaptureRequest.Builder builder, AlgoPostTask algoPostTask, boolean setTuning) {
        return takeYuvImageCapture(builder, algoPostTask, setTuning, null);
    }

    private boolean takeYuvImageCapture(CaptureRequest.Builder builder, AlgoPostTask algoPostTask, boolean setTuning, final MotionPhotoRecord motionPhotoRecord) {
        final CaptureHolder captureHolder = algoPostTask.getExtra().getCaptureHolder();
        if (setTuning) {
            captureHolder.getYuvImageCapture().configCaptureRequestBuilderWithTuningImage(builder);
        } else {
            captureHolder.getYuvImageCapture().configCaptureRequestBuilder(builder);
        }
        List<CaptureRequest> requests = new ArrayList<>();
        for (int i = 0; i < algoPostTask.getImageCount(); i++) {
            // only the first request of the burst carries the tuning image target
            if (setTuning && i != 0) {
                // removeTarget changes the caller's builder, so once this method returns, that
                // builder no longer targets the tuning surface. An image count of 0 yields an
                // empty request list.
                builder.removeTarget(captureHolder.getYuvImageCapture().getTuningImageSurface());
            }
            requests.add(builder.build());
        }

        return takeYuvImageCapture(requests, algoPostTask, setTuning, motionPhotoRecord);
    }

    private boolean takeYuvImageCapture(List<CaptureRequest> requests, AlgoPostTask algoPostTask, boolean setTuning, final MotionPhotoRecord motionPhotoRecord) {
        final CaptureHolder captureHolder = algoPostTask.getExtra().getCaptureHolder();
        LogUtil.d("NcfPhotoMode", "onShutterButtonClick, takeYuvImageCapture");

        CaptureCallback captureListener = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult totalCaptureResult) {
                LogUtil.i("NcfPhotoMode", "onCaptureCompleted: yuvImageCapture, zsl" + totalCaptureResult.get(CaptureResult.CONTROL_ENABLE_ZSL) + ",sid=" + captureHolder.getSessionId());
                if (mIsMotionCaptureAction && mMotionManager != null) {
                    mMotionManager.onPendingTakeMotionPhoto();
                }
                algoPostTask.addTotalCaptureResult(totalCaptureResult);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i("NcfPhotoMode", "onCaptureFailed: yuvImageCapture,sid=" + captureHolder.getSessionId());
                if (mIsMotionCaptureAction && mMotionManager != null) {
                    mMotionManager.onMotionActionFail(motionPhotoRecord);
                }
            }

            // Both sequence completion and sequence abort hide the capture tips, so the tips are
            // cleared whichever way the burst ends.
            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i("NcfPhotoMode", "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid=" + captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i("NcfPhotoMode", "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid=" + captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            // Marks the holder as failed and removes the entry stored under this session id.
            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                captureHolder.setCaptureFailed(true);
                deletePhotoFromStorage(captureHolder.getSessionId());
                LogUtil.i("NcfPhotoMode", "updateCaptureFailed: +++++++++++");
            }
        };

        // A null image is logged and skipped, so the post task can receive fewer images than the
        // number of requests sent.
        ImageCapture.OnImageAvailableListener imageAvailableListener = (reader, sid) -> {
            ImageReaderReference.ImageReference image = reader.acquireNextImage();
            if (image != null) {
                algoPostTask.addImage(new ImageBuffer(image));
            } else {
                LogUtil.d("NcfPhotoMode", "warning return image is null");
            }

        };

        // The tuning image listener exists only when setTuning is true; otherwise null is passed
        // to the burst capture.
        ImageCapture.OnImageAvailableListener tuningImageAvailableLister = setTuning ? (reader, sid) -> {
            ImageReaderReference.ImageReference image = reader.acquireNextImage();
            if (image != null) {
                algoPostTask.addTuningImage(new ImageBuffer(image));
            } else {
                LogUtil.d("NcfPhotoMode", "warning return image is null");
            }
        } : null;

        OneShotPreviewFrameListener oneShotPreviewFrameListener = getOneShotPreviewFrameListener(captureHolder);
        return captureHolder.getYuvImageCapture().captureBurstEx(requests, captureListener,
                imageAvailableListener, oneShotPreviewFrameListener, mModuleReference.getHandler(),
                false, 0,
                tuningImageAvailableLister
        );
    }

    private boolean takeRemosaicPicture(DataCollector.Extra extra, CaptureRequest.Builder builder) {
        LogUtil.d("NcfPhotoMode", "onShutterButtonClick, takeRemosaicPicture");
        extra.getCaptureHolder().setThumbnailStrategy(ThumbnailStrategy.NONE);
        mModuleReference.getCameraDataTracking().trackingData("capture_info", getCommonCaptureDataTrackingInfo().toString());
        return takeJpegImageCapture(extra.getCaptureHolder(), builder, "");
    }

    private void detectPreviewData(ByteBuffer bufferY, ByteBuffer bufferU, ByteBuffer bufferV,
                                   int strideY, int strideU, int width, int height) {

        if (!mDocDetectionOn.get()) {
            LogUtil.d("NcfPhotoMode","detectPreviewData mDocDetectionOn = false ");
            return;
        }
        NoteDetectUtil.detectVerticesVideoNoteEngine(bufferY, bufferU, bufferV, width, height, strideY, strideU, false,
                mNoteDetecPreviewPoint);
        // Corners are ordered top-left, bottom-left, bottom-right, top-right.
        // mNoteDetecPreviewPoint is reused as the output of every detection call.
        Point[] points = new Point[4];
        points[0] = new Point(mNoteDetecPreviewPoint.ptTopLeftX, mNoteDetecPreviewPoint.ptTopLeftY);
        points[1] = new Point(mNoteDetecPreviewPoint.ptBottomLeftX, mNoteDetecPreviewPoint.ptBottomLeftY);
        points[2] = new Point(mNoteDetecPreviewPoint.ptBottomRightX, mNoteDetecPreviewPoint.ptBottomRightY);
        points[3] = new Point(mNoteDetecPreviewPoint.ptTopRightX, mNoteDetecPreviewPoint.ptTopRightY);

        boolean result = hasFoundDocument(points, mPreviewWidth, mPreviewHeight, false);
        if (LogUtil.isLoggable(Log.VERBOSE)) {
            LogUtil.i("NcfPhotoMode", "scanPreviewData: found = " + result);
        }
        if (result) {
            mScanResult = points;
        } else {
            mScanResult = null;
        }
        // The payload is "XxY" for each corner, comma separated, for example
        // "10x20,10x400,300x400,300x20". It is an empty string when no document is found.
        StringBuilder builder = new StringBuilder();
        if (mScanResult != null) {
            for (int i = 0; i < 4; i++) {
                builder.append(points[i].x).append("x").append(points[i].y);
                if (i < 3) {
                    builder.append(",");
                }
            }
        }
        // The flag is checked again after detection. If it was turned off meanwhile, a null
        // payload with 0 is posted instead of the points.
        if (mDocDetectionOn.get()) {
            mOutputInterface.postMessageToUi(10300, builder.toString(), result ? 1 : 0, 0);
        } else {
            mOutputInterface.postMessageToUi(10300, null, 0, 0);
        }
    }

    /**
     * Tracks the capture sessions in flight so that preview tuning is restored only when the last
     * one ends. Enabling adds the id; disabling removes it and returns early while any other
     * session remains. The set holds each id once, so enabling the same id twice and disabling it
     * once still clears it.
     */
    protected void optimizeCapturePerformance(String sessionId, boolean enable) {
        LogUtil.d("NcfPhotoMode", "start " + enable + ",mCaptureSessions:" + mCaptureSessions);
        if (enable) {
            mCaptureSessions.add(sessionId);
        } else {
            mCaptureSessions.remove(sessionId);
        }
        if (!mCaptureSessions.isEmpty() && !enable) {
            LogUtil.d("NcfPhotoMode", " returned mCaptureSessions:" + mCaptureSessions);
            return;
        }
        // While any capture runs, the preview frame detect interval is 3 and the AE target range
        // is 5 to 20 fps; once none remain, they go back to 0 and 5 to 30 fps.
        mPreviewFrameDetectInterval = enable ? 3 : 0;
        try {
            // The preview request is only touched while the mode is still active. Any exception is
            // logged and swallowed, so the interval change above stays in effect even if the
            // preview update fails.
            if (mIsStillInPhotoMode) {
                mModuleReference.getPreviewRequestBuilder().set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        new Range<>(5, enable ? 20 : 30));
                mModuleRequester.updatePreview(true);
            }
        } catch (Exception e) {
            LogUtil.w("NcfPhotoMode", "optimizeCapturePerformance  warning:" + e);
        }

    }

    protected String getCommonDebugDesc() {
        int previousAi = previousSceneType;
        float[] expPercent = mHdrDetectionHelper.getExpPercent();
        float[] conVal = mHdrDetectionHelper.getConVal();
        float aeCustomAdrcGain = SettingCharacteristics.getAdrcGain(mPreviewResult);
        float luxIndex = SettingCharacteristics.getLuxIndex(mPreviewResult);
        SettingCharacteristics.getIR(mPreviewResult);

        double bug2do = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED, 0.0);

        float[] aeCustomCalcInfo = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
        // Fields missing from the AE info fall back to 0 or "0". B2D reads index 11, so it needs
        // at least 12 entries. BV, DR and OE read indices 3, 4 and 9, so they need at least 10.
        // Values are truncated and zero-padded: 42.7 at index 3 gives "042", and 1234 at index 4
        // gives "01234".
        return String.format(Locale.ENGLISH, "_luxindex_%.2f_previewAdrcGain_%.2f_B2D_%.2f_AI_%d_BV_%s_DR_%s_OE_%s",
                luxIndex,
                aeCustomAdrcGain,
                aeCustomCalcInfo != null && aeCustomCalcInfo.length > 11 ? aeCustomCalcInfo[11] : 0.0f,
                previousAi,
                aeCustomCalcInfo != null && aeCustomCalcInfo.length >= 10 ? String.format("%03d", (int) aeCustomCalcInfo[3]) : "0",
                aeCustomCalcInfo != null && aeCustomCalcInfo.length >= 10 ? String.format("%05d", (int) aeCustomCalcInfo[4]) : "0",
                aeCustomCalcInfo != null && aeCustomCalcInfo.length >= 10 ? String.format("%05d", (int) aeCustomCalcInfo[9]) : "0"
        );
    }

    private String applyMotionCapture(CaptureRequest.Builder builder) {
        LogUtil.d("NcfPhotoMode", "applyMotionCapture E");
        int motionEnable = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_ENABLE, 0);
        double motionSpeed = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED, 0.0);
        int motionSpeedLevel = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED_LEVEL, 0);

        float lux = SettingCharacteristics.getLuxIndex(mPreviewResult);
        float[] expPercent = mHdrDetectionHelper.getExpPercent();
        float[] conVal = mHdrDetectionHelper.getConVal();

        // Motion capture runs with ZSL off. The motion enable, speed and level read from the last
        // preview result are copied onto the capture request, and each defaults to 0 when the tag
        // is absent.
        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        SettingCharacteristics.trySet(builder, SettingCharacteristics.NT_MOTION_ENABLE, motionEnable);
        SettingCharacteristics.trySet(builder, SettingCharacteristics.NT_MOTION_SPEED, motionSpeed);
        SettingCharacteristics.trySet(builder, SettingCharacteristics.NT_MOTION_SPEED_LEVEL, motionSpeedLevel);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
        // conVal and expPercent are indexed at 0 and 1, so each must hold at least two values.
        String desc = String.format(Locale.ENGLISH,
                "MOTION_lux_%.2f_motion_%d_speed_%.2f_level_%d_hdrCon_%f_llhdrCon_%f_overexposedPixels_%f_UnderexposedPixels_%f",
                lux,
                motionEnable,
                motionSpeed,
                motionSpeedLevel,
                conVal[0],
                conVal[1],
                expPercent[0],
                expPercent[1]
        );
        LogUtil.d("NcfPhotoMode", "applyMotionCapture X desc:" + desc);
        return desc;
    }


    private Map<Object, Object> getSuperResolutionReprocessMap() {
        Map<Object, Object> reprocessInfo = new HashMap<>();
        if (ProductConfig.isQCOM) {
            Rect zoomRatio = mPreviewResult.get(CaptureResult.SCALER_CROP_REGION);
            if (zoomRatio != null) {
                // Every edge of the preview crop region is doubled. For example, (100, 50, 2100,
                // 1550) becomes (200, 100, 4200, 3100). Zoom is therefore carried by the crop, and
                // CONTROL_ZOOM_RATIO is pinned to 1.0 below.
                zoomRatio.left = 2 * zoomRatio.left;
                zoomRatio.top = 2 * zoomRatio.top;
                zoomRatio.right = 2 * zoomRatio.right;
                zoomRatio.bottom = 2 * zoomRatio.bottom;
                reprocessInfo.put(CaptureRequest.SCALER_CROP_REGION, zoomRatio);
            }
            reprocessInfo.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, mModuleRequester.getCameraId());
            reprocessInfo.put(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
            reprocessInfo.put(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
            reprocessInfo.put(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0f);
            reprocessInfo.put(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        }
        // This block is independent of the one above, so both sets of keys land in the map if both
        // flags are set. If neither is set, the map is empty.
        if (ProductConfig.isMTK) {
            reprocessInfo.put(SettingCharacteristics.MTK_CONTROL_CAPTURE_SINGLE_YUV_NR, 1);
            if (ProductConfig.isProductOf(ProductConfig.ProductName.P23114)){
                // On this product, a fixed 4096x3072 crop replaces any crop region put above.
                reprocessInfo.put(CaptureRequest.SCALER_CROP_REGION, new Rect(0, 0, 4096, 3072));
            }
        }
        return reprocessInfo;
    }

    protected int getFilterWithColorMode() {
        int filterId = mModuleRequester.getFilterId();
        // The colour mode id replaces the filter id only when the filter id is 0, colour mode is
        // supported and the colour mode id is not -1.
        if (filterId == 0 && ProductConfig.isSupportColorMode && mModuleRequester.getColorModeId() != -1) {
            filterId = mModuleRequester.getColorModeId();
        }
        return filterId;
    }

    private boolean isHdrDetected() {
        int evIdx = mModuleReference.getFeatureManager().getEvValue();
        boolean isForceOn = "force".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key"));
        // HDR counts as detected when the detector reports it or the preference is "force", but
        // never while recording or with a non-zero EV index.
        return (hdrDetectResult || isForceOn) && !mRecording && evIdx == 0;
    }

    private boolean isHdrEnable() {
        int evIdx = mModuleReference.getFeatureManager().getEvValue();
        // Unlike detection, HDR enable also requires live photo to be off.
        return mModuleReference.getSettingProxy().isHdrActive() && !mRecording && !isLivePhotoOn() && evIdx == 0;
    }

    private boolean isDistortionCorrectionOn(int physicalId) {
        // Applies only to the wide-angle camera, with high picture size off, support present and
        // the preference set to "on".
        return Utils.isWideAngleCam(physicalId) && !mHighPicSzOn && isSupportDistortionCorrection()
                && "on".equals(getPreferenceValueForKey("pref_distortion_correction"));
    }

}
