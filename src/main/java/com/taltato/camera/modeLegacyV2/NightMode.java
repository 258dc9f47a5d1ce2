/*
 * Runs a camera2 night capture mode. Preview YUV frames are optionally beauty-filtered and
 * forwarded to the preview texture. A shutter press sends a RAW burst with one exposure
 * compensation per EV entry, and each RAW frame is paired with its capture result and fed to
 * either the dark-vision or the super-night library. On the burst's last frame the library fuses
 * the inputs into one buffer, which goes into the session's reprocess input and comes back as YUV
 * output that is rotated, mirrored, optionally beautified and watermarked, compressed to JPEG and
 * stored. Work is spread over preview, capture and processing handler threads, and mDataIndex,
 * shared by them, counts processed frames and holds off the next shot until it returns to 0.
 */
package com.taltato.camera.modeLegacyV2;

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
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.camera.ui.uicontext.CameraUiContextCommand;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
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

public class NightMode extends AbstractModeImpl {
    private static final String TAG = "NightMode";

    /**
     * Use cases built in the constructor: a YUV preview stream with three images, a RAW stream for
     * the burst, and a YUV stream that receives the reprocess output.
     */
    private final YuvPreview mYuvPreview;
    private final RawImageCapture mRawImageCapture;
    private final YuvImageCapture mYuvImageCapture;

    /**
     * Each handler runs on its own HandlerThread created in onCreate; all three are null before
     * onCreate and after onDestroy.
     */
    private Handler mPreviewHandler;
    private Handler mCaptureHandler;
    private Handler mProcessHandler;

    /**
     * Scene last applied to the preview request; onShutterButtonClick reads it once to choose dark
     * vision or super night for the whole burst.
     */
    private boolean mDarkVision;
    /**
     * Read from a system property at the first preview frame; when true, every preview result is
     * treated as a dark-vision scene.
     */
    private boolean mForceDarkVision;
    /**
     * Writer into the preview texture's Surface; it is created, used and closed only on the
     * preview thread.
     */
    private ImageWriter mPreviewImageWriter;
    private boolean mIsOis = true;
    private boolean mIsBeautyOn = false;

    /**
     * Index of the burst frame that ProcessData adds next; it stays nonzero while a burst is being
     * processed and goes back to 0 when reprocessing ends or aborts.
     */
    private int mDataIndex;
    /**
     * Latest preview result; its exposure time and sensitivity are read when a burst is built.
     */
    private TotalCaptureResult mResult;
    /**
     * Reusable byte arrays that the RAW listener copies frames into, one slot per EV entry;
     * mTmpBufferIndex is the next slot to fill.
     */
    private byte[][] mTmpBuffer = new byte[SuperNightUtil.EV_ARRAY.length][];
    private int mTmpBufferIndex;
    /**
     * Bounded to the EV count; once the queue holds that many, offer returns false and the new
     * item is dropped.
     */
    private LinkedBlockingQueue<RawData> mCaptureRawDataQueue = new LinkedBlockingQueue<>(SuperNightUtil.EV_ARRAY.length);
    /**
     * Capture results waiting to be paired in arrival order with the RAW frames above; ProcessData
     * polls one item from each queue per call.
     */
    private LinkedBlockingQueue<TotalCaptureResult> mCaptureResultQueue = new LinkedBlockingQueue<>(SuperNightUtil.EV_ARRAY.length);
    private ImageWriter mInputImgWriter;

    public NightMode(int modeIndex, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeIndex, moduleReference, moduleRequester);
        mYuvPreview = new YuvPreview(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888, 3);
        mRawImageCapture = new RawImageCapture(moduleReference, moduleRequester, ImageFormat.RAW_SENSOR, 2);
        mYuvImageCapture = new YuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 2);
    }

    @Override
    public void onPreviewCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        super.onPreviewCaptureCompleted(session, request, result);
        mResult = result;

        boolean darkVision = mForceDarkVision || SettingCharacteristics.getDetectedNtScene(result) ==
                SettingCharacteristics.NightSceneMode.DARKVISION.ordinal();
        if (mDarkVision != darkVision) {
            CaptureRequest.Builder builder = mModuleReference.getPreviewRequestBuilder();
            if (builder!=null){
                builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                        darkVision ? SettingCharacteristics.NightSceneMode.DARKVISION.ordinal()
                                : SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal());
                mModuleRequester.updatePreview(false);
            }
            mDarkVision = darkVision;
        }
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewTexture, Size previewSize,
            Size captureSize, CaptureRequest.Builder builder) {
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();

        mYuvPreview.configOutputStream(outputConfigurations, previewTexture, previewSize, builder);
        mRawImageCapture.configOutputStream(outputConfigurations, previewTexture, captureSize, builder);
        mYuvImageCapture.configOutputStream(outputConfigurations, previewTexture, captureSize, builder);
        return outputConfigurations;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size captureSize,
            CaptureRequest.Builder builder) {
        StreamConfigurationMap configMap = getCameraCharacteristics()
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] rawSizes = configMap.getOutputSizes(mRawImageCapture.getFormat());
        int inputFormat = mRawImageCapture.getFormat();
        boolean isSupportedInputFormat = Arrays.stream(configMap.getInputFormats()).anyMatch(i -> i == inputFormat);
        if (isSupportedInputFormat) {
            return new InputConfiguration(rawSizes[0].getWidth(), rawSizes[0].getHeight(), inputFormat);
        }
        return null;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder,
            List<OutputConfiguration> outputConfigurations, SurfaceTexture previewTexture) {
        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                mDarkVision ? SettingCharacteristics.NightSceneMode.DARKVISION.ordinal()
                        : SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal());
        Surface inputSurface = session.getInputSurface();
        // A writer left from an earlier session is closed before a new one is made.
        if (mInputImgWriter != null) {
            mInputImgWriter.close();
        }
        if (inputSurface != null) {
            // Holds two input images; ProcessData dequeues one per burst and reprocess queues it
            // back filled.
            mInputImgWriter = ImageWriter.newInstance(inputSurface, 2);
        }
        Surface s = new Surface(previewTexture);
        // The writer is built on the preview thread, the same thread that uses and closes it, and
        // the Surface wrapper is released there once the writer exists.
        mPreviewHandler.obtainMessage(PreviewHandler.INIT_WRITER, s).sendToTarget();

        mYuvPreview.configPreview(builder, imageReader -> {
            // acquireLatestImage skips older queued frames, so a slow consumer still shows the
            // newest one.
            Image image = imageReader.acquireLatestImage();
            if (image != null) {
                onFrameAvailable();
                if (mPreviewImageWriter != null) {
                    if (mIsBeautyOn) {
                        // Front camera maps display orientation 90 to 180, 270 to 0, 0 to 270 and
                        // 180 to 90. The back camera just adds 90, so 270 becomes 360 without
                        // wrapping.
                        int rotation = mModuleReference.getSettingProxy().getDisplayOrientation();
                        if (isFrontCam()) {
                            switch (rotation % 360) {
                                case 90:
                                    rotation = 180;
                                    break;
                                case 270:
                                    rotation = 0;
                                    break;
                                case 0:
                                    rotation = 270;
                                    break;
                                case 180:
                                    rotation = 90;
                                    break;
                            }
                        } else {
                            rotation += 90;
                        }

                        // Filters the frame in place through its Y, U and V plane buffers and
                        // strides before it is queued to the texture.
                        BeautyShotUtil.ProcessPreview(image.getPlanes()[0].getBuffer(),
                                image.getPlanes()[1].getBuffer(),
                                image.getPlanes()[2].getBuffer(),
                                null, false, image.getWidth(), image.getHeight(),
                                image.getPlanes()[0].getRowStride(),
                                image.getPlanes()[1].getRowStride(),
                                image.getPlanes()[1].getPixelStride(),
                                rotation);
                    }
                    // queueInputImage takes over the image, so it is not closed here.
                    mPreviewImageWriter.queueInputImage(image);
                } else {
                    image.close();
                }
            }
        }, mPreviewHandler);
    }

    @Override
    public void onSessionConfigured(boolean success) {
        super.onSessionConfigured(success);
        LogUtil.i(TAG, "onSessionConfigured");
        BeautyShotUtil.Init();

        if (PluginConfigParser.isLocalTuning) {
            PluginDepot.BeautyShotParameter params = PluginConfigParser.getInstance().getBeautyShotParam(
                    mModuleRequester.getCameraId());
            BeautyShotUtil.InitParams(params.skinBrighten, params.skinSoften,
                    params.eyeEnlargement, params.faceShrink, params.lipBeauty,
                    params.deBlemish, params.dePouch, params.noseHighlight, isFrontCam());
        } else {
            BeautyShotUtil.InitParams(0, 30,
                    0, 0, 0, isFrontCam());
        }
    }

    @Override
    public boolean isCaptureAccessible() {
        if (mDataIndex != 0) {
            LogUtil.d(TAG, "the previously capture haven't been completed:" + mDataIndex);
            return false;
        }
        return super.isCaptureAccessible();
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        mForceDarkVision = SystemProperties.getBoolean("com.taltato.camera.algo.dark", false);
        mDataIndex = 0;
    }

    @Override
    public boolean onShutterButtonClick() {
        // Tells the UI a night capture has started, passing 3000 for the front camera and 5000
        // otherwise.
        mOutputInterface.postMessageToUi(10303,
                CameraUiContextCommand.CaptureKind.NIGHT, isFrontCam() ? 3000 : 5000, 0);

        mDataIndex = 0;

        boolean isDarkVision = mDarkVision;

        CameraCaptureSession captureSession = mModuleReference.getCameraCaptureSession();
        int cameraId = mModuleReference.getSettingProxy().getCameraId();

        // The EV array length sets the burst size. ProcessData makes the same call, so its
        // last-frame check lines up with the number of requests sent here.
        float[] snExpBiasArray = NightModeHelper.getEvArray(isDarkVision ? SettingCharacteristics.NightSceneMode.DARKVISION.ordinal()
                : SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal());

        final int dataCount = snExpBiasArray.length;
        Handler processHandler = mProcessHandler;
        TotalCaptureResult result = mResult;
        RawImageCapture rawImageCapture = mRawImageCapture;
        final Handler captureHandler = mCaptureHandler;
        // Buffers and queues are rebuilt only when the burst size changes. Otherwise the queues
        // are emptied, so leftovers from an earlier burst cannot pair with new frames.
        if (dataCount != mTmpBuffer.length) {
            mTmpBuffer = new byte[dataCount][];
            mTmpBufferIndex = 0;
            mCaptureRawDataQueue = new LinkedBlockingQueue<RawData>(dataCount);
            mCaptureResultQueue = new LinkedBlockingQueue<TotalCaptureResult>(dataCount);
        } else {
            mCaptureResultQueue.clear();
            mCaptureRawDataQueue.clear();
        }
        // The callbacks must fill the same queues that ProcessData polls
        LinkedBlockingQueue<TotalCaptureResult> captureResultBits = mCaptureResultQueue;
        LinkedBlockingQueue<RawData> captureRawData = mCaptureRawDataQueue;

        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());

        rawImageCapture.configCaptureRequestBuilder(builder);

        LogUtil.i(TAG, "onShutterButtonClick: isDarkVision=" + isDarkVision);
        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                isDarkVision ? SettingCharacteristics.NightSceneMode.DARKVISION.ordinal()
                        : SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal());
        // ZSL is turned off so the frames come from these burst requests rather than from earlier
        // buffered frames.
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        builder.set(SettingCharacteristics.ORG_AE_BRACKET_KEY, (byte) 1);

        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest requests,
                    TotalCaptureResult result) {
                // A result triggers processing only when at least as many RAW frames are waiting,
                // and the listener below runs the mirror test, so whichever half of a pair arrives
                // second posts the message. Example: result 1 arrives with no RAW frame (1 <= 0
                // fails), then RAW frame 1 arrives (1 <= 1 holds) and posts.
                captureResultBits.offer(result);
                LogUtil.i(TAG, "mCaptureRawDataQueue size:" + captureRawData.size() + ", " +
                        "mCaptureResultQueue size:" + captureResultBits.size());
                if (captureResultBits.size() <= captureRawData.size()) {
                    LogUtil.d(TAG, "onCaptureCompleted available send");
                    processHandler.obtainMessage(ProcessHandler.PROCESS_DATA,
                            isDarkVision ? 1 : 0, cameraId, captureSession).sendToTarget();
                }
            }
        };

        ImageReader.OnImageAvailableListener imageReaderListener = reader -> {
            Image image = reader.acquireNextImage();
            LogUtil.i(TAG, "onImageAvailable:" + image);
            if (image != null) {
                // Size is width × height × plane-0 pixel stride. A 4000×3000 RAW_SENSOR frame with
                // stride 2 needs 24,000,000 bytes.
                int dataSize = image.getWidth() * image.getHeight() * image.getPlanes()[0].getPixelStride();
                int index = mTmpBufferIndex;
                // Wraps the slot index back to 0 once it passes the last slot, so the next burst
                // reuses the same slots from the start.
                if (index >= mTmpBuffer.length) {
                    mTmpBufferIndex = 0;
                }

                index = mTmpBufferIndex;
                // A slot is reallocated only when it is empty or too small, so repeated bursts at
                // one size reuse the same arrays.
                if (mTmpBuffer[index] == null || mTmpBuffer[index].length < dataSize) {
                    mTmpBuffer[index] = new byte[dataSize];
                }
                RawData rawData = SubModeUtil.getRawData(image, mTmpBuffer[index]);
                mTmpBufferIndex++;
                // The image is closed only after its data has been copied, which hands it back to
                // the reader for the next frame.
                image.close();
                captureRawData.offer(rawData);

                LogUtil.i(TAG, "mCaptureRawDataQueue size:" + captureRawData.size() + ", " +
                        "mCaptureResultQueue size:" + captureResultBits.size());
                if (captureRawData.size() <= captureResultBits.size()) {
                    LogUtil.d(TAG, "image available send");
                    processHandler.obtainMessage(ProcessHandler.PROCESS_DATA, (isDarkVision ?
                            1 : 0), cameraId, captureSession).sendToTarget();
                }
            }

        };

        // The base exposure comes from the last preview result, and a missing sensitivity becomes
        // 0.
        Long expTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
        return rawImageCapture.captureBurst(applyRealParameters(builder, iso == null ? 0 : iso,
                expTime, dataCount, true, snExpBiasArray), captureCallback, imageReaderListener,
                null, captureHandler);
    }


    /**
     * Runs on the processing thread for each PROCESS_DATA message. It polls one RAW frame and one
     * result and reads face boxes, exposure, gains, white balance, black and white levels and lens
     * shading from the result. It then adds the frame at mDataIndex to the chosen library. Earlier
     * frames advance mDataIndex; the last one runs fusion and passes the output to reprocess.
     */
    private void ProcessData(boolean isDarkVision, int cameraId, CameraCaptureSession session) {
        LogUtil.d(TAG, "start process data:" + mDataIndex);
        boolean isWide = Utils.isWideAngleCam(cameraId);
        // A wide-angle camera is never treated as the front camera.
        boolean isFront = !isWide && Utils.isFrontCamera(cameraId);

        float[] snExpBiasArray = NightModeHelper.getEvArray(isDarkVision ?
                SettingCharacteristics.NightSceneMode.DARKVISION.ordinal() :
                SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal());
        int dataCount = snExpBiasArray.length;

        // Wide-angle frames are described to the libraries as GBRG, all others as BGGR.
        int rawCaptureFormat = isWide ? RawFormat.ASVL_PAF_RAW10_GBRG_16B : RawFormat.ASVL_PAF_RAW10_BGGR_16B;
        final RawData rawData = mCaptureRawDataQueue.poll();
        final TotalCaptureResult result = mCaptureResultQueue.poll();
        // If either queue is empty, the message is dropped and mDataIndex is not advanced.
        if (result == null || rawData == null) {
            LogUtil.w(TAG, "captureResult or rawData is null");
            return;
        }

        int sensorOrientation = result.get(CaptureResult.JPEG_ORIENTATION);
        Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
        int faceNum = 0;
        Rect[] faceRect = null;
        int[][] faceInfo = null;

        // Each face becomes a Rect plus a row of left, top, right and bottom, in that order.
        if (faces != null && faces.length > 0) {
            faceNum = faces.length;
            faceRect = new Rect[faceNum];
            faceInfo = new int[faceNum][4];
            int maxFaceSize = 0;
            for (int i = 0; i < faces.length; i++) {
                Rect rect = faces[i].getBounds();
                faceRect[i] = rect;
                faceInfo[i][0] = rect.left;
                faceInfo[i][1] = rect.top;
                faceInfo[i][2] = rect.right;
                faceInfo[i][3] = rect.bottom;

                int faceSize = rect.width() * rect.height();
                if (faceSize > maxFaceSize) {
                    maxFaceSize = faceSize;
                }
            }
        }

        // Dark vision is initialized once per burst, at frame 0, with that frame's RAW size and
        // the face boxes from its result.
        if (mDataIndex == 0 && isDarkVision) {
            LogUtil.d(TAG, "DarkVisionUtil.init ++");
            DarkVisionUtil.init(true, isWide, rawData.getWidth(), rawData.getHeight());
            LogUtil.d(TAG, "DarkVisionUtil.init --");
            long frameNum = result.getFrameNumber();
            if (faces != null) {
                LogUtil.d(TAG, "capture faceInfo num:" + faces.length + " frameNum:" + frameNum);
                for (int i = 0; i < faces.length; ++i) {
                    DarkVisionUtil.setFaceInfo(faces.length, sensorOrientation, faceRect[i], i);
                }
            }
        }

        if (mDataIndex < dataCount) {
            Integer sensorDynamicLevel = result.get(CaptureResult.SENSOR_DYNAMIC_WHITE_LEVEL);
            float[] blackLevels = result.get(CaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL);
            // Red, green and blue gains, in that order, read from vendor result keys.
            float[] whiteBalance = new float[3];
            whiteBalance[0] = result.get(new CaptureResult.Key<Float>("org.quic.camera2.statsconfigs.AWBFrameControlRGain", float.class));
            whiteBalance[1] = result.get(new CaptureResult.Key<Float>("org.quic.camera2.statsconfigs.AWBFrameControlGGain", float.class));
            whiteBalance[2] = result.get(new CaptureResult.Key<Float>("org.quic.camera2.statsconfigs.AWBFrameControlBGain", float.class));
            // Exposure in milliseconds: 33,333,333 ns gives 33.33 ms.
            float exposureTime = (float) (result.get(CaptureResult.SENSOR_EXPOSURE_TIME).longValue() / 1000000.0f);
            // Analog gain is ISO divided by 50, so ISO 800 gives 16; the digital gain below is
            // total gain over that, so a total of 32 gives 2.
            float analogGain = (float) (result.get(CaptureResult.SENSOR_SENSITIVITY) / 50.0f);
            float totalGain = SettingCharacteristics.getTotalGain(result);
            int isoGain = result.get(CaptureResult.SENSOR_SENSITIVITY);
            float digitalGain = (float) (totalGain / analogGain);
            float lum = SettingCharacteristics.getLuxIndex(result);

            long laecTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            float adrcGain = SettingCharacteristics.getAdrcGain(result);
            int lsMode = result.get(CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE);

            Size size = getCameraCharacteristics().get(new CameraCharacteristics.Key<>("android.lens.info.shadingMapSize", Size.class));

            int aecCompensation = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);

            // Four planes (red, even green, odd green, blue), each sized from the characteristic
            // shading-map size and filled row by row, column index inner, from the result's map.
            float[][] mapData = new float[4][size.getHeight() * size.getWidth()];
            LensShadingMap lensShadingMap = result.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
            int index = 0;
            for (int i = 0; i < lensShadingMap.getRowCount(); i++) {
                for (int j = 0; j < lensShadingMap.getColumnCount(); j++) {
                    RggbChannelVector vector = lensShadingMap.getGainFactorVector(j, i);
                    mapData[0][index] = vector.getRed();
                    mapData[1][index] = vector.getGreenEven();
                    mapData[2][index] = vector.getGreenOdd();
                    mapData[3][index] = vector.getBlue();
                    index += 1;
                }
            }

            if (isDarkVision) {
                DarkVisionUtil.setRawInfo(mDataIndex, rawData.getWidth(), rawData.getHeight(),
                        whiteBalance, blackLevels, aecCompensation,
                        true, isWide, (float) sensorDynamicLevel, exposureTime, analogGain, isoGain, digitalGain, totalGain, lum,
                        laecTime, adrcGain, lsMode, size.getWidth() * size.getHeight(),
                        mapData, rawCaptureFormat, faceNum, sensorOrientation, faceInfo);

                LogUtil.d(TAG, "DarkVisionUtil.setInputImage ++");
                // The dark-vision frame count comes from the tuning config's EV list when local
                // tuning is on, and from the library's EV array otherwise, not from dataCount.
                boolean setSuccess = DarkVisionUtil.setInputImage(true, PluginConfigParser.isLocalTuning ?
                                PluginConfigParser.getInstance().getDarkVisionEVs(mModuleRequester.getCameraId()).length : DarkVisionUtil.EV_ARRAY.length,
                        mDataIndex, rawData.getBytes(), 0,
                        rawData.getWidth(), rawData.getHeight(), rawCaptureFormat);
                LogUtil.d(TAG, "DarkVisionUtil.setInputImage --");
                if (!setSuccess) {
                    LogUtil.w(TAG, "ProcessData: set darkVision inputImage failed!");
                }
            } else {
                LogUtil.d(TAG, "SuperNightUtil.addInputImage ++");
                // Unlike dark vision, super night is given dataCount from the EV array chosen for
                // this burst, plus the front flag and display orientation.
                SuperNightUtil.addInputImage(rawData.getBytes(), rawData.getWidth(), rawData.getHeight(),
                        mDataIndex, aecCompensation, true, isWide, (float) sensorDynamicLevel,
                        blackLevels, whiteBalance, exposureTime, analogGain, isoGain, digitalGain, totalGain, lum,
                        laecTime, adrcGain, lsMode, size.getWidth() * size.getHeight(),
                        mapData, isFront, rawCaptureFormat, dataCount, faceNum, sensorOrientation,
                        faceInfo, mModuleReference.getSettingProxy().getDisplayOrientation());
                LogUtil.d(TAG, "SuperNightUtil.addInputImage --");
            }
        }

        LogUtil.d(TAG, "end process data:" + mDataIndex);
        // Only the last frame of the burst runs fusion, and mDataIndex is not advanced here. It
        // goes back to 0 in the reprocess callbacks, when the session has changed, or when preparing
        // or submitting the reprocess fails, which is what lets isCaptureAccessible accept the next
        // shot.
        if (mDataIndex == dataCount - 1) {
            // Output buffer sized to the RAW frame's byte count; the library fills rect with four
            // values used below as the crop's left, top, right and bottom.
            ByteBuffer yuvImage = ByteBuffer.allocateDirect(rawData.getBytes().length);
            int[] rect = new int[4];
            if (isDarkVision) {
                LogUtil.d(TAG, "DarkVisionUtil.processDarkVision ++");
                boolean processSuccess = DarkVisionUtil.processDarkVision(true,
                        PluginConfigParser.isLocalTuning ? PluginConfigParser.getInstance().getDarkVisionEVs(mModuleRequester.getCameraId()).length : DarkVisionUtil.EV_ARRAY.length,
                        yuvImage, rawData.getWidth(), rawData.getHeight(), rawCaptureFormat, rect);
                LogUtil.d(TAG, "DarkVisionUtil.processDarkVision --");

                if (!processSuccess) {
                    LogUtil.w(TAG, "ProcessData: process darkVision failed!");
                }
                LogUtil.d(TAG, "DarkVisionUtil.release ++");
                // Dark vision is released after every fused burst, which is why it is initialized
                // again at frame 0 of the next one.
                DarkVisionUtil.release();
                LogUtil.d(TAG, "DarkVisionUtil.release --");
            } else {
                LogUtil.d(TAG, "SuperNightUtil.ProcessImage ++");
                SuperNightUtil.processImage(yuvImage, rawData.getWidth(), rawData.getHeight(),
                        true, snExpBiasArray,
                        0, isFront, rawCaptureFormat, faceNum, sensorOrientation, faceInfo,
                        rect, mModuleReference.getSettingProxy().getDisplayOrientation());
                LogUtil.d(TAG, "SuperNightUtil.ProcessImage --");
            }

            Rect cropRect = new Rect(rect[0], rect[1], rect[2], rect[3]);

            NightModeHelper.ReprocessData repData = null;
            try {
                repData = new NightModeHelper.ReprocessData();
                repData.result = result;
                // Takes a free image from the reprocess input. Any failure in this block closes
                // that image and resets mDataIndex, so the next shot is allowed.
                repData.image = mInputImgWriter.dequeueInputImage();
                Image image = repData.image;
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                buffer.clear();
                int width = image.getWidth();
                int height = image.getHeight();
                int rowStride = image.getPlanes()[0].getRowStride();
                int pixelStride = image.getPlanes()[0].getPixelStride();
                // Example: width 4000, pixel stride 2 and row stride 8064 give 8000 data bytes and
                // 64 zero bytes per row.
                int validRowPixel = (width * pixelStride);
                byte[] zeroBytes = new byte[rowStride - validRowPixel];
                LogUtil.i(TAG, "reprocessData: getWidth=" + width
                        + ", rowStride=" + rowStride
                        + ", pixelStride=" + pixelStride);

                // copy each row and pad it up to the row stride
                for (int i = 0; i < height; i++) {
                    // Source rows are packed validRowPixel bytes apart, while destination rows are
                    // rowStride apart, which the zero padding makes up.
                    buffer.put(yuvImage.array(), validRowPixel * i, validRowPixel);
                    buffer.put(zeroBytes);
                }
            } catch (Exception e) {
                LogUtil.w(TAG, "mInputImgWriter dequeueInputImage error: " + e);
                if (repData != null && repData.image != null) {
                    repData.image.close();
                }
                mDataIndex = 0;
                return;
            }

            LogUtil.d(TAG, "start reprocess");
            reprocess(repData, session, cropRect);
            LogUtil.d(TAG, "end reprocess");
        } else {
            // Example with six EVs: frames 0 to 4 each add 1 here, and the sixth message finds
            // mDataIndex at 5 and runs fusion instead.
            mDataIndex++;
        }
    }


    /**
     * Sends the fused image back through the camera. If there is no session, or the session
     * differs from the one the burst was shot on, it closes the image, resets mDataIndex and
     * returns. Otherwise it builds a reprocess request from the burst result, narrows the crop and
     * queues the image to the input. It then captures to the YUV stream, whose listener turns the
     * output into a stored JPEG.
     */
    private void reprocess(NightModeHelper.ReprocessData repData, CameraCaptureSession session, Rect cropRegion) {
        CameraCaptureSession mCurrentSession = mModuleReference.getCameraCaptureSession();
        if (mCurrentSession == null) {
            mDataIndex = 0;
            repData.image.close();
            return;
        }
        if (session != mCurrentSession) {
            // cancelled
            mDataIndex = 0;
            repData.image.close();
            LogUtil.w(TAG, "The size or front-and-rear camera id switching leads to" +
                    " different sessions");
            return;
        }
        final CameraDevice device = mCurrentSession.getDevice();

        try {
            // Orientation and mirroring are read now, so the listener uses this request's values
            // even if the settings change before the output arrives.
            final boolean currentIsFrontCam = isFrontCam();
            // True for back cameras and for front cameras with mirroring on. Combined with the
            // front flag below, only a mirrored front camera is flipped.
            final boolean currentIsMirror = !currentIsFrontCam || isMirror();
            final int currentCaptureOrientation = getCaptureOrientation();

            final CaptureRequest.Builder builder = device.createReprocessCaptureRequest(repData.result);

            ImageReader.OnImageAvailableListener imageListener = imageReader -> {
                Image image = imageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                int width = image.getWidth();
                int height = image.getHeight();
                long timestamp = image.getTimestamp();

                // Copies the output as NV21, already rotated by the capture orientation and
                // mirrored when asked, so the image can be closed right away.
                final byte[] data = YuvUtils.getByteFromNV21Image(image, currentCaptureOrientation,
                        currentIsFrontCam && currentIsMirror);
                image.close();

                // A rotation of 90 or 270 swaps the dimensions, so 4000×3000 becomes 3000×4000.
                int outWidth = (currentCaptureOrientation == 90 ||
                        currentCaptureOrientation == 270) ? height : width;
                int outHeight = (currentCaptureOrientation == 90 ||
                        currentCaptureOrientation == 270) ? width : height;

                if (mIsBeautyOn) {
                    BeautyShotUtil.ProcessPicture(data, outWidth, outHeight, 0, isFrontCam());
                }
                YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, outWidth, outHeight, null);
                if(getWaterMarkStatus()>0){
                    WaterMarkManager.addWaterMark(yuvImage);
                }
                ByteArrayOutputStream nv21Bos = new ByteArrayOutputStream();
                // Compresses the whole frame at quality 95.
                yuvImage.compressToJpeg(new Rect(0, 0, outWidth, outHeight), 95, nv21Bos);
                byte[] nv21Bytes = nv21Bos.toByteArray();

                JpegData mJpegData = new JpegData(nv21Bytes, timestamp, outWidth, outHeight);

                // Stored with the burst result's metadata; then the same UI message code used at
                // shutter time is posted with null and zeros.
                addPhotoAndExifToStorage(mJpegData, repData.result, -1);
                mOutputInterface.postMessageToUi(10303, null, 0, 0);
            };

            mYuvImageCapture.configCaptureRequestBuilder(builder);

            if (cropRegion != null) {
                Rect zoomRect = builder.get(CaptureRequest.SCALER_CROP_REGION);
                LogUtil.i(TAG, "reprocess: algo cropRegion=" + cropRegion);
                if (zoomRect != null) {
                    LogUtil.i(TAG, "reprocess: zoom cropRegion=" + zoomRect);
                    // Rect.intersect narrows the algorithm crop to the zoom crop in place, and
                    // when they do not overlap it returns false and leaves the crop unchanged.
                    // Example: (100,100,3900,2900) with zoom (500,375,3500,2625) gives
                    // (500,375,3500,2625).
                    cropRegion.intersect(zoomRect);
                }
                LogUtil.i(TAG, "reprocess: final cropRegion=" + cropRegion);
                builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }

            // Queues the fused image as the input that this reprocess request consumes; from here
            // the writer owns it.
            mInputImgWriter.queueInputImage(repData.image);
            CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                        TotalCaptureResult result) {
                    // Completion and failure both reset mDataIndex, which lets isCaptureAccessible
                    // accept the next shot.
                    mDataIndex = 0;
                    LogUtil.d(TAG, "onCaptureCompleted");
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                        CaptureFailure failure) {
                    LogUtil.e(TAG, "capture reprocess request fail, request = " +
                            request + ", failure = " + failure.getReason());
                    mDataIndex = 0;
                }
            };

            mYuvImageCapture.capture(builder.build(), callback, imageListener, null, mCaptureHandler);

        } catch (Exception e) {
            // Any exception while building or submitting the request resets mDataIndex and closes
            // the input image.
            LogUtil.w(TAG, "reprocess error: ", e);
            mDataIndex = 0;
            repData.image.close();
        }
    }

    /**
     * Builds one request per EV entry from the same builder, turning each EV into compensation
     * steps as ev × denominator / numerator, truncated toward zero. Example: step 1/6 with EV -2
     * gives -12, and step 1/3 with EV 0.5 gives 1. Each build() snapshots the builder, so every
     * request keeps its own value.
     */
    private List<CaptureRequest> applyRealParameters(CaptureRequest.Builder builder, int iso, long expTime, int dataCount,
            boolean isFront, float[] snExpBiasArray) {
        List<CaptureRequest> list = new ArrayList<>();
        for (int i = 0; i <= dataCount - 1; i++) {
            Rational aeCompensation = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            int value = (int) (snExpBiasArray[i] * aeCompensation.getDenominator() / aeCompensation.getNumerator());
            LogUtil.i(TAG, "applyRealParameters: step=" + aeCompensation + ", value" + value);

            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
            list.add(builder.build());
        }

        return list;
    }

    /**
     * Scales exposure by 2 to the power of the EV: 10 ms at EV +1 gives 20 ms, and at EV -2 gives
     * 2.5 ms; EV 0 returns it unchanged.
     */
    private long getRealExposureTime(float snExpBias, long expTime) {
        if (snExpBias == 0) {
            return expTime;
        } else {
            return snExpBias > 0 ? (long) (expTime * (Math.pow(2, snExpBias))) : (long) (expTime
                    / (Math.pow(2, Math.abs(snExpBias))));
        }
    }


    /**
     * Applies the same power-of-two scaling to ISO: 400 at EV +1 gives 800, and at EV -1 gives
     * 200.
     */
    private double getRealISO(float snExpBias, int iso) {
        if (snExpBias == 0) {
            return iso;
        } else {
            return snExpBias > 0 ? iso * (Math.pow(2, snExpBias)) : iso / (Math.pow(2,
                    Math.abs(snExpBias)));
        }
    }

    /**
     * Encodes NV21 into a JPEG with EXIF. When mirroring is on, the data is flipped in place and
     * the EXIF rotation gains 180 degrees, wrapped, so 90 becomes 270 and 270 becomes 90.
     */
    protected JpegData convertYuvToJpeg(byte[] nv21, int width, int height, long timeStamp,
            CaptureResult captureResult) {
        int rotation = getCaptureOrientation();
        if (isMirror()) {
            SubModeUtil.doNv21Mirror(nv21, width, height);
            rotation += 180;
            rotation %= 360;
        }
        byte[] jpegBytes = SubModeUtil.nv21ToJpeg(nv21, width, height);
        JpegData jpegData = new JpegData(jpegBytes, timeStamp, width, height);
        jpegData.addExifMessage(System.currentTimeMillis(), rotation, getLocation(), captureResult);
        return jpegData;
    }

    @Override
    public void onCreate() {
        LogUtil.i(TAG, "onCreate: ");

        // Three looper threads: one for preview frames, one for capture callbacks and image
        // listeners, and one for library processing.
        HandlerThread mPreviewThread = new HandlerThread("PreviewHandlerThread");
        HandlerThread mCaptureThread = new HandlerThread("CaptureHandlerThread");
        HandlerThread mProcessThread = new HandlerThread("ProcessHandlerThread");

        mPreviewThread.start();
        mCaptureThread.start();
        mProcessThread.start();

        mPreviewHandler = new PreviewHandler(mPreviewThread.getLooper());
        mCaptureHandler = new Handler(mCaptureThread.getLooper());
        mProcessHandler = new ProcessHandler(mProcessThread.getLooper());
    }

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
     * Runs on the processing thread, so a release queued after pending PROCESS_DATA messages runs
     * only after them.
     */
    class ProcessHandler extends Handler {
        private static final int PROCESS_DATA = 1;
        private static final int RELEASE_WRITER = 0;

        public ProcessHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PROCESS_DATA:
                    // arg1 carries the scene (1 for dark vision), arg2 the camera id and obj the
                    // session the burst was shot on.
                    boolean darkVision = msg.arg1 == 1;
                    int cameraId = msg.arg2;
                    ProcessData(darkVision, cameraId, (CameraCaptureSession) msg.obj);
                    break;
                case RELEASE_WRITER:
                    LogUtil.d(TAG, "capture release start");
                    BeautyShotUtil.unInit();
                    DarkVisionUtil.release();
                    if (mInputImgWriter != null) {
                        mInputImgWriter.close();
                        mInputImgWriter = null;
                    }
                    mYuvImageCapture.release();
                    LogUtil.d(TAG, "capture release end");
                    break;
            }
        }
    }

    /**
     * Handles writer setup and teardown on the preview thread, the same thread that delivers
     * preview frames, so creating, using and closing mPreviewImageWriter never overlap.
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
                    Surface s = (Surface) msg.obj;
                    if (mPreviewImageWriter != null) {
                        mPreviewImageWriter.close();
                    }
                    // Sized to the preview use case's image count in YUV_420_888, matching the
                    // frames the preview listener queues into it.
                    mPreviewImageWriter = ImageWriter.newInstance(s, mYuvPreview.getMaxImage(),
                            ImageFormat.YUV_420_888);
                    s.release();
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
            }
        }
    }

}
