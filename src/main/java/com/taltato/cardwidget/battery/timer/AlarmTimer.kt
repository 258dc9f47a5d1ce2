/*
 * Adapts an alarm-backed timeout to ITimerTask: start keeps the listener weakly and schedules the
 * alarm, whose firing reaches onAlarm, which passes this timer's id to the listener.
 */
package com.taltato.cardwidget.battery.timer

import android.app.AlarmManager
import android.app.AlarmManager.OnAlarmListener
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference

class AlarmTimer(val context: Context, val id: String) : ITimerTask, OnAlarmListener {

    companion object {
        private const val TAG = "AlarmTimer"
    }

    /**
     * Held weakly so a pending alarm does not keep the listener alive; once it is collected,
     * onAlarm delivers nothing.
     */
    private var listener: WeakReference<ITimerListener>? = null

    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private var alarmManager: AlarmManager? = null
    private var alarmTimeOut: com.taltato.commBase.alarm.AlarmTimer? = null
    init {
        alarmManager =
            context.applicationContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // Without the alarm service, alarmTimeOut stays null and start and cancel do nothing.
        alarmManager?.let {
            alarmTimeOut = com.taltato.commBase.alarm.AlarmTimer(it, this, "AlarmTimer", handler)
        }
    }

    override fun start(interval: Long, listener: ITimerListener) {
        this.listener = WeakReference(listener)
        // A repeat start while scheduled only swaps the listener; the pending alarm keeps its
        // first interval.
        if (alarmTimeOut?.isScheduled == false) {
            alarmTimeOut?.schedule(interval, 2)
            Log.d(TAG, "start $id alarm isScheduled: ${alarmTimeOut?.isScheduled}")
        }
    }

    override fun cancel() {
        if (alarmTimeOut?.isScheduled == true) {
            alarmTimeOut?.cancel()
        }
        Log.d(TAG, "cancel $id alarm");
    }

    override fun onAlarm() {
        Log.d(TAG, "receive onAlarm: $id")
        listener?.get()?.onTicker(id)
    }
}
