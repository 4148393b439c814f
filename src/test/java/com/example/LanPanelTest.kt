package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.example.data.entity.AnswerRecordEntity
import com.example.domain.lan.LanPanelServer
import com.example.ui.viewmodel.TvMainViewModel
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LanPanelTest {
    init { freshApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The message getter parses the body as JSON, so it is only used on /api replies, not on the
     * page at "/".
     */
    private class Reply(val code: Int, val body: String) {
        val message: String get() = JSONObject(body).getString("message")
    }

    private fun startedApp(): TvMainViewModel = rule.activity.started().also {
        // A null lanUrl means the panel did not start, most likely because the port is already in
        // use.
        checkNotNull(it.state().lanUrl) { "panel not started: port ${LanPanelServer.PORT} taken?" }
    }

    private fun request(path: String, form: String? = null): Reply {
        val conn = URL("http://127.0.0.1:${LanPanelServer.PORT}$path").openConnection() as HttpURLConnection
        conn.setRequestProperty("Accept", "application/json")
        if (form != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            // Kotlin's toByteArray defaults to UTF-8, matching the charset in the Content-Type
            // header.
            conn.outputStream.use { it.write(form.toByteArray()) }
        }
        return try {
            // HttpURLConnection throws when inputStream is read for a 4xx or 5xx status, so those
            // bodies come from errorStream.
            val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
            Reply(conn.responseCode, stream.use { it.readBytes().toString(Charsets.UTF_8) })
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Settings fields that never change between requests; callers prepend pin and intervalMinutes,
     * the only values that vary.
     */
    private val settingsForm = "isLockEnabled=on&dailyLimitMinutes=120&initialQuestionCount=3&answerTimeoutSeconds=60&selectedGrade=3"

    @Test
    fun panelShowsTodaysReportAndRunsTheParentActions() {
        val vm = startedApp()
        val url = vm.state().lanUrl!!
        assertTrue(url, url.endsWith(":${LanPanelServer.PORT}/"))
        rule.onNodeWithText(url).assertExists()
        // After this call, requests with pin=123456 are accepted.
        vm.setPin()
        runBlocking {
            // One correct answer today, so the page must report one right out of one.
            db.answerRecordDao().insert(
                AnswerRecordEntity(questionId = 1, questionText = "3 + 5 = ？", subject = "MATH", userAnswer = "B",
                    isCorrect = true, timeSpentSeconds = 5)
            )
        }

        val page = request("/")
        assertEquals(200, page.code)
        assertTrue(page.body.contains("今日答对 1 / 1 题"))

        assertEquals(200, request("/api/lock-now", "pin=123456").code)
        waitFor { vm.state().isLocked }

        assertEquals(200, request("/api/emergency-unlock", "pin=123456").code)
        waitFor { !vm.state().isLocked }

        assertEquals("已临时解锁 30 分钟", request("/api/temp-unlock", "pin=123456&minutes=30").message)
        // Both the live state and the stored deadline must show the temp unlock.
        waitFor { vm.state().isTempUnlocked && stored().tempUnlockUntil > System.currentTimeMillis() }
        assertEquals(30, vm.state().tempUnlockMinutesRemaining)

        assertEquals("设置已保存", request("/api/settings", "pin=123456&intervalMinutes=45&$settingsForm").message)
        waitFor { stored().intervalMinutes == 45 }
        // The saved 45 minutes reach the view model as 45 * 60 = 2700 seconds.
        waitFor { vm.state().totalIntervalSeconds == 45 * 60 }
    }

    @Test
    fun panelRefusesWithoutAPinWithAWrongPinAndOnBadInput() {
        val vm = startedApp()
        // With no PIN set, any PIN is refused with its own message.
        val noPin = request("/api/lock-now", "pin=123456")
        assertEquals(403, noPin.code)
        assertEquals("请先在电视上设置家长密码", noPin.message)

        vm.setPin()
        // Snapshot taken before the refused requests; comparing it at the end shows none of them
        // wrote the row.
        val before = stored()
        val wrongPin = request("/api/lock-now", "pin=654321")
        assertEquals(403, wrongPin.code)
        assertEquals("家长密码错误", wrongPin.message)
        assertEquals(403, request("/api/settings", "pin=654321&intervalMinutes=45&$settingsForm").code)

        val badMinutes = request("/api/temp-unlock", "pin=123456&minutes=abc")
        assertEquals(400, badMinutes.code)
        assertEquals("参数错误：minutes", badMinutes.message)
        // An interval of 0 is refused as a bad parameter, not saved.
        val badInterval = request("/api/settings", "pin=123456&intervalMinutes=0&$settingsForm")
        assertEquals(400, badInterval.code)
        assertEquals("参数错误：intervalMinutes", badInterval.message)

        // Runs pending main-thread work, so any change a refused request might have posted would
        // show before the checks.
        ShadowLooper.idleMainLooper()
        assertFalse(vm.state().isLocked || vm.state().isPreparingQuiz || vm.state().isTempUnlocked)
        assertEquals(before, stored())
    }
}
