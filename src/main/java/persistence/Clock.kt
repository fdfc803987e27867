package persistence

// The wall clock, in milliseconds.
open class Clock {
  /**
   * Open so tests can fix the time the store sees.
   */
  open fun getTime(): Long {
    return System.currentTimeMillis()
  }
}
