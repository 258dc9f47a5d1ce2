/*
 * Builds and submits an eight-frame super-resolution burst. processCapture first asks
 * CaptureFilter whether eight frames can be taken. It then configures the inherited
 * captureBuilder: tuning image, in-sensor zoom flag, ZSL off, 1.0 zoom crop, AE/AWB lock and SR
 * flag. It snapshots the builder once per frame. An NcfAlgoPostTask sized to the burst gets the
 * extra, an NcfYuvSRNode and a completion listener. The feature map from initAdditionalFeatureMap,
 * plus the SR and in-sensor zoom entries, goes on the capture holder before doRawImageCapture
 * submits the requests.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.mtk;

import android.hardware.camera2.CaptureRequest;
import android.util.Log;

import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.mtk.NcfYuvSRNode;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MtkYuvSuperResolutionCaptureEngine extends MtkCommonCaptureEngine {
    private static final String TAG = "MtkYuvSuperResolutionCaptureEngine";

    /**
     * customCompleteListener may be null; processCapture then falls back to the inherited
     * completedListener when it wires the post task.
     */
    public MtkYuvSuperResolutionCaptureEngine(NcfCaptureCommonParameter captureParameter,
                                              MtkCommonCaptureParameter cParameter,
                                              OneShotPreviewFrameListener oneShotPreviewFrameListener,
                                              NcfAlgoPostTask.OnPostTaskProcessListener customCompleteListener) {
        super(captureParameter,cParameter);
        this.oneShotPreviewFrameListener = oneShotPreviewFrameListener;
        this.customCompleteListener = customCompleteListener;
    }

    @Override
    public boolean processCapture() {
        CaptureHolder captureHolder = mCaptureParameter.getExtraBuilder().build().getCaptureHolder();
        // step1： check if SR is taken ok.
        if (!CaptureFilter.getInstance().canTake(8)) {
            return false;
        }

        // step2： add debug description if needed.
        if (mCaptureParameter.isDebugMode()) {
            captureHolder.getDescBuilder().append("YuvSR").append(mCaptureParameter.getCommonDebugDesc()).append("_NCF");
        }

        // step3： get the in sensor zoom status and update to capture request.
        boolean inSensorZoomStatus = 1 == (Integer)SettingCharacteristics.tryGet(captureHolder.getPreviewResult(),
                SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0);
        LogUtil.d(TAG, "inSensorZoomStatus:  " + inSensorZoomStatus);
        // tryGet above defaults to 0, so a preview result without the zoom key reads as false. The
        // tuning image target is set here, before the loop, so only the first burst request
        // carries it.
        mCaptureParameter.getRawImageCapture().configCaptureRequestBuilderWithTuningImage(captureBuilder);
        if (inSensorZoomStatus) {
            SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, 1);
        }
        // With ZSL off, the burst requests capture new frames instead of reusing buffered ones.
        captureBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        SettingCharacteristics.trySetHintForCustomTuning(captureBuilder,
                SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                22);

        // step4： build the SR burst requests at zoom ratio 1.0.
        List<CaptureRequest> srRequestList = new ArrayList<>();
        // Crop region and zoom ratio are both reset to 1.0, so every burst frame covers the full
        // sensor rect whatever the preview zoom was.
        captureBuilder.set(CaptureRequest.SCALER_CROP_REGION,mCaptureParameter.getmModuleRequester().convertZoomRationToCropRegion(mCaptureParameter.getSensorRect(),1.0f));
        captureBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO,1.0f);
        // Locking AE and AWB keeps exposure and white balance the same across all eight frames.
        captureBuilder.set(CaptureRequest.CONTROL_AE_LOCK,true);
        captureBuilder.set(CaptureRequest.CONTROL_AWB_LOCK,true);

        captureBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,SettingCharacteristics.NightSceneMode.NONE.ordinal());

        captureBuilder.set(SettingCharacteristics.NT_SR_ENABLE, 1);
        // Each build() snapshots the builder as it stands. Skipping removal at i == 0 means
        // request 0 targets the tuning surface and requests 1 to 7 do not.
        for (int i = 0; i < 8; i++) {
            if (i != 0) {
                captureBuilder.removeTarget(mCaptureParameter.getRawImageCapture().getTuningImageSurface());
            }

            captureBuilder.set(SettingCharacteristics.NT_SR_ENABLE, 1);
            Log.i(TAG, "buildSRBurstCaptureRequest: SettingCharacteristics.NT_SR_ENABLE, 1");
            srRequestList.add(captureBuilder.build());
        }

        // The post task expects srRequestList.size() images, which is 8 here.
        ncfAlgoPostTask = NcfAlgoPostTask.Factory.createAlgoPostTask(srRequestList.size(), captureHolder.getSessionId());
        ncfAlgoPostTask.setExtra(mCaptureParameter.getExtraBuilder().build());
        ncfAlgoPostTask.setAlgoNode(new NcfYuvSRNode(mCaptureParameter));
        ncfAlgoPostTask.setCompletedListener(customCompleteListener != null ? customCompleteListener : completedListener);
        captureHolder.getMakerNote().put("PROC", "YuvSR");
        // initAdditionalFeatureMap replaces featureMap with a new map, so the SR and in-sensor
        // zoom entries must be put after this call or they would be lost.
        initAdditionalFeatureMap();
        featureMap.put(SettingCharacteristics.NT_SR_ENABLE,1);
        if (inSensorZoomStatus) {
            featureMap.put(SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY,1);
        }
        captureHolder.setFeatureMap(featureMap);
        return doRawImageCapture(srRequestList,mCaptureParameter.getShutterType());
    }

    @Override
    public void initAdditionalFeatureMap(){
        // A fresh map on each call keeps entries from an earlier capture out of this one.
        featureMap = new HashMap<>();
        if (ProductConfig.sSupportedRemovePurpleEdge) {
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "RPE");
            featureMap.put(SettingCharacteristics.NOTHING_DEPURPLE_ENABLE_REQUEST,1);
        }
        // Only a positive filter id enables the filter; zero or negative adds no filter keys.
        if(mCaptureParameter.getFilterId()>0) {
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_ENABLE_REQUEST,1);
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_MODE_REQUEST,mCaptureParameter.getFilterId());
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "Filter:" + mCaptureParameter.getFilterId());
        }
        if(mCaptureParameter.getWaterMarkStatus()){
            featureMap.put(SettingCharacteristics.NOTHING_WATERMARK_ENABLE_REQUEST,1);
        }
    }
}
