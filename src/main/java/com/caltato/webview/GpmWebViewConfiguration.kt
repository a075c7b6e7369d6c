package com.caltato.webview

import android.graphics.Color
import java.io.Serializable

/**
 * Serializable, so any field added here must also be serializable or serializing an instance
 * fails. WebViewFragment reads these fields and updates the geometry and orientation ones.
 */
data class GpmWebViewConfiguration private constructor(
    // Full screen or pop-up
    var style: GpmWebViewStyle,
    // Screen orientation, in the plug-in's values (0: unspecified)
    var orientation: Int,
    // Clear cookies before opening
    var isClearCookie: Boolean,
    // Clear cache before opening
    var isClearCache: Boolean,
    // Background color of the web view
    var backgroundColor: Int,
    // Show the navigation bar
    var isNavigationBarVisible: Boolean,
    // Color of the navigation bar
    var navigationBarColor: Int,
    // Title in the navigation bar; the page title when empty
    var title: String?,
    // Show the back button
    var isBackButtonVisible: Boolean,
    // Show the forward button
    var isForwardButtonVisible: Boolean,
    // Show the close button
    var isCloseButtonVisible: Boolean,
    // Open window.open() in a sub view
    var supportMultipleWindows: Boolean,
    // User agent; the web view's own when empty
    var userAgentString: String?,
    // Script run after each page load
    var addJavascript: String?,
    // Pop-up position is set
    var hasPosition: Boolean,
    // Pop-up left position
    var positionX: Int,
    // Pop-up top position
    var positionY: Int,
    // Pop-up size is set
    var hasSize: Boolean,
    // Pop-up width
    var sizeWidth: Int,
    // Pop-up height
    var sizeHeight: Int,
    // Pop-up margins are set
    var hasMargins: Boolean,
    // Pop-up left margin
    var marginsLeft: Int,
    // Pop-up top margin
    var marginsTop: Int,
    // Pop-up right margin
    var marginsRight: Int,
    // Pop-up bottom margin
    var marginsBottom: Int,
    // Back key raises BACK_BUTTON_CLOSE instead of closing
    var isBackButtonCloseCallbackUsed: Boolean,
    // Commands run for a custom scheme: "scheme|action|argument"
    var schemeCommandList: List<String>?
): Serializable {

    /**
     * GpmWebViewConfiguration builder class
     */
    class Builder {
        private var style: GpmWebViewStyle = GpmWebViewStyle.FULLSCREEN
        private var orientation: Int = 0
        private var isClearCookie: Boolean = false
        private var isClearCache: Boolean = false
        private var backgroundColor: Int = Color.WHITE
        private var isNavigationBarVisible: Boolean = true
        private var navigationBarColor: Int = Color.parseColor("#4B96E6")
        private var title: String? = null
        private var isBackButtonVisible: Boolean = true
        private var isForwardButtonVisible: Boolean = true
        private var isCloseButtonVisible: Boolean = true
        private var supportMultipleWindows: Boolean = false
        private var userAgentString: String? = null
        private var addJavascript: String? = null
        private var hasPosition: Boolean = false
        private var positionX: Int = 0
        private var positionY: Int = 0
        private var hasSize: Boolean = false
        private var sizeWidth: Int = 0
        private var sizeHeight: Int = 0
        private var hasMargins: Boolean = false
        private var marginsLeft: Int = 0
        private var marginsTop: Int = 0
        private var marginsRight: Int = 0
        private var marginsBottom: Int = 0
        private var isBackButtonCloseCallbackUsed: Boolean = false
        private var schemeCommandList: List<String>? = null

        /** Build GpmWebViewConfiguration object. */
        fun build(): GpmWebViewConfiguration {
            return GpmWebViewConfiguration(
                style = this.style,
                orientation = this.orientation,
                isClearCookie = this.isClearCookie,
                isClearCache = this.isClearCache,
                backgroundColor = this.backgroundColor,
                isNavigationBarVisible = this.isNavigationBarVisible,
                navigationBarColor = this.navigationBarColor,
                title = this.title,
                isBackButtonVisible = this.isBackButtonVisible,
                isForwardButtonVisible = this.isForwardButtonVisible,
                isCloseButtonVisible = this.isCloseButtonVisible,
                supportMultipleWindows = this.supportMultipleWindows,
                userAgentString = this.userAgentString,
                addJavascript = this.addJavascript,
                hasPosition = this.hasPosition,
                positionX = this.positionX,
                positionY = this.positionY,
                hasSize = this.hasSize,
                sizeWidth = this.sizeWidth,
                sizeHeight = this.sizeHeight,
                hasMargins = this.hasMargins,
                marginsLeft = this.marginsLeft,
                marginsTop = this.marginsTop,
                marginsRight = this.marginsRight,
                marginsBottom = this.marginsBottom,
                isBackButtonCloseCallbackUsed = this.isBackButtonCloseCallbackUsed,
                schemeCommandList = this.schemeCommandList
            )
        }

        /** Full screen or pop-up. */
        fun style(style: GpmWebViewStyle): Builder {
            this.style = style
            return this
        }

        /** Screen orientation, in the plug-in's values (0: unspecified). */
        fun orientation(orientation: Int): Builder {
            this.orientation = orientation
            return this
        }

        /** Clear cookies before opening. */
        fun isClearCookie(isClearCookie: Boolean): Builder {
            this.isClearCookie = isClearCookie
            return this
        }

        /** Clear cache before opening. */
        fun isClearCache(isClearCache: Boolean): Builder {
            this.isClearCache = isClearCache
            return this
        }

        /** Background color of the web view. */
        fun backgroundColor(backgroundColor: Int): Builder {
            this.backgroundColor = backgroundColor
            return this
        }

        /** Show the navigation bar. */
        fun isNavigationBarVisible(isNavigationBarVisible: Boolean): Builder {
            this.isNavigationBarVisible = isNavigationBarVisible
            return this
        }

        /** Color of the navigation bar. */
        fun navigationBarColor(navigationBarColor: Int): Builder {
            this.navigationBarColor = navigationBarColor
            return this
        }

        /** Title in the navigation bar; the page title when empty. */
        fun title(title: String?): Builder {
            this.title = title
            return this
        }

        /** Show the back button. */
        fun isBackButtonVisible(isBackButtonVisible: Boolean): Builder {
            this.isBackButtonVisible = isBackButtonVisible
            return this
        }

        /** Show the forward button. */
        fun isForwardButtonVisible(isForwardButtonVisible: Boolean): Builder {
            this.isForwardButtonVisible = isForwardButtonVisible
            return this
        }

        /** Show the close button. */
        fun isCloseButtonVisible(isCloseButtonVisible: Boolean): Builder {
            this.isCloseButtonVisible = isCloseButtonVisible
            return this
        }

        /** Open window.open() in a sub view. */
        fun supportMultipleWindows(supportMultipleWindows: Boolean): Builder {
            this.supportMultipleWindows = supportMultipleWindows
            return this
        }

        /** User agent; the web view's own when empty. */
        fun userAgentString(userAgentString: String?): Builder {
            this.userAgentString = userAgentString
            return this
        }

        /** Script run after each page load. */
        fun addJavascript(addJavascript: String?): Builder {
            this.addJavascript = addJavascript
            return this
        }

        /** Pop-up position is set. */
        fun hasPosition(hasPosition: Boolean): Builder {
            this.hasPosition = hasPosition
            return this
        }

        /** Pop-up left position. */
        fun positionX(positionX: Int): Builder {
            this.positionX = positionX
            return this
        }

        /** Pop-up top position. */
        fun positionY(positionY: Int): Builder {
            this.positionY = positionY
            return this
        }

        /** Pop-up size is set. */
        fun hasSize(hasSize: Boolean): Builder {
            this.hasSize = hasSize
            return this
        }

        /** Pop-up width. */
        fun sizeWidth(sizeWidth: Int): Builder {
            this.sizeWidth = sizeWidth
            return this
        }

        /** Pop-up height. */
        fun sizeHeight(sizeHeight: Int): Builder {
            this.sizeHeight = sizeHeight
            return this
        }

        /** Pop-up margins are set. */
        fun hasMargins(hasMargins: Boolean): Builder {
            this.hasMargins = hasMargins
            return this
        }

        /** Pop-up left margin. */
        fun marginsLeft(marginsLeft: Int): Builder {
            this.marginsLeft = marginsLeft
            return this
        }

        /** Pop-up top margin. */
        fun marginsTop(marginsTop: Int): Builder {
            this.marginsTop = marginsTop
            return this
        }

        /** Pop-up right margin. */
        fun marginsRight(marginsRight: Int): Builder {
            this.marginsRight = marginsRight
            return this
        }

        /** Pop-up bottom margin. */
        fun marginsBottom(marginsBottom: Int): Builder {
            this.marginsBottom = marginsBottom
            return this
        }

        /** Back key raises BACK_BUTTON_CLOSE instead of closing. */
        fun isBackButtonCloseCallbackUsed(isBackButtonCloseCallbackUsed: Boolean): Builder {
            this.isBackButtonCloseCallbackUsed = isBackButtonCloseCallbackUsed
            return this
        }

        /** Commands run for a custom scheme: "scheme|action|argument". */
        fun schemeCommandList(schemeCommandList: List<String>?): Builder {
            this.schemeCommandList = schemeCommandList
            return this
        }
    }
}
