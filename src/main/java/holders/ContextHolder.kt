package holders

import android.content.Context

/** Holds the application context. */
class ContextHolder(val context: Context)

/** Holds registered listeners. */
class ListenerRegistry {
    val listeners = ArrayList<Any?>()
}
