/*
 * Builds a seven-frame raw HDR burst, submits it, and attaches the post-processing task that
 * receives the frames. processCapture first builds four frames at the current exposure
 * compensation, tagged with sequence numbers 1 to 4. It then builds three frames at two short
 * offsets and at the base value; on the front camera the offsets come from HdrDetectionHelper when
 * a helper was given. The capture holder gets a feature map of vendor-tag flags from
 * initAdditionalFeatureMap, plus the raw HDR flag. initCommonMetaParameter also copies preview
 * exposure, gain, white balance and face data into the shared metadata. The private EV helpers
 * rebuild per-frame EV values from capture results, recompute some from gain and shutter, and can
 * drop a near-duplicate negative frame.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.qcom;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Rational;

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.camera.mode.HdrDetectionHelper;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.ncf.BeautyParams;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.PortraitParams;
import com.taltato.camera.pipeline.ncf.qcom.NcfRawHdrNode;
import com.taltato.common.ImageBuffer;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.VendorTagUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class QcomRawHdrCaptureEngine extends QcomCommonCaptureEngine {
    private static final String TAG = "QcomRawHdrCaptureEngine";

    /**
     * May be null; when it is null, or on the rear camera, the burst keeps the fixed short offsets
     * of -6 and -3.
     */
    private HdrDetectionHelper mHdrDetectionHelper;


    /**
     * No custom completion listener is set here, so processCapture uses the inherited
     * completedListener unless customCompleteListener is non-null.
     */
    public QcomRawHdrCaptureEngine(NcfCaptureCommonParameter captureCommonParameter,
                            OneShotPreviewFrameListener oneShotPreviewFrameListener,
                            HdrDetectionHelper hdrDetectionHelper) {
        super(captureCommonParameter);
        this.oneShotPreviewFrameListener = oneShotPreviewFrameListener;
        mHdrDetectionHelper = hdrDetectionHelper;
    }

    /**
     * Runs the base initialisation first, so the raw HDR values written by initRawHdrMetaData
     * replace any value the base wrote to the same fields.
     */
    @Override
    public void initCommonMetaParameter() {
        super.initCommonMetaParameter();
        initRawHdrMetaData();
    }

    @Override
    public boolean processCapture() {
        LogUtil.i(TAG, "E");

        // This holder is the one that receives the feature map at the end of the method.
        CaptureHolder captureHolder = mCaptureParameter.getExtraBuilder().build().getCaptureHolder();
        mCaptureParameter.getExtraBuilder().setIsNeedUpScale(mCaptureParameter.isNeedUpScale());

        //极致画质前后摄算法传递不同的值
        if (mCaptureParameter.isFrontCam() && ProductConfig.isSupportSensorPixelMode) {
            captureBuilder.set(CaptureRequest.SENSOR_PIXEL_MODE, mCaptureParameter.getPixelMode());
        }

        // Base exposure compensation already on the builder; every frame's EV below is an offset
        // from it. intValue() unboxes, so the key must already be set on the builder.
        int originAeStep = captureBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION).intValue();
        // Default short-exposure offsets in compensation steps, used unless the front-camera
        // branch replaces them.
        int evShortValue = -6;
        int evShort2Value = -3;
        List<CaptureRequest> captureRequests = new ArrayList<>();
        // 构建raw捕获请求
        captureHolder.getRawImageCapture().configCaptureRequestBuilder(captureBuilder);


        // All four frames use originAeStep; NT_SEQUENCE_ID numbers them 1 to 4 and NT_TOTAL_NUM
        // gives the group size 4. Each build() snapshots the builder, so later set() calls do not
        // change requests already added.
        for (int index = 0; index < 4; index++) {
            captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, originAeStep);
            SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
            SettingCharacteristics.setNoiseReduction(captureBuilder, false);
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            captureBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);

            try {
                captureBuilder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 1);

                captureBuilder.set(SettingCharacteristics.NT_SEQUENCE_ID, index + 1);
                captureBuilder.set(SettingCharacteristics.NT_TOTAL_NUM, 4);
            } catch (IllegalArgumentException illegalArgumentException) {
                LogUtil.e(TAG, "buildHDRBurstCaptureRequest: ", illegalArgumentException);
            }
            captureRequests.add(captureBuilder.build());
        }
        try {
            // Clears the sequence tags on the builder, so the three frames built next carry 0 and
            // 0 instead of the last values 4 and 4.
            captureBuilder.set(SettingCharacteristics.NT_SEQUENCE_ID, 0);
            captureBuilder.set(SettingCharacteristics.NT_TOTAL_NUM, 0);
        } catch (IllegalArgumentException illegalArgumentException) {
            LogUtil.e(TAG, "buildHDRBurstCaptureRequest: ", illegalArgumentException);
        }
        // Front camera only: the offsets come from preview IR, lux index, the helper's exposure
        // percentages and the AE step. Element 2 of the returned array becomes the first short
        // offset and element 1 the second.
        if (mCaptureParameter.isFrontCam() && mHdrDetectionHelper != null) {
            float previewIr = SettingCharacteristics.getIR(
                    mCaptureParameter.getPreviewResult()
            );

            float luxIndex = SettingCharacteristics.getLuxIndex(mCaptureParameter.getPreviewResult());
            float[] expPercent = mHdrDetectionHelper.getExpPercent();
            Rational mAeStep = mCaptureParameter.getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            int[] hdrEvArrayFront = HdrDetectionHelper.getHdrEvArrayFront(luxIndex, expPercent, previewIr, mAeStep);
            int evShort1 = hdrEvArrayFront[2];
            int evShort2 = hdrEvArrayFront[1];
            evShortValue = evShort1;
            evShort2Value = evShort2;
        }
        LogUtil.i(TAG, "cameraId : " + mCaptureParameter.getPhysicalCameraId() + " buildRawHDRBurstCaptureRequest: evShortValue = " + evShortValue
                + "   evShort2Value = " + evShort2Value);
        // Three more frames at originAeStep+evShortValue, originAeStep+evShort2Value, then
        // originAeStep. Example: with originAeStep 0 on the rear camera, the whole burst runs EV
        // 0,0,0,0,-6,-3,0. The AWB lock set here stays on the builder after this method.
        for (int index = 0; index < 3; index++) {
            if (index == 0) {
                captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evShortValue + originAeStep);
            } else if (index == 1) {
                captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evShort2Value + originAeStep);
            } else {
                captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, originAeStep);
            }
            captureBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
            SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
            SettingCharacteristics.setNoiseReduction(captureBuilder, false);
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            captureBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);

            try {
                captureBuilder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 1);
            } catch (Exception e) {
                LogUtil.e(TAG, "buildRawHDRBurstCaptureRequest: ", e);
            }
            captureRequests.add(captureBuilder.build());
        }
        // 传递一个静态方法生成 algo
        ncfAlgoPostTask = NcfAlgoPostTask.Factory.createAlgoPostTask(
                captureRequests.size(), captureHolder.getSessionId());

        // The post task above was sized from captureRequests.size(), which is 7 here, so it
        // expects that many frames.
        mCaptureParameter.getExtraBuilder().build().getRawHdrInfo()
                .setCameraCharacteristics(mCaptureParameter.getCameraCharacteristics())
                .setPreviewResult(mCaptureParameter.getPreviewResult());

        ncfAlgoPostTask.setExtra(mCaptureParameter.getExtraBuilder().build());
        ncfAlgoPostTask.setAlgoNode(new NcfRawHdrNode(mCaptureParameter));
        // A non-null customCompleteListener overrides the inherited default.
        ncfAlgoPostTask.setCompletedListener(null == customCompleteListener ? completedListener : customCompleteListener);

        // initAdditionalFeatureMap replaces featureMap with a new map, so the raw HDR flag must be
        // added after the call.
        initAdditionalFeatureMap();
        featureMap.put(SettingCharacteristics.NT_RAW_HDR_ENABLE, 1);

        captureHolder.setFeatureMap(featureMap);

        LogUtil.i(TAG, "X");

        // Submits all seven requests with shutter type 0 and returns doRawImageCapture's result.
        return doRawImageCapture(captureRequests, 0);
    }


    /**
     * Creates a new featureMap on each call. Each enabled feature adds its vendor-tag flags, and
     * most also write a PROC entry to the capture holder's maker note.
     */
    @Override
    public void initAdditionalFeatureMap() {
        featureMap = new HashMap<>();
        // LDC
        if (isDistortionCorrectionOn() && !mCaptureParameter.isEnableCut()) {
            // LDC needs distortion correction on, no cut mode, and product support.
            if (ProductConfig.isSupportLDC) {
                mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "LDC");
                featureMap.put(SettingCharacteristics.NOTHING_LDC_ENABLE_REQUEST, 1);
            }
        }

        // 去紫边
        if (ProductConfig.sSupportedRemovePurpleEdge && !mCaptureParameter.isFrontCam() && !mCaptureParameter.isEnableCut()) {
            // Purple-edge removal applies to the rear camera only, and not in cut mode.
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "RPE");
            featureMap.put(SettingCharacteristics.NOTHING_DEPURPLE_ENABLE_REQUEST, 1);
        }
        // beauty
        if (mCaptureParameter.isFrontCam() && mCaptureParameter.getBeautyLevel() > 0) {
            // Beauty values come from copies of BeautyShotUtil's level and key arrays, not from
            // getBeautyLevel(). The level only gates the feature and labels the maker note.
            // Because BeautyParams gets copies, nothing done to them reaches the static arrays.
            int[] levels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            int[] beautyKeys = Arrays.copyOf(BeautyShotUtil.beautyKey, BeautyShotUtil.beautyKey.length);
            BeautyParams beautyParams = new BeautyParams(beautyKeys, levels);
            byte[] byteParams = beautyParams.toByteArray();
            featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_ENABLE_REQUEST, 1);
            featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_PARAMS_REQUEST, byteParams);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "BU:" + mCaptureParameter.getBeautyLevel());
            LogUtil.v(TAG, "enable beauty shot: " + beautyParams);
        }
        // SuperBokeh
        if (mCaptureParameter.getPortraitLevel() > 0) {
            // Portrait level, shine threshold and shine level are serialized into the params
            // vendor tag.
            PortraitParams portraitParams = new PortraitParams(mCaptureParameter.getPortraitLevel(),
                    mCaptureParameter.getShineThreshold(), mCaptureParameter.getShineLevel());

            byte[] byteParams = portraitParams.toByteArray();
            featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_ENABLE_REQUEST, 1);
            featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_PARAMS_REQUEST, byteParams);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "SBK:" + mCaptureParameter.getPortraitLevel());
        }

        // FRT
        if (mCaptureParameter.getHighDefinitionOn() && ProductConfig.isSupportPortraitRepair && !mCaptureParameter.isEnableCut()) {
            // FRT needs high definition on, product support, and no cut mode.
            featureMap.put(SettingCharacteristics.NOTHING_FRT_ENABLE_REQUEST, 1);
        }
        // filter
        if (mCaptureParameter.getFilterId() > 0) {
            // A filter id of 0 or below means no filter; otherwise the id itself is sent as the
            // mode value.
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_ENABLE_REQUEST, 1);
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_MODE_REQUEST, mCaptureParameter.getFilterId());
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "Filter:" + mCaptureParameter.getFilterId());
        }

        if (mCaptureParameter.getWaterMarkStatus()) {
            featureMap.put(SettingCharacteristics.NOTHING_WATERMARK_ENABLE_REQUEST, 1);
        }

    }


    // 重新修改EV序列

    /**
     * case1：如果 sensorGain 为 1 或 1.2，且 exposureTime == 69722（主摄）或 21110（广角），
     * 根据 calcEV = 6*LOG((evNegativeSensitivity/evZeroSensitivity),2)
     * 重新计算EV。
     * <p>
     * case2:如果上一帧EV 小于0，且当前帧EV的绝对值更大，
     * 基于预览帧的亮度，对当前帧的EV进行修正。
     * <p>
     * 与上一帧EV相差不超过3的负EV帧会被移除。
     * @return modify the ev series sequence
     */
    private double[] calcTrueEvArray(int cameraId, int evMode,
                                     List<CaptureResult> captureResults, List<ImageBuffer> imageBuffers,
                                     CaptureResult previewResult) {

        // captureResults and imageBuffers are parallel lists, and both are modified in place.
        int count = captureResults.size();
        // Holds one entry per kept frame, so evList is shorter than the results whenever a frame
        // is skipped. The first result must have a non-negative EV, because a negative one reads
        // the entry at index - 1.
        List<Float> evList = new ArrayList<>();
        int needRemoveNumIndex = -1;
        for (int index = 0; index < count; index++) {
            CaptureResult captureResult = captureResults.get(index);

            // EV relative to evMode, in compensation steps.
            int evInt = captureResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION) - evMode;
            float evFloat = evInt;
            boolean needRecompute = evFloat < 0;
            if (needRecompute) {
                float beforeEv = evList.get(index - 1);
                evFloat = reCalcEV(cameraId, evMode, previewResult, captureResult, beforeEv, evFloat);
                // Example with evMode 0, EVs 0,-6,-3, a non-MTK build and no recomputation: index
                // 2 has previous EV -6 and abs(-3 - -6) = 3, which is within 3. Index 2 is
                // skipped, giving [0,-6].
                if (!ProductConfig.isMTK &&
                        (evList.get(index - 1)) < 0 && Math.abs(evFloat - evList.get(index - 1)) <= 3)  {
                    needRemoveNumIndex = index;
                    continue;
                }
            }
            evList.add(evFloat);
        }
        // Only the last marked index is removed, at the same position in both lists.
        if (needRemoveNumIndex != -1) {
            captureResults.remove(needRemoveNumIndex);
            imageBuffers.remove(needRemoveNumIndex);
        }
        return evList.stream().mapToDouble(Float::doubleValue).toArray();
    }

    /**
     * Returns the frame's EV unchanged unless one of two branches recomputes it from a sensitivity
     * ratio; beforeEv and currentEv only steer the second branch.
     */
    private float reCalcEV(int cameraId, int evMode,
                           CaptureResult previewResult,
                           CaptureResult captureResult,
                           float beforeEv, float currentEv) {
        int e = captureResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION) - evMode;
        float evFloat = e;
        long exposureTime = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        float evSensorGain = SettingCharacteristics.getSensorGain(captureResult, cameraId);
        // The first branch needs a non-MTK build and a negative EV. It also needs either the first
        // back camera at exposure time 69722 or the wide camera at 21110, each with sensor gain 1
        // or 1.2.
        boolean case1 = (Utils.isFirstBackCamera(cameraId) && (exposureTime == 69722))
                && (evSensorGain == 1 || evSensorGain == 1.2);
        boolean case2 = Utils.isWideAngleCam(cameraId) && (exposureTime == 21110)
                && (evSensorGain == 1 || evSensorGain == 1.2);
        if (!ProductConfig.isMTK && (case1 || case2) && e < 0) {
            float evZeroSensitivity =
                    calcEvSensitivity(cameraId, previewResult);
            float evNegativeSensitivity =
                    calcEvSensitivity(cameraId, captureResult);
            // Computes -6 × log2(preview sensitivity / frame sensitivity). Example: preview 40 and
            // frame 10 give ratio 4 and log2 2, so the EV is -12.
            evFloat = (float) (-6 * (Math.log(evZeroSensitivity / evNegativeSensitivity) / Math.log(2)));
            LogUtil.i(TAG, "evZeroSensitivity = " + evZeroSensitivity + "  evNegativeSensitivity = " + evNegativeSensitivity + "  calcEV = " + evFloat + "  beforeEV = " + beforeEv + "    currentEv = " + currentEv);
        } else if (Math.abs(beforeEv) - Math.abs(currentEv) < 0 &&
                beforeEv < 0 && e < 0) {
            // Second branch: the previous EV is negative and the current one is larger in
            // magnitude; it uses the same formula.
            float evZeroSensitivity =
                    calcEvSensitivity(cameraId, previewResult);
            float evNegativeSensitivity =
                    calcEvSensitivity(cameraId, captureResult);
            evFloat = (float) (-6 * (Math.log(evZeroSensitivity / evNegativeSensitivity) / Math.log(2)));
            LogUtil.i(TAG, "evZeroSensitivity = " + evZeroSensitivity + "  evNegativeSensitivity = "
                    + evNegativeSensitivity + "  calcEV = " + evFloat +
                    "  beforeEV = " + beforeEv + "    currentEv = " + currentEv);
        }
        return evFloat;
    }

    /**
     * Returns sensor gain × ISP gain × shutter in milliseconds × ADRC gain. ISP gain is
     * total/sensor gain, so the sensor gain cancels, leaving total gain × ms × ADRC. Example:
     * total 4, exposure 10,000,000 ns (10 ms) and ADRC 1 give 40. A sensor gain of 0 gives NaN.
     */
    private float calcEvSensitivity(int cameraId, CaptureResult captureResult) {
        float evSensorGain = SettingCharacteristics.getSensorGain(captureResult, cameraId);
        float evTotalGain = SettingCharacteristics.getTotalGain(captureResult);
        float evIspGain = evTotalGain / evSensorGain;
        float evShutter = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000000f;
        float evAdrc = SettingCharacteristics.getAdrcGain(captureResult);
        //镜头的EV待添加
        LogUtil.i(TAG, "calcEvSensitivity , evSensorGain = "
                + evSensorGain + "  evTotalGain = " + evTotalGain
                + "  evIspGain = " + evIspGain +
                "  evShutter = " + evShutter + "  evAdrc = " + evAdrc);
        return evSensorGain * evIspGain * evShutter * evAdrc;
    }

    /**
     * Does nothing when there is no preview result, which leaves these fields as the base set
     * them. A missing sensitivity or exposure time defaults to 0.
     */
    private void initRawHdrMetaData() {
        if (null != mCaptureParameter.getPreviewResult()) {
            mCommonMetaParameter.setExpoGain(SettingCharacteristics.tryGet(mCaptureParameter.getPreviewResult(),
                    CaptureResult.SENSOR_SENSITIVITY, 0, true));

            mCommonMetaParameter.setExpIndex(SettingCharacteristics.tryGet(mCaptureParameter.getPreviewResult(),
                    CaptureResult.SENSOR_EXPOSURE_TIME, 0L, true));
            // Sensitivity reuses the expo gain just read from SENSOR_SENSITIVITY.
            mCommonMetaParameter.setSensitivity(mCommonMetaParameter.getExpoGain());
            // The colour temperature is truncated to int.
            int wbColorTemperatureValue = (int) VendorTagUtil.getWbColorTemperatureValue(mCaptureParameter.getPreviewResult());
            mCommonMetaParameter.setCct(wbColorTemperatureValue);

            mCommonMetaParameter.setyHit(SettingCharacteristics.getYHist(mCaptureParameter.getPreviewResult()));
            mCommonMetaParameter.setSensorGain(SettingCharacteristics.getSensorGain(mCaptureParameter.getPreviewResult(),
                    mCaptureParameter.getPhysicalCameraId()));
            mCommonMetaParameter.setIspGain(SettingCharacteristics.getIspGain(mCaptureParameter.getPreviewResult()));
            mCommonMetaParameter.setAdrcGain(SettingCharacteristics.getAdrcGain(mCaptureParameter.getPreviewResult()));
            mCommonMetaParameter.setDarkBoostGain(SettingCharacteristics.getDarkBoostGain(mCaptureParameter.getPreviewResult()));

            // CaptureResult.get returns null when the key is absent, so faces can be null.
            Face[] faces = mCaptureParameter.getPreviewResult().get(CaptureResult.STATISTICS_FACES);
            mCommonMetaParameter.setFaces(faces);
        }
    }

}
