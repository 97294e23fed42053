package backend

/** One backend that events are sent to, with the priority they go at. */
class BackendContext(val backendName: String, val priority: Int, val extras: ByteArray?)
