/*
 * Runs the camera screen's tip overlay: short-term toasts, long-term banners, mode indicators,
 * mode capture hints, the wide-angle tip and the zoom and lens-switch controls, all drawn by one
 * inflated ReuseTipFrameLayoutWrapper. Short-term toasts are tracked in mPendingMessages; show,
 * hide and disappear calls add, remove and re-show entries from the tail of that list. When the
 * bottom-mode indicator entry is at the tail, it is kept there. handleToast turns numeric event
 * codes plus their arguments into a string, duration and icon, then sends them to the short-term
 * queue or to the mode capture hint area. Mode lifecycle calls set mCurmode and mHasClosedNode,
 * which the capture, camera-change and animation callbacks read to decide what to show.
 */
package com.taltato.camera.ui.uinode;

import android.graphics.Rect;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.taltato.camera.R;
import com.taltato.camera.filter.Effects;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractUINode;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.common.QrCodeData;
import com.taltato.common.preference.CameraModePreference;
import com.taltato.common.preference.DefaultPreferenceUtils;
import com.taltato.common.setting.CameraModeTag;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import nothing.tech.aspectj.SingleClick;

/**
 * Implements the wrapper's click and disappear listener interfaces, so taps on the overlay and
 * toast timeouts come back to this node and keep the pending queue in step with what is drawn.
 */
public class CameraReuseTipUINode extends AbstractUINode implements ReuseTipFrameLayoutWrapper.OnTipClickListener,
        ReuseTipFrameLayoutWrapper.OnWideTipMessageDisappearListener,
        ReuseTipFrameLayoutWrapper.OnShortTermMessageDisappearListener {

    private static String TAG = "CameraReuseTipUINode";
    /**
     * Inflated once in initUINode and used as the node's content view; every show or hide call
     * goes through it.
     */
    private ReuseTipFrameLayoutWrapper mReuseFrameLayoutWrapper;

    /**
     * Short-term tips in the order they were added. After a removal or a timeout, the tail entry
     * is the one re-shown. Entries with a non-positive duration never time out and stay until
     * removed by id or text.
     */
    private List<PendingMessage> mPendingMessages = new ArrayList<PendingMessage>();
    /**
     * Only read by needShowFaceTip; when true, that check returns false.
     */
    private boolean mFirstTipShown;
    /**
     * Mode set by onModeOpen; the zoom, lens-switch, panorama and wide-tip decisions below read
     * it.
     */
    private int mCurmode;
    /**
     * Set by imageProcessingShow; while true, showAsdTip returns early so scene tips do not cover
     * the processing toast.
     */
    private boolean isImageProcessing = false;

    /**
     * Negative ids tag queue entries and indicators. The handleToast codes in the switch below are
     * all positive, so these ids do not collide with them; this one marks the bottom-mode
     * indicator entry, which showShortTermMessageTip keeps at the tail.
     */
    public static final int MODE_INDICATOR_TAG_FOR_BOTTOM_MODE = -2;
    /**
     * Passed as the indicator index by updateFilterIndicator; onModeIndicatorClick resets the
     * filter when it sees this value.
     */
    public static final int MODE_INDICATOR_TAG_FOR_FILTER = -1;
    public static final int TOAST_ZOOM = -4;
    public static final int TOAST_HDR_ON = -3;
    public static final int TOAST_FUN_MODE_FACE_DETECTION_TIP = -5;

    /**
     * Queue id for the image-processing toast, shown and hidden by imageProcessingShow.
     */
    private static final int TOAST_PROCESS_START = 1;
    public static final String AUTO = "auto";
    public static final String OFF = "off";
    /**
     * ASD values compared by showAsdTip; only ASD_HDR_ON shows the HDR tip, while the off, disable
     * and auto values clear it.
     */
    public static final String ASD_DISABLE = "asd-disable";
    public static final String ASD_HDR_ON = "asd-hdr-on";
    public static final String ASD_HDR_OFF = "asd-hdr-off";
    public static final String ASD_AUTO = "asd-auto";
    /**
     * Durations are milliseconds passed to the wrapper and stored in PendingMessage; a duration of
     * -1 is used for tips that must stay until hidden by id.
     */
    public static final int SHORT_DELAY = 1500;
    public static final int LONG_DELAY = 3000;
    public static final int SHORTEST_DELAY = 1000;
    public static final int MODE_TIP_DELAY = 1 * 1000;
    public static final int CLEAN_LENS_TIMES = 3;
    //clean lens interval, seven days
    public static final long CLEAN_LENS_INTERVAL = 24 * 60 * 60 * 1000 * 7;
    private boolean mOpenOnResume = true;
    /**
     * Read by showLongTermMessageTip; set by onModeOpen and showOrHideLongTermMessageTip.
     */
    private boolean mIsStorageAvailable = true;
    /**
     * Default 4.0 until onMaxZoomRatioInited; onZoomLensSingleClick uses it to place the 1x/2x
     * toggle threshold.
     */
    private float mMaxZoomRatio = 4.0F;
    /**
     * Set by a successful lens-switch click in a zoom-capable mode, then used and reset by the
     * next onCameraIdChanged, so the request lasts for one camera change only.
     */
    private boolean mNeedShowSlider;
    private boolean mPanoResetOrientation = false;
    /**
     * Set when a lens switch lands on a wide-angle camera; cleared by onFirstPreviewArrived.
     */
    private boolean mSwitchToWideAngleCam = false;
    /**
     * One-shot flag: after a lens-switch click, the next onGLAnimStart leaves the zoom UI visible
     * and clears the flag.
     */
    private boolean mZoomUiForcedVisible;
    /**
     * Cleared on each mode open; while true, showLongTermMessageTip shows nothing.
     */
    private boolean isModeUIHiding = false;

    /**
     * Inflation runs inside the constructor, so the parent must already contain the reuse tip view
     * stub.
     */
    public CameraReuseTipUINode(ViewGroup parent, CameraUIContext cameraUI, UiEventProxy uiEventProxy) {
        super(parent, cameraUI, uiEventProxy);
        initUINode(parent);
    }

    @Override
    public void initUINode(ViewGroup parent) {
        // A ViewStub can be inflated only once, and after inflation it is no longer in the parent,
        // so this method must run only once per parent.
        ViewStub viewStub = (ViewStub) parent.findViewById(R.id.reuse_tip_view_stub);
        mReuseFrameLayoutWrapper = (ReuseTipFrameLayoutWrapper) viewStub.inflate();
        mReuseFrameLayoutWrapper.setOnTipClickListener(this);
        mReuseFrameLayoutWrapper.setOnShortTermMessageDisappearListener(this);
        mReuseFrameLayoutWrapper.setOnWideTipsMessageDisappearListener(this);
        // Publishes the overlay's bounds as the preview UI area. Unchanged bounds are skipped, so
        // the view model only gets a new Rect when the layout really moves or resizes.
        mReuseFrameLayoutWrapper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
                    return;
                }

                mViewModel.getPreviewUIArea().setValue(new Rect(left, top, right, bottom));
            }
        });
        mContentView = mReuseFrameLayoutWrapper;

        // Observer is tied to the activity's lifecycle. On open, the current filter id indexes
        // Effects.EffectNameIds to find the name resource, so the id must be within that array or
        // the lookup throws.
        mViewModel.getFilterMenuOn().observe(mCameraUI.getActivity(), filterMenuOn -> {
            boolean visible = false;
            if (!filterMenuOn) {
                mReuseFrameLayoutWrapper.handleFilterToastStatus(visible, null);
            } else {
                int filterId = mSettingContext.getFilterId();
                int resId = Effects.EffectNameIds[filterId];
                String name = mContext.getString(resId);
                visible = name != null;
                mReuseFrameLayoutWrapper.handleFilterToastStatus(visible, name);
            }
        });
        // Shown only after the wrapper, listeners and observer are all wired.
        show();
    }

    /**
     * Tears down tips once per open: mHasClosedNode blocks a second teardown until onModeOpen
     * clears it. The hint, slider and delayed slider-hide message are cleared on every call.
     */
    public void onModeClose(int submode) {
        LogUtil.i(TAG, TAG + ", onModeClose, submode = " + submode + ", !mHasClosedNode = " + !mHasClosedNode + ", mCameraUI = " + mCameraUI);
        if (mCameraUI != null && !mHasClosedNode) {
            mReuseFrameLayoutWrapper.showModeIndicator(false);
            mReuseFrameLayoutWrapper.hideLongTermMessageTip(null);
            // When the current sub mode is 6, the short-term tip stays on screen through the mode
            // close.
            if (mCameraUI.getSettingContext().getCurrentSubMode() != 6) {
                mReuseFrameLayoutWrapper.hideShortTermMessageTip();
            }
            mReuseFrameLayoutWrapper.showQrCodeTips(false);
            // Emptying the queue stops later disappear callbacks from replaying tips from the
            // closed mode.
            mPendingMessages.clear();
            mHasClosedNode = true;
        }

        hideModeCaptureTipsHint();
        setZoomLensSliderVisibility(false);
        mReuseFrameLayoutWrapper.removeHideSliderDelayedMessage();
    }

    @Override
    public void onImageCaptureStart() {
        // Only in panorama mode: the mode indicator (for non-bottom modes) and the zoom controls
        // are hidden for the whole capture.
        if (CameraModeTag.isPanoramaMode(mCurmode)) {
            CameraModePreference modePreference = mCameraUI.getViewModel().getModePref().getValue();
            if (!mCameraUI.isBottomMode(mCurmode)) {
                mReuseFrameLayoutWrapper.showModeIndicator(false);
            }
            setZoomLensParentVisibility(false);
        }
    }

    @Override
    public void onImageCaptureEnd() {
        // A capture that ends after onModeClose must not bring back the indicator or the zoom UI
        // of a closed mode.
        if (mHasClosedNode) {
            return;
        }

        if (CameraModeTag.isPanoramaMode(mCurmode)) {
            CameraModePreference modePreference = mCameraUI.getViewModel().getModePref().getValue();
            if (!mCameraUI.isBottomMode(mCurmode)) {
                mReuseFrameLayoutWrapper.showModeIndicator(true);
            }

            // The lens-button check passes a literal mode 3 with the current camera id, not
            // mCurmode.
            if (needShowLensSwitchButton(3,
                    mCameraUI.getSettingContext().getCameraId())) {
                setZoomLensParentVisibility(true);
            }
        }
        // Re-shows the storage-unavailable banner if storage was reported missing.
        showLongTermMessageTip();
    }

    @Override
    public void onCameraIdChanged(int cameraId) {
        LogUtil.i(TAG, "onCameraIdChanged: " + cameraId);
        String currentShowingText = mReuseFrameLayoutWrapper.getCurrentShortShowingText();
        // The short tip is kept in three cases: mode 2 on the wide-angle camera id, mode 5 while
        // the night-mode toast is showing, or sub mode 6. In every other case it is dropped from
        // the queue by its text and hidden.
        if (!(mCurmode == 2 && mCameraUI.getCameraId() == Utils.getWideAngleCameraId())
                && !(mCurmode == 5 && mContext.getString(R.string.toast_night_mode).equals(currentShowingText))
                && mCameraUI.getSettingContext().getCurrentSubMode() != 6) {
            if (currentShowingText != null) {
                removeMessage(currentShowingText);
            }
            mReuseFrameLayoutWrapper.hideShortTermMessageTip();
        }
        mReuseFrameLayoutWrapper.hideWideTip(true);
        // A new camera starts at 1.0x, so the slider is reset and the bottom-mode indicator entry
        // is dropped from the queue.
        mReuseFrameLayoutWrapper.setZoomSliderValue(1.0F);
        mReuseFrameLayoutWrapper.setZoomUiStyle(cameraId, mCurmode, true);
        removeMessage(MODE_INDICATOR_TAG_FOR_BOTTOM_MODE);

        // mNeedShowSlider is reset afterwards whatever the outcome, so a slider request from a
        // lens-switch click applies to this camera change only.
        if (needShowLensSwitchButton(mCurmode, cameraId)) {
            if (mNeedShowSlider) {
                setZoomLensSliderVisibility(true);
            }
            mReuseFrameLayoutWrapper.removeHideSliderDelayedMessage();
            if (ProductConfig.isSupportLensSwitch && Utils.isWideAngleCam(getCameraId())) {
                mSwitchToWideAngleCam = true;
            }
        } else {
            setZoomLensParentVisibility(false);
        }
        mNeedShowSlider = false;
    }

//hide zoom slider
    public void hideZoomSlider() {
        mReuseFrameLayoutWrapper.hideZoomSlider();
    }

    public void onMaxZoomRatioInited(float maxZoomRatio) {
        mMaxZoomRatio = maxZoomRatio;
        mReuseFrameLayoutWrapper.onMaxZoomRatioInited(maxZoomRatio);
    }

    /**
     * If the id is not at the tail, it is not the tip on screen, so it is just removed quietly.
     * Otherwise it is removed and the new tail is shown, unless the queue is empty (hide) or the
     * tail is the bottom-mode indicator (nothing re-shown). Example: queue [ZOOM, HDR_ON]; hiding
     * HDR_ON re-shows ZOOM with its stored duration.
     */
    public void hideShortTermMessageTip(int tipType) {
        if (!mPendingMessages.isEmpty() && mPendingMessages.get(mPendingMessages.size() - 1).mId != tipType) {
            removeMessage(tipType);
            return;
        }
        removeMessage(tipType);
        if (mPendingMessages.isEmpty()) {
            mReuseFrameLayoutWrapper.hideShortTermMessageTip();
        } else if (mPendingMessages.get(mPendingMessages.size() - 1).mId != MODE_INDICATOR_TAG_FOR_BOTTOM_MODE) {
            PendingMessage latestPendingMessage = mPendingMessages.get(mPendingMessages.size() - 1);
            mReuseFrameLayoutWrapper.showShortTermMessageTip(latestPendingMessage.mMsgText, latestPendingMessage.mMsgIcon, latestPendingMessage.mDuration);
        }
    }

    /**
     * Priority -1 means "only if nothing else is up": the request is dropped while any short tip
     * is visible. Any other priority is shown normally.
     */
    public void showShortTermMessageTip(int id, int strId, int iconId, int duration, int priority) {
        if (priority == -1) {
            if (mReuseFrameLayoutWrapper.shortMsgTipShowing()) {
                if (LogUtil.sEnableLog) {
                    LogUtil.d(TAG, "[showShortTermMessageTip], priority is -1 and short msg tips showing, ignore it..."
                            + "id " + id);
                }
                return;
            }

            showShortTermMessageTip(id, strId, iconId, duration);
        } else {
            showShortTermMessageTip(id, strId, iconId, duration);
        }
    }


    public void showShortTermMessageTip(int id, int strId, int iconId, int duration) {
        String message = mContext.getString(strId);

        showShortTermMessageTip(id, message, iconId, duration);
    }

    /**
     * Same id with the same text already queued only extends the display time; nothing is added.
     * Otherwise any older entry with this id is dropped before the new one is queued and shown.
     */
    public void showShortTermMessageTip(int id, String str, int iconId, int duration) {
        if (containSameMessage(id, str)) {
            mReuseFrameLayoutWrapper.updateShortTermAutoDisappearTime(duration);
            return;
        }

        removeMessage(id);
        if (!mPendingMessages.isEmpty()) {
            PendingMessage latestPendingMessage = mPendingMessages.get(mPendingMessages.size() - 1);
            // With the bottom-mode indicator at the tail, the new entry is added and the indicator
            // entry is appended again, so it stays last. Nothing is drawn here, and the indicator
            // keeps the screen.
            if (latestPendingMessage.mId == MODE_INDICATOR_TAG_FOR_BOTTOM_MODE) {
                mPendingMessages.add(new PendingMessage(id, System.currentTimeMillis(), duration, str, iconId));
                mPendingMessages.add(latestPendingMessage);
                return;
            } else if (latestPendingMessage.mDuration > 0) {
                mPendingMessages.remove(latestPendingMessage);
            }

            // The HDR tip is queued with duration -1 but is still replaced rather than kept
            // underneath.
            if (latestPendingMessage.mId == TOAST_HDR_ON) {
                mPendingMessages.remove(latestPendingMessage);
            }
        }

        mPendingMessages.add(new PendingMessage(id, System.currentTimeMillis(), duration, str, iconId));
        mReuseFrameLayoutWrapper.showShortTermMessageTip(str, iconId, duration);
    }

    /**
     * Clearing mHasClosedNode here lets the next onModeClose run its teardown. The zoom style is
     * applied before the zoom parent is made visible.
     */
    public void onModeOpen(int mode, boolean storageIsAvailable) {
        LogUtil.i(TAG, "onModeOpen: " + mode);
        mCurmode = mode;
        mHasClosedNode = false;
        isModeUIHiding = false;
        int cameraId = mCameraUI.getSettingContext().getCameraId();
        if (needShowLensSwitchButton(mode, cameraId)) {
            mReuseFrameLayoutWrapper.setZoomUiStyle(cameraId, mode, false);
            setZoomLensParentVisibility(true);
        } else {
            setZoomLensParentVisibility(false);
        }

        this.mIsStorageAvailable = storageIsAvailable;
        showLongTermMessageTip();
        mOpenOnResume = false;
    }


    /**
     * Zoom controls are hidden during the GL transition unless a lens-switch click just asked to
     * keep them. That request is used up here.
     */
    public void onGLAnimStart() {
        if (!mZoomUiForcedVisible) {
            setZoomLensParentVisibility(false);
        } else {
            mZoomUiForcedVisible = false;
        }
    }

    public void onGLAnimEnd() {
        // Restores the zoom controls after the animation only if the mode is still open and
        // supports them.
        if (!mHasClosedNode && needShowLensSwitchButton(mCurmode, getCameraId())) {
            setZoomLensParentVisibility(true);
        }
    }

    /**
     * True only for a front camera in sub mode 0, 1 or 9, and only while mFirstTipShown is false.
     */
    private boolean needShowFaceTip(int submode, int cameraId) {
        if (mFirstTipShown) {
            return false;
        }

        boolean isSubmodeSupport = (submode == 0 ||
                submode == 9 ||
                submode == 1);
        return Utils.isFrontCamera(cameraId) && isSubmodeSupport;
    }



    public void showFilterIndicator(String effectName, boolean show) {
        LogUtil.i(TAG, TAG + ", showFilterIndicator, show = " + show + ", name=" + effectName);
        mReuseFrameLayoutWrapper.handleFilterToastStatus(show, effectName);
    }

    private boolean isSwitchDirectionSupport() {
        return ProductConfig.isSupportPanoramaSwitchDirection;
    }

    /**
     * Only one banner is chosen here: storage unavailable. id starts at -1, and app resource ids
     * are positive, so id > 0 means a message was picked.
     */
    private void showLongTermMessageTip() {
        if (isModeUIHiding) return;

        int id = -1;
        if (!mIsStorageAvailable) {
            id = R.string.toast_storage_unavailable;
        }
        if (id > 0) {
            mReuseFrameLayoutWrapper.showLongTermMessageTip(mContext.getString(id));
        }
    }

    /**
     * Called when mIsStorageAvailable changed.
     *
     * @param isStorageAvailable whether storage available
     */
    public void showOrHideLongTermMessageTip(boolean isStorageAvailable) {
        mIsStorageAvailable = isStorageAvailable;
        // Panorama mode is skipped; there the storage warning arrives as a short toast through
        // handleToast code 10204. Hiding matches on the banner text, so show and hide must use the
        // same string.
        if (!CameraModeTag.isPanoramaMode(mCurmode)) {
            String msg = mContext.getString(R.string.toast_storage_unavailable);
            if (mIsStorageAvailable) {
                mReuseFrameLayoutWrapper.hideLongTermMessageTip(msg);
            } else {
                mReuseFrameLayoutWrapper.showLongTermMessageTip(msg);
            }
        }
    }

    public void showOrHideMsgForOfflineProcess(int styleId) {
        // styleId 0 shows the offline-processing banner; any other value hides it.
        if (styleId == 0) {
            mReuseFrameLayoutWrapper.showLongTermMessageTip(mContext.getString(R.string.bokeh_offfline_processing));
        } else {
            mReuseFrameLayoutWrapper.hideLongTermMessageTip(mContext.getString(R.string.bokeh_offfline_processing));
        }
    }

    public void showOrHideMsgForHdrState(boolean needShow) {
        LogUtil.i(TAG, "showOrHideMsgForHdrState: " + needShow);
        if (needShow) {
            // The literal "HDR" is both the banner text and the key that hideLongTermMessageTip
            // matches.
            mReuseFrameLayoutWrapper.showLongTermMessageTip("HDR");
        } else {
            mReuseFrameLayoutWrapper.hideLongTermMessageTip("HDR");
        }
    }

    public void showOrHideMsgForFocusLockedState(boolean show) {
        if (show) {
            mReuseFrameLayoutWrapper.showLongTermMessageTip(mContext.getResources().
                    getString(R.string.focus_locked_hint));
        } else {
            mReuseFrameLayoutWrapper.hideLongTermMessageTip(mContext.getResources().
                    getString(R.string.focus_locked_hint));
        }
    }

    public void showOrHideMsgForVideoPaused(boolean show) {
        if (show) {
            mReuseFrameLayoutWrapper.showLongTermMessageTip(mContext.getResources().
                    getString(R.string.video_pause_hint));
        } else {
            mReuseFrameLayoutWrapper.hideLongTermMessageTip(mContext.getResources().
                    getString(R.string.video_pause_hint));
        }
    }

    public void handleAsdChange(String key, String value, int scene) {
        // The SPRD path passes only the scene; the key and value are used only by the default
        // path.
        if (!ProductConfig.isSPRD) {
            showAsdTip(key, value, scene);
        } else {
            showSprdAsdTip(scene);
        }
    }


    @Override
    public void hide() {
        super.hide();
        // Only the queue entry whose text is on screen is dropped, so it is not replayed; other
        // queued tips stay.
        String currentShowingText = mReuseFrameLayoutWrapper.getCurrentShortShowingText();
        if (currentShowingText != null) {
            removeMessage(currentShowingText);
        }

        mReuseFrameLayoutWrapper.hideShortTipsImmediately();
    }

    public void showAsdTips(String message) {
        // Queued under id 203 for LONG_DELAY (3000 ms); repeating the same text only extends the
        // time.
        showShortTermMessageTip(203, message, -1, LONG_DELAY);
    }

    public void showModeCaptureTipsHint(String text) {
        // Suppressed while the center menu is shown in sub mode 12, the same sub mode
        // handleCameraCenterMenuUIVisibilityChange forwards for. The resource-id overload below
        // skips this check.
        if (mCameraUI.isCameraCenterMenuShow() && 12 == mSettingContext.getCurrentSubMode()) {
            return;
        }
        mReuseFrameLayoutWrapper.showModeCaptureTips(text);
    }

    public void showModeCaptureTipsHint(int stringId) {
        mReuseFrameLayoutWrapper.showModeCaptureTips(stringId);
    }

    /**
     * Hide the Mode Capture Hint
     */
    public void hideModeCaptureTipsHint() {
        mReuseFrameLayoutWrapper.hideModeCaptureTips();
    }


    private void showSprdAsdTip(int scene) {
        mReuseFrameLayoutWrapper.showSprdAsdTip(scene);
    }

    private void showAsdTip(String key, String value, int scene) {
        if (isImageProcessing) {
            return;
        }

        if (LogUtil.sEnableLog) {
            LogUtil.d(TAG, "showAsdTip: key=" + key + ", value=" + value + ", scene=" + scene);
        }

        // HDR scene with HDR on auto shows the HDR tip with no time limit (-1) at priority -1, so
        // it is skipped if another short tip is visible. It also hides the submode switch prompt.
        if (ASD_HDR_ON.equals(value)) {
            if (mCameraUI.isHdrAuto()) {
                showShortTermMessageTip(TOAST_HDR_ON, R.string.asd_result_hdr, -1, -1, -1);
                mReuseFrameLayoutWrapper.hideSubmodeSwitchConfirmTip();
            } else {
                hideShortTermMessageTip(TOAST_HDR_ON);
            }
        } else if (scene <= 0 || ASD_HDR_OFF.equals(value) || ASD_DISABLE.equals(value) || ASD_AUTO.equals(value)) {
            hideShortTermMessageTip(TOAST_HDR_ON);
            mReuseFrameLayoutWrapper.hideSubmodeSwitchConfirmTip();
        } else {
            // Any other scene clears the HDR tip and shows the scene UI. The product flag picks
            // the face-plus handler or the switch confirm prompt.
            hideShortTermMessageTip(TOAST_HDR_ON);
            if (ProductConfig.isSupportFacePlusAsd) {
                mReuseFrameLayoutWrapper.handleFacePlusAiScene(key, scene, value);
            } else {
                mReuseFrameLayoutWrapper.showSubModeSwitchConfirmTip(value, scene);
            }
        }

    }

    public void showCSNum(String tip) {
        if (tip != null) {
            // The burst count goes straight to the wrapper with no time limit and skips the queue.
            // A null tip ends it through the disappear handler, which re-shows the queue tail or
            // hides the tip.
            mReuseFrameLayoutWrapper.showShortTermMessageTip(tip, R.drawable.continuous_shooting, -1);
        } else {
            OnShortTermMessageDisappear();
        }
    }

    @Override
    public boolean onModeSwitchConfirmClick(String asdSubModeKey) {
        LogUtil.d(TAG, "onModeSwitchConfirmClick = " + asdSubModeKey);
        // Returns false when there is no UI or setting context, or when the event proxy is busy,
        // so the caller knows no switch happened.
        if (mCameraUI == null || mCameraUI.getSettingContext() == null || !mUiEventProxy.isIdle()) {
            return false;
        }

        mCameraUI.getSettingContext().setPreferenceValueToKey("pref_camera_module_key", asdSubModeKey);

        return true;
    }


    @Override
    public void onModeIndicatorClick(int index) {

        // Any non-negative index goes back to mode 0. The filter tag resets the filter to 0. Other
        // negative tags, such as the bottom-mode tag, are ignored.
        if (index >= 0) {
            mCameraUI.changeModeTo(0);
        } else if (index == MODE_INDICATOR_TAG_FOR_FILTER) {
            mCameraUI.setFilterId(0);
        }
    }

    @Override
    public boolean onFocalSwitchClick(View view) {

        boolean handled = false;
        // Debounced on the content view. The camera switch itself is asked of the event proxy with
        // argument 2, and its result is returned as "handled".
        if (com.taltato.camera.ui.utils.Utils.isFastClick(mContentView)) {
            return handled;
        }
        handled = mUiEventProxy.switchCameraId(2);
        return handled;
    }

    @Override
    public void onZoomLensSwitchClick(View view) {
        if (com.taltato.camera.ui.utils.Utils.isFastClick(view)) {
            return;
        }
        int cameraId = getCameraId();

        // Back logic camera ids are excluded before any lens-switch check.
        if (Utils.isBackLogicCamera(cameraId)) {
            return;
        }

        // Needs product, camera id and mode support. A successful switch keeps the zoom UI through
        // the next GL animation and, in zoom modes, asks the next camera change to show the
        // slider.
        if (ProductConfig.isSupportLensSwitch && Utils.isCameraIdSupportLensSwitch(cameraId)
                && Utils.isModeSupportLensSwitch(mCurmode)) {
            if (mReuseFrameLayoutWrapper != null) {
                mReuseFrameLayoutWrapper.hideWideTip(true);
            }
            if (onFocalSwitchClick(mContentView)) {
                mZoomUiForcedVisible = true;
                if (Utils.isModeSupportZoom(mCurmode)) {
                    mNeedShowSlider = true;
                }
            }
        }
    }

    @SingleClick
    @Override
    public void onZoomLensSingleClick(View view) {
        // Requires a zoom mode and gesture access. Touch focus is cleared before zooming so the
        // old focus UI does not stay on screen.
        if (Utils.isModeSupportZoom(mCurmode)) {
            if (mUiEventProxy == null || !mUiEventProxy.isGestureAccessible()) {
                return;
            }
            mCameraUI.clearFocusUi(true);
            mUiEventProxy.restTouchFocus();
            setZoomLensSliderVisibility(true);
            // Toggles the preset: with mMaxZoomRatio 4.0 the threshold is 1/3, so a progress of
            // 0.2 sets 2.0x and 0.5 sets 1.0x. With a max ratio of 1.0 the float division gives
            // infinity, so 2.0x is always chosen.
            if (mReuseFrameLayoutWrapper.getSingleCamSliderView().getProgress() < 1.0F / (this.mMaxZoomRatio - 1.0F)) {
                setZoomRatio(2.0F);
            } else {
                setZoomRatio(1.0F);
            }
        }
    }

    @Override
    public int getCameraId() {
        return mCameraUI.getCameraId();
    }

    @Override
    public void setZoomRatio(float zoomRatio) {
        mUiEventProxy.setZoomRatio(zoomRatio);
    }

    public void onZoomStateChanged(float scale, boolean isNeedTips) {

        // Scale 0 hides the short tip straight through the wrapper, without touching the queue.
        if (scale == 0) {
            mReuseFrameLayoutWrapper.hideShortTermMessageTip();
            return;
        }
        String zoomValue = calcZoomValue(scale);
        // The zoom toast is queued only when the caller asks for it and the old zoom UI or the
        // zoom tip feature is on. The value label and slider are updated every time.
        if ((!ProductConfig.isSupportNewZoomUI || ProductConfig.isSupportZoomTip) && isNeedTips) {
            showShortTermMessageTip(TOAST_ZOOM, zoomValue, -1, SHORT_DELAY);
        }
        mReuseFrameLayoutWrapper.setZoomValue(zoomValue);
        mReuseFrameLayoutWrapper.setZoomSliderValue(scale);
    }

    private String calcZoomValue(float scale) {
        // the wide-angle camera shows its ratio scaled by 0.4
        if (Utils.isWideAngleCam(getCameraId())) {
            scale *= 0.4F;
        }
        return String.format(Locale.ENGLISH, "%1.1fX", scale);
    }

    public void setZoomLensSliderVisibility(boolean visible) {
        mReuseFrameLayoutWrapper.setZoomLensSliderVisibility(visible);
    }

    public void setZoomLensParentVisibility(boolean visible) {
        // No-op unless the new zoom UI is supported.
        if (ProductConfig.isSupportNewZoomUI) {
            mReuseFrameLayoutWrapper.setZoomLensParentVisibility(visible);
        }
    }

    public void onFirstPreviewArrived() {
        if (Utils.isWideAngleCam(getCameraId())
                && mCurmode != 12 && mSwitchToWideAngleCam) {
            mSwitchToWideAngleCam = false;
        }
        // Wide tip visibility is rechecked for the current orientation once preview is live.
        checkWideAngleTip(mOrientation);
        // The clean-lens reminder runs at most CLEAN_LENS_TIMES (3) times. The first launch only
        // stores a baseline time. A clock that went backwards (timePass <= 0) resets the baseline.
        // More than seven days since the baseline resets it, bumps the count and requests code
        // 10441. Example: baseline t0, a preview 8 days later gives count 1 and a new baseline.
        if (!ProductConfig.isSupportRaterDetect) {
            //check if need show clean len operation toast
            DefaultPreferenceUtils instance = DefaultPreferenceUtils.getInstance(mContext);
            int timesCount = instance.get("clean_lens_count", 0);
            long timestamp = System.currentTimeMillis();
            if (timesCount < CLEAN_LENS_TIMES) {
                long timestamp_old = instance.get("clean_lens_timestamp", -1L);
                if (timestamp_old == -1) {//never show before
                    LogUtil.d(TAG, "onFirstPreviewArrived: ts old=" + timestamp_old +
                            ", new=" + timestamp + ", count=" + timesCount);
                    instance.set("clean_lens_timestamp", timestamp);
                } else {
                    long timePass = timestamp - timestamp_old;
                    LogUtil.d(TAG, "onFirstPreviewArrived: ts old=" + timestamp_old +
                            ", new=" + timestamp + ", interval=" + timePass + ", count=" + timesCount);
                    if (timePass <= 0) {
                        instance.set("clean_lens_timestamp", timestamp);
                    } else if (timePass > CLEAN_LENS_INTERVAL) {
                        instance.set("clean_lens_timestamp", timestamp);
                        timesCount++;
                        instance.set("clean_lens_count", timesCount);
                        mCameraUI.handleNodeRequirement(10441, 0, 0, null);
                    }
                }
            }
        }
        // Forwarded last, after the wide-angle and clean-lens checks.
        mReuseFrameLayoutWrapper.onFirstPreviewArrived();
    }

    @Override
    public void onVideoCaptureStart() {
        // Zoom controls and the mode indicator are hidden for the whole recording.
        setZoomLensParentVisibility(false);
        mReuseFrameLayoutWrapper.showModeIndicator(false);
    }

    @Override
    public void onVideoCaptureStop() {
        int cameraId = getCameraId();
        // Restores zoom controls per mode and camera. The mode indicator returns only for
        // non-bottom modes.
        if (needShowLensSwitchButton(mCurmode, cameraId)) {
            setZoomLensParentVisibility(true);
        } else {
            setZoomLensParentVisibility(false);
        }
        if (!mCameraUI.isBottomMode(mCurmode)) {
            LogUtil.v(TAG, "show mode indicator");
            mReuseFrameLayoutWrapper.showModeIndicator(true);
        }
    }

    @Override
    public void OnShortTermMessageDisappear() {
        // Expired timed entries are pruned first, then the tail is shown again with its full
        // stored duration, not the time it had left. Example: ZOOM queued at t=0 for 1500 ms and
        // checked at t=1600 is removed.
        removeExpiredMessage();
        if (!mPendingMessages.isEmpty()) {
            PendingMessage message = mPendingMessages.get(mPendingMessages.size() - 1);
            mReuseFrameLayoutWrapper.showShortTermMessageTip(message.mMsgText, message.mMsgIcon, message.mDuration);
        } else {
            mReuseFrameLayoutWrapper.hideShortTermMessageTip();
        }
    }

    @Override
    public void onWideTipsMessageDisappear() {
        mReuseFrameLayoutWrapper.hideWideTip(false);
    }

    public void onCountDownStart() {
        // Tips and zoom controls are hidden during the countdown. onCountDownEnd also hides the
        // cancel view before restoring them.
        mReuseFrameLayoutWrapper.showTips(false);
        setZoomLensParentVisibility(false);
    }

    public void onCountDownEnd() {
        LogUtil.i(TAG, "onCountDownEnd: ");
        mReuseFrameLayoutWrapper.hideCancelView();
        mReuseFrameLayoutWrapper.showTips(true);
        if (needShowLensSwitchButton(mCurmode, getCameraId())) {
            setZoomLensParentVisibility(true);
        }
    }

    public void imageProcessingShow(boolean isShow) {
        isImageProcessing = isShow;
        if (isShow) {
            // Queued with -1 so it never expires; it stays under later timed toasts until this is
            // called with false. The same flag blocks ASD tips meanwhile.
            showShortTermMessageTip(TOAST_PROCESS_START, mContext.getString(R.string.image_processing_toast), -1, -1);
        } else {
            hideShortTermMessageTip(TOAST_PROCESS_START);
        }
    }

    /**
     * process back key event
     *
     * @return true if consumed
     */
    public boolean onBackPressed() {
        // first step: try to cancel the count down after key back has been pressed.
        View cancelView = mReuseFrameLayoutWrapper.getCountDownCancelView();
        if (cancelView != null && cancelView.getVisibility() == View.VISIBLE) {
            cancelView.callOnClick();
            return true;
        }

        // then: try to close current mode indicator after key back has been pressed.
        View modeIndicator = mReuseFrameLayoutWrapper.getModeIndicatorLayout();
        if (modeIndicator != null && modeIndicator.getVisibility() == View.VISIBLE) {
            modeIndicator.callOnClick();
            return true;
        }

        return false;
    }

    public boolean onScroll(float currentX, float currentY, float distanceX, float distanceY) {
        // Consumes the scroll only when both mode and camera support zoom. The slider is shown
        // before the gesture is forwarded.
        if (Utils.isModeSupportZoom(mCurmode) && Utils.isCameraIdSupportZoom(getCameraId())) {
            mReuseFrameLayoutWrapper.showZoomSlider();
            return mReuseFrameLayoutWrapper.onScroll(currentX, currentY, distanceX, distanceY);
        }
        return false;
    }

    private void removeExpiredMessage() {
        Iterator<PendingMessage> iter = mPendingMessages.iterator();
        while (iter.hasNext()) {
            PendingMessage message = iter.next();
            // Non-positive durations never expire here. The age is measured from each entry's own
            // timestamp.
            if (message.mDuration > 0 && System.currentTimeMillis() >= message.mTimestamp + message.mDuration) {
                iter.remove();
            }
        }
    }

    /**
     * Removes only the first entry with this id.
     */
    private void removeMessage(int id) {
        Iterator<PendingMessage> iter = mPendingMessages.iterator();
        while (iter.hasNext()) {
            PendingMessage message = iter.next();
            if (message.mId == id) {
                iter.remove();
                break;
            }
        }
    }

    private void removeMessage(String str) {
        Iterator<PendingMessage> iter = mPendingMessages.iterator();
        while (iter.hasNext()) {
            PendingMessage message = iter.next();
            // TextUtils.equals treats two nulls as equal. Only the first match is removed.
            if (TextUtils.equals(message.mMsgText, str)) {
                iter.remove();
                break;
            }
        }
    }

    /**
     * Queue record: mTimestamp is wall-clock milliseconds at enqueue; mDuration is in
     * milliseconds, and zero or less means no expiry.
     */
    private static class PendingMessage {
        public int mId;
        public long mTimestamp;
        public int mDuration;
        public String mMsgText;
        public int mMsgIcon;

        public PendingMessage(int id, long timestamp, int duration, String text, int iconId) {
            mId = id;
            mTimestamp = timestamp;
            mDuration = duration;
            mMsgText = text;
            mMsgIcon = iconId;
        }
    }

    /**
     * True if any queued entry has this id.
     */
    private boolean containMessage(int id) {
        for (PendingMessage message : mPendingMessages) {
            if (message.mId == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the first entry with this id is compared. Its text match is returned without looking
     * further. A null text never matches.
     */
    private boolean containSameMessage(int id, String str) {
        for (PendingMessage message : mPendingMessages) {
            if (message.mId == id) {
                return str != null && str.equals(message.mMsgText);
            }
        }

        return false;
    }

    public void updateIndicatorText(String indicatorText) {
        LogUtil.i(TAG, "showSelectedEffectName, name = " + indicatorText);
        // Null or empty text is ignored, so the current indicator text stays.
        if (mReuseFrameLayoutWrapper != null && !TextUtils.isEmpty(indicatorText)){
            mReuseFrameLayoutWrapper.setIndicatorText(indicatorText);
        }
    }

    public boolean handleToast(int messageId) {
        return handleToast(messageId, 0, 0, null);
    }

    public boolean handleToast(Message msg) {
        // Message fields map to what, arg1, arg2 and obj.
        return handleToast(msg.what, msg.arg1, msg.arg2, msg.obj);
    }

    /**
     * Defaults are: no string (-1), no formatted text, LONG_DELAY (3000 ms) and no icon. Cases
     * that only hide a tip leave both unset, so the method returns false for them. Unknown codes
     * also return false.
     */
    public boolean handleToast(int what, int arg1, int arg2, Object obj) {
        int showId = -1;
        String content = null;
        int delayTime = LONG_DELAY;
        int iconId = -1;
        // shown in the mode capture tip area instead of a short-term toast
        boolean isModeTip = false;
        switch (what) {
            case 11:
                showId = R.string.toast_video_size_max;
                break;
            case 33:
                showId = R.string.toast_video_init_size_error;
                break;
            case 102:
                showId = R.string.toast_video_start_fail;
                break;
            case 103:
                showId = R.string.toast_video_recording_in_call_state;
                delayTime = SHORT_DELAY;
                break;
            case 104:
                showId = R.string.toast_video_stabilization;
                delayTime = SHORTEST_DELAY;
                break;
            case 105:
                showId = R.string.toast_video_3dnr_on;
                delayTime = SHORTEST_DELAY;
                break;
            case 107:
                // obj must be an Integer; it is unboxed into the formatted message.
                content = mContext.getString(R.string.time_lapse_not_save, (int) obj);
                break;
            case 109:
                showId = R.string.toast_auto_zoom;
                delayTime = SHORTEST_DELAY;
                break;
            case 201:
            case 310:
                showId = R.string.toast_continuous_shot_off;
                break;
            case 204:
                // A null obj hides this code's tip; otherwise obj is the String to show.
                if (obj == null) {
                    hideShortTermMessageTip(what);
                } else {
                    content = (String) obj;
                }
                break;
            case 205: {
                // A non-zero arg1 hides the QR toast. Otherwise obj must be a QrCodeType, and
                // unrecognised types get the generic QR string.
                if (arg1 != 0) {
                    hideShortTermMessageTip(what);
                    break;
                }
                QrCodeData.QrCodeType type = (QrCodeData.QrCodeType) obj;
                if (type == QrCodeData.QrCodeType.QR_CODE_URL) {
                    showId = R.string.toast_qr_code_detected_type_url;
                } else if (type == QrCodeData.QrCodeType.QR_CODE_STRING
                        || type == QrCodeData.QrCodeType.QR_CODE_NUMBER) {
                    showId = R.string.toast_qr_code_detected_type_string;
                } else if (type == QrCodeData.QrCodeType.BAR_CODE_STRING) {
                    showId = R.string.toast_bar_code_detected_type_string;
                } else if (type == QrCodeData.QrCodeType.BAR_CODE_NUMBER) {
                    showId = R.string.toast_bar_code_detected_type_number;
                } else {
                    showId = R.string.toast_qr_code_detected;
                }
                break;
            }
            case 300:
                showId = R.string.toast_device_denayed;
                break;
            case 301:
                showId = R.string.toast_device_connect_failed;
                break;
            case 302:
                showId = R.string.toast_start_preview_failed;
                break;
            case 303:
                // arg1 1 to 5 selects the storage string; any other value shows nothing and
                // returns false.
                if (arg1 == 1) {
                    showId = R.string.toast_storage_full;
                } else if (arg1 == 2) {
                    showId = R.string.toast_storage_full_sdcard_to_internal;
                } else if (arg1 == 3) {
                    showId = R.string.toast_storage_full_internal_to_sdcard;
                } else if (arg1 == 4) {
                    showId = R.string.toast_storage_damaged_sdcard_to_internal;
                } else if (arg1 == 5) {
                    showId = R.string.toast_storage_full_clean_up_to_free_space;
                }
                break;
            case 305:
                showId = R.string.toast_location_started;
                break;
            case 307:
                showId = R.string.secure_camera_can_not_request_permission;
                break;
            case 309:
                showId = R.string.setting_top_full_hint;
                break;
            case 311:
                showId = R.string.toast_steady_capture;
                iconId = R.drawable.prompt;
                break;
            case 312:
            case 314:
                showId = R.string.panorama_arcsoft_cannot_use_guide;
                break;
            case 313:
                showId = R.string.toast_thumbnail_empty;
                break;
            case 315:
                // Shows nothing when neither low battery nor high temperature applies.
                if (mCameraUI.isBatteryLow()) {
                    showId = R.string.toast_low_power_disable_flash;
                } else if (mCameraUI.isTempHigh()) {
                    showId = R.string.toast_high_temp_disable_flash;
                }
                break;
            case 319:
                showId = R.string.toast_dual_camera_opened;
                break;
            case 320:
                showId = R.string.toast_dual_camera_closed;
                break;
            case 321:
                showId = R.string.focal_switch_scale_tip;
                break;
            case 322:
                showId = R.string.front_wide_switch_tip;
                break;
            case 323:
                if (arg1 == 0) {
                    showId = R.string.toast_face_undetected_at_portrait;
                } else {
                    hideShortTermMessageTip(what);
                }
                break;
            case 324:
                showId = R.string.toast_view_pic_vivid_at_superpixel;
                break;
            // 325 falls through to 326. Both use arg1 as a string resource id shown in the mode
            // capture hint area; 325 also reads arg2 as a duration.
            case 325:
                delayTime = arg2;
            case 326:
                showId = arg1;
                isModeTip = true;
                break;
            case 327:
                showId = R.string.front_face_detected_first_tip;
                break;
            case 328:
                showId = R.string.toast_dual_camera_bokeh;
                break;
            case 331:
                showId = R.string.toast_auto_zoom_not_activated;
                delayTime = SHORTEST_DELAY;
                break;
            case 337:
                // arg1 1 shows the super macro hint; anything else hides the mode capture hint.
                // Both results return true.
                if (arg1 == 1) {
                    showId = R.string.super_macro_tip;
                } else {
                    showId = -1;
                }
                delayTime = -1;
                isModeTip = true;
                break;
            case 10203:
                showId = R.string.switch_to_wide_lens_toast;
                break;
            case 10204:
                // Only in panorama mode, for SHORT_DELAY (1500 ms); the long-term banner covers
                // the other modes.
                if (CameraModeTag.isPanoramaMode(mCurmode)) {
                    showId = R.string.toast_storage_unavailable;
                    delayTime = SHORT_DELAY;
                }
                break;
            case 10205:
                if (arg1 == 0) {
                    showId = R.string.toast_face_undetected_at_sticker;
                } else {
                    hideShortTermMessageTip(what);
                }
                break;
            case 10208:
                showId = R.string.toast_high_temp_shutdown_camera;
                break;
            case 10209:
                if (arg1 == 0) {
                    hideShortTermMessageTip(what);
                } else {
                    showId = R.string.don_t_cover_the_lens;
                }
                break;
            case 10213: {
                if (arg1 != 0) {
                    hideShortTermMessageTip(what);
                    break;
                }
                // obj must be an Integer metering index. Values 0 to 2 pick a string; any other
                // value shows nothing.
                int metering = (Integer) obj;
                if (metering == 0) {
                    showId = R.string.pref_exposure_metering_entry_frame_average;
                } else if (metering == 1) {
                    showId = R.string.pref_exposure_metering_entry_center_weighted;
                } else if (metering == 2) {
                    showId = R.string.pref_exposure_metering_entry_spot_metering;
                } else {
                    showId = -1;
                }
                break;
            }
            case 10214:
                showId = R.string.toast_disable_torch;
                break;
            case 10314:
                if (arg1 == 1) {
                    showId = R.string.toast_motion_photo_opened;
                } else {
                    showId = R.string.toast_motion_photo_closed;
                }
                break;
            case 10315:
                if (arg1 == 1) {
                    showId = R.string.toast_high_picture_size_opened;
                } else {
                    showId = R.string.toast_high_picture_size_closed;
                }
                break;
            case 10317:
                if (arg1 != 1) {
                    hideShortTermMessageTip(what);
                } else {
                    showId = R.string.toast_flash_led_opened;
                }
                break;
            case 10318:
                if (arg1 == 1) {
                    showId = R.string.toast_high_definition_opened;
                } else {
                    showId = R.string.toast_high_definition_closed;
                }
                break;
            case 10320:
                showId = R.string.toast_burst_shot_forbid;
                break;
            case 10321:
                showId = R.string.toast_function_not_available;
                break;
            case 10322:
                if (arg1 == 0) {
                    showId = R.string.toast_video_eis_off;
                } else if (arg1 == 1) {
                    showId = R.string.toast_video_eis_stander;
                } else if (arg1 == 2) {
                    showId = R.string.toast_video_eis_super;
                }
                break;
            case 10323:
                if (arg1 == 1) {
                    showId = R.string.toast_video_record_light_indicator_on;
                } else {
                    showId = R.string.toast_video_record_light_indicator_off;
                }
                break;
            case 10325:
            // arg1 is used directly as the string resource id.
            case 10500:
                showId = arg1;
                break;
            case 10332:
                showId = R.string.toast_manual_ultra_wide_opened;
                break;
            case 10333:
                showId = R.string.toast_zoom_not_available;
                break;
            case 10334:
                showId = R.string.toast_manual_restore_parameter;
                break;
            case 10335:
                // arg1 1 builds formatted text with the panorama name, which wins over showId. It
                // is shown with -1, so it stays until a call with another arg1 hides it by code.
                if (arg1 == 1) {
                    String panoCaptureName = mContext.getString(R.string.pref_camera_save_pos_entry_p);
                    content = mContext.getString(R.string.capture_keep_steady_hint, panoCaptureName);
                    showId = R.string.capture_keep_steady_hint;
                    delayTime = -1;
                } else {
                    hideShortTermMessageTip(what);
                }
                break;
            case 10336:
                // A positive arg1 is a string resource id. Two of these ids need the panorama name
                // as a format argument; the others are shown as plain strings.
                if (arg1 > 0) {
                    showId = arg1;
                    if (arg1 == R.string.panorama_night_capture_move_toast || arg1 == R.string.panorama_move_phone) {
                        String panoCaptureName = mContext.getString(R.string.pref_camera_save_pos_entry_p);
                        content = mContext.getString(arg1, panoCaptureName);
                    }
                } else {
                    hideShortTermMessageTip(what);
                }
                break;
            case 10410:
                if (arg1 == 1) {
                    showId = R.string.toast_night_mode;
                } else {
                    hideShortTermMessageTip(what);
                }
                break;
            case 10441:
                showId = R.string.reminder_clean_camera;
                break;
            case 10502:
                showId = R.string.rater_det_tips;
                break;
            case 10505:
                if (arg1 > 0) {
                    showId = R.string.toast_video_recording_too_short;
                } else {
                    hideShortTermMessageTip(what);
                }
                break;
            case 10508:
                showId = R.string.toast_color_mode;
                break;
            case 10510:
                showId = R.string.toast_low_light_tips;
                break;
            default:
                break;
        }

        // Mode tips skip the short-term queue and return true whether they were shown or hidden.
        if (isModeTip) {
            if (showId != -1) {
                showModeCaptureTipsHint(mContext.getResources().getString(showId));
            } else {
                hideModeCaptureTipsHint();
            }
            return true;
        }

        // Formatted text beats a resource id. Both paths use the event code as the queue id, so a
        // repeat of the same code replaces or refreshes the earlier tip.
        if (content != null) {
            showShortTermMessageTip(what, content, iconId, delayTime);
            return true;
        } else if (showId > 0) {
            showShortTermMessageTip(what, showId, iconId, delayTime);
            return true;
        }

        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mReuseFrameLayoutWrapper != null) {
            // Clears the wrapper's QR-closed flag on every resume.
            mReuseFrameLayoutWrapper.setIsQrCodeDetectedClosed(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the center-menu UI here only takes effect in sub mode 12.
        mOpenOnResume = true;
        handleCameraCenterMenuUIVisibilityChange(false);
    }

    /**
     * True when camera and mode both support zoom, or both support lens switching. Static, so
     * callers can check without a node.
     */
    public static boolean needShowLensSwitchButton(int mode, int cameraId) {
        if (Utils.isCameraIdSupportZoom(cameraId) && Utils.isModeSupportZoom(mode)) {
            return true;
        } else if (Utils.isCameraIdSupportLensSwitch(cameraId) && Utils.isModeSupportLensSwitch(mode)) {
            return true;
        }
        return false;
    }

    public boolean needShowGoogleLensButton(int mode, int cameraId) {
        if (Utils.isFrontCamera(cameraId)) {//only support back camera
            return false;
        }
        // Requires a back camera, a mode that supports the lens button and a non-third-party
        // launch.
        return Utils.isBackCamera(cameraId) && Utils.isModeSupportGoogleLens(mode) && !isThirdParty();
    }


    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        checkWideAngleTip(orientation);
        if (mReuseFrameLayoutWrapper != null) {
            mReuseFrameLayoutWrapper.setOrientationOnChanged(orientation);
        }
    }

    private void checkWideAngleTip(int viewOrientation) {
        // Portrait angles 0 and 180 hide the wide tip. Any other angle shows it when lens
        // switching is supported and the camera is not already wide-angle. Example: 90 on the main
        // camera in a supported mode shows it.
        if (viewOrientation == 0 || viewOrientation == 180) {
            mReuseFrameLayoutWrapper.hideWideTip(false);
        } else {
            int cameraId = getCameraId();
            if (Utils.isSupportLensSwitch(mCurmode, cameraId) &&
                    !Utils.isWideAngleCam(cameraId)) {
                mReuseFrameLayoutWrapper.showWideTip(viewOrientation);
            }
        }
    }

    public void setOpenOnResume(boolean openOnResume) {
        this.mOpenOnResume = openOnResume;
    }

    public void updateFilterIndicator(int index) {
        // Only when the sub mode's name is the photo mode and a filter is on. The indicator uses
        // the filter tag, so tapping it resets the filter through onModeIndicatorClick.
        if (com.taltato.camera.ui.utils.Utils.getSubModeName(index) == R.string.photo_mode
                    && mCameraUI.isFilterOn()) {
            String filterMode = mContext.getResources().getString(R.string.pref_camera_filter_title);
            mReuseFrameLayoutWrapper.showModeIndicator(MODE_INDICATOR_TAG_FOR_FILTER, filterMode, R.drawable.close,
                    mContext.getString(R.string.accessibility_close_mode, filterMode));
        }
    }

    public void handleCameraCenterMenuUIVisibilityChange(boolean show) {
        if (mReuseFrameLayoutWrapper != null && 12 == mSettingContext.getCurrentSubMode()) {
            mReuseFrameLayoutWrapper.handleCameraCenterMenuUIVisibilityChange(show);
        }
    }

    @Override
    public void afterCameraChanged(int updatedValue, int oldValue) {
        // The updated value is used as the sub mode index for the filter indicator check.
        updateFilterIndicator(updatedValue);
    }

    public boolean isQrCodeDetectedClosed() {
        // Returns false before the wrapper exists.
        if (mReuseFrameLayoutWrapper != null) {
            return mReuseFrameLayoutWrapper.isQrCodeDetectedClosed();
        }
        return false;
    }

    public void showQrCodeTips(boolean show){
        if (mReuseFrameLayoutWrapper != null){
            mReuseFrameLayoutWrapper.showQrCodeTips(show);
        }
    }
}
