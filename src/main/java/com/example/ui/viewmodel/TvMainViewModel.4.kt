package com.example.ui.viewmodel

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.AppRepository
import com.example.domain.network.LicenseApiClient
import com.example.domain.network.ServerLicenseState
import com.example.domain.security.LicenseManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.abs

class TvMainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: AppRepository = (application as TvQuizApp).repository

    private val _uiState = MutableStateFlow(TvMainUiState())

    companion object {
        private const val SERVER_CLOCK_ADJUST_THRESHOLD_MS: Long = 30_000L
    }

    private fun effectiveQuestionSource(configured: String?): String {
        // The server source is used only while the license is valid; otherwise it falls back to
        // local, even when "server" is configured.
        return if (configured == "server" && _uiState.value.isLicenseValid) "server" else "local"
    }

    private suspend fun startTrialOnServer(): ServerLicenseState? {
        val app = getApplication<Application>()
        val uuid = LicenseManager.getOrCreateDeviceUuid(app)
        return LicenseApiClient.startTrial(
            deviceUuid = uuid,
            deviceModel = LicenseManager.getDeviceModel(),
            brand = Build.MANUFACTURER,
            model = Build.MODEL,
            version = "1.0"
        ).getOrNull()
    }

    /**
     * 向服务端查询并同步授权状态。
     */
    fun refreshLicenseFromServer(showToast: Boolean = false) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            val uuid = LicenseManager.getOrCreateDeviceUuid(app)
            val oldLocal = repository.getLicenseSync()
            val result = LicenseApiClient.checkStatus(uuid)

            result.onSuccess { remote ->
                if (remote == null) {
                    // 服务端确认该 UUID 当前没有有效授权记录。
                    // 本地仍是未登记的有效试用时，向服务端登记试用。
                    val shouldRegisterFreshTrial =
                        oldLocal.status == "trial_active" && oldLocal.rsaToken.isBlank() && LicenseManager.isLicenseValid(oldLocal)
                    // Only an unexpired local trial with no token is registered; no toast is shown
                    // on this path.
                    if (shouldRegisterFreshTrial) {
                        registerServerTrial()
                        return@launch
                    }

                    if (showToast) {
                        _uiState.update {
                            it.copy(
                                toastMessage = "该电视尚未在服务端登记授权"
                            )
                        }
                    }
                    return@launch
                }
                // Read before the state update, so the question re-sync below fires only when the
                // license turns from invalid to valid.
                val wasValidBefore = _uiState.value.isLicenseValid
                val entity = LicenseManager.applyServerState(oldLocal, remote, uuid)
                repository.updateLicense(entity)
                applyServerClock(remote.serverTime)
                _uiState.update {
                    it.copy(
                        license = entity,
                        isLicenseValid = LicenseManager.isLicenseValid(entity),
                        remainingTrialDays = LicenseManager.getRemainingTrialDays(entity),
                        toastMessage = if (showToast) {
                            if (LicenseManager.isLicenseValid(entity)) "授权状态已更新" else "授权已到期，在线题库已暂停，答题锁将继续使用本地题库"
                        } else it.toastMessage
                    )
                }
                // 如果刚从过期状态更新为有效，且用户当前选了服务端题库，自动重连
                if (!wasValidBefore && LicenseManager.isLicenseValid(entity) && _uiState.value.settings.questionSource == "server") {
                    syncServerQuestions(showToast = false)
                }
            }.onFailure { e ->
                if (showToast) {
                    // On failure the stored license and UI state stay as they were; only the toast
                    // changes, and only when asked.
                    _uiState.update { it.copy(toastMessage = e.message ?: "授权状态同步失败，请检查网络") }
                }
            }
        }
    }

    private fun applyServerClock(serverTime: Long?) {
        val remoteTime = serverTime ?: return
        // A zero or negative server time is ignored, so the stored offset is kept.
        if (remoteTime <= 0L) return
        val offset = remoteTime - System.currentTimeMillis()
        // Offsets under 30 s are left alone. Server 1_000_100_000 against local 1_000_000_000
        // stores an offset of 100_000 ms; a 20_000 ms gap stores nothing.
        if (abs(offset) < SERVER_CLOCK_ADJUST_THRESHOLD_MS) return
        viewModelScope.launch {
            val current = repository.getSettingsSync()
            val updated = current.copy(timeOffset = offset)
            repository.updateSettings(updated)
            _uiState.update { it.copy(settings = updated) }
        }
    }

}
