/*
 * Builds a night burst with one raw request per entry of the night EV array. processCapture first
 * asks CaptureFilter to admit that many frames. It tags the night sub-mode, configures the shared
 * captureBuilder, turns off scene mode and ZSL, locks AWB, turns on the lens shading map and
 * passes the lux index. It then fills the feature map and builds one request per EV, converted
 * into compensation steps. A post task sized to the frame count, using the night node and the
 * collect listener, is set up before doRawImageCapture submits the burst.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.qcom;

import android.hardware.camera2.CameraCharacteristics;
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
import com.taltato.camera.pipeline.ncf.qcom.NcfQcomNightNode;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class QcomSuperNightCaptureEngine extends QcomCommonCaptureEngine {
    private final static String TAG = "QcomSuperNightCaptureEngine";
    private MainRawSubYuvImageCapture mainRawSubYuvImageCapture;
    /**
     * Passed to the post task as its collect-completed listener; it is stored as given and may be
     * null.
     */
    private DataCollector.OnDataCollectCompletedListener mCollectedListener;

    public QcomSuperNightCaptureEngine(NcfCaptureCommonParameter commonParameter, OneShotPreviewFrameListener listener,
                                          DataCollector.OnDataCollectCompletedListener listener1, NcfAlgoPostTask.OnPostTaskProcessListener customCompleteListener, MainRawSubYuvImageCapture mainRawSubYuvImageCapture) {
        super(commonParameter);
        this.oneShotPreviewFrameListener = listener;
        this.mCollectedListener = listener1;
        // When non-null, this listener replaces the default completedListener on the post task.
        this.customCompleteListener = customCompleteListener;
        this.mainRawSubYuvImageCapture = mainRawSubYuvImageCapture;
        LogUtil.i(TAG, "mainRawSubYuv is null ?" + (mainRawSubYuvImageCapture == null));
    }

    @Override
    public boolean processCapture() {
        LogUtil.i(TAG, "E");
        CaptureHolder captureHolder = mCaptureParameter.getExtraBuilder().build().getCaptureHolder();
        // Admission asks for as many frames as the EV array holds; that count also sets how many
        // requests are built and how many inputs the post task expects.
        if(!CaptureFilter.getInstance().canTake(mCaptureParameter.getNightEvArray().length)){
            return false;
        }
        mCaptureParameter.getExtraBuilder().setIsNeedUpScale(mCaptureParameter.isNeedUpScale());
        // 设置夜景子模式标记
        captureBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, mCaptureParameter.getNightDetectScene());
        if(mainRawSubYuvImageCapture != null){
            mainRawSubYuvImageCapture.configCaptureRequestBuilder(captureBuilder);
        } else {
            captureHolder.getRawImageCapture().configCaptureRequestBuilder(captureBuilder);
        }
        // The raw format comes from the physical camera id and is written before the extra is
        // built for the post task.
        mCaptureParameter.getExtraBuilder().setRawFormat(RawFormat.getRawFormatByCameraId(mCaptureParameter.getPhysicalCameraId()));
        //ZSL关闭
        SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        // The AWB lock keeps white balance fixed across the burst frames, which differ only in
        // exposure compensation.
        SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_AWB_LOCK, true);
        SettingCharacteristics.trySet(captureBuilder, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
        // Casting the lux index to int drops its fractional part.
        SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.NOTHING_AE_THIRD_LUX_INDEX_REQUEST, (int) mCommonMetaParameter.getLuxIndex());

        initAdditionalFeatureMap();
        captureHolder.setFeatureMap(featureMap);
        //要连拍
        List<CaptureRequest> requests = new ArrayList<>();
        //要移除这target
        if(mainRawSubYuvImageCapture != null){
            // The sub-YUV surface is removed so the burst requests do not target it;
            // captureBuilder is an inherited field, so the removal persists after this call.
            captureBuilder.removeTarget(mainRawSubYuvImageCapture.getSubImageReader().getSurface());
        }
        // Each pass overwrites EV and noise reduction on the same builder and then builds a
        // request. Requests that are already built keep their own values.
        for (int index = 0; index <= mCaptureParameter.getNightEvArray().length - 1; index++) {
            captureBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
            Rational step = mCaptureParameter.getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            // The EV value is divided by the AE step to get compensation steps, truncated toward
            // zero; for example, EV -2 with a step of 1/3 gives (-2*3)/1 = -6 steps.
            int ev = (int) ((mCaptureParameter.getNightEvArray()[index] * step.getDenominator()) / step.getNumerator());
            LogUtil.i(TAG, "takeNightPicture: step=" + step + ", value" + ev);
            captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev);
            requests.add(captureBuilder.build());
        }

        // The scene is matched by enum ordinal; DARKVISION records DV and SUPERNIGHT records SN,
        // and any other scene adds no PROC entry here.
        if(mCaptureParameter.getNightDetectScene() == SettingCharacteristics.NightSceneMode.DARKVISION.ordinal()){
            captureHolder.getMakerNote().put("PROC", "DV");
        }else if(mCaptureParameter.getNightDetectScene() == SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal()){
            captureHolder.getMakerNote().put("PROC", "SN");
        }


        // The extra is built after the raw format and up-scale flag are set, and the task expects
        // one input per EV entry.
        ncfAlgoPostTask = NcfAlgoPostTask.Factory.createAlgoPostTask(mCaptureParameter.getNightEvArray().length, captureHolder.getSessionId());
        ncfAlgoPostTask.setExtra(mCaptureParameter.getExtraBuilder().build());
        ncfAlgoPostTask.setCompletedListener(customCompleteListener == null ? completedListener : customCompleteListener);
        ncfAlgoPostTask.setCollectCompletedListener(mCollectedListener);
        ncfAlgoPostTask.setAlgoNode(new NcfQcomNightNode(mCaptureParameter));

        LogUtil.i(TAG, "X");
        // The burst uses the parameter's shutter type.
        return doRawImageCapture(requests, mCaptureParameter.getShutterType());
    }

    /**
     * Each feature is added only when its setting and product support allow it. LDC needs
     * distortion correction on and cutting off, and the purple-edge request is only added for
     * non-front cameras. Each enabled feature also records a PROC tag in the holder's maker note.
     */
    public @Override void initAdditionalFeatureMap(){
        featureMap = new HashMap<>();
        if(isDistortionCorrectionOn() && !mCaptureParameter.isEnableCut() && ProductConfig.isSupportLDC){
            featureMap.put(SettingCharacteristics.NOTHING_LDC_ENABLE_REQUEST, 1);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "LDC");
        }
        if(ProductConfig.sSupportedRemovePurpleEdge && !mCaptureParameter.isFrontCam()){
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "RPE");
            featureMap.put(SettingCharacteristics.NOTHING_DEPURPLE_ENABLE_REQUEST, 1);
        }
        //Beautyshot
        if(mCaptureParameter.getBeautyLevel() > 0){
            // BeautyParams receives copies of the shared BeautyShotUtil arrays, so the shared
            // arrays are left as they are; the beauty level itself only goes into the maker note.
            int[] levels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            int[] beautyKeys = Arrays.copyOf(BeautyShotUtil.beautyKey, BeautyShotUtil.beautyKey.length);
            BeautyParams beautyParams = new BeautyParams(beautyKeys, levels);
            byte[] params = beautyParams.toByteArray();
            featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_ENABLE_REQUEST, 1);//OPEN
            featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_PARAMS_REQUEST, params);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "BU:" + mCaptureParameter.getBeautyLevel());
            LogUtil.v(TAG, "enable beauty shot: " + beautyParams);
        }

        // A front camera with a portrait level above zero uses that level and records SBK.
        // Otherwise the bokeh level is used with the same portrait request keys and recorded as
        // DBK; for example, a front camera with portrait level 0 and bokeh level 3 records
        // "DBK:3".
        if(mCaptureParameter.isFrontCam() && mCaptureParameter.getPortraitLevel() > 0){
            //前置单反是portrait 是SBK
            LogUtil.d(TAG, "Portrait blurLevel :" + mCaptureParameter.getPortraitLevel());
            PortraitParams portraitParams = new PortraitParams(mCaptureParameter.getPortraitLevel(), mCaptureParameter.getShineThreshold(), mCaptureParameter.getShineLevel());
            byte[] params = portraitParams.toByteArray();
            featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_ENABLE_REQUEST, 1);
            featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_PARAMS_REQUEST, params);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "SBK:" + mCaptureParameter.getPortraitLevel());
        }else{
            if(mCaptureParameter.getBokehLevel() > 0){
                LogUtil.d(TAG, "Bokeh blurLevel :" + mCaptureParameter.getBokehLevel());
                PortraitParams bokehParams = new PortraitParams(mCaptureParameter.getBokehLevel(), mCaptureParameter.getShineThreshold(), mCaptureParameter.getShineLevel());
                byte[] params = bokehParams.toByteArray();
                featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_ENABLE_REQUEST, 1);
                featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_PARAMS_REQUEST, params);
                mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "DBK:" + mCaptureParameter.getBokehLevel());
            }
        }

        // The FRT request needs both the high-definition setting and product support.
        if(mCaptureParameter.getHighDefinitionOn() && ProductConfig.isSupportPortraitRepair){
            featureMap.put(SettingCharacteristics.NOTHING_FRT_ENABLE_REQUEST, 1);
        }
        if(mCaptureParameter.getFilterId() > 0){
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_ENABLE_REQUEST, 1);//OPEN
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_MODE_REQUEST, mCaptureParameter.getFilterId());
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "Filter:" + mCaptureParameter.getFilterId());
        }
        if(mCaptureParameter.getWaterMarkStatus()){
            featureMap.put(SettingCharacteristics.NOTHING_WATERMARK_ENABLE_REQUEST,1);
        }

    }

    /**
     * Same routing as the single-frame engine: the parent path is used when there is no sub-YUV
     * capture object; otherwise the burst is boosted and issued with the parameter's shutter type.
     */
    public @Override boolean doRawImageCapture(List<CaptureRequest> requests, int shutterType){
        if(mainRawSubYuvImageCapture == null){
            return super.doRawImageCapture(requests, shutterType);
        }
        boostCapture();
        return mainRawSubYuvImageCapture.captureBurstEx(requests,
                commonRawCaptureCallback,
                commonRawImageListener, null, tunningImageListener, oneShotPreviewFrameListener,
                mCaptureParameter.getAlgoHandler(), false,
                mCaptureParameter.getShutterType());
    }
}
