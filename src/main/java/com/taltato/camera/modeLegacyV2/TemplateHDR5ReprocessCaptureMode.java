/*
 * Captures a three-frame raw exposure burst and merges it into one HDR JPEG. The first frame uses
 * whatever exposure compensation the builder already had, the second 0 and the third -5. Capture
 * results and raw images arrive on separate callbacks and are parked in two maps keyed by sensor
 * timestamp. Once both maps hold three entries, the work is posted to CapturePostProcessingCenter.
 * There each raw frame is turned into YUV by OfflinePostProc, and the last frame is turned into
 * YUV a second time with a brightness gain. The resulting four YUV frames go to Hdr5CaptureUtil,
 * and the merged output is encoded and stored. Capture is blocked until the parked images have
 * been closed and cleared.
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
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.SystemProperties;
import android.util.LongSparseArray;
import android.util.Size;
import android.view.Surface;

import com.taltato.algolib.hdr5capture.Hdr5CaptureUtil;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.ImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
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

public class TemplateHDR5ReprocessCaptureMode extends AbstractModeImpl {
    private static final String TAG = "TemplateHDR5ReprocessCaptureMode";
    /**
     * When false, asyncHdr5Process sends each frame to hdr5Process rather than to the
     * ImageWriter-based reprocess path.
     */
    private static final boolean SUPPORT_RAW2RAW = false;
    private static final boolean SUPPORT_HDR5_PROCESS = true;
    /**
     * Number of YUV inputs handed to Hdr5CaptureUtil per shot: three burst frames plus one
     * brightened copy of the last processed frame.
     */
    private static final int ARC_HDR_MAX_INPUT_IMAGE_NUM = 4;
    private static final String HDR5_CAPTURE_YUV_DUMP_PROP = "com.taltato.camera.hdr5.yuv.dump";
    private static final String HDR5_CAPTURE_JPEG_DUMP_PROP = "com.taltato.camera.hdr5.jpeg.dump";
    /**
     * These flags are static, so each construction rereads the system properties and overwrites
     * them for every instance.
     */
    private static boolean SUPPORT_DUMP_YUV = false;
    private static boolean SUPPORT_DUMP_JPEG = false;

    private final TexturePreview mTexturePreview;
    private final RawImageCapture mRawImageCapture;
    private final YuvImageCapture mYuvImageCapture;
    /**
     * Counts offline-processed frames within one burst. It indexes mOfflineOutImage and is reset
     * to 0 on each shutter press.
     */
    private int mIndex = 0;
    private Image[] mOfflineOutImage = new Image[ARC_HDR_MAX_INPUT_IMAGE_NUM];
    /**
     * Brightness (exposure in ms times the ISO gain) of the first frame processed in a burst, used
     * as the numerator of the fourth frame's bright level.
     */
    private float mBrightEv0;

    private ImageWriter mImageWriter;
    /**
     * Both maps are keyed by SENSOR_TIMESTAMP, so a capture result and its raw image meet under
     * the same key whichever callback arrives first.
     */
    private final LongSparseArray<TotalCaptureResult> mPendingImageInfos = new LongSparseArray<>();
    private final LongSparseArray<Image> mPendingImages = new LongSparseArray<>();

    public TemplateHDR5ReprocessCaptureMode(int id, IModuleReference moduleReference,
                                               IModuleRequester moduleRequester) {
        super(id, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mRawImageCapture = new RawImageCapture(moduleReference, moduleRequester, ImageFormat.RAW_SENSOR, 3);
        mYuvImageCapture = new YuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 3);

        SUPPORT_DUMP_YUV = SystemProperties.getBoolean(HDR5_CAPTURE_YUV_DUMP_PROP, false);
        SUPPORT_DUMP_JPEG = SystemProperties.getBoolean(HDR5_CAPTURE_JPEG_DUMP_PROP, false);
    }

    @Override
    public int getSessionType() {
        return 36874;
    }

    @Override
    public List<OutputConfiguration> configOutputStream(
            SurfaceTexture texture,
            Size previewSize,
            Size pictureSize,
            CaptureRequest.Builder builder) {
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        mTexturePreview.configOutputStream(outputConfigurations, texture, previewSize, builder);
        mRawImageCapture.configOutputStream(outputConfigurations, texture, pictureSize, builder);
        mYuvImageCapture.configOutputStream(outputConfigurations, texture, pictureSize, builder);
        return outputConfigurations;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
        CameraCharacteristics characteristics = getCameraCharacteristics();
        StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        int format = mRawImageCapture.getFormat();
        // Only offers a reprocess input stream when the raw capture format is listed among the
        // device's input formats; otherwise null means no input stream is configured.
        if (Arrays.stream(streamConfigurationMap.getInputFormats()).anyMatch(f -> f == format)) {
            return new InputConfiguration(pictureSize.getWidth(), pictureSize.getHeight(), format);
        }
        return null;
    }

    @Override
    public void configPreview(CameraCaptureSession session,
                              CaptureRequest.Builder builder,
                              List<OutputConfiguration> configurations,
                              SurfaceTexture surfaceTexture) {
        // The input surface exists only when configInputStream returned a configuration, so
        // mImageWriter stays unset when raw input is unsupported.
        Surface surface = session.getInputSurface();
        // Closes any writer from an earlier session before replacing it, since each session has
        // its own input surface.
        if (mImageWriter != null) {
            mImageWriter.close();
        }
        if (surface != null) {
            mImageWriter = ImageWriter.newInstance(surface, 2);
        }
        mTexturePreview.configPreview(session, builder, configurations, surfaceTexture);
    }

    @Override
    public void onPreviewCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
    }

    @Override
    public void onDestroy() {
        // Release runs on the same post-processing center that runs asyncHdr5Process, rather than
        // on the calling thread.
        CapturePostProcessingCenter.getInstance().post(() -> {
            if (null != mRawImageCapture) {
                mRawImageCapture.release();
            }
            if (null != mYuvImageCapture) {
                mYuvImageCapture.release();
            }
            if (null != mImageWriter) {
                mImageWriter.close();
                mImageWriter = null;
            }
            mPendingImageInfos.clear();
            mPendingImages.clear();
            OfflinePostProc.unInit();
            OfflinePostProc.releaseResources();
            Hdr5CaptureUtil.unInit();
        });
    }

    @Override
    public boolean isCaptureAccessible() {
        // A non-empty mPendingImages means a burst is still collecting or being processed;
        // asyncHdr5Process clears it only after closing every image.
        LogUtil.d(TAG, "pending image size:" + mPendingImages.size());
        //当post的image被处理完后才可以进行下一次拍照
        return mPendingImages.size() == 0;
    }

    @Override
    public boolean onShutterButtonClick() {
        ImageCapture imageCapture = mRawImageCapture;

        CameraDevice device = getCameraDevice();
        CaptureRequest.Builder builder = createCaptureRequestBuilder(device);
        // Resetting here lets hdr5Process treat the first processed frame of this burst as the EV0
        // reference.
        mIndex = 0;
        imageCapture.configCaptureRequestBuilder(builder);
        List<CaptureRequest> requests = new ArrayList<>();
        // These settings are shared by all three requests, because each build() snapshots the
        // builder as it stands at that point.
        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        builder.set(SettingCharacteristics.ORG_AE_BRACKET_KEY, (byte)1);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        builder.set(SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY, 0);
        builder.set(SettingCharacteristics.NT_SR_ENABLE, 0);
        // The first request keeps whatever exposure compensation the builder already carried,
        // while the next two explicitly use 0 and -5.
        requests.add(builder.build());
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        requests.add(builder.build());
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -5);
        requests.add(builder.build());

        // Both callbacks run on the module handler. Each one stores its half of a frame and checks
        // whether three results and three images are now present, so the async job is posted by
        // whichever callback completes the set.
        return imageCapture.captureBurst(requests, new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.d(TAG, "capture callback time:" + result.get(CaptureResult.SENSOR_TIMESTAMP));
                // Keying by timestamp lets asyncHdr5Process pair this result with the raw image
                // whose getTimestamp matches.
                mPendingImageInfos.put(result.get(CaptureResult.SENSOR_TIMESTAMP), result);
                if (checkValid()) {
                    //异步处理
                    CapturePostProcessingCenter.getInstance().post(() -> asyncHdr5Process(imageCapture));
                }
            }
        }, reader -> {
            Image image = reader.acquireNextImage();
            if (null != image) {
                LogUtil.d(TAG, "raw onImageAvailable time:" + image.getTimestamp());
                // The image is kept open here; asyncHdr5Process closes it after processing.
                mPendingImages.put(image.getTimestamp(), image);
                if (checkValid()) {
                    //异步处理
                    CapturePostProcessingCenter.getInstance().post(() -> asyncHdr5Process(imageCapture));
                }
            }
        }, null, mModuleReference.getHandler());
    }

    /**
     * Only counts are checked, not whether the timestamps match; asyncHdr5Process simply skips any
     * result whose timestamp has no image.
     */
    private boolean checkValid() {
        return mPendingImageInfos.size() == 3 && mPendingImages.size() == 3;
    }

    private void asyncHdr5Process(ImageCapture imageCapture) {
        //调试用来比较每一帧的帧间时间差
        for (int i = mPendingImages.size() - 1; i >= 0; i--) {
            // Logs the gap between neighbouring frames, newest first. For example, keys 100, 133
            // and 166 log 33 twice.
            if (i < mPendingImages.size() - 1) {
                long prevKey = mPendingImages.keyAt(i + 1);
                long prevTime = mPendingImages.get(prevKey).getTimestamp();
                long currentKey = mPendingImages.keyAt(i);
                long currentTime = mPendingImages.get(currentKey).getTimestamp();
                LogUtil.d(TAG, "diffTimeStamp:" + (prevTime - currentTime));
            }
        }

        //遍历imageInfo数组，通过其时间戳获取对应的raw image
        for (int i = mPendingImageInfos.size() - 1; i >= 0; i--) {
            // Iterates from the largest key down, so frames reach hdr5Process newest first and the
            // newest frame becomes mIndex 0.
            TotalCaptureResult imageInfo = mPendingImageInfos.valueAt(i);
            long timestamp = imageInfo.get(CaptureResult.SENSOR_TIMESTAMP);
            Image image = mPendingImages.get(timestamp);
            if (null != image) {
                if (SUPPORT_RAW2RAW) {
                    reprocess(image, imageInfo);
                } else {
                    hdr5Process(image, imageInfo);
                }
            }
        }

        //遍历raw数组，将其image类型数据释放掉
        mPendingImageInfos.clear();
        // Every image is closed before the map is cleared. Clearing mPendingImages is what lets
        // isCaptureAccessible return true again.
        for (int i = 0; i < mPendingImages.size(); i++) {
            long timestamp = mPendingImages.keyAt(i);
            LogUtil.i(TAG, "image matcher close:" + i);
            mPendingImages.get(timestamp).close();
        }
        mPendingImages.clear();
        // Signals the end of the capture only after all frames are processed and released.
        imageCapture.onCaptureEnd();
    }

    private void reprocess(Image image, TotalCaptureResult imageInfo) {
        CameraCaptureSession session = mModuleReference.getCameraCaptureSession();
        CameraDevice cameraDevice = session.getDevice();
        CaptureRequest.Builder reprocessBuilder = null;
        try {
            // The reprocess request is built from the raw frame's own capture result, so it
            // carries that frame's metadata.
            reprocessBuilder = cameraDevice.createReprocessCaptureRequest(imageInfo);
            ImageReader.OnImageAvailableListener listener = reader -> {
                Image imageNV21 = reader.acquireLatestImage();
                int dstWidth = imageNV21.getWidth();
                int h = imageNV21.getHeight();
                long timeStamp = imageNV21.getTimestamp()/1000;
                // NV21 holds a full-size Y plane plus half-size interleaved VU, so 4000x3000 needs
                // 4000*3000*3/2 = 18,000,000 bytes.
                byte[] nv21Data = new byte[imageNV21.getWidth() * imageNV21.getHeight() * 3 / 2];
                SubModeUtil.imageToNV21(imageNV21, nv21Data);
                imageNV21.close();
                JpegData jpegData = convertYuvToJpeg(nv21Data, dstWidth, h, timeStamp, null);
                addPhotoToStorage(jpegData, "", true);

            };
            mYuvImageCapture.configCaptureRequestBuilder(reprocessBuilder);
            // The raw image is queued into the session's input surface before the request that
            // consumes it is submitted.
            mImageWriter.queueInputImage(image);
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                                            CaptureFailure failure) {
                    LogUtil.e(TAG, "capture reprocess request fail, request = " + request + ", failure = "
                            + failure.getReason());
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                               TotalCaptureResult result) {
                }
            };
            mYuvImageCapture.capture(reprocessBuilder.build(), captureCallback, listener, null, null);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "reprocess: ", e);
        }
    }

    private void hdr5Process(Image image, TotalCaptureResult result) {
        // The camera selector passed to Hdr5CaptureUtil.init is 2 for a wide-angle camera, 1 for a
        // front camera, and 0 otherwise. Init is called for every frame.
        int mainId = Utils.isWideAngleCam(mModuleRequester.getCameraId()) ? 2 : isFrontCam() ? 1 : 0;
        boolean isUw = Utils.isWideAngleCam(mModuleRequester.getCameraId());
        // Selects the per-camera gain factor that converts ISO into a relative brightness. Front
        // is tested before wide-angle here, the reverse of the mainId test above.
        int ISO100GainFactor = isFrontCam() ? ProductConfig.ISO100_GAIN_FACTOR_FRONT : isUw ? ProductConfig.ISO100_GAIN_FACTOR_UW : ProductConfig.ISO100_GAIN_FACTOR_MAIN;

        Hdr5CaptureUtil.init(mainId);
        // Only the first processed frame of a burst records the reference brightness.
        if (mIndex == 0) {
            mBrightEv0 = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000000.0f * (result.get(CaptureResult.SENSOR_SENSITIVITY) / 100.0f * ISO100GainFactor);
        }

        LogUtil.d(TAG, "mIndex:" + mIndex + ", AE:" + result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION));
        int outWidth = mYuvImageCapture.getPictureSize().getWidth();
        int outHeight = mYuvImageCapture.getPictureSize().getHeight();
        LogUtil.d(TAG, "outWidth:" + outWidth + ", outHeight:" + outHeight);
        Image outImage = OfflinePostProc.dequeueYuvInputImage(outWidth, outHeight);
        Rect srcCrop = result.get(CaptureResult.SCALER_CROP_REGION);
        // Each edge of the crop is doubled before it is passed to the offline processor in
        // dataMap.
        srcCrop.left *= 2;
        srcCrop.top *= 2;
        srcCrop.right *= 2;
        srcCrop.bottom *= 2;
        Map dataMap = new HashMap<>();
        dataMap.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR);
        dataMap.put(SettingCharacteristics.NT_NIGHT_OFFLINE_REQUEST_KEY, mModuleRequester.getCameraId());
        dataMap.put(CaptureRequest.SCALER_CROP_REGION, srcCrop);
        // The three burst frames are converted with a bright level of 1.0; only the extra fourth
        // frame gets a computed level.
        dataMap.put(SettingCharacteristics.NT_NIGHT_OFFLINE_BRIGHT_LEVEL, 1.0f);
        OfflinePostProc.doProcessOffline(image, outImage, result, 1, dataMap);
        mOfflineOutImage[mIndex++] = outImage;
        Hdr5CaptureUtil.setInputImage(outImage, result, mIndex - 1);
        // After the third frame, the same raw image is converted again with a bright level to make
        // the fourth input. For example, if the reference is 20 ms at ISO 400 and this frame is 5
        // ms at ISO 400, both with gain factor k, the level is (20*4k)/(5*4k) = 4.
        if (3 == mIndex) {
            float brightEv = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000000.0f * (result.get(CaptureResult.SENSOR_SENSITIVITY) / 100.0f * ISO100GainFactor);
            float brightLevel = mBrightEv0 / brightEv;
            dataMap.put(SettingCharacteristics.NT_NIGHT_OFFLINE_BRIGHT_LEVEL, brightLevel);
            outImage = OfflinePostProc.dequeueYuvInputImage(outWidth, outHeight);
            OfflinePostProc.doProcessOffline(image, outImage, result, 1, dataMap);
            mOfflineOutImage[mIndex++] = outImage;
            Hdr5CaptureUtil.setInputImage(outImage, result, mIndex - 1);
        }
        // Dumping happens only once all four inputs exist. Each dump writes an NV21 file named
        // IMG_<time>_<width>x<height>_<index>.yuv under the cache dir's hdr5 folder.
        if (SUPPORT_DUMP_YUV && ARC_HDR_MAX_INPUT_IMAGE_NUM == mIndex) {
            for (int i = 0; i < mOfflineOutImage.length; i++) {
                if (null != mOfflineOutImage[i]) {
                    String dateFormat = "yyyyMMdd_HHmmssSSS";
                    String timeStamp = new SimpleDateFormat(dateFormat).format(new Date(System.currentTimeMillis()));
                    String dirPath = mModuleReference.getActivity().getCacheDir().getAbsolutePath() + "/hdr5";
                    byte[] nv21Data = new byte[mOfflineOutImage[i].getWidth() * mOfflineOutImage[i].getHeight() * 3 / 2];
                    SubModeUtil.imageToNV21(mOfflineOutImage[i], nv21Data);
                    String name = "IMG_" + timeStamp + "_" + mOfflineOutImage[i].getWidth() + "x" + mOfflineOutImage[i].getHeight() + "_" + i +".yuv";
                    saveData(nv21Data, dirPath, name);
                }
            }
        }
        if (SUPPORT_DUMP_JPEG && ARC_HDR_MAX_INPUT_IMAGE_NUM == mIndex) {
            for (int i = 0; i < mOfflineOutImage.length; i++) {
                if (null != mOfflineOutImage[i]) {
                    JpegData jpegData = OfflinePostProc.getJpegDataByOffline(mOfflineOutImage[i], result, dataMap);
                    addPhotoToStorage(jpegData, "", true);
                }
            }
        }
        // The merge runs once per burst, when the fourth input has been set, using the size and
        // strides of the first input.
        if (ARC_HDR_MAX_INPUT_IMAGE_NUM == mIndex) {
            int dstWidth = mOfflineOutImage[0].getWidth();
            int h = mOfflineOutImage[0].getHeight();
            int stride = mOfflineOutImage[0].getPlanes()[0].getRowStride();
            int uvStride = mOfflineOutImage[0].getPlanes()[1].getRowStride();

            LogUtil.d(TAG, String.format("dstWidth:%d, h:%d, stride:%d, uvStride:%d", dstWidth, h, stride, uvStride));
            int orientation = getCaptureOrientation();
            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            Rect activeArraySize = result.get(CaptureResult.SCALER_CROP_REGION);
            // One row per reported face; getNormalizedFaceRectNum fills every row and returns the
            // same count.
            int[][] rect = new int[faces.length][4];
            int count = getNormalizedFaceRectNum(dstWidth, faces, activeArraySize, rect);
            outImage = OfflinePostProc.dequeueYuvInputImage(dstWidth, h);
            LogUtil.d(TAG, "hdr5 process start");
            // ISO falls back to 200 when the result lacks SENSOR_SENSITIVITY. The merged image is
            // written into outImage, which is then encoded and stored with the hdr5 tag.
            Hdr5CaptureUtil.process(outImage, orientation, rect, count,
                    (int)SettingCharacteristics.tryGet(result, CaptureResult.SENSOR_SENSITIVITY, 200), false);
            LogUtil.d(TAG, "hdr5 process end");
            long yuv2JpegTime = System.currentTimeMillis();
            JpegData jpegData = OfflinePostProc.getJpegDataByOffline(outImage, result, dataMap);
            addPhotoToStorage(jpegData, "hdr5", true);
            LogUtil.d(TAG, "app yuv2jpeg spend time:" + (System.currentTimeMillis() - yuv2JpegTime));
            // Both the merged output and all four offline inputs are closed after the JPEG has
            // been produced.
            if (null != outImage) {
                outImage.close();
            }
            for (Image img : mOfflineOutImage) {
                if (null != img) {
                    img.close();
                }
            }
        }
    }

    private JpegData convertYuvToJpeg(byte[] yuvData, int dstWidth, int h, long timeStamp, CaptureResult result) {
        int orientation = getCaptureOrientation();
        // Mirroring flips the NV21 data and turns the orientation half a turn, so 270 becomes
        // (270+180)%360 = 90.
        if (isMirror()) {
            SubModeUtil.doNv21Mirror(yuvData, dstWidth, h);
            orientation += 180;
            orientation %= 360;
        }
        // NV21 to JPEG
        byte[] jpegData = SubModeUtil.nv21ToJpeg(yuvData, dstWidth, h);

        JpegData data = new JpegData(jpegData, timeStamp, dstWidth, h);
        long dateTaken = System.currentTimeMillis();
        // The EXIF date is the encode time, not the sensor timestamp that JpegData receives.
        data.addExifMessage(dateTaken, orientation, getLocation(), result);
        return data;
    }

    private int getNormalizedFaceRectNum(int dstWidth, Face[] faces, Rect activeArraySize, int[][] rect) {
        int cnt = 0;
        for (Face face : faces) {
            Rect b = face.getBounds();
            // One ratio, from output width over crop width, scales both axes. Example: output
            // width 4000 over crop width 8000 gives 0.5, so a face left edge 1000 past the crop's
            // left edge becomes 500.
            float rateFaceArea = dstWidth / (float) activeArraySize.width();
            int[] arrays = new int[4];
            // Each edge is made relative to the crop origin before scaling, so coordinates are in
            // output-image pixels.
            arrays[0] = (int) ((b.left - activeArraySize.left) * rateFaceArea);
            arrays[1] = (int) ((b.top - activeArraySize.top) * rateFaceArea);
            arrays[2] = (int) ((b.right - activeArraySize.left) * rateFaceArea);
            arrays[3] = (int) ((b.bottom - activeArraySize.top) * rateFaceArea);
            rect[cnt++] = arrays;
        }
        return cnt;
    }

    private void saveData(byte[] bytes, String path, String name) {
        // A null buffer writes nothing. A directory that is missing and cannot be created also
        // ends the call silently.
        if (bytes == null) {
            return;
        }
        File pictureFileDir = new File(path);

        if (!pictureFileDir.exists() && !pictureFileDir.mkdirs()) {
            return;
        }
        File pictureFile = new File(pictureFileDir, name);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pictureFile);
            fos.write(bytes);
        } catch (IOException e) {
            // Write and close failures are only printed, so a dump can fail without interrupting
            // HDR processing.
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
