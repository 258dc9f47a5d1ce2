/*
 * Callbacks FaceDetectionManager drives: preview face rectangles with optional device state,
 * gender updates, UI clearing and smile-shot triggers.
 */
package com.taltato.cameracore.context.module.feature.facedetection;

import android.graphics.Rect;

import com.taltato.cameracore.context.module.feature.IFeature;

public interface IFaceDetectionOutput
{
    void onDetectedFaceUpdate(Rect[] faceRect, IFeature.DeviceState state);

    void onDetectedFaceGenderUpdate(int[] gender);

    void clearFaceUI();

    void onSmileShot();
}
