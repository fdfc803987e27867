/*
 * Groups dropped-event rows by log source in the given map, then fills the builder with those
 * groups, the window since the last upload, the database size and the package name, and builds the
 * result.
 */
package mapping

import android.database.Cursor
import android.database.DatabaseUtils
import metrics.EventDropped
import metrics.GlobalMetrics
import metrics.LogEventDroppedBuilder
import metrics.LogSourceMetrics
import metrics.TimeWindow
import persistence.LogStoreDatabase

// Turns the rows of log_event_dropped (log_source, reason, events_dropped_count) into the built metrics.
class LogEventDroppedMapper(
  val store: LogStoreDatabase,
  val map: HashMap<Any?, Any?>,
  val builder: LogEventDroppedBuilder,
  val kind: Int
) : (Cursor) -> Any? {
  override fun invoke(cursor: Cursor): Any? {
    while (cursor.moveToNext()) {
      // The first row for a source creates its list; later rows for that source append to it.
      @Suppress("UNCHECKED_CAST")
      val dropped = map.getOrPut(cursor.getString(0)) { ArrayList<EventDropped>() } as ArrayList<EventDropped>
      dropped.add(EventDropped(cursor.getInt(1), cursor.getLong(2)))
    }
    for ((logSource, dropped) in map) {
      @Suppress("UNCHECKED_CAST")
      builder.sourceMetrics.add(LogSourceMetrics(logSource as String, dropped as List<EventDropped>))
    }
    val database = store.getDatabase()
    // onCreate seeds this single-row table, so the query finds a value.
    val lastUpload = DatabaseUtils.longForQuery(database, "SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", null)
    builder.window = TimeWindow(lastUpload, store.wallClock.getTime())
    // Size in bytes: for example, 3 pages of 4096 bytes give 12288.
    val size = DatabaseUtils.longForQuery(database, "PRAGMA page_count", null) * database.pageSize
    builder.globalMetrics = GlobalMetrics(size, store.config.maxStorageSizeInBytes)
    builder.namespace = store.context.packageName
    return builder.build()
  }
}
