/*
 * Sets horizontal item offsets for the top bar row in one of three ways: fixed offsets for the fps
 * layout, even spacing between several items, or centering a single item.
 */
package com.taltato.camera.ui.commonui;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class TopBarItemDecoration extends RecyclerView.ItemDecoration {
    private final int itemWidth;
    private final int itemCount;
    private final boolean isFpsShowing;
    private final Rect fpsRect;

    public TopBarItemDecoration(int count, int itemWidth, boolean isFpsShowing, Rect fpsRect) {
        this.itemCount = count;
        this.itemWidth = itemWidth;
        this.isFpsShowing = isFpsShowing;
        this.fpsRect = fpsRect;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // A count of 0 or below, such as the -1 passed for a lone center menu item, adds no offset
        // at all.
        if (itemCount > 1) {
            if (isFpsShowing) {
                int adapterPosition = parent.getChildAdapterPosition(view);
                if (adapterPosition == 1) {
                    outRect.left = fpsRect.left;
                    outRect.right = fpsRect.right;
                } else if (adapterPosition == 2) {
                    outRect.right = fpsRect.left;
                }
            } else {
                if (parent.getChildCount() != itemCount) {
                    // Spreads the leftover width across the gaps. For example, width 1000, no
                    // padding, itemWidth 100 and 5 items give (1000 - 500) / 4 = 125 on each
                    // item's right.
                    outRect.right = (parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - itemWidth * itemCount) / (itemCount - 1);
                }
            }
        } else if (itemCount == 1) {
            // Centers the lone item, for example (1000 - 100) / 2 = 450.
            outRect.left = (parent.getWidth() - itemWidth) / 2;
        }
    }
}
