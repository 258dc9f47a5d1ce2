/*
 * A multi-camera still mode where each shutter press sends one capture request to the YUV and JPEG
 * outputs and, when the "pref_pro_raw_key" preference is "on", to the RAW output of one physical
 * camera chosen by zoom ratio. configOutputStream must run before any shutter press, because it
 * fills mPhysicalIds and the two per-camera characteristics that onShutterButtonClick reads. JPEG
 * frames are copied and stored and YUV frames are only logged. A DNG needs both the RAW image and
 * the capture result, and two one-element arrays shared by the listeners let whichever of them
 * arrives second do the write.
 */
package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureRequest.Builder;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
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
    /**
     * Two RAW use cases, bound in configOutputStream to physical ids mPhysicalIds[0] and
     * mPhysicalIds[1]; each press drives at most one of them.
     */
    private final RawImageCapture mMainRawImageCapture;
    private final RawImageCapture mUWRawImageCapture;

    private final YuvImageCapture mYuvImageCapture;
    private final JpegImageCapture mJpegImageCapture;

    /**
     * The following four fields stay null until configOutputStream has run.
     */
    private CameraCharacteristics mCharacteristics;
    /**
     * Filled in the iteration order of getPhysicalCameraIds(). Index 0 is treated as the main
     * camera and index 1 as the wide one, so at least two ids are required.
     */
    private String[] mPhysicalIds;

    private CameraCharacteristics mainCharacter;
    private CameraCharacteristics uwCharacter;

    public TemplateSATCaptureMode(int mode, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(mode, moduleReference, moduleRequester);

        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mMainRawImageCapture = new RawImageCapture(moduleReference, moduleRequester, ImageFormat.RAW_SENSOR, 2);
        mUWRawImageCapture = new RawImageCapture(moduleReference, moduleRequester, ImageFormat.RAW_SENSOR, 2);

        mYuvImageCapture = new YuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 2);
        mJpegImageCapture = new JpegImageCapture(moduleReference, moduleRequester, 2);
    }

    @Override
    public boolean onShutterButtonClick() {
        // A new builder for each press, so targets added below never carry over to the next
        // capture.
        final Builder builder = createCaptureRequestBuilder(getCameraDevice());

        // Noise reduction is turned on for this still request only, not for preview.
        SettingCharacteristics.setNoiseReduction(builder, true);

        // One-element arrays let the anonymous listeners share mutable state. ret holds the
        // capture result and rawData holds the converted RAW frame.
        final TotalCaptureResult[] ret = new TotalCaptureResult[1];
        final RawData[] rawData = new RawData[1];

        LogUtil.i(TAG, "onShutterButtonClick: system ts=" + System.currentTimeMillis());

        // The YUV output is a target of every press, but its frames are only logged and closed so
        // the reader's buffers are returned.
        mYuvImageCapture.configCaptureRequestBuilder(builder, new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    Image image = imageReader.acquireLatestImage();
                    if (image != null) {
                        LogUtil.i(TAG, "onImageAvailable: yuv sensor ts=" + image.getTimestamp());
                        image.close();
                    }
                }
            }, mModuleReference.getHandler());

        // JPEG frames are stored together with their sensor timestamp and size.
        mJpegImageCapture.configCaptureRequestBuilder(builder, new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Image image = imageReader.acquireLatestImage();
                if (image != null) {
                    final long sensorTimestamp = image.getTimestamp();
                    LogUtil.i(TAG, "onImageAvailable: jpeg sensor ts=" + image.getTimestamp());
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    // Copies the plane's remaining bytes into an array first, because the buffer
                    // is no longer valid after image.close().
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data);
                    int width = image.getWidth();
                    int height = image.getHeight();
                    // Closed before storing; every value needed afterwards has already been read
                    // out.
                    image.close();

                    JpegData jpegData = new JpegData(data, sensorTimestamp, width, height);
                    addPhotoToStorage(jpegData);
                }
            }
        }, mModuleReference.getHandler());

        RawImageCapture rawImageCapture;
        final String physicalId;
        final CameraCharacteristics cameraCharacteristics;

        // Ratios of 1.0 and above use the main RAW stream, and lower ratios use the wide one. For
        // example, 0.6 picks mUWRawImageCapture and mPhysicalIds[1], while 1.0 picks the main
        // stream and mPhysicalIds[0].
        if (getZoomRatio() >= 1.0f) {
            rawImageCapture = mMainRawImageCapture;
            physicalId = mPhysicalIds[0];
            cameraCharacteristics = mainCharacter;
        } else {
            rawImageCapture = mUWRawImageCapture;
            physicalId = mPhysicalIds[1];
            cameraCharacteristics = uwCharacter;
        }

        // Only the exact string "on" adds a RAW target. With any other value, rawData[0] stays
        // null and no DNG is written.
        if ("on".equals(getPreferenceValueForKey("pref_pro_raw_key"))) {
            // Copied into a final local so the anonymous listener can capture it.
            final RawImageCapture finalRawImageCapture = rawImageCapture;
            rawImageCapture.configCaptureRequestBuilder(builder, new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    Image image = imageReader.acquireLatestImage();
                    if (image != null) {
                        final long sensorTimestamp = image.getTimestamp();
                        LogUtil.i(TAG, "onImageAvailable: rawImageCapture=" + finalRawImageCapture + "sensor ts="
                                + sensorTimestamp + ", ret=" + ret[0]);

                        final RawData rawDataObj = SubModeUtil.getRawData(image, null);
                        // Published here so that onCaptureCompleted can write the DNG if the
                        // capture result arrives after this frame.
                        rawData[0] = rawDataObj;

                        // If the capture result already arrived, the DNG is written now. It uses
                        // the chosen physical camera's own result, looked up by physicalId in the
                        // logical result's per-camera map.
                        if (ret[0] != null) {
                            TotalCaptureResult result =
                                    (TotalCaptureResult) ret[0].getPhysicalCameraTotalResults().get(physicalId);
                            addRawDNGPhotoToStorage(rawDataObj, cameraCharacteristics, result);
                        }

                        image.close();
                    }
                }
            }, mModuleReference.getHandler());
        }

        CaptureCallback callback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: sensor ts=" + result.get(CaptureResult.SENSOR_TIMESTAMP) + ", raw=" + rawData[0]);

                // Stored before the rawData check so that a RAW frame arriving later finds the
                // result.
                ret[0] = result;
                // If the RAW frame already arrived, the DNG is written here instead. The listener
                // and this callback each check the other's slot, so one of them performs the
                // write.
                if (rawData[0] != null) {
                    TotalCaptureResult physicalCameraTotalResult =
                            (TotalCaptureResult) result.getPhysicalCameraTotalResults().get(physicalId);
                    addRawDNGPhotoToStorage(rawData[0], cameraCharacteristics, physicalCameraTotalResult);
                }
            }
        };

        try {
            // One capture is sent, and its callback and all image listeners run on the module
            // handler. They therefore run one at a time, which keeps the ret/rawData hand-off
            // consistent.
            mModuleReference.getCameraCaptureSession().capture(builder.build(), callback, mModuleReference.getHandler());
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // On CameraAccessException the press reports failure and nothing is captured.
            return false;
        }

        return true;
    }

    @Nullable
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize, Size pictureSize, Builder requestBuilder) {
        // Outputs are registered in this order: YUV, JPEG, preview, then main RAW and wide RAW.
        List<OutputConfiguration> list = new ArrayList<>();
        mYuvImageCapture.configOutputStream(list, texture, pictureSize, requestBuilder);
        mJpegImageCapture.configOutputStream(list, texture, pictureSize, requestBuilder);
        mTexturePreview.configOutputStream(list, texture, previewSize, requestBuilder);

        // Characteristics of the logical camera, whose physical ids are collected below.
        mCharacteristics = mModuleReference.getSettingProxy().getSettingCharacteristics().getCameraCharacteristics();
        Set<String> physicalCameraIds = mCharacteristics.getPhysicalCameraIds();
        // An exactly sized array, so toArray fills it in place.
        mPhysicalIds = new String[physicalCameraIds.size()];
        physicalCameraIds.toArray(mPhysicalIds);

        // Physical ids must be numeric strings, or Integer.parseInt throws. Fewer than two ids
        // makes the index 1 lookup throw.
        mainCharacter = mModuleReference.getSettingProxy().getCameraCharacteristics(Integer.parseInt(mPhysicalIds[0]));
        uwCharacter = mModuleReference.getSettingProxy().getCameraCharacteristics(Integer.parseInt(mPhysicalIds[1]));

        // Each RAW output is tied to its physical camera by passing the id as the last argument.
        mMainRawImageCapture.configOutputStream(list, texture, pictureSize, requestBuilder, mPhysicalIds[0]);
        mUWRawImageCapture.configOutputStream(list, texture, pictureSize, requestBuilder, mPhysicalIds[1]);

        return list;
    }

    @Override
    public void configPreview(CameraCaptureSession session, Builder requestBuilder, List<OutputConfiguration> streamList, SurfaceTexture texture) {
        // Preview setup is handled entirely by the texture preview use case.
        mTexturePreview.configPreview(session, requestBuilder, streamList, texture);
    }
}
