package com.taltato.cardtransform.info

import org.json.JSONObject

/**
 * Base of every info builder: the info is itself the JSON object the host reads, so an info put
 * into another one is written as a nested object, and toString() gives the JSON text.
 */
abstract class AbsJsonInfo : JSONObject() {

    val jsonInfo: JSONObject
        get() = this
}
