/*
 * Holds the zoom ratio of the current camera and writes it into each capture request the module
 * builds through the features. setCameraCharacteristics resets the state and reads the ratio
 * range, or only a maximum digital zoom on cameras without the ratio key. setZoomRatio clamps to
 * that range and stores the value. It then asks the module to reapply settings and update the
 * preview, and reports the new ratio to the mode and the UI.
 */
package com.taltato.cameracore.context.module.feature.zoom;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Range;

import com.taltato.cameracore.context.module.feature.BaseFeature;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;

/**
 * Zoom of the preview and captures: keeps the ratio within the camera's range, puts it on each
 * request (CONTROL_ZOOM_RATIO where the camera has a ratio range, else a centred crop region) and
 * tells the mode and the UI.
 */
public class ZoomManager extends BaseFeature {
    private static final String TAG = "ZoomManager";
    private static final float DEFAULT_RATIO = 1.0f;

    /**
     * Volatile, so a read on another thread sees the latest value set.
     */
    private volatile float mCurrentRatio = DEFAULT_RATIO;
    private float mMinRatio = DEFAULT_RATIO;
    private float mMaxRatio = DEFAULT_RATIO;
    private boolean mRatioKeySupported;
    private Rect mActiveArray;

    public ZoomManager(Context context, int key) {
        super(context, key);
    }

    @Override
    protected void setCameraCharacteristics(CameraCharacteristics characteristics) {
        // Everything is reset before reading, so a camera that lacks one of the keys never keeps
        // the previous camera's range or active array.
        mCurrentRatio = DEFAULT_RATIO;
        mMinRatio = DEFAULT_RATIO;
        mMaxRatio = DEFAULT_RATIO;
        mRatioKeySupported = false;
        mActiveArray = null;
        if (characteristics == null) {
            return;
        }
        mActiveArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // CONTROL_ZOOM_RATIO_RANGE exists from API 30; a range such as [0.6, 10] lets the ratio go
        // below 1.
        Range<Float> range = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) : null;
        if (range != null) {
            mRatioKeySupported = true;
            mMinRatio = range.getLower();
            mMaxRatio = range.getUpper();
        } else {
            Float maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            if (maxDigitalZoom != null && maxDigitalZoom >= DEFAULT_RATIO) {
                // Without the ratio key the minimum stays 1 and zoom is done by cropping; a
                // maximum under 1 is ignored, leaving the range at [1, 1].
                mMaxRatio = maxDigitalZoom;
            }
        }
        LogUtil.d(TAG, "zoom range [" + mMinRatio + ", " + mMaxRatio + "], ratio key " + mRatioKeySupported);
    }

    @Override
    public void onModeOpen(int subModeId) {
        super.onModeOpen(subModeId);
        IModuleCallback output = getOutput();
        if (output != null) {
            // Reports the upper bound read from the current characteristics each time a mode
            // opens.
            output.onMaxZoomRatioInited(mMaxRatio);
        }
    }

    public void setZoomRatio(float ratio) {
        float clamped = Math.max(mMinRatio, Math.min(mMaxRatio, ratio));
        // With a range of [1, 8], a request of 10 becomes 8; if 8 is already set, nothing is sent
        // or reported.
        if (clamped == mCurrentRatio) {
            return;
        }
        mCurrentRatio = clamped;
        // The field is set before the request is sent, since configCaptureRequest reads it.
        sendSettingChangeRequest();
        if (mModuleRequester != null) {
            mModuleRequester.onZoomChanged(clamped);
        }
        IModuleCallback output = getOutput();
        if (output != null) {
            output.onZoomStateChanged(clamped);
        }
    }

    public void resetZoomRatio() {
        // Unlike setZoomRatio, this sends and reports even when the ratio is already 1, and sets 1
        // without clamping.
        mCurrentRatio = DEFAULT_RATIO;
        sendSettingChangeRequest();
        if (mModuleRequester != null) {
            mModuleRequester.onZoomChanged(DEFAULT_RATIO);
        }
        IModuleCallback output = getOutput();
        if (output != null) {
            output.resetZoomRatio(DEFAULT_RATIO);
        }
    }

    public float getCurrentZoomRatio() {
        return mCurrentRatio;
    }

    /** The crop of rect that shows it zoomed by ratio, centred. */
    public Rect convertZoomRationToCropRegion(Rect rect, float ratio) {
        return Utils.convertZoomRationToCropRegion(rect, ratio);
    }

    @Override
    public CameraCaptureSession.CaptureCallback getRepeatingCaptureCallback() {
        // Zoom reads nothing from repeating results.
        return null;
    }

    @Override
    public void sendSettingChangeRequest() {
        if (mModuleRequester != null) {
            // Asks the module to apply the features' settings, then to update the preview.
            mModuleRequester.configCaptureRequestViaFeatures(this, null);
            mModuleRequester.updatePreview(false);
        }
    }

    @Override
    public void configCaptureRequest(CaptureRequest.Builder builder) {
        if (builder == null) {
            return;
        }
        if (mRatioKeySupported) {
            // Where the ratio key exists only the ratio is set; with neither the key nor an active
            // array, nothing is set.
            builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, mCurrentRatio);
        } else if (mActiveArray != null) {
            builder.set(CaptureRequest.SCALER_CROP_REGION, convertZoomRationToCropRegion(mActiveArray, mCurrentRatio));
        }
    }

    private IModuleCallback getOutput() {
        return mModuleReference == null ? null : mModuleReference.getModuleOutput();
    }
}
