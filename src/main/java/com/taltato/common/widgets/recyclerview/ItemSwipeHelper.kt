/*
 * Implements swipe-to-reveal for RecyclerView rows that hold a view with id content and a view
 * with id delete_ll, shifting both views by translationX rather than swiping the row away.
 * getMovementFlags allows swiping only for ItemSwipeAble holders, onChildDraw places the two views
 * on each frame from the finger offset and whether the finger is still down, and clearView decides
 * at gesture end whether the row stays open or closes. The open offset survives between gestures
 * as a Float in the content view's tag, which getSwipeThreshold also reads to lower the threshold
 * for open rows. afterReleaseDx and showAnimation hold per-gesture state that clearView resets.
 */
package com.taltato.common.widgets.recyclerview

import android.animation.Animator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.recyclerview.widget.RecyclerView

import com.taltato.common.utils.LogUtils
import com.taltato.common.utils.getDirectionFactor
import com.taltato.common.widgets.R

import kotlin.math.abs
import kotlin.math.absoluteValue

/**
 * thresholdRatio is the swipe threshold, as a fraction of width, that getSwipeThreshold returns
 * for rows that are not open.
 */
class ItemSwipeHelper @JvmOverloads constructor(
    private val thresholdRatio: Float = 0.5f
) : ItemTouchHelper.Callback() {

    private var recyclerView: RecyclerView? = null

    private val transAnimator: ValueAnimator = ValueAnimator()

    /**
     * Threshold in pixels (RecyclerView width times getSwipeThreshold), refreshed on each
     * getMovementFlags call and read by onChildDrawOver for the haptic cue.
     */
    private var thresholdSwipe = 0f

    /**
     * True while the current drag is past thresholdSwipe, so the haptic cue fires once per
     * crossing.
     */
    private var firstTimeOverThreshold = false

    /**
     * Farthest offset in the revealing direction seen after the finger lifted; it only moves away
     * from zero (max when getDirectionFactor is positive, min otherwise) and is cleared by
     * clearView and clearData.
     */
    private var afterReleaseDx = 0f

    private var lastDx = 0f

    /**
     * Allows at most one snap animation per gesture; cleared in clearView.
     */
    private var showAnimation = false

    /**
     * Dragging is never allowed. A swipeable row whose content is already shifted by at least the
     * delete width gets both START and END so it can be swiped back; otherwise START only. Rows
     * lacking the two views get START only if they are ItemSwipeAble and support swiping.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        this.recyclerView = recyclerView
        thresholdSwipe = recyclerView.width * getSwipeThreshold(viewHolder)
        val contentLl = viewHolder.itemView.findViewById<View?>(R.id.content)
        val deleteLl = viewHolder.itemView.findViewById<View?>(R.id.delete_ll)
        if (contentLl != null && deleteLl != null && isSupportSwipe(viewHolder)) {
            val swipeFlags = if (Math.abs(contentLl.translationX) >= deleteLl.width) {
                ItemTouchHelper.START or ItemTouchHelper.END
            } else if (viewHolder is ItemSwipeAble && viewHolder.supportSwipe()) {
                ItemTouchHelper.START
            } else {
                0
            }
            return makeMovementFlags(0, swipeFlags)
        }

        return makeMovementFlags(0,
            if (viewHolder is ItemSwipeAble && viewHolder.supportSwipe())
                ItemTouchHelper.START
            else
                0
        )
    }

    /**
     * Returns at once for holders that are not swipeable; swipeable rows lacking the two views
     * fall back to default drawing. The first branch handles movement in the revealing direction,
     * where dX is zero or has the sign of getDirectionFactor; the other branch handles movement
     * back toward closed.
     */
    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        if (!isSupportSwipe(viewHolder)) return
        val deleteLl = viewHolder.itemView.findViewById<View?>(R.id.delete_ll)
        val contentLl = viewHolder.itemView.findViewById<View?>(R.id.content)
        if (deleteLl != null && contentLl != null) {
            val swipeDeleteWidth = deleteLl.width.toFloat()
            val isSwipeRight = dX >= 0 && contentLl.context.getDirectionFactor() > 0
            val isSwipeLeft = dX <= 0 && contentLl.context.getDirectionFactor() < 0
            if (isSwipeRight || isSwipeLeft) {
                // After release the outcome depends on ddX, the farthest released offset plus the
                // saved open offset. With delete width 200 and factor 1: afterReleaseDx 150 and no
                // tag give ddX 150, above 100 and not above 200, so the row snaps open; at 80 it
                // follows dX and the saved state is dropped.
                if (!isCurrentlyActive) {
                    afterReleaseDx = when (contentLl.context.getDirectionFactor() > 0) {
                        true -> afterReleaseDx.coerceAtLeast(dX)
                        else -> afterReleaseDx.coerceAtMost(dX)
                    }
                    val ddX = abs(afterReleaseDx) + abs(contentLl.tag as? Float ?: 0f)
                    // Reaching the full content width clears the saved state without moving the
                    // views.
                    if (ddX >= contentLl.width) {
                        afterReleaseDx = 0f
                        contentLl.tag = null
                        deleteLl.tag = null
                    } else {
                        if (ddX > swipeDeleteWidth && abs(dX) > swipeDeleteWidth) {
                            freeSwipeContainer(abs(getSavedReleaseDx(contentLl)) >= swipeDeleteWidth / 2, contentLl, deleteLl, dX)
                        } else {
                            if (ddX > swipeDeleteWidth / 2) {
                                showDeleteContainer(dX, contentLl, swipeDeleteWidth, deleteLl)
                            } else {
                                contentLl.translationX = dX
                                deleteLl.translationX = dX
                                afterReleaseDx = 0f
                                contentLl.tag = null
                            }
                        }
                    }
                } else {
                    // While the finger is down the views follow dX, shifted by the delete width
                    // when the saved open offset is at least half of it.
                    freeSwipeContainer(abs(getSavedReleaseDx(contentLl)) >= swipeDeleteWidth / 2, contentLl, deleteLl, dX)
                }
            } else {
                // Moving toward closed after release animates back to zero, once per gesture.
                if (!isCurrentlyActive) {
                    if (!showAnimation) {
                        transAnimator(deleteLl, contentLl, contentLl.translationX, 0f)
                        contentLl.tag = null
                        showAnimation = true
                    }
                } else if (abs(dX) >= swipeDeleteWidth) {
                    contentLl.translationX = 0f
                    deleteLl.translationX = 0f
                } else if (contentLl.tag == null) {
                    if (dX > 0) {
                        contentLl.translationX = 0f
                        deleteLl.translationX = 0f
                    } else {
                        contentLl.translationX = dX
                        deleteLl.translationX = dX
                    }
                } else {
                    // Item was left open: keep the delete container's offset while dragging
                    contentLl.translationX = contentLl.context.getDirectionFactor() * swipeDeleteWidth + dX
                    deleteLl.translationX = swipeDeleteWidth * contentLl.context.getDirectionFactor() + dX
                }
            }
            lastDx = dX
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    /**
     * Sets content to dX, plus one delete width in the direction's sign when the row was already
     * open. Within the content width, the delete view matches content up to the delete width and
     * moves at half speed past it: with delete width 200, factor 1 and content at 300, delete goes
     * to 300/2 + 100 = 250.
     */
    private fun freeSwipeContainer(isReduceDeleteWidth: Boolean, content: View, deleteLl: View, dX: Float) {
        val deleteWidth = deleteLl.width
        if (isReduceDeleteWidth) {
            content.translationX = dX + deleteWidth * content.context.getDirectionFactor()
        } else {
            content.translationX = dX
        }
        if (abs(content.translationX) <= content.width) {
            when {
                abs(content.translationX) > deleteWidth -> {
                    deleteLl.translationX = content.translationX / 2 + deleteWidth / 2 * content.context.getDirectionFactor()
                }
                isReduceDeleteWidth -> {
                    deleteLl.translationX = dX + deleteWidth * content.context.getDirectionFactor()
                }
                else -> {
                    deleteLl.translationX = dX
                }
            }
        }
    }

    /**
     * Opens the row to exactly one delete width: animates from afterReleaseDx when dX has not
     * passed it and content is not yet fully open, otherwise jumps there directly.
     */
    private fun showDeleteContainer(dX: Float, content: View, swipeDeleteWidth: Float, deleteLl: View) {
        if (abs(dX) <= abs(afterReleaseDx) && abs(content.translationX) < swipeDeleteWidth) {
            if (!showAnimation) {
                transAnimator(deleteLl, content, afterReleaseDx, swipeDeleteWidth * content.context.getDirectionFactor())
                showAnimation = true
            }
        } else {
            content.translationX = swipeDeleteWidth * content.context.getDirectionFactor()
            deleteLl.translationX = swipeDeleteWidth * content.context.getDirectionFactor()
        }
    }

    /**
     * Keeps the row open only if some offset reached half the delete width; the saved tag then
     * grows by afterReleaseDx and is clamped to one delete width in the direction's sign. Rows
     * moved past half the item width drop saved state but keep their translation; rows at zero or
     * below the half-width mark are reset.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        if (!isSupportSwipe(viewHolder)) return

        val contentLl = viewHolder.itemView.findViewById<View?>(R.id.content) ?: return
        val deleteLl = viewHolder.itemView.findViewById<View?>(R.id.delete_ll) ?: return

        val swipeDeleteWidth = deleteLl.width.toFloat()
        val beyondHalf = abs(contentLl.translationX) >= (viewHolder.itemView.width / 2)
        val isBeyondDelDivideTwo = abs(afterReleaseDx) >= (swipeDeleteWidth / 2)
        val isBeyondAfterReleaseDx = isBeyondDelDivideTwo
            || abs(contentLl.tag as? Float ?: 0f) >= swipeDeleteWidth / 2
            || abs(contentLl.translationX) >= (swipeDeleteWidth / 2)
            || abs(deleteLl.translationX) >= (swipeDeleteWidth / 2)

        if (contentLl.translationX == 0f) {
            clearData(deleteLl, contentLl)
        } else if (beyondHalf) {
            afterReleaseDx = 0f
            contentLl.tag = null
        } else if (isBeyondAfterReleaseDx) {
            if (contentLl.tag != null && contentLl.tag is Float) {
                contentLl.tag = (contentLl.tag as Float) + afterReleaseDx
                if (abs(contentLl.tag as? Float ?: 0f) >= swipeDeleteWidth) {
                    contentLl.tag = contentLl.context.getDirectionFactor() * swipeDeleteWidth
                }
            } else {
                contentLl.tag = afterReleaseDx
            }

            // Content or delete beyond one delete width is animated back to exactly one delete
            // width.
            if (abs(contentLl.translationX) > swipeDeleteWidth || abs(deleteLl.translationX) > swipeDeleteWidth) {
                transAnimator(contentLl, deleteLl, contentLl.translationX, swipeDeleteWidth * contentLl.context.getDirectionFactor())
                LogUtils.d(TAG, "anomaly in clearView: the rebound is not in place, longer than the delete button~")
            }
        } else {
            clearData(deleteLl, contentLl)
        }
        // Reset so the next gesture starts fresh; the early returns above skip this.
        showAnimation = false
        afterReleaseDx = 0f
    }

    /**
     * Closes the row and forgets its saved open offset.
     */
    private fun clearData(deleteLl: View, contentLl: View) {
        contentLl.translationX = 0f
        deleteLl.translationX = 0f
        afterReleaseDx = 0f
        contentLl.tag = null
    }

    /**
     * Also publishes the holder's layout position to ItemTouchHelper.currentPosition. For an open
     * row the threshold shrinks by the delete share: ratio 0.5, delete 200 and content 1000 give
     * 0.5 - 0.2 = 0.3.
     */
    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        val deleteLl = viewHolder.itemView.findViewById<View?>(R.id.delete_ll)
        val content = viewHolder.itemView.findViewById<View?>(R.id.content)
        ItemTouchHelper.currentPosition = viewHolder.layoutPosition

        val beyondSaveReplySwipeDeleteWidth = if (deleteLl != null && content != null) {
            abs(content.tag as? Float ?: 0f) >= deleteLl.width / 2 && isSupportSwipe(viewHolder)
        } else false

        return if (beyondSaveReplySwipeDeleteWidth) {
            // Item is already open: lower the threshold by the delete container's share of the width
            thresholdRatio - deleteLl!!.width.toFloat() / content!!.width
        } else {
            thresholdRatio
        }
    }

    /**
     * Drives both views from one shared animator, linearly over 50 ms; a call while it runs is
     * ignored, so that target is not applied.
     */
    private fun transAnimator(deleteLl: View, contentLl: View, startX: Float, endX: Float) {
        if (transAnimator.isRunning) return
        transAnimator.setValues(PropertyValuesHolder.ofFloat("", startX, endX))
        transAnimator.duration = 50
        transAnimator.addUpdateListener { animation: ValueAnimator ->
            val animatedValue = (animation.getAnimatedValue() as Float).also {
                contentLl.translationX = it
            }
            deleteLl.translationX = animatedValue
        }
        transAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                // Listeners are added on every start, so removing them here keeps later runs from
                // also updating earlier views.
                transAnimator.removeAllUpdateListeners()
                transAnimator.removeAllListeners()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }

        })
        transAnimator.interpolator = LinearInterpolator()
        transAnimator.start()
    }

    /**
     * Long-press drag is off, onMove refuses reordering and onSwiped does nothing, so only the
     * translations set above change the row.
     */
    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

    }

    /**
     * Reports eight times the default escape velocity.
     */
    override fun getSwipeEscapeVelocity(defaultValue: Float): Float {
        return defaultValue * 8
    }

    /**
     * Fires the haptic cue when |dX| first exceeds thresholdSwipe and rearms once it drops back
     * below, giving one cue per crossing.
     */
    override fun onChildDrawOver(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder?, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

        if (!firstTimeOverThreshold && dX.absoluteValue > thresholdSwipe) {
            firstTimeOverThreshold = true
            vibrateOnce(viewHolder)
        }
        if (firstTimeOverThreshold && dX.absoluteValue < thresholdSwipe) {
            firstTimeOverThreshold = false
        }
    }

    private fun vibrateOnce(viewHolder: RecyclerView.ViewHolder?) {
        LogUtils.d(TAG, "vibrateOnce")
        viewHolder?.itemView?.performHapticFeedback(16)
    }

    /**
     * Saved open offset from the content tag, or 0 when the tag is absent or not a Float.
     */
    private fun getSavedReleaseDx(content: View): Float {
        return content.tag as? Float ?: 0f
    }

    private fun isSupportSwipe(viewHolder: RecyclerView.ViewHolder): Boolean {
        return viewHolder is ItemSwipeAble && (viewHolder as ItemSwipeAble).supportSwipe()
    }

    companion object {
        private const val TAG = "ItemSwipeHelper"

        @Retention(AnnotationRetention.SOURCE)
        annotation class SwipeDirection
    }
}
