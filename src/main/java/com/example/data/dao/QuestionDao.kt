/*
 * Room DAO for the questions table. It provides deletion by source or id, replace-on-conflict
 * inserts, counts, and random draws filtered by grade, subject, difficulty and source. Grade
 * filters of the form IN (:grade, 0) also match rows stored with grade 0, so those rows appear for
 * every requested grade. The wrong-pool queries join against wrong_questions and return only
 * questions that have a miss entry. Flow queries emit again when the table changes, while suspend
 * queries return a single result.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.entity.QuestionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface QuestionDao {
    /**
     * Deletes only rows whose source is 'server', so 'local' and 'user_created' rows are kept.
     */
    @androidx.room.Query("DELETE FROM questions WHERE source = 'server'")
    suspend fun deleteServerQuestions()

    @Query("DELETE FROM questions WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * With REPLACE, a question whose primary key already exists is deleted and inserted again with
     * the new values instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(questions: List<QuestionEntity>)

    /**
     * Returns the row id of the row that was written.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(question: QuestionEntity): Long

    @Query("SELECT * FROM questions")
    fun getAllQuestions(): Flow<List<QuestionEntity>>

    @Query("SELECT * FROM questions WHERE source = 'user_created' ORDER BY createdAt DESC")
    fun getCustomQuestions(): Flow<List<QuestionEntity>>

    @Query("SELECT COUNT(*) FROM questions WHERE source = 'user_created'")
    suspend fun getCustomQuestionCount(): Int

    @Query("SELECT COUNT(*) FROM questions WHERE source = 'local' AND grade = :grade")
    suspend fun getLocalQuestionCountByGrade(grade: Int): Int

    @Query("SELECT COUNT(*) FROM questions WHERE source = :source")
    suspend fun getQuestionCountBySource(source: String): Int

    @Query("SELECT COUNT(*) FROM questions")
    suspend fun getQuestionCount(): Int

    @Query("SELECT * FROM questions WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): QuestionEntity?

    @Query("SELECT * FROM questions WHERE source = :source ORDER BY RANDOM() LIMIT :limit")
    suspend fun getRandomFallbackQuestions(source: String, limit: Int): List<QuestionEntity>

    /**
     * Example: grade 3 matches rows of grade 3 or 0. RANDOM() with LIMIT returns up to limit rows
     * in a random order, and fewer when fewer rows match.
     */
    @Query("SELECT * FROM questions WHERE grade IN (:grade, 0) AND source = :source ORDER BY RANDOM() LIMIT :limit")
    suspend fun getRandomQuestionsByGrade(grade: Int, source: String, limit: Int): List<QuestionEntity>

    @Query("SELECT * FROM questions WHERE grade IN (:grade, 0) AND subject IN (:subjects) AND source = :source ORDER BY RANDOM() LIMIT :limit")
    suspend fun getRandomQuestionsByGradeAndSubjects(grade: Int, subjects: List<String>, source: String, limit: Int): List<QuestionEntity>

    @Query("SELECT * FROM questions WHERE grade IN (:grade, 0) AND difficulty = :difficulty AND source = :source ORDER BY RANDOM() LIMIT :limit")
    suspend fun getRandomQuestionsByGradeAndDifficulty(grade: Int, difficulty: String, source: String, limit: Int): List<QuestionEntity>

    @Query("SELECT * FROM questions WHERE grade IN (:grade, 0) AND subject IN (:subjects) AND difficulty = :difficulty AND source = :source ORDER BY RANDOM() LIMIT :limit")
    suspend fun getRandomQuestionsByGradeSubjectsAndDifficulty(grade: Int, subjects: List<String>, difficulty: String, source: String, limit: Int): List<QuestionEntity>

    /**
     * The inner join drops every question that has no wrong_questions entry.
     */
    @Query("SELECT q.* FROM questions q INNER JOIN wrong_questions wq ON q.id = wq.questionId WHERE q.source = :source AND (q.grade IN (:grade, 0) AND q.subject IN (:subjects)) ORDER BY RANDOM() LIMIT :limit")
    suspend fun getWrongPoolQuestions(grade: Int, subjects: List<String>, source: String, limit: Int): List<QuestionEntity>

    /**
     * Unlike getWrongPoolQuestions, this applies no grade or subject filter and no ORDER BY.
     */
    @Query("SELECT q.* FROM wrong_questions wq INNER JOIN questions q ON wq.questionId = q.id WHERE q.source = :source LIMIT :limit")
    suspend fun getWrongPoolFallback(source: String, limit: Int): List<QuestionEntity>

    /**
     * A grade of 0 turns off the grade filter, and 'all' turns off the subject or type filter.
     * Example: grade 2, subject 'all' and type 'choice' return rows of grade 2 or 0 with type
     * 'choice' in any subject. Source is not filtered here.
     */
    @Query("SELECT * FROM questions WHERE (:grade = 0 OR grade = :grade OR grade = 0) AND (:subject = 'all' OR subject = :subject) AND (:type = 'all' OR type = :type) ORDER BY RANDOM() LIMIT :limit")
    suspend fun queryQuestions(grade: Int, subject: String, type: String, limit: Int): List<QuestionEntity>
}
