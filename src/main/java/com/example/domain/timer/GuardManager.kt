/*
 * Holds process-wide guard state as plain fields that other components read and write. Each field
 * is @Volatile, so single writes are visible across threads, but no lock spans several fields, so
 * reading them together is not atomic.
 */
package com.example.domain.timer

/**
 * 全局状态管理器
 */
object GuardManager {

    /**
     * Starts at 30 × 60 = 1800 seconds.
     */
    @Volatile
    var remainingSeconds: Int = 30 * 60

    @Volatile
    var todayWatchedSeconds: Long = 0L

    @Volatile
    var isTempUnlocked: Boolean = false

    @Volatile
    var isTimeBlocked: Boolean = false

    @Volatile
    var isScheduleFree: Boolean = false

    @Volatile
    var nextAvailableAt: Long? = null

    @Volatile
    var blockReason: String? = null

    @Volatile
    var isLocked: Boolean = false

    // A new process has no activity in front until MainActivity.onResume says so.
    @Volatile
    var isAppInForeground: Boolean = false

    @Volatile
    var isScreenOn: Boolean = true

    @Volatile
    var shouldBlockSystemSettings: Boolean = true

    @Volatile
    var isFastTestMode: Boolean = false

    @Volatile
    var isAccessibilityEnabled: Boolean = false
}
