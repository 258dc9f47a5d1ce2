/*
 * Looks up vendor camera metadata keys on the platform's camera2 classes by reflection, and wraps
 * typed get and set calls around them. The single instance is made on the first getInstance call
 * and runs initialize. That method finds each key by its name string through ApiHelper and stores
 * it in a public static Object field; a key the platform lacks leaves its field null. Callers pass
 * those fields to the accessors, which cast them to the matching camera2 Key type. The accessors
 * skip the call, or return -1 or null, when the key or the target object is null. The static key
 * fields are filled only by that constructor, so getInstance must run before any of them is read.
 */
package com.taltato.common.preference;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

public class SprdSettingKeys {
    /**
     * Fully qualified class name that initialize passes to ApiHelper for every characteristics
     * class and key lookup.
     */
    public static final String CameraCharacteristics_CLASSNAME = "android.hardware.camera2.CameraCharacteristics";
    /**
     * Tag for every LogUtil call in this class; it reads SprdRequestKeys rather than the class
     * name, so log filters must match that string.
     */
    private static final String TAG = "SprdRequestKeys";

    /**
     * Camera ids that isLogicDualLens compares against as strings; an id equal to either one
     * counts there as a logical dual-lens camera.
     */
    public static final String BLUR_REFOCUS_CAMERA_ID = "24";
    public static final String FRONT_BLUR_REFOCUS_CAMERA_ID = "27";
    /**
     * Hold the reflected camera2 classes. initialize uses each one only as a presence check before
     * reading that class's key fields, and a null class leaves every key of that group null.
     */
    Class<?> PlatformCaptureRequest = null;
    Class<?> PlatformCameraCharacteristics = null;
    Class<?> PlatformCaptureResult = null;

    /**
     * Set on the first getInstance call and never replaced afterwards, so initialize runs once and
     * the static key fields are written at most once through it.
     */
    private static SprdSettingKeys mInstance;

    public enum SensorVersion {
        NORMAL_SENSOR,
        FOUR_IN_ONE_SENSOR,
        YUV_SENSOR
    }

    public enum FeatureTagID {
        BEAUTYVERSION,
        BACKBLURVERSION,
        FRONTBLURVERSION,
        BLURCOVEREDID,
        FRONTFLASHMODE,
        BACKWPLUSTMODEENABLE
    }

    /**
     * Builds the instance on the first call and hands back that same object on every later call;
     * the first call is also what fills the static key fields.
     */
    public static SprdSettingKeys getInstance() {
        if (mInstance == null) {
            mInstance = new SprdSettingKeys();
        }
        return mInstance;
    }

    /**
     * Private, so getInstance is the only way to make the object; its one job is to run
     * initialize.
     */
    private SprdSettingKeys() {
        initialize();
    }

    /**
     * Resolves each key through ApiHelper.getField, using the owning class name and the key's name
     * string. The _NAME strings are plain static fields, given their values when the class loads,
     * so they are already set when this runs from the constructor.
     */
    private void initialize() {
        PlatformCaptureRequest = ApiHelper.getClass(CAPTUREREQUEST_CLASSNAME);
        if (PlatformCaptureRequest != null) {
            // Every key resolved in this block is later cast to CaptureRequest.Key by the request
            // setters and getters, so each name here must refer to a field of CaptureRequest.
            ANDROID_SPRD_FROM_FACEIDSERVICE_PHYADDR = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, ANDROID_SPRD_FROM_FACEIDSERVICE_PHYADDR_NAME);
            CONTROL_SATURATION_MODE = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, CONTROL_SATURATION_MODE_NAME);
            CONTROL_METERING_MODE = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, CONTROL_METERING_MODE_NAME);
            CONTROL_ISO_MODE = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, CONTROL_ISO_MODE_NAME);
            CONTROL_BRIGHTNESS_MODE = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, CONTROL_BRIGHTNESS_MODE_NAME);
            CONTROL_CONTRAST_MODE = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, CONTROL_CONTRAST_MODE_NAME);
            CONTROL_SPRD_EOIS_ENABLE = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, CONTROL_SPRD_EOIS_ENABLE_NAME);
            CONTROL_SKIN_WHITEN_MODE = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, CONTROL_SKIN_WHITEN_MODE_NAME);
            SPRD_CAPTURE_MODE = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, SPRD_CAPTURE_MODE_NAME);
            ANDROID_SPRD_SENSOR_ORIENTATION = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, ANDROID_SPRD_SENSOR_ORIENTATION_NAME);
            ANDROID_SPRD_SENSOR_ROTATION = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, ANDROID_SPRD_SENSOR_ROTATION_NAME);
            ANDROID_SPRD_SENSOR_ROTATION_FOR_FRONT_BLUR = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, ANDROID_SPRD_SENSOR_ROTATION_FOR_FRONT_BLUR_NAME);
            ANDROID_SPRD_PIPVIV_ENABLED = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, ANDROID_SPRD_PIPVIV_ENABLED_NAME);
            ANDROID_SPRD_HIGHISO_ENABLED = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, ANDROID_SPRD_HIGHISO_ENABLED_NAME);
            ANDROID_SPRD_ZSL_ENABLED = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, ANDROID_SPRD_ZSL_ENABLED_NAME);
            ANDROID_SPRD_NORMAL_HDR_ENABLED = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, ANDROID_SPRD_NORMAL_HDR_ENABLED_NAME);
            CONTROL_FRONT_CAMERA_MIRROR = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, CONTROL_FRONT_CAMERA_MIRROR_NAME);
            ANDROID_SPRD_BURSTMODE_ENABLED = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, ANDROID_SPRD_BURSTMODE_ENABLED_NAME);
            CONTROL_SPRD_BLUR_CIRCLESIZE = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, CONTROL_SPRD_BLUR_CIRCLESIZE_NAME);
            ANDROID_SPRD_3D_PREVIEW_MODE = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, ANDROID_SPRD_3D_PREVIEW_MODE_NAME);
            STATISTICS_REFOCUS_MODE = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, STATISTICS_REFOCUS_MODE_NAME);
            ANDROID_SPRD_3D_RANGE_FIND_POINTS = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, ANDROID_SPRD_3D_RANGE_FIND_POINTS_NAME);
            CONTROL_SPRD_BLUR_F_NUMBER = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, CONTROL_SPRD_BLUR_F_NUMBER_NAME);
            CONTROL_AVAILABLE_SPRD_SENSOR_SELF_SHOT = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, CONTROL_AVAILABLE_SPRD_SENSOR_SELF_SHOT_NAME);
            CONTROL_SPRD_BLUR_COVERED = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, CONTROL_SPRD_BLUR_COVERED_NAME);
            CONTROL_SPRD_3DNR_ENABLED = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, CONTROL_SPRD_3DNR_ENABLED_NAME);
            CONTROL_SPRD_FILTER_TYPE = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME ,CONTROL_SPRD_FILTER_TYPE_NAME);
            CONTROL_SPRD_FAST_THUMB = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME,CONTROL_SPRD_FAST_THUMB_NAME);
            CONTROL_SPRD_ADJUST_FLASH_LEVEL = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, CONTROL_SPRD_ADJUST_FLASH_LEVEL_NAME);
            ANDROID_SPRD_3DCALIBRATION_ENABLED = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, ANDROID_SPRD_3DCALIBRATION_ENABLED_NAME);
            ANDROID_SPRD_3DCALIBRATION_CAPTURE_SIZE = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, ANDROID_SPRD_3DCALIBRATION_CAPTURE_SIZE_NAME);
            CONTROL_SPRD_APP_MODE_ID = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, CONTROL_SPRD_APP_MODE_ID_NAME);
            ANDROID_SPRD_AUTO_HDR_ENABLED = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, ANDROID_SPRD_AUTO_HDR_ENABLED_NAME);
            ANDROID_SPRD_AI_SCENE_ENABLED = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, ANDROID_SPRD_AI_SCENE_ENABLED_NAME);
            ANDROID_SPRD_DEVICE_ORIENTATION = ApiHelper.getField(CAPTUREREQUEST_CLASSNAME, ANDROID_SPRD_DEVICE_ORIENTATION_NAME);
        }

        // Keys in this block are cast to CameraCharacteristics.Key by
        // getCameraCharacteristicsKeyInts and getCameraCharacteristicsKeyInteger.
        PlatformCameraCharacteristics = ApiHelper.getClass(CameraCharacteristics_CLASSNAME);
        if (PlatformCameraCharacteristics != null) {
            CONTROL_AVAILABLE_SATURATION = ApiHelper.getField(CameraCharacteristics_CLASSNAME, CONTROL_AVAILABLE_SATURATION_NAME);
            CONTROL_AVAILABLE_METERING = ApiHelper.getField(CameraCharacteristics_CLASSNAME, CONTROL_AVAILABLE_METERING_NAME);
            CONTROL_AVAILABLE_ISO = ApiHelper.getField(CameraCharacteristics_CLASSNAME, CONTROL_AVAILABLE_ISO_NAME);
            SPRD_OEM_AVAILABLE_BRIGHTNESS = ApiHelper.getField(CameraCharacteristics_CLASSNAME, SPRD_OEM_AVAILABLE_BRIGHTNESS_NAME);
            CONTROL_AVAILABLE_CONTRAST = ApiHelper.getField(CameraCharacteristics_CLASSNAME, CONTROL_AVAILABLE_CONTRAST_NAME);
            CONTROL_AVAILABLE_SMILEENABLE = ApiHelper.getField(CameraCharacteristics_CLASSNAME, CONTROL_AVAILABLE_SMILEENABLE_NAME);
            CONTROL_AVAILABLE_ANTIBAND_AUTO = ApiHelper.getField(CameraCharacteristics_CLASSNAME, CONTROL_AVAILABLE_ANTIBAND_AUTO_NAME);
            CONTROL_AVAILABLE_FLASH_LEVELS = ApiHelper.getField(CameraCharacteristics_CLASSNAME, CONTROL_AVAILABLE_FLASH_LEVELS_NAME);
            ANDROID_SPRD_AVAILABLE_AUTO_HDR = ApiHelper.getField(CameraCharacteristics_CLASSNAME, ANDROID_SPRD_AVAILABLE_AUTO_HDR_NAME);
            ANDROID_SPRD_FEATURE_LIST = ApiHelper.getField(CameraCharacteristics_CLASSNAME, ANDROID_SPRD_FEATURE_LIST_NAME);
            ANDROID_SPRD_AVAILABLESENSORTYPE = ApiHelper.getField(CameraCharacteristics_CLASSNAME, ANDROID_SPRD_AVAILABLESENSORTYPE_NAME);
        }

        // Only the AI scene key is looked up on CaptureResult; getCaptureResultKeyInteger casts
        // its key to CaptureResult.Key, which matches this lookup.
        PlatformCaptureResult = ApiHelper.getClass(CAPTURERESULT_CLASSNAME);
        if (PlatformCaptureResult != null) {
            CONTROL_SPRD_AI_SCENE = ApiHelper.getField(CAPTURERESULT_CLASSNAME, CONTROL_SPRD_AI_SCENE_NAME);
        }

        // whether feature is supported
        if (CONTROL_AVAILABLE_SMILEENABLE == null) {
            // A null smile key turns off smile shot in the shared ProductConfig flag, whether the
            // key itself or the whole CameraCharacteristics class was missing. Nothing here sets
            // the flag to true, so when the key is found the flag keeps whatever value it had.
            ProductConfig.isSupportSmileShot = false;
            LogUtil.d(TAG, "platform not support smile...");
        }
    }

    /********************************************************************************************************************************************************************************************************************************
     ***
     **  CameraCharacteristics keys
     **
     ***************************************************************************************************************************************************************************************************************************/
    public static Object CONTROL_AVAILABLE_SATURATION;
    /**
     * Each key is a pair: an Object slot that initialize fills with the resolved key or leaves
     * null, and a _NAME string that gives the field name to look up. Changing a _NAME string
     * changes which platform field is read into the slot.
     */
    public static String CONTROL_AVAILABLE_SATURATION_NAME = "CONTROL_AVAILABLE_SATURATION";

    public static Object CONTROL_AVAILABLE_METERING;
    public static String CONTROL_AVAILABLE_METERING_NAME = "CONTROL_AVAILABLE_METERING";

    public static Object CONTROL_AVAILABLE_ISO;
    public static String CONTROL_AVAILABLE_ISO_NAME = "CONTROL_AVAILABLE_ISO";

    public static Object SPRD_OEM_AVAILABLE_BRIGHTNESS;
    public static String SPRD_OEM_AVAILABLE_BRIGHTNESS_NAME = "SPRD_OEM_AVAILABLE_BRIGHTNESS";

    public static Object CONTROL_AVAILABLE_CONTRAST;
    public static String CONTROL_AVAILABLE_CONTRAST_NAME = "CONTROL_AVAILABLE_CONTRAST";

    public static Object CONTROL_AVAILABLE_SMILEENABLE;
    public static String CONTROL_AVAILABLE_SMILEENABLE_NAME = "CONTROL_AVAILABLE_SMILEENABLE";

    public static Object CONTROL_AVAILABLE_ANTIBAND_AUTO;
    public static String CONTROL_AVAILABLE_ANTIBAND_AUTO_NAME = "CONTROL_AVAILABLE_ANTIBAND_AUTO";

    public static Object CONTROL_AVAILABLE_FLASH_LEVELS;
    public static String CONTROL_AVAILABLE_FLASH_LEVELS_NAME = "CONTROL_AVAILABLE_FLASH_LEVELS";

    public static Object ANDROID_SPRD_AVAILABLE_AUTO_HDR;
    public static String ANDROID_SPRD_AVAILABLE_AUTO_HDR_NAME = "ANDROID_SPRD_AVAILABLE_AUTO_HDR";

    public static Object ANDROID_SPRD_FEATURE_LIST;
    public static String ANDROID_SPRD_FEATURE_LIST_NAME = "ANDROID_SPRD_FEATURE_LIST";

    public static Object ANDROID_SPRD_AVAILABLESENSORTYPE;
    public static String ANDROID_SPRD_AVAILABLESENSORTYPE_NAME = "ANDROID_SPRD_AVAILABLESENSORTYPE";

    // Device rotation
    public static Object ANDROID_SPRD_DEVICE_ORIENTATION;
    /**
     * This key, like the normal HDR, AI scene and auto HDR keys below, sits under the
     * characteristics heading. initialize fills all four from CaptureRequest, not from
     * CameraCharacteristics, so they work with the request accessors.
     */
    public static String ANDROID_SPRD_DEVICE_ORIENTATION_NAME = "ANDROID_SPRD_DEVICE_ORIENTATION";

    // Sprd HDR capability id
    public static Object ANDROID_SPRD_NORMAL_HDR_ENABLED;
    public static String ANDROID_SPRD_NORMAL_HDR_ENABLED_NAME = "ANDROID_SPRD_NORMAL_HDR_ENABLED";
    // Sprd auto scene detect enabled
    public static Object ANDROID_SPRD_AI_SCENE_ENABLED;
    public static String ANDROID_SPRD_AI_SCENE_ENABLED_NAME = "ANDROID_SPRD_AI_SCENE_ENABLED";

    // Sprd auto HDR enabled
    public static Object ANDROID_SPRD_AUTO_HDR_ENABLED;
    public static String ANDROID_SPRD_AUTO_HDR_ENABLED_NAME = "ANDROID_SPRD_AUTO_HDR_ENABLED";

    /********************************************************************************************************************************************************************************************************************************
     ***
     **  CaptureResult keys
     **
     ***************************************************************************************************************************************************************************************************************************/
    public static Object CONTROL_SPRD_AI_SCENE;
    public static String CONTROL_SPRD_AI_SCENE_NAME = "CONTROL_SPRD_AI_SCENE";

    /********************************************************************************************************************************************************************************************************************************
     ***
     **  CaptureRequest keys
     **
     ***************************************************************************************************************************************************************************************************************************/
    public static Object CONTROL_SATURATION_MODE;
    /**
     * Private, unlike most _NAME strings, so only initialize in this class reads it; the resolved
     * key in the public slot above is what callers use.
     */
    private static String CONTROL_SATURATION_MODE_NAME = "CONTROL_SATURATION_MODE";

    public static Object CONTROL_METERING_MODE;
    public static String CONTROL_METERING_MODE_NAME = "CONTROL_METERING_MODE";

    public static Object CONTROL_ISO_MODE;
    public static String CONTROL_ISO_MODE_NAME = "CONTROL_ISO_MODE";

    public static Object CONTROL_BRIGHTNESS_MODE;
    public static String CONTROL_BRIGHTNESS_MODE_NAME = "CONTROL_BRIGHTNESS_MODE";

    public static Object CONTROL_CONTRAST_MODE;
    public static String CONTROL_CONTRAST_MODE_NAME = "CONTROL_CONTRAST_MODE";

    public static Object CONTROL_SPRD_EOIS_ENABLE;
    public static String CONTROL_SPRD_EOIS_ENABLE_NAME = "CONTROL_SPRD_EOIS_ENABLE";

    public static Object CONTROL_SKIN_WHITEN_MODE;
    public static String CONTROL_SKIN_WHITEN_MODE_NAME = "CONTROL_SKIN_WHITEN_MODE";

    public static Object CONTROL_FRONT_CAMERA_MIRROR;
    public static String CONTROL_FRONT_CAMERA_MIRROR_NAME = "CONTROL_FRONT_CAMERA_MIRROR";

    public static Object CONTROL_SPRD_APP_MODE_ID;
    public static String CONTROL_SPRD_APP_MODE_ID_NAME = "CONTROL_SPRD_APP_MODE_ID";

    public static Object SPRD_CAPTURE_MODE;
    public static String SPRD_CAPTURE_MODE_NAME = "SPRD_CAPTURE_MODE";

    public static Object ANDROID_SPRD_SENSOR_ORIENTATION;
    public static String ANDROID_SPRD_SENSOR_ORIENTATION_NAME = "ANDROID_SPRD_SENSOR_ORIENTATION";


    public static Object ANDROID_SPRD_FROM_FACEIDSERVICE_PHYADDR;
    /**
     * Also private and read only by initialize; callers reach the key through the public Object
     * slot.
     */
    private static String ANDROID_SPRD_FROM_FACEIDSERVICE_PHYADDR_NAME = "ANDROID_SPRD_FROM_FACEIDSERVICE_PHYADDR";

    public static Object ANDROID_SPRD_SENSOR_ROTATION;
    public static String ANDROID_SPRD_SENSOR_ROTATION_NAME = "ANDROID_SPRD_SENSOR_ROTATION";
    /**
     * Looked up by its own name apart from the plain rotation key, so either one can be null while
     * the other is set.
     */
    public static Object ANDROID_SPRD_SENSOR_ROTATION_FOR_FRONT_BLUR;
    public static String ANDROID_SPRD_SENSOR_ROTATION_FOR_FRONT_BLUR_NAME = "ANDROID_SPRD_SENSOR_ROTATION_FOR_FRONT_BLUR";

    public static Object ANDROID_SPRD_PIPVIV_ENABLED;
    public static String ANDROID_SPRD_PIPVIV_ENABLED_NAME = "ANDROID_SPRD_PIPVIV_ENABLED";

    public static Object ANDROID_SPRD_HIGHISO_ENABLED;
    public static String ANDROID_SPRD_HIGHISO_ENABLED_NAME = "ANDROID_SPRD_HIGHISO_ENABLED";

    public static Object ANDROID_SPRD_ZSL_ENABLED;
    public static String ANDROID_SPRD_ZSL_ENABLED_NAME = "ANDROID_SPRD_ZSL_ENABLED";

    // Sprd burst capture capability id
    public static Object ANDROID_SPRD_BURSTMODE_ENABLED;
    public static String ANDROID_SPRD_BURSTMODE_ENABLED_NAME = "ANDROID_SPRD_BURSTMODE_ENABLED";

    public static Object CONTROL_SPRD_BLUR_CIRCLESIZE;
    public static String CONTROL_SPRD_BLUR_CIRCLESIZE_NAME = "CONTROL_SPRD_BLUR_CIRCLESIZE";

    public static Object ANDROID_SPRD_3D_PREVIEW_MODE;
    public static String ANDROID_SPRD_3D_PREVIEW_MODE_NAME = "ANDROID_SPRD_3D_PREVIEW_MODE";

    public static Object STATISTICS_REFOCUS_MODE;
    public static String STATISTICS_REFOCUS_MODE_NAME = "STATISTICS_REFOCUS_MODE";

    // points of the range finding box
    public static Object ANDROID_SPRD_3D_RANGE_FIND_POINTS;
    public static String ANDROID_SPRD_3D_RANGE_FIND_POINTS_NAME = "ANDROID_SPRD_3D_RANGE_FIND_POINTS";

    public static Object CONTROL_SPRD_BLUR_F_NUMBER;
    public static String CONTROL_SPRD_BLUR_F_NUMBER_NAME = "CONTROL_SPRD_BLUR_F_NUMBER";

    public static Object CONTROL_AVAILABLE_SPRD_SENSOR_SELF_SHOT;
    public static String CONTROL_AVAILABLE_SPRD_SENSOR_SELF_SHOT_NAME = "CONTROL_AVAILABLE_SPRD_SENSOR_SELF_SHOT";

    public static Object CONTROL_SPRD_BLUR_COVERED;
    public static String CONTROL_SPRD_BLUR_COVERED_NAME = "CONTROL_SPRD_BLUR_COVERED";

    // sprd 3DNR enabled id
    public static Object CONTROL_SPRD_3DNR_ENABLED;
    public static String CONTROL_SPRD_3DNR_ENABLED_NAME = "CONTROL_SPRD_3DNR_ENABLED";

    // filter type id
    public static Object CONTROL_SPRD_FILTER_TYPE;
    public static String CONTROL_SPRD_FILTER_TYPE_NAME = "CONTROL_SPRD_FILTER_TYPE";

    public static Object CONTROL_SPRD_FAST_THUMB;
    public static String CONTROL_SPRD_FAST_THUMB_NAME = "CONTROL_SPRD_FAST_THUMB";

    public static Object CONTROL_SPRD_ADJUST_FLASH_LEVEL;
    public static String CONTROL_SPRD_ADJUST_FLASH_LEVEL_NAME = "CONTROL_SPRD_ADJUST_FLASH_LEVEL";

    // Sprd 3D Calibration
    public static Object ANDROID_SPRD_3DCALIBRATION_ENABLED;
    public static String ANDROID_SPRD_3DCALIBRATION_ENABLED_NAME = "ANDROID_SPRD_3DCALIBRATION_ENABLED";
    public static Object ANDROID_SPRD_3DCALIBRATION_CAPTURE_SIZE;
    public static String ANDROID_SPRD_3DCALIBRATION_CAPTURE_SIZE_NAME = "ANDROID_SPRD_3DCALIBRATION_CAPTURE_SIZE";

    /**
     * Constant strings fixed at compile time, so it does not matter that they are declared after
     * initialize. initialize passes them to ApiHelper for the request and result lookups.
     */
    public static final String CAPTUREREQUEST_CLASSNAME = "android.hardware.camera2.CaptureRequest";
    public static final String CAPTURERESULT_CLASSNAME = "android.hardware.camera2.CaptureResult";

    /**
     * Reads an array-valued characteristic. It returns null when either argument is null;
     * otherwise it returns whatever the characteristics hold for the key, which is null when the
     * device reports no value. The cast to int[] throws ClassCastException if the key carries any
     * other value type.
     */
    public int[] getCameraCharacteristicsKeyInts(CameraCharacteristics cameraCharacteristics, Object key){
        if(cameraCharacteristics != null && key != null) {
            LogUtil.v(TAG, "getCameraCharacteristicsKeyInts key=" + key);
            return (int[])cameraCharacteristics.get((CameraCharacteristics.Key)key);
        }

        return null;
    }

    /**
     * Unboxes the reported Integer, or returns -1 when the characteristics, the key or the value
     * is null. For example, a reported 3 returns 3 and a missing entry returns -1, so a reported
     * -1 looks the same as an absent one. A non-Integer value makes the cast throw
     * ClassCastException.
     */
    public int getCameraCharacteristicsKeyInteger (CameraCharacteristics cameraCharacteristics, Object key){
        if(cameraCharacteristics != null && key != null) {
            LogUtil.v(TAG, "getCameraCharacteristicsKeyInteger key=" + key);
            Integer ret = (Integer)cameraCharacteristics.get((CameraCharacteristics.Key)key) ;
            if (ret != null) {
                return ret;
            }
        }

        return -1;
    }

    // CaptureRequest
    public void setCaptureRequestKeyInts(CaptureRequest.Builder capturebuilder, Object key, int[] value){
        if(capturebuilder != null && key != null) {
            LogUtil.v(TAG, "setCaptureRequestKeyInts key=" + key + " value=" + value);
            capturebuilder.set((CaptureRequest.Key)key, value);
        }
    }

    /**
     * The int is autoboxed to Integer for the raw Key set. A null builder or key skips the set
     * without any signal and leaves any earlier value in the builder unchanged.
     */
    public void setCaptureRequestKeyInteger(CaptureRequest.Builder capturebuilder, Object key, int value){
        if(null != capturebuilder && null != key){
            LogUtil.v(TAG, "setCaptureRequestKeyInt key = " + key + " value = " + value);
            capturebuilder.set((CaptureRequest.Key)key, value);
        }
    }

    /**
     * Same null guard as the other setters; the boolean is boxed to Boolean before the raw Key
     * set.
     */
    public void setCaptureRequestKeyBoolean(CaptureRequest.Builder capturebuilder, Object key, boolean value){
        if(null != capturebuilder && null != key){
            LogUtil.v(TAG, "setCaptureRequestKeyBoolean key=" + key + " value=" + value);
            capturebuilder.set((CaptureRequest.Key)key, value);
        }
    }

    /**
     * Boxes the value to Byte; apart from the value type it follows the same null guard and
     * logging as the other setters.
     */
    public void setCaptureRequestKeyByte(CaptureRequest.Builder capturebuilder, Object key, byte value) {
        if (null != capturebuilder && null != key) {
            LogUtil.v(TAG, "setCaptureRequestKeyByte key=" + key + " value=" + value);
            capturebuilder.set((CaptureRequest.Key) key, value);
        }
    }

    /**
     * Sets a long array, whatever the lowercase long in its name suggests; the log shows the array
     * reference rather than its values.
     */
    public void setCaptureRequestKeylong(CaptureRequest.Builder capturebuilder, Object key, long[] value){
        if(null != capturebuilder && null != key) {
            LogUtil.v(TAG, "setCaptureRequestKeylong key=" + key + " value=" + value);
            capturebuilder.set((CaptureRequest.Key)key, value);
        }
    }

    /**
     * Reads back from a built CaptureRequest rather than a builder, with the same rules as the
     * characteristics getter: -1 for a null request, key or value, and ClassCastException for a
     * non-Integer value.
     */
    public int getCaptureRequestKeyInteger (CaptureRequest capturerequest, Object key){
        if(null != capturerequest && null != key) {
            LogUtil.v(TAG, "getCaptureRequestKeyInteger key=" + key);
            Integer ret = (Integer)capturerequest.get((CaptureRequest.Key)key) ;
            if (ret != null) {
                return ret;
            }
        }

        return -1;
    }

    /**
     * Reads a single Integer from a builder, not an array, so the value set under the key must be
     * an Integer or the cast throws. It returns -1 for a null builder, a null key or a key that
     * was never set, and its log line says set although it only reads.
     */
    public int getCaptureRequestKeyInts(CaptureRequest.Builder capturebuilder, Object key){
        if(capturebuilder != null && key != null) {
            LogUtil.v(TAG, "setCaptureRequestKeyInts key=" + key);
            Integer ret = (Integer)capturebuilder.get((CaptureRequest.Key)key);
            if (ret != null) {
                return ret;
            }
        }

        return -1;
    }

    /**
     * Reads a per-frame value from a capture result, such as the AI scene key resolved in
     * initialize. The key is cast to CaptureResult.Key, and the method returns -1 when the result,
     * the key or the value is null.
     */
    public int getCaptureResultKeyInteger (CaptureResult captureresult, Object key){
        if(null != captureresult && null != key) {
            LogUtil.v(TAG, "getCaptureResultKeyInteger key=" + key);
            Integer ret = (Integer)captureresult.get((CaptureResult.Key)key) ;
            if (ret != null) {
                return ret;
            }
        }
        return -1;
    }
    /**
     * Static, so it works before getInstance has run. The id is turned into its decimal string and
     * compared with the two blur ids: 24 gives "24" and matches, 27 matches the front id, and 2
     * gives "2" and matches neither.
     */
    public static boolean isLogicDualLens(int cameraId){
        String cameraIdString = String.valueOf(cameraId);
        return BLUR_REFOCUS_CAMERA_ID.equals(cameraIdString) || FRONT_BLUR_REFOCUS_CAMERA_ID.equals(cameraIdString);
    }
}
