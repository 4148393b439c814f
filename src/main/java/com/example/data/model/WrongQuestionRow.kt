package com.example.data.model

/** 错题本一行展示 */
data class WrongQuestionRow(
    val questionId: Long,
    val question: String,
    val subject: String,
    val grade: Int,
    val wrongCount: Int,
    val lastWrongAt: Long
)
