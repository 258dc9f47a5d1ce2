package com.taltato.cardtransform.info

import com.taltato.cardtransform.key.BaseKey
import com.taltato.cardtransform.type.InfoType

import org.json.JSONException
import org.json.JSONObject

/**
 * Values the host sends back with a callback ("result_info"), e.g. the state of the view that
 * was acted on. A card may also hand one to ActionInfo so that the host calls it back.
 */
class ResultInfo : AbsJsonInfo() {

    init {
        jsonInfo.put(KEY.ITEM_TYPE, InfoType.TYPE_RESULT)
    }

    companion object {
        private val KEY = object : BaseKey {}

        /**
         * Parses the host's JSON text; null when it is not a JSON object.
         */
        fun from(json: String): ResultInfo? {
            return try {
                val source = JSONObject(json)
                val info = ResultInfo()
                source.keys().forEach { info.jsonInfo.put(it, source.get(it)) }
                info
            } catch (e: JSONException) {
                null
            }
        }
    }
}
