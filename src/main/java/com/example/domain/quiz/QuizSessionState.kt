/*
 * Holds one immutable snapshot of a quiz session: questions and position, answer counts, penalty
 * and practice settings, and per-question answer state.
 */
package com.example.domain.quiz

data class QuizSessionState(
    val parsedQuestions: List<ParsedQuestion> = emptyList(),
    val currentIndex: Int = 0,
    val targetPassCount: Int = 3,
    val correctCount: Int = 0,
    val wrongCount: Int = 0,
    val penaltyAddedCount: Int = 0,
    val isPenaltyEnabled: Boolean = true,
    val penaltyPerWrong: Int = 2,
    val isWrongPoolEnabled: Boolean = false,
    val selectedOptionKey: String? = null,
    val isAnswerEvaluated: Boolean = false,
    val isLastAnswerCorrect: Boolean = false,
    val questionTimerSeconds: Int = 60,
    val isSessionCompleted: Boolean = false,
    val isUnlocked: Boolean = false,
    val isPracticeMode: Boolean = false,
    val practiceGrade: Int = 3,
    val practiceSubjects: List<String> = emptyList(),
    val practiceDifficulty: String = "medium",
    val practiceTotalCount: Int = 5
) {
    /**
     * Null when currentIndex falls outside the list, as with an empty list at index 0.
     */
    val currentQuestion: ParsedQuestion? get() = parsedQuestions.getOrNull(currentIndex)
    
    /**
     * Clamped at zero, so a target of 3 with 5 correct gives 0, not -2.
     */
    val remainingNeeded: Int get() = (targetPassCount - correctCount).coerceAtLeast(0)
}
