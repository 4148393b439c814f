package com.example.data.model

/** 家长端统计报告数据 */
data class ParentReport(
    val days: List<DailyAnswerStat>,
    val todayWatchedSeconds: Long,
    val todayCorrect: Int,
    val todayTotal: Int,
    val wrongTop: List<WrongQuestionRow>,
    val weakPoints: List<KnowledgePointStat>
)
