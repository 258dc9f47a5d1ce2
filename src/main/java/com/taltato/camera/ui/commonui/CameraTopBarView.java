/*
 * Top bar overlay of the camera screen. It hosts the item container of preference buttons, the
 * filter and color-mode signers, and lazily inflated views for the recording timer, burst counter
 * and video progress bar. Button and signer clicks go out through TopBarListener, while mScene
 * tracks default, recording and paused states across the video callbacks. onFinishInflate must run
 * before most methods, since they dereference the views it looks up, and onVideoCaptureStart
 * inflates the timer views that onVideoPaused and onVideoResumed then use. The progress bar
 * redraws itself each animation frame until its time runs out or it is hidden.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.PathInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.taltato.camera.R;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.FeatureConfig;
import com.taltato.common.utils.LogUtil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class CameraTopBarView extends ConstraintLayout implements Rotatable,
        MyPreferenceButton.MyButtonListener {
    private static final String TAG = "CameraTopBarView";
    private static final String TOP_BAR_INDICATOR_ARROW = "anim/lottie_camera_topbar_arrow.json";
    public static final int BTN_TOP_BAR_END_MORE_SETTINGS = 6;
    private Context mContext;

    @Retention(RetentionPolicy.CLASS)
    @Target({ElementType.FIELD, ElementType.PARAMETER})
    public @interface Scene {
    }

    public static final int SCENE_DEFAULT = 0;
    public static final int SCENE_VIDEO_RECORDING = 1;
    public static final int SCENE_VIDEO_PAUSED = 2;
    public static final int SCENE_TIMELAPSE_VIDEO_RECORDING = 3;
    public static final int SCENE_TIMELAPSE_VIDEO_PAUSED = 4;

    /**
     * Recordings whose limit is at least this many milliseconds get no progress bar; for example,
     * a 30000 ms limit shows it and a 60000 ms limit does not.
     */
    public static final int VIDEO_PROGRESS_DISPLAY_THRESHOLD = 60 * 1000; // 60s

    /**
     * When screen flash status might change.
     *
     * @param status screen flash status
     */
    public void onScreenFlashStateChange(boolean status) {
    }

    /**
     * Pushes the orientation to each rotatable child that exists and stores it, so the burst
     * counter, which is inflated later, starts at the current orientation.
     */
    @Override
    public void setOrientation(int orientation, boolean animation) {
        if (mTopBarContainer != null) {
            mTopBarContainer.setOrientation(orientation, animation);
        }
        if (mBtnItems != null) {
            for (MyPreferenceButton b : mBtnItems) {
                b.setOrientation(orientation, animation);
            }
        }
        if (mFilterRegulateSigner != null) {
            mFilterRegulateSigner.setOrientation(orientation, animation);
        }
        if (mColorModeRegulateSigner != null) {
            mColorModeRegulateSigner.setOrientation(orientation, animation);
        }
        if (mBurstCountText != null) {
            mBurstCountText.setOrientation(orientation, animation);
        }
        mOrientation = orientation;
    }

    /**
     * Callbacks out to the host: item and signer clicks, plus the bokeh query that this view
     * answers on behalf of its container.
     */
    public interface TopBarListener {
        void onItemClick(View v, ListPreference pref, boolean isShowPopUp);

        boolean isCurrentBokehMode();

        void onFilterSignerClick();

        void onColorModeSignerClick();
    }

    private TopBarListener mTopBarListener;
    private TopBarItemContainer mTopBarContainer;
    private ViewGroup mRecordingTime;
    private ViewGroup mBurstCount;

    private SimpleLinearProgressBar mProgressBar;
    /**
     * Uptime in milliseconds when the progress bar started; updateProgress measures elapsed time
     * from it, so both must use SystemClock.uptimeMillis.
     */
    private long mProgressAnimStartTime = 0;
    /**
     * Recording limit in milliseconds that maps to a full bar; set by startProgressAnim before the
     * frame loop begins.
     */
    private long mMaxDuration = 0;

    private TextView mRecordingTimeText;
    private RotateImageView mFilterRegulateSigner;
    private RotateImageView mColorModeRegulateSigner;
    private RotateTextView mBurstCountText;
    private View mRecordingRedPoint;
    private View mTopBarCover;

    /**
     * Counts timer ticks since the last stop; its parity makes the red point blink.
     */
    private int mVideoRedPointCount = 0;
    /**
     * Screen width in pixels, used as the progress bar maximum so that progress is a pixel length.
     */
    private int mScreenWidth;

    /**
     * Mirrors setEnabled; when false, onInterceptTouchEvent takes every touch before children see
     * it.
     */
    private boolean mEnable = true;

    /**
     * Holds one of the SCENE_ values; the video callbacks move it between recording and paused,
     * and stopping resets it to default.
     */
    private int mScene = SCENE_DEFAULT;

    private int mOrientation = 0;
    private MyPreferenceButton[] mBtnItems;

    public static final int TOP_BAR_SUB_MENU_BUTTON_NUM = 7;

    public interface OnSubMenuItemClickListener {
        void onSubMenuItemItemClick(View[] viewCurrentMenuItems, String key, String value, int action);
    }

    public CameraTopBarView(Context context) {
        this(context, null);
    }

    public CameraTopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mScreenWidth = ContextUtil.sScreenW;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTopBarContainer = findViewById(R.id.top_bar_item_container);

        mTopBarCover = findViewById(R.id.top_bar_container_cover);
        // The cover consumes every touch, so items under it cannot be pressed while it shows.
        mTopBarCover.setOnTouchListener((v, event) -> true);

        mTopBarContainer.setItemClickListener(this);
        mFilterRegulateSigner = findViewById(R.id.filter_regulate_top_signer);
        mFilterRegulateSigner.setOnClickListener( v -> {
            if (mTopBarListener != null) {
                mTopBarListener.onFilterSignerClick();
            }
        });
        mColorModeRegulateSigner = findViewById(R.id.colorMode_regulate_top_signer);
        mColorModeRegulateSigner.setOnClickListener( v -> {
            if (mTopBarListener != null) {
                mTopBarListener.onColorModeSignerClick();
            }
        });

        // Starts empty so that loops over the buttons run zero times instead of failing on null.
        mBtnItems = new MyPreferenceButton[0];
    }

    /**
     * Inflates the recording timer from its stub on first use. A ViewStub can be inflated only
     * once, so callers check mRecordingTimeText for null first.
     */
    private void inflateViewRecordTimer() {
        ViewStub viewStub = findViewById(R.id.video_record_timer_view_stub);
        mRecordingTime = (ViewGroup) viewStub.inflate();
        mRecordingTimeText = mRecordingTime.findViewById(R.id.recording_time_text);
        mRecordingRedPoint = mRecordingTime.findViewById(R.id.recording_red_point);
    }

    /**
     * Inflates the burst counter on first use, applies the stored orientation and sets a font
     * loaded from assets.
     */
    private void inflateViewBurstCount() {
        ViewStub viewStub = findViewById(R.id.burst_count_view_stub);
        mBurstCount = (ViewGroup) viewStub.inflate();
        mBurstCountText = mBurstCount.findViewById(R.id.burst_count_text);
        mBurstCountText.setOrientation(mOrientation, false);
        Typeface custom = Typeface.createFromAsset(mContext.getAssets(),"fonts/Ndot-57.otf");
        mBurstCountText.setTypeface(custom);
    }

    public void setItemClickListener(TopBarListener listener) {
        mTopBarListener = listener;
    }

    /**
     * Consuming every touch keeps taps on the bar from reaching views behind it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void onVisibleChange(int key, boolean isEnable, int visible) {
        LogUtil.v(TAG, "onVisibleChange position=" + key + ",enable=" + isEnable + ",visible="
                + visible);
    }

    @Override
    public boolean isCurrentBokehMode() {
        return mTopBarListener != null && mTopBarListener.isCurrentBokehMode();
    }

    @Override
    public boolean isTopBarCoverShow() {
        return mTopBarCover != null && mTopBarCover.getVisibility() == VISIBLE;
    }

    @Deprecated
    private void setImageDraw(ListPreference pref, RotateImageView view, String defKey) {
        if (pref == null || view == null || TextUtils.isEmpty(defKey)) {
            return;
        }
        int idx = pref.findIndexOfEntryValue(defKey);
        view.setImageDrawable(ContextCompat.getDrawable(mContext, pref.getIconId(idx)));
        view.setContentDescription(defKey);
        if (TextUtils.equals(pref.getKey(), "pref_camera_picture_aspect_ratio_key")) {
            int id = pref.getIconId(idx);
            if (id == R.drawable.ic_picture_size_full) {
                view.setContentDescription(mContext.getString(R.string.accessibility_picturesize_full_screen));
            } else {
                view.setContentDescription(defKey);
            }

            view.setImageDrawable(mContext.getDrawable(id));
        }

        if (TextUtils.equals(pref.getKey(), "pref_camera_flashmode_key")) {
            int id;
            // "off" sets its description and then falls through to the default icon; any unknown
            // value also gets the off icon but keeps defKey as its description.
            switch (defKey) {
                case "off":
                    view.setContentDescription(mContext.getString(R.string.accessibility_flash_off));
                    // falls through
                default:
                    id = R.drawable.ic_flash_off;
                    break;
                case "torch":
                    view.setContentDescription(mContext.getString(R.string.accessibility_flash_torch));
                    id = R.drawable.ic_flash_torch_on;
                    break;
                case "on":
                    view.setContentDescription(mContext.getString(R.string.accessibility_flash_on));
                    id = R.drawable.ic_flash_on;
                    break;
                case "auto":
                    view.setContentDescription(mContext.getString(R.string.accessibility_flash_auto));
                    id = R.drawable.ic_flash_auto;
                    break;
            }
            view.setImageDrawable(mContext.getDrawable(id));
        }

        if (TextUtils.equals(pref.getKey(), "pref_camera_screenflash_key")) {
            int id;
            // Same mapping as flash, without a torch case.
            switch (defKey) {
                case "off":
                    view.setContentDescription(mContext.getString(R.string.accessibility_flash_off));
                    // falls through
                default:
                    id = R.drawable.ic_flash_off;
                    break;
                case "on":
                    view.setContentDescription(mContext.getString(R.string.accessibility_flash_on));
                    id = R.drawable.ic_flash_on;
                    break;
                case "auto":
                    view.setContentDescription(mContext.getString(R.string.accessibility_flash_auto));
                    id = R.drawable.ic_flash_auto;
                    break;
            }
            view.setImageDrawable(mContext.getDrawable(id));
        }

        if (TextUtils.equals(pref.getKey(), "pref_video_quality_key")) {
            int index = pref.findIndexOfEntryValue(defKey);
            view.setContentDescription(defKey);
            // On products whose name contains this string, entries containing 1080 or 720 are
            // drawn as text drawables; other entries use their icon.
            if (FeatureConfig.getProductName().contains("536")) {
                String entry = pref.getEntryByIndex(index);
                if (entry.contains("1080")) {
                    view.setImageDrawable(Utils.stringToDrawable(mContext.getResources(), R.string.pref_video_quality_entry_fine_text));
                } else if (entry.contains("720")) {
                    view.setImageDrawable(Utils.stringToDrawable(mContext.getResources(), R.string.pref_video_quality_entry_high_text));
                } else {
                    view.setImageDrawable(mContext.getDrawable(pref.getIconId(index)));
                }
            } else {
                view.setImageDrawable(mContext.getDrawable(pref.getIconId(index)));
            }
        }
    }

    @Override
    public void onClick(final View v, ListPreference pref, boolean clearAllChecked) {
        if (null != mTopBarListener) {
            mTopBarListener.onItemClick(v, pref, clearAllChecked);
        }
    }

    /**
     * Hides every button except the one with the filter key; onVideoCaptureStopped shows buttons
     * again only when their preference is enabled.
     */
    public void hideForFilter() {
        MyPreferenceButton[] btns =  mBtnItems;
        for (MyPreferenceButton b : btns) {
            if (b.getMyPreferenceButtonKey() != null && b.getMyPreferenceButtonKey().equals("pref_filter_key")) {
                continue;
            }
            b.setVisibility(INVISIBLE);
        }
    }

    public void handleTopBarContainerStatus(boolean show) {
        mTopBarContainer.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    /**
     * Slides the color-mode signer in or out horizontally and swaps it with the item container.
     * Returns at once when the signer is already in the requested state, with INVISIBLE counted as
     * off. Without animation, or when the container reports no x position (-1), the switch is
     * immediate and the container is toggled even during manual shooting.
     */
    public void handleColorModeSignerStatusOn(boolean on, boolean needAnimation, boolean isManaualShooting) {
        boolean currentOn = (mColorModeRegulateSigner.getVisibility() == VISIBLE);
        if (on == currentOn) {
            return;
        }
        TranslateAnimation animation = null;
        int tx = mTopBarContainer.getColorModeViewX();
        int resId = mTopBarContainer.getColorModeResId();
        LogUtil.i(TAG, "handleColorModeSignerStatusOn: " + resId );
        // Only a known resource id replaces the icon; -1 keeps the current one.
        if (on && resId != -1) {
            mColorModeRegulateSigner.setImageResource(resId);
        }
        if (tx != -1 && needAnimation) {
            // The slide starts or ends at the item's offset from screen center: with tx 900 on a
            // 1080 px screen, the signer moves from 360 px to 0 when turning on and from 0 to 360
            // px when turning off.
            animation = new TranslateAnimation(on ? tx - ContextUtil.sScreenW/2.0F : 0, on ? 0 : tx - ContextUtil.sScreenW/2.0F, 0, 0);
            animation.setDuration(200);
            if (on) {
                // Kept hidden until the animation starts and then shown in onAnimationStart, so it
                // does not appear at its final place first.
                mColorModeRegulateSigner.setVisibility(INVISIBLE);
            }
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (on) {
                        if (!isManaualShooting) {
                            handleTopBarContainerStatus(false);
                        }
                        mColorModeRegulateSigner.setVisibility(VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When turning off, the signer stays visible for the slide and is removed only
                    // at the end; the container then returns unless manual shooting is on.
                    if (!on) {
                        mColorModeRegulateSigner.setVisibility(GONE);
                        if (!isManaualShooting) {
                            handleTopBarContainerStatus(true);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // Cubic Bezier with control points (0,0) and (0,1): a fast start and a slow finish.
            animation.setInterpolator(new PathInterpolator(0,0,0,1));
            mColorModeRegulateSigner.startAnimation(animation);
        } else {
            mColorModeRegulateSigner.setVisibility(on ? VISIBLE : GONE);
            handleTopBarContainerStatus(!on);
        }
    }

    /**
     * Same flow as the color-mode signer, but it uses the filter item's position and never changes
     * the icon.
     */
    public void handleFilterSignerStatusOn(boolean on, boolean needAnimation, boolean isManaualShooting) {
        boolean currentOn = (mFilterRegulateSigner.getVisibility() == VISIBLE);
        if (on == currentOn) {
            return;
        }
        TranslateAnimation animation = null;
        int tx = mTopBarContainer.getFilterViewX();
        if (tx != -1 && needAnimation) {
            animation = new TranslateAnimation(on ? tx - ContextUtil.sScreenW/2.0F : 0, on ? 0 : tx - ContextUtil.sScreenW/2.0F, 0, 0);
            animation.setDuration(200);
            if (on) {
                mFilterRegulateSigner.setVisibility(INVISIBLE);
            }
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (on) {
                        if (!isManaualShooting) {
                            handleTopBarContainerStatus(false);
                        }
                        mFilterRegulateSigner.setVisibility(VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!on) {
                        mFilterRegulateSigner.setVisibility(GONE);
                        if (!isManaualShooting) {
                            handleTopBarContainerStatus(true);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            animation.setInterpolator(new PathInterpolator(0,0,0,1));
            mFilterRegulateSigner.startAnimation(animation);
        } else {
            mFilterRegulateSigner.setVisibility(on ? VISIBLE : GONE);
            handleTopBarContainerStatus(!on);
        }
    }

    /**
     * Enters a recording scene: hides the container and every button except the flash button, and
     * shows the timer unless the scene is timelapse.
     */
    public void onVideoCaptureStart(long maxDuration, double captureFrameRate) {
        mTopBarContainer.setVisibility(INVISIBLE);
        // A capture rate of 15 fps or less counts as timelapse; 30 fps is a normal recording.
        if (captureFrameRate <= 15) {
            mScene = SCENE_TIMELAPSE_VIDEO_RECORDING;
        } else {
            mScene = SCENE_VIDEO_RECORDING;
        }
        // A bar is shown only for a positive limit under the threshold; a limit of 0 shows none.
        if (maxDuration > 0 && maxDuration < VIDEO_PROGRESS_DISPLAY_THRESHOLD) {
            startProgressAnim(maxDuration);
        }
        for (MyPreferenceButton b : mBtnItems) {
            ListPreference p = b.getPref();
            // Buttons with no preference are hidden as well.
            if (p == null) {
                b.setVisibility(INVISIBLE);
            } else if (!"pref_camera_flashmode_key".equals(p.getKey())) {
                b.setVisibility(INVISIBLE);
            }
        }

        if (mRecordingTimeText == null) {
            inflateViewRecordTimer();
        }

        if (mScene != SCENE_TIMELAPSE_VIDEO_RECORDING) {
            mRecordingTimeText.setText(R.string.recording_time);
            mRecordingTime.setVisibility(VISIBLE);
        } else {
            mRecordingTime.setVisibility(GONE);
        }
    }

    /**
     * Leaves the recording scene: restores the container, stops the bar, shows buttons whose
     * preference is enabled and resets the timer to its starting text and color.
     */
    public void onVideoCaptureStopped() {
        mTopBarContainer.setVisibility(View.VISIBLE);

        if (mProgressBar != null && mProgressBar.getVisibility() == VISIBLE) {
            endProgressAnim();
        }

        // Reset so that the next recording's first tick (count 1) hides the red point.
        mVideoRedPointCount = 0;
        for (MyPreferenceButton b : mBtnItems) {
            final ListPreference p = b.getPref();
            if (p != null && p.isEnabled()) {
                b.setVisibility(VISIBLE);
            }
        }
        if (mRecordingTimeText != null) {
            mRecordingTimeText.setTextColor(ContextCompat.getColor(getContext(),
                    R.color.setting_item_text_color_normal));
            mRecordingTimeText.setText(R.string.recording_time);
            mRecordingTimeText.clearAnimation();
            mRecordingTime.setVisibility(GONE);
        }
        mScene = SCENE_DEFAULT;
    }

    /**
     * Removes the cover and, if the filter signer shows, closes it without animation and restores
     * the container and its center-menu state.
     */
    public void onPause() {
        if (mTopBarCover != null) {
            mTopBarCover.setVisibility(GONE);
        }
        if (mFilterRegulateSigner.getVisibility() == VISIBLE) {
            mFilterRegulateSigner.setVisibility(GONE);
            handleTopBarContainerStatus(true);
            mTopBarContainer.handleCameraCenterMenuUIVisibilityChange(false, false);
        }
    }

    /**
     * Uses the inflated timer views, so onVideoCaptureStart must have run. Maps each recording
     * scene to its paused one, leaves other scenes unchanged, hides the red point and colors the
     * time as selected.
     */
    public void onVideoPaused() {
        if (mScene == SCENE_VIDEO_RECORDING) {
            mScene = SCENE_VIDEO_PAUSED;
        } else if (mScene == SCENE_TIMELAPSE_VIDEO_RECORDING) {
            mScene = SCENE_TIMELAPSE_VIDEO_PAUSED;
        }
        mRecordingRedPoint.setVisibility(GONE);
        mRecordingTimeText.setTextColor(ContextCompat.getColor(getContext(),
                R.color.bottom_mode_text_selected_color));
    }

    /**
     * Reverse of onVideoPaused: paused scenes go back to recording, and the timer returns to its
     * normal color.
     */
    public void onVideoResumed() {
        if (mScene == SCENE_VIDEO_PAUSED) {
            mScene = SCENE_VIDEO_RECORDING;
        } else if (mScene == SCENE_TIMELAPSE_VIDEO_PAUSED) {
            mScene = SCENE_TIMELAPSE_VIDEO_RECORDING;
        }
        mRecordingRedPoint.setVisibility(VISIBLE);
        mRecordingTimeText.setTextColor(ContextCompat.getColor(getContext(),
                R.color.setting_item_text_color_normal));
    }

    /**
     * Hides the container and shows the burst counter with the given text, inflating the counter
     * on first use.
     */
    public void onContinuousShotStarted(String text) {
        handleTopBarContainerVisible(false, false, false);
        if (mBurstCount == null) {
            inflateViewBurstCount();
        }
        mBurstCount.setVisibility(VISIBLE);
        mBurstCountText.setText(text);
    }

    /**
     * Shows the container again, then hides the counter and clears its text; it leaves the counter
     * alone if it was never inflated.
     */
    public void onContinuousShotStopped(boolean needAnimation) {
        handleTopBarContainerVisible(true, true, needAnimation);
        if (mBurstCount != null) {
            mBurstCount.setVisibility(GONE);
        }
        if (mBurstCountText != null) {
            mBurstCountText.setText(null);
        }
    }

    public void handleTopBarContainerVisible(boolean show, boolean useAnimation, boolean needAnimation) {
        // The container is shown or hidden at once, whether or not needAnimation is set.
        mTopBarContainer.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    /**
     * Shows the cover only when the container has more than one child, while hiding always removes
     * it. The state is then passed to the container with animation.
     */
    public void handleCameraCenterMenuUIVisibilityChange(boolean on) {
        if (mTopBarContainer == null) {
            return;
        }
        if (on) {
            if (mTopBarContainer.getChildCount() > 1) {
                mTopBarCover.setVisibility(VISIBLE);
            }
        } else {
            mTopBarCover.setVisibility(GONE);
        }
        mTopBarContainer.handleCameraCenterMenuUIVisibilityChange(on, true);
    }

    @Override
    public void setEnabled(boolean isEnable) {
        super.setEnabled(isEnable);
        mEnable = isEnable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, returns true so that children never receive the touch.
        return mEnable ? super.onInterceptTouchEvent(ev) : true;
    }

    /**
     * Frame loop for the progress bar: it maps elapsed time to a pixel width and reposts itself
     * until the limit. Hiding the bar ends the loop, since the first check returns. With width
     * 1080, a 30000 ms limit and 15000 ms elapsed, progress is 540; at 30000 ms or more it is set
     * to 1080 and not reposted.
     */
    public void updateProgress() {
        if (mProgressBar.getVisibility() != VISIBLE)return;
        int dt = (int) (SystemClock.uptimeMillis() - mProgressAnimStartTime);
        if (dt < mMaxDuration) {
            int progress = (int) (mScreenWidth * ((float) dt / mMaxDuration));
            mProgressBar.setProgress(progress);
            postOnAnimation(this::updateProgress);
        } else {
            LogUtil.i(TAG, "updateProgress: MAX_DURATION");
            mProgressBar.setProgress(mScreenWidth);
        }
    }

    /**
     * Inflates the bar on first use, sets its maximum to the screen width, zeroes it and starts
     * the frame loop from the current uptime.
     */
    public void startProgressAnim(long maxDuration) {
        mMaxDuration = maxDuration;
        LogUtil.i(TAG, "startProgressAnim: ");
        if (mProgressBar == null) {
            ViewStub viewStub = findViewById(R.id.show_video_progress_bar_view_stub);
            mProgressBar = (SimpleLinearProgressBar) viewStub.inflate();
        }
        if (mProgressBar != null) {
            mProgressBar.setMax(mScreenWidth);
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(VISIBLE);
        }
        mProgressAnimStartTime = SystemClock.uptimeMillis();
        postOnAnimation(this::updateProgress);
    }

    /**
     * Hiding the bar also stops updateProgress at its next frame.
     */
    public void endProgressAnim() {
        if (mProgressBar != null && mProgressBar.getVisibility()== View.VISIBLE) {
            mProgressBar.setVisibility(INVISIBLE);
            mProgressBar.setProgress(0);
        }
        LogUtil.i(TAG, "endProgressAnim: ");
    }

    /**
     * Called on each time update; the count's parity makes the red point blink, so the first call
     * hides it and the second shows it.
     */
    public void updateVideoTimeTag(String timeTag) {
        if (mRecordingTimeText == null) {
            inflateViewRecordTimer();
        }
        mVideoRedPointCount += 1;
        if (mVideoRedPointCount % 2 == 0) {
            mRecordingRedPoint.setVisibility(VISIBLE);
        } else {
            mRecordingRedPoint.setVisibility(View.INVISIBLE);
        }
        mRecordingTimeText.setText(timeTag);
    }

    /**
     * Any id of 0 or below shows the filter-off icon; all positive ids share one icon.
     */
    public void setFilterId(int id) {
        if (mFilterRegulateSigner != null) {
            mFilterRegulateSigner.setImageResource(id <= 0 ? R.drawable.ic_filter_off : R.drawable.ic_filter_regulate_signer);
        }
    }

    public void setColorModeId(int id) {
        if (mColorModeRegulateSigner != null) {
            LogUtil.d(TAG, "setColorModeId: " + id);
            // Only -1 selects the nature icon; every other id gets vivid.
            switch (String.valueOf(id)) {
                case "-1":
                    mColorModeRegulateSigner.setImageResource(R.drawable.ic_color_mode_nature);
                    break;
                default:
                    mColorModeRegulateSigner.setImageResource(R.drawable.ic_color_mode_vivid);
            }
        }
    }

    /**
     * Sets the description of the first button whose key matches; key must not be null, since it
     * is dereferenced.
     */
    public void setContentDesc(String key, String info) {
        for (MyPreferenceButton btn : mBtnItems) {
            if (btn != null && key.equals(btn.getMyPreferenceButtonKey())) {
                btn.setContentDescription(info);
                break;
            }
        }
    }

    /**
     * Returns the first button whose preference key matches, or null; buttons without a preference
     * are skipped.
     */
    public MyPreferenceButton getBtnBySettingKey(String settingKey) {
        for (MyPreferenceButton btn : mBtnItems) {
            ListPreference pref = btn.getPref();
            if (pref != null && settingKey.equals(pref.getKey())) {
                return btn;
            }
        }
        return null;
    }

    public TopBarItemContainer getTopBarContainer() {
        return mTopBarContainer;
    }

    /**
     * Has no effect when called before inflation.
     */
    public void setOnFlingListener(TopBarItemContainer.onFlingListener listener) {
        if (mTopBarContainer != null) {
            mTopBarContainer.setFlingListener(listener);
        }
    }
}
