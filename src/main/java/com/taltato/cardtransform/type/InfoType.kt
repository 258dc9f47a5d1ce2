package com.taltato.cardtransform.type

/**
 * Describes the information types.
 * For information you can understand it as data, for type you can understand it as entity.
 */
class InfoType {

    companion object {
        /**
         * Each TYPE_* below takes the current value and then increments it, so numbers follow
         * declaration order: TYPE_CONFIG is 0 and TYPE_INVOKE is 17, leaving index at 18.
         * Inserting or reordering entries renumbers every later type.
         */
        var index = 0

        /**
         * Unknown type.
         */
        const val TYPE_UNKNOWN = -1

        /**
         * The type of Config information.
         */
        val TYPE_CONFIG = index++

        /**
         * The type of View information.
         */
        val TYPE_VIEW = index++

        /**
         * The type of Action information.
         */
        val TYPE_ACTION = index++

        /**
         * The type of CustomAction information.
         * Note: Enable the use of custom actions.
         */
        val TYPE_CUSTOM = index++

        /**
         * The type of Extra information.
         */
        val TYPE_EXTRA = index++

        /**
         * The information type of the parameters part in AnimatorSet.
         */
        val TYPE_PARAM = index++

        /**
         * The return value of a method should be of this type.
         */
        val TYPE_RESULT = index++

        /**
         * The type of Animator information.
         */
        val TYPE_ANIMATOR = index++

        /**
         * The type of AnimatorSet information.
         */
        val TYPE_ANIMATOR_SET = index++

        /**
         * The type of Animation builder information.
         */
        val TYPE_ANIMATOR_SET_BUILDER = index++

        val TYPE_LISTVIEW_ITEM = index++

        val TYPE_BUNDLE = index++

        val TYPE_INTENT = index++

        val TYPE_PENDING_INTENT = index++

        val TYPE_UPDATE_SCHEDULE = index++

        val TYPE_LINEAR_LAYOUT_MANAGER = index++

        val TYPE_GRID_LAYOUT_MANAGER = index++

        val TYPE_INVOKE = index++
    }
}
