/*
 * Holds every per-frame parameter that an STRawHDR processing step needs in one plain,
 * Serializable object. The single constructor copies each argument into the public field of the
 * same name, in declaration order, and does nothing else. No value is checked, converted or
 * defaulted here. Arrays are stored as the caller's references, so the caller and this object
 * share their contents. The priview-prefixed fields sit beside capture-side fields of similar
 * names, such as priviewsensorGain beside sensorGain.
 */
package com.taltato.camera.offlinealgo;

import java.io.Serializable;

/**
 * Every field is a primitive or an array of primitives, so default Java serialization covers the
 * whole object without any custom write or read code.
 */
public class STRawHDRAlgoInput implements Serializable {
    public int frameIndex;
    public boolean uw;
    public boolean frontCam;
    public int cameraId;
    public int rawWidth;
    public int rawHeight;
    /**
     * Declared with C-style brackets, which means the same type as int[]; nothing here ties its
     * length to expoDownscales.
     */
    public int expoCompents[];
    public int[] expoDownscales;
    public float darkAreaGain;
    public float shutter;
    public float adrcGain;
    public float sensorGain;
    public float ispGain;
    /**
     * Both expGain and totalGain are stored as given, so nothing keeps them consistent with
     * sensorGain and ispGain.
     */
    public int expGain; //expGain为sensorGain & ispGain
    public float totalGain;
    public int sensitivity; //sensitivity以ISO为基准
    public int priviewIso;
    public int cct;
    public float luxIndex;
    public long expIndex; //用于识别算法所启用的每帧图像对应的 RAW 的曝光参数索引（expIndex）
    public long expTime; //RAW 的 exposureTime（单位 ns）
    public int faceNum;
    /**
     * May be ragged or null; its row count is not checked against faceNum, and hasFace is set
     * separately, so callers must keep all three in agreement.
     */
    public int[][] faceArray;
    /**
     * blackLevel and awbGains are kept by reference with no length check, so a caller that reuses
     * the arrays for the next frame changes this input as well.
     */
    public float[] blackLevel;
    public int whiteLevel;
    public float[] awbGains;
    /**
     * The row and column counts are passed separately from shadingTable, and nothing here checks
     * that the table length equals shadingTableRow times shadingTableCol.
     */
    public int shadingTableRow;
    public int shadingTableCol;
    public float[] shadingTable;
    public float[] ccmFloat;
    public int jpgeOrientation;
    public int frameNo;
    public int requestNo;
    public int uniqueKey; //唯一性标识
    public int tuningImageWidth;
    public int tuningImageHeight;
    public int tuningImageStrideY;
    public int tuningImageStrideVU;
    public int tuningHint; //tuning tool接口，可拿到mtk调参dump数据
    public int[] tongGTMResult; //HDR降噪后融合图
    public int priviewexpoGain;
    public long priviewexpIndex;
    public float priviewluxIndex;
    /**
     * This field is a float, while the capture-side sensitivity is an int, so the two cannot be
     * assigned to each other without a cast.
     */
    public float priviewsensitivity;
    public int priviewcct;
    public int[] priviewyHits;
    public float priviewsensorGain;
    public float priviewispGain;
    public float priviewadrcGain;
    public float priviewdarkBoostGain;
    public boolean hasFace;
    public int motionParm;//运动检测参数
    public float darkBoostGain;//暗区提亮Gain
    public int[] mtk3AAdrcGain;//三帧adrc数组gain

    /**
     * The parameters run in the same order as the field declarations, and many adjacent ones share
     * a type, so a swapped argument compiles silently. Null arrays are accepted and stored as
     * null.
     */
    public STRawHDRAlgoInput(int frameIndex, boolean uw, boolean frontCam, int cameraId, int rawWidth, int rawHeight, int[] expoCompents, int[] expoDownscales, float darkAreaGain, float shutter, float adrcGain, float sensorGain, float ispGain, int expGain, float totalGain, int sensitivity, int priviewIso, int cct, float luxIndex, long expIndex, long expTime, int faceNum, int[][] faceArray, float[] blackLevel, int whiteLevel, float[] awbGains, int shadingTableRow, int shadingTableCol, float[] shadingTable, float[] ccmFloat, int jpgeOrientation, int frameNo, int requestNo, int uniqueKey, int tuningImageWidth, int tuningImageHeight, int tuningImageStrideY, int tuningImageStrideVU, int tuningHint, int[] tongGTMResult, int priviewexpoGain, long priviewexpIndex, float priviewluxIndex, float priviewsensitivity, int priviewcct, int[] priviewyHits, float priviewsensorGain, float priviewispGain, float priviewadrcGain, float priviewdarkBoostGain,  boolean hasFace, int motionParm, float darkBoostGain, int[] mtk3AAdrcGain) {
        this.frameIndex = frameIndex;
        this.uw = uw;
        this.frontCam = frontCam;
        this.cameraId = cameraId;
        this.rawWidth = rawWidth;
        this.rawHeight = rawHeight;
        this.expoCompents = expoCompents;
        this.expoDownscales = expoDownscales;
        this.darkAreaGain = darkAreaGain;
        this.shutter = shutter;
        this.adrcGain = adrcGain;
        this.sensorGain = sensorGain;
        this.ispGain = ispGain;
        this.expGain = expGain;
        this.totalGain = totalGain;
        this.sensitivity = sensitivity;
        this.priviewIso = priviewIso;
        this.cct = cct;
        this.luxIndex = luxIndex;
        this.expIndex = expIndex;
        this.expTime = expTime;
        this.faceNum = faceNum;
        this.faceArray = faceArray;
        this.blackLevel = blackLevel;
        this.whiteLevel = whiteLevel;
        this.awbGains = awbGains;
        this.shadingTableRow = shadingTableRow;
        this.shadingTableCol = shadingTableCol;
        this.shadingTable = shadingTable;
        this.ccmFloat = ccmFloat;
        this.jpgeOrientation = jpgeOrientation;
        this.frameNo = frameNo;
        this.requestNo = requestNo;
        this.uniqueKey = uniqueKey;
        this.tuningImageWidth = tuningImageWidth;
        this.tuningImageHeight = tuningImageHeight;
        this.tuningImageStrideY = tuningImageStrideY;
        this.tuningImageStrideVU = tuningImageStrideVU;
        this.tuningHint = tuningHint;
        this.tongGTMResult = tongGTMResult;
        this.priviewexpoGain = priviewexpoGain;
        this.priviewexpIndex = priviewexpIndex;
        this.priviewluxIndex = priviewluxIndex;
        this.priviewsensitivity = priviewsensitivity;
        this.priviewcct = priviewcct;
        this.priviewyHits = priviewyHits;
        this.priviewsensorGain = priviewsensorGain;
        this.priviewispGain = priviewispGain;
        this.priviewadrcGain = priviewadrcGain;
        this.priviewdarkBoostGain = priviewdarkBoostGain;
        this.hasFace = hasFace;
        this.motionParm = motionParm;
        this.darkBoostGain = darkBoostGain;
        this.mtk3AAdrcGain = mtk3AAdrcGain;
    }
}
