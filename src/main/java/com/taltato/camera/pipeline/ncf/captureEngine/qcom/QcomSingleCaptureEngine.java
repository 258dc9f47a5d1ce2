/*
 * Builds and submits a one-frame raw capture. processCapture asks CaptureFilter to admit one
 * frame, then sets up a post task for one input with the Qcom single-capture node. It fills the
 * feature map, configures the shared captureBuilder, sets ZSL by camera facing and hands the
 * single request to doRawImageCapture. doRawImageCapture sends the request through the
 * raw-plus-sub-YUV capture object when one was supplied, and otherwise through the parent engine's
 * path.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.qcom;

import android.hardware.camera2.CaptureRequest;

import com.taltato.camera.mode.usecase.MainRawSubYuvImageCapture;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.qcom.NcfQcomSingleCaptureNode;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QcomSingleCaptureEngine extends QcomCommonCaptureEngine {
    private final static String TAG = "QcomSingleCaptureEngine";
    private MainRawSubYuvImageCapture mainRawSubYuvImageCapture;

    public QcomSingleCaptureEngine(NcfCaptureCommonParameter commonParameter, OneShotPreviewFrameListener listener, MainRawSubYuvImageCapture mainRawSubYuvImageCapture) {
        super(commonParameter);
        this.oneShotPreviewFrameListener = listener;
        this.mainRawSubYuvImageCapture = mainRawSubYuvImageCapture;
    }

    @Override
    public boolean processCapture() {
        LogUtil.i(TAG, "E");
        // When the filter refuses one more frame, the method returns false before building any
        // request or post task; the count 1 equals the single request built below.
        if(!CaptureFilter.getInstance().canTake(1)){
            return false;
        }
        CaptureHolder captureHolder = mCaptureParameter.getExtraBuilder().build().getCaptureHolder();
        // In debug mode the holder description gets the MFNR tag followed by the common debug
        // text.
        if (mCaptureParameter.isDebugMode()) {
            captureHolder.getDescBuilder().append("MFNR");
            captureHolder.getDescBuilder().append(mCaptureParameter.getCommonDebugDesc());
        }
        // The up-scale flag and session type are written into the extra builder before the extra
        // is built for the post task, so the task sees both.
        mCaptureParameter.getExtraBuilder().setIsNeedUpScale(mCaptureParameter.isNeedUpScale());
        // The post task expects one input under the holder's session id; a non-null
        // customCompleteListener takes precedence over the default completedListener.
        ncfAlgoPostTask = NcfAlgoPostTask.Factory.createAlgoPostTask(1, captureHolder.getSessionId());
        mCaptureParameter.getExtraBuilder().setSessionType(mCaptureParameter.getSessionType());
        ncfAlgoPostTask.setExtra(mCaptureParameter.getExtraBuilder().build());
        ncfAlgoPostTask.setCompletedListener(customCompleteListener == null ? completedListener : customCompleteListener);
        ncfAlgoPostTask.setAlgoNode(new NcfQcomSingleCaptureNode(mCaptureParameter));

        // initAdditionalFeatureMap assigns a new map to featureMap, so it must run before the
        // holder receives featureMap.
        initAdditionalFeatureMap();
        captureHolder.setFeatureMap(featureMap);

        List<CaptureRequest> requests = new ArrayList<>();
        // With no raw-plus-sub-YUV capture object, the holder's own raw image capture configures
        // the builder.
        if(mainRawSubYuvImageCapture == null){
            captureHolder.getRawImageCapture().configCaptureRequestBuilder(captureBuilder);
        } else {
            mainRawSubYuvImageCapture.configCaptureRequestBuilder(captureBuilder);
        }
        // ZSL is turned off for the front camera and on for every other camera.
        if(mCaptureParameter.isFrontCam()){
            SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        }else{
            //单反ZSL总是打开
            SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, true);
        }
        requests.add(captureBuilder.build());
        LogUtil.i(TAG, "X");
        return doRawImageCapture(requests, 0);
    }

    /**
     * A filter id above zero enables the filter request, passes the id as the mode and records
     * "Filter:<id>" under PROC; an id of zero or below adds nothing. A set watermark status adds
     * the watermark enable request.
     */
    public @Override void initAdditionalFeatureMap(){
        featureMap = new HashMap<>();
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
     * The parent path is used when no sub-YUV capture object exists; otherwise the burst is
     * boosted and issued with the parameter's shutter type, not the shutterType argument.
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
