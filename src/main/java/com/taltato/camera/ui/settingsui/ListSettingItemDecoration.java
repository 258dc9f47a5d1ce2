/*
 * Draws group headers and divider lines for a vertical RecyclerView. getItemOffsets reserves space
 * above each row that starts a group, as the builder's ItemGroup decides, and above the last row.
 * onDraw paints into that space: a colored band with uppercased group text, a line above each band
 * except at position 1, and a line above the last row. All settings come from a Builder kept by
 * reference. updateThemeColor swaps only the colors and the line drawable, so theme changes keep
 * the original layout values.
 */
package com.taltato.camera.ui.settingsui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.fonts.FontFamily;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.common.utils.ContextUtil;

class ListSettingItemDecoration extends RecyclerView.ItemDecoration {
    private final Builder builder;
    /**
     * The background of a header band. mLineDivider is the thin line drawn above the bands and
     * above the last row.
     */
    private Drawable mDivider;
    private Drawable mLineDivider = null;
    private final TextPaint textPaint;
    private final Rect mBounds = new Rect();

    private ListSettingItemDecoration(Builder builder) {
        this.builder = builder;
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // A drawable set in the builder takes precedence over the plain color.
        if (builder.drawable != null)
            mDivider = builder.drawable;
        else
            mDivider = new ColorDrawable(builder.decorationColor);
        if (builder.lineDrawable != null) {
            mLineDivider = builder.lineDrawable;
        }
        textPaint.setTextSize(builder.textSize);
        // The text uses ContextUtil's selected typeface with 0.14 em letter spacing.
        textPaint.setTypeface(ContextUtil.sSelectTypeface);
        textPaint.setLetterSpacing(0.14f);
        textPaint.setColor(builder.textColor);
    }

    /**
     * Reads only the drawable or color, the line drawable and the text color from the given
     * builder. Size, height, alignment and group callbacks stay from the builder passed at
     * construction, and a null line drawable keeps the current line.
     */
    public void updateThemeColor(Builder builder) {
        if (builder.drawable != null) {
            mDivider = builder.drawable;
        } else {
            mDivider = new ColorDrawable(builder.decorationColor);
        }
        if (builder.lineDrawable != null) {
            mLineDivider = builder.lineDrawable;
        }
        textPaint.setColor(builder.textColor);

    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // GridLayoutManager extends LinearLayoutManager, so a one-column grid passes this check.
        if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        if (((LinearLayoutManager) (parent.getLayoutManager())).getOrientation()
                == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            throw new RuntimeException("only LinearLayoutManager.VERTICAL is supported!");
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        drawTextHovers(c, parent);
    }

    private void drawTextHovers(Canvas canvas, RecyclerView parent) {
        final int size = parent.getChildCount();
        for (int i = 0; i < size; i++) {
            final View child = parent.getChildAt(i);
            // NO_POSITION (-1), returned for instance while items animate, is below any
            // non-negative itemOffset and is skipped.
            final int adapterPosition = parent.getChildAdapterPosition(child);
            if (adapterPosition < builder.itemOffset){
                continue;
            }
            if (builder.iHover.isGroupFirst(adapterPosition)) {// check the first item in group.
                // now draw a hover.
                final int childTop = child.getTop();
                // The band fills the gap getItemOffsets reserved above the child. E.g. childTop
                // 200, band height 48 and line height 2 give a band from 152 to 200 and a line
                // from 150 to 152.
                int top = childTop - builder.decorationHeight;
                //draw hover bg.
                if (adapterPosition != 1) {
                    int divideTop = top - mLineDivider.getIntrinsicHeight();
                    drawDivider(canvas, parent, divideTop, top);
                }
                drawTextHover(canvas, parent, top, childTop, adapterPosition);

            } else {
                // check the last item and calculate the divide line.
                if (parent.getAdapter() != null &&
                        adapterPosition == parent.getAdapter().getItemCount() - 1) {
                    int childTop = child.getTop();
                    drawDivider(canvas, parent, childTop - mLineDivider.getIntrinsicHeight(), childTop);
                }
            }
        }
    }

    private void drawDivider(Canvas canvas, RecyclerView parent, int top, int childTop) {
        // The line is inset 24 dp from both edges regardless of the RecyclerView's padding, while
        // header bands span the area inside the padding.
        int left = ContextUtil.dp2px(24);
        final int right = parent.getWidth() - ContextUtil.dp2px(24);
        mLineDivider.setBounds(left, top, right, childTop);
        mLineDivider.draw(canvas);
    }

    /***
     * draw the text hover
     */
    private void drawTextHover(Canvas canvas, RecyclerView parent, int top, int childTop, int position) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        mDivider.setBounds(left, top, right, childTop);
        mDivider.draw(canvas);
        // An empty group text leaves the band drawn with no label.
        String text = builder.iHover.groupText(position).toUpperCase();
        if (!TextUtils.isEmpty(text)) {
            int mBaseLine = getBaseLine(textPaint, childTop);
            canvas.drawText(text, getTextLeft(parent, text, builder.textAlign, builder.textPaddingAbout), mBaseLine, textPaint);
        }
    }

    private int getBaseLine(Paint paint, int bottom) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centers the font's box inside the band that ends at bottom. E.g. height 48, fm.top -30
        // and fm.bottom 8 give a text height of 38, (48 - 38) / 2 = 5, and a baseline at bottom -
        // 5 - 8 = bottom - 13.
        return (int) (bottom - (builder.decorationHeight - (fm.bottom - fm.top)) / 2f - fm.bottom);
    }

    private int getTextLeft(RecyclerView parent, String textStr, int align, int aboutPadding) {
        float textWidth = textPaint.measureText(textStr, 0, textStr.length());
        float textLeft;
        switch (align) {
            case Builder.ALIGN_MIDDLE:
                // Centers on half the full width shifted by the left padding, not on the padded
                // content area.
                textLeft = parent.getPaddingLeft() + parent.getWidth() / 2 - textWidth / 2f;
                break;
            case Builder.ALIGN_RIGHT:
                // E.g. width 1080, no right padding, text 200 wide and padding 48 give a left edge
                // of 832.
                textLeft = parent.getWidth() - parent.getPaddingRight() - textWidth - aboutPadding;
                break;
            // Any unknown align value falls through to left alignment.
            default:
            case Builder.ALIGN_LEFT:
                textLeft = parent.getPaddingLeft() + aboutPadding;
                break;
        }
        return (int) textLeft;
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, RecyclerView parent, @NonNull RecyclerView.State state) {
        // Nothing is drawn over the rows; all drawing happens beneath them in onDraw.
        super.onDrawOver(c, parent, state);
    }


    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView
            parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        final int childPosition = parent.getChildAdapterPosition(view);
        final int count = parent.getChildCount();
        // A header row gets the band height plus the line height on top, with no line at position
        // 1. The last row, when it is not a header, gets the line height on top and
        // settings_bottom_item_margin below. Other rows keep the zero offsets set by super.
        if (builder.iHover.isGroupFirst(childPosition)) {// check header pin.
            outRect.set(0, builder.decorationHeight + ((childPosition != 1) ? mLineDivider.getIntrinsicHeight() : 0), 0, 0);
        } else if (mLineDivider != null && parent.getAdapter() != null && childPosition == parent.getAdapter().getItemCount() - 1) {// check footer.
            int bottomOffset = view.getResources().getDimensionPixelOffset(R.dimen.settings_bottom_item_margin);
            outRect.set(0, mLineDivider.getIntrinsicHeight(), 0, bottomOffset);
        }
    }


    /**
     * Unset fields stay zero, so by default the text aligns left, no rows are skipped and the
     * color is 0. The ItemGroup callback must be set, because drawing and offsets call it for
     * every row.
     */
    public static class Builder {

        // align center
        public static final int ALIGN_MIDDLE = 1;

        //align left
        public static final int ALIGN_LEFT = 0;

        // align right
        public static final int ALIGN_RIGHT = 2;

        // first item has offset.
        private int itemOffset;

        // drawable divider
        private Drawable drawable;

        // color divider
        private int decorationColor;

        // divide height.
        private int decorationHeight;

        // text alignment: ALIGN_LEFT, ALIGN_MIDDLE or ALIGN_RIGHT.
        private int textAlign;

        // text padding from around padding.
        private int textPaddingAbout;

        // text size in px.
        private int textSize;

        // text color.
        private int textColor;

        // font family face
        private FontFamily mFontFamily;

        // item group condition.
        private ItemGroup iHover;

        // line drawable
        private Drawable lineDrawable;

        public Builder drawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public Builder height(int height) {
            decorationHeight = height;
            return this;
        }

        public Builder textAlign(int textAlign) {
            this.textAlign = textAlign;
            return this;
        }

        public Builder color(int color) {
            decorationColor = color;
            return this;
        }

        public Builder ItemGroup(ItemGroup iHover) {
            this.iHover = iHover;
            return this;
        }

        /**
         * Rows at adapter positions below this value get no header or line drawn, although
         * getItemOffsets still reserves space for them.
         */
        public Builder itemOffset(int offset) {
            itemOffset = offset;
            return this;
        }

        public Builder textSize(int textSizePx) {
            this.textSize = textSizePx;
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder fontFamily(FontFamily typeface) {
            this.mFontFamily = typeface;
            return this;
        }

        public Builder textLeftPadding(int padding) {
            this.textPaddingAbout = padding;
            return this;
        }

        public Builder lineDrawable(Drawable drawable) {
            this.lineDrawable = drawable;
            return this;
        }

        /**
         * The decoration keeps this builder object, so setters called on it later change later
         * drawing.
         */
        public ListSettingItemDecoration build() {
            return new ListSettingItemDecoration(this);
        }

    }

}
