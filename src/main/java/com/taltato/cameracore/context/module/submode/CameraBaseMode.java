/*
 * Supplies default behaviour for a Camera2 capture mode. Most lifecycle, shutter and state hooks
 * are no-ops or fixed answers, while settings, orientation, mirroring and the camera device come
 * from the module reference and requester. Preview output is set up in two steps that share the
 * mTexturePreviewSurface field. configOutputStream builds the preview output configuration, either
 * wrapping a given SurfaceTexture or deferring it by size. configPreview later attaches the
 * texture to a deferred configuration, finalizes it on the session and makes the surface a target
 * of the preview request. open runs onOpen before marking the mode opened, while close clears the
 * flag, saves state and then runs onClose.
 */
package com.taltato.cameracore.context.module.submode;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Bundle;
import android.util.Size;
import android.view.Surface;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.setting.Utils;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.List;

public class CameraBaseMode extends AbstractMode {

    private static final String TAG = "CameraBaseMode";

    /**
     * When this is set and extra photo logos are enabled in the product config,
     * onJpegPictureCallback tags saved photos with the "hdr" logo id. It takes precedence over
     * mAiScene.
     */
    protected boolean mHdrScene = false;
    /**
     * Gives the "ai" logo id only when mHdrScene is false.
     */
    protected boolean mAiScene = false;

    public CameraBaseMode(int id, IModuleReference moduleReference,
            IModuleRequester moduleRequester) {
        super(id, moduleReference, moduleRequester);
    }

    @Override
    public void setStreamConfigChanged(boolean changed) {
        LogUtil.d(TAG, "setStreamConfigChanged = " + mStreamConfigChanged);
        mStreamConfigChanged = changed;
    }

    @Override
    public boolean isStreamConfigChanged() {
        return mStreamConfigChanged;
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        LogUtil.i(TAG, "onFirstPreviewArrived: ");
        super.onFirstPreviewFrameArrived();
    }

    @Override
    public int getCaptureTemplateType() {
        return CameraDevice.TEMPLATE_PREVIEW;
    }

    @Override
    public int getSessionType() {
        return SessionConfiguration.SESSION_REGULAR;
    }

    @Override
    public void onOpen(Bundle bundle) {
        // Caches the display orientation and output interface from the module reference. If the
        // stream configuration has not changed, the first-preview callback fires at once instead
        // of waiting for a real frame.
        mDisplayOrientation = mModuleReference.getOrientation();
        mOutputInterface = mModuleReference.getModuleOutput();
        if (!isStreamConfigChanged()) {
            LogUtil.d(TAG, "simulate init first preview arrived for loading plugin...");
            onFirstPreviewFrameArrived();
        }
    }

    @Override
    public void onSharedPreferenceChanged(String pref, String value) {

    }

    @Override
    public void open(Bundle args) {
        // onOpen runs before mOpened is set, so isOpened still reports false during onOpen.
        onOpen(args);
        this.mOpened = true;
    }

    @Override
    public void close(Bundle args) {
        // The flag is cleared first, so isOpened already reports false while state is saved and
        // onClose runs.
        this.mOpened = false;
        onSaveInstanceState(args);
        onClose(args);
    }

    @Override
    public void onClose(Bundle args) {
        super.onClose(args);
        LogUtil.d(TAG, "CameraBaseOnClose");
        if (mModuleRequester != null) {
            // Passing nulls clears the mode's preview capture callback on the requester.
            mModuleRequester.registryModePreviewCaptureCallback(null, null);
        }
    }

    @Override
    public boolean isCaptureAccessible() {
        return true;
    }

    @Override
    public boolean isFrontCam() {
        return mFrontCam;
    }

    @Override
    public boolean isSupportBurstCapture() {
        return false;
    }

    @Override
    public boolean isModeAllowPreviewPhoto() {
        return false;
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy: ");
    }

    @Override
    public String getPreferenceValueForKey(String key) {
        // Each call reads through the module's setting proxy; nothing is cached here.
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey(key);
    }

    @Override
    public void onPreviewStarted() {
        LogUtil.i(TAG, "onPreviewStarted: ");
    }

    @Override
    public void onCameraIdChanged(int cameraId) {

    }

    @Override
    public void onCameraIdWillChange(int cameraId) {
        LogUtil.i(TAG, "onCameraIdWillChange: " + cameraId);
        // The front-camera flag is updated before the switch, so isFrontCam answers for the new
        // camera id from this point on.
        mFrontCam = Utils.isFrontCamera(cameraId);
    }

    @Override
    protected boolean isThirdParty() {
        return mModuleRequester.isThirdParty();
    }

    @Override
    public void onSaveInstanceState(Bundle args) {

    }

    public StoragePacket onJpegPictureCallback(JpegData jpegData,
            boolean isFinalImage) {
        // isFinalImage is not read here. Example: with the logo option on and both scene flags
        // true, logoId becomes "hdr". With the option off, neither scene logo is chosen, whatever
        // the flags say.
        String logoId = "";
        if (ProductConfig.isSupportMoreLogoInPhotos) {
            if (mHdrScene) {
                logoId = "hdr";
            } else if (mAiScene) {
                logoId = "ai";
            }
        }
        return addPhotoToStorage(jpegData, logoId);
    }

    @Override
    public int getModeId() {
        return mModeId;
    }

    @Override
    public boolean isOpened() {
        return mOpened;
    }

    @Override
    public void onPreCapture() {

    }

    @Override
    protected void configCaptureOrientation(CaptureRequest.Builder builder, int orientation) {
        // Writes the orientation straight into the JPEG orientation key of the given builder.
        builder.set(CaptureRequest.JPEG_ORIENTATION, orientation);
    }

    @Override
    public void onOrientationChanged(int newOrientation) {
    }

    @Override
    public int getCaptureOrientation() {
        return mModuleReference.getSettingProxy().getCaptureOrientation();
    }

    @Override
    public boolean isMirror() {
        return mModuleRequester.isMirror();
    }

    @Override
    public void onTimerCancel() {
    }

    @Override
    public boolean onShutterButtonClick() {
        return true;
    }

    @Override
    public void onThirdPartyConfirmClick() {
    }

    @Override
    public boolean onLongPressShutterButton() {
        return true;
    }

    @Override
    public void onLongPressShutterButtonCanceled() {
    }

    @Override
    public boolean isCapturing() {
        return false;
    }

    @Override
    public boolean isIdle() {
        return true;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size pictureSize, CaptureRequest.Builder previewRequestBuilder) {
        return null;
    }

    @Override
    public void onZoomChanged(float ev) {

    }

    @Override
    public void onThirdPartyReviewFinished() {

    }

    @Override
    public void onSessionConfigured(boolean stateChanged) {
    }

    @Override
    public void onCameraError() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public String toString() {
        return "{mode: " + getClass().getName().substring(31) + "@" + Integer.toHexString(hashCode()) + ", id: " + mModeId + "}";
    }

    /**
     * This is the preview surface owned by this mode. configOutputStream or configPreview creates
     * it, each new configOutputStream call releases and replaces it, and getTexturePreviewSurface
     * returns it.
     */
    protected Surface mTexturePreviewSurface = null;

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewSurface, Size previewSize, Size pictureSize, CaptureRequest.Builder previewRequestBuilder) {
        List<OutputConfiguration> outputConfigList = new ArrayList<>();
        OutputConfiguration config;
        LogUtil.i(TAG, "configOutputStream: " + previewSize);
        if (mTexturePreviewSurface != null) {
            // A surface left from an earlier configuration is released before a new one is made,
            // so this mode holds at most one wrapper at a time.
            mTexturePreviewSurface.release();
            mTexturePreviewSurface = null;
        }

        if (previewSurface == null) {
            /* no texture yet: a deferred output configuration is used */
            config = new OutputConfiguration(previewSize, SurfaceTexture.class);
        } else {
            // Wrapping the texture here completes the output at session creation, so configPreview
            // finds no surface-less configuration to fill.
            mTexturePreviewSurface = new Surface(previewSurface);
            LogUtil.i(TAG, "configOutputStream: " + mTexturePreviewSurface);
            config = new OutputConfiguration(mTexturePreviewSurface);
        }
        LogUtil.i(TAG, "configOutputStream: " + config);
        // The returned list holds exactly one entry, the preview output.
        outputConfigList.add(config);
        return outputConfigList;
    }

    @Override
    public void configPreview(CameraCaptureSession currentSession, CaptureRequest.Builder previewRequestBuilder, List<OutputConfiguration> sessionConfigList, SurfaceTexture oldSfTexture) {
        LogUtil.i(TAG, "reconfigTexturePreview: ");
        // A live session, the configurations used to build it and the texture are all required; if
        // any is null, no target is added to the request.
        if (currentSession == null || sessionConfigList == null || oldSfTexture == null) {
            return;
        }
        try {
            LogUtil.i(TAG, "reconfigTexturePreview: " + oldSfTexture);
            boolean needToFinalizeOC = false;
            // The field is null only after a deferred configOutputStream or a release. The first
            // configuration without a surface receives the texture's surface, and the loop stops
            // there.
            if (mTexturePreviewSurface == null) {
                for (OutputConfiguration config : sessionConfigList) {
                    if (config.getSurface() == null) {
                        mTexturePreviewSurface = new Surface(oldSfTexture);
                        config.addSurface(mTexturePreviewSurface);
                        LogUtil.i(TAG, "reconfigTexturePreview: " + mTexturePreviewSurface);
                        needToFinalizeOC = true;
                        break;
                    }
                }
            }
            if (needToFinalizeOC) {
                // Finalizing happens only when a surface was just added, since a configuration
                // that already holds its surface has nothing to finalize.
                currentSession.finalizeOutputConfigurations(sessionConfigList);
            }
        } catch (CameraAccessException | IllegalStateException exception) {
            // Failures are logged rather than thrown. The surface field may already be set, so the
            // request target below is still added.
            LogUtil.e(TAG, "finalizePreviewOutputConfigs", exception);
        }
        // This runs on both paths, so the preview request targets whichever surface this mode
        // currently holds.
        if (mTexturePreviewSurface != null) {
            LogUtil.i(TAG, "reconfigTexturePreview: " + mTexturePreviewSurface);
            previewRequestBuilder.addTarget(mTexturePreviewSurface);
        }
    }

    @Override
    public void onPreviewCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult totalResult) {
        super.onPreviewCaptureCompleted(session, request, totalResult);
    }

    @Override
    public CaptureRequest.Builder createPreviewRequestBuilder(CameraDevice cameraDevice) {
        // The template comes from getCaptureTemplateType, so a subclass that overrides it changes
        // the preview request without touching this method. On CameraAccessException the error is
        // only logged and null is returned.
        int templateType = getCaptureTemplateType();
        CaptureRequest.Builder builder = null;
        try {
            builder = cameraDevice.createCaptureRequest(templateType);
        } catch (CameraAccessException e) {
            LogUtil.d(TAG, "createPreviewRequestBuild:", e);
        }
        return builder;
    }

    @Override
    protected CaptureRequest.Builder createCaptureRequestBuilder(CameraDevice cameraDevice) {
        CaptureRequest.Builder builder = null;
        try {
            // Still captures always use the still-capture template, independent of
            // getCaptureTemplateType. As with the preview builder, an access failure yields null.
            builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "createCaptureRequestBuild: ", e);
        }
        return builder;
    }

    @Override
    protected CameraDevice getCameraDevice() {
        return mModuleReference.getCameraDevice();
    }

    public Surface getTexturePreviewSurface() {
        LogUtil.i(TAG, "getTexturePreviewSurface: " + mTexturePreviewSurface);
        return mTexturePreviewSurface;
    }
}
