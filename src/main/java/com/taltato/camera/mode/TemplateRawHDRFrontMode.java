/*
 * Front-camera HDR photo mode built on PhotoMode that hands HDR input-stream setup, capture and
 * cleanup to a RawHDRHelper. Its preview callback keeps the latest preview result carrying a valid
 * color correction matrix. The shutter click derives IR, lux index, exposure percentages and the
 * AE compensation step from that result and the camera to choose the HDR EV array, then delegates
 * the capture to the helper.
 */
package com.taltato.camera.mode;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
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

/**
 * 前摄HDR模式
 */
public class TemplateRawHDRFrontMode extends PhotoMode {
    private static final String TAG = "TemplateRawHDRFrontMode";
    /**
     * Built with this mode's output interface and the mode itself; it is released in onDestroy.
     */
    private RawHDRHelper mRawHDRHelper;

    public TemplateRawHDRFrontMode(int modeId, IModuleReference moduleRef,
                                   IModuleRequester moduleRequester) {
        super(modeId, moduleRef, moduleRequester);
        Log.i(TAG, "TemplateRawHDRMode: init");
        mRawHDRHelper = new RawHDRHelper(moduleRef, moduleRequester, mOutputInterface, this);
    }

    /**
     * Frame size from the most recent output configuration.
     */
    private Size mPicture;

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewTexture,
                                                        Size previewSize, Size cameraFrameSize,
                                                        CaptureRequest.Builder builder) {
        List<OutputConfiguration> configList = super.configOutputStream(previewTexture, previewSize, cameraFrameSize, builder);
        mPicture = cameraFrameSize;
        return configList;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size cameraFrameSize, CaptureRequest.Builder builder) {
        // The helper sees the input-stream parameters before the superclass builds the
        // configuration that is returned.
        mRawHDRHelper.configInputStream(previewSize, cameraFrameSize, builder);
        return super.configInputStream(previewSize, cameraFrameSize, builder);
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder previewBuilder,
                              List<OutputConfiguration> outputConfigList, SurfaceTexture previewTexture) {
        super.configPreview(session, previewBuilder, outputConfigList, previewTexture);
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                           TotalCaptureResult result) {

                // A result is kept only if its CCM array is present, non-empty and its first entry
                // is a number; otherwise the previous result stays in place for the shutter path.
                Rational[] ccmResult = result.get(SettingCharacteristics.QC_CCM_RATIONAL);
                if (ccmResult != null && ccmResult.length>0&&!ccmResult[0].isNaN()){
                    TemplateRawHDRFrontMode.this.mCCMPreviewResult = result;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Superclass teardown runs before the helper is released.
        super.onDestroy();
        mRawHDRHelper.release();
    }

    @Override
    public boolean isCapturing() {
        // Busy while either the base photo pipeline or the HDR helper is capturing.
        return super.isCapturing()
                || mRawHDRHelper.isCapturing();
    }

    @Override
    public boolean onShutterButtonClick() {
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        // IR and lux index come from the last preview result with a valid CCM, not from a fresh
        // capture.
        float ir = SettingCharacteristics.getIR(mCCMPreviewResult);
        float luxIndex = SettingCharacteristics.getLuxIndex(mCCMPreviewResult);
        float[] exposurePercent = mHdrDetectionHelper.getExpPercent();
        CameraCharacteristics characteristics = mModuleReference.getSettingProxy()
                .getCameraCharacteristics();
        Rational aeCompenStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // The front-camera EV array is chosen from lux, exposure percentages and IR, using the
        // device's AE compensation step.
        int[] hdrEvArray = HdrDetectionHelper.getHdrEvArrayFront(luxIndex, exposurePercent, ir, aeCompenStep);
        String value = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_high_definition_key");
        // High definition is on only when the preference reads exactly "on"; a missing value
        // leaves it off.
        boolean isHighDefinition = "on".equals(value);
        // The shutter result is whatever the helper returns for this HDR capture built on the main
        // RAW capture.
        return mRawHDRHelper.onShutterButtonClick(mCCMPreviewResult,
                builder,
                1,
                mMainRawImageCapture,
                hdrEvArray,
                isHighDefinition,
                0,
                false,
                null,
                null,
                0,
                ir,
                exposurePercent,
                -1);    }

}
