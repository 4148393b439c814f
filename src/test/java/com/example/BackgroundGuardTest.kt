/*
 * Exercises the background guard with no activity running: the watchdog alarm, the boot and
 * watchdog receivers, and the guard service's tick. The tick counts down the shared GuardManager
 * state, stores watched time, and either launches the lock screen or shows the gate overlay.
 * Helpers pop Robolectric's queues of started services, started activities and scheduled alarms,
 * so each check sees only what happened since the previous one. Ticks are driven by hand through
 * tickNow and by moving the shadow system clock.
 */
package com.example

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import com.example.data.entity.SettingsEntity
import com.example.data.repository.AppRepository
import com.example.domain.enforcement.GateOverlay
import com.example.domain.receiver.BootReceiver
import com.example.domain.receiver.WatchdogReceiver
import com.example.domain.time.MonotonicTime
import com.example.domain.timer.GuardManager
import com.example.domain.timer.TvWatchGuardService
import com.example.ui.viewmodel.TvMainUiState
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class BackgroundGuardTest {
    init { freshApp() }

    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val repository = AppRepository(app)

    /**
     * ensureInitialized comes first so that getSettingsSync has a row to change.
     */
    private fun storeSettings(change: (SettingsEntity) -> SettingsEntity) = runBlocking {
        repository.ensureInitialized()
        repository.updateSettings(change(repository.getSettingsSync()))
    }

    /**
     * Only create() is run on the built service, so its ticks come from tickNow.
     */
    private fun startGuard(): TvWatchGuardService {
        TvWatchGuardService.start(app)
        return Robolectric.buildService(TvWatchGuardService::class.java, shadowOf(app).nextStartedService).create().get()
    }

    private fun TvWatchGuardService.tickNow() = runBlocking { tick() }

    /**
     * nextStartedActivity removes the intent it returns, so each lock launch is seen once.
     */
    private fun lockTrigger(): Intent? =
        shadowOf(app).nextStartedActivity?.takeIf { it.action == "com.example.action.TRIGGER_LOCK" }

    /** Delivers a broadcast with a pending result, as Android does, and waits for goAsync work to finish. */
    private fun deliver(receiver: BroadcastReceiver, intent: Intent) {
        // If onReceive calls goAsync, the receiver's pending result becomes null and the test
        // blocks up to 10 s until finish() completes the shadow's future. A receiver that works
        // synchronously leaves the result set, and nothing is awaited.
        val result = BroadcastReceiver.PendingResult(0, null, null, 0, false, false, null, 0, 0)
        receiver.pendingResult = result
        receiver.onReceive(app, intent)
        if (receiver.pendingResult == null) shadowOf(result).future.get(10, TimeUnit.SECONDS)
    }

    /** The single watchdog alarm, removed after reading; its delay from now, or null when none is set. */
    private fun takeWatchdogAlarm(): Long? {
        // single() fails if more than one alarm is set. Cancelling the alarm just read means the
        // next call sees only alarms set after it. A 15 minute rearm returns 900000.
        val alarm = alarms.scheduledAlarms.ifEmpty { return null }.single()
        val operation = alarm.operation!!
        val fired = shadowOf(operation).savedIntent
        assertEquals(WatchdogReceiver::class.java.name, fired.component?.className)
        assertEquals(WatchdogReceiver.ACTION_WATCHDOG_TICK, fired.action)
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType())
        assertTrue(alarm.isAllowWhileIdle())
        app.getSystemService(AlarmManager::class.java)!!.cancel(operation)
        return alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()
    }

    private fun takeGuardStart(): Boolean {
        val started = shadowOf(app).nextStartedService ?: return false
        assertEquals(TvWatchGuardService::class.java.name, started.component?.className)
        return true
    }

    @Test
    fun watchdogAlarmSetAtAppStartRestartsGuardAndRearms() {
        // The alarm already exists, 15 minutes ahead, before any receiver runs.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(15 * 60_000L, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime())
        assertEquals(WatchdogReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)

        ShadowSystemClock.advanceBy(Duration.ofMinutes(15))
        alarms.fireAlarm(alarm)
        // Peeking leaves the start intent in place, so it can still build the service after
        // takeGuardStart has checked and removed it from the queue.
        waitFor { shadowOf(app).peekNextStartedService() != null && alarms.peekNextScheduledAlarm() != null }
        val start = shadowOf(app).peekNextStartedService()
        assertTrue(takeGuardStart())
        assertEquals(15 * 60_000L, takeWatchdogAlarm())

        // No activity has come to the front in this process: the guard's own loop counts and locks.
        val service = Robolectric.buildService(TvWatchGuardService::class.java, start).create().startCommand(0, 1).get()
        try {
            waitFor { GuardManager.remainingSeconds < 30 * 60 }
            // 29 minutes on (set again should a running tick have overwritten it).
            waitFor { GuardManager.isLocked.also { if (!it) GuardManager.remainingSeconds = 1 } }
            waitFor { lockTrigger() != null }
        } finally {
            // Destroying the service in finally tears it down even when a wait fails.
            service.onDestroy()
        }
    }

    @Test
    fun bootAndWatchdogStartGuardOnlyWhenEnforcedWithALimit() {
        // Drops the startup alarm so the next read sees only what the boot receiver sets.
        takeWatchdogAlarm()
        GuardManager.remainingSeconds = 5
        // Boot starts the guard, arms the watchdog, clears the foreground flag and resets
        // remaining time from 5 seconds to 30 minutes.
        deliver(BootReceiver(), Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(takeGuardStart())
        assertEquals(15 * 60_000L, takeWatchdogAlarm())
        assertFalse(GuardManager.isAppInForeground)
        assertEquals(30 * 60, GuardManager.remainingSeconds)

        // With the lock off and no schedule, neither receiver starts the guard.
        storeSettings { it.copy(isLockEnabled = false, scheduleMode = "off") }
        deliver(BootReceiver(), Intent(Intent.ACTION_BOOT_COMPLETED))
        deliver(WatchdogReceiver(), Intent(WatchdogReceiver.ACTION_WATCHDOG_TICK))
        assertFalse(takeGuardStart())
        // With enforcement off, boot still arms the watchdog and a watchdog tick rearms it for 15
        // minutes, but neither receiver starts the guard.
        storeSettings { it.copy(isLockEnabled = true, enforcementEnabled = false) }
        deliver(BootReceiver(), Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNotNull(takeWatchdogAlarm())
        deliver(WatchdogReceiver(), Intent(WatchdogReceiver.ACTION_WATCHDOG_TICK))
        assertFalse(takeGuardStart())
        assertEquals(15 * 60_000L, takeWatchdogAlarm())

        storeSettings { it.copy(enforcementEnabled = true) }
        deliver(WatchdogReceiver(), Intent(WatchdogReceiver.ACTION_WATCHDOG_TICK))
        assertTrue(takeGuardStart())
        assertNotNull(takeWatchdogAlarm())

        // Each receiver ignores the other's action: there is no service start and no alarm.
        deliver(BootReceiver(), Intent("com.example.action.OTHER"))
        deliver(WatchdogReceiver(), Intent(Intent.ACTION_BOOT_COMPLETED))
        assertFalse(takeGuardStart())
        assertNull(takeWatchdogAlarm())
    }

    @Test
    fun guardCountsOnlyWhileAwayWithScreenOnAndLocksAtZero() {
        val service = startGuard()
        GuardManager.remainingSeconds = 100
        // Time does not count while the app is in the foreground or while the screen is off.
        GuardManager.isAppInForeground = true
        service.tickNow()
        assertEquals(100, GuardManager.remainingSeconds)

        GuardManager.isAppInForeground = false
        shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(false)
        service.tickNow()
        assertEquals(100, GuardManager.remainingSeconds)
        assertFalse(GuardManager.isScreenOn)

        shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(true)
        // Three ticks with the screen on and the app away take 100 down to 97. After the 15 s
        // clock advance, the stored row holds 3 watched seconds with today's date.
        repeat(2) { service.tickNow() }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15))
        service.tickNow()
        assertTrue(GuardManager.isScreenOn)
        assertEquals(97, GuardManager.remainingSeconds)
        assertEquals(3L, GuardManager.todayWatchedSeconds)
        val stored = runBlocking { repository.getSettingsSync() }
        assertEquals(3L to MonotonicTime.todayDate(stored), stored.todayWatchedSeconds to stored.todayDate)

        // The tick that reaches 0 locks and launches the lock trigger. The next tick at the same
        // clock time does not relaunch, but one 30 s later does. Locked ticks add no watched time.
        GuardManager.remainingSeconds = 1
        service.tickNow()
        assertTrue(GuardManager.isLocked)
        assertEquals(0, GuardManager.remainingSeconds)
        assertNotNull(lockTrigger())
        service.tickNow()
        assertNull(lockTrigger())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        service.tickNow()
        assertNotNull(lockTrigger())
        assertEquals(3L, GuardManager.todayWatchedSeconds)
    }

    @Test
    fun guardBlocksOnDailyLimitAndOutsideScheduleSlots() {
        // Sets a 1 minute daily limit with 60 s already watched today.
        storeSettings { it.copy(dailyLimitMinutes = 1, todayWatchedSeconds = 60, todayDate = MonotonicTime.todayDate(it)) }
        val service = startGuard()
        GuardManager.isAppInForeground = false
        // The daily block clears a lock, resets remaining time to 30 minutes and launches the
        // trigger activity.
        GuardManager.isLocked = true
        service.tickNow()
        assertTrue(GuardManager.isTimeBlocked)
        assertEquals(TvMainUiState.BLOCK_DAILY, GuardManager.blockReason)
        assertFalse(GuardManager.isLocked)
        assertEquals(30 * 60, GuardManager.remainingSeconds)
        assertNotNull(lockTrigger())

        ShadowSettings.setCanDrawOverlays(true)
        // With the overlay permission granted, control mode with every slot set to 0 and a daily
        // limit of 0 blocks for the schedule. The gate overlay is shown instead of an activity
        // being launched.
        storeSettings { it.copy(dailyLimitMinutes = 0, scheduleMode = "control", scheduleSlots = "0".repeat(336)) }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        service.tickNow()
        ShadowLooper.idleMainLooper()
        assertEquals(TvMainUiState.BLOCK_SCHEDULE, GuardManager.blockReason)
        assertTrue(GateOverlay.isShowing())
        assertNull(lockTrigger())

        // Allow mode lifts the block, marks the time as schedule-free, removes the overlay and
        // resets remaining time to 30 minutes.
        storeSettings { it.copy(scheduleMode = "allow") }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        service.tickNow()
        ShadowLooper.idleMainLooper()
        assertFalse(GuardManager.isTimeBlocked)
        assertTrue(GuardManager.isScheduleFree)
        assertFalse(GateOverlay.isShowing())
        assertEquals(30 * 60, GuardManager.remainingSeconds)
    }
}
