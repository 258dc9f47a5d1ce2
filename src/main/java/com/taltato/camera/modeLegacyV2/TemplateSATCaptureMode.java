/*
 * Takes one still capture on a multi-camera logical device per shutter press. Each press saves a
 * JPEG, logs the sensor timestamp of a YUV frame and, when enabled, writes a DNG from one physical
 * sensor. configOutputStream must run before onShutterButtonClick, because it registers the output
 * streams and fills the physical camera ids and per-sensor characteristics that the shutter path
 * reads. On each press a single request carries every image use case's listener, plus a capture
 * callback that pairs the raw image with its separately delivered result. The listeners and the
 * callback all run on the module handler.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.JpegImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.RawData;
import com.taltato.common.utils.SubModeUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TemplateSATCaptureMode extends AbstractModeImpl {

    private static final String TAG = "SATRawCaptureMode";

    private final TexturePreview mTexturePreview;

    private final RawImageCapture mMainRawImageCapture;
    private final RawImageCapture mUWRawImageCapture;
    private final YuvImageCapture mYuvImageCapture;
    private final JpegImageCapture mJpegImageCapture;
    private CameraCharacteristics mCharacteristics;
    /**
     * Physical ids of the logical camera, filled in configOutputStream; index 0 is treated as the
     * main sensor and index 1 as the ultra-wide, so at least two ids are needed.
     */
    private String[] mPhysicalIds;
    /**
     * Per-sensor characteristics looked up from mPhysicalIds[1] and mPhysicalIds[0]; the one
     * matching the chosen raw stream is handed to the DNG writer.
     */
    private CameraCharacteristics uwCharacter;
    private CameraCharacteristics mainCharacter;

    public TemplateSATCaptureMode(int modeId, IModuleReference moduleReference,
                                  IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);

        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);

        // Main and ultra-wide raw captures are separate use cases so that each can be bound to its
        // own physical stream in configOutputStream.
        mMainRawImageCapture = new RawImageCapture(moduleReference, moduleRequester,
                ImageFormat.RAW_SENSOR, 2);
        mUWRawImageCapture = new RawImageCapture(moduleReference, moduleRequester,
                ImageFormat.RAW_SENSOR, 2);
        mYuvImageCapture = new YuvImageCapture(moduleReference, moduleRequester,
                ImageFormat.YUV_420_888, 2);
        mJpegImageCapture = new JpegImageCapture(moduleReference, moduleRequester, 2);
    }

    @Override
    public boolean onShutterButtonClick() {
        // A fresh builder per press, so the high-quality and vendor noise reduction settings apply
        // to this one request only.
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        builder.set(CaptureRequest.NOISE_REDUCTION_MODE,CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
        builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 1);
        // One-element arrays give the anonymous listeners below a writable shared slot, since
        // captured locals must be effectively final; they join the raw image with the capture
        // result that arrives separately.
        final TotalCaptureResult[] totalCaptureResults = new TotalCaptureResult[1];
        final RawData[] rawData = new RawData[1];
        LogUtil.i(TAG, "onShutterButtonClick: system ts=" + System.currentTimeMillis());
        mYuvImageCapture.configCaptureRequestBuilder(builder, new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                // The YUV frame is only used to log its sensor timestamp; closing it returns the
                // buffer to the reader so later frames can be acquired.
                Image image = imageReader.acquireLatestImage();
                if (image != null) {
                    LogUtil.i(TAG, "onImageAvailable: yuv sensor ts=" + image.getTimestamp());
                    image.close();
                }
            }
        }, mModuleReference.getHandler());
        mJpegImageCapture.configCaptureRequestBuilder(builder, new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Image image = imageReader.acquireLatestImage();
                if (image != null) {
                    long timestamp = image.getTimestamp();
                    LogUtil.i(TAG, "onImageAvailable: jpeg sensor ts=" + image.getTimestamp());
                    // The bytes are copied out of plane 0 before close, because an Image's buffers
                    // may not be used after it is closed.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] jpegBits = new byte[buffer.remaining()];
                    buffer.get(jpegBits);
                    int width = image.getWidth();
                    int height = image.getHeight();
                    image.close();
                    JpegData jpegData = new JpegData(jpegBits, timestamp, width, height);
                    addPhotoToStorage(jpegData);
                }
            }
        }, mModuleReference.getHandler());

        final RawImageCapture rawImageCapture;
        final String physicalId;
        final CameraCharacteristics cameraCharacteristics;
        // Below 1x zoom the raw frame comes from the ultra-wide sensor.
        if(getZoomRatio() >= 1.0f) {
            rawImageCapture = mMainRawImageCapture;
            physicalId = mPhysicalIds[0];
            cameraCharacteristics = mainCharacter;
        } else {
            rawImageCapture = mUWRawImageCapture;
            physicalId = mPhysicalIds[1];
            cameraCharacteristics = uwCharacter;
        }
        // The raw stream joins the request only when the pro raw preference is "on"; otherwise
        // rawData stays null and neither callback writes a DNG.
        if ("on".equals(getPreferenceValueForKey("pref_pro_raw_key"))) {
            rawImageCapture.configCaptureRequestBuilder(builder, new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    Image image = imageReader.acquireLatestImage();
                    if (image != null) {
                        long timestamp = image.getTimestamp();
                        LogUtil.i(TAG, "onImageAvailable: rawImageCapture=" + rawImageCapture + "sensor ts=" + timestamp + ", ret=" + totalCaptureResults[0]);
                        // Whichever of this listener and onCaptureCompleted runs second writes the
                        // DNG: this one writes only if the result has already arrived, otherwise
                        // onCaptureCompleted finds rawData set and saves it.
                        rawData[0] = SubModeUtil.getRawData(image, null);
                        TotalCaptureResult totalCaptureResult = totalCaptureResults[0];
                        if (totalCaptureResult != null) {
                            // The DNG needs the physical sensor's own result, looked up by id in
                            // the logical result's per-camera map.
                            TotalCaptureResult physicalTotalCaptureResult = totalCaptureResult.getPhysicalCameraTotalResults().get(physicalId);
                            addRawDNGPhotoToStorage(rawData[0], cameraCharacteristics, physicalTotalCaptureResult);
                        }
                        image.close();
                    }
                }
            }, mModuleReference.getHandler());
        }
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: sensor ts=" + result.get(CaptureResult.SENSOR_TIMESTAMP) + ", raw=" + rawData[0]);
                // Stored so that a raw image arriving after this result can still find its
                // metadata.
                totalCaptureResults[0] = result;
                if (rawData[0] != null) {
                    TotalCaptureResult physicalTotalCaptureResult = result.getPhysicalCameraTotalResults().get(physicalId);
                    addRawDNGPhotoToStorage(rawData[0], cameraCharacteristics, physicalTotalCaptureResult);
                }
            }
        };
        try {
            // Returns true as soon as the request is submitted; images and results come later
            // through the listeners above, and a CameraAccessException makes the method return
            // false.
            mModuleReference.getCameraCaptureSession().capture(builder.build(), captureCallback, mModuleReference.getHandler());
            return true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture,
                                                           Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
        // Streams are added as YUV, JPEG, preview and then the two raw streams; the raw streams
        // come last because they need the physical ids read below.
        List<OutputConfiguration> outputStreams = new ArrayList<>();

        mYuvImageCapture.configOutputStream(outputStreams, surfaceTexture, pictureSize, builder);
        mJpegImageCapture.configOutputStream(outputStreams, surfaceTexture, pictureSize, builder);
        mTexturePreview.configOutputStream(outputStreams, surfaceTexture, previewSize, builder);
        mCharacteristics = mModuleReference.getSettingProxy().getSettingCharacteristics().getCameraCharacteristics();
        Set<String> physicalCameraIds = mCharacteristics.getPhysicalCameraIds();
        // The id set is copied into an array; its iteration order decides which id is treated as
        // main and which as ultra-wide.
        String[] physicalIds = new String[physicalCameraIds.size()];
        physicalCameraIds.toArray(physicalIds);
        mPhysicalIds = physicalIds;
        // parseInt requires each physical id to be a decimal number string; a non-numeric id
        // throws NumberFormatException.
        mainCharacter = mModuleReference.getSettingProxy().getCameraCharacteristics(Integer.parseInt(physicalIds[0]));
        uwCharacter = mModuleReference.getSettingProxy().getCameraCharacteristics(Integer.parseInt(physicalIds[1]));
        // Each raw capture is tied to one physical id so that its stream is produced by that
        // sensor.
        mMainRawImageCapture.configOutputStream(outputStreams, surfaceTexture, pictureSize, builder, physicalIds[0]);
        mUWRawImageCapture.configOutputStream(outputStreams, surfaceTexture, pictureSize, builder,physicalIds[1]);

        return outputStreams;
    }

    @Override
    public void configPreview(CameraCaptureSession cameraCaptureSession, CaptureRequest.Builder builder, List<OutputConfiguration> outputStreams, SurfaceTexture surfaceTexture) {
        // Only the texture preview takes part in preview; the capture streams are used in
        // onShutterButtonClick.
        mTexturePreview.configPreview(cameraCaptureSession, builder, outputStreams, surfaceTexture);
    }

}
