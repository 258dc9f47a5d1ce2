package com.taltato.camera.pipeline.node;

import com.taltato.common.utils.JpegData;

public class DummyOutput extends BaseAlgoNode.BasicOutput{
    public DummyOutput(BaseAlgoNode.BasicInput input) {
        super(input);
    }

    /**
     * Placeholder with null data and -1 for both numeric fields.
     */
    @Override
    public JpegData getResultJpegData() {
        return new JpegData(null, -1, -1);
    }
}
