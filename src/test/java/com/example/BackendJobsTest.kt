/*
 * Runs the activity against local HTTP stubs and checks the network-backed jobs: licence
 * activation and refresh, server question sync and how questions are mapped, and the delayed,
 * throttled telemetry upload. withBackend swaps the backend URL system property to one stub for a
 * block and restores it afterwards. questionsFileWithout builds trimmed question files for those
 * stubs. Each test reads results from the view model state and from the stored rows, because the
 * jobs write storage and the state follows it.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.data.entity.AnswerRecordEntity
import com.example.data.entity.QuestionEntity
import com.example.domain.security.LicenseManager
import com.example.stubs.BackendStub
import com.example.ui.viewmodel.TvMainViewModel
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    init { freshApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val tmp = TemporaryFolder()

    private val deviceUuid get() = LicenseManager.getOrCreateDeviceUuid(app)

    private fun serverRows(): List<QuestionEntity> = runBlocking { db.questionDao().getRandomFallbackQuestions("server", 1000) }

    /**
     * Waiting on the state flag before asserting on the dialog keeps the assertion from racing the
     * click's state update.
     */
    private fun openSettings(vm: TvMainViewModel) {
        rule.click("card_settings")
        waitFor { vm.state().isParentalSettingsOpen }
        rule.onNodeWithTag("parental_settings_dialog").assertExists()
    }

    /** Points the clients at [stub] for [block], then back at TestBackend's stand-in. */
    private fun <T> withBackend(stub: BackendStub, block: () -> T): T {
        val original = System.getProperty("tvguard.backend.url")
        // start() returns the stub's URL. The finally block restores the old value and stops the
        // stub even when block throws.
        System.setProperty("tvguard.backend.url", stub.start())
        try {
            return block()
        } finally {
            System.setProperty("tvguard.backend.url", original)
            stub.stop()
        }
    }

    /** stubs/questions.json without the question whose id starts with [idPrefix]. */
    private fun questionsFileWithout(idPrefix: String): File {
        // The path is relative to the test working directory. Every question object is copied
        // except those whose id begins with idPrefix.
        val all = JSONObject(File("stubs/questions.json").readText()).getJSONArray("questions")
        val kept = JSONArray((0 until all.length()).map { all.getJSONObject(it) }.filterNot { it.getString("id").startsWith(idPrefix) })
        // The file lives under the TemporaryFolder rule, so it is removed after the test. With
        // prefix 46baa8c2, one of the twelve mapped questions drops out and a sync stores 11.
        return tmp.newFile().apply { writeText(JSONObject().put("questions", kept).toString()) }
    }

    @Test
    fun licenceDeskRefusesCodesAndTheLocalTrialStaysInForce() {
        val vm = rule.activity.started()
        vm.setPin()
        // A fresh trial has never been registered or checked: the token is empty and the check
        // time is zero.
        val started = runBlocking { db.licenseDao().getLicenseSync()!! }
        assertEquals("trial_active", started.status)
        assertEquals("", started.rsaToken)
        assertEquals(0L, started.lastCheckedAt)

        openSettings(vm)
        rule.onNodeWithText("30 天").assertExists()
        rule.onNodeWithTag("settings_license_code").performScrollTo().performTextInput("bad")
        rule.click("settings_license_activate")
        waitFor { vm.state().toastMessage == "授权码格式错误，标准格式为 XXXX-XXXX-XXXX-XXXX" }

        rule.onNodeWithTag("settings_license_code").performTextClearance()
        // A padded, lowercase code of the right shape draws a different toast from the malformed
        // one, so the spaces and case do not trip the format check and the server's refusal is
        // what shows.
        rule.onNodeWithTag("settings_license_code").performTextInput(" abcd-1234-efgh-5678 ")
        rule.click("settings_license_activate")
        waitFor { vm.state().toastMessage == "授权码无效或已被使用" }
        assertFalse(vm.state().isActivatingLicense)

        val after = runBlocking { db.licenseDao().getLicenseSync()!! }
        assertEquals(started, after)
        assertTrue(vm.state().isLicenseValid)
        assertEquals(30, vm.state().trialDaysRemaining)
    }

    @Test
    fun licenceRefreshShowsTheServerAnswerOrItsFailureAndKeepsTheTrial() {
        val vm = rule.activity.started()
        vm.setPin()
        // The token is written straight to storage so the refresh has a registration to ask about.
        val registered = runBlocking {
            db.licenseDao().getLicenseSync()!!.copy(rsaToken = "token-from-earlier-registration")
                .also { db.licenseDao().insertOrUpdate(it) }
        }
        // Waiting until the view model holds the edited row keeps the refresh from reading the old
        // one.
        waitFor { vm.state().license == registered }
        openSettings(vm)

        rule.click("settings_license_refresh")
        waitFor { vm.state().toastMessage == "该电视尚未在服务端登记授权" }
        vm.clearToast()

        val dead = BackendStub()
        withBackend(dead) {
            // Stopping the stub inside the block leaves the property pointing at a closed local
            // port. The finally in withBackend then stops it a second time.
            dead.stop()
            rule.click("settings_license_refresh")
            waitFor { vm.state().toastMessage != null }
        }
        assertTrue(vm.state().toastMessage!!.contains("127.0.0.1"))

        // Neither the server's answer nor the connection failure changes the stored licence or the
        // trial.
        assertEquals(registered, runBlocking { db.licenseDao().getLicenseSync() })
        assertTrue(vm.state().isLicenseValid)
        assertEquals(30, vm.state().trialDaysRemaining)
    }

    @Test
    fun serverQuestionsSyncAtStartAndFromSettingsReplacingTheRows() {
        val vm = rule.activity.started()
        // The startup sync has already stored 12 server rows and recorded a nonzero sync time.
        assertEquals(12, serverRows().size)
        assertEquals(12, vm.state().serverQuestionCount)
        val firstSyncAt = stored().lastQuestionSyncAt
        assertTrue(firstSyncAt > 0)

        vm.setPin()
        openSettings(vm)
        rule.onNodeWithText("12 道").assertExists()
        rule.click("settings_sync_questions")
        waitFor { vm.state().toastMessage == "服务器题库同步完成，共 12 题" }

        assertEquals(12, serverRows().size)
        // There are as many distinct server ids as rows, so the manual sync replaced the rows
        // instead of adding a second copy.
        assertEquals(12, serverRows().map { it.serverId }.toSet().size)
        assertEquals(12, vm.state().serverQuestionCount)
        assertTrue(stored().lastQuestionSyncAt >= firstSyncAt)
    }

    @Test
    fun serverQuestionsAreMappedByTheClientRules() {
        rule.activity.started()
        val rows = serverRows().associateBy { it.serverId!!.take(8) }
        val trueFalseOptions = """[{"key":"A","text":"正确 √"},{"key":"B","text":"错误 ×"}]"""

        // A fill-in-the-blank item and a science item from the file are not stored. The assertion
        // messages name each case.
        assertFalse("fill_blank", "72d6b606" in rows)
        assertFalse("science", "7849c06d" in rows)

        // A single-choice item keeps its grade, subject, textbook and answer, and its four options
        // are stored as a JSON array.
        val single = rows.getValue("46baa8c2")
        assertEquals(listOf(3, "MATH", "北师大版", "single", "C", "server"),
            listOf(single.grade, single.subject, single.textbook, single.type, single.correctAnswer, single.source))
        assertEquals(4, JSONArray(single.optionsJson).length())

        // Four true/false items, two answered A and two answered B, all get the same fixed
        // two-option string, compared exactly.
        mapOf("a7680e9b" to "A", "90f33a90" to "A", "5b6ed871" to "B", "61e9473f" to "B").forEach { (id, answer) ->
            val q = rows.getValue(id)
            assertEquals(id, answer, q.correctAnswer)
            assertEquals(id, "true_false", q.type)
            assertEquals(id, trueFalseOptions, q.optionsJson)
        }
        assertEquals(0, rows.getValue("5b6ed871").grade)
    }

    @Test
    fun resyncPrunesVanishedWrongRowsAndAFailingServerKeepsTheCache() {
        val vm = rule.activity.started()
        val byServerId = serverRows().associateBy { it.serverId!!.take(8) }
        val kept = byServerId.getValue("81fd7444")
        val vanishing = byServerId.getValue("46baa8c2")
        val local = runBlocking { db.questionDao().getRandomFallbackQuestions("local", 1).single() }
        // Three rows are marked wrong: one that survives the next sync, one that vanishes from it,
        // and one local row.
        runBlocking { listOf(kept, vanishing, local).forEach { db.wrongQuestionDao().recordWrong(it.id, 1L) } }

        withBackend(BackendStub(questionsFileWithout("46baa8c2"))) {
            vm.syncServerQuestions()
            waitFor { vm.state().toastMessage == "服务器题库同步完成，共 11 题" }
        }
        val wrongIds = runBlocking { db.wrongQuestionDao().getWrongItems().map { it.questionId } }
        val keptNow = serverRows().single { it.serverId == kept.serverId }
        // The surviving wrong entry points at the kept question's current row id, the vanished one
        // is pruned, and the local one is untouched.
        assertEquals(setOf(keptNow.id, local.id), wrongIds.toSet())
        assertEquals(11, vm.state().serverQuestionCount)
        val syncedAt = stored().lastQuestionSyncAt

        withBackend(BackendStub(File(tmp.root, "missing.json"))) {
            vm.clearToast()
            vm.syncServerQuestions()
            waitFor { vm.state().toastMessage == "同步失败，继续使用已缓存的 11 道服务器题目" }
            assertEquals(11, serverRows().size)
            // A stub whose file does not exist makes the sync fail. The 11 cached rows stay and
            // the last sync time is left alone.
            assertEquals(syncedAt, stored().lastQuestionSyncAt)

            // With the cache emptied by hand, the same failure shows a different toast and a count
            // of 0.
            runBlocking { db.questionDao().deleteServerQuestions() }
            vm.clearToast()
            vm.syncServerQuestions()
            waitFor { vm.state().toastMessage == "题库文件不可用" }
            assertEquals(0, vm.state().serverQuestionCount)
        }

        // With no server rows left, a quiz lock draws every question from the local bank.
        vm.triggerQuizLockNow()
        waitFor { vm.state().isLocked }
        assertTrue(vm.state().quizSession.parsedQuestions.all { it.entity.source == "local" })
    }

    @Test
    fun telemetrySendsTheParentReportAndCapabilitiesEightSecondsAfterStart() {
        val vm = rule.activity.started()
        runBlocking {
            db.answerRecordDao().insert(AnswerRecordEntity(questionId = 1, questionText = "3 + 5 = ？", subject = "MATH",
                userAnswer = "B", isCorrect = true, timeSpentSeconds = 5, knowledgePoint = "10以内的加法"))
        }
        // Seven seconds of main-looper time send nothing and the eighth triggers the upload.
        // waitFor covers the request reaching the stub after that step.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS)
        assertNull(TestBackend.stub.lastReport(deviceUuid))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitFor { TestBackend.stub.lastReport(deviceUuid) != null }

        val body = TestBackend.stub.lastReport(deviceUuid)!!
        val report = body.getJSONObject("report")
        assertEquals(1, report.getInt("todayCorrect"))
        assertEquals(1, report.getInt("todayTotal"))
        val day = report.getJSONArray("days").getJSONObject(0)
        assertEquals(listOf(1, 1), listOf(day.getInt("total"), day.getInt("correct")))
        val caps = body.getJSONObject("capabilities")
        listOf("accessibilityEnabled", "overlayGranted", "notificationsEnabled", "exactAlarmGranted").forEach {
            assertTrue(it, caps.has(it))
        }
        assertEquals(vm.state().enforcementLevel, body.getString("enforcement_level"))
        // Default settings report the schedule mode as off. The send then stamps the upload time
        // in storage.
        assertEquals("off", body.getString("schedule_mode"))
        waitFor { stored().lastReportUploadAt > 0 }
    }

    @Test
    fun telemetryIsThrottledAndOnlyALargeServerClockGapSetsTheOffset() {
        val vm = rule.activity.started()
        // Backdates the last upload by minutesAgo and waits until the view model sees the new
        // value, so the throttle judges from that value.
        fun stampUpload(minutesAgo: Int) {
            val at = System.currentTimeMillis() - minutesAgo * 60_000L
            runBlocking { db.settingsDao().insertOrUpdate(stored().copy(lastReportUploadAt = at)) }
            settle()
            waitFor { vm.state().settings.lastReportUploadAt == at }
        }
        fun uploadedJustNow() = System.currentTimeMillis() - stored().lastReportUploadAt < 60_000L

        val near = BackendStub(clockOffsetMs = 20_000)
        withBackend(near) {
            // The stub's clock runs 20 s ahead. It counts one heartbeat across both windows, so
            // the report stamped 5 minutes back was not resent and the one stamped 11 minutes back
            // was. A 20 s gap leaves the stored offset at 0.
            stampUpload(5)
            ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS)
            settle()
            stampUpload(11)
            ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
            waitFor { near.lastReport(deviceUuid) != null && uploadedJustNow() }
            assertEquals(1, near.heartbeatCount)
            assertEquals(0L, stored().serverTimeOffsetMs)
        }

        val ahead = BackendStub(clockOffsetMs = 120_000)
        withBackend(ahead) {
            stampUpload(11)
            ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
            waitFor { ahead.lastReport(deviceUuid) != null && stored().serverTimeOffsetMs != 0L }
        }
        // A 120 s gap is stored as the offset. The range of 115 to 125 s allows for the time the
        // request and the clock reads take.
        assertTrue(stored().serverTimeOffsetMs in 115_000L..125_000L)
        assertTrue(uploadedJustNow())
        waitFor { vm.state().settings.serverTimeOffsetMs == stored().serverTimeOffsetMs }
    }
}
