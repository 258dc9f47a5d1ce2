/*
 * A night photo mode that adds the TURBONIGHT night-scene value to the request used at stream
 * setup and at preview. Among preview results, it keeps the latest one whose first CCM entry is a
 * number. Each shutter press is handed to TurboNightHelper, together with that preview result, the
 * main RAW and YUV captures, the requester's camera id and the last picture size. The picture size
 * is set by whichever of configOutputStream or configInputStream ran last, and it must be set
 * before a shutter press.
 */
package com.taltato.camera.mode;

import static com.taltato.common.setting.SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureRequest.Builder;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Log;
import android.util.Rational;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingCharacteristics.NightSceneMode;
import com.taltato.common.utils.ProductConfig;

import java.util.List;

public class TemplateTurboFrontNightMode extends PhotoMode {
    private static final String TAG = "TemplateRawHDRMode";
    private TurboNightHelper mTurboNightHelper;
    /**
     * Null until a config call stores the picture size; onShutterButtonClick reads its width and
     * height.
     */
    private Size mPicture;

    public TemplateTurboFrontNightMode(int mode, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(mode, moduleReference, moduleRequester);
        Log.i(TAG, "TemplateRawHDRMode: init");
        // The helper shares this mode's output interface and is released in onDestroy.
        mTurboNightHelper = new TurboNightHelper(moduleReference, moduleRequester, mOutputInterface, this);
    }

    @Nullable
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture cacheSurfaceTexture, Size previewSize, Size
            pictureSize, Builder builder) {
        List<OutputConfiguration> list = super.configOutputStream(cacheSurfaceTexture, previewSize, pictureSize, builder);

        // Sends the enum's ordinal, so reordering NightSceneMode changes the value written to the
        // request.
        builder.set(NT_NIGHT_SCENE_MODE_REQUEST_KEY, NightSceneMode.TURBONIGHT.ordinal());
        mPicture = pictureSize;
        return list;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size pictureSize, Builder builder) {
        mPicture = pictureSize;
        return super.configInputStream(previewSize, pictureSize, builder);
    }


    @Override
    public void configPreview(CameraCaptureSession session, Builder requestBuilder, List<OutputConfiguration>
            streamList, SurfaceTexture cacheSurfaceTexture) {
        super.configPreview(session, requestBuilder, streamList, cacheSurfaceTexture);
        // Filters preview results. A null or empty CCM array, or a NaN first entry, leaves the
        // previously kept result in place.
        setPreviewCaptureCallback(new CaptureCallback() {
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                Rational[] ccmMatrix = result.get(SettingCharacteristics.QC_CCM_RATIONAL);
                if (ccmMatrix != null && ccmMatrix.length > 0) {
                    if (!ccmMatrix[0].isNaN()) {
                        mCCMPreviewResult = result;
                    }
                }
            }
        });
        // The preview builder is tagged as well, after the parent has finished configuring it.
        requestBuilder.set(NT_NIGHT_SCENE_MODE_REQUEST_KEY, NightSceneMode.TURBONIGHT.ordinal());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTurboNightHelper.release();
    }

    @Override
    public int getSessionType() {
        // Picks between two fixed session type values according to the ProductConfig flag.
        return ProductConfig.isSupportSuperNightSeamlessSwitch ? 36874 : 36880;
    }

    @Override
    public boolean isCapturing() {
        // The mode counts as busy while either the parent or the helper is still capturing.
        return super.isCapturing() || mTurboNightHelper.isCapturing();
    }

    @Override
    public boolean onShutterButtonClick() {
        Builder builder = createCaptureRequestBuilder(getCameraDevice());
        int cameraId = mModuleRequester.getCameraId();
        // High definition is on only when the preference equals "on" exactly.
        boolean isHighDefinition = "on".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_high_definition_key"));
        // mCCMPreviewResult is still null if no preview result has yet passed the CCM check. The
        // helper always receives the main RAW/YUV pair and the requester's camera id.
        boolean result = mTurboNightHelper.onShutterButtonClick(mCCMPreviewResult, builder, mMainRawImageCapture,
                mMainYuvImageCapture, cameraId, isHighDefinition, 0, false, mPicture.getWidth(), mPicture.getHeight(),
                null, -1);
        return result;
    }
}
