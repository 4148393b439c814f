/*
 * Starts a practice quiz: it settles the subjects and a bounded question count, draws questions
 * through the view model's repository, then either shows a toast or installs a locked practice
 * session in the view model's UI state. Penalties and the wrong-answer pool are switched off, and
 * grade, subjects, difficulty and count are kept on the session.
 */
package com.example.ui.viewmodel

import com.example.data.repository.drawQuestions
import com.example.domain.quiz.ParsedQuestion
import com.example.domain.quiz.QuizSessionState
import kotlinx.coroutines.flow.update

internal class StartPracticeQuiz(
    private val subjects: List<String>, private val count: Int, private val viewModel: TvMainViewModel, private val grade: Int, private val difficulty: String?
) {
    suspend operator fun invoke() {
        // An empty subject list falls back to three fixed subjects.
        val effectiveSubs = if (subjects.isEmpty()) {
            listOf("CHINESE", "MATH", "ENGLISH")
        } else {
            subjects
        }
        // Clamped to 1..30, so 0 becomes 1 and 45 becomes 30; this value is both the pass target
        // and the practice total.
        val targetCount = count.coerceIn(1, 30)
        val state = viewModel._uiState.value
        val source = viewModel.effectiveQuestionSource(state.settings.questionSource)
        // The first argument is false, so practice never draws from the wrong pool; a null
        // difficulty is passed as an empty string.
        val drawnQuestions = viewModel.repository.drawQuestions(false, grade, effectiveSubs, targetCount, source, difficulty.orEmpty())
        if (drawnQuestions.isEmpty()) {
            // Only the preparing flag is cleared and the screen is not locked.
            viewModel._uiState.update { it.copy(isPreparingQuiz = false, toastMessage = "该年级科目与难度暂无题目，已自动返回") }
            return
        }
        val parsed = drawnQuestions.map { ParsedQuestion.fromEntity(it) }
        viewModel._uiState.update {
            // The timer is read from the state inside the update lambda, not from the snapshot
            // taken above.
            it.copy(
                isLocked = true,
                isPreparingQuiz = false,
                quizSession = QuizSessionState(
                    parsedQuestions = parsed,
                    currentIndex = 0,
                    targetPassCount = targetCount,
                    correctCount = 0,
                    isPenaltyEnabled = false,
                    penaltyPerWrong = 0,
                    isWrongPoolEnabled = false,
                    questionTimerSeconds = it.settings.answerTimeoutSeconds,
                    isSessionCompleted = false,
                    isPracticeMode = true,
                    practiceGrade = grade,
                    practiceSubjects = effectiveSubs,
                    practiceDifficulty = difficulty.orEmpty(),
                    practiceTotalCount = targetCount
                )
            )
        }
    }
}
