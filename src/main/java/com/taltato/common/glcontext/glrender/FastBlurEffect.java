/*
 * One direction of a separable blur: the fragment shader takes five weighted samples along a
 * single axis chosen by uVertical, spaced by uWidth or uHeight. setStep stores the values on the
 * CPU side and setParaValue uploads them, so setParaValue must run while this effect's program is
 * in use. getParameter returns an extended array, so BasicEffect's linking loads the three extra
 * handles. The OES flag picks the sampler type of the fragment shader.
 */
package com.taltato.common.glcontext.glrender;

import android.opengl.GLES20;
import android.util.Log;

import com.taltato.common.utils.LogUtil;

public class FastBlurEffect extends BasicEffect {
    private static final String TAG = "FastBlurEffect";

    public static final String WIDTH = "uWidth";
    public static final String HEIGHT = "uHeight";
    public static final String VERTICAL = "uVertical";

    protected static final String TEXTURE_MATRIX_UNIFORM = "uTextureMatrix";
    protected static final String TEXTURE_SAMPLER_UNIFORM = "uTextureSampler";

    private float mTotalStepW;
    private float mTotalStepH;
    private float mVertical;

    /**
     * Shared body with no precision or sampler declaration; the two variants below prepend those
     * for OES or 2D. The weights give 0.2270 + 2 × 0.3162 + 2 × 0.0703 = 1.0, so brightness is
     * kept, and the output alpha is uAlpha. This field is declared before the two that read it
     * because field initializers run in textual order.
     */
    private String mFragmentShader = "varying vec2 vTextureCoord;\n" +
            "const vec3 offset = vec3(0.0,1.3846153846, 3.2307692308);\n" +
            "const vec3 weight = vec3(0.2270270270, 0.3162162162, 0.0702702703);\n"+
            "uniform float uAlpha;\n"+
            "uniform float uWidth;\n"+
            "uniform float uHeight;\n"+
            "uniform float uVertical;\n"+
            "void main() {\n" +
            "    vec3 color = vec3(0.0, 0.0, 0.0);\n" +
            "    vec2 step = vec2((1.0-uVertical)/uWidth, uVertical/uHeight);\n" +
            "    color = texture2D(uTextureSampler, vec2(vTextureCoord)).rgb * weight.x;\n" +
            "    color += texture2D(uTextureSampler, vec2(vTextureCoord) + (vec2(offset.y, offset.y)*step)).rgb * weight.y;\n" +
            "    color += texture2D(uTextureSampler, vec2(vTextureCoord) - (vec2(offset.y, offset.y)*step)).rgb * weight.y;\n" +
            "    color += texture2D(uTextureSampler, vec2(vTextureCoord) + (vec2(offset.z, offset.z)*step)).rgb * weight.z;\n" +
            "    color += texture2D(uTextureSampler, vec2(vTextureCoord) - (vec2(offset.z, offset.z)*step)).rgb * weight.z;\n" +
            "    gl_FragColor = vec4(color,uAlpha);\n"+
            "}";
    private String mOesGaussianFragmentShader = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES uTextureSampler;\n"+
            mFragmentShader;

    private String mGaussianFragmentShader = "precision mediump float;\n" +
            "uniform sampler2D uTextureSampler;\n"+
            mFragmentShader;

    /**
     * Indices 5 to 7 are uWidth, uHeight and uVertical, read by position in setParaValue, so
     * reordering would send values to the wrong uniforms.
     */
    GLES20Canvas.ShaderParameter[] mBlurProgramParameters = {
            new GLES20Canvas.AttributeShaderParameter(POSITION_ATTRIBUTE),
            new GLES20Canvas.UniformShaderParameter(MATRIX_UNIFORM),
            new GLES20Canvas.UniformShaderParameter(TEXTURE_MATRIX_UNIFORM),
            new GLES20Canvas.UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM),
            new GLES20Canvas.UniformShaderParameter(ALPHA_UNIFORM),
            new GLES20Canvas.UniformShaderParameter(WIDTH),
            new GLES20Canvas.UniformShaderParameter(HEIGHT),
            new GLES20Canvas.UniformShaderParameter(VERTICAL),
    };

    public FastBlurEffect() {
        super();
    }

    @Override
    public void setParaValue() {
        if(LogUtil.isLoggable(Log.VERBOSE)) {
            LogUtil.v(TAG, "setParaValue: wxh=" + mTotalStepW + "x" + mTotalStepH + ",vertical=" + mVertical);
        }
        GLES20.glUniform1f(mBlurProgramParameters[5].handle, mTotalStepW);
        GLES20.glUniform1f(mBlurProgramParameters[6].handle, mTotalStepH);
        GLES20.glUniform1f(mBlurProgramParameters[7].handle, mVertical);
    }

    /**
     * Example: setStep(1080, 1920, false) gives uVertical 0, so step = (1/1080, 0) and the outer
     * taps sit 3.2308/1080 to the left and right.
     */
    public void setStep(int width, int height, boolean vertical) {
        mTotalStepW = (float)width;
        mTotalStepH = (float)height;
        mVertical = vertical? 1.0f : 0.0f;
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
