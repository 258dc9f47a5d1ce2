/*
 * Base engine for this package. It only passes the common parameter to CommonCaptureEngine, and
 * boostCapture delegates unchanged to the parent implementation.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.qcom;

import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.captureEngine.CommonCaptureEngine;

public class QcomCommonCaptureEngine extends CommonCaptureEngine {
    private static final String TAG = "QcomCommonCaptureEngine";

    public QcomCommonCaptureEngine(NcfCaptureCommonParameter ncfCaptureParameter) {
        super(ncfCaptureParameter);
    }

    @Override
    public void boostCapture(){
        super.boostCapture();
    }
}
