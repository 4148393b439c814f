package com.example.ui.viewmodel

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.AppRepository
import com.example.domain.enforcement.CapabilityDetector
import com.example.domain.enforcement.CapabilityReport
import com.example.domain.lan.LanPanelServer
import com.example.domain.network.DeviceApiClient
import com.example.domain.security.LicenseManager
import com.example.domain.timer.GuardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TvMainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: AppRepository
    private val _uiState = MutableStateFlow(TvMainUiState())
    private var lanServer: LanPanelServer? = null

    private var capabilityReport: CapabilityReport? = null

    /**
     * 上报累计进度与能力画像。按 lastReportUploadAt 节流，两次上报至少间隔 10 分钟。
     */
    private suspend fun uploadTelemetry() {
        // Nothing is uploaded before the UI state is initialized.
        if (!_uiState.value.isInitialized) return
        val s = _uiState.value
        val cfg = repository.getSettingsSync()
        val now = System.currentTimeMillis()
        // Throttle: with a 600_000 ms gap, an upload at 12:00 blocks further uploads until 12:10.
        if (now - cfg.lastReportUploadAt < REPORT_UPLOAD_MIN_INTERVAL_MS) return

        // 拉取本地统计报告，失败则放弃本次上报
        val localSummary = runCatching { repository.getParentReport(cfg) }.getOrNull() ?: return
        // The capability report is detected once and cached; refreshCapabilities replaces it.
        val report = capabilityReport ?: CapabilityDetector.detect(getApplication())
            .also { capabilityReport = it }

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
        val capsData = org.json.JSONObject().apply {
            put("accessibilityEnabled", report.accessibilityEnabled)
            put("usageStatsGranted", report.usageStatsGranted)
            put("overlayGranted", report.overlayGranted)
            put("notificationsEnabled", report.notificationsEnabled)
            put("batteryOptimizationIgnored", report.batteryOptimizationIgnored)
            put("exactAlarmGranted", report.exactAlarmGranted)
            put("fullScreenIntentGranted", report.fullScreenIntentGranted)
        }

        val deviceUuid = LicenseManager.getOrCreateDeviceUuid(getApplication())
        val heartbeatResult = DeviceApiClient.heartbeat(
            deviceUuid,
            "1.0",
            capsData,
            report.level,
            cfg.scheduleMode,
            reportData
        )
        // A failed heartbeat returns before lastReportUploadAt is stamped, so the next call
        // retries without waiting out the interval.
        if (heartbeatResult.isFailure) return

        // 心跳成功 → 同步服务器时间
        applyServerClock(heartbeatResult.getOrNull())

        // 标记最近一次上报时间
        val updated = repository.getSettingsSync().copy(lastReportUploadAt = now)
        repository.updateSettings(updated)
    }

    fun refreshCapabilities() {
        val report = CapabilityDetector.detect(getApplication())
        capabilityReport = report
        GuardManager.setAccessibilityEnabled(report.accessibilityEnabled)
        // 系统设置拦截开关：同步到 GuardManager，确保立即生效
        val cfg = _uiState.value.settings
        // System settings are blocked only when enforcement and blockSystemSettings are both on.
        GuardManager.setShouldBlockSystemSettings(cfg.enforcementEnabled && cfg.blockSystemSettings)
        _uiState.update {
            it.copy(
                level = report.level,
                summary = report.summary,
                lanUrl = lanServer?.refreshUrl() ?: it.lanUrl
            )
        }
    }

    /**
     * 执行能力自检，弹出提示并返回检测结果。
     */
    fun runCapabilitySelfTest(): CapabilityReport {
        refreshCapabilities()
        val report = capabilityReport ?: CapabilityDetector.detect(getApplication()).also {
            capabilityReport = it
        }
        val items = mutableListOf<String>()
        // Only these four capabilities go into the feedback text; usage stats, exact alarms and
        // full-screen intent are never listed.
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
        // Toast must be shown on the main thread, and this method may be called from another
        // thread.
        viewModelScope.launch(Dispatchers.Main) {
            Toast.makeText(context, feedback, Toast.LENGTH_LONG).show()
        }
        _uiState.update {
            it.copy(level = report.level, summary = report.summary, selfTestMessage = feedback)
        }
        return report
    }

    companion object {
        /**
         * 600_000 ms is 10 minutes.
         */
        private const val REPORT_UPLOAD_MIN_INTERVAL_MS = 600_000L
    }

}
