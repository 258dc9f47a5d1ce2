/*
 * Forwards each SettingContextOutStatus callback to one replaceable listener, so settings code can
 * raise events before a listener exists. With no listener set, picture-size and video-quality
 * changes are kept in mRecorder. They are replayed by a later setListener call with onlyOnce true.
 * Every other callback is dropped. Preference and list-override changes are also moved onto a
 * weakly held Handler's thread when one was supplied. Recording and replay lock on the dispatcher
 * itself, so a recorded event cannot slip in while a replay is running.
 */
package com.taltato.common.setting;

import android.content.Intent;
import android.media.CamcorderProfile;
import android.os.Handler;
import android.util.Size;

import com.taltato.common.ModeChangeMessage;
import com.taltato.common.executor.ParamsCommand;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SettingContextOutStatusDispatcher implements SettingContextOutStatus {

    private static final String TAG = "SettingContextOutStatus";
    /**
     * Not volatile and read without the lock. A listener set on one thread may not be seen at once
     * by a callback running on another.
     */
    protected SettingContextOutStatus mListener;
    /**
     * This is only replaced when setListener gets a non-null handler. Passing null keeps the
     * previous handler rather than clearing it.
     */
    protected WeakReference<Handler> mHandlerRef;
    /**
     * Event names are the keys of mRecorder, so each event keeps only one pending entry.
     */
    private final static String EVENT_PICTURE_SIZE_CHANGED = "EVENT_PICTURE_SIZE_CHANGED";
    private final static String EVENT_VIDEO_QUALITY_CHANGED = "EVENT_VIDEO_QUALITY_CHANGED";
    /**
     * Created lazily under synchronized(this). It maps an event name to that event's arguments,
     * stored by string key.
     */
    protected volatile HashMap<String, HashMap<String, Object>> mRecorder;

    /**
     * Keeps any handler set by an earlier call, because the three-argument overload ignores a null
     * handler.
     */
    public void setListener(SettingContextOutStatus listener, boolean onlyOnce) {
        setListener(listener, onlyOnce, null);
    }

    /**
     * The listener is stored before the replay, so replayed events go straight to it. With
     * onlyOnce false, recorded events stay pending until a later call passes true.
     */
    public void setListener(SettingContextOutStatus listener, boolean onlyOnce, Handler handler) {
        mListener = listener;
        if (handler != null) {
            mHandlerRef = new WeakReference<>(handler);
        }
        if (onlyOnce) {
            dispatchRecorderEvent();
        }
    }

    /**
     * HashMap order is unspecified, so the picture-size and video-quality replays may arrive in
     * either order. Listener callbacks run while the dispatcher's lock is held.
     */
    private void dispatchRecorderEvent() {
        // Replays the events recorded while no listener was set.
        synchronized (this) {
            if (mRecorder != null) {
                for (Map.Entry<String, HashMap<String, Object>> eventEntry : mRecorder.entrySet()) {
                    String event = eventEntry.getKey();
                    switch (event) {
                        case EVENT_PICTURE_SIZE_CHANGED:
                            HashMap<String, Object> sizeMap = eventEntry.getValue();
                            // Reads the same keys onPictureSizeChanged wrote. The videoSize
                            // argument was stored under "preview_size".
                            onPictureSizeChanged((Size) sizeMap.get("picture_size"), (Size) sizeMap.get("preview_size"));
                            break;
                        case EVENT_VIDEO_QUALITY_CHANGED:
                            HashMap<String, Object> videoQualityMap = eventEntry.getValue();
                            onVideoQualityChanged((Size) videoQualityMap.get("picture_size"), (Size) videoQualityMap.get("preview_size"), (CamcorderProfile) videoQualityMap.get("profile"));
                            break;
                        default:
                            break;
                    }
                    LogUtil.d(TAG, "[dispatchRecorderEvent]" + ", event : " + event);
                }
                // Clearing after the replay means a later setListener(..., true) does not deliver
                // the same events again.
                mRecorder.clear();
            }
        }
    }

    @Override
    public void onLaunchInitDone() {
        if (mListener != null) {
            mListener.onLaunchInitDone();
        }
    }

    @Override
    public void onPictureSizeChanged(Size photoSize, Size videoSize) {
        // With no listener, only the latest call is kept. For example, 4000x3000 followed by
        // 1920x1080 before any listener is set replays only 1920x1080.
        if (mListener != null) {
            mListener.onPictureSizeChanged(photoSize, videoSize);
        } else {
            synchronized (this) {
                if (mRecorder == null) {
                    mRecorder = new HashMap<>();
                }
                HashMap<String, Object> sizeMap = new HashMap<>();
                sizeMap.put("picture_size", photoSize);
                sizeMap.put("preview_size", videoSize);
                mRecorder.put(EVENT_PICTURE_SIZE_CHANGED, sizeMap);
            }
        }
    }

    @Override
    public void onVideoQualityChanged(Size photoSize, Size videoSize, CamcorderProfile profile) {
        // Same recording as onPictureSizeChanged, plus the CamcorderProfile. Only the last call
        // made before a listener exists survives.
        if (mListener != null) {
            mListener.onVideoQualityChanged(photoSize, videoSize, profile);
        } else {
            synchronized (this) {
                if (mRecorder == null) {
                    mRecorder = new HashMap<>();
                }
                HashMap<String, Object> videoQualityMap = new HashMap<>();
                videoQualityMap.put("picture_size", photoSize);
                videoQualityMap.put("preview_size", videoSize);
                videoQualityMap.put("profile", profile);
                mRecorder.put(EVENT_VIDEO_QUALITY_CHANGED, videoQualityMap);
            }
        }
    }

    @Override
    public void onCameraModeTagChanged(ModeChangeMessage msg) {
        // Like most forwards below, this call is simply lost when no listener is set. Only the two
        // size events are recorded.
        if (mListener != null) {
            mListener.onCameraModeTagChanged(msg);
        }
    }


    @Override
    public void onCameraIdWillChange(int oldCameraId, int newCameraId, CameraModeTag newCameraModeTag) {
        if (mListener != null) {
            mListener.onCameraIdWillChange(oldCameraId, newCameraId, newCameraModeTag);
        }
    }

    @Override
    public void onCameraIdChanged(int oldCameraId, int newCameraId) {
        if (mListener != null) {
            mListener.onCameraIdChanged(oldCameraId, newCameraId);
        }
    }

    /**
     * If a handler was set but has since been garbage-collected, the change is skipped with a
     * warning rather than delivered on the calling thread.
     */
    @Override
    public void onPreferenceValueChanged(String key, String value) {
        if (mListener == null) {
            LogUtil.w(TAG, "onPreferenceValueChanged: mListener == null, skipped key=" + key);
            return;
        }
        // 若给定handler, 则都post到给定线程去执行;
        if (mHandlerRef != null) {
            Handler handler = getHandler();
            if (handler == null) {
                LogUtil.w(TAG, "onPreferenceValueChanged: handler == null, skipped key=" + key);
                return;
            }
            // When the caller is already on the handler's looper, the call runs at once. From any
            // other thread it is queued, and the caller returns before the listener sees the
            // change.
            if (!handler.getLooper().isCurrentThread()) {
                handler.post(() -> {
                    // mListener is read again when the posted task runs, so a listener replaced or
                    // cleared after posting decides what happens.
                    SettingContextOutStatus listener = mListener;
                    if (listener != null) {
                        listener.onPreferenceValueChanged(key, value);
                    }
                });
            } else {
                mListener.onPreferenceValueChanged(key, value);
            }
        } else {
            mListener.onPreferenceValueChanged(key, value);
        }
    }

    @Override
    public void onListPrefOverrideValueChanged(ListPreference pref, String value, boolean isNotify) {
        // Uses the same handler rules as onPreferenceValueChanged: skip if there is no listener or
        // the handler is gone, post from other threads, call directly on the handler's own thread.
        if (mListener == null) {
            LogUtil.w(TAG, "onPreferenceValueChanged: mListener == null, skipped pref=" + pref);
            return;
        }
        // 若给定handler, 则都post到给定线程去执行;
        if (mHandlerRef != null) {
            Handler handler = getHandler();
            if (handler == null) {
                LogUtil.w(TAG, "onPreferenceValueChanged: handler == null, skipped pref=" + pref);
                return;
            }
            if (!handler.getLooper().isCurrentThread()) {
                handler.post(() -> {
                    SettingContextOutStatus listener = mListener;
                    if (listener != null) {
                        listener.onListPrefOverrideValueChanged(pref, value, isNotify);
                    }
                });
            } else {
                mListener.onListPrefOverrideValueChanged(pref, value, isNotify);
            }
        } else {
            mListener.onListPrefOverrideValueChanged(pref, value, isNotify);
        }
    }



    @Override
    public void onRefreshUIForRestoreDefaults() {
        if (mListener != null) {
            mListener.onRefreshUIForRestoreDefaults();
        }
    }

    @Override
    public void onStorageDirAvailable() {
        if (mListener != null) {
            mListener.onStorageDirAvailable();
        }
    }

    @Override
    public void applyConfigToCaptureRequestSync(ParamsCommand configuration, boolean isParameterTable) {
        if (mListener != null) {
            mListener.applyConfigToCaptureRequestSync(configuration, isParameterTable);
        }
    }

    @Override
    public void applyConfigToCaptureRequestSyncForQc(ParamsCommand c, boolean isForThumbnail, String qcColorEffect) {
        if (mListener != null) {
            mListener.applyConfigToCaptureRequestSyncForQc(c, isForThumbnail, qcColorEffect);
        }
    }

    @Override
    public void updatePreview() {
        if (mListener != null) {
            mListener.updatePreview();
        }
    }

    @Override
    public void onFirstUpdatePreviewOnCameraOpened() {
        if (mListener != null) {
            mListener.onFirstUpdatePreviewOnCameraOpened();
        }
    }

    @Override
    public void onCameraPreviewUpdated() {
        if (mListener != null) {
            mListener.onCameraPreviewUpdated();
        }
    }

    /**
     * Returns false when no listener is set, so location is treated as not permitted.
     */
    @Override
    public boolean hasLocationPermission() {
        if (mListener != null) {
            return mListener.hasLocationPermission();
        } else {
            return false;
        }
    }

    @Override
    public void beforeCameraChange(int oldCameraId, int newCameraId) {
        if (mListener != null) {
            mListener.beforeCameraChange(oldCameraId, newCameraId);
        }
    }

    @Override
    public void afterCameraChanged(int oldCameraId, CameraModeTag oldTag, boolean result) {
        if (mListener != null) {
            mListener.afterCameraChanged(oldCameraId, oldTag, result);
        }
    }

    /**
     * Returns null both when no handler was ever set and when the weakly held handler has been
     * collected.
     */
    public Handler getHandler() {
        return mHandlerRef != null ? mHandlerRef.get() : null;
    }

    @Override
    public void onShutterSoundStateChanged() {
        if (mListener != null) {
            mListener.onShutterSoundStateChanged();
        }
    }

    /**
     * Overrides the interface's no-op default so that widget id changes also reach the listener.
     */
    @Override
    public void onWidgetIdChanged(Intent intent) {
        if (mListener != null) {
            mListener.onWidgetIdChanged(intent);
        }
    }
}
