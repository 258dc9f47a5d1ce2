/*
 * A CameraActivity variant that, while the inherited mSecureCamera flag is set, calls
 * StatusBarManager.disable(int) through reflection. It passes STATUS_BAR_DISABLE_RECENT after
 * creation and STATUS_NONE on destruction. The reflected method is looked up once and cached, and
 * when the lookup fails both calls only log. Before the parent's onCreate it may tag the intent
 * with a voice-assistant extra. On a new intent it re-runs the secure check and clears the
 * scheduler's secure items.
 */
package com.taltato.camera.activity;

import android.app.StatusBarManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.taltato.common.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SecureCameraActivity extends CameraActivity {
    private static final String TAG = "SecureCamera";
    private StatusBarManager mStatusBarManager;
    /**
     * Cached result of getDisableMethod; stays null until a lookup succeeds.
     */
    private Method mDisableMethod;
    public static final int STATUS_NONE = 0x0;
    public static final int STATUS_BAR_DISABLE_RECENT = 0x01000000;

    @Override
    public void onCreate(Bundle icicle) {
        Intent intent = getIntent();
        // Extras are dumped only when debug logging is enabled for this tag.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            LogUtil.d(TAG, "onCreate: dump extras=" + intent.getExtras());
        }

        // When the referrer name extra equals this fixed referrer, the voice-assistant extra is
        // added and setIntent is called before super.onCreate, so the extra is already on the
        // intent during the parent's onCreate.
        if ("android-app://com.google.android.googlequicksearchbox/https/www.google.com"
                .equals(intent.getStringExtra(Intent.EXTRA_REFERRER_NAME))) {
            intent.putExtra("com.taltato.camera.isvoiceassistant", true);
            setIntent(intent);
        }

        super.onCreate(icicle);
        if (mSecureCamera) {
            disableRecentBtn();
        }
    }

    private void disableRecentBtn() {
        // The service is fetched by its string name and passed to invoke as the target of the
        // call.
        StatusBarManager manager = (StatusBarManager) getSystemService("statusbar");
        Method disableRecent = getDisableMethod();
        LogUtil.d(TAG, "disableRecentBtn: " + disableRecent);
        if (disableRecent != null) {
            try {
                // Reflection failures during the call are logged and the activity carries on.
                disableRecent.invoke(manager, STATUS_BAR_DISABLE_RECENT);
            } catch (IllegalAccessException | InvocationTargetException e) {
                LogUtil.e(TAG, "onCreate: ", e);
            }
        }
    }

    /**
     * Looks up the public disable(int) once and caches it; on NoSuchMethodException the field
     * stays null, so the next call retries and callers skip invocation.
     */
    private Method getDisableMethod() {
        if (mDisableMethod == null) {
            try {
                Method method = StatusBarManager.class.getMethod("disable", int.class);
                method.setAccessible(true);
                LogUtil.i(TAG, "getDisableMethod: " + method);
                mDisableMethod = method;
            } catch (NoSuchMethodException e) {
                LogUtil.e(TAG, "getDisableMethod: ", e);
            }
        }
        return mDisableMethod;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The new intent can change the secure state, so it is checked again before secure items
        // are cleared; the null check covers a scheduler that does not exist yet.
        checkSecureCamera();

        if (mSecureCamera && mCameraScheduler != null) {
            mCameraScheduler.clearSecureItems();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the parent's teardown and only when the activity counts as secure at destroy
        // time.
        if (mSecureCamera) {
            enableRecentBtn();
        }
    }

    private void enableRecentBtn() {
        Method disableRecent = getDisableMethod();
        LogUtil.d(TAG, "enableRecentBtn: " + disableRecent);
        if (disableRecent != null) {
            StatusBarManager manager = (StatusBarManager) getSystemService("statusbar");
            try {
                // Passes STATUS_NONE (zero) in place of the recent flag passed in
                // disableRecentBtn.
                disableRecent.invoke(manager, STATUS_NONE);
            } catch (IllegalAccessException | InvocationTargetException e) {
                LogUtil.e(TAG, "onDestroy: ", e);
            }
        }
    }

}
