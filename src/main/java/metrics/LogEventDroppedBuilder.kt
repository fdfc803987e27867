/*
 * LogEventDroppedMapper sets the public fields, then build() snapshots them; send() encodes with
 * the codec, sends on name and decodes Dart's answer for the reply.
 */
package metrics

import messaging.BillingMethodCodec
import messaging.MessengerInterface
import replies.ReplyCallback

// Kind 0 builds the dropped-event metrics; the second constructor makes the channel that sends on name.
class LogEventDroppedBuilder(val kind: Int) {
  var window: TimeWindow? = null
  var sourceMetrics = ArrayList<Any?>()
  var globalMetrics: GlobalMetrics? = null
  var namespace = ""
  private var messenger: MessengerInterface? = null
  private var name = ""
  private var codec: BillingMethodCodec? = null

  constructor(messenger: MessengerInterface, name: String, codec: BillingMethodCodec, taskQueue: Any?) : this(1) {
    this.messenger = messenger
    this.name = name
    this.codec = codec
  }

  fun build(): LogEventDroppedResult {
    // Copies sourceMetrics, so later adds leave a built result unchanged.
    return LogEventDroppedResult(window, ArrayList(sourceMetrics), globalMetrics, namespace)
  }

  fun send(message: Any?, reply: ReplyCallback) {
    // Needs the second constructor; with the primary one these casts find null and throw.
    val codec = codec as BillingMethodCodec
    (messenger as MessengerInterface).send(name, codec.encodeMessage(message)) { answer ->
      reply.reply(codec.decodeMessage(answer))
    }
  }
}
