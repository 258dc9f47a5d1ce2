/*
 * Captures a single YUV still alongside a texture preview, runs a native portrait-repair step on
 * it, and stores two JPEGs of the same frame: one from before the native call and one from after.
 * configOutputStream must run first, because it registers both streams and records the sensor
 * active array and the pixel mode the still request will use. configPreview keeps the latest
 * preview result, which onShutterButtonClick copies into the still request. The still's capture
 * result and its image arrive through separate callbacks in either order, and whichever arrives
 * second hands both to processImage.
 */
package com.taltato.camera.mode;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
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
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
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
     * Latest completed preview result, replaced on every preview frame by the callback set in
     * configPreview; it stays null until the first preview frame completes.
     */
    private TotalCaptureResult mPreviewResult;
    private int mSensorOri;
    /**
     * Sensor active array recorded in configOutputStream; face rectangles in the capture result
     * are given in this coordinate space.
     */
    private Rect mSensorRect;
    /**
     * Pixel mode chosen in configOutputStream and written into every still request.
     */
    private int mSensorPixelMode;

    public PortraitRepairMode(int modeIndex, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeIndex, moduleReference, moduleRequester);
        mPreview = new TexturePreview(moduleReference, moduleRequester);
        mImageCapture = new YuvImageCapture(moduleReference, moduleRequester, 35, 3);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize, Size captureSize, CaptureRequest.Builder builder) {
        List<OutputConfiguration> outputStreams = new ArrayList<>();
        mPreview.configOutputStream(outputStreams, texture, previewSize, builder);
        mImageCapture.configOutputStream(outputStreams, texture, captureSize, builder);
        SettingCharacteristics characteristics = mModuleReference.getSettingProxy().getSettingCharacteristics();
        Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        mSensorOri = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        mSensorRect = rect;
        // Example: with a 4000x3000 active array, an 8000x6000 capture size exceeds it and selects
        // maximum-resolution mode, while 4000x3000 does not and keeps the default; exceeding
        // either side alone is enough.
        if (captureSize.getWidth() > rect.width() || captureSize.getHeight() > rect.height()) {
            mSensorPixelMode = CaptureRequest.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION;
        } else {
            mSensorPixelMode = CaptureRequest.SENSOR_PIXEL_MODE_DEFAULT;
        }
        return outputStreams;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> outputStreams, SurfaceTexture texture) {
        // Each completed preview frame overwrites mPreviewResult, so a shutter press copies keys
        // from the most recent frame.
        mPreview.setPreviewCaptureResultCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                mPreviewResult = result;
            }
        });
        mPreview.configPreview(session, builder, outputStreams, texture);
    }

    @Override
    public boolean onShutterButtonClick() {
        LogUtil.i(TAG, "onShutterButtonClick: ");
        // Only one still at a time: a press while the mode is closed or a capture is running
        // returns false and does nothing.
        if (isOpened() &&
                !mImageCapture.isCapturing()) {
            CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
            applyCaptureKeys(builder, mPreviewResult, true);
            // Set after applyCaptureKeys, so it overrides any pixel mode that call may have copied
            // from the preview result.
            builder.set(CaptureRequest.SENSOR_PIXEL_MODE, mSensorPixelMode);
            mImageCapture.configCaptureRequestBuilder(builder);
            // One-element arrays act as mutable slots shared by the two anonymous callbacks,
            // because captured locals must be effectively final: result holds a capture result
            // that arrived before its image, imageHolder holds an image that arrived before its
            // result, and failed marks a failed request.
            CaptureResult[] result = new CaptureResult[1];
            Image[] imageHolder = new Image[1];
            boolean[] failed = new boolean[1];
            // Copied now so this capture keeps the active array read at click time, even if
            // configOutputStream runs again before the callbacks fire.
            Rect sensorRect = mSensorRect;
            CameraCaptureSession.CaptureCallback captureCb = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                    LogUtil.i(TAG, "onCaptureStarted: timestamp=" + timestamp + ", frameNumber=" + frameNumber);
                }


                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result1) {
                    LogUtil.i(TAG, "onCaptureCompleted: frame=" + result1.getFrameNumber());
                    // If the image already arrived, it is processed with this result; otherwise
                    // the result is parked for onImageAvailable to pick up.
                    Image image = imageHolder[0];
                    if (image != null) {
                        processImage(image, result1, sensorRect);
                        image.close();
                    } else {
                        result[0] = result1;
                    }
                    if (image != null) {
                        image.close();
                    }
                }


                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    LogUtil.i(TAG, "onCaptureFailed: " + failure.getFrameNumber());
                    // Set before a held image is released, so an image that arrives later is
                    // closed and dropped instead of processed.
                    failed[0] = true;
                    if (imageHolder[0] != null) {
                        imageHolder[0].close();
                        imageHolder[0] = null;
                    }
                }
            };
            ImageReader.OnImageAvailableListener imageCb = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // May be null when the reader has no image; with no parked result, the null is
                    // stored and the later capture result parks itself instead of processing.
                    Image image = reader.acquireLatestImage();
                    LogUtil.i(TAG, "onImageAvailable =" + image);
                    CaptureResult result1 = result[0];
                    // Three cases: after a failure the image is discarded; with a parked result
                    // the pair is processed at once; otherwise the image is held open for
                    // onCaptureCompleted.
                    if (failed[0]) {
                        if (image != null) {
                            image.close();
                        }
                    } else if (result1 != null && image != null) {
                        processImage(image, result1, sensorRect);
                        image.close();
                    } else {
                        imageHolder[0] = image;
                    }
                }
            };

            // The flag returned by the capture use case becomes this method's result.
            return mImageCapture.capture(builder.build(), captureCb, imageCb, null, mModuleReference.getHandler());
        }
        return false;
    }

    /**
     * Runs in whichever callback completes the image/result pair; the caller closes the image
     * afterwards, so the plane buffers stay valid for the whole method.
     */
    private void processImage(Image image, CaptureResult result1, Rect sensorRect) {
        int width = image.getWidth();
        int height = image.getHeight();
        boolean mirror = mFrontCam;
        int ori = getCaptureOrientation();
        // Orientation for the native step, counted the other way: ori 90 gives 270, ori 270 gives
        // 90, and ori 0 gives 360.
        int faceOri = 360 - ori;
        Log.i(TAG, "processImage: ori= " + ori + ",faceOri" + faceOri);
        // The before_fsr JPEG is encoded at quality 90 from the unprocessed planes, rotated by ori
        // and mirrored for the front camera.
        YuvImage yuvImage = YuvUtils.getYuvImageFromNV21Image(image, ori, mirror);
        ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 90, jpegOut);
        byte[] buffer = jpegOut.toByteArray();
        addPhotoToStorage(new JpegData(buffer, yuvImage.getWidth(), yuvImage.getHeight()), "before_fsr", true);

        Face[] faceRect = result1.get(CaptureResult.STATISTICS_FACES);
        Rect zoomRegion = result1.get(CaptureResult.SCALER_CROP_REGION);
        Log.i(TAG, "processImage: " + zoomRegion);
        Log.i(TAG, "processImage: faces=" + Arrays.toString(faceRect));
        // Faces are reported in active array coordinates, so the active array rect and the image
        // size are passed along for conversion into image pixels.
        List<int[]> ints = Utils.convertFaceRectToIntArrList(faceRect, sensorRect, width, height, -1.0F);
        int[][] rect = new int[ints.size()][4];
        // Because rect has exactly the list's size, toArray fills it with the list's own int[]
        // rows, one per face; with an empty list rect has zero rows and the face count passed
        // below is 0.
        ints.toArray(rect);

        String modelPath = "/vendor/etc/camera/facesr.sensetime.model";
        // The native session is created, configured with ISO-dependent defaults, used once and
        // released within this call, so no native state outlives one capture.
        long handle = PortraitRepairUtil.nativeInit(modelPath);
        Log.i(TAG, "processImage: nativeInit=" + handle);
        Integer iso = result1.get(CaptureResult.SENSOR_SENSITIVITY);
        Log.i(TAG, "processImage: nativeConfig=" + PortraitRepairUtil.nativeConfig(handle, PortraitRepairUtil.DEFAULT_KEYS, PortraitRepairUtil.getDefaultValues(iso), PortraitRepairUtil.getExtendStr(iso)));
        Image.Plane[] planes = image.getPlanes();
        Image.Plane y = planes[0];
        ByteBuffer yBuffer = y.getBuffer();
        int yStride = y.getRowStride();
        // planes[1] and planes[2] go in as separate chroma buffers, and the row stride of
        // planes[1] is used for both.
        Image.Plane uv = planes[1];
        ByteBuffer uvBuffer = uv.getBuffer();
        int uvStride = uv.getRowStride();
        Image.Plane v = planes[2];
        ByteBuffer vBuffer = v.getBuffer();
        // The native call receives the Image's own plane buffers; any change it makes reaches the
        // after_fsr JPEG only through them, since the encode below re-reads the same Image.
        Log.i(TAG, "processImage: " + PortraitRepairUtil.nativeProcess(handle, yBuffer, uvBuffer, vBuffer, width, height, yStride, uvStride, rect, ints.size(), faceOri, iso));
        PortraitRepairUtil.nativeUninit(handle);

        yuvImage = YuvUtils.getYuvImageFromNV21Image(image, ori, mirror);
        jpegOut = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 90, jpegOut);
        buffer = jpegOut.toByteArray();
        addPhotoToStorage(new JpegData(buffer, yuvImage.getWidth(), yuvImage.getHeight()), "after_fsr", true);
    }
}
