/*
 * Turns camera2 face statistics from each repeating preview result into preview-space face
 * rectangles, a face-present status and, when enabled, a smile-triggered shot. Camera
 * characteristics decide hardware support and whether a vendor force-face-3A request key exists,
 * and configCaptureRequest writes the face detect mode and optional keys into each request. The
 * repeating capture callback passes results to checkFacesResult only while isDrawFaceFrameEnable
 * is set, which start/stop detection and mode open/close toggle together with
 * isFaceDetectionTrigger. Focus-mode and focus-view status changes, device state, shutter presses
 * and lifecycle calls start or stop detection, smile-shot messages run on a main-looper handler,
 * and an accelerometer listener reports when the device lies flat.
 */
package com.taltato.cameracore.context.module.feature.facedetection;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventCallback;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.feature.BaseFeature;
import com.taltato.cameracore.context.module.feature.IFeature;
import com.taltato.cameracore.context.module.feature.StatusMonitor;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.CoordinatesTransform;
import com.taltato.common.utils.FeatureConfig;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.List;

public class FaceDetectionManager extends BaseFeature implements IFaceDetection, IFeature.IShutterListener
{
    private static final String TAG = FaceDetectionManager.class.getSimpleName();
    /**
     * Set only from camera characteristics: true when the sensor reports a maximum face count
     * above zero.
     */
    private boolean isCameraSupportFaceDetection = false;
    /**
     * Lets start and stop run their bodies only on a real state change; also gates the
     * flat-placement reports.
     */
    private boolean isFaceDetectionTrigger = false;
    /**
     * When false the capture callback skips checkFacesResult entirely, so no face UI, face status
     * or smile shot is produced.
     */
    private boolean isDrawFaceFrameEnable = false;
    private boolean mIsVendorFace3ASupported = false;
    /**
     * Face presence from the previous processed result; compared with the new one so face_detected
     * is sent only on change.
     */
    private boolean isFaceExist = false;
    /**
     * Cleared when a smile shot fires and set back two seconds later by MSG_ENABLE_SMILE_SHOT, so
     * one lasting smile cannot fire shot after shot.
     */
    private boolean mSmileShotEnabled = true;     // smile shot啟動判斷
    /**
     * Set by a long press and cleared when it is cancelled or on pause; smile shots are suppressed
     * meanwhile.
     */
    private boolean mIsInContinuousShot = false;
    private SensorManager mSensorManager;
    private boolean mLastPlaceHorizontally;
    /**
     * Wall-clock time of the last reported placement change; changes are reported at most once per
     * second.
     */
    private long mLastUpdatePlaceHorizontallyTime;
    private static final int MSG_SMILE_SHOT = 1000; // smile shot完成後delay2秒復原，確保每張照片不會重複smile shot
    private static final int MSG_ENABLE_SMILE_SHOT = 1001;
    /**
     * Counts consecutive face checks that passed the smile thresholds; any failing check resets it
     * to zero.
     */
    private int mQcomSmileDetectTimes = 0;      // 記錄smile被連續偵測到次數
    /**
     * Minimum face score for a smile on non-QCOM builds, default 35; Integer.parseInt throws
     * NumberFormatException at construction if the configured value is not numeric.
     */
    private final int FACE_SCORE_MIN = Integer.parseInt(FeatureConfig.getFinalConfigString("SMILE_FACE_DETECT_MIN_SCORE", "35"));
    private IFeature.DeviceState mState;
    private IFaceDetectionOutput mOutputListener;
    private StatusMonitor mStatusMonitor;
    private StatusMonitor.StatusResponder mFaceExistStatusResponder;
    /**
     * Vendor request key found by name in the characteristics; stays null when absent, which makes
     * setFaceDetectionForceFace3a do nothing.
     */
    private CaptureRequest.Key<int[]> mFaceForce3aModesRequestKey;
    /**
     * Result key for the smile degree, found by name in the first result that carries it and
     * cached from then on.
     */
    private CaptureResult.Key<byte[]> mQcSmileDegreeKey;

    private final SensorEventListener mSensorListener = new SensorEventCallback()
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            super.onSensorChanged(event);
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            {
                float x = event.values[0], y = event.values[1], z = event.values[2];
                if (LogUtil.isLoggable(2))
                {
                    LogUtil.v(TAG, "onSensorChanged: x=" + x + ", y=" + y + ", z=" + z);
                }

                // Flat means x and y near zero and z between 9.6 and 10: x=0.2, y=-0.1, z=9.8
                // counts as flat, z=9.5 does not.
                boolean currentPlaceHorizontally = (Math.abs(x) < 0.5 && Math.abs(y) < 0.5 && z >= 9.6 && z <= 10);
                // Reports only when the state differs from the last reported one, over a second
                // has passed, and detection is running; a change inside that second is dropped,
                // not queued, and is caught by a later event if it still holds.
                if (((System.currentTimeMillis() - mLastUpdatePlaceHorizontallyTime) > 1000) && (mLastPlaceHorizontally != currentPlaceHorizontally) && isFaceDetectionTrigger)
                {
                    LogUtil.i(TAG, "PlaceHorizontally change: isPlaceHorizontally:" + currentPlaceHorizontally);
                    mLastPlaceHorizontally = currentPlaceHorizontally;
                    mLastUpdatePlaceHorizontallyTime = System.currentTimeMillis();
                    // Pushes the new state to the module as a setting; configCaptureRequest also
                    // writes mLastPlaceHorizontally into each request.
                    mModuleRequester.set(SettingCharacteristics.NOTHING_CAMERA_HORIZONTAL_STATE_KEY, currentPlaceHorizontally ? 1 : 0, true);
                }
            }
        }
    };

    public FaceDetectionManager(Context context, int order)
    {
        super(context, order);
    }

    @Override
    public void setModuleInteract(IModuleReference moduleReference, IModuleRequester moduleRequester)
    {
        super.setModuleInteract(moduleReference, moduleRequester);
        // Without a module reference the output listener and face status responder stay null;
        // their later uses are null-checked.
        if (mModuleReference != null)
        {
            mOutputListener = mModuleReference.getModuleOutput();
            mStatusMonitor = this.getStatusMonitorSingleton(mModuleReference);
            mStatusMonitor.registerValueChangedListener("3a_mode", mFocusModeListener);
            mStatusMonitor.registerValueChangedListener("status_focus_view", mFocusViewStatusListener);
            mFaceExistStatusResponder = mStatusMonitor.getStatusResponder("face_detection");
        }
    }

    @Override
    public void onCameraIdChange(int cameraId)
    {
        super.onCameraIdChange(cameraId);
        // Recomputed per camera so the frame-drawing gate matches the current camera.
        isDrawFaceFrameEnable = checkIfNeedDrawFace();
    }

    @Override
    public void onModeOpen(int subModeId)
    {
        super.onModeOpen(subModeId);
        mSmileShotEnabled = true;
        // Re-arms smile shot for the newly opened mode.
        isDrawFaceFrameEnable = checkIfNeedDrawFace();
    }

    @Override
    public void onModeClose(int subModeId)
    {
        super.onModeClose(subModeId);
        // Also drops pending smile messages, including the two-second re-enable; onModeOpen
        // restores mSmileShotEnabled instead.
        isDrawFaceFrameEnable = false;
        if (mOutputListener != null)
        {
            mOutputListener.clearFaceUI();
        }
        mMainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns true unconditionally; each path that enables face processing reads its result.
     */
    public boolean checkIfNeedDrawFace()
    {
        return true;
    }

    @Override
    public void onDeviceStateChange(IFeature.DeviceState state)
    {
        mState = state;
        // Only PREVIEWING acts; other states leave detection as it is, and CAPTURING is handled
        // per result in checkFacesResult.
        switch (state)
        {
            case PREVIEWING:
                startFaceDetection();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (ProductConfig.isNeedSendPlaceHorizontal)
        {
            if (mSensorManager == null)
            {
                mSensorManager = mContext.getSystemService(SensorManager.class);
            }
            Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Registered on each resume and unregistered in onPause, only when the product config
            // asks for placement reports.
            mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops detection and clears continuous-shot state and pending smile messages so nothing
        // fires while paused.
        stopFaceDetection();
        mIsInContinuousShot = false;
        mMainHandler.removeCallbacksAndMessages(null);
        if (mSensorManager != null)
        {
            mSensorManager.unregisterListener(mSensorListener);
        }
    }

    private StatusMonitor.StatusChangeListener mFocusModeListener = (key, newValue) ->
    {
        switch (key)
        {
            // AUTO stops detection, continuous picture or video restarts it, any other mode leaves
            // it unchanged; a non-numeric value makes Integer.valueOf throw.
            case "af_mode":
                if (Integer.valueOf(newValue) == CameraCharacteristics.CONTROL_AF_MODE_AUTO)
                {
                    stopFaceDetection();
                }
                else if (Integer.valueOf(newValue) == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                        || Integer.valueOf(newValue) == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                {
                    startFaceDetection();
                }
                break;
            default:
                break;
        }
    };

    private StatusMonitor.StatusChangeListener mFocusViewStatusListener = (key, newValue) ->
    {
        switch (key)
        {
            case "status_focus_view":
                // Any value other than focus_view_show, compared case-insensitively, counts as
                // hidden and restarts detection.
                boolean isFocusViewShow = newValue.equalsIgnoreCase("focus_view_show");
                LogUtil.i(TAG, "STATUS_FOCUS_VIEW: " + isFocusViewShow);
                if (isFocusViewShow)
                {
                    stopFaceDetection();
                    if (mOutputListener != null)
                    {
                        mOutputListener.clearFaceUI();
                    }
                }
                else
                {
                    startFaceDetection();
                }
                break;
            default:
                break;
        }
    };

    @Override
    public void startFaceDetection()
    {
        // Already running: returns without re-arming smile shot.
        if (isFaceDetectionTrigger)
        {
            return;
        }
        LogUtil.d(TAG, "[startFaceDetection]");
        boolean featureSupport = isFeatureSupportFaceDetection();
        // Needs both the face-detect setting and sensor support; unlike stop, start sends no
        // request update.
        if (!featureSupport || !isCameraSupportFaceDetection)
        {
            LogUtil.e(TAG, "face detection is " + featureSupport + ", camera support : " + isCameraSupportFaceDetection);
            return;
        }
        isFaceDetectionTrigger = true;
        mSmileShotEnabled = true; // startFaceDetection的时候设为true          (smile)
        isDrawFaceFrameEnable = checkIfNeedDrawFace();
    }

    @Override
    public void stopFaceDetection()
    {
        LogUtil.d(TAG, "[stopFaceDetection]");
        if (!isFaceDetectionTrigger)
        {
            return;
        }
        isFaceDetectionTrigger = false;
        isDrawFaceFrameEnable = false;
        if (mOutputListener != null)
        {
            mOutputListener.clearFaceUI();
        }
        // Rebuilds the preview request through the module; the face detect mode in it still
        // follows support and setting, not the running flag.
        sendSettingChangeRequest();
    }

    @Override
    public boolean isFaceDetected()
    {
        return isFaceExist;
    }

    @Override
    public void setCameraCharacteristics(CameraCharacteristics characteristics)
    {
        // Must run before startFaceDetection can succeed, since start checks this hardware flag.
        isCameraSupportFaceDetection = isDeviceSupportFaceDetection(characteristics);
        // Also caches the vendor key that setFaceDetectionForceFace3a writes.
        mIsVendorFace3ASupported = isFace3ASupported(characteristics);
        mSmileShotEnabled = true;
        LogUtil.d(TAG, "[setCameraCharacteristics], mIsVendorFace3ASupported = " + mIsVendorFace3ASupported
                + ", isCameraSupportFaceDetection = " + isCameraSupportFaceDetection);
    }

    @Override
    public CameraCaptureSession.CaptureCallback getRepeatingCaptureCallback()
    {
        return mCaptureCallback;
    }

    @Override
    public void sendSettingChangeRequest()
    {
        if (mModuleRequester != null)
        {
            mModuleRequester.configCaptureRequestViaFeatures(null, null);
            mModuleRequester.updatePreview(false);
        }
    }

    @Override
    public void configCaptureRequest(CaptureRequest.Builder builder)
    {
        // SIMPLE mode gives face bounds and scores, which is all this code reads; OFF when the
        // sensor or setting lacks support.
        boolean isFaceDetectionEnable = isCameraSupportFaceDetection && isFeatureSupportFaceDetection();
        LogUtil.d(TAG, "[configCaptureRequest] isFaceDetectionEnable : " + isFaceDetectionEnable);
        builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, (isFaceDetectionEnable ? CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE : CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF));
        if (isFaceDetectionEnable && ProductConfig.isNeedSendPlaceHorizontal)
        {
            LogUtil.i(TAG, "configCaptureRequest: mLastPlaceHorizontally:" + mLastPlaceHorizontally);
            SettingCharacteristics.trySet(builder, SettingCharacteristics.NOTHING_CAMERA_HORIZONTAL_STATE_KEY, mLastPlaceHorizontally ? 1 : 0);
        }
        // Written as ON whenever the vendor key exists, regardless of isFaceDetectionEnable.
        if (mIsVendorFace3ASupported)
        {
            setFaceDetectionForceFace3a(builder, true);
        }
    }

    public void onDetectedFaceGenderUpdate(int[] gender)
    {
        if (mOutputListener != null)
        {
            mOutputListener.onDetectedFaceGenderUpdate(gender);
        }
    }

    /**
     * Maps each face's sensor-coordinate bounds into preview space using the mPreviewRect size and
     * the given region; returns null, not an empty array, when there are no faces or no region.
     */
    private Rect[] getFacePreviewRect(Face[] faces, Rect activeArraySize)
    {
        if (faces == null || faces.length == 0 || activeArraySize == null)
        {
            return null;
        }

        Rect[] rect = new Rect[faces.length];
        for (int i = 0; i < faces.length; i++)
        {
            rect[i] = CoordinatesTransform.sensorToNormalizedPreview(faces[i].getBounds(),
                    mPreviewRect.width(), mPreviewRect.height(), activeArraySize);
        }
        return rect;
    }

    private void checkFacesResult(TotalCaptureResult totalCaptureResult)
    {
        Integer faceDetectMode = totalCaptureResult.get(CaptureResult.STATISTICS_FACE_DETECT_MODE);
        // With detection off in the result or while capturing, sends null faces with the current
        // state and returns before isFaceExist or smile logic is updated.
        if ((faceDetectMode != null && faceDetectMode == CaptureResult.STATISTICS_FACE_DETECT_MODE_OFF) || mState == IFeature.DeviceState.CAPTURING)
        {
            if (mOutputListener != null)
            {
                mOutputListener.onDetectedFaceUpdate(null, mState);
            }
            return;
        }
        Face[] faces = totalCaptureResult.get(CaptureResult.STATISTICS_FACES);
        Rect cropRect = totalCaptureResult.get(CaptureResult.SCALER_CROP_REGION); //有可能該值為0 0
        // A 0x0 crop region falls back to the active array size so the transform has a real
        // reference area; a null crop region stays null and yields null rectangles.
        if (cropRect != null && cropRect.width() == 0 && cropRect.height() == 0)
        {
            cropRect = mModuleReference.getSettingProxy().getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }
        Rect[] facesPreviewRect = getFacePreviewRect(faces, cropRect);
        boolean hasFace = faces != null && faces.length > 0;

        if (mOutputListener != null)
        {
            // Sends rectangles while faces exist, and once more, as null, on the first result
            // after they vanish so the UI can clear; later empty results send nothing.
            if (hasFace)
            {
                mOutputListener.onDetectedFaceUpdate(facesPreviewRect, null);
            }
            else if (isFaceExist)
            {
                mOutputListener.onDetectedFaceUpdate(facesPreviewRect, null);
            }
        }
        LogUtil.isLoggable(2);
        boolean exitSmileFace = false; //笑脸

        if (ProductConfig.isSupportSmileShot && hasFace)
        {
            /* 判断是否打开 smileshot */
            if ("on".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_shutter_smile_key")))
            {
                // QCOM: every face is tested against the same result-wide smile degree (first byte
                // above 40) plus its own score above 58, so two passing faces raise the counter by
                // two; the sixth passing check in a row sets the flag and resets the counter.
                // Others: the first face scoring from the configured minimum to 100 suffices.
                for (Face face : faces)
                {
                    // 笑脸检测
                    if (ProductConfig.isQCOM)
                    {
                        // smileScore > 40 需要连续超过5帧，减小smile检测误判率。
                        if (hasSmileDegreeKey(totalCaptureResult))
                        {
                            byte[] smileScores = totalCaptureResult.get(mQcSmileDegreeKey);
                            if (smileScores != null && smileScores[0] > 40 && face.getScore() > 58)
                            {
                                mQcomSmileDetectTimes++;
                            }
                            else
                            {
                                mQcomSmileDetectTimes = 0;
                            }

                            if (mQcomSmileDetectTimes > 5)
                            {
                                exitSmileFace = true;
                                mQcomSmileDetectTimes = 0;
                            }
                        }
                    }
                    else
                    {
                        if (face.getScore() >= FACE_SCORE_MIN && face.getScore() <= 100)
                        {
                            exitSmileFace = true;
                            break;
                        }
                    }
                }
            }

            /* smile shot ： smile shot啟動判斷 */
            if (exitSmileFace)
            {
                if (LogUtil.sEnableLog)
                    LogUtil.v(TAG, "has smile face...");
                // Fires at most once per two seconds and never during a continuous shot; the shot
                // itself runs on the main handler.
                if (mSmileShotEnabled && !mIsInContinuousShot)
                {
                    mSmileShotEnabled = false;
                    // 发送消息，触发smile shot。
                    mMainHandler.obtainMessage(MSG_SMILE_SHOT).sendToTarget();
                    // 延迟2s，mSmileShotEnabled=true,
                    mMainHandler.sendEmptyMessageDelayed(MSG_ENABLE_SMILE_SHOT, 2 * 1000);
                }
            }
        }
        /* 人脸存在状态变化时通知。**/
        if (mFaceExistStatusResponder != null && isFaceExist != hasFace)
        {
            if (hasFace)
            {
                mFaceExistStatusResponder.statusChanged("face_detected", String.valueOf(true));
            }
            else
            {
                mFaceExistStatusResponder.statusChanged("face_detected", String.valueOf(false));
            }
        }
        // Updated after the notification so the comparison above sees the previous result's value.
        isFaceExist = hasFace;
    }

    private boolean isFeatureSupportFaceDetection()
    {
        if (mModuleReference != null)
        {
            // On SPRD builds sub mode 4 turns detection on regardless of the preference.
            if (ProductConfig.isSPRD && mSubModeId == 4)
            {
                return true;
            }
            return mModuleReference.getSettingProxy().isOnSettingOption("pref_face_detect_key");
        }
        LogUtil.d(TAG, "isCameraSupportFaceDetection mModuleReference==null return false ");
        return false;
    }

    private boolean isDeviceSupportFaceDetection(CameraCharacteristics characteristics)
    {
        if (characteristics == null)
        {
            return false;
        }
        // Starts at 0 so an IllegalArgumentException leaves the result as unsupported.
        Integer faceNum = 0;
        try
        {
            faceNum = characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
            LogUtil.d(TAG, "[isDeviceSupportFaceDetection] faceNum = " + faceNum);
        }
        catch (IllegalArgumentException e)
        {
            LogUtil.e(TAG, "[isDeviceSupportFaceDetection] IllegalArgumentException");
        }
        return (faceNum != null && faceNum > 0);
    }

    private boolean isFace3ASupported(CameraCharacteristics characteristics)
    {
        // Scans request keys for the vendor name and caches the match for later request building.
        List<CaptureRequest.Key<?>> keys = characteristics.getAvailableCaptureRequestKeys();
        for (CaptureRequest.Key key : keys)
        {
            if ("com.mediatek.facefeature.forceface3a".equals(key.getName()))
            {
                mFaceForce3aModesRequestKey = key;
                return true;
            }
        }
        return false;
    }

    private boolean hasSmileDegreeKey(TotalCaptureResult request)
    {
        // Once cached, returns true without checking this result's keys, so the caller's get may
        // return null, which it checks.
        if (mQcSmileDegreeKey != null)
        {
            return true;
        }

        List<CaptureResult.Key<?>> keys = request.getKeys();
        for (CaptureResult.Key key : keys)
        {
            if (key.getName().equals("org.codeaurora.qcamera3.stats.smile_degree"))
            {
                mQcSmileDegreeKey = key;
                return true;
            }
        }
        return false;
    }

    public void setFaceDetectionForceFace3a(CaptureRequest.Builder builder, boolean isOn)
    {
        // No-op when the vendor key was not found in the characteristics.
        if (mFaceForce3aModesRequestKey != null)
        {
            LogUtil.d(TAG, "[setFaceDetectionForceFace3a], isOn = " + isOn);
            builder.set(mFaceForce3aModesRequestKey,
                    (isOn ? SettingCharacteristics.FACE_FORCE_FACE_3A_ON : SettingCharacteristics.FACE_FORCE_FACE_3A_OFF));
        }
    }

    /**
     * msg保证发送，hdw绑定的是mainloop所以在mainLooper。
     */
    private class MainHandler extends Handler
    {
        MainHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Runs on the main looper, so onSmileShot reaches the output on the main thread
                // whatever thread delivered the capture result.
                case MSG_SMILE_SHOT:
                    if (mOutputListener != null)
                    {
                        mOutputListener.onSmileShot();
                    }
                    break;
                case MSG_ENABLE_SMILE_SHOT:
                    mSmileShotEnabled = true;
                    break;
            }
        }
    }

    /**
     * Bound to the main looper; its queue is cleared in onPause and onModeClose.
     */
    private Handler mMainHandler = new MainHandler(Looper.getMainLooper());

    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback()
    {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
        {
            // Results are dropped while drawing is disabled, so face status and smile shot stop
            // with detection.
            if (isDrawFaceFrameEnable)
            {
                checkFacesResult(result);
            }
        }
    };

    @Override
    public void onUpdateFocusAndFaceUI(boolean isStart)
    {
        // A starting focus/face UI update stops detection; false does nothing, and restart comes
        // from the focus listeners or device state.
        if (isStart)
        {
            stopFaceDetection();
        }
    }

    @Override
    public int getShutterPriority()
    {
        return 50;
    }

    @Override
    public boolean onShutterButtonClick()
    {
        // All shutter callbacks here return false; they only track continuous-shot state.
        return false;
    }

    @Override
    public boolean onShutterButtonLongPressed()
    {
        // Marks a continuous shot, blocking smile shots until cancelled or paused.
        mIsInContinuousShot = true;
        return false;
    }

    @Override
    public boolean onShutterButtonLongPressCanceled()
    {
        mIsInContinuousShot = false;
        return false;
    }
}
