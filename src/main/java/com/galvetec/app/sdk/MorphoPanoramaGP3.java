/*
 * Declares a panorama engine driven with InitParam and CaptureImage. init registers a frame
 * callback for preview and direction updates. attach feeds frames with input and output value
 * arrays. The stop overloads deliver the result bytes, image type and size through
 * OnResultCallback.
 */
package com.galvetec.app.sdk;

import android.graphics.Bitmap;

public interface MorphoPanoramaGP3 {
    int MODE_PANORAMA = 0;
    int MODE_SCANNER = 1;
    String CAPTURE_MODE_STILL = "STILL";
    String CAPTURE_MODE_BURST = "BURST";
    /**
     * -1073741823 is the int value of 0xC0000001, the same as MorphoPanorama.ERROR_INVALID_DIR,
     * but the direction codes are numbered differently: AUTO is 0 here and 6 there.
     */
    int ERROR_INVALID_DIR = -1073741823;
    int DIRECTION_AUTO = 0;
    int DIRECTION_VERTICAL = 1;
    int DIRECTION_HORIZONTAL = 2;
    int DIRECTION_VERTICAL_UP = 3;
    int DIRECTION_VERTICAL_DOWN = 4;
    int DIRECTION_HORIZONTAL_LEFT = 5;
    int DIRECTION_HORIZONTAL_RIGHT = 6;
    int END_MODE_MAKE_360 = 0;
    int END_MODE_NOT_MAKE_360 = 1;
    int END_MODE_CANCEL = 2;
    int END_STATUS_MAKE_360 = 0;

    int init(InitParam initParam, OnFrameCallback callback);

    int attach(CaptureImage image, double[] inputValues, int[] outputValues);

    int start();

    int stop(OnResultCallback callback, double angle);

    int stop(OnResultCallback callback, int endMode, double angle);

    int stop(OnResultCallback callback);

    int finish();

    int getOutputImageSize(int[] size);

    interface OnResultCallback {
        void onDataAvailable(byte[] imageData, MorphoPanoramaImageFormat.ImageType imageType, int width, int height);
    }

    interface OnFrameCallback {
        void onPreviewUpdate(Bitmap bitmap, int desDirection, int panDirection);

        void onDirectionUpdate(int direction);
    }

    String getVersion();
}
