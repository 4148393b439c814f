/*
 * Saves a new parental PIN as a hash with a fresh salt, persists the settings with any PIN lockout
 * cleared, then returns the UI to a finished setup state.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.update

/**
 * Stores a newly set parental PIN (salted hash) and resets the PIN setup state.
 */
internal suspend fun TvMainViewModel.savePinSetup(pin: String, state: TvMainUiState) {
    val salt = com.example.domain.security.PinSecurityManager.generateSalt()
    val hashed = com.example.domain.security.PinSecurityManager.hashPin(pin, salt)
    val updated = com.example.domain.time.MonotonicTime.clearPinLockout(state.settings).copy(
        pinHash = hashed,
        pinSalt = salt
    )
    repository.updateSettings(updated)
    // Uses the monotonic elapsed-realtime clock, unaffected by wall-clock changes.
    lastParentalUnlockTimeMs = android.os.SystemClock.elapsedRealtime()
    _uiState.update {
        it.copy(
            isFirstRunPinSetup = false,
            pinInput = "",
            setupPinStep = 1,
            firstPinEntered = "",
            settings = updated,
            toastMessage = "家长密码设置成功！"
        )
    }
}
