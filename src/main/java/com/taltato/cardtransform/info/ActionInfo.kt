/*
 * Builds a JSON description of the event handlers attached to one view, keyed by its view id and
 * tagged with the action item type. Each setter writes either a PendingIntentInfo or a ResultInfo
 * under a key for one event in the inherited jsonInfo. Both overloads for an event share the same
 * key, so whichever is called last replaces the earlier handler.
 */
package com.taltato.cardtransform.info

import com.taltato.cardtransform.key.ActionKey
import com.taltato.cardtransform.type.InfoType

import org.json.JSONObject

class ActionInfo(val viewId: Int) : AbsJsonInfo() {

    init {
        jsonInfo.put(ActionKey.VIEW_ID, viewId)
        jsonInfo.put(ActionKey.ITEM_TYPE, InfoType.TYPE_ACTION)
    }

    fun setOnClickListener(pendingIntentInfo: PendingIntentInfo) {
        jsonInfo.put("on_click", pendingIntentInfo)

    }

    fun setOnClickListener(resultInfo: ResultInfo?) {
        // A null ResultInfo is stored as JSONObject.NULL, so the key stays present with an
        // explicit null value instead of being left out.
        jsonInfo.put("on_click", resultInfo ?: JSONObject.NULL)
    }


    fun setOnLongClickListener(pendingIntentInfo: PendingIntentInfo) {
        jsonInfo.put("on_long_click", pendingIntentInfo)
    }


    fun setOnLongClickListener(resultInfo: ResultInfo?) {
        jsonInfo.put("on_long_click", resultInfo ?: JSONObject.NULL)
    }

    fun setOnCheckedChangeListener(pendingIntentInfo: PendingIntentInfo) {
        jsonInfo.put("on_checked_changed", pendingIntentInfo)
    }

    fun setOnCheckedChangeListener(resultInfo: ResultInfo?) {
        jsonInfo.put("on_checked_changed", resultInfo ?: JSONObject.NULL)
    }

    fun setOnItemClickListener(pendingIntentInfo: PendingIntentInfo) {
        jsonInfo.put("on_list_item_click", pendingIntentInfo)

    }

    fun setOnItemClickListener(resultInfo: ResultInfo?) {
        jsonInfo.put("on_list_item_click", resultInfo ?: JSONObject.NULL)
    }


    fun setOnItemLongClickListener(pendingIntentInfo: PendingIntentInfo) {
        jsonInfo.put("on_list_item_long_click", pendingIntentInfo)

    }

    fun setOnItemLongClickListener(resultInfo: ResultInfo?) {
        jsonInfo.put("on_list_item_long_click", resultInfo ?: JSONObject.NULL)
    }

    fun registerOnPageChangeCallback(resultInfo: ResultInfo?) {
        // The key is the method name itself rather than a snake_case event name like the other
        // handlers.
        jsonInfo.put("registerOnPageChangeCallback", resultInfo ?: JSONObject.NULL)
    }

}
