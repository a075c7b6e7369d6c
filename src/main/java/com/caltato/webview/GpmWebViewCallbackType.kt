package com.caltato.webview

/**
 * Web view event types. The plug-in sends the ordinal, so the order is part of its protocol.
 */
enum class GpmWebViewCallbackType {
    OPEN,
    CLOSE,
    PAGE_STARTED,
    PAGE_LOAD,
    MULTI_WINDOW_OPEN,
    MULTI_WINDOW_CLOSE,
    SCHEME,
    GO_BACK,
    GO_FORWARD,
    EXECUTE_JAVASCRIPT,
    BACK_BUTTON_CLOSE
}
