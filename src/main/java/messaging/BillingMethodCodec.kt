/*
 * encodeMessage writes one object into a byte buffer and decodeMessage reads the buffer's
 * remaining bytes back into one; null stays null both ways, and anything sent must be
 * Serializable.
 */
package messaging

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer

// Encodes the billing types, lists, strings and nulls with Java serialization.
class BillingMethodCodec {
  fun encodeMessage(message: Any?): ByteBuffer? {
    if (message == null) {
      return null
    }
    val bytes = ByteArrayOutputStream()
    // use closes, and so flushes, the stream before its bytes are read out.
    ObjectOutputStream(bytes).use { it.writeObject(message) }
    return ByteBuffer.wrap(bytes.toByteArray())
  }

  fun decodeMessage(message: ByteBuffer?): Any? {
    if (message == null) {
      return null
    }
    val bytes = ByteArray(message.remaining())
    message.get(bytes)
    return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
  }
}
