package com.example

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.remember
import com.example.domain.timer.GuardManager
import com.example.domain.timer.TvWatchGuardService
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.viewmodel.TvMainViewModel

/**
 * Callbacks are remembered per activity, so recomposition does not create new lambdas for
 * TvLearningGuardApp.
 */
class MainActivity : ComponentActivity() {

    private val viewModel: TvMainViewModel by viewModels()
    // 由触发锁定的 Intent 调到前台时置位，收尾后据此把 App 送回后台。
    private var isPoppedFromBackground = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        enableEdgeToEdge()

        // 处理触发锁定的 Intent
        handleTriggerIntent(intent)

        setContent {
            MyApplicationTheme {
                // 锁定退出：持久化当前锁/剩余状态 → 启动守护服务 → 把 App 送回后台。
                val onLockAndExit = remember(this) {
                    {
                        val s = viewModel.uiState.value
                        viewModel.flushWatchTime()
                        // 即将离开前台
                        GuardManager.appInForeground = false
                        GuardManager.isLocked = s.isLocked
                        GuardManager.remainingSeconds = s.watchSecondsRemaining
                        GuardManager.isFastTestMode = s.isFastTestMode
                        GuardManager.isTimeBlocked = s.isTimeBlocked
                        GuardManager.isScheduleFree = s.isScheduleFree
                        GuardManager.blockReason = s.blockReason
                        GuardManager.nextAvailableAt = s.nextAvailableAt
                        GuardManager.isTempUnlocked = s.isTempUnlocked

                        // GuardManager is filled before the service starts, so it starts from the
                        // state at exit.
                        TvWatchGuardService.start(this)
                        moveTaskToBack(true)
                    }
                }

                // 若由触发 Intent 调到前台，则收尾后送回后台。
                val onReturn = remember(this) {
                    {
                        if (isPoppedFromBackground) {
                            // The flag is cleared first, so a later return without a new trigger
                            // intent keeps the app in front.
                            isPoppedFromBackground = false
                            moveTaskToBack(true)
                        }
                    }
                }

                TvLearningGuardApp(
                    viewModel = viewModel,
                    onLockAndExit = onLockAndExit,
                    onReturn = onReturn
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent, so later reads of intent see this one and not the launch intent.
        setIntent(intent)
        handleTriggerIntent(intent)
    }

    // onResume：回到前台时刷新能力探测，并按当前状态重新触发锁定或同步剩余与今日观看时长。
    override fun onResume() {
        super.onResume()
        GuardManager.appInForeground = true
        viewModel.refreshCapabilities()
        // 授权信息超过 6 小时未检查则从服务器刷新。
        val s = viewModel.uiState.value
        // 6 * 60 * 60 * 1000 = 21,600,000 ms. A lastCheckedAt of 0 always triggers a refresh.
        if (s.isInitialized && System.currentTimeMillis() - s.license.lastCheckedAt > 6 * 60 * 60 * 1000L) {
            viewModel.refreshLicenseFromServer()
        }
        // 服务器题库超过 6 小时未同步则静默重新同步。
        if (s.isInitialized && s.isLicenseValid && s.settings.questionSource == "server" &&
            !s.isSyncingQuestions &&
            System.currentTimeMillis() - s.settings.lastQuestionSyncAt > 6 * 60 * 60 * 1000L
        ) {
            viewModel.syncServerQuestions(false)
        }

        // Both the guard's view and the UI state must be free of lock and time block. The guard
        // may have locked while the app was in the background.
        if (!GuardManager.isLocked && !s.isLocked && !GuardManager.isTimeBlocked && !s.isTimeBlocked) {
            if (s.watchSecondsRemaining <= 0 && s.settings.isLockEnabled) {
                // 剩余时间已用完且开启了锁定 → 立即触发答题锁。
                viewModel.triggerQuizLockNow()
            } else {
                // Adopt the remaining and today's watched seconds counted while the app was away.
                viewModel.syncFromGuardState(GuardManager.remainingSeconds, GuardManager.todayWatchedSeconds)
            }
        } else {
            // The guard reports a lock or block that the UI does not show yet, so the UI is
            // brought into the quiz lock. Nothing is re-triggered if the UI already shows it.
            if (!s.isLocked && !s.isTimeBlocked) {
                viewModel.triggerQuizLockNow()
            }
        }
    }

    // onStop：离开前台时，若启用了限制，把当前状态写入 GuardManager 并启动守护服务。
    override fun onStop() {
        super.onStop()
        GuardManager.appInForeground = false
        // 正在结束的 Activity 不交接状态。
        if (isFinishing) return
        val s = viewModel.uiState.value
        // Nothing is handed over when enforcement is off, or when the lock is off and schedule
        // mode is "off".
        if (!s.settings.enforcementEnabled || (!s.settings.isLockEnabled && s.settings.scheduleMode == "off")) {
            return
        }
        GuardManager.isLocked = s.isLocked
        GuardManager.remainingSeconds = s.watchSecondsRemaining
        GuardManager.isFastTestMode = s.isFastTestMode
        GuardManager.isTimeBlocked = s.isTimeBlocked
        GuardManager.isScheduleFree = s.isScheduleFree
        GuardManager.blockReason = s.blockReason
        GuardManager.nextAvailableAt = s.nextAvailableAt
        GuardManager.isTempUnlocked = s.isTempUnlocked
        viewModel.flushWatchTime()
        TvWatchGuardService.start(this)
    }

    private fun handleTriggerIntent(intent: Intent?) {
        // Sets the flag that onReturn uses to send the app back after the lock is handled.
        if (intent?.action == "com.example.action.TRIGGER_LOCK") {
            isPoppedFromBackground = true
            viewModel.triggerQuizLockNow()
        }
    }
}
