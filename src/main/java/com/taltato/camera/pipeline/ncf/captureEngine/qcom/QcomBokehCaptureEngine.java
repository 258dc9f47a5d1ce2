/*
 * Builds a bokeh capture on a use case with a main RAW stream and a sub YUV reader. processCapture
 * reads the master frame count from the preview result and builds that many ZSL requests; only the
 * last one targets the sub reader and is tagged. For HDR it appends two non-ZSL requests at fixed
 * lower compensation. It then checks CaptureFilter, creates an NcfAlgoPostTask with an
 * NcfQcomBokehNode, attaches the feature map, posts the thumbnail and submits through
 * doRawImageCapture. Sub-reader images come back through slaveImageListener into that same post
 * task, so the task must exist before submission. Every step mutates the shared captureBuilder in
 * sequence, so the order of target and tag changes matters.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.qcom;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.camera.mode.usecase.MainRawSubYuvImageCapture;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.ncf.BeautyParams;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.INcfAlgoNode;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.PortraitParams;
import com.taltato.camera.pipeline.ncf.qcom.NcfQcomBokehNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class QcomBokehCaptureEngine extends QcomCommonCaptureEngine {
    private static final String TAG = "QcomBokehCaptureEngine";
    private static final int MAX_MMF_REQUEST_IMAGE_NUM = 8;
    private MainRawSubYuvImageCapture mainRawSubYuvImageCapture = null;

    /**
     * mainRawSubYuvImageCapture may be null, in which case doRawImageCapture returns false.
     * mThumbnailRunnable may be null, and then no thumbnail is posted.
     */
    public QcomBokehCaptureEngine(NcfCaptureCommonParameter ncfCaptureParameter,
                                  NcfAlgoPostTask.OnPostTaskProcessListener customCompleteListener,
                                  MainRawSubYuvImageCapture mainRawSubYuvImageCapture,
                                  Runnable mThumbnailRunnable){
        super(ncfCaptureParameter);
        this.customCompleteListener = customCompleteListener;
        this.mainRawSubYuvImageCapture = mainRawSubYuvImageCapture;
        this.mThumbnailRunnable = mThumbnailRunnable;
    }

    @Override
    public boolean processCapture() {
        LogUtil.i(TAG,"E");
        CaptureHolder captureHolder = mCaptureParameter.getExtraBuilder().build().getCaptureHolder();
        List<CaptureRequest> requestList = new ArrayList<>();
        // read the master frame count from the preview result, fall back to the maximum
        int masterRequestImageNum = 0;
        try{
            // A missing key or a null result makes the unboxing throw, which the catch turns into
            // 8 frames. A reported 0 adds no master frames.
            masterRequestImageNum = mCaptureParameter.getPreviewResult().get(SettingCharacteristics.NT_RAW_MMF_NUM_RESULT);
            LogUtil.i(TAG,"NT_RAW_MMF_NUM_RESULT:"+masterRequestImageNum);
        }catch (Exception e) {
            LogUtil.e(TAG,"Exception e : " +e);
            masterRequestImageNum = MAX_MMF_REQUEST_IMAGE_NUM;
        }

        // step1. build basic capture request
        SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, true);
        SettingCharacteristics.setNoiseReduction(captureBuilder, false);
        mainRawSubYuvImageCapture.configCaptureRequestBuilder(captureBuilder);
        captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mCaptureParameter.getEvValue());
        // The sub surface is removed first so that only the final master request gets it. For
        // example, with 4 frames, requests 0 to 2 target the main streams only, and request 3 adds
        // the sub surface and the tag.
        captureBuilder.removeTarget(mainRawSubYuvImageCapture.getSubImageReader().getSurface());
        for (int i = 0; i < masterRequestImageNum; i++) {
            if (i == masterRequestImageNum - 1) {
                captureBuilder.addTarget(mainRawSubYuvImageCapture.getSubImageReader().getSurface());
                captureBuilder.setTag("slaver-master-result");
            }
            requestList.add(captureBuilder.build());
        }
        // The tag is cleared so that later requests built from the builder are not tagged. The sub
        // target added in the last iteration is still present.
        captureBuilder.setTag(null);

        // step2. if HDR, adjust the ev.
        if(mCaptureParameter.getBokehHdr()) {
            // The sub target is removed here because the last loop iteration left it on the
            // builder. This keeps it off both HDR requests.
            captureBuilder.removeTarget(mainRawSubYuvImageCapture.getSubImageReader().getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -24);
            requestList.add(captureBuilder.build());
            captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -9);
            requestList.add(captureBuilder.build());
        }

        // step3. do capture request.
        if (!CaptureFilter.getInstance().canTake(requestList.size())) {
            return false;
        }

        ncfAlgoPostTask = NcfAlgoPostTask.Factory.createAlgoPostTask(requestList.size(),1,false, captureHolder.getSessionId());
        ncfAlgoPostTask.setExtra(mCaptureParameter.getExtraBuilder().build());
        // customCompleteListener is passed as is, with no fallback listener.
        ncfAlgoPostTask.setCompletedListener(customCompleteListener);
        ncfAlgoPostTask.setAlgoNode(new NcfQcomBokehNode(mCaptureParameter));
        // The map is rebuilt before it is attached, so the holder never gets a previous capture's
        // entries.
        initAdditionalFeatureMap();
        // step4. update feature map.
        captureHolder.setFeatureMap(featureMap);

        // step5. update thumbnail.
        updateThumbnail();

        LogUtil.i(TAG,"X");
        return doRawImageCapture(requestList,mCaptureParameter.getShutterType());
    }

    @Override
    public void initAdditionalFeatureMap(){
        featureMap = new HashMap<>();
        // Beauty keys are added only for a positive level. The arrays are copied, so BeautyParams
        // never holds BeautyShotUtil's static arrays.
        if (mCaptureParameter.getBeautyLevel() > 0) {
            //add beauty
            int[] levels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            int[] beautyKey = Arrays.copyOf(BeautyShotUtil.beautyKey, BeautyShotUtil.beautyKey.length);
            BeautyParams beautyParams = new BeautyParams(beautyKey,levels);
            byte[] beautyParamsBinaryResult = beautyParams.toByteArray();
            featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_ENABLE_REQUEST,1);
            featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_PARAMS_REQUEST,beautyParamsBinaryResult);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "BU:" + mCaptureParameter.getBeautyLevel());
        } else {
            LogUtil.i(TAG, "bokeh hdr scene, temporarily disable beauty");
        }
        if(mCaptureParameter.getFilterId()>0) {
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_ENABLE_REQUEST,1);
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_MODE_REQUEST,mCaptureParameter.getFilterId());
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "Filter:" + mCaptureParameter.getFilterId());
        }
        //add bokeh
        int bokehLevel = mCaptureParameter.getBokehLevel();
        int threshold = mCaptureParameter.getShineThreshold();
        int shineLevel = mCaptureParameter.getShineLevel();
        PortraitParams params = new PortraitParams(bokehLevel,threshold,shineLevel);
        byte[] portraitParamsBinaryResult = params.toByteArray();
        featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_ENABLE_REQUEST,1);
        featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_PARAMS_REQUEST,portraitParamsBinaryResult);
        LogUtil.d(TAG,"bokeh param " + params);
        mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "DBK:" + mCaptureParameter.getBokehLevel());

        // if HDR, below key
        if (mCaptureParameter.getBokehHdr()) {
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "HDR");
            featureMap.put(SettingCharacteristics.NT_YUV_HDR_CAPTURE,1);
        }else{
            featureMap.put(SettingCharacteristics.NT_YUV_HDR_CAPTURE,0);
        }
        if(mCaptureParameter.getWaterMarkStatus()){
            featureMap.put(SettingCharacteristics.NOTHING_WATERMARK_ENABLE_REQUEST,1);
        }
    }

    /**
     * Initializes offlineHandler with the picture size and the MMF params. If the frame count is
     * below 1, it releases the handler and adds nothing. Otherwise it appends params[10] requests,
     * each carrying the frame count, its own frame index and the tuning index. For example, a
     * count of 3 uses params[12] to params[14]. Afterwards the hint keys and tag are cleared so
     * the builder can be reused.
     */
    private void configMfnrRequest(OfflineHandler offlineHandler, List<CaptureRequest> requestList, boolean addSlaverMasterResult) {
        long[] params = OfflinePostProc.buildMMFParams(mCommonMetaParameter.getIso(), mCommonMetaParameter.getExpTime(),mCaptureParameter.getPhysicalCameraId(), false);
        offlineHandler.initialize(32,
                mainRawSubYuvImageCapture.getPictureSize().getWidth(),
                mainRawSubYuvImageCapture.getPictureSize().getHeight(),
                ImageFormat.YUV_420_888,
                mainRawSubYuvImageCapture.getPictureSize().getWidth(),
                mainRawSubYuvImageCapture.getPictureSize().getHeight(),
                6,
                params);
        // params[10]: frame count, params[11]: tuning index, params[12..]: frame indices
        if (params[10] < 1) {
            offlineHandler.release();
            return;
        }

        SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, true);
        SettingCharacteristics.setNoiseReduction(captureBuilder, false);
        mainRawSubYuvImageCapture.configCaptureRequestBuilderWithTuningImage(captureBuilder);
        captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, 1);
        captureBuilder.set(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0);
        captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mCaptureParameter.getEvValue());

        // Without offline multi-tuning, the tuning target is removed here and re-added only for
        // frame 0. With it, every frame keeps the targets set by
        // configCaptureRequestBuilderWithTuningImage.
        if (!ProductConfig.isOfflineSupportMultiTuning) {
            captureBuilder.removeTarget(mainRawSubYuvImageCapture.getTuningImageSurface());
        }
        // The sub surface is dropped so that only the tagged frame can target it.
        captureBuilder.removeTarget(mainRawSubYuvImageCapture.getSubImageReader().getSurface());
        for (int i = 0; i < params[10]; i++) {
            if (i == 0) {
                if (!ProductConfig.isOfflineSupportMultiTuning) {
                    captureBuilder.addTarget(mainRawSubYuvImageCapture.getTuningImageSurface());
                }
            } else {
                if (!ProductConfig.isOfflineSupportMultiTuning) {
                    captureBuilder.removeTarget(mainRawSubYuvImageCapture.getTuningImageSurface());
                }
            }
            // With addSlaverMasterResult the last frame also targets the sub reader and gets
            // the tag; in a single-frame burst that is frame 0.
            if (i == params[10]-1 && addSlaverMasterResult) {
                captureBuilder.addTarget(mainRawSubYuvImageCapture.getSubImageReader().getSurface());
                captureBuilder.setTag("slaver-master-result");
            }
            captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, (int) params[10]);
            captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, (int) params[12 + i]);
            captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, params[11]);
            requestList.add(captureBuilder.build());
        }

        // The hint keys are reset to null so later requests built from the shared builder do not
        // carry them.
        captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, null);
        captureBuilder.set(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, null);
        captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, null);
        captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, null);
        captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, null);
        captureBuilder.setTag(null);
    }

    /**
     * Takes the next image from the sub reader and returns quietly if none is available. Otherwise
     * it hands the image to the post task created in processCapture, so images must not arrive
     * before that task is set.
     */
    ImageCapture.OnImageAvailableListener slaveImageListener = (imageReader, orientation) -> {
        ImageReaderReference.ImageReference imageRef = imageReader.acquireNextImage();
        if (imageRef == null) {
            return;
        }
        ncfAlgoPostTask.addSlaverImage(new ImageBuffer(imageRef));
    };

    @Override
    public boolean doRawImageCapture(List<CaptureRequest> requestList, int shutterType) {
        // boostCapture runs before the burst is submitted. Main, sub and tuning images go to their
        // own listeners, and results go to commonRawCaptureCallback.
        if (mainRawSubYuvImageCapture != null) {
            boostCapture();
            return mainRawSubYuvImageCapture.captureBurstEx(requestList, commonRawCaptureCallback,commonRawImageListener, slaveImageListener,
                    tunningImageListener,null,mCaptureParameter.getAlgoHandler());
        }
        return false;
    }

    @Override
    public void updateThumbnail(){
        // With no runnable, the thumbnail step is skipped.
        if(mThumbnailRunnable!=null){
            ThumbnailUpdateManager.getInstance().postRunnableForThumbnail(mThumbnailRunnable);
        }
    }

    @Override
    public int getEngineType() {
        // The engine type is reported as the ordinal of NcfBokeh in INcfAlgoNode.EngineType.
        return INcfAlgoNode.EngineType.NcfBokeh.ordinal();
    }
}
