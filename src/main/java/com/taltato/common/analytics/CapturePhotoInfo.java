/*
 * Records the settings of one photo capture as int and string codes and reports them as one
 * ';'-separated key:value string through toString. Every setter stores its argument as given
 * except setPhotoMode, which remaps mode ids first. The three convert methods map raw timer,
 * aspect ratio and flash keys to small int codes and return them without storing anything.
 */
package com.taltato.common.analytics;

public class CapturePhotoInfo {

    /// Photo info
    private int photoMode;
    private int exposure_adjust;
    private int exposure_new;
    private int timer;
    private int color_mode;
    private String filter;
    private int ratio;
    private int motion;
    private int camera_id;
    private float zoom_ratio;
    private int image_quality;
    private int flash;
    private int nightmode;
    private int hdr;
    private int raw;
    private int retouching;
    /**
     * bokeh is the only field given a start value, so toString prints "bokeh:0" even if setBokeh
     * is never called, while an unset filter prints "filter:null".
     */
    private String bokeh                            = "0";


    public int getPhotoMode(){
        return photoMode;
    }

    /**
     * Remaps mode ids before storing: 0→1, 2→2, 9 and 10→3, 3→4, 12→5, 5→6. Any other id, such as
     * 7, falls through every branch and is stored unchanged, so the getter returns the remapped
     * code, not the id passed in.
     */
    public void setPhotoMode(int photoMode) {
        if(photoMode == 0){
            photoMode = 1;
        } else if(photoMode == 2){
            photoMode = 2;
        } else if(photoMode == 9 || photoMode == 10){
            photoMode = 3;
        } else if(photoMode == 3){
            photoMode = 4;
        } else if(photoMode == 12){
            photoMode = 5;
        } else if(photoMode == 5){
            photoMode = 6;
        }

        this.photoMode = photoMode;
    }

    public int getExposure_adjust() {
        return exposure_adjust;
    }

    public void setExposure_adjust(int exposure_adjust) {
        this.exposure_adjust = exposure_adjust;
    }

    public int getExposure_new() {
        return exposure_new;
    }

    public void setExposure_new(int exposure_new) {
        this.exposure_new = exposure_new;
    }

    public int getTimer() {
        return timer;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }

    public int getColor_mode() {
        return color_mode;
    }

    public void setColor_mode(int color_mode) {
        this.color_mode = color_mode;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public int getRatio() {
        return ratio;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public int getMotion() {
        return motion;
    }

    public void setMotion(int motion) {
        this.motion = motion;
    }

    public int getCamera_id() {
        return camera_id;
    }

    public void setCamera_id(int camera_id) {
        this.camera_id = camera_id;
    }

    public float getZoom_ratio() {
        return zoom_ratio;
    }

    public void setZoom_ratio(float zoom_ratio) {
        this.zoom_ratio = zoom_ratio;
    }

    public int getImage_quality() {
        return image_quality;
    }

    public void setImage_quality(int image_quality) {
        this.image_quality = image_quality;
    }

    public int getFlash() {
        return flash;
    }

    public void setFlash(int flash) {
        this.flash = flash;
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

    public int getRaw() {
        return raw;
    }

    public void setRaw(int raw) {
        this.raw = raw;
    }

    public int getRetouching() {
        return retouching;
    }

    public void setRetouching(int retouching) {
        this.retouching = retouching;
    }

    public String getBokeh() {
        return bokeh;
    }

    public void setBokeh(String bokeh) {
        this.bokeh = bokeh;
    }

    @Override
    public String toString() {
        // Pairs are joined by ';' with no trailing separator, in an order that differs from the
        // declarations: retouching and bokeh come before nightmode, hdr and raw. Anything that
        // reads this string by position must follow this order.
        return "photoMode:" + photoMode+";"+
                "exposure_adjust:" + exposure_adjust+";"+
                "exposure_new:" + exposure_new+";"+
                "timer:" + timer+";"+
                "color_mode:" + color_mode+";"+
                "filter:" + filter+";"+
                "ratio:" + ratio+";"+
                "motion:" + motion+";"+
                "camera_id:" + camera_id+";"+
                "zoom_ratio:" + zoom_ratio+";"+
                "image_quality:" + image_quality+";"+
                "flash:" + flash+";"+
                "retouching:" + retouching+";"+
                "bokeh:" + bokeh+";"+
                "nightmode:" + nightmode+";"+
                "hdr:" + hdr+";"+
                "raw:" + raw;
    }

    /**
     * Returns 0 for null, 1 if the key contains "3" anywhere, 2 if it contains "10", otherwise 0.
     * The "3" test runs first, so "3s" gives 1, "10s" gives 2, and a key such as "30" also gives
     * 1.
     */
    public int convertTimerValue(String timerKey) {
        if (timerKey == null)
            return 0;
        if (timerKey.contains("3")) {
            return 1;
        } else if (timerKey.contains("10")) {
            return 2;
        }
        return 0;
    }

    /**
     * Matching is exact and case-sensitive: "4_3"→1, "16_9"→2, "full"→3, any other non-null
     * string, including "4:3" or "", gives 4, and null gives -1.
     */
    public int convertRatio(String ratioString) {
        if (ratioString != null) {
            if (ratioString.equals("4_3")) {
                return 1;
            } else if (ratioString.equals("16_9")) {
                return 2;
            } else if (ratioString.equals("full")) {
                return 3;
            } else
                return 4;
        }
        return -1;
    }

    /**
     * Unlike the other two converters this one is static. Comparison ignores case, so "off", "OFF"
     * and "Off" all give 0; "On"→1, "Torch"→2, "Led"→3, and null or any other key gives -1.
     */
    public static int convertFlashMode(String flashModeKey) {
        if (flashModeKey == null)
            return -1;
        if (flashModeKey.equalsIgnoreCase("Off")) {
            return 0;
        } else if (flashModeKey.equalsIgnoreCase("Led")) {
            return 3;
        } else if (flashModeKey.equalsIgnoreCase("On")) {
            return 1;
        } else if (flashModeKey.equalsIgnoreCase("Torch")) {
            return 2;
        }
        return -1;
    }
}
