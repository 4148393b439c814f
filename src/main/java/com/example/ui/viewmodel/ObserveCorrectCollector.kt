package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collector for the correct answers Flow.
 */
internal class ObserveCorrectCollector(private val viewModel: TvMainViewModel) : FlowCollector<Int> {
    override suspend fun emit(correct: Int) {
        // Stores the emitted value as is, without checking it against todayTotalCount.
        viewModel._uiState.update { it.copy(todayCorrectCount = correct) }
    }
}
