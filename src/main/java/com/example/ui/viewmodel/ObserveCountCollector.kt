/*
 * Mirrors each emitted count into wrongPoolCount, replacing the previous value.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collector for the question count Flow.
 */
internal class ObserveCountCollector(private val viewModel: TvMainViewModel) : FlowCollector<Int> {
    override suspend fun emit(count: Int) {
        // Stored without a range check.
        viewModel._uiState.update { it.copy(wrongPoolCount = count) }
    }
}
