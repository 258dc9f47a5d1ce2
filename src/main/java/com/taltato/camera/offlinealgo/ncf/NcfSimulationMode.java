/*
 * Replays dumped camera captures through the NCF capture engines, and a system property chooses
 * which node runs. Each preview frame checks that property; when it names a node and no run is
 * active, a job goes to a dedicated simulation thread that walks the node's dump directory one
 * group at a time. For each group it collects per-frame result files, raw frames, tuning YUVs and
 * an optional meta image, builds a capture request and engine parameters, then calls a
 * processSimulation<node> handler found by reflection. Custom listeners feed the dumped data into
 * the live images and results in order. The completion listener then calls finishSimulation, which
 * resets per-group state and wakes the simulation thread waiting on lockObject.
 */
package com.taltato.camera.offlinealgo.ncf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Size;
import android.util.SizeF;
import android.widget.Toast;

import com.taltato.camera.mode.NcfPhotoMode;
import com.taltato.camera.mode.NightModeHelper;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.captureEngine.CommonCaptureEngine;
import com.taltato.camera.pipeline.ncf.captureEngine.NcfCaptureEngineFactory;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * Replays dumped capture data through the NCF capture engines. A run starts when the system
 * property com.taltato.camera.ncf.simulation.node names a node. Each subdirectory of
 * cacheDir/dump/<node> is replayed as one group, and groups run one at a time.
 */
public class NcfSimulationMode extends NcfPhotoMode {
    private static final String TAG = "NcfSimulationMode";

    /**
     * Static and volatile, so it is shared by every instance and visible across threads. The
     * preview callback thread reads it and the simulation thread and completion listener write it.
     * While true, new preview frames do not post another run.
     */
    private static volatile boolean SIMULATION_RUNNING = false;

    /**
     * Reloaded from the system property on every preview frame, so after the property is cleared
     * it becomes empty even while a group is still finishing.
     */
    private String mNodeName = "";

    private CommonCaptureEngine mNcfEngine;
    /**
     * Set false at the start of each group and true when the post task completes or fails; here it
     * is only read in log lines.
     */
    private boolean mAlgoProcessingDone = false;

    /**
     * A single looper thread, so posted simulation jobs run one after another and never overlap.
     */
    private HandlerThread mSimulationHandlerThread =
            new HandlerThread("SimulationThread");
    private Handler mSimulationHandler;

    /**
     * Per-group inputs that processSimulation fills and the listeners consume by position: result
     * file i is paired with raw file i. finishSimulation empties them between groups.
     */
    private ArrayList<File> mMetaTxtList = new ArrayList<>();
    private File mPreviewBin = null;
    private String mMetaImagePath = "";
    private ArrayList<File> mRawFileList = new ArrayList<>();
    private ArrayList<File> mTuningFileList = new ArrayList<>();

    /**
     * Running positions into the per-group lists. Each advances once per delivered result or
     * image, and each is reset to 0 by finishSimulation.
     */
    private int mRawIndex = 0;
    private int mTuningIndex = 0;
    private int mResultIndex = 0;

    /**
     * Copied from the loop position by each node handler before processCapture, because the
     * completion listener has no other way to pass the group position to finishSimulation.
     */
    private int mGroupIndex = 0;
    private int mGroupLength = 0;


    private String[] mPhysicalIds;
    private boolean mUltraHdrOn;

    /**
     * Monitor for the handoff between the simulation thread, which waits on it after starting a
     * group, and the completion listener, which notifies it. Any call to finishSimulation must
     * hold this monitor, because notify throws IllegalMonitorStateException otherwise.
     */
    private Object lockObject = new Object();


    public NcfSimulationMode(int id, IModuleReference reference, IModuleRequester requester) {
        super(id, reference, requester);

        // The thread must be started before getLooper, which returns null for a thread that has
        // not started, so the Handler can bind to its looper.
        mSimulationHandlerThread.start();
        mSimulationHandler = new Handler(mSimulationHandlerThread.getLooper());
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize, Size originalPreviewSize, CaptureRequest.Builder builder) {
        List<OutputConfiguration> streams = super.configOutputStream(
                texture, previewSize, originalPreviewSize, builder);

        mPhysicalIds = SettingCharacteristics.getPhysicIds(
                mModuleReference.getSettingProxy().getCameraCharacteristics(),
                mModuleReference.getSettingProxy().getCameraId());

        // Reconfiguring the output streams clears both the trigger property and the running flag.
        // A node name set before configuration is dropped, and a flag left over from an earlier
        // session cannot block the next trigger.
        SystemProperties.set("com.taltato.camera.ncf.simulation.node", "");
        SIMULATION_RUNNING = false;

        return streams;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size originalPreviewSize, CaptureRequest.Builder builder) {
        return super.configInputStream(previewSize, originalPreviewSize, builder);
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder previewBuilder, List<OutputConfiguration> outputConfigs, SurfaceTexture previewSurface) {
        super.configPreview(session, previewBuilder, outputConfigs, previewSurface);

        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                // The normal preview callback runs first, so regular preview handling goes on
                // while the simulation watches each frame.
                mPreviewCallback.onCaptureCompleted(session, request, result);

                mNodeName = SystemProperties.get("com.taltato.camera.ncf.simulation.node", "");
                if(!TextUtils.isEmpty(mNodeName) && !SIMULATION_RUNNING){
                    // On MTK the run waits for frames until the inherited mHistPreviewResult is
                    // non-null; the property stays set, so a later frame retries.
                    if(ProductConfig.isMTK && mHistPreviewResult == null){
                        return;
                    }
                    // Set before posting, so the frames that arrive while the job is queued see
                    // true and do not post a second run.
                    SIMULATION_RUNNING = true;
                    Toast.makeText(mModuleReference.getAppContext(), mNodeName + " processing....", Toast.LENGTH_SHORT).show();
                    mSimulationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Counters and lists are reset before the run, so leftovers from
                                // an aborted earlier run cannot shift the pairing of files to
                                // frames.
                                mRawIndex = 0;
                                mTuningIndex = 0;
                                mResultIndex = 0;

                                mMetaTxtList.clear();
                                mRawFileList.clear();
                                mTuningFileList.clear();
                                mPreviewBin = null;
                                // processSimulation calls wait and notify on lockObject, so it
                                // must run while holding that monitor.
                                synchronized (lockObject) {
                                    processSimulation(mNodeName);
                                }
                            } catch (JSONException | IOException | ClassNotFoundException |
                                     InterruptedException e) {
                                // Checked failures are wrapped unchecked and propagate out of the
                                // simulation thread's looper.
                                throw new RuntimeException(e);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Walks cacheDir/dump/<nodeName> and treats each subdirectory as one capture group. Every
     * entry, including a plain file or a skipped group, ends in finishSimulation with its
     * position, so the entry at the last position ends the run. A group that starts a capture
     * blocks in wait until the completion listener notifies, so only one group is in flight at a
     * time. The caller must hold lockObject.
     */
    public void processSimulation(String nodeName) throws JSONException, IOException, ClassNotFoundException, InterruptedException {
        String hdrDumpFilePath
                = mModuleReference.getAppContext().getCacheDir()
                + File.separator + "dump"
                + File.separator + nodeName;
        File hdrDumpFile = new File(hdrDumpFilePath);
        File[] dumpFiles = hdrDumpFile.listFiles();
        // listFiles returns null when the path is not a readable directory. Passing 0 and 1 makes
        // index equal length minus one, so finishSimulation ends the run at once and clears the
        // property.
        if (dumpFiles == null) {
            finishSimulation(0, 1);
            return;
        }
        LogUtil.i(TAG, "processRawAlgoProcess: hdrDumpFile = " + hdrDumpFile.getAbsolutePath()
                + "   " + hdrDumpFile.exists()
                + hdrDumpFile.canRead() + hdrDumpFile.canWrite()
                + Arrays.toString(hdrDumpFile.list())
                + "  dumpFiles size = " + dumpFiles.length);
        for (int i = 0; i < dumpFiles.length; i++) {
            if(dumpFiles[i].isDirectory()){
                mAlgoProcessingDone = false;
                mMetaImagePath = "";
                LogUtil.i(TAG, "processSimulation: dumpFiles PATH = "
                        + dumpFiles[i].getAbsolutePath() + "  " + mAlgoProcessingDone);
                // The filter keeps names that contain these extensions anywhere, and the loop
                // below sorts them by suffix. listFiles promises no order, so the raw-to-result
                // pairing follows whatever order the file system returns.
                File[] files = dumpFiles[i].listFiles(
                        new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return pathname.getName().contains(".raw")
                                        || pathname.getName().contains(".bin")
                                        || pathname.getName().contains(".txt")
                                        || pathname.getName().contains(".yuv");
                            }
                        });
                for (int j = 0; j < files.length; j++) {
                    // Per-frame and preview results are binary parcels on MTK and end in "txt"
                    // elsewhere. Names with capture_result are per-frame results; a name with
                    // preview_result becomes the single preview file, and the last such match
                    // wins.
                    if (files[j].getName().endsWith(ProductConfig.isMTK ? ".bin" : "txt")) {
                        if (files[j].getName().contains("capture_result")) {
                            mMetaTxtList.add(files[j]);
                        } else if(files[j].getName().contains("preview_result")){
                            mPreviewBin = files[j];
                        }
                    }
                    if (files[j].getName().endsWith(".raw")) {
                        mRawFileList.add(files[j]);
                    }
                    // metaImage.yuv is optional; when none is found the path stays empty and the
                    // result-image path is not set on the engine builder.
                    if (files[j].getName().endsWith("metaImage.yuv")) {
                        mMetaImagePath = files[j].getAbsolutePath();
                    }
                    // source.yuv files feed the tuning listener. A single file is reused for every
                    // tuning frame.
                    if (files[j].getName().endsWith("source.yuv")) {
                        mTuningFileList.add(files[j]);
                    }
                }

                LogUtil.i(TAG, "takeRawImage: " + mMetaTxtList.size() + "  " + mRawFileList.size());
                // A group runs only when there is exactly one result file per raw frame. For
                // example, 5 results and 4 raws skips the group through finishSimulation.
                if (mMetaTxtList.size() == mRawFileList.size()) {
                    // The live preview result object is handed to NcfSimulationUtil together with
                    // the dumped preview file: the parcel reader on MTK, the JSON reader
                    // otherwise. The same object is then used for the camera choice and the
                    // capture.
                    TotalCaptureResult previewResult = mPreviewResult;
                    if(ProductConfig.isMTK){
                        NcfSimulationUtil.readResultFromParcelToResult(mPreviewBin, previewResult, mMainRawImageCapture);
                    }else {
                        NcfSimulationUtil.readResultFromJsonToResult(mPreviewBin, previewResult, mMainRawImageCapture);
                    }
                    int mLogicalCameraId = mModuleReference.getSettingProxy().getCameraId();
                    int physicalCameraId = SettingCharacteristics.getRecommendMasterCameraId(previewResult);
                    LogUtil.i(TAG, "processSimulation: tzh switch " + physicalCameraId + "   currentCameraId = " + mLogicalCameraId);
                    // When the dumped preview names a different master camera than the current
                    // logical id, the camera preference is changed, and the simulation thread
                    // blocks for 2000 ms before capturing.
                    if(physicalCameraId != mLogicalCameraId){
                        mModuleReference.getSettingProxy()
                                .setPreferenceValueToKey(
                                        "pref_camera_id_key",
                                        String.valueOf(physicalCameraId));
                        Thread.sleep(2000);
                    }
                    // A false return means no engine was started, so no completion will notify.
                    // The group is finished here and the loop moves on instead of waiting.
                    if (!takeRawImage(nodeName, previewResult, i, dumpFiles.length)) {
                        finishSimulation(i, dumpFiles.length);
                        continue;
                    }
                    LogUtil.i(TAG, "processSimulation: mAlgoProcessingDone = i " + i + "   " + dumpFiles.length);
                    // Releases lockObject while waiting, so a completion on another thread can
                    // enter its synchronized block. Because the monitor is held from capture start
                    // until this point, a completion that arrives early blocks at that block
                    // instead of sending a notify nobody hears.
                    lockObject.wait();
                    LogUtil.i(TAG, "processSimulation: mAlgoProcessingDone = " + mAlgoProcessingDone);
                } else {
                    finishSimulation(i, dumpFiles.length);
                }
            } else {
                finishSimulation(i, dumpFiles.length);
            }
        }
    }

    /**
     * Builds the capture request and the shared engine parameters from the dumped preview result,
     * then calls the node-specific handler. Returns false when no request builder can be made, no
     * handler matches the node name, or the handler throws; returns true once the handler has
     * returned.
     */
    private boolean takeRawImage(String nodeName, TotalCaptureResult previewResult,
                                 int index, int simulationLength) throws IOException, JSONException, ClassNotFoundException {
        final CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        if (builder == null) {
            return false;
        }
        SettingCharacteristics.resetCaptureKeys(builder);
        // Matching is case-insensitive on the node name; for example NcfSTRawHdrNode turns hdrOn
        // true and mmfOn false.
        boolean hdrOn = nodeName.toUpperCase().contains("HDR");
        boolean mmfOn = nodeName.toUpperCase().contains("MMF");
        LogUtil.i(TAG, "takeRawImage: hdrActive = " + hdrOn + "   mmfActive = " + mmfOn);
        applyCaptureKeys(builder, previewResult, hdrOn, mmfOn);

        // Unboxed into a float, so the preview result must carry CONTROL_ZOOM_RATIO or this throws
        // NullPointerException.
        float zoomRatio = previewResult.get(CaptureResult.CONTROL_ZOOM_RATIO);

        DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();

        CaptureHolder captureHolder = initCaptureHolder();
        captureHolder.setPreviewResult(previewResult);
        captureHolder.getDescBuilder().append(nodeName + "_" + "Simulation");

        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);

        extraBuilder.setCameraId(captureHolder.getPhysicalId())
                .setMirror(isFrontCam() && isMirror())
                .setZoomRatio(zoomRatio)
                .setCaptureOri(getCaptureOrientation())
                .setDisplayOri(getDisplayOrientation())
                .setCameraType(captureHolder.getPhysicalId())
                .setLocation(mModuleReference.getSettingProxy().getCurLocation())
                .setCaptureHolder(captureHolder);

        SettingCharacteristics.trySet(builder,
                SettingCharacteristics.MTK_MASTER_ID_REQUEST,
                captureHolder.getPhysicalId());

        CameraCharacteristics masterCaptureCharacteristics = mModuleReference.getSettingProxy().getCameraCharacteristics(
                captureHolder.getPhysicalId());
        Rect mSensorRect = masterCaptureCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF mSensorPhysicSize = masterCaptureCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

        extraBuilder.setSensorRect(mSensorRect);
        extraBuilder.setSensorPhysicSize(mSensorPhysicSize);

        // Ultra HDR is on only when the preference is "on" and the remote switch equals 1.
        mUltraHdrOn = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_ultra_hdr"))  && NTCameraConfigCenter.ULTRA_HDR_SWITCH == 1;
        // With P3 display support, the request gets custom tuning hint 2 and the capture is marked
        // as P3 colour space.
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1){
            SettingCharacteristics.trySet(builder,
                    SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING,
                    2);

            captureHolder.setColorSpaceP3(true);
        }


        // The engine's physical camera id comes from the dumped preview result, while the logical
        // id comes from the current settings proxy.
        int physicalCameraId = SettingCharacteristics.getRecommendMasterCameraId(previewResult);
        LogUtil.i(TAG, "takeRawImage: physicalCameraId = " + physicalCameraId
                + "  mModuleReference.getSettingProxy().getCameraId() = "
                + mModuleReference.getSettingProxy().getCameraId());
        boolean needUpscale = needUpscale(captureHolder.getYuvImageCapture().getPictureSize());
        NcfCaptureCommonParameter.Builder ncfBuilder =
                new NcfCaptureCommonParameter.Builder()
                        .setPreviewCaptureResult(previewResult)
                        .setPhysicalCameraId(physicalCameraId)
                        .setBeautyLevel(0)
                        .setCommonDebugDesc(getCommonDebugDesc())
                        .setHighPicSzOn(false)
                        .setHighDefinitionOn(false)
                        .setCameraCharacteristics(mModuleReference.getSettingProxy().getCameraCharacteristics(
                                physicalCameraId))
                        .setIsFrontCam(isFrontCam())
                        .setFilterId(getFilterWithColorMode())
                        .setModeImpl(this)
                        .setDebugMode(mDebugMode)
                        .setLogicalCameraId(mModuleReference.getSettingProxy().getCameraId())
                        .setSessionType(getSessionType())
                        .setNeedUpScale(needUpscale)
                        .setUltraHdrOn(mUltraHdrOn)
                        .setWaterMarkStatus(getWaterMarkStatus() > 0)
                        .setIModuleRequester(mModuleRequester)
                        .setDataExtraBuilder(extraBuilder)
                        .setAlgoHandler(mModuleReference.getHandler())
                        .setCaptureBuilder(builder)
                        .setRawImageCapture(extraBuilder.build().getCaptureHolder().getRawImageCapture())
                        .setSessionId(captureHolder.getSessionId());
        // Output size is the YUV upscale size when upscaling is needed, otherwise the raw
        // capture's picture size.
        if (needUpscale) {
            ncfBuilder.setOutputSize(captureHolder.getYuvImageCapture().getUpScaleSize());
        } else {
            ncfBuilder.setOutputSize(captureHolder.getRawImageCapture().getPictureSize());
        }

        if(!TextUtils.isEmpty(mMetaImagePath)){
            ncfBuilder.setSimulationResultImagePath(mMetaImagePath);
        }

        // Dispatch to the processSimulation<nodeName> handler for this node
        try {
            // The handler name is "processSimulation" plus the node name, so node NcfNightNode
            // resolves to processSimulationNcfNightNode. getDeclaredMethod searches only the
            // runtime class itself, and an exception thrown inside the handler arrives wrapped as
            // InvocationTargetException.
            Method method = getClass().getDeclaredMethod(
                    "processSimulation" + nodeName,
                    NcfCaptureCommonParameter.Builder.class, CaptureHolder.class,
                    int.class, int.class, TotalCaptureResult.class);
            method.setAccessible(true);
            method.invoke(this, ncfBuilder, captureHolder, index, simulationLength, previewResult);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            LogUtil.e(TAG, "onCaptureCompleted: e = ", e);
            return false;
        }

        LogUtil.i(TAG, "takeRawImage: processCapture");

        return true;
    }

    /**
     * MTK raw HDR: the preview-frame listener goes in the factory's third slot, and all four
     * custom listeners, tuning included, replace the engine's defaults before capture starts.
     */
    private void processSimulationNcfSTRawHdrNode(
            NcfCaptureCommonParameter.Builder ncfBuilder, CaptureHolder captureHolder,
            int groupIndex, int simulationLength, TotalCaptureResult previewResult) {
        // Group position must be stored before processCapture, since completion can call
        // finishSimulation with these fields.
        mGroupIndex = groupIndex;
        mGroupLength = simulationLength;
        mNcfEngine = NcfCaptureEngineFactory.getInstance().getMtkRawHdrCaptureEngine(
                ncfBuilder.build(), null,
                getOneShotPreviewFrameListener(captureHolder));
        LogUtil.i(TAG, "processSimulationNcfSTRawHdrNode: start");
        mNcfEngine.setCustomRawImageListener(mCustomRawImageListener);
        mNcfEngine.setCustomRawCaptureCallback(mCustomRawCaptureCallback);
        mNcfEngine.setTunningImageListener(mTunningImageListener);
        mNcfEngine.setCustomCompleteListener(mCustomCompleteListener);
        mNcfEngine.processCapture();
    }

    /**
     * Qcom raw HDR puts the preview-frame listener in the factory's second slot and installs no
     * tuning listener.
     */
    private void processSimulationNcfRawHdrNode(
            NcfCaptureCommonParameter.Builder ncfBuilder, CaptureHolder captureHolder,
            int groupIndex, int simulationLength, TotalCaptureResult previewResult) {
        mGroupIndex = groupIndex;
        mGroupLength = simulationLength;
        mNcfEngine = NcfCaptureEngineFactory.getInstance().getQcomRawHdrCaptureEngine(
                ncfBuilder.build(), getOneShotPreviewFrameListener(captureHolder),
                null);
        LogUtil.i(TAG, "processSimulationNcfSTRawHdrNode: start");
        mNcfEngine.setCustomRawImageListener(mCustomRawImageListener);
        mNcfEngine.setCustomRawCaptureCallback(mCustomRawCaptureCallback);
        mNcfEngine.setCustomCompleteListener(mCustomCompleteListener);
        mNcfEngine.processCapture();
    }

    /**
     * The Qcom MMF node is replayed through the same path as the MTK MMF node.
     */
    private void processSimulationNcfQcomMMFNode(
            NcfCaptureCommonParameter.Builder ncfBuilder, CaptureHolder captureHolder,
            int groupIndex, int simulationLength, TotalCaptureResult previewResult) {
        processSimulationNcfMtkMMFNode(ncfBuilder, captureHolder,
                groupIndex, simulationLength, previewResult);
    }

    private void processSimulationNcfMtkMMFNode(
            NcfCaptureCommonParameter.Builder ncfBuilder, CaptureHolder captureHolder,
            int groupIndex, int simulationLength, TotalCaptureResult previewResult) {
        // Cut mode 1 enables cutting and 0 disables it; any other value leaves the builder's
        // default.
        int mmfCutMode = CaptureFilter.getInstance().getAlgorithmCutMode();
        if (mmfCutMode == 0 || mmfCutMode == 1) {
            ncfBuilder.setEnableCut(mmfCutMode == 1);
        }
        mGroupIndex = groupIndex;
        mGroupLength = simulationLength;
        mNcfEngine = NcfCaptureEngineFactory.getInstance().getMMFCaptureEngine(
                ncfBuilder.build(), null,
                getOneShotPreviewFrameListener(captureHolder),
                null, null, null);
        mNcfEngine.setCustomRawImageListener(mCustomRawImageListener);
        mNcfEngine.setCustomRawCaptureCallback(mCustomRawCaptureCallback);
        mNcfEngine.setTunningImageListener(mTunningImageListener);
        mNcfEngine.setCustomCompleteListener(mCustomCompleteListener);
        mNcfEngine.processCapture();
    }

    /**
     * Super resolution sets shutter type 0 and the master sensor's active array on the engine
     * parameters before capture.
     */
    private void processSimulationNcfYuvSRNode(
            NcfCaptureCommonParameter.Builder ncfBuilder, CaptureHolder captureHolder,
            int groupIndex, int simulationLength, TotalCaptureResult previewResult) {
        mGroupIndex = groupIndex;
        mGroupLength = simulationLength;
        Rect mSensorRect = mModuleReference.getSettingProxy()
                .getCameraCharacteristics(captureHolder.getPhysicalId())
                .get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        ncfBuilder.setShutterType(0);
        ncfBuilder.setSensorRect(mSensorRect);
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        mNcfEngine = NcfCaptureEngineFactory.getInstance().getSRCaptureEngine(
                ncfBuilder.build(), null,
                getOneShotPreviewFrameListener(captureHolder),
                null, null, null);
        mNcfEngine.setCustomRawImageListener(mCustomRawImageListener);
        mNcfEngine.setCustomRawCaptureCallback(mCustomRawCaptureCallback);
        mNcfEngine.setTunningImageListener(mTunningImageListener);
        mNcfEngine.setCustomCompleteListener(mCustomCompleteListener);
        mNcfEngine.processCapture();
    }

    private void processSimulationNcfNightNode(
            NcfCaptureCommonParameter.Builder ncfBuilder, CaptureHolder captureHolder,
            int groupIndex, int simulationLength, TotalCaptureResult previewResult) {
        mGroupIndex = groupIndex;
        mGroupLength = simulationLength;
        // The night scene is detected from the dumped preview result and the master camera it
        // recommends, and that scene also selects the EV array for the night engine.
        int nightDetectScene = mSuperNightHelper.checkNightSceneMode(
                SettingCharacteristics.getRecommendMasterCameraId(previewResult), previewResult, false,
                mHdrDetectionHelper.getExpPercent());
        LogUtil.i(TAG, "processSimulationNcfNightNode: mNightCheckDetectScene = " + nightDetectScene);
        ncfBuilder.setNightDetectScene(nightDetectScene);
        ncfBuilder.setNightEvArray(NightModeHelper.getEvArray(nightDetectScene, isFrontCam()));
        mNcfEngine = NcfCaptureEngineFactory.getInstance().getSuperNightCaptureEngine(
                ncfBuilder.build(), null,
                getOneShotPreviewFrameListener(captureHolder),
                null, null, null,
                null, null);
        mNcfEngine.setCustomRawImageListener(mCustomRawImageListener);
        mNcfEngine.setCustomRawCaptureCallback(mCustomRawCaptureCallback);
        mNcfEngine.setTunningImageListener(mTunningImageListener);
        mNcfEngine.setCustomCompleteListener(mCustomCompleteListener);
        mNcfEngine.processCapture();
    }

    /**
     * Overwrites each capture result the engine receives with the next dumped result file, in
     * delivery order. Results are only rewritten and counted while the engine has a post task. The
     * engine must deliver no more results than there are result files, or the list lookup throws.
     */
    private CameraCaptureSession.CaptureCallback mCustomRawCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            if(mNcfEngine.ncfAlgoPostTask != null){
                if(ProductConfig.isMTK){
                    NcfSimulationUtil.readResultFromParcelToResult(mMetaTxtList.get(mResultIndex), result, mMainRawImageCapture);
                }else {
                    NcfSimulationUtil.readResultFromJsonToResult(mMetaTxtList.get(mResultIndex), result, mMainRawImageCapture);
                }

                // Only the first result sets the capture orientation, taken from its
                // JPEG_ORIENTATION after the dumped values are loaded.
                if(mResultIndex == 0){
                    int jpegOrientation = result.get(CaptureResult.JPEG_ORIENTATION);
                    mNcfEngine.mCaptureParameter.getExtraBuilder().setCaptureOri(jpegOrientation);
                }

                mNcfEngine.ncfAlgoPostTask.addTotalCaptureResult(result);
                mResultIndex++;
            }
        }
    };

    /**
     * Fills each raw image the engine acquires with the next dumped raw file, in arrival order,
     * and hands it to the post task.
     */
    private ImageCapture.OnImageAvailableListener mCustomRawImageListener = new ImageCapture.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReaderReference imageReaderRef, int mimeType) {
            ImageReaderReference.ImageReference imageReference = imageReaderRef.acquireNextImage();
            if (imageReference != null) {
                File file = mRawFileList.get(mRawIndex);
                NcfSimulationUtil.readRawFileToRawImage(file.getAbsolutePath(),
                        imageReference.get());
                ImageBuffer imageBuffer = new ImageBuffer(imageReference);
                mNcfEngine.ncfAlgoPostTask.addImage(imageBuffer);
                LogUtil.d(TAG, "takeRawImage onImageAvailable: raw File " + file.getAbsolutePath());
            }else {
                LogUtil.d(TAG, "warning return image is null");
            }
            // The index advances even when no image could be acquired, so that frame's file is
            // skipped and later frames stay aligned with their positions.
            mRawIndex ++;
        }
    };

    /**
     * Fills each acquired tuning image from the dumped source.yuv files. With exactly one file,
     * every frame reuses it; with several, the running index picks one per frame. The list must
     * not be empty, because element 0 is read first.
     */
    private ImageCapture.OnImageAvailableListener mTunningImageListener = new ImageCapture.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReaderReference imageReaderRef, int mimeType) {
            ImageReaderReference.ImageReference imageReference = imageReaderRef.acquireNextImage();
            if (imageReference != null) {
                File file = mTuningFileList.get(0);
                if(mTuningFileList.size() > 1){
                    file = mTuningFileList.get(mTuningIndex);
                }
                LogUtil.d(TAG, "takeRawImage tuning image:" + imageReference
                        + "   " + file.getAbsolutePath());
                // Copies the file into the image's three planes using its size and the first two
                // row strides.
                NcfSimulationUtil.readYUVBuffer(file.getAbsolutePath(),
                        imageReference.get().getWidth(),
                        imageReference.get().getHeight(),
                        imageReference.getPlanes()[0].getRowStride(),
                        imageReference.getPlanes()[1].getRowStride(),
                        imageReference.getPlanes()[0].getBuffer(),
                        imageReference.getPlanes()[1].getBuffer(),
                        imageReference.getPlanes()[2].getBuffer(),
                        4);
                ImageBuffer imageBuffer = new ImageBuffer(imageReference);
                mNcfEngine.ncfAlgoPostTask.addTuningImage(imageBuffer);
            }else {
                LogUtil.d(TAG, "warning return tunning image is null");
            }
            mTuningIndex ++;
        }
    };

    /**
     * Runs when the engine's post task succeeds or fails. Both paths first forward to the engine's
     * own completion listener, so normal result handling happens, then mark the group done and
     * release the waiting simulation thread.
     */
    private NcfAlgoPostTask.OnPostTaskProcessListener mCustomCompleteListener = new NcfAlgoPostTask.OnPostTaskProcessListener() {
        @Override
        public void onPostProcessTaskCompleted(JpegData jpegData) {
            mNcfEngine.completedListener.onPostProcessTaskCompleted(jpegData);

            mAlgoProcessingDone = true;

            // notify needs the monitor; this block also waits until the simulation thread has
            // entered wait and released it.
            synchronized (lockObject) {
                finishSimulation(mGroupIndex, mGroupLength);
            }
        }

        @Override
        public void onPostProcessFailed(String msg) {
            mNcfEngine.completedListener.onPostProcessFailed(msg);

            mAlgoProcessingDone = true;

            synchronized (lockObject) {
                finishSimulation(mGroupIndex, mGroupLength);

            }
        }
    };

    /**
     * Ends one group: resets counters and lists for the next group and wakes the simulation thread
     * if it is waiting. When the position is the last one, for example index 2 of 3 entries, it
     * clears the running flag and the trigger property and shows a finish toast on the UI thread.
     * The caller must hold lockObject.
     */
    private void finishSimulation(int index, int simulationLength) {
        mRawIndex = 0;
        mTuningIndex = 0;
        mResultIndex = 0;
        mMetaTxtList.clear();
        mRawFileList.clear();
        mTuningFileList.clear();
        mPreviewBin = null;
        // When nothing is waiting, as for skipped entries, this notify does nothing.
        lockObject.notify();
        LogUtil.i(TAG, "finishSimulation: index = " + index + "  simulationLength = " + simulationLength + "   mAlgoProcessingDone = " + mAlgoProcessingDone);
        if(index == simulationLength - 1){
            SIMULATION_RUNNING = false;
            // The next preview frame reads the cleared property into mNodeName, so the toast keeps
            // the name of the node that ran.
            final String nodeName = mNodeName;
            SystemProperties.set("com.taltato.camera.ncf.simulation.node", "");
            mModuleReference.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mModuleReference.getAppContext(), nodeName + " finish!!!", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages that are already due run, then stops the simulation thread's
        // looper.
        mSimulationHandlerThread.quitSafely();
    }
}
