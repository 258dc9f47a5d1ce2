/*
 * Runs a multi-frame raw capture through an offline post-processing pipeline on the MTK path.
 * processCapture asks OfflinePostProc for a parameter array and uses it to size an OfflineHandler,
 * bail out early and set per-frame tuning hints. It then wires an NcfAlgoPostTask to that handler,
 * a listener and an NcfMtkMMFNode. initAdditionalFeatureMap rebuilds the shared featureMap from
 * the capture settings. The request list goes to doRawImageCapture.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.mtk;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.ncf.BeautyParams;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.PortraitParams;
import com.taltato.camera.pipeline.ncf.mtk.NcfMtkMMFNode;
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

public class MtkMMFCaptureEngine extends MtkCommonCaptureEngine {

    private static final String TAG = "MtkMMFCaptureEngine";

    /**
     * Keeps the preview-frame listener and the optional completion listener in inherited fields;
     * processCapture later uses the completion listener in place of the default one.
     */
    public MtkMMFCaptureEngine(NcfCaptureCommonParameter parameter, MtkCommonCaptureParameter captureParameter,
                               OneShotPreviewFrameListener shotPreviewFrameListener,
                               NcfAlgoPostTask.OnPostTaskProcessListener processListener) {
        super(parameter, captureParameter);
        oneShotPreviewFrameListener = shotPreviewFrameListener;
        customCompleteListener = processListener;
    }

    @Override
    public boolean processCapture() {
        LogUtil.i(TAG, "E");
        // The capture holder comes from a fresh build of the extra builder; the debug description,
        // feature map and thumbnail strategy are all set on it.
        CaptureHolder captureHolder = mCaptureParameter.getExtraBuilder().build().getCaptureHolder();
        if (mCaptureParameter.isDebugMode()) {
            captureHolder.getDescBuilder().append("MFNR");
            captureHolder.getDescBuilder().append(mCaptureParameter.getCommonDebugDesc());
            captureHolder.getDescBuilder().append("_NCF");
        }
        mCaptureParameter.getExtraBuilder().setIsNeedUpScale(mCaptureParameter.isNeedUpScale());
        // The returned array drives the rest of the method. Index 11 and the per-frame entries
        // from index 12 onward are also read, so the array must hold at least 12 plus the frame
        // count entries.
        long[] mtkMfnrNeedParams = OfflinePostProc.buildMMFParams(
                mCommonMetaParameter.getIso(), mCommonMetaParameter.getExpTime(),
                mCaptureParameter.getPhysicalCameraId(), false);
        OfflineHandler offlineHandler = new OfflineHandler();
        // The handler is initialized before the frame count is checked, so each early return below
        // must release it.
        offlineHandler.initialize(32,
                captureHolder.getRawImageCapture().getPictureSize().getWidth(),
                captureHolder.getRawImageCapture().getPictureSize().getHeight(),
                ImageFormat.YUV_420_888,
                captureHolder.getRawImageCapture().getPictureSize().getWidth(),
                captureHolder.getRawImageCapture().getPictureSize().getHeight(),
                6,
                mtkMfnrNeedParams);

        // index 10 holds the number of frames to capture
        if (mtkMfnrNeedParams[10] < 1) {
            offlineHandler.release();
            return false;
        }
        // CaptureFilter can refuse a capture of this many frames, for example while earlier
        // captures are still pending, and then nothing is queued.
        if (!CaptureFilter.getInstance().canTake((int) mtkMfnrNeedParams[10])) {
            offlineHandler.release();
            return false;
        }
        ncfAlgoPostTask = NcfAlgoPostTask.Factory.createAlgoPostTask(
                (int) mtkMfnrNeedParams[10], captureHolder.getSessionId());
        // The session type goes into the extra builder before it is built, so the extra handed to
        // the post task carries it.
        mCaptureParameter.getExtraBuilder().setSessionType(mCaptureParameter.getSessionType());
        ncfAlgoPostTask.setExtra(mCaptureParameter.getExtraBuilder().build());
        ncfAlgoPostTask.setOfflineHandler(offlineHandler);
        // A completion listener passed to the constructor takes precedence over the inherited
        // completedListener.
        if (customCompleteListener != null) {
            ncfAlgoPostTask.setCompletedListener(customCompleteListener);
        } else {
            ncfAlgoPostTask.setCompletedListener(completedListener);
        }
        ncfAlgoPostTask.setAlgoNode(new NcfMtkMMFNode(mCaptureParameter));
        //set feature Map
        initAdditionalFeatureMap();
        featureMap.put(CaptureRequest.NOISE_REDUCTION_MODE, 2);
        captureHolder.setFeatureMap(featureMap);
        List<CaptureRequest> nrRequestList = new ArrayList<>();
        captureHolder.getRawImageCapture().configCaptureRequestBuilderWithTuningImage(captureBuilder);
        SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, true);
        // In this branch (for example, a lux index of 400) ZSL is turned back off, a custom tuning
        // hint is added and the thumbnail is produced with the COLLECTED strategy instead.
        if (mCommonMetaParameter.getLuxIndex() > 380) {
            SettingCharacteristics.trySetHintForCustomTuning(captureBuilder,
                    SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                    33);
            SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
            captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
        }
        captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING,
                1);
        captureBuilder.set(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY,
                0);

        // Front-camera frames use the configured mirror value; rear-camera frames always send 0.
        SettingCharacteristics.trySet(captureBuilder,
                SettingCharacteristics.sMTKFlipKey,
                new int[]{mCaptureParameter.isFrontCam() ?
                        mCaptureParameter.getMirror() :
                        0});
        //generate every single request for frame by frame tuning
        for (int i = 0; i < mtkMfnrNeedParams[10]; i++) {
            // Without multi-tuning support, only the first request keeps the tuning-image surface;
            // each later request is built after that surface is removed.
            if (i != 0 && !ProductConfig.isOfflineSupportMultiTuning) {
                captureBuilder.removeTarget(captureHolder.getRawImageCapture().getTuningImageSurface());
            }
            captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT,
                    (int) mtkMfnrNeedParams[10]);
            captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX,
                    (int) mtkMfnrNeedParams[12 + i]);
            captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX,
                    mtkMfnrNeedParams[11]);
            nrRequestList.add(captureBuilder.build());
        }
        // The tuning count is given to the post task only when every request can carry a tuning
        // image.
        if (ProductConfig.isOfflineSupportMultiTuning) {
            ncfAlgoPostTask.setTuningCount(nrRequestList.size());
        }
        LogUtil.i(TAG, "X");
        // The method's result is whatever doRawImageCapture returns for the full request list.
        return doRawImageCapture(nrRequestList, 0);
    }

    @Override
    public void initAdditionalFeatureMap() {
        // Starts from an empty map on each call, so features from a previous capture never carry
        // over.
        featureMap = new HashMap<>();
        // Lens distortion correction is skipped when cutting is enabled. Each feature below that
        // records a maker note puts its value under the same "PROC" key.
        if (isDistortionCorrectionOn() && !mCaptureParameter.isEnableCut()) {
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "LDC");
            featureMap.put(SettingCharacteristics.NOTHING_LDC_ENABLE_REQUEST, 1);
        }
        if (ProductConfig.sSupportedRemovePurpleEdge && !mCaptureParameter.isFrontCam() && !mCaptureParameter.isEnableCut()) {
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "RPE");
            featureMap.put(SettingCharacteristics.NOTHING_DEPURPLE_ENABLE_REQUEST, 1);
        }
        if (mCaptureParameter.getBeautyLevel() > 0) {
            // The static level and key arrays are copied, so BeautyParams is never given the
            // shared arrays themselves.
            int[] beautyLevels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            int[] beautyKeys = Arrays.copyOf(BeautyShotUtil.beautyKey, BeautyShotUtil.beautyKey.length);
            BeautyParams params = new BeautyParams(beautyKeys, beautyLevels);
            byte[] byteParams = params.toByteArray();
            featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_ENABLE_REQUEST, 1);
            featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_PARAMS_REQUEST, byteParams);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "BU:" + mCaptureParameter.getBeautyLevel());
        }
        // Portrait parameters apply only to the front camera, and only when its level is above
        // zero.
        if (mCaptureParameter.isFrontCam() && mCaptureParameter.getPortraitLevel() > 0) {
            PortraitParams portraitParams = new PortraitParams(mCaptureParameter.getPortraitLevel(),
                    mCaptureParameter.getShineThreshold(),
                    mCaptureParameter.getShineLevel());
            byte[] byteParams = portraitParams.toByteArray();
            featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_ENABLE_REQUEST, 1);
            featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_PARAMS_REQUEST, byteParams);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "SBK:" + mCaptureParameter.getPortraitLevel());
        }
        // All four conditions must hold, including the mutual-exclusion check, before FRT is
        // requested.
        if (mCaptureParameter.getHighDefinitionOn() && ProductConfig.isSupportPortraitRepair
                && MutualExclusionSwitchUtil.canUseFrt() && !mCaptureParameter.isEnableCut()) {
            featureMap.put(SettingCharacteristics.NOTHING_FRT_ENABLE_REQUEST, 1);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "FRT");
        }
        // A filter id of 0 or below means no filter; otherwise the id itself is sent as the mode.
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
     * Adds nothing to the parent's setup; the ISO, exposure time and lux index read in
     * processCapture come from it.
     */
    @Override
    public void initCommonMetaParameter() {
        super.initCommonMetaParameter();
    }
}
