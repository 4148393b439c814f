/*
 * Room DAO for the wrong_questions table, which keeps a miss count and last-miss time for each
 * questionId. recordWrong reads any existing entry and then upserts it with a higher count. The
 * list and count queries give entries with the newest miss first. pruneOrphans removes entries
 * whose question is gone from questions.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.entity.WrongQuestionEntity
import com.example.data.model.WrongQuestionRow
import kotlinx.coroutines.flow.Flow

@Dao
interface WrongQuestionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: WrongQuestionEntity)

    @Query("SELECT * FROM wrong_questions ORDER BY lastWrongAt DESC")
    fun getWrongQuestionsFlow(): Flow<List<WrongQuestionEntity>>

    @Query("SELECT * FROM wrong_questions WHERE questionId = :questionId LIMIT 1")
    suspend fun getWrongQuestion(questionId: Long): WrongQuestionEntity?

    @Query("SELECT wq.questionId AS questionId, q.question AS question, q.source AS source, wq.wrongCount AS wrongCount, wq.lastWrongAt AS lastWrongAt FROM wrong_questions wq INNER JOIN questions q ON wq.questionId = q.id ORDER BY wq.lastWrongAt DESC LIMIT :limit")
    suspend fun getWrongItems(limit: Int = 100): List<WrongQuestionRow>

    @Query("SELECT COUNT(*) FROM wrong_questions")
    fun getWrongCountFlow(): Flow<Int>

    @Query("SELECT COUNT(*) FROM wrong_questions")
    suspend fun getWrongCount(): Int

    @Query("DELETE FROM wrong_questions WHERE questionId = :questionId")
    suspend fun resolveWrong(questionId: Long)

    @Query("DELETE FROM wrong_questions")
    suspend fun clearAll()

    @Query("DELETE FROM wrong_questions WHERE questionId NOT IN (SELECT id FROM questions)")
    suspend fun pruneOrphans()

    // Increments the wrong count for a question, creating the entry on first miss.
    suspend fun recordWrong(questionId: Long, now: Long) {
        // Ids of zero or below are ignored, so no entry is created for them.
        if (questionId <= 0L) return
        val existing = getWrongQuestion(questionId)
        // Example: an entry with count 2 is stored as 3 with lastWrongAt set to now, and a missing
        // entry starts at 1.
        upsert(WrongQuestionEntity(questionId = questionId, wrongCount = (existing?.wrongCount ?: 0) + 1, lastWrongAt = now))
    }
}
