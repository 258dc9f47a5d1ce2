/*
 * Maps camera mode ids to their string values and back. A static initializer fills two structures
 * in step, a SparseArray from id to string and a HashMap from string to id, so every registered
 * pair is found in both directions. count, getModeValue and getModeId only read these structures.
 * Thirty pairs are registered, with ids 0 through 30 except 8.
 */
package com.taltato.common.setting;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public class ModeIndex {
    /**
     * Ids are not contiguous: no constant is declared for 8, and PORTRAIT_ID jumps from 7 to 9.
     */
    public static final int PHOTO_ID = 0;
    public static final int BEAUTY_ID = 1;
    public static final int MANUAL_ID = 2;
    public static final int PANORAMA_ID = 3;
    public static final int NIGHT_ID = 4;
    public static final int VIDEO_ID = 5;
    public static final int PANORAMA_NIGHT_ID = 6;
    public static final int TIMELAPSE_ID = 7;
    public static final int PORTRAIT_ID = 9;
    public static final int BOKEH_ID = 10;
    public static final int SLOW_MOTION_ID = 11;
    public static final int MACRO_ID = 12;
    public static final int REPROCESS_ID = 13;
    public static final int TEST_ID = 14;
    public static final int REMOSAIC_ID = 15;
    public static final int BEAUTY_VIDEO_ID = 16;
    public static final int SAT_PHOTO_ID = 17;
    public static final int RAWHDR_ID = 18;
    public static final int RAWHDRFRONT_ID = 19;
    public static final int TURBONIGHT_ID = 20;
    public static final int TURBONIGHTNIGHT_ID = 21;
    public static final int MTK_SUPERNIGHT_ID = 22;
    public static final int MTK_DARKVISION_ID = 23;
    public static final int MTK_MOTION_ID = 24;
    public static final int MTK_MFNR_ID = 25;
    public static final int MTK_SR_ID = 26;
    public static final int MTK_REMOVE_PURPLE_EDGE_ID = 27;
    public static final int MTK_SRGB_ID = 28;
    public static final int MTK_MONO_ID = 29;
    public static final int RANGE_EV_DUMP_ID = 30;

    /**
     * These strings are the exact, case-sensitive keys getModeId accepts, and a string is only
     * found if the static block below puts it into sModeMap.
     */
    public static final String PHOTO_VALUE = "photo";
    public static final String BEAUTY_VALUE = "beauty";
    public static final String MANUAL_VALUE = "manual";

    public static final String PANORAMA_VALUE = "panorama";
    public static final String NIGHT_VALUE = "night";
    public static final String VIDEO_VALUE = "video";
    public static final String PANORAMA_NIGHT_VALUE = "panorama_night";
    public static final String TIMELAPSE_VALUE = "timelapse";
    public static final String PORTRAIT_VALUE = "portrait";
    public static final String BOKEH_VALUE = "bokeh";
    public static final String HAL_BOKEH_VALUE = "halbokeh";
    public static final String SLOW_MOTION_VALUE = "slow_motion";
    public static final String MACRO_VALUE = "macro";
    public static final String REPROCESS_VALUE = "reprocess";
    public static final String TEST_VALUE = "test";
    public static final String REMOSAIC_VALUE = "remosaic";
    public static final String BEAUTY_VIDEO_VALUE = "beautyvideo";
    public static final String SAT_PHOTO_VALUE = "satphoto";
    public static final String RAWHDR_PHOTO_VALUE = "rawhdr";
    public static final String RAWHDR_FRONT_PHOTO_VALUE = "rawhdrfront";
    public static final String TURBO_NIGHT_PHOTO_VALUE = "turbonight";
    public static final String TURBO_NIGHT_FRONT_PHOTO_VALUE = "turbonightfront";
    public static final String MTK_SUPERNIGHT_VALUE = "mtksupernight";
    public static final String MTK_DARKVISION_VALUE = "mtkdarkvision";
    public static final String MTK_MOTION_VALUE = "mtkmotion";
    public static final String MTK_MFNR_VALUE = "mtkmfnr";
    public static final String MTK_SR_VALUE = "mtksr";
    public static final String MTK_REMOVE_PURPLE_EDGE_VALUE = "mtkremovepurpleegde";
    public static final String MTK_SRGB_VALUE = "mtksrgb";
    public static final String MTK_MONO_VALUE = "mtkmono";
    public static final String RANGE_EV_DUMP_VALUE = "rangeevdump";

    /**
     * The 18 and 24 are only initial capacity hints; both structures grow to hold the thirty pairs
     * added below. sModeMap is public, so other code can read it directly, and any change made to
     * it changes what getModeId returns.
     */
    private static final SparseArray<String> sModeArray = new SparseArray<>(18);
    public static final Map<String, Integer> sModeMap = new HashMap<>(24);

    static {
        // Pairs are appended out of id order (0, then 5, then 1). SparseArray.append takes its
        // fast path only when the key exceeds every existing key and otherwise inserts in sorted
        // position, so lookups stay correct. Each append must be paired with its matching put, or
        // one direction of the mapping loses that mode.
        sModeArray.append(PHOTO_ID, PHOTO_VALUE);
        sModeMap.put(PHOTO_VALUE, PHOTO_ID);
        sModeArray.append(VIDEO_ID, VIDEO_VALUE);
        sModeMap.put(VIDEO_VALUE, VIDEO_ID);
        sModeArray.append(BEAUTY_ID, BEAUTY_VALUE);
        sModeMap.put(BEAUTY_VALUE, BEAUTY_ID);
        sModeArray.append(MANUAL_ID, MANUAL_VALUE);
        sModeMap.put(MANUAL_VALUE, MANUAL_ID);
        sModeArray.append(PANORAMA_ID, PANORAMA_VALUE);
        sModeMap.put(PANORAMA_VALUE, PANORAMA_ID);
        sModeArray.append(PANORAMA_NIGHT_ID, PANORAMA_NIGHT_VALUE);
        sModeMap.put(PANORAMA_NIGHT_VALUE, PANORAMA_NIGHT_ID);
        sModeArray.append(NIGHT_ID, NIGHT_VALUE);
        sModeMap.put(NIGHT_VALUE, NIGHT_ID);
        sModeArray.append(TIMELAPSE_ID, TIMELAPSE_VALUE);
        sModeMap.put(TIMELAPSE_VALUE, TIMELAPSE_ID);
        sModeArray.append(PORTRAIT_ID, PORTRAIT_VALUE);
        sModeMap.put(PORTRAIT_VALUE, PORTRAIT_ID);
        sModeArray.append(BOKEH_ID, BOKEH_VALUE);
        sModeMap.put(BOKEH_VALUE, BOKEH_ID);
        sModeArray.append(SLOW_MOTION_ID, SLOW_MOTION_VALUE);
        sModeMap.put(SLOW_MOTION_VALUE, SLOW_MOTION_ID);
        sModeArray.append(MACRO_ID, MACRO_VALUE);
        sModeMap.put(MACRO_VALUE, MACRO_ID);
        sModeArray.append(REPROCESS_ID, REPROCESS_VALUE);
        sModeMap.put(REPROCESS_VALUE, REPROCESS_ID);
        sModeArray.append(TEST_ID, TEST_VALUE);
        sModeMap.put(TEST_VALUE, TEST_ID);
        sModeArray.append(REMOSAIC_ID, REMOSAIC_VALUE);
        sModeMap.put(REMOSAIC_VALUE, REMOSAIC_ID);
        sModeArray.append(BEAUTY_VIDEO_ID, BEAUTY_VIDEO_VALUE);
        sModeMap.put(BEAUTY_VIDEO_VALUE, BEAUTY_VIDEO_ID);
        sModeArray.append(SAT_PHOTO_ID, SAT_PHOTO_VALUE);
        sModeMap.put(SAT_PHOTO_VALUE, SAT_PHOTO_ID);
        sModeArray.append(MTK_SUPERNIGHT_ID, MTK_SUPERNIGHT_VALUE);
        sModeMap.put(MTK_SUPERNIGHT_VALUE, MTK_SUPERNIGHT_ID);
        sModeArray.append(MTK_DARKVISION_ID, MTK_DARKVISION_VALUE);
        sModeMap.put(MTK_DARKVISION_VALUE, MTK_DARKVISION_ID);
        sModeArray.append(MTK_MOTION_ID, MTK_MOTION_VALUE);
        sModeMap.put(MTK_MOTION_VALUE, MTK_MOTION_ID);
        sModeArray.append(MTK_MFNR_ID, MTK_MFNR_VALUE);
        sModeMap.put(MTK_MFNR_VALUE, MTK_MFNR_ID);
        sModeArray.append(MTK_REMOVE_PURPLE_EDGE_ID, MTK_REMOVE_PURPLE_EDGE_VALUE);
        sModeMap.put(MTK_REMOVE_PURPLE_EDGE_VALUE, MTK_REMOVE_PURPLE_EDGE_ID);
        sModeArray.append(MTK_SR_ID, MTK_SR_VALUE);
        sModeMap.put(MTK_SR_VALUE, MTK_SR_ID);
        sModeArray.append(RAWHDR_ID, RAWHDR_PHOTO_VALUE);
        sModeMap.put(RAWHDR_PHOTO_VALUE, RAWHDR_ID);
        sModeArray.append(RAWHDRFRONT_ID, RAWHDR_FRONT_PHOTO_VALUE);
        sModeMap.put(RAWHDR_FRONT_PHOTO_VALUE, RAWHDRFRONT_ID);
        sModeArray.append(TURBONIGHT_ID, TURBO_NIGHT_PHOTO_VALUE);
        sModeMap.put(TURBO_NIGHT_PHOTO_VALUE, TURBONIGHT_ID);
        sModeArray.append(TURBONIGHTNIGHT_ID, TURBO_NIGHT_FRONT_PHOTO_VALUE);
        sModeMap.put(TURBO_NIGHT_FRONT_PHOTO_VALUE, TURBONIGHTNIGHT_ID);
        sModeArray.append(MTK_SRGB_ID, MTK_SRGB_VALUE);
        sModeMap.put(MTK_SRGB_VALUE, MTK_SRGB_ID);
        sModeArray.append(MTK_MONO_ID, MTK_MONO_VALUE);
        sModeMap.put(MTK_MONO_VALUE, MTK_MONO_ID);
        sModeArray.append(RANGE_EV_DUMP_ID, RANGE_EV_DUMP_VALUE);
        sModeMap.put(RANGE_EV_DUMP_VALUE, RANGE_EV_DUMP_ID);
    }

    /**
     * Returns the number of registered pairs, 30. Because 8 is absent, the ids are not 0 to
     * count()-1: they run 0 to 30 with 8 skipped.
     */
    public static int count() {
        return sModeArray.size();
    }

    /**
     * SparseArray.get returns null for an id that was never registered, such as 8, rather than
     * throwing.
     */
    public static String getModeValue(int modeId) {
        return sModeArray.get(modeId);
    }

    /**
     * Unlike getModeValue, this throws for an unknown value. "halbokeh" (HAL_BOKEH_VALUE) is
     * declared above but never put into sModeMap, and null is not a key, so both end in a
     * RuntimeException.
     */
    public static int getModeId(String modeValue) {
        Integer id = sModeMap.get(modeValue);
        // The Integer is unboxed only after this null check, so a missing key leads to the
        // RuntimeException below and not a NullPointerException.
        if (id != null) {
            return id;
        }
        throw new RuntimeException(modeValue + " id not found");
    }
}
