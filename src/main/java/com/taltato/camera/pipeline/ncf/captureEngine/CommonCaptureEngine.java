/*
 * Base capture engine that sends a list of camera2 capture requests as a raw burst and routes what
 * comes back into an NcfAlgoPostTask. The constructor first takes ISO, exposure time and lux index
 * from the preview result. doRawImageCapture then raises CPU scheduling by a weight summed from
 * the active features and starts the burst through the RawImageCapture. Frames go through the
 * image listener into the post task, and per-frame metadata goes through the capture callback.
 * completedListener writes a finished JPEG to the mode's storage under the capture holder's
 * session id, and updateCaptureFailed deletes the entry under that same id. When the custom raw
 * callback and image listener are set, they replace the common ones for the next burst.
 */
package com.taltato.camera.pipeline.ncf.captureEngine;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.view.Surface;

import com.taltato.camera.pipeline.boost.CpuScheduler;
import com.taltato.camera.pipeline.ncf.INcfAlgoNode;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.glcontext.glrender.CaptureCallback;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.HashMap;
import java.util.List;

public class CommonCaptureEngine {
    public static final String TAG = "CommonCaptureEngine";
    /**
     * Receives images and results from the common listeners. It is not assigned in this class, so
     * it must be set before a burst delivers images, because commonRawImageListener calls it
     * unconditionally.
     */
    public NcfAlgoPostTask ncfAlgoPostTask;

    public CaptureRequest.Builder captureBuilder;
    public Handler algoHandler;

    public NcfCaptureCommonParameter mCaptureParameter;
    /**
     * Holds ISO, exposure time and lux index read from the preview result when the engine is
     * built.
     */
    public NcfCommonMetaParameter mCommonMetaParameter;

    public Runnable mThumbnailRunnable;

    /**
     * Untyped map from request keys to values, read by boostCapture. It stays null until
     * initAdditionalFeatureMap runs, and boostCapture reads it directly, so it must be set before
     * doRawImageCapture. Any value present for a checked key must be an Integer, because it is
     * unboxed with an (int) cast.
     */
    public HashMap featureMap;

    /**
     * mCaptureParameter is assigned first because initCommonMetaParameter reads the preview result
     * through it.
     */
    public CommonCaptureEngine(NcfCaptureCommonParameter parameter) {
        this.mCaptureParameter = parameter;
        initCommonMetaParameter();
        captureBuilder = mCaptureParameter.getCaptureBuilder();
        algoHandler = mCaptureParameter.getAlgoHandler();
    }

    /**
     * The base version captures nothing and returns false. Engine classes that take a real capture
     * provide their own version.
     */
    public boolean processCapture() {
        return false;
    }

    public void updateThumbnail() {
    }

    /**
     * Passed unchanged to captureBurstEx; stays null unless a caller sets it.
     */
    public OneShotPreviewFrameListener oneShotPreviewFrameListener = null;

    /**
     * When non-null, doRawImageCapture uses this instead of commonRawImageListener.
     */
    public ImageCapture.OnImageAvailableListener customRawImageListener = null;

    /**
     * When non-null, doRawImageCapture uses this instead of commonRawCaptureCallback.
     */
    public CameraCaptureSession.CaptureCallback customRawCaptureCallback = null;

    public NcfAlgoPostTask.OnPostTaskProcessListener customCompleteListener = null;

    /**
     * Forwarded to captureBurstEx as its last argument and may stay null.
     */
    public ImageCapture.OnImageAvailableListener tunningImageListener = null;

    /**
     * Takes the next image from the reader, wraps it in an ImageBuffer and queues it on the post
     * task. A null reference is only logged, so nothing is queued for that callback.
     */
    public final ImageCapture.OnImageAvailableListener commonRawImageListener = (reader, index) -> {
        ImageReaderReference.ImageReference reference = reader.acquireNextImage();
        if (reference != null) {
            ImageBuffer imageBuffer = new ImageBuffer(reference);
            ncfAlgoPostTask.addImage(imageBuffer);
        } else {
            LogUtil.d(TAG, "warning return image is null");
        }
    };

    public final CameraCaptureSession.CaptureCallback commonRawCaptureCallback = new CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Results that arrive before ncfAlgoPostTask is set are ignored, apart from the log
            // line not being written either.
            if(ncfAlgoPostTask != null) {
                LogUtil.d(TAG,"EV:" + SettingCharacteristics.tryGet(result,CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION,0));
                // A result tagged slaver-master-result is added to the slaver list and then, like
                // every other result, to the total result list, so it is recorded in both.
                if("slaver-master-result".equals(request.getTag())){
                    ncfAlgoPostTask.addSlaverTotalCaptureResult(result);
                }
                ncfAlgoPostTask.addTotalCaptureResult(result);
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            LogUtil.e(TAG, "onCaptureFailed failure reason = "+failure.getReason());
            // The post task is cancelled first, and the boolean it returns decides whether the UI
            // is notified.
            boolean cancelResult = ncfAlgoPostTask.cancel();
            // The UI message is posted and the capture holder is marked failed only when shutter
            // type is 1 and cancel returned true. The super call below runs in every case.
            if (mCaptureParameter.getShutterType() == 1) {
                if (cancelResult) {
                    if (mCaptureParameter.getmOutputInterface() != null) {
                        mCaptureParameter.getmOutputInterface().postMessageToUi(10303, null,0,0);
                    }
                    mCaptureParameter.getExtraBuilder().build().getCaptureHolder().setCaptureFailed(true);
                }
            }
            super.onCaptureFailed(session, request, failure);
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            // On MTK builds, every finished sequence writes {0, 0} back to this request key
            // through the module requester.
            if (ProductConfig.isMTK) {
                mCaptureParameter.getmModuleRequester().set(SettingCharacteristics.NOTHING_EXPOTIME_ISO_REQUEST, new long[]{0,0},true);
            }
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
        }

        @Override
        public void updateCaptureFailed() {
            LogUtil.e(TAG, "updateCaptureFailed");
            // Removes the stored photo under the capture holder's session id, the same id
            // completedListener updates on success. This is skipped when there is no mode.
            if (mCaptureParameter.getModeImpl() != null) {
                mCaptureParameter.getModeImpl().deletePhotoFromStorage(mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getSessionId());
            }
            super.updateCaptureFailed();
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            // A single lost buffer cancels the whole post-processing task.
            ncfAlgoPostTask.cancel();
        }
    };

    /**
     * Passes the post task's outcome to the mode. A JPEG is written to storage under the current
     * session id, and a failure message goes to handleProcessFail. Both callbacks do nothing when
     * getModeImpl() is null.
     */
    public final NcfAlgoPostTask.OnPostTaskProcessListener completedListener = new NcfAlgoPostTask.OnPostTaskProcessListener() {
        @Override
        public void onPostProcessTaskCompleted(JpegData jpegData) {
            if (mCaptureParameter.getModeImpl() != null) {
                mCaptureParameter.getModeImpl().updatePhotoToStorage(mCaptureParameter.getExtraBuilder().build().getCaptureHolder().getSessionId(), jpegData);
            }
        }

        @Override
        public void onPostProcessFailed(String msg) {
            if (mCaptureParameter.getModeImpl() != null) {
                mCaptureParameter.getModeImpl().handleProcessFail(msg);
            }
        }
    };


    /**
     * Boosts the CPU before starting the burst, so the boost is in place when frames start
     * arriving, and returns whatever captureBurstEx returns. On MTK the list must hold at least
     * one request, because element 0 is read for the log. For example, with no custom callback or
     * listener set, commonRawCaptureCallback and commonRawImageListener are used, and both run on
     * algoHandler.
     */
    public boolean doRawImageCapture(List<CaptureRequest> captureList, int captureMode) {
        boostCapture();
        if (ProductConfig.isMTK) {
            LogUtil.i(TAG, "NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING = "+captureList.get(0).get(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING));
        }
        RawImageCapture rawImageCapture = mCaptureParameter.getRawImageCapture();
        CameraCaptureSession.CaptureCallback actualCaptureCallback = customRawCaptureCallback == null ? commonRawCaptureCallback : customRawCaptureCallback;
        ImageCapture.OnImageAvailableListener actualImageListener = customRawImageListener == null ? commonRawImageListener : customRawImageListener;
        return rawImageCapture.captureBurstEx(captureList,
                actualCaptureCallback,
                actualImageListener,
                oneShotPreviewFrameListener,
                algoHandler, false, captureMode, tunningImageListener);
    }

    /**
     * Called from the constructor, so the values describe the preview result at the moment the
     * engine is created, not the burst frames.
     */
    public void initCommonMetaParameter() {
        mCommonMetaParameter = new NcfCommonMetaParameter();
        mCommonMetaParameter.setIso(SettingCharacteristics.tryGet(mCaptureParameter.getPreviewResult(), CaptureResult.SENSOR_SENSITIVITY,0,true));
        mCommonMetaParameter.setExpTime(SettingCharacteristics.tryGet(mCaptureParameter.getPreviewResult(), CaptureResult.SENSOR_EXPOSURE_TIME,0L,true));
        mCommonMetaParameter.setLuxIndex(SettingCharacteristics.getLuxIndex(mCaptureParameter.getPreviewResult()));
    }

    /**
     * All four conditions must hold and are checked left to right: a wide-angle physical camera,
     * high picture size off, platform support, and the preference exactly equal to "on". The mode
     * is consulted only when the first three pass, so getModeImpl() must be non-null in that case.
     */
    public boolean isDistortionCorrectionOn() {
        return Utils.isWideAngleCam(mCaptureParameter.getPhysicalCameraId())
                && !mCaptureParameter.getHighPicSzOn()
                && ProductConfig.isSupportDistortionCorrection
                && "on".equals(mCaptureParameter.getModeImpl().getPreferenceValueForKey("pref_distortion_correction"));
    }

    /**
     * Replaces any earlier map with an empty one, so boostCapture adds nothing for feature keys
     * until entries are put into it.
     */
    public void initAdditionalFeatureMap() {
        featureMap = new HashMap();
    }

    /**
     * Returns the ordinal of EngineType.Common, so the value follows that enum's declaration
     * order.
     */
    public int getEngineType() {
        return INcfAlgoNode.EngineType.Common.ordinal();
    }

    /**
     * Sums a weight for each active feature and hands the total to CpuScheduler under the name
     * ncf_process. A map feature counts only when its key is present and equals 1, or HIGH_QUALITY
     * for noise reduction. Example: super night, RAW HDR, and portrait with bokeh level 2 and
     * bokeh HDR off gives 4500 + 1500 + 1000 + 900 = 7900. With nothing active, the scheduler is
     * still called, with 0.
     */
    public void boostCapture() {
        int schedboostValue = 0;
        //低照night
        if (mCaptureParameter.getNightDetectScene() >= SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal()) {
            schedboostValue += 4500;
        }
        //RAWHDR
        if (featureMap.get(SettingCharacteristics.NT_RAW_HDR_ENABLE) != null) {
            if ((int) featureMap.get(SettingCharacteristics.NT_RAW_HDR_ENABLE) == 1) {
                schedboostValue += 1500;
            }
        }
        //PORTRAIT
        if (featureMap.get(SettingCharacteristics.NOTHING_PORTRAIT_ENABLE_REQUEST) != null) {
            if ((int) featureMap.get(SettingCharacteristics.NOTHING_PORTRAIT_ENABLE_REQUEST) == 1) {
                // Portrait with a bokeh level above zero adds 800 with bokeh HDR or 1000 without
                // it, plus 900, for 1700 or 1900 in total. Portrait at bokeh level 0 adds only
                // 600.
                if (mCaptureParameter.getBokehLevel() > 0) {
                    if (mCaptureParameter.getBokehHdr()) {
                        schedboostValue += 800;
                    } else {
                        schedboostValue += 1000;
                    }
                    schedboostValue += 900;//mf after portrait
                } else {
                    schedboostValue += 600;//ai_skin mf
                }
            }
        }
        //LDC
        if (featureMap.get(SettingCharacteristics.NOTHING_LDC_ENABLE_REQUEST) != null) {
            if ((int) featureMap.get(SettingCharacteristics.NOTHING_LDC_ENABLE_REQUEST) == 1) {
                schedboostValue += 200;
            }
        }
        //NOTHING_DEPURPLE
        if (featureMap.get(SettingCharacteristics.NOTHING_DEPURPLE_ENABLE_REQUEST) != null) {
            if ((int) featureMap.get(SettingCharacteristics.NOTHING_DEPURPLE_ENABLE_REQUEST) == 1) {
                schedboostValue += 150;
            }
        }
        //NOTHING_BEAUTY
        if (featureMap.get(SettingCharacteristics.NOTHING_BEAUTY_ENABLE_REQUEST) != null) {
            if ((int) featureMap.get(SettingCharacteristics.NOTHING_BEAUTY_ENABLE_REQUEST) == 1) {
                schedboostValue += 550;
            }
        }
        //NOTHING_FRT
        if (featureMap.get(SettingCharacteristics.NOTHING_FRT_ENABLE_REQUEST) != null) {
            if ((int) featureMap.get(SettingCharacteristics.NOTHING_FRT_ENABLE_REQUEST) == 1) {
                schedboostValue += 350;
            }
        }
        //NOTHING_FILTER
        if (featureMap.get(SettingCharacteristics.NOTHING_FILTER_ENABLE_REQUEST) != null) {
            if ((int) featureMap.get(SettingCharacteristics.NOTHING_FILTER_ENABLE_REQUEST) == 1) {
                schedboostValue += 150;
            }
        }
        //NOTHING_WATERMARK
        if (featureMap.get(SettingCharacteristics.NOTHING_WATERMARK_ENABLE_REQUEST) != null) {
            if ((int) featureMap.get(SettingCharacteristics.NOTHING_WATERMARK_ENABLE_REQUEST) == 1) {
                schedboostValue += 150;
            }
        }
        //ultrahdr
        if (mCaptureParameter.isUltraHdrOn()) {
            schedboostValue += 350;
        }

        // Only HIGH_QUALITY noise reduction adds weight; every other mode adds nothing.
        if (featureMap.get(CaptureRequest.NOISE_REDUCTION_MODE) != null) {
            if ((int) featureMap.get(CaptureRequest.NOISE_REDUCTION_MODE) == CameraMetadata.NOISE_REDUCTION_MODE_HIGH_QUALITY) {
                schedboostValue += 1000;//high quality SNR
            }
        }

        if (featureMap.get(SettingCharacteristics.NT_SR_ENABLE) != null) {
            if ((int) featureMap.get(SettingCharacteristics.NT_SR_ENABLE) == 1) {
                schedboostValue += 1500;//SR
            }
        }

        if (featureMap.get(SettingCharacteristics.NT_YUV_HDR_CAPTURE) != null) {
            if ((int) featureMap.get(SettingCharacteristics.NT_YUV_HDR_CAPTURE) == 1) {
                schedboostValue += 2700;//yuvhdr
            }
        }

        LogUtil.i(TAG, "boostTime :" + schedboostValue);
        CpuScheduler.executeSched("ncf_process", schedboostValue);
    }

    /**
     * Takes effect on the next doRawImageCapture; passing null brings back
     * commonRawCaptureCallback.
     */
    public void setCustomRawCaptureCallback(CameraCaptureSession.CaptureCallback callback) {
        this.customRawCaptureCallback = callback;
    }

    /**
     * Takes effect on the next doRawImageCapture; passing null brings back commonRawImageListener.
     */
    public void setCustomRawImageListener(ImageCapture.OnImageAvailableListener listener) {
        this.customRawImageListener = listener;
    }

    public void setTunningImageListener(ImageCapture.OnImageAvailableListener tunningImageListener){
        this.tunningImageListener = tunningImageListener;
    }

    public void setCustomCompleteListener(NcfAlgoPostTask.OnPostTaskProcessListener processListener) {
        this.customCompleteListener = processListener;
    }


}
