/*
 * Runs the standard panorama capture screen with an IPanoramaView inflated from pano_view. The
 * view is initialized on the first preview, or in showContentView if the mode-more panel is
 * showing at that point, and uninitialized when the UI hides. mCapturing guards capture start and
 * end, which send the same command with 0 and then 1. Message type 16 only stores a preview
 * bitmap. Each later type 17 hint string pushes that bitmap to the view, raises warnings and the
 * slow-down hint, and moves the capture track.
 */
package com.taltato.camera.ui.modeui;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.common.utils.LogUtil;

public class CameraPanoramaUINode extends AbstractModeUINode {
    private static final String TAG = "CAM_CameraPanoramaUINode";
    private IPanoramaView mPanoramaView;
    private boolean mCapturing;
    private boolean isFirst = true;
    private Point mInitOffset;
    private Bitmap mPreviewBitmap = null;
    private boolean mInitAfterContentShow = false;

    public CameraPanoramaUINode(ViewGroup parent, CameraUIContext cameraUI, UiEventProxy uiEventProxy) {
        super(parent, cameraUI, uiEventProxy);
    }

    @Override
    public View onModeOpen(LayoutInflater inflater, ViewGroup container) {
        return initUiNodeComponent();
    }

    @Override
    public void onModeClose() {
        LogUtil.i(TAG, "onModeClose: " + mCapturing);
        // Issued on every close, before any active capture is ended.
        mCameraUI.handleNodeRequirement(325, -1, -1, null);
        if (mCapturing) {
            onImageCaptureEnd();
        }
        uninit();
    }

    @Override
    public void onModeUiShow() {
        super.onModeUiShow();
    }

    @Override
    public void onFirstPreviewArrived() {
        if (mPanoramaView != null) {
            if (mCameraUI.isModeMoreShowing()) {
                mInitAfterContentShow = true;
            } else {
                mPanoramaView.init(mPanoramaViewListener, mCameraUI.getSettingContext().getPictureSize());
            }
        }
    }

    @Override
    public void onModeUiHide() {
        super.onModeUiHide();
        mInitAfterContentShow = false;
        // Sends the same value onImageCaptureEnd uses, whether or not a capture is running.
        mCameraUI.sendCommand(29, 1, 0, null, 0);
        if (mPanoramaView != null) {
            mPanoramaView.unInit();
        }
    }

    @Override
    public void onImageCaptureStart() {
        if (!mCapturing) {
            mCapturing = true;
            mCameraUI.sendCommand(29, 0, 0, null, 0);
            mCameraUI.handleNodeRequirement(325, -1, -1, null);
            // Shows the keep-line hint through sendCommand, with 200 as the last argument;
            // showCaptureInfo instead calls handleNodeRequirement directly.
            mCameraUI.sendCommand(10336,
                    R.string.panorama_move_keep_line, 0, null, 200);
            if (mPanoramaView != null) {
                mPanoramaView.startCapture();
            }
        }
    }

    @Override
    public void onImageCaptureEnd() {
        if (mCapturing) {
            mCapturing = false;
            mCameraUI.sendCommand(29, 1, 0, null, 0);
            if (mPanoramaView != null) {
                mPanoramaView.stopCapture();
            }
        }
    }

    @Override
    public void handleModeMessage(int type, int extra, Object obj) {
        if (mPanoramaView == null) return;
        switch (type) {
            case 20:
                mCameraUI.onImageProcessingStarted();
                break;
            case 19:
                mCameraUI.sendCommand(314, 0, 0, null, 0);
                break;
            case 21:
                mCameraUI.onImageProcessingStopped();
                break;
            case 16: {
                // Only stored here; it reaches the view with the next type 17 message.
                mPreviewBitmap = (Bitmap) obj;
                break;
            }
            case 17: {
                // "hintcode,direction,x,y"
                String tmp = (String) obj;
                // Expects four comma-separated integers. Fewer fields throw
                // ArrayIndexOutOfBoundsException, and a non-numeric field throws
                // NumberFormatException. For example, "32896,1,12,-60" gives hintcode 0x8080,
                // direction 1, x 12 and y -60.
                String[] infos = tmp.split(",");
                int hintcode = Integer.parseInt(infos[0]);
                final int direction = Integer.parseInt(infos[1]);
                final int x = Integer.parseInt(infos[2]);
                final int y = Integer.parseInt(infos[3]);
                boolean tooFast = false;
                // The whole hint is ignored until a preview bitmap has been received.
                if (mPreviewBitmap != null) {
                    if (hintcode > 0x08000) {
                        // A check passes only when bit 0x8000 and its flag bit are both set. Only
                        // the 0x8080 flag sets tooFast; the shake flags are only logged, and
                        // move-back shows text without setting it.
                        if ((hintcode & 0x08020) > 0x08000) {
                            LogUtil.d(TAG, "Warning shake too big!");
                        }
                        if ((hintcode & 0x08010) > 0x08000) {
                            LogUtil.d(TAG, "Warning shake small!");
                        }
                        if ((hintcode & 0x08100) > 0x08000) {
                            LogUtil.d(TAG, "Warning move back!");
                            showCaptureInfo(R.string.panorama_arcsoft_warn_back);
                        }
                        if ((hintcode & 0x08080) > 0x08000) {
                            LogUtil.d(TAG, "Warning move a little quick!");
                            showCaptureInfo(R.string.panorama_move_slow);
                            tooFast = true;
                        }
                    }

                    mPanoramaView.updatePreview(mPreviewBitmap);
                    // tooFast is recomputed for each message, so the slow-down hint follows the
                    // latest hint code.
                    mPanoramaView.onPanoSlowDownHint(tooFast, false);
                    // Only directions 0 and 1 check drift and move the track; other values still
                    // update the preview and the slow-down hint.
                    if (direction == 0 || direction == 1) {
                        // Continuing the example with a 480-pixel preview, the limit is 48 and y
                        // -60 is below -48, so warn-down shows.
                        final int offsetLimit = getOffsetLimit();
                        if (y > offsetLimit) {
                            showCaptureInfo(R.string.panorama_arcsoft_warn_up);
                        } else if (y < -offsetLimit) {
                            showCaptureInfo(R.string.panorama_arcsoft_warn_down);
                        }
                        mPanoramaView.onMove(new Point(x, y), direction);
                    }
                }
            }
            break;
        }
    }

    @Override
    public void hideContentView() {
        super.hideContentView();
        if (mPanoramaView != null) {
            mPanoramaView.handleSmallPreviewShow(false);
        }
    }

    @Override
    public void showContentView() {
        super.showContentView();
        if (mPanoramaView != null) {
            if (mInitAfterContentShow) {
                mInitAfterContentShow = false;
                mPanoramaView.init(mPanoramaViewListener, mCameraUI.getSettingContext().getPictureSize());
            } else {
                mPanoramaView.handleSmallPreviewShow(true);
            }

        }
    }

    protected View initUiNodeComponent() {
        if (mContentView == null) {
            // The inflated layout is cast both to IPanoramaView and to View, so it must be both.
            mPanoramaView = (IPanoramaView) mInflater.inflate(R.layout.pano_view, mParent, false);
            mContentView = (View) mPanoramaView;
            mPanoramaView.initAnimation(mPanoramaViewListener);
        }
        return mContentView;
    }

    /**
     * Called only inside the mPreviewBitmap null check; gives a tenth of the height, rounded down.
     */
    private int getOffsetLimit() {
        return mPreviewBitmap.getHeight() / 10;
    }

    /**
     * Same bridge as the night node: state 32 and -33 bracket a direction switch, and the other
     * callbacks pass straight through.
     */
    private IPanoramaView.PanoramaViewListener mPanoramaViewListener = new IPanoramaView.PanoramaViewListener() {
        @Override
        public boolean isDirectionSwitchAccessible() {
            return mCameraUI.getUiEventProxy().isUIAccessible();
        }

        @Override
        public void onPanoDirectionSwitchStart() {
            mCameraUI.moveToState(32);
        }

        @Override
        public void onPanoDirectionSwitchEnd(int mode) {
            mCameraUI.getUiEventProxy().onPanoDirectionSwitched(mode);
            mCameraUI.moveToState(-33);
        }

        @Override
        public void onPanoramaViewInited(int mode, int cplanewidth) {
            mCameraUI.getUiEventProxy().onPanoramaViewInited(mode, cplanewidth);
        }

        @Override
        public void requestUINode(int type, int index, int requirement, Object note) {
            mCameraUI.handleNodeRequirement(type, index, requirement, note);
        }
    };

    public interface PanoramaUINodeInterface {
        void onPanoDirectionSwitched(int mode);

        void onPanoramaViewInited(int mode, int cplaneWidth);
    }

    /**
     * Guidance ids go out as node requirement 10336, with the resource id as the index.
     */
    private void showCaptureInfo(int resId) {
        mCameraUI.handleNodeRequirement(10336, resId, 0, null);
    }

}
