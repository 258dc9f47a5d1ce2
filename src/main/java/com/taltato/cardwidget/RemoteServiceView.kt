/*
 * Shows data from a bound remote service inside a FrameLayout and hands each data change to
 * subclasses through onDataChanged on the main thread. Attaching to a window, or setting an intent
 * while attached, binds the service through ServiceBindHelper. Becoming visible binds it again
 * when the helper reports it is not alive. On connection, the view registers a RemoteCallback
 * whose messages go through CallbackHandler to the main looper, and then runs calls that were
 * queued while disconnected. Detaching stops listening, unbinds and clears the service and
 * callback, so the next attach binds again.
 */
package com.taltato.cardwidget

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import com.taltato.cardwidget.utils.ServiceBindHelper
import com.taltato.commBase.deferred.DeferringController
import com.taltato.commBase.deferred.IDeferring
import com.taltato.commBase.deferred.IDeferringObserver

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.LinkedHashMap

abstract class RemoteServiceView
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0,
    ) : FrameLayout(
            context,
            attrs,
            defStyleAttr,
            defStyleRes,
        ),
        IDeferringObserver {
        companion object {
            const val TAG = "RemoteServiceView"
            /**
             * Message code that RemoteCallback sets and CallbackHandler checks; other codes are
             * ignored.
             */
            private const val DATA_CHANGED = 111
        }

        /**
         * remote callback, handle remote service data change
         */
        var remoteCallback: RemoteCallback? = null

        /**
         * call this remote service to receive data
         */
        var remoteService: IRemoteService? = null

        private var serviceIntent: Intent? = null
        // Calls made while disconnected, kept in insertion order; a key already present keeps its
        // first callback.
        private var pendingCallTasks: MutableMap<Bundle, ((Bundle?) -> Unit)?> = Collections.synchronizedMap(LinkedHashMap())

        // Guards the check of remoteCallback and the bind that follows it, shared by attach and
        // setRemoteServiceIntent.
        private val lock: Any = Any()

        private val deferringController: DeferringController = DeferringController()

        private val serviceConnection =
            object : ServiceConnection {
                override fun onServiceConnected(
                    className: ComponentName?,
                    service: IBinder?,
                ) {
                    Log.i(TAG, "RemoteServiceView onServiceConnected-------")
                    // If startListening throws, runPendingCallTasks is skipped and the queue stays
                    // until a later connection.
                    remoteService = IRemoteService.Stub.asInterface(service)
                    remoteCallback = RemoteCallback(CallbackHandler(Looper.getMainLooper(), this@RemoteServiceView))
                    runCatching {
                        remoteService?.startListening(remoteCallback)
                        runPendingCallTasks()
                    }.onFailure {
                        Log.e(TAG, "remoteService is dead: $it")
                    }
                }

                override fun onServiceDisconnected(className: ComponentName?) {
                    Log.i(TAG, "RemoteServiceView onServiceDisconnected-------")
                    remoteService = null
                    remoteCallback = null
                }
            }

        // Built with the application context, so binding does not hold this view's Activity
        // context.
        private var serviceBindHelper = ServiceBindHelper(context.applicationContext, serviceConnection)

        /**
         * callback handler, define the action for remote service data change.
         */
        class CallbackHandler(
            looper: Looper,
            remoteView: RemoteServiceView,
        ) : Handler(looper) {
            // The handler posts to the main looper and can outlive the view, so it keeps only a
            // weak reference; once the view is collected, messages are dropped.
            private val weakView = WeakReference(remoteView)

            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    DATA_CHANGED -> {
                        val remoteView = weakView.get()
                        // obj is always the Bundle that RemoteCallback.onChanged put in the
                        // message.
                        remoteView?.onDataChanged(msg.obj as Bundle)
                    }
                }
            }
        }

        /**
         * remote callback, forwards data changes to the handler
         */
        class RemoteCallback(private val handler: Handler) : IRemoteServiceCallback.Stub() {
            /**
             * Runs on a binder thread; posting to the handler moves onDataChanged onto the
             * handler's looper, here the main one.
             */
            override fun onChanged(data: Bundle) {
                val message = Message.obtain()
                message.what = DATA_CHANGED
                message.obj = data
                handler.sendMessage(message)
            }
        }

        override fun onVisibilityChanged(
            changedView: View,
            visibility: Int,
        ) {
            super.onVisibilityChanged(changedView, visibility)
            if (visibility == View.VISIBLE) {
                // Rebinds only when the helper does not report the current service as alive, so a
                // live connection is not bound twice.
                if (!serviceBindHelper.checkServiceIsAlive(remoteService)) {
                    bindService()
                }
            }
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            Log.i(TAG, "RemoteServiceView attach to window")
            synchronized(lock) {
                // A non-null remoteCallback means a connection made since the last detach still
                // stands, so no new bind is needed.
                if (remoteCallback == null) {
                    bindService()
                }
            }
        }

        private fun bindService() {
            Log.i(TAG, "RemoteServiceView start to bind service: $serviceIntent")
            // Does nothing until setRemoteServiceIntent has given an intent; that call binds later
            // if the view is already attached.
            serviceIntent?.let { serviceBindHelper.bind(it) }
        }

        override fun getDeferringController(): IDeferring {
            return deferringController
        }

        override fun onCardVisibilityChanged(visibility: Boolean) {
        }

        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            Log.i(TAG, "RemoteServiceView detach from window")
            try {
                // Without an intent nothing was bound, so there is nothing to stop or unbind; the
                // fields below are still cleared, while pendingCallTasks is kept.
                if (serviceIntent != null) {
                    // remove remote callback and stop listening.
                    remoteCallback?.let { remoteService?.stopListening(it) }
                    // unbind service
                    serviceBindHelper.unBind()
                }
            } catch (e: Throwable) {
                // Stopping or unbinding can throw if the remote process has died; the error is
                // logged so the fields below are still cleared.
                Log.e(TAG, "onDetachedFromWindow error: $e")
            }
            // clear callback and service
            remoteCallback = null
            remoteService = null
            Log.i(TAG, "onDetachedFromWindow service unbound!!")
        }

        /**
         * set remote service intent
         */
        fun setRemoteServiceIntent(intent: Intent) {
            serviceIntent = intent
            synchronized(lock) {
                // When not attached yet, onAttachedToWindow binds with this intent.
                if (isAttachedToWindow && remoteCallback == null) {
                    bindService()
                }
            }
        }

        fun setRemoteServiceBindPolicy(bindPolicy: ServiceBindHelper.IBindPolicy) {
            serviceBindHelper.setBindPolicy(bindPolicy)
        }

        /**
         * remote service sync call
         */
        fun callRemoteService(bundle: Bundle): Bundle? =
            runCatching {
                // Returns null both when no service is connected and when the call throws.
                remoteService?.callRemoteService(bundle)
            }.getOrNull()

        /**
         * remote service call, queued until the service is connected
         */
        @Suppress("KotlinConstantConditions")
        fun forceCallRemoteService(
            bundle: Bundle,
            callback: ((Bundle?) -> Unit)? = null,
        ) {
            if (remoteService != null) {
                runCatching {
                    // let also runs on a null result, so the callback gets null instead of being
                    // skipped.
                    remoteService?.callRemoteService(bundle).let {
                        callback?.invoke(it)
                    }
                }.onFailure {
                    Log.e(TAG, "remoteService is dead: $it")
                }
            } else {
                synchronized(pendingCallTasks) {
                    // Checked again under the queue's lock, so a connection that finished after
                    // the first check is not missed.
                    if (remoteService == null) {
                        if (!pendingCallTasks.containsKey(bundle)) {
                            pendingCallTasks[bundle] = callback
                        }
                        return
                    }
                }
                // The service connected between the two checks, so the call is retried and now
                // takes the direct path.
                forceCallRemoteService(bundle, callback)
            }
        }

        // Runs from onServiceConnected, in insertion order. Each call goes through
        // callRemoteService, so a failing call gives its callback null. Each entry is removed
        // after its callback, and all of this runs while the queue's lock is held.
        private fun runPendingCallTasks() = synchronized(pendingCallTasks) {
            val iterator = pendingCallTasks.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val bundle = entry.key
                val callback = entry.value
                val result = callRemoteService(bundle)
                callback?.invoke(result)
                iterator.remove()
            }
        }

        /**
         * SDK 端必须实现的方法，为了 SDK 端在这个方法中实现UI改变，仓库端的代码需要运行在主线程。
         */
        abstract fun onDataChanged(data: Bundle)
    }
