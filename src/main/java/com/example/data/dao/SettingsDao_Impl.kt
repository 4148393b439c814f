/*
 * Stores and reads one settings row in the Room-managed `settings` table, keyed by id 1. Writes go
 * through `insertAdapterOfSettingsEntity`, which binds 33 entity fields by position into an INSERT
 * OR REPLACE statement inside a write transaction. Reads run the same `SELECT` for id 1 in two
 * ways. `getSettings` returns a Flow that re-runs the query whenever the table changes.
 * `getSettingsSync` runs it once. Both map columns to fields by looking up each column's index by
 * name, turning 0/1 integers into booleans and narrowing longs to ints where the entity expects
 * them.
 */
package com.example.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.entity.SettingsEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Implements `SettingsDao` over the given `RoomDatabase`. The annotation only silences one Kotlin
 * compiler warning for the class and has no effect at run time.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS"])
class SettingsDao_Impl(__db: RoomDatabase) : SettingsDao {
  /**
   * This database handle is shared by the write path and both reads. Each operation borrows a
   * connection from it for the duration of its block and does not keep that connection afterwards.
   */
  private val __db: RoomDatabase

  /**
   * Created once in `init` and reused by every `insertOrUpdate` call, so the SQL text and binding
   * logic are not rebuilt per save.
   */
  private val insertAdapterOfSettingsEntity: EntityInsertAdapter<SettingsEntity>
  init {
    // The constructor parameter has the same name as the property, so `this.` is what makes the
    // assignment target the field.
    this.__db = __db
    // Room calls `createQuery` to get the statement text and then `bind` to fill it for each
    // entity it inserts.
    this.insertAdapterOfSettingsEntity = object : EntityInsertAdapter<SettingsEntity>() {
      // Lists 33 columns and 33 placeholders, and both counts must stay equal to the highest index
      // used in `bind`. With OR REPLACE, a row that conflicts on a unique or primary-key
      // constraint is deleted and the new one inserted, so repeated saves overwrite instead of
      // failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `settings` (`id`,`isLockEnabled`,`intervalMinutes`,`initialQuestionCount`,`isPenaltyEnabled`,`penaltyCount`,`answerTimeoutSeconds`,`dailyLimitMinutes`,`selectedGrade`,`selectedSubjectsCsv`,`difficulty`,`pinHash`,`pinSalt`,`failedAttempts`,`lockoutUntil`,`tempUnlockUntil`,`isTestModeFastTimer`,`todayWatchedSeconds`,`todayDate`,`questionSource`,`lastQuestionSyncAt`,`scheduleMode`,`scheduleSlots`,`wrongPoolEnabled`,`wrongPoolMax`,`enforcementEnabled`,`blockSystemSettings`,`tempUnlockUntilElapsed`,`tempUnlockBootCount`,`pinLockoutUntilElapsed`,`pinLockoutBootCount`,`serverTimeOffsetMs`,`lastReportUploadAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indices are 1-based and follow the column order in `createQuery`; for example,
      // index 19 is `todayDate`. Inserting a column in the middle of that list shifts every later
      // index, so the list and these calls must change together.
      protected override fun bind(statement: SQLiteStatement, entity: SettingsEntity) {
        // Int fields are widened to Long because `SQLiteStatement` binds integers only as 64-bit
        // values. Widening never changes the value.
        statement.bindLong(1, entity.id.toLong())
        // SQLite has no boolean type, so flags are stored as integers: true becomes 1 and false
        // becomes 0. The reads below turn any non-zero value back into true.
        val _tmp: Int = if (entity.isLockEnabled) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        statement.bindLong(3, entity.intervalMinutes.toLong())
        statement.bindLong(4, entity.initialQuestionCount.toLong())
        val _tmp_1: Int = if (entity.isPenaltyEnabled) 1 else 0
        statement.bindLong(5, _tmp_1.toLong())
        statement.bindLong(6, entity.penaltyCount.toLong())
        statement.bindLong(7, entity.answerTimeoutSeconds.toLong())
        statement.bindLong(8, entity.dailyLimitMinutes.toLong())
        statement.bindLong(9, entity.selectedGrade.toLong())
        // Text fields are bound directly as strings. The entity exposes them as non-null `String`,
        // so no null branch is needed here.
        statement.bindText(10, entity.selectedSubjectsCsv)
        statement.bindText(11, entity.difficulty)
        statement.bindText(12, entity.pinHash)
        statement.bindText(13, entity.pinSalt)
        statement.bindLong(14, entity.failedAttempts.toLong())
        // Long fields such as `lockoutUntil` are bound unchanged, keeping their full 64-bit range.
        statement.bindLong(15, entity.lockoutUntil)
        statement.bindLong(16, entity.tempUnlockUntil)
        val _tmp_2: Int = if (entity.isTestModeFastTimer) 1 else 0
        statement.bindLong(17, _tmp_2.toLong())
        // `todayWatchedSeconds` is already a Long and is stored as is. It is read back with
        // `getLong`, with no narrowing.
        statement.bindLong(18, entity.todayWatchedSeconds)
        statement.bindText(19, entity.todayDate)
        statement.bindText(20, entity.questionSource)
        statement.bindLong(21, entity.lastQuestionSyncAt)
        statement.bindText(22, entity.scheduleMode)
        statement.bindText(23, entity.scheduleSlots)
        val _tmp_3: Int = if (entity.wrongPoolEnabled) 1 else 0
        statement.bindLong(24, _tmp_3.toLong())
        statement.bindLong(25, entity.wrongPoolMax.toLong())
        val _tmp_4: Int = if (entity.enforcementEnabled) 1 else 0
        statement.bindLong(26, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.blockSystemSettings) 1 else 0
        statement.bindLong(27, _tmp_5.toLong())
        // The `…Elapsed` values are Longs stored unchanged. The matching boot counts at 29 and 31
        // are Ints widened like the other integer fields.
        statement.bindLong(28, entity.tempUnlockUntilElapsed)
        statement.bindLong(29, entity.tempUnlockBootCount.toLong())
        statement.bindLong(30, entity.pinLockoutUntilElapsed)
        statement.bindLong(31, entity.pinLockoutBootCount.toLong())
        // `serverTimeOffsetMs` is bound as a signed Long, so a negative offset round-trips
        // unchanged.
        statement.bindLong(32, entity.serverTimeOffsetMs)
        statement.bindLong(33, entity.lastReportUploadAt)
      }
    }
  }

  /**
   * `performSuspending` is called with read-only false and in-transaction true, so the insert runs
   * on a writer connection inside a transaction. An exception thrown by the insert propagates to
   * the caller after the transaction is rolled back.
   */
  public override suspend fun insertOrUpdate(settings: SettingsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfSettingsEntity.insert(_connection, settings)
  }

  /**
   * `createFlow` watches the `settings` table. Each time Room reports that table as changed, the
   * block runs again and its result is emitted, so collectors see every saved version. When no row
   * with id 1 exists, null is emitted.
   */
  public override fun getSettings(): Flow<SettingsEntity?> {
    // Only the row with id 1 is ever read. An entity saved with any other id is stored, but
    // neither read in this class returns it.
    val _sql: String = "SELECT * FROM settings WHERE id = 1"
    return createFlow(__db, false, arrayOf("settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name because `SELECT *` does not fix column order in code. A
        // missing column makes this throw before any row is read, and the `finally` still closes
        // the statement.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsLockEnabled: Int = getColumnIndexOrThrow(_stmt, "isLockEnabled")
        val _columnIndexOfIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "intervalMinutes")
        val _columnIndexOfInitialQuestionCount: Int = getColumnIndexOrThrow(_stmt, "initialQuestionCount")
        val _columnIndexOfIsPenaltyEnabled: Int = getColumnIndexOrThrow(_stmt, "isPenaltyEnabled")
        val _columnIndexOfPenaltyCount: Int = getColumnIndexOrThrow(_stmt, "penaltyCount")
        val _columnIndexOfAnswerTimeoutSeconds: Int = getColumnIndexOrThrow(_stmt, "answerTimeoutSeconds")
        val _columnIndexOfDailyLimitMinutes: Int = getColumnIndexOrThrow(_stmt, "dailyLimitMinutes")
        val _columnIndexOfSelectedGrade: Int = getColumnIndexOrThrow(_stmt, "selectedGrade")
        val _columnIndexOfSelectedSubjectsCsv: Int = getColumnIndexOrThrow(_stmt, "selectedSubjectsCsv")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfPinHash: Int = getColumnIndexOrThrow(_stmt, "pinHash")
        val _columnIndexOfPinSalt: Int = getColumnIndexOrThrow(_stmt, "pinSalt")
        val _columnIndexOfFailedAttempts: Int = getColumnIndexOrThrow(_stmt, "failedAttempts")
        val _columnIndexOfLockoutUntil: Int = getColumnIndexOrThrow(_stmt, "lockoutUntil")
        val _columnIndexOfTempUnlockUntil: Int = getColumnIndexOrThrow(_stmt, "tempUnlockUntil")
        val _columnIndexOfIsTestModeFastTimer: Int = getColumnIndexOrThrow(_stmt, "isTestModeFastTimer")
        val _columnIndexOfTodayWatchedSeconds: Int = getColumnIndexOrThrow(_stmt, "todayWatchedSeconds")
        val _columnIndexOfTodayDate: Int = getColumnIndexOrThrow(_stmt, "todayDate")
        val _columnIndexOfQuestionSource: Int = getColumnIndexOrThrow(_stmt, "questionSource")
        val _columnIndexOfLastQuestionSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastQuestionSyncAt")
        val _columnIndexOfScheduleMode: Int = getColumnIndexOrThrow(_stmt, "scheduleMode")
        val _columnIndexOfScheduleSlots: Int = getColumnIndexOrThrow(_stmt, "scheduleSlots")
        val _columnIndexOfWrongPoolEnabled: Int = getColumnIndexOrThrow(_stmt, "wrongPoolEnabled")
        val _columnIndexOfWrongPoolMax: Int = getColumnIndexOrThrow(_stmt, "wrongPoolMax")
        val _columnIndexOfEnforcementEnabled: Int = getColumnIndexOrThrow(_stmt, "enforcementEnabled")
        val _columnIndexOfBlockSystemSettings: Int = getColumnIndexOrThrow(_stmt, "blockSystemSettings")
        val _columnIndexOfTempUnlockUntilElapsed: Int = getColumnIndexOrThrow(_stmt, "tempUnlockUntilElapsed")
        val _columnIndexOfTempUnlockBootCount: Int = getColumnIndexOrThrow(_stmt, "tempUnlockBootCount")
        val _columnIndexOfPinLockoutUntilElapsed: Int = getColumnIndexOrThrow(_stmt, "pinLockoutUntilElapsed")
        val _columnIndexOfPinLockoutBootCount: Int = getColumnIndexOrThrow(_stmt, "pinLockoutBootCount")
        val _columnIndexOfServerTimeOffsetMs: Int = getColumnIndexOrThrow(_stmt, "serverTimeOffsetMs")
        val _columnIndexOfLastReportUploadAt: Int = getColumnIndexOrThrow(_stmt, "lastReportUploadAt")
        // Declared without a value so the compiler checks that both branches below assign it
        // exactly once.
        val _result: SettingsEntity?
        if (_stmt.step()) {
          // `step()` returns true only when a row is available. The id filter allows at most one
          // match, so the row is read once and the statement is not stepped again.
          val _tmpId: Int
          // `toInt` keeps only the low 32 bits of the stored Long. For example, a stored
          // 4294967297 would come back as 1, so values written through the Int fields above always
          // round-trip exactly.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpIsLockEnabled: Boolean
          val _tmp: Int
          // The flag is read as a Long, narrowed, then compared with zero. A stored 1 gives true,
          // 0 gives false, and any other non-zero value such as 2 also gives true.
          _tmp = _stmt.getLong(_columnIndexOfIsLockEnabled).toInt()
          _tmpIsLockEnabled = _tmp != 0
          val _tmpIntervalMinutes: Int
          _tmpIntervalMinutes = _stmt.getLong(_columnIndexOfIntervalMinutes).toInt()
          val _tmpInitialQuestionCount: Int
          _tmpInitialQuestionCount = _stmt.getLong(_columnIndexOfInitialQuestionCount).toInt()
          val _tmpIsPenaltyEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPenaltyEnabled).toInt()
          _tmpIsPenaltyEnabled = _tmp_1 != 0
          val _tmpPenaltyCount: Int
          _tmpPenaltyCount = _stmt.getLong(_columnIndexOfPenaltyCount).toInt()
          val _tmpAnswerTimeoutSeconds: Int
          _tmpAnswerTimeoutSeconds = _stmt.getLong(_columnIndexOfAnswerTimeoutSeconds).toInt()
          val _tmpDailyLimitMinutes: Int
          _tmpDailyLimitMinutes = _stmt.getLong(_columnIndexOfDailyLimitMinutes).toInt()
          val _tmpSelectedGrade: Int
          _tmpSelectedGrade = _stmt.getLong(_columnIndexOfSelectedGrade).toInt()
          val _tmpSelectedSubjectsCsv: String
          // Text columns are read with `getText` into non-null `String` locals, matching the
          // non-null values that `bind` writes.
          _tmpSelectedSubjectsCsv = _stmt.getText(_columnIndexOfSelectedSubjectsCsv)
          val _tmpDifficulty: String
          _tmpDifficulty = _stmt.getText(_columnIndexOfDifficulty)
          val _tmpPinHash: String
          _tmpPinHash = _stmt.getText(_columnIndexOfPinHash)
          val _tmpPinSalt: String
          _tmpPinSalt = _stmt.getText(_columnIndexOfPinSalt)
          val _tmpFailedAttempts: Int
          _tmpFailedAttempts = _stmt.getLong(_columnIndexOfFailedAttempts).toInt()
          val _tmpLockoutUntil: Long
          // Timestamp-like Long columns are taken as stored with no narrowing, mirroring
          // `bindLong` in the adapter.
          _tmpLockoutUntil = _stmt.getLong(_columnIndexOfLockoutUntil)
          val _tmpTempUnlockUntil: Long
          _tmpTempUnlockUntil = _stmt.getLong(_columnIndexOfTempUnlockUntil)
          val _tmpIsTestModeFastTimer: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsTestModeFastTimer).toInt()
          _tmpIsTestModeFastTimer = _tmp_2 != 0
          val _tmpTodayWatchedSeconds: Long
          _tmpTodayWatchedSeconds = _stmt.getLong(_columnIndexOfTodayWatchedSeconds)
          val _tmpTodayDate: String
          _tmpTodayDate = _stmt.getText(_columnIndexOfTodayDate)
          val _tmpQuestionSource: String
          _tmpQuestionSource = _stmt.getText(_columnIndexOfQuestionSource)
          val _tmpLastQuestionSyncAt: Long
          _tmpLastQuestionSyncAt = _stmt.getLong(_columnIndexOfLastQuestionSyncAt)
          val _tmpScheduleMode: String
          _tmpScheduleMode = _stmt.getText(_columnIndexOfScheduleMode)
          val _tmpScheduleSlots: String
          _tmpScheduleSlots = _stmt.getText(_columnIndexOfScheduleSlots)
          val _tmpWrongPoolEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfWrongPoolEnabled).toInt()
          _tmpWrongPoolEnabled = _tmp_3 != 0
          val _tmpWrongPoolMax: Int
          _tmpWrongPoolMax = _stmt.getLong(_columnIndexOfWrongPoolMax).toInt()
          val _tmpEnforcementEnabled: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfEnforcementEnabled).toInt()
          _tmpEnforcementEnabled = _tmp_4 != 0
          val _tmpBlockSystemSettings: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfBlockSystemSettings).toInt()
          _tmpBlockSystemSettings = _tmp_5 != 0
          val _tmpTempUnlockUntilElapsed: Long
          _tmpTempUnlockUntilElapsed = _stmt.getLong(_columnIndexOfTempUnlockUntilElapsed)
          val _tmpTempUnlockBootCount: Int
          // Boot counts are stored as 64-bit integers but narrowed back to Int here, with the same
          // low-32-bit behaviour as the other Int fields.
          _tmpTempUnlockBootCount = _stmt.getLong(_columnIndexOfTempUnlockBootCount).toInt()
          val _tmpPinLockoutUntilElapsed: Long
          _tmpPinLockoutUntilElapsed = _stmt.getLong(_columnIndexOfPinLockoutUntilElapsed)
          val _tmpPinLockoutBootCount: Int
          _tmpPinLockoutBootCount = _stmt.getLong(_columnIndexOfPinLockoutBootCount).toInt()
          val _tmpServerTimeOffsetMs: Long
          _tmpServerTimeOffsetMs = _stmt.getLong(_columnIndexOfServerTimeOffsetMs)
          val _tmpLastReportUploadAt: Long
          _tmpLastReportUploadAt = _stmt.getLong(_columnIndexOfLastReportUploadAt)
          // The constructor arguments are positional, so their order must match `SettingsEntity`'s
          // parameter order exactly. Swapping two fields of the same type, such as two Longs,
          // would compile and silently put values in the wrong fields.
          _result = SettingsEntity(_tmpId,_tmpIsLockEnabled,_tmpIntervalMinutes,_tmpInitialQuestionCount,_tmpIsPenaltyEnabled,_tmpPenaltyCount,_tmpAnswerTimeoutSeconds,_tmpDailyLimitMinutes,_tmpSelectedGrade,_tmpSelectedSubjectsCsv,_tmpDifficulty,_tmpPinHash,_tmpPinSalt,_tmpFailedAttempts,_tmpLockoutUntil,_tmpTempUnlockUntil,_tmpIsTestModeFastTimer,_tmpTodayWatchedSeconds,_tmpTodayDate,_tmpQuestionSource,_tmpLastQuestionSyncAt,_tmpScheduleMode,_tmpScheduleSlots,_tmpWrongPoolEnabled,_tmpWrongPoolMax,_tmpEnforcementEnabled,_tmpBlockSystemSettings,_tmpTempUnlockUntilElapsed,_tmpTempUnlockBootCount,_tmpPinLockoutUntilElapsed,_tmpPinLockoutBootCount,_tmpServerTimeOffsetMs,_tmpLastReportUploadAt)
        } else {
          // Null is the result when the table has no row with id 1, for example before the first
          // `insertOrUpdate`.
          _result = null
        }
        // The last expression of the block becomes its value, which `createFlow` then emits to
        // collectors.
        _result
      } finally {
        // Closing in `finally` frees the statement even when a column lookup or a conversion
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the current row once instead of a stream. Callers get a single snapshot and are not
   * notified of later saves, and the function still suspends while the query runs.
   */
  public override suspend fun getSettingsSync(): SettingsEntity? {
    val _sql: String = "SELECT * FROM settings WHERE id = 1"
    // `performSuspending` is called with read-only true and in-transaction false, so the single
    // `SELECT` may use a reader connection and is not wrapped in a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column lookup by name repeats the flow path. A schema change that renames or drops any
        // of these 33 columns makes both reads throw here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsLockEnabled: Int = getColumnIndexOrThrow(_stmt, "isLockEnabled")
        val _columnIndexOfIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "intervalMinutes")
        val _columnIndexOfInitialQuestionCount: Int = getColumnIndexOrThrow(_stmt, "initialQuestionCount")
        val _columnIndexOfIsPenaltyEnabled: Int = getColumnIndexOrThrow(_stmt, "isPenaltyEnabled")
        val _columnIndexOfPenaltyCount: Int = getColumnIndexOrThrow(_stmt, "penaltyCount")
        val _columnIndexOfAnswerTimeoutSeconds: Int = getColumnIndexOrThrow(_stmt, "answerTimeoutSeconds")
        val _columnIndexOfDailyLimitMinutes: Int = getColumnIndexOrThrow(_stmt, "dailyLimitMinutes")
        val _columnIndexOfSelectedGrade: Int = getColumnIndexOrThrow(_stmt, "selectedGrade")
        val _columnIndexOfSelectedSubjectsCsv: Int = getColumnIndexOrThrow(_stmt, "selectedSubjectsCsv")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfPinHash: Int = getColumnIndexOrThrow(_stmt, "pinHash")
        val _columnIndexOfPinSalt: Int = getColumnIndexOrThrow(_stmt, "pinSalt")
        val _columnIndexOfFailedAttempts: Int = getColumnIndexOrThrow(_stmt, "failedAttempts")
        val _columnIndexOfLockoutUntil: Int = getColumnIndexOrThrow(_stmt, "lockoutUntil")
        val _columnIndexOfTempUnlockUntil: Int = getColumnIndexOrThrow(_stmt, "tempUnlockUntil")
        val _columnIndexOfIsTestModeFastTimer: Int = getColumnIndexOrThrow(_stmt, "isTestModeFastTimer")
        val _columnIndexOfTodayWatchedSeconds: Int = getColumnIndexOrThrow(_stmt, "todayWatchedSeconds")
        val _columnIndexOfTodayDate: Int = getColumnIndexOrThrow(_stmt, "todayDate")
        val _columnIndexOfQuestionSource: Int = getColumnIndexOrThrow(_stmt, "questionSource")
        val _columnIndexOfLastQuestionSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastQuestionSyncAt")
        val _columnIndexOfScheduleMode: Int = getColumnIndexOrThrow(_stmt, "scheduleMode")
        val _columnIndexOfScheduleSlots: Int = getColumnIndexOrThrow(_stmt, "scheduleSlots")
        val _columnIndexOfWrongPoolEnabled: Int = getColumnIndexOrThrow(_stmt, "wrongPoolEnabled")
        val _columnIndexOfWrongPoolMax: Int = getColumnIndexOrThrow(_stmt, "wrongPoolMax")
        val _columnIndexOfEnforcementEnabled: Int = getColumnIndexOrThrow(_stmt, "enforcementEnabled")
        val _columnIndexOfBlockSystemSettings: Int = getColumnIndexOrThrow(_stmt, "blockSystemSettings")
        val _columnIndexOfTempUnlockUntilElapsed: Int = getColumnIndexOrThrow(_stmt, "tempUnlockUntilElapsed")
        val _columnIndexOfTempUnlockBootCount: Int = getColumnIndexOrThrow(_stmt, "tempUnlockBootCount")
        val _columnIndexOfPinLockoutUntilElapsed: Int = getColumnIndexOrThrow(_stmt, "pinLockoutUntilElapsed")
        val _columnIndexOfPinLockoutBootCount: Int = getColumnIndexOrThrow(_stmt, "pinLockoutBootCount")
        val _columnIndexOfServerTimeOffsetMs: Int = getColumnIndexOrThrow(_stmt, "serverTimeOffsetMs")
        val _columnIndexOfLastReportUploadAt: Int = getColumnIndexOrThrow(_stmt, "lastReportUploadAt")
        // Assigned exactly once by the branch below, either to a mapped entity or to null.
        val _result: SettingsEntity?
        if (_stmt.step()) {
          // Field mapping is identical to `getSettings`, so a new column must be added to the
          // insert statement, `bind`, and both read blocks.
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpIsLockEnabled: Boolean
          val _tmp: Int
          // Booleans are decoded as any non-zero integer meaning true, the same rule the flow path
          // uses.
          _tmp = _stmt.getLong(_columnIndexOfIsLockEnabled).toInt()
          _tmpIsLockEnabled = _tmp != 0
          val _tmpIntervalMinutes: Int
          _tmpIntervalMinutes = _stmt.getLong(_columnIndexOfIntervalMinutes).toInt()
          val _tmpInitialQuestionCount: Int
          _tmpInitialQuestionCount = _stmt.getLong(_columnIndexOfInitialQuestionCount).toInt()
          val _tmpIsPenaltyEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPenaltyEnabled).toInt()
          _tmpIsPenaltyEnabled = _tmp_1 != 0
          val _tmpPenaltyCount: Int
          _tmpPenaltyCount = _stmt.getLong(_columnIndexOfPenaltyCount).toInt()
          val _tmpAnswerTimeoutSeconds: Int
          _tmpAnswerTimeoutSeconds = _stmt.getLong(_columnIndexOfAnswerTimeoutSeconds).toInt()
          val _tmpDailyLimitMinutes: Int
          _tmpDailyLimitMinutes = _stmt.getLong(_columnIndexOfDailyLimitMinutes).toInt()
          val _tmpSelectedGrade: Int
          _tmpSelectedGrade = _stmt.getLong(_columnIndexOfSelectedGrade).toInt()
          val _tmpSelectedSubjectsCsv: String
          _tmpSelectedSubjectsCsv = _stmt.getText(_columnIndexOfSelectedSubjectsCsv)
          val _tmpDifficulty: String
          _tmpDifficulty = _stmt.getText(_columnIndexOfDifficulty)
          val _tmpPinHash: String
          _tmpPinHash = _stmt.getText(_columnIndexOfPinHash)
          val _tmpPinSalt: String
          _tmpPinSalt = _stmt.getText(_columnIndexOfPinSalt)
          val _tmpFailedAttempts: Int
          _tmpFailedAttempts = _stmt.getLong(_columnIndexOfFailedAttempts).toInt()
          val _tmpLockoutUntil: Long
          _tmpLockoutUntil = _stmt.getLong(_columnIndexOfLockoutUntil)
          val _tmpTempUnlockUntil: Long
          _tmpTempUnlockUntil = _stmt.getLong(_columnIndexOfTempUnlockUntil)
          val _tmpIsTestModeFastTimer: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsTestModeFastTimer).toInt()
          _tmpIsTestModeFastTimer = _tmp_2 != 0
          val _tmpTodayWatchedSeconds: Long
          _tmpTodayWatchedSeconds = _stmt.getLong(_columnIndexOfTodayWatchedSeconds)
          val _tmpTodayDate: String
          _tmpTodayDate = _stmt.getText(_columnIndexOfTodayDate)
          val _tmpQuestionSource: String
          _tmpQuestionSource = _stmt.getText(_columnIndexOfQuestionSource)
          val _tmpLastQuestionSyncAt: Long
          _tmpLastQuestionSyncAt = _stmt.getLong(_columnIndexOfLastQuestionSyncAt)
          val _tmpScheduleMode: String
          _tmpScheduleMode = _stmt.getText(_columnIndexOfScheduleMode)
          val _tmpScheduleSlots: String
          _tmpScheduleSlots = _stmt.getText(_columnIndexOfScheduleSlots)
          val _tmpWrongPoolEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfWrongPoolEnabled).toInt()
          _tmpWrongPoolEnabled = _tmp_3 != 0
          val _tmpWrongPoolMax: Int
          // `wrongPoolMax` is narrowed from the stored Long to Int with the same low-32-bit
          // truncation as the other Int fields.
          _tmpWrongPoolMax = _stmt.getLong(_columnIndexOfWrongPoolMax).toInt()
          val _tmpEnforcementEnabled: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfEnforcementEnabled).toInt()
          _tmpEnforcementEnabled = _tmp_4 != 0
          val _tmpBlockSystemSettings: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfBlockSystemSettings).toInt()
          _tmpBlockSystemSettings = _tmp_5 != 0
          val _tmpTempUnlockUntilElapsed: Long
          // The elapsed-time and boot-count pair are read without validation. Whatever
          // `insertOrUpdate` last stored is returned as is.
          _tmpTempUnlockUntilElapsed = _stmt.getLong(_columnIndexOfTempUnlockUntilElapsed)
          val _tmpTempUnlockBootCount: Int
          _tmpTempUnlockBootCount = _stmt.getLong(_columnIndexOfTempUnlockBootCount).toInt()
          val _tmpPinLockoutUntilElapsed: Long
          _tmpPinLockoutUntilElapsed = _stmt.getLong(_columnIndexOfPinLockoutUntilElapsed)
          val _tmpPinLockoutBootCount: Int
          _tmpPinLockoutBootCount = _stmt.getLong(_columnIndexOfPinLockoutBootCount).toInt()
          val _tmpServerTimeOffsetMs: Long
          _tmpServerTimeOffsetMs = _stmt.getLong(_columnIndexOfServerTimeOffsetMs)
          val _tmpLastReportUploadAt: Long
          _tmpLastReportUploadAt = _stmt.getLong(_columnIndexOfLastReportUploadAt)
          // The positional constructor call must keep the same order as the one in `getSettings`.
          // The two copies are independent and must be changed together.
          _result = SettingsEntity(_tmpId,_tmpIsLockEnabled,_tmpIntervalMinutes,_tmpInitialQuestionCount,_tmpIsPenaltyEnabled,_tmpPenaltyCount,_tmpAnswerTimeoutSeconds,_tmpDailyLimitMinutes,_tmpSelectedGrade,_tmpSelectedSubjectsCsv,_tmpDifficulty,_tmpPinHash,_tmpPinSalt,_tmpFailedAttempts,_tmpLockoutUntil,_tmpTempUnlockUntil,_tmpIsTestModeFastTimer,_tmpTodayWatchedSeconds,_tmpTodayDate,_tmpQuestionSource,_tmpLastQuestionSyncAt,_tmpScheduleMode,_tmpScheduleSlots,_tmpWrongPoolEnabled,_tmpWrongPoolMax,_tmpEnforcementEnabled,_tmpBlockSystemSettings,_tmpTempUnlockUntilElapsed,_tmpTempUnlockBootCount,_tmpPinLockoutUntilElapsed,_tmpPinLockoutBootCount,_tmpServerTimeOffsetMs,_tmpLastReportUploadAt)
        } else {
          // No row with id 1 yields null rather than an exception, so callers must handle the
          // unsaved case.
          _result = null
        }
        // This value becomes the result of `performSuspending` and therefore the function's return
        // value.
        _result
      } finally {
        // Always runs, so the statement is released even if mapping throws partway through.
        _stmt.close()
      }
    }
  }

  /**
   * Reports the type converters this DAO needs. The list is empty because every column above is
   * bound and read as a plain Long or String.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
