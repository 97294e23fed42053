/*
 * Runs a loopback HTTP server and sends batches through TypedDelegate over HttpBackend, then
 * checks the request on the wire and the SendResult fields. The /ok handler stores the request
 * headers and unzipped body in volatile fields, which the test thread reads after send returns;
 * /moved answers 302 pointing at /ok, and /broken answers 500.
 */
package app.media

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import payload.BatchedRequest
import transport.HttpBackend
import transport.SendResult
import transport.ValueTriple

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * Port 0 lets the system pick a free port, and url() reads the chosen port back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * These are volatile because the handler writes them on the server's own thread.
     */
    @Volatile private var headers = Headers()
    @Volatile private var body = ""

    init {
        server.createContext("/ok") { exchange ->
            headers = exchange.requestHeaders
            body = GZIPInputStream(exchange.requestBody).reader().readText()
            exchange.responseHeaders.add("Content-Encoding", "gzip")
            // A length of 0 sends a chunked body whose size need not be known first; the wait,
            // sent as the string "2500", is expected back as the number 2500.
            exchange.sendResponseHeaders(200, 0)
            GZIPOutputStream(exchange.responseBody).use { it.write("{\"nextRequestWaitMillis\":\"2500\"}".toByteArray()) }
        }
        server.createContext("/moved") { exchange ->
            exchange.responseHeaders.add("Location", url("/ok").toString())
            reply(exchange, 302)
        }
        server.createContext("/broken") { exchange -> reply(exchange, 500) }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun reply(exchange: HttpExchange, code: Int) {
        // The request body is drained before answering, and a length of -1 means the response has
        // no body.
        exchange.requestBody.readBytes()
        exchange.sendResponseHeaders(code, -1)
        exchange.close()
    }

    private fun url(path: String, port: Int = server.address.port) = URL("http://127.0.0.1:$port$path")

    private fun send(url: URL, batch: BatchedRequest, apiKey: String? = null): SendResult =
        TypedDelegate(40, HttpBackend(5000)).send(ValueTriple(url, batch, apiKey, 40))

    private fun assertResult(code: Int, redirect: URL?, wait: Long, result: SendResult) {
        assertEquals(code, result.code)
        assertEquals(redirect?.toString(), result.redirect?.toString())
        assertEquals(wait, result.nextRequestWaitMillis)
    }

    @Test
    fun postsTheBatchAsGzippedJson() {
        val first = mapOf("source" to "app", "count" to 7, "payload" to byteArrayOf(1, 2, 3), "missing" to null)
        val result = send(url("/ok"), BatchedRequest(listOf(first, mapOf("source" to "second"))), "key-1")
        assertResult(200, null, 2500, result)
        assertEquals("gzip", headers.getFirst("Content-Encoding"))
        assertEquals("application/json", headers.getFirst("Content-Type"))
        assertEquals("key-1", headers.getFirst("X-Goog-Api-Key"))
        // The null entry is dropped, and the bytes 1, 2, 3 appear as their Base64 form AQID.
        assertEquals("{\"logRequest\":[{\"source\":\"app\",\"count\":7,\"payload\":\"AQID\"},{\"source\":\"second\"}]}", body)
        send(url("/ok"), BatchedRequest(emptyList()))
        // The headers are replaced on every request, so this checks that the second send, which
        // has no key, sets no key header.
        assertNull(headers.getFirst("X-Goog-Api-Key"))
    }

    @Test
    fun redirectsAndFailuresReturnTheirCodes() {
        assertResult(302, url("/ok"), 0, send(url("/moved"), BatchedRequest(emptyList())))
        assertResult(500, null, 0, send(url("/broken"), BatchedRequest(emptyList())))
        assertResult(400, null, 0, send(url("/ok"), BatchedRequest(listOf(Any()))))
        // The socket is closed at once, so nothing listens on its port, and the failed connection
        // is expected back as 500.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertResult(500, null, 0, send(url("/ok", closedPort), BatchedRequest(emptyList())))
    }
}
