/*
 * Extends ViewPager so that it claims a horizontal drag once the move passes the paging touch slop
 * and is at least as horizontal as it is vertical. The drag state and helper methods this needs
 * are private in the base class. init looks them up through reflection, and onInterceptTouchEvent
 * reads and writes them directly, following the base logic for ACTION_MOVE. Every other action is
 * left to the base class's own interception, as are moves with no tracked pointer and moves where
 * a reflective call throws.
 */
package com.taltato.camera.ui.settingsui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.taltato.common.utils.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ModesAndSettingsViewPager extends ViewPager {

    private static final boolean DEBUG = false;
    private static final String TAG = "ModesAndSettingsViewPager";
    /**
     * Matches the value the base class keeps in its active pointer field when it tracks no
     * pointer. A move seen with this value is left to the base class.
     */
    private static final int INVALID_POINTER = -1;

    private Context mContext;
	/**
	 * Paging touch slop in pixels, taken from the view configuration. A move's horizontal step
	 * must exceed it before a drag starts here.
	 */
	private int mTouchSlop;
	/**
	 * Reflective handles on private members of the base ViewPager. init fills them, and
	 * onInterceptTouchEvent uses them to read and change the base drag state.
	 */
	private Class<?> mClassViewPager;
	private Method mRequestParentDisallowInterceptTouchEvent;
	private Method mSetScrollState;
	private Method mSetScrollingCacheEnabled;
	private Method mPerformDrag;
	private Field mActivePointerId;
	private Field mLastMotionX;
	private Field mLastMotionY;
	private Field mInitialMotionX;
    private Field mInitialMotionY;
	private Field mIsBeingDragged;
    private Field mVelocityTracker;

	public ModesAndSettingsViewPager(Context context) {
		super(context);
        mContext = context;
        init();
	}

    public ModesAndSettingsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Reads the slop, then resolves each private method and field the interception needs and makes
     * each one accessible. The null check only sees this instance's own field, so each new pager
     * repeats the lookup. If a lookup throws, the stack trace is printed and every handle after it
     * stays null.
     */
    private void init() {
        ViewConfiguration configuration = ViewConfiguration.get(mContext);
        mTouchSlop = configuration.getScaledPagingTouchSlop();

        if (mClassViewPager == null) {
            try {
                mClassViewPager = Class.forName("androidx.viewpager.widget.ViewPager");
                mRequestParentDisallowInterceptTouchEvent = mClassViewPager
                        .getDeclaredMethod("requestParentDisallowInterceptTouchEvent",
                                boolean.class);
                mRequestParentDisallowInterceptTouchEvent.setAccessible(true);
                mSetScrollState = mClassViewPager
                        .getDeclaredMethod("setScrollState", int.class);
                mSetScrollState.setAccessible(true);
                mSetScrollingCacheEnabled = mClassViewPager
                        .getDeclaredMethod("setScrollingCacheEnabled", boolean.class);
                mSetScrollingCacheEnabled.setAccessible(true);
                mPerformDrag = mClassViewPager.getDeclaredMethod("performDrag",
                        float.class);
                mPerformDrag.setAccessible(true);
                mActivePointerId = mClassViewPager
                        .getDeclaredField("mActivePointerId");
                mActivePointerId.setAccessible(true);
                mLastMotionX = mClassViewPager.getDeclaredField("mLastMotionX");
                mLastMotionX.setAccessible(true);
                mLastMotionY = mClassViewPager.getDeclaredField("mLastMotionY");
                mLastMotionY.setAccessible(true);
                mInitialMotionX = mClassViewPager.getDeclaredField("mInitialMotionX");
                mInitialMotionX.setAccessible(true);
                mInitialMotionY = mClassViewPager.getDeclaredField("mInitialMotionY");
                mInitialMotionY.setAccessible(true);
                mIsBeingDragged = mClassViewPager.getDeclaredField("mIsBeingDragged");
                mIsBeingDragged.setAccessible(true);
                mVelocityTracker = mClassViewPager.getDeclaredField("mVelocityTracker");
                mVelocityTracker.setAccessible(true);

            } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException e) {
                e.printStackTrace();
            }

        }

    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /*
         * This method JUST determines whether we want to intercept the motion.
         * If we return true, onTouchEvent will be called and we do the actual
         * scrolling there.
         */

        final int action = ev.getAction();

        // Only moves are handled here. Down, up and pointer changes keep the base behaviour, which
        // records the pointer id and the initial coordinates that this code reads.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
                try {
                    // The base class records the pointer that went down, and reading it back ties
                    // this move to the same finger.
                    int activePointerId = (int) mActivePointerId.get(ModesAndSettingsViewPager.this);

                    if (activePointerId == INVALID_POINTER) {
                        // If we don't have a valid id, the touch down wasn't on
                        // us.
                        break;
                    }

                    /*
                     * If the user has dragged her finger horizontally more than
                     * the touch slop, start the drag and return true
                     */
                    final int pointerIndex = ev.findPointerIndex(activePointerId);
                    final float x = ev.getX(pointerIndex);
                    // dx is measured from the last recorded X, while yDiff below is measured from
                    // the initial Y. Vertical drift therefore builds up over the whole gesture.
                    final float dx = x - (Float) mLastMotionX.get(ModesAndSettingsViewPager.this);
                    final float xDiff = Math.abs(dx);
                    final float y = ev.getY(pointerIndex);
                    final float yDiff = Math.abs(y
                            - (Float) mInitialMotionY.get(ModesAndSettingsViewPager.this));


                    // With a slop of 16, xDiff 30 and yDiff 20 give a ratio of 1.5, so the drag
                    // starts, while xDiff 30 and yDiff 40 give 0.75, so it does not. A yDiff of
                    // zero makes the ratio infinite, which also passes.
                    if (xDiff > mTouchSlop && (xDiff / yDiff) >= 1) {

                        mIsBeingDragged.set(ModesAndSettingsViewPager.this, true);
                        // Stops ancestors from taking the rest of the gesture once this pager
                        // starts dragging.
                        mRequestParentDisallowInterceptTouchEvent.invoke(
                                ModesAndSettingsViewPager.this, true);
                        mSetScrollState.invoke(ModesAndSettingsViewPager.this,
                                SCROLL_STATE_DRAGGING);

                        // Sets the reference X one slop past the initial touch, in the direction
                        // of the drag, so the first performDrag does not jump by the slop
                        // distance. For example, an initial X of 100, a slop of 16 and a move to
                        // the right set it to 116.
                        mLastMotionX.set(
                                ModesAndSettingsViewPager.this,
                                dx > 0 ?
                                        (Float) mInitialMotionX.get(ModesAndSettingsViewPager.this) + mTouchSlop:
                                        (Float) mInitialMotionX.get(ModesAndSettingsViewPager.this) - mTouchSlop);

                        mLastMotionY.set(ModesAndSettingsViewPager.this, y);

                        mSetScrollingCacheEnabled.invoke(
                                ModesAndSettingsViewPager.this, true);

                    }

                    // performDrag scrolls the pages by the X delta. When it returns true, a redraw
                    // is posted for the next animation frame.
                    if ((boolean) mIsBeingDragged.get(ModesAndSettingsViewPager.this)
                            && (boolean) mPerformDrag.invoke(ModesAndSettingsViewPager.this, x)) {
                        ViewCompat.postInvalidateOnAnimation(ModesAndSettingsViewPager.this);
                    }

                    ((VelocityTracker)mVelocityTracker.get(ModesAndSettingsViewPager.this)).addMovement(ev);

                    // Once the drag flag is set, returning it sends the rest of the gesture to
                    // onTouchEvent instead of to the children.
                    return (boolean) mIsBeingDragged.get(ModesAndSettingsViewPager.this);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // A failed reflective call is only logged. Control then leaves the switch and
                    // the base class decides.
                    LogUtil.d(TAG, "onInterceptTouchEvent error");
                    e.printStackTrace();

                }
            }
        }

        return super.onInterceptTouchEvent(ev);
    }
}
