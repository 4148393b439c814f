/*
 * Reads, one by one, the system grants that the guard relies on, and can send the user to the
 * settings screen for each grant. detect queries every grant in its own guarded call, turns
 * accessibility and overlay into one enforcement level, and packs everything into a
 * CapabilityReport with a one-line summary. openCapability first maps a target key to a label,
 * then to a settings Intent. It falls back to this app's details page when no Intent exists or the
 * Intent cannot be started. The two functions share no state.
 */
package com.example.domain.enforcement

import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.example.ui.viewmodel.TvMainUiState

/**
 * 能力探测：读取系统给本应用的各项授权，并能跳到对应的系统设置页。
 *
 * 每一项都按系统当前的回答读取；读取失败按“未开启”处理，
 * 旧系统上不存在的授权（精确闹钟 < S、全屏通知 < U）视为已具备。
 */
object CapabilityDetector {

    /** openCapability 的结果；[message] 直接用作 Toast 文案。 */
    data class OpenResult(val success: Boolean, val message: String)

    /**
     * Each check sits in its own try, so one failing system service does not affect the others'
     * results.
     */
    fun detect(context: Context): CapabilityReport {
        val accessibility = isAccessibilityEnabled(context)
        val usageStats = isUsageStatsGranted(context)
        val overlay = try {
            Settings.canDrawOverlays(context)
        } catch (_: Exception) {
            false
        }
        val notifications = try {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        } catch (_: Exception) {
            false
        }
        val battery = try {
            // as? yields null when the service is unavailable, and that null then reads as false.
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            pm?.isIgnoringBatteryOptimizations(context.packageName) ?: false
        } catch (_: Exception) {
            false
        }
        val exactAlarm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                am?.canScheduleExactAlarms() ?: false
            } catch (_: Exception) {
                false
            }
        } else {
            true
        }
        val fullScreenIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                nm?.canUseFullScreenIntent() ?: false
            } catch (_: Exception) {
                false
            }
        } else {
            true
        }

        // 无障碍优先于悬浮窗，两者都没有时为基础守护。
        val level = when {
            // Example: accessibility off and overlay granted gives ENFORCE_OVERLAY, whatever the
            // other five grants are.
            accessibility -> TvMainUiState.ENFORCE_ACCESSIBILITY
            overlay -> TvMainUiState.ENFORCE_OVERLAY
            else -> TvMainUiState.ENFORCE_BASIC
        }
        /**
         * levelText is derived from level, not from the Booleans, so the two always agree.
         */
        val levelText = when (level) {
            TvMainUiState.ENFORCE_ACCESSIBILITY -> "无障碍强管控"
            TvMainUiState.ENFORCE_OVERLAY -> "悬浮窗强管控"
            else -> "基础守护"
        }
        /**
         * The pair order fixes the summary order. Example: everything granted except the battery
         * whitelist gives "无障碍✓ 悬浮窗✓ 通知✓ 使用情况✓ 电池白名单✗ 精确闹钟✓ 全屏通知✓".
         */
        val summary = listOf(
            "无障碍" to accessibility,
            "悬浮窗" to overlay,
            "通知" to notifications,
            "使用情况" to usageStats,
            "电池白名单" to battery,
            "精确闹钟" to exactAlarm,
            "全屏通知" to fullScreenIntent,
        ).joinToString(" ") { (label, on) -> label + if (on) "✓" else "✗" }

        return CapabilityReport(
            accessibilityEnabled = accessibility,
            usageStatsGranted = usageStats,
            overlayGranted = overlay,
            notificationsEnabled = notifications,
            batteryOptimizationIgnored = battery,
            exactAlarmGranted = exactAlarm,
            fullScreenIntentGranted = fullScreenIntent,
            level = level,
            levelText = levelText,
            summary = summary,
        )
    }

    /**
     * 打开 [target] 对应的系统设置页。target 取值：
     * accessibility / overlay / usage_stats / notifications / battery / exact_alarm / full_screen_intent。
     *
     * 设置页打不开（本机没有，或系统版本不提供）时改开本应用的详情页。
     */
    fun openCapability(context: Context, target: String): OpenResult {
        val pkg = context.packageName
        val packageUri = Uri.parse("package:$pkg")
        // This lookup also validates target: an unknown key returns success false at once and
        // starts no activity.
        val label = when (target) {
            "accessibility" -> "无障碍"
            "overlay" -> "悬浮窗"
            "usage_stats" -> "使用情况访问"
            "notifications" -> "通知"
            "battery" -> "忽略电池优化"
            "exact_alarm" -> "精确闹钟"
            "full_screen_intent" -> "全屏通知"
            else -> return OpenResult(false, "未知的能力项：$target")
        }
        // null: this system version has no such page, so app details is opened instead.
        val intent: Intent? = when (target) {
            "accessibility" -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            "overlay" -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri)
            "usage_stats" -> Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            "notifications" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                // The app notification page takes the package as an extra rather than as a
                // package: data URI.
                putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
            }
            "battery" -> Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri)
            "exact_alarm" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri)
            } else {
                null
            }
            "full_screen_intent" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri)
            } else {
                null
            }
            else -> null
        }

        // FLAG_ACTIVITY_NEW_TASK is required because context need not be an Activity.
        if (intent != null) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                // success only means the page was launched, not that the user granted the
                // permission; a later detect shows the real state.
                return OpenResult(true, "已打开【$label】设置页，请允许本应用")
            } catch (_: Exception) {
                // fall through to app details
            }
        }

        // Also reached when startActivity above threw, for example when the device has no activity
        // for that settings action.
        return try {
            val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(details)
            // The fallback still reports success, with a message saying the app details page was
            // opened instead.
            OpenResult(true, "本机未提供该设置页，已打开应用详情")
        } catch (_: Exception) {
            OpenResult(false, "无法打开【$label】设置页，请在系统设置中手动开启")
        }
    }

    private fun isAccessibilityEnabled(context: Context): Boolean {
        return try {
            // Only this app's own TvAccessibilityService counts; other enabled services are
            // ignored.
            val expected = ComponentName(context, TvAccessibilityService::class.java)
            // A null setting (no services enabled) becomes an empty string, which matches nothing.
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: ""
            // Entries are colon-separated component names, full or short (".Foo") form.
            enabled.split(':').any { entry ->
                ComponentName.unflattenFromString(entry.trim()) == expected
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Usage access is an app-op, not a runtime permission, so it is read through AppOpsManager for
     * this process's uid and package.
     */
    private fun isUsageStatsGranted(context: Context): Boolean {
        return try {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
                ?: return false
            // From Q the check uses unsafeCheckOpNoThrow; older systems use the deprecated
            // checkOpNoThrow, which takes the same arguments.
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOps.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(),
                    context.packageName,
                )
            } else {
                @Suppress("DEPRECATION")
                appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(),
                    context.packageName,
                )
            }
            // Only MODE_ALLOWED counts; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all read as
            // not granted.
            mode == AppOpsManager.MODE_ALLOWED
        } catch (_: Exception) {
            false
        }
    }
}
