/*
 * A RecyclerView that, while a selector's predicate returns true, turns a press-and-drag over the
 * check regions of items into toggles. On down it finds the holder under the finger and asks it
 * for a valid rect in raw screen coordinates. If the touch lies inside that rect, it toggles the
 * item and records a band over the rect's horizontal span and the list's full screen height. Each
 * move inside the band toggles every newly entered holder rect once, and up or cancel ends the
 * gesture.
 */
package com.taltato.common.widgets.recyclerview

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.taltato.common.utils.LogUtils

/**
 * Custom RecyclerView to deliver touches to CheckBox like DragSelection
 * the CheckBox of the Item will be selected|toggled while the touch was valid
 * the valid scope is defined the CheckBox positioning in the Item
 */
class TouchSelectRecyclerView : RecyclerView {

    @JvmOverloads
    constructor(context: Context) : super(context)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Holds the predicate checked on every dispatched event.
     */
    data class TouchSelector(
        val canBeTrigger: () -> Boolean
    )

    private var touchSelector: TouchSelector? = null
    private var isDownValidScope: Boolean = false

    /**
     * Set only on a down inside a valid rect and cleared on up or cancel, so moves outside any
     * gesture never toggle.
     */
    private var validFuzzyRectScope: Rect? = null

    // 用于标记当前是否已经判断过在合法的矩形中
    private var notifiedRect: Rect? = null

    companion object {
        private const val TAG = "TouchSelector"
    }

    // is the recyclerView allowed to be selected
    fun setTouchSelector(selector: TouchSelector) {
        this.touchSelector = selector
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        return super.onInterceptTouchEvent(e)
    }

    /**
     * touch happens in the CheckBox of the Item
     * we will select|toggle it instead to deliver the touch
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // With no selector, or with the predicate false, the event goes to normal dispatch and no
        // selection state changes.
        if (touchSelector?.canBeTrigger?.invoke() != true) {
            return super.dispatchTouchEvent(ev)
        }
        LogUtils.d(TAG, "onCheckBoxTouch event.action: ${ev.action}")
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                LogUtils.d(
                    TAG,
                    "ACTION_DOWN (x, y):(${ev.x}, ${ev.y}) (rawX, rawY):(${ev.rawX}, ${ev.rawY})" +
                            " recycler: (${left}, ${top}, ${right}, $bottom)"
                )
                // find the corresponding Item
                val selectAbleHolder = findSelectAbleHolder(ev.x, ev.y)
                if (selectAbleHolder != null) {
                    val validRect = selectAbleHolder.getValidRect(ev.rawX, ev.rawY)
                    LogUtils.d(TAG, "ACTION_DOWN validRect: $validRect")
                    // The rect is compared against truncated raw coordinates, and Rect.contains
                    // excludes the right and bottom edges.
                    isDownValidScope = validRect.contains(ev.rawX.toInt(), ev.rawY.toInt())
                    if (isDownValidScope) {
                        // we define a fuzzy rect, the list's own span in raw screen coordinates
                        val location = IntArray(2).also { getLocationOnScreen(it) }
                        // Example: validRect (40, 300, 100, 360) and a list at screen y 200 with
                        // height 800 give a band of (40, 200, 100, 1000), so a drag straight down
                        // the check column stays valid across other items.
                        validFuzzyRectScope = Rect(validRect.left, location[1], validRect.right, location[1] + height)
                        notifiedRect = validRect
                        selectAbleHolder.toggle()
                    }
                }
                LogUtils.d(
                    TAG,
                    "onCheckBoxTouch ACTION_DOWN (${ev.rawX}, ${ev.rawY})" +
                            " isDownValidScope: $isDownValidScope validRectScope: $validFuzzyRectScope"
                )
            }

            MotionEvent.ACTION_MOVE -> {
                // check if it is still in the fuzzy rect
                val isInValidScope = isDownValidScope && validFuzzyRectScope?.contains(
                    ev.rawX.toInt(), ev.rawY.toInt()
                ) == true
                LogUtils.d(
                    TAG,
                    "onCheckBoxTouch ACTION_MOVE (${ev.rawX}, ${ev.rawY}) isInValidScope: $isInValidScope"
                )
                // notifiedRect is the last rect toggled, so staying inside it keeps the same item
                // from toggling on every move event. It is not cleared on up, and the next valid
                // down replaces it.
                val inNotifiedRect = notifiedRect?.contains(ev.rawX.toInt(), ev.rawY.toInt()) == true
                LogUtils.d(TAG, "onCheckBoxTouch ACTION_MOVE inNotifiedRect: $inNotifiedRect")
                if (isInValidScope && !inNotifiedRect) {
                    // Hit testing uses view-local x and y, while the holder's rect is checked in
                    // raw coordinates.
                    val selectAbleHolder = findSelectAbleHolder(ev.x, ev.y)
                    if (selectAbleHolder != null) {
                        val validRect = selectAbleHolder.getValidRect(ev.rawX, ev.rawY)
                        // An item toggles only when the point lies in its own rect, so crossing
                        // the gap between check boxes toggles nothing.
                        validRect.takeIf {
                            it.contains(ev.rawX.toInt(), ev.rawY.toInt())
                        }?.let {
                            notifiedRect = it
                            selectAbleHolder.toggle()
                        }
                    }
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                LogUtils.d(TAG, "onCheckBoxTouch ACTION_UP or ACTION_CANCEL")
                // Clearing the flag here lets the final return pass this up or cancel event to
                // normal dispatch.
                isDownValidScope = false
                validFuzzyRectScope = null
            }
        }
        // While a valid gesture runs, this returns true without calling super, so children and
        // scrolling never see these events.
        return isDownValidScope || super.dispatchTouchEvent(ev)
    }

    /**
     * Returns null when no child is under the point, the child has no layout position, or its
     * holder is not a SelectAbleViewHolder.
     */
    private fun findSelectAbleHolder(x: Float, y: Float): SelectAbleViewHolder? {
        findChildViewUnder(x, y)?.let { childView ->
            getChildLayoutPosition(childView).takeIf {
                // filter not valid position
                it != RecyclerView.NO_POSITION
            }?.let { position ->
                val holder = findViewHolderForLayoutPosition(position)
                if (holder != null && holder is SelectAbleViewHolder) {
                    LogUtils.d(TAG, "findSelectAbleHolder: $holder")
                    return holder
                }
            }
        }
        return null
    }

    /**
     * Items opt in by returning their touchable rect in raw screen coordinates, given the raw
     * touch point, and by flipping their own selection in toggle.
     */
    abstract class SelectAbleViewHolder(itemView: View) : ViewHolder(itemView) {

        abstract fun getValidRect(x: Float, y: Float): Rect

        abstract fun toggle()
    }
}
