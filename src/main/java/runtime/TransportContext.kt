/*
 * Where a transport sends and at what priority; builder() returns a new TransportContextBuilder on
 * each call.
 */
package runtime

import priority.Priority
import transport.TransportContextBuilder

class TransportContext(val backendName: String, val priority: Priority, val extras: ByteArray?) {
  companion object {
    fun builder(): TransportContextBuilder {
      return TransportContextBuilder()
    }
  }
}
