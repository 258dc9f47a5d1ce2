/*
 * Routes each theme to its own scheme selection or key lookup, with Bauhaus as the default theme.
 * Both when expressions are exhaustive over the sealed class, so adding a theme needs a new
 * branch.
 */
package com.taltato.common.theme

object ThemeUtils {

    // Randomly obtain colors for the current theme.
    fun getThemeColorScheme(theme: NothingTheme = NothingTheme.Bauhaus): ColorScheme {
        return when (theme) {
            is NothingTheme.Bauhaus -> {
                theme.getRandomColorConfig()
            }
        }
    }

    fun getColorSchemeByKey(theme: NothingTheme = NothingTheme.Bauhaus, configKey: String): ColorScheme? {
        return when (theme) {
            is NothingTheme.Bauhaus -> {
                theme.getColorConfigByKey(configKey)
            }
        }
    }
}
