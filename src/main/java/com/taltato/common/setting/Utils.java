/*
 * Static helpers for the camera settings layer, with four jobs: finding camera2 request and
 * session keys by name, choosing a CamcorderProfile whose frame size fits both a target aspect
 * ratio and an encoder's maximum frame, answering per-mode and per-camera feature questions, and
 * mapping face and touch rectangles from sensor coordinates into image coordinates. The feature
 * answers combine ProductConfig flags with lookups on the CameraDeviceInfoManager singleton.
 * initialize writes display-ratio, shutter-sound and device-name values into ProductConfig statics
 * that other helpers here read back. Video encoder capabilities are read once by reflection and
 * kept in static fields that nothing here clears. calculateMaxFaceRatio yields a face-size ratio
 * of the kind convertBokehLevelByFace compares with BOKEH_CLOSE_UP and BOKEH_REDUCE to remap a
 * bokeh level through fixed tables.
 */
package com.taltato.common.setting;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Size;

import com.taltato.common.R;
import com.taltato.common.platform.FrameworksClassFactory;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.utils.FeatureConfig;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class Utils {
    /**
     * Intent actions that getCameraIdFromAction turns into a camera id; any action not listed
     * there maps to -1.
     */
    public static final String ACTION_BEATY_CAMERA = "android.nothing.action.BEATYCAMERA";
    public static final String ACTION_MY_DUAL_CAPTURE = "com.taltato.camera.DualCamera";
    public static final String ACTION_NS_CAMERA = "android.nothing.action.NSCAMERA";
    public static final String ACTION_NOMARL_CAMERA = "android.nothing.action.NOMARLCAMERA";
    public static final String ACTION_PANORAMA_CAMERA = "android.nothing.action.PANORAMACAMERA";
    public static final String ACTION_PRO_CAMERA = "android.nothing.action.PROCAMERA";
    public static final String ACTION_SMARTFLASH_CAMERA = "android.nothing.action.SMARTFLASHCAMERA";
    public static final String ACTION_SMARTFOCUS_CAMERA = "android.nothing.action.SMARTFOCUSCAMERA";
    public static final String ACTION_SPORT_CAMERA = "android.nothing.action.SPORTCAMERA";
    public static final String ACTION_WIDESELFT_CAMERA = "android.nothing.action.WIDESELFCAMERA";
    /**
     * Face-size thresholds used by convertBokehLevelByFace: ratios above 0.185 take the close-up
     * table and ratios below 0.08 take the reduce table.
     */
    public static final float BOKEH_CLOSE_UP = 0.185f;
    public static final float BOKEH_REDUCE = 0.08f;
    private static final String ENCODERCAPABILITIES = "android.media.EncoderCapabilities";
    public static String NAVIGATION_BAR_STATUS = "navigation_bar_status";
    private static final String TAG = "Utils";
    private static final String VIDEOENCODERCAP = "android.media.EncoderCapabilities$VideoEncoderCap";
    /**
     * Lazily filled by getVideoEncoderCaps on its first call and reused afterwards, including the
     * one-entry fallback list.
     */
    private static Class<?> sEncoderCapabillitiesClass = null;
    private static Method sGetVideoEncodersMethod = null;
    private static List<VideoEncoderCap> sVideoEncoderCaps = null;

    /**
     * Orders sizes by pixel count, so sorting puts the smallest area first; sizes with equal area
     * compare as equal whatever their shape.
     */
    public static class CompareSizesByArea implements Comparator<Size> {
        @Override // java.util.Comparator
        public int compare(Size lhs, Size rhs) {
            // Widening to long keeps the product from overflowing int, and signum folds the long
            // difference back to -1, 0 or 1. For example, 4000x3000 against 1920x1080 is 12000000
            // - 2073600, which is positive, so the result is 1.
            return Long.signum((((long) lhs.getWidth()) * ((long) lhs.getHeight())) - (((long) rhs.getWidth()) * ((long) rhs.getHeight())));
        }
    }

    /**
     * Scans every session key and compares names exactly, so with duplicate names the last match
     * wins; it returns null when the characteristics are null, no list is reported or no name
     * matches.
     */
    public static CaptureRequest.Key<?> getAvailableSessionKeys(CameraCharacteristics characteristics, String key) {
        CaptureRequest.Key<?> availableKey = null;
        if (characteristics == null) {
            LogUtil.d(TAG, "[getAvailableSessionKeys] characteristics is null");
            return null;
        }
        List<CaptureRequest.Key<?>> keys = characteristics.getAvailableSessionKeys();
        if (keys == null) {
            LogUtil.d(TAG, "[getAvailableSessionKeys] No keys!");
            return null;
        }
        for (CaptureRequest.Key<?> k : keys) {
            if (k.getName().equals(key)) {
                LogUtil.d(TAG, "[getAvailableSessionKeys] key :" + key);
                availableKey = k;
            }
        }
        return availableKey;
    }

    /**
     * Same name scan over the capture request keys, with the match cast to an int[] key. The cast
     * is unchecked because of erasure, so the caller must know the key really carries int[]
     * values, or the error only shows when the value is used.
     */
    public static CaptureRequest.Key<int[]> getRequestKey(CameraCharacteristics characteristics, String key) {
        CaptureRequest.Key<int[]> availableKey = null;
        if (characteristics == null) {
            LogUtil.d(TAG, "[getRequestKey] characteristics is null");
            return null;
        }
        List<CaptureRequest.Key<?>> keys = characteristics.getAvailableCaptureRequestKeys();
        if (keys == null) {
            LogUtil.d(TAG, "[getRequestKey] No keys!");
            return null;
        }
        for (CaptureRequest.Key<?> k : keys) {
            if (k.getName().equals(key)) {
                LogUtil.d(TAG, "[getRequestKey] key :" + key);
                availableKey = (CaptureRequest.Key<int[]>) k;
            }
        }
        return availableKey;
    }

    /**
     * Byte-array variant of getRequestKey. Unlike that method it does not test the key list for
     * null before iterating.
     */
    public static CaptureRequest.Key<byte[]> getRequestBytesKey(CameraCharacteristics characteristics, String key) {
        CaptureRequest.Key<byte[]> availableKey = null;
        if (characteristics == null) {
            LogUtil.d(TAG, "[getRequestKey] characteristics is null");
            return null;
        }
        List<CaptureRequest.Key<?>> keys = characteristics.getAvailableCaptureRequestKeys();
        for (CaptureRequest.Key<?> k : keys) {
            if (k.getName().equals(key)) {
                LogUtil.d(TAG, "[getRequestKey] key :" + key);
                availableKey = (CaptureRequest.Key<byte[]>) k;
            }
        }
        return availableKey;
    }

    /**
     * Returns the highest quality index whose profile exists and whose width limits both the
     * largest supported width and the requested width reach. For example, maxWidth 3840 with
     * videoWidth 1920 skips 8, since videoWidth is below 3840, and returns 6 when profile 6
     * exists. Width 1900 only qualifies for 6 by exact match. Everything else falls to 4.
     */
    private static int getBestVideoQuality(int cameraId, Size[] supportSizes, int videoWidth) {
        int maxWidth = SettingUtils.getMaxWidth(supportSizes);
        if (ProductConfig.hasProfile(cameraId, 8, supportSizes) && maxWidth >= 3840 && videoWidth >= 3840) {
            return 8;
        }
        if (ProductConfig.hasProfile(cameraId, 6, supportSizes)) {
            if (maxWidth >= 1920 && videoWidth >= 1920) {
                return 6;
            }
            if (maxWidth >= 1900 && videoWidth == 1900) {
                return 6;
            }
        }
        if (ProductConfig.hasProfile(cameraId, 5, supportSizes) && maxWidth >= 1280 && videoWidth >= 1280) {
            return 5;
        }
        if (ProductConfig.hasProfile(cameraId, 4, supportSizes)) {
            return 4;
        }
        return 4;
    }

    /**
     * Walks sizes in the order SettingUtils.toListByDescSort gives and takes those within 0.03 of
     * ratio. For each one it builds a profile at the best quality for that width, then looks for
     * an encoder with the profile's codec whose maximum frame covers the size, and writes that
     * size into the profile. Any exception, including one from getVideoEncoderCaps or a null
     * profile, is logged and gives null.
     */
    public static CamcorderProfile getMatchedProfile(Size[] sizes, double ratio, int currentCameraId) {
        CamcorderProfile deviceProfile = null;
        boolean skipRecordCaseFor20_9 = false;
        try {
            List<VideoEncoderCap> videoEncoders = getVideoEncoderCaps();
            for (Size size : SettingUtils.toListByDescSort(sizes)) {
                int width = size.getWidth();
                int height = size.getHeight();
                if (isTargetRatioSize(width, height, ratio)) {
                    // deviceProfile is replaced for every ratio-matching size, so the fallback
                    // returned after the loop is the profile built for the last matching size.
                    deviceProfile = FrameworksClassFactory.getCamcorderProfile(currentCameraId, getBestVideoQuality(currentCameraId, sizes, size.getWidth()), sizes);
                    int profIndex = 0;
                    while (true) {
                        if (profIndex >= videoEncoders.size()) {
                            break;
                        }
                        VideoEncoderCap videoEncoderCap = videoEncoders.get(profIndex);
                        if (videoEncoderCap.mCodec == deviceProfile.videoCodec) {
                            int codecWidth = videoEncoderCap.mMaxFrameWidth;
                            int codecHeight = videoEncoderCap.mMaxFrameHeight;
                            if (size.getWidth() <= codecWidth && size.getHeight() <= codecHeight) {
                                deviceProfile.videoFrameWidth = size.getWidth();
                                deviceProfile.videoFrameHeight = size.getHeight();
                                // For each wide-panel flag that is set, the frame must be 1600,
                                // 1520 or 1440 wide, or 720 high. For example, on a 20:9 device
                                // 1920x1080 fails both tests and only sets the fallback flag,
                                // while 1600x720 returns at once.
                                if ((!ProductConfig.isDeviceSupport20_9 || deviceProfile.videoFrameWidth == 1600 || deviceProfile.videoFrameHeight == 720) && ((!ProductConfig.isDeviceSupport19_9 || deviceProfile.videoFrameWidth == 1520 || deviceProfile.videoFrameHeight == 720) && (!ProductConfig.isDeviceSupport18_9 || deviceProfile.videoFrameWidth == 1440 || deviceProfile.videoFrameHeight == 720))) {
                                    return deviceProfile;
                                } else {
                                    // Wide-ratio panels prefer the size matching the panel; remember this one as a fallback
                                    skipRecordCaseFor20_9 = true;
                                }
                            }
                        }
                        profIndex++;
                    }
                }
            }
            // Reached only when no size passed the panel test; the flag means at least one size
            // fitted an encoder.
            if (skipRecordCaseFor20_9 && deviceProfile != null) {
                return deviceProfile;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getVideoEncoders ", e);
        }
        return null;
    }

    /**
     * Calls the hidden EncoderCapabilities.getVideoEncoders through ApiHelper and copies each
     * entry's codec and maximum frame size out by field reflection into VideoEncoderCap objects.
     * The first call caches the list and later calls return it unchanged. ClassNotFoundException
     * propagates if the class cannot be loaded.
     */
    public static List<VideoEncoderCap> getVideoEncoderCaps() throws ClassNotFoundException {
        if (sVideoEncoderCaps == null) {
            if (sGetVideoEncodersMethod == null) {
                sGetVideoEncodersMethod = ApiHelper.getMethod(ENCODERCAPABILITIES, "getVideoEncoders");
            }
            if (sEncoderCapabillitiesClass == null) {
                sEncoderCapabillitiesClass = Class.forName(ENCODERCAPABILITIES);
            }
            List<?> videoEncoder = (ArrayList) ApiHelper.invokeMethod(sGetVideoEncodersMethod, sEncoderCapabillitiesClass, new Object[0]);
            if (videoEncoder == null) {
                LogUtil.i(TAG, "getVideoEncoderCaps: No video encoder found choose reserved H264 encoder");
                // Fallback used when reflection yields nothing: one entry with codec 2, which
                // getMediaType maps to video/avc, capped at 4096x2160.
                sVideoEncoderCaps = new ArrayList();
                sVideoEncoderCaps.add(new VideoEncoderCap(2, 4096, 2160));
            } else {
                sVideoEncoderCaps = (List) videoEncoder.stream().map(encoderCap -> {
                    int mime = ((Integer) ApiHelper.getField(VIDEOENCODERCAP, "mCodec", encoderCap)).intValue();
                    return new VideoEncoderCap(mime, ((Integer) ApiHelper.getField(VIDEOENCODERCAP, "mMaxFrameWidth", encoderCap)).intValue(), ((Integer) ApiHelper.getField(VIDEOENCODERCAP, "mMaxFrameHeight", encoderCap)).intValue());
                }).collect(Collectors.toList());
            }
        }
        return sVideoEncoderCaps;
    }

    /**
     * Built in insertion order, so iteration always gives avc first and hevc second.
     */
    public static Set<String> getSupportedVideoEncoders() {
        Set<String> encoders = new LinkedHashSet<>();
        encoders.add("video/avc");
        encoders.add("video/hevc");
        return encoders;
    }

    /**
     * Codec ids outside 1 to 5 throw a RuntimeException rather than returning null, so callers
     * must pass only these ids.
     */
    public static String getMediaType(int videoCodec) {
        if (videoCodec == 1) {
            return "video/3gpp";
        }
        if (videoCodec == 2) {
            return "video/avc";
        }
        if (videoCodec == 3) {
            return "video/mp4v-es";
        }
        if (videoCodec == 4) {
            return "video/x-vnd.on2.vp8";
        }
        if (videoCodec == 5) {
            return "video/hevc";
        }
        throw new RuntimeException("Unknown codec");
    }

    /**
     * Absolute tolerance of 0.03 on width/height. For example, 1600x720 gives 2.2222 and matches
     * 2.2222, while 1920x1080 gives 1.7778 and does not. A zero height gives Infinity or NaN, and
     * both compare false.
     */
    public static boolean isTargetRatioSize(int width, int height, double targetRatio) {
        return Math.abs((((double) width) / ((double) height)) - targetRatio) <= 0.03d;
    }

    /**
     * True only when the face-detect-plus flag is on and the sub-mode is photo or bokeh.
     */
    public static boolean isSubModeSupportFaceDetectPlus(int subMode) {
        if (!ProductConfig.isSupportFaceDetectPlus) {
            return false;
        }
        return subMode == ModeIndex.PHOTO_ID || subMode == ModeIndex.BOKEH_ID;
    }

    /**
     * Negative ids are logged and rejected before the device-info singleton is queried; otherwise
     * a physical or logical back-facing id counts.
     */
    public static boolean isBackCamera(int cameraId) {
        if (cameraId < 0) {
            LogUtil.d(TAG, "Invalid camera id");
            return false;
        }
        return CameraDeviceInfoManager.getInstance().isFacingBack(cameraId) || CameraDeviceInfoManager.getInstance().isFacingLogicBack(cameraId);
    }

    public static boolean isFirstBackCamera(int cameraId) {
        if (cameraId < 0) {
            LogUtil.d(TAG, "Invalid camera id");
            return false;
        }
        return cameraId == CameraDeviceInfoManager.getInstance().getFirstBackCameraId();
    }

    public static boolean isBackLogicCamera(int cameraId) {
        if (cameraId < 0) {
            LogUtil.d(TAG, "Invalid camera id");
            return false;
        }
        return CameraDeviceInfoManager.getInstance().isFacingLogicBack(cameraId);
    }

    public static boolean isFrontLogicCamera(int cameraId) {
        if (cameraId < 0) {
            LogUtil.d(TAG, "Invalid camera id");
            return false;
        }
        return CameraDeviceInfoManager.getInstance().isFacingLogicFront(cameraId);
    }

    /**
     * Either facing counts; negative ids give false through both helpers.
     */
    public static boolean isLogicCamera(int cameraId) {
        return isBackLogicCamera(cameraId) || isFrontLogicCamera(cameraId);
    }

    public static int getFirstBackCameraId() {
        return CameraDeviceInfoManager.getInstance().getFirstBackCameraId();
    }

    public static int getBackLogicCameraId() {
        return CameraDeviceInfoManager.getInstance().getFirstBackLogicCameraId();
    }

    public static int getUltraWideAngleCameraId() {
        return CameraDeviceInfoManager.getInstance().getUltraWideAngleCameraId();
    }

    public static int getFirstFrontCameraId() {
        return CameraDeviceInfoManager.getInstance().getFirstFrontCameraId();
    }

    public static int getWideAngleCameraId() {
        return CameraDeviceInfoManager.getInstance().getWideAngleCameraId();
    }

    public static int getSatCameraId() {
        return CameraDeviceInfoManager.getInstance().getSatCameraId();
    }

    public static int getSuperMacroCameraId() {
        return CameraDeviceInfoManager.getInstance().getSuperMacroCameraId();
    }

    public static int getPortraitCameraId() {
        return CameraDeviceInfoManager.getInstance().getPortraitCameraId();
    }

    /**
     * An id is valid when the device-info manager reports it as front or back facing, physical or
     * logical.
     */
    public static boolean isValidCameraId(int cameraId) {
        return isFrontCamera(cameraId) || isBackCamera(cameraId);
    }

    public static int getValidCameraId() {
        return CameraDeviceInfoManager.getInstance().getValidCameraId();
    }

    public static boolean isFrontCamera(int cameraId) {
        if (cameraId < 0) {
            LogUtil.d(TAG, "Invalid camera id");
            return false;
        }
        return CameraDeviceInfoManager.getInstance().isFacingFront(cameraId);
    }

    public static boolean isSatCamera(int cameraId) {
        if (cameraId < 0) {
            LogUtil.d(TAG, "Invalid camera id");
            return false;
        }
        return CameraDeviceInfoManager.getInstance().isSatCamera(cameraId);
    }

    /**
     * With a back logical camera present, at least three entries must be in the back camera list;
     * without one, two are enough. For example, a back list of size 2 plus a logical camera gives
     * false.
     */
    public static boolean hasMultiBackCamera() {
        CameraDeviceInfoManager manager = CameraDeviceInfoManager.getInstance();
        int physicalBackNum = manager.getBackCameraList().size();
        if (manager.hasBackLogicCamera()) {
            if (physicalBackNum >= 3) {
                return true;
            }
            return false;
        } else if (physicalBackNum >= 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mirrors hasMultiBackCamera for the front list: three entries are needed when a front logical
     * camera exists, otherwise two.
     */
    public static boolean hasMultiFrontCamera() {
        CameraDeviceInfoManager manager = CameraDeviceInfoManager.getInstance();
        int physicalFrontNum = manager.getFrontCameraList().size();
        if (manager.hasFrontLogicCamera()) {
            if (physicalFrontNum >= 3) {
                return true;
            }
            return false;
        } else if (physicalFrontNum >= 2) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSupportFocalSwitch() {
        return hasMultiBackCamera() || hasMultiFrontCamera();
    }

    /**
     * Negative ids give false. Any other id that is not front-facing, including an unknown one, is
     * judged by the back-camera flag.
     */
    public static boolean isSupportARCFaceDetect(int cameraId) {
        return cameraId >= 0 && isSupportARCFaceDetect(isFrontCamera(cameraId));
    }

    public static boolean isSupportARCFaceDetect(boolean isFrontCam) {
        return isFrontCam ? ProductConfig.isSupportARCFaceDetectFront : ProductConfig.isSupportARCFaceDetectBack;
    }

    /**
     * Both ids must be back-facing or both front-facing; a negative id on either side gives false.
     */
    public static boolean isSameCameraIdGroupSwitch(int preCameraId, int curCameraId) {
        if ((isBackCamera(preCameraId) && isBackCamera(curCameraId)) || (isFrontCamera(preCameraId) && isFrontCamera(curCameraId))) {
            return true;
        }
        return false;
    }

    /**
     * Front ids need a physical front camera, several front cameras and the lens-switch flag. All
     * other ids take the back branch, which rejects back logical ids and devices without several
     * back cameras.
     */
    public static boolean isCameraIdSupportLensSwitch(int cameraId) {
        if (isFrontCamera(cameraId)) {
            if (isFrontLogicCamera(cameraId) || !hasMultiFrontCamera() || !ProductConfig.isSupportLensSwitch) {
                return false;
            }
            return true;
        } else if (isBackLogicCamera(cameraId) || !hasMultiBackCamera() || !ProductConfig.isSupportLensSwitch) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * All three tests must pass; the product flag is also read again inside
     * isCameraIdSupportLensSwitch.
     */
    public static boolean isSupportLensSwitch(int mode, int cameraId) {
        if (ProductConfig.isSupportLensSwitch && isModeSupportLensSwitch(mode) && isCameraIdSupportLensSwitch(cameraId)) {
            return true;
        }
        return false;
    }

    /**
     * Order matters: bokeh with the 2x flag returns true before the general bokeh exclusion below
     * can reject it. Video modes then defer to the video-zoom flag, and every other mode supports
     * zoom.
     */
    public static boolean isModeSupportZoom(int mode) {
        if (mode == ModeIndex.BOKEH_ID && ProductConfig.isSupportBokeh2x) {
            return true;
        }
        if (mode == ModeIndex.BOKEH_ID || mode == ModeIndex.PORTRAIT_ID || CameraModeTag.isPanoramaMode(mode) || mode == ModeIndex.MACRO_ID) {
            return false;
        }
        if (CameraModeTag.isVideoMode(mode)) {
            return ProductConfig.isSupportVideoZoom;
        }
        return true;
    }

    public static boolean isModeSupportFilter(int mode) {
        if (CameraModeTag.isVideoMode(mode) || mode == ModeIndex.MANUAL_ID || mode == ModeIndex.PANORAMA_ID || mode == ModeIndex.PANORAMA_NIGHT_ID) {
            return false;
        }
        return true;
    }

    public static boolean isModeSupportLongPressLock(int mode) {
        if (mode == ModeIndex.SLOW_MOTION_ID || mode == ModeIndex.TIMELAPSE_ID || mode == ModeIndex.NIGHT_ID || CameraModeTag.isPanoramaMode(mode)) {
            return false;
        }
        return true;
    }

    /**
     * Time-lapse may switch cameras only with the front time-lapse flag, and slow motion never
     * may; every mode not excluded here returns true.
     */
    public static boolean isModeSupportSwitchCamera(int mode) {
        if (mode == ModeIndex.MACRO_ID || mode == ModeIndex.PANORAMA_ID || mode == ModeIndex.PANORAMA_NIGHT_ID || mode == ModeIndex.MANUAL_ID) {
            return false;
        }
        if (mode == ModeIndex.TIMELAPSE_ID && !ProductConfig.isSupportFrontTimeLapse) {
            return false;
        }
        if (mode != ModeIndex.SLOW_MOTION_ID) {
            return true;
        }
        return false;
    }

    /**
     * Front ids need the front-zoom flag and must not be logical; non-front ids, unknown ones
     * included, support zoom unless they are a back logical camera.
     */
    public static boolean isCameraIdSupportZoom(int cameraId) {
        if (isFrontCamera(cameraId)) {
            if (!ProductConfig.isSupportFrontCamZoom || isFrontLogicCamera(cameraId)) {
                return false;
            }
            return true;
        } else if (isBackLogicCamera(cameraId)) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isSupportZoom(int mode, int cameraId) {
        return isModeSupportZoom(mode) && isCameraIdSupportZoom(cameraId);
    }

    public static boolean isModeSupportZoomWideAngle(int mode) {
        if (!ProductConfig.isSupportWideLens || mode == ModeIndex.SLOW_MOTION_ID || mode == ModeIndex.TIMELAPSE_ID || mode == ModeIndex.MANUAL_ID || mode == ModeIndex.BOKEH_ID) {
            return false;
        }
        return true;
    }

    /**
     * Any physical back camera other than the first back one counts, provided the device has
     * several back cameras.
     */
    public static boolean isWideAngleCam(int cameraId) {
        if (!isBackLogicCamera(cameraId) && isBackCamera(cameraId) && hasMultiBackCamera() && !isFirstBackCamera(cameraId)) {
            return true;
        }
        return false;
    }

    public static boolean hasBackLogicCamera() {
        return CameraDeviceInfoManager.getInstance().hasBackLogicCamera();
    }

    public static void initialize(Context context, int widthInPixel, int heightInPixel) {
        // getMatchedProfile reads these flags, so initialize must run before profiles are matched.
        // Height is passed before width to isTargetRatioSize.
        ProductConfig.isDeviceSupport16_10 = ProductConfig.isSupportUILayout16_10 || isTargetRatioSize(heightInPixel, widthInPixel, 1.6d);
        // Each wide-ratio flag is set by the product layout flag or by the measured panel ratio.
        // For example, a 1080x2400 panel gives 2400/1080 = 2.2222, so only the 20:9 flag is set by
        // measurement.
        ProductConfig.isDeviceSupport18_9 = ProductConfig.isSupportUILayout18_9 || isTargetRatioSize(heightInPixel, widthInPixel, 2.0d);
        ProductConfig.isDeviceSupport19_9 = ProductConfig.isSupportUILayout19_9 || isTargetRatioSize(heightInPixel, widthInPixel, 2.1111d);
        ProductConfig.isDeviceSupport20_9 = ProductConfig.isSupportUILayout20_9 || isTargetRatioSize(heightInPixel, widthInPixel, 2.2222d);
        // The forced-sound result is stored first because the next line uses it to turn shutter
        // sound off when sound is forced; shutter sound is never turned on here.
        ProductConfig.isCameraSoundForced = isCameraSoundForced(context);
        ProductConfig.isSupportShutterSound &= !ProductConfig.isCameraSoundForced;
        String deviceName = FeatureConfig.getDeviceName();
        if (deviceName == null) {
            // Without a device name from FeatureConfig, the app's string resource stands in.
            ProductConfig.sDeviceName = context.getString(R.string.pref_camera_save_pos_entry_p);
        } else {
            ProductConfig.sDeviceName = deviceName;
        }
        String deviceBrand = FeatureConfig.getDeviceBrand();
        if (deviceBrand != null) {
            ProductConfig.sDeviceBrand = deviceBrand;
        }
        // The brand may still be non-null from an earlier value in ProductConfig even when
        // FeatureConfig gives none. When present it is joined with the name by one space, as
        // "Brand Name"; otherwise the name alone is used.
        if (ProductConfig.sDeviceBrand != null) {
            ProductConfig.sDeviceBrandName = ProductConfig.sDeviceBrand + " " + ProductConfig.sDeviceName;
        } else {
            ProductConfig.sDeviceBrandName = ProductConfig.sDeviceName;
        }
    }

    public static boolean isCameraSoundForced(Context context) {
        // Checks run left to right and stop at the first true, so the telephony lookup only runs
        // when the system resource, the property and the operator check are all false.
        if (isConfigCameraSoundForced(context) || FeatureConfig.getBoolean("audio.camerasound.force") || ProductConfig.isJapanOperator() || isCountryInJapan(context)) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the framework bool resource config_camera_sound_forced once and caches its id in
     * ProductConfig. getIdentifier returns 0 when the resource is absent, which leaves the result
     * false and the cache empty, so the lookup is repeated on later calls.
     */
    public static boolean isConfigCameraSoundForced(Context context) {
        int resourceId;
        Resources resources = context.getResources();
        boolean enableCameraSound = false;
        if (ProductConfig.sConfigCameraSoundForcedId > 0) {
            resourceId = ProductConfig.sConfigCameraSoundForcedId;
        } else {
            resourceId = resources.getIdentifier("config_camera_sound_forced", "bool", "android");
        }
        if (resourceId > 0) {
            ProductConfig.sConfigCameraSoundForcedId = resourceId;
            enableCameraSound = resources.getBoolean(resourceId);
        }
        LogUtil.d(TAG, "isCameraSoundForced, resourceId = " + resourceId + ", forceCameraSound = " + enableCameraSound);
        return enableCameraSound;
    }

    public static boolean isCountryInJapan(Context context) {
        // The network country is preferred and the SIM country is the fallback when it is empty;
        // the comparison is case-insensitive through Locale.ROOT.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
        String userCountry = telephonyManager.getNetworkCountryIso();
        if (TextUtils.isEmpty(userCountry)) {
            userCountry = telephonyManager.getSimCountryIso();
        }
        LogUtil.d(TAG, "user country is " + userCountry);
        if (TextUtils.isEmpty(userCountry)) {
            return false;
        }
        if ("jp".equals(userCountry.toLowerCase(Locale.ROOT))) {
            return true;
        }
        return false;
    }

    /**
     * Playing the sound needs the isQCOM flag and then either forced camera sound or dehaze.
     */
    public static boolean isNeedPlayCameraSound(Context context, boolean isDehaze) {
        return ProductConfig.isQCOM && (isCameraSoundForced(context) || isDehaze);
    }

    /**
     * Dual capture maps to the back logical id; panorama and pro map to 0; NS, smart focus and
     * sport map to the SAT id when SAT is supported, else to the first back id; wide selfie, smart
     * flash and beauty map to 1. Any other action, null included, keeps -1.
     */
    public static int getCameraIdFromAction(String action) {
        int cameraId = -1;
        if (ACTION_MY_DUAL_CAPTURE.equals(action)) {
            return getBackLogicCameraId();
        }
        if (ACTION_PANORAMA_CAMERA.equals(action) || ACTION_PRO_CAMERA.equals(action)) {
            return 0;
        }
        if (ACTION_NS_CAMERA.equals(action) || ACTION_SMARTFOCUS_CAMERA.equals(action) || ACTION_SPORT_CAMERA.equals(action)) {
            if (ProductConfig.isSupportSAT) {
                cameraId = getSatCameraId();
            } else {
                cameraId = getFirstBackCameraId();
            }
        }
        if (ACTION_WIDESELFT_CAMERA.equals(action) || ACTION_SMARTFLASH_CAMERA.equals(action) || ACTION_BEATY_CAMERA.equals(action)) {
            return 1;
        }
        return cameraId;
    }

    /**
     * Returns the extracted value parsed as milliseconds-style long, or -1 when any Exception
     * occurs, such as a bad descriptor or an unparsable value. The retriever is released on both
     * paths. Non-Exception throwables release it and are rethrown.
     */
    public static long getMetadataDuration(FileDescriptor fileDescriptor) {
        long duration = -1;
        MediaMetadataRetriever ret = new MediaMetadataRetriever();
        try {
            ret.setDataSource(fileDescriptor);
            duration = Long.parseLong(ret.extractMetadata(9));
        } catch (Exception e) {
            LogUtil.e(TAG, "cannot access the file");
            e.printStackTrace();
        } catch (Throwable th) {
            try {
                ret.release();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            throw th;
        }
        try {
            ret.release();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        LogUtil.d(TAG, "duration = " + duration);
        return duration;
    }

    /**
     * Same as the descriptor variant, except a null metadata string leaves -1 instead of reaching
     * parseLong.
     */
    public static long getMetadataDuration(String filePath) {
        long duration = -1;
        MediaMetadataRetriever ret = new MediaMetadataRetriever();
        try {
            ret.setDataSource(filePath);
            String time = ret.extractMetadata(9);
            if (time != null) {
                duration = Long.parseLong(time);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "cannot access the file", e);
        } catch (Throwable th) {
            try {
                ret.release();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            throw th;
        }
        try {
            ret.release();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        LogUtil.d(TAG, "duration = " + duration);
        return duration;
    }

    /**
     * Without SAT support only the modes listed on the return line qualify. With SAT support true
     * also comes from: mode 0 without the nocture flag, mode 5 when video SAT is on, the light
     * flag is set, and HDR, UW and flash are off, or modes 14 and 4. For example, mode 5 with HDR
     * on falls through to the list and gives false.
     */
    public static boolean isModeSupportSAT(boolean openSat_Nocture, boolean HDR_ON, boolean UW_ON, boolean openSat_Light, boolean flashMode, int modeIndex) {
        if (!ProductConfig.isSupportSAT || ((modeIndex != 0 || openSat_Nocture) && ((5 != modeIndex || !ProductConfig.isVideoSupportSAT || HDR_ON || UW_ON || !openSat_Light || flashMode) && 14 != modeIndex && 4 != modeIndex))) {
            return 17 == modeIndex || 22 == modeIndex || 24 == modeIndex || 23 == modeIndex || 27 == modeIndex || 26 == modeIndex || 18 == modeIndex || 20 == modeIndex;
        }
        return true;
    }

    /**
     * Modes 11, 7, 14 and every panorama mode exclude the ultra-wide lens.
     */
    public static boolean isModeSupportUW(int modeIndex) {
        return 11 != modeIndex && 7 != modeIndex && !CameraModeTag.isPanoramaMode(modeIndex) && 14 != modeIndex;
    }

    public static boolean isCameraIdSupportEIS(int cameraId) {
        return ProductConfig.isSupportVideoStabilization && (isBackCamera(cameraId) || ProductConfig.isSupportVideoStabilizationFront);
    }

    /**
     * Needs a back-facing id and a SAT id above 0.
     */
    public static boolean isCameraSameFacingWithSat(int cameraId) {
        return isBackCamera(cameraId) && CameraDeviceInfoManager.getInstance().getSatCameraId() > 0;
    }

    /**
     * Maps face bounds from sensor coordinates into an imgW x imgH image. ratioW picks the scale
     * that makes the image's dominant side fill it, so the other side overflows and is clamped.
     * For example, with a 1920x1080 image and a 4000x3000 sensor from 0,0, ratioW is 0.48; a face
     * top at 1000 maps to (1000-1500)*0.48+540 = 300. Faces that checkFaceSizeLimit flags are
     * skipped, and rectangles that are empty after clamping are logged and dropped.
     */
    public static List<int[]> convertFaceRectToIntArrList(Face[] faces, Rect sensorRect, int imgW, int imgH, float faceRatioLimit) {
        List<int[]> faceList = new ArrayList<>();
        LogUtil.d(TAG, "convertFaceRectToIntArrList() called with: faces = [" + Arrays.toString(faces) + "], sensorRect = [" + sensorRect + "], imgW = [" + imgW + "], imgH = [" + imgH + "], faceRatioLimit = [" + faceRatioLimit + "]");
        float preW = (float) imgW;
        float preH = (float) imgH;
        int aw = sensorRect.width();
        int ah = sensorRect.height();
        float sw = (float) aw;
        float sh = (float) ah;
        float ratioW = (preW / preH >= sw / sh ? preW / sw : preH / sh) / 1.0f;
        if (faces != null && faces.length > 0) {
            int length = faces.length;
            for (int i = 0; i < length; i++) {
                Rect r = faces[i].getBounds();
                if (!checkFaceSizeLimit(faceRatioLimit, aw, ah, r)) {
                    int cx = sensorRect.centerX();
                    int cy = sensorRect.centerY();
                    int left = ((int) (((float) (r.left - cx)) * ratioW)) + (imgW / 2);
                    int top = ((int) (((float) (r.top - cy)) * ratioW)) + (imgH / 2);
                    int right = ((int) (((float) (r.right - cx)) * ratioW)) + (imgW / 2);
                    int bottom = ((int) (((float) (r.bottom - cy)) * ratioW)) + (imgH / 2);
                    int adjLeft = Math.max(0, left);
                    int adjTop = Math.max(0, top);
                    int adjRight = Math.min(imgW, right);
                    int adjBottom = Math.min(imgH, bottom);
                    if (adjRight <= adjLeft || adjBottom <= adjTop) {
                        LogUtil.i(TAG, "drop illegal face : [ left:" + adjLeft + " top:" + adjTop + " right:" + adjRight + " Bottom:" + adjBottom + "]");
                    } else {
                        faceList.add(new int[]{adjLeft, adjTop, adjRight, adjBottom});
                    }
                }
            }
        }
        return faceList;
    }

    /**
     * Same as the five-argument version, except isNeedFilterBigFace false keeps every face
     * regardless of checkFaceSizeLimit.
     */
    public static List<int[]> convertFaceRectToIntArrList(Face[] faces, Rect sensorRect, int imgW, int imgH, float faceRatioLimit, boolean isNeedFilterBigFace) {
        List<int[]> faceList = new ArrayList<>();
        LogUtil.d(TAG, "convertFaceRectToIntArrList() called with: faces = [" + Arrays.toString(faces) + "], sensorRect = [" + sensorRect + "], imgW = [" + imgW + "], imgH = [" + imgH + "], faceRatioLimit = [" + faceRatioLimit + "]");
        float preW = (float) imgW;
        float preH = (float) imgH;
        int aw = sensorRect.width();
        int ah = sensorRect.height();
        float sw = (float) aw;
        float sh = (float) ah;
        float ratioW = (preW / preH >= sw / sh ? preW / sw : preH / sh) / 1.0f;
        if (faces != null && faces.length > 0) {
            int length = faces.length;
            for (int i = 0; i < length; i++) {
                Rect r = faces[i].getBounds();
                if (!checkFaceSizeLimit(faceRatioLimit, aw, ah, r) || !isNeedFilterBigFace) {
                    int cx = sensorRect.centerX();
                    int cy = sensorRect.centerY();
                    int left = ((int) (((float) (r.left - cx)) * ratioW)) + (imgW / 2);
                    int top = ((int) (((float) (r.top - cy)) * ratioW)) + (imgH / 2);
                    int right = ((int) (((float) (r.right - cx)) * ratioW)) + (imgW / 2);
                    int bottom = ((int) (((float) (r.bottom - cy)) * ratioW)) + (imgH / 2);
                    int adjLeft = Math.max(0, left);
                    int adjTop = Math.max(0, top);
                    int adjRight = Math.min(imgW, right);
                    int adjBottom = Math.min(imgH, bottom);
                    if (adjRight <= adjLeft || adjBottom <= adjTop) {
                        LogUtil.i(TAG, "drop illegal face : [ left:" + adjLeft + " top:" + adjTop + " right:" + adjRight + " Bottom:" + adjBottom + "]");
                    } else {
                        faceList.add(new int[]{adjLeft, adjTop, adjRight, adjBottom});
                    }
                }
            }
        }
        return faceList;
    }

    /**
     * Rect-returning twin of the int-array version, with the same scaling, size filter, clamping
     * and dropping of empty results.
     */
    public static List<Rect> convertFaceRectToRectList(Face[] faces, Rect sensorRect, int imgW, int imgH, float faceRatioLimit) {
        List<Rect> faceList = new ArrayList<>();
        float preW = (float) imgW;
        float preH = (float) imgH;
        int aw = sensorRect.width();
        int ah = sensorRect.height();
        float sw = (float) aw;
        float sh = (float) ah;
        float ratioW = (preW / preH >= sw / sh ? preW / sw : preH / sh) / 1.0f;
        if (faces != null && faces.length > 0) {
            int length = faces.length;
            for (int i = 0; i < length; i++) {
                Rect r = faces[i].getBounds();
                if (!checkFaceSizeLimit(faceRatioLimit, aw, ah, r)) {
                    int cx = sensorRect.centerX();
                    int cy = sensorRect.centerY();
                    int left = ((int) (((float) (r.left - cx)) * ratioW)) + (imgW / 2);
                    int top = ((int) (((float) (r.top - cy)) * ratioW)) + (imgH / 2);
                    int right = ((int) (((float) (r.right - cx)) * ratioW)) + (imgW / 2);
                    int bottom = ((int) (((float) (r.bottom - cy)) * ratioW)) + (imgH / 2);
                    int adjLeft = Math.max(0, left);
                    int adjTop = Math.max(0, top);
                    int adjRight = Math.min(imgW, right);
                    int adjBottom = Math.min(imgH, bottom);
                    if (adjRight <= adjLeft || adjBottom <= adjTop) {
                        LogUtil.i(TAG, "drop illegal face : [ left:" + adjLeft + " top:" + adjTop + " right:" + adjRight + " Bottom:" + adjBottom + "]");
                    } else {
                        faceList.add(new Rect(adjLeft, adjTop, adjRight, adjBottom));
                    }
                }
            }
        }
        return faceList;
    }

    /**
     * Rect-returning twin of the six-argument int-array version; when isNeedFilterBigFace is false
     * no face is skipped by size.
     */
    public static List<Rect> convertFaceRectToRectList(Face[] faces, Rect sensorRect, int imgW, int imgH, float faceRatioLimit, boolean isNeedFilterBigFace) {
        List<Rect> faceList = new ArrayList<>();
        float preW = (float) imgW;
        float preH = (float) imgH;
        int aw = sensorRect.width();
        int ah = sensorRect.height();
        float sw = (float) aw;
        float sh = (float) ah;
        float ratioW = (preW / preH >= sw / sh ? preW / sw : preH / sh) / 1.0f;
        if (faces != null && faces.length > 0) {
            int length = faces.length;
            for (int i = 0; i < length; i++) {
                Rect r = faces[i].getBounds();
                if (!checkFaceSizeLimit(faceRatioLimit, aw, ah, r) || !isNeedFilterBigFace) {
                    int cx = sensorRect.centerX();
                    int cy = sensorRect.centerY();
                    int left = ((int) (((float) (r.left - cx)) * ratioW)) + (imgW / 2);
                    int top = ((int) (((float) (r.top - cy)) * ratioW)) + (imgH / 2);
                    int right = ((int) (((float) (r.right - cx)) * ratioW)) + (imgW / 2);
                    int bottom = ((int) (((float) (r.bottom - cy)) * ratioW)) + (imgH / 2);
                    int adjLeft = Math.max(0, left);
                    int adjTop = Math.max(0, top);
                    int adjRight = Math.min(imgW, right);
                    int adjBottom = Math.min(imgH, bottom);
                    if (adjRight <= adjLeft || adjBottom <= adjTop) {
                        LogUtil.i(TAG, "drop illegal face : [ left:" + adjLeft + " top:" + adjTop + " right:" + adjRight + " Bottom:" + adjBottom + "]");
                    } else {
                        faceList.add(new Rect(adjLeft, adjTop, adjRight, adjBottom));
                    }
                }
            }
        }
        return faceList;
    }

    /**
     * Uses the same sensor-to-image scaling as the face helpers and clamps to the image, but
     * returns the result even if clamping leaves it empty.
     */
    public static Rect convertTouchAfRect(Rect touchDisplayRect, Rect sensorRect, int imgW, int imgH) {
        float ratioW = (((float) imgW) / ((float) imgH) >= ((float) sensorRect.width()) / ((float) sensorRect.height()) ? ((float) imgW) / ((float) sensorRect.width()) : ((float) imgH) / ((float) sensorRect.height())) / 1.0f;
        int cx = sensorRect.centerX();
        int cy = sensorRect.centerY();
        int left = (imgW / 2) + ((int) (((float) (touchDisplayRect.left - cx)) * ratioW));
        int top = (imgH / 2) + ((int) (((float) (touchDisplayRect.top - cy)) * ratioW));
        int right = (imgW / 2) + ((int) (((float) (touchDisplayRect.right - cx)) * ratioW));
        int bottom = (imgH / 2) + ((int) (((float) (touchDisplayRect.bottom - cy)) * ratioW));
        return new Rect(Math.max(0, left), Math.max(0, top), Math.min(imgW, right), Math.min(imgH, bottom));
    }

    /**
     * True when a limit is set and the face's longer side, divided by the sensor's shorter side,
     * is below the limit. For example, limit 0.1 with a 4000x3000 sensor and a 200-pixel face
     * gives 0.067, which is below 0.1, so the face is skipped by callers. A limit of 0 or less
     * never skips anything.
     */
    private static boolean checkFaceSizeLimit(float faceRatioLimit, int activeWidth, int activeHeight, Rect r) {
        return faceRatioLimit > 0.0f && ((float) Math.max(r.width(), r.height())) / ((float) Math.min(activeWidth, activeHeight)) < faceRatioLimit;
    }

    /**
     * Builds a centred crop measured from 0,0 rather than from the sensor rectangle's own left and
     * top. For example, 4000x3000 at zoom 2 gives half sizes of 1000 and 750 around 2000,1500, so
     * the crop is Rect(1000, 750, 3000, 2250).
     */
    public static Rect convertZoomRationToCropRegion(Rect sensorRect, float zoomRatio) {
        int halfW = sensorRect.width() / 2;
        int halfH = sensorRect.height() / 2;
        int cropW = (int) ((((float) (sensorRect.width() * 1)) * 0.5f) / zoomRatio);
        int cropH = (int) ((((float) (sensorRect.height() * 1)) * 0.5f) / zoomRatio);
        return new Rect(halfW - cropW, halfH - cropH, halfW + cropW, halfH + cropH);
    }

    /**
     * Fills caller-owned slots in place and writes at most min(faces.length, faceList.length)
     * faces. A face kept at index i goes to slot i, so a skipped face leaves its slot unchanged
     * and the written slots are not packed; the return value counts how many were written. Each
     * slot needs at least four elements, and empty rectangles are kept, not dropped.
     */
    public static int convertFaceRectToIntArr(Face[] faces, Rect sensorRect, int imgW, int imgH, float faceRatioLimit, int[][] faceList, boolean isNeedFilterBigFace) {
        int faceNumber = 0;
        int k = faceList.length;
        float preW = (float) imgW;
        float preH = (float) imgH;
        int aw = sensorRect.width();
        int ah = sensorRect.height();
        float sw = (float) aw;
        float sh = (float) ah;
        float ratioW = (preW / preH >= sw / sh ? preW / sw : preH / sh) / 1.0f;
        if (faces != null && faces.length > 0) {
            for (int i = 0; i < faces.length && i < k; i++) {
                Rect r = faces[i].getBounds();
                if (!checkFaceSizeLimit(faceRatioLimit, aw, ah, r) || !isNeedFilterBigFace) {
                    int cx = sensorRect.centerX();
                    int cy = sensorRect.centerY();
                    int left = ((int) (((float) (r.left - cx)) * ratioW)) + (imgW / 2);
                    int top = ((int) (((float) (r.top - cy)) * ratioW)) + (imgH / 2);
                    int right = ((int) (((float) (r.right - cx)) * ratioW)) + (imgW / 2);
                    int bottom = ((int) (((float) (r.bottom - cy)) * ratioW)) + (imgH / 2);
                    int adjLeft = Math.max(0, left);
                    int adjTop = Math.max(0, top);
                    int adjRight = Math.min(imgW, right);
                    int adjBottom = Math.min(imgH, bottom);
                    int[] face = faceList[i];
                    face[0] = adjLeft;
                    face[1] = adjTop;
                    face[2] = adjRight;
                    face[3] = adjBottom;
                    faceNumber++;
                }
            }
        }
        return faceNumber;
    }

    /**
     * r is laid out as left, top, right, bottom, as the face converters produce; an inverted
     * rectangle gives a negative or zero area.
     */
    public static int calcFaceArea(int[] r) {
        return (r[2] - r[0]) * (r[3] - r[1]);
    }

    public static int calcFaceArea(Rect rect) {
        return rect.width() * rect.height();
    }

    /**
     * Integer division rounds the centre toward zero, so the span 0 to 5 gives a centre of 2.
     */
    public static Point calcFaceCenter(int[] r) {
        return new Point((r[2] + r[0]) / 2, (r[3] + r[1]) / 2);
    }

    /**
     * Rounds to two decimals half up; for example 2.456 becomes 245.6, then 246, then 2.46.
     */
    public static float floatValueConvert(float value) {
        return ((float) Math.round(value * 100.0f)) / 100.0f;
    }

    public static double doubleValueConvert(double value) {
        return ((double) Math.round(value * 100.0d)) / 100.0d;
    }

    /**
     * With more than one video camera id, asks the capture result for a recommended master id and
     * keeps it unless it is negative. With zero or one id the default is returned unchanged.
     */
    public static int getPhysicalCameraId(String[] videoCameraIds, TotalCaptureResult result, int defaultId) {
        int physicalCameraId = defaultId;
        if ((videoCameraIds != null && videoCameraIds.length > 1) && (physicalCameraId = SettingCharacteristics.getRecommendMasterCameraId(result)) < 0) {
            return defaultId;
        }
        return physicalCameraId;
    }

    /**
     * A ratio above 0.185 uses the close-up table, a ratio below 0.08 the reduce table, and
     * anything between them the bust table. For example, 0.1 with level 100 gives 45 when the
     * tables are active.
     */
    public static int convertBokehLevelByFace(int level, float ratio) {
        int ret;
        if (ratio > BOKEH_CLOSE_UP) {
            ret = closeUpConvertBokehLevel(level);
        } else if (ratio < BOKEH_REDUCE) {
            ret = reduceConvertBokehLevel(level);
        } else if (ratio > 0.0f) {
            ret = bustConvertBokehLevel(level);
        } else {
            ret = reduceConvertBokehLevel(level);
        }
        if (LogUtil.isLoggable(2)) {
            LogUtil.v(TAG, "convertBokehLevelByFace: ratio:" + ratio + "," + level + "->" + ret);
        }
        return ret;
    }

    /**
     * The tables only apply when sReduceBokehLevel is 3; otherwise, or for a level not listed, the
     * level comes back unchanged. For example, 100 becomes 35 and 12 becomes 3.
     */
    public static int reduceConvertBokehLevel(int level) {
        if (ProductConfig.sReduceBokehLevel != 3) {
            return level;
        }
        if (level == 100) {
            return 35;
        }
        if (level == 87) {
            return 25;
        }
        if (level == 75) {
            return 16;
        }
        if (level == 62) {
            return 14;
        }
        if (level == 50) {
            return 10;
        }
        if (level == 37) {
            return 8;
        }
        if (level == 25) {
            return 5;
        }
        return level == 12 ? 3 : level;
    }

    /**
     * Same gate as the reduce table but with larger outputs, for example 100 becomes 65 and 12
     * becomes 6; unlisted levels pass through.
     */
    public static int closeUpConvertBokehLevel(int level) {
        if (ProductConfig.sReduceBokehLevel != 3) {
            return level;
        }
        if (level == 100) {
            return 65;
        }
        if (level == 87) {
            return 55;
        }
        if (level == 75) {
            return 45;
        }
        if (level == 62) {
            return 35;
        }
        if (level == 50) {
            return 25;
        }
        if (level == 37) {
            return 20;
        }
        if (level == 25) {
            return 12;
        }
        return level == 12 ? 6 : level;
    }

    /**
     * Outputs lie between the reduce and close-up tables, for example 100 becomes 45 and 50
     * becomes 15; unlisted levels pass through.
     */
    public static int bustConvertBokehLevel(int level) {
        if (ProductConfig.sReduceBokehLevel != 3) {
            return level;
        }
        if (level == 100) {
            return 45;
        }
        if (level == 87) {
            return 35;
        }
        if (level == 75) {
            return 25;
        }
        if (level == 62) {
            return 20;
        }
        if (level == 50) {
            return 15;
        }
        if (level == 37) {
            return 12;
        }
        if (level == 25) {
            return 8;
        }
        return level == 12 ? 5 : level;
    }

    /**
     * Divides the longest side of any face by the active array height. For example, a 600x500 face
     * on a 3000-high array gives 0.2, which convertBokehLevelByFace treats as close-up. A null or
     * empty face array, or a null array size, gives 0.
     */
    public static float calculateMaxFaceRatio(Face[] faces, Rect activeArraySize) {
        int maxFaceWidth = 0;
        if (faces == null || faces.length <= 0 || activeArraySize == null) {
            return 0.0f;
        }
        int length = faces.length;
        for (int i = 0; i < length; i++) {
            Rect rect = faces[i].getBounds();
            maxFaceWidth = Math.max(maxFaceWidth, Math.max(rect.height(), rect.width()));
        }
        return ((float) maxFaceWidth) / ((float) activeArraySize.height());
    }

    /**
     * Format 2 gives mp4, and every other value, unknown ones included, falls back to 3gpp;
     * getFileSuffix follows the same split.
     */
    public static String getFileMimeType(int outputFormat) {
        return outputFormat == 2 ? "video/mp4" : "video/3gpp";
    }

    public static String getFileSuffix(int outputFormat) {
        return outputFormat == 2 ? ".mp4" : ".3gp";
    }

    public static boolean isModeResetZoomAfterResume(int mode) {
        if (mode == ModeIndex.MACRO_ID) {
            return false;
        }
        return true;
    }

    public static boolean isModeSupportGoogleLens(int mode) {
        if (mode == ModeIndex.PHOTO_ID) {
            return true;
        }
        return false;
    }

    /**
     * Bokeh, slow motion, night and macro exclude lens switching, and all other modes allow it.
     */
    public static boolean isModeSupportLensSwitch(int mode) {
        if (mode == ModeIndex.BOKEH_ID || mode == ModeIndex.SLOW_MOTION_ID || mode == ModeIndex.NIGHT_ID || mode == ModeIndex.MACRO_ID) {
            return false;
        }
        return true;
    }

    /**
     * Screen flash is offered only for the photo, portrait, turbo-night and front raw-HDR
     * sub-modes.
     */
    public static boolean isSubModeSupportScreenFlash(int subMode) {
        if (subMode == ModeIndex.PHOTO_ID || subMode == ModeIndex.PORTRAIT_ID || subMode == ModeIndex.TURBONIGHTNIGHT_ID || subMode == ModeIndex.RAWHDRFRONT_ID) {
            return true;
        }
        return false;
    }

    public static boolean isNightMode(int modeIndex) {
        if (modeIndex == 4) {
            return true;
        }
        return false;
    }
}
