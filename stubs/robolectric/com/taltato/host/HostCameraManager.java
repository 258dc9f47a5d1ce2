/*
 * Host stand-in: the device's cameras (a device is not rebuilt). Robolectric's camera manager knows no camera;
 * this shadow adds a back camera "0" and a front camera "1" on first use, with the static characteristics the
 * app reads (facing, orientation, hardware level, stream configuration maps with YUV, JPEG, RAW and PRIVATE
 * sizes and the high-speed sizes, AE/AF/AWB modes, zoom, sensor ranges, the back sensor's full-resolution sizes
 * in the vendor tag; on a MediaTek device the ISP's tuning-data sizes) and the media (camcorder) profiles
 * of the two cameras. Opened devices are Robolectric's
 * CameraDeviceImpl; their sessions are HostCaptureSession. With -Dcamera.dual=true there is also a logical dual
 * back camera "2" (see logical()).
 */
package com.taltato.host;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(CameraManager.class)
public class HostCameraManager extends ShadowCameraManager {
    /** HAL formats of the stream configurations (the map turns them into ImageFormat values). */
    private static final int HAL_RAW16 = 0x20, HAL_BLOB = 0x21, HAL_PRIVATE = 0x22, HAL_YUV = 0x23;
    private static final int[][] SIZES = {{4000, 3000}, {4000, 2250}, {3840, 2160}, {3264, 2448}, {2560, 1920},
            {1920, 1440}, {1920, 1080}, {1600, 1200}, {1440, 1080}, {1280, 960}, {1280, 720}, {960, 720},
            {720, 480}, {640, 480}, {320, 240}};
    private static final int[][] HIGH_SPEED = {{1920, 1080, 120}, {1920, 1080, 240}, {1280, 720, 120}, {1280, 720, 240}};

    private boolean added;
    private CameraCharacteristics hidden;

    /** Robolectric's reset of its camera manager state, which this shadow takes over. */
    @Resetter
    public static void reset() {
        ShadowCameraManager.reset();
    }

    @Implementation
    @Override
    protected String[] getCameraIdList() throws CameraAccessException {
        addDeviceCameras();
        return super.getCameraIdList();
    }

    @Implementation
    @Override
    protected CameraCharacteristics getCameraCharacteristics(String cameraId) {
        addDeviceCameras();
        if ("3".equals(cameraId) && hidden != null) return hidden;
        return super.getCameraCharacteristics(cameraId);
    }

    private synchronized void addDeviceCameras() { // app threads may ask at once: none sees the cameras half added
        if (added) return;
        added = true;
        try {
            if (super.getCameraIdList().length > 0) return; // a test added its own cameras
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 90, true));
        addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270, false));
        if (Boolean.getBoolean("camera.dual")) addCamera("2", logical(characteristics(CameraMetadata.LENS_FACING_BACK, 90, true)));
        // With -Dcamera.macro=true the device also has a second physical back camera "2", the super-macro lens.
        if (Boolean.getBoolean("camera.macro")) addCamera("2", characteristics(CameraMetadata.LENS_FACING_BACK, 90, true));
        // With -Dcamera.sat=true beside camera.dual, a second logical back camera "4" over "0" and the hidden "3",
        // listed after "2": the app takes the second back logical id as its SAT camera.
        if (Boolean.getBoolean("camera.dual") && Boolean.getBoolean("camera.sat")) {
            addCamera("4", logical(characteristics(CameraMetadata.LENS_FACING_BACK, 90, true)));
        }
    }

    /**
     * With -Dcamera.dual=true the device also has a dual back camera: the logical multi-camera "2" over the physical
     * cameras "0" and "3" (the auxiliary "3" is hidden, as on a device: not listed, its characteristics served),
     * with the dual calibration data and module info vendor tags that the bokeh modes read (on a MediaTek device also
     * its depth feature mode, available and as a session key).
     */
    private CameraCharacteristics logical(CameraCharacteristics c) {
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {0, 1, 2, 3, 5, 6, 9, 11});
        s.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS, "0\u00003\u0000".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        s.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_SENSOR_SYNC_TYPE, CameraMetadata.LOGICAL_MULTI_CAMERA_SENSOR_SYNC_TYPE_CALIBRATED);
        @SuppressWarnings("unchecked")
        Range<Integer>[] fps = new Range[] {new Range<>(7, 30), new Range<>(15, 30), new Range<>(30, 30)}; // two sensors: no 60 fps
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        byte[] calibration = new byte[2048];
        for (int i = 0; i < calibration.length; i++) calibration[i] = (byte) i;
        s.set(new CameraCharacteristics.Key<>("com.taltato.camera.dualCal.data", byte[].class), calibration);
        s.set(new CameraCharacteristics.Key<>("org.quic.camera.fuse.number", byte[].class), new byte[] {1});
        List<CameraCharacteristics.Key<?>> keys = new ArrayList<>(c.getKeys());
        keys.add(CameraCharacteristics.LOGICAL_MULTI_CAMERA_SENSOR_SYNC_TYPE);
        if (com.taltato.sdk.features.NtFeaturesUtils.isSupport("NTF_MTK")) { // MediaTek's dual-camera depth (VSDOF) feature mode
            CameraCharacteristics.Key<int[]> modes = new CameraCharacteristics.Key<>("com.mediatek.multicamfeature.availableMultiCamFeatureMode", int[].class);
            s.set(modes, new int[] {1});
            keys.add(modes);
            ReflectionHelpers.setField(c, "mAvailableSessionKeys", Collections.singletonList(
                    new android.hardware.camera2.CaptureRequest.Key<>("com.mediatek.multicamfeature.multiCamFeatureMode", int[].class)));
        }
        ReflectionHelpers.setField(c, "mKeys", Collections.unmodifiableList(keys));
        hidden = characteristics(CameraMetadata.LENS_FACING_BACK, 90, true);
        return c;
    }

    /** The device's media profiles for its two cameras; set again before each application starts. */
    public static void addDeviceProfiles() {
        // quality, size, frame rate and bit rate
        int[][] profiles = {{CamcorderProfile.QUALITY_LOW, 720, 480, 30, 4_000_000},
                {CamcorderProfile.QUALITY_480P, 720, 480, 30, 4_000_000},
                {CamcorderProfile.QUALITY_720P, 1280, 720, 30, 12_000_000},
                {CamcorderProfile.QUALITY_1080P, 1920, 1080, 30, 20_000_000},
                {CamcorderProfile.QUALITY_2160P, 3840, 2160, 30, 48_000_000},
                {CamcorderProfile.QUALITY_HIGH, 3840, 2160, 30, 48_000_000},
                {CamcorderProfile.QUALITY_HIGH_SPEED_720P, 1280, 720, 240, 40_000_000},
                {CamcorderProfile.QUALITY_HIGH_SPEED_1080P, 1920, 1080, 240, 60_000_000}};
        for (int id = 0; id < (Boolean.getBoolean("camera.macro") ? 3 : 2); id++) { // the macro camera "2" records too
            for (int[] p : profiles) {
                ShadowCamcorderProfile.addProfile(id, p[0], ShadowCamcorderProfile.createProfile(30, p[0],
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, p[4], p[3], p[1], p[2],
                        MediaRecorder.AudioEncoder.AAC, 96_000, 48_000, 2));
            }
        }
    }

    private static CameraCharacteristics characteristics(int facing, int orientation, boolean back) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        Keys s = new Keys(Shadow.extract(c));
        int w = SIZES[0][0], h = SIZES[0][1];
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, back
                ? new int[] {0, 1, 2, 3, 5, 6, 9} : new int[] {0, 1, 2, 3, 5, 6});
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamMap(back));
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, w, h));
        s.set(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE, new Rect(0, 0, w, h));
        s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(w, h));
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 6400));
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(10_000L, 32_000_000_000L)); // up to 32 s, a long-exposure sensor
        s.set(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL, 1023);
        s.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        s.set(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY, 1600);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {back ? 5.6f : 3.2f});
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[] {back ? 1.88f : 2.45f});
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, back ? 10f : 0f);
        s.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.3f);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, back ? new int[] {0, 1} : new int[] {0});
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, back);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, back ? new int[] {0, 1, 2, 3} : new int[] {0, 1});
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, back ? new int[] {0, 1, 3, 4} : new int[] {0});
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {0, 1, 2, 3, 5, 6, 8});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, new int[] {0, 1, 2, 3});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[] {0, 1, 18});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, new int[] {0});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_MODES, new int[] {0, 1, 2});
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        s.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
        @SuppressWarnings("unchecked")
        Range<Integer>[] fps = new Range[] {new Range<>(15, 30), new Range<>(30, 30), new Range<>(30, 60), new Range<>(60, 60)};
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(back ? 0.6f : 1f, back ? 10f : 4f));
        s.set(CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE, new Range<>(100, 3199));
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, back ? 1 : 0);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0);
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, back ? 10f : 4f);
        s.set(CameraCharacteristics.SCALER_CROPPING_TYPE, CameraMetadata.SCALER_CROPPING_TYPE_CENTER_ONLY);
        s.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 10);
        s.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[] {0, 1});
        s.set(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, new int[] {0, 1, 2});
        s.set(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, new int[] {0, 1, 2});
        s.set(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES, new Size[] {new Size(0, 0), new Size(320, 240)});
        s.set(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT, 1);
        s.set(CameraCharacteristics.REQUEST_PIPELINE_MAX_DEPTH, (byte) 8);
        s.set(new CameraCharacteristics.Key<>("android.lens.info.shadingMapSize", Size.class), new Size(4, 3)); // the 4x3 lens shading map results carry
        if (back) { // the sensor's full-resolution (remosaic) JPEG and YUV streams, as the vendor tag lists them
            s.set(new CameraCharacteristics.Key<>("nothing.scaler.availableStreamConfigurations", int[].class),
                    new int[] {HAL_BLOB, 2 * w, 2 * h, 0, HAL_YUV, 2 * w, 2 * h, 0});
        }
        if (com.taltato.sdk.features.NtFeaturesUtils.isSupport("NTF_MTK")) { // a MediaTek ISP's tuning-data buffer sizes
            s.set(new CameraCharacteristics.Key<>("com.mediatek.control.capture.ispMetaSizeForYuv", int[].class), new int[] {640, 480});
            s.set(new CameraCharacteristics.Key<>("com.mediatek.control.capture.ispMetaSizeForRaw", int[].class), new int[] {640, 480});
        }
        // The vendor request, result and characteristics keys: none.
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_REQUEST_KEYS, new int[0]);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_RESULT_KEYS, new int[0]);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CHARACTERISTICS_KEYS, new int[0]);
        s.set(CameraCharacteristics.SYNC_MAX_LATENCY, CameraMetadata.SYNC_MAX_LATENCY_PER_FRAME_CONTROL);
        // The key lists that CameraCharacteristics builds from the tags (native metadata in a device): the keys set
        // here, and no vendor request or result keys.
        ReflectionHelpers.setField(c, "mKeys", Collections.unmodifiableList(s.keys));
        ReflectionHelpers.setField(c, "mAvailableRequestKeys", Collections.emptyList());
        ReflectionHelpers.setField(c, "mAvailableResultKeys", Collections.emptyList());
        return c;
    }

    /** Sets characteristics and keeps the list of keys set. */
    private static final class Keys {
        final ShadowCameraCharacteristics shadow;
        final List<CameraCharacteristics.Key<?>> keys = new ArrayList<>();

        Keys(ShadowCameraCharacteristics shadow) {
            this.shadow = shadow;
        }

        <T> void set(CameraCharacteristics.Key<T> key, T value) {
            shadow.set(key, value);
            keys.add(key);
        }
    }

    private static StreamConfigurationMap streamMap(boolean back) {
        List<StreamConfiguration> configs = new ArrayList<>();
        List<StreamConfigurationDuration> min = new ArrayList<>(), stall = new ArrayList<>();
        for (int[] sz : SIZES) {
            for (int format : new int[] {HAL_YUV, HAL_BLOB, HAL_PRIVATE}) {
                configs.add(new StreamConfiguration(format, sz[0], sz[1], false));
                min.add(new StreamConfigurationDuration(format, sz[0], sz[1], 33_333_333L));
                stall.add(new StreamConfigurationDuration(format, sz[0], sz[1], format == HAL_BLOB ? 100_000_000L : 0));
            }
        }
        // Both cameras list the RAW capability (3), which comes with RAW_SENSOR sizes.
        configs.add(new StreamConfiguration(HAL_RAW16, SIZES[0][0], SIZES[0][1], false));
        min.add(new StreamConfigurationDuration(HAL_RAW16, SIZES[0][0], SIZES[0][1], 33_333_333L));
        stall.add(new StreamConfigurationDuration(HAL_RAW16, SIZES[0][0], SIZES[0][1], 100_000_000L));
        if (back) {
            configs.add(new StreamConfiguration(HAL_YUV, SIZES[0][0], SIZES[0][1], true));
            configs.add(new StreamConfiguration(HAL_PRIVATE, SIZES[0][0], SIZES[0][1], true));
        }
        List<HighSpeedVideoConfiguration> highSpeed = new ArrayList<>();
        for (int[] hs : HIGH_SPEED) {
            highSpeed.add(new HighSpeedVideoConfiguration(hs[0], hs[1], hs[2], hs[2], hs[2] / 30));
            highSpeed.add(new HighSpeedVideoConfiguration(hs[0], hs[1], 30, hs[2], hs[2] / 30));
        }
        return new StreamConfigurationMap(configs.toArray(new StreamConfiguration[0]),
                min.toArray(new StreamConfigurationDuration[0]), stall.toArray(new StreamConfigurationDuration[0]),
                null, null, null, null, null, null, null, null, null, null, null, null,
                back ? highSpeed.toArray(new HighSpeedVideoConfiguration[0]) : new HighSpeedVideoConfiguration[0],
                null, false);
    }
}
