/*
 * Shared constants only: request codes for activity-result and permission callbacks, plus intent
 * action strings, extra keys and package names used when building or inspecting intents. No state
 * or logic lives here, so changing a value changes it for every component that matches against it.
 */
package com.taltato.common.utils;

public class IntentUtils {
    /**
     * The seven codes step by 100 from 101 to 701 and are all distinct. A single callback can
     * therefore switch on them without collisions, and any new code must avoid these values.
     */
    public static final int PERMISSION_TYPE_GPS = 101;
    public static final int REQUESTCODE_ENABLE_GPS = 201;
    public static final int REQUESTCODE_SAVE_REFOCUS = 301;
    public static final int REQUESTCODE_SDCARD_CHECK = 401;
    public static final int REQUESTCODE_IMAGE_PICK = 501;
    public static final int REQUEST_CODE_LAUNCH_GALLERY = 601;
    public static final int REQUEST_CODE_GOOGLE_LENS = 701;
    private static final String ACTION_GALLERY_IMAGE_CAPTURE = "com.android.camera.PhotoCamera";
    public static final String ACTION_GALLERY_VIDEO_CAPTURE = "com.android.camera.VideoCamera";
    public static final String ACTION_WIDGET_CAMERA = "com.taltato.camera.WIDGET_CAMERA";
    public static final String IS_GOOGLE_ASSISTANT_VOICE_INTENT = "com.taltato.camera.isvoiceassistant";
    public static final String IS_GOOGLE_LOCATION_INTENT = "com.taltato.camera.isGoogleLocation";
    /**
     * Each secure-mode key comes in a pair, one per gallery package named below. Code that handles
     * both galleries has to look up both keys.
     */
    public static final String EXTRA_SECURE_MODE_MEDIA_STORE_IDS = "com.google.android.apps.photos.api.secure_mode_ids";
    public static final String EXTRA_SECURE_MODE_MEDIA_STORE_IDS_NT_GALLERY = "com.taltato.gallery.api.secure_mode_ids";
    public static final String EXTRA_IS_SECURE_MODE = "com.google.android.apps.photos.api.secure_mode";
    public static final String EXTRA_IS_SECURE_MODE_NT_GALLERY = "com.taltato.gallery.api.secure_mode";
    /**
     * Holds the same string as EXTRA_IS_SECURE_MODE, so reading or writing either name touches the
     * same extra.
     */
    public static final String EXTRA_GOOGLE_PHOTOS_IS_SECURE_MODE = "com.google.android.apps.photos.api.secure_mode";
    public static final String GOOGLE_PHOTOS_GO_PACKAGES_NAME = "com.google.android.apps.photosgo";
    public static final String GOOGLE_PHOTOS_PACKAGES_NAME = "com.google.android.apps.photos";
    public static final String NOTHING_GALLERY_PACKAGES_NAME = "com.taltato.gallery";
    public static final String REF_VALUE = "android-app://com.google.android.googlequicksearchbox/https/www.google.com";
    public static final String GOOGle_EXTRA_REFERRER_NAME = "android.intent.extra.REFERRER_NAME";

    public static final String EXTRA_QUICK_CAPTURE = "android.intent.extra.quickCapture";

    /**
     * This key uses a different prefix from the four assistant keys after it, so it cannot be
     * built from them by swapping the suffix.
     */
    public static final String GOOGLE_EXTRA_TEMP_KEY_MODE ="com.google.aic_artistic_blurssistant.extra.CAMERA_MODE_TEMP";
    public static final String GOOGLE_EXTRA_KEY_MODE ="com.google.assistant.extra.CAMERA_MODE";
    public static final String GOOGLE_EXTRA_KEY_FRONT ="com.google.assistant.extra.USE_FRONT_CAMERA";
    public static final String GOOGLE_EXTRA_KEY_OPEN_ONLY ="com.google.assistant.extra.CAMERA_OPEN_ONLY";
    public static final String GOOGLE_EXTRA_KEY_TIMER ="com.google.assistant.extra.TIMER_DURATION_SECONDS";
}
