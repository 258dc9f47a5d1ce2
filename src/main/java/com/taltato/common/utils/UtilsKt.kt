package com.taltato.common.utils

import android.content.Context
import android.view.View

/**
 * Check if the current interface is an RTL interface.
 *
 * @param context
 * @return Return true if it is RTL.
 */
fun isRtl(context: Context): Boolean {
    return context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
}

fun Context.getDirectionFactor(): Int {
    // Returns 1 for a right-to-left layout and -1 otherwise.
    return if (isRtl(this)) 1 else -1
}

/**
 * Check if touch screen in a view bounds.
 */
fun isTouchPointInView(view: View, x: Int, y: Int): Boolean {
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    val vx = location[0]
    val vy = location[1]
    val vw = view.measuredWidth
    val vh = view.measuredHeight
    // Both bounds are inclusive, so a point exactly at the right or bottom edge counts as inside.
    // x and y must be screen coordinates.
    return y in vy..vy + vh && x in vx..vx + vw
}
