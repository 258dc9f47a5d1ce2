/*
 * Gives INcfAlgoNode a no-op base: it keeps the shared capture parameters, the listener and the
 * collector set before process(), while process, chaining and indexing do nothing and the name is
 * null, so subclasses override them. The inner listener base dumps simulation data from the node's
 * collector.
 */
package com.taltato.camera.pipeline.ncf;

import android.media.Image;

import com.taltato.algolib.offlineproc.NcfSimulationDumpUtil;
import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.Map;

public class NcfBaseAlgoNode implements INcfAlgoNode {

    private static final String mAlgoNodeName = "BaseAlgoNode";
    /**Algo log pre TAG**/
    private static final String TAG_PER = "NcfAlgo_";
    /**
     * Set during field initialization through a virtual call: a subclass override runs before that
     * subclass's own fields are set, and the base version gives "NcfAlgo_null".
     */
    public final String TAG = TAG_PER + getAlgoNodeName();
    protected final NcfCaptureCommonParameter mCaptureCommonParameter;
    protected OnNodeProcessListener nodeProcessListener;
    protected DataCollector mDataCollector;

    public NcfBaseAlgoNode(NcfCaptureCommonParameter captureCommonParameter) {
        this.mCaptureCommonParameter = captureCommonParameter;
    }

    @Override
    public void process() {

    }

    @Override
    public void setNextNode(INcfAlgoNode iNcfAlgoNode) {

    }

    @Override
    public void setNodeProcessListener(OnNodeProcessListener onNodeProcessListen) {
        this.nodeProcessListener = onNodeProcessListen;
    }

    @Override
    public void setInputParameter(DataCollector dataCollector) {
        // NcfAlgoPostTask.run sets this just before process().
        this.mDataCollector = dataCollector;
    }

    @Override
    public long getTimeCost() {
        return 0;
    }

    @Override
    public AlgoName getAlgoNodeName() {
        return null;
    }

    @Override
    public INcfAlgoNode getNextNode() {
        return null;
    }

    @Override
    public void setIndex(int index) {

    }

    /**
     * Being an inner class, it reads the outer node's collector, so setInputParameter must come
     * first. The dump needs a non-empty image list and passes whether the first image's physical
     * camera id is 1.
     */
    public abstract class BaseImageAvailableListener implements NtCameraManager.OnImageAvailableListener {

        @Override
        public void dumpSimulation(ArrayList<NtCameraManager.NtImage> ntImages, ArrayList<NtCameraManager.NtCaptureResult> ntCaptureResults, Map FSRCapResultMap, Image capturedImage) {
            if (ProductConfig.dumpNcfSimulate) {
                NcfSimulationDumpUtil.dumpSimulationImgRequest(ntImages,
                        ntCaptureResults, mDataCollector.getExtra().getCaptureHolder().getPreviewResult(),
                        FSRCapResultMap, NcfBaseAlgoNode.this.getClass().getSimpleName(), ntImages.get(0).getPhyCameraId() == 1, capturedImage);
            }
        }
    }
}
