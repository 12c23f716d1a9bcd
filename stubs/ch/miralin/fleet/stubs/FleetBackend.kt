// STAND-IN for the fleet backend, which cannot be had here: a small HTTP server on this machine
// (127.0.0.1, a free port) answering the five api/fleet-admin/* paths and the version document
// from the data it is given (sample: stubs/sample-data.json, keys me, overview, orders, version).
// It refuses api calls without a Bearer token (401). The app reaches it through the base-URL
// setting `fleet.baseUrl` = [baseUrl].
package ch.miralin.fleet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class FleetBackend(@Volatile var data: JsonObject) {

    constructor(dataFile: File) : this(Json.parseToJsonElement(dataFile.readText()).jsonObject)

    /** The push tokens registered through fcm-register. */
    val pushTokens = CopyOnWriteArrayList<String>()

    /** The web tokens minted through web-token. */
    val webTokens = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex -> ex.use { answer(it) } }
        server.start()
    }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        val post = ex.requestMethod == "POST"
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val bearer = if (auth.startsWith("Bearer ")) auth.substring(7).trim() else ""
        val body: JsonElement? = when {
            path == "app-version.json" -> data["version"]
            !path.startsWith("api/fleet-admin/") -> null
            bearer.isEmpty() -> return send(ex, 401, error("missing bearer token"))
            path.endsWith("/me") && !post -> data["me"]
            path.endsWith("/overview") && !post -> data["overview"]
            path.endsWith("/orders") && !post -> orders(query(ex))
            path.endsWith("/fcm-register") && post -> register(ex)
            path.endsWith("/web-token") && post -> webToken()
            else -> null
        }
        if (body == null) send(ex, 404, error("not found: $path")) else send(ex, 200, body)
    }

    private fun orders(query: Map<String, String>): JsonObject {
        val status = query["status"]
        val all = data["orders"]?.jsonArray.orEmpty().filter {
            status.isNullOrEmpty() || (it.jsonObject["status"] as? JsonPrimitive)?.content == status
        }
        val limit = query["limit"]?.toIntOrNull() ?: 50
        return buildJsonObject {
            put("orders", JsonArray(all.take(limit.coerceAtLeast(0))))
            put("total", all.size)
        }
    }

    private fun register(ex: HttpExchange): JsonObject {
        val token = runCatching {
            Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject["token"]!!.jsonPrimitive.content
        }.getOrDefault("")
        if (token.isNotBlank()) pushTokens += token
        return buildJsonObject { put("ok", token.isNotBlank()) }
    }

    private fun webToken(): JsonObject {
        val token = "web-" + UUID.randomUUID()
        webTokens += token
        return buildJsonObject { put("token", token) }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun error(message: String) = buildJsonObject { put("error", message) }

    private fun send(ex: HttpExchange, code: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
