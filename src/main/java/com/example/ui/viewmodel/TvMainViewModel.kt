package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.AppRepository
import com.example.domain.enforcement.CapabilityReport
import com.example.domain.lan.LanPanelServer
import com.example.domain.time.MonotonicTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TvMainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * 5 × 60,000 ms = 300,000 ms, that is five minutes.
         */
        private const val PARENTAL_PIN_GRACE_PERIOD_MS: Long = 5 * 60_000L
    }

    private val repository = AppRepository(application)

    private val _uiState = MutableStateFlow(TvMainUiState())
    val uiState: StateFlow<TvMainUiState> = _uiState.asStateFlow()

    private var timerJob: Job? = null
    private var trialRegistrationJob: Job? = null
    private var lastWatchedPersistAt: Long = 0L
    private var lastParentalUnlockTimeMs: Long = 0L

    private var capabilityReport: CapabilityReport? = null

    // Panneau parental LAN.
    private var lanServer: LanPanelServer? = null

    /** Toutes les 10 min, upload télémétrie. */
    private var telemetryJob: Job? = null

    init {
        MonotonicTime.init(application)
        initializeData()
        observeDatabase()
        startWatchTimerLoop()
        refreshCapabilities()
        startLanPanel()
        startTelemetryLoop()
    }

    /** Démarre le panneau parental LAN embarqué et publie son URL (null si le démarrage échoue). */
    private fun startLanPanel() {
        // Keeps a repeated call from starting a second server.
        if (lanServer != null) return
        val server = LanPanelServer(
            getApplication(),
            repository,
            { updated -> updateSettings(updated) },
            { minutes -> applyTempUnlock(minutes) },
            { triggerQuizLockNow() },
            {
                executeParentalAction(PendingParentalAction.EMERGENCY_UNLOCK_QUIZ)
            },
        )
        // A start failure is swallowed and the URL becomes null, but the server is still stored,
        // so later calls return early and onCleared still stops it.
        val localUrl = runCatching { server.start() }.getOrNull()
        lanServer = server
        _uiState.update { it.copy(lanPanelUrl = localUrl) }
    }

    override fun onCleared() {
        telemetryJob?.cancel()
        telemetryJob = null
        lanServer?.stop()
        lanServer = null
        super.onCleared()
    }

    private fun startTelemetryLoop() {
        // Cancelling any earlier loop keeps a single upload loop running.
        telemetryJob?.cancel()
        telemetryJob = viewModelScope.launch {
            // The first upload comes 8 s after creation, then one every 600,000 ms (10 min) until
            // the job is cancelled.
            delay(8_000)
            while (isActive) {
                uploadTelemetry()
                delay(10 * 60_000L)
            }
        }
    }

}
