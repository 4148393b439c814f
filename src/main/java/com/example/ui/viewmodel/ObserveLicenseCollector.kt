/*
 * Copies each non-null license into the UI state with its validity and remaining trial days, both
 * computed by LicenseManager when the value arrives.
 */
package com.example.ui.viewmodel

import com.example.data.entity.LicenseEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collector for the license Flow.
 */
internal class ObserveLicenseCollector(private val viewModel: TvMainViewModel) : FlowCollector<LicenseEntity?> {
    override suspend fun emit(license: LicenseEntity?) {
        // A null emission is ignored, so the last known license and its derived fields stay.
        val safeLicense = license ?: return
        viewModel._uiState.update { currentState ->
            currentState.copy(
                license = safeLicense,
                isLicenseValid = com.example.domain.security.LicenseManager.isLicenseValid(license),
                trialDaysRemaining = com.example.domain.security.LicenseManager.getRemainingTrialDays(license)
            )
        }
    }
}
