/*
 * Runs a low-light burst capture mode. A shutter press sends one RAW burst whose frames step
 * through the exposure compensation values in DarkVisionUtil.EV_ARRAY, and only the first request
 * also produces a tuning image. Capture results, raw buffers and the tuning image arrive through
 * separate callbacks into one shared ReprocessData, and whichever arrival completes the set starts
 * doDarkVisionAlgo. That method feeds every frame and its metadata to the native DarkVisionUtil
 * merger, turns the merged RAW into YUV through OfflinePostProc, and stores a JPEG. A preview
 * callback keeps the newest preview result, which onPreCapture reads to estimate and announce the
 * capture duration.
 */
package com.taltato.camera.mode;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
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

import com.taltato.algolib.darkvision.DarkVisionUtil;
import com.taltato.algolib.offlineproc.OfflinePostProc;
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

public class TemplateMtkDarkVisionMode extends AbstractModeImpl {
    private static final String TAG = "TemplateMtkDarkVisionMode";
    private final TexturePreview mTexturePreview;
    private final RawImageCapture mRawImageCapture;
    /**
     * Newest preview result, replaced on each preview frame by the callback set in configPreview.
     * It stays null until the first frame arrives, and onPreCapture posts nothing while it is
     * null.
     */
    private TotalCaptureResult mPreviewResult;
    /**
     * Fixed part of the estimated capture duration in milliseconds; onPreCapture adds the
     * per-frame exposure times to it. It is much shorter when ProductConfig.isSupportOffline is
     * set.
     */
    private static final int DV_DURATION = ProductConfig.isSupportOffline ? 100 : 3800;

    public TemplateMtkDarkVisionMode(int id, IModuleReference controlRef, IModuleRequester requester) {
        super(id, controlRef, requester);
        mTexturePreview = new TexturePreview(controlRef, requester);
        // Supplies the RAW burst, the tuning image surface and the picture size that
        // doDarkVisionAlgo later reads for the JPEG.
        mRawImageCapture = new RawImageCapture(controlRef, requester,
                ImageFormat.RAW_SENSOR, 18, true);
    }

    @Override
    public boolean onShutterButtonClick() {
        float[] dvExpEvArray = DarkVisionUtil.EV_ARRAY;
        // Called with fixed night-scene mode and camera id arguments. Its return value is ignored
        // here; it only posts the estimated duration to the UI.
        onPreCapture(4, 4);

        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
        // Locking AWB keeps white balance from changing between burst frames, whose AWB gains are
        // read back per frame later.
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        mRawImageCapture.configCaptureRequestBuilderWithTuningImage(builder);
        //disable ZSL
        SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        SettingCharacteristics.trySetHintForCustomTuning(builder,SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                27);

        //enable lens shading map
        builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CameraMetadata.STATISTICS_LENS_SHADING_MAP_MODE_ON);

        // One builder is reused. Each build() snapshots the current settings, so changes made for
        // later frames do not alter requests already added.
        List<CaptureRequest> requests = new ArrayList<>();
        for (int i = 0; i < dvExpEvArray.length; i++) {
            // Only the first request keeps the tuning image surface as a target. The burst
            // therefore yields a single tuning image, which matches the single mTuningImage slot
            // in ReprocessData.
            if(i != 0) {
                builder.removeTarget(mRawImageCapture.getTuningImageSurface());
            }
            Rational aeCompStep = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            // Converts EV into a count of compensation steps by dividing by the step size. For
            // example, a step of 1/6 EV and -2 EV give -2*6/1 = -12, and a fractional result such
            // as 1.5 is truncated toward zero to 1.
            int aeCompValue = (int) (dvExpEvArray[i] * aeCompStep.getDenominator() / aeCompStep.getNumerator());
            LogUtil.i(TAG, "applyRealParameters: step="+aeCompStep + ", value" + aeCompValue);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, aeCompValue);
            requests.add(builder.build());
        }
        // Shared by the three callbacks below. Each adds its own piece and calls doDarkVisionAlgo
        // once isReady sees all results, all raw frames and the tuning image.
        final ReprocessData reprocessData = new ReprocessData(dvExpEvArray.length);
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session,
                                           CaptureRequest request,
                                           TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: ");
                // Results are appended in arrival order, and doDarkVisionAlgo pairs the n-th
                // result with the n-th raw image.
                reprocessData.addResult(result);
                if(reprocessData.isReady()) {
                    doDarkVisionAlgo(reprocessData);
                }

            }
        };

        ImageCapture.OnImageAvailableListener imageAvailableListener = (reader, capId) -> {
            ImageReaderReference.ImageReference rawImageReference = reader.acquireNextImage();
            LogUtil.i(TAG, "raw Image onImageAvailable: ");
            if (rawImageReference != null) {
                reprocessData.addImage(new ImageBuffer(rawImageReference));
                if(reprocessData.isReady()) {
                    doDarkVisionAlgo(reprocessData);
                }
            }
        };
        ImageCapture.OnImageAvailableListener tuningImageAvailableListener = (reader, capId) -> {
            LogUtil.i(TAG, "tuning Image onImageAvailable: ");
            // Only one tuning frame is requested, so taking the latest image is enough. A null
            // image is ignored and leaves the set incomplete.
            ImageReaderReference.ImageReference imageReference = reader.acquireLatestImage();
            if (imageReference == null) {
                return;
            }
            reprocessData.mTuningImage = new ImageBuffer(imageReference);
            if(reprocessData.isReady()) {
                doDarkVisionAlgo(reprocessData);
            }
        };
        return mRawImageCapture.captureBurstEx(requests, captureCallback, imageAvailableListener,
                null, mModuleReference.getHandler(), true,0, tuningImageAvailableListener);
    }


    /**
     * Estimates the capture duration in milliseconds from the newest preview result and posts it
     * to the UI when LLS is enabled; nsMode is returned unchanged. Nothing happens when nsMode is
     * at or below the SUPERNIGHT_LITE ordinal, or when no preview result has arrived yet.
     */
    public int onPreCapture(int nsMode, int cameraId) {
        LogUtil.d(TAG,"onPreCapture: nightScene=" + nsMode + ", id=" + cameraId);
        if (nsMode > SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal()) {
            if (mPreviewResult != null) {
                int dvExpFrameNumber = DarkVisionUtil.EV_ARRAY.length;
                boolean isFace = Utils.isFrontCamera(cameraId);
                float luxIndex = SettingCharacteristics.getLuxIndex(mPreviewResult);
                isFrontCam();
                boolean openLLS = SettingCharacteristics.isLLSEnable(mPreviewResult, cameraId, mModeId);
                int exp;
                if (openLLS) {
                    // This value is kept only when the lux index lies below the first table key
                    // and the preview has no exposure time. Every other branch below overwrites
                    // it.
                    exp = SettingCharacteristics.getLLSExpTime(luxIndex, Utils.isWideAngleCam(cameraId), true);
                    SparseLongArray lowLightTable;
                    if (isFace) {
                        lowLightTable = LLSTable.frontLLSTable;
                    } else {
                        lowLightTable = Utils.isWideAngleCam(cameraId) ? LLSTable.uwLLSTable : LLSTable.mainLLSTable;
                    }
                    // SparseLongArray keeps its keys sorted in ascending order. The scan below
                    // sets indexX0 to the largest key below the lux index and indexX1 to the first
                    // key at or above it. On an exact match both hold that key.
                    int llsTableSize = lowLightTable.size();
                    int indexX0 = 0;
                    int indexX1;
                    for(int i = 0; ; i++) {
                        if(i >= llsTableSize) {
                            // lux index is above every table entry
                            indexX1 = indexX0;
                            break;
                        }
                        indexX1 = lowLightTable.keyAt(i);
                        if(luxIndex > indexX1) {
                            indexX0 = indexX1;
                            continue;
                        }
                        if(!(luxIndex < indexX1)) {
                            indexX0 = indexX1;
                        }
                        break;
                    }
                    // An indexX0 of 0 means the lux index lies below the first key. In that case
                    // the preview's own exposure time is converted from nanoseconds to
                    // milliseconds and used instead.
                    if(indexX0 == 0) {
                        Long curExpTime = mPreviewResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                        if (curExpTime != null) {
                            exp = (int)(curExpTime/1000000);
                        }
                    } else if(indexX0 != indexX1) {
                        int expTimeX0 = (int)lowLightTable.get(indexX0)/1000000;
                        int expTimex1 = (int)lowLightTable.get(indexX1)/1000000;
                        LogUtil.d(TAG, "onPreCapture: x0,x1=" + indexX0 + "," + indexX1 + ", y0,y1=" + expTimeX0 + "," + expTimex1) ;
                        // Interpolates linearly between the two table points with integer math,
                        // after truncating the lux index to int. For example, keys 100 and 200
                        // mapped to 50 ms and 100 ms with lux 150 give 50 + 50*50/100 = 75 ms.
                        exp = expTimeX0 + ((int)luxIndex - indexX0)*(expTimex1 - expTimeX0)/(indexX1 - indexX0 );
                    } else {
                        // Covers an exact key match or a lux index above the last key; that key's
                        // exposure is used directly.
                        exp = (int)(lowLightTable.get(indexX0)/1000000);
                    }
                } else { // if LLS is disabled
                    Long curExpTime = mPreviewResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    // Without LLS, the preview exposure in milliseconds is used, or 20 ms when the
                    // result has no exposure time.
                    exp = (curExpTime != null) ? (int)(curExpTime/1000000) : 20;
                }
                // For example, with DV_DURATION 3800 and exp 75, each frame adds 75 ms, so four
                // frames would give 4100.
                int duration = DV_DURATION + exp * dvExpFrameNumber;
                LogUtil.d(TAG,"onPreCapture: exp="+exp+",luxIndex="+luxIndex+", duration="+duration + ",lls="+openLLS);
                // The duration is computed in both cases but shown only when LLS is on.
                if (openLLS) {
                    mOutputInterface.postMessageToUi(10303, CameraUiContextCommand.CaptureKind.NIGHT, duration, 0);
                }
            }
        }
        return nsMode;
    }

    /**
     * Collects one burst's capture results, raw frames and single tuning image until both lists
     * reach the expected frame count.
     */
    private static class ReprocessData {
        ArrayList<ImageBuffer> mImageBuffers = new ArrayList<>();
        ArrayList<TotalCaptureResult> mResults = new ArrayList<>();
        ImageBuffer mTuningImage;
        int mFrameNum;

        public ReprocessData(int frameNumber) {
            mImageBuffers.clear();
            mResults.clear();
            mFrameNum = frameNumber;
        }

        public boolean isReady() {
            // The non-short-circuit & evaluates all three checks, which gives the same result here
            // because none has side effects. Any items beyond mFrameNum keep this false.
            return mImageBuffers.size() == mFrameNum & mTuningImage != null & mResults.size() == mFrameNum;
        }

        public void addImage(ImageBuffer img) {
            mImageBuffers.add(img);
        }

        public void addResult(TotalCaptureResult result) {
            mResults.add(result);
        }
    }

    /**
     * Creates a native merger sized from the first raw frame and feeds the frames newest first. On
     * the last iteration it merges them, post-processes the result and saves the JPEG. The raw and
     * tuning buffers are closed on every path through that last iteration.
     */
    private void doDarkVisionAlgo(ReprocessData reprocessData) {
        LogUtil.d(TAG,"start process data");
        float[] dvExpEvArray = DarkVisionUtil.EV_ARRAY;
        int jpgWidth = mRawImageCapture.getPictureSize().getWidth();
        int jpgHeight = mRawImageCapture.getPictureSize().getHeight();
        int frameNumber = dvExpEvArray.length;
        List<TotalCaptureResult> captureResults = reprocessData.mResults;
        List<ImageBuffer> image16s = reprocessData.mImageBuffers;
        TotalCaptureResult firstCaptureResult = captureResults.get(0);
        int rawImageFormat = 3339;
        ImageBuffer imageBuffer = image16s.get(0);
        boolean bEnableLSC = true;
        boolean bEnableWNR = false;
        long instance = DarkVisionUtil.nativeInit(bEnableLSC, bEnableWNR, imageBuffer.getWidth(), imageBuffer.getHeight());
        // Sets the rotation used for the merge and for the YUV output: display orientation plus
        // 90, with 360 folded back to 0. For example, 270 gives 0 and 0 gives 90.
        int displayRotation = getDisplayOrientation() + 90;
        if(displayRotation == 360) {
            displayRotation = 0;
        }
        int orientation = 0;
        for (int i = 0; i < frameNumber; i++) {
            // Frames are fed in reverse arrival order. So i = 0 is the last frame captured, and
            // the final iteration handles the first frame, whose result is the same object as
            // firstCaptureResult.
            ImageBuffer imageBuffer1 = image16s.get(frameNumber - i - 1);
            CaptureResult captureResult = captureResults.get(frameNumber - i - 1);
            // Stops feeding at a missing entry, which also skips the processing step on the last
            // iteration.
            if (captureResult == null || imageBuffer1 == null) {
                LogUtil.w(TAG,"captureResult or rawData is null");
                break;
            }
            int expCompensation = captureResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            // Exposure time is passed here as float milliseconds, while expIndex below passes the
            // raw nanoseconds.
            float exposureTime = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000000F;
            float dSensorgain = SettingCharacteristics.getSensorGain(captureResult, 4);
            float dIspgain = SettingCharacteristics.getIspGain(captureResult);
            LogUtil.i(TAG,"doDarkVisionAlgo: ispGain="+dIspgain);
            float gain = dIspgain * dSensorgain;
            orientation = captureResult.get(CaptureResult.JPEG_ORIENTATION);
            // An empty ROI list is passed to both native calls.
            int[][] arrRoi = new int[0][4];
            // White and black levels are fixed values, not read from the result or the camera
            // characteristics.
            Integer whiteLevel = 1023;
            LogUtil.i(TAG,"doDarkVisionAlgo: brightLevel="+whiteLevel);
            float brightLevel = (float)whiteLevel;
            float[] blackLevel = new float[] {64f, 64f, 64f, 64f};
            LogUtil.i(TAG,"doDarkVisionAlgo: blacklevel="+ Arrays.toString(blackLevel));
            float[] sAwbGains = new float[3];
            sAwbGains[0] = SettingCharacteristics.getAWBRGain(captureResult);
            sAwbGains[1] = SettingCharacteristics.getAWBGGain(captureResult);
            sAwbGains[2] = SettingCharacteristics.getAWBBGain(captureResult);
            LogUtil.i(TAG,"doDarkVisionAlgo: awbGain:" + Arrays.toString(sAwbGains));
            float luxIndex = SettingCharacteristics.getLuxIndex(captureResult);
            LogUtil.i(TAG,"doDarkVisionAlgo: luxIndex=" + luxIndex);
            long expIndex = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            LogUtil.i(TAG,"doDarkVisionAlgo: expIndex=" + expIndex);
            float adrcGain = SettingCharacteristics.getAdrcGain(captureResult);
            LogUtil.i(TAG,"doDarkVisionAlgo: adrcGain=" + adrcGain);
            int bEnableLSCValue = captureResult.get(CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE);
            LogUtil.i(TAG,"doDarkVisionAlgo: bEnableLSC=" + bEnableLSCValue);
            LensShadingMap shadingPattern = captureResult.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
            int rCount = shadingPattern.getRowCount();
            int cCount = shadingPattern.getColumnCount();
            // one row per Bayer channel: R, Gr, Gb, B
            float[][] shadingMap = new float[4][rCount*cCount];
            int gC = shadingPattern.getGainFactorCount();
            float combinedGain = gain * adrcGain;
            // For example, a sensor-times-ISP gain of 4 with an ADRC gain of 1.5 gives ISO 600;
            // the cast truncates.
            int combinedISO = (int) (100F * combinedGain);
            LogUtil.i(TAG,"doDarkVisionAlgo: rxc=" + cCount + "x" + rCount + ", gc=" + gC);
            int indexForGainMap = 0;
            // Flattens the map row by row, so entry (c, r) lands at r*cCount + c; with 17 columns,
            // column 2 of row 1 is index 19. Note that getGainFactorVector takes the column first.
            for (int r = 0; r < rCount; r++) {
                for (int c = 0; c < cCount; c++) {
                    RggbChannelVector gain1 = shadingPattern.getGainFactorVector(c, r);
                    shadingMap[0][indexForGainMap] = gain1.getRed();
                    shadingMap[1][indexForGainMap] = gain1.getGreenEven();
                    shadingMap[2][indexForGainMap] = gain1.getGreenOdd();
                    shadingMap[3][indexForGainMap] = gain1.getBlue();
                    indexForGainMap++;
                }
            }
            ByteBuffer rawData2 = imageBuffer1.getByteBuffers()[0];
            // i is this frame's position in feed order, out of frameNumber inputs.
            DarkVisionUtil.nativeAddInputImage(instance, rawData2, imageBuffer1.getWidth(), imageBuffer1.getHeight(), imageBuffer1.getRowStride()[0], rawImageFormat, i, frameNumber, true, bEnableWNR, expCompensation, brightLevel, blackLevel,
                    sAwbGains, exposureTime, dSensorgain, combinedISO, dIspgain, gain, luxIndex, expIndex, adrcGain, bEnableLSCValue, rCount * cCount, shadingMap, arrRoi,
                    0, orientation, null);
            // Merging and output happen only after the final frame has been added.
            if(i==frameNumber - 1) {
                int bufferWidth = imageBuffer1.getWidth();
                int bufferHeight = imageBuffer1.getHeight();
                LogUtil.i(TAG,"doDarkVisionAlgo: in wxh=" + bufferWidth +"x" + bufferHeight);
                // Receives the merged RAW from the native merger and then becomes the input of
                // doProcessOffline.
                Image input = OfflinePostProc.dequeueRawInputImage(bufferWidth, bufferHeight);
                if (input == null) {
                    LogUtil.e(TAG,"doDarkVisionAlgo dequeueInputImage offline rawImage failed");
                    DarkVisionUtil.nativeUnInit(instance);
                    reprocessData.mTuningImage.close();
                    reprocessData.mImageBuffers.forEach(ImageBuffer::close);
                    return;
                }
                ByteBuffer rawBuffer = input.getPlanes()[0].getBuffer();
                int[] algoCrop = new int[4];
                int rowStrideInInput = imageBuffer1.getRowStride()[0];
                LogUtil.d(TAG,"DarkVisionUtil.processDarkVision ++");
                // Fills rawBuffer with the merged frame and algoCrop with a crop given as left,
                // top, right, bottom. The returned flag is only logged.
                boolean errorCode = DarkVisionUtil.nativeProcessImage(instance, false, imageBuffer1.getWidth(), imageBuffer1.getHeight(), rowStrideInInput, rawImageFormat, frameNumber, true, arrRoi, 0, orientation, displayRotation,  rawBuffer, algoCrop);
                LogUtil.d(TAG,"DarkVisionUtil.processDarkVision --" + errorCode);
                LogUtil.d(TAG,"DarkVisionUtil.nativeUnInit ++");
                // The native instance is released before post-processing, and nothing after this
                // point uses it.
                boolean errorCodeUnInit = DarkVisionUtil.nativeUnInit(instance);
                LogUtil.d(TAG,"DarkVisionUtil.nativeUnInit --" + errorCodeUnInit);
                Rect algoCropRect = new Rect(algoCrop[0], algoCrop[1], algoCrop[2], algoCrop[3]);
                // Zoom settings are taken from the first frame's request.
                Rect zoomAppliedCrop = firstCaptureResult.getRequest().get(CaptureRequest.SCALER_CROP_REGION);
                Float zoomRatio = firstCaptureResult.getRequest().get(CaptureRequest.CONTROL_ZOOM_RATIO);
                LogUtil.i(TAG, "reprocess: algo outCropRegion=" + algoCropRect);
                if(zoomAppliedCrop != null) {
                    LogUtil.i(TAG, "reprocess: zoom outCropRegion=" + zoomAppliedCrop);
                    // Rect.intersect leaves the rectangle unchanged when the two rectangles do not
                    // overlap.
                    algoCropRect.intersect(zoomAppliedCrop);
                }
                LogUtil.i(TAG,"ProcessData: in wxh=" + bufferWidth +"x" + bufferHeight +",out wxh=" + jpgWidth + "x" + jpgHeight);
                LogUtil.i(TAG, "reprocess: final outCropRegion=" + algoCropRect);
                // YUV destination at the raw capture's picture size, filled by doProcessOffline.
                Image output = OfflinePostProc.dequeueYuvInputImage(jpgWidth, jpgHeight);
                algoCropRect.left = algoCropRect.left * 2;
                algoCropRect.top = algoCropRect.top * 2;
                algoCropRect.right = algoCropRect.right * 2;
                algoCropRect.bottom = algoCropRect.bottom * 2;
                LogUtil.d(TAG,"doProcessOffline+++");
                HashMap params = new HashMap();
                // Post-processing uses the tuning image and the first frame's result. At this
                // point captureResult is that result, and the cast holds because the list stores
                // TotalCaptureResult objects.
                int mProcId =OfflinePostProc.doProcessOffline(input, output, reprocessData.mTuningImage.getImageRef().get(), (TotalCaptureResult) captureResult, 1, params);
                // A return of -1 is treated as failure: the buffers are closed and no photo is
                // stored.
                if(mProcId == -1) {
                    LogUtil.e(TAG,"doProcessOffline failed");
                    reprocessData.mTuningImage.close();
                    reprocessData.mImageBuffers.forEach(ImageBuffer::close);
                    return;
                }
                LogUtil.d(TAG,"doProcessOffline---");
                // Reads the output as NV21, rotates it by displayRotation and mirrors it when
                // isMirror is true.
                YuvImage yuvImage = YuvUtils.getYuvImageFromNV21Image(output, displayRotation,isMirror());

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // choose jpeg quality
                yuvImage.compressToJpeg(new android.graphics.Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 95, stream);
                byte[] bytes = stream.toByteArray();
                // Stored with the current time and the converted image's width and height.
                addPhotoToStorage(new JpegData(bytes, System.currentTimeMillis(),yuvImage.getWidth(), yuvImage.getHeight())
                        , "", true);
                // Raw and tuning buffers are released only after encoding, since the
                // post-processing above reads them.
                reprocessData.mTuningImage.close();
                reprocessData.mImageBuffers.forEach(ImageBuffer::close);
            }
        }
    }

    /**
     * Writes a YUV byte array under the app's cache directory, with a file name carrying its size,
     * such as name_4000x3000.yuv.
     */
    private void dumpYuv(byte[] yuv,int width,int height, String name, Context context) {
        String rawPath = context.getCacheDir().getAbsolutePath() + "/RawToYuv/yuv/";
        LogUtil.d(TAG,"dumpYUV path = " + rawPath);
        SubModeUtil.saveData(yuv, rawPath, name + "_" + width + "x" + height +".yuv");
    }


    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewTexture, Size mPreviewSize, Size photoSize, CaptureRequest.Builder builder) {
        // Preview outputs are added first, then the raw capture outputs, all into one list for the
        // session.
        ArrayList<OutputConfiguration> outputConfigurations = new ArrayList<>();
        mTexturePreview.configOutputStream(outputConfigurations, previewTexture, mPreviewSize, builder);
        mRawImageCapture.configOutputStream(outputConfigurations,previewTexture, photoSize, builder,"0");

        return outputConfigurations;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder previewBuilder, List<OutputConfiguration> configList, SurfaceTexture previewTexture) {
        mTexturePreview.configPreview(session, previewBuilder, configList,previewTexture);
        // Keeps only the newest preview result, which onPreCapture uses for its lux and exposure
        // lookups.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback(){
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest req, TotalCaptureResult res) {
                super.onCaptureCompleted(session, req, res);
                mPreviewResult = res;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases both use cases after the base class teardown.
        super.onDestroy();
        mTexturePreview.release();
        mRawImageCapture.release();
    }
}
