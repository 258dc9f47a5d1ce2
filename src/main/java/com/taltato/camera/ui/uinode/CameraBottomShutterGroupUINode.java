/*
 * Runs the camera's bottom bar. It covers the photo shutter, the video shutter group (inflated
 * lazily), the camera-switch button, the gallery thumbnail, a cancel button for third-party
 * launches, mGoogleLensBtn, and the background strip behind them. Outside callers report events
 * through the public onXxx methods, such as mode changes, recording start and stop, timers,
 * continuous shots, orientation and camera-id changes. Those methods toggle visibility and swap or
 * animate shutter drawables, while button listeners forward user input to mUiEventProxy. Shared
 * state includes mSubMode, mStyle, mLongPressd, isCaptureCounting and the two flags that decide
 * background opacity. Thumbnails arrive through a CameraViewModel observer and are checked against
 * a bounded cache so repeats do not animate.
 */
package com.taltato.camera.ui.uinode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractUINode;
import com.taltato.camera.ui.commonui.CaptureAnimView;
import com.taltato.camera.ui.commonui.RecordingDragView;
import com.taltato.camera.ui.commonui.RotateAnimLayout;
import com.taltato.camera.ui.commonui.RotateImageSwitcher;
import com.taltato.camera.ui.commonui.RotateImageView;
import com.taltato.camera.ui.commonui.ShutterButton;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.uipackage.CameraAnimationManager;
import com.taltato.camera.ui.utils.ClickAreaExpander;
import com.taltato.common.Thumbnail;
import com.taltato.common.setting.CameraModeTag;
import com.taltato.common.setting.Utils;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.VibratorHelper;
import com.taltato.common.viewmodel.CameraViewModel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.LinkedList;

import nothing.tech.aspectj.SingleClick;

public class CameraBottomShutterGroupUINode extends AbstractUINode {
    private static final String TAG = "BottomUINormalNode";

    /**
     * Values stored in mStyle. onVideoCaptureStart uses showVideoStartAnim only for
     * STYLE_LONG_VIDEO_CAPTURE and the long-capture animations for the other two.
     * onVideoCaptureStop reads the stored style to choose the matching end animation.
     */
    public static final int STYLE_LONG_VIDEO_CAPTURE = 0;//长Capture视频
    public static final int STYLE_SHORT_VIDEO_CAPTURE = 1;//短Capture长按视频
    public static final int STYLE_VIDEO_CAPTURE_IN_PHOTO_MODE = 2;//短Capture视频

    private ShutterButton mVideoShutterButton;

    private RecordingDragView mQuickRecordDragView;

    /**
     * Latest thumbnail from the view model; the thumbnail click listener needs its uri to open the
     * gallery.
     */
    private Thumbnail mThumbnail;
    private RotateImageSwitcher mThumbnailImage;//thumbnail
    /**
     * Set by capture, continuous-shot and recording starts. updateThumbnailView consumes it and
     * clears it when it shows a bitmap, so only the next thumbnail after such an event animates.
     */
    private boolean mIsNeedThumbnailAnim = false;//是否需要播放thumbnail动画
    /**
     * Updated only from a non-null uri, so a thumbnail without a uri does not erase the previous
     * one.
     */
    private Uri mLastThumbnailUri = null;//上一次的Uri
    /**
     * Created lazily in updateThumbnailView and cleared and nulled in onPause, so cache matches
     * never survive a pause.
     */
    private LRUCache mCacheList = null;
    private View mBackground;//底部背景
    /**
     * mIsSliderBarShowing and mIsBackgroundForceVisible together decide background opacity: either
     * one true makes mBackground opaque, otherwise it goes transparent unless the mode-more UI is
     * showing.
     */
    private boolean mIsSliderBarShowing = false;
    private boolean mIsBackgroundForceVisible = false;
    private boolean mIsPreviewSizeFullScreen = false;

    private ShutterButton mPhotoShutterButton;
    private CaptureAnimView mCaptureAnimView;//捕获动画

    private ShutterButton mSwitchCameraButton;//cameraid button
    private RotateAnimLayout mCaptureAnimViewGroup;
    private RotateImageView mCancelButton;//cancel button
    private RotateImageView mGoogleLensBtn;
    /**
     * Shared by the photo and video shutter listeners. It is set on long press and cleared when
     * the finger is released, which tells the focus callback that a release ends a long press.
     */
    private boolean mLongPressd;
    private ViewGroup mBottomContainer = null;//底部容器
    private Animation mFadeIn = null;
    /**
     * Current mode tag; onCameraModeChange, showCameraIdSwitchIcon and the constructor overwrite
     * it, and most visibility rules test it.
     */
    private int mSubMode;//拍照模式
    /**
     * True between onTimerStart and onTimerEnd; while set, photo shutter clicks and long presses
     * send message 23 to the UI instead of capturing.
     */
    private boolean isCaptureCounting = false;
    private ClickAreaExpander mClickAreaExpander;
    private int mNightShotTime = -1;

    private static final String SHUTTER_CAPTURE_JSON = "anim/lottie_shutter_capture.json";
    private static final String SHUTTER_RECORD_SHORT_VIDEO_JSON = "anim/lottie_shutter_capture_video.json";
    private static final String SHUTTER_RECORD_TIME_LAPSE_JSON = "anim/lottie_shutter_video_time_lapse.json";
    private static final String SHUTTER_PANO_CAPTURE_JSON = "anim/lottie_shutter_capture_panorama.json";
    /**
     * The photo button's own drawable, captured in loadLottieAnimation. Every Lottie-based photo
     * animation runs only when it is a LottieDrawable; otherwise resource icons are used.
     */
    private Drawable mShutterCaptureDrawable;
    private LottieDrawable mShutterRecordShortVideoDrawable, mShutterRecordTimelapseDrawable;


    private static final String SHUTTER_RECORD_STOP_JSON = "anim/lottie_shutter_record_stop.json";
    /**
     * When non-null, video start/stop/mode code drives this Lottie drawable by progress instead of
     * loading animated-vector resources.
     */
    private LottieDrawable mVideoRecordDrawable;
    private boolean mVideoRecordDrawableLoaded;
    private ShutterButton mVideoPhotoShutterRightButton;
    private View mProgressBar;

    private ShutterButton mVideoPauseResumeButton;
    private static final String LENS_SWITCH_JSON = "anim/lottie_lens_switch.json";
    private LottieDrawable mSwitchCameraDrawable;
    private boolean mLoadLottieAnim;
    private LottieDrawable mShutterPanoCaptureDrawable;
    /**
     * Style of the recording in progress, reset to STYLE_LONG_VIDEO_CAPTURE when a recording
     * stops.
     */
    private int mStyle;
    private long mStartTime;
    private ImageView mPhoto2VideoShutterButtonAnimView;

    /**
     * Guideline end offset in pixels computed by initUINode; exposed through
     * getShutterMarginBottom.
     */
    private int mShutterMarginBottom;

    /**
     * Lottie compositions are loaded once, on the first preview frame; loadLottieAnimation sets
     * mLoadLottieAnim itself so later frames skip the load.
     */
    public void onFirstPreviewArrived() {
        if (!mLoadLottieAnim) {
            loadLottieAnimation();
        }
    }

    /**
     * mGoogleLensBtn is shown only for a mode that supports it, on a back camera, outside
     * third-party launches; any countdown animation left from the previous mode is cancelled.
     */
    public void onModeOpen(int mode) {
        showCameraIdSwitchIcon(mode);
        if (Utils.isModeSupportGoogleLens(mode)
                && Utils.isBackCamera(mCameraUI.getCameraId())
                && !isThirdParty()) {
            mGoogleLensBtn.setVisibility(View.VISIBLE);
        } else {
            mGoogleLensBtn.setVisibility(View.GONE);
        }

        if (mCaptureAnimView != null) {
            mCaptureAnimView.cancelAllAnim();
        }
    }

    /**
     * mSubMode must be assigned before initUINode, because initUiNodeComponent reads it to decide
     * whether to show the video shutter at once.
     */
    public CameraBottomShutterGroupUINode(ViewGroup parent, CameraUIContext context,
                                          UiEventProxy proxy, int subMode) {
        super(parent, context, proxy);
        mSubMode = subMode;
        initUINode(parent);
    }

    public ShutterButton getPhotoShutterButton() {
        return mPhotoShutterButton;
    }

    /**
     * Returns the video shutter after inflating all three video buttons on the first call. Code
     * that needs the pause or snapshot button calls this first so those fields are non-null.
     */
    public ShutterButton getVideoShutterButton() {
        //lazy inflate
        if (mVideoShutterButton == null) {
            inflateVideoBottonGroup();
        }
        return mVideoShutterButton;
    }

    public ShutterButton getVideoPhotoShutterButton() {
        return mVideoPhotoShutterRightButton;
    }

    /**
     * Inflates the quick-record drag view on first use. Showing it while the photo shutter was
     * triggered by a volume key starts volume recording on it; hiding it also clears the
     * volume-key flag.
     */
    private void handleQuickRecord(boolean show) {
        if (mQuickRecordDragView == null) {
            ViewStub viewStub = mBottomContainer.findViewById(R.id.quick_record_view_stub);
            mQuickRecordDragView = viewStub.inflate().findViewById(R.id.recording_drag_view);
            mQuickRecordDragView.setDragListener(mQuickRecordListener);
        }
        if (show) {
            mQuickRecordDragView.setVisibility(View.VISIBLE);
            if (mPhotoShutterButton.isVolumeKeyDown()) {
                mQuickRecordDragView.volumeRecord();
            }
        } else {
            mPhotoShutterButton.setVolumeKeyDown(false);
            mQuickRecordDragView.setVisibility(View.GONE);
        }
    }

    /**
     * mStartTime is recorded only so stopLoadShutterAnim can log the elapsed milliseconds.
     * CaptureTimeCountListener hides the other buttons when the countdown starts and restores them
     * when it ends.
     */
    public void startLoadShutterAnim(int dur) {
        mStartTime = SystemClock.elapsedRealtime();
        LogUtil.d(TAG, "startLoadShutterAnim: dur=" + dur);
        if (mCaptureAnimView == null) {
            inflateCaptureAnimView();
        }
        mCaptureAnimView.setListener(CaptureTimeCountListener);
        mCaptureAnimView.setVisibility(View.VISIBLE);
        mCaptureAnimView.startShutterCountDownAnim(dur);
        mGoogleLensBtn.setVisibility(View.GONE);
    }

    /**
     * Recomputes mGoogleLensBtn visibility with the same mode, launch and back-camera test used
     * elsewhere, since the start hid it.
     */
    public void stopLoadShutterAnim() {
        LogUtil.d(TAG, "stopLoadShutterAnim: last="
                +(SystemClock.elapsedRealtime()-mStartTime));
        if (mCaptureAnimView != null) {
            mCaptureAnimView.stopShutterCountDownAnim();
        }
        mGoogleLensBtn.setVisibility(
                (Utils.isModeSupportGoogleLens(mSubMode)
                        && !isThirdParty()
                        && Utils.isBackCamera(mCameraUI.getCameraId())) ? View.VISIBLE : View.GONE);
    }

    /**
     * Swaps the photo shutter for the loading animation and back; the two views are never both
     * visible after a call.
     */
    public void handleDocShutter(boolean show) {
        LogUtil.d(TAG, "handleDocShutter: " + show);
        if (mCaptureAnimView == null) {
            inflateCaptureAnimView();
        }
        if (show) {
            mCaptureAnimView.setVisibility(View.VISIBLE);
            mPhotoShutterButton.setVisibility(View.GONE);
            mCaptureAnimView.startShutterLoadingAnim();
        } else {
            mCaptureAnimView.setVisibility(View.GONE);
            mPhotoShutterButton.setVisibility(View.VISIBLE);
            mCaptureAnimView.stopShutterLoadingAnim();
        }
    }

    /**
     * A ViewStub can be inflated only once, so callers check mCaptureAnimView for null first. The
     * current orientation is applied without animation so the new view starts already rotated.
     */
    private void inflateCaptureAnimView() {
        ViewStub viewStub = mBottomContainer.findViewById(R.id.photo_shutter_button_anim);
        mCaptureAnimViewGroup = (RotateAnimLayout) viewStub.inflate();
        mCaptureAnimViewGroup.setOrientation(mOrientation, false);
        mCaptureAnimView = mCaptureAnimViewGroup.findViewById(R.id.capture_anim_view);
    }

    /**
     * The compositions load asynchronously. Each drawable field is assigned before its callback
     * runs, so fields are non-null but may still be empty for a short time after this returns.
     */
    private void loadLottieAnimation() {
        mLoadLottieAnim = true;
        mShutterCaptureDrawable = mPhotoShutterButton.getDrawable();
        // The photo button's drawable gets its composition only if the layout already gave it a
        // LottieDrawable; it is then set on the button again once the composition arrives.
        if (mShutterCaptureDrawable instanceof LottieDrawable) {
            LottieDrawable lottieDrawable = (LottieDrawable) mShutterCaptureDrawable;
            LottieComposition.Factory.fromAssetFileName(mContext,
                    SHUTTER_CAPTURE_JSON,
                    composition -> {
                        lottieDrawable.setComposition(composition);
                        if (mPhotoShutterButton != null) {
                            mPhotoShutterButton.setImageDrawable(mShutterCaptureDrawable);
                        }
                    });
        }
        mShutterRecordShortVideoDrawable = new LottieDrawable();
        LottieComposition.Factory.fromAssetFileName(mContext,
                SHUTTER_RECORD_SHORT_VIDEO_JSON,
                composition -> mShutterRecordShortVideoDrawable.setComposition(composition));

        // The time-lapse drawable starts at half progress and repeats forever; showVideoStartAnim
        // switches to it after the time-lapse start vector finishes.
        mShutterRecordTimelapseDrawable = new LottieDrawable();
        LottieComposition.Factory.fromAssetFileName(mContext,
                SHUTTER_RECORD_TIME_LAPSE_JSON,
                composition -> {
                    mShutterRecordTimelapseDrawable.setComposition(composition);
                    mShutterRecordTimelapseDrawable.setProgress(0.5f);
                    mShutterRecordTimelapseDrawable.setRepeatCount(LottieDrawable.INFINITE);
                });

        // The panorama composition loads only on builds that support panorama; it is rewound to
        // progress 0 if the current mode is already panorama when loading finishes.
        if (ProductConfig.isSupportPanorama) {
            mShutterPanoCaptureDrawable = new LottieDrawable();
            LottieComposition.Factory.fromAssetFileName(mContext,
                    SHUTTER_PANO_CAPTURE_JSON,
                    composition -> {
                        mShutterPanoCaptureDrawable.setComposition(composition);
                        if (CameraModeTag.isPanoramaMode(mSubMode)) {
                            mShutterPanoCaptureDrawable.setProgress(0.0f);
                        }
                    });
        }
    }

    /**
     * Places the bottom guideline, then wires components, then shows the node.
     */
    @Override
    public void initUINode(ViewGroup root) {
        super.initUINode(root);
        mBottomContainer = root.findViewById(R.id.camera_bottom_ui);
        mClickAreaExpander = new ClickAreaExpander().expandOn(mBottomContainer);
        Guideline guideline = mBottomContainer.findViewById(R.id.bottom_line);
        //底部栏高度
        int bottomFragmentHeight = root.getResources()
                .getDimensionPixelOffset(R.dimen.bottom_fragment_height);
        //快门按钮大小
        int shutterSize = root.getResources()
                .getDimensionPixelOffset(R.dimen.photo_shutter_button_size);
        //快门按钮底部距离屏幕的高度
        int margin = root.getResources()
                .getDimensionPixelOffset(R.dimen.shutter_button_group_margin_bottom);
        int navigationBarHeight = ContextUtil.sNavigationBarHeight;
        // bottomLineEnd example: height 300, shutter 200, margin 60, bar 40 gives 60 (first case,
        // since 300-60=240>200). With bar 80 it gives 80 (second case, 300-80=220>200). With bar
        // 120 it gives 200, because 300-120=180 leaves no room.
        int bottomLineEnd;
        if (margin > navigationBarHeight && (bottomFragmentHeight - margin) > shutterSize) {
            //下边距超过导航栏高度并且快门按钮不超出底部栏，分隔线设置为margin
            bottomLineEnd = margin;
        } else if ((bottomFragmentHeight - navigationBarHeight) > shutterSize) {
            //导航栏高度未占满底部栏，分隔线设置为navigationBarHeight
            bottomLineEnd = navigationBarHeight;
        } else {
            //否则分隔线设置为shutterSize
            bottomLineEnd = shutterSize;
        }
        mShutterMarginBottom = bottomLineEnd;
        guideline.setGuidelineEnd(mShutterMarginBottom);
        // Must follow the mBottomContainer lookup, since initUiNodeComponent returns at once when
        // the container is null; mContentView is then what show(), hide() and rotation act on.
        initUiNodeComponent();
        mContentView = mBottomContainer;
        show();
    }

    public int getShutterMarginBottom() {
        return mShutterMarginBottom;
    }

    /**
     * Looks up the views and attaches the listeners. It registers two activity-scoped LiveData
     * observers: one for the thumbnail and one for the shutter timer value. It then sets up the
     * mode-specific initial state.
     */
    protected void initUiNodeComponent() {
        if (mBottomContainer == null) return;
        final FragmentActivity activity = mCameraUI.getActivity();
        CameraViewModel viewModel = ViewModelProviders.of(activity).get(CameraViewModel.class);

        mPhotoShutterButton = mBottomContainer.findViewById(R.id.photo_shutter_button_photo);
        mPhoto2VideoShutterButtonAnimView = mBottomContainer.findViewById(R.id.photo2video_shutter_button_anim_view);
        if (mPhotoShutterButton != null) {
            mPhotoShutterButton.setOnShutterButtonListener(mPhotoShutterListener);
            // Enlarges the touch area of the photo shutter by 20 dp on both axes through the
            // container-level ClickAreaExpander.
            mClickAreaExpander.addExpandView(mPhotoShutterButton,
                    ContextUtil.dp2px(20), ContextUtil.dp2px(20));
        }

        mSwitchCameraButton = mBottomContainer.findViewById(R.id.switch_camera_facing);
        if (mSwitchCameraButton != null) {
            mSwitchCameraButton.setOnShutterButtonListener(mSwitchCameraListener);
            // The description names the camera a tap switches to, so a front camera gets the "to
            // back" text.
            if (Utils.isFrontCamera(mSettingContext.getCameraId())) {
                mSwitchCameraButton.setContentDescription(mContext.getString(R.string.accessibility_camera_id_to_back));
            } else {
                mSwitchCameraButton.setContentDescription(mContext.getString(R.string.accessibility_camera_id_to_front));
            }
        }
        mThumbnailImage = mBottomContainer.findViewById(R.id.thumbnailimg);
        // The switcher creates its child ImageViews through this factory; each one fills the
        // switcher and center-crops the bitmap.
        mThumbnailImage.setFactory(() -> {
            ImageView imageView = new ImageView(mThumbnailImage.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(params);
            return imageView;
        });
        if (mThumbnailImage != null) {
            mThumbnailImage.setOnClickListener(mThumbnailClickListener);
        }
        mProgressBar = mBottomContainer.findViewById(R.id.progress_bar);

        // Every thumbnail the view model posts, including null, goes through updateThumbnailView.
        viewModel.getThumbnail().observe(activity, new Observer<Thumbnail>() {
            @Override
            public void onChanged(Thumbnail thumbnail) {
                LogUtil.d(TAG, "onChanged: thumbnail=" + thumbnail);
                updateThumbnailView(thumbnail);
            }
        });

        // Looked up from the root view rather than mBottomContainer, so it does not need to be
        // inside the container.
        mBackground = mBottomContainer.getRootView().findViewById(R.id.bottom_background);

        mGoogleLensBtn = mBottomContainer.findViewById(R.id.google_lens_btn);
        mGoogleLensBtn.setOnClickListener(view -> {
            mCameraUI.onGoogleLensClick(view);
        });

        // A node built directly in a video mode shows the video shutter at once instead of waiting
        // for a mode-change animation.
        if (CameraModeTag.isVideoMode(mSubMode)) {
            showVideoMode();
        }
        // Third-party launches never show the thumbnail; the cancel button is inflated only when
        // the product supports it, and the visibility call does nothing when it was not inflated.
        if (isThirdParty()) {
            mThumbnailImage.setVisibility(View.GONE);
            if (ProductConfig.isSupportThirdPartyCancelBtn) {
                inflateCancelBtnIfNotExist();
            }
            setCancelButtonVisibilityIfExist(View.VISIBLE);
        }
        // Timer value changes redraw the photo shutter icon; see setPhotoShutterButtonIcon(String)
        // for the mapping.
        viewModel.getShutterTimerValue()
                .observe(activity, new Observer<String>() {
                    @Override
                    public void onChanged(String s) {
                        LogUtil.i(TAG, "onChanged: " + s);
                        setPhotoShutterButtonIcon(s);
                    }
                });
    }

    private void setCancelButtonVisibilityIfExist(int visibility) {
        if (mCancelButton != null) {
            mCancelButton.setVisibility(visibility);
        }
    }

    /**
     * Inflates the start, pause and snapshot stubs together and attaches their listeners.
     * Inflating twice would fail, so only getVideoShutterButton calls this, after its null check.
     */
    private void inflateVideoBottonGroup() {
        ViewStub videoBtn = mBottomContainer.
                findViewById(R.id.video_start_btn_view_stub);
        mVideoShutterButton = (ShutterButton) videoBtn.inflate();

        ViewStub stopBtn = mBottomContainer
                .findViewById(R.id.video_pause_btn_view_stub);
        mVideoPauseResumeButton = (ShutterButton) stopBtn.inflate();

        ViewStub cap = mBottomContainer.findViewById(R.id.video_capture_btn_view_stub);
        mVideoPhotoShutterRightButton = (ShutterButton) cap.inflate();

        mVideoShutterButton.setOnShutterButtonListener(mVideoShutterListener);
        mClickAreaExpander.addExpandView(mVideoShutterButton,
                ContextUtil.dp2px(20), ContextUtil.dp2px(20));
        mVideoPhotoShutterRightButton.setOnShutterButtonListener(mVideoPhotoListener);
        mVideoPauseResumeButton.setOnShutterButtonListener(mPauseResumeListener);
        // Uses the Lottie record drawable when it is loaded; otherwise the inflated layout's own
        // image stays.
        if (mVideoRecordDrawableLoaded) {
            mVideoShutterButton
                    .setImageDrawable(mVideoRecordDrawable);
        }
    }

    /**
     * Inflates the cancel button at most once and sends its clicks to mThirdLaunchCancelListener.
     */
    private void inflateCancelBtnIfNotExist() {
        if (mCancelButton == null) {
            ViewStub viewStub = mBottomContainer.
                    findViewById(R.id.btn_cancel_view_stub);
            mCancelButton = (RotateImageView) viewStub.inflate();
            mCancelButton.setOnClickListener(mThirdLaunchCancelListener);
        }
    }

    /**
     * Hides the side buttons during a burst and marks the next thumbnail for animation.
     */
    public void onContinuousShotStart() {
        mIsNeedThumbnailAnim = true;
        mThumbnailImage.setVisibility(View.GONE);
        mSwitchCameraButton.setVisibility(View.GONE);
        mGoogleLensBtn.setVisibility(View.GONE);
    }

    /**
     * The switch button comes back only when the current mode allows switching; the lens button
     * uses the same mode, launch and back-camera test as elsewhere.
     */
    public void onContinuousShotStop() {
        mThumbnailImage.setVisibility(View.VISIBLE);
        if (Utils.isModeSupportSwitchCamera(mSubMode)) {
            mSwitchCameraButton.setVisibility(View.VISIBLE);
        }
        mGoogleLensBtn.setVisibility(
                (Utils.isModeSupportGoogleLens(mSubMode)
                        && !isThirdParty()
                        && Utils.isBackCamera(mCameraUI.getCameraId())) ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts photo-mode video capture (STYLE_VIDEO_CAPTURE_IN_PHOTO_MODE). The photo shutter is
     * made INVISIBLE instead of GONE, so it keeps its place in the layout while the quick-record
     * drag view is shown.
     */
    public void onFbVideoStared() {
        mIsNeedThumbnailAnim = true;
        mStyle = STYLE_VIDEO_CAPTURE_IN_PHOTO_MODE;
        mBackground.setAlpha(0);
        mSwitchCameraButton.setVisibility(View.GONE);
        // Drops any queued input on the switch button so a tap already in flight does not switch
        // cameras mid-recording.
        mSwitchCameraButton.cancelPendingInputEvents();
        mThumbnailImage.setVisibility(View.GONE);
        mGoogleLensBtn.setVisibility(View.GONE);
        mPhotoShutterButton.setVisibility(View.INVISIBLE);
        handleQuickRecord(true);
    }

    /**
     * Undoes onFbVideoStared: restores opacity if needed, hides the drag view only when visible,
     * and returns mStyle to the default.
     */
    public void onFbVideoStopped() {
        if (mIsBackgroundForceVisible || mIsSliderBarShowing) {
            mBackground.setAlpha(1.0f);
        }
        if (mQuickRecordDragView != null
                && mQuickRecordDragView.getVisibility() == View.VISIBLE) {
            handleQuickRecord(false);
        }
        mStyle = STYLE_LONG_VIDEO_CAPTURE;
        mPhotoShutterButton.setVisibility(View.VISIBLE);

        if (Utils.isModeSupportSwitchCamera(mSubMode)) {
            mSwitchCameraButton.setVisibility(View.VISIBLE);
        }

        mThumbnailImage.setVisibility(View.VISIBLE);
        mGoogleLensBtn.setVisibility(
                (Utils.isModeSupportGoogleLens(mSubMode)
                        && !isThirdParty()
                        && Utils.isBackCamera(mCameraUI.getCameraId())) ? View.VISIBLE : View.GONE);
    }

    /**
     * Showing the slider makes the background opaque; hiding it clears opacity only if no other
     * reason to keep it holds.
     */
    public void onSliderBarVisibilityChange(boolean visible) {
        mIsSliderBarShowing = visible;
        if (mIsSliderBarShowing) {
            mBackground.setAlpha(1.0f);
        } else {
            if (!mIsBackgroundForceVisible && !mCameraUI.isModeMoreShowing()) {
                mBackground.setAlpha(0.0f);
            }
        }
    }

    /**
     * Applies the background rule again; the colour is reset here because onModeMoreUIShow may
     * have left it black.
     */
    public void onPreviewSizeChanged(boolean isFullScreen) {
        mIsPreviewSizeFullScreen = isFullScreen;
        if (mIsBackgroundForceVisible || mIsSliderBarShowing) {
            mBackground.setAlpha(1f);
            mBackground.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bottom_mode_background));
        } else if (!mCameraUI.isModeMoreShowing()) {
            mBackground.setAlpha(0f);
        }
    }

    /**
     * Arranges the buttons for a recording and plays the start animation chosen by style.
     */
    public void onVideoCaptureStart(int style) {
        LogUtil.i(TAG, "onVideoCaptureStart: ");
        mIsNeedThumbnailAnim = true;
        mBackground.setAlpha(0.0f);
        // Called only for its side effect of inflating the video group, so the pause and snapshot
        // buttons below are non-null.
        getVideoShutterButton();
        mVideoPauseResumeButton
                .setImageResource(R.drawable.btn_video_pause);
        if (!isThirdParty()) {
            mVideoPauseResumeButton.setVisibility(View.VISIBLE);
        }
        mVideoPauseResumeButton.setContentDescription(mContext
                .getString(R.string.accessibility_video_pause));
        // Example: a normal launch in tag 7 hides the snapshot button here, and the check just
        // below also hides the pause button. A short-style recording hides both in any mode.
        if (!isThirdParty() && mSubMode != 11 && mSubMode != 7) {
            mVideoPhotoShutterRightButton.setVisibility(View.VISIBLE);
        } else {
            mVideoPhotoShutterRightButton.setVisibility(View.GONE);
        }

        if (style == STYLE_SHORT_VIDEO_CAPTURE
                || mSubMode == 7) {
            mVideoPauseResumeButton.setVisibility(View.GONE);
            mVideoPhotoShutterRightButton.setVisibility(View.GONE);
        }
        mSwitchCameraButton.setVisibility(View.GONE);
        // Drops queued input so a pending tap does not switch cameras after recording began.
        mSwitchCameraButton.cancelPendingInputEvents();
        mThumbnailImage.setVisibility(View.GONE);

        // mStyle is stored after the animation call; onVideoCaptureStop reads it to pick the
        // matching end animation.
        if (style == STYLE_LONG_VIDEO_CAPTURE) {
            showVideoStartAnim();
        } else {
            showLongCaptureVideoStartAnim(style);
        }
        mStyle = style;
        if (isThirdParty()) {
            setCancelButtonVisibilityIfExist(View.GONE);
        }
    }

    /**
     * The icon and the description both name the next action: after pausing, the button offers
     * resume.
     */
    public void onVideoPaused() {
        mVideoPauseResumeButton.setImageResource(R.drawable.btn_video_resum);
        mVideoPauseResumeButton.setContentDescription(mContext
                .getString(R.string.accessibility_video_resume));
    }

    public void onVideoResumed() {
        mVideoPauseResumeButton.setImageResource(R.drawable.btn_video_pause);
        mVideoPauseResumeButton.setContentDescription(mContext
                .getString(R.string.accessibility_video_pause));
    }

    /**
     * Expects the video group to be inflated, as onVideoCaptureStart does, because it uses the
     * video buttons directly.
     */
    @Override
    public void onVideoCaptureStop() {
        LogUtil.i(TAG, "onVideoCaptureStop: ");
        if (mIsBackgroundForceVisible || mIsSliderBarShowing) {
            mBackground.setAlpha(1.0f);
        }

        // Long style reverses the record-button animation; other styles finish the long-capture
        // animation on the button that started it.
        if (mStyle == STYLE_LONG_VIDEO_CAPTURE) {
            showVideoStopAnim();
        } else {
            showLongCaptureVideoEndAnim(mStyle);
        }
        mStyle = STYLE_LONG_VIDEO_CAPTURE;
        // Clearing queued input stops a tap made during recording from starting a new recording
        // after stop.
        mVideoShutterButton.cancelPendingInputEvents();
        mVideoPauseResumeButton.setVisibility(View.GONE);
        mVideoPhotoShutterRightButton.setVisibility(View.GONE);
        mVideoPhotoShutterRightButton.cancelPendingInputEvents();

        if (Utils.isModeSupportSwitchCamera(mSubMode)) {
            mSwitchCameraButton.setVisibility(View.VISIBLE);
        }
        // Third-party launches get the cancel button back instead of the thumbnail.
        if (isThirdParty()) {
            setCancelButtonVisibilityIfExist(View.VISIBLE);
        } else {
            mThumbnailImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onVideoCaptureEnd() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only state 1 enables the video shutter; any other value disables it. Nothing happens before
     * the video group is inflated.
     */
    public void onPhoneStateChange(int state, int arg2) {
        LogUtil.d(TAG, "onPhoneStateChange... state = " + state + ", arg2 = " + arg2);

        if (mVideoShutterButton != null) {
            mVideoShutterButton.setEnabled(state == 1 ? true : false);
        }
    }

    /**
     * Also updates mSubMode. A supported mode fades the switch button in through
     * CameraAnimationManager; otherwise it is hidden with no animation.
     */
    public void showCameraIdSwitchIcon(int subMode) {
        mSubMode = subMode;
        if (Utils.isModeSupportSwitchCamera(mSubMode)) {
            CameraAnimationManager.fadeIn(mSwitchCameraButton, null);
        } else {
            mSwitchCameraButton.setVisibility(View.GONE);
        }
    }

    /**
     * In panorama, a press shows the pressed icon and hides the thumbnail and switch button, and a
     * release restores the timer-aware icon and the thumbnail. In other modes it only restores a
     * thumbnail left INVISIBLE.
     */
    public void onPanoramaShutterButtonPressed(boolean isPressed) {
        if (CameraModeTag.isPanoramaMode(mSubMode)) {
            if (isPressed) {
                mBackground.setAlpha(0.0f);
                if (mPhotoShutterButton.getVisibility() != View.VISIBLE) {
                    mPhotoShutterButton.setVisibility(View.VISIBLE);
                }
                mPhotoShutterButton.setImageResource(R.drawable.ic_pano_shutter_pressed);
                mThumbnailImage.setVisibility(View.INVISIBLE);
                mSwitchCameraButton.setVisibility(View.INVISIBLE);
                mPhotoShutterButton.setContentDescription(mContext.getString(
                        R.string.accessibility_capture_pano_stop));
            } else {
                if (mIsBackgroundForceVisible || mIsSliderBarShowing) {
                    mBackground.setAlpha(1.0f);
                }
                setPhotoShutterButtonIcon();
                mThumbnailImage.setVisibility(View.VISIBLE);
                mPhotoShutterButton.setContentDescription(mContext.getString(
                        R.string.accessibility_capture_pano_start));
            }
        } else {
            if (mThumbnailImage.getVisibility() == View.INVISIBLE) {
                mThumbnailImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * While the countdown runs, the photo shutter shows the cancel icon and the side buttons
     * become INVISIBLE so the layout does not shift.
     */
    public void onTimerStart() {
        isCaptureCounting = true;
        mPhotoShutterButton.setImageResource(R.drawable.ic_timer_cancel);
        mBackground.setAlpha(0f);
        if (Utils.isModeSupportSwitchCamera(mSubMode)) {
            mSwitchCameraButton.setVisibility(View.INVISIBLE);
        }
        mGoogleLensBtn.setVisibility(View.GONE);
        mThumbnailImage.setVisibility(View.INVISIBLE);
        if (isThirdParty()) {
            setCancelButtonVisibilityIfExist(View.INVISIBLE);
        }
    }

    /**
     * Restores the state after a countdown; the lens button also stays hidden while a short video
     * is recording.
     */
    public void onTimerEnd() {
        if (mIsBackgroundForceVisible || mIsSliderBarShowing) {
            mBackground.setAlpha(1.0f);
        }
        isCaptureCounting = false;
        setPhotoShutterButtonIcon();
        if (Utils.isModeSupportSwitchCamera(mSubMode)) {
            mSwitchCameraButton.setVisibility(View.VISIBLE);
        }

        mGoogleLensBtn.setVisibility(
                (Utils.isModeSupportGoogleLens(mSubMode)
                        && !isThirdParty()
                        && Utils.isBackCamera(mCameraUI.getCameraId())
                        && !mCameraUI.isShortVideoRecording()) ? View.VISIBLE : View.GONE);
        if (!isThirdParty()) {
            mThumbnailImage.setVisibility(View.VISIBLE);
        } else {
            setCancelButtonVisibilityIfExist(View.VISIBLE);
        }
    }

    /**
     * update thumbnail view
     */
    public void updateThumbnailView(Thumbnail thumbnail) {
        LogUtil.d(TAG, "updateThumbnailView: mThumbnail="+thumbnail+", isShowing="+isShowing());
        // 第三方调用不显示缩略图
        if (isThirdParty()) {
            LogUtil.w(TAG, "third launch, don't need update thumbnail...");
            return;
        }

        this.mThumbnail = thumbnail;

        //原来的已经 recycled，并且加入到cache中，那么当重新进入的时候，需要做一次清除处理
        if (mCacheList != null && mThumbnail != null && mThumbnail.getBitmap() != null) {
            // Drops a cache entry whose key matches the current bitmap only when that bitmap has
            // been recycled, so a recycled bitmap coming back is not treated as already seen.
            mCacheList.removeIf(info -> info.mBitmapHashCode.equals(mThumbnail.getBitmap().toString())
                    && mThumbnail.getBitmap().isRecycled());
        }

        boolean isInCache = false;
        // isInCache is true when any cached entry equals the new one under ThumbnailInfo.equals:
        // same uri when both have one, otherwise same bitmap key.
        if (mThumbnail != null && mCacheList != null && mCacheList.size() > 0) {
            ThumbnailInfo newInfo = new ThumbnailInfo(mThumbnail.getBitmap() != null ? mThumbnail.getBitmap().toString() : null,
                    mThumbnail.getUri());

            //check whether the cache already contains the new thumbnail
            if (mCacheList.size() > 0) {
                for (ThumbnailInfo info : mCacheList) {
                    if (newInfo.equals(info)) {
                        LogUtil.i(TAG, "updateThumbnailView: new=" + newInfo + ", old=" + info);
                        isInCache = true;
                        break;
                    }
                }
            }
        }

        //update last uri
        Uri lastUri = mLastThumbnailUri;
        if (mThumbnail != null && mThumbnail.getUri() != null) {
            mLastThumbnailUri = mThumbnail.getUri();
        }

        // While the snapshot button is visible, the uri and mThumbnail are still recorded but the
        // view is not touched, and mIsNeedThumbnailAnim stays set for a later update.
        if (mVideoPhotoShutterRightButton != null
                && mVideoPhotoShutterRightButton.getVisibility() == View.VISIBLE) {
            LogUtil.w(TAG, "video mode donot updateThumbnailView");
            return;
        }

        if (mThumbnail == null) {
            mThumbnailImage.setDefaultResource(R.drawable.btn_thumbnail);
        } else if (mThumbnailImage != null) {
            mThumbnailImage.setOrientation(mOrientation, true);

            if (mThumbnail.getBitmap() != null) {
                // Animates when lastUri is null (first thumbnail) or when the uri changed and was
                // not cached. Example: last A, new B not cached animates; new B cached does not
                // animate unless a capture already set the flag.
                if (lastUri == null ||
                        (!lastUri.equals(mThumbnail.getUri()) && !isInCache)) {
                    mIsNeedThumbnailAnim = true;
                }
                // Stamps the moment the thumbnail became available on the activity's
                // captureTimeInfo; this assumes the activity is a CameraActivity.
                if (mCameraUI != null) {
                    ((CameraActivity) mCameraUI.getActivity()).captureTimeInfo
                            .setThumbnailAvailableTimeStamp(System.currentTimeMillis());
                }

                mThumbnailImage.setImageBitmap(mThumbnail.getBitmap(), mIsNeedThumbnailAnim, isInCache);
                mIsNeedThumbnailAnim = false;
            } else if (mThumbnail.getUri() == null) {
                mThumbnailImage.setDefaultResource(R.drawable.btn_thumbnail);
            }

            LogUtil.d(TAG, "updateThumbnailView() "+mThumbnailImage.getVisibility());
        }

        if (mCacheList == null) {//expire strategy
            // The cache holds at most 50 entries. It is created only here, so a call while it is
            // null finds no match and can only add.
            mCacheList = new LRUCache(/* expire count */50);
        }

        //Only a valid, not recycled bitmap is cached
        if (mThumbnail == null || mThumbnail.getBitmap() == null
                || mThumbnail.getBitmap().isRecycled()) {
            return;
        }

        //Add to the cache only if isShot2See
        if (mThumbnail.isShot2See()) {
            mCacheList.add(new ThumbnailInfo(mThumbnail.getBitmap() != null ?
                    mThumbnail.getBitmap().toString() : null,
                    mThumbnail.getUri()));
        }
    }

    public boolean isLongPressed() {
        return mLongPressd;
    }

    /**
     * Loads the fade-in once and starts it only on a visible thumbnail; clearAnimation restarts a
     * fade that is already running.
     */
    public void showSavedAnim() {
        if (mFadeIn == null) {
            mFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.save_done_thumbnail_fade_in);
        }

        if (mThumbnailImage != null
                && mThumbnailImage.getVisibility() == View.VISIBLE
                && mFadeIn != null) {
            mThumbnailImage.clearAnimation();
            mThumbnailImage.startAnimation(mFadeIn);
        }
    }

    /**
     * Processing disables the shutters through setEnabled, which also changes the video shutter's
     * alpha.
     */
    public void startProcessingAnim() {
        setEnabled(false);
    }

    public void stopProcessingAnim() {
        setEnabled(true);
    }

    /**
     * Clears the volume-key and pressed state before hiding, so the shutter does not reappear
     * stuck pressed.
     */
    @Override
    public void hide() {
        if (mPhotoShutterButton != null) {
            mPhotoShutterButton.setVolumeKeyDown(false);
            mPhotoShutterButton.setPressed(false);
        }
        super.hide();
    }

    /**
     * Hides the bar's content and makes the background solid black behind the mode-more UI.
     */
    public void onModeMoreUIShow() {
        mContentView.setVisibility(View.INVISIBLE);
        mBackground.setAlpha(1.0f);
        mBackground.setBackgroundColor(Color.BLACK);
    }

    /**
     * Restores the themed background colour, then applies the usual opacity rule.
     */
    public void onModeMoreUIHide() {
        mContentView.setVisibility(View.VISIBLE);
        mBackground.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bottom_mode_background));
        if (mIsBackgroundForceVisible || mIsSliderBarShowing) {
            mBackground.setAlpha(1.0f);
        } else {
            mBackground.setAlpha(0.0f);
        }
    }

    /**
     * Sets background opacity for the new tag (tag 2 forces it opaque), then picks a shutter
     * transition from the old and new tags.
     */
    @Override
    public void onCameraModeChange(int modeTag) {
        LogUtil.i(TAG, " onCameraModeChange=" + modeTag);
        mIsBackgroundForceVisible = modeTag == 2;
        if (mIsBackgroundForceVisible || mIsSliderBarShowing) {
            mBackground.setAlpha(1.0f);
            mBackground.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bottom_mode_background));
        } else if (!mCameraUI.isModeMoreShowing()) {
            mBackground.setAlpha(0f);
        }

        // oldMode must be read before mSubMode is overwritten; every transition choice below
        // compares the two.
        int oldMode = mSubMode;
        mSubMode = modeTag;
        LogUtil.i(TAG, "real onCameraModeChange=" + modeTag);

        // Tags 11, 7 and 5 take this branch. Example: photo to 11 plays the photo-to-slo-mo
        // animation. The same tag again just shows video mode. 11 to 7 starts the
        // slo-mo-to-time-lapse vector directly on the video button.
        if (modeTag == 11
                || modeTag == 7
                || modeTag == 5) {
            if (photo2video(oldMode, modeTag)) {
                LogUtil.d(TAG,
                        String.format("from photo : %d to video : %d", oldMode, modeTag));
                Drawable drawable = getPhoto2videoDrawable(modeTag);
                showShutterSwitchPhotoToVideoAnim(drawable);
            } else if (oldMode == modeTag) {
                showVideoMode();
            } else {
                getVideoShutterButton();
                Drawable drawable = getVideo2VideoDrawable(oldMode, modeTag);
                mVideoShutterButton.setImageDrawable(drawable);
                // Assumes every drawable from getVideo2VideoDrawable is an AnimatedVectorDrawable.
                AnimatedVectorDrawable animDrawable = (AnimatedVectorDrawable) mVideoShutterButton.getDrawable();
                animDrawable.start();
            }
        } else {
            // Other video tags reach this branch too: video2photo is false for them, so the chain
            // ends in showVideoMode unless a panorama tag is involved.
            if (video2photo(oldMode, modeTag)) {
                LogUtil.d(TAG,
                        String.format("from video : %d to photo : %d", oldMode, modeTag));
                Drawable drawable = getVideo2photoDrawable(oldMode);
                showShutterSwitchVideoToPhotoAnim(drawable);
            } else {
                if (CameraModeTag.isPanoramaMode(modeTag)) {
                    showPanoMode();
                } else if (CameraModeTag.isPanoramaMode(oldMode)) {
                    showPhotoMode();
                } else if (CameraModeTag.isVideoMode(modeTag)) {
                    showVideoMode();
                } else {
                    showPhotoMode();
                }
            }
        }
    }

    /**
     * Picks the photo-to-video transition for the target tag; tags other than 7 and 11 get the
     * generic one.
     */
    private Drawable getPhoto2videoDrawable(int modeTag) {
        Drawable drawable;
        switch (modeTag) {
            case 7:
                drawable = ResourcesCompat.getDrawable(mContext.getResources(),
                        R.drawable.btn_photo_to_time_lapse, null);
                break;
            case 11:
                drawable = ResourcesCompat.getDrawable(mContext.getResources(),
                        R.drawable.btn_photo_to_slomo, null);
                break;
            default:
                drawable = ResourcesCompat.getDrawable(mContext.getResources(),
                        R.drawable.btn_photo_to_video, null);
        }
        return drawable;
    }

    /**
     * Picks the video-to-photo transition from the tag being left.
     */
    private Drawable getVideo2photoDrawable(int oldMode) {
        Drawable drawable;
        switch (oldMode) {
            case 7:
                drawable = ResourcesCompat.getDrawable(mContext.getResources(),
                        R.drawable.btn_time_lapse_to_photo, null);
                break;
            case 11:
                drawable = ResourcesCompat.getDrawable(mContext.getResources(),
                        R.drawable.btn_slomo_to_photo, null);
                break;
            default:
                drawable = ResourcesCompat.getDrawable(mContext.getResources(),
                        R.drawable.btn_video_to_photo, null);
        }
        return drawable;
    }

    /**
     * Picks the transition between two video tags from the old tag first, then the new one; an old
     * tag other than 7 or 11 goes to slo-mo for 11 and to time-lapse for any other tag.
     */
    private Drawable getVideo2VideoDrawable(int oldModeTag, int modeTag) {
        Drawable drawable;
        switch (oldModeTag) {
            case 7:
                if (modeTag == 11) {
                    drawable = ResourcesCompat.getDrawable(mContext.getResources(),
                            R.drawable.btn_time_lapse_to_slomo, null);
                } else {
                    drawable = ResourcesCompat.getDrawable(mContext.getResources(),
                            R.drawable.btn_time_lapse_to_video, null);
                }
                break;
            case 11:
                if (modeTag == 7) {
                    drawable = ResourcesCompat.getDrawable(mContext.getResources(),
                            R.drawable.btn_slomo_to_time_lapse, null);
                } else {
                    drawable = ResourcesCompat.getDrawable(mContext.getResources(),
                            R.drawable.btn_slomo_to_video, null);
                }
                break;
            default:
                if (modeTag == 11) {
                    drawable = ResourcesCompat.getDrawable(mContext.getResources(),
                            R.drawable.btn_video_to_slomo, null);
                } else {
                    drawable = ResourcesCompat.getDrawable(mContext.getResources(),
                            R.drawable.btn_video_to_time_lapse, null);
                }
        }
        return drawable;
    }

    /**
     * A Lottie drawable is played backwards from its end. Removing the opposite listener first
     * ensures only the video-to-photo end handler runs, and that handler shows photo or panorama
     * mode. A vector drawable plays on the video button with the matching callback.
     */
    public void showShutterSwitchVideoToPhotoAnim(Drawable drawable) {
        if (drawable instanceof LottieDrawable) {
            LottieDrawable lottieDrawable = (LottieDrawable) drawable;
            lottieDrawable.setProgress(1f);
            lottieDrawable.removeAnimatorListener(mPhoto2VideoListener);
            lottieDrawable.addAnimatorListener(mVideo2PhotoListener);
            getVideoShutterButton().setImageDrawable(drawable);
            lottieDrawable.setSpeed(-1f);
            lottieDrawable.playAnimation();
        } else if (drawable instanceof AnimatedVectorDrawable) {
            getVideoShutterButton().setImageDrawable(drawable);
            AnimatedVectorDrawable animDrawable = (AnimatedVectorDrawable) drawable;
            animDrawable.unregisterAnimationCallback(mPhoto2VideoCallback);
            animDrawable.registerAnimationCallback(mVideo2PhotoCallback);
            animDrawable.start();
        }
    }

    /**
     * A Lottie drawable plays forward from 0 on the photo button. A vector drawable plays on a
     * separate overlay view while the photo button is hidden; showVideoMode, run by the end
     * callback, hides the overlay again.
     */
    public void showShutterSwitchPhotoToVideoAnim(Drawable drawable) {
        if (drawable instanceof LottieDrawable) {
            LottieDrawable lottieDrawable = (LottieDrawable) drawable;
            lottieDrawable.setProgress(0f);
            lottieDrawable.removeAnimatorListener(mVideo2PhotoListener);
            lottieDrawable.addAnimatorListener(mPhoto2VideoListener);
            mPhotoShutterButton.setImageDrawable(drawable);
            lottieDrawable.setSpeed(1f);
            lottieDrawable.playAnimation();
        } else if (drawable instanceof AnimatedVectorDrawable) {
            mPhoto2VideoShutterButtonAnimView.setVisibility(View.VISIBLE);
            mPhotoShutterButton.setVisibility(View.GONE);
            mPhoto2VideoShutterButtonAnimView.setImageDrawable(drawable);
            AnimatedVectorDrawable animDrawable = (AnimatedVectorDrawable) drawable;
            animDrawable.unregisterAnimationCallback(mVideo2PhotoCallback);
            animDrawable.registerAnimationCallback(mPhoto2VideoCallback);
            animDrawable.start();
        }
    }

    /**
     * Rotates the bar's content with animation; the video shutter is handed to the helper only for
     * tag 11. The countdown group is rotated only if it has been inflated.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        com.taltato.camera.ui.utils.Utils.setOrientation(mContentView, mOrientation, true,
                mSubMode == 11 ? mVideoShutterButton : null);
        if (mCaptureAnimViewGroup != null) {
            mCaptureAnimViewGroup.setOrientation(orientation, true);
        }
    }

    @Override
    public void onCameraIdChanged(int cameraId) {
        // The content description is updated on every camera change. It describes the camera the
        // next switch leads to.
        if (mSwitchCameraButton != null) {
            if (Utils.isFrontCamera(mSettingContext.getNextCameraId(cameraId))) {
                mSwitchCameraButton.setContentDescription(mContext.getString(R.string.accessibility_camera_id_to_front));
            } else {
                mSwitchCameraButton.setContentDescription(mContext.getString(R.string.accessibility_camera_id_to_back));
            }
        }
        // Lens visibility is rechecked because the new camera may not be a back camera.
        mGoogleLensBtn.setVisibility(
                (Utils.isModeSupportGoogleLens(mSubMode)
                        && !isThirdParty()
                        && Utils.isBackCamera(mCameraUI.getCameraId())
                        && !mCameraUI.isShortVideoRecording()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops running Lottie animations and drops the thumbnail cache, so after a pause no earlier
     * thumbnail counts as cached.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mShutterCaptureDrawable != null && mShutterCaptureDrawable instanceof LottieDrawable) {
            ((LottieDrawable) mShutterCaptureDrawable).cancelAnimation();
        }

        if (mShutterRecordShortVideoDrawable != null) {
            mShutterRecordShortVideoDrawable.cancelAnimation();
        }

        if (mVideoRecordDrawable != null) {
            mVideoRecordDrawable.cancelAnimation();
        }

        if (mShutterPanoCaptureDrawable != null) {
            mShutterPanoCaptureDrawable.cancelAnimation();
        }

        if (mCacheList != null) {
            mCacheList.clear();
            mCacheList = null;
        }
    }

    /**
     * Rewinds the drawables to their resting frames: capture and panorama at 0, the record
     * drawable at 1, matching what showPhotoMode, showPanoMode and showVideoMode set.
     */
    @Override
    public void onResume() {
        if (mShutterCaptureDrawable instanceof LottieDrawable) {
            ((LottieDrawable) mShutterCaptureDrawable).setProgress(0f);
        }
        if (mVideoRecordDrawable != null) {
            mVideoRecordDrawable.setProgress(1f);
        }

        if (mShutterPanoCaptureDrawable != null) {
            mShutterPanoCaptureDrawable.setProgress(0f);
        }
    }

    private boolean photo2video(int oldMode, int modeTag) {
        return (!CameraModeTag.isVideoMode(oldMode)) &&
                CameraModeTag.isVideoMode(modeTag);
    }

    private boolean video2photo(int oldMode, int modeTag) {
        return CameraModeTag.isVideoMode(oldMode) &&
                (!CameraModeTag.isVideoMode(modeTag));
    }

    /**
     * Resets volume, selection and pressed state so the shutter starts fresh. With a Lottie
     * capture drawable it rewinds to frame 0; otherwise the timer-aware icon is used. The video
     * button becomes INVISIBLE only if it was inflated.
     */
    private void showPhotoMode() {
        LogUtil.i(TAG, "showPhotoMode: ");
        mPhotoShutterButton.setVolumeKeyDown(false);
        mPhotoShutterButton.setVolumeShutter(false);
        mPhotoShutterButton.setVisibility(View.VISIBLE);
        mPhotoShutterButton.setSelected(false);
        mPhotoShutterButton.setPressed(false);
        mPhotoShutterButton.refreshDrawableState();
        mPhotoShutterButton.setContentDescription(mContext
                .getString(R.string.accessibility_take_photo));
        if (mShutterCaptureDrawable instanceof LottieDrawable) {
            ((LottieDrawable) mShutterCaptureDrawable).setProgress(0f);
            mPhotoShutterButton.setImageDrawable(mShutterCaptureDrawable);
        } else {
            setPhotoShutterButtonIcon();
        }
        if (mVideoShutterButton != null) {
            mVideoShutterButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the current timer value from the view model, which may be null.
     */
    private void setPhotoShutterButtonIcon() {
        String value = mViewModel.getShutterTimerValue().getValue();
        setPhotoShutterButtonIcon(value);
    }

    /**
     * Exact string match: "3000" gives the 3 s icon, "10000" the 10 s icon, and any other value,
     * null included, the plain photo icon.
     */
    private void setPhotoShutterButtonIcon(String value) {
        int res;
        if ("3000".equals(value)) {
            res = R.drawable.btn_shutter_photo_3s;
        } else if ("10000".equals(value)) {
            res = R.drawable.btn_shutter_photo_10s;
        } else {
            res = R.drawable.btn_photo;
        }
        mPhotoShutterButton.setImageResource(res);
    }

    /**
     * Shows the video shutter at rest. In the vector path it stops a running animation before
     * replacing the image with the start resource, then resets it to its first frame. It finally
     * hides the photo button and the transition overlay.
     */
    private void showVideoMode() {
        LogUtil.i(TAG, "showVideoMode: ");
        ShutterButton btn = getVideoShutterButton();
        btn.setVisibility(View.VISIBLE);
        btn.setContentDescription(mContext
                .getString(R.string.accessibility_video_start));
        if (mVideoRecordDrawable != null) {
            mVideoRecordDrawable.setProgress(1f);
            btn.setImageDrawable(mVideoRecordDrawable);
        } else {
            if (mSubMode == 11) {
                if (mVideoShutterButton.getDrawable() instanceof AnimatedVectorDrawable) {
                    AnimatedVectorDrawable sloMoAnimDrawable = (AnimatedVectorDrawable) mVideoShutterButton.getDrawable();
                    if (sloMoAnimDrawable.isRunning()) {
                        LogUtil.i(TAG, "SLOW_MOTION_ID showVideoMode drawable  is running");
                        sloMoAnimDrawable.stop();
                    }
                }
                // The cast after setImageResource assumes each record-start resource is an
                // AnimatedVectorDrawable.
                mVideoShutterButton.setImageResource(R.drawable.btn_shutter_record_slow_motion_start);
                ((AnimatedVectorDrawable) mVideoShutterButton.getDrawable()).reset();
                LogUtil.i(TAG, "SLOW_MOTION_ID  showVideoMode");
            } else if (mSubMode == 7) {
                if (mVideoShutterButton.getDrawable() instanceof AnimatedVectorDrawable) {
                    AnimatedVectorDrawable sloMoAnimDrawable = (AnimatedVectorDrawable) mVideoShutterButton.getDrawable();
                    if (sloMoAnimDrawable.isRunning()) {
                        LogUtil.i(TAG, "TIMELAPSE_ID showVideoMode drawable  is running");
                        sloMoAnimDrawable.stop();
                    }
                }
                mVideoShutterButton.setImageResource(R.drawable.btn_shutter_record_time_lapse_start);
                ((AnimatedVectorDrawable) mVideoShutterButton.getDrawable()).reset();
                LogUtil.i(TAG, "TIMELAPSE_ID  showVideoMode");
            } else {
                if (mVideoShutterButton.getDrawable() instanceof AnimatedVectorDrawable) {
                    AnimatedVectorDrawable videoDrawable = (AnimatedVectorDrawable) mVideoShutterButton.getDrawable();
                    if (videoDrawable.isRunning()) {
                        LogUtil.i(TAG, "showVideoMode drawable  is running");
                        videoDrawable.stop();
                    }
                }
                mVideoShutterButton.setImageResource(R.drawable.btn_shutter_record_start);
                ((AnimatedVectorDrawable) mVideoShutterButton.getDrawable()).reset();
                LogUtil.i(TAG, "showVideoMode");
            }
        }
        mPhoto2VideoShutterButtonAnimView.setVisibility(View.GONE);
        mPhotoShutterButton.setVisibility(View.GONE);
        mPhotoShutterButton.cancelPendingInputEvents();
    }

    /**
     * Plays the start-of-recording animation. The description switches to stop only when the
     * button was not already visible.
     */
    private void showVideoStartAnim() {
        if (mVideoShutterButton.getVisibility() != View.VISIBLE) {
            mVideoShutterButton.setVisibility(View.VISIBLE);
            mVideoShutterButton.setContentDescription(mContext
                    .getString(R.string.accessibility_video_stop));
        }
        // The Lottie path flips speed and plays from progress 1, so it runs from the rest frame
        // toward the recording frame.
        if (mVideoRecordDrawable != null) {
            mVideoRecordDrawable.setProgress(1f);
            mVideoRecordDrawable.reverseAnimationSpeed();
            mVideoRecordDrawable.playAnimation();
        } else {
            if (mSubMode == 11) {
                mVideoShutterButton.setImageResource(R.drawable.btn_shutter_record_slow_motion_start);
                AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) mVideoShutterButton.getDrawable();
                drawable.start();
            } else if (mSubMode == 7) {
                mVideoShutterButton.setImageResource(R.drawable.btn_shutter_record_time_lapse_start);
                AnimatedVectorDrawable timeLapseDrawable = (AnimatedVectorDrawable) mVideoShutterButton.getDrawable();
                // For tag 7, once the start vector finishes, the button switches to the looping
                // time-lapse Lottie, restarted at half progress.
                timeLapseDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        mVideoShutterButton.setImageDrawable(mShutterRecordTimelapseDrawable);
                        mShutterRecordTimelapseDrawable.playAnimation();
                        mShutterRecordTimelapseDrawable.setProgress(0.5f);
                    }
                });
                timeLapseDrawable.start();
            } else {
                mVideoShutterButton.setImageResource(R.drawable.btn_shutter_record_start);
                AnimatedVectorDrawable videoDrawable = (AnimatedVectorDrawable) mVideoShutterButton.getDrawable();
                videoDrawable.start();
                LogUtil.i(TAG, "showVideoStartAnim start");
            }
        }
    }

    /**
     * Plays the stop animation: the Lottie drawable forward from 0, or the mode's stop vector. The
     * description reverts to start.
     */
    private void showVideoStopAnim() {
        if (mVideoShutterButton != null) {
            mVideoShutterButton.setContentDescription(mContext
                    .getString(R.string.accessibility_video_start));
        }
        if (mVideoRecordDrawable != null) {
            mVideoRecordDrawable.setProgress(0f);
            mVideoRecordDrawable.playAnimation();
        } else {
            if (mSubMode == 11) {
                mVideoShutterButton.setImageResource(R.drawable.btn_shutter_record_slow_motion_stop);
                ((AnimatedVectorDrawable) mVideoShutterButton.getDrawable()).start();
            } else if (mSubMode == 7) {
                mVideoShutterButton.setImageResource(R.drawable.btn_shutter_record_time_lapse_stop);
                ((AnimatedVectorDrawable) mVideoShutterButton.getDrawable()).start();
            } else {
                mVideoShutterButton.setImageResource(R.drawable.btn_shutter_record_stop);
                ((AnimatedVectorDrawable) mVideoShutterButton.getDrawable()).start();
                LogUtil.i(TAG, "showVideoStopAnim  stop");
            }
        }
    }

    /**
     * Same reset as showPhotoMode, but always with the timer-aware icon and the panorama start
     * description; the panorama Lottie is rewound if loaded.
     */
    private void showPanoMode() {
        mPhotoShutterButton.setVolumeKeyDown(false);
        mPhotoShutterButton.setVolumeShutter(false);
        mPhotoShutterButton.setVisibility(View.VISIBLE);
        mPhotoShutterButton.setSelected(false);
        mPhotoShutterButton.setPressed(false);
        mPhotoShutterButton.refreshDrawableState();
        mPhotoShutterButton.setContentDescription(mContext
                .getString(R.string.accessibility_capture_pano_start));
        if (mShutterPanoCaptureDrawable != null) {
            mShutterPanoCaptureDrawable.setProgress(0f);
        }
        setPhotoShutterButtonIcon();
        if (mVideoShutterButton != null) {
            mVideoShutterButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Plays the panorama Lottie forward from 0 after making sure the photo shutter is visible.
     */
    private void showPanoramaStartAnim() {
        if (mPhotoShutterButton.getVisibility() != View.VISIBLE) {
            mPhotoShutterButton.setVisibility(View.VISIBLE);
        }
        if (mShutterPanoCaptureDrawable != null) {
            mShutterPanoCaptureDrawable.setProgress(0f);
            mShutterPanoCaptureDrawable.playAnimation();
        }
    }

    /**
     * Plays the panorama Lottie from 1 with its speed flipped by reverseAnimationSpeed.
     */
    private void showPanoramaStopAnim() {
        if (mShutterPanoCaptureDrawable != null) {
            mShutterPanoCaptureDrawable.setProgress(1f);
            mShutterPanoCaptureDrawable.reverseAnimationSpeed();
            mShutterPanoCaptureDrawable.playAnimation();
        }
    }

    /**
     * A fling acts like tapping the switch button, including its fast-click and state checks, and
     * returns false so the gesture is not consumed.
     */
    public boolean onFling() {
        if (mSwitchCameraButton != null) {
            mSwitchCameraListener.onShutterButtonClick(mSwitchCameraButton);
        }
        return false;
    }

    /**
     * While capturing or recording, back clicks the active shutter (video or panorama) to stop it
     * and is consumed. During a short video it unlocks and stops the quick recording without
     * vibration. Otherwise it is not handled.
     */
    public boolean onBackPressed() {
        if (mUiEventProxy != null && mUiEventProxy.isCapturingOrRecording()) {
            int modeTag = mCameraUI.getModeTag().getSubMode();
            if (CameraModeTag.isVideoMode(modeTag)) {
                getVideoShutterButton().performClick();
            } else if (CameraModeTag.isPanoramaMode(modeTag)) {
                mPhotoShutterButton.performClick();
            }
            return true;
        } else if (mCameraUI.isShortVideoRecording()) {
            if (mQuickRecordDragView != null
                    && mQuickRecordDragView.getVisibility() == View.VISIBLE
                    && mQuickRecordListener != null) {
                mQuickRecordDragView.setIsRecordingLock(false);
                mQuickRecordListener.dragToStop(false);
            }
            return true;
        }
        return false;
    }

    public void showLongCaptureStartAnim() {
        if (mShutterCaptureDrawable instanceof LottieDrawable) {
            LottieDrawable lottieDrawable = (LottieDrawable) mShutterCaptureDrawable;
            lottieDrawable.setProgress(0f);
            // Long capture plays only frames 0 to 7; showLongCaptureEndAnim or
            // showLongCaptureVideoEndAnim plays the rest.
            lottieDrawable.setMinAndMaxFrame(0, 7);
            lottieDrawable.playAnimation();
        }
    }

    /**
     * Stops the partial animation; on builds with burst capture it finishes from the current
     * progress to 1, otherwise it stays where it stopped.
     */
    public void showLongCaptureEndAnim() {
        if (mShutterCaptureDrawable instanceof LottieDrawable) {
            LottieDrawable lottieDrawable = (LottieDrawable) mShutterCaptureDrawable;
            lottieDrawable.cancelAnimation();
            if (ProductConfig.isSupportBurstCapture) {
                lottieDrawable.setMinAndMaxProgress(lottieDrawable.getProgress(), 1f);
                lottieDrawable.playAnimation();
            }
        }
    }

    /**
     * Finishes the long-capture animation from frame 7 to the composition's end frame. A listener
     * that removes itself then restores the button: the video record icon for short style, the
     * capture drawable otherwise. This needs a loaded composition.
     */
    public void showLongCaptureVideoEndAnim(int style) {
        if (mShutterCaptureDrawable instanceof LottieDrawable) {
            LottieDrawable lottieDrawable = (LottieDrawable) mShutterCaptureDrawable;
            lottieDrawable.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    lottieDrawable.removeAnimatorListener(this);
                    if (style == STYLE_SHORT_VIDEO_CAPTURE) {
                        if (mVideoRecordDrawable != null) {
                            mVideoShutterButton.setImageDrawable(mVideoRecordDrawable);
                        } else {
                            mVideoShutterButton.setImageResource(R.drawable.btn_shutter_record_start);
                        }
                    } else {
                        mPhotoShutterButton.setImageDrawable(mShutterCaptureDrawable);
                    }
                }
            });
            lottieDrawable.setMinAndMaxFrame(7, (int) lottieDrawable.getComposition().getEndFrame());
            lottieDrawable.playAnimation();
        } else {
            if (style == STYLE_SHORT_VIDEO_CAPTURE) {
                mVideoShutterButton.setPressed(false);
                mVideoShutterButton.setImageResource(R.drawable.btn_shutter_record_start);
            } else {
                mPhotoShutterButton.setPressed(false);
                setPhotoShutterButtonIcon();
            }
        }
    }

    /**
     * Short style draws on the video button and long style on the photo button. The in-photo-mode
     * style keeps the current images but still plays frames 0 to 7. Nothing happens before
     * loadLottieAnimation has run.
     */
    public void showLongCaptureVideoStartAnim(int style) {
        if (mShutterRecordShortVideoDrawable != null) {
            if (style == STYLE_SHORT_VIDEO_CAPTURE) {
                mVideoShutterButton.setImageDrawable(mShutterRecordShortVideoDrawable);
            } else if (style != STYLE_VIDEO_CAPTURE_IN_PHOTO_MODE) {
                mPhotoShutterButton.setImageDrawable(mShutterRecordShortVideoDrawable);
            }
            mShutterRecordShortVideoDrawable.setProgress(0f);
            mShutterRecordShortVideoDrawable.setMinAndMaxFrame(0, 7);
            mShutterRecordShortVideoDrawable.playAnimation();
        }
    }

    /**
     * Only inflated buttons change. When disabled, the video shutter is dimmed to 0.7 alpha while
     * the photo shutter keeps full alpha.
     */
    public void setEnabled(boolean enable) {
        if (enable) {
            if (mPhotoShutterButton != null) {
                mPhotoShutterButton.setEnabled(true);
                mPhotoShutterButton.setAlpha(1f);
            }
            if (mVideoShutterButton != null) {
                mVideoShutterButton.setEnabled(true);
                mVideoShutterButton.setAlpha(1f);
            }
        } else {
            if (mPhotoShutterButton != null) {
                mPhotoShutterButton.setEnabled(false);
                mPhotoShutterButton.setAlpha(1f);
            }
            if (mVideoShutterButton != null) {
                mVideoShutterButton.setEnabled(false);
                mVideoShutterButton.setAlpha(0.7f);
            }
        }
    }

    /**
     * Marks the next thumbnail for animation and plays the full capture animation. The range is
     * reset to 0..1 because long capture narrows it. The one-shot listener removes itself before
     * notifying the caller's listener.
     */
    public void showCaptureAnim(AnimatorListenerAdapter listener) {
        mIsNeedThumbnailAnim = true;
        if (mShutterCaptureDrawable instanceof LottieDrawable) {
            LottieDrawable lottieDrawable = (LottieDrawable) mShutterCaptureDrawable;
            lottieDrawable.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    lottieDrawable.removeAnimatorListener(this);
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                }
            });
            lottieDrawable.setMinAndMaxProgress(0f, 1f);
            lottieDrawable.playAnimation();
        }
    }

    /**
     * Marker annotation with no elements, kept in class files but not at runtime, for fields and
     * parameters.
     */
    @Retention(RetentionPolicy.CLASS)
    @Target({ElementType.FIELD, ElementType.PARAMETER})
    @interface Scene {

    }


    private View.OnClickListener mThumbnailClickListener = new View.OnClickListener() {
        @SingleClick(tag = TAG)
        @Override
        public void onClick(View view) {
            // Opens the gallery only for a thumbnail with a uri on a visible view, first stamping
            // the jump time when a storage packet is present.
            if (mThumbnail != null && mThumbnail.getUri() != null
                    && view.getVisibility() == View.VISIBLE) {

                if(mThumbnail.getStoragePacket()!=null){
                    mThumbnail.getStoragePacket().captureTimeInfo
                            .setJumpToGalleryTimeStamp(System.currentTimeMillis());
                }

                mCameraUI.launchGallery(mThumbnail);
            }
        }
    };

    /**
     * 点击取消
     */
    private View.OnClickListener mThirdLaunchCancelListener = new View.OnClickListener() {
        // Third-party launches report cancel to the event proxy.
        @Override
        public void onClick(View v) {
            mUiEventProxy.onThirdPartyCancelClick();
        }
    };

    /**
     * 拍照快门
     */
    private ShutterButton.OnShutterButtonListener mPhotoShutterListener =
            new ShutterButton.OnShutterButtonListener() {
                // Forwards every press change. On release after a long press, it ends long capture
                // unless the quick-record drag view is visible and continuous shot is off; in that
                // case dragToStop ends it.
                public void onShutterButtonFocus(ShutterButton b, boolean pressed) {
                    LogUtil.d(TAG, "onShutterButtonFocus: " +
                            "VideoStart long pressed:" + mLongPressd + " ,pressed: " + pressed);
                    mUiEventProxy.onShutterButtonFocus(pressed, 1);

                    if (mLongPressd && !pressed) {
                        if (mSettingContext.isLongPressContinuousShot() || mQuickRecordDragView == null
                                || mQuickRecordDragView.getVisibility() != View.VISIBLE) {
                            showLongCaptureEndAnim();
                            mUiEventProxy.onShutterButtonLongPressCanceled();
                            mLongPressd = false;
                        }
                    }
                }

                @SingleClick(tag = "PhotoShutter", value = 20)
                public void onShutterButtonClick(ShutterButton b) {
                    if (mCameraUI.isGuidePageShowing("color_mode_guide")) {
                        mCameraUI.dismissColorModeOnboarding();
                    }
                    // A click during a timer countdown sends message 23 to the UI instead of
                    // capturing. The capture animation plays only when the proxy accepts the
                    // click.
                    if (isCaptureCounting) {
                        mCameraUI.sendMessageToUi(23, 0, 0, true);
                        return;
                    }
                    if (mUiEventProxy.onShutterButtonClick(1)) {
                        showCaptureAnim(null);
                    }
                }

                @SingleClick(tag = TAG)
                public void onShutterButtonLongPressed(ShutterButton b) {
                    if (mCameraUI.isGuidePageShowing("color_mode_guide")) {
                        mCameraUI.dismissColorModeOnboarding();
                    }
                    if (isCaptureCounting) {
                        mCameraUI.sendMessageToUi(23, 0, 0, true);
                        return;
                    }
                    // mLongPressd is set before notifying the proxy so the following release is
                    // recognised as the end of a long press.
                    mLongPressd = true;
                    mUiEventProxy.onShutterButtonLongPressed();
                }

                // While the drag view is visible, touches on the shutter go to it, so the finger
                // that started recording can drag on.
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    if (mQuickRecordDragView != null && mQuickRecordDragView.getVisibility() == View.VISIBLE) {
                        return mQuickRecordDragView.onTouchEvent(event);
                    }
                    return false;
                }
            };

    /**
     * 上滑锁定
     */
    RecordingDragView.DragListener mQuickRecordListener =
            new RecordingDragView.DragListener() {
                // Vibrates only when stopped by releasing the finger. It cancels the long press,
                // brings back the photo shutter unpressed and hides the drag view.
                public void dragToStop(boolean release) {
                    if (release) {
                        VibratorHelper.vibrate(0);
                    }
                    mUiEventProxy.onShutterButtonLongPressCanceled();
                    mPhotoShutterButton.setVisibility(View.VISIBLE);
                    mPhotoShutterButton.setPressed(false);
                    handleQuickRecord(false);
                }

                // A tap on the drag view takes a photo through the same proxy call as the photo
                // shutter.
                public void clickToCapture() {
                    mUiEventProxy.onShutterButtonClick(1);
                }

                public void dragToLock() {
                }
            };

    /**
     * 拍照倒计时
     */
    private CaptureAnimView.AnimListener CaptureTimeCountListener =
            new CaptureAnimView.AnimListener() {
                @Override
                public void onAnimStart() {
                    LogUtil.d(TAG, "onAnimStart: ");
                    mPhotoShutterButton.setVisibility(View.GONE);
                    mThumbnailImage.setVisibility(View.GONE);
                    mSwitchCameraButton.setVisibility(View.GONE);
                }

                @Override
                public void onTimeLoading(String time) {
                    LogUtil.d(TAG, "onTimeLoading: " + time);
                    mCameraUI.sendMessageToUi(25, 0, 0, time + "s");
                }

                @Override
                public void onAnimEnd(boolean success) {
                    LogUtil.d(TAG, "onAnimEnd: ");
                    // Restores the views hidden by onAnimStart; the switch button returns only for
                    // modes that allow switching, and message 205 is skipped for tag 2.
                    mCaptureAnimView.setVisibility(View.GONE);
                    mCameraUI.sendMessageToUi(25, 0, 0, null);
                    mPhotoShutterButton.setVisibility(View.VISIBLE);
                    mThumbnailImage.setVisibility(View.VISIBLE);

                    if (Utils.isModeSupportSwitchCamera(mSubMode)) {
                        mSwitchCameraButton.setVisibility(View.VISIBLE);
                    }

                    if (mSubMode != 2) {
                        mCameraUI.sendMessageToUi(205, 10303, 10510, null);
                    }
                }
            };

    /**
     * 录像时拍照
     */
    private ShutterButton.OnShutterButtonListener mVideoPhotoListener =
            new ShutterButton.OnShutterButtonListener() {
                @SingleClick(tag = TAG)
                @Override
                public void onShutterButtonClick(ShutterButton b) {
                    // Snapshot taken while recording.
                    mUiEventProxy.onVideoSnapshotButtonClick();
                }
            };

    /**
     * 点击切换前后摄像头
     */
    private ShutterButton.OnShutterButtonListener mSwitchCameraListener =
            new ShutterButton.OnShutterButtonListener() {

                @SingleClick(tag = TAG)
                @Override
                public void onShutterButtonClick(ShutterButton b) {
                    // Ignores quick repeat taps and taps the proxy refuses; only an accepted
                    // switch plays the icon's vector animation.
                    if (com.taltato.camera.ui.utils.Utils.isFastClick(b)) {
                        LogUtil.i(TAG, "switchCameraId return for fast click");
                        return;
                    }
                    if (!mUiEventProxy.switchCameraId(1)) {
                        LogUtil.i(TAG, "switchCameraId return for error state");
                        return;
                    }

                    AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) mSwitchCameraButton.getDrawable();
                    drawable.start();
                }
            };

    /**
     * 视频拍摄快门
     */
    private ShutterButton.OnShutterButtonListener mVideoShutterListener =
            new ShutterButton.OnShutterButtonListener() {
                @Override
                public void onShutterButtonFocus(ShutterButton b, boolean pressed) {
                    LogUtil.d(TAG, "onShutterButtonFocus: " +
                            "VideoStart long pressed:" + mLongPressd + " ,pressed: " + pressed);
                    mUiEventProxy.onVideoShutterButtonFocus(pressed, 1);
                    if (mLongPressd && !pressed) {
                        mUiEventProxy.onVideoShutterButtonLongPressCanceled();
                        mLongPressd = false;
                    }
                }

                @SingleClick(tag = TAG)
                @Override
                public void onShutterButtonClick(ShutterButton b) {
                    // Clicks are ignored while any guide page is showing. In panorama the video
                    // shutter acts as a photo shutter.
                    if (mCameraUI.isGuidePageShowing()) {
                        return;
                    }
                    if (CameraModeTag.isPanoramaMode(mSubMode)) {
                        mUiEventProxy.onShutterButtonClick(1);
                    } else {
                        mUiEventProxy.onVideoShutterButtonClick();
                    }
                }

                @SingleClick(tag = TAG)
                @Override
                public void onShutterButtonLongPressed(ShutterButton b) {
                    if (CameraModeTag.isPanoramaMode(mSubMode)) {
                        mUiEventProxy.onShutterButtonLongPressed();
                    } else {
                        // Long press starts video long capture except in a third-party launch with
                        // tag 5, where it does nothing and mLongPressd stays false.
                        if (!isThirdParty()
                                || mSubMode != 5) {
                            mLongPressd = true;
                            mUiEventProxy.onVideoShutterButtonLongPressed();
                        }
                    }
                }
            };

    /**
     * 视频拍摄暂停/继续快门
     */
    private ShutterButton.OnShutterButtonListener mPauseResumeListener =
            new ShutterButton.OnShutterButtonListener() {
                @SingleClick(tag = TAG)
                public void onShutterButtonClick(ShutterButton b) {
                    // One button pauses and resumes; the proxy keeps the state, and onVideoPaused
                    // and onVideoResumed update the icon.
                    mUiEventProxy.onVideoPauseButtonClick();
                }
            };

    /**
     * End of a Lottie photo-to-video transition settles the button into video mode.
     */
    private Animator.AnimatorListener mPhoto2VideoListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            showVideoMode();
        }
    };

    /**
     * End of a Lottie video-to-photo transition shows panorama or photo mode, based on mSubMode at
     * that moment.
     */
    private Animator.AnimatorListener mVideo2PhotoListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (CameraModeTag.isPanoramaMode(mSubMode)) {
                showPanoMode();
            } else {
                showPhotoMode();
            }
        }
    };

    /**
     * Vector-drawable counterparts of the two Lottie listeners, registered and unregistered in
     * pairs by the switch animations.
     */
    private final Animatable2.AnimationCallback mPhoto2VideoCallback =
            new Animatable2.AnimationCallback() {
                public void onAnimationEnd(Drawable drawable) {
                    showVideoMode();
                }
            };

    private final Animatable2.AnimationCallback mVideo2PhotoCallback =
            new Animatable2.AnimationCallback() {
                public void onAnimationEnd(Drawable drawable) {
                    if (CameraModeTag.isPanoramaMode(mSubMode)) {
                        showPanoMode();
                    } else {
                        showPhotoMode();
                    }
                }
            };

    /**
     * Cache key for a shown thumbnail: the bitmap's toString() text and its uri, either of which
     * may be null.
     */
    private static class ThumbnailInfo {
        private String mBitmapHashCode;
        private Uri mUri;

        public ThumbnailInfo(String code, Uri uri) {
            mBitmapHashCode = code;
            mUri = uri;
        }

        @Override
        public boolean equals(Object obj) {//Same uri, or else same bitmap hash, means the same thumbnail
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            ThumbnailInfo that = (ThumbnailInfo) obj;
            if (mUri != null && that.mUri != null) {
                return mUri.equals(that.mUri);
            }
            if (mBitmapHashCode != null && that.mBitmapHashCode != null) {
                return mBitmapHashCode.equals(that.mBitmapHashCode);
            }
            return super.equals(obj);
        }

        @Override
        public String toString() {
            return "ThumbnailInfo{" +
                    "mBitmapHashCode='" + mBitmapHashCode + '\'' +
                    ", mUri=" + mUri +
                    '}';
        }
    }

    /**
     * LRU cache
     */
    private class LRUCache extends LinkedList<ThumbnailInfo> {
        private int cacheSize;

        public LRUCache(int cacheSize) {
            this.cacheSize = cacheSize;
        }

        @Override
        public boolean add(ThumbnailInfo thumbnail) {
            if (size() + 1 > cacheSize) {
                super.removeFirst();
            }
            return super.add(thumbnail);
        }
    }

    /**
     * 相机基本操作
     */
    public interface CameraBottomUINormalNodeInterface {
        public boolean onShutterButtonClick(int id);//click to capture

        public void onShutterButtonLongPressCanceled();//long pressed hand up

        public boolean onShutterButtonLongPressed();//long pressed start

        public void onShutterButtonFocus(boolean pressed, int id);

        public void onZoomIndicatorClick(float zoom);

        public boolean switchCameraId(int id);

        //------start capture video
        public void onVideoShutterButtonClick();

        public void onVideoSnapshotButtonClick();

        public void onVideoShutterButtonFocus(boolean pressed, int id);

        public void onVideoShutterButtonLongPressed();

        public void onVideoShutterButtonLongPressCanceled();

        public void onVideoPauseButtonClick();

        public void launchGallery(FragmentActivity activity, Uri uri, StoragePacket packet);
    }
}
