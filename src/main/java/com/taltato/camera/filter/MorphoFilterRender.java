package com.taltato.camera.filter;

import android.opengl.GLES20;

import com.galvetec.rapideffect.jni.MorphoEffectFilter;

/**
 * Applies a preview filter on the GL thread with the vendor effect engine: the input 2D texture
 * is drawn through the effect named by the filter index (Effects.EffectNameList) into the bound
 * render target.
 */
public class MorphoFilterRender {
    private MorphoEffectFilter mFilter;
    private int mWidth;
    private int mHeight;

    public void init() {
        mFilter = new MorphoEffectFilter(MorphoEffectFilter.PREVIEW_MODE);
        mFilter.init();
    }

    public void initTexture(int textureId, int width, int height) {
        if (width != mWidth || height != mHeight) {
            mWidth = width;
            mHeight = height;
            mFilter.setSurfaceSize(width, height);
        }
        mFilter.setInputTexture(textureId, width, height);
    }

    public void setFlip(boolean flipH, boolean flipV, int orientation) {
        mFilter.setOrientation(orientation);
        mFilter.setFlip(flipH, flipV);
    }

    /**
     * An index outside the list draws the frame unfiltered ("none").
     */
    public void onDraw(int filterId, int orientation) {
        String effect = filterId >= 0 && filterId < Effects.EffectNameList.length
                ? Effects.EffectNameList[filterId] : "none";
        GLES20.glViewport(0, 0, mWidth, mHeight);
        mFilter.setEffect(effect);
        if (!"none".equals(effect)) {
            if (Effects.GLASS.equals(effect)) {
                Effects.GlassFilterParams params = new Effects.GlassFilterParams();
                if (orientation == 90 || orientation == 270) {
                    params.x_str = 80;
                    params.y_str = 46;
                    params.ro = 1;
                }
                mFilter.setParameter(effect, params);
            } else {
                mFilter.setParameter(effect, Effects.getParamsByFilterName(effect));
            }
        }
        mFilter.rendering();
    }

    public void unInit() {
        if (mFilter != null) {
            mFilter.uninit();
            mFilter = null;
        }
        mWidth = 0;
        mHeight = 0;
    }
}
