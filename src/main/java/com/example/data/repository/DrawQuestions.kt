/*
 * Gathers candidate questions from the wrong pool, the chosen source and, for server, local
 * top-ups, then removes duplicates and trims the list to count.
 */
package com.example.data.repository

import com.example.data.entity.QuestionEntity

/**
 * 题目抽取主入口。
 *
 *  - preferWrongPool=true：先从错题池抽取
 *  - 再从指定来源抽取
 *  - source="server"：再用 local 题目补齐
 *  - 最后按题干去重并取前 count 道
 */
internal suspend fun AppRepository.drawQuestions(
    preferWrongPool: Boolean,
    grade: Int,
    subjects: List<String>,
    count: Int,
    source: String,
    difficulty: String
): List<QuestionEntity> {
    val result = mutableListOf<QuestionEntity>()
    if (preferWrongPool) {
        result.addAll(drawWrongPool(grade, subjects, count, source))
    }
    result.addAll(drawFromSource(grade, subjects, count, source, difficulty))
    if (source == "server") {
        result.addAll(drawFromSource(grade, subjects, count, "local", difficulty))
    }
    // distinctBy keeps the first item for each question text, so wrong-pool picks beat later
    // duplicates; 4 wrong plus 10 server with 2 repeats leaves 12, which is cut to 10.
    return result.distinctBy { it.question }.take(count)
}
