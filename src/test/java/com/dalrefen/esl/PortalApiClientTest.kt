package com.dalrefen.esl

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import portal.PortalStandIn

@RunWith(RobolectricTestRunner::class)
class PortalApiClientTest {
    private val portal = PortalStandIn()
    /**
     * The first test's log expects single-slash paths, so the client must join this base URL,
     * which ends in a slash, without doubling it.
     */
    private val client = PortalApiClient(portal.url + "/")

    @After
    fun stop() = portal.stop()

    @Test
    fun connectsOnFirstUseSendsBearerAndKeepsSlashInsideTheLabelSegment() = runBlocking {
        assertEquals(4590.0, client.bindTag("S1", "7702001043452", "A/1").synced_price)
        assertEquals("Arroz Diana 1 kg", client.auditTag("A/1").item?.get("itemTitle"))
        assertEquals(listOf("POST /api/v1/auth/connect 200", "POST /api/v1/tags/bind 200", "GET /api/v1/tags/A%2F1 200"), portal.requests)
    }

    @Test
    fun reconnectsAndRetriesOnceWhenTheSessionIsRefused() = runBlocking {
        client.connect()
        portal.forgetSessions()
        assertEquals(null, client.auditTag("Z9").item)
        // drop(1) skips the explicit connect above. The forgotten token then gets a 401, followed
        // by one reconnect and a successful retry.
        assertEquals(listOf("GET /api/v1/tags/Z9 401", "POST /api/v1/auth/connect 200", "GET /api/v1/tags/Z9 200"), portal.requests.drop(1))
    }

    @Test
    fun errorBodyOfTheRefusalIsTheMessage() {
        val e = assertThrows(PortalApiClient.HttpStatusException::class.java) { runBlocking { client.unbindTag("S1", "Q1") } }
        assertEquals(404, e.statusCode)
        assertEquals("HTTP 404: {\"message\":\"Fleje desconocido en la tienda S1: Q1\"}", e.message)
    }

    /** A portal that issues [token] and refuses every other call with an empty 401; it logs the paths asked. */
    private fun refusingPortal(token: String, calls: MutableList<String>) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            calls += exchange.requestURI.path
            val body = if (exchange.requestURI.path.endsWith("/connect")) "{\"session_token\":\"$token\"}".toByteArray() else ByteArray(0)
            exchange.sendResponseHeaders(if (body.isEmpty()) 401 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @Test
    fun secondRefusalIsAnErrorWithTheCode() {
        val calls = mutableListOf<String>()
        val server = refusingPortal("t1", calls)
        val client = PortalApiClient("http://127.0.0.1:${server.address.port}")
        val e = assertThrows(PortalApiClient.HttpStatusException::class.java) { runBlocking { client.auditTag("X") } }
        server.stop(0)
        assertEquals("HTTP 401: HTTP 401", e.message)
        // There is exactly one retry: after the second 401 the client gives up instead of
        // connecting again.
        assertEquals(listOf("/api/v1/auth/connect", "/api/v1/tags/X", "/api/v1/auth/connect", "/api/v1/tags/X"), calls)
    }

    @Test
    fun blankSessionTokenIsRefused() {
        val server = refusingPortal(" ", mutableListOf())
        val client = PortalApiClient("http://127.0.0.1:${server.address.port}")
        val e = assertThrows(IOException::class.java) { runBlocking { client.connect() } }
        server.stop(0)
        assertEquals("El servidor no devolvió session_token", e.message)
    }
}
