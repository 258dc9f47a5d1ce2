/*
 * Routes key/value status strings by category name. Listeners register under a category, and the
 * responder obtained for that category calls each of them synchronously on the caller's thread.
 * Both maps are concurrent and the listener lists copy on write, so registration may run while a
 * change is being delivered.
 */
package com.taltato.cameracore.context.module.feature;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes status values between features by category: a responder of a category reports a
 * key/value change to every listener registered for that category.
 */
public class StatusMonitor {

    public interface StatusChangeListener {
        void onStatusChanged(String key, String value);
    }

    public class StatusResponder {
        private final String mCategory;

        StatusResponder(String category) {
            mCategory = category;
        }

        public void statusChanged(String key, String value) {
            // Listeners are looked up at each change, so a listener registered after the responder
            // was taken still hears later changes.
            List<StatusChangeListener> listeners = mListeners.get(mCategory);
            if (listeners == null) {
                return;
            }
            for (StatusChangeListener listener : listeners) {
                listener.onStatusChanged(key, value);
            }
        }
    }

    private final Map<String, List<StatusChangeListener>> mListeners = new ConcurrentHashMap<>();
    private final Map<String, StatusResponder> mResponders = new ConcurrentHashMap<>();

    public void registerValueChangedListener(String category, StatusChangeListener listener) {
        if (category == null || listener == null) {
            return;
        }
        List<StatusChangeListener> listeners =
                mListeners.computeIfAbsent(category, c -> new CopyOnWriteArrayList<>());
        // Registering the same listener twice under one category keeps one entry, so it is called
        // once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public StatusResponder getStatusResponder(String category) {
        // Repeated calls with one category return the same responder; a null category makes
        // ConcurrentHashMap throw NullPointerException.
        return mResponders.computeIfAbsent(category, StatusResponder::new);
    }
}
