/*
 * Declares an empty parameter class with no fields or methods.
 */
package com.taltato.camera.pipeline.ncf.captureEngine.qcom;

public class QcomCommonCaptureParameter {
}
