package flowsymbols

/** Marker objects for flows. */
object FlowSymbols {
    /** Stands for null. */
    val NULL = Any()
}
