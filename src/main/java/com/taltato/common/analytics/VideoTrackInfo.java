/*
 * Holds the summary of one video as int codes for mode, exposure, night mode, HDR, action mode and
 * flash, plus string length, quality and speed, all defaulting to 0 or "", and formats them as
 * key:value pairs joined by ';'. Two static helpers map raw quality keys to text labels without
 * touching any instance.
 */
package com.taltato.common.analytics;

public class VideoTrackInfo {

    private int video_mode                      = 0;
    private int exposure_adjust                 = 0;
    private String video_length              = "";
    private int nightmode                       = 0;
    private int hdr                             = 0;
    private int action_mode                     = 0;
    private int flash                           = 0;
    private String quality                   = "";
    private String speed                     = "";

    public int getVideo_mode() {
        return video_mode;
    }

    public void setVideo_mode(int video_mode) {
        this.video_mode = video_mode;
    }

    public int getExposure_adjust() {
        return exposure_adjust;
    }

    public void setExposure_adjust(int exposure_adjust) {
        this.exposure_adjust = exposure_adjust;
    }

    public String getVideo_length() {
        return video_length;
    }

    public void setVideo_length(String video_length) {
        this.video_length = video_length;
    }

    public int getNightmode() {
        return nightmode;
    }

    public void setNightmode(int nightmode) {
        this.nightmode = nightmode;
    }

    public int getHdr() {
        return hdr;
    }

    public void setHdr(int hdr) {
        this.hdr = hdr;
    }

    public int getAction_mode() {
        return action_mode;
    }

    public void setAction_mode(int action_mode) {
        this.action_mode = action_mode;
    }

    public int getFlash() {
        return flash;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    /**
     * Maps "8"→"4k", "6"→"1080p" and "5"→"720p", and any other key, including null, to "". It then
     * always appends "-" and frontOrRear, so ("6","front") gives "1080p-front" and ("7","rear")
     * gives "-rear".
     */
    public static String convertVideoQuality(String key, String frontOrRear) {
        String result = "";
        if ("8".equals(key)) {
            result = "4k";
        } else if ("6".equals(key)) {
            result = "1080p";
        } else if ("5".equals(key)) {
            result = "720p";
        }
        result = result + "-" + frontOrRear;
        return result;
    }

    /**
     * key must not be null, since equalsIgnoreCase is called on it. Only "6" gives "1080"; every
     * other key, such as "8" or "5", gives "4K". These labels differ in case and suffix from
     * convertVideoQuality's "4k" and "1080p", so the two results cannot be compared directly.
     */
    public static String convertTimeLapseQualit(String key) {
        String result = "";
        if (!key.equalsIgnoreCase("6")) {
            result = "4K";
        } else {
            result = "1080";
        }
        return result;
    }
    @Override
    public String toString() {
        // Every field is printed, and an unset string shows as an empty value such as "quality:".
        return "video_mode:" + this.video_mode + ";"
                + "exposure_adjust:" + this.exposure_adjust + ";"
                + "video_length:" + this.video_length + ";"
                + "nightmode:" + this.nightmode + ";"
                + "hdr:" + this.hdr + ";"
                + "action_mode:" + this.action_mode + ";"
                + "flash:" + this.flash + ";"
                + "quality:" + this.quality + ";"
                + "speed:" + this.speed;
    }
}
