/*
 * Holds two stacked ImageViews built by a factory: child 0 is the current view with a dim colour
 * filter, and child 1 is the next view. setImageBitmap crops each bitmap to a rounded square and
 * puts it in the next view, then copies it into the current view either when the slide-in
 * animation ends or, without animation, when a previous slide-in has ended. setFactory must run
 * before any image call, because those fetch children by index. The switcher rotates against the
 * device orientation and, after each measure, widens its touch area through the parent's
 * TouchDelegate.
 */
package com.taltato.camera.ui.commonui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taltato.camera.R;
import com.taltato.common.utils.LogUtil;

/**
 * A two-image switcher for thumbnails that animates in new bitmaps and
 * rotates with the orientation.
 */
public class RotateImageSwitcher extends FrameLayout implements Rotatable {
    private final static String TAG = "RotateImageSwitcher";

    /**
     * setFactory calls makeView twice, and each result must be an ImageView because the children
     * are cast to it.
     */
    public interface ViewFactory {
        View makeView();
    }

    ViewFactory mFactory;

    public RotateImageSwitcher(Context context) {
        this(context, null);
    }

    public RotateImageSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotateImageSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * One Animation instance is shared by every slide-in; its hasStarted/hasEnded flags drive the
     * checks in setImageBitmap.
     */
    Animation mInAnimation = AnimationUtils
            .loadAnimation(getContext(), R.anim.thumbnail_slide_in);

    public void setImageBitmap(final Bitmap b, boolean animate, boolean isSame) {
        // A non-animated update that arrives during a running slide-in is dropped, so it cannot
        // overwrite the bitmap being animated in.
        if (mInAnimation.hasStarted() && !mInAnimation.hasEnded() && !animate) {
            // if thumbnail is animating input, then skip
            LogUtil.e(TAG, "setImageBitmap: skip for animation started");
            return;
        }
        LogUtil.i(TAG, "setImageBitmap: same=" + isSame + ", anime=" + animate);
        if (isSame) {
            return;
        }
        // Null when the input is null, recycled, or lacks a colour space.
        Bitmap roundBitmap = getRoundBitmapByShader(b);
        final ImageView currentView = getCurrentView();
        final ImageView nextView = getNextView();
        // Both children are made visible again, undoing setDefaultResource.
        currentView.setVisibility(View.VISIBLE);
        nextView.setVisibility(View.VISIBLE);
        nextView.setImageBitmap(roundBitmap);
        if (animate) {
            // The listener is replaced on each call, so only the latest bitmap is copied into the
            // current view when the animation ends.
            mInAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    currentView.setImageBitmap(roundBitmap);
                }
            });
            // A slide-in already running is cleared before the animation restarts on the next
            // view.
            if (mInAnimation.hasStarted() && !mInAnimation.hasEnded()) {
                nextView.clearAnimation();
            }
            nextView.startAnimation(mInAnimation);
        } else if (mInAnimation.hasEnded()) {
            currentView.setImageBitmap(roundBitmap);
        }
    }

    public void setImageResource(int resId) {
        getCurrentView().setImageResource(resId);
    }

    public void setDefaultResource(int resId) {
        // With both children gone, only this background image shows.
        setBackgroundResource(resId);
        getCurrentView().setVisibility(GONE);
        getNextView().setVisibility(GONE);
    }

    private ImageView getNextView() {
        return (ImageView) getChildAt(1);
    }

    private ImageView getCurrentView() {
        return (ImageView) getChildAt(0);
    }

    public void setFactory(ViewFactory factory) {
        mFactory = factory;
        obtainView();
        obtainView();
        // The first child added becomes the current view, and only it is dimmed.
        getCurrentView().setColorFilter(0x6C000000);
    }

    private void obtainView() {
        View view = mFactory.makeView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();

        if (params == null) {
            params = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        addView(view, params);
    }

    @Override
    public void setOrientation(int orientation, boolean animation) {
        if (!animation) {
            return;
        }
        // Mapping 270 to -90 makes the switcher turn by 90 degrees rather than 270.
        if (orientation == 270) {
            orientation = -90;
        }

        // With a single value, the animator starts from the current rotation. Orientation 270 ends
        // at rotation 90.
        ObjectAnimator a =
                ObjectAnimator.ofFloat(this, "rotation", new float[]{-orientation});
        a.setDuration(300);
        a.start();

    }

    /**
     * Centre-crops the bitmap to a square of its shorter side, with a corner radius of one eighth
     * of that side. A 400x300 bitmap becomes 300x300 with a radius of 37.5.
     */
    public static Bitmap getRoundBitmapByShader(Bitmap bitmap) {
        if (null == bitmap) {
            return null;
        }
        if (bitmap.isRecycled()) {
            LogUtil.e(TAG, "getRoundBitmapByShader: bitmap isRecycled");
            return null;
        }
        // ALPHA_8 bitmaps are the only ones allowed through without a colour space.
        if (null == bitmap.getColorSpace() &&
                bitmap.getConfig() != Bitmap.Config.ALPHA_8) {
            LogUtil.e(TAG, "can't create bitmap without a color space, so return");
            return null;
        }
        int outerWidth = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int outerHeight = outerWidth;
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, outerWidth, outerHeight);
        float roundPx = outerWidth / 8f;
        Bitmap output = Bitmap.createBitmap(outerWidth, outerHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(bitmapShader);
        canvas.drawRoundRect(new RectF(0, 0, outerWidth, outerHeight), roundPx, roundPx, paint);

        return output;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each measure posts a new delegate, replacing the previous one.
        expandTouchArea();
    }

    private void expandTouchArea() {
        // Posted so that getHitRect reads the bounds after layout. The parent must be a View, and
        // the rectangle is grown by the dimension on all four sides in parent coordinates.
        post(() -> {
            Rect bound = new Rect();
            View parent = (View) getParent();
            int expandLength = getResources().getDimensionPixelOffset(R.dimen.thumb_expand_touch_length);

            getHitRect(bound);
            bound.left -= expandLength;
            bound.top -= expandLength;
            bound.right += expandLength;
            bound.bottom += expandLength;

            parent.setTouchDelegate(new TouchDelegate(bound, this));
        });
    }
}
