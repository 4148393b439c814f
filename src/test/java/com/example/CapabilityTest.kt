/*
 * Checks how the activity works out its enforcement level from system grants and opens the
 * matching settings pages. Robolectric shadows grant or revoke overlay, accessibility,
 * battery-optimization and usage-stats access. The level is re-read on resume, by the self test
 * and by refreshCapabilities. The page opener reports failure for an unknown key and falls back to
 * the app details page when the requested page has no handler.
 */
package com.example

import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import com.example.ui.viewmodel.TvMainUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CapabilityTest {
    init { freshApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun resumeDetectsLevelAndSettingsOpenPagesAndSelfTest() {
        val vm = rule.activity.viewModel()
        waitFor { vm.state().isInitialized }
        // A fresh install has no overlay grant, so the level is basic.
        assertEquals(TvMainUiState.ENFORCE_BASIC, vm.state().enforcementLevel)
        assertTrue(vm.state().capabilitySummary, vm.state().capabilitySummary.contains("悬浮窗✗"))

        vm.setPin()
        rule.click("card_settings")
        assertTrue(vm.state().isParentalSettingsOpen)
        rule.click("settings_cap_selftest")
        val selfTest = ShadowToast.getTextOfLatestToast()
        assertTrue(selfTest, selfTest.startsWith("自检完成：当前为【基础守护】") && selfTest.contains("未授权悬浮窗"))

        ShadowSettings.setCanDrawOverlays(true)
        // Stepping back to CREATED and forward to RESUMED replays onResume, which picks up the new
        // overlay grant.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(TvMainUiState.ENFORCE_OVERLAY, vm.state().enforcementLevel)
        assertTrue(vm.state().capabilitySummary, vm.state().capabilitySummary.contains("悬浮窗✓"))

        // Cleared so that nextStartedActivity returns the page this click opens, addressed to the
        // app's package.
        shadowOf(app).clearNextStartedActivities()
        rule.click("settings_cap_overlay")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
        assertEquals("package:com.example", opened.dataString)
        assertEquals("已打开【悬浮窗】设置页，请允许本应用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun levelFollowsGrantsAndRevocationAndMissingPagesFallBack() {
        val vm = rule.activity.viewModel()
        waitFor { vm.state().isInitialized }
        ShadowSettings.setCanDrawOverlays(true)
        // The setting holds colon-separated component names, and the app's service counts even
        // when it is not listed first.
        Settings.Secure.putString(
            app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.other/.Reader:com.example/.domain.enforcement.TvAccessibilityService",
        )
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // With every grant present the level is accessibility. idleMainLooper lets the toast be
        // shown before it is read.
        val report = vm.runCapabilitySelfTest()
        ShadowLooper.idleMainLooper()
        assertEquals(TvMainUiState.ENFORCE_ACCESSIBILITY, report.level)
        assertTrue(report.summary, report.summary.startsWith("无障碍✓ 悬浮窗✓ 通知✓ 使用情况✓ 电池白名单✓"))
        assertEquals("自检通过：电视已具备【无障碍强管控】，到时可准时全屏锁屏！", ShadowToast.getTextOfLatestToast())

        // Emptying the accessibility list and refreshing drops the level back to overlay.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
        vm.refreshCapabilities()
        assertEquals(TvMainUiState.ENFORCE_OVERLAY, vm.state().enforcementLevel)

        shadowOf(app).clearNextStartedActivities()
        // An unknown key fails without starting any activity.
        val unknown = vm.openCapabilitySettings("camera")
        assertFalse(unknown.success)
        assertEquals("未知的能力项：camera", unknown.message)
        assertNull(shadowOf(app).nextStartedActivity)

        // With activity checking on, starting an intent that nothing resolves fails, so the
        // usage-stats page reports failure.
        shadowOf(app).checkActivities(true)
        val none = vm.openCapabilitySettings("usage_stats")
        assertEquals(false to "无法打开【使用情况访问】设置页，请在系统设置中手动开启", none.success to none.message)

        // Once the app details intent resolves, the same request falls back to it and reports
        // success.
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.example"))
        shadowOf(app.packageManager).addResolveInfoForIntent(
            details,
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" }
            },
        )
        val fallback = vm.openCapabilitySettings("usage_stats")
        assertEquals(true to "本机未提供该设置页，已打开应用详情", fallback.success to fallback.message)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
