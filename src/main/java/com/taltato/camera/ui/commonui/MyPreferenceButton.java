/*
 * Binds one ListPreference to a rotating image button and mirrors its value into the icon, the
 * activated and selected states, the alpha and the accessibility description. setPreference swaps
 * the binding: it unregisters from the old preference and registers this view as the new one's
 * status listener. Status callbacks may arrive on any thread, so each one runs directly on the
 * main looper or is posted to the view. Touches and accessibility clicks go to one internal click
 * listener, which reports to a MyButtonListener. setBtnClickListener has to be called before
 * override-value callbacks arrive, because that path uses the listener without a null check.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.content.res.AppCompatResources;

import com.taltato.camera.R;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.utils.LogUtil;

public class MyPreferenceButton extends RotateImageView implements CameraPreference.PreferenceOutStatusInterface {

    private static final String TAG = "MyPreferenceButton";

    /**
     * Receives clicks and visibility reports; set together with mPosition.
     */
    private MyButtonListener mBtnListener;
    /**
     * Slot index handed back unchanged in onVisibleChange.
     */
    private int mPosition;
    /**
     * Bound preference; null means the button is unbound and shows no icon.
     */
    ListPreference mPref;
    private int mIconIndex;
    /**
     * Cached key of mPref, used to filter activated callbacks and to spot the flash preference in
     * updateIcon.
     */
    private String mKey;
    /**
     * Inverts the highlight test; it is cleared only when unbinding, so the two-argument
     * setPreference keeps a reverse flag set earlier.
     */
    private boolean mIsReverse = false;
    /**
     * Values of the preference that mark the button selected, or the opposite when mIsReverse is
     * set.
     */
    private String[] mHighlightValues = null;

    /**
     * Host callbacks: clicks, top-bar cover state used for dimming, bokeh mode used for the flash
     * icon, and visibility reports after an override change.
     */
    public interface MyButtonListener {
        void onClick(View outside, ListPreference object, boolean bClickable);

        boolean isTopBarCoverShow();

        boolean isCurrentBokehMode();

        void onVisibleChange(int position, boolean bClickable, int visibility);
    }

    public MyPreferenceButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MyPreferenceButton);
        a.recycle();
    }

    @Override
    public void setOrientation(int orientation, boolean animation) {
        super.setOrientation(orientation, animation);
    }

    /**
     * The flag is stored before delegating, so applyHighLight inside the other overload already
     * sees it.
     */
    public void setPreference(ListPreference pref, String[] highlightValues, boolean isReverse) {
        mIsReverse = isReverse;
        setPreference(pref, highlightValues);
    }

    public void setPreference(ListPreference pref, String[] highlightValues) {
        // Stops the previous preference from refreshing this view after it is replaced.
        if (mPref != null) {
            mPref.unregisterPreferenceOutStatusListener(this);
        }
        mPref = pref;
        // Cleared first, so an unbind leaves no stale highlight list.
        mHighlightValues = null;
        if (LogUtil.sEnableLog) {
            LogUtil.v(TAG, "setPreference pref=" + pref);
        }
        if (mPref != null) {
            mHighlightValues = highlightValues;
            mKey = mPref.getKey();
            mPref.registerPreferenceOutStatusListener(this);
            mIconIndex = mPref.getValueIndex();
            updateIcon(mIconIndex);
            setActivated(mPref.isActive());
            applyHighLight();
        } else {
            mKey = null;
            mIconIndex = 0;
            mIsReverse = false;
            setImageDrawable(null);
            setActivated(false);
            setSelected(false);
        }
        // Runs after applyHighLight, and for several keys it calls setSelected again, so its
        // result wins over the highlight selection.
        setPreferenceGroupContentDescription(mPref);
    }

    /**
     * Example: highlight values {"on", "torch"} and value "on" give selected true, or false when
     * reversed; no list gives false.
     */
    private void applyHighLight() {
        ListPreference pref = mPref;
        if (pref == null) {
            setSelected(false);
            return;
        }
        String[] highlightValues = mHighlightValues;
        if (highlightValues != null) {
            setSelected(mIsReverse ?
                    !SettingUtils.contains(highlightValues, pref.getValue()) :
                    SettingUtils.contains(highlightValues, pref.getValue()));
        } else {
            setSelected(false);
        }
    }

    /**
     * Re-reads the value index, icon, highlight and description from mPref; it does nothing while
     * unbound.
     */
    private void refreshView() {
        LogUtil.v(TAG, "refreshView pref=" + mPref);
        if (mPref != null) {
            mIconIndex = mPref.getValueIndex();
            updateIcon(mIconIndex);
            applyHighLight();
            setPreferenceGroupContentDescription(mPref);
        }
    }

    /**
     * A negative index returns false and keeps the current drawable; a non-positive icon id clears
     * the image. Callers here ignore the result.
     */
    private boolean updateIcon(int index) {
        if (index < 0) {
            return false;
        }

        LogUtil.v(TAG, "updateIcon index=" + index + " key=" + mKey);

        int resId = mPref.getIconId(index);
        boolean enabled = resId > 0;
        if (enabled) {
            // In bokeh mode the first flash entry shows the LED icon
            if (index == 0 && "pref_camera_flashmode_key".equals(mKey) &&
                    mBtnListener != null &&
                    mBtnListener.isCurrentBokehMode()) {
                resId = R.drawable.ic_flash_led_normal;
            }
            setImageDrawable(AppCompatResources.getDrawable(getContext(), resId));
        } else {
            setImageDrawable(null);
        }
        return enabled;
    }

    public String getMyPreferenceButtonKey() {
        return mKey;
    }

    @Override
    public void onOverrideValueChanged(ListPreference preference, String overrideValue, boolean bEnable, boolean[] enableStatus) {
        // The key comes from the preference that fired, not from mPref; the two are compared later
        // because the binding may change before a posted refresh runs.
        final String key = preference.getKey();
        LogUtil.v(TAG, "onOverrideValueChanged overrideValue=" + overrideValue + " bEnable=" + bEnable + " key=" + key);
        // On the main looper the refresh runs now; otherwise it is posted to the view.
        if (isMainThread()) {
            refreshViewOnOverrideValueChanged(key);
        } else {
            post(() -> refreshViewOnOverrideValueChanged(key));
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void refreshViewOnOverrideValueChanged(String key) {
        LogUtil.d(TAG, "refreshViewOnOverrideValueChanged: " + key);
        if (mPref != null && key.equals(mPref.getKey())) {
            // Enabled state is read before the refresh and reported as clickability in
            // onVisibleChange.
            boolean bClickable = mPref.isEnabled();
            refreshView();
            mBtnListener.onVisibleChange(mPosition, bClickable, getVisibility());
        } else {
            LogUtil.d(TAG, "refreshViewOnOverrideValueChanged: skipped for preference has changed");
        }
    }

    @Override
    public void onValueChanged(CameraPreference pref, String key, String newValue) {
        LogUtil.v(TAG, "onValueChanged newValue=" + newValue + " key=" + key);
        if (isMainThread()) {
            // The pref, key and value arguments are ignored; the refresh always reads mPref as it
            // is when it runs.
            refreshView();
        } else {
            post(this::refreshView);
        }
    }

    @Override
    public void onClickableChanged() {
        // The cover state is read on the calling thread, so a posted update uses the value from
        // callback time. Alpha is 1.0 only when clickable with no cover, otherwise 0.2.
        boolean bCoverShow = mBtnListener != null && mBtnListener.isTopBarCoverShow();
        if (isMainThread()) {
            if (mPref != null) {
                setAlpha(mPref.isClickable() && !bCoverShow ? 1.0f : 0.2f);
            }
        } else {
            post(() -> {
                if (mPref != null) {
                    setAlpha(mPref.isClickable() && !bCoverShow ? 1.0f : 0.2f);
                }
            });
        }
    }

    @Override
    public void onActivatedChanged(CameraPreference pref, String key, boolean value) {
        if (isMainThread()) {
            // Checks against the cached mKey, so a callback from a preference that is no longer
            // bound is dropped.
            if (mPref != null && key.equals(mKey)) {
                setActivated(value);
            }
        } else {
            post(() -> {
                if (mPref != null && key.equals(mKey)) {
                    setActivated(value);
                }
            });
        }
    }

    public void setBtnClickListener(MyButtonListener btnListener, int position) {
        mBtnListener = btnListener;
        mPosition = position;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Masking drops the pointer-index bits, so multi-touch actions match the plain constants.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (LogUtil.sEnableLog) {
            LogUtil.d(TAG, "dispatchTouchEvent, action is " + event.getAction());
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                // A click fires on every UP, wherever the finger is. Returning true without
                // calling super consumes every event, so the standard click handling never runs.
                mClickListener.onClick(this);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(
            AccessibilityEvent event) {
        // An accessibility click triggers the same handler as a tap, then normal event population
        // continues.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            mClickListener.onClick(this);
        }
        return super.dispatchPopulateAccessibilityEvent(event);
    }

    public ListPreference getPref() {
        return mPref;
    }

    /**
     * A disabled preference produces no callback; with no preference bound, the host is told with
     * a null preference and false clickability.
     */
    private final OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final ListPreference pref = mPref;
            if (pref != null) {
                if (pref.isEnabled() && mBtnListener != null) {
                    mBtnListener.onClick(view, pref, true);
                }
            } else if (mBtnListener != null) {
                mBtnListener.onClick(view, null, false);
            }
        }
    };

    /* Sets the accessibility content description for the preference */
    private void setPreferenceGroupContentDescription(ListPreference preference) {
        // Without a preference the description is cleared.
        if (preference == null) {
            LogUtil.v(TAG, "setPreferenceGroupContentDescription: skipped as pref is null");
            setContentDescription(null);
            return;
        }

        String key = preference.getKey();
        String value = preference.getValue();
        Context context = getContext();
        if (key == null || value == null) {
            LogUtil.v(TAG, "setPreferenceGroupContentDescription: skipped as key or value is null," +
                    preference);
            setContentDescription(null);
            return;
        }

        // Keys not listed here, and values a nested switch does not match, leave the previous
        // description and selection as they were. For example, flash "led" sets a description but
        // keeps the highlight selection.
        switch (key) {
            case "pref_camera_flashmode_key":
                switch (value) {
                    case "on":
                        setContentDescription(context.getString(R.string.accessibility_flash_on));
                        setSelected(true);
                        break;
                    case "off":
                        setContentDescription(context.getString(R.string.accessibility_flash_off));
                        setSelected(false);
                        break;
                    case "auto":
                        setContentDescription(context.getString(R.string.accessibility_flash_auto));
                        setSelected(false);
                        break;
                    case "torch":
                        setContentDescription(context.getString(R.string.accessibility_flash_torch));
                        setSelected(true);
                        break;
                    case "led":
                        setContentDescription(context.getString(R.string.pref_camera_flashmode_entry_led));
                        break;
                }
                break;
            case "pref_camera_asd_key":
                if ("off".equals(value)) {
                    setContentDescription(context.getString(R.string.accessibility_ai_off));
                    setSelected(false);
                } else {
                    setContentDescription(context.getString(R.string.accessibility_ai_on));
                    setSelected(true);
                }
                break;
            case "pref_camera_picture_aspect_ratio_key":
                switch (value) {
                    case "4:3":
                    case "16:9":
                    case "1:1":
                        // These ratios are read out as the raw value string.
                        setContentDescription(value);
                        break;
                    case "18:9":
                    case "19:9":
                    case "19.5:9":
                        setContentDescription(context.getString(
                                R.string.accessibility_picturesize_full_screen));
                        break;
                }
                break;
            case "pref_camera_high_picture_size_key":
                setContentDescription(context.getString(R.string.pref_camera_high_picture_size_title));
                break;
            case "pref_video_quality_key":
                LogUtil.d(TAG, "setPreferenceGroupContentDescription: video quality value=" + value);
                switch (value) {
                    // Each listed quality value maps to the label written beside it; any other
                    // value keeps the old description.
                    case "8":
                        setContentDescription("4K");
                        break;
                    case "6":
                        setContentDescription("1080P");
                        break;
                    case "-101":
                        setContentDescription("1080P+");
                        break;
                    case "5":
                        setContentDescription("720P");
                        break;
                    case "4":
                        setContentDescription("480P");
                        break;
                    case "-100":
                        setContentDescription(context.getString(
                                R.string.accessibility_picturesize_full_screen));
                        break;
                }
                break;
            // The frame rate is only logged; the description is not touched.
            case "pref_video_fps_key":
                LogUtil.d(TAG, "setPreferenceGroupContentDescription: video fps=" + value);
                break;
            case "pref_super_macro_key":
                switch (value) {
                    case "on":
                        setContentDescription(context.getString(R.string.accessibility_super_macro_on));
                        setSelected(true);
                        break;
                    case "off":
                        setContentDescription(context.getString(R.string.accessibility_super_macro_off));
                        setSelected(false);
                        break;
                }
                break;
            case "pref_live_photo_key":
                if ("off".equals(value)) {
                    setContentDescription(context.getString(R.string.accessibility_motion_photo_off));
                    setSelected(false);
                } else {
                    setContentDescription(context.getString(R.string.accessibility_motion_photo_on));
                    setSelected(true);
                }
                break;
            case "pref_hdr_d_key":
                switch (value) {
                    case "auto":
                        setSelected(false);
                        break;
                    case "on":
                        setSelected(true);
                        break;
                    case "off":
                        setSelected(false);
                        break;
                }
                // The description is the key and value joined by a colon, e.g.
                // "pref_hdr_d_key:on".
                setContentDescription("pref_hdr_d_key" + ":" + value);
                LogUtil.d(TAG, "setContentDescription: " + getContentDescription());
                break;
            case "pref_filter_key":
                if ("0".equals(value)) {
                    setContentDescription(context.getString(R.string.accessibility_filter_off));
                    setSelected(false);
                } else {
                    setContentDescription(context.getString(R.string.accessibility_filter_on));
                    setSelected(true);
                }
                break;
            case "pref_camera_screenflash_key":
                if (value == null) return;
                switch (value) {
                    case "on":
                        setContentDescription(context.getString(R.string.accessibility_flash_on));
                        setSelected(true);
                        break;
                    case "off":
                        setContentDescription(context.getString(R.string.accessibility_flash_off));
                        setSelected(false);
                        break;
                    case "auto":
                        setContentDescription(context.getString(R.string.accessibility_flash_auto));
                        setSelected(false);
                        break;
                }
                break;
            // Only the description changes here; the selection stays as applyHighLight left it.
            case "pref_gender_estimate_key":
                if ("off".equals(value)) {
                    setContentDescription(
                            context.getString(R.string.accessibility_gender_estimate_off));
                } else {
                    setContentDescription(
                            context.getString(R.string.accessibility_gender_estimate_on));
                }
                break;
        }
    }
}
