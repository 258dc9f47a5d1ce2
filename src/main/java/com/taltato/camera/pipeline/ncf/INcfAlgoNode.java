/*
 * Defines one step of a processing chain: a node receives inputs through setInputParameter, runs
 * process, and links to the following step through setNextNode and getNextNode, reporting start,
 * result, failure and completion to its listener.
 */
package com.taltato.camera.pipeline.ncf;

import com.taltato.camera.pipeline.DataCollector;
import com.taltato.common.utils.JpegData;

public interface INcfAlgoNode {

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
        NcfMTKMMF,
        NcfSTRawHdr
    }

    enum EngineType {
        Common,
        NcfBokeh,
        MtkMMF,
        MtkRawHdr,
        MtkSuperNight
    }

    interface OnNodeProcessListener {
        void onNodeProcessStart(INcfAlgoNode node);

        void onNodeProcessSuccess(JpegData jpegData);

        void onNodeProcessFail(String msg);

        void onNodeProcessCompleted(INcfAlgoNode node);
    }

    /**
     * Unchecked cast whose target type is inferred at the call site, so a wrong type fails with
     * ClassCastException where the result is assigned, not here.
     */
    default<T, R> T cast(R origin) {
        return (T) origin;
    }


    void setInputParameter(DataCollector args);

    INcfAlgoNode getNextNode();

    AlgoName getAlgoNodeName();
    void process();
    void setNextNode(INcfAlgoNode node);

    void setNodeProcessListener(OnNodeProcessListener listener);

    void setIndex(int index);

    // for statistics
    long getTimeCost();
}
