/*
 * Groups the analytics vocabulary as literal string constants in three nested holders: Type holds
 * event names, Param holds parameter keys, and Values holds attribute values grouped by the event
 * or setting they describe. Type and Param, and several members of Values, have package access, so
 * only code in this package can read them, while the camera mode and shot labels in Values are
 * public. Nothing here is computed.
 */
package com.taltato.common.analytics;

public class Event {

    static class Type {
        static final String OPEN_CAMERA = "open_camera";
        static final String OPEN_GALLERY = "open_gallery";
        static final String OPEN_GOOGLE_LENS = "open_google_lens";
        static final String PICTURE_SHOT = "picture_shot";
        static final String VIDEO_SHOT = "video_shot";

        static final String SHARE_MEDIA = "share_media";

        static final String PICTURE_PORTRAIT_CONFIG = "picture_portrait_config";
        static final String PICTURE_FILTER_CONFIG = "picture_filter_config";
        static final String PICTURE_PRO_CONFIG = "picture_pro_config";
        static final String PICTURE_FACEU_CONFIG = "picture_faceU_config";
        static final String VIDEO_FACEU_CONFIG = "video_faceU_config";
        static final String VIDEO_SLOWMOTION_CONFIG = "video_slowmotion_config";
        static final String VIDEO_TIMELAPSE_CONFIG = "video_timelapse_config";

        /**
         * Type.MODEL_NAME and Param.MODEL_NAME hold the same string "model_name", so an event name
         * and a parameter key are equal here, and anything keyed by the string alone cannot tell
         * them apart.
         */
        static final String MODEL_NAME = "model_name";
    }

    static class Param {
        static final String OPEN_CAMERA_SOURCE = "source";
        static final String MODEL_NAME = "model_name";
        static final String FILTER_NAME = "filter_name";
    }

    /**
     * Although Values is public, its launch-source and filter constants have package access. The
     * strings are readable labels with spaces and capitals, for example "Normal video", not the
     * snake_case used by the Type names.
     */
    public static class Values {

        /**
         *  事件属性
         */
        // open_camera
        static final String SOURCE_LAUNCH_SECURE_MODE = "Lockscreen";
        static final String SOURCE_LAUNCH_SUGAR_KEY = "Sugar Key";
        static final String SOURCE_LAUNCH_SHORT_CUT = "Shortcut";
        static final String SOURCE_LAUNCH_APP_ICON = "App Icon";
        static final String SOURCE_LAUNCH_THIRD_APP = "Third App";

        public static final String CAMERA_MODE_PHOTO = "Normal";
        public static final String CAMERA_MODE_PORTRAIT = "Portrait";
        public static final String CAMERA_MODE_NORMAL_VIDEO = "Normal video";
        public static final String CAMERA_MODE_SHORT_VIDEO = "Short video";
        public static final String CAMERA_MODE_SLOW_MOTION = "Slow Motion";
        public static final String CAMERA_MODE_SUPER_MACRO = "Super Macro";
        public static final String CAMERA_MODE_NIGHT = "Night";
        public static final String CAMERA_MODE_PANORAMA = "Panorama";
        public static final String CAMERA_MODE_BOKEH = "Bokeh";
        public static final String CAMERA_MODE_PROFESSIONAL = "Professional";
        public static final String CAMERA_MODE_FACE_BEAUTY = "Face Beauty";
        public static final String CAMERA_MODE_FILTERS = "Filters";
        public static final String CAMERA_MODE_TIME_LAPSE = "Time Lapse";
        public static final String CAMERA_MODE_BURST = "Burst";

        /**
         * The three shot labels name what triggered a capture: a touch, a smile or a key.
         */
        public static final String SHOT_TOUCH = "Touch Shot";
        public static final String SHOT_SMILE = "Smile Shot";
        public static final String SHOT_KEY = "Key Shot";

        /**
         * FILTER_NONE is the explicit label "None" rather than an empty string, so "no filter" is
         * sent as a named value.
         */
        static final String FILTER_NONE = "None";
        static final String FILTER_GREY = "Grey";
        static final String FILTER_CROSS_PROCESS = "Cross Process";
        static final String FILTER_FOCUS = "Focus";
        static final String FILTER_VIGNETTING = "Vignetting";
        static final String FILTER_TEMPERATURE = "Temperature";
        static final String FILTER_DOCUMENTARY = "Documentary";
        static final String FILTER_TINT = "Tint";
        static final String FILTER_SEPIA = "Sepia";
    }


}
