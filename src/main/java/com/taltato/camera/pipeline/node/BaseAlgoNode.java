/*
 * Runs a chain of camera image-processing nodes: each node's process() can dump its input, then
 * times and runs the subclass algorithm through doProcess() under adjusted thread priority and CPU
 * sets. It then moves its output into the next node's stored input with setPreviousOutput() and
 * recurses, so the caller gets back the last node's output. BasicInput and BasicOutput carry
 * images, capture results, tuning images, a parameter map and an offline handler between nodes.
 * Closing an output also closes its input and gives dequeued images back to their RW provider,
 * while setPreviousOutput() first drops the output's references so that close no longer reaches
 * the moved data. setInputParameter() and setNextNode() must be called on every node before
 * process(). All dump file names share one static date prefix set by setDumpDate().
 */
package com.taltato.camera.pipeline.node;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.os.Process;
import android.util.Size;

import com.taltato.algolib.boost.Boost;
import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.camera.mode.CameraSlowMotionMode;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.AlgoUtil;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.camera.pipeline.boost.CpuScheduler;
import com.taltato.common.ImageBuffer;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.SystemProperties;
import com.taltato.yuvutils.YuvUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * T and R are the concrete input and output types of a node; setInputParameter and setNextNode
 * cast to them unchecked, so a wrongly typed argument fails only where the value is later used as
 * T or R.
 */
public abstract class BaseAlgoNode<T extends BaseAlgoNode.BasicInput, R extends BaseAlgoNode.BasicOutput>
        implements IAlgoNode {
    /**
     * Per-node log tag, the "Algo_" prefix followed by the algorithm name, for example
     * "Algo_UltraHdr" for the UltraHdr node.
     */
    public final String TAG = TAG_PER + getAlgoName();
    private static final String TAG_PER = "Algo_";
    /**
     * Shared by every node through setDumpDate; the pattern gives a timestamp down to milliseconds
     * for the start of each dump file name.
     */
    private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat("yyyyMMdd-hhmmssSSS",
            Locale.US);
    /**
     * Stays null until setDumpDate is called, so dump names written before that start with "null".
     */
    protected static String sDumpDate;
    /**
     * Read once in the constructor; when true, process() writes every input and output buffer to
     * the app cache dump folder.
     */
    final boolean mDump;
    OnNodeProcessListener mOnNodeProcessListener;
    /**
     * Next node in the chain; null marks the last node, whose output process() returns without a
     * pass check.
     */
    private BaseAlgoNode<T, R> mNextNode;
    private T mInputParameter;
    private R mOutputParameter;
    /**
     * Position of this node in the chain, used only in log prefixes and dump file names.
     */
    protected int mIndex;
    /**
     * Wall-clock milliseconds of the last doProcess call, measured in process() and excluding
     * dumping and the downstream nodes.
     */
    long mTimeCost;

    protected BaseAlgoNode() {
        StringBuilder builder = new StringBuilder();
        // Builds the property key "vendor.camera.capture.algo.dump.<algoName>", so dumping can be
        // switched on for one algorithm at a time.
        builder.append("vendor.camera.capture").append(".algo").append(".dump").append(".").append(getAlgoName());
        mDump = SystemProperties.getBoolean(builder.toString(), false);
        LogUtil.d(TAG, "dump prop:" + builder + " = " + mDump);
    }

    @Override
    public void setIndex(int index) {
        mIndex = index;
    }

    public static void setDumpDate(long time) {
        // Static, so one call sets the prefix for every node's dumps; call it before a capture so
        // all files of that capture share one prefix.
        sDumpDate = sSimpleDateFormat.format(new Date(time));
    }

    /**
     * Strips everything up to the last dot of the runtime class name, so "a.b.Outer$Inner" becomes
     * "Outer$Inner"; a name with no dot is kept whole because lastIndexOf returns -1 and
     * substring(0) is used.
     */
    private static String getInnerName(Object obj) {
        String name = obj.getClass().getName();
        try {
            int lastIndexOf = name.lastIndexOf(".");
            name = name.substring(lastIndexOf + 1);
        } catch (Exception ignore) {
        }
        return name;
    }

    protected void dumpInput(T inputParameter) {
        // The list position serves as the frame number in the dump name, so the third buffer is
        // written as frame[2].
        List<ImageBuffer> imageBufferList = inputParameter.getInputImageBuffer();
        int index = 0;
        for (ImageBuffer imageBuffer : imageBufferList) {
            dumpImageBuffer(imageBuffer, inputParameter.getInputFormat(), index, true);
            index++;
        }
    }

    protected void dumpImageBuffer(ImageBuffer imageBuffer, DataFormat dataFormat, int index, boolean isInput) {
        // The input or output format decides how bytes are taken out of the buffer; it is set from
        // the first buffer in transformDataCollector or from the previous output's format.
        switch (dataFormat) {
            case ByteArray:
                saveDumpData(imageBuffer.getBytes(), imageBuffer.getWidth(), imageBuffer.getHeight(), index,
                        imageBuffer.getFormat(), isInput);
                break;
            case ByteBuffer:
                // The plane count picks the dumpData call: one plane passes its own stride for
                // both strides, two planes pass Y and interleaved chroma, and three pass Y, U and
                // V with the U stride; any other count writes nothing.
                if (imageBuffer.getByteBuffers().length == 1) {
                    YuvUtils.dumpData(imageBuffer.getByteBuffers()[0], null, null,
                            imageBuffer.getRowStride()[0], imageBuffer.getRowStride()[0],
                            imageBuffer.getHeight(),
                            getDumpName(imageBuffer.getWidth(), imageBuffer.getHeight(), index,
                                    ImageFormat.NV21, isInput), "");
                } else if (imageBuffer.getByteBuffers().length == 2) {
                    YuvUtils.dumpData(imageBuffer.getByteBuffers()[0], imageBuffer.getByteBuffers()[1], null,
                            imageBuffer.getRowStride()[0], imageBuffer.getRowStride()[1],
                            imageBuffer.getHeight(),
                            getDumpName(imageBuffer.getWidth(), imageBuffer.getHeight(), index,
                                    ImageFormat.NV21, isInput), "");
                } else if (imageBuffer.getByteBuffers().length == 3) {
                    YuvUtils.dumpData(imageBuffer.getByteBuffers()[0], imageBuffer.getByteBuffers()[1],
                            imageBuffer.getByteBuffers()[2],
                            imageBuffer.getRowStride()[0], imageBuffer.getRowStride()[1],
                            imageBuffer.getHeight(),
                            getDumpName(imageBuffer.getWidth(), imageBuffer.getHeight(), index,
                                    ImageFormat.NV21, isInput), "");
                }
                break;
            case ImageRef:
            case Image:
                // Image and ImageRef buffers are first turned into an Image so the Image overload
                // can choose RAW or YUV handling from the image's own format.
                saveDumpData(AlgoUtil.convertImageFromImageBuffer(imageBuffer), index, isInput,
                        imageBuffer.getRotation());
                break;
        }
    }

    protected void saveDumpData(Image image, int frameType, boolean isInput, int rotation) {
        // Only RAW_SENSOR and YUV_420_888 images are written; any other image format is skipped
        // without a log.
        switch (image.getFormat()) {
            case ImageFormat.RAW_SENSOR:
                // RAW images are copied into a byte buffer first and then go through the
                // byte-array overload, which picks the ".raw" suffix.
                ImageBuffer rawData = SubModeUtil.getRawBuffer(image, null);
                saveDumpData(rawData.getBytes(), rawData.getWidth(), rawData.getHeight(), frameType,
                        image.getFormat(), isInput);
                break;
            case ImageFormat.YUV_420_888:
                LogUtil.i(TAG, "width:" + image.getWidth() + "," + image.getPlanes()[0].getRowStride());
                YuvUtils.dumpData(image.getPlanes()[0].getBuffer(), image.getPlanes()[1].getBuffer(),
                        image.getPlanes()[2].getBuffer(),
                        image.getPlanes()[0].getRowStride(), image.getPlanes()[1].getRowStride(),
                        image.getHeight(),
                        getDumpName(image.getWidth(), image.getHeight(), frameType, image.getFormat(),
                                isInput), "");
                break;
            default:
                break;
        }
    }

    protected void saveDumpData(byte[] data, int width, int height, int frameNum, int format,
                                boolean isInput) {
        // Files land in the app cache dir under "dump/", for example
        // "<date>_in_<algo>_node[1]_frame[0]_<extra>_[4000x3000].raw" for the first RAW input of
        // node 1.
        String savePath = ContextUtil.sAppContext.getCacheDir().getAbsolutePath() + "/dump/";
        AlgoName algoName = getAlgoName();
        // Subclasses add their own tag to the name through dumpExtra; it is passed the stored
        // input and output, not the buffer being dumped.
        String extra = dumpExtra(mInputParameter, mOutputParameter, frameNum, format, isInput);
        String fileName = sDumpDate + (isInput ? "_in_" : "_out_") + algoName + "_node[" + mIndex +
                "]_frame[" + frameNum + "]_" + extra + "_[" + width + "x" + height + "]";
        String pictureName = getSuffix(format);
        LogUtil.d(TAG, getLogPrefix() + " dumpPicture：" + savePath + fileName + pictureName);
        SubModeUtil.saveData(data, savePath, fileName + pictureName);
    }

    /**
     * Returns only the file name; the cache path is built here for the log line alone and is not
     * part of the returned value.
     */
    protected String getDumpName(int width, int height, int frameType, int format,
                                 boolean isInput) {
        String path = ContextUtil.sAppContext.getCacheDir().getAbsolutePath() + "/dump/";
        String fileName = sDumpDate + (isInput ? "_in_" : "_out_") + getAlgoName() + "_node[" +
                mIndex + "]_frame[" + frameType + "]_" + dumpExtra(mInputParameter,
                mOutputParameter, frameType, format, isInput) + "_[" + width + "x" +
                height + "]";
        String dumpName = fileName + getSuffix(format);
        LogUtil.d(TAG, "getDumpName:" + path + dumpName);
        return dumpName;
    }

    /**
     * Formats not listed fall back to ".dump"; YUV_420_888 and NV21 both map to ".yuv".
     */
    protected String getSuffix(int format) {
        String suffix = ".dump";
        switch (format) {
            case ImageFormat.RAW_SENSOR:
                suffix = ".raw";
                break;
            case ImageFormat.JPEG:
                suffix = ".jpeg";
                break;
            case ImageFormat.YUV_420_888:
            case ImageFormat.NV21:
                suffix = ".yuv";
                break;
            default:
                break;
        }
        return suffix;
    }

    protected void dumpOutput(R mOutputParameter) {
        // The parameter shadows the field of the same name; the output passed in from process() is
        // what gets dumped.
        List<ImageBuffer> imageBufferList = mOutputParameter.getOutputImageBuffer();
        int index = 0;
        for (ImageBuffer imageBuffer : imageBufferList) {
            dumpImageBuffer(imageBuffer, mOutputParameter.getOutputFormat(), index, false);
            index++;
        }
    }

    @Override
    public void setNodeProcessListener(OnNodeProcessListener onNodeProcessListener) {
        mOnNodeProcessListener = onNodeProcessListener;
    }

    @Override
    public void setInputParameter(final BasicInput inputParameter) {
        // The stored input is what process() passes down the chain and what getPriority,
        // getFutureNodeInput and prepareUltraHdrImage read, so it must be set before the chain
        // runs.
        mInputParameter = cast(inputParameter);
    }

    @Override
    public void setNextNode(IAlgoNode nextNode) {
        mNextNode = cast(nextNode);
    }

    @Override
    public BaseAlgoNode<T, R> getNextNode() {
        return mNextNode;
    }

    /**
     * Closing the input here releases its handler, tuning images after the first and, when the
     * input has an RW output type, its image buffers; the output built from it keeps its own
     * images.
     */
    protected void onProcessFinished(final T input) {
        LogUtil.i(TAG, getLogPrefix() + " onProcessFinished input:" + input + ",output:" + mOutputParameter);
        if (input != null) {
            input.close();
        }
    }

    private R doProcess(final T input) {
        // Setting the tag first lets the output built from this input log under the same node tag.
        input.mTAG = TAG;
        // The output is created before any CPU or priority change, so an RW output type dequeues
        // its images from the provider here, outside the try block that handles algorithm
        // failures.
        mOutputParameter = onCreateOutput(input);
        boolean needBindSmallCore = CameraSlowMotionMode.isNeedBindSmallCore();
        LogUtil.d(TAG, "getCurrentModeId:" + needBindSmallCore);
        if (needBindSmallCore) {
            // In slow-motion capture the current thread is pinned to cores 0 and 1.
            Boost.bindCores(new int[]{0, 1});
        }
        if (this instanceof ReprocessNode) {
            // A reprocess node widens the camera HAL CPU set to the full set before running.
            ContextUtil.adjustCpuSetCpus(ContextUtil.sCameraHalCpuGroup, ContextUtil.sCpuSetFull, -1);
        }
        boolean isBokehParallelThread = "BokehParallelThread".equals(Thread.currentThread().getName());
        // For algorithms listed in the scheduler's limit set, once all post tasks are collected,
        // the HAL CPU set is narrowed to the small cores for the duration of the call.
        boolean isNeedLimitHalAlgo = CpuScheduler.sNeedLimitHalAlgo.contains(getAlgoName())
                && AlgoPostTask.Factory.isAllTaskCollected();
        if (isNeedLimitHalAlgo) {
            ContextUtil.adjustCpuSetCpus(ContextUtil.sCameraHalCpuGroup, ContextUtil.sCpuSetSmall, -1);
        }
        int priority = getPriority();
        // -20 is used as the "no change" value returned by getPriority; only -10 and other values
        // cause a change here, and the finally block sets the thread back to -20 rather than to
        // its earlier priority.
        if (priority != -20) {
            try {
                Process.setThreadPriority(getPriority());
            } catch (Exception ignore) {
            }
        }
        try {
            // The subclass return code is stored on the output; checkProcessPass later treats only
            // 0 as success.
            mOutputParameter.mRetCode = onAlgoMethodCall(input, mOutputParameter);
        } catch (Exception e) {
            // On failure both input and output are closed before the exception is rethrown, so
            // callers must not close or reuse them again.
            onError(input, mOutputParameter);
            throw e;
        } finally {
            if (priority != -20) {
                try {
                    Process.setThreadPriority(-20);
                } catch (Exception ignore) {
                }
            }

            // The full HAL CPU set is restored only when it was narrowed above and the thread is
            // not "BokehParallelThread", so on that thread the narrowed set stays in force.
            if (isNeedLimitHalAlgo && !isBokehParallelThread) {
                ContextUtil.adjustCpuSetCpus(ContextUtil.sCameraHalCpuGroup, ContextUtil.sCpuSetFull, -1);
            }
        }
        // Closes the stored input, which is the same object process() received when the node is
        // reached through the chain.
        onProcessFinished(mInputParameter);
        return mOutputParameter;
    }

    /**
     * Needs mInputParameter and its extra to be set, since the preview size is read from them
     * before the algorithm name is checked.
     */
    private int getPriority() {
        int priority_max = -20;
        final Size previewSize = mInputParameter.mExtra.getPreviewSize();
        switch (getAlgoName()) {
            case RawDeepDenoise:
            case STRawHdr:
                if (previewSize != null) {
                    boolean adjustThreadPriority;
                    // Example: a 1920x1080 preview gives 1.7778, within 0.03 of the first target,
                    // so priority becomes -10; a 1440x1080 preview gives 1.333, matches neither
                    // target and keeps -20.
                    double ratio = previewSize.getWidth() * 1.0f / previewSize.getHeight();
                    adjustThreadPriority = Math.abs(1.7778 - ratio) <= 0.03f ||
                            Math.abs(2.217 - ratio) <= 0.03f;
                    if (adjustThreadPriority) {
                        priority_max = -10;
                    }
                }
                break;
            default:
                break;
        }
        LogUtil.d(TAG, "PreviewSize:" + previewSize + ",priority:" + priority_max + " getAlgoName:" + getAlgoName());
        return priority_max;
    }

    /**
     * Searches from this node forward, comparing enum constants by identity, and returns the first
     * match's stored input, or null when no later node has that algorithm.
     */
    protected <TT> TT getFutureNodeInput(AlgoName algoName) {
        IAlgoNode node = this;
        while (node != null && (node.getAlgoName() != algoName)) {
            node = node.getNextNode();
        }
        BaseAlgoNode mNode = cast(node);
        return mNode != null ? cast(mNode.mInputParameter) : null;
    }

    /**
     * Converts this node's first output image into a P010 image for a later UltraHdr node; it does
     * nothing unless both an UltraHdr node and an RW output size are found further down the chain.
     */
    protected void prepareUltraHdrImage(final Rect rect) {

        final T input = mInputParameter;
        final R outY = mOutputParameter;

        UltraHdrNode.NodeInput ultraHdrInput = null;
        BaseAlgoNode nextNode = this;
        Size sizeP010 = null;

        // If several UltraHdr nodes follow, the last one wins; sizeP010 likewise ends as the size
        // of the last following node with an input, and this node's own input is never checked for
        // a size.
        while (nextNode != null) {
            AlgoName algoName = nextNode.getAlgoName();
            if (algoName == AlgoName.UltraHdr) {
                ultraHdrInput = cast(nextNode.mInputParameter);

            }
            nextNode = nextNode.getNextNode();
            if (nextNode != null && nextNode.mInputParameter != null
                    && nextNode.mInputParameter.getRWImageOutputSize() != null) {
                sizeP010 = nextNode.mInputParameter.getRWImageOutputSize();
                LogUtil.d(TAG, "find NodeName :" + nextNode.getAlgoName() + ", size:" + sizeP010.toString());
            }
        }

        long start = System.currentTimeMillis();
        if (ultraHdrInput != null && sizeP010 != null) {
            int p010Width = sizeP010.getWidth();
            int p010Height = sizeP010.getHeight();
            Image y = AlgoUtil.convertImageFromImageBuffer(outY.getOutputImageBuffer().get(0));

            // The P010 target is dequeued from the shared P010 provider at the found size and
            // later handed to the UltraHdr input, which takes over the image.
            Image p010 = RWImageProvider.Factory.getRWImageProvider(
                            RWImageProvider.Type.P010, p010Width, p010Height)
                    .dequeueInputImage();
            LogUtil.d(TAG, "UltraHdrNode p010 width:" + p010.getWidth() + ", height:" + p010.getHeight());

            List<Image> yuvOut = new ArrayList<>();
            List<Image> p010Out = new ArrayList<>();

            yuvOut.add(y);
            p010Out.add(p010);

            // Mode 3 with a null HDR size; createOfflineHandler reads the sizes from the first YUV
            // and P010 images.
            OfflineHandler offlineHandler = createOfflineHandler(3, yuvOut, p010Out, null);

            Map<Object, Object> param = input.getInputParamMap();
            // A crop region already in the parameter map is kept; otherwise it is copied from the
            // first capture result's request, if that request has one.
            if (!param.containsKey(CaptureRequest.SCALER_CROP_REGION)) {
                TotalCaptureResult mTotalCaptureResult = input.getInputTotalCaptureResult().get(0);
                Rect region = mTotalCaptureResult.getRequest().get(CaptureRequest.SCALER_CROP_REGION);
                if (region != null) {
                    param.put(CaptureRequest.SCALER_CROP_REGION, region);
                }
            }

            // The tuning hint runs before and again after the optional crop override, so
            // subclasses see both states of the map.
            putHintForCustomTuning(param, input);

            // A non-null rect replaces any crop region and marks the UltraHdr input as a night
            // capture.
            if (rect != null) {
                param.put(CaptureRequest.SCALER_CROP_REGION, rect);
                ultraHdrInput.setNight(true);
            }
            putHintForCustomTuning(param, input);
            int ret;
            try {
                // The tuning image is taken from the first input tuning buffer's image reference,
                // so at least one tuning image with a reference must be present.
                ret = offlineHandler.processHWBuffer(yuvOut, p010Out, input.getInputTotalCaptureResult(),
                        input.getInputTuningImage().get(0).getImageRef().get(), param);
            } finally {
                // The handler is released even when processing throws; the return code is only
                // logged and does not stop the P010 image being handed on.
                offlineHandler.release();
            }
            LogUtil.d(TAG, "ret = " + ret);
            LogUtil.d(TAG, "UltraHdrNode p010 time:" + (System.currentTimeMillis() - start));

            ultraHdrInput.setRawImage(new ImageBuffer(p010));
        }
    }

    protected abstract R onCreateOutput(T input);

    protected abstract int onAlgoMethodCall(T input, R output);

    /**
     * Subclasses can override this to accept other return codes; process() calls it only when a
     * next node exists.
     */
    protected boolean checkProcessPass(R output) {
        return output.mRetCode == 0;
    }

    protected String getLogPrefix() {
        return "[" + mIndex + "/" + getClass().getSimpleName() + "]";
    }

    @Override
    public BasicOutput process(BasicInput parameter) {
        CameraPerformanceTestFile.traceBegin("algo_" + getAlgoName());
        if (mDump) {
            // The dump runs before the start callback, so dump time is not part of mTimeCost but
            // is inside the trace section.
            dumpInput(cast(parameter));
        }
        LogUtil.i(TAG, getLogPrefix() + " process E");
        if (mOnNodeProcessListener != null) {
            mOnNodeProcessListener.onNodeProcessStart(this);
        }
        long timeStamp = System.currentTimeMillis();
        BasicOutput process = doProcess(cast(parameter));
        mTimeCost = System.currentTimeMillis() - timeStamp;
        if (mOnNodeProcessListener != null) {
            mOnNodeProcessListener.onNodeProcessCompleted(this);
        }
        LogUtil.i(TAG, getLogPrefix() + " process X cost [" + mTimeCost + "ms] ret:" + process.mRetCode);
        if (mDump) {
            dumpOutput(cast(process));
        }
        CameraPerformanceTestFile.traceEnd();

        if (mNextNode != null) {
            // A failing intermediate output is closed, which also closes its input, and the
            // RuntimeException stops the rest of the chain.
            if (!checkProcessPass(cast(process))) {
                process.close();
                throw new RuntimeException("Process failed " + process.mRetCode);
            }

            // The next node's stored input collects this output's data; setPreviousOutput then
            // clears the output's references so closing it later does not release what moved.
            mNextNode.mInputParameter.setPreviousOutput(process);
            process = cast(mNextNode.process(mNextNode.mInputParameter));
        }
        // After recursion this is the last node's output, not this node's.
        return process;
    }

    @Override
    public long getTimeCost() {
        return mTimeCost;
    }

    /**
     * Overrides should keep the closes or release what they replace; doProcess calls this before
     * rethrowing any algorithm exception.
     */
    protected void onError(final T input, final R output) {
        if (input != null) {
            input.close();
        }
        if (output != null) {
            output.close();
        }
    }

    /**
     * Empty hook; prepareUltraHdrImage calls it twice so subclasses can add tuning keys to the map
     * sent to the offline handler.
     */
    protected void putHintForCustomTuning(final Map<Object, Object> tuningParams, final BasicInput input) {
    }

    /**
     * Default tag is empty, which leaves two adjacent underscores in dump names.
     */
    protected String dumpExtra(T bp, R ba, int frameNum, int format, boolean isInput) {
        return "";
    }

    protected OfflineHandler createOfflineHandler(int mode, List<Image> inputYuv, List<Image> hbdOut, Size mHdrOutSize) {
        // -1 is BasicInput's default offline mode, so a node that never called setOfflineMode is
        // rejected here.
        if (mode == -1) {
            throw new IllegalArgumentException("Mode not set");
        }
        // Both lists must hold at least one image; sizes and formats come only from their first
        // entries.
        int inWidth = inputYuv.get(0).getWidth();
        int inHeight = inputYuv.get(0).getHeight();
        int inFmt = inputYuv.get(0).getFormat();
        int outWidth = hbdOut.get(0).getWidth();
        int outHeight = hbdOut.get(0).getHeight();
        int outFmt = hbdOut.get(0).getFormat();

        final OfflineHandler mHdrHandler = new OfflineHandler();
        LogUtil.i(TAG, "[inFmt:" + inFmt + ",inWidth:" + inWidth + ",inHeight:" + inHeight + "]" + "  mode:" + mode +
                " ==> [outFmt：" + outFmt + ",outWidth:" + outWidth + ",outHeight:" + outHeight + "]");

        // A 20-entry array passed to initialize along with the formats and sizes.
        long[] offlineInfo = new long[20];
        mHdrHandler.initialize(inFmt, inWidth, inHeight,
                outFmt, mode == 0 ? mHdrOutSize.getWidth() : outWidth, mode == 0 ? mHdrOutSize.getHeight() : outHeight,
                mode, offlineInfo);
        LogUtil.i(TAG, "createOfflineHandler = " + mHdrHandler);
        return mHdrHandler;
    }

    /**
     * Appends the collector's images, tuning images and capture results to whatever the input
     * already holds and replaces its handler; the format is only set when at least one image
     * buffer is present, otherwise it stays as before.
     */
    public static void transformDataCollector(AlgoName algoName, BasicInput input, DataCollector collector) {
        input.mInputImageBuffer.addAll(collector.getImageBuffer());
        input.mInputHandler = collector.getHandler();
        input.mInputTuningImage.addAll(collector.getTuningImageBuffer());
        input.mInputTotalCaptureResult.addAll(collector.getTotalCaptureResult());
        if (input.mInputImageBuffer.size() > 0) {
            input.mInputFormat = getDataFormat(input.mInputImageBuffer.get(0));
        }
        LogUtil.i(TAG_PER + algoName, algoName + " transformDataCollector InputImageBuffer " + input.mInputImageBuffer);
    }

    /**
     * Checks run in order, so a buffer holding both an Image and a reference is treated as Image,
     * and one with none of the three is treated as a byte array.
     */
    private static DataFormat getDataFormat(ImageBuffer buffer) {
        if (buffer.getImage() != null) {
            return DataFormat.Image;
        } else if (buffer.getImageRef() != null) {
            return DataFormat.ImageRef;
        } else if (buffer.getByteBuffers() != null) {
            return DataFormat.ByteBuffer;
        } else {
            return DataFormat.ByteArray;
        }
    }

    public enum DataFormat {
        Image,
        ImageRef,
        ByteArray,
        ByteBuffer,
    }

    /**
     * Result of one node; process() either hands it to the next node via setPreviousOutput or
     * returns it to the caller, who then owns closing it.
     */
    public static abstract class BasicOutput {
        private final Map<Object, Object> mOutputParamMap = new HashMap<>();
        private final List<ImageBuffer> mOutputImageBuffer = new ArrayList<>();
        private final List<TotalCaptureResult> mOutputTotalCaptureResult = new ArrayList<>();
        private final List<ImageBuffer> mOutputTuningImage = new ArrayList<>();
        protected int mRetCode;
        protected String mTAG;
        protected BasicInput mInputParameter;
        private RWImageProvider mRWImageProvider;
        private OfflineHandler mOutputHandler;
        private JpegData mResultJpegData;
        private DataFormat mOutputFormat;
        private boolean isClosed = false;

        /**
         * A null input gives an empty output with no tag, no provider and no preallocated images.
         */
        BasicOutput(BasicInput inputParameter) {
            if (inputParameter == null) {
                return;
            }
            mInputParameter = inputParameter;
            mTAG = mInputParameter.mTAG;
            // Only when the input set an RW output type are images taken from the provider; the
            // count defaults to 1 and the size to the first input buffer's size, for example 2
            // images of 4000x3000 for setRWImageOutputNumber(2) with no explicit size.
            if (mInputParameter.mRWOutType != null) {
                int rwOutNumber = mInputParameter.mRWOutNumber;
                Size rWImageOutputSize = mInputParameter.getRWImageOutputSize();
                mRWImageProvider = RWImageProvider.Factory.getRWImageProvider(mInputParameter.mRWOutType,
                        rWImageOutputSize.getWidth(), rWImageOutputSize.getHeight());
                for (int i = 0; i < rwOutNumber; i++) {
                    Image image = mRWImageProvider.dequeueInputImage();
                    // These wrapped images are the ones onClose queues back to the provider.
                    mOutputImageBuffer.add(new ImageBuffer(image, true));
                }
                LogUtil.i(mTAG, "latest:" + mInputParameter.isLatestNode + " createOutputImage:" + mOutputImageBuffer);
            }
        }

        public void setOutputHandler(OfflineHandler handler) {
            mOutputHandler = handler;
        }

        public void addOutputTuningImage(ImageBuffer buffer) {
            mOutputTuningImage.add(buffer);
        }

        public void addOutputTuningImage(List<ImageBuffer> buffers) {
            mOutputTuningImage.addAll(buffers);
        }

        public void addOutputImageBuffer(List<ImageBuffer> buffers) {
            mOutputImageBuffer.addAll(buffers);
        }

        public void addOutputImageBuffer(ImageBuffer buffer) {
            mOutputImageBuffer.add(buffer);
        }

        public void addOutputTotalCaptureResult(List<TotalCaptureResult> result) {
            mOutputTotalCaptureResult.addAll(result);
        }

        public void addOutputTotalCaptureResult(TotalCaptureResult mResult) {
            mOutputTotalCaptureResult.add(mResult);
        }

        /**
         * Replaces the map with a copy of the given one; null just empties it.
         */
        public void setOutputParamMap(Map<Object, Object> resultMap) {
            mOutputParamMap.clear();
            if (resultMap != null) {
                mOutputParamMap.putAll(resultMap);
            }
        }

        public List<ImageBuffer> getOutputImageBuffer() {
            return mOutputImageBuffer;
        }

        public List<TotalCaptureResult> getOutputTotalCaptureResult() {
            return mOutputTotalCaptureResult;
        }

        /**
         * Both size getters read the first output buffer and throw IndexOutOfBoundsException when
         * there are no output buffers.
         */
        public int getOutWidth() {
            return mOutputImageBuffer.get(0).getWidth();
        }

        public int getOutHeight() {
            return mOutputImageBuffer.get(0).getHeight();
        }

        public void setOutputFormat(DataFormat format) {
            mOutputFormat = format;
        }

        public DataFormat getOutputFormat() {
            return mOutputFormat;
        }

        public void setResultJpegData(JpegData jpegData) {
            mResultJpegData = jpegData;
        }

        public JpegData getResultJpegData() {
            // Throws instead of returning null, so only call this on outputs that set JPEG data.
            if (mResultJpegData == null) {
                throw new UnsupportedOperationException("Only HALJpegEncode or JpegEncodeNode has ResultJpegData");
            }
            return mResultJpegData;
        }

        /**
         * Drops references without closing or releasing anything, because setPreviousOutput has
         * just moved these objects into the next input, which now owns them.
         */
        private void clearRef() {
            LogUtil.i(mTAG, "clearRef:");
            mInputParameter = null;
            mOutputHandler = null;
            mOutputTuningImage.clear();
            mOutputImageBuffer.clear();
            mOutputTotalCaptureResult.clear();
            mRWImageProvider = null;
            mOutputParamMap.clear();
        }

        /**
         * Runs the input's close first, then gives back any output image that has an Image while a
         * provider is present, including images added by the subclass.
         */
        protected void onClose() {
            boolean latestNode = false;
            if (mInputParameter != null) {
                latestNode = mInputParameter.isLatestNode;
                mInputParameter.close();
                mInputParameter = null;
            }
            for (int i = 0; i < mOutputImageBuffer.size(); i++) {
                ImageBuffer imageBuffer = mOutputImageBuffer.get(i);
                if (imageBuffer.getImage() != null && mRWImageProvider != null) {
                    mRWImageProvider.queueInputImage(imageBuffer.getImage());
                }
            }
            mOutputImageBuffer.clear();

            LogUtil.i(mTAG, getInnerName(this) + ",latestNode:" + latestNode + ",this@" + Integer.toHexString((hashCode())));
            // Tuning images are closed and cleared only when the input was marked as the latest
            // node; otherwise the list is left as it is.
            if (latestNode) {
                for (ImageBuffer imageBuffer : mOutputTuningImage) {
                    imageBuffer.close();
                }
                mOutputTuningImage.clear();
            }
            mOutputTotalCaptureResult.clear();
            if (mOutputHandler != null) {
                mOutputHandler.release();
            }
            mOutputHandler = null;
            mOutputParamMap.clear();
            mRWImageProvider = null;
        }

        @Override
        public String toString() {
            return getInnerName(this) + "@" + Integer.toHexString((hashCode())) + " {" +
                    "mOutputHandler=" + mOutputHandler +
                    ", mOutputParamMap=" + mOutputParamMap +
                    ", mOutputImageBuffer=" + mOutputImageBuffer +
                    ", mOutputTotalCaptureResult=" + mOutputTotalCaptureResult +
                    ", mOutputTuningImage=" + mOutputTuningImage +
                    ", isClosed=" + isClosed +
                    '}';
        }

        /**
         * The flag is set before onClose, so a second close, even one made from inside onClose,
         * does nothing.
         */
        public final void close() {
            if (!isClosed) {
                LogUtil.i(mTAG, getInnerName(this) + " Close E this@" + Integer.toHexString((hashCode())));
                isClosed = true;
                onClose();
                LogUtil.i(mTAG, getInnerName(this) + " Close X this@" + Integer.toHexString((hashCode())));
            }
        }
    }

    /**
     * Input of one node, filled either from a DataCollector through transformDataCollector or from
     * the previous node's output through setPreviousOutput.
     */
    public static abstract class BasicInput {
        private final Map<Object, Object> mInputParamMap = new HashMap<>();
        private final List<ImageBuffer> mInputImageBuffer = new ArrayList<>();
        private final List<TotalCaptureResult> mInputTotalCaptureResult = new ArrayList<>();
        private final List<ImageBuffer> mInputTuningImage = new ArrayList<>();
        protected String mTAG;
        protected DataCollector.Extra mExtra;
        private OfflineHandler mInputHandler;
        private boolean isClosed = false;
        private RWImageProvider.Type mRWOutType;
        /**
         * Number of images BasicOutput dequeues when an RW output type is set.
         */
        private int mRWOutNumber = 1;
        private Size mRWImageOutputSize;
        private DataFormat mInputFormat;
        /**
         * -1 means unset, which createOfflineHandler rejects.
         */
        private int mOfflineMode = -1;
        /**
         * Marks the final node's input; an output whose input has this set also closes its tuning
         * images on close.
         */
        private boolean isLatestNode;

        public int getImageCount() {
            return mInputImageBuffer.size();
        }

        public List<TotalCaptureResult> getInputTotalCaptureResult() {
            return mInputTotalCaptureResult;
        }

        public List<ImageBuffer> getInputTuningImage() {
            return mInputTuningImage;
        }

        public List<ImageBuffer> getInputImageBuffer() {
            return mInputImageBuffer;
        }

        public Map<Object, Object> getInputParamMap() {
            return mInputParamMap;
        }

        public BasicInput setInputParamMap(Map<Object, Object> inputParams) {
            mInputParamMap.clear();
            if (inputParams != null) {
                mInputParamMap.putAll(inputParams);
            }
            return this;
        }

        public OfflineHandler getInputHandler() {
            return mInputHandler;
        }

        public BasicInput setOfflineMode(int mode) {
            mOfflineMode = mode;
            return this;
        }

        public DataFormat getInputFormat() {
            return mInputFormat;
        }

        public int getOfflineMode() {
            return mOfflineMode;
        }

        public BasicInput setRWImageOutputSize(int width, int height) {
            mRWImageOutputSize = new Size(width, height);
            return this;
        }

        public BasicInput setRWImageOutputType(RWImageProvider.Type rwType) {
            mRWOutType = rwType;
            return this;
        }

        public BasicInput setRWImageOutputNumber(int rwOutNumber) {
            mRWOutNumber = rwOutNumber;
            return this;
        }

        public Size getRWImageOutputSize() {
            // Lazily defaults to the first input buffer's size and caches it, so later changes to
            // the buffer list no longer affect the result; returns null with no explicit size and
            // no buffers.
            if (mRWImageOutputSize == null && getInputImageBuffer().size() > 0) {
                ImageBuffer buffer = getInputImageBuffer().get(0);
                mRWImageOutputSize = new Size(buffer.getWidth(), buffer.getHeight());
            }
            LogUtil.d(mTAG, "invoked:" + mRWImageOutputSize);
            return mRWImageOutputSize;
        }

        public void setExtra(final DataCollector.Extra extra) {
            mExtra = extra;
        }

        public void setLatestNode(boolean latestNode) {
            this.isLatestNode = latestNode;
        }

        public DataCollector.Extra getExtra() {
            return mExtra;
        }

        public void closeInputImageBuffer() {
            // Input images are closed only when this input has an RW output type; otherwise the
            // list is kept and left unclosed.
            if (mInputImageBuffer.isEmpty() || mRWOutType == null) {
                return;
            }
            LogUtil.i(mTAG, "latest:" + isLatestNode + " closeInputImage:" + mInputImageBuffer);
            for (ImageBuffer inputImageBuffer : mInputImageBuffer) {
                inputImageBuffer.close();
            }
            mInputImageBuffer.clear();
        }

        protected void onClose() {
            mInputTotalCaptureResult.clear();
            closeInputImageBuffer();
            if (mInputHandler != null) {
                mInputHandler.release();
            }
            // The tuning image at index 0 is left open and only dropped from the list; every later
            // one is closed.
            for (int i = 0; i < mInputTuningImage.size(); i++) {
                if (i > 0) {
                    mInputTuningImage.get(i).close();
                }
            }
            mInputTuningImage.clear();
            mInputParamMap.clear();
            mExtra = null;
        }

        /**
         * Idempotent through the flag; onClose runs at most once per input.
         */
        public final void close() {
            if (!isClosed) {
                LogUtil.i(mTAG, getInnerName(this) + " Close E, this@" + Integer.toHexString((hashCode())));
                isClosed = true;
                onClose();
                LogUtil.i(mTAG, getInnerName(this) + " Close X, this@" + Integer.toHexString((hashCode())));
            }
        }

        void setPreviousOutput(BasicOutput output) {
            // Appends the previous output's data to this input's lists; map keys from the output
            // overwrite equal keys, while the handler and format are replaced outright.
            mInputParamMap.putAll(output.mOutputParamMap);
            mInputTuningImage.addAll(output.mOutputTuningImage);
            mInputTotalCaptureResult.addAll(output.mOutputTotalCaptureResult);
            mInputImageBuffer.addAll(output.mOutputImageBuffer);
            mInputHandler = output.mOutputHandler;
            mInputFormat = output.mOutputFormat;
            // The output's references are cleared right after the copy, so closing that output
            // later neither queues these images back nor releases the handler that now belongs
            // here.
            output.clearRef();
            LogUtil.i(output.mTAG, "setPreviousOutput InputImageBuffer " + mInputImageBuffer);
        }

    }
}
