/*
 * What build() returns: upload window, per-source drops, size and namespace.
 */
package metrics

data class LogEventDroppedResult(
  val window: TimeWindow?,
  val sourceMetrics: List<Any?>,
  val globalMetrics: GlobalMetrics?,
  val namespace: String
)
