package keyevent

// The engine's key responder, handed in by the host.
fun interface ResultSink {
  /**
   * Receives false when the reply is null or lacks "handled".
   */
  fun complete(handled: Boolean)
}
