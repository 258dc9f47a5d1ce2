/*
 * Builds a single-use chain of algorithm nodes from an ordered list of (AlgoName, BasicInput)
 * pairs and runs it once. create makes one node per name, links each to the previous tail through
 * setNextNode, and adds up a CPU boost duration. process then runs the chain either on the
 * caller's thread or on an executor. run calls onPostAlgoStart, passes the head input to the head
 * node, collects per-node timings through onNodeProcessCompleted, and reports the result through
 * onPostAlgoCompleted. closeSelf clears all state afterwards, so the expected order is create,
 * setOnAlgoPipelineCallback, then process.
 */
package com.taltato.camera.pipeline;

import android.util.Pair;

import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.camera.pipeline.boost.CpuSchedConfig;
import com.taltato.camera.pipeline.node.BaseAlgoNode;
import com.taltato.camera.pipeline.node.BeautyNode;
import com.taltato.camera.pipeline.node.BokehNode;
import com.taltato.camera.pipeline.node.BokehPrepareNode;
import com.taltato.camera.pipeline.node.DistortionCorrectionNode;
import com.taltato.camera.pipeline.node.DummyOutput;
import com.taltato.camera.pipeline.node.FilterNode;
import com.taltato.camera.pipeline.node.HALJpegEncodeNode;
import com.taltato.camera.pipeline.node.Hdr5Node;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.camera.pipeline.node.NightNode;
import com.taltato.camera.pipeline.node.NoteDetectNode;
import com.taltato.camera.pipeline.node.PortraitRepairNode;
import com.taltato.camera.pipeline.node.RawDeepDenoiseNode;
import com.taltato.camera.pipeline.node.RemovePurpleEdgeNode;
import com.taltato.camera.pipeline.node.ReprocessNode;
import com.taltato.camera.pipeline.node.STRawHdrNode;
import com.taltato.camera.pipeline.node.SingleCamBokehNode;
import com.taltato.camera.pipeline.node.SuperPortraitNode;
import com.taltato.camera.pipeline.node.SuperResolutionNode;
import com.taltato.camera.pipeline.node.UltraHdrNode;
import com.taltato.camera.pipeline.node.UpscaleNode;
import com.taltato.camera.pipeline.node.WaterMarkNode;
import com.taltato.camera.pipeline.node.YuvHdrNode;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.utils.LogUtil;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Implements Runnable so it can be handed to an Executor, and implements the node listener so each
 * node's time cost reaches the performance string.
 */
public class AlgoPipeline implements Runnable, IAlgoNode.OnNodeProcessListener {

    private static final String TAG = "AlgoPipeline";

    /**
     * The first node created; it is null after run finishes, which turns any later run into a
     * no-op.
     */
    private IAlgoNode mHead;
    /**
     * Tail of the chain during building; the next node is linked onto it.
     */
    private IAlgoNode mCurrent;
    private BaseAlgoNode.BasicInput mHeadInput;

    /**
     * Starts at 0 and increases once per created node; an MMFPlaceholder pair creates no node and
     * takes no index.
     */
    private int mNodeIndex;

    private OnAlgoPipelineCallback mOnAlgoPipelineCallback;
    private DataCollector mCollector;

    private StringBuilder mPerfStringBuilder;
    /**
     * Starts at -1 and grows by each pair's CpuSchedConfig duration. For example, durations of 200
     * and 150 give 349, which is raised to the floor of 500. A spec pipeline keeps -1, and that
     * value is passed to onPostAlgoStart.
     */
    private int mBoostTime = -1;

    /**
     * When true, the boost sum, the dump timestamp and the RWImageProvider.Factory release are all
     * skipped.
     */
    private boolean isSpecPipeline;

    public interface OnAlgoPipelineCallback {
        void onPostAlgoStart(int boostSustainTime);
        void onPostAlgoCompleted(BaseAlgoNode.BasicOutput output, String perfString);
    }

    /**
     * Must be set before process to receive the start and completion events; closeSelf drops the
     * reference after the run.
     */
    public void setOnAlgoPipelineCallback(OnAlgoPipelineCallback callback) {
        mOnAlgoPipelineCallback = callback;
    }

    /**
     * Private, so instances come only from create.
     */
    private AlgoPipeline() {

    }

    @Override
    public void onNodeProcessStart(IAlgoNode node) {

    }

    @Override
    public void onNodeProcessCompleted(IAlgoNode node) {
        // Adds one entry per finished node, for example "{Night:120},".
        mPerfStringBuilder.append("{").append(node.getAlgoName()).append(":").append(node.getTimeCost()).append("},");
    }

    @Override
    public void run() {
        // If no node was created (an empty list, only placeholders, or a second run), nothing runs
        // and no callback fires.
        if (mHead != null) {
            if (mOnAlgoPipelineCallback != null) {
                mOnAlgoPipelineCallback.onPostAlgoStart(mBoostTime);
            }

            // A fresh builder for each run; node timings are appended between this prefix and the
            // Total entry.
            mPerfStringBuilder = new StringBuilder();
            mPerfStringBuilder.append("CapturePerformance:");

            long beginTime = System.currentTimeMillis();
            try {
                // The chain's result is whatever the head node's process returns for the head
                // input.
                BaseAlgoNode.BasicOutput output = mHead.process(mHeadInput);
                long timeCost = System.currentTimeMillis() - beginTime;
                // Produces a string such as
                // "CapturePerformance:{Night:120},{JpegEncode:30},Total[160]", which is then
                // logged, sent to tracking and passed to the callback.
                mPerfStringBuilder.append("Total[").append(timeCost).append("]");
                LogUtil.d(TAG, mPerfStringBuilder.toString());
                NTCameraDataTracking.getInstance().trackingData("algorithm_time_info", mPerfStringBuilder.toString());
                if (mOnAlgoPipelineCallback != null) {
                    mOnAlgoPipelineCallback.onPostAlgoCompleted(output, mPerfStringBuilder.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, mPerfStringBuilder.toString(), e);
                if (mOnAlgoPipelineCallback != null) {
                    mOnAlgoPipelineCallback.onPostAlgoCompleted(new DummyOutput(mHeadInput), mPerfStringBuilder.toString());
                }
            } finally {
                // Runs on success, on failure and on a Throwable that the catch does not take, so
                // the pipeline is always emptied after one attempt.
                closeSelf();
            }
        }
    }

    /**
     * Drops the nodes, the input, the callback and the collector so that they can be collected; a
     * non-spec pipeline also releases the shared RWImageProvider factory.
     */
    private void closeSelf() {
        mHead = null;
        mCurrent = null;
        mHeadInput = null;
        mOnAlgoPipelineCallback = null;
        mCollector = null;

        if (!isSpecPipeline) {
            RWImageProvider.Factory.release();
        }
    }

    /**
     * With a null executor, the whole chain runs synchronously before this returns. Otherwise it
     * returns at once and results arrive only through the callback.
     */
    public AlgoPipeline process(Executor executor) {
        if (executor == null) {
            run();
        } else {
            executor.execute(this);
        }

        return this;
    }

    /**
     * Stamps the node dump date with the build time, once per non-spec pipeline.
     */
    private void buildCompleted(boolean isSpecPipeline) {
        if (!isSpecPipeline) {
            BaseAlgoNode.setDumpDate(System.currentTimeMillis());
        }
    }

    private void setNextNode(IAlgoNode node, BaseAlgoNode.BasicInput basicInput) {
        // A null node is skipped without consuming an index.
        if (node == null) return;

        // The first node becomes the head.
        if (mHead == null) {
            mHead = node;
            mHeadInput = basicInput;
            // Runs only for the head. The collector is given the head's name and input before
            // clearRef is called on it, and clearRef also runs only here.
            BaseAlgoNode.transformDataCollector(node.getAlgoName(), mHeadInput, mCollector);

            mCollector.clearRef();
            LogUtil.i(TAG, "invoked clearRef this@" + Integer.toHexString(hashCode()));
        } else {
            // Every node after the head is appended after the current tail, so nodes run in list
            // order.
            mCurrent.setNextNode(node);
        }

        mCurrent = node;
        // Post-increment, so the head gets index 0, the next node 1, and so on.
        mCurrent.setIndex(mNodeIndex++);
        mCurrent.setNodeProcessListener(this);
        // Each node receives its own pair's input; the previous node's output is moved into it.
        mCurrent.setInputParameter(basicInput);
    }

    /**
     * The pairs are used in list order. collector must be non-null, because getExtra is called on
     * it for every pair before any node exists.
     */
    public static AlgoPipeline create(List<Pair<IAlgoNode.AlgoName, BaseAlgoNode.BasicInput>> pairs, DataCollector collector, boolean isSpecPipeline) {
        AlgoPipeline pipeline = new AlgoPipeline();
        pipeline.mCollector = collector;

        pipeline.isSpecPipeline = isSpecPipeline;

        StringBuilder stringBuilder = new StringBuilder("BuildPipeline:");

        for (int i = 0; i < pairs.size(); i++) {
            Pair<IAlgoNode.AlgoName, BaseAlgoNode.BasicInput> algoPair = pairs.get(i);

            // Each input receives the same extra object from the collector.
            algoPair.second.setExtra(collector.getExtra());

            // Only the last pair's input is flagged. If that pair is an MMFPlaceholder, the flag
            // sits on an input that no node receives.
            algoPair.second.setLatestNode(i == pairs.size() - 1);
            String name = algoPair.first.name();
            // The name is decorated for the build log only: Reprocess shows its offline mode,
            // while Upscale and HALJpegEncode show their output size.
            if (algoPair.first == IAlgoNode.AlgoName.Reprocess) {
                name += "(" + OfflineHandler.modeToString(algoPair.second.getOfflineMode()) + ")";
            } else if (algoPair.first == IAlgoNode.AlgoName.Upscale || algoPair.first == IAlgoNode.AlgoName.HALJpegEncode) {
                name += "(" + algoPair.second.getRWImageOutputSize() + ")";
            }

            // Placeholder pairs still add their duration here, because this runs before the
            // switch.
            if (!isSpecPipeline) {
                // 计算Boost时间
                pipeline.mBoostTime += CpuSchedConfig.getDuration(algoPair.first, algoPair.second);
            }

            stringBuilder.append(name).append("->");
            // Each name creates a new node instance, so nodes are never shared between pipelines.
            switch (algoPair.first) {
                case Night:
                    pipeline.setNextNode(new NightNode(), algoPair.second);
                    break;
                case SuperResolution:
                    pipeline.setNextNode(new SuperResolutionNode(), algoPair.second);
                    break;
                case STRawHdr:
                    pipeline.setNextNode(new STRawHdrNode(), algoPair.second);
                    break;
                case Filter:
                    pipeline.setNextNode(new FilterNode(), algoPair.second);
                    break;
                case YuvHdr:
                    pipeline.setNextNode(new YuvHdrNode(), algoPair.second);
                    break;
                case Reprocess:
                    pipeline.setNextNode(new ReprocessNode(), algoPair.second);
                    break;
                case WaterMark:
                    pipeline.setNextNode(new WaterMarkNode(), algoPair.second);
                    break;
                case RawDeepDenoise:
                    pipeline.setNextNode(new RawDeepDenoiseNode(), algoPair.second);
                    break;
                case Upscale:
                    pipeline.setNextNode(new UpscaleNode(), algoPair.second);
                    break;
                case JpegEncode:
                    pipeline.setNextNode(new JpegEncodeNode(), algoPair.second);
                    break;
                case HALJpegEncode:
                    pipeline.setNextNode(new HALJpegEncodeNode(), algoPair.second);
                    break;
                case DistortionCorrection:
                    pipeline.setNextNode(new DistortionCorrectionNode(), algoPair.second);
                    break;
                case PortraitRepair:
                    pipeline.setNextNode(new PortraitRepairNode(), algoPair.second);
                    break;
                case SuperPortrait:
                    pipeline.setNextNode(new SuperPortraitNode(), algoPair.second);
                    break;
                case Beauty:
                    pipeline.setNextNode(new BeautyNode(), algoPair.second);
                    break;
                case SingleCamBokeh:
                    pipeline.setNextNode(new SingleCamBokehNode(), algoPair.second);
                    break;
                case RemovePurpleEdge:
                    pipeline.setNextNode(new RemovePurpleEdgeNode(), algoPair.second);
                    break;
                case Bokeh:
                    pipeline.setNextNode(new BokehNode(), algoPair.second);
                    break;
                case UltraHdr:
                    pipeline.setNextNode(new UltraHdrNode(), algoPair.second);
                    break;
                case BokehPrepareNode:
                    pipeline.setNextNode(new BokehPrepareNode(), algoPair.second);
                    break;
                case Hdr5:
                    pipeline.setNextNode(new Hdr5Node(), algoPair.second);
                    break;
                case NoteDetect:
                    pipeline.setNextNode(new NoteDetectNode(), algoPair.second);
                    break;
                // Adds no node, but the name still appears in the build log.
                case MMFPlaceholder:
                    break;
                default:
                    // Thrown partway through the loop, after earlier inputs have already had
                    // setExtra and setLatestNode applied.
                    throw new IllegalArgumentException("Can not create node for:" + algoPair.first);
            }
        }

        if (!isSpecPipeline) {
            // Keeps the boost at no less than 500 even when the durations add up to less,
            // including the -1 start with no pairs.
            pipeline.mBoostTime = Math.max(500, pipeline.mBoostTime);
        }

        stringBuilder.append("<- BoostTime:").append(pipeline.mBoostTime);
        // The build summary is written at error level, followed by the boost time.
        LogUtil.e(TAG, stringBuilder.toString());

        pipeline.buildCompleted(isSpecPipeline);
        return pipeline;
    }

}
