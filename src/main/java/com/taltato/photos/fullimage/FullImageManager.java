/*
 * Shows a full-screen image pager over a caller-supplied FrameLayout, together with video-play,
 * burst-shot and delete buttons and a touch-blocking strip above it. The constructor inflates the
 * layout, sends every button click to one FullImageListener, and has the pager adapter refresh the
 * video and burst buttons whenever the shown image changes. show and hide attach or detach the
 * views at once. The animated paths do the same through FullImageShowAnimator callbacks, with
 * mIsShowing guarding against doing it twice. Orientation and thumbnail geometry are stored first
 * and applied when the views are next attached, so setThumbnailParameter should come before
 * showing.
 */
package com.taltato.photos.fullimage;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.photos.R;
import com.taltato.photos.data.MediaItem;
import com.taltato.photos.util.PhotosUtils;
import com.taltato.photos.widget.RotateImageView;
import com.taltato.photos.widget.RotateViewPagerPhotoView;

public class FullImageManager {
    private static final String TAG = "FullImageManager";

    private View mFullImageBackground;
    private View mTopBarOverlapView;
    private RotateViewPagerPhotoView mRotateViewPagerView;
    private RotateImageView mVideoPlayButton;
    private RotateImageView mBurstShotButton;
    private RotateImageView mDeleteButton;
    private FrameLayout mContainer;
    private FullImagePagerAdapter mFullImagePagerAdapter;
    private FrameLayout mFullImageViewLayout;
    private FullImageShowAnimator mFullImageAnimator;
    private FullImageListener mFullImageListener;

    private LayoutInflater mInflater;

    /**
     * True between a successful showFullImage and the matching hideFullImage; guards both against
     * running twice.
     */
    private boolean mIsShowing;

    /**
     * Thumbnail strip geometry in pixels, all zero or false until setThumbnailParameter is called;
     * read by showFullImage for margins and by adjustDeleteButtonLayout.
     */
    private boolean mThumbnailGravityBottom = false;
    private int mThumbnailItemHeight;
    private int mThumbnailListTopPadding;
    private int mThumbnailListBottomPadding;
    private int mNavigationBarHeight;
    private int mThumbnailListTopMargin;

    /**
     * Requested rotation in degrees, kept as newOrientation % 360; it may be pushed to the views
     * later than it is set.
     */
    private int mOrientation = 0;
    private int mOffscreenPageLimit = 1;

    public FullImageManager(Activity activity, FrameLayout container) {
        mContainer = container;

        // The strip is clickable and its touch listener returns true, so touches over the
        // thumbnail top margin never reach views beneath while the full image is shown.
        mTopBarOverlapView = new View(activity.getApplicationContext());
        mTopBarOverlapView.setBackgroundColor(activity.getColor(R.color.full_image_view_background));
        mTopBarOverlapView.setClickable(true);
        mTopBarOverlapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume all touch events so they don't reach views underneath
                return true;
            }
        });

        mInflater = LayoutInflater.from(activity);
        // Inflated with a null parent, so the root has no layout params until showFullImage
        // supplies them on addView.
        mFullImageViewLayout = (FrameLayout) mInflater.inflate(
                R.layout.full_image_layout, null);
        mFullImageBackground = mFullImageViewLayout.
                findViewById(R.id.full_image_view_pager_background);
        mRotateViewPagerView = mFullImageViewLayout.
                findViewById(R.id.rotate_viewpager_photoview_layout);
        mRotateViewPagerView.setOffscreenPageLimit(mOffscreenPageLimit);

        mVideoPlayButton = mFullImageViewLayout.
                findViewById(R.id.video_play_icon);
        // All three buttons call the same onButtonClick, so the listener must tell them apart by
        // the view passed in; clicks are dropped while no listener is set.
        mVideoPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFullImageListener != null) {
                    mFullImageListener.onButtonClick(v);
                }
            }
        });

        mBurstShotButton = mFullImageViewLayout.
                findViewById(R.id.burst_shot_icon);
        mBurstShotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFullImageListener != null) {
                    mFullImageListener.onButtonClick(v);
                }
            }
        });

        mDeleteButton = mFullImageViewLayout.
                findViewById(R.id.delete_button);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFullImageListener != null) {
                    mFullImageListener.onButtonClick(v);
                }
            }
        });

        // Each time the adapter reports a change, the current pager index is read again and the
        // video and burst buttons are shown or hidden to match that item.
        FullImagePagerAdapter.FullImageChangedListener fullImageChangedListener =
                new FullImagePagerAdapter.FullImageChangedListener() {

            @Override
            public void onFullImageChanged() {
                int position = getCurrentIndex();
                updateVideoPlayButtonVisibility(position);
            }
        };

        mFullImagePagerAdapter = new FullImagePagerAdapter(activity,
        		fullImageChangedListener);
        mRotateViewPagerView.setViewPagerAdapter(mFullImagePagerAdapter);
    }

    /**
     * Sets the delete button's bottom margin from screen size, container position and thumbnail
     * geometry, falling back to dimension resources when that geometry is unknown.
     */
    private void adjustDeleteButtonLayout(View view) {
        int deleteButtonBottomMargin = view.getContext().getResources().getDimensionPixelSize(
                R.dimen.delete_button_bottom_margin);

        int screenW = ContextUtil.sScreenW;
        // Example: screenW 1080, screenH 2340, item 200, paddings 20 and 20, top margin 100,
        // container top 0 gives bottom = 2340 - 240 - 100 = 2000, ratio about 1.85.
        if (screenW > 0 && mThumbnailItemHeight > 0 && mThumbnailListTopMargin > 0) {
            int imageTopBottomMargin = mThumbnailItemHeight + mThumbnailListTopPadding +
                    mThumbnailListBottomPadding;
            int[] location = new int[2];
            mContainer.getLocationOnScreen(location);
            int top = location[1];
            int screenH = ContextUtil.sScreenH;
            int bottom = screenH - imageTopBottomMargin - mThumbnailListTopMargin - top;
            int deleteH = view.getContext().getResources().getDimensionPixelSize(
                    R.dimen.delete_button_height);

            // If the space left below the thumbnails is shorter than 4:3 of the screen width, the
            // resource default margin is kept and only a warning is logged.
            float screenRatio = bottom / (float)screenW;
            // the available area must be at least 4:3 (height:width)
            if (screenRatio < 4.0f / 3f) {
                LogUtil.w(TAG, "adjust delete button layout error, layout width = " +
                        screenW + ", height = " + bottom);
                return;
            }
            // With width 1080, 4:3 height is about 1440, so spaceH = (1440 - 1080) / 2 = 180; a
            // delete height of 120 fits.
            int spaceH = ((int) (screenW * (4.0f / 3f)) - screenW) / 2;
            if (spaceH < deleteH) {
                LogUtil.w(TAG, "adjust delete button position error, tempHeight = " + spaceH +
                        ", deleteHeight = " + deleteH);
                return;
            }
            // Continuing the example: (2000 - 1080) / 2 - (180 - 120) / 2 - 120 = 460 - 30 - 120 =
            // 310 pixels.
            deleteButtonBottomMargin = (bottom - screenW) / 2 - (spaceH - deleteH) / 2 - deleteH;
        } else {
            // Reached when any geometry value is not positive; with a zero width, the float
            // division gives a non-finite ratio, the comparison is false, and the default margin
            // stays.
            if (Math.abs(((float)ContextUtil.sScreenH / ContextUtil.sScreenW) -
                    (19f/9f)) < 0.03f) {
                deleteButtonBottomMargin = view.getContext().getResources().getDimensionPixelSize(
                        R.dimen.delete_button_bottom_margin_19v9);
            }
        }

        // The cast assumes the button sits in a FrameLayout. The margin is written into the params
        // object without requesting layout; showFullImage calls this before adding the layout to
        // the container.
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            view.setLayoutParams(params);
        }
        params.bottomMargin = deleteButtonBottomMargin;
    }

    /**
     * Values take effect at the next showFullImage; a layout already shown is not re-margined.
     * This is also the only place the delete button is forced visible.
     */
    public void setThumbnailParameter(boolean thumbnailGravityBottom,
            int thumbnailItemHeight, int thumbnailListTopPadding, int thumbnailListBottomPadding,
            int navigationBarHeight, int thumbnailListTopMargin) {
        mThumbnailGravityBottom = thumbnailGravityBottom;
        mThumbnailItemHeight = thumbnailItemHeight;
        mThumbnailListTopPadding = thumbnailListTopPadding;
        mThumbnailListBottomPadding = thumbnailListBottomPadding;
        mNavigationBarHeight = navigationBarHeight;
        mThumbnailListTopMargin = thumbnailListTopMargin;
        if (mDeleteButton.getVisibility() != View.VISIBLE) {
            mDeleteButton.setVisibility(View.VISIBLE);
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mRotateViewPagerView.addOnPageChangeListener(listener);
    }

    public void setFullImageListener(FullImageListener listener) {
        mFullImageListener = listener;
    }

    /**
     * Jumps straight to the page without smooth scrolling.
     */
    public void setCurrentIndex(int index) {
        mRotateViewPagerView.setViewPagerCurrentIndex(index, false);
    }

    public int getCurrentIndex() {
        return mRotateViewPagerView.getViewPagerCurrentIndex();
    }

    public MediaItem getItemData(int index) {
        return mFullImagePagerAdapter.getData(index);
    }

    /**
     * % keeps the sign, so -90 stays -90 and is not equal to 270; a repeat of the current value
     * returns before anything is touched.
     */
    public void setOrientation(int newOrientation, boolean enableAnimator) {
        newOrientation = newOrientation%360;
        if (mOrientation == newOrientation) {
            return;
        }

        int oldOrientation = mOrientation;
        mOrientation = newOrientation;
        // While detached, only mOrientation changes; showFullImage compares it with the pager's
        // orientation and applies it without animation.
        if (mFullImageViewLayout.getParent() == null) {
            // not added to container yet, orientation is applied when shown
            return;
        }

        PhotosUtils.log(TAG + "." + "setOrientation old orientation = " + oldOrientation +
                ", new orientation = " + newOrientation + ", animation = " + enableAnimator);
        setOrientationSafe(mOrientation, enableAnimator);
    }

    /**
     * Rotates the pager and the three buttons; the background and the top strip are left
     * unrotated.
     */
    private void setOrientationSafe(int orientation, boolean enableAnimator) {
        mRotateViewPagerView.setOrientation(orientation, enableAnimator);
        mVideoPlayButton.setOrientation(orientation, enableAnimator);
        mBurstShotButton.setOrientation(orientation, enableAnimator);
        mDeleteButton.setOrientation(orientation, enableAnimator);
    }

    /**
     * Attaches the pager layout and the top strip to the container, sizing the pager around the
     * thumbnail strip.
     */
    private void showFullImage() {
        PhotosUtils.log(TAG + "." + "showFullImage");

        if (mIsShowing) {
            LogUtil.w(TAG, "thumbnail list is already showing");
            return;
        }

        // Brings views up to date with any orientation set while detached, without animation so
        // they appear already rotated.
        int templateOrientation = mRotateViewPagerView.getOrientation();
        if (mOrientation != templateOrientation) {
            setOrientationSafe(mOrientation, false);
        }

        adjustDeleteButtonLayout(mDeleteButton);

        LayoutParams imageLayoutParams =
                (LayoutParams) mFullImageViewLayout.getLayoutParams();
        if (imageLayoutParams == null) {
            imageLayoutParams = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        }

        // Bottom gravity: thumbnails are below, so the bottom margin is the strip plus the
        // navigation bar. Otherwise the top margin is the strip plus its top margin, e.g. 240 +
        // 100 = 340.
        int imageTopBottomMargin = mThumbnailItemHeight + mThumbnailListTopPadding +
                mThumbnailListBottomPadding;
        if (mThumbnailGravityBottom) {
            imageLayoutParams.topMargin = 0;
            imageLayoutParams.bottomMargin =
                    imageTopBottomMargin + mNavigationBarHeight;
        } else {
            imageLayoutParams.topMargin =
                    imageTopBottomMargin + mThumbnailListTopMargin;
            imageLayoutParams.bottomMargin = 0;
        }
        mContainer.addView(mFullImageViewLayout, imageLayoutParams);
        // Loader callbacks are registered only while the layout is attached; hideFullImage removes
        // them again.
        mFullImagePagerAdapter.addLoaderListener();

        // The strip's height is taken from mThumbnailListTopMargin only the first time; later
        // shows reuse the stored params, so a changed top margin does not resize it.
        LayoutParams topOverlapViewLayoutParams =
                (LayoutParams) mTopBarOverlapView.getLayoutParams();
        if (topOverlapViewLayoutParams == null) {
            topOverlapViewLayoutParams = new LayoutParams(MATCH_PARENT,
                    mThumbnailListTopMargin);
        }
        mContainer.addView(mTopBarOverlapView, topOverlapViewLayoutParams);

        // A pager that already has a measured width is asked to lay out again so its pages match
        // the new margins.
        if (mRotateViewPagerView.getWidth() > 0) {
            mRotateViewPagerView.viewPagerRequestLayout();
        }

        // The flag is set only after both views are attached, and the listener then sees the new
        // state.
        mIsShowing = true;
        if (mFullImageListener != null) {
            mFullImageListener.onFullImageShowChanged(true);
        }
    }

    /**
     * Detaches in reverse: strip first, buttons hidden, layout removed, then loader callbacks
     * dropped and tile images and cached items released. The delete button's visibility is left
     * unchanged.
     */
    private void hideFullImage() {
        PhotosUtils.log(TAG + "." + "hideFullImage");

        if (!mIsShowing) {
            LogUtil.w(TAG, "thumbnail list is not showing");
            return;
        }

        mContainer.removeView(mTopBarOverlapView);
        mVideoPlayButton.setVisibility(View.GONE);
        mBurstShotButton.setVisibility(View.GONE);

        mContainer.removeView(mFullImageViewLayout);
        mFullImagePagerAdapter.removeLoaderListener();
        mFullImagePagerAdapter.releaseCurrentViewTilesImage();
        mFullImagePagerAdapter.clearCachedItems();

        mIsShowing = false;
        if (mFullImageListener != null) {
            mFullImageListener.onFullImageShowChanged(false);
        }
    }
    
    /**
     * Out-of-range indexes and null items are logged and ignored. The video button shows for any
     * item that is not an image; the burst button is updated only where burst photos are
     * supported.
     */
    public void updateVideoPlayButtonVisibility(int index) {
        if (index < 0 || index >= mFullImagePagerAdapter.getCount()) {
            LogUtil.e(TAG, "updateVideoPlayButtonVisibility index = " + index +
                    ", count = " + mFullImagePagerAdapter.getCount());
            return;
        }
        MediaItem item = mFullImagePagerAdapter.getData(index);
        if (item == null) {
            LogUtil.e(TAG, "updateVideoPlayButtonVisibility item = " + item);
            return;
        }

        FullImageShowAnimator animator = getFullImageAnimator();
        animator.videoPlayButtonAnimatorVisibility(!item.isImage());

        if (PhotosUtils.isSupportBurstPhoto()) {
            animator.burstShotButtonAnimatorVisibility(item.isBurstShot());
        }
    }

    /**
     * Any running rotation animation is finished before the adapter is told its data changed and
     * its cache is cleared.
     */
    public void onLoaderStop() {
        mRotateViewPagerView.endOrientationAnimator();
        mFullImagePagerAdapter.updateDataChanged();
        mFullImagePagerAdapter.clearCachedItems();
    }

    /**
     * The animator reports fade-in start through its listener, which runs showFullImage, so the
     * views are attached as the animation begins.
     */
    public void showWithAnimation(Rect location, int clickIndex, int startIndex, int count) {
        getFullImageAnimator().show(location, clickIndex, startIndex, count);
    }

    public void hideWithAnimation(Rect location, int clickIndex, int startIndex, int count) {
        getFullImageAnimator().hide(location, clickIndex, startIndex, count);
    }

    public void hideWithFadeOut() {
        getFullImageAnimator().fadeOut();
    }

    /**
     * A running animation is cancelled first so it cannot interfere with the immediate show.
     */
    public void show() {
        FullImageShowAnimator animator = getFullImageAnimator();
        if (animator.isRunning()) {
            animator.animatorSetCancel();
        }
        showFullImage();
    }

    /**
     * Same pattern as show, but detaching at once.
     */
    public void hide() {
        FullImageShowAnimator animator = getFullImageAnimator();
        if (animator.isRunning()) {
            animator.animatorSetCancel();
        }
        hideFullImage();
    }

    public boolean isHideAnimating() {
        return getFullImageAnimator().isHideAnimating();
    }

    /**
     * Created lazily on first use. Its listener attaches views when a fade-in starts and detaches
     * them only when a fade-out ends, so they stay on screen for the whole hide animation.
     */
    private FullImageShowAnimator getFullImageAnimator() {
        if (mFullImageAnimator == null) {
            FullImageShowAnimator.AnimatorListener listener =
                    new FullImageShowAnimator.AnimatorListener() {

                @Override
                public void onAnimatorStart(boolean fadeIn) {
                    if (fadeIn) {
                        showFullImage();
                    }
                }

                @Override
                public void onAnimatorEnd(boolean fadeIn) {
                    if (!fadeIn) {
                        hideFullImage();
                    }
                }
            };

            mFullImageAnimator = new FullImageShowAnimator(this, listener);
        }
        return mFullImageAnimator;
    }

    /**
     * These protected getters give subclasses and same-package code the views and thumbnail
     * geometry.
     */
    protected View getTopBarOverlapView() {
        return mTopBarOverlapView;
    }

    protected View getViewPagerLayout() {
        return mRotateViewPagerView;
    }

    protected View getBackgroundView() {
        return mFullImageBackground;
    }

    protected View getVideoPlayButton() {
        return mVideoPlayButton;
    }

    protected View getBurstShotButton() {
        return mBurstShotButton;
    }

    protected View getDeleteButton() {
        return mDeleteButton;
    }

    protected boolean getThumbnailGravityBottom() {
        return mThumbnailGravityBottom;
    }

    protected int getThumbnailItemHeight() {
        return mThumbnailItemHeight;
    }

    protected int getThumbnailListTopPadding() {
        return mThumbnailListTopPadding;
    }

    protected int getThumbnailListBottomPadding() {
        return mThumbnailListBottomPadding;
    }

    protected int getNavigationBarHeight() {
        return mNavigationBarHeight;
    }

    protected int getViewPagerOrientation() {
        return mRotateViewPagerView.getOrientation();
    }

    public boolean isShowing() {
        return mIsShowing;
    }
    
    public boolean isScrolling() {
        return mRotateViewPagerView.isViewPagerScrolling();
    }

    /**
     * onFullImageShowChanged fires after mIsShowing has flipped; onButtonClick receives the
     * clicked button view.
     */
    public interface FullImageListener {
        public void onFullImageShowChanged(boolean visibility);
        public void onButtonClick(View view);
    }
}
