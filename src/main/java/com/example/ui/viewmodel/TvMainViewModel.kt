/*
 * Runs a TV watch-time guard. A one-second loop counts down watch time while the screen is on and
 * the app is in the foreground, and at zero it opens a quiz lock that must be passed before
 * watching resumes. On every tick, day rollover, parental temporary unlocks, the daily limit and
 * the schedule are checked before the countdown, and each outcome is copied both into the shared
 * GuardManager flags and into the single TvMainUiState flow. Parental actions go through a
 * six-digit PIN with a grace window and a lockout, while licensing, question sync and a throttled
 * telemetry heartbeat talk to the server. Construction starts the watch loop, the telemetry loop
 * and the LAN panel, and onCleared stops the telemetry loop and the LAN panel.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.os.Build
import android.os.SystemClock
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.entity.AnswerRecordEntity
import com.example.data.entity.SettingsEntity
import com.example.data.repository.AppRepository
import com.example.data.repository.getParentReport
import com.example.data.repository.syncServerQuestions
import com.example.domain.enforcement.CapabilityDetector
import com.example.domain.enforcement.CapabilityReport
import com.example.domain.lan.LanPanelServer
import com.example.domain.network.DeviceApiClient
import com.example.domain.network.LicenseApiClient
import com.example.domain.network.ServerLicenseState
import com.example.domain.quiz.QuizSessionState
import com.example.domain.schedule.ScheduleEvaluator
import com.example.domain.security.LicenseManager
import com.example.domain.security.PinSecurityManager
import com.example.domain.time.MonotonicTime
import com.example.domain.timer.GuardManager
import java.util.Calendar
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * All screen state lives in _uiState. Public methods read its current value, compute a new copy
 * and publish it with update. Database writes go through repository inside viewModelScope
 * coroutines, so they finish after the method that started them has returned.
 */
class TvMainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Five minutes in milliseconds (300,000). It is compared against differences of
         * SystemClock.elapsedRealtime, so changing the wall clock neither shortens nor extends the
         * window.
         */
        private const val PARENTAL_PIN_GRACE_PERIOD_MS: Long = 5 * 60_000L

        /**
         * Ten minutes (600,000 ms). uploadTelemetry skips a heartbeat when the last successful
         * one, stored as wall-clock time in lastReportUploadAt, is closer than this.
         */
        private const val REPORT_UPLOAD_MIN_INTERVAL_MS = 600_000L

        /**
         * Server and local clocks closer than 30 s are treated as agreeing. For example, an offset
         * of 20,000 ms is ignored, while 45,000 ms is stored as serverTimeOffsetMs.
         */
        private const val SERVER_CLOCK_ADJUST_THRESHOLD_MS: Long = 30_000L
    }

    /**
     * Every database read and write in this class goes through this one repository, built from the
     * application context.
     */
    internal val repository = AppRepository(application)

    /**
     * The view model itself is handed to ObserveSettingsCollector, TriggerQuizLockNow and the
     * other helpers, so this internal flow is reachable from outside this class as well.
     */
    internal val _uiState = MutableStateFlow(TvMainUiState())
    val uiState: StateFlow<TvMainUiState> = _uiState.asStateFlow()

    /**
     * Set by startWatchTimerLoop, which cancels any previous job first so only one ticking loop
     * runs at a time.
     */
    private var timerJob: Job? = null
    /**
     * Lets registerServerTrial return early while an earlier registration coroutine is still
     * active.
     */
    private var trialRegistrationJob: Job? = null
    // 看剧累计写库节流：每 15 秒落盘一次
    private var lastWatchedPersistAt: Long = 0L
    // 家长 PIN 验证通过的时间（5 分钟内不再弹窗）
    internal var lastParentalUnlockTimeMs: Long = 0L

    /**
     * Most recent CapabilityDetector result. refreshCapabilities overwrites it on each call, and
     * uploadTelemetry and runCapabilitySelfTest reuse it, detecting only when it is still null.
     */
    private var capabilityReport: CapabilityReport? = null

    // Panneau parental LAN.
    private var lanServer: LanPanelServer? = null

    /** Toutes les 10 min, upload télémétrie. */
    private var telemetryJob: Job? = null

    /**
     * MonotonicTime.init must run first, because initializeData and every tick call MonotonicTime.
     * initializeData only launches a coroutine and returns, so the steps after it cannot assume
     * the stored settings are already in uiState. For that reason tickTimer and uploadTelemetry do
     * nothing until isInitialized is set.
     */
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
        // Calling this twice leaves the first server in place.
        if (lanServer != null) return
        // The four callbacks let the LAN panel save settings, grant a temporary unlock, lock at
        // once, and lift the quiz lock. The last goes straight to executeParentalAction rather
        // than through openParentalPinPrompt.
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
        // A start failure becomes a null URL instead of an exception. The server object is still
        // kept, so refreshCapabilities can ask it for a fresh URL later and onCleared can stop it.
        val localUrl = runCatching { server.start() }.getOrNull()
        lanServer = server
        _uiState.update { it.copy(lanUrl = localUrl) }
    }

    /**
     * viewModelScope itself is cancelled when the view model is cleared, which also ends the timer
     * loop and any pending writes. The telemetry job and the LAN server are released here
     * explicitly.
     */
    override fun onCleared() {
        telemetryJob?.cancel()
        telemetryJob = null
        lanServer?.stop()
        lanServer = null
        super.onCleared()
    }

    /**
     * The first upload is attempted 8 s after start and then every ten minutes. Because the loop
     * period equals REPORT_UPLOAD_MIN_INTERVAL_MS, uploadTelemetry's own check normally passes,
     * yet it still blocks uploads that come sooner after a restart.
     */
    private fun startTelemetryLoop() {
        telemetryJob?.cancel()
        telemetryJob = viewModelScope.launch {
            delay(8_000)
            while (isActive) {
                uploadTelemetry()
                delay(10 * 60_000L)
            }
        }
    }


    /**
     * 上报累计进度与能力画像。按 lastReportUploadAt 节流，两次上报至少间隔 10 分钟。
     */
    private suspend fun uploadTelemetry() {
        // Before initializeData has published the stored state, nothing is uploaded.
        if (!_uiState.value.isInitialized) return
        val s = _uiState.value
        // The throttle timestamp is read from the stored row, not from uiState, so it survives
        // process restarts.
        val cfg = repository.getSettingsSync()
        val now = System.currentTimeMillis()
        // Example: a last upload 540,000 ms ago is below 600,000, so the method returns. If the
        // wall clock was moved back before lastReportUploadAt, the difference is negative and
        // uploads stay skipped until the clock passes that time again.
        if (now - cfg.lastReportUploadAt < REPORT_UPLOAD_MIN_INTERVAL_MS) return

        // 拉取本地统计报告，失败则放弃本次上报
        val localSummary = runCatching { repository.getParentReport(7, cfg) }.getOrNull() ?: return
        // Detection runs at most once here, and its result is cached for later uploads.
        val report = capabilityReport ?: CapabilityDetector.detect(getApplication())
            .also { capabilityReport = it }

        // Today's watched seconds and the wrong-pool count come from uiState, while the correct
        // and total counts, per-day rows and weak points come from the local report. Each becomes
        // a JSON field, or an array of objects, under the names shown.
        val reportData = org.json.JSONObject().apply {
            put("todayWatchedSeconds", s.todayWatchedSeconds)
            put("todayCorrect", localSummary.todayCorrect)
            put("todayTotal", localSummary.todayTotal)
            put("wrongPoolCount", s.wrongPoolCount)
            val daysArr = org.json.JSONArray()
            localSummary.days.forEach { d ->
                daysArr.put(
                    org.json.JSONObject()
                        .put("day", d.day).put("total", d.total).put("correct", d.correct)
                )
            }
            put("days", daysArr)
            val wpArr = org.json.JSONArray()
            localSummary.weakPoints.forEach { w ->
                wpArr.put(org.json.JSONObject().put("knowledgePoint", w.knowledgePoint).put("count", w.count))
            }
            put("weakPoints", wpArr)
        }
        // Seven capability flags are sent individually, and the overall enforcement level is
        // passed separately to heartbeat.
        val capsData = org.json.JSONObject().apply {
            put("accessibilityEnabled", report.accessibilityEnabled)
            put("usageStatsGranted", report.usageStatsGranted)
            put("overlayGranted", report.overlayGranted)
            put("notificationsEnabled", report.notificationsEnabled)
            put("batteryOptimizationIgnored", report.batteryOptimizationIgnored)
            put("exactAlarmGranted", report.exactAlarmGranted)
            put("fullScreenIntentGranted", report.fullScreenIntentGranted)
        }

        // The same device identifier is used by the license and question-sync calls in this class.
        val deviceUuid = LicenseManager.getOrCreateDeviceUuid(getApplication())
        val heartbeatResult = DeviceApiClient.heartbeat(
            deviceUuid,
            "1.0",
            capsData,
            report.level,
            cfg.scheduleMode,
            reportData
        )
        // On failure neither the upload time nor the server clock is touched, so the next loop
        // retries the whole report.
        if (heartbeatResult.isFailure) return

        // 标记最近一次上报时间
        repository.changeSettings { it.copy(lastReportUploadAt = now) }

        // 心跳成功 → 同步服务器时间
        applyServerClock(heartbeatResult.getOrNull())
    }

    /**
     * Called from init and by the UI. It re-detects capabilities on every call, pushes the
     * accessibility flag and the system-settings blocking switch into GuardManager, and
     * republishes the enforcement level. The LAN URL is also refreshed through
     * lanServer.refreshUrl, keeping the old URL when that yields null or no server exists.
     */
    fun refreshCapabilities() {
        val report = CapabilityDetector.detect(getApplication())
        capabilityReport = report
        GuardManager.isAccessibilityEnabled = report.accessibilityEnabled
        // 系统设置拦截开关：同步到 GuardManager，确保立即生效
        val cfg = _uiState.value.settings
        // Blocking is active only when enforcement as a whole and the specific system-settings
        // switch are both on. For example, enforcementEnabled = false turns it off whatever
        // blockSystemSettings says.
        GuardManager.shouldBlockSystemSettings = cfg.enforcementEnabled && cfg.blockSystemSettings
        // lanUrl keeps its previous value when the server returns null or was never created.
        _uiState.update {
            it.copy(
                enforcementLevel = report.level,
                capabilitySummary = report.summary,
                lanUrl = lanServer?.refreshUrl() ?: it.lanUrl
            )
        }
    }

    /**
     * 执行能力自检，弹出提示并返回检测结果。
     */
    fun runCapabilitySelfTest(): CapabilityReport {
        // After this call capabilityReport holds the report just detected, so the self-test
        // reflects the device's current permissions.
        refreshCapabilities()
        val report = capabilityReport ?: CapabilityDetector.detect(getApplication()).also {
            capabilityReport = it
        }
        // Only these four missing capabilities are listed, and the other flags in the report do
        // not change the message. For example, missing overlay and notifications give two items
        // joined with "、".
        val items = mutableListOf<String>()
        if (!report.accessibilityEnabled) items += "未开无障碍(可选)"
        if (!report.overlayGranted) items += "未授权悬浮窗"
        if (!report.notificationsEnabled) items += "通知被关闭"
        if (!report.batteryOptimizationIgnored) items += "未忽略电池优化"

        val feedback = if (items.isEmpty()) {
            "自检通过：电视已具备【${report.levelText}】，到时可准时全屏锁屏！"
        } else {
            "自检完成：当前为【${report.levelText}】。" + items.joinToString(
                "、"
            ) + "（电视系统精简项可忽略，不影响核心弹题）"
        }
        val context = getApplication<Application>()
        // The toast is shown on the main dispatcher, and the same text is also stored in
        // toastMessage so the UI can show it until clearToast.
        viewModelScope.launch(Dispatchers.Main) {
            Toast.makeText(context, feedback, Toast.LENGTH_LONG).show()
        }
        _uiState.update {
            it.copy(enforcementLevel = report.level, capabilitySummary = report.summary, toastMessage = feedback)
        }
        return report
    }

    /**
     * Opens the system screen for the named capability through CapabilityDetector, shows its
     * message both as a toast and in uiState, and returns the result so the caller can react to
     * it.
     */
    fun openCapabilitySettings(target: String): CapabilityDetector.OpenResult {
        val app = getApplication<Application>()
        val result = CapabilityDetector.openCapability(app, target)
        viewModelScope.launch(Dispatchers.Main) {
            Toast.makeText(app, result.message, Toast.LENGTH_SHORT).show()
        }
        _uiState.update { it.copy(toastMessage = result.message) }
        return result
    }

    /**
     * Startup sequence: prepare the database, roll the day over if needed, create a local trial
     * for a device that was never activated, publish the first full state, then reach the server
     * (question sync, then trial registration or a license refresh). The first publish is what
     * sets isInitialized.
     */
    private fun initializeData() {
        viewModelScope.launch {
            repository.ensureInitialized()
            var settings = repository.getSettingsSync()
            // The day key comes from MonotonicTime and the stored settings, and the same call
            // decides day rollover in tickTimer.
            val todayDate = MonotonicTime.todayDate(settings)

            // A new day resets the watched-time counter.
            if (settings.todayDate != todayDate) {
                // Only the watched counter and the date change, and the reset is saved before the
                // state is published.
                settings = settings.copy(todayWatchedSeconds = 0, todayDate = todayDate)
                repository.updateSettings(settings)
            }

            var license = repository.getLicenseSync()
            // The flag is remembered because the license status changes on the next line. A device
            // that was never activated gets a local trial now and a server registration after the
            // first publish.
            val needServerTrial = license.status == "not_activated"
            if (needServerTrial) {
                license = LicenseManager.activateTrial(license, getApplication())
                repository.updateLicense(license)
            }

            // An empty pinHash means no parental PIN exists, so the UI starts on first-run PIN
            // setup.
            val isPinMissing = settings.pinHash.isEmpty()
            val intervalSecs = intervalSeconds(settings)

            // These counts are loaded once here. Later changes arrive through the observeDatabase
            // collectors and syncServerQuestions.
            val serverCount = repository.getServerQuestionCount()
            val wrongTotal = repository.getWrongCount()
            // From this update on, tickTimer, uploadTelemetry and triggerQuizLockNow stop
            // returning early.
            _uiState.update {
                it.copy(
                    isInitialized = true,
                    isFirstRunPinSetup = isPinMissing,
                    settings = settings,
                    license = license,
                    watchSecondsRemaining = intervalSecs,
                    totalIntervalSeconds = intervalSecs,
                    todayWatchedSeconds = settings.todayWatchedSeconds.toInt(),
                    dailyLimitSeconds = settings.dailyLimitMinutes * 60,
                    isDailyLimitReached = isDailyLimitReached(settings),
                    scheduleSummary = ScheduleEvaluator.describe(settings.scheduleSlots),
                    isFastTestMode = settings.isTestModeFastTimer,
                    isScreenOn = GuardManager.isScreenOn,
                    wrongPoolCount = wrongTotal,
                    wrongPoolEnabled = settings.wrongPoolEnabled,
                    serverQuestionCount = serverCount,
                    isLicenseValid = LicenseManager.isLicenseValid(license),
                    trialDaysRemaining = LicenseManager.getRemainingTrialDays(license),
                )
            }

            // The guard may have locked while no activity was alive; show that lock now.
            if (GuardManager.isLocked) triggerQuizLockNow()

            // Questions are fetched only when the configured source is the server and the license
            // is currently valid.
            if (settings.questionSource == "server" && LicenseManager.isLicenseValid(license)) {
                syncServerQuestions(showToast = false)
            }

            // A new trial is registered with the server, while any other license is refreshed from
            // it. The two never both run at startup.
            if (needServerTrial) {
                registerServerTrial()
            } else {
                refreshLicenseFromServer(showToast = false)
            }
        }
    }

    /**
     * Registers a local trial with the server and merges the server's answer into the stored
     * license. It returns when a registration is already running.
     */
    private fun registerServerTrial() {
        if (trialRegistrationJob?.isActive == true) return
        trialRegistrationJob = viewModelScope.launch {
            val currentLicense = repository.getLicenseSync()
            // Only a local trial that has no server token yet is registered.
            if (currentLicense.status != "trial_active" || currentLicense.rsaToken.isNotBlank()) return@launch

            // Any exception or null state ends the attempt and leaves the local trial as it was.
            // refreshLicenseFromServer can call this again when the server reports no record for
            // the device.
            val serverState = runCatching { startTrialOnServer() }.getOrNull() ?: return@launch
            val deviceUuid = LicenseManager.getOrCreateDeviceUuid(getApplication())
            // The server state is merged into the current local license for this device UUID, and
            // the result is saved and published.
            val updated = LicenseManager.applyServerState(currentLicense, serverState, deviceUuid)
            repository.updateLicense(updated)
            _uiState.update {
                it.copy(
                    license = updated,
                    isLicenseValid = LicenseManager.isLicenseValid(updated),
                    trialDaysRemaining = LicenseManager.getRemainingTrialDays(updated)
                )
            }
            // The same gate as at startup: a newly valid license with the server source triggers a
            // silent question sync.
            if (_uiState.value.settings.questionSource == "server" && LicenseManager.isLicenseValid(updated)) {
                syncServerQuestions(showToast = false)
            }
        }
    }

    /**
     * Example: "server" with a valid license gives "server", while "server" with an invalid
     * license, "local" or null all give "local".
     */
    internal fun effectiveQuestionSource(configured: String?): String {
        return if (configured == "server" && _uiState.value.isLicenseValid) "server" else "local"
    }

    /**
     * A failed API result becomes null through getOrNull. Exceptions thrown by the calls
     * themselves still propagate, and registerServerTrial catches them with runCatching.
     */
    private suspend fun startTrialOnServer(): ServerLicenseState? {
        val app = getApplication<Application>()
        val uuid = LicenseManager.getOrCreateDeviceUuid(app)
        return LicenseApiClient.startTrial(
            deviceUuid = uuid,
            deviceName = LicenseManager.getDeviceModel(),
            brand = Build.MANUFACTURER,
            model = Build.MODEL,
            appVersion = "1.0"
        ).getOrNull()
    }

    /**
     * 向服务端查询并同步授权状态。
     */
    fun refreshLicenseFromServer(showToast: Boolean = false) {
        // Queries the server for this device, merges the answer into the stored license and
        // publishes it. Toasts are shown only when showToast is true, so the startup call stays
        // silent.
        viewModelScope.launch {
            val app = getApplication<Application>()
            val uuid = LicenseManager.getOrCreateDeviceUuid(app)
            val oldLocal = repository.getLicenseSync()
            val result = LicenseApiClient.checkStatus(uuid)

            // A successful call with a null body means the server has no license record for this
            // UUID.
            result.onSuccess { remote ->
                if (remote == null) {
                    // 服务端确认该 UUID 当前没有有效授权记录。
                    // 本地仍是未登记的有效试用时，向服务端登记试用。
                    val shouldRegisterFreshTrial =
                        oldLocal.status == "trial_active" && oldLocal.rsaToken.isBlank() && LicenseManager.isLicenseValid(oldLocal)
                    // The stored trial is still valid but has no server token, so it is registered
                    // instead of being reported as missing.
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
                // Read before the update below, so the method can detect a change from invalid to
                // valid.
                val wasValidBefore = _uiState.value.isLicenseValid
                val entity = LicenseManager.applyServerState(oldLocal, remote, uuid)
                repository.updateLicense(entity)
                // Every successful status reply also corrects the local clock offset when it
                // differs enough.
                applyServerClock(remote.serverTime)
                _uiState.update {
                    it.copy(
                        license = entity,
                        isLicenseValid = LicenseManager.isLicenseValid(entity),
                        trialDaysRemaining = LicenseManager.getRemainingTrialDays(entity),
                        toastMessage = if (showToast) {
                            // The message depends only on whether the merged license is valid.
                            if (LicenseManager.isLicenseValid(entity)) "授权状态已更新" else "授权已到期，在线题库已暂停，答题锁将继续使用本地题库"
                        } else it.toastMessage
                    )
                }
                // 如果刚从过期状态更新为有效，且用户当前选了服务端题库，自动重连
                if (!wasValidBefore && LicenseManager.isLicenseValid(entity) && _uiState.value.settings.questionSource == "server") {
                    // Example: a license that has just been renewed while the server source is
                    // selected starts a silent question sync. One that was already valid does not.
                    syncServerQuestions(showToast = false)
                }
            }.onFailure { e ->
                if (showToast) {
                    // On failure the stored license is left unchanged.
                    _uiState.update { it.copy(toastMessage = e.message ?: "授权状态同步失败，请检查网络") }
                }
            }
        }
    }

    /**
     * Stores the difference between server and local time when it is at least 30 s either way.
     * Example: server 1,000,100,000 and local 1,000,000,000 give an offset of 100,000, which is
     * stored. A null, zero or negative server time is ignored, and a small offset leaves any
     * previously stored offset in place.
     */
    private fun applyServerClock(serverTime: Long?) {
        val remoteTime = serverTime ?: return
        if (remoteTime <= 0L) return
        val offset = remoteTime - System.currentTimeMillis()
        if (abs(offset) < SERVER_CLOCK_ADJUST_THRESHOLD_MS) return
        viewModelScope.launch {
            // Written to the database and mirrored into uiState.settings so the in-memory settings
            // agree before the settings flow emits again.
            repository.changeSettings { it.copy(serverTimeOffsetMs = offset) }
            _uiState.update { it.copy(settings = it.settings.copy(serverTimeOffsetMs = offset)) }
        }
    }

    /**
     * Each flow gets its own coroutine, because collect suspends for as long as the flow keeps
     * emitting and would block any flows collected after it in the same coroutine.
     */
    private fun observeDatabase() {
        // Observe settings
        viewModelScope.launch {
            repository.settings.collect(ObserveSettingsCollector(this@TvMainViewModel))
        }
        
        // Observe License
        viewModelScope.launch {
            repository.license.collect(ObserveLicenseCollector(this@TvMainViewModel))
        }
        
        // Observe Recent Records
        viewModelScope.launch {
            repository.recentRecords.collect(ObserveRecordsCollector(this@TvMainViewModel))
        }
        
        // Observe wrong-question count
        viewModelScope.launch {
            repository.wrongCount.collect(ObserveCountCollector(this@TvMainViewModel))
        }

        // Observe today's correct count
        viewModelScope.launch {
            repository.getTodayCorrectCount().collect(ObserveCorrectCollector(this@TvMainViewModel))
        }

        // Observe today's total practice count
        viewModelScope.launch {
            repository.getTodayTotalCount().collect(ObserveTotalCollector(this@TvMainViewModel))
        }
    }
    
    /**
     * Downloads the server question bank for this device and records the time of a successful
     * sync. It does nothing while a sync is marked in progress, and with an invalid license it
     * only reports that the online bank is paused.
     */
    fun syncServerQuestions(showToast: Boolean = true) {
        if (_uiState.value.isSyncingQuestions) return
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
            // A failed sync keeps the previous timestamp, so lastQuestionSyncAt always names the
            // last success.
            val lastQuestionSyncAt = if (result.isSuccess) System.currentTimeMillis() else _uiState.value.settings.lastQuestionSyncAt

            if (result.isSuccess) {
                // Only the sync time field is written to the database.
                repository.changeSettings { it.copy(lastQuestionSyncAt = lastQuestionSyncAt) }
            }

            // The toast has three cases: success shows the count returned by the sync, or the
            // local count when none is returned; failure with cached server questions shows that
            // cached count; and failure with none shows the error message or a fallback.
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
                            result.exceptionOrNull()?.message ?: "同步失败，已自动使用本地内置题库"
                        }
                    } else {
                        it.toastMessage
                    }
                )
            }
        }
    }

    /**
     * Each iteration waits one second and then ticks. Time is counted in ticks, not wall-clock
     * time, so the countdown pauses whenever the loop is not running.
     */
    private fun startWatchTimerLoop() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (this.isActive) {
                delay(1000)
                tickTimer()
            }
        }
    }

    /**
     * One step per second, in a fixed order: day rollover, temporary unlock, time blocking (daily
     * limit, then schedule), free period, the quiz question timer, and finally the watch
     * countdown. A step that returns stops all later steps for this tick.
     */
    private fun tickTimer() {
        val state = _uiState.value
        if (!state.isInitialized) return

        // 0. PIN 锁定倒计时：每秒按存储的锁定截止时间重算（按 elapsedRealtime，休眠与改时钟都不影响）。
        if (state.pinLockoutSeconds > 0) {
            // The lockout is recomputed from the stored deadline on each tick rather than
            // decremented, so the value stays correct even if ticks are missed.
            _uiState.update { it.copy(pinLockoutSeconds = MonotonicTime.pinLockoutRemainingSeconds(it.settings)) }
        }

        // 1. 每日重置检测（日期变更 → 清零今日已看秒数并落盘）
        val todayKey = MonotonicTime.todayDate(state.settings)
        // On a day change nothing else runs this tick; the next tick evaluates limits with the
        // watched counter at zero.
        if (state.settings.todayDate != todayKey) {
            val resetSettings = state.settings.copy(
                todayDate = todayKey,
                todayWatchedSeconds = 0L,
            )
            // Restarting the persist throttle means the next periodic save of watched time waits a
            // full 15 s.
            lastWatchedPersistAt = System.currentTimeMillis()
            viewModelScope.launch { repository.changeSettings { it.copy(todayDate = todayKey, todayWatchedSeconds = 0L) } }
            GuardManager.todayWatchedSeconds = 0
            _uiState.update { it.copy(settings = resetSettings, todayWatchedSeconds = 0, isDailyLimitReached = false) }
            return
        }

        // 2. 临时解锁倒计时检测
        val tempRemain = MonotonicTime.tempUnlockRemainingSeconds(state.settings)
        // While a temporary unlock lasts, blocking, the schedule and the watch countdown are all
        // skipped, so watched time does not grow. Minutes are rounded up, so 61 s remaining shows
        // 2 and 60 s shows 1.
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
                tempUnlockMinutesRemaining = (tempRemain + 59) / 60,
                isTimeBlocked = false,
                isScheduleFree = false,
                blockReason = null,
                nextAvailableAt = null
            ) }
            return
        } else if (state.isTempUnlocked) {
            // Temporary unlock period ended!
            GuardManager.isTempUnlocked = false
            // 临时解锁到期：清除并落盘
            val newSettings = MonotonicTime.clearTempUnlock(state.settings)
            // The unlock fields are cleared in memory and in storage, and the tick continues into
            // the time checks below.
            viewModelScope.launch { repository.changeSettings { MonotonicTime.clearTempUnlock(it) } }
            _uiState.update { it.copy(
                isTempUnlocked = false,
                tempUnlockMinutesRemaining = 0,
                settings = newSettings
            ) }
        }

        // 3. 时间阻拦：日配额优先，其次时间表；命中则收起答题锁
        val freshState = _uiState.value
        // uiState is read again because the branch above may have replaced the settings.
        val sched = evaluateSchedule(freshState.settings)
        val dailyReached = isDailyLimitReached(freshState.settings)
        // The daily limit takes precedence over the schedule, so blockReason is "daily" whenever
        // both apply.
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
        // A time block closes any open quiz lock and does not count down watch time.
        if (reason != null) {
            dismissQuizLock()
            _uiState.update { it.copy(
                isTimeBlocked = true, scheduleSummary = ScheduleEvaluator.describe(freshState.settings.scheduleSlots),
                isScheduleFree = false, isDailyLimitReached = dailyReached, todayWatchedSeconds = freshState.settings.todayWatchedSeconds.toInt(),
                blockReason = reason, nextAvailableAt = sNextAt
            ) }
            return
        }
        // Outside the allowed slots in "allow" mode, watching is free: no quiz lock and no
        // countdown.
        if (sched.free) {
            // 免费时段：解除时间阻拦并收起答题弹窗
            dismissQuizLock()
            _uiState.update { it.copy(
                isTimeBlocked = false, isScheduleFree = true,
                todayWatchedSeconds = freshState.settings.todayWatchedSeconds.toInt(),
                blockReason = null, nextAvailableAt = null, scheduleSummary = ScheduleEvaluator.describe(freshState.settings.scheduleSlots)
            ) }
            return
        }

        // 未被阻拦：更新时间表描述与亮屏状态
        _uiState.update { it.copy(
            isTimeBlocked = false, scheduleSummary = ScheduleEvaluator.describe(freshState.settings.scheduleSlots),
            isScheduleFree = false, isDailyLimitReached = dailyReached, isScreenOn = GuardManager.isScreenOn,
            blockReason = null, nextAvailableAt = null
        ) }

        // 已处于答题锁：只递减当前题目倒计时，不计看剧。
        if (freshState.isLocked) {
            val session = freshState.quizSession
            // The per-question timer runs only while a question is open and unanswered. At 1 s
            // remaining, nextTimer becomes 0 and the question times out instead of showing 0.
            if (!session.isAnswerEvaluated && !session.isSessionCompleted && session.questionTimerSeconds > 0) {
                val nextTimer = session.questionTimerSeconds - 1
                if (nextTimer <= 0) {
                    onQuestionTimeout()
                } else {
                    _uiState.update { it.copy(quizSession = session.copy(questionTimerSeconds = nextTimer)) }
                }
            }
            return
        }
        // With the lock disabled, no watch countdown runs.
        if (!freshState.settings.isLockEnabled) return

        // 观看计时（app 在前台且屏幕点亮时每秒递减）
        if (GuardManager.isScreenOn && GuardManager.isAppInForeground) {
            // Example: 61 s remaining becomes 60 and shows the one-minute reminder; 1 becomes 0
            // and triggers the quiz lock.
            val newRem = freshState.watchSecondsRemaining - 1

            // GuardManager never receives a negative remainder.
            GuardManager.remainingSeconds = newRem.coerceAtLeast(0)

            // 倒计时归零 → 触发答题锁
            if (newRem <= 0) {
                triggerQuizLockNow()
            } else {
                _uiState.update { it.copy(
                    watchSecondsRemaining = newRem,
                    toastMessage = if (newRem == 60) "⏰ 温馨提醒：还剩 1 分钟将进入答题时间，请准备作答哦" else it.toastMessage
                ) }
                // A watched second is added only on ticks where the countdown stays above zero.
                accumulateWatchSecond()
            }
        }
    }

    /** 累计今日已看秒数：每秒递增，落库节流，到达日上限时立即落盘。 */
    private fun accumulateWatchSecond() {
        // Adds one second to today's watched total in memory, updates GuardManager and the
        // daily-limit flag, and persists either at once or at most every 15 s. Example: with
        // dailyLimitMinutes 60, a total going from 3599 to 3600 reaches 3600 s and is written
        // immediately.
        val state = _uiState.value
        val newWatched = state.settings.todayWatchedSeconds + 1L
        val newSettings = state.settings.copy(todayWatchedSeconds = newWatched)
        val reached = isDailyLimitReached(newSettings)
        GuardManager.todayWatchedSeconds = newWatched
        _uiState.update { it.copy(settings = newSettings, todayWatchedSeconds = newWatched.toInt(), isDailyLimitReached = reached) }
        // 到达日上限时立即落盘；否则每 15 秒落盘一次
        val nowTs = System.currentTimeMillis()
        // Example: after a save at time t, the next saves happen on the first tick at or after t +
        // 15,000 ms, unless the limit is reached first.
        if (reached || nowTs - lastWatchedPersistAt >= 15000) {
            lastWatchedPersistAt = nowTs
            // Only the watched fields are written: the in-memory row can briefly be an older one
            // echoed by the settings flow, and writing it whole would undo a newer save.
            viewModelScope.launch {
                repository.changeSettings { it.copy(todayWatchedSeconds = newWatched, todayDate = newSettings.todayDate) }
            }
        }
    }

    /**
     * Saves the in-memory watched total and date right away and restarts the 15 s throttle, so the
     * next periodic write waits a full period.
     */
    fun flushWatchTime() {
        val updatedSettings = _uiState.value.settings
        GuardManager.todayWatchedSeconds = updatedSettings.todayWatchedSeconds
        lastWatchedPersistAt = System.currentTimeMillis()
        viewModelScope.launch {
            repository.changeSettings {
                it.copy(todayWatchedSeconds = updatedSettings.todayWatchedSeconds, todayDate = updatedSettings.todayDate)
            }
        }
    }

    /**
     * Merges counters reported by the guard into the UI. It does nothing while locked or
     * time-blocked. A non-positive seconds value keeps the current countdown. The watched total
     * only grows: stored 100 with guard 120 gives 120, while guard 90 keeps 100.
     */
    fun syncFromGuardState(seconds: Int, watchedSeconds: Long) {
        val current = _uiState.value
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
                isScreenOn = GuardManager.isScreenOn
            )
        }
    }

    /**
     * Outcomes: mode "off" or a time inside an allowed slot gives neither blocked nor free.
     * Outside the slots, "control" blocks, "allow" makes watching free with the next allowed time,
     * and any other mode gives neither. The check uses MonotonicTime.effectiveNow rather than the
     * raw system clock.
     */
    private fun evaluateSchedule(settings: SettingsEntity): ScheduleState {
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

    /**
     * False whenever the lock is disabled or the limit is zero or less. Example: 90 minutes gives
     * 5400 s, so 5400 watched seconds returns true and 5399 returns false. The product is computed
     * as a Long.
     */
    internal fun isDailyLimitReached(settings: SettingsEntity): Boolean {
        if (!settings.isLockEnabled) return false
        val dailyLimitSeconds = settings.dailyLimitMinutes * 60L
        return dailyLimitSeconds > 0 && settings.todayWatchedSeconds >= dailyLimitSeconds
    }

    /**
     * Does nothing unless a quiz lock is showing. Otherwise it clears the lock in GuardManager and
     * uiState and discards the current session.
     */
    private fun dismissQuizLock() {
        val current = _uiState.value
        if (!current.isLocked) return
        GuardManager.isLocked = false
        _uiState.update {
            it.copy(
                isLocked = false,
                quizSession = QuizSessionState()
            )
        }
    }

    /**
     * Opens the quiz lock unless something forbids it. It does nothing before initialization or
     * during a temporary unlock. When the daily limit or the schedule blocks watching, it shows
     * the time block instead of a quiz.
     */
    fun triggerQuizLockNow() {
        val current = _uiState.value
        if (!current.isInitialized || current.isTempUnlocked) return
        val settings = current.settings
        val schedule = evaluateSchedule(settings)
        val dailyReached = isDailyLimitReached(settings)
        // Not time-blocked: a free period, a quiz already being prepared, or a quiz already shown
        // all mean nothing to do.
        if (!dailyReached && !schedule.blocked) {
            if (schedule.free) return
            if (current.isPreparingQuiz || current.isLocked) return

            // A fast-timer trigger is one-shot: clear it in memory and in the stored settings
            val isFastTimerTrigger = current.isFastTestMode || GuardManager.isFastTestMode
            // The fast test timer applies to one lock only. It is cleared in GuardManager and
            // uiState, and the stored flag is re-read and written only if it is still set.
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

            // Setting the flag before launching makes repeated calls on later ticks return early
            // while it stays set.
            _uiState.update { it.copy(isPreparingQuiz = true) }
            viewModelScope.launch {
                TriggerQuizLockNow(settings, this@TvMainViewModel)()
            }
            return
        }
        // Daily limit first, then schedule, matching the order used in tickTimer.
        val reason = if (dailyReached) "daily" else "schedule"
        GuardManager.isLocked = false
        GuardManager.isTimeBlocked = true
        GuardManager.blockReason = reason
        GuardManager.nextAvailableAt = schedule.nextAt
        _uiState.update { state ->
            state.copy(
                isTimeBlocked = true,
                blockReason = reason,
                isDailyLimitReached = dailyReached,
                nextAvailableAt = schedule.nextAt,
                isLocked = false,
                quizSession = QuizSessionState()
            )
        }
    }

    /**
     * A choice can still change until the answer is evaluated or the session is complete.
     */
    fun selectQuizOption(optionKey: String) {
        val session = _uiState.value.quizSession
        if (session.isAnswerEvaluated || session.isSessionCompleted) return
        _uiState.update {
            it.copy(quizSession = session.copy(selectedOptionKey = optionKey))
        }
    }

    /**
     * Scores the selected option, records the answer and the wrong-pool change in the background,
     * and updates the session counters. Nothing happens without a current question and a
     * selection, or after the answer has been evaluated.
     */
    fun submitQuizAnswer() {
        val current = _uiState.value
        val session = current.quizSession
        val question = session.currentQuestion ?: return
        val selectedKey = session.selectedOptionKey ?: return
        if (session.isAnswerEvaluated) return

        // Case-insensitive against the trimmed stored answer: "b" matches " B ".
        val isCorrect = selectedKey.equals(question.entity.correctAnswer.trim(), ignoreCase = true)
        // Time spent is the configured timeout minus the seconds left, but at least 1. Example:
        // timeout 30 with 22 left gives 8.
        val elapsedSeconds = (current.settings.answerTimeoutSeconds - session.questionTimerSeconds)
        viewModelScope.launch {
            repository.recordAnswer(
                AnswerRecordEntity(
                    questionId = question.entity.id,
                    questionText = question.entity.question,
                    subject = question.entity.subject,
                    userAnswer = selectedKey,
                    isCorrect = isCorrect,
                    timeSpentSeconds = elapsedSeconds.coerceAtLeast(1),
                    knowledgePoint = question.entity.knowledgePoint,
                    questionType = if (question.isTrueFalse) "true_false" else "single"
                )
            )
            // A correct answer resolves the question in the wrong pool, and a wrong one adds it.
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

        // Outside practice, each wrong answer raises the target by penaltyPerWrong up to 10 while
        // penaltyAddedCount keeps growing. Example: target 9 with penalty 2 becomes 10, but the
        // added count still rises by 2.
        if (!isCorrect && session.isPenaltyEnabled && !session.isPracticeMode) {
            newTarget = (newTarget + session.penaltyPerWrong).coerceAtMost(10)
            newPenalty += session.penaltyPerWrong
        }

        // Practice ends at the end of the loaded list or at practiceTotalCount, whichever comes
        // first: index 4 with five questions gives 5 ≥ 5, which ends it. A locked session ends
        // when correct answers reach the target.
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
                    isLastAnswerCorrect = isCorrect,
                    isSessionCompleted = reachedTarget
                )
            )
        }
    }

    // 答题超时：记为错题，并按设置追加目标题数
    private fun onQuestionTimeout() {
        val s = _uiState.value
        val session = s.quizSession
        val currentQ = session.currentQuestion ?: return
        if (session.isAnswerEvaluated) return

        viewModelScope.launch {
            repository.recordAnswer(
                AnswerRecordEntity(
                    questionId = currentQ.entity.id,
                    questionText = currentQ.entity.question,
                    subject = currentQ.entity.subject,
                    userAnswer = "TIMEOUT",
                    isCorrect = false,
                    timeSpentSeconds = s.settings.answerTimeoutSeconds,
                    knowledgePoint = currentQ.entity.knowledgePoint,
                    questionType = if (currentQ.isTrueFalse) "true_false" else "single"
                )
            )
            repository.recordWrong(currentQ.entity.id)
        }

        // 练习模式下不追加惩罚题数
        val newWrongCount = session.wrongCount + 1
        // The target is capped at 10 exactly as in submitQuizAnswer, so timing out is never
        // cheaper than answering wrong.
        val newTargetPass = if (session.isPenaltyEnabled && !session.isPracticeMode) {
            (session.targetPassCount + session.penaltyPerWrong).coerceAtMost(10)
        } else session.targetPassCount
        val newPenaltyCount = if (session.isPenaltyEnabled && !session.isPracticeMode) {
            session.penaltyAddedCount + session.penaltyPerWrong
        } else session.penaltyAddedCount

        _uiState.update { st ->
            st.copy(
                quizSession = session.copy(
                    wrongCount = newWrongCount,
                    targetPassCount = newTargetPass,
                    penaltyAddedCount = newPenaltyCount,
                    selectedOptionKey = null,
                    isAnswerEvaluated = true,
                    isLastAnswerCorrect = false
                )
            )
        }
    }

    // ── 自主练习：打开配置面板 ──
    fun openPracticeSetup() {
        _uiState.update { it.copy(isPracticeSetupOpen = true) }
    }

    fun dismissPracticeSetup() {
        _uiState.update { it.copy(isPracticeSetupOpen = false) }
    }

    // ── 自主练习：启动 ──
    fun startPracticeQuiz(grade: Int, subjects: List<String>, difficulty: String, count: Int) {
        _uiState.update {
            it.copy(isPracticeSetupOpen = false)
        }
        viewModelScope.launch {
            StartPracticeQuiz(subjects, count, this@TvMainViewModel, grade, difficulty)()
        }
    }

    // ── 自主练习：手动退出 ──
    fun exitPracticeQuiz() {
        // Only practice sessions can be left this way; a locked quiz session is ignored.
        if (!_uiState.value.quizSession.isPracticeMode) return
        _uiState.update {
            it.copy(
                quizSession = QuizSessionState(),
                isLocked = false,
                toastMessage = "已退出自主练习模式"
            )
        }
    }

    // ── 下一题或解锁 ──
    fun nextQuestionOrUnlock() {
        // Three paths: a practice session advances or ends without unlocking; a completed locked
        // session unlocks and restarts the full watch interval; otherwise the next question is
        // shown, or loadNextQuestions runs when the list is used up.
        val s = _uiState.value
        val session = s.quizSession
        // ── 练习模式：进入下一题或结束练习，不解锁 ──
        if (session.isPracticeMode) {
            val nextIndex = session.currentIndex + 1
            // The same end rule as in submitQuizAnswer: the end of the list or practiceTotalCount.
            if (nextIndex >= session.parsedQuestions.size || nextIndex >= session.practiceTotalCount) {
                _uiState.update {
                    it.copy(
                        quizSession = session.copy(
                            isSessionCompleted = true
                        )
                    )
                }
            } else {
                _uiState.update {
                    it.copy(
                        quizSession = session.copy(
                            isLastAnswerCorrect = false,
                            isAnswerEvaluated = false,
                            selectedOptionKey = null,
                            currentIndex = nextIndex,
                            questionTimerSeconds = s.settings.answerTimeoutSeconds
                        )
                    )
                }
            }
            return
        }
        // ── 答题通关 → 解锁 ──
        if (session.isSessionCompleted) {
            // Passing clears the fast test mode too, so the new countdown uses the normal interval
            // from settings.
            GuardManager.isLocked = false
            GuardManager.isFastTestMode = false
            // Example: intervalMinutes 30 gives 1800 s.
            val interval = intervalSeconds(s.settings)
            GuardManager.remainingSeconds = interval
            _uiState.update {
                it.copy(
                    isLocked = false,
                    watchSecondsRemaining = interval,
                    totalIntervalSeconds = interval,
                    quizSession = QuizSessionState(),
                    toastMessage = "恭喜！答题通关，电视已解锁继续观看"
                )
            }
            return
        }
        val nextIndex = session.currentIndex + 1
        // When the questions run out without unlocking, loadNextQuestions receives nextIndex equal to
        // the question count.
        if (nextIndex < session.parsedQuestions.size) {
            _uiState.update {
                it.copy(
                    quizSession = session.copy(
                        isLastAnswerCorrect = false,
                        isAnswerEvaluated = false,
                        selectedOptionKey = null,
                        currentIndex = nextIndex,
                        questionTimerSeconds = s.settings.answerTimeoutSeconds
                    )
                )
            }
        } else {
            // Runs in a coroutine with the state captured at the start of this call.
            viewModelScope.launch {
                loadNextQuestions(s, session, nextIndex)
            }
        }
    }

    /**
     * 15 s while the stored fast-test flag is set, otherwise minutes times 60, so 20 minutes gives
     * 1200.
     */
    private fun intervalSeconds(settings: SettingsEntity): Int {
        return if (settings.isTestModeFastTimer) 15 else settings.intervalMinutes * 60
    }

    // ══════════════════════════════════════════════════════════════════
    //  家长 PIN 弹窗逻辑
    // ══════════════════════════════════════════════════════════════════
    fun openParentalPinPrompt(action: PendingParentalAction) {
        // With no PIN configured, PIN setup starts from step 1 and the requested action is
        // dropped.
        val settings = _uiState.value.settings
        if (settings.pinHash.isEmpty()) {
            _uiState.update {
                it.copy(isFirstRunPinSetup = true, pinInput = "", pinError = null, setupPinStep = 1, firstPinEntered = "")
            }
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Zero means no recent success. Example: a success at 1,000,000 ms with now at 1,200,000
        // is 200,000 ms later, inside the 300,000 ms window, so the action runs with no prompt.
        if (lastParentalUnlockTimeMs > 0L && now - lastParentalUnlockTimeMs < PARENTAL_PIN_GRACE_PERIOD_MS) {
            executeParentalAction(action)
            return
        }
        // During a lockout the prompt still opens, showing the seconds left. tickTimer keeps that
        // count current.
        val lockoutSec = MonotonicTime.pinLockoutRemainingSeconds(settings)
        _uiState.update {
            it.copy(
                isParentalPinPromptOpen = true,
                pendingActionAfterPin = action,
                pinInput = "",
                pinError = if (lockoutSec > 0) "密码错误次数过多，请等待 $lockoutSec 秒后重试" else null,
                pinLockoutSeconds = lockoutSec
            )
        }
    }

    fun dismissParentalPinPrompt() {
        _uiState.update { it.copy(isParentalPinPromptOpen = false, pendingActionAfterPin = null, pinInput = "", pinError = null) }
    }

    /**
     * Input stops at six digits. The sixth digit submits at once, to PIN setup or to verification
     * depending on isFirstRunPinSetup.
     */
    fun onPinDigit(digit: String) {
        val current = _uiState.value.pinInput
        if (current.length >= 6) return
        val newInput = current + digit
        _uiState.update { it.copy(pinInput = newInput, pinError = null) }
        if (newInput.length == 6) {
            if (_uiState.value.isFirstRunPinSetup) handlePinSetupInput(newInput)
            else verifyPinInput(newInput)
        }
    }

    fun onPinBackspace() {
        val current = _uiState.value.pinInput
        if (current.isNotEmpty()) _uiState.update { it.copy(pinInput = current.dropLast(1), pinError = null) }
    }

    /**
     * Step 1 remembers the first entry and asks again. Step 2 saves only if both entries match; a
     * mismatch restarts at step 1 with the first entry cleared.
     */
    private fun handlePinSetupInput(pin: String) {
        val state = _uiState.value
        if (state.setupPinStep == 1) {
            _uiState.update { it.copy(setupPinStep = 2, firstPinEntered = pin, pinInput = "", pinError = null) }
        } else {
            if (pin == state.firstPinEntered) {
                viewModelScope.launch {
                    savePinSetup(pin, state)
                }
            } else {
                _uiState.update { it.copy(pinError = "两次输入的密码不一致，请重新输入", setupPinStep = 1, firstPinEntered = "", pinInput = "") }
            }
        }
    }

    /**
     * During a lockout even a correct PIN is rejected, before any hash is checked.
     */
    private fun verifyPinInput(pin: String) {
        val state = _uiState.value
        val settings = state.settings
        
        if (MonotonicTime.isPinLockedOut(settings)) {
            val remaining = MonotonicTime.pinLockoutRemainingSeconds(settings)
            _uiState.update {
                it.copy(
                    pinInput = "",
                    pinError = "系统保护锁定中，剩余 $remaining 秒",
                    pinLockoutSeconds = remaining,
                )
            }
            return
        }

        val isCorrect = PinSecurityManager.verifyPin(pin, settings.pinSalt, settings.pinHash)
        
        if (isCorrect) {
            // A successful entry starts the five-minute grace window used by
            // openParentalPinPrompt.
            lastParentalUnlockTimeMs = SystemClock.elapsedRealtime()
            // Clear lockout state on success
            viewModelScope.launch {
                repository.changeSettings { MonotonicTime.clearPinLockout(it) }
            }
            
            // Read from the state captured before the update below, which clears
            // pendingActionAfterPin.
            val pendingAction = state.pendingActionAfterPin
            _uiState.update {
                it.copy(
                    isParentalPinPromptOpen = false,
                    pendingActionAfterPin = null,
                    pinInput = "",
                    pinError = null,
                    pinLockoutSeconds = 0,
                )
            }
            executeParentalAction(pendingAction)
        } else {
            // Failed attempt
            val newSettings = MonotonicTime.withPinFailure(settings)
            // Only the PIN-failure fields are written, so a concurrent write is not undone.
            viewModelScope.launch {
                repository.changeSettings {
                    it.copy(failedAttempts = newSettings.failedAttempts, lockoutUntil = newSettings.lockoutUntil,
                        pinLockoutUntilElapsed = newSettings.pinLockoutUntilElapsed, pinLockoutBootCount = newSettings.pinLockoutBootCount)
                }
            }
            
            // The message depends on whether this failure started a lockout. Otherwise it shows 5
            // minus failedAttempts, so a third failure shows 2 tries left.
            val remainingLock = MonotonicTime.pinLockoutRemainingSeconds(newSettings)
            val message = if (remainingLock > 0) {
                "密码连续错误 5 次，系统已锁定 5 分钟！"
            } else {
                "密码错误，还可尝试 ${5 - newSettings.failedAttempts} 次"
            }
            
            _uiState.update {
                it.copy(
                    pinInput = "",
                    pinError = message,
                    pinLockoutSeconds = remainingLock,
                    settings = newSettings,
                )
            }
        }
    }

    /**
     * Maps each PIN-protected action to its effect. TEMP_UNLOCK_TODAY grants 720 minutes.
     * EMERGENCY_UNLOCK_QUIZ lifts only the current lock and restarts the countdown without a
     * temporary unlock, so daily and schedule checks still apply on the next tick. Null does
     * nothing.
     */
    private fun executeParentalAction(action: PendingParentalAction?) {
        when (action) {
            PendingParentalAction.OPEN_SETTINGS -> {
                _uiState.update { it.copy(isParentalSettingsOpen = true) }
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
                GuardManager.isLocked = false
                GuardManager.isFastTestMode = false
                val watchSeconds = intervalSeconds(_uiState.value.settings)
                GuardManager.remainingSeconds = watchSeconds
                _uiState.update {
                    it.copy(
                        isLocked = false,
                        isFastTestMode = false,
                        watchSecondsRemaining = watchSeconds,
                        totalIntervalSeconds = watchSeconds,
                        quizSession = QuizSessionState(),
                        toastMessage = "家长已直接解除当前答题锁",
                    )
                }
            }
            null -> {}
        }
    }

    /**
     * Closing settings restarts the grace window, so further parental actions in the next five
     * minutes need no PIN.
     */
    fun dismissParentalSettings() {
        lastParentalUnlockTimeMs = SystemClock.elapsedRealtime()
        _uiState.update { it.copy(isParentalSettingsOpen = false) }
    }

    /**
     * Computes the unlock deadline from the in-memory settings. The guard and uiState change only
     * after the save has finished. From then on, tickTimer takes the temporary unlock branch until
     * MonotonicTime reports no time left.
     */
    fun applyTempUnlock(minutes: Int) {
        val latestSettings = _uiState.value.settings
        val tempSettings = MonotonicTime.withTempUnlock(latestSettings, minutes)
        viewModelScope.launch {
            // The guard and UI change only after the unlock has been saved; only its own fields are written.
            repository.changeSettings {
                it.copy(tempUnlockUntil = tempSettings.tempUnlockUntil, tempUnlockUntilElapsed = tempSettings.tempUnlockUntilElapsed,
                    tempUnlockBootCount = tempSettings.tempUnlockBootCount)
            }
            GuardManager.isLocked = false
            GuardManager.isTimeBlocked = false
            GuardManager.isTempUnlocked = true
            GuardManager.isFastTestMode = false
            val watchSeconds = intervalSeconds(tempSettings)
            GuardManager.remainingSeconds = watchSeconds
            _uiState.update {
                it.copy(
                    isLocked = false,
                    isFastTestMode = false,
                    watchSecondsRemaining = watchSeconds,
                    totalIntervalSeconds = watchSeconds,
                    quizSession = QuizSessionState(),
                    isTempUnlocked = true,
                    tempUnlockMinutesRemaining = minutes,
                    isTimeBlocked = false,
                    isScheduleFree = false,
                    blockReason = null,
                    nextAvailableAt = null,
                    settings = tempSettings,
                    toastMessage = "已临时解除答题锁 $minutes 分钟",
                )
            }
        }
    }

    /**
     * Saves the whole settings row, then applies the new interval, blocking switch, limits and
     * schedule summary. The countdown never grows here: 900 s left with a new 600 s interval gives
     * 600, while a new 1800 s interval keeps 900. Switching the source to the server starts a sync
     * only with a valid license.
     */
    fun updateSettings(newSettings: SettingsEntity) {
        val oldSource = _uiState.value.settings.questionSource
        viewModelScope.launch {
            repository.updateSettings(newSettings)
            
            // Update local guard behavior immediately
            val seconds = intervalSeconds(newSettings)
            GuardManager.remainingSeconds = seconds
            GuardManager.shouldBlockSystemSettings = newSettings.enforcementEnabled && newSettings.blockSystemSettings
            _uiState.update {
                it.copy(
                    settings = newSettings,
                    isFastTestMode = newSettings.isTestModeFastTimer,
                    watchSecondsRemaining = seconds.coerceAtMost(it.watchSecondsRemaining),
                    totalIntervalSeconds = seconds,
                    isDailyLimitReached = isDailyLimitReached(newSettings),
                    todayWatchedSeconds = newSettings.todayWatchedSeconds.toInt(),
                    dailyLimitSeconds = newSettings.dailyLimitMinutes * 60,
                    scheduleSummary = ScheduleEvaluator.describe(newSettings.scheduleSlots),
                    wrongPoolEnabled = newSettings.wrongPoolEnabled,
                    toastMessage = "设置已保存并生效",
                )
            }
            
            if (oldSource != newSettings.questionSource && newSettings.questionSource == "server") {
                if (_uiState.value.isLicenseValid) {
                    syncServerQuestions()
                } else {
                    _uiState.update {
                        it.copy(toastMessage = "设置已保存；授权已到期，在线题库暂不可用，将使用本地题库")
                    }
                }
            }
        }
    }

    /**
     * Affects GuardManager and uiState only; the stored isTestModeFastTimer is not changed here.
     * Turning it on sets 15 s remaining, and turning it off restores the full interval from
     * settings.
     */
    fun toggleFastTestTimer() {
        val currentTest = _uiState.value.isFastTestMode
        val newTest = !currentTest

        if (newTest) {
            GuardManager.isFastTestMode = true
            GuardManager.remainingSeconds = 15
            _uiState.update { state ->
                state.copy(
                    isFastTestMode = true,
                    watchSecondsRemaining = 15,
                    totalIntervalSeconds = 15,
                    toastMessage = "已开启 15 秒极速测试模式（仅生效一次）"
                )
            }
        } else {
            GuardManager.isFastTestMode = false
            val interval = intervalSeconds(_uiState.value.settings)
            GuardManager.remainingSeconds = interval
            _uiState.update { state ->
                state.copy(
                    isFastTestMode = false,
                    watchSecondsRemaining = interval,
                    totalIntervalSeconds = interval,
                    toastMessage = "已恢复正常计时周期"
                )
            }
        }
    }

    fun activateLicenseCode(code: String) {
        // The code is trimmed and upper-cased before the format check, so " abcd-efgh-ijkl-mnop "
        // is checked as "ABCD-EFGH-IJKL-MNOP".
        val cleaned = code.trim().uppercase()
        if (!LicenseManager.isValidCodeFormat(cleaned)) {
            _uiState.update { it.copy(toastMessage = "授权码格式错误，标准格式为 XXXX-XXXX-XXXX-XXXX") }
            return
        }

        if (_uiState.value.isActivatingLicense) return

        viewModelScope.launch {
            _uiState.update { it.copy(isActivatingLicense = true) }
            val ctx = getApplication<Application>()
            val deviceUuid = LicenseManager.getOrCreateDeviceUuid(ctx)
            val result = LicenseApiClient.activate(
                code = cleaned,
                deviceUuid = deviceUuid,
                deviceName = LicenseManager.getDeviceModel(),
                brand = Build.MANUFACTURER,
                model = Build.MODEL,
                appVersion = "1.0",
            )
            // The server response is merged into the license read fresh from the repository,
            // saved, and its server time applied to the clock offset. A blank server message falls
            // back to the default success text.
            result.onSuccess { response ->
                val entity = LicenseManager.applyServerState(
                    current = repository.getLicenseSync(),
                    state = response,
                    deviceUuid = deviceUuid,
                )
                repository.updateLicense(entity)
                applyServerClock(response.serverTime)
                _uiState.update {
                    it.copy(
                        isActivatingLicense = false,
                        license = entity,
                        isLicenseValid = LicenseManager.isLicenseValid(entity),
                        trialDaysRemaining = LicenseManager.getRemainingTrialDays(entity),
                        toastMessage = response.message.ifBlank { "授权激活成功" },
                    )
                }
                // 激活后若题库来源为 server，立即拉取题库
                val settings = _uiState.value.settings
                if (settings.questionSource == "server" && LicenseManager.isLicenseValid(entity)) {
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

    /**
     * Called once the UI has shown toastMessage, so the same text is not shown again.
     */
    fun clearToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    /**
     * Result of evaluateSchedule. blocked is set only in "control" mode outside the allowed slots.
     * free is set only in "allow" mode outside them, with nextAt from
     * ScheduleEvaluator.nextAllowedAt. Both are false otherwise.
     */
    private data class ScheduleState(
        val free: Boolean,
        val blocked: Boolean,
        val nextAt: Long?,
    )
}
