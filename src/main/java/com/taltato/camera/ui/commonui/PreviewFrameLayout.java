/*
 * A preview container whose top margin and size are set from a render rectangle; its parent must
 * give it ConstraintLayout parameters, or the cast fails.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.taltato.common.utils.LogUtil;

public class PreviewFrameLayout extends FrameLayout {
    private static final String TAG = "PreviewFrameLayout";

    private Rect mRect;

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderRect(Rect r) {
        LogUtil.d(TAG, "setRenderRect(" + r + ")");
        // A null rectangle is rejected with IllegalArgumentException.
        if (r == null) {
            throw new IllegalArgumentException();
        }
        // This is a reference check, so passing the same Rect again after changing its fields does
        // not update the layout.
        if (mRect != r) {
            mRect = r;

            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)getLayoutParams();
            lp.topMargin = mRect.top;
            lp.width = mRect.width();
            lp.height = mRect.height();
            requestLayout();
        }
    }

}
