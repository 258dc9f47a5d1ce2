/*
 * Keeps WidgetLogUtils.DEBUG matched to the "nt_log_capture" system setting whenever the observed
 * content changes, and logs the new value.
 */
package com.taltato.cardservice.utils

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings

/**
 * Follows the Settings.System "nt_log_capture" switch: 1 turns the widget debug logs on.
 */
class DebugSwitchObserver(context: Context, handler: Handler) : ContentObserver(handler) {

    private val resolver = context.applicationContext.contentResolver

    override fun onChange(selfChange: Boolean) {
        // The setting is read again on each change, and a missing one counts as 0, so logging is
        // on only for exactly 1.
        WidgetLogUtils.DEBUG = Settings.System.getInt(resolver, "nt_log_capture", 0) == 1
        WidgetLogUtils.d("DebugSwitchObserver", "onChange : ${WidgetLogUtils.DEBUG}")
    }
}
