/*
 * Base MTK capture engine that keeps an MTK parameter object and installs the tuning image
 * listener. Each tuning frame the reader delivers is wrapped and added to the shared post task, so
 * that task must exist before tuning frames arrive.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.mtk;

import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.captureEngine.CommonCaptureEngine;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.utils.LogUtil;

public class MtkCommonCaptureEngine extends CommonCaptureEngine {


    private static final String TAG = "MtkCommonCaptureEngine";

    public MtkCommonCaptureParameter mMtkCommonCaptureParameter;

    public MtkCommonCaptureEngine(NcfCaptureCommonParameter commonParameter, MtkCommonCaptureParameter mMtkCommonCaptureParameter ) {
       super(commonParameter);
       this.mMtkCommonCaptureParameter = mMtkCommonCaptureParameter;

       // When no image can be acquired, a warning is logged and nothing is forwarded.
       tunningImageListener = (ImageReaderReference reference, int type) -> {

            ImageReaderReference.ImageReference imageReference = reference.acquireNextImage();

            if (imageReference != null) {
                LogUtil.d(TAG, "tuning image:" + imageReference);
                ncfAlgoPostTask.addTuningImage(new ImageBuffer(imageReference));
            } else {
                LogUtil.d(TAG, "warning return tunning image is null");
            }

        };


    }

    @Override
    public void boostCapture() {
        super.boostCapture();
    }
}
