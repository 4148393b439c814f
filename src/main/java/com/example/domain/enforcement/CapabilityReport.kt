package com.example.domain.enforcement

/**
 * 一次能力探测的结果（由 [CapabilityDetector.detect] 生成）。
 *
 * [level] 是 TvMainUiState.ENFORCE_ACCESSIBILITY / ENFORCE_OVERLAY / ENFORCE_BASIC 之一，
 * [levelText] 是对应的中文名称，[summary] 是一行“无障碍✓ 悬浮窗✗ …”式的开关清单。
 */
data class CapabilityReport(
    val accessibilityEnabled: Boolean,
    val usageStatsGranted: Boolean,
    val overlayGranted: Boolean,
    val notificationsEnabled: Boolean,
    val batteryOptimizationIgnored: Boolean,
    val exactAlarmGranted: Boolean,
    val fullScreenIntentGranted: Boolean,
    val level: String,
    val levelText: String,
    val summary: String,
)
