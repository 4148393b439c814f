/*
 * Holds one day's answer counts: the total answered and how many were correct.
 */
package com.example.data.model

data class DailyAnswerStat(val day: String, val total: Int, val correct: Int)
