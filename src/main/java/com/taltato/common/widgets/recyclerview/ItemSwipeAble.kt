/*
 * Lets list items expose their data and say whether they can be swiped.
 */
package com.taltato.common.widgets.recyclerview

interface ItemSwipeAble {
    fun getItemData(): Any?

    fun supportSwipe(): Boolean
}
