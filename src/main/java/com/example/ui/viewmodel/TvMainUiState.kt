/*
 * Holds one read-only snapshot of the TV screen. It covers parental PIN entry and first-run PIN
 * setup, the watch countdown and lock, schedule and daily-limit blocking, the quiz session, and
 * license and trial status. It also carries answer statistics, custom and server question counts,
 * and a pending toast message. Every field is a val with a default, so a new instance is already a
 * usable starting state, and each later state is built with copy.
 */
package com.example.ui.viewmodel

import com.example.data.entity.AnswerRecordEntity
import com.example.data.entity.LicenseEntity
import com.example.data.entity.QuestionEntity
import com.example.data.entity.SettingsEntity
import com.example.domain.quiz.QuizSessionState

/**
 * Time fields count seconds unless their name says minutes. The defaults set a 1800-second
 * interval, which is 30 minutes, and a 7200-second daily limit, which is 2 hours. setupPinStep
 * starts at 1, and firstPinEntered starts empty.
 */
data class TvMainUiState(
    val isInitialized: Boolean = false,
    val isFirstRunPinSetup: Boolean = false,
    val isParentalPinPromptOpen: Boolean = false,
    val isParentalSettingsOpen: Boolean = false,
    val isPracticeSetupOpen: Boolean = false,
    val pendingActionAfterPin: PendingParentalAction? = null,
    val pinInput: String = "",
    val pinError: String? = null,
    val pinLockoutSeconds: Int = 0,
    val setupPinStep: Int = 1,
    val firstPinEntered: String = "",
    val isLocked: Boolean = false,
    val watchSecondsRemaining: Int = 1800,
    val totalIntervalSeconds: Int = 1800,
    val isTempUnlocked: Boolean = false,
    val tempUnlockMinutesRemaining: Int = 0,
    val isDailyLimitReached: Boolean = false,
    val todayWatchedSeconds: Int = 0,
    val dailyLimitSeconds: Int = 7200,
    val isTimerRunning: Boolean = true,
    val isFastTestMode: Boolean = false,
    val isScreenOn: Boolean = true,
    val isPreparingQuiz: Boolean = false,
    val scheduleSummary: String = "不限时段",
    val isScheduleFree: Boolean = false,
    val isTimeBlocked: Boolean = false,
    val blockReason: String? = null,
    val nextAvailableAt: Long? = null,
    val wrongPoolCount: Int = 0,
    val wrongPoolEnabled: Boolean = true,
    val lanUrl: String? = null,
    val enforcementLevel: String = ENFORCE_BASIC,
    val capabilitySummary: String = "",
    val quizSession: QuizSessionState = QuizSessionState(),
    val settings: SettingsEntity = SettingsEntity(),
    val license: LicenseEntity = LicenseEntity(),
    val isLicenseValid: Boolean = true,
    val trialDaysRemaining: Int = 30,
    val isActivatingLicense: Boolean = false,
    val todayCorrectCount: Int = 0,
    val todayTotalCount: Int = 0,
    val recentRecords: List<AnswerRecordEntity> = emptyList(),
    val customQuestions: List<QuestionEntity> = emptyList(),
    val serverQuestionCount: Int = 0,
    val isSyncingQuestions: Boolean = false,
    val toastMessage: String? = null,
) {
    // These are plain string codes, so a value spelled any other way matches none of them.
    companion object {
        /**
         * enforcementLevel defaults to this value.
         */
        const val ENFORCE_BASIC = "basic"
        const val ENFORCE_OVERLAY = "overlay"
        const val ENFORCE_ACCESSIBILITY = "accessibility"
        const val BLOCK_SCHEDULE = "schedule"
        const val BLOCK_DAILY = "daily"
    }
}
