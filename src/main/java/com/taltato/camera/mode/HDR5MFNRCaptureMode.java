/*
 * Runs a three-frame HDR capture: one shutter press sends a burst of two YUV requests and one RAW
 * request, then fuses them into one JPEG. Capture results and images arrive on the module handler
 * and are parked in two timestamp-keyed maps. Whichever callback completes the set of three
 * results and three images posts asyncHdr5Process to the post-processing center. That method pairs
 * each result with its image in ascending timestamp order and passes the pairs to hdr5Process,
 * which stores YUV frames as they are and turns the RAW frame into two brightness-adjusted YUV
 * frames through offline processing. Once four input slots are filled, Hdr5CaptureUtil fuses them
 * and the output is encoded and saved; mIndex must be reset by the shutter handler before each new
 * set.
 */
package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemProperties;
import android.util.LongSparseArray;
import android.util.Rational;
import android.util.Size;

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
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HDR5MFNRCaptureMode extends com.taltato.camera.mode.AbstractModeImpl {

    private static final String TAG = "HDR5MFNRCaptureMode";
    private static final boolean SUPPORT_RAW2RAW = false;
    private final TexturePreview mTexturePreview;
    private final RawImageCapture mRawImageCapture;
    private final YuvImageCapture mYuvImageCapture;
    /**
     * Capture results keyed by SENSOR_TIMESTAMP. LongSparseArray keeps keys sorted, so index 0 is
     * the earliest frame and asyncHdr5Process walks them in time order. Cleared after each
     * processed set.
     */
    private final LongSparseArray<TotalCaptureResult> mPendingImageInfos = new LongSparseArray<>();
    /**
     * Images from both the RAW and YUV readers, keyed by Image.getTimestamp. A result finds its
     * image only when the two timestamps are exactly equal. While this is non-empty,
     * isCaptureAccessible refuses new captures.
     */
    private final LongSparseArray<Image> mPendingImages = new LongSparseArray<>();
    private static final int MAX_HDR_YUV_IMAGE_NUM = 3;
    private static final int ARC_HDR_MAX_INPUT_IMAGE_NUM = 4;
    /**
     * Next free slot in mOfflineOutImage. It is reset to 0 on each shutter press and advances once
     * per YUV frame and twice per RAW frame, so a full set of two YUV frames and one RAW frame
     * reaches 4.
     */
    private int mIndex = 0;
    /**
     * ISO of the most recently processed YUV frame, reused by the RAW branch of hdr5Process.
     */
    private int mIso = 200;
    /**
     * Brightness of the earliest YUV frame (exposure in ms times scaled gain); the RAW frame's
     * brightness is divided into it to get the bright level.
     */
    private float mBrightEv0;
    private static final String HDR5_CAPTURE_RAW_DUMP_PROP = "com.taltato.camera.hdr5.raw.dump";
    private static final String HDR5_CAPTURE_YUV_DUMP_PROP = "com.taltato.camera.hdr5.yuv.dump";
    /**
     * Static, so the values read by the most recent constructor apply to every instance.
     */
    private static boolean SUPPORT_DUMP_RAW;
    private static boolean SUPPORT_DUMP_YUV;
    private static final String HDR5_CAPTURE_JPEG_DUMP_PROP = "com.taltato.camera.hdr5.jpeg.dump";
    private static boolean SUPPORT_DUMP_JPEG;

    /**
     * Inputs for the fusion step, filled in processing order: each YUV frame takes one slot and
     * the RAW frame contributes two offline-processed images.
     */
    private Image[] mOfflineOutImage = new Image[ARC_HDR_MAX_INPUT_IMAGE_NUM];

    public HDR5MFNRCaptureMode(int id, IModuleReference moduleReference,
                               IModuleRequester moduleRequester) {
        super(id, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mRawImageCapture = new RawImageCapture(moduleReference, moduleRequester, ImageFormat.RAW_SENSOR, 1);
        mYuvImageCapture = new YuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888, MAX_HDR_YUV_IMAGE_NUM);
        // Dump flags come from system properties and default to false when a property is unset.
        SUPPORT_DUMP_RAW = SystemProperties.getBoolean(HDR5_CAPTURE_RAW_DUMP_PROP, false);
        SUPPORT_DUMP_YUV = SystemProperties.getBoolean(HDR5_CAPTURE_YUV_DUMP_PROP, false);
        SUPPORT_DUMP_JPEG = SystemProperties.getBoolean(HDR5_CAPTURE_JPEG_DUMP_PROP, false);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize,
                                                        Size captureSize,
                                                        CaptureRequest.Builder captureBuilder) {
        // Outputs are appended preview first, then RAW, then YUV; RAW and YUV both use the capture
        // size.
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        mTexturePreview.configOutputStream(outputConfigurations, texture, previewSize, captureBuilder);
        mRawImageCapture.configOutputStream(outputConfigurations, texture, captureSize, captureBuilder);
        mYuvImageCapture.configOutputStream(outputConfigurations, texture, captureSize, captureBuilder);
        return outputConfigurations;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size captureSize, CaptureRequest.Builder captureBuilder) {
        // A reprocess input at the capture size is returned only when the device lists the RAW
        // capture format among its input formats; otherwise the result is null.
        StreamConfigurationMap streamConfigurationMap = getCameraCharacteristics().get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        InputConfiguration inputConfiguration = null;
        int format = mRawImageCapture.getFormat();
        if (Arrays.stream(streamConfigurationMap.getInputFormats()).anyMatch(f -> f == format)) {
            inputConfiguration = new InputConfiguration(captureSize.getWidth(), captureSize.getHeight(), format);
        }
        return inputConfiguration;
    }

    @Override
    public void configPreview(CameraCaptureSession session,
                              CaptureRequest.Builder captureBuilder,
                              List<OutputConfiguration> outputConfigurations,
                              SurfaceTexture texture) {
        mTexturePreview.configPreview(session, captureBuilder, outputConfigurations, texture);
    }

    @Override
    public void onDestroy() {
        // Release is queued on the post-processing center, the same place asyncHdr5Process runs,
        // instead of running inline on the caller's thread.
        CapturePostProcessingCenter.getInstance().post(() -> {
            if (mRawImageCapture != null) {
                mRawImageCapture.release();
            }
            if (mYuvImageCapture != null) {
                mYuvImageCapture.release();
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
        LogUtil.d(TAG, "pending image size:" + mPendingImages.size());
        // Blocks new shutter presses while any RAW or YUV image from the previous burst is still
        // waiting to be paired and processed.
        return mPendingImages.size() == 0;
    }

    @Override
    public boolean onShutterButtonClick() {
        CaptureRequest.Builder yuvBuilder = createCaptureRequestBuilder(getCameraDevice());
        CaptureRequest.Builder rawBuilder = createCaptureRequestBuilder(getCameraDevice());
        // Restarts slot filling for the new set; hdr5Process writes into mOfflineOutImage starting
        // from this index.
        mIndex = 0;
        mYuvImageCapture.configCaptureRequestBuilder(yuvBuilder);
        // The RAW listener stores its image and, if that completes the set, posts processing with
        // the RAW capture, so that capture's onCaptureEnd is the one called. It checks completion
        // even when no image was acquired.
        mRawImageCapture.configCaptureRequestBuilder(rawBuilder, image -> {
            Image img = image.acquireLatestImage();
            if (img != null) {
                LogUtil.d(TAG, "raw image onImageAvailable time:" + img.getTimestamp() + ", planes:"
                        + img.getPlanes().length);
                mPendingImages.put(img.getTimestamp(), img);
            }
            if (checkValid()) {
                CapturePostProcessingCenter.getInstance().post(() -> asyncHdr5Process(mRawImageCapture));
            }
        }, mModuleReference.getHandler());
        ArrayList<CaptureRequest> requestList = new ArrayList<>();
        // Maximum-resolution sensor mode is used for a front camera configured for QCFA size by
        // default, or when the high-picture-size preference is "on".
        boolean isQcfa = isFrontCam() && ProductConfig.isSupportFrontCamUseQCFASizeDefault
                || "on".equals(getPreferenceValueForKey("pref_camera_high_picture_size_key"));
        if (isQcfa) {
            yuvBuilder.set(CaptureRequest.SENSOR_PIXEL_MODE, CaptureRequest.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION);
        }
        // First YUV request: ZSL and noise reduction on. The builder is reused, so the pixel mode
        // and night-scene key set here also carry into the second YUV request.
        yuvBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
        yuvBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
        SettingCharacteristics.setNoiseReduction(yuvBuilder, true);
        requestList.add(yuvBuilder.build());
        // build() snapshots the builder, so changing it now does not alter the first request; the
        // second YUV request has ZSL and noise reduction off and compensation 0.
        yuvBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        yuvBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
        SettingCharacteristics.setNoiseReduction(yuvBuilder, false);
        yuvBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        requestList.add(yuvBuilder.build());
        // RAW request: AE bracketing key set, white balance locked, remosaic and SR keys zeroed,
        // and exposure compensation at -5 steps; with a step of 1/3 that is about -1.67 EV.
        rawBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        rawBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
        rawBuilder.set(SettingCharacteristics.ORG_AE_BRACKET_KEY, (byte)1);
        rawBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        rawBuilder.set(SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY, 0);
        rawBuilder.set(SettingCharacteristics.NT_SR_ENABLE, 0);
        rawBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -5);
        requestList.add(rawBuilder.build());
        // Each completed result is stored by sensor timestamp; only the callback that brings both
        // counts to three posts processing, here with the YUV capture.
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

            @Override
            public void onCaptureCompleted(CameraCaptureSession session,
                                           CaptureRequest request,
                                           TotalCaptureResult result) {
                LogUtil.d(TAG, "capture callback time:" + result.get(CaptureResult.SENSOR_TIMESTAMP)
                        + ", AE:" + result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION));
                mPendingImageInfos.put(result.get(CaptureResult.SENSOR_TIMESTAMP), result);
                if (checkValid()) {
                    CapturePostProcessingCenter.getInstance().post(() -> asyncHdr5Process(mYuvImageCapture));
                }
            }
        };
        // YUV images are stored only when one is acquired; a null acquire changes no count and
        // triggers nothing.
        ImageReader.OnImageAvailableListener availableListener = image -> {
            Image img = image.acquireLatestImage();
            if (img != null) {
                LogUtil.d(TAG, "yuv onImageAvailable time:" + img.getTimestamp() + ", planes:"
                        + img.getPlanes().length);
                mPendingImages.put(img.getTimestamp(), img);
                if (checkValid()) {
                    CapturePostProcessingCenter.getInstance().post(() -> asyncHdr5Process(mYuvImageCapture));
                }
            }
        };
        // The three requests go out as one burst with the shared result callback; RAW images reach
        // the listener registered on the RAW capture above.
        return mYuvImageCapture.captureBurst(requestList, captureCallback, availableListener, null, mModuleReference.getHandler());
    }

    @Override
    public int getSessionType() {
        return 36874;
    }

    @Override
    public void onPreviewCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                          TotalCaptureResult result) {
    }

    /**
     * True only when exactly three results and three images are held. The RAW listener, the YUV
     * listener and the result callback all call this, so processing starts from whichever event
     * arrives last; any extra arrival makes it false.
     */
    private boolean checkValid() {
        return mPendingImageInfos.size() == 3 && mPendingImages.size() == 3;
    }

    private void asyncHdr5Process(ImageCapture imageCapture) {
        // Logs the gap between consecutive frames in milliseconds; keys ascend, so timestamps
        // 1,000,000,000 and 1,033,000,000 ns log 33 ms.
        for (int i = mPendingImageInfos.size() - 1; i >= 0; i--) {
            if (i < mPendingImageInfos.size() - 1) {
                long diffTimeStamp =
                        (mPendingImageInfos.get(mPendingImageInfos.keyAt(i + 1))
                                .get(CaptureResult.SENSOR_TIMESTAMP)
                                - mPendingImageInfos.get(mPendingImageInfos.keyAt(i))
                                .get(CaptureResult.SENSOR_TIMESTAMP)) / 1000000;
                LogUtil.d(TAG, "diffTimeStamp[" + i + "]:" + diffTimeStamp + " ms");
            }
        }
        // Results are visited in ascending timestamp order, so the earliest frame is processed
        // first and fills slot 0; a result with no image at the same timestamp is skipped.
        int index = 0;
        while (index < mPendingImageInfos.size()) {
            TotalCaptureResult result = mPendingImageInfos.valueAt(index);
            long timeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
            Image image = mPendingImages.get(timeStamp);
            if (image != null) {
              hdr5Process(image, result);
            }
            index++;
        }
        // Every pending image is closed and both maps are emptied, which lets isCaptureAccessible
        // return true again.
        for (int i = 0; i < mPendingImages.size(); i++) {
            long key = mPendingImages.keyAt(i);
            LogUtil.i(TAG, "image matcher close:" + i);
            mPendingImages.get(key).close();
        }
        mPendingImages.clear();
        mPendingImageInfos.clear();
        // Ends the capture on whichever use case posted this run, the RAW or the YUV one.
        imageCapture.onCaptureEnd();
    }

    private void hdr5Process(Image image, TotalCaptureResult result) {
        // 2: ultra wide, 1: front, 0: main
        int captureCameraId = Utils.isWideAngleCam(mModuleRequester.getCameraId()) ? 2
                : (isFrontCam() ? 1 : 0);
        boolean uw = Utils.isWideAngleCam(mModuleRequester.getCameraId());
        // Per-camera factor multiplied into sensitivity/100 in both the YUV and the RAW brightness
        // formulas, so it is the same on both sides of their ratio.
        int iso100GainFactor = isFrontCam() ? ProductConfig.ISO100_GAIN_FACTOR_FRONT
                : (uw ? ProductConfig.ISO100_GAIN_FACTOR_UW : ProductConfig.ISO100_GAIN_FACTOR_MAIN);
        Map resultParamsMap = new HashMap<>();
        Hdr5CaptureUtil.init(captureCameraId);
        LogUtil.d(TAG, "Fmt:" + image.getFormat()
                + ", AE:" + result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION));
        Rational rational = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        int iso;
        if (image.getFormat() == ImageFormat.YUV_420_888) {
            // Only the earliest result (index 0 of the sorted map) sets the reference brightness.
            // Example: 20,000,000 ns exposure and ISO 400 give 20 ms times 4 times the gain factor
            // g, i.e. 80g.
            long timestamp = mPendingImageInfos.valueAt(0).get(CaptureResult.SENSOR_TIMESTAMP);
            if (image.getTimestamp() == timestamp) {
                float eV0Shutter = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000000.0f;
                float gain = result.get(CaptureResult.SENSOR_SENSITIVITY) / 100.0f * iso100GainFactor;
                mBrightEv0 = eV0Shutter * gain;
            }
            // ISO falls back to 200 when absent, and the RAW branch reuses the last YUV frame's
            // value. The value passed to Hdr5CaptureUtil.process comes from the call that fills
            // the last slot.
            iso = SettingCharacteristics.tryGet(result, CaptureResult.SENSOR_SENSITIVITY, 200);
            mIso = iso;
            int inputIndex = mIndex;
            mOfflineOutImage[inputIndex] = image;
            mIndex++;
            // YUV frames go into the next slot unchanged; they stay open here and are closed with
            // the other slots after fusion.
            Hdr5CaptureUtil.setInputImage(image, result, inputIndex, rational);
        } else {
            iso = mIso;
            float shutter = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000000.0f;
            float sensitive = result.get(CaptureResult.SENSOR_SENSITIVITY) / 100.0f
                    * iso100GainFactor;
            float bright = shutter * sensitive;
            LogUtil.d(TAG, String.format("shutter:%f, sGain:%f, bright:%f, ev0:%f", shutter, sensitive, bright, mBrightEv0));
            // Ratio of the reference brightness to this RAW frame's. Example: reference 80g and
            // RAW 10 ms at ISO 200 (10 x 2 x g = 20g) give 4.0, which becomes the bright level of
            // the second offline pass.
            float dstBright = mBrightEv0 / bright;
            int dstWidth = mYuvImageCapture.getPictureSize().getWidth();
            int dstHeight = mYuvImageCapture.getPictureSize().getHeight();
            LogUtil.d(TAG, "outWidth:" + dstWidth + ", outHeight:" + dstHeight);
            if (SUPPORT_DUMP_RAW  && image != null) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                String dateString = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                String storePath = mModuleReference.getActivity().getCacheDir().getAbsolutePath() + "/hdr5";
                // Two bytes per pixel for the RAW plane, e.g. 4000x3000 gives 24,000,000 bytes;
                // get copies exactly raw.length bytes from the plane buffer.
                byte[] raw = new byte[image.getWidth() * image.getHeight() * 2];
                ByteBuffer rawBuffer = image.getPlanes()[0].getBuffer();
                rawBuffer.get(raw);
                String fileName =
                        "IMG_" + dateString + "_" + image.getWidth() + "x" + image.getHeight() + "_" + ".raw";
                saveData(raw, storePath, fileName);
            }
            Rect cropRegion = result.get(CaptureResult.SCALER_CROP_REGION);
            // Crop region coordinates are doubled before being passed to offline processing, e.g.
            // left 500 becomes 1000.
            cropRegion.left *= 2;
            cropRegion.top *= 2;
            cropRegion.right *= 2;
            cropRegion.bottom *= 2;
            resultParamsMap.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR);
            resultParamsMap.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID,
                    mModuleRequester.getCameraId());
            resultParamsMap.put(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            // First offline pass at bright level 1.0 gives a copy of the RAW frame with no
            // brightness change.
            resultParamsMap.put(SettingCharacteristics.NT_NIGHT_OFFLINE_BRIGHT_LEVEL, 1.0f);
            // Both offline outputs are YUV images sized like the YUV capture, not like the RAW
            // frame.
            Image downBrightImage = OfflinePostProc.dequeueYuvInputImage(dstWidth, dstHeight);
            OfflinePostProc.doProcessOffline(image, downBrightImage, result, 1, resultParamsMap);
            int downIndex = mIndex;
            mOfflineOutImage[downIndex] = downBrightImage;
            mIndex++;
            Hdr5CaptureUtil.setInputImage(downBrightImage, result, downIndex, rational);
            // The same parameter map is reused with only the bright level replaced, so the two
            // passes differ in brightness alone.
            resultParamsMap.put(SettingCharacteristics.NT_NIGHT_OFFLINE_BRIGHT_LEVEL, dstBright);
            Image upBrightImage = OfflinePostProc.dequeueYuvInputImage(dstWidth, dstHeight);
            OfflinePostProc.doProcessOffline(image, upBrightImage, result, 1, resultParamsMap);
            int upIndex = mIndex;
            mOfflineOutImage[upIndex] = upBrightImage;
            mIndex++;
            Hdr5CaptureUtil.setInputImage(upBrightImage, result, upIndex, rational);
        }
        // Dumps run only on the call that fills the last slot, writing each slot as NV21 of
        // width*height*3/2 bytes, e.g. 4000x3000 gives 18,000,000 bytes.
        if (SUPPORT_DUMP_YUV && ARC_HDR_MAX_INPUT_IMAGE_NUM == mIndex) {
            for (int i = 0; i < mOfflineOutImage.length; i++) {
                Image capyImage = mOfflineOutImage[i];
                if (capyImage != null) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                    String dateString =
                            simpleDateFormat.format(new Date(System.currentTimeMillis()));
                    String storePath =
                            mModuleReference.getActivity().getCacheDir().getAbsolutePath() + "/hdr5";
                    byte[] bytes = new byte[capyImage.getWidth() * capyImage.getHeight() * 3 / 2];
                    SubModeUtil.imageToNV21(capyImage, bytes);
                    String fileName = "IMG_" + dateString + "_" + capyImage.getWidth() + "x" + capyImage.getHeight() + "_" + i + ".yuv";
                    saveData(bytes, storePath, fileName);
                }
            }
        }
        // JPEG dumps encode each slot with the current frame's result and parameter map, naming
        // each file by its slot number.
        if (SUPPORT_DUMP_JPEG && ARC_HDR_MAX_INPUT_IMAGE_NUM == mIndex) {
            for (int i = 0; i < mOfflineOutImage.length; i++) {
                Image capyImage = mOfflineOutImage[i];
                if (capyImage != null) {
                    JpegData jpegDatas = OfflinePostProc.getJpegDataByOffline(capyImage, result, resultParamsMap);
                    addPhotoToStorage(jpegDatas, "_" + i, true);
                }
            }
        }
        // Fusion runs once per set, on the call that fills the fourth slot; slot 0, the earliest
        // processed frame, fixes the output size.
        if (ARC_HDR_MAX_INPUT_IMAGE_NUM == mIndex) {
            int width = mOfflineOutImage[0].getWidth();
            int height = mOfflineOutImage[0].getHeight();
            int stride = mOfflineOutImage[0].getPlanes()[0].getRowStride();
            int stride2 = mOfflineOutImage[0].getPlanes()[1].getRowStride();
            LogUtil.d(TAG, String.format("dstWidth:%d, h:%d, stride:%d, uvStride:%d", width, height, stride, stride2));
            int cropFlag = getCaptureOrientation();
            // Face data and crop region come from the result of the frame that completed the set.
            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            Rect activeArraySize = result.get(CaptureResult.SCALER_CROP_REGION);
            int[][] faceDetectRects = new int[faces.length][4];
            int faceCount = getNormalizedFaceRectNum(width, faces, activeArraySize, faceDetectRects);
            // A fresh YUV image at slot-0 size receives the fused output, which is then encoded
            // and saved with the "hdr5" suffix.
            Image capyImage = OfflinePostProc.dequeueYuvInputImage(width, height);
            LogUtil.d(TAG, "hdr5 process start");
            Hdr5CaptureUtil.process(capyImage, cropFlag, faceDetectRects, faceCount, iso, false);
            LogUtil.d(TAG, "hdr5 process end");
            long startTime = System.currentTimeMillis();
            JpegData jpegDatas = OfflinePostProc.getJpegDataByOffline(capyImage, result, resultParamsMap);
            addPhotoToStorage(jpegDatas, "hdr5", true);
            LogUtil.d(TAG, "app yuv2jpeg spend time:" + (System.currentTimeMillis() - startTime));
            if (capyImage != null) {
                capyImage.close();
            }
            // All four inputs, including YUV frames taken from the capture readers, are closed
            // once the output is saved.
            for (int i = 0; i < mOfflineOutImage.length; i++) {
                Image img = mOfflineOutImage[i];
                if (img != null) {
                    img.close();
                }
            }
        }
    }

    /**
     * Offsets face bounds by the crop-region origin and scales them to the output width, using the
     * same factor on both axes. For example, width 4000 and a crop width of 8000 at origin 0 give
     * 0.5, so a left edge of 1200 maps to 600. Returns faces.length.
     */
    private int getNormalizedFaceRectNum(int width, Face[] faces, Rect activeArraySize, int[][] faceDetectRects) {
        int count = 0;
        for (Face face : faces) {
            int[] normalizedFaceRect = new int[4];
            Rect rect = face.getBounds();
            float scale = width / (float) activeArraySize.width();
            normalizedFaceRect[0] = (int) ((rect.left - activeArraySize.left) * scale);
            normalizedFaceRect[1] = (int) ((rect.top - activeArraySize.top) * scale);
            normalizedFaceRect[2] = (int) ((rect.right - activeArraySize.left) * scale);
            normalizedFaceRect[3] = (int) ((rect.bottom - activeArraySize.top) * scale);
            // Each row is replaced by a fresh array, so faceDetectRects needs at least
            // faces.length rows; the caller sizes it from faces.
            faceDetectRects[count] = normalizedFaceRect;
            count++;
        }
        return count;
    }

    /**
     * Writes data to path/fileName, creating the directory if needed. Returns silently on null
     * data or when the directory cannot be created; write errors are printed and the stream is
     * still closed in finally.
     */
    private void saveData(byte[] data, String path, String fileName) {
        if (data == null) {
            return;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return;
            }
        }
        File imageFile = new File(dir, fileName);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(imageFile);
            fileOutputStream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
