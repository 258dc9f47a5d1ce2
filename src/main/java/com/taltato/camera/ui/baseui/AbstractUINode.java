/*
 * Base for a camera UI node that owns one content view and attaches it to a parent ViewGroup on
 * demand. The constructor pulls the view model, setting context, activity and preview view out of
 * the camera UI context. show and fadeIn attach the view if needed, apply mOrientation, set
 * mShowing and refresh it. hide and fadeOut only clear mShowing and change visibility, while the
 * final uninit also detaches the view and calls onRelease. The many empty methods are hooks that
 * let subclasses react to camera, capture, orientation and pause events.
 */
package com.taltato.camera.ui.baseui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.glui.CameraPreviewView;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.uipackage.CameraAnimationManager;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.viewmodel.CameraViewModel;

public abstract class AbstractUINode {

    private static final String TAG = AbstractUINode.class.getSimpleName();

    /**
     * Set by onPause and cleared by onResume; AbstractModeUINode reads it to skip exit animations.
     */
    protected boolean isPaused;

    protected final Context mContext;

    protected CameraUIContext mCameraUI;

    protected CameraViewModel mViewModel;

    protected CameraPreviewView mCameraPreviewView;

    protected SettingContextOutInterface mSettingContext;

    public UiEventProxy mUiEventProxy;

    protected ViewGroup mParent;

    /**
     * The node's single view, null until a subclass assigns it; most show and hide paths do
     * nothing while it is null.
     */
    protected View mContentView;

    protected LayoutInflater mInflater;

    /**
     * Stored by setOrientation and onOrientationChanged and applied to the content view only when
     * show or fadeIn runs.
     */
    protected int mOrientation;

    /**
     * Tracks whether the node is meant to be shown, not the view's actual visibility, which
     * hideContentView and showContentView change without touching this flag.
     */
    protected boolean mShowing;

    /**
     * When set, AbstractModeUINode.onModeUiShow hides the node instead of showing it.
     */
    protected boolean mHasClosedNode = false;

    public AbstractUINode(ViewGroup parent, CameraUIContext cameraUI, UiEventProxy eventProxy) {
        mCameraUI = cameraUI;
        mParent = parent;
        // cameraUI must be non-null, since every dependency below is read from it.
        mViewModel = mCameraUI.getViewModel();
        mUiEventProxy = eventProxy;
        mSettingContext = mCameraUI.getSettingContext();
        mContext = mCameraUI.getActivity();
        // Built from the activity, so views inflated with it use the activity's theme.
        mInflater = LayoutInflater.from(mContext);
        mCameraPreviewView = mCameraUI.getCameraPreviewView();
    }

    public void reset() {

    }

    public void initUINode(ViewGroup parent) {

    }

    public boolean collapse(boolean animated) {
        return false;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void refresh() {

    }

    public boolean isShowing() {
        return mShowing;
    }

    public void show() {
        if (LogUtil.sEnableLog)
            LogUtil.v(TAG, " show() " + this + " " + this.hashCode());
        if (mParent != null && mContentView != null) {
            // addView rejects a view that already has a parent, so attachment happens only once.
            if (mContentView.getParent() == null) {
                LogUtil.v(TAG,
                        "  mViewRoot =" + mParent.hashCode() + "add  mView=" + mContentView + "  " + mContentView.hashCode());
                mParent.addView(mContentView);
            }
        }
        Utils.setOrientation(mContentView, mOrientation, false);
        if (mContentView != null && !mShowing) {
            mShowing = true;
            // refresh runs before the view becomes visible, so it is updated before it appears; if
            // already showing, only refresh runs.
            refresh();
            if (LogUtil.sEnableLog)
                LogUtil.v(TAG, "show mView=" + mContentView.hashCode());
            mContentView.setVisibility(View.VISIBLE);
        } else if (mShowing) {
            refresh();
        }
    }

    public void fadeIn() {
        if (LogUtil.sEnableLog)
            LogUtil.v(TAG, " fadeIn() " + this + " " + this.hashCode());
        if (mParent != null && mContentView != null) {
            if (mContentView.getParent() == null) {
                if (LogUtil.sEnableLog) {
                    LogUtil.v(TAG,
                            "  mViewRoot =" + mParent.hashCode() + "add  mView=" + mContentView + "  " + mContentView.hashCode());
                }
                mParent.addView(mContentView);
            }
        }
        Utils.setOrientation(mContentView, mOrientation, false);
        if (mContentView != null && !mShowing) {
            mShowing = true;
            refresh();
            // Unlike show, visibility is not set here but left to the fade animation.
            CameraAnimationManager.fadeIn(mContentView, null);
        } else if (mShowing) {
            refresh();
        }
    }

    public void fadeOut() {
        if (LogUtil.sEnableLog)
            LogUtil.v(TAG, " fadeOut() " + this + " " + this.hashCode());
        if (mContentView != null) {
            // Returns early when already hidden so the fade runs only once; the view stays
            // attached after fading.
            if (!mShowing) {
                return;
            }
            mShowing = false;
            CameraAnimationManager.fadeOut(mContentView, null);
        }
    }

    public void hide() {
        if (LogUtil.sEnableLog)
            LogUtil.v(TAG, "hide() " + this);
        if (mContentView != null) {
            // The view stays attached, so a later show only has to make it visible again.
            mShowing = false;
            mContentView.setVisibility(View.GONE);
        }
    }

    /**
     * Final so every node tears down the same way: hide, detach if still a child, then onRelease.
     * onRelease runs even when there is no content view.
     */
    public final void uninit() {
        hide();

        if (mContentView != null && mParent != null) {
            // Removes the view only while it is still a direct child of mParent.
            if (mParent.indexOfChild(mContentView) != -1) {
                if (LogUtil.sEnableLog) {
                    LogUtil.v(TAG,
                            "unInit mViewRoot=" + mParent.hashCode() + " remove mView=" + mContentView.hashCode());
                }
                mParent.removeView(mContentView);
            }
        }
        onRelease();
    }

    /**
     * Hook for releasing subclass resources; both uninit overloads call it after detaching the
     * view.
     */
    protected void onRelease() {

    }

    /**
     * Distance used by the slide animations in AbstractModeUINode; 0 here means the slide moves
     * nothing.
     */
    public float getSubPanelHeight() {
        return 0;
    }

    public void onOrientationChanged(int orientation) {
        mOrientation = orientation;
    }

    public void onCameraModeChange(int cameraMode) {

    }

    public void onCameraIdChanged(int cameraId) {

    }

    public void afterCameraChanged(int newCameraId, int oldCameraId) {

    }


    public void onImageCaptureStart() {

    }

    public void onImageCaptureEnd() {

    }

    public void onVideoCaptureStart() {

    }

    public void onVideoCaptureStop() {

    }

    public void onVideoCaptureEnd() {

    }

    public void onPause() {
        isPaused = true;
    }

    public void onResume() {
        isPaused = false;
    }

    /**
     * Changes visibility only; mShowing and the attachment are left as they are.
     */
    public void hideContentView() {
        if (mContentView != null) {
            mContentView.setVisibility(View.GONE);
        }
    }

    public void showContentView() {
        if (mContentView != null) {
            mContentView.setVisibility(View.VISIBLE);
        }
    }

    public void onRefreshData() {

    }

    protected boolean isThirdParty() {
        return mCameraUI != null && mCameraUI.isThirdParty();
    }

    public void changeColorMode(boolean isHdr, boolean update) {
        // Acts only when both remote config flags equal 1. A window already in the requested mode
        // is left alone: wide gamut with isHdr true does nothing, while wide gamut with isHdr
        // false switches to the default mode.
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1
                && NTCameraConfigCenter.ULTRA_HDR_SWITCH == 1
                && mCameraUI != null) {
            Window window = mCameraUI.getActivity().getWindow();
            // Only toggle between the default and wide color gamut modes
            if (window.getColorMode() == ActivityInfo.COLOR_MODE_WIDE_COLOR_GAMUT && !isHdr
                    || window.getColorMode() == ActivityInfo.COLOR_MODE_DEFAULT && isHdr) {
                window.setColorMode(isHdr ? ActivityInfo.COLOR_MODE_WIDE_COLOR_GAMUT : ActivityInfo.COLOR_MODE_DEFAULT);
                if (update) {
                    // Redraws so the view picks up the new color mode; mContentView must be
                    // non-null whenever update is true.
                    mContentView.invalidate();
                }
            }
        }
    }


}
