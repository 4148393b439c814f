/*
 * Runs as a foreground service with a single coroutine loop that calls tick about once a second.
 * Ticks only do work while the app is in the background, and they keep the shared GuardManager
 * state in step with what the foreground counts. Each tick reads settings through a 30-second
 * cache, then handles day rollover, temporary unlock, daily-limit and schedule blocks, and finally
 * counts down to the next quiz lock. Watched seconds are written back through the repository every
 * 15 seconds, and at once on state changes. When viewing must be stopped, bringGuardUp shows
 * GateOverlay or brings MainActivity forward, and it is repeated at most every 30 s while the
 * block lasts.
 */
package com.example.domain.timer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.data.entity.SettingsEntity
import com.example.data.repository.AppRepository
import com.example.domain.enforcement.GateOverlay
import com.example.domain.schedule.ScheduleEvaluator
import com.example.domain.time.MonotonicTime
import com.example.ui.viewmodel.TvMainUiState
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 后台观看守护（前台服务）。
 *
 * 应用不在前台时每秒 [tick] 一次，按与 TvMainViewModel 相同的规则继续计时：
 * 亮屏才计时；临时解锁期间不计时；日配额 / 时间表命中时进入时间阻拦；
 * 倒计时归零时锁定。需要拦截时用 [GateOverlay] 盖住屏幕，
 * 没有悬浮窗权限时把 MainActivity 拉回前台。
 */
class TvWatchGuardService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; ticks run on the Default
     * dispatcher, off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var tickJob: Job? = null

    /**
     * Lazy, so the repository is only built on the first tick, when applicationContext is
     * available.
     */
    private val repository by lazy { AppRepository(applicationContext) }

    // All fields below are only touched from the tick loop, one tick at a time.
    private var cachedSettings: SettingsEntity? = null
    /**
     * A load time of 0 does not matter for the first tick, because a null cache forces the first
     * load.
     */
    private var lastSettingsLoadAt = 0L
    private var lastWatchedPersistAt = 0L
    // null: the guard has not been brought up during this stay in the background.
    private var lastGuardAt: Long? = null

    /**
     * The channel must exist before the notification is posted; if startForeground throws, the
     * error is swallowed and the loop is still started by onStartCommand.
     */
    override fun onCreate() {
        super.onCreate()
        createChannel()
        try {
            val notification = buildNotification()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Below UPSIDE_DOWN_CAKE no type is declared (0); from it on the service declares
                // the special-use type.
                val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                } else {
                    0
                }
                startForeground(NOTIFICATION_ID, notification, type)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (_: Exception) {
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated starts (activity, boot, watchdog) share one loop.
        if (tickJob?.isActive != true) {
            tickJob = scope.launch {
                while (isActive) {
                    // The delay comes before tick, so the first tick runs one second after start.
                    delay(1000)
                    // Exceptions from tick are swallowed so one failed second does not end the
                    // loop; cancellation still ends it through the isActive check.
                    try {
                        tick()
                    } catch (_: Exception) {
                    }
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // call starts a new loop here.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancelling the scope also stops any persist or load still running in it.
        tickJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * 一秒的守护逻辑。与 TvMainViewModel.tickTimer 的前台规则对应，只在应用不在前台时生效。
     */
    internal suspend fun tick() {
        // 前台时由 Activity 自己计时
        if (GuardManager.isAppInForeground) {
            // Resetting lastGuardAt makes the next background block bring the guard up
            // immediately.
            lastGuardAt = null
            return
        }

        val screenOn = isInteractive()
        // Published for other readers; while the screen is off nothing is counted or blocked.
        GuardManager.isScreenOn = screenOn
        if (!screenOn) return

        val now = SystemClock.elapsedRealtime()
        // null only when the very first load fails with no cached copy, and then the tick does
        // nothing.
        var settings = currentSettings(now) ?: return

        // 1. 跨天：清零今日已看秒数并落盘
        val todayKey = MonotonicTime.todayDate(settings)
        // Example: the cached row says yesterday, so the count restarts at 0 and the new date is
        // stored at once.
        if (settings.todayDate != todayKey) {
            settings = settings.copy(todayDate = todayKey, todayWatchedSeconds = 0L)
            cachedSettings = settings
            persist(settings, now)
        }
        GuardManager.todayWatchedSeconds = settings.todayWatchedSeconds

        // 2. 临时解锁：不拦截、不计时
        if (MonotonicTime.isTempUnlocked(settings)) {
            // During a temporary unlock both locks are cleared and the overlay is hidden on every
            // tick, and remainingSeconds is left untouched.
            GuardManager.isTempUnlocked = true
            GuardManager.isLocked = false
            clearTimeBlock()
            GateOverlay.hide()
            return
        }
        GuardManager.isTempUnlocked = false

        // 3. 时间阻拦：日配额优先，其次时间表（仅在启用强管控时）
        var reason: String? = null
        var scheduleFree = false
        var calendar: Calendar? = null
        // With enforcement off, reason stays null and scheduleFree stays false, so only the quiz
        // countdown below applies.
        if (settings.enforcementEnabled) {
            val cal = Calendar.getInstance().apply {
                timeInMillis = MonotonicTime.effectiveNow(settings)
            }
            calendar = cal
            val inSlot = ScheduleEvaluator.isAllowed(settings.scheduleSlots, cal)
            reason = when {
                // The daily limit is checked first, so being over the quota and outside a slot at
                // the same time reports BLOCK_DAILY.
                isDailyLimitReached(settings) -> TvMainUiState.BLOCK_DAILY
                settings.scheduleMode == ScheduleEvaluator.MODE_CONTROL && !inSlot -> TvMainUiState.BLOCK_SCHEDULE
                else -> null
            }
            // In MODE_ALLOW, being outside the slots makes the time free: no block and no
            // countdown.
            scheduleFree = reason == null && settings.scheduleMode == ScheduleEvaluator.MODE_ALLOW && !inSlot
        }
        GuardManager.isScheduleFree = scheduleFree

        if (reason != null) {
            // Runs when a block starts or its reason changes, for example from daily to schedule;
            // otherwise only the 30 s repeat applies.
            if (!GuardManager.isTimeBlocked || GuardManager.blockReason != reason) {
                // 进入阻拦：收起答题锁，拉起守卫
                GuardManager.isTimeBlocked = true
                GuardManager.blockReason = reason
                // nextAvailableAt is only computed for schedule blocks; a daily block has no next
                // time here.
                GuardManager.nextAvailableAt = if (reason == TvMainUiState.BLOCK_SCHEDULE && calendar != null) {
                    ScheduleEvaluator.nextAllowedAt(settings.scheduleSlots, calendar)
                } else {
                    null
                }
                // The quiz lock is dropped while a time block is in force, so only one guard
                // reason is shown.
                GuardManager.isLocked = false
                // Seconds counted since the last 15 s store are kept before the guard comes up.
                persist(settings, now)
                bringGuardUp(now)
            } else if (isGuardDue(now)) {
                // While the same block continues, the guard is brought up again only once 30 s
                // have passed since the last time.
                bringGuardUp(now)
            }
            // No countdown and no watch time is counted while blocked.
            return
        }
        if (GuardManager.isTimeBlocked) {
            // The block has ended: the flags are cleared and the overlay is removed before normal
            // counting resumes.
            clearTimeBlock()
            GateOverlay.hide()
        }
        // 免费时段不计时
        if (scheduleFree) return

        // 4. 已锁定：守卫已拉起，离开期间最多每 30 秒再拉一次
        if (GuardManager.isLocked) {
            // A quiz lock keeps its guard up but adds no watched seconds.
            if (isGuardDue(now)) bringGuardUp(now)
            return
        }
        // With the quiz lock disabled, neither the countdown nor today's watched seconds advance
        // in the background.
        if (!settings.isLockEnabled) return

        // 5. 观看计时
        val newRem = GuardManager.remainingSeconds - 1
        // The shared countdown is clamped at 0, so a value already at 0 still locks on this tick.
        GuardManager.remainingSeconds = newRem.coerceAtLeast(0)
        // Example: remainingSeconds 1 gives newRem 0, so this tick locks instead of counting a
        // second.
        if (newRem <= 0) {
            // The second that reaches zero locks and is not added to today's total, as in the view model.
            GuardManager.isLocked = true
            persist(settings, now)
            bringGuardUp(now)
            return
        }
        // Only the cached copy changes here; the stored row catches up at the next persist.
        val newWatched = settings.todayWatchedSeconds + 1L
        val updated = settings.copy(todayWatchedSeconds = newWatched)
        cachedSettings = updated
        GuardManager.todayWatchedSeconds = newWatched
        // 到达日上限立即落盘，否则每 15 秒落盘一次
        if (isDailyLimitReached(updated) || now - lastWatchedPersistAt >= PERSIST_INTERVAL_MS) {
            // Example: with a 60-minute limit, the tick that reaches 3600 s stores at once, so the
            // next tick's block sees the same total.
            persist(updated, now)
        }
    }

    /** Loads settings at the first tick and every 30 s; a failed load keeps the cached copy. */
    private suspend fun currentSettings(now: Long): SettingsEntity? {
        val cached = cachedSettings
        // Example: loaded 20 s ago, so the cache is returned without reading the repository.
        if (cached != null && now - lastSettingsLoadAt < SETTINGS_RELOAD_MS) return cached
        val loaded = try {
            repository.getSettingsSync()
        } catch (_: Exception) {
            // lastSettingsLoadAt is not advanced on failure, so the next tick tries again.
            return cached
        }
        lastSettingsLoadAt = now
        // Seconds counted here may not be stored yet; on the same day keep the larger total.
        val merged = if (cached != null && cached.todayDate == loaded.todayDate &&
            cached.todayWatchedSeconds > loaded.todayWatchedSeconds
        ) {
            // Example: cache 900 s and stored 885 s on the same day gives 900. A different day
            // takes the stored row as is.
            loaded.copy(todayWatchedSeconds = cached.todayWatchedSeconds)
        } else {
            loaded
        }
        cachedSettings = merged
        return merged
    }

    private suspend fun persist(settings: SettingsEntity, now: Long) {
        // The time is recorded even if the store fails, so the next try comes 15 s later rather
        // than on every tick.
        lastWatchedPersistAt = now
        try {
            // Only the watched fields: the cached row may be older than a save made meanwhile.
            repository.changeSettings {
                it.copy(todayWatchedSeconds = settings.todayWatchedSeconds, todayDate = settings.todayDate)
            }
        } catch (_: Exception) {
        }
    }

    private fun isDailyLimitReached(settings: SettingsEntity): Boolean {
        if (!settings.isLockEnabled) return false
        // Example: 60 minutes gives 3600 s. 0 means no limit, and a disabled lock never reaches
        // the limit.
        val dailyLimitSeconds = settings.dailyLimitMinutes * 60L
        return dailyLimitSeconds > 0 && settings.todayWatchedSeconds >= dailyLimitSeconds
    }

    private fun clearTimeBlock() {
        GuardManager.isTimeBlocked = false
        GuardManager.blockReason = null
        GuardManager.nextAvailableAt = null
    }

    private fun isGuardDue(now: Long): Boolean {
        // null means the guard has not been shown during this stay in the background, so it is due
        // at once.
        val last = lastGuardAt ?: return true
        return now - last >= GUARD_REPEAT_MS
    }

    private fun isInteractive(): Boolean {
        return try {
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
            // A missing power service counts as screen on, so counting continues rather than
            // stopping.
            pm?.isInteractive ?: true
        } catch (_: Exception) {
            true
        }
    }

    /** 拉起守卫：有悬浮窗权限时盖遮罩，否则把 MainActivity 拉回前台。 */
    private fun bringGuardUp(now: Long) {
        // Set before the attempt, so even a failed show or launch waits 30 s before the next try.
        lastGuardAt = now
        // The texts depend on the GuardManager flags that callers set just before this call.
        val (title, subtitle) = when {
            GuardManager.isTimeBlocked && GuardManager.blockReason == TvMainUiState.BLOCK_DAILY ->
                "今日观看时长已用完" to "明天再来吧，或请家长解锁"
            GuardManager.isTimeBlocked ->
                "当前不在可用时段" to "请在家长设定的可用时段内观看"
            else ->
                "观看时间到，请完成答题" to "答对题目后即可继续观看"
        }
        val canOverlay = try {
            Settings.canDrawOverlays(this)
        } catch (_: Exception) {
            false
        }
        // With the overlay shown, MainActivity is not started.
        if (canOverlay) {
            GateOverlay.show(this, title, subtitle)
            return
        }
        try {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instance and delivers this
            // intent to its onNewIntent.
            val intent = Intent(this, com.example.MainActivity::class.java).apply {
                action = "com.example.action.TRIGGER_LOCK"
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
            }
            startActivity(intent)
        } catch (_: Exception) {
        }
    }

    private fun createChannel() {
        // Notification channels exist only from Android O; below it the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            // Low importance keeps the ongoing notification silent.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "学习守护", NotificationManager.IMPORTANCE_LOW),
            )
        } catch (_: Exception) {
        }
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle("学习守护运行中")
            .setContentText("正在守护观看时长")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    companion object {
        private const val CHANNEL_ID = "guard"
        private const val NOTIFICATION_ID = 1001
        // The settings cache age after which tick reloads from the repository.
        private const val SETTINGS_RELOAD_MS = 30_000L
        // The interval between routine stores of today's watched seconds.
        private const val PERSIST_INTERVAL_MS = 15_000L
        // The minimum gap between repeated guard launches during one block or lock.
        private const val GUARD_REPEAT_MS = 30_000L

        fun start(context: Context) {
            try {
                // From Android O this starts the service as a foreground service, which onCreate
                // satisfies by calling startForeground; failures to start are swallowed.
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, TvWatchGuardService::class.java),
                )
            } catch (_: Exception) {
            }
        }
    }
}
