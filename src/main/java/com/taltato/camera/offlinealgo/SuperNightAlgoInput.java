/*
 * Collects the raw-frame geometry, exposure, lens-shading and face data for one SuperNight frame.
 * The constructor stores each argument unchanged in the matching public field. Arrays are kept by
 * reference rather than copied. Unlike STRawHDRAlgoInput, this class is not Serializable.
 */
package com.taltato.camera.offlinealgo;

/**
 * All fields are public and mutable, so any holder of the object sees changes made after
 * construction.
 */
public class SuperNightAlgoInput {

    public int width;
    public int height;
    public int stride;
    public int rawFormat;
    public int dataIndex;
    public int dataNum;

    public boolean uw;
    public int ev;
    /**
     * Stored as passed, like every other value; no range check is applied to it or to the gains
     * that follow.
     */
    public float brightLevelFloat;
    public float[] blackLevel;
    public float[] awbGains;
    public float shutter;
    public float sensorGain;
    public int isoValue;
    public float ispGain;
    public float totalGain;
    public float luxIndex;
    public long expIndex;
    public float adrcGain;

    //LSC
    public int bEnableLSC;
    /**
     * Kept apart from lensShadingTable, and nothing checks that it matches the table's dimensions;
     * bEnableLSC is likewise an int rather than a boolean.
     */
    public int lscLength;
    public float lensShadingTable[][];

    // Face
    public int faceArr[][];
    /**
     * Not checked against faceArr.length.
     */
    public int faceNum;
    public int faceOrientation;
    public int displayOri;

    public int tuningHint;

    /**
     * Many adjacent int and float parameters make a swapped argument compile silently.
     */
    public SuperNightAlgoInput(int width, int height, int stride, int rawFormat, int dataIndex, int dataNum, boolean uw, int ev, float brightLevelFloat, float[] blackLevel, float[] awbGains,
                           float shutter, float sensorGain, int isoValue, float ispGain, float totalGain, float luxIndex, long expIndex, float adrcGain,
                           int bEnableLSC, int lscLength, float[][] lensShadingTable, int[][] faceArr, int faceNum, int faceOrientation, int displayOri,
                           int tuningHint) {

        // The assignments mirror the parameter list one to one. blackLevel, awbGains,
        // lensShadingTable and faceArr keep the caller's arrays.
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.rawFormat = rawFormat;
        this.dataIndex = dataIndex;
        this.dataNum = dataNum;
        this.uw = uw;
        this.ev = ev;
        this.brightLevelFloat = brightLevelFloat;
        this.blackLevel = blackLevel;
        this.awbGains = awbGains;
        this.shutter = shutter;
        this.sensorGain = sensorGain;
        this.isoValue = isoValue;
        this.ispGain = ispGain;
        this.totalGain = totalGain;
        this.luxIndex = luxIndex;
        this.expIndex = expIndex;
        this.adrcGain = adrcGain;
        this.bEnableLSC = bEnableLSC;
        this.lscLength = lscLength;
        this.lensShadingTable = lensShadingTable;
        this.faceArr = faceArr;
        this.faceNum = faceNum;
        this.faceOrientation = faceOrientation;
        this.displayOri = displayOri;
        this.tuningHint = tuningHint;
    }
}
