package com.taltato.common.glcontext.glrender;

/** Colour and line width for the lines and rectangle outlines a GLCanvas draws. */
public class GLPaint {
    private float mLineWidth = 1f;
    private int mColor = 0;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setLineWidth(float width) {
        if (width < 0) {
            throw new IllegalArgumentException("line width " + width);
        }
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }
}
