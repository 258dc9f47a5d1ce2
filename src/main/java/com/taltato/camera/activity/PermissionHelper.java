/*
 * Stateless static helpers an activity can use to find and request missing runtime permissions and
 * the write-settings grant. checkBasePermissions returns the missing subset, which
 * requestPermissions passes to the system under a request code the caller chooses.
 * checkWriteSettings and requestWriteSettings do the same for the write-settings grant. Answers
 * return to the activity's own onRequestPermissionsResult and onActivityResult with the code that
 * was given.
 */
package com.taltato.camera.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;

public class PermissionHelper {
    private static final String TAG = "PermissionHelper";

    /**
     * Returns the permissions among the four below that are not granted, in list order; the list
     * is never null, and an empty list means all four are held.
     */
    public static ArrayList<String> checkBasePermissions(@NonNull Activity activity) {
        String[] PERMISSIONS = {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.RECORD_AUDIO};
        ArrayList<String> requestPermissions = new ArrayList<>();

        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(permission);
            }
        }

        if (requestPermissions.size() > 0) {
            LogUtil.v(TAG, "check base permissions: need request size = " + requestPermissions.size());
        }

        return requestPermissions;
    }

    /**
     * Copies the list into an array for the platform call; type becomes the request code seen in
     * the activity's onRequestPermissionsResult.
     */
    public static void requestPermissions(@NonNull Activity activity, @NonNull ArrayList<String> requestPermissions, int type) {
        String[] permissions = new String[requestPermissions.size()];
        requestPermissions.toArray(permissions);
        activity.requestPermissions(permissions, type);
    }

    public static boolean checkWriteSettings(Context context) {
        boolean writable = Settings.System.canWrite(context);
        LogUtil.v(TAG, "can write system settings: " + writable);
        return writable;
    }

    /**
     * Opens the system screen that controls write-settings for this package; type comes back as
     * requestCode in the activity's onActivityResult.
     */
    public static void requestWriteSettings(@NonNull Activity activity, int type) {
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, uri);
        activity.startActivityForResult(intent, type);
    }

}
