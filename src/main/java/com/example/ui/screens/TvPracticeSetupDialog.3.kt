package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.tvAmberPrimary
import com.example.ui.theme.tvBackground
import com.example.ui.theme.tvCyanFocus
import com.example.ui.theme.tvTextMuted
import com.example.ui.theme.tvTextPrimary

private fun difficultyChipClick(dKey: String, selectedDifficulty: MutableState<String>) = setSelectedDifficulty(selectedDifficulty, dKey)

@Composable
private fun BoxScope.difficultyCardContent(isSel: Boolean, dName: String, dDesc: String, isFocused: Boolean) {
    Row(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 0.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        val weight = if (isSel) FontWeight.Bold else FontWeight.Medium
        // Cyan marks both the selected and the D-pad-focused chip, so colour alone can't tell them
        // apart; the bold weight above is what shows the selection.
        Text(dName, color = if (isSel || isFocused) tvCyanFocus else tvTextPrimary, fontSize = 12.sp, fontWeight = weight)
        Spacer(modifier = Modifier.width(6.dp))
        // One line only, so a long description is cut off instead of making the chip taller.
        Text("· $dDesc", color = tvTextMuted, fontSize = 10.sp, maxLines = 1)
    }
}
private fun countChipClick(cVal: Int, selectedCount: MutableIntState) = setSelectedCount(selectedCount, cVal)

@Composable
private fun BoxScope.countCardContent(isSel: Boolean, cLabel: String, isFocused: Boolean) {
    val weight = if (isSel) FontWeight.Bold else FontWeight.Medium
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Same rule as the difficulty chip, in amber: focus and selection share the colour, and
        // only the bold weight marks the selected count.
        Text(cLabel, color = if (isSel || isFocused) tvAmberPrimary else tvTextPrimary, fontSize = 11.sp, fontWeight = weight)
    }
}
private fun startPracticeClick(onStartPractice: (grade: Int, subjects: List<String>, difficulty: String, count: Int) -> Unit,
                        effectiveSubjects: List<String>, selectedGrade: MutableIntState, selectedDifficulty: MutableState<String>, selectedCount: MutableIntState) {
    // Grade, difficulty and count are read from their state holders at click time, so the latest
    // selection is sent, not one captured earlier.
    onStartPractice(selectedGradeValue(selectedGrade), effectiveSubjects, selectedDifficultyValue(selectedDifficulty), selectedCountValue(selectedCount))
}

@Composable
private fun BoxScope.startCardContent(gradeText: String, diffText: String, selectedCount: MutableIntState) {
    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.PlayArrow, "Start", modifier = Modifier.size(20.dp), tint = tvBackground)
        Spacer(modifier = Modifier.width(6.dp))
        // Grade and difficulty arrive as ready text, but the count is read here from its state
        // holder.
        Text("🚀 开始答题 ($gradeText · $diffText · 共 ${selectedCountValue(selectedCount)} 题)", color = tvBackground, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
