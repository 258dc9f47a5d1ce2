/*
 * Records video as slow motion. The camera captures at the frame rate stored under the slow-motion
 * fps preference, and the recorder writes the file for 30 fps playback, with sound off and the
 * codec surface as the only session output. Recorder setup reuses the parent configuration and
 * then raises low bitrates for the 1080 and 720 widths. Changing the fps preference recreates the
 * capture session, and a quality change can first force the fps back to "120". A finished
 * recording counts as valid only when its stored duration reaches 60.
 */
package com.taltato.camera.modeLegacyV2;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;

import java.util.List;

public class CameraSlowMotionMode extends CameraVideoMode {
    private static final String TAG = "CameraVideoSlowMotionMode";
    /**
     * This is the playback rate of the written file. With a 120 fps capture rate, each captured
     * second gives 120 frames, which play back over 4 seconds.
     */
    private static final int VIDEO_FRAME_RATE = 30;
    public static int USE_CASE = 1025;

    public CameraSlowMotionMode(int mode, IModuleReference moduleReference,
            IModuleRequester moduleRequester) {
        super(mode, moduleReference, moduleRequester);
    }

    @Override
    public void onOpen(Bundle extra) {
        super.onOpen(extra);
    }

    @Override
    public void onClose(Bundle extra) {
        super.onClose(extra);
    }

    @Override
    protected Surface configCodecSurface() {
        return mImageReaderManager.getSlowMotionMediaCodecSurface();
    }

    @Override
    protected void addSessionSurfaces(List<OutputConfiguration> outputs) {
        // A null or invalid codec surface is skipped, which leaves the output list as the caller
        // passed it.
        if (mCodecSurface != null && mCodecSurface.isValid()) {
            outputs.add(new OutputConfiguration(mCodecSurface));
        }
    }

    @Override
    protected void configMediaRecorder(MediaRecorder mediaRecorder) {
        // The flag is cleared before calling the parent, so it is already false while the parent
        // builds the recorder configuration.
        mRecordSound = false;
        super.configMediaRecorder(mediaRecorder);
        // Bitrate changes are written into mProfile itself, so they stay on the profile after this
        // call. For example, a 1080 profile at 10,000,000 bps becomes 17,000,000 bps and also gets
        // the profile level set below, while a profile already at 12,500,000 or more is left
        // alone.
        if (mProfile.videoFrameWidth == 1080) {
            if (mProfile.videoBitRate < 12500*1000) {
                mProfile.videoBitRate = 17000 * 1000;
                mediaRecorder.setVideoEncodingProfileLevel(8 , 32768);
            }
        } else {
            if (mProfile.videoFrameWidth == 720) {
                if (mProfile.videoBitRate < 9000*1000) {
                    mProfile.videoBitRate = 9000*1000;
                }
            }
        }
        LogUtil.i(TAG,"configMediaRecorder: reset bitrate= " + mProfile.videoBitRate);
        // Parsing throws if the preference is missing or not a number. The value becomes the
        // capture rate, not the playback rate.
        mProfile.videoFrameRate = Integer.parseInt(mModuleRequester.getPreferenceValueForKey("pref_slow_motion_fps_key"));
        LogUtil.i(TAG,"configMediaRecorder: frameRate= " + mProfile.videoFrameRate);
        // These are set after the parent call returns, so the raised bitrate and the 30 fps
        // playback rate are the values this method leaves on the recorder.
        mediaRecorder.setVideoEncodingBitRate(mProfile.videoBitRate);
        mediaRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
        mediaRecorder.setCaptureRate(mProfile.videoFrameRate);
    }

    @Override
    protected void configAeFpsRange(CaptureRequest.Builder builder, boolean isSupportHighSpeed) {
        mModuleReference.getSettingProxy().configAeFpsRange(builder, mModuleReference.getSettingProxy().getCurrentCamcorderProfile(), isSupportHighSpeed);
    }

    @Override
    public String getFps() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_slow_motion_fps_key");
    }

    @Override
    protected boolean checkRecordingResult(long recordDuration, String currentVideoFilename,
            ParcelFileDescriptor currentVideoPfd) {
        boolean videoResult = false;
        long duration = 0;
        if (currentVideoFilename != null) {
            duration = Utils.getMetadataDuration(currentVideoFilename);
        } else if (currentVideoPfd != null) {
            duration = Utils.getMetadataDuration(currentVideoPfd.getFileDescriptor());
        }

        if (duration >= 60) {
            videoResult = true;
        }
        return videoResult;
    }

    @Override
    public void takeVideoSnapshot() {
        LogUtil.w(TAG,"takeVideoSnapshot: not support");
    }

    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        // This runs after the parent has handled the change. When quality is the restricted value
        // and the fps is anything other than "120", the fps preference is rewritten to "120".
        if ("pref_slow_motion_quality_key".equals(key) &&
                checkSlowMotionVideoFpsRestriction()) {
            mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_slow_motion_fps_key", "120");
        }

        // Only an fps change recreates the session here; a quality change alone does not.
        if ("pref_slow_motion_fps_key".equals(key)) {
            mModuleRequester.recreateSession();
        }
    }

    /**
     * Returns true only for quality "8" paired with any fps other than "120", which is the case
     * that triggers the fps reset.
     */
    private boolean checkSlowMotionVideoFpsRestriction() {
        String quality = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_slow_motion_quality_key");
         return String.valueOf(8).equals(quality)
                 && !"120".equals(getFps());
    }

    @Override
    public synchronized void startVideoRecording() {
        mModuleReference.getCameraDataTracking().trackingData("slowmotion_record", 1);
        super.startVideoRecording();
    }

    @Override
    public synchronized void stopVideoRecording() {
        super.stopVideoRecording();

    }

    @Override
    protected String getDescription() {
        return "slowmotion";
    }

    @Override
    public int getSessionType() {
        return 1;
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
