/*
 * Start, stop and face-present query contract, implemented by FaceDetectionManager.
 */
package com.taltato.cameracore.context.module.feature.facedetection;

public interface IFaceDetection
{
    void startFaceDetection();
    void stopFaceDetection();
    boolean isFaceDetected();
}
