/*
 * Holds the pedometer widget's shared string keys, message and page-state codes, animation timing
 * and design-space sizes as compile-time constants. The compiler inlines them wherever they are
 * used.
 */
package com.taltato.cardwidget.pedometer

object Constants {
    /**
     * pedometer widget
     */
    const val METHOD_ANIMATION_END = "method_animation_end"

    const val MSG_SHOW_NORMAL_INFO = 1
    const val MSG_REACH_GOAL_HAS_PERFORMED = 1
    const val MSG_WALKING_HAS_PERFORMED = 2

    const val KEY_ANIMATION_FLAG = "key_animation_flag"

    const val KEY_STEPS = "steps"
    const val KEY_TODAY_PERCENT = "today_percent"
    const val KEY_SEVEN_DAY_AVERAGE = "seven_day_average"
    const val KEY_SEVEN_DAY_PERCENT = "seven_day_percent"

    const val PEDOMETER_WIDGET_CONFIGURE_AUTHORITIES = "com.taltato.action.PEDOMETER_WIDGET_CONFIGURE"

    const val TIME_ANIM_COAST_TIME:Long = 2550

    /**
     * PedometerWalkingBgView keeps its own private 172f design width and does not read this
     * constant, so changing this value does not rescale that view.
     */
    const val SIZE_WIDGET_DESIGN_WIDTH = 172f

    const val SIZE_HURRY_UP_DESIGN_HEIGHT = 28f
    const val SIZE_REACH_GOAL_DESIGN_WIDTH = 96f

    const val SIZE_NO_PERMISSION_TEXT = 20f

    const val KEY_JUST_WALKING = "key_just_walking"
    /**
     * The page-state codes take the consecutive values 0 to 5. A new state needs an unused value
     * to stay distinct.
     */
    const val PAGE_STATE_NO_ANIM = 0
    const val PAGE_STATE_WALKING_ANIM = 1
    const val PAGE_STATE_REACH_GOAL_ANIM = 2
    const val PAGE_STATE_NO_PERMISSION = 3
    const val PAGE_STATE_NO_DATA = 4
    const val PAGE_STATE_REFRESH_HUMAN_PROGRESS = 5
    const val KEY_PAGE_STATE = "key_page_state"
    const val KEY_METHOD_NAME = "method_page_changed"
    const val PEDOMETER_VALUES_TEXT_SIZE = 30f
    const val PEDOMETER_DES_TEXT_SIZE = 11F
}
