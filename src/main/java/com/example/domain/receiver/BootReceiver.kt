/*
 * Restarts enforcement after a device boot, a quick-boot power-on or an update of this app. The
 * work runs on an IO coroutine. It loads the settings and then schedules the watchdog. When
 * enforcement is enabled and either the lock or a schedule mode is active, it seeds the shared
 * GuardManager state and starts TvWatchGuardService.
 */
package com.example.domain.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.data.repository.AppRepository
import com.example.domain.timer.GuardManager
import com.example.domain.timer.TvWatchGuardService
import com.example.domain.timer.WatchdogScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (
            action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_MY_PACKAGE_REPLACED ||
            action == "android.intent.action.QUICKBOOT_POWERON" ||
            action == "com.htc.intent.action.QUICKBOOT_POWERON"
        ) {
            // goAsync keeps the broadcast alive after onReceive returns, and the finally block
            // releases it even when reading settings throws.
            val pendingResult = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val repo = AppRepository(context)
                    val settings = repo.getSettingsSync()
                    WatchdogScheduler.ensureScheduled(context)
                    // Any scheduleMode other than "off" counts as a schedule, even while the lock
                    // is disabled.
                    val hasSchedule = settings.isLockEnabled || settings.scheduleMode != "off"
                    if (settings.enforcementEnabled && hasSchedule) {
                        GuardManager.isAppInForeground = false
                        GuardManager.isLocked = false
                        // The countdown restarts from the full interval, for example 30 minutes
                        // gives 1800 seconds, while fast test mode uses 15 seconds.
                        GuardManager.remainingSeconds = if (settings.isTestModeFastTimer) 15 else settings.intervalMinutes * 60
                        GuardManager.todayWatchedSeconds = settings.todayWatchedSeconds
                        TvWatchGuardService.start(context)
                    }
                } catch (_: Exception) {
                } finally {
                    pendingResult.finish()
                }
            }
        }
    }
}
