/*
 * Checks a URL and, when it is an http or https URL with a host, launches it in a Custom Tab whose
 * navigation bar takes the configured color. Otherwise it logs a warning and reports INVALID_URL,
 * with this object's tag as the error domain.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.net.Uri
import android.webkit.URLUtil
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import com.caltato.webview.GpmSafeBrowsingConfiguration
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException

/**
 * Opens a URL in a Custom Tab. Errors are reported through the callback as OPEN events, never
 * thrown.
 */
object WebViewSafeBrowsing {
    private const val TAG = "WebViewSafeBrowsing"

    fun showUrl(
        activity: Activity,
        url: String,
        configuration: GpmSafeBrowsingConfiguration?,
        callback: GpmWebViewCallback?
    ) {
        val uri = Uri.parse(url)
        if (URLUtil.isNetworkUrl(url) && uri.host.isNullOrEmpty().not()) {
            val colorSchemeParams = CustomTabColorSchemeParams.Builder()
                .setNavigationBarColor(
                    (configuration ?: GpmSafeBrowsingConfiguration.Builder().build()).navigationBarColor
                )
                .build()
            CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(colorSchemeParams)
                .build()
                .launchUrl(activity, uri)
            // OPEN is sent only after launchUrl returns, with no data and no error. A null
            // callback means no event at all.
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null, null)
        } else {
            Logger.w(TAG, "The URL should be started by 'http://' or 'https://' and have a host.  ($url)")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid URL.")
            )
        }
    }
}
