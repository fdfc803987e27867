/*
 * All dropped-event counts, one per reason, for one log source.
 */
package metrics

data class LogSourceMetrics(val logSource: String, val eventsDropped: List<EventDropped>)
