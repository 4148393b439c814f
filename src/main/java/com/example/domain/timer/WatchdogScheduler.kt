/*
 * Arms a one-shot, 15-minute elapsed-realtime alarm that broadcasts a tick action to
 * WatchdogReceiver. Each alarm fires once, and a later one exists only if ensureScheduled runs
 * again.
 */
package com.example.domain.timer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.example.domain.receiver.WatchdogReceiver

/**
 * Watchdog 调度器。
 *
 * 15 分钟（900_000 毫秒）周期使用 ELAPSED_REALTIME_WAKEUP 基准，
 * 与墙上时钟解耦，即使设备手动修改系统时间也不影响周期精度。
 */
object WatchdogScheduler {

    private const val REQUEST_CODE = 20261109
    private const val INTERVAL_MS = 15 * 60 * 1000L

    fun ensureScheduled(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pendingIntent = buildPendingIntent(context)
        try {
            // Cancelling first leaves a single pending alarm, so repeated calls push the trigger
            // back rather than stacking alarms.
            alarmManager.cancel(pendingIntent)
            val triggerAt = SystemClock.elapsedRealtime() + INTERVAL_MS
            // setAndAllowWhileIdle lets the wakeup alarm fire during Doze. Any exception is
            // swallowed, which leaves no alarm and reports nothing.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt,
                pendingIntent
            )
        } catch (_: Exception) {
        }
    }

    fun cancel(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        try {
            alarmManager.cancel(buildPendingIntent(context))
        } catch (_: Exception) {
        }
    }

    /**
     * ensureScheduled and cancel must build identical intents (same component, action and request
     * code) so that cancel matches the scheduled alarm. FLAG_UPDATE_CURRENT reuses the existing
     * PendingIntent.
     */
    private fun buildPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, WatchdogReceiver::class.java).apply {
            action = "com.example.action.WATCHDOG_TICK"
        }
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
