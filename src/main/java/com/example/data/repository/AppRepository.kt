/*
 * Wraps the Room database behind suspend functions that run DAO calls on the IO dispatcher, and
 * exposes settings, license, recent answers and wrong-question state as Flows. ensureInitialized
 * seeds the question bank and creates default settings and license rows. Question drawing starts
 * in drawQuestions, which can take from the wrong-answer pool through drawWrongPool and fill the
 * rest through drawFromSource. Each draw widens its query step by step and removes duplicate ids
 * until it has enough questions. The wrong-question table is pruned at startup and cleared for a
 * question when that question is deleted.
 */
package com.example.data.repository

import android.content.Context
import androidx.room.withTransaction
import com.example.data.dao.AnswerRecordDao
import com.example.data.dao.LicenseDao
import com.example.data.dao.QuestionDao
import com.example.data.dao.SettingsDao
import com.example.data.dao.WrongQuestionDao
import com.example.data.database.AppDatabase
import com.example.data.database.DefaultQuestionBank
import com.example.data.entity.AnswerRecordEntity
import com.example.data.entity.LicenseEntity
import com.example.data.entity.QuestionEntity
import com.example.data.entity.SettingsEntity
import com.example.data.entity.WrongQuestionEntity
import com.example.data.model.ParentReport
import com.example.data.model.WrongQuestionRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class AppRepository(context: Context) {
    /**
     * Every DAO below comes from this one database instance, so the transaction in changeSettings
     * covers the settings DAO's read and write.
     */
    internal val db = AppDatabase.getInstance(context)
    internal val questionDao = db.questionDao()
    internal val settingsDao = db.settingsDao()
    internal val licenseDao = db.licenseDao()
    internal val answerRecordDao = db.answerRecordDao()
    internal val wrongQuestionDao = db.wrongQuestionDao()

    /**
     * These Flows are taken from the DAOs once, when the repository is constructed, and are shared
     * by all callers.
     */
    val settings: Flow<SettingsEntity?> = settingsDao.getSettings()
    val license: Flow<LicenseEntity?> = licenseDao.getLicense()
    /**
     * The DAO is passed a fixed limit of 50.
     */
    val recentRecords: Flow<List<AnswerRecordEntity>> = answerRecordDao.getRecentRecords(50)
    val wrongCount: Flow<Int> = wrongQuestionDao.getWrongCountFlow()
    val wrongQuestions: Flow<List<WrongQuestionEntity>> = wrongQuestionDao.getWrongQuestionsFlow()

    suspend fun ensureInitialized() {
        withContext(Dispatchers.IO) {
            // Seed the question bank on first run, then make sure settings and license rows exist
            val count = questionDao.getQuestionCount()
            // An empty bank receives the whole preloaded set. A non-empty bank receives only the
            // grade-0 subset, and only if it has no grade-0 rows yet.
            if (count == 0) {
                questionDao.insertAll(DefaultQuestionBank.getAllPreloadedQuestions())
            } else {
                // Upgrade path: insert the built-in (grade=0) questions when none exist locally.
                val localBuiltIn = questionDao.getLocalQuestionCountByGrade(0)
                if (localBuiltIn == 0) {
                    questionDao.insertAll(DefaultQuestionBank.getAllPreloadedQuestions().filter { it.grade == 0 })
                }
            }
            // These checks insert defaults only when no row exists, so running this again leaves
            // stored settings and license unchanged.
            if (settingsDao.getSettingsSync() == null) {
                settingsDao.insertOrUpdate(SettingsEntity())
            }
            if (licenseDao.getLicenseSync() == null) {
                licenseDao.insertOrUpdate(LicenseEntity())
            }
            wrongQuestionDao.pruneOrphans()
        }
    }

    /**
     * When no row exists this returns defaults without saving them, so the table stays empty until
     * something writes.
     */
    suspend fun getSettingsSync(): SettingsEntity = withContext(Dispatchers.IO) {
        settingsDao.getSettingsSync() ?: SettingsEntity()
    }

    suspend fun updateSettings(settings: SettingsEntity) {
        withContext(Dispatchers.IO) {
            settingsDao.insertOrUpdate(settings)
        }
    }

    /**
     * Re-reads the row and stores [change] of it in one transaction, so a write that lands between
     * the read and the write is not lost.
     */
    suspend fun changeSettings(change: (SettingsEntity) -> SettingsEntity) {
        // Room's withTransaction runs on its own transaction thread, so no withContext is needed
        // here.
        db.withTransaction {
            settingsDao.insertOrUpdate(change(settingsDao.getSettingsSync() ?: SettingsEntity()))
        }
    }

    suspend fun getLicenseSync(): LicenseEntity = withContext(Dispatchers.IO) {
        licenseDao.getLicenseSync() ?: LicenseEntity()
    }

    suspend fun updateLicense(license: LicenseEntity) {
        withContext(Dispatchers.IO) {
            licenseDao.insertOrUpdate(license)
        }
    }

    suspend fun getQuestionCount(): Int = withContext(Dispatchers.IO) {
        questionDao.getQuestionCount()
    }

    suspend fun getCustomQuestionCount(): Int = withContext(Dispatchers.IO) {
        questionDao.getCustomQuestionCount()
    }

    suspend fun getServerQuestionCount(): Int = withContext(Dispatchers.IO) {
        questionDao.getQuestionCountBySource("server")
    }

    /**
     * Example: count 10 with preferWrongPool set and 4 wrong-pool questions gives remaining 6, so
     * drawFromSource is asked for 6. Questions found by both draws are removed by id, so the
     * result can hold fewer than count. The difficulty filter applies only to the filler, never to
     * the wrong pool.
     */
    suspend fun drawQuestions(
        grade: Int,
        subjects: List<String>,
        count: Int,
        source: String = "server",
        preferWrongPool: Boolean = false,
        difficulty: String? = null
    ): List<QuestionEntity> = withContext(Dispatchers.IO) {

        // Try the wrong-answer pool first when requested
        if (preferWrongPool) {
            val wrongPool = drawWrongPool(grade, subjects, count, source)
            // drawWrongPool already caps its result at count, so this branch returns exactly count
            // questions in random order.
            if (wrongPool.size >= count) {
                // Return the sampled subset when the historical error pool is big enough
                return@withContext wrongPool.shuffled().take(count)
            }

            // If the error pool isn't full enough, combine with standard questions to fill the remainder
            val remaining = count - wrongPool.size
            val extra = drawFromSource(grade, subjects, remaining, source, difficulty)

            // Reshuffle to randomize the pool elements
            return@withContext (wrongPool + extra).distinctBy { it.id }.shuffled()
        }

        // Standard practice pool draw
        drawFromSource(grade, subjects, count, source, difficulty)
    }

    internal suspend fun drawWrongPool(
        grade: Int,
        subjects: List<String>,
        count: Int,
        source: String
    ): List<QuestionEntity> {
        // A count of zero or less returns no questions and skips the queries.
        if (count <= 0) return emptyList()
        val primary = if (subjects.isNotEmpty()) {
            questionDao.getWrongPoolQuestions(grade, subjects, source, count)
        } else {
            emptyList()
        }
        // The fallback is queried even when primary is already full. Primary comes first in the
        // concatenation, so after take(count) subject-matched questions win over fallback ones.
        val fallback = questionDao.getWrongPoolFallback(source, count)
        return (primary + fallback).distinctBy { it.id }.take(count)
    }

    internal suspend fun drawFromSource(
        grade: Int,
        subjects: List<String>,
        count: Int,
        source: String,
        difficulty: String? = null
    ): List<QuestionEntity> {
        // 1. If subjects are selected, query by grade and subjects first
        val primary = if (subjects.isNotEmpty()) {
            // With a difficulty set, exact-difficulty matches for the chosen subjects come first,
            // and any-difficulty questions for those subjects fill the gap.
            if (!difficulty.isNullOrBlank()) {
                val specific = questionDao.getRandomQuestionsByGradeSubjectsAndDifficulty(grade, subjects, difficulty, source, count)
                if (specific.size >= count) {
                    specific
                } else {
                    // Complement with the same subjects at any difficulty
                    val subjectAny = questionDao.getRandomQuestionsByGradeAndSubjects(grade, subjects, source, count)
                    (specific + subjectAny).distinctBy { it.id }
                }
            } else {
                questionDao.getRandomQuestionsByGradeAndSubjects(grade, subjects, source, count)
            }
        } else {
            emptyList()
        }

        // Each tier returns as soon as it has count questions, so the later and broader queries
        // run only when needed.
        if (primary.size >= count) return primary.take(count)

        // 2. Same grade, any subject
        val gradeQuestions = if (!difficulty.isNullOrBlank()) {
            // Order of preference within this tier: subject matches, then same grade at the
            // requested difficulty, then same grade at any difficulty.
            val specificGrade = questionDao.getRandomQuestionsByGradeAndDifficulty(grade, difficulty, source, count)
            val anyGrade = questionDao.getRandomQuestionsByGrade(grade, source, count)
            (primary + specificGrade + anyGrade).distinctBy { it.id }
        } else {
            val anyGrade = questionDao.getRandomQuestionsByGrade(grade, source, count)
            (primary + anyGrade).distinctBy { it.id }
        }

        if (gradeQuestions.size >= count) return gradeQuestions.take(count)

        // 3. Finally fall back to any grade and subject that exists across the entire bank
        val fallback = questionDao.getRandomFallbackQuestions(source, count)
        // If the whole bank for this source holds fewer than count distinct questions, the list
        // returned is shorter than count.
        return (gradeQuestions + fallback).distinctBy { it.id }.take(count)
    }

    suspend fun getQuestionById(id: Long): QuestionEntity? = withContext(Dispatchers.IO) {
        questionDao.getById(id)
    }

    suspend fun queryQuestions(
        grade: Int,
        subject: String?,
        type: String?,
        limit: Int
    ): List<QuestionEntity> = withContext(Dispatchers.IO) {
        // A null subject or type is sent as an empty string. The limit is clamped, so 0 becomes 1
        // and 1000 becomes 500.
        questionDao.queryQuestions(grade, subject.orEmpty(), type.orEmpty(), limit.coerceIn(1, 500))
    }

    suspend fun insertQuestion(question: QuestionEntity): Long = withContext(Dispatchers.IO) {
        questionDao.insert(question)
    }

    suspend fun deleteQuestion(id: Long) {
        withContext(Dispatchers.IO) {
            // Deleting a question also drops its entry from the wrong-answer pool.
            questionDao.deleteById(id)
            wrongQuestionDao.resolveWrong(id)
        }
    }

    // --- Answer Record & Practice ---

    suspend fun recordAnswer(record: AnswerRecordEntity): Long = withContext(Dispatchers.IO) {
        answerRecordDao.insert(record)
    }

    suspend fun recordWrong(questionId: Long, now: Long = System.currentTimeMillis()) {
        withContext(Dispatchers.IO) {
            // The timestamp defaults to the clock at call time, and a caller can pass its own
            // value.
            wrongQuestionDao.recordWrong(questionId, now)
        }
    }

    suspend fun resolveWrong(questionId: Long) {
        withContext(Dispatchers.IO) {
            wrongQuestionDao.resolveWrong(questionId)
        }
    }

    suspend fun clearWrongPool() {
        withContext(Dispatchers.IO) {
            wrongQuestionDao.clearAll()
        }
    }

    suspend fun getWrongCount(): Int = withContext(Dispatchers.IO) {
        wrongQuestionDao.getWrongCount()
    }

    suspend fun getWrongItems(limit: Int = 100): List<WrongQuestionRow> = withContext(Dispatchers.IO) {
        wrongQuestionDao.getWrongItems(limit)
    }

    // --- Stats & Parent Report ---

    fun getTodayStartTimestamp(offsetMs: Long = 0): Long {
        // The current time plus offsetMs is formatted to a local date and parsed back, which gives
        // local midnight in the default time zone. For example, 15:30 today with offset 0 yields
        // today's 00:00 in epoch milliseconds.
        val format = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        val dateStr = format.format(java.util.Date(System.currentTimeMillis() + offsetMs))
        return try {
            // A failed or null parse gives 0, so the since-queries then count records from the
            // epoch onward.
            format.parse(dateStr)?.time ?: 0
        } catch (e: Exception) {
            0
        }
    }

    fun getTodayCorrectCount(): Flow<Int> {
        // The start of day is fixed when this is called, so a Flow collected past midnight keeps
        // counting from the previous day's start.
        val startOfDay = getTodayStartTimestamp()
        return answerRecordDao.getCorrectCountSince(startOfDay)
    }

    fun getTodayTotalCount(): Flow<Int> {
        val startOfDay = getTodayStartTimestamp()
        return answerRecordDao.getTotalCountSince(startOfDay)
    }
}
