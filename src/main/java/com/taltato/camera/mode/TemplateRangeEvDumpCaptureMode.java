/*
 * Runs an exposure-compensation sweep that saves a RAW frame, a JPEG and a metadata text file for
 * each step. A shutter click issues one still capture with AE and AWB locked and ZSL off, at the
 * compensation index for the current step. The RAW, JPEG and metadata callbacks each save one file
 * and bump a shared counter, and the third save of a capture calls onShutterButtonClick again
 * until every step is taken. All files of one sweep go into a folder named by the time of its
 * first click, and the step counter returns to zero after the last step.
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
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.taltato.camera.mode.usecase.CombinationImageCapture;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;

import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class TemplateRangeEvDumpCaptureMode extends AbstractModeImpl {
    private static final String TAG = "TemplateRangeEvDumpCaptureMode";
    /**
     * Root folder for the dumps; each sweep writes into a subfolder named by timeFormatter.
     */
    private static final String DUMP_PATH = "/data/data/com.taltato.camera/cache/RangeEv_dump/";
    private final TexturePreview mTexturePreview;
    private final RawImageCapture mRawImageCapture;
    private CombinationImageCapture mCombinationImageCapture;
    private final JpegImageCapture mJpegImageCapture;
    /**
     * MAX_EV and MIN_EV bound the sweep in whole EV stops; they are multiplied by the denominator
     * of the camera's AE compensation step to get compensation indices.
     */
    private final int MAX_EV = 3;
    private final int MIN_EV = -3;
    /**
     * Number of captures in one sweep, computed on the first click and then kept for the life of
     * the mode.
     */
    private int countNum = 0;
    /**
     * Index of the next capture within the current sweep; it is incremented just before each burst
     * is submitted and reset to 0 after the final step, which also lets the next click pick a new
     * folder name.
     */
    private int captureCountNum = 0;
    /**
     * Files saved for the current capture; reaching 3 (RAW, JPEG, metadata) triggers the next
     * step.
     */
    private int saveFileCountNum = 0;
    /**
     * Folder and file-name timestamp shared by every capture of a sweep.
     */
    private String timeFormatter;
    /**
     * Latest preview result, handed to the CaptureHolder of each capture.
     */
    TotalCaptureResult mPreviewResult;

    public TemplateRangeEvDumpCaptureMode(int modeId, IModuleReference moduleRef,
                                          IModuleRequester moduleRequester) {
        super(modeId, moduleRef, moduleRequester);
        mTexturePreview = new TexturePreview(moduleRef, moduleRequester);
        mRawImageCapture = new RawImageCapture(moduleRef, moduleRequester, ImageFormat.RAW_SENSOR,
                AlgoPolicy.MAX_RAW_BUFFER, ProductConfig.isMTK);
        mJpegImageCapture = new JpegImageCapture(mModuleReference, mModuleRequester, 2);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewTexture,
                                                        Size previewSize, Size cameraFrameSize, CaptureRequest.Builder builder) {
        // Order matters: the preview, RAW and JPEG outputs must be configured before the combined
        // capture is built, because it takes their image reader references; null is passed where a
        // YUV reader would go.
        List<OutputConfiguration> configList = new ArrayList<>();
        mTexturePreview.configOutputStream(configList, previewTexture, previewSize, builder);
        mRawImageCapture.configOutputStream(configList, previewTexture, cameraFrameSize, builder);
        mJpegImageCapture.configOutputStream(configList, previewTexture, cameraFrameSize, builder);
        mCombinationImageCapture = new CombinationImageCapture(mModuleReference, mModuleRequester,
                mRawImageCapture.getImageReaderRef(),
                null,
                mJpegImageCapture.getImageReaderRef(),
                mRawImageCapture.getTuningImageReaderRef(),
                true);
        return configList;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder previewBuilder,
                              List<OutputConfiguration> outputConfigList, SurfaceTexture previewTexture) {
        mTexturePreview.configPreview(session, previewBuilder, outputConfigList, previewTexture);
        // Keeps only the most recent preview result so the next shutter click can attach it to its
        // capture.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                           TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                mPreviewResult = result;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Only the RAW capture is released here.
        if (null != mRawImageCapture) {
            mRawImageCapture.release();
        }
    }

    @Override
    public boolean isCapturing() {
        // True only while the RAW capture exists and the JPEG capture reports it is still
        // capturing.
        return null != mRawImageCapture && mJpegImageCapture.isCapturing();
    }

    @Override
    public boolean onShutterButtonClick() {
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        List<CaptureRequest> captureRequests = new ArrayList<>();
        List<String> metaContent = new ArrayList<>();
        mCombinationImageCapture.configCaptureRequestBuilder(builder);
        // Each capture starts counting its three saved files from zero.
        saveFileCountNum = 0;
        LocalDateTime timeStamp = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
        // Only the first step of a sweep stamps the folder name, so later steps reuse it.
        if (captureCountNum == 0) {
            timeFormatter = timeStamp.format(formatter);
        }
        CameraCharacteristics characteristics = getCameraCharacteristics();
        Rational aeCompenStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // Worked example: with a compensation step of 1/3 the count is 3 * 2 * 3 + 1 = 19
        // captures, one per index from -9 to +9.
        if (countNum == 0) {
            countNum = MAX_EV * 2 * aeCompenStep.getDenominator() + 1;
            LogUtil.e(TAG, "countNum : " + countNum);
        }
        // Disabling ZSL keeps the camera from returning an already buffered frame, so each step is
        // captured with the compensation requested below.
        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_AE_LOCK, true);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        // The index starts at MIN_EV times the step denominator and rises by one per capture; with
        // step 1/3, capture 0 asks for -9 (-3.00 EV) and capture 18 for +9 (+3.00 EV).
        int evNum = captureCountNum + MIN_EV * aeCompenStep.getDenominator();
        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evNum);
        // Only the JPEG and RAW surfaces are targets, so each capture delivers those two images,
        // plus its metadata file from the capture callback.
        builder.addTarget(mCombinationImageCapture.getJpegImageSurface());
        builder.addTarget(mCombinationImageCapture.getRawImageSurface());
        captureRequests.add(builder.build());
        final DataCollector.ExtraBuilder dataBuilder = new DataCollector.ExtraBuilder();
        // This holder carries the preview result and is what the preview-shot thumbnail task
        // receives.
        final CaptureHolder captureHolder = new CaptureHolder()
                .setPreviewResult(mPreviewResult)
                .setPhysicalId(0)
                .setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
        // Read once so the metadata callback records the orientation at the time of the click.
        final int captureOrientation = getCaptureOrientation();
        dataBuilder.setCameraId(mModuleRequester.getCameraId()).setMirror(isFrontCam() && isMirror())
                .setCaptureOri(getCaptureOrientation()).setDisplayOri(getDisplayOrientation()).setCaptureHolder(new CaptureHolder())
                .setLocation(mModuleReference.getSettingProxy().getCurLocation())
                .setRawFormat(RawFormat.getRawFormatByCameraId(0));
        CameraCharacteristics cameraCharacteristics = mModuleReference.getSettingProxy()
                .getCameraCharacteristics(Utils.getFirstBackCameraId());
        Rect activeRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF phySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        dataBuilder.setSensorRect(activeRect);
        dataBuilder.setSensorPhysicSize(phySize);
        // metaContent is shared by both callbacks: onCaptureStarted adds the frame number, then
        // onCaptureCompleted appends exposure details, crop region, faces and orientation before
        // writing the whole list to disk.
        final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request,
                                         long timestamp, long frameNumber) {
                LogUtil.i(TAG, "onCaptureStarted: timestamp=" + timestamp + ", " +
                        "frameNumber=" + frameNumber);
                String frameNumberStr = "frameNumber=" + frameNumber;
                metaContent.add(frameNumberStr);
            }

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                           TotalCaptureResult result) {
                // This is the compensation the camera reports, with 0 passed as the fallback,
                // while the file name below uses the requested evNum.
                int ev = SettingCharacteristics.tryGet(result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
                LogUtil.d(TAG, "EV:" + ev);
                String isoString = "iso=" + result.get(CaptureResult.SENSOR_SENSITIVITY);
                // Shown in EV stops: an index of -9 with step 1/3 prints as -3.00.
                String evString = "EV=" + String.format("%.2f", (float) ev / aeCompenStep.getDenominator());
                String expString = "exposureTime= " + result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                String widthString = "Width=" + mJpegImageCapture.getPictureSize().getWidth();
                String heightString = "Height=" + mJpegImageCapture.getPictureSize().getHeight();
                String isFrontCam = "isFrontCam=" + isFrontCam();
                Rect cropRegion = result.get(CaptureResult.SCALER_CROP_REGION);
                metaContent.add(isoString);
                metaContent.add(evString);
                metaContent.add(expString);
                metaContent.add(isFrontCam);
                metaContent.add(widthString);
                metaContent.add(heightString);
                // One row of four ints per detected face, in left, top, right, bottom order.
                int[][] rects = new int[result.get(CaptureResult.STATISTICS_FACES).length][4];
                int faceNum = getNormalizedFaceRects(mJpegImageCapture.getPictureSize().getWidth(),
                        result.get(CaptureResult.STATISTICS_FACES), cropRegion, rects);
                String cropRegionTop = "cropRegion.top:" + cropRegion.top;
                String cropRegionLeft = "cropRegion.left:" + cropRegion.left;
                String cropRegionBot = "cropRegion.bottom:" + cropRegion.bottom;
                String cropRegionRight = "cropRegion.right:" + cropRegion.right;
                // The crop region goes out as a single entry of four newline-separated lines.
                String cropRegionContent = cropRegionTop + "\n" + cropRegionLeft + "\n" + cropRegionBot + "\n" + cropRegionRight;
                metaContent.add(cropRegionContent);
                if (faceNum > 0) {
                    String faceLabel = "[FACE_NUM]";
                    metaContent.add(faceLabel);
                    String faceNumString = "Face=" + faceNum;
                    metaContent.add(faceNumString);
                    for (int i = 0; i < faceNum; i++) {
                        String faceIdx = "[FACE" + i + "]";
                        metaContent.add(faceIdx);
                        String faceLeft = "left=" + rects[i][0];
                        String faceTop = "top=" + rects[i][1];
                        String faceRight = "right=" + rects[i][2];
                        String faceBot = "bottom=" + rects[i][3];
                        metaContent.add(faceLeft);
                        metaContent.add(faceTop);
                        metaContent.add(faceRight);
                        metaContent.add(faceBot);
                    }
                }
                String orientation = "captureOrientation=" + captureOrientation;
                metaContent.add(orientation);
                // File names tie the three outputs of a step together through the folder timestamp
                // and the requested EV, e.g. _EV_-3.00 for index -9 with step 1/3.
                String metaDataPath = "IMG_" + (isFrontCam() ? "front_" : "real_") + timeFormatter +
                        "_Width_" + mJpegImageCapture.getPictureSize().getWidth() +
                        "_Height_" + mJpegImageCapture.getPictureSize().getHeight() + "_EV_" +
                        String.format("%.2f", (float) evNum / aeCompenStep.getDenominator()) +
                        "_metadata.txt";
                // Saving the metadata counts as one of the three files of this capture.
                dumpMetaData(metaContent, DUMP_PATH + timeFormatter + "/", metaDataPath);
            }
        };
        ImageCapture.OnImageAvailableListener rawImageAvailableListener = (ImageCapture.OnImageAvailableListener) (ref, lastBufferLength) -> {
            LogUtil.i(TAG, "Image raw onImageAvailable: ");
            ImageReaderReference.ImageReference ImageRef =  ref.acquireNextImage();
            // A null image saves nothing and does not count toward the three files of the capture.
            if (ImageRef != null) {
                ImageBuffer rawBuffer = SubModeUtil.getRawBuffer(ImageRef.get(), null);
                LogUtil.e(TAG, " rawBuffer.getBytes() size :" + rawBuffer.getBytes().length);
                // The RAW image's own width and height go into its file name.
                String rawImgName = "IMG_" + (isFrontCam() ? "front_" : "real_") + timeFormatter +
                        "_Width_" + ImageRef.getWidth() + "_Height_" + ImageRef.getHeight() + "_EV_" +
                        String.format("%.2f", (float) evNum / aeCompenStep.getDenominator()) + ".raw";
                dumpImage(rawBuffer.getBytes(), DUMP_PATH + timeFormatter + "/", rawImgName);
                ImageRef.close();
            }
        };
        ImageCapture.OnImageAvailableListener jpegImageAvailableListener = (ImageCapture.OnImageAvailableListener) (ref, lastBufferLength) -> {
            LogUtil.i(TAG, "Image jpeg onImageAvailable: ");
            ImageReaderReference.ImageReference ImageRef =  ref.acquireNextImage();
            if (ImageRef != null) {
                ByteBuffer buffer = ImageRef.getPlanes()[0].getBuffer();
                // Uses the reported length when positive, otherwise the whole remaining buffer;
                // the bytes are copied out so the image can be closed before the photo is stored.
                byte[] dst = new byte[lastBufferLength > 0 ? lastBufferLength : buffer.remaining()];
                buffer.get(dst);
                // The image timestamp is divided by 1000 before it goes into JpegData.
                long imageTimeStamp = ImageRef.getTimestamp() / 1000;
                int width = ImageRef.getWidth();
                int height = ImageRef.getHeight();
                JpegData jpegData = new JpegData(dst, imageTimeStamp, width, height);
                String jpgName = "IMG_" + (isFrontCam() ? "front_" : "real_") + timeFormatter +
                        "_Width_" + ImageRef.getWidth() + "_Height_" + ImageRef.getHeight() + "_EV_" +
                        String.format("%.2f", (float) evNum / aeCompenStep.getDenominator()) + ".jpg";
                dumpImage(dst, DUMP_PATH + timeFormatter + "/", jpgName);
                ImageRef.close();
                // Besides the dump, each JPEG is also added to storage like a regular photo.
                addPhotoToStorage(jpegData, "");
            }
        };
        // The YUV and tuning listeners only log; their images are neither acquired nor saved.
        ImageCapture.OnImageAvailableListener yuvImageAvailableListener = (ImageCapture.OnImageAvailableListener) (ref, lastBufferLength) -> {
            LogUtil.i(TAG, "Image yuv onImageAvailable: ");
        };
        ImageCapture.OnImageAvailableListener tuningImageAvailableListener = (ImageCapture.OnImageAvailableListener) (ref, lastBufferLength) -> {
            LogUtil.i(TAG, "tuning Image onImageAvailable: ");
        };
        // Passes the display orientation, mirroring for an unmirrored front camera and the
        // watermark state to the preview-shot callback.
        PreviewShotCallback previewShotCallback = new PreviewShotCallback(getDisplayOrientation(), 1.0f,
                isFrontCam() && !isMirror(), WaterMarkManager.isWaterMarkLabel(getWaterMarkStatus())) {
            @Override
            public void onOneShotPreviewFrameData(ByteBuffer frame, int width, int height) {
                LogUtil.i(TAG, "onOneShotPreviewFrameData: frame:" + frame + " ,width:" + width
                        + " height:" + height);
                // A preview frame, when present, becomes the thumbnail for this capture.
                if (frame != null) {
                    ThumbnailUpdateManager.getInstance().postTaskForThumbnail(captureHolder, frame,
                            width, height);
                }
            }
        };
        // Incremented before submitting, so by the time the files are saved it already counts this
        // capture; after capture 19 of 19 it equals countNum and the sweep ends.
        captureCountNum++;
        // Returns the result of submitting this single-request burst; all further steps are
        // started from the save callbacks.
        return mCombinationImageCapture.captureBurstEx(captureRequests, captureCallback,
                rawImageAvailableListener, yuvImageAvailableListener, jpegImageAvailableListener,
                tuningImageAvailableListener, previewShotCallback, mModuleReference.getHandler(),
                false, 0);
    }

    /**
     * Saves one image file and advances the sweep: on the third file of a capture it starts the
     * next step, or resets captureCountNum to 0 once all countNum captures are done, readying a
     * new sweep. Any other count does nothing more.
     */
    public void dumpImage(byte[] data, String path, String name) {
        LogUtil.d(TAG, "dumpPath: " + path);
        SubModeUtil.saveData(data, path, name);
        saveFileCountNum++;
        if (saveFileCountNum == 3 && captureCountNum < countNum) {
            onShutterButtonClick();
        } else if (saveFileCountNum == 3 && captureCountNum == countNum) {
            captureCountNum = 0;
        }
    }

    /**
     * Same counting as dumpImage, for the metadata text file, so the three saves of a capture can
     * finish in any order.
     */
    public void dumpMetaData(List<String> data, String path, String name) {
        LogUtil.d(TAG, "dumpMetaData: " + path);
        SubModeUtil.saveTextData(data, path, name);
        saveFileCountNum++;
        if (saveFileCountNum == 3 && captureCountNum < countNum) {
            onShutterButtonClick();
        } else if (saveFileCountNum == 3 && captureCountNum == countNum) {
            captureCountNum = 0;
        }
    }

    /**
     * Maps each face's bounds into picture pixels: the offset from the crop region's top-left
     * corner is scaled by targetWidth over the crop width, and that one scale is used for both
     * axes. Example: crop left 1000, crop width 4000, target width 2000 gives scale 0.5, so a face
     * left of 1800 maps to 400. Rows are written in order and faces.length is returned.
     */
    private int getNormalizedFaceRects(int targetWidth, android.hardware.camera2.params.Face[] faces,
                                       Rect cropRegion, int[][] rects) {
        int faceCount = faces.length;
        int index = 0;
        for (int i = 0; i < faceCount; i++) {
            final int[] mapped = new int[4];
            final Rect src = faces[i].getBounds();
            final float scale = (float) targetWidth / (float) cropRegion.width();
            LogUtil.d(TAG, "scale : " + scale);
            final int left = (int) ((src.left - cropRegion.left) * scale);
            final int top = (int) ((src.top - cropRegion.top) * scale);
            final int right = (int) ((src.right - cropRegion.left) * scale);
            final int bottom = (int) ((src.bottom - cropRegion.top) * scale);
            mapped[0] = left;
            mapped[1] = top;
            mapped[2] = right;
            mapped[3] = bottom;
            // Replaces the preallocated row, so rects needs at least faces.length rows.
            rects[index] = mapped;
            index++;
        }
        return index;
    }
}
