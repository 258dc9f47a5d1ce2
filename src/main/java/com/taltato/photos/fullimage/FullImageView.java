/*
 * Full-screen photo view with zoom rules on top of PhotoView. Initialization installs its own
 * attacher as the touch listener: pinching can reach scale 4, but when a pointer lifts above scale
 * 2 the view animates back to 2, and a double tap switches between scales 1 and 2 around the
 * tapped point.
 */
package com.taltato.photos.fullimage;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.taltato.common.utils.LogUtil;

public class FullImageView extends PhotoView {
    /**
     * Length in ms of animated zoom changes, both from double taps and from the snap back after a
     * pinch.
     */
    private static final int mZoomTransitionDuration = 600;
    private Attacher mAttacher;

    private static final String TAG = "FullImageView";

    public static final float SCALE_FACTOR_MIN = 1f;
    public static final float SCALE_FACTOR_LIMIT = 2f;
    public static final float SCALE_MAX_EXTRA = 2f;

    public FullImageView(Context context) {
        this(context, null);
    }

    public FullImageView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }
    
    public FullImageView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        this.initialize();
    }
    
    public FullImageView(Context context, AttributeSet attr, int defStyle, int defStyleRes) {
        super(context, attr, defStyle, defStyleRes);
        this.initialize();
    }

    private void initialize() {
        mAttacher = new Attacher(this);
        mAttacher.setZoomTransitionDuration(mZoomTransitionDuration);
        mAttacher.setZoomInterpolator(new DecelerateInterpolator(5));
        // The high maximum lets a pinch go past 2 for the duration of the gesture; onTouch pulls
        // it back to SCALE_FACTOR_LIMIT.
        mAttacher.setMaximumScale(4f);
        this.setOnTouchListener(mAttacher);
        mAttacher.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            public boolean onDoubleTap(MotionEvent event) {
                try {
                    float scale = mAttacher.getScale();
                    float x = event.getX();
                    float y = event.getY();
                    // Below 2 the tap zooms to 2 and otherwise it returns to 1: scale 1.5 goes to
                    // 2, scale 2 goes to 1.
                    if (scale < SCALE_FACTOR_LIMIT) {
                        mAttacher.setScale(SCALE_FACTOR_LIMIT, x, y, true);
                    } else {
                        mAttacher.setScale(SCALE_FACTOR_MIN, x, y, true);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    LogUtil.e(TAG, "on double tap, e = " + Log.getStackTraceString(e));
                }
                return true;
            }

            public boolean onDoubleTapEvent(MotionEvent event) {
                return false;
            }

            public boolean onSingleTapConfirmed(MotionEvent event) {
                return false;
            }
        });
    }

    private class Attacher extends PhotoViewAttacher {
        private static final String LOG_TAG = "FullImageView.Attacher";
        /**
         * Lets onTouch call the attacher's own getScale and setScale.
         */
        private Attacher instance = this;

        public Attacher(ImageView image) {
            super(image);
        }

        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The gesture is handled by PhotoViewAttacher first, so the scale checked below
            // already includes this event.
            boolean ret = super.onTouch(view, motionEvent);
            // snap back to the scale limit when a pointer goes up
            if ((motionEvent.getAction() & 255) == 6) {
                float scale = instance.getScale();
                LogUtil.i("FullImageView.Attacher", "onTouch scale = " + scale);
                // A pinch left at 3.2 animates back to 2; any scale of 2 or below is kept.
                if (scale > SCALE_FACTOR_LIMIT) {
                    instance.setScale(SCALE_FACTOR_LIMIT, true);
                }
            }
            return ret;
        }
    }
}
