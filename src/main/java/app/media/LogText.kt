package app.media

/** Small text helpers for log lines. */
object LogText {
    /** The prefix followed by the value, as in "Status Code: 200". */
    fun join(value: Int, prefix: String): String = prefix + value
}
