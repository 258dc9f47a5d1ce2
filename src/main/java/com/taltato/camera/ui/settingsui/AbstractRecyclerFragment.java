/*
 * Base fragment for the settings and modes lists: it inflates a settings recycler view, treats a
 * tap on its blank area as a callback, and tells a listener whether the top title should show
 * based on scroll position. onCreateView builds the view and both listeners, then
 * onActivityCreated fetches the two activity-scoped view models and calls init. init asks the
 * subclass for an adapter, applies the stored orientation and lets the subclass register its view
 * model observers. Data and notify calls reach the adapter only once init has created it;
 * orientation alone is kept and applied later.
 */
package com.taltato.camera.ui.settingsui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.viewmodel.CameraViewModel;
import com.taltato.common.viewmodel.SettingsResourcesViewModel;

import java.util.ArrayList;
import java.util.List;

abstract public class AbstractRecyclerFragment extends Fragment {

    private static final String TAG = "AbstractRecyclerFragment";
    protected CameraViewModel mViewModel;
    protected SettingsResourcesViewModel mResourceViewModel;
    protected SettingsRecyclerView mRecyclerView;
    protected BaseSettingsRecyclerAdapter mAdapter;
    protected ModesAndSettingsType mType;
    /**
     * Starts empty rather than null; subclasses replace the whole list on each data change.
     */
    protected List<ItemData> mItems = new ArrayList<>();
    /**
     * Kept here so an orientation set before the adapter exists is still applied in init.
     */
    protected int mOrientation;
    private ModesAndSettingsListener.OnTouchBlankPositionListener mTouchBlankPosListener;
    protected ModesAndSettingsListener.OnItemClickListener mItemClickListener;
    private ModesAndSettingsListener.ScrollTopTitleListener mScrollTopTitleListener;
    /**
     * Pixel threshold that the first row's bottom edge is compared against to decide the title
     * state.
     */
    private int mTopTitleTextBottom;

    public enum ModesAndSettingsType {
        MODES,
        SETTINGS,
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        LogUtil.i(TAG, "onCreateView: ");
        mRecyclerView = (SettingsRecyclerView) inflater.inflate(R.layout.settings_fragment_layout, parent, false);
        // A DOWN followed by an UP with no MOVE in between counts as a blank tap and reports
        // onTouchBlank(false); any MOVE marks the gesture as a scroll so its UP is ignored. With
        // no listener set, mScroll is not updated at all.
        mRecyclerView.setTouchBlankPosListener(event -> {
            if (mTouchBlankPosListener == null) {
                return;
            }
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    mScroll = true;
                    break;

                case MotionEvent.ACTION_DOWN:
                    mScroll = false;
                    break;

                case MotionEvent.ACTION_UP:
                    if (!mScroll) {
                        mTouchBlankPosListener.onTouchBlank(false);
                    }
                    mScroll = false;
                    break;

                default:
                    break;
            }
        });
        // Read once each time the view is created, from application resources.
        mTopTitleTextBottom = mRecyclerView.getContext().getApplicationContext().getResources().getDimensionPixelOffset(R.dimen.settings_title_scroll_space);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (mScrollTopTitleListener != null) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof GridLayoutManager) {
                        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                        int firstItem = gridLayoutManager.findFirstVisibleItemPosition();
                        // When item 0 is the first visible item, child 0 is its row: with a
                        // threshold of 48px, a row bottom of 30 reports true and 100 reports
                        // false. Any other first position reports true, including -1 for an empty
                        // list.
                        if (firstItem == 0) {
                            View firstRow = recyclerView.getChildAt(firstItem);
                            mScrollTopTitleListener.onTitleStateChange(
                                    firstRow.getBottom() < mTopTitleTextBottom);
                        } else {
                            mScrollTopTitleListener.onTitleStateChange(true);
                        }
                    }
                }
            }
        });
        return mRecyclerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LogUtil.i(TAG, "onActivityCreated: ");
        super.onActivityCreated(savedInstanceState);
        mViewModel =
                ViewModelProviders.of(requireActivity()).get(CameraViewModel.class);
        mResourceViewModel =
                ViewModelProviders.of(requireActivity()).get(SettingsResourcesViewModel.class);
        // Runs after both view models are fetched because init passes them to the subclass's
        // observer registration.
        init(mRecyclerView);
    }

    /**
     * Must run after onCreateView; the subclass must return a non-null adapter, since
     * setOrientation is called on it straight away.
     */
    protected void init(SettingsRecyclerView view) {
        LogUtil.i(TAG, "init: ");
        mRecyclerView = view;
        mAdapter = onInitRecyclerAndCreateAdapter(mRecyclerView);
        mAdapter.setOrientation(mOrientation);
        onRegisterViewModelObserver(mViewModel, mResourceViewModel);
    }
    /**
     * Shared across the events of one gesture so the UP knows whether a MOVE came first.
     */
    private boolean mScroll = false;

    abstract BaseSettingsRecyclerAdapter onInitRecyclerAndCreateAdapter(RecyclerView view);

    abstract void onRegisterViewModelObserver(ViewModel... viewModels);

    /**
     * Null data is ignored, and data passed before init has created the adapter is dropped rather
     * than stored.
     */
    public void setData(List<ItemData> data) {
        if (data == null) {
            return;
        }
        if (mAdapter != null) {
            mAdapter.setData(data);
        }
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void notifyItemChanged(int pos) {
        if (mAdapter != null) {
            mAdapter.notifyItemChanged(pos);
        }
    }

    /**
     * Always stored, so init can apply it to an adapter created later.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
        if (mAdapter != null) {
            mAdapter.setOrientation(mOrientation);
        }
    }

    public void setType(ModesAndSettingsType type) {
        mType = type;
    }

    public void setTouchBlankPosListener(ModesAndSettingsListener.OnTouchBlankPositionListener touchBlankPositionListener) {
        mTouchBlankPosListener = touchBlankPositionListener;
    }

    public void setItemClickListener(ModesAndSettingsListener.OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setScrollTopTitleListener(ModesAndSettingsListener.ScrollTopTitleListener titleScrollStateListener) {
        mScrollTopTitleListener = titleScrollStateListener;
    }

    protected abstract void onUiModeChanged(int uiMode);
}
