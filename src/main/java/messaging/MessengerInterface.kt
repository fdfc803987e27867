package messaging

import java.nio.ByteBuffer

// The Flutter engine's messenger, handed in by the host.
interface MessengerInterface {
  /**
   * reply may be null; the answer given to it may be null too.
   */
  fun send(channel: String, message: ByteBuffer?, reply: ((ByteBuffer?) -> Unit)?)
}
