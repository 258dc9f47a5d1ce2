/*
 * Runs a beauty-filtered video mode: YUV preview frames go through BeautyShotUtil on a dedicated
 * preview thread, are queued by an ImageWriter into the preview SurfaceTexture, and the GL draw
 * listener hands each drawn texture to TextureMovieEncoder while recording. configOutputStream
 * caches the beauty preferences that onSessionConfigured later parses into BeautyShotUtil, and
 * configPreview has the preview thread create the writer before frames are forwarded. Shutter
 * clicks set mRecording and mStopping, and these are cleared only in the encoder completion
 * callback, so start, stop and completion happen in that order. Snapshots taken while recording go
 * through YuvImageCapture, are beauty-processed as NV21 and saved as JPEG.
 */
package com.taltato.camera.modeLegacyV2;

import android.content.ContentResolver;
import android.graphics.Bitmap;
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
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Size;
import android.view.Surface;

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.submode.IVideoMode;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.glcontext.TextureRecoder.EncoderConfig;
import com.taltato.common.glcontext.TextureRecoder.TextureMovieEncoder;
import com.taltato.common.glcontext.TextureRecoder.VideoEncoderCore;
import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.glcontext.glrender.DrawFrameListener;
import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.RawTexture;
import com.taltato.common.process.PluginConfigParser;
import com.taltato.common.process.PluginDepot;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.AudioFocusManager;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.Util;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeautyVideoMode extends AbstractModeImpl implements IVideoMode {

    private static final String TAG = "BeautyVideoMode";
    /**
     * Listens to the encoder. It sends elapsed-time text to the UI, and on completion either
     * registers the file or deletes the empty temp entry, then resets every recording flag.
     */
    private final TextureMovieEncoder.TextureMovieEncoderListener mEncoderListener = new TextureMovieEncoder.TextureMovieEncoderListener() {
        // Last duration the encoder reported. At completion it decides whether anything was
        // recorded, and it is reset to -1 afterwards.
        private long mDuration;
        private String mDurationStr;

        @Override
        public void onMovieEncoderProcessed(long duration) {
            LogUtil.i(TAG, "onMovieEncoderProcessed: " + duration);
            mDuration = duration;
            String durationStr = Util.millisecondToTimeString(duration, false);
            // The UI is posted to only when the formatted text changes, so several callbacks that
            // format to the same string cause a single update.
            if (!durationStr.equals(mDurationStr)) {
                mDurationStr = durationStr;
                mModuleRequester.postToUiThread(() -> mModuleReference.getModuleOutput().onVideoTimeUpdated(durationStr));
            }
        }

        @Override
        public void onMovieEncoderStarted() {
        }

        @Override
        public void onMovieEncodeCompleted(VideoEncoderCore encoderCore, Bitmap movieThumbMail) {
            LogUtil.d(TAG, "onMovieEncodeCompleted, mShortVideoRecordDuration = " + mDuration);
            // A duration of zero or less means no processed frame was reported since the last
            // reset, so the recording is treated as empty and discarded.
            if (mDuration > 0) {
                // Type code 2 is the same code used for the temp URI's MIME type in
                // startVideoRecording.
                addVideoToStorage(mVideoUri, 2, "");
                if (null != mVideoFD) {
                    try {
                        mVideoFD.close();
                    } catch (IOException e) {
                        LogUtil.e(TAG, "onMovieEncodeCompleted: ", e);
                    }
                }
            } else { //clean others
                if (null != mVideoFD) {
                    try {
                        mVideoFD.close();
                    } catch (IOException e) {
                        LogUtil.e(TAG, "onMovieEncodeCompleted: ", e);
                    }
                }

                // Deletes the temp media entry so that an empty recording leaves no item in
                // storage.
                if (null != mVideoUri) {
                    ContentResolver contentResolver = mModuleReference.getAppContext().getContentResolver();
                    if (null != contentResolver) {
                        try {
                            int del = contentResolver.delete(mVideoUri, null, null);
                            LogUtil.i(TAG, "cleanTempFile: " + del);
                        } catch (Exception e) {
                            LogUtil.e(TAG, "cleanTempFile: ", e);
                        } finally {
                            mVideoUri = null;
                        }
                    }
                }
            }
            // Reset on both paths so the next recording starts with a fresh descriptor and URI.
            mVideoFD = null;
            mVideoUri = null;
            mDuration = -1;
            mDurationStr = null;

            // This is the only place mRecording and mStopping are cleared, so shutter clicks made
            // during the stop window are ignored until the encoder finishes.
            mRecording = false;
            mRecordingPaused = false;
            mStopping = false;
            mModuleReference.getModuleOutput().onVideoCaptureEnd();
        }
    };
    private final YuvPreview mYuvPreview;
    private final YuvImageCapture mYuvImageCapture;
    private String mSmoothSkin;
    private String mBigEye;
    private String mThinFace;
    private String mWhitening;
    private String mRosy;
    /**
     * A value above 0 enables the offscreen path in preDrawFrame. It is parsed from
     * pref_filter_key, so a non-numeric value throws NumberFormatException.
     */
    private int filterIndex;
    /**
     * Offscreen render targets that match the camera texture size. initFrameBuffer rebuilds them
     * when needed.
     */
    private RawTexture mInputTex;
    private RawTexture mOutputTex;
    /**
     * Set to null on the render thread after a stop and created again in startVideoRecording if it
     * is null.
     */
    private TextureMovieEncoder mMovieEncoder;
    /**
     * The writer and its target surface are created and released only by PreviewHandler on the
     * preview thread.
     */
    private ImageWriter mImageWriter;
    private Surface mWriterSurface;
    private ParcelFileDescriptor mVideoFD;
    private Uri mVideoUri;
    private boolean mRecording;
    private boolean mRecordingPaused;
    private boolean mStopping;
    private Size mPreviewSize;
    /**
     * Passed as the soften argument of InitParams when local tuning is off.
     */
    private String mBeautyValue;
    /**
     * Runs on its own thread. Writer setup, writer release and the preview ImageReader callback
     * all run here, so they never overlap.
     */
    private Handler mPreviewHandler;

    /**
     * Starts the preview thread at once. The encoder is created here and again on each start after
     * a stop has nulled it.
     */
    public BeautyVideoMode(int cameraMode, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(cameraMode, moduleReference, moduleRequester);
        mYuvPreview = new YuvPreview(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 3);
        mYuvImageCapture = new YuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 3);
        HandlerThread previewThread = new HandlerThread("PreviewHandlerThread");
        previewThread.start();
        mPreviewHandler = new PreviewHandler(previewThread.getLooper());
        mMovieEncoder = new TextureMovieEncoder(moduleReference.getAppContext(), mEncoderListener);
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        LogUtil.i(TAG, "onFirstPreviewFrameArrived: ");
        String filterKey = getPreferenceValueForKey("pref_filter_key");
        // Throws NumberFormatException if the stored filter value is not an integer.
        filterIndex = Integer.parseInt(filterKey);
    }

    @Override
    public void onPreviewStarted() {
        LogUtil.i(TAG, "onPreviewStarted: ");
        super.onPreviewStarted();
    }

    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        LogUtil.i(TAG, "onSharedPreferenceChanged: key=" + key + ", value=" + value);
        switch (key) {
            case "pref_filter_key":
                filterIndex = Integer.parseInt(value);
                break;
            case "pref_video_beauty_key":
                mBeautyValue = value;
                // the video beauty level drives the smooth skin parameter
                BeautyShotUtil.setParam("pref_fb_smoothskin_key", (int) Integer.parseInt(value));
                break;
            case "pref_fb_smoothskin_key":
                mSmoothSkin = value;
                // Each face-beauty key is cached and passed to BeautyShotUtil unchanged as its
                // integer value.
                BeautyShotUtil.setParam(key, (int) Integer.parseInt(value));
                break;
            case "pref_fb_bigeye_key":
                mBigEye = value;
                BeautyShotUtil.setParam(key, (int) Integer.parseInt(value));
                break;
            case "pref_fb_thinface_key":
                mThinFace = value;
                BeautyShotUtil.setParam(key, (int) Integer.parseInt(value));
                break;
            case "pref_fb_whitening_key":
                mWhitening = value;
                BeautyShotUtil.setParam(key, (int) Integer.parseInt(value));
                break;
            case "pref_fb_rosy_key":
                mRosy = value;
                BeautyShotUtil.setParam(key, (int) Integer.parseInt(value));
                break;
        }
    }

    /**
     * Declares a preview SurfaceTexture output plus the YUV preview and capture readers. It also
     * caches beauty preferences that must be numeric strings, because onSessionConfigured parses
     * them.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture st, Size previewSize, Size size, CaptureRequest.Builder builder) {
        List<OutputConfiguration> outputSurfaceList = new ArrayList<>();
        mPreviewSize = previewSize;
        // This size-and-class OutputConfiguration is a deferred surface, which is attached later.
        outputSurfaceList.add(new OutputConfiguration(mPreviewSize, SurfaceTexture.class));
        mYuvPreview.configOutputStream(outputSurfaceList, st, previewSize, builder);
        // The capture reader uses the capture size, not the preview size.
        mYuvImageCapture.configOutputStream(outputSurfaceList, st, size, builder);

        mSmoothSkin = getPreferenceValueForKey("pref_fb_smoothskin_key");
        mBigEye = getPreferenceValueForKey("pref_fb_bigeye_key");
        mThinFace = getPreferenceValueForKey("pref_fb_thinface_key");
        mWhitening = getPreferenceValueForKey("pref_fb_whitening_key");
        mRosy = getPreferenceValueForKey("pref_fb_rosy_key");
        mBeautyValue = getPreferenceValueForKey("pref_video_beauty_key");
        return outputSurfaceList;
    }

    @Override
    public void configPreview(CameraCaptureSession captureSession, CaptureRequest.Builder builder, List<OutputConfiguration> outputSurfaces, SurfaceTexture st) {
        // This callback only logs faces that the preview results report.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
                if (faces != null && faces.length > 0) {
                    LogUtil.i(TAG, "onCaptureCompleted: " + Arrays.toString(faces));
                }
            }
        });
        setPreviewDrawListener(new DrawFrameListener() {
            @Override
            public BasicTexture preDrawFrame(GLCanvas canvas, SurfaceTexture surfaceTexture, ExtTexture texture) {
                // With a filter selected, the camera texture is copied into mInputTex, mOutputTex
                // is bound and unbound without drawing, and mOutputTex is returned. With
                // filterIndex at 0 or below, null is returned.
                if (filterIndex > 0) {
                    // Resizes or recreates both targets before they are bound, so their size
                    // matches the incoming texture.
                    initFrameBuffer(canvas, texture);
                    canvas.beginRenderTarget(mInputTex);
                    texture.draw(canvas, 0, 0);
                    canvas.endRenderTarget();

                    canvas.beginRenderTarget(mOutputTex);
                    canvas.endRenderTarget();
                    return mOutputTex;
                }
                return null;
            }

            @Override
            public void afterDrawFrame(GLCanvas canvas, SurfaceTexture surfaceTexture, ExtTexture texture, BasicTexture input, int targetWidth, int targetHeight, int canvasWidth, int canvasHeight) {
                // Feeds the encoder the texture supplied by the caller, with the SurfaceTexture
                // timestamp, only while the encoder reports that it is recording.
                if (null != mMovieEncoder && mMovieEncoder.isRecording()) {
                    mMovieEncoder.frameAvailable(input.getId(), surfaceTexture.getTimestamp());
                }
            }
        });
        // This surface on the preview SurfaceTexture becomes the ImageWriter target. From here on
        // the preview thread owns its release.
        Surface previewSurface = new Surface(st);

        // Queued on the same handler as the image listener below, so the writer setup runs on the
        // thread that later queues frames.
        mPreviewHandler.obtainMessage(PreviewHandler.INIT_WRITER, previewSurface).sendToTarget();
        mYuvPreview.configPreview(builder, new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // acquireLatestImage discards older pending frames and returns only the newest.
                Image image = reader.acquireLatestImage();
                if (null != image) {
                    if (null != mImageWriter) {
                        int displayOrientation = mModuleReference.getSettingProxy().getDisplayOrientation();
                        int orientation;
                        // The front camera maps 0→270, 90→180, 180→90 and 270→0, which is (270 −
                        // d) mod 360. Other values pass through unchanged.
                        if (isFrontCam()) {
                            switch (displayOrientation % 360) {
                                case 0:
                                    orientation = 270;
                                    break;
                                case 90:
                                    orientation = 180;
                                    break;
                                case 180:
                                    orientation = 90;
                                    break;
                                case 270:
                                    orientation = 0;
                                    break;
                                default:
                                    orientation = displayOrientation;
                                    break;
                            }
                        } else {
                            // The back camera adds 90 without wrapping, so a display orientation
                            // of 270 gives 360.
                            orientation = displayOrientation + 90;
                        }
                        // Passes the Y, U and V buffers with the row and pixel strides of plane 0
                        // and plane 1 to the beauty processor before the frame is queued.
                        BeautyShotUtil.ProcessPreview(image.getPlanes()[0].getBuffer(), image.getPlanes()[1].getBuffer(), image.getPlanes()[2].getBuffer(), null, false, image.getWidth(), image.getHeight(), image.getPlanes()[0].getRowStride(), image.getPlanes()[1].getRowStride(), image.getPlanes()[1].getPixelStride(), orientation);
                        // Queueing hands the image to the writer, so the image is closed here only
                        // in the branch where no writer exists.
                        mImageWriter.queueInputImage(image);
                    } else {
                        image.close();
                    }
                }
            }
        }, mPreviewHandler);
    }

    @Override
    public void onSessionConfigured(boolean configSuccess) {
        super.onSessionConfigured(configSuccess);
        // Init runs on every session configuration, before the parameters are set.
        BeautyShotUtil.Init();
        // Local tuning takes per-camera parameters from the plugin config. Otherwise the cached
        // preferences are parsed, and a null or non-numeric value throws.
        if (PluginConfigParser.isLocalTuning) {
            PluginDepot.BeautyShotParameter parameter = PluginConfigParser.getInstance().getBeautyShotParam(mModuleRequester.getCameraId());
            BeautyShotUtil.InitParams(parameter.skinBrighten, parameter.skinSoften, parameter.eyeEnlargement, parameter.faceShrink, parameter.lipBeauty, parameter.deBlemish, parameter.dePouch, parameter.noseHighlight, isFrontCam());
        } else {
            BeautyShotUtil.InitParams(
                    Integer.parseInt(mWhitening),
                    Integer.parseInt(mBeautyValue),
                    Integer.parseInt(mBigEye),
                    Integer.parseInt(mThinFace),
                    Integer.parseInt(mRosy),
                    isFrontCam());
        }
    }

    @Override
    public boolean onShutterButtonClick() {
        LogUtil.i(TAG, "onShutterButtonClick: ");
        // Returns false when the camera is not open or a snapshot is in flight, so the click has
        // no effect.
        if (!isOpened() || mYuvImageCapture.isCapturing()) {
            return false;
        }
        // Toggles recording. A click during stopping returns true but does nothing.
        if (!mRecording) {
            startVideoRecording();
        } else if (!mStopping) {
            stopVideoRecording();
        }
        return true;
    }

    /**
     * Marks stopping and posts pause, sound, stop and the nulling of the encoder to the render
     * thread, where frames are also fed. mRecording stays true until the completion callback runs.
     */
    private synchronized void stopVideoRecording() {
        LogUtil.i(TAG, "stopVideoRecording: ");
        if (mRecording) {
            if (!mStopping) {
                mStopping = true;
                mModuleRequester.postToRenderThread(() -> {
                    mMovieEncoder.pauseRecording();
                    playSound(2);
                    mMovieEncoder.stopRecording();
                    // Nulled on the render thread. afterDrawFrame checks for null before feeding
                    // frames.
                    mMovieEncoder = null;
                });
                AudioFocusManager.releaseAudioFocus();
                AudioFocusManager.setAudioZoom(1.0F, isFrontCam());
                // The UI learns of the stop at once. Its final end arrives through
                // onVideoCaptureEnd in the completion callback.
                mModuleReference.getModuleOutput().onVideoCaptureStop(-1L, true);
            }
        }
    }

    /**
     * Creates a temp video URI and descriptor and returns silently, with no flag changed, if the
     * descriptor cannot be opened. Encoder start is posted to the render thread so that
     * eglGetCurrentContext returns that thread's context.
     */
    private synchronized void startVideoRecording() {
        LogUtil.i(TAG, "startVideoRecording: ");
        if (mRecording) {
            return;
        }
        playSound(1);
        if (null == mMovieEncoder) {
            mMovieEncoder = new TextureMovieEncoder(mModuleReference.getAppContext(), mEncoderListener);
        }
        int currentCameraId = mModuleReference.getSettingProxy().getCameraId();
        // The recording size comes from the preview size. The config receives height before width.
        int recWidth = mPreviewSize.getWidth();
        int recHeight = mPreviewSize.getHeight();
        int videoBitRate = SubModeUtil.getVideoBitrate(recWidth, recHeight, currentCameraId);
        StorageManagerInterface storageProxy = mModuleReference.getStorageProxy();
        Uri uri = storageProxy.generateVideoTempUri(Utils.getFileMimeType(2), storageProxy.isSdcardMounted());
        final ParcelFileDescriptor pfd = storageProxy.getPFDFromUri(uri);
        if (null == pfd) {
            return;
        }

        AudioFocusManager.getAudioFocus(mModuleReference.getAppContext(), null, null);
        AudioFocusManager.setAudioZoom(getZoomRatio(), isFrontCam());
        final FileDescriptor videoFD = pfd.getFileDescriptor();
        mVideoFD = pfd;
        mVideoUri = uri;

        int orientation = mModuleReference.getSettingProxy().getDisplayOrientation();
        boolean mirror = isMirror();
        // For an unmirrored front camera, 90 becomes 270 and 270 becomes 90. Every other case
        // keeps the display orientation.
        if (isFrontCam()) {
            if (!mirror) {
                final int _offset = 180;
                if (90 == orientation) {
                    orientation += _offset;
                } else if (270 == orientation) {
                    orientation -= _offset;
                }
            }
        }
        Location location = mModuleReference.getSettingProxy().getCurLocation();
        boolean isFrontCam = isFrontCam();
        final int dispRotOffset = orientation;
        mModuleRequester.postToRenderThread(() -> {
                    EncoderConfig config = new EncoderConfig(null, videoFD, recHeight, recWidth, videoBitRate, isFrontCam, mirror,
                            EGL14.eglGetCurrentContext(),
                            dispRotOffset, location);
                    mMovieEncoder.startRecording(config);
                }
        );
        // Start is reported before the posted encoder start runs. The rate of 30 matches
        // getCaptureRate.
        mModuleReference.getModuleOutput().onVideoCaptureStart(-1, 30.0);
        // Set before the encoder actually starts, so the next click takes the stop path.
        mRecording = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops an active recording. It does nothing when not recording.
        stopVideoRecording();
    }

    @Override
    public void onDestroy() {
        // Stops the preview, then posts writer release. quitSafely lets the pending RELEASE_WRITER
        // message run before the looper exits.
        mYuvPreview.stopPreview();
        mPreviewHandler.sendEmptyMessage(PreviewHandler.RELEASE_WRITER);
        if (null != mPreviewHandler) {
            mPreviewHandler.getLooper().quitSafely();
            mPreviewHandler = null;
        }
        BeautyShotUtil.unInit();
        mYuvPreview.release();
        mYuvImageCapture.release();
    }

    @Override
    public void onVideoSnapshotButtonClick() {
        LogUtil.i(TAG, "onVideoSnapshotButtonClick: ");
        if (isOpened() && !mYuvImageCapture.isCapturing()) {
            CaptureRequest.Builder requestBuilder = createCaptureRequestBuilder(getCameraDevice());
            mYuvPreview.configCaptureRequestBuilder(requestBuilder);
            mYuvImageCapture.configCaptureRequestBuilder(requestBuilder);
            // Mirroring applies only to a mirrored front camera.
            boolean needMirror = isFrontCam() && isMirror();
            int rotation = getCaptureOrientation();
            CameraCaptureSession.CaptureCallback captureListener = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {

                }
            };
            ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireLatestImage();
                    if (null != image) {
                        int originalWidth = image.getWidth();
                        int originalHeight = image.getHeight();
                        // Converts the image to NV21 bytes with rotation and mirroring already
                        // applied.
                        byte[] nativePlanes = YuvUtils.getByteFromNV21Image(image, rotation, needMirror);
                        int width;
                        int height;
                        // The NV21 buffer is already rotated, so for 90 or 270 the dimensions
                        // swap: 4000×3000 becomes 3000×4000.
                        if (rotation == 90 || rotation == 270) {
                            width = originalHeight;
                            height = originalWidth;
                        } else {
                            width = originalWidth;
                            height = originalHeight;
                        }
                        // Orientation 0 is passed because the buffer is already upright.
                        BeautyShotUtil.ProcessPicture(nativePlanes, width, height, 0, isFrontCam());
                        YuvImage yuvImage = new YuvImage(nativePlanes, ImageFormat.NV21, width, height, null);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        //输出JPEG图像
                        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 95, out);

                        // 获取保存的图片字节数据
                        byte[] nv21Data = out.toByteArray();
                        // Uses the current wall-clock time as the photo timestamp.
                        JpegData jpeg = new JpegData(nv21Data, System.currentTimeMillis(), width, height);
                        addPhotoToStorage(jpeg);
                        // Closed only after the bytes have been copied out, which frees the reader
                        // slot.
                        image.close();
                    }
                }
            };
            // Runs the still request with both callbacks on the module handler.
            mYuvImageCapture.capture(requestBuilder.build(), captureListener, imageListener, null, mModuleReference.getHandler());
        }
    }

    @Override
    public void onVideoShutterButtonLongPressed() {
    }

    @Override
    public void onVideoShutterButtonLongPressCanceled() {
    }

    @Override
    public boolean isMute() {
        String muteValue = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_videomute_key");
        return "on".equals(muteValue);
    }

    @Override
    public String getVideoEncoder() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_video_encoder_key");
    }

    @Override
    public void onVideoPauseResumeButtonClick() {
        // Reads the field once into a local, because the render thread may null it during a stop.
        TextureMovieEncoder encoder = mMovieEncoder;
        if (null != encoder && encoder.isRecording()) {
            // Toggles between pause and resume. It does nothing unless the encoder reports that it
            // is recording.
            if (!mRecordingPaused) {
                mRecordingPaused = true;
                encoder.pauseRecording();
                mModuleReference.getModuleOutput().onVideoPaused();
            } else {
                mRecordingPaused = false;
                encoder.resumeRecording();
                mModuleReference.getModuleOutput().onVideoResumed();
            }
        }
    }

    /**
     * Recreates each target when it is missing, when its id is no longer a GL texture, or when its
     * size differs from the camera texture. It must run on the GL thread.
     */
    private void initFrameBuffer(GLCanvas canvas, ExtTexture texture) {
        if (null == mInputTex || !GLES20.glIsTexture(mInputTex.getId()) || mInputTex.getHeight() != texture.getHeight() || mInputTex.getWidth() != texture.getWidth()) {
            if (null != mInputTex) {
                mInputTex.recycle();
            }
            mInputTex = new RawTexture(texture.getWidth(), texture.getHeight(), true);
            mInputTex.prepare(canvas);
        }
        if (null == mOutputTex || !GLES20.glIsTexture(mOutputTex.getId()) || mOutputTex.getHeight() != texture.getHeight() || mOutputTex.getWidth() != texture.getWidth()) {
            if (null != mOutputTex) {
                mOutputTex.recycle();
            }
            mOutputTex = new RawTexture(texture.getWidth(), texture.getHeight(), true);
            mOutputTex.prepare(canvas);
        }
    }

    @Override
    public void onZoomChanged(float ratio) {
        super.onZoomChanged(ratio);
        // Audio zoom follows the camera zoom only while recording, and stopping resets it to 1.0.
        if (mRecording) {
            AudioFocusManager.setAudioZoom(ratio, isFrontCam());
        }
    }

    @Override
    public String getFps() {
        return String.valueOf(30);
    }

    @Override
    public double getCaptureRate() {
        return 30;
    }


    /**
     * Handles writer lifecycle messages on the preview thread.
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
                    Surface outputSurface = (Surface) msg.obj;
                    if (null != mImageWriter) {
                        mImageWriter.close();
                    }
                    // The old surface is released only when it differs from the new one, so a
                    // surface passed in again is not released.
                    if (null != mWriterSurface && mWriterSurface != outputSurface) {
                        mWriterSurface.release();
                    }
                    mWriterSurface = outputSurface;
                    // Sized with the preview reader's image count and using the same YUV_420_888
                    // format as the queued frames.
                    mImageWriter = ImageWriter.newInstance(outputSurface, mYuvPreview.getMaxImage(), ImageFormat.YUV_420_888);
                    break;
                case RELEASE_WRITER:
                    // Closes and nulls both the writer and the surface, so later preview frames
                    // take the path that closes each image.
                    if (null != mImageWriter) {
                        mImageWriter.close();
                        mImageWriter = null;
                    }
                    if (null != mWriterSurface) {
                        mWriterSurface.release();
                        mWriterSurface = null;
                    }
                    break;
            }
        }
    }
}
