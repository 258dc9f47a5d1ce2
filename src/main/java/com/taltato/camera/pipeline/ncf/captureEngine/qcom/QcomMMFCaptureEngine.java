/*
 * Sets up and starts a multi-frame raw capture on this camera pipeline. processCapture reads the
 * frame count from the preview result and asks CaptureFilter whether that many frames fit. It then
 * creates a post-processing task sized to that count, wires in its algorithm node and completion
 * listener, and fills the per-capture feature map. Finally it submits one identical request per
 * frame through doRawImageCapture. The feature map, captureBuilder and ncfAlgoPostTask are
 * inherited fields that this class rewrites on every capture, so the steps must keep their order.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.qcom;

import android.hardware.camera2.CaptureRequest;

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.ncf.BeautyParams;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.PortraitParams;
import com.taltato.camera.pipeline.ncf.qcom.NcfQcomMMFNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.ui.uicontext.MutualExclusionSwitchUtil;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class QcomMMFCaptureEngine extends QcomCommonCaptureEngine {

    private static final String TAG = "QcomMMFCaptureEngine";
    /**
     * Default frames per multi-frame capture, used when the preview result gives no count.
     */
    public static final int MFF_REQUEST_NUMBER = 6;
    /**
     * customCompleteListener may be null; processCapture then falls back to the inherited
     * completedListener.
     */
    public QcomMMFCaptureEngine(NcfCaptureCommonParameter captureCommonParameter,
                                OneShotPreviewFrameListener oneShotPreviewFrameListener,
                                NcfAlgoPostTask.OnPostTaskProcessListener customCompleteListener) {
        super(captureCommonParameter);
        this.oneShotPreviewFrameListener = oneShotPreviewFrameListener;
        this.customCompleteListener = customCompleteListener;
    }

    /**
     * Returns false only when CaptureFilter refuses the frame count; otherwise it returns whatever
     * doRawImageCapture reports.
     */
    @Override
    public boolean processCapture() {
        LogUtil.i(TAG, "E");
        // In debug mode the holder's description gets the "MFNR" tag followed by the common debug
        // text.
        CaptureHolder captureHolder = mCaptureParameter.getExtraBuilder().build().getCaptureHolder();
        if (mCaptureParameter.isDebugMode()) {
            captureHolder.getDescBuilder().append("MFNR");
            captureHolder.getDescBuilder().append(mCaptureParameter.getCommonDebugDesc());
        }

        // The upscale flag is set before the extra is built again for the post task, so that
        // task's extra carries it.
        mCaptureParameter.getExtraBuilder().setIsNeedUpScale(mCaptureParameter.isNeedUpScale());

        CaptureFilter captureFilter = CaptureFilter.getInstance();

        int number = MFF_REQUEST_NUMBER;
        try {
            // Frame count comes from the preview result. If reading it throws, the default of 6
            // stays. The capacity check below asks for the number read here.
            number = mCaptureParameter.getPreviewResult().get(SettingCharacteristics.NT_RAW_MMF_NUM_RESULT);
            LogUtil.i(TAG, "NT_RAW_MMF_NUM_RESULT:"+number);
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception e : " + e);
        }
        // With no room for that many more frames, nothing is set up and the capture is refused.
        if (!captureFilter.canTake(number)) return false;
        // The task is created with the same count used for the request loop, so the frames it
        // expects match the requests sent.
        ncfAlgoPostTask = NcfAlgoPostTask.Factory.createAlgoPostTask(
                number, captureHolder.getSessionId());
        // The session type is likewise set just before the build whose result goes to setExtra.
        mCaptureParameter.getExtraBuilder().setSessionType(mCaptureParameter.getSessionType());
        ncfAlgoPostTask.setExtra(mCaptureParameter.getExtraBuilder()
                                     .build());
        ncfAlgoPostTask.setCompletedListener(customCompleteListener == null
                                                 ? completedListener : customCompleteListener);
        // Each capture gets a new MMF algorithm node built from the current capture parameters.
        ncfAlgoPostTask.setAlgoNode(new NcfQcomMMFNode(mCaptureParameter));

        // The feature map is rebuilt from scratch here, so the holder receives only the switches
        // for this capture.
        initAdditionalFeatureMap();

        captureHolder.setFeatureMap(featureMap);

        List<CaptureRequest> captures = new ArrayList<>();
        // The raw capture configures the shared builder first, and the ZSL settings below are
        // applied on top of it.
        captureHolder.getRawImageCapture().configCaptureRequestBuilder(captureBuilder);

        // Front camera captures run without ZSL and rear camera captures with it.
        if (mCaptureParameter.isFrontCam()) {
            SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        } else {
            SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, true);
        }
        // A lux index above 380.0 turns ZSL off even on the rear camera and switches the thumbnail
        // to the COLLECTED strategy.
        if (mCommonMetaParameter.getLuxIndex() > 380.0F) {
            SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);

            //set thumbnail option
            captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
        }
        // Every request is built from the same builder state. For example, number 6 gives six
        // identical requests.
        for (int i = 0; i < number; i++) {
            captures.add(captureBuilder.build());
        }
        LogUtil.i(TAG, "X");
        return doRawImageCapture(captures, 0);
    }

    /**
     * Each block adds an enable flag of 1, and some add a value or byte-array parameters. Every
     * feature is gated on capture settings and, for some, on ProductConfig support.
     */
    @Override
    public void initAdditionalFeatureMap() {
        featureMap = new HashMap();
        if (isDistortionCorrectionOn()) {
            //true stands enable ldc
            if (!mCaptureParameter.isEnableCut() && ProductConfig.isSupportLDC) {
                mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "LDC");
                featureMap.put(SettingCharacteristics.NOTHING_LDC_ENABLE_REQUEST, 1);
            }
        }
        // Purple edge removal applies only to the rear camera and only when cut is disabled.
        if (ProductConfig.sSupportedRemovePurpleEdge && !mCaptureParameter.isFrontCam()
            && !mCaptureParameter.isEnableCut()) {
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "RPE");
            featureMap.put(SettingCharacteristics.NOTHING_DEPURPLE_ENABLE_REQUEST, 1);
        }

        //beautyShot
        if (mCaptureParameter.getBeautyLevel() > 0) {
            // The parameters are built from copies of the static BeautyShotUtil arrays. The chosen
            // beauty level itself goes only into the maker note.
            int[] levelTp = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            int[] keys = Arrays.copyOf(BeautyShotUtil.beautyKey, BeautyShotUtil.beautyKey.length);
            BeautyParams beautyParams = new BeautyParams(keys, levelTp);
            byte[] params = beautyParams.toByteArray();

            featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_ENABLE_REQUEST, 1);
            featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_PARAMS_REQUEST, params);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().
                put("PROC", "BU:" + mCaptureParameter.getBeautyLevel());
            LogUtil.v(TAG, "enable beauty shot: " + beautyParams);
        }

        //portraitShot
        if (mCaptureParameter.isFrontCam() && mCaptureParameter.getPortraitLevel() > 0) {
            PortraitParams portraitParams = new PortraitParams(
                mCaptureParameter.getPortraitLevel(),
                mCaptureParameter.getShineThreshold(),
                mCaptureParameter.getShineLevel());
            byte[] params = portraitParams.toByteArray();

            featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_ENABLE_REQUEST, 1);
            featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_PARAMS_REQUEST, params);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().
                put("PROC", "SBK:" + mCaptureParameter.getPortraitLevel());
        }

        //PortraitRepair
        if (mCaptureParameter.getHighDefinitionOn() && ProductConfig.isSupportPortraitRepair
            && MutualExclusionSwitchUtil.canUseFrt()
            && !mCaptureParameter.isEnableCut()) {
            //come here only if frt is available and is on
            featureMap.put(SettingCharacteristics.NOTHING_FRT_ENABLE_REQUEST, 1);
        }

        //filter
        if (mCaptureParameter.getFilterId() > 0) {
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_ENABLE_REQUEST, 1);
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_MODE_REQUEST, mCaptureParameter.getFilterId());
            //PROC
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().
                put("PROC", "Filter:" + mCaptureParameter.getFilterId());
        }

        //watermark
        if (mCaptureParameter.getWaterMarkStatus()){
            featureMap.put(SettingCharacteristics.NOTHING_WATERMARK_ENABLE_REQUEST, 1);
        }
    }

    /**
     * Adds nothing to the inherited setup and only delegates to it.
     */
    @Override
    public void initCommonMetaParameter() {
        super.initCommonMetaParameter();
    }
}
