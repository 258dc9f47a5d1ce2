package com.galvetec.app.sdk;

import android.graphics.Bitmap;
import android.graphics.Point;

public interface MorphoPanorama {
    int MODE_PANORAMA = 0;
    int MODE_SCANNER = 1;
    String CAPTURE_MODE_STILL = "STILL";
    String CAPTURE_MODE_BURST = "BURST";

    /**
     * 0xC0000001 is negative as an int and equals -1073741823, the same value as ERROR_INVALID_DIR
     * in MorphoPanoramaGP3.
     */
    int ERROR_INVALID_DIR = 0xC0000001;
    /**
     * These codes differ from MorphoPanoramaGP3, where 0 is AUTO and 2 is HORIZONTAL, so a
     * direction value must not be passed from one interface to the other.
     */
    int DIRECTION_HORIZONTAL = 0x00000000;
    int DIRECTION_VERTICAL = 0x00000001;
    int DIRECTION_HORIZONTAL_LEFT = 0x00000002;
    int DIRECTION_HORIZONTAL_RIGHT = 0x00000003;
    int DIRECTION_VERTICAL_UP = 0x00000004;
    int DIRECTION_VERTICAL_DOWN = 0x00000005;
    int DIRECTION_AUTO = 0x00000006;

    /**
     * Initialize.
     */
    public int init(CaptureInitParam _initParam);

    /**
     * Start Capture.
     */
    public int start();

    /**
     * Stop Capture.
     */
    public int stop(MorphoPanorama.OnResultCallback callback);

    /**
     * Finish Capture.
     */
    public int finish();

    /**
     * Specify Lens Orientation.
     */
    public int getDirection(int[] _dir);

    /**
     * Attach sensor information.
     */
    public void addSensorData(SensorData _sensorData, int _mode);

    /**
     * Attach frame(input Image data and sensor data).
     */
    public int attachPreview(byte [] _image_data, int [] _size, long _shutterSpeed, int _sensorValue);

    /**
     * Attach frame for SingleShot.
     */
    public int attachStillImage(ImageFusionData _image_fusion_data, ImageRefinerInitParam _ref_init, int _num_input, long _timestamp);

    /**
     * Attach frame for SingleShot.
     */
    public int attachStillImage(byte [] _image_data, int _format, long _timestamp, MetaData _metaData);

    /**
     * Set a callback of MorphoSDK.
     */
    public int setOnCallback(MorphoPanorama.OnFrameCallback _callback);

    /**
     * A callback interface to notify that a frame was processed.
     */
    interface OnFrameCallback {
        void onPreviewUpdate(Bitmap _bitmap, int _width, int _height, int[] _status);
        void onGuidancePosUpdate(Point _imagePt, Point _guidancePt);
    }

    interface OnResultCallback {
        /**
         * format is an int code here, while the MorphoPanoramaGP3 result callback passes a
         * MorphoPanoramaImageFormat.ImageType.
         */
        void onDataAvailable(byte[] imageData, int format, int width, int height);
    }

    class ImageSize {
        public int width;
        public int height;

        /**
         * Sets both dimensions together with no check for zero or negative sizes.
         */
        public void setSize(int _width, int _height){
            width = _width;
            height = _height;
        }
    }
}
