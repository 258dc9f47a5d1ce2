/*
 * Records video with no sound at a capture rate taken from the slow-motion fps preference, while
 * encoding at a fixed 30 fps, into a codec surface supplied by mImageReaderManager. When output
 * streams are configured while more than one post-processing task is pending, it narrows the
 * camera HAL cpuset and blocks until a task-size listener (registered in onOpen) reports zero or a
 * timeout passes. It then restores the full cpuset and sets a static flag exposed through
 * isNeedBindSmallCore. Capture counts as accessible only after the session has prepared the codec
 * surface: onSessionConfigured clears the flag and requests preparation, and onSurfacePrepared
 * sets it.
 */
package com.taltato.camera.mode;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.ParcelFileDescriptor;
import android.util.Size;
import android.view.Surface;

import com.taltato.algolib.boost.Boost;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraSlowMotionMode extends CameraVideoMode {
    private static final String TAG = "CameraVideoSlowMotionMode";
    private static final int VIDEO_FRAME_RATE = 30;

    public static int USE_CASE = 1025;

    /**
     * Static, so it is shared by every instance; it is set after the wait in configOutputStream
     * and cleared in both onOpen and onClose.
     */
    private static final AtomicBoolean mNeedBindSmallCore = new AtomicBoolean(false);
    /**
     * Starts open, so block returns at once unless configOutputStream has closed it; the listener
     * reopens it when the pending task count reaches zero.
     */
    private final ConditionVariable mWaitPostCompleteCondition = new ConditionVariable(true);
    /**
     * Cleared before each prepare request and set by onSurfacePrepared; isCaptureAccessible
     * requires it.
     */
    private final AtomicBoolean mSurfacePrepared = new AtomicBoolean(false);

    private int mTaskSize;

    private final AlgoPostTask.OnTaskSizeChangeListener mTaskSizeChangeListener
            = taskSize -> {
        mTaskSize = taskSize;
        LogUtil.d(TAG, "algoPipe remain taskSize:" + mTaskSize);
        // Only a count of zero releases the waiter; intermediate counts just update mTaskSize.
        if (taskSize == 0) {
            mWaitPostCompleteCondition.open();
        }
    };

    public CameraSlowMotionMode(int id, IModuleReference moduleReference,
                                IModuleRequester moduleRequester) {
        super(id, moduleReference, moduleRequester);
    }

    @Override
    public void onOpen(Bundle modeExtra) {
        super.onOpen(modeExtra);
        // Clears a flag that an earlier opening of this mode may have left set.
        mNeedBindSmallCore.set(false);
        // mSurfacePrepared is not cleared here: the session may have prepared its surface already.
        AlgoPostTask.addOnTaskSizeChangeListener(mTaskSizeChangeListener);
    }

    public static boolean isNeedBindSmallCore() {
        return mNeedBindSmallCore.get();
    }

    @Override
    public void onClose(Bundle modeExtra) {
        super.onClose(modeExtra);
        mNeedBindSmallCore.set(false);
        Boost.clearBinds();
        AlgoPostTask.removeOnTaskSizeChangeListener(mTaskSizeChangeListener);
    }

    @Override
    public boolean isCaptureAccessible() {
        return super.isCaptureAccessible() && mSurfacePrepared.get();
    }

    @Override
    protected Surface configCodecSurface() {
        return mImageReaderManager.getSlowMotionMediaCodecSurface();
    }

    @Override
    public void onSessionConfigured(CameraCaptureSession session, boolean isReconfig) {
        // Preparation is requested only for a valid codec surface; if prepare throws, the
        // exception is logged, mSurfacePrepared stays false, and isCaptureAccessible keeps
        // returning false.
        if (mCodecSurface != null && mCodecSurface.isValid()) {
            try {
                LogUtil.i(TAG, "SlowMotion prepare surface E");
                // Cleared first so that readiness from an earlier session is not reported before
                // the callback for this prepare arrives.
                mSurfacePrepared.set(false);
                session.prepare(mCodecSurface);
            } catch (Exception exception) {
                LogUtil.i(TAG, "SlowMotion prepare surface wrong", exception);
            }
        }
    }

    @Override
    public void onSurfacePrepared() {
        mSurfacePrepared.set(true);
        LogUtil.i(TAG, "SlowMotion onSurfacePrepared");
    }

    @Override
    protected void addSessionSurfaces(List<OutputConfiguration> surfaces) {
        // Uses the same validity check as onSessionConfigured, so only a surface that joins the
        // session is later prepared.
        if (mCodecSurface != null && mCodecSurface.isValid()) {
            surfaces.add(new OutputConfiguration(mCodecSurface));
        }
    }


    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture,
                                                        Size previewSize, Size pictureSize,
                                                        CaptureRequest.Builder builder) {
        List<OutputConfiguration> outputConfigurations = super.configOutputStream(surfaceTexture,
                previewSize, pictureSize, builder);

        // With zero or one pending task this returns the streams at once and leaves cpusets
        // untouched.
        if (AlgoPostTask.getTaskSize() > 1) {
            LogUtil.d(TAG, "change to slowMotion with algoTaskSize:" + AlgoPostTask.getTaskSize());
            ContextUtil.adjustCpuSetCpus(ContextUtil.sCameraHalCpuGroup,
                    ContextUtil.sCpuSetSmallest, 4000L);

            // Closing before block makes the call wait until the listener opens the condition or
            // the timeout expires.
            mWaitPostCompleteCondition.close();
            LogUtil.i(TAG, "block for WaitPostComplete");
            long batStartTime = System.currentTimeMillis();
            // Wait for pending post-processing tasks, longer when more remain
            switch (AlgoPostTask.getTaskSize()) {
                // getTaskSize is read again here; with 3 pending the wait is at most 2500 ms, and
                // with 2 at most 1500 ms.
                case 3:
                    mWaitPostCompleteCondition.block(2500L);
                    break;
                case 2:
                    mWaitPostCompleteCondition.block(1500L);
                    break;
                // Reached for four or more tasks, or when the re-read count is no longer 2 or 3;
                // the wait is at most 4000 ms.
                default:
                    mWaitPostCompleteCondition.block(4000L);
                    break;
            }

            ContextUtil.adjustCpuSetCpus(ContextUtil.sCameraHalCpuGroup, ContextUtil.sCpuSetFull,
                    -1L);
            // Set whether the wait ended by completion or by timeout.
            mNeedBindSmallCore.set(true);

            long bat = (System.currentTimeMillis() - batStartTime);
            LogUtil.i(TAG, "block for WaitPostComplete, ---------------------------------- time: "
                    + bat + " ms");
        }

        return outputConfigurations;
    }

    @Override
    protected void configMediaRecorder(MediaRecorder recorder) {
        mRecordSound = false;//because mode is slow motion,so record sound is no necessary.
        super.configMediaRecorder(recorder);
        // Runs after super.configMediaRecorder and modifies mProfile, so the new bitrate takes
        // effect through setVideoEncodingBitRate below. For example, a 1080-wide profile at
        // 10,000,000 becomes 17,000,000, while one at 14,000,000 is kept.
        if (mProfile.videoFrameWidth == 1080 && mProfile.videoBitRate < 12500000) {
            int maxBitRate = 17000000;
            mProfile.videoBitRate = maxBitRate;
            recorder.setVideoEncodingProfileLevel(8, 32768);
        } else if (mProfile.videoFrameWidth == 720 && mProfile.videoBitRate < 9000000) {
            int normalBitRate = 9000000;
            mProfile.videoBitRate = normalBitRate;
        }
        LogUtil.i(TAG, "configMediaRecorder: reset bitrate= " + mProfile.videoBitRate);
        // Integer.parseInt throws NumberFormatException if the preference is null or not numeric,
        // and that exception propagates out of this method.
        int property = Integer.parseInt(
                mModuleRequester.getPreferenceValueForKey("pref_slow_motion_fps_key"));
        mProfile.videoFrameRate = property;
        LogUtil.i(TAG, "configMediaRecorder: frameRate= " + mProfile.videoFrameRate);


        // Capturing at the preference rate and playing at 30 fps slows playback; for example, 120
        // fps captured plays back four times slower.
        recorder.setVideoEncodingBitRate(mProfile.videoBitRate);
        recorder.setVideoFrameRate(VIDEO_FRAME_RATE);
        recorder.setCaptureRate(mProfile.videoFrameRate);
    }

    @Override
    protected void configAeFpsRange(CaptureRequest.Builder captureRequestBuilder, boolean lowlight) {
        // The range comes from the current camcorder profile, not from this mode's id.
        mModuleReference.getSettingProxy().configAeFpsRange(captureRequestBuilder,
                mModuleReference.getSettingProxy().getCurrentCamcorderProfile(), lowlight);
    }

    @Override
    public String getFps() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_slow_motion_fps_key");
    }

    @Override
    protected boolean checkRecordingResult(long finalDuration, String videoOutput,
                                           ParcelFileDescriptor videoFileDescriptor) {
        // The duration comes from the path if one is set, otherwise from the descriptor; with
        // neither it is 0, so the check fails.
        long duration;
        if (videoOutput != null) {
            duration = Utils.getMetadataDuration(videoOutput);
        } else if (videoFileDescriptor != null) {
            duration = Utils.getMetadataDuration(videoFileDescriptor.getFileDescriptor());
        } else {
            duration = 0;
        }
        return duration >= 60;
    }

    @Override
    public void takeVideoSnapshot() {
        LogUtil.w(TAG, "takeVideoSnapshot: not support");
    }

    @Override
    public void onSharedPreferenceChanged(String key, String val) {
        super.onSharedPreferenceChanged(key, val);
        // When the quality preference changes to "8" and fps is not "120", fps is forced to "120".
        if ("pref_slow_motion_quality_key".equals(key)) {
            if (checkSlowMotionVideoFpsRestriction()) {
                mModuleReference.getSettingProxy()
                        .setPreferenceValueToKey("pref_slow_motion_fps_key", "120");
            }
        }

        // Any fps change rebuilds the capture session.
        if ("pref_slow_motion_fps_key".equals(key)) {
            mModuleRequester.recreateSession();
        }
    }

    /**
     * True only when the quality preference equals "8" and the fps preference differs from "120".
     */
    private boolean checkSlowMotionVideoFpsRestriction() {
        String slowMotionVideoQualityKey = mModuleReference.getSettingProxy()
                .getPreferenceValueFromKey("pref_slow_motion_quality_key");
        return String.valueOf(8).equals(
                slowMotionVideoQualityKey) && !"120".equals(getFps());
    }

    @Override
    public int getSessionType() {
        return 1;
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
        // Matches mRecordSound being set false in configMediaRecorder.
        return true;
    }

    @Override
    protected String getDescription() {
        return "slowmotion";
    }

    @Override
    public boolean isSupportShortVideo() {
        return false;
    }
}
