/*
 * Starts MainActivity under Robolectric and checks what a first launch leaves behind: the
 * dashboard node once the view model reports initialization, one local question row per preloaded
 * bank entry, a settings row, and a trial licence that both LicenseManager and the view model
 * count as 30 days left.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import com.example.data.database.DefaultQuestionBank
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The init block runs before the rule property is initialized, so freshApp() comes before the
     * activity starts.
     */
    init { freshApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsDashboardSeedsDatabaseAndStartsTrial() {
        val vm = rule.activity.viewModel()
        waitFor { vm.state().isInitialized }
        rule.onNodeWithTag("dashboard_root").assertExists()

        runBlocking {
            assertEquals(DefaultQuestionBank.getAllPreloadedQuestions().size, db.questionDao().getQuestionCountBySource("local"))
            assertNotNull(db.settingsDao().getSettingsSync())
            val license = db.licenseDao().getLicenseSync()!!
            assertEquals("trial_active", license.status)
            assertEquals(30, com.example.domain.security.LicenseManager.getRemainingTrialDays(license))
        }
        assertTrue(vm.state().isLicenseValid)
        assertEquals(30, vm.state().trialDaysRemaining)
    }
}
