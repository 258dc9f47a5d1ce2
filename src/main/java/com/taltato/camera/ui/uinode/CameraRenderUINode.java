/*
 * Drives the overlay drawn on top of the camera preview. It shows the focus and metering ring,
 * face boxes, QR codes, document-scanner corners, a blur cover, the self-timer countdown, a grid
 * and a level line, and a debug panel of text readouts and seek bars. The constructor inflates the
 * render frame stub, looks up the child views and subscribes to view-model LiveData, which then
 * pushes the render area and debug strings into the views. Taps and long presses are hit-tested
 * against the content view, moved into its local coordinates and passed to the FocusMeterView.
 * mSubMode, set at start-up and on each mode change, decides the EV and focus-shutter flags and
 * whether the document scanner is driven. mGLAnimStart keeps the layer hidden between
 * onGLAnimStart and onGLAnimEnd.
 */
package com.taltato.camera.ui.uinode;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.taltato.camera.R;
import com.taltato.camera.mode.strater.LsdInterface;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractUINode;
import com.taltato.camera.ui.commonui.CustomSeekBar;
import com.taltato.camera.ui.commonui.DocScannerView;
import com.taltato.camera.ui.commonui.FaceView;
import com.taltato.camera.ui.commonui.FocusMeterView;
import com.taltato.camera.ui.commonui.LottieAnimationRotatableView;
import com.taltato.camera.ui.commonui.MeshLineView;
import com.taltato.camera.ui.commonui.PreviewFrameLayout;
import com.taltato.camera.ui.commonui.QrCodeView;
import com.taltato.camera.ui.commonui.RotateImageView;
import com.taltato.camera.ui.commonui.VideoAutoZoomControl;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.cameracore.context.module.feature.timer.TimerManager;
import com.taltato.common.Hdr5EvData;
import com.taltato.common.HdrDetectDebugResult;
import com.taltato.common.QrCodeData;
import com.taltato.common.preference.ProgressPreference;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.CameraModeTag;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class CameraRenderUINode extends AbstractUINode implements SensorEventListener {
    private static final String TAG = CameraRenderUINode.class.getSimpleName();
    private static final String[] animationNames = {"anim/lottie_countdown_2sec.json", "anim/lottie_countdown_5sec.json", "anim/lottie_countdown_10sec.json"};
    private RotateImageView mActiveLine;
    private TextView mAsdConfView;
    private TextView mAsdDetectResultView;
    private ImageView mBlurView;
    private ViewGroup mDebugDisplayView;
    private DocScannerView mDocScannerView;
    private FaceView mFaceView;
    private TextView mFpsView;
    private boolean mGLAnimStart;
    private TextView mHdr5EvView;
    private TextView mHdrConfView;
    private TextView mHdrDetectResultView;
    private MeshLineView mMeshLineView;
    private Sensor mOrientationSensor;
    private QrCodeView mQrCodeView;
    private TextView mRaterDetectView;
    /**
     * Last rect received from the render-area LiveData. drawEnneahedral sizes its bitmap from it,
     * so the grid cannot be drawn before a render area has arrived.
     */
    private Rect mRenderArea;
    private TimerAnimatorListener mTimerAnimatorListener;
    private LottieAnimationRotatableView mTimerView;
    private VideoAutoZoomControl mVideoAutoZoomControl;
    private TextView motionDetect;
    /**
     * Sub mode that gates behaviour: 0 drives the document scanner, 2 makes show() request manual
     * focus and meter, and the value feeds isEvChangeEnable and isFocusShutterEnable.
     */
    private int mSubMode = 0;
    private PreviewFrameLayout mRenderRoot = null;
    private FocusMeterView mFocusMeterView = null;
    /**
     * Guards the level line against being opened twice. A second addView of the same child would
     * throw, because the child already has a parent.
     */
    private boolean mPicLevelOpen = false;
    private View mPicLevelView = null;
    private SensorManager mSensorManager = null;
    /**
     * Backing bitmap of the grid view. It is recycled before each redraw and in onRelease, so it
     * is only valid until the next drawEnneahedral call.
     */
    private Bitmap mEnneahedralBmp = null;
    private ImageView mEnneahedralView = null;
    /**
     * Same open guard as mPicLevelOpen, for the grid view in mRenderMiddle.
     */
    private boolean mEnneahedralOpen = false;
    private FrameLayout mRenderMiddle = null;
    /**
     * Set from the locked argument of stopMetering and the success argument of
     * stopFocusAnimations. onPause resets it, and isFocusOrMeterLocking reports it.
     */
    private boolean mIsFocusMeterLocking = false;
    /**
     * Preference key to debug seek-bar view id, for the bars currently bound in the debug panel.
     * initDebugView hides every bar in it, clears it and refills it on each call.
     */
    private Map<String, Integer> mPrefResIdMap = new HashMap();

    public void setMirror(boolean mirror) {
        // Sets mirroring together with the sensor orientation from CameraCharacteristics and the
        // display orientation from the settings context, so the face view gets all three inputs at
        // once. The intValue unboxing throws NullPointerException if the characteristics return no
        // sensor orientation.
        this.mFaceView.setMirror(mirror);
        this.mFaceView.setSensorOrientation(this.mSettingContext.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_ORIENTATION).intValue());
        this.mFaceView.setDisplayOrientation(this.mSettingContext.getDisplayOrientation());
    }

    /**
     * The overlay layer is hidden while the GL animation runs. mGLAnimStart
     * keeps onModeMoreUIHide from showing it too early.
     */
    public void onGLAnimStart() {
        LogUtil.d(TAG, "onGLAnimStart: ");
        PreviewFrameLayout previewFrameLayout = this.mRenderRoot;
        if (previewFrameLayout != null) {
            // INVISIBLE rather than GONE keeps the layer laid out while it is not drawn.
            previewFrameLayout.setVisibility(View.INVISIBLE);
        }
        this.mGLAnimStart = true;
    }

    public void onGLAnimEnd() {
        // Clears the flag first, so a later onModeMoreUIHide may call show() again.
        this.mGLAnimStart = false;
        FaceView faceView = this.mFaceView;
        if (faceView != null) {
            // Drops face and QR boxes collected before the animation so stale overlays do not
            // flash when the layer reappears.
            faceView.setFaces(null);
        }
        QrCodeView qrCodeView = this.mQrCodeView;
        if (qrCodeView != null) {
            qrCodeView.setQrCodeData(null);
        }
        PreviewFrameLayout previewFrameLayout = this.mRenderRoot;
        // The layer is made visible directly instead of through show(), so the manual focus setup
        // in show() is not repeated. It stays hidden while the camera UI reports the preview as
        // occluded.
        if (!(previewFrameLayout == null || this.mCameraUI.isPreviewOccludedByUi())) {
            previewFrameLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onTouchAEAFDeprecated() {
        FocusMeterView focusMeterView = this.mFocusMeterView;
        if (focusMeterView != null) {
            focusMeterView.deprecateAEAFRing();
        }
    }

    public void onModeMoreUIHide() {
        // Clears detections before possibly showing the layer again. show() is skipped during a GL
        // animation because it would make mRenderRoot visible under the animation.
        FaceView faceView = this.mFaceView;
        if (faceView != null) {
            faceView.setFaces(null);
        }
        QrCodeView qrCodeView = this.mQrCodeView;
        if (qrCodeView != null) {
            qrCodeView.setQrCodeData(null);
        }
        if (!this.mGLAnimStart) {
            show();
        }
    }

    /**
     * Bridges the countdown animator's callbacks to the TimerManager listener. Animated progress
     * becomes remaining whole seconds, reported only when the count falls. isCanceled, set by
     * onAnimationCancel, stops further update reports and keeps the final end callback from
     * reaching the listener.
     */
    private class TimerAnimatorListener implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
        private boolean isCanceled;
        private int mCount;
        private final TimerManager.SelfTimerAnimatorListener mListener;
        /**
         * -1 means no count has been reported yet in this run. onAnimationStart resets it.
         */
        private int mLastValue;

        public TimerAnimatorListener(int count, TimerManager.SelfTimerAnimatorListener listener) {
            this.mCount = count;
            this.mListener = listener;
            this.isCanceled = false;
        }

        /**
         * Forwards a cancel to the TimerManager listener without changing isCanceled.
         * onTimerStop(true) uses it after cancelling the view.
         */
        public void callAnimationCancel() {
            TimerManager.SelfTimerAnimatorListener selfTimerAnimatorListener = this.mListener;
            if (selfTimerAnimatorListener != null) {
                selfTimerAnimatorListener.onAnimationCancel();
            }
        }

        /**
         * The -1 reset and the onCountDownStart notification happen only when a TimerManager
         * listener was supplied.
         */
        @Override // android.animation.Animator.AnimatorListener
        public void onAnimationStart(Animator animation) {
            TimerManager.SelfTimerAnimatorListener selfTimerAnimatorListener = this.mListener;
            if (selfTimerAnimatorListener != null) {
                selfTimerAnimatorListener.onAnimationStart();
                this.mLastValue = -1;
                if (CameraRenderUINode.this.mCameraUI != null) {
                    CameraRenderUINode.this.mCameraUI.onCountDownStart();
                }
            }
        }

        /**
         * Detaches this node's current listener from the timer view and clears the field, so the
         * next onTimerStart attaches a fresh one. It then strips all listeners from the animator
         * and hides the view. The end is reported to TimerManager and the camera UI only if the
         * run was not cancelled.
         */
        @Override // android.animation.Animator.AnimatorListener
        public void onAnimationEnd(Animator animation) {
            if (CameraRenderUINode.this.mTimerAnimatorListener != null) {
                CameraRenderUINode.this.mTimerView.removeAnimatorListener(CameraRenderUINode.this.mTimerAnimatorListener);
                CameraRenderUINode.this.mTimerView.removeUpdateListener(CameraRenderUINode.this.mTimerAnimatorListener);
                CameraRenderUINode.this.mTimerAnimatorListener = null;
            }
            animation.removeAllListeners();
            if (CameraRenderUINode.this.mTimerView != null) {
                CameraRenderUINode.this.mTimerView.setVisibility(View.GONE);
            }
            TimerManager.SelfTimerAnimatorListener selfTimerAnimatorListener = this.mListener;
            if (selfTimerAnimatorListener != null && !this.isCanceled) {
                selfTimerAnimatorListener.onAnimationEnd();
                if (CameraRenderUINode.this.mCameraUI != null) {
                    CameraRenderUINode.this.mCameraUI.onCountDownEnd();
                }
            }
        }

        /**
         * ValueAnimator.cancel calls onAnimationCancel before onAnimationEnd, so the flag set here
         * is already true when onAnimationEnd checks it. The end is then not forwarded.
         */
        @Override // android.animation.Animator.AnimatorListener
        public void onAnimationCancel(Animator animation) {
            TimerManager.SelfTimerAnimatorListener selfTimerAnimatorListener = this.mListener;
            if (selfTimerAnimatorListener != null) {
                selfTimerAnimatorListener.onAnimationCancel();
            }
            this.isCanceled = true;
        }

        /**
         * Repeats are forwarded as they come. The view is set to play once in initUiNodeComponent.
         */
        @Override // android.animation.Animator.AnimatorListener
        public void onAnimationRepeat(Animator animation) {
            TimerManager.SelfTimerAnimatorListener selfTimerAnimatorListener = this.mListener;
            if (selfTimerAnimatorListener != null) {
                selfTimerAnimatorListener.onAnimationRepeat();
            }
        }

        @Override // android.animation.ValueAnimator.AnimatorUpdateListener
        public void onAnimationUpdate(ValueAnimator animation) {
            // Once cancelled, later frames report nothing, so the listener never sees a count
            // after its cancel.
            if (this.isCanceled) {
                return;
            }
            animation.getCurrentPlayTime();
            // Remaining seconds derived from the animated progress; reported only when it drops
            int currentCount = (int) Math.ceil((animation.getDuration() - (((Float) animation.getAnimatedValue()).floatValue() * 10000.0f)) / 1000.0d);
            if (currentCount < 0) {
                currentCount = 0;
            }
            int lastValue = this.mLastValue;
            // Reports only the first value of a run or a strictly lower one. Repeated frames in
            // the same second, and any rise, are ignored, so each second is reported at most once.
            if (lastValue == -1 || lastValue > currentCount) {
                LogUtil.d(CameraRenderUINode.TAG, "onAnimationUpdate: " + currentCount);
                TimerManager.SelfTimerAnimatorListener selfTimerAnimatorListener = this.mListener;
                if (selfTimerAnimatorListener != null) {
                    selfTimerAnimatorListener.onAnimationUpdate(currentCount);
                }
                this.mLastValue = currentCount;
            }
        }
    }

    /**
     * Inflation, child lookup, LiveData subscription and the first show() all happen here, so the
     * layer is visible as soon as the node is built.
     */
    public CameraRenderUINode(ViewGroup parent, CameraUIContext ui, UiEventProxy uiEventProxy) {
        super(parent, ui, uiEventProxy);
        initUINode(parent);
    }

    public QrCodeView getQrCodeView() {
        return this.mQrCodeView;
    }

    @Override // com.taltato.camera.ui.baseui.AbstractUINode
    public void initUINode(ViewGroup parent) {
        super.initUINode(parent);
        ViewStub renderRoot = (ViewStub) parent.findViewById(R.id.render_frame_stub);
        if (renderRoot != null) {
            PreviewFrameLayout previewFrameLayout = (PreviewFrameLayout) renderRoot.inflate();
            this.mRenderRoot = previewFrameLayout;
            this.mContentView = previewFrameLayout;
        }
        initUiNodeComponent();
        show();
    }

    /**
     * Fills the view fields from mRenderRoot, seeds mSubMode from the settings and configures the
     * focus meter for it. It then registers LiveData observers bound to the activity's lifecycle,
     * which deliver only while that activity is at least started. The debug text views stay null
     * until initDebugView, so their observers check for null.
     */
    protected void initUiNodeComponent() {
        FragmentActivity activity = this.mCameraUI.getActivity();
        FocusMeterView focusMeterView = (FocusMeterView) this.mRenderRoot.findViewById(R.id.render_layer_bottom);
        this.mFocusMeterView = focusMeterView;
        focusMeterView.setNodeOwner(this, this.mUiEventProxy);
        this.mFocusMeterView.setOrientation(this.mOrientation, false);
        this.mFocusMeterView.setCameraUI(this.mCameraUI);
        int currentSubMode = this.mSettingContext.getCurrentSubMode();
        this.mSubMode = currentSubMode;
        this.mFocusMeterView.setChangeEVEnable(isEvChangeEnable(currentSubMode));
        this.mFocusMeterView.setFocusShutterEnable(isFocusShutterEnable(this.mSubMode));
        this.mFaceView = (FaceView) this.mRenderRoot.findViewById(R.id.face_view);
        this.mQrCodeView = (QrCodeView) this.mRenderRoot.findViewById(R.id.qr_code_view);
        this.mDocScannerView = (DocScannerView) this.mRenderRoot.findViewById(R.id.doc_scanner_view);
        this.mMeshLineView = (MeshLineView) this.mRenderRoot.findViewById(R.id.mesh_line_view);
        this.mBlurView = (ImageView) this.mRenderRoot.findViewById(R.id.blur_view);
        this.mTimerView = (LottieAnimationRotatableView) this.mRenderRoot.findViewById(R.id.count_down_view);
        // The countdown plays once and runs even when system animations are switched off, so the
        // timer is always visible.
        this.mTimerView.loop(false);
        this.mTimerView.setIgnoreDisabledSystemAnimations(true);
        this.mRenderMiddle = (FrameLayout) this.mRenderRoot.findViewById(R.id.render_layer_middle);
        // Each new render rect goes to onRenderAreaChanged, which also stores it for grid drawing.
        this.mViewModel.getRenderArea().observe(activity, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                CameraRenderUINode.this.onRenderAreaChanged((Rect) obj);
            }
        });
        this.mViewModel.getHdrConfMsg().observe(activity, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                CameraRenderUINode.this.onHdrConfMsgChanged((String) obj);
            }
        });
        this.mViewModel.getPreviewFps().observe(activity, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                // The value is cast to String in onPreviewFpsChanged, so posting any other type
                // throws ClassCastException there.
                CameraRenderUINode.this.onPreviewFpsChanged(obj);
            }
        });
        this.mViewModel.getMotionDetectResult().observe(activity, new Observer<String>() {
            @Override // androidx.lifecycle.Observer
            public void onChanged(String motionDetectResult) {
                if (CameraRenderUINode.this.motionDetect != null) {
                    CameraRenderUINode.this.motionDetect.setText(motionDetectResult);
                }
            }
        });
        this.mViewModel.getRaterDetect().observe(activity, new Observer<String>() {
            @Override // androidx.lifecycle.Observer
            public void onChanged(String result) {
                // Updates only while visible. initDebugView hides this view unless both
                // rater-detect flags are on.
                if (CameraRenderUINode.this.mRaterDetectView != null && CameraRenderUINode.this.mRaterDetectView.getVisibility() == View.VISIBLE) {
                    CameraRenderUINode.this.mRaterDetectView.setText(result);
                }
            }
        });
        this.mViewModel.getAsdConfMsg().observe(activity, new Observer<String>() {
            @Override // androidx.lifecycle.Observer
            public void onChanged(String s) {
                if (CameraRenderUINode.this.mAsdConfView != null) {
                    CameraRenderUINode.this.mAsdConfView.setText(s);
                }
            }
        });
        this.mViewModel.getAsdDetectResult().observe(activity, new Observer<String>() {
            @Override // androidx.lifecycle.Observer
            public void onChanged(String s) {
                if (CameraRenderUINode.this.mAsdDetectResultView != null) {
                    CameraRenderUINode.this.mAsdDetectResultView.setText("AsdDetect:" + s + " ");
                }
            }
        });
        this.mViewModel.getDebugDisplay().observe(activity, new Observer<Boolean>() {
            @Override // androidx.lifecycle.Observer
            public void onChanged(Boolean debugOn) {
                // true inflates or rebinds the debug panel for the current camera id. false hides
                // it only if it was ever inflated.
                if (debugOn.booleanValue()) {
                    CameraRenderUINode cameraRenderUINode = CameraRenderUINode.this;
                    cameraRenderUINode.initDebugView(cameraRenderUINode.mCameraUI.getCameraId());
                } else if (CameraRenderUINode.this.mDebugDisplayView != null) {
                    CameraRenderUINode.this.mDebugDisplayView.setVisibility(View.GONE);
                }
            }
        });
        this.mViewModel.getHdrDetectDebugResult().observe(activity, new Observer<HdrDetectDebugResult>() {
            @Override // androidx.lifecycle.Observer
            public void onChanged(HdrDetectDebugResult hdrDetectDebugResult) {
                if (CameraRenderUINode.this.mHdrDetectResultView != null) {
                    CameraRenderUINode.this.mHdrDetectResultView.setText(hdrDetectDebugResult.toString());
                }
            }
        });
        this.mViewModel.getHdr5DebugResult().observe(activity, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                CameraRenderUINode.this.onHdr5DebugResultChanged((Hdr5EvData) obj);
            }
        });
    }

    /**
     * Does nothing until the debug panel has been inflated, because mHdrConfView is null until
     * then.
     */
    public void onHdrConfMsgChanged(String result) {
        TextView textView = this.mHdrConfView;
        if (textView != null) {
            textView.setText(result);
        }
    }

    public void onPreviewFpsChanged(Object result) {
        if (this.mFpsView != null) {
            this.mFpsView.setText((String) result);
        }
    }

    /**
     * The listener is dropped silently if the QR view was not found.
     */
    public void setOnUpiCodeUpdatedListener(QrCodeView.OnUpiCodeUpdatedListener listener) {
        QrCodeView qrCodeView = this.mQrCodeView;
        if (qrCodeView != null) {
            qrCodeView.setOnUpiCodeUpdatedListener(listener);
        }
    }

    public void onHdr5DebugResultChanged(final Hdr5EvData hdr5EvData) {
        // Writes only while visible. initDebugView hides this view unless the tuning config value
        // equals 1.
        if (this.mHdr5EvView != null && this.mHdr5EvView.getVisibility() == View.VISIBLE) {
            this.mHdr5EvView.setText(hdr5EvData.debugString());
        }
    }

    /**
     * Also rebinds the threshold seek bars for the given camera, so calling it again after a
     * camera switch swaps the set of tuning bars shown.
     */
    private void initDebugView(int cameraId) {
        // Inflated once: after inflation the stub is replaced in the tree and cannot be found
        // again. Later calls only show it again and rebind the seek bars.
        if (this.mDebugDisplayView == null) {
            this.mDebugDisplayView = (ViewGroup) ((ViewStub) this.mRenderRoot.findViewById(R.id.debug_view_stub)).inflate();
            this.mHdrDetectResultView = (TextView) this.mDebugDisplayView.findViewById(R.id.hdr_detect_result_view);
            this.mHdrConfView = (TextView) this.mDebugDisplayView.findViewById(R.id.hdr_conf_view);
            this.mFpsView = (TextView) this.mDebugDisplayView.findViewById(R.id.fps_view);
            this.motionDetect = (TextView) this.mDebugDisplayView.findViewById(R.id.motion_detect);
            this.mAsdConfView = (TextView) this.mDebugDisplayView.findViewById(R.id.asd_conf_view);
            this.mAsdDetectResultView = (TextView) this.mDebugDisplayView.findViewById(R.id.asd_detect_result);
            this.mRaterDetectView = (TextView) this.mDebugDisplayView.findViewById(R.id.rater_detect);
            // Rater-detect readout stays visible only when both the product flag and the detector
            // debug flag are on.
            if (!ProductConfig.isSupportRaterDetect || !LsdInterface.DET_DEBUG_ENABLED) {
                this.mRaterDetectView.setVisibility(View.GONE);
            }
            this.mHdr5EvView = (TextView) this.mDebugDisplayView.findViewById(R.id.hdr5_detect);
            if (NTCameraConfigCenter.CALC_HDR5_EV_BY_TUNING != 1) {
                this.mHdr5EvView.setVisibility(View.GONE);
            }
        }
        this.mDebugDisplayView.setVisibility(View.VISIBLE);
        // Hides every bar bound last time before the map is refilled. The key set differs between
        // cameras, so switching from front to rear leaves the front-only bars hidden.
        this.mPrefResIdMap.forEach(new BiConsumer() {
            @Override // java.util.function.BiConsumer
            public final void accept(Object key, Object id) {
                ((CustomSeekBar) CameraRenderUINode.this.mDebugDisplayView.findViewById(((Integer) id).intValue())).setVisibility(View.GONE);
            }
        });
        this.mPrefResIdMap.clear();
        // Nine bars are shared by both cameras. The front camera adds six more, for 15 in total,
        // and the rear camera adds two, for 11.
        this.mPrefResIdMap.put("pref_camera_hdr_conf_threshold_low", Integer.valueOf(R.id.hdr_low_bar));
        this.mPrefResIdMap.put("pref_camera_hdr_conf_threshold_high", Integer.valueOf(R.id.hdr_high_bar));
        this.mPrefResIdMap.put("pref_camera_hdr_conf_threshold_low_outdoor", Integer.valueOf(R.id.hdr_low_outdoor_bar));
        this.mPrefResIdMap.put("pref_camera_hdr_conf_threshold_high_outdoor", Integer.valueOf(R.id.hdr_high_outdoor_bar));
        this.mPrefResIdMap.put("pref_camera_llhdr_conf_threshold_low", Integer.valueOf(R.id.llhdr_low_bar));
        this.mPrefResIdMap.put("pref_camera_llhdr_conf_threshold_high", Integer.valueOf(R.id.llhdr_high_bar));
        this.mPrefResIdMap.put("pref_camera_hdr_over_exp_threshold", Integer.valueOf(R.id.hdr_over_exp_bar));
        this.mPrefResIdMap.put("pref_camera_hdr_under_exp_threshold", Integer.valueOf(R.id.hdr_under_exp_bar));
        this.mPrefResIdMap.put("pref_camera_asd_threshold", Integer.valueOf(R.id.asd_threshold_bar));
        if (Utils.isFrontCamera(cameraId)) {
            this.mPrefResIdMap.put("pref_camera_flash_lux_FRONT", Integer.valueOf(R.id.flash_lux_bar));
            this.mPrefResIdMap.put("pref_camera_frt_face", Integer.valueOf(R.id.frt_face_bar));
            this.mPrefResIdMap.put("pref_camera_frt_hair", Integer.valueOf(R.id.frt_hair_bar));
            this.mPrefResIdMap.put("pref_single_cam_bokeh_shine_threshold", Integer.valueOf(R.id.single_shine_threshold));
            this.mPrefResIdMap.put("pref_single_cam_bokeh_shine_level", Integer.valueOf(R.id.single_shine_level));
            this.mPrefResIdMap.put("pref_dehaze_level", Integer.valueOf(R.id.dehaze_bar));
        } else {
            this.mPrefResIdMap.put("pref_dual_cam_bokeh_shine_level", Integer.valueOf(R.id.bokeh_shine_level));
            this.mPrefResIdMap.put("pref_dual_cam_bokeh_shine_threshold", Integer.valueOf(R.id.bokeh_shine_threshold));
        }
        // Binds each mapped bar to its preference. All mapped bars end up visible.
        this.mPrefResIdMap.forEach(new BiConsumer() {
            @Override // java.util.function.BiConsumer
            public final void accept(Object key, Object id) {
                CameraRenderUINode.this.bindDebugSeekBar((String) key, (Integer) id);
            }
        });
    }

    /**
     * Configures one debug bar from a ProgressPreference. The cast throws ClassCastException if
     * the key maps to another preference type, and Integer.parseInt throws NumberFormatException
     * if the stored value is not an integer.
     */
    public void bindDebugSeekBar(String key, Integer id) {
        CustomSeekBar customSeekBar = (CustomSeekBar) this.mDebugDisplayView.findViewById(id.intValue());
        final ProgressPreference pref = (ProgressPreference) this.mCameraUI.getPreferenceFromKey(key);
        // The listener is removed while max, min and progress are set and reattached afterwards,
        // so change notifications raised during setup go to no listener.
        customSeekBar.setOnSeekBarChangeListener(null);
        customSeekBar.setMax(pref.getMaxValue());
        customSeekBar.setMin(pref.getMinValue());
        String currentValue = pref.getValue();
        int progress = Integer.parseInt(currentValue);
        customSeekBar.setProgress(progress);
        customSeekBar.setValueText(currentValue);
        customSeekBar.setVisibility(View.VISIBLE);
        // Each user move writes the new value back to the preference as a decimal string.
        customSeekBar.setOnSeekBarChangeListener((seekBar, value, fromUser) -> pref.setValue(String.valueOf(value)));
    }

    @Override // com.taltato.camera.ui.baseui.AbstractUINode
    protected void onRelease() {
        super.onRelease();
        Bitmap bitmap = this.mEnneahedralBmp;
        if (bitmap != null) {
            bitmap.recycle();
            this.mEnneahedralBmp = null;
        }
    }

    /**
     * Releases the focus meter's resources when the mode closes. The node itself stays alive.
     */
    public void onModeClose() {
        FocusMeterView focusMeterView = this.mFocusMeterView;
        if (focusMeterView != null) {
            focusMeterView.onRelease();
        }
    }

    public void onRenderAreaChanged(Rect rect) {
        LogUtil.d(TAG, "[onRenderAreaChanged] rect = " + rect);
        if (this.mRenderRoot != null) {
            // While the camera UI has a pending message with what 102, the layer is hidden before
            // the new rect is applied.
            if (this.mCameraUI.hasMessages(102)) {
                this.mRenderRoot.setVisibility(View.INVISIBLE);
            }
            // Stored before drawEnneahedral below, which reads width and height from it.
            this.mRenderArea = rect;
            this.mRenderRoot.setRenderRect(rect);
            this.mFocusMeterView.onRectChanged();
            this.mMeshLineView.setMeshPreviewSize(rect);
            ImageView imageView = this.mEnneahedralView;
            // Redraws the grid at the new size only if the grid view was ever created.
            if (imageView != null) {
                imageView.setImageBitmap(drawEnneahedral());
            }
            if (this.mSubMode == 0) {
                DocScannerView docScannerView = this.mDocScannerView;
                if (docScannerView != null) {
                    docScannerView.onPreviewSizeChanged();
                }
            }
        }
    }

    /**
     * Document analysis size changes reach the scanner only in sub mode 0.
     */
    public void onPhotoAnalysisSizeChange(Size photoSize) {
        DocScannerView docScannerView;
        if (this.mSubMode == 0 && (docScannerView = this.mDocScannerView) != null) {
            docScannerView.onPhotoAnalysisSizeChanged(photoSize.getWidth(), photoSize.getHeight());
        }
    }

    /**
     * Resumes the scanner in sub mode 0 and removes the blur cover once real preview frames are
     * flowing.
     */
    public void onFirstPreviewArrived() {
        DocScannerView docScannerView;
        if (this.mSubMode == 0 && (docScannerView = this.mDocScannerView) != null) {
            docScannerView.resume();
        }
        handleBlurStatus(false, null);
    }

    public void handleMeshLineStatus(boolean on) {
        if (on) {
            this.mMeshLineView.setVisibility(View.VISIBLE);
        } else {
            this.mMeshLineView.setVisibility(View.GONE);
        }
    }

    /**
     * Turning the blur on with a null bitmap keeps the image already in the view and only shows
     * it.
     */
    public void handleBlurStatus(boolean on, Bitmap bitmap) {
        LogUtil.i(TAG, "handleBlurStatus   on: " + on + "  bitmap: " + bitmap);
        if (on) {
            if (bitmap != null) {
                this.mBlurView.setImageBitmap(bitmap);
            }
            this.mBlurView.setVisibility(View.VISIBLE);
            return;
        }
        this.mBlurView.setVisibility(View.GONE);
    }

    @Override // com.taltato.camera.ui.baseui.AbstractUINode
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        com.taltato.camera.ui.utils.Utils.setOrientation(this.mContentView, this.mOrientation, true);
        View view = this.mPicLevelView;
        if (view != null) {
            view.setRotation(orientation);
        }
        FaceView faceView = this.mFaceView;
        if (faceView != null) {
            faceView.setDisplayOrientation(orientation);
        }
        QrCodeView qrCodeView = this.mQrCodeView;
        if (qrCodeView != null) {
            qrCodeView.setDisplayOrientation(orientation);
        }
        DocScannerView docScannerView = this.mDocScannerView;
        if (docScannerView != null) {
            docScannerView.setOrientation(orientation);
        }
    }

    @Override // com.taltato.camera.ui.baseui.AbstractUINode
    public void onCameraModeChange(int subMode) {
        LogUtil.d(TAG, "[onCameraModeChange] sub mode = " + subMode);
        this.mSubMode = subMode;
        this.mFocusMeterView.switchFreeMeter(false);
        this.mFocusMeterView.setChangeEVEnable(isEvChangeEnable(subMode));
        this.mFocusMeterView.setFocusShutterEnable(isFocusShutterEnable(subMode));
    }

    @Override // com.taltato.camera.ui.baseui.AbstractUINode
    public void onCameraIdChanged(int cameraId) {
        LogUtil.d(TAG, "onCameraIdChanged: " + cameraId + ", realCameraId is " + this.mSettingContext.getCameraId());
        clearFocusUi(true);
        this.mFaceView.setMirror(Utils.isFrontCamera(this.mSettingContext.getCameraId()));
        MutableLiveData<Boolean> debugDisplay = this.mViewModel.getDebugDisplay();
        if (Boolean.TRUE.equals(debugDisplay.getValue())) {
            initDebugView(cameraId);
        } else {
            ViewGroup viewGroup = this.mDebugDisplayView;
            if (viewGroup != null) {
                viewGroup.setVisibility(View.GONE);
            }
        }
    }

    public void showPassiveFocusAtCenter() {
        FocusMeterView focusMeterView = this.mFocusMeterView;
        if (focusMeterView != null) {
            focusMeterView.showPassiveFocusAtCenter();
        }
    }

    public void showActiveFocusAt(int x, int y) {
        FocusMeterView focusMeterView = this.mFocusMeterView;
        if (focusMeterView != null) {
            focusMeterView.showActiveFocusAt(x, y);
        }
    }

    public void showMeterAt(int x, int y, boolean isFocusing) {
        FocusMeterView focusMeterView = this.mFocusMeterView;
        if (focusMeterView != null) {
            focusMeterView.showMeterAt(x, y, isFocusing);
        }
    }

    /**
     * The lock flag mirrors the locked argument even when there is no focus meter view.
     */
    public void stopMetering(boolean locked) {
        FocusMeterView focusMeterView = this.mFocusMeterView;
        if (focusMeterView != null) {
            focusMeterView.stopMetering(locked);
        }
        this.mIsFocusMeterLocking = locked;
    }

    /**
     * Here the lock flag takes the success argument, so a successful focus counts as locked.
     */
    public void stopFocusAnimations(boolean animation, boolean success) {
        FocusMeterView focusMeterView = this.mFocusMeterView;
        if (focusMeterView != null) {
            focusMeterView.stopFocusAnimations(animation, success);
        }
        this.mIsFocusMeterLocking = success;
    }

    public boolean isFocusOrMeterLocking() {
        return this.mIsFocusMeterLocking;
    }

    public void clearFocusUi(boolean clearAll) {
        FocusMeterView focusMeterView = this.mFocusMeterView;
        if (focusMeterView != null) {
            focusMeterView.clearFocusUi(clearAll);
        }
    }

    public void resetEV() {
        FocusMeterView focusMeterView = this.mFocusMeterView;
        if (focusMeterView != null) {
            focusMeterView.resetEV();
        }
    }

    public void enableEVBar(boolean enable) {
        FocusMeterView focusMeterView = this.mFocusMeterView;
        if (focusMeterView != null) {
            focusMeterView.enableEVBar(enable);
        }
    }

    /**
     * Unlocking goes through the camera UI, not the focus meter view.
     */
    public void unlockAeAf() {
        this.mCameraUI.onFocusLockedUpdate(false);
    }

    public void onDetectedFaceUpdate(Rect[] faces) {
        FaceView faceView = this.mFaceView;
        if (faceView != null) {
            faceView.setFaces(faces);
        }
    }

    public void onDetectedFaceGenderUpdate(int[] genders) {
        FaceView faceView = this.mFaceView;
        if (faceView != null) {
            faceView.setFaceGenders(genders);
        }
    }

    public void onDetectedQrCodeUpdate(List<QrCodeData> qrCodeData) {
        QrCodeView qrCodeView = this.mQrCodeView;
        if (qrCodeView != null) {
            qrCodeView.setQrCodeData(qrCodeData);
        }
    }

    /**
     * A null or empty point array clears the scanner outline instead of drawing an empty one.
     */
    public void onDetectedDocScanUpdate(Point[] points) {
        if (this.mDocScannerView != null) {
            if (points != null && points.length > 0) {
                this.mDocScannerView.setPoint(points);
            } else {
                this.mDocScannerView.clear();
            }
        }
    }

    public boolean isEvUIShowing() {
        FocusMeterView focusMeterView = this.mFocusMeterView;
        return focusMeterView != null && focusMeterView.isEVUiShowing();
    }

    /**
     * Returns false while no focus meter view exists.
     */
    public boolean isFocusShowing() {
        FocusMeterView focusMeterView = this.mFocusMeterView;
        return focusMeterView != null && focusMeterView.isFocusShowing();
    }

    /**
     * A focus-shutter tap is turned into a simulated key down and up, the same path as a hardware
     * key.
     */
    public void onFocusShutterClicked() {
        this.mCameraUI.simulateKeyDownAndUp();
    }

    /**
     * EV change is off for sub modes 2, 3, 4, 6, 7 and 11, and for 5 when the video shdr
     * preference is "on". Example: sub mode 5 with the preference "off" gives true, and sub mode 3
     * gives false. A null preference value counts as not "on".
     */
    public boolean isEvChangeEnable(int subMode) {
        boolean isSHdrMode;
        if (5 == subMode && "on".equals(this.mCameraUI.getPreferenceValueFromKey("pref_video_shdr_key"))) {
            isSHdrMode = true;
        } else {
            isSHdrMode = false;
        }
        return (subMode == 2 || subMode == 4 || subMode == 11 || subMode == 7 || subMode == 6 || subMode == 3 || isSHdrMode) ? false : true;
    }

    /**
     * The focus-shutter tap is disabled for video modes, for sub mode 2 and for panorama modes.
     */
    private boolean isFocusShutterEnable(int subMode) {
        return (CameraModeTag.isVideoMode(subMode) || subMode == 2 || CameraModeTag.isPanoramaMode(subMode)) ? false : true;
    }

    /**
     * This overload only tells the focus meter a timer started. The countdown animation is started
     * by the overload that takes a count.
     */
    public void onTimerStart() {
        this.mFocusMeterView.onTimerStart();
    }

    public void onTimerEnd() {
        this.mFocusMeterView.onTimerEnd();
    }

    /**
     * Plays the countdown for count seconds, which must be between 1 and 10. The range check runs
     * after the view is shown and the listener is attached.
     */
    public void onTimerStart(int count, TimerManager.SelfTimerAnimatorListener listener) {
        LogUtil.d(TAG, "onTimerStart : count  = " + count);
        this.mTimerView.setVisibility(View.VISIBLE);
        this.mTimerAnimatorListener = new TimerAnimatorListener(count, listener);
        this.mTimerView.addAnimatorListener(this.mTimerAnimatorListener);
        this.mTimerView.addAnimatorUpdateListener(this.mTimerAnimatorListener);
        if (count <= 0 || count > 10) {
            throw new RuntimeException("Unsupported count time(need 0<count<=10)");
        }
        // The clip starts at (10 - count) / 10 of its length. Example: count 3 gives 0.7, so only
        // the last 30% plays. If the full clip lasts 10000 ms, the first update computes (10000 -
        // 7000) / 1000 = 3.
        this.mTimerView.setMinAndMaxProgress(((float) (10 - count)) / 10.0f, 1.0f);
        this.mTimerView.playAnimation();
    }

    public void onTimerStop(boolean isEnd) {
        LogUtil.d(TAG, "onTimerStop : " + isEnd);
        // With isEnd the view jumps to its last frame, is cancelled, and the end and cancel are
        // signalled directly. Without it the progress only jumps to 1.0.
        if (isEnd) {
            this.mTimerView.setProgress(1.0f);
            this.mTimerView.cancelAnimation();
            CameraUIContext cameraUIContext = this.mCameraUI;
            if (cameraUIContext != null) {
                cameraUIContext.onCountDownEnd();
            }
            TimerAnimatorListener timerAnimatorListener = this.mTimerAnimatorListener;
            if (timerAnimatorListener != null) {
                timerAnimatorListener.callAnimationCancel();
                return;
            }
            return;
        }
        this.mTimerView.setProgress(1.0f);
    }

    @Override // com.taltato.camera.ui.baseui.AbstractUINode
    public void show() {
        super.show();
        this.mRenderRoot.setVisibility(View.VISIBLE);
        // In sub mode 2 the manual focus and meter controls are shown, told whether the current
        // camera is the first back camera.
        if (this.mSubMode == 2) {
            FocusMeterView focusMeterView = this.mFocusMeterView;
            if (focusMeterView != null) {
                focusMeterView.showManualFocusAndMeter(Utils.isFirstBackCamera(this.mSettingContext.getCameraId()));
            }
        }
    }

    @Override // com.taltato.camera.ui.baseui.AbstractUINode
    public void hide() {
        super.hide();
        FocusMeterView focusMeterView = this.mFocusMeterView;
        if (focusMeterView != null) {
            focusMeterView.clearFocusUi(true);
        }
    }

    public boolean onSingleUp(float x, float y) {
        View view = this.mContentView;
        // Hit test in parent coordinates with inclusive bounds, then translation into content-view
        // coordinates. Example: content at left 0, top 200 and a tap at (540, 900) gives (540,
        // 700). Taps outside return false.
        if (view != null && this.mFocusMeterView != null && x >= view.getLeft() && x <= this.mContentView.getRight() && y >= this.mContentView.getTop() && y <= this.mContentView.getBottom()) {
            return this.mFocusMeterView.onSingleTapUp(x - this.mContentView.getLeft(), y - this.mContentView.getTop());
        }
        return false;
    }

    public void onLongPress(float x, float y) {
        View view = this.mContentView;
        // Same inclusive hit test and translation as onSingleUp. Presses outside the content view
        // are ignored.
        if (view != null && this.mFocusMeterView != null && x >= view.getLeft() && x <= this.mContentView.getRight() && y >= this.mContentView.getTop() && y <= this.mContentView.getBottom()) {
            this.mFocusMeterView.onLongPress(x - this.mContentView.getLeft(), y - this.mContentView.getTop());
        }
    }

    public void onUp() {
        FocusMeterView focusMeterView = this.mFocusMeterView;
        if (focusMeterView != null) {
            focusMeterView.onUp();
        }
    }

    /**
     * Unlike taps, scroll coordinates are passed through without being translated.
     */
    public boolean onScroll(float startX, float startY, float distanceX, float distanceY) {
        FocusMeterView focusMeterView = this.mFocusMeterView;
        if (focusMeterView != null) {
            return focusMeterView.onScroll(startX, startY, distanceX, distanceY);
        }
        return false;
    }

    @Override // android.hardware.SensorEventListener
    public void onSensorChanged(SensorEvent event) {
        // values[1] is pitch and values[2] is roll, both in degrees.
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            int value = 0;
            int i = this.mOrientation;
            // Portrait orientations 0 and 180 read roll, the others read pitch. The value is
            // negated so the line counter-rotates. Example: orientation 90 with pitch 5 gives
            // setOrientation(-5). The reading is applied only while the level line is open.
            if (i == 0 || i == 180) {
                value = (int) event.values[2];
            } else {
                value = (int) event.values[1];
            }
            if (this.mPicLevelOpen) {
                this.mActiveLine.setOrientation(-value, true);
            }
        }
    }

    @Override // android.hardware.SensorEventListener
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Draws a rule-of-thirds grid on a new bitmap the size of mRenderArea after recycling the old
     * one. Callers assign the result to the view right away. createBitmap throws
     * IllegalArgumentException if the area has zero width or height.
     */
    private Bitmap drawEnneahedral() {
        Bitmap bitmap = this.mEnneahedralBmp;
        if (bitmap != null) {
            bitmap.recycle();
            this.mEnneahedralBmp = null;
        }
        int w = this.mRenderArea.width();
        int h = this.mRenderArea.height();
        LogUtil.v(TAG, "drawEnneahedral w=" + w + " h=" + h + " area=" + this.mRenderArea.toString());
        this.mEnneahedralBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(this.mEnneahedralBmp);
        Paint paint = new Paint();
        int colorTransparent = Color.argb(0, 255, 255, 255);
        // Alpha 152 of 255 is about 60% opaque white.
        int colorWhite60 = Color.argb(152, 255, 255, 255);
        int[] colors = {colorTransparent, colorWhite60, colorWhite60, colorTransparent};
        float[] positions = {0.0f, 0.15f, 0.85f, 1.0f};
        // The gradient runs in bitmap coordinates from -top to the screen height, so it spans the
        // whole screen rather than just the area. Lines fade to transparent over the top and
        // bottom 15%.
        paint.setShader(new LinearGradient(0.0f, -this.mRenderArea.top, 0.0f, ContextUtil.sScreenH, colors, positions, Shader.TileMode.CLAMP));
        paint.setColor(-1);
        // Integer division places the lines at thirds. Example: w 1080 and h 1440 give horizontals
        // at y 480 and 960 and verticals at x 360 and 720.
        canvas.drawLine(0.0f, h / 3, w, h / 3, paint);
        canvas.drawLine(0.0f, (h * 2) / 3, w, (h * 2) / 3, paint);
        canvas.drawLine(w / 3, 0.0f, w / 3, h, paint);
        canvas.drawLine((w * 2) / 3, 0.0f, (w * 2) / 3, h, paint);
        return this.mEnneahedralBmp;
    }

    /**
     * Mode 0 toggles the level line and mode 1 toggles the grid. Other modes are ignored. Each
     * open flag makes repeated opens or closes do nothing, so a view is never added or removed
     * twice.
     */
    public void onPicStructOpen(boolean open, int mode) {
        switch (mode) {
            case 0:
                if (open && !this.mPicLevelOpen) {
                    if (this.mPicLevelView == null) {
                        this.mPicLevelView = mInflater.inflate(R.layout.setting_level_line, this.mRenderMiddle, false);
                        this.mActiveLine = (RotateImageView) this.mPicLevelView.findViewById(R.id.activeline);
                    }
                    // The sensor manager and orientation sensor are looked up once and reused on
                    // later opens.
                    if (this.mSensorManager == null) {
                        this.mSensorManager = (SensorManager) this.mCameraUI.getActivity().getSystemService("sensor");
                        this.mOrientationSensor = this.mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                    }
                    // Registers for orientation updates every 200000 microseconds (200 ms) while
                    // the level is open. Closing unregisters.
                    this.mSensorManager.registerListener(this, this.mOrientationSensor, 200000);
                    this.mPicLevelView.setRotation(this.mOrientation);
                    this.mRenderMiddle.addView(this.mPicLevelView);
                    this.mPicLevelView.setVisibility(View.VISIBLE);
                    this.mPicLevelOpen = true;
                    return;
                } else if (!open && this.mPicLevelOpen) {
                    View view = this.mPicLevelView;
                    if (view != null) {
                        this.mSensorManager.unregisterListener(this);
                        view.setVisibility(View.GONE);
                        this.mRenderMiddle.removeView(view);
                    }
                    this.mPicLevelOpen = false;
                    return;
                } else {
                    return;
                }
            case 1:
                if (open && !this.mEnneahedralOpen) {
                    if (this.mEnneahedralView == null) {
                        this.mEnneahedralView = (ImageView) mInflater.inflate(R.layout.pic_struct, this.mRenderMiddle, false);
                        // The bitmap is drawn only when the view is first created. Later size
                        // changes redraw it in onRenderAreaChanged.
                        this.mEnneahedralView.setImageBitmap(drawEnneahedral());
                    }
                    this.mRenderMiddle.addView(this.mEnneahedralView);
                    this.mEnneahedralView.setVisibility(View.VISIBLE);
                    this.mEnneahedralOpen = true;
                    return;
                } else if (!open && this.mEnneahedralOpen) {
                    this.mEnneahedralView.setVisibility(View.GONE);
                    this.mRenderMiddle.removeView(this.mEnneahedralView);
                    this.mEnneahedralOpen = false;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override // com.taltato.camera.ui.baseui.AbstractUINode
    public void onResume() {
        LogUtil.d(TAG, "onResume: ");
        super.onResume();
    }

    @Override // com.taltato.camera.ui.baseui.AbstractUINode
    public void onPause() {
        LogUtil.d(TAG, "onPause: ");
        super.onPause();
        FaceView faceView = this.mFaceView;
        if (faceView != null) {
            faceView.setFaces(null);
        }
        QrCodeView qrCodeView = this.mQrCodeView;
        if (qrCodeView != null) {
            qrCodeView.setQrCodeData(null);
        }
        DocScannerView docScannerView = this.mDocScannerView;
        if (docScannerView != null) {
            docScannerView.clear();
        }
        this.mIsFocusMeterLocking = false;
        clearFocusUi(false);
    }

    /**
     * Callback contract for drag, EV, tap, long-press, focus-shutter and zoom events. This node
     * does not implement it itself.
     */
    public interface RenderUINodeInterface {
        void onDragEnd(int i, int i2, int i3);

        void onDragMove(int i, int i2, int i3);

        void onEvChange(int i, int i2, int i3);

        void onEvChangeEnd();

        void onEvChangeStart();

        void onExposureViewClear();

        void onFocusShutterClicked();

        void onLongPressed(int x, int y);

        void onSingleTapUp(int x, int y);

        void restTouchFocus();

        void setZoomRatio(float ratio);
    }
}
