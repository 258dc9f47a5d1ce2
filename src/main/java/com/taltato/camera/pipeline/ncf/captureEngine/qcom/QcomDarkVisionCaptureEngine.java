/*
 * Declares an empty class with no members or behaviour.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.qcom;

public class QcomDarkVisionCaptureEngine {
}
