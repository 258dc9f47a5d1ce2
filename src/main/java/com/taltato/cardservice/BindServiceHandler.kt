/*
 * Keeps one process-wide binding to the card service. init stores the context and listener and
 * starts a bind. rebind resolves the action to a concrete service and binds it. The
 * ServiceConnection forwards connect and disconnect to the listener, and mBinding marks a bind in
 * progress so that repeated rebind calls do not stack binds.
 */
package com.taltato.cardservice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.taltato.cardservice.utils.WidgetLogUtils

/**
 * Binds the card host's service (action [ACTION_CARD_SERVICE]) and hands its binder to the
 * listener; rebind() binds again after the service died or was never found.
 */
object BindServiceHandler {

    const val ACTION_CARD_SERVICE = "com.taltato.cardservice.action.CARD_WIDGET_SERVICE"

    interface IServiceBindListener {
        fun onServiceConnected(service: IBinder?)
        fun onServiceDisconnected()
    }

    private var mContext: Context? = null
    private var mListener: IServiceBindListener? = null
    /**
     * True from a successful bindService call until the connection reports a connect or a
     * disconnect; while it is set, rebind returns true without binding again.
     */
    private var mBinding = false

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            WidgetLogUtils.i(WidgetLogUtils.TAG_MANAGER, "card service connected: $name")
            mBinding = false
            mListener?.onServiceConnected(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            WidgetLogUtils.i(WidgetLogUtils.TAG_MANAGER, "card service disconnected: $name")
            // Android keeps the binding after a disconnect and calls onServiceConnected again if
            // the service comes back, so only the flag and the listener are updated here.
            mBinding = false
            mListener?.onServiceDisconnected()
        }
    }

    @JvmStatic
    fun init(context: Context, listener: IServiceBindListener) {
        mContext = context
        mListener = listener
        // Resetting the flag lets a new init bind even if an earlier attempt never reported back.
        mBinding = false
        rebind()
    }

    /**
     * Starts a bind unless one is under way; false when no card service is installed.
     */
    @JvmStatic
    fun rebind(): Boolean {
        val context = mContext ?: return false
        if (mBinding) return true
        val intent = Intent(ACTION_CARD_SERVICE)
        val resolved = context.packageManager.resolveService(intent, 0)?.serviceInfo
        if (resolved == null) {
            WidgetLogUtils.e(WidgetLogUtils.TAG_MANAGER, "no card service installed")
            return false
        }
        // The resolved component makes the intent explicit, which Android requires for
        // bindService.
        intent.component = ComponentName(resolved.packageName, resolved.name)
        mBinding = try {
            context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            WidgetLogUtils.e(WidgetLogUtils.TAG_MANAGER, "bind card service failed: $e")
            false
        }
        return mBinding
    }
}
