/*
 * Draws a filled dark triangle pointing up, with its apex at offsetX on the top edge and its base
 * along the bottom edge. The base width is 1.5 times the view height. setOffsetX moves the apex
 * sideways and redraws the view.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.Util;

public class TriangleView extends View {
    private static final String TAG = "TriangleView";
    private Paint paint;
    private Path path;
    private float offsetX = 190;

    public TriangleView(Context context) {
        super(context);
        init();
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Replaces the field's default value with 75 dp converted to pixels.
        offsetX = Util.dip2px(getContext(), 75);
        LogUtil.i(TAG, "init: " + offsetX);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#303033"));

        path = new Path();
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The base width follows the height: a height of 40 gives a width of 60, so the base runs
        // from offsetX - 30 to offsetX + 30.
        int width = getHeight() * 3 / 2;
        int height = getHeight();

        // The same path object is reused, so it must be reset on each draw.
        path.reset();
        path.moveTo(offsetX, 0);
        path.lineTo(offsetX + width / 2, height);
        path.lineTo(offsetX - width / 2, height);
        path.close();

        canvas.drawPath(path, paint);
    }
}
