/*
 * Base for a camera mode's UI panel that ties the panel view to an AndroidX Lifecycle and adds
 * animated attach and detach on top of the plain node. A mode controller is expected to call these
 * in order: openMode to inflate the view and reach CREATED, showModeUi to show it and resume,
 * hideModeUi to pause and by default detach at once, and closeModeUi to destroy and close.
 * show(int) and uninit(int) share mShowing, mContentView and mParent with the base class. They
 * choose no animation, a fade or a vertical slide. While a slide runs the parent is clipped from
 * the animated offset downward, and the clip is cleared when it ends.
 */
package com.taltato.camera.ui.baseui;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.modeui.CameraModeUIInterface;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.uipackage.CameraAnimationManager;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.utils.LogUtil;

public abstract class AbstractModeUINode extends AbstractUINode implements LifecycleOwner, CameraModeUIInterface{
    private static final String TAG = "AbstractModeUINode";

    protected static final int ANIM_TYPE_NONE = 0;

    //切换模式的淡入淡出效果
    protected static final int ANIM_TYPE_ALPHA = 1;

    //中间面板
    protected static final int ANIM_TYPE_TRANSLATE = 2;

    /**
     * Lifecycle returned by getLifecycle and moved by openMode, showModeUi, hideModeUi and
     * closeModeUi, so observers see CREATED after inflation and RESUMED while the mode UI is
     * shown.
     */
    private final LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);

    /**
     * Evaluated once during construction, after the base constructor and before any subclass
     * constructor body, so an isHasPanelMode override must not depend on subclass instance state;
     * it gives ANIM_TYPE_ALPHA for panel modes and ANIM_TYPE_NONE otherwise.
     */
    protected int mAnimType = getModeOpenAnimType();

    public AbstractModeUINode(ViewGroup parent, CameraUIContext cameraUI, UiEventProxy eventProxy) {
        super(parent, cameraUI, eventProxy);
        mLifecycleRegistry.setCurrentState(Lifecycle.State.INITIALIZED);
    }

    public abstract void handleModeMessage(int type, int arg, Object obj);

    public abstract void onModeClose();

    public abstract View onModeOpen(LayoutInflater inflater, ViewGroup container);

    public void doRestoreDefault() {
    }
    /**
     * With ANIM_TYPE_NONE the end callback runs synchronously, so the view is removed and
     * onRelease has run before this returns.
     */
    public void onModeUiHide() {
        uninit(ANIM_TYPE_NONE);
    }

    /**
     * Uses the base class's unanimated show, or hides instead when mHasClosedNode is set, which
     * keeps the view attached but GONE.
     */
    public void onModeUiShow() {
        if (mHasClosedNode) {
            hide();
        } else {
            show();
        }

    }

    public void onFirstPreviewArrived() {
    }

    public void onSliderBarVisibilityChange(boolean visible) {

    }

    public void onVideoReviewUIShow(boolean show) {
    }


    /**
     * mShowing is set before the animation starts, so a second call while it runs only refreshes.
     * An unknown animType marks the node showing but runs no callback, so refresh is not called.
     */
    public void show(int animType) {
        LogUtil.v(TAG, "show animType=" + animType + ", mShowing=" + mShowing + ", " + this);
        // addView rejects a child that already has a parent, so the view is attached only when it
        // is detached.
        if (mParent != null && mContentView != null) {
            if (mContentView.getParent() == null) {
                mParent.addView(mContentView);
            }
        }
        Utils.setOrientation(mContentView, mOrientation, false);
        if (mContentView != null && !mShowing) {
            CameraAnimationManager.AnimCallback callback = new CameraAnimationManager
                    .DefaultAnimCallback() {

                @Override
                public void onAnimEnd() {
                    super.onAnimEnd();
                    if (mParent != null) {
                        mParent.setClipBounds(null);
                    }
                    refresh();
                }

                @Override
                public void onAnimUpdate(View target, ValueAnimator animation) {
                    super.onAnimUpdate(target, animation);
                    // The animated value becomes the top edge of the parent's clip; for the slide
                    // from a 300 px panel height to 0 the clip starts at y=300 and uncovers the
                    // panel upward as the value falls to 0.
                    float translationY = (float) animation.getAnimatedValue();
                    if (mParent != null) {
                        mParent.setClipBounds(
                                new Rect(0, (int) translationY, target.getWidth(), target.getHeight()));
                        mContentView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimCancel(View target) {
                    super.onAnimCancel(target);
                    // A cancelled show leaves the view GONE while mShowing stays true, so later
                    // show calls only refresh until uninit runs.
                    target.setVisibility(View.GONE);
                }
            };
            mShowing = true;
            switch (animType) {
                case ANIM_TYPE_NONE:
                    // No animator runs here: the end callback is invoked directly, clearing any
                    // clip and refreshing, and the view's visibility is left as it was.
                    callback.onAnimEnd();
                    break;
                case ANIM_TYPE_ALPHA:
                    CameraAnimationManager.fade(mContentView, 0.0f, 1.0f, 200L, callback, false);
                    break;
                case ANIM_TYPE_TRANSLATE:
                    // Slides from the panel height up to the resting position; with the base
                    // getSubPanelHeight of 0 the slide covers no distance.
                    CameraAnimationManager.translateAnim(mContentView, getSubPanelHeight(), 0.0f, callback);
                    break;
                default:
                    break;
            }
        } else if (mShowing) {
            refresh();
        }

    }

    /**
     * Acts only while showing, so repeated calls do nothing. This overload is separate from the
     * base class's final uninit(), which hides and removes the view without animation.
     */
    public void uninit(int animType) {
        LogUtil.v(TAG, "unInit animType=" + animType + ", mShowing=" + mShowing + ", " + this);
        if (mContentView != null && mShowing) {
            // While paused the animation is skipped, so removal and onRelease happen immediately
            // instead of waiting for an animator to finish.
            if (isPaused) {
                animType = ANIM_TYPE_NONE;
            }
            // Cleared before animating so further calls are no-ops, and the view is disabled for
            // the length of its exit.
            mShowing = false;
            mContentView.setEnabled(false);
            CameraAnimationManager.AnimCallback callback = new CameraAnimationManager
                    .DefaultAnimCallback() {

                @Override
                public void onAnimUpdate(View target, ValueAnimator animation) {
                    super.onAnimUpdate(target, animation);
                    float translationY = (float) animation.getAnimatedValue();
                    if (mParent != null) {
                        mParent.setClipBounds(new Rect(0, (int) translationY, target.getWidth(),
                                target.getHeight()));
                    }
                }

                @Override
                public void onAnimEnd() {
                    super.onAnimEnd();
                    // Detaching, clearing the clip and onRelease happen only in this callback, so
                    // with an unknown animType the view stays attached and onRelease is not
                    // called.
                    mContentView.setVisibility(View.GONE);
                    if (mContentView != null && mParent != null) {
                        mParent.removeView(mContentView);
                        mParent.setClipBounds(null);
                    }
                    onRelease();
                }
            };
            switch (animType) {
                case ANIM_TYPE_NONE:
                    callback.onAnimEnd();
                    break;
                case ANIM_TYPE_ALPHA:
                    CameraAnimationManager.fadeOut(mContentView, 1.0f, 0.0f, 200L, callback);
                    break;
                case ANIM_TYPE_TRANSLATE:
                    // Slides from the resting position down by the panel height.
                    CameraAnimationManager.translateAnim(mContentView, 0, getSubPanelHeight(), callback);
                    break;
                default:
                    break;
            }

        }
    }

    private int getModeOpenAnimType() {
        return isHasPanelMode() ? ANIM_TYPE_ALPHA : ANIM_TYPE_NONE;
    }

    /**
     * Panel modes override this to get the fade on open; it is read while mAnimType is
     * initialised.
     */
    protected boolean isHasPanelMode() {
        return false;
    }

    public void onOdmDemoWaterMarkShow(boolean show) {
        if (mCameraUI != null) {
            // Passes the flag as 1 or 0 through the UI context's command channel with no delay.
            mCameraUI.sendCommand(925, show ? 1 : 0, 0, null, 0L);
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }

    /**
     * Must run before any show: it assigns mContentView from onModeOpen, and while that is null
     * there is no view for show or uninit to attach or remove.
     */
    public void openMode() {
        mContentView = onModeOpen(mInflater, mParent);
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    public void showModeUi() {
        onModeUiShow();
        // ON_RESUME is dispatched after the view is shown, moving the registry through STARTED to
        // RESUMED.
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    public void hideModeUi() {
        // Observers are paused before the view is torn down, the reverse of the order used in
        // showModeUi.
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        onModeUiHide();
    }

    public void closeModeUi() {
        // ON_DESTROY reaches observers before onModeClose runs.
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        onModeClose();
    }

    @Override
    public void postMessageToMode(int type, int arg, Object obj, int delayMs) {
        // Hands the message to the shared event proxy, which owns any delay and delivery to the
        // mode.
        mUiEventProxy.postMessageToMode(type, arg, obj, delayMs);
    }
}
