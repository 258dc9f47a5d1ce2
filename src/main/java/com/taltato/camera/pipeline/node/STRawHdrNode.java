/*
 * Merges several RAW frames through a native HDR session. One session is opened per call from the
 * first frame's size, the input's downscale array and its first output-frame count. Each frame is
 * then added in list order with its own capture metadata, face rectangles, white-balance gains and
 * lens-shading grid, plus the preview result's color matrix, and all frames write into the first
 * output image. The session handle is kept in a field that both the algorithm call and onError
 * use. When a debug property is set, per-frame parameters are collected and serialized to JSON,
 * which only the last frame's call receives.
 */
package com.taltato.camera.pipeline.node;

import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.LensShadingMap;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.Image;
import android.os.SystemProperties;
import android.util.Rational;

import com.google.gson.Gson;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.rawhdr.RawSTHDRUtil;
import com.taltato.camera.offlinealgo.STRawHDRAlgoInput;
import com.taltato.camera.pipeline.AlgoUtil;
import com.taltato.common.ImageBuffer;
import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.VendorTagUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class STRawHdrNode
    extends BaseAlgoNode<STRawHdrNode.NodeInput, STRawHdrNode.NodeOutput> {
    /**
     * Native session handle from RawSTHDRUtil.nativeInit, passed to every addInputImage call and
     * released by RawSTHDRUtil.unint in onError or on the early-return path; it is reassigned on
     * each onAlgoMethodCall, so a node instance tracks one session at a time.
     */
    private long entropyProcessHandle;

    @Override
    public IAlgoNode.AlgoName getAlgoName() {
        return IAlgoNode.AlgoName.STRawHdr;
    }

    /**
     * Per-capture settings filled through chained setters; mExpoCompens, mExposureGains and
     * mExposureTimes are read by frame index, so each needs at least as many entries as there are
     * input image buffers.
     */
    public static class NodeInput extends BasicInput {
        private int[] mExpoCompens;
        private int[] mExposureGains;
        private int[] mExpoDownscales;
        private long[] mExposureTimes;
        /**
         * Only element 0 is read, as the output frame count given to nativeInit.
         */
        private int[] mOutFrameNum;
        /**
         * Passed unchanged to every addInputImage call and to each debug record.
         */
        private float mDarkAreaGain;
        private CameraCharacteristics mCameraCharacteristics;
        /**
         * Supplies the color matrix, the ADRC LCE triple and the preview ISO, and is read directly
         * without a null check, so it must be set; the ADRC gain and tone curve in the maker note
         * come from the first capture result instead.
         */
        private TotalCaptureResult mPreviewResult;

        public NodeInput setExpoCompens(int[] expoCompens) {
            mExpoCompens = expoCompens;
            return this;
        }

        public NodeInput setExposureGains(int[] exposureGains) {
            mExposureGains = exposureGains;
            return this;
        }

        public NodeInput setExpoDownscales(int[] expoDownscales) {
            mExpoDownscales = expoDownscales;
            return this;
        }

        public NodeInput setExposureTimes(long[] exposureTimes) {
            mExposureTimes = exposureTimes;
            return this;
        }

        public NodeInput setOutFrameNum(int[] outFrameNum) {
            mOutFrameNum = outFrameNum;
            return this;
        }

        public NodeInput setCameraCharacteristics(CameraCharacteristics cameraCharacteristics) {
            mCameraCharacteristics = cameraCharacteristics;
            return this;
        }

        public NodeInput setDarkAreaGain(float darkAreaGain) {
            mDarkAreaGain = darkAreaGain;
            return this;
        }

        public NodeInput setPreviewResult(TotalCaptureResult previewResult) {
            mPreviewResult = previewResult;
            return this;
        }
    }

    public static class NodeOutput extends BaseAlgoNode.BasicOutput {
        public NodeOutput(NodeInput input) {
            super(input);
        }
    }

    @Override
    protected NodeOutput onCreateOutput(NodeInput input) {
        return new NodeOutput(input);
    }

    /**
     * Returns 0 once every frame has been added, or -1 on the first frame whose capture result or
     * image buffer is null. The capture result list is indexed in parallel with the image buffer
     * list, so both must be the same length.
     */
    @Override
    protected int onAlgoMethodCall(NodeInput input, NodeOutput output) {
        LogUtil.d(TAG, "doSTRawHdr Algo E");
        // nativeInit receives the negation of this flag, while addInputImage and the debug record
        // receive the flag itself.
        boolean bNeedAffine = Utils.isWideAngleCam(input.mExtra.getCameraId());
        boolean isFrontCam = Utils.isFrontCamera(input.mExtra.getCameraId());
        List<TotalCaptureResult> captureResults = input.getInputTotalCaptureResult();
        List<ImageBuffer> imageBufferList = input.getInputImageBuffer();
        // Session dimensions come from the first buffer alone and the frame count from the list
        // size, so an empty buffer list fails here before any native call.
        int nImgWidth = imageBufferList.get(0).getImageRef().getWidth();
        int nImgHeight = imageBufferList.get(0).getImageRef().getHeight();
        int nFrameNum = imageBufferList.size();
        entropyProcessHandle = RawSTHDRUtil.nativeInit(nImgWidth, nImgHeight, input.mExpoDownscales,
                input.mOutFrameNum[0], isFrontCam, !bNeedAffine, 2);
        // This single output image is the target for every frame; its hardware buffer and derived
        // file descriptor go into each addInputImage call.
        Image yuvResultImage = AlgoUtil.convertImageFromImageBuffer(output.getOutputImageBuffer().get(0));
        CaptureResult previewResult=captureResults.get(0);
        float mPreviewResultAdrcGain=SettingCharacteristics.getAdrcGain(previewResult);
        int[] mPreviewResultAdrcLcep=SettingCharacteristics.tryGet(input.mPreviewResult,SettingCharacteristics.MTK_3A_FEATURE_ADRCGAIN,new int[3]);
        int[] mPreviewResultToneGtmCurve=SettingCharacteristics.tryGet(previewResult,SettingCharacteristics.NOTHING_CAPTURE_TONE_GTM_CURVE_RESULT,new int[6]);
        // Tags the maker note with the first frame's ADRC gain at two decimals plus the LCE and
        // tone-curve arrays, e.g. a gain of 1.5 appears as ADRCGain:1.50.
        String pid=String.format(Locale.ENGLISH,"[STRAWHDR:ADRCGain:%.2f,Lcep:%s,Anchor:%s]",mPreviewResultAdrcGain,Arrays.toString(mPreviewResultAdrcLcep),Arrays.toString(mPreviewResultToneGtmCurve));
        input.mExtra.getCaptureHolder().getMakerNote().put("PROC", pid);
        ImageBuffer tuningImageBuffer = input.getInputTuningImage().get(0);
        // JSON collection runs only when this property is exactly 1; unset defaults to 0, which
        // skips all Gson work.
        final boolean isDebugEnable =
                SystemProperties.getInt("vendor.debug.camera.supernight.dump", 0) == 1;
        String inputJonString = "";
        List<STRawHDRAlgoInput> algoInputList = null;
        Gson gson = null;
        if (isDebugEnable) {
            gson = new Gson();
            algoInputList = new ArrayList<>();
        }
        // Last non-empty face set seen in an earlier iteration, carried across the loop.
        Face [] newFaceInfo = null;
        for (int i = 0; i < nFrameNum; i++) {
            long t1 = System.currentTimeMillis();
            ImageBuffer rawData = imageBufferList.get(i);
            CaptureResult captureResult = captureResults.get(i);
            // The session is released before returning -1, so one missing frame ends the whole
            // merge instead of skipping that frame.
            if (captureResult == null || rawData == null) {
                LogUtil.w(TAG, "captureResult or rawData is null");
                RawSTHDRUtil.unint(entropyProcessHandle);
                return -1;
            }
            final boolean enablZSL = SettingCharacteristics.tryGet(captureResult,
                    CaptureResult.CONTROL_ENABLE_ZSL, false, true);

            double expComp = input.mExpoCompens[i];
            float exposureTime = SettingCharacteristics.tryGet(captureResult,
                    CaptureResult.SENSOR_EXPOSURE_TIME, 0L, true) / 1000000.0f;
            float adrcGain =  SettingCharacteristics.getAdrcGain(captureResult);
            float totalGain = SettingCharacteristics.getTotalGain(captureResult);
            float sensorgain =SettingCharacteristics.getSensorGain(captureResult,input.mExtra.getCameraId());
            float ispGain = SettingCharacteristics.getIspGain(captureResult);
            // expGain is sensor gain times ISP gain, scaled by 100 and truncated, e.g. 1.5 × 1.333
            // ≈ 1.9995 gives 199; the separately read totalGain is only logged.
            float totalGain1 = sensorgain * ispGain;
            int expGain =  (int)(totalGain1*100);
            // Auto-unboxed, so a result without SENSOR_SENSITIVITY throws; expTime below and the
            // preview ISO behave the same way.
            int sensitivity = captureResult.get(CaptureResult.SENSOR_SENSITIVITY);
            int priviewIso = input.mPreviewResult.get(CaptureResult.SENSOR_SENSITIVITY);
            float darkBoostGain = SettingCharacteristics.getDarkBoostGain(captureResult);
            int cct = (int) VendorTagUtil.getWbColorTemperatureValue(captureResult);
            float luxIndex = SettingCharacteristics.getLuxIndex(captureResult);
            // Same key as exposureTime above but left in nanoseconds, passed to the native side as
            // expIndex.
            long expIndex = SettingCharacteristics.tryGet(captureResult,
                    CaptureResult.SENSOR_EXPOSURE_TIME, 0L, true);
            long expTime = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);

            LogUtil.i(TAG, "ProcessData: totalGain=" + totalGain1
                    + ", shutter=" + exposureTime
                    + ", ev=" + expComp
                    + "   mPreviewResult adrcGain = " + adrcGain
                    + "    darkBoostGain = " + darkBoostGain
                    + "    totalGain1 = " + totalGain
                    + "     expIndex = " + expIndex
                    + "    luxIndex = "+ luxIndex
                    + "   cameraId = "+ input.mExtra.getCameraId()
                    +   "   ZSL = " + enablZSL
                    + "   cct = " + cct
                    + "  ispGain = " + ispGain
                    + "  expGain = " + expGain
                    + "   sensitivity = " + sensitivity
                    + "   expTime = "+ expTime
                    + "  priviewIso = " + priviewIso);
            // A null face array counts as empty, and an empty frame reuses the last non-empty set
            // from an earlier frame.
            Face[] faceInfo = captureResult.get(CaptureResult.STATISTICS_FACES);
            if (faceInfo == null) {
                faceInfo = new Face[0];
            }
            if (newFaceInfo != null && faceInfo.length <= 0 && newFaceInfo.length > 0) {
                LogUtil.d(TAG, "ProcessData reset faces value = " + Arrays.toString(newFaceInfo));
                faceInfo = newFaceInfo;
            }
            // Both arrays are sized to the face count and filled by getNormalizedFaceRects; only
            // the int rectangles reach the native call and debug record.
            int[][] frease = new int[faceInfo.length][4];
            Rect[] faces = new Rect[faceInfo.length];
            int facesCount = getNormalizedFaceRects(faceInfo, frease, faces);
            // Only a frame with faces updates the carried set, e.g. frames reporting 2, 0, 0 faces
            // each pass 2 rectangles.
            newFaceInfo = facesCount > 0 ? faceInfo : newFaceInfo;
            // Four equal values of 64.0, logged as blackLevel and passed as the four per-channel
            // balance arguments.
            float[] exposureBalance = new float[4];
            exposureBalance[0] = 64.0f;
            exposureBalance[1] = 64.0f;
            exposureBalance[2] = 64.0f;
            exposureBalance[3] = 64.0f;
            // Unboxed, so the characteristic must be present; the same white level is passed once
            // per channel argument.
            int whiteLevel = input.mCameraCharacteristics
                    .get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);

            int bEnableLSC = 1;
            // Order is red, green, blue, matching the three gain arguments of addInputImage.
            float[] wbGains = new float[3];
            wbGains[0] = SettingCharacteristics.getAWBRGain(captureResult);
            wbGains[1] = SettingCharacteristics.getAWBGGain(captureResult);
            wbGains[2] = SettingCharacteristics.getAWBBGain(captureResult);
            LogUtil.i(TAG, "ProcessData: blackLevel = " + Arrays.toString(exposureBalance) + "    bEnableLSC = " + bEnableLSC);

            // Each frame's own shading grid is flattened with four gains per cell, so a 13 × 17
            // grid needs 884 floats.
            LensShadingMap lsm = captureResult.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
            int row = lsm.getRowCount();
            int col = lsm.getColumnCount();
            LogUtil.i(TAG, "processData: row = " + row + "   col = " + col);
            float[] lsc = new float[row * col * 4];
            int channel = lsm.getGainFactorCount();
            // Stays all zeros unless the preview result yields a matrix, whose entries are copied
            // in order as floats.
            float[] ccmFloat = new float[9];
            float[] gammaFloat = new float[257];

            if (input.mPreviewResult != null) {
                Rational[] ccm;
                ccm = SettingCharacteristics.getCCM(input.mPreviewResult);

                if (ccm.length > 0) {
                    for (int ccmCount = 0; ccmCount < ccm.length; ccmCount++) {
                        Rational rational = ccm[ccmCount];
                        ccmFloat[ccmCount] = rational.floatValue();
                    }
                }
                int startIndex = 12;
                byte[] gammaArr = new byte[0];
                try {
                    gammaArr = SettingCharacteristics.getGAMMA(input.mPreviewResult);
                } catch (Exception e) {
                    LogUtil.e(TAG, "ProcessData: e", e);
                }
                if (gammaArr != null && gammaArr.length > 0) {
                    int gammaCount = 0;
                    for (int gammaCount1 = startIndex; gammaCount1 < gammaArr.length; gammaCount1 += 4) {
                        gammaFloat[gammaCount] = bytes2int(new byte[]{gammaArr[gammaCount1], gammaArr[gammaCount1 + 1], gammaArr[gammaCount1 + 2],
                                gammaArr[gammaCount1 + 3]});
                        gammaCount++;
                    }
                }
            }
            LogUtil.i(TAG, "ProcessData: rxc=" + col + "x" + row + ", gc=" + channel + "   ccmFloat = " + Arrays.toString(ccmFloat));
            SettingCharacteristics.getIR(input.mPreviewResult);
            int j = 0;
            // Row-major walk; getGainFactorVector takes column then row, and each cell writes red,
            // even green, odd green, blue, so in a 17-column grid the cell at row 1, column 0
            // starts at index 68.
            for(int k = 0;k < row;k++) {
                for(int m = 0;m < col;m ++) {
                    RggbChannelVector vector = lsm.getGainFactorVector(m, k);
                    lsc[j] = vector.getRed();
                    lsc[j + 1] = vector.getGreenEven();
                    lsc[j + 2] = vector.getGreenOdd();
                    lsc[j + 3] = vector.getBlue();
                    j+=4;
                }
            }
            LogUtil.d(TAG, "RawHDRUtil.addInputImage ++");
            LogUtil.i(TAG, "  input.mExposureGains = " + input.mExposureGains[i] +
                    "    input.mExposureTimes = " + input.mExposureTimes[i] +
                    "   expGain = " + expGain +
                    "   expTime = " + expTime +
                    "  sensitivity = " + sensitivity);
            // The native pointer is read by reflection from HardwareBuffer.mNativeObject and
            // turned into a file descriptor; fd1 belongs to the current raw frame and fd3 to the
            // shared output image.
            int fd1 = OfflinePostProc.getHardwareBufferFD(
                    (long) ApiHelper.getDeclaredField(
                            "android.hardware.HardwareBuffer",
                            "mNativeObject",
                            imageBufferList.get(i).getImageRef().get().getHardwareBuffer()));
            HardwareBuffer rawHardwareBuffer = rawData.getImageRef().get().getHardwareBuffer();
            int fd3 = OfflinePostProc.getHardwareBufferFD(
                    (long) ApiHelper.getDeclaredField(
                            "android.hardware.HardwareBuffer",
                            "mNativeObject",
                            yuvResultImage.getHardwareBuffer()));
            Integer jpegOrientation = captureResult.get(CaptureResult.JPEG_ORIENTATION);
            // Frame number is narrowed from long to int; request number and unique key use 0 as
            // the default given to tryGet.
            int frameNumber = (int) captureResult.getFrameNumber();
            int captureRequestNumber = SettingCharacteristics.tryGet(captureResult,
                    SettingCharacteristics.NOTHING_CAPTURE_REQUEST_NO, 0);
            int uniqueKey = SettingCharacteristics.tryGet(captureResult,
                    SettingCharacteristics.NT_CAMERA_UNIQUE_KEY, 0);
            int[] nEV_TmGtm = SettingCharacteristics.tryGet(captureResult, SettingCharacteristics.NOTHING_CAPTURE_TONE_GTM_CURVE_RESULT,
                    new int[6]);
            // Builds one debug record per frame from this frame's values plus preview values;
            // orientation and tuning hint come from the first capture result and are unboxed, so
            // both keys must be present there.
            if (isDebugEnable) {
                if (gson != null) {
                    STRawHDRAlgoInput algoInput;
                    TotalCaptureResult inputResult =input.getInputTotalCaptureResult().get(0);
                    int oriCap = inputResult.get(CaptureResult.JPEG_ORIENTATION);
                    int strawhdrValue = inputResult.get(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING_RESULT);
                    int pViso = SettingCharacteristics.tryGet(input.mPreviewResult, CaptureResult.SENSOR_SENSITIVITY, 0, true);
                    long pViExpTime = SettingCharacteristics.tryGet(input.mPreviewResult, CaptureResult.SENSOR_EXPOSURE_TIME, 0L, true);
                    float pViLuxIndex = SettingCharacteristics.getLuxIndex(input.mPreviewResult);
                    float sensorGain = (float) (pViso);
                    int cctPV = (int) VendorTagUtil.getWbColorTemperatureValue(input.mPreviewResult);
                    int[] yHist = SettingCharacteristics.getYHist(input.mPreviewResult);
                    float previewSensorGain =SettingCharacteristics.getSensorGain(input.mPreviewResult,input.mExtra.getCameraId());
                    float previewIspgain= SettingCharacteristics.getIspGain(input.mPreviewResult);
                    float previewAdrcGain =  SettingCharacteristics.getAdrcGain(input.mPreviewResult);
                    float previewdarkBoostGain=SettingCharacteristics.getDarkBoostGain(input.mPreviewResult);
                    Face[] previewFaces = input.mPreviewResult.get(CaptureResult.STATISTICS_FACES);
                    boolean bPreviewFaceExist = previewFaces != null && previewFaces.length > 0;

                    algoInput = new STRawHDRAlgoInput(i, bNeedAffine,
                            isFrontCam, input.mExtra.getCameraId(), nImgWidth, nImgHeight,
                            input.mExpoCompens, input.mExpoDownscales, input.mDarkAreaGain, exposureTime,
                            adrcGain, sensorgain, ispGain, expGain, totalGain1, input.mExposureGains[i],
                            priviewIso, cct, luxIndex, expIndex, input.mExposureTimes[i], facesCount, frease, exposureBalance,
                            whiteLevel, wbGains, row, col, lsc, ccmFloat,
                            jpegOrientation, frameNumber, captureRequestNumber, uniqueKey,
                            tuningImageBuffer.getWidth(), tuningImageBuffer.getHeight(),
                            tuningImageBuffer.getRowStride()[0], tuningImageBuffer.getRowStride()[1],
                            strawhdrValue, nEV_TmGtm, pViso, pViExpTime, pViLuxIndex, sensorGain,
                            cctPV, yHist, previewSensorGain, previewIspgain, previewAdrcGain, previewdarkBoostGain, bPreviewFaceExist, 0, darkBoostGain, mPreviewResultAdrcLcep);
                    algoInputList.add(algoInput);
                    LogUtil.v(TAG, "onAlgoMethodCall: jpegOri = " + oriCap + "    tuningHint = " + strawhdrValue);
                }
            }
            // The JSON of all records is built once, at the last frame, so earlier addInputImage
            // calls receive an empty string.
            if (i == nFrameNum - 1) {
                if (isDebugEnable && gson != null) {
                    inputJonString = gson.toJson(algoInputList);
                    LogUtil.v(TAG, "onAlgoMethodCall: inputJson = " + inputJonString);
                }
            }
            // Adds frame i to the session using the raw buffer's first plane and row stride, and
            // the tuning image's first three planes and first two row strides.
            RawSTHDRUtil.addInputImage(imageBufferList.get(i).getByteBuffers()[0], yuvResultImage.getHardwareBuffer(), rawHardwareBuffer,
                    imageBufferList.get(i).getWidth(), imageBufferList.get(i).getHeight(), i,   (float) expComp,isFrontCam,  bNeedAffine,
                    facesCount, frease, luxIndex, adrcGain, input.mExposureGains[i],  input.mExposureTimes[i],
                    wbGains[0], wbGains[1], wbGains[2],exposureBalance[0], exposureBalance[1], exposureBalance[2], exposureBalance[3],
                    whiteLevel, whiteLevel, whiteLevel, whiteLevel,sensitivity, expIndex,cct,ccmFloat,lsc, ispGain, input.mExtra.getCameraId(), nFrameNum,
                    imageBufferList.get(i).getRowStride()[0],fd1, fd3, input.mDarkAreaGain, jpegOrientation, frameNumber, captureRequestNumber, uniqueKey,nEV_TmGtm, mPreviewResultAdrcLcep, darkBoostGain,
                    tuningImageBuffer.getByteBuffers()[0], tuningImageBuffer.getByteBuffers()[1], tuningImageBuffer.getByteBuffers()[2], tuningImageBuffer.getWidth(),
                    tuningImageBuffer.getHeight(), tuningImageBuffer.getRowStride()[0], tuningImageBuffer.getRowStride()[1],  inputJonString, entropyProcessHandle);
            LogUtil.i(TAG, "RawHDRUtil.addInputImage --");
            LogUtil.d(TAG, "end process data:" + i);
        }
        // Forwards the first frame's capture result, all tuning images and the input handler as
        // output metadata.
        output.setOutputFormat(DataFormat.Image);
        output.addOutputTotalCaptureResult(input.getInputTotalCaptureResult().get(0));
        output.addOutputTuningImage(input.getInputTuningImage());
        output.setOutputHandler(input.getInputHandler());
        prepareUltraHdrImage(null);
        return 0;
    }

    /**
     * Copies each face's bounds unchanged into outRects as {left, top, right, bottom} and the Rect
     * into outFaces, returning the count. Both arrays must be at least faces.length long, and an
     * empty face array returns 0.
     */
    protected int getNormalizedFaceRects(Face[] faces, int[][] outRects, Rect[] outFaces){
        int cnt = 0;
        int totalFaces = faces.length;
        for (int i = 0;i < totalFaces; i++) {
             int[] rect = new int[4];
             Rect face = faces[i].getBounds();
             rect[0] = face.left;
             rect[1] = face.top;
             rect[2] = face.right;
             rect[3] = face.bottom;
             outRects[cnt] = rect;
             outFaces[cnt++] = face;
        }
        return cnt;
    }

    /*
     low位在低地址端，high位在高地址端
     b0：最低有效字节
     b3：最高有效字节
     */
    public int bytes2int (byte[] param){
        // Builds the int little-endian, masking each shifted byte to drop sign extension, e.g.
        // {0x01, 0x00, 0x00, 0x80} gives 0x80000001, which is negative.
        int num = param[0] & 0XFF;
        num |= ((param[1] << 8) & 0xFF00);
        num |= ((param[2] << 16) & 0xFF0000);
        num |= ((param[3] << 24) & 0xFF000000);
        return num;
    }

    @Override
    protected void onError(NodeInput input, NodeOutput output) {
        super.onError(input, output);
        // Runs after the base error handling and frees the session held in the handle field.
        RawSTHDRUtil.unint(entropyProcessHandle);
        LogUtil.e(TAG, "onError: RawSTHDRUtil.unint");
    }
}
