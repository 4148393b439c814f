/*
 * Runs an embedded NanoHTTPD server whose serve hook sends every request to handle. GET requests
 * load the settings and a 7-day ParentReport from the repository, then render either an HTML page
 * or a JSON status. POST actions go to handleAction, which checks the PIN, validates the form
 * numbers and calls one of the injected callbacks. Live guard state (lock, time block, countdown,
 * watched seconds) is read from GuardManager and MonotonicTime at request time rather than stored
 * here. start and stop are synchronized around the single httpd field, and every piece of dynamic
 * text put into HTML goes through esc.
 */
package com.example.domain.lan

import android.content.Context
import com.example.data.entity.SettingsEntity
import com.example.data.model.ParentReport
import com.example.data.model.Subject
import com.example.data.repository.AppRepository
import com.example.data.repository.getParentReport
import com.example.domain.schedule.ScheduleEvaluator
import com.example.domain.security.PinSecurityManager
import com.example.domain.time.MonotonicTime
import com.example.domain.timer.GuardManager
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * 局域网家长面板：在 [PORT] 上（所有网卡）提供一个网页和少量 JSON 接口，家长用手机浏览器即可查看
 * 状态、报告并修改设置。
 *
 * - GET / 面板网页；GET /api/status 状态与报告 JSON
 * - POST /api/settings、/api/temp-unlock、/api/lock-now、/api/emergency-unlock：表单提交，
 *   每个都要带 pin 字段，与电视上保存的家长密码比对后才调用对应回调
 *
 * Requests are served on NanoHTTPD's own threads; suspend calls run there with runBlocking and the
 * callbacks are invoked directly from that thread.
 */
class LanPanelServer(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val repository: AppRepository,
    private val onUpdateSettings: (SettingsEntity) -> Unit,
    private val onTempUnlock: (Int) -> Unit,
    private val onLockNow: () -> Unit,
    private val onEmergencyUnlock: () -> Unit,
) {

    companion object {
        /**
         * The port is fixed, so start fails with IOException when another process already holds
         * it.
         */
        const val PORT = 8787
        private const val MIME_HTML = "text/html; charset=utf-8"
        private const val MIME_JSON = "application/json; charset=utf-8"
        private const val MIME_TEXT = "text/plain; charset=utf-8"
        /**
         * The list index is the value stored as selectedGrade, which handleAction limits to 0..6,
         * one per name here.
         */
        private val GRADES = listOf("幼小衔接", "一年级", "二年级", "三年级", "四年级", "五年级", "六年级")
    }

    /** Thrown while reading a form field that is missing, not a number or out of range. */
    private class BadParam(val field: String) : Exception(field)

    /**
     * Volatile because refreshUrl reads it without the lock, from whatever thread calls it.
     */
    @Volatile
    private var httpd: NanoHTTPD? = null

    /**
     * Starts listening and returns the panel URL. A second call while running starts nothing and
     * returns the URL again. Throws IOException when the port is already taken.
     */
    @Synchronized
    fun start(): String? {
        // A server that has stopped on its own is not alive and is replaced by a new one below.
        if (httpd?.isAlive == true) return panelUrl()
        // The anonymous subclass sends every request to handle, on NanoHTTPD's worker thread.
        val server = object : NanoHTTPD(PORT) {
            override fun serve(session: IHTTPSession): Response = handle(session)
        }
        try {
            // The second argument makes NanoHTTPD's listener a daemon thread, so it does not keep
            // the process alive.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        } catch (e: IOException) {
            // Closes the unbound socket NanoHTTPD left behind.
            server.stop()
            // Rethrowing leaves httpd unchanged, so a failed start does not replace the previous
            // value.
            throw e
        }
        // httpd is only assigned after a successful bind, so isAlive checks never see an unbound
        // server.
        httpd = server
        return panelUrl()
    }

    @Synchronized
    fun stop() {
        // Calling stop when nothing is running is a no-op.
        httpd?.stop()
        httpd = null
    }

    /** The URL with the current LAN address, or null when the server is not running. */
    fun refreshUrl(): String? = if (httpd?.isAlive == true) panelUrl() else null

    /**
     * The address is looked up again on each call, so a changed network shows up in the next URL.
     */
    private fun panelUrl(): String = "http://${lanAddress()}:$PORT/"

    /** First non-loopback, non-link-local IPv4 address of an up interface; 127.0.0.1 if none. */
    private fun lanAddress(): String = runCatching {
        // getNetworkInterfaces may return null, which orEmpty covers; runCatching turns a
        // SocketException into the loopback fallback.
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress && !it.isLinkLocalAddress }
            ?.hostAddress
    }.getOrNull() ?: "127.0.0.1"

    // ── 路由 ──

    private fun handle(session: IHTTPSession): Response = try {
        // Paths are matched exactly, so anything other than the listed paths, for example
        // "/index.html", gets a 404.
        val uri = session.uri
        when {
            session.method == Method.GET && uri == "/" -> {
                val (settings, report) = loadState()
                respond(Status.OK, MIME_HTML, renderPage(settings, report))
            }
            session.method == Method.GET && uri == "/api/status" -> {
                val (settings, report) = loadState()
                respond(Status.OK, MIME_JSON, statusJson(settings, report).toString())
            }
            // A GET to one of these action paths, or a POST to "/", falls through to 404.
            session.method == Method.POST && uri in setOf(
                "/api/settings", "/api/temp-unlock", "/api/lock-now", "/api/emergency-unlock"
            ) -> handleAction(session, uri)
            else -> respond(Status.NOT_FOUND, MIME_TEXT, "404 未找到")
        }
    } catch (e: NanoHTTPD.ResponseException) {
        // ResponseException comes from parseBody on a malformed or unreadable body and carries its
        // own status.
        respond(e.status, MIME_TEXT, e.message.orEmpty())
    } catch (e: Exception) {
        // Any other failure, including a repository error, becomes a 500 with no details in the
        // body.
        respond(Status.INTERNAL_ERROR, MIME_TEXT, "服务器错误")
    }

    /**
     * runBlocking on IO holds the NanoHTTPD worker until both reads finish; the report covers 7
     * days and receives the settings just loaded.
     */
    private fun loadState(): Pair<SettingsEntity, ParentReport> = runBlocking(Dispatchers.IO) {
        val settings = repository.getSettingsSync()
        settings to repository.getParentReport(7, settings)
    }

    /** Checks the PIN, then validates the form and calls the matching callback. */
    private fun handleAction(session: IHTTPSession, uri: String): Response {
        // parseBody must run before parameters is read, because it merges the POST form fields
        // into parameters; the map is discarded.
        session.parseBody(HashMap())
        val form = session.parameters
        val html = prefersHtml(session)
        // Settings are loaded fresh for each request, so the PIN check and the copy below use the
        // current row.
        val settings = runBlocking(Dispatchers.IO) { repository.getSettingsSync() }
        // An empty pinHash means no parent PIN has been set, and every action is refused until one
        // is set.
        if (settings.pinHash.isEmpty()) {
            return result(html, Status.FORBIDDEN, false, "请先在电视上设置家长密码")
        }
        // Only the first pin value counts, with surrounding whitespace removed.
        val pin = form["pin"]?.firstOrNull()?.trim().orEmpty()
        if (!PinSecurityManager.verifyPin(pin, settings.pinSalt, settings.pinHash)) {
            return result(html, Status.FORBIDDEN, false, "家长密码错误")
        }
        // Example: intervalMinutes=" 30 " gives 30, while "0" or "abc" throws
        // BadParam("intervalMinutes"). A missing field also throws.
        fun num(name: String, range: IntRange): Int =
            form[name]?.firstOrNull()?.trim()?.toIntOrNull()?.takeIf { it in range } ?: throw BadParam(name)
        // Browsers do not send an unchecked checkbox, so a missing isLockEnabled reads as false;
        // JSON-style clients must send on, true or 1 to keep the lock on.
        val message = try {
            when (uri) {
                "/api/settings" -> {
                    // All values are read before the callback, so bad input changes nothing.
                    val updated = settings.copy(
                        isLockEnabled = form["isLockEnabled"]?.firstOrNull() in setOf("on", "true", "1"),
                        intervalMinutes = num("intervalMinutes", 1..240),
                        dailyLimitMinutes = num("dailyLimitMinutes", 0..1440),
                        initialQuestionCount = num("initialQuestionCount", 1..10),
                        answerTimeoutSeconds = num("answerTimeoutSeconds", 5..600),
                        selectedGrade = num("selectedGrade", 0..6),
                    )
                    // The callback gets the full entity; fields not on the form, such as the
                    // schedule and the PIN, carry over from the loaded row.
                    onUpdateSettings(updated)
                    "设置已保存"
                }
                "/api/temp-unlock" -> {
                    // Accepts 1 to 1440 minutes; the callback decides how this combines with an
                    // unlock already running.
                    val minutes = num("minutes", 1..1440)
                    onTempUnlock(minutes)
                    "已临时解锁 $minutes 分钟"
                }
                "/api/lock-now" -> {
                    // Lock-now and emergency-unlock need only the PIN and read no other fields.
                    onLockNow()
                    "已立即锁定答题"
                }
                else -> {
                    // Only emergency-unlock reaches this branch, because handle admits just these
                    // four paths.
                    onEmergencyUnlock()
                    "已紧急解锁"
                }
            }
        } catch (e: BadParam) {
            // No callback has run at this point, because num throws before the callback line.
            return result(html, Status.BAD_REQUEST, false, "参数错误：${e.field}")
        }
        return result(html, Status.OK, true, message)
    }

    /** True when the Accept header ranks text/html above application/json (a browser form post). */
    private fun prefersHtml(session: IHTTPSession): Boolean {
        // Without an Accept header the reply is JSON.
        val accept = session.headers["accept"] ?: return false
        fun quality(type: String): Double = accept.split(',')
            .map { part -> part.split(';').map { it.trim() } }
            .filter { it.first().equals(type, ignoreCase = true) }
            .maxOfOrNull { params ->
                params.drop(1).firstOrNull { it.startsWith("q=") }?.substring(2)?.toDoubleOrNull() ?: 1.0
            } ?: 0.0
        // A tie, including 0.0 against 0.0, goes to JSON.
        return quality("text/html") > quality("application/json")
    }

    private fun result(html: Boolean, status: Status, success: Boolean, message: String): Response =
        if (html) {
            // The message is escaped before insertion; the link leads back to the panel page.
            respond(status, MIME_HTML, page("<p>${esc(message)}</p><p><a href=\"/\">返回家长面板</a></p>"))
        } else {
            respond(status, MIME_JSON, JSONObject().put("success", success).put("message", message).toString())
        }

    private fun respond(status: Response.IStatus, mime: String, body: String): Response =
        NanoHTTPD.newFixedLengthResponse(status, mime, body)

    // ── 状态与报告 ──

    private fun lockText(): String = when {
        // The codes "daily" and "schedule" get names, an unknown code is shown as is, and null
        // gets a generic label; a time block outranks the quiz lock.
        GuardManager.isTimeBlocked -> "禁止观看（" + when (val reason = GuardManager.blockReason) {
            "daily" -> "已达每日上限"
            "schedule" -> "不在可用时段"
            null -> "时间限制"
            else -> reason
        } + "）"
        GuardManager.isLocked -> "答题锁定中"
        else -> "未锁定"
    }

    /**
     * Any mode other than the two constants, including an unknown one, shows as disabled.
     */
    private fun scheduleText(settings: SettingsEntity): String = when (settings.scheduleMode) {
        ScheduleEvaluator.MODE_CONTROL -> "管控模式：" + ScheduleEvaluator.describe(settings.scheduleSlots)
        ScheduleEvaluator.MODE_ALLOW -> "白名单模式：" + ScheduleEvaluator.describe(settings.scheduleSlots)
        else -> "未启用"
    }

    /**
     * Matches Subject names case-insensitively; an unmatched subject is shown as stored.
     */
    private fun subjectName(subject: String): String =
        Subject.entries.find { it.name.equals(subject, ignoreCase = true) }?.displayName ?: subject

    /**
     * JSONObject.NULL keeps a "blockReason" key with a null value, because put with a plain null
     * removes the key.
     */
    private fun statusJson(settings: SettingsEntity, report: ParentReport): JSONObject = JSONObject()
        .put("todayWatchedSeconds", GuardManager.todayWatchedSeconds)
        .put("dailyLimitMinutes", settings.dailyLimitMinutes)
        .put("isLocked", GuardManager.isLocked)
        .put("isTimeBlocked", GuardManager.isTimeBlocked)
        .put("blockReason", GuardManager.blockReason ?: JSONObject.NULL)
        .put("lockState", lockText())
        .put("isTempUnlocked", MonotonicTime.isTempUnlocked(settings))
        .put("tempUnlockRemainingSeconds", MonotonicTime.tempUnlockRemainingSeconds(settings))
        .put("scheduleMode", settings.scheduleMode)
        .put("scheduleSummary", scheduleText(settings))
        .put("nextQuizSeconds", GuardManager.remainingSeconds)
        .put(
            "settings", JSONObject()
                .put("isLockEnabled", settings.isLockEnabled)
                .put("intervalMinutes", settings.intervalMinutes)
                .put("dailyLimitMinutes", settings.dailyLimitMinutes)
                .put("initialQuestionCount", settings.initialQuestionCount)
                .put("answerTimeoutSeconds", settings.answerTimeoutSeconds)
                .put("selectedGrade", settings.selectedGrade)
        )
        .put(
            "report", JSONObject()
                .put("days", JSONArray(report.days.map {
                    JSONObject().put("day", it.day).put("total", it.total).put("correct", it.correct)
                }))
                .put("todayWatchedSeconds", report.todayWatchedSeconds)
                .put("todayCorrect", report.todayCorrect)
                .put("todayTotal", report.todayTotal)
                .put("wrongTop", JSONArray(report.wrongTop.map {
                    JSONObject().put("questionId", it.questionId).put("question", it.question)
                        .put("subject", it.subject).put("grade", it.grade)
                        .put("wrongCount", it.wrongCount).put("lastWrongAt", it.lastWrongAt)
                }))
                .put("weakPoints", JSONArray(report.weakPoints.map {
                    JSONObject().put("knowledgePoint", it.knowledgePoint).put("count", it.count)
                }))
        )

    // ── 网页 ──

    private fun renderPage(s: SettingsEntity, report: ParentReport): String {
        // The remaining time is rounded up to whole minutes: 61 s shows 2 minutes and 60 s shows
        // 1.
        val tempLeft = MonotonicTime.tempUnlockRemainingSeconds(s)
        val limit = if (s.dailyLimitMinutes > 0) "${s.dailyLimitMinutes} 分钟" else "不限"
        val status = listOf(
            "今日已看" to "${duration(GuardManager.todayWatchedSeconds)} / 每日上限 $limit",
            "锁定状态" to lockText(),
            "临时解锁" to if (tempLeft > 0) "剩余 ${(tempLeft + 59) / 60} 分钟" else "未解锁",
            "可用时段" to scheduleText(s),
            "距下次答题" to duration(GuardManager.remainingSeconds.toLong()),
        )
        // Marks the saved grade as selected; an out-of-range selectedGrade leaves no option
        // selected, so the browser shows the first one.
        val grades = GRADES.mapIndexed { i, name ->
            "<option value=\"$i\"${if (i == s.selectedGrade) " selected" else ""}>${esc(name)}</option>"
        }.joinToString("")
        // All report text reaches the page through table, which escapes every cell.
        val body = StringBuilder()
            .append("<section><h2>当前状态</h2>").append(table(listOf("项目", "内容"), status.map { listOf(it.first, it.second) }))
            .append("</section><section><h2>近 7 天答题</h2><p>今日答对 ${report.todayCorrect} / ${report.todayTotal} 题</p>")
            .append(table(listOf("日期", "答对/答题"), report.days.map { listOf(it.day, "${it.correct}/${it.total}") }))
            .append("<h3>高频错题</h3>")
            .append(table(listOf("题目", "科目", "错误次数"), report.wrongTop.map { listOf(it.question, subjectName(it.subject), it.wrongCount) }))
            .append("<h3>薄弱知识点</h3>")
            .append(table(listOf("知识点", "次数"), report.weakPoints.map { listOf(it.knowledgePoint, it.count) }))
            .append("</section>")
            .append(form("/api/settings", "保存设置", "保存",
                "<label><input type=\"checkbox\" name=\"isLockEnabled\"${if (s.isLockEnabled) " checked" else ""}> 启用答题锁</label>" +
                    numberField("答题间隔（分钟）", "intervalMinutes", 1, 240, s.intervalMinutes) +
                    numberField("每日上限（分钟，0 为不限）", "dailyLimitMinutes", 0, 1440, s.dailyLimitMinutes) +
                    numberField("每次题数", "initialQuestionCount", 1, 10, s.initialQuestionCount) +
                    numberField("答题限时（秒）", "answerTimeoutSeconds", 5, 600, s.answerTimeoutSeconds) +
                    "<label>年级 <select name=\"selectedGrade\">$grades</select></label>"))
            .append(form("/api/temp-unlock", "临时解锁", "解锁", numberField("时长（分钟）", "minutes", 1, 1440, 30)))
            .append(form("/api/lock-now", "立即锁定", "立即锁定答题", ""))
            .append(form("/api/emergency-unlock", "紧急解锁", "紧急解锁", ""))
        return page(body.toString())
    }

    /**
     * body is inserted without escaping, so callers must pass text that is already escaped.
     */
    private fun page(body: String): String =
        "<!DOCTYPE html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>家长面板</title><style>" +
            "body{font-family:sans-serif;max-width:720px;margin:0 auto;padding:12px;background:#f4f4f4;color:#222}" +
            "section{background:#fff;border-radius:8px;padding:8px 16px;margin:12px 0}" +
            "table{border-collapse:collapse;width:100%}th,td{border-bottom:1px solid #ddd;padding:4px;text-align:left}" +
            "label{display:block;margin:8px 0}input,select,button{font-size:1em;padding:4px}" +
            "</style></head><body><h1>家长面板</h1>$body</body></html>"

    /**
     * With no rows, the header is dropped and a placeholder paragraph is shown instead.
     */
    private fun table(head: List<String>, rows: List<List<Any>>): String {
        if (rows.isEmpty()) return "<p>暂无数据</p>"
        val th = head.joinToString("") { "<th>${esc(it)}</th>" }
        // Cells may be any value; each one is converted with toString inside esc.
        val tr = rows.joinToString("") { row -> "<tr>" + row.joinToString("") { "<td>${esc(it)}</td>" } + "</tr>" }
        return "<table><tr>$th</tr>$tr</table>"
    }

    /**
     * action and fields are inserted unescaped, and every call passes fixed strings. The required
     * pin field makes each form post a PIN.
     */
    private fun form(action: String, title: String, button: String, fields: String): String =
        "<section><h2>${esc(title)}</h2><form method=\"post\" action=\"$action\">$fields" +
            "<label>家长密码 <input type=\"password\" name=\"pin\" inputmode=\"numeric\" required></label>" +
            "<button type=\"submit\">${esc(button)}</button></form></section>"

    /**
     * The browser min and max mirror the num ranges in handleAction, which is where the limits are
     * actually enforced.
     */
    private fun numberField(label: String, name: String, min: Int, max: Int, value: Int): String =
        "<label>${esc(label)} <input type=\"number\" name=\"$name\" min=\"$min\" max=\"$max\" value=\"$value\" required></label>"

    /**
     * Example: 3725 gives "1 小时 2 分钟" (seconds are dropped), 125 gives "2 分 5 秒", and a negative
     * value shows as 0 秒.
     */
    private fun duration(seconds: Long): String {
        val s = seconds.coerceAtLeast(0L)
        return when {
            s >= 3600 -> "${s / 3600} 小时 ${s % 3600 / 60} 分钟"
            s >= 60 -> "${s / 60} 分 ${s % 60} 秒"
            else -> "$s 秒"
        }
    }

    /**
     * & is replaced first so the entities added by the later replacements are not escaped twice; a
     * null value renders as "null".
     */
    private fun esc(value: Any?): String = value.toString()
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")
}
