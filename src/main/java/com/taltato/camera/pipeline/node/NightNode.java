/*
 * Merges a burst of night frames into one image through a native dark-vision or super-night
 * algorithm, then fills the node output with that image's crop region and request parameters.
 * processData picks the EV list and initializes one native handle, chosen by scene mode and camera
 * facing. It feeds each frame's buffer with its exposure, gain, black level, white balance, lens
 * shading and face data, walking the buffers from last to first. On the final iteration it runs
 * the merge into the output image, releases the handle, closes the input buffers and publishes the
 * output. NodeInput carries the scene mode, an optional EV list and the Ultra HDR switch, all set
 * through chained setters before the node runs.
 */
package com.taltato.camera.pipeline.node;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.LensShadingMap;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.Image;
import android.os.SystemProperties;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.taltato.algolib.darkvision.DarkVisionUtil;
import com.taltato.algolib.supernight.SuperNightUtil;
import com.taltato.camera.offlinealgo.SuperNightAlgoInput;
import com.taltato.camera.pipeline.AlgoUtil;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.common.ImageBuffer;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Typed on the nested NodeInput and NodeOutput classes declared at the end of this class.
 */
public class NightNode extends BaseAlgoNode<NightNode.NodeInput, NightNode.NodeOutput> {
    @Override
    @NonNull
    public AlgoName getAlgoName() {
        return AlgoName.Night;
    }

    @Override
    @NonNull
    protected NodeOutput onCreateOutput(@NonNull NodeInput input) {
        return new NodeOutput(input);
    }

    /**
     * Always reports 0, even when processData returns early on a missing frame or target image;
     * those cases show only in the log and in the absence of output parameters.
     */
    @Override
    protected int onAlgoMethodCall(@NonNull NodeInput input, @NonNull NodeOutput output) {
        processData(input, output);
        return 0;
    }

    /**
     * Chooses the float EV table for the scene mode and truncates each entry toward zero, so a
     * hypothetical -2.5 becomes -2. Only DARKVISION and SUPERNIGHT have their own tables;
     * SUPERNIGHT_LITE and any other ordinal fall to the lite table.
     */
    private int[] getEvArray(int nightSense) {
        float[] floatEvList;
        if (nightSense == SettingCharacteristics.NightSceneMode.DARKVISION.ordinal()) {
            floatEvList = DarkVisionUtil.EV_ARRAY;
        } else if (nightSense == SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal()) {
            floatEvList = SuperNightUtil.EV_ARRAY;
        } else {
            floatEvList = SuperNightUtil.EV_ARRAY_LITE;
        }
        int[] intEvList = new int[floatEvList.length];
        for (int i = 0; i < floatEvList.length; i++) {
            intEvList[i] = (int) floatEvList[i];
        }
        return intEvList;
    }

    private void processData(NodeInput input, NodeOutput output) {
        LogUtil.w(TAG, "E input.mExtra " + input.mExtra + " nightSense:" + input.mNightSense);
        // An explicit EV list on the input overrides the mode's table. Its length alone sets the
        // frame count, so the input image buffers and capture results must hold at least that many
        // entries.
        final int[] eVArray = input.mEvList != null ? input.mEvList : getEvArray(input.mNightSense);
        final int frameCount = eVArray.length;
        final DataCollector.Extra mExtra = input.getExtra();
        final int cameraId = mExtra.getCameraId();
        final boolean isFrontCam = Utils.isFrontCamera(cameraId);
        final Rect sensorRect = mExtra.getSensorRect();
        final boolean isMainCam = Utils.isWideAngleCam(cameraId);
        final boolean isFlashing = mExtra.isScreenFlashing();
        final int mRawFormat = mExtra.getRawFormat();
        final boolean isDarkVision =
                input.mNightSense == SettingCharacteristics.NightSceneMode.DARKVISION.ordinal();
        // Frame 0's metadata is the reference for EV0 exposure, lux index, ADRC gain, the P23114
        // black level and the output crop and result.
        TotalCaptureResult frameResult0 = input.getInputTotalCaptureResult().get(0);
        final ImageBuffer frameImage0 = input.getInputImageBuffer().get(0);
        // Rotates the display orientation a quarter turn and wraps 360 to 0, so 0→90, 90→180,
        // 180→270 and 270→0.
        int faceOrientation = mExtra.getDisplayOri() + 90;
        faceOrientation = faceOrientation == 360 ? 0 : faceOrientation;
        // For the front camera on these two products a fixed table replaces the quarter-turn
        // result: 0→270, 90→180, 180→90, 270→0, with 360 treated like 0. Any other value keeps the
        // value computed above.
        if ((isFrontCam && ProductConfig.isProductOf(
                ProductConfig.ProductName.P23114, ProductConfig.ProductName.P23111Pro))
        ) {
            int originOrientation = faceOrientation;
            faceOrientation = switch (mExtra.getDisplayOri()) {
                case 0 -> 270;
                case 90 -> 180;
                case 180 -> 90;
                case 270 -> 0;
                case 360 -> 270;
                default -> faceOrientation;
            };
            LogUtil.d(TAG, "fix displayOri " + originOrientation + "->" + faceOrientation);
        }

        // Dumping is on when either system property is true. Only then are gson and algoInputs
        // allocated; otherwise both stay null, which is why later uses also test gson.
        boolean isIsDumpSuperNightBuffer = SystemProperties.getBoolean("com.taltato.camera.supernight.dump", false) ||
                SystemProperties.getBoolean("com.taltato.camera.superportraitnight.dump", false);

        Gson gson = null;
        List<SuperNightAlgoInput> algoInputs = null;
        if (isIsDumpSuperNightBuffer) {
            gson = new Gson();
            algoInputs = new ArrayList<>();
        }

        // The handle type depends on the branch taken here, so every later uninit must repeat the
        // same dark-vision, front or rear choice. The maker note PROC tag records which algorithm
        // produced the image.
        long handle;
        if (isDarkVision) {
            handle = DarkVisionUtil.nativeInit(true,
                    isMainCam, frameImage0.getWidth(), frameImage0.getHeight());
            input.mExtra.getCaptureHolder().getMakerNote().put("PROC", "DV");
        } else {
            if (isFrontCam) {
                handle = SuperNightUtil.initFront(
                        frameImage0.getWidth(), frameImage0.getHeight());
                input.mExtra.getCaptureHolder().getMakerNote().put("PROC", "SPN");
            } else {
                handle = SuperNightUtil.init(true, isMainCam,
                        frameImage0.getWidth(), frameImage0.getHeight());
                input.mExtra.getCaptureHolder().getMakerNote().put("PROC", "SN");
            }
        }

        // Runs after the init branches, so Lite overwrites the SN or SPN tag written above.
        if (input.mNightSense == SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal()) {
            input.mExtra.getCaptureHolder().getMakerNote().put("PROC", "Lite");
        }

        // Buffers are read in reverse while i counts upward: with 5 frames, i=0 reads index 4 and
        // i=4 reads index 0. The final merge therefore happens on the iteration that holds frame
        // 0's buffer.
        for (int i = 0; i < frameCount; i++) {
            final int index = eVArray.length - 1 - i;
            ImageBuffer imageBuffer = input.getInputImageBuffer().get(index);
            TotalCaptureResult captureResult = input.getInputTotalCaptureResult().get(index);

            // A missing frame abandons the whole capture. The handle is released with the uninit
            // that matches its init, and no output is produced.
            if (Objects.isNull(captureResult) || Objects.isNull(imageBuffer)) {
                // destroy algo
                if (isDarkVision && handle != 0) {
                    DarkVisionUtil.nativeUnInit(handle);
                } else if (isFrontCam && handle != 0) {
                    SuperNightUtil.uninitFront(handle);
                } else if (handle != 0) {
                    SuperNightUtil.uninit(handle);
                }
                LogUtil.w(TAG, "[" + (i + 1) + "/" + frameCount + "]captureResult or rawData is null");
                return;
            }

            // Converts exposure from nanoseconds to milliseconds, so 33,000,000 ns gives 33 ms.
            // totalGain is the sensor gain times the ISP gain.
            final int ev = captureResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            float exposureTime = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1E06F;//ns -> ms
            float isoGain = SettingCharacteristics.getSensorGain(captureResult, cameraId);
            float totalGain = isoGain * SettingCharacteristics.getIspGain(captureResult);

            if (ev == 0) {
                // EV0 帧使用第一帧的曝光参数
                exposureTime = frameResult0.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1E06F;//ns -> ms
                isoGain = SettingCharacteristics.getSensorGain(frameResult0, cameraId);
                totalGain = SettingCharacteristics.getIspGain(frameResult0) * isoGain;
            } else if (isMainCam && ev == -12 && ProductConfig.isQCOM) {
                float AUTOTotalGain = SettingCharacteristics.getTotalGain(frameResult0);
                final float exposureTimeAUTO = frameResult0.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1E06F;//ns -> ms
                LogUtil.i(TAG, "[" + (i + 1) + "/" + frameCount + "]ProcessData:origin totalGain="
                        + totalGain + "shutter=" + exposureTime + ",ev0TotalGain=" + AUTOTotalGain + ",ev0Shutter=" + exposureTimeAUTO);
                float correctedGain = AUTOTotalGain / 1.28f;
                if (totalGain * exposureTime > correctedGain * exposureTimeAUTO) {
                    LogUtil.i(TAG, "[" + (i + 1) + "/" + frameCount + "]ProcessData:corrected totalGain="
                            + correctedGain + "shutter=" + exposureTimeAUTO);
                    totalGain = correctedGain;
                    exposureTime = exposureTimeAUTO;
                }
            }


            LogUtil.i(TAG, "[" + (i + 1) + "/" + frameCount + "]ProcessData: totalGain=" + totalGain
                    + ", shutter=" + exposureTime + ", ev=" + ev);


            // Front-camera JPEG orientation is mirrored by 360 − x, so 90 and 270 swap while 0 and
            // 180 stay unchanged.
            int faceOrientationUse = captureResult.get(CaptureResult.JPEG_ORIENTATION);
            if (isFrontCam && (faceOrientationUse == 90 || faceOrientationUse == 270)) {
                faceOrientationUse = 360 - faceOrientationUse;
            }
            // On these products the ternary yields faceOrientation whether or not the values
            // differ. The per-frame orientation is therefore always replaced by the one computed
            // before the loop.
            if ((isFrontCam && ProductConfig.isProductOf(
                    ProductConfig.ProductName.P23114, ProductConfig.ProductName.P23111Pro
            ))) {
                LogUtil.d(TAG, "fix faceOrientation " + faceOrientationUse + "->" + faceOrientation);
                faceOrientationUse = faceOrientationUse != faceOrientation ? faceOrientation : faceOrientationUse;
            }
            // Face rectangles are mapped from sensor coordinates into this buffer's size. toArray
            // fills v4acc with the list's own int arrays, because the outer array is exactly the
            // list's size. With no faces, v4acc is empty and v4accLen is 0.
            List<int[]> faceList = Utils.convertFaceRectToIntArrList(captureResult.get(CaptureResult.STATISTICS_FACES),
                    sensorRect, imageBuffer.getWidth(),
                    imageBuffer.getHeight(), -1f);
            int[][] v4acc = new int[faceList.size()][4];
            faceList.toArray(v4acc);
            final int v4accLen = faceList.size();

            // Fixed at 1023. The float copy goes to the add-input calls, and the boxed value goes
            // to the correct-image fallback.
            Integer brightLevel = 1023;
            LogUtil.i(TAG, "[" + (i + 1) + "/" + frameCount + "]ProcessData: brightLevel=" + brightLevel);
            
            // Get ae3rdmetering_brightness
            int[] ae3rdmetering_brightness = SettingCharacteristics.tryGet(captureResult,
                    SettingCharacteristics.NOTHING_AE_3RD_BRIGHTNESS, null, false);
            // A vendor brightness array shorter than 10 entries is discarded, so native code
            // receives either null or at least 10 values. It is also null when the key is absent,
            // since that is the tryGet default.
            if (ae3rdmetering_brightness != null && ae3rdmetering_brightness.length < 10) {
                LogUtil.i(TAG, "[" + (i + 1) + "/" + frameCount + "]"
                        + "ae3rdBrightness length:" + ae3rdmetering_brightness.length);
                ae3rdmetering_brightness = null;
            }
            LogUtil.i(TAG, "[" + (i + 1) + "/" + frameCount + "]"
                    + "ae3rdBrightness:" + Arrays.toString(ae3rdmetering_brightness));

            float fixBrightLevel = brightLevel;

            //黑电平
            float[] blacklevel = {16 * 4, 16 * 4, 16 * 4, 16 * 4};
            // Only the P23114 rear camera reads frame 0's dynamic black level, scaling each
            // channel by 16 so that 4 becomes 64. Every other case keeps the default of 64 per
            // channel, rebuilt fresh on each iteration.
            if (!isFrontCam && ProductConfig.isProductOf(ProductConfig.ProductName.P23114)) {
                blacklevel = SettingCharacteristics.tryGet(
                        frameResult0, CaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL, blacklevel);
                blacklevel[0] *= 16;
                blacklevel[1] *= 16;
                blacklevel[2] *= 16;
                blacklevel[3] *= 16;
            }
            LogUtil.i(TAG, "[" + (i + 1) + "/" + frameCount + "]ProcessData: blacklevel=" + Arrays.toString(blacklevel));

            // White-balance gains come from this frame in R, G, B order, even for EV0 frames.
            float[] wbgain = new float[3];
            wbgain[0] = SettingCharacteristics.getAWBRGain(captureResult);
            wbgain[1] = SettingCharacteristics.getAWBGGain(captureResult);
            wbgain[2] = SettingCharacteristics.getAWBBGain(captureResult);

            //SuperNight
            float aGain = totalGain / isoGain;
            // aGain equals the ISP part of the gain, because totalGain was built as sensor gain
            // times ISP gain. Lux index and ADRC gain always come from frame 0.
            // exposureTimeNanoSecond is this frame's own value, even when the millisecond exposure
            // was taken from frame 0.
            float lux_index = SettingCharacteristics.getLuxIndex(frameResult0);
            long exposureTimeNanoSecond = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            float adrcGain = SettingCharacteristics.getAdrcGain(frameResult0);

            // Reads the shading mode and the per-frame lens shading map. Each channel array holds
            // rows × columns gains, so a 17 × 13 grid gives 221 entries per channel.
            int shadingState = captureResult.get(CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE);
            LensShadingMap lensShadingMap = captureResult.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
            int shadingRows = lensShadingMap.getRowCount();
            int shadingCols = lensShadingMap.getColumnCount();
            int shadingElemLen = shadingCols * shadingRows;
            float[][] shadingMap = new float[4][shadingElemLen];

            // Combined gain in hundredths, truncated, so a total gain of 4.0 and an ADRC gain of
            // 1.5 give 600.
            int expoGain = (int) (totalGain * adrcGain * 100);
            LogUtil.i(TAG, "[" + (i + 1) + "/" + frameCount + "]ProcessData: rxc=" + shadingCols + "x"
                    + shadingRows + ", gc=" + lensShadingMap.getGainFactorCount());
            int iii = 0;
            // Flattens the map row-major into four Bayer planes (R, G even, G odd, B), with index
            // ir × cols + ic. getGainFactorVector takes the column first and the row second.
            for (int ir = 0; ir < shadingRows; ir++) {
                for (int ic = 0; ic < shadingCols; ic++) {
                    RggbChannelVector gain = lensShadingMap.getGainFactorVector(ic, ir);
                    shadingMap[0][iii] = gain.getRed();
                    shadingMap[1][iii] = gain.getGreenEven();
                    shadingMap[2][iii] = gain.getGreenOdd();
                    shadingMap[3][iii] = gain.getBlue();
                    iii++;
                }
            }

            // A failed dark-vision add is only logged; the loop continues and the merge still runs
            // on the last frame.
            if (isDarkVision) {
                LogUtil.d(TAG, "[" + (i + 1) + "/" + frameCount + "]DarkVisionUtil.setInputImage ++");
                boolean result = DarkVisionUtil.nativeAddInputImage(handle, imageBuffer.getByteBuffers()[0],
                        imageBuffer.getWidth(), imageBuffer.getHeight(),
                        imageBuffer.getRowStride()[0], mRawFormat, i, frameCount,
                        true, isMainCam, ev, fixBrightLevel, blacklevel, wbgain, exposureTime,
                        isoGain, expoGain, aGain, totalGain, lux_index,
                        exposureTimeNanoSecond, adrcGain,
                        shadingState, shadingElemLen, shadingMap,
                        v4acc, v4accLen, faceOrientationUse, ae3rdmetering_brightness);
                LogUtil.d(TAG, "[" + (i + 1) + "/" + frameCount + "]DarkVisionUtil.setInputImage --");
                if (!result) {
                    LogUtil.e(TAG, "ProcessData: set darkVision inputImage failed!");
                }
            } else {
                LogUtil.d(TAG, "[" + (i + 1) + "/" + frameCount + "]SuperNightUtil.nativeAddInputImage ++");
                // When dumping, each frame's parameters are collected. They are serialized to JSON
                // for the merge call on the final iteration.
                if (isIsDumpSuperNightBuffer && gson != null) {
                    int mCaptureHintForCustomTuningResult = captureResult
                            .get(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_RESULT);

                    algoInputs.add(new SuperNightAlgoInput(imageBuffer.getWidth(),
                            imageBuffer.getHeight(),
                            imageBuffer.getRowStride()[0], mRawFormat,
                            i, frameCount, isMainCam, ev,
                            fixBrightLevel, blacklevel,
                            wbgain, exposureTime, isoGain, expoGain,
                            aGain, totalGain, lux_index,
                            exposureTimeNanoSecond, adrcGain,
                            shadingState, shadingElemLen, shadingMap,
                            v4acc, v4accLen, faceOrientationUse, faceOrientation,
                            mCaptureHintForCustomTuningResult
                    ));
                }
                // The front-camera black level is chosen from frame 0's lux index unless the
                // product requires a fixed level. Screen flash or lux ≤ 350 gives 64, 350 < lux <
                // 400 gives 65, and lux ≥ 400 gives 66; for example, lux 380 gives 65. A NaN lux
                // matches no branch and keeps 64.
                if (isFrontCam) {
                    float ev0luxIndex = SettingCharacteristics.getLuxIndex(frameResult0);
                    if (!ProductConfig.needFixedBlackLevelUnderNight) {
                        if (isFlashing) {
                            setBlackLevel(blacklevel, 4 * 16);
                        } else if (ev0luxIndex <= 350) {
                            setBlackLevel(blacklevel, 4 * 16);
                        } else if (ev0luxIndex > 350
                                && ev0luxIndex < 400) {
                            setBlackLevel(blacklevel, 4 * 16 + 1);
                        } else if (ev0luxIndex >= 400) {
                            setBlackLevel(blacklevel, 4 * 16 + 2);
                        }
                    }
                    LogUtil.i(TAG, "[" + (i + 1) + "/" + frameCount + "]SuperNightUtil.setInputImage blackLevel = "
                            + Arrays.toString(blacklevel)
                            + "  screenFlashing = " + isFlashing
                            + "   ev0luxIndex = " + ev0luxIndex);
                    SuperNightUtil.nativeAddInputImageFront(handle, imageBuffer.getByteBuffers()[0],
                            imageBuffer.getWidth(), imageBuffer.getHeight(),
                            imageBuffer.getRowStride()[0], mRawFormat, i, frameCount, ev,
                            fixBrightLevel, blacklevel, wbgain, exposureTime, isoGain, expoGain,
                            aGain, totalGain, lux_index, exposureTimeNanoSecond,
                            adrcGain, shadingState, shadingElemLen, shadingMap,
                            v4acc, v4accLen, faceOrientationUse, faceOrientation, ae3rdmetering_brightness);
                } else {
                    SuperNightUtil.nativeAddInputImage(handle, imageBuffer.getByteBuffers()[0],
                            imageBuffer.getWidth(), imageBuffer.getHeight(),
                            imageBuffer.getRowStride()[0], mRawFormat, i, frameCount,
                            true, isMainCam, ev, fixBrightLevel,
                            blacklevel, wbgain, exposureTime, isoGain, expoGain,
                            aGain, totalGain, lux_index, exposureTimeNanoSecond, adrcGain,
                            shadingState, shadingElemLen, shadingMap,
                            v4acc, v4accLen, faceOrientationUse, faceOrientation, ae3rdmetering_brightness);
                }
                LogUtil.d(TAG, "[" + (i + 1) + "/" + frameCount + "]SuperNightUtil.nativeAddInputImage --");
            }

            // The last iteration, which holds frame 0's buffer, runs the merge and builds the
            // output.
            if (i == frameCount - 1) {
                int imageWidth = imageBuffer.getWidth();
                int imageHeight = imageBuffer.getHeight();

                LogUtil.i(TAG, "[" + (i + 1) + "/" + frameCount + "]ProcessData: in wxh=" + imageWidth + "x" + imageHeight);

                final ImageBuffer outputBuffer = output.getOutputImageBuffer().get(0);
                final Image targetImage = outputBuffer.getImage();
                // Without a target image the handle is released with its matching uninit, and the
                // node returns with no output parameters.
                if (targetImage == null) {
                    if (isDarkVision && handle != 0) {
                        DarkVisionUtil.nativeUnInit(handle);
                    } else if (isFrontCam && handle != 0) {
                        SuperNightUtil.uninitFront(handle);
                    } else if (handle != 0) {
                        SuperNightUtil.uninit(handle);
                    }
                    LogUtil.e(TAG, "[" + (i + 1) + "/" + frameCount + "]dequeueInputImage offline rawImage failed");
                    return;
                }
                ByteBuffer targetBuffer = targetImage.getPlanes()[0].getBuffer();
                //图片裁切框 左上右下
                int[] rectArr = new int[4];
                int rowStride = imageBuffer.getRowStride()[0];

                // The dark-vision merge result is only logged, and the handle is released right
                // after. A bad crop in rectArr surfaces later, when getOutputMap throws.
                if (isDarkVision) {
                    LogUtil.d(TAG, "[" + (i + 1) + "/" + frameCount + "]DarkVisionUtil.processDarkVision ++");
                    boolean result = DarkVisionUtil.nativeProcessImage(handle, isMainCam,
                            imageBuffer.getWidth(), imageBuffer.getHeight(), rowStride,
                            mRawFormat, frameCount, true, v4acc, v4accLen,
                            faceOrientationUse, faceOrientation, targetBuffer, rectArr);
                    LogUtil.d(TAG, "[" + (i + 1) + "/" + frameCount + "]DarkVisionUtil.processDarkVision --" + result);

                    LogUtil.d(TAG, "[" + (i + 1) + "/" + frameCount + "]DarkVisionUtil.nativeUnInit ++");
                    result = DarkVisionUtil.nativeUnInit(handle);
                    LogUtil.d(TAG, "[" + (i + 1) + "/" + frameCount + "]DarkVisionUtil.nativeUnInit --" + result);
                } else {
                    LogUtil.d(TAG, "[" + (i + 1) + "/" + frameCount + "]SuperNightUtil.nativeProcessImage ++");
                    LogUtil.i(TAG, "[" + (i + 1) + "/" + frameCount + "]SuperNightUtil.nativeProcessImageFront blackLevel = "
                            + Arrays.toString(blacklevel));
                    boolean result;

                    // The tuning image's plane strides and height are read for every super-night
                    // merge, so a tuning image must exist even with dumping off. Its Y, U and V
                    // buffers and the JSON are passed only when dumping; otherwise native code
                    // gets null buffers and an empty string.
                    Image tuningImage = AlgoUtil.convertImageFromImageBuffer(input.getInputTuningImage().get(0));
                    ByteBuffer tuningBufferY;
                    ByteBuffer tuningBufferU;
                    ByteBuffer tuningBufferV;
                    String jsonString = "";

                    if (isIsDumpSuperNightBuffer && gson != null) {
                        jsonString = gson.toJson(algoInputs);
                        tuningBufferY = tuningImage.getPlanes()[0].getBuffer();
                        tuningBufferU = tuningImage.getPlanes()[1].getBuffer();
                        tuningBufferV = tuningImage.getPlanes()[2].getBuffer();
                    } else {
                        tuningBufferY = null;
                        tuningBufferU = null;
                        tuningBufferV = null;
                    }

                    if (isFrontCam) {
                        result = SuperNightUtil.nativeProcessImageFront(handle,
                                imageBuffer.getWidth(), imageBuffer.getHeight(), rowStride,
                                mRawFormat, frameCount, v4acc, v4accLen,
                                faceOrientationUse, faceOrientation, targetBuffer, rectArr,
                                jsonString,
                                tuningBufferY,
                                tuningBufferU,
                                tuningBufferV,
                                tuningImage.getPlanes()[0].getRowStride(),
                                tuningImage.getPlanes()[1].getRowStride(),
                                tuningImage.getHeight()
                        );
                    } else {
                        result = SuperNightUtil.nativeProcessImage(handle, isMainCam,
                                imageBuffer.getWidth(), imageBuffer.getHeight(), rowStride,
                                mRawFormat, frameCount, /*chromaFlag*/true, v4acc, v4accLen,
                                faceOrientationUse, faceOrientation, targetBuffer, rectArr,
                                jsonString,
                                tuningBufferY,
                                tuningBufferU,
                                tuningBufferV,
                                tuningImage.getPlanes()[0].getRowStride(),
                                tuningImage.getPlanes()[1].getRowStride(),
                                tuningImage.getHeight()
                        );
                    }

                    LogUtil.d(TAG, "[" + (i + 1) + "/" + frameCount + "]SuperNightUtil.nativeProcessImage --" + result);
                    // If the merge failed or returned a crop with no width, the fallback corrects
                    // frame 0's raw buffer and copies it into the output. ByteBuffer.put copies
                    // from the source's position onward, advances both positions, and throws
                    // BufferOverflowException when the target has less room left. rectArr keeps
                    // whatever the native merge wrote.
                    if (!result || rectArr[2] <= rectArr[0]) {
                        LogUtil.d(TAG, "[" + (i + 1) + "/" + frameCount + "]SuperNightUtil.nativeCorrectImage ++");
                        if (isFrontCam) {
                            result = SuperNightUtil.nativeCorrectImageFront(handle,
                                    imageBuffer.getByteBuffers()[0],
                                    imageBuffer.getWidth(), imageBuffer.getHeight(),
                                    rowStride, mRawFormat, ev,
                                    brightLevel, blacklevel,
                                    wbgain, exposureTime, isoGain, aGain, totalGain,
                                    lux_index, exposureTimeNanoSecond, adrcGain,
                                    shadingState, shadingElemLen, shadingMap);
                        } else {
                            result = SuperNightUtil.nativeCorrectImage(handle,
                                    imageBuffer.getByteBuffers()[0],
                                    imageBuffer.getWidth(), imageBuffer.getHeight(), rowStride,
                                    mRawFormat, true, ev,
                                    brightLevel, blacklevel, wbgain, exposureTime, isoGain, aGain,
                                    totalGain, lux_index, exposureTimeNanoSecond, adrcGain,
                                    shadingState, shadingElemLen, shadingMap);
                        }
                        LogUtil.d(TAG, "[" + (i + 1) + "/" + frameCount + "]SuperNightUtil.nativeCorrectImage --" + result);
                        LogUtil.d(TAG, "[" + (i + 1) + "/" + frameCount + "]outputBuffer.capacity --" +
                                targetBuffer.capacity() + " inputImageBuffer.capacity:" +
                                imageBuffer.getByteBuffers()[0].capacity());
                        targetBuffer.put(imageBuffer.getByteBuffers()[0]);
                    }

                    LogUtil.d(TAG, "[" + (i + 1) + "/" + frameCount + "]SuperNightUtil.nativeUninit ++, handle = 0x" +
                            Long.toHexString(handle));
                    // Releases the handle with the uninit that matches the front or rear init.
                    if (handle != 0) {
                        if (isFrontCam) {
                            result = SuperNightUtil.uninitFront(handle);
                        } else {
                            result = SuperNightUtil.uninit(handle);
                        }
                    }
                    LogUtil.d(TAG, "[" + (i + 1) + "/" + frameCount + "]SuperNightUtil.nativeUninit --" + result);
                }

                // Input buffers are closed only after every native call that reads them has
                // finished. frameResult0 and the tuning images are still forwarded to the output.
                input.closeInputImageBuffer();

                // Can throw IllegalArgumentException for an empty crop. At this point the handle
                // is already released and the inputs are closed.
                final Map<Object, Object> outputParam = getOutputMap(
                        rectArr, frameResult0, input.mNightSense, cameraId);
                output.setOutputFormat(DataFormat.Image);
                output.addOutputTotalCaptureResult(frameResult0);
                output.addOutputTuningImage(input.getInputTuningImage());
                output.setOutputHandler(input.getInputHandler());
                output.setOutputParamMap(outputParam);

                // Ultra HDR preparation uses the final crop region from the map, and is skipped
                // when the input disabled it.
                if (!input.isDisableUHdr) {
                    prepareUltraHdrImage((Rect) outputParam
                            .get(CaptureRequest.SCALER_CROP_REGION));
                }
            }
        }

    }

    /**
     * Intersects the native crop with the request's zoom crop. On Qualcomm devices it doubles the
     * coordinates and adds the scene mode and physical camera id. For example, a native crop
     * (100,50,2100,1550) with zoom (0,0,2000,1500) becomes (100,50,2000,1500), and on Qualcomm
     * (200,100,4000,3000).
     */
    private Map<Object, Object> getOutputMap(int[] rectArr , TotalCaptureResult frameResult0, int mNightSense, int mCameraId) {
        final Rect outCropRegion = new Rect(rectArr[0], rectArr[1], rectArr[2], rectArr[3]);
        final Rect zoomCropRegion = frameResult0.getRequest().get(CaptureRequest.SCALER_CROP_REGION);

        LogUtil.i(TAG, "reprocess: algo outCropRegion=" + outCropRegion);

        // Only the horizontal extent is checked; top and bottom are not compared.
        if (rectArr[2] <= rectArr[0]) {
            throw new IllegalArgumentException("algo outCropRegion right must bigger than left");
        }

        if (zoomCropRegion != null) {
            LogUtil.i(TAG, "reprocess: zoom outCropRegion=" + zoomCropRegion);
            // Rect.intersect leaves outCropRegion unchanged and returns false when the two
            // rectangles do not overlap.
            outCropRegion.intersect(zoomCropRegion);
        }
        LogUtil.i(TAG, "reprocess: final outCropRegion=" + outCropRegion);

        final Map<Object, Object> outputParamMap = new HashMap<>();
        if (ProductConfig.isQCOM) {
            outCropRegion.left *= 2;
            outCropRegion.top *= 2;
            outCropRegion.right *= 2;
            outCropRegion.bottom *= 2;

            outputParamMap.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,mNightSense);

            outputParamMap.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, mCameraId);
        }
        outputParamMap.put(CaptureRequest.SCALER_CROP_REGION, outCropRegion);

        return outputParamMap;
    }

    /**
     * Writes one value into all four Bayer channels, in place.
     */
    private void setBlackLevel(float[] blacklevel, float value) {
        blacklevel[0] = value;
        blacklevel[1] = value;
        blacklevel[2] = value;
        blacklevel[3] = value;
    }

    /**
     * mNightSense holds a NightSceneMode ordinal. A null mEvList makes processData fall back to
     * the mode's EV table.
     */
    public static class NodeInput extends BaseAlgoNode.BasicInput {
        private int mNightSense;
        private int[] mEvList;

        private boolean isDisableUHdr = false;

        public NightNode.NodeInput setDisableUHdr(boolean disableUHdr) {
            isDisableUHdr = disableUHdr;
            return this;
        }

        public NodeInput setNightSense(
                int nightSense) {
            this.mNightSense = nightSense;
            return this;
        }

        /**
         * Stores the caller's array itself, so later changes to it are seen by the node. The log
         * prints the array's identity, not its contents.
         */
        public NodeInput setEvList(@NonNull int[] evArray) {
            this.mEvList = evArray;
            LogUtil.d(mTAG, "invoked:" + this.mEvList);
            return this;
        }
        /**
         * Truncates each EV toward zero into a new int array, matching how getEvArray converts the
         * tables.
         */
        public NodeInput setEvList(@NonNull float[] evArray) {
            mEvList = new int[evArray.length];
            for (int i = 0; i < evArray.length; i++) {
                this.mEvList[i] = (int) evArray[i];
            }
            LogUtil.d(mTAG, "invoked:" + this.mEvList);
            return this;
        }
    }

    /**
     * Created from the input by onCreateOutput, and filled on the final iteration of processData.
     */
    public static class NodeOutput extends BaseAlgoNode.BasicOutput {

        NodeOutput(@NonNull NodeInput input) {
            super(input);
        }
    }
}
