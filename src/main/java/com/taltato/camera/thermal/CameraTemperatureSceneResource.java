/*
 * Holds the "camera_scene" key and the integer scene codes 0 through 4.
 */
package com.taltato.camera.thermal;

/**
 * Camera Status
 */
public class CameraTemperatureSceneResource {

    //key
    public static final String CAMEAR_POWER_SCENE_KEY = "camera_scene";
    //cameraSceneValueList
    public static final int CAMERA_NONE = 0;
    public static final int CAMERA_VIDEO_RECORDING = 1;
    public static final int CAMERA_PHOTO_PREVIEW = 2;
    public static final int CAMERA_VIDEO_PREVIEW = 3;
    public static final int CAMERA_BOKEH_PREVIEW = 4;

}
