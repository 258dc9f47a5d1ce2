/*
 * Client-side access to a card service for apps and hosts. Most methods call a bound service
 * interface obtained from the base class, while card content is published through a content
 * provider call on AUTHORITY_CARD_SERVICE. Each method that calls the service first runs
 * ensureServiceValid(), acts only if getCardService() is non-null, and turns a RemoteException
 * into a log line plus a default result: null, false, an empty list or an empty array. One shared
 * instance lives in the companion object, and creating it registers it as the bind listener. Calls
 * that depend on a feature compare the service's reported api level through ApiCompat before
 * picking a method.
 */
package com.taltato.cardservice

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.RemoteException

import com.taltato.cardservice.utils.WidgetLogUtils

/**
 * The constructor is private, so instances come only from getInstance, which keeps one per
 * process.
 */
class CardWidgetManager @SuppressLint("WrongConstant") private constructor(val context: Context)
    : AbsServiceHost(context) {

    /**
     *   Asks the card's app to update the widget
     */
    fun notifyToUpdate(widgetId: Int, options: Bundle?) {
        // ensureServiceValid() runs before getCardService() on every service path, so the lookup
        // below sees whatever state it sets up. If the service is still null, the update is
        // skipped without any log line.
        ensureServiceValid()
        getCardService()?.let {
            try {
                var bundle = options
                // The api_level key is written into the caller's own bundle when one is given. For
                // a null options argument, a fresh Bundle is sent that holds only api_level = 10.
                if (bundle != null) {
                    bundle.putInt("api_level", API_LEVEL)
                } else {
                    bundle = Bundle()
                    bundle.putInt("api_level", API_LEVEL)
                }
                it.notifyAppToUpdateWidget(widgetId, bundle)
            } catch (e: RemoteException) {
                WidgetLogUtils.e("Manager", "widget service dead?: $e")
            }
        }
    }

    /**
     * Store widget data that needs to be dynamically saved in real time
     */
    fun updateWidgetOptions(widgetId: Int, options: Bundle) {
        ensureServiceValid()
        getCardService()?.let {
            try {
                it.updateWidgetOptions(widgetId, options)
            } catch (e: RemoteException) {
                WidgetLogUtils.e("Manager", "widget service dead?: $e")
            }
        }
    }

    /**
     * Batch stores widget options data that needs to be dynamically saved in real time
     */
    fun batchUpdateWidgetOptions(widgetIds: IntArray, options: Bundle) {
        ensureServiceValid()
        getCardService()?.let {
            try {
                it.batchUpdateWidgetOptions(widgetIds, options)
            } catch (e: RemoteException) {
                WidgetLogUtils.e("Manager", "widget service dead?: $e")
            }
        }
    }

    /**
     * Get all card information for a package name
     */
    fun getInstalledCardForPackage(packageName: String?): List<CardWidgetMetaInfo> {
        var list: List<CardWidgetMetaInfo>? = null
        ensureServiceValid()
        getCardService()?.let {
            try {
                // If the service's api level supports getInstalledCardWithLevel, the client's
                // API_LEVEL (10) is passed so the service can filter by it. Otherwise the older
                // per-package call is used.
                list = if (ApiCompat.isServiceSupport("getInstalledCardWithLevel", getServiceApiLevel())) {
                    it.getInstalledCardWithLevel(packageName, API_LEVEL)
                } else {
                    it.getInstalledCardForPackage(packageName)
                }
            } catch (e: RemoteException) {
                WidgetLogUtils.e("Manager", "widget service dead?: $e")
                list = emptyList()
            }
        }
        // The list stays null when there is no service or the service returns null, and both cases
        // become an empty list here, so callers never get null.
        return list ?: emptyList()
    }

    /**
     * Get card information
     */
    fun getWidgetMetaInfo(widgetId: Int): CardWidgetMetaInfo? {
        var metaInfo: CardWidgetMetaInfo? = null
        ensureServiceValid()
        getCardService()?.let {
            try {
                // The result stays null when there is no service or the remote call fails, so null
                // does not tell the caller which of the two happened.
                metaInfo = it.getWidgetMetaInfo(widgetId)
            } catch (e: RemoteException) {
                WidgetLogUtils.e("Manager", "widget service dead?: $e")
            }
        }
        return metaInfo
    }

    /**
     *  Read the cached view data of the card
     */
    fun getWidgetViewInfo(widgetId: Int): CardWidgetViewInfo? {
        var viewInfo: CardWidgetViewInfo? = null
        ensureServiceValid()
        getCardService()?.let {
            try {
                viewInfo = it.getWidgetViewInfo(widgetId)
            } catch (e: RemoteException) {
                WidgetLogUtils.e("Manager", "widget service dead?: $e")
            }
        }
        return viewInfo
    }

    /**
     *  Read the options data of the card
     */
    fun getWidgetOptions(widgetId: Int): Bundle? {
        var bundle: Bundle? = null
        ensureServiceValid()
        getCardService()?.let {
            try {
                bundle = it.getWidgetOptions(widgetId)
            } catch (e: RemoteException) {
                WidgetLogUtils.e("Manager", "widget service dead?: $e")
            }
        }
        return bundle
    }

    /**
     *  Bind the card to the given widget id
     */
    fun bindAppWidgetId(widgetId: Int, metaInfo: CardWidgetMetaInfo, options: Bundle?): Boolean {
        // Starts as false, so a missing service, a failed call and a refused bind all look the
        // same to the caller.
        var success = false
        ensureServiceValid()
        getCardService()?.let {
            try {
                success = it.bindAppWidgetId(widgetId, metaInfo, options)
            } catch (e: RemoteException) {
                WidgetLogUtils.e("Manager", "widget service dead?: $e")
            }
        }
        return success
    }

    /**
     * Publishes the card content to the card service
     */
    fun updateAppWidget(widgetId: Int, cardInfo: String) {
        // This path does not use the bound service. The widget id is sent as the string arg of a
        // provider call, and the bundle carries the card content plus this app's package name.
        val bundle = Bundle()
        bundle.putString("card_info", cardInfo)
        bundle.putString("package_name", context.packageName)
        try {
            context.contentResolver.call(
                    AUTHORITY_CARD_SERVICE,
                    METHOD_UPDATE_APP_WIDGET,
                    widgetId.toString(),
                    bundle)
        } catch (e: Exception) {
            // Any exception from the provider call is only printed, so the caller gets no signal
            // that the publish failed.
            e.printStackTrace()
        }
    }

    /**
     * Publishes a partial card update to the card service
     *
     * @param onlyUpdateDb only update db
     */
    fun partlyUpdateWidget(widgetId: Int, cardInfo: String, onlyUpdateDb: Boolean = false) {
        // Unlike updateAppWidget, no package name is sent. The only_update_db flag defaults to
        // false.
        val bundle = Bundle()
        bundle.putString("card_info", cardInfo)
        bundle.putBoolean("only_update_db", onlyUpdateDb)
        try {
            context.contentResolver.call(
                    AUTHORITY_CARD_SERVICE,
                    METHOD_PART_UPDATE_WIDGET,
                    widgetId.toString(),
                    bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     *  Gets the card id of the specified host
     */
    fun getAppWidgetIdsForHost(callingPackage: String, hostId: Int): IntArray {
        // Starts as an empty array, which is returned when there is no service or the call fails.
        var ids = IntArray(0)
        ensureServiceValid()
        getCardService()?.let {
            try {
                ids = it.getAppWidgetIdsForHost(callingPackage, hostId)
            } catch (e: RemoteException) {
                WidgetLogUtils.e("Manager", "widget service dead?: $e")
            }
        }
        return ids
    }

    /**
     *  Gets the card ids of the specified provider
     */
    fun getAppWidgetIds(provider: ComponentName): IntArray {
        var ids = IntArray(0)
        ensureServiceValid()
        getCardService()?.let {
            try {
                ids = it.getAppWidgetIds(provider)
            } catch (e: RemoteException) {
                WidgetLogUtils.e("Manager", "widget service dead?: $e")
            }
        }
        return ids
    }

    /**
     * 删除card
     */
    fun deleteAppWidget(widgetId: Int) {
        // The id is passed to deleteAppWidgetId, and a failure is only logged.
        ensureServiceValid()
        getCardService()?.let {
            try {
                it.deleteAppWidgetId(widgetId)
            } catch (e: RemoteException) {
                WidgetLogUtils.e("Manager", "widget service dead?: $e")
            }
        }
    }

    fun isThemeColorModeEnabled(): Boolean {
        var result = false
        ensureServiceValid()
        // If the service's api level does not support this query, the method returns false without
        // a remote call.
        if (isServiceSupport("isThemeColorModeEnabled")) {
            getCardService()?.let {
                try {
                    result = it.isThemeColorModeEnabled
                } catch (e: RemoteException) {
                    WidgetLogUtils.e("Manager", "widget service dead?: $e")
                }
            }
        }
        return result
    }


    /**
     * Checks the api name against the service's reported level through ApiCompat, the same check
     * getInstalledCardForPackage makes directly.
     */
    fun isServiceSupport(api: String): Boolean {
        return ApiCompat.isServiceSupport(api, getServiceApiLevel())
    }

    fun isValid(): Boolean {
        // True only when a service exists and its binder is alive. A null service or null binder
        // gives false, and ensureServiceValid() is not run here.
        return getCardService()?.asBinder()?.isBinderAlive == true
    }

    companion object {
        const val ACTION_APPWIDGET_CONFIGURE = "com.taltato.action.APPWIDGET_CONFIGURE"

        const val EXTRA_WIDGET_ID = "widget_id"

        const val EXTRA_HOST_ID = "host_id"

        const val EXTRA_HOST_PACKAGE = "host_packagename"

        @Deprecated("")
        const val EXTRA_CARD_ID = "card_id"

        const val EXTRA_BAUHAUS_ENABLE = "theme_bauhaus_enable"

        const val OPTION_SPAN_X: String = "span_x"

        const val OPTION_SPAN_Y: String = "span_y"

        const val OPTION_CARD_WIDTH: String = "width"

        const val OPTION_CARD_HEIGHT: String = "height"

        /**
         * Widget ids equal to 0 are treated as having no widget.
         */
        const val INVALID_WIDGET_ID = 0

        /**
         * Volatile so that the read after the synchronized block sees an instance written by
         * another thread.
         */
        @Volatile
        private var sInstance: CardWidgetManager? = null

        /**
         * Returns the shared instance, creating it on first use
         */
        @SuppressLint("WrongConstant")
        fun getInstance(context: Context): CardWidgetManager {
            // Creation is serialized on the class object, so concurrent first calls build only one
            // instance.
            synchronized(CardWidgetManager::class.java) {
                if (sInstance == null) {
                    // The first context passed is kept for the instance's lifetime. Later calls
                    // with other contexts return this same instance.
                    sInstance = CardWidgetManager(context)
                }
            }
            return sInstance!!
        }
    }

    init {
        // Binding is set up with the application context, and this instance is registered as the
        // listener for bind events.
        BindServiceHandler.init(context.applicationContext, this as BindServiceHandler.IServiceBindListener)
        // Registers an observer on the context so the logging debug switch can follow changes.
        WidgetLogUtils.registerDebugSwitchObserver(context)
    }
}
