/*
 * Shows the entries of one ListPreference in a GridView and lets a tap pick a new value, with the
 * current value's text highlighted. initialize must run after inflation, because it uses the grid
 * found in onFinishInflate. It binds the preference, creates the adapter on the first call and
 * reloads the selected index. An item click changes the preference unless the listener intercepts
 * it, then reloads and repaints. The stored orientation is applied to each item view as it is
 * bound.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltato.camera.R;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.utils.LogUtil;

public class VideoBottomSettingLayout extends LinearLayout implements AdapterView.OnItemClickListener {
    private static final String TAG = "VideoBottomSettingLayout";

    public interface VideoBottomSettingLayoutItemOnClickListener {
        public boolean onInterceptClick();
    }

    private VideoBottomSettingLayoutItemOnClickListener mListener;

    private ListPreference mPreference;
    private ViewGroup mSettingList;
    private LayoutInflater mInflater;
    private MyAdapter mAdapter;
    /**
     * Passed to Utils.setOrientation for each item. setOrientation stores it without calling
     * LinearLayout's version, so this layout's own arrangement does not change.
     */
    private int mOrientation;

    public VideoBottomSettingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSettingList = (ViewGroup) findViewById(R.id.timelapse_settingList);
        LogUtil.e(TAG, "onFinishInflate.");
    }

    public void setListener(VideoBottomSettingLayoutItemOnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    /**
     * Scrolls the grid to the current value; an index of -1 leaves the grid where it is.
     */
    public void setSelectPosition() {
        if (mSettingList != null && mPreference != null) {
            int select = mPreference.getValueIndex();
            if (select != -1) ((GridView) mSettingList).setSelection(select);
        }
    }

    public void initialize(ListPreference pref) {
        mPreference = pref;

        mSettingList.removeAllViewsInLayout();
        // The adapter must exist before reloadPreference runs, because that method writes the
        // selected index into it.
        if (mAdapter == null) {
            mAdapter = new MyAdapter();
            ((GridView) mSettingList).setAdapter(mAdapter);
            reloadPreference();
        } else {
            reloadPreference();
            mAdapter.notifyDataSetChanged();
        }
        ((GridView) mSettingList).setOnItemClickListener(this);
    }

    /**
     * A null value is reloaded once and read again. A value with no matching entry keeps the
     * previous selected index and dumps the preference to the log.
     */
    public void reloadPreference() {
        if (mPreference != null) {
            String value = mPreference.getValue();
            if (value == null) {
                mPreference.reloadValueLazily();
                value = mPreference.getValue();
            }
            int index = mPreference.findIndexOfEntryValue(value);
            if (index != -1) {
                mAdapter.setSelectedIndex(index);
            } else {
                LogUtil.e(TAG, "Invalid preference value.");
                mPreference.dump();
            }
            LogUtil.i(TAG,  "reloadPreference() mPreference=" + mPreference + ", index=" + index);
        }
    }

    public ListPreference getPreference() {
        return mPreference;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter's selected index holds the preference's index from the last reload, so
        // tapping the current entry changes nothing.
        int index = mAdapter.getSelectedIndex();

        boolean changed = (position != index);
        if (getVisibility() == View.GONE) {
            return;
        }
        if (changed) {
            // With no listener the change goes ahead; a listener that returns true from
            // onInterceptClick blocks it.
            boolean oneMoreTry = (mListener != null) ? !mListener
                    .onInterceptClick() : true;
            if (oneMoreTry) {
                if (mPreference != null) {
                    mPreference.setEntryValueIndex(position);
                }
                // The reload updates the selected index, and the refresh repaints the highlight.
                reloadPreference();
                mAdapter.notifyDataSetChanged();
            }
        }

    }

    private class MyAdapter extends BaseAdapter {
        private int mSelectedIndex;

        @Override
        public int getCount() {
            // Requires mPreference to be set by initialize before the grid asks for a count.
            return mPreference.getEntries().length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Item views are inflated once and then reused; the holder keeps the title view so it
            // is not looked up again.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.video_setting_item, null);
                holder = new ViewHolder();
                holder.mTextView = (TextView) convertView
                        .findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (mPreference != null) {
                holder.mTextView.setText(mPreference.getEntries()[position]);
                // The highlight follows the preference's current value index, not mSelectedIndex.
                if (position == mPreference.getValueIndex()) {
                    holder.mTextView.setTextColor(getResources().getColor(R.color.video_setting_text_highlight_color));
                } else {
                    holder.mTextView.setTextColor(getResources().getColor(R.color.video_setting_text_normal_color));
                }
            }

            Utils.setOrientation(convertView, mOrientation, false);
            return convertView;
        }

        public void setSelectedIndex(int index) {
            mSelectedIndex = index;
        }

        public int getSelectedIndex() {
            return mSelectedIndex;
        }
    }

    private static class ViewHolder {
        TextView mTextView;
    }
}
