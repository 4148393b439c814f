/*
 * Compose UI tests on a 960x540 landscape TV configuration covering the parent PIN and the
 * settings reached through it. They cover first-run creation with a confirming second entry,
 * counting wrong tries, the five-minute lockout and the five-minute trust after a right PIN. They
 * also cover D-pad focus on the pad, a temp unlock that survives a restart, and saving every field
 * of the settings dialog. Tests act through tagged on-screen keys and cards or directly on the
 * view model. They then check screen text, view model state, GuardManager flags and the stored
 * settings row. Time moves through ShadowSystemClock and main-looper idling, so lockout and trust
 * windows pass without real waiting.
 */
package com.example

import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.example.domain.schedule.ScheduleEvaluator
import com.example.domain.security.PinSecurityManager
import com.example.domain.timer.GuardManager
import com.example.ui.theme.tvAmberPrimary
import com.example.ui.theme.tvTextPrimary
import com.example.ui.viewmodel.PendingParentalAction
import com.example.ui.viewmodel.TvMainViewModel
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class PinAndSettingsTest {
    init { freshApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Past the five minutes a PIN is trusted; the telemetry upload due meanwhile (it writes the settings row) finishes. */
    private fun fiveMinutesLater() {
        // Called after setPin; once five minutes pass, the next card click asks for the PIN again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        ShadowLooper.idleMainLooper()
        // Waits for that upload's write to the settings row, so it does not land among a test's
        // own reads and writes of the row.
        waitFor { stored().lastReportUploadAt > 0L }
    }

    /**
     * Feeds digits straight to the view model, bypassing the on-screen pad; used while the pad
     * shows its lockout.
     */
    private fun enter(vm: TvMainViewModel, pin: String) = pin.forEach { vm.onPinDigit(it.toString()) }

    private fun typeOnPad(pin: String) = pin.forEach { rule.onNodeWithTag("pin_key_$it").performClick() }

    @Test
    fun firstStartSetsPinWithTwoMatchingEntries() {
        val vm = rule.activity.started()
        rule.onNodeWithText("首次启动 · 创建家长密码").assertExists()
        // During first-run setup, a request for the parental prompt does not open it; setup stays
        // in front.
        vm.openParentalPinPrompt(PendingParentalAction.OPEN_SETTINGS)
        assertTrue(vm.state().isFirstRunPinSetup)
        assertFalse(vm.state().isParentalPinPromptOpen)

        typeOnPad("123456")
        rule.onNodeWithText("请再次输入以确认密码").assertExists()
        typeOnPad("654321")
        rule.onNodeWithText("两次输入的密码不一致，请重新输入").assertExists()
        rule.onNodeWithText("首次启动 · 创建家长密码").assertExists()
        assertEquals(1, vm.state().setupPinStep)
        // A mismatched confirmation stores nothing and returns setup to step 1.
        assertEquals("", stored().pinHash)

        typeOnPad(PIN)
        typeOnPad(PIN)
        waitFor { stored().pinHash.isNotEmpty() && !vm.state().isFirstRunPinSetup }
        rule.onNodeWithTag("pin_key_1").assertDoesNotExist()
        val row = stored()
        assertTrue(row.pinSalt.isNotEmpty())
        // The stored hash differs from one made without salt, showing that the salt is used.
        assertNotEquals(PinSecurityManager.hashPin(PIN, ""), row.pinHash)
        assertTrue(PinSecurityManager.verifyPin(PIN, row.pinSalt, row.pinHash))
        assertFalse(PinSecurityManager.verifyPin("123456", row.pinSalt, row.pinHash))
    }

    @Test
    fun pinPromptCountsTriesLocksOutByElapsedTimeAndTrustsForFiveMinutes() {
        val vm = rule.activity.started()
        vm.setPin(PIN)
        fiveMinutesLater()

        rule.click("card_settings")
        assertTrue(vm.state().isParentalPinPromptOpen)
        assertEquals(PendingParentalAction.OPEN_SETTINGS, vm.state().pendingActionAfterPin)
        typeOnPad("000000")
        // The first wrong entry leaves 4 of the 5 tries.
        rule.onNodeWithText("密码错误，还可尝试 4 次").assertExists()
        repeat(4) { typeOnPad("000000") }
        // The fifth wrong entry starts a lockout of 300 seconds.
        assertEquals(300, vm.state().pinLockoutSeconds)
        assertEquals("密码连续错误 5 次，系统已锁定 5 分钟！", vm.state().pinError)
        rule.onNodeWithText("保护锁定中：请在 300 秒后重试").assertExists()
        waitFor { stored().pinLockoutUntilElapsed > 0L }
        // The lockout is stored twice, as an elapsed-time deadline and as a wall-clock deadline.
        assertTrue(stored().lockoutUntil > 0L)

        // Even the right PIN is refused while locked out.
        enter(vm, PIN)
        assertTrue(vm.state().pinError!!.startsWith("系统保护锁定中"))
        assertFalse(vm.state().isParentalSettingsOpen)

        // The clock the app trusts jumps an hour ahead (a server time offset): still locked out.
        runBlocking { db.settingsDao().insertOrUpdate(stored().copy(serverTimeOffsetMs = 3_600_000L)) }
        waitFor { vm.state().settings.serverTimeOffsetMs == 3_600_000L }
        enter(vm, PIN)
        assertTrue(vm.state().pinError!!.startsWith("系统保护锁定中"))
        assertFalse(vm.state().isParentalSettingsOpen)

        // Five minutes and then one more second carry the clock past the 300-second lockout.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        rule.onNodeWithText("保护锁定中：请在", substring = true).assertDoesNotExist()
        typeOnPad(PIN)
        // The first right PIN after the lockout opens settings and clears both stored deadlines.
        assertTrue(vm.state().isParentalSettingsOpen)
        assertFalse(vm.state().isParentalPinPromptOpen)
        waitFor { stored().pinLockoutUntilElapsed == 0L }
        assertEquals(0L, stored().lockoutUntil)

        rule.click("settings_close")
        // Reopened inside the trust window, settings open with no prompt.
        rule.click("card_settings")
        assertTrue(vm.state().isParentalSettingsOpen)
        assertFalse(vm.state().isParentalPinPromptOpen)
        rule.click("settings_close")
        // Five more minutes end the trust, so the prompt returns.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        rule.click("card_settings")
        assertTrue(vm.state().isParentalPinPromptOpen)
        assertFalse(vm.state().isParentalSettingsOpen)
    }

    @Test
    fun lockoutFromAnEarlierBootWithUnreadableBootCountFollowsTheWallClock() {
        val vm = rule.activity.started()
        vm.setPin(PIN)
        fiveMinutesLater()
        // With boot_count unreadable, the app cannot tell whether the stored elapsed deadline
        // belongs to this boot.
        Settings.Global.putString(app.contentResolver, "boot_count", null)
        // Left by the last boot: its elapsed deadline lies past this boot's short uptime, the wall-clock one is over.
        runBlocking {
            // The wall-clock deadline passed a second ago while the elapsed one lies 240 seconds
            // ahead; the PIN is accepted, so the wall clock decides.
            db.settingsDao().insertOrUpdate(stored().copy(lockoutUntil = System.currentTimeMillis() - 1_000L,
                pinLockoutUntilElapsed = SystemClock.elapsedRealtime() + 240_000L, pinLockoutBootCount = -1))
        }
        waitFor { vm.state().settings.pinLockoutUntilElapsed > 0L }
        rule.click("card_settings")
        typeOnPad(PIN)
        assertTrue(vm.state().isParentalSettingsOpen)
    }

    @Test
    @OptIn(ExperimentalTestApi::class)
    fun pinPadHighlightFollowsDpadFocus() {
        val vm = rule.activity.started()
        vm.setPin(PIN)
        fiveMinutesLater()
        // A TV is driven by its remote, not by touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        rule.click("card_settings")
        // The pad requests focus on key 1 itself; the clock is moved 200 ms past that request
        // before focus is checked.
        rule.mainClock.advanceTimeBy(200) // past the pad's own request for key 1
        rule.onNodeWithTag("pin_key_1").assertIsFocused()
        // Reads a key's label colour from its text layout through the semantics action; single()
        // requires one layout per key.
        fun labelColour(key: String): Color = mutableListOf<TextLayoutResult>().also {
            rule.onNodeWithTag("pin_key_$key").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it)
        }.single().layoutInput.style.color
        // Only the focused key is drawn in amber; the rest keep the primary text colour.
        assertEquals(listOf(tvAmberPrimary, tvTextPrimary), listOf(labelColour("1"), labelColour("2")))

        // D-pad right moves focus to key 2, and the highlight moves with it.
        rule.onNodeWithTag("pin_key_1").performKeyInput { pressKey(Key.DirectionRight) }
        rule.onNodeWithTag("pin_key_2").assertIsFocused()
        assertEquals(listOf(tvTextPrimary, tvAmberPrimary), listOf(labelColour("1"), labelColour("2")))
    }

    @Test
    fun tempUnlockLiftsLockIsStoredSurvivesRestartAndEndsByItself() {
        val vm = rule.activity.started()
        vm.setPin(PIN)
        fiveMinutesLater()
        rule.click("card_temp_30")
        // The 30-minute card is picked before the lock is raised; the PIN entries on the lock
        // screen below decide the unlock.
        vm.triggerQuizLockNow()
        waitFor { vm.state().isLocked }

        typeOnPad("000000")
        // Wrong tries on this pad count toward the same five-try limit.
        assertEquals("密码错误，还可尝试 4 次", vm.state().pinError)
        typeOnPad(PIN)
        waitFor { vm.state().isTempUnlocked }
        assertFalse(vm.state().isLocked)
        assertFalse(GuardManager.isLocked)
        assertEquals(30, vm.state().tempUnlockMinutesRemaining)
        rule.onNodeWithText("临时免打扰 · 剩余 30 分钟").assertExists()
        // The PIN check's write and the unlock's write both land, whatever their order.
        waitFor { stored().let { it.tempUnlockUntilElapsed > 0L && it.tempUnlockUntil > 0L && it.failedAttempts == 0 } }
        settle()
        pass(1)
        rule.click("card_lock_now")
        // Lock now does nothing while the temp unlock lasts.
        assertFalse(vm.state().isLocked)

        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        // GuardManager's flag is cleared, so the restarted app can only get it back from the
        // stored row.
        GuardManager.isTempUnlocked = false
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var restarted: TvMainViewModel
            scenario.onActivity { restarted = it.viewModel() }
            // A new view model proves the state below was restored, not kept in memory.
            assertNotEquals(vm, restarted)
            waitFor { restarted.state().isInitialized && !restarted.state().isSyncingQuestions }
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertTrue(restarted.state().isTempUnlocked)
            assertTrue(GuardManager.isTempUnlocked)
            assertEquals(30, restarted.state().tempUnlockMinutesRemaining)

            // Thirty minutes later the temp unlock ends without any action and clears both stored
            // deadlines.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(30))
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertFalse(restarted.state().isTempUnlocked)
            assertFalse(GuardManager.isTempUnlocked)
            waitFor { stored().tempUnlockUntilElapsed == 0L }
            assertEquals(0L, stored().tempUnlockUntil)
        }
    }

    @Test
    fun settingsDialogSavesEveryEditAndSwitchingToServerSyncs() {
        val vm = rule.activity.started()
        vm.setPin(PIN)
        // Source local and last sync 0, so a sync after switching to server shows up as
        // lastQuestionSyncAt above 0.
        vm.updateSettings(vm.state().settings.copy(questionSource = "local", lastQuestionSyncAt = 0L))
        waitFor { stored().questionSource == "local" }
        fiveMinutesLater()
        rule.click("card_settings")
        typeOnPad(PIN)
        rule.onNodeWithTag("parental_settings_dialog").assertExists()

        // Clicked in order, with settings_save last, so one save persists every edit.
        listOf(
            "settings_interval_45", "settings_initial_plus", "settings_penalty_toggle", "settings_timeout_30",
            "settings_daily_60", "settings_schedule_control", "settings_template_weekend", "settings_grade_5",
            "settings_subject_ENGLISH", "settings_difficulty_hard", "settings_wrongpool_max_50",
            "settings_block_system_toggle", "settings_save",
        ).forEach(rule::click)
        waitFor { stored().intervalMinutes == 45 && vm.state().totalIntervalSeconds == 45 * 60 }
        with(stored()) {
            // Clicking English leaves "CHINESE,MATH", so English was taken out of the selection;
            // the single block-system click leaves that flag false.
            assertEquals(
                listOf(4, false, 30, 60, "control", ScheduleEvaluator.template("weekend"), 5, "CHINESE,MATH", "hard", 50, true, false),
                listOf(initialQuestionCount, isPenaltyEnabled, answerTimeoutSeconds, dailyLimitMinutes, scheduleMode, scheduleSlots,
                    selectedGrade, selectedSubjectsCsv, difficulty, wrongPoolMax, enforcementEnabled, blockSystemSettings),
            )
        }
        assertEquals(60 * 60, vm.state().dailyLimitSeconds)
        assertEquals(ScheduleEvaluator.describe(ScheduleEvaluator.template("weekend")), vm.state().scheduleSummary)
        // GuardManager follows the saved block-system flag as false.
        assertFalse(GuardManager.shouldBlockSystemSettings)

        // Second round flips lock, wrong pool, block-system and enforcement, then switches the
        // source to server.
        listOf(
            "settings_lock_toggle", "settings_wrongpool_toggle", "settings_block_system_toggle",
            "settings_enforcement_toggle", "settings_source_server", "settings_save",
        ).forEach(rule::click)
        waitFor { stored().questionSource == "server" }
        with(stored()) {
            // intervalMinutes keeps 45 from the first save, since only the toggles and the source
            // change.
            assertEquals(listOf(false, false, false, true), listOf(isLockEnabled, wrongPoolEnabled, enforcementEnabled, blockSystemSettings))
            assertEquals(45, intervalMinutes)
        }
        // With enforcement off, the block flag stored as true does not reach GuardManager.
        assertFalse(GuardManager.shouldBlockSystemSettings)
        waitFor { stored().lastQuestionSyncAt > 0L && !vm.state().isSyncingQuestions }
        val serverRows = runBlocking { db.questionDao().getQuestionCountBySource("server") }
        assertTrue(serverRows > 0)
        // The view model and the screen show the same number of server questions as the database.
        assertEquals(serverRows, vm.state().serverQuestionCount)
        rule.onNodeWithText("$serverRows 道").assertExists()
    }

    private companion object {
        const val PIN = "246810"
    }
}
