/*
 * Captures a burst of ten identical raw frames with zoom at 1.0 and AE and AWB locked, and hands
 * them to a post task whose node is NcfQcomRawSRNode. processCapture refuses the capture when
 * CaptureFilter does not allow ten frames. Otherwise it configures the raw builder, builds the
 * burst, and wires up the post task and completion listener. Before submitting, it attaches the
 * feature map from initAdditionalFeatureMap plus the SR flag.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.qcom;

import android.hardware.camera2.CaptureRequest;
import android.util.Log;

import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.qcom.NcfQcomRawSRNode;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QcomRawSuperResolutionCaptureEngine extends QcomCommonCaptureEngine {

    private static final String TAG = "QcomRawSuperResolutionCaptureEngine";

    /**
     * A null completedListener leaves processCapture using the inherited default listener.
     */
    public QcomRawSuperResolutionCaptureEngine(NcfCaptureCommonParameter captureCommonParameter,
                                        OneShotPreviewFrameListener oneShotPreviewFrameListener,
                                        NcfAlgoPostTask.OnPostTaskProcessListener completedListener) {
        super(captureCommonParameter);
        this.oneShotPreviewFrameListener = oneShotPreviewFrameListener;
        this.customCompleteListener = completedListener;
    }

    @Override
    public boolean processCapture() {
        final CaptureHolder captureHolder = mCaptureParameter.getExtraBuilder().build().getCaptureHolder();
        // Checks against the burst size of 10; on false, no request is built and no post task is
        // created.
        if (!CaptureFilter.getInstance().canTake(10)) return false;
        mCaptureParameter.getRawImageCapture().configCaptureRequestBuilder(captureBuilder);
        captureBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        List<CaptureRequest> srCaptureRequests = new ArrayList<CaptureRequest>();

        // Zoom is fixed at 1.0, and AE and AWB are locked so exposure and white balance are held
        // across the burst.
        captureBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0f);

        captureBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
        captureBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        // The night scene mode is sent as the ordinal of NightSceneMode.NONE, so the value sent
        // depends on that enum's declaration order.
        captureBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
        captureBuilder.set(SettingCharacteristics.NT_SR_ENABLE, 1);
        // Each build() snapshots the builder, giving ten requests with identical settings.
        for (int i = 0; i < 10; i++) {
            captureBuilder.set(SettingCharacteristics.NT_SR_ENABLE, 1);
            Log.i(TAG, "buildSRBurstCaptureRequest: SettingCharacteristics.NT_SR_ENABLE, 1");
            srCaptureRequests.add(captureBuilder.build());
        }

        ncfAlgoPostTask = NcfAlgoPostTask.Factory.createAlgoPostTask(
                srCaptureRequests.size(), captureHolder.getSessionId());
        ncfAlgoPostTask.setExtra(mCaptureParameter.getExtraBuilder().build());
        ncfAlgoPostTask.setAlgoNode(new NcfQcomRawSRNode(mCaptureParameter));
        ncfAlgoPostTask.setCompletedListener(null == customCompleteListener ? completedListener : customCompleteListener);


        // PROC is set to YuvSR before the feature map is built; initAdditionalFeatureMap may write
        // PROC again.
        captureHolder.getMakerNote().put("PROC", "YuvSR");
        initAdditionalFeatureMap();
        featureMap.put(SettingCharacteristics.NT_SR_ENABLE, 1);
        captureHolder.setFeatureMap(featureMap);
        // The shutter type is taken from the capture parameters.
        return doRawImageCapture(srCaptureRequests, mCaptureParameter.getShutterType());
    }

    @Override
    public void initAdditionalFeatureMap() {
        // Creates a new map on each call; here purple-edge removal depends only on product
        // support, with no camera-facing or cut check.
        featureMap = new HashMap<>();

        if (ProductConfig.sSupportedRemovePurpleEdge) {
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "RPE");
            featureMap.put(SettingCharacteristics.NOTHING_DEPURPLE_ENABLE_REQUEST, 1);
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
}
