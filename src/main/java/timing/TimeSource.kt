package timing

/** Wall-clock time. */
class TimeSource(val kind: Int) {
    /** Milliseconds since the epoch. */
    fun now(): Long = System.currentTimeMillis()
}
