/*
 * Runs a photo mode that hands raw HDR still capture to a RawHDRHelper built with this mode's
 * output interface. While the preview runs, it keeps the last preview result whose first CCM
 * rational is present and not NaN. A shutter click takes a recommended master camera id from that
 * result, falls back to the current camera id, and picks the sub or main raw capture use case by
 * whether that id is a wide-angle camera. The click then passes IR, lux-derived EV values and
 * exposure percentages to the helper. The helper also takes part in input-stream setup, busy
 * checks and teardown.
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
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;

import java.util.List;

public class TemplateRawHDRMode extends  PhotoMode{
    private static final String TAG = "TemplateRawHDRMode";

    private RawHDRHelper mRawHDRHelper;
    private Size mPicture;

    public TemplateRawHDRMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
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

    @Override
    public InputConfiguration configInputStream(Size mPicSize, Size mPreviewSize,
                                                CaptureRequest.Builder builder) {
        // The helper receives the sizes and builder first; the superclass then builds the input
        // configuration that is returned.
        mRawHDRHelper.configInputStream(mPicSize, mPreviewSize, builder);
        return super.configInputStream(mPicSize, mPreviewSize, builder);
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder,
                              List<OutputConfiguration> sessionConfig, SurfaceTexture previewTexture) {
        super.configPreview(session, builder, sessionConfig, previewTexture);
        // Keeps only results with a non-null, non-empty CCM array whose first element is not NaN,
        // so a bad frame leaves the previous stored result in place.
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

    @Override
    public boolean isCapturing() {
        // Busy while either the base photo pipeline or the HDR helper is capturing.
        return super.isCapturing() || mRawHDRHelper.isCapturing();
    }

    @Override
    public boolean onShutterButtonClick() {
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        int facing = 0;
        // The recommendation is read from the last stored preview result; a negative value means
        // none, and the current camera id is used instead.
        int recommendMasterCameraId = SettingCharacteristics.getRecommendMasterCameraId(mCCMPreviewResult);
        int currentFacing = mModuleReference.getSettingProxy().getCameraId();
        // Fall back to the current camera when no master camera is recommended.
        if (recommendMasterCameraId < 0) facing = currentFacing; else facing = recommendMasterCameraId;
        // For example, a recommendation of -1 with current camera id 2 gives facing 2; if
        // Utils.isWideAngleCam(2) is true, mSubRawImageCapture is used, otherwise
        // mMainRawImageCapture.
        RawImageCapture toBeUsed = Utils.isWideAngleCam(facing) ? mSubRawImageCapture : mMainRawImageCapture;

        float expPercent[] = mHdrDetectionHelper.getExpPercent();

        // IR and lux come from the same stored preview result as the facing choice, so all three
        // describe one frame.
        float ir = SettingCharacteristics.getIR(mCCMPreviewResult);
        float lux = SettingCharacteristics.getLuxIndex(mCCMPreviewResult);
        int[] hdrEvList = HdrDetectionHelper.getHdrEvArrayFront(lux, expPercent, ir);
        // The chosen facing and capture use case are passed on; the high-definition flag is always
        // false here, and the trailing arguments are fixed values.
        return mRawHDRHelper.onShutterButtonClick(mCCMPreviewResult, builder, facing,
                toBeUsed, hdrEvList, false,
                0, false, null,
                null, 0, ir, expPercent,
                -1, false);
    }
}
