/*
 * Photo mode that also scans preview frames for QR codes and can save a RAW image next to each
 * still. Preview frames arrive either as ImageReader images or as VideoFrames. Each one is copied
 * into a reusable QrPacket of Y-plane bytes and passed on for detection, unless the current packet
 * is still marked as processing. Toast, tip and detected-code updates go to the module output, and
 * the toast is posted only while no capture runs. Stream configuration adds a JPEG reader and,
 * depending on product flags, a YUV reader for local algorithms and a RAW reader. The capture
 * builder targets the RAW reader only when the RAW preference is on. The detection manager is
 * created on the first preview frame and released on close.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.taltato.camera.modeLegacyV2.QrCode.QrCodeDetectionManager;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.submode.CameraBaseCaptureMode;
import com.taltato.cameracore.context.module.submode.util.IModeOutputCmd;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.QrCodeData;
import com.taltato.common.executor.Observer;
import com.taltato.common.glcontext.glrender.VideoFrame;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.RawData;
import com.taltato.common.utils.SubModeUtil;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

public class QrCodeMode extends CameraBaseCaptureMode implements QrCodeDetectionManager.QrCodeDetectionManagerListener {
    private static final String TAG = "CameraPhotoMode";
    public static int USE_CASE = 81;
    private static int HDR_CAPTURE_MAX_COUNT = 3;

    /**
     * Set once the first preview frame has been reported.
     */
    private boolean mFirstPreviewFrameArrived;
    private final Object mNumLock = new Object();
    private QrCodeDetectionManager mQrCodeDetectionManager;
    /**
     * Packet reused across frames while its size fits; its processing flag keeps new frames from
     * being copied in while a detection is still running.
     */
    private QrCodeDetectionManager.QrPacket mQrPacket;
    int mNormalEV = 0;
    int mLowEV = -3;
    int mHighEV = 3;

    public QrCodeMode(int modeId, IModuleReference iModuleReference, IModuleRequester iModuleRequester) {
        super(modeId, iModuleReference, iModuleRequester);
    }

    @Override
    public boolean isSupportBurstCapture() {
        return false;
    }

    @Override
    protected boolean processYuvPreview(ImageReader imageReader) {
        // Returns false whether or not an image was available; a non-null image is closed right
        // after its Y data is copied.
        Image acquireNextImage = imageReader.acquireNextImage();
        if (acquireNextImage == null) {
            return false;
        }
        qrCodeDetectOnYuvPreviewImageAvailable(acquireNextImage);
        acquireNextImage.close();
        return false;
    }

    private void qrCodeDetectOnYuvPreviewImageAvailable(Image image) {
        // While detection is switched off, each frame clears the toast, the detected code and the
        // tips, and skips detection.
        if (mModuleReference.getModuleOutput().isQrCodeDetectedClosed()) {
            onQrCodeStateChange(false, null);
            mModuleReference.getModuleOutput().onDetectedQrCodeUpdate(null);
            mModuleReference.getModuleOutput().showQrCodeTips(false);
            return;
        }
        QrCodeDetectionManager.QrPacket qrPacket = this.mQrPacket;
        // A frame is copied only when there is no packet yet or the current one is idle. The
        // existing packet is flagged before refilling; when the size changed, the returned packet
        // is a new object and the flag set here stays on the old one.
        if (qrPacket == null || !qrPacket.isProcessing()) {
            QrCodeDetectionManager.QrPacket qrPacket2 = this.mQrPacket;
            if (qrPacket2 != null) {
                qrPacket2.setProcessing(true);
            }
            QrCodeDetectionManager.QrPacket yuvImageToQrPacket = yuvImageToQrPacket(image, this.mQrPacket);
            this.mQrPacket = yuvImageToQrPacket;
            executeQrCodeDetect(yuvImageToQrPacket);
        }
    }

    @Override
    protected void processYuvPreview(VideoFrame videoFrame) {
        qrCodeDetectOnVideoFrameAvailable(videoFrame);
    }

    @Override
    public boolean onQrCodeStateChange(boolean isDetected, QrCodeData.QrCodeType qrCodeData) {
        // Posts nothing while a capture of any kind is running or there is no output interface.
        // Otherwise it posts the QR toast command, to show it when detected and hide it otherwise.
        if (mOutputInterface == null || mCapturing || mPhotoLongCapturing || mFilterCapturing) {
            return false;
        }
        // arg1 carries show or hide and arg2 is always 0.
        mOutputInterface.postMessageToUi(IModeOutputCmd.CMD_TOAST_QR_CODE_DETECTED, qrCodeData, isDetected ? IModeOutputCmd.CMD_TOAST_ARG1_SHOW : IModeOutputCmd.CMD_TOAST_ARG1_HIDE, 0);
        return true;
    }

    private void qrCodeDetectOnVideoFrameAvailable(VideoFrame videoFrame) {
        if (mModuleReference.getModuleOutput().isQrCodeDetectedClosed()) {
            onQrCodeStateChange(false, null);
            mModuleReference.getModuleOutput().onDetectedQrCodeUpdate(null);
            mModuleReference.getModuleOutput().showQrCodeTips(false);
            return;
        }
        QrCodeDetectionManager.QrPacket qrPacket = this.mQrPacket;
        if (qrPacket == null || !qrPacket.isProcessing()) {
            QrCodeDetectionManager.QrPacket qrPacket2 = this.mQrPacket;
            if (qrPacket2 != null) {
                qrPacket2.setProcessing(true);
            }
            // Width and height come from the frame itself, so a preview size change produces a new
            // packet.
            QrCodeDetectionManager.QrPacket videoFrameToQrPacket = videoFrameToQrPacket(videoFrame, videoFrame.getWidth(), videoFrame.getHeight(), this.mQrPacket);
            this.mQrPacket = videoFrameToQrPacket;
            executeQrCodeDetect(videoFrameToQrPacket);
        } else {
            LogUtil.d(TAG, "preview QR detect not finish, just return");
        }
    }

    /**
     * Reuses the packet when width by height matches its size, otherwise allocates a new one. Only the Y
     * data is copied, and position returns to 0 so readers start at the first byte.
     */
    public static QrCodeDetectionManager.QrPacket videoFrameToQrPacket(VideoFrame videoFrame, int width, int height, QrCodeDetectionManager.QrPacket qrPacket) {
        // Example: a 1920x1080 frame with a 1920x1080 packet is refilled in place, while a
        // 1280x720 packet is replaced by a new one.
        if (qrPacket != null && qrPacket.getWidth() == width && qrPacket.getHeight() == height) {
            ((Buffer) qrPacket.yuvBuffer).clear();
            qrPacket.yuvBuffer.put(videoFrame.getDataY());
            ((Buffer) qrPacket.yuvBuffer).position(0);
            return qrPacket;
        }
        QrCodeDetectionManager.QrPacket qrPacket2 = new QrCodeDetectionManager.QrPacket(width, height);
        LogUtil.d(TAG, "[videoFrameToQrPacket]: create new qr packet: " + qrPacket2);
        ((Buffer) qrPacket2.yuvBuffer).clear();
        qrPacket2.yuvBuffer.put(videoFrame.getDataY());
        ((Buffer) qrPacket2.yuvBuffer).position(0);
        return qrPacket2;
    }

    /**
     * Copies only the Y plane, row padding included, into the packet and rewinds it to position 0.
     */
    public static QrCodeDetectionManager.QrPacket yuvImageToQrPacket(Image image, QrCodeDetectionManager.QrPacket qrPacket) {
        QrCodeDetectionManager.QrPacket qrPacket2;
        // A new packet is built from the Y plane's remaining byte count, its row stride and the
        // image height when none exists or the width or height differs from the image.
        if (qrPacket == null || qrPacket.getWidth() != image.getWidth() || qrPacket.getHeight() != image.getHeight()) {
            Image.Plane[] planes = image.getPlanes();
            qrPacket2 = new QrCodeDetectionManager.QrPacket(planes[0].getBuffer().remaining(), planes[0].getRowStride(), image.getHeight());
            LogUtil.d(TAG, "[yuvImageToQrPacket]: create new qr packet: " + qrPacket2);
        } else {
            qrPacket2 = qrPacket;
        }
        ((Buffer) qrPacket2.yuvBuffer).clear();
        // slice shares the plane's bytes from its current position to its limit without moving the
        // plane buffer's own position.
        qrPacket2.yuvBuffer.put(image.getPlanes()[0].getBuffer().slice());
        ((Buffer) qrPacket2.yuvBuffer).position(0);
        return qrPacket2;
    }

    private void executeQrCodeDetect(QrCodeDetectionManager.QrPacket qrPacket) {
    }

    @Override
    public void onOpen(Bundle bundle) {
        super.onOpen(bundle);
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        this.mFirstPreviewFrameArrived = true;
        // The manager is created once per open and only when QR scanning is supported; the null
        // check stops later first-frame calls from building a second one.
        if (isSupportQrScanning() && this.mQrCodeDetectionManager == null) {
            QrCodeDetectionManager qrCodeDetectionManager = new QrCodeDetectionManager(this.mModuleReference, this.mModuleRequester);
            this.mQrCodeDetectionManager = qrCodeDetectionManager;
            qrCodeDetectionManager.init();
        }
        super.onFirstPreviewFrameArrived();
    }

    @Override
    public void onClose(Bundle bundle) {
        // Releases the manager before the base close and clears the field, so the next first
        // preview frame after reopening builds a fresh one.
        QrCodeDetectionManager qrCodeDetectionManager = this.mQrCodeDetectionManager;
        if (qrCodeDetectionManager != null) {
            qrCodeDetectionManager.unInit();
            this.mQrCodeDetectionManager = null;
        }
        super.onClose(bundle);
    }

    /**
     * Stores at most one RAW image per request: the flag set when the request was built is cleared
     * here, and later images are only closed. A null acquire also clears the flag.
     */
    private final ImageReader.OnImageAvailableListener mRawImageReaderListener = imageReader -> {
        Image acquireLatestImage = imageReader.acquireLatestImage();
        if (acquireLatestImage == null) {
            mIsSaveRawFile = false;
            return;
        }
        if (this.mIsSaveRawFile) {
            mIsSaveRawFile = false;
            // The image is closed before the storage call, so only rawData is used afterwards.
            RawData rawData = SubModeUtil.getRawData(acquireLatestImage, null);
            acquireLatestImage.close();
            addRawPhotoToStorage(rawData);
        } else {
            acquireLatestImage.close();
        }
    };

    @Override
    protected CaptureRequest.Builder configCaptureRequestBuilder(CaptureRequest.Builder builder, ImageReader.OnImageAvailableListener onImageAvailableListener, Handler handler) throws CameraAccessException, IllegalStateException {
        CaptureRequest.Builder configCaptureRequestBuilder = super.configCaptureRequestBuilder(builder, onImageAvailableListener, handler);
        // Targets the RAW reader only when the preference is on, and arms mIsSaveRawFile so the
        // listener saves the next RAW image.
        if (isSaveRawOn()) {
            ImageReader rawImageReader = mImageReaderManager.getRawImageReader();
            rawImageReader.setOnImageAvailableListener(mRawImageReaderListener, handler);
            configCaptureRequestBuilder.addTarget(rawImageReader.getSurface());
            mIsSaveRawFile = true;
        }
        return configCaptureRequestBuilder;
    }

    private volatile boolean mIsMotionCaptureAction;
    private boolean mIsSaveRawFile;

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size size, Size size2, CaptureRequest.Builder builder) {
        LogUtil.i(TAG, "configOutputStream: " + size);
        List<OutputConfiguration> arrayList = new ArrayList<>();
        OutputConfiguration outputConfiguration;
        // With no texture yet, a deferred configuration is made from the size and the
        // SurfaceTexture class; otherwise the texture is wrapped in a Surface.
        if (surfaceTexture == null) {
            outputConfiguration = new OutputConfiguration(size, SurfaceTexture.class);
        } else {
            Surface surface = new Surface(surfaceTexture);
            outputConfiguration = new OutputConfiguration(surface);
        }
        arrayList.add(outputConfiguration);
        // JPEG reader sized to the capture size (size2).
        ImageReader configJpegImageReader = mImageReaderManager.configJpegImageReader(size2);
        arrayList.add(new OutputConfiguration(configJpegImageReader.getSurface()));
        if (isUseLocalHdrALgo() || isUseLocalWatermarkAlgo()) {
            // When reprocessing is supported the YUV reader uses the largest YUV input size,
            // otherwise the capture size; it holds up to mMaxYuvCaptureNumber images.
            ImageReader config3rdAlgorithmCaptureYuvImageReader = mImageReaderManager.config3rdAlgorithmCaptureYuvImageReader(ProductConfig.isSupportReprocess ? mModuleReference.getSettingProxy().findMaxInputSize(ImageFormat.YUV_420_888) : size2, mMaxYuvCaptureNumber);
            arrayList.add(new OutputConfiguration(config3rdAlgorithmCaptureYuvImageReader.getSurface()));
        }
        LogUtil.i(TAG, "getSessionSurfaces: p1=" + arrayList);
        // The RAW surface is in the session whenever the product supports RAW, whatever the
        // preference says, so turning the preference on later needs no session rebuild.
        if (ProductConfig.isSupportRawFile) {
            ImageReader configRawImageReader = mImageReaderManager.configRawImageReader(mModuleReference.getSettingProxy().findMaxRawPictureSize());
            arrayList.add(new OutputConfiguration(configRawImageReader.getSurface()));
        }
        LogUtil.i(TAG, "getSessionSurfaces: p3=" + arrayList);
        return arrayList;
    }

    @Override
    public boolean onShutterButtonClick() {
        // The preview-photo flag is recomputed before the base class handles the click.
        if (ProductConfig.isSupportPhotoModePreviewPhoto) {
            updatePreViewPhotoControl();
        }
        return super.onShutterButtonClick();
    }

    @Override
    public void onEvChange(int ev, int lowEv, int highEv) {
    }

    @Override
    public void onCameraIdChanged(int cameraId) {
        // Camera switches that arrive while the mode is closed are logged and ignored.
        if (!mOpened) {
            LogUtil.d(TAG, "[onCameraIdChanged], mOpened is false.");
            return;
        }
        super.onCameraIdChanged(cameraId);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Orientation changes are ignored while the mode is closed.
        if (!mOpened) {
            return;
        }
        super.onOrientationChanged(orientation);
    }

    private void updatePreviewYuv() {
        if (isAIOn() || isHdrOn() || isSupportQrScanning()) {
            startYuvPreview();
        } else {
            stopYuvPreview();
        }
    }

    @Override
    public void onPreviewCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult) {
    }

    protected void addRawPhotoToStorage(RawData rawData) {
        // Reuses the proxy's RAW packet and overwrites every field: uri and path are cleared, the
        // description is empty, the date is now and the data and size come from rawData.
        StorageManagerInterface storageProxy = mModuleReference.getStorageProxy();
        StoragePacket rawStoragePacket = storageProxy.getRawStoragePacket();
        rawStoragePacket.mUri = null;
        rawStoragePacket.mPath = null;
        rawStoragePacket.mDate = System.currentTimeMillis();
        rawStoragePacket.mDescription = "";
        rawStoragePacket.mData = rawData.getBytes();
        rawStoragePacket.mWidth = rawData.getWidth();
        rawStoragePacket.mHeight = rawData.getHeight();
        storageProxy.addImage(rawStoragePacket);
    }

    private boolean isSaveRawOn() {
        // The constant-first equals returns false instead of throwing when the preference value is
        // null.
        return ProductConfig.isSupportRawFile && "on".equals(getPreferenceValueForKey("pref_raw_file_key"));
    }

    @Override
    protected boolean isNeedPreviewYuv() {
        // Preview YUV frames are requested only when QR scanning is supported, since scanning is
        // their only use here.
        return isSupportQrScanning();
    }

    private boolean isUseLocalHdrALgo() {
        return ProductConfig.isSupportLocalHDR;
    }

    private boolean isUseLocalAsdALgo() {
        return ProductConfig.isSupportLocalASD;
    }

    @Override
    protected boolean isUseLocalWatermarkAlgo() {
        return ProductConfig.isSupportLocalWater;
    }

    protected boolean isHdrActive() {
        return mModuleReference.getSettingProxy().isHdrActive();
    }

    protected boolean isAIOn() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_asd_key").equals("on");
    }

    protected boolean isHdrOn() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key").equals("auto") ||
                mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key").equals("on");
    }

    public boolean isFlashOff() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key").equals("off");
    }

    private final Observer<Boolean> mArcHdrPluginObserver = new Observer<Boolean>() {
        @Override
        public void onValueChanged(Boolean packet) {
        }
    };

    private void updatePreViewPhotoControl() {
        // Preview photo is allowed only when all five conditions hold: HDR is active, local HDR is
        // supported, AI is off, the filter is off and the flash is off.
        if (isHdrActive() && ProductConfig.isSupportLocalHDR && !isAIOn() && !isFilterOn() && isFlashOff()) {
            mIsAllowPreviewPhoto = true;
        } else {
            mIsAllowPreviewPhoto = false;
        }
        LogUtil.d(TAG, "updatePreViewPhotoControl:mIsAllowPreviewPhoto:" + mIsAllowPreviewPhoto);
    }

    @Override
    public void handlePreProcessDone(StoragePacket storagePacket) {
        // Finishing pre-processing counts as the end of the photo capture.
        onCapturePhotoCompleted();
    }
}
