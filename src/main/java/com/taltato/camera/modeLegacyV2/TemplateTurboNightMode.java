/*
 * Rear night mode on top of PhotoMode that turns on the vendor turbo night scene key and delegates
 * the shot to a TurboNightHelper. Stream setup records the picture size and lets the helper see
 * the input stream configuration. configPreview keeps the latest preview result with a valid
 * colour correction matrix, and onShutterButtonClick uses that result to pick a master camera
 * along with its matching raw and YUV captures. onDestroy releases the helper, and isCapturing
 * also reports the helper's busy state.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Log;
import android.util.Rational;
import android.util.Size;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.ProductConfig;

import java.util.List;

public class TemplateTurboNightMode extends PhotoMode {
    private static final String TAG = "TemplateRawHDRMode";
    private TurboNightHelper mTurboNightHelper;
    /**
     * Set in configOutputStream and read on each shutter press, so stream setup must come first.
     */
    private Size mPictureSize;

    public TemplateTurboNightMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        Log.i(TAG, "TemplateRawHDRMode: init");
        mTurboNightHelper = new TurboNightHelper(moduleReference, moduleRequester, mOutputInterface, this);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size previewSize,
            Size pictureSize, CaptureRequest.Builder builder) {
        List<OutputConfiguration> outputConfigurationList = super.configOutputStream(surfaceTexture, previewSize, pictureSize, builder);
        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.TURBONIGHT.ordinal());
        mPictureSize = pictureSize;
        return outputConfigurationList;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
        // The helper is given the sizes and builder before the base class builds the input
        // configuration.
        mTurboNightHelper.configInputStream(previewSize, pictureSize, builder);
        return super.configInputStream(previewSize, pictureSize, builder);
    }

    @Override
    public void configPreview(CameraCaptureSession cameraCaptureSession, CaptureRequest.Builder builder,
            List<OutputConfiguration> outputStreams, SurfaceTexture surfaceTexture) {
        super.configPreview(cameraCaptureSession, builder, outputStreams, surfaceTexture);
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback(){
            @Override
            public void onCaptureCompleted(CameraCaptureSession session,
                    CaptureRequest request,
                    TotalCaptureResult result) {
                // Only results whose first CCM entry is a real number replace mCCMPreviewResult,
                // and that stored result later drives the choice of master camera.
                Rational[] rationals = result.get(SettingCharacteristics.QC_CCM_RATIONAL);
                if(rationals != null && rationals.length > 0 && !rationals[0].isNaN()) {
                    mCCMPreviewResult = result;
                }
            }

        });
        // Sets the night scene key on the preview builder as well, matching what
        // configOutputStream set during stream setup.
        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.TURBONIGHT.ordinal());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTurboNightHelper.release();
    }

    @Override
    public boolean isCapturing() {
        return super.isCapturing() || mTurboNightHelper.isCapturing();
    }
    @Override
    public int getSessionType() {
        if (ProductConfig.isSupportSuperNightSeamlessSwitch) {
            return 36874;
        }
        return 36880;
    }
    @Override
    public boolean onShutterButtonClick() {
        CaptureRequest.Builder captureBuilder = createCaptureRequestBuilder(
                getCameraDevice());
        // The recommended master comes from the last valid preview result; a negative value falls
        // back to the current camera id, so for example -1 with a current id of 0 gives master 0.
        int masterCameraID = SettingCharacteristics.getRecommendMasterCameraId(mCCMPreviewResult);
        int currentCameraID = mModuleReference.getSettingProxy().getCameraId();
        if (masterCameraID < 0) {
            masterCameraID = currentCameraID;
        }
        // A master that is not wide-angle uses the main raw and YUV captures, while a wide-angle
        // master uses the sub captures.
        boolean isMasterNotWide = !Utils.isWideAngleCam(masterCameraID);

        RawImageCapture rawImageCapture = isMasterNotWide ? mMainRawImageCapture : mSubRawImageCapture;
        YuvImageCapture yuvImageCapture = isMasterNotWide ? mMainYuvImageCapture : mSubYuvImageCapture;

        // Unlike the front mode, high definition is always passed as false here, and the master id
        // is passed instead of the current id.
        return mTurboNightHelper.onShutterButtonClick(mCCMPreviewResult,  captureBuilder,
                rawImageCapture,yuvImageCapture, masterCameraID,
                false, 0, false, mPictureSize.getWidth(),
                mPictureSize.getHeight(),null,-1,false);
    }
}
