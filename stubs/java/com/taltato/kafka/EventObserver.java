/*
 * Stand-in for the vendor event bus client (com.taltato.kafka, part of the device's framework SDK, not
 * served by any registry). The host has no event bus: an event's current value is the Settings.Global
 * entry named after the event, and a change of that entry is delivered to the callback on the handler.
 */
package com.taltato.kafka;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

public class EventObserver {

    public interface EventCallback {
        void updateEvent(String value);
    }

    private final ContentResolver mResolver;
    private final Handler mHandler;
    private final String mEvent;
    private ContentObserver mObserver;

    public EventObserver(Context context, Handler handler, String event) {
        mResolver = context.getContentResolver();
        mHandler = handler;
        mEvent = event;
    }

    /** Delivers each new value of the event; notifyForDescendants as for a ContentObserver. */
    public synchronized void register(EventCallback callback, boolean notifyForDescendants) {
        unregister();
        Uri uri = Settings.Global.getUriFor(mEvent);
        mObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                callback.updateEvent(Settings.Global.getString(mResolver, mEvent));
            }
        };
        mResolver.registerContentObserver(uri, notifyForDescendants, mObserver);
    }

    public synchronized void unregister() {
        if (mObserver != null) {
            mResolver.unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }
}
