package com.caltato.webview

import android.app.Activity
import com.caltato.webview.internal.WebViewManager
import com.caltato.webview.internal.WebViewSafeBrowsing

object GpmWebView {
    /**
     * Show URL with Web browser
     *
     * @param activity  Activity for showing dialog.
     * @param url Web URL to open
     */
    @JvmStatic
    fun showSafeBrowsing(
        activity: Activity,
        url: String,
        configuration: GpmSafeBrowsingConfiguration? = null,
        callback: GpmWebViewCallback? = null
    ) {
        // Takes a GpmSafeBrowsingConfiguration and no custom scheme list, unlike showUrl, which
        // takes GpmWebViewConfiguration.
        WebViewSafeBrowsing.showUrl(activity, url, configuration, callback)
    }

    /**
     * Open URL with Web browser
     *
     * @param activity  Activity for showing dialog.
     * @param url Web URL to open
     */
    @JvmStatic
    fun openWebBrowser(activity: Activity, url: String) {
        // No configuration or callback here, so this call reports nothing back through
        // GpmWebViewCallback.
        WebViewManager.openWebBrowser(activity, url)
    }

    /**
     * Show URL with specified configuration.
     *
     * @param activity  Activity for showing dialog.
     * @param url Web URL to open
     * @param callback WebView callback
     * @param configuration GpmWebViewConfiguration object.
     */
    @JvmStatic
    fun showUrl(
        activity: Activity,
        url: String,
        configuration: GpmWebViewConfiguration? = null,
        customSchemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {
        // Null configuration, custom schemes and callback are forwarded unchanged; nothing is
        // checked or defaulted here.
        WebViewManager.showUrl(
            activity,
            url,
            configuration,
            customSchemeList,
            callback
        )
    }

    /**
     * Show HTML string with specified configuration.
     *
     * @param activity  Activity for showing dialog.
     * @param string HTML string to show
     * @param callback WebView callback
     * @param configuration GpmWebViewConfiguration object.
     */
    @JvmStatic
    fun showHtmlString(
        activity: Activity,
        string: String,
        configuration: GpmWebViewConfiguration? = null,
        customSchemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {
        WebViewManager.showHtmlString(
            activity,
            string,
            configuration,
            customSchemeList,
            callback
        )
    }

    /**
     * Show HTML file with specified configuration.
     *
     * @param activity  Activity for showing dialog.
     * @param fileName HTML file name to open.
     * @param callback WebView callback
     * @param configuration GpmWebViewConfiguration object.
     */
    @JvmStatic
    fun showHtmlFile(
        activity: Activity,
        fileName: String,
        configuration: GpmWebViewConfiguration? = null,
        customSchemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {
        WebViewManager.showHtmlFile(
            activity,
            fileName,
            configuration,
            customSchemeList,
            callback
        )
    }

    /**
     * Close WebView.
     *
     * @param activity  Activity for show dialog.
     */
    @JvmStatic
    fun close(activity: Activity) {
        WebViewManager.close(activity)
    }

    /**
     * Returns a value indicating whether WebView is active or not.
     *
     * @return A value indicating whether WebView is active or not.
     */
    @JvmStatic
    val isActive: Boolean
        get() = WebViewManager.isActive

    /**
     * Set orientation of WebView.
     *
     * @param activity  Activity for show dialog.
     * @param orientation Orientation of web view.
     */
    @JvmStatic
    fun setOrientation(activity: Activity, orientation: Int) {
        // The orientation value is passed through with no range check.
        WebViewManager.setOrientation(activity, orientation)
    }

    /**
     * Set WebView browser Position.
     *
     * @param activity  Activity for show dialog.
     * @param x Left position of browser view
     * @param y Top position of browser view
     * @see getWidth
     * @see getHeight
     */
    @JvmStatic
    fun setPosition(activity: Activity, x: Int, y: Int) {
        WebViewManager.setPosition(activity, x, y)
    }

    /**
     * Move WebView to a new position with new Margin.
     *
     * @param activity  Activity for show dialog.
     * @param left Left margin
     * @param top Top margin
     * @param right Right margin
     * @param bottom Bottom margin
     * @see getWidth
     * @see getHeight
     */
    @JvmStatic
    fun setMargins(activity: Activity, left: Int, top: Int, right: Int, bottom: Int) {
        // Margins are an alternative to setPosition plus setSize; both only forward to the
        // manager.
        WebViewManager.setMargins(activity, left, top, right, bottom)
    }

    /**
     * Set WebView Size.
     *
     * @param activity  Activity for show dialog.
     * @param width Width of WebView view
     * @param height height of WebView view
     */
    @JvmStatic
    fun setSize(activity: Activity, width: Int, height: Int) {
        WebViewManager.setSize(activity, width, height)
    }

    /**
     * Current x position of WebView
     *
     * @see getY
     *
     * @see getWidth
     * @see getHeight
     */
    @JvmStatic
    val x: Int
        get() = WebViewManager.getX()

    /**
     * Current y position of WebView
     *
     * @see getX
     *
     * @see getWidth
     * @see getHeight
     */
    @JvmStatic
    val y: Int
        get() = WebViewManager.getY()

    /**
     * Current WebView Width
     *
     * @see getY
     *
     * @see getX
     *
     * @see getHeight
     */
    @JvmStatic
    val width: Int
        get() = WebViewManager.getWidth()

    /**
     * Execute custom JavaScript from UI. You should provide valid JavaScript to function
     * @param activity  Activity.
     * @param jsFunction JavaScript function
     */
    @JvmStatic
    fun executeJavaScript(activity: Activity, jsFunction: String) {
        // The public name differs from the manager method. The script text is passed as given,
        // with no validation here.
        WebViewManager.evaluateJavaScript(activity, jsFunction)
    }

    /**
     * Returns a value indicating whether WebView can move backward in history.
     *
     * @return A value indicating whether WebView can move backward in history.
     * @see goForward
     */
    @JvmStatic
    fun canGoBack(): Boolean {
        // Takes no activity, unlike goBack, so it can be asked from any caller without one.
        return WebViewManager.canGoBack()
    }

    /**
     * Returns a value indicating whether WebView can move forward in history.
     *
     * @return A value indicating whether WebView can move forward in history.
     * @see goBack
     */
    @JvmStatic
    fun canGoForward(): Boolean {
        return WebViewManager.canGoForward()
    }

    /**
     * Moves WebView backward in history, if there's a semblance of it.
     *
     * @param activity  Activity.
     * @see goForward
     */
    @JvmStatic
    fun goBack(activity: Activity) {
        WebViewManager.goBack(activity)
    }

    /**
     * Moves WebView forward in history, if there's a semblance of it.
     *
     * @param activity  Activity.
     * @see goBack
     */
    @JvmStatic
    fun goForward(activity: Activity) {
        WebViewManager.goForward(activity)
    }

    /**
     * Current WebView Height
     *
     * @see getY
     *
     * @see getX
     *
     * @see getWidth
     */
    @JvmStatic
    val height: Int
        get() = WebViewManager.getHeight()
}
