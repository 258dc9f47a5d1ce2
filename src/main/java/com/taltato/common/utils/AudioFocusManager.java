/*
 * Requests and releases transient exclusive focus for media audio. The AudioManager and the last
 * request are kept in static fields, so releaseAudioFocus can abandon the same request.
 * setAudioZoom uses the stored manager, so it only has an effect after getAudioFocus has obtained
 * the service and before releaseAudioFocus.
 */
package com.taltato.common.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

public class AudioFocusManager {

    private static final String TAG = "AudioFocusManager";

    private static AudioManager mAudioManager;
    private static AudioFocusRequest mFocusRequest;

    /**
     * A fallback listener is needed because AudioFocusRequest.Builder.build requires a listener
     * when delayed focus gain is accepted.
     */
    private static final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChanged) {
        }
    };

    public static boolean getAudioFocus(Context context, AudioManager.OnAudioFocusChangeListener listener,
                                        Handler handler) {
        // Each call overwrites the stored manager and request, so releaseAudioFocus abandons only
        // the latest request.
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager == null) {
            return false;
        }

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();
        // Because delayed gain is accepted, the system may answer AUDIOFOCUS_REQUEST_DELAYED; this
        // method reports that as false, although focus can still arrive later through the
        // listener.
        mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                // A caller without a listener (beauty video) gets the idle one, delivered on the main looper.
                .setOnAudioFocusChangeListener(listener != null ? listener : mAudioFocusListener,
                        handler != null ? handler : new Handler(Looper.getMainLooper()))
                .build();
        int result = mAudioManager.requestAudioFocus(mFocusRequest);
        LogUtil.i(TAG, "getAudioFocus: " + result);
        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    public static void releaseAudioFocus() {
        // Both fields are cleared together, so further calls do nothing until focus is requested
        // again.
        if (mAudioManager != null && mFocusRequest != null) {
            mAudioManager.abandonAudioFocusRequest(mFocusRequest);
            mFocusRequest = null;
            mAudioManager = null;
        }
    }

    public static void setAudioZoom(float zoom, boolean isFrontCamera) {
        if (mAudioManager != null) {
            // For example, a zoom of 2.0 on the front camera gives "zoomfactor=2.0;angle=180".
            String parameters = "zoomfactor=" + zoom + ";angle=" + (isFrontCamera ? 180 : 0);
            mAudioManager.setParameters(parameters);
        }
    }
}
