/*
 * Runs a throttled, per-lens detection pass over camera preview frames on a background thread.
 * `detProcess` checks the front or back `LensHolder`, which holds the frame budget, and a
 * persisted last-run time. It then copies the Y and V planes together with the latest
 * accelerometer reading and the exposure time into a `FrameData`, queues it, and posts a message.
 * The handler thread polls that frame and calls the subclass `detect`. When `detect` reports
 * completion, `release` unregisters the sensor, marks the lens as done and stores the run time.
 * `onStop` unregisters the sensor and resets both lens counters.
 */
package com.taltato.camera.mode.strater;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventCallback;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.taltato.common.ImageReaderReference;
import com.taltato.common.preference.DefaultPreferenceUtils;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public abstract class AbsLsd implements LsdInterface {
    public static final String TAG = "AbsLsd";
    /**
     * Shared between the caller's thread and the handler thread. `detProcess` only adds a frame
     * when the deque is empty, so normally at most one frame is pending.
     */
    private final Deque<FrameData> mDeque = new ConcurrentLinkedDeque<>();
    private final LensHolder mFrontLensHolder = new LensHolder(true);
    private final LensHolder mBackLensHolder = new LensHolder(false);
    /**
     * Converts the configured period from hours to milliseconds with long arithmetic; for example,
     * a period of 24 gives 24 * 3,600,000 = 86,400,000 ms.
     */
    private static final long DET_TIME_THRESHOLD = NTCameraConfigCenter.RATER_DETECT_PERIOD * 60L * 60L * 1000L;

    private SensorManager mSensorManager;
    /**
     * Latest accelerometer reading, written by the sensor callback and snapshotted into each
     * queued frame.
     */
    float mCurrentAccX, mCurrentAccY, mCurrentAccZ;
    boolean mInitialized = false;
    private final SensorEventListener mSensorListener = new SensorEventCallback() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            super.onSensorChanged(sensorEvent);
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mCurrentAccX = sensorEvent.values[0];
                mCurrentAccY = sensorEvent.values[1];
                mCurrentAccZ = sensorEvent.values[2];
                if (DET_DEBUG_ENABLED) {
                    LogUtil.d(AbsLsd.TAG, "onSensorChanged: Acc: x=" + mCurrentAccX + ", y=" + mCurrentAccY
                            + ", z=" + mCurrentAccZ);
                }
            }
        }
    };

    private final DefaultPreferenceUtils mSpf = DefaultPreferenceUtils.getInstance(ContextUtil.sAppContext);
    private final Handler mRaterCheckHandler;
    /**
     * Detection runs on its own looper thread, so `detect` never runs on the thread that delivers
     * frames.
     */
    AbsLsd() {
        HandlerThread handlerThread = new HandlerThread("LsdCheckThread");
        handlerThread.start();
        mRaterCheckHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message consumes at most one frame; the emptiness check keeps `poll` from
                // returning null here.
                if (!mDeque.isEmpty()) {
                    FrameData frameData = mDeque.poll();
                    if (detect(frameData)) {
                        release(frameData);
                    }
                }
            }
        };
    }

    /**
     * Fetches the sensor manager lazily because `release` clears it. Subclasses combine their own
     * setup with this result, and a false result leaves `mInitialized` false.
     */
    protected boolean init() {
        if (mSensorManager == null) {
            mSensorManager = ContextUtil.sAppContext.getSystemService(SensorManager.class);
        }
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(mSensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        mFrontLensHolder.mCurrentFrame = 0;
        mBackLensHolder.mCurrentFrame = 0;
        return true;
    }

    private void updateRaterDetTimestamp(LensHolder lsdHolder) {
        mSpf.set(
                lsdHolder.mIsFront ? "RaterDetFrontTimestamp" : "RaterDetTimestamp",
                System.currentTimeMillis());
    }

    /**
     * A missing key defaults to 0, so a lens that has never completed a run counts as due.
     */
    private boolean isNeedDetected(LensHolder lsdHolder) {
        long timestamp = mSpf.get(
                lsdHolder.mIsFront ? "RaterDetFrontTimestamp" : "RaterDetTimestamp", 0L);

        return System.currentTimeMillis() - timestamp > DET_TIME_THRESHOLD || DET_FORCE_ENABLED;
    }

    @Override
    public void onStop() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
        }
        mInitialized = false;
        mFrontLensHolder.mCurrentFrame = 0;
        mBackLensHolder.mCurrentFrame = 0;
    }

    @Override
    public void detProcess(boolean isFront,
                           ImageReaderReference.ImageReference imageReference,
                           int mainCameraOri,
                           CaptureResult captureResult,
                           ScoreUpdateListener listener) {
        // Skips the frame when this lens has used up its `DET_FRAMES` budget or is not yet due;
        // the debug flag bypasses both checks.
        LensHolder lensHolder = isFront ? mFrontLensHolder : mBackLensHolder;
        if (!DET_DEBUG_ENABLED
                && (lensHolder.mCurrentFrame >= DET_FRAMES || !isNeedDetected(lensHolder))) {
            return;
        }

        if (!mInitialized) {
            mInitialized = init();
        }
        if (!mInitialized) {
            LogUtil.d(TAG, "initial failed");
            return;
        }

        // While a frame is pending or being detected, later frames are dropped instead of queued.
        if (mDeque.isEmpty()) {
            LogUtil.d(TAG, "isFront:" + lensHolder.mIsFront
                    +" ,isNeedDetected "+isNeedDetected(lensHolder)+",det_time_threshold:"
                    +DET_TIME_THRESHOLD + ",det_force_enabled:" + DET_FORCE_ENABLED+",latest det date:  "
                    +"current date: " + sSimpleFormatter.format(new Date(System.currentTimeMillis())));

            // Falls back to 0 when the capture result has no exposure time.
            long exposureTime = SettingCharacteristics.tryGet(captureResult, CaptureResult.SENSOR_EXPOSURE_TIME, 0L);
            ByteBuffer originalY = imageReference.getPlanes()[0].getBuffer();
            // The planes are copied into separate direct buffers so the handler thread works on
            // its own data. Plane 0 is Y and plane 2 is V; the row stride of plane 1 is used as
            // the shared chroma stride.
            ByteBuffer clonedY = clone(originalY, null);
            ByteBuffer originalV = imageReference.getPlanes()[2].getBuffer();
            ByteBuffer clonedV = clone(originalV, null);
            FrameData frameData = new FrameData();
            frameData.mIsFront = isFront;
            frameData.mYByteBuffer = clonedY;
            frameData.mVByteBuffer = clonedV;
            frameData.mWidth = imageReference.getWidth();
            frameData.mHeight = imageReference.getHeight();
            frameData.mYStride = imageReference.getPlanes()[0].getRowStride();
            frameData.mUvStride = imageReference.getPlanes()[1].getRowStride();
            frameData.mOri = mainCameraOri;
            frameData.mLensHolder = lensHolder;
            frameData.mScoreUpdateListener = listener;
            frameData.mAccInfo = new float[]{mCurrentAccX, mCurrentAccY, mCurrentAccZ};
            frameData.mExposureTime = exposureTime;
            mDeque.offer(frameData);

            // Detection runs on the background handler thread
            mRaterCheckHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Called on the handler thread; returning true ends this lens's run and triggers `release`.
     */
    abstract boolean detect(FrameData frameData);

    protected void release(FrameData frameData) {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
            mSensorManager = null;
        }
        mInitialized = false;
        // Setting the counter to `DET_FRAMES` makes `detProcess` skip this lens until `onStop`
        // resets it to 0.
        frameData.mLensHolder.mCurrentFrame = DET_FRAMES;
        updateRaterDetTimestamp(frameData.mLensHolder);
    }

    /**
     * Copies from position 0 up to `original`'s limit. When `clone` is null, a direct buffer of
     * `original`'s capacity is allocated. A supplied `clone` with less room than that throws
     * `BufferOverflowException`. Afterwards `original` is rewound and `clone` is flipped, so it
     * reads from 0 to the copied length. The casts to `Buffer` bind the calls to `Buffer`'s own
     * methods rather than the `ByteBuffer` overrides that newer JDKs add.
     */
    public static ByteBuffer clone(ByteBuffer original, ByteBuffer clone) {
        if (clone == null) {
            clone = ByteBuffer.allocateDirect(original.capacity());
        }

        ((Buffer) clone).rewind();

        ((Buffer) original).rewind();
        clone.put(original);
        ((Buffer) original).rewind();
        ((Buffer) clone).flip();

        return clone;
    }
}
