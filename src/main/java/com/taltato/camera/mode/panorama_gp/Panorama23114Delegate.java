/*
 * Wraps BurstPMKEngine for panorama capture and works out on-screen movement tips from its
 * results. The constructor wraps the caller's listener. Process results (message 4) update
 * tipsStatus and the baselines before being passed on, while complete (2) and failed (3) clear
 * them. init derives engine parameters from the picture size and the small preview dimensions,
 * re-initialises the engine and, on success, registers a listener that pushes gyroscope samples
 * into it. Callers are expected to run init, then process per frame, then stopProcess, then
 * unInit, which releases the engine and the sensors. The back-movement tip takes priority over the
 * quick-move tip.
 */
package com.taltato.camera.mode.panorama_gp;

import android.content.Context;
import android.graphics.YuvImage;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Size;

import com.arcsoft.camera.burstpmk.BurstPMKEngine;
import com.arcsoft.camera.burstpmk.BurstPMKInitParameter;
import com.arcsoft.camera.burstpmk.ProcessResult;
import com.taltato.camera.R;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.yuvutils.YuvUtils;

public class Panorama23114Delegate {

    public static final String TAG = Panorama23114Delegate.class.getSimpleName();

    /**
     * updateTipStatus resets to this value before each check.
     */
    public static final int STATUS_NORMAL = 0;

    /**
     * Smallest backward change of outputOffset.y, measured from maxOffsetProcessResult, that
     * raises the back-move tip.
     */
    public static final int BACK_BEHAVIOR_THRESHOLD = 25;

    /**
     * Holds STATUS_NORMAL, 33024 for moving back or 32896 for moving too fast. It is rewritten on
     * every process-result message.
     */
    private int tipsStatus = STATUS_NORMAL;

    private BurstPMKEngine mEngine;
    private int initDisplayOrientation;
    private IModuleReference reference;
    private int thumbShortSideLength;
    /**
     * picWidth and picHeight take the engine's full image size from init; picHeight scales offsets
     * in getDirectionShakeDistance.
     */
    private int picWidth;
    private int picHeight;

    /**
     * Last result with a nonzero output offset; it is the baseline for the quick-move progress
     * check.
     */
    private ProcessResult latestProcessResult;
    /**
     * Result at the furthest point reached so far; computeMoveDis measures backward movement from
     * it.
     */
    private ProcessResult maxOffsetProcessResult;

    private SensorManager sensorManager;
    private Sensor gyroSensor;
    private Sensor accelerometerSensor;

    /**
     * Non-null only while registered, which lets unInitSensor skip when nothing is registered.
     */
    private SensorEventListener sensorEventListener;

    private Panorama23114Delegate() {

    }

    public Panorama23114Delegate(IModuleReference entity, BurstPMKEngine.PMKListener mPMKListener) {
        reference = entity;

        BurstPMKEngine.PMKListener pmkListenerWrapper = new BurstPMKEngine.PMKListener() {
            @Override
            public int onPMKNotify(int msg, Object data) {
                // Local handling runs before forwarding, so the caller's listener already sees
                // tipsStatus updated for this result.
                switch (msg) {
                    // process result
                    case 4:
                        if (data instanceof ProcessResult) {
                            ProcessResult processResult = (ProcessResult) data;
                            LogUtil.d(
                                    TAG,
                                    "capture process:f:" + processResult.format + " direction:"
                                            + processResult.direction + " progress:" + processResult.progress
                                            + " width:" + processResult.width + " height:" + processResult.height
                                            + " preview width:" + processResult.smallPreviewW + " preview height:" + processResult.smallPreviewH
                                            + " rect:" + processResult.updateRect + " small rect:" + processResult.updateSmallImageRect
                                            + " output offset:" + processResult.outputOffset);

                            updateTipStatus(processResult);

                            // Results with a zero offset leave the previous quick-move baseline in
                            // place.
                            if (processResult.outputOffset.x != 0 || processResult.outputOffset.y != 0) {
                                latestProcessResult = processResult;
                            }
                        }
                        break;
                    // process complete
                    case 2:
                        if (data instanceof ProcessResult) {
                            ProcessResult processResult = (ProcessResult) data;
                            LogUtil.d(
                                    TAG,
                                    "capture success result:f:" + processResult.format + " direction:"
                                            + processResult.direction + " progress:" + processResult.progress
                                            + " width:" + processResult.width + " height:" + processResult.height);
                        }
                        // Clearing the baselines keeps the next capture from comparing against
                        // results of this one.
                        resetStatus();
                        break;
                    // process failed
                    case 3:
                        LogUtil.d(TAG, "capture failed:" + data + " thread:" + Thread.currentThread().getName());
                        resetStatus();
                        break;
                    default:
                        break;
                }
                // Every message, handled or not, reaches the caller. The wrapper returns 0
                // whatever the caller returns.
                mPMKListener.onPMKNotify(msg, data);
                return 0;
            }
        };
        // The engine gets the wrapper rather than the raw listener, so tips and resets are
        // processed.
        mEngine = new BurstPMKEngine(pmkListenerWrapper, "jni_burstpmk");

        sensorManager = (SensorManager) reference.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        //调用系统的gsensor服务，主要用来获取手机的各个方向的倾斜角度。
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public int init(int direction) {
        int screenW = ContextUtil.sScreenW;
        Size pictureSize = reference.getSettingProxy().getPictureSize();

        int pictureWidth = pictureSize.getWidth();
        int pictureHeight = pictureSize.getHeight();
        initDisplayOrientation = reference.getSettingProxy().getDisplayOrientation();

        BurstPMKInitParameter parameter = BurstPMKInitParameter.getDefaultInitParams(pictureWidth, pictureHeight, 2050, -1);
        parameter.deviceDirection = -1;
        // Direction 0 maps to engine direction 3 and 1 maps to 2; any other value leaves -1. The
        // tip checks treat 2 and 3 as horizontal sweeps.
        switch (direction) {
            case 0:
                parameter.deviceDirection = 3;
                break;
            case 1:
                parameter.deviceDirection = 2;
                break;
            default:
                break;
        }
        LogUtil.d(TAG, "orientation:" + reference.getSettingProxy().getDisplayOrientation()
                + " sensor:" + reference.getSettingProxy().getSensorOrientation() + "\ndirection:" + direction);

        int previewH = (int) reference.getActivity().getResources().getDimension(R.dimen.panorama_indicator_height);
        int previewW = screenW - (int) reference.getActivity().getResources().getDimension(R.dimen.panorama_small_preview_margin) * 2;

        // full result length scaled by the small preview aspect ratio
        int maxfullResultLength = (int) (parameter.getFullImageWidth() * (previewW * 1.0f / previewH));

        thumbShortSideLength = previewH;
        picWidth = parameter.getFullImageWidth();
        picHeight = parameter.getFullImageHeight();

        LogUtil.d(TAG, "尺寸信息: 屏幕宽高:" + ContextUtil.sScreenW + "/" + ContextUtil.sScreenH + "\n"
                + " 拍摄宽高:" + pictureSize.getWidth() + "/" + pictureSize.getHeight() + "\n"
                + " 预览最大宽度:" + previewW + "\n"
                + " 预览高度:" + previewH + "\n"
                + " 全景拍摄尺寸:" + picWidth + "/" + maxfullResultLength + "\n");

        parameter.maxfullResultLength = maxfullResultLength;
        // Both the H and V thumbnail pairs take previewH as width and previewW as height.
        parameter.thumbnailResultWidthH = previewH;
        parameter.thumbnailResultHeightH = previewW;
        parameter.thumbnailResultWidthV = previewH;
        parameter.thumbnailResultHeightV = previewW;

        // A repeated init releases the earlier engine state before initialising again.
        if (mEngine.IsInited()) {
            mEngine.Uninit();
        }
        LogUtil.d(TAG, "initializeEngine start");
        int ret = mEngine.Init(parameter);
        LogUtil.d(TAG, "initializeEngine end:" + ret);
        // Sensors are registered only after a successful Init; otherwise the nonzero code is
        // returned with nothing registered.
        if (ret == 0) {
            initSensor();
        }
        return ret;
    }

    public int stopProcess() {
        int ret = mEngine.StopProcessing();
        LogUtil.d(TAG, "stopProcess end ret:" + ret);
        return ret;
    }

    public int process(byte[] yuv) {
        int ret = mEngine.Process(yuv);
        LogUtil.d(TAG, "process end ret:" + ret);
        return ret;
    }

    public void unInit() {
        // Sensors are unregistered even when the engine was never initialised.
        if (mEngine.IsInited()) {
            mEngine.Uninit();
            LogUtil.d(TAG, "engine uninit");
        }
        unInitSensor();
    }

    public YuvImage getYuvImage(ProcessResult processResult) {
        // Returns null when there is no rotated data or either dimension is zero.
        if (processResult.rotatedImageData != null && processResult.width != 0 && processResult.height != 0) {
            return YuvUtils.getRotatedNV21(processResult.rotatedImageData, processResult.width, processResult.height, reference.getSettingProxy().getCaptureOrientation());
        }
        return null;
    }

    public int getTipsStatus() {
        return tipsStatus;
    }

    //横向移动像素，纵向固定在接入点。
    public int getDirectionShakeDistance(ProcessResult processResult) {
        // For horizontal sweeps, offset.x relative to picHeight is scaled onto the small preview
        // width and halved. For example, width 800, offset 300 and picHeight 1200 give 100; other
        // directions give 0.
        if (processResult.direction == 3 || processResult.direction == 2) {
            return (int) (processResult.smallPreviewW * ((float) processResult.outputOffset.x / picHeight) / 2.0f);
        }
        return 0;
    }

    private void updateTipStatus(ProcessResult processResult) {
        // The quick-move check runs only when no back move is found.
        tipsStatus = STATUS_NORMAL;
        if (!checkBackTip(processResult)) {
            checkQuickMoveTip(processResult);
        }
    }

    private boolean checkBackTip(ProcessResult processResult) {
        //当前只处理左右方向移动的情况
        if (processResult.direction == 3 || processResult.direction == 2) {
            int moveDis = computeMoveDis(processResult);
            // In direction 3 a drop in y is backward; in direction 2 a rise is. Forward or zero
            // movement moves the baseline to the current result. For example, baseline y 100 and
            // current 70 in direction 3 give -30, which sets the tip and moves the baseline to 70.
            // Reverses under 25 keep the baseline, so small ones add up.
            if (processResult.direction == 3) {
                if (moveDis < 0) {
                    if (Math.abs(moveDis) >= BACK_BEHAVIOR_THRESHOLD) {
                        tipsStatus = 33024;
                        maxOffsetProcessResult = processResult;
                    }
                } else {
                    maxOffsetProcessResult = processResult;
                }
            } else {
                if (moveDis > 0) {
                    if (Math.abs(moveDis) >= BACK_BEHAVIOR_THRESHOLD) {
                        tipsStatus = 33024;
                        maxOffsetProcessResult = processResult;
                    }
                } else {
                    maxOffsetProcessResult = processResult;
                }
            }

            boolean isMoveBack = tipsStatus == 33024;
            if (isMoveBack) {
                LogUtil.d(TAG, "move back");
            }
            return isMoveBack;
        } else {
            return false;
        }
    }

    private int computeMoveDis(ProcessResult currentProcessResult) {
        int currentMoveDis = 0;
        // With no baseline the result is 0, so the first result takes the forward branch and
        // becomes the baseline.
        if (maxOffsetProcessResult != null) {
            currentMoveDis = currentProcessResult.outputOffset.y - maxOffsetProcessResult.outputOffset.y;
        }
        return currentMoveDis;
    }

    private boolean checkQuickMoveTip(ProcessResult processResult) {
        if (latestProcessResult != null) {
            // latestProcessResult is replaced only after this check, so it still holds the
            // previous result. For example, progress 10 then 12 gives a gap of 2 and flags quick
            // move.
            if (processResult.progress - latestProcessResult.progress >= 2) {
                tipsStatus = 32896;
            }
        }
        boolean isQuickMove = tipsStatus == 32896;
        if (isQuickMove) {
            LogUtil.d(TAG, "quick move");
        }
        return isQuickMove;
    }

    private boolean isLandscape() {
        // Uses the display orientation captured in init, not the current one.
        return initDisplayOrientation == 90 || initDisplayOrientation == 270;
    }

    private void resetStatus() {
        latestProcessResult = null;
        maxOffsetProcessResult = null;
        tipsStatus = STATUS_NORMAL;
    }

    private void initSensor() {
        // Unregistering first keeps a repeated init from leaving an earlier listener registered.
        unInitSensor();
        sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Accelerometer events reach this listener but are dropped; only gyroscope samples
                // go to the engine.
                if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE && mEngine != null) {
                    mEngine.PushSensorDataIn(Sensor.TYPE_GYROSCOPE, event.values, event.timestamp);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };
        // The sampling periods are in microseconds: 10000 for the gyroscope (about 100 Hz) and
        // 1000 for the accelerometer.
        sensorManager.registerListener(sensorEventListener,
                gyroSensor, 10000);
        sensorManager.registerListener(sensorEventListener,
                accelerometerSensor, 1000);
    }

    private void unInitSensor() {
        if (sensorEventListener != null) {
            sensorManager.unregisterListener(sensorEventListener, gyroSensor);
            sensorManager.unregisterListener(sensorEventListener, accelerometerSensor);
            sensorEventListener = null;
        }
    }
}
