package com.taltato.cardtransform.info

import org.json.JSONArray

/**
 * Calls for a TextView of the card's layout.
 */
class TextViewInfo(viewId: Int, viewType: String) : ViewInfo(viewId, viewType) {

    fun setText(text: CharSequence?) {
        jsonInfo.put("setText", text?.toString() ?: "")
    }

    /**
     * unit is a TypedValue unit (0: px).
     */
    fun setTextSize(unit: Int, size: Float) {
        jsonInfo.put("setTextSize", JSONArray().put(unit).put(size.toDouble()))
    }

    /**
     * A colour resource of the card's package, resolved by the host.
     */
    fun setTextColorWithColorRes(colorRes: Int) {
        jsonInfo.put("setTextColorWithColorRes", colorRes)
    }

    /**
     * A font family name the host knows ("default", "ndot", ...).
     */
    fun setTypeface(family: String) {
        jsonInfo.put("setTypeface", family)
    }

    fun setHeight(height: Int) {
        jsonInfo.put("setHeight", height)
    }

    fun setMaxLines(maxLines: Int) {
        jsonInfo.put("setMaxLines", maxLines)
    }
}
