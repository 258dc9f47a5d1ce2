package com.taltato.cardtransform.info

import org.json.JSONArray

/**
 * Base of the builders that the host reads as a JSON array (e.g. an animator set's play order).
 */
abstract class AbsJsonArrayInfo : JSONArray() {

    val jsonArrayInfo: JSONArray
        get() = this
}
