/*
 * Watches accessibility events and, while GuardManager reports a lock or a blocked time slot and
 * the app itself is not in front, brings MainActivity back with the lock action. The connect and
 * destroy callbacks mirror the service state into GuardManager.isAccessibilityEnabled. Settings
 * packages are ignored unless GuardManager asks to block them, in which case a global back runs
 * before the guard is relaunched.
 */
package com.example.domain.enforcement

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import com.example.domain.timer.GuardManager

/**
 * 轻量无障碍守护：监听前台窗口切换。
 *
 * 当用户进入本应用之外的任何 App 且当前处于锁定/不可用时段时，
 * 把家长守卫重新拉到前台。系统设置仅在需要拦截时先返回再拉起守卫。
 */
class TvAccessibilityService : AccessibilityService() {

    /**
     * Holds the elapsedRealtime of the last launch; starting at 0, the first qualifying event
     * passes once uptime exceeds three seconds.
     */
    private var lastKickAt: Long = 0L

    override fun onServiceConnected() {
        super.onServiceConnected()
        GuardManager.isAccessibilityEnabled = true
    }

    override fun onDestroy() {
        GuardManager.isAccessibilityEnabled = false
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        val pkg = event.packageName?.toString() ?: return
        // Events from this app are skipped so that the guard never reacts to its own windows.
        if (pkg == packageName) return
        if (GuardManager.isAppInForeground) return
        if (!GuardManager.isLocked && !GuardManager.isTimeBlocked) return

        // 节流：3 秒内最多拉起一次
        val now = android.os.SystemClock.elapsedRealtime()
        // With kicks at 1000 ms, a 3500 ms event is dropped and a 4001 ms event passes. An
        // unblocked settings event launches nothing, so it leaves the window alone.
        if (isSystemSettings(pkg) && !GuardManager.shouldBlockSystemSettings) return
        if (now - lastKickAt < 3_000) return
        lastKickAt = now

        if (isSystemSettings(pkg)) {
            if (GuardManager.shouldBlockSystemSettings) {
                performGlobalAction(GLOBAL_ACTION_BACK)
                launchGuard()
            }
            return
        }

        launchGuard()
    }

    override fun onInterrupt() {
        // no-op
    }

    private fun isSystemSettings(pkg: String): Boolean {
        // Any package name containing "settings" matches, so a name such as
        // com.android.tv.settings counts as system settings.
        return pkg == "com.android.settings" ||
            pkg.endsWith(".settings") ||
            pkg.contains("settings")
    }

    /**
     * Same launch as the overlay's unlock, plus REORDER_TO_FRONT; failures are swallowed so event
     * handling never throws.
     */
    private fun launchGuard() {
        try {
            val intent = Intent(this, com.example.MainActivity::class.java).apply {
                action = "com.example.action.TRIGGER_LOCK"
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                )
            }
            startActivity(intent)
        } catch (_: Exception) {
        }
    }
}
