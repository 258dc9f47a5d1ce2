/*
 * Builds an in-screen alert as a view tree and turns it with the device. configAlertDialog must
 * run before the dialog is shown: it replaces mContentView with a fresh full-screen dimmed cover
 * holding a rotatable, fixed-width box. The box has an optional title and message above a
 * right-aligned button row. Each button hides the dialog before running its action, and
 * setOrientation passes later orientation changes down to the rotatable part.
 */
package com.taltato.camera.ui.uinode;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractUINode;
import com.taltato.camera.ui.commonui.RotateLayout;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.utils.Utils;

/**
 * An alert drawn inside the camera screen, turned with the device orientation: a dimmed cover over
 * the parent with a box of title, message and up to two buttons. A button hides the dialog, then
 * runs its action.
 */
public class RotateDialog extends AbstractUINode {
    private static final int SCRIM_COLOR = 0x99000000;
    private static final int BOX_COLOR = 0xFF2B2B2B;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int BUTTON_TEXT_COLOR = 0xFFD71921;

    public RotateDialog(ViewGroup parent, CameraUIContext cameraUI, UiEventProxy eventProxy) {
        super(parent, cameraUI, eventProxy);
    }

    public void configAlertDialog(String title, String msg, String okText, Runnable onOk,
                                  String cancelText, Runnable onCancel) {
        // A content view from an earlier call may still be attached; detaching it first keeps two
        // covers from stacking when the dialog is configured again.
        if (mContentView != null && mContentView.getParent() != null) {
            ((ViewGroup) mContentView.getParent()).removeView(mContentView);
        }
        float density = mContext.getResources().getDisplayMetrics().density;
        // 20 dp in pixels; at density 3 this is 60 px, so the box gets 60 px on three sides and 30
        // px at the bottom.
        int pad = (int) (20 * density);

        FrameLayout cover = new FrameLayout(mContext);
        cover.setBackgroundColor(SCRIM_COLOR);
        // A clickable cover consumes touches, so taps outside the box do not reach the camera
        // views beneath it.
        cover.setClickable(true);
        cover.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        RotateLayout rotate = new RotateLayout(mContext, null);
        LinearLayout box = new LinearLayout(mContext);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(BOX_COLOR);
        bg.setCornerRadius(16 * density);
        box.setBackground(bg);
        if (!TextUtils.isEmpty(title)) {
            box.addView(makeText(title, 18));
        }
        if (!TextUtils.isEmpty(msg)) {
            box.addView(makeText(msg, 15));
        }
        LinearLayout buttons = new LinearLayout(mContext);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        // A button is skipped only when its label is null, while title and message are also
        // skipped when empty. Cancel is added first, so with END gravity it sits left of OK.
        if (cancelText != null) {
            buttons.addView(makeButton(cancelText, onCancel, pad));
        }
        if (okText != null) {
            buttons.addView(makeButton(okText, onOk, pad));
        }
        box.addView(buttons);
        rotate.addView(box);
        // RotateLayout takes its child when inflated; here it is set by hand.
        rotate.onFinishInflateForCode();
        cover.addView(rotate, new FrameLayout.LayoutParams(
                (int) (300 * density), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mContentView = cover;
        // Starts hidden, so a configured dialog appears only once it is shown.
        mContentView.setVisibility(View.GONE);
        mShowing = false;
    }

    private TextView makeText(String text, int sizeSp) {
        TextView view = new TextView(mContext);
        view.setText(text);
        view.setTextColor(TEXT_COLOR);
        view.setTextSize(sizeSp);
        view.setPadding(0, 0, 0, (int) (12 * mContext.getResources().getDisplayMetrics().density));
        return view;
    }

    private TextView makeButton(String text, Runnable action, int pad) {
        TextView button = new TextView(mContext);
        button.setText(text);
        button.setTextColor(BUTTON_TEXT_COLOR);
        button.setTextSize(15);
        button.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
        // A click less than 500 ms after the last accepted click on a view with the same id is
        // dropped. These buttons have no id set, so they share that check with every other view
        // that has none.
        button.setOnClickListener(v -> {
            if (Utils.isFastClick(v)) {
                return;
            }
            // Hiding first lets the action configure or show the dialog again without that being
            // undone.
            hide();
            if (action != null) {
                action.run();
            }
        });
        return button;
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        // Turns the Rotatable views under the cover without animation; Utils.setOrientation
        // returns at once while no content view exists.
        Utils.setOrientation(mContentView, orientation, false);
    }
}
