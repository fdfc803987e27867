/*
 * Groups the old events by transport_name, adds each group's count to that source's reason-1 row,
 * creating the row if absent, then deletes the same events and returns the number deleted.
 */
package persistence

import synchronization.PigeonCallbackInterface

// Drops the events older than the cutoff, counting them under reason 1 (message too old).
class LogDroppedCountCallable(val store: LogStoreDatabase, val cutoff: Long) : PigeonCallbackInterface {
  override fun execute(): Any? {
    val database = store.getDatabase()
    val args = arrayOf(cutoff.toString())
    LogStoreDatabase.tryWithCursor(
      database.rawQuery("SELECT transport_name, COUNT(*) FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args)
    ) { cursor ->
      while (cursor.moveToNext()) {
        // With cutoff 200, two t1 events at 100 and 199 raise t1's existing count of 5 to 7.
        database.execSQL(
          "INSERT INTO log_event_dropped VALUES (?, 1, ?) ON CONFLICT (log_source, reason) DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
          arrayOf<Any>(cursor.getString(0), cursor.getLong(1))
        )
      }
    }
    return database.delete("events", "timestamp_ms < ?", args)
  }
}
