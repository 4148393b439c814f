/*
 * Applies each settings emission to the UI state and rederives what depends on it: first-run PIN
 * setup when pinHash is empty, the daily-limit flag, the limit in seconds, fast test mode, the
 * schedule summary and the wrong-pool toggle.
 */
package com.example.ui.viewmodel

import com.example.data.entity.SettingsEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collector for the settings Flow.
 */
internal class ObserveSettingsCollector(private val viewModel: TvMainViewModel) : FlowCollector<SettingsEntity?> {
    override suspend fun emit(conf: SettingsEntity?) {
        // Null emissions leave the state untouched.
        if (conf != null) {
            viewModel._uiState.update { currentState ->
                // Keep the larger watched time of the same day
                val updatedConf = if (conf.todayDate == currentState.settings.todayDate && currentState.settings.todayWatchedSeconds > conf.todayWatchedSeconds) {
                    // Example: 600 s in memory and 540 s arriving for the same todayDate keeps
                    // 600; a different date takes the incoming value.
                    conf.copy(todayWatchedSeconds = currentState.settings.todayWatchedSeconds)
                } else {
                    conf
                }
                // Every derived field uses the merged settings, so the limit flag agrees with the
                // kept watched time.
                currentState.copy(
                    isFirstRunPinSetup = updatedConf.pinHash.isEmpty(),
                    settings = updatedConf,
                    isDailyLimitReached = viewModel.isDailyLimitReached(updatedConf),
                    todayWatchedSeconds = updatedConf.todayWatchedSeconds.toInt(),
                    dailyLimitSeconds = updatedConf.dailyLimitMinutes * 60,
                    isFastTestMode = updatedConf.isTestModeFastTimer || com.example.domain.timer.GuardManager.isFastTestMode,
                    scheduleSummary = com.example.domain.schedule.ScheduleEvaluator.describe(updatedConf.scheduleSlots),
                    wrongPoolEnabled = updatedConf.wrongPoolEnabled
                )
            }
        }
    }
}
