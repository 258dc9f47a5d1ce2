/*
 * Photo capture mode that feeds preview frames to QR code handling and adds optional raw still
 * saving on top of the base capture mode. Preview frames arrive either as ImageReader images or as
 * VideoFrames. For each, the luma plane is copied into a reusable QrPacket, unless the UI has QR
 * detection closed or the previous packet is still marked processing. QR state changes are posted
 * to the UI only while no capture is running. configOutputStream builds the session streams,
 * configCaptureRequestBuilder arms the raw reader for one capture, and mRawImageReaderListener
 * stores one raw image per armed capture.
 */
package com.taltato.camera.mode;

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

import com.taltato.camera.mode.QrCode.QrCodeDetectionManager;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.submode.CameraBaseCaptureMode;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.QrCodeData;
import com.taltato.common.executor.Observer;
import com.taltato.common.glcontext.glrender.VideoFrame;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.RawData;
import com.taltato.common.utils.SubModeUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class QrCodeMode extends CameraBaseCaptureMode implements  QrCodeDetectionManager.QrCodeDetectionManagerListener {
    public static int USE_CASE = 0x51;
    private static final String TAG = "CameraPhotoMode";

    /**
     * Armed when a capture request targets the raw reader and cleared by the raw listener, so only
     * the raw image of an armed capture is stored.
     */
    private boolean mIsSaveRawFile;

    private static int HDR_CAPTURE_MAX_COUNT = 3;

    int mNormalEV = 0;

    int mLowEV = -3;

    int mHighEV = 3;

    private final Object mNumLock = new Object();

    private volatile boolean mIsMotionCaptureAction;

    private boolean mFirstPreviewFrameArrived;

    private QrCodeDetectionManager mQrCodeDetectionManager;
    /**
     * Reused packet holding the latest copied luma data; replaced only when the frame size
     * changes.
     */
    private QrCodeDetectionManager.QrPacket mQrPacket;

    public QrCodeMode(int index, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super( index, moduleReference , moduleRequester );
    }

    @Override
    protected boolean processYuvPreview(ImageReader imageReader) {
        // acquireNextImage takes frames in order; closing the image right after detection works
        // because the luma bytes are copied into the packet first.
        Image yuvImage = imageReader.acquireNextImage();
        if (yuvImage != null) {
            qrCodeDetectOnYuvPreviewImageAvailable(yuvImage);
            yuvImage.close();
        }
        return false;
    }

    private void qrCodeDetectOnYuvPreviewImageAvailable(Image image) {
        // parse image to byte buffer
        if (mModuleReference.getModuleOutput().isQrCodeDetectedClosed()) {
            onQrCodeStateChange(false,  null);
            mModuleReference.getModuleOutput().onDetectedQrCodeUpdate(null);
            mModuleReference.getModuleOutput().showQrCodeTips(false);
            return;
        } else {
            // Drops this frame while the previous packet is still processing, so frames never
            // queue behind a busy packet.
            if (mQrPacket != null && mQrPacket.isProcessing()) {
                return;
            }
        }

        // Marks the reused packet busy before its buffer is overwritten, so the check above skips
        // the following frames.
        if (mQrPacket != null) {
            mQrPacket.setProcessing(true);
        }
        mQrPacket = yuvImageToQrPacket(image, mQrPacket);
        executeQrCodeDetect(mQrPacket);
    }

    @Override
    protected void processYuvPreview(VideoFrame frame) {
        qrCodeDetectOnVideoFrameAvailable(frame);
    }

    @Override
    public boolean onQrCodeStateChange(boolean opened, QrCodeData.QrCodeType data) {
        // Posts only when an output interface exists and no normal, long or filter capture is
        // running; the argument is 0 when opened and 1 when closed, and true is returned only when
        // the message was posted.
        if (mOutputInterface != null && !mCapturing && !mPhotoLongCapturing && !mFilterCapturing) {
            mOutputInterface.postMessageToUi(205, data, opened ? 0 : 1,0);
            return true;
        }
        return false;
    }

    private void executeQrCodeDetect(QrCodeDetectionManager.QrPacket packet) {
    }

    private void qrCodeDetectOnVideoFrameAvailable(VideoFrame frame) {
        // parse image to byte buffer
        if (mModuleReference.getModuleOutput().isQrCodeDetectedClosed()) {
            onQrCodeStateChange(false, null);
            mModuleReference.getModuleOutput().onDetectedQrCodeUpdate(null);
            mModuleReference.getModuleOutput().showQrCodeTips(false);
            return;
        } else {
            if (mQrPacket != null && mQrPacket.isProcessing()) {
                LogUtil.d(TAG, "preview QR detect not finish, just return");
                return;
            }
        }
        if (mQrPacket != null) {
            mQrPacket.setProcessing(true);
        }
        mQrPacket = videoFrameToQrPacket(frame, frame.getWidth(), frame.getHeight(), mQrPacket);
        executeQrCodeDetect(mQrPacket);
    }

    public static QrCodeDetectionManager.QrPacket videoFrameToQrPacket(VideoFrame frame, int width, int height, QrCodeDetectionManager.QrPacket qrPacket) {
        // A new packet is allocated only on the first frame or when width or height changes;
        // otherwise the existing buffer is overwritten.
        if (qrPacket == null || qrPacket.getWidth() != width || qrPacket.getHeight() != height) {
            qrPacket = new QrCodeDetectionManager.QrPacket(width, height);
            LogUtil.d(TAG, "[videoFrameToQrPacket]:" + " create new qr packet: " + qrPacket);
        }
        // clear resets position and limit so the copy starts at index 0; put consumes getDataY()
        // up to its limit and throws BufferOverflowException if it holds more bytes than the
        // packet buffer; position(0) rewinds so a reader starts at the first luma byte.
        qrPacket.yuvBuffer.clear();
        ByteBuffer yData = frame.getDataY();
        qrPacket.yuvBuffer.put(yData);
        qrPacket.yuvBuffer.position(0);
        return qrPacket;
    }

    /**
     * Copies only plane 0 (luma) of the image, row padding included, into the packet.
     */
    public static QrCodeDetectionManager.QrPacket yuvImageToQrPacket(Image image, QrCodeDetectionManager.QrPacket qrPacket) {
        if (qrPacket == null || qrPacket.getWidth() != image.getWidth() ||
                qrPacket.getHeight() != image.getHeight()) {
            // The new packet is sized from plane 0 itself (remaining bytes, row stride and image
            // height), so a stride wider than the width still fits.
            int imagePlanesRemainSize = image.getPlanes()[0].getBuffer().remaining();
            int imageRowStride = image.getPlanes()[0].getRowStride();
            int imageHeight = image.getHeight();
            qrPacket = new QrCodeDetectionManager.QrPacket(imagePlanesRemainSize, imageRowStride, imageHeight);
            LogUtil.d(TAG, "[yuvImageToQrPacket]:" + " create new qr packet: " + qrPacket);
        }
        qrPacket.yuvBuffer.clear();
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        // slice() reads from the plane's current position without moving that position, so the
        // Image's own buffer is left unchanged.
        qrPacket.yuvBuffer.put(buffer.slice());
        qrPacket.yuvBuffer.position(0);
        return qrPacket;
    }

    @Override
    public void onOpen(Bundle bundle) {
        super.onOpen(bundle);
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        mFirstPreviewFrameArrived = true;
        // Created lazily on the first preview frame, and only when QR scanning is supported; the
        // null check prevents a second manager on repeated calls.
        if (isSupportQrScanning() && mQrCodeDetectionManager == null) {
            mQrCodeDetectionManager = new QrCodeDetectionManager(mModuleReference, mModuleRequester);
            mQrCodeDetectionManager.init();
        }
        super.onFirstPreviewFrameArrived();
    }

    @Override
    public void onClose(Bundle bundle) {
        if (mQrCodeDetectionManager != null) {
            // Released and nulled so the first preview frame after reopening builds a fresh
            // manager.
            mQrCodeDetectionManager.unInit();
            mQrCodeDetectionManager = null;
        }
        super.onClose(bundle);
    }

    @Override
    public boolean isSupportBurstCapture() {
        return false;
    }



    @Override
    protected CaptureRequest.Builder configCaptureRequestBuilder(CaptureRequest.Builder builder,
                                 ImageReader.OnImageAvailableListener imageAvailableListener,
                                                                 Handler handler)
            throws CameraAccessException, IllegalStateException {
        // Base targets are added first; the raw surface is added only when raw saving is on, and
        // mIsSaveRawFile is armed at the same time so the raw listener stores this capture's raw
        // image.
        builder = super.configCaptureRequestBuilder(builder, imageAvailableListener, handler);
        if (isSaveRawOn()) {
            ImageReader rawReader = mImageReaderManager.getRawImageReader();
            // The listener is reset on every capture request, using the same handler the base
            // builder received.
            rawReader.setOnImageAvailableListener(mRawImageReaderListener, handler);
            builder.addTarget(rawReader.getSurface());
            mIsSaveRawFile = true;
        }
        return builder;
    }

    @Override
    public boolean onShutterButtonClick() {
        // Recomputes mIsAllowPreviewPhoto before the base capture starts, so the base class sees
        // the current settings.
        if (ProductConfig.isSupportPhotoModePreviewPhoto) {
            updatePreViewPhotoControl();
        }
        return super.onShutterButtonClick();
    }

    @Override
    public void onEvChange(int evMin, int evMax, int evStep) {
    }

    @Override
    public void onCameraIdChanged(int newCameraId) {
        // Camera id changes are ignored while the mode is not open; orientation changes below
        // follow the same rule.
        if (!mOpened) {
            LogUtil.d(TAG, "[onCameraIdChanged], mOpened is false.");
            return;
        }
        super.onCameraIdChanged(newCameraId);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (!mOpened) {
            return;
        }
        super.onOrientationChanged(orientation);
    }

    private final Observer<Boolean> mArcHdrPluginObserver = new Observer<Boolean>() {

        @Override
        public void onValueChanged(Boolean value) {
        }
    };

    private void updatePreviewYuv() {
        // YUV preview runs when AI, HDR or QR scanning needs it; otherwise it is stopped.
        if (isAIOn() || isHdrOn() || isSupportQrScanning()) {
            startYuvPreview();
        } else {
            stopYuvPreview();
        }
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture,
                                                        Size previewSize,
                                                        Size pictureSize,
                                                        CaptureRequest.Builder previewCaptureBuilder) {
        LogUtil.i(TAG, "configOutputStream: " + previewSize);
        List<OutputConfiguration> sessionSurfaces = new ArrayList<>();
        OutputConfiguration sessionSurface;
        // Without a texture, the preview output is declared by size and SurfaceTexture class so
        // the session can be created before the surface exists; otherwise a Surface wraps the
        // texture.
        if (surfaceTexture == null) {
            sessionSurface = new OutputConfiguration(previewSize, SurfaceTexture.class);
        } else {
            Surface previewSurface = new Surface(surfaceTexture);
            sessionSurface = new OutputConfiguration(previewSurface);
        }
        sessionSurfaces.add(sessionSurface);

        // Streams are listed in this order: preview, JPEG, then the optional YUV stream, then the
        // optional raw stream.
        ImageReader jpegReader = mImageReaderManager.configJpegImageReader(pictureSize);
        sessionSurfaces.add(new OutputConfiguration(jpegReader.getSurface()));

        // The YUV stream is added only for a local HDR or watermark algorithm; with reprocess
        // support it is sized to the largest YUV_420_888 input size instead of the picture size,
        // and it holds up to mMaxYuvCaptureNumber images.
        if (isUseLocalHdrALgo() || isUseLocalWatermarkAlgo()) {
            Size maxYuvSize = pictureSize;
            if (ProductConfig.isSupportReprocess) {
                maxYuvSize = mModuleReference.getSettingProxy().findMaxInputSize(ImageFormat.YUV_420_888);
            }
            ImageReader yuvImageReader = mImageReaderManager.config3rdAlgorithmCaptureYuvImageReader(maxYuvSize,  mMaxYuvCaptureNumber);
            sessionSurfaces.add(new OutputConfiguration(yuvImageReader.getSurface()));
        }
        LogUtil.i(TAG, "getSessionSurfaces: p1=" + sessionSurfaces);

        // The raw stream joins the session whenever the product supports raw files, regardless of
        // the raw preference, so turning the preference on changes only the request targets, not
        // the session.
        if (ProductConfig.isSupportRawFile) {
            ImageReader rawReader = mImageReaderManager.configRawImageReader(mModuleReference
                    .getSettingProxy().findMaxRawPictureSize());
            sessionSurfaces.add(new OutputConfiguration(rawReader.getSurface()));
        }
        LogUtil.i(TAG, "getSessionSurfaces: p3=" + sessionSurfaces);
        return sessionSurfaces;
    }

    /**
     * Fills the raw storage packet from the storage proxy with the raw bytes and size, stamps it
     * with the current time and clears uri, path and description, then hands it to addImage.
     */
    protected void addRawPhotoToStorage(RawData data) {
        StorageManagerInterface storageManager = mModuleReference.getStorageProxy();
        StoragePacket packet = storageManager.getRawStoragePacket();
        packet.mUri = null;
        packet.mPath = null;
        packet.mDate = System.currentTimeMillis();
        packet.mDescription = "";
        packet.mData = data.getBytes();
        packet.mWidth = data.getWidth();
        packet.mHeight = data.getHeight();
        storageManager.addImage(packet);
    }


    private final ImageReader.OnImageAvailableListener mRawImageReaderListener =
            new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(final ImageReader reader) {
                    // A null image disarms raw saving; an image arriving while disarmed is closed
                    // and dropped; otherwise the flag is cleared first, so a second raw image from
                    // the same capture is discarded.
                    Image image = reader.acquireLatestImage();
                    if (image == null) {
                        mIsSaveRawFile = false;
                        return;
                    }
                    if (!mIsSaveRawFile) {
                        image.close();
                        return;
                    }
                    mIsSaveRawFile = false;
                    // Raw bytes are extracted before close, because the image's buffers become
                    // invalid afterwards.
                    RawData raw = SubModeUtil.getRawData(image, null);
                    image.close();
                    addRawPhotoToStorage(raw);
                }
            };

    private boolean isSaveRawOn() {
        // The constant-first equals treats a missing preference as off.
        return ProductConfig.isSupportRawFile
                        && "on".equals(getPreferenceValueForKey("pref_raw_file_key"));
    }
    @Override
    protected boolean isNeedPreviewYuv(){
        // Preview YUV is requested only when QR scanning is supported.
        if (isSupportQrScanning()) {
            return true;
        }
        return false;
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
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_asd_key")
                .equals("on");
    }

    protected boolean isHdrOn() {
        // Both auto and on count as HDR on.
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key")
                .equals("auto")
                || mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key")
                .equals("on");
    }

    public boolean isFlashOff() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key")
                .equals("off");
    }

    /**
     * Preview photo is allowed only when HDR is active, local HDR is supported, and AI, filter and
     * flash are all off; any other combination disallows it.
     */
    private void updatePreViewPhotoControl() {
        /// AI ,滤镜, 闪光 时候不支持
        if (isHdrActive() && ProductConfig.isSupportLocalHDR && !isAIOn()
                && !isFilterOn() && isFlashOff()) {
            mIsAllowPreviewPhoto = true;
        } else {
            mIsAllowPreviewPhoto = false;
        }
        LogUtil.d(TAG, "updatePreViewPhotoControl:mIsAllowPreviewPhoto:" + mIsAllowPreviewPhoto);
    }

    @Override
    public void handlePreProcessDone(StoragePacket packetAfterPreprocess) {
        // The preprocessed packet is not used; finishing preprocessing simply completes the
        // capture.
        onCapturePhotoCompleted();
    }

    @Override
    public void onPreviewCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
    }
}
