/*
 * Shows a row of zoom preset items for a camera UI and draws a white circle behind the selected
 * one, moving it when a tap is accepted. The first `initialIndicator` call builds one holder per
 * title. Later calls, `updateIndicator` and `updateIndicatorZoomEnable` add or remove only the
 * first or last item view as the zoom range changes. `dispatchTouchEvent` turns a 500 ms hold or
 * an upward drag into a long click, horizontal drags into damped zoom deltas, and taps into item
 * clicks, all through the `IndicatorClickListener`. `calcLeftOffset` places the circle from
 * `mSelectedPosition`, the holders' `mIsActive` flags and the first/last change flags, which the
 * layout transition listener clears when an add or remove animation ends.
 */
package com.taltato.camera.ui.commonui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltato.camera.R;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rotation comes through `Rotatable`: `setOrientation` turns each item view, not the row itself.
 */
public class ZoomIndicatorView extends LinearLayout implements Rotatable {

  private static final String TAG = "ZoomIndicatorView";

  /**
   * `what` code of the delayed message that fires the long click when the press is held.
   */
  private final static int sMSG_LONG_CLICK = 10000;
  /**
   * Set once a long click has fired, so the gesture's `ACTION_UP` is swallowed instead of also
   * clicking an item.
   */
  private boolean mHasHandleLongClick = false;

  private int mOrientation = 0;

  /**
   * Index into `mIndicatorHolders`, counting detached holders too. It stays -1 until
   * `initialIndicator` or `updateText` picks one.
   */
  private int mSelectedPosition = -1;
  /**
   * Animates the circle between holder indexes. `calcLeftOffset` reads its current value while it
   * runs.
   */
  private ValueAnimator mAnimator;
  private ValueAnimator mFromAnimator;
  private ValueAnimator mToAnimator;
  /**
   * Unlike `mInitialText`, each holder stays in `mIndicatorHolders` when its view is removed.
   * `mIsActive` tells whether the view is attached.
   */
  private int mIndicatorViewWidth;
  private int mIndicatorViewHeight;
  private float mSelectIndicatorX;

  private float mCircleStroke;

  private List<IndicatorItemViewHolder> mIndicatorHolders

    = new ArrayList<IndicatorItemViewHolder>();

  /**
   * Width of one child slot, recomputed in `onLayout` from the current child count.
   */
  private float mChildItemWidth = 0;
  private Paint mBackgroundPaint = new Paint();
  /**
   * Y is kept from the down event, while X is reset on every move, so the X delta is incremental.
   */
  private float mPointDownY = 0;
  private float mPointDownX = 0;
  private IndicatorClickListener mClickListener;
  private boolean isWideAngleLensSupported = true;
  private boolean isCurrentShowWideAngleLens = true;
  private boolean isCurrentZoomEnable = true;
  private boolean isShowTransitionAnimation = true;
  /**
   * Titles from the first `initialIndicator` call. Empty means no holders exist yet. Clicks and
   * `CancelAnim` restore holders to these texts by index.
   */
  private ArrayList<String> mInitialText = new ArrayList<>();
  /**
   * True between adding or removing the first or last item and the end of its layout transition.
   * Meanwhile `calcLeftOffset` uses a different formula.
   */
  private boolean mIsFirstHolderChange = false, mIsLastHolderChange = false;

  private Context mContext;

  private View mItemView;
  /**
   * Runs on the main looper so the long click reaches the listener on the UI thread.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper()) {

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == sMSG_LONG_CLICK && mClickListener != null) {
        mHasHandleLongClick = true;
        mClickListener.onViewLongClick();
      }
    }
  };


  public ZoomIndicatorView(Context context, AttributeSet attrs,

    int defStyleAttr) {
    // `getLayoutTransition()` must be non-null here, so the view's attributes have to enable
    // layout transitions.
    super(context, attrs, defStyleAttr);
    this.mContext = context;
    mCircleStroke = context.getResources().

      getDimension(R.dimen.zoom_indicator_circle_stroke);

    mBackgroundPaint.setAntiAlias(true);

    // SRC replaces the pixels under the circle instead of blending with them.
    mBackgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    ((ViewGroup) this).getLayoutTransition().addTransitionListener(

      new LayoutTransition.TransitionListener() {

        @Override
        public void startTransition(

          LayoutTransition transition, ViewGroup container, View view,
          int transitionType) {
          // With transitions turned off, the appearing or disappearing child is hidden so the
          // change shows with no visible animation.
          if (!ZoomIndicatorView.this.isShowTransitionAnimation) {
            view.setAlpha(0f);
          }
        }

        @Override
        public void endTransition(

          LayoutTransition transition, ViewGroup container, View view,
          int transitionType) {
          // Restores the child, re-enables transitions for the next change and clears both change
          // flags, so the circle returns to the normal offset formula on redraw.
          view.setAlpha(1.0f);
          isShowTransitionAnimation = true;
          mIsFirstHolderChange = false;
          mIsLastHolderChange = false;
          invalidate();
        }
      });
  }

  /**
   * Stops the circle and text-colour animators only. The per-item fade animators are stopped by
   * `CancelAnim`.
   */
  public void cancelAnimation(){
    if(mAnimator!=null&&mAnimator.isRunning()){
      mAnimator.cancel();
    }
    if(mFromAnimator!=null&&mFromAnimator.isRunning()){
      mFromAnimator.cancel();
    }
    if(mToAnimator!=null&&mToAnimator.isRunning()){
      mToAnimator.cancel();
    }
  }

  @Override
  public void setOrientation(int orientation, boolean animation) {
    mOrientation = orientation;
    // Detached holders are rotated too, so a re-added item already matches.
    for (IndicatorItemViewHolder holder : mIndicatorHolders) {
      Utils.setOrientation(holder.mItemView, orientation, animation);
    }
  }

  public ZoomIndicatorView(Context context) {
    this(context, null);
  }

  public ZoomIndicatorView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public float getSelectIndicatorX() {
    return mSelectIndicatorX;
  }

  @Override
  public boolean performClick() {
    return super.performClick();
  }

  /**
   * Every branch returns true, which keeps the whole gesture here. `super` is still called so the
   * item views receive the events and their click listeners fire on tap.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        mPointDownY = event.getY();
        mPointDownX = event.getX();
        // A second finger going down does not restart the 500 ms timer that is already pending.
        if (!mHandler.hasMessages(sMSG_LONG_CLICK)) {
          mHandler.sendEmptyMessageDelayed(sMSG_LONG_CLICK, 500);
        }
        super.dispatchTouchEvent(event);

        return true;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // Disarms a long click that has not fired yet. `onActionUp` is reported before the
        // long-click check, so the listener hears it for every gesture.
        if (mHandler.hasMessages(sMSG_LONG_CLICK)) {
          mHandler.removeMessages(sMSG_LONG_CLICK);
        }
        if (mClickListener != null) {
          mClickListener.onActionUp();
        }
        // Skips both `performClick` and the child dispatch, so the item under the finger never
        // gets this up event.
        if (mHasHandleLongClick) {
          mHasHandleLongClick = false;
          return true;
        }
        performClick();
        super.dispatchTouchEvent(event);
        return true;

      case MotionEvent.ACTION_MOVE:
        // A drag upward by more than 50 px (Y shrinking) counts as an immediate long click, once
        // per gesture because the flag is then set.
        if (!mHasHandleLongClick && mPointDownY - event.getY() > 50) {
          if (mHandler.hasMessages(sMSG_LONG_CLICK)) {
            mHandler.removeMessages(sMSG_LONG_CLICK);
          }
          if (mClickListener != null) {
            mHasHandleLongClick = true;
            mClickListener.onViewLongClick();
          }
          super.dispatchTouchEvent(event);
          return true;
        }

        if (mClickListener != null) {

          // The delta since the previous move is divided by 1.5 to damp zooming. For example, 30
          // px to the right becomes 20. X is reset even when zoom is refused, so refused motion is
          // dropped rather than built up.
          float deltaX = event.getX() - mPointDownX;
          deltaX /= 1.5f;
          if (mClickListener.isZoomAvailable(deltaX)) {
            mClickListener.onActionMove(deltaX);
          }
          mPointDownX = event.getX();
        }
        super.dispatchTouchEvent(event);
        return true;
      default:
        super.dispatchTouchEvent(event);
        return true;
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right,

    int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    int childCount = this.getChildCount();
    // For example, width 300 with 3 children gives 100. The division is float, so zero children
    // gives Infinity or NaN instead of throwing.
    mChildItemWidth = (float) this.getWidth() / childCount;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // The circle is drawn before the children so the item text sits on top of it. Its radius is 16
    // dp and it is centred vertically.
    mBackgroundPaint.setColor(Color.WHITE);
    canvas.drawCircle(calcLeftOffset(), getHeight() / 2f, ContextUtil.dp2px(
        16),
      mBackgroundPaint);
    super.dispatchDraw(canvas);
  }

  /**
   * Returns the circle centre x relative to this view. When the first holder is detached, every
   * child sits one slot left of its holder index, so `visible` is used to shift the index back.
   */
  private float calcLeftOffset() {
    float offset;

    final IndicatorItemViewHolder curViewHolder = mIndicatorHolders.get(0);
    boolean visible = curViewHolder.mIsActive;

    if (mAnimator != null && mAnimator.isRunning()) {
      // `cellWidth` is half a slot, so (1 + 2i) × `cellWidth` is the centre of child i. With slots
      // of 100 and an animated value of 1.5 with the first item shown: (1 + 3) × 50 = 200.
      float cellWidth = mChildItemWidth / 2;
      float shiftSize = (float) mAnimator.getAnimatedValue();
      if (!visible) {
        shiftSize -= 1f;
      }
      offset = (1f + shiftSize * 2f) * cellWidth;
    } else if (mIsFirstHolderChange) {
      float cellWidth = mChildItemWidth / 2;
      // While the first item is being added or removed, the offset is measured from the right
      // edge. For width 300, slots of 100 and selection 1: 300 − 50 × 3 = 150.
      offset = getWidth() - (cellWidth * (5 - mSelectedPosition * 2));
    } else if (mIsLastHolderChange) {
      float cellWidth = mChildItemWidth / 2;
      offset = (cellWidth * (mSelectedPosition * 2 + 1));
    } else {
      float cellWidth = mChildItemWidth / 2;
      // Child index is the holder index minus one when the first holder is detached. For selection
      // 2, first detached, slots of 100: (1 × 2 + 1) × 50 = 150.
      offset = (cellWidth * ((mSelectedPosition -
        ((!visible) ? 1 : 0)) * 2 + 1));
    }

    // For the leftmost item, the centre is pulled from the slot's middle to 24 dp from its left
    // edge. The right-hand branch does the mirror shift, putting the centre 24 dp from the slot's
    // right edge. The shift is truncated to whole pixels.
    if (mSelectedPosition == 0 || (mSelectedPosition == 1 && !visible)) {
      offset -= (int) ((mChildItemWidth / 2f) - ContextUtil.dp2px(24));
    } else if (mSelectedPosition == 2 || (mSelectedPosition
      == 1 && isCurrentShowWideAngleLens && getChildCount() == 2)) {
      offset += (int) ((mChildItemWidth / 2f) - ContextUtil.dp2px(24));
    }

    int[] location = new int[2];
    getLocationInWindow(location);
    // The window x is stored for `getSelectIndicatorX`.
    mSelectIndicatorX = location[0] + offset;

    return offset;
  }

  public void setItemClickListener(IndicatorClickListener clickListener) {
    this.mClickListener = clickListener;
  }

  public void initialIndicator(List<String> textTitle, List<Float> zoomValues,

    boolean showWideAngleLens, boolean changeSelectPosition,
    boolean disableTeleAdded) {
    LogUtil.d(TAG, "initialIndicator() called with: textTitle = [" + textTitle +
      "]," + " zoomValues = " + "[" + zoomValues + "], wideAngleCam = [" +
      showWideAngleLens + "]");
    // `List.contains` matches a title exactly equal to ".6". That title decides wide-angle support
    // and, when asked, which holder starts selected.
    if (textTitle.contains(".6")) {
      isWideAngleLensSupported = true;
      if (changeSelectPosition) {
        mSelectedPosition = showWideAngleLens ? 0 : 1;
      }
    } else {
      isWideAngleLensSupported = false;
      if (changeSelectPosition) {
        mSelectedPosition = 1;
      }
    }
    isCurrentShowWideAngleLens = isWideAngleLensSupported;
    isCurrentZoomEnable = true;
    // Sentinels so the first active holder always replaces both the minimum and the maximum.
    float minValue = Integer.MAX_VALUE, maxValue = -Integer.MAX_VALUE;

    // On the first call, `zoomValues` needs at least as many entries as `textTitle`.
    if (mInitialText.size() == 0) {
      mInitialText.addAll(textTitle);
      for (int i = 0; i < textTitle.size(); i++) {
        IndicatorItemViewHolder holder = createItemViewHolder();
        holder.bind(i, zoomValues.get(i), textTitle.get(i));
        mIndicatorHolders.add(holder);
        addView(holder.mItemView);
      }
    } else {
      // Later calls keep the holder count and middle bindings. Only the ends of the new zoom list
      // are compared with the smallest and largest zoom among attached holders.
      float firstValue = zoomValues.get(0);
      float lastValue = zoomValues.get(zoomValues.size() - 1);
      float firstTextValue = minValue, lastTextValue = maxValue;

      for (int i = 0; i < mIndicatorHolders.size(); i++) {

        if (mIndicatorHolders.get(i).mIsActive) {
          IndicatorItemViewHolder holder = mIndicatorHolders.get(i);

          if (holder.mZoomValues < minValue) {
            minValue = holder.mZoomValues;
            firstTextValue = holder.mZoomValues;
          }

          if (holder.mZoomValues > maxValue) {
            maxValue = holder.mZoomValues;
            lastTextValue = holder.mZoomValues;
          }
        }
      }

      IndicatorItemViewHolder firstItemViewHolder = mIndicatorHolders.get(0);

      // A lower new minimum re-attaches the first holder at index 0, for example 0.6 against an
      // attached minimum of 1.0. A higher one removes child 0. An equal value changes nothing.
      if (firstValue < firstTextValue) {
        firstItemViewHolder.mIsActive = true;
        firstItemViewHolder.bind(0, zoomValues.get(0), textTitle.get(0));
        addView(firstItemViewHolder.mItemView, 0);
        mIsFirstHolderChange = true;
      } else if (firstValue > firstTextValue) {
        removeViewAt(0);
        firstItemViewHolder.mIsActive = false;
        mIsFirstHolderChange = true;
      }

      IndicatorItemViewHolder lastItemViewHolder = mIndicatorHolders.get(
        mIndicatorHolders.size() - 1);
      // `disableTeleAdded` stops only the re-adding of the last item. Removing it still happens
      // when the new maximum is smaller.
      if (lastValue > lastTextValue && !disableTeleAdded) {
        lastItemViewHolder.mIsActive = true;
        lastItemViewHolder.bind(mIndicatorHolders.size() - 1,
          zoomValues.get(zoomValues.size() - 1),
          textTitle.get(textTitle.size() - 1));
        addView(lastItemViewHolder.mItemView, getChildCount());
        mIsLastHolderChange = true;
      } else if (lastValue < lastTextValue) {
        removeViewAt(getChildCount() - 1);
        lastItemViewHolder.mIsActive = false;
        mIsLastHolderChange = true;
      }
    }

    // All holders are refreshed, detached ones included, so a re-added view shows current text.
    for (int i = 0; i < mIndicatorHolders.size(); i++) {
      mIndicatorHolders.get(i).updateText();
    }

    // Re-applies rotation without animation so re-added items match the others.
    setOrientation(mOrientation, false);
    requestLayout();
  }

  @Override
  public void requestLayout() {
    super.requestLayout();
  }

  public void updatePadding(View view, int leftPadding, int rightPadding) {
    // The padding goes on the item's inner root, not on the view that is passed in.
    view.findViewById(R.id.zoom_indicator_item_root).setPadding(leftPadding,
      0, rightPadding, 0);
  }

  public void updateIndicator(boolean supportWideAngleLens) {
    // Does nothing unless a wide-angle title was seen and the shown state actually changes. This
    // prevents adding an attached view twice or removing the wrong child.
    if (!isWideAngleLensSupported) {
      return;
    }
    if (supportWideAngleLens == isCurrentShowWideAngleLens) {
      return;
    }

    isCurrentShowWideAngleLens = supportWideAngleLens;
    IndicatorItemViewHolder firstItemViewHolder = mIndicatorHolders.get(0);

    if (supportWideAngleLens) {
      firstItemViewHolder.mIsActive = true;
      addView(firstItemViewHolder.mItemView, 0);
    } else {
      firstItemViewHolder.mIsActive = false;
      removeViewAt(0);
    }

    // Makes `calcLeftOffset` measure from the right edge until the transition ends.
    mIsFirstHolderChange = true;
    setOrientation(mOrientation, false);
    requestLayout();
  }

  public void updateIndicatorZoomEnable(boolean zoomEnable) {
    // Also gated on wide-angle support, so without it the last item never toggles.
    if (!isWideAngleLensSupported) {
      return;
    }
    if (zoomEnable == isCurrentZoomEnable) {
      return;
    }

    isCurrentZoomEnable = zoomEnable;
    IndicatorItemViewHolder lastViewHolder = mIndicatorHolders.get(
      mIndicatorHolders.size() - 1);

    if (zoomEnable) {
      lastViewHolder.mIsActive = true;
      addView(lastViewHolder.mItemView, getChildCount());
    } else {
      lastViewHolder.mIsActive = false;
      removeViewAt(getChildCount() - 1);
    }

    mIsLastHolderChange = true;
    setOrientation(mOrientation, false);
    requestLayout();
  }

  public boolean isCurrentShowWideAngleLens() {
    return isCurrentShowWideAngleLens;
  }

  public void updateText(int position, String curValue, String focalLength) {
    // `position` counts visible items. Adding 1 when the wide item is hidden turns it into a
    // holder index, so position 0 becomes holder 1.
    mSelectedPosition = isCurrentShowWideAngleLens ? position : (position + 1);
    for (int i = 0; i < mIndicatorHolders.size(); i++) {
      IndicatorItemViewHolder itemViewHolder = mIndicatorHolders.get(i);
      if (i == mSelectedPosition) {
        itemViewHolder.mTextValue = curValue;
        itemViewHolder.mFocalLengthValue = focalLength;
      } else {
        itemViewHolder.mTextValue = mInitialText.get(i);
        itemViewHolder.mFocalLengthValue = null;
      }
      itemViewHolder.updateText();
    }
    // Called for its side effect of refreshing `mSelectIndicatorX` before the next draw.
    calcLeftOffset();
    invalidate();
  }

  @Override
  public void removeViewAt(int index) {
    // An out-of-range index is ignored instead of throwing.
    View view = getChildAt(index);
    if (view == null) {
      return;
    }
    if (view.hasFocus()) {
      view.clearFocus();
    }
    super.removeViewAt(index);
  }

  private IndicatorItemViewHolder createItemViewHolder() {
    // Inflated without attaching. The caller decides where to `addView` it.
    mItemView = LayoutInflater.from(mContext).inflate(
      R.layout.circle_indicator_item_layout, this, false);
    final IndicatorItemViewHolder holder = new IndicatorItemViewHolder(
      mItemView);
    holder.mItemView.setOnClickListener(view -> {
      if (mClickListener != null) {
        // The listener decides whether the tap moves the selection. If it returns false, nothing
        // changes.
        if (mClickListener.onClick(holder)) {
          // Drawing is enabled while the circle moves and switched off again when the 200 ms
          // animation ends.
          setWillNotDraw(false);
          mAnimator = ValueAnimator.ofFloat(mSelectedPosition,
            holder.mPosition);
          mAnimator.setDuration(200);
          mAnimator.addUpdateListener(animator -> invalidate());

          mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
              setWillNotDraw(true);
            }
          });
          mAnimator.start();

          // Must run before `mSelectedPosition` is overwritten, since it needs the old index.
          // `handleItemClick` runs after, so `updateText` styles the new selection.
          animatorTextColor(mSelectedPosition, holder.mPosition);

          mSelectedPosition = holder.mPosition;
          handleItemClick();
          invalidate();
        }
      }
    });
    return holder;
  }

  private void animatorTextColor(final int lastListPosition,

    final int nowListPosition) {

    // Finds both holders by bound position. If either is missing, or the positions are equal, no
    // colour changes.
    if (lastListPosition == nowListPosition) {
      return;
    }

    IndicatorItemViewHolder viewHolder = null;
    IndicatorItemViewHolder viewHolderNow = null;

    for (int i = 0; i < mIndicatorHolders.size(); i++) {

      IndicatorItemViewHolder itemViewHolder = mIndicatorHolders.get(i);
      if (itemViewHolder.mPosition == lastListPosition) {
        viewHolder = itemViewHolder;
      } else if (itemViewHolder.mPosition == nowListPosition) {
        viewHolderNow = itemViewHolder;
      }
    }

    if (viewHolder != null && viewHolderNow != null) {
      final IndicatorItemViewHolder finalFromHolder = viewHolder;
      mFromAnimator = ValueAnimator.ofInt(0xFF000000,
        0xFFF2F0F2).setDuration(250);
      // Without `ArgbEvaluator`, `ofInt` would interpolate the packed integers rather than each
      // colour channel.
      mFromAnimator.setEvaluator(new ArgbEvaluator());
      mFromAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
          finalFromHolder.mTextView.setTextColor((Integer) valueAnimator.
            getAnimatedValue());
        }
      });
      // On pause or end, the final colour is pinned so the text never rests mid-fade.
      mFromAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationPause(Animator animation) {
          super.onAnimationPause(animation);
          finalFromHolder.mTextView.setTextColor(Color.parseColor(
            "#fff2f0f2"));
        }

        @Override
        public void onAnimationEnd(Animator animation,
          boolean isReverse) {
          finalFromHolder.mTextView.setTextColor(Color.parseColor(
            "#fff2f0f2"));
        }
      });
      mFromAnimator.start();

      final IndicatorItemViewHolder finalToHolder = viewHolderNow;
      mToAnimator = ValueAnimator.ofInt(0xFFF2F0F2,
        0xFF000000).setDuration(250);
      mToAnimator.setEvaluator(new ArgbEvaluator());
      mToAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
          finalToHolder.mTextView.setTextColor((Integer) valueAnimator.
            getAnimatedValue());
        }
      });
      mToAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationPause(Animator animation) {
          super.onAnimationPause(animation);
          finalToHolder.mTextView.setTextColor(Color.parseColor("#ff000000"));
        }

        @Override
        public void onAnimationEnd(Animator animation,
          boolean isReverse) {
          finalToHolder.mTextView.setTextColor(Color.parseColor("#ff000000"));
        }
      });
      mToAnimator.start();
    }
  }

  /**
   * Forwards the flag to every item view, including detached ones, instead of the row.
   */
  @Override
  public void setSoundEffectsEnabled(boolean soundEffectsEnabled) {

    for (IndicatorItemViewHolder holder : mIndicatorHolders) {
      holder.mItemView.setSoundEffectsEnabled(soundEffectsEnabled);
    }
  }

  /**
   * Needs each holder's `mAnimator`, which `updateText` sets, so `initialIndicator` must have run
   * first. Each item is reset to its initial title, default spacing and full opacity.
   */
  public void CancelAnim() {

    for (int i = 0; i < mIndicatorHolders.size(); i++) {

      IndicatorItemViewHolder itemViewHolder = mIndicatorHolders.get(i);
      itemViewHolder.mAnimator.cancel();
      itemViewHolder.mTextValue = mInitialText.get(i);
      itemViewHolder.setDefaultSpacing(itemViewHolder.mTextView);
      itemViewHolder.mTextView.setText(itemViewHolder.mTextValue);
      itemViewHolder.mTextView.setAlpha(1.0f);
      itemViewHolder.mAnimator.alpha(1f);
    }
  }

  /**
   * Resetting every text to its initial title drops any focal length or live zoom value, and
   * `updateText` moves the selected styling.
   */
  private void handleItemClick() {

    for (int i = 0; i < mIndicatorHolders.size(); i++) {

      IndicatorItemViewHolder itemViewHolder = mIndicatorHolders.get(i);
      itemViewHolder.mTextValue = mInitialText.get(i);
      itemViewHolder.updateText();
    }
  }

  /**
   * Affects only the next layout transition, because `endTransition` sets it back to true.
   */
  public void setShowTransitionAnimation(boolean showTransitionAnimation) {
    isShowTransitionAnimation = showTransitionAnimation;
  }

  public interface IndicatorClickListener {

    /**
     * Returning true accepts the tap, starting the circle and colour animations and moving the
     * selection.
     */
    boolean onClick(IndicatorItemViewHolder itemViewHolder);

    void onViewLongClick();

    void onActionMove(float distanceX);

    /**
     * Called on each move with the damped delta. Only a true result leads to `onActionMove`.
     */
    boolean isZoomAvailable(float distanceX);

    void onActionUp();

    boolean isGestureAccessible();
  }

  /**
   * An inner class so `updateText` can compare against the view's `mSelectedPosition`. `mPosition`
   * equals the holder's index in `mIndicatorHolders`.
   */
  public class IndicatorItemViewHolder {

    /**
     * Consumed once: `updateText` clears it after reading, so a later refresh shows the plain zoom
     * text.
     */
    public String mFocalLengthValue;
    private final View mItemView;
    private final TextView mTextView;
    private String mTextValue;
    private float mZoomValues;
    private int mPosition;
    private boolean mIsActive = true;

    /**
     * The text view's animator from the last `updateText`, kept so `CancelAnim` can stop a pending
     * fade.
     */
    private ViewPropertyAnimator mAnimator;

    IndicatorItemViewHolder(View view) {
      this.mItemView = view;
      mTextView = view.findViewById(R.id.zoom_indicator_text_view);
    }

    public void bind(int position, float zoomValue, String text) {
      this.mPosition = position;
      this.mZoomValues = zoomValue;
      this.mTextValue = text;
    }

    public void updateText() {
      TextView view = mTextView;
      String curValue = mTextValue;
      String focalLength = mFocalLengthValue;
      mAnimator = view.animate();
      ViewPropertyAnimator animator = mAnimator;
      animator.cancel();
      // The selected item either flashes the focal length first or shows the zoom text at once.
      // Unselected items drop a ".0", so "2.0" shows as "2".
      if (mPosition == mSelectedPosition) {
        mFocalLengthValue = null;
        if (focalLength != null) {
          int index = focalLength.toLowerCase(Locale.ENGLISH).indexOf("mm");
          // An index above 0 means "mm" follows some digits. For example, "26mm" becomes "26" and
          // "mm" on its own line.
          if (index > 0) {
            focalLength = focalLength.substring(0, index) + "\nmm";
          }
          setFocalLengthSpacing(view);
          view.setText(focalLength);

          animator.cancel();
          // Show the focal length briefly, then fade back to the zoom text.
          animator.alpha(0f).setStartDelay(800).
            withEndAction(() -> {
              setDefaultSpacing(view);
              view.setText(curValue);
              // The start delay is reset to 0 because the same animator is reused and would
              // otherwise keep the 800 ms delay.
              animator.alpha(1.0f).setStartDelay(0L).start();
            }).start();
        } else {
          setDefaultSpacing(view);
          view.setAlpha(1.0f);
          view.setText(curValue);
        }
        view.setTextColor(Color.parseColor("#000000"));
        view.setTypeface(ContextUtil.sSelectTypeface);
      } else {
        if (curValue.endsWith(".0")) {
          view.setText(curValue.replace(".0", ""));
        } else {
          view.setText(curValue);
        }

        setDefaultSpacing(view);
        view.setAlpha(1.0f);
        view.setTypeface(ContextUtil.sNormalTypeface);
        view.setTextColor(Color.parseColor("#f0f2f2"));
      }
    }

    private void setDefaultSpacing(TextView view) {
      view.setLineSpacing(0.0f, 1.0f);
      // Default text is drawn with tighter letters. The two-line focal-length layout uses 0.7 line
      // spacing instead.
      view.setLetterSpacing(-0.2f);
    }

    private void setFocalLengthSpacing(TextView view) {
      view.setLineSpacing(0.0f, 0.7f);
      view.setLetterSpacing(0f);
    }

    public float getZoomValue() {
      return mZoomValues;
    }
  }

}
