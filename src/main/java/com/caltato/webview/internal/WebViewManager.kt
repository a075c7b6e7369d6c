/*
 * Keeps at most one web view fragment open at a time and forwards the host app's calls to it. The
 * three show methods check their input, pack it into a Bundle and hand it to showWebView, which
 * saves the callback and scheme lists before creating the fragment. Setters and navigation are
 * posted to the activity's UI thread and do nothing when no fragment is held; the getters return 0
 * or false instead. While the view is open, shouldHandleCustomSchemeForEvent uses the saved lists
 * to raise SCHEME events and run follow-up commands, and closeProcess reports CLOSE and clears all
 * shared state so a later open can succeed.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import androidx.core.os.bundleOf
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException
import java.lang.ref.WeakReference

object WebViewManager {

    /**
     * Held weakly, so once the fragment is collected the accessors act as if nothing is open, even
     * if closeProcess has not run yet.
     */
    private var webFragment: WeakReference<WebViewFragment>? = null
    /**
     * Copies of the lists from the last successful open; read by shouldHandleCustomSchemeForEvent
     * and customSchemePostCommand and set to null by closeProcess.
     */
    private var savedSchemeList: List<String>? = null
    private var savedSchemeCommandList: List<String>? = null
    /**
     * Callback from the last successful open; raiseCallback, scheme matching and closeProcess all
     * report through it, and each is a no-op while it is null.
     */
    private var eventCallback: GpmWebViewCallback? = null

    private const val TAG = "WebViewManager"

    val isActive: Boolean
        get() {
            // False both when no fragment is held and when the fragment reports itself inactive.
            return webFragment?.get()?.isActive() ?: false
        }

    /**
     * Unlike the other setters, this checks for a fragment first and logs a warning when there is
     * none; the posted block reads the reference again because the fragment may be gone by the
     * time it runs.
     */
    fun setOrientation(activity: Activity, orientation: Int) {
        if (webFragment?.get() != null) {
            activity.runOnUiThread {
                webFragment?.get()?.setOrientation(orientation)
            }
        } else {
            Logger.w(TAG, "WebView instance is null.")
        }
    }

    fun setPosition(activity: Activity, x: Int, y: Int) {
        activity.runOnUiThread {
            webFragment?.get()?.setPosition(x, y)
        }
    }

    fun setSize(activity: Activity, width: Int, height: Int) {
        activity.runOnUiThread {
            webFragment?.get()?.setSize(width, height)
        }
    }

    fun setMargins(
        activity: Activity,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        activity.runOnUiThread {
            webFragment?.get()?.setMargins(left, top, right, bottom)
        }
    }

    /**
     * May return null; callers in the module must handle a closed or collected fragment.
     */
    internal fun getWebViewFragment(): WebViewFragment? {
        return webFragment?.get()
    }

    // open local html file
    fun showHtmlFile(
        activity: Activity,
        htmlFilePath: String,
        configuration: GpmWebViewConfiguration? = null,
        customSchemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {
        // Only paths under the asset folder pass; any other file path is reported to the callback
        // as OPEN with INVALID_URL and nothing is opened.
        if (URLUtil.isAssetUrl(htmlFilePath)) {
            val bundle = bundleOf("url" to htmlFilePath)
            configuration?.let {
                bundle.putSerializable("configuration", configuration)
            }
            showWebView(
                activity, bundle,
                customSchemeList,
                configuration?.schemeCommandList, callback
            )

        } else {
            Logger.w(
                TAG,
                "The custom scheme should be started by 'file:///android_asset/'.  ($htmlFilePath)"
            )
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(
                    TAG,
                    GpmWebViewErrorCode.INVALID_URL,
                    "Invalid file path."
                )
            )
        }
    }

    // open html string
    fun showHtmlString(
        activity: Activity,
        htmlString: String,
        configuration: GpmWebViewConfiguration? = null,
        customSchemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {
        // Only the empty string is rejected, so a string of spaces still opens a view.
        if (htmlString.isNotEmpty()) {
            val bundle = bundleOf("htmlString" to htmlString)
            // Only this path sets loadType; the URL and asset paths put just "url" in the bundle.
            bundle.putString("loadType", WebViewLoadType.HTML_STRING.value)

            configuration?.let {
                bundle.putSerializable("configuration", configuration)
            }
            showWebView(
                activity, bundle, customSchemeList,
                configuration?.schemeCommandList, callback
            )

        } else {
            Logger.w(TAG, "Invalid HTML string.")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(
                    TAG,
                    GpmWebViewErrorCode.INVALID_URL,
                    "Invalid HTML string."
                )
            )
        }
    }

    // open url
    fun showUrl(
        activity: Activity,
        url: String,
        configuration: GpmWebViewConfiguration? = null,
        customSchemeList: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {
        if (URLUtil.isNetworkUrl(url)) {
            val uri = Uri.parse(url)
            if (uri?.host.isNullOrEmpty().not()) {

                val bundle = bundleOf("url" to url)
                configuration?.let {
                    bundle.putSerializable("configuration", configuration)
                }
                showWebView(
                    activity, bundle,
                    customSchemeList, configuration?.schemeCommandList, callback
                )

            } else {
                Logger.w(TAG, "URL host is empty. ($url)")
                callback?.onEvent(
                    GpmWebViewCallbackType.OPEN,
                    null,
                    GpmWebViewException(
                        TAG,
                        GpmWebViewErrorCode.INVALID_URL,
                        "Invalid URL."
                    )
                )
            }
        } else {
            Logger.w(
                TAG,
                "The custom scheme should be started by 'http://' or 'https://'.  ($url)"
            )
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(
                    TAG,
                    GpmWebViewErrorCode.INVALID_URL,
                    "Invalid URL."
                )
            )
        }
    }

    /**
     * A missing fragment gives 0, which callers cannot tell apart from a real position of 0; getY,
     * getWidth and getHeight follow the same pattern.
     */
    fun getX(): Int {
        return if (webFragment?.get() != null) {
            webFragment!!.get()!!.getX()
        } else {
            0
        }
    }

    fun getY(): Int {
        return if (webFragment?.get() != null) {
            webFragment!!.get()!!.getY()
        } else {
            0
        }
    }

    fun getWidth(): Int {
        return if (webFragment?.get() != null) {
            webFragment!!.get()!!.getWidth()
        } else {
            0
        }
    }

    fun getHeight(): Int {
        return if (webFragment?.get() != null) {
            webFragment!!.get()!!.getHeight()
        } else {
            0
        }
    }

    fun canGoBack(): Boolean {
        return webFragment?.get()?.canGoBack() ?: false
    }

    fun canGoForward(): Boolean {
        return webFragment?.get()?.canGoForward() ?: false
    }

    fun goBack(activity: Activity) {
        activity.runOnUiThread {
            webFragment?.get()?.goBack()
        }
    }

    fun goForward(activity: Activity) {
        activity.runOnUiThread {
            webFragment?.get()?.goForward()
        }
    }

    fun evaluateJavaScript(activity: Activity, jsCode: String) {
        activity.runOnUiThread {
            webFragment?.get()?.evaluateJavaScript(jsCode)
        }
    }

    /**
     * Calls closeFragment on the caller's thread, without the runOnUiThread posting that the other
     * commands use.
     */
    fun close(activity: Activity) {
        webFragment?.get()?.let {
            it.closeFragment()
        }
    }

    fun raiseCallback(type: GpmWebViewCallbackType, info: String?, e: GpmWebViewException?) {
        eventCallback?.onEvent(type, info, e)
    }

    //  external link
    fun openWebBrowser(activity: Activity, url: String) {
        // Any exception from parsing or startActivity, such as no installed app handling
        // ACTION_VIEW for the URI, is logged and swallowed rather than reported to the callback.
        try {
            val parsedUrl = Uri.parse(url)

            if (parsedUrl != null) {
                Logger.d(TAG, "openWebBrowser : $url")
                activity.startActivity(Intent(Intent.ACTION_VIEW, parsedUrl))
            } else {
                Logger.w(TAG, "scheme Syntax exception : $url")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w(TAG, "Exception : ${e.message}")
        }
    }

    private fun setSchemeEvent(
        customSchemeList: List<String>?,
        customSchemeCommandList: List<String>?
    ) {
        customSchemeList?.let {
            // Copying keeps later changes to the caller's list from affecting matching; a null
            // argument leaves the previous saved list in place.
            savedSchemeList = ArrayList(it)
            savedSchemeList!!.forEach {
                Logger.d(TAG, "scheme add : $it")
            }
        }

        customSchemeCommandList?.let {
            savedSchemeCommandList = ArrayList(it)
            savedSchemeCommandList!!.forEach {
                Logger.d(TAG, "schemeCommand add : $it")
            }
        }
    }

    fun shouldHandleCustomSchemeForEvent(url: String): Boolean {
        Logger.d(TAG, "shouldHandleCustomScheme : $url")

        savedSchemeList?.let {
            it.forEach { compareScheme ->
                if (url.lowercase().startsWith(compareScheme.lowercase(), false)) {
                    eventCallback?.onEvent(GpmWebViewCallbackType.SCHEME, url, null)
                    customSchemePostCommand(compareScheme)
                    return true
                }
            }
        }
        return false
    }

    // loadURL , executeJavascript , close
    private fun customSchemePostCommand(compareScheme: String) {
        savedSchemeCommandList?.let {
            it.forEach { schemeCommand ->
                val commandList = schemeCommand.split("|")
                // Entries with fewer than two fields are skipped, and action names other than the
                // three below do nothing.
                if (commandList.count() < 2) {
                    return@forEach
                }
                if (compareScheme.startsWith(commandList[0]).not()) {
                    return@forEach
                }

                when (commandList[1]) {
                    "executeJavascript" -> {
                        // executeJavascript and loadUrl need a third field; close does not.
                        if (commandList.count() > 2) {
                            // Uses the fragment's host activity because the manager keeps no
                            // activity of its own; a fragment with no activity skips the command.
                            webFragment?.get()?.activity?.let {
                                evaluateJavaScript(it, commandList[2])
                            }
                        }
                    }

                    "loadUrl" -> {
                        if (commandList.count() > 2) {
                            // Called directly on the current thread, not posted through
                            // runOnUiThread like the script path.
                            webFragment?.get()?.loadUrl(commandList[2])
                        }
                    }

                    "close" -> {
                        webFragment?.get()?.activity?.let {
                            close(it)
                        }
                    }
                }
            }
        }
    }

    private fun showWebView(
        activity: Activity,
        bundle: Bundle,
        customSchemeList: List<String>? = null,
        customSchemeCommandList: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {
        // The check is only whether the weak reference still resolves. The error goes to the new
        // caller's callback, and the saved callback and lists stay unchanged.
        webFragment?.get()?.let {
            Logger.w(TAG, "WebView already open.")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(
                    TAG,
                    GpmWebViewErrorCode.ALREADY_OPEN,
                    "WebView already open."
                )
            )
            return
        }
        // The callback and scheme lists are stored before init runs, so anything init reports
        // through this manager already reaches the new callback.
        eventCallback = callback
        setSchemeEvent(customSchemeList, customSchemeCommandList)
        webFragment = WeakReference(WebViewFragment())
        webFragment?.get()?.init(activity, bundle)
    }

    fun closeProcess(e: GpmWebViewException?) {
        Logger.d(TAG, "closeProcess : $e")
        // CLOSE is sent with the given exception before the callback is cleared. The clearing that
        // follows lets the next show call open a new view and stops old schemes from matching.
        eventCallback?.onEvent(GpmWebViewCallbackType.CLOSE, null, e)
        savedSchemeList = null
        savedSchemeCommandList = null
        eventCallback = null
        webFragment = null
    }
}
