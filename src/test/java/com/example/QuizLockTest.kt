/*
 * Tests the quiz lock from start to finish in Robolectric on a landscape TV-sized screen: a test
 * first sets a PIN, saves quiz settings, forces the lock, then answers through the view model or
 * by pressing overlay nodes. Each lock is checked against the session's target, penalty and timer
 * counters, GuardManager's lock flag and the restored watch countdown. Answer records and the
 * wrong pool are read straight from Room, and waitFor polls them because those writes land on
 * background threads. Every test starts from freshApp, so the database, guard singletons and
 * view-model factory hold nothing from earlier tests.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.data.entity.AnswerRecordEntity
import com.example.domain.timer.GuardManager
import com.example.ui.viewmodel.PendingParentalAction
import com.example.ui.viewmodel.TvMainViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class QuizLockTest {
    /**
     * freshApp has to run in init, before the compose rule launches MainActivity, or the activity
     * would reuse the last test's database and guard state.
     */
    init {
        freshApp()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Time 0 as the lower bound returns every answer record stored so far.
     */
    private fun records(): List<AnswerRecordEntity> = runBlocking { db.answerRecordDao().getRecordsSince(0L) }

    private fun isInWrongPool(questionId: Long): Boolean = runBlocking { db.wrongQuestionDao().getWrongQuestion(questionId) != null }

    /**
     * triggerQuizLockNow does not lock synchronously, so the helper runs the looper until the
     * state reports the lock.
     */
    private fun TvMainViewModel.lock() {
        triggerQuizLockNow()
        waitFor { state().isLocked }
    }

    /** Answers the current question through the view model and returns its question id. */
    private fun TvMainViewModel.answer(right: Boolean): Long {
        // The id is read before submitting, so it names the question that was answered even after
        // the session moves on.
        val id = state().quizSession.currentQuestion!!.entity.id
        selectQuizOption(optionKey(right))
        submitQuizAnswer()
        return id
    }

    private fun answerOnScreen(vm: TvMainViewModel, right: Boolean, expectedResult: String) {
        // The one-second clock step is needed because option cards drop presses that arrive within
        // 250 ms of the previous one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        rule.onNodeWithTag("quiz_option_${vm.optionKey(right)}").performClick()
        rule.onNodeWithTag("quiz_confirm").performClick()
        // The result text must appear before the next button is pressed, which shows the answer
        // was evaluated and not skipped.
        rule.onNodeWithText(expectedResult, substring = true).assertExists()
        rule.onNodeWithTag("quiz_next").performClick()
    }

    @Test
    fun quizLockOnTheOverlayUnlocksForAFullInterval() {
        val vm = rule.activity.startWithPin()
        vm.save { it.copy(initialQuestionCount = 1) }
        pass(2)
        vm.lock()
        val session = vm.state().quizSession
        assertEquals(1, session.targetPassCount)
        assertEquals(11, session.parsedQuestions.size)
        assertTrue(session.parsedQuestions.all { it.entity.source == "server" })
        assertTrue(GuardManager.isLocked)
        rule.onNodeWithTag("lock_overlay").assertExists()

        // One wrong answer with the default settings takes the target from 1 to 3, and the overlay
        // shows the new goal.
        answerOnScreen(vm, right = false, expectedResult = "回答错误")
        assertEquals(3, vm.state().quizSession.targetPassCount)
        rule.onNodeWithText("已答对 0 / 3 题", substring = true).assertExists()
        repeat(2) { answerOnScreen(vm, right = true, expectedResult = "回答正确") }
        // After two right answers the count is 2 of 3, so the lock must still hold.
        assertTrue(vm.state().isLocked)
        answerOnScreen(vm, right = true, expectedResult = "回答正确")

        waitFor { !vm.state().isLocked }
        rule.onNodeWithTag("lock_overlay").assertDoesNotExist()
        assertFalse(GuardManager.isLocked)
        // Unlocking restarts the countdown at the full interval, not at whatever was left.
        assertEquals(1800, vm.state().watchSecondsRemaining)
        assertEquals(vm.state().totalIntervalSeconds, vm.state().watchSecondsRemaining)
        waitFor { records().size == 4 }
        // Oldest first, as answered; a record stored again under its id is skipped.
        assertEquals(listOf(false, true, true, true), records().map { it.isCorrect })
        // Insert returns -1 for a record whose id is already stored, and the row stays unchanged,
        // as the unchanged correct count on the next line confirms.
        assertEquals(-1L, runBlocking { db.answerRecordDao().insert(records().first().copy(isCorrect = true)) })
        assertEquals(3, records().count { it.isCorrect })
    }

    @Test
    fun wrongAnswersAndTimeoutsRaiseTheCappedTargetAndMoreQuestionsAreDrawn() {
        val vm = rule.activity.startWithPin()
        vm.save {
            it.copy(questionSource = "local", selectedGrade = 2, selectedSubjectsCsv = "MATH",
                initialQuestionCount = 1, penaltyCount = 5, answerTimeoutSeconds = 5)
        }
        pass(2)
        vm.lock()
        val drawn = vm.state().quizSession.parsedQuestions
        assertEquals(11, drawn.size)
        assertTrue(drawn.all { it.entity.source == "local" })
        assertTrue(drawn.first().entity.let { it.subject == "MATH" && it.grade == 2 })

        val wrongId = vm.answer(right = false)
        vm.state().quizSession.let {
            assertTrue(it.isAnswerEvaluated && !it.isLastAnswerCorrect)
            // Penalty 5 is added to target 1, giving 6.
            assertEquals(6, it.targetPassCount)
            assertEquals(5, it.penaltyAddedCount)
        }
        vm.nextQuestionOrUnlock()
        val timedOutId = vm.state().quizSession.currentQuestion!!.entity.id
        // The per-question timer starts at answerTimeoutSeconds.
        assertEquals(5, vm.state().quizSession.questionTimerSeconds)
        // An option is selected but never submitted, so the timeout must still count as wrong and
        // clear the selection.
        vm.selectQuizOption(vm.optionKey(right = true))
        // advanceUntil steps 100 ms at a time, so the state where the timer shows 1 is seen before
        // the timeout fires.
        advanceUntil { vm.state().quizSession.questionTimerSeconds == 1 }
        assertFalse(vm.state().quizSession.isAnswerEvaluated)
        advanceUntil { vm.state().quizSession.isAnswerEvaluated }
        vm.state().quizSession.let {
            assertTrue(it.isAnswerEvaluated && !it.isLastAnswerCorrect)
            assertEquals(2, it.wrongCount)
            // 6 + 5 would be 11, but the target is capped at 10, while penaltyAddedCount keeps the
            // full 5 + 5.
            assertEquals(10, it.targetPassCount)
            assertEquals(10, it.penaltyAddedCount)
            assertNull(it.selectedOptionKey)
        }
        rule.onNodeWithText("超时未答").assertExists()
        waitFor { records().size == 2 && isInWrongPool(wrongId) && isInWrongPool(timedOutId) }
        records().single { it.userAnswer == "TIMEOUT" }.let {
            assertEquals(timedOutId, it.questionId)
            // A timed-out record stores the whole 5-second timeout as its time spent.
            assertEquals(5, it.timeSpentSeconds)
            assertFalse(it.isCorrect)
        }

        var rightAnswers = 0
        while (!vm.state().quizSession.isSessionCompleted) {
            vm.nextQuestionOrUnlock()
            waitFor { !vm.state().quizSession.isAnswerEvaluated && vm.state().quizSession.currentQuestion != null }
            vm.answer(right = true)
            rightAnswers++
        }
        assertEquals(10, rightAnswers)
        // 2 missed plus 10 right makes 12 answered questions, so more questions were drawn beyond
        // the first 11, bringing the list to 17.
        assertEquals(11 + 6, vm.state().quizSession.parsedQuestions.size)
        assertTrue(vm.state().isLocked)

        // A completed session still needs nextQuestionOrUnlock to actually lift the lock.
        vm.nextQuestionOrUnlock()
        assertFalse(vm.state().isLocked)
        assertEquals(1800, vm.state().watchSecondsRemaining)
        assertEquals(vm.state().totalIntervalSeconds, vm.state().watchSecondsRemaining)
        // 12 records: the wrong answer, the timeout and the ten right answers.
        waitFor { records().size == 12 }
        assertEquals(10, records().count { it.isCorrect })
    }

    @Test
    fun wrongAnswersGoToTheWrongPoolAndARightAnswerTakesThemOut() {
        val vm = rule.activity.startWithPin()
        vm.save { it.copy(questionSource = "local", initialQuestionCount = 1, isPenaltyEnabled = false) }
        vm.lock()
        // The pool is empty on the first lock, so wrong-pool mode is off.
        assertFalse(vm.state().quizSession.isWrongPoolEnabled)
        val wrongId = vm.answer(right = false)
        // With penalties disabled, a wrong answer leaves the target at 1.
        assertEquals(1, vm.state().quizSession.targetPassCount)
        vm.nextQuestionOrUnlock()
        vm.answer(right = true)
        vm.nextQuestionOrUnlock()
        assertFalse(vm.state().isLocked)
        waitFor { isInWrongPool(wrongId) && vm.state().wrongPoolCount == 1 }

        vm.lock()
        val session = vm.state().quizSession
        assertTrue(session.isWrongPoolEnabled)
        assertTrue(session.parsedQuestions.any { it.entity.id == wrongId })
        val missedAgain = mutableListOf<Long>()
        // Every question before the pooled one is missed on purpose, so each of them should enter
        // the pool.
        while (vm.state().quizSession.currentQuestion!!.entity.id != wrongId) {
            missedAgain += vm.answer(right = false)
            vm.nextQuestionOrUnlock()
        }
        vm.answer(right = true)
        // With a target of 1, the single right answer on the pooled question completes the
        // session.
        assertTrue(vm.state().quizSession.isSessionCompleted)
        waitFor { !isInWrongPool(wrongId) && missedAgain.all { isInWrongPool(it) } }
        waitFor { vm.state().wrongPoolCount == missedAgain.size }
    }

    @Test
    fun emergencyUnlockAfterThePinLiftsTheLockWithoutWritingSettings() {
        val vm = rule.activity.startWithPin()
        // One watched second must reach the stored row before the lock, so a later equality check
        // compares a non-default row.
        advanceUntil { vm.state().watchSecondsRemaining == 1799 }
        waitFor { stored().todayWatchedSeconds == 1L }
        vm.lock()
        // Past the 5-minute PIN grace of the PIN setup, so the prompt asks again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        ShadowLooper.idleMainLooper()
        // Waiting for the report upload to be recorded in settings keeps that write from landing
        // after the snapshots below.
        waitFor { vm.state().settings.lastReportUploadAt > 0 }
        settle()

        rule.onNodeWithTag("quiz_emergency_unlock").performClick()
        assertTrue(vm.state().isParentalPinPromptOpen)
        assertEquals(PendingParentalAction.EMERGENCY_UNLOCK_QUIZ, vm.state().pendingActionAfterPin)
        assertTrue(vm.state().isLocked)
        val before = stored()
        val settingsBefore = vm.state().settings

        "123456".forEach { vm.onPinDigit(it.toString()) }
        waitFor { !vm.state().isLocked }
        settle()
        rule.onNodeWithTag("lock_overlay").assertDoesNotExist()
        assertFalse(GuardManager.isLocked)
        assertFalse(vm.state().isParentalPinPromptOpen)
        assertFalse(vm.state().isTempUnlocked)
        assertNull(vm.state().quizSession.currentQuestion)
        assertEquals(1800, vm.state().watchSecondsRemaining)
        // The emergency unlock changes neither the stored row nor the in-memory settings.
        assertEquals(before, stored())
        assertEquals(settingsBefore, vm.state().settings)
        assertEquals("家长已直接解除当前答题锁", vm.state().toastMessage)
    }
}
