/*
 * Runs a night capture mode on Camera2: a YUV preview whose frames can be beauty-filtered and
 * passed to the screen, a burst of RAW frames at several exposure compensations, a native fusion
 * step, and a reprocess request that turns the fused RAW into a JPEG. The shutter handler builds
 * the burst and pairs capture results with RAW images through two bounded queues. Each complete
 * pair becomes a message to the process thread, which feeds it to the dark-vision or the
 * super-night library. mDataIndex counts processed frames and blocks new captures while non-zero;
 * on the last frame it triggers fusion and reprocess, whose callbacks reset it. Preview, capture
 * and process handler threads are started in onCreate and drained and stopped in onDestroy.
 */
package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.LensShadingMap;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.darkvision.DarkVisionUtil;
import com.taltato.algolib.supernight.SuperNightUtil;
import com.taltato.camera.ui.uicontext.CameraUiContextCommand;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
import com.taltato.common.process.PluginConfigParser;
import com.taltato.common.process.PluginDepot;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.RawData;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Night capture mode that switches between dark-vision and super-night processing from the scene
 * detected in preview results, and produces its JPEG by reprocessing a fused RAW frame.
 */
public class NightMode extends AbstractModeImpl {
    private static final String TAG = "NightMode";
    private final YuvPreview mYuvPreview;
    private final RawImageCapture mRawImageCapture;
    private final YuvImageCapture mYuvImageCapture;
    /**
     * Thread that receives preview images and owns creation and release of mPreviewImageWriter
     * through PreviewHandler messages.
     */
    private Handler mPreviewHandler;
    /**
     * Thread on which the burst and reprocess callbacks and image listeners are delivered.
     */
    private Handler mCaptureHandler;
    /**
     * Thread that runs ProcessData for each matched result/RAW pair, so native fusion work stays
     * off the camera callback thread.
     */
    private Handler mProcessHandler;
    /**
     * Writes the fused RAW frame into the session's input surface for reprocessing. It exists only
     * when configInputStream returned an input configuration.
     */
    private ImageWriter mInputImgWriter;
    /**
     * Writes preview images, possibly beauty-filtered, to the preview SurfaceTexture. While it is
     * null, preview images are closed and not shown.
     */
    private ImageWriter mPreviewImageWriter;
    /**
     * Index of the next burst frame to hand to the native library, from 0 to captureCount - 1. It
     * stays at the last index until reprocessing ends or fails.
     */
    private int mDataIndex;
    private boolean mForceDarkVision;

    /**
     * Latest preview result. The shutter handler reads its exposure time and sensitivity, so a
     * preview result must have arrived before the shutter is pressed.
     */
    private TotalCaptureResult mResult;
    /**
     * Scene type last applied to the preview request; true selects dark vision, false super night.
     */
    private boolean mDarkVision;
    private boolean mIsOis = true;
    private boolean mIsBeautyOn = false;
    /**
     * Ring of reusable byte arrays for RAW copies, one slot per burst frame, so a new burst reuses
     * earlier allocations when sizes allow.
     */
    private byte[][] mTmpBuffer = new byte[SuperNightUtil.EV_ARRAY.length][];
    /**
     * Next slot in mTmpBuffer. It wraps to 0 when it reaches the array length.
     */
    private int mTmpBufferIndex;
    /**
     * RAW frames of the current burst waiting to be paired with a capture result. Capacity equals
     * the burst length.
     */
    private LinkedBlockingQueue<RawData> mCaptureRawDataQueue =
            new LinkedBlockingQueue<>(SuperNightUtil.EV_ARRAY.length);
    /**
     * Capture results of the current burst waiting to be paired with a RAW frame. Capacity equals
     * the burst length.
     */
    private LinkedBlockingQueue<TotalCaptureResult> mCaptureResultQueue =
            new LinkedBlockingQueue<>(SuperNightUtil.EV_ARRAY.length);
    public NightMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        // The preview reader holds up to 3 images, while each capture reader holds 2.
        mYuvPreview = new YuvPreview(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 3);
        mRawImageCapture =
                new RawImageCapture(moduleReference, moduleRequester, ImageFormat.RAW_SENSOR, 2);
        mYuvImageCapture =
                new YuvImageCapture(
                        moduleReference, moduleRequester, ImageFormat.YUV_420_888, 2);
    }

    /**
     * Tracks the detected night scene on every preview result and pushes the matching scene mode
     * into the preview request only when it changes, so the repeating request is not rebuilt per
     * frame.
     */
    @Override
    public void onPreviewCaptureCompleted(
            CameraCaptureSession session,
            CaptureRequest request,
            TotalCaptureResult result) {
        super.onPreviewCaptureCompleted(session, request, result);
        mResult = result;
        // Dark vision is chosen when the system property read in onFirstPreviewFrameArrived forces
        // it, or when the detected scene equals the DARKVISION ordinal; any other detection means
        // super night.
        boolean isDarkVision = mForceDarkVision || SettingCharacteristics
                .getDetectedNtScene(result, mModuleRequester.getCameraId(), mModeId)
                == SettingCharacteristics.NightSceneMode.DARKVISION.ordinal();
        if (mDarkVision != isDarkVision) {
            CaptureRequest.Builder builder = mModuleReference.getPreviewRequestBuilder();
            // With no preview builder, mDarkVision is still updated, so the new scene is used by
            // the next shutter press and the next configPreview without a preview update.
            if (builder != null) {
                builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                        (isDarkVision ? SettingCharacteristics.NightSceneMode.DARKVISION : SettingCharacteristics.NightSceneMode.SUPERNIGHT).ordinal());
                mModuleRequester.updatePreview(false);
            }
            mDarkVision = isDarkVision;
        }
    }

    /**
     * Appends the preview, RAW capture and YUV capture outputs, in that order, to one list used to
     * create the session.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(
            SurfaceTexture surfaceTexture,
            Size previewSize,
            Size captureSize,
            CaptureRequest.Builder requestBuilder) {
        final List<OutputConfiguration> outputConfigs = new ArrayList<>();
        mYuvPreview.configOutputStream(outputConfigs, surfaceTexture, previewSize, requestBuilder);
        mRawImageCapture.configOutputStream(
                outputConfigs, surfaceTexture, captureSize, requestBuilder);
        mYuvImageCapture.configOutputStream(
                outputConfigs, surfaceTexture, captureSize, requestBuilder);

        return outputConfigs;
    }

    /**
     * Requests a RAW reprocess input sized like the first RAW output size the device lists. It
     * returns null when RAW is not an accepted input format, which leaves the session without an
     * input surface and mInputImgWriter unset.
     */
    @Override
    public InputConfiguration configInputStream(
            Size previewSize, Size captureSize, CaptureRequest.Builder requestBuilder) {
        StreamConfigurationMap configurationMap =
                getCameraCharacteristics().get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size cameraImageSize = configurationMap
                .getOutputSizes(mRawImageCapture.getFormat())[0];
        int imageFormat = mRawImageCapture.getFormat();
        if (Arrays.stream(configurationMap.getInputFormats()).anyMatch(format -> format == imageFormat)) {
            return new InputConfiguration(cameraImageSize.getWidth(), cameraImageSize.getHeight(), imageFormat);
        }
        return null;
    }

    /**
     * Prepares a session for preview: sets the scene key, recreates the reprocess input writer,
     * asks the preview thread to build the display writer, and installs the preview image
     * listener.
     */
    @Override
    public void configPreview(
            CameraCaptureSession session,
            CaptureRequest.Builder requestBuilder,
            List<OutputConfiguration> outputConfigs,
            SurfaceTexture surfaceTexture) {
        requestBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, mDarkVision
                ? SettingCharacteristics.NightSceneMode.DARKVISION.ordinal()
                : SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal());
        Surface inputSurface = session.getInputSurface();

        // Closes the writer of the previous session before replacing it, so a reconfigured session
        // never reuses a writer bound to a stale input surface.
        if (mInputImgWriter != null) {
            mInputImgWriter.close();
        }

        if (inputSurface != null) {
            // Two input images are allowed, matching the two-image capture readers.
            mInputImgWriter = ImageWriter.newInstance(inputSurface, 2);
        }
        Surface previewSurface = new Surface(surfaceTexture);
        // The writer is built on the preview thread, which is also where the image listener below
        // runs, so both use mPreviewImageWriter from one thread.
        Message msg = mPreviewHandler.obtainMessage(PreviewHandler.INIT_WRITER, previewSurface);
        msg.sendToTarget();
        mYuvPreview.configPreview(
                requestBuilder,
                reader -> {
                    // Takes the newest frame and drops older queued ones, favouring low preview
                    // latency over showing every frame.
                    Image image = reader.acquireLatestImage();
                    if (image == null) return;

                    // Notifies the base class of every acquired frame, whether or not it is
                    // displayed.
                    onFrameAvailable();
                    if (mPreviewImageWriter != null) {
                        if (mIsBeautyOn) {
                            int orientation = mModuleReference.getSettingProxy().getDisplayOrientation();
                            if (isFrontCam()) {
                                // Front-camera display orientation is mapped as 0→270, 90→180,
                                // 180→90 and 270→0; values outside these four are left as they
                                // are.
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
                                // Back camera adds 90 with no wrap, e.g. a display orientation of
                                // 270 gives 360.
                                orientation += 90;
                            }
                            // Filters the Y, U and V planes in place, passing the Y row stride and
                            // the U plane's row and pixel strides so the native code can walk
                            // semi-planar or planar layouts.
                            BeautyShotUtil.ProcessPreview(image.getPlanes()[0].getBuffer(), image.getPlanes()[1].getBuffer(), image.getPlanes()[2].getBuffer(), null, false, image.getWidth(), image.getHeight(), image.getPlanes()[0].getRowStride(), image.getPlanes()[1].getRowStride(), image.getPlanes()[1].getPixelStride(), orientation);
                        }
                        // Hands the image to the display writer, which takes ownership of it; only
                        // the else branch must close it here.
                        mPreviewImageWriter.queueInputImage(image);
                    } else {
                        image.close();
                    }
                },
                mPreviewHandler);
    }

    /**
     * Initialises the beauty library for each configured session: per-camera tuned values when
     * local tuning is on, otherwise fixed defaults.
     */
    @Override
    public void onSessionConfigured(boolean reconnect) {
        super.onSessionConfigured(reconnect);
        LogUtil.i(TAG, "onSessionConfigured");
        BeautyShotUtil.Init();
        if (PluginConfigParser.isLocalTuning) {
            PluginDepot.BeautyShotParameter param = PluginConfigParser.getInstance().getBeautyShotParam(mModuleRequester.getCameraId());
            BeautyShotUtil.InitParams(param.skinBrighten, param.skinSoften, param.eyeEnlargement,
                    param.faceShrink, param.lipBeauty, param.deBlemish, param.dePouch, param.noseHighlight,
                    isFrontCam());
        } else {
            BeautyShotUtil.InitParams(0, 30, 0, 0, 0, isFrontCam());
        }
    }

    /**
     * Refuses a new capture while a previous burst is still being processed or reprocessed, i.e.
     * while mDataIndex is non-zero.
     */
    @Override
    public boolean isCaptureAccessible() {
        if (mDataIndex != 0) {
            LogUtil.d(TAG, "the previously capture haven't been completed:" + mDataIndex);
            return false;
        }

        return super.isCaptureAccessible();
    }

    /**
     * Reads the force-dark-vision system property once the preview is running and clears any
     * leftover frame index from an earlier session.
     */
    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        mForceDarkVision = SystemProperties.getBoolean("com.taltato.camera.algo.dark", false);

        mDataIndex = 0;
    }

    /**
     * Starts a night capture: sizes the pairing queues for the EV list, builds one RAW request per
     * EV value, and submits them as a burst. The return value is the burst submission result.
     */
    @Override
    public boolean onShutterButtonClick() {
        // Posts UI message 10303 with the NIGHT capture kind and 3000 for the front camera or 5000
        // otherwise.
        mOutputInterface.postMessageToUi(10303, CameraUiContextCommand.CaptureKind.NIGHT, isFrontCam() ? 3000 : 5000, 0);
        mDataIndex = 0;

        // Fields are copied into locals so the callbacks of this burst keep using this burst's
        // scene, queues, session and handlers even if the fields change before they run.
        boolean isDarkVision = mDarkVision;
        CameraCaptureSession captureSession = mModuleReference.getCameraCaptureSession();
        int cameraId = mModuleReference.getSettingProxy().getCameraId();
        // The EV list depends on scene and camera facing, and its length is the number of frames
        // in the burst.
        float[] evArray = NightModeHelper.getEvArray(isDarkVision ? SettingCharacteristics.NightSceneMode.DARKVISION.ordinal() : SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal(), isFrontCam());
        int captureCount = evArray.length;
        Handler handler = mProcessHandler;
        TotalCaptureResult preview = mResult;
        RawImageCapture capture = mRawImageCapture;
        Handler captureHandler = mCaptureHandler;

        // Reallocates the buffers and queues only when the burst length changes; otherwise the
        // queues are cleared of leftovers from an earlier burst and the byte arrays are reused.
        if (captureCount != mTmpBuffer.length) {
            mTmpBuffer = new byte[captureCount][];
            mTmpBufferIndex = 0;
            mCaptureRawDataQueue = new LinkedBlockingQueue<>(captureCount);
            mCaptureResultQueue = new LinkedBlockingQueue<>(captureCount);
        } else {
            mCaptureRawDataQueue.clear();
            mCaptureResultQueue.clear();
        }
        LinkedBlockingQueue<TotalCaptureResult> captureResultQueue = mCaptureResultQueue;
        LinkedBlockingQueue<RawData> captureRawDataQueue = mCaptureRawDataQueue;

        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        capture.configCaptureRequestBuilder(builder);
        LogUtil.i(TAG, "onShutterButtonClick: isDarkVision=" + isDarkVision);
        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, (isDarkVision ? SettingCharacteristics.NightSceneMode.DARKVISION : SettingCharacteristics.NightSceneMode.SUPERNIGHT).ordinal());
        // Disables ZSL and sets the AE-bracket vendor key, so each request is a fresh exposure at
        // its own compensation and not a frame taken from the preview buffer.
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        builder.set(SettingCharacteristics.ORG_AE_BRACKET_KEY, (byte) 1);
        CameraCaptureSession.CaptureCallback captureCb =
                new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(
                            CameraCaptureSession session,
                            CaptureRequest request,
                            TotalCaptureResult result) {
                        // The queue has burst-length capacity, so offer never blocks; a result
                        // beyond capacity would be dropped.
                        captureResultQueue.offer(result);
                        LogUtil.i(TAG, "mCaptureRawDataQueue size:" +
                                captureRawDataQueue.size() + ", mCaptureResultQueue size:" +
                                captureResultQueue.size());
                        // A PROCESS_DATA message is sent only when this result has a waiting RAW
                        // partner. Example: result arrives first (results 1, raw 0) and nothing is
                        // sent; its RAW then arrives (raw 1 ≤ results 1) and the image listener
                        // sends. So each pair produces one message whichever half comes first.
                        if (captureResultQueue.size() <= captureRawDataQueue.size()) {
                            LogUtil.d(TAG, "onCaptureCompleted available send");
                            // arg1 carries the scene as 1 or 0, arg2 the camera id, and obj the
                            // session used to check, before reprocessing, that it is still
                            // current.
                            handler.obtainMessage(ProcessHandler.PROCESS_DATA, isDarkVision ? 1 : 0, cameraId, captureSession).sendToTarget();
                        }
                    }
                };

        // Copies each RAW image into a reusable buffer, releases the image at once so the
        // two-image reader can take the next frame, and queues the copy for pairing.
        ImageReader.OnImageAvailableListener onRawImageAvailable = reader -> {
            Image image = reader.acquireNextImage();
            LogUtil.i(TAG, "onImageAvailable:" + image);
            if (image == null) {
                return;
            }

            // Bytes needed for a tightly packed frame. Example: 4000×3000 with a pixel stride of 2
            // needs 24,000,000 bytes.
            int length = image.getWidth() * image.getPlanes()[0].getPixelStride() * image.getHeight();
            if (mTmpBufferIndex >= mTmpBuffer.length) {
                mTmpBufferIndex = 0;
            }
            // A slot is reallocated only when it is empty or smaller than this frame; a larger
            // existing array is reused as it is.
            if (mTmpBuffer[mTmpBufferIndex] == null || mTmpBuffer[mTmpBufferIndex].length < length) {
                mTmpBuffer[mTmpBufferIndex] = new byte[length];
            }
            RawData rawData =
                    SubModeUtil.getRawData(
                            image, mTmpBuffer[mTmpBufferIndex]);
            mTmpBufferIndex++;
            image.close();
            captureRawDataQueue.offer(rawData);

            LogUtil.i(TAG, "mCaptureRawDataQueue size:" +
                    captureRawDataQueue.size() + ", mCaptureResultQueue size:" +
                    captureResultQueue.size());
            // Mirror of the check in onCaptureCompleted: sends only when this RAW frame has a
            // result waiting.
            if (captureRawDataQueue.size() <= captureResultQueue.size()) {
                LogUtil.d(TAG, "image available send");
                handler.obtainMessage(ProcessHandler.PROCESS_DATA, isDarkVision ? 1 : 0, cameraId, captureSession).sendToTarget();
            }
        };
        // The shutter baseline is the latest preview result; a missing exposure time there would
        // fail unboxing, while a missing sensitivity falls back to 0.
        long exposureTime = preview.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        Integer iso = preview.get(CaptureResult.SENSOR_SENSITIVITY);
        iso = iso == null ? 0 : iso;
        List<CaptureRequest> requestList = applyRealParameters(builder,
                iso.intValue(), exposureTime, evArray.length, true, evArray);
        return capture.captureBurst(requestList, captureCb, onRawImageAvailable,  null, captureHandler);
    }

    /**
     * Handles one matched result/RAW pair on the process thread: it feeds the frame to the native
     * library for the current scene and, on the last frame, runs fusion and starts the reprocess
     * that produces the JPEG.
     */
    private void ProcessData(boolean isDarkVision, int cameraId, CameraCaptureSession session) {
        LogUtil.d(TAG, "start process data:" + mDataIndex);
        boolean isUw = Utils.isWideAngleCam(cameraId);
        // The front-camera flag is computed only for non-wide-angle ids, so a wide-angle id always
        // counts as rear here.
        boolean isFrontCam = !isUw && Utils.isFrontCamera(cameraId);
        // The burst length is recomputed from the scene and facing, and it must match the EV list
        // the shutter used for the last-frame check to fire.
        int captureCount = NightModeHelper.getEvArray(isDarkVision ? SettingCharacteristics.NightSceneMode.DARKVISION.ordinal() : SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal(), isFrontCam).length;

        int rawCaptureFormat = RawFormat.getRawFormatByCameraId(cameraId);
        // Pops one item from each queue. The handler sends one message per pair, so the heads
        // normally belong to the same frame; if either is missing, the message is ignored and
        // mDataIndex does not move.
        RawData rawData = mCaptureRawDataQueue.poll();
        TotalCaptureResult captureResult = mCaptureResultQueue.poll();
        if (captureResult == null || rawData == null) {
            LogUtil.w(TAG, "captureResult or rawData is null");
            return;
        }
        int orientation = captureResult.get(CaptureResult.JPEG_ORIENTATION);

        // Converts the detected faces into Rects and a rows-of-four array (left, top, right,
        // bottom) for the native libraries; jpeg_num stays 0 when there are no faces.
        Face[] faceInfo = captureResult.get(CaptureResult.STATISTICS_FACES);
        Rect[] faces = null;
        int[][] value = null;
        int jpeg_num = 0;
        if (faceInfo != null && faceInfo.length > 0) {
            faces = new Rect[faceInfo.length];
            value = new int[faceInfo.length][4];
            int area =0;
            for (int i = 0; i < faceInfo.length; i++) {
                Rect face = faceInfo[i].getBounds();
                faces[i] = face;
                value[i][0] = face.left;
                value[i][1] = face.top;
                value[i][2] = face.right;
                value[i][3] = face.bottom;
                int a = face.width() * face.height();
                if(a > area){
                    area = a;
                }
            }
            jpeg_num = faceInfo.length;
        }

        // Dark vision is initialised with the first frame's size on the first frame of a burst
        // only, and its face info is set once for that burst.
        if (mDataIndex == 0 && isDarkVision) {
            LogUtil.d(TAG, "DarkVisionUtil.init ++");
            DarkVisionUtil.init(true, isUw, rawData.getWidth(), rawData.getHeight());
            LogUtil.d(TAG, "DarkVisionUtil.init --");
            long frameNum = captureResult.getFrameNumber();
            if (faceInfo != null) {
                LogUtil.d(TAG, "capture faceInfo num:" + faceInfo.length + " frameNum:" + frameNum);
                for (int k = 0; k < faceInfo.length; k++) {
                    DarkVisionUtil.setFaceInfo(faceInfo.length, orientation, faces[k], k);
                }
            }
        }
        if (mDataIndex < captureCount) {
            Integer whiteLevel = captureResult.get(CaptureResult.SENSOR_DYNAMIC_WHITE_LEVEL);
            float[] blackLevel = captureResult.get(CaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL);
            float[] awbGain = new float[]{SettingCharacteristics.getAWBRGain(captureResult),
                    SettingCharacteristics.getAWBGGain(captureResult), SettingCharacteristics.getAWBBGain(captureResult)};

            // Exposure is converted from nanoseconds to milliseconds, e.g. 33,000,000 ns → 33 ms,
            // and sensitivity is divided by 50, e.g. ISO 800 → 16. rawGain is the total gain
            // divided by that ISO ratio.
            float rawExposureTime = (float) captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000_000;
            float rawIso = ((float) captureResult.get(CaptureResult.SENSOR_SENSITIVITY)) / 50.0f;
            float totalGain = SettingCharacteristics.getTotalGain(captureResult);
            int iso = captureResult.get(CaptureResult.SENSOR_SENSITIVITY);
            float rawGain = totalGain / rawIso;
            float lightIndex = SettingCharacteristics.getLuxIndex(captureResult);
            long exposureTime = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            float ntAdrcGain = SettingCharacteristics.getAdrcGain(captureResult);

            final Integer shadingMapMode = captureResult
                    .get(CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE);
            // Per-channel lens-shading size comes from the device characteristics; the arrays
            // below are sized from it and filled from the per-result map.
            Size mapSize = getCameraCharacteristics().get(new CameraCharacteristics.Key<>("android.lens.info.shadingMapSize", Size.class));

            float[][] lensShadingMap = new float[4][mapSize.getHeight() * mapSize.getWidth()];
            final LensShadingMap map = captureResult
                    .get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
            int i = 0;
            // Flattens the map row-major into four channel arrays (R, Geven, Godd, B) at index row
            // × columns + column, so shadingMapSize must be at least the map's rows × columns.
            for (int rowIndex = 0; rowIndex < map.getRowCount(); ++rowIndex) {
                for (int columnIndex = 0; columnIndex < map.getColumnCount(); ++columnIndex) {
                    RggbChannelVector vector = map.getGainFactorVector(columnIndex, rowIndex);
                    lensShadingMap[0][i] = vector.getRed();
                    lensShadingMap[1][i] = vector.getGreenEven();
                    lensShadingMap[2][i] = vector.getGreenOdd();
                    lensShadingMap[3][i] = vector.getBlue();
                    i++;
                }
            }
            Integer aeCompensation = captureResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            if (isDarkVision) {
                DarkVisionUtil
                        .setRawInfo(
                                mDataIndex,
                                rawData.getWidth(),
                                rawData.getHeight(),
                                awbGain,
                                blackLevel,
                                aeCompensation,
                                true,
                                isUw,
                                whiteLevel.floatValue(),
                                rawExposureTime, rawIso, iso, rawGain, totalGain,
                                lightIndex,
                                exposureTime,
                                ntAdrcGain,
                                shadingMapMode,
                                mapSize.getWidth() * mapSize.getHeight(),
                                lensShadingMap,
                                rawCaptureFormat,
                                jpeg_num, orientation,
                                value);
                LogUtil.d(TAG, "DarkVisionUtil.setInputImage ++");
                // Frame count expected by dark vision: the length of the locally tuned EV list
                // when local tuning is on, otherwise the library's default EV list.
                int inputNumber =
                        PluginConfigParser.isLocalTuning ? PluginConfigParser.getInstance().getDarkVisionEVs(mModuleRequester.getCameraId()).length : DarkVisionUtil.EV_ARRAY.length;
                boolean result = DarkVisionUtil.setInputImage(
                        true,
                        inputNumber,
                        mDataIndex,
                        rawData.getBytes(),
                        0,
                        rawData.getWidth(),
                        rawData.getHeight(),
                        rawCaptureFormat);
                LogUtil.d(TAG, "DarkVisionUtil.setInputImage --");
                // A rejected frame is only logged; the index still advances and the burst
                // continues.
                if (!result) {
                    LogUtil.w(TAG, "ProcessData: set darkVision inputImage failed!");
                }
            } else {
                LogUtil.d(TAG, "SuperNightUtil.addInputImage ++");
                // Super night receives the frame index and the total burst length with each frame,
                // so it knows when the set is complete.
                SuperNightUtil.addInputImage(rawData.getBytes(), rawData.getWidth(), rawData.getHeight(), mDataIndex,
                        aeCompensation, true, isUw, whiteLevel.floatValue(), blackLevel, awbGain,
                        rawExposureTime, rawIso, iso, rawGain, totalGain, lightIndex, exposureTime, ntAdrcGain, shadingMapMode,
                        mapSize.getWidth() * mapSize.getHeight(),
                        lensShadingMap, isFrontCam, rawCaptureFormat, captureCount, jpeg_num, orientation, value, mModuleReference.getSettingProxy().getDisplayOrientation());
                LogUtil.d(TAG, "SuperNightUtil.addInputImage --");
            }
        }
        LogUtil.d(TAG, "end process data:" + mDataIndex);
        // On the last frame the index is not advanced; it is reset to 0 by the reprocess callbacks,
        // by a session mismatch in reprocess, or when preparing or submitting the reprocess fails.
        if (mDataIndex == captureCount - 1) {
            // Output buffer for the fused RAW has the same size as one input frame; rect receives
            // the crop (left, top, right, bottom) chosen by the algorithm.
            ByteBuffer ntOutputBuffer = ByteBuffer.allocateDirect(rawData.getBytes().length);
            int[] rect = new int[4];
            if (isDarkVision) {
                LogUtil.d(TAG, "DarkVisionUtil.processDarkVision ++");
                int inputNumber =
                        PluginConfigParser.isLocalTuning ? PluginConfigParser.getInstance().getDarkVisionEVs(mModuleRequester.getCameraId()).length : DarkVisionUtil.EV_ARRAY.length;
                boolean result =
                        DarkVisionUtil.processDarkVision(
                                true,
                                inputNumber,
                                ntOutputBuffer,
                                rawData.getWidth(),
                                rawData.getHeight(),
                                rawCaptureFormat,
                                rect);
                LogUtil.d(TAG, "DarkVisionUtil.processDarkVision --");
                if (!result) {
                    LogUtil.w(TAG, "ProcessData: process darkVision failed!");
                }

                // Dark vision's native state is freed right after fusion, and the next burst
                // re-initialises it on frame 0.
                LogUtil.d(TAG, "DarkVisionUtil.release ++");
                DarkVisionUtil.release();
                LogUtil.d(TAG, "DarkVisionUtil.release --");
            } else {
                LogUtil.d(TAG, "SuperNightUtil.ProcessImage ++");
                // Super night fusion receives the super-night EV list for this camera facing.
                SuperNightUtil.processImage(ntOutputBuffer, rawData.getWidth(), rawData.getHeight(),
                        true,
                        NightModeHelper.getEvArray(SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal(), isFrontCam),
                        0, isFrontCam, rawCaptureFormat, jpeg_num, orientation, value, rect, mModuleReference.getSettingProxy().getDisplayOrientation());
                LogUtil.d(TAG, "SuperNightUtil.ProcessImage --");
            }

            final Rect cropRegion = new Rect(rect[0], rect[1], rect[2], rect[3]);
            NightModeHelper.ReprocessData reprocessData = null;
            try {
                reprocessData = new NightModeHelper.ReprocessData();
                reprocessData.result = captureResult;
                // Takes an empty input image from the reprocess writer and copies the fused frame
                // into it row by row. Any exception, including a missing writer, closes the image,
                // resets mDataIndex and abandons this capture.
                reprocessData.image = mInputImgWriter.dequeueInputImage();
                Image image = reprocessData.image;
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                buffer.clear();
                int w = image.getWidth();
                int h = image.getHeight();
                int rowStride = planes[0].getRowStride();
                int pixelStride = planes[0].getPixelStride();
                // Bytes to skip at the end of each destination row. Example: width 4000, pixel
                // stride 2 and row stride 8064 give 8000 data bytes and 64 padding bytes per row.
                int rowPadding = rowStride - w * pixelStride;
                byte[] padding = new byte[rowPadding];
                LogUtil.i(
                        TAG,
                        "reprocessData: getWidth="
                                + w
                                + ", rowStride="
                                + rowStride
                                + ", pixelStride="
                                + pixelStride);
                // Each row is copied from a tightly packed source at offset w × pixelStride × j,
                // and zero padding then fills the row up to the row stride.
                for (int j = 0; j < h; j++) {
                    buffer.put(ntOutputBuffer.array(), w * pixelStride * j, w * pixelStride);
                    buffer.put(padding);
                }
            } catch (Exception e) {
                LogUtil.w(TAG, "mInputImgWriter dequeueInputImage error: " + e);
                if (reprocessData != null && reprocessData.image != null) {
                    reprocessData.image.close();
                }
                mDataIndex = 0;
                return;
            }

            LogUtil.d(TAG, "start reprocess");
            reprocess(reprocessData, session, cropRegion);
            LogUtil.d(TAG, "end reprocess");
        } else {
            ++mDataIndex;
        }
    }

    /**
     * Submits the fused RAW image as a reprocess request and encodes the YUV output as a JPEG.
     * Every exit before submission closes the input image and resets mDataIndex so the mode
     * accepts captures again.
     */
    private void reprocess(NightModeHelper.ReprocessData reprocessData,
                           CameraCaptureSession sessionPass, Rect cropRegion) {
        CameraCaptureSession session = mModuleReference.getCameraCaptureSession();
        if (session == null) {
            mDataIndex = 0;
            reprocessData.image.close();
            return;
        }

        // Rejects the request when the session changed since the burst, such as after a size or
        // camera switch, because the stored result and input image belong to the old session.
        if (sessionPass != session) {
            mDataIndex = 0;
            reprocessData.image.close();
            LogUtil.w(TAG, "The size or front-and-rear camera id switching leads to different sessions");

            return;
        }

        CameraDevice cameraDevice = session.getDevice();
        try {
            // Mirror and orientation are read before the request is sent, so the listener uses the
            // values current at submission time.
            boolean mirror = isFrontCam() && isMirror();
            int captureOrientation = getCaptureOrientation();
            CaptureRequest.Builder builder =
                    cameraDevice.createReprocessCaptureRequest(reprocessData.result);
            ImageReader.OnImageAvailableListener onImageAvailableListener = reader -> {
                // Turns the reprocessed YUV image into NV21 bytes already rotated and mirrored,
                // then optionally beautifies, watermarks and compresses it to JPEG at quality 95
                // before storing it with EXIF from the burst result.
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }

                int width = image.getWidth();
                int height = image.getHeight();
                long timestamp = image.getTimestamp();
                byte[] bytes = YuvUtils.getByteFromNV21Image(image, captureOrientation, mirror);
                image.close();
                // The bytes are produced in capture orientation, so 90 or 270 swaps the
                // dimensions, e.g. 4000×3000 becomes 3000×4000.
                if (captureOrientation == 90 || captureOrientation == 270) {
                    int temp = width;
                    width = height;
                    height = temp;
                }
                if (mIsBeautyOn) {
                    BeautyShotUtil.ProcessPicture(bytes, width, height, 0, isFrontCam());
                }
                YuvImage yuvImage = new YuvImage(bytes, ImageFormat.NV21, width, height, null);
                if (getWaterMarkStatus() > 0) {
                    WaterMarkManager.addWaterMark(yuvImage);
                }

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                Rect rect = new Rect(0, 0, width, height);
                yuvImage.compressToJpeg(rect, 95, os);
                bytes = os.toByteArray();
                addPhotoAndExifToStorage(
                        new JpegData(
                                bytes,
                                timestamp,
                                width, height),
                        reprocessData.result,
                        -1);
                // Posts UI message 10303 with no capture kind and zeros, after the photo has been
                // stored.
                mOutputInterface.postMessageToUi(10303, null, 0, 0);
            };
            mYuvImageCapture.configCaptureRequestBuilder(builder);
            // Limits the algorithm's crop to any zoom crop already in the request; Rect.intersect
            // changes cropRegion only when the two overlap and otherwise leaves it as it is.
            if (cropRegion != null) {
                Rect zoomCorpRegion = builder.get(CaptureRequest.SCALER_CROP_REGION);
                LogUtil.i(TAG, "reprocess: algo cropRegion=" + cropRegion);
                if (zoomCorpRegion != null) {
                    LogUtil.i(TAG, "reprocess: zoom cropRegion=" + zoomCorpRegion);
                    cropRegion.intersect(zoomCorpRegion);
                }

                LogUtil.i(TAG, "reprocess: final cropRegion=" + cropRegion);
                builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }

            // The input image is queued before the request is submitted, since a reprocess request
            // consumes the next image on the session's input surface.
            mInputImgWriter.queueInputImage(reprocessData.image);
            CameraCaptureSession.CaptureCallback captureCb =
                    new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureFailed(
                                CameraCaptureSession session,
                                CaptureRequest request,
                                CaptureFailure failure) {
                            LogUtil.e(
                                    TAG,
                                    "capture reprocess request fail, request = "
                                            + request
                                            + ", failure = "
                                            + failure.getReason());
                            // Either outcome of the reprocess request resets mDataIndex, which
                            // makes isCaptureAccessible pass again.
                            mDataIndex = 0;
                        }

                        @Override
                        public void onCaptureCompleted(
                                CameraCaptureSession session,
                                CaptureRequest request,
                                TotalCaptureResult result) {
                            mDataIndex = 0;
                            LogUtil.d(TAG, "onCaptureCompleted");
                        }
                    };
            mYuvImageCapture.capture(
                    builder.build(), captureCb, onImageAvailableListener, null, mCaptureHandler);
        } catch (Exception e) {
            LogUtil.w(TAG, "reprocess error: ", e);
            mDataIndex = 0;
            reprocessData.image.close();
        }
    }

    /**
     * Builds one request per EV value by setting AE compensation in steps. Example: EV -2 with a
     * step of 1/6 gives -2 × 6 / 1 = -12; EV 0.5 with a step of 1/3 gives 1.5, truncated to 1. The
     * same builder is reused, so each build snapshots the current value.
     */
    private List<CaptureRequest> applyRealParameters(
            CaptureRequest.Builder builder, int isoExp, long exposeTime, int count, boolean hasExp, float[] evArray) {
        List<CaptureRequest> captureList = new ArrayList<>();
        for (int i = 0; i <= count - 1; i++) {
            Rational aeCompensationStep =
                    getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            int value = (int) (evArray[i] * aeCompensationStep.getDenominator() / aeCompensationStep.getNumerator());
            LogUtil.i(TAG, "applyRealParameters: step=" + aeCompensationStep + ", value" + value);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
            captureList.add(builder.build());
        }
        return captureList;
    }

    /**
     * Scales an exposure time by 2 to the power of the EV rate, e.g. 10 ms at rate -1 gives 5 ms,
     * and at rate 1 gives 20 ms; a zero rate returns the input unchanged.
     */
    private long getRealExposureTime(float exposeRate, long exposeTime) {
        if (exposeRate == 0) return exposeTime;
        long realETime = 0;
        if (exposeRate > 0) {
            realETime = (long) (exposeTime * Math.pow(2, exposeRate));
        } else {
            realETime = (long) (exposeTime / Math.pow(2, Math.abs(exposeRate)));
        }
        return realETime;
    }

    /**
     * Scales ISO the same way as getRealExposureTime, e.g. ISO 400 at rate 1 gives 800, and at
     * rate -2 gives 100.
     */
    private double getRealISO(float exposeRate, int iso) {
        if (exposeRate == 0) return iso;
        double realISO = 0;
        if (exposeRate > 0) {
            realISO = iso * Math.pow(2, exposeRate);
        } else {
            realISO = iso / Math.pow(2, Math.abs(exposeRate));
        }
        return realISO;
    }

    /**
     * Encodes an NV21 buffer as JPEG with EXIF. When mirroring, it flips the buffer in place and
     * adds 180 to the EXIF orientation modulo 360, e.g. 90 becomes 270.
     */
    protected JpegData convertYuvToJpeg(
            byte[] inputBuffer, int width, int height, long timestamp, CaptureResult result) {
        final int orientation = getCaptureOrientation();
        if (isMirror()) {
            SubModeUtil.doNv21Mirror(inputBuffer, width, height);
            final int newOrientation = (orientation + 180) % 360;
            byte[] buffer = SubModeUtil.nv21ToJpeg(inputBuffer, width, height);
            final JpegData jpegData = new JpegData(buffer, timestamp, width, height);
            jpegData.addExifMessage(
                    System.currentTimeMillis(),
                    newOrientation,
                    getLocation(),
                    result);

            return jpegData;
        }

        byte[] buffer = SubModeUtil.nv21ToJpeg(inputBuffer, width, height);
        final JpegData jpegData = new JpegData(buffer, timestamp, width, height);
        jpegData.addExifMessage(System.currentTimeMillis(), orientation, getLocation(), result);

        return jpegData;
    }

    /**
     * Starts the three worker threads before any session is configured, since configPreview and
     * the shutter handler post to these handlers.
     */
    @Override
    public void onCreate() {
        LogUtil.i(TAG, "onCreate: ");
        HandlerThread previewThread = new HandlerThread("PreviewHandlerThread");
        HandlerThread captureThread = new HandlerThread("CaptureHandlerThread");
        HandlerThread processThread = new HandlerThread("ProcessHandlerThread");
        previewThread.start();
        captureThread.start();
        processThread.start();
        mPreviewHandler = new PreviewHandler(previewThread.getLooper());
        mCaptureHandler = new Handler(captureThread.getLooper());
        mProcessHandler = new ProcessHandler(processThread.getLooper());
    }

    /**
     * Stops preview, then for each thread posts its release work before quitSafely, which still
     * runs messages already queued, so writers, readers and native state are freed on their own
     * threads.
     */
    @Override
    public void onDestroy() {
        mYuvPreview.stopPreview();
        mModuleRequester.onImageCaptureEnd();
        mModuleRequester.updateCaptureCondition(false);
        if (mPreviewHandler != null) {
            mPreviewHandler.sendEmptyMessage(PreviewHandler.RELEASE_WRITER);
            mPreviewHandler.getLooper().quitSafely();
            mPreviewHandler = null;
        }

        if (mCaptureHandler != null) {
            mCaptureHandler.post(() -> mRawImageCapture.release());
            mCaptureHandler.getLooper().quitSafely();
            mCaptureHandler = null;
        }

        if (mProcessHandler != null) {
            mProcessHandler.sendEmptyMessage(ProcessHandler.RELEASE_WRITER);
            mProcessHandler.getLooper().quitSafely();
            mProcessHandler = null;
        }
    }

    @Override
    public boolean needAfTrigger() {
        return true;
    }

    /**
     * Owns mPreviewImageWriter on the preview thread, creating it from the preview surface and
     * releasing it with the preview reader.
     */
    class PreviewHandler extends Handler {
        private static final int INIT_WRITER = 1;
        private static final int RELEASE_WRITER = 2;
        public PreviewHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_WRITER:
                    Surface previewSurface = (Surface) msg.obj;
                    if (mPreviewImageWriter != null) {
                        mPreviewImageWriter.close();
                    }

                    // The writer allows as many images as the preview reader, since every
                    // displayed preview image is passed on to it.
                    mPreviewImageWriter =
                            ImageWriter.newInstance(
                                    previewSurface, mYuvPreview.getMaxImage(), ImageFormat.YUV_420_888);
                    // Releases this Surface wrapper after the writer is created from it.
                    previewSurface.release();
                    break;
                case RELEASE_WRITER:
                    if (mPreviewImageWriter != null) {
                        mPreviewImageWriter.close();
                        mPreviewImageWriter = null;
                    }

                    if (mYuvPreview != null) {
                        mYuvPreview.release();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs frame processing and the release of capture-side resources on the process thread, so
     * release is ordered after any PROCESS_DATA messages already queued.
     */
    class ProcessHandler extends Handler {

        private static final int RELEASE_WRITER = 0;
        private static final int PROCESS_DATA = 1;

        public ProcessHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RELEASE_WRITER:
                    LogUtil.d(TAG, "capture release start");
                    // Frees the beauty and dark-vision native state and the reprocess input writer
                    // and YUV capture reader, which the process and capture paths use.
                    BeautyShotUtil.unInit();
                    DarkVisionUtil.release();
                    if (mInputImgWriter != null) {
                        mInputImgWriter.close();
                        mInputImgWriter = null;
                    }
                    mYuvImageCapture.release();
                    LogUtil.d(TAG, "capture release end");
                    break;
                case PROCESS_DATA:
                    // Decodes the message built by the shutter callbacks: arg1 is 1 for dark
                    // vision, arg2 the camera id, and obj the burst's session.
                    boolean isDarkVision = msg.arg1 == 1;
                    int cameraId = msg.arg2;
                    NightMode.this.ProcessData(isDarkVision, cameraId, (CameraCaptureSession) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
