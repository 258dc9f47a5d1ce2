/*
 * Holds one sub-mode id and classifies sub-mode ids, using the id constants and the name-to-id map
 * sModeMap inherited from ModeIndex. Names resolve to -1 when unknown. getSupportSubModeByName
 * also filters by ProductConfig flags and returns 0 when the mode is unknown, unlisted or its flag
 * is off. Two tags are equal only when their sub-mode ids match.
 */
package com.taltato.common.setting;

import com.taltato.common.utils.ProductConfig;

public class CameraModeTag extends ModeIndex{

    public final String TAG = "CameraModeTag";

    private int mSubMode = 0;

    public void setSubMode(int subMode) {
        this.mSubMode = subMode;
    }

    /**
     * A name missing from sModeMap stores -1.
     */
    public void setSubMode(String subMode) {
        this.mSubMode = getSubModeByName(subMode);
    }

    public int getSubMode(){
        return mSubMode;
    }

    public static int getSubModeByName (String subMode) {
        Integer value = sModeMap.get(subMode);
        return value == null ? -1 : value;
    }

    public static boolean isPanoramaMode(int subMode) {
        return subMode == PANORAMA_ID || subMode == PANORAMA_NIGHT_ID;
    }

    /**
     * Video is always allowed. For example, a name that maps to NIGHT_ID while isSupportNight is
     * false gives 0. Ids with no case, such as BEAUTY_VIDEO_ID, also give 0.
     */
    public static int getSupportSubModeByName (String subMode) {
        int nameMode = getSubModeByName(subMode);
        switch (nameMode){
            case BEAUTY_ID:
                if(ProductConfig.isSupportBeauty){
                    return nameMode;
                }
                break;
            case MANUAL_ID:
                if(ProductConfig.isSupportProfessional){
                    return nameMode;
                }
                break;
            case PANORAMA_ID:
                if(ProductConfig.isSupportPanorama){
                    return nameMode;
                }
                break;
            case NIGHT_ID:
                if(ProductConfig.isSupportNight){
                    return nameMode;
                }
                break;
            case VIDEO_ID:
                return nameMode;
            case PANORAMA_NIGHT_ID:
                if(ProductConfig.isSupportPanoramaNight){
                    return nameMode;
                }
                break;
            case TIMELAPSE_ID:
                if(ProductConfig.isSupportTimeLapseMode){
                    return nameMode;
                }
                break;
                case PORTRAIT_ID:
                if(ProductConfig.isSupportPortrait){
                    return nameMode;
                }
                break;
            case BOKEH_ID:
                if(ProductConfig.isSupportBokeh){
                    return nameMode;
                }
                break;
            case SLOW_MOTION_ID:
                if(ProductConfig.isSupportSlowMotion){
                    return nameMode;
                }
                break;
            case MACRO_ID:
                if(ProductConfig.isSupportSuperMacro){
                    return nameMode;
                }
                break;
            case REPROCESS_ID:
                if(ProductConfig.isSupportReprocess){
                    return nameMode;
                }
                break;
        }
        return 0;
    }
    /**
     * Four ids count as video: video, time-lapse, slow motion and beauty video.
     */
    public static boolean isVideoMode(int subMode) {
        return subMode == VIDEO_ID || subMode == TIMELAPSE_ID || subMode == SLOW_MOTION_ID || subMode == BEAUTY_VIDEO_ID;
    }
    public static boolean isVideoMode(String subMode) {
        return isVideoMode(getSubModeByName(subMode));
    }

    public boolean isVideoMode() {
        return isVideoMode(mSubMode);
    }

    /**
     * False for every video mode and for manual, panorama, night, panorama-night and bokeh; true
     * for any other id, including -1.
     */
    public static boolean needQuickThumbnail(int subMode){
        return !(isVideoMode(subMode) || subMode == MANUAL_ID || subMode == PANORAMA_ID || subMode == NIGHT_ID ||
                subMode == PANORAMA_NIGHT_ID || subMode == BOKEH_ID);
    }
    /**
     * Any instance of CameraModeTag or a subclass with the same sub-mode id is equal; the TAG
     * field plays no part.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof CameraModeTag)){
            return false;
        }
        return  ( (CameraModeTag)obj).mSubMode == mSubMode;
    }

    @Override
    public String toString() {
        return "CameraModeTag{ mSubMode = " + mSubMode  + "}";
    }

}
