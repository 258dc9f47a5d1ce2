/*
 * Blurs along one axis: the fragment shader samples nine texels spaced uStep apart around the
 * current coordinate, sums them with fixed weights, and outputs opaque RGB times uAlpha,
 * discarding the sampled alpha. setParaValue turns the radius in texels into a texture-coordinate
 * step along the chosen axis, using the texture size held in BasicEffect. The parameter array
 * follows GLES20Canvas's order with the step added at index 5.
 */
package com.taltato.common.glcontext.glrender;

import android.opengl.GLES20;

/**
 * A separable 9-tap Gaussian blur over a radius of blurStep texels, along one axis per pass: draw
 * once with setVertical(true) and once with setVertical(false) for a two-dimensional blur.
 */
public class GaussianBlurEffect extends BasicEffect {
    /**
     * Must match the uStep name in the shader source.
     */
    public static final String STEP_UNIFORM = "uStep";

    /**
     * Blur radius in texels, default 1.
     */
    private float mBlurStep = 1f;
    /**
     * False blurs horizontally.
     */
    private boolean mVertical;

    /** Weights of the taps at 0, 1, 2, 3 and 4 quarter radii (sigma of two taps); they sum to 1. */
    private static final String BODY =
            "varying vec2 vTextureCoord;\n"
            + "uniform float uAlpha;\n"
            + "uniform vec2 uStep;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(uTextureSampler, vTextureCoord) * 0.20416;\n"
            + "  c += (texture2D(uTextureSampler, vTextureCoord + uStep) + texture2D(uTextureSampler, vTextureCoord - uStep)) * 0.18017;\n"
            + "  c += (texture2D(uTextureSampler, vTextureCoord + 2.0 * uStep) + texture2D(uTextureSampler, vTextureCoord - 2.0 * uStep)) * 0.12383;\n"
            + "  c += (texture2D(uTextureSampler, vTextureCoord + 3.0 * uStep) + texture2D(uTextureSampler, vTextureCoord - 3.0 * uStep)) * 0.06628;\n"
            + "  c += (texture2D(uTextureSampler, vTextureCoord + 4.0 * uStep) + texture2D(uTextureSampler, vTextureCoord - 4.0 * uStep)) * 0.02764;\n"
            + "  gl_FragColor = vec4(c.rgb, 1.0) * uAlpha;\n"
            + "}\n";

    /**
     * Used for external-OES textures, which need the extension and the samplerExternalOES type.
     */
    private static final String OES_FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES uTextureSampler;\n" + BODY;

    private static final String FRAGMENT = "precision mediump float;\n"
            + "uniform sampler2D uTextureSampler;\n" + BODY;

    /** Index 5 is read by setParaValue. */
    private final GLES20Canvas.ShaderParameter[] mBlurParameters = {
            new GLES20Canvas.AttributeShaderParameter(POSITION_ATTRIBUTE),
            new GLES20Canvas.UniformShaderParameter(MATRIX_UNIFORM),
            new GLES20Canvas.UniformShaderParameter(TEXTURE_MATRIX_UNIFORM),
            new GLES20Canvas.UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM),
            new GLES20Canvas.UniformShaderParameter(ALPHA_UNIFORM),
            new GLES20Canvas.UniformShaderParameter(STEP_UNIFORM),
    };

    public void setBlurStep(float blurStep) {
        mBlurStep = blurStep;
    }

    public void setVertical(boolean vertical) {
        mVertical = vertical;
    }

    @Override
    protected String getFragmentShader() {
        // mbOes, set in BasicEffect, picks the sampler type.
        return mbOes ? OES_FRAGMENT : FRAGMENT;
    }

    @Override
    public GLES20Canvas.ShaderParameter[] getParameter() {
        return mBlurParameters;
    }

    @Override
    public void setParaValue() {
        // The outermost tap sits at 4 * tap, so it lands exactly blurStep texels away; blurStep 8
        // on a width of 400 gives tap 2 and stepX = 2 / 400 = 0.005.
        float tap = mBlurStep / 4f;
        // Math.max keeps a zero texture size from causing a division by zero.
        float stepX = mVertical ? 0f : tap / Math.max(1, mTexWidth);
        float stepY = mVertical ? tap / Math.max(1, mTexHeight) : 0f;
        // Needs the blur program in use; drawTextureRect calls this after glUseProgram.
        GLES20.glUniform2f(mBlurParameters[5].handle, stepX, stepY);
    }
}
