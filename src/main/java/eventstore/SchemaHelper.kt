package eventstore

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import backend.BackendContext
import clocks.Ticker
import timing.TimeSource

/** Opens the event database at schema [version], running [migrations] up to it. */
class SchemaHelper(private val version: Int, context: Context, name: String) :
    SQLiteOpenHelper(context, name, null, version) {

    override fun onCreate(db: SQLiteDatabase) = migrate(db, 0, version)

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = migrate(db, oldVersion, newVersion)

    private fun migrate(db: SQLiteDatabase, from: Int, to: Int) {
        for (step in from until to) db.execSQL(migrations[step])
    }

    companion object {
        /** One SQL step for each schema version, 1 first. */
        val migrations = listOf(
            "CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras BLOB)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, timestamp_ms INTEGER NOT NULL)",
            "CREATE INDEX events_backend_id ON events(context_id)",
            "CREATE UNIQUE INDEX contexts_backend_priority ON transport_contexts(backend_name, priority)",
        )
    }
}

/** The event store on [helper]'s database. */
class SqlEventStore(val clock: TimeSource, ticker: Ticker, val settings: StoreSettings, private val helper: SchemaHelper) {
    fun database(): SQLiteDatabase = helper.writableDatabase

    companion object {
        /** Maps every row of [cursor] and closes it. */
        fun <T> readAll(cursor: Cursor, mapper: (Cursor) -> T): List<T> = cursor.use {
            val rows = ArrayList<T>()
            while (it.moveToNext()) rows.add(mapper(it))
            rows
        }
    }
}

/** Maps a row `_id, backend_name, priority, extras` to a BackendContext. */
class ContextRowMapper : (Cursor) -> BackendContext {
    override fun invoke(cursor: Cursor): BackendContext = BackendContext(cursor.getString(1), cursor.getInt(2), cursor.getBlob(3))

    companion object {
        val instance = ContextRowMapper()
    }
}

/** How long events are kept. */
class StoreSettings(val maxAgeMillis: Long) {
    companion object {
        val defaults = StoreSettings(7L * 24 * 60 * 60 * 1000)
    }
}
