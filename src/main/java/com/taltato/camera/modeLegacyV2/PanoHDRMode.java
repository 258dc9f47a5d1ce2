/*
 * Runs a camera2 panorama capture mode in which a panorama engine stitches YUV preview frames
 * while three-exposure bursts (base, EV -2, EV +2) are fused and attached to it as still strips. A
 * shutter press starts a YUV preview stream on a dedicated preview thread. Each frame is converted
 * to NV21 and handed to the engine along with gyroscope and accelerometer samples, and the engine
 * calls back with a stitched preview bitmap and guide points, which are rotated, scaled and posted
 * to the UI. When the guide point nears its goal a burst is requested; its results arrive on a
 * work thread, are paired with the oldest queued engine image id, and are attached under a lock
 * that shutdown also takes. Shooting ends on a second press, on pause, on an engine stop status or
 * on a full gyroscope round, and the engine's NV21 output is optionally watermarked, encoded to
 * JPEG and stored.
 */
package com.taltato.camera.modeLegacyV2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import com.bravimex.utils.exif.MakerNote;
import com.galvetec.app.sdk.CaptureInitParam;
import com.galvetec.app.sdk.ImageFusionData;
import com.galvetec.app.sdk.ImageRefinerInitParam;
import com.galvetec.app.sdk.ImageRerfinerMetaData;
import com.galvetec.app.sdk.MorphoPanorama;
import com.galvetec.app.sdk.MorphoPanoramaImageFormat;
import com.galvetec.app.sdk.SensorData;
import com.galvetec.app.sdk.gp.MorphoPanoramaGPImpl;
import com.taltato.camera.R;
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.camera.modeLegacyV2.panorama_gp.GyroscopeRoundDetector;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.submode.IPanoramaMode;
import com.taltato.cameracore.context.module.submode.util.IModeOutputCmd;
import com.taltato.cameracore.context.module.submode.util.ViewAngleUtil;
import com.taltato.cameracore.context.module.usecaseV2.ImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.VendorTagUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the sensor listener that feeds motion samples to the engine and as the panorama mode
 * the UI drives through view-size, direction and shutter calls; engine callbacks go to the two
 * inner callback classes.
 */
public class  PanoHDRMode extends AbstractModeImpl implements SensorEventListener, IPanoramaMode {

    private static final String TAG = "PanoHDRMode";
    public static final String FORMAT = "YVU420_SEMIPLANAR";
    private static final int SETTING_ROUND_AUTO_END_OFF = 0;
    /**
     * Passed to the engine as goal_angle, so the sweep target is 460 degrees, 100 degrees past a
     * full circle.
     */
    private static final double GOAL_ANGLE = 360.0 + 100.0;
    private static final int MIN_SHOOT_WIDTH = 320;
    private static final int MIN_SHOOT_HEIGHT = 240;
    private static final float ACCEPTABLE_ASPECT_RANGE = 0.01f;
    /**
     * Rows are width, height, so index 0 is 16:9, 1 is 4:3 and 2 is 1:1; getAspectTableIndex falls
     * back to index 0 for any aspect it cannot match.
     */
    protected static final int[][] ASPECT_TABLE = new int[][]{ { 16, 9 }, { 4, 3 }, { 1, 1 } };

    private static final int APP_DIRECTION_PORTRAIT = 0; // avoid magic number
    private static final int APP_DIRECTION_PORTRAIT_HORIZONTAL = 0;
    private static final int APP_DIRECTION_HORIZONTAL = 0; // select panorama direction
    private static final int APP_DIRECTION_VERTICAL = 1; // select panorama direction
    private static final int APP_DIRECTION_AUTO = 2; // select panorama direction
    private static final int APP_DIRECTION_LANDSCAPE = 4;

    // capture direction values passed to the panorama engine
    private static final int ENGINE_DIRECTION_HORIZONTAL = 4;
    private static final int ENGINE_DIRECTION_VERTICAL = 5;

    public static final boolean USE_ROUND_AUTO_END = true;
    public static final String MORPHO_IMAGE_REFINER_TUNING_PARAMS_XML =
            "/system/etc/morpho_image_refiner_tuning_params.xml";

    /**
     * Serialises onSensorChanged so that the shared SensorData is not rewritten by one event while
     * another event is passing it to the engine.
     */
    private final Object mSensorSyncObj = new Object();
    /**
     * Non-null only between startPanoramaShooting and the end of finishPanoramaShooting; the
     * sensor, preview, work and UI paths all read it, so each one copies it or null-checks it
     * before use.
     */
    private volatile MorphoPanorama mMorphoPanorama;
    /**
     * One reusable sample object, created on the first sensor event and overwritten by every later
     * event; cleared in onDestroy.
     */
    private volatile SensorData mSensorData;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagneticField;
    private Sensor mGyroscope;
    private Sensor mRotationVector;

    private int mDisplayThumbW;
    private int mDisplayThumbH;
    private int mPreviewThumbW;
    private int mPreviewThumbH;
    /**
     * Set from the picture size in configOutputStream; its diagonal initialises the engine, and
     * its horizontal and vertical angles anchor the round detector.
     */
    private ViewAngle mViewAngleDefault;
    /**
     * Result of the base (index 0) frame of the latest burst, used for the EXIF and watermark data
     * of the final panorama.
     */
    private TotalCaptureResult mLastCaptureResult;
    /**
     * Latest completed preview result; it supplies the ISO and exposure that the bracketed frames
     * derive from and the values logged when shooting starts.
     */
    private TotalCaptureResult mPreviewCaptureResult;

    // panorama direction
    private int mAppDeviceRotation = APP_DIRECTION_PORTRAIT;
    private int mAppPanoramaDirection = APP_DIRECTION_PORTRAIT;
    private int mAppPanoramaDirectionSettings = APP_DIRECTION_PORTRAIT;

    private int mPreviewCroppingAdjustByAuto = 0;
    private float mPreviewCroppingRatio = 0.0f;
    // pending still image ids and their statuses
    private final ArrayList<Integer> mImageIDList = new ArrayList<>();
    /**
     * Kept index-aligned with mImageIDList, and both lists are guarded by the mImageIDList
     * monitor. Entries go in at the head for the first burst, or at the tail when a tagged preview
     * frame is accepted, and each completed burst takes one from the head.
     */
    private final ArrayList<Integer> mImageStatusList = new ArrayList<>();

    /**
     * NV21 conversion buffer reused across preview frames; it is reallocated only when a frame
     * needs more room.
     */
    private byte[] mTempBuf;

    /**
     * Index 0 holds the start time and is reset when the panorama data arrives; index 1 holds the
     * finish time. Both are mirrored into the engine init param.
     */
    private final long[] mDateTaken = new long[2];
    /**
     * Single-element out parameter filled by attachPreview and reset to -1 at each start; guide
     * points reach the UI only while it is negative.
     */
    private final int[] mImageID = new int[1];
    /**
     * Replaced by the status array that the engine passes to onPreviewUpdate; element 0 is read as
     * the current engine status.
     */
    private int[] mStatus = new int[1];
    private CaptureInitParam mInitParam;
    /**
     * Engine direction for the next init; it is read only when a new engine is created, so a
     * change made during shooting applies to the next run.
     */
    private int mCaptureDirection = ENGINE_DIRECTION_HORIZONTAL;
    /**
     * Set to 1 when a burst is triggered near the goal, so that the next attachPreview asks the
     * engine to tag that frame; reset to 0 once the tagged id is queued.
     */
    private int mUseImage = 0;
    /**
     * True from the shutter press until the first burst is issued; the first guide update with a
     * zero status issues a burst without waiting for the goal distance.
     */
    private boolean mFirstTakePicture = true;
    /**
     * True from takeStillImage until the burst callback ends; while set it blocks new bursts,
     * shutter presses and non-forced finishes.
     */
    private boolean mRequestTakePicture = false;

    private final YuvImageCapture mYuvCapture;
    private final TexturePreview mTexturePreview;
    private final YuvPreview mYuvPreview;
    private Handler mWorkHandler;
    private Handler mPreviewHandler;
    /**
     * Engine's current direction, compared with mPrevDirection to find the first change away from
     * the initial direction.
     */
    private int[] mDirection = new int[1];
    /**
     * Holds the three NV21 frames and metadata of one burst and is reused for every burst.
     */
    private ImageFusionData imageFusionData = new ImageFusionData();
    private ImageFusionData.ImageInfo imageInfos[] = new ImageFusionData.ImageInfo[3];
    /**
     * Taken both while a still is attached and while the engine is stopped and released, so an
     * attach on the work thread never overlaps stop and finish on the preview thread.
     */
    private final Object mAttachStopLock = new Object();
    private int mRotateOutput;
    private int mRotateUI;
    /**
     * Sensor orientation minus capture orientation, kept in 0..359; it selects the branch in
     * rotatePreviewPoints and swaps the thumb axes in allocateDisplayBuffers when it is 90 or 270.
     */
    private int mRotatePreview;
    private int mPrevDirection;
    private PanoramaFrameEngineCallback mPanoramaFrameEngineCallback;
    private PanoramaResultCallback mPanoramaResultCallback;
    /**
     * Gets gyroscope samples through its own registration at the fastest rate and reports when a
     * full round has been swept.
     */
    private final GyroscopeRoundDetector mRoundDetector;
    /**
     * Read from the camera characteristics in configOutputStream and used to clamp the bracketed
     * ISO and exposure values.
     */
    private Range<Integer> mSensitivityRange;
    private Range<Long> mExposureTimeRange;
    private Size mPreviewSize;
    private Size mPictureSize;
    private SizeF mSensorPhysicalSize;
    private Bitmap mPreviewImage;

    /**
     * Half the size difference between two arrow dimensions; a guide point closer to its goal than
     * this triggers a burst.
     */
    private int mDiffRadius;
    /**
     * Maps engine-thumb coordinates into mDstRect; it is built in allocateDisplayBuffers, so guide
     * points cannot be mapped before shooting starts.
     */
    private Matrix mSrcToDstMat;
    private Rect mSrcRect;
    private Rect mDstRect;
    private static final int NEXT_GUIDE_NUM = 4;

    //constant number for PanoramaFlow
    private static final int FAR_THRES = 50;
    /**
     * Passed to the engine as use_threshold, with FAR_THRES as far_threshold.
     */
    private static final int USE_THRES = 10;


    /**
     * Builds the texture preview, a YUV preview with three buffers and a YUV still capture, then
     * picks the default sensor of each wanted type; a sensor the device lacks leaves its field
     * null, and configPreview skips it.
     */
    public PanoHDRMode(int id, IModuleReference moduleReference,
                    IModuleRequester moduleRequester) {
        super(id, moduleReference, moduleRequester);
        this.mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        this.mYuvPreview = new YuvPreview(moduleReference, moduleRequester,
                ImageFormat.YUV_420_888, 3);
        this.mYuvCapture = new YuvImageCapture(moduleReference, moduleRequester,
                ImageFormat.YUV_420_888, 3, 3);
        // Every hook of this intercept callback returns true.
        this.mYuvCapture.setInterceptCaptureCallback(new ImageCapture.InterceptCaptureCallback() {
            @Override
            public boolean onShutter() {
                return true;
            }

            @Override
            public boolean onCaptureStart() {
                return true;
            }

            @Override
            public boolean onCaptureEnd() {
                return true;
            }

            @Override
            public boolean onCaptureFail() {
                return true;
            }
        });

        mSensorManager = (SensorManager) moduleReference.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        // Only types found in the full sensor list are looked up, so a missing type never has
        // getDefaultSensor called for it.
        List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : sensorList) {
            switch (sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    mRotationVector = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                    break;
            }
        }
        mRoundDetector = new GyroscopeRoundDetector();
    }

    /**
     * Adds outputs in a fixed order: texture preview and YUV preview at the preview size, then YUV
     * stills at the picture size. It also caches the sizes, the default view angle and the sensor
     * ranges.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewSurface, Size previewSize, Size pictureSize, CaptureRequest.Builder requestBuilder) {
        List<OutputConfiguration> configurations = new ArrayList<>();
        this.mTexturePreview.configOutputStream(configurations, previewSurface, previewSize, requestBuilder);
        this.mYuvPreview.configOutputStream(configurations, previewSurface, previewSize, requestBuilder);
        this.mYuvCapture.configOutputStream(configurations, previewSurface, pictureSize, requestBuilder);

        mPictureSize = pictureSize;
        mPreviewSize = previewSize;
        mViewAngleDefault = getViewAngle(pictureSize);

        // getNewMateDataByEv and the EXIF watermark read these characteristic values later, so
        // this method must run before the first burst or the final save.
        CameraCharacteristics characteristics = getCameraCharacteristics();
        mSensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        mExposureTimeRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        mSensorPhysicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

        return configurations;
    }
    /**
     * Returns the sensor aspect as a width, height pair from ASPECT_TABLE, e.g. {4, 3} for a 4:3
     * array. A square physical size is scaled by the pixel array size before it is classified; any
     * other size is classified through getBaseAspect.
     */
    public int[] getSensorAspect() {
        CameraCharacteristics characterics = getCameraCharacteristics();
        float sensor_size_w = characterics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).getWidth();
        float sensor_size_h = characterics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).getHeight();
        int base;
        if (sensor_size_w == sensor_size_h) {
            Size pixel_array_size = characterics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            SizeF scaled_sensor_size = new SizeF(sensor_size_w * pixel_array_size.getWidth() / 1000.0f,
                    sensor_size_h * pixel_array_size.getHeight() / 1000.0f);
            base = getAspectTableIndex(scaled_sensor_size.getWidth(), scaled_sensor_size.getHeight());
        } else {
            base = getBaseAspect(sensor_size_w, sensor_size_h);
        }
        return new int[] { PanoHDRMode.ASPECT_TABLE[base][0], PanoHDRMode.ASPECT_TABLE[base][1] };
    }

    /**
     * Records each completed preview result, enables the night vendor key where it is available,
     * and registers the sensor listeners, which stay registered until onPause.
     */
    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder requestBuilder, List<OutputConfiguration> configurations, SurfaceTexture previewSurface) {
        this.setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                mPreviewCaptureResult = result;
            }
        });
        this.mTexturePreview.configPreview(session, requestBuilder, configurations, previewSurface);

        try {
            // If setting this key throws IllegalArgumentException, a warning is logged and the
            // preview is configured without it.
            requestBuilder.set(SettingCharacteristics.NT_PANORAMA_NIGHT_ENABLE, 1);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "cannot find tag: NT_PANORAMA_NIGHT_ENABLE");
        }

        // The gyroscope feeds this listener, which forwards samples to the engine, and also the
        // round detector at the fastest rate.
        if (mGyroscope != null) {
            mSensorManager.registerListener(this, mGyroscope, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(mRoundDetector, mGyroscope, SensorManager.SENSOR_DELAY_FASTEST);
        }

        if (mRotationVector != null) {
            mSensorManager.registerListener(this, mRotationVector, SensorManager.SENSOR_DELAY_UI);
        }

        // Accelerometer and magnetic field are registered only as a pair. Only accelerometer
        // samples reach the engine; magnetic samples just overwrite the shared SensorData.
        if (mAccelerometer != null && mMagneticField != null) {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, mMagneticField, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * The non-forced finish is posted to the preview thread, so it runs after the listeners below
     * are removed. If a burst is pending, that finish is dropped, and the burst callback calls
     * finish again when mIsPause is true.
     */
    @Override
    public void onPause() {
        super.onPause();
        finishPanoramaShooting(false);

        mSensorManager.unregisterListener(this);
        mSensorManager.unregisterListener(mRoundDetector);
    }

    @Override
    public void onSensorChanged(SensorEvent ev) {
        // Every event overwrites the first three values of the single shared SensorData and
        // forwards it to a running engine only for the accelerometer and the gyroscope; rotation
        // vector and magnetic events only update the object.
        synchronized (mSensorSyncObj) {
            SensorData sensorData = mSensorData;
            if (sensorData == null) {
                sensorData = new SensorData();
                mSensorData = sensorData;
            }
            sensorData.timestamp = ev.timestamp;
            sensorData.x = ev.values[0];
            sensorData.y = ev.values[1];
            sensorData.z = ev.values[2];

            // engine sensor types: 1 = accelerometer, 0 = gyroscope
            MorphoPanorama panorama = mMorphoPanorama;
            if (ev.sensor == mAccelerometer && panorama != null) {
                panorama.addSensorData(sensorData, 1);
            }
            if (ev.sensor == mGyroscope && panorama != null) {
                panorama.addSensorData(sensorData, 0);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onPanoramaViewInited(int viewWidth, int viewHeight) {
        // The width must be positive before onShutterButtonClick accepts a press, and the height
        // sets the display rect in allocateDisplayBuffers.
        LogUtil.i(TAG, "onPanoramaViewInited: wxh=" + viewWidth + "x" + viewHeight);
        mDisplayThumbW = viewWidth;
        mDisplayThumbH = viewHeight;
    }

    @Override
    public void onPanoramaDirectionBtnClicked(int direction) {
        LogUtil.i(TAG, "onPanoramaDirectionBtnClicked: " + direction);
        mCaptureDirection = direction;
        switch (direction) {
            case APP_DIRECTION_VERTICAL:
                mCaptureDirection = ENGINE_DIRECTION_VERTICAL;
                break;
            case APP_DIRECTION_HORIZONTAL:
                mCaptureDirection = ENGINE_DIRECTION_HORIZONTAL;
                break;
            default:
                break;
        }
    }

    /**
     * Computes horizontal, vertical and diagonal angles of view in degrees for a picture size. It
     * starts from ViewAngleUtil's angles, recomputes them from lens geometry when the physical
     * sensor is square, then narrows whichever axis the picture aspect crops, using getRatios.
     */
    public ViewAngle getViewAngle(Size picture_size) {
        ViewAngle result;
        double aov_h_deg = ViewAngleUtil.mViewAngleH;
        double aov_v_deg = ViewAngleUtil.mViewAngleV;

        CameraCharacteristics characterics = getCameraCharacteristics();
        SizeF sensor_size = characterics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float sensor_size_w = sensor_size.getWidth();
        float sensor_size_h = sensor_size.getHeight();
        float focal_length = characterics.get(
                CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        if (sensor_size_w == sensor_size_h) {
            // 1:1 SENSOR SIZE
            // scale the physical size by the pixel array size
            Size pixel_array_size = characterics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            final SizeF scaled_sensor_size = new SizeF(sensor_size_w * pixel_array_size.getWidth() / 1000.0f,
                    sensor_size_h * pixel_array_size.getHeight() / 1000.0f);
            sensor_size_w = scaled_sensor_size.getWidth();
            sensor_size_h = scaled_sensor_size.getHeight();

            // For example, a scaled width of 6.4 and a focal length of 4.0 give 2*atan(0.8), about
            // 77.3 degrees.
            aov_h_deg = calcViewAngle(sensor_size_w, focal_length);
            aov_v_deg = calcViewAngle(sensor_size_h, focal_length);

            int sensor_aspect = getAspectTableIndex(sensor_size_w, sensor_size_h);
            int cap_aspect = getAspectTableIndex(picture_size.getWidth(), picture_size.getHeight());
            float[] aspect_ratios = new float[2];
            getRatios(sensor_aspect, cap_aspect, aspect_ratios);
            float ratio_h = aspect_ratios[0];
            float ratio_v = aspect_ratios[1];

            // Narrowing scales the tangent of the half angle: a ratio of 0.75 applied to 60
            // degrees gives 2*atan(0.577*0.75), about 46.8 degrees.
            aov_h_deg = Math.toDegrees(Math.atan((Math.tan(Math.toRadians(aov_h_deg * 0.5)) * ratio_h)) * 2.0);
            aov_v_deg = Math.toDegrees(Math.atan((Math.tan(Math.toRadians(aov_v_deg * 0.5)) * ratio_v)) * 2.0);

            LogUtil.i(TAG, String.format(
                    "DecideDirection \u7126\u70b9\u8ddd\u96e2:%f mm, \u753b\u7d20\u914d\u5217\u306e\u7269\u7406\u30b5\u30a4\u30ba(LG):%f x %f mm", new Object[] { Float.valueOf(focal_length),
                            Float.valueOf(sensor_size_w), Float.valueOf(sensor_size_h) }));

        } else {
            // LEGACY ratio
            LogUtil.i(TAG, "getViewAngle: legacyMode");
            // This branch keeps ViewAngleUtil's angles and classifies the active array size
            // instead of the physical size.
            int base = getBaseAspect(sensor_size_w, sensor_size_h);
            int cap_aspect = getAspectTableIndex(picture_size.getWidth(), picture_size.getHeight());
            float[] aspect_ratios = new float[2];
            getRatios(base, cap_aspect, aspect_ratios);
            float ratio_h = aspect_ratios[0];
            float ratio_v = aspect_ratios[1];
            aov_h_deg = Math.toDegrees(Math.atan((Math.tan(Math.toRadians(aov_h_deg * 0.5)) * ratio_h)) * 2.0);
            aov_v_deg = Math.toDegrees(Math.atan((Math.tan(Math.toRadians(aov_v_deg * 0.5)) * ratio_v)) * 2.0);
        }

        // Derives the diagonal from the horizontal angle through the picture's diagonal-to-width
        // ratio: 4000x3000 gives 5000/4000 = 1.25, so 60 degrees horizontal becomes about 71.6
        // degrees diagonal.
        double aov_d_deg = Math.toDegrees(Math.atan(
                (Math.tan(Math.toRadians(aov_h_deg / 2.0)) * Math.hypot(picture_size.getWidth(), picture_size.getHeight()) / picture_size
                        .getWidth())) * 2.0);
        LogUtil.i(TAG, String.format(Locale.US, "getViewAngle [aov_d]%f [aov_h]%f [aov_v]%f", new Object[] { Double.valueOf(aov_d_deg),
                Double.valueOf(aov_h_deg), Double.valueOf(aov_v_deg) }));

        result = new ViewAngle(aov_h_deg, aov_v_deg, aov_d_deg);
        return result;
    }

    /**
     * Classifies the active array width and height from the camera characteristics; the two size
     * arguments do not enter the result.
     */
    private int getBaseAspect(float sensor_size_w, float sensor_size_h) {
        Rect activeRect = getCameraCharacteristics().get(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        return getAspectTableIndex(activeRect.width(), activeRect.height());
    }

    /**
     * Angles of view in degrees, filled by getViewAngle.
     */
    public class ViewAngle {
        public double horizontal;
        public double vertical;
        public double diagonal;

        public ViewAngle(double aov_h, double aov_v, double aov_d) {
            this.horizontal = aov_h;
            this.vertical = aov_v;
            this.diagonal = aov_d;
        }
    }

    /**
     * Full angle in degrees, 2*atan(size/(2*focus)), with the sensor dimension and the focal
     * length in the same unit.
     */
    protected static double calcViewAngle(double sensor_size, double focus) {
        return Math.toDegrees(Math.atan(sensor_size / (2.0 * focus))) * 2.0;
    }

    /**
     * Euclidean diagonal of the size, e.g. 3 by 4 gives 5.
     */
    protected static double calcDiagonalLength(SizeF size) {
        return Math.sqrt((size.getWidth() * size.getWidth()) + (size.getHeight() * size.getHeight()));
    }

    /**
     * Classifies by height divided by width, taking the first table row within 0.1. For example,
     * 4000x3000 gives 0.75 and index 1, while 3000x4000 gives 1.33, matches no row and returns 0.
     * A zero width yields infinity or NaN, which also ends at 0.
     */
    protected static int getAspectTableIndex(float width, float height) {
        int result = 0;
        float factor = height / width;
        for ( int i = 0; i < ASPECT_TABLE.length; i++) {
            if (Math.abs(factor - (ASPECT_TABLE[i][1] / (float) ASPECT_TABLE[i][0])) < 0.1) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Fills ratios with the horizontal and vertical tangent scale factors for cropping the sensor
     * aspect to the output aspect: the cropped axis gets a factor below 1 and the other axis gets
     * 1. Both aspects are first scaled to a common width through the LCM of their widths.
     */
    protected static void getRatios(int sensorIndex, int outputIndex, float[] ratios) {
        if (sensorIndex == outputIndex) {
            ratios[0] = 1.0f;
            ratios[1] = 1.0f;
        } else {
            float sensor_ratioY = (float) ASPECT_TABLE[sensorIndex][1];
            float sensor_ratioX = (float) ASPECT_TABLE[sensorIndex][0];
            float output_ratioY = (float) ASPECT_TABLE[outputIndex][1];
            float output_ratioX = (float) ASPECT_TABLE[outputIndex][0];
            int lcm = getLCM((int) output_ratioX, (int) sensor_ratioX);
            int s_mg = lcm / ((int) sensor_ratioX);
            int o_mg = lcm / ((int) output_ratioX);
            // For a 4:3 sensor and 16:9 output, the LCM of 16 and 4 is 16, so s_mg = 4 and o_mg =
            // 1; since 0.5625 < 0.75 the vertical factor is 9/12 = 0.75. A 16:9 sensor with 4:3
            // output gives a horizontal factor of 0.75 instead.
            if ((output_ratioY / output_ratioX) < (sensor_ratioY / sensor_ratioX)) {
                ratios[0] = 1.0f;
                ratios[1] = (((float) (o_mg * ((int) output_ratioY))) / ((float) (s_mg * ((int) sensor_ratioY))));
                return;
            }
            ratios[0] = (((float) (s_mg * ((int) sensor_ratioY))) / ((float) (o_mg * ((int) output_ratioY))));
            ratios[1] = 1.0f;
        }
    }

    /**
     * Product over GCD, e.g. 16 and 4 give 64/4 = 16; the table values are small, so the product
     * stays within int range.
     */
    protected static int getLCM(int num1, int num2) {
        return (num1 * num2) / getGCD(num1, num2);
    }

    /**
     * Euclid's algorithm on the larger and smaller value: 16 and 4 give 4, and 9 and 16 give 1; a
     * zero argument returns the other value.
     */
    protected static int getGCD(int num1, int num2) {
        int max;
        int min;
        if (num1 > num2) {
            max = num1;
            min = num2;
        } else {
            max = num2;
            min = num1;
        }
        if (min == 0) {
            return max;
        }
        int mod = max % min;
        while (mod != 0) {
            max = min;
            min = mod;
            mod = max % min;
        }
        return min;
    }

    /**
     * Maps an engine-thumb point into display pixels with mSrcToDstMat, truncating to int;
     * allocateDisplayBuffers must have run first.
     */
    private void mapPreviewPoints(Point pts) {
        float[] f = new float[] { (float)pts.x, (float)pts.y };
        mSrcToDstMat.mapPoints(f);
        pts.x = (int)f[0];
        pts.y = (int)f[1];
    }

    /**
     * Rotates an engine point into display orientation within preview_img_width by
     * preview_img_height. For horizontal capture, 0 leaves the point as it is and 180 mirrors both
     * axes; vertical capture swaps those two cases. At 90 and 270 the axes are swapped in opposite
     * senses for each direction, e.g. 90, horizontal, height 1080 turns (10, 20) into (1059, 10).
     * Any other rotation leaves the point unchanged.
     */
    private void rotatePreviewPoints(Point pts) {
        int x = pts.x;
        int y = pts.y;

        switch (mRotatePreview) {
            case 0:
                if ( mCaptureDirection != ENGINE_DIRECTION_HORIZONTAL) {
                    x = mInitParam.preview_img_width - pts.x - 1;
                    y = mInitParam.preview_img_height - pts.y - 1;
                }
                break;
            case 90:
                if ( mCaptureDirection == ENGINE_DIRECTION_HORIZONTAL) {
                    x = mInitParam.preview_img_height - pts.y - 1;
                    y = pts.x;
                }
                else {
                    x = pts.y;
                    y = mInitParam.preview_img_width - pts.x - 1;
                }
                break;
            case 180:
                if ( mCaptureDirection == ENGINE_DIRECTION_HORIZONTAL) {
                    x = mInitParam.preview_img_width - pts.x - 1;
                    y = mInitParam.preview_img_height - pts.y - 1;
                }
                break;
            case 270:
                if ( mCaptureDirection != ENGINE_DIRECTION_HORIZONTAL) {
                    x = mInitParam.preview_img_height - pts.y - 1;
                    y = pts.x;
                }
                else {
                    x = pts.y;
                    y = mInitParam.preview_img_width - pts.x - 1;
                }
                break;
            default:
                break;
        }
        pts.x = x;
        pts.y = y;
    }

    @Override
    public boolean onShutterButtonClick() {
        LogUtil.i(TAG, "onShutterButtonClick: ");

        // Returns false without acting while a burst is pending or before the panorama view has a
        // positive width.
        if (mRequestTakePicture | mDisplayThumbW <= 0) {
            return false;
        }

        // Taken now, so the logged ISO and colour values come from the result at the moment of the
        // press rather than a later frame.
        final TotalCaptureResult captureResult = mPreviewCaptureResult;
        setShutterTimeStamp();

        if (!mYuvPreview.isPreviewStarted()) {
            // Frames are delivered to this same preview thread, so no frame is attached until this
            // runnable, including startPanoramaShooting, has returned.
            getPreviewHandler().post(() -> {
                // start preview
                this.playSound(1);
                mFirstTakePicture = true;
                mModuleRequester.onPanoramaCaptureStart();
                // 3A stays locked for the whole sweep and is unlocked in finishPanoramaShooting.
                mModuleReference.getFeatureManager().lock3A(true);
                mYuvPreview.startPreview(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        Image image = reader.acquireLatestImage();
                        if (image != null) {
                            onFrameAvailable();
                            attachPreviewImage(image, image.getTimestamp());
                            image.close();
                        }
                    }
                }, this.getPreviewHandler());

                CaptureDataTrackingInfo captureDataTrackingInfo = new CaptureDataTrackingInfo();
                captureDataTrackingInfo.setModeId(this.getModeId());
                captureDataTrackingInfo.setCameraId(this.mModuleRequester.getCameraId());
                captureDataTrackingInfo.setFlashMode(this.mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
                captureDataTrackingInfo.setWaterMarkStatus(this.getWaterMarkStatus());
                captureDataTrackingInfo.addAlgorithm("PanoHDR");

                float cctValue = VendorTagUtil.getWbColorTemperatureValue(captureResult);
                int iso = captureResult.get(CaptureResult.SENSOR_SENSITIVITY);
                captureDataTrackingInfo.setCct(cctValue);
                captureDataTrackingInfo.setIso(iso);
                captureDataTrackingInfo.setIr(SettingCharacteristics.getIR(captureResult));
                captureDataTrackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
                captureDataTrackingInfo.setLuxIndex(SettingCharacteristics.getLuxIndex(captureResult));

                this.mModuleReference.getCameraDataTracking().trackingData("capture_info",  captureDataTrackingInfo.toString());

                startPanoramaShooting();
            });

        } else {
            finishPanoramaShooting(false);
        }
        return true;
    }

    /**
     * Creates and initialises a new engine only when none exists, then resets the per-run state
     * and starts it. The destination and preview canvases span 15 frames along the sweep:
     * 4000x3000 stills give 60000x3000, swapped to 3000x60000 when the output rotation is 90 or
     * 270.
     */
    private void startPanoramaShooting() {
        // direction
        final int cur_direction = mCaptureDirection;

        if (mMorphoPanorama == null) {
            mMorphoPanorama = new MorphoPanoramaGPImpl();
            if (mPanoramaFrameEngineCallback == null) {
                mPanoramaFrameEngineCallback = new PanoramaFrameEngineCallback();
            }
            if (mPanoramaResultCallback == null) {
                mPanoramaResultCallback = new PanoramaResultCallback();
            }

            mMorphoPanorama.setOnCallback(mPanoramaFrameEngineCallback);
            mInitParam = new CaptureInitParam();
            mInitParam.format = FORMAT;
            mInitParam.use_threshold = USE_THRES;
            mInitParam.far_threshold = FAR_THRES;
            mInitParam.preview_width = mPreviewSize.getWidth();
            mInitParam.preview_height = mPreviewSize.getHeight();
            mInitParam.still_width = mPictureSize.getWidth();
            mInitParam.still_height = mPictureSize.getHeight();

            LogUtil.i(TAG, "startPanoramaShooting: " + mPreviewSize + mPictureSize);

            mInitParam.angle_of_view_degree = mViewAngleDefault.diagonal;
            mInitParam.draw_cur_image = 0;

            mRotateOutput = getCaptureOrientation();
            mRotateUI = getSensorOrientation();
            // For example, a sensor orientation of 90 with capture orientation 0 gives a preview
            // rotation of 90, and capture orientation 90 gives 0.
            mRotatePreview = (mRotateUI - mRotateOutput + 360) % 360;

            mPreviewCroppingAdjustByAuto = 0;

            mInitParam.direction = cur_direction;
            mInitParam.dst_img_width = mInitParam.still_width * 15;
            mInitParam.dst_img_height = mInitParam.still_height;
            mInitParam.preview_img_width = mInitParam.preview_width * 15;
            mInitParam.preview_img_height = mInitParam.preview_height;
            mInitParam.reverse_warning_threshold = (double) 0.5f;
            Resources r = mModuleReference.getActivity().getResources();
            // Used as the trigger distance in onGuidancePosUpdate.
            mDiffRadius = (int)(r.getDimension(R.dimen.panorama_night_arrow_size)
                    - r.getDimension(R.dimen.panorama_target_arrow_size))/2;

            int indicatorHeight = (int)mModuleReference.getActivity().getResources().getDimension(R.dimen.panorama_indicator_height);
            float ratio = (float)mPreviewSize.getWidth() / indicatorHeight;
            LogUtil.i(TAG, "startPanoramaShooting: " + indicatorHeight + ", ratio="+ ratio );
            mInitParam.output_rotation = mRotateOutput;
            mInitParam.preview_rotation = this.mRotatePreview;

            if (mRotateOutput == 90 || mRotateOutput == 270){
                int tmp = mInitParam.dst_img_width;
                mInitParam.dst_img_width = mInitParam.dst_img_height;
                mInitParam.dst_img_height = tmp;

                tmp = mInitParam.preview_img_width;
                mInitParam.preview_img_width = mInitParam.preview_img_height;
                mInitParam.preview_img_height = tmp;
            }

            // For example, a preview width of 1920 over an indicator height of 120 gives a shrink
            // ratio of 16.
            mInitParam.preview_shrink_ratio = (int)Math.floor(ratio);
            mInitParam.goal_angle = GOAL_ANGLE;
            int resultNum = this.mMorphoPanorama.init(mInitParam);
            // A failed init is only logged; start below still runs on the same engine.
            if (resultNum != 0) {
                LogUtil.e(TAG, "startPanoramaShooting: mMorphoPanorama.init failed=" +resultNum);
            }
        }

        // Set to -1 so that guide updates reach the UI until the engine tags a still frame.
        mImageID[0] = -1;
        mDirection[0] = mInitParam.direction;
        mPrevDirection = mInitParam.direction;

        mDateTaken[0] = System.currentTimeMillis();
        mInitParam.mDateTaken[0] = System.currentTimeMillis();

        // Reads mInitParam and mDisplayThumbH, so it requires an initialised engine and a view
        // size from onPanoramaViewInited.
        allocateDisplayBuffers();
        int stopResult = mMorphoPanorama.start();
        if (stopResult != 0){
            LogUtil.e(TAG, "startPanoramaShooting: mMorphoPanorama.start() failed="+stopResult);
        }
        // Cleared after start, so that ids left from an earlier run cannot pair with new bursts.
        synchronized (mImageIDList) {
            mImageIDList.clear();
            mImageStatusList.clear();
        }
    }

    /**
     * Per-frame path on the preview thread: converts the frame to NV21, passes it to the engine
     * with mUseImage as the tag request, queues any tagged id, updates the direction, and forces a
     * finish on a full round. Returns at once when there is no engine, e.g. for frames that arrive
     * after a finish.
     */
    public void attachPreviewImage(Image image, long timestamp) {
        if (mMorphoPanorama == null) {
            return;
        }

        // convert to NV21
        if (mTempBuf == null || mTempBuf.length < image.getWidth() * image.getHeight() * 3 / 2) {
            mTempBuf = new byte[image.getWidth() * image.getHeight() * 3 / 2];
        }
        SubModeUtil.imageToNV21(image, mTempBuf);

        // Attach preview image
        int res = mMorphoPanorama.attachPreview(mTempBuf, mImageID, timestamp, mUseImage);
        if (res != 0){
            LogUtil.e(TAG, "AttachPreviewRunnable ble.run: failed=" + res);
        }else {
            // Queues only a frame that was requested with mUseImage 1 and given a non-negative id,
            // together with the status last reported to onPreviewUpdate. The flag is then cleared,
            // so one trigger queues one id.
            if(mImageID[0] >= 0 && mUseImage == 1 ){
                synchronized (mImageIDList) {
                    mImageIDList.add(mImageID[0]);
                    mImageStatusList.add(mStatus[0]);
                }
                LogUtil.d(TAG, "set the next still image id:" + mStatus[0]);
                mUseImage = 0;
            }
        }
        updateDirection();
        // The finish is forced, so it proceeds even while a burst is pending.
        if (mRoundDetector.detect()) {
            LogUtil.i(TAG, "mRoundDetector.detect(): finishPanoramaShooting");
            finishPanoramaShooting(true);
        }
    }


    // status 4 is reported as a warning, stop statuses force the shooting to finish
    private int checkResultState(int state){
        // Returns the argument sent with the guide-point UI messages, and every state except 4
        // yields 0. For the stop states, the forced finish is only posted here and runs later on
        // the preview thread.
        switch (state){
            case 4:
                return 32896;
            case 1:
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
                LogUtil.d(TAG, "checkResultState forceQuit");
                finishPanoramaShooting(true);
                break;
            default:
                break;
        }

        return 0;
    }


    /**
     * Reads the engine direction, and on the first change away from the init direction anchors the
     * round detector with the capture orientation, the new direction and the default angles
     * truncated to whole degrees. A failed read is logged, and whatever mDirection holds is used.
     */
    private void updateDirection() {
        if (mMorphoPanorama == null) {
            return;
        }
        final int res = mMorphoPanorama.getDirection(mDirection);
        if (res != 0) {
            LogUtil.e(TAG, "mMorphoPanorama.getDirection=" + mDirection[0]);
        }

        if (mPrevDirection == mInitParam.direction && mDirection[0] != mInitParam.direction) {
            mRoundDetector.setStartPosition( mRotateOutput, mDirection[0], (int)
                    mViewAngleDefault.horizontal, (int)mViewAngleDefault.vertical);
        }

        // Updated on every frame, so the anchor is set again only if the direction returns to the
        // init value and then leaves it once more.
        mPrevDirection = mDirection[0];
    }

    /**
     * Builds a three-request burst in a fixed order: a base frame with AE locked, ZSL off and zero
     * compensation, then EV -2 and EV +2 frames with AE off and manual ISO and exposure derived
     * from the latest preview result. handleCaptureBurstComplete assigns EV 0, -2 and +2 by index,
     * so the two orders must match.
     */
    private void takeStillImage(){
        mRequestTakePicture = true;

        List<CaptureRequest> burstCaptureRequest = new ArrayList<>();

        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        this.mTexturePreview.configCaptureRequestBuilder(builder);
        this.mYuvCapture.configCaptureRequestBuilder(builder);

        try {
            builder.set(SettingCharacteristics.NT_PANORAMA_NIGHT_ENABLE, 1);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "cannot find tag: NT_PANORAMA_NIGHT_ENABLE");
        }
        builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);

        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        // Each build() takes the builder's current settings, so the base request keeps auto
        // exposure while the next two, built from the same builder, run with AE off.
        burstCaptureRequest.add(builder.build());

        Integer iso = mPreviewCaptureResult.get(TotalCaptureResult.SENSOR_SENSITIVITY);
        Long exp = mPreviewCaptureResult.get(TotalCaptureResult.SENSOR_EXPOSURE_TIME);
        // For example, -2 EV turns ISO 400 at 10 ms into ISO 100 at 10 ms when 100 is within the
        // sensitivity range.
        MateData mateData1 = getNewMateDataByEv(
                new MateData(iso, exp),
                -2);

        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        builder.set(CaptureRequest.SENSOR_SENSITIVITY, mateData1.ss);
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mateData1.exp);
        burstCaptureRequest.add(builder.build());

        MateData mateData3 = getNewMateDataByEv(
                new MateData(iso, exp),
                2);

        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        builder.set(CaptureRequest.SENSOR_SENSITIVITY, mateData3.ss);
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mateData3.exp);
        burstCaptureRequest.add(builder.build());

        LogUtil.i(TAG, "takeStillImage");
        // Runs on the work thread. The pending flag is cleared even when handling throws, and a
        // pause that arrived during the burst is finished here.
        mYuvCapture.captureBurst(burstCaptureRequest, new ImageCapture.CaptureBurstCallback() {
            @Override
            public void onCaptureBurstComplete(List<TotalCaptureResult> totalCaptureResults, List<Image> images, Bitmap thumbBitmap) {
                try {
                    handleCaptureBurstComplete(totalCaptureResults, images);
                } catch (Exception e) {
                    LogUtil.w(TAG, "handleCaptureBurstComplete e:" + e);
                }
                mRequestTakePicture = false;
                if (mIsPause) {
                    // process the left data
                    finishPanoramaShooting(false);
                }
            }
        }, getWorkHandler(), false, false, 1);
    }

    /**
     * Handles one burst: copies the three frames to NV21, closes each image, marks index 0 as the
     * base, pops the oldest queued image id and status, and attaches the fused still under
     * mAttachStopLock. Without an engine it only closes the images. It expects at least three
     * results and images and at least one queued id.
     */
    public void handleCaptureBurstComplete(List<TotalCaptureResult> results,  List<Image> images) {
        if (mMorphoPanorama == null) {
            LogUtil.w(TAG, "handleCaptureBurstComplete: skipped for mMorphoPanorama == null");
            for (Image image : images) {
                image.close();
            }
            return;
        }

        LogUtil.i(TAG, "handleCaptureBurstComplete: +++");
        for (int index = 0; index < 3; ++index) {
            TotalCaptureResult result = results.get(index);
            Image image = images.get(index);

            int baseImageFlag = 0;
            if (index == 0) {
                baseImageFlag = 1;
                // This base timestamp is also passed to attachStillImage as the still's time.
                imageFusionData.setBaseTimestamp(result.get(CaptureResult.SENSOR_TIMESTAMP));
                mLastCaptureResult = result;
            }

            int evIndex = 0;
            if (index == 1) {
                evIndex = -2;
            }

            if (index == 2) {
                evIndex = 2;
            }

            ImageRerfinerMetaData metaData = new ImageRerfinerMetaData(
                    evIndex,
                    result.get(CaptureResult.SENSOR_SENSITIVITY),
                    result.get(CaptureResult.SENSOR_EXPOSURE_TIME),
                    baseImageFlag);

            LogUtil.i(TAG, "handleCaptureBurstComplete: ev="+metaData.ev+",exptime="+metaData.exp_time+",iso="+metaData.iso_speed+","+metaData.is_base_image);
            ImageFusionData.ImageInfo imageInfo = new ImageFusionData.ImageInfo();
            // Each frame gets a fresh buffer of w*h*3/2 bytes, and the image is closed as soon as
            // its bytes are copied.
            byte[] buf = new byte[image.getWidth() * image.getHeight() * 3 / 2];
            SubModeUtil.imageToNV21(image, buf);
            image.close();
            imageInfo.setInputImage(buf);
            imageInfo.setImageRerfinerMetaData(metaData);
            imageInfos[index] = imageInfo;
        }

        int imageID;
        int status;
        // Popping id and status together under the same monitor keeps the two lists aligned with
        // each other.
        synchronized (mImageIDList) {
            imageID = mImageIDList.get(0);
            status = mImageStatusList.get(0);
            mImageIDList.remove(0);
            mImageStatusList.remove(0);
        }
        LogUtil.i(TAG, "onBurstCaptureFinished: id= " + imageID + ", status=" + status);
        imageFusionData.setImageInfoArray(imageInfos);

        ImageRefinerInitParam imageRefinerInitParam = new ImageRefinerInitParam();
        imageRefinerInitParam.camera_id = 0;
        imageRefinerInitParam.enable_fine_exposure_fusion = 1;
        imageRefinerInitParam.format = mInitParam.format;
        imageRefinerInitParam.num_evs = 3;
        imageRefinerInitParam.num_input = 3;
        imageRefinerInitParam.height = mInitParam.still_height;
        imageRefinerInitParam.width = mInitParam.still_width;
        // The stride is set equal to the still width.
        imageRefinerInitParam.stride = mInitParam.still_width;
        imageRefinerInitParam.params_cfg_file = MORPHO_IMAGE_REFINER_TUNING_PARAMS_XML;

        synchronized (mAttachStopLock) {
            // Checked again under the lock, because a finish may have released the engine since
            // the check at the top of this method.
            if (mMorphoPanorama != null) {
                long start = SystemClock.uptimeMillis();
                int ret = mMorphoPanorama.attachStillImage(imageFusionData, imageRefinerInitParam, imageID, imageFusionData.getBaseTimestamp());
                if (ret != 0) {
                    LogUtil.e(TAG, "onBurstCaptureFinished attachStillImage() failed=" + ret);
                } else {
                    LogUtil.i(TAG, "onBurstCaptureFinished attachStillImage() success= " + ret + ", cost=" + (SystemClock.uptimeMillis() - start));

                }
                // Uses the status recorded when the id was queued; these values force a finish
                // after the attach.
                switch (status) {
                    case 1:
                    case 9:
                    case 15:
                        LogUtil.d(TAG, "attachStillImage error:" + status + ", to forceQuit");
                        finishPanoramaShooting(true);
                        break;
                    default:
                        break;
                }
            }
        }
        LogUtil.i(TAG, "handleCaptureBurstComplete: ---");
    }

    /**
     * Posts the end of shooting to the preview thread. With no engine nothing happens, so repeated
     * calls do nothing; a non-forced call is also dropped while a burst is pending. Otherwise it
     * stops the preview stream, unlocks 3A, stops the engine with the result callback, releases
     * it, and posts the stop and finish messages to the UI.
     */
    private void finishPanoramaShooting(boolean force) {
        getPreviewHandler().post(() -> {
            if (mMorphoPanorama == null || (mRequestTakePicture && !force) ) {
                LogUtil.d(TAG, "capture not completed, don't finishPanoramaShooting");
                return;
            }

            playSound(2);
            mYuvPreview.stopPreview();
            mModuleReference.getFeatureManager().lock3A(false);
            mModuleRequester.onPanoramaCaptureEnd();

            final long start = System.currentTimeMillis();
            mDateTaken[1] = start;
            mInitParam.mDateTaken[1] = start;

            if (mOutputInterface != null) {
                mOutputInterface.postMessageToUi(IModeOutputCmd.MG_OUTPUT_DATA_PANORAMA_STOP, null, 0, 0);
            }

            synchronized (mAttachStopLock) {
                if (mMorphoPanorama != null) {
                    // The final image arrives through mPanoramaResultCallback. The engine is
                    // stopped, finished and nulled under the lock, so no attach can run on a
                    // released engine.
                    final int result = mMorphoPanorama.stop(mPanoramaResultCallback);
                    mMorphoPanorama.finish();
                    mMorphoPanorama = null;
                    final String msg = "finishPanoramaShooting: success=" + result + ", cost=" + (System.currentTimeMillis() - start);

                    if (result != 0) {
                        LogUtil.e(TAG, msg);
                    } else {
                        LogUtil.i(TAG, msg);
                    }
                }
            }

            if (mOutputInterface != null) {
                mOutputInterface.postMessageToUi(IModeOutputCmd.MG_OUTPUT_DATA_PANORAMA_FINISH, null, 0, 0);
            }
        });
    }

    /**
     * Creates a named looper thread on first use; synchronized so that concurrent callers get one
     * thread. After releaseWorkHandler the next call creates a new thread.
     */
    private synchronized Handler getWorkHandler() {
        if (mWorkHandler == null) {
            HandlerThread handlerThread = new HandlerThread("PanoWorkHandler");
            handlerThread.start();
            mWorkHandler = new Handler(handlerThread.getLooper());
        }
        return mWorkHandler;
    }

    private synchronized Handler getPreviewHandler() {
        if (mPreviewHandler == null) {
            HandlerThread handlerThread = new HandlerThread("PanoPreviewHandler");
            handlerThread.start();
            mPreviewHandler = new Handler(handlerThread.getLooper());
        }
        return mPreviewHandler;
    }

    private synchronized void releaseWorkHandler() {
        if (mWorkHandler != null) {
            // quitSafely lets messages that are already due run before the looper exits, so
            // release tasks posted just before this call still run.
            mWorkHandler.getLooper().quitSafely();
            mWorkHandler = null;
        }
    }

    private synchronized void releasePreviewHandler() {
        if (mPreviewHandler != null) {
            mPreviewHandler.getLooper().quitSafely();
            mPreviewHandler = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPreviewHandler().post(()->{
            this.mTexturePreview.release();
            mYuvPreview.release();
        });
        getWorkHandler().post(() -> this.mYuvCapture.release());
        releaseWorkHandler();
        releasePreviewHandler();
        mTempBuf = null;

        ImageFusionData.ImageInfo[] imageInfo = imageFusionData.getImageInfoArray();
        if (imageInfo != null) {
            // Clears the input buffers of the last burst held in the fusion data.
            for (int i = 0; i < imageInfo.length; i++) {
                imageInfo[i].setInputImage(null);
            }
        }
        imageInfos = null;
        imageFusionData = null;
        mSensorData = null;
    }

    /**
     * Computes the engine thumb size in display orientation and a display rect with the view
     * height and a proportional width, builds the mapping matrix, and sends the rect to the UI.
     * For example, a 28800x1080 thumb in a view 200 high gives a width of 200*28800/1080 = 5333.
     */
    private void allocateDisplayBuffers() {
        // get thumb size
        mPreviewThumbW = mInitParam.preview_img_width;
        mPreviewThumbH = mInitParam.preview_img_height;

        if (mRotatePreview == 90 || mRotatePreview == 270) {
            mPreviewThumbW = mInitParam.preview_img_height;
            mPreviewThumbH = mInitParam.preview_img_width;
        }

        int dw = mDisplayThumbH * mPreviewThumbW / mPreviewThumbH;

        mSrcRect = new Rect(0, 0, mPreviewThumbW, mPreviewThumbH);
        mDstRect = new Rect(0, 0, dw, mDisplayThumbH);

        mSrcToDstMat = new Matrix();

        // mDstRect shares the thumb's aspect up to integer rounding, so the CENTER fit comes down
        // to an almost uniform scale from the origin.
        mSrcToDstMat.setRectToRect(new RectF(mSrcRect), new RectF(mDstRect), Matrix.ScaleToFit.CENTER);

        LogUtil.i(TAG, "allocateDisplayBuffers: pwxph=" + mPreviewThumbW + "," + mPreviewThumbH + ", dwxdh=" + mDisplayThumbW + "," + mDisplayThumbH + ", dst=" + mDstRect);
        postMessageToUi(IModeOutputCmd.MG_OUTPUT_DATA_PANORAMA_LAYOUT, mDstRect, 0);
    }

    /**
     * Engine frame callbacks: the stitched preview is scaled for display, and the guide points
     * drive the UI arrow and the burst triggers.
     */
    private class PanoramaFrameEngineCallback implements MorphoPanorama.OnFrameCallback {

        @Override
        public void onPreviewUpdate(Bitmap bitmap, int errorStatus, int angle, int[] status) {
            mStatus = status;
            mPreviewImage = bitmap;

            // scale the engine preview into the display rect
            Bitmap scaled = Bitmap.createBitmap(mDstRect.width(), mDstRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaled);
            canvas.drawColor(0, android.graphics.PorterDuff.Mode.SRC);
            canvas.drawBitmap(mPreviewImage, null, mDstRect, null);
            mOutputInterface.postMessageToUi(IModeOutputCmd.MG_OUTPUT_DATA_PANORAMA_PREVIEW, scaled, 0, 0);
        }

        @Override
        public void onGuidancePosUpdate(Point ptCur, Point ptGoal) {
            // for AUTO animation
            if (mImageID[0] < 0) {
                // Rotation comes before mapping because the matrix expects thumb coordinates in
                // display orientation; both points are changed in place.
                rotatePreviewPoints(ptCur);
                rotatePreviewPoints(ptGoal);
                mapPreviewPoints(ptCur);
                mapPreviewPoints(ptGoal);

                mOutputInterface.postMessageToUi(IModeOutputCmd.MG_OUTPUT_DATA_PANORAMA_MOVE, new Point[] {ptCur, ptGoal},
                        checkResultState(mStatus[0]), 0);
            }

            // for TAKE picture mode
            if (mFirstTakePicture && !mRequestTakePicture) {
                // The first burst waits for a zero status, then inserts id 0 at the head of the
                // queue, so this burst pairs with it ahead of any tagged ids.
                if (mStatus[0] != 0) {
                    return;
                }
                synchronized (mImageIDList) {
                    mImageIDList.add(0, 0);
                    mImageStatusList.add(0,mStatus[0]);
                }
                takeStillImage();
                mFirstTakePicture = false;
            }

            // Measured on the points as they now stand: in display pixels when the block above
            // ran, otherwise in engine coordinates.
            double distanceBetweenCurAndGoal =
                    Math.sqrt(Math.pow(ptCur.x- ptGoal.x,2)+Math.pow(ptCur.y- ptGoal.y,2));

            // A zero distance does not trigger, nor does any point while a burst or a tag request
            // is pending. Setting mUseImage makes the next preview frame tagged, and its id is
            // queued for this burst.
            if (distanceBetweenCurAndGoal < mDiffRadius
                    && distanceBetweenCurAndGoal > 0 && !mRequestTakePicture &&
                    mUseImage == 0) {
                mUseImage = 1;
                //use this point to trigger capture.
                mOutputInterface.postMessageToUi(10440, ptGoal,
                        checkResultState(mStatus[0]), 0);
                takeStillImage();
                mFirstTakePicture = false;
            }

        }
    }

    private class PanoramaResultCallback implements MorphoPanorama.OnResultCallback {
        /**
         * Gets the final panorama from the engine's stop call; only NV21 output is saved, and any
         * other format is dropped.
         */
        @Override
        public void onDataAvailable(byte[] data, int format, int width, int height) {
            LogUtil.i(TAG, "onDataAvailable: ");
            // data is the panorama image
            mDateTaken[0] = System.currentTimeMillis();

            if (format == MorphoPanoramaImageFormat.FORMAT_NV21) {
                YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);

                int waterMarkType = getWaterMarkStatus();
                TotalCaptureResult totalCaptureResult = mLastCaptureResult;
                // The label style first replaces the image with one that has room for a label
                // below and then draws the watermark. The other style draws an EXIF-style
                // watermark using the sensor size and the last base result.
                if (WaterMarkManager.isWaterMarkOn(waterMarkType)) {
                    if (WaterMarkManager.isWaterMarkLabel(waterMarkType)) {
                        int marginBottom = WaterMarkManager.measureLabelHeight(image.getWidth(), image.getHeight());
                        image = WaterMarkManager.addLabel(image.getYuvData(), image.getWidth(), image.getHeight(), marginBottom);
                        WaterMarkManager.addWaterMarkWithLabel(ProductConfig.sDeviceBrandName, image.getYuvData(), image.getWidth(), image.getHeight(), marginBottom, waterMarkType);
                    } else {
                        WaterMarkManager.addExifWatermark(mSensorPhysicalSize, totalCaptureResult, image.getYuvData(), image.getWidth(), image.getHeight(), waterMarkType);
                    }
                }

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Encodes the whole frame to JPEG at quality 90.
                image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 90, os);

                byte[] jpegData = os.toByteArray();

                // Uses the time stored when the data arrived as the photo's date.
                JpegData jpegPriority = new JpegData(jpegData, mDateTaken[0], image.getWidth(), image.getHeight());
                MakerNote makerNote = new MakerNote();


                makerNote.put("MODE", "PANOHDR");
                jpegPriority.addExifMessage(System.currentTimeMillis(), 0, false, mModuleReference.getSettingProxy().getCurLocation(), totalCaptureResult, makerNote.build());
                addPhotoToStorage(jpegPriority, "");
            }
        }
    }

    /**
     * Pairs an ISO (ss) with an exposure time in nanoseconds, the unit of SENSOR_EXPOSURE_TIME.
     */
    static class MateData {
        public int ss;
        public long exp;

        MateData(int ss, long exp) {
            this.ss = ss;
            this.exp = exp;
        }
    }

    /**
     * Scales exposure by 2^evIndex. A negative index lowers ISO first and lets exposure make up
     * what clamping leaves out; a positive index lengthens exposure first and lets ISO make up the
     * rest. For example, ISO 100 with a minimum of 100 at -2 gives 25, clamped to 100, so exposure
     * becomes a quarter. At +2, 50 ms with a 100 ms maximum gives 200, clamped to 100, so ISO
     * doubles. configOutputStream must have set both ranges.
     */
    MateData getNewMateDataByEv(
            final MateData mateData,
            int evIndex) {
        int ss_new = mateData.ss;
        long exp_new = mateData.exp;
        // ln 2, so exp(ln2 * ev) equals 2^ev: -2 gives 0.25 and +2 gives 4.
        final float RATIO_RATE_DEFAULT = (float)Math.log(2);
        boolean shorterExpFaster = evIndex < 0;
        if (shorterExpFaster) {
            // decrement: lower sensitivity
            double ssDouble = mateData.ss * Math.exp(RATIO_RATE_DEFAULT * (float) evIndex);
            ss_new = mSensitivityRange.clamp((int) Math.rint(ssDouble));
            exp_new = mExposureTimeRange.clamp(
                    (long) Math.rint(mateData.exp * ssDouble / ss_new));
        } else {
            // increment: longer exposure time
            double expDouble = mateData.exp * Math.exp(RATIO_RATE_DEFAULT * (float) evIndex);
            exp_new = mExposureTimeRange.clamp((long) Math.rint(expDouble));
            ss_new = mSensitivityRange.clamp(
                    (int) Math.rint(mateData.ss * expDouble / exp_new));
        }
        return new MateData(ss_new, exp_new);
    }

    @Override
    public int getSessionType() {
        return 36865;
    }
}
