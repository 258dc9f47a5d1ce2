/*
 * Keeps one mode-specific UI node alive at a time below a bottom mode scroll bar that persists,
 * and passes camera events out to both. onModeOpen builds the node for a mode number through init,
 * registers this manager as a lifecycle observer of it, then opens and shows it. onModeClose tears
 * the node down and clears the current mode. Orientation, pause and resume, capture, video and
 * visibility calls go to the current node and, for several of them, to the bottom bar. Null checks
 * make these calls harmless between modes. A first-preview notice that arrives before any node
 * exists is held in a flag and delivered on the next open.
 */
package com.taltato.camera.ui.uipackage;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleObserver;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.modeui.BeautyUINode;
import com.taltato.camera.ui.modeui.BokehUINode;
import com.taltato.camera.ui.modeui.CameraNightShotUINode;
import com.taltato.camera.ui.modeui.CameraPanoramaNightUINode;
import com.taltato.camera.ui.modeui.CameraPanoramaUINode;
import com.taltato.camera.ui.modeui.CameraProUINode;
import com.taltato.camera.ui.modeui.CameraSlowMotionUINode;
import com.taltato.camera.ui.modeui.CameraTimelapseSeekbarUINode;
import com.taltato.camera.ui.modeui.PhotoUINode;
import com.taltato.camera.ui.modeui.VideoUINode;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.uinode.CameraBottomModeScrollBarUINode;
import com.taltato.common.setting.ModeIndex;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.utils.LogUtil;

public class CameraModeUIManager implements LifecycleObserver {

    private static final String TAG = "CameraModeUIManager";
    private Context mContext;
    private UiEventProxy mUiEventProxy;
    private boolean mPaused;
    /**
     * -1 matches no case in init, so the first open, and the first open after onModeClose, builds
     * a new node rather than reusing the cached one.
     */
    private int mCurMode = -1;
    /**
     * Null whenever no mode is open or init has no class for the mode number; the forwarding
     * methods check it before each call.
     */
    private AbstractModeUINode mCureUINode;
    private ViewGroup mModeUIRoot;
    private CameraUIContext mCameraUI;
    private int mOrientation;
    private SettingContextOutInterface mSettingContext;
    /**
     * Set when the first preview arrives with no mode node; onModeOpen consumes it after the node
     * is opened and shown.
     */
    private boolean mNeedNotifyFirstPreviewArrived = false;
    /**
     * Built once in the constructor and kept across mode changes, unlike mCureUINode.
     */
    private CameraBottomModeScrollBarUINode mBottomModeUINode;

    public CameraModeUIManager(CameraUIContext cameraUI, UiEventProxy uiEventProxy) {
        mCameraUI = cameraUI;
        mContext = cameraUI.getActivity().getApplicationContext();
        mUiEventProxy = uiEventProxy;
        mSettingContext = cameraUI.getSettingContext();

        mModeUIRoot = mCameraUI.getCameraUiRoot().findViewById(R.id.mode_ui_root);
        mBottomModeUINode = new CameraBottomModeScrollBarUINode(cameraUI.getCameraUiRoot(), cameraUI, uiEventProxy);
        // Vertical flings on the bottom bar are handed to the camera UI's onFling instead of being
        // handled by the bar itself.
        mBottomModeUINode.setOnScrollVerticalListener((e1, e2, velocityX, velocityY) -> mCameraUI.onFling(e1, e2, velocityX, velocityY));
    }

    /**
     * Hides the bottom bar while a panorama shot is in progress (true) and brings it back when the
     * shot ends (false).
     */
    public void onPanoramaShutterButtonPressed(boolean isTakingPanoramaPicture){
        if (isTakingPanoramaPicture) {
            mBottomModeUINode.hide();
        } else {
            mBottomModeUINode.show();
        }
    }

    /**
     * Returns the cached node when the mode is unchanged. Otherwise it records the new mode and
     * builds a fresh node, which the caller stores as mCureUINode. A mode number with no case, for
     * example 8, yields null while mCurMode still takes the new value.
     */
    private AbstractModeUINode init(int curMode){
        if (mCurMode == curMode) {
            return mCureUINode;
        }
        LogUtil.i(TAG, "init submode=" + curMode);
        mCurMode = curMode;

        AbstractModeUINode UINode = null;
        ViewGroup cameraUiRoot =  mCameraUI.getCameraUiRoot();
        ViewGroup modeUIRoot = mModeUIRoot;

        // Cases 3 and 6 attach their node to the whole camera UI root instead of mode_ui_root.
        // Cases 5 and 16 share VideoUINode.
        switch (curMode) {
            case 0:
                UINode = new PhotoUINode(modeUIRoot, mCameraUI, mUiEventProxy);
                break;
            case 1:
                UINode = new BeautyUINode(modeUIRoot, mCameraUI, mUiEventProxy);
                break;
            case 2:
                UINode = new CameraProUINode(modeUIRoot, mCameraUI, mUiEventProxy);
                break;
            case 3:
                UINode = new CameraPanoramaUINode(cameraUiRoot, mCameraUI, mUiEventProxy);
                break;
            case 4:
                UINode = new CameraNightShotUINode(modeUIRoot, mCameraUI, mUiEventProxy);
                break;
            case 5:
            case 16:
                UINode = new VideoUINode(modeUIRoot, mCameraUI, mUiEventProxy);
                break;
            case 6:
                UINode = new CameraPanoramaNightUINode(cameraUiRoot, mCameraUI, mUiEventProxy);
                break;
            case 7:
                UINode = new CameraTimelapseSeekbarUINode(modeUIRoot, mCameraUI, mUiEventProxy);
                break;
            case 12:
                UINode = new CameraSuperMacroUINode(modeUIRoot, mCameraUI, mUiEventProxy);
                break;
            case 11:
                UINode = new CameraSlowMotionUINode(modeUIRoot, mCameraUI, mUiEventProxy);
                break;
        }

        if (UINode != null) {
            // A new node has missed earlier orientation broadcasts, so it gets the last stored
            // degree here.
            UINode.setOrientation(mOrientation);
        }
        return UINode;
    }

    public void onRefreshData() {
        if (mCureUINode != null) {
            mCureUINode.onRefreshData();
        }
    }

    /**
     * Unlike onOrientationChanged, this updates only the mode node and not the bottom bar.
     */
    public void setOrientation(int degree) {
        mOrientation = degree;
        if (mCureUINode != null) {
            mCureUINode.onOrientationChanged(degree);
        }
    }

    public void onOrientationChanged(int orientation){
        mOrientation = orientation;
        if (mCureUINode != null) {
            mCureUINode.onOrientationChanged(orientation);
        }
        if (mBottomModeUINode != null) {
            mBottomModeUINode.onOrientationChanged(orientation);
        }

    }

    /**
     * Example: the preview arrives before onModeOpen(0), so the flag is set and PhotoUINode
     * receives the call right after it is opened.
     */
    public void onFirstPreviewArrived() {
        LogUtil.d(TAG, "onFirstPreviewArrived = " + mCureUINode);
        if (mCureUINode != null) {
            mCureUINode.onFirstPreviewArrived();
            mNeedNotifyFirstPreviewArrived = false;
        } else {
            // No mode UI yet; deliver the notification once a mode opens
            mNeedNotifyFirstPreviewArrived = true;
        }
    }

    /**
     * Order matters: the node is opened and shown before any deferred first-preview call.
     * mode_ui_root is made visible even when init returned null, and the bottom bar is told of the
     * mode in every case.
     */
    public void onModeOpen(int curMode) {
        LogUtil.i(TAG, "onModeOpen submode=" + curMode);
        this.mCureUINode = init(curMode);
        if (null != this.mCureUINode) {
            mCureUINode.getLifecycle().addObserver(this);
            mCureUINode.openMode();
            mCureUINode.showModeUi();

            if (mNeedNotifyFirstPreviewArrived) {
                mNeedNotifyFirstPreviewArrived = false;
                mCureUINode.onFirstPreviewArrived();
            }
        }

        mModeUIRoot.setVisibility(View.VISIBLE);
        if (mBottomModeUINode != null){
            mBottomModeUINode.onModeOpen(curMode);
        }

    }

    /**
     * isShowPanelMode must accept the mode first, and it rejects 0 and 5. So of the listed
     * numbers, only 1, 2, 7, 9, 10 and 11 make mode_ui_root visible.
     */
    private void showTips(int submode) {
        if (isShowPanelMode(submode)) {
            LogUtil.v(TAG, "showButtomBar");
            if (submode == 1 || submode == 2 || submode == 7
                    || submode == 9 || submode == 10 || submode == 5
                    || submode == 11) {
                mModeUIRoot.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handle events when video capture start.
     */
    public void onVideoStarted() {
        if (mBottomModeUINode != null) {
            mBottomModeUINode.hide();
        }

        // The bottom bar is hidden first, then the node is told that capture started;
        // onVideoStopped reverses both.
        if (mCureUINode != null) {
            this.mCureUINode.onVideoCaptureStart();
        }
    }

    /**
     * Handle events when video capture stop.
     */
    public void onVideoStopped() {
        if (mBottomModeUINode != null) {
            mBottomModeUINode.show();
        }
        if (mCureUINode != null) {
            this.mCureUINode.onVideoCaptureStop();
        }
    }

    /**
     * The node is hidden before it is closed, then the observer is detached. Resetting mCurMode to
     * -1 makes a later onModeOpen with the same number build a new node instead of returning the
     * now-null mCureUINode.
     */
    public void onModeClose(int curMode) {
        LogUtil.i(TAG, "onModeClose submode=" + curMode);
        if (null != mCureUINode) {
            mCureUINode.hideModeUi();
            mCureUINode.closeModeUi();
            mCureUINode.getLifecycle().removeObserver(this);
            mCureUINode = null;
        }

        mCurMode = -1;
    }

    public void onImageCaptureStart() {
        LogUtil.i(TAG, "onModeWorkStarted submode=" + mCurMode);
        if (null != mCureUINode) {
            mCureUINode.onImageCaptureStart();
        }
    }

    public void onImageCaptureEnd() {
        LogUtil.i(TAG, "onModeWorkFinished submode=" + mCurMode);
        if (null != mCureUINode) {
            mCureUINode.onImageCaptureEnd();
        }
    }

    /**
     * The bottom bar is hidden for the length of a burst; the mode node is not notified.
     */
    public void onContinuousShotStart() {
        if (mBottomModeUINode != null) {
            mBottomModeUINode.hide();
        }
    }

    public void onContinuousShotStop() {
        if (mBottomModeUINode != null) {
            mBottomModeUINode.show();
        }
    }

    /**
     * Forward mode messages to the current mode UI node; message 21 also
     * ends image processing outside the panorama modes.
     */
    public void handleModeMessage(int message, int arg0, Object arg1) {
        if (null != mCureUINode) {
            mCureUINode.handleModeMessage(message, arg0, arg1);
        }
        // This runs after forwarding. With no current node, both instanceof tests are false, so
        // message 21 still reaches onImageProcessingStopped.
        if (message == 21
            && mCameraUI != null
                && !(mCureUINode instanceof CameraPanoramaUINode)
                && !(mCureUINode instanceof CameraPanoramaNightUINode)) {
            mCameraUI.onImageProcessingStopped();
        }
    }

    public void onPause() {
        LogUtil.i(TAG, "onPause: ");
        mPaused = true;
        if (null != mCureUINode) {
            mCureUINode.onPause();
        }
        if (mBottomModeUINode != null){
            mBottomModeUINode.onPause();
        }
    }

    public void onResume() {
        mPaused = false;
        if (null != mCureUINode) {
            mCureUINode.onResume();
        }
        if (mBottomModeUINode != null){
            mBottomModeUINode.onResume();
        }
    }

    /**
     * True for every mode number except 0 and 5.
     */
    private boolean isShowPanelMode(int submode) {
        if (submode != 0
                && submode != 5) {
            return true;
        }
        return false;
    }

    /**
     * The fling is consumed only while the bottom bar is showing; otherwise false lets the caller
     * handle it.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mBottomModeUINode.isShowing()){
            return mBottomModeUINode.onFling(e1,e2, velocityX, velocityY);
        }
        return false;
    }

    /**
     * Hide the seek bar
     */
    public void hideSliderBar() {
        // Each cast relies on the node class init builds for that mode number, such as
        // CameraTimelapseSeekbarUINode for 7 and CameraProUINode for 2.
        int curMode = mCurMode;
        if (mCureUINode != null) {
            if (curMode == 7) {
                ((CameraTimelapseSeekbarUINode) mCureUINode).hideIntervalSlider();
            } else if (curMode == 9 || curMode == 10) {
                ((BokehUINode) mCureUINode).hideBokehSlider();
            } else if (curMode == 5) {
                ((VideoUINode) mCureUINode).hideBeautySlider();
            } else if (curMode == 2) {
                ((CameraProUINode) mCureUINode).handleSliderHide(-1);
            }
        }
    }

    public void hide(){
        if (mBottomModeUINode != null){
            mBottomModeUINode.hide();
        }
        if (mCureUINode != null){
            mCureUINode.hide();
        }
    }

    public void show(){
        if (mBottomModeUINode != null){
            mBottomModeUINode.show();
        }
        if (mCureUINode != null){
            mCureUINode.show();
        }
    }

    /**
     * Bottom bar content, mode_ui_root and a showing mode node are all hidden. onModeMoreUIShow
     * does the same but leaves the bottom bar alone.
     */
    public void hideContentView(){
        if (mBottomModeUINode != null){
            mBottomModeUINode.hideContentView();
        }
        if (mModeUIRoot != null){
            mModeUIRoot.setVisibility(View.GONE);
        }
        if (mCureUINode != null && mCureUINode.isShowing()){
            mCureUINode.hideContentView();
        }
    }

    public void onModeMoreUIShow(){
        if (mModeUIRoot != null){
            mModeUIRoot.setVisibility(View.GONE);
        }
        if (mCureUINode != null && mCureUINode.isShowing()) {
            mCureUINode.hideContentView();
        }
    }

    /**
     * Handle event when setting ui hide.
     */
    public void onSettingUIHide() {
        // Mode 7 closes its interval slider before the content views come back.
        if (mCurMode == 7) {
            if (mCureUINode != null) {
                ((CameraTimelapseSeekbarUINode) mCureUINode).hideIntervalSlider();
            }
        }
        showContentView();
    }

    /**
     * mode_ui_root is always made visible. The bar and the node show their content only if they
     * are already showing, so a hidden bar stays hidden.
     */
    public void showContentView(){
        if (mBottomModeUINode != null && mBottomModeUINode.isShowing()){
            mBottomModeUINode.showContentView();
        }
        if (mModeUIRoot != null){
            mModeUIRoot.setVisibility(View.VISIBLE);
        }
        if (mCureUINode != null && mCureUINode.isShowing()){
            mCureUINode.showContentView();
        }
    }

    public void onCameraIdChanged(int mode){
        if (mCureUINode != null) {
            mCureUINode.onCameraIdChanged(mode);
        }
    }

    public void setBottomModeUINodeVisibility(boolean isVisibility) {
        if (mBottomModeUINode != null){
            if (isVisibility){
                mBottomModeUINode.show();
            } else {
                mBottomModeUINode.hide();
            }
        }
    }

    public int getBottomModeScrollViewVisibility() {
        // Reports GONE when there is no bottom bar.
        return mBottomModeUINode != null ? mBottomModeUINode.getBottomModeScrollViewVisibility(): View.GONE;
    }

    /**
     * Returns null unless the bottom bar is showing; the lookup uses the mode's string key.
     */
    public View findModeUI(final String uiNode){
        View retView = null;
        if (mBottomModeUINode != null && mBottomModeUINode.isShowing()){
            retView = mBottomModeUINode.findModeUI(uiNode);
        }
        return retView;
    }

    public View findModeUI(final int mode){
        View retView = null;
        // The mode number is turned into its string key with ModeIndex.getModeValue and passed to
        // the string overload, so the same showing rule applies.
        View node = findModeUI(ModeIndex.getModeValue(mode));
        if (node != null){
            retView = node;
        }
        return retView;
    }

    public void onSliderBarVisibilityChange(boolean isSeekBarVisible) {
        if (mCureUINode != null){
            mCureUINode.onSliderBarVisibilityChange(isSeekBarVisible);
        }
    }

    public void doRestoreDefault(){
        if (mCureUINode != null){
            mCureUINode.doRestoreDefault();
        }
    }
}
