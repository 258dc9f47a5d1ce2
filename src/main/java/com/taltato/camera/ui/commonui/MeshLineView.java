/*
 * Draws a rule-of-thirds grid of two vertical and two horizontal lines sized to a preview
 * rectangle. setMeshPreviewSize works out the line endpoints only when the width or height
 * changes, then asks for a redraw. onDraw joins the stored points in pairs.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.taltato.camera.R;

public class MeshLineView extends View {
    private static final int LINE_NUM = 8;

    private final Paint mLinePaint = new Paint();
    /**
     * Eight endpoints, where entries 2i and 2i+1 are the ends of line i; this is null until a size
     * is set.
     */
    private Point[] mLinesPosition;
    private int mPreviewWidth;
    private int mPreviewHeight;

    public MeshLineView(Context context) {
        this(context, null);
    }

    public MeshLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MeshLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLinePaint.setColor(ContextCompat.getColor(context, R.color.mesh_line_color));
        mLinePaint.setStrokeWidth(context.getResources()
                .getDimension(R.dimen.mesh_line_solid_width));
        mLinePaint.setStyle(Paint.Style.STROKE);
        // The shadow uses the same colour as the line, with radius 2 and offset 1 px down.
        mLinePaint.setShadowLayer(2, 0, 1,
                ContextCompat.getColor(context, R.color.mesh_line_color));
    }

    public void setMeshPreviewSize(Rect previewSize) {
        // Only the size of the rectangle is used, not its position, and an unchanged size causes
        // no work and no redraw.
        if (mPreviewWidth != previewSize.width() || mPreviewHeight != previewSize.height()) {
            mPreviewWidth = previewSize.width();
            mPreviewHeight = previewSize.height();
            // The points are allocated once and reused on later size changes.
            if (mLinesPosition == null) {
                mLinesPosition = new Point[LINE_NUM];
                for (int i = 0 ; i < LINE_NUM; i++) {
                    mLinesPosition[i] = new Point();
                }
            }
            // Integer division sets the lines; for example, width 1080 gives x = 359 and 720, and
            // height 1920 gives y = 639 and 1280.
            mLinesPosition[0].x = mPreviewWidth/3 - 1;
            mLinesPosition[0].y = 0;
            mLinesPosition[1].x = mLinesPosition[0].x;
            mLinesPosition[1].y = mPreviewHeight;

            mLinesPosition[2].x = mPreviewWidth/3*2;
            mLinesPosition[2].y = mLinesPosition[0].y;
            mLinesPosition[3].x = mLinesPosition[2].x;
            mLinesPosition[3].y = mLinesPosition[1].y;

            mLinesPosition[4].x = 0;
            mLinesPosition[4].y = mPreviewHeight/3 - 1;
            mLinesPosition[5].x = mPreviewWidth;
            mLinesPosition[5].y = mLinesPosition[4].y;

            mLinesPosition[6].x = 0;
            mLinesPosition[6].y = mPreviewHeight/3 * 2;
            mLinesPosition[7].x = mPreviewWidth;
            mLinesPosition[7].y = mLinesPosition[6].y;
            // postInvalidate lets the redraw be requested from a thread other than the UI thread.
            postInvalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn before the first setMeshPreviewSize, and the lines are drawn from this
        // view's origin.
        if (mLinesPosition != null && mLinesPosition.length > 0) {
            // LINE_NUM/2 gives four lines.
            for (int i = 0; i < LINE_NUM/2; i++) {
                canvas.drawLine(mLinesPosition[2*i].x, mLinesPosition[2*i].y,
                        mLinesPosition[2*i + 1].x, mLinesPosition[2*i + 1].y, mLinePaint);
            }
        }
    }
}
