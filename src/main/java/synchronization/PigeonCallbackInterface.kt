package synchronization

// Work run under the store's lock.
interface PigeonCallbackInterface {
  /**
   * Throwing rolls back the whole transaction in inTransaction.
   */
  fun execute(): Any?
}
