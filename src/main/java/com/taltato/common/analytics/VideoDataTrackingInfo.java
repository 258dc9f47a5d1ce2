/*
 * Collects the settings of one video recording (mode and camera ids, frame rate, aspect ratio,
 * zoom, flash and record-light states, capture rate and the algorithms applied) and renders them
 * as a ';'-separated key:value string. Algorithm names accumulate through addAlgorithmName, while
 * every other field is replaced by its setter.
 */
package com.taltato.common.analytics;

public class VideoDataTrackingInfo {

    private int modeId;
    private int cameraId;
    private String videoFps; // front 30 fps    30/60
    private String videoResolutionRatio;     // 4:3/16:9/1:1
    private String algorithmName;   // superNight, slo-mo, time lapse
    private float zoomRatio;     // 0.6*, 1.0*,...
    private String flashMode;        // on/off/auto
    private String redRecordLightStatus;        // on/off/auto
    private String captureRate;     // time lapse use

    /**
     * Strings start empty and zoom at 1.0, so before any setter runs toString prints "Fps:" and
     * "ZoomRatio:1.0" rather than null or 0.0; the two ids start at 0.
     */
    public VideoDataTrackingInfo() {
        videoFps = "";
        videoResolutionRatio = "";
        algorithmName = "";
        zoomRatio = 1.0f;
        flashMode = "";
        redRecordLightStatus = "";
        captureRate = "";
    }

    public int getModeId() {
        return modeId;
    }
    public void setModeId(int modeId) {
        this.modeId = modeId;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public String getVideoFps() {
        return videoFps;
    }

    public void setVideoFps(String fps) {
        this.videoFps = fps;
    }

    public String getVideoResolutionRatio() {
        return videoResolutionRatio;
    }

    public void setVideoResolutionRatio(String videoRatio) {
        this.videoResolutionRatio = videoRatio;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    /**
     * Builds a comma-separated list in call order: starting from "", adding "superNight" gives
     * "superNight", then adding "slo-mo" gives "superNight,slo-mo". A null or empty current list
     * restarts it, duplicates are appended again, and no method in this class removes entries.
     */
    public void addAlgorithmName(String algorithm) {
        if (algorithmName != null  && !algorithmName.equals("")) {
            this.algorithmName = algorithmName + "," + algorithm;
        } else {
            this.algorithmName = algorithm;
        }
    }

    public float getZoomRatio() {
        return zoomRatio;
    }

    public void setZoomRatio(float zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }

    public String getRedRecordLightStatus() {
        return redRecordLightStatus;
    }

    public void setRedRecordLightStatus(String redRecordLightStatus) {
        this.redRecordLightStatus = redRecordLightStatus;
    }

    public String getCaptureRate() {
        return captureRate;
    }

    public void setCaptureRate(String captureRate) {
        this.captureRate = captureRate;
    }

    @Override
    public String toString() {
        // Keys differ from field names: redRecordLightStatus prints as RecordLedStatus and
        // videoResolutionRatio as VideoResRatio, and Algorithm always comes last.
        return "ModeId:" + modeId + ";CameraId:" + cameraId
                + ";VideoResRatio:" + videoResolutionRatio
                + ";Fps:" + videoFps
                + ";CaptureRate:" + captureRate
                + ";FlashMode:" + flashMode
                + ";RecordLedStatus:" + redRecordLightStatus
                + ";ZoomRatio:" + zoomRatio + ";Algorithm:" + algorithmName;
    }
}
