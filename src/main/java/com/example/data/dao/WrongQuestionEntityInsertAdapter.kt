/*
 * Binds a WrongQuestionEntity to an INSERT OR REPLACE statement on wrong_questions, so writing an
 * existing questionId replaces its count and timestamp.
 */
package com.example.data.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.example.data.entity.WrongQuestionEntity

public class WrongQuestionEntityInsertAdapter : EntityInsertAdapter<WrongQuestionEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `wrong_questions` (`questionId`,`wrongCount`,`lastWrongAt`) VALUES (?,?,?)"

  /**
   * Indices 1 to 3 follow the column order in createQuery.
   */
  protected override fun bind(statement: SQLiteStatement, entity: WrongQuestionEntity) {
    statement.bindLong(1, entity.questionId)
    statement.bindLong(2, entity.wrongCount.toLong())
    statement.bindLong(3, entity.lastWrongAt)
  }
}
