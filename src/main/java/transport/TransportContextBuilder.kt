/*
 * Starts with an empty backend name, DEFAULT priority and no extras; setBackendName returns the
 * builder for chaining, and build uses the current values.
 */
package transport

import priority.Priority
import runtime.TransportContext

class TransportContextBuilder {
  private var backendName = ""
  var priority = Priority.DEFAULT
  var extras: ByteArray? = null

  fun setBackendName(name: String): TransportContextBuilder {
    backendName = name
    return this
  }

  fun build(): TransportContext {
    return TransportContext(backendName, priority, extras)
  }
}
