// Stand-in for the Flutter engine together with the Dart side of its channels: a Dart handler can be set
// per channel; a message sent on a channel is decoded, given to that handler, and its answer sent back
// encoded. Where no handler is set the answer is null, as the engine gives it.
package flutter

import messaging.BillingMethodCodec
import messaging.MessengerInterface
import java.nio.ByteBuffer

class FlutterEngineStub : MessengerInterface {
  private val codec = BillingMethodCodec()
  private val handlers = HashMap<String, (Any?) -> Any?>()

  fun setMessageHandler(channel: String, handler: (Any?) -> Any?) {
    handlers[channel] = handler
  }

  override fun send(channel: String, message: ByteBuffer?, reply: ((ByteBuffer?) -> Unit)?) {
    val handler = handlers[channel]
    val answer = if (handler == null) null else codec.encodeMessage(handler(codec.decodeMessage(message)))
    // Answers at once, unlike the engine, which replies asynchronously.
    reply?.invoke(answer)
  }
}
