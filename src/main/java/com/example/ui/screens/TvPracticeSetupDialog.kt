/*
 * Shows a full-screen TV modal where the learner picks grade, subject scope, difficulty and
 * question count, then passes those four values to a caller-supplied start callback. Two overloads
 * of TvPracticeSetupDialog build different layouts with their own option sets: one is seeded from
 * a saved grade, a subject CSV and a difficulty, the other from an optional active grade and the
 * caller's subject list. Each overload keeps its choices in remembered Compose state, and each
 * option card writes one state value, so recomposition refreshes highlights and summary labels.
 * The caller hears of the choices only when a start card fires onStartPractice; cancel, Back in
 * the first overload, or a backdrop tap in the second calls onDismiss instead. Small private
 * helpers at the end wrap state reads, state writes and card bodies.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TvFocusableCard
import com.example.ui.theme.tvAmberContainer
import com.example.ui.theme.tvAmberPrimary
import com.example.ui.theme.tvBackground
import com.example.ui.theme.tvBorder
import com.example.ui.theme.tvCardHighlight
import com.example.ui.theme.tvCyanContainer
import com.example.ui.theme.tvCyanFocus
import com.example.ui.theme.tvGlassBorder
import com.example.ui.theme.tvSurface
import com.example.ui.theme.tvSurfaceVariant
import com.example.ui.theme.tvTextMuted
import com.example.ui.theme.tvTextPrimary
import com.example.ui.theme.tvTextSecondary
import kotlinx.coroutines.delay

/**
 * Setup dialog seeded from stored values. The grade is clamped into 0..6, so 9 becomes 6 and -1
 * becomes 0, and 0 is the first option in the grade row. All remembered state is created once with
 * no keys, so different initial values passed by the caller later do not change the visible
 * selection. Choices are reported only through onStartPractice.
 */
@Composable
fun TvPracticeSetupDialog(
    initialGrade: Int,
    initialSubjectsCsv: String,
    initialDifficulty: String,
    onStartPractice: (
        grade: Int,
        subjects: List<String>,
        difficulty: String,
        questionCount: Int
    ) -> Unit,
    onDismiss: () -> Unit
) {
    // Back key closes the dialog
    BackHandler(enabled = true) {
        // While this dialog is composed, its enabled handler takes the Back press, so Back closes
        // the dialog through onDismiss and reports no selection.
        onDismiss()
    }

    // State initialization
    val selectedGrade = remember { mutableIntStateOf(initialGrade.coerceIn(0, 6)) }
    // A blank difficulty falls back to "medium". Any other non-blank value is kept as is: for
    // "expert", no difficulty card is highlighted, the summary shows the else-branch label, and
    // "expert" itself is passed to onStartPractice.
    val selectedDifficulty = remember { mutableStateOf(if (initialDifficulty.isNotBlank()) initialDifficulty else "medium") }
    // The CSV is reduced to one of four modes. The mode, not the list, is what is held in state,
    // and effectiveSubjects is rebuilt from it on each recomposition.
    val subjectMode = remember {
        // Split entries are not trimmed, so "CHINESE, MATH" yields "CHINESE" and " MATH", and the
        // second matches no key. An empty CSV gives a single blank entry that the filter drops,
        // leaving an empty list.
        val list = initialSubjectsCsv.split(",").filter { it.isNotBlank() }
        // Three or more non-blank entries select ALL whatever they contain, so "A,B,C" also gives
        // ALL.
        val mode = if (list.size >= 3) "ALL" else {
            // Shorter lists are matched in a fixed priority order. "MATH,ENGLISH" gives MATH,
            // "ENGLISH,CHINESE" gives CHINESE, and an empty or unrecognised list falls to ALL.
            when {
                list.contains("CHINESE") -> "CHINESE"
                list.contains("MATH") -> "MATH"
                list.contains("ENGLISH") -> "ENGLISH"
                else -> "ALL"
            }
        }
        mutableStateOf(mode)
    }
    // The count always starts at 10, which is one of the count options, so one count card is
    // highlighted from the first frame.
    val selectedCount = remember { mutableIntStateOf(10) }

    // Auto focus the header start button when mounted
    val startBtnRequester = remember { FocusRequester() }
    // The option column scrolls with this state when the dialog is taller than the screen, so the
    // bottom start card can still be reached.
    val scrollState = rememberScrollState()
    // Because it is keyed on Unit, the effect runs once when the dialog enters composition. It is
    // cancelled if the dialog leaves composition before the delay ends.
    LaunchedEffect(Unit) {
        // The short wait gives the header start card time to be laid out and to attach
        // startBtnRequester before focus is requested.
        delay(120)
        // A focus request made before the requester is attached throws. Catching it lets the
        // dialog open without preset focus instead of failing the effect.
        try {
            startBtnRequester.requestFocus()
        } catch (e: Exception) {
            // Silently ignore focus errors on transition
        }
    }

    // Calculate selected subjects list based on mode
    val effectiveSubjects = when (subjectMode.value) {
        "CHINESE" -> listOf("CHINESE")
        "MATH" -> listOf("MATH")
        "ENGLISH" -> listOf("ENGLISH")
        else -> listOf("CHINESE", "MATH", "ENGLISH")
    }

    // Summary labels for the selected grade and difficulty
    val gradeStr = if (selectedGrade.intValue == 0) "幼小衔接" else "${selectedGrade.intValue} 年级"
    // Any value other than "easy" or "hard" gets the medium label here, including unrecognised
    // keys. gradeStr above maps 0 to its own label and n to "n 年级", so 3 gives "3 年级".
    val diffStr = when (selectedDifficulty.value) {
        "easy" -> "基础巩固"
        "hard" -> "思维拔高"
        else -> "标准适中"
    }

    // Modal overlay
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.82f))
            .padding(horizontal = 28.dp, vertical = 8.dp)
            .testTag("tv_practice_setup_dialog"),
        contentAlignment = Alignment.Center
    ) {
        // Dialog card: 96% of the available width
        Box(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .background(tvBackground, RoundedCornerShape(18.dp))
                .border(1.5.dp, tvBorder, RoundedCornerShape(18.dp))
                .padding(horizontal = 24.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The header row and the four option sections scroll together as one column, with 8 dp
            // between them.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Header row: icon, title, summary and remote hints, then action buttons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The left group holds the icon badge and the title block. SpaceBetween on the
                    // parent row pushes the action buttons to the right edge.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // A 36 dp circular badge whose 1.5 dp ring is drawn by a border on the
                        // same CircleShape.
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .background(tvCyanContainer, CircleShape)
                                .border(1.5.dp, tvCyanFocus, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // The icon is tinted to match the ring, and its content description is
                            // the text accessibility services read.
                            Icon(
                                imageVector = Icons.Default.School,
                                contentDescription = "Quiz Practice",
                                modifier = Modifier.size(20.dp),
                                tint = tvCyanFocus
                            )
                        }
                        
                        Spacer(Modifier.width(10.dp))
                        
                        Column(horizontalAlignment = Alignment.Start) {
                            // The title and the summary chip share a row, so the chip sits
                            // directly after the title text.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = "进入答题模式 · 自主练习",
                                    color = tvTextPrimary,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                
                                Spacer(Modifier.width(8.dp))
                                
                                // Compact one-liner curriculum summary
                                Box(
                                    modifier = Modifier
                                        .background(tvAmberContainer, RoundedCornerShape(6.dp))
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                ) {
                                    // This chip reads grade, difficulty and count, so it
                                    // recomposes when any of them changes; the subject mode is not
                                    // shown. For example, grade 0, "hard" and 15 show the grade-0
                                    // label, the hard label and 共15题.
                                    Text(
                                        text = "$gradeStr · $diffStr · 共${selectedCount.intValue}题",
                                        color = tvAmberPrimary,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                            
                            // Compact Remote Directional Tips
                            Text(
                                text = "遥控器方向键选择年级、科目与难度，点击【立即开始答题】开始做题",
                                color = tvTextMuted,
                                fontSize = 11.sp
                            )
                        }
                    }

                    // Header action buttons: start and cancel
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Header start card. It carries startBtnRequester, so the launch effect
                        // focuses it. Its lambda captures effectiveSubjects from the current
                        // composition, and a subject change recomposes the dialog and rebuilds the
                        // lambda, so a click always sends the latest list.
                        TvFocusableCard(
                            onClick = {
                                onStartPractice(
                                    selectedGrade.intValue,
                                    effectiveSubjects,
                                    selectedDifficulty.value,
                                    selectedCount.intValue
                                )
                            },
                            modifier = Modifier
                                .height(38.dp)
                                .focusRequester(startBtnRequester),
                            shapeRadius = 10.dp,
                            normalBgColor = tvAmberPrimary,
                            focusedBgColor = tvAmberPrimary,
                            normalBorderColor = Color.Transparent,
                            focusedBorderColor = tvCyanFocus,
                            testTag = "practice_header_start_btn"
                        ) {
                            // fillMaxHeight takes the card's 38 dp height so the label is
                            // vertically centered. The width follows the text plus 14 dp on each
                            // side.
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .padding(horizontal = 14.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // The button text repeats the current count; choosing the last
                                // count card makes it show 20.
                                Text(
                                    text = "立即开始答题 (${selectedCount.intValue}题)",
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        // Cancel only calls onDismiss, and no selection is reported.
                        TvFocusableCard(
                            onClick = onDismiss,
                            modifier = Modifier.height(38.dp),
                            shapeRadius = 10.dp,
                            normalBgColor = tvSurface,
                            focusedBgColor = tvCardHighlight,
                            testTag = "practice_cancel_btn"
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .padding(horizontal = 14.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "取消",
                                    color = tvTextPrimary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }

                // Grade selection
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Section numbers set the visual order only. Any of the four choices can be
                    // changed at any time before starting.
                    Text(
                        text = "1. 选择练习年级：",
                        color = tvTextPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    
                    // Each of the seven grade cards has weight 1f, so they split the width equally
                    // after six 6 dp gaps.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The grades 0..6 match the clamp applied to initialGrade, so the starting
                        // grade always has a matching card.
                        val gradeOptions = listOf(
                            0 to "幼小衔接",
                            1 to "一年级",
                            2 to "二年级",
                            3 to "三年级",
                            4 to "四年级",
                            5 to "五年级",
                            6 to "六年级"
                        )
                        
                        gradeOptions.forEach { (grade, label) ->
                            val isSelected = selectedGrade.intValue == grade
                            // A click only sets the grade. Selection is shown through normal
                            // colors, and the focused look comes from TvFocusableCard defaults.
                            // Test tags embed the grade number, as in practice_grade_3.
                            TvFocusableCard(
                                onClick = { selectedGrade.intValue = grade },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(32.dp),
                                shapeRadius = 8.dp,
                                normalBgColor = if (isSelected) tvCyanContainer else tvSurface,
                                normalBorderColor = if (isSelected) tvCyanFocus else tvBorder,
                                testTag = "practice_grade_$grade"
                            ) {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Selected cards use white bold text, and the others use the
                                    // primary text color at normal weight.
                                    Text(
                                        text = label,
                                        color = if (isSelected) Color.White else tvTextPrimary,
                                        fontSize = 11.sp,
                                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                    )
                                }
                            }
                        }
                    }
                }

                // Subject selection
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = "2. 选择练习科目：",
                        color = tvTextPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    
                    // The four subject cards share the width equally, with 8 dp gaps.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // These keys are the same strings used by the subjectMode initializer and
                        // by effectiveSubjects. A key added only here would fall to the
                        // all-subjects list in effectiveSubjects.
                        val subjectOptions = listOf(
                            "ALL" to "全科综合 (语数英)",
                            "CHINESE" to "语文专项",
                            "MATH" to "数学专项",
                            "ENGLISH" to "英语专项"
                        )
                        
                        subjectOptions.forEach { (key, label) ->
                            val isSelected = subjectMode.value == key
                            // Picking a subject replaces the mode. effectiveSubjects is recomputed
                            // on the next recomposition, so both start cards pick up the change.
                            TvFocusableCard(
                                onClick = { subjectMode.value = key },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(32.dp),
                                shapeRadius = 8.dp,
                                normalBgColor = if (isSelected) tvAmberContainer else tvSurface,
                                normalBorderColor = if (isSelected) tvAmberPrimary else tvBorder,
                                testTag = "practice_sub_$key"
                            ) {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = label,
                                        color = if (isSelected) Color.White else tvTextPrimary,
                                        fontSize = 11.sp,
                                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                    )
                                }
                            }
                        }
                    }
                }

                // Difficulty selection
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Difficulty section; its keys are the lowercase strings that the initializer
                    // and diffStr compare against.
                    Text(
                        text = "3. 选择题目难度：",
                        color = tvTextPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each Triple holds the stored key, the card title and a smaller hint
                        // line.
                        val difficultyOptions = listOf(
                            Triple("easy", "基础巩固 (简单)", "基础概念 · 口算生字"),
                            Triple("medium", "标准适中 (同步)", "课标核心 · 同步考点"),
                            Triple("hard", "思维拔高 (挑战)", "奥数思维 · 综合应用")
                        )
                        
                        difficultyOptions.forEach { (key, label, hint) ->
                            val isSelected = selectedDifficulty.value == key
                            // Difficulty cards are 36 dp tall, a little taller than the other
                            // option cards, because they hold two lines of text.
                            TvFocusableCard(
                                onClick = { selectedDifficulty.value = key },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(36.dp),
                                shapeRadius = 8.dp,
                                normalBgColor = if (isSelected) tvCyanContainer else tvSurface,
                                normalBorderColor = if (isSelected) tvCyanFocus else tvBorder,
                                testTag = "practice_diff_$key"
                            ) {
                                // The Column centers the title and the hint together inside the
                                // card.
                                Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Text(
                                        text = label,
                                        color = if (isSelected) Color.White else tvTextPrimary,
                                        fontSize = 10.sp,
                                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                    )
                                    // On a selected card the hint is white at 85% alpha; on the
                                    // others it is muted.
                                    Text(
                                        text = hint,
                                        color = if (isSelected) Color.White.copy(alpha = 0.85f) else tvTextMuted,
                                        fontSize = 8.sp
                                    )
                                }
                            }
                        }
                    }
                }

                // Question count
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = "4. 选择练习题量：",
                        color = tvTextPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The count value drives the selection here and the numbers in the header
                        // chip and in both start cards.
                        val countOptions = listOf(
                            5 to "5 题 (快速小测)",
                            10 to "10 题 (标准练习)",
                            15 to "15 题 (深度巩固)",
                            20 to "20 题 (满分挑战)"
                        )
                        
                        countOptions.forEach { (count, label) ->
                            val isSelected = selectedCount.intValue == count
                            // A selected count card uses a surface-variant background with an
                            // amber border, unlike the cyan style of the grade and difficulty
                            // cards.
                            TvFocusableCard(
                                onClick = { selectedCount.intValue = count },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(30.dp),
                                shapeRadius = 8.dp,
                                normalBgColor = if (isSelected) tvSurfaceVariant else tvSurface,
                                normalBorderColor = if (isSelected) tvAmberPrimary else tvBorder,
                                testTag = "practice_count_$count"
                            ) {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = label,
                                        color = if (isSelected) Color.White else tvTextPrimary,
                                        fontSize = 11.sp,
                                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                    )
                                }
                            }
                        }
                    }
                }

                // This 2 dp spacer adds to the column's 8 dp spacing above the bottom card.
                Spacer(Modifier.height(2.dp))

                // Bottom start button
                TvFocusableCard(
                    onClick = {
                        onStartPractice(
                            selectedGrade.intValue,
                            effectiveSubjects,
                            selectedDifficulty.value,
                            selectedCount.intValue
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(42.dp),
                    shapeRadius = 10.dp,
                    normalBgColor = tvAmberPrimary,
                    focusedBgColor = tvAmberPrimary,
                    normalBorderColor = Color.Transparent,
                    focusedBorderColor = tvCyanFocus,
                    testTag = "practice_start_btn"
                ) {
                    // The bottom card makes the same call as the header start card with the same
                    // four values, so either card starts the same session.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        // Full summary text. Grade 2, "easy" and 5 give the start label, "2 年级",
                        // the easy label and 共5题.
                        Text(
                            text = "开始答题 · $gradeStr · $diffStr · 共${selectedCount.intValue}题",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Second setup dialog, built from an optional active grade and the caller's current subject list.
 * A null grade starts at 3. Other values are not clamped, so 0 or 7 leaves no grade card
 * highlighted, since the options are 1..6, and is still passed on. Difficulty starts at "Mixed",
 * scope at "All" and count at 10. A tap on the dimmed backdrop dismisses. This overload registers
 * no Back handler and makes no initial focus request.
 */
@Composable
fun TvPracticeSetupDialog(
    activeGrade: Int?,
    subjects: List<String>,
    onDismiss: () -> Unit,
    onStartPractice: (grade: Int, subjects: List<String>, difficulty: String, count: Int) -> Unit
) {
    var selectedGrade by remember { mutableIntStateOf(activeGrade ?: 3) }
    // The difficulty keys here are "Easy", "Mixed" and "Hard", capitalised unlike the lowercase
    // keys of the other overload. They are passed on exactly as shown on the cards.
    var selectedDifficulty by remember { mutableStateOf("Mixed") }
    // The cards only ever assign "All" or "Specific".
    var subjectMode by remember { mutableStateOf("All") } // "All" or "Specific"
    var selectedCount by remember { mutableIntStateOf(10) }

    // "All" sends a fixed four-subject list whatever the caller passed. "Specific" forwards the
    // caller's subjects list as given, so an empty list is sent empty.
    val effectiveSubjects = if (subjectMode == "All") listOf("数学", "语文", "英语", "科学") else subjects

    // The backdrop covers the screen, and its clickable calls onDismiss on a tap anywhere it
    // receives the click.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.8f))
            .clickable { onDismiss() },
        contentAlignment = Alignment.Center
    ) {
        // The card is 90% of the width inside 16 dp padding, with a faint gray fill and a
        // glass-toned border.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .padding(16.dp)
                .clickable(enabled = false) { },
            shape = RoundedCornerShape(24.dp),
            color = Color.Gray.copy(alpha = 0.1f),
            border = androidx.compose.foundation.BorderStroke(1.2.dp, tvGlassBorder)
        ) {
            // 24 dp separate the header, the action row and the two settings rows.
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                // Header Title
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = "⚡ 闪电智能随堂练",
                        color = tvCyanFocus,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text(
                        text = "立即启动大模型动态出题，提交让 AI 实时批改讲解。",
                        color = tvTextSecondary,
                        fontSize = 12.sp
                    )
                }

                // Actions
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel only dismisses. Its size follows the padded text, with a 44 dp
                    // minimum height.
                    TvFocusableCard(
                        onClick = onDismiss,
                        modifier = Modifier.heightIn(44.dp)
                    ) {
                        Text(
                            text = "取消",
                            color = tvTextSecondary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(14.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // The start card sends the current grade, the resolved subject list, the
                    // difficulty key and the count. Its content lambda ignores the focus flag.
                    TvFocusableCard(
                        onClick = {
                            onStartPractice(selectedGrade, effectiveSubjects, selectedDifficulty, selectedCount)
                        },
                        modifier = Modifier.heightIn(42.dp),
                        normalBgColor = tvCyanFocus,
                        focusedBgColor = tvCyanFocus,
                        normalBorderColor = Color.Transparent,
                        shapeRadius = 8.dp
                    ) { _ ->
                        Row(
                            modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The icon and label use the background color so they contrast with
                            // the cyan fill.
                            Icon(Icons.Default.PlayArrow, contentDescription = "Start", modifier = Modifier.size(18.dp), tint = tvBackground)
                            Spacer(modifier = Modifier.width(4.dp))
                            // A count of 15 shows "立即开始答题 (15 题)".
                            Text("立即开始答题 ($selectedCount 题)", color = tvBackground, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                // Settings Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Grade Selector
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = "年级",
                            color = tvTextSecondary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The six grade cards share the grade column equally, 4 dp apart.
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The labels are what is shown, and the paired numbers 1..6 are what
                            // gets stored. There is no grade 0 option here.
                            listOf("G1" to 1, "G2" to 2, "G3" to 3, "G4" to 4, "G5" to 5, "G6" to 6).forEach { (gLabel, gVal) ->
                                val isSel = selectedGrade == gVal
                                // The content lambda receives isFocused from TvFocusableCard, and
                                // the label color below uses it.
                                TvFocusableCard(
                                    onClick = { selectedGrade = gVal },
                                    normalBgColor = if (isSel) tvGlassBorder else Color.Transparent,
                                    normalBorderColor = if (isSel) tvCyanFocus else tvGlassBorder,
                                    modifier = Modifier.weight(1f).height(36.dp)
                                ) { isFocused ->
                                    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                        // The label turns cyan when the card is selected or when
                                        // isFocused is true, so an unselected card still shows
                                        // focus. Bold marks only the selected card.
                                        Text(gLabel, color = if (isSel || isFocused) tvCyanFocus else tvTextPrimary, fontSize = 12.sp, fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium)
                                    }
                                }
                            }
                        }
                    }

                    // Subject Selector
                    Column(
                        modifier = Modifier.weight(1.5f),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The subject column is weighted 1.5 against the grade column's 1. It
                        // therefore takes 1.5 / 2.5 = 60% of the row width left after the 16 dp
                        // gap.
                        Text(
                            text = "学科范围",
                            color = tvTextSecondary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Choosing "Specific" makes effectiveSubjects forward the caller's
                            // list. Choosing "All" restores the fixed four.
                            listOf("All" to "全学科自动轮询", "Specific" to "当前侧边栏选中").forEach { (subKey, subName) ->
                                val isSel = subjectMode == subKey
                                TvFocusableCard(
                                    onClick = { subjectMode = subKey },
                                    normalBgColor = if (isSel) tvGlassBorder else Color.Transparent,
                                    normalBorderColor = if (isSel) tvAmberPrimary else tvGlassBorder,
                                    modifier = Modifier.weight(1f).height(36.dp)
                                ) { isFocused ->
                                    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                        // Same color rule as the grade cards, but in amber for the
                                        // subject scope.
                                        Text(subName, color = if (isSel || isFocused) tvAmberPrimary else tvTextPrimary, fontSize = 12.sp, fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium)
                                    }
                                }
                            }
                        }
                    }
                }

                // Second settings row; the difficulty and count columns get equal weight.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Difficulty Selector
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = "难度",
                            color = tvTextSecondary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Each string is both the stored key and the visible label.
                            listOf("Easy", "Mixed", "Hard").forEach { diff ->
                                val isSel = selectedDifficulty == diff
                                TvFocusableCard(
                                    onClick = { selectedDifficulty = diff },
                                    normalBgColor = if (isSel) tvGlassBorder else Color.Transparent,
                                    normalBorderColor = if (isSel) tvCyanFocus else tvGlassBorder,
                                    modifier = Modifier.weight(1f).height(36.dp)
                                ) { isFocused ->
                                    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                        // Cyan when selected or when isFocused is true, with bold
                                        // only for the selected card.
                                        Text(diff, color = if (isSel || isFocused) tvCyanFocus else tvTextPrimary, fontSize = 12.sp, fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium)
                                    }
                                }
                            }
                        }
                    }

                    // Question Count Selector
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = "题目数量",
                            color = tvTextSecondary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The same four counts as the first overload. The number itself is the
                            // stored value.
                            listOf(5, 10, 15, 20).forEach { countItem ->
                                val isSel = selectedCount == countItem
                                TvFocusableCard(
                                    onClick = { selectedCount = countItem },
                                    normalBgColor = if (isSel) tvGlassBorder else Color.Transparent,
                                    normalBorderColor = if (isSel) tvAmberPrimary else tvGlassBorder,
                                    modifier = Modifier.weight(1f).height(36.dp)
                                ) { isFocused ->
                                    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                        // A count of 20 shows "20 题", in amber when selected or
                                        // when isFocused is true.
                                        Text("$countItem 题", color = if (isSel || isFocused) tvAmberPrimary else tvTextPrimary, fontSize = 12.sp, fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Forwards to setSelectedDifficulty, swapping the arguments into the setter's order. Writing the
 * state recomposes everything that read it.
 */
private fun difficultyChipClick(dKey: String, selectedDifficulty: MutableState<String>) = setSelectedDifficulty(selectedDifficulty, dKey)

/**
 * Card body for a difficulty option, laid out as one centered row with the name first and a muted
 * "· description" after it. The BoxScope receiver means it can only be called inside a Box scope,
 * such as a Box content lambda.
 */
@Composable
private fun BoxScope.difficultyCardContent(isSel: Boolean, dName: String, dDesc: String, isFocused: Boolean) {
    Row(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 0.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // Bold marks the selected card and medium weight the rest. Focus changes only the color.
        val weight = if (isSel) FontWeight.Bold else FontWeight.Medium
        Text(dName, color = if (isSel || isFocused) tvCyanFocus else tvTextPrimary, fontSize = 12.sp, fontWeight = weight)
        Spacer(modifier = Modifier.width(6.dp))
        // maxLines = 1 keeps a long description on one line, so the row does not grow taller.
        Text("· $dDesc", color = tvTextMuted, fontSize = 10.sp, maxLines = 1)
    }
}
/**
 * Forwards to setSelectedCount with the arguments swapped, in the same way difficultyChipClick
 * does for difficulty.
 */
private fun countChipClick(cVal: Int, selectedCount: MutableIntState) = setSelectedCount(selectedCount, cVal)

/**
 * Card body for a count option. Its color and weight rules match the inline count cards above.
 */
@Composable
private fun BoxScope.countCardContent(isSel: Boolean, cLabel: String, isFocused: Boolean) {
    val weight = if (isSel) FontWeight.Bold else FontWeight.Medium
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(cLabel, color = if (isSel || isFocused) tvAmberPrimary else tvTextPrimary, fontSize = 11.sp, fontWeight = weight)
    }
}
/**
 * Reads the three state holders through the accessor helpers when the click happens, so the
 * callback gets the values current at that moment, not those from when the lambda was built. The
 * subjects arrive already resolved.
 */
private fun startPracticeClick(onStartPractice: (grade: Int, subjects: List<String>, difficulty: String, count: Int) -> Unit,
                        effectiveSubjects: List<String>, selectedGrade: MutableIntState, selectedDifficulty: MutableState<String>, selectedCount: MutableIntState) {
    onStartPractice(selectedGradeValue(selectedGrade), effectiveSubjects, selectedDifficultyValue(selectedDifficulty), selectedCountValue(selectedCount))
}

/**
 * Start card body. selectedCount is read through selectedCountValue during composition, so a count
 * change recomposes this text.
 */
@Composable
private fun BoxScope.startCardContent(gradeText: String, diffText: String, selectedCount: MutableIntState) {
    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.PlayArrow, "Start", modifier = Modifier.size(20.dp), tint = tvBackground)
        Spacer(modifier = Modifier.width(6.dp))
        // Grade text "3 年级", difficulty "Hard" and count 10 give "🚀 开始答题 (3 年级 · Hard · 共 10 题)".
        Text("🚀 开始答题 ($gradeText · $diffText · 共 ${selectedCountValue(selectedCount)} 题)", color = tvBackground, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Setting .value on Compose state schedules recomposition of every scope that read it.
 */
private fun setSelectedDifficulty(selectedDifficulty: MutableState<String>, key: String) { selectedDifficulty.value = key }
/**
 * Setting .intValue on the int state stores the primitive directly and notifies readers in the
 * same way.
 */
private fun setSelectedCount(selectedCount: MutableIntState, count: Int) { selectedCount.intValue = count }
/**
 * Called during composition, these accessors subscribe the calling scope to the state. Called from
 * a click handler, they only return the current value.
 */
private fun selectedGradeValue(selectedGrade: MutableIntState): Int = selectedGrade.intValue
private fun selectedDifficultyValue(selectedDifficulty: MutableState<String>): String = selectedDifficulty.value
private fun selectedCountValue(selectedCount: MutableIntState): Int = selectedCount.intValue
