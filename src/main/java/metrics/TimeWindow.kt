/*
 * From the last metrics upload to now, in milliseconds.
 */
package metrics

data class TimeWindow(val startMs: Long, val endMs: Long)
