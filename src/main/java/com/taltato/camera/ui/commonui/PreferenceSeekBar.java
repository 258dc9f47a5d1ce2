/*
 * A settings slider tied to one CameraPreference: a ListPreference maps slider positions to entry
 * indices, and a ProgressPreference stores the position as a number string. User moves write back
 * to the preference, and every change refreshes the value text.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.preference.ProgressPreference;
import com.taltato.common.utils.LogUtil;

public class PreferenceSeekBar extends CustomSeekBar {
    private static final String TAG = "PreferenceSeekBar";

    private CameraPreference mPref;

    public PreferenceSeekBar(Context context) {
        super(context);
    }

    public PreferenceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        //不需要最右侧点击附件
        mRightViewHolderVisible = false;
        mAutoUpdateValueText = true;
    }

    public PreferenceSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        //不需要最右侧点击附件
        mRightViewHolderVisible = false;
        mAutoUpdateValueText = true;
    }

    /**
     * Must run before use, since onProgressChanged reads mPref and mTitleTextView. A list of three
     * entries gives a max of 2, so positions 0 to 2 match indices; a non-numeric
     * ProgressPreference value makes Integer.parseInt throw NumberFormatException.
     */
    public void init(CameraPreference preference) {
        mPref = preference;
        mTitleTextView.setText(mPref.getTitle());
        if(mSeekBar != null) {
            mSeekBar.setOnSeekBarChangeListener(this);
        }
        if (mPref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) mPref;
            setMax(listPref.getCount() - 1);
            setProgress(listPref.getValueIndex());
        } else if (mPref instanceof  ProgressPreference) {
            setProgress(Integer.parseInt(mPref.getValue()));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mPref instanceof ProgressPreference) {
            // Writes only on user moves, so the setProgress calls in init do not write the loaded
            // value back.
            if (fromUser) {
                mPref.setValue(String.valueOf(progress));
            }
            mValueTextView.setText(String.valueOf(progress));
        } else if (mPref instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) mPref;
            if (fromUser) {
                listPreference.setEntryValueIndex(progress);
            }
            // The label shows the entry text for the index rather than the raw position.
            String value = listPreference.getEntryByIndex(progress);
            LogUtil.i(TAG, "onProgressChanged: " + value);
            mValueTextView.setText(value);
        }
    }
}
