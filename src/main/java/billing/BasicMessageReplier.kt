/*
 * Answers the pending Dart call with the value as a one-element list.
 */
package billing

import results.PigeonResultChannel

object BasicMessageReplier {
  fun reply(value: Any?, channel: PigeonResultChannel) {
    channel.callback.reply(listOf(value))
  }
}
