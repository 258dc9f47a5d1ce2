/*
 * Receives calls from a card host through ContentProvider.call() and turns them into overridable
 * widget callbacks for subclasses. Only "getPendingIntent" is answered straight away: it builds a
 * PendingIntent under this app's identity for a caller listed in whitelist_callers. Every other
 * method needs a widgetId. It becomes a Message whose what comes from toMsgInt, and the Message is
 * posted to a handler on the main looper. That handler passes it to a handle* method, which reads
 * the extras Bundle (usually "api_level", default 0) and calls the matching on* hook. The handler
 * exists only once onCreate has found a context.
 */
package com.taltato.cardclient

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.res.Configuration
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.taltato.cardservice.CardWidgetManager
import com.taltato.cardservice.utils.WidgetLogUtils
import com.taltato.cardtransform.info.ResultInfo
import com.taltato.cardtransform.type.ConfigBroadcastType

/**
 * Base class for users to customize their own client, all bundles should pass the api level of the host.
 */
abstract class BaseCardProvider : ContentProvider() {

    /**
     * Created on first access with the application context, so it holds no shorter-lived context.
     * It stays null if the provider has no context at that point.
     */
    protected val mCardWidgetManager: CardWidgetManager? by lazy {
        context?.applicationContext?.let {
            CardWidgetManager.getInstance(it)
        }
    }

    /**
     * Set only in onCreate. While it is null, call() quietly drops every widget message.
     */
    private var mHandler: BaseCardHandler? = null

    /**
     * Returns a Bundle only on the pending-intent path when an intent was built. Otherwise it
     * falls through to ContentProvider's default call(), which returns null. Widget messages are
     * handled later on the main thread, so callbacks never run inside this binder call.
     */
    override fun call(method: String, widgetId: String?, extras: Bundle?): Bundle? {
        WidgetLogUtils.i("Client",
            "Receive method call: $method, widgetId = $widgetId")
        // The PendingIntent is created synchronously with the client context.
        if (method == "getPendingIntent") {
            val pendingIntent = createPendingIntentWithClientContext(extras)
            pendingIntent?.apply {
                WidgetLogUtils.i("Client",
                    "Create pending intent with clientContext, pIntent: $creatorPackage")
                return Bundle().apply {
                    putParcelable("remotePendingIntent", pendingIntent)
                }
            }
        } else if (widgetId != null) {
            val msg = Message.obtain()
            // toInt() throws NumberFormatException for a non-numeric id. For example, "42" becomes
            // arg1 = 42.
            msg.arg1 = widgetId.toInt()//It's int in fact.
            msg.obj = extras
            // Unknown method names map to 0, which no branch in handleMessage matches, so such
            // messages are ignored.
            msg.what = toMsgInt(method)
            mHandler?.sendMessage(msg)
        }
        return super.call(method, widgetId, extras)
    }

    /**
     * The data operations are final no-ops, so subclasses can reach the host only through call()
     * and the on* hooks.
     */
    final override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    final override fun getType(uri: Uri): String? {
        return null
    }

    final override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    /**
     * Returns true even without a context, so the provider still loads, but mHandler then stays
     * null and messages are dropped.
     */
    override fun onCreate(): Boolean {
        // 在主线程设置回调;
        val mainLooper = context?.mainLooper ?: return true
        mHandler = BaseCardHandler(mainLooper)
        return true
    }

    final override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    final override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    /**
     * Receives the host's whole extras Bundle as options, including "api_level".
     */
    abstract fun onWidgetSizeChange(widgetId: Int, options: Bundle?, hostApiLevel: Int)

    /**
     * Also runs when the host sent no extras; extras is then null and hostApiLevel is 0.
     */
    abstract fun onWidgetRequestUpdate(
        widgetId: Int,
        extras: Bundle?,
        hostApiLevel: Int
    )

    /**
     * Unlike the other hooks, it gets no host API level or extras.
     */
    open fun onWidgetDelete(widgetId: Int) {}

    open fun onActionClick(
        widgetId: Int,
        viewId: Int,
        resultInfo: ResultInfo?,
        hostApiLevel: Int
    ) {}

    open fun onActionLongClick(
        widgetId: Int,
        viewId: Int,
        resultInfo: ResultInfo?,
        hostApiLevel: Int
    ) {}

    open fun onActionCheckChange(
        widgetId: Int,
        viewId: Int,
        isChecked: Boolean,
        resultInfo: ResultInfo?,
        hostApiLevel: Int
    ) {}

    open fun onActionListItemClick(
        widgetId: Int,
        viewId: Int,
        position: Int,
        resultInfo: ResultInfo?,
        hostApiLevel: Int
    ) {}

    open fun onActionListItemLongClick(
        widgetId: Int,
        viewId: Int,
        position: Int,
        resultInfo: ResultInfo?,
        hostApiLevel: Int
    ) {}

    open fun onActionPageSelected(
        widgetId: Int,
        viewId: Int,
        position: Int,
        resultInfo: ResultInfo?,
        hostApiLevel: Int
    ) {}

    open fun onConfigBroadcastReceive(
        widgetId: Int,
        broadcast: ConfigBroadcastType,
        hostApiLevel: Int
    ) {}

    open fun onCustom(
        widgetId: Int,
        method: String,
        resultInfo: ResultInfo?,
        hostApiLevel: Int
    ) {}

    open fun onPeriodRefresh(widgetId: Int, hostApiLevel: Int) {}

    open fun onAnimationStart(widgetId: Int, hostApiLevel: Int) {}

    open fun onAnimationEnd(widgetId: Int, hostApiLevel: Int) {}

    open fun onAlarmWakeup(widgetId: Int, hostApiLevel: Int) {}

    open fun onHostConfigChanged(
        widgetId: Int,
        newConfig: Configuration?,
        hostApiLevel: Int
    ) {}

    open fun onHostViewStopped(widgetId: Int, hostApiLevel: Int) {}

    open fun onHostViewResumed(widgetId: Int, hostApiLevel: Int) {}

    /**
     * tag is the "media_play_state_event" string, or "" when the host left it out.
     */
    open fun onMusicPlayStateChanged(widgetId: Int, tag: String, hostApiLevel: Int) {}

    open fun onThemeColorChange(widgetId: Int, extras: Bundle?, hostApiLevel: Int) {}

    /**
     * Runs on the looper passed in by onCreate, the main looper, so every on* hook runs on the
     * main thread in the order the calls arrived. Related message codes share one handle* method,
     * which switches on msg.what again to pick the hook.
     */
    inner class BaseCardHandler(looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_ACTION_CLICK, MSG_ACTION_LONG_CLICK, MSG_ACTION_CHECK_CHANGE -> {
                    handleViewClick(msg)
                }
                MSG_ACTION_LIST_ITEM_CLICK, MSG_ACTION_LIST_ITEM_LONG_CLICK, MSG_ACTION_PAGE_SELECTED -> {
                    handleItemClickOrPageSelected(msg)
                }
                MSG_BROADCAST_RECEIVE -> {
                    handleBroadcastReceive(msg)
                }
                MSG_CUSTOM -> {
                    handleCustom(msg)
                }
                MSG_REFRESH -> {
                    handleCardRefresh(msg)
                }
                MSG_APP_WIDGET_UPDATE, MSG_APP_WIDGET_DELETE -> {
                    handleWidgetStatusChanged(msg)
                }
                MSG_WIDGET_SIZE_CHANGE -> {
                    handleWidgetSizeChanged(msg)
                }
                MSG_ANIMATION_START -> {
                    handleAnimationStart(msg)
                }
                MSG_ANIMATION_END -> {
                    handleAnimationEnd(msg)
                }
                MSG_ALARM_WAKEUP -> {
                    handleAlarmWakeup(msg)
                }
                MSG_THEME_COLOR_CHANGE -> {
                    handleThemeColorChange(msg)
                }
                MSG_MUSIC_PLAY_STATE -> {
                    handleMusicControlEvent(msg)
                }
            }
        }
    }

    /**
     * Returns null when extras or its "intent" is missing, when the caller is not listed, or when
     * intentType is unknown. Because the PendingIntent is made with this provider's context,
     * whoever fires it acts as this app.
     */
    private fun createPendingIntentWithClientContext(extras: Bundle?): PendingIntent? {
        return extras?.getParcelable(
            "intent",
            Intent::class.java
        )?.let { intent ->

            if (!isTrustedCaller()) {
                WidgetLogUtils.e("Client", "Pending intent caller is not a trusted host: $callingPackage")
                return null
            }

            // The host chooses the kind; 0 (activity) is used when "intentType" is absent.
            val intentType = extras.getInt("intentType", 0)

            val requestCode = extras.getInt(
                "requestCode",
                1
            )
            // The host may replace the default flags, so mutability depends on what the caller
            // sends.
            val flag = extras.getInt(
                "flags",
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // 0: activity, 1: service, 2: foreground service
            when(intentType){
                0-> {
                    // An optional options Bundle for the activity launch; null when absent.
                    val bundle = extras.getParcelable(
                        "bundle",
                        Bundle::class.java
                    )
                    PendingIntent.getActivity(context, requestCode, intent, flag,bundle)
                }
                2->{
                    PendingIntent.getForegroundService(context,requestCode, intent, flag)
                }
                1->{
                    PendingIntent.getService(context,requestCode, intent, flag)
                }
                else->{
                    null
                }
            }



        }
    }

    // Only the card hosts in R.string.whitelist_callers (comma separated) may have a PendingIntent
    // made with this app's identity.
    private fun isTrustedCaller(): Boolean {
        val caller = callingPackage ?: return false
        // Splits the resource on commas and trims each entry before an exact comparison. For
        // example, "a.host, b.host" with caller "b.host" gives true. A null context gives null,
        // and null == true is false.
        return context?.getString(R.string.whitelist_callers)
            ?.split(',')?.any { it.trim() == caller } == true
    }

    /**
     * The hard cast throws ClassCastException if obj is not a Bundle. A null obj skips the hook.
     */
    private fun handleThemeColorChange(msg: Message) {
        val widgetId = msg.arg1
        msg.obj?.let {
            it as Bundle
            onThemeColorChange(widgetId, it, it.getInt(
                "api_level", 0))
        }
    }

    /**
     * This uses the same pattern as the two animation handlers: a missing Bundle skips the hook,
     * and the only value read is the API level.
     */
    private fun handleAlarmWakeup(msg: Message) {
        val widgetId = msg.arg1
        val bundle = msg.obj as Bundle?
        bundle?.apply {
            val hostApiLevel = getInt(
                "api_level", 0)
            onAlarmWakeup(widgetId, hostApiLevel)
        }
    }

    private fun handleAnimationStart(msg: Message) {
        val widgetId = msg.arg1
        val bundle = msg.obj as Bundle?
        bundle?.apply {
            val hostApiLevel = getInt(
                    "api_level", 0)
            onAnimationStart(widgetId, hostApiLevel)
        }
    }

    private fun handleAnimationEnd(msg: Message) {
        val widgetId = msg.arg1
        val bundle = msg.obj as Bundle?
        bundle?.apply {
            val hostApiLevel = getInt(
                "api_level", 0)
            onAnimationEnd(widgetId, hostApiLevel)
        }
    }

    private fun handleMusicControlEvent(msg: Message) {
        WidgetLogUtils.i("Client", "Call handleMusicControlEvent")
        val widgetId = msg.arg1
        // The safe cast makes a missing or non-Bundle obj return without calling the hook, unlike
        // the hard casts in the other handlers.
        val bundle = msg.obj as? Bundle ?: return
        onMusicPlayStateChanged(widgetId,
                bundle.getString("media_play_state_event") ?: "",
                bundle.getInt("api_level", 0))
    }

    /**
     * Serves click, long click and check change. A missing "view_id" reads as 0 and stops the
     * handler before any hook runs. A missing "is_checked" reads as false.
     */
    private fun handleViewClick(msg: Message) {
        WidgetLogUtils.i("Client", "Call handleViewClick")
        val widgetId = msg.arg1
        msg.obj?.let {
            it as Bundle
            val viewId = it.getInt("view_id")
            val isChecked = it.getBoolean("is_checked")
            val hostApiLevel = it.getInt(
                "api_level", 0)
            val resultInfo = getResultInfo(it)
            if (viewId == 0) {
                WidgetLogUtils.e("Client",
                    "handleViewClick view id is not set")
                // This return leaves handleViewClick itself, since the let lambda is inlined.
                return
            }
            when (msg.what) {
                MSG_ACTION_CLICK -> onActionClick(widgetId, viewId, resultInfo, hostApiLevel)
                MSG_ACTION_LONG_CLICK -> onActionLongClick(
                    widgetId,
                    viewId,
                    resultInfo,
                    hostApiLevel
                )
                MSG_ACTION_CHECK_CHANGE -> onActionCheckChange(
                    widgetId,
                    viewId,
                    isChecked,
                    resultInfo,
                    hostApiLevel
                )
            }
        }
    }

    private fun handleBroadcastReceive(msg: Message) {
        WidgetLogUtils.i("Client", "Call handleBroadcastReceive")
        val widgetId = msg.arg1
        msg.obj?.let {
            it as Bundle
            // A missing event falls back to NONE's event string, so findByEvent always gets a
            // value.
            val broadcastEvent =
                it.getString(
                    "broadcast_event",
                    ConfigBroadcastType.NONE.event
                )
            val hostApiLevel = it.getInt(
                "api_level", 0)
            if (msg.what == MSG_BROADCAST_RECEIVE) {
                onConfigBroadcastReceive(
                    widgetId,
                    ConfigBroadcastType.findByEvent(broadcastEvent),
                    hostApiLevel
                )
            }
        }
    }

    private fun handleItemClickOrPageSelected(msg: Message) {
        WidgetLogUtils.i("Client", "Call handleItemClickOrPageSelected")
        val widgetId = msg.arg1
        msg.obj?.let {
            it as Bundle
            val viewId = it.getInt("view_id")
            // -1 marks a missing position; 0 is a valid first item or page.
            val position = it.getInt("position", -1)
            val hostApiLevel = it.getInt(
                "api_level", 0)
            val resultInfo = getResultInfo(it)
            // Both values are required. For example, view_id 7 with no "position" logs the error
            // and calls no hook.
            if (viewId == 0 || position == -1) {
                WidgetLogUtils.e("Client",
                    "handleItemClickOrPageSelected view id or position is not set")
                return
            }
            when (msg.what) {
                MSG_ACTION_LIST_ITEM_CLICK -> {
                    onActionListItemClick(widgetId, viewId, position, resultInfo, hostApiLevel)
                }
                MSG_ACTION_LIST_ITEM_LONG_CLICK -> {
                    onActionListItemLongClick(
                        widgetId,
                        viewId,
                        position,
                        resultInfo,
                        hostApiLevel
                    )
                }
                MSG_ACTION_PAGE_SELECTED -> {
                    onActionPageSelected(widgetId, viewId, position, resultInfo, hostApiLevel)
                }
            }
        }
    }

    private fun handleWidgetSizeChanged(msg: Message) {
        WidgetLogUtils.i("Client", "Call handleWidgetSizeChanged")
        val widgetId = msg.arg1
        msg.obj?.let {
            it as Bundle
            val hostApiLevel = it.getInt(
                "api_level", 0)
            WidgetLogUtils.i("Client",
                "handleWidgetSizeChanged extras = $it")

            // The full extras Bundle is passed on unchanged so the subclass can read its own size
            // keys.
            onWidgetSizeChange(widgetId, it, hostApiLevel)
        }
    }

    private fun handleWidgetStatusChanged(msg: Message) {
        val widgetId = msg.arg1
        val extras = msg.obj?.let {
            it as Bundle
            it
        }
        // The API level falls back to 0 both when extras is null and when the key is absent.
        val hostApiLevel =
            extras?.getInt("api_level", 0)
                ?: 0
        when (msg.what) {
            MSG_APP_WIDGET_UPDATE -> {
                WidgetLogUtils.i("Client",
                    "Call onWidgetRequestUpdate: $widgetId")
                onWidgetRequestUpdate(widgetId, extras, hostApiLevel)
            }
            MSG_APP_WIDGET_DELETE -> {
                WidgetLogUtils.i("Client",
                    "Call onWidgetDelete: $widgetId")

                // Deletion runs even when the host sent no extras.
                onWidgetDelete(widgetId)
            }
        }
    }

    private fun handleCustom(msg: Message) {
        WidgetLogUtils.i("Client", "Call handleCustom")
        val widgetId = msg.arg1
        msg.obj?.let {
            it as Bundle
            // The hook name defaults to "" and is taken out of the shared Bundle after reading.
            // onCustom gets only the name, not the Bundle.
            val targetMethod = it.getString("callback_method", "")
            it.remove("callback_method")
            val hostApiLevel = it.getInt(
                "api_level", 0)
            val resultInfo = getResultInfo(it)
            onCustom(widgetId, targetMethod, resultInfo, hostApiLevel)
        }
    }

    /**
     * Picks a hook from the "callback_method" string. A name that matches none of the four cases
     * only reaches the log line.
     */
    private fun handleCardRefresh(msg: Message) {

        val widgetId = msg.arg1
        msg.obj?.let {
            it as Bundle
            val targetMethod = it.getString("callback_method", "")
            val hostApiLevel = it.getInt(
                "api_level", 0)
            it.remove("callback_method")
            when (targetMethod) {
                "onPeriodRefresh" -> {
                    onPeriodRefresh(widgetId, hostApiLevel)
                }
                "onHostViewStopped" -> {
                    onHostViewStopped(widgetId, hostApiLevel)
                }
                "onConfigChanged" -> {
                    onHostConfigChanged(
                        widgetId,
                        it.getParcelable(
                            "host_new_config",
                            Configuration::class.java
                        ),
                        hostApiLevel
                    )
                }
                "onHostViewResumed" -> {
                    onHostViewResumed(widgetId, hostApiLevel)
                }
            }

            WidgetLogUtils.i("Client",
                "Call handleCardRefresh, target method = $targetMethod")
        }
    }

    /**
     * Gives null when "result_info" is absent; otherwise ResultInfo.from parses the string.
     */
    private fun getResultInfo(extras: Bundle): ResultInfo? {
        val resultInfoString = extras.getString("result_info")
        return resultInfoString?.let { ResultInfo.from(it) }
    }

    /**
     * Maps the host's method strings to message codes. Renaming a string here breaks the link with
     * the host.
     */
    private fun toMsgInt(method: String): Int {
        return when (method) {
            "actionClick" -> MSG_ACTION_CLICK
            "actionLongClick" -> MSG_ACTION_LONG_CLICK
            "actionCheckChange" -> MSG_ACTION_CHECK_CHANGE
            "actionListItemClick" -> MSG_ACTION_LIST_ITEM_CLICK
            "actionListItemLongClick" -> MSG_ACTION_LIST_ITEM_LONG_CLICK
            "actionPageSelected" -> MSG_ACTION_PAGE_SELECTED
            "configBroadcastReceive" -> MSG_BROADCAST_RECEIVE
            "widgetSizeChange" -> MSG_WIDGET_SIZE_CHANGE
            "updateAppWidget" -> MSG_APP_WIDGET_UPDATE
            "deleteAppWidget" -> MSG_APP_WIDGET_DELETE
            "actionCustom" -> MSG_CUSTOM
            "actionRefresh" -> MSG_REFRESH
            "animationStart" -> MSG_ANIMATION_START
            "animationEnd" -> MSG_ANIMATION_END
            "alarmWakeup" -> MSG_ALARM_WAKEUP
            "themeColorChange" -> MSG_THEME_COLOR_CHANGE
            "musicPlayStateChange" -> MSG_MUSIC_PLAY_STATE
            else -> 0
        }
    }

    /**
     * Message.what codes shared by toMsgInt, handleMessage and the handle* methods. Each must stay
     * distinct because several handlers switch on them again.
     */
    companion object {
        const val MSG_ACTION_CLICK = 1
        const val MSG_ACTION_LONG_CLICK = 2
        const val MSG_ACTION_CHECK_CHANGE = 3
        const val MSG_ACTION_LIST_ITEM_CLICK = 4
        const val MSG_ACTION_LIST_ITEM_LONG_CLICK = 5
        const val MSG_WIDGET_SIZE_CHANGE = 6
        const val MSG_APP_WIDGET_UPDATE = 7
        const val MSG_APP_WIDGET_DELETE = 8
        const val MSG_CUSTOM = 9
        const val MSG_ACTION_PAGE_SELECTED = 10
        const val MSG_BROADCAST_RECEIVE = 11
        const val MSG_REFRESH = 16
        const val MSG_ANIMATION_START = 17
        const val MSG_ANIMATION_END = 18
        const val MSG_ALARM_WAKEUP = 19
        const val MSG_THEME_COLOR_CHANGE = 20
        const val MSG_MUSIC_PLAY_STATE = 21
    }
}
