package com.example.ui.viewmodel

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.entity.AnswerRecordEntity
import com.example.data.entity.SettingsEntity
import com.example.data.repository.AppRepository
import com.example.domain.quiz.QuizSessionState
import com.example.domain.time.MonotonicTime
import com.example.domain.timer.GuardManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TvMainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AppRepository()

    private val _uiState = MutableStateFlow(TvMainUiState())

    // 家长 PIN 验证通过的时间（5 分钟内不再弹窗）
    private var lastParentalUnlockTimeMs: Long = 0L

    // 答题超时：记为错题，并按设置追加目标题数
    private fun onQuestionTimeout() {
        val s = _uiState.value
        val session = s.quizSession
        val currentQ = session.currentQuestion ?: return
        // Returning when the answer is already evaluated stops a late timeout from counting a
        // second wrong answer for the same question.
        if (session.isAnswerEvaluated) return

        // The answer record and the wrong-question entry are written in a coroutine, so the
        // session update below does not wait for them.
        viewModelScope.launch {
            repository.recordAnswer(
                AnswerRecordEntity(
                    questionId = currentQ.entity.id,
                    questionText = currentQ.entity.question,
                    subject = currentQ.entity.subject,
                    userAnswer = "TIMEOUT",
                    isCorrect = false,
                    spentSeconds = s.settings.answerTimeoutSeconds,
                    knowledgePoint = currentQ.entity.knowledgePoint,
                    questionType = if (currentQ.isTrueFalse) "true_false" else "single"
                )
            )
            repository.recordWrong(currentQ.entity.id)
        }

        // 练习模式下不追加惩罚题数
        val newWrongCount = session.wrongCount + 1
        // The target is capped at 10. For example, a target of 9 with a penalty of 2 gives 10, not
        // 11.
        val newTargetPass = if (session.isPenaltyEnabled && !session.isPracticeMode) {
            (session.targetPassCount + session.penaltyPerWrong).coerceAtMost(10)
        } else session.targetPassCount
        // The penalty counter always grows by the full penaltyPerWrong, even when the cap limits
        // how much the target rises.
        val newPenaltyCount = if (session.isPenaltyEnabled && !session.isPracticeMode) {
            session.penaltyAddedCount + session.penaltyPerWrong
        } else session.penaltyAddedCount

        // This copies the session that was read at the top of the method, not the session as it is
        // at update time.
        _uiState.update { st ->
            st.copy(
                quizSession = session.copy(
                    wrongCount = newWrongCount,
                    targetPassCount = newTargetPass,
                    penaltyAddedCount = newPenaltyCount,
                    isAnswerEvaluated = true,
                    isAnswerCorrect = false,
                    evaluationMsg = "超时未答"
                )
            )
        }
    }

    // ── 自主练习：打开配置面板 ──
    fun openPracticeSetup() {
        _uiState.update { it.copy(showPracticeSetupDialog = true) }
    }

    fun dismissPracticeSetup() {
        _uiState.update { it.copy(showPracticeSetupDialog = false) }
    }

    // ── 自主练习：启动 ──
    fun startPracticeQuiz(grade: Int, subjects: List<String>, difficulty: String, count: Int) {
        _uiState.update {
            it.copy(showPracticeSetupDialog = false, isPracticeMode = true)
        }
        viewModelScope.launch {
            loadPracticeQuiz(subjects, count, this@TvMainViewModel, grade, difficulty)
        }
    }

    // ── 自主练习：手动退出 ──
    fun exitPracticeQuiz() {
        // Outside practice mode nothing is reset. Leaving practice also clears the lock flag on
        // the UI state.
        if (!_uiState.value.quizSession.isPracticeMode) return
        _uiState.update {
            it.copy(
                quizSession = QuizSessionState(),
                isLocked = false,
                resultMessage = "已退出自主练习模式"
            )
        }
    }

    // ── 下一题或解锁 ──
    fun nextQuestionOrUnlock() {
        val s = _uiState.value
        val session = s.quizSession
        // ── 练习模式：进入下一题或结束练习，不解锁 ──
        if (session.isPracticeMode) {
            val si = session.currentIndex + 1
            // Practice ends when the loaded questions run out or the requested count is reached.
            // For example, with index 4 and 5 questions, next is 5, so practice finishes.
            if (si >= session.parsedQuestions.size || si >= session.practiceTotalCount) {
                _uiState.update {
                    it.copy(
                        quizSession = session.copy(
                            isPracticeFinished = true
                        )
                    )
                }
            } else {
                _uiState.update {
                    it.copy(
                        quizSession = session.copy(
                            isAnswerCorrect = false,
                            isAnswerEvaluated = false,
                            evaluationMsg = null,
                            currentIndex = si,
                            remainingAnswerSeconds = s.settings.answerTimeoutSeconds
                        )
                    )
                }
            }
            // Practice never falls through to the unlock branch below.
            return
        }
        // ── 答题通关 → 解锁 ──
        if (session.isUnlocked) {
            // The guard state is reset before the UI so the countdown restarts from the full
            // interval.
            GuardManager.setLocked(false)
            GuardManager.setFastTestMode(false)
            val interval = intervalSeconds(s.settings)
            GuardManager.setRemainingSeconds(interval)
            _uiState.update {
                it.copy(
                    isLocked = false,
                    countdownSeconds = interval,
                    viewingDurationSeconds = interval,
                    isQuizActive = false,
                    quizSession = QuizSessionState(),
                    resultMessage = "恭喜！答题通关，电视已解锁继续观看"
                )
            }
            return
        }
        val nextIndex = session.currentIndex + 1
        // When the questions run out without unlocking, advanceQuiz receives nextIndex equal to
        // the question count.
        if (nextIndex < session.parsedQuestions.size) {
            _uiState.update {
                it.copy(
                    quizSession = session.copy(
                        isAnswerCorrect = false,
                        isAnswerEvaluated = false,
                        evaluationMsg = null,
                        currentIndex = nextIndex,
                        remainingAnswerSeconds = s.settings.answerTimeoutSeconds
                    )
                )
            }
        } else {
            viewModelScope.launch {
                advanceQuiz(s, this@TvMainViewModel, session, nextIndex)
            }
        }
    }

    /**
     * The fast test timer gives 15 seconds. Otherwise, for example, 30 minutes gives 1800 seconds.
     */
    private fun intervalSeconds(settings: SettingsEntity): Int {
        return if (settings.isTestModeFastTimer) 15 else settings.intervalMinutes * 60
    }

    // ══════════════════════════════════════════════════════════════════
    //  家长 PIN 弹窗逻辑
    // ══════════════════════════════════════════════════════════════════
    fun openParentalPinPrompt(action: PendingParentalAction) {
        val settings = _uiState.value.settings
        // An empty hash means no PIN has been set yet, so the two-step PIN setup starts instead of
        // the prompt.
        if (settings.pinHash.isEmpty()) {
            _uiState.update {
                it.copy(isFirstRunPinSetup = true, pinInput = "", pinError = null, setupPinStep = 1, firstPinEntered = "")
            }
            return
        }
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime is not affected by wall-clock changes. A value of 0 means no unlock yet.
        // Within 300000 ms of the last unlock, the action runs without a prompt.
        if (lastParentalUnlockTimeMs > 0L && now - lastParentalUnlockTimeMs < 5 * 60 * 1000L) {
            executeParentalAction(action)
            return
        }
        // The prompt still opens during a lockout and shows the remaining seconds as the error.
        val lockoutSec = MonotonicTime.pinLockoutRemainingSeconds(settings)
        _uiState.update {
            it.copy(
                showParentalPinPrompt = true,
                pendingParentalAction = action,
                pinInput = "",
                pinError = if (lockoutSec > 0) "密码错误次数过多，请等待 $lockoutSec 秒后重试" else null,
                lockoutSecondsRemaining = lockoutSec
            )
        }
    }

    fun dismissParentalPinPrompt() {
        _uiState.update { it.copy(showParentalPinPrompt = false, pendingParentalAction = null, pinInput = "", pinError = null) }
    }

    fun onPinDigit(digit: String) {
        val current = _uiState.value.pinInput
        // Input stops at 6 digits, and the sixth digit submits it automatically.
        if (current.length >= 6) return
        val newInput = current + digit
        _uiState.update { it.copy(pinInput = newInput, pinError = null) }
        if (newInput.length == 6) {
            if (_uiState.value.isFirstRunPinSetup) handlePinSetupInput(newInput)
            else verifyPinInput(newInput)
        }
    }

    fun onPinBackspace() {
        val current = _uiState.value.pinInput
        if (current.isNotEmpty()) _uiState.update { it.copy(pinInput = current.dropLast(1), pinError = null) }
    }

    private fun handlePinSetupInput(pin: String) {
        val state = _uiState.value
        if (state.setupPinStep == 1) {
            // Step 1 stores the first entry and clears the input for the confirmation entry.
            _uiState.update { it.copy(setupPinStep = 2, firstPinEntered = pin, pinInput = "", pinError = null) }
        } else {
            if (pin == state.firstPinEntered) {
                viewModelScope.launch {
                    completePinSetup(pin, state, this@TvMainViewModel)
                }
            } else {
                // A mismatch discards the first entry and restarts setup at step 1.
                _uiState.update { it.copy(pinError = "两次输入的密码不一致，请重新输入", setupPinStep = 1, firstPinEntered = "", pinInput = "") }
            }
        }
    }
}
