/*
 * Logs an error's code, message and details on one line under its tag.
 */
package reporting

import android.util.Log
import webview.PigeonException

object ErrorReporter {
  fun report(error: PigeonException) {
    Log.e("ErrorReporter", error.code + ": " + error.message + ", details: " + error.details)
  }
}
