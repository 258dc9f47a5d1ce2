package com.taltato.cardtransform

import com.taltato.cardtransform.info.AbsJsonInfo
import com.taltato.cardtransform.info.ActionInfo
import com.taltato.cardtransform.info.ScheduleInfo
import com.taltato.cardtransform.info.ViewInfo
import com.taltato.cardtransform.type.InfoType

import org.json.JSONArray

/**
 * A whole card for the host: the layout to inflate from the card's package, the provider that
 * the host calls back (authority), and the view, action and schedule infos applied to it.
 * toString() is the JSON that CardWidgetManager.updateAppWidget publishes.
 */
class CardInfo(layoutId: Int, packageName: String, authority: String) : AbsJsonInfo() {

    init {
        jsonInfo.put("item_type", InfoType.TYPE_CONFIG)
        jsonInfo.put("layout_id", layoutId)
        jsonInfo.put("package_name", packageName)
        jsonInfo.put("authority", authority)
    }

    fun setViewInfo(vararg viewInfo: ViewInfo) {
        jsonInfo.put("view_info", JSONArray().apply { viewInfo.forEach { put(it) } })
    }

    fun setActionInfo(vararg actionInfo: ActionInfo) {
        jsonInfo.put("action_info", JSONArray().apply { actionInfo.forEach { put(it) } })
    }

    fun setScheduleInfo(scheduleInfo: ScheduleInfo) {
        jsonInfo.put("schedule_info", scheduleInfo)
    }
}
