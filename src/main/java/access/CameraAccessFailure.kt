package access

/** The camera could not be reached to answer a question. */
class CameraAccessFailure(message: String? = null) : Exception(message)
