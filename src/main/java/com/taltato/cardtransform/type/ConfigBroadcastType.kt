package com.taltato.cardtransform.type

import android.content.Intent

/**
 * System broadcasts that the host forwards to a card ("broadcast_event"); NONE for any other event.
 */
enum class ConfigBroadcastType(val event: String) {
    NONE(""),
    TIME_TICK(Intent.ACTION_TIME_TICK),
    TIME_CHANGED(Intent.ACTION_TIME_CHANGED),
    TIMEZONE_CHANGED(Intent.ACTION_TIMEZONE_CHANGED),
    LOCALE_CHANGED(Intent.ACTION_LOCALE_CHANGED);

    companion object {
        fun findByEvent(event: String?): ConfigBroadcastType {
            return values().firstOrNull { it != NONE && it.event == event } ?: NONE
        }
    }
}
