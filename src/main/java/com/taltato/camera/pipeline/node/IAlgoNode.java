package com.taltato.camera.pipeline.node;

/**
 * Interface for all algo processing nodes.
 *
 * Inputs -> Process -> Outputs
 *
 * Input is given with setInputParameter and handled by process; nodes are
 * chained with setNextNode.
 */
public interface IAlgoNode {

   /**
    * Notified when a node starts and finishes processing.
    */
   interface OnNodeProcessListener {
       void onNodeProcessStart(IAlgoNode node);
       void onNodeProcessCompleted(IAlgoNode node);
   }

   /**
    * Each node reports one of these from getAlgoName.
    */
   enum AlgoName {
        Reprocess,
        Night,
        RawDeepDenoise,
        YuvHdr,
        Filter,
        WaterMark,
        Upscale,
        JpegEncode,
        Beauty,
        SingleCamBokeh,
        RemovePurpleEdge,
        SuperResolution,
        STRawHdr,
        DistortionCorrection,
        PortraitRepair,
        SuperPortrait,
        Bokeh,
        HALJpegEncode,
        UltraHdr,
        BokehPrepareNode,
        MMFPlaceholder,
        Hdr5,
        NoteDetect,
    }

    void setIndex(int index);
    AlgoName getAlgoName();
    void setInputParameter(BaseAlgoNode.BasicInput input);
    BaseAlgoNode.BasicOutput process(BaseAlgoNode.BasicInput input);
    void setNextNode(IAlgoNode node);
    IAlgoNode getNextNode();

    long getTimeCost();

    /**
     * Unchecked cast, used to pass data between nodes whose input and
     * output types differ.
     */
    default <T, R> T cast(R data) {
        // The cast is unchecked, so a type mismatch surfaces as ClassCastException at the caller's
        // assignment, not here.
        return (T) data;
    }

    void setNodeProcessListener(OnNodeProcessListener listener);
}
