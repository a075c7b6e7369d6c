package com.caltato.webview.internal

/**
 * What the bundle's content is, when it is not a URL.
 */
enum class WebViewLoadType(val value: String) {
    HTML_STRING("htmlString")
}
