package hardware

/** Selects cameras facing [lensFacing]. */
class LensFacingFilter(val lensFacing: Int)

/** The device quirks that apply. */
class QuirkSet(val quirks: List<Any>) {
    /** The first quirk of [type], or null. */
    fun <T> get(type: Class<T>): T? = quirks.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }
}
