/*
 * Configures a JPEG capture stream on top of ImageCapture and runs continuous (burst) shooting
 * through an inner continuous-shot helper, which reports back through the
 * IContinuousShot.IListener methods here. startContinuousShot stores an optional callback and
 * delegates to the helper; the helper then calls onContinuousShotStarted, onPerCaptureDone for
 * each frame, onPerDataReceived for each delivered image, and onContinuousShotStopped. Those
 * callbacks share the shot and save counters, the timestamps, the capture flag and the cancel
 * flag, and the start callback resets all of them. The helper is initialised with this listener
 * and MAX_CS_NUM only inside configOutputStream.
 */
package com.taltato.cameracore.context.module.usecase;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Size;
import android.view.Surface;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.submode.ContinuoutsShot.BaseContinuousShot;
import com.taltato.cameracore.context.module.submode.ContinuoutsShot.BurstContinuousShot;
import com.taltato.cameracore.context.module.submode.ContinuoutsShot.IContinuousShot;
import com.taltato.cameracore.context.module.submode.ContinuoutsShot.NormalContinuousShot;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A ImageCapture describes a jpeg image capture case.
 */
public class JpegImageCapture extends ImageCapture implements IContinuousShot.IListener {
    private static final String TAG = "JpegImageCapture";

    /**
     * Size reported by getPictureSize; it is null until one of the configOutputStream overloads
     * has run.
     */
    private Size mPictureSize;
    /**
     * Reader capacity returned by getMaxImages; the two-argument constructor passes 2.
     */
    private final int mMaxImages;
    /**
     * Handler on the thread created for the current burst and returned by getCaptureHandler; it is
     * null before the first burst.
     */
    private Handler mHandler;
    /**
     * Set only by startContinuousShot(callback), and checked for null before every use.
     */
    private ContinuousShotCallback mCSCallback;
    /**
     * Upper bound on shots per burst; it is given to the helper and used as the limit in
     * onPerCaptureDone and onPerCaptureNoReceivedDone.
     */
    public static final int MAX_CS_NUM = 20;

    private final BaseContinuousShot mInnerContinuousShot;

    public JpegImageCapture(IModuleReference reference, IModuleRequester requester) {
        this(reference, requester, 2);
    }

    public JpegImageCapture(IModuleReference reference, IModuleRequester requester, int maxImages) {
        super(reference, requester);
        mMaxImages = maxImages;
        // BurstCaptureImplType 0 selects NormalContinuousShot and any other value selects
        // BurstContinuousShot; the choice is fixed for the lifetime of this object.
        if (ProductConfig.BurstCaptureImplType == 0) {
            mInnerContinuousShot = new NormalContinuousShot();
        } else {
            mInnerContinuousShot = new BurstContinuousShot();
        }
    }

    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> configs, SurfaceTexture st,
                                                       Size picSize, CaptureRequest.Builder builder) {
        // The helper is initialised again on every stream configuration.
        mInnerContinuousShot.init(this, MAX_CS_NUM);
        // The logical path keeps the requested size unchanged for both the reported size and the
        // stream.
        mPictureSize = new Size(picSize.getWidth(), picSize.getHeight());
        LogUtil.i(TAG, "mPictureSize:" + mPictureSize + ", physicalSize:" + picSize);
        return super.configOutputStream(configs, st, picSize, builder);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> configs, SurfaceTexture st,
                                                        Size picSize, CaptureRequest.Builder builder, String physicalCameraID) {
        mInnerContinuousShot.init(this, MAX_CS_NUM);
        // The physical camera id string is parsed as an integer, so a non-numeric id throws
        // NumberFormatException here.
        StreamConfigurationMap map = mReference.getSettingProxy().getCameraCharacteristics(Integer.parseInt(physicalCameraID)).get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        float aspect = (float) picSize.getWidth() / (float) picSize.getHeight();
        Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
        // Picks the supported JPEG size that best matches the requested aspect ratio on this
        // physical camera.
        Size physicalPicSize = SettingUtils.getOptimalSize(sizes, aspect, -1L, false);
        // The requested size is kept only when both width and height differ by more than 32 px;
        // for example, a request of 4000x3000 against 4032x3024 gives differences of 32 and 24, so
        // the physical size 4032x3024 is used, while against 3264x2448 both differences exceed 32
        // and 4000x3000 is kept.
        if (Math.abs(picSize.getWidth() - physicalPicSize.getWidth()) > 32
                && Math.abs(picSize.getHeight() - physicalPicSize.getHeight()) > 32) {
            mPictureSize = picSize;
            physicalPicSize = picSize;
        } else {
            mPictureSize = physicalPicSize;
        }
        LogUtil.i(TAG, "configOutputStream: size =" + Arrays.toString(sizes)
                + ", mPictureSize:" + mPictureSize + ", physicalSize:" + physicalPicSize + ", physical id= " + physicalCameraID);
        // In both branches the stream size equals mPictureSize.
        return super.configOutputStream(configs, st, physicalPicSize, builder, physicalCameraID);
    }

    @Override
    public Size getPictureSize() {
        return mPictureSize;
    }

    @Override
    protected int getFormat() {
        return ImageFormat.JPEG;
    }

    @Override
    protected int getMaxImages() {
        return mMaxImages;
    }

    /**
     * JPEG capture creates no tuning reader, unlike the raw capture case.
     */
    @Override
    protected void configTuningImageReader() {
        // do nothing
    }

    @Override
    public void playSound() {
        // do nothing
    }

    @Override
    public void onContinuousShotStarted() {
        // A new thread at urgent-audio priority is started for each burst, and its looper is ended
        // in onContinuousShotStopped.
        HandlerThread mBurstThread = new HandlerThread("burst-thread",
                Process.THREAD_PRIORITY_URGENT_AUDIO);
        mBurstThread.start();
        mHandler = new Handler(mBurstThread.getLooper());
        // Resets the per-burst state so that the counters and the cancel flag from a previous
        // burst do not leak into this one.
        mContinuousCapturing = true;
        isShutterButtonCanceled = false;
        mCurrentShotsNum.set(0);
        mSavedNum.set(0);
        // All three timestamps start at the shutter time, so the first "time spent" logs are
        // measured from the shutter press.
        mShutterTime = System.currentTimeMillis();
        mLastCaptureTime = mShutterTime;
        mLastDataReceivedTime = mShutterTime;

        if (mCSCallback != null) {
            mCSCallback.onContinuousShotStarted();
        }
    }

    @Override
    public void onContinuousShotStopped() {
        mContinuousCapturing = false;
        if (mHandler != null) {
            // quitSafely lets messages that are already due be handled before the burst thread's
            // looper stops.
            mHandler.getLooper().quitSafely();
        }

        LogUtil.d(TAG, "[onContinuousShotStopped] total time : " + (System.currentTimeMillis() - mShutterTime) + "ms");
        if (mCSCallback != null) {
            mCSCallback.onContinuousShotStopped();
        }
    }

    @Override
    public boolean onPerCaptureDone() {
        // Without a module output, this returns false, the same value given once the cap is
        // reached, and the counter is not advanced.
        if (mReference == null || mReference.getModuleOutput() == null) {
            return false;
        }
        CameraPerformanceTestFile.traceBegin("onPerCaptureDone");
        int sequenceCaptured = mCurrentShotsNum.incrementAndGet();
        LogUtil.d(TAG, "continuous shot per done, num: " + sequenceCaptured
                + ", time spent: " + (System.currentTimeMillis() - mLastCaptureTime) + "ms");
        mLastCaptureTime = System.currentTimeMillis();
        // The on-screen count is updated only up to MAX_CS_NUM.
        if (sequenceCaptured <= MAX_CS_NUM) {
            mReference.getModuleOutput().updateContinuousShotNum(String.valueOf(sequenceCaptured));
        }
        CameraPerformanceTestFile.traceEnd();
        // Returns true while fewer than MAX_CS_NUM shots have completed; with a cap of 20, the
        // 20th call returns false.
        return (sequenceCaptured < MAX_CS_NUM);
    }

    @Override
    public void onPerDataReceived(JpegData data) {
        // One-based count of images delivered in this burst, passed to the callback as current.
        int alreadySaved = mSavedNum.incrementAndGet();
        LogUtil.d(TAG, "continuous shot data received, num : " + alreadySaved
                + ", time = " + mShutterTime
                + ", time spent : " + (System.currentTimeMillis() - mLastDataReceivedTime) + "ms");
        mLastDataReceivedTime = System.currentTimeMillis();
        if (mCSCallback != null) {
            mCSCallback.onContinuousShotDataReceived(data, alreadySaved);
        }
    }

    /**
     * Returns true while delivered images are still expected. After a cancel, the target is the
     * number of shots actually taken: with 7 shots and 5 saved, 5 <= 6 gives true, and with 7
     * saved it gives false. Without a cancel, it stays true until MAX_CS_NUM images have been
     * saved.
     */
    @Override
    public boolean onPerCaptureNoReceivedDone() {
        int saveNum = mSavedNum.get();
        if (isShutterButtonCanceled) {
            return saveNum <= mCurrentShotsNum.get() - 1;
        }
        return saveNum <= MAX_CS_NUM - 1;
    }

    @Override
    public CaptureRequest.Builder getCaptureRequestBuilder(ImageReader.OnImageAvailableListener listener) throws CameraAccessException {
        CaptureRequest.Builder captureBuilder = createCaptureRequestBuilder();
        if (mRequester != null) {
           mRequester.addSessionTags(captureBuilder);
        }
        Surface surface = null;

        // When the callback supplies a preview surface, that surface is added as an extra target,
        // so each burst request also feeds the preview.
        if (mCSCallback != null) {
            surface = mCSCallback.getPreviewSurface();
        }

        if (surface != null) {
            captureBuilder.addTarget(surface);
        }
        configCaptureRequestBuilder(captureBuilder);
        // Image-available events run on the module reference's handler, not on the burst thread's
        // handler.
        getImageReader().setOnImageAvailableListener(listener, mReference.getHandler());
        return captureBuilder;
    }

    @Override
    public IModuleReference getModuleReference() {
        return mReference;
    }

    @Override
    public IModuleRequester getModuleRequester() {
        return mRequester;
    }

    @Override
    public boolean isPhotoLongCapturing() {
        // True from the start callback until the stop callback.
        return mContinuousCapturing;
    }

    @Override
    public Handler getCaptureHandler() {
        return mHandler;
    }

    /**
     * The callback is kept after the burst, so later calls to the no-argument overload reuse it.
     */
    public boolean startContinuousShot(ContinuousShotCallback callback) {
        mCSCallback = callback;
        return mInnerContinuousShot.startContinuousShot();
    }

    public boolean startContinuousShot() {
        return mInnerContinuousShot.startContinuousShot();
    }

    public void stopContinuousShot() {
        // The flag is set before the helper is stopped, so onPerCaptureNoReceivedDone measures
        // against the shots taken instead of MAX_CS_NUM.
        isShutterButtonCanceled = true;
        mInnerContinuousShot.stopContinuousShot();
    }

    /**
     * Receiver of burst events, and the source of the optional preview surface added to burst
     * requests.
     */
    public interface ContinuousShotCallback {
        Surface getPreviewSurface();

        void onContinuousShotStarted();

        void onContinuousShotStopped();

        void onContinuousShotDataReceived(JpegData data, int current);
    }

    private boolean mContinuousCapturing;
    private long mShutterTime;
    private long mLastCaptureTime;
    private long mLastDataReceivedTime;
    /**
     * The shot count advances once per completed frame in onPerCaptureDone, and the saved count
     * once per delivered image in onPerDataReceived.
     */
    private final AtomicInteger mCurrentShotsNum = new AtomicInteger(0);
    private final AtomicInteger mSavedNum = new AtomicInteger(0);

    /**
     * Set by stopContinuousShot and cleared when the next burst starts.
     */
    private boolean isShutterButtonCanceled = false;
}
