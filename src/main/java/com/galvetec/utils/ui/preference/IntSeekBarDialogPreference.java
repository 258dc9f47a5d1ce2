/*
 * Edits an int in a dialog that holds a SeekBar and an EditText kept in step with each other, and
 * stores it in the default SharedPreferences under the preference key. The constructor reads min,
 * max, default, step and format from XML attributes, and onCreateDialogView loads the stored value
 * and wires both widgets. A bar position p maps to the value p * step + min. Typed text is parsed,
 * snapped to a multiple of step and clamped to [min, max] by updateValue. Every path writes the
 * shared mValue, which reaches storage only when the dialog closes with a positive result or
 * setValue is called.
 */
package com.galvetec.utils.ui.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvetec.utils.ui.UiUtility;

public class IntSeekBarDialogPreference
        extends DialogPreference
        implements SeekBar.OnSeekBarChangeListener {

    private Context mContext;
    private SeekBar mSeekBar;
    private EditText mEditText;
    private int mMinValue;
    private int mMaxValue;
    private int mStepValue;
    private int mDefValue;
    /**
     * Working value shown in the dialog; it can differ from the stored value until saveValue runs.
     */
    private int mValue;
    private String mFormat;
    private SharedPreferences mSp;

    public IntSeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The styleable's attribute ids are resolved by name at run time, so the loop matches each
        // index i against attr ids looked up in the app package; an attr that is never matched
        // keeps its 0 or empty default.
        int[] clsAttrIds = UiUtility
                .getResourceDeclareStyleableIntArray(context, "UtilsIntSeekBarDialog");
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, clsAttrIds);
        int prefMinValue = 0;
        int prefMaxValue = 0;
        int prefDefValue = 0;
        int prefStepValue = 0;
        String prefFormat = "";
        if (clsAttrIds != null) {
            for (int i=0; i<clsAttrIds.length; i++) {
                int variableId = UiUtility.getResourceIdByName(context,
                        context.getPackageName() + ":utils_int_seek_bar_dialog_min",
                        "attr");
                if (variableId == clsAttrIds[i]) {
                    prefMinValue = attributes.getInteger(i, 0);
                    continue;
                }
                variableId = UiUtility.getResourceIdByName(context,
                        context.getPackageName() + ":utils_int_seek_bar_dialog_max",
                        "attr");
                if (variableId == clsAttrIds[i]) {
                    prefMaxValue = attributes.getInteger(i, 0);
                    continue;
                }
                variableId = UiUtility.getResourceIdByName(context,
                        context.getPackageName() + ":utils_int_seek_bar_dialog_def",
                        "attr");
                if (variableId == clsAttrIds[i]) {
                    prefDefValue = attributes.getInteger(i, 0);
                    continue;
                }
                variableId = UiUtility.getResourceIdByName(context,
                        context.getPackageName() + ":utils_int_seek_bar_dialog_step",
                        "attr");
                if (variableId == clsAttrIds[i]) {
                    prefStepValue = attributes.getInteger(i, 0);
                    continue;
                }
                variableId = UiUtility.getResourceIdByName(context,
                        context.getPackageName() + ":utils_int_seek_bar_dialog_fmt",
                        "attr");
                if (variableId == clsAttrIds[i]) {
                    prefFormat = attributes.getString(i);
                    continue;
                }
            }
        }
        mMinValue = prefMinValue;
        mMaxValue = prefMaxValue;
        mDefValue = prefDefValue;
        mStepValue = prefStepValue;
        // An unset step attribute leaves 0, which falls back to a step of 1.
        if (mStepValue == 0) {
            mStepValue = 1;
        }
        mFormat = prefFormat;
        // getString yields null when the attr is in the styleable but not set in XML, and that
        // falls back to a plain integer format.
        if (mFormat == null) {
            mFormat = "%d";
        }
        mContext = context;
        mSp = PreferenceManager.getDefaultSharedPreferences(context);
        // Loaded here so getValue works before the dialog is ever opened; a missing key yields
        // mDefValue.
        mValue = mSp.getInt(getKey(), mDefValue);

        attributes.recycle();
    }

    @Override
    protected View onCreateDialogView() {
        View rootView = View.inflate(mContext,
                UiUtility.getResourceIdByName(mContext, "dialog_seek_bar",
                        "layout"), null);
        // Reloaded on each open, so edits from a cancelled dialog are dropped.
        mValue = mSp.getInt(getKey(), mDefValue);
        mSeekBar = rootView.findViewById(
                UiUtility.getResourceIdByName(mContext, "SeekBar",
                        "id"));
        // The bar runs from 0 to (max - min) / step, so min 10, max 100 and step 5 give a max of
        // 18; the division is integer, so Math.round receives an already truncated int.
        mSeekBar.setMax(Math.round((mMaxValue - mMinValue) / mStepValue));
        // This programmatic setProgress reaches onProgressChanged with fromUser false, so the
        // still-null mEditText is not touched.
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setProgress(Math.round((mValue - mMinValue) / mStepValue));
        mEditText = rootView.findViewById(
                UiUtility.getResourceIdByName(mContext, "EditText",
                        "id"));
        mEditText.setText(String.format(mFormat, mValue));
        // The watcher is added after the first setText, so filling the box does not run
        // updateValue.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Each edit re-parses the text and moves the bar; that setProgress passes fromUser
            // false, so the text is not written back and no loop starts.
            @Override
            public void afterTextChanged(Editable s) {
                // update value
                updateValue();

                // sync value <value ==> seek bar>
                mSeekBar.setProgress(Math.round((mValue - mMinValue) / mStepValue));
            }
        });
        // After an editor action the snapped value is written back, so with min 0 and step 5 a
        // typed 12 shows as 10.
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;

                // update value
                updateValue();

                // sync value <value ==> edit>
                mEditText.setText(String.format(mFormat, mValue));

                // Returning false leaves the action unconsumed.
                return result;
            }
        });

        return rootView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // save value
        if (positiveResult) {
            saveValue();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // seek bar change by code exec or user, sync value ==> edit
        if (fromUser) {
            // update value
            mValue = progress * mStepValue + mMinValue;

            // sync value <value ==> edit>
            mEditText.setText(String.format(mFormat, mValue));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Recomputes from the final bar position after a drag, using the same mapping as
     * onProgressChanged.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // update value
        mValue = mSeekBar.getProgress() * mStepValue + mMinValue;

        // sync value <value ==> edit>
        mEditText.setText(String.format(mFormat, mValue));
    }

    private void updateValue() {
        String user = mEditText.getText().toString();
        // Empty text keeps the previous value, so clearing the box does not reset it.
        if (user.length() == 0) {
            return;
        }
        int value = 0;
        try {
            value = Integer.parseInt(user);
        } catch (Exception e) {
            // Unparseable text keeps mValue, which is still snapped and clamped below.
            value = mValue;
        } finally {
            // Integer division truncates toward zero before multiplying: with step 5, 12 becomes
            // 10 and -7 becomes -5; the clamp then applies, e.g. 3 with min 5 becomes 5.
            value = Math.round(value / mStepValue) * mStepValue;
            if (value < mMinValue) {
                value = mMinValue;
            } else if (value > mMaxValue) {
                value = mMaxValue;
            }
        }
        mValue = value;
    }

    private void saveValue() {
        SharedPreferences.Editor editor = mSp.edit();
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.putInt(getKey(), mValue);
        editor.apply();
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Stores the value as given, with no snapping or clamping.
     */
    public void setValue(int vlaue) {
        mValue = vlaue;
        saveValue();
    }

    public String getFormat() {
        return mFormat;
    }
}
