/*
 * Applies dual-camera portrait blur to a capture. It derives a depth map from the master and
 * auxiliary frames through the capturePP engine, blurs the master image, and hands the result to
 * follow-up tasks that filter, watermark and JPEG-encode it. processCaptureImage first reorders
 * HDR frames, writes maker-note tags and resets the engine. It then takes either the parallel
 * path, which runs HDR, beauty or portrait repair on a shared background thread while depth is
 * computed, or the serial path, which computes depth first. Both paths fill one BokehResult that
 * is returned through NodeOutput, and the per-call field mFaceExist steers which extra algorithms
 * run.
 */
package com.taltato.camera.pipeline.node;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemProperties;
import android.util.Size;

import com.bravimex.utils.exif.MakerNote;
import com.arcsoft.imagepp.ArcSoftGDepthData;
import com.arcsoft.imagepp.ArcSoftInput;
import com.arcsoft.imagepp.FaceInfo;
import com.arcsoft.imagepp.ICapturePPEngine;
import com.arcsoft.imagepp.MASVLOffscreen;
import com.arcsoft.imagepp.Param;
import com.taltato.camera.mode.AbstractModeImpl;
import com.taltato.camera.mode.BokehMode;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.AlgoUtil;
import com.taltato.camera.ui.uicontext.MutualExclusionSwitchUtil;
import com.taltato.common.ImageBuffer;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

/**
 * Node whose input carries master frames, auxiliary (slaver) frames and blur settings. In the
 * parallel path the calling thread blocks until the background task signals or twenty seconds
 * pass.
 */
public class BokehNode extends BaseAlgoNode<BokehNode.NodeInput, BokehNode.NodeOutput> {
    /**
     * Upper bound on face entries passed to the engine; faces beyond ten are dropped by limit() in
     * the order the face conversion returns them.
     */
    public static final int MAX_FACE = 10;
    private static final String DUAL_ARC_CAPTURE_PROP = "com.taltato.camera.arc.capture.dump";
    /**
     * Per-face section appended to the metadata dump; the section index and the face index receive
     * the same value.
     */
    private static final String DUAL_FACE_INFO = "[%d_face_%d]\nleft=%d\ntop=%d\nright=%d\nbottom=%d\norient=%d\n";
    /**
     * Header of the metadata dump, filled from the Param built in calculateDepthMap in the
     * argument order used by dumpMeta.
     */
    private static final String DUAL_METADATA_INFO =
            "[0]\nptFocus_x=%d\n" +
                    "ptFocus_y=%d\n" +
                    "i32ImgDegree=%d\n" +
                    "CameraRoll=%d\n" +
                    "i32BlurIntensity=%d\n" +
                    "i32ShineThres=%d\n" +
                    "i32ShineLevel=%d\n" +
                    "i32MainWidth_CropNoScale=%d\n" +
                    "i32MainHeight_CropNoScale=%d\n" +
                    "i32AuxWidth_CropNoScale=%d\n" +
                    "i32AuxHeight_CropNoScale=%d\n" +
                    "faceNum=%d\n";
    /**
     * Read once when the class loads, defaulting to true; every NodeInput copies it into
     * isParallelEnable, so a later property change does not reach already loaded code.
     */
    private static final boolean BOKEH_PARALLEL_ENABLED = SystemProperties.getBoolean("vendor.camera.bokeh.parallel.enable", true);
    private static boolean SUPPORT_OVERLAY_FILTER_BEHIND_PORTRAIT = true;
    /**
     * One background thread shared by every BokehNode; parallel jobs from successive captures
     * queue on it and run in submission order.
     */
    private final static MyThreadExecutor sMyThreadExecutor = new MyThreadExecutor();
    /**
     * Holds whether the first capture result reported any face; rewritten on every
     * onAlgoMethodCall and read later in the same call by the beauty and portrait-repair checks.
     */
    private boolean mFaceExist = false;

    @Override
    public AlgoName getAlgoName() {
        return AlgoName.Bokeh;
    }

    @Override
    protected int onAlgoMethodCall(NodeInput input, NodeOutput output) {
        // This check runs before resort reorders the HDR lists, so in HDR mode it reads whichever
        // result is first as delivered. A missing result, a missing face statistic or an empty
        // face array all count as no face.
        if (input.getInputTotalCaptureResult() != null
                && input.getInputTotalCaptureResult().get(0) != null
                &&  input.getInputTotalCaptureResult().get(0).get(CaptureResult.STATISTICS_FACES) != null
                && Objects.requireNonNull(input.getInputTotalCaptureResult().get(0).get(CaptureResult.STATISTICS_FACES)).length > 0) {
            mFaceExist = true;
        } else {
            mFaceExist = false;
        }
        processCaptureImage(input, output);
        // Always reports 0; problems inside processing show up as exceptions or as a missing depth
        // map, not through this value.
        return 0;
    }

    @Override
    protected String dumpExtra(NodeInput input, NodeOutput output, int inputRole, int index, boolean isInput) {
        // Maps dump roles to file labels: -101 is the master image before the engine step, -100
        // the first auxiliary frame, 0 the master depth input, and output role 10 the blurred
        // result. Other roles fall back to the base naming.
        if (isInput) {
            if (inputRole == -101) {
                return "Master_BokehAlgoInput";
            } else if (inputRole == -100) {
                return "Aux_BokehAlgoInput";
            } else if (inputRole == 0) {
                return "Master_CalcDepthWithAux";
            }
        } else {
            if(inputRole == 10) {
                return "BokehAlgoOutput";
            }
        }
        return super.dumpExtra(input, output, inputRole, index, isInput);
    }

    @Override
    protected NodeOutput onCreateOutput(NodeInput input) {
        return new NodeOutput(input);
    }

    /**
     * Returns the luma plane plus one chroma plane without copying: plane 2 when the image has
     * three planes, otherwise plane 1. The returned buffers are the image's own, so anything
     * written through them is visible in the ImageBuffer.
     */
    private ByteBuffer[] getNv21FromImageBuffer(ImageBuffer image) {
        ByteBuffer yBuffer;
        ByteBuffer vuBuffer;
        if (image.getByteBuffers().length == 3) {
            yBuffer = image.getByteBuffers()[0];
            vuBuffer = image.getByteBuffers()[2];
        } else {
            yBuffer = image.getByteBuffers()[0];
            vuBuffer = image.getByteBuffers()[1];
        }

        return new ByteBuffer[]{yBuffer, vuBuffer};
    }

    /**
     * Passes each chosen plane through AlgoUtil.copyBuffer with a null destination. The plane
     * choice is keyed on two planes here: a two-plane image uses plane 1, and any other plane
     * count uses plane 2.
     */
    private ByteBuffer[] getNv21FromImageBufferCopy(ImageBuffer image) {
        ByteBuffer yBuffer;
        ByteBuffer vuBuffer;
        if (image.getByteBuffers().length == 2) {
            yBuffer = AlgoUtil.copyBuffer(image.getByteBuffers()[0], null);
            vuBuffer = AlgoUtil.copyBuffer(image.getByteBuffers()[1], null);
        } else {
            yBuffer = AlgoUtil.copyBuffer(image.getByteBuffers()[0], null);
            vuBuffer = AlgoUtil.copyBuffer(image.getByteBuffers()[2], null);
        }

        return new ByteBuffer[]{yBuffer, vuBuffer};
    }

    /**
     * Converts a capture orientation in degrees into the engine's face angle and writes a
     * companion roll code into faceAngle[0]. The orientation is reduced modulo 360, so 450 maps
     * like 90, giving code 0 and Foc90.
     */
    private FaceInfo.FaceAngle getFaceAngle(int ori, int[] faceAngle) {
        int angle = 0;
        FaceInfo.FaceAngle face_angle = FaceInfo.FaceAngle.Foc0;
        // Java's % keeps the sign, so a negative orientation such as -90 becomes -90, matches no
        // case and takes the default of code 1 with Foc0.
        switch (ori % 360) {
            case 90:
                angle = 0;
                face_angle = FaceInfo.FaceAngle.Foc90;
                break;
            case 180:
                angle = 3;
                face_angle = FaceInfo.FaceAngle.Foc180;
                break;
            case 270:
                angle = 2;
                face_angle = FaceInfo.FaceAngle.Foc270;
                break;
            case 0:
            default:
                angle = 1;
                face_angle = FaceInfo.FaceAngle.Foc0;
                break;
        }
        faceAngle[0] = angle;
        return face_angle;
    }

    /**
     * Builds the master input for depth calculation. In parallel mode it wraps only the prepared
     * plane pair for the first master frame, with that frame's size and first-plane row stride. In
     * serial mode it wraps every master frame's own buffers in list order.
     */
    private ArcSoftInput getDepthMasterArcSoftInput(NodeInput input, ByteBuffer[] copyBuffer) {
        LogUtil.d(TAG, "input.isParallelEnable:" + input.isParallelEnable + " copyBuffer:" + Arrays.toString(copyBuffer));
        if (input.isParallelEnable) {
            final ImageBuffer masterCaptureImage = input.getInputImageBuffer().get(0);
            MASVLOffscreen offscreen = MASVLOffscreen.create(copyBuffer,
                    masterCaptureImage.getWidth(),
                    masterCaptureImage.getHeight(),
                    masterCaptureImage.getRowStride()[0], 2050);

            return ArcSoftInput.builder().addImage(offscreen).build();
        } else {
            List<MASVLOffscreen> masterCaptureImageList = new ArrayList<>();
            // Each frame uses its own size and first-plane row stride, so frames of different
            // sizes are each described correctly.
            input.getInputImageBuffer().forEach(inputImage -> {
                int textureWidth = inputImage.getWidth(), textureHeight = inputImage.getHeight();
                MASVLOffscreen offscreen = MASVLOffscreen.create(inputImage.getByteBuffers(),
                        textureWidth,
                        textureHeight,
                        inputImage.getRowStride()[0], 2050);
                masterCaptureImageList.add(offscreen);

            });
            LogUtil.d(TAG, "masterCaptureImageList:" + masterCaptureImageList.size());
            return ArcSoftInput.builder().addImages(masterCaptureImageList).build();
        }
    }

    /**
     * Wraps only the first auxiliary frame. It has to run before calculateDepthMap closes and
     * clears the auxiliary list.
     */
    private ArcSoftInput getSlaverArcSoftInput(NodeInput input) {
        final ImageBuffer auxCaptureImage = input.getSlaverImageBuffer().get(0);
        int auxTextureWidth = auxCaptureImage.getWidth(), auxTextureHeight = auxCaptureImage.getHeight();
        MASVLOffscreen auxCaptureOffScreen = MASVLOffscreen.create(getNv21FromImageBuffer(auxCaptureImage),
                auxTextureWidth,
                auxTextureHeight,
                auxCaptureImage.getRowStride()[0], 2050);


        return ArcSoftInput.builder().addImage(auxCaptureOffScreen).build();
    }

    /**
     * Computes the depth map and blur parameters and stores them in depthData. The focus point
     * comes from the touch AF region when one is set, else from the centre of the largest face,
     * and otherwise stays at (-1, -1). On return the auxiliary frames are closed. In serial mode
     * mParallelOutputImageBuffer also wraps the first master image that was given to the engine.
     */
    private BokehResult calculateDepthMap(NodeInput input, final BokehResult depthData) {
        boolean isFront = Utils.isFrontCamera(input.mExtra.getCameraType());

        CameraPerformanceTestFile.BeginTrace("calculateDepthMap");
        final FaceData faceData = getFaceData(input);
        final List<Rect> beautyFaceRectList = Utils.convertFaceRectToRectList(faceData.beautyFaces,
                input.mExtra.getSensorRect(),
                input.getInputImageBuffer().get(0).getWidth(), input.getInputImageBuffer().get(0).getHeight(),
                0.05f, isFront);

        // Largest face by Utils.calcFaceArea; null when the conversion yields no rectangle, which
        // leaves the focus to the touch region or to (-1, -1).
        Rect maxFace = beautyFaceRectList.stream().max(Comparator.comparingInt(Utils::calcFaceArea)).orElse(null);

        TotalCaptureResult result = input.getInputTotalCaptureResult().get(0);
        Rect sensorRect = input.mExtra.getSensorRect();
        // Applies only when the product sets sReduceBokehLevel to 3 and both the result and the
        // sensor rectangle exist. The blur level is recomputed from mBeginBokehLevel and the ratio
        // calculateMaxFaceRatio returns. It overwrites mBokehLevel before refocusParam reads it
        // below.
        if (ProductConfig.sReduceBokehLevel == 3 && result != null && sensorRect != null) {
            float faceRatio = Utils.calculateMaxFaceRatio(result.get(CaptureResult.STATISTICS_FACES), sensorRect);
            int lastBokehLevel = Utils.convertBokehLevelByFace(input.mBeginBokehLevel, faceRatio);
            LogUtil.d(TAG, "convertBokehLevelByFace: ratio:" + faceRatio + "," + input.mBeginBokehLevel + "->" + lastBokehLevel);
            input.setBokehLevel(lastBokehLevel);
            input.mExtra.getCaptureHolder().getMakerNote().put("PROC", "convertBokehLevelByFace :" + lastBokehLevel);
        }

        // Judge to use touch AfRect or faceRect
        int pointX = -1, pointY = -1;
        // A region counts as a touch only if its first rectangle is wider and taller than one
        // pixel; a touch always takes precedence over faces.
        MeteringRectangle[] rect = SettingCharacteristics.tryGet(input.getInputTotalCaptureResult().get(0), CaptureResult.CONTROL_AF_REGIONS, null);
        if (rect != null && rect.length > 0 && rect[0].getWidth() > 1 && rect[0].getHeight() > 1) {
            Rect touchRect = Utils.convertTouchAfRect(rect[0].getRect(),
                    input.mExtra.getSensorRect(), input.getInputImageBuffer().get(0).getWidth(), input.getInputImageBuffer().get(0).getHeight());
            pointX = touchRect.centerX();
            pointY = touchRect.centerY();

            LogUtil.i(TAG, "use touch focus pointX:" + pointX + ", pointY:" + pointY);
        } else if (maxFace != null) {
            pointX = maxFace.centerX();
            pointY = maxFace.centerY();

            LogUtil.i(TAG, "use face rect pointX:" + pointX + ", pointY:" + pointY);
        }

        LogUtil.i(TAG, "pointX:" + pointX + ", pointY:" + pointY + ", mBokehLevel:" + input.mBokehLevel + " maxFace:" + maxFace);

        // One-element array that getFaceAngle fills with the roll code; within this method it only
        // feeds the metadata dump.
        int[] cameraRoll = new int[1];
        // mDepthInputBuffer is set only on the parallel path; the serial branch of
        // getDepthMasterArcSoftInput does not read it.
        ArcSoftInput masterCaptureArcsoftInput = this.getDepthMasterArcSoftInput(input, depthData.mDepthInputBuffer);
        ArcSoftInput slaverArcsoftInput = this.getSlaverArcSoftInput(input);

        FaceInfo.FaceAngle arcSoftFaceOrientation = this.getFaceAngle(input.mExtra.getCaptureOri(), cameraRoll);
        Param.RefocusParam refocusParam = Param.RefocusParam.builder().shineThres(input.mShineThreshold).shineLevel(input.mShineLevel)
                .blurLevel(input.mBokehLevel).build();
        LogUtil.i(TAG, "processCaptureImage: " + refocusParam);
        Param.BokehParam bokehParam;
        // Crop sizes depend on the product. The first product group passes the master frame size
        // as both main and auxiliary crop. The second divides the configured master size by the
        // zoom ratio, for example 4000x3000 at zoom 2.0 gives 2000x1500, and passes the auxiliary
        // size unchanged. Any other product fails the capture with a RuntimeException.
        if (ProductConfig.isProductOf(ProductConfig.ProductName.P23111, ProductConfig.ProductName.P23111Pro)) {
            Size masterSize = new Size(input.getInputImageBuffer().get(0).getWidth(), input.getInputImageBuffer().get(0).getHeight());
            bokehParam = Param.BokehParam.builder().mainWidthCropNoScale(masterSize.getWidth())
                    .mainHeightCropNoScale(masterSize.getHeight())
                    .auxWidthCropNoScale(masterSize.getWidth())
                    .auxHeightCropNoScale(masterSize.getHeight())
                    .imageDegree(ProductConfig.BOKEH_IMAGE_DEGREE).build();
            LogUtil.i(TAG, "masterSize: " + masterSize);
        } else if (ProductConfig.isProductOf(ProductConfig.ProductName.P23114)) {
            float zoomRatio = input.mExtra.getZoomRatio();
            LogUtil.i(TAG, "masterSize: " + input.mMasterSize + " slaverSize:   " + input.mSlaverSize + " zoomRatio:" + zoomRatio);
            // The casts truncate, so 4000 / 3.0 gives 1333 rather than a rounded value.
            bokehParam = Param.BokehParam.builder().mainWidthCropNoScale((int)(input.mMasterSize.getWidth() / zoomRatio))
                    .mainHeightCropNoScale((int)(input.mMasterSize.getHeight() / zoomRatio))
                    .auxWidthCropNoScale(input.mSlaverSize.getWidth())
                    .auxHeightCropNoScale(input.mSlaverSize.getHeight())
                    .imageDegree(ProductConfig.BOKEH_IMAGE_DEGREE).build();
        } else {
            throw new RuntimeException("Must configure for " + ProductConfig.sDeviceName);
        }
        Param.Builder builder = Param.builder()
                .refocusParam(refocusParam)
                .focus(new Point(pointX, pointY))
                .bokehParam(bokehParam);
        // Faces are attached only when at least one rectangle exists. They are capped at MAX_FACE
        // and all share the one orientation derived from the capture orientation.
        if (beautyFaceRectList.size() > 0) {
            final List<FaceInfo> fList = beautyFaceRectList.stream()
                    .map(rect2 -> new FaceInfo(rect2, arcSoftFaceOrientation))
                    .limit(MAX_FACE)
                    .collect(Collectors.toList());
            builder.faces(fList);
        }
        Param param = builder.build();
        LogUtil.i(TAG, "start calculateDepthMap");
        long startTime = System.currentTimeMillis();
        // Null means the engine produced no depth map. The capture still continues; later the
        // process step is skipped and the unblurred image is encoded.
        ArcSoftGDepthData data = input.capturePP.calculateDepthMap(masterCaptureArcsoftInput, slaverArcsoftInput, param);
        if (data == null) {
            LogUtil.i(TAG, "calculateDepthMap failed, the depth data is null for the capture distance is too near");
        } else {
            LogUtil.i(TAG, "end calculateDepthMap successful cost(" + (System.currentTimeMillis() - startTime) + ") " + data);
        }

        // mDump and sDumpDate come from the base node. The metadata dump reflects the final Param,
        // including any face-based blur reduction.
        if (mDump) {
            this.dumpMeta(param, cameraRoll[0], input.getInputImageBuffer().get(0).getWidth(), input.getInputImageBuffer().get(0).getHeight());
        }
        if (mDump) {
            // An empty byte array is written when there is no depth data or when it carries no
            // bytes.
            byte[] bytes = data == null ? new byte[0] : data.getGDepthData();
            if (bytes == null) {
                bytes = new byte[0];
            }
            String path = ContextUtil.sAppContext.getCacheDir().getAbsolutePath() + "/dump/";
            String fileName = sDumpDate + "_depth.bin";
            LogUtil.d(TAG, "getDumpName:" + path + fileName);
            SubModeUtil.saveData(bytes, path, fileName);
        }
        // The auxiliary frames are released only after the engine call that reads them; from here
        // on getSlaverImageBuffer returns an empty list.
        input.mSlaverImage.forEach(ImageBuffer::close);
        input.mSlaverImage.clear();
        CameraPerformanceTestFile.traceEnd();
        depthData.mArcSoftGDepthData = data;
        depthData.param = param;
        depthData.pointX = pointX;
        depthData.pointY = pointY;
        // Millisecond-resolution timestamp in yyyyMMdd_HHmmssSSS form, using the default locale
        // and time zone.
        depthData.timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date(System.currentTimeMillis()));
        // In serial mode no background task supplies an image, so the buffer to blur is rebuilt as
        // a YUV_420_888 ImageBuffer. It wraps the first engine input image's buffers with the
        // master frame's row strides.
        if (!input.isParallelEnable) {
            depthData.mParallelOutputImageBuffer = new ImageBuffer(ImageFormat.YUV_420_888, masterCaptureArcsoftInput.getImages()[0].getWidth(), masterCaptureArcsoftInput.getImages()[0].getHeight(), masterCaptureArcsoftInput.getImages()[0].getBuffers(),
                    input.getInputImageBuffer().get(0).getRowStride(), 0);
        }
        return depthData;
    }

    /**
     * Writes the parameters used for depth calculation to a text file in the cache dump folder.
     * The file name combines the algorithm name, sDumpDate and the master size.
     */
    private void dumpMeta(Param param, int cameraRoll, int width, int height) {
        String dumpMeta = String.format(Locale.ENGLISH, DUAL_METADATA_INFO,
                param.getFocus().x,
                param.getFocus().y,
                param.getBokehParam().imageDegree(),
                cameraRoll,
                param.getRefocusParam().getblurLevel(),
                param.getRefocusParam().getshineThres(),
                param.getRefocusParam().getshineLevel(),
                param.getBokehParam().getMainWidthCropNoScale(),
                param.getBokehParam().getMainHeightCropNoScale(),
                param.getBokehParam().getAuxWidthCropNoScale(),
                param.getBokehParam().getAuxHeightCropNoScale(),
                param.getFaces().length
        );
        // One section per face; with no faces a single placeholder section with -1 coordinates and
        // orientation 1 is written instead.
        if (param.getFaces().length > 0) {
            StringBuilder stringBuilder = new StringBuilder(dumpMeta);
            for (int i = 0; i < param.getFaces().length; i++) {
                int left = param.getFaces()[i].getRect().left;
                int top = param.getFaces()[i].getRect().top;
                int right = param.getFaces()[i].getRect().right;
                int bottom = param.getFaces()[i].getRect().bottom;
                int orient = param.getFaces()[i].getAngle().id;
                stringBuilder.append(String.format(Locale.ENGLISH, DUAL_FACE_INFO, i, i, left, top, right, bottom, orient));
            }
            dumpMeta = stringBuilder.toString();
        } else {
            dumpMeta += String.format(Locale.ENGLISH, DUAL_FACE_INFO,
                    0, 0, -1, -1, -1, -1, 1);
        }

        LogUtil.i(TAG, "processCaptureImage: dump=" + dumpMeta);
        String path = ContextUtil.sAppContext.getCacheDir().getAbsolutePath() + "/dump/";
        LogUtil.d(TAG, "dumpPicture MetaInfo" + path + "_" + getAlgoName());
        BokehMode.saveTextData(dumpMeta, path, getAlgoName() + "_" + sDumpDate + "_" + width + "x" + height + "_metadata.txt");
    }

    /**
     * Gathers the first capture result's raw faces and their integer rectangles in master-image
     * coordinates. The conversion here passes -1.0, while the engine-bound conversions pass 0.05.
     */
    private FaceData getFaceData(NodeInput input) {
        int[][] faceRectArr;
        boolean isFront = Utils.isFrontCamera(input.mExtra.getCameraType());
        int num;

        final ImageBuffer masterCaptureImage = input.getInputImageBuffer().get(0);
        Face[] faces = input.getInputTotalCaptureResult().get(0).get(CaptureResult.STATISTICS_FACES);
        List<int[]> currentFaceRectList = Utils.convertFaceRectToIntArrList(
                faces,
                input.mExtra.getSensorRect(),
                masterCaptureImage.getWidth(), masterCaptureImage.getHeight(),
                -1.0f, isFront);
        num = currentFaceRectList.size();
        faceRectArr = new int[num][4];
        // toArray fills the presized array in place, because num equals the list size.
        currentFaceRectList.toArray(faceRectArr);

        FaceData rst = new FaceData();
        rst.beautyFaceArr = faceRectArr;
        rst.beautyFaceNum = num;
        rst.beautyFaces = faces;
        return rst;
    }

    /**
     * beautyFaceArr holds one four-int rectangle per face, beautyFaceNum their count, and
     * beautyFaces the raw camera faces.
     */
    private static class FaceData {
        int beautyFaceNum;
        int[][] beautyFaceArr;
        Face[] beautyFaces;
    }
    /**
     * Per-capture state shared by the depth step, the background task's listener and the encode
     * listeners. Callers read it through NodeOutput.getDepthData.
     */
    public static class BokehResult {
        /**
         * Final blurred JPEG, set by the encode listener on either path.
         */
        public JpegData mBokehJpegData;
        /**
         * JPEG of the image taken before the engine step; set only on the parallel path, and only
         * when a depth map exists.
         */
        public JpegData mOriginJpegData;
        public Param param;
        public int pointX;
        public int pointY;
        public String timeStamp = "";

        public ArcSoftGDepthData mArcSoftGDepthData;
        private ByteBuffer[] mDepthInputBuffer;
        /**
         * Algorithms chosen by isNeedParallelAlgo. A Set is used so that the check, which runs
         * twice per capture, adds no duplicates.
         */
        private Set<AlgoName> mParallelAlgo = new HashSet<>();
        /**
         * Image that gets blurred and encoded. It starts as the first master frame and is replaced
         * by the background task's output, or on the serial path by the wrapped engine input or
         * the beauty task output.
         */
        private ImageBuffer mParallelOutputImageBuffer;
        /**
         * Listener that opens the wait lock in processParallel on either completion or
         * cancellation.
         */
        private AlgoPostTask.OnPostTaskProcessListener mParallelCallback;
        private FaceData mInputFaceData;
    }

    /**
     * The background task is set up first so its work can overlap with the depth calculation done
     * here on the calling thread.
     */
    private void doProcessParallel(NodeInput input, BokehResult depthData) {
        doParallelAlgo(input, depthData);
        calculateDepthMap(input, depthData);
    }

    /**
     * Decides whether a background algorithm is needed and records which one. The checks are
     * exclusive and ordered: HDR beats beauty, and beauty beats portrait repair, so one call adds
     * at most one name. Portrait repair also needs support, no restriction entry, a zoom of at
     * least 2.0, a face and MutualExclusionSwitchUtil approval.
     */
    private boolean isNeedParallelAlgo(NodeInput input, BokehResult depthData) {
        if (input.isHdr) {
            depthData.mParallelAlgo.add(AlgoName.YuvHdr);
            return true;
        } else if (input.beautyLevel > 0 && mFaceExist) {
            depthData.mParallelAlgo.add(AlgoName.Beauty);
            return true;
        } else if (ProductConfig.isSupportPortraitRepair
                && input.mRestrictList != null && !input.mRestrictList.contains(AlgoName.PortraitRepair)
                && input.mExtra.getZoomRatio() >= 2.0f
                && mFaceExist && MutualExclusionSwitchUtil.canUseFrt(input.beautyLevel, input.filterId)) {
            depthData.mParallelAlgo.add(AlgoName.PortraitRepair);
            return true;
        }
        return false;
    }

    /**
     * Configures the background task when one is needed; otherwise it cancels at once through the
     * listener, which releases processParallel's wait. Here each algorithm condition is tested on
     * its own, so HDR and beauty parameters can both go into the same task even though
     * mParallelAlgo lists only HDR.
     */
    private void doParallelAlgo(NodeInput input, BokehResult depthData) {
        if (isNeedParallelAlgo(input, depthData)) {
            LogUtil.d(TAG, "doProcessParallel Async process prepare, getImageCount:" + input.getImageCount());
            // Set just before the task is created; the executor reads this shared field for trace
            // and log labels only when the job actually runs.
            sMyThreadExecutor.mAlgoList = depthData.mParallelAlgo.toString();
            // The image count equals the number of master frames. All of them are added at the end
            // together with their capture results.
            AlgoPostTask processNode = AlgoPostTask.Factory.createAlgoPostTaskSpecial(input.getImageCount(), "parallel", sMyThreadExecutor);
            processNode.setCompletedListener(depthData.mParallelCallback);
            processNode.setExtra(input.mExtra);
            // HDR recomputes the engine faces and fuses the frames in the order 0, -24, -9,
            // matching the order resort gave the images and the capture results.
            if (input.isHdr) {
                boolean isFront = Utils.isFrontCamera(input.mExtra.getCameraType());
                final FaceData faceData = getFaceData(input);
                final List<Rect> beautyFaceRectList = Utils.convertFaceRectToRectList(faceData.beautyFaces,
                        input.mExtra.getSensorRect(),
                        input.getInputImageBuffer().get(0).getWidth(), input.getInputImageBuffer().get(0).getHeight(),
                        0.05f, isFront);
                final int[] cameraRoll = new int[1];
                final FaceInfo.FaceAngle arcSoftFaceOrientation = this.getFaceAngle(input.mExtra.getCaptureOri(), cameraRoll);
                final List<FaceInfo> faceInfos;
                if (beautyFaceRectList.size() > 0) {
                    faceInfos = beautyFaceRectList.stream()
                            .map(rect -> new FaceInfo(rect, arcSoftFaceOrientation))
                            .limit(MAX_FACE)
                            .collect(Collectors.toList());
                } else {
                    faceInfos = null;
                }

                processNode.addNodeParameter(AlgoName.YuvHdr, new YuvHdrNode.NodeInput()
                        .setEvList(new int[]{0, -24, -9}).setNeedCopyEv0(false).setBokehHdr(true).setIPPEngine(input.capturePP).setFaceInfos(faceInfos).setRWImageOutputType(null));
            }
            if (input.beautyLevel > 0 && mFaceExist) {
                processNode.addNodeParameter(AlgoName.Beauty, new BeautyNode.NodeInput()
                        .setBeautyLevel(input.beautyLevels));
            }
            if (ProductConfig.isSupportPortraitRepair
                    && input.mRestrictList != null && !input.mRestrictList.contains(AlgoName.PortraitRepair)
                    && input.mExtra.getZoomRatio() >= 2.0f
                    && mFaceExist && MutualExclusionSwitchUtil.canUseFrt(input.beautyLevel, input.filterId)) {
                processNode.addNodeParameter(AlgoName.PortraitRepair, new PortraitRepairNode.NodeInput()
                        .setModeImpl(input.mModeImpl));
            }
            // Frames and results are added last, after every node parameter and the listener are
            // in place.
            input.getInputImageBuffer().forEach(processNode::addImage);
            input.getInputTotalCaptureResult().forEach(processNode::addTotalCaptureResult);
        } else {
            // Cancelling opens the lock without touching mParallelOutputImageBuffer, which stays
            // the first master frame.
            depthData.mParallelCallback.onPostProcessCanceled();
        }
    }

    @Override
    protected void dumpOutput(NodeOutput output) {
        JpegData jpegData = output.mDepthData.mBokehJpegData;
        if (jpegData != null) {
            this.saveDumpData(jpegData.getBytes(), jpegData.getWidth(), jpegData.getHeight(), 0, ImageFormat.JPEG, false);
        }

    }

    @Override
    protected void dumpInput(NodeInput input) {
        if (!input.isHdr) {
            super.dumpInput(input);
        } else {
            final ImageBuffer imageBuffer = input.getInputImageBuffer().get(0);
            this.dumpImageBuffer(imageBuffer, input.getInputFormat(), 0, true);
        }
        int role = -100;
        for (ImageBuffer buffer : input.getSlaverImageBuffer()) {
            this.dumpImageBuffer(buffer, input.getInputFormat(), role, true);
            role++;
        }
    }

    /**
     * For HDR, reorders capture results and master frames to EV0, EV-24, EV-9 by reading each
     * result's exposure compensation. A value seen twice keeps its last index, and a missing one
     * keeps index 0, so that frame appears twice. Either way both lists are rebuilt with exactly
     * three entries at matching positions.
     */
    private void resort(NodeInput input) {
        if (input.isHdr) {
            List<TotalCaptureResult> result = input.getInputTotalCaptureResult();
            int evn9 = 0;
            int evn24 = 0;
            int ev0 = 0;
            for (int i = 0; i < result.size(); i++) {
                int ev = result.get(i).get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                switch (ev) {
                    case 0:
                        ev0 = i;
                        break;
                    case -9:
                        evn9 = i;
                        break;
                    case -24:
                        evn24 = i;
                        break;
                }
            }
            final List<TotalCaptureResult> modifyResult = new ArrayList<>();
            modifyResult.add(result.get(ev0));
            modifyResult.add(result.get(evn24));
            modifyResult.add(result.get(evn9));
            result.clear();
            result.addAll(modifyResult);

            List<ImageBuffer> imageBuffers = input.getInputImageBuffer();
            List<ImageBuffer> modifyImageBuffers = new ArrayList<>();
            modifyImageBuffers.add(imageBuffers.get(ev0));
            modifyImageBuffers.add(imageBuffers.get(evn24));
            modifyImageBuffers.add(imageBuffers.get(evn9));
            imageBuffers.clear();
            imageBuffers.addAll(modifyImageBuffers);
        }
    }

    /**
     * Parallel path. The calling thread prepares the depth input, starts the background task and
     * computes depth, then blocks until the listener reports. If a depth map exists it keeps a
     * JPEG of the image before the engine step, blurs mParallelOutputImageBuffer and sends it to
     * the encode task. Otherwise the current buffer is encoded as it is.
     */
    private void processParallel(NodeInput input, NodeOutput output, BokehResult depthData) {
        ConditionVariable lock = new ConditionVariable();
        // Closed first so that block waits until the listener opens it.
        lock.close();
        long start = System.currentTimeMillis();
        CameraPerformanceTestFile.traceBegin("ProcessParallel");
        depthData.mInputFaceData = getFaceData(input);
        CameraPerformanceTestFile.traceBegin("1.CopyDepthInputBuffer");
        // When a background algorithm will run, the depth step gets buffers from the copying
        // variant, because the same master frame is also handed to the background task. Otherwise
        // it reads the frame's own planes.
        depthData.mDepthInputBuffer = isNeedParallelAlgo(input, depthData) ?
                getNv21FromImageBufferCopy(input.getInputImageBuffer().get(0)) :
                getNv21FromImageBuffer(input.getInputImageBuffer().get(0));
        CameraPerformanceTestFile.traceEnd();
        //do async tasks and protect callback be finished first
        depthData.mParallelOutputImageBuffer = input.getInputImageBuffer().get(0);
        // Image or ImageRef outputs are rewrapped as a new ImageBuffer over buffers from the
        // copying variant, while ByteBuffer outputs are used as they are. Any other format throws
        // before the lock opens, so the caller waits out the full limit.
        depthData.mParallelCallback = new AlgoPostTask.OnPostTaskProcessListener() {
            @Override
            public void onPostProcessTaskCompleted(BasicOutput parameter) {
                final ImageBuffer buffer = parameter.getOutputImageBuffer().get(0);
                final DataFormat bufferFormat = AlgoUtil.getFormatOfImageBuffer(buffer);
                LogUtil.e(TAG, "Async process completed output format:" + bufferFormat);
                switch (bufferFormat) {
                    case Image:
                    case ImageRef:
                        depthData.mParallelOutputImageBuffer = new ImageBuffer(buffer.getFormat(), buffer.getWidth(), buffer.getHeight(),
                                getNv21FromImageBufferCopy(buffer), buffer.getRowStride(), 0);
                        break;
                    case ByteBuffer:
                        depthData.mParallelOutputImageBuffer = buffer;
                        break;
                    default:
                        throw new IllegalStateException("Un-support output format is " + AlgoUtil.getFormatOfImageBuffer(buffer));
                }
                lock.open();
            }

            @Override
            public void onPostProcessTaskStart() {
                LogUtil.e(TAG, "Async process start");
            }

            @Override
            public void onPostProcessCanceled() {
                LogUtil.e(TAG, "Async process not need");
                lock.open();
            }
        };
        CameraPerformanceTestFile.traceBegin("2.Parallel");
        doProcessParallel(input, depthData);

        // Returns once the listener opens the lock or after 20 000 ms, whichever is first. The
        // boolean result is ignored, so after a timeout processing goes on with whatever buffer is
        // set.
        lock.block(20_000);
        CameraPerformanceTestFile.traceEnd();
        LogUtil.e(TAG, "Calculate Depth(" + (depthData.mArcSoftGDepthData != null) + ") ParallelAlgo:" + depthData.mParallelAlgo + " X cost:("
                + (System.currentTimeMillis() - start) + ")");
        if (mDump) {
            dumpImageBuffer(depthData.mParallelOutputImageBuffer, DataFormat.ByteBuffer, -101, true);
        }

        // prepareOriginImage runs before process, so its copy holds the image as it was before the
        // engine step.
        if (depthData.mArcSoftGDepthData != null) {
            long startXx = System.currentTimeMillis();
            prepareOriginImage(depthData, input);
            // Built from the buffer as it stands after the wait, which may be the background
            // task's output.
            MASVLOffscreen inputImage = MASVLOffscreen.create(getNv21FromImageBuffer(depthData.mParallelOutputImageBuffer),
                    depthData.mParallelOutputImageBuffer.getWidth(),
                    depthData.mParallelOutputImageBuffer.getHeight(),
                    depthData.mParallelOutputImageBuffer.getRowStride()[0], 2050);
            LogUtil.i(TAG, "input.capturePP.process E " + inputImage);
            CameraPerformanceTestFile.traceBegin("3.bokeh process");
            LogUtil.e(TAG, "createCapturePP capturePP.process: " + input.capturePP);
            long ret = input.capturePP.process(inputImage, depthData.mArcSoftGDepthData, depthData.param);
            CameraPerformanceTestFile.traceEnd();
            LogUtil.i(TAG, "input.capturePP.process X cost(" + (System.currentTimeMillis() - startXx) + ") ret:" + ret);
            // The output list receives the same buffer that was passed to process; the engine's
            // return code is only logged.
            output.addOutputImageBuffer(depthData.mParallelOutputImageBuffer);
            if (mDump) {
                this.dumpImageBuffer(depthData.mParallelOutputImageBuffer, DataFormat.ByteBuffer, 10, false);
            }
        } else {
            LogUtil.e(TAG, "input.capturePP.process X skip by depthData.mArcSoftGDepthData is null");
        }

        LogUtil.d(TAG, "getInputTotalCaptureResultSize:" + input.getInputTotalCaptureResult().size());
        CameraPerformanceTestFile.traceBegin("4.appendNode");
        // Final encode listener. It takes either a software JPEG encoder output or a HAL encoder
        // output, stores the JPEG in mBokehJpegData and closes the encoder output.
        appendNode(input, depthData.mParallelOutputImageBuffer, parameter -> {
            if (parameter instanceof JpegEncodeNode.NodeOutput) {
                JpegEncodeNode.NodeOutput jpegEncodeNodeOutput = (JpegEncodeNode.NodeOutput) parameter;
                depthData.mBokehJpegData = jpegEncodeNodeOutput.getResultJpegData();
                jpegEncodeNodeOutput.close();
            } else {
				HALJpegEncodeNode.NodeOutput output1 = (HALJpegEncodeNode.NodeOutput) parameter;
                depthData.mBokehJpegData = output1.getResultJpegData();
                output1.close();
            }
            CameraPerformanceTestFile.traceEnd();
            LogUtil.e(TAG, "appendNode completed " + parameter);
        });
        CameraPerformanceTestFile.traceEnd();
        LogUtil.e(TAG, "EndOf bokeh");
        output.mDepthData = depthData;
    }

    /**
     * Builds a standalone image from the copying variant of the current buffer and encodes it to
     * JPEG through a task run with Runnable::run. The filter is applied when filterId is positive.
     * The listener stores the result in mOriginJpegData and closes the image, casting to the
     * software encoder output because JpegEncode is the only encoder added.
     */
    private void prepareOriginImage(BokehResult depthData, NodeInput input) {
        LogUtil.i(TAG, "prepareOriginImage E ");
        final ImageBuffer originPhotoSource = new ImageBuffer(depthData.mParallelOutputImageBuffer.getFormat(),
                depthData.mParallelOutputImageBuffer.getWidth(), depthData.mParallelOutputImageBuffer.getHeight(),
                getNv21FromImageBufferCopy(depthData.mParallelOutputImageBuffer), depthData.mParallelOutputImageBuffer.getRowStride(), 0);
        AlgoPostTask task = AlgoPostTask.Factory.createAlgoPostTaskSpecial(1, "attached", Runnable::run, false);
        task.setCompletedListener(output -> {
            depthData.mOriginJpegData = ((JpegEncodeNode.NodeOutput)output).getResultJpegData();
            originPhotoSource.close();
            LogUtil.i(TAG, "prepareOriginImage X mOriginJpegData:" + depthData.mOriginJpegData.getBytes().length);
        });
        if (input.filterId > 0) {
            task.addNodeParameter(AlgoName.Filter, new FilterNode.NodeInput().setFilterId(input.filterId));
        }
        // The task gets a copy of the extra data, while the main encode task receives the
        // original.
        task.setExtra(input.mExtra.copy());
        task.addNodeParameter(AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
        task.addImage(originPhotoSource);
        task.addTotalCaptureResult(input.getInputTotalCaptureResult().get(0));
    }

    /**
     * Serial path: depth first, then an optional beauty or portrait-repair task, then the blur,
     * then encoding. Because && binds tighter than ||, the extra task runs when beautyLevel is
     * positive, or when portrait repair is supported with a zoom of at least 2.0 and a face. The
     * restrict list and MutualExclusionSwitchUtil are not consulted here.
     */
    private void processSerial(NodeInput input, NodeOutput output, BokehResult depthData) {
        calculateDepthMap(input, depthData);
        CameraPerformanceTestFile.traceBegin("processSerial");
        if (input.beautyLevel > 0
                || ProductConfig.isSupportPortraitRepair
                && input.mExtra.getZoomRatio() >= 2.0f
                && mFaceExist) {
            // Its listener replaces mParallelOutputImageBuffer with the task's output image.
            AlgoPostTask task = AlgoPostTask.Factory.createAlgoPostTaskSpecial(1, "attached", Runnable::run);
            task.setExtra(input.mExtra);
            task.setCompletedListener(outputParameter -> {
                depthData.mParallelOutputImageBuffer = outputParameter.getOutputImageBuffer().get(0);
                LogUtil.e(TAG, "processSerial outputParameter " + outputParameter);
            });

            if (input.beautyLevel > 0) {
                task.addNodeParameter(AlgoName.Beauty, new BeautyNode.NodeInput()
                        .setBeautyLevel(input.beautyLevels));
            }
            if (ProductConfig.isSupportPortraitRepair
                    && input.mExtra.getZoomRatio() >= 2.0f
                    && mFaceExist) {
                task.addNodeParameter(AlgoName.PortraitRepair, new PortraitRepairNode.NodeInput()
                        .setModeImpl(input.mModeImpl));
            }
            task.addImage(depthData.mParallelOutputImageBuffer);
            task.addTotalCaptureResult(input.getInputTotalCaptureResult().get(0));
        }

        if (mDump) {
            dumpImageBuffer(depthData.mParallelOutputImageBuffer, DataFormat.ByteBuffer, -101, true);
        }
        // Without a depth map the blur is skipped and the unblurred buffer goes on to encoding
        // unchanged.
        if (depthData.mArcSoftGDepthData != null) {
            long startXx = System.currentTimeMillis();
            MASVLOffscreen inputImage = MASVLOffscreen.create(getNv21FromImageBuffer(depthData.mParallelOutputImageBuffer),
                    depthData.mParallelOutputImageBuffer.getWidth(),
                    depthData.mParallelOutputImageBuffer.getHeight(),
                    depthData.mParallelOutputImageBuffer.getRowStride()[0], 2050);
            LogUtil.i(TAG, "input.capturePP.process E " + inputImage);
            CameraPerformanceTestFile.traceBegin("2.bokeh process");
            long ret = input.capturePP.process(inputImage, depthData.mArcSoftGDepthData, depthData.param);
            CameraPerformanceTestFile.traceEnd();
            LogUtil.i(TAG, "input.capturePP.process X cost(" + (System.currentTimeMillis() - startXx) + ") ret:" + ret);
            if (mDump) {
                this.dumpImageBuffer(depthData.mParallelOutputImageBuffer, DataFormat.ByteBuffer, 10, false);
            }
        } else {
            LogUtil.e(TAG, "input.capturePP.process X skip by depthData.mArcSoftGDepthData is null");
        }
        // Same encode setup as appendNode: a filter or a watermark forces the software JPEG
        // encoder, otherwise the HAL encoder is used. The tuning image travels with the frame.
        AlgoPostTask task = AlgoPostTask.Factory.createAlgoPostTaskSpecial(1, "attached", Runnable::run, true);
        task.setExtra(input.mExtra);
        task.setCompletedListener(parameter -> {
            LogUtil.e(TAG, "processSerial " + parameter);
            if (parameter instanceof JpegEncodeNode.NodeOutput) {
                JpegEncodeNode.NodeOutput outputParameter = (JpegEncodeNode.NodeOutput) parameter;
                depthData.mBokehJpegData = outputParameter.getResultJpegData();
                outputParameter.close();
            } else {
                HALJpegEncodeNode.NodeOutput output1 = (HALJpegEncodeNode.NodeOutput) parameter;
                depthData.mBokehJpegData = output1.getResultJpegData();
                output1.close();
            }
            LogUtil.e(TAG, "appendNode completed " + parameter);
        });
        if (input.filterId > 0) {
            task.addNodeParameter(AlgoName.Filter, new FilterNode.NodeInput().setFilterId(input.filterId));
        }
        if (input.watermark > 0) {
            task.addNodeParameter(AlgoName.WaterMark, new WaterMarkNode.NodeInput().setWaterMarkStatus(input.watermark));
        }

        if (input.filterId > 0 || input.watermark > 0)
            task.addNodeParameter(AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
        else
            task.addNodeParameter(AlgoName.HALJpegEncode, new HALJpegEncodeNode.NodeInput());

        task.addImage(depthData.mParallelOutputImageBuffer);
        task.addTuningImage(input.getInputTuningImage().get(0));
        task.addTotalCaptureResult(input.getInputTotalCaptureResult().get(0));
        output.mDepthData = depthData;
        LogUtil.e(TAG, "EndOf bokeh " + output.mDepthData);
        CameraPerformanceTestFile.traceEnd();
    }

    /**
     * Entry point of the capture work. resort runs first so that index 0 of the HDR lists is the
     * EV0 frame for everything after it. The engine is reset once per capture before either path
     * uses it.
     */
    private void processCaptureImage(NodeInput input, NodeOutput output) {
        resort(input);

        final MakerNote makerNote = input.mExtra.getCaptureHolder().getMakerNote();
        // Maker-note tags record the mode, the blur level, the beauty level, and HDR or MFNR.
        makerNote.put("MODE", "BOKEH");
        makerNote.put("PROC", "DBK:" + input.mBokehLevel);
        makerNote.put("PROC", "BU:" + input.beautyLevel);
        makerNote.put("PROC", input.isHdr ? "HDR" : "MFNR");
        BokehResult depthData = new BokehResult();
        input.capturePP.reset();
        LogUtil.e(TAG, "createCapturePP capturePP.reset: " + input.capturePP );
        if (input.isParallelEnable) {
            processParallel(input, output, depthData);
        } else {
            processSerial(input, output, depthData);
        }
    }

    /**
     * Creates the final encode task for the blurred image. Filter and watermark steps are added
     * only when their values are positive. If either is present the software JpegEncode node is
     * used, otherwise HALJpegEncode, and the listener receives whichever encoder output results.
     */
    private void appendNode(NodeInput input, ImageBuffer inputImage, AlgoPostTask.OnPostTaskProcessListener listener) {
        AlgoPostTask processNode = AlgoPostTask.Factory.createAlgoPostTaskSpecial(1,"attached", Runnable::run,true);
        processNode.setCompletedListener(listener);
        processNode.setExtra(input.mExtra);
        if (input.filterId > 0) {
            processNode.addNodeParameter(AlgoName.Filter, new FilterNode.NodeInput().setFilterId(input.filterId));
        }
        if (input.watermark > 0) {
            processNode.addNodeParameter(AlgoName.WaterMark, new WaterMarkNode.NodeInput().setWaterMarkStatus(input.watermark));
        }
        if (input.filterId > 0 || input.watermark > 0)
            processNode.addNodeParameter(AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
        else
            processNode.addNodeParameter(AlgoName.HALJpegEncode, new HALJpegEncodeNode.NodeInput());

        processNode.addImage(inputImage);
        processNode.addTuningImage(input.getInputTuningImage().get(0));
        processNode.addTotalCaptureResult(input.getInputTotalCaptureResult().get(0));
    }

    /**
     * Executor backed by one HandlerThread started in the constructor, so posted jobs run one at a
     * time in submission order. Exceptions from a job are caught and printed so the thread keeps
     * serving later captures, and the trace section is closed either way.
     */
    private static class MyThreadExecutor implements Executor {
        Handler mHandler;
        HandlerThread mHandlerThread;
        String mAlgoList;
        MyThreadExecutor() {
            mHandlerThread = new HandlerThread("BokehParallelThread");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }

        @Override
        public void execute(Runnable command) {
            mHandler.post(() -> {
                // mAlgoList is read through the static instance at run time, so it shows the
                // latest value set, which can belong to a newer capture if jobs queue up.
                CameraPerformanceTestFile.traceBegin("bokeh_Parallel:" + sMyThreadExecutor.mAlgoList);
                try {
                    LogUtil.d("bokeh_Parallel", "bokeh_Parallel E " + sMyThreadExecutor.mAlgoList);
                    command.run();
                    LogUtil.d("bokeh_Parallel", "bokeh_Parallel X " + sMyThreadExecutor.mAlgoList);
                } catch (Exception x) {
                    x.printStackTrace();
                }
                CameraPerformanceTestFile.traceEnd();
            });
        }
    }


    /**
     * Configuration for one capture, built with chained setters. capturePP has to be set before
     * processing, because both paths call reset, calculateDepthMap and process on it.
     */
    public static class NodeInput extends BaseAlgoNode.BasicInput {
        ICapturePPEngine capturePP = null;
        public boolean isHdr;
        /**
         * Auxiliary frames owned by this input; calculateDepthMap closes and clears them.
         */
        private final List<ImageBuffer> mSlaverImage = new ArrayList<>();
        /**
         * The master and auxiliary sizes are read only by the zoom-dependent crop branch in
         * calculateDepthMap.
         */
        private Size mMasterSize;
        private Size mSlaverSize;
        int filterId;
        /**
         * Array handed to BeautyNode; the single beautyLevel decides whether beauty runs at all.
         */
        private int[] beautyLevels;
        int beautyLevel;
        int watermark;
        int mShineLevel;
        int mShineThreshold;
        /**
         * mBokehLevel is the blur level sent to the engine. mBeginBokehLevel is the starting value
         * from which face-based reduction derives a new mBokehLevel.
         */
        int mBokehLevel;
        int mBeginBokehLevel;
        AbstractModeImpl mModeImpl;
        /**
         * Algorithms barred for this capture. A null list blocks portrait repair wherever the list
         * is checked, because each check requires it to be non-null.
         */
        public List<AlgoName> mRestrictList;
        final boolean isParallelEnable = BOKEH_PARALLEL_ENABLED;

        public NodeInput setModeImpl(AbstractModeImpl mode) {
            mModeImpl = mode;
            return this;
        }

        /**
         * Lists the algorithms this capture may involve, with Bokeh first and an encoder last.
         * Portrait repair is listed whenever it is supported and not restricted, without the zoom
         * and face checks applied at run time. Beauty is listed on beautyLevel alone.
         */
        public List<AlgoName> calRealAlgoList() {
            List<AlgoName> algoList = new ArrayList<>();
            algoList.add(AlgoName.Bokeh);
            if (isHdr) {
                algoList.add(AlgoName.YuvHdr);
            }
            if (beautyLevel > 0) {
                algoList.add(AlgoName.Beauty);
            }
            if (ProductConfig.isSupportPortraitRepair) {
                if (mRestrictList != null && !mRestrictList.contains(AlgoName.PortraitRepair)) {
                    algoList.add(AlgoName.PortraitRepair);
                }
            }
            if(filterId > 0)
                algoList.add(AlgoName.Filter);
            if(watermark > 0) {
                algoList.add(AlgoName.WaterMark);
            }
            // The encoder entry mirrors appendNode: JpegEncode when a filter or watermark applies,
            // otherwise HALJpegEncode.
            if(filterId > 0 || watermark > 0) {
                algoList.add(AlgoName.JpegEncode);
            }
            else
                algoList.add(AlgoName.HALJpegEncode);

            return algoList;
        }

        @Override
        protected void onClose() {
            mModeImpl = null;
            super.onClose();
        }

        public NodeInput setHdr(boolean hdr) {
            isHdr = hdr;
            return this;
        }

        public List<ImageBuffer> getSlaverImageBuffer() {
            return mSlaverImage;
        }

        /**
         * Moves the frames into this input and empties the caller's list, passing ownership here.
         */
        public NodeInput addSlaverImageBuffer(List<ImageBuffer> slaverImage) {
            mSlaverImage.addAll(slaverImage);
            slaverImage.clear();
            return this;
        }

        public NodeInput addSlaverImageBuffer(ImageBuffer slaverImage) {
            mSlaverImage.add(slaverImage);
            return this;
        }


        public NodeInput setMasterSize(Size masterSize) {
            mMasterSize = masterSize;
            return this;
        }

        public NodeInput setSlaverSize(Size slaverSize) {
            mSlaverSize = slaverSize;
            return this;
        }

        public NodeInput setWatermark(int watermark) {
            this.watermark = watermark;
            return this;
        }

        public NodeInput setFilterId(int filterId) {
            this.filterId = filterId;
            return this;
        }

        public NodeInput setBeautyLevels(int[] beautyLevels) {
            this.beautyLevels = beautyLevels;
            return this;
        }

        public NodeInput setBeautyLevel(int beautyLevel) {
            this.beautyLevel = beautyLevel;
            return this;
        }

        public NodeInput setCapturePP(ICapturePPEngine capturePP) {
            this.capturePP = capturePP;
            return this;
        }

        public NodeInput setShineLevel(int shineLevel) {
            mShineLevel = shineLevel;
            return this;
        }

        public NodeInput setShineThreshold(int shineThreshold) {
            mShineThreshold = shineThreshold;
            return this;
        }

        public NodeInput setBokehLevel(int bokehLevel) {
            mBokehLevel = bokehLevel;
            return this;
        }

        public NodeInput setBeginBokehLevel(int level) {
            mBeginBokehLevel = level;
            return this;
        }

        public NodeInput setRestrictList(List<AlgoName> list) {
            mRestrictList = list;
            return this;
        }
    }

    /**
     * Carries the BokehResult; mDepthData is set at the end of either processing path.
     */
    public static class NodeOutput extends BaseAlgoNode.BasicOutput {
        BokehResult mDepthData;
        NodeOutput(NodeInput input) {
            super(input);
        }

        public BokehResult getDepthData() {
            return mDepthData;
        }
    }
}
