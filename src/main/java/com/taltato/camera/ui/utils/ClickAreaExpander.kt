/*
 * Enlarges the touch areas of chosen child views of one ViewGroup by sending that parent's touch
 * events through one TouchDelegate per child. expandOn must be called first, because it sets vg
 * and installs the listener. addExpandView and removeView set needInit, so the delegates are
 * rebuilt on the next touch. onTouch passes each event to the delegates of shown views and stops
 * at the first one that consumes it.
 */
package com.taltato.camera.ui.utils

import android.graphics.Rect
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup

class ClickAreaExpander : View.OnTouchListener {

    private var enable = false
    lateinit var vg: ViewGroup
    private var touchDelegates = mutableListOf<TouchDelegatePair>()
    private var mItems = mutableListOf<Item>()
    var needInit = true

    fun expandOn(viewGroup: ViewGroup): ClickAreaExpander {
        vg = viewGroup
        enable = true
        vg.setOnTouchListener(this)
        return this
    }

    fun removeView(view: View): ClickAreaExpander {
        mItems.find {
            it.view == view
        }?.let {
            mItems.remove(it)
            needInit = true
        }
        return this
    }

    fun addExpandView(view: View, leftRight: Int, topBottom: Int): ClickAreaExpander {
        // Removing the view first keeps one entry per view, so adding it again replaces its
        // margins.
        removeView(view)
        mItems.add(Item(view, leftRight, topBottom))
        needInit = true
        return this
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        event ?: return false
        v ?: return false
        if (enable) {
            // If the list is empty when a rebuild is due, the expander turns itself off, and a
            // later addExpandView does not turn it back on; only enable() does.
            if (needInit) {
                if (mItems.isEmpty()) {
                    enable = false
                    return false
                }
                initViews()
            }
            touchDelegates.forEach {
                if (it.view.isShown) {
                    if (it.touchDelegate.onTouchEvent(event)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    fun enable(e: Boolean = true) {
        enable = e
    }

    private fun initViews() {
        needInit = false
        touchDelegates.clear()
        mItems.forEach {
            val view = it.view
            if (vg.indexOfChild(view) != -1) {
                val bounds = Rect()
                view.getHitRect(bounds)
                // Negative insets grow the rect, so a 100x40 hit rect with leftRight 10 and
                // topBottom 5 becomes 120x50.
                bounds.inset(-it.leftRight, -it.topBottom)
                // Later-added views are checked first.
                touchDelegates.add(0, TouchDelegatePair(view, TouchDelegate(bounds, view)))
            }
        }
    }

    inner class TouchDelegatePair(val view: View, val touchDelegate: TouchDelegate)
    inner class Item(val view: View, val leftRight: Int, val topBottom: Int)
}
