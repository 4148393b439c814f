/*
 * License states, each carrying a string key and a Chinese display label.
 */
package com.example.data.model

enum class LicenseStatus(val key: String, val displayName: String) {
    NOT_ACTIVATED("not_activated", "未激活"),
    TRIAL_ACTIVE("trial_active", "试用期内"),
    TRIAL_EXPIRED("trial_expired", "试用已到期"),
    ACTIVATED("activated", "已永久授权"),
    REVOKED("revoked", "授权已失效")
}
