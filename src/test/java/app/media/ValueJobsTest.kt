/*
 * Checks four uses of TypedDelegate, each chosen by its constructor arguments. It can wrap content
 * URIs in the platform InputContentInfo, or track a creation state over a Sequencer that only
 * moves forward. It can also hold a cache of states with replacement rules, or act as a value
 * store over MemoryStore whose updates run one at a time.
 */
package app.media

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.ClosedState
import store.EmptyState
import store.ErrorState
import store.MemoryStore
import store.ValueState
import support.Sequencer

@RunWith(RobolectricTestRunner::class)
class ValueJobsTest {
    private val description = ClipDescription("image", arrayOf("image/png"))

    @Test
    fun inputContentWrapsThePlatformType() {
        val contentUri = Uri.parse("content://app.media/image/1")
        val linkUri = Uri.parse("https://example.com/1")
        val info = TypedDelegate(contentUri, description, linkUri).value as InputContentInfo
        assertEquals(contentUri, info.contentUri)
        assertSame(description, info.description)
        assertEquals(linkUri, info.linkUri)
        // A file: URI is expected to be rejected at construction.
        assertThrows(IllegalArgumentException::class.java) {
            TypedDelegate(Uri.parse("file:///sdcard/1.png"), description, null)
        }
    }

    @Test
    fun creationStateMovesOnlyForward() = runBlocking<Unit> {
        val created = TypedDelegate(Sequencer())
        created.startCreating()
        created.markCreated()
        // Both wrong orders, starting again after marking created and marking created without
        // starting, are expected to throw NullPointerException.
        assertThrows(NullPointerException::class.java) { runBlocking { created.startCreating() } }
        assertThrows(NullPointerException::class.java) { TypedDelegate(Sequencer()).markCreated() }
    }

    @Test
    fun stateCacheReplacesByTheRules() {
        val cache = TypedDelegate(20)
        assertSame(EmptyState, cache.currentState())
        val error = ErrorState(IllegalStateException(), 5)
        cache.updateState(error)
        assertSame(error, cache.currentState())
        val three = ValueState("a", 3)
        cache.updateState(three)
        // A value with the same number 3 does not replace the held one, and neither does the older
        // 2, yet the error at 5 was replaced by a value at 3.
        cache.updateState(ValueState("b", 3))
        cache.updateState(ValueState("old", 2))
        assertSame(three, cache.currentState())
        val closed = TypedDelegate(20)
        // Once ClosedState is held, even a newer value at 9 is ignored.
        closed.updateState(ClosedState)
        closed.updateState(ValueState("c", 9))
        assertSame(ClosedState, closed.currentState())
    }

    @Test
    fun valueStoreRunsUpdatesOneAfterAnother() = runBlocking<Unit> {
        val store = TypedDelegate(40, MemoryStore(1))
        assertEquals(1, store.data().first())
        assertEquals(3, store.update { (it as Int) + 2 })
        assertEquals(3, store.data().first())
        val updates = (1..2).map {
            async {
                // yield and delay give the other update a chance to run in between. When the
                // updates run one at a time, 3 becomes 30 and then 300. If they overlapped, both
                // would read 3 and the result would be 30.
                store.update { current ->
                    yield()
                    delay(10)
                    (current as Int) * 10
                }
            }
        }
        updates.awaitAll()
        assertEquals(300, store.data().first())
    }
}
