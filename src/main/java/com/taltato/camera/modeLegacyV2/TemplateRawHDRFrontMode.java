/*
 * Runs a front-camera photo mode that hands still capture to a RawHDRHelper built with this mode's
 * output interface. While the preview runs, it keeps the last preview result that carries a usable
 * CCM rational. A shutter click reads IR and lux from that stored result and combines them with
 * HDR-detection exposure percentages to choose an EV list. The helper then gets that list with the
 * main raw capture use case and fixed facing 1. The helper also takes part in input-stream setup,
 * busy checks and teardown.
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

import java.util.List;

public class TemplateRawHDRFrontMode extends  PhotoMode{
    private static final String TAG = "TemplateRawHDRFrontMode";

    private RawHDRHelper mRawHDRHelper;
    private Size mPicture;

    public TemplateRawHDRFrontMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        Log.i(TAG, "TemplateRawHDRMode: init");
        mRawHDRHelper = new RawHDRHelper(moduleReference, moduleRequester, mOutputInterface, this);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewTexture,
                                                        Size previewSize, Size mOptPicSize,
                                                        CaptureRequest.Builder builder) {
        List<OutputConfiguration> outputs = super.configOutputStream(previewTexture, previewSize, mOptPicSize, builder);
        mPicture = mOptPicSize;
        return outputs;
    }

    /**
     * The helper receives the picture and preview sizes and the builder before the superclass
     * builds the input configuration that is returned.
     */
    @Override
    public InputConfiguration configInputStream(Size mPicSize, Size mPreviewSize,
                                                CaptureRequest.Builder builder) {
        mRawHDRHelper.configInputStream(mPicSize, mPreviewSize, builder);
        return super.configInputStream(mPicSize, mPreviewSize, builder);
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder,
                              List<OutputConfiguration> sessionConfig, SurfaceTexture previewTexture) {
        super.configPreview(session, builder, sessionConfig, previewTexture);
        // Set after the superclass setup. It stores a result only when its CCM array is non-null,
        // non-empty and its first element is not NaN, so mCCMPreviewResult keeps the last such
        // frame and skips frames that fail the check.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session,
                                           CaptureRequest request,
                                           TotalCaptureResult result) {
                Rational[] CCMResult = result.get(SettingCharacteristics.QC_CCM_RATIONAL);
                if (CCMResult != null && CCMResult.length > 0 && !CCMResult[0].isNaN()) {
                    mCCMPreviewResult = result;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRawHDRHelper.release();
    }

    /**
     * Reports busy if either the base photo pipeline or the HDR helper is still capturing.
     */
    @Override
    public boolean isCapturing() {
        return super.isCapturing() || mRawHDRHelper.isCapturing();
    }

    @Override
    public boolean onShutterButtonClick() {
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());

        float expPercent[] = mHdrDetectionHelper.getExpPercent();

        // IR and lux both come from the last stored preview result; together with the exposure
        // percentages they choose the EV array passed to the helper.
        float ir = SettingCharacteristics.getIR(mCCMPreviewResult);
        float lux = SettingCharacteristics.getLuxIndex(mCCMPreviewResult);
        int[] hdrEvList = HdrDetectionHelper.getHdrEvArrayFront(lux, expPercent, ir);
        // With the literal compared first, a null preference value counts as disabled.
        boolean isHighPictureEnabled = "on".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_high_definition_key"));
        // Facing is fixed at 1 and the main raw capture is always used; the high-definition
        // preference is the only setting-driven flag passed here.
        return mRawHDRHelper.onShutterButtonClick(mCCMPreviewResult, builder, 1,
                mMainRawImageCapture, hdrEvList, isHighPictureEnabled,
                0, false, null,
                null, 0, ir, expPercent,
                -1, false);
    }
}
