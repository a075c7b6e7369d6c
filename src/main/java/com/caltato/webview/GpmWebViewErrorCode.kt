package com.caltato.webview

/**
 * Error codes of GpmWebViewException.
 */
enum class GpmWebViewErrorCode(val value: Int) {
    INVALID_URL(1),
    ALREADY_OPEN(2)
}
