/*
 * Draws the image thumbnail, then overlays an optional filled circle or rectangle and an optional
 * centered bitmap inside a canvas rotated about the view's center by the negated
 * getCurrentDegree() value. onLayout caches the size that every overlay step reads, so drawing
 * relies on a layout pass having run. setBorderWidth turns the overlay on and picks its shape.
 */
package com.taltato.photos.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.taltato.camera.ui.commonui.RotateImageView;

public class BorderThumbnailView extends RotateImageView {
    private int mBorderColor = 0x8000BEB4;
    private int mBorderWidth = 0; // 0 is no border
    private Paint mBorderPaint;
    private int mWidth;
    private int mHeight;
    private boolean mIsCircle = true;
    private Paint mIconPaint;
    private Bitmap mVideoIcon;
    public BorderThumbnailView(Context context) {
        this(context, null);
    }

    public BorderThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBorderPaint();
    }

    @Override
    protected void onLayout(boolean change, int left, int top, int right, int bottom) {
        super.onLayout(change, left, top, right, bottom);
        // Cached so onDraw and its helpers can work in local coordinates starting at 0,0.
        mWidth = right - left;
        mHeight = bottom - top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The pivot uses integer halves, so a 101-pixel width pivots at 50.
        canvas.translate(mWidth/2,mHeight/2);
        canvas.rotate(-getCurrentDegree());
        canvas.translate(-mWidth/2,-mHeight/2);
        // The paint fills rather than strokes, so the width only switches the overlay on or off.
        if (mBorderWidth > 0) {
            drawBorder(canvas);
        }
        if (mVideoIcon != null) {
            drawPlayIcon(canvas,mVideoIcon);
        }
        canvas.restore();
    }

    private void initBorderPaint() {
        mBorderPaint = new Paint();
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStyle(Paint.Style.FILL);
        mBorderPaint.setAntiAlias(true);
        mIconPaint = new Paint();
        mIconPaint.setAntiAlias(true);
    }

    private void drawBorder(Canvas canvas) {
        Rect rect = new Rect(0, 0, mWidth, mHeight);
        if (mIsCircle) {
            // The radius comes from the width alone, so a 100x80 view gets a radius-50 circle at
            // (50, 40) that runs past the top and bottom.
            canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, mBorderPaint);
        } else {
            canvas.drawRect(rect, mBorderPaint);
        }
    }

    public void setBorderWidth(int borderWidth, boolean isCircle) {
        // Skipping unchanged values avoids a needless redraw.
        if (mBorderWidth == borderWidth && mIsCircle == isCircle) {
            return;
        }
        mBorderWidth = borderWidth;
        mBorderPaint.setStrokeWidth(mBorderWidth);
        mIsCircle = isCircle;
        invalidate();
    }

    private void drawPlayIcon(Canvas canvas,Bitmap playIcon) {
        int w = playIcon.getWidth();
        int h = playIcon.getHeight();
        // A 40-pixel icon in a 100-pixel view starts at 30.
        int left = (mWidth - w) / 2;
        int top = (mHeight - h) / 2;
        canvas.drawBitmap(playIcon, left, top, mIconPaint);
    }

    public void setVideoIcon(Bitmap bitmap) {
        // There is no invalidate here, so the icon shows on the next redraw.
        mVideoIcon = bitmap;
    }

}
