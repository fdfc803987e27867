/*
 * Reads Dart's decoded answer: a list of more than one element is an error taken as code, message
 * and details; a shorter list is success; anything else, null included, means no handler answered.
 */
package billing

import replies.ReplyCallback
import webview.PigeonException

// Kind 2: hands Dart's answer on channelName to the callback.
class PurchaseCallbackAdapter(val callback: (Result<Unit>) -> Unit, val channelName: String, val kind: Int) : ReplyCallback {
  override fun reply(response: Any?) {
    if (response is List<*>) {
      if (response.size > 1) {
        callback(Result.failure(PigeonException(response[0] as String, response[1] as String?, response[2])))
      } else {
        callback(Result.success(Unit))
      }
    } else {
      callback(
        Result.failure(
          PigeonException("channel-error", "Unable to establish connection on channel: '" + channelName + "'.", "")
        )
      )
    }
  }
}
