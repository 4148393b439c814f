package com.example.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.entity.LicenseEntity
import javax.annotation.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LicenseDao_Impl(
  private val db: RoomDatabase,
) : LicenseDao {
  private val insertAdapter: EntityInsertAdapter<LicenseEntity> = object :
      EntityInsertAdapter<LicenseEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `licenses` (`id`,`licenseCode`,`licenseType`,`status`,`deviceUuid`,`deviceModel`,`activatedAt`,`expiresAt`,`maxDevices`,`rsaToken`,`lastCheckedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: LicenseEntity) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindText(2, entity.licenseCode)
      statement.bindText(3, entity.licenseType)
      statement.bindText(4, entity.status)
      statement.bindText(5, entity.deviceUuid)
      statement.bindText(6, entity.deviceModel)
      statement.bindLong(7, entity.activatedAt)
      val _tmpExpiresAt: Long? = entity.expiresAt
      if (_tmpExpiresAt == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpExpiresAt)
      }
      statement.bindLong(9, entity.maxDevices.toLong())
      statement.bindText(10, entity.rsaToken)
      statement.bindLong(11, entity.lastCheckedAt)
    }
  }

  public override suspend fun insertOrUpdate(license: LicenseEntity): Unit = performSuspending(db,
      false, true) { _connection ->
    insertAdapter.insert(_connection, license)
  }

  public override fun getLicense(): Flow<LicenseEntity?> {
    val _sql: String = "SELECT * FROM licenses WHERE id = 1"
    return createFlow(db, false, arrayOf("licenses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLicenseCode: Int = getColumnIndexOrThrow(_stmt, "licenseCode")
        val _columnIndexOfLicenseType: Int = getColumnIndexOrThrow(_stmt, "licenseType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeviceUuid: Int = getColumnIndexOrThrow(_stmt, "deviceUuid")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfActivatedAt: Int = getColumnIndexOrThrow(_stmt, "activatedAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfMaxDevices: Int = getColumnIndexOrThrow(_stmt, "maxDevices")
        val _columnIndexOfRsaToken: Int = getColumnIndexOrThrow(_stmt, "rsaToken")
        val _columnIndexOfLastCheckedAt: Int = getColumnIndexOrThrow(_stmt, "lastCheckedAt")
        val _result: LicenseEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpLicenseCode: String
          _tmpLicenseCode = _stmt.getText(_columnIndexOfLicenseCode)
          val _tmpLicenseType: String
          _tmpLicenseType = _stmt.getText(_columnIndexOfLicenseType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeviceUuid: String
          _tmpDeviceUuid = _stmt.getText(_columnIndexOfDeviceUuid)
          val _tmpDeviceModel: String
          _tmpDeviceModel = _stmt.getText(_columnIndexOfDeviceModel)
          val _tmpActivatedAt: Long
          _tmpActivatedAt = _stmt.getLong(_columnIndexOfActivatedAt)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpMaxDevices: Int
          _tmpMaxDevices = _stmt.getLong(_columnIndexOfMaxDevices).toInt()
          val _tmpRsaToken: String
          _tmpRsaToken = _stmt.getText(_columnIndexOfRsaToken)
          val _tmpLastCheckedAt: Long
          _tmpLastCheckedAt = _stmt.getLong(_columnIndexOfLastCheckedAt)
          _result = LicenseEntity(
              id = _tmpId,
              licenseCode = _tmpLicenseCode,
              licenseType = _tmpLicenseType,
              status = _tmpStatus,
              deviceUuid = _tmpDeviceUuid,
              deviceModel = _tmpDeviceModel,
              activatedAt = _tmpActivatedAt,
              expiresAt = _tmpExpiresAt,
              maxDevices = _tmpMaxDevices,
              rsaToken = _tmpRsaToken,
              lastCheckedAt = _tmpLastCheckedAt,
          )
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLicenseSync(): LicenseEntity? {
    val _sql: String = "SELECT * FROM licenses WHERE id = 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLicenseCode: Int = getColumnIndexOrThrow(_stmt, "licenseCode")
        val _columnIndexOfLicenseType: Int = getColumnIndexOrThrow(_stmt, "licenseType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeviceUuid: Int = getColumnIndexOrThrow(_stmt, "deviceUuid")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfActivatedAt: Int = getColumnIndexOrThrow(_stmt, "activatedAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfMaxDevices: Int = getColumnIndexOrThrow(_stmt, "maxDevices")
        val _columnIndexOfRsaToken: Int = getColumnIndexOrThrow(_stmt, "rsaToken")
        val _columnIndexOfLastCheckedAt: Int = getColumnIndexOrThrow(_stmt, "lastCheckedAt")
        val _result: LicenseEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpLicenseCode: String
          _tmpLicenseCode = _stmt.getText(_columnIndexOfLicenseCode)
          val _tmpLicenseType: String
          _tmpLicenseType = _stmt.getText(_columnIndexOfLicenseType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeviceUuid: String
          _tmpDeviceUuid = _stmt.getText(_columnIndexOfDeviceUuid)
          val _tmpDeviceModel: String
          _tmpDeviceModel = _stmt.getText(_columnIndexOfDeviceModel)
          val _tmpActivatedAt: Long
          _tmpActivatedAt = _stmt.getLong(_columnIndexOfActivatedAt)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpMaxDevices: Int
          _tmpMaxDevices = _stmt.getLong(_columnIndexOfMaxDevices).toInt()
          val _tmpRsaToken: String
          _tmpRsaToken = _stmt.getText(_columnIndexOfRsaToken)
          val _tmpLastCheckedAt: Long
          _tmpLastCheckedAt = _stmt.getLong(_columnIndexOfLastCheckedAt)
          _result = LicenseEntity(
              id = _tmpId,
              licenseCode = _tmpLicenseCode,
              licenseType = _tmpLicenseType,
              status = _tmpStatus,
              deviceUuid = _tmpDeviceUuid,
              deviceModel = _tmpDeviceModel,
              activatedAt = _tmpActivatedAt,
              expiresAt = _tmpExpiresAt,
              maxDevices = _tmpMaxDevices,
              rsaToken = _tmpRsaToken,
              lastCheckedAt = _tmpLastCheckedAt,
          )
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
