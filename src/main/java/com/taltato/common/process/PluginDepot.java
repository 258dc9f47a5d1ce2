/*
 * Defines plain mutable holders for image-processing plugin settings, plus string key constants
 * for those plugins. The holders are beauty levels, HDR tables and scene-detection values. Values
 * arrive as ParameterNode key/value pairs, grouped into HdrDenoiseParamTable rows. The rows sit in
 * a fixed-size array inside HdrParameterTable, which PluginEffectParameter bundles with scene and
 * beauty settings and defaults. Each holder's toString builds a one-line log string by nesting the
 * toString of its members.
 */
package com.taltato.common.process;

public final class PluginDepot {
    /**
     * Sets the length of HdrParameterTable's denoise array, so every table has 10 slots, all null
     * until assigned.
     */
    public static final int MAX_DENOISE_TABLE_NUM = 10;

    /**
     * Pairs a key with its value; the key is kept but never printed.
     */
    public static class ParameterNode {
        public String key;
        public String value;

        public ParameterNode(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            // Only the value is returned, so the containing tables' log strings show values
            // without keys; an unset node field prints as "null" through string concatenation.
            return value;
        }
    }

    /**
     * Plain int levels with no range check; all start at 0.
     */
    public static class BeautyShotParameter {
        public int deBlemish;
        public int dePouch;
        public int skinBrighten;
        public int skinSoften;
        public int lipBeauty;
        public int eyeEnlargement;
        public int noseHighlight;
        public int faceShrink;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(" [BeautyShotParameter]");
            builder.append(" -> {");
            builder.append("deBlemish=" + deBlemish + ", ");
            builder.append("dePouch=" + dePouch + ", ");
            builder.append("skinBrighten=" + skinBrighten + ", ");
            builder.append("skinSoften=" + skinSoften + ", ");
            builder.append("lipBeauty=" + lipBeauty + ", ");
            builder.append("eyeEnlargement=" + eyeEnlargement + ", ");
            builder.append("noseHighLight=" + noseHighlight + ", ");
            builder.append("faceShrink=" + faceShrink);
            builder.append("}");
            return builder.toString();
        }
    }

    /**
     * Every field is a ParameterNode, so the string form shows each value, or "null" for fields
     * never assigned.
     */
    public static class HdrDenoiseParamTable {
        public ParameterNode iso_start;
        public ParameterNode iso_end;
        public ParameterNode y_nr_level;
        public ParameterNode c_nr_level;
        public ParameterNode c_nr_times;
        public ParameterNode obc;
        public ParameterNode ghost_ratio_thres;
        public ParameterNode fusion_dark;
        public ParameterNode fusion_bright;
        public ParameterNode gain;
        public ParameterNode gamma;
        public ParameterNode contrast;
        public ParameterNode saturation;
        public ParameterNode sharpness;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(" [HdrDenoiseParamTable]");
            builder.append(" -> {");
            builder.append("iso_start:" + iso_start + ", ");
            builder.append("iso_end:" + iso_end + ", ");
            builder.append("y_nr_level:" + y_nr_level + ", ");
            builder.append("c_nr_level:" + c_nr_level + ", ");
            builder.append("c_nr_times:" + c_nr_times + ", ");
            builder.append("obc:" + obc + ", ");
            builder.append("ghost_ratio_thres:" + ghost_ratio_thres + ", ");
            builder.append("fusion_dark:" + fusion_dark + ", ");
            builder.append("fusion_bright:" + fusion_bright + ", ");
            builder.append("gain:" + gain + ", ");
            builder.append("gamma:" + gamma + ", ");
            builder.append("contrast:" + contrast + ", ");
            builder.append("saturation:" + saturation + ", ");
            builder.append("sharpness:" + sharpness);
            builder.append("} ");
            return builder.toString();
        }
    }

    public static class HdrParameterTable {
        public ParameterNode ev_min;
        public ParameterNode ev_max;
        /**
         * Allocated at construction with MAX_DENOISE_TABLE_NUM null entries; callers fill slots by
         * index.
         */
        public HdrDenoiseParamTable hdrDenoiseParamTable[] = new HdrDenoiseParamTable[MAX_DENOISE_TABLE_NUM];

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("[HdrParameterTable]");
            builder.append(" -> {");
            builder.append("ev_min:" + ev_min + ", ");
            builder.append("ev_max:" + ev_max);
            // The field is public and non-final, so it may have been replaced with null; this
            // check avoids a NullPointerException on length.
            if (hdrDenoiseParamTable != null) {
                builder.append(", hdrDenoiseParamTable.size:" + hdrDenoiseParamTable.length);
                // Walks the whole array, not just filled slots: with 3 tables assigned, the output
                // ends with 7 "hdrDenoiseParamTable[i] = null" entries.
                for (int i = 0; i < hdrDenoiseParamTable.length; i++) {
                    builder.append(", hdrDenoiseParamTable[" + i + "] = ");
                    builder.append(hdrDenoiseParamTable[i]);
                }
            }
            builder.append("} ");
            return builder.toString();
        }
    }

    public static class AsdParameter {
        public ParameterNode night_scene;
        public ParameterNode confidence;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("[AsdParameter]");
            builder.append(" -> {");
            builder.append("night_scene:" + night_scene + ", ");
            builder.append("confidence:" + confidence);
            builder.append("} ");
            return builder.toString();
        }
    }

    /**
     * Key names used to pass HDR detection inputs and outputs as strings; the constants are the
     * literal keys, spelled exactly as the receiving side must match them.
     */
    public static class MorphoHDRDetect {
        public static final String CAMERAID_KEY = "camera_id";
        public static final String HDR_CHECKER_LOW_EV = "hdr_checker_low_ev";
        public static final String HDR_CHECKER_NORMAL_EV = "hdr_checker_normal_ev";
        public static final String HDR_CHECKER_HIGHT_EV = "hdr_checker_hight_ev";
        public static final String HAVE_FACE_KEY = "hava_face";
        public static final String ISO_KEY = "iso";
        public static final String BV_KEY = "bv";
        public static final String EXPTIME_KEY = "exptime";
        public static final String CPU_NAME_KEY = "cpu_name";
        public static final String MIN_EV_KEY = "mix_ev";
        public static final String MAX_EV_KEY = "max_ev";
        public static final String HDR_TYPE_KEY = "hdr_type";
        /**
         * HDR type values are the strings "0" and "1", not ints, so comparisons must use equals.
         */
        public static final String HDR_TYPE_AUTO = "0";
        public static final String HDR_TYPE_ON = "1";
    }

    /**
     * Plugin name and key for the HDR capture step.
     */
    public static class MorphoHDRCapture {
        public static final String NAME = "hdr";
        public static final String ISO_KEY = "iso";
    }

    /**
     * Plugin name and keys for watermark placement, size, alpha and pixel data.
     */
    public static class WaterMark {
        public static final String NAME = "watermark";
        public static final String K_MARK_W = "mark_w";
        public static final String K_MARK_H = "mark_h";
        public static final String K_START_X = "start_x";
        public static final String K_START_Y = "start_y";
        public static final String K_MARK_ALPHA = "mark_alpha";
        public static final String K_MARK_YUV = "mark_yuv";
    }

    /**
     * The fields are package-private, so only classes in com.taltato.common.process can read or
     * set them directly.
     */
    public static class PluginEffectParameter {
        int cameraId;
        /**
         * The nested holders are created eagerly, so their fields can be set without null checks
         * on the holders themselves.
         */
        AsdParameter asdParameter = new AsdParameter();
        HdrParameterTable hdrParameterTable = new HdrParameterTable();
        BeautyShotParameter beautyParameter = new BeautyShotParameter();
        /**
         * These defaults take effect for every new instance until package code overwrites them.
         */
        int bv_threshold = 325;
        int singleCamBokeh = 0;
        int hdrThreshold = 85;
        /**
         * Each EV array has eight entries; the two night arrays start with -6 and -2 followed by
         * zeros, and darkVisionEVs is all zeros.
         */
        float[] superNightEVs = {-6, -2, 0, 0, 0, 0, 0, 0};
        float[] superPortraitNightEVs = {-6, -2, 0, 0, 0, 0, 0, 0};
        float[] darkVisionEVs = {0, 0, 0, 0, 0, 0, 0, 0};

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("[PluginEffectParameter]");
            builder.append(" -> {");
            builder.append("cameraId:" + cameraId + ", ");
            builder.append("asdParameter:" + asdParameter + ", ");
            // Only cameraId, the scene parameters and the HDR table are printed; beauty,
            // threshold, bokeh and EV array fields are left out of the log string.
            builder.append("hdrParameter:" + hdrParameterTable);
            builder.append("}");
            return builder.toString();
        }
    }
}
