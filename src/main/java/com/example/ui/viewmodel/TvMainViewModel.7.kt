package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.entity.AnswerRecordEntity
import com.example.data.entity.SettingsEntity
import com.example.data.repository.AppRepository
import com.example.domain.quiz.QuizSessionState
import com.example.domain.schedule.ScheduleEvaluator
import com.example.domain.time.MonotonicTime
import com.example.domain.timer.GuardManager
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TvMainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AppRepository(application)

    private var lastWatchedPersistAt: Long = 0

    private val _uiState = MutableStateFlow(TvMainUiState())

    /**
     * Pushes the in-memory watched total to GuardManager and stamps the persist time before the
     * asynchronous database write.
     */
    fun flushWatchTime() {
        val updatedSettings = _uiState.value.settings
        GuardManager.todayWatchedSeconds = updatedSettings.todayWatchedSeconds
        lastWatchedPersistAt = System.currentTimeMillis()
        viewModelScope.launch {
            repository.updateSettings(updatedSettings)
        }
    }

    fun syncFromGuardState(seconds: Int, watchedSeconds: Long) {
        val current = _uiState.value
        // Guard ticks are ignored while the quiz lock or time block is showing, so they never
        // change those screens' state.
        if (current.isLocked || current.isTimeBlocked) return
        val settings = current.settings
        // Keep the larger of the stored and the guard-reported watched total
        val updatedSettings = if (watchedSeconds > settings.todayWatchedSeconds) {
            settings.copy(todayWatchedSeconds = watchedSeconds)
        } else settings

        _uiState.update { state ->
            state.copy(
                settings = updatedSettings,
                watchSecondsRemaining = if (seconds > 0) seconds else state.watchSecondsRemaining,
                todayWatchedSeconds = updatedSettings.todayWatchedSeconds.toInt(),
                isDailyLimitReached = isDailyLimitReached(updatedSettings),
                screenOn = GuardManager.isScreenOn
            )
        }
    }

    private fun evaluateSchedule(settings: SettingsEntity): ScheduleState {
        // Mode "off" never blocks; outside the slots, "control" blocks and "allow" only marks the
        // time as free, with the next allowed start.
        if (settings.scheduleMode == "off") return ScheduleState(false, false, null)
        val calendar = Calendar.getInstance().apply {
            timeInMillis = MonotonicTime.effectiveNow(settings)
        }
        if (ScheduleEvaluator.isAllowed(settings.scheduleSlots, calendar)) {
            return ScheduleState(false, false, null)
        }
        return when (settings.scheduleMode) {
            "control" -> ScheduleState(blocked = true, free = false, nextAt = null)
            "allow" -> ScheduleState(
                blocked = false,
                free = true,
                nextAt = ScheduleEvaluator.nextAllowedAt(settings.scheduleSlots, calendar)
            )
            else -> ScheduleState(false, false, null)
        }
    }

    private fun isDailyLimitReached(settings: SettingsEntity): Boolean {
        if (!settings.isLockEnabled) return false
        // Converted as Long, so 30 minutes gives 1800 seconds; a limit of 0 means no daily limit.
        val dailyLimitSeconds = settings.dailyLimitMinutes * 60L
        return dailyLimitSeconds > 0 && settings.todayWatchedSeconds >= dailyLimitSeconds
    }

    private fun dismissQuizLock() {
        val current = _uiState.value
        if (!current.isLocked) return
        GuardManager.locked = false
        _uiState.update {
            it.copy(
                isLocked = false,
                quizSession = QuizSessionState()
            )
        }
    }

    fun triggerQuizLockNow() {
        val current = _uiState.value
        if (!current.isInitialized || current.isTempUnlocked) return
        val settings = current.settings
        val schedule = evaluateSchedule(settings)
        val dailyReached = isDailyLimitReached(settings)
        // Quiz path only when neither the daily limit nor the schedule blocks; otherwise the time
        // block below replaces any quiz lock.
        if (!dailyReached && !schedule.blocked) {
            // Free time outside "allow" slots needs no quiz.
            if (schedule.free) return
            if (current.isPreparingQuiz || current.isLocked) return

            // A fast-timer trigger is one-shot: clear it in memory and in the stored settings
            val isFastTimerTrigger = current.isFastTestMode || GuardManager.isFastTestMode
            // Only the flag is changed, on the latest stored settings rather than this snapshot.
            if (isFastTimerTrigger) {
                GuardManager.isFastTestMode = false
                _uiState.update { it.copy(isFastTestMode = false) }
                viewModelScope.launch {
                    val latest = repository.getSettingsSync()
                    if (latest.isTestModeFastTimer) {
                        repository.updateSettings(latest.copy(isTestModeFastTimer = false))
                    }
                }
            }

            // Set before launching so repeated triggers return early at the isPreparingQuiz check.
            _uiState.update { it.copy(isPreparingQuiz = true) }
            viewModelScope.launch {
                quizLockNowCoroutine(settings, this@TvMainViewModel)
            }
            return
        }
        // The daily limit takes precedence as the reported reason when both apply.
        val reason = if (dailyReached) "daily" else "schedule"
        // The guard keeps a single state: time-blocked, never also quiz-locked.
        GuardManager.locked = false
        GuardManager.timeBlocked = true
        GuardManager.blockReason = reason
        GuardManager.nextAvailableAt = schedule.nextAt
        _uiState.update { state ->
            state.copy(
                isTimeBlocked = true,
                timeBlockReason = reason,
                isDailyLimitReached = dailyReached,
                nextAvailableAt = schedule.nextAt,
                isLocked = false,
                quizSession = QuizSessionState()
            )
        }
    }

    fun selectQuizOption(optionKey: String) {
        val session = _uiState.value.quizSession
        // The choice is frozen once the answer is evaluated or the session is done.
        if (session.isAnswerEvaluated || session.isSessionCompleted) return
        _uiState.update {
            it.copy(quizSession = session.copy(selectedOptionKey = optionKey))
        }
    }

    fun submitQuizAnswer() {
        val current = _uiState.value
        val session = current.quizSession
        val question = session.currentQuestion ?: return
        val selectedKey = session.selectedOptionKey ?: return
        // Prevents recording the same answer twice.
        if (session.isAnswerEvaluated) return

        // Case-insensitive against the trimmed key, so "b" matches "B ".
        val isCorrect = selectedKey.equals(question.entity.correctAnswer.trim(), ignoreCase = true)
        // Timeout minus remaining timer, e.g. 30 - 22 = 8 seconds; stored as at least 1.
        val elapsedSeconds = (current.settings.answerTimeoutSeconds - session.questionTimerSeconds)
        viewModelScope.launch {
            repository.recordAnswer(
                AnswerRecordEntity(
                    questionId = question.entity.id,
                    questionText = question.entity.question,
                    subject = question.entity.subject,
                    selectedAnswer = selectedKey,
                    isCorrect = isCorrect,
                    durationSeconds = elapsedSeconds.coerceAtLeast(1),
                    knowledgePoint = question.entity.knowledgePoint,
                    questionType = if (question.isTrueFalse) "true_false" else "single"
                )
            )
            if (isCorrect) {
                repository.resolveWrong(question.entity.id)
            } else {
                repository.recordWrong(question.entity.id)
            }
        }

        val newCorrect = if (isCorrect) session.correctCount + 1 else session.correctCount
        val newWrong = if (!isCorrect) session.wrongCount + 1 else session.wrongCount
        var newTarget = session.targetPassCount
        var newPenalty = session.penaltyAddedCount

        if (!isCorrect && session.isPenaltyEnabled && !session.isPracticeMode) {
            // Target is capped at 10, but the penalty counter still adds the full amount, e.g.
            // target 9 plus 2 gives 10 while penaltyAddedCount grows by 2.
            newTarget = (newTarget + session.penaltyPerWrong).coerceAtMost(10)
            newPenalty += session.penaltyPerWrong
        }

        // Practice ends after the last question or practiceTotalCount, whatever the score;
        // otherwise correct answers must reach the target.
        val reachedTarget = if (session.isPracticeMode) {
            session.currentIndex + 1 >= session.parsedQuestions.size ||
                session.currentIndex + 1 >= session.practiceTotalCount
        } else {
            newCorrect >= newTarget
        }

        _uiState.update {
            it.copy(
                quizSession = session.copy(
                    targetPassCount = newTarget,
                    correctCount = newCorrect,
                    wrongCount = newWrong,
                    penaltyAddedCount = newPenalty,
                    isAnswerEvaluated = true,
                    lastAnswerCorrect = isCorrect,
                    isSessionCompleted = reachedTarget
                )
            )
        }
    }

}
