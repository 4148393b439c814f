/*
 * Holds one license record as plain values; all fields default, so LicenseEntity() gives a
 * not-activated trial record with a null expiry.
 */
package com.example.data.entity

data class LicenseEntity(
    val id: Int = 1,
    val licenseCode: String = "",
    val licenseType: String = "trial",
    val status: String = "not_activated",
    val deviceUuid: String = "",
    val deviceModel: String = "",
    val activatedAt: Long = 0,
    val expiresAt: Long? = null,
    val maxDevices: Int = 2,
    val rsaToken: String = "",
    val lastCheckedAt: Long = 0
)
