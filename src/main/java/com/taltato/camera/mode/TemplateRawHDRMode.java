/*
 * Builds on PhotoMode and hands each shutter press to a RawHDRSTHelper created with this mode's
 * references and output interface. The preview callback keeps the latest preview result that
 * carries a valid colour-correction matrix. On each shutter press, that stored result picks the
 * camera id, the raw capture stream, the IR value and the exposure percentages passed to the
 * helper. Input-stream setup goes to the helper before the parent, and busy state combines parent
 * and helper.
 */
package com.taltato.camera.mode;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.util.Log;
import android.util.Rational;
import android.util.Size;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;

import java.util.List;

public class TemplateRawHDRMode extends PhotoMode {
    private static final String TAG = "TemplateRawHDRMode";

    /**
     * Picture size taken from the last configOutputStream call; nothing else in this class writes
     * it.
     */
    private Size mPicture;

    /**
     * Created once in the constructor and released in onDestroy after the parent has been torn
     * down.
     */
    private RawHDRSTHelper mRawHDRHelper;

    public TemplateRawHDRMode(int cameraId, IModuleReference reference, IModuleRequester requester) {
        super(cameraId, reference, requester);
        Log.i(TAG, "TemplateRawHDRMode: init");

        mRawHDRHelper = new RawHDRSTHelper(reference, requester, mOutputInterface, this);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture,
            Size preview, Size picture, CaptureRequest.Builder previewBuilder) {
        List<OutputConfiguration> configurations = super.configOutputStream(
            surfaceTexture, preview, picture, previewBuilder);

        mPicture = picture;
        Log.i(TAG, "configOutputStream: pictureSize = " + picture);

        return configurations;
    }

    @Override
    public InputConfiguration configInputStream(Size reprocessSize, Size pictureSize,
            CaptureRequest.Builder previewBuilder) {
        // The helper sees the sizes first, but only the parent's InputConfiguration is returned to
        // the caller.
        mRawHDRHelper.configInputStream(reprocessSize, pictureSize, previewBuilder);
        return super.configInputStream(reprocessSize, pictureSize, previewBuilder);
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder previewBuilder,
            List<OutputConfiguration> outputConfigurations, SurfaceTexture surfaceTexture) {
        super.configPreview(session, previewBuilder, outputConfigurations, surfaceTexture);
        // A result replaces mCCMPreviewResult only if its first CCM rational exists and is not
        // NaN. Results without a usable matrix leave the previous one in place for the shutter
        // path.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session,
                    CaptureRequest request,
                    TotalCaptureResult result) {
                Rational[] ccmValue = result.get(SettingCharacteristics.QC_CCM_RATIONAL);
                if (ccmValue != null && ccmValue.length > 0 && !ccmValue[0].isNaN()) {
                    TemplateRawHDRMode.this.mCCMPreviewResult = result;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRawHDRHelper.release();
    }

    @Override
    public boolean isCapturing() {
        // The mode reports busy while either the parent or the helper still has a capture in
        // flight.
        return super.isCapturing() || mRawHDRHelper.isCapturing();
    }

    @Override
    public boolean onShutterButtonClick() {
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());

        // A negative recommended id falls back to the current id; for example, -1 with current id
        // 0 gives inputStreamId 0.
        int remoteId = SettingCharacteristics.getRecommendMasterCameraId(mCCMPreviewResult);
        int currentId = mModuleReference.getSettingProxy().getCameraId();
        int inputStreamId = remoteId < 0 ? currentId : remoteId;

        final RawImageCapture rawImageCapture;
        // Any id that is not a wide-angle camera uses the main raw stream; a wide-angle id uses
        // the sub raw stream.
        if (!Utils.isWideAngleCam(inputStreamId)) {
            rawImageCapture = mMainRawImageCapture;
        } else {
            rawImageCapture = mSubRawImageCapture;
        }
        // IR is read from the same stored preview result that chose the camera, so both describe
        // one frame.
        float finalIR = SettingCharacteristics.getIR(mCCMPreviewResult);

        SettingCharacteristics.getLuxIndex(mCCMPreviewResult);

        final float[] expPercent;
        expPercent = mHdrDetectionHelper.getExpPercent();
        // The helper's return value becomes this click's result; the remaining literal arguments
        // are fixed for every press in this mode.
        return mRawHDRHelper.onShutterButtonClick(mCCMPreviewResult, builder,
            inputStreamId, rawImageCapture, false, 0, false,
            null, mMainYuvImageCapture.getUpScaleSize(), 0.0, finalIR, expPercent, -1);
    }

    @Override
    public int getSessionType() {
        // A regular session is requested even though configInputStream may still supply an input
        // configuration.
        return SessionConfiguration.SESSION_REGULAR;
    }
}
