package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.tvAmberPrimary
import com.example.ui.theme.tvBackground
import com.example.ui.theme.tvCyanFocus
import com.example.ui.theme.tvGlassBorder
import com.example.ui.theme.tvTextPrimary
import com.example.ui.theme.tvTextSecondary

/**
 * Full-screen practice setup overlay. The choices are only reported through onStartPractice, and
 * this composable never closes itself, so the caller must hide it on both callbacks.
 */
@Composable
fun TvPracticeSetupDialog(
    activeGrade: Int?,
    subjects: List<String>,
    onDismiss: () -> Unit,
    onStartPractice: (grade: Int, subjects: List<String>, difficulty: String, count: Int) -> Unit
) {
    // remember has no key, so a later change to activeGrade does not reset the choice. A null
    // grade falls back to 3, and a grade outside 1..6 leaves no chip highlighted but is still
    // passed on.
    var selectedGrade by remember { mutableIntStateOf(activeGrade ?: 3) }
    // Must equal one of the strings in the difficulty list below, or no difficulty chip starts out
    // highlighted.
    var selectedDifficulty by remember { mutableStateOf("Mixed") }
    // Compared against the "All" and "Specific" keys of the subject chips. A value matching
    // neither is treated like "Specific" by effectiveSubjects.
    var subjectMode by remember { mutableStateOf("All") } // "All" or "Specific"
    // Must be one of 5, 10, 15 or 20, or no count chip starts out highlighted.
    var selectedCount by remember { mutableIntStateOf(10) }

    // "All" ignores the subjects argument and always sends these four fixed names. Any other mode
    // sends subjects exactly as given, even an empty list. This is recomputed on each
    // recomposition, so it follows the latest subjects.
    val effectiveSubjects = if (subjectMode == "All") listOf("数学", "语文", "英语", "科学") else subjects

    // Tapping the dimmed area outside the panel dismisses the dialog, the same as the cancel
    // button.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.8f))
            .clickable { onDismiss() },
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .padding(16.dp)
                .clickable(enabled = false) { },
            shape = RoundedCornerShape(24.dp),
            color = Color.Gray.copy(alpha = 0.1f),
            border = androidx.compose.foundation.BorderStroke(1.2.dp, tvGlassBorder)
        ) {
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
                    TvFocusableIconButton(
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
                    // The lambda reads the state when it is clicked, so it sends whatever is
                    // selected at that moment. It does not call onDismiss.
                    TvFocusableCard(
                        onClick = {
                            onStartPractice(selectedGrade, effectiveSubjects, selectedDifficulty, selectedCount)
                        },
                        modifier = Modifier.heightIn(42.dp),
                        containerColor = tvCyanFocus,
                        selectedColor = tvCyanFocus,
                        borderUnfocused = null,
                        borderSelected = null,
                        shape = RoundedCornerShape(8.dp),
                        isCardButton = false
                    ) { _ ->
                        Row(
                            modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.PlayArrow, contentDescription = "Start", modifier = Modifier.size(18.dp), tint = tvBackground)
                            Spacer(modifier = Modifier.width(4.dp))
                            // Recomposes with selectedCount, so the label always shows the count
                            // that would be sent.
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
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Only grades 1 to 6 can be chosen here. The label is only for
                            // display, and the number is what gets stored and sent.
                            listOf("G1" to 1, "G2" to 2, "G3" to 3, "G4" to 4, "G5" to 5, "G6" to 6).forEach { (gLabel, gVal) ->
                                val isSel = selectedGrade == gVal
                                TvFocusableCard(
                                    onClick = { selectedGrade = gVal },
                                    selected = isSel,
                                    containerColor = Color.Transparent,
                                    selectedColor = tvGlassBorder,
                                    borderSelected = androidx.compose.foundation.BorderStroke(1.dp, tvCyanFocus),
                                    modifier = Modifier.weight(1f).height(36.dp)
                                ) { isFocused ->
                                    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                        // A chip is drawn in the accent color when it is selected
                                        // or has focus. Bold marks selection alone, so on a TV a
                                        // focused chip can be told apart from the chosen one.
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
                        Text(
                            text = "学科范围",
                            color = tvTextSecondary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // These keys are the values stored in subjectMode. The first one must
                            // stay "All" to match the check in effectiveSubjects.
                            listOf("All" to "全学科自动轮询", "Specific" to "当前侧边栏选中").forEach { (subKey, subName) ->
                                val isSel = subjectMode == subKey
                                TvFocusableCard(
                                    onClick = { subjectMode = subKey },
                                    selected = isSel,
                                    containerColor = Color.Transparent,
                                    selectedColor = tvGlassBorder,
                                    borderSelected = androidx.compose.foundation.BorderStroke(1.dp, tvAmberPrimary),
                                    modifier = Modifier.weight(1f).height(36.dp)
                                ) { isFocused ->
                                    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                        Text(subName, color = if (isSel || isFocused) tvAmberPrimary else tvTextPrimary, fontSize = 12.sp, fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium)
                                    }
                                }
                            }
                        }
                    }
                }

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
                            // Each string is both the chip label and the difficulty passed to
                            // onStartPractice, so renaming one changes what the caller receives.
                            listOf("Easy", "Mixed", "Hard").forEach { diff ->
                                val isSel = selectedDifficulty == diff
                                TvFocusableCard(
                                    onClick = { selectedDifficulty = diff },
                                    selected = isSel,
                                    containerColor = Color.Transparent,
                                    selectedColor = tvGlassBorder,
                                    borderSelected = androidx.compose.foundation.BorderStroke(1.dp, tvCyanFocus),
                                    modifier = Modifier.weight(1f).height(36.dp)
                                ) { isFocused ->
                                    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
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
                            // The only counts offered. The number shown on a chip is exactly the
                            // count passed to onStartPractice.
                            listOf(5, 10, 15, 20).forEach { countItem ->
                                val isSel = selectedCount == countItem
                                TvFocusableCard(
                                    onClick = { selectedCount = countItem },
                                    selected = isSel,
                                    containerColor = Color.Transparent,
                                    selectedColor = tvGlassBorder,
                                    borderSelected = androidx.compose.foundation.BorderStroke(1.dp, tvAmberPrimary),
                                    modifier = Modifier.weight(1f).height(36.dp)
                                ) { isFocused ->
                                    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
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
