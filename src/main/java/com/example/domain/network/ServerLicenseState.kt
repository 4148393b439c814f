/*
 * Holds one license check result from the server: status, limits, device counts, token and
 * message.
 */
package com.example.domain.network

data class ServerLicenseState(
    val status: String,
    val licenseType: String,
    val expiresAt: Long?,
    val maxDevices: Int,
    val boundDeviceCount: Int,
    val rsaToken: String,
    val message: String,
    val serverTime: Long? = null
)
