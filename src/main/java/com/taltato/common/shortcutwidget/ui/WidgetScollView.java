package com.taltato.common.shortcutwidget.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/**
 * The configuration screen's scroll view; tells a Translucentlistener how far its content has
 * scrolled under the top, as an alpha from 0 (at the top) to 1 (one view height down).
 */
public class WidgetScollView extends NestedScrollView {

    public interface Translucentlistener {
        void onTranslucent(float alpha);
    }

    private Translucentlistener mListener;

    public WidgetScollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof Translucentlistener) {
            mListener = (Translucentlistener) context;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null && getHeight() > 0) {
            mListener.onTranslucent(Math.min(1f, Math.max(0f, t / (float) getHeight())));
        }
    }
}
