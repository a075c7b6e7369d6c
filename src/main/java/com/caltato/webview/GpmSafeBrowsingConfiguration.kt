package com.caltato.webview

import android.graphics.Color
import java.io.Serializable

/**
 * Serializable, so any field added here must also be serializable or serializing an instance
 * fails.
 */
data class GpmSafeBrowsingConfiguration private constructor(
    // Set color of Bottom navigation bar
    var navigationBarColor: Int
): Serializable{

    /**
     * GpmSafeBrowsingConfiguration builder class
     */
    class Builder {

        /**
         * Set color of Bottom navigation bar
         */
        private var navigationBarColor: Int = Color.parseColor("#4B96E6")

        /** Build GpmSafeBrowsingConfiguration object. */
        fun build(): GpmSafeBrowsingConfiguration {
            // build() is the only way to get an instance, since the constructor is private. An
            // unset color keeps the builder default.
            return GpmSafeBrowsingConfiguration(
                navigationBarColor = this.navigationBarColor
            )
        }

        /** Set navigation bar color. */
        fun navigationBarColor(navigationBarColor: Int): Builder {
            // Returns the same builder so setters can be chained before build().
            this.navigationBarColor = navigationBarColor
            return this
        }
    }
}
