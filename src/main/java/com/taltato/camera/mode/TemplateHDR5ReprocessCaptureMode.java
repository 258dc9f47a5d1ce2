/*
 * Takes a burst of three RAW frames with different exposure compensation and pairs each frame with
 * its capture result by sensor timestamp. Once three of each have arrived, a post-processing
 * thread converts each frame offline to YUV, adds a brightened fourth copy of the last frame,
 * merges the four through Hdr5CaptureUtil and stores one JPEG. The session has preview, RAW and
 * YUV outputs, plus a RAW input stream fed by an ImageWriter when the device lists RAW as an input
 * format. The pending maps are filled on the camera handler and drained on the processing thread,
 * while mIndex, mIso, mBrightEv0 and mOfflineOutImage carry state across the per-frame hdr5Process
 * calls of one burst.
 */
package com.taltato.camera.mode;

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
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import com.taltato.algolib.hdr5capture.Hdr5CaptureUtil;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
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

    private final static String TAG = "TemplateHDR5ReprocessCaptureMode";
    /**
     * The two dump flags are static but are overwritten from system properties each time an
     * instance is constructed, so the last constructed mode sets them for all instances.
     */
    private static final String HDR5_CAPTURE_JPEG_DUMP_PROP = "com.taltato.camera.hdr5.jpeg.dump";
    private static boolean SUPPORT_DUMP_JPEG = false;
    private static final String HDR5_CAPTURE_YUV_DUMP_PROP = "com.taltato.camera.hdr5.yuv.dump";
    private static boolean SUPPORT_DUMP_YUV = false;
    /**
     * Four slots: the three burst frames plus the brightened copy of the last one; hdr5Process
     * merges only when mIndex reaches this count.
     */
    private static final int ARC_HDR_MAX_INPUT_IMAGE_NUM = 4;
    private final TexturePreview mTexturePreview;
    private static final boolean SUPPORT_HDR5_PROCESS = true;
    private static final boolean SUPPORT_RAW2RAW = false;
    private final RawImageCapture mRawImageCapture;
    private final YuvImageCapture mYuvImageCapture;
    private ImageWriter mImageWriter;
    /**
     * Brightness of the frame processed first (exposure in ms times ISO/100 times the gain
     * factor), kept so the last frame can be scaled to match it.
     */
    private float mBrightEv0;
    /**
     * Slot in mOfflineOutImage for the next processed frame; reset to 0 on each shutter press and
     * advanced by hdr5Process.
     */
    private int mIndex = 0;
    /**
     * ISO of the frame processed first, reused for the merge; 200 is the fallback passed to tryGet
     * when the result has no sensitivity.
     */
    private int mIso = 200;
    /**
     * Offline YUV outputs in the order they were handed to Hdr5CaptureUtil; they are closed after
     * the merge.
     */
    private Image[] mOfflineOutImage = new Image[ARC_HDR_MAX_INPUT_IMAGE_NUM];


    /**
     * Capture results keyed by SENSOR_TIMESTAMP, and below them the RAW images keyed by
     * Image.getTimestamp; pairing in asyncHdr5Process relies on the two values being equal for the
     * same frame.
     */
    private final LongSparseArray<TotalCaptureResult> mPendingImageInfos = new LongSparseArray<>();
    private final LongSparseArray<Image> mPendingImages = new LongSparseArray<>();

    public TemplateHDR5ReprocessCaptureMode(int id, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(id, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mRawImageCapture = new RawImageCapture(moduleReference, moduleRequester, ImageFormat.RAW_SENSOR, 3);
        mYuvImageCapture = new YuvImageCapture(moduleReference, moduleRequester,
                ImageFormat.YUV_420_888, 3);
        // Read once per construction, so a property change takes effect only for a mode created
        // afterwards.
        SUPPORT_DUMP_YUV = SystemProperties.getBoolean(HDR5_CAPTURE_YUV_DUMP_PROP, false);
        SUPPORT_DUMP_JPEG = SystemProperties.getBoolean(HDR5_CAPTURE_JPEG_DUMP_PROP, false);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewSurface, Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
        // Preview, RAW and YUV use cases each append their own output to the shared list, so the
        // session gets all three streams.
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        mTexturePreview.configOutputStream(outputConfigurations, previewSurface, previewSize, builder);
        mRawImageCapture.configOutputStream(outputConfigurations, previewSurface, pictureSize, builder);
        mYuvImageCapture.configOutputStream(outputConfigurations, previewSurface, pictureSize, builder);
        return outputConfigurations;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
        StreamConfigurationMap configs = getCameraCharacteristics().get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        int inputFormat = mRawImageCapture.getFormat();
        int[] inputFormats = configs.getInputFormats();
        // The reprocess input uses the RAW capture format at picture size, and only if the device
        // lists that format among its input formats.
        boolean match = Arrays.stream(inputFormats).anyMatch(f -> f == inputFormat);

        if (match) {
            return new InputConfiguration(pictureSize.getWidth(), pictureSize.getHeight(),
                    inputFormat);
        } else {
            // With no matching input format the session has no input stream, so configPreview
            // finds no input surface and creates no ImageWriter.
            return null;
        }
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder,
            List<OutputConfiguration> outputConfigurations, SurfaceTexture previewSurface) {
        Surface inputSurface = session.getInputSurface();
        // A writer from an earlier session is closed first, because it is bound to that session's
        // input surface.
        if (null != mImageWriter) {
            mImageWriter.close();
        }
        if (null != inputSurface) {
            // The writer can hold up to two queued input images for reprocess requests.
            mImageWriter = ImageWriter.newInstance(inputSurface, 2);
        }
        mTexturePreview.configPreview(session, builder, outputConfigurations, previewSurface);
    }

    @Override
    public void onDestroy() {
        // Release runs on the same post-processing center that runs asyncHdr5Process, rather than
        // on the caller's thread.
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
    public int getSessionType() {
        return 36874;
    }

    @Override
    public boolean isCaptureAccessible() {
        LogUtil.d(TAG, "pending image size:" + mPendingImages.size());
        // A new shutter press is allowed only after asyncHdr5Process has closed and cleared every
        // image of the previous burst.
        return mPendingImages.size() == 0;
    }

    @Override
    public boolean onShutterButtonClick() {
        CaptureRequest.Builder builder = createCaptureRequestBuilder(
                getCameraDevice());
        ImageCapture imageCapture = mRawImageCapture;
        // Resets the slot counter so hdr5Process starts filling mOfflineOutImage at slot 0 for
        // this burst.
        mIndex = 0;
        imageCapture.configCaptureRequestBuilder(builder);
        List<CaptureRequest> requests = new ArrayList<>();
        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
        // ZSL is disabled, AE bracketing is requested through the vendor key, and white balance is
        // locked so all three frames share one white balance.
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        builder.set(SettingCharacteristics.ORG_AE_BRACKET_KEY, (byte) 0x1);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, 0);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        builder.set(SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY, 0);
        builder.set(SettingCharacteristics.NT_SR_ENABLE, 0);

        // build() takes a snapshot of the builder, so each request keeps the settings made up to
        // that point: the first has the builder's own exposure compensation, the second 0 and the
        // third -5.
        requests.add(builder.build());

        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        requests.add(builder.build());

        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -5);
        requests.add(builder.build());
        // Completion results and image arrivals come on the module handler in any order, so both
        // callbacks store their half and check whether the burst is complete.
        return imageCapture.captureBurst(requests, new CameraCaptureSession.CaptureCallback(){
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.d(TAG, "capture callback time:"+ result.get(CaptureResult.SENSOR_TIMESTAMP));
                // Results are keyed by sensor timestamp so the image with the same timestamp can
                // be found later.
                mPendingImageInfos.put(result.get(CaptureResult.SENSOR_TIMESTAMP),result);
                // Only the last of the six arrivals sees three results and three images and posts
                // the processing task.
                if(checkValid()){
                    CapturePostProcessingCenter.getInstance().post(() -> asyncHdr5Process(imageCapture));
                }
        }}, reader -> {
            // acquireNextImage takes queued images one at a time, so a frame still waiting in the
            // reader is not dropped.
            Image image = reader.acquireNextImage();
            if (image != null) {
                LogUtil.d(TAG, "raw onImageAvailable time:"+ image.getTimestamp());
                mPendingImages.put(image.getTimestamp(),image);
                if(checkValid()){
                    CapturePostProcessingCenter.getInstance().post(() -> asyncHdr5Process(imageCapture));
                }
            }
        }, null, mModuleReference.getHandler());
    }

    private boolean checkValid() {
        // Three matches the three requests built in onShutterButtonClick.
        return mPendingImageInfos.size() == 3 && mPendingImages.size() == 3;
    }

    private void asyncHdr5Process(ImageCapture captureCallback) {
        // LongSparseArray keeps keys in ascending order, so this loop only logs the gap between
        // each pair of neighbouring image timestamps.
        for (int k = mPendingImages.size() - 1; k>=0; k--) {
            if (k < mPendingImages.size() - 1) {
                long ts0 = mPendingImages.keyAt(k + 1);
                long ts1 = mPendingImages.get(ts0).getTimestamp();
                long ts2 = mPendingImages.keyAt(k);
                long ts3 = mPendingImages.get(ts2).getTimestamp();
                long diffTimeStamp = ts1 - ts3;
                LogUtil.d(TAG, "diffTimeStamp:" + diffTimeStamp);
            }
        }
        // Results are visited from the largest sensor timestamp to the smallest, so slot 0 holds
        // the latest frame; a result without an image of the same timestamp is skipped and never
        // fills a slot.
        for (int k = mPendingImageInfos.size() - 1; k>=0; k--) {
            TotalCaptureResult result = mPendingImageInfos.valueAt(k);
            long timeStamp0 = result.get(CaptureResult.SENSOR_TIMESTAMP);
            Image img = mPendingImages.get(timeStamp0);
            if (img != null) {
                hdr5Process(img,result);
            }
        }
        // Clearing both maps makes isCaptureAccessible return true again for the next burst.
        mPendingImageInfos.clear();
        // close image
        for (int k = 0; k < mPendingImages.size(); ++k) {
            long key = mPendingImages.keyAt(k);
            LogUtil.i(TAG, "image matcher close:" + k);
            mPendingImages.get(key).close();
        }
        mPendingImages.clear();
        // Signals the RAW capture use case that this burst's processing has finished.
        captureCallback.onCaptureEnd();
    }

    /**
     * Sends one RAW image back through the camera for conversion: the request is built from the
     * frame's own capture result, the image is queued on the input writer, and the YUV output is
     * turned into NV21, then JPEG, then stored.
     */
    private void reprocess(Image image, TotalCaptureResult result) {
        CameraCaptureSession session = mModuleReference.getCameraCaptureSession();
        CameraDevice camera = session.getDevice();
        try {
            // A reprocess request must be built from the result of the capture that produced the
            // input image.
            CaptureRequest.Builder builder = camera.createReprocessCaptureRequest(result);
            ImageReader.OnImageAvailableListener onImageAvailableListener = reader -> {
                Image resultImage = reader.acquireLatestImage();
                int width = resultImage.getWidth();
                int height = resultImage.getHeight();
                long timestamp = resultImage.getTimestamp();
                long microTimestamp = timestamp / 1000;
                // NV21 holds 1.5 bytes per pixel, e.g. 4000x3000 gives 18,000,000 bytes.
                byte[] rawData = new byte[resultImage.getWidth() * resultImage.getHeight() * 3 / 2];
                SubModeUtil.imageToNV21(resultImage, rawData);
                resultImage.close();
                JpegData jpegData = convertYuvToJpeg(rawData, width, height, microTimestamp, null);
                addPhotoToStorage(jpegData, "", true);
            };
            mYuvImageCapture.configCaptureRequestBuilder(builder);
            // The image is queued before the request is submitted, so the request has an input
            // buffer to consume.
            mImageWriter.queueInputImage(image);
            CameraCaptureSession.CaptureCallback reprocessCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    // Do nothing
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session,
                        CaptureRequest request, CaptureFailure failure) {
                    LogUtil.e(TAG, "capture reprocess request fail, request = "
                            + request + ", failure = " + failure.getReason());
                }
            };
            // The YUV output listener handles the reprocessed frame; the completion callback only
            // logs failures.
            mYuvImageCapture.capture(builder.build(), reprocessCallback, onImageAvailableListener, null, null);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "reprocess: ", e);
        }
    }

    /**
     * Converts face bounds from sensor coordinates into output-image coordinates relative to the
     * crop region, writes each as left, top, right, bottom into rects, and returns the face count;
     * rects must have at least faces.length rows.
     */
    private int getNormalizedFaceRectNum(int width, final Face[] faces, Rect crop, int[][] rects) {
        int num = 0;
        for (Face face : faces) {
            int[] rect = new int[4];
            Rect face_rect = face.getBounds();
            // E.g. width 4000 and crop width 2000 give ratio 2, so a face left edge 300 past the
            // crop's left edge becomes 600.
            float ratio = (float) width / crop.width();
            rect[0] = (int) ((face_rect.left - crop.left) * ratio);
            rect[1] = (int) ((face_rect.top - crop.top) * ratio);
            rect[2] = (int) ((face_rect.right - crop.left) * ratio);
            rect[3] = (int) ((face_rect.bottom - crop.top) * ratio);
            // Both axes use the horizontal ratio, so the result is right only when the crop and
            // the output have the same aspect ratio.
            rects[num] = rect;
            ++num;
        }
        return num;
    }

    /**
     * Save byte array to directory.
     * @param data      The source data.
     * @param dirName   The path of directory to save data.
     * @param fileName  The file name to save data.
     */
    private void saveData(byte[] data, String dirName, String fileName) {

        // Null data and a directory that cannot be created both return silently without writing.
        if (data == null) {
            return;
        }

        File saveDirectory = new File(dirName);
        if (!saveDirectory.exists() && !saveDirectory.mkdirs()) {
            return;
        }

        File file = new File(saveDirectory, fileName);

        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates an existing file of the same name, and write errors are
            // only printed.
            fos = new FileOutputStream(file);
            fos.write(data);

        } catch (IOException e) {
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

    @Override
    public void onPreviewCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
            TotalCaptureResult result) {
    }

    /**
     * Runs once per matched frame: it converts the RAW frame offline into a YUV image, passes it
     * to Hdr5CaptureUtil as input mIndex, adds a brightened copy after the third frame, and on the
     * fourth input runs the merge and stores the JPEG.
     */
    private void hdr5Process(Image image, TotalCaptureResult result) {
        boolean isUW = Utils.isWideAngleCam(mModuleRequester.getCameraId());
        boolean isFront = isFrontCam();
        boolean isWide = Utils.isWideAngleCam(mModuleRequester.getCameraId());

        int cameraId = 0;
        int isoGainFactor = 0;
        // The wide check is made first, so it wins if the camera is also reported as front.
        if (isWide) {
            cameraId = 2;
        } else if (isFront) {
            cameraId = 1;
        } else {
            cameraId = 0;
        }

        if(isFront) {
            isoGainFactor = ProductConfig.ISO100_GAIN_FACTOR_FRONT;
        } else if (isUW) {
            isoGainFactor = ProductConfig.ISO100_GAIN_FACTOR_UW;
        } else {
            isoGainFactor = ProductConfig.ISO100_GAIN_FACTOR_MAIN;
        }

        // Hdr5CaptureUtil is initialised with the camera id for every frame, not just the first.
        Hdr5CaptureUtil.init(cameraId);
        // iso is read only when mIndex is 0 and kept in mIso for the other calls of the burst.
        int iso = mIso;
        if(mIndex == 0) {
            // E.g. exposure 20,000,000 ns, ISO 400 and a gain factor of 1 give 20 ms × 4 × 1 = 80.
            mBrightEv0 = (float)(result.get(CaptureResult.SENSOR_EXPOSURE_TIME).longValue()/1000000f) * ((float)result.get(CaptureResult.SENSOR_SENSITIVITY)/100f * isoGainFactor);
            iso = SettingCharacteristics.tryGet(result, CaptureResult.SENSOR_SENSITIVITY, 200);
            mIso = iso;
        }
        LogUtil.d(TAG, "mIndex:" + mIndex + ", AE:" + result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION));
        int width = mYuvImageCapture.getPictureSize().getWidth();
        int height = mYuvImageCapture.getPictureSize().getHeight();
        LogUtil.d(TAG, "outWidth:"+width + ", outHeight:"+height);
        Image inputImg = OfflinePostProc.dequeueYuvInputImage(width, height);
        Rect cropRegion = result.get(CaptureResult.SCALER_CROP_REGION);
        // The crop region from the result is doubled in place on all four edges before it is
        // passed to the offline processor.
        cropRegion.left = cropRegion.left*2;
        cropRegion.top = cropRegion.top*2;
        cropRegion.right = cropRegion.right*2;
        cropRegion.bottom = cropRegion.bottom*2;
        Map<Object, Object> kv = new HashMap<>();
        kv.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR);
        kv.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, mModuleRequester.getCameraId());
        kv.put(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        kv.put(SettingCharacteristics.NT_NIGHT_OFFLINE_BRIGHT_LEVEL, 1f);
        // The offline processor writes the YUV version of the RAW frame into inputImg at bright
        // level 1, meaning no scaling.
        OfflinePostProc.doProcessOffline(image, inputImg, result, 1, kv);
        // first send an input image, then run arc to generate output image.
        mOfflineOutImage[mIndex] = inputImg;
        // The compensation step lets Hdr5CaptureUtil turn each frame's exposure compensation into
        // EV.
        Rational compenStep = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        Image inputImage = mOfflineOutImage[mIndex];
        mIndex++;
        // The input index is the slot just filled, 0 to 2 for the three burst frames.
        Hdr5CaptureUtil.setInputImage(inputImage, result, mIndex-1, compenStep);
        if(3 == mIndex) {
            // the last frame is processed once more, brightened to the level of the first frame
            float bright = (float)(result.get(CaptureResult.SENSOR_EXPOSURE_TIME).longValue()/1000000f) * ((float)result.get(CaptureResult.SENSOR_SENSITIVITY)/100f * isoGainFactor);
            // E.g. first-frame brightness 80 and third-frame brightness 20 give a level of 4, so
            // the same RAW frame is converted again four times brighter into slot 3.
            float ret = mBrightEv0/bright;
            kv.put(SettingCharacteristics.NT_NIGHT_OFFLINE_BRIGHT_LEVEL, ret);
            Image brightImg = OfflinePostProc.dequeueYuvInputImage(width, height);
            OfflinePostProc.doProcessOffline(image, brightImg, result, 1, kv);
            // first send an input image, then run arc to generate output image.
            mOfflineOutImage[mIndex] = brightImg;
            Image inputImg0 = mOfflineOutImage[mIndex];
            mIndex++;
            Hdr5CaptureUtil.setInputImage(inputImg0, result, mIndex-1, compenStep);
        }

        // Dumps run only once all four slots are filled; each slot gets its own timestamped NV21
        // file in the app cache.
        if(SUPPORT_DUMP_YUV && (ARC_HDR_MAX_INPUT_IMAGE_NUM == mIndex)) {
            for (int i = 0; i < mOfflineOutImage.length; i++) {
                Image inputImage0 = mOfflineOutImage[i];
                if (inputImage0 != null) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                    String mTime = formatter.format(new Date(System.currentTimeMillis()));
                    String dirName = mModuleReference.getActivity().getCacheDir().getAbsolutePath() + "/hdr5";
                    byte[] data = new byte[inputImage0.getWidth() * inputImage0.getHeight() * 3 / 2];
                    SubModeUtil.imageToNV21(inputImage0, data);
                    saveData(data, dirName, "IMG" + "_" + mTime + "_" + inputImage0.getWidth() + "x" + inputImage0.getHeight() + "_" + i + ".yuv");
                }
            }
        }

        if(SUPPORT_DUMP_JPEG && (ARC_HDR_MAX_INPUT_IMAGE_NUM == mIndex)) {
            for (int i = 0; i < mOfflineOutImage.length; i++) {
                Image inputImage0 = mOfflineOutImage[i];
                if (inputImage0 != null) {
                    JpegData jpegData = OfflinePostProc.getJpegDataByOffline(inputImage0, result, kv);
                    addPhotoToStorage(jpegData, "", true);
                }
            }
        }

        // Reached only on the fourth input, which needs three matched frames in this burst.
        if (ARC_HDR_MAX_INPUT_IMAGE_NUM == mIndex) {
            int dstWidth = mOfflineOutImage[0].getWidth();
            int h = mOfflineOutImage[0].getHeight();
            int stride = mOfflineOutImage[0].getPlanes()[0].getRowStride();
            int uvStride = mOfflineOutImage[0].getPlanes()[1].getRowStride();
            LogUtil.d(TAG, String.format("dstWidth:%d, h:%d, stride:%d, uvStride:%d", dstWidth, h, stride, uvStride));
            int orientation = getCaptureOrientation();
            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            Rect activeArraySize = result.get(CaptureResult.SCALER_CROP_REGION);
            // One row per detected face; the face rects are in the crop region read again from the
            // result and are scaled to the output width.
            int[][] rects = new int[faces.length][4];
            int num = getNormalizedFaceRectNum(dstWidth, faces, activeArraySize, rects);
            Image out = OfflinePostProc.dequeueYuvInputImage(dstWidth, h);
            LogUtil.d(TAG, "hdr5 process start");
            // ISO comes from the frame processed first, kept in mIso across calls.
            Hdr5CaptureUtil.process(out, orientation, rects, num, iso, false);
            LogUtil.d(TAG, "hdr5 process end");
            long end = System.currentTimeMillis();
            JpegData jpegData = OfflinePostProc.getJpegDataByOffline(out, result, kv);
            addPhotoToStorage(jpegData, "hdr5", true);
            LogUtil.d(TAG, "app yuv2jpeg spend time:" + (System.currentTimeMillis() - end));
            if (out != null) out.close();

            // The four offline inputs are closed only after the merged JPEG has been stored.
            for (Image inputImage0 : mOfflineOutImage) {
                if (inputImage0 != null) {
                    inputImage0.close();
                }
            }
        }
    }

    /**
     * The result argument may be null, as when reprocess passes it, and is only forwarded to the
     * EXIF writer.
     */
    private JpegData convertYuvToJpeg(byte[] rawData, int width, int height, long timestamp, CaptureResult result) {
        int orientation = getCaptureOrientation();
        if (isMirror()) {
            SubModeUtil.doNv21Mirror(rawData, width, height);
            // Mirroring flips the NV21 data in place, and the orientation turns half a circle to
            // match, e.g. 270 becomes 90.
            orientation += 180;
            orientation %= 360;
        }
        byte[] jpegBytes = SubModeUtil.nv21ToJpeg(rawData, width, height);
        JpegData jpegData = new JpegData(jpegBytes, timestamp, width, height);
        jpegData.addExifMessage(System.currentTimeMillis(), orientation, getLocation(), result);
        return jpegData;
    }
}
