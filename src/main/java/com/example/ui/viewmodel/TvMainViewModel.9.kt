package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppDatabase
import com.example.data.entity.SettingsEntity
import com.example.data.repository.AppRepository
import com.example.domain.quiz.QuizSessionState
import com.example.domain.schedule.ScheduleEvaluator
import com.example.domain.security.PinSecurityManager
import com.example.domain.time.MonotonicTime
import com.example.domain.timer.GuardManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TvMainViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext: Context = application.applicationContext

    private val repository = AppRepository(AppDatabase.getDatabase(appContext))

    private val _uiState = MutableStateFlow(TvMainUiState())

    private var lastParentalUnlockTimeMs = 0L

    private fun verifyPinInput(pin: String) {
        val state = _uiState.value
        val settings = state.settings
        
        // While a lockout is active the PIN is never checked; the typed input is cleared and only
        // the remaining seconds are shown.
        if (MonotonicTime.isPinLockedOut(settings)) {
            val remaining = MonotonicTime.pinLockoutRemainingSeconds(settings)
            _uiState.update {
                it.copy(
                    pinInput = "",
                    pinError = "系统保护锁定中，剩余 $remaining 秒",
                    pinLockoutRemainingSeconds = remaining,
                )
            }
            return
        }

        val isCorrect = PinSecurityManager.verifyPin(pin, settings.pinSalt, settings.pinHash)
        
        if (isCorrect) {
            // Elapsed realtime is monotonic, so this timestamp is unaffected by changes to the
            // wall clock.
            lastParentalUnlockTimeMs = SystemClock.elapsedRealtime()
            // Clear lockout state on success
            viewModelScope.launch {
                repository.updateSettings(MonotonicTime.clearPinLockout(settings))
            }
            
            // Read before the update below clears pendingActionAfterPin, or the action would be
            // lost.
            val pendingAction = state.pendingActionAfterPin
            _uiState.update {
                it.copy(
                    showPinDialog = false,
                    pendingActionAfterPin = null,
                    pinInput = "",
                    pinError = null,
                    pinLockoutRemainingSeconds = 0,
                )
            }
            // Runs after the dialog state is cleared, so an action that opens another dialog is
            // not overwritten.
            executeParentalAction(pendingAction)
        } else {
            // Failed attempt
            val newSettings = MonotonicTime.withPinFailure(settings)
            viewModelScope.launch {
                repository.updateSettings(newSettings)
            }
            
            // A positive remainder means this failure started the lockout; otherwise attempts left
            // is 5 minus failedAttempts, so 2 failures shows 3.
            val remainingLock = MonotonicTime.pinLockoutRemainingSeconds(newSettings)
            val message = if (remainingLock > 0) {
                "密码连续错误 5 次，系统已锁定 5 分钟！"
            } else {
                "密码错误，还可尝试 ${5 - newSettings.failedAttempts} 次"
            }
            
            // Storing newSettings here makes the next attempt count on top of this failure instead
            // of on stale settings.
            _uiState.update {
                it.copy(
                    pinInput = "",
                    pinError = message,
                    pinLockoutRemainingSeconds = remainingLock,
                    settings = newSettings,
                )
            }
        }
    }

    private fun executeParentalAction(action: PendingParentalAction?) {
        when (action) {
            PendingParentalAction.OPEN_SETTINGS -> {
                _uiState.update { it.copy(showSettingsDialog = true) }
            }
            PendingParentalAction.TEMP_UNLOCK_30 -> {
                applyTempUnlock(30)
            }
            PendingParentalAction.TEMP_UNLOCK_60 -> {
                applyTempUnlock(60)
            }
            PendingParentalAction.TEMP_UNLOCK_TODAY -> {
                applyTempUnlock(720) // 12 hours
            }
            PendingParentalAction.EMERGENCY_UNLOCK_QUIZ -> {
                // Clears only the quiz lock and writes no settings; the watch countdown restarts
                // at one full interval.
                GuardManager.locked = false
                GuardManager.fastTestMode = false
                val watchSeconds = intervalSeconds(_uiState.value.settings)
                GuardManager.remainingSeconds = watchSeconds
                _uiState.update {
                    it.copy(
                        isLocked = false,
                        fastTestModeEnabled = false,
                        watchSecondsRemaining = watchSeconds,
                        quizSession = QuizSessionState(),
                        statusText = "家长已直接解除当前答题锁",
                    )
                }
            }
            // A PIN entered with no pending action only closes the dialog.
            null -> {}
        }
    }

    fun dismissParentalSettings() {
        // Closing settings restarts the unlock timestamp, so it counts from dismissal rather than
        // from PIN entry.
        lastParentalUnlockTimeMs = SystemClock.elapsedRealtime()
        _uiState.update { it.copy(showSettingsDialog = false) }
    }

    fun applyTempUnlock(minutes: Int) {
        val latestSettings = _uiState.value.settings
        val tempSettings = MonotonicTime.withTempUnlock(latestSettings, minutes)
        viewModelScope.launch {
            // The guard and UI change only after the unlock has been saved.
            repository.updateSettings(tempSettings)
            GuardManager.locked = false
            GuardManager.timeBlocked = false
            GuardManager.tempUnlocked = true
            GuardManager.fastTestMode = false
            val watchSeconds = intervalSeconds(tempSettings)
            GuardManager.remainingSeconds = watchSeconds
            _uiState.update {
                it.copy(
                    isLocked = false,
                    fastTestModeEnabled = false,
                    watchSecondsRemaining = watchSeconds,
                    quizSession = QuizSessionState(),
                    tempUnlocked = true,
                    tempUnlockedMinutes = minutes,
                    isTimeBlocked = false,
                    isScheduleBlocked = false,
                    timeBlockReason = null,
                    nextAvailableText = null,
                    settings = tempSettings,
                    statusText = "已临时解除答题锁 $minutes 分钟",
                )
            }
        }
    }

    fun updateSettings(newSettings: SettingsEntity) {
        // Captured before the launch, so the comparison is against the settings in place before
        // this save.
        val oldSource = _uiState.value.settings.questionSource
        viewModelScope.launch {
            repository.updateSettings(newSettings)
            
            // Update local guard behavior immediately
            val seconds = intervalSeconds(newSettings)
            GuardManager.remainingSeconds = seconds
            // System settings are blocked only when enforcement is also on.
            GuardManager.shouldBlockSystemSettings = newSettings.enforcementEnabled && newSettings.blockSystemSettings
            _uiState.update {
                it.copy(
                    settings = newSettings,
                    fastTestModeEnabled = newSettings.isTestModeFastTimer,
                    watchSecondsRemaining = seconds.coerceAtMost(it.watchSecondsRemaining),
                    watchTotalSeconds = seconds,
                    dailyLimitReached = isDailyLimitReached(newSettings),
                    todayWatchedSeconds = newSettings.todayWatchedSeconds.toInt(),
                    dailyLimitSeconds = newSettings.dailyLimitMinutes * 60,
                    scheduleDescription = ScheduleEvaluator.describe(newSettings.scheduleSlots),
                    wrongPoolEnabled = newSettings.wrongPoolEnabled,
                    statusText = "设置已保存并生效",
                )
            }
            
            // A sync starts only when the source changes to "server"; re-saving without a change
            // does not resync.
            if (oldSource != newSettings.questionSource && newSettings.questionSource == "server") {
                if (_uiState.value.isLicenseValid) {
                    syncServerQuestions()
                } else {
                    _uiState.update {
                        it.copy(statusText = "设置已保存；授权已到期，在线题库暂不可用，将使用本地题库")
                    }
                }
            }
        }
    }

}
