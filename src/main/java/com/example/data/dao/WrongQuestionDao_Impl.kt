/*
 * Gives Room-backed access to the wrong_questions table. One-shot reads and writes run as suspend
 * calls through performSuspending on the injected RoomDatabase. getWrongQuestionsFlow and
 * getWrongCountFlow instead use createFlow, which reruns their query after every write to
 * wrong_questions. Writes go either through the insert adapter (upsert) or through prepared DELETE
 * statements. Each statement is prepared on the connection handed to the block and closed before
 * the block returns.
 */
package com.example.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.entity.WrongQuestionEntity
import com.example.data.model.WrongQuestionRow
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

public class WrongQuestionDao_Impl(
  private val __db: RoomDatabase,
) : WrongQuestionDao {
  // INSERT OR REPLACE keyed on questionId, so a second miss overwrites the first entry.
  private val __insertAdapterOfWrongQuestionEntity: EntityInsertAdapter<WrongQuestionEntity> =
      WrongQuestionEntityInsertAdapter()

  /**
   * Runs on a writable connection inside a transaction (the false, true arguments). The caller
   * must supply the complete entry, including the new wrongCount, because nothing here reads or
   * increments the stored count.
   */
  public override suspend fun upsert(entry: WrongQuestionEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfWrongQuestionEntity.insert(_connection, entry)
  }

  /**
   * Re-runs whenever wrong_questions changes, newest miss first.
   */
  public override fun getWrongQuestionsFlow(): Flow<List<WrongQuestionEntity>> {
    // SELECT * is read through name-based column lookups below, so the query does not depend on
    // the table's column order.
    val _sql: String = "SELECT * FROM wrong_questions ORDER BY lastWrongAt DESC"
    // createFlow watches wrong_questions and reruns this block after each change to it; false
    // means the read is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("wrong_questions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // getColumnIndexOrThrow throws if the column is missing, so a schema without one of these
        // three columns fails the query instead of reading a wrong index.
        val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
        val _columnIndexOfWrongCount: Int = getColumnIndexOrThrow(_stmt, "wrongCount")
        val _columnIndexOfLastWrongAt: Int = getColumnIndexOrThrow(_stmt, "lastWrongAt")
        val _result: MutableList<WrongQuestionEntity> = mutableListOf()
        while (_stmt.step()) {
          // wrongCount is stored as a 64-bit integer and narrowed to Int for the entity.
          _result.add(WrongQuestionEntity(
              questionId = _stmt.getLong(_columnIndexOfQuestionId),
              wrongCount = _stmt.getLong(_columnIndexOfWrongCount).toInt(),
              lastWrongAt = _stmt.getLong(_columnIndexOfLastWrongAt),
          ))
        }
        // An empty table emits an empty list, not null.
        _result
      } finally {
        // finally closes the statement even when a column lookup throws; the other methods get the
        // same effect with use.
        _stmt.close()
      }
    }
  }

  /**
   * The read is read-only and not in a transaction; LIMIT 1 stops after the first matching row.
   */
  public override suspend fun getWrongQuestion(questionId: Long): WrongQuestionEntity? {
    val _sql: String = "SELECT * FROM wrong_questions WHERE questionId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, questionId)
        // Column indexes are resolved after binding; both only need the prepared statement.
        val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
        val _columnIndexOfWrongCount: Int = getColumnIndexOrThrow(_stmt, "wrongCount")
        val _columnIndexOfLastWrongAt: Int = getColumnIndexOrThrow(_stmt, "lastWrongAt")
        // A single step decides the result: true means a row is positioned and read, false means
        // no entry for that questionId and null is returned.
        if (_stmt.step()) {
          WrongQuestionEntity(
              questionId = _stmt.getLong(_columnIndexOfQuestionId),
              wrongCount = _stmt.getLong(_columnIndexOfWrongCount).toInt(),
              lastWrongAt = _stmt.getLong(_columnIndexOfLastWrongAt),
          )
        } else {
          null
        }
      }
    }
  }

  /**
   * Joins the question for its text, subject and grade; entries whose question is gone are left
   * out by the inner join.
   */
  public override suspend fun getWrongItems(limit: Int): List<WrongQuestionRow> {
    // Columns are read by position 0 to 5 in the order of this SELECT list, so reordering the list
    // means changing the getters below too. For example, with limit 3 and five entries, only the
    // three most recent misses come back.
    val _sql: String =
        "SELECT wq.questionId AS questionId, q.question AS question, q.subject AS subject, q.grade AS grade, wq.wrongCount AS wrongCount, wq.lastWrongAt AS lastWrongAt FROM wrong_questions wq INNER JOIN questions q ON wq.questionId = q.id ORDER BY wq.lastWrongAt DESC LIMIT ?"
    // limit is bound as a Long; SQLite treats a negative LIMIT as no upper bound.
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, limit.toLong())
        val _result: MutableList<WrongQuestionRow> = mutableListOf()
        while (_stmt.step()) {
          _result.add(WrongQuestionRow(
              questionId = _stmt.getLong(0),
              question = _stmt.getText(1),
              subject = _stmt.getText(2),
              grade = _stmt.getLong(3).toInt(),
              wrongCount = _stmt.getLong(4).toInt(),
              lastWrongAt = _stmt.getLong(5),
          ))
        }
        // Entries without a matching questions row never reach this list, although getWrongCount
        // still counts them until pruneOrphans removes them.
        _result
      }
    }
  }

  /**
   * Emits the entry count again after every write to wrong_questions, for example 0 after
   * clearAll.
   */
  public override fun getWrongCountFlow(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM wrong_questions"
    // COUNT(*) always yields one row, so the else 0 branch only guards an empty result.
    return createFlow(__db, false, arrayOf("wrong_questions")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      }
    }
  }

  /**
   * A one-shot read of the same count, on a read-only connection.
   */
  public override suspend fun getWrongCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM wrong_questions"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      }
    }
  }

  /**
   * A questionId with no entry deletes nothing and raises no error.
   */
  public override suspend fun resolveWrong(questionId: Long): Unit = performSuspending(__db,
      false, true) { _connection ->
    _connection.prepare("DELETE FROM wrong_questions WHERE questionId = ?").use { _stmt ->
      _stmt.bindLong(1, questionId)
      // step executes the DELETE; its Boolean result is ignored because a DELETE returns no rows.
      _stmt.step()
    }
  }

  /**
   * Empties the table in one statement; both Flows then emit again, with an empty list and a count
   * of 0.
   */
  public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare("DELETE FROM wrong_questions").use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes exactly the entries that getWrongItems' inner join already hides, which brings the
   * count in line with the joined list.
   */
  public override suspend fun pruneOrphans(): Unit = performSuspending(__db, false, true)
      { _connection ->
    _connection.prepare("DELETE FROM wrong_questions WHERE questionId NOT IN (SELECT id FROM questions)").use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * None of these queries uses a type converter, because every column is read and bound as a
     * plain integer or text.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
