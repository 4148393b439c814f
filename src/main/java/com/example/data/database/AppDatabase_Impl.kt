package com.example.data.database

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import com.example.data.dao.AnswerRecordDao
import com.example.data.dao.AnswerRecordDao_Impl
import com.example.data.dao.LicenseDao
import com.example.data.dao.LicenseDao_Impl
import com.example.data.dao.QuestionDao
import com.example.data.dao.QuestionDao_Impl
import com.example.data.dao.SettingsDao
import com.example.data.dao.SettingsDao_Impl
import com.example.data.dao.WrongQuestionDao
import com.example.data.dao.WrongQuestionDao_Impl

import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class AppDatabase_Impl : AppDatabase() {
  private val _questionDao: Lazy<QuestionDao> = lazy {
    QuestionDao_Impl(this)
  }

  private val _settingsDao: Lazy<SettingsDao> = lazy {
    SettingsDao_Impl(this)
  }

  private val _licenseDao: Lazy<LicenseDao> = lazy {
    LicenseDao_Impl(this)
  }

  private val _answerRecordDao: Lazy<AnswerRecordDao> = lazy {
    AnswerRecordDao_Impl(this)
  }

  private val _wrongQuestionDao: Lazy<WrongQuestionDao> = lazy {
    WrongQuestionDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "60ba7178fe65066c156e72fda20f44cb", "dd416d530e3e6ec67a8741e97d7b78fb") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `questions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `grade` INTEGER NOT NULL, `subject` TEXT NOT NULL, `textbook` TEXT NOT NULL, `unit` TEXT NOT NULL, `knowledgePoint` TEXT NOT NULL, `difficulty` TEXT NOT NULL, `question` TEXT NOT NULL, `optionsJson` TEXT NOT NULL, `correctAnswer` TEXT NOT NULL, `explanation` TEXT NOT NULL, `isCustom` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `serverId` TEXT, `source` TEXT NOT NULL, `type` TEXT NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_questions_serverId` ON `questions` (`serverId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `settings` (`id` INTEGER NOT NULL, `isLockEnabled` INTEGER NOT NULL, `intervalMinutes` INTEGER NOT NULL, `initialQuestionCount` INTEGER NOT NULL, `isPenaltyEnabled` INTEGER NOT NULL, `penaltyCount` INTEGER NOT NULL, `answerTimeoutSeconds` INTEGER NOT NULL, `dailyLimitMinutes` INTEGER NOT NULL, `selectedGrade` INTEGER NOT NULL, `selectedSubjectsCsv` TEXT NOT NULL, `difficulty` TEXT NOT NULL, `pinHash` TEXT NOT NULL, `pinSalt` TEXT NOT NULL, `failedAttempts` INTEGER NOT NULL, `lockoutUntil` INTEGER NOT NULL, `tempUnlockUntil` INTEGER NOT NULL, `isTestModeFastTimer` INTEGER NOT NULL, `todayWatchedSeconds` INTEGER NOT NULL, `todayDate` TEXT NOT NULL, `questionSource` TEXT NOT NULL, `lastQuestionSyncAt` INTEGER NOT NULL, `scheduleMode` TEXT NOT NULL, `scheduleSlots` TEXT NOT NULL, `wrongPoolEnabled` INTEGER NOT NULL, `wrongPoolMax` INTEGER NOT NULL, `enforcementEnabled` INTEGER NOT NULL, `blockSystemSettings` INTEGER NOT NULL, `tempUnlockUntilElapsed` INTEGER NOT NULL, `tempUnlockBootCount` INTEGER NOT NULL, `pinLockoutUntilElapsed` INTEGER NOT NULL, `pinLockoutBootCount` INTEGER NOT NULL, `serverTimeOffsetMs` INTEGER NOT NULL, `lastReportUploadAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `licenses` (`id` INTEGER NOT NULL, `licenseCode` TEXT NOT NULL, `licenseType` TEXT NOT NULL, `status` TEXT NOT NULL, `deviceUuid` TEXT NOT NULL, `deviceModel` TEXT NOT NULL, `activatedAt` INTEGER NOT NULL, `expiresAt` INTEGER, `maxDevices` INTEGER NOT NULL, `rsaToken` TEXT NOT NULL, `lastCheckedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `answer_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `questionId` INTEGER NOT NULL, `questionText` TEXT NOT NULL, `subject` TEXT NOT NULL, `userAnswer` TEXT NOT NULL, `isCorrect` INTEGER NOT NULL, `timeSpentSeconds` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `knowledgePoint` TEXT NOT NULL, `questionType` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `wrong_questions` (`questionId` INTEGER NOT NULL, `wrongCount` INTEGER NOT NULL, `lastWrongAt` INTEGER NOT NULL, PRIMARY KEY(`questionId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_wrong_questions_lastWrongAt` ON `wrong_questions` (`lastWrongAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '60ba7178fe65066c156e72fda20f44cb')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `questions`")
        connection.execSQL("DROP TABLE IF EXISTS `settings`")
        connection.execSQL("DROP TABLE IF EXISTS `licenses`")
        connection.execSQL("DROP TABLE IF EXISTS `answer_records`")
        connection.execSQL("DROP TABLE IF EXISTS `wrong_questions`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsQuestions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuestions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestions.put("grade", TableInfo.Column("grade", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestions.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestions.put("textbook", TableInfo.Column("textbook", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestions.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestions.put("knowledgePoint", TableInfo.Column("knowledgePoint", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestions.put("difficulty", TableInfo.Column("difficulty", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestions.put("question", TableInfo.Column("question", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestions.put("optionsJson", TableInfo.Column("optionsJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestions.put("correctAnswer", TableInfo.Column("correctAnswer", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestions.put("explanation", TableInfo.Column("explanation", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestions.put("isCustom", TableInfo.Column("isCustom", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestions.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestions.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestions.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuestions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuestions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesQuestions.add(TableInfo.Index("index_questions_serverId", true,
            listOf("serverId"), listOf("ASC")))
        val _infoQuestions: TableInfo = TableInfo("questions", _columnsQuestions,
            _foreignKeysQuestions, _indicesQuestions)
        val _existingQuestions: TableInfo = read(connection, "questions")
        if (!_infoQuestions.equals(_existingQuestions)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |questions(com.example.data.entity.QuestionEntity).
              | Expected:
              |""".trimMargin() + _infoQuestions + """
              |
              | Found:
              |""".trimMargin() + _existingQuestions)
        }
        val _columnsSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSettings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("isLockEnabled", TableInfo.Column("isLockEnabled", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("intervalMinutes", TableInfo.Column("intervalMinutes", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("initialQuestionCount", TableInfo.Column("initialQuestionCount",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("isPenaltyEnabled", TableInfo.Column("isPenaltyEnabled", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("penaltyCount", TableInfo.Column("penaltyCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("answerTimeoutSeconds", TableInfo.Column("answerTimeoutSeconds",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("dailyLimitMinutes", TableInfo.Column("dailyLimitMinutes", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("selectedGrade", TableInfo.Column("selectedGrade", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("selectedSubjectsCsv", TableInfo.Column("selectedSubjectsCsv", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("difficulty", TableInfo.Column("difficulty", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("pinHash", TableInfo.Column("pinHash", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("pinSalt", TableInfo.Column("pinSalt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("failedAttempts", TableInfo.Column("failedAttempts", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("lockoutUntil", TableInfo.Column("lockoutUntil", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("tempUnlockUntil", TableInfo.Column("tempUnlockUntil", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("isTestModeFastTimer", TableInfo.Column("isTestModeFastTimer",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("todayWatchedSeconds", TableInfo.Column("todayWatchedSeconds",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("todayDate", TableInfo.Column("todayDate", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("questionSource", TableInfo.Column("questionSource", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("lastQuestionSyncAt", TableInfo.Column("lastQuestionSyncAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("scheduleMode", TableInfo.Column("scheduleMode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("scheduleSlots", TableInfo.Column("scheduleSlots", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("wrongPoolEnabled", TableInfo.Column("wrongPoolEnabled", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("wrongPoolMax", TableInfo.Column("wrongPoolMax", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("enforcementEnabled", TableInfo.Column("enforcementEnabled", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("blockSystemSettings", TableInfo.Column("blockSystemSettings",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("tempUnlockUntilElapsed", TableInfo.Column("tempUnlockUntilElapsed",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("tempUnlockBootCount", TableInfo.Column("tempUnlockBootCount",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("pinLockoutUntilElapsed", TableInfo.Column("pinLockoutUntilElapsed",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("pinLockoutBootCount", TableInfo.Column("pinLockoutBootCount",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("serverTimeOffsetMs", TableInfo.Column("serverTimeOffsetMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("lastReportUploadAt", TableInfo.Column("lastReportUploadAt",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSettings: TableInfo = TableInfo("settings", _columnsSettings, _foreignKeysSettings,
            _indicesSettings)
        val _existingSettings: TableInfo = read(connection, "settings")
        if (!_infoSettings.equals(_existingSettings)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |settings(com.example.data.entity.SettingsEntity).
              | Expected:
              |""".trimMargin() + _infoSettings + """
              |
              | Found:
              |""".trimMargin() + _existingSettings)
        }
        val _columnsLicenses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLicenses.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLicenses.put("licenseCode", TableInfo.Column("licenseCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLicenses.put("licenseType", TableInfo.Column("licenseType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLicenses.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLicenses.put("deviceUuid", TableInfo.Column("deviceUuid", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLicenses.put("deviceModel", TableInfo.Column("deviceModel", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLicenses.put("activatedAt", TableInfo.Column("activatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLicenses.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLicenses.put("maxDevices", TableInfo.Column("maxDevices", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLicenses.put("rsaToken", TableInfo.Column("rsaToken", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLicenses.put("lastCheckedAt", TableInfo.Column("lastCheckedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLicenses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLicenses: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLicenses: TableInfo = TableInfo("licenses", _columnsLicenses,
            _foreignKeysLicenses, _indicesLicenses)
        val _existingLicenses: TableInfo = read(connection, "licenses")
        if (!_infoLicenses.equals(_existingLicenses)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |licenses(com.example.data.entity.LicenseEntity).
              | Expected:
              |""".trimMargin() + _infoLicenses + """
              |
              | Found:
              |""".trimMargin() + _existingLicenses)
        }
        val _columnsAnswerRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnswerRecords.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecords.put("questionId", TableInfo.Column("questionId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecords.put("questionText", TableInfo.Column("questionText", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecords.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecords.put("userAnswer", TableInfo.Column("userAnswer", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecords.put("isCorrect", TableInfo.Column("isCorrect", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecords.put("timeSpentSeconds", TableInfo.Column("timeSpentSeconds",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecords.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecords.put("knowledgePoint", TableInfo.Column("knowledgePoint", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswerRecords.put("questionType", TableInfo.Column("questionType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnswerRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnswerRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAnswerRecords: TableInfo = TableInfo("answer_records", _columnsAnswerRecords,
            _foreignKeysAnswerRecords, _indicesAnswerRecords)
        val _existingAnswerRecords: TableInfo = read(connection, "answer_records")
        if (!_infoAnswerRecords.equals(_existingAnswerRecords)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |answer_records(com.example.data.entity.AnswerRecordEntity).
              | Expected:
              |""".trimMargin() + _infoAnswerRecords + """
              |
              | Found:
              |""".trimMargin() + _existingAnswerRecords)
        }
        val _columnsWrongQuestions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWrongQuestions.put("questionId", TableInfo.Column("questionId", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWrongQuestions.put("wrongCount", TableInfo.Column("wrongCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWrongQuestions.put("lastWrongAt", TableInfo.Column("lastWrongAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWrongQuestions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWrongQuestions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWrongQuestions.add(TableInfo.Index("index_wrong_questions_lastWrongAt", false,
            listOf("lastWrongAt"), listOf("ASC")))
        val _infoWrongQuestions: TableInfo = TableInfo("wrong_questions", _columnsWrongQuestions,
            _foreignKeysWrongQuestions, _indicesWrongQuestions)
        val _existingWrongQuestions: TableInfo = read(connection, "wrong_questions")
        if (!_infoWrongQuestions.equals(_existingWrongQuestions)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |wrong_questions(com.example.data.entity.WrongQuestionEntity).
              | Expected:
              |""".trimMargin() + _infoWrongQuestions + """
              |
              | Found:
              |""".trimMargin() + _existingWrongQuestions)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "questions", "settings",
        "licenses", "answer_records", "wrong_questions")
  }

  public override fun clearAllTables() {
    super.performClear(false, "questions", "settings", "licenses", "answer_records",
        "wrong_questions")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<out Any>,
      List<KClass<out Any>>> {
    val _typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> = mutableMapOf()
    _typeConvertersMap.put(QuestionDao::class, QuestionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SettingsDao::class, SettingsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LicenseDao::class, LicenseDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AnswerRecordDao::class, AnswerRecordDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WrongQuestionDao::class, WrongQuestionDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun questionDao(): QuestionDao = _questionDao.value

  public override fun settingsDao(): SettingsDao = _settingsDao.value

  public override fun licenseDao(): LicenseDao = _licenseDao.value

  public override fun answerRecordDao(): AnswerRecordDao = _answerRecordDao.value

  public override fun wrongQuestionDao(): WrongQuestionDao = _wrongQuestionDao.value
}
