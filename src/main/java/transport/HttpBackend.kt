package transport

import android.util.Base64
import app.media.TypedDelegate
import encoding.EncodingFailure
import json.EncoderConfig
import json.JsonWriterEncoder
import payload.BatchedRequest
import java.net.URL

/** Uploads batches over HTTP; [encoder] holds the EncoderConfig for a BatchedRequest. */
class HttpBackend(val readTimeoutMillis: Int) {
    val encoder = TypedDelegate(
        30,
        EncoderConfig(
            mapOf(BatchedRequest::class.java to { obj: Any, encoder: JsonWriterEncoder -> encoder.add("logRequest", (obj as BatchedRequest).logRequest) }),
            mapOf(ByteArray::class.java to { obj: Any -> Base64.encodeToString(obj as ByteArray, Base64.NO_WRAP) }),
            { obj: Any, _: JsonWriterEncoder -> throw EncodingFailure("Couldn't find encoder for type " + obj.javaClass.name) },
            true,
        ),
    )
}

/** An upload's status [code], the [redirect] to follow, and how long to wait before the next. */
class SendResult(val code: Int, val redirect: URL?, val nextRequestWaitMillis: Long)

/** Three values and the kind they were made for. */
class ValueTriple(val first: Any?, val second: Any?, val third: Any?, val kind: Int)
