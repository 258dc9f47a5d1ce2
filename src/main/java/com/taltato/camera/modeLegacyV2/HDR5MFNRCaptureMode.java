/*
 * Captures a three-frame burst (two YUV frames and one RAW frame with negative exposure
 * compensation) and fuses it into one stored JPEG. The shutter handler sends the burst. Image
 * listeners and a capture callback file each image and result into two timestamp-keyed sparse
 * arrays, and whichever arrival completes both sets posts asyncHdr5Process to the post-processing
 * center. That step pairs results with images in ascending timestamp order and hands each pair to
 * hdr5Process, which turns the RAW frame into two YUV frames through offline processing at
 * different brightness levels, giving four inputs for Hdr5CaptureUtil. mIndex, mBrightEv0, mIso
 * and mOfflineOutImage carry state across the frames of one burst, and each shutter click resets
 * mIndex.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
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
import android.util.Size;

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
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HDR5MFNRCaptureMode extends AbstractModeImpl {
    /**
     * The dump flags are read from system properties on every construction but stored in static
     * fields, so the most recently constructed instance's values apply to all instances.
     */
    public HDR5MFNRCaptureMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mRawImageCapture = new RawImageCapture(moduleReference, moduleRequester, ImageFormat.RAW_SENSOR, 1);
        mYuvImageCapture = new YuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888, MAX_HDR_YUV_IMAGE_NUM);
        SUPPORT_DUMP_RAW = SystemProperties.getBoolean(HDR5_CAPTURE_RAW_DUMP_PROP, false);
        SUPPORT_DUMP_YUV = SystemProperties.getBoolean(HDR5_CAPTURE_YUV_DUMP_PROP, false);
        SUPPORT_DUMP_JPEG = SystemProperties.getBoolean(HDR5_CAPTURE_JPEG_DUMP_PROP, false);
    }
    private static final String TAG = "HDR5MFNRCaptureMode";
    private static final boolean SUPPORT_RAW2RAW = false;
    /**
     * Used by checkValid as the required count of both results and images, matching the three
     * requests built in onShutterButtonClick; the count includes the RAW frame.
     */
    private static final int MAX_HDR_YUV_IMAGE_NUM = 3;
    /**
     * Inputs per burst for Hdr5CaptureUtil and the size of mOfflineOutImage: two YUV frames plus
     * two offline outputs from the RAW frame. mIndex reaching this value triggers the dumps and
     * the final fusion.
     */
    private static final int ARC_HDR_MAX_INPUT_IMAGE_NUM = 4;
    private static final String HDR5_CAPTURE_RAW_DUMP_PROP = "com.taltato.camera.hdr5.raw.dump";
    private static final String HDR5_CAPTURE_YUV_DUMP_PROP = "com.taltato.camera.hdr5.yuv.dump";
    private static final String HDR5_CAPTURE_JPEG_DUMP_PROP = "com.taltato.camera.hdr5.jpeg.dump";
    private static boolean SUPPORT_DUMP_RAW;
    private static boolean SUPPORT_DUMP_YUV;
    private static boolean SUPPORT_DUMP_JPEG;
    /**
     * Brightness reference: exposure in milliseconds times sensitivity/100 times the ISO100 gain
     * factor of the earliest frame. The RAW frame's brightness is divided into it to get the
     * second offline brightness level.
     */
    private float mBrightEv0;
    /**
     * Next slot in mOfflineOutImage and the input index passed to setInputImage; reset to 0 on
     * each shutter click.
     */
    private int mIndex = 0;
    /**
     * ISO of the first frame processed in the current burst, passed to the fusion; starts at 200
     * and keeps the previous burst's value until replaced.
     */
    private int mIso = 200;
    private final RawImageCapture mRawImageCapture;
    private final YuvImageCapture mYuvImageCapture;
    private final TexturePreview mTexturePreview;
    /**
     * Fusion inputs, which are closed after fusion but not nulled; the next burst overwrites the
     * slots starting from 0.
     */
    private Image[] mOfflineOutImage = new Image[ARC_HDR_MAX_INPUT_IMAGE_NUM];

    /**
     * Results and images keyed by sensor timestamp; LongSparseArray keeps keys sorted, so index
     * order is capture order and a result matches the image with the equal key. Both arrays are
     * cleared after processing.
     */
    private final LongSparseArray<TotalCaptureResult> mPendingImageInfos = new LongSparseArray<>();
    private final LongSparseArray<Image> mPendingImages = new LongSparseArray<>();

    @Override
    public int getSessionType() {
        return 36874;
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewTexture, Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
        // Streams are appended in the order preview, RAW, YUV; both capture streams use the
        // picture size.
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        mTexturePreview.configOutputStream(outputConfigurations, previewTexture, previewSize, builder);
        mRawImageCapture.configOutputStream(outputConfigurations, previewTexture, pictureSize, builder);
        mYuvImageCapture.configOutputStream(outputConfigurations, previewTexture, pictureSize, builder);
        return outputConfigurations;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
        CameraCharacteristics cameraCharacteristics = getCameraCharacteristics();
        StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        int format = mRawImageCapture.getFormat();
        // A reprocessing input stream is offered only when the device lists the RAW capture's
        // format among its input formats; returning null gives the session no input stream.
        boolean supportInput = Arrays.stream(streamConfigurationMap.getInputFormats()).anyMatch(x -> x == format);
        if (supportInput) {
            return new InputConfiguration(pictureSize.getWidth(), pictureSize.getHeight(), format);
        }
        return null;
    }


    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> outputConfigs, SurfaceTexture previewTexture) {
        mTexturePreview.configPreview(session, builder, outputConfigs, previewTexture);
    }

    @Override
    public void onDestroy() {
        // Releasing the readers, clearing pending state and uninitialising both native libraries
        // runs on the post-processing center, where asyncHdr5Process also runs, not on the calling
        // thread.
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
    public void onPreviewCaptureCompleted(CameraCaptureSession session, CaptureRequest captureRequest, TotalCaptureResult captureResult) {

    }

    @Override
    public boolean isCaptureAccessible() {
        LogUtil.d(TAG, "pending image size:" + mPendingImages.size());
        // Blocks a new capture while any image of a burst is still pending; asyncHdr5Process
        // clearing mPendingImages reopens it.
        return mPendingImages.size() == 0;
    }

    @Override
    public boolean onShutterButtonClick() {
        // Both YUV requests come from one builder, so a setting from the first request carries
        // into the second unless overwritten, such as SENSOR_PIXEL_MODE; the RAW request has its
        // own builder.
        CaptureRequest.Builder multiFrameRequestBuilder = createCaptureRequestBuilder(getCameraDevice());
        CaptureRequest.Builder rawRequestBuilder = createCaptureRequestBuilder(getCameraDevice());

        // Starts the burst at input slot 0; hdr5Process treats mIndex 0 as the first frame and
        // takes its ISO.
        mIndex = 0;
        mYuvImageCapture.configCaptureRequestBuilder(multiFrameRequestBuilder);
        // RAW images are filed by timestamp on the module handler. The completeness check runs
        // even when no image was acquired, and if this arrival completes the set, processing ends
        // through the RAW capture's onCaptureEnd.
        mRawImageCapture.configCaptureRequestBuilder(rawRequestBuilder, reader -> {
            Image image = reader.acquireLatestImage();
            if (image != null) {
                LogUtil.d(TAG, "raw image onImageAvailable time:" + image.getTimestamp() + ", planes:" + image.getPlanes().length);
                mPendingImages.put(image.getTimestamp(), image);
            }
            if (checkValid()) {
                CapturePostProcessingCenter.getInstance().post(() -> asyncHdr5Process(mRawImageCapture));
            }
        }, mModuleReference.getHandler());
        List<CaptureRequest> captureRequests = new ArrayList<>();

        // Maximum-resolution pixel mode applies to the front camera when the product config
        // enables it, or whenever the high picture size preference is "on". Only the YUV builder
        // receives it.
        boolean regularFrontHighSize = (isFrontCam() && ProductConfig.isSupportFrontCamUseQCFASizeDefault)
                || "on".equals(getPreferenceValueForKey("pref_camera_high_picture_size_key"));
        if (regularFrontHighSize) {
            multiFrameRequestBuilder.set(CaptureRequest.SENSOR_PIXEL_MODE, CameraMetadata.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION);
        }
        // First YUV request: zero shutter lag with high-quality noise reduction.
        multiFrameRequestBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
        multiFrameRequestBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
        multiFrameRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraCharacteristics.NOISE_REDUCTION_MODE_HIGH_QUALITY);
        multiFrameRequestBuilder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 1);
        captureRequests.add(multiFrameRequestBuilder.build());

        // Second YUV request: no zero shutter lag, fast noise reduction and an explicit exposure
        // compensation of 0.
        multiFrameRequestBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        multiFrameRequestBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
        multiFrameRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraCharacteristics.NOISE_REDUCTION_MODE_FAST);
        multiFrameRequestBuilder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
        multiFrameRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        captureRequests.add(multiFrameRequestBuilder.build());

        // RAW request: AE bracket flag on, AWB locked, remosaic and SR off, exposure compensation
        // -5.
        rawRequestBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        rawRequestBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
        rawRequestBuilder.set(SettingCharacteristics.ORG_AE_BRACKET_KEY, (byte) 1);
        rawRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        rawRequestBuilder.set(SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY, 0);
        rawRequestBuilder.set(SettingCharacteristics.NT_SR_ENABLE, 0);
        rawRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -5);
        captureRequests.add(rawRequestBuilder.build());

        // Files each completed result under its sensor timestamp; the three requests produce the
        // three results checkValid waits for.
        CameraCaptureSession.CaptureCallback lastCaptureListener = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.d(TAG, "capture callback time:" + result.get(CaptureResult.SENSOR_TIMESTAMP) + ", AE:" + result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION));
                mPendingImageInfos.put(result.get(CaptureResult.SENSOR_TIMESTAMP), result);
                if (checkValid()) {
                    CapturePostProcessingCenter.getInstance().post(() -> asyncHdr5Process(mYuvImageCapture));
                }
            }
        };
        // YUV images are filed by timestamp, and the check runs only after an image was stored;
        // completion here ends through the YUV capture's onCaptureEnd.
        ImageReader.OnImageAvailableListener imageAvailableListener = reader -> {
            Image image = reader.acquireLatestImage();
            if (image != null) {
                LogUtil.d(TAG, "yuv onImageAvailable time:" + image.getTimestamp() + ", planes:" + image.getPlanes().length);
                mPendingImages.put(image.getTimestamp(), image);
                if (checkValid()) {
                    CapturePostProcessingCenter.getInstance().post(() -> asyncHdr5Process(mYuvImageCapture));
                }
            }
        };
        // The burst is sent through the YUV capture with both YUV listeners, while the RAW
        // listener was attached when the RAW builder was configured.
        return mYuvImageCapture.captureBurst(captureRequests, lastCaptureListener, imageAvailableListener, null, mModuleReference.getHandler());
    }

    /**
     * True only when three results and three images are held, so the arrival that brings both
     * counts to three posts the processing; for example, with 3 results and 2 images it stays
     * false until the last image lands.
     */
    private boolean checkValid() {
        return mPendingImageInfos.size() == MAX_HDR_YUV_IMAGE_NUM && mPendingImages.size() == MAX_HDR_YUV_IMAGE_NUM;
    }

    private void asyncHdr5Process(ImageCapture imageCapture) {
        // Logs the gap between consecutive frames in capture order; timestamps 100,000,000 and
        // 133,000,000 ns give 33 ms after integer division.
        for (int i = mPendingImageInfos.size() - 1; i >= 0; i--) {
            if (i < mPendingImageInfos.size() - 1) {
                long diffTimeStamp = mPendingImageInfos.get(mPendingImageInfos.keyAt(i + 1)).get(CaptureResult.SENSOR_TIMESTAMP) -
                        mPendingImageInfos.get(mPendingImageInfos.keyAt(i)).get(CaptureResult.SENSOR_TIMESTAMP);
                LogUtil.d(TAG, "diffTimeStamp[" + i + "]:" + diffTimeStamp / 1000000 + " ms");
            }
        }

        // Frames reach hdr5Process in ascending timestamp order, so the earliest frame takes
        // mIndex 0 and sets the brightness reference and ISO; a result without a matching image is
        // skipped.
        for (int i = 0; i < mPendingImageInfos.size(); i++) {
            TotalCaptureResult captureResult = mPendingImageInfos.valueAt(i);
            long timestamp = captureResult.get(CaptureResult.SENSOR_TIMESTAMP);
            Image image = mPendingImages.get(timestamp);
            if (image != null) {
                hdr5Process(image, captureResult);
            }
        }
        // Every pending image is closed whether or not it was matched, then both maps are cleared,
        // which lets isCaptureAccessible return true again.
        int index = 0;
        while (index < mPendingImages.size()) {
            long timestamp = mPendingImages.keyAt(index);
            LogUtil.i(TAG, "image matcher close:" + index);
            mPendingImages.get(timestamp).close();
            index++;
        }
        mPendingImages.clear();
        mPendingImageInfos.clear();
        // Ends the capture on whichever capture object's listener completed the set.
        imageCapture.onCaptureEnd();
    }

    private void hdr5Process(Image image, TotalCaptureResult captureResult) {
        // Camera type for Hdr5CaptureUtil: 2 wide-angle, 1 front, 0 otherwise. The wide-angle
        // check wins here, while the gain factor below checks front first.
        int cameraType = 0;
        if (Utils.isWideAngleCam(mModuleRequester.getCameraId())) {
            cameraType = 2;
        } else if (isFrontCam()) {
            cameraType = 1;
        } else {
            cameraType = 0;
        }
        boolean isBackUWCam = Utils.isWideAngleCam(mModuleRequester.getCameraId());
        int iso100GainFactor = (isFrontCam() ? ProductConfig.ISO100_GAIN_FACTOR_FRONT :
                (isBackUWCam ? ProductConfig.ISO100_GAIN_FACTOR_UW : ProductConfig.ISO100_GAIN_FACTOR_MAIN));

        Map<CaptureRequest.Key<?>, Object> extraData = new HashMap<>();
        // Initialised on every frame with the camera type; uninitialised only in onDestroy.
        Hdr5CaptureUtil.init(cameraType);
        int iso = mIso;
        // For the first frame, computes the reference and stores the ISO, defaulting to 200 when
        // the result has no sensitivity. Example: a 20,000,000 ns exposure at ISO 400 with gain
        // factor 1 gives 20 × 4 × 1 = 80.
        if (mIndex == 0) {
            mBrightEv0 = ((float) captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000000.0f)
                    * ((captureResult.get(CaptureResult.SENSOR_SENSITIVITY) / 100.0f) * iso100GainFactor);
            iso = SettingCharacteristics.tryGet(captureResult, CaptureResult.SENSOR_SENSITIVITY, 200);
            mIso = iso;
        }
        LogUtil.d(TAG, "Fmt:" + image.getFormat() + ", AE:" + captureResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION));
        if (image.getFormat() == ImageFormat.YUV_420_888) {
            // The reference is recomputed with the same formula when this YUV frame has the
            // earliest result's timestamp.
            long timestamp = mPendingImageInfos.valueAt(0).get(CaptureResult.SENSOR_TIMESTAMP);
            if (image.getTimestamp() == timestamp) {
                mBrightEv0 = (captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000000.0f) *
                        (captureResult.get(CaptureResult.SENSOR_SENSITIVITY) / 100.0f * iso100GainFactor);
            }
            // The YUV frame itself becomes an input; it is stored for closing after fusion and
            // registered at the slot it just took.
            mOfflineOutImage[mIndex] = image;
            mIndex++;

            Hdr5CaptureUtil.setInputImage(image, captureResult, mIndex - 1);
        } else {
            // The RAW frame's brightness uses the same formula, and levels is the reference
            // divided by it; reference 80 and RAW brightness 20 give levels 4.
            float shutterSpeed = (float) captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000000.0f;
            float sensorGain = (captureResult.get(CaptureResult.SENSOR_SENSITIVITY) / 100.0f) * iso100GainFactor;
            float brightEvt = shutterSpeed * sensorGain;

            LogUtil.d(TAG, String.format("shutter:%f, sGain:%f, bright:%f, ev0:%f", shutterSpeed,
                    sensorGain, brightEvt, mBrightEv0));

            float levels = mBrightEv0 / brightEvt;
            // Offline outputs use the YUV capture's picture size, not the RAW frame's dimensions.
            int outWidth = mYuvImageCapture.getPictureSize().getWidth();
            int outHeight = mYuvImageCapture.getPictureSize().getHeight();
            LogUtil.d(TAG, "outWidth:" + outWidth + ", outHeight:" + outHeight);

            if (SUPPORT_DUMP_RAW && image != null) {
                DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                String date = df.format(new Date(System.currentTimeMillis()));
                String originLogFile = mModuleReference.getActivity().getCacheDir().getAbsolutePath() + "/hdr5";
                // The dump copies width × height × 2 bytes (16 bits per pixel) from plane 0, so
                // 4000×3000 gives 24,000,000 bytes. Reading advances the buffer position.
                int vipRawSize = image.getWidth() * image.getHeight() * 2;
                byte[] originBytes = new byte[vipRawSize];
                ByteBuffer bf = image.getPlanes()[0].getBuffer();
                bf.get(originBytes);
                String originalFileName = "IMG_" + date + "_" + image.getWidth() + "x" + image.getHeight() + "_.raw";
                saveData(originBytes, originLogFile, originalFileName);
            }

            // the crop region is scaled up by 2 for the offline processing
            Rect cropRect = captureResult.get(CaptureResult.SCALER_CROP_REGION);
            cropRect.left *= 2;
            cropRect.top *= 2;
            cropRect.right *= 2;
            cropRect.bottom *= 2;
            // Tags the offline step as LLHDR with this camera id and the doubled crop region.
            extraData.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.LLHDR);
            extraData.put(SettingCharacteristics.NT_NIGHT_OFFLINE_REQUEST_KEY, mModuleRequester.getCameraId());
            extraData.put(CaptureRequest.SCALER_CROP_REGION,cropRect);
            // First offline pass at brightness level 1.0 fills the next input slot.
            extraData.put(SettingCharacteristics.NT_NIGHT_OFFLINE_BRIGHT_LEVEL, 1.0f);
            Image yuvOutImage = OfflinePostProc.dequeueYuvInputImage(outWidth, outHeight);
            OfflinePostProc.doProcessOffline(image, yuvOutImage, captureResult,
                    1, extraData);
            mOfflineOutImage[mIndex] = yuvOutImage;
            mIndex++;

            Hdr5CaptureUtil.setInputImage(yuvOutImage, captureResult, mIndex - 1);

            // Second pass over the same RAW frame at the computed levels; extraData keeps this
            // level for the JPEG conversions later in this call.
            extraData.put(SettingCharacteristics.NT_NIGHT_OFFLINE_BRIGHT_LEVEL, levels);
            yuvOutImage = OfflinePostProc.dequeueYuvInputImage(outWidth, outHeight);
            OfflinePostProc.doProcessOffline(image, yuvOutImage, captureResult,
                    1, extraData);
            mOfflineOutImage[mIndex] = yuvOutImage;
            mIndex++;

            Hdr5CaptureUtil.setInputImage(yuvOutImage, captureResult, mIndex - 1);
        }

        // Once four inputs are set, each stored input is dumped as NV21 of width × height × 3/2
        // bytes, e.g. 18,000,000 bytes for 4000×3000.
        if (SUPPORT_DUMP_YUV && ARC_HDR_MAX_INPUT_IMAGE_NUM == mIndex) {
            for (int i = 0; i < mOfflineOutImage.length; i++) {
                Image yuvOutImage = mOfflineOutImage[i];
                if (yuvOutImage != null) {
                    DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                    String date = df.format(new Date(System.currentTimeMillis()));
                    String yuvLogFile = mModuleReference.getActivity().getCacheDir().getAbsolutePath() + "/hdr5";
                    int yuvSize = yuvOutImage.getWidth() * yuvOutImage.getHeight() * 3 / 2;
                    byte[] nv21 = new byte[yuvSize];
                    SubModeUtil.imageToNV21(yuvOutImage, nv21);
                    String fileName = "IMG_" + date + "_" + yuvOutImage.getWidth() + "x" + yuvOutImage.getHeight() + "_" + i + ".yuv";
                    saveData(nv21, yuvLogFile, fileName);
                }
            }
        }

        // Encodes each input as a JPEG suffixed with its slot number, using this call's result and
        // extraData.
        if (SUPPORT_DUMP_JPEG && ARC_HDR_MAX_INPUT_IMAGE_NUM == mIndex) {
            for (int i = 0; i < mOfflineOutImage.length; i++) {
                Image yuvOutImage = mOfflineOutImage[i];
                if (yuvOutImage != null) {
                    JpegData jpegBytes = OfflinePostProc.getJpegDataByOffline(yuvOutImage, captureResult, extraData);
                    addPhotoToStorage(jpegBytes, "_" + i, true);
                }
            }
        }

        // Fusion runs in whichever call sets the fourth input; the output size and logged strides
        // come from slot 0.
        if (ARC_HDR_MAX_INPUT_IMAGE_NUM == mIndex) {
            int outWidth = mOfflineOutImage[0].getWidth();
            int outHeight = mOfflineOutImage[0].getHeight();
            int stride = mOfflineOutImage[0].getPlanes()[0].getRowStride();
            int uvStride = mOfflineOutImage[0].getPlanes()[1].getRowStride();
            LogUtil.d(TAG, String.format("dstWidth:%d, h:%d, stride:%d, uvStride:%d",
                    outWidth, outHeight, stride, uvStride));

            int orientationCompensation = getCaptureOrientation();

            // Face bounds from this call's result are mapped into output pixels through its crop
            // region; the array has one row per detected face.
            Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
            Rect cropRegion = captureResult.get(CaptureResult.SCALER_CROP_REGION);
            int[][] faceRect = new int[faces.length][4];
            int faceNum = getNormalizedFaceRectNum(outWidth, faces, cropRegion, faceRect);

            // The fused result is written into a freshly dequeued YUV image, using the burst's
            // first ISO.
            Image yuvOutImage = OfflinePostProc.dequeueYuvInputImage(outWidth, outHeight);

            LogUtil.d(TAG, "hdr5 process start");
            Hdr5CaptureUtil.process(yuvOutImage, orientationCompensation, faceRect,
                    faceNum, iso, false);
            LogUtil.d(TAG, "hdr5 process end");
            long timeStart = System.currentTimeMillis();
            // Encoding uses this call's capture result and extraData, which is empty when this
            // call handled a YUV frame.
            JpegData jpegBytes = OfflinePostProc.getJpegDataByOffline(yuvOutImage, captureResult, extraData);
            addPhotoToStorage(jpegBytes, "hdr5", true);

            LogUtil.d(TAG, "app yuv2jpeg spend time:" + (System.currentTimeMillis() - timeStart));

            // The output and every non-null input slot are closed after the JPEG is stored.
            if (yuvOutImage != null) yuvOutImage.close();
            for (Image yuvImage : mOfflineOutImage) {
                if (yuvImage != null) yuvImage.close();
            }
        }
    }


    /**
     * Shifts face bounds by the crop origin and scales them from crop-region units to output
     * width. For example, with width 4000 and crop width 8000 at origin 0 the ratio is 0.5, so a
     * left edge of 1000 becomes 500.
     */
    private int getNormalizedFaceRectNum(int width, Face[] faces, Rect cropRegion, int[][] faceRect) {
        // Every face is written, so the count returned equals faces.length; faceRect needs at
        // least that many rows, and each row is replaced by a new array. Vertical coordinates use
        // the same width-derived ratio.
        int faceNum = 0;
        for (Face face : faces) {
            int rect[] = new int[4];
            Rect tmpRect = face.getBounds();
            float ratio = width / (float) (cropRegion.width());
            rect[0] = (int) ((tmpRect.left - cropRegion.left) * ratio);
            rect[1] = (int) ((tmpRect.top - cropRegion.top) * ratio);
            rect[2] = (int) ((tmpRect.right - cropRegion.left) * ratio);
            rect[3] = (int) ((tmpRect.bottom - cropRegion.top) * ratio);
            faceRect[faceNum] = rect;
            faceNum++;
        }
        return faceNum;
    }

    /**
     * Writes the bytes to path/fileName, creating the directory first; a null array or a failed
     * mkdirs returns without writing, and write errors are only printed.
     */
    private void saveData(byte[] b, String path, String fileName) {
        if (b == null) {
            return;
        }

        File dir = new File(path);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return;
            }
        }

        File saveFile = new File(dir, fileName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(saveFile);
            fos.write(b);
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            // Closing in finally releases the stream even when the write throws.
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
