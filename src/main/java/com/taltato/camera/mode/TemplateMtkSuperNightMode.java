/*
 * Implements a night-capture mode that shoots a burst of raw frames at stepped exposure
 * compensation plus one tuning image. Each frame and its metadata go to a native multi-frame
 * merge, an offline post-processing pass turns the result into NV21, and the image is saved as a
 * JPEG. The preview callback set in configPreview caches the latest preview result, which
 * onPreCapture reads to estimate capture duration from lux index and exposure.
 * onShutterButtonClick builds the burst and three callbacks that all fill one shared
 * ReprocessData. Whichever arrival completes the set triggers doSuperNightAlgo, which releases
 * every buffer it holds once it finishes or fails.
 */
package com.taltato.camera.mode;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.LensShadingMap;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.Image;
import android.util.Rational;
import android.util.Size;
import android.util.SparseLongArray;

import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.supernight.SuperNightUtil;
import com.taltato.camera.ui.uicontext.CameraUiContextCommand;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateMtkSuperNightMode extends AbstractModeImpl {
    private static final String TAG = "TemplateMtkSuperNightMode";
    /**
     * Fixed extra time added to the duration estimate in onPreCapture, in the same millisecond
     * units as the per-frame exposure it is added to.
     */
    private static final int SN_DURATION = ProductConfig.isSupportOffline ? 100 : 3800;

    private final TexturePreview mTexturePreview;
    private final RawImageCapture mRawImageCapture;
    /**
     * Written on every completed preview frame and read by onPreCapture; stays null until the
     * first preview result arrives, and onPreCapture skips its estimate in that case.
     */
    private TotalCaptureResult mPreviewResult;

    public TemplateMtkSuperNightMode(
            int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mRawImageCapture = new RawImageCapture(moduleReference, moduleRequester,
                32, 18, true);
    }


    /**
     * Builds one request per entry of SuperNightUtil.EV_ARRAY and returns whatever captureBurstEx
     * reports for submitting the burst.
     */
    @Override
    public boolean onShutterButtonClick() {
        final float[] shutterSpeedAlign = SuperNightUtil.EV_ARRAY;
        final int frameNumber = shutterSpeedAlign.length;

        // Called only for its side effect of posting the estimated duration to the UI; the
        // returned scene value is discarded here.
        onPreCapture(3, 4);

        CaptureRequest.Builder requestBuilder = createCaptureRequestBuilder(getCameraDevice());
        requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, 0);
        // Locking auto white balance keeps colour gains the same across the burst, so frames
        // differ mainly in exposure.
        requestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);

        SettingCharacteristics.trySetHintForCustomTuning(requestBuilder,
                SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                23);

        // Adds the tuning image output to the builder; the loop below removes it again after the
        // first request.
        mRawImageCapture.configCaptureRequestBuilderWithTuningImage(requestBuilder);

        SettingCharacteristics.trySet(requestBuilder,
                CaptureRequest.CONTROL_ENABLE_ZSL, false);

        // Shading map output is turned on so every result carries
        // STATISTICS_LENS_SHADING_CORRECTION_MAP, which doSuperNightAlgo reads for each frame
        // without a null check.
        requestBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE,
                CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
        List<CaptureRequest> requestList = new ArrayList<>();
        for (int i = 0; i < shutterSpeedAlign.length; i++) {
            // The builder is reused across iterations, so once the tuning surface is removed at i
            // == 1 it stays removed, and only request 0 produces a tuning image.
            if (i != 0) {
                //only need one tuning image
                requestBuilder.removeTarget(mRawImageCapture.getTuningImageSurface());
            }
            Rational aeCompensationStep =
                    getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            // Converts EV to compensation steps by dividing by the step ratio: with step 1/6 and
            // EV -2, value = (6 * -2) / 1 = -12; the int cast truncates toward zero, so EV 0.5
            // with step 1/3 gives 1.
            int value =
                    (int) ((aeCompensationStep.getDenominator() * shutterSpeedAlign[i])
                            / aeCompensationStep.getNumerator());
            LogUtil.i(TAG, "applyRealParameters: step=" + aeCompensationStep + ", value" + value);
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
            requestList.add(requestBuilder.build());
        }
        // Shared by the three callbacks below; processing starts only when it holds every raw
        // frame, every capture result and the tuning image.
        final ReprocessData reprocessData = new ReprocessData(frameNumber);
        CameraCaptureSession.CaptureCallback captureCallback =
                new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session,
                            CaptureRequest request,
                            TotalCaptureResult result) {
                        LogUtil.i(TAG, "onCaptureCompleted: ");
                        // Results are appended in completion order, and doSuperNightAlgo pairs
                        // them with images by list position.
                        reprocessData.addResult(result);
                        // Each callback checks readiness because results, raw images and the
                        // tuning image can arrive in any order; whichever arrives last starts
                        // processing.
                        if (reprocessData.isReady()) {
                            doSuperNightAlgo(reprocessData);
                        }
                    }
                };
        ImageCapture.OnImageAvailableListener rawImageCallBack = (imageReaderReference, alive) -> {
            ImageReaderReference.ImageReference image =
                    imageReaderReference.acquireNextImage();
            LogUtil.i(TAG, "raw Image onImageAvailable: ");
            // A null image is skipped, so the image count never reaches the frame count and
            // processing never starts for this burst.
            if (image != null) {
                reprocessData.addImage(new ImageBuffer(image));
                if (reprocessData.isReady()) {
                    doSuperNightAlgo(reprocessData);
                }
            }
        };
        ImageCapture.OnImageAvailableListener tuningCallBack = (imageReaderReference, alive) -> {
            LogUtil.i(TAG, "tuning Image onImageAvailable: ");
            ImageReaderReference.ImageReference imageReference =
                    imageReaderReference.acquireNextImage();
            if (imageReference == null) {
                LogUtil.e(TAG, "tuning Image is null");
                return;
            }
            reprocessData.mTuningImage = new ImageBuffer(imageReference);
            if (reprocessData.isReady()) {
                doSuperNightAlgo(reprocessData);
            }
        };
        return mRawImageCapture.captureBurstEx(requestList, captureCallback, rawImageCallBack, null,
                mModuleReference.getHandler(),
                true, 0, tuningCallBack);
    }


    /**
     * Computes a duration estimate only for scene values above SUPERNIGHT_LITE and only once a
     * preview result exists; every path returns nightScene unchanged.
     */
    public int onPreCapture(int nightScene, int id) {
        LogUtil.d(TAG, "onPreCapture: nightScene=" + nightScene + ", id=" + id);
        int duration;
        if (nightScene > SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal()) {
            TotalCaptureResult result = mPreviewResult;
            if (result == null) {
                return nightScene;
            }
            int picCount = SuperNightUtil.EV_ARRAY.length;
            int exp = 20;
            boolean isFront = Utils.isFrontCamera(id);
            float luxIndex = SettingCharacteristics.getLuxIndex(result);
            isFrontCam();
            // When low-light mode is on, exposure comes from a per-camera lux table; otherwise it
            // comes from the preview's own sensor exposure.
            boolean needLLS =
                    SettingCharacteristics.isLLSEnable(result, id, mModeId);
            if (needLLS) {
                exp = SettingCharacteristics.getLLSExpTime(luxIndex, Utils.isWideAngleCam(id),
                        true);
                // Uses the front table for front cameras, uwLLSTable when isWideAngleCam is true,
                // and mainLLSTable for the rest.
                SparseLongArray llsTable =
                        isFront ? LLSTable.frontLLSTable :
                                (Utils.isWideAngleCam(id) ? LLSTable.uwLLSTable :
                                        LLSTable.mainLLSTable);
                int key0 = 0;
                int key1 = 0;
                boolean needFindKey = true;
                // SparseLongArray keys are ascending, so the loop finds the bracketing keys. With
                // keys {100, 200, 300} and lux 150, key0 = 100 and key1 = 200. Lux 200 gives key0
                // = key1 = 200. Lux 50 stops at key1 = 100 with key0 still 0.
                for (int i = 0, size = llsTable.size(); i < size && needFindKey; i++) {
                    key1 = llsTable.keyAt(i);
                    if (luxIndex > key1) {
                        key0 = key1;
                    } else {
                        if (!(luxIndex < key1)) {
                            key0 = key1;
                        }
                        needFindKey = false;
                    }
                }
                // If lux is above every key, key1 is set to the last key, so the exact-match
                // branch below uses the last table entry.
                if (needFindKey) {
                    // no table key at or above luxIndex
                    key1 = key0;
                }
                // A zero lower key (lux below the first key) falls back to the preview exposure
                // converted from ns to ms; if that is missing, exp keeps the value from
                // getLLSExpTime.
                if (key0 == 0) {
                    Long temp = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    if (temp != null) {
                        exp = (int) (temp / 1000000);
                    }
                } else if (key0 != key1) {
                    // Table values are divided by one million, the same ns-to-ms conversion used
                    // for SENSOR_EXPOSURE_TIME.
                    int y0 = (int) llsTable.get(key0) / 1000000;
                    int y1 = (int) llsTable.get(key1) / 1000000;
                    LogUtil.d(TAG, "onPreCapture: x0,x1=" + key0 + "," + key1
                            + ", y0,y1=" + y0 + "," + y1);
                    // linear interpolation between the two surrounding table entries
                    int luxOffset = (int) luxIndex - key0;
                    // Integer interpolation: key0 = 100 with y0 = 40, key1 = 200 with y1 = 80, lux
                    // 150 gives offset 50 and exp = 40 + (4000 - 2000) / 100 = 60; the division
                    // truncates.
                    exp = y0 + (y1 * luxOffset - luxOffset * y0) / (key1 - key0);
                } else {
                    exp = (int) (llsTable.get(key0) / 1000000);
                }
            } else {
                // Without low-light mode, exposure is the preview frame's sensor exposure in ms,
                // defaulting to 20 when the result lacks it.
                Long temp = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                if (temp == null) {
                    exp = 20;
                } else {
                    exp = (int) (temp / 1000000);
                }
            }
            // Total frames times per-frame exposure plus the fixed overhead: 8 frames at 60 ms
            // with SN_DURATION 3800 give 4280.
            duration = picCount * exp + SN_DURATION;
            LogUtil.d(TAG, "onPreCapture: exp=" + exp + ","
                    + "luxIndex=" + luxIndex + ", duration="
                    + duration + ",lls=" + needLLS);
            // The duration is posted to the UI only in low-light mode, as the message's argument
            // for the night capture kind.
            if (needLLS) {
                mOutputInterface.postMessageToUi(
                        10303,
                        CameraUiContextCommand.CaptureKind.NIGHT, duration, 0);
            }
        }
        return nightScene;
    }


    /**
     * Runs once per burst when ReprocessData is complete. It feeds frames to the native merger in
     * reverse list order. At the last index it merges or corrects, post-processes offline, encodes
     * and saves the JPEG, then closes the buffers.
     */
    private void doSuperNightAlgo(ReprocessData reprocessData) {
        LogUtil.d(TAG, "start process data");
        float[] shutterSpeedAlign = SuperNightUtil.EV_ARRAY;
        int outputWidth = mRawImageCapture.getPictureSize().getWidth();
        int outputHeight = mRawImageCapture.getPictureSize().getHeight();
        int frameNum = shutterSpeedAlign.length;
        List<TotalCaptureResult> captureResults = reprocessData.mResults;
        List<ImageBuffer> imageBuffers = reprocessData.mImageBuffers;
        // The first result supplies the crop region, zoom and metadata for doProcessOffline; the
        // first image sets the dimensions given to SuperNightUtil.init.
        TotalCaptureResult captureResult = captureResults.get(0);
        ImageBuffer imageBuffer = imageBuffers.get(0);
        long handle = SuperNightUtil.init(true, false,
                imageBuffer.getWidth(), imageBuffer.getHeight());
        int displayOrientation = getDisplayOrientation();
        // Adds a quarter turn to the display orientation and maps 360 back to 0: 270 gives 0 and
        // 90 gives 180.
        int afterRotation =
                displayOrientation + 90;
        afterRotation = afterRotation == 360 ? 0 : afterRotation;
        for (int index = 0; index < frameNum; index++) {
            // Reverses the order: with frameNum 4, index 0 reads list position 3 and index 3 reads
            // position 0, so list element 0 is added last and becomes the base for final
            // processing.
            int realIndex = (frameNum - 1 - index);
            ImageBuffer image = imageBuffers.get(realIndex);
            TotalCaptureResult result = captureResults.get(realIndex);
            // Breaking here ends the loop before the last index, so the final processing block,
            // which runs only when index == frameNum - 1, does not run.
            if (result == null || image == null) {
                LogUtil.w(TAG, "captureResult or rawData is null");
                break;
            }
            int ev = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            LogUtil.i(TAG, "doSuperNightAlgo: ev=" + ev);

            float expTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1e6f;
            LogUtil.i(TAG, "doSuperNightAlgo: shutter=" + expTime);

            float sensorGain = SettingCharacteristics.getSensorGain(result, 4);
            float isoValue =
                    sensorGain * SettingCharacteristics.getIspGain(result);
            int jpegOrientation =
                    result.get(CaptureResult.JPEG_ORIENTATION);
            // Bayer position, offsets, white level 1023 and black level 64 per channel are fixed
            // values here, not read from the capture result.
            int rggbPosition = 0;
            int[][] offsets = new int[0][4];
            Integer temp = 1023;
            LogUtil.i(TAG, "doSuperNightAlgo: brightLevel=" + temp);
            float brightLevel = temp;
            float[] blacklevel = {64, 64, 64, 64};
            LogUtil.i(TAG, "doSuperNightAlgo: blacklevel=" + Arrays.toString(blacklevel));
            float[] awbGain = {
                    SettingCharacteristics.getAWBRGain(result),
                    SettingCharacteristics.getAWBGGain(result),
                    SettingCharacteristics.getAWBBGain(result)
            };
            LogUtil.i(TAG, "doSuperNightAlgo: awbGain:" + Arrays.toString(awbGain));

            // isoValue is sensorGain times the ISP gain, so this division recovers
            // getIspGain(result) up to float rounding.
            float ispGain = isoValue / sensorGain;
            LogUtil.i(TAG, "doSuperNightAlgo: ispGain=" + ispGain + " sensorGain:" + sensorGain + " totalGain:" + isoValue);
            float luxIndex = SettingCharacteristics.getLuxIndex(result);
            LogUtil.i(TAG, "doSuperNightAlgo: luxIndex=" + luxIndex);
            long expIndex = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            LogUtil.i(TAG, "doSuperNightAlgo: expIndex=" + expIndex);
            float adrcGain = SettingCharacteristics.getAdrcGain(result);
            LogUtil.i(TAG, "doSuperNightAlgo: adrcGain=" + adrcGain);
            int bEnableLSC = result.get(CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE);
            LogUtil.i(TAG, "doSuperNightAlgo: bEnableLSC=" + bEnableLSC);
            float[][] mGainMap = new float[4][];
            LensShadingMap map = result.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
            // Total gain scaled by the ADRC gain and 100, then truncated: total gain 2.0 with ADRC
            // 1.5 gives 300.
            int isoValue2 = (int) (isoValue * adrcGain * 100);
            LogUtil.i(TAG, "doSuperNightAlgo: isoValue=" + isoValue2);
            // The shading map is flattened row by row into four per-channel planes, so cell (r, c)
            // lands at r * columns + c; in a 3-column map, row 1, column 2 is index 5.
            int rows = map.getRowCount();
            int columns = map.getColumnCount();
            int mapSize = rows * columns;

            mGainMap[0] = new float[mapSize];
            mGainMap[1] = new float[mapSize];
            mGainMap[2] = new float[mapSize];
            mGainMap[3] = new float[mapSize];
            LogUtil.i(TAG, "doSuperNightAlgo: rxc=" + columns + "x" + rows + ", gc=" + map.getGainFactorCount());
            int realIndexMap = 0;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    RggbChannelVector vector = map.getGainFactorVector(c, r);
                    mGainMap[0][realIndexMap] = vector.getRed();
                    mGainMap[1][realIndexMap] = vector.getGreenEven();
                    mGainMap[2][realIndexMap] = vector.getGreenOdd();
                    mGainMap[3][realIndexMap] = vector.getBlue();
                    realIndexMap++;
                }
            }
            // Passes the loop counter, not the list position, as the frame's sequence index,
            // together with this frame's exposure, gain, white-balance and shading data.
            SuperNightUtil.nativeAddInputImage(handle,
                    image.getByteBuffers()[0], image.getWidth(), image.getHeight(),
                    image.getRowStride()[0], 3339,
                    index, frameNum,
                    true, false, ev, brightLevel, blacklevel,
                    awbGain, expTime, sensorGain, isoValue2, ispGain, isoValue, luxIndex, expIndex, adrcGain, bEnableLSC, mapSize, mGainMap, offsets, rggbPosition,
                    jpegOrientation, getCaptureOrientation(), null);

            // The last loop pass runs the merge; image here is list element 0 because of the
            // reversed indexing.
            if (index == (frameNum - 1)) {
                int inputWidth = image.getWidth();
                int inputHeight = image.getHeight();
                LogUtil.i(TAG, "doSuperNightAlgo: in wxh=" + inputWidth + "x" + inputHeight);
                Image baseInputImage = OfflinePostProc.dequeueRawInputImage(inputWidth, inputHeight);
                // If no raw input image can be dequeued, the native handle and every held buffer
                // are released and no photo is saved.
                if (baseInputImage == null) {
                    LogUtil.e(TAG, "doSuperNightAlgo dequeueInputImage offline rawImage failed");
                    if (handle != 0) {
                        SuperNightUtil.uninit(handle);
                    }
                    reprocessData.mTuningImage.close();
                    reprocessData.mImageBuffers.forEach(
                            (rawImageBuffer) -> rawImageBuffer.close());
                    return;
                }

                ByteBuffer lastBuffer =
                        (ByteBuffer) baseInputImage.getPlanes()[0].getBuffer();
                // Passed to nativeProcessImage and read back afterward as left, top, right, bottom
                // of the output crop.
                int[] coreAreaRect = new int[4];

                int stride = image.getRowStride()[0];
                LogUtil.d(TAG, "doSuperNightAlgo.nativeProcessImage ++");
                LogUtil.i(TAG, "doSuperNightAlgo.nativeProcessImage blackLevel = "
                        + Arrays.toString(blacklevel));
                boolean rawToYuv = SuperNightUtil.nativeProcessImage(handle,
                        false,
                        image.getWidth(), image.getHeight(), stride,
                        3339, frameNum,
                        true, offsets,
                        rggbPosition, jpegOrientation, afterRotation,
                        lastBuffer, coreAreaRect,
                        "",
                        null, null, null, -1, -1, -1);
                // When the merge returns false, the base raw frame alone is corrected and its
                // bytes are copied into the offline input buffer instead.
                if (!rawToYuv) {
                    LogUtil.d(TAG, "doSuperNightAlgo.nativeCorrectImage ++");
                    rawToYuv = SuperNightUtil.nativeCorrectImage(handle,
                            image.getByteBuffers()[0], image.getWidth(), image.getHeight(), stride,
                            3339, true, ev, temp.intValue(),
                            blacklevel, awbGain, expTime, sensorGain,
                            ispGain, isoValue, luxIndex, expIndex, adrcGain,
                            bEnableLSC, mapSize, mGainMap);
                    LogUtil.d(TAG, "doSuperNightAlgo.nativeCorrectImage --" + rawToYuv);
                    lastBuffer.put(image.getByteBuffers()[0]);
                }
                LogUtil.d(TAG, "doSuperNightAlgo.nativeUninit ++"
                        + ", handle = " + handle);
                // The native handle is released on this path too; rawToYuv is reused only to log
                // the uninit result.
                if (handle != 0) {
                    rawToYuv = SuperNightUtil.uninit(handle);
                }
                LogUtil.d(TAG, "doSuperNightAlgo.nativeUninit --" + rawToYuv);
                Rect algoResRectF = new Rect(coreAreaRect[0], coreAreaRect[1],
                        coreAreaRect[2], coreAreaRect[3]);
                Rect callPhotoResRectF =
                        captureResult.getRequest().get(CaptureRequest.SCALER_CROP_REGION);
                Float zoom = captureResult.getRequest().get(CaptureRequest.CONTROL_ZOOM_RATIO);
                LogUtil.i(TAG, "reprocess: algo outCropRegion=" + algoResRectF);
                // Clips the crop to the request's crop region; Rect.intersect leaves the rectangle
                // unchanged when the two do not overlap.
                if (callPhotoResRectF != null) {
                    LogUtil.i(TAG, "reprocess: zoom outCropRegion=" + callPhotoResRectF);
                    algoResRectF.intersect(callPhotoResRectF);
                }
                LogUtil.i(TAG, "ProcessData: in wxh=" + inputWidth + "x" + inputHeight
                        + ",out wxh=" + outputWidth + "x" + outputHeight);
                LogUtil.i(TAG, "reprocess: final outCropRegion=" + algoResRectF);
                Image yuvInput =
                        OfflinePostProc.dequeueYuvInputImage(outputWidth, outputHeight);
                algoResRectF.left *= 2;
                algoResRectF.top *= 2;
                algoResRectF.right *= 2;
                algoResRectF.bottom *= 2;
                LogUtil.d(TAG, "doProcessOffline+++");
                Map<String, Object> params = new HashMap<>();
                ImageBuffer tuningImageRef = reprocessData.mTuningImage;
                // Runs offline post-processing from the raw base image into the YUV image, using
                // the tuning image and the first frame's capture result; -1 signals failure.
                int ret = OfflinePostProc
                        .doProcessOffline(baseInputImage, yuvInput, tuningImageRef.getImageRef().get(),
                                (TotalCaptureResult) captureResult, 1, params);
                // The handle is already released, so only the tuning image and raw buffers need
                // closing before returning without a photo.
                if (ret == -1) {
                    LogUtil.e(TAG, "doProcessOffline failed");
                    reprocessData.mTuningImage.close();
                    reprocessData.mImageBuffers.forEach(
                            (rawImageBuffer) -> rawImageBuffer.close());
                    return;
                }
                LogUtil.d(TAG, "doProcessOffline---");
                // Turns the NV21 output into a YuvImage rotated by afterRotation and mirrored when
                // isMirror is true, then encodes it at JPEG quality 95.
                YuvImage yuvImage =
                        YuvUtils.getYuvImageFromNV21Image(yuvInput, afterRotation, isMirror());
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(
                        new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()),
                        95, outputStream);
                byte[] data = outputStream.toByteArray();
                addPhotoToStorage(new JpegData(data, System.currentTimeMillis(),
                        yuvImage.getWidth(), yuvImage.getHeight()), "", true);
                // Every buffer held for this burst is closed once the photo is stored.
                reprocessData.mTuningImage.close();
                reprocessData.mImageBuffers.forEach(
                        (rawImageBuffer) -> rawImageBuffer.close());
            }
        }
    }

    /**
     * Writes raw YUV bytes into the app cache under RawToYuv/yuv, naming the file after the debug
     * name and the frame size.
     */
    private void dumpYuv(byte[] yuvData, int width, int height, String debugName,
            Context context) {
        String cachePath = context.getCacheDir().getAbsolutePath() + "/RawToYuv/yuv/";
        LogUtil.d(TAG, "dumpYUV path = " + cachePath);
        SubModeUtil.saveData(yuvData, cachePath,
                debugName + "_" + width + "x" + height + ".yuv");
    }

    /**
     * Adds the preview output first and the raw capture output second; the burst requests target
     * these outputs.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewSurface,
            Size previewSize, Size pictureSize, CaptureRequest.Builder commonBuilder) {
        List<OutputConfiguration> outputConfigList = new ArrayList<>();
        mTexturePreview.configOutputStream(outputConfigList, previewSurface, previewSize,
                commonBuilder);
        mRawImageCapture.configOutputStream(outputConfigList, previewSurface, pictureSize,
                commonBuilder, "0");

        return outputConfigList;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder previewBuilder,
            List<OutputConfiguration> outputConfigList, SurfaceTexture toDrawSurface) {
        mTexturePreview.configPreview(session, previewBuilder, outputConfigList, toDrawSurface);
        // Stores every completed preview result so onPreCapture can read the latest lux index and
        // exposure.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session,
                    CaptureRequest request,
                    TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                mPreviewResult = result;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Releases both capture use cases after the base class teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mTexturePreview.release();
        mRawImageCapture.release();
    }

    /**
     * Collects one burst's raw frames, capture results and the single tuning image; it owns these
     * buffers until doSuperNightAlgo closes them.
     */
    private static class ReprocessData {
        ArrayList<ImageBuffer> mImageBuffers = new ArrayList<>();
        ArrayList<TotalCaptureResult> mResults = new ArrayList<>();
        ImageBuffer mTuningImage;
        int mFrameNum;

        public ReprocessData(int frameNum) {
            mImageBuffers.clear();
            mResults.clear();
            mFrameNum = frameNum;
        }

        /**
         * Ready only when both lists hold exactly mFrameNum entries and the tuning image is set;
         * the non-short-circuit & gives the same result as &&.
         */
        public boolean isReady() {
            return (mImageBuffers.size() == mFrameNum)
                    & (mTuningImage != null)
                    & (mResults.size() == mFrameNum);
        }

        public void addImage(ImageBuffer image) {
            mImageBuffers.add(image);
        }

        public void addResult(TotalCaptureResult result) {
            mResults.add(result);
        }
    }


}
