package com.caltato.webview.internal

import android.webkit.WebView

/**
 * Lets WebViewFragment hand a link to WebViewManager before the web view loads it.
 */
internal interface WebViewListener {
    /** Returns true when the link is handled and must not be loaded. */
    fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
}
