package guard

/** A piece of work. */
interface GuardedWork<T> {
    fun perform(): T
}
