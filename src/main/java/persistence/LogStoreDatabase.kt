/*
 * Opens the SQLite store, creating the tables and seeding the last-upload time on first open. Jobs
 * get the connection from getDatabase, commit or roll back their work as one unit with
 * inTransaction, and close their cursors through tryWithCursor.
 */
package persistence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import synchronization.PigeonCallbackInterface

// The log store: transport contexts, their events, and the metrics of the events that were dropped.
class LogStoreDatabase(val context: Context, name: String, val wallClock: Clock, val config: LogStoreConfig) :
  SQLiteOpenHelper(context, name, null, 1) {
  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(
      "CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras TEXT)"
    )
    db.execSQL(
      "CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)"
    )
    db.execSQL(
      "CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))"
    )
    db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
    // Runs on first open, not at construction: a store first opened while the clock reads 100
    // starts its upload window at 100.
    db.execSQL("INSERT INTO global_log_event_state VALUES (" + wallClock.getTime() + ")")
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
  }

  fun getDatabase(): SQLiteDatabase {
    return writableDatabase
  }

  fun inTransaction(work: PigeonCallbackInterface): Any? {
    val database = getDatabase()
    database.beginTransaction()
    try {
      // If work throws, setTransactionSuccessful is skipped and endTransaction rolls everything
      // back; the exception still propagates.
      val result = work.execute()
      database.setTransactionSuccessful()
      return result
    } finally {
      database.endTransaction()
    }
  }

  companion object {
    fun tryWithCursor(cursor: Cursor, mapper: (Cursor) -> Any?): Any? {
      try {
        // The cursor is closed whether the mapper returns or throws.
        return mapper(cursor)
      } finally {
        cursor.close()
      }
    }
  }
}
