/*
 * Wraps android.util.Log with a shared "NTWidget-" tag prefix and a DEBUG flag that, when true,
 * makes verbose, debug, warn and the Throwable-taking e and wtf calls log even if Log.isLoggable
 * says no. registerDebugSwitchObserver loads the flag from a Settings.System entry on an IO
 * coroutine and registers DebugSwitchObserver on that entry; DEBUG starts false. The i calls and
 * the two-argument e calls always log. getCallStack formats part of the current thread's stack.
 */
package com.taltato.cardservice.utils

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object WidgetLogUtils {

    var DEBUG: Boolean = false

    private const val LOG_URI_KEY = "nt_log_capture"
    private val LOG_SWITCH_URI: Uri = Settings.System.getUriFor(LOG_URI_KEY)
    private const val TAG: String = "NTWidget-"
    private const val INFO: Boolean = true

    const val TAG_SERVICE = "Service"
    const val TAG_MANAGER = "Manager"
    const val TAG_CLIENT = "Client"
    const val TAG_TRANSFORM = "Transform"
    const val TAG_PARSE = "Parse"
    const val TAG_HOST = "Host"

    fun registerDebugSwitchObserver(context: Context) {
        val contentResolver: ContentResolver = context.applicationContext.contentResolver
        val switchObserver: ContentObserver =
            DebugSwitchObserver(context, Handler(Looper.getMainLooper()))

        // Reads the current setting before registering, so the flag reflects its value at startup,
        // not only after the next change.
        initDebugFlag(contentResolver)

        contentResolver.registerContentObserver(LOG_SWITCH_URI, false, switchObserver)
    }

    private fun initDebugFlag(resolver: ContentResolver) {
        MainScope().launch(Dispatchers.IO) {
            try {
                // When query returns null, DEBUG keeps its value; use closes the cursor even if
                // reading throws, and the catch logs the failure.
                resolver.query(LOG_SWITCH_URI, null, null, null)?.use {
                    it.moveToFirst()
                    // Only the integer 1 turns DEBUG on; any other value turns it off.
                    DEBUG = it.getInt(it.getColumnIndex(LOG_URI_KEY)) == 1
                    d("DebugSwitchObserver", "initDebugFlag : $DEBUG")
                }
            } catch (tr: Throwable) {
                e("DebugSwitchObserver", "initDebugFlag error.", tr)
            }
        }
    }

    fun v(msg: String?) {
        // Only the base TAG is checked with isLoggable, so one log level setting for "NTWidget-"
        // governs every suffixed tag.
        if (DEBUG || Log.isLoggable(TAG, Log.VERBOSE)) {
            // Once logging is enabled, msg!! throws NullPointerException on a null message; the
            // Throwable overloads pass msg on without !!.
            Log.v(TAG, msg!!)
        }
    }

    @JvmStatic
    fun v(tag: String, msg: String?) {
        if (DEBUG || Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG + tag, msg!!)
        }
    }

    fun d(msg: String?) {
        if (DEBUG || Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, msg!!)
        }
    }

    @JvmStatic
    fun d(tag: String, msg: String?, tr: Throwable?) {
        if (DEBUG || Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG + tag, msg, tr)
        }
    }

    @JvmStatic
    fun d(tag: String, msg: String?) {
        if (DEBUG || Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG + tag, msg!!)
        }
    }

    fun i(msg: String?) {
        Log.i(TAG, msg!!)
    }

    fun i(tag: String, msg: String?) {
        Log.i(TAG + tag, msg!!)
    }


    fun w(msg: String?) {
        if (DEBUG || Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, msg!!)
        }
    }

    fun w(tag: String, msg: String?) {
        if (DEBUG || Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG + tag, msg!!)
        }
    }


    fun e(msg: String?) {
        Log.e(TAG, msg!!)
    }

    @JvmStatic
    fun e(tag: String, msg: String?) {
        Log.e(TAG + tag, msg!!)
    }

    fun e(msg: String?, tr: Throwable?) {
        if (DEBUG || Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, msg, tr)
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String?, tr: Throwable?) {
        if (DEBUG || Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG + tag, msg, tr)
        }
    }

    fun wtf(msg: String?) {
        if (DEBUG || Log.isLoggable(TAG, Log.ASSERT)) {
            Log.wtf(TAG, msg)
        }
    }

    fun wtf(tag: String, msg: String?) {
        if (DEBUG || Log.isLoggable(TAG, Log.ASSERT)) {
            Log.wtf(TAG + tag, msg)
        }
    }


    fun getCallStack(depth: Int): String {
        // The first three frames are skipped and depth counts from there; for example, depth 2
        // gives realDepth 5, so stack indexes 3 and 4 print as 0 and 1.
        val realDepth = depth + 3

        val stack = Thread.currentThread().stackTrace
        val buffer = StringBuilder()

        buffer.apply {
            append(
                """
                    ----getCallStack total depth = $realDepth, print depth = ${stack.size}----
                    
                    """.trimIndent()
            )

            for ((index, element) in stack.withIndex()) {

                // The break comes first, so with depth 0 or less the loop stops at index 3 and
                // only the header is returned.
                if (index >= realDepth) break
                if (index < 3) continue

                append("    ${index - 3}: $element\n")
            }
        }

        return buffer.toString()
    }
}
