/*
 * Wraps a MutableStateFlow so that callers can compare-and-set using FlowSymbols.NULL as a marker
 * for null. The marker is turned into a real null before the flow compares or stores.
 */
package flow

import flowsymbols.FlowSymbols
import kotlinx.coroutines.flow.MutableStateFlow

/** Holds a state in [flow]; [FlowSymbols.NULL] stands for null. */
class StateHolder(initial: Any?) {
    val flow = MutableStateFlow(initial)

    fun current(): Any? = flow.value

    fun compareAndSet(expect: Any?, update: Any?): Boolean = flow.compareAndSet(unmask(expect), unmask(update))

    /**
     * Only the NULL marker itself is mapped; any other value passes through unchanged.
     */
    private fun unmask(value: Any?): Any? = if (value === FlowSymbols.NULL) null else value
}

object StateHolders {
    fun create(initial: Any?): StateHolder = StateHolder(initial)
}
