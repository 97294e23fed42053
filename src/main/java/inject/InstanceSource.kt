package inject

/** Provides an instance. */
interface InstanceSource<T> {
    fun get(): T
}
