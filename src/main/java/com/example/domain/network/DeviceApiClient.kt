/*
 * Posts one JSON heartbeat for a device to the backend and maps the reply to a Result carrying the
 * server timestamp. The call runs on Dispatchers.IO with a shared, lazily built OkHttpClient, and
 * every failure, whether network or server-side, comes back as Result.failure rather than as a
 * thrown exception.
 */
package com.example.domain.network

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 后端客户端：上报设备心跳状态。
 */
object DeviceApiClient {

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    suspend fun heartbeat(
        deviceUuid: String,
        appVersion: String,
        capabilities: JSONObject,
        enforcementLevel: String,
        scheduleMode: String,
        report: JSONObject,
    ): Result<Long?> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject()
                .put("device_uuid", deviceUuid)
                .put("app_version", appVersion)
                .put("capabilities", capabilities)
                .put("enforcement_level", enforcementLevel)
                .put("schedule_mode", scheduleMode)
                .put("report", report)

            val url = "${(System.getProperty("tvguard.backend.url") ?: "https://api.example").trimEnd('/')}/api/v1/devices/heartbeat"
            val req = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody(JSON_MEDIA))
                .build()

            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A body that is not JSON gives null here, which the next check treats as a
                // failure even on HTTP 200.
                val json = runCatching { JSONObject(text) }.getOrNull()
                if (!resp.isSuccessful || json == null || !json.optBoolean("success")) {
                    // The server's message is preferred; a blank one falls back to the status
                    // text, so a 500 with an empty body gives "心跳上报失败 HTTP 500".
                    val msg = json?.optString("message").orEmpty().ifBlank { "心跳上报失败 HTTP ${resp.code}" }
                    throw IOException(msg)
                }
                val ts = json.optLong("timestamp", 0L)
                // A missing, zero or negative timestamp still counts as success but yields null.
                Result.success(if (ts <= 0L) null else ts)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
