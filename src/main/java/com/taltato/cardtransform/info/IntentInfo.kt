package com.taltato.cardtransform.info

import com.taltato.cardtransform.type.InfoType

import org.json.JSONObject

/**
 * An Intent described for the host: action, package, class and data, and extras of the JSON
 * types (int, string, boolean), which keep their type.
 */
class IntentInfo(
    action: String?,
    packageName: String?,
    className: String?,
    data: String?
) : AbsJsonInfo() {

    private val extras = JSONObject()

    init {
        jsonInfo.put("item_type", InfoType.TYPE_INTENT)
        action?.let { jsonInfo.put("action", it) }
        packageName?.let { jsonInfo.put("package", it) }
        className?.let { jsonInfo.put("class", it) }
        data?.let { jsonInfo.put("data", it) }
        jsonInfo.put("extras", extras)
    }

    fun putExtra(key: String, value: Int) {
        extras.put(key, value)
    }

    fun putExtra(key: String, value: String?) {
        extras.put(key, value ?: JSONObject.NULL)
    }

    fun putExtra(key: String, value: Boolean) {
        extras.put(key, value)
    }
}
