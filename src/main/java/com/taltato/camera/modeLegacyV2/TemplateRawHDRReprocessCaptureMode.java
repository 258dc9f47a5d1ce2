/*
 * Captures one RAW_SENSOR frame per shutter press and turns it into a saved JPEG through two
 * offline post-processing passes. configOutputStream adds preview and raw outputs.
 * configInputStream either asks for a raw reprocess input stream or, when the device lacks one,
 * installs a preview callback that keeps the latest preview result. On shutter, the capture result
 * and raw image are fed separately into mImageCaptureMatcher, whose listener posts rawHdrProcess
 * to CapturePostProcessingCenter. That method runs raw to P010 and then P010 to YUV, encodes the
 * JPEG and resets the matcher for the next capture.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.ImageFormat;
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
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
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
    private static final String TAG = "TemplateRawHDRReprocessCaptureMode";

    private final TexturePreview mTexturePreview;
    /**
     * Supplies the raw output stream, its format and the picture size used for offline buffers;
     * onCaptureEnd is called on it after each processed capture.
     */
    private final RawImageCapture mRawImageCapture;
    /**
     * Receives the capture result and the raw image from different callbacks and hands both to its
     * listener; it is cleared after each processed capture and on destroy.
     */
    private final CaptureResultImageMatcher mImageCaptureMatcher = new CaptureResultImageMatcher(false);
    /**
     * Writes into the session's input surface; it exists only when the session was created with an
     * input configuration.
     */
    private ImageWriter mImageWriter;
    /**
     * Set only by the preview callback installed when raw input is unsupported;
     * onShutterButtonClick copies capture keys from it, so it may be null before the first preview
     * frame completes.
     */
    private TotalCaptureResult mPreviewResult;
    private final static boolean SUPPORT_ONLY_FULL_INPUT = true;
    private final static boolean SUPPORT_DUMP_P010PD10 = false;

    public TemplateRawHDRReprocessCaptureMode(int modeIndex, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeIndex, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mRawImageCapture = new RawImageCapture(moduleReference, moduleRequester, ImageFormat.RAW_SENSOR, 3);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewTexture, Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
        // Preview is added before the raw stream, so the raw output follows the preview output in
        // the list.
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        mTexturePreview.configOutputStream(outputConfigurations, previewTexture, previewSize, builder);
        mRawImageCapture.configOutputStream(outputConfigurations, previewTexture, pictureSize, builder);
        return outputConfigurations;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
        CameraCharacteristics cameraCharacteristics = getCameraCharacteristics();
        StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        int rawFormat = mRawImageCapture.getFormat();
        // A reprocessable input stream is requested only if the device lists the raw capture
        // format among its input formats.
        if (Arrays.stream(streamConfigurationMap.getInputFormats()).anyMatch(cameraFormat -> cameraFormat == rawFormat)) {
            return new InputConfiguration(pictureSize.getWidth(), pictureSize.getHeight(), rawFormat);
        }
        // Without raw input support, each completed preview frame overwrites mPreviewResult so the
        // shutter path can copy its settings.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                mPreviewResult = result;
            }
        });
        // Null means the session has no input stream, so getInputSurface in configPreview returns
        // null and no writer is created.
        return null;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> outputConfigurations, SurfaceTexture previewTexture) {
        Surface surface = session.getInputSurface();
        // The writer is rebuilt on every preview configuration, because the old one points at the
        // previous session's input surface.
        if (mImageWriter != null) {
            mImageWriter.close();
        }
        if (surface != null) {
            // At most 2 images can be dequeued from this writer at once.
            mImageWriter = ImageWriter.newInstance(surface, 2);
        }
        mTexturePreview.configPreview(session, builder, outputConfigurations, previewTexture);
    }

    @Override
    public void onDestroy() {
        // Release runs on the post-processing center, the same place rawHdrProcess runs, rather
        // than on the caller's thread.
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
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        // Copies settings from the latest preview result into the still request before this mode's
        // overrides are applied.
        applyCaptureKeys(builder, mPreviewResult, false, true);
        mRawImageCapture.configCaptureRequestBuilder(builder);
        // Read before the overrides below and captured by the listener; if the builder holds no
        // crop region this is null, and rawHdrProcess falls back to the result's crop.
        Rect rect = builder.get(CaptureRequest.SCALER_CROP_REGION);
        LogUtil.d(TAG, "request crop:" + rect);
        final List<CaptureRequest> captureRequests = new ArrayList<>();

        // Overrides for the raw frame: no ZSL, no night mode, fast noise reduction, custom noise
        // reduction off, scene mode off, and exposure compensation of -3 steps.
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
        builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraCharacteristics.NOISE_REDUCTION_MODE_FAST);
        builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte)0);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraCharacteristics.CONTROL_SCENE_MODE_DISABLED);
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -3);
        CaptureRequest captureRequest = builder.build();
        captureRequests.add(captureRequest);
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.d(TAG, "capture callback time:" + result.get(CaptureResult.SENSOR_TIMESTAMP));
                mImageCaptureMatcher.setCameraCaptureCallback(result);
            }
        };

        // acquireLatestImage skips any older queued frames, so only the newest raw image reaches
        // the matcher.
        ImageReader.OnImageAvailableListener onImageAvailableListener = imageReader -> {
            Image image = imageReader.acquireLatestImage();
            if (image != null) {
                LogUtil.d(TAG, "raw onImageAvailable time:" + image.getTimestamp());
                mImageCaptureMatcher.setInputImage(image);
            }
        };
        // Once the matcher has both an image and a result, the heavy HDR work is moved off the
        // camera handler onto the post-processing center.
        mImageCaptureMatcher.setImageReferenceListener((inputImage, result, rawType) -> {
            LogUtil.d(TAG, "image length:" + inputImage.getPlanes().length + ", image time:" + inputImage.getTimestamp() + ", result time:" + result.get(CaptureResult.SENSOR_TIMESTAMP));
            CapturePostProcessingCenter.getInstance().post(() -> rawHdrProcess(inputImage, result, rect));
        });

        // The burst holds a single request, so one raw frame and one result are expected per
        // press.
        return mRawImageCapture.captureBurst(captureRequests, captureCallback, onImageAvailableListener, null, mModuleReference.getHandler());
    }

    /**
     * Sends a raw image back through the camera as a reprocess request built from its capture
     * result, then turns the output into a JPEG that is added to storage.
     */
    private void reprocess(Image image, TotalCaptureResult result) {
        CameraDevice device = mModuleReference.getCameraCaptureSession().getDevice();
        try {
            CaptureRequest.Builder reProcessRequestBuilder = device.createReprocessCaptureRequest(result);
            ImageReader.OnImageAvailableListener jpegListener = imageReader -> {
                Image jpegImage = imageReader.acquireLatestImage();
                int width = jpegImage.getWidth();
                int height = jpegImage.getHeight();
                // Sensor timestamps are in nanoseconds; dividing by 1000 gives microseconds, e.g.
                // 5,000,000 ns becomes 5000.
                long time = jpegImage.getTimestamp() / 1000;
                // A 4:2:0 frame needs 1.5 bytes per pixel; for 4000x3000 that is 18,000,000 bytes.
                byte[] yuv = new byte[jpegImage.getWidth() * jpegImage.getHeight() * 3 / 2];
                SubModeUtil.imageToNV12(jpegImage, yuv);
                jpegImage.close();
                JpegData jpegData = convertYuvToJpeg(yuv, width, height, time, result);
                addPhotoToStorage(jpegData, "", true);
            };
            mRawImageCapture.configCaptureRequestBuilder(reProcessRequestBuilder);
            // The input image must be queued to the writer before the reprocess request is
            // submitted, since that request consumes it from the input surface.
            mImageWriter.queueInputImage(image);
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    LogUtil.e(TAG, "capture reprocess request fail, request = "
                            + request + ", failure = " + failure.getReason());
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                }
            };
            mRawImageCapture.capture(reProcessRequestBuilder.build(), captureCallback, jpegListener, null, null);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "reprocess: ", e);
        }

    }

    private void rawHdrProcess(Image image, TotalCaptureResult result, Rect rect) {
        // Only single-plane raw input is processed; the matcher is reset in every case
        if (image.getPlanes().length == 1) {
            int width = mRawImageCapture.getPictureSize().getWidth();
            int height = mRawImageCapture.getPictureSize().getHeight();
            ArrayList<Image> inputList = new ArrayList<>();
            ArrayList<Image> outputList = new ArrayList<>();
            ArrayList<TotalCaptureResult> results = new ArrayList<>();
            // The crop region is scaled by this factor in place; e.g. left 100, right 2100 become
            // 200 and 4200, and the caller's Rect object is changed too.
            int diff = 2;
            inputList.add(image);
            results.add(result);
            outputList.add(OfflinePostProc.dequeueP010InputImage(width, height));
            LogUtil.d(TAG, "p010 image planes:" + outputList.get(0).getPlanes().length);

            if (rect == null) {
                rect = result.get(CaptureResult.SCALER_CROP_REGION);
            }
            rect.left = rect.left * diff;
            rect.top = rect.top * diff;
            rect.right = rect.right * diff;
            rect.bottom = rect.bottom * diff;
            // Settings handed to both offline passes: night mode off, the camera id, the scaled
            // crop and a brightness level of 1.
            Map<Object, Object> map = new HashMap<>();
            map.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE);
            map.put(SettingCharacteristics.NT_NIGHT_OFFLINE_REQUEST_KEY, mModuleRequester.getCameraId());
            map.put(CaptureRequest.SCALER_CROP_REGION, rect);
            map.put(SettingCharacteristics.NT_NIGHT_OFFLINE_BRIGHT_LEVEL, 1F);

            // First pass with mode 3 reads the raw frame into the dequeued P010 buffer; extra
            // outputs, if the library appends any, are read below as pd10 images.
            OfflinePostProc.doProcessOffline(inputList, outputList, results, 3, map);

            LogUtil.d(TAG, "p010 image offline end");
            String date = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date(System.currentTimeMillis()));
            Image p010Image = outputList.get(0);
            saveP010PD10(p010Image, 1, date, ".p010");
            // The raw input is no longer needed after the first pass, so it is closed before the
            // second pass.
            for (Image input : inputList) {
                input.close();
            }
            inputList.clear();
            Image pd10Image3 = null;
            Image pd10Image4 = null;
            Image pd10Image5 = null;
            // Each optional extra output is saved with type 4, 16 or 64 according to its position
            // 1, 2 or 3 in the list.
            if (outputList.size() > 1) {
                pd10Image3 = outputList.get(1);
                saveP010PD10(pd10Image3, 4, date, ".pd10");
            }
            if (outputList.size() > 2) {
                pd10Image4 = outputList.get(2);
                saveP010PD10(pd10Image4, 16, date, ".pd10");
            }
            if (outputList.size() > 3) {
                pd10Image5 = outputList.get(3);
                saveP010PD10(pd10Image5, 64, date, ".pd10");
            }
            outputList.clear();

            // Second pass input is the P010 image only, with a freshly dequeued YUV buffer as
            // output.
            inputList.add(p010Image);
            outputList.add(OfflinePostProc.dequeueYuvInputImage(width, height));
            // inputList holds only the P010 image here, so every non-null pd10 image is closed
            // before the second pass.
            if (!inputList.contains(pd10Image3) && pd10Image3 != null) {
                pd10Image3.close();
            }
            if (!inputList.contains(pd10Image4) && pd10Image4 != null) {
                pd10Image4.close();
            }
            if (!inputList.contains(pd10Image5) && pd10Image5 != null) {
                pd10Image5.close();
            }
            // Mode 4 converts P010 to YUV, reusing the first pass's results and settings map.
            OfflinePostProc.doProcessOffline(inputList, outputList, results, 4, map);
            // The JPEG is built from the YUV output and the raw frame's capture result, then added
            // to storage.
            JpegData jpegData = OfflinePostProc.getJpegDataByOffline(outputList.get(0), result, map);
            addPhotoToStorage(jpegData, "", true);

            // Both buffers are closed once the JPEG is stored, returning them to their sources.
            for (Image input : inputList) {
                input.close();
            }
            for (Image output : outputList) {
                output.close();
            }

            outputList.clear();
            inputList.clear();
        }

        // Runs even when the image was skipped, so a bad frame still ends the capture and frees
        // the matcher.
        mImageCaptureMatcher.clear();
        mRawImageCapture.onCaptureEnd();
    }

    /**
     * Mirrors the NV21 data in place when needed, encodes it as JPEG and attaches EXIF with the
     * orientation, location and capture result.
     */
    private JpegData convertYuvToJpeg(byte[] yuv, int width, int height, long time, CaptureResult result) {
        int jpegOrientation = getCaptureOrientation();
        // 翻转后操作，旋转角度要转变为jpeg的角度
        if (isMirror()) {
            SubModeUtil.doNv21Mirror(yuv, width, height);
            // Mirroring flips the frame, so the EXIF rotation turns by half a circle: 90 becomes
            // 270, and 270 becomes 90.
            jpegOrientation = (jpegOrientation + 180) % 360;
        }
        byte[] jpegData = SubModeUtil.nv21ToJpeg(yuv, width, height);
        JpegData data = new JpegData(jpegData, time, width, height);
        data.addExifMessage(System.currentTimeMillis(), jpegOrientation, getLocation(), result);
        return data;
    }

    private void saveP010PD10(Image image, int type, String date, String suffix) {
    }

    /**
     * Writes data to folderPath/fileName and creates the folder first; it returns silently on null
     * data or when the folder cannot be created, and prints IO errors instead of throwing.
     */
    private static void saveData(byte[] data, String folderPath, String fileName) {
        if (data == null) {
            return;
        }
        File folder = new File(folderPath);
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                return;
            }
        }
        File file = new File(folder, fileName);
        FileOutputStream fos = null;
        try {
            // Opened in append mode, so writing the same name again adds to the existing file
            // rather than replacing it.
            fos = new FileOutputStream(file, true);
            fos.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
