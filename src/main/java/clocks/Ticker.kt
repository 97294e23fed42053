package clocks

/** A monotonic clock. */
class Ticker(val kind: Int)
