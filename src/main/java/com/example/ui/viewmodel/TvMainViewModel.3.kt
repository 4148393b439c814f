package com.example.ui.viewmodel

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.AppRepository
import com.example.domain.enforcement.CapabilityDetector
import com.example.domain.schedule.ScheduleEvaluator
import com.example.domain.security.LicenseManager
import com.example.domain.time.MonotonicTime
import com.example.domain.timer.GuardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class TvMainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: AppRepository
    private val _uiState = MutableStateFlow(TvMainUiState())
    private var trialRegistrationJob: Job? = null

    companion object

    fun openCapabilitySettings(target: String): CapabilityDetector.OpenResult {
        val app = getApplication<Application>()
        val result = CapabilityDetector.openCapability(app, target)
        // The toast is posted on the main thread, while the state update and return happen right
        // away.
        viewModelScope.launch(Dispatchers.Main) {
            Toast.makeText(app, result.message, Toast.LENGTH_SHORT).show()
        }
        _uiState.update { it.copy(lastCapabilityMessage = result.message) }
        return result
    }

    private fun initializeData() {
        viewModelScope.launch {
            repository.ensureInitialized()
            var settings = repository.getSettingsSync()
            val todayDate = MonotonicTime.todayDate(settings)

            // A new day resets the watched-time counter.
            if (settings.todayDate != todayDate) {
                // Saved at once so the reset happens only once per day.
                settings = settings.copy(todayWatchedSeconds = 0, todayDate = todayDate)
                repository.updateSettings(settings)
            }

            var license = repository.getLicenseSync()
            val needServerTrial = license.status == "not_activated"
            if (needServerTrial) {
                // Stored before registerServerTrial runs, which re-reads the license from the
                // repository and needs status "trial_active".
                license = LicenseManager.activateTrial(license, getApplication())
                repository.updateLicense(license)
            }

            val isPinMissing = settings.pinHash.isEmpty()
            val intervalSecs = intervalSeconds(settings)

            val serverCount = repository.getServerQuestionCount()
            val wrongTotal = repository.getWrongCount()
            // Both the watched and interval fields start at intervalSecs; the daily limit is in
            // seconds, e.g. 90 minutes gives 5400.
            _uiState.update {
                it.copy(
                    isInitialized = true,
                    needsPinSetup = isPinMissing,
                    settings = settings,
                    license = license,
                    watchedSeconds = intervalSecs,
                    questionIntervalSeconds = intervalSecs,
                    todayWatchedSeconds = settings.todayWatchedSeconds.toInt(),
                    dailyLimitSeconds = settings.dailyLimitMinutes * 60,
                    isDailyLimitReached = isDailyLimitReached(settings),
                    scheduleDescription = ScheduleEvaluator.describe(settings.scheduleSlots),
                    isTestModeFastTimer = settings.isTestModeFastTimer,
                    isScreenOn = GuardManager.isScreenOn(),
                    wrongPoolTotalCount = wrongTotal,
                    wrongPoolEnabled = settings.wrongPoolEnabled,
                    serverQuestionCount = serverCount,
                    isLicenseValid = LicenseManager.isLicenseValid(license),
                    licenseDaysRemaining = LicenseManager.getRemainingTrialDays(license),
                )
            }

            // Questions sync only for the server source with a valid license; this runs before
            // trial registration.
            if (settings.questionSource == "server" && LicenseManager.isLicenseValid(license)) {
                syncServerQuestions(showToast = false)
            }

            // A freshly started trial is registered with the server; otherwise the stored license
            // is refreshed.
            if (needServerTrial) {
                registerServerTrial()
            } else {
                refreshLicenseFromServer(showToast = false)
            }
        }
    }

    private fun registerServerTrial() {
        // A registration still in flight is not started twice, so repeated calls never send
        // duplicate trial requests.
        if (trialRegistrationJob?.isActive == true) return
        trialRegistrationJob = viewModelScope.launch {
            val currentLicense = repository.getLicenseSync()
            // Only a local trial that has no server token yet is registered.
            if (currentLicense.status != "trial_active" || currentLicense.rsaToken.isNotBlank()) return@launch

            // A failed or empty server reply is dropped silently; the license stays a local trial
            // with a blank token, so a later call retries.
            val serverState = runCatching { startTrialOnServer() }.getOrNull() ?: return@launch
            val deviceUuid = LicenseManager.getOrCreateDeviceUuid(getApplication())
            val updated = LicenseManager.applyServerState(currentLicense, serverState, deviceUuid)
            repository.updateLicense(updated)
            _uiState.update {
                it.copy(
                    license = updated,
                    isLicenseValid = LicenseManager.isLicenseValid(updated),
                    licenseDaysRemaining = LicenseManager.getRemainingTrialDays(updated)
                )
            }
            // Reads the current settings from state rather than a captured copy, since the
            // question source may have changed meanwhile.
            if (_uiState.value.settings.questionSource == "server" && LicenseManager.isLicenseValid(updated)) {
                syncServerQuestions(showToast = false)
            }
        }
    }

}
