/*
 * Maps a beauty level of 0, 1 or 2 to its icon and hint string, and converts between those levels
 * and the strengths 0, 40 and 100.
 */
package com.taltato.common.utils;

import com.taltato.common.R;

public class BeautyUtil {

    public static int getBeautyRes(int facebeauty) {
        int beautyRes;
        switch (facebeauty) {
            case 1: {
                beautyRes = R.drawable.ic_bokeh_beauty_selected;
                break;
            }
            case 2: {
                beautyRes = R.drawable.ic_bokeh_beauty_strong_selected;
                break;
            }
            // default shares case 0, so any unknown level such as 3 falls back to the plain
            // ic_bokeh_beauty icon.
            default:
            case 0: {
                beautyRes = R.drawable.ic_bokeh_beauty;
                break;
            }
        }
        return beautyRes;
    }

    public static int getBeautyTypeHintRes(int facebeauty) {
        int res;
        switch (facebeauty) {
            case 1: {
                res = R.string.beauty_type_middle;
                break;
            }
            case 2: {
                res = R.string.beauty_type_high;
                break;
            }
            // Unknown levels fall back to the off hint, as with the icon.
            default:
            case 0: {
                res = R.string.beauty_type_off;
                break;
            }
        }
        return res;
    }

    /**
     * Only the exact strengths 40 and 100 map to levels 1 and 2; any other value, such as 50,
     * gives 0.
     */
    public static int getBeautyType(int beautyValue) {
        int type = 0;
        switch (beautyValue) {
            case 40:
                type = 1;
                break;
            case 100:
                type = 2;
                break;
        }
        return type;
    }

    /**
     * The inverse of getBeautyType for levels 1 and 2, while other levels give 0; a round trip
     * from strength 50 therefore returns 0, not 50.
     */
    public static int getBeautyTypeValue(int beautyType) {
        int value = 0;
        switch (beautyType) {
            case 1:
                value = 40;
                break;
            case 2:
                value = 100;
                break;
        }
        return value;
    }

}
