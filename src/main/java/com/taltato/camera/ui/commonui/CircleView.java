package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A filled white circle at a given centre and radius (the front screen flash around the lens).
 */
public class CircleView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCx;
    private int mCy;
    private int mRadius;

    public CircleView(Context context) {
        super(context);
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setCircle(int cx, int cy, int radius) {
        mCx = cx;
        mCy = cy;
        mRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRadius > 0) {
            canvas.drawCircle(mCx, mCy, mRadius, mPaint);
        }
    }
}
