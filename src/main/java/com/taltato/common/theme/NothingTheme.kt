/*
 * Defines a sealed theme hierarchy whose only member, Bauhaus, holds four weighted color schemes
 * and picks one at random or finds one by key. The scheme list is built lazily on first use and
 * never changes afterwards. getRandomColorConfig walks it twice, first to total the weights and
 * then to find the scheme whose cumulative weight first exceeds a random draw, so a scheme's
 * chance is its weight divided by the total.
 */
package com.taltato.common.theme

import com.taltato.common.utils.LogUtils
import com.taltato.common.widgets.R
import kotlin.random.Random

sealed class NothingTheme {

    object Bauhaus : NothingTheme() {

        private const val TAG = "Bauhaus"

        private const val KEY_PREFIX: String = "com.taltato.common.theme.bauhaus."

        /**
         * Each key shares the package-style prefix, and getColorConfigByKey compares whole
         * strings, so callers must pass the full prefixed key.
         */
        private const val KEY_BG_SILVER_GRAY: String = KEY_PREFIX + "BG_SILVER_GRAY"
        private const val KEY_BG_CHARCOAL_GRAY: String = KEY_PREFIX + "BG_CHARCOAL_GRAY"
        private const val KEY_BG_OCEAN_BLUE: String = KEY_PREFIX + "BG_OCEAN_BLUE"
        private const val KEY_BG_VIVID_YELLOW: String = KEY_PREFIX + "BG_VIVID_YELLOW"

        // To extend more color configurations,
        // you only need to add a new color and assign it a weight value.
        private val colorConfigs: List<ColorScheme> by lazy {
            listOf(
                ColorScheme(
                    KEY_BG_SILVER_GRAY,
                    50,
                    R.color.bauhaus_bg_silver_gray,
                    R.color.bauhaus_fg_silver_gray
                ),
                ColorScheme(
                    KEY_BG_CHARCOAL_GRAY,
                    30,
                    R.color.bauhaus_bg_charcoal_gray,
                    R.color.bauhaus_fg_charcoal_gray
                ),
                ColorScheme(
                    KEY_BG_OCEAN_BLUE,
                    15,
                    R.color.bauhaus_bg_ocean_blue,
                    R.color.bauhaus_fg_ocean_blue
                ),
                ColorScheme(
                    KEY_BG_VIVID_YELLOW,
                    5,
                    R.color.bauhaus_bg_vivid_yellow,
                    R.color.bauhaus_fg_vivid_yellow
                )
            )
        }

        // Randomly select a color configuration based on the total weight value.
        fun getRandomColorConfig(): ColorScheme {

            // With the current weights the total is 50 + 30 + 15 + 5 = 100, so the draw falls in
            // 0..99; Random.nextInt needs a positive total.
            var weight = 0
            for (config in colorConfigs) {
                weight += config.weight
            }
            val randomValue = Random.nextInt(weight)

            var currentWeight = 0

            for (config in colorConfigs) {

                currentWeight += config.weight

                // For a draw of 85 the running totals are 50, 80 and 95, so the third scheme
                // (weight 15) is returned.
                if (randomValue < currentWeight) {
                    LogUtils.d(TAG, "Random result weight: ${config.weight} key: ${config.key}")
                    return config
                }
            }

            // If there is a situation where the weights don't match, return the first one.
            return colorConfigs.first()
        }

        fun getColorConfigByKey(key: String): ColorScheme? {
            // Returns the first scheme with an equal key, or null after logging an error.
            val r = colorConfigs.find { it.key == key }
            if (r == null) {
                LogUtils.e(TAG, "Cannot find colors, invalid key: $key")
            }
            return r
        }
    }
}
