/*
 * Logs a failed pigeon_newInstance call's code and message, then fails the callback with that same
 * exception; reportChannelError first builds the exception from code, message and details.
 */
package app.pigeon.handlers

import android.util.Log
import webview.PigeonException

object PigeonCallbackHelper {
  fun reportError(error: PigeonException, apiName: String, callback: (Result<Unit>) -> Unit) {
    Log.e("PigeonCallbackHelper", "pigeon_newInstance of " + apiName + " failed: " + error.code + ", " + error.message)
    callback(Result.failure(error))
  }

  fun reportChannelError(code: String, message: String?, details: Any?, apiName: String, callback: (Result<Unit>) -> Unit) {
    reportError(PigeonException(code, message, details), apiName, callback)
  }
}
