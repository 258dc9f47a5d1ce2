/*
 * Drives the night panorama capture screen through one PanoramaNightView. The view is inflated
 * once, and it is initialized when the first preview arrives, or later in showContentView if the
 * mode-more panel is showing at that moment; it is uninitialized when the mode UI hides.
 * mCapturing guards capture start and end, so the paired commands are sent once per capture. While
 * capturing, handleModeMessage turns engine messages into view updates and guidance text through
 * showCaptureInfo. The view reports back through mPanoramaViewListener, which forwards to the UI
 * context and its event proxy.
 */
package com.taltato.camera.ui.modeui;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.commonui.PanoramaNightView;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.common.utils.LogUtil;

public class CameraPanoramaNightUINode extends AbstractModeUINode {
    private static final String TAG = "CAM_CameraPanoramaUINode";
    /**
     * Also stored as mContentView; every use is null-checked, so calls made before onModeOpen do
     * nothing.
     */
    private PanoramaNightView mPanoramaNightView;
    /**
     * True from onImageCaptureStart until onImageCaptureEnd; both methods check it, so repeated
     * calls are ignored.
     */
    private boolean mCapturing;
    private boolean isFirst = true;
    private Point mInitOffset;
    /**
     * Set by message type 16; while it is null the up/down drift guidance is skipped.
     */
    private Bitmap mPreviewBitmap = null;
    /**
     * Set when the first preview arrives while the mode-more panel is showing, so showContentView
     * runs the postponed init instead of only showing the small preview.
     */
    private boolean mInitAfterContentShow = false;

    public CameraPanoramaNightUINode(ViewGroup parent, CameraUIContext cameraUI, UiEventProxy uiEventProxy) {
        super(parent, cameraUI, uiEventProxy);
    }

    @Override
    public View onModeOpen(LayoutInflater inflater, ViewGroup container) {
        return initUiNodeComponent();
    }

    @Override
    public void onModeClose() {
        // Ends an active capture first, so the end command and stopCapture still run before
        // uninit.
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
        if (mPanoramaNightView != null) {
            if (mCameraUI.isModeMoreShowing()) {
                mInitAfterContentShow = true;
            } else {
                mInitAfterContentShow = false;
                mPanoramaNightView.init(mPanoramaViewListener, mSettingContext.getPictureSize());
            }
        }
    }

    @Override
    public void onModeUiHide() {
        super.onModeUiHide();
        // Drops a pending deferred init, so a later showContentView cannot re-init a view that was
        // just uninitialized.
        mInitAfterContentShow = false;
        if (mPanoramaNightView != null) {
            mPanoramaNightView.unInit();
        }
    }

    @Override
    public void hideContentView() {
        super.hideContentView();
        if (mPanoramaNightView != null) {
            mPanoramaNightView.handleSmallPreviewShow(false);
        }
    }

    @Override
    public void showContentView() {
        super.showContentView();
        if (mPanoramaNightView != null) {
            if (mInitAfterContentShow) {
                mInitAfterContentShow = false;
                // Runs the init postponed by onFirstPreviewArrived; the flag is cleared first, so
                // it runs only once.
                mPanoramaNightView.init(mPanoramaViewListener, mCameraUI.getSettingContext().getPictureSize());
            } else {
                mPanoramaNightView.handleSmallPreviewShow(true);
            }

        }
    }

    @Override
    public void onImageCaptureStart() {
        if (!mCapturing) {
            mCapturing = true;
            // Sent with 0 here and with 1 in onImageCaptureEnd, so the same command brackets each
            // capture.
            mCameraUI.sendCommand(29, 0, 0, null, 0);
            mCameraUI.handleNodeRequirement(325, -1, -1, null);
            if (mPanoramaNightView != null) {
                mPanoramaNightView.startCapture();
            }
        }
    }

    @Override
    public void onImageCaptureEnd() {
        if (mCapturing) {
            mCapturing = false;
            LogUtil.i(TAG, "onImageCaptureEnd: ");
            // Sends resource id 0 through the same path the capture warnings use.
            showCaptureInfo(0);
            mCameraUI.sendCommand(29, 1, 0, null, 0);
            if (mPanoramaNightView != null) {
                mPanoramaNightView.stopCapture();
            }
        }
    }

    @Override
    public void handleModeMessage(int type, int extra, Object obj) {
        if (mPanoramaNightView == null) return;
        switch (type) {
            case 20:
                mPanoramaNightView.showGuidePoint(false);
                mCameraUI.onImageProcessingStarted();
                break;
            case 10440:
                mPanoramaNightView.updateMoveCapturingAnim((Point) obj);
                break;
            case 16:
                mPreviewBitmap = (Bitmap) obj;
                mPanoramaNightView.updatePreview(mPreviewBitmap);
                break;
            case 22: {
                Rect rect = (Rect) obj;
                // Sizes the thumbnail from the Rect; for example, a Rect from (0,0) to (320,80)
                // gives 320 by 80.
                mPanoramaNightView.initPanoThumbView(rect.width(), rect.height());
                break;
            }
            case 21:
                mCameraUI.onImageProcessingStopped();
                break;
            case 19:
                mCameraUI.sendCommand(314, 0, 0, null, 0);
                break;
            case 17:
                boolean tooFast = false;
                // obj must hold at least two points; index 0 is read as locationNow and index 1 as
                // locationNext.
                Point[] pntSrc = (Point[]) obj;
                // hint codes above 0x8000 carry warning flags
                if (extra > 0x08000) {
                    // Each mask passes only when bit 0x8000 and its flag bit are both set, because
                    // the masked value can exceed 0x8000 only as the full mask. For example, extra
                    // 0x80A0 trips the 0x8020 and 0x8080 checks but not 0x8010 or 0x8100. Any
                    // tripped flag sets tooFast, which suppresses the default move hint below.
                    if ((extra & 0x08020) > 0x08000) {
                        LogUtil.d(TAG, "Warning shake too big!");
                        tooFast = true;
                    }
                    if ((extra & 0x08010) > 0x08000) {
                        LogUtil.d(TAG, "Warning shake small!");
                        tooFast = true;
                    }
                    if ((extra & 0x08100) > 0x08000) {
                        LogUtil.d(TAG, "Warning move back!");
                        showCaptureInfo(R.string.panorama_arcsoft_warn_back);
                        tooFast = true;
                    }
                    if ((extra & 0x08080) > 0x08000) {
                        LogUtil.d(TAG, "Warning move a little quick!");
                        showCaptureInfo(R.string.panorama_move_slow);
                        tooFast = true;
                    }
                }
                Point locationNow = pntSrc[0];
                Point locationNext = pntSrc[1];
                if (mPreviewBitmap != null) {
                    // The limit is a tenth of the preview height. With a 480-pixel frame it is 48:
                    // a locationNow.y - locationNext.y of 60 shows warn-up, -60 shows warn-down,
                    // and anything within ±48 shows the move hint unless tooFast was set.
                    final int offset = getOffsetLimit();
                    if (locationNow.y - locationNext.y > offset) {
                        showCaptureInfo(R.string.panorama_arcsoft_warn_up);
                    } else if (locationNow.y - locationNext.y < -offset) {
                        showCaptureInfo(R.string.panorama_arcsoft_warn_down);
                    } else {
                        if (!tooFast) {
                            showCaptureInfo(R.string.panorama_night_capture_move_toast);
                        }
                    }
                }
                // When the view returns false, the node simulates a key down and up through the UI
                // context and returns.
                if (!mPanoramaNightView.onMove(pntSrc, 0)) {
                    mCameraUI.simulateKeyDownAndUp();
                    return;
                }
                break;
        }
    }

    protected View initUiNodeComponent() {
        if (mContentView == null) {
            // Inflated once against mParent without attaching it; initAnimation gets the same
            // listener that init receives later.
            mContentView = mPanoramaNightView = (PanoramaNightView) mInflater.inflate(R.layout.pano_night_view, mParent, false);
            mPanoramaNightView.initAnimation(mPanoramaViewListener);
        }
        return mContentView;
    }

    private int getOffsetLimit() {
        // Called only after mPreviewBitmap has been null-checked; integer division, so heights
        // below 10 give 0.
        return mPreviewBitmap.getHeight() / 10;
    }

    /**
     * Direction switches put the UI in state 32 at the start and -33 at the end, and the event
     * proxy learns the new mode before the state changes back.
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
     * Every guidance hint goes out as node requirement 10336, with the string resource id as the
     * index argument.
     */
    private void showCaptureInfo(int resId) {
        mCameraUI.handleNodeRequirement(10336, resId, 0, null);
    }
}
