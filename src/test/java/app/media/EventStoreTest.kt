/*
 * Tests the event store that TypedDelegate providers build on the Robolectric application context.
 * It covers the schema version and tables, the default settings, cleanup of expired events, and
 * rescheduling uploads at startup. Rows go straight into the database, so each test sets up
 * exactly the data it checks.
 */
package app.media

import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import di.InstanceFactory
import eventstore.SchemaHelper
import eventstore.SqlEventStore
import eventstore.StoreSettings
import holders.ContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import runtime.ContextFactory
import scheduling.StartupRescheduler
import scheduling.UploadScheduler

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * One provider wraps the context and feeds a second provider that yields the store; the cast
     * fails if another type comes back.
     */
    private val store = TypedDelegate(26, TypedDelegate(0, InstanceFactory(context))).get() as SqlEventStore

    private fun insert(table: String, vararg values: Pair<String, Any>): Long {
        val row = ContentValues()
        // Long values are stored as numbers, and any other value as its string form.
        for ((name, value) in values) if (value is Long) row.put(name, value) else row.put(name, value.toString())
        return store.database().insertOrThrow(table, null, row)
    }

    private fun addContext(name: String, priority: Long) = insert("transport_contexts", "backend_name" to name, "priority" to priority)

    @Test
    fun providersBuildTheStoreOnVersionFour() {
        val helper = TypedDelegate(0, InstanceFactory(context)).get() as SchemaHelper
        assertEquals("com.google.android.datatransport.events", helper.databaseName)
        // Version 4 means all four migrations ran, creating two tables and two indexes.
        assertEquals(4, helper.readableDatabase.version)
        val tables = SqlEventStore.readAll(
            helper.readableDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", arrayOf("table")),
        ) { it.getString(0) }
        // Names are sorted; android_metadata is the table the platform adds to every database.
        assertEquals(listOf("android_metadata", "events", "transport_contexts"), tables)
        assertSame(StoreSettings.defaults, store.settings)
        assertSame(context, (TypedDelegate(18, ContextHolder(context)).get() as ContextFactory).context)
    }

    @Test
    fun cleanUpDeletesOnlyExpiredEvents() {
        val contextId = addContext("cct", 1)
        // The cutoff is now minus the default seven days.
        val cutoff = System.currentTimeMillis() - store.settings.maxAgeMillis
        // Events a minute on either side of the cutoff test the boundary.
        insert("events", "context_id" to contextId, "timestamp_ms" to cutoff - 60_000)
        insert("events", "context_id" to contextId, "timestamp_ms" to cutoff + 60_000)
        // perform returns the number of rows deleted, so only the older event goes.
        assertEquals(1, TypedDelegate(22, store).perform())
        val left = SqlEventStore.readAll(store.database().rawQuery("SELECT timestamp_ms FROM events", null)) { it.getLong(0) }
        assertEquals(listOf(cutoff + 60_000), left)
    }

    @Test
    fun reschedulingSchedulesOneJobPerContextWithEvents() {
        // Only the context with an event should get a job; the idle context has none.
        insert("events", "context_id" to addContext("cct", 2), "timestamp_ms" to 1L)
        addContext("idle", 0)
        val scheduler = UploadScheduler(context, ComponentName(context, "app.media.UploadService"))
        val rescheduler = TypedDelegate(40, StartupRescheduler(store, scheduler))
        rescheduler.perform()
        // A second run still leaves one job, because the job id hashes backend name and priority.
        rescheduler.perform()
        val jobs = (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
        assertEquals(1, jobs.size)
        val extras = jobs[0].extras
        assertEquals("cct", extras.getString("backendName"))
        assertEquals(2, extras.getInt("priority"))
        // The first scheduling carries attempt number 1.
        assertEquals(1, extras.getInt("attemptNumber"))
    }
}
