/*
 * A camera mode that shows a live beauty-filtered preview, records it to video, and can take
 * beauty-processed still snapshots during recording. Each YUV preview frame is read on a dedicated
 * handler thread and its planes are passed to BeautyShotUtil.ProcessPreview. The same Image is
 * then queued through an ImageWriter into the preview SurfaceTexture, and the GL draw listener
 * hands each drawn texture to TextureMovieEncoder while it is recording. Snapshots go through
 * YuvImageCapture, are converted to NV21 and processed by ProcessPicture, then saved as JPEG. The
 * recording flags are set on the caller's thread, while the encoder work runs on the render
 * thread; the encoder listener clears the flags when encoding completes.
 */
package com.taltato.camera.mode;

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
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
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
    private final static String TAG = "BeautyVideoMode";

    /**
     * Created in the constructor. It is set to null on the render thread after a stop and rebuilt
     * by the next startVideoRecording, so readers on other threads must check for null.
     */
    private TextureMovieEncoder mMovieEncoder;
    /**
     * Feeds the preview frames for beauty processing; the ImageWriter in PreviewHandler sizes its
     * queue from this object's getMaxImage().
     */
    private final YuvPreview mYuvPreview;
    private final YuvImageCapture mYuvImageCapture;
    /**
     * Set in configOutputStream; startVideoRecording uses it as the video size, so the stream must
     * be configured before recording starts.
     */
    private Size mPreviewSize;
    /**
     * GL-thread-only offscreen targets used when a filter is selected; initFrameBuffer reallocates
     * them whenever the camera texture size changes.
     */
    private RawTexture mInputTex, mOutputTex;

    /**
     * Runs on its own HandlerThread; it handles the writer init/release messages and also receives
     * the preview ImageReader callbacks, so mImageWriter is created, used and closed on that one
     * thread.
     */
    private Handler mPreviewHandler;
    private ImageWriter mImageWriter;
    private Surface mWriterSurface;
    /**
     * mRecording becomes true only after a start has been posted, and mStopping blocks a second
     * stop. All three flags are cleared in onMovieEncodeCompleted, not in stopVideoRecording.
     */
    private boolean mRecording, mStopping, mRecordingPaused;

    /**
     * Temp output file for the current recording; it is kept open until encoding completes, then
     * it is either published or deleted.
     */
    private ParcelFileDescriptor mVideoFD;
    private Uri mVideoUri;
    /**
     * Beauty settings cached as strings; onSessionConfigured parses them with Integer.parseInt, so
     * each must hold an integer by then.
     */
    private String mSmoothSkin, mBigEye, mThinFace, mWhitening, mRosy, mBeautyValue;
    /**
     * A value above zero routes preview drawing through the offscreen textures in preDrawFrame.
     */
    private int filterIndex;

    public BeautyVideoMode(int modeId, IModuleReference reference, IModuleRequester requester){
        super(modeId, reference, requester);

        mYuvPreview = new YuvPreview(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 3);
        mYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 3);

        // This thread lives until onDestroy quits its looper.
        HandlerThread previewThread = new HandlerThread("PreviewHandlerThread");
        previewThread.start();
        mPreviewHandler = new PreviewHandler(previewThread.getLooper());

        mMovieEncoder = new TextureMovieEncoder(reference.getAppContext(), mEncoderListener);

    }

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        LogUtil.i(TAG, "onFirstPreviewFrameArrived: ");
        // Integer.parseInt throws NumberFormatException if the stored preference is not a plain
        // integer.
        filterIndex = Integer.parseInt(getPreferenceValueForKey("pref_filter_key"));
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
                // The video beauty level is pushed under the smooth-skin key, while
                // onSessionConfigured passes mBeautyValue as InitParams' second argument.
                mBeautyValue = value;
                BeautyShotUtil.setParam("pref_fb_smoothskin_key", Integer.parseInt(value));
                break;
            case "pref_fb_smoothskin_key":
                mSmoothSkin = value;
                BeautyShotUtil.setParam(key, Integer.parseInt(value));
                break;
            case "pref_fb_bigeye_key":
                mBigEye = value;
                BeautyShotUtil.setParam(key, Integer.parseInt(value));
                break;
            case "pref_fb_thinface_key":
                mThinFace = value;
                BeautyShotUtil.setParam(key, Integer.parseInt(value));
                break;
            case "pref_fb_whitening_key":
                mWhitening = value;
                BeautyShotUtil.setParam(key, Integer.parseInt(value));
                break;
            case "pref_fb_rosy_key":
                mRosy = value;
                BeautyShotUtil.setParam(key, Integer.parseInt(value));
                break;
        }
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewSurfaceTexture, Size previewSize, Size pictureSize, CaptureRequest.Builder previewRequestBuilder) {
        List<OutputConfiguration> outputConfigurations  = new ArrayList<>();
        mPreviewSize = previewSize;

        OutputConfiguration previewConfiguration = new OutputConfiguration(previewSize, SurfaceTexture.class);
        outputConfigurations.add(previewConfiguration);

        mYuvPreview.configOutputStream(outputConfigurations, previewSurfaceTexture, previewSize, previewRequestBuilder);
        mYuvImageCapture.configOutputStream(outputConfigurations, previewSurfaceTexture, pictureSize, previewRequestBuilder);

        mSmoothSkin = getPreferenceValueForKey("pref_fb_smoothskin_key");
        mBigEye = getPreferenceValueForKey("pref_fb_bigeye_key");
        mThinFace = getPreferenceValueForKey("pref_fb_thinface_key");
        mWhitening = getPreferenceValueForKey("pref_fb_whitening_key");
        mRosy = getPreferenceValueForKey("pref_fb_rosy_key");
        mBeautyValue = getPreferenceValueForKey("pref_video_beauty_key");
        return outputConfigurations;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder previewRequestBuilder, List<OutputConfiguration> outputConfigurations, SurfaceTexture previewSurfaceTexture) {
        // Only logs faces; STATISTICS_FACES comes back null or empty when face detection is not
        // active.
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
            public BasicTexture preDrawFrame(GLCanvas canvas, SurfaceTexture surfaceTexture, ExtTexture oesTexture) {
                if (filterIndex > 0) {
                    initFrameBuffer(canvas, oesTexture);
                    canvas.beginRenderTarget(mInputTex);
                    oesTexture.draw(canvas, 0, 0);
                    canvas.endRenderTarget();
                    canvas.beginRenderTarget(mOutputTex);
                    canvas.endRenderTarget();
                    return mOutputTex;
                }
                return null;
            }

            @Override
            public void afterDrawFrame(GLCanvas canvas, SurfaceTexture surfaceTexture, ExtTexture oesTexture, BasicTexture inUseTexture, int resultWidth, int resultHeight, int rotation, int viewHeight) {
                if (mMovieEncoder != null && mMovieEncoder.isRecording()) {
                    mMovieEncoder.frameAvailable(inUseTexture.getId(), surfaceTexture.getTimestamp(), inUseTexture.getTarget());
                }
            }
        });

        // The writer is created on the handler thread from a Surface over the preview
        // SurfaceTexture, which closes the loop camera → ImageReader → beauty → ImageWriter →
        // SurfaceTexture → GL.
        Surface surface = new Surface(previewSurfaceTexture);
        mPreviewHandler.obtainMessage(PreviewHandler.INIT_WRITER, surface).sendToTarget();
        mYuvPreview.configPreview(previewRequestBuilder, new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // acquireLatestImage drops any older queued frames. If the writer is not ready
                // yet, the image is closed so the reader can reuse its buffer.
                Image inputImage = reader.acquireLatestImage();
                if (inputImage != null) {
                    if (mImageWriter != null) {
                        // For the front camera, 0→270, 90→180, 180→90 and 270→0, that is (270 − o)
                        // mod 360; any value not a multiple of 90 is left unchanged. For the back
                        // camera 90 is simply added, so 90 becomes 180.
                        int orientation = mModuleReference.getSettingProxy().getDisplayOrientation();
                        if (isFrontCam()) {
                            switch (orientation % 360) {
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
                            }
                        } else {
                            orientation += 90;
                        }

                        // Only plane 1's row and pixel strides are passed, so the V plane is read
                        // with the same strides as U.
                        BeautyShotUtil.ProcessPreview(inputImage.getPlanes()[0].getBuffer(),
                                inputImage.getPlanes()[1].getBuffer(),
                                inputImage.getPlanes()[2].getBuffer(), null,
                                false,
                                inputImage.getWidth(),
                                inputImage.getHeight(),
                                inputImage.getPlanes()[0].getRowStride(),
                                inputImage.getPlanes()[1].getRowStride(),
                                inputImage.getPlanes()[1].getPixelStride(),
                                orientation);
                        // The same Image whose buffers ProcessPreview received is what reaches the
                        // preview surface.
                        mImageWriter.queueInputImage(inputImage);

                    } else {
                        inputImage.close();
                    }
                }
            }
        }, mPreviewHandler);
    }

    @Override
    public void onSessionConfigured(boolean force) {
        super.onSessionConfigured(force);
        BeautyShotUtil.Init();
        if (PluginConfigParser.isLocalTuning) {
            PluginDepot.BeautyShotParameter param = PluginConfigParser.getInstance().getBeautyShotParam(mModuleRequester.getCameraId());

            BeautyShotUtil.InitParams(param.skinBrighten, param.skinSoften, param.eyeEnlargement, param.faceShrink, param.lipBeauty, param.deBlemish, param.dePouch, param.noseHighlight, isFrontCam());
        } else {
            // Argument order is whitening, video beauty, big eye, thin face, rosy, front flag;
            // mSmoothSkin is not part of this call.
            BeautyShotUtil.InitParams(Integer.parseInt(mWhitening), Integer.parseInt(mBeautyValue), Integer.parseInt(mBigEye), Integer.parseInt(mThinFace), Integer.parseInt(mRosy), isFrontCam());
        }

    }


    @Override
    public boolean onShutterButtonClick() {
        LogUtil.i(TAG, "onShutterButtonClick: ");

        if (isOpened() && !mYuvImageCapture.isCapturing()) {
            if (!mRecording) {
                startVideoRecording();
            } else {
                if (!mStopping) {
                    stopVideoRecording();
                }

            }
            return true;
        }

        return false;
    }

    /**
     * Synchronized with startVideoRecording. mStopping is set before posting, so a repeated click
     * or onPause does nothing. Pause then stop run on the render thread, and nulling the encoder
     * there forces the next start to build a fresh one. mRecording stays true until
     * onMovieEncodeCompleted.
     */
    private synchronized void stopVideoRecording() {
        LogUtil.i(TAG, "stopVideoRecording: ");
        if (mRecording && !mStopping) {
            mStopping = true;
            mModuleRequester.postToRenderThread(()-> {
                mMovieEncoder.pauseRecording();
                playSound(2);
                mMovieEncoder.stopRecording();
                mMovieEncoder = null;
            });
            AudioFocusManager.releaseAudioFocus();
            AudioFocusManager.setAudioZoom(1.0F, isFrontCam());

            mModuleReference.getModuleOutput().onVideoCaptureStop(-1L, true);
        }
    }

    /**
     * If no file descriptor can be opened for the temp URI, it returns before audio focus or any
     * recording state is touched, so the mode stays idle.
     */
    private synchronized void startVideoRecording() {
        LogUtil.i(TAG, "startVideoRecording: ");
        if (!mRecording) {
            playSound(1);
            if (mMovieEncoder == null) {
                mMovieEncoder = new TextureMovieEncoder(mModuleReference.getAppContext(), mEncoderListener);
            }

            int cameraId = mModuleReference.getSettingProxy().getCameraId();
            int videoWidth = mPreviewSize.getWidth();
            int videoHeight = mPreviewSize.getHeight();
            // The bitrate is chosen from the preview size and the camera id, because the video is
            // encoded at preview resolution.
            int bitrate = SubModeUtil.getVideoBitrate(videoWidth, videoHeight, cameraId);

            StorageManagerInterface storageManager = mModuleReference.getStorageProxy();
            Uri uri = storageManager.generateVideoTempUri(Utils.getFileMimeType(2), storageManager.isSdcardMounted());
            ParcelFileDescriptor pfd = storageManager.getPFDFromUri(uri);
            if (pfd == null) {
                return;
            }
            AudioFocusManager.getAudioFocus(mModuleReference.getAppContext(), null, null);
            AudioFocusManager.setAudioZoom(getZoomRatio(), isFrontCam());

            FileDescriptor fileDescriptor = pfd.getFileDescriptor();
            mVideoFD = pfd;
            mVideoUri = uri;

            //create encoderConfig
            int orientation = mModuleReference.getSettingProxy().getDisplayOrientation();
            boolean isMirror = isMirror();
            if (isFrontCam() && !isMirror) {
                // Unmirrored front stream is flipped, so portrait orientations are inverted
                if (90 == orientation) {
                    orientation += 180;
                } else if (270 == orientation) {
                    orientation -= 180;
                }
            }
            // The values the render-thread lambda needs are copied into locals here. orientation
            // is reassigned above, so it is not effectively final and is copied into
            // encoderOrientation.
            Location location = mModuleReference.getSettingProxy().getCurLocation();
            boolean isFrontCam = isFrontCam();
            int encoderOrientation = orientation;
            mModuleRequester.postToRenderThread(()-> {
                // eglGetCurrentContext runs on the render thread, so the encoder receives that
                // thread's current GL context. Height is passed before width.
                EncoderConfig encoderConfig = new EncoderConfig(null, fileDescriptor, videoHeight, videoWidth, bitrate, isFrontCam, isMirror, EGL14.eglGetCurrentContext(), encoderOrientation, location);
                mMovieEncoder.startRecording(encoderConfig);
            });

            // Start is reported to the UI right after posting, without waiting for the encoder;
            // 30.0 matches getCaptureRate.
            mModuleReference.getModuleOutput().onVideoCaptureStart(-1, 30.0);
            mRecording = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopVideoRecording();
    }


    @Override
    public void onDestroy() {
        mYuvPreview.stopPreview();
        mPreviewHandler.sendEmptyMessage(PreviewHandler.RELEASE_WRITER);
        if (mPreviewHandler != null) {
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
        if (isOpened()) {
            if (!mYuvImageCapture.isCapturing()) {
                CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
                mYuvPreview.configCaptureRequestBuilder(builder);
                mYuvImageCapture.configCaptureRequestBuilder(builder);

                // The mirror flag and rotation are read once here and captured by the listener, so
                // later setting changes do not affect this shot.
                boolean mirror = isFrontCam() && isMirror();
                int rotation = getCaptureOrientation();

                CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {}
                };

                ImageReader.OnImageAvailableListener listener = new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        Image image = reader.acquireLatestImage();
                        if (image != null) {
                            int width = image.getWidth();
                            int height = image.getHeight();

                            byte[] nv21Data = YuvUtils.getByteFromNV21Image(image, rotation, mirror);
                            // After a 90 or 270 rotation the buffer's dimensions swap; for example
                            // a 4000×3000 image becomes 3000×4000 for ProcessPicture and the JPEG
                            // encoder.
                            if (rotation == 90 || rotation == 270) {
                                int temp = width;
                                width = height;
                                height = temp;
                            }
                            BeautyShotUtil.ProcessPicture(nv21Data, width, height, 0, isFrontCam());

                            YuvImage yuvImage = new YuvImage(nv21Data, ImageFormat.NV21, width, height, null);
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            // The whole frame is compressed at quality 95.
                            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 95, outputStream);

                            byte[] jpegData = outputStream.toByteArray();

                            JpegData data = new JpegData(jpegData, System.currentTimeMillis(), width, height);
                            addPhotoToStorage(data);
                            // The Image is closed only after its data has been copied into
                            // nv21Data, so its buffer stays valid throughout.
                            image.close();
                        }
                    }
                };

                // Image and result callbacks run on the module handler; the capture callback is
                // intentionally empty.
                mYuvImageCapture.capture(builder.build(), captureCallback, listener, null, mModuleReference.getHandler());
            }
        }
    }

    @Override
    public boolean isMute() {
        String value = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_videomute_key");
        return "on".equals(value);
    }

    @Override
    public String getVideoEncoder() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_video_encoder_key");
    }

    @Override
    public void onVideoShutterButtonLongPressed() {

    }

    @Override
    public void onVideoShutterButtonLongPressCanceled() {

    }

    @Override
    public String getFps() {
        return "30";
    }

    @Override
    public double getCaptureRate() {
        return 30;
    }


    @Override
    public void onVideoPauseResumeButtonClick() {
        TextureMovieEncoder encoder = mMovieEncoder;
        if (encoder != null && encoder.isRecording()) {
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

    @Override
    public void onZoomChanged(float zoom) {
        super.onZoomChanged(zoom);


        if (mRecording) {
            AudioFocusManager.setAudioZoom(zoom, isFrontCam());
        }
    }

    /**
     * Must run on the GL thread. Each texture is rebuilt when it is missing, no longer a valid GL
     * texture (glIsTexture false), or its size differs from the camera texture, and the old one is
     * recycled first.
     */
    private void initFrameBuffer(GLCanvas canvas, ExtTexture texture) {
        if (mInputTex == null
                || !GLES20.glIsTexture(mInputTex.getId())
                || mInputTex.getHeight() != texture.getHeight()
                || mInputTex.getWidth() != texture.getWidth()) {
            if (mInputTex != null) {
                mInputTex.recycle();
            }
            mInputTex = new RawTexture(texture.getWidth(), texture.getHeight(), true);
            mInputTex.prepare(canvas);
        }

        if (mOutputTex == null
                || !GLES20.glIsTexture(mOutputTex.getId())
                || mOutputTex.getHeight() != texture.getHeight()
                || mOutputTex.getWidth() != texture.getWidth()) {
            if (mOutputTex != null) {
                mOutputTex.recycle();
            }
            mOutputTex = new RawTexture(texture.getWidth(), texture.getHeight(), true);
            mOutputTex.prepare(canvas);
        }

    }

    /**
     * Bound to previewThread's looper, so all writer creation and release is serialised on that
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
                    // A previous writer is closed first. The previous surface is released only if
                    // it is a different object, so re-sending the same Surface does not free the
                    // one about to be wrapped.
                    Surface surface = (Surface) msg.obj;
                    if (mImageWriter != null) {
                        mImageWriter.close();
                    }
                    if (mWriterSurface != null && mWriterSurface != surface) {
                        mWriterSurface.release();
                    }
                    mWriterSurface = surface;
                    // The writer queue depth matches YuvPreview's max images, and its format
                    // matches the YUV_420_888 frames being forwarded.
                    mImageWriter = ImageWriter.newInstance(surface, mYuvPreview.getMaxImage(), ImageFormat.YUV_420_888);
                    break;
                case RELEASE_WRITER:
                    // Setting the writer to null makes onImageAvailable close incoming frames
                    // instead of forwarding them.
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

    private final TextureMovieEncoder.TextureMovieEncoderListener mEncoderListener = new TextureMovieEncoder.TextureMovieEncoderListener() {

        // Both fields are accessed only by this listener's callbacks and are reset after every
        // completed recording.
        private long mDuration;
        private String mDurationStr;
        @Override
        public void onMovieEncoderStarted() {

        }

        @Override
        public void onMovieEncoderProcessed(long mSecond) {
            LogUtil.i(TAG, "onMovieEncoderProcessed: " + mSecond);
            mDuration = mSecond;

            String durationStr = Util.millisecondToTimeString(mSecond, false);
            if (!durationStr.equals(mDurationStr)) {
                mDurationStr = durationStr;
                mModuleRequester.postToUiThread(()-> mModuleReference.getModuleOutput().onVideoTimeUpdated(durationStr));
            }
        }



        @Override
        public void onMovieEncodeCompleted(VideoEncoderCore encoderCore, Bitmap bitmap) {
            LogUtil.d(TAG, "onMovieEncodeCompleted, mShortVideoRecordDuration = " + mDuration);
            if (mDuration > 0) {
                addVideoToStorage(mVideoUri, 2, "");
                if (mVideoFD != null) {
                    try {
                        mVideoFD.close();
                    } catch (IOException e) {
                        LogUtil.e(TAG, "onMovieEncodeCompleted: ", e);
                    }
                }
            } else {
                // Zero-length recording: not saved, the temp file is deleted
                if (mVideoFD != null) {
                    try {
                        mVideoFD.close();
                    } catch (IOException e) {
                        LogUtil.e(TAG, "onMovieEncodeCompleted: ", e);
                    }
                }

                if (mVideoUri != null) {
                    ContentResolver resolver = mModuleReference.getAppContext().getContentResolver();
                    if (resolver != null) {
                        try {
                            int res = resolver.delete(mVideoUri, null, null);
                            LogUtil.i(TAG, "cleanTempFile: " + res);
                        } catch (Exception e) {
                            LogUtil.e(TAG, "cleanTempFile: ", e);
                        } finally {
                            // Cleared in finally so a failed delete does not leave a stale URI for
                            // the next recording.
                            mVideoUri = null;
                        }
                    }
                }
            }

            mVideoFD = null;
            mVideoUri = null;
            mDuration = -1;
            mDurationStr = null;

            // Clearing the flags here, after the encoder finishes, is what lets the next shutter
            // click start a new recording.
            mRecording = false;
            mRecordingPaused = false;
            mStopping = false;

            mModuleReference.getModuleOutput().onVideoCaptureEnd();
        }
    };
}
