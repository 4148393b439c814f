package com.example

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

import com.example.ui.components.TvPinPadModal
import com.example.ui.screens.TvDashboardScreen
import com.example.ui.screens.TvLockOverlay
import com.example.ui.screens.TvParentalSettingsDialog
import com.example.ui.screens.TvPracticeSetupDialog
import com.example.ui.viewmodel.PendingParentalAction
import com.example.ui.viewmodel.TvMainViewModel

import kotlinx.coroutines.delay

@Composable
fun TvLearningGuardApp(
    viewModel: TvMainViewModel,
    onStartBackgroundGuard: () -> Unit,
    onUnlockReturn: () -> Unit = {}
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes while the app is
    // hidden are seen on return.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Handle automatic exit of the app when leaving the Quiz lock
    var wasLocked by remember { mutableStateOf(false) }
    // Keyed on isLocked, so this reruns only when the lock flag changes.
    LaunchedEffect(uiState.isLocked) {
        // Fires only on a locked-to-unlocked change. A first composition that is already unlocked
        // does not call onUnlockReturn, because wasLocked starts false.
        if (wasLocked && !uiState.isLocked) {
            onUnlockReturn()
        }
        // Updated after the check, so the next run compares against the previous lock state.
        wasLocked = uiState.isLocked
    }

    // TV Toast timeout resolver
    LaunchedEffect(uiState.toastMessage) {
        // A new message cancels the pending delay and restarts it. Null or empty messages start no
        // timer.
        if (!uiState.toastMessage.isNullOrEmpty()) {
            // 3500 ms means each toast stays visible for 3.5 seconds.
            delay(3500)
            viewModel.clearToast()
        }
    }

    // Box children stack in declaration order, so each later overlay draws above the earlier ones.
    // The PIN pad sits above the lock overlay, and parental settings sit on top of everything.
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
            // Retry reuses the grade, subjects, difficulty and count stored in the current session
            // rather than the saved settings.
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
            // The dialog is seeded from saved settings each time it opens.
            TvPracticeSetupDialog(
                initialSelectedGrade = uiState.settings.selectedGrade,
                initialSelectedSubjectsCsv = uiState.settings.selectedSubjectsCsv,
                initialSelectedDifficulty = uiState.settings.difficulty,
                onStartPracticeQuiz = { g, s, d, c ->
                    viewModel.startPracticeQuiz(g, s, d, c)
                },
                onDismiss = { viewModel.dismissPracticeSetup() }
            )
        }

        // 3. TV Pin security guardian dialog!
        if (uiState.isFirstRunPinSetup) {
            // Step 1 means creating the PIN; any other step value shows the confirmation text.
            val title = if (uiState.setupPinStep == 1) "首次启动 · 创建家长密码" else "请再次输入以确认密码"
            val subtitle = if (uiState.setupPinStep == 1) "请设置6位数字密码，用于管理答题规则与紧急解锁" else "两次输入的密码必须一致"
            // No lockout applies while creating a PIN, and the empty onDismiss keeps setup from
            // being skipped.
            TvPinPadModal(
                title = title,
                subtitle = subtitle,
                pinInput = uiState.pinInput,
                pinError = uiState.pinError,
                lockoutSeconds = 0,
                isCreate = true,
                onDigitClick = { viewModel.onPinDigit(it) },
                onBackspaceClick = { viewModel.onPinBackspace() },
                onDismiss = { } // Cannot be dismissed into app on first run!
            )
        } else if (uiState.isParentalPinPromptOpen) {
            // Through the else-if, first-run setup takes precedence, so at most one PIN pad shows
            // at a time.
            TvPinPadModal(
                title = "家长安全验证",
                subtitle = "请输入6位数字家长密码以继续操作",
                pinInput = uiState.pinInput,
                pinError = uiState.pinError,
                lockoutSeconds = uiState.pinLockoutSeconds,
                isCreate = false,
                onDigitClick = { viewModel.onPinDigit(it) },
                onBackspaceClick = { viewModel.onPinBackspace() },
                onDismiss = { viewModel.dismissParentalPinPrompt() }
            )
        }

        // 4. Parental adjust / Management settings box dialog!
        if (uiState.isParentalSettingsOpen) {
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
