/*
 * Supplies default behavior for camera features: it keeps the context and key given at
 * construction, records the sub-mode, orientation, enable flag and preview bounds as callbacks
 * arrive, and leaves most lifecycle callbacks empty for subclasses to override. When the camera id
 * changes, it looks up that camera's characteristics from the shared device info manager and
 * passes them to the setCameraCharacteristics hook. Status monitors are reached through the module
 * reference's feature manager.
 */
package com.taltato.cameracore.context.module.feature;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.setting.CameraDeviceInfoManager;
import com.taltato.common.utils.LogUtil;

public abstract class BaseFeature implements IFeature {
  private static final String TAG = "BaseFeature";
  /**
   * -1 marks that no camera has been seen yet, so the first onCameraIdChange with any real id
   * triggers a characteristics lookup.
   */
  protected int mCameraId = -1;
  protected final Rect mPreviewRect = new Rect();
  protected int mKey;
  protected int mDisplayOrientation;
  protected boolean isEnable;
  protected int mSubModeId;
  protected IModuleRequester mModuleRequester;
  protected IModuleReference mModuleReference;
  protected Context mContext;

  public BaseFeature(Context context, int key) {
    mContext = context;
    mKey = key;
  }

  @Override
  public void onModeOpen(int subModeId) {
    mSubModeId = subModeId;
  }

  @Override
  public void onModeClose(int subModeId) {
  }

  @Override
  public void onResume() {
  }

  @Override
  public void onPause() {
  }

  @Override
  public void beforeCameraChange(int cameraFrom, int cameraTo) {
  }

  @Override
  public void onCameraIdChange(int cameraId) {
    // A repeated call with the current id does nothing, so characteristics are fetched only when
    // the camera actually changes.
    if (mCameraId != cameraId) {
      mCameraId = cameraId;
      setCameraCharacteristics(CameraDeviceInfoManager.getInstance().getCameraCharacteristics(cameraId));
    }
  }

  @Override
  public void onOrientationChanged(final int orientation) {
    mDisplayOrientation = orientation;
  }

  @Override
  public boolean isSupport(int subMode) {
    return true;
  }

  @Override
  public void setModuleInteract(IModuleReference proxy, IModuleRequester requester) {
    // The first non-null proxy and requester are kept, and later calls cannot replace them. A null
    // argument leaves the field open for a later call.
    if (mModuleReference == null) {
      mModuleReference = proxy;
    }
    if (mModuleRequester == null) {
      mModuleRequester = requester;
    }
  }

  @Override
  public void updatePreviewRect(Rect mPreviewRect) {
    if (!this.mPreviewRect.equals(mPreviewRect)) {
      if (LogUtil.sEnableLog) {
        LogUtil.d(TAG, "[updatePreviewRect] rect = " + mPreviewRect);
      }
      // The values are copied into this feature's own Rect instead of keeping the caller's object.
      this.mPreviewRect.set(mPreviewRect);
    }
  }

  @Override
  public void setEnable(boolean enable) {
    this.isEnable = enable;
  }

  @Override
  public boolean isEnable() {
    return this.isEnable;
  }

  @Override
  public int getKey() {
    return mKey;
  }

  @Override
  public void onDeviceStateChange(final DeviceState deviceState) {
  }

  @Override
  public void onUpdateFocusAndFaceUI(boolean mUpdateFocusAndFaceUI) {
  }

  /**
   * Subclasses override this to read per-camera capabilities; the base version only logs.
   */
  protected void setCameraCharacteristics(CameraCharacteristics cameraCharacteristics) {
    LogUtil.d(TAG, "setCameraCharacteristics called in base feature");
  }

  protected StatusMonitor getStatusMonitor(IModuleReference mModuleReference) {
    // This uses the setting proxy's camera id, not mCameraId.
    final int cameraId = mModuleReference.getSettingProxy().getCameraId();
    return mModuleReference.getFeatureManager().getStatusMonitor(cameraId);
  }

  protected StatusMonitor getStatusMonitorSingleton(IModuleReference mModuleReference) {
    return mModuleReference.getFeatureManager().getStatusMonitorSingleton();
  }
}
