/*
 * Runs the video recording sub-mode on camera2 with a surface-input MediaRecorder. The recorder is
 * bound to a codec surface that is added to the capture session, and the repeating request
 * switches to a record request while a clip runs. A shutter press goes through
 * startVideoRecording, then VideoHandler (apply the record request, then start the recorder 200 ms
 * later), then stopVideoRecording, then VIDEO_STOP, which stops the recorder, saves or discards
 * the file and prepares a new recorder. RecordTimerHandler on the main looper drives the on-screen
 * timer, storage checks and the requester's start, stop and end callbacks. mRecordState,
 * mRecording and mStopping are read and written from the main thread, the module handler and the
 * video handler. Preference changes, preview results and thermal callbacks adjust camera id, AE
 * fps range, night detection, mask detection and window brightness.
 */
package com.taltato.camera.mode;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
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
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import com.taltato.algolib.maskdetection.MaskDetectionUtil;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.boost.CpuScheduler;
import com.taltato.camera.thermal.AdvancedThermalControl;
import com.taltato.camera.thermal.ThermalControl;
import com.taltato.camera.thermal.VideoBrightnessConfig;
import com.taltato.camera.thermal.VideoBrightnessReduceService;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.module.submode.CameraBaseMode;
import com.taltato.cameracore.context.module.submode.IVideoMode;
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
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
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
import java.util.Locale;
import java.util.Objects;

/**
 * Registered as the MediaRecorder error and info listener just before each start and unregistered
 * before each stop; registered as a thermal level and temperature listener in onOpen and removed
 * in onClose.
 */
public class CameraVideoMode extends CameraBaseMode implements IVideoMode,
        MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener,
        AdvancedThermalControl.ThermalListener, ThermalControl.ThermalListener {

    /**
     * Minimum recording time, 1200 ms. Below it isVideoShutterAccessible refuses a stop, and
     * VIDEO_STOP skips NT_STOP_RECORDING and the 10505 message.
     */
    public static final int MIN_DURATION_LIMIT = 1200;
    /**
     * Cap for long-press clips, 15200 ms. It is set as the recorder's max duration, clamps the
     * displayed time and is passed to onVideoCaptureStart.
     */
    public static final int SHORT_VIDEO_MAX_DURATION = 15200;
    public static final int DETECTION_FREQUENCY = 5;

    private static final String TAG = "CameraVideoMode";
    /**
     * Base threshold for checkRecordingResult: a clip shorter than 100 ms counts as failed and its
     * file is cleaned up.
     */
    private static final long MIN_DURATION = 100;

    /**
     * Codes for RecordTimerHandler. Values 1, 2 and 6 equal VideoHandler.VIDEO_START, VIDEO_STOP
     * and VIDEO_SET_RECORD_REQUEST, so sending these constants to mVideoHandler runs those
     * branches.
     */
    private static final int MSG_RECORD_START = 1;
    private static final int MSG_RECORD_STOP = 2;
    private static final int MSG_RECORD_RESUME = 3;
    private static final int MSG_RECORD_PAUSE = 4;
    private static final int MSG_RECORD_UPDATE_TIME = 5;
    private static final int MSG_RECORD_SAVE_END = 6;

    // the recording result is valid
    private static final int STOP_RECORDING_SUCCESS = 0;
    // the recording failed
    private static final int STOP_RECORDING_FAILED = 1;
    /**
     * 2^32 bytes (4 GiB), the largest file size allowed while an SD card is mounted;
     * configMediaRecorder takes the minimum of this and the space-based limit.
     */
    private static final long MAX_VIDEO_FILE_SIZE_ON_SD = 4294967296l;
    /**
     * 1000 * 10 * 60 * 60 = 36,000,000 ms, that is 10 hours, used as the recorder's max duration
     * when settings report 0.
     */
    private static final int MAX_VIDEO_DURATION = 1000 * 10 * 60 * 60;

    protected static final long MIN_METADATA_DURATION = 60;

    /**
     * Values of mRecordState. Start goes IDLE, TO_PROGRESS, PROGRESS; pause and resume move
     * between PROGRESS, TO_PAUSE and PAUSE; stop goes TO_IDLE, then IDLE once the file is handled.
     */
    private static final int RECORD_IDLE = 0;
    private static final int RECORD_TO_IDLE = 1;
    private static final int RECORD_PROGRESS = 2;
    private static final int RECORD_TO_PROGRESS = 3;
    private static final int RECORD_PAUSE = 4;
    private static final int RECORD_TO_PAUSE = 5;
    private static final int RECORD_STARTED = 6;

    public static int USE_CASE = 529;

    private static final int firstTimeTargetBrightnessValue = 220;

    /**
     * Delay in ms, read from a system property with 10000 as default, before RESET_BRIGHTNESS
     * restores the brightness saved at a touch.
     */
    public static int brightnessResetDelayTime = SystemProperties.getInt(
            "com.taltato.camera.power.brightnessdelay", 10000);

    /**
     * Replaced by createAndInitRecorder on every rebuild and null after a failed prepare;
     * isCaptureAccessible and isRecordingAccessible refuse to start while it is null.
     */
    private MediaRecorder mMediaRecorder;
    /**
     * Input surface for the recorder, taken from mImageReaderManager. It is a target of the record
     * and snapshot requests and is added to the session only while the recorder is prepared and
     * the surface is valid.
     */
    protected Surface mCodecSurface;
    /**
     * Volatile because it is read on the main thread (shutter gates), the module handler (pause
     * and resume) and the video handler (start and stop).
     */
    private volatile int mRecordState = RECORD_IDLE;
    private ImageReader.OnImageAvailableListener mOnImageAvailableListener;

    // AE FPS range lower bounds
    public static int sAeFps30Lower = ProductConfig.sVideo30FPSLowerLimit;
    public static int sAeFps4k30Lower = ProductConfig.sVideo4K30FPSLowerLimit;
    public static int sNightAeFps30Lower = ProductConfig.sVideoNight30FPSLowerLimit;
    public static int sAeFps60Lower = ProductConfig.sVideo60FPSLowerLimit;

    /**
     * Static handle from CpuScheduler.executeSched in onOpen, released in onClose.
     */
    public static int mPerfLockHandler = -1;

    /**
     * Profile read by the last configMediaRecorder. Later code reads its file format, frame rate
     * and frame size, so it must be set before recording or a snapshot finishes.
     */
    protected CamcorderProfile mProfile;
    /**
     * Latest preview result, replaced on every completed preview frame; takeVideoSnapshot uses it
     * to find the physical camera id for analytics.
     */
    protected TotalCaptureResult mPreviewResult;

    /**
     * Mount state at the time the recorder was configured; VIDEO_START compares it with the
     * current state and rebuilds the recorder when they differ.
     */
    private boolean mSdcardMounted;
    /**
     * True from startVideoRecording until VIDEO_STOP finishes, or until VIDEO_START rolls back a
     * failed start; it becomes true before the recorder actually starts.
     */
    private boolean mRecording;
    /**
     * Exactly one output backs a recorder: this temp path when MediaStore is not supported,
     * otherwise mVideoFD with mVideoUri.
     */
    private String mVideoFilePathTemp;
    private ParcelFileDescriptor mVideoFD;
    protected boolean mRecordSound = true;
    private boolean mLocationChanged = false;
    private Uri mVideoUri;
    /**
     * Uptime in ms when the current running segment began; 0 while idle or paused, so elapsed-time
     * sums only add mRecordingDuration then.
     */
    private long mRecordingStartTime;
    /**
     * Milliseconds of finished segments, added to on each pause and reset to 0 after a stop.
     */
    private long mRecordingDuration;
    private Handler mRecordTimerHandler;
    private IModuleCallback mOutputInterface;
    private Bitmap mReviewBitmap;
    private Method mSetParameterMethod;
    /**
     * Set once a stop is under way, so a second stop request, whether from the shutter, onInfo or
     * the timer, returns early until VIDEO_STOP clears it.
     */
    private boolean mStopping;
    /**
     * Volatile since long-press handlers, the timer on the main looper and the video handler all
     * read it; it is cleared at the end of VIDEO_STOP.
     */
    private volatile boolean mIsShortVideo = false;
    private boolean mSnapshotAfterStartRecord;
    /**
     * True only after prepare succeeds in createAndInitRecorder; the shutter paths refuse to start
     * while it is false.
     */
    private volatile boolean mRecorderHasPrepared = false;
    /**
     * Bound to the module's handler thread looper, so VIDEO_SET_RECORD_REQUEST, VIDEO_START and
     * VIDEO_STOP run one after another in send order.
     */
    private final Handler mVideoHandler;
    /**
     * Set by encoder, mute or time-lapse interval changes; VIDEO_START then rebuilds the recorder,
     * and resetMediaRecorder clears it.
     */
    private boolean mNeedResetMediaRecorder;

    /**
     * Orientation hint given to the current recorder; VIDEO_START rebuilds the recorder when the
     * capture orientation has changed since.
     */
    private int mRecorderOrientation;
    /**
     * True while a video snapshot capture is in flight; the shutter and recording gates refuse
     * while it is set.
     */
    private boolean mVideoCapturing;
    private boolean mThirdPartySaveFailed;
    private Size mSnapshotJpegSize;
    /**
     * Number of preview frames to skip before night detection starts, derived from the AE fps
     * range in configPreview.
     */
    private int mAeSkipFrames;

    // temperature level from which the preview fps is lowered while recording
    private static final int LOWER_PREVIEW_FPS_TEMPERATURE_LEVEL = 10;
    /**
     * Wanted and last applied lower-preview-fps state; only a change between them is sent to the
     * HAL.
     */
    private boolean mCurNeedLowerPreviewFps = false;
    private boolean mLastNeedLowerPreviewFps = false;

    /**
     * Keeps the clearing 10301 message from being posted on every frame: it is posted only when a
     * non-clear result was shown last.
     */
    private boolean mHasClearAsdResult = true;
    /**
     * Window brightness saved when a touch raised the brightness; RESET_BRIGHTNESS restores it
     * after the delay.
     */
    private float brightnessBeforeRestAction;
    private VideoBrightnessConfig videoBrightnessConfig;
    /**
     * Set only by the night-video preference change; read by the session night key, recording
     * analytics and tracking.
     */
    private boolean mSuperNightOn = false;

    private boolean mVideoSuperEisOn;
    private boolean mVideoHdrOn;
    private Range<Integer> mFpsRange;
    private boolean mMaskDetectionOn;
    private boolean mMaskDetected;
    /**
     * Capture orientation when recording began; takeVideoSnapshot compares it with the current
     * orientation for mirrored front-camera photos.
     */
    private int mVideoBeginOrientation;
    /**
     * Flip value chosen in setRecordCaptureRequest (1 for 90 or 270 degrees, otherwise 2) and
     * reused by takeVideoSnapshot so snapshot and video match.
     */
    private int mVideoFlipValue;
    private boolean mFlip;

    /**handle touch enter or touch out*/
    private volatile boolean isBrightnessTouchMode = false;

    private static final Range<Long> TEMPERATURE_RANGE = new Range<>(42000l, 44000l);

    public CameraVideoMode(int modeId, IModuleReference moduleReference,
                           IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);

        HandlerThread thread = moduleReference.getHandlerThread();
        // VideoHandler runs on the module's handler thread, not the main looper used by
        // RecordTimerHandler.
        mVideoHandler = new VideoHandler(thread.getLooper());
        // The reflective setParameter lookup is done once here; setParameter reuses the cached
        // Method for each recorder.
        initSetParameterMethodInvoke();

        mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {

                // acquireLatestImage drops older queued images and returns null when none is
                // ready.
                Image image = reader.acquireLatestImage();
                if (image == null)
                    return;

                // The JPEG bytes are copied out before the image is closed, which hands the buffer
                // back to the reader for the next snapshot.
                final JpegData data = SubModeUtil.getJpegData(image);
                image.close();
                if (data != null) {
                    // Marks that a photo was saved during this clip; a failed stop then refreshes
                    // the last thumbnail so the gallery entry stays current.
                    mSnapshotAfterStartRecord = true;
                    data.setUltraHdrOrSnapShut(true);
                    Log.i(TAG, "onImageAvailable: ++++++++++++++++++++");
                    onJpegPictureCallback(data, false);
                }
            }
        };
    }

    /**
     * Runs once preview frames flow. It sets the camera power scene, opens the red light and
     * fill-light sessions as preferences ask, starts or stops mask detection and caches the HDR,
     * super EIS and mirror flags.
     */
    @Override
    public void onFirstPreviewFrameArrived() {
        LogUtil.i(TAG, "onFirstFrameArrived");
        super.onFirstPreviewFrameArrived();
        // The camera_scene value moves through 3 here and after a stop, 1 at recording start and 0
        // on close.
        SettingUtils.setCameraPowerScene(
                mModuleReference.getAppContext().getContentResolver(),
                "camera_scene", 3);
        if ("on".equals(getPreferenceValueForKey("pref_video_record_red_light_key"))) {
            operateRedLedLight(1);
        }

        if (!isFrontCam()) {
            String flashmode = getPreferenceValueForKey("pref_camera_flashmode_key");
            if ("led".equals(flashmode)) {
                LogUtil.i(TAG, "LedDebug: open LED");
                mModuleReference.getCameraDataTracking().trackingData("led_fill_light", 1);
                mModuleReference.getFeatureManager().getLedController().sendOpenSessionMessage(3);
                mModuleReference.getFeatureManager().getLedController().sendTurnOnAllLightMessage(3);
            }

            checkQualityFpsError();
        }
        // Mask detection needs a front camera, the preference on and product support; in every
        // other case the detector is uninitialized.
        mMaskDetectionOn = isFrontCam()
                && "on".equals(getPreferenceValueForKey("pref_camera_mask_detection"))
                && ProductConfig.isSupportMaskDetection;
        if (mMaskDetectionOn) {
            MaskDetectionUtil.init(true);
        } else {
            MaskDetectionUtil.unInit();
        }
        mVideoHdrOn = TextUtils.equals("on",
                getPreferenceValueForKey("pref_video_shdr_key"));
        mVideoSuperEisOn = TextUtils.equals("on",
                getPreferenceValueForKey("pref_video_super_eis_key"));
        mFlip = TextUtils.equals("on",
                getPreferenceValueForKey("pref_capture_mirror_key"));
    }

    /**
     * Only logs: it reports quality "8" (the 4K setting in startVideoRecording's mapping) combined
     * with 60 fps.
     */
    private void checkQualityFpsError() {
        CameraPreference videoQualityPref = mModuleReference.getSettingProxy().getCameraPreference("pref_video_quality_key");
        CameraPreference videoFpsPref = mModuleReference.getSettingProxy().getCameraPreference("pref_video_fps_key");
        if(TextUtils.equals(videoQualityPref.getValue(),"8")
                && TextUtils.equals(videoFpsPref.getValue(), "60")){
            LogUtil.e(TAG, "checkQualityFpsError: current Quality=4k, current FPS=60 is error");
        }
    }

    /**
     * A recorder error stops the recording through the normal path and marks the video as saved so
     * storage does not wait for a file.
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        LogUtil.e(TAG, "onError what = " + what + ", extra = " + extra);
        stopVideoRecording();
        mModuleReference.getStorageProxy().setVideoSaved(true);
        mModuleReference.getStorageProxy().setVideoSaved(true);
    }

    /**
     * Limit events stop the clip only while it is in PROGRESS or PAUSE; a stop already running
     * (TO_IDLE) is left alone. The file-size case also tells the UI.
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
     * Looks up MediaRecorder.setParameter(String) by reflection; when it is absent
     * mSetParameterMethod stays null and setParameter only logs.
     */
    private void initSetParameterMethodInvoke() {
        Class[] parameterTypes = new Class[1];
        parameterTypes[0] = String.class;
        try {
            Class mediaRecorderClass = Class.forName("android.media.MediaRecorder");
            mSetParameterMethod = mediaRecorderClass.getDeclaredMethod(
                    "setParameter", parameterTypes);
            mSetParameterMethod.setAccessible(true);
        } catch (final NoSuchMethodException e) {
            LogUtil.e(TAG, "NoSuchMethodException: setParameter");
        } catch (final ClassNotFoundException e) {
            LogUtil.e(TAG, "ClassNotFoundException: android.media.MediaRecorder");
        }
    }

    @Override
    public void onOpen(Bundle bundle) {
        super.onOpen(bundle);
        // The lock handle is released in onClose with CpuScheduler.perfLockRelease.
        mPerfLockHandler = CpuScheduler.executeSched(
                "THERMAL_CONFIG_FOR_60FPS", 0);
        // The timer handler is created here, so the start, stop and pause paths depend on onOpen
        // having run first.
        mRecordTimerHandler = new RecordTimerHandler();
        mOutputInterface = mModuleReference.getModuleOutput();
        mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_video_quality_key");
        ((CameraActivity) mModuleReference.getActivity()).addThermalLevelListener(this);
        ((CameraActivity) mModuleReference.getActivity()).addThermalTemperatureListener(this);
    }

    @Override
    public void onPause() {
        LogUtil.i(TAG, "onPause");
        super.onPause();
        stopVideoRecording();
    }

    /**
     * videoBrightnessConfig is created before super.open. handleUiMessage,
     * onTemperatureLevelUpdate and onScreenBrightnessChange use it without a null check.
     */
    @Override
    public void open(Bundle bundle) {
        LogUtil.i(TAG, "onOpen");
        initVideoBrightnessConfig();
        super.open(bundle);
    }

    /**
     * Tears down the mode: it releases the perf lock, stops any recording, detaches preview
     * callbacks, resets the power scene and brightness and removes the thermal listeners before
     * super.onClose.
     */
    @Override
    public void onClose(Bundle bundle) {
        LogUtil.i(TAG, "onClose");
        CpuScheduler.perfLockRelease(mPerfLockHandler);
        // Posts the same 10301 form (clear flag true, scene -1) that the preview callback uses to
        // clear its result.
        mOutputInterface.postMessageToUi(10301, true, -1, 0);
        // These constants go to mVideoHandler, so removing 6 drops a pending
        // VIDEO_SET_RECORD_REQUEST, removing 1 drops a pending VIDEO_START, and sending 2 runs
        // VIDEO_STOP.
        mVideoHandler.removeMessages(MSG_RECORD_SAVE_END);
        mVideoHandler.removeMessages(MSG_RECORD_START);
        mVideoHandler.sendEmptyMessage(MSG_RECORD_STOP);
        operateRedLedLight(0);
        // The preview callback and draw listener are detached so no night or mask detection runs
        // after close.
        setPreviewCaptureCallback(null);
        setPreviewDrawListener(null);

        mModuleReference.getStorageProxy().setVideoSaved(true);
        SettingUtils.setCameraPowerScene(
                mModuleReference.getAppContext().getContentResolver(),
                "camera_scene", 0);
        // Puts the window brightness back before the activity listeners are removed.
        resetSystemBrightnessSettings();
        ((CameraActivity) mModuleReference.getActivity()).removeThermalLevelListener(this);
        ((CameraActivity) mModuleReference.getActivity()).removeThermalTemperatureListener(this);
        if (((CameraActivity) mModuleReference.getActivity()).getThermalControl() != null) {
            ((CameraActivity) mModuleReference.getActivity()).getThermalControl().onPause();
        }
        super.onClose(bundle);
    }

    /**
     * Toggles recording. A start is refused while a stop is still finishing or while the recorder
     * is not prepared; in both cases the click is consumed.
     */
    @Override
    public boolean onShutterButtonClick() {
        if (mRecording) {
            stopVideoRecording();
        } else {
            // mRecording is false but the state is not IDLE, for example TO_IDLE during
            // VIDEO_STOP, so a new start would overlap the save.
            if (mRecordState != RECORD_IDLE) {
                LogUtil.w(TAG, "on shutter button click, case default, record state = "
                        + mRecordState);
                return true;
            }
            mIsShortVideo = false;
            mSnapshotAfterStartRecord = false;
            // With no prepared recorder the click asks the setting proxy for a picture-size change
            // notification and starts nothing, so the user has to press again.
            if (!mRecorderHasPrepared) {
                mModuleReference.getSettingProxy().notifyPictureSizeChanged();
                return true;
            }
            startVideoRecording();
            // Saved after the start request so takeVideoSnapshot can correct mirrored front-camera
            // photos against the starting orientation.
            mVideoBeginOrientation = getCaptureOrientation();
            // Marks a save as pending; VIDEO_STOP, onError and onInfo set it back to true.
            mModuleReference.getStorageProxy().setVideoSaved(false);
        }
        return true;
    }

    /**
     * Removes the output of an unsaved clip. A temp path is deleted as a file; otherwise the
     * descriptor is closed and its MediaStore row deleted. When both are set only the path branch
     * runs.
     */
    private void cleanTempFile() {
        if (mVideoFilePathTemp != null) {
            LogUtil.v(TAG, "clean phone temp file");
            File file = new File(mVideoFilePathTemp);
            file.delete();
            mVideoFilePathTemp = null;
        } else if (mVideoFD != null) {
            try {
                mVideoFD.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "cleanTempFile: ", e);
            } finally {
                mVideoFD = null;
            }
            if (mVideoUri != null) {
                ContentResolver resolver = mModuleReference.getActivity().getContentResolver();
                if (resolver != null) {
                    try {
                        int delete = resolver.delete(mVideoUri, null, null);
                        LogUtil.i(TAG, "cleanTempFile: " + delete);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "cleanTempFile: ", e);
                    } finally {
                        mVideoUri = null;
                    }
                }
            }
        }
    }

    /**
     * Synchronized with stopVideoRecording so start and stop bookkeeping do not interleave.
     * Tracking data is sent before the prepared check, so it is sent even when the start is
     * refused.
     */
    public synchronized void startVideoRecording() {
        CameraPreference videoQuality = mModuleReference.getSettingProxy().getCameraPreference(
                "pref_video_quality_key");
        String quality = videoQuality.getValue();
        String videoQuality_string = "";

        // Maps quality values to tracking labels: "8" to 4k, "6" to 1080p, "5" to 720p; any other
        // value leaves an empty string.
        if ("8".equals(quality)) {
            videoQuality_string = "4k";
        } else if ("6".equals(quality)) {
            videoQuality_string = "1080p";
        } else if ("5".equals(quality)) {
            videoQuality_string = "720p";
        }

        VideoDataTrackingInfo videoInfo = new VideoDataTrackingInfo();
        videoInfo.setModeId(getModeId());
        videoInfo.setCameraId(mModuleRequester.getCameraId());
        videoInfo.setVideoFps(getFps());
        videoInfo.setVideoResolutionRatio(videoQuality_string);
        videoInfo.setZoomRatio(getZoomRatio());
        videoInfo.setRedRecordLightStatus(getPreferenceValueForKey("pref_video_record_red_light_key"));
        if (mSuperNightOn) videoInfo.addAlgorithmName("VIDEONIGHT");
        if (mVideoHdrOn) videoInfo.addAlgorithmName("VIDEOHDR");
        videoInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_camera_flashmode_key"));
        mModuleReference.getCameraDataTracking().trackingData("video_record_info", videoInfo.toString());

        LogUtil.i(TAG, "startVideoRecording: " + !mRecording);
        // The shutter callers check this too; this guard also covers direct callers.
        if (!mRecorderHasPrepared) {
            LogUtil.i(TAG, "startVideoRecording MediaRecorder prepare failed");
            return;
        }
        if (!mRecording) {
            playSound(1);
            mRecordTimerHandler.obtainMessage(MSG_RECORD_START,
                    Long.valueOf(mRecordingStartTime)).sendToTarget();
            SettingUtils.setCameraPowerScene(
                    mModuleReference.getAppContext().getContentResolver(),
                    "camera_scene", 1);
            // Both messages run on the same looper in order. The record request that adds the
            // codec surface as a target is applied first, and the recorder starts 200 ms later. If
            // the request fails, videoRequest stays false and VIDEO_START only undoes the start.
            mVideoHandler.sendEmptyMessage(VideoHandler.VIDEO_SET_RECORD_REQUEST);
            mVideoHandler.sendEmptyMessageDelayed(VideoHandler.VIDEO_START, 200);
            // Set before the recorder runs so a second shutter press is taken as a stop;
            // VIDEO_START sets it back to false if the start fails.
            mRecording = true;
        }
    }

    /**
     * Builds a TEMPLATE_RECORD request that feeds both the preview texture surface and the codec
     * surface, adds vendor and preference keys, and installs it as the mode builder before
     * refreshing the preview. It returns false only when no builder could be made (no device or an
     * access error).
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

        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        // Mode 5 on ProductConfig.isMTK: HFPS mode is 1 at "60" fps and 0 otherwise;
        // configOutputStream and takeVideoSnapshot apply the same rule.
        if (getModeId() == 5
                && ProductConfig.isMTK) {
            int hfpsMode = "60".equals(getFps()) ? 1 : 0;
            LogUtil.i(TAG, "set: HFPS_MODE=" + hfpsMode);
            SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_STREAMING_FEATURE_HFPS_MODE, hfpsMode);
        }
        if (needSetMultiCamFeatureModeKey() && ProductConfig.isMTK) {
            SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_MULTI_CAM_FEATURE_MODE, 0);
        }
        if (ProductConfig.isMTK) {
            mFlip = TextUtils.equals("on", getPreferenceValueForKey("pref_capture_mirror_key"));
            // Mirrored front camera: rotation 90 or 270 gives flip 1, any other rotation (0 or
            // 180) gives 2; the value is stored for snapshots.
            if (Utils.isFrontCamera(mModuleRequester.getCameraId()) && mFlip) {
                int rotation = mModuleReference.getSettingProxy().getCaptureOrientation();
                if (rotation == 90 || rotation == 270) {
                    mVideoFlipValue = 1;
                } else {
                    mVideoFlipValue = 2;
                }
                SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_VIDEO_FLIP, mVideoFlipValue);
            } else {
                SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_VIDEO_FLIP, 0);
            }
        }
        if (isFaceDetectionEnable()) {
            builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
        }
        mModuleReference.getSettingProxy().applyPrefValueToCaptureRequestBuilder(builder, 3);
        mModuleRequester.configCaptureRequestViaFeatures(null, builder);
        configAeFpsRange(builder, true);
        // recording_end_stream 0 marks an active recording; resetRecordCaptureRequest sets 1 on
        // the preview builder. The key may not exist on a device, so IllegalArgumentException is
        // caught and the request still goes out.
        try {
            builder.set(SettingCharacteristics.recording_end_stream, (byte)0);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "setRecordCaptureRequest: recording_end_stream not found");
        }
        // The builder must be installed before updatePreview, which sends the repeating request
        // with the codec surface.
        mModuleRequester.setModeCaptureBuilder(builder);
        mModuleRequester.updatePreview(false);
        return true;
    }

    /**
     * Starts an asynchronous stop: it guards against repeats, stops the timer UI, cancels a
     * pending start and leaves the recorder work to VIDEO_STOP on the video handler.
     */
    public synchronized void stopVideoRecording() {
        LogUtil.i(TAG, "stopVideoRecording: " + mRecording);
        SettingUtils.setCameraPowerScene(
                mModuleReference.getAppContext().getContentResolver(),
                "camera_scene", 3);
        // The power scene is reset before this guard, so it changes even when nothing is
        // recording.
        if (!mRecording || mStopping) {
            return;
        }

        // VIDEO_STOP sees mStopping already true and skips its own copy of this cleanup.
        mStopping = true;
        mRecordTimerHandler.removeMessages(MSG_RECORD_UPDATE_TIME);
        // On mVideoHandler value 6 is VIDEO_SET_RECORD_REQUEST, so this drops a record request not
        // yet applied.
        mVideoHandler.removeMessages(MSG_RECORD_SAVE_END);
        // A stop within 200 ms of start removes VIDEO_START; the state is then still IDLE, so
        // VIDEO_STOP takes its IDLE branch and only resets the request and flags.
        mVideoHandler.removeMessages(VideoHandler.VIDEO_START);
        mRecordTimerHandler.sendEmptyMessage(MSG_RECORD_STOP);
        mVideoHandler.sendEmptyMessage(VideoHandler.VIDEO_STOP);
        resetSystemBrightnessSettings();

        // Only when this config switch equals 1 is the lowered preview fps turned off again here.
        if (NTCameraConfigCenter.LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT == 1) {
            updatePreviewFpsWhenHighTemperature(false);
        }
    }

    /**
     * Returns the repeating request to the plain preview builder on the module executor. It clears
     * the mode builder, sets recording_end_stream to 1 and refreshes the preview, and does nothing
     * when either reference is null.
     */
    private void resetRecordCaptureRequest() {
        ParamsCommand resetRecordCaptureRequest = new ParamsCommand() {
            @Override
            public void execute(Object... params) {
                if (mModuleReference != null && mModuleRequester != null) {
                    mModuleRequester.setModeCaptureBuilder(null);
                    // A missing vendor key throws IllegalArgumentException, which is caught so the
                    // preview still updates.
                    if (mModuleReference.getPreviewRequestBuilder() != null) {
                        try {
                            mModuleReference.getPreviewRequestBuilder()
                                    .set(SettingCharacteristics.recording_end_stream, (byte) 1);
                            if (needSetMultiCamFeatureModeKey() && ProductConfig.isMTK) {
                                SettingCharacteristics.trySet(mModuleReference.getPreviewRequestBuilder(),
                                        SettingCharacteristics.MTK_MULTI_CAM_FEATURE_MODE, 0);
                            }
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
        mModuleRequester.submitToModuleExecutor(resetRecordCaptureRequest);
    }

    private void saveVideoToMediaProvider() {
        saveVideoToMediaProvider(false);
    }

    /**
     * @return true means save success.
     */
    private boolean saveVideoToMediaProvider(boolean isShortVideo) {

        long duration = 0;
        if (mVideoFilePathTemp != null) {
            duration = Utils.getMetadataDuration(mVideoFilePathTemp);
        } else if (mVideoFD != null) {
            duration = Utils.getMetadataDuration(mVideoFD.getFileDescriptor());
        }
        // A zero duration, from a missing file or unreadable metadata, counts as failure.
        if (duration > 0) {
            addVideoToStorage(isShortVideo, duration);
        } else if (!isThirdParty()) {
            cleanTempFile();
        }
        // For third-party launches the path and descriptor are kept, because saveThirdPartyData's
        // callers and showReview still read them.
        if (!isThirdParty()) {
            mVideoFilePathTemp = null;
            if (mVideoFD != null) {
                try {
                    mVideoFD.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "saveVideoToMediaProvider: ", e);
                } finally {
                    mVideoUri = null;
                    mVideoFD = null;
                }
            }
        }
        return duration > 0;
    }


    /**
     * Uses mVideoUri, which is null on the temp-path branch, and mProfile's file format, so
     * configMediaRecorder must have run for this clip.
     */
    private void addVideoToStorage(boolean isShortVideo, long duration) {
        addVideoToStorage(mVideoUri, mProfile.fileFormat, isShortVideo,
                duration, getDescription());
    }

    /**
     * Hook returning an empty description for the stored video; subclasses may supply text.
     */
    protected String getDescription() {
        return "";
    }

    /**
     * Replaces the recorder after a clip or a failed start. Preview is restarted only for normal
     * clips, which rebuilds the session with the new codec surface.
     */
    private void rePrepareMediaRecorder(boolean isShortVideo) {
        LogUtil.i(TAG, "re prepare media recorder");
        if (mMediaRecorder != null) {
            LogUtil.i(TAG, "rePrepareMediaRecorder, release old media recorder: " + mMediaRecorder);
            mMediaRecorder.release();
        }
        createAndInitRecorder();
        if (!isShortVideo) {
            mModuleRequester.restartPreview();
        }
    }

    /**
     * Only PROGRESS and PAUSE act; transitional states and IDLE are logged and ignored.
     */
    @Override
    public void onVideoPauseResumeButtonClick() {
        switch (mRecordState) {
            case RECORD_PROGRESS:
                pauseVideoRecording();
                break;
            case RECORD_PAUSE:
                resumeVideoRecording();
                break;
            case RECORD_IDLE:
                LogUtil.w(TAG, "on video pause button click, record state = " + mRecordState);
                break;
            default:
                LogUtil.w(TAG, "on video pause button click, case default, record state = "
                        + mRecordState);
                break;
        }
    }

    /**
     * Runs on the module handler. It adds the running segment to the total, tells the timer and
     * requester, and pauses the recorder; a pause exception is logged and the state still becomes
     * PAUSE.
     */
    public void pauseVideoRecording() {
        mModuleReference.getHandler().post(() -> {
            LogUtil.i(TAG, "pause video record, record state = " + mRecordState);
            if (mRecordState == RECORD_PAUSE || mRecordState == RECORD_TO_PAUSE) {
                return;
            }

            mRecordState = RECORD_TO_PAUSE;
            // Example: segment started at uptime 10,000 ms and paused at 14,500 ms, so 4,500 ms is
            // added and the start time becomes 0 so it is not counted twice.
            mRecordingDuration += SystemClock.uptimeMillis() - mRecordingStartTime;
            mRecordingStartTime = 0;
            mRecordTimerHandler.obtainMessage(MSG_RECORD_PAUSE,
                    Long.valueOf(mRecordingDuration)).sendToTarget();
            if (mMediaRecorder != null) {
                // Red light code 3 turns the recording light off while paused.
                operateRedLedLight(3);
                try {
                    mMediaRecorder.pause();
                } catch (Exception e) {
                    LogUtil.w(TAG, "stopMediaRecorder: ", e);
                }
            }
            mModuleRequester.onVideoCapturePause();
            mRecordState = RECORD_PAUSE;
            AnalyticsManager.getInstance().setHasPauseOnVideo(true);
        });
    }

    /**
     * Runs on the module handler. It resumes the requester and recorder, then starts a new timed
     * segment.
     */
    public void resumeVideoRecording() {
        mModuleReference.getHandler().post(() -> {
            LogUtil.i(TAG, "resume video record, record state = " + mRecordState);
            if (mRecordState == RECORD_PROGRESS || mRecordState == RECORD_TO_PROGRESS) {
                return;
            }

            mRecordState = RECORD_TO_PROGRESS;
            mModuleRequester.onVideoCaptureResume();
            if (mMediaRecorder != null) {
                operateRedLedLight(2);
                try {
                    mMediaRecorder.resume();
                } catch (Exception e) {
                    LogUtil.w(TAG, "resumeVideoRecording: ", e);
                    // A failed resume restores the paused UI, light and state without starting a
                    // new segment.
                    operateRedLedLight(3);
                    mModuleRequester.onVideoCapturePause();
                    mRecordState = RECORD_PAUSE;
                    return;
                }
            }
            // The new segment's start time goes to the timer, which adds it to the duration saved
            // at pause.
            mRecordingStartTime = SystemClock.uptimeMillis();
            mRecordTimerHandler.obtainMessage(MSG_RECORD_RESUME,
                    Long.valueOf(mRecordingStartTime)).sendToTarget();
            mRecordState = RECORD_PROGRESS;
        });
    }

    /**
     * Takes a photo during recording with TEMPLATE_VIDEO_SNAPSHOT. It returns at once without a
     * device or session; capture errors clear mVideoCapturing and are logged.
     */
    public void takeVideoSnapshot() {
        CameraDevice device = mModuleReference.getCameraDevice();
        CameraCaptureSession session = mModuleReference.getCameraCaptureSession();
        Handler handler = mModuleReference.getHandler();
        if (device == null || session == null) {
            return;
        }

        try {
            CaptureRequest.Builder builder = device.createCaptureRequest(
                    CameraDevice.TEMPLATE_VIDEO_SNAPSHOT);

            // The listener is set on each snapshot, using the module handler that the capture
            // callback also uses.
            ImageReader imageReader = mImageReaderManager.getVideoJpegImageReader();
            imageReader.setOnImageAvailableListener(mOnImageAvailableListener, handler);
            builder.addTarget(imageReader.getSurface());

            // Preview and codec surfaces stay targets so the snapshot frame still reaches the
            // display and the recording.
            builder.addTarget(getTexturePreviewSurface());
            builder.addTarget(mCodecSurface);

            if (needSetMultiCamFeatureModeKey() && ProductConfig.isMTK) {
                SettingCharacteristics.trySet(builder,
                        SettingCharacteristics.MTK_MULTI_CAM_FEATURE_MODE, 0);
            }

            mCaptureOrientation = getCaptureOrientation();
            // fix capture photo orientation if front camera is mirror
            if (isMirror() && isFrontCam() && ProductConfig.isQCOM) {
                int videoCaptureOrientation = mVideoBeginOrientation;
                if ((videoCaptureOrientation == 90 || videoCaptureOrientation == 270)
                        && (mCaptureOrientation == 0 || mCaptureOrientation == 180)) {
                    mCaptureOrientation = (mCaptureOrientation == 0 ? 180 : 0);
                }
                if (mVideoBeginOrientation == 180
                        && (mCaptureOrientation == 90 || mCaptureOrientation == 270)) {
                    mCaptureOrientation = (mCaptureOrientation == 90 ? 270 : 90);
                }
            }
            // The orientation is set after the mirror correction so the photo gets the corrected
            // value.
            configCaptureOrientation(builder, mCaptureOrientation);
            if (ProductConfig.isMTK) {
                mFlip = TextUtils.equals("on", getPreferenceValueForKey("pref_capture_mirror_key"));
                if (Utils.isFrontCamera(mModuleRequester.getCameraId()) && mFlip) {
                    SettingCharacteristics.trySet(builder, SettingCharacteristics.sMTKFlipKey, new int[]{1});
                    SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_VIDEO_FLIP, mVideoFlipValue);
                } else {
                    SettingCharacteristics.trySet(builder, SettingCharacteristics.sMTKFlipKey, new int[]{0});
                    SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_VIDEO_FLIP, 0);
                }
            }

            mModuleReference.getSettingProxy()
                    .applyPrefValueToCaptureRequestBuilder(builder, 4);
            mModuleRequester.configCaptureRequestViaFeatures(null, builder);
            configAeFpsRange(builder, true);
            if (getModeId() == 5
                    && ProductConfig.isMTK) {
                int hfpsMode = "60".equals(getFps()) ? 1 : 0;
                LogUtil.i(TAG, "set: HFPS_MODE=" + hfpsMode);
                SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_STREAMING_FEATURE_HFPS_MODE,
                        hfpsMode);
            }
            CameraCaptureSession.CaptureCallback callback = new VideoCaptureCallback();
            CaptureRequest request = builder.build();
            // Set before the capture call so the shutter gates refuse until VideoCaptureCallback
            // reports completion or failure.
            mVideoCapturing = true;
            session.capture(request, callback, handler);
            mModuleReference.getModuleOutput().onShutter(0);

            AnalyticsManager.getInstance().setHasTakePictureOnVideo(true);
            int ev = mModuleReference.getFeatureManager().getEvValue();
            CapturePhotoInfo capturePhotoInfo = new CapturePhotoInfo();
            capturePhotoInfo.setPhotoMode(getModeId());
            capturePhotoInfo.setExposure_adjust(ev == 0 ? 0 : 1);
            capturePhotoInfo.setExposure_new(ev);
            capturePhotoInfo.setTimer(0);
            capturePhotoInfo.setColor_mode(0);
            capturePhotoInfo.setFilter("-1");
            capturePhotoInfo.setRatio(capturePhotoInfo.convertRatio(SettingCharacteristics.
                    calculateRatio(mModuleReference.getSettingProxy().getPreviewSize())));
            capturePhotoInfo.setCamera_id(getPhysicalCameraId(mPreviewResult));
            capturePhotoInfo.setZoom_ratio(Utils.floatValueConvert(getZoomRatio()));
            capturePhotoInfo.setImage_quality(-1);
            String flashMode_string = mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                    "pref_camera_flashmode_key");
            capturePhotoInfo.setFlash(CapturePhotoInfo.convertFlashMode(flashMode_string));
            capturePhotoInfo.setRetouching(-1);
            capturePhotoInfo.setHdr(-1);
            capturePhotoInfo.setNightmode(-1);
            NTCameraDataTracking.getInstance().trackingData("photo_info", capturePhotoInfo.toString());
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            mVideoCapturing = false;
            LogUtil.e(TAG, "set record capture request, e = ", e);
        }
    }

    /**
     * Clears the snapshot-in-flight flag on both outcomes, which lets the shutter and recording
     * gates pass again.
     */
    private class VideoCaptureCallback extends CameraCaptureSession.CaptureCallback {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            mVideoCapturing = false;
            LogUtil.i(TAG, "onCaptureCompleted");
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                                    CaptureFailure failure) {
            mVideoCapturing = false;
            LogUtil.i(TAG, "onCaptureFailed");
        }
    }

    /**
     * Handles the timer and UI side of recording on the main looper, apart from the recorder work
     * on the video handler.
     */
    private class RecordTimerHandler extends Handler {
        /**
         * A 500 ms display tick and a 2000 ms storage refresh, so free space is refreshed every
         * fourth tick.
         */
        public static final int TIME_UPDATE_MILLIS = 500;
        public static final int SPACE_UPDATE_MILLIS = 2 * 1000;
        private long mStartTime;
        private long mDuration;
        private int mCheckSpaceCounter = 0;

        private RecordTimerHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_RECORD_START:
                // Counters are cleared so a new clip does not inherit time from the previous one.
                mStartTime = mDuration = mCheckSpaceCounter = 0;
                mModuleRequester.onVideoCaptureStart(mIsShortVideo ? SHORT_VIDEO_MAX_DURATION : -1,
                    getCaptureRate());
                break;
            case MSG_RECORD_STOP:
                removeMessages(MSG_RECORD_START);
                removeMessages(MSG_RECORD_UPDATE_TIME);
                mModuleRequester.onVideoCaptureStop();
                break;
            case MSG_RECORD_RESUME:
                mModuleReference.getModuleOutput().onVideoResumed();
                // msg.obj holds the uptime of the new segment; ticks restart 200 ms later.
                mStartTime = (long) msg.obj;
                this.sendEmptyMessageDelayed(MSG_RECORD_UPDATE_TIME, 200);
                break;
            case MSG_RECORD_PAUSE:
                removeMessages(MSG_RECORD_UPDATE_TIME);
                // Keeps the total at pause time so later ticks add only the time since resume.
                mDuration = (long) msg.obj;
                mModuleReference.getModuleOutput().onVideoPaused();
                break;
            case MSG_RECORD_UPDATE_TIME:
                long current = SystemClock.uptimeMillis();
                // After a start mStartTime is 0, so the first tick begins counting from itself,
                // about 200 ms after the recorder started.
                if (mStartTime == 0) {
                    mStartTime = current;
                }
                long duration = mDuration + (current - mStartTime);
                // Example: a short clip at 15,400 ms is shown as 15,200 ms.
                if (mIsShortVideo && duration > SHORT_VIDEO_MAX_DURATION) {
                    duration = SHORT_VIDEO_MAX_DURATION;
                }
                String timeStr = getTimeString(duration);
                mModuleReference.getModuleOutput().onVideoTimeUpdated(timeStr);
                this.sendEmptyMessageDelayed(MSG_RECORD_UPDATE_TIME, TIME_UPDATE_MILLIS);
                StorageManagerInterface storageManager =
                        mModuleReference.getStorageProxy();
                if (storageManager != null) {
                    // The counter runs 1, 2, 3, 4; at 4 × 500 = 2000 the space refresh fires and
                    // the counter goes back to 0.
                    if (SPACE_UPDATE_MILLIS
                            <= ++mCheckSpaceCounter * TIME_UPDATE_MILLIS) {
                        storageManager.updateAvailableSpaceAsync();
                        mCheckSpaceCounter = 0;
                    }
                    // Running out of space during a clip stops it through the normal stop path.
                    if (!storageManager.isAvailableSpaceLeftToRecord()) {
                        stopVideoRecording();
                    }
                }
                break;
            // Sent after MediaRecorder.stop. The requester is told the clip ended, and short clips
            // show a review from the last preview frame requested in VIDEO_START.
            case MSG_RECORD_SAVE_END:
                mModuleRequester.onVideoCaptureEnd();
                if (mIsShortVideo) {
                    mModuleReference.getModuleOutput().showVideoReview(
                            mModuleReference.getModuleOutput().getLastFrameBitmap());
                }
                break;
            }
        }
    }

    /**
     * Formatting hook for the timer text; subclasses may override it.
     */
    protected String getTimeString(long milliSeconds) {
        return Util.millisecondToTimeString(milliSeconds, false);
    }

    /**
     * Writes 1 or 0 to the lower-preview-fps vendor key through the requester; nothing happens
     * when it is null.
     */
    private void updatePreviewFpsWhenHighTemperature(boolean isLowerPreviewFps) {
        if (mModuleRequester != null) {
            LogUtil.i(TAG, "updatePreviewFpsWhenHighTemperature isLowerPreviewFps: "
                    + isLowerPreviewFps);
            mModuleRequester.set(SettingCharacteristics.sLowerPreviewFpsKey, (byte) (isLowerPreviewFps ? 1 : 0), true);
        }
    }

    /**
     * Adds the codec surface only when the recorder is prepared and the surface is valid, so a
     * failed prepare still yields a preview-only session. The snapshot reader is always added.
     */
    protected void addSessionSurfaces(List<OutputConfiguration> outputConfigurations) {
        if (mRecorderHasPrepared && mCodecSurface != null && mCodecSurface.isValid()) {
            outputConfigurations.add(new OutputConfiguration(mCodecSurface));
        } else {
            LogUtil.w(TAG, "MediaRecorder prepare failed, it will not add surface to create session");
        }
        // mSnapshotJpegSize must already hold this session's size, which configOutputStream sets
        // before calling here.
        ImageReader snapshotReader = mImageReaderManager.configVideoSnapShotImageReader(mSnapshotJpegSize);
        outputConfigurations.add(new OutputConfiguration(snapshotReader.getSurface()));
    }

    /**
     * Builds the session outputs. After super, it stores the snapshot size, drops the old codec
     * surface, makes a new surface and recorder, rebuilds the recorder on a frame-size change,
     * adds the surfaces and sets vendor and AE fps keys on the builder.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size previewSize,
                                                        Size snapshotJpegSize, CaptureRequest.Builder builder) {
        List<OutputConfiguration> outputConfigurations =
                super.configOutputStream(surfaceTexture, previewSize, snapshotJpegSize, builder);
        mSnapshotJpegSize = snapshotJpegSize;
        // Clearing the surface lets initSurfaceRecorder pass its "already initialized" check and
        // make a new surface and recorder.
        if (mCodecSurface != null) {
            mImageReaderManager.releaseCodecSurface();
            mCodecSurface = null;
        }
        // initSurfaceRecorder runs while this log text is built; its boolean is only logged.
        LogUtil.w(TAG, "configOutputStream, initSurfaceRecorder:" + initSurfaceRecorder());
        LogUtil.i(TAG, "LedDebug: videoMode : ledStatus: " + getPreferenceValueForKey("pref_camera_flashmode_key"));
        if (mModuleReference != null) {
            CamcorderProfile profile = mModuleReference.getVideoCamcorderProfile();
            // Compares the recorder's profile size with the module's current profile; a width or
            // height mismatch rebuilds the recorder at the new size.
            if (profile != null && mProfile != null) {
                if (mProfile.videoFrameWidth != profile.videoFrameWidth
                        || mProfile.videoFrameHeight != profile.videoFrameHeight) {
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
        }
        addSessionSurfaces(outputConfigurations);
        if (getModeId() == 5 && ProductConfig.isMTK) {
            int hfpsMode = "60".equals(getFps()) ? 1 : 0;
            LogUtil.i(TAG, "set: HFPS_MODE=" + hfpsMode);
            SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_STREAMING_FEATURE_HFPS_MODE, hfpsMode);
        }
        // Night video uses the SPRD 3DNR key on ProductConfig.isSPRD and NT_NIGHT_VIDEO_ENABLE
        // elsewhere; a missing key is logged.
        if (builder != null) {
            if (ProductConfig.isSPRD) {
                SprdSettingKeys.getInstance().setCaptureRequestKeyInteger(
                        builder, SprdSettingKeys.CONTROL_SPRD_3DNR_ENABLED, mSuperNightOn ? 1 : 0);
            } else {
                try {
                    builder.set(SettingCharacteristics.NT_NIGHT_VIDEO_ENABLE, mSuperNightOn ? (byte) 1 : (byte) 0);
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG, "set NT_NIGHT_VIDEO_ENABLE: failed");
                }
            }
            // Passing false marks a preview request; only the fps range and face detection period
            // are set.
            configAeFpsRange(builder, false);
        }
        if (needSetMultiCamFeatureModeKey() && ProductConfig.isMTK) {
            SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_MULTI_CAM_FEATURE_MODE, 0);
        }
        return outputConfigurations;
    }

    /**
     * Decides whether MTK_MULTI_CAM_FEATURE_MODE 0 is written. True only on a SAT camera when the
     * widget flag is off or the mapped zoom ratio is at least 1.0. Example: SAT camera, widget
     * flag on, ratio 0.6 gives false.
     */
    private boolean needSetMultiCamFeatureModeKey() {
        CameraCharacteristics characteristics = mModuleReference.getSettingProxy().getCameraCharacteristics();
        float[] focalLengths = new float[0];
        SizeF physicalSize = null;
        if (characteristics != null) {
            focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        }
        float zoomRatio = ProductConfig.mapFocalToZoomRatio(mModuleReference.getSettingProxy().getZoomValue(),
                mModuleRequester.getCameraId(), getModeId(),
                mModuleReference.getSettingProxy().getMacroSfeStatus(), physicalSize, focalLengths);
        // Without characteristics the zoom mapping gets an empty focal array and a null physical
        // size.
        return Utils.isSatCamera(mModuleRequester.getCameraId())
                && (!mModuleReference.getSettingProxy().getWidgetFlag() || !(zoomRatio < 1.0f));
    }

    /**
     * Sets up per-session preview work: refreshes HDR and EIS flags, sets the AE skip count,
     * installs a preview result callback for night and auto-macro status, and installs or removes
     * the mask-detection draw listener.
     */
    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder,
                              List<OutputConfiguration> outputConfigurations, SurfaceTexture surfaceTexture) {
        super.configPreview(session, builder, outputConfigurations, surfaceTexture);
        mVideoHdrOn = TextUtils.equals("on", getPreferenceValueForKey("pref_video_shdr_key"));
        mVideoSuperEisOn = TextUtils.equals("on", getPreferenceValueForKey("pref_video_super_eis_key"));
        // Example: upper 30 gives 30/10 + 1 = 4 frames, upper 60 gives 7. Without a range the
        // previous count is kept (0 at first).
        if (mFpsRange != null) {
            // skip the first frames until AE has settled before detecting night scenes
            mAeSkipFrames = mFpsRange.getUpper() / 10 + 1;
            LogUtil.i(TAG, "configPreview: mAeSkipFrames=" + mAeSkipFrames);
        }
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            // The counter belongs to this callback instance, so each configPreview starts skipping
            // again.
            private int nightDetectionSkipFrameCount = 0;

            @Override
            public void onCaptureCompleted(CameraCaptureSession captureSession, CaptureRequest request,
                                           TotalCaptureResult result) {
                // The result is saved each frame for getPhysicalCameraId during snapshots.
                onFrameAvailable();
                mPreviewResult = result;
                if (mDebugMode) {
                    String luxInfo = String.format(Locale.ENGLISH, "lux:%.2f",
                            SettingCharacteristics.getLuxIndex(result));
                    mModuleReference.getModuleOutput().postMessageToUi(10309, luxInfo, 0, 0);
                }
                int cameraId = mModuleRequester.getCameraId();
                // Detection runs only after the skip count, only while the mode is open and only
                // when night video is off.
                if (nightDetectionSkipFrameCount < mAeSkipFrames) {
                    nightDetectionSkipFrameCount++;
                } else if (isOpened() && mOutputInterface != null
                        && "off".equals(getPreferenceValueForKey("pref_video_night_key"))) {
                    // Night video is offered on the first back camera, on SAT at zoom 1.0 or more
                    // (or at any zoom with ultra-wide support), on wide angle with ultra-wide
                    // support, and on front with front support.
                    boolean nightVideoSupported = Utils.isFirstBackCamera(cameraId)
                            || (Utils.isSatCamera(cameraId)
                            && (ProductConfig.isSupportNightVideoUW || getZoomRatio() >= 1.0f))
                            || (ProductConfig.isSupportNightVideoUW && Utils.isWideAngleCam(cameraId))
                            || (ProductConfig.isSupportNightVideoFront && Utils.isFrontCamera(cameraId));
                    // No night hint is wanted in these cases, so a shown hint is cleared once.
                    if (!nightVideoSupported || mVideoHdrOn || mRecording
                            || mModuleReference.getSettingProxy().isThirdParty()) {
                        // Posts the clear only when a night result was shown last, not on every
                        // frame.
                        if (!mHasClearAsdResult) {
                            mOutputInterface.postMessageToUi(10301, true, -1, 0);
                            mHasClearAsdResult = true;
                        }
                    } else {
                        int nightDetectThreshold = isFrontCam()
                                ? ProductConfig.sFrontVideoNightDetectThreshold
                                : ProductConfig.sVideoNightDetectThreshold;
                        boolean nightDetected;
                        // A positive product threshold compares the night lux index against it; a
                        // threshold of 0 or less uses the HAL scene detection.
                        if (nightDetectThreshold > 0) {
                            nightDetected = SettingCharacteristics.getNightLuxIndex(result) > nightDetectThreshold;
                        } else {
                            nightDetected = SettingCharacteristics.isNightSceneDetected(result,
                                    mModuleRequester.getCameraId(), mModeId);
                        }
                        // A night frame posts the NIGHT scene id and marks the result as not
                        // cleared; other frames post -1 with the clear flag false.
                        if (nightDetected) {
                            mOutputInterface.postMessageToUi(10301, false,
                                    AsdHelper.AsdSceneType.NIGHT.getId(), 0);
                            mHasClearAsdResult = false;
                        } else {
                            mOutputInterface.postMessageToUi(10301, false, -1, 0);
                        }
                    }
                }
                // SAT camera with auto macro on: posts the macro status each frame, 0 when the
                // result lacks it; a missing key is logged.
                if (Utils.isSatCamera(cameraId)
                        && "on".equals(getPreferenceValueForKey("pref_video_auto_marco_key"))) {
                    try {
                        Integer autoMacroStatus = result.get(SettingCharacteristics.NT_AUTO_MACRO_STATUS);
                        mOutputInterface.postMessageToUi(10443, false,
                                Objects.requireNonNullElse(autoMacroStatus, 0), 0);
                    } catch (IllegalArgumentException e) {
                        LogUtil.e(TAG, "onCaptureCompleted: NT_AUTO_MACRO_STATUS not found");
                    }
                }
            }
        });
        // Same conditions as mMaskDetectionOn, read again because preferences may have changed
        // since the first frame.
        if (isFrontCam() && ProductConfig.isSupportMaskDetection
                && "on".equals(getPreferenceValueForKey("pref_camera_mask_detection"))) {
            // One matrix array is reused by every frame's detection.
            float[] transformMatrix = new float[16];
            setPreviewDrawListener(new DrawFrameListener() {
                int maskCount = 0;
                int maskOffCount = 0;
                boolean isFirstFrameFaceDetect = true;

                @Override
                public void afterDrawFrame(GLCanvas canvas, SurfaceTexture frameTexture, ExtTexture extTexture,
                                           BasicTexture basicTexture, int x, int y, int width, int height) {
                    if (!isOpened()) {
                        return;
                    }
                    // The first frame's result is sent at once so the HAL key is set before the
                    // every-16th-frame checks.
                    if (isFirstFrameFaceDetect) {
                        boolean detected = isDetect(canvas, frameTexture, extTexture, transformMatrix);
                        mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY,
                                (byte) (detected ? 1 : 0), true);
                        mMaskDetected = detected;
                        isFirstFrameFaceDetect = false;
                    }
                    // run the detection only every 16th frame
                    if (maskCount >= 15) {
                        boolean detected = isDetect(canvas, frameTexture, extTexture, transformMatrix);
                        // maskOffCount counts negative checks while a mask is marked and resets on
                        // any positive check.
                        if (mMaskDetected && !detected) {
                            maskOffCount++;
                        } else if (detected) {
                            maskOffCount = 0;
                        }
                        // A mask turns on after one positive check but turns off only after two
                        // negative checks in a row, 32 frames apart, so one missed frame does not
                        // toggle the key.
                        if (mMaskDetected != detected && detected) {
                            mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 1, true);
                            mMaskDetected = true;
                            LogUtil.i(TAG, "onImageAvailable: NT_MASK_DETECTED_KEY true");
                        } else if (maskOffCount >= 2) {
                            mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 0, true);
                            mMaskDetected = false;
                            maskOffCount = 0;
                            LogUtil.i(TAG, "onImageAvailable: NT_MASK_DETECTED_KEY false");
                        }
                        maskCount = 0;
                    } else {
                        maskCount++;
                    }
                }
            });
        } else {
            // Without mask detection the mode stores "no mask" so the QCOM key below sends 0.
            setPreviewDrawListener(null);
            mMaskDetected = false;
        }
        // On ProductConfig.isQCOM the stored state also goes into the session's preview builder.
        if (ProductConfig.isQCOM) {
            LogUtil.i(TAG, "configPreview: maskDetected=" + mMaskDetected);
            SettingCharacteristics.trySet(builder, SettingCharacteristics.NT_MASK_DETECTED_KEY,
                    mMaskDetected ? (byte) 1 : (byte) 0);
        }
    }

    /**
     * Converts the preview frame to NV21 through YuvConverter and runs the mask detector with a
     * rotation based on display orientation.
     */
    private boolean isDetect(GLCanvas canvas, SurfaceTexture surfaceTexture, ExtTexture extTexture,
                             float[] transformMatrix) {
        surfaceTexture.getTransformMatrix(transformMatrix);
        VideoFrame frame = YuvConverter.getInstance().toNV21(canvas, transformMatrix, extTexture, false, false,
                extTexture.getWidth(), extTexture.getHeight());
        // Display 0 gives 270, 180 gives 90, 90 gives |270 − 90| = 180, 270 gives 0.
        int displayOrientation = getDisplayOrientation();
        int rotation;
        if (displayOrientation == 0 || displayOrientation == 180) {
            rotation = (displayOrientation + 270) % 360;
        } else {
            rotation = Math.abs(270 - displayOrientation);
        }
        return MaskDetectionUtil.detect(frame.getDataY(), frame.getDataU(), frame.getDataV(), frame.getWidth(),
                frame.getHeight(), frame.getStrideY(), frame.getStrideU(), rotation);
    }

    /**
     * A non-zero product bitrate overrides the profile for 1080p and 2160p; other qualities use
     * the profile rate.
     */
    protected int getVideoBitrateByProfile(CamcorderProfile profile) {
        if (profile.quality == CamcorderProfile.QUALITY_1080P) {
            return ProductConfig.sVideo1080PBitrate != 0 ? ProductConfig.sVideo1080PBitrate : profile.videoBitRate;
        }
        if (profile.quality == CamcorderProfile.QUALITY_2160P) {
            return ProductConfig.sVideo4kBitrate != 0 ? ProductConfig.sVideo4kBitrate : profile.videoBitRate;
        }
        return profile.videoBitRate;
    }

    /**
     * Configures a fresh recorder from the current profile and settings: sources, format, size,
     * bitrate, codecs, fps, audio, location, size and duration limits, output target, orientation
     * and vendor parameters.
     */
    protected void configMediaRecorder(MediaRecorder r) {
        mProfile = mModuleReference.getVideoCamcorderProfile();
        int videoRecordSource = mRecordSound ?
                MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.DEFAULT;
        // MediaRecorder requires sources before the output format, and the format before encoders
        // and sizes; the calls follow that order.
        r.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        if (mRecordSound) r.setAudioSource(videoRecordSource);

        r.setOutputFormat(mProfile.fileFormat);
        r.setVideoSize(mProfile.videoFrameWidth, mProfile.videoFrameHeight);
        int videoBitRate = getVideoBitrateByProfile(mProfile);
        LogUtil.i(TAG, "configMediaRecorder: videoBitRate=" + videoBitRate);
        r.setVideoEncodingBitRate(videoBitRate);
        int videoCodec = mProfile.videoCodec;
        String encoderValue = getVideoEncoder();
        // The encoder preference overrides the profile codec; HEVC Main10 is requested only when
        // SHDR and the HDR plus preference are both on.
        if ("video/hevc".equals(encoderValue)) {
            videoCodec = MediaRecorder.VideoEncoder.HEVC;
            if (mVideoHdrOn && "on".equals(getPreferenceValueForKey("pref_video_hdr_plus_key"))) {
                r.setVideoEncodingProfileLevel(MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10,
                        MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel1);
            }
        } else if ("video/avc".equals(encoderValue)) {
            videoCodec = MediaRecorder.VideoEncoder.H264;
        }
        r.setVideoEncoder(videoCodec);
        LogUtil.i(TAG, "configMediaRecorder: " + mProfile.videoCodec);
        // The fps preference is parsed as an integer; a null or non-numeric value throws, which
        // createAndInitRecorder catches and records as not prepared.
        int videoFrameRate = Integer.parseInt(getFps());
        r.setVideoFrameRate(videoFrameRate);
        LogUtil.i(TAG, "configMediaRecorder: " + videoFrameRate);

        if (mRecordSound) {
            r.setAudioEncodingBitRate(mProfile.audioBitRate);
            r.setAudioChannels(mProfile.audioChannels);
            r.setAudioSamplingRate(mProfile.audioSampleRate);
            r.setAudioEncoder(mProfile.audioCodec);
        }

        // Location is tagged when known; mLocationChanged is cleared because this recorder now
        // matches the setting.
        Location curLocation = mModuleReference.getSettingProxy().getCurLocation();
        if (curLocation != null) {
            r.setLocation((float) curLocation.getLatitude(), (float) curLocation.getLongitude());
        }
        mLocationChanged = false;

        StorageManagerInterface storageManager = mModuleReference.getStorageProxy();
        // 157,286,400 bytes (150 MiB) of free space are held back. The storage cap applies only
        // when positive, and a configured size limit replaces both.
        long maxFileSize = storageManager.getCurrentStorageSpace() - 157286400L;
        long storageMaxFileSize = storageManager.getMaxFileSize();
        if (storageMaxFileSize > 0) {
            maxFileSize = Math.min(maxFileSize, storageMaxFileSize);
        }

        long sizeLimit = mModuleReference.getSettingProxy().getVideoSizeLimit();
        if (sizeLimit > 0) {
            LogUtil.i(TAG, "video size limit: " + sizeLimit);
            maxFileSize = sizeLimit;
        }
        mSdcardMounted = storageManager.isSdcardMounted();
        // Example: 10 GiB free, no limits, SD mounted: 10 GiB − 150 MiB, then min with 4 GiB gives
        // 4 GiB.
        long videoMaxLength = mSdcardMounted
                ? Math.min(maxFileSize, MAX_VIDEO_FILE_SIZE_ON_SD) : maxFileSize;
        r.setMaxFileSize(videoMaxLength);
        // The settings duration limit, 10 hours when 0, is replaced by 15,200 ms for short clips.
        int maxVideoDurationInMs = mModuleReference.getSettingProxy().getMaxVideoDurationInMs();
        if (maxVideoDurationInMs == 0) {
            r.setMaxDuration(MAX_VIDEO_DURATION);
        } else {
            LogUtil.i(TAG, "set max duration: " + maxVideoDurationInMs);
            r.setMaxDuration(maxVideoDurationInMs);
        }
        if (mIsShortVideo)
            r.setMaxDuration(SHORT_VIDEO_MAX_DURATION);

        // Removes the previous unsaved output before a new one is made, so rebuilds do not leave
        // temp files or rows behind.
        if (mVideoFilePathTemp != null || mVideoFD != null) {
            cleanTempFile();
        }
        // MediaStore path: a temp URI is opened read-write and the recorder writes to its
        // descriptor.
        if (ProductConfig.isSupportMediaStore) {
            String fileFormat = Utils.getFileMimeType(mProfile.fileFormat);
            Uri uri = storageManager.generateVideoTempUri(fileFormat, mSdcardMounted);
            mVideoFD = null;
            ContentResolver mContentResolver = mModuleReference.getAppContext()
                    .getContentResolver();
            if (uri != null && mContentResolver != null) {
                try {
                    mVideoFD = mContentResolver.openFileDescriptor(uri, "rw");
                } catch (FileNotFoundException e) {
                    LogUtil.e(TAG, "configMediaRecorder: ", e);
                }
            }
            // If the SD card URI cannot be opened, the user is told, storage switches to the
            // phone, and one retry is made with a phone URI.
            if (mVideoFD == null) {
                if (mSdcardMounted) {
                    storageManager.videoModeShowSdCardDamagedTips();
                    storageManager.videoModeChangeToPhoneStorage();
                    uri = storageManager.generateVideoTempUri(fileFormat, false);
                    if (uri != null && mContentResolver != null) {
                        try {
                            mVideoFD = mContentResolver.openFileDescriptor(uri, "rw");
                        } catch (FileNotFoundException e) {
                            LogUtil.e(TAG, "configMediaRecorder: ", e);
                        }
                    }
                }
            }
            // The URI is kept even without a descriptor; in that case no output file is set on the
            // recorder.
            mVideoUri = uri;
            if (mVideoFD != null) {
                r.setOutputFile(mVideoFD.getFileDescriptor());
            }
        } else {
            String fileSuffix = Utils.getFileSuffix(mProfile.fileFormat);
            mVideoFilePathTemp = storageManager.generateVideoTempFileName(fileSuffix);
            LogUtil.i(TAG, " configMediaRecorder mVideoFilePathTemp = " + mVideoFilePathTemp);
            if (mSdcardMounted) {
                r.setOutputFile(mVideoFilePathTemp);
            } else {
                r.setOutputFile(mVideoFilePathTemp);
            }
        }
        // The orientation is saved so VIDEO_START can detect a rotation since prepare.
        mRecorderOrientation = mModuleReference.getSettingProxy().getCaptureOrientation();
        LogUtil.i(TAG, "set angle to recorder:" + mRecorderOrientation);
        r.setOrientationHint(mRecorderOrientation);

        setParameter(r, "param-use-64bit-offset=1"); // for 4GB limit
        // Front mirror on ProductConfig.isQCOM uses the same mapping as setRecordCaptureRequest: 1
        // for 90 or 270, 2 otherwise.
        if (ProductConfig.isQCOM) {
            mFlip = TextUtils.equals("on", getPreferenceValueForKey("pref_capture_mirror_key"));
            if (Utils.isFrontCamera(mModuleRequester.getCameraId()) && mFlip) {
                int videoFlipValue = 2;
                if (90 == mRecorderOrientation || 270 == mRecorderOrientation) {
                    videoFlipValue = 1;
                }
                setParameter(r, "vendor.qti-ext-enc-preprocess-mirror.flip="
                        + videoFlipValue);
            }
        }
    }

    @Override
    public boolean isMute() {
        String videoMute = mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_camera_videomute_key");
        return "on".equals(videoMute);
    }

    @Override
    public String getFps() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_video_fps_key");
    }

    /**
     * Reads mProfile, which is set only after configMediaRecorder has run.
     */
    @Override
    public double getCaptureRate() {
        return mProfile.videoFrameRate;
    }


    @Override
    public String getVideoEncoder() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_video_encoder_key");
    }

    /**
     * Calls the cached reflective setParameter; every failure, including a missing method, is only
     * logged, so the recorder keeps its other settings.
     */
    private void setParameter(MediaRecorder mediaRecorder, String arguments) {
        if (mSetParameterMethod != null)
            try {
                mSetParameterMethod.invoke(mediaRecorder, arguments);
            } catch (final IllegalAccessException e) {
                LogUtil.e(TAG, "IllegalAccessException!", e);
            } catch (final InvocationTargetException e) {
                LogUtil.e(TAG, "InvocationTargetException!", e);
            } catch (final IllegalArgumentException e) {
                LogUtil.e(TAG, "IllegalArgumentException!", e);
            } catch (NullPointerException e) {
                LogUtil.e(TAG, "NullPointerException!", e);
            }
        else
            LogUtil.e(TAG, "setParameter: Null method!");
    }

    /**
     * Starts the prepared recorder. On success it records the segment start and schedules the
     * first timer tick; on failure it notifies the requester, restores the preview request,
     * rebuilds the recorder and returns false.
     */
    private boolean startMediaRecorder() {
        LogUtil.i(TAG, "start media recorder");
        if (mMediaRecorder == null) return false;
        // Listeners are attached just before start and detached in stopMediaRecorder before stop.
        mMediaRecorder.setOnErrorListener(this);
        mMediaRecorder.setOnInfoListener(this);

        try {
            mMediaRecorder.start();
            operateRedLedLight(2);
        } catch (RuntimeException e) {
            // After a failed start the recorder cannot be reused, so it is released and rebuilt.
            LogUtil.i(TAG, "startMediaRecorder fail ", e);
            mModuleRequester.onVideoCaptureError();
            resetRecordCaptureRequest();
            rePrepareMediaRecorder(mIsShortVideo);
            return false;
        }
        // The first tick comes 200 ms after start, matching the delay used on resume.
        mRecordingStartTime = SystemClock.uptimeMillis();
        mRecordTimerHandler.sendEmptyMessageDelayed(MSG_RECORD_UPDATE_TIME, 200);
        return true;
    }

    /**
     * Stops the recorder and reports whether the clip is valid. The light and stop sound are
     * handled first, the total duration is worked out, and MSG_RECORD_SAVE_END is always sent once
     * a recorder exists.
     */
    private boolean stopMediaRecorder() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.pause();
                operateRedLedLight(3);
            } catch (Exception e) {
                LogUtil.w(TAG, "stopMediaRecorder: ", e);
            }
        }
        // The stop sound plays even when there is no recorder.
        playSound(2);
        if (mMediaRecorder == null) {
            mModuleReference.getStorageProxy().setVideoSaved(true);
            return false;
        }

        // Example: 4,500 ms of earlier segments plus 3,000 ms in the current one gives 7,500 ms,
        // which is also saved in mRecordingDuration.
        long duration = 0;
        if (mRecordingStartTime != 0) {
            duration = SystemClock.uptimeMillis() - mRecordingStartTime;
        }
        duration += mRecordingDuration;
        mRecordingDuration = duration;
        LogUtil.i(TAG, "stop media recorder, duration = " + duration);

        // Detached so callbacks raised during stop do not call stopVideoRecording again.
        mMediaRecorder.setOnErrorListener(null);
        mMediaRecorder.setOnInfoListener(null);
        boolean recordingResult = false;
        try {
            long start = System.currentTimeMillis();
            CameraPerformanceTestFile.BeginTrace("MediaRecorder.stop");
            mMediaRecorder.stop();
            CameraPerformanceTestFile.endTrace("MediaRecorder.stop");
            LogUtil.i(TAG, "MediaRecorder.stop cost:" + (System.currentTimeMillis() - start) + "ms");
            // The result is checked only when stop succeeds; a throwing stop leaves it false, so
            // the file is cleaned up.
            recordingResult = checkRecordingResult(duration, mVideoFilePathTemp, mVideoFD);
        } catch (Exception e) {
            LogUtil.w(TAG, "stopMediaRecorder: ", e);
        }

        LogUtil.i(TAG, "MediaRecorder has stopped");
        // The timer handler runs the end callback and short-video review even for failed clips.
        mRecordTimerHandler.obtainMessage(MSG_RECORD_SAVE_END,
                recordingResult ? STOP_RECORDING_SUCCESS : STOP_RECORDING_FAILED, 0, 0)
                .sendToTarget();
        return recordingResult;
    }

    /**
     * @return true if the recording is valid.
     */
    protected boolean checkRecordingResult(long duration, String filePathTemp,
                                           ParcelFileDescriptor fd) {
        // Base rule: valid when at least MIN_DURATION (100 ms); subclasses may also check the file
        // path or descriptor.
        return duration >= MIN_DURATION;
    }

    /**
     * The shutter is allowed only when open, with no snapshot in flight and a recorder present,
     * and then only when idle or recording and not yet stopping.
     */
    @Override
    public boolean isCaptureAccessible() {
        if (!mOpened || mVideoCapturing) {
            LogUtil.i(TAG, "sub mode can't shutter, opened = " + mOpened + ", "
                    + " video capturing = " + mVideoCapturing);
            return false;
        }
        if (mMediaRecorder == null) {
            LogUtil.i(TAG, "sub mode can't shutter, media recorder = " + mMediaRecorder);
            return false;
        }

        boolean canShutter = false;

        if (mRecordState == RECORD_IDLE) {
            canShutter = true;
        }

        // keepTime is only logged.
        long keepTime = 0;
        if (mRecordingStartTime != 0) {
            keepTime = SystemClock.uptimeMillis() - mRecordingStartTime;
        }

        LogUtil.i(TAG, "is sub mode can shutter, record state = " + mRecordState
                + ", keep recording time = " + keepTime);
        // Transitional states without mRecording, such as TO_IDLE, refuse the shutter.
        return canShutter || (mRecording && !mStopping);
    }

    /**
     * Adds a minimum-length rule to isCaptureAccessible: a stop is refused before
     * MIN_DURATION_LIMIT of recorded time, with a 10505 message (arg 1) to the UI.
     */
    @Override
    public boolean isVideoShutterAccessible() {
        boolean canShutter = isCaptureAccessible();
        if (!canShutter) return false;

        long recordingDuration = mRecordingDuration;
        if (mRecordingStartTime != 0) {
            recordingDuration += SystemClock.uptimeMillis() - mRecordingStartTime;
        }

        LogUtil.d(TAG, " recordingDuration:" + recordingDuration);
        // Example: 800 ms recorded, so the stop is refused; after 1,200 ms it is accepted. Paused
        // time is not counted.
        if (mRecording && recordingDuration < MIN_DURATION_LIMIT) {
            mModuleReference.getModuleOutput().postMessageToUi(10505, null, 1, 0);
            return false;
        }
        return true;
    }

    /**
     * Any state other than IDLE, transitional ones included, counts as capturing.
     */
    @Override
    public boolean isCapturing() {
        if (mRecordState != RECORD_IDLE) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isIdle() {
        return mOpened && (mRecordState == RECORD_IDLE);
    }

    /**
     * Long press starts a short clip when the product supports it and recording is allowed.
     */
    @Override
    public void onVideoShutterButtonLongPressed() {
        LogUtil.i(TAG, "handleVideoShutterButtonLongPressed: ");
        if (ProductConfig.isSupportShortVideo && isSupportShortVideo() && isRecordingAccessible()) {
            // Set before startVideoRecording so the timer, VIDEO_START's rebuild and
            // configMediaRecorder's 15,200 ms cap all see a short clip.
            mIsShortVideo = true;
            if (!mRecorderHasPrepared) {
                mModuleReference.getSettingProxy().notifyPictureSizeChanged();
                return;
            }
            startVideoRecording();
            AnalyticsManager.getInstance().setCameraModeName("Short video");
        }
    }

    /**
     * Recording is refused when closed, snapshotting, without a recorder, or while running or
     * paused; IDLE and TO_IDLE pass.
     */
    public boolean isRecordingAccessible() {
        if (!mOpened || mVideoCapturing) {
            LogUtil.w(TAG, "sub mode can't video, opened = " + mOpened + ", "
                    + " video capturing = " + mVideoCapturing);
            return false;
        }
        if (mMediaRecorder == null) {
            LogUtil.w(TAG, "sub mode can't video, media recorder = " + mMediaRecorder);
            return false;
        }
        if (mRecordState == RECORD_PROGRESS || mRecordState == RECORD_TO_PROGRESS
                || mRecordState == RECORD_PAUSE || mRecordState == RECORD_TO_PAUSE) {
            LogUtil.w(TAG, "sub mode can't video, video is working = ");
            return false;
        }
        return true;
    }

    public boolean isSupportShortVideo() {
        return ProductConfig.isSupportShortVideo;
    }

    /**
     * Releasing the long press ends a short clip.
     */
    @Override
    public void onVideoShutterButtonLongPressCanceled() {
        LogUtil.i(TAG, "handleVideoShutterButtonLongPressCanceled: ");
        if (mIsShortVideo)
            stopVideoRecording();
    }

    /**
     * Only a running clip is stopped; a paused one is left as it is.
     */
    @Override
    public void onCameraError() {
        if (mRecordState == RECORD_PROGRESS) {
            stopVideoRecording();
        }
    }

    @Override
    protected float getZoomRatio() {
        return mModuleReference.getFeatureManager().getZoomRatio();
    }

    @Override
    public void onZoomChanged(float ratio) {
        // audio zoom only applies while a recording is running
        if (mRecordSound
                && (mRecordState != RECORD_IDLE
                && mRecordState != RECORD_TO_IDLE)) {
            AudioFocusManager.setAudioZoom(ratio, isFrontCam());
        }
    }

    /**
     * Posted so the snapshot is built on the module handler, which also receives its capture
     * callback.
     */
    @Override
    public void onVideoSnapshotButtonClick() {
        mModuleReference.getHandler().post(() -> {
            LogUtil.i(TAG, "onVideoSnapshotButtonClick: ");
            takeVideoSnapshot();
        });
    }

    /**
     * Runs recorder and request work for start and stop on the module's handler thread, plus the
     * delayed brightness reset. It is also the audio-focus listener during recording.
     */
    class VideoHandler extends Handler implements AudioManager.OnAudioFocusChangeListener {
        static final int VIDEO_START = 1;
        static final int VIDEO_STOP = 2;
        static final int VIDEO_PAUSE = 3;
        static final int VIDEO_RESUME = 4;
        static final int VIDEO_SET_RECORD_REQUEST = 6;
        static final int RESET_BRIGHTNESS = 5;
        /**
         * Carries the outcome of VIDEO_SET_RECORD_REQUEST to the VIDEO_START that follows it 200
         * ms later.
         */
        private boolean videoRequest = false;

        public VideoHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Refused while already recording; otherwise applies the record request and keeps
                // its success in videoRequest.
                case VIDEO_SET_RECORD_REQUEST:
                    if (mRecordState == RECORD_PROGRESS || mRecordState == RECORD_TO_PROGRESS) {
                        LogUtil.w(TAG, "startVideoRecording: " +
                                "setRecordCaptureRequest, mRecordState = " + mRecordState);
                        videoRequest = false;
                        return;
                    } else {
                        videoRequest = true;
                        if (!setRecordCaptureRequest()) {
                            LogUtil.w(TAG, "startVideoRecording: setRecordCaptureRequest failed");
                            videoRequest = false;
                            return;
                        }
                        videoRequest = true;
                    }
                    break;
                case VIDEO_START:
                    // Without an applied request the start is undone: mRecording is cleared and
                    // the timer UI stopped, and the state stays IDLE.
                    if (!videoRequest) {
                        mRecording = false;
                        mRecordTimerHandler.sendEmptyMessage(MSG_RECORD_STOP);
                        return;
                    }
                    // Audio is recorded only when not muted and focus is granted; otherwise the
                    // clip is silent and, when focus is refused, the UI gets message 103.
                    boolean recordAudio = !isMute();
                    if (recordAudio) {
                        recordAudio = AudioFocusManager.getAudioFocus(mModuleReference.getAppContext(), this, mVideoHandler);
                        if (recordAudio)
                            AudioFocusManager.setAudioZoom(getZoomRatio(), isFrontCam());
                        if (!recordAudio) {
                            mModuleReference.getModuleOutput().postMessageToUi(103, null, 0, 0);
                        }
                    }
                    // TO_PROGRESS lets resetMediaRecorder rebuild here while blocking another
                    // SET_RECORD_REQUEST.
                    mRecordState = RECORD_TO_PROGRESS;
                    boolean flip = TextUtils.equals("on",
                            getPreferenceValueForKey("pref_capture_mirror_key"));
                    LogUtil.i(TAG, "handleMessage: " + mRecorderOrientation + ", capture=" + mModuleReference.getSettingProxy().getCaptureOrientation());
                    // Rebuild when anything baked into the prepared recorder has changed, for
                    // example a phone rotated from 0 to 90 since prepare, a short clip, or audio
                    // now unavailable while the recorder was prepared with sound.
                    boolean needReSet =
                            (mRecorderOrientation != mModuleReference.getSettingProxy().getCaptureOrientation()) ||
                                    mIsShortVideo ||
                                    mSdcardMounted != mModuleReference.getStorageProxy().isSdcardMounted() ||
                                    mLocationChanged ||
                                    mNeedResetMediaRecorder ||
                                    (recordAudio != mRecordSound)
                                    || (mFlip != flip && Utils.isFrontCamera(mModuleRequester.getCameraId()));
                    if (needReSet) {
                        // mRecordSound is updated first so configMediaRecorder builds the recorder
                        // with or without an audio source to match.
                        mRecordSound = recordAudio;
                        resetMediaRecorder();
                    }
                    // A failed start releases audio focus, resets audio zoom to 1.0 and returns to
                    // IDLE; startMediaRecorder has already rebuilt the recorder.
                    if (!startMediaRecorder()) {
                        if (mRecordSound) {
                            AudioFocusManager.releaseAudioFocus();
                            AudioFocusManager.setAudioZoom(1.0f, isFrontCam());
                        }
                        mRecordState = RECORD_IDLE;
                        mRecording = false;
                        mRecordTimerHandler.sendEmptyMessage(MSG_RECORD_STOP);
                        return;
                    }
                    mRecordState = RECORD_PROGRESS;
                    // A short clip asks for a preview frame bitmap, which MSG_RECORD_SAVE_END
                    // shows as the review.
                    if (mIsShortVideo) {
                        mModuleReference.getModuleOutput().requestPreviewFrameBitmap(false);
                    }
                    break;
                // Finishes a clip: sends analytics, stops the recorder, restores the preview
                // request and audio, saves or discards the file, rebuilds the recorder and resets
                // all recording state.
                case VIDEO_STOP:
                    LogUtil.i(TAG, "stop video record, record state = " + mRecordState);
                    // IDLE means the recorder never started, for example after stop removed
                    // VIDEO_START, so only the request and flags are reset.
                    if (mRecordState == RECORD_IDLE) {
                        resetRecordCaptureRequest();
                        mRecording = false;
                        mStopping = false;
                        mModuleReference.getStorageProxy().setVideoSaved(true);
                        return;
                    }
                    // TO_IDLE means another VIDEO_STOP is already running, so this one only marks
                    // the video saved.
                    if (mRecordState == RECORD_TO_IDLE) {
                        mModuleReference.getStorageProxy().setVideoSaved(true);
                        return;
                    }
                    // Does the cleanup for stops that did not go through stopVideoRecording, such
                    // as the message sent from onClose.
                    if (mRecording && !mStopping) {
                        mStopping = true;
                        mRecordTimerHandler.removeMessages(MSG_RECORD_UPDATE_TIME);
                        mVideoHandler.removeMessages(MSG_RECORD_SAVE_END);
                        mVideoHandler.removeMessages(VideoHandler.VIDEO_START);
                        mRecordTimerHandler.sendEmptyMessage(MSG_RECORD_STOP);
                    }
                    mRecordState = RECORD_TO_IDLE;
                    long duration = 0;
                    if (mRecordingStartTime != 0) {
                        duration = SystemClock.uptimeMillis() - mRecordingStartTime;
                    }
                    duration += mRecordingDuration;
                    // At 1,200 ms or more the HAL gets NT_STOP_RECORDING synchronously, except in
                    // CameraSlowMotionMode, and the UI gets 10505 with arg 0.
                    if(duration >= MIN_DURATION_LIMIT) {
                        if (CameraVideoMode.this instanceof CameraSlowMotionMode) {
                            LogUtil.d(TAG, "slowmo skip send NT_STOP_RECORDING to HAL");
                        } else {
                            LogUtil.d(TAG, "send NT_STOP_RECORDING to HAL");
                            mModuleRequester.setSync(SettingCharacteristics.NT_STOP_RECORDING,
                                    1, true);
                        }
                        mModuleReference.getModuleOutput().postMessageToUi(10505, null, 0, 0);
                    }
                    // Analytics use the same total duration, in seconds as a string; night and
                    // action flags are reported only in mode 5, and mode 7 reports time-lapse
                    // quality and speed.
                    VideoTrackInfo videoTrackInfo = new VideoTrackInfo();
                    videoTrackInfo.setVideo_mode(NTCameraDataTracking.convertVideoModeId(getModeId()));
                    videoTrackInfo.setExposure_adjust(mModuleReference.getFeatureManager().getEvValue() == 0 ? 0 : 1);
                    videoTrackInfo.setVideo_length(duration / 1000.0f + "");
                    if (getModeId() != 5) {
                        videoTrackInfo.setNightmode(0);
                        videoTrackInfo.setAction_mode(0);
                    } else {
                        videoTrackInfo.setNightmode(mSuperNightOn ? 1 : 0);
                        videoTrackInfo.setAction_mode(mVideoSuperEisOn ? 1 : 0);
                    }
                    videoTrackInfo.setHdr(mVideoHdrOn ? 1 : 0);
                    String flashMode_string = mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                            "pref_camera_flashmode_key");
                    videoTrackInfo.setFlash(CapturePhotoInfo.convertFlashMode(flashMode_string));
                    if (getModeId() == 7) {
                        CameraPreference timeLapseQuality = mModuleReference.getSettingProxy().getCameraPreference(
                                "pref_time_lapse_quality_key");
                        String time_lapse_string = timeLapseQuality.getValue();
                        videoTrackInfo.setQuality(VideoTrackInfo.convertTimeLapseQualit(time_lapse_string));
                        String speed_string = mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                                "pref_video_time_lapse_frame_interval_key");
                        videoTrackInfo.setSpeed(speed_string);
                    } else {
                        CameraPreference videoQuality = mModuleReference.getSettingProxy().getCameraPreference(
                                "pref_video_quality_key");
                        String quality = videoQuality.getValue();
                        videoTrackInfo.setQuality(VideoTrackInfo.convertVideoQuality(quality, getFps()));
                        videoTrackInfo.setSpeed("-1");
                    }

                    NTCameraDataTracking.getInstance().trackingData("video_info", videoTrackInfo.toString());
                    // Order: stop the recorder, return to the preview request, release audio, then
                    // reset the recorder object before handling the file.
                    boolean success = stopMediaRecorder();
                    resetRecordCaptureRequest();
                    if (mRecordSound) {
                        AudioFocusManager.releaseAudioFocus();
                        AudioFocusManager.setAudioZoom(1.0f, isFrontCam());
                    }
                    // After reset the recorder is back in its initial state and needs full
                    // configuration again.
                    if (mMediaRecorder != null)
                        mMediaRecorder.reset();
                    // A valid clip goes to the third-party caller (copy, review, hand-off) or is
                    // saved to the media provider; a failed copy is cleaned up.
                    if (success) {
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
                            success = saveVideoToMediaProvider(mIsShortVideo);
                            LogUtil.w(TAG, "stopVideoRecording: saveVideoToMediaProvider=" + success);
                        }
                    } else {
                        // An invalid clip is removed; if a photo was taken during it, the last
                        // thumbnail is reloaded.
                        cleanTempFile();
                        if (mSnapshotAfterStartRecord) {
                            mModuleReference.getStorageProxy().getLastThumbnail();
                        }
                        mModuleReference.getStorageProxy().setVideoSaved(true);
                    }
                    // A new recorder is prepared only while open and not paused, so the next
                    // shutter press can start at once.
                    if (isOpened() && !mIsPause) {
                        rePrepareMediaRecorder(mIsShortVideo);
                    }
                    // All per-clip state is reset only after the file is handled, which keeps new
                    // starts refused until this point.
                    mIsShortVideo = false;
                    mRecordingStartTime = 0;
                    mRecordingDuration = 0;
                    mRecordState = RECORD_IDLE;
                    mRecording = false;
                    mStopping = false;
                    break;
                // Restores the brightness saved at the touch and leaves touch mode.
                case RESET_BRIGHTNESS:
                    float brightness = (float) msg.obj;
                    modifyWindowBrightness(brightness, true);
                    isBrightnessTouchMode = false;
                default:
                    break;
            }
        }

        /**
         * Focus changes are only logged; recording goes on whatever the focus.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            LogUtil.i(TAG, "onAudioFocusChange: " + focusChange);
        }
    }

    /**
     * Video sessions use TEMPLATE_RECORD as their capture template.
     */
    @Override
    public int getCaptureTemplateType() {
        return CameraDevice.TEMPLATE_RECORD;
    }

    @Override
    public void onTemperatureUpdated(long l) {}

    /**
     * Lowers the preview fps at high thermal levels while recording and restores it when cooled or
     * idle. Only a change from the last applied state is sent.
     */
    @Override
    public void notifyTemperatureLevelUpdate(int level, int status) {
        LogUtil.i(TAG, "notifyTemperatureLevelUpdate " +
                "level: " + level + "  status: " + status + "  mRecording: " + mRecording);
        // Example: status 1 at level 10 while recording sets true; status -1 or not recording sets
        // false; status 1 below level 10 while recording keeps the old value.
        if (status == 1 && level >= LOWER_PREVIEW_FPS_TEMPERATURE_LEVEL
                && mRecording) {
            mCurNeedLowerPreviewFps = true;
        } else if (status == -1 || !mRecording) {
            mCurNeedLowerPreviewFps = false;
        }

        // Comparing with the last applied value keeps repeated updates at the same level from
        // writing the key again.
        if (mLastNeedLowerPreviewFps != mCurNeedLowerPreviewFps) {
            updatePreviewFpsWhenHighTemperature(mCurNeedLowerPreviewFps);
            mLastNeedLowerPreviewFps = mCurNeedLowerPreviewFps;
        }
    }

    /**
     * Applies video preference changes: LED state, quality and fps checks, camera-id switches,
     * session recreation, night and HDR exclusions, and flags that force a recorder rebuild at the
     * next start.
     */
    @Override
    public void onSharedPreferenceChanged(String key, String newValue) {
        super.onSharedPreferenceChanged(key, newValue);
        switch (key) {
            case "pref_video_record_red_light_key":
                LogUtil.i(TAG, "LedDebug: settingChanged: newValue" + newValue);
                if (newValue.equals("on")) {
                    operateRedLedLight(1);
                } else {
                    operateRedLedLight(0);
                }
                break;
            case "pref_camera_flashmode_key":
                LogUtil.i(TAG, "LedDebug: settingChanged: newValue" + newValue);
                if (!isFrontCam()) {
                    if (newValue.equals("led")) {
                        mModuleReference.getCameraDataTracking().trackingData("led_fill_light", 1);
                        mModuleReference.getFeatureManager().getLedController().sendOpenSessionMessage(3);
                        mModuleReference.getFeatureManager().getLedController().sendTurnOnAllLightMessage(3);
                    } else {
                        mModuleReference.getFeatureManager().getLedController().sendTurnOffAllLightMessage(3);
                        operateRedLedLight(0);
                    }
                }
                break;
            // Back camera: quality and fps are checked against SAT limits. Front camera on one
            // product: 60 fps with quality "8" drops quality to "6".
            case "pref_video_fps_key":
                if (!isFrontCam()) {
                    checkQualityFpsExclusive(key, newValue);
                } else {
                    if (ProductConfig.isProductOf(ProductConfig.ProductName.P23111Pro)
                            &&"8".equals(mModuleReference.getSettingProxy().getCameraPreference("pref_video_quality_key").getValue())
                            && "60".equals(newValue)) {
                        mModuleReference.getSettingProxy().getCameraPreference("pref_video_quality_key").setValue("6");
                    }
                }
                // When checkCameraIdRestriction switched the camera id the session is not
                // recreated here; otherwise it is.
                if (!checkCameraIdRestriction(key, newValue))
                    mModuleRequester.recreateSession();
                break;
            case "pref_video_quality_key":
                LogUtil.i(TAG, "checkQualityFpsExclusive, videoQualityPref.getValue() 11 vq = ");
                checkQualityFpsExclusive(key, newValue);
                if (!checkCameraIdRestriction(key, newValue))
                    mModuleRequester.recreateSession();
                break;
            // Both settings change the session, so it is rebuilt.
            case "pref_video_stabilization_key":
            case "pref_video_hdr_plus_key":
                mModuleRequester.recreateSession();
                break;
            // Turning SHDR on resets night video and clears the night hint. If the camera id
            // changed and quality is "8", fps is set to "30".
            case "pref_video_shdr_key": {
                mVideoHdrOn = TextUtils.equals(newValue, "on");
                if (mVideoHdrOn) {
                    mModuleReference.getSettingProxy().getCameraPreference(
                            "pref_video_night_key").resetValue();
                    mOutputInterface.postMessageToUi(10301, true, -1, 0);
                    mHasClearAsdResult = true;
                }
                boolean is4kVideo = "8".equals(mModuleReference.getSettingProxy()
                        .getCameraPreference("pref_video_quality_key").getValue());
                if (checkCameraIdRestriction(key, newValue)) {
                    if (is4kVideo && mVideoHdrOn) {
                        mModuleReference.getSettingProxy().getCameraPreference("pref_video_fps_key").setValue("30");
                    }
                } else {
                    mModuleRequester.recreateSession();
                }
                break;
            }
            case "pref_video_beauty_key":
                break;
            // The value is written back to the setting store; turning night off clears the night
            // hint.
            case "pref_video_night_key":
                mSuperNightOn = "on".equals(newValue);
                mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_video_night_key", mSuperNightOn ? "on" : "off");
                if (!mSuperNightOn && mOutputInterface != null) {
                    mOutputInterface.postMessageToUi(10301, true, -1, 0);
                }
                if (!checkCameraIdRestriction(key, newValue))
                    mModuleRequester.recreateSession();
                break;
            // Super EIS resets zoom; turning it on resets night video. Without a camera switch the
            // quality picker is updated before the session is rebuilt.
            case "pref_video_super_eis_key":
                mVideoSuperEisOn = TextUtils.equals(newValue, "on");
                mModuleReference.getFeatureManager().resetZoomRatio();
                if (mVideoSuperEisOn) {
                    mModuleReference.getSettingProxy().getCameraPreference(
                            "pref_video_night_key").resetValue();
                    mOutputInterface.postMessageToUi(
                            10301, true, -1, 0);
                    mHasClearAsdResult = true;
                }
                if (!checkCameraIdRestriction(key, newValue)) {
                    handleQualityAndFps(mModuleRequester.getCameraId());
                    mModuleRequester.recreateSession();
                }
                break;
            // Auto macro is sent to the HAL only in mode 5 on a SAT camera.
            case "pref_auto_macro_select_key": {
                if (5 == mModeId &&
                        Utils.isSatCamera(mModuleRequester.getCameraId())) {
                    int isAutoMacroOn = "on".equals(newValue) ? 1 : 0;
                    mModuleRequester.set(
                            SettingCharacteristics.NT_AUTO_MACRO_ENABLE, (byte)isAutoMacroOn, true);
                }
                break;
            }
            // These settings take effect when VIDEO_START rebuilds the recorder for the next clip.
            case "pref_camera_videomute_key":
            case "pref_video_time_lapse_frame_interval_key":
            case "pref_video_encoder_key": {
                mNeedResetMediaRecorder = true;
                break;
            }
            // The location tag is set at configure time, so VIDEO_START rebuilds the recorder when
            // it changes.
            case "pref_camera_recordlocation_key":
                mLocationChanged = true;
                break;
            default:
                LogUtil.w(TAG, "onSharedPreferenceChanged, key = " + key);
                break;
        }
    }

    /**
     * Picks the back camera that the video settings need, in priority order: super EIS limited to
     * wide angle, wide angle for SHDR or night below 1.0x, first back for any effect, SAT within
     * its quality and fps limits, then wide angle or first back by zoom.
     */
    private int getNextCameraIdByVideoSettingAndConfig(float zoomRatio, boolean videoSuperEisOn, boolean videoNightOn, boolean videoHdrOn, String quality, String videoFps) {
        LogUtil.d(TAG, "getNextCameraIdByVideoSettingAndConfig() called with: " +
                "zoomRatio = [" + zoomRatio + "], superEisOn = [" + videoSuperEisOn +
                "], videoNightOn = [" + videoNightOn + "], videoHdrOn = [" + videoHdrOn +
                "], videoQuality = [" + quality + "], videoFps = [" + videoFps + "]");
        // Example: super EIS on with the wide-angle-only flag returns wide angle at any zoom.
        if (ProductConfig.isVideoSuperEisOnlyUwSupport && videoSuperEisOn) {
            return Utils.getWideAngleCameraId();
        }
        if (zoomRatio < 1.0f) {
            if (videoHdrOn && ProductConfig.isSupportVideoSHDRUW) {
                return Utils.getWideAngleCameraId();
            }
            if (videoNightOn && ProductConfig.isSupportNightVideoUW) {
                return Utils.getWideAngleCameraId();
            }
        }
        // Example: zoom 2.0 with night on gives the first back camera.
        if (videoSuperEisOn || videoHdrOn || videoNightOn) {
            return Utils.getFirstBackCameraId();
        }
        // Example: a product limited to SAT at 1080p 30 fps, with quality "6" at "60" fps and zoom
        // 1.0, gives the first back camera.
        if (ProductConfig.isSupportSAT && ProductConfig.isVideoSupportSAT) {
            if (ProductConfig.isVideoSatOnly1080p30fpsSupport) {
                if ("6".equals(quality) && "30".equals(videoFps)) {
                    return Utils.getSatCameraId();
                }
                return zoomRatio < 1.0f ? Utils.getWideAngleCameraId() : Utils.getFirstBackCameraId();
            }
            if (!ProductConfig.is4k60SupportSat
                    && "8".equals(quality) && "60".equals(videoFps)) {
                return zoomRatio < 1.0f ? Utils.getWideAngleCameraId() : Utils.getFirstBackCameraId();
            }
            return Utils.getSatCameraId();
        }
        return zoomRatio < 1.0f ? Utils.getWideAngleCameraId() : Utils.getFirstBackCameraId();

    }

    /**
     * @return true if exchange camera id and config done.
     */
    private boolean checkCameraIdRestriction(String key, String newValue) {
        // Only these five keys can change the camera id, and front cameras are never switched.
        // True means pref_camera_id_key was written, and callers skip recreateSession.
        if (!"pref_video_super_eis_key".equals(key)
                && !"pref_video_shdr_key".equals(key)
                && !"pref_video_night_key".equals(key)
                && !"pref_video_fps_key".equals(key)
                && !"pref_video_quality_key".equals(key))
            return false;
        int cameraId = mModuleRequester.getCameraId();
        if (Utils.isFrontCamera(cameraId)) return false;
        boolean videoSuperEisOn = "on".equals(mModuleReference.getSettingProxy().
                getCameraPreference("pref_video_super_eis_key").getValue());
        boolean videoHdrOn = "on".equals(mModuleReference.getSettingProxy().
                getCameraPreference("pref_video_shdr_key").getValue());
        boolean videoNightOn = "on".equals(mModuleReference.getSettingProxy().
                getCameraPreference("pref_video_night_key").getValue());
        // Fps and quality come from the data-depot values rather than getValue.
        String videoFps = mModuleReference.getSettingProxy().
                getCameraPreference("pref_video_fps_key").getDataDepotValue();
        String videoQuality = mModuleReference.getSettingProxy().
                getCameraPreference("pref_video_quality_key").getDataDepotValue();
        float zoomRatio = getZoomRatio();
        // A wide-angle camera at zoom 1.0 or more is passed as 0.6 so the choice stays on the
        // below-1.0 branches.
        int nextCameraId = getNextCameraIdByVideoSettingAndConfig(Utils.isWideAngleCam(cameraId) && zoomRatio >= 1.0f ? 0.6f : zoomRatio, videoSuperEisOn, videoNightOn, videoHdrOn, videoQuality, videoFps);

        LogUtil.d(TAG, "nextCameraId:" + nextCameraId);
        // Only a different id is written, so unchanged settings keep the current session.
        if (cameraId != nextCameraId) {
            mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_camera_id_key", String.valueOf(nextCameraId));
            return true;
        }

        return false;
    }

    /**
     * Checks the quality and fps pair against SAT support, may lower fps or quality, and moves the
     * camera id off SAT or onto SAT to match.
     */
    private void checkQualityFpsExclusive(String newKey, String newValue) {
        CameraPreference videoQualityPref = mModuleReference.getSettingProxy().getCameraPreference("pref_video_quality_key");
        CameraPreference videoFpsPref = mModuleReference.getSettingProxy().getCameraPreference("pref_video_fps_key");

        boolean allow = true;
        boolean is4kVideo = "8".equals(videoQualityPref.getValue());
        LogUtil.i(TAG, "checkQualityFpsExclusive, videoQualityPref.getValue() 11 vq = " + videoQualityPref);
        LogUtil.i(TAG, "checkQualityFpsExclusive, videoQualityPref.getValue() 11 videoFps = " + videoFpsPref);
        int currentID = mModuleRequester.getCameraId();
        boolean isCurrentCamerSat = Utils.isSatCamera(currentID);
        // Example: on SAT, picking quality "8" while fps is "60" without is4k60SupportSat sets
        // allow to false and leaves SAT; without is4k60Support fps also becomes "30".
        if ("pref_video_quality_key".equals(newKey)) {
            // 4K at 60 fps: SAT is allowed only if the product has SAT 4K60 support. fps drops to
            // 30 when the product cannot do 4K60 at all.
            if ("8".equals(newValue) && "60".equals(videoFpsPref.getValue())) {
                allow = ProductConfig.is4k60SupportSat;
                if (!ProductConfig.is4k60Support) {
                    videoFpsPref.setValue("30");
                }
            }
        } else if ("pref_video_fps_key".equals(newKey)) {
            if ("60".equals(newValue) && is4kVideo) {
                allow = ProductConfig.is4k60SupportSat;
                if (!ProductConfig.is4k60Support) {
                    videoQualityPref.setValue("6");
                }
            }
        }
        // On products where SAT handles only 1080p 30 fps, that pair alone decides allow, whatever
        // was computed above.
        if (ProductConfig.isVideoSatOnly1080p30fpsSupport) {
            allow = ("6".equals(videoQualityPref.getValue()) && "30".equals(videoFpsPref.getValue()));
        }
        // A refused SAT camera moves to wide angle below 1.0x zoom and to the first back camera
        // otherwise.
        if (isCurrentCamerSat) {
            if (!allow) {
                mModuleReference.getSettingProxy()
                        .setPreferenceValueToKey("pref_camera_id_key",
                                String.valueOf(getZoomRatio() < 1.0f ? Utils
                                .getWideAngleCameraId() : Utils.getFirstBackCameraId()));
            }
        } else {
            // A back camera that SAT can replace moves to SAT only when allowed and no HDR, night
            // or super EIS is on.
            if (ProductConfig.isSupportSAT && ProductConfig.isVideoSupportSAT
                    && Utils.isCameraSameFacingWithSat(currentID)) {
                if (allow) {
                    boolean videoHdrOn = "on".equals(getPreferenceValueForKey("pref_video_shdr_key"));
                    boolean videoNightOn = "on".equals(getPreferenceValueForKey("pref_video_night_key"));
                    boolean videoSuperEisOn = "on".equals(getPreferenceValueForKey("pref_video_super_eis_key"));
                    if (!videoHdrOn && !videoNightOn && !videoSuperEisOn) {
                        mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_camera_id_key", String.valueOf(Utils.getSatCameraId()));
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the recorder only while idle or just before start (TO_PROGRESS); with no profile
     * the old recorder and the reset flag stay as they are.
     */
    private void resetMediaRecorder() {
        LogUtil.i(TAG, "resetMediaRecorder: ");
        if (mRecordState == RECORD_IDLE || mRecordState == RECORD_TO_PROGRESS) {
            CamcorderProfile profile = mModuleReference.getVideoCamcorderProfile();
            if (profile == null) {
                LogUtil.w(TAG, "onSharedPreferenceChanged, CamcorderProfile is null");
            } else {
                if (mMediaRecorder != null)
                    mMediaRecorder.release();
                createAndInitRecorder();
                mNeedResetMediaRecorder = false;
            }
        }
    }

    /**
     * Reads the face-detection setting; false when the module reference is null.
     */
    private boolean isFaceDetectionEnable() {
        if (mModuleReference != null) {
            return mModuleReference.getSettingProxy().isOnSettingOption("pref_face_detect_key");
        }
        LogUtil.i(TAG, "isFaceDetectionEnable mModuleReference==null return false ");
        return false;
    }

    /**
     * Turns the SPRD 3DNR key on and posts UI message 105 when an output interface exists.
     */
    private void openVideo3DNR(CaptureRequest.Builder builder) {
        SprdSettingKeys.getInstance().setCaptureRequestKeyInteger(
                builder, SprdSettingKeys.CONTROL_SPRD_3DNR_ENABLED, 1);
        if (mOutputInterface != null) {
            mOutputInterface.postMessageToUi(105, null, 0, 0);
        }
    }

    private void closeVideo3DNR(CaptureRequest.Builder builder) {
        SprdSettingKeys.getInstance().setCaptureRequestKeyInteger(
                builder, SprdSettingKeys.CONTROL_SPRD_3DNR_ENABLED, 0);
    }

    /**
     * Makes the codec surface and a prepared recorder for a new session. Returns false when there
     * is no profile or when both already exist.
     */
    private boolean initSurfaceRecorder() {
        LogUtil.i(TAG, "onCreate: ");
        CamcorderProfile profile = mModuleReference.getVideoCamcorderProfile();
        if (profile == null) {
            LogUtil.w(TAG, "initial MediaRecorder, CamcorderProfile: null");
            return false;
        }

        // configOutputStream clears mCodecSurface first, so this early return applies only to
        // other callers.
        if (mCodecSurface != null && mMediaRecorder != null) {
            LogUtil.w(TAG, "codec surface and media recorder has been initialized");
            return false;
        }

        CameraPerformanceTestFile.BeginTrace("initialMediaRecorder");
        // The surface must exist before createAndInitRecorder, which binds it as the recorder
        // input.
        mCodecSurface = configCodecSurface();
        LogUtil.i(TAG, "initialMediaRecorder, mMediaRecorder = " + mMediaRecorder);

        if (mMediaRecorder != null) {
            LogUtil.i(TAG, "initialMediaRecorder, release old media recorder: " + mMediaRecorder);
            mMediaRecorder.release();
        }
        createAndInitRecorder();
        CameraPerformanceTestFile.endTrace("initialMediaRecorder");
        return true;
    }

    /**
     * Hook giving the recorder input surface; subclasses may supply another surface.
     */
    protected Surface configCodecSurface() {
        return mImageReaderManager.getMediaCodecSurface();
    }

    /**
     * Releases the recorder, removes an unsaved output and uninitializes mask detection.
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
     * Makes, configures and prepares a new recorder on mCodecSurface. On any exception the
     * recorder and codec surface are dropped, so addSessionSurfaces leaves the codec surface out
     * of the session.
     */
    private void createAndInitRecorder() {
        LogUtil.i(TAG, "createAndInitRecorder: ");
        try {
            mMediaRecorder = new MediaRecorder();
            configMediaRecorder(mMediaRecorder);
            mMediaRecorder.setInputSurface(mCodecSurface);
            long startTime = System.currentTimeMillis();
            mMediaRecorder.prepare();
            // Set only after prepare succeeds; it stays set until a later rebuild fails.
            mRecorderHasPrepared = true;
            LogUtil.i(TAG, "createAndInitRecorder MediaRecorder.prepare time = " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            // The codec surface is released too, so the next session creation asks for a fresh
            // one.
            mMediaRecorder.release();
            mMediaRecorder = null;
            mRecorderHasPrepared = false;
            if (mCodecSurface != null) {
                mCodecSurface = null;
                mImageReaderManager.releaseCodecSurface();
            }
            LogUtil.e(TAG, "createAndInitRecorder error, e = ", e);
        }
    }

    /**
     * Picks the AE target fps range from the fps setting and effects, writes it to the builder and
     * keeps it in mFpsRange for configPreview's skip count. Fps is parsed as an integer, so a
     * non-numeric value throws.
     */
    protected void configAeFpsRange(CaptureRequest.Builder builder, boolean isRecordRequest) {
        int lower;
        int fps = Integer.parseInt(getFps());
        boolean is4kVideo = "8".equals(getPreferenceValueForKey("pref_video_quality_key"));

        LogUtil.i(TAG, "configAeFpsRange: origin=" + fps);
        Range<Integer> ret;
        // Plain 30 fps: the HAL range is narrowed to the product lower bound when that bound lies
        // strictly inside it. Example: HAL [15,30] with lower 24 gives [24,30]; lower 30 keeps
        // [15,30].
        if (fps == 30 && "off".equals(getPreferenceValueForKey("pref_video_stabilization_key"))
                && "off".equals(getPreferenceValueForKey("pref_video_shdr_key"))
                && "off".equals(getPreferenceValueForKey("pref_video_night_key"))) {
            int cameraId = mModuleRequester.getCameraId();
            SettingCharacteristics settingCharacteristics = mModuleReference.getSettingProxy().getSettingCharacteristics();
            Range<Integer> r = settingCharacteristics.getAeTargetFpsRange(mModeId, cameraId);
            lower = is4kVideo ? sAeFps4k30Lower : sAeFps30Lower;
            int minLower = r.getLower();
            int maxLower = r.getUpper();
            // A bound at or outside the HAL range would make an empty or invalid range, so the HAL
            // range is kept.
            if (lower > minLower && lower < maxLower) {
                ret = r.intersect(Integer.valueOf(lower), Integer.valueOf(maxLower));
            } else {
                ret = r;
            }
        } else if (fps == 30) {
            // 30 fps with effects: night gives [night lower, 30], front SHDR gives a fixed
            // [30,30], others use the 30 fps lower bound (4K or not).
            if ("on".equals(getPreferenceValueForKey("pref_video_night_key")))
                ret = new Range<>(sNightAeFps30Lower, fps);
            else if (isFrontCam() && "on".equals(getPreferenceValueForKey("pref_video_shdr_key"))) {
                ret = new Range<>(fps, fps);
            }else
                ret = new Range<>(is4kVideo ? sAeFps4k30Lower : sAeFps30Lower, fps);
        } else if (fps == 60)
            ret = new Range<>(sAeFps60Lower, fps);
        else
            ret = new Range<>(fps - 1, fps);
        LogUtil.i(TAG, "configAeFpsRange: final=" + ret);
        // Other fps values use [fps − 1, fps]; for example 24 gives [23,24], and 60 gives [60 fps
        // lower, 60].
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, ret);
        // At 60 fps, or 4K on ProductConfig.isMTK, the face detection period key is set to the
        // product value.
        if (fps == 60 || (is4kVideo && ProductConfig.isMTK)) {
            SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_FACED_ETECTION_PERIOD_KEY,
                    ProductConfig.FACE_DETECTION_PERIOD);
            LogUtil.i(TAG, "configAeFpsRange set face_detection_period to " + ProductConfig.FACE_DETECTION_PERIOD);
        }
        // Stored for configPreview, which derives mAeSkipFrames from its upper bound.
        mFpsRange = ret;
    }

    /**
     * Before a camera switch the algorithm policy gets the new id, LED sessions follow the facing,
     * and the quality picker is updated for the new camera.
     */
    @Override
    public void onCameraIdWillChange(int cameraId) {
        AlgoPolicy.setCurrentCameraId(cameraId);
        super.onCameraIdWillChange(cameraId);
        boolean need = isFrontCam();
        handleLedCameraIdChanged(need);
        handleQualityAndFps(cameraId);
    }

    /**
     * Chooses the session type from third-party launch, SHDR, night, standard stabilization, fps
     * and memory. Example: none of the effects at "30" fps gives 36872, at "60" gives 0; night on
     * ProductConfig.isMTK gives 61447 before other checks.
     */
    @Override
    public int getSessionType() {
        if (isThirdParty())
            return 36872;
        boolean videoHdrOn = "on".equals(getPreferenceValueForKey("pref_video_shdr_key"));
        boolean videoStabilizationOn = "standard".equals(getPreferenceValueForKey("pref_video_stabilization_key"));
        boolean videoNightOn = "on".equals(getPreferenceValueForKey("pref_video_night_key"));
        if (ProductConfig.isMTK && videoNightOn) {
            return 61447;
        }
        // Stabilization counts only when its value is "standard".
        if (!videoHdrOn && !videoNightOn && !videoStabilizationOn) {
            String fps = getPreferenceValueForKey("pref_video_fps_key");
            if ("30".equals(fps))
                return 36872;
            return 0;
        }
        // HDR or night without stabilization shares the third-party type; stabilization with 4K 60
        // fps on an 8 GB config gets 61444, anything else 61448.
        if (videoHdrOn && !videoStabilizationOn || videoNightOn && !videoStabilizationOn) {
            return 36872;
        }
        if (isUhd60FPS() && ((CameraActivity) mModuleReference.getActivity()).is8gMemoryConfig()) {
            return 61444;
        }
        return 61448;
    }

    /**
     * Back cameras only: super EIS, or SHDR on wide angle, forces quality "8" to "6" and locks the
     * picker; otherwise the picker is clickable when it has more than one entry.
     */
    protected void handleQualityAndFps(int cameraId) {
        LogUtil.i(TAG, "handleQualityAndFps, videoQualityPref.getValue() 00");
        if (!Utils.isBackCamera(cameraId)) return;
        IconListPreference videoQualityPref = (IconListPreference)getPreferenceForKey("pref_video_quality_key");
        CameraPreference videoHdr = getPreferenceForKey("pref_video_shdr_key");
        CameraPreference videoSuperEis = getPreferenceForKey("pref_video_super_eis_key");
        if (videoQualityPref == null || videoHdr == null || videoSuperEis == null) return;
        boolean disable8k=false;

        // Quality "8" is the 4K setting in startVideoRecording's mapping.
        if((Utils.isWideAngleCam(cameraId) && "on".equals(videoHdr.getValue()))
                || "on".equals(videoSuperEis.getValue())){
            disable8k=true;
        }
        if(disable8k){
            if ("8".equals(videoQualityPref.getValue()))
                videoQualityPref.setValue("6");
            videoQualityPref.setClickable(false);
        }else{
            videoQualityPref.setClickable(videoQualityPref.getEntries().length > 1);
        }
    }

    /**
     * Front cameras close LED session 3; back cameras reopen it and turn all lights on when the
     * flash mode is "led".
     */
    private void handleLedCameraIdChanged(boolean isFront) {
        if (isFront) {
            mModuleReference.getFeatureManager().getLedController().sendCloseSessionMessage(3);
        } else {
            String flashmode = getPreferenceValueForKey("pref_camera_flashmode_key");
            if ("led".equals(flashmode)) {
                LogUtil.i(TAG, "LedController, cameraId back ,need open session");
                mModuleReference.getFeatureManager().getLedController().sendOpenSessionMessage(3);
                mModuleReference.getFeatureManager().getLedController().sendTurnOnAllLightMessage(3);
            }
        }
    }


    /**
     * Message 2 (touch) temporarily raises a thermally lowered brightness, 10501 toggles SAT zoom
     * in the HAL, and 10504 stops a running clip.
     */
    @Override
    public void handleUiMessage(int msgId, int msgArg, Object object) {
        if (msgId == 2) {
            LogUtil.d(TAG, "CameraPower：receive ui touch event");
            try {

                // A touch during an active raise only restarts the reset delay, keeping the
                // brightness saved at the first touch.
                if (isBrightnessTouchMode && mVideoHandler.hasMessages(VideoHandler.RESET_BRIGHTNESS)) {
                    mVideoHandler.removeMessages(VideoHandler.RESET_BRIGHTNESS);
                    Message message = Message.obtain();
                    message.what = VideoHandler.RESET_BRIGHTNESS;
                    message.obj = brightnessBeforeRestAction;
                    mVideoHandler.sendMessageDelayed(message, brightnessResetDelayTime);
                } else {
                    // The current brightness is saved before raising so RESET_BRIGHTNESS can
                    // restore it.
                    brightnessBeforeRestAction = Utils.floatValueConvert(getWindowBrightness());
                    // A raise happens only while a thermal reduction is in effect and the current
                    // value is below ENTER_BRIGHTNESS.
                    if (videoBrightnessConfig.isEffectStatus()
                            && VideoBrightnessReduceService.ENTER_BRIGHTNESS > brightnessBeforeRestAction) {
                        isBrightnessTouchMode = true;
                        LogUtil.i(TAG, "change touch brightness from "
                                + brightnessBeforeRestAction + ">>>>>>" + videoBrightnessConfig.getOriginalBrightness());
                        if (VideoBrightnessReduceService.ENTER_BRIGHTNESS != videoBrightnessConfig.getOriginalBrightness()) {
                            videoBrightnessConfig.setOriginalBrightness(VideoBrightnessReduceService.ENTER_BRIGHTNESS);
                        }
                        modifyWindowBrightness(VideoBrightnessReduceService.ENTER_BRIGHTNESS, true);
                        Message message = Message.obtain();
                        message.what = VideoHandler.RESET_BRIGHTNESS;
                        message.obj = brightnessBeforeRestAction;
                        mVideoHandler.sendMessageDelayed(message, brightnessResetDelayTime);
                    } else {
                        LogUtil.i(TAG, "do not need to change touch brightness");
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else if (msgId == 10501) {
            // msgArg 1 enables and any other value disables.
            mModuleRequester.set(SettingCharacteristics.NT_SAT_ZOOM_ENABLE, (byte) (msgArg == 1 ? 1 : 0), true);
        } else if (msgId == 10504) {
            LogUtil.i(TAG, "cmd ui shut down  mRecording: " + mRecording);
            if (mRecording) {
                stopVideoRecording();
            }
        }
    }

    /**
     * Applies thermal brightness. status -1 ends the reduction by restoring the original
     * brightness; otherwise status / 255 is the target, applied only when it is below the current
     * value.
     */
    @Override
    public void onTemperatureLevelUpdate(int temperature, int status) {
        LogUtil.i(TAG, "onTemperatureLevelUpdate :" + temperature + ", " + status);
        // Example: status 204 gives 204 / 255 = 0.8 before floatValueConvert; status -1 is passed
        // through unchanged.
        float targetBrightness = status == -1 ? status : Utils.floatValueConvert(status * 1.0f / 255);

        // Cooling restores only when a reduction is in effect, and the effect flag is set to
        // false.
        if (status == -1 && videoBrightnessConfig.isEffectStatus()) {
            LogUtil.i(TAG, "onTemperatureLevelUpdate, cool down, change brightness :" + videoBrightnessConfig.getCurrentBrightness() + ">>>>>>" + videoBrightnessConfig.getOriginalBrightness());
            modifyWindowBrightness(videoBrightnessConfig.getOriginalBrightness(), false);
        } else if (videoBrightnessConfig.getCurrentBrightness() > targetBrightness) {
            LogUtil.i(TAG, "onTemperatureLevelUpdate, change brightness from:" + videoBrightnessConfig.getCurrentBrightness() + ">>>>>>" + targetBrightness);
            modifyWindowBrightness(targetBrightness, true);
        } else {
            LogUtil.i(TAG, "onTemperatureLevelUpdate, do not need change, currentBright:" + videoBrightnessConfig.getCurrentBrightness() + ", targetBrightness:" + status);
        }
    }

    /**
     * Stores CameraActivity.CUSTOM_DEFAULT_BRIGHTNESS as the current brightness, not the reported
     * value.
     */
    @Override
    public void onScreenBrightnessChange(int currentBrightness) {
        LogUtil.i(TAG, "onScreenBrightnessChange :" + currentBrightness + ", " + CameraActivity.CUSTOM_DEFAULT_BRIGHTNESS);
        videoBrightnessConfig.setCurrentBrightness(CameraActivity.CUSTOM_DEFAULT_BRIGHTNESS);
    }

    @Override
    public void highTemperatureQuit() {
        LogUtil.i(TAG, "informHighTemperatureQuit received");
    }

    /**
     * Ends any brightness change when recording stops or the mode closes; nothing happens before
     * open has created the config.
     */
    private void resetSystemBrightnessSettings() {
        if (videoBrightnessConfig != null) {
            LogUtil.i(TAG, "resetSystemBrightness, change:" + videoBrightnessConfig.getCurrentBrightness() + ">>>>>>" + videoBrightnessConfig.getOriginalBrightness());
            // Without camera brightness config support, -1
            // (WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) hands control back to the
            // system, but only if a reduction is in effect; with support the window goes to
            // ENTER_BRIGHTNESS.
            if (!ProductConfig.isSupportCameraBrightnessConfig) {
                if (videoBrightnessConfig.isEffectStatus()) {
                    modifyWindowBrightness(-1, false);
                } else {
                    LogUtil.i(TAG, "videoBrightness effect status :" + videoBrightnessConfig.isEffectStatus() + ", do nothing");
                }
            } else {
                modifyWindowBrightness(VideoBrightnessReduceService.ENTER_BRIGHTNESS, false);
            }
        } else {
            LogUtil.w(TAG, "resetSystemBrightness failed");
        }
    }

    /**
     * Starts each open with original and current brightness set to the activity default and no
     * reduction in effect.
     */
    private void initVideoBrightnessConfig() {
        videoBrightnessConfig = new VideoBrightnessConfig();
        float current = Utils.floatValueConvert(CameraActivity.CUSTOM_DEFAULT_BRIGHTNESS);
        videoBrightnessConfig.setOriginalBrightness(current);
        videoBrightnessConfig.setCurrentBrightness(current);
        videoBrightnessConfig.setEffectStatus(false);
        LogUtil.i(TAG, "init videoBrightConfig, video brightness:" + videoBrightnessConfig.toString());
    }

    /**
     * True only for quality "8" with "60" fps; false when the module reference or quality
     * preference is missing.
     */
    private boolean isUhd60FPS() {
        if (mModuleReference != null) {
            boolean vq = false;
            CameraPreference videoQualityPref = mModuleReference.getSettingProxy().getCameraPreference("pref_video_quality_key");
            if (videoQualityPref != null) {
                vq = "8".equals(videoQualityPref.getValue());
            }
            boolean videoFps = "60".equals(getPreferenceValueForKey("pref_video_fps_key"));
            if (vq && videoFps) {
                return true;
            }
        }
        return false;
    }

    /**
     * Attributes are read on the calling thread but applied on the UI thread, and the config is
     * updated inside that runnable, so it may not be updated yet when this call returns.
     */
    private void modifyWindowBrightness(final float targetValue, final boolean isEffectStatus) {
        if (mModuleReference != null && mModuleReference.getActivity() != null) {
            final Window window = mModuleReference.getActivity().getWindow();
            final WindowManager.LayoutParams lp = window.getAttributes();
            mModuleReference.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.i(TAG, "modifyWindowBrightness from :" + lp.screenBrightness + ", to :" + targetValue);
                    lp.screenBrightness = targetValue;
                    window.setAttributes(lp);
                    videoBrightnessConfig.setCurrentBrightness(targetValue);
                    videoBrightnessConfig.setEffectStatus(isEffectStatus);
                }
            });
        }
    }

    /**
     * Falls back to ENTER_BRIGHTNESS when there is no activity.
     */
    private float getWindowBrightness() {
        float windowBrightness = VideoBrightnessReduceService.ENTER_BRIGHTNESS;
        if (mModuleReference != null && mModuleReference.getActivity() != null) {
            windowBrightness = mModuleReference.getActivity().getWindow().getAttributes().screenBrightness;
        }
        LogUtil.i(TAG, "getWindowBrightness :" + windowBrightness);
        return windowBrightness;
    }

    /**
     * Copies the clip to the caller's output URI in 4 KB chunks, from the temp file or the
     * MediaStore URI. Any exception sets mThirdPartySaveFailed; without a caller URI the clip is
     * saved to the media provider instead.
     */
    private void saveThirdPartyData() {
        LogUtil.i(TAG, "saveThirdPartyData begin");
        mThirdPartySaveFailed = false;
        Uri data = mModuleReference.getSettingProxy().getMediaStoreOutPut();
        if (data != null) {
            Context context = mModuleReference.getAppContext();
            ContentResolver resolver = context.getContentResolver();
            if (mVideoFilePathTemp != null) {
                File file = new File(mVideoFilePathTemp);
                try (OutputStream lOutputStream = resolver.openOutputStream(data);
                     InputStream in = new FileInputStream(file)) {
                    // A null stream returns without setting the failure flag, so the caller goes
                    // on to the review path.
                    if (lOutputStream == null) {
                        return;
                    }
                    byte[] buf = new byte[4096];
                    int n = -1;
                    while ((n = in.read(buf)) != -1) {
                        lOutputStream.write(buf, 0, n);
                    }
                    LogUtil.i(TAG, "saveThirdPartyData end");
                } catch (FileNotFoundException e) {
                    mThirdPartySaveFailed = true;
                    LogUtil.e(TAG, "saveThirdPartyData fileNotFoundException", e);
                } catch (Exception e) {
                    mThirdPartySaveFailed = true;
                    LogUtil.e(TAG, "saveThirdPartyData fileNotFoundException", e);
                }
            } else if (mVideoUri != null) {
                try (OutputStream lOutputStream = resolver.openOutputStream(data);
                    InputStream in = resolver.openInputStream(mVideoUri)) {
                    if (in == null || lOutputStream == null) {
                        return;
                    }
                    byte[] buf = new byte[4096];
                    int n = -1;
                    while ((n = in.read(buf)) != -1) {
                        lOutputStream.write(buf, 0, n);
                    }
                    LogUtil.i(TAG, "saveThirdPartyData end");
                } catch (FileNotFoundException e) {
                    mThirdPartySaveFailed = true;
                    LogUtil.e(TAG, "saveThirdPartyData fileNotFoundException", e);
                } catch (Exception e) {
                    mThirdPartySaveFailed = true;
                    LogUtil.e(TAG, "saveThirdPartyData fileNotFoundException", e);
                }
            }
        } else {
            saveVideoToMediaProvider();
        }
    }

    /**
     * Hands the result to the caller: its own output URI if it gave one, otherwise the URI storage
     * saved to.
     */
    @Override
    public void onThirdPartyConfirmClick() {
        Uri data = mModuleReference.getSettingProxy().getMediaStoreOutPut();
        LogUtil.i(TAG, "handleThirdPartyConfirmClick, uri = " + (data == null));
        if (data == null) {
            data = mModuleReference.getStorageProxy().getSaveUri();
        }
        LogUtil.i(TAG, "handleThirdPartyConfirmClick, uri = " + data);
        doAttach(data);
    }

    /**
     * Reports a finished third-party launch with the URI and no extra data.
     */
    private void doAttach(Uri uri) {
        mModuleReference.getModuleOutput().confirmThirdLaunchFinish(true, uri, null);
    }

    /**
     * show Review when save video end
     */
    private void showReview() {
        // Builds the review thumbnail for a third-party clip and then lets go of the output: the
        // old bitmap is recycled, and the temp file is deleted when the caller has its own copy.
        if (mReviewBitmap != null) {
            mReviewBitmap.recycle();
            mReviewBitmap = null;
        }
        // A preview width of 0 falls back to 640 for the thumbnail.
        int width = mModuleReference.getSettingProxy().getPreviewSize().getWidth();
        if (width == 0) width = 640;
        if (mReviewBitmap == null) {
            Bitmap temp = null;
            if (mVideoFilePathTemp != null && mVideoFilePathTemp.length() > 0) {
                temp = Thumbnail.createVideoThumbnailBitmap(mVideoFilePathTemp, width, 0);
            } else if (mVideoFD != null) {
                temp = Thumbnail.createVideoThumbnailBitmap(
                        null, mVideoFD.getFileDescriptor(), width, 0);
            }
            // Front-camera thumbnails are mirrored; the source bitmap is recycled when
            // rotateAndMirror returned a new one.
            if (temp != null) {
                mReviewBitmap = Util.rotateAndMirror(temp, 0,
                        Utils.isFrontCamera(mModuleReference.getSettingProxy().getCameraId()));
                if (mReviewBitmap != temp && !temp.isRecycled()) {
                    temp.recycle();
                }
            }
            // The temp file is removed only when a caller URI holds the copy; the path and
            // descriptor are cleared in every case.
            if (mVideoFilePathTemp != null && mModuleReference.getSettingProxy().getMediaStoreOutPut() != null) {
                new File(mVideoFilePathTemp).delete();
            }
            mVideoFilePathTemp = null;
            if (mVideoFD != null) {
                try {
                    mVideoFD.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "showReview: ", e);
                } finally {
                    mVideoFD = null;
                }
            }
        }
    }

    /**
     * Red-light codes: 0 closes LED session 1, 1 opens it, 2 turns its light on, 3 turns it off.
     * Nothing happens without product support.
     */
    private void operateRedLedLight(int light) {
        if (ProductConfig.isSupportVideoRedLight) {
            switch (light) {
                case 0:
                    mModuleReference.getFeatureManager().getLedController().sendCloseSessionMessage(1);
                    break;
                case 1:
                    mModuleReference.getFeatureManager().getLedController().sendOpenSessionMessage(1);
                    break;
                case 2:
                    mModuleReference.getFeatureManager().getLedController().sendTurnOnLightMessage(1, 0);
                    break;
                case 3:
                    mModuleReference.getFeatureManager().getLedController().sendTurnOffLightMessage(1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For a logical camera with more than one physical id the recommended master id from the
     * result is used; otherwise the requester's camera id is returned.
     */
    public int getPhysicalCameraId(TotalCaptureResult result) {
        int ret = mModuleRequester.getCameraId();
        String[] physicIds = SettingCharacteristics.getPhysicIds(mModuleReference.getSettingProxy().
                getCameraCharacteristics(), mModuleReference.getSettingProxy().getCameraId());
        boolean hasIdPreview = physicIds != null && physicIds.length > 1;
        if (hasIdPreview) {
            ret = SettingCharacteristics.getRecommendMasterCameraId(result);
        }
        return ret;
    }

}
