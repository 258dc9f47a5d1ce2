/*
 * Records video as time-lapse: frames are captured at a reduced rate, the profile frame rate
 * divided by the interval preference, and written for 30 fps playback with sound off.
 * getCaptureRate stores the interval in mTimeRatio, and checkRecordingResult later reads that
 * stored value, so the recorder must be configured before a result is checked. The AE target fps
 * range comes from the setting characteristics for this mode and the current camera. A recording
 * is accepted only if its metadata shows a positive duration, at least two frames and a long
 * enough recording time; otherwise a message is posted to the UI.
 */
package com.taltato.camera.modeLegacyV2;

import android.hardware.camera2.CaptureRequest;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.util.Range;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.utils.LogUtil;

import java.io.IOException;

public class CameraTimelapseMode extends CameraVideoMode {
    private static final String TAG = "CameraTimelapseMode";
    private static final int VIDEO_FRAME_RATE = 30;
    /**
     * Holds the last parsed interval preference. It keeps its previous value when the preference
     * is null, and it is 0 before any value is parsed.
     */
    private int mTimeRatio;

    public CameraTimelapseMode(int mode, IModuleReference moduleReference,
            IModuleRequester moduleRequester) {
        super(mode, moduleReference, moduleRequester);
    }

    @Override
    protected void configMediaRecorder(MediaRecorder mediaRecorder) {
        mRecordSound = false;
        super.configMediaRecorder(mediaRecorder);
        // A capture rate below the 30 fps playback rate speeds the video up. For example, a 30 fps
        // profile with interval 10 captures 3 frames per second, so each 10 seconds recorded plays
        // back in 1.
        mediaRecorder.setCaptureRate(getCaptureRate());
        mediaRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
    }

    @Override
    protected void configAeFpsRange(CaptureRequest.Builder builder, boolean isSupportHighSpeed) {
        int cameraId = mModuleRequester.getCameraId();
        Range<Integer> integerRange = mModuleReference.getSettingProxy().getSettingCharacteristics().getAeTargetFpsRange(mModeId, cameraId);
        LogUtil.i(TAG,"configAeFpsRange: " + integerRange);
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, integerRange);
    }

    @Override
    public double getCaptureRate() {
        String timeRatio = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_video_time_lapse_frame_interval_key");
        LogUtil.d(TAG, "[CameraVideoMode]: [initTimeLapseConfig]: timeRatio: " + timeRatio);
        if (timeRatio != null) {
            mTimeRatio = Integer.parseInt(timeRatio);
        }
        // Example: a profile rate of 30 with interval 2 gives 15.0, which the check below treats
        // as a special case.
        double captureRate = (double) mProfile.videoFrameRate / mTimeRatio;
        LogUtil.i(TAG,"configMediaRecorder: " + captureRate);
        // A rate within 0.01 of 15 is returned as the constant just below 15 instead of exactly
        // 15.
        if (Math.abs(captureRate - 15.0f) <= 10.0E-3f) {
            return 14.994999885559082d;
        }
        return captureRate;
    }

    private long getTimeLapseVideoLength(long deltaMs) {
        return deltaMs / getTimeRatio();
    }

    @Override
    protected boolean checkRecordingResult(long recordDuration, String currentVideoFilename,
            ParcelFileDescriptor currentVideoPfd) {
        boolean videoResult = false;
        int timeRatio = getTimeRatio();
        int frameCount = 0;
        long duration = 0;
        MediaMetadataRetriever retriever = null;
        try {
            if (currentVideoFilename != null) {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(currentVideoFilename);
            } else if (currentVideoPfd != null) {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(currentVideoPfd.getFileDescriptor());
            }
            // If the duration parse fails, frameCount stays 0 and the check below rejects the
            // recording. An exception from either parse is logged rather than thrown, and the
            // retriever is still released.
            if (retriever != null) {
                duration = Long.parseLong(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                frameCount = Integer.parseInt(retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "cannot access the file", ex);
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Check if the video is too short to contain one frame
        if (duration > 0 && frameCount >= 2 &&
                recordDuration > (timeRatio / 15) * 1000L) {
            videoResult = true;
        }
        if (!videoResult) {
            // The message carries the same timeRatio / 15 value used in the check above.
            mModuleReference.getModuleOutput().postMessageToUi(
                    107,
                    timeRatio / 15, 0, 0);
        }
        return videoResult;
    }

    /**
     * Returns the value cached by getCaptureRate, which is 0 until that method has parsed a
     * preference.
     */
    private int getTimeRatio() {
        return mTimeRatio;
    }

    @Override
    public synchronized void startVideoRecording() {
        mModuleReference.getCameraDataTracking().trackingData("timelapse_record", 1);
        super.startVideoRecording();
    }

    @Override
    public synchronized void stopVideoRecording() {
        super.stopVideoRecording();
    }

    @Override
    protected String getDescription() {
        return "timelapse";
    }

    @Override
    public String getFps() {
        return "30";
    }

    @Override
    public int getSessionType() {
        return 0;
    }

    @Override
    public boolean isMute() {
        return true;
    }

    @Override
    public boolean isSupportShortVideo() {
        return false;
    }
}
