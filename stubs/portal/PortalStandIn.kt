// Stand-in for the ESL portal that PortalApiClient talks to, which can't be had here: a small HTTP
// server on this machine that issues session tokens, binds labels to the items listed in items.csv
// (barcode, title, price, spec) for a store, answers audits, unbinds labels and records LED
// flashes. Tests and the start (StartApp) run it themselves. It prints each request it handles.
package portal

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PortalStandIn(itemsFile: File = File("stubs/portal/items.csv")) {
    data class Item(val itemTitle: String, val price: Double, val spec: String)
    data class Flash(val storeId: String, val tagCodes: List<String>, val color: Int, val seconds: Int)

    private val gson = Gson()
    private val items = itemsFile.readLines().drop(1).filter { it.isNotBlank() }.associate { line ->
        val (barcode, title, price, spec) = line.split(",", limit = 4)
        barcode to Item(title, price.toDouble(), spec)
    }
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    /** Label → (store, item barcode). */
    private val bindings = ConcurrentHashMap<String, Pair<String, String>>()
    /** Every LED flash asked for. */
    val flashes = CopyOnWriteArrayList<Flash>()
    /** "METHOD path status" of every request handled, in order. */
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { handle(it) }
        start()
    }
    val port get() = server.address.port
    val url get() = "http://127.0.0.1:$port"

    fun stop() = server.stop(0)

    /** Forgets every session token issued, as a restarted portal does. */
    fun forgetSessions() = tokens.clear()

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = exchange.requestURI.rawPath
        println("portal: ${exchange.requestMethod} $path $body")
        val (status, answer) = try {
            route(exchange, path, body)
        } catch (e: RuntimeException) {
            400 to mapOf("message" to "Petición inválida: ${e.message}")
        }
        requests += "${exchange.requestMethod} $path $status"
        val bytes = gson.toJson(answer).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange, path: String, body: String): Pair<Int, Any> {
        val method = exchange.requestMethod
        if (method == "POST" && path == "/api/v1/auth/connect") {
            val token = UUID.randomUUID().toString()
            tokens += token
            return 200 to mapOf("session_token" to token)
        }
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.removePrefix("Bearer ") !in tokens) {
            return 401 to mapOf("message" to "Sesión no válida")
        }
        val json = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
        return when {
            method == "POST" && path == "/api/v1/tags/bind" -> bind(json)
            method == "POST" && path == "/api/v1/tags/flash" -> onBoundTags(json) { store, tags ->
                val flash = Flash(store, tags, json["color"].asInt, json["seconds"].asInt)
                flashes += flash
                mapOf("code" to 0, "tag_codes" to tags, "color" to flash.color)
            }
            method == "POST" && path == "/api/v1/tags/unbind" -> onBoundTags(json) { _, tags ->
                tags.forEach { bindings.remove(it) }
                mapOf("code" to 0, "tag_codes" to tags)
            }
            method == "GET" && path.startsWith("/api/v1/tags/") -> {
                val tag = URLDecoder.decode(path.removePrefix("/api/v1/tags/"), "UTF-8")
                200 to mapOf("tag_code" to tag, "item" to bindings[tag]?.let { items[it.second] })
            }
            else -> 404 to mapOf("message" to "No existe: $method $path")
        }
    }

    private fun bind(json: JsonObject): Pair<Int, Any> {
        val store = json["external_store_id"].asString
        val barcode = json["item_barcode"].asString
        val tag = json["tag_code"].asString
        val item = items[barcode] ?: return 404 to mapOf("message" to "Artículo desconocido: $barcode")
        bindings[tag] = store to barcode
        val price = if (json["auto_sync_price"]?.asBoolean == true) item.price else null
        return 200 to mapOf("code" to 0, "tag_code" to tag, "item_barcode" to barcode, "synced_price" to price)
    }

    // Acts on the labels named when each of them is bound in that store.
    private fun onBoundTags(json: JsonObject, action: (String, List<String>) -> Any): Pair<Int, Any> {
        val store = json["external_store_id"].asString
        val tags = json["tag_codes"].asJsonArray.map { it.asString }
        val unknown = tags.filter { bindings[it]?.first != store }
        if (unknown.isNotEmpty()) return 404 to mapOf("message" to "Fleje desconocido en la tienda $store: ${unknown.joinToString()}")
        return 200 to action(store, tags)
    }
}
