/*
 * Gates entry to CameraActivity behind runtime permissions and the system write-settings grant,
 * then forwards the launching intent. onCreate requests any of four missing permissions. Only when
 * all of them are held does it check the write-settings grant. Either check clears mPermissioned
 * and leaves the activity waiting for a callback. Permission answers arrive in
 * onRequestPermissionsResult. The settings screen's answer arrives in onActivityResult, which
 * recreates the activity so every check runs again. A result coming back from the camera launch is
 * handed on to this activity's caller.
 */
package com.taltato.camera.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity {
    private final String TAG = "PermissionActivity";

    /**
     * Request code for the runtime permission dialog (100); onRequestPermissionsResult only
     * handles answers that carry it.
     */
    private static final int PERMISSION_TYPE_BASIC = 0x64;
    /**
     * Request code for the write-settings screen (200); any other code reaching onActivityResult
     * is treated as the result of the camera launch.
     */
    private static final int REQUESTCODE_WRITE_SETTINGS = 0xc8;
    /**
     * Starts true and is only ever cleared, by checkPermissions or checkWriteSettings; recreate()
     * builds a new instance, so the flag is true again and the checks start from scratch.
     */
    private boolean mPermissioned = true;

    @Override
    protected void onCreate(Bundle bundle) {
        LogUtil.v(TAG, "onCreate");
        super.onCreate(bundle);


        checkPermissions(PERMISSION_TYPE_BASIC);

        // The write-settings check runs only when every runtime permission is already held, so at
        // most one system request is pending at a time.
        if (mPermissioned) {
            checkWriteSettings();
        }

        if (mPermissioned) {
            // Redirects the activity's own intent to CameraActivity while keeping its action, data
            // and extras, so later getIntent() calls return the redirected intent.
            Intent intent = getIntent().setClass(this, CameraActivity.class);
            overridePendingTransition(0, 0);
            intent.addFlags(65536);
            // isThirdpartyCalled always returns false, so finish() is always called here before
            // the camera is started.
            if (!isThirdpartyCalled()) {
                finish();
            }
            overridePendingTransition(0, 0);
            // With the tested flag bit set, the camera is started directly and this activity
            // finishes; otherwise it is started for a result with request code MODE_PRIVATE (0),
            // which onActivityResult passes on to the caller.
            if ((intent.getFlags() & 33554432) == 33554432) {
                startActivity(intent);
                finish();
            } else {
                startActivityForResult(intent, MODE_PRIVATE);
            }
        }

    }

    private boolean isThirdpartyCalled() {
        String action = getIntent().getAction();
        // The capture actions are checked but not treated as third-party calls.
        boolean isCaptureAction = MediaStore.ACTION_IMAGE_CAPTURE.equals(action) ||
                MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action);
        // Returns false for every action, whatever isCaptureAction holds.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any code other than 200 is the camera launch's result, copied to this activity's caller;
        // when the launch path has already called finish(), only the result is set.
        if (requestCode != REQUESTCODE_WRITE_SETTINGS) {
            setResult(resultCode, data);
            if (isFinishing()) {
                return;
            }
            finish();
            return;
        }

        // Back from the settings screen: without the grant the activity closes; with it,
        // recreate() runs onCreate again so the permission checks repeat before the camera
        // launches.
        if (!Settings.System.canWrite(this)) {
            finish();
        } else {
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.v(TAG, "onDestroy");
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 100 is handled here; other codes go to the default handling.
        if (requestCode != PERMISSION_TYPE_BASIC) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // If any permission is rejected, the application finishs.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                finish();
                return;
            }
        }
        // Uses getIntent() as it stands, because onCreate only redirected it to CameraActivity
        // when no permission was missing; an empty grantResults array also reaches this point,
        // since the loop above finds nothing to reject.
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(65536);
        if (!isThirdpartyCalled()) {
            finish();
        }
        overridePendingTransition(0, 0);
        if ((intent.getFlags() & 33554432) == 33554432) {
            startActivity(intent);
            finish();
        } else {
            startActivityForResult(intent, MODE_PRIVATE);
        }
    }

    /**
     * Collects which of the four permissions are not yet granted, clears mPermissioned if any are
     * missing, and requests just those with type as the request code; only PERMISSION_TYPE_BASIC
     * is handled, and the return value is always false.
     */
    private boolean checkPermissions(int type) {
        // Take out permissions that are not granted at this time request
        if (type == PERMISSION_TYPE_BASIC) {
            // Basic request permission
            String[] PERMISSIONS = {Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
            List<String> requestPermissionsTemp = new ArrayList<>();

            for (int i = 0; i < PERMISSIONS.length; i++) {
                if (checkSelfPermission(PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissioned = false;
                    requestPermissionsTemp.add(PERMISSIONS[i]);
                }
            }

            String[] requestPermissions = new String[requestPermissionsTemp
                    .size()];
            requestPermissionsTemp.toArray(requestPermissions);//Turn to Array
            if (!mPermissioned) {
                requestPermissions(requestPermissions, type);
            }
        }
        return false;
    }

    /**
     * Opens the system write-settings screen for this package only when the grant is missing; the
     * answer comes back in onActivityResult with code 200.
     */
    private void checkWriteSettings() {
        if (!Settings.System.canWrite(this)) {
            Uri uri = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS, uri);
            mPermissioned = false;
            startActivityForResult(intent, REQUESTCODE_WRITE_SETTINGS);

        }
    }

}
