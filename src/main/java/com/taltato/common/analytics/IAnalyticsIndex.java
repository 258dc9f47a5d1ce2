/*
 * Declares analytics callbacks for resume and pause, and custom event logging by one
 * classify/value pair or a map.
 */
package com.taltato.common.analytics;

import android.content.Context;

import java.util.Map;

public interface IAnalyticsIndex {
    void onResume(Context context);

    void onPause(Context context);

    void logEventCustom(String eventId, String classify, String value);

    void logEventCustom(String eventId, Map<String, String> params);
}
