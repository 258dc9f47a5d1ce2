package com.taltato.cardtransform.info

import com.taltato.cardtransform.key.ViewKey
import com.taltato.cardtransform.type.InfoType

/**
 * Calls for one view of the card's layout, found by its id; the host applies each key to it.
 */
open class ViewInfo(val viewId: Int, viewType: String) : AbsJsonInfo() {

    init {
        jsonInfo.put(ViewKey.VIEW_ID, viewId)
        jsonInfo.put(ViewKey.VIEW_TYPE, viewType)
        jsonInfo.put(ViewKey.ITEM_TYPE, InfoType.TYPE_VIEW)
    }

    fun setLayoutWidth(width: Int) {
        jsonInfo.put(ViewKey.LAYOUT_WIDTH, width)
    }

    fun setLayoutHeight(height: Int) {
        jsonInfo.put(ViewKey.LAYOUT_HEIGHT, height)
    }

    fun setPaddingTop(padding: Int) {
        jsonInfo.put(ViewKey.PADDING_TOP, padding)
    }

    /**
     * A colour resource of the card's package, resolved by the host.
     */
    fun setBackgroundTintList(colorRes: Int) {
        jsonInfo.put(ViewKey.setBackgroundTintList, colorRes)
    }
}
