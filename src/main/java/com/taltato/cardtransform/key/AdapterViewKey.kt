/*
 * Supplies adapter-view message key names as interface properties with overridable default
 * getters, alongside the keys inherited from BaseKey.
 */
package com.taltato.cardtransform.key

interface AdapterViewKey : BaseKey {

    val SET_ITEM_CHANGED: String
        get() = "setItemChanged"

    val POSITION: String
        get() = "position"

    val ITEM_RANGE_CHANGE: String
        get() = "itemRangeChange"

    val POSITION_START: String
        get() = "positionStart"

    val CHANGE_DATA: String
        get() = "changeData"
}
