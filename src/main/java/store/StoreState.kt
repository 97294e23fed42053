package store

import app.media.TypedDelegate
import flow.StateHolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The state of a store at [version]. */
sealed class StoreState(val version: Int)

object EmptyState : StoreState(0)

class ValueState(val value: Any?, version: Int) : StoreState(version)

class ErrorState(val error: Throwable, version: Int) : StoreState(version)

object ClosedState : StoreState(0)

/** A value that is changed by transforms and read as a stream. */
interface ValueStore<T> {
    suspend fun update(transform: suspend (T) -> T): T
    fun data(): Flow<T>
}

/** A ValueStore kept in memory, in a kind-20 state cache. */
class MemoryStore<T>(initial: T) : ValueStore<T> {
    private val cache = TypedDelegate(20).apply { updateState(ValueState(initial, 0)) }
    private val mutex = Mutex()

    /** Runs one update at a time, storing the result as the next version. */
    @Suppress("UNCHECKED_CAST")
    override suspend fun update(transform: suspend (T) -> T): T = mutex.withLock {
        val current = cache.currentState() as ValueState
        val next = transform(current.value as T)
        cache.updateState(ValueState(next, current.version + 1))
        next
    }

    @Suppress("UNCHECKED_CAST")
    override fun data(): Flow<T> = (cache.value as StateHolder).flow.map { (it as ValueState).value as T }
}
