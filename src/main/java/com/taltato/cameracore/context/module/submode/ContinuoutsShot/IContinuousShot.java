package com.taltato.cameracore.context.module.submode.ContinuoutsShot;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.utils.JpegData;

/**
 * A continuous (burst) shot: captures JPEG frames one after another until the listener says
 * stop or the shutter is released.
 */
public interface IContinuousShot {
    void init(IListener listener, int maxNum);

    void unInit();

    /** False when the burst can't start (not initialised, already running, no session). */
    boolean startContinuousShot();

    void stopContinuousShot();

    boolean isContinuousShotSupported();

    interface IListener {
        void onContinuousShotStarted();

        void onContinuousShotStopped();

        /** A shot completed; true to take the next one. */
        boolean onPerCaptureDone();

        void onPerDataReceived(JpegData jpegData);

        /** A shot completed without image data; true to take the next one. */
        boolean onPerCaptureNoReceivedDone();

        /** A still request for one shot, its JPEG reader set to call listener. */
        CaptureRequest.Builder getCaptureRequestBuilder(ImageReader.OnImageAvailableListener listener)
                throws CameraAccessException;

        IModuleReference getModuleReference();

        IModuleRequester getModuleRequester();

        boolean isPhotoLongCapturing();

        void playSound();

        /** Handler for the capture callbacks; null uses the module handler. */
        default Handler getCaptureHandler() {
            return null;
        }
    }
}
