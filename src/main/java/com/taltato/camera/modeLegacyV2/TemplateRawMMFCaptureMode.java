/*
 * Runs a capture mode that shows a texture preview and takes a burst when the shutter is pressed.
 * If the product supports MMF offline capture, the burst goes through one of two RAW_SENSOR
 * capture streams; otherwise it goes through a JPEG stream. configOutputStream builds the output
 * list, and configPreview installs a callback that keeps the latest preview result in
 * mPreviewResult. onShutterButtonClick reads that result to choose a RAW stream, apply capture
 * keys and expand the builder into a request list. JPEG images reaching the listener are copied
 * out and saved, and images of other formats are closed unsaved. The preview callback must have
 * completed a frame before a shutter press, or the shutter works from a null result.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.modeLegacyV2.usecase.MMFRawImageCapture;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.ImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.JpegImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class TemplateRawMMFCaptureMode extends AbstractModeImpl {
    private static final String TAG = "TemplateRawMMFCaptureMode";
    private final TexturePreview mTexturePreview;
    private final MMFRawImageCapture mMainRawImageCapture;
    private final MMFRawImageCapture mSubRawImageCapture;
    private final JpegImageCapture mJpegImageCapture;
    /**
     * Latest completed preview result, written on every preview frame and read at the shutter for
     * the recommended master camera id and the capture keys.
     */
    private TotalCaptureResult mPreviewResult;

    public TemplateRawMMFCaptureMode(int id, IModuleReference moduleReference, IModuleRequester requester) {
        super(id, moduleReference, requester);
        mTexturePreview = new TexturePreview(moduleReference, requester);
        mJpegImageCapture = new JpegImageCapture(moduleReference, requester);
        // Both RAW captures are built with identical arguments; they differ only in the physical
        // camera id, if any, that configOutputStream binds them to.
        mMainRawImageCapture = new MMFRawImageCapture(moduleReference, requester, ImageFormat.RAW_SENSOR, 8);
        mSubRawImageCapture = new MMFRawImageCapture(moduleReference, requester, ImageFormat.RAW_SENSOR, 8);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize, Size pictureSize,
                                                        CaptureRequest.Builder builder) {

        ArrayList<OutputConfiguration> list = new ArrayList<>();
        mTexturePreview.configOutputStream(list, texture, previewSize, builder);
        // The JPEG stream is added whether or not MMF offline is supported, so the non-offline
        // shutter path always has an output to target.
        mJpegImageCapture.configOutputStream(list, texture, pictureSize, builder);
        Set<String> physicalCameraIds = mModuleReference.getSettingProxy()
                .getCameraCharacteristics().getPhysicalCameraIds();
        // With more than one physical id, main binds to the first and sub to the second id in the
        // set's iteration order, and any further ids get no stream. Otherwise main is configured
        // without an id and sub is released, since it has no stream.
        if (physicalCameraIds.size() > 1) {
            String[] multiPhysicalCamIds = new String[physicalCameraIds.size()];
            physicalCameraIds.toArray(multiPhysicalCamIds);
            mMainRawImageCapture.configOutputStream(list, texture, pictureSize, builder, multiPhysicalCamIds[0]);
            mSubRawImageCapture.configOutputStream(list, texture, pictureSize, builder, multiPhysicalCamIds[1]);
        } else {
            mMainRawImageCapture.configOutputStream(list, texture, pictureSize, builder);
            mSubRawImageCapture.release();
        }

        return list;
    }

    @Override
    public InputConfiguration configInputStream(Size inputSize, Size captureSize, CaptureRequest.Builder builder) {
        CameraCharacteristics cameraCharacteristics = getCameraCharacteristics();
        StreamConfigurationMap configurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        int format = mMainRawImageCapture.getFormat();
        // An input configuration at the capture size in the main RAW format is returned only when
        // the stream map lists that format as an input format; otherwise the result is null.
        if (Arrays.stream(configurationMap.getInputFormats()).anyMatch(f -> f == format)) {
            return new InputConfiguration(captureSize.getWidth(), captureSize.getHeight(),
                    format);
        }
        return null;
    }

    @Override
    public void configPreview(CameraCaptureSession captureSession, CaptureRequest.Builder builder,
                              List<OutputConfiguration> configs, SurfaceTexture texture) {
        mTexturePreview.configPreview(captureSession, builder, configs, texture);
        this.setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                           TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                // Overwritten on every completed preview frame, so the shutter always uses the
                // most recent one.
                mPreviewResult = result;
            }
        });
    }

    @Override
    public void onDestroy() {
        if (mMainRawImageCapture != null) mMainRawImageCapture.release();
        if (mSubRawImageCapture != null) mSubRawImageCapture.release();
        if (mJpegImageCapture != null) mJpegImageCapture.release();
    }

    @Override
    public boolean isCaptureAccessible() {
        // Only logs whether the post-processing center is full; the accessibility decision stays
        // with the superclass.
        LogUtil.d(TAG, "full:" + CapturePostProcessingCenter.getInstance().isFull());
        return super.isCaptureAccessible();
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
    }

    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        LogUtil.i(TAG, "onSharedPreferenceChanged:" + key + ", " + value);
        if ("pref_camera_high_picture_size_key".equals(key)) {
            // High resolution is allowed only on a non-front camera with the value "on", and the
            // proxy receives the negation: a rear camera with "on" passes false, and a front
            // camera with "on" passes true.
            boolean highResolutionAllowed = !isFrontCam() && "on".equals(value);
            mModuleReference.getSettingProxy().handlePictureChangedForParamChanged(!highResolutionAllowed);
        }
    }

    @Override
    public boolean onShutterButtonClick() {
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        // Copied once into a local, so the master id, the capture keys and the burst list all come
        // from the same preview result even if the preview callback replaces the field meanwhile.
        final TotalCaptureResult captureResult = mPreviewResult;
        int cameraId = mModuleReference.getSettingProxy().getCameraId();
        RawImageCapture rawImageCapture = null;

        if (ProductConfig.isSupportMMFOffline) {
            // A negative recommended master id falls back to the current camera id. A wide-angle
            // camera selects the sub raw capture when at least two physical ids configured it, and
            // any other camera selects the main one.
            int masterId = SettingCharacteristics.getRecommendMasterCameraId(captureResult);
            if (!Utils.isWideAngleCam(masterId >= 0 ? masterId : cameraId)
                    || mModuleReference.getSettingProxy().getCameraCharacteristics().getPhysicalCameraIds().size() <= 1) {
                rawImageCapture = mMainRawImageCapture;
            } else {
                rawImageCapture = mSubRawImageCapture;
            }
            // On this path only the chosen RAW stream is targeted; the else branch targets only
            // the JPEG stream.
            rawImageCapture.configCaptureRequestBuilder(builder);
        } else {
            mJpegImageCapture.configCaptureRequestBuilder(builder);
        }

        final ArrayList<CaptureRequest> requestList = new ArrayList<>();

        // Taken before the requests are built; the image listener logs the elapsed milliseconds
        // against it.
        final long startTime = System.currentTimeMillis();
        // Keys derived from the preview result go onto the builder before BuilderList fills
        // requestList from that builder and the same result.
        applyCaptureKeys(builder, captureResult, false, true);
        MMFRawImageCapture.BuilderList(builder, captureResult, requestList);
        final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                           TotalCaptureResult result) {
                // Only logs the sensor timestamp; no state depends on this callback.
                Long time = result.get(CaptureResult.SENSOR_TIMESTAMP);
                LogUtil.d(TAG, "capture callback time:" + time);
            }
        };

        final ImageCapture.OnImageAvailableListener imageListener = (reader, sizeLimit) -> {
            ImageReaderReference.ImageReference refImage = reader.acquireLatestImage();
            if (refImage != null && ImageFormat.JPEG == refImage.getFormat()) {
                long time = System.currentTimeMillis() - startTime;
                LogUtil.d(TAG, "jpeg time = " + time);
                ByteBuffer buffer = refImage.getPlanes()[0].getBuffer();
                // A non-positive limit copies the whole remaining buffer. For example, a limit of
                // 0 with 3,000,000 bytes remaining yields a 3,000,000-byte array, while a positive
                // limit copies only its first sizeLimit bytes.
                if (sizeLimit <= 0) {
                    sizeLimit = buffer.remaining();
                }
                byte[] bytes = new byte[sizeLimit];
                buffer.get(bytes, 0, sizeLimit);
                JpegData data = new JpegData(bytes, refImage.getTimestamp() / 1000, refImage.getWidth(),
                        refImage.getHeight());
                // Closed only after the bytes are copied, because the JpegData holds its own array
                // rather than the image buffer.
                refImage.close();
                addPhotoToStorage(data, "mmf", true);
            } else if (refImage != null) {
                long time = System.currentTimeMillis() - startTime;
                LogUtil.d(TAG, "yuv time = " + time);
                // Non-JPEG images are only timed and closed, which returns their buffers to the
                // reader.
                refImage.close();
            }
        };

        int format = ImageFormat.JPEG;
        if (ProductConfig.isSupportMMFOffline) {
            LogUtil.d(TAG, "mmf offline capture");
            // rawImageCapture is non-null here, because the same flag made the branch above assign
            // it.
            return rawImageCapture.captureBurstMMF(requestList, captureCallback,
                    imageListener, null, format, mModuleReference.getHandler());
        } else {
            LogUtil.d(TAG, "jpeg capture");
            return mJpegImageCapture.captureBurstEx(requestList, captureCallback,
                    imageListener, null, mModuleReference.getHandler());
        }
    }

    @Override
    public int getSessionType() {
        final boolean isFront = isFrontCam();
        final String preference = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_high_picture_size_key");
        // Uses the same rear-camera plus "on" condition as onSharedPreferenceChanged to pick
        // between the two session type values.
        return !isFront && "on".equals(preference)
                ? 36868
                : 36874;
    }
}
