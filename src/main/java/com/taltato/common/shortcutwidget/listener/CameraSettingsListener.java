/*
 * Contract for being told that the camera settings of the widget with the given id changed.
 */
package com.taltato.common.shortcutwidget.listener;

public interface CameraSettingsListener {

    void onConfigChanged(int widgetId);
}
