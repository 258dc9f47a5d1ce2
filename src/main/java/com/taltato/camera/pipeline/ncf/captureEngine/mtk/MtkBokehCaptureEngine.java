/*
 * Builds and submits a bokeh still capture on an MTK pipeline that delivers a main RAW stream plus
 * a sub YUV stream. processCapture fills one request list: first the multi-frame noise reduction
 * frames from configMfnrRequest, then, in bokeh HDR, two more frames with fixed exposure
 * compensation. All requests come from one shared captureBuilder that is changed step by step, so
 * each block removes the targets and keys it does not want carried into later requests. Once the
 * capture filter accepts the frame count, an NcfAlgoPostTask sized to that count is set up with
 * the offline handler and the bokeh node, and the image listeners feed it as frames arrive.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.mtk;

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
import com.taltato.camera.pipeline.ncf.mtk.NcfBokehNode;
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

public class MtkBokehCaptureEngine extends MtkCommonCaptureEngine {

    /**
     * Supplies the picture size and the sub and tuning surfaces that the requests here add and
     * remove, and is the object doRawImageCapture submits the burst through.
     */
    private MainRawSubYuvImageCapture mainRawSubYuvImageCapture;

    private static final String TAG = "NcfBokehCaptureEngine";

    /**
     * Passes null as the MTK parameter to the base class, and stores the completion listener and
     * thumbnail runnable in inherited fields that processCapture and updateThumbnail use later.
     */
    public MtkBokehCaptureEngine(NcfCaptureCommonParameter commonParameter, NcfAlgoPostTask.OnPostTaskProcessListener customCompleteListener, MainRawSubYuvImageCapture mainRawSubYuvImageCapture,Runnable mThumbnailRunnable) {
        super(commonParameter,null);
        this.customCompleteListener = customCompleteListener;
        this.mainRawSubYuvImageCapture = mainRawSubYuvImageCapture;
        this.mThumbnailRunnable = mThumbnailRunnable;
    }


    /**
     * Receives sub-camera YUV frames and relies on processCapture having created ncfAlgoPostTask
     * before the burst starts; the callback does nothing when no image can be acquired.
     */
    ImageCapture.OnImageAvailableListener slaveImageListener = (ImageReaderReference readerReference, int keyCode) -> {
        ImageReaderReference.ImageReference imageReference = readerReference.acquireNextImage();
        if (imageReference == null)
            return;
        ncfAlgoPostTask.addSlaverImage(new ImageBuffer(imageReference));
    };




    @Override
    public boolean processCapture() {
        mainRawSubYuvImageCapture.configCaptureRequestBuilderWithTuningImage(captureBuilder);

        // The holder gives the session id for the post task and later receives the feature map;
        // the debug description is appended only in debug mode.
        CaptureHolder captureHolder  = (mCaptureParameter.getExtraBuilder().build().getCaptureHolder());
        if(mCaptureParameter.isDebugMode()) {
            captureHolder.getDescBuilder().append("Bokeh");
            captureHolder.getDescBuilder().append(mCaptureParameter.getCommonDebugDesc());
            captureHolder.getDescBuilder().append("_NCF");
        }


        // custom tuning hint at 2x zoom
        if(mCaptureParameter.getZoomRatio() == 2.0F) {
            SettingCharacteristics.trySetHintForCustomTuning(captureBuilder,SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                    28);
        }

        // One handler per capture: configMfnrRequest initializes it, it is released here when the
        // capture filter refuses, and otherwise it is handed to the post task.
        OfflineHandler handler = new OfflineHandler();

        List<CaptureRequest> captureRequestList = new ArrayList<>();

        // Passing true makes the last MFNR frame also target the sub YUV surface, so one burst
        // yields both main and sub images.
        configMfnrRequest(handler, captureRequestList,true);

        // configMfnrRequest leaves the sub surface on the builder, and with a single frame also
        // the tuning surface, so they are removed here and the HDR frames target neither.
        if (mCaptureParameter.getBokehHdr()) {
            if(!ProductConfig.isOfflineSupportMultiTuning) {
                captureBuilder.removeTarget(mainRawSubYuvImageCapture.getTuningImageSurface());
            }
            captureBuilder.removeTarget(mainRawSubYuvImageCapture.getSubImageReader().getSurface());
            // ZSL, which configMfnrRequest turned on, is switched off and AE is locked for the HDR
            // frames.
            captureBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            captureBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);

            // Two frames follow the MFNR frames, built from the same builder with compensation -24
            // and then -9; with 3 MFNR frames the list ends up holding 5 requests.
            captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -24);
            captureRequestList.add(captureBuilder.build());

            captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -9);
            captureRequestList.add(captureBuilder.build());

        }

        // The filter is given the total count of MFNR plus HDR frames; when it refuses, nothing is
        // submitted and the handler is released here because no post task holds it yet.
        if (!CaptureFilter.getInstance().canTake(captureRequestList.size())) {

            handler.release();

            return false;
        }

        // Sized by the same request count the filter checked; with multi-tuning the tuning count
        // matches it too, since in that mode no frame has the tuning surface removed.
        ncfAlgoPostTask = NcfAlgoPostTask.Factory.createAlgoPostTask(captureRequestList.size(), 1, true,captureHolder.getSessionId());
        if(ProductConfig.isOfflineSupportMultiTuning) {
            ncfAlgoPostTask.setTuningCount(captureRequestList.size());
        }

        ncfAlgoPostTask.setExtra(mCaptureParameter.getExtraBuilder().build());
        ncfAlgoPostTask.setOfflineHandler(handler);
        ncfAlgoPostTask.setCompletedListener(customCompleteListener);
        ncfAlgoPostTask.setAlgoNode(new NcfBokehNode(mCaptureParameter));

        // combine with additional feature
        initAdditionalFeatureMap();

        // initAdditionalFeatureMap replaces featureMap with a new map, so it must run before the
        // map is attached to the holder.
        captureHolder.setFeatureMap(featureMap);

        updateThumbnail();


        // The result is the submit result, which is also false when no MainRawSubYuvImageCapture
        // was given.
        return doRawImageCapture(captureRequestList, mCaptureParameter.getShutterType());
    }



    @Override
    public void initAdditionalFeatureMap() {
        // A new map on each call, so no feature carries over from an earlier capture.
        featureMap = new HashMap<>();

        if(mCaptureParameter.getBeautyLevel() > 0) {
            // Copies the static level and key arrays so the BeautyParams instance gets its own
            // arrays, not the shared ones.
            int [] copyLevels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            int [] copyBeautyKeys = Arrays.copyOf(BeautyShotUtil.beautyKey, BeautyShotUtil.beautyKey.length);

            BeautyParams beautyParams = new BeautyParams(copyBeautyKeys,copyLevels);
            byte[] beautibytes = beautyParams.toByteArray();

            featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_ENABLE_REQUEST, 1);
            featureMap.put(SettingCharacteristics.NOTHING_BEAUTY_PARAMS_REQUEST, beautibytes);

            //add exif
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "BU:" + mCaptureParameter.getBeautyLevel());
        }else{
            LogUtil.i(TAG,"bokeh hdr scene, temporarily disable beauty");
        }

        if(mCaptureParameter.getFilterId() > 0 ) {
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_ENABLE_REQUEST,1);
            featureMap.put(SettingCharacteristics.NOTHING_FILTER_MODE_REQUEST,mCaptureParameter.getFilterId());

            //add exif
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "Filter:" + mCaptureParameter.getFilterId());
        }
        // follow the in-sensor zoom status of the preview result
        int inSensorZoomCaptureModeStatus = SettingCharacteristics.tryGet(mCaptureParameter.getPreviewResult(), SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0);
        // The preview value is read with default 0, so a missing key means off; only exactly 1
        // turns it on, and then the flag is set on the builder and also put into featureMap
        // further down.
        boolean inSensorZoomStatus = (1 == inSensorZoomCaptureModeStatus);
        LogUtil.d(TAG,"inSensorZoomStatus:  "+inSensorZoomStatus);
        if (inSensorZoomStatus) {
            SettingCharacteristics.trySet(captureBuilder, SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, 1);
        }

        // Portrait bokeh is enabled on every capture, unlike beauty and filter, which need a
        // positive level or id.
        PortraitParams param = new PortraitParams(mCaptureParameter.getBokehLevel(), mCaptureParameter.getShineThreshold(), mCaptureParameter.getShineLevel());

        byte[] portraitbytes = param.toByteArray();

        featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_ENABLE_REQUEST, 1);
        featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_PARAMS_REQUEST, portraitbytes);

        LogUtil.d(TAG, "bokeh param " + param);

        //add exif
        mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "DBK:" + mCaptureParameter.getBokehLevel());
        mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "FR:" + mCaptureParameter.getFaceHeight());

        // The HDR flag is always written, as 1 or 0, matching whether processCapture appended the
        // two exposure-compensated frames.
        if (mCaptureParameter.getBokehHdr()) {
            //add exif
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "HDR");
            featureMap.put(SettingCharacteristics.NT_YUV_HDR_CAPTURE, 1);
        } else {
            featureMap.put(SettingCharacteristics.NT_YUV_HDR_CAPTURE, 0);
        }

        if(mCaptureParameter.getWaterMarkStatus())/*WaterMark*/ {
            featureMap.put(SettingCharacteristics.NOTHING_WATERMARK_ENABLE_REQUEST, 1);
        }

        // FRT uses >= while the custom tuning hint in processCapture uses ==; at zoom 2.5 FRT is
        // enabled but that hint is not set.
        if(mCaptureParameter.getZoomRatio() >= 2.0F) {
            // add FRT
            featureMap.put(SettingCharacteristics.NOTHING_FRT_ENABLE_REQUEST,1);
            mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getMakerNote().put("PROC", "FRT");
        }
        if (inSensorZoomStatus) {
            featureMap.put(SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, 1);
        }
    }


    /**
     * Appends the multi-frame noise reduction frames to captureRequestList; the frame count,
     * per-frame indices and tuning index all come from the array OfflinePostProc.buildMMFParams
     * returns for the ISO, exposure time and physical camera id.
     */
    private void configMfnrRequest(OfflineHandler handler, List<CaptureRequest> captureRequestList, boolean addSubTarget) {

        /*
         * params[10]: frame count
         * params[11]: frame tuning index
         * params[12 + i]: frame index of frame i
         */

        long [] params = OfflinePostProc.buildMMFParams(
                mCommonMetaParameter.getIso(),
                mCommonMetaParameter.getExpTime(),
                mCaptureParameter.getPhysicalCameraId(),
                false);

        // The handler takes RAW_SENSOR input and YUV_420_888 output, both at the picture size,
        // along with the same params array.
        handler.initialize(
                ImageFormat.RAW_SENSOR,
                mainRawSubYuvImageCapture.getPictureSize().getWidth(),
                mainRawSubYuvImageCapture.getPictureSize().getHeight(),
                ImageFormat.YUV_420_888,
                mainRawSubYuvImageCapture.getPictureSize().getWidth(),
                mainRawSubYuvImageCapture.getPictureSize().getHeight(),
                6,
                params);

        // no frames to capture: release the handler and add no requests
        if (params[10] < 1) {
            handler.release();
            return;
        }

        // ZSL on and noise reduction off for every MFNR frame; neither is reset at the end, so
        // both stay on the builder after this method returns.
        SettingCharacteristics.trySet(captureBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, true);

        // force turn-off the NR
        SettingCharacteristics.setNoiseReduction(captureBuilder,false);

        mainRawSubYuvImageCapture.configCaptureRequestBuilderWithTuningImage(captureBuilder);

        captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, 1);
        captureBuilder.set(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0);
        captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mCaptureParameter.getEvValue());

        // Both surfaces are removed first so that the loop alone decides which frames target them.
        if(!ProductConfig.isOfflineSupportMultiTuning) {
            captureBuilder.removeTarget(mainRawSubYuvImageCapture.getTuningImageSurface());
        }
        captureBuilder.removeTarget(mainRawSubYuvImageCapture.getSubImageReader().getSurface());
        for (int i = 0; i < params[10]; i++) {

            // Without multi-tuning only frame 0 keeps the tuning surface: with 3 frames, i = 0
            // adds it and i = 1 and i = 2 remove it, so only one of the three requests targets it.
            if(i == 0){
                if(!ProductConfig.isOfflineSupportMultiTuning) {
                    captureBuilder.addTarget(mainRawSubYuvImageCapture.getTuningImageSurface());
                }
            } else {  //avoid request duplicate post tuning surface
                if(!ProductConfig.isOfflineSupportMultiTuning) {
                    captureBuilder.removeTarget(mainRawSubYuvImageCapture.getTuningImageSurface());
                }
            }

            // The sub target and tag go on the last frame only. For example, with 4 frames only
            // i = 3 gets them; with a single frame, frame 0 does.
            if ((i == params[10] - 1) && addSubTarget) {
                captureBuilder.addTarget(mainRawSubYuvImageCapture.getSubImageReader().getSurface());
                captureBuilder.setTag("slaver-master-result");
            }

            // Each frame carries the total count, its own index from params[12 + i] and the shared
            // tuning index params[11]; with 3 frames the indices are params[12], params[13] and
            // params[14].
            captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, (int) params[10]);
            captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, (int) params[12 + i]);
            captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, params[11]);
            captureRequestList.add(captureBuilder.build());
        }


        // Clears the per-frame vendor keys and the tag so later requests built from the shared
        // builder, such as the HDR frames, do not inherit them; targets, ZSL, noise reduction and
        // exposure compensation stay as they were set.
        captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, null);
        captureBuilder.set(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, null);
        captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, null);
        captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, null);
        captureBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, null);

        captureBuilder.setTag(null);
    }

    @Override
    public int getEngineType() {
        // Identifies this engine by the ordinal of NcfBokeh.
        return INcfAlgoNode.EngineType.NcfBokeh.ordinal();
    }




    @Override
    public boolean doRawImageCapture(List<CaptureRequest> requests, int shutterType) {
        // Sub YUV frames go to slaveImageListener and tuning frames to the inherited
        // tunningImageListener; when no capture use case was supplied, nothing is submitted and
        // false is returned.
        if(mainRawSubYuvImageCapture != null) {
            boostCapture();
            return mainRawSubYuvImageCapture.captureBurstEx(requests, commonRawCaptureCallback, commonRawImageListener,slaveImageListener, tunningImageListener, null,mCaptureParameter.getAlgoHandler());
        }
        return false;
    }

    @Override
    public void updateThumbnail() {
        // Posts nothing when the constructor was given no runnable.
        if(mThumbnailRunnable != null) {
            ThumbnailUpdateManager.getInstance().postRunnableForThumbnail(mThumbnailRunnable);
        }
    }


}
