package com.caltato.webview

/**
 * Receives every event of a web view: the event type, its text (a URL, a script result) and the
 * error, if any.
 */
interface GpmWebViewCallback {
    fun onEvent(callbackType: GpmWebViewCallbackType, data: String?, error: GpmWebViewException?)
}
