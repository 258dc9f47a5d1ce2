/*
 * Holds panorama engine tuning values as public fields, seeded from constants and app resources,
 * and fills an engine InitParam from the camera's characteristics. initPanoramaParam derives
 * horizontal and vertical view angles from sensor size and focal length, corrects them by the
 * aspect difference between the sensor and the picture, and then writes fixed format and tuning
 * values. Aspect handling runs through the static ASPECT_TABLE, whose first row is replaced by the
 * current picture size on every initPanoramaParam call, so that row and the static view angles are
 * shared by all instances and carry over between calls.
 */
package com.taltato.camera.modeLegacyV2.panorama_gp;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;
import android.util.SizeF;

import com.galvetec.app.LogFilter;
import com.galvetec.app.sdk.InitParam;
import com.taltato.camera.R;
import com.taltato.cameracore.context.module.submode.util.ViewAngleUtil;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.utils.LogUtil;

public class PanoramaSetting {
    public static final int CAPTURE_MODE_BURST = 3;
    public static final int CAPTURE_MODE_PREVIEW = 0;
    public static final int CAPTURE_MODE_REPEATING_BURST = 4;
    public static final int CAPTURE_MODE_STILL = 1;
    public static final int CAPTURE_MODE_ZERO_SHUTTER_LAG = 2;
    private static final int DEFAULT_SETTING_ANTI_BANDING = 1;
    private static final int DEFAULT_SETTING_ANTI_FLICKER_FREQ = 0;
    private static final double DEFAULT_SETTING_AOV_GAIN = 1.0d;
    private static final double DEFAULT_SETTING_ASPECT_RATIO_GAIN = 1.0d;
    private static final boolean DEFAULT_SETTING_AUTO_AE_LOCK = false;
    private static final boolean DEFAULT_SETTING_AUTO_WB_LOCK = false;
    private static int DEFAULT_SETTING_CAMERA_ID = 0;
    private static final int DEFAULT_SETTING_CAPTURE_MODE = 0;
    private static final int DEFAULT_SETTING_CAPTURE_SIZE_INDEX = 0;
    private static final String DEFAULT_SETTING_COLOR_CORRECTION_MODE = "-1";
    private static final boolean DEFAULT_SETTING_DEFORM = false;
    private static double DEFAULT_SETTING_DISTORTION_K1 = 0.0d;
    private static double DEFAULT_SETTING_DISTORTION_K2 = 0.0d;
    private static double DEFAULT_SETTING_DISTORTION_K3 = 0.0d;
    private static double DEFAULT_SETTING_DISTORTION_K4 = 0.0d;
    private static final double DEFAULT_SETTING_DRAW_THRESHOLD = 0.5d;
    private static final String DEFAULT_SETTING_EDGE_MODE = "-1";
    private static final int DEFAULT_SETTING_FOCUS_MODE = 0;
    private static final double DEFAULT_SETTING_INPUT_MOVIE_FPS = 30.0d;
    private static final boolean DEFAULT_SETTING_LUMINANCE_CORRECTION = true;
    private static final boolean DEFAULT_SETTING_MAKE_360 = false;
    private static int DEFAULT_SETTING_MOTION_DETECTION_MODE = 1;
    private static final String DEFAULT_SETTING_NOISE_REDUCTION_MODE = "-1";
    private static final boolean DEFAULT_SETTING_NR_AUTO = true;
    private static final int DEFAULT_SETTING_PROJECTION_MODE = 0;
    private static final double DEFAULT_SETTING_ROTATION_RATIO = 1.0d;
    private static final double DEFAULT_SETTING_SEAMSEARCH_RATIO = 0.4d;
    private static final int DEFAULT_SETTING_SENSOR_MODE = 1;
    private static int DEFAULT_SETTING_SENSOR_USE_MODE = 0;
    private static final String DEFAULT_SETTING_SHADING_MODE = "-1";
    private static final String DEFAULT_SETTING_TONEMAP_MODE = "-1";
    private static final boolean DEFAULT_SETTING_USE_60FPS = false;
    private static final boolean DEFAULT_SETTING_USE_CAMERA2 = true;
    private static final boolean DEFAULT_SETTING_USE_GPS = false;
    private static final boolean DEFAULT_SETTING_USE_GRAVITY_SENSOR = false;
    private static final boolean DEFAULT_SETTING_USE_OIS = false;
    private static final int DEFAULT_SETTING_USE_ROUND_AUTO_END = 1;
    private static final boolean DEFAULT_SETTING_USE_WDR2 = false;
    private static float DEFAULT_SETTING_VISIBLE_PREVIEW_ANGLE = 0.0f;
    private static final double DEFAULT_SETTING_ZROTATION_COEFF = 0.98d;
    private static float GOAL_ANGLE = 0.0f;
    private static final boolean LIMIT_DIRECTION = true;
    public static final int RENDERING_AREA_DEFAULT_VALUE = 33;
    private static final int SETTING_ANTI_BANDING_50HZ = 2;
    private static final int SETTING_ANTI_BANDING_60HZ = 3;
    private static final int SETTING_ANTI_BANDING_AUTO = 1;
    private static final int SETTING_ANTI_BANDING_OFF = 0;
    private static final int SETTING_ANTI_FLICKER_UNKNOWN = 0;
    private static final int SETTING_FOCUS_MODE_AUTO = 0;
    private static final int SETTING_FOCUS_MODE_INFINITY = 1;
    private static final int SETTING_MOTION_DETECTION_MODE_HQ = 1;
    private static final int SETTING_PROJECTION_MODE_EQUIRECTANGULAR = 0;
    private static final int SETTING_ROUND_AUTO_END_GYROSCOPE = 1;
    private static final int SETTING_ROUND_AUTO_END_MAGNETIC_FIELD = 2;
    private static final int SETTING_SENSOR_MODE_OFF = 0;
    public static final double SHRINK_RATIO_DEFAULT_VALUE = 7.5d;
    private static final String TAG = "PanoramaSetting";
    /**
     * Rows are compared as [1]/[0]; row 0 starts at 19:9 but is overwritten with the picture width
     * and height in initPanoramaParam, while row 1 stays 4:3. getAspectTableIndex therefore only
     * ever returns 0 or 1.
     */
    private static final int[][] ASPECT_TABLE = {new int[]{19, 9}, new int[]{4, 3}};
    /**
     * Static, so all instances share one pair: the constructor copies them from ViewAngleUtil and
     * initPanoramaParam may replace them.
     */
    private static float mViewAngleH;
    private static float mViewAngleV;
    public int auto_ex_sensitivity;
    public int capture_raw_num;
    public int color_correction_mode;
    public double[] cur_center = new double[2];
    public int edge_mode;
    private int mSensorAspectIndex;
    public int noise_reduction_mode;
    public int preview_size_index;
    public int shading_mode;
    public int tonemap_mode;
    public int ui_control_mode;
    public int[] attach_status = new int[1];
    public int capture_size_index = DEFAULT_SETTING_CAPTURE_SIZE_INDEX;
    public boolean use_ois = false;
    public boolean use_gps = false;
    public boolean auto_ae_lock = false;
    public boolean auto_wb_lock = false;
    public int anti_banding = DEFAULT_SETTING_ANTI_BANDING;
    public int anti_flicker_freq = DEFAULT_SETTING_ANTI_FLICKER_FREQ;
    public int capture_mode = DEFAULT_SETTING_CAPTURE_MODE;
    public int rendering_area = RENDERING_AREA_DEFAULT_VALUE;
    public double shrink_ratio = SHRINK_RATIO_DEFAULT_VALUE;
    public int calcseam_pixnum;
    public double aov_x;
    public double aov_y;
    public boolean use_deform;
    public boolean use_luminance_correction;
    public double seamsearch_ratio;
    public double zrotation_coeff;
    public double draw_threshold;
    public int sensor_mode;
    public int sensor_use_mode;
    public boolean use_gravity_sensor;
    public int use_round_auto_end;
    public int unsharp_strength;
    public boolean nr_auto;
    public int nr_strength;
    public double input_movie_fps;
    public double aov_gain;
    public double distortion_k1;
    public double distortion_k2;
    public double distortion_k3;
    public double distortion_k4;
    public double rotation_ratio;
    public int focus_mode;
    public boolean use_camera2;
    public int camera_id;
    public boolean use_wdr2;
    public int projection_mode;
    public double aspect_ratio_gain;
    public int motion_detection_mode;
    public boolean make_360;
    public boolean use_60fps;
    public float visible_preview_angle;

    /**
     * Resource-backed defaults are read here. GOAL_ANGLE is static and is overwritten by each new
     * instance; Float.parseFloat throws NumberFormatException if the goal-angle string resource is
     * not a number.
     */
    public PanoramaSetting(Context context) {
        this.calcseam_pixnum = context.getResources().getInteger(R.integer.CalcseamPixnum_Def_Value);
        this.aov_x = 0.0d;
        this.aov_y = 0.0d;
        this.use_deform = false;
        this.use_luminance_correction = true;
        this.seamsearch_ratio = DEFAULT_SETTING_SEAMSEARCH_RATIO;
        this.zrotation_coeff = DEFAULT_SETTING_ZROTATION_COEFF;
        this.draw_threshold = DEFAULT_SETTING_DRAW_THRESHOLD;
        this.sensor_mode = DEFAULT_SETTING_SENSOR_MODE;
        this.sensor_use_mode = DEFAULT_SETTING_SENSOR_USE_MODE;
        this.use_gravity_sensor = false;
        this.use_round_auto_end = DEFAULT_SETTING_USE_ROUND_AUTO_END;
        this.unsharp_strength = context.getResources().getInteger(R.integer.UnsharpStrength_Def_Value);
        this.nr_auto = true;
        this.nr_strength = context.getResources().getInteger(R.integer.NoiseReductionParam_Def_Value);
        this.input_movie_fps = DEFAULT_SETTING_INPUT_MOVIE_FPS;
        this.aov_gain = DEFAULT_SETTING_AOV_GAIN;
        this.distortion_k1 = DEFAULT_SETTING_DISTORTION_K1;
        this.distortion_k2 = DEFAULT_SETTING_DISTORTION_K2;
        this.distortion_k3 = DEFAULT_SETTING_DISTORTION_K3;
        this.distortion_k4 = DEFAULT_SETTING_DISTORTION_K4;
        this.rotation_ratio = DEFAULT_SETTING_ROTATION_RATIO;
        this.focus_mode = DEFAULT_SETTING_FOCUS_MODE;
        this.use_camera2 = true;
        this.camera_id = 0;
        this.use_wdr2 = false;
        this.projection_mode = DEFAULT_SETTING_PROJECTION_MODE;
        this.aspect_ratio_gain = DEFAULT_SETTING_ASPECT_RATIO_GAIN;
        this.motion_detection_mode = DEFAULT_SETTING_MOTION_DETECTION_MODE;
        this.make_360 = false;
        this.use_60fps = false;
        this.visible_preview_angle = DEFAULT_SETTING_VISIBLE_PREVIEW_ANGLE;
        GOAL_ANGLE = Float.parseFloat(context.getString(R.string.VisiblePreviewAngle_Max_Value));
        mViewAngleH = ViewAngleUtil.mViewAngleH;
        mViewAngleV = ViewAngleUtil.mViewAngleV;
    }

    /**
     * Maps stored setting codes to a different numbering: off 0 to 0, 50 Hz 2 to 1, 60 Hz 3 to 2,
     * and auto 1 or any unknown code to 3.
     */
    public int getAntiBanding() {
        int result;
        int antiBanding = this.anti_banding;
        if (antiBanding == SETTING_ANTI_BANDING_OFF) {
            result = 0;
        } else if (antiBanding == SETTING_ANTI_BANDING_50HZ) {
            result = 1;
        } else if (antiBanding == SETTING_ANTI_BANDING_60HZ) {
            result = 2;
        } else {
            result = 3;
        }
        return result;
    }

    public int getCaptureMode() {
        return this.capture_mode;
    }

    public boolean isInfinityFocus() {
        return this.focus_mode == SETTING_FOCUS_MODE_INFINITY;
    }

    public void initPanoramaParam(InitParam param, SettingContextOutInterface scoi, int captureMode) {
        int sensorRotation;
        // Capture mode 1 picks direction 4 and 0 picks direction 3; other modes leave
        // param.direction as the caller set it.
        if (captureMode == 1) {
            param.direction = 4;
        } else if (captureMode == 0) {
            param.direction = 3;
        }
        Size pictureSize = scoi.getPictureSize();
        int[][] aspectTable = ASPECT_TABLE;
        // Writing the picture size into row 0 means the picture's own aspect matches row 0
        // exactly, and since that row is checked first, getAspectTableIndex for the picture size
        // yields 0 from here on.
        aspectTable[0][0] = pictureSize.getWidth();
        aspectTable[0][1] = pictureSize.getHeight();
        LogUtil.d(TAG, "inputSize:" + pictureSize.getWidth() + "x" + pictureSize.getHeight());
        param.input_width = pictureSize.getWidth();
        param.input_height = pictureSize.getHeight();
        CameraCharacteristics cameraCharacteristics = scoi.getCameraCharacteristics();
        SizeF physicalSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        Size pixelArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
        Integer orientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        float[] focalLens = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        // When the reported physical width equals its height, the sensor size is rebuilt as pixel
        // count times those values divided by 1000, and each angle is 2·atan(size / (2·focal
        // length)) using the first listed focal length.
        if (physicalSize.getWidth() == physicalSize.getHeight()) {
            SizeF activePhysicalSize = new SizeF((pixelArraySize.getWidth() * physicalSize.getWidth()) / 1000.0f, (pixelArraySize.getHeight() * physicalSize.getHeight()) / 1000.0f);
            mViewAngleH = (float) (Math.toDegrees(Math.atan(activePhysicalSize.getWidth() / (focalLens[0] * 2.0f))) * 2.0d);
            mViewAngleV = (float) (Math.toDegrees(Math.atan(activePhysicalSize.getHeight() / (focalLens[0] * 2.0f))) * 2.0d);
            this.mSensorAspectIndex = getAspectTableIndex(activePhysicalSize.getWidth(), activePhysicalSize.getHeight());
        } else {
            // Otherwise the sensor aspect comes from getBaseAspect, and angles are recomputed only
            // if either static angle is still zero, so values from ViewAngleUtil or an earlier
            // call are kept.
            this.mSensorAspectIndex = getBaseAspect(cameraCharacteristics);
            if (mViewAngleH == 0.0f || mViewAngleV == 0.0f) {
                float[] baseLenRatios = new float[2];
                // Because row 0 now holds the picture size, the picture index passed here is 0.
                getRatios(this.mSensorAspectIndex, getAspectTableIndex(pictureSize.getWidth(), pictureSize.getHeight()), baseLenRatios);
                mViewAngleH = (float) (Math.toDegrees(Math.atan((physicalSize.getWidth() * baseLenRatios[0]) / (2.0f * focalLens[0]))) * 2.0d);
                mViewAngleV = (float) (Math.toDegrees(Math.atan((physicalSize.getHeight() * baseLenRatios[1]) / (2.0f * focalLens[0]))) * 2.0d);
            }
        }
        // SENSOR_ORIENTATION degrees become a quarter-turn count: 90 gives 1, 180 gives 2, 270
        // gives 3, and 0 or any other value gives 0.
        int intValue = orientation.intValue();
        if (intValue == 0) {
            sensorRotation = 0;
        } else if (intValue == 90) {
            sensorRotation = 1;
        } else if (intValue == 180) {
            sensorRotation = 2;
        } else if (intValue != 270) {
            sensorRotation = 0;
        } else {
            sensorRotation = 3;
        }
        param.output_rotation = 90;
        param.sensor_rotation = sensorRotation;
        param.input_format = "YVU420_SEMIPLANAR";
        param.output_format = "YVU420_SEMIPLANAR";
        // A nonzero aov_x or aov_y replaces the derived angle; 0 keeps the computed one.
        double aovX = this.aov_x;
        if (aovX != 0.0d) {
            mViewAngleH = (float) aovX;
        }
        double aovY = this.aov_y;
        if (aovY != 0.0d) {
            mViewAngleV = (float) aovY;
        }
        float[] pictureLenRatios = new float[2];
        // These ratios shrink the sensor view angle to the part the picture covers; getRatios
        // leaves at least one of them at 1 and neither above 1.
        getRatios(this.mSensorAspectIndex, getAspectTableIndex(pictureSize.getWidth(), pictureSize.getHeight()), pictureLenRatios);
        LogFilter.i(TAG, "createEngine mViewAngleH=" + mViewAngleH + " mViewAngleV=" + mViewAngleV + " ratiox=" + pictureLenRatios[0] + " ratioy=" + pictureLenRatios[1]);
        // The tangent of the half angle is scaled, not the angle itself: 60 degrees with ratio
        // 0.75 gives tan 30° = 0.577, times 0.75 = 0.433, atan = 23.4°, so aovx = 46.8°.
        param.aovx = Math.atan(Math.tan(mViewAngleH * 0.5d * 3.141592653589793d / 180.0d) * pictureLenRatios[0]) * 2.0d * 180.0d / 3.141592653589793d;
        param.aovy = Math.atan(Math.tan(mViewAngleV * 0.5d * 3.141592653589793d / 180.0d) * pictureLenRatios[1]) * 2.0d * 180.0d / 3.141592653589793d;
        LogFilter.i(TAG, "createEngine aovx=" + param.aovx + " aovy=" + param.aovy);
        // From here on the values are fixed constants; the instance fields of the same names, such
        // as shrink_ratio, distortion_k1 to distortion_k4, rotation_ratio, zrotation_coeff and
        // sensor_mode, are not read by this method.
        param.goal_angle = GOAL_ANGLE;
        param.fast_warning = 0.1d;
        param.sensor_mode = 1;
        param.shrink_ratio = 6.35d;
        param.distortion_k1 = 0.115768d;
        param.distortion_k2 = -0.469964d;
        param.distortion_k3 = 0.723994d;
        param.distortion_k4 = -0.365237d;
        param.rotation_ratio = 0.98d;
        param.zrotation_coeff = 0.85d;
        param.unsharpStrength = 1024;
    }

    /**
     * Returns the first row whose [1]/[0] is within 0.1 of aovY/aovX, or 0 when none matches. With
     * the initial table, 1920x1080 gives 0.5625, within 0.1 of 9/19 ≈ 0.474, so it resolves to row
     * 0; 4000x3000 gives 0.75, misses row 0 and matches row 1 (3/4).
     */
    private static int getAspectTableIndex(float aovX, float aovY) {
        float aspect = aovY / aovX;
        int i = 0;
        int ret = 0;
        while (true) {
            int[][] aspectTable = ASPECT_TABLE;
            if (i < aspectTable.length) {
                if (Math.abs(aspect - (((float) aspectTable[i][1]) / ((float) aspectTable[i][0]))) < 0.1) {
                    ret = i;
                    break;
                }
                i++;
            } else {
                break;
            }
        }
        return ret;
    }

    /**
     * Returns both ratios as 1 when the indices match. Otherwise both rows' [1] values are scaled
     * to a common [0] (their LCM) and compared; whichever axis the comparison picks gets the
     * quotient, which is at most 1, and the other gets 1. Example with the initial table, src 1
     * {4,3} and des 0 {19,9}: LCM(19,4) = 76, 9/19 < 3/4, so ratio_h = 1 and ratio_v =
     * (9·4)/(3·19) ≈ 0.632.
     */
    private static void getRatios(int srcIndex, int desIndex, float[] ratios) {
        float ratio_h;
        float ratio_v;
        if (srcIndex == desIndex) {
            ratios[0] = 1.0f;
            ratios[1] = 1.0f;
            return;
        }
        int src_w = ASPECT_TABLE[srcIndex][1];
        int src_h = ASPECT_TABLE[srcIndex][0];
        int des_w = ASPECT_TABLE[desIndex][1];
        int des_h = ASPECT_TABLE[desIndex][0];
        int lcm_h = getLCM(des_h, src_h);
        int magni_src_h = lcm_h / ASPECT_TABLE[srcIndex][0];
        int magni_des_h = lcm_h / ASPECT_TABLE[desIndex][0];
        if (((float) des_w) / ((float) des_h) < ((float) src_w) / ((float) src_h)) {
            ratio_h = 1.0f;
            ratio_v = ((float) (ASPECT_TABLE[desIndex][1] * magni_des_h)) / ((float) (ASPECT_TABLE[srcIndex][1] * magni_src_h));
        } else {
            ratio_h = ((float) (ASPECT_TABLE[srcIndex][1] * magni_src_h)) / ((float) (ASPECT_TABLE[desIndex][1] * magni_des_h));
            ratio_v = 1.0f;
        }
        ratios[0] = ratio_h;
        ratios[1] = ratio_v;
    }

    /**
     * The LCM is the product divided by the GCD, e.g. 19 and 4 give 76 / 1 = 76.
     */
    private static int getLCM(int size1, int size2) {
        return (size1 * size2) / getGCD(size1, size2);
    }

    // Euclid's algorithm.
    private static int getGCD(int size1, int size2) {
        // Orders the pair so size1 holds the smaller value before taking remainders.
        if (size1 > size2) {
            int smaller = size2;
            size2 = size1;
            size1 = smaller;
        }
        // GCD(0, n) is n, which also keeps the modulo below from dividing by zero.
        if (size1 == 0) {
            return size2;
        }
        // Example GCD(4, 19): 19 % 4 = 3, 4 % 3 = 1, 3 % 1 = 0, so the result is 1.
        int remainder = size2 % size1;
        while (remainder != 0) {
            int previous = size1;
            size1 = remainder;
            remainder = previous % remainder;
        }
        return size1;
    }

    /**
     * Compares row 0 against row 1 directly, with ratios[0] fixed at 1; with the initial table
     * this gives ratios[1] = (9·4)/(3·19) ≈ 0.632.
     */
    private float[] getRatios() {
        float[] ratios = new float[2];
        int[][] aspectTable = ASPECT_TABLE;
        int lcm = getLCM(aspectTable[0][0], aspectTable[1][0]);
        int gcm_size0 = lcm / aspectTable[0][0];
        int gcm_size1 = lcm / aspectTable[1][0];
        ratios[0] = 1.0f;
        ratios[1] = ((float) (aspectTable[0][1] * gcm_size0)) / ((float) (aspectTable[1][1] * gcm_size1));
        return ratios;
    }

    /**
     * Looks up table rows for the physical sensor size and the active array size; both branches
     * return the active-array index.
     */
    private int getBaseAspect(CameraCharacteristics characteristics) {
        SizeF physical = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int physicalIndex = getAspectTableIndex(physical.getWidth(), physical.getHeight());
        int activeIndex = getAspectTableIndex(active.width(), active.height());
        if (physicalIndex == activeIndex) {
            return physicalIndex;
        }
        return activeIndex;
    }
}
