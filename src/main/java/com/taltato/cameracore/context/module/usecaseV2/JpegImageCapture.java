/*
 * Captures still images, JPEG by default, and runs burst shooting through a BurstContinuousShot
 * that calls back into this object. Each configOutputStream variant first sets up the burst for at
 * most MAX_CS_NUM shots and records the picture size, then passes the configuration to the base
 * class. The per-physical-camera variant may replace the requested size with a supported one.
 * During a burst, onContinuousShotStarted resets counters and timestamps, onPerCaptureDone counts
 * shots and decides whether to continue, and onPerDataReceived counts saved images. Events go to
 * an optional ContinuousShotCallback registered through startContinuousShot.
 */
package com.taltato.cameracore.context.module.usecaseV2;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.submode.ContinuoutsShot.BurstContinuousShot;
import com.taltato.cameracore.context.module.submode.ContinuoutsShot.IContinuousShot;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class JpegImageCapture extends ImageCapture implements IContinuousShot.IListener {

    private static final String TAG = "JpegImageCapture";
    private final int mMaxImages;
    private final int mFormat;
    /**
     * Shots taken and images received in the current burst; both are reset by
     * onContinuousShotStarted.
     */
    private final AtomicInteger mCurrentShotsNum = new AtomicInteger(0);
    private final AtomicInteger mSavedNum = new AtomicInteger(0);
    private long mShutterTime;
    private long mLastDataReceivedTime;
    private long mLastCaptureTime;
    /**
     * Set by stopContinuousShot and cleared when a burst starts, it switches the limit used by
     * onPerCaptureNoReceivedDone.
     */
    private boolean isShutterButtonCanceled = false;
    private Size mPictureSize;

    private boolean mContinuousCapturing;
    private ContinuousShotCallback mCSCallback;
    private final BurstContinuousShot mBurstContinuousShot ;
    public static final int MAX_CS_NUM = 20;

    public JpegImageCapture(IModuleReference reference, IModuleRequester requester, int format, int maxImages) {
        super(reference, requester);
        mMaxImages = maxImages;
        mFormat = format;
        mBurstContinuousShot = new BurstContinuousShot();
    }

    public JpegImageCapture(IModuleReference reference, IModuleRequester requester, int maxImages) {
        super(reference, requester);
        mMaxImages = maxImages;
        mFormat = ImageFormat.JPEG;
        mBurstContinuousShot = new BurstContinuousShot();
    }

    /**
     * Defaults to JPEG with two reader buffers.
     */
    public JpegImageCapture(IModuleReference reference, IModuleRequester requester) {
        this(reference, requester, 2);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> list,
                                                        SurfaceTexture surfaceTexture, Size pictureSize,
                                                        CaptureRequest.Builder builder){
        mBurstContinuousShot.init(this, MAX_CS_NUM);
        // A copy of the size is stored and later returned by getPictureSize.
        mPictureSize = new Size(pictureSize.getWidth(), pictureSize.getHeight());
        LogUtil.i(TAG, "mPictureSize:" + mPictureSize + ", physicalSize:" + pictureSize);
        return super.configOutputStream(list, surfaceTexture, pictureSize, builder);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> list,
                                                        SurfaceTexture surfaceTexture, Size pictureSize,
                                                        CaptureRequest.Builder builder, String id) {
        mBurstContinuousShot.init(this, MAX_CS_NUM);
        // id has to be a decimal integer string, because it is parsed to look up that camera's
        // characteristics.
        StreamConfigurationMap streamConfigMap = mReference.getSettingProxy().getCameraCharacteristics(Integer.parseInt(id))
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        float ratio = ((float) pictureSize.getWidth() / (float) pictureSize.getHeight());

        Size[] outputSizes = streamConfigMap.getOutputSizes(mFormat);
        Size physicalCameraSize = SettingUtils.getOptimalSize(outputSizes,
                ratio, -1L, false);

        // If width and height both differ from the chosen supported size by more than 32 pixels,
        // the requested size is kept. Otherwise the supported size is used for the stream and
        // reported by getPictureSize. Example: for a 4000x3000 request, if getOptimalSize returns
        // 4032x3024 the deltas are 32 and 24, so 4032x3024 is used. If it returns 3264x2448 the
        // deltas are 736 and 552, so 4000x3000 is kept.
        int deltaWith = Math.abs(pictureSize.getWidth() - physicalCameraSize.getWidth());
        int deltaHeight = Math.abs(pictureSize.getHeight() - physicalCameraSize.getHeight());

        if (deltaWith > 32 && deltaHeight > 32) {
            mPictureSize = pictureSize;
            physicalCameraSize = pictureSize;
        } else {
            mPictureSize = physicalCameraSize;
        }

        LogUtil.i(TAG, "configOutputStream: size =" + Arrays.toString(outputSizes) +
                ", mPictureSize:" + mPictureSize + ", physicalSize:" + physicalCameraSize + ", physical id= " + id);
        return super.configOutputStream(list, surfaceTexture, physicalCameraSize, builder, id);
    }

    @Override
    public Size getPictureSize() {
        return mPictureSize;
    }

    @Override
    protected int getFormat() {
        return mFormat;
    }

    @Override
    protected int getMaxImages() {
        return mMaxImages;
    }

    @Override
    public void onContinuousShotStarted() {
        mContinuousCapturing = true;
        isShutterButtonCanceled = false;
        mCurrentShotsNum.set(0);
        mSavedNum.set(0);
        mShutterTime = System.currentTimeMillis();
        mLastCaptureTime = mShutterTime;
        mLastDataReceivedTime = mShutterTime;

        if (mCSCallback != null){
            mCSCallback.onContinuousShotStarted();
        }
    }

    @Override
    public void onContinuousShotStopped() {
        mContinuousCapturing = false;
        long spendTime = System.currentTimeMillis() - mShutterTime;
        LogUtil.d(TAG, "[onContinuousShotStopped] total time : " + spendTime + "ms");

        if (mCSCallback != null){
            mCSCallback.onContinuousShotStopped();
        }
    }

    /**
     * Returns whether the burst should take another shot. With MAX_CS_NUM at 20, shots 1 to 19
     * return true and the 20th returns false. The module output's shot count is updated only up to
     * 20. With no reference or module output, the method returns false without counting.
     */
    @Override
    public boolean onPerCaptureDone() {
        if (mReference != null && mReference.getModuleOutput() != null) {
            int currentNum = mCurrentShotsNum.incrementAndGet();
            LogUtil.d(TAG, "continuous shot per done, num: " + currentNum + ", time spent: " + (System.currentTimeMillis() - mLastCaptureTime) + "ms");
            mLastCaptureTime = System.currentTimeMillis();
            if (currentNum <= MAX_CS_NUM) {
                mReference.getModuleOutput().updateContinuousShotNum(String.valueOf(currentNum));
            }
            return currentNum < MAX_CS_NUM;
        }
        return false;
    }

    @Override
    public void onPerDataReceived(JpegData jpegData) {

        // Numbering starts at 1 in each burst because the counter is reset on start, and the
        // number is passed with the data to the callback.
        int currentNum = mSavedNum.incrementAndGet();
        LogUtil.d(TAG, "continuous shot data received, num : " + currentNum + ", time = " + mShutterTime + ", time spent : " + (System.currentTimeMillis() - mLastDataReceivedTime) + "ms");
        mLastDataReceivedTime = System.currentTimeMillis();

        if (mCSCallback != null){
            mCSCallback.onContinuousShotDataReceived(jpegData, currentNum);
        }
    }

    @Override
    public boolean onPerCaptureNoReceivedDone() {
        // After a cancel, returns true while fewer images have been saved than shots taken, for
        // example 3 saved of 5 taken. Otherwise returns true until 20 images are saved.
        if (isShutterButtonCanceled) {
            //takepicture返回的次数小于取消拍照时的次数
            return mSavedNum.get() <= mCurrentShotsNum.get() - 1;
        } else {
            return mSavedNum.get() <= (MAX_CS_NUM - 1);
        }
    }

    @Override
    public CaptureRequest.Builder getCaptureRequestBuilder(ImageReader.OnImageAvailableListener listener) throws CameraAccessException {


        // The callback's preview surface, if there is one, becomes a target of the capture request
        // in addition to whatever configCaptureRequestBuilder adds.
        CaptureRequest.Builder builder = createCaptureRequestBuilder();

        if (mCSCallback != null) {
            Surface surface = mCSCallback.getPreviewSurface();
            if (surface != null) {
                builder.addTarget(surface);
            }
        }
        configCaptureRequestBuilder(builder);
        // Replaces any listener already on the image reader, with delivery on the module handler.
        getImageReader().setOnImageAvailableListener(listener, mReference.getHandler());

        return builder;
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
        return mContinuousCapturing;
    }

    @Override
    public void playSound() {
    }

    /**
     * The callback is stored before the burst starts, so it is in place for the events the burst
     * reports. It stays set for later bursts started without one.
     */
    public boolean startContinuousShot(ContinuousShotCallback callback){
        mCSCallback = callback;
        return  mBurstContinuousShot.startContinuousShot();
    }

    public boolean startContinuousShot(){
        return  mBurstContinuousShot.startContinuousShot();
    }

    public void stopContinuousShot() {
        // The flag is set before stopping, so onPerCaptureNoReceivedDone already compares against
        // the shots actually taken.
        isShutterButtonCanceled = true;
        mBurstContinuousShot.stopContinuousShot();
    }

    /**
     * Receives burst events from this object; getPreviewSurface may return null to add no extra
     * target.
     */
    public interface ContinuousShotCallback {
        void onContinuousShotDataReceived(JpegData jpegData, int num);
        void onContinuousShotStarted();
        void onContinuousShotStopped();
        Surface getPreviewSurface();
    }
}
