package com.taltato.cardservice

import android.content.Context
import android.os.IBinder
import android.os.RemoteException

import com.taltato.cardservice.utils.WidgetLogUtils

/**
 * Holds the card host's service, set and cleared by BindServiceHandler, and its API level.
 */
open class AbsServiceHost(context: Context) : BindServiceHandler.IServiceBindListener {

    @Volatile
    private var mCardService: ICardWidgetService? = null

    private var mServiceApiLevel = 0

    fun getCardService(): ICardWidgetService? = mCardService

    fun getServiceApiLevel(): Int = mServiceApiLevel

    /**
     * Binds again when there is no service or its binder died; the calls that follow still find
     * none until the new bind connects.
     */
    fun ensureServiceValid() {
        val service = mCardService
        if (service == null || !service.asBinder().isBinderAlive) {
            mCardService = null
            BindServiceHandler.rebind()
        }
    }

    override fun onServiceConnected(service: IBinder?) {
        val cardService = ICardWidgetService.Stub.asInterface(service)
        mServiceApiLevel = try {
            cardService?.apiLevel ?: 0
        } catch (e: RemoteException) {
            WidgetLogUtils.e(WidgetLogUtils.TAG_MANAGER, "widget service dead?: $e")
            0
        }
        mCardService = cardService
    }

    override fun onServiceDisconnected() {
        mCardService = null
        mServiceApiLevel = 0
    }
}
