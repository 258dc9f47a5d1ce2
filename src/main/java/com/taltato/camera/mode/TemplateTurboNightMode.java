/*
 * A night photo mode that adds the TURBONIGHT night-scene value to the request used at stream
 * setup and at preview, and keeps the latest preview result whose first CCM entry is a number. On
 * each shutter press, that result chooses the master camera. The RAW/YUV capture pair for that
 * camera is then handed to TurboNightHelper along with the picture size stored in
 * configOutputStream. configOutputStream must run before a press, or mPictureSize is still null.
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
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingCharacteristics.NightSceneMode;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.ProductConfig;

import java.util.List;

public class TemplateTurboNightMode extends PhotoMode {

    private static final String TAG = "TemplateRawHDRMode";
    private TurboNightHelper mTurboNightHelper;
    /**
     * Set only in configOutputStream, which must therefore run before onShutterButtonClick.
     */
    private Size mPictureSize;

    public TemplateTurboNightMode(int mode, IModuleReference moduleReference, IModuleRequester moduleRequester) {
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

        // The ordinal is written, so reordering NightSceneMode changes the value the request
        // carries.
        builder.set(NT_NIGHT_SCENE_MODE_REQUEST_KEY, NightSceneMode.TURBONIGHT.ordinal());
        mPictureSize = pictureSize;
        return list;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size pictureSize, Builder builder) {
        // The helper configures input first, then the parent builds the InputConfiguration that is
        // returned.
        mTurboNightHelper.configInputStream(previewSize, pictureSize, builder);
        return super.configInputStream(previewSize, pictureSize, builder);
    }


    @Override
    public void configPreview(CameraCaptureSession session, Builder requestBuilder, List<OutputConfiguration> streamList, SurfaceTexture cacheSurfaceTexture) {
        super.configPreview(session, requestBuilder, streamList, cacheSurfaceTexture);
        // A preview result is kept only when it carries a CCM array whose first entry is not NaN.
        // Otherwise the previous result stays.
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
        // Tags the preview builder as well, once the parent has configured it.
        requestBuilder.set(NT_NIGHT_SCENE_MODE_REQUEST_KEY, NightSceneMode.TURBONIGHT.ordinal());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTurboNightHelper.release();
    }

    @Override
    public boolean isCapturing() {
        // The mode counts as busy while either the parent or the helper is still capturing.
        return super.isCapturing() || mTurboNightHelper.isCapturing();
    }

    @Override
    public int getSessionType() {
        // Chooses between two fixed session type values according to the ProductConfig flag.
        return ProductConfig.isSupportSuperNightSeamlessSwitch ? 36874 : 36880;
    }

    @Override
    public boolean onShutterButtonClick() {
        Builder builder = createCaptureRequestBuilder(getCameraDevice());
        // The master camera comes from the kept preview result. A negative value falls back to the
        // setting proxy's camera id; for example, -1 becomes cameraID.
        int masterId = SettingCharacteristics.getRecommendMasterCameraId(mCCMPreviewResult);
        int cameraID = mModuleReference.getSettingProxy().getCameraId();
        if (masterId < 0) {
            masterId = cameraID;
        }
        // A wide-angle master selects the sub RAW/YUV captures, and any other id selects the main
        // pair.
        boolean isMainCam = !Utils.isWideAngleCam(masterId);
        RawImageCapture rawImageCapture = isMainCam ? mMainRawImageCapture : mSubRawImageCapture;
        YuvImageCapture yuvImageCapture = isMainCam ? mMainYuvImageCapture : mSubYuvImageCapture;
        // The chosen master id is passed as the camera id, and high definition is always false
        // here, unlike the front variant.
        boolean result = mTurboNightHelper.onShutterButtonClick(mCCMPreviewResult, builder, rawImageCapture,
                yuvImageCapture, masterId, false, 0, false, mPictureSize.getWidth(), mPictureSize.getHeight(), null,
                -1);
        return result;

    }

}
