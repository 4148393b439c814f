/*
 * Defines the Room database over five entity tables at schema version 4, with a lazily built
 * single instance that getInstance shares across the process. Older database files are upgraded
 * one step at a time through MIGRATION_1_2, MIGRATION_2_3 and MIGRATION_3_4 when the database
 * opens. Every added column is NOT NULL with a DEFAULT, so rows already on disk stay valid after
 * the upgrade.
 */
package com.example.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.data.dao.AnswerRecordDao
import com.example.data.dao.LicenseDao
import com.example.data.dao.QuestionDao
import com.example.data.dao.SettingsDao
import com.example.data.dao.WrongQuestionDao
import com.example.data.entity.AnswerRecordEntity
import com.example.data.entity.LicenseEntity
import com.example.data.entity.QuestionEntity
import com.example.data.entity.SettingsEntity
import com.example.data.entity.WrongQuestionEntity

/**
 * The version must equal the end of the migration chain, and no destructive fallback is
 * configured, so opening a file whose version has no migration path throws instead of wiping the
 * data.
 */
@Database(
    entities = [AnswerRecordEntity::class, SettingsEntity::class, LicenseEntity::class, QuestionEntity::class, WrongQuestionEntity::class],
    version = 4,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun answerRecordDao(): AnswerRecordDao
    abstract fun settingsDao(): SettingsDao
    abstract fun licenseDao(): LicenseDao
    abstract fun questionDao(): QuestionDao
    abstract fun wrongQuestionDao(): WrongQuestionDao

    companion object {
        /**
         * Volatile makes the instance written inside the lock visible to threads that read it on
         * the unlocked fast path.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // 版本 1 → 2：题目来源与同步相关字段
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite only accepts ADD COLUMN ... NOT NULL with a DEFAULT, so existing settings
                // rows get 'server' and 0 here.
                db.execSQL("ALTER TABLE settings ADD COLUMN questionSource TEXT NOT NULL DEFAULT 'server'")
                db.execSQL("ALTER TABLE settings ADD COLUMN lastQuestionSyncAt INTEGER NOT NULL DEFAULT 0")
                // serverId stays nullable, so existing rows get NULL; SQLite's unique index lets
                // many NULLs coexist and only rejects duplicate non-null server ids.
                db.execSQL("ALTER TABLE questions ADD COLUMN serverId TEXT")
                db.execSQL("ALTER TABLE questions ADD COLUMN source TEXT NOT NULL DEFAULT 'local'")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_questions_serverId ON questions(serverId)")
            }
        }

        // 版本 2 → 3：激活码授权相关字段
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing license rows get maxDevices 2, an empty rsaToken and lastCheckedAt 0.
                db.execSQL("ALTER TABLE licenses ADD COLUMN maxDevices INTEGER NOT NULL DEFAULT 2")
                db.execSQL("ALTER TABLE licenses ADD COLUMN rsaToken TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE licenses ADD COLUMN lastCheckedAt INTEGER NOT NULL DEFAULT 0")
            }
        }

        // 版本 3 → 4：时段管控 / 错题本 / 后台强管控 / 题型相关字段
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // settings：作息管控
                db.execSQL("ALTER TABLE settings ADD COLUMN scheduleMode TEXT NOT NULL DEFAULT 'off'")
                db.execSQL("ALTER TABLE settings ADD COLUMN scheduleSlots TEXT NOT NULL DEFAULT ''")
                // settings：错题池开关与上限
                db.execSQL("ALTER TABLE settings ADD COLUMN wrongPoolEnabled INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE settings ADD COLUMN wrongPoolMax INTEGER NOT NULL DEFAULT 20")
                // settings：后台强管控
                db.execSQL("ALTER TABLE settings ADD COLUMN enforcementEnabled INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE settings ADD COLUMN blockSystemSettings INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE settings ADD COLUMN tempUnlockUntilElapsed INTEGER NOT NULL DEFAULT 0")
                // Existing rows get 0 in the elapsed-time columns and -1 in the boot-count
                // columns.
                db.execSQL("ALTER TABLE settings ADD COLUMN tempUnlockBootCount INTEGER NOT NULL DEFAULT -1")
                db.execSQL("ALTER TABLE settings ADD COLUMN pinLockoutUntilElapsed INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE settings ADD COLUMN pinLockoutBootCount INTEGER NOT NULL DEFAULT -1")
                // settings：服务端时间偏差 + 学习报告上传水位
                db.execSQL("ALTER TABLE settings ADD COLUMN serverTimeOffsetMs INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE settings ADD COLUMN lastReportUploadAt INTEGER NOT NULL DEFAULT 0")
                // questions：题型
                db.execSQL("ALTER TABLE questions ADD COLUMN type TEXT NOT NULL DEFAULT 'single'")
                // answer_records：知识点 + 题型
                db.execSQL("ALTER TABLE answer_records ADD COLUMN knowledgePoint TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE answer_records ADD COLUMN questionType TEXT NOT NULL DEFAULT 'single'")
                // 错题本
                db.execSQL("CREATE TABLE IF NOT EXISTS wrong_questions (questionId INTEGER NOT NULL PRIMARY KEY, wrongCount INTEGER NOT NULL, lastWrongAt INTEGER NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_wrong_questions_lastWrongAt ON wrong_questions(lastWrongAt)")
            }
        }

        fun getInstance(context: Context): AppDatabase {
            // This is double-checked locking: the lock is taken only while no instance exists yet.
            return INSTANCE ?: synchronized(this) {
                // 其他线程可能已在等待锁期间完成创建
                INSTANCE?.let { return it }
                // applicationContext keeps the singleton from holding on to an Activity or another
                // short-lived context.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "tv_learning_guard.db"
                )
                    // 题库、设置与授权行由 AppRepository.ensureInitialized 按顺序预置；此处不再异步重复写入。
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                    .build()
                // The instance is stored before it is returned, so later callers take the
                // lock-free path.
                INSTANCE = instance
                instance
            }
        }
    }
}
