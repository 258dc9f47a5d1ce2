/*
 * Hosts the exposure slider, the metering indicator and the focus indicator, which are looked up
 * by id in onFinishInflate. Taps, long presses and drags are forwarded to the listener given to
 * setNodeOwner. That listener answers through showActiveFocusAt, showMeterAt and
 * stopFocusAnimations, which place an indicator at the touch point and anchor the slider beside
 * it. One alpha animator dims the whole view; showing an indicator, an EV change, or a clear that
 * is not skipped cancels the dimming and restores full opacity. setCameraUI must come before
 * switchFreeMeter, clearFocusUi, stopMetering and stopFocusAnimations, which use the UI context
 * without a null check.
 */
package com.taltato.camera.ui.commonui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.taltato.camera.R;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.uinode.CameraRenderUINode;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.utils.CommonUtil;
import com.taltato.common.utils.LogUtil;

public class FocusMeterView extends DragLayer implements DragLayer.DragInterface, Rotatable {
    private static final String TAG = "FocusMeterView";
    private IExposureUIInterface mExposureUI;
    private MeteringIndicatorRotateLayout mMeteringIndicator;
    private FocusIndicatorRotateLayout mFocusIndicator;
    private int mOrientation;
    private CameraUIContext mCameraUI;
    private CameraRenderUINode.RenderUINodeInterface mListener;
    private CameraRenderUINode mCameraRenderUINode;
    /**
     * When true, focus and metering are separate: taps are forwarded as a drag end, and
     * clearFocusUi without force leaves the indicators in place.
     */
    private boolean isFocusMeterDetached = false;
    private boolean mCanChangeEv = false;
    private boolean mShowFocusShutter = false;
    private boolean mSelfTimerTriggered = false;
    /**
     * This is set by a tap or long press and cleared by onRelease and onRectChanged. While it is
     * false, show requests at the exact centre of the view are ignored.
     */
    private boolean mIsFocusTouchShow = false;
    /**
     * This fades the whole view from 1.0 to 0.6. Its duration and update listener are set in
     * onFinishInflate.
     */
    private final ValueAnimator mAlphaAnimator = ValueAnimator.ofFloat(1.f, 0.6f);

    public FocusMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * If the fade is already running it is cancelled first, so start() replays it from 1.0. The
     * view then stays at 0.6 until something restores the alpha.
     */
    public void deprecateAEAFRing() {
        if(mAlphaAnimator.isRunning()){
            mAlphaAnimator.cancel();
        }
        mAlphaAnimator.start();
    }

    public void setNodeOwner(CameraRenderUINode owner, CameraRenderUINode.RenderUINodeInterface listener) {
        mCameraRenderUINode = owner;
        mListener = listener;
    }

    public void setCameraUI(CameraUIContext mCameraUI) {
        this.mCameraUI = mCameraUI;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These casts require the inflated layout to hold views of these types under these ids.
        ExposureView exposureView = (ExposureView) findViewById(R.id.focus_ev_layout);
        exposureView.setOutputListener(mExposureViewOutputListener);
        mExposureUI = exposureView;
        mMeteringIndicator = (MeteringIndicatorRotateLayout) findViewById(
                R.id.metering_indicator_rotate_layout);
        mFocusIndicator = (FocusIndicatorRotateLayout) findViewById(
                R.id.focus_indicator_rotate_layout);
        mAlphaAnimator.addUpdateListener(animation -> setAlpha((float) animation.getAnimatedValue()));
        mAlphaAnimator.setDuration(150);
    }


    @Override
    public void setOrientation(int orientation, boolean animation) {
        if (mOrientation != orientation) {
            mOrientation = orientation;
        }
        for (int i = 0; i < getChildCount(); i++) {
            Utils.setOrientation(getChildAt(i), mOrientation, false);
        }
        if (mExposureUI != null && mExposureUI.isShowing()) {
            if (mFocusIndicator.getVisibility() == View.VISIBLE) {
                rotationExposureView((View) mExposureUI, mFocusIndicator);
            } else if (mMeteringIndicator.getVisibility() == View.VISIBLE) {
                rotationExposureView((View) mExposureUI, mMeteringIndicator);
            }
        }
    }

    /**
     * Acts only when the mode actually changes. The clear is forced because in detached mode an
     * unforced clear would leave the indicators alone. Both indicators get the pro style when
     * detached and the normal style otherwise, are cleared again, and the UI is told focus is
     * unlocked.
     */
    public void switchFreeMeter(boolean open) {
        LogUtil.d(TAG, "switchFreeMeter=" + open);
        if (isFocusMeterDetached != open) {
            isFocusMeterDetached = open;
            clearFocusUi(true);
            if(isFocusMeterDetached){
                mMeteringIndicator.setStyle(Indicator.STYLE_PRO);
                mMeteringIndicator.clear();
                mFocusIndicator.setStyle(FocusIndicatorRotateLayout.STYLE_PRO);
            }else{
                mMeteringIndicator.setStyle(Indicator.STYLE_NORMAL);
                mMeteringIndicator.clear();
                mFocusIndicator.setStyle(FocusIndicatorRotateLayout.STYLE_NORMAL);
            }
            mFocusIndicator.clear();
            mCameraUI.onFocusLockedUpdate(false);
        }
    }

    public void setFocusShutterEnable(boolean shutterEnable) {
    }

    public void setChangeEVEnable(boolean enable) {
        mCanChangeEv = enable;
    }

    public boolean isEVUiShowing() {
        return mExposureUI.isShowing();
    }

    public boolean isFocusShowing() {
        return mFocusIndicator != null && mFocusIndicator.getVisibility() == View.VISIBLE;
    }

    public void showPassiveFocusAtCenter() {
        LogUtil.d(TAG, "showPassiveFocusAtCenter");
    }

    /**
     * The centre test compares ints with float halves. In a 1080-wide view the half is 540.0, so
     * an untouched request at x 540 is dropped. In a 1081-wide view the half is 540.5, which no
     * int matches, so nothing is dropped.
     */
    public void showActiveFocusAt(int x, int y) {
        LogUtil.d(TAG, "showActiveFocusAt loc = " + x + "x" + y);
        if(!mIsFocusTouchShow && (x == getWidth() / 2f) && (y == getHeight() / 2f)){
            return;
        }
        layoutIndicator(mFocusIndicator, x, y);
        // The callback runs when the ring's shrink animation ends. The slider is anchored to the
        // ring every time, but shown only while mCanChangeEv is true.
        mFocusIndicator.showFocusStart((indicator) -> {
                    if (mExposureUI != null) {
                        rotationExposureView((View) mExposureUI, indicator);
                        if (mCanChangeEv) {
                            mExposureUI.show();
                        }
                    }
                });

        // Any dimming in progress is stopped, so a new focus point always appears at full opacity.
        if(mAlphaAnimator.isRunning()){
            mAlphaAnimator.cancel();
        }
        setAlpha(1.f);
    }

    public void showMeterAt(int x, int y, boolean showExposure) {
        LogUtil.d(TAG, "showMeterAt loc = " + x + "x" + y);
        if(!mIsFocusTouchShow && (x == getWidth() / 2f) && (y == getHeight() / 2f)){
            return;
        }
        layoutIndicator(mMeteringIndicator, x, y);
        // Unlike the focus path, this does not even anchor the slider unless EV change is enabled.
        // It then shows the slider only when the caller asked for it.
        mMeteringIndicator.showStart((indicator) -> {
                    if (mExposureUI == null || !mCanChangeEv) {
                        return;
                    }
                    rotationExposureView((View) mExposureUI, indicator);
                    if (showExposure) {
                        mExposureUI.show();
                    }
                });

        if(mAlphaAnimator.isRunning()){
            mAlphaAnimator.cancel();
        }
        setAlpha(1.f);
    }

    /**
     * Focus is drawn only when the pref_manual_focus_key value is "0"; any other value returns
     * early when focus is requested. layoutIndicator is not called, so the ring appears where it
     * was last placed. With needFocus false, only the opacity is reset.
     */
    public void showManualFocusAndMeter(boolean needFocus) {
        String value = mCameraUI.getSettingContext().
            getPreferenceValueFromKey("pref_manual_focus_key");
        if(!"0".equals(value) && needFocus){
            LogUtil.d(TAG, "[showManualFocusAndMeter]: value=" + value
                + " ,isShowFocus=" + needFocus);
            return;
        }
        if(needFocus){
            mFocusIndicator.showFocusStart((indicator) -> {
                if (mExposureUI != null && mCanChangeEv) {
                    rotationExposureView((View) mExposureUI, indicator);
                }
            });
        }

        if(mAlphaAnimator.isRunning()){
            mAlphaAnimator.cancel();
        }
        setAlpha(1.f);
    }

    public void stopMetering(boolean meterLocked) {
        LogUtil.d(TAG, "[onMeterStopped] locked=" + meterLocked);
        mCameraUI.onFocusLockedUpdate(meterLocked);
    }

    /**
     * Ignored unless the ring is in its focusing state, so no lock update is sent then either.
     */
    public void stopFocusAnimations(boolean focusSuccess, boolean focusLock) {
        LogUtil.d(TAG, "[stopFocusAnimations] focusSuccess = " + focusSuccess
                + ", locked=" + focusLock);
        if (!mFocusIndicator.isFocusing()) {
            return;
        }
        if (focusSuccess) {
            mFocusIndicator.showSuccess();
        } else {
            mFocusIndicator.showFail();
        }

        mCameraUI.onFocusLockedUpdate(focusLock);
    }

    public void clearFocusUi(boolean force) {
        LogUtil.d(TAG, "[clearFocusUi] force = " + force
            + " isFocusMeterDetached = " + isFocusMeterDetached);
        // In detached mode an unforced call keeps the indicators, alpha and lock state. The slider
        // is cleared either way.
        if (!isFocusMeterDetached || force) {
            mFocusIndicator.clear();
            mMeteringIndicator.clear();
            if(mAlphaAnimator.isRunning()){
                mAlphaAnimator.cancel();
            }
            setAlpha(1.f);
            mCameraUI.onFocusLockedUpdate(false);
        }
        if (mExposureUI != null && mExposureUI.isShowing()) {
            mExposureUI.clear();
        }
    }

    /**
     * The slider is shown only if an indicator is visible, since it needs something to anchor to.
     * The flag is stored afterwards so later show callbacks honour it.
     */
    public void enableEVBar(boolean enabled) {
        LogUtil.i(TAG, "enableEVBar: " + enabled);
        if(mExposureUI != null){
            if(enabled && isAeAfUIShowing()){
                mExposureUI.show();
            }else{
                mExposureUI.clear();
            }
        }
        setChangeEVEnable(enabled);
    }

    private boolean isAeAfUIShowing() {
        if (mFocusIndicator != null
            && mFocusIndicator.getVisibility() == View.VISIBLE) {
            return true;
        }else if(mMeteringIndicator != null
            && mMeteringIndicator.getVisibility() == View.VISIBLE){
            return true;
        }
        return false;
    }

    public void onTimerStart() {
        mSelfTimerTriggered = true;
        if (mExposureUI != null) {
            mExposureUI.onTimerStart();
        }
    }

    public void onTimerEnd() {
        mSelfTimerTriggered = false;
        if (mExposureUI != null) {
            mExposureUI.onTimerEnd();
        }
    }

    public void resetEV() {
        LogUtil.d(TAG, "resetEV");
        if (mExposureUI != null) {
            mExposureUI.reset();
        }
    }

    public void onRelease() {
        mIsFocusTouchShow = false;
    }

    public void onRectChanged() {
        mIsFocusTouchShow = false;
    }

    @Override
    public void onStartDrag() {
        return;
    }

    @Override
    public void onDragEnd(int x, int y, int state) {
        if (mListener != null) {
            mListener.onDragEnd(x, y, state);
        }
    }

    @Override
    public void onDragMove(int x, int y, int state) {
        if (mListener != null) {
            mListener.onDragMove(x, y, state);
        }
    }

    /**
     * Relays slider events to the listener. An EV change also cancels any dimming, so the view
     * stays fully opaque while the user adjusts exposure.
     */
    private IExposureUIInterface.IOutputListener mExposureViewOutputListener =
            new IExposureUIInterface.IOutputListener() {

                @Override
                public void onEvChange(int evIndex, int evValue, int evStep) {
                    if (mListener != null) {
                        mListener.onEvChange(evIndex, evValue, evStep);
                    }
                    if(mAlphaAnimator.isRunning()){
                        mAlphaAnimator.cancel();
                    }
                    setAlpha(1.f);
                }

                @Override
                public void onEvChangeStart() {
                    if (mListener != null) {
                        mListener.onEvChangeStart();
                    }
                }

                @Override
                public void onEvChangeEnd() {
                    if (mListener != null) {
                        mListener.onEvChangeEnd();
                    }
                }

                @Override
                public void onExposureViewClear() {
                    if (mListener != null) {
                        mListener.onExposureViewClear();
                    }
                }
            };

    /**
     * The slider's size swaps width and height at 90 and 270 degrees. It goes on the side of the
     * indicator that has more than limitMargin pixels of room, or on the opposite side. For
     * example, at 0 degrees with a view right edge of 1080, an indicator right edge of 1000 and a
     * limitMargin of 60, the gap of 80 puts the slider to the right. Any angle other than the four
     * listed gets a sized but unconstrained layout.
     */
    private void rotationExposureView(View evView, View focusIndicator) {
        int limitMargin = getResources().getDimensionPixelSize(R.dimen.exposure_view_width);
        int exposureW = getResources().getDimensionPixelSize(R.dimen.exposure_view_width);
        int exposureH = getResources().getDimensionPixelSize(R.dimen.exposure_view_height);

        LogUtil.d(TAG, "[rotationExposureView] rotation = " + mOrientation
                + ", limitMargin = " + limitMargin
                + ", size = " + exposureW + "x" + exposureH);

        ConstraintLayout.LayoutParams laParams;
        if (mOrientation % 180 == 0) {
            laParams = new ConstraintLayout.LayoutParams(exposureW, exposureH);
        } else {
            laParams = new ConstraintLayout.LayoutParams(exposureH, exposureW);
        }
        switch (mOrientation) {
            case 0:
                if (getRight() - focusIndicator.getRight()
                        > limitMargin) {
                    laParams.leftToRight = focusIndicator.getId();
                } else {
                    laParams.rightToLeft = focusIndicator.getId();
                }
                laParams.topToTop = focusIndicator.getId();
                laParams.bottomToBottom = focusIndicator.getId();
                break;
            case 90:
                if (focusIndicator.getTop() - getTop()
                        > limitMargin) {
                    laParams.bottomToTop = focusIndicator.getId();
                } else {
                    laParams.topToBottom = focusIndicator.getId();
                }
                laParams.leftToLeft = focusIndicator.getId();
                laParams.rightToRight = focusIndicator.getId();
                break;
            case 180:
                if (focusIndicator.getLeft() - getLeft()
                        > limitMargin) {
                    laParams.rightToLeft = focusIndicator.getId();
                } else {
                    laParams.leftToRight = focusIndicator.getId();
                }
                laParams.topToTop = focusIndicator.getId();
                laParams.bottomToBottom = focusIndicator.getId();
                break;
            case 270:
                if (getBottom() - focusIndicator.getBottom()
                        > limitMargin) {
                    laParams.topToBottom = focusIndicator.getId();
                } else {
                    laParams.bottomToTop = focusIndicator.getId();
                }
                laParams.leftToLeft = focusIndicator.getId();
                laParams.rightToRight = focusIndicator.getId();
                break;
        }
        evView.setLayoutParams(laParams);
    }

    /**
     * Marks the touch so centre requests are no longer dropped. In detached mode the tap is sent
     * as a drag end with state 3. Returns false, and leaves the flag untouched, when no listener
     * is set.
     */
    public boolean onSingleTapUp(float x, float y) {
        if (mListener != null) {
            mIsFocusTouchShow = true;
            if(isFocusMeterDetached){
                mListener.onDragEnd((int) x, (int) y, 3);
            }else{
                mListener.onSingleTapUp((int) x, (int) y);
            }
            return true;
        }
        return false;
    }

    public void onLongPress(float x, float y) {
        if (mListener != null) {
            mIsFocusTouchShow = true;
            mListener.onLongPressed((int) x, (int) y);
        }
    }

    public void onUp() {
        if (mExposureUI != null && mExposureUI.isShowing()) {
            mExposureUI.onUp();
        }
    }

    /**
     * Only the first event's position is passed on, together with this view's size; the second
     * event's coordinates are not used.
     */
    public boolean onScroll(float e1x, float e1y, float e2x, float e2y) {
        if (mExposureUI != null && mExposureUI.isShowing()) {
            return mExposureUI.onScroll(e1x, e1y, getWidth(), getHeight());
        }
        return false;
    }

    /**
     * Before the indicator has been measured, both sides fall back to focus_normal_width. The
     * indicator is then pinned to the parent's top-left with margins, and -1 drops the bottom and
     * right constraints. The margins are clamped inside the view: in a 1080-wide view with a
     * 200-wide indicator, a tap at x 50 gives -50, which becomes 0, and a tap at x 1050 gives 950,
     * which becomes 880.
     */
    private void layoutIndicator(View view, int x, int y) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width == 0 || height == 0) {
            width = getResources().getDimensionPixelSize(R.dimen.focus_normal_width);
            height = getResources().getDimensionPixelSize(R.dimen.focus_normal_width);
        }

        ConstraintLayout.LayoutParams laParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        laParams.topToTop = 0;
        laParams.leftToLeft = 0;
        laParams.bottomToBottom = -1;
        laParams.rightToRight = -1;
        laParams.leftMargin = CommonUtil.clamp(x - width / 2, 0, getWidth() - width);
        laParams.topMargin = CommonUtil.clamp(y - height / 2, 0, getHeight() - height);
        view.setLayoutParams(laParams);
    }

    /**
     * ExposureView implements this, as the cast in onFinishInflate requires. onScroll receives the
     * host's width and height rather than the second touch point.
     */
    public interface IExposureUIInterface {
        void onUp();

        void show();

        void reset();

        void clear();

        boolean isShowing();

        boolean onScroll(float e1x, float e1y, int width, int height);

        void onTimerStart();

        void onTimerEnd();

        interface IOutputListener {

            void onEvChange(int evIndex, int evValue, int evStep);

            void onEvChangeStart();

            void onEvChangeEnd();

            void onExposureViewClear();
        }
    }

    /**
     * The style constants are shared by both indicators; a Callback receives the indicator view
     * once its show animation completes.
     */
    public interface Indicator {
        int STYLE_NORMAL = 0;
        int STYLE_PRO = 1;

        interface Callback {
            void run(View view);
        }

        void setStyle(int mStyle);

        void clear();
    }
}
