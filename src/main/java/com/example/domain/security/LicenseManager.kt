/*
 * Builds and judges the local license record. It derives a per-install device id and a model
 * string, and turns the entity into either a 30-day trial or the state the server reported.
 * Validity, expiry and remaining trial days come from status and expiresAt compared with the
 * current clock. Each change comes back as a copy of the LicenseEntity passed in. The only thing
 * stored here is the device id, in private shared preferences.
 */
package com.example.domain.security

import android.content.Context
import android.os.Build
import com.example.data.entity.LicenseEntity
import com.example.domain.network.ServerLicenseState
import java.util.UUID

object LicenseManager {
    private const val PREFS_NAME = "tv_guard_device_prefs"
    private const val KEY_DEVICE_UUID = "device_installation_uuid"

    fun getOrCreateDeviceUuid(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The id is generated once and then read back on every later call.
        val existing = prefs.getString(KEY_DEVICE_UUID, null)
        if (existing != null) return existing
        
        val newUuid = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_UUID, newUuid).apply()
        return newUuid
    }

    fun getDeviceModel(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    fun activateTrial(currentLicense: LicenseEntity, context: Context): LicenseEntity {
        val now = System.currentTimeMillis()
        // 30 days is 2,592,000,000 ms, counted from now and not from any earlier activation.
        val trialDurationMs = 30L * 24 * 60 * 60 * 1000L // 30 天
        return currentLicense.copy(
            licenseCode = "TRIAL-30DAYS-ACTIVE",
            licenseType = "trial",
            status = "trial_active",
            deviceUuid = getOrCreateDeviceUuid(context),
            deviceModel = getDeviceModel(),
            activatedAt = now,
            expiresAt = now + trialDurationMs,
            maxDevices = 1 // 试用版限制为 1
        )
    }

    fun isValidCodeFormat(code: String): Boolean {
        // 格式: XXXX-XXXX-XXXX-XXXX（大写字母或数字）
        val pattern = Regex("^[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$")
        // Input is trimmed and uppercased before matching, so " abcd-1234-efgh-5678 " passes, but
        // the caller gets no normalized code back.
        return pattern.matches(code.trim().uppercase())
    }

    /**
     * 将远程服务器返回的授权状态标准化应用至本地持久化实体
     */
    fun applyServerState(current: LicenseEntity, state: ServerLicenseState, deviceUuid: String): LicenseEntity {
        val now = System.currentTimeMillis()
        return current.copy(
            licenseType = state.licenseType,
            status = state.status,
            deviceUuid = deviceUuid,
            deviceModel = getDeviceModel(),
            activatedAt = if (current.activatedAt > 0) current.activatedAt else now,
            expiresAt = state.expiresAt,
            maxDevices = state.maxDevices,
            rsaToken = state.rsaToken,
            lastCheckedAt = now
        )
    }

    /**
     * 判定授权当前是否处于有效期
     */
    fun isLicenseValid(license: LicenseEntity?): Boolean {
        if (license == null) return false
        // Only these two statuses can be valid, and a null expiresAt then means there is no end
        // date.
        if (license.status != "activated" && license.status != "trial_active") return false
        
        val expiresAt = license.expiresAt
        if (expiresAt != null) {
            return expiresAt > System.currentTimeMillis()
        }
        return true
    }

    /**
     * 检查授权是否过期
     */
    fun isExpired(license: LicenseEntity?): Boolean {
        // Looks only at expiresAt and ignores status. A null license or a null expiresAt is never
        // expired, so a null license is neither valid nor expired.
        if (license == null) return false
        val expiresAt = license.expiresAt
        if (expiresAt != null) {
            return expiresAt <= System.currentTimeMillis()
        }
        return false
    }

    /**
     * 试用剩余天数（非试用返回 0）
     */
    fun getRemainingTrialDays(license: LicenseEntity?): Int {
        if (license == null) return 0
        // Returns 0 here only when the type is not trial and the status is not trial_active
        // either.
        if (license.licenseType != "trial" && license.status != "trial_active") return 0
        val expiresAt = license.expiresAt ?: return 0
        val remaining = expiresAt - System.currentTimeMillis()
        if (remaining <= 0) return 0
        // Partial days round up, so 1.2 days left gives 1 + 1 = 2. A full 30 days left gives 31,
        // which is capped to 30.
        return ((remaining / (24 * 60 * 60 * 1000L)).toInt() + 1).coerceAtMost(30)
    }
}
