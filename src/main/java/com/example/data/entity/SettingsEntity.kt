/*
 * Holds one immutable record of app settings in which every field has a default, so a bare
 * constructor call yields a complete configuration.
 */
package com.example.data.entity

/**
 * All properties are vals, so a change is made with copy(); selectedSubjectsCsv keeps subject
 * names in one comma-separated string, so its default splits on commas into three names, and the
 * two boot-count fields default to -1 beside their zero elapsed-time values.
 */
data class SettingsEntity(
    val id: Int = 1,
    val isLockEnabled: Boolean = true,
    val intervalMinutes: Int = 30,
    val initialQuestionCount: Int = 3,
    val isPenaltyEnabled: Boolean = true,
    val penaltyCount: Int = 2,
    val answerTimeoutSeconds: Int = 60,
    val dailyLimitMinutes: Int = 120, // 默认 2 小时
    val selectedGrade: Int = 3, // default grade 3
    val selectedSubjectsCsv: String = "CHINESE,MATH,ENGLISH",
    val difficulty: String = "medium",
    val pinHash: String = "",
    val pinSalt: String = "",
    val failedAttempts: Int = 0,
    val lockoutUntil: Long = 0L,
    val tempUnlockUntil: Long = 0L,
    val isTestModeFastTimer: Boolean = false,
    val todayWatchedSeconds: Long = 0L,
    val todayDate: String = "",
    val questionSource: String = "server",
    val lastQuestionSyncAt: Long = 0L,
    val scheduleMode: String = "off",
    val scheduleSlots: String = "",
    val wrongPoolEnabled: Boolean = true,
    val wrongPoolMax: Int = 20,
    val enforcementEnabled: Boolean = true,
    val blockSystemSettings: Boolean = true,
    val tempUnlockUntilElapsed: Long = 0L,
    val tempUnlockBootCount: Int = -1,
    val pinLockoutUntilElapsed: Long = 0L,
    val pinLockoutBootCount: Int = -1,
    val serverTimeOffsetMs: Long = 0L, // 服务器时间偏移量
    val lastReportUploadAt: Long = 0L // 上次上报时间戳
)
