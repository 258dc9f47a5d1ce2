/*
 * Mutable record of one capture's parameters, filled in field by field through setters and read
 * back through getters or as a single toString line. Numeric fields default to -1 or 0 and string
 * fields to "" or fixed text, so values that were never set still appear in the output.
 * addAlgorithm builds a comma-separated list instead of replacing the value. The exposure values
 * are stored as already-formatted strings.
 */
package com.taltato.common.analytics;

public class CaptureDataTrackingInfo {
    private int cameraId;
    /**
     * Capitalised unlike the other fields; toString labels it "ModeId".
     */
    private int ModeId;
    private int filterId = -1;       // 滤镜
    private float zoomRatio = 1.0f;  // 焦距
    private String algorithmName = "";  // 内部算法名字串
    private int beautyLevel = -1;    // 自拍美颜档位
    private int bokehLevel = -1;     // 人像虚化强度
    private String flashMode = "";      // 闪光灯
    private int waterMarkStatus = 0; // 水印
    private int faceNum = 0;         // 检测到人脸个数
    /**
     * Used as a 0/1 flag.
     */
    private int is50Mp = 0;          // 1:50M分辨率
    /**
     * 0/1 flag, 0 by default.
     */
    private int isManualRawFormat = 0;
    private int isLivePhoto = 0;
    /**
     * ir, cct and iso start at -1, and that -1 stays in toString output when they are never set.
     */
    private float ir = -1.0f;
    private float cct = -1.0f;
    private int iso = -1;
    /**
     * Stored as a string, not a number, with "0" as the default.
     */
    private String motionSpeed = "0";
    private int hdrStatus = -1;
    private int asdResult = -1;
    private String previewRatio = "";
    /**
     * The defaults "-1.0" have one decimal, while setOverExp and setUnderExp always write four, so
     * an unset value stays distinguishable from a set -1.
     */
    private String overExp = "-1.0";
    private String underExp = "-1.0";
    private float luxIndex = -1.0f;
    private int aiSceneInfo = -1;

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getModeId() {
        return ModeId;
    }

    public void setModeId(int modeId) {
        this.ModeId = modeId;
    }

    public int getFilterId() {
        return filterId;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public float getZoomRatio() {
        return zoomRatio;
    }

    public void setZoomRatio(float zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    /**
     * Appends with a comma instead of replacing: starting from "", adding "a" then "b" gives
     * "a,b". Passing null while the list is empty stores null, and the next call then replaces it.
     * There is no getter, so the list is visible only through toString.
     */
    public void addAlgorithm(String algorithmName) {
        if (this.algorithmName != null && !this.algorithmName.equals("")) {
            this.algorithmName = this.algorithmName + "," + algorithmName;
        } else {
            this.algorithmName = algorithmName;
        }
    }

    public int getBeautyLevel() {
        return beautyLevel;
    }

    public void setBeautyLevel(int beautyLevel) {
        this.beautyLevel = beautyLevel;
    }

    public int getBokehLevel() {
        return bokehLevel;
    }

    public void setBokehLevel(int bokehLevel) {
        this.bokehLevel = bokehLevel;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }

    public int getWaterMarkStatus() {
        return waterMarkStatus;
    }

    public void setWaterMarkStatus(int waterMarkStatus) {
        this.waterMarkStatus = waterMarkStatus;
    }

    public int getFaceNum() {
        return faceNum;
    }

    public void setFaceNum(int faceNum) {
        this.faceNum = faceNum;
    }

    public int getIs50Mp() {
        return is50Mp;
    }

    public void setIs50Mp(int is50Mp) {
        this.is50Mp = is50Mp;
    }


    public void setIsManualRawFormat(int isManualRawFormat) {
        this.isManualRawFormat = isManualRawFormat;
    }

    public int getIsManualRawFormat() {
        return isManualRawFormat;
    }

    public int getIsLivePhoto() {
        return isLivePhoto;
    }

    public void setIsLivePhoto(int isLivePhoto) {
        this.isLivePhoto = isLivePhoto;
    }

    public float getIr() {
        return ir;
    }

    public void setIr(float ir) {
        this.ir = ir;
    }

    public float getCct() {
        return cct;
    }

    public void setCct(float cct) {
        this.cct = cct;
    }

    public int getIso() {
        return iso;
    }

    public void setIso(int iso) {
        this.iso = iso;
    }

    public String getMotionSpeed() {
        return motionSpeed;
    }

    public void setMotionSpeed(String motionSpeed) {
        this.motionSpeed = motionSpeed;
    }

    public int getHdrStatus() {
        return hdrStatus;
    }

    public void setHdrStatus(int hdrStatus) {
        this.hdrStatus = hdrStatus;
    }

    public int getAsdResult() {
        return asdResult;
    }

    public void setAsdResult(int asdResult) {
        this.asdResult = asdResult;
    }

    public String getPreviewRatio() {
        return previewRatio;
    }

    public void setPreviewRatio(String previewRatio) {
        this.previewRatio = previewRatio;
    }

    public String getOverExp() {
        return overExp;
    }

    public void setOverExp(float overExp) {
        // Formats to four decimals, e.g. 0.5f becomes "0.5000". String.format uses the default
        // locale, so the decimal separator can be a comma on some devices.
        this.overExp = String.format("%.4f", overExp);
    }

    public String getUnderExp() {
        return underExp;
    }

    public void setUnderExp(float underExp) {
        // Same four-decimal, locale-dependent formatting as setOverExp.
        this.underExp = String.format("%.4f", underExp);
    }

    public float getLuxIndex() {
        return luxIndex;
    }

    public void setLuxIndex(float luxIndex) {
        this.luxIndex = luxIndex;
    }

    public int getAiSceneInfo() {
        return aiSceneInfo;
    }

    public void setAiSceneInfo(int aiSceneInfo) {
        this.aiSceneInfo = aiSceneInfo;
    }

    @Override
    public String toString() {
        // Fields are printed in a fixed order that differs from their declaration order, under
        // labels that differ from some field names, e.g. "50MP", "Algorithm" and "Ratio". Pairs
        // are separated by ";" with none after the last.
        return "ModeId:" + ModeId + ";" +
                "CameraId:" + cameraId + ";" +
                "ZoomRatio:" + zoomRatio + ";" +
                "Algorithm:" + algorithmName + ";" +
                "50MP:" + is50Mp + ";" +
                "FilterId:" + filterId + ";" +
                "FlashMode:" + flashMode + ";" +
                "WaterMark:" + waterMarkStatus + ";" +
                "BeautyLevel:" + beautyLevel + ";" +
                "BokehLevel:" + bokehLevel + ";" +
                "FaceNum:" + faceNum + ";" +
                "isManualRawFormat:" + isManualRawFormat + ";" +
                "isLivePhoto:" + isLivePhoto + ";" +
                "LuxIndex:" + luxIndex + ";" +
                "IR:" + ir + ";" +
                "ISO:" + iso + ";" +
                "CCT:" + cct + ";" +
                "MotionSpeed:" + motionSpeed + ";" +
                "HdrStatus:" + hdrStatus + ";" +
                "AsdResult:" + asdResult + ";" +
                "Ratio:" + previewRatio + ";" +
                "OverExp:" + overExp + ";" +
                "UnderExp:" + underExp + ";" +
                "AiSceneInfo:" + aiSceneInfo;
    }
}
