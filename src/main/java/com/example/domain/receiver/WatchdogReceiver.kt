/*
 * Handles the periodic watchdog tick by loading settings on an IO coroutine. It starts
 * TvWatchGuardService when enforcement is enabled and a lock or schedule mode is active. It then
 * schedules the next tick.
 */
package com.example.domain.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.data.repository.AppRepository
import com.example.domain.timer.TvWatchGuardService
import com.example.domain.timer.WatchdogScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION_WATCHDOG_TICK) return

        val pendingResult = goAsync()
        // The coroutine outlives this call, so it holds the application context rather than the
        // receiver's context.
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val settings = AppRepository(appContext).getSettingsSync()
                val hasSchedule = settings.isLockEnabled || settings.scheduleMode != "off"
                if (settings.enforcementEnabled && hasSchedule) {
                    TvWatchGuardService.start(appContext)
                }
            } catch (_: Exception) {
            } finally {
                // Always reschedule the watchdog, even when the check failed.
                WatchdogScheduler.ensureScheduled(appContext)
                pendingResult.finish()
            }
        }
    }

    companion object {
        /**
         * Intents with any other action return before goAsync is called.
         */
        const val ACTION_WATCHDOG_TICK = "com.example.action.WATCHDOG_TICK"
    }
}
