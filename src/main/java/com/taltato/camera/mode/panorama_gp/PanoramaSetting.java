/*
 * Holds capture settings as public fields that the constructor fills with defaults. It also turns
 * camera2 characteristics and the chosen picture size into an InitParam. The constructor must run
 * first, because it loads the goal angle and base view angles into static fields that
 * initPanoramaParam reads and may overwrite. initPanoramaParam gets horizontal and vertical view
 * angles either from the sensor's physical size and first focal length or from those static
 * values, then narrows them by how the picture aspect crops the sensor aspect. That crop factor
 * comes from the shared, mutable ASPECT_TABLE through getAspectTableIndex, getRatios, getLCM and
 * getGCD.
 */
package com.taltato.camera.mode.panorama_gp;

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
    private static final String TAG = "PanoramaSetting";


    /**
     * Values for capture_mode; CAPTURE_MODE_PREVIEW is the default here, and getCaptureMode
     * returns the field unchanged.
     */
    public static final int CAPTURE_MODE_PREVIEW = 0;
    public static final int CAPTURE_MODE_STILL = 1;
    public static final int CAPTURE_MODE_ZERO_SHUTTER_LAG = 2;
    public static final int CAPTURE_MODE_BURST = 3;
    public static final int CAPTURE_MODE_REPEATING_BURST = 4;

    private static final double DEFAULT_SETTING_INPUT_MOVIE_FPS = 30.0;
    private static final double DEFAULT_SETTING_ZROTATION_COEFF = 0.98;

    public static final double SHRINK_RATIO_DEFAULT_VALUE = 7.5;

    private static final double DEFAULT_SETTING_DRAW_THRESHOLD = 0.5d;
    private static final double DEFAULT_SETTING_SEAMSEARCH_RATIO = 0.4d;

    private static final int DEFAULT_SETTING_SENSOR_MODE = 1;
    private static final int SETTING_SENSOR_MODE_OFF = 0;
    public static final int RENDERING_AREA_DEFAULT_VALUE = 33;
    public double[] cur_center = new double[2];
    public int[] attach_status = new int[1];


    //base pic capature setting
    public int capture_size_index;
    public int preview_size_index;
    private static final boolean DEFAULT_SETTING_USE_OIS = false;
    public boolean use_ois;

    public boolean use_gps;
    private static final boolean DEFAULT_SETTING_USE_GPS = false;

    public boolean auto_ae_lock;
    private static final boolean DEFAULT_SETTING_AUTO_AE_LOCK = false;

    public boolean auto_wb_lock;
    private static final boolean DEFAULT_SETTING_AUTO_WB_LOCK = false;

    private static final int SETTING_ANTI_BANDING_OFF = 0;
    private static final int SETTING_ANTI_BANDING_AUTO = 1;
    private static final int SETTING_ANTI_BANDING_50HZ = 2;
    private static final int SETTING_ANTI_BANDING_60HZ = 3;
    private static final int DEFAULT_SETTING_ANTI_BANDING = SETTING_ANTI_BANDING_AUTO;
    public int anti_banding;

    private static final int SETTING_ANTI_FLICKER_UNKNOWN = 0;
    private static final int DEFAULT_SETTING_ANTI_FLICKER_FREQ = SETTING_ANTI_FLICKER_UNKNOWN;
    public int anti_flicker_freq;

    public int capture_mode; //CAPTURE_MODE_*
    public int rendering_area;
    public double shrink_ratio;
    public int calcseam_pixnum;
    private static final int DEFAULT_SETTING_CAPTURE_MODE = CAPTURE_MODE_PREVIEW;
    public double aov_x, aov_y;
    private static final int DEFAULT_SETTING_PROJECTION_MODE = 0;
    public int projection_mode;

    private static final boolean DEFAULT_SETTING_MAKE_360 = false;

    public boolean use_deform;
    private static final boolean DEFAULT_SETTING_DEFORM = false;
    public boolean use_luminance_correction;
    private static final boolean DEFAULT_SETTING_LUMINANCE_CORRECTION = true;
    public double seamsearch_ratio;
    public double zrotation_coeff;
    public double draw_threshold;
    public int sensor_mode;
    private static final double DEFAULT_SETTING_ROTATION_RATIO = 1.0;
    public int sensor_use_mode;
    private static final boolean DEFAULT_SETTING_USE_GRAVITY_SENSOR = false;
    public boolean use_gravity_sensor;

    private static final int DEFAULT_SETTING_USE_ROUND_AUTO_END = 1;


    public int use_round_auto_end;

    private static final int SETTING_ROUND_AUTO_END_GYROSCOPE = 1;
    private static final int SETTING_ROUND_AUTO_END_MAGNETIC_FIELD = 2;

    public int unsharp_strength; // sharp adjust
    public boolean nr_auto; // noise reduction adjust
    public int nr_strength; // noise reduction adjust

    public double input_movie_fps; // video fps adjust

    private static final double DEFAULT_SETTING_AOV_GAIN = 1.0;
    public double aov_gain;


    public double distortion_k1;
    public double distortion_k2;
    public double distortion_k3;
    public double distortion_k4;
    public double rotation_ratio;

    public double aspect_ratio_gain;
    private static final double DEFAULT_SETTING_ASPECT_RATIO_GAIN = 1.0;

    private static final int SETTING_MOTION_DETECTION_MODE_HQ = 1;
    public int motion_detection_mode;
    private static int DEFAULT_SETTING_MOTION_DETECTION_MODE = SETTING_MOTION_DETECTION_MODE_HQ;

    public boolean make_360;
    public boolean use_60fps;

    public int noise_reduction_mode;
    public int auto_ex_sensitivity;
    public int color_correction_mode;
    public int edge_mode;
    public int tonemap_mode;
    public int shading_mode;
    public int capture_raw_num;
    public int ui_control_mode;

    public float visible_preview_angle;
    /**
     * Static, so all instances share it; each constructor call parses it again from resources, and
     * initPanoramaParam copies it into param.goal_angle.
     */
    private static float GOAL_ANGLE;
    /**
     * Shared by all instances and seeded from ViewAngleUtil in the constructor. initPanoramaParam
     * may replace it with a computed angle (square physical size, or when it is still zero) or
     * with a nonzero aov_x, and the new value stays until the next constructor call.
     */
    private static float mViewAngleH;
    private static float mViewAngleV;
    /**
     * Row of ASPECT_TABLE that matches the sensor; set by initPanoramaParam and read there when
     * computing the crop ratios.
     */
    private int mSensorAspectIndex;
    private static final int SETTING_PROJECTION_MODE_EQUIRECTANGULAR = 0;
    /**
     * Never assigned, so the Java default of 0 (0.0 for the distortion defaults below) is what the
     * constructor copies into sensor_use_mode and distortion_k1 to k4.
     */
    private static int DEFAULT_SETTING_SENSOR_USE_MODE;
    private static double DEFAULT_SETTING_DISTORTION_K1;
    private static double DEFAULT_SETTING_DISTORTION_K2;
    private static double DEFAULT_SETTING_DISTORTION_K3;
    private static double DEFAULT_SETTING_DISTORTION_K4;
    public boolean use_camera2;
    private static final boolean DEFAULT_SETTING_USE_CAMERA2 = true;
    private static final boolean LIMIT_DIRECTION = true;
    private static final boolean DEFAULT_SETTING_USE_WDR2 = false;
    public boolean use_wdr2;
    public int focus_mode;
    private static final int SETTING_FOCUS_MODE_AUTO = 0;
    private static final int SETTING_FOCUS_MODE_INFINITY = 1;

    /**
     * Rows are {width, height}. The array reference is final but its contents are not: every
     * initPanoramaParam call overwrites row 0 with the picture size, and because the table is
     * static the change is seen by all instances, while row 1 stays 4:3.
     */
    private static final int[][] ASPECT_TABLE = {{19, 9}, {4, 3}};
    private static final int DEFAULT_SETTING_CAPTURE_SIZE_INDEX = 0;
    private static final int DEFAULT_SETTING_FOCUS_MODE = SETTING_FOCUS_MODE_AUTO;
    private static int DEFAULT_SETTING_CAMERA_ID = 0;
    public int camera_id;
    private static final boolean DEFAULT_SETTING_USE_60FPS = false;
    private static float DEFAULT_SETTING_VISIBLE_PREVIEW_ANGLE = 0f;
    private static final String DEFAULT_SETTING_NOISE_REDUCTION_MODE = "-1";
    private static final String DEFAULT_SETTING_EDGE_MODE = "-1";
    private static final String DEFAULT_SETTING_COLOR_CORRECTION_MODE = "-1";
    private static final String DEFAULT_SETTING_TONEMAP_MODE = "-1";
    private static final String DEFAULT_SETTING_SHADING_MODE = "-1";
    private static final boolean DEFAULT_SETTING_NR_AUTO = true;


    /**
     * Resets every setting to its default, taking calcseam_pixnum, unsharp_strength and
     * nr_strength from integer resources, and overwrites the shared static goal angle and base
     * view angles.
     */
    public PanoramaSetting(Context context) {
        use_ois = DEFAULT_SETTING_USE_OIS;
        use_gps = DEFAULT_SETTING_USE_GPS;
        auto_ae_lock = DEFAULT_SETTING_AUTO_AE_LOCK;
        auto_wb_lock = DEFAULT_SETTING_AUTO_WB_LOCK;
        anti_banding = DEFAULT_SETTING_ANTI_BANDING;
        anti_flicker_freq = DEFAULT_SETTING_ANTI_FLICKER_FREQ;
        capture_size_index = DEFAULT_SETTING_CAPTURE_SIZE_INDEX;

        capture_mode = DEFAULT_SETTING_CAPTURE_MODE;
        rendering_area = RENDERING_AREA_DEFAULT_VALUE;
        shrink_ratio = SHRINK_RATIO_DEFAULT_VALUE;
        calcseam_pixnum = context.getResources().getInteger(R.integer.CalcseamPixnum_Def_Value);
        aov_x = 0.0;
        aov_y = 0.0;
        use_deform = DEFAULT_SETTING_DEFORM;
        use_luminance_correction = DEFAULT_SETTING_LUMINANCE_CORRECTION;
        seamsearch_ratio = DEFAULT_SETTING_SEAMSEARCH_RATIO;
        zrotation_coeff = DEFAULT_SETTING_ZROTATION_COEFF;
        draw_threshold = DEFAULT_SETTING_DRAW_THRESHOLD;
        sensor_mode = DEFAULT_SETTING_SENSOR_MODE;
        sensor_use_mode = DEFAULT_SETTING_SENSOR_USE_MODE;
        use_gravity_sensor = DEFAULT_SETTING_USE_GRAVITY_SENSOR;
        use_round_auto_end = DEFAULT_SETTING_USE_ROUND_AUTO_END;
        unsharp_strength = context.getResources().getInteger(R.integer.UnsharpStrength_Def_Value); // sharp adjust
        nr_auto = DEFAULT_SETTING_NR_AUTO; // nr parameter adjust
        nr_strength = context.getResources().getInteger(R.integer.NoiseReductionParam_Def_Value); // nr parameter adjust
        input_movie_fps = DEFAULT_SETTING_INPUT_MOVIE_FPS;

        aov_gain = DEFAULT_SETTING_AOV_GAIN;
        distortion_k1 = DEFAULT_SETTING_DISTORTION_K1;
        distortion_k2 = DEFAULT_SETTING_DISTORTION_K2;
        distortion_k3 = DEFAULT_SETTING_DISTORTION_K3;
        distortion_k4 = DEFAULT_SETTING_DISTORTION_K4;
        rotation_ratio = DEFAULT_SETTING_ROTATION_RATIO;

        focus_mode = DEFAULT_SETTING_FOCUS_MODE;
        use_camera2 = DEFAULT_SETTING_USE_CAMERA2;
        camera_id = DEFAULT_SETTING_CAMERA_ID;
        use_wdr2 = DEFAULT_SETTING_USE_WDR2;
        projection_mode = DEFAULT_SETTING_PROJECTION_MODE;
        aspect_ratio_gain = DEFAULT_SETTING_ASPECT_RATIO_GAIN;

        motion_detection_mode = DEFAULT_SETTING_MOTION_DETECTION_MODE;
        make_360 = DEFAULT_SETTING_MAKE_360;
        use_60fps = DEFAULT_SETTING_USE_60FPS;

        visible_preview_angle = DEFAULT_SETTING_VISIBLE_PREVIEW_ANGLE;
        // Float.parseFloat throws NumberFormatException if the resource string is not a number, so
        // construction fails here.
        GOAL_ANGLE = Float.parseFloat(context.getString(R.string.VisiblePreviewAngle_Max_Value));
        // A zero copied here makes the non-square branch of initPanoramaParam compute the angles
        // from the sensor instead of keeping them.
        mViewAngleH = ViewAngleUtil.mViewAngleH;
        mViewAngleV = ViewAngleUtil.mViewAngleV;


    }

    /**
     * Maps the setting codes OFF 0, AUTO 1, 50HZ 2 and 60HZ 3 onto 0, 3, 1 and 2, the numbering of
     * camera2's CONTROL_AE_ANTIBANDING_MODE constants (OFF 0, 50HZ 1, 60HZ 2, AUTO 3); any unknown
     * code falls back to the AUTO result 3.
     */
    public int getAntiBanding() {
        int result = 0;
        switch (anti_banding) {
        case SETTING_ANTI_BANDING_OFF:
            result = 0;
            break;
        case SETTING_ANTI_BANDING_AUTO:
            result = 3;
            break;
        case SETTING_ANTI_BANDING_50HZ:
            result = 1;
            break;
        case SETTING_ANTI_BANDING_60HZ:
            result = 2;
            break;
        default:
            result = 3;
            break;
        }

        return result;
    }

    public int getCaptureMode() {
        return capture_mode;
    }

    /**
     * True only for SETTING_FOCUS_MODE_INFINITY (1); the default focus_mode 0 gives false.
     */
    public boolean isInfinityFocus() {
        return focus_mode == SETTING_FOCUS_MODE_INFINITY;
    }

    /**
     * Fills param in a fixed order: direction, input size, view angles, sensor rotation, formats,
     * then crop-adjusted angles and fixed tuning values. It needs the constructor to have run
     * first; a missing physical size or orientation throws NullPointerException when used.
     */
    public void initPanoramaParam(InitParam param, SettingContextOutInterface settingConfigInf, int cameraId){
        // Only camera ids 0 and 1 set direction, to 3 and 4; any other id leaves param.direction
        // as it was.
        switch (cameraId) {
            case 0:
                param.direction = 3;
                break;
            case 1:
                param.direction = 4;
                break;
        }

        // This holds the picture size, which drives both the input size and aspect row 0.
        Size previewSize = settingConfigInf.getPictureSize();
        // The first aspect table entry follows the picture size.
        ASPECT_TABLE[0][0] = previewSize.getWidth();
        // Because row 0 now equals the picture aspect exactly, getAspectTableIndex on the picture
        // size returns 0 from here on.
        ASPECT_TABLE[0][1] = previewSize.getHeight();

        LogUtil.d(TAG, "inputSize:" + previewSize.getWidth() + "x" + previewSize.getHeight());

        param.input_width = previewSize.getWidth();
        param.input_height = previewSize.getHeight();

        CameraCharacteristics characteristics = settingConfigInf.getCameraCharacteristics();
        SizeF size  = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        Size sensorPixelSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        float[] FocalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

        // A square physical size takes this branch, which always recomputes the angles; otherwise
        // the static angles are kept unless one of them is zero.
        if (size.getWidth() == size.getHeight()) {
            int senseractivesizeHeight = sensorPixelSize.getHeight();

            // Multiplies each physical dimension by the pixel count on that axis and divides by
            // 1000, and the result is used as the sensor extent in the angle formula.
            SizeF size2 = new SizeF(size.getWidth() * sensorPixelSize.getWidth() /1000 , size.getHeight() *senseractivesizeHeight / 1000); //um ->mm
            // Full view angle = 2·atan(extent / (2·focal)) in degrees, using only the first listed
            // focal length; for example, extent 6.4 with focal 4.0 gives 2·atan(0.8) ≈ 77.3
            // degrees.
            mViewAngleH = (float) (2.0 * Math.toDegrees(Math.atan(size2.getWidth() / (FocalLength[0] * 2.0f))));
            mViewAngleV = (float) (2.0 * Math.toDegrees(Math.atan(size2.getHeight() / (FocalLength[0] * 2.0f))));

            // Matched on the derived extent: 0 if within 0.1 of the picture aspect, else 1 if
            // within 0.1 of 4:3, else 0.
            mSensorAspectIndex = getAspectTableIndex(size2.getWidth(), size2.getHeight());

        } else {
            int baseUseAspect = getBaseAspect(characteristics);
            mSensorAspectIndex = baseUseAspect;
            if ((mViewAngleH == 0.0f) || (mViewAngleV == 0.0f)) {
                float[] ratios = new float[2];
                int pictureAspect = getAspectTableIndex(previewSize.getWidth(), previewSize.getHeight());
                // Scales the physical size by the crop ratios before the angle formula, so these
                // fallback angles cover only the picture's part of the sensor.
                getRatios(baseUseAspect, pictureAspect, ratios);

                mViewAngleH = (float) (2.0 * Math.toDegrees(Math.atan(size.getWidth() *  ratios[0] / (FocalLength[0] * 2.0f))));
                mViewAngleV = (float) (2.0 * Math.toDegrees(Math.atan(size.getHeight() *  ratios[1]  / (FocalLength[0] * 2.0f))));
            }
        }


        int cameraOrientation = 0;
        // Switching on the Integer unboxes it, so a missing orientation throws
        // NullPointerException; 0, 90, 180 and 270 degrees become 0 to 3, and any other value
        // becomes 0.
        switch (orientation) {
            case 0:
                cameraOrientation = 0;
                break;
            case 90:
                cameraOrientation = 1;
                break;
            case 180:
                cameraOrientation = 2;
                break;
            case 270:
                cameraOrientation = 3;
                break;
            default:
                cameraOrientation = 0;
                break;
        }

        param.output_rotation = 90;
        param.sensor_rotation = cameraOrientation;
        param.input_format = "YVU420_SEMIPLANAR";
        param.output_format = "YVU420_SEMIPLANAR";

        // A nonzero aov_x or aov_y replaces the angle in the static field, so the override
        // persists for later calls until the constructor seeds it again.
        if (aov_x != 0.0) {
            mViewAngleH = (float)aov_x;
        }

        if (aov_y != 0.0) {
            mViewAngleV = (float)aov_y;
        }

        // Always 0 here, since row 0 was set to the picture size above.
        int pictureAspect = getAspectTableIndex(previewSize.getWidth(), previewSize.getHeight());
        float[] ratios = new float[2];
        // Per-axis share of the sensor the picture covers; for example, sensor row 1 (4:3) with a
        // 1920x1080 picture gives {1.0, 0.75}.
        getRatios(mSensorAspectIndex, pictureAspect, ratios);

        LogFilter.i(TAG,"createEngine mViewAngleH=" + mViewAngleH + " mViewAngleV=" + mViewAngleV + " ratiox=" + ratios[0]  + " ratioy=" + ratios[1]);

        // Scales the tangent of the half angle rather than the angle, because a crop shortens the
        // image extent linearly. For example, mViewAngleV 53.13 (half-angle tangent 0.5) with
        // ratio 0.75 gives 2·atan(0.375) ≈ 41.1 degrees.
        param.aovx = 2.0 * Math.atan(Math.tan(mViewAngleH * 0.5 * Math.PI / 180.0) * ratios[0]) * 180.0 / Math.PI;
        param.aovy = 2.0 * Math.atan(Math.tan(mViewAngleV * 0.5 * Math.PI / 180.0) * ratios[1]) * 180.0 / Math.PI;
        LogFilter.i(TAG,"createEngine aovx=" + param.aovx + " aovy=" + param.aovy);
        param.goal_angle = GOAL_ANGLE;

        // Literal values: the instance fields sensor_mode, shrink_ratio, distortion_k1 to k4,
        // rotation_ratio, zrotation_coeff and unsharp_strength are not read here, so changing them
        // does not change param.
        param.fast_warning = 0.1;
        param.sensor_mode = 1;
        param.shrink_ratio = 6.35;
        param.distortion_k1 = 0.115768;
        param.distortion_k2 = -0.469964;
        param.distortion_k3 = 0.723994;
        param.distortion_k4 = -0.365237;
        param.rotation_ratio = 0.98;
        param.zrotation_coeff = 0.85;
        param.unsharpStrength = 1024;
    }

    /**
     * Compares height/width with each row's height/width and returns the first row within 0.1, or
     * 0 when none matches. A zero width gives Infinity or NaN, which matches nothing, so the
     * result is 0; for example, 4000x3000 gives 0.75 and matches the 4:3 row unless row 0 is also
     * within 0.1.
     */
    private static int getAspectTableIndex(float width, float height) {
        float aspect = height / width;

        int result = 0;
        for (int i = 0; i < ASPECT_TABLE.length; i++) {
            float ta = (float)ASPECT_TABLE[i][1] / (float)ASPECT_TABLE[i][0];
            if (Math.abs(aspect - ta) < 0.1) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Equal indices give {1, 1}. Otherwise the axis where the picture is relatively shorter gets
     * the picture aspect divided by the sensor aspect, and the other axis stays 1, so neither
     * factor exceeds 1.
     */
    private static void getRatios(int sensorAspectIndex, int pictureAspectIndex, float[] result) {
        if (sensorAspectIndex == pictureAspectIndex) {
            result[0] = 1.0f;
            result[1] = 1.0f;
        } else {
            int sensorH = ASPECT_TABLE[sensorAspectIndex][1];
            int sensorW = ASPECT_TABLE[sensorAspectIndex][0];
            int pictureH = ASPECT_TABLE[pictureAspectIndex][1];
            int pictureW = ASPECT_TABLE[pictureAspectIndex][0];

            // The LCM of the two widths lets ms and mp bring both rows to a common width, so the
            // heights compare directly; for 1920x1080 against 4x3, l=1920, ms=480 and mp=1, giving
            // 1080/(3·480)=0.75.
            int l = getLCM(pictureW, sensorW);

            int ms = l / ASPECT_TABLE[sensorAspectIndex][0];
            int mp = l / ASPECT_TABLE[pictureAspectIndex][0];
            // The picture is relatively wider than the sensor, so only the height is cropped.
            if ((pictureH / (float)pictureW) < (sensorH / (float)sensorW)) {
                result[0] = 1.0f;
                result[1] = (ASPECT_TABLE[pictureAspectIndex][1] * mp ) / (float)(ASPECT_TABLE[sensorAspectIndex][1] * ms );
            } else {
                result[0] =(ASPECT_TABLE[sensorAspectIndex][1] * ms ) / (float)(ASPECT_TABLE[pictureAspectIndex][1] * mp);
                result[1] = 1.0f;
            }
        }
    }

    private static int getLCM(int x, int y) {
        // If both widths are 0, getGCD returns 0 and this division throws ArithmeticException.
        return (x * y) / getGCD(x, y);
    }

    /**
     * Euclid's algorithm after ordering so that x ≤ y, where a zero x returns y; for (1920, 4),
     * 1920 % 4 = 0, so the result is 4.
     */
    private static int getGCD(int x, int y) {
        if (x > y) {
            int work = x;
            x = y;
            y = work;
        }

        if (x == 0) {
            return y;
        }

        int doing = 0;
        do {
            doing = y % x;
            y = x;
            x = doing;
        } while (x != 0);

        return y;
    }

    private float[] getRatios() {
        float[] ratios = new float[2];

        int l = getLCM(ASPECT_TABLE[0][0], ASPECT_TABLE[1][0]);

        int m1 = l / ASPECT_TABLE[1][0];
        int m2 = l / ASPECT_TABLE[0][0];


        ratios[0] = 1.0f;
        ratios[1] =(ASPECT_TABLE[0][1] * m2 ) / (float)(ASPECT_TABLE[1][1] * m1);

        return ratios;
    }

    /**
     * Either branch yields the row matched by the active array's width and height, so the active
     * array decides the sensor aspect; the physical size only agrees with it or not.
     */
    private int getBaseAspect(CameraCharacteristics characteristics) {
        SizeF size  = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        Rect activeSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        int phySizeIndex = getAspectTableIndex(size.getWidth(), size.getHeight());
        int activeIndex = getAspectTableIndex(activeSize.width(), activeSize.height());

        if (phySizeIndex == activeIndex) {
            return phySizeIndex;
        } else {
            return activeIndex;
        }
    }
}
