/*
 * Hosts one PhotoViewPager and shows it at 0, 90, 180 or 270 degrees. Measure and layout swap the
 * pager's width and height for quarter turns, and translation keeps it centred in the host. The
 * view rotation is always the negative of the orientation. setOrientation stores the new angle and
 * a snapshot of the primary image (display rect, or scale and centre), then requests layout.
 * onLayout calls animator(), which picks the shortest turn and the start scale and translation
 * that reproduce the snapshot, then hands them to RotateAnimator. The adapter must be set before
 * pages are selected or setOrientation runs.
 */
package com.taltato.photos.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.taltato.common.utils.LogUtil;
import com.taltato.photos.fullimage.FullImagePagerAdapter;
import com.taltato.photos.subscaleview.SubImageView;
import com.taltato.photos.util.PhotosUtils;

public class RotateViewPagerPhotoView extends ViewGroup implements Rotatable {
    private static final String TAG = "RViewPagerPhotoView";
    /**
     * Duration is |turn| * 1000 / 270 ms, so a quarter turn takes 333 ms and a half turn 666 ms.
     */
    private static final int ANIMATION_SPEED = 270; // 270 degree per second

    /**
     * Normalised to [0, 360) by setOrientation; measure and layout handle only 0, 90, 180 and 270.
     */
    private int mOrientation;
    private PhotoViewPager mViewPager;
    /**
     * Starts at 0, which is ViewPager.SCROLL_STATE_IDLE; it is updated by the page listener and
     * read by isViewPagerScrolling.
     */
    private int mViewPagerScrollState = 0;
    private FullImagePagerAdapter mAdapter;
    /**
     * The angle the pager is drawn at. It lags behind mOrientation only while a turn waits for
     * animator(), which sets them equal again.
     */
    private int mOldOrientation;
    private RotateAnimator mRotateAnimator;

    /**
     * Snapshot taken in setOrientation before relayout: the display rect for PhotoView, and
     * mOldScale with mOldCenter for SubImageView.
     */
    private RectF mOldDisplayRectF;
    private PointF mOldCenter;
    private float mOldScale;

    public RotateViewPagerPhotoView(Context context) {
        this(context, null);
    }

    public RotateViewPagerPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotateViewPagerPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mViewPager = new PhotoViewPager(context);
        // Keeps the adapter's primary index in step with swipes and records the scroll state, so
        // rotation is refused mid-swipe.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mAdapter.setPrimaryDataIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mViewPagerScrollState = state;
            }
        });
        addView(mViewPager);
        mRotateAnimator = new RotateAnimator();
        // mOrientation is still 0 here, so both start equal and the first layout does not animate.
        mOldOrientation = mOrientation;
    }

    @Override
    protected void onLayout(boolean change, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        // For quarter turns the pager is laid out with the host's sides swapped, e.g. a 1080x1920
        // host gives a 1920x1080 pager at the origin, and onMeasure's translation centres it. The
        // pivot is the pager's own centre, so rotation spins it in place.
        switch (mOrientation) {
            case 0:
                mViewPager.layout(0, 0, w, h);
                mViewPager.setPivotX(w / 2);
                mViewPager.setPivotY(h / 2);
                break;
            case 90:
                mViewPager.layout(0, 0, h, w);
                mViewPager.setPivotX(h / 2);
                mViewPager.setPivotY(w / 2);
                break;
            case 180:
                mViewPager.layout(0, 0, w, h);
                mViewPager.setPivotX(w / 2);
                mViewPager.setPivotY(h / 2);
                break;
            case 270:
                mViewPager.layout(0, 0, h, w);
                mViewPager.setPivotX(h / 2);
                mViewPager.setPivotY(w / 2);
                break;
        }
        // Runs after the pager has its new size, so the primary view reports the rect and scale of
        // the new orientation.
        animator();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = 0;
        int measuredHeight = 0;
        // For quarter turns the specs are swapped so the pager is measured in the rotated frame,
        // and the host reports the pager's height as its width.
        switch (mOrientation) {
            case 0:
                measureChild(mViewPager, widthMeasureSpec, heightMeasureSpec);
                measuredWidth = mViewPager.getMeasuredWidth();
                measuredHeight = mViewPager.getMeasuredHeight();
                break;
            case 90:
                measureChild(mViewPager, heightMeasureSpec, widthMeasureSpec);
                measuredWidth = mViewPager.getMeasuredHeight();
                measuredHeight = mViewPager.getMeasuredWidth();
                break;
            case 180:
                measureChild(mViewPager, widthMeasureSpec, heightMeasureSpec);
                measuredWidth = mViewPager.getMeasuredWidth();
                measuredHeight = mViewPager.getMeasuredHeight();
                break;
            case 270:
                measureChild(mViewPager, heightMeasureSpec, widthMeasureSpec);
                measuredWidth = mViewPager.getMeasuredHeight();
                measuredHeight = mViewPager.getMeasuredWidth();
                break;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);

        // A 1080x1920 host at 90 degrees gives a 1920x1080 pager: translateX = (1080-1920)/2 =
        // -420 and translateY = 420. This moves the pager's centre from (960,540) to the host
        // centre (540,960).
        int translateX = mOrientation % 180 == 0 ? 0 : (measuredWidth - measuredHeight) / 2;
        int translateY = mOrientation % 180 == 0 ? 0 : (measuredHeight - measuredWidth) / 2;
        mViewPager.setTranslationX(translateX);
        mViewPager.setTranslationY(translateY);

        // The rotation is set directly only when no turn is pending or running; otherwise
        // animator() drives it, and setting it here would make it jump.
        if (mOldOrientation == mOrientation && !mRotateAnimator.isRunning()) {
            mViewPager.setRotation(-mOrientation);
        }
    }

    public void setViewPagerAdapter(FullImagePagerAdapter adapter) {
        mAdapter = adapter;
        // Passes the offscreen limit in effect at this call; a later setOffscreenPageLimit is not
        // passed on to the adapter.
        adapter.initCachedItems(mViewPager.getOffscreenPageLimit());
        mViewPager.setAdapter(adapter);
    }

    public void setOffscreenPageLimit(int limit) {
        mViewPager.setOffscreenPageLimit(limit);
    }

    public void viewPagerRequestLayout() {
        mViewPager.requestLayout();
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPager.addOnPageChangeListener(listener);
    }

    public int getViewPagerCurrentIndex() {
        return mViewPager.getCurrentItem();
    }

    public void setViewPagerCurrentIndex(int index, boolean smoothScroll) {
        // Sets the primary index directly as well as through onPageSelected, before the pager
        // moves.
        mAdapter.setPrimaryDataIndex(index);
        mViewPager.setCurrentItem(index, smoothScroll);
    }

    public boolean isViewPagerScrolling() {
        // Both dragging and settling count as scrolling.
        return mViewPagerScrollState != ViewPager.SCROLL_STATE_IDLE;
    }

    @Override
    public void setOrientation(int orientation, boolean animation) {
        // A turn requested mid-swipe is dropped, not queued.
        if (isViewPagerScrolling()) {
            return;
        }
        // Negative angles wrap upward, e.g. -90 gives -90 % 360 + 360 = 270, and 450 gives 90.
        int newOrientation = orientation >= 0 ? orientation % 360 : orientation % 360 + 360;
        if (mOrientation == newOrientation) {
            return;
        }

        mOrientation = newOrientation;
        // With no animation or no primary view, mOldOrientation catches up at once, so animator()
        // returns early and onMeasure sets the rotation directly.
        if (PhotosUtils.isFullImageView()) {
            PhotoView photoView = mAdapter.getPrimaryItem();
            if (animation && photoView != null) {
                mOldDisplayRectF = new RectF(photoView.getDisplayRect());
            } else {
                mOldOrientation = mOrientation;
            }
        } else {
            SubImageView subImageView = mAdapter.getPrimaryItemSub();
            if (animation && subImageView != null) {
                mOldScale = subImageView.getScale();
                mOldCenter = subImageView.getCenter();
            } else {
                mOldOrientation = mOrientation;
            }
        }
        // A turn without animation takes over from any running one, whose end values are stale.
        if (mOldOrientation == mOrientation) {
            mRotateAnimator.end();
        }
        // Triggers onMeasure and then onLayout, where animator() starts any pending turn.
        requestLayout();
    }

    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Jumps a running turn to its final rotation, scale 1 and resting translation.
     */
    public void endOrientationAnimator() {
        mRotateAnimator.end();
    }

    /**
     * Starts the pending turn from mOldOrientation to mOrientation. It returns early if there is
     * no primary view for the current mode.
     */
    private void animator() {
        if (mOldOrientation == mOrientation) {
            LogUtil.w(TAG, "animator return, old orientation = " + mOldOrientation + ", orientation = " + mOrientation);
            return;
        }
        final FullImagePagerAdapter adapter = (FullImagePagerAdapter) mViewPager.getAdapter();
        final PhotoView photoView;
        final SubImageView subImageView;

        if (PhotosUtils.isFullImageView()) {
            photoView = adapter.getPrimaryItem();
            if (photoView == null) {
                LogUtil.w(TAG, "animator return, photo view = " + photoView);
                return;
            }
            subImageView = null;
        } else {
            subImageView = adapter.getPrimaryItemSub();
            if (subImageView == null) {
                LogUtil.w(TAG, "animator return, sub image view = " + subImageView);
                return;
            }
            photoView = null;
        }

        // The view rotation is the negative of the orientation. E.g. old 0, new 90: diff -90
        // becomes 270, then -90, so the turn runs counter-clockwise from 0 to -90.
        float rotation = -mOldOrientation;
        float newRotation = -mOrientation;
        float diffRotation = newRotation - rotation;
        // Wraps a negative difference into [0, 360).
        if (!(diffRotation >= 0.0f)) {
            diffRotation += 360.0f;
        }

        // Leaves the difference in [-180, 180), so a half turn always runs counter-clockwise as
        // -180.
        if (diffRotation >= 180.0f) {
            diffRotation -= 360.0f;
        }

        // Moves one endpoint by 360 so the animator sweeps the short way. E.g. old 270, new 0:
        // rotation -270, diff -90, so rotation becomes 90 and the turn runs from 90 to 0.
        boolean clockwise = diffRotation >= 0.0f;
        if (clockwise) {
            if (newRotation < rotation) {
                newRotation += 360.0f;
                newRotation %= 360.0f;
            }
        } else {
            if (rotation < newRotation) {
                rotation += 360.0f;
                rotation %= 360.0f;
            }
        }

        // Updated before animating, so a later layout does not restart the turn and onMeasure
        // leaves the rotation to the animator.
        mOldOrientation = mOrientation;
        int w = mViewPager.getWidth();
        int h = mViewPager.getHeight();
        // toS and the toTranslate values are used as the start of the animation, as the call at
        // the end shows.
        float toS = 1f;
        // animator rotation
        float toRotation = newRotation;
        float beginTranslateX = mViewPager.getTranslationX();
        float toTranslateX = beginTranslateX;
        float beginTranslateY = mViewPager.getTranslationY();
        float toTranslateY = beginTranslateY;
        if (PhotosUtils.isFullImageView()) {
            // Resetting to minimum scale makes the rect the fitted one for the new orientation.
            // toS = old height / new height, e.g. 1200 / 600 = 2, so the pager starts at twice the
            // size.
            photoView.setScale(photoView.getMinimumScale());
            RectF rect = photoView.getDisplayRect();
            if (mOldDisplayRectF == null || rect == null) {
                LogUtil.e(TAG, "animator old display rect f = " + mOldDisplayRectF + ", new display rect f = " + rect);
            } else {
                toS = mOldDisplayRectF.height() / rect.height();
                // Each branch maps the offset between the new and old image centres into host axes
                // for the pager's starting rotation; for a quarter turn the new rect's x and y are
                // paired with the old rect's y and x.
                if (Math.abs(diffRotation) == 90.0f) {
                    if (rotation == 0.0f) {
                        toTranslateX = beginTranslateX - (rect.centerY() - mOldDisplayRectF.centerX());
                        toTranslateY = beginTranslateY - (rect.centerX() - mOldDisplayRectF.centerY());
                    } else if (rotation == -90.0f || rotation == 270.0f) {
                        toTranslateX = beginTranslateX - (rect.centerX() - mOldDisplayRectF.centerY());
                        toTranslateY = beginTranslateY + (rect.centerY() - mOldDisplayRectF.centerX());
                    } else if (rotation == -180.0f || rotation == 180.0f) {
                        toTranslateX = beginTranslateX + (rect.centerY() - mOldDisplayRectF.centerX());
                        toTranslateY = beginTranslateY + (rect.centerX() - mOldDisplayRectF.centerY());
                    } else if (rotation == -270.0f || rotation == 90.0f) {
                        toTranslateX = beginTranslateX + (rect.centerX() - mOldDisplayRectF.centerY());
                        toTranslateY = beginTranslateY - (rect.centerY() - mOldDisplayRectF.centerX());
                    }
                } else {
                    if (rotation == 0.0f) {
                        toTranslateX = beginTranslateX - (rect.centerX() - mOldDisplayRectF.centerX());
                        toTranslateY = beginTranslateY - (rect.centerY() - mOldDisplayRectF.centerY());
                    } else if (rotation == -90.0f || rotation == 270.0f) {
                        toTranslateX = beginTranslateX - (rect.centerY() - mOldDisplayRectF.centerY());
                        toTranslateY = beginTranslateY + (rect.centerX() - mOldDisplayRectF.centerX());
                    } else if (rotation == -180.0f || rotation == 180.0f) {
                        toTranslateX = beginTranslateX + (rect.centerX() - mOldDisplayRectF.centerX());
                        toTranslateY = beginTranslateY + (rect.centerY() - mOldDisplayRectF.centerY());
                    } else if (rotation == -270.0f || rotation == 90.0f) {
                        toTranslateX = beginTranslateX + (rect.centerY() - mOldDisplayRectF.centerY());
                        toTranslateY = beginTranslateY - (rect.centerX() - mOldDisplayRectF.centerX());
                    }
                }
                // w and h are the pager's laid-out size, so scale and rotation both act about its
                // middle.
                mViewPager.setPivotX(w / 2);
                mViewPager.setPivotY(h / 2);
            }
        } else {
            // After reset, toS = old scale / minimum scale, e.g. 3.0 / 1.5 = 2. The centre offset,
            // in image units, times minScale * toS (the old scale) gives screen pixels; both the
            // quarter-turn and half-turn branches use the same mapping.
            subImageView.resetScaleAndCenter();
            float minScale = subImageView.getCurrentMinimumScale();
            PointF newCenter = new PointF(subImageView.getCurrentWidth() / 2, subImageView.getCurrentHeight() / 2);
            if (mOldCenter == null) {
                LogUtil.e(TAG, "animator old center point f = " + mOldCenter + ", new center point f = " + newCenter);
            } else {
                toS = mOldScale / minScale;
                if (Math.abs(diffRotation) == 90.0f) {
                    if (rotation == 0.0f) {
                        toTranslateX = beginTranslateX + (newCenter.x - mOldCenter.x) * minScale * toS;
                        toTranslateY = beginTranslateY + (newCenter.y - mOldCenter.y) * minScale * toS;
                    } else if (rotation == -90.0f || rotation == 270.0f) {
                        toTranslateX = beginTranslateX + (newCenter.y - mOldCenter.y) * minScale * toS;
                        toTranslateY = beginTranslateY - (newCenter.x - mOldCenter.x) * minScale * toS;
                    } else if (rotation == -180.0f || rotation == 180.0f) {
                        toTranslateX = beginTranslateX - (newCenter.x - mOldCenter.x) * minScale * toS;
                        toTranslateY = beginTranslateY - (newCenter.y - mOldCenter.y) * minScale * toS;
                    } else if (rotation == -270.0f || rotation == 90.0f) {
                        toTranslateX = beginTranslateX - (newCenter.y - mOldCenter.y) * minScale * toS;
                        toTranslateY = beginTranslateY + (newCenter.x - mOldCenter.x) * minScale * toS;
                    }
                } else {
                    if (rotation == 0.0f) {
                        toTranslateX = beginTranslateX + (newCenter.x - mOldCenter.x) * minScale * toS;
                        toTranslateY = beginTranslateY + (newCenter.y - mOldCenter.y) * minScale * toS;
                    } else if (rotation == -90.0f || rotation == 270.0f) {
                        toTranslateX = beginTranslateX + (newCenter.y - mOldCenter.y) * minScale * toS;
                        toTranslateY = beginTranslateY - (newCenter.x - mOldCenter.x) * minScale * toS;
                    } else if (rotation == -180.0f || rotation == 180.0f) {
                        toTranslateX = beginTranslateX - (newCenter.x - mOldCenter.x) * minScale * toS;
                        toTranslateY = beginTranslateY - (newCenter.y - mOldCenter.y) * minScale * toS;
                    } else if (rotation == -270.0f || rotation == 90.0f) {
                        toTranslateX = beginTranslateX - (newCenter.y - mOldCenter.y) * minScale * toS;
                        toTranslateY = beginTranslateY + (newCenter.x - mOldCenter.x) * minScale * toS;
                    }
                }
                mViewPager.setPivotX(w / 2);
                mViewPager.setPivotY(h / 2);
            }
        }
        // Truncated to whole milliseconds.
        long duration = (long) (Math.abs(diffRotation) * 1000 / ANIMATION_SPEED);
        // The hooks do nothing; the listener is replaced on each turn.
        mRotateAnimator.setRotateListener(new RotateListener() {
            @Override
            public void onRotateStart() {

            }

            @Override
            public void onRotateEnd() {

            }
        });

        // The start and end arguments are swapped on purpose for scale and translation. The pager
        // starts where the snapshot left the image and eases back to scale 1 and its resting
        // translation while it rotates.
        mRotateAnimator.rotate(mViewPager, duration, rotation, toRotation, toS, 1.0f, toTranslateX, beginTranslateX, toTranslateY, beginTranslateY);
    }

    /**
     * Drives one AnimatorSet that plays rotation, scale and translation together on one view. A
     * new rotate call replaces any running set.
     */
    private class RotateAnimator {
        private static final int ANIMATOR_IDLE = 1;
        private static final int ANIMATOR_ROTATING = 2;
        private AnimatorSet mAnimatorSet;
        private int mAnimatorState = 0;
        private RotateListener mListener;

        private void setRotateListener(RotateListener listener) {
            mListener = listener;
        }

        private void rotate(final View view, long duration, float beginRotation, float toRotation, float beginScale, float toScale, float beginTranslateX, float toTranslateX, float beginTranslateY, float toTranslateY) {
            // If the current angle lies strictly inside the new range, the new turn resumes from
            // it. E.g. range 0 to -90 with the view at -30 gives ratio 1/3: 333 ms becomes 222,
            // and scale and translation start a third of the way along.
            if (mAnimatorSet != null && mAnimatorSet.isRunning()) {
                float rotation = view.getRotation();
                if ((rotation > beginRotation && rotation < toRotation) || (rotation > toRotation && rotation < beginRotation)) {
                    float a = toRotation - beginRotation;
                    float ratio = (rotation - beginRotation) / a;
                    LogUtil.i(TAG, "RotateAnimator.rotate rotation = " + rotation + ", progress = " + ratio);
                    duration = (long) (duration * (1 - ratio));
                    beginRotation += a * ratio;
                    beginScale += (toScale - beginScale) * ratio;
                    beginTranslateX += (toTranslateX - beginTranslateX) * ratio;
                    beginTranslateY += (toTranslateY - beginTranslateY) * ratio;
                }
                // Cancelled before the new set starts, so only one set drives these properties.
                mAnimatorSet.cancel();
            }

            ObjectAnimator rotate = ObjectAnimator.ofFloat(view, "rotation", beginRotation, toRotation);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", beginScale, toScale);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", beginScale, toScale);
            ObjectAnimator translateX = ObjectAnimator.ofFloat(view, "translationX", beginTranslateX, toTranslateX);
            ObjectAnimator translateY = ObjectAnimator.ofFloat(view, "translationY", beginTranslateY, toTranslateY);

            mAnimatorSet = new AnimatorSet();
            mAnimatorSet.playTogether(rotate, scaleX, scaleY, translateX, translateY);
            mAnimatorSet.setDuration(duration);
            mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (mListener != null) {
                        mListener.onRotateStart();
                    }
                    // mAnimatorState is written by this listener but not read in this class.
                    mAnimatorState = ANIMATOR_ROTATING;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mAnimatorState = ANIMATOR_IDLE;
                    if (mListener != null) {
                        mListener.onRotateEnd();
                    }
                }
            });
            mAnimatorSet.start();
        }

        /**
         * Unlike cancel, end() sets every property to its final value.
         */
        private void end() {
            if (isRunning()) {
                mAnimatorSet.end();
            }
        }

        private boolean isRunning() {
            return mAnimatorSet != null && mAnimatorSet.isRunning();
        }
    }

    /**
     * Start and end callbacks fired by RotateAnimator's AnimatorSet listener.
     */
    private interface RotateListener {
        void onRotateStart();

        void onRotateEnd();
    }
}
