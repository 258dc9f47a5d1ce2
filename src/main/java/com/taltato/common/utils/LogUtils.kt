package com.taltato.common.utils

import android.util.Log

object LogUtils {
    /**
     * Every tag gets this prefix. The gated methods check isLoggable against the bare prefix, not
     * the combined tag, so one log-level setting for it controls them all.
     */
    private const val TAG = "Common_"

    private const val INFO = true
    /**
     * When true, this forces every gated level on. It is false and never changed here, so the
     * gated methods log only when isLoggable allows.
     */
    private var DEBUG = false

    /**
     * 按LOG_LEVEL进行 Log.v
     * @param message 需要输出的信息
     */
    fun v(message: String) {
        if (DEBUG || Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, message)
        }
    }

    /**
     * 按LOG_LEVEL进行 Log.v
     * @param message 需要输出的信息
     */
    fun v(tag: String, message: String) {
        if (DEBUG || Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG + tag, message)
        }
    }

    /**
     * 按LOG_LEVEL进行 Log.d
     * @param message 需要输出的信息
     */
    fun d(message: String) {
        if (DEBUG || Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, message)
        }
    }

    /**
     * 按LOG_LEVEL进行 Log.d
     *
     * @param message 需要输出的信息
     */
    fun d(tag: String, message: String, e: Throwable?) {
        if (DEBUG || Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG + tag, message, e)
        }
    }

    /**
     * 按LOG_LEVEL进行 Log.d
     * @param message 需要输出的信息
     */
    fun d(tag: String, message: String) {
        if (DEBUG || Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG + tag, message)
        }
    }

    /**
     * 进行 Log.i
     * @param message 需要输出的信息
     */
    fun i(message: String) {
        // The i methods and the e methods without a Throwable log unconditionally, ignoring both
        // DEBUG and isLoggable.
        Log.i(TAG, message)
    }

    /**
     * 进行 Log.i
     * @param message 需要输出的信息
     */
    fun i(tag: String, message: String) {
        Log.i(TAG + tag, message)
    }

    /**
     * 按LOG_LEVEL进行 Log.w
     * @param message 需要输出的信息
     */
    fun w(message: String) {
        if (DEBUG || Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, message)
        }
    }

    /**
     * 按LOG_LEVEL进行 Log.w
     * @param message 需要输出的信息
     */
    fun w(tag: String, message: String) {
        if (DEBUG || Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG + tag, message)
        }
    }

    /**
     * 进行 Log.e
     * @param message 需要输出的信息
     */
    fun e(message: String) {
        Log.e(TAG, message)
    }

    /**
     * 进行 Log.e
     * @param message 需要输出的信息
     */
    fun e(tag: String, message: String) {
        Log.e(TAG + tag, message)
    }

    /**
     * 按LOG_LEVEL进行 Log.e
     * @param message 需要输出的信息
     */
    fun e(message: String, e: Throwable?) {
        if (DEBUG || Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, message, e)
        }
    }

    /**
     * 按LOG_LEVEL进行 Log.e
     * @param message 需要输出的信息
     */
    fun e(tag: String, message: String, e: Throwable?) {
        if (DEBUG || Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG + tag, message, e)
        }
    }

    /**
     * 按LOG_LEVEL进行 Log.wtf
     * @param message 需要输出的信息
     */
    fun wtf(message: String) {
        if (DEBUG || Log.isLoggable(TAG, Log.ASSERT)) {
            Log.wtf(TAG, message)
        }
    }

    /**
     * 按LOG_LEVEL进行 Log.wtf
     * @param message 需要输出的信息
     */
    fun wtf(tag: String, message: String) {
        if (DEBUG || Log.isLoggable(TAG, Log.ASSERT)) {
            Log.wtf(TAG + tag, message)
        }
    }

    /**
     * 获取CallStack
     * @param depth 最大输出CallStack深度
     * @return 获取到的CallStack
     */
    fun getCallStack(depth: Int): String {
        val ste = Thread.currentThread().stackTrace
        val sb = StringBuilder()
        sb.append(
            """
                ----getCallStack total depth = $depth, print depth = ${ste.size}----
                
                """.trimIndent()
        )
        var i = 0
        // This prints at most depth frames, counting from the top of the current thread's stack.
        // The output is shorter if the stack has fewer frames. A depth of zero or less gives only
        // the header.
        for (s in ste) {
            if (i >= depth) {
                break
            }
            sb.append("    $i: $s\n")
            i++
        }
        return sb.toString()
    }
}
