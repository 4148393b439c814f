package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.AppRepository
import com.example.domain.quiz.QuizSessionState
import com.example.domain.schedule.ScheduleEvaluator
import com.example.domain.time.MonotonicTime
import com.example.domain.timer.GuardManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * TV Main ViewModel: quizzes, timer ticks, locking, PIN lockout countdown,
 * temporary unlocks and settings persistence.
 */
class TvMainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: AppRepository = (application as KidsTvGuardianApp).repository

    private val _uiState = MutableStateFlow(TvMainUiState())

    private var timerJob: Job? = null
    // 看剧累计写库节流：每 15 秒落盘一次
    private var lastWatchedPersistAt = 0L

    private fun startWatchTimerLoop() {
        // Cancels any earlier loop, because two loops would tick twice per second.
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (this.isActive) {
                // The first tick comes one second after the loop starts.
                delay(1000)
                tickTimer()
            }
        }
    }

    private fun tickTimer() {
        val state = _uiState.value
        if (!state.isInitialized) return

        // 0. PIN 锁定倒计时：每秒自减，最低为 0。
        if (state.pinLockoutSeconds > 0) {
            _uiState.update { it.copy(pinLockoutSeconds = (it.pinLockoutSeconds - 1).coerceAtLeast(0)) }
        }

        // 1. 每日重置检测（日期变更 → 清零今日已看秒数并落盘）
        val todayKey = MonotonicTime.todayDate(state.settings)
        if (state.settings.todayDate != todayKey) {
            val resetSettings = state.settings.copy(
                todayDate = todayKey,
                todayWatchedSeconds = 0L,
            )
            // Counts the reset write toward the 15-second throttle, so the next throttled write is
            // timed from this one.
            lastWatchedPersistAt = System.currentTimeMillis()
            viewModelScope.launch { repository.updateSettings(resetSettings) }
            GuardManager.todayWatchedSeconds = 0
            _uiState.update { it.copy(settings = resetSettings, todayWatchedSeconds = 0, isDailyLimitReached = false) }
            // After a date change, the remaining checks wait for the next tick and use the reset
            // settings.
            return
        }

        // 2. 临时解锁倒计时检测
        val tempRemain = MonotonicTime.tempUnlockRemainingSeconds(state.settings)
        if (tempRemain > 0) {
            // 仍在锁屏时解除锁屏并清空答题会话
            if (state.isLocked) {
                GuardManager.isLocked = false
                _uiState.update { it.copy(isLocked = false, quizSession = QuizSessionState()) }
            }
            GuardManager.isTempUnlocked = true
            GuardManager.isTimeBlocked = false
            _uiState.update { it.copy(
                isTempUnlocked = true,
                unlockRemainingMinutes = (tempRemain + 59) / 60,
                isTimeBlocked = false,
                isScheduleFree = false,
                blockReason = null,
                nextAvailableAt = null
            ) }
            // While a temporary unlock runs, there is no blocking and no watch countdown.
            return
        } else if (state.isTempUnlocked) {
            // Temporary unlock period ended!
            GuardManager.isTempUnlocked = false
            // 临时解锁到期：清除并落盘
            val newSettings = MonotonicTime.clearTempUnlock(state.settings)
            viewModelScope.launch { repository.updateSettings(newSettings) }
            _uiState.update { it.copy(
                isTempUnlocked = false,
                unlockRemainingMinutes = 0,
                settings = newSettings
            ) }
        }

        // 3. 时间阻拦：日配额优先，其次时间表；命中则收起答题锁
        val freshState = _uiState.value
        val sched = evaluateSchedule(freshState.settings)
        val dailyReached = isDailyLimitReached(freshState.settings)
        // The daily quota wins over the schedule. nextAvailableAt is only set for a schedule
        // block.
        val reason = when {
            dailyReached -> "daily"
            sched.blocked -> "schedule"
            else -> null
        }
        val sNextAt = if (reason == "schedule") sched.nextAt else null
        GuardManager.isScheduleFree = sched.free
        GuardManager.isTimeBlocked = reason != null
        GuardManager.blockReason = reason
        GuardManager.nextAvailableAt = sNextAt
        if (reason != null) {
            dismissQuizLock()
            _uiState.update { it.copy(
                isTimeBlocked = true, timeBlockDescription = ScheduleEvaluator.describe(freshState.settings.scheduleSlots),
                isScheduleFree = false, isDailyLimitReached = dailyReached, todayWatchedSeconds = freshState.settings.todayWatchedSeconds.toInt(),
                blockReason = reason, nextAvailableAt = sNextAt
            ) }
            return
        }
        if (sched.free) {
            // 免费时段：解除时间阻拦并收起答题弹窗
            dismissQuizLock()
            _uiState.update { it.copy(
                isTimeBlocked = false, isScheduleFree = true,
                todayWatchedSeconds = freshState.settings.todayWatchedSeconds.toInt(),
                blockReason = null, nextAvailableAt = null, timeBlockDescription = ScheduleEvaluator.describe(freshState.settings.scheduleSlots)
            ) }
            return
        }

        // 未被阻拦：更新时间表描述与亮屏状态
        _uiState.update { it.copy(
            isTimeBlocked = false, timeBlockDescription = ScheduleEvaluator.describe(freshState.settings.scheduleSlots),
            isScheduleFree = false, isDailyLimitReached = dailyReached, isScreenOn = GuardManager.isScreenOn,
            blockReason = null, nextAvailableAt = null
        ) }

        // 已处于答题锁：只递减当前题目倒计时，不计看剧。
        if (freshState.isLocked) {
            val session = freshState.quizSession
            // A question with an evaluated answer, or a completed session, stops counting down.
            if (!session.isAnswerEvaluated && !session.isSessionCompleted && session.questionTimerSeconds > 0) {
                val nextTimer = session.questionTimerSeconds - 1
                // At zero the timeout handler runs instead of storing a zero timer.
                if (nextTimer <= 0) {
                    onQuestionTimeout()
                } else {
                    _uiState.update { it.copy(quizSession = session.copy(questionTimerSeconds = nextTimer)) }
                }
            }
            return
        }
        // With the lock disabled, neither the countdown nor the daily total advances.
        if (!freshState.settings.isLockEnabled) return

        // 观看计时（app 在前台且屏幕点亮时每秒递减）
        if (GuardManager.isScreenOn && GuardManager.isAppInForeground) {
            val newRem = freshState.watchSecondsRemaining - 1

            // The shared value never goes below zero, even when newRem does.
            GuardManager.remainingSeconds = newRem.coerceAtLeast(0)

            // 倒计时归零 → 触发答题锁
            if (newRem <= 0) {
                // The second that reaches zero locks the screen and is not added to today's total.
                triggerQuizLockNow()
            } else {
                _uiState.update { it.copy(
                    watchSecondsRemaining = newRem,
                    toastMessage = if (newRem == 60) "⏰ 温馨提醒：还剩 1 分钟将进入答题时间，请准备作答哦" else it.toastMessage
                ) }
                accumulateWatchSecond()
            }
        }
    }

    /** 累计今日已看秒数：每秒递增，落库节流，到达日上限时立即落盘。 */
    private fun accumulateWatchSecond() {
        val state = _uiState.value
        val newWatched = state.settings.todayWatchedSeconds + 1L
        val newSettings = state.settings.copy(todayWatchedSeconds = newWatched)
        val reached = isDailyLimitReached(newSettings)
        GuardManager.todayWatchedSeconds = newWatched
        _uiState.update { it.copy(settings = newSettings, todayWatchedSeconds = newWatched.toInt(), isDailyLimitReached = reached) }
        // 到达日上限时立即落盘；否则每 15 秒落盘一次
        val nowTs = System.currentTimeMillis()
        // A write fires once at least 15000 ms have passed since the last one. Reaching the daily
        // limit bypasses this so the limit survives a restart. For example, a write at 0 ms means
        // the next is at 15000 ms or later.
        if (reached || nowTs - lastWatchedPersistAt >= 15000) {
            lastWatchedPersistAt = nowTs
            viewModelScope.launch { repository.updateSettings(newSettings) }
        }
    }
}
