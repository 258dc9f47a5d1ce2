/*
 * Builds the center menu as a vertical list of rows from a list of ListPreference objects, where a
 * null entry stands for a single more button. Each normal row shows the preference title above a
 * fixed horizontal list of its options, driven by its own CenterMenuOptionAdapter. Those option
 * adapters are kept in a map by preference key, so onPreferenceChanged can route a value changed
 * elsewhere to the matching row. Option clicks and more clicks both go to the shared
 * CenterMenuListener.
 */
package com.taltato.camera.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.camera.ui.uinode.CameraCenterMenuUINode;
import com.taltato.common.preference.ListPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/*
 * Adapter for the center menu list.
 */

public class CenterMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "CenterMenuAdapter";
    /**
     * Row types chosen by getItemViewType: normal for a preference, more for a null entry.
     */
    private static final int TYPE_NORMAL = 0x01;
    private static final int TYPE_MORE = 0x02;

    private List<ListPreference> mListPreferences;
    private final CameraCenterMenuUINode.CenterMenuListener mCenterMenuListener;
    /**
     * Option adapter for each preference key bound so far; rebinding a key replaces its entry, and
     * entries are never removed.
     */
    private HashMap<String, CenterMenuOptionAdapter> mOptionAdapterHashMap = new HashMap<>();

    public CenterMenuAdapter(CameraCenterMenuUINode.CenterMenuListener listener) {
        mListPreferences = new ArrayList<>();
        mCenterMenuListener = listener;
    }

    /**
     * Keeps a reference to the given list and redraws every row; the list must not be null,
     * because getItemCount reads its size.
     */
    public void setListPreferences(List<ListPreference> listPreferences) {
        mListPreferences = listPreferences;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than TYPE_NORMAL gets the more layout.
        if (TYPE_NORMAL == viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.center_menu_item, parent, false);
            return new CenterMenuHolder(view);
        } else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.center_menu_more_item, parent, false);
            return new CenterMenuMoreHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The more row takes no data, so the null entry at its position is never read.
        if (holder instanceof CenterMenuHolder) {
            ((CenterMenuHolder) holder).bind(mListPreferences.get(position));
        }

        if (holder instanceof CenterMenuMoreHolder) {
            ((CenterMenuMoreHolder) holder).bind();
        }
    }

    @Override
    public int getItemCount() {
        return mListPreferences.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a list of [ratio preference, null] gives a normal row at 0 and a more row
        // at 1.
        return mListPreferences.get(position) == null ? TYPE_MORE : TYPE_NORMAL;
    }

    public void onPreferenceChanged(String key, String value) {
        // Keys with no bound row have no adapter and are ignored.
        if (mOptionAdapterHashMap != null && mOptionAdapterHashMap.get(key) != null) {
            Objects.requireNonNull(mOptionAdapterHashMap.get(key)).onPreferenceChanged(key, value);
        }
    }


    public class CenterMenuMoreHolder extends RecyclerView.ViewHolder {

        public final ImageView mIvMore;

        public CenterMenuMoreHolder(@NonNull View itemView) {
            super(itemView);
            mIvMore = itemView.findViewById(R.id.iv_more);
        }

        public void bind() {
            // Both arguments are null, unlike option clicks, which pass a value and its
            // preference.
            mIvMore.setOnClickListener(v -> mCenterMenuListener.onItemClick(null, null));
        }
    }


    public class CenterMenuHolder extends RecyclerView.ViewHolder {
        public final AppCompatTextView mTvTitle;
        public final RecyclerView mRvOptions;

        public CenterMenuHolder(@NonNull View itemView) {
            super(itemView);

            mTvTitle = itemView.findViewById(R.id.tv_title);
            mRvOptions = itemView.findViewById(R.id.rv_options);
            // The divider is added once in the constructor rather than in bind, so reusing a
            // holder does not stack decorations; requireNonNull throws if the drawable cannot be
            // loaded.
            DividerItemDecoration dividerItemDecoration =
                    new DividerItemDecoration(mRvOptions.getContext(), LinearLayoutManager.HORIZONTAL);
            dividerItemDecoration.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(mRvOptions.getContext(),
                    R.drawable.center_menu_option_divider)));
            mRvOptions.addItemDecoration(dividerItemDecoration);

        }

        public void bind(ListPreference listPreference) {
            mTvTitle.setText(listPreference.getTitle());

            int optionsCount = listPreference.getEntries().length;

            // Each bind installs a new layout manager that refuses both scroll directions, so the
            // options row cannot scroll by itself.
            mRvOptions.setLayoutManager(new LinearLayoutManager(mRvOptions.getContext(), RecyclerView.HORIZONTAL, false) {
                @Override
                public boolean canScrollHorizontally() {
                    return false;
                }

                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
            // Each bind builds a new option adapter and registers it under the preference key,
            // replacing the one stored for that key.
            CenterMenuOptionAdapter centerMenuOptionAdapter = new CenterMenuOptionAdapter(listPreference, mCenterMenuListener);
            mRvOptions.setAdapter(centerMenuOptionAdapter);
            mOptionAdapterHashMap.put(listPreference.getKey(), centerMenuOptionAdapter);
        }

    }
}
