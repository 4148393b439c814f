// Stand-in for the unavailable backend (device API, licence server, question server), used by
// local runs and tests. It is NOT the real service: it serves only the paths the app's clients
// call, on 127.0.0.1; the question bank comes from a local JSON file, heartbeats are kept in
// memory, and the licence part always refuses (no activation, no trial, every device unlicensed).
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(
    private val questionsFile: File = File("stubs/questions.json"),
    private val clockOffsetMs: Long = 0L,
) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val reports = ConcurrentHashMap<String, JSONObject>()
    private val heartbeats = AtomicInteger(0)

    /** Number of heartbeats accepted so far. */
    val heartbeatCount: Int
        get() = heartbeats.get()

    /** Binds 127.0.0.1 only; port 0 picks a free port. Returns "http://127.0.0.1:<port>". */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val pool = Executors.newFixedThreadPool(4)
        http.executor = pool
        http.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                runCatching { send(exchange, 500, fail("服务器内部错误")) }
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        executor = pool
        return "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Last heartbeat body kept for that device, or null if none arrived. */
    fun lastReport(deviceUuid: String): JSONObject? = reports[deviceUuid]

    private fun now(): Long = System.currentTimeMillis() + clockOffsetMs

    private fun route(exchange: HttpExchange) {
        val method = exchange.requestMethod.uppercase()
        when (method to exchange.requestURI.path) {
            "GET" to "/api/v1/questions/batch" -> questions(exchange)
            "POST" to "/api/v1/devices/heartbeat" -> heartbeat(exchange)
            "POST" to "/api/v1/activation/activate" ->
                send(exchange, 403, fail("授权码无效或已被使用"))
            "POST" to "/api/v1/activation/trial" ->
                send(exchange, 403, fail("服务器未开放试用登记"))
            "GET" to "/api/v1/activation/status" -> send(
                exchange,
                200,
                JSONObject()
                    .put("success", true)
                    .put("message", "该设备未授权")
                    .put("data", JSONObject().put("status", "unlicensed"))
                    .put("server_time", now()),
            )
            else -> send(exchange, 404, fail("not found"))
        }
    }

    private fun questions(exchange: HttpExchange) {
        val limit = query(exchange)["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: 1000
        // The file is read on every request so edits show up without a restart.
        val all = try {
            JSONObject(questionsFile.readText(Charsets.UTF_8)).getJSONArray("questions")
        } catch (e: Exception) {
            send(exchange, 500, fail("题库文件不可用"))
            return
        }
        val published = JSONArray()
        for (i in 0 until all.length()) {
            if (published.length() >= limit) break
            val item = all.optJSONObject(i) ?: continue
            if (item.optString("status") == "published") published.put(item)
        }
        send(
            exchange,
            200,
            JSONObject()
                .put("success", true)
                .put("data", JSONObject().put("questions", published)),
        )
    }

    private fun heartbeat(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = try {
            JSONObject(text)
        } catch (e: Exception) {
            send(exchange, 400, fail("请求体不是有效的 JSON"))
            return
        }
        val deviceUuid = body.optString("device_uuid").trim()
        if (deviceUuid.isEmpty()) {
            send(exchange, 400, fail("缺少 device_uuid"))
            return
        }
        reports[deviceUuid] = body
        heartbeats.incrementAndGet()
        send(exchange, 200, JSONObject().put("success", true).put("timestamp", now()))
    }

    private fun query(exchange: HttpExchange): Map<String, String> {
        val raw = exchange.requestURI.rawQuery ?: return emptyMap()
        return raw.split('&').filter { it.isNotEmpty() }.associate { pair ->
            val key = pair.substringBefore('=')
            val value = if ('=' in pair) pair.substringAfter('=') else ""
            decode(key) to decode(value)
        }
    }

    // A malformed escape is kept as it came, so a bad limit falls back to the default.
    private fun decode(s: String): String = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    private fun fail(message: String): JSONObject =
        JSONObject().put("success", false).put("message", message)

    private fun send(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Standalone: port from args[0] (default 8790); prints the base URL and runs until killed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8790
    val stub = BackendStub()
    println(stub.start(port))
    Thread.currentThread().join()
}
