/*
 * Implements the QuestionDao contract on a Room database by running SQL against the questions
 * table, and against a join with wrong_questions for the wrong-pool reads. All writes go through
 * one insert adapter that binds sixteen columns in a fixed order. Every read prepares a statement,
 * binds its arguments by position, looks up column indexes by name once, then maps each row into a
 * QuestionEntity in that same sixteen-field order. Suspending calls run through performSuspending,
 * writes inside a transaction and reads as read-only, while the two list getters return Flows that
 * re-query whenever the questions table changes.
 */
package com.example.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.entity.QuestionEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds only the RoomDatabase handle, from which each method obtains a connection per call. Apart
 * from the insert adapter, no query state survives between calls.
 */
public class QuestionDao_Impl(
  private val __db: RoomDatabase,
) : QuestionDao {
  /**
   * Shared writer used by insert and insertAll. Because its SQL is INSERT OR REPLACE, a new row
   * that collides on a unique or primary key replaces the stored row instead of making the call
   * fail.
   */
  private val __insertAdapterOfQuestionEntity: EntityInsertAdapter<QuestionEntity> = object :
      EntityInsertAdapter<QuestionEntity>() {
    // The column list and the sixteen placeholders are positional: placeholder n gets whatever
    // bind puts at index n, so adding or reordering a column means changing this string and bind
    // together. nullif(?, 0) turns an id of 0 into NULL, which lets SQLite choose the row id when
    // the key column is an integer primary key. Any other id is written as given.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `questions` (`id`,`grade`,`subject`,`textbook`,`unit`,`knowledgePoint`,`difficulty`,`question`,`optionsJson`,`correctAnswer`,`explanation`,`isCustom`,`createdAt`,`serverId`,`source`,`type`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds one entity into the prepared insert. Indexes start at 1 as SQLite requires, and the
    // order here must match the column list above.
    protected override fun bind(statement: SQLiteStatement, entity: QuestionEntity) {
      // An entity with id 0 therefore gets a new row and a fresh id. An entity with id 42 is
      // written under 42 and, because of REPLACE, overwrites any row already stored there.
      statement.bindLong(1, entity.id)
      // grade is an Int widened to Long for binding; every reader narrows it back with toInt.
      statement.bindLong(2, entity.grade.toLong())
      statement.bindText(3, entity.subject)
      statement.bindText(4, entity.textbook)
      statement.bindText(5, entity.unit)
      statement.bindText(6, entity.knowledgePoint)
      statement.bindText(7, entity.difficulty)
      statement.bindText(8, entity.question)
      statement.bindText(9, entity.optionsJson)
      statement.bindText(10, entity.correctAnswer)
      statement.bindText(11, entity.explanation)
      // SQLite has no boolean type, so true is stored as 1 and false as 0. The custom count and
      // the custom Flow filter on isCustom = 1, so the stored true value must stay exactly 1.
      val _tmp: Int = if (entity.isCustom) 1 else 0
      statement.bindLong(12, _tmp.toLong())
      statement.bindLong(13, entity.createdAt)
      val _tmpServerId: String? = entity.serverId
      // serverId is the only nullable field written. A null is stored as SQL NULL rather than as
      // text, and every reader checks isNull on this column before reading it back.
      if (_tmpServerId == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpServerId)
      }
      // source is the column that the delete and most reads filter on; the SQL below compares it
      // with literal values such as 'server' and 'local'.
      statement.bindText(15, entity.source)
      statement.bindText(16, entity.type)
    }
  }

  /**
   * Writes the whole list in one writable transaction (the arguments are read-only false and
   * in-transaction true). Either every row is stored, or, if one insert throws, the transaction is
   * rolled back and none are. An empty list runs an empty transaction and stores nothing.
   */
  public override suspend fun insertAll(questions: List<QuestionEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuestionEntity.insert(_connection, questions)
  }

  /**
   * Uses the same adapter and transaction as insertAll, but for a single entity. The returned Long
   * is the row id of the written row, which is the newly assigned id when the entity's id was 0.
   */
  public override suspend fun insert(question: QuestionEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfQuestionEntity.insertAndReturnId(_connection, question)
    _result
  }

  /**
   * Deletes at most the rows whose id matches, inside a writable transaction. An id with no row is
   * not an error and changes nothing.
   */
  public override suspend fun deleteById(id: Long): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM questions WHERE id = ?"
    // use closes the prepared statement even when binding or stepping throws, so each call
    // releases its statement.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // A single step runs the DELETE; no result rows are produced or read.
      _stmt.step()
    }
  }

  /**
   * Removes every row whose source is exactly 'server', leaving 'local' rows and rows with any
   * other source in place. The value is written into the SQL, so there is nothing to bind before
   * stepping.
   */
  public override suspend fun deleteServerQuestions(): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM questions WHERE source = 'server'"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Returns a Flow instead of suspending. createFlow runs the query when the Flow is collected and
   * again after each write Room reports on the questions table, emitting a complete new list every
   * time. ORDER BY id DESC puts the highest ids first.
   */
  public override fun getAllQuestions(): Flow<List<QuestionEntity>> {
    val _sql: String = "SELECT * FROM questions ORDER BY id DESC"
    // The table array decides what re-triggers the query. A query that reads another table would
    // need that table listed here as well, or changes to it would not emit.
    return createFlow(__db, false, arrayOf("questions")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfTextbook: Int = getColumnIndexOrThrow(_stmt, "textbook")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfKnowledgePoint: Int = getColumnIndexOrThrow(_stmt, "knowledgePoint")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfCorrectAnswer: Int = getColumnIndexOrThrow(_stmt, "correctAnswer")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: MutableList<QuestionEntity> = mutableListOf()
        // step moves to the next row and returns false when the result is exhausted. An empty
        // table therefore yields an empty list, never null.
        while (_stmt.step()) {
          val _item: QuestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGrade: Int
          // SQLite integers are 64-bit; toInt keeps the low 32 bits, so only values inside Int
          // range come back unchanged.
          _tmpGrade = _stmt.getLong(_columnIndexOfGrade).toInt()
          val _tmpSubject: String
          // The text columns are read without a null check because the matching entity fields are
          // non-null Strings. Only serverId is tested for NULL further down.
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpTextbook: String
          _tmpTextbook = _stmt.getText(_columnIndexOfTextbook)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpKnowledgePoint: String
          _tmpKnowledgePoint = _stmt.getText(_columnIndexOfKnowledgePoint)
          val _tmpDifficulty: String
          _tmpDifficulty = _stmt.getText(_columnIndexOfDifficulty)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectAnswer: String
          _tmpCorrectAnswer = _stmt.getText(_columnIndexOfCorrectAnswer)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          // Any nonzero stored value counts as true. For example, 1 and 2 both read as true and
          // only 0 reads as false.
          _tmpIsCustom = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          // The constructor arguments are positional and follow the order in which the columns
          // were read. Swapping two of the String values would still compile but would put text
          // into the wrong properties.
          _item =
              QuestionEntity(_tmpId,_tmpGrade,_tmpSubject,_tmpTextbook,_tmpUnit,_tmpKnowledgePoint,_tmpDifficulty,_tmpQuestion,_tmpOptionsJson,_tmpCorrectAnswer,_tmpExplanation,_tmpIsCustom,_tmpCreatedAt,_tmpServerId,_tmpSource,_tmpType)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Looks up one row by id on a read-only connection without a transaction (arguments true,
   * false). The statement is stepped at most once, so the result is the first matching row or null
   * when nothing matches.
   */
  public override suspend fun getById(id: Long): QuestionEntity? {
    val _sql: String = "SELECT * FROM questions WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // The id fills the single placeholder; the column indexes resolved next come from the
        // statement's result shape and do not depend on the bound value.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfTextbook: Int = getColumnIndexOrThrow(_stmt, "textbook")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfKnowledgePoint: Int = getColumnIndexOrThrow(_stmt, "knowledgePoint")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfCorrectAnswer: Int = getColumnIndexOrThrow(_stmt, "correctAnswer")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: QuestionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGrade: Int
          _tmpGrade = _stmt.getLong(_columnIndexOfGrade).toInt()
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpTextbook: String
          _tmpTextbook = _stmt.getText(_columnIndexOfTextbook)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpKnowledgePoint: String
          _tmpKnowledgePoint = _stmt.getText(_columnIndexOfKnowledgePoint)
          val _tmpDifficulty: String
          _tmpDifficulty = _stmt.getText(_columnIndexOfDifficulty)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectAnswer: String
          _tmpCorrectAnswer = _stmt.getText(_columnIndexOfCorrectAnswer)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          _result =
              QuestionEntity(_tmpId,_tmpGrade,_tmpSubject,_tmpTextbook,_tmpUnit,_tmpKnowledgePoint,_tmpDifficulty,_tmpQuestion,_tmpOptionsJson,_tmpCorrectAnswer,_tmpExplanation,_tmpIsCustom,_tmpCreatedAt,_tmpServerId,_tmpSource,_tmpType)
        } else {
          // A missing id gives null rather than an exception, so callers must handle the absent
          // case themselves.
          _result = null
        }
        _result
      }
    }
  }

  /**
   * Counts all rows across every source. COUNT(*) always returns exactly one row, so the else
   * branch that yields 0 is only a guard; an empty table already returns 0 from the query itself.
   */
  public override suspend fun getQuestionCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM questions"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only result column, COUNT(*), read as a Long and narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      }
    }
  }

  /**
   * Same counting pattern, filtered by a source the caller supplies. A source value that no row
   * has gives 0 rather than an error.
   */
  public override suspend fun getQuestionCountBySource(source: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM questions WHERE source = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      }
    }
  }

  /**
   * Counts rows stored with isCustom = 1, which is how the insert adapter encodes true.
   */
  public override suspend fun getCustomQuestionCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM questions WHERE isCustom = 1"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      }
    }
  }

  /**
   * Counts only rows whose source is exactly 'local' and whose grade equals the argument. Rows
   * from any other source are excluded whatever their grade.
   */
  public override suspend fun getLocalQuestionCountByGrade(grade: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM questions WHERE source = 'local' AND grade = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, grade.toLong())
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      }
    }
  }

  /**
   * Draws up to limit random questions with one source and grade whose subject is in the given
   * list. The SQL is built on every call because the IN list needs one placeholder per subject, so
   * it cannot be a fixed string like the simpler queries.
   */
  public override suspend fun getRandomQuestionsByGradeAndSubjects(
    grade: Int,
    subjects: List<String>,
    source: String,
    limit: Int,
  ): List<QuestionEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM questions WHERE source = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND grade = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND subject IN (")
    val _inputSize: Int = subjects.size
    // appendPlaceholders writes one question mark per subject, separated by commas. With subjects
    // math and english the text ends in subject IN (?,?) ORDER BY RANDOM() LIMIT ?. An empty list
    // leaves IN (), which SQLite accepts and which matches no row, so the call returns an empty
    // list.
    appendPlaceholders(_stringBuilder, _inputSize)
    // ORDER BY RANDOM() shuffles the whole filtered set before LIMIT cuts it, so repeated calls
    // return different samples. The result is shorter than limit when fewer rows match, and a
    // negative LIMIT means no limit in SQLite.
    _stringBuilder.append(") ORDER BY RANDOM() LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    // The SQL text is finished before a connection is taken. Binding inside the block has to
    // follow the same order in which the placeholders were appended.
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindLong(_argIndex, grade.toLong())
        _argIndex = 3
        // Subjects fill consecutive positions starting at 3. A subject repeated in the list does
        // no harm, because IN matches a value whether it appears once or twice.
        for (_item in subjects) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // After the loop the index already equals 3 plus the list size, and setting it explicitly
        // keeps the limit slot correct. With two subjects the limit binds to position 5.
        _argIndex = 3 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfTextbook: Int = getColumnIndexOrThrow(_stmt, "textbook")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfKnowledgePoint: Int = getColumnIndexOrThrow(_stmt, "knowledgePoint")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfCorrectAnswer: Int = getColumnIndexOrThrow(_stmt, "correctAnswer")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: MutableList<QuestionEntity> = mutableListOf()
        // Rows arrive in the shuffled order, and the list keeps that order, so callers receive a
        // random sequence as well as a random selection.
        while (_stmt.step()) {
          val _item_1: QuestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGrade: Int
          _tmpGrade = _stmt.getLong(_columnIndexOfGrade).toInt()
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpTextbook: String
          _tmpTextbook = _stmt.getText(_columnIndexOfTextbook)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpKnowledgePoint: String
          _tmpKnowledgePoint = _stmt.getText(_columnIndexOfKnowledgePoint)
          val _tmpDifficulty: String
          _tmpDifficulty = _stmt.getText(_columnIndexOfDifficulty)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectAnswer: String
          _tmpCorrectAnswer = _stmt.getText(_columnIndexOfCorrectAnswer)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          _item_1 =
              QuestionEntity(_tmpId,_tmpGrade,_tmpSubject,_tmpTextbook,_tmpUnit,_tmpKnowledgePoint,_tmpDifficulty,_tmpQuestion,_tmpOptionsJson,_tmpCorrectAnswer,_tmpExplanation,_tmpIsCustom,_tmpCreatedAt,_tmpServerId,_tmpSource,_tmpType)
          _result.add(_item_1)
        }
        _result
      }
    }
  }

  /**
   * Like the grade-and-subjects draw, but every row must also match the difficulty exactly. The
   * difficulty placeholder comes after the IN list, so both it and the limit move with the number
   * of subjects.
   */
  public override suspend fun getRandomQuestionsByGradeSubjectsAndDifficulty(
    grade: Int,
    subjects: List<String>,
    difficulty: String,
    source: String,
    limit: Int,
  ): List<QuestionEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM questions WHERE source = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND grade = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND subject IN (")
    val _inputSize: Int = subjects.size
    // The placeholder count here fixes every later position, so the binding code below computes
    // them from the same size.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND difficulty = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" ORDER BY RANDOM() LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindLong(_argIndex, grade.toLong())
        _argIndex = 3
        for (_item in subjects) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 3 + _inputSize
        _stmt.bindText(_argIndex, difficulty)
        // Worked example with three subjects: source at 1, grade at 2, subjects at 3 to 5,
        // difficulty at 6 (3 + 3) and limit at 7 (4 + 3).
        _argIndex = 4 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfTextbook: Int = getColumnIndexOrThrow(_stmt, "textbook")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfKnowledgePoint: Int = getColumnIndexOrThrow(_stmt, "knowledgePoint")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfCorrectAnswer: Int = getColumnIndexOrThrow(_stmt, "correctAnswer")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: MutableList<QuestionEntity> = mutableListOf()
        // Each matching row becomes one entity in shuffled order. If no row has this difficulty
        // for the given grade and subjects, the list is empty.
        while (_stmt.step()) {
          val _item_1: QuestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGrade: Int
          _tmpGrade = _stmt.getLong(_columnIndexOfGrade).toInt()
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpTextbook: String
          _tmpTextbook = _stmt.getText(_columnIndexOfTextbook)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpKnowledgePoint: String
          _tmpKnowledgePoint = _stmt.getText(_columnIndexOfKnowledgePoint)
          val _tmpDifficulty: String
          _tmpDifficulty = _stmt.getText(_columnIndexOfDifficulty)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectAnswer: String
          _tmpCorrectAnswer = _stmt.getText(_columnIndexOfCorrectAnswer)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          _item_1 =
              QuestionEntity(_tmpId,_tmpGrade,_tmpSubject,_tmpTextbook,_tmpUnit,_tmpKnowledgePoint,_tmpDifficulty,_tmpQuestion,_tmpOptionsJson,_tmpCorrectAnswer,_tmpExplanation,_tmpIsCustom,_tmpCreatedAt,_tmpServerId,_tmpSource,_tmpType)
          _result.add(_item_1)
        }
        _result
      }
    }
  }

  /**
   * Random draw with no subject filter, so the SQL is a constant string. Its four positions never
   * move: source, grade, difficulty, limit.
   */
  public override suspend fun getRandomQuestionsByGradeAndDifficulty(
    grade: Int,
    difficulty: String,
    source: String,
    limit: Int,
  ): List<QuestionEntity> {
    // Difficulty is compared as exact text, so a value differing only in case or spacing matches
    // nothing.
    val _sql: String = "SELECT * FROM questions WHERE source = ? AND grade = ? AND difficulty = ? ORDER BY RANDOM() LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindLong(_argIndex, grade.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, difficulty)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfTextbook: Int = getColumnIndexOrThrow(_stmt, "textbook")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfKnowledgePoint: Int = getColumnIndexOrThrow(_stmt, "knowledgePoint")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfCorrectAnswer: Int = getColumnIndexOrThrow(_stmt, "correctAnswer")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: MutableList<QuestionEntity> = mutableListOf()
        // The mapping is the same sixteen-column conversion as the other readers; only the WHERE
        // clause and the random order differ.
        while (_stmt.step()) {
          val _item: QuestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGrade: Int
          _tmpGrade = _stmt.getLong(_columnIndexOfGrade).toInt()
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpTextbook: String
          _tmpTextbook = _stmt.getText(_columnIndexOfTextbook)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpKnowledgePoint: String
          _tmpKnowledgePoint = _stmt.getText(_columnIndexOfKnowledgePoint)
          val _tmpDifficulty: String
          _tmpDifficulty = _stmt.getText(_columnIndexOfDifficulty)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectAnswer: String
          _tmpCorrectAnswer = _stmt.getText(_columnIndexOfCorrectAnswer)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          _item =
              QuestionEntity(_tmpId,_tmpGrade,_tmpSubject,_tmpTextbook,_tmpUnit,_tmpKnowledgePoint,_tmpDifficulty,_tmpQuestion,_tmpOptionsJson,_tmpCorrectAnswer,_tmpExplanation,_tmpIsCustom,_tmpCreatedAt,_tmpServerId,_tmpSource,_tmpType)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Broadest draw within a grade: any subject and any difficulty, within one source and one grade.
   */
  public override suspend fun getRandomQuestionsByGrade(
    grade: Int,
    source: String,
    limit: Int,
  ): List<QuestionEntity> {
    // Three fixed positions, bound in order: source, grade, limit.
    val _sql: String = "SELECT * FROM questions WHERE source = ? AND grade = ? ORDER BY RANDOM() LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindLong(_argIndex, grade.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfTextbook: Int = getColumnIndexOrThrow(_stmt, "textbook")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfKnowledgePoint: Int = getColumnIndexOrThrow(_stmt, "knowledgePoint")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfCorrectAnswer: Int = getColumnIndexOrThrow(_stmt, "correctAnswer")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: MutableList<QuestionEntity> = mutableListOf()
        // As with the other RANDOM() reads, an empty match gives an empty list and a small match
        // gives fewer rows than limit.
        while (_stmt.step()) {
          val _item: QuestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGrade: Int
          _tmpGrade = _stmt.getLong(_columnIndexOfGrade).toInt()
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpTextbook: String
          _tmpTextbook = _stmt.getText(_columnIndexOfTextbook)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpKnowledgePoint: String
          _tmpKnowledgePoint = _stmt.getText(_columnIndexOfKnowledgePoint)
          val _tmpDifficulty: String
          _tmpDifficulty = _stmt.getText(_columnIndexOfDifficulty)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectAnswer: String
          _tmpCorrectAnswer = _stmt.getText(_columnIndexOfCorrectAnswer)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          _item =
              QuestionEntity(_tmpId,_tmpGrade,_tmpSubject,_tmpTextbook,_tmpUnit,_tmpKnowledgePoint,_tmpDifficulty,_tmpQuestion,_tmpOptionsJson,_tmpCorrectAnswer,_tmpExplanation,_tmpIsCustom,_tmpCreatedAt,_tmpServerId,_tmpSource,_tmpType)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Widest random draw, filtered by source alone; grade, subject and difficulty are all ignored.
   */
  public override suspend fun getRandomFallbackQuestions(source: String, limit: Int):
      List<QuestionEntity> {
    // Only two placeholders, source first and limit second, so this works even when no other
    // filter would match anything.
    val _sql: String = "SELECT * FROM questions WHERE source = ? ORDER BY RANDOM() LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfTextbook: Int = getColumnIndexOrThrow(_stmt, "textbook")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfKnowledgePoint: Int = getColumnIndexOrThrow(_stmt, "knowledgePoint")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfCorrectAnswer: Int = getColumnIndexOrThrow(_stmt, "correctAnswer")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: MutableList<QuestionEntity> = mutableListOf()
        // Rows come back in shuffled order from the whole source, so grades and subjects are mixed
        // in the result.
        while (_stmt.step()) {
          val _item: QuestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGrade: Int
          _tmpGrade = _stmt.getLong(_columnIndexOfGrade).toInt()
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpTextbook: String
          _tmpTextbook = _stmt.getText(_columnIndexOfTextbook)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpKnowledgePoint: String
          _tmpKnowledgePoint = _stmt.getText(_columnIndexOfKnowledgePoint)
          val _tmpDifficulty: String
          _tmpDifficulty = _stmt.getText(_columnIndexOfDifficulty)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectAnswer: String
          _tmpCorrectAnswer = _stmt.getText(_columnIndexOfCorrectAnswer)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          _item =
              QuestionEntity(_tmpId,_tmpGrade,_tmpSubject,_tmpTextbook,_tmpUnit,_tmpKnowledgePoint,_tmpDifficulty,_tmpQuestion,_tmpOptionsJson,_tmpCorrectAnswer,_tmpExplanation,_tmpIsCustom,_tmpCreatedAt,_tmpServerId,_tmpSource,_tmpType)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Returns questions that have at least one matching wrong_questions row (q.id = w.questionId),
   * limited to one source, grade and subject list. Unlike the random draws it orders by
   * w.lastWrongAt DESC, so the most recently missed questions come first. A question with several
   * wrong_questions rows appears once per row.
   */
  public override suspend fun getWrongPoolQuestions(
    grade: Int,
    subjects: List<String>,
    source: String,
    limit: Int,
  ): List<QuestionEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // Selecting q.* returns only the questions columns. The usual name-based index lookup and row
    // mapping therefore still apply, and the joined table serves only for filtering and ordering.
    _stringBuilder.append("SELECT q.* FROM questions q INNER JOIN wrong_questions w ON q.id = w.questionId WHERE q.source = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND q.grade = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND q.subject IN (")
    val _inputSize: Int = subjects.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // Positions follow the same plan as the random subject draw: source at 1, grade at 2, subjects
    // from 3, and limit at 3 plus the list size. An empty subject list again leaves IN () and
    // returns no rows.
    _stringBuilder.append(") ORDER BY w.lastWrongAt DESC LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindLong(_argIndex, grade.toLong())
        _argIndex = 3
        for (_item in subjects) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 3 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfTextbook: Int = getColumnIndexOrThrow(_stmt, "textbook")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfKnowledgePoint: Int = getColumnIndexOrThrow(_stmt, "knowledgePoint")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfCorrectAnswer: Int = getColumnIndexOrThrow(_stmt, "correctAnswer")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: MutableList<QuestionEntity> = mutableListOf()
        // Rows arrive ordered by lastWrongAt, newest first, and the list keeps that order.
        // Questions without a wrong_questions row never appear because the join is INNER.
        while (_stmt.step()) {
          val _item_1: QuestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGrade: Int
          _tmpGrade = _stmt.getLong(_columnIndexOfGrade).toInt()
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpTextbook: String
          _tmpTextbook = _stmt.getText(_columnIndexOfTextbook)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpKnowledgePoint: String
          _tmpKnowledgePoint = _stmt.getText(_columnIndexOfKnowledgePoint)
          val _tmpDifficulty: String
          _tmpDifficulty = _stmt.getText(_columnIndexOfDifficulty)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectAnswer: String
          _tmpCorrectAnswer = _stmt.getText(_columnIndexOfCorrectAnswer)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          _item_1 =
              QuestionEntity(_tmpId,_tmpGrade,_tmpSubject,_tmpTextbook,_tmpUnit,_tmpKnowledgePoint,_tmpDifficulty,_tmpQuestion,_tmpOptionsJson,_tmpCorrectAnswer,_tmpExplanation,_tmpIsCustom,_tmpCreatedAt,_tmpServerId,_tmpSource,_tmpType)
          _result.add(_item_1)
        }
        _result
      }
    }
  }

  /**
   * Uses the same join and recency order without the grade or subject filters, narrowing only by
   * source and capping at limit.
   */
  public override suspend fun getWrongPoolFallback(source: String, limit: Int): List<QuestionEntity> {
    val _sql: String = "SELECT q.* FROM questions q INNER JOIN wrong_questions w ON q.id = w.questionId WHERE q.source = ? ORDER BY w.lastWrongAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfTextbook: Int = getColumnIndexOrThrow(_stmt, "textbook")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfKnowledgePoint: Int = getColumnIndexOrThrow(_stmt, "knowledgePoint")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfCorrectAnswer: Int = getColumnIndexOrThrow(_stmt, "correctAnswer")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: MutableList<QuestionEntity> = mutableListOf()
        // Mapping reads only the questions columns, so nothing from wrong_questions, including
        // lastWrongAt, reaches the returned entities.
        while (_stmt.step()) {
          val _item: QuestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGrade: Int
          _tmpGrade = _stmt.getLong(_columnIndexOfGrade).toInt()
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpTextbook: String
          _tmpTextbook = _stmt.getText(_columnIndexOfTextbook)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpKnowledgePoint: String
          _tmpKnowledgePoint = _stmt.getText(_columnIndexOfKnowledgePoint)
          val _tmpDifficulty: String
          _tmpDifficulty = _stmt.getText(_columnIndexOfDifficulty)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectAnswer: String
          _tmpCorrectAnswer = _stmt.getText(_columnIndexOfCorrectAnswer)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          _item =
              QuestionEntity(_tmpId,_tmpGrade,_tmpSubject,_tmpTextbook,_tmpUnit,_tmpKnowledgePoint,_tmpDifficulty,_tmpQuestion,_tmpOptionsJson,_tmpCorrectAnswer,_tmpExplanation,_tmpIsCustom,_tmpCreatedAt,_tmpServerId,_tmpSource,_tmpType)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Filtered listing in which each filter can be switched off by a sentinel: a negative grade
   * matches every grade, and an empty subject or type matches every value of that column. Results
   * are ordered by highest id first and capped at limit.
   */
  public override suspend fun queryQuestions(
    grade: Int,
    subject: String,
    type: String,
    limit: Int,
  ): List<QuestionEntity> {
    // Each sentinel test and its comparison need their own placeholder, so grade, subject and type
    // are each bound twice. Example: grade -1, subject math and an empty type give (-1 < 0 OR
    // ...), ('math' = '' OR subject = 'math') and ('' = '' OR ...), which returns math questions
    // of every grade and type.
    val _sql: String = "SELECT * FROM questions WHERE (? < 0 OR grade = ?) AND (? = '' OR subject = ?) AND (? = '' OR type = ?) ORDER BY id DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // Positions 1 and 2 both receive grade: position 1 feeds the < 0 test and position 2 the
        // equality. A grade of 0 is not a sentinel and filters for grade 0.
        _stmt.bindLong(_argIndex, grade.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, grade.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, subject)
        _argIndex = 4
        _stmt.bindText(_argIndex, subject)
        _argIndex = 5
        _stmt.bindText(_argIndex, type)
        _argIndex = 6
        _stmt.bindText(_argIndex, type)
        _argIndex = 7
        // The limit is the last of the seven positions; changing the WHERE clause means
        // renumbering everything before it.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfTextbook: Int = getColumnIndexOrThrow(_stmt, "textbook")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfKnowledgePoint: Int = getColumnIndexOrThrow(_stmt, "knowledgePoint")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfCorrectAnswer: Int = getColumnIndexOrThrow(_stmt, "correctAnswer")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: MutableList<QuestionEntity> = mutableListOf()
        // Rows arrive highest id first, so with a limit of 10 the caller gets the ten most
        // recently assigned ids that pass all active filters.
        while (_stmt.step()) {
          val _item: QuestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGrade: Int
          _tmpGrade = _stmt.getLong(_columnIndexOfGrade).toInt()
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpTextbook: String
          _tmpTextbook = _stmt.getText(_columnIndexOfTextbook)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpKnowledgePoint: String
          _tmpKnowledgePoint = _stmt.getText(_columnIndexOfKnowledgePoint)
          val _tmpDifficulty: String
          _tmpDifficulty = _stmt.getText(_columnIndexOfDifficulty)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectAnswer: String
          _tmpCorrectAnswer = _stmt.getText(_columnIndexOfCorrectAnswer)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          _item =
              QuestionEntity(_tmpId,_tmpGrade,_tmpSubject,_tmpTextbook,_tmpUnit,_tmpKnowledgePoint,_tmpDifficulty,_tmpQuestion,_tmpOptionsJson,_tmpCorrectAnswer,_tmpExplanation,_tmpIsCustom,_tmpCreatedAt,_tmpServerId,_tmpSource,_tmpType)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Observable list of custom questions only, highest id first. Like getAllQuestions, it
   * re-queries after any write to the questions table. Because invalidation works per table rather
   * than per row, even a write that touches only non-custom rows causes a new, possibly identical,
   * emission.
   */
  public override fun getCustomQuestions(): Flow<List<QuestionEntity>> {
    val _sql: String = "SELECT * FROM questions WHERE isCustom = 1 ORDER BY id DESC"
    return createFlow(__db, false, arrayOf("questions")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfTextbook: Int = getColumnIndexOrThrow(_stmt, "textbook")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfKnowledgePoint: Int = getColumnIndexOrThrow(_stmt, "knowledgePoint")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfCorrectAnswer: Int = getColumnIndexOrThrow(_stmt, "correctAnswer")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: MutableList<QuestionEntity> = mutableListOf()
        // Every row mapped here reads back with isCustom true, because the query keeps only rows
        // stored as 1.
        while (_stmt.step()) {
          val _item: QuestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGrade: Int
          _tmpGrade = _stmt.getLong(_columnIndexOfGrade).toInt()
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpTextbook: String
          _tmpTextbook = _stmt.getText(_columnIndexOfTextbook)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpKnowledgePoint: String
          _tmpKnowledgePoint = _stmt.getText(_columnIndexOfKnowledgePoint)
          val _tmpDifficulty: String
          _tmpDifficulty = _stmt.getText(_columnIndexOfDifficulty)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectAnswer: String
          _tmpCorrectAnswer = _stmt.getText(_columnIndexOfCorrectAnswer)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          _item =
              QuestionEntity(_tmpId,_tmpGrade,_tmpSubject,_tmpTextbook,_tmpUnit,_tmpKnowledgePoint,_tmpDifficulty,_tmpQuestion,_tmpOptionsJson,_tmpCorrectAnswer,_tmpExplanation,_tmpIsCustom,_tmpCreatedAt,_tmpServerId,_tmpSource,_tmpType)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Reports the type converters this DAO needs. The list is empty because every column is bound
   * and read directly as a Long or as text.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
