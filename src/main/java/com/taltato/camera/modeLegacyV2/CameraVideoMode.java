/*
 * Records video in a Camera2 sub-mode. A MediaRecorder takes frames from a codec input surface,
 * which is added to the capture session beside the preview and a snapshot JPEG reader.
 * VideoHandler runs on the module's handler thread: it swaps in the record request, starts, stops,
 * saves and rebuilds the recorder. RecordTimerHandler runs on the main looper and drives the time
 * display and the storage checks. A start posts MSG_RECORD_SAVE_END at once and MSG_RECORD_START
 * 500 ms later, which records only if the record request got installed; a stop posts
 * MSG_RECORD_STOP to both handlers, which share mRecordState, mRecording and mStopping.
 */
package com.taltato.camera.modeLegacyV2;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.location.Location;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.taltato.algolib.maskdetection.MaskDetectionUtil;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.thermal.AdvancedThermalControl;
import com.taltato.camera.thermal.VideoBrightnessConfig;
import com.taltato.camera.thermal.VideoBrightnessReduceService;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.module.submode.CameraBaseMode;
import com.taltato.cameracore.context.module.submode.IVideoMode;
import com.taltato.cameracore.context.module.submode.util.IModeOutputCmd;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.Thumbnail;
import com.taltato.common.analytics.AnalyticsManager;
import com.taltato.common.analytics.CapturePhotoInfo;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.analytics.VideoDataTrackingInfo;
import com.taltato.common.analytics.VideoTrackInfo;
import com.taltato.common.executor.ParamsCommand;
import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.glcontext.glrender.DrawFrameListener;
import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.VideoFrame;
import com.taltato.common.glcontext.glrender.YuvConverter;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.IconListPreference;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.preference.SprdSettingKeys;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.AudioFocusManager;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

/**
 * Registers itself as the recorder's error and info listener in startMediaRecorder and as a
 * thermal listener in onOpen, so recorder limits, recorder errors and temperature changes all
 * arrive through the callbacks below.
 */
public class CameraVideoMode extends CameraBaseMode implements IVideoMode,
        MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener ,
        AdvancedThermalControl.ThermalListener{
    private static final String TAG = "CameraVideoMode";
    /**
     * Cap on one file when an SD card is mounted. Only the last factor is long, so 4*1024*1024
     * stays in int (4194304) and the product, 4294967296 bytes (4 GiB), is computed as a long
     * without overflow.
     */
    private static final long MAX_VIDEO_FILE_SIZE_ON_SD = 4 * 1024 * 1024 * 1024L;
    /**
     * Limit in ms for a long-press short video: set as the recorder's max duration, used to clamp
     * the displayed time and passed to onVideoCaptureStart.
     */
    public static final int SHORT_VIDEO_MAX_DURATION = 15200;
    /**
     * Max duration in ms used when the settings report 0; 36000000 ms is 10 hours.
     */
    private static final int MAX_VIDEO_DURATION = 36000000;
    /**
     * Recordings shorter than this many ms are treated as failed by checkRecordingResult, and
     * their temp output is deleted.
     */
    private static final long MIN_DURATION = 100;

    public static int USE_CASE = 529;
    protected CamcorderProfile mProfile;
    protected Surface mCodecSurface;
    /**
     * mRecordState moves IDLE, TO_PROGRESS, PROGRESS on start; PROGRESS, TO_PAUSE, PAUSE and back
     * through TO_PROGRESS on pause and resume; then TO_IDLE and IDLE while a stop saves the file.
     * The TO_ states mark work still in flight.
     */
    private static final int RECORD_IDLE = 0;
    private static final int RECORD_TO_IDLE = 1;
    private static final int RECORD_PROGRESS = 2;
    private static final int RECORD_TO_PROGRESS = 3;
    private static final int RECORD_PAUSE = 4;
    private static final int RECORD_TO_PAUSE = 5;
    private static final int RECORD_STARTED = 6;
    /**
     * Volatile because it is written on the video handler thread and by tasks posted to the module
     * handler, and read from UI and camera callbacks.
     */
    private volatile int mRecordState = RECORD_IDLE;
    /**
     * Set by a long press and cleared at the end of every completed stop and by a normal shutter
     * click. While it is set, the recorder is rebuilt at start so that the 15200 ms limit applies.
     */
    private volatile boolean mIsShortVideo = false;
    /**
     * True only after prepare() succeeded. Without it, a shutter press asks for a picture-size
     * change instead of recording, and the codec surface is left out of the session.
     */
    private volatile boolean mRecorderHasPrepared = false;
    /**
     * Set when the record-location setting changes and cleared in configMediaRecorder; while it is
     * set, the next start rebuilds the recorder so the new location is written.
     */
    private boolean mLocationChanged = false;
    /**
     * SD card state seen when the recorder was configured; a different state at start forces a
     * rebuild so output goes to the current storage.
     */
    private boolean mSdcardMounted;
    /**
     * Front-camera mask detection setting, read when the first preview frame arrives;
     * MaskDetectionUtil is initialized or released to match it.
     */
    private boolean mMaskDetectionOn;
    /**
     * Remembers whether the night hint was already cleared, so the clear message goes out once
     * rather than on every preview frame.
     */
    private boolean mHasClearAsdResult = true;
    /**
     * Night video state, set only from preference changes; it drives the night key in
     * configOutputStream and the algorithm list in start analytics.
     */
    private boolean mSuperNightOn = false;
    /**
     * Sent as arg1 of MSG_RECORD_SAVE_END to the timer handler after a stop.
     */
    private static final int STOP_RECORDING_SUCCESS = 0;
    private static final int STOP_RECORDING_FAILED = 1;
    /**
     * Last mask state written to the camera; the draw listener changes it only on a confirmed
     * switch.
     */
    private boolean mMaskDetected;
    /**
     * Reflective handle to MediaRecorder.setParameter(String), found once in the constructor. If
     * the lookup failed it stays null, and setParameter then only logs.
     */
    private Method mSetParameterMethod;
    /**
     * These codes mean different things in the two handlers. MSG_RECORD_SAVE_END installs the
     * record request on VideoHandler but reports capture end on RecordTimerHandler, and
     * MSG_RECORD_START starts the recorder on one and the start UI on the other.
     */
    private static final int MSG_RECORD_START = 1;
    private static final int MSG_RECORD_STOP = 2;
    private static final int MSG_RECORD_RESUME = 3;
    private static final int MSG_RECORD_PAUSE = 4;
    private static final int MSG_RECORD_UPDATE_TIME = 5;
    private static final int MSG_RECORD_SAVE_END = 6;
    /**
     * Set when a snapshot JPEG arrives. A failed stop then reloads the last thumbnail, so the
     * snapshot shows instead of the discarded video.
     */
    private boolean mSnapshotAfterStartRecord;
    /**
     * JPEG size from configOutputStream, used to size the snapshot ImageReader in
     * addSessionSurfaces.
     */
    private Size mSnapshotJpegSize;
    protected static final long MIN_METADATA_DURATION = 60;
    /**
     * Mirror setting baked into the current recorder; a front-camera start with a different value
     * forces a rebuild.
     */
    private boolean mFlip;
    /**
     * Orientation hint baked into the current recorder; if the capture orientation differs at
     * start, the recorder is rebuilt.
     */
    private int mRecorderOrientation;
    /**
     * Whether the current recorder was configured with an audio source. It is updated at start
     * from the mute setting and audio focus, and a mismatch forces a rebuild.
     */
    protected boolean mRecordSound = true;
    /**
     * Capture orientation at the moment recording was requested; takeVideoSnapshot uses it to
     * correct mirrored front-camera snapshots.
     */
    private int mVideoBeginOrientation;
    private final Handler mVideoHandler;
    /**
     * Guards against running a stop twice; set by the first stop request and cleared when
     * MSG_RECORD_STOP finishes.
     */
    private boolean mStopping;
    /**
     * Output goes to a temp file path when MediaStore is not used, and otherwise to mVideoUri
     * opened as mVideoFD. cleanTempFile and saveVideoToMediaProvider clear whichever of these is
     * set.
     */
    private String mVideoFilePathTemp;
    /**
     * Recorder reused across recordings: it is reset after each stop and rebuilt by
     * rePrepareMediaRecorder, and it is null when preparation failed.
     */
    private MediaRecorder mMediaRecorder;
    private Uri mVideoUri;
    private ParcelFileDescriptor mVideoFD;
    /**
     * Uptime in ms when the current running segment began, 0 while idle or paused;
     * mRecordingDuration holds the ms of earlier segments. Elapsed time is their sum: with 3000 ms
     * recorded, a resume at 10000 and now at 12000, it is 3000 + 2000 = 5000 ms.
     */
    private long mRecordingStartTime;
    private long mRecordingDuration;
    /**
     * Set by encoder, time-lapse interval and mute changes; the next start then rebuilds the
     * recorder, and resetMediaRecorder clears the flag.
     */
    private boolean mNeedResetMediaRecorder;
    /**
     * Mask detection runs on the first drawn frame and then once every DETECTION_FREQUENCY * 3 + 1
     * = 16 frames.
     */
    public static final int DETECTION_FREQUENCY = 5;
    /**
     * Module output cached in onOpen; preview callbacks check it for null before posting UI
     * messages.
     */
    private IModuleCallback mOutputInterface;
    /**
     * Created in onOpen on the main looper, so it is null before the mode opens.
     */
    private Handler mRecordTimerHandler;
    /**
     * True from snapshot submission until its capture callback; while it is set, neither recording
     * nor shutter is accepted.
     */
    private boolean mVideoCapturing;
    /**
     * Set by saveThirdPartyData when copying to the caller's URI threw; the stop then deletes the
     * temp output instead of showing a review.
     */
    private boolean mThirdPartySaveFailed;
    /**
     * HDR and super EIS flags, refreshed on the first frame, in configPreview and on their
     * preference changes.
     */
    private boolean mVideoHdrOn;
    private boolean mVideoSuperEisOn;
    /**
     * AE target range last written by configAeFpsRange; configPreview derives the night-detection
     * frame skip from its upper bound.
     */
    private Range<Integer> mFpsRange;
    /**
     * Preview frames to skip before reading night-scene results, computed as upper / 10 + 1: 4
     * frames at 30 fps and 7 at 60 fps.
     */
    private int mAeSkipFrames;
    /**
     * Review thumbnail for third-party mode; recycled before the next one is made.
     */
    private Bitmap mReviewBitmap;
    /**
     * Minimum elapsed ms before the shutter may stop a recording; isVideoShutterAccessible refuses
     * earlier stops.
     */
    public static final int MIN_DURATION_LIMIT = 1200;
    /**
     * True from startVideoRecording until the stop path or a failed start clears it; a shutter
     * press while it is set stops instead of starting.
     */
    private boolean mRecording;
    /**
     * Captured in open() from system settings. It stays null if reading them failed, and the timer
     * then skips brightness reduction.
     */
    private VideoBrightnessConfig videoBrightnessConfig;
    /**
     * Brightness to which the screen is lowered once recording passes one minute, if it was
     * brighter.
     */
    private static final int firstTimeTargetBrightnessValue = 220;
    /**
     * Brightness read on a touch, restored by RESET_BRIGHTNESS after the delay.
     */
    private int brightnessBeforeRestAction;
    /**
     * True while a touch has temporarily restored the original brightness and a RESET_BRIGHTNESS
     * is pending.
     */
    private volatile boolean isBrightnessTouchMode = false;
    /**
     * Delay in ms before a touch-restored brightness is lowered again, read from a system property
     * with 10000 as the default.
     */
    public static int brightnessResetDelayTime = SystemProperties.getInt("com.taltato.camera.power.brightnessdelay", 10000);
    /**
     * Lower bounds for the AE target fps range at 30 fps, 30 fps with night video, and 60 fps,
     * taken from product config.
     */
    public static int sAeFps30Lower=ProductConfig.sVideo30FPSLowerLimit;
    public static int sNightAeFps30Lower=ProductConfig.sVideoNight30FPSLowerLimit;
    public static int sAeFps60Lower=ProductConfig.sVideo60FPSLowerLimit;
    /**
     * Latest preview result, written on each frame; snapshots use it to pick the physical camera
     * id for analytics.
     */
    protected TotalCaptureResult mPreviewResult;

    /**
     * The video handler shares the module's handler thread, so recorder work runs there and not on
     * the caller's thread.
     */
    public CameraVideoMode(int id, IModuleReference moduleRef, IModuleRequester moduleEntry) {
        super(id, moduleRef, moduleEntry);
        mVideoHandler = new VideoHandler(
                moduleRef.getHandlerThread().getLooper());
        initSetParameterMethodInvoke();
    }

    /**
     * Configures a fresh recorder from the current camcorder profile and settings. The call order
     * follows MediaRecorder's state machine: sources before output format, and format before
     * encoders and sizes. Any exception thrown here is caught by createAndInitRecorder.
     */
    protected void configMediaRecorder(MediaRecorder mediaRecorder) {
        mProfile = mModuleReference.getVideoCamcorderProfile();

        boolean recordSound = mRecordSound;
        // Frames come from the input surface set in createAndInitRecorder.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        // The audio source is set only when sound is wanted. mRecordSound at this moment decides
        // it, and a later change forces a rebuild.
        if (recordSound) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        }

        // Set output format.
        mediaRecorder.setOutputFormat(mProfile.fileFormat);
        mediaRecorder.setVideoSize(mProfile.videoFrameWidth, mProfile.videoFrameHeight);

        int videoBitRate = mProfile.videoBitRate;
        LogUtil.i(TAG, "configMediaRecorder: videoBitRate=" + videoBitRate);
        mediaRecorder.setVideoEncodingBitRate(videoBitRate);

        // Set video encoder.
        String videoEncoder = getVideoEncoder();
        // Codec comes from the encoder setting when it names AVC or HEVC, and otherwise from the
        // profile.
        int videoEncoderCodec = mProfile.videoCodec; // default value if no encoder is not set
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(videoEncoder)) {
            videoEncoderCodec = MediaRecorder.VideoEncoder.H264;
        } else if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(videoEncoder)) {
            videoEncoderCodec = MediaRecorder.VideoEncoder.HEVC;
            // With HDR on, HEVC selected and the HDR plus setting on, the encoder is asked for the
            // Main10 profile.
            if (mVideoHdrOn) {
                if ("on".equals(getPreferenceValueForKey("pref_video_hdr_plus_key"))) {
                    mediaRecorder.setVideoEncodingProfileLevel(
                            MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10,
                            MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel1);
                }
            }
        }
        mediaRecorder.setVideoEncoder(videoEncoderCodec);
        LogUtil.i(TAG, "configMediaRecorder: " + mProfile.videoCodec);

        // parseInt throws NumberFormatException for a null or non-numeric setting, which aborts
        // configuration.
        int fps = Integer.parseInt(getFps());
        mediaRecorder.setVideoFrameRate(fps);
        LogUtil.i(TAG, "configMediaRecorder: " + fps);

        if (recordSound) {
            mediaRecorder.setAudioEncodingBitRate(mProfile.audioBitRate);
            mediaRecorder.setAudioChannels(mProfile.audioChannels);
            mediaRecorder.setAudioSamplingRate(mProfile.audioSampleRate);
            mediaRecorder.setAudioEncoder(mProfile.audioCodec);
        }

        // Set location
        Location loc = mModuleReference.getSettingProxy().getCurLocation();
        if (loc != null) {
            mediaRecorder.setLocation((float) loc.getLatitude(),
                    (float) loc.getLongitude());
        }
        // Cleared here because the current location has just been written into this recorder.
        mLocationChanged = false;
        StorageManagerInterface storageManager = mModuleReference.getStorageProxy();
        // Keep a reserve of free storage space.
        long approxSpace = storageManager.getCurrentStorageSpace() - 157286400L;
        long maxFileSize = storageManager.getMaxFileSize();
        if (maxFileSize > 0) {
            approxSpace = Math.min(approxSpace, maxFileSize);
        }

        long videosizeLimit = mModuleReference.getSettingProxy().getVideoSizeLimit();
        // A positive size limit from settings replaces the free-space figure outright rather than
        // being combined with it.
        if (videosizeLimit > 0) {
            LogUtil.i(TAG, "video size limit: " + videosizeLimit);
            approxSpace = videosizeLimit;
        }
        mSdcardMounted = storageManager.isSdcardMounted();
        // With an SD card mounted, the limit is also capped at 4 GiB; an approxSpace of 6 GiB
        // becomes 4294967296 bytes.
        mediaRecorder.setMaxFileSize(
                mSdcardMounted ? Math.min(approxSpace, MAX_VIDEO_FILE_SIZE_ON_SD) : approxSpace);

        int maxVideoDuration = mModuleReference.getSettingProxy().getMaxVideoDurationInMs();
        // 0 means no configured limit, so the 10-hour default applies.
        if (maxVideoDuration == 0) {
            mediaRecorder.setMaxDuration(MAX_VIDEO_DURATION);
        } else {
            LogUtil.i(TAG, "set max duration: " + maxVideoDuration);
            mediaRecorder.setMaxDuration(maxVideoDuration);
        }
        // Called after the limit above, so it overrides it for short videos.
        if (mIsShortVideo) {
            mediaRecorder.setMaxDuration(SHORT_VIDEO_MAX_DURATION);
        }

        // A leftover output from an earlier configuration is removed before a new one is created.
        if (mVideoFilePathTemp != null || mVideoFD != null) {
            cleanTempFile();
        }

        // MediaStore route: a temp URI is opened read-write and its descriptor becomes the output.
        // If that fails on the SD card, the damage tip is shown, storage switches to the phone and
        // the open is retried there.
        if (ProductConfig.isSupportMediaStore) {
            String mime = Utils.getFileMimeType(mProfile.fileFormat);
            Uri uri = storageManager.generateVideoTempUri(mime, mSdcardMounted);
            ContentResolver cr = mModuleReference.getAppContext().getContentResolver();
            ParcelFileDescriptor fd = null;
            if (uri != null && cr != null) {
                try {
                    fd = cr.openFileDescriptor(uri, "rw");
                } catch (FileNotFoundException e) {
                    LogUtil.e(TAG, "configMediaRecorder: ", e);
                }
            }

            if (fd == null && mSdcardMounted) {
                storageManager.videoModeShowSdCardDamagedTips();
                storageManager.videoModeChangeToPhoneStorage();
                uri = storageManager.generateVideoTempUri(mime, false);
                if (uri != null && cr != null) {
                    try {
                        fd = cr.openFileDescriptor(uri, "rw");
                    } catch (FileNotFoundException e) {
                        LogUtil.e(TAG, "configMediaRecorder: ", e);
                    }
                }
            }

            mVideoFD = fd;
            mVideoUri = uri;

            if (mVideoFD != null) {
                mediaRecorder.setOutputFile(mVideoFD.getFileDescriptor());
            }
        } else {
            // File route: a temp file name with the suffix for the profile's format; both branches
            // below set the same path.
            mVideoFilePathTemp = storageManager.generateVideoTempFileName(
                    Utils.getFileSuffix(mProfile.fileFormat));
            LogUtil.i(TAG, " configMediaRecorder mVideoFilePathTemp = " +
                    mVideoFilePathTemp);
            if (mSdcardMounted) {
                mediaRecorder.setOutputFile(mVideoFilePathTemp);

            } else {
                mediaRecorder.setOutputFile(mVideoFilePathTemp);
            }
        }

        // The capture orientation is written as a rotation hint in the file and remembered, so a
        // later change can be detected at start.
        mRecorderOrientation = mModuleReference.getSettingProxy().getCaptureOrientation();
        LogUtil.i(TAG, "set angle to recorder:" + mRecorderOrientation);
        mediaRecorder.setOrientationHint(mRecorderOrientation);
        // Passes a raw parameter string through the reflective setParameter; if it is rejected,
        // the error is only logged.
        setParameter(mediaRecorder, "param-use-64bit-offset=1");

        mFlip = TextUtils.equals("on", getPreferenceValueForKey("pref_capture_mirror_key"));
        // Front-camera mirroring asks the encoder to flip: mode 1 for portrait hints 90 or 270,
        // and mode 2 otherwise, so a hint of 0 gives 2.
        if (Utils.isFrontCamera(mModuleRequester.getCameraId()) && mFlip) {
            int flipMode = (90 == mRecorderOrientation || 270 == mRecorderOrientation) ? 1 : 2;
            setParameter(mediaRecorder, "vendor.qti-ext-enc-preprocess-mirror.flip=" + flipMode);
        }
    }

    /**
     * Read fresh at each start, so a mute change applies to the next recording.
     */
    @Override
    public boolean isMute() {
        return "on".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_camera_videomute_key"));
    }

    /**
     * Raw fps setting string; callers parse it with Integer.parseInt.
     */
    @Override
    public String getFps() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_video_fps_key");
    }

    /**
     * mProfile is set in configMediaRecorder, so this needs a recorder to have been configured
     * first.
     */
    @Override
    public double getCaptureRate() {
        return mProfile.videoFrameRate;
    }

    @Override
    public String getVideoEncoder() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_video_encoder_key");
    }

    /**
     * Calls the hidden setParameter found at construction. Each listed failure is logged and
     * swallowed, so recorder setup continues without the parameter.
     */
    private void setParameter(MediaRecorder mr, String name) {
        if (mSetParameterMethod != null) {
            try {
                mSetParameterMethod.invoke(mr, name);
            } catch (IllegalAccessException ex) {
                LogUtil.e(TAG, "IllegalAccessException!", ex);
            } catch (InvocationTargetException ex) {
                LogUtil.e(TAG, "InvocationTargetException!", ex);
            } catch (IllegalArgumentException ex) {
                LogUtil.e(TAG, "IllegalArgumentException!", ex);
            } catch (NullPointerException ex) {
                LogUtil.e(TAG, "NullPointerException!", ex);
            }
        } else {
            LogUtil.e(TAG, "setParameter: Null method!");
        }
    }

    /**
     * Runs once preview frames flow. It sets the power scene, opens the red-light LED session if
     * enabled and turns on the back-camera fill LED in "led" flash mode. It also refreshes the
     * mask detection, HDR, EIS and mirror flags.
     */
    @Override
    public void onFirstPreviewFrameArrived() {
        LogUtil.i(TAG, "onFirstFrameArrived");
        super.onFirstPreviewFrameArrived();
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(),
                "camera_scene", 3);
        if ("on".equals(getPreferenceValueForKey("pref_video_record_red_light_key"))) {
            mModuleReference.getFeatureManager().getLedController().sendOpenSessionMessage(1);
        }
        if (!isFrontCam() && "led".equals(getPreferenceValueForKey("pref_camera_flashmode_key"))) {
            LogUtil.i(TAG, "LedDebug: open LED");
            mModuleReference.getCameraDataTracking().trackingData("led_fill_light", 1);
            mModuleReference.getFeatureManager().getLedController().sendOpenSessionMessage(3);
            mModuleReference.getFeatureManager().getLedController().sendTurnOnAllLightMessage(3);
        }
        // Mask detection is initialized only for the front camera with its setting on; otherwise
        // it is released.
        mMaskDetectionOn = isFrontCam() && "on".equals(getPreferenceValueForKey("pref_camera_mask_detection"));
        if (mMaskDetectionOn)
            MaskDetectionUtil.init(true);
        else
            MaskDetectionUtil.unInit();
        mVideoHdrOn = TextUtils.equals("on", getPreferenceValueForKey("pref_video_shdr_key"));
        mVideoSuperEisOn = TextUtils.equals("on", getPreferenceValueForKey("pref_video_super_eis_key"));
        mFlip = TextUtils.equals("on", getPreferenceValueForKey("pref_capture_mirror_key"));
    }

    /**
     * Any recorder error goes through the normal stop path, and the video is marked saved.
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        LogUtil.e(TAG, "onError what = " + what + ", extra = " + extra);
        stopVideoRecording();
        mModuleReference.getStorageProxy().setVideoSaved(true);
        mModuleReference.getStorageProxy().setVideoSaved(true);
    }

    /**
     * Size and duration limits stop the recording only while it is running or paused, and the size
     * case also tells the UI. The stop itself runs later on the handlers.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        LogUtil.i(TAG, "onInfo what = " + what + ", extra = " + extra);
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            if (mRecordState == RECORD_PROGRESS || mRecordState == RECORD_PAUSE) {
                stopVideoRecording();
                mModuleReference.getModuleOutput().onMaximunVideoFileSizeReached();
                mModuleReference.getStorageProxy().setVideoSaved(true);
            }
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            if (mRecordState == RECORD_PROGRESS || mRecordState == RECORD_PAUSE) {
                stopVideoRecording();
                mModuleReference.getStorageProxy().setVideoSaved(true);
            }
        }
    }

    /**
     * Looks up MediaRecorder's hidden setParameter(String) and makes it accessible; on failure
     * mSetParameterMethod stays null.
     */
    private void initSetParameterMethodInvoke() {
        Class[] clsArray = new Class[1];
        clsArray[0] = String.class;
        try {
            Class cls = Class.forName("android.media.MediaRecorder");
            mSetParameterMethod = cls.getDeclaredMethod("setParameter",clsArray);
            mSetParameterMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            LogUtil.e(TAG, "NoSuchMethodException: setParameter");
        } catch (ClassNotFoundException e) {
            LogUtil.e(TAG, "ClassNotFoundException: android.media.MediaRecorder");
        }
    }


    /**
     * Creates the timer handler and caches the module output before anything can post to them,
     * then registers as a thermal listener. The activity must be a CameraActivity, or the cast
     * throws.
     */
    @Override
    public void onOpen(Bundle bundle) {
        super.onOpen(bundle);
        mRecordTimerHandler = new RecordTimerHandler();
        mOutputInterface = mModuleReference.getModuleOutput();
        // The returned value is discarded.
        mModuleReference.getSettingProxy().getPreferenceValueFromKey
                ("pref_video_quality_key");
        ((CameraActivity) mModuleReference.getActivity()).addThermalLevelListener(this);
    }

    /**
     * Stops an active recording when the mode pauses; the stop itself runs later on the handlers.
     */
    @Override
    public void onPause() {
        LogUtil.i(TAG, "onPause");
        super.onPause();
        stopVideoRecording();
    }

    /**
     * Brightness is captured before super.open, so the saved original is the value before any
     * reduction by this mode.
     */
    @Override
    public void open(Bundle bundle) {
        LogUtil.i(TAG, "onOpen");
        initVideoBrightnessConfig();
        super.open(bundle);
    }

    /**
     * Clears the night hint, drops a pending request swap and start, and posts a stop to the video
     * handler; in IDLE that stop only resets the record request. It then detaches the preview
     * callbacks, restores brightness and unregisters before super.onClose.
     */
    @Override
    public void onClose(Bundle bundle) {
        LogUtil.i(TAG, "onClose");
        mOutputInterface.postMessageToUi(10301, true, -1, 0);
        mVideoHandler.removeMessages(MSG_RECORD_SAVE_END);
        mVideoHandler.removeMessages(MSG_RECORD_START);
        mVideoHandler.sendEmptyMessage(MSG_RECORD_STOP);
        mModuleReference.getFeatureManager().getLedController().sendCloseSessionMessage(1);
        setPreviewCaptureCallback(null);
        setPreviewDrawListener(null);
        mModuleReference.getStorageProxy().setVideoSaved(true);
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(),
                "camera_scene", 0);
        resetSystemBrightnessSettings();
        ((CameraActivity) mModuleReference.getActivity()).removeThermalLevelListener(this);
        super.onClose(bundle);
    }

    /**
     * Stops when recording, starts when idle, and otherwise only logs; it always returns true. If
     * the recorder never prepared, a picture-size change is requested instead of starting.
     */
    @Override
    public boolean onShutterButtonClick() {
        if (mRecording) {
            stopVideoRecording();
        } else if (mRecordState == RECORD_IDLE) {
            mIsShortVideo = false;
            mSnapshotAfterStartRecord = false;
            if (!mRecorderHasPrepared) {
                mModuleReference.getSettingProxy().notifyPictureSizeChanged();
                return true;
            }
            startVideoRecording();
            // Taken after the start request, so snapshots can compare against the orientation that
            // recording began in.
            mVideoBeginOrientation = getCaptureOrientation();
            // Marks a video as pending; the stop paths set this back to true.
            mModuleReference.getStorageProxy().setVideoSaved(false);
        } else {
            LogUtil.w(TAG, "on shutter button click, case default, record state = " + mRecordState);
        }
        return true;
    }

    /**
     * Deletes the temp file when one exists; otherwise it closes the descriptor and deletes its
     * MediaStore row. Fields are nulled in finally blocks so a later call does not repeat the
     * work, though mVideoUri stays set if no resolver was returned.
     */
    private void cleanTempFile() {
        // Remove the video file.
        if (null != mVideoFilePathTemp) {
            LogUtil.v(TAG, "clean phone temp file");
            File videoFile = new File(mVideoFilePathTemp);
            videoFile.delete();
            mVideoFilePathTemp = null;
        } else {
            if (null != mVideoFD) {
                try {
                    mVideoFD.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "cleanTempFile: ", e);
                } finally {
                    mVideoFD = null;
                }

                if (null != mVideoUri) {
                    ContentResolver cr = mModuleReference.getActivity().getContentResolver();
                    if (null != cr) {
                        try {
                            LogUtil.i(TAG, "cleanTempFile: " + cr.delete(mVideoUri, null, null));
                        } catch (Exception e) {
                            LogUtil.e(TAG, "cleanTempFile: ", e);
                        } finally {
                            mVideoUri = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Synchronized with stopVideoRecording. It records analytics first, even when the recorder is
     * not prepared. It then posts the request swap at once and the recorder start 500 ms later, so
     * the record request is live before recording begins. mRecording is set immediately, so a
     * second press takes the stop branch.
     */
    public synchronized void startVideoRecording() {
        String videoQuality = mModuleReference.getSettingProxy().getCameraPreference
                ("pref_video_quality_key").getValue();
        String quality = "";
        // Quality codes map 8 to 4k, 6 to 1080p and 5 to 720p; any other code gives an empty
        // string.
        if ("8".equals(videoQuality)) {
            quality = "4k";
        } else if ("6".equals(videoQuality)) {
            quality = "1080p";
        } else if ("5".equals(videoQuality)) {
            quality = "720p";
        }
        String value = "isfrontcamera:" + isFrontCam() + ";" + "video_size:" + quality + ";"
                + "video_fps:" + getFps();
        mModuleReference.getCameraDataTracking().trackingData("video_quality", value);
        VideoDataTrackingInfo trackingData = new VideoDataTrackingInfo();
        trackingData.setModeId(getModeId());
        trackingData.setCameraId(mModuleRequester.getCameraId());
        trackingData.setVideoFps(getFps());
        trackingData.setVideoResolutionRatio(quality);
        trackingData.setZoomRatio(getZoomRatio());
        trackingData.setRedRecordLightStatus(getPreferenceValueForKey("pref_video_record_red_light_key"));
        if (mSuperNightOn) {
            trackingData.addAlgorithmName("VIDEONIGHT");
        }
        if (mVideoHdrOn) {
            trackingData.addAlgorithmName("VIDEOHDR");
        }
        String flashMode = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key");
        trackingData.setFlashMode(flashMode);
        mModuleReference.getCameraDataTracking().trackingData("video_record_info", trackingData.toString());
        LogUtil.i(TAG, "startVideoRecording: " + !mRecording);
        if (!mRecorderHasPrepared) {
            LogUtil.i(TAG, "startVideoRecording MediaRecorder prepare failed");
            return;
        }

        if (!mRecording) {
            playSound(1);
            // The timer handler ignores the object and resets its own counters before the start UI
            // callback.
            mRecordTimerHandler.obtainMessage(MSG_RECORD_START, mRecordingStartTime).sendToTarget();
            SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(),
                    "camera_scene", 1);
            mVideoHandler.sendEmptyMessage(MSG_RECORD_SAVE_END);
            mVideoHandler.sendEmptyMessageDelayed(MSG_RECORD_START, 500);
            mRecording = true;
        }
    }

    /**
     * Builds a TEMPLATE_RECORD request aimed at both the preview and the codec surface and
     * installs it as the mode builder. Returns false when there is no device or no builder, which
     * leaves videoRequest false so the delayed start aborts.
     */
    private boolean setRecordCaptureRequest() {
        CaptureRequest.Builder builder = null;
        try {
            CameraDevice device = mModuleReference.getCameraDevice();
            if (device != null) {
                builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            } else {
                LogUtil.w(TAG, "setRecordCaptureRequest: skipped as device==null");
            }
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "setRecordCaptureRequest, e = ", e);
        }
        if (builder == null) {
            LogUtil.w(TAG, "setRecordCaptureRequest fail, capture builder = null");
            return false;
        }
        builder.addTarget(getTexturePreviewSurface());
        builder.addTarget(mCodecSurface);
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

        if (isFaceDetectionEnable()) {
            builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                    CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE);
        }
        mModuleReference.getSettingProxy().applyPrefValueToCaptureRequestBuilder(
                builder, CameraDevice.TEMPLATE_RECORD);
        mModuleRequester.configCaptureRequestViaFeatures(null, builder);
        configAeFpsRange(builder, true);
        // The vendor key may be absent on a device, which throws IllegalArgumentException; the
        // request is still used without it.
        try {
            builder.set(SettingCharacteristics.recording_end_stream,
                    (byte) 0x0);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "setRecordCaptureRequest: recording_end_stream not found");
        }
        mModuleRequester.setModeCaptureBuilder(builder);
        mModuleRequester.updatePreview(false);
        return true;
    }

    /**
     * Synchronized with startVideoRecording. The power scene is reset on every call, but only the
     * first call while recording does the rest: it cancels a pending time update, request swap and
     * delayed start, then posts MSG_RECORD_STOP to both handlers. If the delayed start was
     * cancelled, the video handler sees IDLE and only resets the request.
     */
    public synchronized void stopVideoRecording() {
        LogUtil.i(TAG, "stopVideoRecording: " + mRecording);
        SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(),
                "camera_scene", 3);
        if (mRecording && !mStopping) {
            mStopping = true;
            mRecordTimerHandler.removeMessages(MSG_RECORD_UPDATE_TIME);
            mVideoHandler.removeMessages(MSG_RECORD_SAVE_END);
            mVideoHandler.removeMessages(MSG_RECORD_START);
            mRecordTimerHandler.sendEmptyMessage(MSG_RECORD_STOP);
            mVideoHandler.sendEmptyMessage(MSG_RECORD_STOP);
        }
    }

    /**
     * Runs on the module executor. It drops the mode builder so preview returns to the plain
     * preview request, sets the vendor end-of-recording key to 1 on that request where supported,
     * and pushes the change.
     */
    private void resetRecordCaptureRequest() {
        ParamsCommand cemand = new ParamsCommand() {
            @Override
            public void execute(Object... params) {
                if (mModuleReference != null && mModuleRequester != null) {
                    mModuleRequester.setModeCaptureBuilder(null);
                    if (null != mModuleReference.getPreviewRequestBuilder()) {
                        try {
                            mModuleReference.getPreviewRequestBuilder().set(
                                    SettingCharacteristics.recording_end_stream,
                                    (byte) 0x1);
                        } catch (IllegalArgumentException e) {
                            LogUtil.w(TAG, "resetRecordCaptureRequest: execute: recording_end_stream not found");
                        }
                    }
                    mModuleRequester.updatePreview(false);
                } else {
                    LogUtil.e(TAG, "resetRecordCaptureRequest, ref is null...");
                }
            }

        };
        mModuleRequester.submitToModuleExecutor(cemand);
    }

    private void saveVideoToMediaProvider() {
        saveVideoToMediaProvider(false);
    }

    /**
     * Reads the duration from the file's metadata. A positive duration adds the video to storage;
     * otherwise the temp output is deleted unless in third-party mode. Outside third-party mode
     * the path and descriptor are then released. Returns true when a video was stored.
     */
    private boolean saveVideoToMediaProvider(boolean inShortVideo) {
        long duration;
        if (mVideoFilePathTemp != null) {
            duration = Utils.getMetadataDuration(mVideoFilePathTemp);
        } else if (mVideoFD != null) {
            duration = Utils.getMetadataDuration(mVideoFD.getFileDescriptor());
        } else {
            duration = 0;
        }
        if (duration > 0) {
            addVideoToStorage(inShortVideo, duration);
        } else if (!isThirdParty()) {
            cleanTempFile();
        }
        if (!isThirdParty()) {
            mVideoFilePathTemp = null;
            if (null != mVideoFD) {
                try {
                    mVideoFD.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "saveVideoToMediaProvider: ", e);
                } finally {
                    mVideoFD = null;
                    mVideoUri = null;
                }
            }
        }
        return duration > 0;
    }

    /**
     * mVideoUri is null on the file-path route.
     */
    private void addVideoToStorage(boolean inShortVideo, long duration) {
        addVideoToStorage(mVideoUri, mProfile.fileFormat, inShortVideo, duration,
                getDescription());
    }

    /**
     * Releases the old recorder and builds a new one so the next recording can start at once;
     * preview is restarted except after a short video.
     */
    private void rePrepareMediaRecorder(boolean isForShortVideo) {
        LogUtil.i(TAG, "re prepare media recorder");
        if (mMediaRecorder != null) {
            LogUtil.i(TAG, "rePrepareMediaRecorder, release old media recorder: " + mMediaRecorder);
            mMediaRecorder.release();
        }
        createAndInitRecorder();

        if (!isForShortVideo) {
            mModuleRequester.restartPreview();
        }
    }

    /**
     * Only PROGRESS and PAUSE act; in the other states the click is logged and ignored.
     */
    @Override
    public void onVideoPauseResumeButtonClick() {
        switch (mRecordState) {
            case RECORD_IDLE:
                LogUtil.w(TAG, "on video pause button click, record state = " + mRecordState);
                break;
            case RECORD_PROGRESS:
                pauseVideoRecording();
                break;
            case RECORD_PAUSE:
                resumeVideoRecording();
                break;
            default:
                LogUtil.w(TAG, "on video pause button click, case default, record state = " + mRecordState);
                break;
        }
    }

    /**
     * Runs on the module handler. It adds the running segment to the total, so a segment started
     * at uptime 5000 and paused at 8000 adds 3000 ms, then pauses the recorder. A failing pause()
     * is logged and the state still becomes PAUSE.
     */
    public void pauseVideoRecording() {
        mModuleReference.getHandler().post(() -> {
                LogUtil.i(TAG, "pause video record, record state = " + mRecordState);
                if (mRecordState == RECORD_PAUSE || mRecordState == RECORD_TO_PAUSE) {
                    return;
                }

                mRecordState = RECORD_TO_PAUSE;
                mRecordingDuration += SystemClock.uptimeMillis() - mRecordingStartTime;
                mRecordingStartTime = 0;
                mRecordTimerHandler.obtainMessage(MSG_RECORD_PAUSE, mRecordingDuration).sendToTarget();
                if (null != mMediaRecorder) {
                    try {
                        mMediaRecorder.pause();
                        mModuleReference.getFeatureManager().getLedController().sendTurnOffLightMessage(1);
                    } catch (Exception e) {
                        LogUtil.w(TAG, "pauseVideoRecording: ", e);
                    }
                }
                mModuleRequester.onVideoCapturePause();
                mRecordState = RECORD_PAUSE;
                AnalyticsManager.getInstance().setHasPauseOnVideo(true);
        });
    }

    /**
     * Runs on the module handler. If resume() throws, the LED is turned off, the capture is
     * reported paused and the state returns to PAUSE with the start time left at 0, so no time
     * accrues.
     */
    public void resumeVideoRecording() {
        mModuleReference.getHandler().post(() -> {
                LogUtil.i(TAG, "resume video record, record state = " + mRecordState);
                if (mRecordState == RECORD_PROGRESS || mRecordState == RECORD_TO_PROGRESS) {
                    return;
                }

                mRecordState = RECORD_TO_PROGRESS;
                mModuleRequester.onVideoCaptureResume();

                if (null != mMediaRecorder) {
                    mModuleReference.getFeatureManager().getLedController().sendTurnOnLightMessage(1, Color.RED);
                    try {
                        mMediaRecorder.resume();
                    } catch (Exception e) {
                        LogUtil.w(TAG, "resumeVideoRecording: ", e);
                        mModuleReference.getFeatureManager().getLedController().sendTurnOffLightMessage(1);
                        mModuleRequester.onVideoCapturePause();
                        mRecordState = RECORD_PAUSE;
                        return;
                    }
                }

                // A new segment starts only after resume() succeeded.
                mRecordingStartTime = SystemClock.uptimeMillis();
                mRecordTimerHandler.obtainMessage(MSG_RECORD_RESUME, mRecordingStartTime).sendToTarget();
                mRecordState = RECORD_PROGRESS;
        });
    }

    /**
     * Takes a still capture into the snapshot ImageReader while recording. mVideoCapturing is set
     * before the capture and cleared by VideoCaptureCallback, or in the catch if submission
     * failed.
     */
    public void takeVideoSnapshot() {
        CameraDevice camera = mModuleReference.getCameraDevice();
        CameraCaptureSession session = mModuleReference.getCameraCaptureSession();
        Handler handler = mModuleReference.getHandler();
        if (camera == null || session == null) {
            return;
        }

        try {
            CaptureRequest.Builder builder = camera.createCaptureRequest(
                    CameraDevice.TEMPLATE_STILL_CAPTURE);
            ImageReader imageReader = mImageReaderManager.getVideoJpegImageReader();
            imageReader.setOnImageAvailableListener(mOnImageAvailableListener, handler);
            builder.addTarget(imageReader.getSurface());

            mCaptureOrientation = getCaptureOrientation();
            // For a mirrored front camera, a portrait recording (begun at 90 or 270) swaps a
            // current 0 and 180, and one begun at 180 swaps a current 90 and 270. So begun at 90
            // with a current 0 gives 180, while begun at 0 nothing changes.
            if (isMirror() && isFrontCam()) {
                boolean isVideoVertical = mVideoBeginOrientation == 90 || mVideoBeginOrientation == 270;
                boolean isVideoWide = mVideoBeginOrientation == 180;
                if (isVideoVertical) {
                    if (mCaptureOrientation == 0 || mCaptureOrientation == 180) {
                        mCaptureOrientation = mCaptureOrientation == 0 ? 180 : 0;
                    }
                }
                if (isVideoWide) {
                    if (mCaptureOrientation == 90 || mCaptureOrientation == 270) {
                        mCaptureOrientation = mCaptureOrientation == 90 ? 270 : 90;
                    }
                }
            }
            configCaptureOrientation(builder, mCaptureOrientation);
            mModuleReference.getSettingProxy().applyPrefValueToCaptureRequestBuilder(
                    builder, CameraDevice.TEMPLATE_STILL_CAPTURE);
            mModuleRequester.configCaptureRequestViaFeatures(null, builder);
            configAeFpsRange(builder, true);
            CaptureRequest request = builder.build();
            mVideoCapturing = true;
            session.capture(request, new VideoCaptureCallback(), handler);
            // The analytics below run only after the capture was submitted.
            mModuleReference.getModuleOutput().onShutter(0);
            AnalyticsManager.getInstance().setHasTakePictureOnVideo(true);
            int ev = mModuleReference.getFeatureManager().getEvValue();
            CapturePhotoInfo info = new CapturePhotoInfo();
            info.setPhotoMode(getModeId());
            info.setExposure_adjust(ev == 0 ? 0 : 1);
            info.setExposure_new(ev);
            info.setTimer(0);
            info.setColor_mode(0);
            info.setFilter("-1");
            int ratio = info.convertRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
            info.setRatio(ratio);
            info.setCamera_id(getPhysicalCameraId(mPreviewResult));
            info.setZoom_ratio(Utils.floatValueConvert(getZoomRatio()));
            info.setImage_quality(-1);
            info.setFlash(CapturePhotoInfo.convertFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key")));
            info.setRetouching(-1);
            info.setHdr(-1);
            info.setNightmode(-1);
            NTCameraDataTracking.getInstance().trackingData("photo_info", info.toString());
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            mVideoCapturing = false;
            LogUtil.e(TAG, "set record capture request, e = ", e);
        }
    }

    /**
     * The codec surface joins the session only when the recorder prepared and the surface is still
     * valid; the snapshot reader is always added, sized from mSnapshotJpegSize.
     */
    protected void addSessionSurfaces(List<OutputConfiguration> outputConfigs) {
        if (mRecorderHasPrepared && null != mCodecSurface && mCodecSurface.isValid()) {
            outputConfigs.add(new OutputConfiguration(mCodecSurface));
        } else {
            LogUtil.w(TAG, "MediaRecorder prepare failed, it will not add surface to create session");
        }
        ImageReader videoSnapShotImageReader = mImageReaderManager.configVideoSnapShotImageReader(mSnapshotJpegSize);
        outputConfigs.add(new OutputConfiguration(videoSnapShotImageReader.getSurface()));
    }

    /**
     * Rebuilds the session outputs. The previous codec surface is released so initSurfaceRecorder
     * creates a new surface and recorder. A recorder whose profile frame size differs from the
     * current profile is rebuilt. The night flag and AE fps range are written into the builder.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewSurface,
                                                        Size previewSize, Size captureSize,
                                                        CaptureRequest.Builder builder) {
        List<OutputConfiguration> outputConfigs = super.configOutputStream(previewSurface,
                previewSize, captureSize, builder);
        mSnapshotJpegSize = captureSize;
        if (mCodecSurface != null) {
            mImageReaderManager.releaseCodecSurface();
            mCodecSurface = null;
        }
        // initSurfaceRecorder is called here for its side effect; its result only goes to the log.
        LogUtil.w(TAG, "configOutputStream, initSurfaceRecorder:" + initSurfaceRecorder());
        LogUtil.i(TAG, "LedDebug: videoMode : ledStatus: " + getPreferenceValueForKey("pref_camera_flashmode_key"));
        if (mModuleReference != null) {
            CamcorderProfile profile = mModuleReference.getVideoCamcorderProfile();
            if (profile != null) {
                if (mProfile != null) {
                    if ((mProfile.videoFrameWidth != profile.videoFrameWidth) ||
                            (mProfile.videoFrameHeight != profile.videoFrameHeight)) {
                        if (mMediaRecorder != null) {
                            mMediaRecorder.release();
                            mMediaRecorder = null;
                        }
                        LogUtil.i(TAG, "camera profile changed, re-create recorder");
                        createAndInitRecorder();
                    }
                } else {
                    LogUtil.w(TAG, "[getSessionSurfaces], profile is null");
                }
            } else {
                LogUtil.w(TAG, "[getSessionSurfaces], profile is null");
            }
        }
        addSessionSurfaces(outputConfigs);
        if (builder != null) {
            // The night flag goes through a platform-specific integer key or through the vendor
            // night key, whichever the product uses; a missing key is logged.
            if (ProductConfig.isSPRD) {
                SprdSettingKeys.getInstance().setCaptureRequestKeyInteger(builder, SprdSettingKeys.CONTROL_SPRD_3DNR_ENABLED, mSuperNightOn ? 1 : 0);
            } else {
                try {
                    builder.set(SettingCharacteristics.NT_NIGHT_VIDEO_ENABLE, (byte) (mSuperNightOn ? 0x1 : 0x0));
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG, "set NT_NIGHT_VIDEO_ENABLE: failed");
                }
            }
            configAeFpsRange(builder, false);
        }
        return outputConfigs;
    }

    /**
     * Installs a per-frame callback for night hints and auto-macro status and, for the front
     * camera, a draw listener for mask detection, then writes the current mask flag into the
     * builder.
     */
    @Override
    public void configPreview(CameraCaptureSession sessions, CaptureRequest.Builder builder, List<OutputConfiguration> surfaces, SurfaceTexture surfaceTexture) {
        super.configPreview(sessions, builder, surfaces, surfaceTexture);
        mVideoHdrOn = TextUtils.equals("on", getPreferenceValueForKey("pref_video_shdr_key"));
        mVideoSuperEisOn = TextUtils.equals("on", getPreferenceValueForKey("pref_video_super_eis_key"));
        if (null != mFpsRange) {
            mAeSkipFrames = mFpsRange.getUpper() / 10 + 1;
            LogUtil.i(TAG, "configPreview: mAeSkipFrames=" + mAeSkipFrames);
        }
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            // The counter belongs to each callback instance, so every configPreview starts
            // skipping again and the early AE frames never trigger a hint.
            private int nightDetectionSkipFrameCount = 0;
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                onFrameAvailable();
                mPreviewResult = result;
                int cameraId = mModuleRequester.getCameraId();
                if (nightDetectionSkipFrameCount < mAeSkipFrames) {
                    nightDetectionSkipFrameCount++;
                } else if (isOpened() && mOutputInterface != null) {
                    // Runs only when night video is off. The hint is evaluated only for eligible
                    // cameras with HDR off, no recording and no third-party caller; otherwise a
                    // hint that was shown is cleared once.
                    if ("off".equals(getPreferenceValueForKey("pref_video_night_key"))) { // night video (asd) on priority
                        if ((Utils.isFirstBackCamera(cameraId) ||
                                (Utils.isSatCamera(cameraId) && (ProductConfig.isSupportNightVideoUW || getZoomRatio() >= 1))
                                || (ProductConfig.isSupportNightVideoUW && Utils.isWideAngleCam(cameraId))
                                || (ProductConfig.isSupportNightVideoFront && Utils.isFrontCamera(cameraId))
                        ) && !mVideoHdrOn
                                && !mRecording && !mModuleReference.getSettingProxy().isThirdParty()) {
                            int detectedNtScene = SettingCharacteristics.getDetectedNtScene(result);
                            // Either detected scene value counts as night. The UI gets the night
                            // scene id, or -1 to hide the hint.
                            boolean asdIsNight = SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal() == detectedNtScene ||
                                    SettingCharacteristics.NightSceneMode.DARKVISION.ordinal() == detectedNtScene;
                            if (asdIsNight) {
                                mOutputInterface.postMessageToUi(10301, false, AsdHelper.AsdSceneType.NIGHT.getId(), 0);
                                mHasClearAsdResult = false;
                            } else {
                                mOutputInterface.postMessageToUi(10301, false, -1, 0);
                            }
                        } else if (!mHasClearAsdResult) {
                            mOutputInterface.postMessageToUi(10301, true, -1, 0);
                            mHasClearAsdResult = true;
                        }
                    }
                }

                boolean isCameraSat = Utils.isSatCamera(cameraId);
                boolean autoMacroOn = "on".equals(getPreferenceValueForKey("pref_video_auto_marco_key"));
                // With the SAT camera and auto macro on, the macro status is posted on every
                // frame, as 0 when the result lacks it.
                if (isCameraSat && autoMacroOn) {
                    try {
                        Integer value = result.get(SettingCharacteristics.NT_AUTO_MACRO_STATUS);
                        mOutputInterface.postMessageToUi(10443, false,
                                Objects.requireNonNullElse(value, 0), 0);
                    } catch (IllegalArgumentException e) {
                        LogUtil.e(TAG, "onCaptureCompleted: NT_AUTO_MACRO_STATUS not found");
                    }
                }
            }
        });

        // Front camera only: mask detection runs on the first drawn frame and then on every 16th.
        // A detected mask turns the flag on at once, but turning it off needs two detections
        // without a mask and none with one in between.
        if (isFrontCam()) {
            setPreviewDrawListener(new DrawFrameListener() {
                int maskCount = 0;
                int maskOffCount = 0;
                boolean isFirstFrameFaceDetect = true;
                float[] mTransform = new float[16];

                @Override
                public void afterDrawFrame(GLCanvas canvas, SurfaceTexture surface, ExtTexture previewFrame, BasicTexture timeBarTexture, int x, int y, int width, int height) {
                    if (!isOpened()) {
                        return;
                    }
                    // The first frame sets the flag directly, so the request reflects the real
                    // state quickly.
                    if (isFirstFrameFaceDetect) {
                        boolean b = isDetect(canvas, surface, previewFrame, mTransform);
                        mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) (b ? 1 : 0), true);
                        mMaskDetected = b;
                        isFirstFrameFaceDetect = false;
                    }
                    // Counts frames 1 to 15, detects on the 16th and then restarts.
                    if (maskCount < DETECTION_FREQUENCY * 3) {
                        maskCount += 1;
                    } else {
                        boolean curMaskDetected = isDetect(canvas, surface, previewFrame, mTransform);
                        if (mMaskDetected && !curMaskDetected) {
                            maskOffCount += 1;
                        } else if (curMaskDetected) {
                            maskOffCount = 0;
                        }

                        if (mMaskDetected != curMaskDetected && curMaskDetected) {
                            mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) (1), true);
                            mMaskDetected = true;
                            LogUtil.i(TAG, "onImageAvailable: NT_MASK_DETECTED_KEY true");
                        } else if (maskOffCount >= 2) {
                            mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) (0), true);
                            mMaskDetected = false;
                            maskOffCount = 0;
                            LogUtil.i(TAG, "onImageAvailable: NT_MASK_DETECTED_KEY false");
                        }
                        maskCount = 0;
                    }
                }
            });
        } else {
            // Other cameras get no draw listener and the mask flag is cleared, so the builder
            // below is set to 0.
            setPreviewDrawListener(null);
            mMaskDetected = false;
        }
        LogUtil.i(TAG, "configPreview: maskDetected=" + mMaskDetected);
        try {
            builder.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) (mMaskDetected ? 1 : 0));
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "configPreview: ", e);
        }
    }

    /**
     * Converts the preview texture to NV21 with the surface's transform and runs mask detection at
     * a rotation derived from the display orientation: 90 gives 180, 270 gives 0, 0 gives 270 and
     * 180 gives 90.
     */
    private boolean isDetect(GLCanvas canvas, SurfaceTexture surface, ExtTexture previewFrame, float[] mTransform) {
        surface.getTransformMatrix(mTransform);
        VideoFrame videoFrame = YuvConverter.getInstance().toNV21(canvas, mTransform, previewFrame, false, false, previewFrame.getWidth(), previewFrame.getHeight());
        int displayOrientation = getDisplayOrientation();
        int rotation = displayOrientation != 0 && displayOrientation != 180 ? Math.abs(270 - displayOrientation) : (displayOrientation + 270) % 360;
        return MaskDetectionUtil.detect(videoFrame.getDataY(), videoFrame.getDataU(), videoFrame.getDataV(), videoFrame.getWidth(), videoFrame.getHeight(), videoFrame.getStrideY(), videoFrame.getStrideU(), rotation);
    }

    /**
     * Creates, configures and prepares a recorder on the codec surface; setInputSurface must come
     * before prepare(). Any exception releases the recorder, clears mRecorderHasPrepared and
     * releases the codec surface, so the next initSurfaceRecorder builds both again.
     */
    private void createAndInitRecorder() {
        LogUtil.i(TAG, "createAndInitRecorder: ");
        try {
            mMediaRecorder = new MediaRecorder();
            configMediaRecorder(mMediaRecorder);
            mMediaRecorder.setInputSurface(mCodecSurface);
            long before = System.currentTimeMillis();
            mMediaRecorder.prepare();
            mRecorderHasPrepared = true;
            LogUtil.i(TAG, "createAndInitRecorder MediaRecorder.prepare time = " +
                    (System.currentTimeMillis() - before));
        } catch (Exception e) {
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            mRecorderHasPrepared = false;
            // should reset mCodecSurface
            if (mCodecSurface != null) {
                mCodecSurface = null;
                mImageReaderManager.releaseCodecSurface();
            }
            LogUtil.e(TAG, "createAndInitRecorder error, e = ", e);
        }
    }

    /**
     * Builds the review thumbnail from the temp file or descriptor, scaled to the preview width
     * (640 when that is 0) and mirrored for the front camera. It then deletes the temp file when a
     * caller output URI exists and closes the descriptor, keeping mVideoUri for the review.
     */
    private void showReview() {
        if (null != mReviewBitmap) {
            mReviewBitmap.recycle();
            mReviewBitmap = null;
        }
        // Retrive bitmap with video file name/fd instead of URI
        Bitmap outputBitmap = null;
        Size previewSize = mModuleReference.getSettingProxy().getPreviewSize();
        int previewWidth = previewSize.getWidth();
        if (0 == previewWidth) previewWidth = 640;

        if (null == mReviewBitmap) {
            if (null != mVideoFilePathTemp && mVideoFilePathTemp.length() > 0) {
                outputBitmap = Thumbnail.createVideoThumbnailBitmap(mVideoFilePathTemp, previewWidth, 0); // Don't rotate
            } else if (null != mVideoFD) {
                outputBitmap = Thumbnail.createVideoThumbnailBitmap(null, mVideoFD.getFileDescriptor(), previewWidth, 0); // Don't rotate
            }
        }

        if (null != outputBitmap) {
            mReviewBitmap = Util.rotateAndMirror(outputBitmap, 0, Utils.isFrontCamera(mModuleReference.getSettingProxy().getCameraId()));
            // rotateAndMirror may return a new bitmap; the source is recycled only in that case.
            if (outputBitmap != mReviewBitmap && !outputBitmap.isRecycled()) {
                outputBitmap.recycle();
            }
        }

        if (null != mVideoFilePathTemp && null != mModuleReference.getSettingProxy().getMediaStoreOutPut()) {
            new File(mVideoFilePathTemp).delete();
        }
        mVideoFilePathTemp = null;
        if (null != mVideoFD) {
            try {
                mVideoFD.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "showReview: ", e);
            } finally {
                mVideoFD = null;
            }
        }
    }

    /**
     * Copies the recording to the caller's output URI in 4096-byte chunks. Without such a URI the
     * video is saved to the media provider instead. Copy errors are logged and set mThirdPartySaveFailed.
     */
    private void saveThirdPartyData() {
        LogUtil.i(TAG, "saveThirdPartyData begin");
        mThirdPartySaveFailed = false;
        ContentResolver resolver = mModuleReference.getAppContext().getContentResolver();
        Uri saveUri = mModuleReference.getSettingProxy().getMediaStoreOutPut();
        if (saveUri == null) {
            saveVideoToMediaProvider();
            return;
        }
        // File route: both streams are closed by try-with-resources even when the copy fails. A
        // null output stream returns without marking a failure.
        if (mVideoFilePathTemp != null) {


            File tempFile = new File(mVideoFilePathTemp);
            try (OutputStream os = resolver.openOutputStream(saveUri);
                 InputStream is = new FileInputStream(tempFile)) {
                if (os == null) {
                    return;
                }
                byte[] buffer = new byte[4096];
                int bytesRead = -1;
                while ((bytesRead = is.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
                LogUtil.i(TAG, "saveThirdPartyData end");
            } catch (FileNotFoundException fileNotFoundException) {
                mThirdPartySaveFailed = true;
                LogUtil.e(TAG, "saveThirdPartyData fileNotFoundException", fileNotFoundException);
            } catch (Exception e) {
                mThirdPartySaveFailed = true;
                LogUtil.e(TAG, "saveThirdPartyData fileNotFoundException", e);
            }
            return;
        }
        // MediaStore route: copies from the temp URI. With neither a path nor a URI there is
        // nothing to copy, and no failure is flagged.
        if (mVideoUri == null) {
            return;
        }
        try (OutputStream os = resolver.openOutputStream(saveUri);
             InputStream is = resolver.openInputStream(mVideoUri)) {
            if (is == null || os == null) {
                return;
            }
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            LogUtil.i(TAG, "saveThirdPartyData end");
        } catch (FileNotFoundException fileNotFoundException) {
            mThirdPartySaveFailed = true;
            LogUtil.e(TAG, "saveThirdPartyData fileNotFoundException", fileNotFoundException);
        } catch (Exception e) {
            mThirdPartySaveFailed = true;
            LogUtil.e(TAG, "saveThirdPartyData fileNotFoundException", e);
        }

    }

    /**
     * Confirms a third-party capture with the caller's output URI, or with the storage's save URI
     * when the caller gave none.
     */
    @Override
    public void onThirdPartyConfirmClick() {
        Uri uri = mModuleReference.getSettingProxy().getMediaStoreOutPut();
        LogUtil.i(TAG, "handleThirdPartyConfirmClick, uri = " + (uri == null));
        if (uri == null) {
            uri = mModuleReference.getStorageProxy().getSaveUri();
        }
        LogUtil.i(TAG, "handleThirdPartyConfirmClick, uri = " + uri);
        doAttach(uri);
    }

    private void doAttach(Uri uri) {
        mModuleReference.getModuleOutput().confirmThirdLaunchFinish(true, uri, null);
    }

    /**
     * Allowed when the mode is open, no snapshot is pending and a recorder exists, and the state
     * is either idle or recording with no stop under way. The duration is computed only for the
     * log.
     */
    @Override
    public boolean isCaptureAccessible() {
        if (!mOpened || mVideoCapturing) {
            LogUtil.i(TAG, "sub mode can't shutter, opened = " + mOpened +
                    ",  video capturing = " + mVideoCapturing);
            return false;
        }

        // If media recorder is not valid to use, shouldn't start any recording behavior.
        if (mMediaRecorder == null) {
            LogUtil.i(TAG, "sub mode can't shutter, media recorder = " + mMediaRecorder);
            return false;
        }

        boolean idle = mRecordState == RECORD_IDLE;
        long duration = 0;
        if (mRecordingStartTime != 0) {
            duration = SystemClock.uptimeMillis() - mRecordingStartTime;
        }

        LogUtil.i(TAG, "is sub mode can shutter, record state = " + mRecordState + ", keep recording time = " + duration);
        return idle || (mRecording && !mStopping);
    }

    /**
     * Refuses a stop before 1200 ms of recorded time, excluding pauses, and tells the UI; with 800
     * ms recorded it returns false.
     */
    @Override
    public boolean isVideoShutterAccessible() {
        if (!isCaptureAccessible())
            return false;

        long recordingDuration = mRecordingDuration;
        if (mRecordingStartTime != 0)
            recordingDuration += SystemClock.uptimeMillis() - mRecordingStartTime;
        LogUtil.d(TAG," recordingDuration:"+recordingDuration);
        if(mRecording && recordingDuration < MIN_DURATION_LIMIT ) {
            mModuleReference.getModuleOutput().postMessageToUi(10505, null, 1, 0);
            return false;
        }
        return true;
    }

    /**
     * Zoom comes from the feature manager, not from capture results.
     */
    @Override
    protected float getZoomRatio() {
        return mModuleReference.getFeatureManager().getZoomRatio();
    }

    /**
     * Audio zoom follows the zoom ratio only while a recording with sound is running or paused.
     */
    @Override
    public void onZoomChanged(float ratio) {
        if (mRecordSound && (mRecordState != RECORD_IDLE && mRecordState != RECORD_TO_IDLE)) {
            AudioFocusManager.setAudioZoom(ratio,isFrontCam());
        }
    }

    /**
     * True in every state but IDLE, including pause and the transitional states.
     */
    @Override
    public boolean isCapturing() {
        return mRecordState != RECORD_IDLE;
    }

    @Override
    public boolean isIdle() {
        return mOpened && mRecordState == RECORD_IDLE;
    }

    protected String getTimeString(long millis) {
        return Util.millisecondToTimeString(millis, false);
    }

    /**
     * Runs on the module's handler thread and also serves as the audio focus listener.
     */
    class VideoHandler extends Handler implements AudioManager.OnAudioFocusChangeListener {
        static final int VIDEO_PAUSE = 3;
        static final int VIDEO_RESUME = 4;
        static final int VIDEO_SET_RECORD_REQUEST = 6;
        static final int VIDEO_START = 1;
        /**
         * Same value as MSG_RECORD_UPDATE_TIME, which is only sent to RecordTimerHandler, so the
         * two codes do not collide here.
         */
        static final int RESET_BRIGHTNESS = 5;
        static final int VIDEO_STOP = 2;
        /**
         * Set by MSG_RECORD_SAVE_END when the record request was installed; MSG_RECORD_START
         * records only if it is true.
         */
        private boolean videoRequest = false;

        public VideoHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECORD_START:
                    // The request swap failed or was refused, so the start is undone: the timer UI
                    // is stopped, mRecording is cleared and the video is marked saved.
                    if (!videoRequest) {
                        mRecordTimerHandler.sendEmptyMessage(MSG_RECORD_STOP);
                        mRecording = false;
                        mModuleReference.getStorageProxy().setVideoSaved(true);
                        return;
                    }
                    // Sound is recorded only when not muted and audio focus is granted. If focus
                    // is refused, the UI is told and the video records silently.
                    boolean recordSound = !isMute();
                    if (recordSound) {
                        recordSound = AudioFocusManager.getAudioFocus(
                                mModuleReference.getAppContext(), this, mVideoHandler);
                        if (recordSound) {
                            AudioFocusManager.setAudioZoom(getZoomRatio(),isFrontCam());
                        }
                        if (!recordSound) {
                            mModuleReference.getModuleOutput().postMessageToUi(
                                    103, null,
                                    0, 0);
                        }
                    }
                    // Set before the rebuild check because resetMediaRecorder acts only in IDLE or
                    // TO_PROGRESS.
                    mRecordState = RECORD_TO_PROGRESS;
                    boolean isMirror =
                            TextUtils.equals("on", getPreferenceValueForKey("pref_capture_mirror_key"));
                    LogUtil.i(TAG, "handleMessage: " + mRecorderOrientation +
                            ", capture=" + mModuleReference.getSettingProxy().getCaptureOrientation());
                    // Each condition means a value baked in by configMediaRecorder is stale:
                    // orientation hint, short-video duration, storage, location, encoder or mute
                    // settings, audio source, or front-camera mirroring. A short video always
                    // rebuilds so its 15200 ms limit is set.
                    if (mRecorderOrientation != mModuleReference.getSettingProxy().getCaptureOrientation()
                            || mIsShortVideo
                            || mSdcardMounted != mModuleReference.getStorageProxy().isSdcardMounted()
                            || mLocationChanged
                            || mNeedResetMediaRecorder
                            || recordSound != mRecordSound
                            || ((mFlip != isMirror) && Utils.isFrontCamera(mModuleRequester.getCameraId()))) {
                        mRecordSound = recordSound;
                        resetMediaRecorder();
                    }
                    // startMediaRecorder has already rebuilt the recorder on failure; this
                    // releases audio focus and returns to IDLE.
                    if (!startMediaRecorder()) {
                        if (mRecordSound) {
                            AudioFocusManager.releaseAudioFocus();
                            AudioFocusManager.setAudioZoom(1.0f,isFrontCam());
                        }
                        mRecordState = RECORD_IDLE;
                        mRecording = false;
                        mRecordTimerHandler.sendEmptyMessage(MSG_RECORD_STOP);
                        return;
                    } else {
                        mRecordState = RECORD_PROGRESS;
                        // A short video asks for a preview frame bitmap now; RecordTimerHandler
                        // shows the last frame bitmap as its review when capture ends.
                        if (mIsShortVideo) {
                            mModuleReference.getModuleOutput().requestPreviewFrameBitmap(false);
                        }
                    }
                    break;
                case MSG_RECORD_STOP: {
                    LogUtil.i(TAG, "stop video record, record state = " + mRecordState);
                    // IDLE means no recording started, for example after a stop within the 500 ms
                    // delay, so only the record request is reset. TO_IDLE means a stop is already
                    // saving.
                    if (mRecordState == RECORD_IDLE) {
                        resetRecordCaptureRequest();
                        mRecording = false;
                        mStopping = false;
                        mModuleReference.getStorageProxy().setVideoSaved(true);
                        return;
                    } else if (mRecordState == RECORD_TO_IDLE) {
                        mModuleReference.getStorageProxy().setVideoSaved(true);
                        return;
                    }
                    // A stop posted straight from onClose has not gone through stopVideoRecording,
                    // so its bookkeeping is done here when needed.
                    if (mRecording && !mStopping) {
                        mStopping = true;
                        mRecordTimerHandler.removeMessages(MSG_RECORD_UPDATE_TIME);
                        mVideoHandler.removeMessages(MSG_RECORD_SAVE_END);
                        mVideoHandler.removeMessages(MSG_RECORD_START);
                        mRecordTimerHandler.sendEmptyMessage(MSG_RECORD_STOP);
                    }

                    // Total recorded ms, earlier segments plus the running one: 4000 ms before a
                    // pause plus 1500 ms since the resume gives 5500.
                    long recordingDuration = mRecordingDuration;
                    if (mRecordingStartTime != 0)
                        recordingDuration += SystemClock.uptimeMillis() - mRecordingStartTime;

                    mRecordState = RECORD_TO_IDLE;
                    float videoLength = recordingDuration;
                    final VideoTrackInfo info = new VideoTrackInfo();
                    info.setVideo_mode(NTCameraDataTracking.convertVideoModeId(getModeId()));
                    int ev = mModuleReference.getFeatureManager().getEvValue();
                    info.setExposure_adjust(ev == 0 ? 0 : 1);
                    // Reported in seconds, so 5500 ms gives "5.5".
                    info.setVideo_length("" + videoLength / 1000);
                    // HDR, night and stabilization flags are reported only for mode id 5; other
                    // modes report 0. Mode id 7 reports time-lapse quality and interval instead of
                    // quality and fps.
                    if (getModeId() != 5) {
                        info.setNightmode(0);
                        info.setAction_mode(0);
                        info.setHdr(0);
                    } else {
                        boolean videoHdrOn = mVideoHdrOn;
                        boolean superNightOn = mSuperNightOn;
                        boolean videoStabOn = mVideoSuperEisOn;
                        info.setHdr(videoHdrOn ? 1 : 0);
                        info.setNightmode(superNightOn ? 1 : 0);
                        info.setAction_mode(videoStabOn ? 1 : 0);
                    }
                    int flash = CapturePhotoInfo.convertFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
                    info.setFlash(flash);
                    if (getModeId() == 7) {
                        String quailty = mModuleReference.getSettingProxy().getCameraPreference("pref_time_lapse_quality_key").getValue();
                        String speed = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_video_time_lapse_frame_interval_key");
                        info.setQuality(VideoTrackInfo.convertTimeLapseQualit(quailty));
                        info.setSpeed(speed);
                    } else {
                        String quality = mModuleReference.getSettingProxy().getCameraPreference("pref_video_quality_key").getValue();
                        String fps = getFps();
                        info.setQuality(VideoTrackInfo.convertVideoQuality(quality, fps));
                        info.setSpeed("-1");
                    }
                    NTCameraDataTracking.getInstance().trackingData("video_info", info.toString());
                    // Stops first, then drops the record request so preview keeps running; reset()
                    // returns the recorder to its initial state until it is configured again.
                    boolean stopResult = stopMediaRecorder();
                    resetRecordCaptureRequest();

                    if (mRecordSound) {
                        AudioFocusManager.releaseAudioFocus();
                        AudioFocusManager.setAudioZoom(1.0f,isFrontCam());
                    }
                    if (null != mMediaRecorder) {
                        mMediaRecorder.reset();
                    }
                    // On success, third-party mode copies to the caller's URI and shows a review,
                    // or cleans up if the copy failed; otherwise the video goes to the media
                    // provider. On failure the output is deleted.
                    if (stopResult) {
                        if (isThirdParty()) {
                            saveThirdPartyData();
                            if (mThirdPartySaveFailed) {
                                cleanTempFile();
                                mModuleReference.getStorageProxy().setVideoSaved(true);
                            } else {
                                showReview();
                                mModuleReference.getSettingProxy().getMediaStoreOutPut();
                                mModuleReference.getModuleOutput().reviewCapturedFrame(mVideoUri, mReviewBitmap);
                            }
                        } else {
                            LogUtil.w(TAG, "stopVideoRecording: saveVideoToMediaProvider=" +
                                    saveVideoToMediaProvider(mIsShortVideo));
                        }
                    } else {
                        cleanTempFile();
                        if (mSnapshotAfterStartRecord) {
                            mModuleReference.getStorageProxy().getLastThumbnail();
                        }
                        mModuleReference.getStorageProxy().setVideoSaved(true);
                    }
                    // The next recorder is prepared only while the mode is open and not paused;
                    // the shared state is reset after this step.
                    if (isOpened() && !mIsPause) {
                        rePrepareMediaRecorder(mIsShortVideo);
                    }
                    mIsShortVideo = false;
                    mRecordingStartTime = 0;
                    mRecordingDuration = 0;
                    mRecordState = RECORD_IDLE;
                    mRecording = false;
                    mStopping = false;
                }
                break;
                // Puts back the brightness read at touch time and leaves touch mode.
                case RESET_BRIGHTNESS:
                    int delayBrightness = msg.arg1;
                    VideoBrightnessReduceService.getInstance().setBrightnessValue(delayBrightness, mModuleReference.getActivity().getContentResolver());
                    isBrightnessTouchMode = false;
                    break;
                // Refuses to swap requests while already recording and clears videoRequest, so the
                // pending start aborts.
                case MSG_RECORD_SAVE_END: {
                    if (mRecordState == RECORD_PROGRESS || mRecordState == RECORD_TO_PROGRESS) {
                        LogUtil.w(TAG, "startVideoRecording: setRecordCaptureRequest, mRecordState = "
                                + mRecordState);
                        videoRequest = false;
                        return;
                    }
                    videoRequest = true;

                    if (!setRecordCaptureRequest()) {
                        LogUtil.w(TAG, "startVideoRecording: setRecordCaptureRequest failed");
                        videoRequest = false;
                        return;
                    }
                    videoRequest = true;
                }
                break;
            }
        }

        /**
         * Only logs; a loss of focus does not stop or mute the recording.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            LogUtil.i(TAG, "onAudioFocusChange: " + focusChange);
        }
    }

    /**
     * Starts recording. On a runtime exception the record request is reset, the recorder rebuilt
     * and false returned. The start time is set only after start() succeeds, and the first timer
     * tick follows 200 ms later.
     */
    private boolean startMediaRecorder() {
        LogUtil.i(TAG, "start media recorder");
        if (null == mMediaRecorder) {
            return false;
        }
        // Listeners are attached before start(), so limits and errors reached during recording
        // arrive at onInfo and onError.
        mMediaRecorder.setOnErrorListener(this);
        mMediaRecorder.setOnInfoListener(this);
        try {
            mMediaRecorder.start(); // Recording is now started
            mModuleReference.getFeatureManager().getLedController().sendTurnOnLightMessage(1, Color.RED);
        } catch (RuntimeException e) {
            LogUtil.i(TAG, "startMediaRecorder fail ", e);
            mModuleRequester.onVideoCaptureError();
            resetRecordCaptureRequest();
            rePrepareMediaRecorder(mIsShortVideo);
            return false;
        }
        // The first time tick is scheduled 200 ms after start.
        mRecordingStartTime = SystemClock.uptimeMillis();
        mRecordTimerHandler.sendEmptyMessageDelayed(MSG_RECORD_UPDATE_TIME, 200);
        return true;
    }

    /**
     * Pauses first and turns off the LED, ignoring failures, then stops and judges the result by
     * duration. Listeners are removed before stop(), so it raises no further stop requests. stop()
     * throws when no valid data was recorded, which gives false. Capture end is then posted to the
     * timer handler.
     */
    private boolean stopMediaRecorder() {
        if (null != mMediaRecorder) {
            try {
                mMediaRecorder.pause();
                mModuleReference.getFeatureManager().getLedController().sendTurnOffLightMessage(1);
            } catch (Exception e) {
                LogUtil.w(TAG, "stopMediaRecorder: ", e);
            }
        }
        playSound(2);

        if (mMediaRecorder == null) {
            mModuleReference.getStorageProxy().setVideoSaved(true);
            return false;
        }

        // A running segment of 1500 ms after 4000 ms of earlier segments totals 5500 ms.
        long recordingDuration = 0;
        if (mRecordingStartTime != 0)
            recordingDuration = SystemClock.uptimeMillis() - mRecordingStartTime;

        recordingDuration += mRecordingDuration;
        LogUtil.i(TAG, "stop media recorder, duration = " + recordingDuration);
        boolean result = false;
        mMediaRecorder.setOnErrorListener(null);
        mMediaRecorder.setOnInfoListener(null);
        try {
            mMediaRecorder.stop();
            result = checkRecordingResult(recordingDuration, mVideoFilePathTemp,mVideoFD);
        } catch (Exception e) {
            LogUtil.w(TAG, "stopMediaRecorder: ", e);
        }
        LogUtil.i(TAG, "MediaRecorder has stopped");
        mRecordTimerHandler.obtainMessage(MSG_RECORD_SAVE_END,
                result ? STOP_RECORDING_SUCCESS : STOP_RECORDING_FAILED, 0, 0).sendToTarget();
        return result;
    }

    /**
     * Keeps its own copy of the timing on the main looper, fed by start, pause and resume
     * messages, to show elapsed time every 500 ms and watch storage.
     */
    private class RecordTimerHandler extends Handler {
        public static final int TIME_UPDATE_MILLIS = 500;
        public static final int SPACE_UPDATE_MILLIS = 2000;
        private int mCheckSpaceCounter = 0;

        private long mStartTime;
        private long mDuration;

        private RecordTimerHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECORD_START: {
                    mStartTime = 0;
                    mDuration = 0;
                    mCheckSpaceCounter = 0;
                    // The maximum duration passed is 15200 ms for a short video and -1 otherwise.
                    mModuleRequester.onVideoCaptureStart(mIsShortVideo ? SHORT_VIDEO_MAX_DURATION : -1, getCaptureRate());
                }
                break;
                case MSG_RECORD_STOP: {
                    removeMessages(MSG_RECORD_START);
                    removeMessages(MSG_RECORD_UPDATE_TIME);
                    mModuleRequester.onVideoCaptureStop();
                }
                break;
                case MSG_RECORD_RESUME: {
                    mModuleReference.getModuleOutput().onVideoResumed();
                    // The object is the resume uptime set in resumeVideoRecording.
                    mStartTime = (long) msg.obj;
                    sendEmptyMessageDelayed(MSG_RECORD_UPDATE_TIME, 200);
                }
                break;
                case MSG_RECORD_PAUSE: {
                    removeMessages(MSG_RECORD_UPDATE_TIME);
                    // The object is the accumulated total, so the next tick adds only the time
                    // since the resume.
                    mDuration = (long) msg.obj;
                    mModuleReference.getModuleOutput().onVideoPaused();
                }
                break;
                case MSG_RECORD_UPDATE_TIME: {
                    long now = SystemClock.uptimeMillis();
                    // The first tick after a start sets the start time, so the display counts from
                    // that tick, which comes 200 ms after the recorder started.
                    if (mStartTime == 0)
                        mStartTime = now;
                    long duration = mDuration + (now - mStartTime);
                    if (mIsShortVideo && duration > SHORT_VIDEO_MAX_DURATION) {
                        duration = SHORT_VIDEO_MAX_DURATION;
                    }
                    String timeString = getTimeString(duration);
                    // Once elapsed time reaches 60000 ms, a known brightness above 220 is lowered
                    // to 220, but only while no reduction is in effect.
                    if ((duration / (60 * 1000f)) >= 1.0f &&
                            videoBrightnessConfig != null && videoBrightnessConfig.getCurrentBrightness() != 0.0f) {
                        if (videoBrightnessConfig.getCurrentBrightness() > firstTimeTargetBrightnessValue &&
                                !videoBrightnessConfig.isEffectStatus()) {
                            LogUtil.i(TAG, "effect 2 minute brightness reduce, from：" + videoBrightnessConfig.getCurrentBrightness() + ">>>>" + firstTimeTargetBrightnessValue);
                            VideoBrightnessReduceService.getInstance().setBrightnessValue(firstTimeTargetBrightnessValue, mModuleReference.getActivity().getContentResolver());
                            videoBrightnessConfig.setCurrentBrightness(firstTimeTargetBrightnessValue);
                            videoBrightnessConfig.setEffectStatus(true);
                        }
                    }
                    mModuleReference.getModuleOutput().onVideoTimeUpdated(timeString);
                    sendEmptyMessageDelayed(MSG_RECORD_UPDATE_TIME, TIME_UPDATE_MILLIS);
                    StorageManagerInterface storage = mModuleReference.getStorageProxy();
                    if (null != storage) {
                        mCheckSpaceCounter++;
                        // Free space is refreshed every 4 ticks (2000 ms at 500 ms per tick). The
                        // space-left check runs on every tick and stops recording when no space is
                        // left.
                        if (SPACE_UPDATE_MILLIS <= mCheckSpaceCounter * TIME_UPDATE_MILLIS) {
                            storage.updateAvailableSpaceAsync();
                            mCheckSpaceCounter = 0;
                        }
                        if (!storage.isAvailableSpaceLeftToRecord()) {
                            stopVideoRecording();
                        }
                    }
                }
                break;
                // Reports capture end; a short video then shows its last preview frame as the
                // review.
                case MSG_RECORD_SAVE_END:
                    mModuleRequester.onVideoCaptureEnd();
                    if (mIsShortVideo) {
                        mModuleReference.getModuleOutput().showVideoReview(mModuleReference
                                .getModuleOutput().getLastFrameBitmap());
                    }
                    break;
            }
        }
    }

    public boolean isSupportShortVideo() {
        return ProductConfig.isSupportShortVideo;
    }

    /**
     * Starts a short video when supported and when no recording or snapshot is active.
     * mIsShortVideo is set before the prepared check, so the flag stays set when preparation is
     * still pending.
     */
    @Override
    public void onVideoShutterButtonLongPressed() {
        LogUtil.i(TAG, "handleVideoShutterButtonLongPressed: ");
        if (!ProductConfig.isSupportShortVideo || !isSupportShortVideo() ||
                !isRecordingAccessible()) {
            return;
        }
        mIsShortVideo = true;
        if (!mRecorderHasPrepared) {
            mModuleReference.getSettingProxy().notifyPictureSizeChanged();
            return;
        }
        startVideoRecording();
        AnalyticsManager.getInstance().setCameraModeName("Short video");
    }

    /**
     * Releasing the button ends a short video only; a normal recording ignores it.
     */
    @Override
    public void onVideoShutterButtonLongPressCanceled() {
        LogUtil.i(TAG, "handleVideoShutterButtonLongPressCanceled: ");
        if (mIsShortVideo) {
            stopVideoRecording();
        }
    }

    /**
     * Posted so the capture is built on the module handler thread.
     */
    @Override
    public void onVideoSnapshotButtonClick() {
        mModuleReference.getHandler().post(() -> {
            LogUtil.i(TAG, "onVideoSnapshotButtonClick: ");
            takeVideoSnapshot();
        });
    }

    /**
     * acquireLatestImage drops older frames. The image is closed right after its JPEG is copied
     * out, and a snapshot sets mSnapshotAfterStartRecord.
     */
    private ImageReader.OnImageAvailableListener mOnImageAvailableListener
            = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            final Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            JpegData jpegData = SubModeUtil.getJpegData(image);
            image.close();
            if (jpegData != null) {
                mSnapshotAfterStartRecord = true;
                jpegData.setUltraHdrOrSnapShut(true);
                onJpegPictureCallback(jpegData, false);
            }
        }
    };

    /**
     * Reacts to setting changes. Some only mark the recorder for a rebuild at the next start and
     * others recreate the session. Some may switch the camera id through checkCameraIdRestriction,
     * and no session recreation is requested here when they do.
     */
    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        switch (key) {
            case "pref_video_night_key":
                // The value is normalized to "on" or "off" and written back; turning night off
                // clears the hint.
                mSuperNightOn = "on".equals(value);
                mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_video_night_key", mSuperNightOn ? "on" : "off");
                if (!mSuperNightOn) {
                    if (null != mOutputInterface) {
                        mOutputInterface.postMessageToUi(10301, true, -1, 0);
                    }
                }
                if (!checkCameraIdRestriction(key, value)) {
                    mModuleRequester.recreateSession();
                }
                break;
            case "pref_auto_macro_select_key":
                // Only for mode id 5 on the SAT camera; "on" becomes byte 1 and anything else 0.
                if (5 == mModeId && Utils.isSatCamera(mModuleRequester.getCameraId())) {
                    String autoMacroValue = "on".equals(value) ? "1" : "0";
                    mModuleRequester.set(SettingCharacteristics.NT_AUTO_MACRO_ENABLE,
                            (byte) Integer.parseInt(autoMacroValue), true);
                }
                break;
            case "pref_video_record_red_light_key": {
                LogUtil.i(TAG, "LedDebug: settingChanged: newValue" + value);
                if (value.equals("on")) {
                    mModuleReference.getFeatureManager().getLedController().sendOpenSessionMessage(1);
                } else {
                    mModuleReference.getFeatureManager().getLedController().sendCloseSessionMessage(1);
                }
                break;
            }
            case "pref_camera_flashmode_key": {
                LogUtil.i(TAG, "LedDebug: settingChanged: newValue" + value);
                if (!isFrontCam()) {
                    if (value.equals("led")) {
                        mModuleReference.getCameraDataTracking().trackingData("led_fill_light", 1);
                        mModuleReference.getFeatureManager().getLedController().sendOpenSessionMessage(3);
                        mModuleReference.getFeatureManager().getLedController().sendTurnOnAllLightMessage(3);
                    } else {
                        mModuleReference.getFeatureManager().getLedController().sendTurnOffAllLightMessage(3);
                        mModuleReference.getFeatureManager().getLedController().sendCloseSessionMessage(3);
                    }
                }
                break;
            }
            case "pref_video_shdr_key": {
                mVideoHdrOn = TextUtils.equals(value, "on");
                // HDR on resets the night setting and clears its hint. If the camera id was
                // switched while 4K ("8") is selected with HDR, fps is forced to 30.
                if (mVideoHdrOn) {
                    mModuleReference.getSettingProxy().getCameraPreference("pref_video_night_key").resetValue();
                    mOutputInterface.postMessageToUi(10301, true, -1, 0);
                    mHasClearAsdResult = true;
                }
                String qualityValue = mModuleReference.getSettingProxy().getCameraPreference("pref_video_quality_key").getValue();
                boolean uhd4k = false;
                if ("8".equals(qualityValue)) {
                    uhd4k = true;
                }
                if (checkCameraIdRestriction(key, value)) {
                    if (uhd4k && mVideoHdrOn) {
                        mModuleReference.getSettingProxy().getCameraPreference("pref_video_fps_key").setValue("30");
                    }
                } else {
                    mModuleRequester.recreateSession();
                }
                break;
            }
            case "pref_video_super_eis_key": {
                // Stabilization on resets the night setting. If no camera switch happened, quality
                // is checked and the session recreated.
                mVideoSuperEisOn = TextUtils.equals(value, "on");
                if (mVideoSuperEisOn) {
                    mModuleReference.getSettingProxy().getCameraPreference("pref_video_night_key").resetValue();
                    mOutputInterface.postMessageToUi(10301, true, -1, 0);
                    mHasClearAsdResult = true;
                }
                if (checkCameraIdRestriction(key, value)) {
                    break;
                }
                handleQualityAndFps(mModuleRequester.getCameraId());
                mModuleRequester.recreateSession();
                break;
            }
            case "pref_video_hdr_plus_key":
                mModuleRequester.recreateSession();
                break;
            case "pref_video_encoder_key":
            case "pref_video_time_lapse_frame_interval_key":
                // Applied at the next start through a recorder rebuild.
                mNeedResetMediaRecorder = true;
                break;
            case "pref_video_fps_key": {
                // On back cameras the 4K 60 fps pairing is checked first. On a SAT product that
                // cannot run 4K at 60 fps, a change with 4K selected skips session recreation.
                if (!isFrontCam())
                    checkUhd4k60fpsExclusive(key, value);
                boolean uhd4k = "8".equals(getPreferenceValueForKey("pref_video_quality_key"));
                if (ProductConfig.isSupportSAT && !ProductConfig.is4k60SupportSat && uhd4k) {
                    LogUtil.i(TAG, "4k 60fps does not support SAT, camera id will change, need skip this recreateSession");
                    break;
                }
                mModuleRequester.recreateSession();
                break;
            }
            case "pref_video_quality_key":
                checkUhd4k60fpsExclusive(key, value);
                break;
            case "pref_camera_videomute_key":
                mNeedResetMediaRecorder = true;
                break;
            case "pref_video_stabilization_key":
                mModuleRequester.recreateSession();
                break;
            case "pref_video_beauty_key":
                break;
            case "pref_camera_recordlocation_key":
                mLocationChanged = true;
                break;
            default:
                LogUtil.w(TAG, "onSharedPreferenceChanged, key = " + key);
                break;
        }
    }

    /**
     * Returns true only when it wrote a new camera id, and only for night, HDR and stabilization
     * keys on back cameras of SAT products. With any of the three on, a SAT camera switches to the
     * first back camera or, below zoom 1, to wide-angle (except for stabilization, or HDR without
     * wide-angle HDR support). With all three off it returns to the SAT camera, unless already
     * there or 4K at 60 fps is set.
     */
    private boolean checkCameraIdRestriction(String key, String value) {
        int cameraId = mModuleRequester.getCameraId();
        if (Utils.isFrontCamera(cameraId))
            return false;

        if (!ProductConfig.isSupportSAT)
            return false;

        if (!"pref_video_night_key".equals(key) &&
                !"pref_video_shdr_key".equals(key) && !"pref_video_super_eis_key".equals(key))
            return false;

        CameraPreference shdr = mModuleReference.getSettingProxy().getCameraPreference("pref_video_shdr_key");
        CameraPreference night = mModuleReference.getSettingProxy().getCameraPreference("pref_video_night_key");
        CameraPreference superEis = mModuleReference.getSettingProxy().getCameraPreference("pref_video_super_eis_key");

        boolean needSwitchToBackPrimary = "on".equals(shdr.getValue()) ||
                "on".equals(night.getValue()) ||
                "on".equals(superEis.getValue());
        if (needSwitchToBackPrimary) {
            if(!Utils.isSatCamera(cameraId))
                return false;
            mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_camera_id_key",
                    String.valueOf(getZoomRatio() < 1.0f && !"pref_video_super_eis_key".equals(key) && (ProductConfig.isSupportVideoSHDRUW || !"pref_video_shdr_key".equals(key)) ? Utils.getWideAngleCameraId() : Utils.getFirstBackCameraId()));
        } else {
            CameraPreference fps = mModuleReference.getSettingProxy().getCameraPreference("pref_video_fps_key");
            String fpsValue = fps.getValue();
            String depotFpsValue = fps.getDataDepotValue();
            CameraPreference quality = mModuleReference.getSettingProxy().getCameraPreference("pref_video_quality_key");
            // Either the current fps value or the depot value counts, so quality "8" with a depot
            // value of "60" blocks the return to SAT.
            boolean uhd4k60fps = "8".equals(quality.getValue())
                    && ("60".equals(fpsValue) || "60".equals(depotFpsValue));
            LogUtil.i(TAG, "checkCameraIdRestriction: fps=" + fps + ", quality" + quality);
            if (Utils.isSatCamera(cameraId) || uhd4k60fps)
                return false;
            mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_camera_id_key", String.valueOf(Utils.getSatCameraId()));
        }
        return true;
    }

    /**
     * Keeps 4K at 60 fps off the SAT camera, using the incoming value because the setting may not
     * hold it yet. Quality changing to "8" with fps "60" makes supportSat false, which moves a SAT
     * camera to wide-angle below zoom 1 and to the first back camera otherwise. A non-SAT camera
     * facing the same way returns to SAT when allowed and HDR, night and stabilization are off.
     */
    private void checkUhd4k60fpsExclusive(String key, String value) {
        boolean uhd4k = "8".equals(mModuleReference.getSettingProxy().getCameraPreference("pref_video_quality_key").getValue());
        int cameraId = mModuleRequester.getCameraId();
        boolean satCamera = Utils.isSatCamera(cameraId);
        // 4K 60fps cannot run on the SAT camera.
        boolean supportSat;
        if ("pref_video_quality_key".equals(key)) {
            supportSat = !"8".equals(value) || !"60".equals(getPreferenceValueForKey("pref_video_fps_key"));
        } else {
            supportSat = !"pref_video_fps_key".equals(key) || !"60".equals(value) || !uhd4k;
        }
        LogUtil.i(TAG, "checkUhd4k60fpsExclusive: sat=" + satCamera + ",fq supportSat=" + supportSat);
        if (satCamera) {
            if (!supportSat) {
                mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_camera_id_key",
                        String.valueOf(getZoomRatio() < 1.0f ? Utils.getWideAngleCameraId() : Utils.getFirstBackCameraId()));
            }
        } else if (ProductConfig.isSupportSAT && Utils.isCameraSameFacingWithSat(cameraId) && supportSat) {
            boolean shdrOn = "on".equals(getPreferenceValueForKey("pref_video_shdr_key"));
            boolean nightOn = "on".equals(getPreferenceValueForKey("pref_video_night_key"));
            boolean superEisOn = "on".equals(getPreferenceValueForKey("pref_video_super_eis_key"));
            if (!shdrOn && !nightOn && !superEisOn) {
                mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_camera_id_key", String.valueOf(Utils.getSatCameraId()));
            }
        }
    }

    /**
     * Rebuilds only in IDLE or TO_PROGRESS, and only when a profile exists. The flag clears even
     * when the rebuild fails, since createAndInitRecorder swallows its errors.
     */
    private void resetMediaRecorder() {
        LogUtil.i(TAG, "resetMediaRecorder: ");
        if (mRecordState == RECORD_IDLE || mRecordState == RECORD_TO_PROGRESS) {
            if (mModuleReference.getVideoCamcorderProfile() == null) {
                LogUtil.w(TAG, "onSharedPreferenceChanged, CamcorderProfile is null");
                return;
            }

            if (mMediaRecorder != null) {
                mMediaRecorder.release();
            }

            createAndInitRecorder();
            mNeedResetMediaRecorder = false;
        }
    }

    /**
     * Reads the face-detect setting; returns false without a module reference.
     */
    private boolean isFaceDetectionEnable() {
        if (mModuleReference != null) {
            return mModuleReference.getSettingProxy().isOnSettingOption("pref_face_detect_key");
        }
        LogUtil.i(TAG, "isFaceDetectionEnable mModuleReference==null return false ");
        return false;
    }

    /**
     * Sets the platform 3DNR key to 1 and shows a toast; closeVideo3DNR sets it to 0.
     */
    private void openVideo3DNR(CaptureRequest.Builder builder) {
        SprdSettingKeys.getInstance().setCaptureRequestKeyInteger(builder, SprdSettingKeys.CONTROL_SPRD_3DNR_ENABLED, 1);
        if (null != mOutputInterface)
            mOutputInterface.postMessageToUi(IModeOutputCmd.CMD_TOAST_OPEN_VIDEO_3DNR, null, 0, 0);
    }

    private void closeVideo3DNR(CaptureRequest.Builder builder) {
        SprdSettingKeys.getInstance().setCaptureRequestKeyInteger(builder, SprdSettingKeys.CONTROL_SPRD_3DNR_ENABLED, 0);
    }

    //submode init surface recorder
    private boolean initSurfaceRecorder() {
        LogUtil.i(TAG, "onCreate: ");
        // Gets a codec surface and rebuilds the recorder when either is missing. Returns false
        // when there is no profile or both already exist, and true even if prepare failed.
        CamcorderProfile camcorderProfile = mModuleReference.getVideoCamcorderProfile();
        if (camcorderProfile == null) {
            LogUtil.w(TAG, "initial MediaRecorder, CamcorderProfile: null");
            return false;
        }
        if (mCodecSurface == null || mMediaRecorder == null) {
            CameraPerformanceTestFile.BeginTrace("initialMediaRecorder");
            mCodecSurface = configCodecSurface();
            LogUtil.i(TAG, "initialMediaRecorder, mMediaRecorder = " + mMediaRecorder);
            if (mMediaRecorder != null) {
                LogUtil.i(TAG, "initialMediaRecorder, release old media recorder: " + mMediaRecorder);
                mMediaRecorder.release();
            }
            createAndInitRecorder();
            CameraPerformanceTestFile.endTrace("initialMediaRecorder");
        } else {
            LogUtil.w(TAG, "codec surface and media recorder has been initialized");
            return false;
        }
        return true;
    }

    /**
     * Hook so subclasses can supply a different codec surface.
     */
    protected Surface configCodecSurface() {
        return mImageReaderManager.getMediaCodecSurface();
    }

    /**
     * Only the duration decides, so 99 ms fails and 100 ms succeeds; the path and descriptor are
     * there for overriding modes.
     */
    protected boolean checkRecordingResult(long duration,final String videoTempPath,final ParcelFileDescriptor videoTempFd) {
        return duration < MIN_DURATION ? false : true;
    }

    /**
     * Releases the recorder, deletes any temp output and releases mask detection.
     */
    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "unInit");
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        cleanTempFile();
        MaskDetectionUtil.unInit();
    }

    /**
     * New requests for this mode use the record template.
     */
    @Override
    public int getCaptureTemplateType() {
        return CameraDevice.TEMPLATE_RECORD;
    }

    /**
     * Only a running recording is stopped; a paused one is left as it is.
     */
    @Override
    public void onCameraError() {
        if (mRecordState == RECORD_PROGRESS) {
            stopVideoRecording();
        }
    }

    /**
     * Description stored with a saved video; empty here.
     */
    protected String getDescription() {
        return "";
    }

    /**
     * Picks the session operation mode value. Third-party callers always get 36872. With none of
     * HDR, night and standard stabilization, 30 fps gets 36872 and other rates get 0. HDR or night
     * without stabilization gets 36872. Stabilization gets 61444 at 4K 60 fps on an 8G memory
     * config, and 61448 otherwise.
     */
    @Override
    public int getSessionType() {
        // Vendor session operation modes.
        if(isThirdParty()){
            return 36872;
        }
        boolean videoHdr = "on".equals(getPreferenceValueForKey("pref_video_shdr_key"));
        boolean videoStab = "standard".equals(getPreferenceValueForKey("pref_video_stabilization_key"));
        boolean videoNight = "on".equals(getPreferenceValueForKey("pref_video_night_key"));

        if (!videoHdr && !videoNight && !videoStab) {
            if ("30".equals(getPreferenceValueForKey("pref_video_fps_key"))) {
                return 36872;
            }
            return 0;
        }
        if (videoHdr && !videoStab || videoNight && !videoStab) {
            return 36872;
        }
        if (isUhd60FPS() && ((CameraActivity) mModuleReference.getActivity()).is8gMemoryConfig()) {
            return 61444;
        }
        return 61448;
    }

    /**
     * Updates the fill LED for the new facing and rechecks quality locks for the new camera.
     */
    @Override
    public void onCameraIdWillChange(int id) {
        super.onCameraIdWillChange(id);
        boolean front = isFrontCam();
        handleLedCameraIdChanged(front);
        handleQualityAndFps(id);
    }

    /**
     * Back cameras only. && binds tighter than ||, so quality is locked when HDR is on with the
     * wide-angle camera, or when stabilization or night is on with any back camera. 4K ("8") is
     * first lowered to 1080p ("6").
     */
    protected void handleQualityAndFps(int id) {
        if (!Utils.isBackCamera(id))
            return;

        IconListPreference qualityPref = (IconListPreference) getPreferenceForKey("pref_video_quality_key");
        CameraPreference shdrPref = getPreferenceForKey("pref_video_shdr_key");
        CameraPreference stabPref = getPreferenceForKey("pref_video_super_eis_key");
        CameraPreference nightPref = getPreferenceForKey("pref_video_night_key");
        if (qualityPref == null || shdrPref == null || stabPref == null || nightPref == null)
            return;

        if (Utils.isWideAngleCam(id) && "on".equals(shdrPref.getValue())
                || "on".equals(stabPref.getValue())
                || "on".equals(nightPref.getValue())) {
            if ("8".equals(qualityPref.getValue())) {
                qualityPref.setValue("6");
            }
            qualityPref.setClickable(false);
        } else {
            qualityPref.setClickable(true);
        }
    }

    /**
     * Closes the fill-light LED session for the front camera, or reopens and lights it for a back
     * camera in "led" flash mode.
     */
    private void handleLedCameraIdChanged(boolean front) {
        // Close session.
        if (front) {
            mModuleReference.getFeatureManager().getLedController()
                    .sendCloseSessionMessage(3);
        }
        // Open session.
        else {
            if ("led".equals(getPreferenceValueForKey("pref_camera_flashmode_key"))) {
                LogUtil.i(TAG, "LedController, cameraId back ,need open session");
                mModuleReference.getFeatureManager().getLedController()
                        .sendOpenSessionMessage(3);
                mModuleReference.getFeatureManager().getLedController()
                        .sendTurnOnAllLightMessage(3);
            }
        }
    }

    /**
     * Plain 30 fps with stabilization, HDR and night all "off" uses the characteristics range,
     * raising its lower bound to sAeFps30Lower only when that lies strictly inside: [15, 30] with
     * 24 becomes [24, 30]. Otherwise 30 fps uses the night or normal lower bound, 60 uses
     * sAeFps60Lower, and any other rate n gives [n-1, n], so 24 gives [23, 24].
     */
    protected void configAeFpsRange(CaptureRequest.Builder builder, boolean forPreview) {
        int fps = Integer.parseInt(getFps());
        LogUtil.i(TAG, "configAeFpsRange: origin=" + fps);
        Range<Integer> fpsRange;
        if (fps == 30 && "off".equals(getPreferenceValueForKey("pref_video_stabilization_key")) &&
                "off".equals(getPreferenceValueForKey("pref_video_shdr_key")) &&
                "off".equals(getPreferenceValueForKey("pref_video_night_key"))) {
            int cameraId = mModuleRequester.getCameraId();
            SettingCharacteristics settingCharacteristics = mModuleReference.getSettingProxy().getSettingCharacteristics();
            fpsRange = settingCharacteristics.getAeTargetFpsRange(mModeId, cameraId);
            int target30Lower =sAeFps30Lower;
            Integer fpsMax = fpsRange.getUpper();
            if (target30Lower > fpsRange.getLower() && target30Lower < fpsMax) {
                fpsRange = fpsRange.intersect(target30Lower, fpsMax);
            }
        }
        else {
            if(fps==30){
            if ("on".equals(getPreferenceValueForKey("pref_video_night_key"))){
            fpsRange = new Range<>(sNightAeFps30Lower, fps);}
            else {
                fpsRange = new Range<>(sAeFps30Lower, fps);}
            }
            else if(fps==60){
                fpsRange = new Range<>(sAeFps60Lower, fps);}
            else{
                fpsRange = new Range<>(fps-1, fps);}
        }
        LogUtil.i(TAG, "configAeFpsRange: final=" + fpsRange);
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
        mFpsRange = fpsRange;
    }

    /**
     * Like isCaptureAccessible, except that any running or paused recording blocks a new one.
     */
    public boolean isRecordingAccessible() {
        boolean enable = mOpened && !mVideoCapturing;
        if (!enable) {
            LogUtil.w(TAG, "sub mode can't video, opened = " + mOpened +
                    ",  video capturing = " + mVideoCapturing);
            return false;
        }
        if (null == mMediaRecorder) {
            LogUtil.w(TAG, "sub mode can't video, media recorder = " + mMediaRecorder);
            return false;
        }
        if (mRecordState == RECORD_PROGRESS || mRecordState == RECORD_TO_PROGRESS ||
                mRecordState == RECORD_PAUSE || mRecordState == RECORD_TO_PAUSE) {
            LogUtil.w(TAG, "sub mode can't video, video is working = ");
            return false;
        }
        return true;
    }

    /**
     * A target of -1 with a reduction in effect restores the original brightness; otherwise
     * brightness is only ever lowered to the target. Needs the videoBrightnessConfig created in
     * open().
     */
    @Override
    public void onTemperatureLevelUpdate(int level, int targetBrightness) {
        if (targetBrightness == -1 && videoBrightnessConfig.isEffectStatus()) {
            LogUtil.i(TAG, "onTemperatureLevelUpdate, cool down, change brightness :" +
                    videoBrightnessConfig.getCurrentBrightness() + ">>>>>>" + videoBrightnessConfig.getOriginalBrightness());
            VideoBrightnessReduceService.getInstance().setBrightnessValue(videoBrightnessConfig.getOriginalBrightness(),
                    mModuleReference.getActivity().getContentResolver());
            videoBrightnessConfig.setEffectStatus(false);
            videoBrightnessConfig.setCurrentBrightness(videoBrightnessConfig.getOriginalBrightness());
            return;
        }
        if (videoBrightnessConfig.getCurrentBrightness() > targetBrightness) {
            LogUtil.i(TAG, "onTemperatureLevelUpdate, change brightness from:" +
                    videoBrightnessConfig.getCurrentBrightness() + ">>>>>>" + targetBrightness);
            VideoBrightnessReduceService.getInstance().setBrightnessValue(targetBrightness,
                    mModuleReference.getActivity().getContentResolver());
            videoBrightnessConfig.setEffectStatus(true);
            videoBrightnessConfig.setCurrentBrightness(targetBrightness);
        } else {
            LogUtil.i(TAG, "onTemperatureLevelUpdate, "
                    + "do not need change, currentBright:" + videoBrightnessConfig.getCurrentBrightness()
                    + ", targetBrightness:" + targetBrightness);
        }
    }

    /**
     * Tracks user brightness changes so later comparisons use them.
     */
    @Override
    public void onScreenBrightnessChange(int brightnessValue) {
        LogUtil.i(TAG, "onScreenBrightnessChange :" + brightnessValue);
        videoBrightnessConfig.setCurrentBrightness(brightnessValue);
    }

    /**
     * Only logged; leaving on high temperature is not handled here.
     */
    @Override
    public void highTemperatureQuit() {
        LogUtil.i(TAG, "informHighTemperatureQuit received");
    }

    @Override
    public void notifyTemperatureLevelUpdate(int level, int brightness) {
        LogUtil.i(TAG, "notifyTemperatureLevelUpdate level : " + level + " status :" + brightness);
    }

    /**
     * Restores the original brightness value and control mode and marks no reduction in effect; a
     * missing setting or a denied permission is only printed.
     */
    private void resetSystemBrightnessSettings() {
        try {
            if (videoBrightnessConfig != null) {
                LogUtil.i(TAG, "resetSystemBrightness, change:" + videoBrightnessConfig.getCurrentBrightness() +
                        ">>>>>>" + videoBrightnessConfig.getOriginalBrightness());
                VideoBrightnessReduceService.getInstance().setBrightnessValue(
                        videoBrightnessConfig.getOriginalBrightness(),
                        mModuleReference.getActivity().getContentResolver());
                VideoBrightnessReduceService.getInstance().setBrightnessMode(
                        mModuleReference.getActivity().getContentResolver(),
                        videoBrightnessConfig.getOriginalBrightnessControlMode());
                videoBrightnessConfig.setCurrentBrightness(videoBrightnessConfig.getOriginalBrightness());
                videoBrightnessConfig.setEffectStatus(false);
            } else {
                LogUtil.w(TAG, "resetSystemBrightness failed");
                return;
            }
        } catch (Settings.SettingNotFoundException | SecurityException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Stores the current brightness and control mode as the originals; if reading fails, the
     * config is not replaced.
     */
    private void initVideoBrightnessConfig() {
        try {
            int brightnessMode = VideoBrightnessReduceService.getInstance().getBrightnessMode(
                    mModuleReference.getActivity().getContentResolver());
            int brightnessValue = Settings.System.getInt(mModuleReference.getActivity()
                            .getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            videoBrightnessConfig = new VideoBrightnessConfig();
            videoBrightnessConfig.setOriginalBrightness(brightnessValue);
            videoBrightnessConfig.setOriginalBrightnessControlMode(brightnessMode);
            videoBrightnessConfig.setCurrentBrightness(brightnessValue);
            LogUtil.i(TAG, "init videoBrightConfig, video brightness:" + videoBrightnessConfig.toString());
        } catch (Settings.SettingNotFoundException | IllegalArgumentException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Type 2 is a touch. A repeated touch pushes the pending reset back; otherwise a reduced
     * brightness is lifted to the original and a reset is scheduled. With an original of 255
     * reduced to 220, a touch shows 255 and 220 returns after the delay (10000 ms by default).
     * Type 10501 toggles SAT zoom, with 1 meaning on.
     */
    @Override
    public void handleUiMessage(int type, int supMsgType, Object extra) {
        if (type == 2) {
            LogUtil.d(TAG, "CameraPower：receive ui touch event");
            try {
                if (isBrightnessTouchMode && mVideoHandler.hasMessages(VideoHandler.RESET_BRIGHTNESS)) {
                    mVideoHandler.removeMessages(VideoHandler.RESET_BRIGHTNESS);
                    Message message = Message.obtain();
                    message.what = VideoHandler.RESET_BRIGHTNESS;
                    message.arg1 = brightnessBeforeRestAction;
                    mVideoHandler.sendMessageDelayed(message, brightnessResetDelayTime);
                } else{
                    brightnessBeforeRestAction = Settings.System.getInt(mModuleReference.getActivity()
                                    .getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS);
                    if (videoBrightnessConfig != null &&
                            brightnessBeforeRestAction != videoBrightnessConfig.getOriginalBrightness() &&
                            videoBrightnessConfig.isEffectStatus()) {
                        isBrightnessTouchMode = true;
                        LogUtil.i(TAG, "change touch brightness from " + brightnessBeforeRestAction + ">>>>>>" + videoBrightnessConfig.getOriginalBrightness());
                        VideoBrightnessReduceService.getInstance().setBrightnessValue(videoBrightnessConfig.getOriginalBrightness(),
                                mModuleReference.getActivity().getContentResolver());
                        Message message = Message.obtain();
                        message.what = VideoHandler.RESET_BRIGHTNESS;
                        message.arg1 = brightnessBeforeRestAction;
                        mVideoHandler.sendMessageDelayed(message, brightnessResetDelayTime);
                    } else {
                        LogUtil.i(TAG, "do not need to change touch brightness");
                    }
                }
            } catch (Settings.SettingNotFoundException | IllegalArgumentException exception) {
                exception.printStackTrace();
            }
        } else if (type == 10501) {
            mModuleRequester.set(SettingCharacteristics.NT_SAT_ZOOM_ENABLE, (byte) (supMsgType == 1 ? 1 : 0), true);
        }
    }
    /**
     * True only for quality "8" at 60 fps.
     */
    private boolean isUhd60FPS(){
        boolean flag = false;
        if(mModuleReference != null) {
            boolean uhd4k = "8".equals(mModuleReference.getSettingProxy().getCameraPreference("pref_video_quality_key").getValue());
            boolean fps60 = "60".equals(getPreferenceValueForKey("pref_video_fps_key"));
            flag = uhd4k && fps60;
        }
        return flag;
    }

    /**
     * A logical camera with more than one physical id uses the result's recommended master id;
     * otherwise the logical id is returned.
     */
    public int getPhysicalCameraId(TotalCaptureResult result) {
        int cameraid = mModuleRequester.getCameraId();
        String[] physicalIdArray =  SettingCharacteristics.getPhysicIds(mModuleReference.getSettingProxy().getCameraCharacteristics(), mModuleReference.getSettingProxy().getCameraId());
        boolean isMultiCameraId = physicalIdArray != null && physicalIdArray.length > 1;
        return isMultiCameraId ?SettingCharacteristics.getRecommendMasterCameraId(result) : cameraid;
    }

    /**
     * Both outcomes clear mVideoCapturing, so shutter and recording are accepted again.
     */
    private class VideoCaptureCallback extends CameraCaptureSession.CaptureCallback {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request, TotalCaptureResult result) {
            mVideoCapturing = false;
            LogUtil.i(TAG, "onCaptureCompleted");
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session,
                                    CaptureRequest request, CaptureFailure failure) {
            mVideoCapturing = false;
            LogUtil.i(TAG, "onCaptureFailed");
        }
    }
}
