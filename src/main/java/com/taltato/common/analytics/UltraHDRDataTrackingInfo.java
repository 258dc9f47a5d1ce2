/*
 * Stores whether Ultra HDR was on for a capture, together with a numeric timestamp and a zoned
 * date-time string, and formats them as key:value pairs separated by ';'.
 */
package com.taltato.common.analytics;

import com.taltato.common.utils.LogUtil;

public class UltraHDRDataTrackingInfo {

    private boolean mOpenUltraHDR = false;
    private long mTimeStamp;
    private String mZonedDateTime;

    public boolean isOpenUltraHDR() {
        return mOpenUltraHDR;
    }

    public void setmOpenUltraHDR(boolean computationEnabled) {
        this.mOpenUltraHDR = computationEnabled;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setmTimeStamp(long timestamp) {
        this.mTimeStamp = timestamp;
    }

    public String getZonedDateTime() {
        return mZonedDateTime;
    }

    public void setZonedDateTime(String zonedDateTime) {
        this.mZonedDateTime = zonedDateTime;
    }

    @Override
    public String toString() {
        // Each call also writes the formatted string to the info log, so any toString call,
        // including an implicit one in string concatenation, leaves a log line; an unset date
        // prints as "null".
        String result = "mOpenUltraHDR:" + this.mOpenUltraHDR + ";"
                + "mTimeStamp:" + mTimeStamp + ";"
                + "mZonedDateTime:" + mZonedDateTime;
        LogUtil.i("UltraHDRDataTrackingInfo", "result = " + result);
        return result;
    }
}
