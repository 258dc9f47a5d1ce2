/*
 * Bundles two confidence values, two exposure percentages and an int mode into one object that
 * prints them as a single log line.
 */
package com.taltato.common;

import java.util.Locale;

public class HdrDetectDebugResult {
    /**
     * Index 0 holds hdrConf and index 1 llHdrConf; expPercent likewise holds overExp and then
     * underExp.
     */
    float[] confVal = new float[2];
    float[] expPercent = new float[2];

    int result = 0;

    public HdrDetectDebugResult(float hdrConf, float llHdrConf, float overExp, float underExp, int result) {
        confVal[0] = hdrConf;
        confVal[1] = llHdrConf;

        expPercent[0] = overExp;
        expPercent[1] = underExp;

        this.result = result;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the decimal separator a point; the floats are rounded to two places
        // and the mode prints as an integer.
        return String.format(Locale.ENGLISH, "hdr=%.2f,llhdr=%.2f,overExp=%.2f,underExp=%.2f,mode=%d",
                confVal[0], confVal[1],
                expPercent[0], expPercent[1],
                result
        );
    }
}
