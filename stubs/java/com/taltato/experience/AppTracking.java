package com.taltato.experience;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the system's usage-tracking service (an OEM analytics client no registry serves).
 * It sends nothing anywhere: it keeps each event it is given, with its domain, so they can be
 * read back.
 */
public final class AppTracking {
    private static AppTracking sInstance;

    private final List<Pair<String, Bundle>> mEvents = new ArrayList<>();

    private AppTracking() {
    }

    public static synchronized AppTracking getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppTracking();
        }
        return sInstance;
    }

    public void logProductEvent(String domain, Bundle event) {
        synchronized (mEvents) {
            mEvents.add(new Pair<>(domain, new Bundle(event)));
        }
    }

    /** The events logged so far, oldest first, as (domain, event) pairs. */
    public List<Pair<String, Bundle>> getEvents() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }
}
