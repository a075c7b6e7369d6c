package com.caltato.webview

/**
 * Web view style. The plug-in sends the index.
 */
enum class GpmWebViewStyle {
    FULLSCREEN,
    POPUP
}
