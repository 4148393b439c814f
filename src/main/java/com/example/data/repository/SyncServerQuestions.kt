/*
 * Replaces the stored server questions with the published set in one transaction and keeps local
 * ids for questions still served, then prunes orphaned wrong entries. Errors become a failed
 * Result, while cancellation is rethrown.
 */
package com.example.data.repository

import androidx.room.withTransaction

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import com.example.domain.network.QuestionApiClient

import java.util.concurrent.CancellationException

/**
 * 同步已发布题目。
 *
 * 在事务中清理旧的服务器题目后插入新一批；
 * 然后调 pruneOrphans 清理无主错题。
 */
internal suspend fun AppRepository.syncServerQuestions(deviceUuid: String?): Result<Int> = withContext(Dispatchers.IO) {
    try {
        val questions = QuestionApiClient.fetchPublishedQuestions(deviceUuid = deviceUuid)
        // An empty fetch fails before the transaction, so the existing server questions stay
        // intact.
        if (questions.isEmpty()) {
            throw IllegalStateException("服务器暂无可用题目")
        }

        db.withTransaction {
            // Questions still served keep their local ids, so their wrong-pool entries survive.
            val keptIds = questionDao.getRandomFallbackQuestions("server", Int.MAX_VALUE)
                .mapNotNull { old -> old.serverId?.let { it to old.id } }.toMap()
            questionDao.deleteServerQuestions()
            // An incoming question whose serverId matches an old row, such as old id 12, is copied
            // with id 12; all other questions are inserted unchanged.
            questionDao.insertAll(questions.map { q -> q.serverId?.let(keptIds::get)?.let { q.copy(id = it) } ?: q })
        }
        wrongQuestionDao.pruneOrphans()
        Result.success(questions.size)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
