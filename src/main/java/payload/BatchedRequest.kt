package payload

import android.util.JsonReader
import java.io.Reader

/** A batch of log requests sent in one upload. */
class BatchedRequest(val logRequest: List<Any?>)

/** The server's answer to an upload. */
class LogResponse(val nextRequestWaitMillis: Long) {
    companion object {
        /** Reads the JSON response; nextRequestWaitMillis is a number or a numeric string, absent means 0. */
        fun parse(reader: Reader): LogResponse {
            val json = JsonReader(reader)
            var nextRequestWaitMillis = 0L
            json.beginObject()
            while (json.hasNext()) {
                if (json.nextName() == "nextRequestWaitMillis") nextRequestWaitMillis = json.nextLong() else json.skipValue()
            }
            json.endObject()
            return LogResponse(nextRequestWaitMillis)
        }
    }
}
