/*
 * Passes the library's debug, warning and error logs to android.util.Log under the caller's tag,
 * unchanged.
 */
package com.caltato.webview.internal

import android.util.Log

/**
 * The library's log output, over android.util.Log.
 */
object Logger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
