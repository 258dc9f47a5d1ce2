/*
 * Draws a speech-bubble background behind a ConstraintLayout's children: a filled rounded
 * rectangle plus an optional small right-angled pointer on one of its four edges. The constructor
 * copies size, edge, offset and colour from the DialogBox styled attributes into fields. onDraw
 * rebuilds the pointer path from those fields on every pass, so a value changed through
 * setTriangleTrans takes effect on the next redraw.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.taltato.camera.R;

public class DialogBoxConstraintLayout extends ConstraintLayout {

    private static final String TAG = "NewFeatureGuideView";

    private final Paint mBgPaint;
    private int radius;
    private int trianglePos;
    private int triangleHeight;
    private int triangleTrans;
    private final Path mTriangle;



    public DialogBoxConstraintLayout(Context context) {
        this(context, null);
    }

    public DialogBoxConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialogBoxConstraintLayout(Context context,
                                     AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.DialogBox);
        // Each attribute is read by its index in R.styleable.DialogBox, and the second argument is
        // the pixel value used when the attribute is absent.
        radius = attr.getDimensionPixelOffset(4, 15);
        //        trianglePos
        //        0------None
        //        1------Left
        //        2------Top
        //        3------Right
        //        4------Bottom
        trianglePos = attr.getInt(1, 0);
        triangleHeight = attr.getDimensionPixelOffset(0, 11);
        triangleTrans = attr.getDimensionPixelOffset(2, 24);
        int color =
                attr.getColor(3, 0xE6FFFFFF);
        // Every value has been copied out before this point, and the TypedArray is not touched
        // after it is recycled.
        attr.recycle();

        mBgPaint = new Paint();
        mBgPaint.setStyle(Paint.Style.FILL);
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(color);


        mTriangle = new Path();

        // need this, otherwise onDraw() will not be called
        setWillNotDraw(false);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The rectangle starts as the whole view. Each branch below trims triangleHeight off the
        // edge that carries the pointer and puts the pointer path in that strip, so the two shapes
        // sit next to each other and share one paint.
        int l = 0, t = 0, r = 0, b = 0;
        r = getWidth();
        b = getHeight();

        if (trianglePos == 1) {
            // Left
            l += triangleHeight;
            r = getWidth();
            b = getHeight();

            int top = triangleTrans;

            // The path is a reused field, so it is reset before each rebuild; otherwise every
            // frame would add another triangle to it.
            mTriangle.reset();

            int triangle_left = 0;
            int triangle_top = top;
            int triangle_right = triangle_left + triangleHeight;
            int triangle_bottom = triangle_top + triangleHeight;

            // The vertices are (0,top), (h,top) and (h,top+h). The vertical leg lies on the
            // rectangle's left edge at x = triangleHeight, and the corner at x = 0 sticks out.
            mTriangle.moveTo(triangle_left, triangle_top);
            mTriangle.lineTo(triangle_right, triangle_top);
            mTriangle.lineTo(triangle_right, triangle_bottom);
            mTriangle.close();


        } else if (trianglePos == 2) {
            // Top
            t += triangleHeight;
            r = getWidth();
            b = getHeight();

            int left = triangleTrans;
            mTriangle.reset();

            int triangle_left = left;
            int triangle_top = 0;
            int triangle_right = triangle_left + triangleHeight;
            int triangle_bottom = triangle_top + triangleHeight;

            // The vertices are (left,h), (left,0) and (left+h,h). The horizontal leg lies on the
            // rectangle's top edge, and the tip rises to y = 0.
            mTriangle.moveTo(triangle_left, triangle_bottom);
            mTriangle.lineTo(triangle_left, triangle_top);
            mTriangle.lineTo(triangle_right, triangle_bottom);


            mTriangle.close();

        } else if (trianglePos == 3) {
            // Right
            l = 0;
            t = 0;
            // Example on a 200x100 view with the defaults 11 and 24: the rectangle becomes
            // 0,0,189,100, and the pointer runs through (189,24), (200,24) and (189,35).
            r = getWidth() - triangleHeight;
            b = getHeight();

            int top = triangleTrans;
            mTriangle.reset();

            int triangle_left = r;
            int triangle_top = top;
            int triangle_right = triangle_left + triangleHeight;
            int triangle_bottom = triangle_top + triangleHeight;

            mTriangle.moveTo(triangle_left, triangle_top);
            mTriangle.lineTo(triangle_right, triangle_top);
            mTriangle.lineTo(triangle_left, triangle_bottom);
            mTriangle.close();

        } else if (trianglePos == 4) {
            // Bottom
            l = 0;
            t = 0;
            r = getWidth();
            b = getHeight() - triangleHeight;
            mTriangle.reset();

            int left = triangleTrans;
            int triangle_left = left;
            // The pointer starts on the trimmed bottom edge b and hangs down to b +
            // triangleHeight, which equals getHeight().
            int triangle_top = b;
            int triangle_right = triangle_left + triangleHeight;
            int triangle_bottom = triangle_top + triangleHeight;

            mTriangle.moveTo(triangle_left, triangle_top);
            mTriangle.lineTo(triangle_right, triangle_top);
            mTriangle.lineTo(triangle_left, triangle_bottom);
            mTriangle.close();

        }

        // With trianglePos 0 no branch runs, so the rounded rectangle fills the whole view and the
        // pointer draw below is skipped.
        canvas.drawRoundRect(l, t, r, b, radius, radius, mBgPaint);

        if (trianglePos != 0) {
            canvas.drawPath(mTriangle, mBgPaint);
        }

    }


    public int getTriangleTrans() {
        return triangleTrans;
    }

    /**
     * This only stores the offset and does not request a redraw, so the pointer moves on the next
     * onDraw pass.
     */
    public void setTriangleTrans(int trans) {
        triangleTrans = trans;

    }


}
