/*
 * Shows a second-level settings page made of a title and a two-column grid of sub-setting items.
 * The views are inflated on the first initialize call, and each initialize call also builds a
 * fresh adapter for the given data. Touches on the grid's blank space are sorted into taps and
 * scrolls, and a tap is reported to the registered blank-touch listener.
 */
package com.taltato.camera.ui.settingsui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.taltato.camera.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsLevel2Layout extends LinearLayout {
    private static final String TAG = "SettingsLevel2Layout";
    private TextView mTitle;
    private SettingsRecyclerAdapter mSubAdapter;
    private SettingsRecyclerView mSubSettingsView;
    private List<ItemData> mSubSettingsData = new ArrayList<>();
    /**
     * Set when a move arrives during the current gesture, so that releasing after a scroll is not
     * treated as a blank tap.
     */
    private boolean mScroll;
    private ModesAndSettingsListener.OnTouchBlankPositionListener mTouchBlankPosListener;
    private boolean mInited;
    /**
     * Orientation passed to each new adapter. It is only stored, so a change applies from the next
     * initialize call.
     */
    private int mOrientation;

    public SettingsLevel2Layout(Context context) {
        this(context, null);
    }

    public SettingsLevel2Layout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates the layout into this view. The guard keeps repeated initialize calls from inflating
     * it again.
     */
    private void init() {
        if (mInited) {
            return;
        }
        mInited = true;
        LayoutInflater.from(getContext()).inflate(R.layout.settings_level2_layout, this, true);
        mTitle = (TextView)findViewById(R.id.modes_and_settings_level2_title);
        mSubSettingsView = (SettingsRecyclerView)findViewById(R.id.subsettings_recycler);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        mSubSettingsView.setLayoutManager(manager);
    }

    public void setTouchBlankPosListener(ModesAndSettingsListener.OnTouchBlankPositionListener listener) {
        mTouchBlankPosListener = listener;
    }

    /**
     * Must be called before the grid is used, because its views only exist after init. Each call
     * replaces the data, the adapter and the item click listener.
     */
    public void initialize(List<ItemData> subSettingsData, ModesAndSettingsListener.OnItemClickListener listener, String title) {
        init();

        mSubSettingsData = subSettingsData;
        mSubAdapter = new SettingsRecyclerAdapter(getContext(), listener);
        mSubAdapter.setData(mSubSettingsData);
        mSubSettingsView.setAdapter(mSubAdapter);
        mSubAdapter.setOrientation(mOrientation);
        // Down clears the scroll flag, any move sets it, and an up without a move reports a blank
        // tap. For example, down then up calls onTouchBlank(true), while down, move, up reports
        // nothing.
        mSubSettingsView.setTouchBlankPosListener((MotionEvent event) -> {

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    mScroll = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    mScroll = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (!mScroll) {
                        if (mTouchBlankPosListener != null) {
                            mTouchBlankPosListener.onTouchBlank(true);
                        }
                    }
                    mScroll = false;
                    break;
            }
        });
    }


    @Override
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }
}
