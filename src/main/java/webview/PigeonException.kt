/*
 * A channel error: a code, an optional message and any details.
 */
package webview

class PigeonException(val code: String, override val message: String?, val details: Any?) : Throwable(message)
