/*
 * A light blur that averages four samples placed half a step away diagonally, where a step is
 * 1/u_Width by 1/u_Height. As in FastBlurEffect, setStep stores the sizes and setParaValue uploads
 * them to handles loaded through the overridden getParameter, so it must run with this program in
 * use and after it has linked. The OES flag from BasicEffect chooses between two fragment shaders
 * that differ only in sampler type.
 */
package com.taltato.common.glcontext.glrender;

import android.opengl.GLES20;

public class FastGaussianBlurEffect extends BasicEffect {
    private static final String TAG = "FastGaussianBlurEffect";

    public static final String WIDTH = "u_Width";
    public static final String HEIGHT = "u_Height";

    protected static final String TEXTURE_MATRIX_UNIFORM = "uTextureMatrix";
    protected static final String TEXTURE_SAMPLER_UNIFORM = "uTextureSampler";

    /**
     * glUniform1f receives these ints widened to float.
     */
    private int mTotalStepW;
    private int mTotalStepH;

    /**
     * The four taps are each weighted 0.25, summing to 1, and the output alpha is fixed at 1.0;
     * the unary plus in 1.0/+u_Height has no effect.
     */
    private String mOesGaussianFragmentShader = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES uTextureSampler;\n"+
            "varying vec2 vTextureCoord;\n" +
            "uniform float uAlpha;\n"+
            "uniform float u_Width;\n"+
            "uniform float u_Height;\n"+
            "void main() {\n" +
            "    vec3 color = vec3(0.0, 0.0, 0.0);\n" +
            "    vec2 step = vec2(1.0/u_Width,1.0/+u_Height);\n" +
            "    color += texture2D(uTextureSampler,vTextureCoord + step* vec2(0.5,0.5)).rgb*0.25;\n" +
            "    color += texture2D(uTextureSampler,vTextureCoord + step* vec2(-0.5,0.5)).rgb*0.25;\n" +
            "    color += texture2D(uTextureSampler,vTextureCoord + step* vec2(0.5,-0.5)).rgb*0.25;\n" +
            "    color += texture2D(uTextureSampler,vTextureCoord + step* vec2(-0.5,-0.5)).rgb*0.25;\n" +
            "    gl_FragColor = vec4(color,1.0);\n" +
            "}\n";

    private String mGaussianFragmentShader = "precision mediump float;\n" +
            "uniform sampler2D uTextureSampler;\n"+
            "varying vec2 vTextureCoord;\n" +
            "uniform float uAlpha;\n"+
            "uniform float u_Width;\n"+
            "uniform float u_Height;\n"+
            "void main() {\n"+
            "    vec3 color = vec3(0.0, 0.0, 0.0);\n" +
            "    vec2 step = vec2(1.0/u_Width, 1.0/+u_Height);\n" +
            "    color += texture2D(uTextureSampler,vTextureCoord + step* vec2(0.5,0.5)).rgb*0.25;\n" +
            "    color += texture2D(uTextureSampler,vTextureCoord + step* vec2(-0.5,0.5)).rgb*0.25;\n" +
            "    color += texture2D(uTextureSampler,vTextureCoord + step* vec2(0.5,-0.5)).rgb*0.25;\n" +
            "    color += texture2D(uTextureSampler,vTextureCoord + step* vec2(-0.5,-0.5)).rgb*0.25;\n" +
            "    gl_FragColor = vec4(color,1.0);\n" +
            "}\n";

    /**
     * Indices 5 and 6 must stay u_Width and u_Height, because setParaValue reads them by position.
     */
    GLES20Canvas.ShaderParameter[] mBlurProgramParameters = {
            new GLES20Canvas.AttributeShaderParameter(POSITION_ATTRIBUTE),
            new GLES20Canvas.UniformShaderParameter(MATRIX_UNIFORM),
            new GLES20Canvas.UniformShaderParameter(TEXTURE_MATRIX_UNIFORM),
            new GLES20Canvas.UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM),
            new GLES20Canvas.UniformShaderParameter(ALPHA_UNIFORM),
            new GLES20Canvas.UniformShaderParameter(WIDTH),
            new GLES20Canvas.UniformShaderParameter(HEIGHT),
    };

    public FastGaussianBlurEffect() {
        super();
    }

    @Override
    public void setParaValue() {
        GLES20.glUniform1f(mBlurProgramParameters[5].handle, mTotalStepW);
        GLES20.glUniform1f(mBlurProgramParameters[6].handle, mTotalStepH);
    }

    /**
     * Example: setStep(600, 400) gives step = (1/600, 1/400), so the taps lie ±1/1200 horizontally
     * and ±1/800 vertically around vTextureCoord.
     */
    public void setStep(int width, int height) {
        mTotalStepW = width;
        mTotalStepH = height;
    }

    @Override
    protected String getFragmentShader() {
        if(mbOes) {
            return mOesGaussianFragmentShader;
        }
        return mGaussianFragmentShader;
    }

    @Override
    public GLES20Canvas.ShaderParameter[] getParameter() {
        return mBlurProgramParameters;
    }
}
