package di

import inject.InstanceSource

/** Hands out the one [instance] it was given. */
class InstanceFactory<T>(private val instance: T) : InstanceSource<T> {
    override fun get(): T = instance
}
