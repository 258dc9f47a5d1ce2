/*
 * Configures a session with a texture preview, a JPEG output and one or two raw outputs, then on
 * each shutter press builds a burst of requests from the latest preview result. configOutputStream
 * ties the two MMFRawImageCapture readers to the first two physical camera ids when the logical
 * camera reports more than one, and releases the sub reader otherwise. configPreview installs a
 * callback that keeps the newest preview TotalCaptureResult in mPreviewResult.
 * onShutterButtonClick reads that field to pick the raw reader and to apply capture keys, so a
 * press before the first preview result hands them a null result. In this class, photos are stored
 * only from the JPEG branch of the shared image listener.
 */
package com.taltato.camera.mode;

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
import com.taltato.camera.mode.usecase.MMFRawImageCapture;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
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
    private final JpegImageCapture mJpegImageCapture;
    private final MMFRawImageCapture mMainRawImageCapture;
    private final MMFRawImageCapture mSubRawImageCapture;
    /**
     * Written by the preview callback on every completed preview frame and read once per shutter
     * press; it stays null until the first preview result arrives.
     */
    private TotalCaptureResult mPreviewResult;
    public TemplateRawMMFCaptureMode(int subMode, IModuleReference moduleReference,
            IModuleRequester moduleRequester) {
        super(subMode, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mJpegImageCapture = new JpegImageCapture(moduleReference, moduleRequester);
        // Both raw readers use RAW_SENSOR with the same last argument; the main reader's format
        // also decides the reprocess input format offered in configInputStream.
        mMainRawImageCapture = new MMFRawImageCapture(moduleReference, moduleRequester, ImageFormat.RAW_SENSOR, 32);
        mSubRawImageCapture = new MMFRawImageCapture(moduleReference, moduleRequester, ImageFormat.RAW_SENSOR, 32);
    }

    @Override
    public int getSessionType() {
        // The back camera with the high picture size preference exactly "on" gets one session
        // type; the front camera, or any other value including null, gets the other.
        // onSharedPreferenceChanged applies the same test to a newly set value.
        if (!isFrontCam() && "on".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_high_picture_size_key"))) {
            return 36868;
        } else {
            return 36874;
        }
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize, Size captureSize, CaptureRequest.Builder builder) {
        List<OutputConfiguration> configList = new ArrayList<>();
        mTexturePreview.configOutputStream(configList, texture, previewSize, builder);
        mJpegImageCapture.configOutputStream(configList, texture, captureSize, builder);
        // Two or more physical ids mark a multi-camera logical device; only the first two in the
        // Set's iteration order get raw streams, so a third id gets none and which camera counts
        // as main follows that order.
        Set<String> cameraIds = mModuleReference.getSettingProxy().getCameraCharacteristics().getPhysicalCameraIds();
        boolean isSupported = cameraIds.size() > 1;
        if (isSupported) {
            String[] physicalCameraIds =  new String[cameraIds.size()];
            cameraIds.toArray(physicalCameraIds);
            mMainRawImageCapture.configOutputStream(configList, texture, captureSize, builder, physicalCameraIds[0]);
            mSubRawImageCapture.configOutputStream(configList, texture, captureSize, builder,physicalCameraIds[1]);
        } else {
             mMainRawImageCapture.configOutputStream(configList, texture, captureSize, builder);
             // With a single camera the sub reader gets no stream and is released here;
             // onShutterButtonClick checks the same id count, so it never picks the sub reader in
             // that case.
             mSubRawImageCapture.release();
        }
        return configList;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size captureSize, CaptureRequest.Builder builder) {
        // Offers a reprocess input of the capture size only when the stream configuration map
        // lists RAW_SENSOR among input formats, otherwise returns null; e.g. a 4000x3000 capture
        // size gives a 4000x3000 RAW_SENSOR input configuration.
        CameraCharacteristics ch = getCameraCharacteristics();
        final StreamConfigurationMap  mapC = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        final int format = mMainRawImageCapture.getFormat();
        boolean isSupported = Arrays.stream(mapC.getInputFormats()).anyMatch(x -> x == format);
        return isSupported ? new InputConfiguration(captureSize.getWidth(), captureSize.getHeight(), format) : null;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> configList, SurfaceTexture texture) {
        mTexturePreview.configPreview(session, builder, configList, texture);
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                // Only the latest result is kept; each new frame overwrites the previous one.
                mPreviewResult = result;
            }
        });
    }

    @Override
    public void onDestroy() {
        if (mMainRawImageCapture!= null) {
            mMainRawImageCapture.release();
        }
        if (mSubRawImageCapture != null) {
            mSubRawImageCapture.release();
        }
        if (mJpegImageCapture != null) {
            mJpegImageCapture.release();
        }
    }
    @Override
    public boolean isCaptureAccessible()
    {
        // Only logs whether the post processing center is full; the answer itself comes from the
        // parent class.
        LogUtil.d(TAG,"full:" + CapturePostProcessingCenter.getInstance().isFull());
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
            // Same test as getSessionType: high resolution needs the back camera and the value
            // "on", and the setting proxy receives the negated flag.
            boolean supportHighRes = !isFrontCam() && "on".equals(value);
            mModuleReference.getSettingProxy().handlePictureChangedForParamChanged(!supportHighRes);
        }
    }

    @Override
    public boolean onShutterButtonClick() {
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        // The field is read once so the reader choice, the applied keys and the burst all use the
        // same preview result even if a newer frame lands meanwhile.
        TotalCaptureResult result = mPreviewResult;
        int preferCameraId = mModuleReference.getSettingProxy().getCameraId();
        RawImageCapture useCase;
        if (ProductConfig.isSupportMMFOffline) {
            // A negative recommended master id falls back to the configured camera id. A
            // non-wide-angle camera selects the main reader, and a wide-angle camera selects the
            // sub reader when at least two physical ids configured it.
            int mainCamId = SettingCharacteristics.getRecommendMasterCameraId(result);
            if (!Utils.isWideAngleCam(mainCamId>=0?mainCamId:preferCameraId)
                    || mModuleReference.getSettingProxy().getCameraCharacteristics().getPhysicalCameraIds().size() <= 1) {
                useCase = mMainRawImageCapture;
            } else {
                useCase = mSubRawImageCapture;
            }
            // Only the chosen raw reader configures this builder in the offline branch; the JPEG
            // use case does so only in the other branch.
            useCase.configCaptureRequestBuilder(builder);
        } else {
            mJpegImageCapture.configCaptureRequestBuilder(builder);
            // useCase stays null here; the final dispatch tests ProductConfig.isSupportMMFOffline
            // again, so useCase is dereferenced only on the branch that assigned it.
            useCase = null;
        }
        List<CaptureRequest> requests = new ArrayList<>();
        // Wall-clock milliseconds at the press, not a sensor value; the image listener logs
        // elapsed time from it for both JPEG and other frames.
        long sensorTimeStamp = System.currentTimeMillis();
        // Preview keys are applied to the builder before BuilderList builds the request list from
        // it, so the requests come from a builder that already carries them.
        applyCaptureKeys(builder, result, false, true);
        MMFRawImageCapture.BuilderList(builder, result,requests);
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.d(TAG,"capture callback time:" + result.get(CaptureResult.SENSOR_TIMESTAMP));
            }
        };

        ImageCapture.OnImageAvailableListener listener = ((reader, capacity) -> {
            ImageReaderReference.ImageReference image = reader.acquireLatestImage();
            if (image != null && ImageFormat.JPEG == image.getFormat()) {
                LogUtil.d(TAG,"jpeg time = " + (System.currentTimeMillis() - sensorTimeStamp));
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                // A non-positive capacity means no length was supplied, so the whole remaining
                // buffer is copied; e.g. capacity 0 with 2,500,000 bytes remaining gives a
                // 2,500,000-byte array.
                if (capacity <= 0) {
                    capacity = buffer.remaining();
                }
                byte[] data = new byte[capacity];
                buffer.get(data, 0, capacity);
                JpegData jpegData = new JpegData(data, image.getTimestamp()/1000L, image.getWidth(), image.getHeight());
                // The image is closed once its bytes are copied and before storage, freeing the
                // reader slot early; frames of any other format are closed without being saved.
                image.close();
                addPhotoToStorage(jpegData,"mmf",true);

            } else  if (image != null){
                LogUtil.d(TAG,"yuv time = " + (System.currentTimeMillis() - sensorTimeStamp));
                image.close();
            }
        });

        if (ProductConfig.isSupportMMFOffline) {
            LogUtil.d(TAG,"mmf offline capture");
            // Both branches pass the same requests, callbacks, listener and module handler; the
            // offline branch also asks the raw reader for JPEG output.
            return useCase.captureBurstMMF(requests, captureCallback, listener, null, ImageFormat.JPEG, mModuleReference.getHandler());
        } else {
            LogUtil.d(TAG,"jpeg capture");
            return mJpegImageCapture.captureBurstEx(requests, captureCallback, listener, null, mModuleReference.getHandler());
        }
    }
}
