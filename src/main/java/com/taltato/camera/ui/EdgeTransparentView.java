/*
 * Fades the left and right edges of its children to transparent. The children draw into an
 * offscreen layer. A gradient drawn with DST_OUT then removes alpha in proportion to its own alpha
 * across a strip 32dp wide at each side. The right strip reuses the same left-anchored gradient by
 * turning the canvas half a turn.
 */
package com.taltato.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose left and right edges fade to transparent, so a horizontal strip (the filter
 * and colour-mode menus) runs out softly.
 */
public class EdgeTransparentView extends FrameLayout {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 32dp in pixels, for example 96 px at density 3.
     */
    private final float mEdgeWidth;

    public EdgeTransparentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mEdgeWidth = 32 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Opaque black at x=0 fades to clear at mEdgeWidth, so the children are fully erased at
        // the very edge and left untouched past the strip.
        mPaint.setShader(new LinearGradient(0, 0, mEdgeWidth, 0,
                0xFF000000, 0x00000000, Shader.TileMode.CLAMP));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            super.dispatchDraw(canvas);
            return;
        }
        // The layer is needed so that DST_OUT erases only the children's pixels and not what the
        // window already holds beneath this view.
        int layer = canvas.saveLayer(0, 0, w, h, null);
        super.dispatchDraw(canvas);
        canvas.drawRect(0, 0, mEdgeWidth, h, mPaint);
        canvas.save();
        // Turning 180 degrees about the centre maps the strip from 0 to mEdgeWidth onto the right
        // edge, with the opaque end at x=w.
        canvas.rotate(180, w / 2f, h / 2f);
        canvas.drawRect(0, 0, mEdgeWidth, h, mPaint);
        canvas.restore();
        canvas.restoreToCount(layer);
    }
}
