/*
 * Drives the main activity's watch timer and dashboard through simulated time. It covers the
 * countdown to the quiz lock, fast mode, stored watched seconds and their throttled writes, the
 * day rollover, and blocking by the daily limit or by schedule slots. Settings are changed through
 * the view model's save, then observed in its state, in GuardManager and in the stored row, since
 * the timer keeps all three in step.
 */
package com.example

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import com.example.domain.schedule.ScheduleEvaluator
import com.example.domain.time.MonotonicTime
import com.example.domain.timer.GuardManager
import com.example.ui.viewmodel.TvMainViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class DashboardAndTimerTest {
    init {
        freshApp()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The first telemetry upload, 8 s after start, rewrites the settings row it read; let it land
     * before the test saves settings of its own.
     */
    private fun TvMainViewModel.afterFirstUpload() {
        pass(9)
        waitFor { state().settings.lastReportUploadAt > 0 }
        settle()
    }

    @Test
    fun dashboardShowsStatusAndItsCardsLockNowAndToggleFastMode() {
        val vm = rule.activity.startWithPin()
        rule.waitForIdle()
        rule.onNodeWithTag("dashboard_countdown").assertTextEquals("30:00")
        rule.onNodeWithText("0分钟 / 2小时0分钟").assertExists()
        rule.onNodeWithText("全天可用").assertExists()
        rule.onNodeWithText("试用期 · 剩余 30 天").assertExists()
        rule.onNodeWithText("答对 0 / 共 0 题").assertExists()
        rule.onNodeWithText("0 题 · 复习已开启").assertExists()
        // The server count is read from state because it depends on the startup sync.
        rule.onNodeWithText("${vm.state().serverQuestionCount} 题").assertExists()
        // The panel has a fixed port; another app (or test JVM) holding it leaves the URL null.
        rule.onNodeWithText(vm.state().lanUrl ?: "局域网面板未启动").assertExists()

        // The first click comes before the first tick, whose watched-time write is then the first
        // settings row stored after the toggle.
        rule.click("card_fast_mode", after = Duration.ofMillis(300))
        rule.onNodeWithTag("card_fast_mode").assert(hasText("15秒极速测试：已开启"))
        rule.onNodeWithText("15秒极速测试中").assertExists()
        // Fast mode replaces the 30 minute countdown with 15 s. Turning it off below restores
        // 30:00.
        rule.onNodeWithTag("dashboard_countdown").assertTextEquals("00:15")

        // One tick takes the countdown to 14 and stores one watched second.
        advanceUntil { vm.state().watchSecondsRemaining == 14 }
        waitFor { stored().todayWatchedSeconds == 1L }
        settle()
        rule.onNodeWithTag("dashboard_countdown").assertTextEquals("00:14")
        rule.onNodeWithTag("card_fast_mode").assert(hasText("15秒极速测试：已开启"))

        rule.click("card_fast_mode")
        rule.onNodeWithTag("card_fast_mode").assert(hasText("15秒极速测试：已关闭"))
        rule.onNodeWithTag("dashboard_countdown").assertTextEquals("30:00")

        // Locking from the dashboard card sets both the view model and GuardManager to locked.
        rule.click("card_lock_now")
        waitFor { vm.state().isLocked }
        rule.onNodeWithTag("lock_overlay").assertExists()
        assertTrue(GuardManager.isLocked)
    }

    @Test
    fun watchTimerCountsDownStoresWatchedTimeAndLocksAtZero() {
        val vm = rule.activity.startWithPin()
        // A 2 minute interval starts the countdown at 120 s.
        vm.save { it.copy(intervalMinutes = 2) }
        assertEquals(120, vm.state().watchSecondsRemaining)

        advanceUntil { vm.state().watchSecondsRemaining == 119 }
        waitFor { stored().todayWatchedSeconds == 1L }
        val firstWriteAt = System.currentTimeMillis()
        // At 61 s left, the state and GuardManager count 59 watched seconds, but storage still
        // holds the first write of 1 because later writes wait out the 15 s throttle.
        advanceUntil { vm.state().watchSecondsRemaining == 61 }
        assertEquals(59, vm.state().todayWatchedSeconds)
        assertEquals(61, GuardManager.remainingSeconds)
        assertEquals(59L, GuardManager.todayWatchedSeconds)
        assertEquals(1L, stored().todayWatchedSeconds)

        advanceUntil { vm.state().watchSecondsRemaining == 60 }
        // The one-minute reminder toast appears at 60 s left.
        assertEquals("⏰ 温馨提醒：还剩 1 分钟将进入答题时间，请准备作答哦", vm.state().toastMessage)

        // The 15 s throttle runs on the wall clock, which the looper does not move.
        Thread.sleep((firstWriteAt + 15_000 - System.currentTimeMillis()).coerceAtLeast(0))
        advanceUntil { vm.state().watchSecondsRemaining == 59 }
        // The next write after the throttle stores 61, which is 120 minus 59.
        waitFor { stored().todayWatchedSeconds == 61L }

        // The timer is still unlocked at 1 s. The next tick either prepares the quiz or locks, and
        // once locked the watched total stays at 119 through three more passes.
        advanceUntil { vm.state().watchSecondsRemaining == 1 }
        assertFalse(vm.state().isLocked)
        advanceUntil { vm.state().isPreparingQuiz || vm.state().isLocked }
        waitFor { vm.state().isLocked }
        assertEquals(0, GuardManager.remainingSeconds)
        assertEquals(119, vm.state().todayWatchedSeconds)
        rule.onNodeWithTag("lock_overlay").assertExists()

        pass(3)
        assertEquals(119, vm.state().todayWatchedSeconds)
    }

    @Test
    fun newDayResetsWatchedTimeAndTheDailyLimitBlocks() {
        val vm = rule.activity.startWithPin()
        vm.afterFirstUpload()
        val today = MonotonicTime.todayDate(vm.state().settings)
        // An old date with 500 watched seconds rolls over to today, and the state, GuardManager
        // and the stored row all drop to 0.
        vm.save { it.copy(todayDate = "2000-01-01", todayWatchedSeconds = 500) }
        advanceUntil { vm.state().settings.todayDate == today }
        assertEquals(0, vm.state().todayWatchedSeconds)
        assertEquals(0L, GuardManager.todayWatchedSeconds)
        waitFor { stored().todayDate == today && stored().todayWatchedSeconds == 0L }

        // Reaching the limit is stored at once, inside the 15 s throttle of the reset write.
        vm.save { it.copy(dailyLimitMinutes = 1, todayWatchedSeconds = 58) }
        // Starting from 58 s, two seconds of watching reach the 60 s limit.
        advanceUntil { vm.state().isDailyLimitReached }
        assertEquals(60, vm.state().todayWatchedSeconds)
        waitFor { stored().todayWatchedSeconds == 60L }
        // Once blocked, the countdown and watched time freeze and lock-now does nothing.
        val remaining = vm.state().watchSecondsRemaining
        advanceUntil { vm.state().isTimeBlocked }
        pass(2)
        assertEquals("daily", vm.state().blockReason)
        assertEquals(remaining, vm.state().watchSecondsRemaining)
        assertEquals(60, vm.state().todayWatchedSeconds)
        assertTrue(GuardManager.isTimeBlocked)
        rule.onNodeWithText("今日观看时长已用完").assertExists()
        vm.triggerQuizLockNow()
        pass(1)
        assertFalse(vm.state().isLocked)

        // Raising the limit unblocks, and a lock can then be taken. Lowering the limit again
        // blocks, clears both locks and empties the quiz questions.
        vm.save { it.copy(dailyLimitMinutes = 120) }
        advanceUntil { !vm.state().isTimeBlocked }
        vm.triggerQuizLockNow()
        waitFor { vm.state().isLocked }
        vm.save { it.copy(dailyLimitMinutes = 1) }
        advanceUntil { vm.state().isTimeBlocked }
        assertEquals("daily", vm.state().blockReason)
        assertFalse(vm.state().isLocked)
        assertFalse(GuardManager.isLocked)
        assertTrue(vm.state().quizSession.parsedQuestions.isEmpty())
    }

    @Test
    fun scheduleControlBlocksAllowFreesAndTheDailyLimitWins() {
        val vm = rule.activity.startWithPin()
        vm.afterFirstUpload()
        // With these slots, control mode blocks at once for the schedule.
        val outside = ScheduleEvaluator.template("none")

        vm.save { it.copy(scheduleMode = "control", scheduleSlots = outside) }
        advanceUntil { vm.state().isTimeBlocked }
        // A schedule block freezes the countdown and ignores lock-now, starting neither a lock nor
        // quiz preparation.
        val remaining = vm.state().watchSecondsRemaining
        pass(2)
        assertEquals("schedule", vm.state().blockReason)
        assertEquals("schedule", GuardManager.blockReason)
        assertEquals(remaining, vm.state().watchSecondsRemaining)
        vm.triggerQuizLockNow()
        pass(1)
        assertFalse(vm.state().isLocked)
        assertFalse(vm.state().isPreparingQuiz)
        rule.onNodeWithText("当前不在可用时段").assertExists()

        vm.save { it.copy(scheduleMode = "allow") }
        // Allow mode frees the time with no block reason. The countdown and watched time stay
        // where they were, and lock-now is still ignored.
        advanceUntil { vm.state().isScheduleFree }
        val watched = vm.state().todayWatchedSeconds
        pass(3)
        assertTrue(GuardManager.isScheduleFree)
        assertFalse(vm.state().isTimeBlocked)
        assertNull(vm.state().blockReason)
        assertEquals(remaining, vm.state().watchSecondsRemaining)
        assertEquals(watched, vm.state().todayWatchedSeconds)
        vm.triggerQuizLockNow()
        pass(1)
        assertFalse(vm.state().isLocked)

        // When both the schedule and the daily limit block, the reason shown is the daily one.
        vm.save { it.copy(scheduleMode = "control", dailyLimitMinutes = 1, todayWatchedSeconds = 60) }
        advanceUntil { vm.state().isTimeBlocked }
        assertEquals("daily", vm.state().blockReason)
    }
}
