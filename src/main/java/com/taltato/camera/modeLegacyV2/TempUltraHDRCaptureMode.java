/*
 * Captures one 10-bit P010 frame and saves it either as an Ultra HDR JPEG (JPEG_R) or as a plain
 * JPEG from offline post-processing. onShutterButtonClick sends the request, and the Image from
 * the reader and its TotalCaptureResult arrive separately; whichever comes second calls
 * processCaptureImage. processCaptureImage packs the P010 planes into one array and runs
 * OfflinePostProc on the frame to get a YUV output image. It then either asks OfflinePostProc for
 * a JPEG, or on API 34 and up pairs the HDR P010 data with an I420 SDR rendition through
 * compressToJpegR. configPreview installs a preview callback that keeps the latest result, which
 * applyCaptureKeys uses when a shutter request is built.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.ColorSpace;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.util.Size;

import androidx.annotation.NonNull;

import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TempUltraHDRCaptureMode extends AbstractModeImpl {
    private static final String TAG = "TempUltraHDRCaptureMode";

    private final TexturePreview mTexturePreview;
    private final YuvImageCapture mImageCapture;

    private static final boolean SUPPORT_DUMP = false;
    /**
     * Setting this to true makes yuvImage null in processCaptureImage, which sends every capture
     * down the plain JPEG path.
     */
    private static final boolean DISABLE_JPEG_R = false;

    public TempUltraHDRCaptureMode(int modeIndex, IModuleReference moduleReference,
                                   IModuleRequester moduleRequester) {
        super(modeIndex, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        // The still output delivers P010 frames, which processCaptureImage expects: two planes at
        // 2 bytes per sample.
        mImageCapture = new YuvImageCapture(moduleReference, moduleRequester,
                ImageFormat.YCBCR_P010, 1);
    }

    @NonNull
    @Override
    public List<OutputConfiguration> configOutputStream(@NonNull SurfaceTexture surfaceTexture,
                                                        @NonNull Size previewSize,
                                                        @NonNull Size pictureSize,
                                                        @NonNull CaptureRequest.Builder sharedRequestBuilder) {
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        mTexturePreview.configOutputStream(outputConfigurations, surfaceTexture, previewSize,
                sharedRequestBuilder);

        mImageCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize,
                sharedRequestBuilder);
        return outputConfigurations;
    }

    @Override
    public void configPreview(@NonNull CameraCaptureSession session,
                              @NonNull CaptureRequest.Builder builder,
                              @NonNull List<OutputConfiguration> outputConfigurations,
                              @NonNull SurfaceTexture surface) {
        mTexturePreview.configPreview(session, builder, outputConfigurations, surface);
        // Each completed preview frame overwrites mPreviewResult, so a shutter press builds its
        // request from the newest preview state.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(
                    @NonNull CameraCaptureSession session,
                    @NonNull CaptureRequest request,
                    @NonNull TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                mPreviewResult = result;
            }
        });
    }

    /**
     * Stays null until the first preview frame completes. It is passed to applyCaptureKeys as it
     * is.
     */
    private TotalCaptureResult mPreviewResult;

    @Override
    public boolean onShutterButtonClick() {
        LogUtil.i(TAG, "onShutterButtonClick: ");
        // Refuses the press while the camera is closed or a capture is running, so at most one
        // image and result pair is pending.
        if (!isOpened() || mImageCapture.isCapturing()) {
            return false;
        }
        // Processing starts once both the image and its capture result have arrived
        TotalCaptureResult[] imgResult = new TotalCaptureResult[1];
        // These one-element arrays are created fresh on each press and captured by both callbacks.
        // This lets the callbacks share mutable slots without mixing frames from different
        // presses.
        Image[] imgCapture = new Image[1];

        CaptureRequest.Builder requestBuilder =
                createCaptureRequestBuilder(getCameraDevice());
        // Full sensor resolution is used when the front camera is active and the product flag is
        // set, or when the high-picture-size preference is exactly "on". For example, the back
        // camera with the preference set to "off" stays in default pixel mode.
        boolean enableHighResolutionCapture =
                (isFrontCam() && ProductConfig.isSupportFrontCamUseQCFASizeDefault)
                        || "on".equals(getPreferenceValueForKey("pref_camera_high_picture_size_key"));
        if (enableHighResolutionCapture) {
            requestBuilder.set(CaptureRequest.SENSOR_PIXEL_MODE,
                    CameraMetadata.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION);
        }
        applyCaptureKeys(requestBuilder, mPreviewResult, false, true);
        mImageCapture.configCaptureRequestBuilder(requestBuilder);

        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureStarted(@NonNull CameraCaptureSession session,
                                         @NonNull CaptureRequest request, long timestamp, long frameNumber) {
                LogUtil.i(TAG, "onCaptureStarted: timestamp=" + timestamp + ", frameNumber=" + frameNumber);
            }

            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                           @NonNull CaptureRequest request,
                                           @NonNull TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: frameNumber=" + result.getFrameNumber());
                // Stores the result first, so that if the image already arrived it is processed
                // now, and if not, the image listener finds the result waiting.
                imgResult[0] = result;
                if (imgCapture[0] != null && result != null) {
                    processCaptureImage(imgCapture[0], result);
                }
            }

            @Override
            public void onCaptureFailed(@NonNull CameraCaptureSession session,
                                        @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: " + failure.getFrameNumber());
            }
        };

        ImageReader.OnImageAvailableListener listener = imageReader -> {
            Image image = imageReader.acquireLatestImage();
            if (image != null) {
                LogUtil.d(TAG, String.format("w:%d, h:%d, f:%d",
                        image.getWidth(),
                        image.getHeight(),
                        image.getFormat()));
                imgCapture[0] = image;
                if (imgCapture[0] != null) {
                    // If the capture result has not arrived yet, the image waits in imgCapture[0],
                    // and onCaptureCompleted starts processing when the result comes in.
                    TotalCaptureResult result = imgResult[0];
                    if (result != null) {
                        processCaptureImage(imgCapture[0], result);
                    }
                }
            }
        };

        return mImageCapture.capture(requestBuilder.build(), captureCallback,
                listener, null, mModuleReference.getHandler());
    }

    private void processCaptureImage(Image rawImage, TotalCaptureResult result) {
        long t = System.currentTimeMillis();

        // P010 uses 2 bytes per sample. The Y plane needs width*height*2 bytes and the interleaved
        // UV plane needs width*(height/2)*2, which adds up to width*height*3. For 4000x3000 that
        // is 24,000,000 plus 12,000,000, or 36,000,000 bytes.
        byte[] rawData = new byte[rawImage.getWidth() * rawImage.getHeight() * 3];
        int offset = 0;
        LogUtil.d(TAG, "panes:" + rawImage.getPlanes().length);
        // Only plane 0 (Y) and plane 1 (interleaved UV) are copied. UV has half as many rows, and
        // because U and V alternate, its rows are the same width*2 bytes long as Y rows.
        for (int i = 0; i < 2; i++) {
            Image.Plane plane = rawImage.getPlanes()[i];
            ByteBuffer planeBuffer = plane.getBuffer();
            int rowBytes = rawImage.getWidth() * 2;
            int rows = i == 0 ? rawImage.getHeight() : rawImage.getHeight() / 2;
            for (int row = 0; row < rows; row++) {
                // Each source row starts at row*rowStride, which skips any padding after the
                // pixels. The length is clamped to what is left in the buffer, because the last
                // row may end before a full stride.
                int start = row * plane.getRowStride();
                int length = Math.min(rowBytes, planeBuffer.capacity() - start);
                planeBuffer.position(start);
                planeBuffer.get(rawData, offset, length);
                // The offset always advances by the full rowBytes, so every row starts at its
                // packed position in rawData even when a copy was clamped.
                offset += rowBytes;
            }
            // Rewinds the plane buffer so its position is back at 0 for anything that reads the
            // plane later.
            plane.getBuffer().rewind();
        }
        LogUtil.d(TAG, "hdr image offset:" + offset);

        // A null result here means no Ultra HDR encode. That happens when JPEG_R is disabled or
        // the device runs below API 34, where this YuvImage constructor with a color space is
        // unavailable.
        YuvImage yuvImage = DISABLE_JPEG_R || Build.VERSION.SDK_INT < VERSION_CODES.UPSIDE_DOWN_CAKE ? null :
                new YuvImage(rawData,
                        ImageFormat.YCBCR_P010,
                        rawImage.getWidth(),
                        rawImage.getHeight(),
                        null,
                        ColorSpace.get(ColorSpace.Named.BT2020_HLG));
        ArrayList<Image> rawImages = new ArrayList<>();
        ArrayList<Image> yuvImages = new ArrayList<>();
        ArrayList<TotalCaptureResult> results = new ArrayList<>();
        rawImages.add(rawImage);
        results.add(result);
        // Gets an output image the same size as the capture from OfflinePostProc, to be filled by
        // doProcessOffline.
        Image sImage = OfflinePostProc.dequeueYuvInputImage(rawImage.getWidth(),
                rawImage.getHeight());
        yuvImages.add(sImage);

        // Each edge of the crop region is doubled before it goes into the offline settings; for
        // example, (0,0,2000,1500) becomes (0,0,4000,3000). The Rect is changed in place.
        Rect cropRegion = result.get(CaptureResult.SCALER_CROP_REGION);
        cropRegion.left *= 2;
        cropRegion.top *= 2;
        cropRegion.right *= 2;
        cropRegion.bottom *= 2;

        // The offline pass gets night mode NONE, this camera's id, the scaled crop, the TMC data
        // copied from the capture result, ADRC path 0 and raw HDR enabled.
        Map<CaptureRequest.Key<?>, Object> offlineSettings = new HashMap<>();
        offlineSettings.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                SettingCharacteristics.NightSceneMode.NONE.ordinal());
        offlineSettings.put(SettingCharacteristics.NT_NIGHT_OFFLINE_REQUEST_KEY, mModuleRequester.getCameraId());
        offlineSettings.put(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        offlineSettings.put(SettingCharacteristics.NT_TMC_DATA_REQUEST, result.get(SettingCharacteristics.NT_TMC_DATA_RESULT));
        offlineSettings.put(SettingCharacteristics.QTI_CHI_ENABLE_ADRC_PATH_REQUEST, 0);
        offlineSettings.put(SettingCharacteristics.NT_RAW_HDR_ENABLE, 1);

        long t1 = System.currentTimeMillis();
        OfflinePostProc.doProcessOffline(rawImages,
                yuvImages,
                results,
                4,
                offlineSettings);
        LogUtil.d(TAG, "P010ToYUV span time = " + (System.currentTimeMillis() - t1));

        // This path saves OfflinePostProc's JPEG of the processed YUV image with an empty tag.
        if (yuvImage == null) {
            JpegData jpegData = OfflinePostProc.getJpegDataByOffline(yuvImages.get(0), result, offlineSettings);
            addPhotoToStorage(jpegData, "", true);
        } else {
            if (yuvImage != null) {
                long t2 = System.currentTimeMillis();
                // The I420 buffer holds width*height luma bytes plus a quarter of that for each
                // chroma plane: width*height*3/2. For 4000x3000 that is 18,000,000 bytes.
                ByteBuffer buffer = ByteBuffer.allocateDirect(rawImage.getWidth()
                        * rawImage.getHeight() * 3 / 2);
                YuvUtils.convertImageToI420(yuvImages.get(0), buffer, 0,
                        false);
                // This SDR rendition is built from the offline-processed output, while yuvImage
                // carries the original P010 data. compressToJpegR combines the two at quality 90.
                YuvImage p010 = new YuvImage(buffer.array(),
                        ImageFormat.YUV_420_888,
                        rawImage.getWidth(),
                        rawImage.getHeight(),
                        null);

                long t3 = System.currentTimeMillis();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                if (Build.VERSION.SDK_INT >= VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    yuvImage.compressToJpegR(p010, 90, outputStream);
                }

                LogUtil.d(TAG, "ultra-hdr encode span time = " + (System.currentTimeMillis() - t3));
                LogUtil.d(TAG, "ultra-hdr encode + i420 span time = " + (System.currentTimeMillis() - t2));
                // The orientation from the capture result is written into EXIF, because the
                // encoded bytes carry none of their own.
                byte[] resultData = JpegData.addOrientationExif(outputStream.toByteArray(),
                        result.get(CaptureResult.JPEG_ORIENTATION));
                JpegData jpegData = new JpegData(resultData,
                        rawImage.getTimestamp() / 1_000,
                        rawImage.getWidth(),
                        rawImage.getHeight());
                addPhotoToStorage(jpegData, "ultra-hdr", true);
                // Closes the offline output image once both encodes have read from it.
                yuvImages.get(0).close();
            }
        }
        // The captured Image is closed last, after every read of its planes.
        rawImage.close();
        LogUtil.d(TAG, "span time = " + (System.currentTimeMillis() - t));
    }

    /**
     * Writes the first two planes of a P010 or YUV_420_888 image to files, with the size and tag
     * in the file name. For P010 only capacity/scale bytes of each plane are written, and other
     * formats write nothing. Each buffer is rewound after the read so the image can still be
     * consumed.
     */
    private void saveImageData(Image image, int scale, String tag) {
        final Image.Plane[] planes = image.getPlanes();
        if (ImageFormat.YCBCR_P010 == image.getFormat()) {
            for (int index = 0; index < 2; index++) {
                final ByteBuffer buffer = planes[index].getBuffer();
                final byte[] data = new byte[buffer.capacity() / scale];
                planes[index].getBuffer().get(data);
                planes[index].getBuffer().rewind();

                SubModeUtil.saveData(data, "/storage/emulated/0/Android/data/com.taltato.camera/cache/ultrahdr",
                        "IMG_" + tag + "_" + image.getWidth() / scale
                                + "x" + image.getHeight() / scale + ".p010");
            }
        } else if (ImageFormat.YUV_420_888 == image.getFormat()) {
            for (int index = 0; index < 2; index++) {
                final ByteBuffer buffer = planes[index].getBuffer();
                final byte[] data = new byte[buffer.capacity()];
                planes[index].getBuffer().get(data);
                planes[index].getBuffer().rewind();

                SubModeUtil.saveData(data, "/storage/emulated/0/Android/data/com.taltato.camera/cache/ultrahdr",
                        "IMG_" + tag + "_" + image.getWidth() / scale
                                + "x" + image.getHeight() / scale + ".i420");
            }
        }
    }
}
