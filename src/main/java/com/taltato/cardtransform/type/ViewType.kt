/*
 * Holds the string keys that name each kind of view, as compile-time constants. Because they are
 * const val, their values are inlined where they are used, so a changed value takes effect in
 * calling code only once that code is recompiled.
 */
package com.taltato.cardtransform.type

/**
 * Has no instance members, since every key lives in the companion object and is read as
 * ViewType.BUTTON and so on.
 */
class ViewType {

    companion object {
        const val AOD_ANALOG_CLOCK = "aod_analog_clock"
        const val ANALOG_CLOCK = "analog_clock"
        const val TEXT_CLOCK = "text_clock"
        const val NT_TEXT_CLOCK = "nt_text_clock"
        const val AOD_TEXT_CLOCK = "aod_text_clock"
        const val ROUND_CORNERS_FRAMELAYOUT = "round_corners_framelayout"
        const val BUTTON = "button"
        const val TEXTVIEW = "textview"
        const val IMAGE_BUTTON = "image_button"
        const val IMAGE_VIEW = "image_view"
        const val LOTTIE_ANIMATION_VIEW = "lottie_animation_view"
        /**
         * Unlike most keys, "Chronometer", "listView" and "viewPager" contain capitals, so an
         * exact string comparison must use them as written.
         */
        const val CHRONOMETER = "Chronometer"
        const val FLASH_TEXT = "flash_text"
        const val PROGRESS_BAR = "progress_bar"
        const val SWITCH = "switch"
        const val CHECK_BOX = "check_box"
        const val RADIO_BUTTON = "radio_button"
        const val CONSTRAINT_LAYOUT = "constraint_layout"
        const val MEDIA_PLAYER_CONTAINER_VIEW = "media_player_container_view"
        const val BATTERY_CONTAINER_VIEW = "battery_container_view"
        const val REMOTE_SERVICE_VIEW = "remote_service_view"
        const val VIEW_GROUP = "view_group"
        const val VIEW = "view"
        const val LIST_VIEW = "listView"
        const val COMPOUND_BUTTON = "compound_button"
        const val RADIO_GROUP = "radio_group"
        const val VIEW_PAGER = "viewPager"
        const val RECYCLERVIEW = "recyclerview"
    }

}
