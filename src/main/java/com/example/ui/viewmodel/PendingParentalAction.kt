/*
 * Declares five enum constants, each a distinct pending action value.
 */
package com.example.ui.viewmodel

enum class PendingParentalAction {
    OPEN_SETTINGS,
    TEMP_UNLOCK_30,
    TEMP_UNLOCK_60,
    TEMP_UNLOCK_TODAY,
    EMERGENCY_UNLOCK_QUIZ
}
