/*
 * Lazily created singleton that builds capture engines for each capture type. The RAW HDR and YUV
 * HDR5 methods each return one fixed platform class and make no platform check. Super night, MMF,
 * bokeh, super resolution and single capture read ProductConfig.isMTK and return either an Mtk or
 * a Qcom engine, typed as CommonCaptureEngine. The factory keeps no state besides its instance, so
 * every call constructs a new engine from its arguments. Callers that use the branching methods
 * can stay platform-neutral by working through the common type.
 */
package com.taltato.camera.pipeline.ncf.captureEngine;

import android.hardware.camera2.CameraCaptureSession;

import com.taltato.camera.mode.HdrDetectionHelper;
import com.taltato.camera.mode.usecase.CombinationImageCapture;
import com.taltato.camera.mode.usecase.MainRawSubYuvImageCapture;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.captureEngine.mtk.MtkBokehCaptureEngine;
import com.taltato.camera.pipeline.ncf.captureEngine.mtk.MtkCommonCaptureParameter;
import com.taltato.camera.pipeline.ncf.captureEngine.mtk.MtkMMFCaptureEngine;
import com.taltato.camera.pipeline.ncf.captureEngine.mtk.MtkRawHdrCaptureEngine;
import com.taltato.camera.pipeline.ncf.captureEngine.mtk.MtkSingleCaptureEngine;
import com.taltato.camera.pipeline.ncf.captureEngine.mtk.MtkSuperNightCaptureEngine;
import com.taltato.camera.pipeline.ncf.captureEngine.mtk.MtkYuvHdr5CaptureEngine;
import com.taltato.camera.pipeline.ncf.captureEngine.mtk.MtkYuvSuperResolutionCaptureEngine;
import com.taltato.camera.pipeline.ncf.captureEngine.qcom.QcomBokehCaptureEngine;
import com.taltato.camera.pipeline.ncf.captureEngine.qcom.QcomMMFCaptureEngine;
import com.taltato.camera.pipeline.ncf.captureEngine.qcom.QcomRawHdrCaptureEngine;
import com.taltato.camera.pipeline.ncf.captureEngine.qcom.QcomRawSuperResolutionCaptureEngine;
import com.taltato.camera.pipeline.ncf.captureEngine.qcom.QcomSingleCaptureEngine;
import com.taltato.camera.pipeline.ncf.captureEngine.qcom.QcomSuperNightCaptureEngine;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.utils.ProductConfig;

public class NcfCaptureEngineFactory {

    /**
     * volatile makes the fully constructed instance visible to other threads once it is published,
     * which the double-checked locking in getInstance relies on.
     */
    private static volatile NcfCaptureEngineFactory mNcfCaptureEngineFactory;

    /**
     * Private, so instances can only come from getInstance.
     */
    private NcfCaptureEngineFactory() {
    }

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from creating two instances.
     */
    public static NcfCaptureEngineFactory getInstance() {
        if (mNcfCaptureEngineFactory == null) {
            synchronized (NcfCaptureEngineFactory.class) {
                if (mNcfCaptureEngineFactory == null) {
                    mNcfCaptureEngineFactory = new NcfCaptureEngineFactory();
                }
            }
        }
        return mNcfCaptureEngineFactory;
    }

    /**
     * No platform check is made here, so choosing an Mtk engine is left to the caller; each call
     * builds a new one.
     */
    public MtkRawHdrCaptureEngine getMtkRawHdrCaptureEngine(NcfCaptureCommonParameter captureCommonParameter, MtkCommonCaptureParameter mtkCommonCaptureParameter, OneShotPreviewFrameListener oneShotPreviewFrameListener) {
        return new MtkRawHdrCaptureEngine(captureCommonParameter,mtkCommonCaptureParameter,oneShotPreviewFrameListener);
    }

    /**
     * Builds the YUV HDR5 engine on a CombinationImageCapture supplied by the caller, again
     * without a platform check.
     */
    public MtkYuvHdr5CaptureEngine getMtkYuvHdr5CaptureEngine(NcfCaptureCommonParameter captureCommonParameter, CombinationImageCapture combinationImageCapture, OneShotPreviewFrameListener oneShotPreviewFrameListener) {
        return new MtkYuvHdr5CaptureEngine(captureCommonParameter,combinationImageCapture,oneShotPreviewFrameListener);
    }

    /**
     * The Qcom RAW HDR engine takes an HdrDetectionHelper instead of the MTK-specific parameter.
     */
    public QcomRawHdrCaptureEngine getQcomRawHdrCaptureEngine(NcfCaptureCommonParameter captureCommonParameter, OneShotPreviewFrameListener oneShotPreviewFrameListener, HdrDetectionHelper hdrDetectionHelper) {
        return new QcomRawHdrCaptureEngine(captureCommonParameter,oneShotPreviewFrameListener,hdrDetectionHelper);
    }

    /**
     * On MTK the engine also gets mtkCommonCaptureParameter. The Qcom engine is built without it,
     * so that argument does not matter on Qcom. Both engines receive the data-collect listener,
     * the post-task listener and mainRawSubYuvImageCapture.
     */
    public CommonCaptureEngine getSuperNightCaptureEngine(NcfCaptureCommonParameter captureCommonParameter,
                                                                 MtkCommonCaptureParameter mtkCommonCaptureParameter,
                                                                 OneShotPreviewFrameListener oneShotPreviewFrameListener,
                                                                 ImageCapture.OnImageAvailableListener imageAvailableListener,
                                                                 CameraCaptureSession.CaptureCallback captureCallback,
                                                                 NcfAlgoPostTask.OnPostTaskProcessListener onPostTaskProcessListener,
                                                                 DataCollector.OnDataCollectCompletedListener dataCollectCompletedListener,
                                                                 MainRawSubYuvImageCapture mainRawSubYuvImageCapture) {
        if (ProductConfig.isMTK) {
            return new MtkSuperNightCaptureEngine(captureCommonParameter,
                    mtkCommonCaptureParameter,
                    oneShotPreviewFrameListener,
                    dataCollectCompletedListener,
                    onPostTaskProcessListener,
                    mainRawSubYuvImageCapture);
        } else {
            return new QcomSuperNightCaptureEngine(captureCommonParameter,
                    oneShotPreviewFrameListener,
                    dataCollectCompletedListener,
                    onPostTaskProcessListener,
                    mainRawSubYuvImageCapture);
        }
    }

    /**
     * Same platform split for MMF capture: both engines get the post-task listener, and only MTK
     * gets mtkCommonCaptureParameter.
     */
    public CommonCaptureEngine getMMFCaptureEngine(NcfCaptureCommonParameter captureCommonParameter,
                                                     MtkCommonCaptureParameter mtkCommonCaptureParameter,
                                                     OneShotPreviewFrameListener oneShotPreviewFrameListener,
                                                     ImageCapture.OnImageAvailableListener imageAvailableListener,
                                                     CameraCaptureSession.CaptureCallback captureCallback,
                                                     NcfAlgoPostTask.OnPostTaskProcessListener onPostTaskProcessListener) {
        if (ProductConfig.isMTK) {
            return new MtkMMFCaptureEngine(captureCommonParameter,
                    mtkCommonCaptureParameter,
                    oneShotPreviewFrameListener,
                    onPostTaskProcessListener);
        } else {
            return new QcomMMFCaptureEngine(captureCommonParameter,
                    oneShotPreviewFrameListener,
                    onPostTaskProcessListener);
        }
    }

    /**
     * Unlike the other branching methods here, both bokeh engines take identical arguments,
     * including thumbFinishDisplayRunnable.
     */
    public CommonCaptureEngine getNcfBokehCaptureEngine(NcfCaptureCommonParameter captureCommonParameter,
                                                        NcfAlgoPostTask.OnPostTaskProcessListener onPostTaskProcessListener,
                                                        MainRawSubYuvImageCapture mainRawSubYuvImageCapture,
                                                        Runnable thumbFinishDisplayRunnable) {
        if (ProductConfig.isMTK) {
            return new MtkBokehCaptureEngine(captureCommonParameter,
                    onPostTaskProcessListener,
                    mainRawSubYuvImageCapture,
                    thumbFinishDisplayRunnable);
        } else {
            return new QcomBokehCaptureEngine(captureCommonParameter,
                    onPostTaskProcessListener,
                    mainRawSubYuvImageCapture,
                    thumbFinishDisplayRunnable);
        }
    }

    /**
     * MTK gets the YUV super resolution engine and other platforms the RAW one. Both receive the
     * post-task listener, and only MTK receives mtkCommonCaptureParameter.
     */
    public CommonCaptureEngine getSRCaptureEngine(NcfCaptureCommonParameter captureCommonParameter,
                                                  MtkCommonCaptureParameter mtkCommonCaptureParameter,
                                                  OneShotPreviewFrameListener oneShotPreviewFrameListener,
                                                  ImageCapture.OnImageAvailableListener imageAvailableListener,
                                                  CameraCaptureSession.CaptureCallback captureCallback,
                                                  NcfAlgoPostTask.OnPostTaskProcessListener onPostTaskProcessListener) {
        if (ProductConfig.isMTK) {
            return new MtkYuvSuperResolutionCaptureEngine(captureCommonParameter,
                    mtkCommonCaptureParameter,
                    oneShotPreviewFrameListener,
                    onPostTaskProcessListener);
        } else {
            return new QcomRawSuperResolutionCaptureEngine(captureCommonParameter,
                    oneShotPreviewFrameListener,
                    onPostTaskProcessListener);
        }
    }

    /**
     * Single capture takes no post-task listener. The data-collect listener and
     * mtkCommonCaptureParameter reach only the MTK engine, while both engines receive
     * mainRawSubYuvImageCapture.
     */
    public CommonCaptureEngine getSingleCaptureEngine(NcfCaptureCommonParameter captureCommonParameter,
                                                                    MtkCommonCaptureParameter mtkCommonCaptureParameter,
                                                                    OneShotPreviewFrameListener oneShotPreviewFrameListener,
                                                                    DataCollector.OnDataCollectCompletedListener dataCollectCompletedListener,
                                                                    MainRawSubYuvImageCapture mainRawSubYuvImageCapture) {
        if (ProductConfig.isMTK) {
            return new MtkSingleCaptureEngine(captureCommonParameter,
                    mtkCommonCaptureParameter,
                    oneShotPreviewFrameListener,
                    dataCollectCompletedListener,
                    mainRawSubYuvImageCapture);
        } else {
            return new QcomSingleCaptureEngine(captureCommonParameter,
                    oneShotPreviewFrameListener,
                    mainRawSubYuvImageCapture);
        }
    }
}
