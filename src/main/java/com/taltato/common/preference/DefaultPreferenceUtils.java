/*
 * Gives the app one shared SharedPreferences store, the private file named after the package plus
 * "_default". It holds flags for guides that have been shown, a camera id string, and typed int,
 * long, string and boolean values under caller-chosen keys. getInstance builds the single instance
 * through SingletonFactory from the application context, and every getter and setter then reads or
 * edits that one store. Writes go through apply(), which updates the in-memory values at once and
 * saves to disk in the background.
 */
package com.taltato.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltato.common.utils.SingletonFactory;

import java.util.concurrent.atomic.AtomicReference;

public class DefaultPreferenceUtils {

    public static final String KEY_SHORT_VIDEO = "short-video-guide";
    public static final String KEY_FB_SHORT_VIDEO = "fb-short-video-guide";
    public static final String KEY_MICRO_VIDEO = "motion-photo-guide";
    public static final String KEY_SWITCH_CAM = "switch-cam-guide";
    public static final String KEY_AUTO_ZOOM = "auto-zoom-guide";
    public static final String KEY_AI_BEAUTY = "ai-beauty-guide";
    public static final String KEY_PREVIEW_PROCESSING_ID = "preview_processing_id";
    public static final String KEY_COLOR_MODE = "color_mode_guide";
    public static final String KEY_CAMERA_ID_INFO = "camera_id_info";
    public static final String KEY_NEW_ZOOM = "new-zoom-guide";

    public static final String KEY_CLEAN_LENS_TIMESTAMP = "clean_lens_timestamp";
    public static final String KEY_CLEAN_LENS_COUNT = "clean_lens_count";
    public static final String RATER_DET_TIMESTAMP_KEY = "RaterDetTimestamp";
    public static final String RATER_DET_FRONT_TIMESTAMP_KEY = "RaterDetFrontTimestamp";

    private SharedPreferences mPreferences;

    /**
     * Holds the single instance once SingletonFactory has created it.
     */
    private static final AtomicReference<DefaultPreferenceUtils> sInstanceRef = new AtomicReference<>();

    /**
     * Passing the application context means the instance never keeps an Activity alive.
     */
    public static DefaultPreferenceUtils getInstance(Context context) {
        // Constructor arguments are passed as (type, value) pairs
        return SingletonFactory.get(sInstanceRef, DefaultPreferenceUtils.class,
                new Object[]{Context.class, context.getApplicationContext()});
    }

    private DefaultPreferenceUtils(Context context) {
        mPreferences = context.getSharedPreferences(
                context.getPackageName() + "_default", Context.MODE_PRIVATE);
    }

    /**
     * Same effect as setGuideHasShown(KEY_AUTO_ZOOM).
     */
    public void setShowedAutoZoomGuide(){
        mPreferences.edit().putBoolean(KEY_AUTO_ZOOM,true).apply();
    }

    /**
     * A guide key that was never stored reads as not shown.
     */
    public boolean hasGuideShowed(String key) {
        return mPreferences.getBoolean(key, false);
    }

    public void setGuideHasShown(String key) {
        mPreferences.edit().putBoolean(key, true).apply();
    }

    public void setCameraIdInfo(String cameraIdInfo) {
        mPreferences.edit().putString(KEY_CAMERA_ID_INFO, cameraIdInfo).apply();
    }

    public String getCameraIdInfo() {
        return mPreferences.getString(KEY_CAMERA_ID_INFO, null);
    }

    public void set(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    /**
     * Like the SharedPreferences getters they call, the typed get overloads throw
     * ClassCastException if the key holds a value of another type, so each key must be written and
     * read with the same type.
     */
    public int get(String key, int defaultValue){
        return mPreferences.getInt(key, defaultValue);
    }

    public long get(String key, long defaultValue){
        return mPreferences.getLong(key, defaultValue);
    }

    public void set(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public String get(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void set(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public void removeKey(String key) {
        mPreferences.edit().remove(key).apply();
    }

    /**
     * Returns the underlying store itself, so edits made through it land in the same file as this
     * class's setters.
     */
    public SharedPreferences getPreferences(){
        return mPreferences;
    }

    public boolean get(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }
}
