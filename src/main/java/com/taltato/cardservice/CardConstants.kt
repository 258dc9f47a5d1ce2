package com.taltato.cardservice

/**
 *  Card Client's api level
 */
const val API_LEVEL = 10

/**
 * Publish a part update card to the host via a call result
 *
 * arg: widgetId
 *
 * method: [METHOD_PART_UPDATE_WIDGET]
 *
 */
const val METHOD_PART_UPDATE_WIDGET = "partUpdateWidget"

/**
 * Publish a card to the host via a call result
 *
 * arg: widgetId
 *
 * method: [METHOD_UPDATE_APP_WIDGET]
 *
 */
const val METHOD_UPDATE_APP_WIDGET = "updateAppWidget"

/**
 * Issue the host to delete a card via a call result
 *
 * method: [METHOD_DELETE_APP_WIDGET]
 *
 */
const val METHOD_DELETE_APP_WIDGET = "deleteAppWidget"

/**
 * Issue a custom card event to perform the corresponding action in the host.
 *
 * method: [METHOD_CUSTOM]
 *
 */
const val METHOD_CUSTOM = "actionCustom"

/**
 * Issue a configuration callback response action to the host.
 *
 * method: [METHOD_CONFIG_BROADCAST_RECEIVE]
 *
 */
const val METHOD_CONFIG_BROADCAST_RECEIVE = "configBroadcastReceive"

/**
 * Issue a pageSelected callback response to the host
 *
 * method: [METHOD_ACTION_PAGE_SELECTED]
 *
 * remarks: ViewPager click interaction
 *
 */
const val METHOD_ACTION_PAGE_SELECTED = "actionPageSelected"

/**
 * Issue a onClick callback response to the host
 *
 * method: [METHOD_ACTION_CLICK]
 *
 * remarks: View click interaction
 *
 */
const val METHOD_ACTION_CLICK = "actionClick"

/**
 * Issue a listItemClick callback response to the host
 *
 * method: [METHOD_ACTION_LIST_ITEM_CLICK]
 *
 * remarks: ViewList && ViewFlipper click interaction
 *
 */
const val METHOD_ACTION_LIST_ITEM_CLICK = "actionListItemClick"

/**
 * Issue a ListItemLongClick callback response to the host
 *
 * method: [METHOD_ACTION_List_ITEM_LONG_CLICK]
 *
 * remarks: ViewList && ViewFlipper long-click interaction
 *
 */
const val METHOD_ACTION_List_ITEM_LONG_CLICK = "actionListItemLongClick"

/**
 * Issue a refresh callback response to the host
 *
 * method: [METHOD_REFRESH]
 */
const val METHOD_REFRESH = "actionRefresh"

/**
 * Issue a LongClick callback response to the host
 *
 * method: [METHOD_ACTION_LONG_CLICK]
 */
const val METHOD_ACTION_LONG_CLICK = "actionLongClick"

/**
 * The card leaves the visible boundary of the screen or the card is deleted,
 * and the exit animation is over
 *
 * method: [METHOD_ANIMATION_END]
 *
 */
const val METHOD_ANIMATION_END = "animationEnd"

/**
 * Card enters the boundary of the visible screen, enters the animation to start the callback to the host
 *
 * method: [METHOD_ANIMATION_START]
 *
 */
const val METHOD_ANIMATION_START = "animationStart"

/**
 * Card size change callback to host
 *
 * method: [METHOD_WIDGET_SIZE_CHANGE]
 *
 */
const val METHOD_WIDGET_SIZE_CHANGE = "widgetSizeChange"

/**
 * Card theme color change callback to host
 *
 * method: [METHOD_THEME_COLOR_CHANGE]
 *
 */
const val METHOD_THEME_COLOR_CHANGE = "themeColorChange"


/**
 * Card update background new content, need to partly update background and foreground
 *
 * method: [METHOD_NEW_PARTLY_UPDATE]
 *
 */
const val METHOD_NEW_PARTLY_UPDATE = "newPartlyUpdate"

/**
 * Card request AlarmManager manager, wake up the system
 *
 * method: [METHOD_ALARM_WAKE_UP]
 *
 */
const val METHOD_ALARM_WAKE_UP = "alarmWakeup"

/**
 * Card request TinPendingIntent
 *
 * method: [METHOD_GET_PENDING_INTENT]
 *
 */
const val METHOD_GET_PENDING_INTENT = "getPendingIntent"

/**
 * Card Manual Open
 */
const val WIDGET_FEATURE_MANUAL_OPEN = 3

/**
 * Card Callback when widget configuration data is reprocessed
 */
const val WIDGET_FEATURE_RECONFIGURABLE = 2

/**
 * Callback to set up lood events
 */
const val WIDGET_FEATURE_CONFIGURATION_OPTIONAL = 1

/**
 * The card does not support a larger size
 */
const val RESIZE_ORIENTATION_NONE = 0

/**
 * The card can support larger horizontal dimensions
 */
const val RESIZE_ORIENTATION_HORIZONTAL = 1

/**
 * The card can support larger vertical dimensions
 */
const val RESIZE_ORIENTATION_VERTICAL = 2

/**
 * The card can support larger size-wide determinations
 */
const val RESIZE_ORIENTATION_BOTH = 3

/**
 * Method name for a checked-state change event. Like the other METHOD_ constants, the host must
 * use exactly this string.
 */
const val METHOD_ACTION_CHECK_CHANGE = "actionCheckChange"

/**
 * Package name of the system UI host, kept as a plain string constant.
 */
const val HOST_SYSTEM_UI = "com.android.systemui"

/**
 * Authority passed to ContentResolver.call by CardWidgetManager.updateAppWidget and
 * partlyUpdateWidget. If it no longer matches the provider's declared authority, those calls fail,
 * and because their exceptions are caught, they fail silently.
 */
const val AUTHORITY_CARD_SERVICE = "com.taltato.cardservice"
