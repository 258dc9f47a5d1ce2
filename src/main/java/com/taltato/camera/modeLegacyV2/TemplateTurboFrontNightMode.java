/*
 * Front-camera night mode on top of PhotoMode that turns on the vendor turbo night scene key and
 * hands shutter presses to a TurboNightHelper. configOutputStream or configInputStream records the
 * picture size, and configPreview starts keeping preview results that carry a valid colour
 * correction matrix. onShutterButtonClick then passes the latest such result, the main raw and YUV
 * captures and the recorded size to the helper. The helper is released in onDestroy, and its busy
 * state counts toward isCapturing.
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
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.ProductConfig;

import java.util.List;

public class TemplateTurboFrontNightMode extends PhotoMode {
    private static final String TAG = "TemplateRawHDRMode";
    private TurboNightHelper mTurboNightHelper;
    /**
     * Picture size from the latest stream setup; onShutterButtonClick reads its width and height,
     * so one of the config calls must run first.
     */
    private Size mPicture;

    public TemplateTurboFrontNightMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        Log.i(TAG, "TemplateRawHDRMode: init");
        mTurboNightHelper = new TurboNightHelper(moduleReference, moduleRequester, mOutputInterface, this);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size previewSize, Size pictureSize,
                                                           CaptureRequest.Builder builder) {
        List<OutputConfiguration> outputConfigurationList = super.configOutputStream(surfaceTexture, previewSize, pictureSize, builder);
        // The night scene key is set on the session builder here during stream setup and again on
        // the preview builder in configPreview.
        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.TURBONIGHT.ordinal());
        mPicture = pictureSize;
        return outputConfigurationList;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
        mPicture = pictureSize;
        return super.configInputStream(previewSize, pictureSize, builder);
    }

    @Override
    public void configPreview(CameraCaptureSession cameraCaptureSession, CaptureRequest.Builder builder,
                                 List<OutputConfiguration> outputStreams, SurfaceTexture surfaceTexture) {
        super.configPreview(cameraCaptureSession, builder, outputStreams, surfaceTexture);
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                // A result is kept only when its first CCM entry is a real number, so
                // mCCMPreviewResult keeps the last preview frame with usable colour data and is
                // left as it was otherwise.
                Rational[] rationals = result.get(SettingCharacteristics.QC_CCM_RATIONAL);
                if (rationals != null && rationals.length > 0 && !rationals[0].isNaN()) {
                    mCCMPreviewResult = result;
                }
            }
        });
        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.TURBONIGHT.ordinal());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTurboNightHelper.release();
    }

    @Override
    public int getSessionType() {
        // One of two session type values, chosen by the seamless switch product flag.
        if (ProductConfig.isSupportSuperNightSeamlessSwitch) {
            return 36874;
        }
        return 36880;
    }

    @Override
    public boolean isCapturing() {
        // Reports busy while either the base mode or the helper is capturing.
        return super.isCapturing() || mTurboNightHelper.isCapturing();
    }
    @Override
    public boolean onShutterButtonClick() {
        CaptureRequest.Builder captureBuilder = createCaptureRequestBuilder(
                getCameraDevice());
        int currentCameraID = mModuleRequester.getCameraId();
        boolean isHighDefinition = "on".equals(
                mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                        "pref_high_definition_key"));
        // Uses the main raw and YUV captures with the current camera id; the high definition
        // preference is read fresh on each press and passed as a flag.
        return mTurboNightHelper.onShutterButtonClick(mCCMPreviewResult,  captureBuilder,
                mMainRawImageCapture,mMainYuvImageCapture,  currentCameraID,
                isHighDefinition, 0, false, mPicture.getWidth(),mPicture.getHeight(),null,-1,false);
    }
}
