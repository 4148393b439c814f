/*
 * Talks to a license server to activate a license code, start a trial or query a device's status,
 * and returns each outcome as a Result. activate and startTrial post JSON bodies through call,
 * while checkStatus sends a GET. Both routes go through execute, which runs the blocking OkHttp
 * call on the IO dispatcher and turns HTTP errors, a false "success" flag or any thrown exception
 * into a failed Result. Successful payloads are read from the "data" object by parseState. Server
 * timestamps and ISO expiry strings are converted to epoch milliseconds.
 */
package com.example.domain.network

import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object LicenseApiClient {
    /**
     * Built on first use and then shared by every request.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    suspend fun activate(
        code: String,
        deviceUuid: String,
        deviceName: String,
        brand: String,
        model: String,
        appVersion: String,
    ): Result<ServerLicenseState> {
        val body = JSONObject()
            .put("license_code", code)
            .put("device_uuid", deviceUuid)
            .put("device_name", deviceName)
            .put("brand", brand)
            .put("model", model)
            .put("app_version", appVersion)
        return call(path = "/api/v1/activation/activate", body = body)
    }

    suspend fun startTrial(
        deviceUuid: String,
        deviceName: String,
        brand: String,
        model: String,
        appVersion: String,
    ): Result<ServerLicenseState> {
        val body = JSONObject()
            .put("device_uuid", deviceUuid)
            .put("device_name", deviceName)
            .put("brand", brand)
            .put("model", model)
            .put("app_version", appVersion)
        return call(path = "/api/v1/activation/trial", body = body)
    }

    /**
     * A success holding null means the server reports the device as "unlicensed"; any other status
     * is parsed into a state.
     */
    suspend fun checkStatus(deviceUuid: String): Result<ServerLicenseState?> {
        // Encoding keeps characters such as '&' or spaces in the id from breaking the query
        // string.
        val encoded = URLEncoder.encode(deviceUuid, "UTF-8")
        val req = Request.Builder()
            .url("${baseUrl()}/api/v1/activation/status?device_uuid=$encoded")
            .header("Accept", "application/json")
            .get()
            .build()
        return execute(req) { root ->
            val data = root.optJSONObject("data") ?: throw IOException("授权服务器返回格式不正确")
            if (data.optString("status") == "unlicensed") {
                null
            } else {
                parseState(data, root.optString("message"), parseServerTime(root, data))
            }
        }
    }

    private suspend fun call(path: String, body: JSONObject): Result<ServerLicenseState> {
        val req = Request.Builder()
            .url("${baseUrl()}$path")
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .build()
        return execute(req) { root ->
            val data = root.optJSONObject("data") ?: throw IOException("授权服务器返回格式不正确")
            parseState(data, root.optString("message"), parseServerTime(root, data))
        }
    }

    /**
     * The parse lambda runs inside the try, so an IOException it throws for a missing "data"
     * object also becomes a failed Result.
     */
    private suspend fun <T> execute(
        request: Request,
        parse: (JSONObject) -> T,
    ): Result<T> = withContext(Dispatchers.IO) {
        try {
            client.newCall(request).execute().use { response ->
                val bodyText = response.body?.string().orEmpty()
                // A body that is not JSON yields null instead of throwing, so the checks below can
                // still fall back to generic messages.
                val root = runCatching { JSONObject(bodyText) }.getOrNull()
                if (!response.isSuccessful) {
                    // The server's "message" is preferred; for example, a 403 with no message
                    // fails with text that carries the code 403.
                    throw IOException(root?.optString("message").orEmpty().ifBlank { "授权服务器返回 HTTP ${response.code}" })
                }
                if (root == null || !root.optBoolean("success")) {
                    throw IOException(root?.optString("message").orEmpty().ifBlank { "授权服务器返回异常，请稍后重试" })
                }
                Result.success(parse(root))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun parseState(data: JSONObject, fallbackMessage: String, serverTime: Long? = null): ServerLicenseState {
        // Absent fields fall back to a perpetual license with status "activated".
        val licenseType = data.optString("license_type", "perpetual")
        val status = data.optString("status", "activated")
        return ServerLicenseState(
            status = status,
            licenseType = licenseType,
            expiresAt = parseIsoTime(data.optString("expires_at")),
            maxDevices = data.optInt("max_devices", if (licenseType == "trial") 1 else 2).coerceAtLeast(1),
            boundDeviceCount = data.optInt("bound_device_count", 1),
            rsaToken = data.optString("rsa_token"),
            message = fallbackMessage.ifBlank { "授权状态已更新" },
            serverTime = serverTime,
        )
    }

    /**
     * Returns the first positive value in the order data.server_time, root.server_time,
     * root.timestamp, data.timestamp, or null when none is positive.
     */
    private fun parseServerTime(root: JSONObject, data: JSONObject): Long? {
        return listOf(
            data.optLong("server_time", 0L),
            root.optLong("server_time", 0L),
            root.optLong("timestamp", 0L),
            data.optLong("timestamp", 0L),
        ).firstOrNull { it > 0L }
    }

    private fun parseIsoTime(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        // The pattern with milliseconds is tried first; a value without a fractional part fails it
        // and then matches the second pattern, and 'X' accepts either 'Z' or a numeric offset.
        val patterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX")
        patterns.forEach { pattern ->
            try {
                // A new formatter is made on every attempt because SimpleDateFormat is not
                // thread-safe.
                val format = SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                format.parse(value)?.let { return it.time }
            } catch (e: Exception) {
                // Try the next pattern
            }
        }
        return null
    }

    /**
     * The property is read on each request, and trimming the trailing slash stops the paths, which
     * begin with '/', from producing a double slash.
     */
    private fun baseUrl(): String = (System.getProperty("tvguard.backend.url") ?: "https://license.example").trimEnd('/')
}
