/*
 * Empty type for MTK capture parameters; it declares no fields or methods.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.mtk;

public class MtkCommonCaptureParameter {
}
