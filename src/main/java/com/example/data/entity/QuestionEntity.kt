/*
 * Carries one question as plain values, with its answer options kept together as a single string
 * in optionsJson.
 */
package com.example.data.entity

/**
 * Grade, subject, question, optionsJson and correctAnswer have no default and must be passed;
 * createdAt takes the construction time in epoch milliseconds.
 */
data class QuestionEntity(
    val id: Long = 0,
    val grade: Int,
    val subject: String,
    val textbook: String = "人教版",
    val unit: String = "综合练习",
    val knowledgePoint: String = "常考知识点",
    val difficulty: String = "medium",
    val question: String,
    val optionsJson: String,
    val correctAnswer: String,
    val explanation: String = "",
    val isCustom: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val serverId: String? = null,
    val source: String = "local",
    val type: String = "single"
)
