/*
 * Draws the TV dashboard entirely from one TvMainUiState and reports every card press upward
 * through the callback parameters. The screen stacks a header with status chips, a block panel
 * that appears only while viewing is time-blocked, a watch panel and a status panel side by side,
 * and three rows of focusable cards. A toast floats over the bottom of the scrolling column. The
 * D-pad focus is managed in one place: cards are disabled while an overlay covers the screen, and
 * an effect puts focus on the lock-now card whenever the screen is uncovered. Private helpers at
 * the end turn second counts into clock text, duration text and progress fractions.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Speed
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.LicenseStatus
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
import com.example.ui.viewmodel.PendingParentalAction
import com.example.ui.viewmodel.TvMainUiState

import kotlinx.coroutines.delay

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Full-screen monitoring console under every overlay. Every value comes from uiState; the cards
 * only call back, the caller changes the state.
 */
@Composable
fun TvDashboardScreen(
    uiState: TvMainUiState,
    onLockDeviceNow: () -> Unit,
    onToggleFastMode: () -> Unit,
    onStartHardwareGuard: () -> Unit,
    onOpenPinPrompt: (PendingParentalAction) -> Unit,
    onOpenPracticeSetup: () -> Unit
) {
    // The lock overlay and the practice setup are drawn in this same window above the dashboard;
    // while either is up the cards are disabled, so D-pad focus cannot wander down to them.
    val isCovered = uiState.isLocked || uiState.isPracticeSetupOpen
    // The time-block panel's unlock card also receives this flag, so one boolean enables or
    // disables every card on the screen together.
    val cardsEnabled = !isCovered

    // The requester is attached only to the lock-now card, so that card is the one the effect
    // below focuses; remember keeps the same instance across recompositions.
    val lockNowRequester = remember { FocusRequester() }
    // The remembered state keeps the scroll position across recompositions, which matters when the
    // block panel appears and the column grows past the screen height.
    val scrollState = rememberScrollState()
    // Reruns when an overlay closes, so focus comes back to the lock-now card.
    LaunchedEffect(isCovered) {
        if (!isCovered) {
            // The effect also runs on first composition, so an uncovered screen gets focus on the
            // lock-now card at start. The wait gives the card time to be re-enabled and attached;
            // requestFocus throws if the requester is not yet attached to a node, which the catch
            // below absorbs.
            delay(120)
            try {
                lockNowRequester.requestFocus()
            } catch (e: Exception) {
                // Silently ignore focus errors on transition
            }
        }
    }

    // The Box lets the toast be aligned over the column; it is declared after the column, so it
    // draws on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(tvBackground)
            .testTag("dashboard_root")
    ) {
        // Scroll is applied before padding, so the padding belongs to the scrolled content and
        // moves with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 28.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            DashboardHeader(uiState)

            // 时段 / 每日限额拦截面板
            if (uiState.isTimeBlocked) {
                // The unlock card inside this panel is in the focus order only while isTimeBlocked
                // is true.
                DashboardTimeBlockPanel(uiState, cardsEnabled, onOpenPinPrompt)
            }

            // IntrinsicSize.Min makes the row as tall as the taller panel needs, and fillMaxHeight
            // on both panels then stretches the shorter one, so the two end level. With weights
            // 1.1 and 1, the watch panel gets 1.1/2.1, about 52%, of the width left after the 12dp
            // gap.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                DashboardWatchPanel(uiState, Modifier.weight(1.1f).fillMaxHeight())
                DashboardStatusPanel(uiState, Modifier.weight(1f).fillMaxHeight())
            }

            // 1st row: the two amber / cyan main actions
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // With weights 1 and 1.6, this card takes 1/2.6, about 38%, of the row. Its
                // background turns from cyan to amber on focus, and it carries lockNowRequester,
                // the target of the focus effect above.
                TvFocusableCard(
                    onClick = onLockDeviceNow,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp)
                        .focusRequester(lockNowRequester),
                    enabled = cardsEnabled,
                    shapeRadius = 12.dp,
                    normalBgColor = tvCyanFocus,
                    focusedBgColor = tvAmberPrimary,
                    normalBorderColor = tvCyanFocus,
                    focusedBorderColor = tvTextPrimary,
                    testTag = "card_lock_now",
                    content = TvDashboardCardContents.lockNowCardContent
                )
                // The normal and focused backgrounds are both amber, and the content ignores
                // focus, so the only focus cue is the border switching to cyan.
                TvFocusableCard(
                    onClick = onStartHardwareGuard,
                    modifier = Modifier
                        .weight(1.6f)
                        .height(52.dp),
                    enabled = cardsEnabled,
                    shapeRadius = 12.dp,
                    normalBgColor = tvAmberPrimary,
                    focusedBgColor = tvAmberPrimary,
                    normalBorderColor = tvAmberPrimary,
                    focusedBorderColor = tvCyanFocus,
                    testTag = "card_start_guard",
                    content = TvDashboardCardContents.startGuardCardContent
                )
            }

            // 2nd row: PIN-guarded parent actions
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // These three cards pass no colours, so they take TvFocusableCard's defaults. A
                // press only forwards a PendingParentalAction to onOpenPinPrompt; what the action
                // does is left to the caller. Weights 1.4, 1 and 1 give this card 1.4/3.4, about
                // 41%, of the row.
                TvFocusableCard(
                    onClick = { onOpenPinPrompt(PendingParentalAction.OPEN_SETTINGS) },
                    modifier = Modifier
                        .weight(1.4f)
                        .height(44.dp),
                    enabled = cardsEnabled,
                    shapeRadius = 12.dp,
                    testTag = "card_settings",
                    content = TvDashboardCardContents.parentalSettingsCardContent
                )
                TvFocusableCard(
                    onClick = { onOpenPinPrompt(PendingParentalAction.TEMP_UNLOCK_30) },
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp),
                    enabled = cardsEnabled,
                    shapeRadius = 12.dp,
                    testTag = "card_temp_30",
                    content = TvDashboardCardContents.tempUnlock30CardContent
                )
                TvFocusableCard(
                    onClick = { onOpenPinPrompt(PendingParentalAction.TEMP_UNLOCK_60) },
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp),
                    enabled = cardsEnabled,
                    shapeRadius = 12.dp,
                    testTag = "card_temp_60",
                    content = TvDashboardCardContents.tempUnlock60CardContent
                )
            }

            // 3rd row: fast test toggle and self practice
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The label and the highlight both read isFastTestMode, so they always agree. The
                // card itself flips nothing; it shows the new state once the caller updates
                // uiState.
                DashboardTextCard(
                    text = if (uiState.isFastTestMode) "15秒极速测试：已开启" else "15秒极速测试：已关闭",
                    icon = Icons.Default.Speed,
                    isActive = uiState.isFastTestMode,
                    enabled = cardsEnabled,
                    testTag = "card_fast_mode",
                    onClick = onToggleFastMode,
                    modifier = Modifier.weight(1f)
                )
                // Because isActive is fixed at false, this card never takes the cyan active style
                // and is highlighted only by focus.
                DashboardTextCard(
                    text = "自主练习答题",
                    icon = Icons.Default.School,
                    isActive = false,
                    enabled = cardsEnabled,
                    testTag = "card_practice",
                    onClick = onOpenPracticeSetup,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        // TV toast: the caller clears toastMessage after 3.5 s
        val toast = uiState.toastMessage
        // Both null and the empty string hide the toast, but a string of spaces is still shown.
        if (!toast.isNullOrEmpty()) {
            // align comes from the outer Box's scope. The padding before background is an outer
            // margin, and the padding after border is the inner spacing around the text.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 24.dp, start = 48.dp, end = 48.dp)
                    .background(tvSurfaceVariant, RoundedCornerShape(12.dp))
                    .border(1.5.dp, tvAmberPrimary, RoundedCornerShape(12.dp))
                    .padding(horizontal = 20.dp, vertical = 10.dp)
                    .testTag("tv_toast")
            ) {
                Text(text = toast, color = tvTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * Puts the title block at the left and up to two status chips at the right; SpaceBetween pushes
 * the two groups apart, and with neither chip the right group is empty.
 */
@Composable
private fun DashboardHeader(uiState: TvMainUiState) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Shield, contentDescription = null, modifier = Modifier.size(28.dp), tint = tvAmberPrimary)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    text = "电视学习守护 · 答题解锁",
                    color = tvTextPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(text = "看一段时间电视，答对几道题再继续", color = tvTextMuted, fontSize = 12.sp)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (uiState.isFastTestMode) {
                DashboardChip("15秒极速测试中", tvCyanFocus, tvCyanContainer)
            }
            if (uiState.isTempUnlocked) {
                // The remaining minutes are shown exactly as the state holds them; nothing here
                // rounds or clamps them.
                DashboardChip("临时免打扰 · 剩余 ${uiState.tempUnlockMinutesRemaining} 分钟", tvAmberPrimary, tvAmberContainer)
            }
        }
    }
}

@Composable
private fun DashboardTimeBlockPanel(
    uiState: TvMainUiState,
    cardsEnabled: Boolean,
    onOpenPinPrompt: (PendingParentalAction) -> Unit
) {
    // Only the two named block codes get specific wording; any other value, including an unknown
    // code, falls to the generic paused message.
    val reason = when (uiState.blockReason) {
        TvMainUiState.BLOCK_DAILY -> "今日观看时长已用完"
        TvMainUiState.BLOCK_SCHEDULE -> "当前不在可用时段"
        else -> "当前暂停观看"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(tvAmberContainer.copy(alpha = 0.45f), RoundedCornerShape(16.dp))
            .border(1.5.dp, tvAmberPrimary, RoundedCornerShape(16.dp))
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Weight 1 gives the text side all the width the unlock card does not use, so the card
        // keeps its wrapped size at the right edge.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
            Icon(Icons.Default.Block, contentDescription = null, modifier = Modifier.size(26.dp), tint = tvAmberPrimary)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(text = reason, color = tvTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // When nextAvailableAt is null, the resume-time line is left out. Otherwise it is
                // shown in the device's default time zone.
                uiState.nextAvailableAt?.let { at ->
                    Text(text = "可在 ${formatDashboardHourMinute(at)} 后继续观看", color = tvTextSecondary, fontSize = 13.sp)
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // blockUnlockCardContent's row does not fill the card, so the card wraps it.
        TvFocusableCard(
            onClick = { onOpenPinPrompt(PendingParentalAction.TEMP_UNLOCK_TODAY) },
            enabled = cardsEnabled,
            shapeRadius = 12.dp,
            normalBgColor = tvAmberPrimary,
            focusedBgColor = tvAmberPrimary,
            normalBorderColor = tvAmberPrimary,
            focusedBorderColor = tvTextPrimary,
            testTag = "card_block_unlock",
            content = TvDashboardCardContents.blockUnlockCardContent
        )
    }
}

/**
 * Shows the countdown to the next quiz, the timer state and today's watch total against the daily
 * limit. Every colour and line here is chosen from uiState flags.
 */
@Composable
private fun DashboardWatchPanel(uiState: TvMainUiState, modifier: Modifier) {
    val lockEnabled = uiState.settings.isLockEnabled
    DashboardPanel(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Timer, contentDescription = null, modifier = Modifier.size(16.dp), tint = tvTextMuted)
            Spacer(Modifier.width(6.dp))
            Text(text = "距离下次答题", color = tvTextMuted, fontSize = 12.sp)
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = formatDashboardClock(uiState.watchSecondsRemaining),
                color = when {
                    !lockEnabled -> tvTextMuted
                    // A disabled lock shows muted text whatever the count. Otherwise the text
                    // turns amber at 60 seconds or fewer: 60 gives amber, 61 gives cyan.
                    uiState.watchSecondsRemaining <= 60 -> tvAmberPrimary
                    else -> tvCyanFocus
                },
                fontSize = 40.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.testTag("dashboard_countdown")
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "/ ${formatDashboardClock(uiState.totalIntervalSeconds)}",
                color = tvTextMuted,
                fontSize = 14.sp,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }
        // The bar shows remaining over total, so it shrinks as the countdown runs: 300 of 1200
        // gives 0.25. Its colour stays cyan even when the lock is off.
        LinearProgressIndicator(
            progress = { dashboardFraction(uiState.watchSecondsRemaining, uiState.totalIntervalSeconds) },
            modifier = Modifier.fillMaxWidth().height(6.dp),
            color = tvCyanFocus,
            trackColor = tvSurfaceVariant
        )
        Text(
            text = when {
                // The lock-off text takes priority over the running state, so a running timer with
                // the lock disabled still reads as lock off.
                !lockEnabled -> "答题锁已关闭"
                uiState.isTimerRunning -> "计时中"
                else -> "计时已暂停"
            },
            color = if (lockEnabled) tvTextSecondary else tvAmberPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        if (uiState.isPreparingQuiz) {
            Text(text = "正在抽题…", color = tvAmberPrimary, fontSize = 13.sp)
        }
        if (uiState.isScheduleFree) {
            Text(text = "自由时段，不计时", color = tvCyanFocus, fontSize = 13.sp)
        }

        Spacer(Modifier.height(2.dp))
        // A limit of zero or less counts as no limit; the label says unlimited, and the limit bar
        // below is left out.
        val limitText = if (uiState.dailyLimitSeconds <= 0) "不限" else formatDashboardDuration(uiState.dailyLimitSeconds)
        DashboardInfoLine("今日已看", "${formatDashboardDuration(uiState.todayWatchedSeconds)} / $limitText")
        if (uiState.dailyLimitSeconds > 0) {
            // This bar grows with the time watched: 2700 of 3600 gives 0.75, and anything over the
            // limit is capped at 1. Its red colour follows isDailyLimitReached from the state and
            // is not worked out from these numbers.
            LinearProgressIndicator(
                progress = { dashboardFraction(uiState.todayWatchedSeconds, uiState.dailyLimitSeconds) },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = if (uiState.isDailyLimitReached) tvError else tvAmberPrimary,
                trackColor = tvSurfaceVariant
            )
        }
        if (uiState.isDailyLimitReached) {
            Text(text = "今日观看时长已达上限", color = tvError, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        DashboardInfoLine("可用时段", uiState.scheduleSummary)
    }
}

/**
 * Lists today's quiz counts, the wrong-question pool, the question bank, the LAN panel, the
 * enforcement level and the license. Codes are turned into labels, and a code with no match is
 * shown raw.
 */
@Composable
private fun DashboardStatusPanel(uiState: TvMainUiState, modifier: Modifier) {
    val license = uiState.license
    // Finds the LicenseStatus entry whose key matches the stored status and uses its display name.
    // An unknown key is shown as the key itself.
    val statusName = LicenseStatus.entries.firstOrNull { it.key == license.status }?.displayName ?: license.status
    // A trial that is not yet activated counts its days; otherwise the stored status is shown.
    val licenseText = if (license.licenseType == "trial" && license.status != LicenseStatus.ACTIVATED.key && uiState.isLicenseValid) {
        "试用期 · 剩余 ${uiState.trialDaysRemaining} 天"
    } else {
        statusName
    }
    // Levels outside the three known constants fall through to the raw level string.
    val enforcementLabel = when (uiState.enforcementLevel) {
        TvMainUiState.ENFORCE_ACCESSIBILITY -> "无障碍"
        TvMainUiState.ENFORCE_OVERLAY -> "悬浮窗"
        TvMainUiState.ENFORCE_BASIC -> "基础"
        else -> uiState.enforcementLevel
    }
    DashboardPanel(modifier) {
        Text(text = "今日学习与设备状态", color = tvTextMuted, fontSize = 12.sp)
        DashboardInfoLine("今日答题", "答对 ${uiState.todayCorrectCount} / 共 ${uiState.todayTotalCount} 题")
        DashboardInfoLine(
            "错题本",
            "${uiState.wrongPoolCount} 题 · " + if (uiState.wrongPoolEnabled) "复习已开启" else "复习已关闭"
        )
        DashboardInfoLine(
            "云端题库",
            "${uiState.serverQuestionCount} 题" + if (uiState.isSyncingQuestions) " · 同步中…" else ""
        )
        // A null lanUrl shows placeholder text in a muted colour; a non-null URL is shown in cyan.
        DashboardInfoLine(
            "局域网面板",
            uiState.lanUrl ?: "局域网面板未启动",
            valueColor = if (uiState.lanUrl != null) tvCyanFocus else tvTextMuted
        )
        DashboardInfoLine("守护级别", enforcementLabel)
        // The summary appears only when it has non-whitespace text, and it is cut to two lines.
        if (uiState.capabilitySummary.isNotBlank()) {
            Text(text = uiState.capabilitySummary, color = tvTextMuted, fontSize = 11.sp, maxLines = 2)
        }
        DashboardInfoLine("授权", licenseText)
        // This warning is added under the license line whenever the license is invalid, whatever
        // text licenseText holds.
        if (!uiState.isLicenseValid) {
            Text(text = "授权已到期，请家长在设置中激活", color = tvError, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Shared container for both panels. The caller's modifier comes first, so weight and fillMaxHeight
 * size the panel outside its background and border.
 */
@Composable
private fun DashboardPanel(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier
            .background(tvSurface, RoundedCornerShape(16.dp))
            .border(1.dp, tvBorder, RoundedCornerShape(16.dp))
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        content = content
    )
}

@Composable
private fun DashboardInfoLine(label: String, value: String, valueColor: Color = tvTextPrimary) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label always ends with a full-width colon, followed by the value in bold, up to two
        // lines.
        Text(text = "$label：", color = tvTextMuted, fontSize = 12.sp)
        Text(text = value, color = valueColor, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2)
    }
}

@Composable
private fun DashboardChip(text: String, color: Color, background: Color) {
    // Border and text share the chip's colour, while the fill is passed separately, so each chip
    // picks a matching pair.
    Box(
        modifier = Modifier
            .background(background, RoundedCornerShape(8.dp))
            .border(1.dp, color, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) {
        Text(text = text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The cards written here rather than in TvDashboardCardContents; their content lambda captures
 * this function's parameters.
 */
@Composable
private fun DashboardTextCard(
    text: String,
    icon: ImageVector,
    isActive: Boolean,
    enabled: Boolean,
    testTag: String,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // No focused colours are passed, so the focused look comes from TvFocusableCard's defaults;
    // only the normal background and border change with isActive.
    TvFocusableCard(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        enabled = enabled,
        shapeRadius = 12.dp,
        normalBgColor = if (isActive) tvCyanContainer else tvSurface,
        normalBorderColor = if (isActive) tvCyanFocus else tvBorder,
        testTag = testTag
    ) { isFocused ->
        val color = when {
            // Focus wins over active, so a focused active card shows amber, not cyan.
            isFocused -> tvAmberPrimary
            isActive -> tvCyanFocus
            else -> tvTextPrimary
        }
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = color)
            Spacer(Modifier.width(6.dp))
            Text(text = text, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * A total of zero or less gives 0 instead of dividing, and the result is clamped: 1500 of 1200
 * gives 1.
 */
private fun dashboardFraction(value: Int, total: Int): Float =
    if (total <= 0) 0f else (value.toFloat() / total).coerceIn(0f, 1f)

// mm:ss; minutes keep counting past 59 (e.g. 90:00).
private fun formatDashboardClock(seconds: Int): String {
    // Negative input is clamped to zero first, so the text never holds a minus sign. For example,
    // 3725 seconds gives 62:05. Locale.US keeps ASCII digits whatever the device locale.
    val s = seconds.coerceAtLeast(0)
    return String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
}

private fun formatDashboardDuration(seconds: Int): String {
    // Leftover seconds are dropped: 3725 seconds gives 62 minutes, shown as 1 hour and 2 minutes,
    // and 59 seconds shows as 0 minutes.
    val minutes = seconds.coerceAtLeast(0) / 60
    return if (minutes >= 60) "${minutes / 60}小时${minutes % 60}分钟" else "${minutes}分钟"
}

/**
 * A new formatter is built on each call, using the device's default locale and time zone, and HH
 * gives a 24-hour clock.
 */
private fun formatDashboardHourMinute(epochMillis: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochMillis))
