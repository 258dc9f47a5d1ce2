/*
 * Routes input from the camera's UI nodes (the shutter and video buttons, preview gestures, zoom,
 * exposure, review, panorama and third-party confirm buttons) into the bound module input, gating
 * most actions on state checks. tryToBindRemote must run first: it fills the collaborator fields,
 * and until then most handlers only log and return. The access predicates (isIdle,
 * isCaptureAccessible, isGestureAccessible, isLongCaptureAccessible and others) combine settings
 * reachability, UI idleness, module status and, for capture, storage state. Mode, camera and
 * filter changes are written as setting preferences. tryToLaunchActivity opens the gallery or
 * video player, boosts the CPU and retries a failed gallery launch once.
 */
package com.taltato.camera.scheduler;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.taltato.camera.AlgoForegroundService;
import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.activity.LaunchActivityUtil;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.boost.CpuScheduler;
import com.taltato.camera.provider.ProcessingMediaManager;
import com.taltato.camera.thermal.ThermalControl;
import com.taltato.camera.ui.modeui.CameraModeUIInterface;
import com.taltato.camera.ui.modeui.CameraPanoramaUINode;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.uinode.CameraBottomShutterGroupUINode;
import com.taltato.camera.ui.uinode.CameraRenderUINode;
import com.taltato.camera.ui.uinode.CameraReviewUINode;
import com.taltato.camera.ui.uinode.CameraVideoReviewUINode;
import com.taltato.cameracore.context.AbstractProxyInterface;
import com.taltato.cameracore.context.module.interact.ModuleInputInterface;
import com.taltato.cameracore.context.module.interact.ModuleInterStatusInterface;
import com.taltato.cameracore.context.storage.StorageContext;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.analytics.AnalyticsManager;
import com.taltato.common.google.android.apps.photos.api.PhotosOemApi;
import com.taltato.common.preference.CameraModePreference;
import com.taltato.common.setting.CameraModeTag;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.Utils;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.IntentUtils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.StorageTools;
import com.taltato.common.utils.VibratorHelper;

public class UiEventProxy extends AbstractProxyInterface implements
        CameraBottomShutterGroupUINode.CameraBottomUINormalNodeInterface,
        CameraRenderUINode.RenderUINodeInterface,
        CameraReviewUINode.CameraReviewNodeInterface,
        CameraVideoReviewUINode.CameraVideoReviewNodeInterface, CameraModeUIInterface,
        CameraPanoramaUINode.PanoramaUINodeInterface {
    public static final String TAG = "UiEventProxy";
    /**
     * Shutter channel ids, passed to handleShutterButtonClick so the module knows which input
     * fired the shot; in this class only onFocusShutterClicked names one,
     * CHANNEL_SHUTTER_FOCUSCLICK (5), while onShutterButtonClick forwards whatever channel its
     * caller gives.
     */
    public static final int CHANNEL_SHUTTER_UI = 1;
    public static final int CHANNEL_SHUTTER_GESTURE_V = 2;
    public static final int CHANNEL_SHUTTER_VOICE = 3;
    public static final int CHANNEL_SHUTTER_SCREENTOUCH = 4;
    public static final int CHANNEL_SHUTTER_FOCUSCLICK = 5;
    public static final int CHANNEL_SHUTTER_GESTURE_UP = 6;
    /**
     * Set to true once tryToBindRemote has run; most handlers check only this flag, not each
     * collaborator field, before dereferencing.
     */
    private boolean mBinded = false;
    /**
     * The five collaborators below are assigned only by tryToBindRemote; any of them stays null if
     * no bound object implements its interface, which is why the access predicates null-check
     * them.
     */
    private ModuleInterStatusInterface mModuleStatusAcquirer;
    private CameraUIContext mCameraUI;
    private SettingContextOutInterface mSettingOutProxy;
    private StorageManagerInterface mStorageProxy;

    private ModuleInputInterface mModuleInput;
    /**
     * Zoom requests are dropped until onMaxZoomRatioInitialized sets this; nothing in this class
     * clears it again.
     */
    private boolean mMaxZoomRatioInitialized = false;

    /**
     * Matches each argument against every collaborator interface separately, so one object can
     * fill several fields, and a later argument of the same type replaces an earlier one. A null
     * array returns before the flag is set, but a non-null array sets mBinded even if nothing
     * matched.
     */
    @Override
    public void tryToBindRemote(Object... object) {
        if (object == null) {
            return;
        }
        for (int i = 0; i < object.length; i++) {
            if (object[i] instanceof ModuleInputInterface) {
                mModuleInput = (ModuleInputInterface) object[i];
            }

            if (object[i] instanceof ModuleInterStatusInterface) {
                mModuleStatusAcquirer = (ModuleInterStatusInterface) object[i];
            }
            if (object[i] instanceof CameraUIContext) {
                mCameraUI = (CameraUIContext) object[i];
            }
            if (object[i] instanceof SettingContextOutInterface) {
                mSettingOutProxy = (SettingContextOutInterface) object[i];
            }
            if (object[i] instanceof StorageManagerInterface) {
                mStorageProxy = (StorageManagerInterface) object[i];
            }
        }
        mBinded = true;
    }


    @Override
    public void onThirdPartyRedoClick() {
        // The guard used by most handlers here: before binding the event is logged and discarded
        // rather than forwarded.
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        mModuleInput.handleThirdPartyRedoClick();
    }

    @Override
    public void onThirdPartyCancelClick() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        mCameraUI.doReturnToCaller(false, false, null, null);
    }

    @Override
    public void onThirdPartyFinishClick(boolean isSecure, Uri uri, Intent intent) {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        // The module handles the finish first, then the UI returns to the caller with success true
        // and the secure flag, uri and intent; cancel instead returns with false and nulls.
        mModuleInput.handleThirdPartyFinishClick(isSecure, uri, intent);
        mCameraUI.doReturnToCaller(true, isSecure, uri, intent);
    }

    @Override
    public void launchVideoPlayer(FragmentActivity activity, Uri uri) {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }

        // Type 2 selects the video player branch of tryToLaunchActivity, which skips the gallery's
        // access checks.
        tryToLaunchActivity(activity, uri, 2);
    }

    @Override
    public void onThirdPartyConfirmClick() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        mModuleInput.handleThirdPartyConfirmClick();
    }

    /********************************************************************************
     * CAMERA BOTTOM NORMAL UI NODE.
     *********************************************************************************/
    @Override
    public void onShutterButtonFocus(boolean pressed, int channel) {
        // Only logs when unbound; a bound focus event has no effect here.
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
        }
    }

    @Override
    public boolean onShutterButtonClick(int channel) {
        // Returns true only when the click was forwarded, so the caller can tell a rejected click
        // from a handled one.
        if (!mBinded) {
            LogUtil.i(TAG, "the down call has not been bind");
            return false;
        }
        if (!isCaptureAccessible()) {
            return false;
        }
        // The vibration feedback happens only after the capture checks pass, so rejected clicks
        // give no haptic response.
        VibratorHelper.vibrate(0);
        mModuleInput.handleShutterButtonClick(channel);
        return true;
    }

    @Override
    public boolean onShutterButtonLongPressed() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return false;
        }
        // A third-party capture request never starts a burst: the UI is sent message 10320 and the
        // long press is reported as not handled.
        if (isThirdParty()) {
            mCameraUI.sendEmptyMessageToUi(10320);
            return false;
        }
        // isLongCaptureAccessible can also send message 10320 itself before returning false.
        if (!isLongCaptureAccessible()) {
            return false;
        }
        VibratorHelper.vibrate(0);
        mModuleInput.handleShutterButtonLongPressed();
        return true;
    }

    @Override
    public void onShutterButtonLongPressCanceled() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        mModuleInput.handleShutterButtonLongPressCanceled();
    }

    @Override
    public void onVideoShutterButtonClick() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        // Starting or stopping a video uses the same capture gate as a still photo, including the
        // storage check.
        if (!isCaptureAccessible()) {
            return;
        }
        VibratorHelper.vibrate(0);
        mModuleInput.handleVideoShutterButtonClick();
    }

    @Override
    public void onVideoShutterButtonFocus(boolean focused, int channel) {
    }

    @Override
    public void onVideoSnapshotButtonClick() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        // Unlike the shutter paths, a snapshot is forwarded without any access check, and the
        // vibration comes after forwarding.
        mModuleInput.handleVideoSnapshotButtonClick();
        VibratorHelper.vibrate(0);
    }

    @Override
    public void onVideoShutterButtonLongPressed() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        // Gated like a video click but forwarded without vibration.
        if (!isCaptureAccessible()) {
            return;
        }
        mModuleInput.handleVideoShutterButtonLongPressed();
    }

    @Override
    public void onVideoShutterButtonLongPressCanceled() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        mModuleInput.handleVideoShutterButtonLongPressCanceled();
    }

    @Override
    public void onVideoPauseButtonClick() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        mModuleInput.handleVideoPauseButtonClick();
    }

    @Override
    public void onZoomIndicatorClick(float zoomRatio) {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        mModuleInput.handleZoomIndicatorClick(zoomRatio);
    }

    @Override
    public void launchGallery(FragmentActivity activity, Uri uri, StoragePacket storagePacket) {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        LogUtil.d(TAG, "launchGallery: VideoSaved = " + mStorageProxy.getVideoSaved() +
                "   isVideoMode = " + mCameraUI.getModeTag().isVideoMode());
        // Opening the gallery needs isAllowAccessPhoto, and in video mode also a finished save;
        // for example, tapping the thumbnail while a recording is still being written returns
        // without launching.
        if (!isAllowAccessPhoto() || (mCameraUI.getModeTag().isVideoMode() && !mStorageProxy.getVideoSaved())) {
            return;
        }
        tryToLaunchActivity(activity, uri, 1);
    }

    /**
     * CAMERA PREVIEW UI NODE INPUTS.
     **/
    @Override
    public void onSingleTapUp(int x, int y) {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        // Taps and drags use the lighter gesture gate (module user-action state) rather than the
        // capture gate, so they can pass while capture is refused.
        if (!isGestureAccessible()) {
            return;
        }
        mModuleInput.onSingleTapUp(x, y);
    }

    @Override
    public void onLongPressed(int x, int y) {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        // A preview long press can lock focus or exposure only when capture is possible and the
        // current sub-mode supports long-press lock.
        if (!isCaptureAccessible()) {
            return;
        }
        if (!Utils.isModeSupportLongPressLock(mSettingOutProxy.getCurrentSubMode())) {
            return;
        }
        mModuleInput.onLongPressed(x, y);
    }

    @Override
    public void onDragMove(int yFrac, int xFrac, int pointCount) {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        if (!isGestureAccessible()) {
            return;
        }
        mModuleInput.onDragMove(yFrac, xFrac, pointCount);
    }

    @Override
    public void onDragEnd(int yFrac, int xFrac, int pointCount) {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        if (!isGestureAccessible()) {
            return;
        }
        mModuleInput.onDragEnd(yFrac, xFrac, pointCount);
    }

    public void onMaxZoomRatioInitialized() {
        LogUtil.i(TAG, "max zoom have been initialized");
        mMaxZoomRatioInitialized = true;
    }

    @Override
    public void setZoomRatio(float ratioValue) {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        // The module and the UI get the new ratio together, and only once the maximum ratio is
        // known; before that the request is dropped without logging.
        if (mMaxZoomRatioInitialized) {
            mModuleInput.setZoomRatio(ratioValue);
            mCameraUI.onZoomRatioChanged(ratioValue);
        }
    }

    @Override
    public void restTouchFocus() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        mModuleInput.restTouchFocus();
    }

    @Override
    public void onFocusShutterClicked() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        if (!isCaptureAccessible()) {
            return;
        }
        // Reuses the normal shutter path with channel 5 but without vibration.
        mModuleInput.handleShutterButtonClick(CHANNEL_SHUTTER_FOCUSCLICK);
    }

    @Override
    public void onEvChange(int newValue, int oldValue, int min) {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        mModuleInput.onEvChange(newValue, oldValue, min);
    }

    @Override
    public void onEvChangeStart() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        mModuleInput.onEvChangeStart();
    }

    @Override
    public void onEvChangeEnd() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        mModuleInput.onEvChangeEnd();
    }

    @Override
    public void onExposureViewClear() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        mModuleInput.onExposureViewClear();
    }

    @Override
    public void onDeleteClick(Uri currentPhotoUri) {
        // Delete, confirm and editor clicks only log when unbound; a bound click does nothing in
        // this class.
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
        }
    }

    @Override
    public void onConfirmClick() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
        }
    }

    @Override
    public void onEditorClick(Uri currentPhotoUri) {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
        }
    }

    @Override
    public void onVideoReviewShow() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        mModuleInput.handleVideoReviewShow();
    }

    @Override
    public void onVideoReviewHide() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        mModuleInput.handleVideoReviewHide();
    }

    @Override
    public void onPanoramaViewInited(int viewWidth, int viewHeight) {
        if (!mBinded) {
            LogUtil.i(TAG, "the down call has not been binded");
            return;
        }
        // The panorama view size is forwarded unchanged once binding has run.
        mModuleInput.onPanoramaViewInited(viewWidth, viewHeight);
    }

    @Override
    public void onPanoDirectionSwitched(int directionId) {
        if (!mBinded) {
            LogUtil.i(TAG, "the down call has not been binded");
            return;
        }
        mModuleInput.onPanoramaDirectionBtnClicked(directionId);
    }

    public boolean isThirdParty() {
        // Null-safe, so it returns false before the settings collaborator is bound.
        return mSettingOutProxy != null && mSettingOutProxy.isThirdParty();
    }

    @Override
    public boolean switchCameraId(int oldCameraId) {
        // Switching cameras requires settings, module and UI all idle; otherwise nothing changes
        // and false is returned.
        if (!isIdle()) {
            LogUtil.i(TAG, "[onCameraIdSwitch], return for isn't idle");
            return false;
        }
        // Leaving camera id 1 hides the zoom slider before the next id is looked up.
        if (oldCameraId == 1) {
            mCameraUI.hideZoomSlider();
        }
        int cameraId = mSettingOutProxy.getNextCameraId(oldCameraId);
        // The settings return -1 when there is no next camera, and the switch is refused.
        if (cameraId == -1) {
            LogUtil.e(TAG, "[onCameraIdSwitch], newCameraId = -1");
            return false;
        }
        // The switch is requested by writing the new id as a string preference; true means only
        // that the preference was written.
        mSettingOutProxy.setPreferenceValueToKey("pref_camera_id_key", String.valueOf(cameraId));
        return true;
    }

    public boolean isIdle() {
        // False whenever any of the three collaborators is missing, so an unbound proxy never
        // counts as idle.
        if (mModuleStatusAcquirer == null || mSettingOutProxy == null || mCameraUI == null) {
            LogUtil.i(TAG, " onCameraIdSwitch, but mModuleStatusAcquirer or " +
                    "mSettingOutProxy is null");
            return false;
        } else {
            return mSettingOutProxy.isSettingStatusReachableForUi() &&
                    mModuleStatusAcquirer.isIdle() && mCameraUI.isIdle();
        }
    }


    /**
     * Same as isIdle but ignores the UI's own idle state.
     */
    public boolean isSettingAndModuleIdle() {
        if (mModuleStatusAcquirer == null || mSettingOutProxy == null) {
            LogUtil.i(TAG, " onCameraIdSwitch, but mModuleStatusAcquirer or " +
                    "mSettingOutProxy is null");
            return false;
        } else {
            return mSettingOutProxy.isSettingStatusReachableForUi() && mModuleStatusAcquirer.isIdle();
        }
    }

    public boolean isCaptureAccessible() {
        // The strictest gate: it adds the storage check on top of the settings, UI and module
        // checks.
        if (mModuleStatusAcquirer == null || mSettingOutProxy == null ||
                mCameraUI == null || mStorageProxy == null) {
            LogUtil.i(TAG, "Interaction Skipped: mCameraUI, mModuleStatusAcquirer, " +
                    "mSettingOutProxy or mStorageProxy is null");
            return false;
        }
        // Each status getter is called once for this log line and again for the decision below.
        LogUtil.i(TAG, "isCaptureAccessible: mSettingOutProxy.isSettingStatusReachableForUi() = " + mSettingOutProxy.isSettingStatusReachableForUi() +
                "  mCameraUI.isIdle() " + mCameraUI.isIdle() + "   mModuleStatusAcquirer.isCaptureAccessible() = " + mModuleStatusAcquirer.isCaptureAccessible() +
                "    mStorageProxy.isFileCanSave() = " + mStorageProxy.isFileCanSave());
        // All four must hold; for example, a UI in a transition (not idle) or storage that cannot
        // save a file blocks capture even when the module is ready.
        if (!(mSettingOutProxy.isSettingStatusReachableForUi() &&
                mCameraUI.isIdle() &&
                mModuleStatusAcquirer.isCaptureAccessible() &&
                mStorageProxy.isFileCanSave())) {
            LogUtil.i(TAG, "[isCaptureAccessible], Interaction Skipped : invalid state");
            return false;
        } else {
            return true;
        }
    }

    public boolean isUIAccessible() {
        if (mModuleStatusAcquirer == null || mSettingOutProxy == null || mCameraUI == null) {
            LogUtil.i(TAG, "[isUIAccessible]: Interaction Skipped: mCameraUI, mModuleStatusAcquirer," +
                    " mSettingOutProxy is null");
            return false;
        }
        // Like isCaptureAccessible but without the storage condition.
        if (!(mSettingOutProxy.isSettingStatusReachableForUi() &&
                mCameraUI.isIdle() &&
                mModuleStatusAcquirer.isCaptureAccessible())) {
            LogUtil.i(TAG, "[isUIAccessible], Interaction Skipped : invalid state");
            return false;
        } else {
            return true;
        }
    }

    public boolean isAllowAccessPhoto() {
        if (mModuleStatusAcquirer == null || mSettingOutProxy == null || mCameraUI == null) {
            LogUtil.i(TAG, "[isAllowAccessPhoto]: Interaction Skipped: mCameraUI, mModuleStatusAcquirer," +
                    " mSettingOutProxy is null");
            return false;
        }
        // Also passes when the module is not ready to capture but its mode still allows previewing
        // the last photo.
        if (!(mSettingOutProxy.isSettingStatusReachableForUi() &&
                mCameraUI.isIdle() &&
                (mModuleStatusAcquirer.isCaptureAccessible() || mModuleStatusAcquirer.isModeAllowPreviewPhoto()))) {
            LogUtil.i(TAG, "[isAllowAccessPhoto], Interaction Skipped : invalid state");
            return false;
        } else {
            return true;
        }
    }

    public boolean isGestureAccessible() {
        if (mModuleStatusAcquirer == null || mSettingOutProxy == null || mCameraUI == null) {
            LogUtil.i(TAG, "Interaction Skipped: mCameraUI, mModuleStatusAcquirer or mSettingOutProxy is null");
            return false;
        }
        // Uses the module's user-action state, not its capture state, for touch gestures.
        if (!(mSettingOutProxy.isSettingStatusReachableForUi() &&
                mCameraUI.isIdle() &&
                mModuleStatusAcquirer.isUserActionAccessible())) {
            LogUtil.i(TAG, "[isGestureAccessible], Interaction Skipped : invalid state");
            return false;
        } else {
            return true;
        }
    }

    public boolean isLongCaptureAccessible() {
        // A product without burst support refuses every long capture, before any null check.
        if (!ProductConfig.isSupportBurstCapture) {
            LogUtil.i(TAG, "this project doesn't support long capture feature...");
            return false;
        }
        if (mSettingOutProxy == null || mCameraUI == null || mModuleStatusAcquirer == null) {
            LogUtil.i(TAG, "Interaction Skipped: mCameraUI, mSettingOutProxy or mModuleStatusAcquirer is null");
            return false;
        }
        // These checks apply only when a long press is set to mean continuous shooting; each
        // failure tells the UI through message 10320.
        if (mSettingOutProxy.isLongPressContinuousShot()) {
            // The front camera never allows a burst in this setting.
            if (Utils.isFrontCamera(mSettingOutProxy.getCameraId())) {
                mCameraUI.sendEmptyMessageToUi(10320);
                return false;
            }
            // The menu flags come from LiveData whose value may be null before the first post;
            // null is treated as the menu being closed.
            Boolean isFilterHasSelect = mCameraUI.getViewModel().getFilterMenuOn().getValue();
            Boolean isColorModeHasSelect = mCameraUI.getViewModel().getColorModeMenuOn().getValue();
            boolean shouldHideLongShot = false;
            if (isFilterHasSelect == null) {
                isFilterHasSelect = false;
            }
            if (isColorModeHasSelect == null) {
                isColorModeHasSelect = false;
            }
            // An open filter menu blocks a burst only with a filter id above 0, while an open
            // colour-mode menu blocks it at any id of 0 or more; for example, filter menu on with
            // id 0 passes, but colour mode menu on with id 0 fails.
            if (isFilterHasSelect && mSettingOutProxy.getFilterId() > 0) {
                shouldHideLongShot = true;
            }
            if (!shouldHideLongShot && isColorModeHasSelect && mSettingOutProxy.getColorModeId() >= 0) {
                shouldHideLongShot = true;
            }
            if (shouldHideLongShot) {
                mCameraUI.sendEmptyMessageToUi(10320);
                return false;
            }
        }
        // Whether or not the block above ran, a third-party caller, unreachable settings, a busy
        // UI or a module that refuses bursts also reject the long capture.
        if (mSettingOutProxy.isThirdParty() ||
                !mSettingOutProxy.isSettingStatusReachableForUi() ||
                !mCameraUI.isIdle() ||
                !mModuleStatusAcquirer.isBurstCaptureAccessible()
        ) {
            LogUtil.i(TAG, "LongCapture Skipped : invalid state" +
                            " Setting = " + mSettingOutProxy.isSettingStatusReachableForUi() +
                            ", isModeCanBurstCapture = falseisSelfTimerTriggered =" +
                            mModuleStatusAcquirer.isSelfTimerTriggered()
            );
            return false;
        }
        return true;
    }

    public boolean isCapturingOrRecording() {
        // Only the module's capturing state is checked; recording is not queried separately here.
        if (mModuleStatusAcquirer == null) {
            LogUtil.i(TAG, "Interaction Skipped:mModuleStatusAcquirer is null");
            return false;
        }

        if (mModuleStatusAcquirer.isCapturing()) {
            LogUtil.i(TAG, "Interaction Skipped : invalid state module isCapturingOrRecording");
            return true;
        }

        return false;
    }

    public void onImagePostProcessDone(StoragePacket packet) {
        // Processing callbacks check mModuleInput for null instead of mBinded, so results arriving
        // before binding are dropped silently.
        if (mModuleInput != null) {
            mModuleInput.handleImagePostProcessDone(packet);
        }
    }

    public void onPreProcessDone(StoragePacket packet) {
        if (mModuleInput != null) {
            mModuleInput.handlePreProcessDone(packet);
        }
    }

    public void onProcessFailed() {
        if (mModuleInput != null) {
            mModuleInput.handleProcessFailed();
        }
    }

    public boolean changeModeTo(String modeKey) {
        // The thermal check reads mCameraUI directly, before isIdle has confirmed it is bound.
        boolean recordingVideoForbid = CameraModeTag.isVideoMode(modeKey) && mCameraUI.getThermalState() ==
                ThermalControl.ThermalState.FORBID_VIDEO;
        boolean modeChanged = false;
        // isIdle is checked first so the module's own mode-change check runs only when everything
        // is idle.
        if (isIdle() && isChangeModeAccessible(modeKey) && !recordingVideoForbid) {
            CameraModePreference cameraModePreference = (CameraModePreference)
                    mSettingOutProxy.getCameraPreference("pref_camera_module_key");
            // Selecting the current mode changes nothing and returns false, so true always means a
            // new mode key was stored.
            if (!cameraModePreference.getValue().equals(modeKey)) {
                cameraModePreference.setValue(modeKey);
                modeChanged = true;
            }

        } else if (recordingVideoForbid) {
            // Only a thermal refusal is reported to the user; a busy or refused mode change just
            // logs and returns false.
            mCameraUI.sendMessageToUi(10312, R.string.high_temperature_forbid_video_recording,
                    0, null);
        }
        if (!modeChanged) {
            LogUtil.i(TAG, "changeModeTo skipped ");
        }
        return modeChanged;
    }


    /**
     * Checks only the module's own mode-change state.
     */
    private boolean isChangeModeAccessible(String modeKey) {
        if (mModuleStatusAcquirer == null) {
            LogUtil.i(TAG, " isChangeModeAccessible mModuleStatusAcquirer null");
            return false;
        } else {
            return mModuleStatusAcquirer.isChangeModeAccessible(modeKey);
        }
    }


    public boolean setFilterId(int filterId) {
        boolean isFilterChanged = false;
        // Returns true whenever idle, even if the filter id is unchanged, because the value is
        // written unconditionally.
        if (isIdle()) {
            setPreferenceValueToKey("pref_filter_key", String.valueOf(filterId));
            isFilterChanged = true;
        }
        return isFilterChanged;
    }

    public void setPreferenceValueToKey(String name, String value) {
        // Delegates without a null check, so it needs the settings collaborator bound.
        mSettingOutProxy.setPreferenceValueToKey(name, value);
    }

    /**
     * Opens the gallery (type 1) or the video player (type 2) for the given uri.
     */
    public void tryToLaunchActivity(FragmentActivity activity, Uri uri, int type) {
        // A placeholder uri means the media is not saved yet, so both gallery and player launches
        // are ignored.
        if (StorageTools.isPlaceholderUri(uri)) {
            LogUtil.v(TAG, "[tryToLaunchActivity] before save done, ignore mCurrentUri = "
                    + uri);
            return;
        }

        LogUtil.d(TAG, "[tryToLaunchActivity] type = " + type + ", uri = " + uri);

        Intent intent = null;
        if (type == 1) {
            // The gallery path needs a real uri to find its media id and MIME type.
            if (uri == null) {
                return;
            }
            String mimeType = activity.getContentResolver().getType(uri);
            LogUtil.v(TAG, "tryToLaunchActivity mime type = " + mimeType);
            // ContentUris.parseId reads the trailing numeric id of the content uri, used to ask
            // whether that media is still being processed.
            long mediaId = ContentUris.parseId(uri);
            Uri processingUri = null;
            // For media still in processing, the gallery gets a processing uri from the Photos OEM
            // API and the algorithm foreground service is started while it views the media.
            if (ProcessingMediaManager.getInstance().get(mediaId) != null) {
                processingUri = PhotosOemApi.getQueryProcessingUri(activity.getApplicationContext(), mediaId);
                Intent foregroundAlgoService = new Intent(activity, AlgoForegroundService.class);
                LogUtil.d(TAG, "launchGallery, startForegroundService");
                ContextCompat.startForegroundService(activity, foregroundAlgoService);
            }

            LogUtil.v(TAG, "tryToLaunchActivity processing photo mime type = " + mimeType);
            // The gallery intent carries whether the camera is in secure mode and whether the UI
            // is landscape.
            intent = LaunchActivityUtil.loadGalleryIntent(activity, uri, mimeType, mSettingOutProxy.isSecureCamera(),
                    (StorageContext) mStorageProxy, mCameraUI.isLandscapeMode());
            // The processing uri is added as an extra only when the media was found in processing.
            if (processingUri != null) {
                LogUtil.i(TAG, "tryToLaunchActivity: processing_uri_intent_extra=" + processingUri);
                intent.putExtra("processing_uri_intent_extra", processingUri);
            }

            AnalyticsManager.getInstance().logOpenGalleryEvent(false);
        } else if (type == 2) {
            // The video player prefers the settings' media store output uri and falls back to the
            // given uri, but the MIME type is always read from the given uri.
            Uri outPut = mSettingOutProxy.getMediaStoreOutPut();
            if (outPut == null) {
                outPut = uri;
            }
            intent = LaunchActivityUtil.loadVideoPlayerIntent(outPut, activity.getContentResolver
                    ().getType(uri));
        }
        if (intent != null) {
            // Read permission is granted so the target app can open the content uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // A CPU boost is requested on every launch attempt, including those where no intent was
        // built.
        CpuScheduler.executeSched("launch_gallery", 500);
        int taskSize = AlgoPostTask.getTaskSize();
        LogUtil.i(TAG, "taskSize: " + taskSize);
        if (taskSize > 0) {
            final int keep_time_factor = 2000;
            // Keep time grows with queued post-processing tasks; for example, 3 pending tasks give
            // 3 × 2000 = 6000 for the thermal config.
            int confKeep = taskSize * keep_time_factor;
            CpuScheduler.executeSched("THERMAL_CONFIG_FOR_30FPS", confKeep);
            LogUtil.i(TAG, "confKeep: " + confKeep);
        }
        try {
            LogUtil.i(TAG, "tryToLaunchActivity: " + intent);
            // Gallery launches first record the jump time and upload capture timing, which
            // requires the activity to be a CameraActivity, then wait for a result with the
            // gallery request code.
            if (type == 1) {
                ((CameraActivity) activity).captureTimeInfo.setJumpToGalleryTimeStamp(System.currentTimeMillis());
                ((CameraActivity) activity).uploadCaptureTimeInfo();
                activity.startActivityForResult(intent, IntentUtils.REQUEST_CODE_LAUNCH_GALLERY);
            } else {
                activity.startActivity(intent);
            }
            // Both launches replace the enter animation with the zoom-in animation.
            activity.overridePendingTransition(R.anim.anim_zoom_in, 0);

        } catch (Exception e) {
            LogUtil.e(TAG, "tryToLaunchActivity error "
                    + " type = " + type
                    + " uri = " + uri, e);
            // Only a gallery launch is retried: the package restriction is cleared so any app that
            // matches the intent can handle it, and a second failure is just logged.
            if (intent != null && type == 1) {
                try {
                    LogUtil.e(TAG, "tryToLaunchActivity: retry LAUNCH_GALLERY");
                    intent.setPackage(null);
                    activity.startActivityForResult(intent, IntentUtils.REQUEST_CODE_LAUNCH_GALLERY);
                } catch (Exception ex) {
                    LogUtil.e(TAG, "tryToLaunchActivity: retry failed", ex);
                }
            }
        }
    }

    @Override
    public void postMessageToMode(int msgId, int msgType, Object obj, int destination) {
        // Messages are dropped silently when no module input is bound.
        if (mModuleInput != null) {
            mModuleInput.postMessageToMode(msgId, msgType, obj, destination);
        }
    }

    public void onRestoreClicked() {
        if (!mBinded) {
            LogUtil.i(TAG, "the downcall has not been binded");
            return;
        }
        // UI defaults are restored before the settings, so the filter and colour-mode views are
        // hidden first; the settings restore then runs without checking that the settings
        // collaborator is bound.
        if (mCameraUI != null) {
            mCameraUI.hideFilterOnRestoreDefaults();
            mCameraUI.hideColorModeOnRestoreDefaults();
            mCameraUI.doRestoreDefault();
        }
        mSettingOutProxy.doRestoreDefaultSetting();
        // After the settings are restored the current mode is told through message 10507.
        postMessageToMode(10507, 0, null, 0);
    }

    public boolean onRecordLocationClicked() {
        // Returns the UI's location permission check, with no binding guard.
        return mCameraUI.checkLocationPermission();
    }

    public void onTeleHelperViewSurfaceTextureAvailable(SurfaceTexture texture) {
        // Forwarded without the mBinded guard, so it needs mModuleInput bound before the surface
        // texture becomes available.
        mModuleInput.handleTeleHelperViewSurfaceTextureAvailable(texture);
    }
}
