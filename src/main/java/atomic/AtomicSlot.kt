/*
 * Holds one reference that compareAndSet replaces atomically, through a single field updater
 * shared by every slot.
 */
package atomic

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/** A reference slot changed atomically through [updater]. */
class AtomicSlot(initial: Any?) {
    /**
     * newUpdater needs a volatile reference field with exactly this name.
     */
    @Volatile
    @JvmField
    var value: Any? = initial

    fun compareAndSet(expect: Any?, update: Any?): Boolean = updater.compareAndSet(this, expect, update)

    companion object {
        val updater: AtomicReferenceFieldUpdater<AtomicSlot, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(AtomicSlot::class.java, Any::class.java, "value")
    }
}
