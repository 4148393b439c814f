/*
 * Extends a running quiz by drawing six more questions for the saved grade, subjects and question
 * source, appending them after the existing ones, then moving to nextIdx with the answer state and
 * per-question timer reset.
 */
package com.example.ui.viewmodel

import com.example.data.repository.drawQuestions
import kotlinx.coroutines.flow.update

/**
 * Draws more questions and appends them to the running quiz session.
 */
internal suspend fun TvMainViewModel.loadNextQuestions(
    state: TvMainUiState,
    sess: com.example.domain.quiz.QuizSessionState,
    nextIdx: Int
) {
    // Blank entries are dropped, so an empty setting or a trailing comma yields no empty subject
    // name.
    val subjects = state.settings.selectedSubjectsCsv.split(",").filter { it.isNotBlank() }
    // The wrong-pool flag comes from the session, not from the settings.
    val qList = repository.drawQuestions(
        sess.isWrongPoolEnabled, state.settings.selectedGrade, subjects, 6, effectiveQuestionSource(state.settings.questionSource), ""
    ).map { com.example.domain.quiz.ParsedQuestion.fromEntity(it) }
    _uiState.update {
        it.copy(
            quizSession = sess.copy(
                parsedQuestions = sess.parsedQuestions + qList,
                currentIndex = nextIdx,
                selectedOptionKey = null,
                isAnswerEvaluated = false,
                isLastAnswerCorrect = false,
                questionTimerSeconds = state.settings.answerTimeoutSeconds
            )
        )
    }
}
