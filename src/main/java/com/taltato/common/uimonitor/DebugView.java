/*
 * Decides whether a view can actually be seen; when it cannot, logs a numbered reason as a warning
 * and returns false. The checks run in a fixed order: window attachment, window visibility, the
 * alpha and visibility of the view and of each ancestor, and finally whether any part of the view
 * falls inside its parents' visible area. The first check that fails sets the reason.
 */
package com.taltato.common.uimonitor;

import android.graphics.Rect;
import android.view.View;

import com.taltato.common.utils.LogUtil;

public class DebugView {
    public static final String TAG = "DebugView";

    public static boolean debugViewInvisible(View view) {
        if (!view.isAttachedToWindow()) {
            inVisibleReason("1/this view is no attached to a window:" + view);
            return false;
        } else if (view.getWindowVisibility() != View.VISIBLE) {
            inVisibleReason("2/this view window is no visible:" + view);
            return false;
        }

        Object temp = view;
        // Walks up through getParent until the parent is no longer a View, such as the view root,
        // so a hidden or fully transparent ancestor also makes the view count as invisible.
        while (temp != null && temp instanceof View) {
            View tempView = (View) temp;
            if (tempView.getAlpha() <= 0) {
                inVisibleReason("3/this view is Alpha==0, transparent:" + tempView);
                return false;
            } else if (tempView.getVisibility() != View.VISIBLE) {
                inVisibleReason("4/this view is no visible:" + tempView);
                return false;
            }
            temp = tempView.getParent();
        }

        Rect mVisibleRect = new Rect();
        // getLocalVisibleRect returns false when no part of the view remains after clipping by its
        // ancestors.
        if (!view.getLocalVisibleRect(mVisibleRect)) {
            // Because this uses &&, only a view whose width and height are both zero gets the size
            // reason; every other case reports the scroll offsets.
            if (view.getWidth() <= 0 && view.getHeight() <= 0) {
                inVisibleReason("5/this view visibleRect is 0,because view width=0 && height=0,:" + view);
            } else {
                inVisibleReason("5/this view visibleRect is at parent no visibleRect,"
                        + "because: mScrollX:" + view.getScrollX() + ",mScrollY:" + view.getScrollY() + ",:" + view);
            }
            return false;
        }
        return true;
    }

    public static void inVisibleReason(String message) {
        LogUtil.w(TAG, "inVisibleReason:" + message);
    }
}
