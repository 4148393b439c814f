/*
 * Room queries over answer_records: single inserts, recent lists, per-day correct and total
 * counts, most-missed knowledge points and live counts. Each time filter compares answerTime in
 * epoch milliseconds against a caller-supplied lower bound.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.entity.AnswerRecordEntity
import com.example.data.model.DailyAnswerStat
import com.example.data.model.KnowledgePointStat
import kotlinx.coroutines.flow.Flow

@Dao
interface AnswerRecordDao {
    /**
     * With IGNORE a conflicting row is skipped and the returned row id is -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(record: AnswerRecordEntity): Long

    @Query("SELECT * FROM answer_records ORDER BY answerTime DESC LIMIT :limit")
    fun getRecentRecords(limit: Int = 30): Flow<List<AnswerRecordEntity>>

    @Query("SELECT * FROM answer_records WHERE answerTime >= :sinceTimestamp ORDER BY answerTime ASC")
    suspend fun getRecordsSince(sinceTimestamp: Long): List<AnswerRecordEntity>

    /**
     * answerTime / 1000 turns milliseconds into whole seconds for strftime, and localtime groups
     * by the device's local day; days without answers produce no row.
     */
    @Query("""
        SELECT 
            strftime('%Y-%m-%d', answerTime / 1000, 'unixepoch', 'localtime') as dateStr,
            SUM(CASE WHEN isCorrect = 1 THEN 1 ELSE 0 END) as correctCount,
            COUNT(*) as totalCount
        FROM answer_records
        WHERE answerTime >= :sinceTimestamp
        GROUP BY dateStr
        ORDER BY dateStr ASC
    """)
    suspend fun getDailyStats(sinceTimestamp: Long): List<DailyAnswerStat>

    /**
     * Only wrong answers count, and rows with a null knowledgePoint fall into one group.
     */
    @Query("""
        SELECT knowledgePoint as point, COUNT(*) as count
        FROM answer_records
        WHERE isCorrect = 0 AND answerTime >= :sinceTimestamp
        GROUP BY knowledgePoint
        ORDER BY count DESC
        LIMIT :limit
    """)
    suspend fun getWrongKnowledgePoints(sinceTimestamp: Long, limit: Int = 5): List<KnowledgePointStat>

    /**
     * Both count queries return Flows that Room re-emits whenever answer_records changes.
     */
    @Query("SELECT COUNT(*) FROM answer_records WHERE answerTime >= :sinceTimestamp AND isCorrect = 1")
    fun getCorrectCountSince(sinceTimestamp: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM answer_records WHERE answerTime >= :sinceTimestamp")
    fun getTotalCountSince(sinceTimestamp: Long): Flow<Int>
}
