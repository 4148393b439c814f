package com.example.ui.viewmodel

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.AppRepository
import com.example.domain.network.LicenseApiClient
import com.example.domain.security.LicenseManager
import com.example.domain.timer.GuardManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TvMainViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    private val repository: AppRepository

    private val _uiState = MutableStateFlow(TvMainUiState())

    fun toggleFastTestTimer() {
        val currentTest = _uiState.value.isFastTestMode
        val newTest = !currentTest

        if (newTest) {
            // GuardManager and the UI state get the same 15 seconds so the countdown and display
            // agree.
            GuardManager.fastTestMode = true
            GuardManager.remainingSeconds = 15
            _uiState.update { state ->
                state.copy(
                    isFastTestMode = true,
                    remainingSeconds = 15,
                    nextTriggerSeconds = 15,
                    toastMessage = "已开启 15 秒极速测试模式（仅生效一次）"
                )
            }
        } else {
            GuardManager.fastTestMode = false
            // Leaving test mode restarts the countdown from the full configured interval.
            val interval = intervalSeconds(_uiState.value.settings)
            GuardManager.remainingSeconds = interval
            _uiState.update { state ->
                state.copy(
                    isFastTestMode = false,
                    remainingSeconds = interval,
                    nextTriggerSeconds = interval,
                    toastMessage = "已恢复正常计时周期"
                )
            }
        }
    }

    fun activateLicenseCode(code: String) {
        // Trimming and upper-casing first lets pasted or lower-case codes pass the format check.
        val cleaned = code.trim().uppercase()
        // Format is checked before the in-flight guard so a malformed code always gets a toast.
        if (!LicenseManager.isValidCodeFormat(cleaned)) {
            _uiState.update { it.copy(toastMessage = "授权码格式错误，标准格式为 XXXX-XXXX-XXXX-XXXX") }
            return
        }

        // Rejects a second tap while a request is running; every result branch below clears the
        // flag, or later calls would be ignored.
        if (_uiState.value.isActivatingLicense) return

        viewModelScope.launch {
            _uiState.update { it.copy(isActivatingLicense = true) }
            val ctx = getApplication<Application>()
            val deviceUuid = LicenseManager.getOrCreateDeviceUuid(ctx)
            val result = LicenseApiClient.activate(
                code = cleaned,
                deviceUuid = deviceUuid,
                deviceName = LicenseManager.getDeviceModel(),
                manufacturer = Build.MANUFACTURER,
                model = Build.MODEL,
                appVersion = "1.0",
            )
            result.onSuccess { response ->
                val entity = LicenseManager.applyServerState(
                    existing = repository.getLicenseSync(),
                    state = response,
                    deviceUuid = deviceUuid,
                )
                // The stored license is updated before the UI state, so both hold the same entity.
                repository.updateLicense(entity)
                applyServerClock(response.serverTime)
                _uiState.update {
                    it.copy(
                        isActivatingLicense = false,
                        licenseInfo = entity,
                        isLicenseValid = LicenseManager.isLicenseValid(entity),
                        remainingTrialDays = LicenseManager.getRemainingTrialDays(entity),
                        toastMessage = response.message.ifBlank { "授权激活成功" },
                    )
                }
                // 激活后若题库来源为 server，立即拉取题库
                val settings = _uiState.value.settings
                if (settings.questionSource == "server" && LicenseManager.isLicenseValid(entity)) {
                    // Runs only while the new license is valid; the toast is suppressed so the
                    // activation message stays visible.
                    syncServerQuestions(showToast = false)
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isActivatingLicense = false,
                        toastMessage = error.message ?: "授权激活失败，请检查网络后重试",
                    )
                }
            }
        }
    }

    fun clearToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    private data class ScheduleState(
        val free: Boolean,
        val blocked: Boolean,
        val nextAt: Long?,
    )

}
