/*
 * Collects key/value pairs and serializes them into one delimited debug string. Values go into one
 * of two insertion-ordered maps: keys registered in VALUE_TYPE as List accumulate every value put,
 * and all other keys keep only the last value. build writes HEADER, then every single-valued
 * entry, then every non-empty list entry, then FOOTER, so single-valued keys always come before
 * list keys whatever order they were added in.
 */
package com.bravimex.utils.exif;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MakerNote {
    // ****************************Header*******************************
    public static final String HEADER = "NTDebugStart";

    // Exif maker note info
    public static final String RAWSR = "RAWSR:";
    public static final String RAWHDR = "RAWHDR:";
    public static final String FRT = "FRT";
    public static final String MOTION = "MOTION";
    public static final String LUX = "LUX";
    public static final String PROC = "PROC";
    public static final String MODE = "MODE";
    public static final String IR = "IR";
    public static final String DUAL_BOKEH = "DBK:";
    public static final String SINGLE_BOKEH = "SBK:";
    public static final String BEAUTY = "BU:";
    public static final String HDRD = "HDRD";
    public static final String FACE = "FR:";
    public static final String TURBONIGHT = "TURBONIGHT:";
    public static final String ADRC = "ADRC";
    public static final String ID = "ID";
    public static final String CCT = "CCT";
    public static final String SINGLEBOKEH = "SINGLEBOKEH:";
    public static final String AISCENE = "AISCENE";
    public static final String FOOTER = "NTDebugEnd";

    public static final String FORMAT_RAWSR = "[INSENSORZOOM:%d,ZOOM_RATIO:%.2f,HDR STATUS:%d]";
    public static final String FORMAT_RAWHDR = "[RAWHDR:LUX_INDEX:%.2f,TOUCHEV:%d,EVSHOT1:%d,EVSHOT2:%d]";
    public static final String FORMAT_MOTION = "[ENABLE:%d,SPEED:%.2f,LEVEL:%d]";
    public static final String FORMAT_NORMAL = "[MMF:ADRCGain:%.2f,Lcep:%s,Anchor:%s]";
    public static final String FORMAT_ST_RAWHDR = "[STRAWHDR:ADRCGain:%.2f,Lcep:%s,Anchor:%s]";
    public static final String FORMAT_TURBONIGHT_FRONT = "[TURBONIGHT:LUX_INDEX:%.2f,TOUCHEV:%d,EVSHOT1:%d,EVSHOT2:%d]";
    public static final String FORMAT_TURBONIGHT_BACK = "[TURBONIGHT:LUX_INDEX:%.2f,TOUCHEV:%d,EVSHOT1:%d,EVSHOT2:%d,EVSHOT3:%d,EVSHOT4:%d]";
    public static final String FORMAT_HDRD_EXP = "EXP:(OVER:%.2f,UNDER:%.2f)";
    public static final String FORMAT_HDRD_CONF = "CONF:(HDR:%.2f,LLHDR:%.2f)";
    public static final String FORMAT_SINGLE_BOKEH = "[SINGLE_BOKEH:LUX_INDEX:%.2f, LEVEL=%d]";

    /**
     * Static and mutable, shared by all instances; a key mapped to List.class is treated as
     * multi-valued by put.
     */
    public static final Map<String, Class<?>> VALUE_TYPE = new HashMap<>();

    /**
     * LinkedHashMap keeps insertion order, which is the order entries appear in build output;
     * re-putting an existing key overwrites its value but keeps its original position.
     */
    private final Map<String, String> mKeyValues = new LinkedHashMap<>();
    private final Map<String, List<String>> mKeyArrValues = new LinkedHashMap<>();

    static {
        VALUE_TYPE.put(PROC, List.class);
        VALUE_TYPE.put(HDRD, List.class);
        VALUE_TYPE.put(FACE, List.class);
    }

    /**
     * For a list key, duplicates are kept and appended in call order; for any other key, the new
     * value replaces the old one. Returns this so calls can be chained.
     */
    public MakerNote put(String key, String value) {
        if (VALUE_TYPE.get(key) == List.class) {
            mKeyArrValues.computeIfAbsent(key, k -> new ArrayList<>())
                    .add(value);
        } else {
            mKeyValues.put(key, value);
        }
        return this;
    }

    /**
     * Merges map by map, so for a list key present in both notes, the other note's list replaces
     * this one's rather than being appended to it.
     */
    public MakerNote put(MakerNote makerNote) {
        mKeyValues.putAll(makerNote.mKeyValues);
        mKeyArrValues.putAll(makerNote.mKeyArrValues);
        return this;
    }

    /**
     * Example: put(MODE,"1"), put(PROC,"a"), put(PROC,"b") builds
     * "NTDebugStart,MODE:1,PROC:[a,b]NTDebugEnd". A ':' is always added after the key, so a
     * constant that already ends in a colon doubles it: put(DUAL_BOKEH,"x") gives ",DBK::x".
     */
    public String build() {
        StringBuilder sb = new StringBuilder(HEADER);
        for (Map.Entry<String, String> entry : mKeyValues.entrySet()) {
            sb.append(",").append(entry.getKey()).append(':').append(entry.getValue());
        }
        for (Map.Entry<String, List<String>> entry : mKeyArrValues.entrySet()) {
            List<String> valueList = entry.getValue();
            int len = valueList.size();
            // A list key whose list is empty is left out entirely.
            if (len > 0) {
                sb.append(",").append(entry.getKey()).append(":[");
                for (int i = 0; i < len; i++) {
                    sb.append(valueList.get(i));
                    if (i < len - 1) {
                        sb.append(',');
                    }
                }
                sb.append(']');
            }
        }
        // FOOTER is appended directly after the last value, with no comma.
        return sb.append(FOOTER).toString();
    }

    @Override
    public String toString() {
        // Only the single-valued entries are shown; list entries are omitted.
        return "MakerNote{" +
                "mKeyValues=" + mKeyValues +
                '}';
    }
}
