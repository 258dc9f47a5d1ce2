/*
 * Runs a three-exposure panorama capture: a YUV preview stream sends each frame to a panorama
 * engine. Whenever the engine's guide target is reached, a burst of base, -2 EV and +2 EV stills
 * is taken, fused and attached to the engine under the image id the engine assigned. The shutter
 * button starts a session on a lazily created preview thread (lock 3A, start the YUV stream, init
 * and start the engine) or ends it; pause, a full-round gyroscope detection and some engine status
 * codes also end it. Gyroscope and accelerometer samples go to the engine, and a separate round
 * detector also gets gyroscope samples. Bursts complete on a work thread, so mAttachStopLock keeps
 * still attachment and engine stop apart, and the stitched NV21 result is watermarked, encoded to
 * JPEG with EXIF and stored by PanoramaResultCallback.
 */
package com.taltato.camera.mode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.taltato.camera.mode.panorama_gp.GyroscopeRoundDetector;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.submode.IPanoramaMode;
import com.taltato.cameracore.context.module.submode.util.ViewAngleUtil;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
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
 * Holds per-session state across three threads: the preview handler thread, the work handler
 * thread and the sensor callback thread.
 */
public class PanoHDRMode extends AbstractModeImpl implements SensorEventListener, IPanoramaMode {
    private static final String TAG = "PanoHDRMode";
    public static final boolean USE_ROUND_AUTO_END = true;
    /**
     * Passed unchanged to the engine as goal_angle in startPanoramaShooting.
     */
    private static final double GOAL_ANGLE = 460;
    private static final int APP_DIRECTION_PORTRAIT = 0;
    /**
     * Default capture direction. onPanoramaDirectionBtnClicked maps button 0 to this value 4 and
     * button 1 to 5, and rotatePreviewPoints treats 4 apart from every other direction.
     */
    private static final int APP_DIRECTION_LANDSCAPE = 4;
    private static final int APP_DIRECTION_AUTO = 2;
    private static final int APP_DIRECTION_HORIZONTAL = APP_DIRECTION_PORTRAIT;
    /**
     * APP_DIRECTION_PORTRAIT (0) and this value (1) are also reused as the off and on values of
     * mUseImage, and 0 as the placeholder id of a session's first still.
     */
    private static final int APP_DIRECTION_VERTICAL = 0x1;
    private static final int APP_DIRECTION_PORTRAIT_HORIZONTAL = 0x0;
    private static final int MIN_SHOOT_WIDTH = 320;
    private static final int MIN_SHOOT_HEIGHT = 240;
    private static final int SETTING_ROUND_AUTO_END_OFF = 0;
    // camera
    protected static final int[][] ASPECT_TABLE = {
            {16, 9}, // 0: 16:9
            {4, 3},  // 1: 4:3
            {1, 1},  // 2: 1:1
    };
    /**
     * Three use cases share one session: the texture stream for the on-screen preview, a YUV
     * preview stream started only while shooting, and a YUV still capture used for the three-frame
     * bursts.
     */
    private final TexturePreview mTexturePreview;
    private final YuvPreview mYuvPreview;
    private final YuvImageCapture mYuvCapture;
    private CaptureInitParam mInitParam;
    /**
     * Latest preview result, written by the preview capture callback. takeStillImage derives the
     * bracketed exposures from its sensitivity and exposure time, and the shutter click reads
     * analytics values from it.
     */
    private TotalCaptureResult mPreviewCaptureResult;
    /**
     * Base-frame result of the most recent burst, used for the EXIF and watermark data of the
     * saved panorama.
     */
    private TotalCaptureResult mLastCaptureResult;
    private Size mPictureSize;
    private Size mPreviewSize;
    /**
     * Filled in configOutputStream and used to clamp the bracketed ISO and exposure time in
     * getNewMateDataByEv.
     */
    private Range<Integer> mSensitivityRange;
    private Range<Long> mExposureTimeRange;
    private SizeF mSensorPhysicalSize;
    private Handler mPreviewHandler;
    /**
     * Non-null only between startPanoramaShooting and the teardown in finishPanoramaShooting. It
     * is volatile because the sensor thread, the preview handler thread and the work handler
     * thread all read it, and each reader checks it for null before use.
     */
    private volatile MorphoPanorama mMorphoPanorama;
    /**
     * Created once and reused across sessions: the frame callback is set on each new engine, and
     * the result callback is handed over at stop().
     */
    private PanoramaFrameEngineCallback mPanoramaFrameEngineCallback;
    private PanoramaResultCallback mPanoramaResultCallback;
    // sensor
    
    private SensorManager mSensorManager;
    private Sensor mMagneticField;
    private Sensor mAccelerometer;
    private Sensor mRotationVector;
    private Sensor mGyroscope;
    /**
     * Guards the single mSensorData object, which is overwritten in place for every event before
     * being passed to the engine.
     */
    private final Object mSensorSyncObj = new Object();
    private SensorData mSensorData;
    /**
     * Gets gyroscope events through its own registration. updateDirection gives it a start
     * position, and attachPreviewImage polls detect() after each frame, ending the session once it
     * reports true.
     */
    private final GyroscopeRoundDetector mRoundDetector;
    // viewangle
    public class ViewAngle {
        public double horizontal;
        public double vertical;
        public double diagonal;

        public ViewAngle(double h, double v, double d) {
            horizontal = h;
            vertical = v;
            diagonal = d;
        }
    }
    /**
     * Computed once per stream configuration for the picture size. Its diagonal goes to the engine
     * init, and its horizontal and vertical values go to the round detector.
     */
    private ViewAngle mViewAngleDefault;
    /**
     * Rotations in degrees: output from the capture orientation, UI from the sensor orientation,
     * and preview as their difference modulo 360, all set in startPanoramaShooting.
     */
    private int mRotateUI;
    private int mRotateOutput;
    private int mRotatePreview;
    /**
     * Half the size difference between the two guide dimensions, in pixels. onGuidancePosUpdate
     * requests a still when the guide points are closer than this.
     */
    private int mDiffRadius;
    /**
     * Engine preview canvas size after swapping for a 90 or 270 degree preview rotation.
     */
    private int mPreviewThumbW;
    private int mPreviewThumbH;
    /**
     * Size of the on-screen panorama view, reported by onPanoramaViewInited. A width of zero or
     * less blocks the shutter.
     */
    private int mDisplayThumbW;
    private int mDisplayThumbH;
    private int mAppDeviceRotation = APP_DIRECTION_PORTRAIT;
    private int mAppPanoramaDirection = APP_DIRECTION_PORTRAIT;
    private int mAppPanoramaDirectionSettings = APP_DIRECTION_PORTRAIT;
    private int mPreviewCroppingAdjustByAuto = APP_DIRECTION_PORTRAIT;
    private float mPreviewCroppingRatio = APP_DIRECTION_PORTRAIT;
    /**
     * Image ids and engine statuses queued for pending still bursts, kept in step under the
     * mImageIDList lock. attachPreviewImage and onGuidancePosUpdate add entries, and
     * handleCaptureBurstComplete removes the front entry of each.
     */
    private final ArrayList<Integer> mImageIDList = new ArrayList<>();
    private final ArrayList<Integer> mImageStatusList = new ArrayList<>();
    /**
     * Index 0 holds the session start time, later overwritten when the result arrives, and index 1
     * holds the stop time.
     */
    private final long[] mDateTaken = new long[2];
    /**
     * One-element out parameter filled by attachPreview; reset to -1 at each start.
     */
    private final int[] mImageID = new int[1];
    /**
     * Status array last handed over by onPreviewUpdate. The reference itself is replaced, so
     * readers see the engine's most recent array.
     */
    private int[] mStatus = new int[1];
    /**
     * Direction passed to the engine init: 4 by default, or as set by the direction button.
     */
    private int mCaptureDirection = APP_DIRECTION_LANDSCAPE;
    /**
     * Flag passed to attachPreview. It becomes 1 after a guided still is requested, so the next
     * successful attach records the id the engine returns, and then drops back to 0.
     */
    private int mUseImage = APP_DIRECTION_PORTRAIT;
    /**
     * True until the first still of a session is requested; onGuidancePosUpdate takes that still
     * as soon as the status is 0.
     */
    private boolean mFirstTakePicture = true;
    /**
     * True from takeStillImage until its burst callback runs. While set, it blocks the shutter,
     * further stills and a non-forced finish.
     */
    private boolean mRequestTakePicture = false;
    /**
     * Out parameter for getDirection; mPrevDirection keeps the value from the previous frame.
     */
    private int[] mDirection = new int[1];
    private int mPrevDirection;
    private Bitmap mPreviewImage;
    private Rect mDstRect;
    private Rect mSrcRect;
    private Matrix mSrcToDstMat;
    /**
     * NV21 conversion buffer, reused across preview frames and reallocated only when a larger
     * frame arrives.
     */
    private byte[] mTempBuf;
    /**
     * Passed to the engine init as use_threshold and far_threshold.
     */
    private static final int USE_THRES = 10;
    private static final int FAR_THRES = 50;
    private ImageFusionData imageFusionData = new ImageFusionData();
    /**
     * One slot per burst frame: 0 for the base frame, 1 for -2 EV, 2 for +2 EV.
     */
    private ImageFusionData.ImageInfo[] imageInfos = new ImageFusionData.ImageInfo[3];
    /**
     * Format name given to both the engine init and the refiner parameters.
     */
    public static final String FORMAT = "YVU420_SEMIPLANAR";
    // for refiner
    public static final String MORPHO_IMAGE_REFINER_TUNING_PARAMS_XML = "/system/etc/morpho_image_refiner_tuning_params.xml";
    /**
     * Held while a still is attached and while the engine is stopped, finished and cleared. This
     * stops a burst finishing on the work thread from attaching to an engine being torn down on
     * the preview thread.
     */
    private final Object mAttachStopLock = new Object();
    private static final float ACCEPTABLE_ASPECT_RANGE = 0.01f;
    private static final int NEXT_GUIDE_NUM = 4;
    private Handler mWorkHandler;

    /**
     * Builds the three use cases and an intercept callback whose hooks all return true. It then
     * records the default sensor of each of the four types present, leaving a field null when its
     * type is absent so configPreview skips it.
     */
    public PanoHDRMode(int modeId, IModuleReference moduleReference, IModuleRequester requester) {
        super(modeId, moduleReference, requester);
        mTexturePreview = new TexturePreview(moduleReference, requester);
        mYuvPreview = new YuvPreview(moduleReference,requester, ImageFormat.YUV_420_888, 3);
        mYuvCapture = new YuvImageCapture(moduleReference, requester, ImageFormat.YUV_420_888, 3, 3L);
        mYuvCapture.setInterceptCaptureCallback(new ImageCapture.InterceptCaptureCallback() {
            @Override
            public boolean onCaptureStart() {
                return true;
            }

            @Override
            public boolean onCaptureFail() {
                return true;
            }

            @Override
            public boolean onCaptureEnd() {
                return true;
            }

            @Override
            public boolean onShutter() {
                return true;
            }
        });
        // sensor
        mSensorManager = (SensorManager)
                moduleReference.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        // Walks every sensor only to learn which types exist. Each matching type stores the
        // platform default sensor for that type, so several sensors of one type still yield a
        // single field value.
        for (Sensor s : mSensorManager.getSensorList(
                Sensor.TYPE_ALL)) {
            switch (s.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    mRotationVector = mSensorManager
                            .getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                    break;
            }
        }
        mRoundDetector = new GyroscopeRoundDetector();
    }

    /**
     * Stores the sizes and sensor ranges that startPanoramaShooting and getNewMateDataByEv need
     * later, so it must run before the shutter can start a session.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture,
                                                        Size previewSize,
                                                        Size pictureSize,
                                                        CaptureRequest.Builder builder) {
        ArrayList<OutputConfiguration> outputConfigurations = new ArrayList<>();
        mTexturePreview.configOutputStream(outputConfigurations, surfaceTexture, previewSize, builder);
        mYuvPreview.configOutputStream(outputConfigurations, surfaceTexture, previewSize, builder);
        mYuvCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize, builder);
        mPictureSize = pictureSize;
        mPreviewSize = previewSize;
        //计算一次角度。
        mViewAngleDefault = getViewAngle(pictureSize);
        CameraCharacteristics characteristics = getCameraCharacteristics();
        mSensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        mExposureTimeRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        mSensorPhysicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        return outputConfigurations;
    }

    /**
     * return the sensor aspect
     * index={0,1,2} = {16:9,4:3,1:1}
     *
     * @return sensorAspect
     */
    public int[] getSensorAspect() {
        // Returns a two-element width:height pair from ASPECT_TABLE, e.g. {4, 3} for a 4000x3000
        // pixel array. getBaseAspect ignores its arguments and classifies the active array size
        // instead.
        CameraCharacteristics characteristics = getCameraCharacteristics();

        float sensorWidth = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).getWidth();
        float sensorHeight = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).getHeight();

        int sensorAspectRaw = 0;
        if (sensorWidth == sensorHeight) {
            // square physical size: derive the aspect from the pixel array size
            Size size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            SizeF SENSOR_SIZE_MM_SQ = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            float pixel_size_w = SENSOR_SIZE_MM_SQ.getWidth();
            float pixel_size_h = SENSOR_SIZE_MM_SQ.getHeight();
            // Width and height are equal in this branch, so the ratio of these two products equals
            // the pixel array's own ratio; e.g. a 4000x3000 array classifies as 4:3.
            SizeF pixelSizeWH = new SizeF(pixel_size_w * size.getWidth() / 1000f, pixel_size_h * size.getHeight() / 1000f);
            sensorAspectRaw = getAspectTableIndex(pixelSizeWH.getWidth(), pixelSizeWH.getHeight());
        } else {
            float sensor_size_w = sensorWidth;
            float sensor_size_h = sensorHeight;
            SizeF sensorSize = new SizeF(sensor_size_w, sensor_size_h);
            sensorAspectRaw = getBaseAspect(sensorSize.getWidth(), sensorSize.getHeight());
        }
        return new int[]{ASPECT_TABLE[sensorAspectRaw][0], ASPECT_TABLE[sensorAspectRaw][1]};
    }

    @Override
    public void configPreview(CameraCaptureSession session,CaptureRequest.Builder builder,
                              List<OutputConfiguration>outputConfigurationList,
                              SurfaceTexture surfaceTexture) {
        // Keeps the latest preview result so the shutter click and takeStillImage can read current
        // sensitivity, exposure time and analytics values.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback(){
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                mPreviewCaptureResult = result;
            }
        });
        mTexturePreview.configPreview(session, builder, outputConfigurationList, surfaceTexture);
        try {
            // Vendor key that not every device defines; the catch lets preview configuration
            // continue without it.
            builder.set(SettingCharacteristics.NT_PANORAMA_NIGHT_ENABLE, 1);
        }catch (java.lang.IllegalArgumentException e) {
            LogUtil.w(TAG, "cannot find tag: NT_PANORAMA_NIGHT_ENABLE");
        }
        // The gyroscope goes to this listener at UI rate and to the round detector at the fastest
        // rate. The accelerometer and magnetic field are registered only when both exist.
        if (null != mGyroscope) {
            mSensorManager.registerListener(this, mGyroscope, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(mRoundDetector, mGyroscope, SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (null != mRotationVector) {
            mSensorManager.registerListener(this, mRotationVector, SensorManager.SENSOR_DELAY_UI);
        }
        if (null != mAccelerometer && null != mMagneticField) {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, mMagneticField, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onPause() {
        // Requests a non-forced finish, which is skipped while a burst is pending; in that case
        // the burst callback sees mIsPause and finishes instead. All sensor listeners are then
        // removed.
        super.onPause();
        finishPanoramaShooting(false);
        mSensorManager.unregisterListener(this);
        mSensorManager.unregisterListener(mRoundDetector);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Copies the event into the shared SensorData. Only accelerometer samples (passed with 1)
        // and gyroscope samples (passed with 0) reach the engine; rotation vector and magnetic
        // field events just overwrite the buffer.
        synchronized (mSensorSyncObj) {
            if (null == mSensorData) {
                mSensorData = new SensorData();
            }
            mSensorData.timestamp = event.timestamp;
            mSensorData.x = event.values[0];
            mSensorData.y = event.values[1];
            mSensorData.z = event.values[2];
            // Read once, so the engine cannot become null between the check and the call if the
            // session ends on another thread.
            MorphoPanorama panorama = mMorphoPanorama;
            if (event.sensor == mAccelerometer) {
                if (null != panorama) {
                    panorama.addSensorData(mSensorData, 1);
                }
            }
            if (event.sensor == mGyroscope) {
                if (null != panorama) {
                    panorama.addSensorData(mSensorData, 0);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onPanoramaViewInited(int w, int h) {
        LogUtil.i(TAG, "onPanoramaViewInited: wxh=" + w + "x" + h);
        mDisplayThumbW = w;
        mDisplayThumbH = h;
    }

    @Override
    public void onPanoramaDirectionBtnClicked(int direction) {
        LogUtil.i(TAG, "onPanoramaDirectionBtnClicked: " + direction);
        // Maps button 0 to 4 and button 1 to 5, and keeps any other value as given.
        // startPanoramaShooting reads it only when it creates an engine, so a change takes effect
        // at the next session.
        mCaptureDirection = direction;
        switch (mCaptureDirection) {
            case 0:
                //horizontal
                mCaptureDirection = 4;
                break;
            case 1:
                //vertical
                mCaptureDirection = 5;
                break;
            default:
                break;
        }

    }
    @Override
    public boolean onShutterButtonClick() {
        LogUtil.i(TAG, "onShutterButtonClick: ");
        // Ignored while a burst is pending, or before onPanoramaViewInited has reported a positive
        // width that allocateDisplayBuffers needs.
        if (mRequestTakePicture | mDisplayThumbW <= 0) {
            return false;
        }
        // Captured at click time, so the analytics below use the preview result that was current
        // then.
        final TotalCaptureResult currentResult = mPreviewCaptureResult;
        // A stopped YUV stream means no session is running, so the click starts one; otherwise it
        // ends the current one.
        if (!mYuvPreview.isPreviewStarted()) {
            // All start work runs on the preview handler thread, the same thread that runs
            // finishPanoramaShooting's teardown, so a start and a finish never interleave.
            getPreviewHandler().post(()->{
                // start shoot
                playSound(1);
                mFirstTakePicture = true;
                mModuleRequester.onPanoramaCaptureStart();
                mModuleReference.getFeatureManager().lock3A(true);
                mYuvPreview.startPreview(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        // acquireLatestImage drops older queued frames, so the engine only sees
                        // the newest frame when processing lags. Closing the image afterwards
                        // returns its buffer to the reader.
                        final Image image = reader.acquireLatestImage();
                        if (null == image) {
                            return;
                        }
                        onFrameAvailable();
                        attachPreviewImage(image, image.getTimestamp());
                        image.close();
                    }
                }, getPreviewHandler());
                CaptureDataTrackingInfo info = new CaptureDataTrackingInfo();
                info.setModeId(getModeId());
                info.setCameraId(mModuleRequester.getCameraId());
                info.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
                info.setWaterMarkStatus(getWaterMarkStatus());
                info.addAlgorithm("PanoHDR");
                float cct = VendorTagUtil.getWbColorTemperatureValue(currentResult);
                int iso = currentResult.get(CaptureResult.SENSOR_SENSITIVITY);
                info.setCct(cct);
                info.setIso(iso);
                info.setIr(SettingCharacteristics.getIR(currentResult));
                info.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
                info.setLuxIndex(SettingCharacteristics.getLuxIndex(currentResult));
                mModuleReference.getCameraDataTracking().trackingData("capture_info", info.toString());

                // Runs after the YUV stream has started, so frames can arrive before the engine
                // exists; attachPreviewImage returns early while mMorphoPanorama is null.
                startPanoramaShooting();
            });
        } else {
            // stop shoot
            finishPanoramaShooting(false);
        }
        return true;
    }

    private void startPanoramaShooting() {
        // Creates and configures an engine only when none exists. The steps after this block run
        // on every call: they reset per-session ids, directions and the start time, size the
        // display mapping and start the engine.
        if (mMorphoPanorama == null) {
            mMorphoPanorama = new MorphoPanoramaGPImpl();
            if (null == mPanoramaFrameEngineCallback) {
                mPanoramaFrameEngineCallback = new PanoramaFrameEngineCallback();
            }
            if (null == mPanoramaResultCallback) {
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
            // With a UI rotation of 90 and an output rotation of 270, this gives (90 - 270 + 360)
            // % 360 = 180. Adding 360 keeps the left operand non-negative for any two values in
            // 0..359.
            mRotatePreview = (mRotateUI - mRotateOutput + 360) % 360;
            mPreviewCroppingAdjustByAuto = 0;
            mInitParam.direction = mCaptureDirection;
            // Output canvases are 15 frame widths long along the sweep, with the frame height
            // across it; e.g. a 4000x3000 still gives a 60000x3000 destination before any swap.
            mInitParam.dst_img_width = mInitParam.still_width * 15;
            mInitParam.dst_img_height = mInitParam.still_height;
            mInitParam.preview_img_width = mInitParam.preview_width * 15;
            mInitParam.preview_img_height = mInitParam.preview_height;
            mInitParam.reverse_warning_threshold = .5;
            Resources res = mModuleReference.getActivity().getResources();
            float arrow  = res.getDimension(R.dimen.panorama_night_arrow_size);
            float circle  = res.getDimension(R.dimen.panorama_target_arrow_size);
            // The int cast applies to the difference before halving, e.g. arrow 61.5 px and circle
            // 40 px give (int) 21.5 = 21, then 21 / 2 = 10.
            mDiffRadius  = (int) (arrow - circle) / 2;
            int indicatorHeight = (int) mModuleReference.getActivity().getResources().getDimension(R.dimen.panorama_indicator_height);
            // Ratio of preview width to indicator height; its floor becomes the preview shrink
            // ratio, e.g. 1440 / 120 = 12.
            float previewIndicatorRatio = (float) mPreviewSize.getWidth() / indicatorHeight;
            LogUtil.i(TAG, "startPanoramaShooting: " + indicatorHeight + ", ratio="+ previewIndicatorRatio);
            mInitParam.output_rotation = mRotateOutput;
            mInitParam.preview_rotation = mRotatePreview;
            // For a 90 or 270 output rotation the canvas axes swap, so the long side becomes the
            // height: 60000x3000 turns into 3000x60000.
            if ((mRotateOutput == 90) || (mRotateOutput == 270)) {
                int cliping = mInitParam.dst_img_width;
                mInitParam.dst_img_width = mInitParam.dst_img_height;
                mInitParam.dst_img_height = cliping;
                int preclip = mInitParam.preview_img_width;
                mInitParam.preview_img_width = mInitParam.preview_img_height;
                mInitParam.preview_img_height = preclip;
            }
            mInitParam.preview_shrink_ratio = (int) Math.floor(previewIndicatorRatio);
            mInitParam.goal_angle = GOAL_ANGLE;
            // A non-zero init result is only logged; the start() call below still runs.
            int ble = mMorphoPanorama.init(mInitParam);
            if (0 != ble) {
                LogUtil.e(TAG, "startPanoramaShooting: mMorphoPanorama.init failed=" + ble);
            }
        }
        // -1 means no still id has been assigned yet; onGuidancePosUpdate forwards guide points
        // only while this stays negative.
        mImageID[0] = -1;
        mDirection[0] = mInitParam.direction;
        mPrevDirection = mInitParam.direction;
        // The same start time goes to the local array and to the init parameters;
        // finishPanoramaShooting writes index 1 of both.
        mDateTaken[0] = System.currentTimeMillis();
        mInitParam.mDateTaken[0] = System.currentTimeMillis();
        // Must follow the rotation setup above, because the display mapping depends on
        // mRotatePreview and the init preview sizes.
        allocateDisplayBuffers();
        int ble = mMorphoPanorama.start();
        if (0 != ble) {
            LogUtil.e(TAG, "startPanoramaShooting: " + "mMorphoPanorama.start() failed=" + ble);
        }
        // Clears ids queued by an earlier session.
        synchronized (mImageIDList) {
            mImageIDList.clear();
            mImageStatusList.clear();
        }
    }

    public void attachPreviewImage(Image targetImage, long timeStamp) {
        // Runs on the preview handler for every YUV frame. It converts the frame, hands it to the
        // engine with the current mUseImage flag, records any newly assigned still id, then
        // updates direction tracking and checks for a completed round.
        if (null == mMorphoPanorama) {
            return;
        }
        // NV21 needs width*height luma bytes plus half that again for the interleaved chroma, e.g.
        // 1920x1080 needs 3110400 bytes.
        if (null == mTempBuf || mTempBuf.length < targetImage.getWidth() * targetImage.getHeight() * 3 / 2) {
            mTempBuf = new byte[targetImage.getWidth() * targetImage.getHeight() * 3 / 2];
        }
        SubModeUtil.imageToNV21(targetImage, mTempBuf);
        int ble = mMorphoPanorama.attachPreview(mTempBuf,
                mImageID, timeStamp,
                mUseImage);
        if (0 != ble) {
            LogUtil.e(TAG, "AttachPreviewRunnable ble.run: failed=" + ble);
        } else {
            int id = mImageID[0];
            // A negative id means the engine assigned no still slot for this frame, so mUseImage
            // stays 1 and the next frame tries again.
            if (id >= 0) {
                if (APP_DIRECTION_VERTICAL == mUseImage) {
                    synchronized (mImageIDList) {
                        // Paired with the burst already requested by onGuidancePosUpdate;
                        // handleCaptureBurstComplete consumes this entry.
                        mImageIDList.add(id);
                        mImageStatusList.add(mStatus[0]);
                    }
                    LogUtil.d(TAG, "set the next still image id:" + mStatus[0]);
                    mUseImage = APP_DIRECTION_PORTRAIT;
                }
            }
        }
        updateDirection();
        // A true result forces the finish even while a burst is pending.
        if (mRoundDetector.detect() == true) {
            LogUtil.i(TAG, "mRoundDetector.detect(): finishPanoramaShooting");
            finishPanoramaShooting(true);
        }
    }

    private int checkResultState(int status) {
        // Turns an engine status into the argument posted with guide updates. Status 4 yields
        // 32896; statuses 1, 9 and 12 to 15 force the session to finish and yield 0, as every
        // other status does.
        switch (status) {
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
                return 0;
            default:
                return 0;
        }
    }

    private void updateDirection() {
        // Reads the engine direction on each frame. Whenever it leaves the initial direction
        // (previous value equal to it, current value different), the round detector is seeded with
        // the output rotation, the new direction and the view angles truncated to whole degrees,
        // e.g. 66.8 becomes 66.
        if (null == mMorphoPanorama) {
            return;
        }
        int ble = mMorphoPanorama.getDirection(mDirection);
        // A failed query is only logged; mDirection keeps whatever value the call left in it.
        if (ble != 0) {
            LogUtil.e(TAG, "mMorphoPanorama.getDirection=" + mDirection[0]);
        }
        if ((mPrevDirection == mInitParam.direction)
                && (mDirection[0] != mInitParam.direction)) {
            mRoundDetector.setStartPosition(mRotateOutput,
                        mDirection[0],
                            (int) mViewAngleDefault.horizontal,
                            (int) mViewAngleDefault.vertical);

        }
        mPrevDirection = mDirection[0];
    }

    private void takeStillImage() {
        // Builds a three-request burst from one builder, in the order base, -2 EV, +2 EV;
        // handleCaptureBurstComplete relies on this order. Each build() snapshots the builder, so
        // the later manual exposure settings do not change the base request.
        mRequestTakePicture = true;
        List<CaptureRequest> captureRequests = new ArrayList<>();
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        mTexturePreview.configCaptureRequestBuilder(builder);
        mYuvCapture.configCaptureRequestBuilder(builder);
        try {
            builder.set(SettingCharacteristics.NT_PANORAMA_NIGHT_ENABLE, 1);
        }catch (java.lang.IllegalArgumentException e) {
            LogUtil.w(TAG, "cannot find tag: NT_PANORAMA_NIGHT_ENABLE");
        }
        // The base frame keeps auto exposure, but locked, with zero exposure compensation and ZSL
        // disabled.
        builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        captureRequests.add(builder.build());
        //前曝光
        Integer ss = mPreviewCaptureResult.get(CaptureResult.SENSOR_SENSITIVITY);
        Long exposureTime = mPreviewCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        MateData frontEv = getNewMateDataByEv(new MateData(ss, exposureTime), -2);
        // Auto exposure is switched off so the sensor uses the manual sensitivity and exposure
        // time set below.
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        builder.set(CaptureRequest.SENSOR_SENSITIVITY, frontEv.ss);
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, frontEv.exp);
        captureRequests.add(builder.build());
        //back曝光
        MateData backEv = getNewMateDataByEv(new MateData(ss, exposureTime), 2);
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        builder.set(CaptureRequest.SENSOR_SENSITIVITY, backEv.ss);
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, backEv.exp);
        captureRequests.add(builder.build());
        LogUtil.i(TAG, "takeStillImage");
        // The burst callback runs on the work handler thread, not the preview thread.
        mYuvCapture.captureBurst(captureRequests, new ImageCapture.CaptureBurstCallback() {
            @Override
            public void onCaptureBurstComplete(List<TotalCaptureResult> results, List<Image> images,Bitmap thumbnailBitmap) {
                try {
                    handleCaptureBurstComplete(results, images);
                } catch (Exception e) {
                    LogUtil.w(TAG, "handleCaptureBurstComplete e:" + e);
                }
                // Cleared only after the still is attached, so a finish that pause requested in
                // the meantime is carried out here instead.
                mRequestTakePicture = false;
                if (mIsPause) {
                    finishPanoramaShooting(false);
                }
            }
        }, getWorkHandler(),false,false, 1);
    }

    public void handleCaptureBurstComplete(List<TotalCaptureResult> metadataList, List<Image> imageList) {
        // Expects exactly three results and images in request order. Index 0 is the base frame,
        // whose timestamp anchors the fusion and whose result is kept for EXIF; 1 is -2 EV and 2
        // is +2 EV.
        if (null == mMorphoPanorama) {
            LogUtil.w(TAG, "handleCaptureBurstComplete: skipped for mMorphoPanorama == null");
            // Closing each discarded image returns its buffer to the capture reader.
            for (Image image : imageList) {
                image.close();
            }
            return;
        }
        LogUtil.i(TAG, "handleCaptureBurstComplete: +++");
        for (int index = 0; index < 3; index++) {
            TotalCaptureResult result = metadataList.get(index);
            Image image = imageList.get(index);
            int isBaseImage = 0;
            int ev = 0;
            if (index == 0) {
                imageFusionData.setBaseTimestamp(result.get(CaptureResult.SENSOR_TIMESTAMP));
                isBaseImage = 1;
                mLastCaptureResult = result;
            }
            if (index == 1) {
                isBaseImage = 0;
                ev = -2;
            }
            if (index == 2) {
                isBaseImage = 0;
                ev = 2;
            }

            ImageRerfinerMetaData metaData = new ImageRerfinerMetaData(ev,
                    result.get(CaptureResult.SENSOR_SENSITIVITY),
                    result.get(CaptureResult.SENSOR_EXPOSURE_TIME),
                    isBaseImage);
            LogUtil.i(TAG, "handleCaptureBurstComplete: ev=" + metaData.ev
                    + ",exptime=" + metaData.exp_time
                    + ",iso=" + metaData.iso_speed
                    + "," + metaData.is_base_image);
            ImageFusionData.ImageInfo imageInfo = new ImageFusionData.ImageInfo();
            // Each frame gets its own array because all three must stay alive until the fusion
            // attach below; the image is closed right after conversion.
            byte[] scaleYuv = new byte[image.getWidth() * image.getHeight() * 3 / 2];
            SubModeUtil.imageToNV21(image, scaleYuv);
            image.close();
            imageInfo.setInputImage(scaleYuv);
            imageInfo.setImageRerfinerMetaData(metaData);
            imageInfos[index] = imageInfo;
        }
        int imageId;
        int state;
        // Takes the oldest queued id and status, which belong to the earliest pending burst. The
        // first burst of a session uses the placeholder id 0 that onGuidancePosUpdate pushed.
        synchronized (mImageIDList) {
            imageId = mImageIDList.get(0);
            state = mImageStatusList.get(0);
            mImageIDList.remove(0);
            mImageStatusList.remove(0);
        }
        LogUtil.i(TAG, "onBurstCaptureFinished: id= " + imageId + ", status=" + state);
        imageFusionData.setImageInfoArray(imageInfos);
        final ImageRefinerInitParam param = new ImageRefinerInitParam();
        param.camera_id = 0;
        param.enable_fine_exposure_fusion = 1;
        param.format = mInitParam.format;
        param.num_evs = 3;
        param.num_input = 3;
        param.height = mInitParam.still_height;
        param.width = mInitParam.still_width;
        // Stride equals the still width, matching the tightly packed NV21 arrays built above.
        param.stride = mInitParam.still_width;
        param.params_cfg_file = MORPHO_IMAGE_REFINER_TUNING_PARAMS_XML;
        // Rechecked under the lock because the preview thread may have stopped and cleared the
        // engine while the frames were being converted.
        synchronized (mAttachStopLock) {
            if (null != mMorphoPanorama) {
                long start = SystemClock.uptimeMillis();
                int ble = mMorphoPanorama.attachStillImage(imageFusionData, param, imageId, imageFusionData.getBaseTimestamp());
                if (ble != 0) {
                    LogUtil.e(TAG, "onBurstCaptureFinished attachStillImage() failed=" + ble);
                } else {
                    LogUtil.i(TAG, "onBurstCaptureFinished attachStillImage() success= " + ble + ", cost=" + (SystemClock.uptimeMillis() - start));
                }
                // A still requested under status 1, 9 or 15 ends the session once it has been
                // attached.
                if (state == 1 ||
                        state == 9 ||
                        state == 15) {
                    LogUtil.d(TAG, "attachStillImage error:" + state + ", to forceQuit");
                    finishPanoramaShooting(true);
                }
            }
        }
        LogUtil.i(TAG, "handleCaptureBurstComplete: ---");
    }

    private void finishPanoramaShooting(boolean isForceQuit) {
        // Posts the teardown to the preview handler, so it runs after any frame being attached
        // there. A non-forced call is skipped while a burst is pending. A forced call stops
        // anyway, and that burst's handleCaptureBurstComplete then finds a null engine and only
        // closes its images.
        getPreviewHandler().post(() -> {
            if (null != mMorphoPanorama && (!mRequestTakePicture || isForceQuit)) {
                playSound(2);
                mYuvPreview.stopPreview();
                mModuleReference.getFeatureManager().lock3A(false);
                mModuleRequester.onPanoramaCaptureEnd();
                long start = System.currentTimeMillis();
                // The stop time goes to both date arrays before the engine is stopped.
                mDateTaken[1] = start;
                mInitParam.mDateTaken[1] = start;
                if (null != mOutputInterface) {
                    mOutputInterface.postMessageToUi(20, null, 0, 0);
                }
                synchronized (mAttachStopLock) {
                    if (null != mMorphoPanorama) {
                        // stop() is the only place the result callback is handed to the engine.
                        // The engine is then finished and dropped, so later frames, sensor events
                        // and bursts see null.
                        int ble = mMorphoPanorama.stop(mPanoramaResultCallback);
                        mMorphoPanorama.finish();
                        mMorphoPanorama = null;
                        String debug = "finishPanoramaShooting: success="
                                + ble + ", cost=" + (System.currentTimeMillis() - start);
                        if (0 != ble) {
                            LogUtil.e(TAG, debug);
                        } else {
                            LogUtil.i(TAG, debug);
                        }
                    }
                }
                if (null != mOutputInterface) {
                    mOutputInterface.postMessageToUi(21, null, 0, 0);
                }
            } else {
                LogUtil.d(TAG, "capture not completed, don't finishPanoramaShooting");
            }
        });
    }


    /**
     * Lazily starts a dedicated looper thread; the method is synchronized on this instance so
     * concurrent callers share one handler. The release methods quit the looper and clear the
     * field, so the next call starts a fresh thread.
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
        // Posts the release tasks before quitting the loopers; quitSafely still runs messages that
        // are already due, so the releases execute. Afterwards the fusion buffers are dropped.
        super.onDestroy();
        getPreviewHandler().post(()->{
            mTexturePreview.release();
            mYuvPreview.release();
        });
        getWorkHandler().post(()->mYuvCapture.release());
        releaseWorkHandler();
        releasePreviewHandler();
        mTempBuf = null;
        // Drops the references to the converted frames of the last burst.
        ImageFusionData.ImageInfo[] imageInfo = imageFusionData.getImageInfoArray();
        if (null != imageInfo) {
            for (int i = 0; i < imageInfo.length; i++) {
                imageInfo[i].setInputImage(null);
            }
        }
        imageInfos = null;
        imageFusionData = null;
        mSensorData = null;
    }

    /**
     * Sensitivity (ISO) and exposure time in nanoseconds, the units of the camera2 sensor keys.
     */
    static class MateData {
        public int ss;
        public long exp;

        MateData(int ss, long exp) {
            this.ss = ss;
            this.exp = exp;
        }
    }

    private void mapPreviewPoints(Point point) {
        // Maps a point from rotated engine preview coordinates into the display rectangle with the
        // matrix built in allocateDisplayBuffers, truncating to int.
        float x = point.x;
        float y = point.y;
        float[] pointArray = {x, y};
        mSrcToDstMat.mapPoints(pointArray);
        point.x = (int) pointArray[0];
        point.y = (int) pointArray[1];
    }

    private void rotatePreviewPoints(Point point) {
        // Rotates an engine preview point by mRotatePreview, using the unswapped preview_img width
        // and height. Any direction other than 4 uses the mapping that direction 4 has 180 degrees
        // further on. Example: at 90 degrees with direction 4 and preview_img_height 1080, (100,
        // 50) becomes (1029, 100).
        int x = point.x;
        int y = point.y;
        switch (mRotatePreview) {
            case 0:
                if (mCaptureDirection == 4) {
                    x = point.x;
                    y = point.y;
                } else {
                    x = mInitParam.preview_img_width - point.x - 1;
                    y = mInitParam.preview_img_height - point.y - 1;
                }
                break;
            case 90:
                if (mCaptureDirection == 4) {
                    x = mInitParam.preview_img_height - point.y - 1;
                    y = point.x;
                } else {
                    x = point.y;
                    y = mInitParam.preview_img_width - point.x - 1;
                }
                break;
            case 180:
                if (mCaptureDirection == 4) {
                    x = mInitParam.preview_img_width - point.x - 1;
                    y = mInitParam.preview_img_height - point.y - 1;
                } else {
                    x = point.x;
                    y = point.y;
                }
                break;
            case 270:
                if (mCaptureDirection == 4) {
                    x = point.y;
                    y = mInitParam.preview_img_width - point.x - 1;
                } else {
                    x = mInitParam.preview_img_height - point.y - 1;
                    y = point.x;
                }
                break;
            default:
        }
        point.x = x;
        point.y = y;
    }

    private void allocateDisplayBuffers() {
        // Gives the destination the display height while keeping the rotated preview's aspect. For
        // example, a 21600x1080 canvas on a 200 px tall view gives a width of 200 * 21600 / 1080 =
        // 4000. The CENTER matrix then maps engine points into that rectangle, and the rectangle
        // is posted to the UI.
        mPreviewThumbW = mInitParam.preview_img_width;
        mPreviewThumbH = mInitParam.preview_img_height;
        if ((mRotatePreview == 90) || (mRotatePreview == 270)) {
            mPreviewThumbW = mInitParam.preview_img_height;
            mPreviewThumbH = mInitParam.preview_img_width;
        }
        int adjDispThumbW = mDisplayThumbH * mPreviewThumbW / mPreviewThumbH;
        mSrcRect = new Rect(0, 0, mPreviewThumbW, mPreviewThumbH);
        mDstRect = new Rect(0, 0, adjDispThumbW, mDisplayThumbH);
        mSrcToDstMat = new Matrix();
        mSrcToDstMat.setRectToRect(new RectF(mSrcRect), new RectF(mDstRect), Matrix.ScaleToFit.CENTER);
        LogUtil.i(TAG, "allocateDisplayBuffers: pwxph=" + mPreviewThumbW + "," + mPreviewThumbH + ", dwxdh=" + mDisplayThumbW + "," + mDisplayThumbH + ", dst=" + mDstRect);
        postMessageToUi(22, mDstRect, 0);
    }

    MateData getNewMateDataByEv(MateData data, int ev) {
        // Math.exp(ln2 * ev) equals 2 to the power ev, so each EV step doubles or halves the
        // target.
        float ln2 = (float) Math.log(2.0);
        int iso;
        long exposure;
        if (ev < 0) {
            // scale the sensitivity, then let the exposure time make up for clamping
            double targetIso = data.ss * Math.exp(ln2 * ev);
            iso = mSensitivityRange.clamp((int) Math.rint(targetIso));
            exposure = mExposureTimeRange.clamp((long) Math.rint(data.exp * targetIso / iso));
        } else {
            // scale the exposure time, then let the sensitivity make up for clamping
            double targetExposure = data.exp * Math.exp(ln2 * ev);
            exposure = mExposureTimeRange.clamp((long) Math.rint(targetExposure));
            iso = mSensitivityRange.clamp((int) Math.rint(data.ss * targetExposure / exposure));
        }
        return new MateData(iso, exposure);
    }

    protected static double calcViewAngle(double imageSize, double focalLength) {
        // Full angle in degrees from a size and a focal length in the same unit, e.g. 6.4 mm at 4
        // mm gives 2 * atan(0.8) = 77.3 degrees.
        return 2.0 * Math.toDegrees(Math.atan(imageSize / (2.0 * focalLength)));
    }

    protected static double calcDiagonalLength(SizeF sizeWH) {
        return Math.sqrt(sizeWH.getWidth() * sizeWH.getWidth() + sizeWH.getHeight() * sizeWH.getHeight());
    }

    public ViewAngle getViewAngle(Size imageSize) {
        // Returns horizontal, vertical and diagonal angles in degrees for the given output size.
        // Both branches narrow the sensor angles to the output aspect by scaling the tangent of
        // the half-angle with the getRatios factors.
        CameraCharacteristics characteristics = getCameraCharacteristics();
        double horizontalViewAngle;
        double verticalViewAngle;
        double diagonalViewAngle;
        SizeF SENSOR_SIZE_MM_SQ = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float sensor_size_w = SENSOR_SIZE_MM_SQ.getWidth();
        float sensor_size_h = SENSOR_SIZE_MM_SQ.getHeight();
        // Only the first listed focal length is used.
        float focalLengthMM = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        SizeF sensorSize;
        if (sensor_size_w == sensor_size_h) {
            // square physical size: derive the sensor size from the pixel array size
            Size pixelArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            float pixel_size_w = SENSOR_SIZE_MM_SQ.getWidth();
            float pixel_size_h = SENSOR_SIZE_MM_SQ.getHeight();
            SizeF pixelSizeWH = new SizeF(pixel_size_w * pixelArraySize.getWidth() / 1000f, pixel_size_h * pixelArraySize.getHeight() / 1000f);
            horizontalViewAngle = calcViewAngle(pixelSizeWH.getWidth(), focalLengthMM);
            verticalViewAngle = calcViewAngle(pixelSizeWH.getHeight(), focalLengthMM);
            sensorSize = pixelSizeWH;
            int sensorAspectRaw = getAspectTableIndex(sensorSize.getWidth(), sensorSize.getHeight());
            int outputAspectRaw = getAspectTableIndex(imageSize.getWidth(), imageSize.getHeight());
            float[] ratios = new float[2];
            getRatios(sensorAspectRaw, outputAspectRaw, ratios);
            // Cropping a dimension by a factor scales the tangent of its half-angle by that
            // factor, e.g. a 33 degree half-angle with factor 0.75 gives 2 * atan(0.6494 * 0.75) =
            // 52.0 degrees.
            horizontalViewAngle = 2.0 * Math.atan(Math.tan(horizontalViewAngle * 0.5 * Math.PI / 180.0) * (double) ratios[0]) * 180.0 / Math.PI;
            verticalViewAngle = 2.0 * Math.atan(Math.tan(verticalViewAngle * 0.5 * Math.PI / 180.0) * (double) ratios[1]) * 180.0 / Math.PI;
            LogUtil.i(TAG, String.format("DecideDirection 焦点距離:%f mm, 画素配列の物理サイズ(LG):%f x %f mm", focalLengthMM, sensorSize.getWidth(), sensorSize.getHeight()));
        } else {
            int sensorAspectRaw = getBaseAspect(sensor_size_w, sensor_size_h);
            int outputAspectRaw = getAspectTableIndex(imageSize.getWidth(), imageSize.getHeight());
            float[] ratios = new float[2];
            getRatios(sensorAspectRaw, outputAspectRaw, ratios);
            // This branch starts from the angles held in ViewAngleUtil rather than from the lens
            // characteristics.
            horizontalViewAngle = 2.0 * Math.atan(Math.tan(ViewAngleUtil.mViewAngleH * 0.5 * Math.PI / 180.0) * (double) ratios[0]) * 180.0 / Math.PI;
            verticalViewAngle = 2.0 * Math.atan(Math.tan(ViewAngleUtil.mViewAngleV * 0.5 * Math.PI / 180.0) * (double) ratios[1]) * 180.0 / Math.PI;
            LogUtil.i(TAG, "getViewAngle: legacyMode");
        }

        // Derives the diagonal from the horizontal angle by scaling the half-angle tangent by
        // diagonal over width of the output; e.g. 66 degrees on 4000x3000 gives 2 * atan(0.6494 *
        // 1.25) = 78.1 degrees.
        diagonalViewAngle = Math.atan(Math.tan(horizontalViewAngle * 0.5 * Math.PI / 180.0) *
                Math.hypot(imageSize.getWidth(), imageSize.getHeight()) / imageSize.getWidth()) * 2.0 * 180.0 / Math.PI;
        LogUtil.i(TAG, String.format(Locale.US, "getViewAngle [aov_d]%f [aov_h]%f [aov_v]%f", diagonalViewAngle, horizontalViewAngle, verticalViewAngle));
        return new ViewAngle(horizontalViewAngle, verticalViewAngle, diagonalViewAngle);
    }

    /**
     * get base aspect ratio from the sensor active array size in the camera characteristics.
     *
     * @param sensorPhysicalWidth  unused
     * @param sensorPhysicalHeight unused
     * @return aspect table index
     */
    private int getBaseAspect(final float sensorPhysicalWidth, final float sensorPhysicalHeight) {
        final CameraCharacteristics characteristics = getCameraCharacteristics();
        Rect mSensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Classifies the active array in pixels, e.g. 4000x3000 gives index 1.
        return getAspectTableIndex(mSensorSize.width(), mSensorSize.height());
    }

    /**
     * get aspect ratio absolute width and height.
     *
     * @param width  mixed pixel size
     * @param height mixed pixel size
     * @return aspect table index
     */
    protected static int getAspectTableIndex(final float width,
                                             final float height) {
        int result = 0;
        // Compares height over width with each entry's height over width and returns the first
        // entry within 0.1, or 0 when none is that close. For example, 4000x3000 gives 0.75 and
        // matches 4:3, while 16:9 (0.5625) is 0.19 away; 3000x4000 gives 1.33, matches nothing and
        // returns 0.
        final float ratio = height / width;
        for (int i = 0; i < ASPECT_TABLE.length; i++) {
            final int[] aspect = ASPECT_TABLE[i];
            final float aspectRatio = (float) aspect[1] / (float) aspect[0];
            if (Math.abs(ratio - aspectRatio) < 0.1) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * get r/r of 'from' side scale to output 'from' side scale.
     *
     * @param fromAspectRaw : from side aspect index
     * @param toAspectRaw   : output side aspect index
     * @param ratios        : receives the width and height ratios
     */
    protected static void getRatios(
            final int fromAspectRaw,
            final int toAspectRaw, final float[] ratios) {
        // Sets the share of each sensor dimension that the output keeps. Example, 4:3 to 16:9:
        // 0.5625 < 0.75 so the width is kept; lcm(16, 4) = 16 gives multiples 4 and 1, and the
        // height share is 9 * 1 / (3 * 4) = 0.75. From 4:3 to 1:1 the height is kept and the width
        // share is 3 * 1 / (1 * 4) = 0.75.
        if (fromAspectRaw == toAspectRaw) {
            ratios[0] = 1.0f;
            ratios[1] = 1.0f;
        } else {
            final float from_h = (float) ASPECT_TABLE[fromAspectRaw][1];
            final float from_w = (float) ASPECT_TABLE[fromAspectRaw][0];
            final float output_h = (float) ASPECT_TABLE[toAspectRaw][1];
            final float output_w = (float) ASPECT_TABLE[toAspectRaw][0];
            final int disp_lcm = getLCM(ASPECT_TABLE[toAspectRaw][0], ASPECT_TABLE[fromAspectRaw][0]);
            final int perfect_multiple = disp_lcm / ASPECT_TABLE[fromAspectRaw][0];
            final int perfect_output_multiple = disp_lcm / ASPECT_TABLE[toAspectRaw][0];
            if (output_h / output_w < from_h / from_w) {
                // fix width
                ratios[0] = 1.0f;
                ratios[1] = (float) (ASPECT_TABLE[toAspectRaw][1] * perfect_output_multiple) /
                        (float) (ASPECT_TABLE[fromAspectRaw][1] * perfect_multiple);
            } else {
                // fix height
                ratios[0] = (float) (ASPECT_TABLE[fromAspectRaw][1] * perfect_multiple) /
                        (float) (ASPECT_TABLE[toAspectRaw][1] * perfect_output_multiple);
                ratios[1] = 1.0f;
            }
        }
    }

    /**
     * utility least common multiple
     *
     * @param a number
     * @param b number
     * @return least common multiple (lcm)
     */
    protected static int getLCM(final int a,
                                final int b) {
        // Multiplies before dividing, e.g. getLCM(16, 4) = 64 / 4 = 16.
        return (a * b) / getGCD(a, b);
    }

    /**
     * utility find greatest common divisor (gcd)
     *
     * @param a number
     * @param b number
     * @return greatest common divisor (gcd)
     */
    protected static int getGCD(int a,
                                int b) {
        // Euclid's algorithm with swaps, e.g. (4, 16): 16 % 4 = 0, the loop swaps to a = 0 and
        // returns 4. If either argument is zero, the other one is returned.
        if (a <= b) {
            if (a == 0) {
                return b;
            }
            b = b % a;
        }
        for (;;) {
            int tmp = b;
            b = a;
            a = tmp;
            if (a == 0) {
                return b;
            }
            b = b % a;
        }
    }

    @Override
    public int getSessionType() {
        return 36865;
    }

    /**
     * Receives the stitched panorama from the engine. Only NV21 output is saved; other formats are
     * ignored.
     */
    private class PanoramaResultCallback implements MorphoPanorama.OnResultCallback {
        @Override
        public void onDataAvailable(byte[] data, int imageFormat, int width, int height) {
            LogUtil.i(TAG, "onDataAvailable: ");
            // Overwrites the start time, so the saved JPEG is stamped with the moment the result
            // arrived.
            mDateTaken[0] = System.currentTimeMillis();
            if (imageFormat == MorphoPanoramaImageFormat.FORMAT_NV21) {
                YuvImage orgNV21Img = new YuvImage(data, ImageFormat.NV21, width, height, null);

                int waterMarkStatus = getWaterMarkStatus();
                TotalCaptureResult lastResult = mLastCaptureResult;
                // The label style replaces the image with the one addLabel returns for the
                // measured label height and draws the watermark into it. Otherwise an EXIF-style
                // watermark is drawn in place, using the last burst's base result.
                if (WaterMarkManager.isWaterMarkOn(waterMarkStatus)) {
                    if (WaterMarkManager.isWaterMarkLabel(waterMarkStatus)) {
                        int labelWidth = orgNV21Img.getWidth();
                        int labelHeight = orgNV21Img.getHeight();
                        int actualHeight = WaterMarkManager.measureLabelHeight(labelWidth, labelHeight);
                        orgNV21Img = WaterMarkManager.addLabel(orgNV21Img.getYuvData(),labelWidth, labelHeight, actualHeight);
                        WaterMarkManager.addWaterMarkWithLabel(ProductConfig.sDeviceBrandName ,orgNV21Img.getYuvData(), orgNV21Img.getWidth(), orgNV21Img.getHeight(), actualHeight, waterMarkStatus);
                    } else {
                        WaterMarkManager.addExifWatermark(mSensorPhysicalSize, lastResult, orgNV21Img.getYuvData(),
                                orgNV21Img.getWidth(), orgNV21Img.getHeight(), waterMarkStatus, 1.0f);
                    }
                }

                ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
                Rect rect = new Rect(0, 0, orgNV21Img.getWidth(), orgNV21Img.getHeight());
                int jpegQuality = 90;
                // Compresses the whole image at quality 90 into memory.
                orgNV21Img.compressToJpeg(rect, jpegQuality, jpegOut);

                byte[] jpeg = jpegOut.toByteArray();
                JpegData jpegData = new JpegData(jpeg, mDateTaken[0], orgNV21Img.getWidth(), orgNV21Img.getHeight());
                MakerNote note = new MakerNote();
                note.put("MODE", "PANOHDR");
                long dateTaken = System.currentTimeMillis();
                // EXIF gets the current time, the saved location, the base result of the last
                // burst, and a maker note marking the mode.
                jpegData.addExifMessage(dateTaken, 0, false, mModuleReference.getSettingProxy().getCurLocation(), lastResult, note.build());
                addPhotoToStorage(jpegData, "");
            }
        }
    }

    /**
     * Engine callbacks for preview thumbnails and guide positions; they drive still capture and
     * feed the UI.
     */
    private class PanoramaFrameEngineCallback implements MorphoPanorama.OnFrameCallback {
        @Override
        public void onPreviewUpdate(Bitmap previewImage, int width, int height, final int[] status) {
            // Keeps the status array reference so attachPreviewImage and onGuidancePosUpdate read
            // the latest status.
            mStatus = status;
            mPreviewImage = previewImage;
            // For each update, a new transparent bitmap the size of the display rectangle is drawn
            // and posted to the UI, leaving the engine's bitmap untouched.
            Bitmap previewBitmap = Bitmap.createBitmap(mDstRect.width(), mDstRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(previewBitmap);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
            canvas.drawBitmap(mPreviewImage, null, mDstRect, null);
            mOutputInterface.postMessageToUi(16, previewBitmap, 0, 0);
        }

        @Override
        public void onGuidancePosUpdate(Point from, Point to) {
            // Guide points are transformed and posted only while no still id has been assigned.
            if (mImageID[0] < 0) {
                rotatePreviewPoints(from);
                rotatePreviewPoints(to);
                mapPreviewPoints(from);
                mapPreviewPoints(to);
                Point[] points = new Point[]{from, to};
                mOutputInterface.postMessageToUi(17, points, checkResultState(mStatus[0]), 0);
            }
            // First still of a session: it fires once the status is 0, pushing placeholder id 0
            // and that status onto the queue front so the burst is paired without waiting for
            // attachPreview.
            if (mFirstTakePicture && !mRequestTakePicture) {
                if (mStatus[0] != 0) {
                    return;
                }
                synchronized (mImageIDList) {
                    mImageIDList.add(0, APP_DIRECTION_PORTRAIT);
                    mImageStatusList.add(0, mStatus[0]);
                }
                takeStillImage();
                mFirstTakePicture = false;
            }
            // Distance between the current and target guide points. rotatePreviewPoints and
            // mapPreviewPoints change the points in place, so when they ran above, this distance
            // is in display coordinates.
            double r = Math.sqrt(Math.pow(from.x - to.x, 2) + Math.pow(from.y - to.y, 2));
            // A zero distance is excluded, and a still is taken only while mUseImage is 0, so one
            // request stays outstanding until attachPreviewImage records its id.
            if (r < mDiffRadius && r > 0 && !mRequestTakePicture) {
                if (mUseImage == APP_DIRECTION_PORTRAIT) {
                    // take still image
                    mUseImage = APP_DIRECTION_VERTICAL;
                    mOutputInterface.postMessageToUi(10440, to, checkResultState(mStatus[0]), 0);
                    takeStillImage();
                    mFirstTakePicture = false;
                }
            }
        }
    }

}
