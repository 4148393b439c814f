/*
 * License kinds, trial or perpetual, each with a key and label.
 */
package com.example.data.model

enum class LicenseType(val key: String, val displayName: String) {
    TRIAL("trial", "30天免费试用"),
    PERPETUAL("perpetual", "永久单设备商业授权");
}
