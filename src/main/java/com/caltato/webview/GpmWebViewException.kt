package com.caltato.webview

import android.content.ContentValues.TAG
import android.util.Log
import com.caltato.webview.internal.Logger
import org.json.JSONObject

/**
 * WebView exception thrown on WebView error.
 */
class GpmWebViewException : RuntimeException {
    private val domain: String
    private val code: GpmWebViewErrorCode

    /**
     * Returns a short description of the error.
     *
     * @return Short description of the error.
     */
    override val message: String
        get() = super.message ?: ""

    /**
     * Returns the message of the cause.
     *
     * @return The message of the cause, or an empty string.
     */
    val detailMessage: String
        get() = cause?.message ?: ""

    /**
     * Guards detailCode, detailDomain and toJson against a self-referencing cause, which would
     * otherwise recurse without end.
     */
    private val isCauseIsMe: Boolean
        get() = cause === this

    /**
     * Returns the error code of the cause if it is a GpmWebViewException.
     *
     * @return The error code of the cause, or 0.
     *
     * @see GpmWebViewException.detailDomain
     */
    val detailCode: Int
        get() = if (cause is GpmWebViewException && !isCauseIsMe) (cause as GpmWebViewException).code.value else 0

    /**
     * Returns the error domain of the cause if it is a GpmWebViewException.
     *
     * @return The error domain of the cause, or an empty string.
     *
     * @see GpmWebViewException.detailCode
     */
    val detailDomain: String
        get() = if (cause is GpmWebViewException && !isCauseIsMe) (cause as GpmWebViewException).domain else ""

    /**
     * Initializes a new instance of GpmWebViewException.
     *
     * @param domain A String value defining domain of error.
     * @param code   Error code returned by the WatWebView.
     * @param format message format.
     * @param args   message arguments.
     */
    constructor(
        domain: String,
        code: GpmWebViewErrorCode,
        format: String,
        vararg args: Any
    ) : this(domain, code, String.format(format, *args))

    /**
     * Initializes a new instance of GpmWebViewException.
     *
     * @param domain A String value defining domain of error.
     * @param code   Error code returned by the WatWebView.
     * @param cause  The cause of caught exception.
     */
    constructor(domain: String, code: GpmWebViewErrorCode, cause: Throwable) : super(cause) {
        // super(cause) leaves the message set from cause.toString(), so message is non-empty here.
        this.domain = domain
        this.code = code
    }

    /**
     * Initializes a new instance of GpmWebViewException.
     *
     * @param domain  A String value defining domain of error.
     * @param code    Error code returned by the WatWebView.
     * @param message Error message.
     */
    constructor(domain: String, code: GpmWebViewErrorCode, message: String) : super(message) {
        this.domain = domain
        this.code = code
    }

    /**
     * Initializes a new instance of GpmWebViewException.
     *
     * @param domain  A String value defining domain of error.
     * @param code    Error code returned by the WatWebView.
     * @param message Error message.
     * @param cause   The cause of caught exception.
     */
    constructor(
        domain: String,
        code: GpmWebViewErrorCode,
        message: String,
        cause: Throwable
    ) : super(message, cause) {
        this.domain = domain
        this.code = code
    }

    /**
     * Converts exception to JSON object.
     *
     * @return JSON form of the current exception.
     */
    fun toJson(): JSONObject {
        val result = JSONObject()
        try {
            result.put("domain", domain)
            result.put("code", code.value)
            result.put("message", message)
            val cause = cause
            if (cause != null && !isCauseIsMe) {
                result.put("error", causeToJson(cause))
            }
        } catch (e: Exception) {
            // If put fails, the partly filled object is still returned instead of throwing from
            // toJson or toString.
            Logger.e(TAG, Log.getStackTraceString(e))
        }
        return result
    }

    /**
     * Walks the cause chain recursively. A nested GpmWebViewException serializes through its own
     * toJson. Any other throwable uses its class for the domain, for example "class
     * java.io.IOException", and code -1. The identity check stops a throwable that is its own
     * cause from looping forever.
     */
    private fun causeToJson(throwable: Throwable): JSONObject {
        return (throwable as? GpmWebViewException)?.toJson() ?: JSONObject().apply {
            put("domain", throwable.javaClass.toString())
            put("code", DEFAULT_THROWABLE_ERROR_CODE)
            // With a null message, org.json leaves the key out instead of storing null.
            put("message", throwable.message)
            val cause = throwable.cause
            if (cause != null && cause !== throwable) {
                put("error", causeToJson(cause))
            }
        }
    }

    /**
     * Prints the JSON form, so log output shows domain, code and the nested error chain.
     */
    override fun toString(): String {
        return toJson().toString()
    }

    companion object {
        const val serialVersionUID = 1L
        private const val DEFAULT_THROWABLE_ERROR_CODE = -1
    }
}
