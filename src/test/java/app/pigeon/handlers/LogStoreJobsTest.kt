/*
 * Runs the log-store jobs against a real SQLite database under Robolectric: loading dropped-event
 * metrics (kind 1), dropping old events (kind 2), resetting the metrics (kind 3) and scheduling
 * contexts that hold events (kind 4). The clock returns now, which each test sets before running a
 * job.
 */
package app.pigeon.handlers

import android.database.DatabaseUtils
import android.util.Base64
import metrics.EventDropped
import metrics.GlobalMetrics
import metrics.LogEventDroppedResult
import metrics.LogSourceMetrics
import metrics.TimeWindow
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.Clock
import persistence.LogStoreConfig
import persistence.LogStoreDatabase
import priority.Priority
import scheduling.JobSchedulerStub
import scheduling.LogStoreTransaction
import scheduling.TransportContextCleaner

@RunWith(RobolectricTestRunner::class)
class LogStoreJobsTest {
  /**
   * The store is created on first use, so each test's last-upload time is 100 unless now changes
   * first.
   */
  private var now = 100L
  private val clock = object : Clock() {
    override fun getTime(): Long {
      return now
    }
  }
  /**
   * maxAgeMs is 1000, and the 4096000-byte maximum is reported in GlobalMetrics.
   */
  private val store = LogStoreDatabase(RuntimeEnvironment.getApplication(), "logs.db", clock, LogStoreConfig(1000, 4096000))

  @After
  fun closeStore() {
    store.close()
  }

  private fun sql(statement: String) {
    store.getDatabase().execSQL(statement)
  }

  private fun droppedCounts(): Map<String, Long> {
    val counts = HashMap<String, Long>()
    store.getDatabase().rawQuery("SELECT log_source, events_dropped_count FROM log_event_dropped WHERE reason = 1", null).use {
      while (it.moveToNext()) counts[it.getString(0)] = it.getLong(1)
    }
    return counts
  }

  @Test
  fun loadsDroppedEventMetrics() {
    // Source a has two reasons and b has one, so the grouping by source is checked.
    sql("INSERT INTO log_event_dropped VALUES ('a', 1, 3), ('a', 2, 4), ('b', 1, 5)")
    now = 500
    val result = PigeonMessageHandler(1, store).execute() as LogEventDroppedResult

    // Sorted because the map gives sources in no fixed order.
    val sources = result.sourceMetrics.map { it as LogSourceMetrics }.sortedBy { it.logSource }
    assertEquals(listOf("a", "b"), sources.map { it.logSource })
    assertEquals(setOf(EventDropped(1, 3), EventDropped(2, 4)), sources[0].eventsDropped.toSet())
    assertEquals(listOf(EventDropped(1, 5)), sources[1].eventsDropped)
    assertEquals(TimeWindow(100, 500), result.window)
    val pages = DatabaseUtils.longForQuery(store.getDatabase(), "PRAGMA page_count", null)
    // Page count times page size, as the mapper computes it.
    assertEquals(GlobalMetrics(pages * store.getDatabase().pageSize, 4096000), result.globalMetrics)
    assertEquals(RuntimeEnvironment.getApplication().packageName, result.namespace)
  }

  @Test
  fun emptyDroppedTableGivesNoSources() {
    val result = PigeonMessageHandler(1, store).execute() as LogEventDroppedResult
    assertEquals(emptyList<Any?>(), result.sourceMetrics)
  }

  @Test
  fun cleanUpDropsEventsOlderThanMaxAgeAndCountsThem() {
    // Against a cutoff of 200, the events at 100, 199 and 150 are old; the events at 200 and 300
    // stay.
    sql("INSERT INTO events (context_id, transport_name, timestamp_ms) VALUES (1, 't1', 100), (1, 't1', 199), (1, 't2', 150), (1, 't1', 200), (1, 't2', 300)")
    sql("INSERT INTO log_event_dropped VALUES ('t1', 1, 5), ('t1', 2, 9)")
    now = 1200

    assertEquals(3, PigeonMessageHandler(2, store).execute())
    // t1 rises from 5 to 7 with two old events; t2 gets a new row of 1.
    assertEquals(mapOf("t1" to 7L, "t2" to 1L), droppedCounts())
    // Only reason 1 is counted; the reason-2 row keeps 9.
    assertEquals(9L, DatabaseUtils.longForQuery(store.getDatabase(), "SELECT events_dropped_count FROM log_event_dropped WHERE reason = 2", null))
    assertEquals(2L, DatabaseUtils.queryNumEntries(store.getDatabase(), "events", "timestamp_ms >= 200"))
    assertEquals(2L, DatabaseUtils.queryNumEntries(store.getDatabase(), "events"))
  }

  @Test
  fun resetClearsMetricsAndSetsLastUpload() {
    sql("INSERT INTO log_event_dropped VALUES ('a', 1, 3)")
    now = 900
    // The reset at 900 must empty the dropped table and set the last upload to 900.
    PigeonMessageHandler(3, LogStoreTransaction(store)).execute()

    assertEquals(0L, DatabaseUtils.queryNumEntries(store.getDatabase(), "log_event_dropped"))
    assertEquals(900L, DatabaseUtils.longForQuery(store.getDatabase(), "SELECT last_metrics_upload_ms FROM global_log_event_state", null))
  }

  @Test
  fun schedulesEachContextThatHasEvents() {
    val extras = Base64.encodeToString(byteArrayOf(1, 2), 0)
    // b1 has priority 2 and extras, b2 has priority 0, and b3 has priority 1 but no events.
    sql("INSERT INTO transport_contexts VALUES (1, 'b1', 2, '" + extras + "'), (2, 'b2', 0, NULL), (3, 'b3', 1, NULL)")
    // b1 has two events yet must be scheduled once; b3 has none and must not be scheduled.
    sql("INSERT INTO events (context_id, transport_name, timestamp_ms) VALUES (1, 't', 1), (1, 't', 2), (2, 't', 3)")
    val scheduler = JobSchedulerStub()
    PigeonMessageHandler(4, TransportContextCleaner(store, scheduler)).execute()

    val scheduled = scheduler.scheduled.sortedBy { it.first.backendName }
    assertEquals(listOf("b1", "b2"), scheduled.map { it.first.backendName })
    // Stored ordinals 2 and 0 come back as HIGHEST and DEFAULT.
    assertEquals(listOf(Priority.HIGHEST, Priority.DEFAULT), scheduled.map { it.first.priority })
    assertArrayEquals(byteArrayOf(1, 2), scheduled[0].first.extras)
    assertNull(scheduled[1].first.extras)
    // Each context goes out with attempt number 1 and force false.
    assertEquals(listOf(1 to false, 1 to false), scheduled.map { it.second to it.third })
  }
}
