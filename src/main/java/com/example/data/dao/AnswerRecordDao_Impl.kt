/*
 * Implements AnswerRecordDao over a Room database for the answer_records table, with one insert
 * path and read queries for recent records, records since a time, correct and total counts,
 * per-day stats and most-missed knowledge points. Inserts go through one insert adapter built in
 * init. Each read prepares a statement on a connection that Room supplies, binds its parameters in
 * order, steps through the rows into a result and closes the statement in finally. Flow methods
 * use createFlow watching answer_records, so they re-run when that table changes, while suspend
 * methods use performSuspending for one-shot reads.
 */
package com.example.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.entity.AnswerRecordEntity
import com.example.data.model.DailyAnswerStat
import com.example.data.model.KnowledgePointStat

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class AnswerRecordDao_Impl(
  __db: RoomDatabase,
) : AnswerRecordDao {
  /**
   * Single database handle shared by every query and the insert adapter; it is assigned from the
   * constructor parameter in init.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfAnswerRecordEntity: EntityInsertAdapter<AnswerRecordEntity>
  init {
    this.__db = __db
    // The adapter is built once and reused by insert; the order of the bind calls below must match
    // the column list in createQuery.
    this.__insertAdapterOfAnswerRecordEntity = object : EntityInsertAdapter<AnswerRecordEntity>() {
      // An id of 0 is bound as NULL, so SQLite assigns a fresh rowid; an id that a row already
      // holds is skipped.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `answer_records` (`id`,`questionId`,`questionText`,`subject`,`userAnswer`,`isCorrect`,`timeSpentSeconds`,`timestamp`,`knowledgePoint`,`questionType`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AnswerRecordEntity) {
        // Index 1 is the value that nullif compares against 0, so an unsaved entity should carry
        // id 0.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.questionId)
        statement.bindText(3, entity.questionText)
        statement.bindText(4, entity.subject)
        statement.bindText(5, entity.userAnswer)
        // Booleans are stored as 1 or 0. Reads treat any nonzero value as true, while the count
        // queries filter on exactly isCorrect = 1 or 0.
        val _tmp: Int = if (entity.isCorrect) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.timeSpentSeconds.toLong())
        statement.bindLong(8, entity.timestamp)
        statement.bindText(9, entity.knowledgePoint)
        statement.bindText(10, entity.questionType)
      }
    }
  }

  /**
   * Runs as a write inside a transaction; the result is the rowid of the new row, or -1 when skipped.
   */
  public override suspend fun insert(record: AnswerRecordEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfAnswerRecordEntity.insertAndReturnId(_connection, record)
    _result
  }

  /**
   * Emits the newest records first, capped at limit, and re-emits whenever answer_records changes;
   * the false argument means the query does not run inside a transaction.
   */
  public override fun getRecentRecords(limit: Int): Flow<List<AnswerRecordEntity>> {
    val _sql: String = "SELECT * FROM answer_records ORDER BY timestamp DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("answer_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite treats a negative LIMIT as no upper bound, so a negative limit returns every row.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Positions are looked up by name once before the loop because SELECT * takes its column
        // order from the table; a missing column throws instead of misreading data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
        val _columnIndexOfQuestionText: Int = getColumnIndexOrThrow(_stmt, "questionText")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfUserAnswer: Int = getColumnIndexOrThrow(_stmt, "userAnswer")
        val _columnIndexOfIsCorrect: Int = getColumnIndexOrThrow(_stmt, "isCorrect")
        val _columnIndexOfTimeSpentSeconds: Int = getColumnIndexOrThrow(_stmt, "timeSpentSeconds")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfKnowledgePoint: Int = getColumnIndexOrThrow(_stmt, "knowledgePoint")
        val _columnIndexOfQuestionType: Int = getColumnIndexOrThrow(_stmt, "questionType")
        val _result: MutableList<AnswerRecordEntity> = mutableListOf()
        // step returns false after the last row, so an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: AnswerRecordEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpQuestionId: Long
          _tmpQuestionId = _stmt.getLong(_columnIndexOfQuestionId)
          val _tmpQuestionText: String
          _tmpQuestionText = _stmt.getText(_columnIndexOfQuestionText)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpUserAnswer: String
          _tmpUserAnswer = _stmt.getText(_columnIndexOfUserAnswer)
          val _tmpIsCorrect: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCorrect).toInt()
          _tmpIsCorrect = _tmp != 0
          val _tmpTimeSpentSeconds: Int
          // The column is read as a 64-bit value and narrowed; toInt keeps only the low 32 bits of
          // values outside the Int range.
          _tmpTimeSpentSeconds = _stmt.getLong(_columnIndexOfTimeSpentSeconds).toInt()
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpKnowledgePoint: String
          _tmpKnowledgePoint = _stmt.getText(_columnIndexOfKnowledgePoint)
          val _tmpQuestionType: String
          _tmpQuestionType = _stmt.getText(_columnIndexOfQuestionType)
          _item = AnswerRecordEntity(_tmpId,_tmpQuestionId,_tmpQuestionText,_tmpSubject,_tmpUserAnswer,_tmpIsCorrect,_tmpTimeSpentSeconds,_tmpTimestamp,_tmpKnowledgePoint,_tmpQuestionType)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read-only query, oldest first; the bound is inclusive, so a record whose timestamp
   * equals sinceTimestamp is returned.
   */
  public override suspend fun getRecordsSince(sinceTimestamp: Long): List<AnswerRecordEntity> {
    val _sql: String = "SELECT * FROM answer_records WHERE timestamp >= ? ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sinceTimestamp)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
        val _columnIndexOfQuestionText: Int = getColumnIndexOrThrow(_stmt, "questionText")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfUserAnswer: Int = getColumnIndexOrThrow(_stmt, "userAnswer")
        val _columnIndexOfIsCorrect: Int = getColumnIndexOrThrow(_stmt, "isCorrect")
        val _columnIndexOfTimeSpentSeconds: Int = getColumnIndexOrThrow(_stmt, "timeSpentSeconds")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfKnowledgePoint: Int = getColumnIndexOrThrow(_stmt, "knowledgePoint")
        val _columnIndexOfQuestionType: Int = getColumnIndexOrThrow(_stmt, "questionType")
        val _result: MutableList<AnswerRecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnswerRecordEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpQuestionId: Long
          _tmpQuestionId = _stmt.getLong(_columnIndexOfQuestionId)
          val _tmpQuestionText: String
          _tmpQuestionText = _stmt.getText(_columnIndexOfQuestionText)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpUserAnswer: String
          _tmpUserAnswer = _stmt.getText(_columnIndexOfUserAnswer)
          val _tmpIsCorrect: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCorrect).toInt()
          _tmpIsCorrect = _tmp != 0
          val _tmpTimeSpentSeconds: Int
          _tmpTimeSpentSeconds = _stmt.getLong(_columnIndexOfTimeSpentSeconds).toInt()
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpKnowledgePoint: String
          _tmpKnowledgePoint = _stmt.getText(_columnIndexOfKnowledgePoint)
          val _tmpQuestionType: String
          _tmpQuestionType = _stmt.getText(_columnIndexOfQuestionType)
          _item = AnswerRecordEntity(_tmpId,_tmpQuestionId,_tmpQuestionText,_tmpSubject,_tmpUserAnswer,_tmpIsCorrect,_tmpTimeSpentSeconds,_tmpTimestamp,_tmpKnowledgePoint,_tmpQuestionType)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) with no GROUP BY yields exactly one row, so a count of zero comes back as 0 from that
   * row, and the else branch is only a fallback.
   */
  public override fun getCorrectCountSince(sinceTimestamp: Long): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM answer_records WHERE timestamp >= ? AND isCorrect = 1"
    return createFlow(__db, false, arrayOf("answer_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sinceTimestamp)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same as getCorrectCountSince without the isCorrect filter; the two flows re-emit separately on
   * each table change.
   */
  public override fun getTotalCountSince(sinceTimestamp: Long): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM answer_records WHERE timestamp >= ?"
    return createFlow(__db, false, arrayOf("answer_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sinceTimestamp)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Timestamps are taken as milliseconds: 86400000 / 1000 = 86400 seconds, which is 1970-01-02 in
   * UTC before the localtime shift moves it to the device's zone. The YYYY-MM-DD strings sort
   * chronologically, and days with no records produce no row.
   */
  public override suspend fun getDailyStats(sinceTimestamp: Long): List<DailyAnswerStat> {
    val _sql: String =
        "SELECT strftime('%Y-%m-%d', timestamp / 1000, 'unixepoch', 'localtime') AS day, COUNT(*) AS total, SUM(CASE WHEN isCorrect = 1 THEN 1 ELSE 0 END) AS correct FROM answer_records WHERE timestamp >= ? GROUP BY day ORDER BY day ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sinceTimestamp)
        // Fixed positions follow the SELECT order of day, total and correct, so no lookup by name
        // is needed.
        val _columnIndexOfDay: Int = 0
        val _columnIndexOfTotal: Int = 1
        val _columnIndexOfCorrect: Int = 2
        val _result: MutableList<DailyAnswerStat> = mutableListOf()
        while (_stmt.step()) {
          val _item: DailyAnswerStat
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpTotal: Int
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal).toInt()
          val _tmpCorrect: Int
          // Each group holds at least one row, so the SUM over CASE gives 0 rather than NULL for a
          // day with no correct answers.
          _tmpCorrect = _stmt.getLong(_columnIndexOfCorrect).toInt()
          _item = DailyAnswerStat(_tmpDay,_tmpTotal,_tmpCorrect)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts wrong answers per non-empty knowledgePoint since the bound and returns the largest
   * counts first, up to limit rows; ties have no defined order.
   */
  public override suspend fun getWrongKnowledgePoints(sinceTimestamp: Long, limit: Int): List<KnowledgePointStat> {
    val _sql: String =
        "SELECT knowledgePoint AS knowledgePoint, COUNT(*) AS count FROM answer_records WHERE isCorrect = 0 AND knowledgePoint != '' AND timestamp >= ? GROUP BY knowledgePoint ORDER BY count DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sinceTimestamp)
        // Parameters bind in the order the two placeholders appear: first the timestamp, then the
        // limit.
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfKnowledgePoint: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<KnowledgePointStat> = mutableListOf()
        while (_stmt.step()) {
          val _item: KnowledgePointStat
          val _tmpKnowledgePoint: String
          _tmpKnowledgePoint = _stmt.getText(_columnIndexOfKnowledgePoint)
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = KnowledgePointStat(_tmpKnowledgePoint,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps directly to a Long, Int, Boolean or
     * String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
