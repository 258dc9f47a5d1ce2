/*
 * Holds the views of one settings row and wires its click to the shared item-click listener. The
 * constructor sends clicks from an R.id.icon button when the row has one, and from the whole row
 * otherwise. The click passes whatever mItemData and layout position the holder has at click time,
 * so rebinding only needs the public fields updated. updateThemeColor repaints text, switch and
 * arrow from the theme view model, and startBlink flashes icon and text.
 */
package com.taltato.camera.ui.settingsui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.camera.ui.commonui.SettingToggleButton;
import com.taltato.common.viewmodel.SettingsResourcesViewModel;

public class SettingsRecyclerViewHolder extends RecyclerView.ViewHolder {

    public ImageView mIcon;

    public TextView mTitleView;

    public SettingToggleButton mSwitch;

    public TextView mTextView;

    /**
     * Set by the binder and read only when a click fires, so it must be refreshed on every rebind.
     */
    public ItemData mItemData;

    public TextView mHeaderTitle;

    public TextView mSummaryView;

    public AppCompatImageView mDetailIcon;

    public SettingsResourcesViewModel mResourceViewModel;

    public SettingsRecyclerViewHolder(View itemView,
                                      ModesAndSettingsListener.OnItemClickListener listener) {
        super(itemView);

        // With a null listener no click handler is attached at all.
        if (listener != null) {
            ImageButton button = itemView.findViewById(R.id.icon);
            // Rows whose layout has an R.id.icon view take clicks only from that button; other
            // rows are clickable over their whole area.
            if (button == null) {
                itemView.setOnClickListener(view ->
                        listener.onRecyclerViewItemClick(itemView, mItemData,
                                getLayoutPosition()));
            } else {
                button.setOnClickListener(view ->
                        listener.onRecyclerViewItemClick(itemView, mItemData,
                                getLayoutPosition()));
            }
        }
    }

    public void updateThemeColor(SettingsResourcesViewModel themeModel) {
        // Theme LiveData values are cast to int colors; mTitleView, mHeaderTitle, mSummaryView,
        // mSwitch and mDetailIcon are used without null checks, so all must be bound first.
        int textColor = (int) themeModel.getTitle().getValue();
        int summaryColor = (int) themeModel.getDescription().getValue();

        mTitleView.setTextColor(textColor);
        mHeaderTitle.setTextColor(textColor);
        mSummaryView.setTextColor(summaryColor);
        mSwitch.loadColorRes(themeModel);

        Drawable rightDrawable = themeModel.getDetailArrowRight().getValue();
        mDetailIcon.setImageDrawable(rightDrawable);
    }


    /**
     * some class will not have mIcon and mTextView
     */
    public void startBlink() {
        if (mIcon != null && mTextView != null) {
            // Fades from opaque to transparent in 200 ms, repeated 3 times in reverse mode: 4
            // passes (out, in, out, in), about 800 ms, ending opaque. One animation object drives
            // both views so they blink in step.
            Animation mAnimation = new AlphaAnimation(1, 0);
            mAnimation.setDuration(200);
            mAnimation.setRepeatCount(3);
            mAnimation.setRepeatMode(Animation.REVERSE);

            mIcon.startAnimation(mAnimation);
            mTextView.startAnimation(mAnimation);
        }
    }
}
