package json

import android.util.JsonWriter
import java.io.Writer

/** The encoders a [JsonWriterEncoder] uses, by class. */
class EncoderConfig(
    val typeEncoders: Map<Class<*>, (Any, JsonWriterEncoder) -> Unit>,
    val valueEncoders: Map<Class<*>, (Any) -> String>,
    val defaultEncoder: (Any, JsonWriterEncoder) -> Unit,
    val skipNulls: Boolean,
)

/** Writes objects as JSON to [writer]. */
class JsonWriterEncoder(
    val writer: Writer,
    private val typeEncoders: Map<Class<*>, (Any, JsonWriterEncoder) -> Unit>,
    private val valueEncoders: Map<Class<*>, (Any) -> String>,
    private val defaultEncoder: (Any, JsonWriterEncoder) -> Unit,
    private val skipNulls: Boolean,
) {
    private val json = JsonWriter(writer).apply { isLenient = true }

    /** Writes [obj]: plain values, lists and maps directly, other classes through their encoders. */
    fun encode(obj: Any?): JsonWriterEncoder {
        when (obj) {
            null -> json.nullValue()
            is String -> json.value(obj)
            is Boolean -> json.value(obj)
            is Number -> json.value(obj)
            is List<*> -> {
                json.beginArray()
                for (item in obj) encode(item)
                json.endArray()
            }
            is Map<*, *> -> {
                json.beginObject()
                for ((name, value) in obj) add(name.toString(), value)
                json.endObject()
            }
            else -> {
                val valueEncoder = valueEncoders[obj.javaClass]
                val typeEncoder = typeEncoders[obj.javaClass]
                if (valueEncoder != null) {
                    json.value(valueEncoder(obj))
                } else if (typeEncoder != null) {
                    json.beginObject()
                    typeEncoder(obj, this)
                    json.endObject()
                } else {
                    defaultEncoder(obj, this)
                }
            }
        }
        return this
    }

    /** Adds the field [name] to the object being written; a null is left out when nulls are skipped. */
    fun add(name: String, value: Any?): JsonWriterEncoder {
        if (value == null && skipNulls) return this
        json.name(name)
        return encode(value)
    }

    fun finish() {
        json.flush()
    }
}
