/*
 * Runs a beauty filter on the camera preview and on captured photos. Preview frames arrive on a
 * private handler thread as YUV images. They are passed to BeautyShotUtil and then queued through
 * an ImageWriter onto the display surface. That writer and its surface are created and released
 * only by messages to the same thread. The shutter path captures one YUV frame, rotates and
 * mirrors it into NV21 bytes, applies the filter, encodes it as a JPEG and stores it.
 * configOutputStream must run before onSessionConfigured, because it loads the preference strings
 * that onSessionConfigured parses.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.view.Surface;

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
import com.taltato.common.process.PluginConfigParser;
import com.taltato.common.process.PluginDepot;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeautyMode extends AbstractModeImpl {

    private static final String TAG = "BeautyMode";

    /**
     * Preview stream whose frames go to the listener set in configPreview; its getMaxImage also
     * sets the ImageWriter queue depth.
     */
    private final YuvPreview mYuvPreview = new YuvPreview(mModuleReference,
            mModuleRequester, ImageFormat.YUV_420_888, 3);
    private final YuvImageCapture mYuvImageCapture = new YuvImageCapture(mModuleReference,
            mModuleRequester, ImageFormat.YUV_420_888, 3);
    /**
     * Runs both the writer setup and teardown and the preview frame callbacks, so mImageWriter is
     * only touched on this one thread; null after onDestroy.
     */
    private Handler mPreviewHandler;
    /**
     * Null until INIT_WRITER has been handled; preview frames that arrive earlier are dropped.
     */
    private ImageWriter mImageWriter;
    private Surface mWriterSurface;


    /**
     * Slider values kept as text and parsed with Integer.parseInt, so a null or non-numeric value
     * throws NumberFormatException when applied.
     */
    private String mSmoothSkin;
    private String mBigEye;
    private String mThinFace;
    private String mWhitening;
    private String mRosy;

    public BeautyMode(int mode, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(mode, moduleReference, moduleRequester);
        // The thread started here is only stopped by onDestroy quitting its looper.
        HandlerThread handlerThread = new HandlerThread("PreviewHandlerThread");
        handlerThread.start();
        mPreviewHandler = new PreviewHandler(handlerThread.getLooper());
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        LogUtil.i(TAG, "onFirstPreviewFrameArrived: ");
    }

    @Override
    public void onPreviewStarted() {
        LogUtil.i(TAG, "onPreviewStarted: ");
        super.onPreviewStarted();

    }

    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        LogUtil.i(TAG, "onSharedPreferenceChanged: " + "key=" + key + ", value=" + value);

        // Any key not listed here is handled only by the superclass; listed keys update the field
        // and push the new value to the filter at once.
        switch (key) {
            case "pref_fb_smoothskin_key":
                mSmoothSkin = value;
                BeautyShotUtil.setParam(key, Integer.parseInt(mSmoothSkin));
                break;
            case "pref_fb_bigeye_key":
                mBigEye = value;
                BeautyShotUtil.setParam(key, Integer.parseInt(mBigEye));
                break;
            case "pref_fb_thinface_key":
                mThinFace = value;
                BeautyShotUtil.setParam(key, Integer.parseInt(mThinFace));
                break;
            case "pref_fb_whitening_key":
                mWhitening = value;
                BeautyShotUtil.setParam(key, Integer.parseInt(mWhitening));
                break;
            case "pref_fb_rosy_key":
                mRosy = value;
                BeautyShotUtil.setParam(key, Integer.parseInt(mRosy));
                break;
        }
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size previewSize, Size captureSize, CaptureRequest.Builder builder) {
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        // A deferred SurfaceTexture output at preview size is added first, followed by the YUV
        // preview and capture streams.
        outputConfigurations.add(new OutputConfiguration(previewSize, SurfaceTexture.class));
        mYuvPreview.configOutputStream(outputConfigurations, surfaceTexture, previewSize, builder);
        mYuvImageCapture.configOutputStream(outputConfigurations, surfaceTexture, captureSize, builder);

        // Loads the current slider values so that onSessionConfigured can hand them to InitParams.
        mSmoothSkin = getPreferenceValueForKey("pref_fb_smoothskin_key");
        mBigEye = getPreferenceValueForKey("pref_fb_bigeye_key");
        mThinFace = getPreferenceValueForKey("pref_fb_thinface_key");
        mWhitening = getPreferenceValueForKey("pref_fb_whitening_key");
        mRosy = getPreferenceValueForKey("pref_fb_rosy_key");

        return outputConfigurations;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> outputConfigurationList, SurfaceTexture surfaceTexture) {
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                // Only logs detected faces; an empty or absent face array is ignored.
                Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
                if (faces != null && faces.length > 0)
                    LogUtil.i(TAG, "onCaptureCompleted: " + Arrays.toString(faces));
            }
        });

        // Wraps the display texture; the handler thread takes ownership and releases it when it is
        // replaced or on RELEASE_WRITER.
        Surface surface = new Surface(surfaceTexture);

        // Sent asynchronously, so early frames can still see a null writer in the listener below.
        mPreviewHandler.obtainMessage(PreviewHandler.INIT_WRITER, surface).sendToTarget();

        mYuvPreview.configPreview(builder, new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                // acquireLatestImage skips older queued frames, keeping preview latency low when
                // processing falls behind.
                Image image = imageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                if (mImageWriter == null) {
                    // The image is closed so its buffer goes back to the reader even though
                    // nothing is displayed.
                    image.close();
                    return;
                }
                // Convert the display orientation into the rotation expected by the beauty algorithm
                int rotation = mModuleReference.getSettingProxy().getDisplayOrientation();
                // Front camera maps rotation r to (270 - r) mod 360, for example 90 gives 180.
                // Values that are not multiples of 90 are left unchanged.
                if (isFrontCam()) {
                    switch (rotation % 360) {
                        case 0:
                            rotation = 270;
                            break;
                        case 90:
                            rotation = 180;
                            break;
                        case 180:
                            rotation = 90;
                            break;
                        case 270:
                            rotation = 0;
                    }
                } else {
                    // The back camera adds 90 without wrapping, so a display orientation of 270
                    // becomes 360.
                    rotation = rotation + 90;
                }
                int ySize = image.getPlanes()[0].getRowStride() * image.getHeight() * 3 / 2;
                // Gets the three plane buffers with their row and pixel strides. The same image is
                // queued afterwards, so any change made to these buffers is what reaches the
                // screen.
                BeautyShotUtil.ProcessPreview(
                        image.getPlanes()[0].getBuffer(),
                        image.getPlanes()[1].getBuffer(),
                        image.getPlanes()[2].getBuffer(),
                        null,
                        false,
                        image.getWidth(), image.getHeight(),
                        image.getPlanes()[0].getRowStride(),
                        image.getPlanes()[1].getRowStride(),
                        image.getPlanes()[1].getPixelStride(),
                        rotation);

                // The writer takes over the image, so it is not closed here.
                mImageWriter.queueInputImage(image);
            }
        }, mPreviewHandler);
    }

    @Override
    public void onSessionConfigured(boolean isConfigured) {
        super.onSessionConfigured(isConfigured);
        // Init must come before InitParams.
        BeautyShotUtil.Init();

        // Local tuning uses eight per-camera values from the plugin config. Otherwise the five
        // preference strings are parsed, which throws if configOutputStream has not loaded them.
        if (PluginConfigParser.isLocalTuning) {
            PluginDepot.BeautyShotParameter beautyShotParameter = PluginConfigParser.getInstance().getBeautyShotParam(mModuleRequester.getCameraId());
            BeautyShotUtil.InitParams(beautyShotParameter.skinBrighten, beautyShotParameter.skinSoften, beautyShotParameter.eyeEnlargement, beautyShotParameter.faceShrink, beautyShotParameter.lipBeauty, beautyShotParameter.deBlemish, beautyShotParameter.dePouch, beautyShotParameter.noseHighlight, isFrontCam());
        } else {
            BeautyShotUtil.InitParams(Integer.parseInt(mWhitening), Integer.parseInt(mSmoothSkin), Integer.parseInt(mBigEye), Integer.parseInt(mThinFace), Integer.parseInt(mRosy), isFrontCam());
        }

        LogUtil.d(TAG, "onSessionConfigured");
    }


    @Override
    public boolean onShutterButtonClick() {
        // Returns false without capturing while the camera is closed or a capture is still in
        // progress.
        if (!isOpened() || mYuvImageCapture.isCapturing()) {
            return false;
        }
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        mYuvPreview.configCaptureRequestBuilder(builder);
        mYuvImageCapture.configCaptureRequestBuilder(builder);
        // Mirroring applies only to the front camera with mirroring enabled.
        boolean isMirror = false;
        if (isFrontCam() && isMirror()) {
            isMirror = true;
        }
        int rotation = getCaptureOrientation();
        // Copies are effectively final so the listener can capture them.
        boolean mirror = isMirror;
        ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                int w = image.getWidth();
                int h = image.getHeight();
                long timestamp = image.getTimestamp();
                // Rotation and mirroring are already applied here. For 90 or 270 the output
                // dimensions swap, so a 4000x3000 frame becomes 3000x4000 below.
                byte[] data = YuvUtils.getByteFromNV21Image(image, rotation, mirror);
                if (rotation == 90 || rotation == 270) {
                    int temp = w;
                    w = h;
                    h = temp;
                }
                // Zero because the bytes are already upright.
                int angle = 0;
                BeautyShotUtil.ProcessPicture(
                        data,
                        w,
                        h, angle, isFrontCam());
                YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, w, h, null);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Encodes the whole frame at quality 95.
                yuvImage.compressToJpeg(new Rect(0, 0, w, h), 95, outputStream);
                byte[] jpegData = outputStream.toByteArray();
                // The image timestamp is in nanoseconds; dividing by 1000 gives microseconds.
                JpegData photo = new JpegData(jpegData, timestamp / 1000, w, h);
                addPhotoToStorage(photo);
                image.close();
            }
        };

        // The capture result callback is empty; the photo is delivered only through the image
        // listener, which runs on the module handler.
        return mYuvImageCapture.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session,
                                           CaptureRequest request,
                                           TotalCaptureResult result) {
            }
        }, onImageAvailableListener, null, mModuleReference.getHandler());
    }

    @Override
    public void onDestroy() {
        // Preview stops first so no new frames reach the writer. quitSafely still lets the queued
        // RELEASE_WRITER message run before the looper exits.
        mYuvPreview.stopPreview();
        if (mPreviewHandler != null) {
            mPreviewHandler.sendEmptyMessage(PreviewHandler.RELEASE_WRITER);
            mPreviewHandler.getLooper().quitSafely();
            mPreviewHandler = null;
        }
        // Filter teardown comes after the preview has stopped, so no frame is processed once it
        // has run.
        BeautyShotUtil.unInit();

        mYuvPreview.release();
        mYuvImageCapture.release();
    }

    /**
     * Inner class, so it reads and replaces the outer writer fields directly on the preview
     * thread.
     */
    class PreviewHandler extends Handler {
        static final int INIT_WRITER = 1;
        static final int RELEASE_WRITER = 2;

        public PreviewHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_WRITER:
                    Surface surface = (Surface) msg.obj;
                    // Any earlier writer and surface are closed before replacement, so a repeated
                    // configPreview does not leak them.
                    if (mImageWriter != null) {
                        mImageWriter.close();
                    }
                    if (mWriterSurface != null) {
                        mWriterSurface.release();
                    }
                    mWriterSurface = surface;
                    // The writer queue depth matches the preview reader's maximum image count, and
                    // the writer uses the same YUV format.
                    mImageWriter = ImageWriter.newInstance(surface, mYuvPreview.getMaxImage(),
                            ImageFormat.YUV_420_888);
                    break;
                case RELEASE_WRITER:
                    if (mImageWriter != null) {
                        mImageWriter.close();
                        mImageWriter = null;
                    }
                    if (mWriterSurface != null) {
                        mWriterSurface.release();
                        mWriterSurface = null;
                    }
                    break;
            }
        }
    }
}
