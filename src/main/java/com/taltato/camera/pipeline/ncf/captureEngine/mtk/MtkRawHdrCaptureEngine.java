/*
 * Builds and submits a multi-frame raw HDR capture on MTK devices. Meta initialisation copies
 * exposure, gain, colour temperature, luma histogram and faces from the preview result into
 * mCommonMetaParameter, so it must run before processCapture. processCapture passes those values
 * to RawSTHDRUtil to get a frame count and a per-frame exposure plan. It then builds one request
 * per frame, stores the plan in the extra's raw HDR info, and hands a post task with an
 * NcfSTRawHdrNode to doRawImageCapture. initAdditionalFeatureMap picks which post-processing flags
 * go into the feature map attached to the capture holder.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.mtk;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.rawhdr.RawSTHDRUtil;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.ncf.BeautyParams;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.PortraitParams;
import com.taltato.camera.pipeline.ncf.mtk.NcfSTRawHdrNode;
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

public class MtkRawHdrCaptureEngine extends MtkCommonCaptureEngine {
    private static final String TAG = "MtkRawHdrCaptureEngine";

    public MtkRawHdrCaptureEngine(NcfCaptureCommonParameter commonParameter, MtkCommonCaptureParameter mtkCaptureParameter,
                                  OneShotPreviewFrameListener oneShotPreviewFrameListener) {
        super(commonParameter, mtkCaptureParameter);
        this.oneShotPreviewFrameListener = oneShotPreviewFrameListener;
    }

    @Override
    public void initCommonMetaParameter() {
        // The raw HDR values are set after the base initialisation, so when a preview result
        // exists they override any of the same fields the base set.
        super.initCommonMetaParameter();
        initRawHdrMetaData();
    }

    @Override
    public boolean processCapture() {
        LogUtil.i(TAG, "E");
        CaptureHolder captureHolder = mCaptureParameter.getExtraBuilder().build().getCaptureHolder();
        if (mCaptureParameter.isDebugMode()) {
            // Debug description reads "RawHdr", then the common debug text, then "_NCF".
            captureHolder.getDescBuilder().append("RawHdr");
            captureHolder.getDescBuilder().append(mCaptureParameter.getCommonDebugDesc());
            captureHolder.getDescBuilder().append("_NCF");
        }
        mCaptureParameter.getExtraBuilder().setIsNeedUpScale(mCaptureParameter.isNeedUpScale());
        if (mCaptureParameter.isFrontCam()) {
            // Sensor pixel mode is forced only for the front camera; rear requests keep whatever
            // the builder already has.
            captureBuilder.set(CaptureRequest.SENSOR_PIXEL_MODE, mCaptureParameter.getPixelMode());
        }
        // The front-specific HDR routines are used only when the product supports them and the
        // camera is front; every other case, including a front camera without that support, takes
        // the general routines.
        final boolean isFrontStHdr = ProductConfig.isSupportStRawHDRV1 && mCaptureParameter.isFrontCam();
        // This adds the tuning image surface as a target; the loop below strips it again from
        // every frame after the first.
        captureHolder.getRawImageCapture().configCaptureRequestBuilderWithTuningImage(captureBuilder);
        // Single-element array used as an out-parameter; the HDR utility writes the frame count
        // into index 0.
        int outFrameNum[] = new int[1];

        // A null face array and an empty one both count as no face.
        boolean hasFace = mCommonMetaParameter.getFaces() != null && mCommonMetaParameter.getFaces().length > 0;
        // The logged value is true when the preview histogram is missing, not when it is present.
        LogUtil.i(TAG, "takeRawHdrPicture: Preview Hits is " + (mCommonMetaParameter.getyHit() == null));
        if (isFrontStHdr) {
            // Front and general variants take the same argument list; both only fill
            // outFrameNum[0], which sizes every array below.
            RawSTHDRUtil.getSTFrontNUM(mCommonMetaParameter.getAdrcGain(), mCommonMetaParameter.getExpoGain(), mCommonMetaParameter.getExpIndex(), mCommonMetaParameter.getLuxIndex(),
                    mCommonMetaParameter.getSensitivity(), mCommonMetaParameter.getExpIndex(), mCommonMetaParameter.getCct(),
                    mCommonMetaParameter.getDarkBoostGain(), 1.0f, mCommonMetaParameter.getyHit(), mCaptureParameter.isFrontCam(),
                    Utils.isFirstBackCamera(mCaptureParameter.getPhysicalCameraId()), outFrameNum,
                    (int) mCommonMetaParameter.getSensorGain(), (int) mCommonMetaParameter.getIspGain(), hasFace, 0);
        } else {
            RawSTHDRUtil.getSTNUM(mCommonMetaParameter.getAdrcGain(), mCommonMetaParameter.getExpoGain(), mCommonMetaParameter.getExpIndex(), mCommonMetaParameter.getLuxIndex(),
                    mCommonMetaParameter.getSensitivity(), mCommonMetaParameter.getExpIndex(), mCommonMetaParameter.getCct(),
                    mCommonMetaParameter.getDarkBoostGain(), 1.0f, mCommonMetaParameter.getyHit(), mCaptureParameter.isFrontCam(),
                    Utils.isFirstBackCamera(mCaptureParameter.getPhysicalCameraId()), outFrameNum,
                    (int) mCommonMetaParameter.getSensorGain(), (int) mCommonMetaParameter.getIspGain(), hasFace, 0);
        }

        // All six per-frame arrays share the frame count, so index i in each describes the same
        // frame.
        long[] exposureTimes = new long[outFrameNum[0]];
        int[] exposureGains = new int[outFrameNum[0]];
        long[] truncExpoTimes = new long[outFrameNum[0]];
        int[] truncExpoGains = new int[outFrameNum[0]];
        int[] expoCompens = new int[outFrameNum[0]];
        int[] expoDownscales = new int[outFrameNum[0]];
        // Holds 1.0 unless the exposure routine writes a different gain into it.
        float[] darkAreaGain = new float[]{1.0f};
        if (isFrontStHdr) {
            // The exposure routine must match the frame-count routine used above (front with
            // front), since it fills arrays sized by that routine's count.
            RawSTHDRUtil.getSTFrontExposuresInfo(
                    outFrameNum[0],
                    exposureTimes, exposureGains,
                    truncExpoTimes, truncExpoGains,
                    expoCompens, expoDownscales,
                    darkAreaGain);
        } else {
            RawSTHDRUtil.getSTExposuresInfo(
                    outFrameNum[0],
                    exposureTimes, exposureGains,
                    truncExpoTimes, truncExpoGains,
                    expoCompens, expoDownscales,
                    darkAreaGain);
        }
        LogUtil.d(TAG, "exposureTimes = " + Arrays.toString(exposureTimes) +
                "  exposureGains = " + Arrays.toString(exposureGains) +
                "  truncExpoTimes = " + Arrays.toString(truncExpoTimes) +
                "  truncExpoGains = " + Arrays.toString(truncExpoGains) +
                "  expoCompens = " + Arrays.toString(expoCompens) +
                "  expoDownscales = " + Arrays.toString(expoDownscales) +
                "  yHits = " + (mCommonMetaParameter.getyHit() == null ? "null" : mCommonMetaParameter.getyHit().length) +
                "  darkAreaGain = " + darkAreaGain[0]);

        List<CaptureRequest> list = new ArrayList<>();

        // Settings applied before the loop land in every per-frame request, because each request
        // is built from the same builder.
        captureBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        SettingCharacteristics.trySetHintForCustomTuning(captureBuilder,
                SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                21);
        captureBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
        SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_AWB_LOCK, true);
        SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        // The frame count and the lux index (cast to int) go to the HAL through vendor keys.
        SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, outFrameNum[0]);
        SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.NOTHING_AE_THIRD_LUX_INDEX_REQUEST, (int) mCommonMetaParameter.getLuxIndex());
        // The capture filter is asked about all frames at once; on refusal nothing is submitted,
        // but the builder keeps the settings already applied above.
        boolean canTake = CaptureFilter.getInstance().canTake(outFrameNum[0]);
        if (!canTake) {
            return false;
        }
        // Flip value is the mirror setting on the front camera and 0 on the rear camera.
        SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.sMTKFlipKey,
                new int[]{mCaptureParameter.isFrontCam() ? mCaptureParameter.getMirror() : 0});
        // Each build() takes a snapshot of the builder's current state. For example, with 3
        // frames, request 0 carries the tuning surface and exposure pair 0. Requests 1 and 2 have
        // the surface removed and carry pairs 1 and 2.
        for (int i = 0; i < outFrameNum[0]; i++) {
            if (i != 0) {
                captureBuilder.removeTarget(captureHolder.getRawImageCapture().getTuningImageSurface());
            }
            if (ProductConfig.isMTK) {
                // Exposure time and gain for frame i are packed into one long array, and the frame
                // index goes with them so the HAL can match the frame.
                captureBuilder.set(SettingCharacteristics.NOTHING_EXPOTIME_ISO_REQUEST, new long[]{exposureTimes[i], exposureGains[i]});
                SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, i);
            }
            list.add(captureBuilder.build());
        }
        // The post task is sized to the number of requests, so it waits for exactly outFrameNum[0]
        // frames.
        ncfAlgoPostTask = NcfAlgoPostTask.Factory.createAlgoPostTask(list.size(), captureHolder.getSessionId());
        // The exposure plan and preview metadata are attached to the extra so the raw HDR
        // algorithm node can use them when merging frames.
        mCaptureParameter.getExtraBuilder().build().getStRawHdrInfo().setExpoCompens(expoCompens).setExpoDownscales(expoDownscales).setExposureGains(exposureGains).
                setExposureTimes(exposureTimes).setDarkAreaGain(darkAreaGain[0]).
                setOutFrameNum(outFrameNum).setCameraCharacteristics(mCaptureParameter.getCameraCharacteristics())
                .setPreviewResult(mCaptureParameter.getPreviewResult());
        ncfAlgoPostTask.setExtra(mCaptureParameter.getExtraBuilder().build());
        ncfAlgoPostTask.setAlgoNode(new NcfSTRawHdrNode(mCaptureParameter));
        // A custom completion listener, when set, replaces the default one.
        ncfAlgoPostTask.setCompletedListener(customCompleteListener == null ? completedListener : customCompleteListener);
        // initAdditionalFeatureMap creates a new map, so the raw HDR flag has to be added after
        // it, not before.
        initAdditionalFeatureMap();
        featureMap.put(SettingCharacteristics.NT_RAW_HDR_ENABLE, 1);
        captureHolder.setFeatureMap(featureMap);
        LogUtil.i(TAG, "X");
        // Submits all frames with rotation 0 and returns whether submission succeeded.
        return doRawImageCapture(list, 0);
    }


    /**
     * Each feature is checked on its own, so several flags and maker-note entries can apply to one
     * capture. LDC, RPE and FRT are skipped whenever cut is enabled.
     */
    @Override
    public void initAdditionalFeatureMap() {
        featureMap = new HashMap<>();
        if (isDistortionCorrectionOn() && !mCaptureParameter.isEnableCut()) {
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "LDC");
            featureMap.put(SettingCharacteristics.NOTHING_LDC_ENABLE_REQUEST, 1);
        }
        if (ProductConfig.sSupportedRemovePurpleEdge && !mCaptureParameter.isFrontCam() && !mCaptureParameter.isEnableCut()) {
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "RPE");
            featureMap.put(SettingCharacteristics.NOTHING_DEPURPLE_ENABLE_REQUEST, 1);
        }
        if (mCaptureParameter.isFrontCam() && mCaptureParameter.getBeautyLevel() > 0) {
            // Copies of the shared static level and key arrays are taken, so building the params
            // never writes into them.
            int[] levels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            int[] beautyKeys = Arrays.copyOf(BeautyShotUtil.beautyKey, BeautyShotUtil.beautyKey.length);
            BeautyParams param = new BeautyParams(beautyKeys, levels);
            byte[] params = param.toByteArray();
            featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_ENABLE_REQUEST, 1);
            featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_PARAMS_REQUEST, params);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "BU:" + mCaptureParameter.getBeautyLevel());
            LogUtil.v(TAG, "enable beauty shot: " + param);
        }
        // Portrait is not limited to the front camera, unlike beauty.
        if (mCaptureParameter.getPortraitLevel() > 0) {
            PortraitParams portraitParams = new PortraitParams(mCaptureParameter.getPortraitLevel(),
                    mCaptureParameter.getShineThreshold(), mCaptureParameter.getShineLevel());
            byte[] params = portraitParams.toByteArray();
            featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_ENABLE_REQUEST, 1);
            featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_PARAMS_REQUEST, params);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "SBK:" + mCaptureParameter.getPortraitLevel());
        }
        if (mCaptureParameter.getHighDefinitionOn() && ProductConfig.isSupportPortraitRepair && !mCaptureParameter.isEnableCut()) {
            featureMap.put(SettingCharacteristics.NOTHING_FRT_ENABLE_REQUEST, 1);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "FRT");
        }
        if (mCaptureParameter.getFilterId() > 0) {
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_ENABLE_REQUEST, 1);
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_MODE_REQUEST, mCaptureParameter.getFilterId());
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "Filter:" + mCaptureParameter.getFilterId());
        }
        if (mCaptureParameter.getWaterMarkStatus()) {
            featureMap.put(SettingCharacteristics.NOTHING_WATERMARK_ENABLE_REQUEST, 1);
        }
    }

    /**
     * Does nothing without a preview result, leaving the meta fields at their previous values.
     * ExpIndex receives the exposure time from the preview, not an index, and sensitivity mirrors
     * the sensor sensitivity; both default to 0 when the key is absent.
     */
    private void initRawHdrMetaData() {
        if (mCaptureParameter.getPreviewResult() != null) {
            mCommonMetaParameter.setExpoGain(SettingCharacteristics.tryGet(mCaptureParameter.getPreviewResult(), CaptureResult.SENSOR_SENSITIVITY, 0, true));
            mCommonMetaParameter.setExpIndex(SettingCharacteristics.tryGet(mCaptureParameter.getPreviewResult(), CaptureResult.SENSOR_EXPOSURE_TIME, (long) 0, true));
            mCommonMetaParameter.setSensitivity(mCommonMetaParameter.getExpoGain());
            mCommonMetaParameter.setCct((int) VendorTagUtil.getWbColorTemperatureValue(mCaptureParameter.getPreviewResult()));
            mCommonMetaParameter.setyHit(SettingCharacteristics.getYHist(mCaptureParameter.getPreviewResult()));
            mCommonMetaParameter.setSensorGain(SettingCharacteristics.getSensorGain(mCaptureParameter.getPreviewResult(), mCaptureParameter.getPhysicalCameraId()));
            mCommonMetaParameter.setIspGain(SettingCharacteristics.getIspGain(mCaptureParameter.getPreviewResult()));
            mCommonMetaParameter.setAdrcGain(SettingCharacteristics.getAdrcGain(mCaptureParameter.getPreviewResult()));
            mCommonMetaParameter.setDarkBoostGain(SettingCharacteristics.getDarkBoostGain(mCaptureParameter.getPreviewResult()));
            Face[] faces = mCaptureParameter.getPreviewResult().get(CaptureResult.STATISTICS_FACES);
            mCommonMetaParameter.setFaces(faces);
        }
    }
}
