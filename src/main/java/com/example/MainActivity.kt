/*
 * Hosts the TV guard's single Compose screen and hands lock and quota state between the view model
 * and a background guard as the app leaves or returns to the foreground. On leaving (onStop or the
 * lock-and-exit callback), UI state is copied into GuardManager fields, watch time is flushed and
 * TvWatchGuardService is started. On onResume, GuardManager values are read back and either synced
 * into the view model or turned into an immediate quiz lock. A TRIGGER_LOCK intent, at creation or
 * through onNewIntent, locks the quiz and marks the activity so that lifting the lock sends the
 * task back to the background.
 */
package com.example

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.domain.timer.GuardManager
import com.example.domain.timer.TvWatchGuardService
import com.example.ui.components.TvPinPadModal
import com.example.ui.screens.TvDashboardScreen
import com.example.ui.screens.TvLockOverlay
import com.example.ui.screens.TvParentalSettingsDialog
import com.example.ui.screens.TvPracticeSetupDialog
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.viewmodel.PendingParentalAction
import com.example.ui.viewmodel.TvMainViewModel
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so the same instance survives configuration changes and is
     * shared by the lifecycle callbacks and the Compose tree.
     */
    private val viewModel: TvMainViewModel by viewModels()
    // 由触发锁定的 Intent 调到前台时置位，收尾后据此把 App 送回后台。
    private var isPoppedFromBackground = false

    /**
     * The trigger intent is handled before setContent, so a cold start from TRIGGER_LOCK has
     * requested the quiz lock before the UI is first composed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        enableEdgeToEdge()

        // 处理触发锁定的 Intent
        handleTriggerIntent(intent)

        setContent {
            MyApplicationTheme {
                // 锁定退出：持久化当前锁/剩余状态 → 启动守护服务 → 把 App 送回后台。
                val onLockAndExit: () -> Unit = remember(this) {
                    {
                        // State is read once into s before flushWatchTime, so every GuardManager
                        // field below comes from that snapshot rather than from any state the
                        // flush produces.
                        val s = viewModel.uiState.value
                        viewModel.flushWatchTime()
                        // 即将离开前台
                        GuardManager.isAppInForeground = false
                        // Each GuardManager field mirrors one uiState field, and onStop copies the
                        // same eight values; a field added to one handoff must be added to the
                        // other.
                        GuardManager.isLocked = s.isLocked
                        GuardManager.remainingSeconds = s.watchSecondsRemaining
                        GuardManager.isFastTestMode = s.isFastTestMode
                        GuardManager.isTimeBlocked = s.isTimeBlocked
                        GuardManager.isScheduleFree = s.isScheduleFree
                        GuardManager.blockReason = s.blockReason
                        GuardManager.nextAvailableAt = s.nextAvailableAt
                        GuardManager.isTempUnlocked = s.isTempUnlocked

                        // The service is started while the activity is still in front, then
                        // moveTaskToBack(true) moves the whole task back even if this activity is
                        // not its root.
                        TvWatchGuardService.start(this)
                        moveTaskToBack(true)
                    }
                }

                // 若由触发 Intent 调到前台，则收尾后送回后台。
                val onReturn = remember(this) {
                    {
                        // The flag is cleared before moving back, so a later unlock not caused by
                        // a trigger intent leaves the app in the foreground.
                        if (isPoppedFromBackground) {
                            isPoppedFromBackground = false
                            moveTaskToBack(true)
                        }
                    }
                }

                TvLearningGuardApp(
                    viewModel = viewModel,
                    onStartBackgroundGuard = onLockAndExit,
                    onUnlockReturn = onReturn
                )
            }
        }
    }

    /**
     * Runs when an existing instance receives another intent; setIntent makes later getIntent
     * calls return it, and handleTriggerIntent takes the same lock path as onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleTriggerIntent(intent)
    }

    // onResume：回到前台时刷新能力探测，并按当前状态重新触发锁定或同步剩余与今日观看时长。
    override fun onResume() {
        super.onResume()
        // Set first so the flag reads true for the whole resume pass, matching the false written
        // in onStop and onLockAndExit.
        GuardManager.isAppInForeground = true
        viewModel.refreshCapabilities()
        // 授权信息超过 6 小时未检查则从服务器刷新。
        val s = viewModel.uiState.value
        // 6 * 60 * 60 * 1000L is 21,600,000 ms; the L suffix keeps the product in Long, and both
        // refresh checks wait until isInitialized is true.
        if (s.isInitialized && System.currentTimeMillis() - s.license.lastCheckedAt > 6 * 60 * 60 * 1000L) {
            viewModel.refreshLicenseFromServer()
        }
        // 服务器题库超过 6 小时未同步则静默重新同步。
        if (s.isInitialized && s.isLicenseValid && s.settings.questionSource == "server" &&
            !s.isSyncingQuestions &&
            System.currentTimeMillis() - s.settings.lastQuestionSyncAt > 6 * 60 * 60 * 1000L
        ) {
            // Runs only with a valid license, server as question source and no sync in progress,
            // so this path does not start overlapping syncs; it passes false, unlike the settings
            // dialog's default call.
            viewModel.syncServerQuestions(false)
        }

        // Neither the guard nor the UI reports a lock or time block. Example: remaining 0 with
        // isLockEnabled locks at once; remaining 120 instead loads GuardManager's remaining and
        // today's watched seconds into the view model.
        if (!GuardManager.isLocked && !s.isLocked && !GuardManager.isTimeBlocked && !s.isTimeBlocked) {
            if (s.watchSecondsRemaining <= 0 && s.settings.isLockEnabled) {
                // 剩余时间已用完且开启了锁定 → 立即触发答题锁。
                viewModel.triggerQuizLockNow()
            } else {
                viewModel.syncFromGuardState(GuardManager.remainingSeconds, GuardManager.todayWatchedSeconds)
            }
        } else {
            // Here GuardManager or the UI reports a lock or time block. If the UI shows neither
            // yet, the guard's counts are synced and the quiz lock is triggered, even when only
            // GuardManager.isTimeBlocked was set; if the UI already shows one, nothing changes.
            if (!s.isLocked && !s.isTimeBlocked) {
                // Today's watched seconds counted while away are kept before the lock shows.
                viewModel.syncFromGuardState(GuardManager.remainingSeconds, GuardManager.todayWatchedSeconds)
                viewModel.triggerQuizLockNow()
            }
        }
    }

    // onStop：离开前台时，若启用了限制，把当前状态写入 GuardManager 并启动守护服务。
    override fun onStop() {
        // Runs on any loss of visibility, including after onLockAndExit has already started the
        // service.
        super.onStop()
        GuardManager.isAppInForeground = false
        // 正在结束的 Activity 不交接状态。
        if (isFinishing) return
        val s = viewModel.uiState.value
        // Example: enforcementEnabled true, isLockEnabled false and scheduleMode "off" returns
        // here, so no service starts; any other scheduleMode with the same flags continues to the
        // handoff.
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
        // Unlike onLockAndExit, the fields are written before flushWatchTime, and the service
        // starts last.
        viewModel.flushWatchTime()
        TvWatchGuardService.start(this)
    }

    /**
     * A null intent or any other action passes through the safe call and changes nothing.
     */
    private fun handleTriggerIntent(intent: Intent?) {
        if (intent?.action == "com.example.action.TRIGGER_LOCK") {
            // Marked before locking so onReturn can send the task back once this lock ends.
            isPoppedFromBackground = true
            viewModel.triggerQuizLockNow()
        }
    }
}

/**
 * Collects the view model's state and stacks the dashboard with the lock overlay and dialogs
 * chosen by its flags; user actions go to view model methods, and the two callbacks are its only
 * effect on the activity.
 */
@Composable
fun TvLearningGuardApp(
    viewModel: TvMainViewModel,
    onStartBackgroundGuard: () -> Unit,
    onUnlockReturn: () -> Unit = {}
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Handle automatic exit of the app when leaving the Quiz lock
    var wasLocked by remember { mutableStateOf(false) }
    // Keyed on isLocked, so it reruns on each change; wasLocked holds the previous value, so
    // onUnlockReturn fires only on a true-to-false change. Starting from false means a first
    // composition that is already locked does not fire it.
    LaunchedEffect(uiState.isLocked) {
        if (wasLocked && !uiState.isLocked) {
            onUnlockReturn()
        }
        wasLocked = uiState.isLocked
    }

    // TV Toast timeout resolver
    LaunchedEffect(uiState.toastMessage) {
        // A new message restarts the effect and cancels the pending delay, so each message gets
        // its own 3,500 ms; a null or empty message schedules no clear.
        if (!uiState.toastMessage.isNullOrEmpty()) {
            delay(3500)
            viewModel.clearToast()
        }
    }

    // Box draws later children over earlier ones: dashboard at the bottom, then lock overlay,
    // practice setup, PIN pad and parental settings on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
    ) {
        // Either full screen child monitoring console, in-app quiz lock, or dialog overlays!
        TvDashboardScreen(
            uiState = uiState,
            onLockDeviceNow = { viewModel.triggerQuizLockNow() },
            onToggleFastMode = { viewModel.toggleFastTestTimer() },
            onStartHardwareGuard = onStartBackgroundGuard,
            onOpenPinPrompt = { viewModel.openParentalPinPrompt(it) },
            onOpenPracticeSetup = { viewModel.openPracticeSetup() }
        )

        // 1. TV Press-lock absolute overlay!
        if (uiState.isLocked) {
            // The retry callback restarts practice with the grade, subjects, difficulty and count
            // stored in the current quiz session.
            TvLockOverlay(
                quizSession = uiState.quizSession,
                timeoutSeconds = uiState.settings.answerTimeoutSeconds,
                isPinPromptOpen = uiState.isParentalPinPromptOpen,
                onSelectOption = { viewModel.selectQuizOption(it) },
                onConfirmAnswer = { viewModel.submitQuizAnswer() },
                onNextQuestionOrUnlock = { viewModel.nextQuestionOrUnlock() },
                onTriggerEmergencyUnlock = { viewModel.openParentalPinPrompt(PendingParentalAction.EMERGENCY_UNLOCK_QUIZ) },
                onExitPracticeQuiz = { viewModel.exitPracticeQuiz() },
                onRetryPracticeQuiz = {
                    viewModel.startPracticeQuiz(
                        uiState.quizSession.practiceGrade,
                        uiState.quizSession.practiceSubjects,
                        uiState.quizSession.practiceDifficulty,
                        uiState.quizSession.practiceTotalCount
                    )
                }
            )
        }

        // 2. Practice setup configurator dialog!
        if (uiState.isPracticeSetupOpen) {
            TvPracticeSetupDialog(
                initialGrade = uiState.settings.selectedGrade,
                initialSubjectsCsv = uiState.settings.selectedSubjectsCsv,
                initialDifficulty = uiState.settings.difficulty,
                onStartPractice = { grade, subjects, difficulty, count ->
                    viewModel.startPracticeQuiz(grade, subjects, difficulty, count)
                },
                onDismiss = { viewModel.dismissPracticeSetup() }
            )
        }

        // 3. TV Pin security guardian dialog!
        if (uiState.isFirstRunPinSetup) {
            // setupPinStep 1 is the first entry; any other value shows the confirmation texts.
            val title = if (uiState.setupPinStep == 1) "首次启动 · 创建家长密码" else "请再次输入以确认密码"
            val subtitle = if (uiState.setupPinStep == 1) "请设置6位数字密码，用于管理答题规则与紧急解锁" else "两次输入的密码必须一致"
            // Lockout is fixed at 0 and onDismiss does nothing, so this pad can only be left
            // through the view model's PIN handling.
            TvPinPadModal(
                title = title,
                subtitle = subtitle,
                pinInput = uiState.pinInput,
                errorText = uiState.pinError,
                lockoutSeconds = 0,
                isFirstSetup = true,
                onDigit = { viewModel.onPinDigit(it) },
                onBackspace = { viewModel.onPinBackspace() },
                onDismiss = { } // Cannot be dismissed into app on first run!
            )
        } else if (uiState.isParentalPinPromptOpen) {
            // The else-if keeps first-run setup and the parental prompt from showing together;
            // both use the same pinInput and pinError.
            TvPinPadModal(
                title = "家长安全验证",
                subtitle = "请输入6位数字家长密码以继续操作",
                pinInput = uiState.pinInput,
                errorText = uiState.pinError,
                lockoutSeconds = uiState.pinLockoutSeconds,
                isFirstSetup = false,
                onDigit = { viewModel.onPinDigit(it) },
                onBackspace = { viewModel.onPinBackspace() },
                onDismiss = { viewModel.dismissParentalPinPrompt() }
            )
        }

        // 4. Parental adjust / Management settings box dialog!
        if (uiState.isParentalSettingsOpen) {
            // The license desk action passes true to refreshLicenseFromServer, unlike the call
            // without arguments in onResume.
            TvParentalSettingsDialog(
                settings = uiState.settings,
                license = uiState.license,
                trialDaysRemaining = uiState.trialDaysRemaining,
                serverQuestionCount = uiState.serverQuestionCount,
                isSyncingQuestions = uiState.isSyncingQuestions,
                isActivatingLicense = uiState.isActivatingLicense,
                enforcementLevel = uiState.enforcementLevel,
                capabilitySummary = uiState.capabilitySummary,
                onOpenLicenseDesk = { viewModel.refreshLicenseFromServer(true) },
                onSyncServerQuestions = { viewModel.syncServerQuestions() },
                onUpdateSettings = { viewModel.updateSettings(it) },
                onApplyTempUnlock = { viewModel.applyTempUnlock(it) },
                onActivateLocalCode = { viewModel.activateLicenseCode(it) },
                onOpenCapabilitySettings = { key -> viewModel.openCapabilitySettings(key) },
                onRunCapabilitySelfTest = { viewModel.runCapabilitySelfTest() },
                onDismiss = { viewModel.dismissParentalSettings() }
            )
        }
    }
}
