package com.taltato.cardtransform.key

/**
 * Keys of an action entry (ActionInfo): the view id and item type from BaseKey.
 */
class ActionKey {
    companion object : BaseKey
}
