/*
 * Turns one child by the orientation through view properties. The child's pivot is its top-left
 * corner, and it is laid out with sides swapped for quarter turns. It is then rotated by the
 * negative angle and translated so that its turned box lands back inside this layout.
 * setOrientation only stores the folded angle and requests layout, so onMeasure applies the new
 * translation and rotation.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewGroup that shows its single child turned by the orientation: the child is measured with
 * the sides swapped for 90 and 270 degrees and laid out rotated about its centre.
 */
public class RotateLayout extends ViewGroup implements Rotatable {
    protected View mChild;
    private int mOrientation;

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(android.R.color.transparent);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        onFinishInflateForCode();
    }

    /**
     * Takes the first child as the turned child; views built in code call it after adding it.
     */
    public void onFinishInflateForCode() {
        // Only child 0 is turned. Other children are never measured or laid out by this class.
        mChild = getChildAt(0);
        if (mChild != null) {
            // With the pivot at the top-left, turning moves the child off the origin by exactly
            // its own size, which the translations in onMeasure undo.
            mChild.setPivotX(0);
            mChild.setPivotY(0);
        }
    }

    @Override
    protected void onLayout(boolean change, int left, int top, int right, int bottom) {
        if (mChild == null) {
            return;
        }
        int width = right - left;
        int height = bottom - top;
        switch (mOrientation) {
            case 0:
            case 180:
                mChild.layout(0, 0, width, height);
                break;
            case 90:
            case 270:
                // For quarter turns the child gets height by width, so once turned it covers width
                // by height.
                mChild.layout(0, 0, height, width);
                break;
            // Angles that are not multiples of 90 leave the child where it was.
            default:
                break;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mChild == null) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        int w = 0;
        int h = 0;
        switch (mOrientation) {
            case 0:
            case 180:
                measureChild(mChild, widthSpec, heightSpec);
                w = mChild.getMeasuredWidth();
                h = mChild.getMeasuredHeight();
                break;
            case 90:
            case 270:
                // Specs are swapped so that the child's width is limited by this layout's height.
                measureChild(mChild, heightSpec, widthSpec);
                w = mChild.getMeasuredHeight();
                h = mChild.getMeasuredWidth();
                break;
            default:
                break;
        }
        // For angles that are not multiples of 90, w and h stay 0.
        setMeasuredDimension(w, h);
        switch (mOrientation) {
            case 0:
                mChild.setTranslationX(0);
                mChild.setTranslationY(0);
                break;
            case 90:
                mChild.setTranslationX(0);
                // At 90 the child turns counterclockwise about its top-left corner and lands above
                // the origin, spanning -h..0. Shifting it down by h puts it back inside. The 180
                // and 270 cases shift by w, h or both for the same reason.
                mChild.setTranslationY(h);
                break;
            case 180:
                mChild.setTranslationX(w);
                mChild.setTranslationY(h);
                break;
            case 270:
                mChild.setTranslationX(w);
                mChild.setTranslationY(0);
                break;
            default:
                break;
        }
        // A positive view rotation is clockwise, so the child turns against the orientation angle.
        mChild.setRotation(-mOrientation);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    public void setOrientation(int orientation, boolean animation) {
        // Folds the angle into 0..359, so -90 becomes 270.
        orientation = orientation >= 0 ? orientation % 360 : orientation % 360 + 360;
        if (mOrientation == orientation) {
            return;
        }
        mOrientation = orientation;
        // No animation: requestLayout leads to onMeasure, which sets the new rotation and
        // translation.
        requestLayout();
    }
}
