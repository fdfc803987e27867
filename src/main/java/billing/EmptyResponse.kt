package billing

import android.util.Log

// Kind 0: the answer to a callback that Dart needs no result of.
class EmptyResponse(val kind: Int) {
  fun success() {
  }

  /**
   * A failed callback is only logged; the error is not rethrown.
   */
  fun error(error: Throwable) {
    Log.e("EmptyResponse", "Callback to Dart failed: " + error.message, error)
  }
}
