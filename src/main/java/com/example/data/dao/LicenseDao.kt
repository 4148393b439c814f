/*
 * Room access to a single license row fixed at id 1, which can be read as an observed Flow or
 * once, and is written by replace-on-conflict insert.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.example.data.entity.LicenseEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface LicenseDao {
    @Query("SELECT * FROM license WHERE id = 1 LIMIT 1")
    fun getLicense(): Flow<LicenseEntity?>

    @Query("SELECT * FROM license WHERE id = 1 LIMIT 1")
    suspend fun getLicenseSync(): LicenseEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(license: LicenseEntity)
}
