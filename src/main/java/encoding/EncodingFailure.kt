package encoding

/** An object has no encoder. */
class EncodingFailure(message: String) : RuntimeException(message)
