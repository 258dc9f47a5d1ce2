/*
 * Gathers the string constants used as entry keys and operation names when card, view, callback
 * and host option data are passed between components, so the writing and reading sides name each
 * entry identically. Each is a const val, inlined at compile time into every caller, so changing a
 * value means rebuilding every side that uses it. Only the string value matters to a reader, not
 * the constant's name.
 */
package com.taltato.cardservice

/**
中转操作中使用的键名集合。
 */

class InnerTransferKey {
    companion object {
        const val CHANGE_DATA: String = "changeData"
        const val POSITION: String = "position"
        const val POSITION_START: String = "positionStart"

        //具体方法/更新
        const val METHOD_GET_PENDING_INTENT: String = "getPendingIntent"
        const val SCROLL_TO_NEXT: String = "scrollToNext"
        const val SET_ITEM_CHANGED: String = "setItemChanged"
        const val ITEM_RANGE_CHANGE: String = "itemRangeChange"

        const val IS_CHECKED: String = "is_checked"
        const val USER_ID: String = "user_id"
        const val WIDGET_ID: String = "widget_id"
        const val HOST_ID: String = "host_id"
        const val VIEW_ID: String = "view_id"
        const val VIEW_TYPE: String = "view_type"
        const val FULL_VIEW_JSON: String = "full_view_json"


        /**
         * 具体 card 的一些配置信息的键名。
         */
        const val PACKAGE_NAME: String = "package_name"
        const val CARD_ID: String = "card_id"
        const val CARD_INFO: String = "card_info"
        const val SIMPLE_CARD_INFO: String = "simple_card_info"
        const val ACTION_INFO: String = "action_info"
        const val ANIM_INFO: String = "anim_info"
        const val CUSTOM_INFO: String = "custom_info"
        const val SCHEDULE_INFO: String = "schedule_info"
        const val RESULT_INFO: String = "result_info"
        const val VIEW_INFO: String = "view_info"

        // custom parameters for a card.
        const val PARAMS: String = "params"


        /** callback 回调相关
         */
        const val COMPONENT: String = "component"
        const val CALLBACK_RESULT: String = "callback_result"
        const val CALLBACK_METHOD: String = "callback_method"
        const val ONLY_UPDATE_DB: String = "only_update_db"


        const val ADAPTER_DATA: String = "adapter_data"
        /**
         * These values equal the names of CardWidgetViewInfo's ext1 to ext3 properties, so each
         * key lines up with the field of the same name.
         */
        const val EXT1 = "ext1"
        const val EXT2 = "ext2"
        const val EXT3 = "ext3"


        const val OF_CONTROL: String = "ofControl"
        const val SET_CONTROL: String = "setControl"
        const val MEDIA_PLAY_STATE_EVENT: String = "media_play_state_event"


        const val OPTIONS: String = "options"
        const val THEME_BAUHAUS_ENABLE: String = "theme_bauhaus_enable"
        const val ITEM_TYPE: String = "item_type"
        /**
         * Unlike most neighbouring keys, this value is the bare word "method", so a reader must
         * look up exactly that string.
         */
        const val ANIMATOR_METHOD: String = "method"

        //Options 中的键名。
        const val API_LEVEL: String = "api_level"
        const val OPTION_API_LEVEL: String = "api_level"
        const val OPTION_CARD_WIDTH: String = "width"
        const val OPTION_CARD_HEIGHT: String = "height"
        const val OPTION_SPAN_X: String = "span_x"
        const val OPTION_SPAN_Y: String = "span_y"

        const val HOST_NEW_CONFIG: String = "host_new_config"

        const val BROADCAST_EVENT = "broadcast_event"
    }
}
