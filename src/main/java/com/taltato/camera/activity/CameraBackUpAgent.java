/*
 * Backup agent whose key-value backup and restore callbacks only log. During a file restore, the
 * base class writes each file first; afterwards, every restored file is deleted unless its path
 * contains the widget or theme-colour marker, so only those files remain after a restore.
 */
package com.taltato.camera.activity;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.taltato.common.utils.LogUtil;

import java.io.File;
import java.io.IOException;

public class CameraBackUpAgent extends BackupAgent {

    private static final String TAG = CameraBackUpAgent.class.getSimpleName();
    private static final String EX_THEME_COLOR_XML = "theme_color_xml";
    private static final String EX_WIDGET_XML = "camera_short_widget_";

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        LogUtil.i(TAG, "onBackup destination");
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        LogUtil.i(TAG, "onRestore destination");
    }

    @Override
    public void onRestoreFile(ParcelFileDescriptor data, long size, File destination, int type, long mode, long mtime) throws IOException {
        super.onRestoreFile(data, size, destination, type, mode, mtime);
        // Matches the markers as substrings anywhere in the full path, so a path ending in
        // camera_short_widget_1.xml or theme_color_xml.xml is kept and every other restored file
        // is removed.
        if (!destination.toPath().toString().contains(EX_WIDGET_XML) && !destination.toPath().toString().contains(EX_THEME_COLOR_XML)) {
            LogUtil.i(TAG, "destination 00 =  " + destination);
            // The boolean result of delete is ignored, so a file that cannot be deleted stays on
            // disk without any further log entry.
            destination.delete();
        }
    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
    }
}
