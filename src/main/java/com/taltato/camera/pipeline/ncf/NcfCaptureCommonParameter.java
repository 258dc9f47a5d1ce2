/*
 * Collects the settings and shared pipeline objects for one capture into a holder that is built
 * through the nested Builder and read only through getters. Callers chain Builder setters, each of
 * which stores one value and returns the same Builder, then call build(). build() runs the
 * constructor, which copies every Builder field into the matching outer field. Any value never set
 * keeps the Builder's default, so a consumer sees zero, false, null or one of the listed non-zero
 * defaults rather than an error.
 */
package com.taltato.camera.pipeline.ncf;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.util.Size;

import com.taltato.algolib.supernight.SuperNightUtil;
import com.taltato.camera.mode.AbstractModeImpl;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.common.setting.SettingCharacteristics;

public class NcfCaptureCommonParameter {

    /**
     * Both camera ids default to 0 when their Builder setters are not called, so 0 cannot be told
     * apart from an unset id.
     */
    private final int physicalCameraId;
    private final int logicalCameraId;
    /**
     * Filled by Builder.setIModuleCallback, so the setter name differs from both this field and
     * its getter getmOutputInterface.
     */
    private final IModuleCallback mOutputInterface;
    private final IModuleRequester mModuleRequester;
    private final IModuleReference mModuleReference;
    private final boolean needUpScale;
    private final boolean isFrontCam;
    private final boolean isDebugMode;
    private final boolean isUltraHdrOn;
    private final AbstractModeImpl modeImpl;
    private final int pixelMode;
    /**
     * Filled by Builder.setCameraCharacteristics and read back through getCameraCharacteristics;
     * null unless that setter is called.
     */
    private final CameraCharacteristics ccs;
    private final boolean mIsHighDefinitionOn;
    private final int mFilterId;
    private final boolean waterMarkStatus;
    /**
     * Copied from the Builder's commonDebugDesc. Several outer fields carry an m prefix that the
     * matching Builder field lacks, so the constructor pairs them by hand rather than by a shared
     * spelling.
     */
    private final String mCommonDebugDesc;
    /**
     * Set through Builder.setPreviewCaptureResult; null unless that setter is called.
     */
    private final TotalCaptureResult mPreviewResult;
    /**
     * Takes the Builder's default of 36874 when no session type is given.
     */
    private final int mSessionType;

    /**
     * Copied from the Builder's beautyLevel, which defaults to 0.
     */
    private final int mBeautyLevel;
    private final boolean mHighPicSzOn;
    private final Handler algoHandler;
    /**
     * Filled by Builder.setDataExtraBuilder and read through getExtraBuilder.
     */
    private final DataCollector.ExtraBuilder extraBuilder;
    private final RawImageCapture mRawImageCapture;
    private final CaptureRequest.Builder mCaptureBuilder;
    /**
     * Stored as an int; without setNightDetectScene it holds the ordinal of
     * SettingCharacteristics.NightSceneMode.NONE.
     */
    private final int mNightDetectScene;
    /**
     * Holds the array reference handed to the Builder, with no copy made anywhere in this class.
     */
    private final float[] mNightEvArray;

    private final int shutterType;
    private final int mPortraitLevel;
    private final int mShineThreshold;
    private final int mShineLevel;

    /**
     * Defaults to 1.0f, not 0, when setZoomRatio is not called.
     */
    private final float mZoomRatio;

    private final int evValue;

    private final int bokehLevel;

    private final boolean mBokehHdr;

    // Image crop region
    private final Rect sensorRect;

    // Image output size
    private final Size outputSize;

    // Enable image cut
    private final boolean enableCut;

    /**
     * Starts as an empty string rather than null, unless setSessionId is passed null.
     */
    private String sessionId;

    private final int mirror;

    private float faceHeight;

    /**
     * Assigned only through Builder.setSimulationResultImagePath and null otherwise.
     */
    private String simulationResultImagePath;

    public int getPhysicalCameraId() {
        return physicalCameraId;
    }

    public int getLogicalCameraId() {
        return logicalCameraId;
    }

    public IModuleCallback getmOutputInterface() {
        return mOutputInterface;
    }

    public IModuleRequester getmModuleRequester() {
        return mModuleRequester;
    }

    public IModuleReference getmModuleReference() {
        return mModuleReference;
    }

    public boolean isNeedUpScale() {
        return needUpScale;
    }

    public boolean isFrontCam() {
        return isFrontCam;
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public boolean isUltraHdrOn() {
        return isUltraHdrOn;
    }

    public int getPixelMode() {
        return pixelMode;
    }

    /**
     * Boolean getter named with get rather than is; it returns mIsHighDefinitionOn.
     */
    public boolean getHighDefinitionOn() {
        return mIsHighDefinitionOn;
    }

    public int getFilterId() {
        return mFilterId;
    }

    public boolean getWaterMarkStatus() {
        return waterMarkStatus;
    }

    public CameraCharacteristics getCameraCharacteristics() {
        return ccs;
    }

    public String getCommonDebugDesc() {
        return mCommonDebugDesc;
    }

    public TotalCaptureResult getPreviewResult() {
        return mPreviewResult;
    }

    public int getSessionType() {
        return mSessionType;
    }

    public AbstractModeImpl getModeImpl() {
        return modeImpl;
    }

    public int getBeautyLevel() {
        return mBeautyLevel;
    }

    public boolean getHighPicSzOn() {
        return mHighPicSzOn;
    }

    public RawImageCapture getRawImageCapture() {
        return mRawImageCapture;
    }

    public DataCollector.ExtraBuilder getExtraBuilder() {
        return extraBuilder;
    }

    public Handler getAlgoHandler() {
        return algoHandler;
    }

    public CaptureRequest.Builder getCaptureBuilder() {
        return mCaptureBuilder;
    }

    /**
     * Returns the stored array itself. Without setNightEvArray every instance shares the
     * SuperNightUtil.EV_ARRAY object, so writing to an element through this result is seen by all
     * of them.
     */
    public float[] getNightEvArray() {
        return mNightEvArray;
    }

    public int getNightDetectScene() {
        return mNightDetectScene;
    }

    public int getShutterType() {
        return shutterType;
    }

    public int getPortraitLevel() {
        return mPortraitLevel;
    }

    public int getShineThreshold() {
        return mShineThreshold;
    }

    public int getShineLevel() {
        return mShineLevel;
    }

    public float getZoomRatio() {
        return mZoomRatio;
    }

    public int getEvValue() {
        return evValue;
    }

    public int getBokehLevel() {
        return bokehLevel;
    }

    public boolean getBokehHdr() {
        return mBokehHdr;
    }

    /**
     * Returns the same Rect object the Builder received, so changes the caller makes to that Rect
     * after setSensorRect show up here.
     */
    public Rect getSensorRect() {
        return sensorRect;
    }

    public Size getOutputSize() {
        return outputSize;
    }

    public boolean isEnableCut() {
        return enableCut;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getMirror() {
        return mirror;
    }

    public float getFaceHeight() {
        return faceHeight;
    }

    public String getSimulationResultImagePath() {
        return simulationResultImagePath;
    }

    /**
     * Builds from a fresh Builder, so every value takes the Builder's defaults: ids, levels and
     * shutter type 0, flags false, objects null, sessionType 36874, nightDetectScene the NONE
     * ordinal, nightEvArray the shared EV array and zoomRatio 1.0f.
     */
    public NcfCaptureCommonParameter() {
        this(new Builder());
    }

    /**
     * Copies each Builder field once, so later setter calls on the Builder do not change this
     * object. Object values such as the Rect, Size, arrays and capture builder are the same
     * references the Builder held. A new parameter needs an outer field, a getter, a Builder field
     * and setter, and a line here; without the line here it stays at its Java default.
     */
    public NcfCaptureCommonParameter(Builder builder) {
        physicalCameraId = builder.physicalCameraId;
        logicalCameraId = builder.logicalCameraId;
        mOutputInterface = builder.mOutputInterface;
        mModuleRequester = builder.mModuleRequester;
        mModuleReference = builder.mModuleReference;
        needUpScale = builder.needUpScale;
        isFrontCam = builder.isFrontCam;
        isDebugMode = builder.isDebugMode;
        isUltraHdrOn = builder.isUltraHdrOn;
        modeImpl = builder.modeImpl;
        pixelMode = builder.pixelMode;
        ccs = builder.ccs;
        mIsHighDefinitionOn = builder.mIsHighDefinitionOn;
        mFilterId = builder.mFilterId;
        waterMarkStatus = builder.waterMarkStatus;
        mCommonDebugDesc = builder.commonDebugDesc;
        mPreviewResult = builder.previewResult;
        mSessionType = builder.sessionType;
        mBeautyLevel = builder.beautyLevel;
        mHighPicSzOn = builder.highPicSzOn;
        algoHandler = builder.algoHandler;
        extraBuilder = builder.extraBuilder;
        mRawImageCapture = builder.mRawImageCapture;
        mCaptureBuilder = builder.captureBuilder;
        mNightDetectScene = builder.nightDetectScene;
        mNightEvArray = builder.nightEvArray;
        shutterType = builder.shutterType;
        mPortraitLevel = builder.portraitLevel;
        mShineThreshold = builder.shineThreshold;
        mShineLevel = builder.shineLevel;
        mZoomRatio = builder.zoomRatio;
        evValue = builder.evValue;
        bokehLevel = builder.bokehLevel;
        mBokehHdr = builder.bokehHdr;
        sensorRect = builder.sensorRect;
        outputSize = builder.outputSize;
        enableCut = builder.enableCut;
        sessionId = builder.sessionId;
        mirror = builder.mirror;
        faceHeight = builder.faceHeight;
        simulationResultImagePath = builder.simulationResultImagePath;
    }

    /**
     * Each setter overwrites one field and returns this, so calls chain and a later call for the
     * same field wins. build() does not reset anything, so one Builder can produce several
     * instances with shared values.
     */
    public static class Builder {
        // the physical camera id
        private int physicalCameraId = 0;
        // the logical camera id
        private int logicalCameraId = 0;
        // the camera callback, callback data to the module
        private IModuleCallback mOutputInterface = null;
        // the camera requester to get data from pipeline
        private IModuleRequester mModuleRequester = null;
        // the camera reference to reference data from pipeline
        private IModuleReference mModuleReference = null;
        // whether upscale is needed
        private boolean needUpScale = false;
        // front camera or not
        private boolean isFrontCam = false;
        // is cameracore debug mode
        private boolean isDebugMode = false;
        // hdr is on or not
        private boolean isUltraHdrOn = false;
        // Current Mode
        private AbstractModeImpl modeImpl = null;
        // the pixel mode value
        private int pixelMode = 0;
        // the camera characteristics
        private CameraCharacteristics ccs = null;
        // high definition on or not
        private boolean mIsHighDefinitionOn = false;
        // current filter type id
        private int mFilterId = 0;
        // is water mark enable or not
        private boolean waterMarkStatus = false;
        // description of the capture
        private String commonDebugDesc = null;
        // the preview result
        private TotalCaptureResult previewResult = null;
        // session type
        private int sessionType = 36874;
        // the face beauty level
        private int beautyLevel = 0;
        // high picture size on or not
        private boolean highPicSzOn = false;
        // the raw image capture
        private RawImageCapture mRawImageCapture = null;
        // the extra builder for the data collector
        private DataCollector.ExtraBuilder extraBuilder = null;
        // the algorithm handler
        private Handler algoHandler = null;
        // the capture request builder
        private CaptureRequest.Builder captureBuilder = null;
        // the night mode detect scene
        private int nightDetectScene = SettingCharacteristics.NightSceneMode.NONE.ordinal();
        // super night ev array
        private float[] nightEvArray = SuperNightUtil.EV_ARRAY;
        // shutter type
        private int shutterType = 0;

        // Portrait level
        private int portraitLevel = 0;

        /**
         * Stored as given with no range check and copied unchanged to the outer field, as is
         * shineLevel below.
         */
        private int shineThreshold = 0;

        private int shineLevel = 0;

        // Current zoom ratio
        private float zoomRatio = 1.0f;

        /**
         * Stays 0 unless setEvValue is called; no clamping is applied here.
         */
        private int evValue = 0;

        private int bokehLevel = 0;

        /**
         * Set through setBokehHdr, whose parameter is named hdr.
         */
        private boolean bokehHdr = false;

        // Image crop region
        private Rect sensorRect = null;

        // Image output size
        private Size outputSize = null;

        // Enable image cut
        private boolean enableCut = false;

        /**
         * The only String in the Builder that starts out non-null.
         */
        private String sessionId = "";

        private int mirror = 0;

        private float faceHeight = 0;

        /**
         * Has no explicit initializer, so it defaults to null.
         */
        private String simulationResultImagePath;

        public Builder() {
        }

        public Builder setPhysicalCameraId(int physicalCameraId) {
            this.physicalCameraId = physicalCameraId;
            return this;
        }

        public Builder setLogicalCameraId(int logicalCameraId) {
            this.logicalCameraId = logicalCameraId;
            return this;
        }

        /**
         * Stores into mModuleRequester, which is read back through getmModuleRequester.
         */
        public Builder setIModuleRequester(IModuleRequester mModuleRequester) {
            this.mModuleRequester = mModuleRequester;
            return this;
        }

        public Builder setIModuleReference(IModuleReference mModuleReference) {
            this.mModuleReference = mModuleReference;
            return this;
        }

        public Builder setNeedUpScale(boolean needUpScale) {
            this.needUpScale = needUpScale;
            return this;
        }

        public Builder setIsFrontCam(boolean frontCam) {
            this.isFrontCam = frontCam;
            return this;
        }

        public Builder setDebugMode(boolean debugMode) {
            this.isDebugMode = debugMode;
            return this;
        }

        public Builder setUltraHdrOn(boolean hdrOn) {
            this.isUltraHdrOn = hdrOn;
            return this;
        }

        public Builder setModeImpl(AbstractModeImpl modeImpl) {
            this.modeImpl = modeImpl;
            return this;
        }

        /**
         * Stores the callback in mOutputInterface.
         */
        public Builder setIModuleCallback(IModuleCallback outputInterface) {
            this.mOutputInterface = outputInterface;
            return this;
        }

        public Builder setPixelMode(int pixelMode) {
            this.pixelMode = pixelMode;
            return this;
        }

        public Builder setCameraCharacteristics(CameraCharacteristics ccs) {
            this.ccs = ccs;
            return this;
        }

        public Builder setFilterId(int filterId) {
            this.mFilterId = filterId;
            return this;
        }

        public Builder setHighDefinitionOn(boolean mIsHighDefinitionOn) {
            this.mIsHighDefinitionOn = mIsHighDefinitionOn;
            return this;
        }

        public Builder setWaterMarkStatus(boolean waterMarkOn) {
            this.waterMarkStatus = waterMarkOn;
            return this;
        }

        public Builder setCommonDebugDesc(String commonDebugDesc) {
            this.commonDebugDesc = commonDebugDesc;
            return this;
        }

        /**
         * Stored as previewResult and returned by getPreviewResult.
         */
        public Builder setPreviewCaptureResult(TotalCaptureResult previewResult) {
            this.previewResult = previewResult;
            return this;
        }

        public Builder setSessionType(int sessionType) {
            this.sessionType = sessionType;
            return this;
        }

        public Builder setBeautyLevel(int beautyLevel) {
            this.beautyLevel = beautyLevel;
            return this;
        }

        public Builder setHighPicSzOn(boolean highPicSzOn) {
            this.highPicSzOn = highPicSzOn;
            return this;
        }

        public Builder setRawImageCapture(RawImageCapture rawImageCapture) {
            this.mRawImageCapture = rawImageCapture;
            return this;
        }

        public Builder setDataExtraBuilder(DataCollector.ExtraBuilder extraBuilder) {
            this.extraBuilder = extraBuilder;
            return this;
        }

        public Builder setAlgoHandler(Handler handler) {
            this.algoHandler = handler;
            return this;
        }

        public Builder setCaptureBuilder(CaptureRequest.Builder captureBuilder) {
            this.captureBuilder = captureBuilder;
            return this;
        }

        /**
         * Replaces the shared default array reference. Passing null leaves the outer field null,
         * because nothing substitutes the default.
         */
        public Builder setNightEvArray(float[] nightEvArray) {
            this.nightEvArray = nightEvArray;
            return this;
        }

        /**
         * Takes an int, so callers pass an ordinal such as the NONE value used when this setter is
         * not called.
         */
        public Builder setNightDetectScene(int nightDetectScene) {
            this.nightDetectScene = nightDetectScene;
            return this;
        }

        public Builder setShutterType(int shutterType) {
            this.shutterType = shutterType;
            return this;
        }

        public Builder setPortraitLevel(int portraitLevel) {
            this.portraitLevel = portraitLevel;
            return this;
        }

        public Builder setShineThreshold(int shineThreshold) {
            this.shineThreshold = shineThreshold;
            return this;
        }

        public Builder setShineLevel(int shineLevel) {
            this.shineLevel = shineLevel;
            return this;
        }

        /**
         * Accepts any float; nothing here checks it against a zoom range.
         */
        public Builder setZoomRatio(float zoomRatio) {
            this.zoomRatio = zoomRatio;
            return this;
        }

        public Builder setEvValue(int evValue) {
            this.evValue = evValue;
            return this;
        }

        public Builder setBokehLevel(int bokehLevel) {
            this.bokehLevel = bokehLevel;
            return this;
        }

        public Builder setBokehHdr(boolean hdr) {
            this.bokehHdr = hdr;
            return this;
        }

        /**
         * Keeps the caller's Rect reference rather than a copy.
         */
        public Builder setSensorRect(Rect sensorRect) {
            this.sensorRect = sensorRect;
            return this;
        }

        public Builder setOutputSize(Size outputSize) {
            this.outputSize = outputSize;
            return this;
        }

        public Builder setEnableCut(boolean enableCut) {
            this.enableCut = enableCut;
            return this;
        }

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }


        public Builder setMirror(int mirror) {
            this.mirror = mirror;
            return this;
        }

        public Builder setFaceHeight(float faceHeight) {
            this.faceHeight = faceHeight;
            return this;
        }

        /**
         * Returns void, unlike the other setters, so it cannot sit inside a setter chain and must
         * be called on the Builder as its own statement before build().
         */
        public void setSimulationResultImagePath(String imagePath) {
            this.simulationResultImagePath = imagePath;
        }

        /**
         * Each call makes a new instance from the Builder's current values.
         */
        public NcfCaptureCommonParameter build() {
            return new NcfCaptureCommonParameter(this);
        }
    }
}
