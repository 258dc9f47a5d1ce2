/*
 * Configures a reprocess step whose input requests YUV output at a fixed size of 8160x6144.
 */
package com.taltato.camera.pipeline.node;

import android.util.Size;

import com.taltato.camera.pipeline.RWImageProvider;

public class UpscaleNode extends ReprocessNode {

    @Override
    public AlgoName getAlgoName() {
        return AlgoName.Upscale;
    }

    public static class NodeInput extends ReprocessNode.NodeInput {

        /**
         * Field initializers run before the constructor body, so this size is already set when it
         * is used below.
         */
        Size upScaleSize = new Size(8160, 6144);

        public NodeInput() {
            setOfflineMode(2);
            setRWImageOutputSize(upScaleSize.getWidth(), upScaleSize.getHeight());
            setRWImageOutputType(RWImageProvider.Type.YUV);
        }
    }

}
