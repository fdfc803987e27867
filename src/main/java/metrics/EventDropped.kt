/*
 * How many events one source dropped for one reason.
 */
package metrics

data class EventDropped(val reason: Int, val eventsDroppedCount: Long)
