package com.taltato.common.theme

import androidx.annotation.ColorRes

/**
 * The color configuration of the Nothing theme.
 */
data class ColorScheme(
    /** The unique key in [NothingTheme.Bauhaus] colorConfigs. */
    val key: String,
    /** The weight for the colorConfig, the bigger is more probable to be selected. */
    val weight: Int,
    @ColorRes val backgroundColorRes: Int,
    @ColorRes val foregroundColorRes: Int
)
