/*
 * Runs a periodic, per-lens image-quality check on camera preview frames through a native
 * STMRater, at most once per configured period for each lens. detProcess copies the Y and V planes
 * of an incoming frame into a FrameData and queues it only when nothing is pending, then posts a
 * message to a background handler thread. That thread converts the frame to NV21, scores it,
 * reports the score and counts the frame against its lens. A score equal to RATER_DETECTED_VALUE
 * ends the cycle: the rater and accelerometer listener are torn down and the lens's timestamp is
 * saved, so isNeedDetected stays false until the period passes. onStop resets the per-lens frame
 * counts; accelerometer values and exposure time are carried only into log output.
 */
package com.taltato.camera.mode.strater;

import android.graphics.YuvImage;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventCallback;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.taltato.common.ImageReaderReference;
import com.taltato.common.preference.DefaultPreferenceUtils;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.SystemProperties;
import com.taltato.yuvutils.YuvUtils;
import com.beldatec.rater.STMRater;
import com.beldatec.rater.model.InitParam;
import com.beldatec.rater.model.RaterResult;
import com.beldatec.rater.model.ResultCode;
import com.beldatec.rater.model.STMImage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;

public class RaterUtils {
    private static final String TAG = "RaterUtils";

    /**
     * Asset file name opened by readLicense; its bytes are passed to STMRater.setLicense.
     */
    private static final String LICENSE =
            "SZMOBILERATERSDK_0D3E85E8-2AC7-4FF8-AAEF-EC04B4F73CAA.lic";
    /**
     * Passed as the first entry of InitParam.modelsPath when the rater is created.
     */
    private static final String MODEL =
            "/vendor/etc/camera/M_Rater_Defect_v1.0.14_arm64_ppl3.model";

    private static int MSG_CHECK_RATER = 1;

    private static volatile RaterUtils sInstance;
    /**
     * Read only by the log line in detProcess.
     */
    private static long timestamp;

    /**
     * Static, so every instance shares the one preferences object fetched lazily by
     * getDefaultPref.
     */
    private static DefaultPreferenceUtils spf;
    // maximum number of frames checked per lens
    private static final int DET_FRAMES = 50;

    // detection cycle(unit:hours).
    private static final long DET_TIME_THRESHOLD =
            NTCameraConfigCenter.RATER_DETECT_PERIOD * 60L * 60L * 1000L;

    private static final SimpleDateFormat sSimpleFormatter =
            new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);

    /**
     * Makes isNeedDetected true whatever the saved timestamp, and turns destroy into a no-op so a
     * detected lens keeps its rater; the DET_FRAMES cap still applies.
     */
    private static final boolean DET_FORCE_ENABLED =
            SystemProperties.getBoolean("vendor.camera.rater.enabled", false);
    /**
     * Bypasses both the timestamp check and the DET_FRAMES cap, and logs every accelerometer
     * event.
     */
    public static final boolean DET_DEBUG_ENABLED =
            SystemProperties.getBoolean("vendor.camera.rater.debug.enabled", false);
    /**
     * When set, every frame sent to the rater is also written out as a YUV dump named by lens,
     * frame count and time.
     */
    public static final boolean DET_DUMP_ENABLED =
            SystemProperties.getBoolean("vendor.camera.rater.dump.enabled", false);

    /**
     * Compared with the returned qualityScore by exact float equality, so only a score of exactly
     * 1.0 counts as a detection.
     */
    public static final float RATER_DETECTED_VALUE = 1.0f;

    /**
     * Load errors are printed and swallowed, so the class still loads even when the native
     * libraries are absent.
     */
    private static void loadSo() {
        try {
            System.loadLibrary("stmobile_rater");
            System.loadLibrary("jni_rater_api");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    static {
        loadSo();
    }

    /**
     * Volatile because initialize sets it on the caller's thread while the handler and destroy
     * read and clear it on the check thread.
     */
    private volatile STMRater sSTMRater;
    private final LensHolder mFrontLensHolder = new LensHolder(true);
    private final LensHolder mBackLensHolder = new LensHolder(false);

    /**
     * All detect calls run on this handler's thread, so native scoring never blocks the thread
     * calling detProcess.
     */
    private final Handler mRaterCheckHandler;
    private SensorManager mSensorManager;

    /**
     * Per-lens frame counter; volatile because the check thread increments it while detProcess and
     * onStop read or reset it on other threads.
     */
    public static class LensHolder {
        protected boolean mIsFront;
        protected volatile int mCurrentFrame;

        public LensHolder(boolean front) {
            mIsFront = front;
        }
    }

    /**
     * Called on the check thread once per scored frame.
     */
    public interface ScoreUpdateListener {
        void onScoreUpdate(float score);
    }

    /**
     * The HandlerThread is started here and lives for the lifetime of the singleton.
     */
    private RaterUtils() {
        HandlerThread handlerThread = new HandlerThread("RaterCheckThread");
        handlerThread.start();
        this.mRaterCheckHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MSG_CHECK_RATER) {
                    // One frame is taken per message; because detProcess enqueues only when the
                    // deque is empty, at most one frame is ever waiting.
                    final FrameData polled = mDeque.poll();
                    // The rater may have been destroyed after the frame was queued; such a frame
                    // is dropped without being counted.
                    if (polled == null || sSTMRater == null) {
                        return;
                    }

                    LogUtil.d(TAG, "detProcess execute: " +
                            "AccInfo:" + Arrays.toString(polled.mAccInfo) +
                            " exposureTime:" + polled.mExposureTime);

                    // Rebuilds an NV21 image from the copied plane 0 and plane 2 buffers with
                    // their row strides.
                    YuvImage yuvImage = YuvUtils.getYuvImageFromNV21(new ByteBuffer[]{
                            polled.mYByteBuffer, polled.mVByteBuffer
                    }, new int[]{
                            polled.mYStride, polled.mUvStride
                    }, polled.mWidth, polled.mHeight, 0, false);

                    STMImage stmImage = new STMImage();
                    stmImage.data = yuvImage.getYuvData();
                    stmImage.height = polled.mHeight;
                    stmImage.width = polled.mWidth;
                    stmImage.pixelFormat = 3;
                    stmImage.stride = polled.mWidth;
                    // Degrees from the caller are turned into the rater's index, e.g. 270 becomes
                    // 3.
                    stmImage.orientation = convertOrientation(polled.mOri);
                    RaterResult raterResult = sSTMRater.detect(stmImage);
                    // The count rises for every scored frame, whatever the result code.
                    polled.mLensHolder.mCurrentFrame++;
                    LogUtil.d(TAG,
                            "isFront:" + polled.mLensHolder.mIsFront +
                                    " ,resultCode:" + raterResult.resultCode +
                                    " ,mCurrentFrame:" + polled.mLensHolder.mCurrentFrame +
                                    ",qualityScore:" + raterResult.qualityScore);
                    if (polled.mScoreUpdateListener != null) {
                        polled.mScoreUpdateListener.onScoreUpdate(raterResult.qualityScore);
                    }
                    if (DET_DUMP_ENABLED) {
                        SubModeUtil.dumpYuv(yuvImage.getYuvData(), yuvImage.getWidth(), yuvImage.getHeight(),
                                "rater_input_cam[" + (polled.mLensHolder.mIsFront ? 1 : 0) + "]_" +
                                        polled.mLensHolder.mCurrentFrame + "_" + System.currentTimeMillis(),
                                ContextUtil.sAppContext);
                    }
                    // Pinning the counter at DET_FRAMES makes detProcess reject this lens until
                    // onStop resets it, and destroy records the detection time.
                    if (RATER_DETECTED_VALUE == raterResult.qualityScore) {
                        // detected. no need to detect again
                        polled.mLensHolder.mCurrentFrame = DET_FRAMES;
                        destroy(polled.mLensHolder, "qualityScore(" + raterResult.qualityScore + ")");
                    }
                }
            }
        };
    }

    /**
     * Keeps only the latest three accelerometer axes, which detProcess copies into each queued
     * frame.
     */
    private final SensorEventListener mSensorListener = new SensorEventCallback() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            super.onSensorChanged(event);

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mCurrentAccX = event.values[0];
                mCurrentAccY = event.values[1];
                mCurrentAccZ = event.values[2];
                if (DET_DEBUG_ENABLED) {
                    LogUtil.d(TAG, "onSensorChanged: Acc: x=" +
                            mCurrentAccX + ", y=" + mCurrentAccY + ", z=" + mCurrentAccZ);
                }
            }
        }
    };

    /**
     * Double-checked locking; the volatile field ensures another thread never sees a partly built
     * instance.
     */
    public static RaterUtils getInstance() {
        if (sInstance == null) {
            synchronized (RaterUtils.class) {
                if (sInstance == null) {
                    sInstance = new RaterUtils();
                }
            }
        }
        return sInstance;
    }

    private DefaultPreferenceUtils getDefaultPref() {
        if (spf == null) {
            spf = DefaultPreferenceUtils.getInstance(ContextUtil.sAppContext);
        }
        return spf;
    }

    /**
     * A lens is due when more than DET_TIME_THRESHOLD ms have passed since its saved time; a
     * missing key reads as 0, so the first run is always due. With a 24-hour period (86,400,000
     * ms) and a check one hour ago, 3,600,000 is not greater, so it returns false unless forced.
     */
    private boolean isNeedDetected(LensHolder lensHolder) {
        if (DET_DEBUG_ENABLED) {
            return true;
        }

        final long lastDetTimestamp =
                getDefaultPref().get(lensHolder.mIsFront ? "RaterDetFrontTimestamp" : "RaterDetTimestamp", 0L);
        return System.currentTimeMillis() - lastDetTimestamp > DET_TIME_THRESHOLD || DET_FORCE_ENABLED;
    }

    /**
     * Front and back lenses use separate keys, so each keeps its own detection schedule.
     */
    private void updateRaterDetTimestamp(LensHolder lensHolder) {
        getDefaultPref().set(lensHolder.mIsFront ? "RaterDetFrontTimestamp" : "RaterDetTimestamp",
                System.currentTimeMillis());
    }

    /**
     * Reads the whole asset in 2048-byte chunks; returns null if opening or reading throws.
     */
    private static byte[] readLicense() {
        byte[] data = null;
        try (BufferedInputStream bis =
                     new BufferedInputStream(ContextUtil.sAppContext.getAssets()
                             .open(LICENSE))) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int readNum = 0;
            while ((readNum = bis.read(buf, 0, 2048)) != -1) {
                bos.write(buf, 0, readNum);
            }
            data = bos.toByteArray();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "Parse cpu_schd config failed:", e);
        }
        return data;
    }

    /**
     * Returns false only when the license is rejected; a failed rater init still returns true with
     * sSTMRater left null, which detProcess checks next.
     */
    private boolean initialize() {
        if (mSensorManager == null) {
            mSensorManager = ContextUtil.sAppContext.getSystemService(SensorManager.class);
        }
        // The listener is registered on every call, before the early return, so it comes back
        // after onStop has unregistered it.
        Sensor mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(mSensorListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        if (sSTMRater != null) {
            return true;
        }

        byte[] licence = readLicense();
        // A license that could not be read skips setLicense, and init is still attempted.
        if (null != licence) {
            ResultCode ret = STMRater.setLicense(new String(licence));
            if (ret != ResultCode.STM_RATER_OK) {
                Log.e(TAG, "setLicense error: ret = " + ret.getValue());
                return false;
            }
        }
        InitParam initParam = new InitParam();
        initParam.modelsPath[0] = MODEL;
        initParam.config = initParam.config | 4L;
        STMRater rater = new STMRater();
        STMRater.setDebug(true);
        ResultCode ret = rater.init(initParam);
        if (ret == ResultCode.STM_RATER_OK) {
            sSTMRater = rater;
        }
        // Counters are reset only when a new rater is built, not when an existing one is reused.
        mFrontLensHolder.mCurrentFrame = 0;
        mBackLensHolder.mCurrentFrame = 0;
        LogUtil.e(TAG, "sSTMRater.init ret:" + ret);
        return true;
    }

    /**
     * Copies the frame and queues it for rater detection on the check thread.
     */
    public void detProcess(boolean isFront, ImageReaderReference.ImageReference imageRef,
                           int orientation,
                           long exposureTime,
                           ScoreUpdateListener scoreUpdateListener) {
        LensHolder lensHolder = isFront ? mFrontLensHolder : mBackLensHolder;
        if (!isNeedDetected(lensHolder)) {
            return;
        }
        // Caps scoring at DET_FRAMES frames per lens until onStop resets the count.
        if (lensHolder.mCurrentFrame >= DET_FRAMES && !DET_DEBUG_ENABLED) {
            return;
        }

        if (!initialize()) {
            return;
        }

        if (sSTMRater == null || mRaterCheckHandler == null) {
            return;
        }

        // only queue a new frame when no frame is pending
        if (mDeque.isEmpty()) {
            LogUtil.d(TAG, "isFront:" + lensHolder.mIsFront +
                    " ,isNeedDetected " + isNeedDetected(lensHolder) +
                    ",det_time_threshold:" + DET_TIME_THRESHOLD +
                    ",det_force_enabled:" + DET_FORCE_ENABLED +
                    ",latest det date:" + sSimpleFormatter.format(new Date(timestamp)) +
                    ",current date: " + sSimpleFormatter.format(new Date(System.currentTimeMillis())));

            // The planes are copied into direct buffers so the queued frame stays readable after
            // the caller releases the image; plane 1 supplies only the UV row stride.
            ByteBuffer srcY = clone(imageRef.getPlanes()[0].getBuffer(), null);
            ByteBuffer srcV = clone(imageRef.getPlanes()[2].getBuffer(), null);

            FrameData frameData = new FrameData();
            frameData.mIsFront = isFront;
            frameData.mYByteBuffer = srcY;
            frameData.mVByteBuffer = srcV;
            frameData.mWidth = imageRef.getWidth();
            frameData.mHeight = imageRef.getHeight();
            frameData.mYStride = imageRef.getPlanes()[0].getRowStride();
            frameData.mUvStride = imageRef.getPlanes()[1].getRowStride();
            frameData.mOri = orientation;
            frameData.mLensHolder = lensHolder;
            frameData.mScoreUpdateListener = scoreUpdateListener;
            frameData.mAccInfo = new float[]{mCurrentAccX, mCurrentAccY, mCurrentAccZ};
            frameData.mExposureTime = exposureTime;
            // The frame must be in the deque before the message is sent, because the handler polls
            // the deque as soon as it runs.
            mDeque.offer(frameData);
            mRaterCheckHandler.sendEmptyMessage(MSG_CHECK_RATER);
        }
    }

    /**
     * Starts a new session: a lens still due may be checked again for up to DET_FRAMES frames.
     * The accelerometer listener is dropped until the next detProcess registers it again.
     */
    public void onStop() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
        }
        mFrontLensHolder.mCurrentFrame = 0;
        mBackLensHolder.mCurrentFrame = 0;
    }

    /**
     * Copies the original from position 0 up to its limit into a new direct buffer of equal
     * capacity, or into the one given. It leaves the original's position at 0 and returns the copy
     * flipped, so it reads from 0 to the number of bytes copied.
     */
    public static ByteBuffer clone(ByteBuffer original, ByteBuffer clone) {
        if (clone == null) {
            // Create clone with same capacity as original.
            clone = ByteBuffer.allocateDirect(original.capacity());
        }
        clone.rewind();//copy from the beginning
        original.rewind();
        clone.put(original);
        original.rewind();
        clone.flip();
        return clone;
    }

    /**
     * A concurrent deque, because frames are offered on the caller's thread and polled on the
     * check thread.
     */
    Deque<FrameData> mDeque = new ConcurrentLinkedDeque<>();

    static class FrameData {
        boolean mIsFront;
        ByteBuffer mYByteBuffer;
        ByteBuffer mVByteBuffer;
        int mWidth;
        int mHeight;
        int mYStride;
        int mUvStride;
        int mOri;

        ScoreUpdateListener mScoreUpdateListener;
        LensHolder mLensHolder;
        float[] mAccInfo;
        long mExposureTime;
    }

    /**
     * Unless forced, frees the rater and the sensor manager and saves the lens's timestamp; the
     * next initialize fetches the manager again and builds a new rater.
     */
    private void destroy(LensHolder lensHolder, String tag) {
        if (DET_FORCE_ENABLED) {
            return;
        }
        if (sSTMRater != null) {
            sSTMRater.destroy();
            sSTMRater = null;
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
            mSensorManager = null;
        }
        updateRaterDetTimestamp(lensHolder);
        LogUtil.e(TAG, "destroyed by " + tag);
    }

    float mCurrentAccX;
    float mCurrentAccY;
    float mCurrentAccZ;

    /**
     * Maps 90, 180 and 270 to 1, 2 and 3; any other value, including 0 or a negative angle, maps
     * to 0.
     */
    private int convertOrientation(int degrees) {
        switch (degrees) {
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
            default:
                return 0;
        }
    }
}
