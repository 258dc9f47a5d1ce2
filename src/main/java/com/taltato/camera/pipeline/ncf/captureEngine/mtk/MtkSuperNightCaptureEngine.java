/*
 * Builds and sends a multi-frame night burst on the MTK pipeline, then hands the frames to a night
 * post-processing task. processCapture fills one shared captureBuilder with scene, tuning, lock
 * and per-feature keys, then clones it into one request per entry of the night EV array, changing
 * only exposure compensation, frame index and the tuning target between frames.
 * initAdditionalFeatureMap rebuilds the featureMap field, which processCapture then attaches to
 * the capture holder. The requests go out through doRawImageCapture, which uses the
 * main-raw/sub-YUV capture when one was supplied and the parent's raw path otherwise.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.mtk;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.util.Rational;

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.camera.mode.RawFormat;
import com.taltato.camera.mode.usecase.MainRawSubYuvImageCapture;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.ncf.BeautyParams;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.PortraitParams;
import com.taltato.camera.pipeline.ncf.mtk.NcfNightNode;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MtkSuperNightCaptureEngine extends MtkCommonCaptureEngine {

    private static final String TAG = "MtkSuperNightCaptureEngine";

    /**
     * Passed to the post task so it can report when all frames have been collected.
     */
    private DataCollector.OnDataCollectCompletedListener mCollectedListener;
    /**
     * Optional; when null, tuning images and the burst go through the holder's raw capture and the
     * parent engine instead.
     */
    private MainRawSubYuvImageCapture mainRawSubYuvImageCapture;

    public MtkSuperNightCaptureEngine(NcfCaptureCommonParameter captureCommonParameter,
            MtkCommonCaptureParameter mtkCommonCaptureParameter,
            OneShotPreviewFrameListener listener,
            DataCollector.OnDataCollectCompletedListener collectCompletedListener,
            NcfAlgoPostTask.OnPostTaskProcessListener customCompleteListener,
            MainRawSubYuvImageCapture subImageCapture) {
        // The parent takes the shared parameters; the listeners and sub capture are stored here
        // for use in processCapture and doRawImageCapture.
        super(captureCommonParameter, mtkCommonCaptureParameter);

        oneShotPreviewFrameListener = listener;
        mCollectedListener = collectCompletedListener;
        this.customCompleteListener = customCompleteListener;
        mainRawSubYuvImageCapture = subImageCapture;
        LogUtil.i(TAG, "mainRawSubYuv is null ?"+(mainRawSubYuvImageCapture == null));
    }

    @Override
    public boolean processCapture() {
        LogUtil.i(TAG, "E");
        // The holder gathers the debug description, maker-note tags and feature map for this shot.
        final CaptureHolder holder = mCaptureParameter.getExtraBuilder().build().getCaptureHolder();
        if (mCaptureParameter.isDebugMode()) {
            holder.getDescBuilder().append("SuperNight");
            holder.getDescBuilder().append(mCaptureParameter.getCommonDebugDesc());
            holder.getDescBuilder().append("_NCF");
        }

        // The filter is asked with the burst's frame count; on refusal nothing is configured or
        // sent and the caller gets false.
        if(!CaptureFilter.getInstance().canTake(mCaptureParameter.getNightEvArray().length)) {
            return false;
        }

        mCaptureParameter.getExtraBuilder().setIsNeedUpScale(mCaptureParameter.isNeedUpScale());

        captureBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, mCaptureParameter.getNightDetectScene());
        // The tuning image target is added through whichever capture object will later send the
        // burst, so the surface matches the session in use.
        if(mainRawSubYuvImageCapture != null){
            mainRawSubYuvImageCapture.configCaptureRequestBuilderWithTuningImage(captureBuilder);
        }else {
            holder.getRawImageCapture().configCaptureRequestBuilderWithTuningImage(captureBuilder);
        }
        mCaptureParameter.getExtraBuilder().setRawFormat(RawFormat.getRawFormatByCameraId(mCaptureParameter.getPhysicalCameraId()));
        SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
        SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_AWB_LOCK, true);
        SettingCharacteristics.trySet(captureBuilder, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CameraMetadata.STATISTICS_LENS_SHADING_MAP_MODE_ON);
        // The HAL is told the total frame count up front; each request later carries its own
        // index.
        SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, mCaptureParameter.getNightEvArray().length);
        SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.NOTHING_AE_THIRD_LUX_INDEX_REQUEST, (int)mCommonMetaParameter.getLuxIndex());

        // custom tuning hint depends on the detected night scene
        int hint = 0;
        // The hint follows the detected scene: SUPERNIGHT gives 23, DARKVISION gives 27, and any
        // other scene falls back to 24.
        if (mCaptureParameter.getNightDetectScene() == SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal()) {
            hint = 23;
        }else if (mCaptureParameter.getNightDetectScene() == SettingCharacteristics.NightSceneMode.DARKVISION.ordinal()) {
            hint = 27;
        } else {
            hint = 24;
        }

        SettingCharacteristics.trySetHintForCustomTuning(captureBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, hint);
        // Must run before setFeatureMap because it replaces the featureMap field with a new map.
        initAdditionalFeatureMap();
        holder.setFeatureMap(featureMap);

        List<CaptureRequest> requests = new ArrayList<>();

        // Only the front camera uses the configured mirror value; rear captures always send 0.
        int mirror = mCaptureParameter.isFrontCam() ? mCaptureParameter.getMirror() : 0;
        SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.sMTKFlipKey, new int[]{mirror});
        if (null != mainRawSubYuvImageCapture) {
            // Removed once before the loop, so no frame in the burst targets the sub image reader
            // surface.
            captureBuilder.removeTarget(mainRawSubYuvImageCapture.getSubImageReader().getSurface());
        }
        // The builder is mutated in place across iterations; each build() snapshots its state at
        // that moment, so settings from an earlier frame carry into later ones unless overwritten.
        for (int frame = 0; frame <= mCaptureParameter.getNightEvArray().length - 1; frame++) {
            captureBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraMetadata.NOISE_REDUCTION_MODE_FAST);
            // Removing the tuning surface from frame 1 onward means only request 0 produces a
            // tuning image.
            if (0 != frame) {
                // Only the first frame carries the tuning image target
                captureBuilder.removeTarget(null != mainRawSubYuvImageCapture ? mainRawSubYuvImageCapture.getTuningImageSurface() :
                        holder.getRawImageCapture().getTuningImageSurface());
            }
            // convert the frame's EV into compensation steps
            Rational step = mCaptureParameter.getCameraCharacteristics().get(
                    CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            // EV is converted to compensation steps by dividing by the step size: with a step of
            // 1/3 and an EV of -2, value = -2 * 3 / 1 = -6; the int cast truncates toward zero, so
            // EV 0.5 at step 1/3 becomes 1.
            int value = (int) (mCaptureParameter.getNightEvArray()[frame] *
                    step.getDenominator() / step.getNumerator());
            LogUtil.i(TAG, "takeNightPicture: step=" + step + ", value" + value);
            captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
            // The frame index lets the HAL match each request to its place in the burst.
            SettingCharacteristics.trySet(captureBuilder,
                    SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, frame);

            requests.add(captureBuilder.build());
        }
        // Only DARKVISION and SUPERNIGHT get a PROC tag here; other scenes add none at this point.
        if (mCaptureParameter.getNightDetectScene() == SettingCharacteristics.NightSceneMode.DARKVISION.ordinal()) {
            holder.getMakerNote().put("PROC", "DV");
        } else if (mCaptureParameter.getNightDetectScene() == SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal()) {
            holder.getMakerNote().put("PROC", "SN");
        }

        // The post task is sized to the burst length so it knows how many frames to wait for
        // before running the algorithm.
        ncfAlgoPostTask = NcfAlgoPostTask.Factory.createAlgoPostTask(mCaptureParameter.getNightEvArray().length,holder.getSessionId());
        ncfAlgoPostTask.setExtra(mCaptureParameter.getExtraBuilder().build());
        // A caller-supplied completion listener takes precedence over the engine's default one.
        ncfAlgoPostTask.setCompletedListener(customCompleteListener == null ? completedListener : customCompleteListener);
        ncfAlgoPostTask.setCollectCompletedListener(mCollectedListener);
        // The night node receives the same capture parameters that shaped the requests.
        ncfAlgoPostTask.setAlgoNode(new NcfNightNode(mCaptureParameter));

        LogUtil.i(TAG, "X");
        // The result of the burst submission is the result of processCapture.
        return doRawImageCapture(requests,mCaptureParameter.getShutterType());
    }

    @Override
    public void initAdditionalFeatureMap() {
        // A fresh map per call keeps features enabled for an earlier shot from leaking into this
        // one.
        featureMap = new HashMap<>();
        //enable LDC
        if (isDistortionCorrectionOn() && !mCaptureParameter.isEnableCut()) {
            featureMap.put(SettingCharacteristics.NOTHING_LDC_ENABLE_REQUEST, 1);  // value 0:don't enable; 1: enable;
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "LDC");
        }

        //enable remove purple edge for rear cameras
        if (ProductConfig.sSupportedRemovePurpleEdge && !mCaptureParameter.isFrontCam()){
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "RPE");
            featureMap.put(SettingCharacteristics.NOTHING_DEPURPLE_ENABLE_REQUEST, 1);
        }

        //enable beauty
        if (mCaptureParameter.getBeautyLevel() > 0) {
            // Copies are taken so BeautyParams gets its own arrays rather than the shared static
            // ones.
            int[] beautyValues = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            int[] beautyKeys = Arrays.copyOf(BeautyShotUtil.beautyKey, BeautyShotUtil.beautyKey.length);
            BeautyParams params = new BeautyParams(beautyKeys, beautyValues);
            // Beauty settings travel to the HAL as a serialized byte array alongside the enable
            // flag.
            byte[] beautyParams = params.toByteArray();
            featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_ENABLE_REQUEST, 1);  // value 0:don't enable; 1: enable;
            featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_PARAMS_REQUEST, beautyParams);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "BU:" + mCaptureParameter.getBeautyLevel());
            LogUtil.v(TAG, "enable beauty shot: " + params);
        }

        // Portrait blur applies only to the front camera with a positive portrait level; otherwise
        // a positive bokeh level is used on any camera, and both branches write the same keys, so
        // at most one set is sent.
        if (mCaptureParameter.isFrontCam() && mCaptureParameter.getPortraitLevel() > 0 ){
            LogUtil.d(TAG, "Portrait blurLevel :"+mCaptureParameter.getPortraitLevel());
            PortraitParams params = new PortraitParams(mCaptureParameter.getPortraitLevel(),mCaptureParameter.getShineThreshold(),mCaptureParameter.getShineLevel());
            byte[] portraitParams = params.toByteArray();
            featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_ENABLE_REQUEST, 1);  // value 0:don't enable; 1: enable;
            featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_PARAMS_REQUEST, portraitParams);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "SBK:" + mCaptureParameter.getPortraitLevel());
        }else if (mCaptureParameter.getBokehLevel() > 0 ){
            LogUtil.d(TAG, "Bokeh blurLevel :"+mCaptureParameter.getBokehLevel());
            // Bokeh reuses PortraitParams with the bokeh level in place of the portrait level; the
            // shine values are shared.
            PortraitParams params = new PortraitParams(mCaptureParameter.getBokehLevel(),mCaptureParameter.getShineThreshold(),mCaptureParameter.getShineLevel());
            byte[] bokehParams = params.toByteArray();
            featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_ENABLE_REQUEST, 1);  // value 0:don't enable; 1: enable;
            featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_PARAMS_REQUEST, bokehParams);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "DBK:" + mCaptureParameter.getBokehLevel());
        }

        // Face repair needs both the user setting and product support.
        if (mCaptureParameter.getHighDefinitionOn() && ProductConfig.isSupportPortraitRepair) {
            featureMap.put(SettingCharacteristics.NOTHING_FRT_ENABLE_REQUEST, 1);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "FRT");
        }

        // A filter id of 0 or below means no filter keys are sent.
        if (mCaptureParameter.getFilterId() > 0){
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_ENABLE_REQUEST, 1);  // value 0:don't enable; 1: enable;
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_MODE_REQUEST, mCaptureParameter.getFilterId());
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "Filter:" + mCaptureParameter.getFilterId());
        }

        // Only the enable flag is set for the watermark; no parameters accompany it.
        if (mCaptureParameter.getWaterMarkStatus()) {
            featureMap.put(SettingCharacteristics.NOTHING_WATERMARK_ENABLE_REQUEST, 1);
        }
    }

    @Override
    public boolean doRawImageCapture(List<CaptureRequest> requests,int shutterType) {
        // Without a sub capture, the parent engine's raw capture path sends the burst unchanged.
        if(mainRawSubYuvImageCapture == null){
            return super.doRawImageCapture(requests, shutterType);
        }
        // boostCapture is called before the burst is submitted.
        boostCapture();
        // The burst runs on the algorithm handler, with the raw callback, raw image listener,
        // tuning image listener and one-shot preview listener wired to the same pipeline the
        // parent uses.
        return mainRawSubYuvImageCapture.captureBurstEx(requests, commonRawCaptureCallback,
                commonRawImageListener, null, tunningImageListener,
                oneShotPreviewFrameListener,
                mCaptureParameter.getAlgoHandler(),
                false,
                mCaptureParameter.getShutterType());
    }
}
