package com.taltato.camera.mode;

import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import com.taltato.camera.mode.motion.MotionManager;
import com.taltato.camera.mode.motioncapture.MotionCaptureHelper;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.util.Arrays;

/**
 * Photo mode that gates shutter presses on capture, zoom and post-processing state, and builds
 * each capture's holder from the physical camera the preview recommends.
 */
public class NcfPhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {

    protected TotalCaptureResult mPreviewResult;

    protected YuvImageCapture mMainYuvImageCapture;
    protected YuvImageCapture mSubYuvImageCapture;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;

    protected final RawImageCapture mMainRawImageCapture;
    protected final RawImageCapture mSubRawImageCapture;

    private MotionCaptureHelper mMotionCaptureHelper;

    private MotionManager mMotionManager;

    @Override
    public boolean isCaptureAccessible() {
        LogUtil.i("NcfPhotoMode","NcfDebuglog ,isCaptureAccessible :"+isCapturing()+", "+isSatZooming()+", "+!NcfAlgoPostTask.isPictureAccepted()+", "+super.isCaptureAccessible());
        // Cheap local state checks run first, so a busy or zooming session is rejected before the
        // post-processing queues are asked.
        if(isCapturing() || isSatZooming() || isInSensorZooming()){
            return false;
        }
        if (mMotionManager != null && mMotionManager.isMotionPhotoOn() && !mMotionManager.isCurrentCanTakeMotionPhoto()) {
            return false;
        }

        if(!NcfAlgoPostTask.isPictureAccepted()) {
            return false;
        }

        if(!AlgoPostTask.isPictureAccepted()){
            return false;
        }
        return super.isCaptureAccessible();
    }



    /**
     * Returns true, which blocks capture, when the in-sensor zoom flag in the latest preview
     * result differs from mInSensorZoomStatus. A missing key reads as 0, meaning off. The check is
     * skipped when no in-sensor zoom ratio is configured or no preview result has arrived yet.
     */
    private boolean isInSensorZooming() {
        if (ProductConfig.sInSensorZoomRatio > 0 && mPreviewResult != null) {
            boolean isISZReady = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0)
                    == 1;
            if (mInSensorZoomStatus != isISZReady) {
                LogUtil.i("NcfPhotoMode", "isCaptureAccessible: skip capture for isz not ready capture=" + mInSensorZoomStatus + ", preview" + isISZReady);
                return true;
            }
        }
        return false;
    }

    private boolean mInSensorZoomStatus;
    private String[] mPhysicalIds;
    private volatile long mPreviewChangedTimeStamp = -1;

    @Override
    public void onPreCapture() {
        Log.i("NcfPhotoMode", "onPreCapture: ");
        boolean useDualCamera = mPhysicalIds != null && mPhysicalIds.length > 1;

        mModuleRequester.getCameraId();

        if(useDualCamera) {
            SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult);
        }

        if (mMotionCaptureHelper != null) {
            mMotionCaptureHelper.onPreCapture();
        }
        // Preview changed within the last 50 ms: drop the pre-capture cache

        if (mMotionManager != null && mMotionManager.isMotionPhotoOn()) {
            // The initial timestamp of -1 is far more than 50 ms from elapsedRealtime, so the
            // cache is kept until a preview change is recorded. Math.abs tolerates a timestamp
            // written by another thread just after the clock read.
            if(Math.abs(SystemClock.elapsedRealtime()-mPreviewChangedTimeStamp)<50){
                mMotionManager.clearPreCaptureCache();
            }
        }

        super.onPreCapture();
    }

    /**
     * A null or single-entry mPhysicalIds takes the single-camera path and always uses the main
     * streams.
     */
    protected CaptureHolder initCaptureHolder(){

        CaptureHolder holder = new CaptureHolder();
        holder.setPreviewResult(mPreviewResult);

        int physicalId;
        RawImageCapture rawImageCapture;
        YuvImageCapture yuvImageCapture;
        JpegImageCapture jpegImageCapture;

        LogUtil.d("NcfPhotoMode","initCaptureHolder mPhysicalIds:"+ Arrays.toString(mPhysicalIds));

        boolean useDualCamera = mPhysicalIds != null && mPhysicalIds.length > 1;
        if(useDualCamera) {
            int masterCameraId = SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult);
            LogUtil.d("NcfPhotoMode","initCaptureHolder masterCameraId:"+ masterCameraId);
            // A negative id means the preview result gave no recommendation, so the current
            // setting's camera is used.
            if(masterCameraId<0){
                //set master id as current
                masterCameraId = mModuleReference.getSettingProxy().getCameraId();
            }
            // Any master that is not the wide-angle camera is treated as the main camera.
            boolean isMainCamera = !Utils.isWideAngleCam(masterCameraId);

            rawImageCapture = isMainCamera ? mMainRawImageCapture :mSubRawImageCapture;
            yuvImageCapture = isMainCamera ? mMainYuvImageCapture :mSubYuvImageCapture;
            // On MTK, JPEG always comes from the main stream, whichever camera is master.
            jpegImageCapture = (ProductConfig.isMTK || isMainCamera) ? mMainJpegImageCapture : mSubJpegImageCapture;
            // Only the unused camera's streams release their free buffers. The selected streams
            // keep theirs for this capture.
            if(isMainCamera){
               //丢弃沉疴的buffer
               mSubRawImageCapture.discardFreeBuffers();
               mSubYuvImageCapture.discardFreeBuffers();

           } else {
               mMainRawImageCapture.discardFreeBuffers();
               mMainYuvImageCapture.discardFreeBuffers();
           }
           physicalId = masterCameraId;
        } else {
            physicalId = mModuleReference.getSettingProxy().getCameraId();
            rawImageCapture = mMainRawImageCapture;
            yuvImageCapture = mMainYuvImageCapture;
            jpegImageCapture = mMainJpegImageCapture;
        }
        if(mDebugMode) {
            int cameraId = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NT_CAMERA_UNIQUE_KEY, -1, true);
            // A camera unique key of 3 appends "Ukey3_". An absent key gives -1 and adds nothing.
            if(cameraId != -1){
                holder.getDescBuilder().append("Ukey"+cameraId+ "_");
            }
        }

        LogUtil.d("NcfPhotoMode","initCaptureHolder physicalId:"+ physicalId+", logicalCameraId:"+mModuleReference.getSettingProxy().getCameraId());

        holder.setRawImageCapture(rawImageCapture).setYuvImageCapture(yuvImageCapture)
                .setJpegImageCapture(jpegImageCapture)
                .setPhysicalId(physicalId)
                .setLogicalCameraId(mModuleReference.getSettingProxy().getCameraId());
        return  holder;
    }


}
