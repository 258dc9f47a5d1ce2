/*
 * Contract for a shader effect: parameters, program id, uniform upload and release.
 */
package com.taltato.common.glcontext.glrender;

public interface EffectLoader {
    GLES20Canvas.ShaderParameter[] getParameter();
    int getProgram();
    void setParaValue();
    void recycle();
}
