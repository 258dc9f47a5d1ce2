/*
 * Takes one raw frame at lowered exposure and turns it into a stored JPEG through two offline
 * OfflinePostProc passes: raw to P010, then P010 to YUV. TexturePreview drives the preview and
 * RawImageCapture owns the raw stream. The shutter path sends a single-request burst whose image
 * and result are paired by a CaptureResultImageMatcher. Each pair is posted to
 * CapturePostProcessingCenter for rawHdrProcess. When the raw format cannot be a reprocess input,
 * a preview callback records mPreviewResult, whose keys later seed each shutter request.
 * configPreview opens an ImageWriter on any session input surface, and onDestroy posts resource
 * release to the same post-processing center.
 */
package com.taltato.camera.mode;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.util.Size;
import android.view.Surface;

import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.modeLegacyV2.CaptureResultImageMatcher;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateRawHDRReprocessCaptureMode extends AbstractModeImpl {

    private final static String TAG = "TemplateRawHDRReprocessCaptureMode";

    private final static boolean SUPPORT_DUMP_P010PD10 = false;
    private final static boolean SUPPORT_ONLY_FULL_INPUT = true;

    private final RawImageCapture mRawImageCapture;
    private final TexturePreview mTexturePreview;
    private ImageWriter mImageWriter;
    private TotalCaptureResult mPreviewResult;
    /**
     * Pairs each raw Image with its TotalCaptureResult and reports the pair to the listener set in
     * onShutterButtonClick. It is cleared after every processed frame and on destroy.
     */
    private final CaptureResultImageMatcher mImageCaptureMatcher = new CaptureResultImageMatcher(false);

    public TemplateRawHDRReprocessCaptureMode(int cameraId, IModuleReference reference, IModuleRequester requester) {
        super(cameraId, reference, requester);
        mTexturePreview = new TexturePreview(reference, requester);
        mRawImageCapture = new RawImageCapture(reference, requester, 32, 3);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture,
            Size preview, Size picture, CaptureRequest.Builder previewBuilder) {
        // Preview outputs are added before the raw output, so the list holds the preview
        // configurations followed by the raw one.
        List<OutputConfiguration> configurations = new ArrayList<>();
        mTexturePreview.configOutputStream(configurations, surfaceTexture, preview, previewBuilder);
        mRawImageCapture.configOutputStream(
                configurations, surfaceTexture, picture, previewBuilder);
        return configurations;
    }

    @Override
    public InputConfiguration configInputStream(Size reprocessSize, Size pictureSize,
            CaptureRequest.Builder previewBuilder) {
        StreamConfigurationMap map = getCameraCharacteristics()
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        int inputFormat = mRawImageCapture.getFormat();
        // The raw stream's format is used as the reprocess input only if the device lists it among
        // its input formats. In that case the input is sized to the picture.
        if (Arrays.stream(map.getInputFormats())
                .anyMatch(format -> format == inputFormat)) {
            return new InputConfiguration(pictureSize.getWidth(), pictureSize.getHeight(), inputFormat);
        } else {
            // This callback is the only writer of mPreviewResult, and it is installed only when
            // raw reprocessing is unavailable.
            setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    mPreviewResult = result;
                }
            });
            return null;
        }
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder previewBuilder,
            List<OutputConfiguration> outputConfigurations, SurfaceTexture surfaceTexture) {
        // A session built without an input configuration returns a null input surface, and then no
        // writer is created. Any writer from an earlier session is closed first, so a stale
        // surface is never written to.
        final Surface inputSurface = session.getInputSurface();
        if (mImageWriter != null) {
            mImageWriter.close();
        }
        if (inputSurface != null) {
            mImageWriter = ImageWriter.newInstance(inputSurface, 2);
        }
        mTexturePreview.configPreview(session, previewBuilder, outputConfigurations, surfaceTexture);
    }

    @Override
    public void onDestroy() {
        // Release runs as a task on CapturePostProcessingCenter, the same place rawHdrProcess
        // tasks are posted, rather than on the calling thread.
        CapturePostProcessingCenter.getInstance().post(() -> {
            if (mRawImageCapture != null) {
                mRawImageCapture.release();
            }
            if (mImageWriter != null) {
                mImageWriter.close();
                mImageWriter = null;
            }
            mImageCaptureMatcher.clear();
            OfflinePostProc.releaseResources();
        });
    }

    @Override
    public boolean isCaptureAccessible() {
        return super.isCaptureAccessible();
    }

    @Override
    public boolean onShutterButtonClick() {
        createCaptureRequestBuilder(getCameraDevice());

        // Capture keys come from the last stored preview result, then the raw stream's target and
        // settings are added. This builder becomes the only request in the burst.
        CaptureRequest.Builder previewBuilder = createCaptureRequestBuilder(getCameraDevice());
        applyCaptureKeys(previewBuilder, mPreviewResult, false, true);
        mRawImageCapture.configCaptureRequestBuilder(previewBuilder);
        // The crop region is read once here and captured by the pairing listener, so processing
        // uses the crop that was in effect at shutter time.
        Rect crop = previewBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        LogUtil.d(TAG, "request crop:" + crop);
        List<CaptureRequest> requests = new ArrayList<>();
        // ZSL, night scene mode, noise reduction and scene mode are switched off for the raw
        // frame. Exposure compensation is set to -3 steps of the device's AE compensation step.
        previewBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        previewBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
        SettingCharacteristics.setNoiseReduction(previewBuilder, false);
        previewBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        previewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -3);
        requests.add(previewBuilder.build());
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.d(TAG, "capture callback time:" + result.get(CaptureResult.SENSOR_TIMESTAMP));
                // Each completed result goes to the matcher, which reports the pair once the
                // matching image has also arrived.
                mImageCaptureMatcher.setCameraCaptureCallback(result);
            }
        };
        ImageReader.OnImageAvailableListener onImageAvailableListener = reader -> {
            // Only the newest image in the reader is taken; a null return means nothing is ready
            // and the callback does nothing.
            Image image = reader.acquireLatestImage();
            if (image != null) {
                LogUtil.d(TAG, "raw onImageAvailable time:" + image.getTimestamp());
                mImageCaptureMatcher.setInputImage(image);
            }
        };

        // capture multi times raw
        mImageCaptureMatcher.setImageReferenceListener((image, result, captureSequence) -> {
            LogUtil.d(TAG, "image length:" + image.getPlanes().length + ", image time:" + image.getTimestamp() + ", result time:"
                    + result.get(CaptureResult.SENSOR_TIMESTAMP));
            // Heavy offline work is posted off the module handler, so camera callbacks are not
            // blocked while processing runs.
            CapturePostProcessingCenter.getInstance().post(
                () -> rawHdrProcess(image, result, crop)
            );
        });

        // The method's result is whatever captureBurst returns; both listeners run on the module
        // handler.
        return mRawImageCapture.captureBurst(requests, captureCallback, onImageAvailableListener, null,
                mModuleReference.getHandler());
    }

    /**
     * Builds a reprocess request from the frame's result and feeds the image through mImageWriter,
     * which configPreview must already have created. The YUV output is packed as NV12 at
     * width*height*3/2 bytes, for example 18,000,000 bytes for 4000x3000. Its timestamp is divided
     * by 1000, and the frame is stored as a JPEG.
     */
    private void reprocess(Image image, TotalCaptureResult totalCaptureResult) {
        CameraDevice cameraDevice = mModuleReference.getCameraCaptureSession().getDevice();
        try {
            CaptureRequest.Builder reprocessBuilder = cameraDevice.createReprocessCaptureRequest(totalCaptureResult);

            ImageReader.OnImageAvailableListener listener = reader -> {
                final Image yuvImage = reader.acquireLatestImage();
                final int width = yuvImage.getWidth();
                final int height = yuvImage.getHeight();
                final long timestamp = yuvImage.getTimestamp() / 1000;
                byte[] nv12Data = new byte[yuvImage.getWidth() * yuvImage.getHeight() * 3 / 2];
                SubModeUtil.imageToNV12(yuvImage, nv12Data);
                yuvImage.close();
                final JpegData jpegData = TemplateRawHDRReprocessCaptureMode.this
                        .convertYuvToJpeg(nv12Data, width, height, timestamp, totalCaptureResult);
                addPhotoToStorage(jpegData, "", true);
            };
            mRawImageCapture.configCaptureRequestBuilder(reprocessBuilder);
            mImageWriter.queueInputImage(image);
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    LogUtil.e(TAG, "capture " +
                            "reprocess request fail, " +
                            "request = " + request +
                            ", failure = " + failure.getReason());
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                }
            };
            mRawImageCapture.capture(reprocessBuilder.build(), captureCallback, listener, null, null);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "reprocess: ", e);
        }
    }

    /**
     * Only single-plane images go through the offline pipeline; any other image skips straight to
     * the matcher reset and capture end below.
     */
    private void rawHdrProcess(Image image, TotalCaptureResult result, Rect cropRegion) {
        if (image.getPlanes().length == 1) {
            int width = mRawImageCapture.getPictureSize().getWidth();
            int height = mRawImageCapture.getPictureSize().getHeight();
            ArrayList<Image> inputList = new ArrayList<>();
            ArrayList<Image> outputList = new ArrayList<>();
            ArrayList<TotalCaptureResult> resultList = new ArrayList<>();
            inputList.add(image);
            resultList.add(result);
            // The P010 target is dequeued at the raw picture size, so both passes work at the same
            // dimensions.
            outputList.add(OfflinePostProc.dequeueP010InputImage(width, height));
            LogUtil.d(TAG, "p010 image planes:" + outputList.get(0).getPlanes().length);
            // The shutter-time crop is preferred, with the result's crop as the fallback. Each
            // edge is doubled in place, so (100, 50, 2100, 1550) becomes (200, 100, 4200, 3100).
            Rect targetCropRect = cropRegion != null ? cropRegion : result.get(CaptureResult.SCALER_CROP_REGION);
            targetCropRect.left *= 2;
            targetCropRect.top *= 2;
            targetCropRect.right *= 2;
            targetCropRect.bottom *= 2;
            Map<CaptureRequest.Key, Object> captureSettings = new HashMap<>();
            captureSettings.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE);
            captureSettings.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, mModuleRequester.getCameraId());
            captureSettings.put(CaptureRequest.SCALER_CROP_REGION, targetCropRect);
            captureSettings.put(SettingCharacteristics.NT_NIGHT_OFFLINE_BRIGHT_LEVEL, 1.0f);
            // The first pass fills the P010 image at index 0. Any entries the call leaves at
            // indices 1 to 3 are handled below as PD10 images.
            OfflinePostProc.doProcessOffline(inputList, outputList, resultList, 3, captureSettings);

            LogUtil.d(TAG, "p010 image offline end");
            String time = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date(System.currentTimeMillis()));
            saveP010PD10(outputList.get(0), 1, time, ".p010");
            // The raw input is no longer needed once the P010 output exists, so it is closed
            // before the second pass.
            for (Image inputImg: inputList) {
                inputImg.close();
            }
            inputList.clear();
            Image inputImage = outputList.get(0);
            Image pd10Image = null;
            Image pd10Image1 = null;
            Image pd10Image2 = null;
            if (outputList.size() > 1) {
                pd10Image = outputList.get(1);
                saveP010PD10(pd10Image, 4, time, ".pd10");
            }
            if (outputList.size() > 2) {
                pd10Image1 = outputList.get(2);
                saveP010PD10(pd10Image1, 16, time, ".pd10");
            }
            if (outputList.size() > 3) {
                pd10Image2 = outputList.get(3);
                saveP010PD10(pd10Image2, 64, time, ".pd10");
            }
            outputList.clear();

            inputList.add(inputImage);
            outputList.add(OfflinePostProc.dequeueYuvInputImage(width, height));
            // inputList now holds only the P010 image, so every non-null PD10 image is closed here
            // and never reaches the second pass.
            if (!(inputList.contains(pd10Image) || pd10Image == null)) {
                pd10Image.close();
            }
            if (!(inputList.contains(pd10Image1) || pd10Image1 == null)) {
                pd10Image1.close();
            }
            if (!(inputList.contains(pd10Image2) || pd10Image2 == null)) {
                pd10Image2.close();
            }
            // The second pass turns the P010 image into the dequeued YUV image using the same
            // results and settings. That YUV image is then encoded to JPEG and stored.
            OfflinePostProc.doProcessOffline(inputList, outputList, resultList, 4, captureSettings);
            JpegData jpegData = OfflinePostProc.getJpegDataByOffline(outputList.get(0), result, captureSettings);
            addPhotoToStorage(jpegData, "", true);

            // Every image used in the second pass is closed after the JPEG has been stored.
            for (Image img: inputList) {
                img.close();
            }
            for (Image img: outputList) {
                img.close();
            }
            outputList.clear();
            inputList.clear();
        }
        // This runs for every image, processed or skipped, so the matcher is emptied and the raw
        // capture is told the shot has ended.
        mImageCaptureMatcher.clear();
        mRawImageCapture.onCaptureEnd();
    }

    private JpegData convertYuvToJpeg(byte[] nv21Data, int width, int height, long timeStamp,
            CaptureResult result) {
        final int rotation = getCaptureOrientation();
        final int finalRotation;
        // Mirroring flips the buffer and turns the rotation by half a turn; for example, 270
        // becomes (270 + 180) % 360 = 90.
        if (isMirror()) {
            SubModeUtil.doNv21Mirror(nv21Data, width, height);
            finalRotation = (rotation + 180) % 360;
        } else {
            finalRotation = rotation;
        }
        byte[] data = SubModeUtil.nv21ToJpeg(nv21Data, width, height);
        JpegData jpegData = new JpegData(data, timeStamp, width, height);
        // EXIF gets the current wall-clock time, the final rotation, the location and the capture
        // result.
        jpegData.addExifMessage(System.currentTimeMillis(), finalRotation, getLocation(),
                result);
        return jpegData;
    }

    private void saveP010PD10(Image image, int type, String time, String suffix) {
        // Dumping of intermediate P010/PD10 images is disabled.
    }

    /**
     * Writes data into filePath/fileName, creating missing directories first. It returns without
     * writing if data is null or the directories cannot be made. The stream opens in append mode,
     * so an existing file grows instead of being replaced, and IOExceptions are only printed.
     */
    private static void saveData(byte[] data, String filePath, String fileName) {
        if (data == null) {
            return;
        }
        File path = new File(filePath);
        if (!path.exists()) {
            if (!path.mkdirs()) {//create the file path
                return;
            }
        }
        File file = new File(path, fileName);
        FileOutputStream output = null;
        try {
            try {
                output = new FileOutputStream(file, true);
                output.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (output != null) {
                    output.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

}
