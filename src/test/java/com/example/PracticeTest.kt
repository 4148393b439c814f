/*
 * Runs a practice quiz chosen in the setup dialog (grade 2, MATH, easy, five questions) inside the
 * lock overlay. A wrong answer must add no penalty, and finishing must show the score. Retry must
 * restart with the same choices while staying locked, and exit must lift the lock. answerAll
 * answers correctly through the view model and only advances between questions.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import com.example.ui.viewmodel.TvMainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class PracticeTest {
    init {
        freshApp()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Moves on after each answer except the last, so the session ends on the final submitted
     * answer.
     */
    private fun TvMainViewModel.answerAll(count: Int) = repeat(count) { i ->
        selectQuizOption(optionKey(right = true))
        submitQuizAnswer()
        if (i < count - 1) nextQuestionOrUnlock()
    }

    @Test
    fun practiceRunsInTheOverlayWithoutPenaltyAndCanBeRetriedAndLeft() {
        val vm = rule.activity.startWithPin()
        // Local source, so the practice questions come from the bundled bank.
        vm.save { it.copy(questionSource = "local") }
        rule.click("card_practice")
        rule.onNodeWithTag("tv_practice_setup_dialog").assertExists()
        listOf("practice_grade_2", "practice_sub_MATH", "practice_diff_easy", "practice_count_5",
            "practice_header_start_btn").forEach(rule::click)

        // Waits for both the lock and the loaded questions, since starting practice sets them up
        // asynchronously.
        waitFor { vm.state().isLocked && vm.state().quizSession.parsedQuestions.isNotEmpty() }
        rule.onNodeWithTag("tv_practice_setup_dialog").assertDoesNotExist()
        rule.onNodeWithTag("lock_overlay").assertExists()
        rule.onNodeWithText("自主练习").assertExists()
        val session = vm.state().quizSession
        assertTrue(session.isPracticeMode)
        assertEquals(2, session.practiceGrade)
        assertEquals(listOf("MATH"), session.practiceSubjects)
        assertEquals("easy", session.practiceDifficulty)
        assertEquals(5, session.practiceTotalCount)
        assertEquals(5, session.parsedQuestions.size)
        // Rows of grade 0 are accepted along with grade 2.
        assertTrue(session.parsedQuestions.all { it.entity.subject == "MATH" && it.entity.grade in setOf(0, 2) })

        rule.click("quiz_option_${vm.optionKey(right = false)}")
        rule.click("quiz_confirm")
        rule.onNodeWithText("回答错误").assertExists()
        vm.state().quizSession.let {
            assertEquals(5, it.targetPassCount)
            // In practice a wrong answer leaves the target at 5 and adds no penalty questions.
            assertEquals(0, it.penaltyAddedCount)
            assertEquals(1, it.wrongCount)
            assertFalse(it.isSessionCompleted)
        }
        rule.click("quiz_next")
        assertEquals(1, vm.state().quizSession.currentIndex)

        // Four more right answers after one wrong give 4 of 5.
        vm.answerAll(4)
        assertTrue(vm.state().quizSession.isSessionCompleted)
        rule.onNodeWithTag("practice_finished").assertExists()
        rule.onNodeWithText("本次答对 4 / 5 题").assertExists()

        rule.click("practice_retry")
        // Retry clears the counts and index but keeps grade, subject, difficulty and count, and
        // the overlay stays locked.
        waitFor { vm.state().quizSession.let { !it.isSessionCompleted && it.wrongCount == 0 && it.correctCount == 0 } }
        vm.state().quizSession.let {
            assertTrue(it.isPracticeMode)
            assertEquals(2, it.practiceGrade)
            assertEquals(listOf("MATH"), it.practiceSubjects)
            assertEquals("easy", it.practiceDifficulty)
            assertEquals(5, it.practiceTotalCount)
            assertEquals(0, it.currentIndex)
        }
        assertTrue(vm.state().isLocked)

        vm.answerAll(5)
        rule.click("practice_exit")
        // Exiting after a completed session lifts the lock and leaves practice mode.
        assertFalse(vm.state().isLocked)
        assertFalse(vm.state().quizSession.isPracticeMode)
        rule.onNodeWithTag("lock_overlay").assertDoesNotExist()
    }
}
