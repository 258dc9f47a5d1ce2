/*
 * Extends SeekBar to report the final progress to a listener as a JSON object once the user lets
 * go, after a debounce delay. On stop of tracking, a message carrying the progress goes through
 * send. send drops any pending message of the same kind and re-posts it after reactDelay ms on the
 * main-looper handler H. Touching the bar again cancels a pending report. H wraps the progress
 * under result_progress and passes it to the listener.
 */
package com.taltato.cardwidget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.widget.SeekBar
import com.taltato.cardui.utils.ResourcesHelper
import java.util.function.Consumer
import org.json.JSONObject

class NTSeekBar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs), IWidget {
    private var reactDelay = 0

    /**
     * Bound to the main looper, so handleMessage and the listener run on the UI thread.
     */
    private val mH = H(Looper.getMainLooper())

    private var mSeekBarListener: Consumer<JSONObject>? = null

    fun getReactDelayValue(): Int {
        return reactDelay
    }

    fun setReactDelay(delay: Int) {
        this.reactDelay = delay
    }

    override fun getReactDelay(): Long {
        return reactDelay.toLong()
    }

    /**
     * Removing by what on the message's own target keeps only the newest report: two releases 100
     * ms apart with a 300 ms delay yield one callback.
     */
    override fun send(msg: Message) {
        val handler: Handler = msg.target
        handler.removeMessages(msg.what)
        handler.sendMessageDelayed(msg, reactDelay.toLong())
    }

    fun setSeekBarListener(listener: Consumer<JSONObject>) {
        mSeekBarListener = listener
    }

    inner class H(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_PROGRESS_CALLBACK) {
                val progress = JSONObject()
                progress.put(RESULT_PROGRESS, msg.arg1)
                mSeekBarListener?.accept(progress)
            }
        }
    }

    init {
        val entries = mapOf(ResourcesHelper.getAttrId(context, "react_delay") to R.attr.react_delay)

        ResourcesHelper.mapAttrs(attrs, entries).forEach { entry ->
            val key = entry.key
            if (key == R.attr.react_delay) {
                setReactDelay(
                    ResourcesHelper.getInt(context, attrs!!, entry.value, 0)
                )
            }
        }

        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                mH.removeMessages(MSG_PROGRESS_CALLBACK)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Nothing is queued without a listener; the message carries the progress in arg1.
                if (null != mSeekBarListener && null != seekBar) {
                    val msg = mH.obtainMessage(MSG_PROGRESS_CALLBACK, seekBar.progress, 0)
                    send(msg)
                }
            }
        })
    }

    companion object {
        const val RESULT_PROGRESS = "result_progress"

        private const val MSG_PROGRESS_CALLBACK = 0
    }
}
