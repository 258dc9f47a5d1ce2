/*
 * Takes YUV_420_888 stills alongside a texture preview and saves each still twice as JPEG, once
 * before and once after a native portrait-repair pass. configOutputStream must run first: it
 * records the sensor active array and picks the sensor pixel mode that each still request later
 * uses. configPreview installs a callback that keeps the latest preview result, and the shutter
 * handler reads it when it builds the still request. The shutter handler pairs that request's
 * capture result with its image, whichever arrives first. It then hands both to processImage,
 * which runs the native pass on the Y, U and V planes using the face rectangles from the result.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;
import android.util.Size;

import com.taltato.algolib.portraitrepair.PortraitRepairUtil;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PortraitRepairMode extends AbstractModeImpl {
    private static final String TAG = "PortraitRepairMode";

    private final TexturePreview mPreview;
    private final YuvImageCapture mImageCapture;

    /**
     * Set in configOutputStream and written into every still request as SENSOR_PIXEL_MODE; it
     * holds either the default or the maximum-resolution mode.
     */
    private int mSensorPixelMode;
    /**
     * Sensor active array read at stream configuration; it is passed with the image size when face
     * rectangles are converted for the native pass.
     */
    private Rect mSensorRect;
    private int mSensorOri;

    /**
     * Most recent completed preview result, written from the preview callback and read on shutter;
     * it stays null until the first preview frame completes.
     */
    private TotalCaptureResult mPreviewResult;

    public PortraitRepairMode(int moduleMode, IModuleReference reference, IModuleRequester moduleRequester) {
        super(moduleMode, reference, moduleRequester);
        mPreview = new TexturePreview(reference, moduleRequester);
        mImageCapture = new YuvImageCapture(reference, moduleRequester,
                ImageFormat.YUV_420_888, 3);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size previewSize,
                                                        Size captureSize, CaptureRequest.Builder builder) {
        List<OutputConfiguration> configurations = new ArrayList<>();
        // Preview output goes into the list before the still output, and both write into the same
        // request builder.
        mPreview.configOutputStream(configurations, surfaceTexture, previewSize, builder);
        mImageCapture.configOutputStream(configurations, surfaceTexture, captureSize, builder);
        SettingCharacteristics settingCharacteristics = mModuleReference.getSettingProxy()
                .getSettingCharacteristics();
        Rect sensorRect = settingCharacteristics.get(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int sensorOrientation = settingCharacteristics.get(
                CameraCharacteristics.SENSOR_ORIENTATION);
        mSensorOri = sensorOrientation;
        mSensorRect = sensorRect;

        // Capture sizes beyond the active array need the sensor's maximum resolution mode
        if (captureSize.getWidth() > sensorRect.width()
                || captureSize.getHeight() > sensorRect.height()) {
            // For example, a 8000x6000 capture against a 4000x3000 active array exceeds it in both
            // dimensions, so this branch is taken; 4000x3000 or smaller falls to the default mode.
            mSensorPixelMode = CameraMetadata.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION;
        } else {
            mSensorPixelMode = CameraMetadata.SENSOR_PIXEL_MODE_DEFAULT;
        }

        return configurations;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder previewRequestBuilder,
                              List<OutputConfiguration> outputConfigurations, SurfaceTexture surfaceTexture) {
        // Replaces any earlier result callback on each configPreview, so mPreviewResult always
        // tracks the session that is currently configured.
        mPreview.setPreviewCaptureResultCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                           TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                mPreviewResult = result;
            }
        });
        mPreview.configPreview(session, previewRequestBuilder, outputConfigurations, surfaceTexture);
    }

    @Override
    public boolean onShutterButtonClick() {
        LogUtil.i(TAG, "onShutterButtonClick: ");
        // Refuses the click while the mode is closed or a still is in flight, which limits it to
        // one capture at a time.
        if (!isOpened() || mImageCapture.isCapturing()) {
            return false;
        }

        CameraDevice device = getCameraDevice();
        CaptureRequest.Builder captureRequestBuilder =
                createCaptureRequestBuilder(device);
        // Hands over whichever preview result arrived last, so the still request is built from the
        // most recent preview state.
        applyCaptureKeys(captureRequestBuilder, mPreviewResult, true);
        captureRequestBuilder.set(CaptureRequest.SENSOR_PIXEL_MODE, mSensorPixelMode);
        mImageCapture.configCaptureRequestBuilder(captureRequestBuilder);
        // The capture result and the image may arrive in either order; whichever comes second processes both
        CaptureResult[] captureResult = new CaptureResult[1];
        // One-element arrays let the two anonymous callbacks share writable state, because
        // captured locals must be effectively final.
        Image[] captureImage = new Image[1];
        boolean[] captureFailed = new boolean[1];
        // Snapshot of the active array taken at click time, so a later reconfiguration cannot
        // change the rectangle this capture uses.
        Rect sensorRect = mSensorRect;
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureStarted(CameraCaptureSession session,
                                         CaptureRequest request, long timestamp, long frameNumber) {
                LogUtil.i(TAG, "onCaptureStarted: timestamp=" + timestamp + ", frameNumber=" + frameNumber);
            }

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                           TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: frame=" + result.getFrameNumber());
                Image image = captureImage[0];
                // The image came first and was parked by the listener, so both halves are ready
                // and processing happens here.
                if (image != null) {
                    processImage(image, result, sensorRect);
                    image.close();
                } else {
                    captureResult[0] = result;
                }

                if (image != null) {
                    image.close();
                }
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session,CaptureRequest request,
                                        CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: " + failure.getFrameNumber());
                // Marks the request failed so an image that arrives afterwards is closed without
                // processing, and releases any image already parked.
                captureFailed[0] = true;
                if (captureImage[0] != null) {
                    captureImage[0].close();
                    captureImage[0] = null;
                }
            }
        };

        ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // acquireLatestImage drops older queued images and may return null.
                Image image = reader.acquireLatestImage();
                LogUtil.i(TAG, "onImageAvailable =" + image);
                CaptureResult result = captureResult[0];
                // A failure takes priority: the image is only closed.
                if (captureFailed[0]) {
                    if (image != null) {
                        image.close();
                    }
                } else if (result != null && image != null) {
                    processImage(image, result, sensorRect);
                    image.close();
                } else {
                    // The result has not arrived yet, so the image is parked for
                    // onCaptureCompleted.
                    captureImage[0] = image;
                }
            }
        };

        // The click reports whatever the capture helper returns for this request.
        return mImageCapture.capture(
                captureRequestBuilder.build(), captureCallback, imageListener, null, mModuleReference.getHandler());
    }

    private void processImage(Image image, CaptureResult result, Rect sensorRect) {
        int width = image.getWidth();
        int height = image.getHeight();
        boolean frontCam = mFrontCam;
        int ori = getCaptureOrientation();
        // For example, a capture orientation of 90 gives a face orientation of 270, and 0 gives
        // 360.
        int faceOri = 360 - ori;
        Log.i(TAG, "processImage: ori= " + ori + ",faceOri" + faceOri);
        // Conversion takes place before the native pass, so this JPEG records the untouched frame
        // under the "before_fsr" label.
        YuvImage output = YuvUtils.getYuvImageFromNV21Image(
                image, ori, frontCam);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        output.compressToJpeg(new Rect(0, 0, output.getWidth(), output.getHeight()),
                90, stream);
        byte[] bytes = stream.toByteArray();
        JpegData jpegData = new JpegData(bytes, output.getWidth(), output.getHeight());
        addPhotoToStorage(jpegData, "before_fsr", true);
        Rect cropRect = result.get(CaptureResult.SCALER_CROP_REGION);
        Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
        Log.i(TAG, "processImage: " + cropRect);
        Log.i(TAG, "processImage: faces=" + Arrays.toString(faces));
        // Face rectangles are mapped using the active array and the unrotated image width and
        // height; each entry is four ints.
        List<int[]> list = Utils.convertFaceRectToIntArrList(
                faces, sensorRect, width, height, -1.0F);
        int[][] intArrList = new int[list.size()][4];
        // Copies the list into a pre-sized array, so the native call gets one four-int row per
        // face plus the face count.
        list.toArray(intArrList);
        // The native handle is created, configured, used and released within each call; nothing
        // native outlives processImage.
        long handle = PortraitRepairUtil.nativeInit(
                "/vendor/etc/camera/facesr.sensetime.model");
        Log.i(TAG, "processImage: nativeInit=" + handle);
        int config = PortraitRepairUtil.nativeConfig(handle,
                PortraitRepairUtil.DEFAULT_KEYS,
                PortraitRepairUtil.DEFAULT_VALUES, null);
        Log.i(TAG, "processImage: nativeConfig=" + config);
        Image.Plane[] planes = image.getPlanes();
        // Planes 0, 1 and 2 are Y, U and V in YUV_420_888; only the Y and U row strides are passed
        // on.
        Image.Plane yPlane = planes[0];
        ByteBuffer yBuffer = yPlane.getBuffer();
        int strideY = yPlane.getRowStride();
        Image.Plane uPlane = planes[1];
        ByteBuffer uBuffer = uPlane.getBuffer();
        int strideU = uPlane.getRowStride();
        Image.Plane vPlane = planes[2];
        ByteBuffer vBuffer = vPlane.getBuffer();
        // The capture's SENSOR_SENSITIVITY value is passed to the native pass as its gain
        // argument.
        Integer gain = result.get(CaptureResult.SENSOR_SENSITIVITY);
        int process = PortraitRepairUtil.nativeProcess(handle, yBuffer, uBuffer, vBuffer,
                width, height, strideY, strideU, intArrList, list.size(), faceOri, gain.intValue());
        Log.i(TAG, "processImage: " + process);
        PortraitRepairUtil.nativeUninit(handle);
        // Converts the same Image again after nativeProcess, so this JPEG reflects whatever the
        // native pass left in the plane buffers.
        YuvImage output2 = YuvUtils.getYuvImageFromNV21Image(
                image, ori, frontCam);
        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
        output2.compressToJpeg(new Rect(0, 0, output2.getWidth(), output2.getHeight()),
                90, stream2);
        byte[] bytes2 = stream2.toByteArray();
        JpegData jpegData2 = new JpegData(bytes2, output2.getWidth(), output2.getHeight());
        addPhotoToStorage(jpegData2, "after_fsr", true);
    }
}
