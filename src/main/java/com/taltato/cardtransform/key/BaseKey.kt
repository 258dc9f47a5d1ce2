package com.taltato.cardtransform.key

/**
 * Each member is a getter with a default string, so every companion that implements this interface
 * exposes the same keys. Because they are not const, they cannot be used where a compile-time
 * constant is required.
 */
interface BaseKey {

    /**
     * Used for the callback result
     * Push back after the completion of actual view calls
     */
    val CALLBACK_RESULT: String
        get() = "callback_result"

    /**
     * Marking the type passed by ViewNode on the Host side
     * combined with ViewId, it represents a unique Node
     */
    val ITEM_TYPE: String
        get() = "item_type"

    /**
     * Marking the ID passed by ViewNode on the Host side
     */
    val VIEW_ID: String
        get() = "view_id"

    val PARAMS: String
        get() = "params"
}
