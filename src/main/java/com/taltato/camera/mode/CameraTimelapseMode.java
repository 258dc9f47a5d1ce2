/*
 * Records time-lapse video with no sound: playback runs at a fixed 30 fps, and capture runs at the
 * profile frame rate divided by the frame-interval preference. getCaptureRate parses that
 * preference into mTimeRatio, which checkRecordingResult and getTimeLapseVideoLength then read.
 * configMediaRecorder calls getCaptureRate, so the cached ratio is refreshed whenever the recorder
 * is configured. The AE target fps range comes from setting characteristics for this mode and
 * camera, and the 1080p and 2160p bitrates can be overridden by product config.
 */
package com.taltato.camera.mode;

import android.hardware.camera2.CaptureRequest;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.util.Range;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.io.IOException;

public class CameraTimelapseMode extends CameraVideoMode {
    private static final String TAG = "CameraTimelapseMode";
    private static final int VIDEO_FRAME_RATE = 30;

    /**
     * Zero until getCaptureRate parses the preference; at zero, getCaptureRate divides to infinity
     * and getTimeLapseVideoLength throws ArithmeticException.
     */
    private int mTimeRatio;

    public CameraTimelapseMode(int id, IModuleReference moduleReference,
                               IModuleRequester moduleRequester) {
        super(id, moduleReference, moduleRequester);
    }

    @Override
    protected void configMediaRecorder(MediaRecorder recorder) {
        mRecordSound = false;
        super.configMediaRecorder(recorder);
        LogUtil.e(TAG, "configMediaRecorder  start!!");

        // For example, a 30 fps profile with ratio 10 captures at 3 fps and plays at 30, so time
        // passes ten times faster.
        recorder.setCaptureRate(getCaptureRate());
        recorder.setVideoFrameRate(VIDEO_FRAME_RATE);
    }

    @Override
    protected void configAeFpsRange(CaptureRequest.Builder captureRequestBuilder, boolean lowlight) {
        int mCameraId = mModuleRequester.getCameraId();
        Range<Integer> aeFpsRange = mModuleReference.getSettingProxy()
                .getSettingCharacteristics().getAeTargetFpsRange(mModeId, mCameraId);
        LogUtil.i(TAG, "configAeFpsRange: " + aeFpsRange);
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                aeFpsRange);
    }

    @Override
    public int getSessionType() {
        return ProductConfig.isMTK ? 61449 : 0;
    }

    @Override
    public double getCaptureRate() {
        String timeRatioString = mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_video_time_lapse_frame_interval_key");
        LogUtil.d(TAG, "[CameraVideoMode]: [initTimeLapseConfig]: timeRatio: " + timeRatioString);
        // A null preference leaves the previously cached ratio in place.
        if (timeRatioString != null) {
            mTimeRatio = Integer.parseInt(timeRatioString);
        }
        // For example, 30 / 2 gives 15.0, which the check below moves to about 14.995; the float
        // literals are widened to double.
        double captureRate = mProfile.videoFrameRate / (double) mTimeRatio;
        LogUtil.i(TAG, "configMediaRecorder: " + captureRate);
        // Nudge a capture rate of exactly 15 fps slightly below it
        if (Math.abs(captureRate - 15.0) <= 0.01f) {
            captureRate = 14.995f;
        }
        return captureRate;
    }

    @Override
    protected int getVideoBitrateByProfile(CamcorderProfile camcorderProfile) {
        if (camcorderProfile.quality == CamcorderProfile.QUALITY_1080P) {
            // A configured value of 0 means no override, and the profile bitrate is used.
            return ProductConfig.sTimeLapse1080PBitrate != 0
                    ? ProductConfig.sTimeLapse1080PBitrate : camcorderProfile.videoBitRate;
        } else if (camcorderProfile.quality == CamcorderProfile.QUALITY_2160P) {
            return ProductConfig.sTimeLapse4KBitrate != 0
                    ? ProductConfig.sTimeLapse4KBitrate : camcorderProfile.videoBitRate;
        }
        return camcorderProfile.videoBitRate;
    }

    private long getTimeLapseVideoLength(long deltaMs) {
        // Real elapsed milliseconds divided by the ratio; for example, 60,000 ms at ratio 10 gives
        // 6,000 ms of video.
        return deltaMs / getTimeRatio();
    }

    @Override
    protected boolean checkRecordingResult(long finalDuration, String videoOutput,
                                           ParcelFileDescriptor videoFileDescriptor) {
        //videoFrameRate is timelapse 15 fps
        int videoFrameRateTlapse = 15;

        // Reads the cached ratio, so it depends on getCaptureRate having run.
        int timeRatio = getTimeRatio();
        long duration = 0;
        MediaMetadataRetriever retriever = null;
        int frameCount = 0;
        try {
            if (videoOutput != null) {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoOutput);
            } else if (videoFileDescriptor != null) {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoFileDescriptor.getFileDescriptor());
            }
            if (retriever != null) {
                // Missing or non-numeric metadata raises NumberFormatException, a subclass of
                // IllegalArgumentException, so it is caught below and any value not yet parsed
                // stays 0.
                duration = Long.parseLong(retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                frameCount = Integer.parseInt(retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
            }
        } catch (IllegalArgumentException ex) {
            LogUtil.e(TAG, "cannot access the file", ex);
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // Uses integer division: ratio 30 gives (30 / 15) × 1000 = 2000 ms to exceed, while ratio
        // 10 gives 0, so any positive finalDuration passes.
        boolean timelapseResult = duration > 0 && frameCount >= 2
                && finalDuration > (timeRatio / videoFrameRateTlapse) * 1000L;
        if (!timelapseResult) {
            // The UI message carries the same quotient used for the threshold.
            mModuleReference.getModuleOutput().postMessageToUi(
                    107, timeRatio / videoFrameRateTlapse, 0, 0);
        }
        return timelapseResult;
    }

    private int getTimeRatio() {
        return mTimeRatio;
    }

    @Override
    public synchronized void startVideoRecording() {
        super.startVideoRecording();
    }

    @Override
    public synchronized void stopVideoRecording() {
        super.stopVideoRecording();
    }

    @Override
    public boolean isMute() {
        return true;
    }

    @Override
    protected String getDescription() {
        return "timelapse";
    }

    @Override
    public boolean isSupportShortVideo() {
        return false;
    }

    @Override
    public String getFps() {
        // Reports the playback rate, not the capture rate.
        return String.valueOf(VIDEO_FRAME_RATE);
    }
}
