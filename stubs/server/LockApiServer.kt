// Stand-in for the lock API server (a server that can't be had here): a small working replacement.
// A JDK HTTP server on 127.0.0.1 serves the eight paths of HttpUtil2 from one data file of apps and
// users with their device keys (in DeviceKey's JSON names); it issues app tokens, answers each
// user's keys, and stores the unlock records, history and battery levels it is sent. Every answer
// is {"err": 0, ...} or a non-zero err with a msg. Start it alone with the command in the README.
package stubs.server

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

class LockApiServer(dataFile: File, private var port: Int = 0) {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val appTokens = ConcurrentHashMap<String, String>()
    private var server: HttpServer? = null

    /** Each unlock record as sent, with the path it came on and the user it names. */
    val unlockRecords = CopyOnWriteArrayList<Map<String, String>>()
    /** Each record of the pushed backlogs. */
    val history = CopyOnWriteArrayList<String>()
    val batteryLevels = ConcurrentHashMap<String, Int>()
    /** The path of each request, in the order they came. */
    val requests = CopyOnWriteArrayList<String>()
    val apiRoot get() = "http://127.0.0.1:$port"

    /** Starts on the given port, or on a free one that later starts keep. */
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use { reply(it, answer(it.requestURI.path, form(it))) } }
            start()
        }
        port = server!!.address.port
    }

    fun stop() = server?.stop(0)

    private fun answer(path: String, form: Map<String, String>): JsonObject {
        requests.add(path)
        if (path == "/api/v2/app/get_token") {
            val app = data.getAsJsonArray("apps").map { it.asJsonObject }
                .find { it["app_id"].asString == form["app_id"] && it["app_secret"].asString == form["app_secret"] }
                ?: return failure(1, "unknown app or wrong secret")
            val token = UUID.randomUUID().toString()
            appTokens[token] = app["app_id"].asString
            return success().apply { addProperty("token", token) }
        }
        // The user's own calls carry the user id as their token; the app's carry its token and user_id.
        val userId = if (path.startsWith("/api/v2/")) form["user_id"].takeIf { appTokens.containsKey(form["token"]) } else form["token"]
        val user = data.getAsJsonArray("users").map { it.asJsonObject }.find { it["user_id"].asString == userId }
            ?: return failure(2, "unknown token or user")
        when (path) {
            "/api/user/devices_and_keys", "/api/v2/user/devices_and_keys" -> return success().apply { add("devices", user["devices"]) }
            "/push_record", "/api/v2/record/add" -> unlockRecords.add(form + mapOf("path" to path, "user" to userId!!))
            "/history/push/record", "/api/v2/history/push/record" -> history.addAll(form.getValue("records").split(";"))
            "/update_device_battery" -> batteryLevels[form.getValue("device_id")] = form.getValue("battery").toInt()
            else -> return failure(404, "no such path")
        }
        return success()
    }

    private fun success() = JsonObject().apply { addProperty("err", 0) }

    private fun failure(err: Int, msg: String) = JsonObject().apply { addProperty("err", err); addProperty("msg", msg) }

    private fun form(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.readBytes().decodeToString().split("&").filter { it.isNotEmpty() }.associate {
            val (name, value) = it.split("=", limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") }
            name to value
        }

    private fun reply(exchange: HttpExchange, answer: JsonObject) {
        val body = Gson().toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}

/** Starts the server alone: arguments are the data file and, if given, the port. */
fun main(args: Array<String>) {
    val server = LockApiServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 0)
    server.start()
    println("lock API server stand-in at ${server.apiRoot}")
}
