/*
 * Renders the quiz lock screen entirely from one QuizSessionState snapshot. It shows a header with
 * the mode and progress, a countdown bar, the question with its options, the grading result, and
 * confirm/next cards. In practice mode, once the session is completed, a result panel replaces the
 * timer and question. Nothing here changes the session: every choice leaves through a callback,
 * and the caller is expected to pass a new snapshot that redraws the screen. One LaunchedEffect
 * moves D-pad focus to whichever of three FocusRequesters belongs to the step now on screen.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.QuestionOption
import com.example.data.model.Subject
import com.example.domain.quiz.ParsedQuestion
import com.example.domain.quiz.QuizSessionState
import com.example.ui.components.TvFocusableCard
import com.example.ui.theme.tvAmberContainer
import com.example.ui.theme.tvAmberPrimary
import com.example.ui.theme.tvBackground
import com.example.ui.theme.tvBorder
import com.example.ui.theme.tvCyanContainer
import com.example.ui.theme.tvCyanFocus
import com.example.ui.theme.tvError
import com.example.ui.theme.tvSurface
import com.example.ui.theme.tvSurfaceVariant
import com.example.ui.theme.tvTextMuted
import com.example.ui.theme.tvTextPrimary
import com.example.ui.theme.tvTextSecondary

import kotlinx.coroutines.delay

/**
 * Opaque full-screen quiz layer drawn over the dashboard while the device is locked (quiz lock or
 * self practice). It swallows touches and the back key; the only ways out are the callbacks.
 */
@Composable
fun TvLockOverlay(
    quizSession: QuizSessionState,
    timeoutSeconds: Int,
    isPinPromptOpen: Boolean,
    onSelectOption: (String) -> Unit,
    onConfirmAnswer: () -> Unit,
    onNextQuestionOrUnlock: () -> Unit,
    onTriggerEmergencyUnlock: () -> Unit,
    onExitPracticeQuiz: () -> Unit,
    onRetryPracticeQuiz: () -> Unit
) {
    // 返回键无效：答题未完成不能回到看板
    BackHandler(enabled = true) { }

    // Null while no question is available yet; the body then shows the drawing placeholder instead
    // of options.
    val question = quizSession.currentQuestion
    // True only in practice mode. A completed lock-mode session keeps showing the graded question,
    // so the unlock card can be pressed.
    val isPracticeFinished = quizSession.isPracticeMode && quizSession.isSessionCompleted

    // Each requester is attached only in the branch that draws its card. Requesting focus on one
    // that is not attached throws, which the catch in the effect absorbs.
    val firstOptionRequester = remember { FocusRequester() }
    val nextRequester = remember { FocusRequester() }
    val retryRequester = remember { FocusRequester() }
    // The column scrolls so long questions and explanations stay reachable on a small screen.
    val scrollState = rememberScrollState()

    // Focus follows the quiz step: first option of a new question, the next card after grading,
    // the retry card on the practice result. Skipped while the PIN dialog sits above.
    LaunchedEffect(question, quizSession.isAnswerEvaluated, isPracticeFinished, isPinPromptOpen) {
        // Leaves focus with the PIN dialog while it is open. When it closes the key changes, the
        // effect runs again, and focus is placed for the current step.
        if (isPinPromptOpen) return@LaunchedEffect
        // Gives the newly composed card time to attach its requester before focus is requested.
        delay(120)
        try {
            // Order matters: a finished practice is checked first, so it goes to the retry card
            // even if the last answer is still marked evaluated, because the next card is not
            // drawn then.
            when {
                isPracticeFinished -> retryRequester.requestFocus()
                quizSession.isAnswerEvaluated -> nextRequester.requestFocus()
                else -> firstOptionRequester.requestFocus()
            }
        } catch (e: Exception) {
            // Silently ignore focus errors on transition (e.g. no question drawn yet)
        }
    }

    // The background is opaque, so the dashboard beneath is fully hidden.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(tvBackground)
            // An empty pointer handler makes this layer the hit target, so nothing beneath gets
            // touches or clicks.
            .pointerInput(Unit) {}
            .testTag("lock_overlay")
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 32.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The header is drawn in every state; it decides on its own which exit card fits the
            // mode.
            QuizHeader(quizSession, isPracticeFinished, onTriggerEmergencyUnlock, onExitPracticeQuiz)

            // The result panel replaces the timer, question, options and action row all at once.
            if (isPracticeFinished) {
                QuizPracticeFinishedView(quizSession, retryRequester, onRetryPracticeQuiz, onExitPracticeQuiz)
            } else {
                // Receives both the seconds left and the full timeout, so the bar can show the
                // fraction remaining.
                QuizTimerBar(quizSession.questionTimerSeconds, timeoutSeconds)

                if (question == null) {
                    Text(text = "正在抽题…", color = tvAmberPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                } else {
                    // Tags and question text only; the options are laid out below in rows.
                    QuizQuestionBlock(question)

                    // Options two per row; a true/false question simply gives one row.
                    question.options.chunked(2).forEachIndexed { rowIndex, rowOptions ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Only the first option of the first row gets firstOptionRequester.
                            // With four options the rows are [A,B] and [C,D], and A is focused.
                            // With three options the rows are [A,B] and [C], and a spacer fills
                            // the second half of the last row.
                            rowOptions.forEachIndexed { i, option ->
                                QuizOptionCard(
                                    option = option,
                                    session = quizSession,
                                    correctKey = question.entity.correctAnswer,
                                    onSelectOption = onSelectOption,
                                    modifier = Modifier
                                        .weight(1f)
                                        .let { if (rowIndex == 0 && i == 0) it.focusRequester(firstOptionRequester) else it }
                                )
                            }
                            // Keeps a lone last option at half width.
                            if (rowOptions.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }

                    // The verdict block appears only after grading, between the options and the
                    // action row.
                    if (quizSession.isAnswerEvaluated) {
                        QuizAnswerResult(quizSession, question)
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Needs a pick and no grade yet. Confirm is therefore greyed after
                        // grading, and also when time ran out with nothing chosen.
                        val canConfirm = quizSession.selectedOptionKey != null && !quizSession.isAnswerEvaluated
                        TvFocusableCard(
                            onClick = onConfirmAnswer,
                            modifier = Modifier.weight(1f).height(46.dp),
                            enabled = canConfirm,
                            shapeRadius = 12.dp,
                            normalBgColor = if (canConfirm) tvAmberPrimary else tvSurfaceVariant,
                            focusedBgColor = tvAmberPrimary,
                            normalBorderColor = if (canConfirm) tvAmberPrimary else tvBorder,
                            focusedBorderColor = tvCyanFocus,
                            testTag = "quiz_confirm"
                        ) { _ ->
                            QuizCenteredLabel("确认提交", if (canConfirm) tvBackground else tvTextMuted, 15.sp)
                        }
                        // The next card exists only after grading, which is also the only time
                        // nextRequester is attached.
                        if (quizSession.isAnswerEvaluated) {
                            // Only a completed lock-mode session offers the unlock label. A
                            // completed practice session shows the result panel instead, so this
                            // branch never reaches it.
                            val unlocks = quizSession.isSessionCompleted && !quizSession.isPracticeMode
                            TvFocusableCard(
                                onClick = onNextQuestionOrUnlock,
                                modifier = Modifier
                                    .weight(1f)
                                    .height(46.dp)
                                    .focusRequester(nextRequester),
                                shapeRadius = 12.dp,
                                normalBgColor = tvCyanFocus,
                                focusedBgColor = tvAmberPrimary,
                                normalBorderColor = tvCyanFocus,
                                focusedBorderColor = tvTextPrimary,
                                testTag = "quiz_next"
                            ) { _ ->
                                QuizCenteredLabel(if (unlocks) "解锁继续观看" else "下一题", tvBackground, 15.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a left block with the mode icon, title and progress line. On the right is a card that
 * depends on the mode: emergency unlock in lock mode, or exit while a practice session is still
 * running. A finished practice has its own exit card in the result panel.
 */
@Composable
private fun QuizHeader(
    session: QuizSessionState,
    isPracticeFinished: Boolean,
    onTriggerEmergencyUnlock: () -> Unit,
    onExitPracticeQuiz: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(if (session.isPracticeMode) tvCyanContainer else tvAmberContainer, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (session.isPracticeMode) Icons.Default.School else Icons.Default.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (session.isPracticeMode) tvCyanFocus else tvAmberPrimary
                )
            }
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    text = if (session.isPracticeMode) "自主练习" else "答题解锁",
                    color = tvTextPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                val progress = if (session.isPracticeMode) {
                    // Caps the 1-based index at the total. For example, currentIndex 9 of 10 shows
                    // 10, and an index of 10 after the last answer shows 10 rather than 11.
                    val shown = (session.currentIndex + 1).coerceAtMost(session.practiceTotalCount)
                    "第 $shown / ${session.practiceTotalCount} 题 · 答对 ${session.correctCount} · 答错 ${session.wrongCount}"
                } else {
                    "已答对 ${session.correctCount} / ${session.targetPassCount} 题（还差 ${session.remainingNeeded} 题） · " +
                        "答错 ${session.wrongCount} · 错题追加 +${session.penaltyAddedCount}"
                }
                Text(text = progress, color = tvTextSecondary, fontSize = 13.sp)
            }
        }

        // Practice mode hides its exit card once finished, because QuizPracticeFinishedView draws
        // one of its own.
        if (!session.isPracticeMode) {
            QuizHeaderCard("家长紧急解锁", "quiz_emergency_unlock", onTriggerEmergencyUnlock)
        } else if (!isPracticeFinished) {
            QuizHeaderCard("退出练习", "practice_exit_header", onExitPracticeQuiz)
        }
    }
}

/**
 * A fixed 128x36 card whose label turns amber while focused and stays muted otherwise.
 */
@Composable
private fun QuizHeaderCard(label: String, tag: String, onClick: () -> Unit) {
    TvFocusableCard(
        onClick = onClick,
        modifier = Modifier.width(128.dp).height(36.dp),
        shapeRadius = 10.dp,
        testTag = tag
    ) { isFocused ->
        QuizCenteredLabel(label, if (isFocused) tvAmberPrimary else tvTextMuted, 13.sp)
    }
}

/**
 * Shows a bar of the remaining fraction with a seconds label. The bar, icon and label all switch
 * to the error colour in the last ten seconds.
 */
@Composable
private fun QuizTimerBar(seconds: Int, timeoutSeconds: Int) {
    // Also true at zero or below, so an expired timer stays red.
    val urgent = seconds <= 10
    // For example, 15 of 30 seconds gives 0.5, and 45 of 30 is clamped to 1. A timeout of 0 or
    // less gives an empty bar instead of a division by zero.
    val progress = if (timeoutSeconds > 0) (seconds.toFloat() / timeoutSeconds).coerceIn(0f, 1f) else 0f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("quiz_timer"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Timer, contentDescription = null, modifier = Modifier.size(16.dp), tint = if (urgent) tvError else tvTextMuted)
        Spacer(Modifier.width(8.dp))
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.weight(1f).height(8.dp),
            color = if (urgent) tvError else tvCyanFocus,
            trackColor = tvSurfaceVariant
        )
        Spacer(Modifier.width(10.dp))
        // Negative values are shown as 0 seconds.
        Text(
            text = "${seconds.coerceAtLeast(0)} 秒",
            color = if (urgent) tvError else tvTextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Builds the question card: a row of tags (subject, grade, optional true/false and knowledge
 * point) above the question text.
 */
@Composable
private fun QuizQuestionBlock(question: ParsedQuestion) {
    val entity = question.entity
    // Matches the stored subject string against the enum names; an unknown string is shown as it
    // is.
    val subject = Subject.entries.firstOrNull { it.name == entity.subject }?.displayName ?: entity.subject
    // Grade 0 gets its own label; any other number is shown as a grade.
    val grade = if (entity.grade == 0) "幼小衔接" else "${entity.grade} 年级"
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(tvSurface, RoundedCornerShape(16.dp))
            .border(1.dp, tvBorder, RoundedCornerShape(16.dp))
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            QuizTag(subject, tvCyanFocus)
            QuizTag(grade, tvAmberPrimary)
            // The knowledge point tag is skipped when it is blank, so an empty border box is never
            // drawn.
            if (question.isTrueFalse) QuizTag("判断题", tvTextSecondary)
            if (entity.knowledgePoint.isNotBlank()) QuizTag(entity.knowledgePoint, tvTextMuted)
        }
        Text(
            text = entity.question,
            color = tvTextPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("quiz_question")
        )
    }
}

/**
 * Colours one option by selection and grading state, and reports a pick only before grading.
 */
@Composable
private fun QuizOptionCard(
    option: QuestionOption,
    session: QuizSessionState,
    correctKey: String,
    onSelectOption: (String) -> Unit,
    modifier: Modifier
) {
    val isSelected = session.selectedOptionKey == option.key
    // Trims the stored answer and ignores case, so a stored " b" marks option key "B" as correct.
    // The option key itself is not trimmed.
    val isCorrect = session.isAnswerEvaluated && option.key.equals(correctKey.trim(), ignoreCase = true)
    // A wrong pick needs grading, a selection, and a mismatch. An unselected option never turns
    // red.
    val isWrongPick = session.isAnswerEvaluated && isSelected && !isCorrect
    // After grading the right option turns cyan and a wrong pick red; before, the pick is amber.
    val accent = when {
        isCorrect -> tvCyanFocus
        isWrongPick -> tvError
        isSelected -> tvAmberPrimary
        else -> tvBorder
    }
    val background = when {
        isCorrect -> tvCyanContainer
        isWrongPick -> tvError.copy(alpha = 0.25f)
        isSelected -> tvAmberContainer
        else -> tvSurface
    }
    // Clicks after grading are dropped, so the graded pick cannot be changed. Untouched options
    // get a surface-variant background when focused; coloured ones keep their colour.
    TvFocusableCard(
        onClick = { if (!session.isAnswerEvaluated) onSelectOption(option.key) },
        modifier = modifier.height(54.dp),
        shapeRadius = 12.dp,
        normalBgColor = background,
        focusedBgColor = if (accent == tvBorder) tvSurfaceVariant else background,
        normalBorderColor = accent,
        testTag = "quiz_option_${option.key}"
    ) { isFocused ->
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Long option text wraps to two lines at most inside the 54 dp card.
            Text(
                text = "${option.key}. ${option.text}",
                color = if (isFocused) tvAmberPrimary else tvTextPrimary,
                fontSize = 15.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 2
            )
        }
    }
}

/**
 * Shows the verdict, the correct option and an optional explanation under the graded question.
 */
@Composable
private fun QuizAnswerResult(session: QuizSessionState, question: ParsedQuestion) {
    // A graded answer with no selected option is treated as a timeout.
    val timedOut = session.selectedOptionKey == null
    // Correct is checked first, then timeout, so a timeout is never reported as a wrong answer.
    val (label, color) = when {
        session.isLastAnswerCorrect -> "回答正确！" to tvCyanFocus
        timedOut -> "超时未答" to tvAmberPrimary
        else -> "回答错误" to tvError
    }
    val correctKey = question.entity.correctAnswer
    // Prefers the full "key. text" of the matching option; if no option key matches, the raw
    // correctAnswer string is shown.
    val correctText = question.options.firstOrNull { it.key.equals(correctKey.trim(), ignoreCase = true) }
        ?.let { "${it.key}. ${it.text}" } ?: correctKey
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .border(1.5.dp, color, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("quiz_result"),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only a correct answer gets the check icon. A timeout also gets the cancel icon,
            // tinted amber instead of red.
            Icon(
                imageVector = if (session.isLastAnswerCorrect) Icons.Default.CheckCircle else Icons.Default.Cancel,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = color
            )
            Spacer(Modifier.width(8.dp))
            Text(text = label, color = color, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Text(text = "正确答案：$correctText", color = tvTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The explanation line is omitted when blank.
        if (question.entity.explanation.isNotBlank()) {
            Text(text = "解析：${question.entity.explanation}", color = tvTextSecondary, fontSize = 13.sp)
        }
    }
}

/**
 * Result panel for a finished practice. It shows the score, the outcome of the last question, and
 * retry and exit cards.
 */
@Composable
private fun QuizPracticeFinishedView(
    session: QuizSessionState,
    retryRequester: FocusRequester,
    onRetryPracticeQuiz: () -> Unit,
    onExitPracticeQuiz: () -> Unit
) {
    // The total is correct plus wrong answers; for example, 7 correct and 3 wrong reads 7 / 10.
    val answered = session.correctCount + session.wrongCount
    // Same precedence as QuizAnswerResult: correct, then no selection as a timeout, then wrong.
    val lastResult = when {
        session.isLastAnswerCorrect -> "回答正确"
        session.selectedOptionKey == null -> "超时未答"
        else -> "回答错误"
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(tvSurface, RoundedCornerShape(16.dp))
            .border(1.5.dp, tvCyanFocus, RoundedCornerShape(16.dp))
            .padding(horizontal = 24.dp, vertical = 20.dp)
            .testTag("practice_finished"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(Icons.Default.EmojiEvents, contentDescription = null, modifier = Modifier.size(40.dp), tint = tvAmberPrimary)
        Text(text = "练习完成！", color = tvTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            text = "本次答对 ${session.correctCount} / $answered 题",
            color = tvCyanFocus,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        // Any outcome other than correct is red here, including a timeout, which the verdict block
        // shows in amber.
        Text(
            text = "最后一题：$lastResult",
            color = if (session.isLastAnswerCorrect) tvCyanFocus else tvError,
            fontSize = 14.sp
        )
        Spacer(Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Carries retryRequester, so the focus effect lands on retry when the panel appears.
            TvFocusableCard(
                onClick = onRetryPracticeQuiz,
                modifier = Modifier
                    .width(180.dp)
                    .height(46.dp)
                    .focusRequester(retryRequester),
                shapeRadius = 12.dp,
                normalBgColor = tvAmberPrimary,
                focusedBgColor = tvAmberPrimary,
                normalBorderColor = tvAmberPrimary,
                focusedBorderColor = tvCyanFocus,
                testTag = "practice_retry"
            ) { _ ->
                QuizCenteredLabel("再练一次", tvBackground, 15.sp)
            }
            TvFocusableCard(
                onClick = onExitPracticeQuiz,
                modifier = Modifier.width(180.dp).height(46.dp),
                shapeRadius = 12.dp,
                testTag = "practice_exit"
            ) { isFocused ->
                QuizCenteredLabel("退出练习", if (isFocused) tvAmberPrimary else tvTextPrimary, 15.sp)
            }
        }
    }
}

/**
 * Small bordered label in the given colour, limited to one line.
 */
@Composable
private fun QuizTag(text: String, color: Color) {
    Box(
        modifier = Modifier
            .border(1.dp, color, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    ) {
        Text(text = text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * Fills the card and centres the text, so the card's fixed height sets where the label sits.
 */
@Composable
private fun QuizCenteredLabel(text: String, color: Color, fontSize: TextUnit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = text, color = color, fontSize = fontSize, fontWeight = FontWeight.Bold)
    }
}
