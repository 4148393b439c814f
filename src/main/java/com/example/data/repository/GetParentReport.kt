/*
 * Assembles a parent report from a rolling window of daily answer stats plus today's counts, watch
 * time, the top five wrong items and weak points.
 */
package com.example.data.repository

import com.example.data.entity.SettingsEntity
import com.example.data.model.ParentReport

/** 家长报告 */
internal suspend fun AppRepository.getParentReport(days: Int, settings: SettingsEntity): ParentReport {
    // Clamps the window, so 0 becomes 1 and 45 becomes 30; a 7-day window reaches 604,800,000 ms
    // back from now.
    val safeDays = days.coerceIn(1, 30)
    val startDate = System.currentTimeMillis() - safeDays.toLong() * 24L * 60L * 60L * 1000L
    // Today's counts start from the offset-adjusted start of the day, not from startDate.
    val todayStart = getTodayStartTimestamp(settings.serverTimeOffsetMs)
    val todayRecords = answerRecordDao.getRecordsSince(todayStart)
    val dailyStats = answerRecordDao.getDailyStats(startDate)
    return ParentReport(
        days = dailyStats,
        todayWatchedSeconds = settings.todayWatchedSeconds,
        todayCorrect = todayRecords.count { it.isCorrect },
        todayTotal = todayRecords.size,
        wrongTop = wrongQuestionDao.getWrongItems(5),
        weakPoints = answerRecordDao.getWrongKnowledgePoints(startDate, 5)
    )
}
