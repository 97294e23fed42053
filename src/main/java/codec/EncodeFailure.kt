package codec

/** An image could not be encoded. */
class EncodeFailure(message: String, cause: Throwable? = null) : Exception(message, cause)
