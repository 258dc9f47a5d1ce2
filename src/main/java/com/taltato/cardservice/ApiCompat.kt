package com.taltato.cardservice

/**
 * The card service's API level from which each call exists; calls not named here exist at every
 * level.
 */
object ApiCompat {

    private val SINCE_LEVEL = mapOf(
        "getInstalledCardWithLevel" to 8,
        "isThemeColorModeEnabled" to 9
    )

    @JvmStatic
    fun isServiceSupport(api: String, serviceLevel: Int): Boolean {
        return serviceLevel >= (SINCE_LEVEL[api] ?: 0)
    }
}
