/*
 * Wraps a JSON-over-HTTP portal API. connect posts credentials and keeps the returned session
 * token. The tag calls (bind, unbind, audit, flash) go through requestWithRetry, which connects
 * first when no token is held and retries once after a 401. request builds the URL, sends the body
 * and turns any non-2xx answer into HttpStatusException. Every public call runs on Dispatchers.IO,
 * and all of them share the volatile sessionToken.
 */
package com.dalrefen.esl

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PortalApiClient(
    var baseUrl: String = "https://esl.portal.example"
) {
    /** When set, "portal_url" and "portal_port" name the server, read on every request. */
    private var prefs: SharedPreferences? = null

    /**
     * With prefs set, request ignores baseUrl and builds an http URL from the stored host and
     * port.
     */
    constructor(prefs: SharedPreferences) : this() {
        this.prefs = prefs
    }

    private val gson = Gson()
    @Volatile
    private var sessionToken: String? = null

    suspend fun connect(username: String = "", password: String = ""): String = withContext(Dispatchers.IO) {
        val body = gson.toJson(mapOf("username" to username, "password" to password))
        val resp = request("POST", "/api/v1/auth/connect", body, authRequired = false)
        // Gson reads untyped JSON numbers as Double, so a numeric token would become text such as
        // "42.0".
        val map = gson.fromJson<Map<String, Any>>(resp, object : TypeToken<Map<String, Any>>() {}.type)
        val token = map["session_token"]?.toString().orEmpty()
        // A missing or blank token fails here, so sessionToken keeps its previous value.
        if (token.isBlank()) throw IOException("El servidor no devolvió session_token")
        sessionToken = token
        token
    }

    suspend fun bindTag(storeId: String, itemBarcode: String, tagCode: String): BindResult = withContext(Dispatchers.IO) {
        val payload = gson.toJson(
            mapOf(
                "external_store_id" to storeId,
                "item_barcode" to itemBarcode,
                "tag_code" to tagCode,
                "auto_sync_price" to true
            )
        )
        val resp = requestWithRetry("POST", "/api/v1/tags/bind", payload)
        gson.fromJson(resp, BindResult::class.java)
    }

    suspend fun unbindTag(storeId: String, tagCode: String): Map<String, Any?> = withContext(Dispatchers.IO) {
        val payload = gson.toJson(mapOf("external_store_id" to storeId, "tag_codes" to listOf(tagCode)))
        val resp = requestWithRetry("POST", "/api/v1/tags/unbind", payload)
        gson.fromJson(resp, object : TypeToken<Map<String, Any?>>() {}.type)
    }

    suspend fun auditTag(tagCode: String): AuditResult = withContext(Dispatchers.IO) {
        // Form-style encoding keeps the code a single path segment, so "A B/1" becomes "A+B%2F1".
        val safe = URLEncoder.encode(tagCode, "UTF-8")
        val resp = requestWithRetry("GET", "/api/v1/tags/$safe", null)
        gson.fromJson(resp, AuditResult::class.java)
    }

    suspend fun flashLed(storeId: String, tagCode: String, color: Int): Map<String, Any?> = withContext(Dispatchers.IO) {
        val payload = gson.toJson(
            mapOf(
                "external_store_id" to storeId,
                "tag_codes" to listOf(tagCode),
                "color" to color,
                "seconds" to 30
            )
        )
        val resp = requestWithRetry("POST", "/api/v1/tags/flash", payload)
        gson.fromJson(resp, object : TypeToken<Map<String, Any?>>() {}.type)
    }

    // Connects on first use and reconnects once when the server answers 401.
    private suspend fun requestWithRetry(method: String, path: String, jsonBody: String?): String {
        // Calls connect with empty username and password.
        if (sessionToken == null) connect()
        return try {
            request(method, path, jsonBody, authRequired = true)
        } catch (e: HttpStatusException) {
            // Only 401 is retried, and only once; a second failure from the retried request
            // propagates to the caller.
            if (e.statusCode == 401) {
                connect()
                request(method, path, jsonBody, authRequired = true)
            } else {
                throw e
            }
        }
    }

    private fun request(method: String, path: String, jsonBody: String?, authRequired: Boolean): String {
        val base = prefs?.let { "http://${it.getString("portal_url", "192.168.100.236")}:${it.getString("portal_port", "5000")}" } ?: baseUrl
        val normalizedBase = base.trim().trimEnd('/')
        val conn = (URL("$normalizedBase$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12000
            readTimeout = 15000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // A null or blank token sends no Authorization header at all, so connect's own call
            // never carries one.
            if (authRequired && !sessionToken.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $sessionToken")
            }
        }
        // GET calls pass null, so no output stream is opened for them.
        if (jsonBody != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
        }

        val code = conn.responseCode
        // errorStream can be null; text is then empty and the message falls back to "HTTP 404",
        // for example.
        val stream: InputStream? = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (code !in 200..299) {
            throw HttpStatusException(code, if (text.isBlank()) "HTTP $code" else text)
        }
        return text
    }

    /**
     * The message combines the code and the detail text, such as "HTTP 401: HTTP 401" when the
     * body was empty.
     */
    class HttpStatusException(val statusCode: Int, message: String) : IOException("HTTP $statusCode: $message")
}
