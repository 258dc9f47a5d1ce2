/*
 * Submits a single-frame MTK capture. It first checks the capture filter for one frame. Then it
 * builds a post task with an NcfSingleCaptureNode and a data-collect listener, a feature map with
 * filter, watermark and fast noise reduction, and one request. The request targets either the
 * holder's raw capture or a supplied MainRawSubYuvImageCapture. In bright scenes (lux index above
 * 380) the request switches to a custom tuning hint with ZSL off and a collected thumbnail.
 * doRawImageCapture is overridden so requests go through the supplied capture object when there is
 * one.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.mtk;

import android.hardware.camera2.CaptureRequest;

import com.taltato.camera.mode.usecase.MainRawSubYuvImageCapture;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.mtk.NcfSingleCaptureNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MtkSingleCaptureEngine extends MtkCommonCaptureEngine {
    private static final String TAG = "MtkSingleCaptureEngine";
    /**
     * Optional; when null, both tuning configuration and submission fall back to the capture
     * holder's raw image capture.
     */
    private MainRawSubYuvImageCapture mainRawSubYuvImageCapture;
    private DataCollector.OnDataCollectCompletedListener mCollectedListener;


    public MtkSingleCaptureEngine(NcfCaptureCommonParameter commonParameter, MtkCommonCaptureParameter mtkCaptureParameter,
                                  OneShotPreviewFrameListener oneShotPreviewFrameListener,
                                  DataCollector.OnDataCollectCompletedListener mCollectedListener,
                                  MainRawSubYuvImageCapture mainRawSubYuvImageCapture) {
        super(commonParameter, mtkCaptureParameter);
        this.oneShotPreviewFrameListener = oneShotPreviewFrameListener;
        this.mCollectedListener = mCollectedListener;
        this.mainRawSubYuvImageCapture = mainRawSubYuvImageCapture;
    }

    @Override
    public boolean processCapture() {
        LogUtil.i(TAG, "E");
        // The filter check comes before any holder, task or builder state is touched, so a refusal
        // leaves everything unchanged.
        boolean canTake = CaptureFilter.getInstance().canTake(1);
        if (!canTake) {
            return false;
        }

        CaptureHolder captureHolder = mCaptureParameter.getExtraBuilder().build().getCaptureHolder();
        if (mCaptureParameter.isDebugMode()) {
            captureHolder.getDescBuilder().append("SingleFrame");
            captureHolder.getDescBuilder().append(mCaptureParameter.getCommonDebugDesc());
            captureHolder.getDescBuilder().append("_NCF");
        }
        mCaptureParameter.getExtraBuilder().setIsNeedUpScale(mCaptureParameter.isNeedUpScale());

        // The post task expects exactly one frame, matching the single request built below.
        ncfAlgoPostTask = NcfAlgoPostTask.Factory.createAlgoPostTask(1, captureHolder.getSessionId());
        mCaptureParameter.getExtraBuilder().setSessionType(mCaptureParameter.getSessionType());
        ncfAlgoPostTask.setExtra(mCaptureParameter.getExtraBuilder().build());
        ncfAlgoPostTask.setCompletedListener(customCompleteListener == null ? completedListener : customCompleteListener);
        ncfAlgoPostTask.setCollectCompletedListener(mCollectedListener);
        ncfAlgoPostTask.setAlgoNode(new NcfSingleCaptureNode(mCaptureParameter));
        // The noise reduction mode is added after initAdditionalFeatureMap because that method
        // replaces featureMap.
        initAdditionalFeatureMap();
        featureMap.put(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
        captureHolder.setFeatureMap(featureMap);
        List<CaptureRequest> list = new ArrayList<>();
        SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.sMTKFlipKey, new int[]{mCaptureParameter.isFrontCam() ? mCaptureParameter.getMirror() : 0});
        if (mainRawSubYuvImageCapture == null) {
            captureHolder.getRawImageCapture().configCaptureRequestBuilderWithTuningImage(captureBuilder);
        } else {
            mainRawSubYuvImageCapture.configCaptureRequestBuilderWithTuningImage(captureBuilder);
        }
        // ZSL is on by default; the bright-scene branch below turns it off again.
        SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, true);
        // Example: lux index 400 sets hint 33, disables ZSL and collects the thumbnail; 380 or
        // below keeps ZSL on with the default thumbnail strategy.
        if (mCommonMetaParameter.getLuxIndex() > 380) {
            SettingCharacteristics.trySetHintForCustomTuning(captureBuilder,
                    SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                    33);
            SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
            captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
        }
        list.add(captureBuilder.build());
        // The tuning count is only passed on where the product supports multi-tuning offline;
        // otherwise the task keeps its own default.
        if (ProductConfig.isOfflineSupportMultiTuning) {
            ncfAlgoPostTask.setTuningCount(list.size());
        }
        LogUtil.i(TAG, "X");
        return doRawImageCapture(list, 0);
    }

    @Override
    public void initAdditionalFeatureMap() {
        featureMap = new HashMap<>();
        if (mCaptureParameter.getFilterId() > 0) {
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_ENABLE_REQUEST, 1);
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_MODE_REQUEST, mCaptureParameter.getFilterId());
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "Filter:" + mCaptureParameter.getFilterId());
        }
        if (mCaptureParameter.getWaterMarkStatus()) {
            featureMap.put(SettingCharacteristics.NOTHING_WATERMARK_ENABLE_REQUEST, 1);
        }
    }

    @Override
    public boolean doRawImageCapture(List<CaptureRequest> list, int mImageRotation) {
        // Without the extra capture object, the base submission path is used unchanged.
        if (mainRawSubYuvImageCapture == null) {
            return super.doRawImageCapture(list, mImageRotation);
        }
        // Boosts first, then submits through the supplied capture object with the base engine's
        // callbacks and listeners on the algo handler, and returns its result.
        boostCapture();
        return mainRawSubYuvImageCapture.captureBurstEx(
                list,
                commonRawCaptureCallback,
                commonRawImageListener,
                null,
                tunningImageListener,
                oneShotPreviewFrameListener,
                mCaptureParameter.getAlgoHandler(),
                false, mCaptureParameter.getShutterType()
        );
    }
}
