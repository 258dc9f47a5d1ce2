/*
 * Each draw rebuilds two edge gradients from the view's current on-screen x. The left one exists
 * only while the view starts within mGradientWidth of the left edge, and the right one only while
 * the view reaches within mGradientWidth of the right edge. The orientation passed to
 * setNeedGradient picks which one becomes the paint's shader, so at most one edge fades at a time.
 * The gradients built in the constructor are replaced on the first draw.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.taltato.camera.R;
import com.taltato.common.utils.ContextUtil;

/**
 * Text whose colour fades where it comes near the left or right screen edge, while
 * setNeedGradient has turned the fade on.
 */
public class GradientTextView extends AppCompatTextView {

  public enum GRADIENT_ORIENTATION {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT,
  }

  private LinearGradient mLeftToRightGradient;
  private LinearGradient mRightToLeftGradient;
  private boolean mNeedGradient = false;
  private GRADIENT_ORIENTATION mOrientation = GRADIENT_ORIENTATION.LEFT_TO_RIGHT;
  private final int mGradientWidth;
  private final int mGradientOffset;

  public GradientTextView(Context context) {
    this(context, null);
  }

  public GradientTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GradientTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mGradientWidth = context.getResources().getDimensionPixelSize(R.dimen.bottom_mode_gradient_width);
    mGradientOffset = context.getResources().getDimensionPixelSize(R.dimen.bottom_mode_gradient_offset);

    // onDraw reassigns both gradients before it uses either, so these values are never drawn.
    mLeftToRightGradient =
        new LinearGradient(
            0,
            0,
            mGradientWidth,
            0,
            ContextCompat.getColor(getContext(), R.color.bottom_mode_text_gradient_color_start),
            ContextCompat.getColor(getContext(), R.color.bottom_mode_text_gradient_color_end),
            Shader.TileMode.CLAMP);
    mRightToLeftGradient =
        new LinearGradient(
            mGradientWidth,
            0,
            0,
            0,
            ContextCompat.getColor(getContext(), R.color.bottom_mode_text_gradient_color_start),
            ContextCompat.getColor(getContext(), R.color.bottom_mode_text_gradient_color_end),
            Shader.TileMode.CLAMP);
  }

  public void setNeedGradient(boolean needGradient, GRADIENT_ORIENTATION orientation) {
    mNeedGradient = needGradient;
    mOrientation = orientation;
    requestLayout();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int[] topOnScreenXY = new int[2];
    getLocationOnScreen(topOnScreenXY);
    int xOnScreen = topOnScreenXY[0];
    int screenWidth = ContextUtil.sScreenW;
    // Coordinates are view-local but anchored to the screen. With an offset of 20, a gradient
    // width of 100 and a view at screen x 30, the gradient runs from local -10 to 70, that is
    // screen 20..100. CLAMP holds the end colour beyond that.
    if (xOnScreen < mGradientWidth) {
      mLeftToRightGradient =
          new LinearGradient(
              mGradientOffset - xOnScreen,
              0,
              mGradientWidth - xOnScreen,
              0,
              ContextCompat.getColor(getContext(), R.color.bottom_mode_text_gradient_color_start),
              ContextCompat.getColor(getContext(), R.color.bottom_mode_text_gradient_color_end),
              Shader.TileMode.CLAMP);
    } else {
      mLeftToRightGradient = null;
    }
    // The right-edge gradient is mirrored, running from the end colour to the start colour. With a
    // screen 1080 wide, a view 200 wide at x 950 passes 980, so the gradient spans local 30..110,
    // that is screen 980..1060.
    if (getWidth() + xOnScreen > screenWidth - mGradientWidth) {
      mRightToLeftGradient = new LinearGradient(
              screenWidth - mGradientWidth - xOnScreen,
              0,
              screenWidth - mGradientOffset - xOnScreen,
              0,
              ContextCompat.getColor(getContext(), R.color.bottom_mode_text_gradient_color_end),
              ContextCompat.getColor(getContext(), R.color.bottom_mode_text_gradient_color_start),
              Shader.TileMode.CLAMP);

    } else {
      mRightToLeftGradient = null;
    }

    // No shader while the gradient is off, and the chosen gradient may be null when the view is
    // away from that edge: both draw plain text.
    getPaint().setShader(!mNeedGradient ? null
        : mOrientation == GRADIENT_ORIENTATION.RIGHT_TO_LEFT ? mRightToLeftGradient : mLeftToRightGradient);
    super.onDraw(canvas);
  }
}
