/*
 * Shows a web page as a full-window or popup panel over a host activity and reports page events
 * through WebViewManager.raiseCallback. init inflates the layout, sets up the main WebView, loads
 * either a URL or an HTML string, and places the panel from the configuration. The public setters
 * change that same configuration, so updateViewSize can reapply the latest layout after a
 * configuration change. Windows opened by pages are pushed onto a stack, and back, close,
 * JavaScript and navigation calls act on the top of that stack. init has to run first, because
 * most other methods read lateinit fields that its UI-thread block assigns.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewStyle
import com.caltato.webview.R

import java.lang.ref.WeakReference
import java.net.URISyntaxException
import java.util.Objects

/**
 * Framework android.app.Fragment that does not override onCreateView. init attaches its UI to the
 * activity content directly. The suppression covers this deprecated Fragment API and the older
 * callbacks used below.
 */
@Suppress("DEPRECATION")
internal class WebViewFragment : Fragment() {
    /**
     * Main WebView. It stays null until init's UI-thread block finds it in the inflated layout,
     * and onDestroy destroys it.
     */
    private var webView: WebView? = null
    /**
     * Windows opened by pages through onCreateWindow, in opening order. The last element is what
     * getCurrentWebView returns and what back and close act on. Each one is added as a child of
     * the WebView that asked for it.
     */
    private val subWebViewList: MutableList<WebView> = mutableListOf<WebView>()
    /**
     * Root container added to the activity content. closeFragment detaches it from its parent.
     */
    private lateinit var parentLayout: FrameLayout
    /**
     * Becomes true at the end of init's UI-thread block and false at the start of onDestroy.
     * isActive reports it.
     */
    private var active = false
    /**
     * Held weakly, so the fragment does not keep the activity alive. Every method that needs the
     * activity returns early once the reference has been cleared.
     */
    private var parentActivity: WeakReference<Activity>? = null
    /**
     * The inflated root layout. setSize, setPosition, setMargins, the size and position getters,
     * the download listener and onConfigurationChanged all read it.
     */
    private lateinit var theView: View
    private lateinit var titleView: TextView
    private lateinit var backButton: View
    private lateinit var forwardButton: View
    private lateinit var closeButton: View
    private lateinit var navigationBar: View
    /**
     * Title from the configuration. When it is non-empty, it overrides page titles in
     * updateTitleTextView.
     */
    private var titleText: String? = null
    /**
     * Pending callback from onShowFileChooser. onActivityResult answers it and clears it for
     * FILECHOOSER_REQUEST_CODE_LOLLIPOP.
     */
    private var fileUploadPathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Pending callback from openFileChooser. onActivityResult answers it and clears it for
     * FILECHOOSER_REQUEST_CODE.
     */
    private var fileUploadMessage: ValueCallback<Uri>? = null
    /**
     * Read by init and changed by setSize, setPosition, setMargins and setOrientation, so a later
     * updateViewSize reproduces the last requested layout.
     */
    private lateinit var configuration: GpmWebViewConfiguration

    companion object {
        const val TAG = "WebViewFragment"

        /**
         * These two request codes tell onActivityResult which file chooser path started the
         * activity.
         */
        const val FILECHOOSER_REQUEST_CODE = 1001
        const val FILECHOOSER_REQUEST_CODE_LOLLIPOP = 1002

        const val BUNDLE_KEY_CONFIGURATION = "configuration"
        const val BUNDLE_KEY_LOAD_TYPE = "loadType"
        const val BUNDLE_KEY_URL = "url"
        const val BUNDLE_KEY_HTML_STRING = "htmlString"

        /**
         * Raw pixel inset on each side of a popup when no position, size or margins are
         * configured. It is not converted from dp.
         */
        const val POPUP_MARGIN = 50
        const val BUTTON_ENABLE_ALPHA = 1.0f
        const val BUTTON_DISABLE_ALPHA = 0.3f
    }

    /**
     * Gives WebViewManager the first chance at each navigation. A true result ends
     * handleUrlLoading with the URL treated as handled.
     */
    private val webViewListener: WebViewListener = object : WebViewListener {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return WebViewManager.shouldHandleCustomSchemeForEvent(url)
        }
    }

    /**
     * Attached to the root layout and to every WebView. It consumes back ACTION_DOWN to run
     * onBackPressed and returns false for back ACTION_UP and for every other key, so those keep
     * their normal handling.
     */
    private val keyListener = View.OnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return@OnKeyListener if (event.action == KeyEvent.ACTION_DOWN) {
                onBackPressed()
                true
            } else false
        }
        return@OnKeyListener false
    }

    /**
     * Stores the activity and configuration, then does all view work inside one runOnUiThread
     * block, so callers may be off the main thread. A bundle without a GpmWebViewConfiguration
     * gets a default built one. The bundle must carry BUNDLE_KEY_URL, or BUNDLE_KEY_HTML_STRING
     * when the load type is the HTML string value, because both are read with !!.
     */
    fun init(activity: Activity, bundle: Bundle) {
        parentActivity = WeakReference(activity)
        configuration = bundle.getSerializable(BUNDLE_KEY_CONFIGURATION) as? GpmWebViewConfiguration
            ?: GpmWebViewConfiguration.Builder().build()
        // The fragment is added with container id 0, so it places no view itself; the layout is
        // attached below through addContentView. commitAllowingStateLoss lets this run even after
        // the activity has saved its state.
        activity.runOnUiThread {
            activity.fragmentManager.beginTransaction()
                .add(0, this, TAG)
                .commitAllowingStateLoss()
            // Layout
            parentLayout = FrameLayout(activity)
            // view
            var layoutId = R.layout.fragment_web
            val inflater =
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            if (configuration.style == GpmWebViewStyle.POPUP) layoutId =
                R.layout.fragment_web_popup
            // Inflating against android.R.id.content with attach set to false gives the root
            // FrameLayout layout params without adding it there. updateViewSize and the setters
            // later cast and edit those params.
            val view = inflater.inflate(
                layoutId,
                activity.findViewById(android.R.id.content),
                false
            )

            // Making the root focusable and giving it focus lets the back key reach onBackPressed
            // even when the WebView itself lacks focus.
            view.isFocusableInTouchMode = true
            view.requestFocus()
            view.setOnKeyListener(keyListener)
            setCloseButton(view)
            // setNavigationBar calls updateStepButtonEnabled while webView is still null. Because
            // this block already runs on the UI thread, that call runs immediately and leaves both
            // step buttons disabled until the first page starts.
            setNavigationBar(view)
            parentLayout.addView(view)
            webView = view.findViewById(R.id.webview)
            webView?.settings?.loadWithOverviewMode = true
            webView?.settings?.useWideViewPort = true
            webView?.settings?.builtInZoomControls = true
            webView?.settings?.supportZoom()
            webView?.settings?.displayZoomControls = false
            webView?.setOnKeyListener(keyListener)
            if (configuration.isClearCookie) clearCookies(view.context)
            if (configuration.isClearCache) {
                webView?.clearCache(true)
                webView?.clearHistory()
            }
            // The clients are installed before anything loads, so the first page start, finish and
            // URL override all pass through them.
            webView?.webViewClient = GpmWebViewClient()
            webView?.webChromeClient = GpmWebChromeClient()
            webView?.setBackgroundColor(configuration.backgroundColor)
            webView!!.settings.apply {
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                // GpmWebChromeClient.onCreateWindow checks this setting on the main WebView to
                // decide whether to create sub windows.
                setSupportMultipleWindows(configuration.supportMultipleWindows)
                domStorageEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                allowFileAccess = true
                allowContentAccess = true
                // A null or empty user agent leaves the WebView's default in place.
                if (!TextUtils.isEmpty(configuration.userAgentString)) {
                    userAgentString = configuration.userAgentString
                }
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
            // Any load type other than the HTML string value, including a missing one, loads the
            // URL.
            if (bundle.getString(BUNDLE_KEY_LOAD_TYPE) == WebViewLoadType.HTML_STRING.value) {
                // Loads the HTML as UTF-8 text/html with a null base URL and a null history URL.
                webView?.loadDataWithBaseURL(
                    null,
                    bundle.getString(BUNDLE_KEY_HTML_STRING)!!,
                    "text/html",
                    "utf-8",
                    null
                )
            } else {
                webView?.loadUrl(bundle.getString(BUNDLE_KEY_URL)!!)
            }
            webView?.setDownloadListener(getDownloadListener())

            // The panel is sized before it is attached, using the layout params set during
            // inflation.
            updateViewSize(view)

            // Attached as a match-parent overlay on top of the activity's existing content.
            activity.addContentView(
                parentLayout,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )

            theView = view
            setOrientation(configuration.orientation)
            // active and the OPEN callback come last, after the page load has started and the view
            // is attached.
            active = true
            WebViewManager.raiseCallback(GpmWebViewCallbackType.OPEN, null, null)
        }
    }

    fun isActive(): Boolean {
        return active
    }

    /**
     * Scales by densityDpi / DENSITY_DEFAULT (160). For example, 50 dp at 480 dpi gives 50 × 3.0 =
     * 150 px. The result is truncated toward zero, and the input comes back unchanged when the
     * activity is gone.
     */
    private fun convertDpToPixel(dp: Int): Int {
        val activity = getParentActivity() ?: return dp
        val displayMetrics = DisplayMetrics()
        val windowsManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowsManager.defaultDisplay.getRealMetrics(displayMetrics)
        val logicalDensity = displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
        return (dp * logicalDensity).toInt()
    }

    /**
     * Inverse of convertDpToPixel. For example, 100 px at 420 dpi gives 100 / 2.625 = 38.09, which
     * truncates to 38.
     */
    private fun convertPixelsToDp(pixels: Int): Int {
        val activity = getParentActivity() ?: return pixels
        val displayMetrics = DisplayMetrics()
        val windowsManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowsManager.defaultDisplay.getRealMetrics(displayMetrics)
        val logicalDensity = displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
        return (pixels / logicalDensity).toInt()
    }

    /**
     * Returns the newest sub window if one exists, otherwise the main WebView, so navigation
     * always targets the top-most page.
     */
    private fun getCurrentWebView(): WebView? {
        if (subWebViewList.size > 0) return subWebViewList.last()
        else return webView
    }

    /**
     * Only http(s) URLs go to DownloadManager; other URLs are logged and dropped. The request
     * carries the page's cookies and user agent, so the server sees the same session. The file is
     * saved into the public Downloads directory under a name guessed from the URL,
     * Content-Disposition and MIME type.
     */
    private fun getDownloadListener(): DownloadListener {
        return DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            if (!URLUtil.isNetworkUrl(url)) {
                Logger.d(TAG, "DownloadManager takes only http(s) : $url")
                return@DownloadListener
            }
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimetype)
            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
            request.addRequestHeader("User-Agent", userAgent)
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimetype)
            )
            // Uses theView's context, so a download only works after init's UI block has assigned
            // theView.
            val dm = theView.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
        }
    }

    /**
     * Steps back in three stages: first the current page's history, then closing the top sub
     * window, and finally either raising BACK_BUTTON_CLOSE or closing the fragment, depending on
     * the configuration. It does nothing when the activity is gone.
     */
    private fun onBackPressed() {
        val activity = getParentActivity() ?: return
        activity.runOnUiThread {
            val currentWebView = getCurrentWebView()
            if (currentWebView != null && currentWebView.canGoBack()) {
                // Stops any load in progress before moving back in history.
                currentWebView.stopLoading()
                currentWebView.goBack()
                WebViewManager.raiseCallback(GpmWebViewCallbackType.GO_BACK, null, null)
            } else if (subWebViewList.size > 0) {
                // The window is popped before window.close() runs, so getCurrentWebView and the
                // buttons below already refer to the window underneath. The script result is
                // reported as EXECUTE_JAVASCRIPT.
                subWebViewList.removeLast()
                    .evaluateJavascript("window.close();") { result ->
                        WebViewManager.raiseCallback(
                            GpmWebViewCallbackType.EXECUTE_JAVASCRIPT,
                            result,
                            null
                        )
                    }
                updateStepButtonEnabled()
                getCurrentWebView()?.requestFocus()
            } else {
                // With this flag set, the host receives BACK_BUTTON_CLOSE and the panel stays
                // open.
                if (configuration.isBackButtonCloseCallbackUsed) {
                    WebViewManager.raiseCallback(GpmWebViewCallbackType.BACK_BUTTON_CLOSE, null, null)
                } else {
                    closeFragment()
                }
            }
        }
    }

    /**
     * Moves forward in the current page's history only; there is no sub-window step here and
     * nothing happens when there is no forward history.
     */
    private fun onForwardPressed() {
        val activity = getParentActivity() ?: return
        activity.runOnUiThread {
            val currentWebView = getCurrentWebView()
            if (currentWebView != null && currentWebView.canGoForward()) {
                currentWebView.stopLoading()
                currentWebView.goForward()
                WebViewManager.raiseCallback(GpmWebViewCallbackType.GO_FORWARD, null, null)
            }
        }
    }

    /**
     * Closes the top sub window and raises MULTI_WINDOW_CLOSE, or calls closeFragment when no sub
     * window exists. Unlike back, it ignores page history and the isBackButtonCloseCallbackUsed
     * flag.
     */
    private fun setCloseButton(view: View) {
        closeButton = view.findViewById(R.id.close_button)
        closeButton.setOnClickListener {
            if (subWebViewList.size > 0) {
                subWebViewList.removeLast()
                    .evaluateJavascript("window.close();") { result ->
                        WebViewManager.raiseCallback(
                            GpmWebViewCallbackType.EXECUTE_JAVASCRIPT,
                            result,
                            null
                        )
                    }
                updateStepButtonEnabled()
                getCurrentWebView()?.requestFocus()
                WebViewManager.raiseCallback(GpmWebViewCallbackType.MULTI_WINDOW_CLOSE, null, null)
            } else {
                closeFragment()
            }
        }
    }

    /**
     * Looks up the navigation views and applies each visibility flag independently, so a button
     * can be hidden while the bar stays visible.
     */
    private fun setNavigationBar(view: View) {
        titleView = view.findViewById(R.id.title_view)
        backButton = view.findViewById(R.id.back_button)
        forwardButton = view.findViewById(R.id.forward_button)
        closeButton = view.findViewById(R.id.close_button)
        navigationBar = view.findViewById(R.id.navigation_bar)

        navigationBar.visibility =
            if (configuration.isNavigationBarVisible) View.VISIBLE else View.GONE
        backButton.visibility = if (configuration.isBackButtonVisible) View.VISIBLE else View.GONE
        forwardButton.visibility =
            if (configuration.isForwardButtonVisible) View.VISIBLE else View.GONE
        closeButton.visibility = if (configuration.isCloseButtonVisible) View.VISIBLE else View.GONE

        backButton.setOnClickListener { onBackPressed() }
        forwardButton.setOnClickListener { onForwardPressed() }

        // titleText is set before updateTitleTextView(null), so a configured title appears
        // immediately. With no configured title, the view gets null until a page title arrives.
        titleText = configuration.title
        updateTitleTextView(null)

        updateStepButtonEnabled()

        navigationBar.setBackgroundColor(configuration.navigationBarColor)
        // An empty click listener makes the bar clickable, so taps on it are consumed instead of
        // reaching views beneath it.
        navigationBar.setOnClickListener { }
    }

    /**
     * Computes position and size in real display pixels. A non-POPUP style covers the whole
     * display at the view's current margins. A POPUP starts with a POPUP_MARGIN inset, then
     * position, size and margins override in that order. For example, on a 1080×2340 display with
     * no flags, the popup sits at 50,50 with size 980×2240. With margins of left 100, right 100,
     * top 200 and bottom 0, it sits at 100,200 with size 880×2140. If the margins sum to the width
     * or more, the width falls back to the full display width.
     */
    private fun updateViewSize(view: View) {
        var popupPositionX = 0
        var popupPositionY = 0

        val activity = getParentActivity() ?: return
        var popupSizeWidth = 0
        var popupSizeHeight = 0
        val displayMetrics = DisplayMetrics()
        val windowsManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowsManager.defaultDisplay.getRealMetrics(displayMetrics)
        val displayWidth = displayMetrics.widthPixels
        val displayHeight = displayMetrics.heightPixels

        if (configuration.style == GpmWebViewStyle.POPUP) {
            // default case : display_width - 50 * 2, display_height - 50 * 2
            popupSizeWidth = displayWidth - POPUP_MARGIN * 2
            popupSizeHeight = displayHeight - POPUP_MARGIN * 2

            if (configuration.hasPosition) {
                popupPositionX = configuration.positionX
                popupPositionY = configuration.positionY
            } else {
                popupPositionX = POPUP_MARGIN
                popupPositionY = POPUP_MARGIN
            }

            if (configuration.hasSize) {
                popupSizeWidth = configuration.sizeWidth
                popupSizeHeight = configuration.sizeHeight
            }

            if (configuration.hasMargins) {
                popupPositionX = configuration.marginsLeft
                popupPositionY = configuration.marginsTop
                popupSizeWidth =
                    displayWidth - configuration.marginsRight - configuration.marginsLeft
                if (popupSizeWidth <= 0) popupSizeWidth = displayWidth
                popupSizeHeight =
                    displayHeight - configuration.marginsBottom - configuration.marginsTop
                if (popupSizeHeight <= 0) popupSizeHeight = displayHeight
            }
        } else {
            popupSizeWidth = displayWidth
            popupSizeHeight = displayHeight
        }

        // layoutParem의  leftMargin - 기본값을 50으로 두고, 50만큼 팝업의 위치 offset을 주어 초기 팝업 창 사이즈를 display_width - 100, display_height - 100로 설정하자
        val layoutParam = view.layoutParams as FrameLayout.LayoutParams?
        layoutParam?.leftMargin = popupPositionX
        // When the layout params are null, all four assignments are skipped. requestLayout then
        // applies the new margins and size.
        layoutParam?.topMargin = popupPositionY
        layoutParam?.width = popupSizeWidth
        layoutParam?.height = popupSizeHeight
        view.requestLayout()
    }

    /**
     * Reports the button state set by the last updateStepButtonEnabled call, not a live history
     * query. It needs the navigation views from init.
     */
    fun canGoBack(): Boolean {
        return backButton.isEnabled
    }

    fun canGoForward(): Boolean {
        return forwardButton.isEnabled
    }


    /**
     * A configured titleText wins over page titles, so a page title only shows when titleText is
     * empty. The isInitialized check covers calls that arrive before setNavigationBar has run.
     */
    fun updateTitleTextView(title: String?) {
        val parentActivity = getParentActivity() ?: return
        parentActivity.runOnUiThread {
            if (this::titleView.isInitialized) {
                titleView.text = if (TextUtils.isEmpty(titleText)) title else titleText
            }
        }
    }

    // ================================= public method =================================
    // 벡 버튼, 포워드 버튼 상태 업데이트
    fun updateStepButtonEnabled() {
        // Posted to the UI thread. It reads the history of the top WebView; a null WebView
        // disables both buttons. Enabled buttons get alpha 1.0 and disabled ones 0.3.
        val activity = getParentActivity() ?: return
        activity.runOnUiThread {
            // page 상태 값을 확인해서 history 진행 여부에 따라 버튼이 상태를 갱신해 주자.
            val webView = getCurrentWebView()
            if (this::backButton.isInitialized) {
                backButton.isEnabled = webView?.canGoBack() == true
                backButton.alpha =
                    if (backButton.isEnabled) BUTTON_ENABLE_ALPHA else BUTTON_DISABLE_ALPHA
            }
            if (this::forwardButton.isInitialized) {
                forwardButton.isEnabled = webView?.canGoForward() == true
                forwardButton.alpha =
                    if (forwardButton.isEnabled) BUTTON_ENABLE_ALPHA else BUTTON_DISABLE_ALPHA
            }
        }
    }

    /**
     * Loads into the top window, not necessarily the main WebView.
     */
    fun loadUrl(url: String) {
        val activity = getParentActivity() ?: return
        activity.runOnUiThread { getCurrentWebView()?.loadUrl(url) }
    }

    /**
     * Runs the script in the top window. The result arrives through the EXECUTE_JAVASCRIPT
     * callback.
     */
    fun evaluateJavaScript(script: String) {
        evaluateJavaScript(getCurrentWebView(), script)
    }

    /**
     * When webView is null, nothing runs and no callback is raised.
     */
    private fun evaluateJavaScript(webView: WebView?, script: String?) {
        webView?.evaluateJavascript(script) { value: String? ->
            WebViewManager.raiseCallback(
                GpmWebViewCallbackType.EXECUTE_JAVASCRIPT,
                value,
                null
            )
        }
    }

    /**
     * Unlike onBackPressed, this runs on the caller's thread, never closes sub windows and raises
     * no GO_BACK callback.
     */
    fun goBack() {
        val webView = getCurrentWebView()
        if (webView != null && webView.canGoBack()) {
            webView.stopLoading()
            webView.goBack()
        }
    }

    /**
     * Mirrors goBack: it runs on the caller's thread and raises no GO_FORWARD callback.
     */
    fun goForward() {
        val webView = getCurrentWebView()
        if (webView != null && webView.canGoForward()) {
            webView.stopLoading()
            webView.goForward()
        }
    }

    /**
     * Removing the fragment leads to onDestroy, which destroys the WebViews. Detaching
     * parentLayout removes the panel from the screen.
     */
    fun closeFragment() {
        val activity = getParentActivity() ?: return
        activity.runOnUiThread {
            activity.fragmentManager.beginTransaction()
                .remove(this)
                .commitAllowingStateLoss()
            (parentLayout.parent as ViewGroup).removeView(parentLayout)
        }
    }

    /**
     * Switches to explicit-size mode by clearing hasMargins, so a later updateViewSize uses these
     * values, and applies them at once. Position is left untouched.
     */
    fun setSize(width: Int, height: Int) {
        configuration.hasMargins = false
        configuration.hasSize = true
        configuration.sizeWidth = width
        configuration.sizeHeight = height
        val layoutParam = theView.layoutParams as FrameLayout.LayoutParams?
        layoutParam?.width = width
        layoutParam?.height = height
        theView.requestLayout()
    }

    /**
     * Switches to explicit-position mode by clearing hasMargins and applies the margins at once.
     * The current size is kept.
     */
    fun setPosition(x: Int, y: Int) {
        configuration.hasMargins = false
        configuration.hasPosition = true
        configuration.positionX = x
        configuration.positionY = y
        val layoutParams = theView.layoutParams as FrameLayout.LayoutParams?
        layoutParams?.leftMargin = x
        layoutParams?.topMargin = y
        theView.requestLayout()
    }

    /**
     * Laid-out size in pixels. It reads 0 before the first layout pass.
     */
    fun getWidth(): Int {
        return theView.width
    }

    fun getHeight(): Int {
        return theView.height
    }

    /**
     * View.x is the left edge plus translationX, truncated to an int.
     */
    fun getX(): Int {
        return theView.x.toInt()
    }

    fun getY(): Int {
        return theView.y.toInt()
    }

    /**
     * Returns null once the activity has been collected or before init has run.
     */
    fun getParentActivity(): Activity? {
        return parentActivity?.get()
    }

    /**
     * Removes every cookie held by the app's CookieManager and flushes the change to storage.
     */
    fun clearCookies(context: Context?) {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    /**
     * Stores the value in the configuration, then maps the listed codes to ActivityInfo constants.
     * Any other value, including 0, yields SCREEN_ORIENTATION_UNSPECIFIED, which leaves
     * orientation to the system. The configuration changes even when the activity is gone.
     */
    fun setOrientation(orientation: Int) {
        // WebView의 Orientation 값과 ActivityInfo의 Orientation 값이 다르므로 Index간 매칭하는 작업이 필요함
        configuration.orientation = orientation
        var activityOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        // sensor는 회전 방향을 센서에 기반하여 결정
        // landscape는 4:3 또는 16:9의 landscape. 센서를 사용하여 landscape 결정 불가
        // sensorLandscape는 sensor 방향에 상관없이 항상 landscape
        when (orientation) {
            1 -> activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            2 -> activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            3 -> activityOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            4 -> activityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            8 -> activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            12 -> activityOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            13 -> activityOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
        val parentActivity = getParentActivity() ?: return
        parentActivity.runOnUiThread {
            parentActivity.requestedOrientation = activityOrientation
        }
    }


    /**
     * Switches to margins mode by clearing the position and size flags, so updateViewSize will
     * also use margins. The size here is the display size minus the margins, without
     * updateViewSize's full-display fallback for non-positive results. That fallback only applies
     * the next time updateViewSize runs, for example after a configuration change.
     */
    fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        val activity = getParentActivity() ?: return

        configuration.hasPosition = false
        configuration.hasSize = false
        configuration.hasMargins = true
        configuration.marginsLeft = left
        configuration.marginsTop = top
        configuration.marginsRight = right
        configuration.marginsBottom = bottom

        // activity 크기를 구한다.
        val displayMetrics = DisplayMetrics()
        val windowsManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowsManager.defaultDisplay.getRealMetrics(displayMetrics)

        val sizeWidth = displayMetrics.widthPixels - configuration.marginsRight - configuration.marginsLeft
        val sizeHeight = displayMetrics.heightPixels - configuration.marginsBottom - configuration.marginsTop

        val layoutParams = theView.layoutParams as FrameLayout.LayoutParams?

        layoutParams?.leftMargin = left
        layoutParams?.topMargin = top
        layoutParams?.width = sizeWidth
        layoutParams?.height = sizeHeight
        theView.requestLayout()
    }

    /**
     * active is cleared first, so isActive reports false during teardown. The sub windows and the
     * main WebView are then destroyed before WebViewManager.closeProcess is called.
     */
    override fun onDestroy() {
        active = false
        super.onDestroy()
        Logger.d(TAG, "onDestroy")
        subWebViewList.forEach { it.destroy() }
        webView?.destroy()
        WebViewManager.closeProcess(null)
    }

    /**
     * One instance serves the main WebView and every sub window, because each sub window gets this
     * same client, so the custom view state is shared across them.
     */
    inner class GpmWebChromeClient : WebChromeClient() {
        private var customView: View? = null
        private var customViewCallback: CustomViewCallback? = null

        override fun onCreateWindow(
            webView: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {

            // Checks the main WebView's setting whichever WebView asked. When it is off, super is
            // used, which returns false, so no window is created.
            if (this@WebViewFragment.webView!!.settings.supportMultipleWindows()) {
                // Sub windows get only these settings. DOM storage, file access and mixed content
                // are left at the WebView defaults.
                val subWebView = WebView(Objects.requireNonNull(getParentActivity()))
                subWebView.settings.apply {
                    javaScriptEnabled = true
                    javaScriptCanOpenWindowsAutomatically = true
                    setSupportMultipleWindows(configuration.supportMultipleWindows)
                    if (!TextUtils.isEmpty(configuration.userAgentString)) {
                        userAgentString = configuration.userAgentString
                    }
                }
                subWebView.setOnKeyListener(keyListener)
                // Added as a child of the requesting WebView, so it covers that page.
                // onCloseWindow removes it from that parent.
                webView?.addView(subWebView)
                subWebView.webViewClient = GpmWebViewClient()
                subWebView.webChromeClient = this
                (resultMsg?.obj as WebView.WebViewTransport).webView = subWebView
                resultMsg!!.sendToTarget()
                // Pushed last, so it becomes the current WebView for navigation and buttons.
                subWebViewList.add(subWebView)
                WebViewManager.raiseCallback(GpmWebViewCallbackType.MULTI_WINDOW_OPEN, null, null)
                return true
            }
            return super.onCreateWindow(webView, isDialog, isUserGesture, resultMsg)
        }

        /**
         * Reached when a page runs window.close(), including the close script sent by back and the
         * close button. If the window was already popped, the list removal has no effect.
         */
        override fun onCloseWindow(subWebView: WebView?) {
            super.onCloseWindow(subWebView)
            val parent = subWebView?.parent
            if (parent is WebView) {
                parent.removeView(subWebView)
            }
            subWebViewList.remove(subWebView)
            subWebView?.destroy()
            updateStepButtonEnabled()
        }

        /**
         * Every request shows a dialog. Allow grants all requested resources at once, while Deny
         * or cancelling the dialog denies the request.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            AlertDialog.Builder(getParentActivity())
                .setMessage("${request.origin} wants to use: ${request.resources.joinToString()}")
                .setPositiveButton("Allow") { _, _ -> request.grant(request.resources) }
                .setNegativeButton("Deny") { _, _ -> request.deny() }
                .setOnCancelListener { request.deny() }
                .show()
        }

        override fun onPermissionRequestCanceled(request: PermissionRequest) {
            super.onPermissionRequestCanceled(request)
        }

        /**
         * Page titles go through updateTitleTextView, so they are ignored while a configured title
         * is set.
         */
        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            updateTitleTextView(title)
        }

        /**
         * Legacy single-file chooser accepting any MIME type. The result comes back in
         * onActivityResult with FILECHOOSER_REQUEST_CODE.
         */
        override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
            fileUploadMessage = uploadMsg
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
            startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_REQUEST_CODE)
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // An earlier pending callback is answered with null before it is replaced, so that
            // request is not left without an answer.
            if (fileUploadPathCallback != null) {
                fileUploadPathCallback!!.onReceiveValue(null)
            }
            fileUploadPathCallback = filePathCallback
            val intent = fileChooserParams.createIntent()
            try {
                startActivityForResult(intent, FILECHOOSER_REQUEST_CODE_LOLLIPOP)
            } catch (e: ActivityNotFoundException) {
                // When no activity can handle the chooser intent, the callback is dropped and
                // false tells WebView the chooser was not shown.
                fileUploadPathCallback = null
                return false
            }
            return true
        }

        /**
         * A second request while one view is showing hides the current view and reports the new
         * one hidden at once, so only one custom view exists at a time. The view goes into the
         * window manager with default LayoutParams. The status bar is hidden through the insets
         * controller on Android R and later, or through FLAG_FULLSCREEN before that.
         */
        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            if (customView != null) {
                onHideCustomView()
                callback?.onCustomViewHidden()
                return
            }
            customView = view
            customViewCallback = callback
            getParentActivity()?.windowManager?.addView(customView, WindowManager.LayoutParams())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getParentActivity()?.let { activity ->
                    activity.window?.let { window ->
                        window.insetsController?.hide(WindowInsets.Type.statusBars())
                    }
                }
            } else {
                getParentActivity()?.window?.apply {
                    setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
            }
        }

        /**
         * Reverses onShowCustomView: it restores the status bar, removes the view, then notifies
         * and clears the stored callback.
         */
        override fun onHideCustomView() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getParentActivity()?.window?.let { window ->
                    window.insetsController?.show(WindowInsets.Type.statusBars())
                }
            } else {
                getParentActivity()?.window?.apply {
                    clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            }
            getParentActivity()?.windowManager?.removeView(customView)
            customView = null
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
        }
    }

    /**
     * A new instance is created for each WebView, so the page-start state below is tracked per
     * window.
     */
    inner class GpmWebViewClient : WebViewClient() {
        /**
         * Pairs onPageStarted with onPageFinished. PAGE_LOAD and the addJavascript injection fire
         * only for a finish that followed a start; a second finish for the same load is skipped.
         */
        private var isPageStarted: Boolean = false
        private var pageStartedTime: Long = 0

        /**
         * Both overloads route to handleUrlLoading.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            val url = request.url.toString()
            return handleUrlLoading(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleUrlLoading(view, url)
        }

        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError
        ) {
            Logger.d(
                TAG,
                "onReceivedError(url :" + request?.url + ", errorCode : " + error.errorCode + ", description : " + error.description + ")"
            )
            super.onReceivedError(view, request, error)
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            Logger.d(
                TAG,
                "onReceivedHttpError(url : " + request?.url + ", code : " + errorResponse?.statusCode + ")"
            )
            super.onReceivedHttpError(view, request, errorResponse)
        }

        /**
         * PAGE_STARTED is raised with the URL before the buttons refresh.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            WebViewManager.raiseCallback(GpmWebViewCallbackType.PAGE_STARTED, url, null)
            pageStartedTime = System.currentTimeMillis()
            updateStepButtonEnabled()
            isPageStarted = true
            super.onPageStarted(view, url, favicon)
        }

        /**
         * Logs the time since the last start. After a matching start it refreshes the buttons and
         * raises PAGE_LOAD for a non-empty URL. addJavascript is injected after super, once per
         * started load, into the WebView that finished, which can be a sub window.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            val pageFinishedTime = System.currentTimeMillis()
            Logger.d(TAG, "Page loading time: ${pageFinishedTime - pageStartedTime}ms")
            if (isPageStarted) {
                updateStepButtonEnabled()
                if (url != null && url.isNotEmpty()) WebViewManager.raiseCallback(GpmWebViewCallbackType.PAGE_LOAD, url, null)
            }
            super.onPageFinished(view, url)
            if (isPageStarted && configuration.addJavascript != null) evaluateJavaScript(view, configuration.addJavascript)
            isPageStarted = false
        }

        /**
         * Returns false to let the WebView load the URL and true when the URL was handled
         * elsewhere. The checks run in order: WebViewManager first, then http(s) and javascript
         * URLs stay in the WebView, intent URLs are launched or sent to the market page, market
         * URLs are launched, and any other scheme goes to ACTION_VIEW.
         */
        private fun handleUrlLoading(webView: WebView, url: String): Boolean {
            if (webViewListener.shouldOverrideUrlLoading(webView, url)) return true
            return if (URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url)) false
            else if (url.startsWith("intent:")) {
                try {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    // Adds the BROWSABLE category, clears the explicit component and selector, and
                    // strips URI-grant flags. The page can then only reach activities that accept
                    // browsable implicit intents, and it passes no URI permissions.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
                    // An intent without a package makes !! throw; the catch below returns false.
                    // When the package has no launch intent, its market details page is opened
                    // instead.
                    if (webView.context.packageManager.getLaunchIntentForPackage(intent.getPackage()!!) != null) {
                        webView.context.startActivity(intent)
                        true
                    } else {
                        val uri = Uri.parse("market://details?id=" + intent.getPackage()!!)
                        val marketIntent = Intent(Intent.ACTION_VIEW, uri)
                        webView.context.startActivity(marketIntent)
                        true
                    }
                } catch (e: Exception) {
                    Logger.d(TAG, "package Exception : " + e.message)
                    false
                }
            } else if (url.startsWith("market://")) {
                try {
                    // When parsing or launching fails, false hands the URL back to the WebView.
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    if (intent != null) {
                        webView.context.startActivity(intent)
                    }
                    true
                } catch (e: URISyntaxException) {
                    Logger.d(TAG, "URISyntaxException : " + e.message)
                    false
                } catch (e: Exception) {
                    Logger.d(TAG, "market:// Exception : " + e.message)
                    false
                }
            } else {
                // Any other scheme goes to ACTION_VIEW. Failures, such as no handler being
                // installed, still return true, so the WebView never loads these URLs itself.
                try {
                    val uri = Uri.parse(url)
                    webView.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    true
                } catch (e: URISyntaxException) {
                    Logger.d(TAG, "URISyntaxException : " + e.message)
                    true
                } catch (e: Exception) {
                    Logger.d(TAG, "Unknown scheme Exception : " + e.message)
                    true
                }
            }
        }
    }

    /**
     * Recomputes the layout from the new display metrics, reapplying whichever position, size or
     * margins mode was set last.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        getParentActivity()?.runOnUiThread { updateViewSize(theView) }
    }

    /**
     * For the newer chooser, multi-select clipData takes precedence over a single dataString, and
     * a non-OK result gives null. For example, three picked files produce an array of three URIs.
     * The callback is cleared afterwards, so the next chooser starts fresh.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILECHOOSER_REQUEST_CODE_LOLLIPOP) {
            val clipData = data?.clipData
            val dataString = data?.dataString
            val uri = if (resultCode != Activity.RESULT_OK) null
                else if (clipData != null) Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                else if (dataString != null) arrayOf(Uri.parse(dataString)) else null
            if (fileUploadPathCallback != null) {
                fileUploadPathCallback!!.onReceiveValue(uri)
            }
            fileUploadPathCallback = null
        } else if (requestCode == FILECHOOSER_REQUEST_CODE) {
            // Legacy path: passes the single result URI, or null when the result is not RESULT_OK.
            fileUploadMessage?.onReceiveValue(if (resultCode == Activity.RESULT_OK) data?.data else null)
            fileUploadMessage = null
        }
    }

}
