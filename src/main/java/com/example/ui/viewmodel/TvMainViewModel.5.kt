package com.example.ui.viewmodel

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.media.MediaPlayer
import androidx.core.app.ActivityCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.database.AppDatabase
import com.example.data.entity.SettingsEntity
import com.example.data.model.Question
import com.example.data.repository.AppRepository
import com.example.domain.security.LicenseManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TvMainViewModel(application: Application) : AndroidViewModel(application) {
    
    private val repository: AppRepository
    
    private val _uiState = MutableStateFlow(TvMainUiState())
    val uiState: StateFlow<TvMainUiState> = _uiState.asStateFlow()
    
    private var currentQuestions = mutableListOf<Question>()
    private var timerJob: Job? = null
    var mediaPlayer: MediaPlayer? = null

    private var serverQuestionAvailable: Boolean = false
    private var serverQuestions: List<Question> = emptyList()

    init {
        val database = AppDatabase.getDatabase(application)
        repository = AppRepository(database, application)
        
        // Load Device UUID
        _uiState.update { it.copy(deviceUuid = LicenseManager.getOrCreateDeviceUuid(application)) }
        
            // Seed default accounts and load questions
        viewModelScope.launch {
            repository.injectDefaultAccountsIfNeeded()
            repository.seedQuestionsIfNeeded()
            repository.migrateLicenseUuidIfNeeded(LicenseManager.getOrCreateDeviceUuid(application))
            observeDatabase()
            syncServerQuestions(showToast = false)
        }
        
        // Verify network permissions
        checkNetworkPermission()
    }
    
    private fun checkNetworkPermission() {
        val permissions = arrayOf(
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET
        )
        var hasPerms = true
        for (perm in permissions) {
            // Stops at the first permission not granted. Both must be granted for
            // hasNetworkPermission to be true.
            if (ActivityCompat.checkSelfPermission(getApplication(), perm) != PackageManager.PERMISSION_GRANTED) {
                hasPerms = false
                break
            }
        }
        _uiState.update { it.copy(hasNetworkPermission = hasPerms) }
    }

    private fun observeDatabase() {
        // Observe settings
        viewModelScope.launch {
            repository.getSettings().collect { settings ->
                val resolvedName = com.example.utils.LocalUserManager.currentUserName.value ?: settings?.username ?: ""
                _uiState.update { state ->
                    val newState = state.copy(
                        settings = settings ?: SettingsEntity(),
                        userName = resolvedName
                    )
                    // Load questions once settings are available
                    if (currentQuestions.isEmpty()) {
                        loadQuestions(settings ?: SettingsEntity())
                        // Randomize on start if configured
                        if (settings?.randomQuestions == true) {
                            currentQuestions.shuffle()
                        }
                    }
                    newState
                }
            }
        }
        
        // Observe License
        viewModelScope.launch {
            repository.getLicense().collect { license ->
                val now = System.currentTimeMillis()
                var daysRem = 0
                var hoursRem = 0
                var isValid = false
                // Order matters: explicit statuses win over expiresAt. "denied" is shown as
                // "expired", and a license with an unrecognised status and no expiresAt falls
                // through to "none".
                val status = when {
                    license == null || license.status == "none" -> "none"
                    license.status == "pending" -> "pending"
                    license.status == "denied" || license.status == "expired" -> "expired"
                    license.expiresAt != null -> {
                        if (license.expiresAt > now) {
                            val msDiff = license.expiresAt - now
                            // Whole days and leftover hours. For example, msDiff = 90,000,000 ms
                            // (25 h) gives daysRem = 1 and hoursRem = 1.
                            daysRem = (msDiff / (1000 * 60 * 60 * 24)).toInt()
                            hoursRem = ((msDiff / (1000 * 60 * 60)) % 24).toInt()
                            isValid = true
                            "valid"
                        } else {
                            "expired"
                        }
                    }
                    else -> "none"
                }
                
                _uiState.update { it.copy(
                    isLicenseValid = isValid,
                    licenseStatus = status,
                    daysRemaining = daysRem,
                    hoursRemaining = hoursRem
                ) }
            }
        }
        
        // Observe Recent Records
        viewModelScope.launch {
            repository.getRecentRecords().collect { records ->
                _uiState.update { it.copy(recentRecords = records) }
            }
        }
        
        // Observe wrong-question count
        viewModelScope.launch {
            repository.getWrongCount().collect { count ->
                _uiState.update { it.copy(wrongQuestionsCount = count) }
            }
        }

        // Observe today's correct count
        viewModelScope.launch {
            repository.getTodayCorrectCount().collect { count ->
                _uiState.update { it.copy(todayCorrectCount = count) }
            }
        }

        // Observe today's total practice count
        viewModelScope.launch {
            repository.getTodayTotalCount().collect { count ->
                _uiState.update { it.copy(todayTotalCount = count) }
            }
        }
    }
    
    fun syncServerQuestions(showToast: Boolean) {
        // Returns early while a sync is already in flight, so callers can trigger this repeatedly
        // without stacking requests.
        if (_uiState.value.isSyncingQuestions) return
        // Reads the latest license state set by the license observer. If that flow has not emitted
        // yet, this sees the default state.
        if (!_uiState.value.isLicenseValid) {
            if (showToast) {
                _uiState.update {
                    it.copy(toastMessage = "授权已到期，在线题库已暂停，答题锁将继续使用本地题库")
                }
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isSyncingQuestions = true) }
            val deviceUuid = LicenseManager.getOrCreateDeviceUuid(getApplication())
            val result = repository.syncServerQuestions(deviceUuid)
            val count = repository.getServerQuestionCount()
            // A failed sync keeps the previous timestamp, so the UI still shows the last
            // successful sync.
            val lastQuestionSyncAt = if (result.isSuccess) System.currentTimeMillis() else _uiState.value.settings.lastQuestionSyncAt

            if (result.isSuccess) {
                // Re-reads settings from the database so only lastQuestionSyncAt changes. Copying
                // the possibly stale UI snapshot could overwrite fields saved since then.
                val current = repository.getSettingsSync()
                repository.updateSettings(
                    current.copy(
                        lastQuestionSyncAt = lastQuestionSyncAt
                    )
                )
            }

            _uiState.update {
                it.copy(
                    isSyncingQuestions = false,
                    serverQuestionCount = count,
                    settings = it.settings.copy(lastQuestionSyncAt = lastQuestionSyncAt),
                    toastMessage = if (showToast) {
                        if (result.isSuccess) {
                            "服务器题库同步完成，共 ${result.getOrNull() ?: count} 题"
                        } else if (count > 0) {
                            "同步失败，继续使用已缓存的 $count 道服务器题目"
                        } else {
                            // Cached questions make the failure message say they are still in use.
                            // Without cached questions, the exception message is shown if present.
                            result.exceptionOrNull()?.message ?: "同步失败，已自动使用本地内置题库"
                        }
                    } else {
                        // A silent sync leaves any pending toast untouched.
                        it.toastMessage
                    }
                )
            }
        }
    }

}
