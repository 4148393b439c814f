package com.example.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * timestamp defaults to epoch milliseconds at construction, and id 0 lets Room assign the key.
 */
@Entity(tableName = "answer_records")
data class AnswerRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val questionId: Long,
    val questionText: String,
    val subject: String,
    val userAnswer: String,
    val isCorrect: Boolean,
    val timeSpentSeconds: Int,
    val timestamp: Long = System.currentTimeMillis(),
    // 知识点；历史数据为空串
    val knowledgePoint: String = "",
    // 题型；历史数据为 single
    val questionType: String = "single"
)
