/*
 * Locks the screen behind a quiz built from the stored settings. It reads the subjects, a clamped
 * count and the question source. It checks the wrong-answer count to decide whether to use the
 * wrong pool, then draws ten more questions than the pass target. An empty draw unlocks
 * GuardManager and shows a toast. Otherwise GuardManager's lock and time-block fields are set
 * first, and the UI state then gets matching values and a new session.
 */
package com.example.ui.viewmodel

import com.example.data.entity.SettingsEntity
import com.example.data.repository.drawQuestions
import com.example.domain.quiz.ParsedQuestion
import com.example.domain.quiz.QuizSessionState
import com.example.domain.timer.GuardManager
import kotlinx.coroutines.flow.update

internal class TriggerQuizLockNow(
    private val settings: SettingsEntity, private val viewModel: TvMainViewModel
) {
    suspend operator fun invoke() {
        // Blank entries are dropped, so "MATH,,ENGLISH" gives two subjects and an empty CSV gives
        // an empty list.
        val subjects = settings.selectedSubjectsCsv.split(",").filter { it.isNotBlank() }
        // The count is clamped to 1..10.
        val initialCount = settings.initialQuestionCount.coerceIn(1, 10)
        val source = viewModel.effectiveQuestionSource(settings.questionSource)
        val wrongCountActual = viewModel.repository.getWrongCount()
        // The wrong pool is used only when it is enabled and holds at least one question. The
        // fetched count is also stored as wrongPoolCount.
        val useWrongPool = settings.wrongPoolEnabled && wrongCountActual > 0
        // With initialCount 3, this asks for 13 questions while the pass target stays 3.
        val drawnQuestions = viewModel.repository.drawQuestions(
            useWrongPool, settings.selectedGrade, subjects, initialCount + 10, source, ""
        )
        if (drawnQuestions.isEmpty()) {
            // GuardManager is unlocked here, and the UI isLocked flag is left unchanged.
            GuardManager.isLocked = false
            viewModel._uiState.update {
                it.copy(
                    isPreparingQuiz = false, toastMessage = "题库暂无可用题目，请先在家长设置中同步题库"
                )
            }
            return
        }
        val parsed = drawnQuestions.map { ParsedQuestion.fromEntity(it) }
        // These writes clear any time block before the UI state below is given the same values.
        GuardManager.isLocked = true
        GuardManager.isTimeBlocked = false
        GuardManager.blockReason = null
        GuardManager.nextAvailableAt = null
        viewModel._uiState.update {
            it.copy(
                isLocked = true, isPreparingQuiz = false, isTimeBlocked = false, blockReason = null, nextAvailableAt = null, wrongPoolCount = wrongCountActual, quizSession = QuizSessionState(
                    parsedQuestions = parsed, currentIndex = 0, targetPassCount = initialCount, correctCount = 0, isPenaltyEnabled = settings.isPenaltyEnabled, penaltyPerWrong = settings.penaltyCount, isWrongPoolEnabled = useWrongPool, questionTimerSeconds = settings.answerTimeoutSeconds, isSessionCompleted = false
                )
            )
        }
    }
}
