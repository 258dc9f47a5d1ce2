/*
 * Describes auto scene detection results. An enum maps numeric scene ids to names and to optional
 * icon and toast resources, converts a raw id to a known scene, and tells whether an id supports
 * color mode. Static helpers choose an icon or text resource by result index from one of two typed
 * arrays, selected by ProductConfig.isSPRD. isAvailable treats -1 as the no-result value.
 */
package com.taltato.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import com.taltato.common.R;

import java.util.Arrays;

public class AsdHelper {
    private static final String TAG = "AsdHelper";

    /**
     * Lists of preference keys tied to the night, text and video-night scenes, exposed as public
     * constants for callers.
     */
    public static final String[] SMB_MUTEX_IN_ASD_NIGHT = {"pref_live_photo_key"};
    public static final String[] SMB_MUTEX_IN_ASD_TEXT = {"pref_live_photo_key",
            "pref_camera_high_picture_size_key"};
    public static final String[] SMB_MUTEX_IN_ASD_VIDEO_NIGHT = {"pref_video_shdr_key", "pref_video_beauty_key",
            "pref_camera_flashmode_key", "pref_video_stabilization_key"};

    public enum AsdSceneType {
        /**
         * Each constant holds a scene id, a display name and drawable and string resource ids,
         * with -1 meaning none; only NIGHT and TEXT have an icon and a toast.
         */
        AUTO(0, "AUTO", -1, -1),

        PORTRAIT(2, "PORTRAIT", -1, -1),
        NIGHT(4, "NIGHT", R.drawable.ic_asd_result_night, R.string.toast_night_mode),
        SUNSET(8, "SUNSET", -1, -1),
        TEXT(12, "TEXT", R.drawable.ic_asd_result_text, R.string.toast_doc_mode),
        GOURMET(19, "GOURMET", -1, -1),
        INDOOR(22, "INDOOR", -1, -1),
        INDOOR_BACKLIGHT_WITH_PORTRAIT(23, "INDOOR_BACKLIGHT_WITH_PORTRAIT", -1, -1),
        INDOOR_BACKLIGHT_WITHOUT_PORTRAIT(24, "INDOOR_BACKLIGHT_WITHOUT_PORTRAIT", -1, -1),
        INDOOR_ALONGLIGHT_WITH_PORTRAIT(25, "INDOOR_ALONGLIGHT_WITH_PORTRAIT", -1, -1),
        INDOOR_ALONGLIGHT_WITHOUT_PORTRAIT(26, "INDOOR_ALONGLIGHT_WITHOUT_PORTRAIT", -1, -1),
        FLOWER(28, "FLOWER", -1, -1),
        GREENERY(29, "GREENERY", -1, -1),
        PET(30, "PET", -1, -1),

        SKY(94, "SKY", -1, -1),
        SKY_ALONGLIGHT_WITH_PORTRAIT(95, "SKY_ALONGLIGHT_WITH_PORTRAIT", -1, -1),
        SKY_ALONGLIGHT_WITHOUT_PORTRAIT(96, "SKY_ALONGLIGHT_WITHOUT_PORTRAIT", -1, -1),
        OUTDOOR_BACKLIGHT_WITH_PORTRAIT(97, "OUTDOOR_BACKLIGHT_WITH_PORTRAIT", -1, -1),
        OUTDOOR_BACKLIGHT_WITHOUT_PORTRAIT(98, "OUTDOOR_BACKLIGHT_WITHOUT_PORTRAIT", -1, -1);

        // This Type for colormode use
        private static int[] sColorModeSupportScene = {
                AUTO.getId(),
                PORTRAIT.getId(),
                NIGHT.getId(),
                SUNSET.getId(),
                GOURMET.getId(),
                INDOOR.getId(),
                INDOOR_BACKLIGHT_WITH_PORTRAIT.getId(),
                INDOOR_BACKLIGHT_WITHOUT_PORTRAIT.getId(),
                INDOOR_ALONGLIGHT_WITH_PORTRAIT.getId(),
                INDOOR_ALONGLIGHT_WITHOUT_PORTRAIT.getId(),
                FLOWER.getId(),
                GREENERY.getId(),
                PET.getId(),
                SKY.getId(),
                SKY_ALONGLIGHT_WITH_PORTRAIT.getId(),
                SKY_ALONGLIGHT_WITHOUT_PORTRAIT.getId(),
                OUTDOOR_BACKLIGHT_WITH_PORTRAIT.getId(),
                OUTDOOR_BACKLIGHT_WITHOUT_PORTRAIT.getId()
        };

        private final int sceneId;
        private final String typeName;
        private final int iconId;
        private final int toastId;

        AsdSceneType(int sceneId, String typeName, int iconId, int toastId) {
            this.sceneId = sceneId;
            this.typeName = typeName;
            this.iconId = iconId;
            this.toastId = toastId;
        }

        public int getId() {
            return sceneId;
        }

        public String getTypeName() {
            return typeName;
        }

        public Drawable getIcon(Resources res) {
            // Returns null for scenes without an icon, so callers must handle null; the null theme
            // loads the drawable without theme attributes.
            if (iconId == -1) return null;

            return ResourcesCompat.getDrawable(res, iconId, null);
        }

        public int getToastId() {
            return toastId;
        }

        /**
         * Recognises only PORTRAIT, NIGHT, SUNSET, TEXT, GOURMET, SKY, FLOWER, PET, INDOOR and
         * GREENERY. Every other id, including the backlight and along-light variants and unknown
         * values, returns AUTO; for example, 23 maps to AUTO, not INDOOR_BACKLIGHT_WITH_PORTRAIT.
         */
        public static AsdSceneType convertSceneType(int sceneId) {
            if (PORTRAIT.getId() == sceneId) {
                return PORTRAIT;
            } else if (NIGHT.getId() == sceneId) {
                return NIGHT;
            } else if (SUNSET.getId() == sceneId) {
                return SUNSET;
            } else if (TEXT.getId() == sceneId) {
                return TEXT;
            } else if (GOURMET.getId() == sceneId) {
                return GOURMET;
            } else if (SKY.getId() == sceneId) {
                return SKY;
            } else if (FLOWER.getId() == sceneId) {
                return FLOWER;
            } else if (PET.getId() == sceneId) {
                return PET;
            } else if (INDOOR.getId() == sceneId) {
                return INDOOR;
            } else if (SUNSET.getId() == sceneId) {
                return SUNSET;
            } else if (GREENERY.getId() == sceneId) {
                return GREENERY;
            } else {
                return AUTO;
            }
        }

        public static boolean isColorModeScene(int sceneId) {
            // Linear scan of the supported ids. TEXT (12) is the only constant not listed, so
            // isColorModeScene(12) is false, as is any id outside the enum, such as 5.
            return Arrays.stream(sColorModeSupportScene).anyMatch(s -> sceneId == s);
        }
    }

    public static int getAiSceneIconByIndex(Context context, int asdResult) {
        TypedArray typedArray;
        // The platform flag selects which icon array is read.
        if (ProductConfig.isSPRD) {
            typedArray = context.getResources().obtainTypedArray(R.array.camera_sprd_asd_icons);
        } else {
            typedArray = context.getResources().obtainTypedArray(R.array.camera_faceplus_asd_icons);
        }
        int iconId;
        // Only the upper bound is checked, so asdResult must be non-negative. An index past the
        // end falls back to entry 0; for example, 7 in a five-entry array returns entry 0's id,
        // and an entry that is not a resource yields 0.
        if (asdResult < typedArray.length()) {
            iconId = typedArray.getResourceId(asdResult, 0);
        } else {
            iconId = typedArray.getResourceId(0, 0);
        }
        // The TypedArray is recycled once the id is read and must not be used afterwards.
        typedArray.recycle();
        LogUtil.d(TAG, "getAiSceneIcon iconId :" + iconId);
        return iconId;
    }

    public static String getAiSceneTextByIndex(Context context, int asdResult) {
        TypedArray typedArray;
        if (ProductConfig.isSPRD) {
            typedArray = context.getResources().obtainTypedArray(R.array.camera_sprd_asd_text);
        } else {
            typedArray = context.getResources().obtainTypedArray(R.array.camera_faceplus_asd_text);
        }
        int textId;
        if (asdResult < typedArray.length()) {
            textId = typedArray.getResourceId(asdResult, 0);
        } else {
            textId = typedArray.getResourceId(0, 0);
        }
        typedArray.recycle();
        // If the chosen entry is not a resource, textId is 0 and getString throws
        // Resources.NotFoundException before anything is returned.
        LogUtil.d(TAG, "getAiSceneText" + " text = " + context.getString(textId));
        return context.getString(textId);
    }


    public static boolean isAvailable(int encodeResult) {
        // Only -1 marks an unavailable result; every other value, including other negatives,
        // counts as available.
        return encodeResult != -1;
    }
}
