/*
 * Full-screen parental settings screen built from the current settings, the licence, and status
 * values passed in by the caller. Rule fields are edited in a remembered draft and merged onto the
 * latest settings on each recomposition; that merged copy drives the unsaved hint and is what the
 * save card sends. Temporary unlock, licence refresh and activation, question sync and capability
 * cards call their callbacks straight away, without going through the draft. The helpers below
 * hold no state: they draw the value they are given and report clicks. Every rule handler in the
 * main function replaces the draft with a modified copy.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.entity.LicenseEntity
import com.example.data.entity.SettingsEntity
import com.example.data.model.Difficulty
import com.example.data.model.LicenseStatus
import com.example.data.model.LicenseType
import com.example.data.model.Subject
import com.example.domain.schedule.ScheduleEvaluator
import com.example.domain.security.LicenseManager
import com.example.ui.components.TvFocusableCard
import com.example.ui.theme.tvAmberPrimary
import com.example.ui.theme.tvBackground
import com.example.ui.theme.tvBorder
import com.example.ui.theme.tvCardHighlight
import com.example.ui.theme.tvCyanFocus
import com.example.ui.theme.tvError
import com.example.ui.theme.tvSurface
import com.example.ui.theme.tvSurfaceVariant
import com.example.ui.theme.tvTextMuted
import com.example.ui.theme.tvTextPrimary
import com.example.ui.theme.tvTextSecondary
import com.example.ui.viewmodel.TvMainUiState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

// Subject order used in selectedSubjectsCsv
private val SUBJECT_ORDER = listOf(Subject.CHINESE, Subject.MATH, Subject.ENGLISH)

// Capability keys passed to onOpenCapabilitySettings, with their labels
private val CAPABILITY_OPTIONS = listOf(
    "accessibility" to "无障碍",
    "overlay" to "悬浮窗",
    "usage_stats" to "使用情况访问",
    "notifications" to "通知",
    "battery" to "忽略电池优化",
    "exact_alarm" to "精确闹钟",
    "full_screen_intent" to "全屏通知"
)

/**
 * Full-screen parental settings overlay. Rule edits go to a local draft and only reach
 * onUpdateSettings through the save card; temporary unlock, licence, question sync and capability
 * actions call their callbacks at once. onDismiss fires from the back key or the close card.
 */
@Composable
fun TvParentalSettingsDialog(
    settings: SettingsEntity,
    license: LicenseEntity,
    trialDaysRemaining: Int,
    serverQuestionCount: Int,
    isSyncingQuestions: Boolean,
    isActivatingLicense: Boolean,
    enforcementLevel: String,
    capabilitySummary: String,
    onOpenLicenseDesk: () -> Unit,
    onSyncServerQuestions: () -> Unit,
    onUpdateSettings: (SettingsEntity) -> Unit,
    onApplyTempUnlock: (Int) -> Unit,
    onActivateLocalCode: (String) -> Unit,
    onOpenCapabilitySettings: (String) -> Unit,
    onRunCapabilitySelfTest: () -> Unit,
    onDismiss: () -> Unit
) {
    // The back key only calls onDismiss; the draft is not sent anywhere.
    BackHandler(enabled = true) { onDismiss() }

    // Editable copy of the rule fields. Not keyed on settings: they change every second while the
    // watch timer runs (today's watched time), which would throw the parent's edits away.
    var draft by remember { mutableStateOf(settings) }
    // The draft's rules over the latest settings, so a save keeps the fields changed meanwhile.
    val edited = settings.withRulesOf(draft)
    // Remembered separately from the draft; the field keeps its text after an activation attempt.
    var activationCode by remember { mutableStateOf("") }
    val scrollState = rememberScrollState()
    // Attached to the save card, so the dialog opens with save focused.
    val saveRequester = remember { FocusRequester() }

    // Runs once per entry into composition; a focus failure is ignored.
    LaunchedEffect(Unit) {
        delay(120)
        try {
            saveRequester.requestFocus()
        } catch (e: Exception) {
            // Ignore focus errors on transition
        }
    }

    // A dimmed backdrop behind the centred panel, which is 96% of the width.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.82f))
            .padding(horizontal = 28.dp, vertical = 8.dp)
            .testTag("parental_settings_dialog"),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .background(tvBackground, RoundedCornerShape(18.dp))
                .border(1.5.dp, tvBorder, RoundedCornerShape(18.dp))
                .padding(horizontal = 24.dp, vertical = 12.dp)
        ) {
            // Every section sits in one scrolling column, so the D-pad can reach the lower
            // sections.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Header: title, unsaved hint, save and close
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Edited differs from settings only in rule fields. The hint therefore shows
                    // exactly while a rule differs, and toggling a switch twice clears it again.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("家长管理设置", color = tvTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(
                            text = if (edited != settings) "有未保存的修改，点击【保存设置】生效" else "规则修改需保存；临时解锁、授权与能力操作立即执行",
                            color = if (edited != settings) tvAmberPrimary else tvTextMuted,
                            fontSize = 11.sp
                        )
                    }
                    // Sends edited, not draft, so fields outside the rules carry their latest
                    // values. The draft is not reset afterwards, and later edits continue from it.
                    ActionCard(
                        label = "保存设置",
                        testTag = "settings_save",
                        primary = true,
                        modifier = Modifier.focusRequester(saveRequester),
                        onClick = { onUpdateSettings(edited) }
                    )
                    Spacer(Modifier.width(8.dp))
                    ActionCard(label = "关闭", testTag = "settings_close", onClick = onDismiss)
                }

                // 1. Quiz lock rules
                SectionTitle("1. 答题锁规则")
                // Each toggle flips the draft's copy only; nothing is stored until save.
                SettingRow("答题锁") {
                    ToggleChip(draft.isLockEnabled, "settings_lock_toggle") {
                        draft = draft.copy(isLockEnabled = !draft.isLockEnabled)
                    }
                }
                // A stored interval that is not in this list leaves no chip highlighted until one
                // is picked.
                SettingRow("观看间隔") {
                    ChoiceChips(
                        options = listOf(1, 5, 10, 15, 20, 30, 45, 60, 90, 120).map { it to "${it}分钟" },
                        isSelected = { it == draft.intervalMinutes },
                        tagPrefix = "settings_interval_"
                    ) { draft = draft.copy(intervalMinutes = it) }
                }
                SettingRow("首轮题数") {
                    // The first round is held between 1 and 10 questions by the stepper's clamp.
                    Stepper(draft.initialQuestionCount, 1, 10, "题", "settings_initial") {
                        draft = draft.copy(initialQuestionCount = it)
                    }
                }
                SettingRow("答错惩罚") {
                    ToggleChip(draft.isPenaltyEnabled, "settings_penalty_toggle") {
                        draft = draft.copy(isPenaltyEnabled = !draft.isPenaltyEnabled)
                    }
                    Spacer(Modifier.width(16.dp))
                    Text("每答错追加", color = tvTextSecondary, fontSize = 12.sp)
                    Spacer(Modifier.width(8.dp))
                    // Held between 1 and 5, and editable even while the penalty toggle is off.
                    Stepper(draft.penaltyCount, 1, 5, "题", "settings_penalty") {
                        draft = draft.copy(penaltyCount = it)
                    }
                }
                // A stored timeout outside these five values shows no chip selected.
                SettingRow("答题限时") {
                    ChoiceChips(
                        options = listOf(15, 30, 60, 90, 120).map { it to "${it}秒" },
                        isSelected = { it == draft.answerTimeoutSeconds },
                        tagPrefix = "settings_timeout_"
                    ) { draft = draft.copy(answerTimeoutSeconds = it) }
                }

                // 2. Daily limit and schedule
                SectionTitle("2. 观看时长与时段")
                // 0 means no daily limit; dailyLabel turns whole hours into hour labels.
                SettingRow("每日上限") {
                    ChoiceChips(
                        options = listOf(0, 30, 60, 90, 120, 180, 240).map { it to dailyLabel(it) },
                        isSelected = { it == draft.dailyLimitMinutes },
                        tagPrefix = "settings_daily_"
                    ) { draft = draft.copy(dailyLimitMinutes = it) }
                }
                // Stores one of the three ScheduleEvaluator mode constants in the draft.
                SettingRow("时段管控") {
                    ChoiceChips(
                        options = listOf(
                            ScheduleEvaluator.MODE_OFF to "不限时段",
                            ScheduleEvaluator.MODE_CONTROL to "仅时段内可观看",
                            ScheduleEvaluator.MODE_ALLOW to "时段外免答题"
                        ),
                        isSelected = { it == draft.scheduleMode },
                        tagPrefix = "settings_schedule_"
                    ) { draft = draft.copy(scheduleMode = it) }
                }
                // Each template replaces the draft's slots with ScheduleEvaluator.template(key);
                // no chip stays lit afterwards.
                SettingRow("可用时段") {
                    ChoiceChips(
                        options = listOf(
                            "all" to "全天",
                            "weekday_evening" to "工作日晚间+周末",
                            "weekend" to "仅周末",
                            "none" to "清空"
                        ),
                        // Templates are actions, not a stored choice
                        isSelected = { false },
                        tagPrefix = "settings_template_"
                    ) { draft = draft.copy(scheduleSlots = ScheduleEvaluator.template(it)) }
                }
                // Describes the draft's slots, so a template choice is visible before it is saved.
                HintText("当前时段：" + ScheduleEvaluator.describe(draft.scheduleSlots))

                // 3. Question content
                SectionTitle("3. 题目内容")
                // Grades 0 to 6, where 0 gets its own label.
                SettingRow("年级") {
                    ChoiceChips(
                        options = (0..6).map { it to if (it == 0) "幼小衔接" else "${it}年级" },
                        isSelected = { it == draft.selectedGrade },
                        tagPrefix = "settings_grade_"
                    ) { draft = draft.copy(selectedGrade = it) }
                }
                SettingRow("科目") {
                    // The CSV is split and trimmed; for example, "MATH, ENGLISH" gives {MATH,
                    // ENGLISH}.
                    val current = draft.selectedSubjectsCsv.split(",").map { it.trim() }.toSet()
                    ChoiceChips(
                        options = SUBJECT_ORDER.map { it.name to it.displayName },
                        isSelected = { it in current },
                        tagPrefix = "settings_subject_"
                    ) { key ->
                        val next = if (key in current) current - key else current + key
                        // Rebuilds the CSV in SUBJECT_ORDER whatever the click order. For example,
                        // {ENGLISH} plus CHINESE becomes "CHINESE,ENGLISH". Names not in
                        // SUBJECT_ORDER are dropped on any click.
                        val csv = SUBJECT_ORDER.map { it.name }.filter { it in next }.joinToString(",")
                        // Refuse to unselect the last subject
                        if (csv.isNotEmpty()) draft = draft.copy(selectedSubjectsCsv = csv)
                    }
                }
                // The stored value is the difficulty key, not the enum name.
                SettingRow("难度") {
                    ChoiceChips(
                        options = Difficulty.entries.map { it.key to it.displayName },
                        isSelected = { it == draft.difficulty },
                        tagPrefix = "settings_difficulty_"
                    ) { draft = draft.copy(difficulty = it) }
                }
                SettingRow("题库来源") {
                    ChoiceChips(
                        options = listOf("local" to "本地题库", "server" to "云端题库"),
                        isSelected = { it == draft.questionSource },
                        tagPrefix = "settings_source_"
                    ) { draft = draft.copy(questionSource = it) }
                }
                // The pool limit stays editable while the pool is switched off.
                SettingRow("错题池") {
                    ToggleChip(draft.wrongPoolEnabled, "settings_wrongpool_toggle") {
                        draft = draft.copy(wrongPoolEnabled = !draft.wrongPoolEnabled)
                    }
                    Spacer(Modifier.width(16.dp))
                    Text("最多保留", color = tvTextSecondary, fontSize = 12.sp)
                    Spacer(Modifier.width(8.dp))
                    // The weighted row gives the limit chips whatever width the toggle and label
                    // leave.
                    Row(modifier = Modifier.weight(1f)) {
                        ChoiceChips(
                            options = listOf(10, 20, 50, 100).map { it to "${it}题" },
                            isSelected = { it == draft.wrongPoolMax },
                            tagPrefix = "settings_wrongpool_max_"
                        ) { draft = draft.copy(wrongPoolMax = it) }
                    }
                }

                // 4. Background enforcement
                SectionTitle("4. 后台管控")
                // These two switches follow the same draft-and-save path as the quiz rules.
                SettingRow("后台强管控") {
                    ToggleChip(draft.enforcementEnabled, "settings_enforcement_toggle") {
                        draft = draft.copy(enforcementEnabled = !draft.enforcementEnabled)
                    }
                    Spacer(Modifier.width(12.dp))
                    HintText("答题锁期间切到其他应用时拉回答题界面")
                }
                SettingRow("拦截系统设置") {
                    ToggleChip(draft.blockSystemSettings, "settings_block_system_toggle") {
                        draft = draft.copy(blockSystemSettings = !draft.blockSystemSettings)
                    }
                    Spacer(Modifier.width(12.dp))
                    HintText("防止孩子进入系统设置关闭守护")
                }

                // 5. Temporary unlock (applied at once)
                SectionTitle("5. 临时解锁")
                // Applied at once through onApplyTempUnlock. The "today" card sends 720 minutes,
                // which is 12 hours.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(30 to "30 分钟", 60 to "60 分钟", 720 to "今日").forEach { (minutes, label) ->
                        ActionCard(label = label, testTag = "settings_temp_$minutes", modifier = Modifier.weight(1f)) {
                            onApplyTempUnlock(minutes)
                        }
                    }
                }

                // 6. Licence desk
                SectionTitle("6. 授权中心")
                // Maps stored keys to display names; an unknown key is shown as it is.
                val statusLabel = LicenseStatus.entries.find { it.key == license.status }?.displayName ?: license.status
                val typeLabel = LicenseType.entries.find { it.key == license.licenseType }?.displayName ?: license.licenseType
                // Counts as a trial if either the type or the status says so; only then is the
                // remaining days line shown.
                val isTrial = license.licenseType == LicenseType.TRIAL.key || license.status == LicenseStatus.TRIAL_ACTIVE.key
                // The status colour comes from LicenseManager.isLicenseValid, not from the status
                // string.
                InfoLine("授权状态", statusLabel, if (LicenseManager.isLicenseValid(license)) tvCyanFocus else tvError)
                InfoLine("授权类型", typeLabel)
                if (isTrial) InfoLine("试用剩余", "$trialDaysRemaining 天", tvAmberPrimary)
                // The expiry line is shown only when the licence has an expiry time.
                license.expiresAt?.let { InfoLine("到期日期", formatTime(it, "yyyy-MM-dd")) }
                // A check time of 0 is shown as never checked.
                InfoLine("上次校验", if (license.lastCheckedAt == 0L) "从未" else formatTime(license.lastCheckedAt, "yyyy-MM-dd HH:mm"))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The refresh card calls onOpenLicenseDesk.
                    ActionCard(label = "刷新授权状态", testTag = "settings_license_refresh", onClick = onOpenLicenseDesk)
                    // Free text only here; the view model validates the code
                    OutlinedTextField(
                        value = activationCode,
                        onValueChange = { activationCode = it },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("settings_license_code"),
                        singleLine = true,
                        textStyle = TextStyle(color = tvTextPrimary, fontSize = 14.sp),
                        placeholder = { Text("XXXX-XXXX-XXXX-XXXX", color = tvTextMuted, fontSize = 14.sp) },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = tvTextPrimary,
                            unfocusedTextColor = tvTextPrimary,
                            focusedBorderColor = tvCyanFocus,
                            unfocusedBorderColor = tvBorder,
                            cursorColor = tvCyanFocus
                        )
                    )
                    // Passes the field text exactly as typed. The card is disabled while an
                    // activation is running, which blocks repeated presses.
                    ActionCard(
                        label = if (isActivatingLicense) "激活中…" else "激活授权码",
                        testTag = "settings_license_activate",
                        primary = true,
                        enabled = !isActivatingLicense
                    ) { onActivateLocalCode(activationCode) }
                }

                // 7. Question bank
                SectionTitle("7. 题库")
                // The cloud count comes from the caller; the draft does not affect it.
                InfoLine("云端题目", "$serverQuestionCount 道")
                // Reads settings rather than the draft, since the sync time is not a rule field.
                InfoLine(
                    "上次同步",
                    if (settings.lastQuestionSyncAt == 0L) "从未同步" else formatTime(settings.lastQuestionSyncAt, "yyyy-MM-dd HH:mm")
                )
                // Disabled while a sync is running, and its label shows that state.
                ActionCard(
                    label = if (isSyncingQuestions) "同步中…" else "同步云端题库",
                    testTag = "settings_sync_questions",
                    enabled = !isSyncingQuestions,
                    onClick = onSyncServerQuestions
                )

                // 8. Device capabilities
                SectionTitle("8. 设备能力")
                // Any level other than the two named constants falls back to the basic label.
                val levelLabel = when (enforcementLevel) {
                    TvMainUiState.ENFORCE_ACCESSIBILITY -> "无障碍强管控"
                    TvMainUiState.ENFORCE_OVERLAY -> "悬浮窗强管控"
                    else -> "基础守护"
                }
                InfoLine("当前守护级别", levelLabel, tvAmberPrimary)
                if (capabilitySummary.isNotBlank()) HintText(capabilitySummary)
                // Seven options split into rows of 4 and 3; the second row gets one spacer, so its
                // cards match the first row's width.
                CAPABILITY_OPTIONS.chunked(4).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { (key, label) ->
                            ActionCard(label = label, testTag = "settings_cap_$key", modifier = Modifier.weight(1f)) {
                                onOpenCapabilitySettings(key)
                            }
                        }
                        // Keep the last row's cards the same width as the others
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
                // The self-test card spans the full width beneath the capability grid.
                ActionCard(
                    label = "运行能力自检",
                    testTag = "settings_cap_selftest",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onRunCapabilitySelfTest
                )
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

// The fields a parent sets in this dialog; the rest of the row is left as the caller has it.
private fun SettingsEntity.withRulesOf(draft: SettingsEntity): SettingsEntity = copy(
    isLockEnabled = draft.isLockEnabled,
    intervalMinutes = draft.intervalMinutes,
    initialQuestionCount = draft.initialQuestionCount,
    isPenaltyEnabled = draft.isPenaltyEnabled,
    penaltyCount = draft.penaltyCount,
    answerTimeoutSeconds = draft.answerTimeoutSeconds,
    dailyLimitMinutes = draft.dailyLimitMinutes,
    selectedGrade = draft.selectedGrade,
    selectedSubjectsCsv = draft.selectedSubjectsCsv,
    difficulty = draft.difficulty,
    questionSource = draft.questionSource,
    scheduleMode = draft.scheduleMode,
    scheduleSlots = draft.scheduleSlots,
    wrongPoolEnabled = draft.wrongPoolEnabled,
    wrongPoolMax = draft.wrongPoolMax,
    enforcementEnabled = draft.enforcementEnabled,
    blockSystemSettings = draft.blockSystemSettings,
)

/**
 * For example, 0 gives the unlimited label, 120 gives "2小时", and 90 stays "90分钟".
 */
private fun dailyLabel(minutes: Int): String = when {
    minutes == 0 -> "不限"
    minutes % 60 == 0 -> "${minutes / 60}小时"
    else -> "${minutes}分钟"
}

/**
 * Formats with the default locale and the default time zone, creating a new formatter on each
 * call.
 */
private fun formatTime(millis: Long, pattern: String): String =
    SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = tvAmberPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 6.dp)
    )
}

@Composable
private fun HintText(text: String) {
    Text(text = text, color = tvTextMuted, fontSize = 11.sp)
}

/**
 * The 110 dp label column lines up with the labels of SettingRow.
 */
@Composable
private fun InfoLine(label: String, value: String, valueColor: Color = tvTextPrimary) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = tvTextSecondary, fontSize = 12.sp, modifier = Modifier.width(110.dp))
        Text(value, color = valueColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

// Label on the left, controls on the right
@Composable
private fun SettingRow(label: String, content: @Composable RowScope.() -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = tvTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(110.dp))
        // The inner Row passes its RowScope to content, so callers can use weight, as the
        // wrong-pool row does.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}

// One chip per option, tag = tagPrefix + key. Used for single and multi choice.
@Composable
private fun <T> ChoiceChips(
    options: List<Pair<T, String>>,
    isSelected: (T) -> Boolean,
    tagPrefix: String,
    onSelect: (T) -> Unit
) {
    // Every chip has weight 1, so the chips share the row equally and get narrower as options are
    // added; labels stay on one line.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (key, label) ->
            val selected = isSelected(key)
            TvFocusableCard(
                onClick = { onSelect(key) },
                modifier = Modifier
                    .weight(1f)
                    .height(32.dp),
                shapeRadius = 8.dp,
                normalBgColor = if (selected) tvAmberPrimary else tvSurface,
                focusedBgColor = if (selected) tvAmberPrimary else tvCardHighlight,
                normalBorderColor = if (selected) tvAmberPrimary else tvBorder,
                focusedBorderColor = tvCyanFocus,
                testTag = "$tagPrefix$key"
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = label,
                        color = if (selected) tvBackground else tvTextPrimary,
                        fontSize = 11.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Fixed 110 dp wide, the same as the setting labels, and drawn amber while on.
 */
@Composable
private fun ToggleChip(checked: Boolean, testTag: String, onToggle: () -> Unit) {
    TvFocusableCard(
        onClick = onToggle,
        modifier = Modifier
            .width(110.dp)
            .height(32.dp),
        shapeRadius = 8.dp,
        normalBgColor = if (checked) tvAmberPrimary else tvSurface,
        focusedBgColor = if (checked) tvAmberPrimary else tvCardHighlight,
        normalBorderColor = if (checked) tvAmberPrimary else tvBorder,
        focusedBorderColor = tvCyanFocus,
        testTag = testTag
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = if (checked) "● 已开启" else "○ 已关闭",
                color = if (checked) tvBackground else tvTextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// -/+ stepper clamped to min..max; tags are tagPrefix + "_minus" / "_plus"
@Composable
private fun Stepper(value: Int, min: Int, max: Int, unit: String, tagPrefix: String, onChange: (Int) -> Unit) {
    // Clamps before calling onChange, so a press at either end still reports the same value. For
    // example, + at 10 with max 10 sends 10 again.
    Row(verticalAlignment = Alignment.CenterVertically) {
        StepButton("−", "${tagPrefix}_minus") { onChange((value - 1).coerceIn(min, max)) }
        Box(
            modifier = Modifier
                .width(64.dp)
                .height(32.dp)
                .padding(horizontal = 6.dp)
                .background(tvSurfaceVariant, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text("$value $unit", color = tvTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        StepButton("+", "${tagPrefix}_plus") { onChange((value + 1).coerceIn(min, max)) }
    }
}

@Composable
private fun StepButton(symbol: String, testTag: String, onClick: () -> Unit) {
    TvFocusableCard(
        onClick = onClick,
        modifier = Modifier
            .width(40.dp)
            .height(32.dp),
        shapeRadius = 8.dp,
        focusedBorderColor = tvCyanFocus,
        testTag = testTag
    ) { isFocused ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(symbol, color = if (isFocused) tvCyanFocus else tvTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// Button-like card; primary is amber with dark text
@Composable
private fun ActionCard(
    label: String,
    testTag: String,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Disabled wins over primary, so a disabled primary card loses its amber.
    val bg = when {
        !enabled -> tvSurfaceVariant
        primary -> tvAmberPrimary
        else -> tvSurface
    }
    // Amber focus and border apply only to an enabled primary card; all other cards use the
    // highlight colour.
    TvFocusableCard(
        onClick = onClick,
        modifier = modifier.height(38.dp),
        enabled = enabled,
        shapeRadius = 10.dp,
        normalBgColor = bg,
        focusedBgColor = if (primary && enabled) tvAmberPrimary else tvCardHighlight,
        normalBorderColor = if (primary && enabled) tvAmberPrimary else tvBorder,
        focusedBorderColor = tvCyanFocus,
        testTag = testTag
    ) {
        // Wraps the label, so an unweighted card stays as wide as its text; centred in wider ones
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxHeight()
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            // The text colour follows the same order as the background: muted when disabled, dark
            // on a primary card, light otherwise.
            Text(
                text = label,
                color = when {
                    !enabled -> tvTextMuted
                    primary -> tvBackground
                    else -> tvTextPrimary
                },
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}
