/*
 * Tracks two timed states kept in SettingsEntity: a temporary unlock and a PIN lockout after
 * repeated failures. Each deadline is saved twice. One copy is a wall-clock time shifted by the
 * server offset. The other is an elapsed-realtime time tagged with the boot count. The
 * remaining-time readers use the elapsed copy only when the boot count still matches, and
 * otherwise fall back to wall-clock time. The with/clear functions return copies through copy()
 * and never change their input. init() must run first, or bootCount() stays -1 and only wall-clock
 * deadlines apply.
 */
package com.example.domain.time

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import com.example.data.entity.SettingsEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MonotonicTime {

    /**
     * 5 × 60 × 1000 = 300_000 ms, which is added to both lockout deadlines when a lock starts.
     */
    private const val LOCKOUT_MS = 5 * 60 * 1000L
    private const val MAX_FAILED_ATTEMPTS = 5

    /**
     * Volatile so a context set by init() on one thread is seen by readers on other threads. Only
     * the application context is kept, never the caller's own context.
     */
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun now(): Long = System.currentTimeMillis()

    fun elapsedMs(): Long = SystemClock.elapsedRealtime()

    fun bootCount(): Int {
        // Returns -1 before init() or when the setting can't be read. clear* also stores -1, but
        // it zeroes the elapsed field, so that branch is skipped. An unknown count is never taken
        // for the same boot, so the wall-clock deadline applies then.
        val context = appContext ?: return -1
        return try {
            Settings.Global.getInt(context.contentResolver, "boot_count", -1)
        } catch (_: Exception) {
            -1
        }
    }

    /**
     * Adds the stored offset to the device clock, so an offset of -60_000 moves every wall-clock
     * deadline check one minute earlier.
     */
    fun effectiveNow(settings: SettingsEntity): Long = now() + settings.serverTimeOffsetMs

    fun todayDate(settings: SettingsEntity): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // date uses the device's default time zone.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return formatter.format(Date(effectiveNow(settings)))
    }

    fun isTempUnlocked(settings: SettingsEntity): Boolean = tempUnlockRemainingSeconds(settings) > 0

    fun tempUnlockRemainingSeconds(settings: SettingsEntity): Int {
        val elapsed = elapsedMs()
        val currentBoot = bootCount()
        // The elapsed-realtime deadline is only valid within the same boot; otherwise fall back to wall-clock time.
        val remainingMs = if (settings.tempUnlockUntilElapsed > 0L && currentBoot >= 0 && settings.tempUnlockBootCount == currentBoot) {
            settings.tempUnlockUntilElapsed - elapsed
        } else {
            settings.tempUnlockUntil - effectiveNow(settings)
        }
        // Rounds up to whole seconds: 1 ms gives 1, 1_001 ms gives 2, and zero or negative gives
        // 0. So isTempUnlocked stays true until the last millisecond.
        return if (remainingMs > 0L) ((remainingMs + 999L) / 1000L).toInt() else 0
    }

    fun withTempUnlock(settings: SettingsEntity, minutes: Int): SettingsEntity {
        // Clamps to 1..1440 minutes: 0 becomes 60_000 ms and 2000 becomes 86_400_000 ms.
        val durationMs = minutes.coerceIn(1, 24 * 60) * 60_000L
        return settings.copy(
            tempUnlockUntil = effectiveNow(settings) + durationMs,
            tempUnlockUntilElapsed = elapsedMs() + durationMs,
            tempUnlockBootCount = bootCount()
        )
    }

    fun clearTempUnlock(settings: SettingsEntity): SettingsEntity = settings.copy(
        tempUnlockUntil = 0L,
        tempUnlockUntilElapsed = 0L,
        tempUnlockBootCount = -1
    )

    fun isPinLockedOut(settings: SettingsEntity): Boolean = pinLockoutRemainingSeconds(settings) > 0

    fun pinLockoutRemainingSeconds(settings: SettingsEntity): Int {
        val currentBoot = bootCount()
        // Uses the same same-boot rule as tempUnlockRemainingSeconds.
        val remainingMs = if (settings.pinLockoutUntilElapsed > 0L && currentBoot >= 0 && settings.pinLockoutBootCount == currentBoot) {
            settings.pinLockoutUntilElapsed - elapsedMs()
        } else {
            settings.lockoutUntil - effectiveNow(settings)
        }
        return if (remainingMs > 0L) ((remainingMs + 999L) / 1000L).toInt() else 0
    }

    /**
     * On the fifth failure (failedAttempts 4 becomes 5), the counter resets to 0 and both
     * five-minute deadlines are set with the current boot count. A failure below the threshold
     * writes zeroed lockout fields and a boot count of -1.
     */
    fun withPinFailure(settings: SettingsEntity): SettingsEntity {
        val nextAttempts = settings.failedAttempts + 1
        val shouldLock = nextAttempts >= MAX_FAILED_ATTEMPTS
        return settings.copy(
            failedAttempts = if (shouldLock) 0 else nextAttempts,
            lockoutUntil = if (shouldLock) effectiveNow(settings) + LOCKOUT_MS else 0L,
            pinLockoutUntilElapsed = if (shouldLock) elapsedMs() + LOCKOUT_MS else 0L,
            pinLockoutBootCount = if (shouldLock) bootCount() else -1
        )
    }

    /**
     * Resets the counter and both deadlines, so pinLockoutRemainingSeconds falls through to
     * lockoutUntil 0 and returns 0.
     */
    fun clearPinLockout(settings: SettingsEntity): SettingsEntity = settings.copy(
        failedAttempts = 0,
        lockoutUntil = 0L,
        pinLockoutUntilElapsed = 0L,
        pinLockoutBootCount = -1
    )
}
