package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collector for the answered total Flow.
 */
internal class ObserveTotalCollector(private val viewModel: TvMainViewModel) : FlowCollector<Int> {
    override suspend fun emit(total: Int) {
        // Replaces todayTotalCount outright. todayCorrectCount arrives through its own collector.
        viewModel._uiState.update { it.copy(todayTotalCount = total) }
    }
}
