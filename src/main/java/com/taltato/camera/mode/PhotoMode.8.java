package com.taltato.camera.mode;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.AudioManager;
import android.util.Size;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.notedetect.NoteDetectUtil;
import com.taltato.algolib.rawhdr.RawSTHDRUtil;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.camera.pipeline.node.BeautyNode;
import com.taltato.camera.pipeline.node.DistortionCorrectionNode;
import com.taltato.camera.pipeline.node.FilterNode;
import com.taltato.camera.pipeline.node.HALJpegEncodeNode;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.camera.pipeline.node.NoteDetectNode;
import com.taltato.camera.pipeline.node.PortraitRepairNode;
import com.taltato.camera.pipeline.node.RemovePurpleEdgeNode;
import com.taltato.camera.pipeline.node.ReprocessNode;
import com.taltato.camera.pipeline.node.STRawHdrNode;
import com.taltato.camera.pipeline.node.UltraHdrNode;
import com.taltato.camera.pipeline.node.UpscaleNode;
import com.taltato.camera.pipeline.node.WaterMarkNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.ui.uicontext.MutualExclusionSwitchUtil;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.VendorTagUtil;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the photo capture mode. It builds raw HDR bursts and document captures and runs document
 * detection on preview frames.
 */
public class PhotoMode extends AbstractModeImpl
        implements AudioManager.OnAudioFocusChangeListener {
    /**
     * These are the last detected document corners in preview coordinates, or null when none was
     * found.
     */
    private Point[] mScanResult;
    private int mPreviewWidth, mPreviewHeight;
    private int mAsdSceneType;
    private int mBeautyLevel;
    private boolean mUltraHdrOn;
    private boolean mIsHighDefinitionOn;
    private String[] mPhysicalIds;
    // note detect
    private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false);
    /**
     * This result holder is reused and overwritten by each preview detection.
     */
    private NoteDetectUtil.ArcSoftNoteEngineQuadPackage mNoteDetecPreviewPoint = null;

    /**
     * This builds a multi-frame raw HDR burst from one preview result, chains the post-processing
     * nodes, and starts the raw capture. It returns the result of takeRawImageCapture.
     */
    private boolean takeRawHdrPicture(CaptureRequest.Builder builder,
                                      DataCollector.ExtraBuilder extraBuilder,
                                      TotalCaptureResult preResult) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeRawHdrPicture");
        int recommendMasterId = mModuleRequester.getCameraId();
        // With more than one physical id, the master camera recommended in the preview result
        // replaces the module's camera id. That id feeds the sensor-gain lookup and the
        // back-camera check below.
        boolean isMtk30TuningPort = mPhysicalIds != null && mPhysicalIds.length > 1;
        if (isMtk30TuningPort) {
            recommendMasterId = SettingCharacteristics.getRecommendMasterCameraId(preResult);
        }
        CaptureHolder holder = extraBuilder.build().getCaptureHolder();
        holder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        // On the front camera, the sensor pixel mode is matched to the raw reader's size and
        // format.
        if (isFrontCam()) {
            int pixelMode = mModuleReference.getSettingProxy().getPixelMode(new Size(
                            holder.getRawImageCapture().getImageReader().getWidth(),
                            holder.getRawImageCapture().getImageReader().getHeight()),
                    holder.getRawImageCapture().getImageReader().getImageFormat());
            builder.set(CaptureRequest.SENSOR_PIXEL_MODE, pixelMode);
        }
        holder.getRawImageCapture().configCaptureRequestBuilderWithTuningImage(builder);
        CameraCharacteristics c = mModuleReference.getSettingProxy().
                getCameraCharacteristics(holder.getPhysicalId());

        // These fall back to 0 when the preview result lacks the key.
        final int expoGain = SettingCharacteristics.tryGet(
                preResult, CaptureResult.SENSOR_SENSITIVITY, 0, true);
        final long expoTime = SettingCharacteristics.tryGet(
                preResult, CaptureResult.SENSOR_EXPOSURE_TIME, 0L, true);
        float fLux = SettingCharacteristics.getLuxIndex(preResult);

        float fCurGain = expoGain;
        int fCtColor = VendorTagUtil.getWbColorTemperatureValue(preResult);

        int[] yHits = SettingCharacteristics.getYHist(preResult);

        if (mDebugMode) {
            holder.getDescBuilder().append("HDR");
            holder.getDescBuilder().append(getCommonDebugDesc());
        }

        // This one-element array is an out parameter: getSTNUM writes the burst frame count into
        // index 0, and all the arrays and the request loop below are sized from it.
        int[] pnCaptureExpoNums = new int[1];
        float fSensorGain = SettingCharacteristics.getSensorGain(preResult, recommendMasterId);
        float fIspGain = SettingCharacteristics.getIspGain(preResult);
        float fAdrcGain = SettingCharacteristics.getAdrcGain(preResult);
        float fDarkBoostGain = SettingCharacteristics.getDarkBoostGain(preResult);
        Face[] faces = preResult.get(CaptureResult.STATISTICS_FACES);
        boolean hasPerson = faces != null && faces.length > 0;
        LogUtil.i("PhotoMode", "takeRawHdrPicture: Preview Hits is " + (yHits == null));
        RawSTHDRUtil.getSTNUM(fAdrcGain, expoGain, expoTime, fLux, fCurGain, expoTime, fCtColor,
                fDarkBoostGain, 1.0f, yHits, isFrontCam(),
                Utils.isFirstBackCamera(recommendMasterId), pnCaptureExpoNums, (int) fSensorGain,
                (int) fIspGain, hasPerson, 0);

        LogUtil.d("PhotoMode", "onShutterButtonClick: getSTExposuresInfo------------, " +
                "outFrameNum = " + Arrays.toString(pnCaptureExpoNums)
                + "  yHits = " + yHits.length
                + "  ispGain = " + fIspGain
                + "  adrcGain = " + fAdrcGain
                + "  sensorGain = " + fSensorGain
                + "  darkBoostGain = " + fDarkBoostGain
                + "   expoGain = " + expoGain
                + " isFrontCam = " + isFrontCam()
                + "   isFirstBackCamera = " + Utils.isFirstBackCamera(recommendMasterId));

        // With a count of 0, these arrays are empty, no requests are built and the task is created
        // for 0 frames. A negative count throws NegativeArraySizeException here.
        long[] expoTimeArray = new long[pnCaptureExpoNums[0]];
        int[] expoGainArray = new int[pnCaptureExpoNums[0]];
        long[] truncExpoTimeArray = new long[pnCaptureExpoNums[0]];
        int[] truncExpoGainArray = new int[pnCaptureExpoNums[0]];
        int[] expoCompensArray = new int[pnCaptureExpoNums[0]];
        int[] expoDownscalesArray = new int[pnCaptureExpoNums[0]];
        // This is also an out parameter. It starts at 1.0 and keeps that value unless
        // getSTExposuresInfo overwrites it.
        float[] darkAreaGainArray = {1.0f};
        RawSTHDRUtil.getSTExposuresInfo(pnCaptureExpoNums[0], expoTimeArray, expoGainArray,
                truncExpoTimeArray, truncExpoGainArray, expoCompensArray, expoDownscalesArray,
                darkAreaGainArray);
        LogUtil.d("PhotoMode", "onShutterButtonClick: takeRawHdrPicture, "
                + "exposureTimes = " + Arrays.toString(expoTimeArray)
                + "  exposureGains = " + Arrays.toString(expoGainArray)
                + "  truncExpoTimes = " + Arrays.toString(truncExpoTimeArray)
                + "  truncExpoGains = " + Arrays.toString(truncExpoGainArray)
                + "  expoCompens = " + Arrays.toString(expoCompensArray)
                + "  expoDownscales = " + Arrays.toString(expoDownscalesArray)
                + "  yHits = " + yHits.length
                + "  darkAreaGain = " + darkAreaGainArray[0]);
        List<CaptureRequest> captureRequestList = new ArrayList<>();
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        SettingCharacteristics.trySetHintForCustomTuning(builder,
                SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                21, mAsdSceneType);
        builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE,
                CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
        // White balance is locked so every frame in the burst shares one colour setting.
        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_AWB_LOCK, true);
        // With ZSL off, each frame is a new exposure with its requested settings rather than a
        // frame taken from an earlier buffer.
        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        // The HAL is told the total frame count before the per-frame loop.
        SettingCharacteristics.trySet(builder,
                SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, pnCaptureExpoNums[0]);
        SettingCharacteristics.trySet(builder,
                SettingCharacteristics.NOTHING_AE_THIRD_LUX_INDEX_REQUEST, (int) fLux);
        // Every request is built from the same builder, so state carries forward between frames.
        // The tuning-image surface added by configCaptureRequestBuilderWithTuningImage stays only
        // on the first request and is removed for every later frame. After this loop the caller's
        // builder no longer targets that surface.
        for (int i = 0; i < pnCaptureExpoNums[0]; i++) {
            if (i != 0) {
                builder.removeTarget(holder.getRawImageCapture().getTuningImageSurface());
            }

            // build() takes a snapshot of the builder's current state, so each frame's exposure
            // time, gain and index must be set before its own build call. Off MTK, every frame is
            // built with identical settings.
            if (ProductConfig.isMTK) {
                long[] expgainReqValue = {expoTimeArray[i], expoGainArray[i]};
                builder.set(SettingCharacteristics.NOTHING_EXPOTIME_ISO_REQUEST, expgainReqValue);
                SettingCharacteristics.trySet(builder,
                        SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, i);
            }
            captureRequestList.add(builder.build());
        }
        CaptureDataTrackingInfo captureDataTrackingInfo = getCommonCaptureDataTrackingInfo();

        AlgoPostTask task = AlgoPostTask.Factory.createAlgoPostTask(captureRequestList.size());
        task.setExtra(extraBuilder.build());
        // raw hdr
        task.addNodeParameter(IAlgoNode.AlgoName.STRawHdr, new STRawHdrNode.NodeInput()
                .setExpoCompens(expoCompensArray)
                .setExpoDownscales(expoDownscalesArray)
                .setExposureGains(expoGainArray)
                .setExposureTimes(expoTimeArray)
                .setDarkAreaGain(darkAreaGainArray[0])
                .setOutFrameNum(pnCaptureExpoNums)
                .setCameraCharacteristics(c)
                .setPreviewResult(preResult)
                .setRWImageOutputType(RWImageProvider.Type.RAW));
        captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.STRawHdr.name());
        task.addNodeParameter(IAlgoNode.AlgoName.Reprocess, new ReprocessNode.NodeInput()
                .setOfflineMode(1)
                .setRWImageOutputType(RWImageProvider.Type.YUV)
                .setRWImageOutputSize(holder.getRawImageCapture().getPictureSize().getWidth(),
                        holder.getRawImageCapture().getPictureSize().getHeight()));
        captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Reprocess.name());

        // remove purple edge
        if (ProductConfig.sSupportedRemovePurpleEdge && !isFrontCam() &&
                !holder.isRestrict(IAlgoNode.AlgoName.RemovePurpleEdge)) {
            task.addNodeParameter(IAlgoNode.AlgoName.RemovePurpleEdge, new RemovePurpleEdgeNode.NodeInput()
                    .setAiEnable(false));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.RemovePurpleEdge.name());
        }
        // DistortionCorrection
        if (isDistortionCorrectionOn(holder.getPhysicalId()) &&
                !holder.isRestrict(IAlgoNode.AlgoName.DistortionCorrection)) {
            task.addNodeParameter(IAlgoNode.AlgoName.DistortionCorrection,
                    new DistortionCorrectionNode.NodeInput());
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.DistortionCorrection.name());
        }

        if (isFrontCam() && mBeautyLevel > 0) {
            // The beauty node gets its own copy of the shared levels array.
            int[] temp = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            task.addNodeParameter(IAlgoNode.AlgoName.Beauty, new BeautyNode.NodeInput()
                    .setBeautyLevel(temp));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Beauty.name());
        }

        if (mIsHighDefinitionOn && ProductConfig.isSupportPortraitRepair &&
                !holder.isRestrict(IAlgoNode.AlgoName.PortraitRepair) &&
                MutualExclusionSwitchUtil.canUseFrt()) {
            task.addNodeParameter(IAlgoNode.AlgoName.PortraitRepair, new PortraitRepairNode.NodeInput()
                    .setModeImpl(mDebugMode ? this : null));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.PortraitRepair.name());
        }

        if (needUpscale(holder.getYuvImageCapture().getPictureSize())) {
            task.addNodeParameter(IAlgoNode.AlgoName.Upscale,
                    new UpscaleNode.NodeInput().setRWImageOutputSize(
                            holder.getYuvImageCapture().getUpScaleSize().getWidth(),
                            holder.getYuvImageCapture().getUpScaleSize().getHeight()));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Upscale.name());
        }
        // A filter or watermark switches encoding from the HAL encoder to the software JpegEncode
        // node. That choice applies only when ultra HDR is not done.
        boolean softwareEncode = false;
        int filterId = getFilterWithColorMode();
        if (filterId > 0) {
            task.addNodeParameter(IAlgoNode.AlgoName.Filter, new FilterNode.NodeInput()
                    .setFilterId(filterId));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Filter.name());
            softwareEncode = true;
        }

        int waterMarkStatus = mModuleReference.getSettingProxy().getWaterMarkStatus();
        if (waterMarkStatus > 0) {
            task.addNodeParameter(IAlgoNode.AlgoName.WaterMark, new WaterMarkNode.NodeInput()
                    .setWaterMarkStatus(waterMarkStatus));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.WaterMark.name());
            softwareEncode = true;
        }

        final boolean ultraHdrOn = ProductConfig.isSupportUltraHDR || mUltraHdrOn;
        // Ultra HDR is dropped when a filter is active, on the front camera, or when the holder
        // restricts it. The branch below then decides the encoder.
        final boolean doUltraHdr = ultraHdrOn && filterId <= 0 && !isFrontCam() &&
                !holder.isRestrict(IAlgoNode.AlgoName.UltraHdr);
        if (doUltraHdr) {
            LogUtil.i("PhotoMode", "takeRawHdrPicture: ultraHdrOn=" + ultraHdrOn);
            task.addNodeParameter(IAlgoNode.AlgoName.UltraHdr, new UltraHdrNode.NodeInput());
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.UltraHdr.name());
        } else if (softwareEncode) {
            task.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput()
                    .setNeedUltraHdr(needUltraHdr()));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());
        } else {
            task.addNodeParameter(IAlgoNode.AlgoName.HALJpegEncode, new HALJpegEncodeNode
                    .NodeInput().setNeedUltraHdr(needUltraHdr()));
            captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.HALJpegEncode.name());
        }

        // This runs once the post task finishes. It marks the JPEG with the ultra HDR decision,
        // updates the photo already stored for this session, and closes the input.
        task.setCompletedListener(input -> {
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + input);
            String sessionId = holder.getSessionId();
            StoragePacket storagePacket = mStorageMap.get(sessionId);
            JpegData jpegData = input.getResultJpegData();
            jpegData.setUltraHdrOrSnapShut(doUltraHdr);
            updatePhotoToStorage(sessionId, jpegData);
            input.close();
        });
        mModuleReference.getCameraDataTracking().trackingData(
                "capture_info", captureDataTrackingInfo.toString());
        return takeRawImageCapture(captureRequestList, task, 0,
                true, 1);
    }

    /**
     * This takes one YUV frame for document capture with no thumbnail, runs note detection and
     * then software JPEG encoding. The result is added as a new photo rather than updating a
     * session entry.
     */
    private boolean takeNoteDetectPicture(CaptureRequest.Builder builder,
                                          DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeNoteDetectPicture");
        CaptureHolder holder = extraBuilder.build().getCaptureHolder();
        holder.setThumbnailStrategy(ThumbnailStrategy.NONE);
        CaptureDataTrackingInfo captureDataTrackingInfo = getCommonCaptureDataTrackingInfo();
        AlgoPostTask task = AlgoPostTask.Factory.createAlgoPostTask(1, false);
        task.setExtra(extraBuilder.build());
        task.addNodeParameter(IAlgoNode.AlgoName.NoteDetect, new NoteDetectNode.NodeInput()
                .setNoteDetectStatus(1));
        captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.NoteDetect.name());
        task.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
        captureDataTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());
        // The result is added as a new photo and the input is closed after storage.
        task.setCompletedListener(input -> {
            LogUtil.e("PhotoMode",
                    "takeNoteDetectPicture onPostAlgoCompleted getResultJpegData:" + input);
            LogUtil.e("PhotoMode",
                    "takeNoteDetectPicture onPostAlgoCompleted getResultJpegData:" + input.getResultJpegData());
            addPhotoToStorage(input.getResultJpegData());
            input.close();
        });
        mModuleReference.getCameraDataTracking()
                .trackingData("doc_corrective_capture",
                        captureDataTrackingInfo.toString());
        return takeYuvImageCapture(builder, task, false);
    }


    /**
     * This finds document corners in a preview frame and posts them to the UI. It does nothing
     * while detection is off.
     */
    private void detectPreviewData(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer,
                                   int yStride, int uvStride, int width, int height) {
        if (!mDocDetectionOn.get()) {
            LogUtil.d("PhotoMode", "detectPreviewData mDocDetectionOn = false ");
            return;
        }

        // This fills mNoteDetecPreviewPoint in place, so that field must be non-null whenever
        // mDocDetectionOn is true.
        NoteDetectUtil.detectVerticesVideoNoteEngine(yBuffer, uBuffer, vBuffer, width, height,
                yStride, uvStride, false, mNoteDetecPreviewPoint);

        // The corners are stored in the order top-left, bottom-left, bottom-right, top-right. Both
        // mScanResult and the posted string keep this order.
        Point[] scanPoints = new Point[4];
        scanPoints[0] = new Point(mNoteDetecPreviewPoint.ptTopLeftX,
                mNoteDetecPreviewPoint.ptTopLeftY);
        scanPoints[1] = new Point(mNoteDetecPreviewPoint.ptBottomLeftX,
                mNoteDetecPreviewPoint.ptBottomLeftY);
        scanPoints[2] = new Point(mNoteDetecPreviewPoint.ptBottomRightX,
                mNoteDetecPreviewPoint.ptBottomRightY);
        scanPoints[3] = new Point(mNoteDetecPreviewPoint.ptTopRightX,
                mNoteDetecPreviewPoint.ptTopRightY);

        // The corners are judged against the stored preview size, not the width and height of this
        // frame.
        boolean found = hasFoundDocument(scanPoints, mPreviewWidth, mPreviewHeight, false);
        if (LogUtil.isLoggable(2)) {
            LogUtil.i("PhotoMode", "scanPreviewData: found = " + found);
        }

        if (found) {
            mScanResult = scanPoints;
        } else {
            mScanResult = null;
        }

        // The format is "XxY" pairs joined by commas in the order above, for example
        // "12x34,12x400,300x400,300x34". The string stays empty when no document was found.
        StringBuilder pointsScreen = new StringBuilder();
        if (mScanResult != null) {
            for (int i = 0; i < 4; i++) {
                pointsScreen.append(scanPoints[i].x).append("x").append(scanPoints[i].y);
                if (i < 3) {
                    pointsScreen.append(",");
                }
            }
        }
        // The flag is read again because it is atomic and may be cleared while detection runs. In
        // that case a null payload with 0 is posted instead of the points.
        if (mDocDetectionOn.get()) {
            mOutputInterface.postMessageToUi(10300, pointsScreen.toString(),
                    found ? 1 : 0, 0);
        } else {
            mOutputInterface.postMessageToUi(10300, null, 0, 0);
        }
    }

}
