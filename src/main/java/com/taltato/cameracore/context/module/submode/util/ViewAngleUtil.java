/*
 * Works out the camera's horizontal and vertical view angles once and caches them in public static
 * fields. init() first tries saved preferences. If either saved angle is missing or zero, it opens
 * camera 0 through the legacy Camera API, reads both angles, releases the camera and saves them.
 * Readers of mViewAngleH and mViewAngleV see 0 until init() has run and found a value.
 */
package com.taltato.cameracore.context.module.submode.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import com.taltato.common.utils.LogUtil;

public class ViewAngleUtil {
    private static final String TAG = "ViewAngleUtil";
    private static final String PREF_KEY = "PanoramaSetting";
    private static final String PREF_KEY_VIEW_ANGLE_H = "VIEW_ANGLE_H";
    private static final String PREF_KEY_VIEW_ANGLE_V = "VIEW_ANGLE_V";

    /**照相机摄像头Id，为0表示后置摄像头，为1表示前置摄像头 */
    private static final String PREF_KEY_VIEW_ANGLE_CAMERA_ID = "VIEW_ANGLE_CAMERA_ID";
    /**
     * 0 doubles as "unknown", both before init() and after a failed lookup.
     */
    public static float mViewAngleH = 0.f;
    public static float mViewAngleV = 0.f;

    private static boolean readViewAngleFromPref(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_KEY, 0);
        mViewAngleH = sharedPref.getFloat(PREF_KEY_VIEW_ANGLE_H, 0.0f);
        mViewAngleV = sharedPref.getFloat(PREF_KEY_VIEW_ANGLE_V, 0.0f);
        // A zero in either angle counts as missing, so a stored zero makes init() query the camera
        // again.
        return (mViewAngleH != 0.0f && mViewAngleV !=0.0f);
    }

    private static void writeViewAngle(Context context, float viewAngleH, float viewAngleV) {
        // The static fields change at once, while apply() below writes the preferences in the
        // background.
        mViewAngleH = viewAngleH;
        mViewAngleV = viewAngleV;
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_KEY, 0);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putFloat(PREF_KEY_VIEW_ANGLE_H, viewAngleH);
        edit.putFloat(PREF_KEY_VIEW_ANGLE_V, viewAngleV);
        edit.apply();
    }

    public static void init(Context context) {
        boolean okFromPref = readViewAngleFromPref(context);
        if(!okFromPref) {
            readViewAngleFromCameraApi1(context);
        }
    }

    private static void readViewAngleFromCameraApi1(Context context) {
        LogUtil.d(TAG, "openCamera start");
        boolean getViewAngleOk = false;
        Camera cam = null;
        float cameraAngleH = 0.0f;
        float cameraAngleV = 0.0f;
        try {
            // Can throw if the camera is busy or not allowed; the catch below absorbs that and
            // leaves the flag false.
            cam = Camera.open(0);
            Camera.Parameters parameters = cam.getParameters();
            cameraAngleH = parameters.getHorizontalViewAngle();
            cameraAngleV = parameters.getVerticalViewAngle();
            // Set only after both angles have been read, so a failure partway through saves
            // nothing.
            getViewAngleOk = true;
        } catch (Exception ioe) {
            ioe.printStackTrace();
        } finally {
            // The release runs in finally, so the camera is freed on the success path and the
            // failure path alike.
            if (cam != null) {
                cam.release();
            }
        }

        // On failure nothing is saved, so the fields keep what the preferences read gave and the
        // next init() tries the camera again.
        if (getViewAngleOk) {
            writeViewAngle(context, cameraAngleH, cameraAngleV);
        }

        LogUtil.d(TAG, "openCamera end");
    }
}
