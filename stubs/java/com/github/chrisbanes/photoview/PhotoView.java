/*
 * Forwards scale and display-rect calls to its attacher, and refits the image through it each time
 * a drawable is set.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Stand-in for the PhotoView library's zoomable ImageView (served only by JitPack): an image view
 * with a PhotoViewAttacher, refitted whenever its image changes.
 */
public class PhotoView extends AppCompatImageView {
    private PhotoViewAttacher mAttacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public PhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        mAttacher = new PhotoViewAttacher(this);
    }

    public PhotoView(Context context, AttributeSet attr, int defStyle, int defStyleRes) {
        this(context, attr, defStyle);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mAttacher != null) {
            mAttacher.update();
        }
    }

    public RectF getDisplayRect() {
        return mAttacher.getDisplayRect();
    }

    public float getMinimumScale() {
        return mAttacher.getMinimumScale();
    }

    public void setScale(float scale) {
        mAttacher.setScale(scale, false);
    }
}
