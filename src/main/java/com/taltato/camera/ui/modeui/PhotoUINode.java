/*
 * Drives the photo mode overlay: a beauty button for the front camera, document-scan corner
 * updates, a detection result for message 10301, and hints on the first preview. onModeOpen
 * inflates the layout and reads the stored beauty level. The button then cycles through three
 * beauty types and writes each choice back to the beauty preference. handleModeMessage decodes
 * mode messages and forwards them to mCameraUI. isCapturing pairs the capture start and end calls.
 */
package com.taltato.camera.ui.modeui;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.BeautyUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

public class PhotoUINode extends AbstractModeUINode {
    private boolean isCapturing = false;
    private static String TAG = "PhotoUINode";
    private ImageView mBeautyBtn;
    private int mCurrentBeautyType;

    public PhotoUINode(ViewGroup parent, CameraUIContext cameraUIContext,
            UiEventProxy uiEventProxy) {
        super(parent, cameraUIContext, uiEventProxy);
    }

    @Override
    public void onCameraIdChanged(int newCameraId) {
        super.onCameraIdChanged(newCameraId);
        // Relies on mBeautyBtn from onModeOpen. A camera switch re-checks whether the button may
        // show.
        updateBeautyBtnVisibility(newCameraId);
        LogUtil.i(TAG, "onCameraIdChanged: " + newCameraId);
        mCameraUI.dismissColorModeOnboarding();
    }

    @Override
    public void onCameraModeChange(int cameraMode) {
        super.onCameraModeChange(cameraMode);
    }

    @Override
    public View onModeOpen(LayoutInflater inflater, ViewGroup parent) {
        View view = (ViewGroup) inflater.inflate(R.layout.photo_ui_layout, parent, false);
        int cameraId = mCameraUI.getCameraId();
        mBeautyBtn = view.findViewById(R.id.bokeh_beauty_btn);
        updateBeautyBtnVisibility(cameraId);
        // A missing stored level counts as 0. A non-numeric one makes parseInt throw
        // NumberFormatException.
        final String beautyLevel = mSettingContext.getPreferenceValueFromKey("pref_portrait_beauty_key");
        mCurrentBeautyType = BeautyUtil.getBeautyType(beautyLevel != null ? Integer.parseInt(beautyLevel) : 0);
        mBeautyBtn.setImageResource(BeautyUtil.getBeautyRes(mCurrentBeautyType));
        mBeautyBtn.setOnClickListener(v -> {
            // Cycles the type 0, 1, 2 and back to 0. The icon, a hint message and the stored
            // preference follow each step.
            mCurrentBeautyType = (mCurrentBeautyType + 1) % 3;
            mBeautyBtn.setImageResource(BeautyUtil.getBeautyRes(mCurrentBeautyType));
            mCameraUI.sendMessageToUi(10500, BeautyUtil.getBeautyTypeHintRes(mCurrentBeautyType), 0, null);
            mCameraUI.setPreferenceValueToKey("pref_portrait_beauty_key", String.valueOf(BeautyUtil.getBeautyTypeValue(mCurrentBeautyType)));
        });
        return view;
    }

    private void updateBeautyBtnVisibility(int cameraId) {
        // All three must hold: a front camera, product support for front beauty, and not a
        // third-party launch.
        if (Utils.isFrontCamera(cameraId) && ProductConfig.isPhotoSupportBeautyFront && !mCameraUI.isThirdParty()) {
            mBeautyBtn.setVisibility(View.VISIBLE);
        } else {
            mBeautyBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onModeClose() {
        // Clears any document-scan outline when leaving the mode.
        mCameraUI.onDetectedDocScanUpdate(null);
    }

    @Override
    public void onModeUiHide() {
        uninit(mAnimType);
        mCameraUI.dismissColorModeOnboarding();
    }

    @Override
    public void onModeUiShow() {
        show(mAnimType);
    }

    @Override
    public void onImageCaptureStart() {
        // The flag makes repeated start calls report processing only once, paired with
        // onImageCaptureEnd.
        if (!isCapturing) {
            isCapturing = true;
            mCameraUI.onImageProcessingStarted();
        }
    }

    @Override
    public void doRestoreDefault() {
        super.doRestoreDefault();
        // Runs before the setting thread restores the preferences, so the stored level is still
        // the old one here. The type is reset with the icon, to the default type 0.
        mCurrentBeautyType = 0;
        mBeautyBtn.setImageResource(R.drawable.ic_bokeh_beauty);
    }

    @Override
    public void onImageCaptureEnd() {
        if (isCapturing) {
            isCapturing = false;
            mCameraUI.onImageProcessingStopped();
        }
    }
    @Override
    public void handleModeMessage(int messageId, int type, Object obj) {
        switch (messageId) {
            case 10300:
                // type 1 marks a detected document; any other value clears the outline below.
                boolean found = type == 1 ? true : false;
                String result = (String) obj;
                String[] scanResultArray = null;
                Point[] points = null;
                if (LogUtil.isLoggable(2)){LogUtil.v(TAG, "onModeDataOut: found = " + found + ", result is null ? " + (result == null));}
                // Four corners, each encoded as "<x>x<y>" and separated by commas
                if (result != null && (scanResultArray = result.split(",")).length == 4) {
                    points = new Point[scanResultArray.length];
                    for (int i = 0; i < scanResultArray.length; i++) {
                        if (LogUtil.isLoggable(2)){LogUtil.v(TAG, "onModeDataOut: scanResult = " + scanResultArray[i]);}
                        // "120x340" splits into "120" and "340", giving Point(120, 340). A part
                        // with no x makes pointStrs[1] throw ArrayIndexOutOfBoundsException.
                        String[] pointStrs = scanResultArray[i].split("x");
                        points[i] = new Point(Integer.parseInt(pointStrs[0]), Integer.parseInt(pointStrs[1]));
                    }
                }
                // Anything but a found result with exactly four parsed corners clears the outline.
                if (found && points != null) {
                    mCameraUI.onDetectedDocScanUpdate(points);
                } else {
                    mCameraUI.onDetectedDocScanUpdate(null);
                }
                break;
            case 10301:
                // A null payload is passed on as false.
                mCameraUI.onAsdResultUpdate(type, obj != null ? (boolean) obj : false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        com.taltato.camera.ui.utils.Utils.setOrientation(mContentView, orientation, true);
    }
    @Override
    public void onVideoCaptureStart() {
        hideContentView();
    }
    @Override
    public void onVideoCaptureStop() {
        LogUtil.i(TAG, "onVideoCaptureStop: ");
        showContentView();
    }
    @Override
    public void onFirstPreviewArrived() {
        LogUtil.i(TAG, "onFirstPreviewArrived: ");
        super.onFirstPreviewArrived();
        int lensType = mCameraUI.isNeedHighPicToastOnFirstPreview();
        // A value of zero or less means no hint is pending, and the flag is left untouched.
        if (lensType > 0) {
            String highPictureSize = mCameraUI.getPreferenceValueFromKey("pref_camera_high_picture_size_key");
            boolean showToast = !mCameraUI.isFrontCam() && "on".equals(highPictureSize);

            // && binds tighter than ||. With lensType 1 the message goes only when showToast
            // holds, meaning a rear camera with high picture size "on". With lensType 2 or more it
            // always goes, carrying 1 or 0 for showToast. For example, lensType 1 on the front
            // camera sends nothing, yet the flag is still reset below.
            if (lensType == 1 && showToast || lensType > 1) {
                mCameraUI.sendMessageToUi(205, 10315, showToast ? 1 : 0, null);
            }
            mCameraUI.resetNeedHighPicToastOnFirstPreviewFlag();
        }

        // Asks for the color mode guide only while it has not been recorded as shown.
        if (mCameraUI.shouldShowColorModeGuide() && !mCameraUI.hasGuideShown("color_mode_guide")) {
            mCameraUI.sendMessageToUi(107, 8, 0, null);
        }
    }
}
